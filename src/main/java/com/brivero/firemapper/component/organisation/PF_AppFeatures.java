/*
 * Holds a set of feature-name strings read from a JSON array and answers one boolean query per
 * feature by testing set membership. Input that is null or not an array is logged and leaves the
 * set empty, so every query returns false. Non-primitive entries are logged and skipped.
 * mapSharing is the only query derived from others; all the rest are single exact-string lookups.
 */
package com.brivero.firemapper.component.organisation;

import com.brivero.firemapper.PF_Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;

public class PF_AppFeatures {
  /**
   * Filled only by the constructor and read only by the queries below. A HashSet makes a name
   * repeated in the JSON count once.
   */
  private HashSet<String> features = new HashSet<>();

  /**
   * Leaves the set empty, so every query, mapSharing included, returns false.
   */
  public PF_AppFeatures() {
  }

  public PF_AppFeatures(JsonElement jsonElement) {
    // A JSON object or a bare string fails this test and falls through to the error log, leaving
    // no features.
    if ((jsonElement != null) && jsonElement.isJsonArray()) {
      JsonArray jsonArray = jsonElement.getAsJsonArray();
      for (JsonElement e : jsonArray) {
        // Nested arrays, objects and JSON null are not primitives, so each is logged and skipped
        // while the loop moves on to later entries.
        if (!e.isJsonPrimitive()) {
          PF_Log.e(this, "Invalid feature" + e);
          continue;
        }

        // Numbers and booleans are turned into their string form, so an entry of true is stored as
        // "true" and matches none of the names queried here.
        String feature = e.getAsJsonPrimitive().getAsString();
        features.add(feature);
      }
    } else {
      PF_Log.e(this, "AppFeature json must be an array");
    }
  }

  /**
   * Matching is exact and case-sensitive, so an entry of "Accuracy" leaves this false.
   */
  public boolean accuracy() {
    return features.contains("accuracy");
  }

  public boolean adsbTracks() {
    return features.contains("adsb_tracks");
  }

  public boolean autoLayerSwitch() {
    return features.contains("auto_layer_switch");
  }

  public boolean autoSharing() {
    return features.contains("auto_sharing");
  }

  public boolean aviation() {
    return features.contains("aviation");
  }

  public boolean bluetoothGPS() {
    return features.contains("bluetooth_gps");
  }

  public boolean backup() {
    return features.contains("backup");
  }

  public boolean callUser() {
    return features.contains("call_user");
  }

  public boolean completedFeature() {
    return features.contains("completed_feature");
  }

  public boolean confirmedFeature() {
    return features.contains("confirmed_feature");
  }

  public boolean damagedFeature() {
    return features.contains("damaged_feature");
  }

  public boolean defaultPhoneDestination() {
    return features.contains("default_phone_destination");
  }

  public boolean defaultEmailDestination() {
    return features.contains("default_email_destination");
  }

  public boolean destroyedFeature() {
    return features.contains("destroyed_feature");
  }

  public boolean emailFeature() {
    return features.contains("email_feature");
  }

  public boolean exportCSV() {
    return features.contains("export_csv");
  }

  public boolean exportEmail() {
    return features.contains("export_email");
  }

  public boolean exportGPX() {
    return features.contains("export_gpx");
  }

  public boolean exportGeoJson() {
    return features.contains("export_geojson");
  }

  public boolean exportImage() {
    return features.contains("export_image");
  }

  public boolean exportKML() {
    return features.contains("export_kml");
  }

  public boolean exportKMZ() {
    return features.contains("export_kmz");
  }

  public boolean exportPDF() {
    return features.contains("export_pdf");
  }

  public boolean exportZip() {
    return features.contains("export_zip");
  }

  public boolean supportHub() {
    return features.contains("support_hub");
  }

  public boolean contactUs() {
    return features.contains("contact_us");
  }

  public boolean fileSharing() {
    return features.contains("file_sharing");
  }

  public boolean firstName() {
    return features.contains("first_name");
  }

  public boolean gpsPhoto() {
    return features.contains("gps_photo");
  }

  public boolean gpsRecording() {
    return features.contains("gps_recording");
  }

  public boolean importGPX() {
    return features.contains("import_gpx");
  }

  public boolean importKML() {
    return features.contains("import_kml");
  }

  public boolean importKMZ() {
    return features.contains("import_kmz");
  }

  public boolean importPDF() {
    return features.contains("import_pdf");
  }

  public boolean importGeoJson() {
    return features.contains("import_geojson");
  }

  public boolean largeDisplay() {
    return features.contains("large_display");
  }

  public boolean lastName() {
    return features.contains("last_name");
  }

  public boolean locationSharing() {
    return features.contains("location_sharing");
  }

  public boolean logging() {
    return features.contains("logging");
  }

  public boolean mapSharing() {
    // True if any one of the four sharing flags is present; for example, a list holding only
    // "sync_layers" makes this true.
    return (fileSharing() || onlineSharing() || networkSharing() || syncLayers());
  }

  public boolean syncLayers() {
    return features.contains("sync_layers");
  }

  public boolean myLocation() {
    return features.contains("my_location");
  }

  public boolean networkSharing() {
    return features.contains("network_sharing");
  }

  public boolean networkTracks() {
    return features.contains("network_tracks");
  }

  public boolean onlineSharing() {
    return features.contains("online_sharing");
  }

  public boolean onlineTracks() {
    return features.contains("online_tracks");
  }

  public boolean positionFeature() {
    return features.contains("position_feature");
  }

  public boolean proposedFeature() {
    return features.contains("proposed_feature");
  }

  public boolean downloadFeature() {
    return features.contains("download_feature");
  }

  public boolean retardantCalcs() {
    return features.contains("retardant_calcs");
  }

  public boolean role() {
    return features.contains("role");
  }

  public boolean shareMap() {
    return features.contains("share_map");
  }

  public boolean switchRecording() {
    return features.contains("switch_recording");
  }

  public boolean targeting() {
    return features.contains("targeting");
  }

  public boolean textFeature() {
    return features.contains("text_feature");
  }

  public boolean tracking() {
    return features.contains("tracking");
  }

  public boolean unconfirmedFeature() {
    return features.contains("unconfirmed_feature");
  }

  public boolean undamagedFeature() {
    return features.contains("undamaged_feature");
  }

  public boolean uploadFeature() {
    return features.contains("upload_feature");
  }

  /**
   * uploadMap and shareMap are single lookups and, unlike mapSharing, do not combine other flags.
   */
  public boolean uploadMap() {
    return features.contains("upload_map");
  }

  public boolean resourceName() {
    return features.contains("resource_name");
  }

  public boolean resourceRego() {
    return features.contains("resource_rego");
  }

  public boolean resourceType() {
    return features.contains("resource_type");
  }

  /**
   * A new flag needs its own method here with its exact key string, since the set is private and
   * not exposed.
   */
  public boolean phoneNumber() {
    return features.contains("phone_number");
  }
}
