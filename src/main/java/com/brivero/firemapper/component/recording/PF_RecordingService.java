/*
 * Keeps one shared recorder that turns the location updates of a single track into a map line.
 * startRecording sets up per-recording state, starts a 15-second timer and notifies the recording
 * addons. recordTrackUpdate receives each fix for that track, filters it by accuracy, bearing
 * error and spacing, and appends the accepted points while adding up distance; a jump of more than
 * 1000 saves the current line and starts a new one. switchRecordingType saves the current line and
 * goes on with the related type, and stopRecording adds the last point, saves lines of two or more
 * points and notifies the addons. Addon update notifications are limited to one per second, and
 * the status texts are derived from the track's staleness and accuracy and from the recorded
 * distance.
 */
package com.brivero.firemapper.component.recording;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_RecordingAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Bearing;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.tracks.PF_TracksService;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.formatter.PF_SpeedFormat;
import com.brivero.pocketfire.profile.PF_Profile;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class PF_RecordingService {

    /**
     * Minimum gap in milliseconds between two addon update notifications.
     */
    private final static long MIN_TIME_BETWEEN_RECORDING_METADATA_UPDATES = 1000;
    /**
     * The single shared instance, created by the first getInstance call.
     */
    private static PF_RecordingService RECORDING_SERVICE = null;

    /**
     * Points of the line in progress. It is null before the first recording and after
     * stopRecording, which is how stopRecording detects that there is nothing to end.
     */
    private List<LatLng> pointsArray;
    /**
     * Distance summed over the accepted segments of the current line; getRecordingDistance adds
     * the pending segment from lastLocation to currentLocation on top.
     */
    private float recordingDistance;
    /**
     * Last fix that was accepted as a point.
     */
    private PF_Location lastLocation;
    /**
     * Latest fix reported for the recorded track, whether or not it was accepted.
     */
    private PF_Location currentLocation;
    private PF_MapLineType recordingType;
    private boolean isRecording;
    /**
     * Calls updateRecording every 15 seconds while a recording runs; it is null when no recording
     * is active.
     */
    private Timer timer;
    private Context _appContext;
    private PF_Track _track;
    private Date startTime;
    /**
     * Time in milliseconds of the last addon update notification; 0 lets the first update through.
     */
    private long _lastUpdate = 0;

    private PF_RecordingService() {

        this.lastLocation = null;
        this.currentLocation = null;
        this.recordingDistance = 0;
        this.recordingType = PF_MapLineType.Unknown;
        this.isRecording = false;
        this.timer = null;
        this._track = null;
    }

    /**
     * Every call stores the caller's application context, so the singleton keeps the application
     * context and not an activity.
     */
    public static PF_RecordingService getInstance(Context context) {

        if (PF_RecordingService.RECORDING_SERVICE == null) {
            PF_RecordingService.RECORDING_SERVICE = new PF_RecordingService();
        }

        PF_RecordingService.RECORDING_SERVICE._appContext = context.getApplicationContext();

        return PF_RecordingService.RECORDING_SERVICE;
    }

    /*
     * Recording
     */

    public void startRecording(PF_Track track, PF_MapLineType recordingType) {

        // A second start while a recording is running is ignored, and the first track and type
        // stay in effect.
        if (this.isRecording) {
            return;
        }

        this.isRecording = true;
        this._track = track;

        // Marks this track as the one being recorded in the tracks filter; stopRecording clears it
        // again.
        PF_TracksService.getInstance(this._appContext).trackFilter().recordingTrack = this._track;

        PF_MapService mapService = PF_MapService.getInstance(this._appContext);

        // These warnings only inform the user; the recording starts whatever the staleness or
        // accuracy.
        if (this.isStale()) {
            PF_MessageService.error("Unknown Location!");
        }
        else if (this.isLowAccuracy()) {
            PF_MessageService.error("Low Recording Accuracy!");
        }

        this.recordingType = recordingType;
        PF_MessageService.info("Recording '" + track.getTitle(false) + "'...");
        // Per-recording state is reset here, so nothing carries over from an earlier recording.
        this.pointsArray = new ArrayList<>();
        this.recordingDistance = 0;
        this.lastLocation = null;
        this.currentLocation = null;

        this.startTime = new Date();

        // A timer is created only when none exists, and stopRecording cancels it and sets it to
        // null, so each recording runs one timer, first after 15 s and then every 15 s.
        if (this.timer == null) {

            this.timer = new Timer();

            this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's own thread, not on the thread that started the
                    // recording.
                    PF_RecordingService.this.updateRecording();
                }
            }, 15000, 15000);
        }

        mapService.moveMapToLocation(track.coordinate);

        for (PF_RecordingAddon addon : PF_ComponentManager.getAddons(PF_RecordingAddon.class)) {
            try {
                addon.onRecordingStart(this._appContext, this._track, this.recordingType);
            }
            catch (Exception ex) {
                PF_Log.e(addon, ex);
            }
        }

        // Sends a first update straight away instead of waiting 15 s; the throttle still drops it
        // if an update ran less than a second earlier.
        updateRecording();
    }

    private void updateRecording()
    {
        // Don't update too often
        if (System.currentTimeMillis() - this._lastUpdate < MIN_TIME_BETWEEN_RECORDING_METADATA_UPDATES) {
            return;
        }
        this._lastUpdate = System.currentTimeMillis();

        for (PF_RecordingAddon addon : PF_ComponentManager.getAddons(PF_RecordingAddon.class)) {
            try {
                addon.onRecordingUpdate(this._appContext, this._track, this.recordingDistance);
            }
            catch (Exception ex) {
                PF_Log.e(this, "Unable to processing recording update for addon" + addon.getClass().getSimpleName(), ex);
            }
        }
    }

    public void stopRecording() {

        // Returns when no recording was ever started or an earlier stop already cleared the
        // points.
        if (this.pointsArray == null) {
            return;
        }
        if (!this.isRecording) {
            return;
        }

        this.isRecording = false;

        PF_TracksService.getInstance(this._appContext).trackFilter().recordingTrack = null;

        if (this.timer != null) {

            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }

        // The size check comes before the last location is appended: only a line that already
        // holds at least two points is saved, and zero or one point gives the too-short message.
        boolean shouldSave = false;
        if (this.pointsArray == null) {
            shouldSave = false;
        }
        else if (this.pointsArray.size() > 1) {
            shouldSave = true;
        }

        if (shouldSave) {

            if (this.lastLocation != null) {

                LatLng lastPoint = new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
                this.pointsArray.add(lastPoint);
            }

            this.saveLine();
            PF_MessageService.info("✓ Recording Saved (" + PF_DistanceFormat.localizedUnits(true, this.recordingDistance) + ")");
        }
        else {

            PF_MessageService.error("Recording Deleted - Line was too short!");
        }

        // Reset before the addons run; the recorded distance is kept for onRecordingEnd.
        float recordedDistance = this.recordingDistance;
        this.pointsArray = null;
        this.recordingDistance = 0;
        this._track = null;

        for (PF_RecordingAddon addon : PF_ComponentManager.getAddons(PF_RecordingAddon.class)) {
            try {
                addon.onRecordingEnd(this._appContext, recordedDistance);
            }
            catch (Exception ex) {
                PF_Log.e(this, "Unable to process end of recording. " + addon.getClass().getName(), ex);
            }
        }
    }

    private void saveLine() {

        // Nothing is saved for a missing or empty point list.
        if (this.pointsArray == null) {
            return;
        }
        if (this.pointsArray.size() == 0) {
            return;
        }

        PF_MyTrackService myTrackService = PF_MyTrackService.getInstance(this._appContext);
        PF_MapService mapService = PF_MapService.getInstance(this._appContext);

        // Calculate the line speed ;-)
        long duration = (System.currentTimeMillis() - this.startTime.getTime()) / 1000;
        float speed = this.recordingDistance / duration;

        try {

            PF_Source source = PF_Source.Unknown;
            // Maps the track's location type to the line's source; any other location type leaves
            // Unknown.
            switch (this._track.locationType) {
                case MockedGPS:
                    source = PF_Source.MockedGpsTrack;
                    break;
                case InternalGPS:
                    source = PF_Source.InternalGpsTrack;
                    break;
                case BluetoothGPS:
                    source = PF_Source.BluetoothGpsTrack;
                    break;
            }

            PF_MapLineBuilder lineBuilder = new PF_MapLineBuilder();
            lineBuilder.version = 1;
            lineBuilder.type = this.recordingType;
            // The list reference itself is handed to the builder; every caller afterwards assigns
            // a new list or null to pointsArray instead of clearing this one.
            lineBuilder.points = this.pointsArray;
            lineBuilder.source = source;
            lineBuilder.track(myTrackService.getTrack());
            lineBuilder.userProximity = 0;
            lineBuilder.userSpeed = speed;
            lineBuilder.resourceName = this._track.resourceName;
            lineBuilder.resourceRego = this._track.resourceRego;
            lineBuilder.resourceType = this._track.resourceType;
            // The line refers to the map set that is current when it is saved, held through a weak
            // reference.
            lineBuilder.layerInfo = new WeakReference<>(mapService.getMapSet());
            // Whether the line needs syncing follows the map service's auto-sharing setting.
            lineBuilder.syncRequired = PF_MapService.getInstance(this._appContext).autoSharing();

            mapService.updateFeature(new PF_MapLine(lineBuilder));
            mapService.save();
        }
        catch (Exception ex) {

            PF_Log.e(this, "Unable to save recorded line", ex);
        }
    }

    public void switchRecordingType() {

        if (!this.isRecording) {
            return;
        }
        // Switching needs an active recording and a related type to switch to; otherwise nothing
        // happens.
        if (this.recordingType == null || this.getRelatedType() == null) {
            return;
        }

        PF_MapService mapService = PF_MapService.getInstance(this._appContext);

        // Complete the currently recording track
        if (this.pointsArray != null) {
            if (this.pointsArray.size() > 1) {
                this.saveLine();
                PF_MessageService.info("Switched Recording Line to '" + this.recordingType.name + "'...");
            }
        }

        // Set the related type
        this.recordingType = this.getRelatedType();

        // Start recording the new type
        this.pointsArray = new ArrayList<>();
        // The new line starts at the last accepted fix, so it joins the line just saved.
        if (this.lastLocation != null) {

            LatLng lastPoint = new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
            this.pointsArray.add(lastPoint);
        }

        this.recordingDistance = 0;
        // With currentLocation set equal to lastLocation, getRecordingDistance adds nothing for
        // the pending segment until the next fix arrives.
        this.currentLocation = this.lastLocation;

        mapService.moveMapToMyLocation();

        this.updateRecording();
    }

    public String recordingStatus() {

        // Checks run in priority order, so a stale track is reported before poor accuracy and poor
        // accuracy before a lack of movement.
        if (this.isStale()) {
            return "No Location Updates";
        }
        else if (this.isLowAccuracy()) {
            return "Poor Accuracy";
        }
        else if (this.isStationary()) {
            return "Stationary (No Movement)";
        }
        return "Recording GPS Track";
    }

    private boolean isPowerSaverMode() {
        // The battery is only checked while updates are stale; any exception is logged and counted
        // as not power-saving.
        try {

            // No need to check the battery if the GPS is working.
            if (!this.isStale()) {
                return false;
            }

            return PF_Device.isLowPowerMode(this._appContext);
        }
        catch (Exception e) {

            PF_Log.e(this, e);
        }

        return false;
    }

    public String getRecordingSummary() {

        if (this.isStale()) {
            return "Unable to record. No Location!";
        }
        else if (this.isLowAccuracy()) {
            return "Unable to record. Poor Location Accuracy";
        }
        else if (this.isStationary()) {
            return "Recording " + this._track.getTitle(false) + ". Waiting for Movement.";
        }

        PF_Profile profile = PF_Profile.getInstance(this._appContext);
        String formattedDistance = PF_DistanceFormat.localizedUnits(profile.getUseMetricUnits(), this.getRecordingDistance());
        return "Recording " + this.getRecordingType().name + " (" + formattedDistance + ")...";
    }

    public String getRecordingDetails() {

        if (this.isPowerSaverMode()) {
            return "Unable to record.\nNo updates.\nThis may be caused by Power Saver mode!";
        }
        else if (this.isStale()) {
            return "Unable to record track. FireMapper is not receiving updates";
        }

        PF_Profile profile = PF_Profile.getInstance(this._appContext);

        String accuracy;
        if (this.currentLocation != null) {
            accuracy = PF_DistanceFormat.localizedUnits(profile.getUseMetricUnits(), this._track.accuracy);

            // Accuracy labels: below 10 is very good, below 30 is good, above 1000 is very poor
            // and above 250 is poor; values from 30 to 250 get no label. The 1000 test comes
            // first, so 1500 is labelled very poor.
            if (this._track.accuracy < 10) {
                accuracy += "  (very good)";
            }
            else if (this._track.accuracy < 30) {
                accuracy += "  (good)";
            }
            else if (this._track.accuracy > 1000) {
                accuracy += "  (very poor)";
            }
            else if (this._track.accuracy > 250) {
                accuracy += "  (poor)";
            }
        }
        else {
            accuracy = "(not available)";
        }

        String duration = PF_IntervalFormat.format(this.startTime);
        // Removes "ago" from the interval text so that it reads as a duration.
        duration = duration.replace("ago", "");

        return "Recording:  " + this._track.getTitle(true) + "\n" +
               "GPS Accuracy:  ± " + accuracy + "\n" +
               "Duration: " + duration + "\n" +
               "Speed: " + PF_SpeedFormat.metric(this._track.speed);
    }

    public PF_MapLineType getRecordingType() {
        return this.recordingType;
    }

    public PF_MapLineType getRelatedType() {

        // Prefers the completed counterpart of the type and uses the proposed one only when there
        // is no completed type; this can be null when neither exists.
        if (this.getRecordingType().getCompleted() != null) {
            return this.getRecordingType().getCompleted();
        }
        return this.getRecordingType().getProposed();
    }

    public PF_Track getTrack() {
        return this._track;
    }

    public boolean isRecording() {
        return this.isRecording;
    }

    public List<LatLng> getPoints() {
        return this.pointsArray;
    }

    public boolean isStationary() {
        // True only while no distance has been accumulated and the pending segment is also zero.
        return this.getRecordingDistance() == 0;
    }

    public boolean isStale() {
        return this._track.isStale;
    }

    public boolean isLowAccuracy() {
        // Accuracy above 20 counts as low; the same limit of 20 decides which fixes
        // recordTrackUpdate accepts.
        return this._track.accuracy > 20;
    }

    public float getRecordingDistance() {
        // Example: with 120 accumulated and the current fix 8 from the last accepted one, this
        // returns 128.
        if (this.lastLocation != null && this.currentLocation != null) {

            PF_Bearing bearing = this.lastLocation.bearingTo(this.currentLocation);
            return this.recordingDistance + bearing.getDistance();
        }
        return this.recordingDistance;
    }

    public void recordTrackUpdate(PF_Track track) {

        // Updates for any other track object are ignored; the comparison is by identity.
        if (track != this._track) {
            return;
        }

        // currentLocation is refreshed before the recording check, so the details text shows the
        // latest fix even when nothing is being recorded.
        this.currentLocation = track.getLocation();
        boolean isLocationAccurate = this.currentLocation.getAccuracy() < 20 && !this.currentLocation.isOld();

        if (!this.isRecording) {
            return;
        }

        // Inaccurate or old fixes are not recorded, but they still trigger a throttled addon
        // update.
        if (!isLocationAccurate) {
            this.updateRecording();
            return;
        }

        if (this.lastLocation != null) {

            PF_Bearing lastBearing = this.lastLocation.bearingTo(this.currentLocation);
            // A fix whose bearing error from the last accepted point is over 50 is rejected.
            if (lastBearing.getError() > 50) {
                this.updateRecording();
                return;
            }

            // The minimum spacing is 5 while the line has at most 100 points and 20 after that.
            // Example: a step of 12 is accepted with 80 points but rejected with 120.
            if (lastBearing.getDistance() < 5 && this.pointsArray.size() <= 100) {
                this.updateRecording();
                return;
            }
            else if (lastBearing.getDistance() < 20 && this.pointsArray.size() > 100) {
                this.updateRecording();
                return;
            }
            else if (lastBearing.getDistance() > 1000 && this.pointsArray.size() > 1) {

                this.saveLine();

                PF_MessageService.info("Starting a new recording");

                // Create a new points array
                this.pointsArray = new ArrayList<>();
                LatLng newPoint = new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
                this.pointsArray.add(newPoint);

                this.recordingDistance = 0;
                this.lastLocation = this.currentLocation;

                this.updateRecording();
                return;
            }

            this.recordingDistance += lastBearing.getDistance();
        }

        // The first accepted fix, when lastLocation is null, becomes a point without adding any
        // distance.
        this.lastLocation = this.currentLocation;

        LatLng newPoint = new LatLng(this.currentLocation.getLatitude(), this.currentLocation.getLongitude());
        this.pointsArray.add(newPoint);

        this.updateRecording();
    }
}
