/*
 * Lists either the shared or the private maps in a ListView, with a header for creating a new map
 * and a footer showing the organisation configuration. The isShared flag set in getInstance
 * decides which header is added, which map set updateMapList loads, which change events trigger a
 * reload and whether a timer polls for shared maps. Map data is fetched on a background thread and
 * handed back to the UI thread, which checks that the view still exists before touching the list.
 * Item clicks open a map, and long clicks offer open, delete, export or download depending on
 * whether the map is stored locally.
 */
package com.brivero.firemapper.mainmenu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.array.PF_MapInfos;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.maps.PF_MapsService;
import com.brivero.firemapper.component.maps.event.PrivateMapsChangedEvent;
import com.brivero.firemapper.component.maps.event.SharedMapsChangedEvent;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.OrganisationChangeEvent;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.mainmenu.adapter.PF_MapInfoAdapter;
import com.brivero.pocketfire.intent.PF_TempFile;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MapsFragment extends FragmentBase {
	/**
	 * Bundle key under which getInstance stores the shared flag so that onCreate can read it back.
	 */
	private static String IS_SHARED = "IsShared";

	/**
	 * Used by the application to create instances of this fragment
	 *
	 * @param isShared Are the maps shared maps or not
	 * @return A new fragment to show the maps
	 */
	public static MapsFragment getInstance(boolean isShared) {
		MapsFragment fragment = new MapsFragment();
		// The flag goes into the arguments bundle because the system restores fragment arguments
		// when it recreates the fragment, while the field set below would be lost; onCreate reads
		// the bundle again.
		final Bundle args = new Bundle();
		args.putBoolean(IS_SHARED, isShared);
		fragment.setArguments(args);
		fragment.isShared = isShared;
		return fragment;
	}

	private FooterView footerView;
	/**
	 * Polls the shared maps while the fragment is resumed. It is null whenever no poll is
	 * scheduled, which onResume uses to avoid starting a second timer.
	 */
	private Timer _updateTimer;
	private PF_MapInfoAdapter listAdapter;
	private ListView mapList;
	private boolean isShared;
	/**
	 * Only one of the two headers is created, matching isShared, and the other stays null; the
	 * event handlers check for that before updating.
	 */
	private SharedHeaderView sSharedHeader;
	private PrivateHeaderView sPrivateHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Defaults to private maps when the argument is absent.
		isShared = args.getBoolean(IS_SHARED, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.page_fragment, container, false);

		mapList = (ListView) view.findViewById(R.id.listView);
		// The header and footer are added here, before updateMapList sets the adapter in onResume;
		// older Android releases accept ListView header views only before an adapter is set.
		setupHeaderView();
		setupFooterView();
		setupListView();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clears the view references so the background loader in updateMapList, which checks
		// mapList for null, drops its result after the view has gone.
		footerView = null;
		mapList = null;
		listAdapter = null;
		sSharedHeader = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		final Context context = getContext();
		// Nothing is loaded when the fragment is no longer attached.
		if (context == null) return;

		// Refresh the map list
		updateMapList();

		// If shared maps then refresh regularly.
		if (isShared && _updateTimer == null) {
			final PF_MapsService mapsService = PF_MapsService.getInstance(context);
			_updateTimer = new Timer();
			// The first poll runs immediately (delay 0) and then every 5000 ms on the Timer's own
			// thread, not on the UI thread.
			_updateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mapsService.refreshSharedMaps();
				}
			}, 0, 5000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelling and nulling the timer here pairs with onResume, so polling only happens while
		// the fragment is resumed and a fresh timer is created on the next resume.
		if (_updateTimer != null) {
			_updateTimer.cancel();
			_updateTimer = null;
		}
	}

	private void setupListView() {
		mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Positions include the header and footer rows, so the instanceof check skips them
				// and only PF_MapInfo rows open a map.
				Object o = parent.getItemAtPosition(position);
				if (o instanceof PF_MapInfo) {
					editMap(((PF_MapInfo) o));
				}
			}
		});

		mapList.setLongClickable(true);
		mapList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int position, long id) {
				final Context context = getContext();
				if (context == null) return false;

				if (!(adapterView.getItemAtPosition(position) instanceof PF_MapInfo)) return false;

				final PF_MapInfo info = (PF_MapInfo) adapterView.getItemAtPosition(position);

				// Local maps get open and delete entries, plus export when the organisation's
				// features allow zip export; for a map that is being shared, the delete entry is
				// labelled as removing only the local copy. Maps not stored locally offer just a
				// download entry.
				String[] options;
				if (info.isLocal(context)) {
					if (PF_OrganisationService.getInstance(getApplication()).getAppFeatures().exportZip()) {
						if (info.isSharing()) {
							options = new String[]{
									"Open Map",
									"Delete Local Copy",
									"Export Zip"
							};
						} else {
							options = new String[]{
									"Open Map",
									"Delete Map",
									"Export Zip"
							};
						}
					} else {
						if (info.isSharing()) {
							options = new String[]{
									"Open Map",
									"Delete Local Copy"
							};
						} else {
							options = new String[]{
									"Open Map",
									"Delete Map"
							};
						}
					}
				} else {
					options = new String[]{
							"Download Map"
					};
				}

				new AlertDialog.Builder(context)
						.setTitle(info.getTitle())
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The indexes match the options arrays: 0 calls editMap (for a map
								// that is not local this is the download entry), 1 deletes and 2
								// exports. With a one-entry array only index 0 can be chosen.
								if (which == 0) editMap(info);
								if (which == 1) deleteMap(info);
								if (which == 2) backupMap(info);
							}
						})
						.setPositiveButton("Cancel", null)
						.setIcon(info.getMapIcon(context))
						.show();

				// Returning true consumes the long press so the ordinary item click does not also
				// open the map.
				return true;
			}
		});

		mapList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					hideKeyboard(); // Hide soft keyboard
				}
				return false; // Allow other events
			}
		});
	}

	private void setupHeaderView() {
		MapHeaderListener headerListener = new MapHeaderListener() {
			@Override
			public void onCreateMap(String mapName, boolean shared) {
				try {
					PF_MapSet.Builder builder = new PF_MapSet.Builder()
							.mapName(mapName);

					// Center map on current location, then the default map location and finally on a fixed fallback location.
					LatLng center = null;
					PF_LocationService loc = PF_LocationService.getInstance(getApplication());
					PF_Location location = loc.getLocation();
					if (location != null) {
						center = location.getLatLng();
					}
					if (center == null) {
						PF_Extents defaultExtents = PF_OrganisationService.getInstance(getApplication()).getConfigFile().defaultExtents;
						if (defaultExtents != null) {
							center = defaultExtents.getCenter();
						}
					}
					// A zero latitude or longitude is treated as no position. For example, a
					// device fix of (0, 151.1) fails this test and the fixed fallback is used
					// instead.
					if (center == null || center.latitude == 0 || center.longitude == 0) {
						center = new LatLng(-33.1, 151.1);
					}
					// New maps always open at zoom level 10 around the chosen center.
					builder.viewSettings(
							new PF_ViewSettings.Builder()
									.viewCenter(center)
									.viewZoom(10f)
									.build()
					);

					if (isShared) {
						// Create a default object to sync with the server
						PF_MapPointBuilder pBuilder = new PF_MapPointBuilder();
						pBuilder.source = PF_Source.SharedMapCenter;
						pBuilder.track(PF_MyTrackService.getInstance(getApplication()).getTrack());
						pBuilder.coordinate = center;
						pBuilder.syncRequired = true;
						PF_MapPoint point = new PF_MapPoint(pBuilder);
						builder.addPoint(point);
						builder.sharing(true);
					}

					// Any exception while building or opening the map, including one from the
					// location or organisation services, is reported in an error dialog.
					PF_MapService.getInstance(getApplication()).openMap(builder.build(), getActivity());
				} catch (Exception ex) {
					PF_ErrorDialog.show(getActivity(), "Unable to Create Map", ex);
				}
			}
		};

		if (isShared) {
			sSharedHeader = new SharedHeaderView(getActivity(), headerListener);
			// Passing false makes the header row not selectable, so tapping it does not reach the
			// item click listener.
			mapList.addHeaderView(sSharedHeader, null, false);
		} else {
			sPrivateHeader = new PrivateHeaderView(getActivity(), headerListener);
			mapList.addHeaderView(sPrivateHeader, null, false);
		}
	}

	private void setupFooterView() {
		// The footer gets the current configuration now, and OnOrganisationChange updates it
		// later.
		footerView = new FooterView(this);
		PF_OrganisationService orgService = PF_OrganisationService.getInstance(getApplication());
		PF_ConfigFile configFile = orgService.getConfigFile();
		footerView.setOrganisation(configFile);
		mapList.addFooterView(footerView, null, false);
	}

	private void updateMapList() {
		final Activity activity = getActivity();
		if (activity == null) return;

		// The map list is fetched on a new thread and posted back with runOnUiThread, because the
		// adapter and header views may only be touched on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PF_MapsService mapsService = PF_MapsService.getInstance(activity);
				final PF_MapInfos maps = isShared ? mapsService.getSharedMaps() : mapsService.getPrivateMaps();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The view may have been destroyed while the list was loading;
						// onDestroyView nulls mapList, so this check drops stale results.
						if (mapList == null) return;

						// The adapter is created once per view and reused on later refreshes;
						// onDestroyView clears it so that a recreated view gets a new one.
						if (listAdapter == null) {
							listAdapter = new PF_MapInfoAdapter(activity);
							mapList.setAdapter(listAdapter);
						}

						final PF_OrganisationService service = PF_OrganisationService.getInstance(activity);
						final PF_ConfigFile configFile = service.getConfigFile();
						// The organisation's themeColor is reapplied on each refresh, so a
						// configuration change shows on the next load.
						final int textColor = configFile.themeColor;
						listAdapter.setThemeColor(textColor);
						if (isShared) {
							// sSharedHeader is non-null here because setupHeaderView created it
							// when isShared is true.
							sSharedHeader.updateStatus();
							listAdapter.setSharedMaps(maps);
						} else {
							listAdapter.setPrivateMaps(maps);
						}
					}
				});
			}
		}).start();
	}

	private void editMap(PF_MapInfo info) {
		try {
			PF_MapService.getInstance(getApplication()).openMap(info, getActivity());
		} catch (Exception ex) {
			// Both a toast and an error dialog are shown when the map cannot be opened.
			Toast.makeText(getActivity(), "Unable to load map", Toast.LENGTH_LONG).show();
			PF_ErrorDialog.show(getActivity(), "Unable to Open Map!", ex);
		}
	}

	private void deleteMap(final PF_MapInfo mapInfo) {
		final Context context = getContext();
		if (context == null) return;

		final PF_MapsService mapsService = PF_MapsService.getInstance(context);
		// A map for which isEmpty returns true is deleted without confirmation and a toast is
		// shown; otherwise the user must confirm first. In both branches the deletion runs on a
		// low-priority background thread.
		if (mapInfo.isEmpty()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					mapsService.delete(mapInfo.getMapID());
					final Activity activity = getActivity();
					// The fragment may be detached or its activity closing by the time deletion
					// ends, so the toast is posted only when the activity is still usable.
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, "Map Deleted", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
			thread.setName("DeleteMap");
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle("Delete Map?")
					.setMessage("Are you sure you want to delete " + mapInfo.getTitle() + "?")
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									// No toast is shown on this path; only the deletion runs.
									mapsService.delete(mapInfo.getMapID());
								}
							});
							thread.setName("DeleteMap");
							thread.setPriority(Thread.MIN_PRIORITY);
							thread.start();
						}
					})
					.setNegativeButton("Cancel", null)
					.show();
		}
	}

	private void backupMap(final PF_MapInfo mapInfo) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Context context = getContext();
				if (context == null) return;

				try {
					// The zip is written to a temporary file that is then offered for sharing.
					final PF_TempFile tmpFile = new PF_TempFile(context, "map_backup", "zip", "application/zip");
					final FileOutputStream fos = tmpFile.getOutputStream();
					final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

					final PF_Folder folder = mapInfo.getMapID().getFolder(context);
					if (folder.exists()) {
						final File f = folder.toFile();
						// Passing the parent path's length makes each entry name relative to the
						// folder above the map folder, so every entry keeps the map folder's name
						// as its first segment.
						zipSubFolder(zos, f, f.getParent().length());
					} else {
						// A missing map folder aborts the export through the catch block below,
						// which shows the error dialog.
						throw new IOException("Map folder is empty.");
					}

					// finish writes the zip's central directory, and close also closes the
					// buffered and file streams beneath it, so the file is complete before it is
					// shared.
					zos.finish();
					zos.flush();
					zos.close();

					final Activity activity = getActivity();
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// ACTION_SEND hands the zip to another app, and the URI permission
								// flags let the receiving app open the file through the URI from
								// PF_TempFile.
								Intent i = new Intent();
								i.setAction(Intent.ACTION_SEND);
								i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								i.setDataAndType(tmpFile.getFileUri(context), tmpFile.getMimeType());
								i.putExtra(Intent.EXTRA_STREAM, tmpFile.getFileUri(context));
								activity.startActivity(i);
							}
						});
					}
				} catch (Exception ex) {
					PF_ErrorDialog.show(context, "Unable to Export File", ex);
				}
			}
		});
		thread.setName("Map Backup");
		thread.start();
	}

	/**
	 * Recursively writes every file under folder as a zip entry, descending into subdirectories;
	 * directories themselves get no entries, so empty folders are left out. For example, with a
	 * parent path of /data/maps (length 10), the file /data/maps/abc/x.json becomes the entry
	 * /abc/x.json.
	 */
	private void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
		final int BUFFER_SIZE = 2048;

		// get a list of files from current directory
		File[] files = folder.listFiles();

		// listFiles returns null when folder is not a directory or cannot be read, and that folder
		// is then skipped.
		if (files == null) return;

		for (File file : files) {
			if (file.isDirectory()) {
				zipSubFolder(out, file, basePathLength);
			} else {
				byte data[] = new byte[BUFFER_SIZE];

				String unmodifiedFilePath = file.getPath();
				String relativePath = unmodifiedFilePath.substring(basePathLength);

				FileInputStream fi = new FileInputStream(unmodifiedFilePath);

				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
				ZipEntry entry = new ZipEntry(relativePath);
				// Each entry keeps its file's modification time.
				entry.setTime(file.lastModified());
				out.putNextEntry(entry);
				int count;

				// Copies the file in 2048-byte chunks until read returns -1 at end of file.
				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();

				// Each entry must be closed before the next putNextEntry.
				out.closeEntry();
			}
		}
	}

	/**
	 * Otto delivers organisation changes here. Each view is checked for null because only one
	 * header exists and onDestroyView clears the footer and shared header.
	 */
	@Subscribe
	public void OnOrganisationChange(OrganisationChangeEvent event) {
		PF_ConfigFile configFile = event.getConfigFile();
		if (footerView != null) footerView.setOrganisation(configFile);
		if (sSharedHeader != null) sSharedHeader.updateStatus();
		if (sPrivateHeader != null) sPrivateHeader.updateStatus(getActivity());
	}

	/**
	 * Both handlers share a name and Otto picks between them by parameter type; each reloads the
	 * list only when the event matches the map set this fragment shows.
	 */
	@Subscribe
	public void OnMapChangedEvent(SharedMapsChangedEvent event) {
		if (isShared) {
			updateMapList();
		}
	}

	@Subscribe
	public void OnMapChangedEvent(PrivateMapsChangedEvent event) {
		if (!isShared) {
			updateMapList();
		}
	}
}
