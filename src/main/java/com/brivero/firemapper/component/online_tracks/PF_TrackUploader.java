package com.brivero.firemapper.component.online_tracks;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.sync_layers.PF_GetRequest;
import com.brivero.firemapper.component.sync_layers.PF_PostRequest;
import com.brivero.firemapper.component.sync_layers.PF_ServerException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Sends this device's track to the configured layer on whatever thread runs it, reporting the
 * result through the listener.
 */
public class PF_TrackUploader implements Runnable {
  private final PF_Track _myTrack;
  private final PF_UploadListener _listener;
  private final
  PF_LocationSharing _config;

  private final Context _appContext;

  public interface PF_UploadListener {
    void onUploadSuccess();

    void onUploadError(String message);
  }

  public PF_TrackUploader(Context context, PF_LocationSharing configFile, PF_Track myTrack, PF_UploadListener listener) {
    _config = configFile;
    _myTrack = myTrack;
    _listener = listener;
    _appContext = context.getApplicationContext();
  }

  /**
   * Any failure, including a malformed response, is caught here and reported as an upload error
   * rather than thrown.
   */
  public void run() {
    try {
      updateTrack();
      _listener.onUploadSuccess();
    } catch (Exception ex) {
      PF_Log.e(this, ex);
      _listener.onUploadError("Unable to send location update!\n" + ex.getLocalizedMessage());
    }
  }

  // HTTP POST to <layer>/addFeatures or <layer>/updateFeatures
  //
  // features        - A JSON array of features with their geometry and attributes to be added
  public void updateTrack() throws Exception {
    // Check the latest value of our OID...
    if (_myTrack.objectID == -1) {
      // Looks up an existing server object first so a restart with no cached ID updates that
      // object instead of adding a duplicate.
      getUserObjectID();
    }

    PF_PostRequest _request = new PF_PostRequest(_config.url());
    _request.token(_config.token());
    _request.authorization(_config.authorization());

    // generate a feature which describes our location and device, along with
    // any information created by the user (resource type, status, etc)
    JsonObject feature = PF_TrackJsonEncoder.encodeTrack(_myTrack);

    // The encoder includes "oi" only when objectID is not -1, which is what lets updateFeatures
    // target the existing object.
    if (_myTrack.objectID == -1) {
      _request.appendUrl("addFeatures");
    } else {
      _request.appendUrl("updateFeatures");
    }

    // features        - A JSON array of features with their geometry and attributes to be added
    JsonArray jsonValues = new JsonArray();
    jsonValues.add(feature);
    _request.form("features", jsonValues);

    JsonObject jsonResponse = _request.jsonResponse(_appContext);

    // parse and validate the response
    if (_myTrack.objectID == -1) {
      // Exactly one result is expected because exactly one feature was sent.
      JsonArray jsonResults = jsonResponse.getAsJsonArray("addResults");
      if (jsonResults.size() != 1)
        throw new Exception("addResults array has invalid number of features!");

      JsonObject jsonResponseResult = jsonResults.get(0).getAsJsonObject();
      if (!jsonResponseResult.get("success").getAsBoolean()) {
        PF_ServerException exception = new PF_ServerException(jsonResponseResult.getAsJsonObject("error"));
        throw (exception);
      }

      // cache the OID
      _myTrack.objectID = jsonResponseResult.get("objectId").getAsLong();
    } else {
      JsonArray jsonResults = jsonResponse.getAsJsonArray("updateResults");
      if (jsonResults.size() != 1)
        throw new Exception("updateResults array has invalid number of features!");

      JsonObject jsonResponseResult = jsonResults.get(0).getAsJsonObject();
      if (!jsonResponseResult.get("success").getAsBoolean()) {
        PF_ServerException exception = new PF_ServerException(jsonResponseResult.getAsJsonObject("error"));
        throw (exception);
      }
    }
  }

  // Queries <layer>/query for the object ID of this device's track
  private void getUserObjectID() throws Exception {
    if (_myTrack.objectID != -1) {
      return;
    }

    String where = "di=" + _myTrack.deviceID + " AND id=" + _myTrack.trackID + " AND c=" +
        _myTrack.trackCategory.code + " AND rt=" + _myTrack.resourceType.value;

    PF_GetRequest request = new PF_GetRequest(_config.url());
    request.appendUrl("query");
    request.argument("returnIdsOnly", true);
    request.argument("where", where);
    request.token(_config.token());
    request.authorization(_config.authorization());

    JsonObject json = request.jsonResponse(_appContext);

    JsonArray jsonIDs = json.get("objectIds").getAsJsonArray();
    // we have multiple results for this user :-(
    if (jsonIDs.size() > 1) {
      PF_Log.e(this, "server has returned multiple Ids");
      _myTrack.objectID = jsonIDs.get(0).getAsLong();
    }
    // record value
    else if (jsonIDs.size() == 1) {
      _myTrack.objectID = jsonIDs.get(0).getAsLong();
    }
  }
}
