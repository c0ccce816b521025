/*
 * Import add-on for KMZ archives. It walks each zip entry once, parses the first .kml entry with
 * PF_HandlerKML, and writes each .jpg entry whose base name is a number into the image folder of a
 * newly generated map ID. After the archive is read, the map set is built as ImportedKMZ under
 * that ID, and each point that getPoint finds for a stored photo ID is replaced by a photo copied
 * from it. Conversion waits until every entry is read, so photos may come before or after the KML
 * in the archive.
 */
package com.brivero.firemapper.component.import_kmz;

import android.content.Context;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_ImportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.import_kml.PF_HandlerKML;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPhotoBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_MapType;
import com.brivero.firemapper.component.map.type.PF_MapPhotoType;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * PF_Component Class to support importing KMZ files.
 */
public class PF_ImportKMZComponent extends PF_Component implements PF_ImportAddon {

	@Override
	public boolean isEnabled(PF_AppFeatures features) {
		return features.importKMZ();
	}

	@Override
	public String getExtension() {
		return "kmz";
	}

	@Override
	public boolean validHeader(byte[] header) {
		// Needs at least four header bytes, which must equal fixed signature values.
		return (header[0] == 0x50 && header[1] == 0x4B && header[2] == 0x03 && header[3] == 0x04);
	}

	@Override
	public PF_MapSet getMapSet(Context context, BufferedInputStream stream, String name, PF_Listener listener) throws Exception {
		ZipInputStream zipFile = new ZipInputStream(stream);
		ZipEntry ze;

		// The ID is generated before the loop because photos are written into its image folder as
		// they are read.
		PF_MapID mapID = PF_MapID.generateID();
		PF_Folder imageFolder = mapID.getImageFolder(context);
		PF_HandlerKML kmlHandler = null;
		List<Long> photos = new ArrayList<>();
		while ((ze = zipFile.getNextEntry()) != null) {
			if (ze.isDirectory()) {
				continue;
			}
			String lcFilename = ze.getName().toLowerCase();
			if (lcFilename.contains("__macosx")) {
				continue;
			}
			if (lcFilename.endsWith(".kml")) {
				// Only the first KML entry is parsed; later ones are logged and skipped.
				if (kmlHandler != null) {
					PF_Log.e(this, "There are multiple kml files in the compressed kmz file. "+ze.getName());
					continue;
				}
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// Do not resolve external entities from imported files
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				kmlHandler = new PF_HandlerKML(context, name);
				// ZipInputStream reports end of stream at the end of the current entry, so the
				// parser reads only this KML. The wrapper keeps the parser from closing the
				// archive, so the loop can go on to the next entry.
				saxParser.parse(new FileInputStream(zipFile), kmlHandler);
				continue;
			}

			if (lcFilename.endsWith(".jpg")) {
				// The lowercased name ends in .jpg, and the full entry name minus its last four
				// characters must parse as a long: "1234.jpg" gives 1234, while "images/1234.jpg"
				// fails and is logged and skipped.
				String photoName = ze.getName().substring(0, ze.getName().length() - 4);
				try {
					long photoID = Long.parseLong(photoName);
					imageFolder.getFile(photoID + ".jpg").write(zipFile);
					photos.add(photoID);
				} catch (Exception e) {
					PF_Log.e(this, e);
				}
				continue;
			}
			Log.i("ImportKMZ", "Unexpected file: " + lcFilename);
		}
		zipFile.close();

		if (kmlHandler == null) {
			throw new IOException("Unable to find kml file in the compressed kmz file.");
		}
		// Overrides the KML map type and assigns the generated ID, whose image folder already
		// holds the photos.
		PF_MapSet tempLayer = kmlHandler.getMapSet().mapType(PF_MapType.ImportedKMZ).mapID(mapID).build();

		// Photos refer to the built set only through a weak reference, so they do not keep it
		// reachable.
		WeakReference<com.brivero.firemapper.component.map.object.PF_LayerInfo> layer = new WeakReference<>(tempLayer);
		for (long pid: photos) {
			PF_MapPoint point = tempLayer.getPoint(pid);
			// A stored photo with no matching point is logged and its file is left as written.
			if (point == null) {
				Log.i("ImportKMZ", "No Photo for " + pid);
				continue;
			}
			// Copies the point's fields into a Photograph; the photo is added with update before
			// the point is removed, so the photo takes the point's place.
			PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
			builder.source = point.source;
			builder.localID = point.localID;
			builder.accuracy = point.accuracy;
			builder.coordinate = point.coordinate;
			builder.rotation = point.rotation;
			builder.type = PF_MapPhotoType.Photograph;
			builder.version = point.version;
			builder.deviceID = point.deviceID;
			builder.deviceName = point.deviceName;
			builder.osVersion = point.osVersion;
			builder.appVersion = point.appVersion;
			builder.name = point.name;
			builder.notes = point.notes;
			builder.created = point.created;
			builder.updated = point.updated;
			builder.layerInfo = layer;

			PF_MapPhoto photo = new PF_MapPhoto(builder);
			tempLayer.update(context, photo);
			tempLayer.removePoint(point);
		}
		return tempLayer;
	}

	/**
	 * Wraps the zip stream so the parser cannot close it.
	 */
	private static class FileInputStream extends InputStream {
		private final InputStream inputStream;

		FileInputStream(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		/**
		 * Single-byte reads are delegated. Bulk reads fall back to InputStream's default, which
		 * loops over this method, and the inherited close does nothing.
		 */
		@Override
		public int read() throws IOException {
			return inputStream.read();
		}
	}
}
