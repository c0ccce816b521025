/*
 * Checks that a TPKX tile package meets a fixed set of requirements and then sets up a tile layer
 * for it. The package is opened as a zip archive, and its iteminfo.json and root.json entries are
 * parsed with Gson. Each required field is then checked in turn, and the first check that fails
 * reports an error status to the listener, closes the archive and returns. When every check
 * passes, the full extent is converted from Web Mercator metres to degrees, and a tile layer named
 * from iteminfo.json is built with those extents before its default folder is created. Progress
 * and errors go to the listener's status callbacks, and unexpected exceptions are also logged.
 */
package com.brivero.firemapper.component.import_tpkx;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.layer.PF_TileLayer;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps no fields, so each extraction works only on the file and listener passed to it.
 */
public class PF_ImportTPKXComponent extends PF_Component {

    /**
     * Runs the checks in a fixed order, iteminfo.json before root.json, so the first problem found
     * is the one reported. Any exception not caught by an inner block, such as an IOException from
     * opening an entry stream, falls to the outer catch, which reports a generic error.
     */
    private void extractTPKX(PF_File pf_file, PF_Listener listener) {
        try {
            listener.onStatus(PF_Status.info("Unzipping TPKX..."));
            ZipFile zipFile;
            try {
                // OPEN_READ opens the archive read-only. An unreadable or non-zip file ends the
                // import here, and there is no archive yet to close.
                zipFile = new ZipFile(pf_file.getFile(), ZipFile.OPEN_READ);
            } catch (IOException e) {
                listener.onStatus(PF_Status.error("Unable to uncompress TPKX file!"));
                return;
            }
            listener.onStatus(PF_Status.info("Reading TPKX Metadata"));

            Reader reader;
            InputStream inputStream;

            // Read iteminfo.json
            ZipEntry entry = zipFile.getEntry("iteminfo.json");
            if (entry == null) {
                listener.onStatus(PF_Status.error("iteminfo.json is missing in the TPKX file!"));
                zipFile.close();
                return;
            }
            // Both entries are looked up before either is parsed, so a package without root.json
            // is rejected without reading iteminfo.json.
            ZipEntry rootEntry = zipFile.getEntry("root.json");
            if (rootEntry == null) {
                listener.onStatus(PF_Status.error("root.json is missing in the TPKX file"));
                zipFile.close();
                return;
            }
            inputStream = zipFile.getInputStream(entry);
            reader = new InputStreamReader(inputStream);

            JsonObject iteminfo;
            try {
                // The cast throws if the top-level JSON is not an object, for example an array,
                // and the catch reports that the same way as a syntax error.
                iteminfo = (JsonObject) JsonParser.parseReader(reader);
                reader.close();
                inputStream.close();
            } catch (Exception e) {
                reader.close();
                inputStream.close();
                zipFile.close();
                listener.onStatus(PF_Status.error("itemInfo.json is invalid in the TPKX file"));
                return;
            }

            String name;
            try {
                // get returns null for an absent key, so getAsString throws and the missing-name
                // error is reported. An object or array value throws too.
                name = iteminfo.get("name").getAsString();
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("'name' (iteminfo.json) is missing in TPKX file!"));
                return;
            }

            try {
                // The item-info "version" field must be 1.0; a missing field throws and falls into
                // the same version error.
                float version = iteminfo.get("version").getAsFloat();
                if (version != 1.0) throw new Exception("Invalid TPKX Version");
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("Only version 1.0 (iteminfo.json) is supported for TPKX files!"));
                return;
            }

            // Read root.json
            inputStream = zipFile.getInputStream(rootEntry);
            reader = new InputStreamReader(inputStream);

            JsonObject root;
            try {
                root = (JsonObject) JsonParser.parseReader(reader);
                reader.close();
                inputStream.close();
            } catch (Exception e) {
                reader.close();
                inputStream.close();
                zipFile.close();
                listener.onStatus(PF_Status.error("root.json is invalid in the TPKX file"));
                return;
            }

            try {
                float version = root.get("version").getAsFloat();
                // Both 1 and 1.0 parse to the same float and pass, while 1.1 or a missing field is
                // rejected.
                if (version != 1) throw new Exception("Invalid TPKX Version");
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("Only version 1.0 (root.json) is supported for TPKX files!"));
                return;
            }

            JsonObject storageInfo;
            try {
                // Gson returns null for an absent member and throws only when the member is not an
                // object. A missing storageInfo therefore reaches the packetSize check and is
                // reported there.
                storageInfo = root.getAsJsonObject("storageInfo");
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("storageInfo is required (root.json) for the TPKX file!"));
                return;
            }

            try {
                // Packet size, storage format, tile size, image format, spatial reference and
                // bundle path are each held to a fixed accepted value or set; anything else is
                // rejected rather than converted.
                if (storageInfo.get("packetSize").getAsInt() != 128) {
                    throw new Exception("Invalid Packet Size!");
                }
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("Only 'storageInfo.packetSize' of 128 is supported for TPKX files!"));
                return;
            }

            try {
                if (!storageInfo.get("storageFormat").getAsString().equals("esriMapCacheStorageModeCompactV2")) {
                    throw new Exception("Invalid Storage Format");
                }
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("Only 'esriMapCacheStorageModeCompactV2' for 'storageInfo.storageFormat' is supported for TPKX files!"));
                return;
            }

            JsonObject tileInfo;
            try {
                tileInfo = root.getAsJsonObject("tileInfo");
                int cols = tileInfo.get("cols").getAsInt();
                int rows = tileInfo.get("rows").getAsInt();
                // Both dimensions must be exactly 256, so a package of 512 by 512 tiles fails
                // here.
                if (cols != 256 || rows != 256) throw new Exception("Invalid Tile Size");
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("Only '256' for 'tileInfo.cols' and 'tileInfo.rows' is supported for TPKX file!"));
                return;
            }

            JsonObject tileImageInfo;
            try {
                tileImageInfo = root.getAsJsonObject("tileImageInfo");
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("tileImageInfo' (root.json) is missing in the TPKX file!"));
                return;
            }

            String format;
            try {
                format = tileImageInfo.get("format").getAsString();
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("tileImageInfo' (root.json) is missing in the TPKX file!"));
                return;
            }
            // The comparison is case-sensitive, so "png" is rejected while "PNG24" passes.
            if (!(
                    format.equals("PNG") ||
                            format.equals("PNG8") ||
                            format.equals("PNG24") ||
                            format.equals("PNG32") ||
                            format.equals("JPEG") ||
                            format.equals("MIXED")
            )) {
                zipFile.close();
                listener.onStatus(PF_Status.error("'tileImageInfo.format' (root.json) is not supported in the TPKX file. " + format));
                return;
            }

            try {
                // The wkid is read from tileInfo.spatialReference, not from fullExtent. A missing
                // object or key anywhere in that chain throws into the same error.
                int wkid = tileInfo.get("spatialReference").getAsJsonObject().get("wkid").getAsInt();
                if (wkid != 3857 && wkid != 102100) throw new Exception("Invalid WKID");
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("Only '3859' or '102100' for 'tileInfo.spatialReference.wkid' is supported for TPKX file!"));
                return;
            }

            try {
                // Only the exact string ./tile passes, so "tile" or "./tile/" are rejected.
                if (!root.get("tileBundlesPath").getAsString().equals("./tile")) {
                    throw new Exception("Invalid Tile Path!");
                }
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("'tileBundlesPath' (root.json) must be a ./tile!"));
                return;
            }

            JsonObject fullExtent;
            try {
                fullExtent = root.get("fullExtent").getAsJsonObject();
            } catch (Exception e) {
                zipFile.close();
                listener.onStatus(PF_Status.error("fullExtent (root.json) is missing in the TPKX file!"));
                return;
            }

            // Convert the Web Mercator extent to latitude/longitude degrees

            double Longitude1 = fullExtent.get("xmin").getAsDouble();
            double Longitude2 = fullExtent.get("xmax").getAsDouble();
            double tmp_Latitude1 = fullExtent.get("ymin").getAsDouble();
            double tmp_Latitude2 = fullExtent.get("ymax").getAsDouble();

            // Longitude is linear in x: x = 20037508.34 gives 180 degrees and x = -10018754.17
            // gives -90. The four extent fields are read without null checks, so a missing one
            // falls to the outer catch.
            double Longitude1_deg = (Longitude1 * 180) / 20037508.34;
            double Longitude2_deg = (Longitude2 * 180) / 20037508.34;
            // Latitude uses the inverse Mercator curve. y = 0 gives atan(1) = π/4, which times
            // 360/π is 90, and minus 90 leaves 0 degrees. y = 20037508.34 gives about 85.05
            // degrees.
            double Latitude1 = ((Math.atan(Math.exp(tmp_Latitude1 * Math.PI / 20037508.34)) * 360) / Math.PI) - 90;
            double Latitude2 = ((Math.atan(Math.exp(tmp_Latitude2 * Math.PI / 20037508.34)) * 360) / Math.PI) - 90;

            // Arguments are passed as the latitude from ymin, the latitude from ymax, the
            // longitude from xmin and the longitude from xmax.
            PF_Extents extents = PF_Extents.fromLatLng(
                    Latitude1,
                    Latitude2,
                    Longitude1_deg,
                    Longitude2_deg
            );
            // Only the name comes from the package; every other numeric and boolean argument is
            // the same for each imported package.
            PF_TileLayer localLayer = new PF_TileLayer(
                    name,
                    100,
                    25,
                    0,
                    extents,
                    0,
                    false,
                    true,
                    false,
                    false
            );
            // setDefaultFolder runs first so that getFolder has a folder to return. A null folder
            // ends the import without any status message.
            localLayer.setDefaultFolder();
            PF_Folder folder = localLayer.getFolder();
            if (folder == null) {
                zipFile.close();
                return;
            }
            // Creating the layer folder is the last step of a run that passed every check.
            folder.createFolder();

        } catch (Exception e) {
            // Catches anything the per-field blocks did not, including IOExceptions from
            // getInputStream and close, and logs it with this component as the source.
            listener.onStatus(PF_Status.error("Unexpected Error with TPKX File"));
            PF_Log.e(this, e);
        }
    }
}
