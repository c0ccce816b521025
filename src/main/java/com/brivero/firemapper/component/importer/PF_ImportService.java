/*
 * Imports a map file that another app hands over through an intent and adds it to the user's maps.
 * processIntent checks the intent's scheme and data, shows a progress dialog, then opens the file
 * and derives its name on a worker thread. getReader sniffs the file's first bytes to pick an
 * import add-on. The worker then checks the add-on against the organisation's config features and
 * builds a map set from the same buffered stream. It adds and saves the map set and posts either a
 * result dialog offering to open the map or an error dialog back to the main thread.
 */
package com.brivero.firemapper.component.importer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_ImportAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_MapType;
import com.brivero.firemapper.component.maps.PF_MapsService;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.action.PF_DialogListener;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PF_ImportService {
	
	/************************************************************************************************/
	/***** Instance Management                                                                  *****/
	/************************************************************************************************/

	private static PF_ImportService READER_SERVICE = null;

	/**
	 * Application context, so the singleton never keeps an activity alive.
	 */
	private final Context appContext;
	private Intent intent = null;

	private PF_ImportService(Context context) {
		appContext = context.getApplicationContext();
	}
	
	/** Returns static instance of this object. Uses Application context, regardless of context provided
	 * @param context Any context within the application
	 * @return Instance of PF_ImportService
	 */
	public static PF_ImportService getInstance(Context context) {
		if (READER_SERVICE == null) READER_SERVICE = new PF_ImportService(context);
		return READER_SERVICE;
	}

	public void processIntent(Intent intent, Activity activity) {
		//Same Intent just return. Some events to this more than once
		if (this.intent == intent) return;
		// Recorded before any validation, so a second delivery of the same intent is skipped even
		// if the first was rejected, and a null intent clears it.
		this.intent = intent;
		if (intent == null) return;
		String scheme = intent.getScheme();
		Uri uri = intent.getData();
		//If no data return
		if (uri == null || scheme == null) return;
		//If data is not an expected protocol return
		if ( ! "file".equals(scheme) && ! "content".equals(scheme) && ! "https".equals(scheme)) return;
		// The import runs on a worker thread, so every dialog change below is posted through this
		// handler.
		final Handler mainThread = new Handler(Looper.getMainLooper());
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Importing File").setCancelable(false).setMessage("Detecting File Format...").create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				int windowWidth = dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth();
				// Caps the dialog at 400dp; at density 2.0 that is 800px, applied only when the
				// window is wider, otherwise the default width stays.
				int dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, metrics);
				if (dialogWidth < windowWidth) dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		});
		dialog.show();
		// Wraps the progress dialog and is handed to the reader's getMapSet below.
		final PF_Listener listener = new PF_DialogListener(dialog);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Setup Input Streams
					InputStream fileStream;
					String fileName = "";
					// Local files and content URIs go through the ContentResolver; https is the
					// only other scheme that reaches here.
					if ( "file".equals(scheme) || "content".equals(scheme) ) {
						ContentResolver cr = appContext.getContentResolver();
						fileStream = cr.openInputStream(uri);
						Cursor cursor = cr.query(uri, null, null, null, null);
						// A file URI has no provider to query, so its name is the path's last part.
						if (cursor == null && "file".equals(scheme)) {
							fileName = uri.getLastPathSegment();
						} else if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							// Content providers report the file name in the display-name column; a
							// missing column throws and ends in the error dialog.
							int fileNameIndex = cursor.getColumnIndexOrThrow("_display_name");
							fileName = cursor.getString(fileNameIndex);
							cursor.close();
						} else {
							cursor.close();
							throw new IOException("Unable to Query Cursor!");
						}
					} else {
						URL url = new URL(intent.getDataString());
						fileStream = url.openStream();
						String[] parts = intent.getDataString().split("/");
						fileName = parts[parts.length-1];
					}
					//Truncate just the extension from the file name. for others leave file extension
					fileName = fileName.replace("_", " ");
					// Extension checks ignore case; e.g. "Fire_Map.GEOJSON" becomes "Fire
					// Map.GEOJSON", then loses its 8-character extension to give "Fire Map".
					if (fileName.toLowerCase().endsWith(".pdf")) {
						fileName = fileName.substring(0, fileName.length() - 4);
					} else if (fileName.toLowerCase().endsWith(".gpx")) {
						fileName = fileName.substring(0, fileName.length() - 4);
					} else if (fileName.toLowerCase().endsWith(".kml")) {
						fileName = fileName.substring(0, fileName.length() - 4);
					} else if (fileName.toLowerCase().endsWith(".kmz")) {
						fileName = fileName.substring(0, fileName.length() - 4);
					} else if (fileName.toLowerCase().endsWith(".geojson")) {
						fileName = fileName.substring(0, fileName.length() - 8);
					}
					//Attach file stream to buffered stream
					final BufferedInputStream fileInputStream = new BufferedInputStream(fileStream);
					//Determine reader to use
					final PF_ImportAddon reader = PF_ImportService.this.getReader(fileInputStream);
					if (reader == null) throw new IOException("Unable to read map file. Format not supported.");
					//Check if Import Is Enabled
					PF_ConfigFile cf = PF_OrganisationService.getInstance(appContext).getConfigFile();
					if ( ! reader.isEnabled(cf.appFeatures)) {
						// With no access code the user is told a licence is needed; otherwise the
						// feature is off in their configuration.
						if (cf.accessCode == null) {
							throw new IOException("Importing " + reader.getExtension() + " files is only supported with an Enterprise Licence");
						} else {
							throw new IOException("Importing " + reader.getExtension() + " files is not enabled in your configuration in FireMapper.\n\nContact Support for more information");
						}
					}
					//Update Dialog Message
					final String title = fileName;
					// The progress dialog may already be gone by the time this runs, hence the
					// isShowing check.
					mainThread.post( () -> {
						if (dialog.isShowing()) {
							dialog.setTitle("Importing " + reader.getExtension().toUpperCase() + " File");
							dialog.setMessage("Importing " + title);
						}
					});
					//Build Map Set
					final PF_MapSet mapSet = reader.getMapSet(appContext, fileInputStream, fileName, listener);
					//Validate MapSet
					if (mapSet == null) throw new IOException("Unable to read map file. Unable to decode map.");
					// Imported PDFs are kept even with no lines, points or photos; any other type
					// must yield at least one feature.
					if (mapSet.getLineCount() == 0 && mapSet.getPointCount() == 0 && mapSet.getPhotoCount() == 0 && mapSet.getMapType() != PF_MapType.ImportedPDF) throw new IOException("Unable to decode any map features from file.");
					//Close Streams
					fileInputStream.close();
					fileStream.close();
					//Add Map Set
					PF_MapsService.getInstance(appContext).add(mapSet);
					//Save Map Set
					mapSet.saveMap(appContext);
					//Show Message Box in UI Thread and allow user to open map
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							if (dialog.isShowing()) dialog.dismiss();
							PF_MapInfo mi = new PF_MapInfo();
							mi.mergeMapset(mapSet);
							//Show Confirmation Dialog to User
							AlertDialog alert = new AlertDialog.Builder(activity).setTitle("Imported " + reader.getExtension().toUpperCase() + " File").setMessage("'" + mapSet.getTitle() + "' file has been imported into FireMapper.\n" + mi.getSummaryString()).setCancelable(true).setNegativeButton("Close", null).setPositiveButton("Open Map", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										PF_MapService.getInstance(activity).openMap(mapSet, activity);
									} catch (Exception ex) {
										PF_Log.e(this, "");
									}
								}
							}).create();
							alert.setOnShowListener(dialogInterface -> {
                                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                                int windowWidth = alert.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                                int dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, metrics);
                                if (dialogWidth < windowWidth) alert.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                            });
							alert.show();
						}
					});
				} catch (Exception ex) {
					// Every failure on the worker, including unsupported formats and disabled
					// features, ends here and is shown as an error dialog on the main thread.
					mainThread.post( () -> {
						try {
							if (dialog.isShowing()) dialog.dismiss();
							PF_ErrorDialog.show(activity, "Unable to Import Map", ex);
						} catch (Exception e) {
							PF_Log.e(this, e);
						}
					});
				}
			}
		});
		thread.setName("ImportService");
		thread.start();
	}

	private PF_ImportAddon getReader(BufferedInputStream stream) throws Exception {
		// The 200-byte mark exceeds the 100 bytes read, so reset returns to the start of the
		// stream.
		stream.mark(200);
		byte[] buffer = new byte[ 100 ];
		if (stream.read(buffer, 0, buffer.length) < buffer.length) throw new Exception("File Length is too short!");
		stream.reset();
		//Identify Supported Import Adapters and test if valid
		PF_ImportAddon[] adapters = PF_ComponentManager.getAddons(PF_ImportAddon.class);
		// Add-ons are tried in the order the component manager returns them, and the first that
		// accepts the header wins, so that order decides overlapping formats.
		for (PF_ImportAddon importAddon : adapters) {
			if (importAddon.validHeader(buffer)) return importAddon;
		}
		return null;
	}
}
