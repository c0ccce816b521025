/*
 * Packages map data as a KMZ, which is a zip archive holding the KML text from the parent KML
 * exporter in a "doc.kml" entry plus photo images as separate entries named by local ID. Both
 * export methods wrap the caller's stream in a buffered ZipOutputStream and open an entry before
 * the parent writes, so the parent's output lands inside that entry. Closing the zip at the end
 * also closes the caller's stream. Progress is reported to the listener at each stage, and
 * getExportAction exposes map-set export through a file action that calls back into this instance.
 */
package com.brivero.firemapper.component.export_kmz;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.download_button.PF_PhotoOverlay;
import com.brivero.firemapper.component.export_kml.PF_ExportKMLComponent;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.photo.PF_PhotoService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ExportFileAction;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PF_ExportKMZComponent extends PF_ExportKMLComponent implements PF_ExportAddon {

	@Override
	public boolean isEnabled(final PF_AppFeatures appFeatures) {
		// Availability follows the organisation's KMZ export feature flag.
		return appFeatures.exportKMZ();
	}

	@Override
	public int priority() {
		// Relative ordering value among export addons; the PDF exporter returns 10.
		return 20;
	}

	@Override
	public int getFileDrawable(final Context context) {
		return R.drawable.kmz_file;
	}

	@Override
	public int getMenuDrawable(final Context context) {
		return R.drawable.kmz_menu;
	}

	@Override
	public String getFileType() {
		return "KMZ File";
	}

	@Override
	public String getFileExtension() {
		return "kmz";
	}

	@Override
	public String getTypeDescription() {
		return "KMZ map file for importing into GIS software with map symbology";
	}

	@Override
	public boolean canExportMapSet(final Context context, final PF_MapSet mapSet) {
		// A set qualifies if any one of the point, line or area counts is positive; for example 0
		// points, 2 lines and 0 areas returns true, and all three at zero returns false.
		if (mapSet.getPointCount() > 0 || mapSet.getLineCount() > 0 || mapSet.getAreaCount() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canExportFeature(final Context context, final PF_MapFeature mapFeature) {
		// Only photo features can be exported on their own as a KMZ.
		if (mapFeature instanceof PF_MapPhoto) {
			return true;
		}
		return false;
	}

	@Override
	public void exportMapSet(final Context context, final PF_MapSet mapSet, final OutputStream outputStream, final PF_Listener callback) throws Exception {
		callback.onStatus(PF_Status.info("Generating KMZ file..."));
		final ZipOutputStream buff = new ZipOutputStream(new BufferedOutputStream(outputStream));
		// The KML entry must be open before delegating and closed before the next entry starts,
		// because the zip stream accepts data for only one entry at a time.
		buff.putNextEntry(new ZipEntry("doc" + "."
				+ "kml"));
		super.exportMapSet(context, mapSet, buff, callback);
		buff.closeEntry();

		callback.onStatus(PF_Status.info("Adding Photo Images to KMZ file..."));
		final PF_Folder imageFolder = mapSet.getMapID()
				.getImageFolder(context);
		// When the map has no image folder, the archive holds only doc.kml.
		if (imageFolder.exists()) {
			// Counts only photos actually added, so status numbers stay consecutive when deleted
			// or missing photos are skipped.
			int photoNum = 1;
			for (final PF_MapPhoto photo : mapSet.getPhotos()) {
				// Each photo is guarded separately, so one failure is logged and the loop moves on
				// to the next photo.
				try {
					if (photo.deleted) {
						continue;
					}

					// The file is looked up by local ID first and then by global feature ID, but
					// the zip entry is always named by local ID, whichever file matched.
					PF_File image = imageFolder.getFile(photo.localID + ".jpg");
					if (!image.exists()) {
						image = imageFolder.getFile(photo.getGlobalFeatureID() + ".jpg");
					}
					if (image.exists()) {
						callback.onStatus(PF_Status.info("Adding Photo #" + photoNum + " to KMZ file..."));
						photoNum = photoNum + 1;
						buff.putNextEntry(new ZipEntry(photo.localID + "."
														+ "jpg"));

						// The image is passed through PF_PhotoOverlay together with the photo
						// feature and streamed into the entry, rather than copied byte for byte.
						final PF_PhotoOverlay overlay = new PF_PhotoOverlay(image.readImage());
						overlay.feature(photo).toStream(buff);

						buff.closeEntry();
					} else {
						PF_Log.e("PF_KMZComponent", "Photo not found! " + image.getPath());
					}
				} catch (final Exception e) {
					PF_Log.e("PF_KMZComponent", e);
				}
			}
		}
		// Closing writes the zip's central directory, without which the archive cannot be read.
		buff.close();
	}

	@Override
	public void exportFeature(final Context context, final PF_MapFeature mapFeature, final OutputStream outputStream, final PF_Listener callback) throws Exception {
		callback.onStatus(PF_Status.info("Generating KMZ file..."));
		final ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream));

		// The attachment step is guarded so that a failed photo load is logged and the KML entry
		// is still written.
		try {
			callback.onStatus(PF_Status.info("Adding Attachments..."));
			if (mapFeature instanceof PF_MapPhoto) {
				final PF_MapPhoto photo = (PF_MapPhoto) mapFeature;
				final Bitmap bmp = PF_PhotoService.getPhoto(context, photo, callback);
				// A deleted photo or a null bitmap leaves the archive with only doc.kml.
				if (bmp != null && !mapFeature.deleted) {
					final String photoName = mapFeature.localID + "." + "jpg";
					final ZipEntry image = new ZipEntry(photoName);
					zipOutputStream.putNextEntry(image);
					bmp.compress(Bitmap.CompressFormat.PNG, 95, zipOutputStream);

					zipOutputStream.closeEntry();
					// The bitmap is recycled only after its entry is closed, freeing its pixel
					// memory; it must not be used after this.
					bmp.recycle();
				}
			}
		} catch (final Exception e) {
			PF_Log.e(this, e);
		}

		// Here the image entry comes before doc.kml, the reverse of the map-set order.
		zipOutputStream.putNextEntry(new ZipEntry("doc" + "."
				+ "kml"));
		super.exportFeature(context, mapFeature, zipOutputStream, callback);
		zipOutputStream.closeEntry();

		zipOutputStream.close();
		callback.onStatus(PF_Status.info("Generated KML"));
	}

	@Override
	public PF_ExportAction getExportAction() {
		// The returned action overrides only map-set export, which it delegates to this
		// component's KMZ implementation.
		return new PF_ExportFileAction() {
			@Override
			public PF_ExportAddon getExportAddon() {
				return PF_ExportKMZComponent.this;
			}

			@Override
			public void exportMapSet(final Context context, final PF_MapSet mapSet, final OutputStream outputStream, final PF_Listener callback) throws Exception {
				PF_ExportKMZComponent.this.exportMapSet(context, mapSet, outputStream, callback);
			}
		};
	}

	@Override
	public String getMimeType() {
		return "application/vnd.google-earth.kmz";
	}
}
