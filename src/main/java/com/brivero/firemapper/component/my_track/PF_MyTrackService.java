package com.brivero.firemapper.component.my_track;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.map.type.PF_TrackType;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.tracks.PF_TracksService;
import com.brivero.pocketfire.profile.PF_Profile;

import java.util.TimeZone;

// keeps an update on the Track of this Device. As soon as the location updates, the my track will be updated and sent
// the MyTrack can of course be accessed any time eg when our organization profile changes
public class PF_MyTrackService {
    // only one instance
    private static PF_MyTrackService MY_TRACK_SERVICE;

    private final Context _appContext;
    private final PF_Track _track;

    /**
     * This is a lazy singleton without synchronisation. Whichever context first creates it
     * supplies the application context.
     */
    public static PF_MyTrackService getInstance(Context context) {
        if (MY_TRACK_SERVICE == null) {
            MY_TRACK_SERVICE = new PF_MyTrackService(context);
        }

        return MY_TRACK_SERVICE;
    }

    /**
     * The track ID is computed before onProfileUpdate has filled in the names, so it first hashes
     * only the non-null fields. Any exception while setting up is logged, leaving a partly filled
     * track.
     */
    public PF_MyTrackService(Context context) {
        _appContext = context.getApplicationContext();

        // init the track basics
        _track = new PF_Track(PF_Device.getDeviceID(_appContext), PF_TrackCategory.Level_3);

        try {
            _track.deviceID = PF_Device.getDeviceID(_appContext);
            _track.deviceName = PF_Device.getDeviceName(_appContext);

            _track.deviceType = PF_Device.getDeviceType();
            _track.deviceStatus = PF_Device.getDeviceStatus(_appContext);
            _track.trackType = PF_TrackType.Android;   // we are an Android device

            _track.osVersion = PF_Device.getOSVersion();
            _track.appVersion = PF_Device.getAppVersion(_appContext);

            _track.deviceBattery = PF_Device.getBatteryLevel(_appContext);

            _track.timeZoneName = TimeZone.getDefault().getDisplayName();
            _track.timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

            // our first object ID
            _track.objectID = -1;
            _track.trackID = getTrackID();

            onProfileUpdate();
        } catch (Exception e) {
            PF_Log.e(this, e);
        }
    }

    /**
     * Profile fields that the organisation's app features disable are sent as empty strings. The
     * resource type becomes None in that case, but the track category still follows the real
     * profile resource type.
     */
    public void onProfileUpdate() {
        try {
            PF_AppFeatures appFeatures = PF_OrganisationService.getInstance(_appContext).getAppFeatures();
            PF_Profile profile = PF_Profile.getInstance(_appContext);

            // and set the organizational profile, only for the enabled app features
            _track.firstName = appFeatures.firstName() ? profile.getFirstName() : "";
            _track.lastName = appFeatures.lastName() ? profile.getLastName() : "";

            _track.role = appFeatures.role() ? profile.getRole() : "";
            _track.phoneNumber = appFeatures.phoneNumber() ? profile.getPhoneNumber() : "";

            // the track category follows the profile resource type
            _track.trackCategory = PF_TrackCategory.fromResourceType(profile.getResourceType());

            _track.resourceName = appFeatures.resourceName() ? profile.getResourceName() : "";
            _track.resourceRego = appFeatures.resourceRego() ? profile.getResourceRego() : "";
            _track.resourceType = appFeatures.resourceType() ? profile.getResourceType() : PF_ResourceType.None;

            _track.deviceBattery = PF_Device.getBatteryLevel(_appContext);
            _track.deviceStatus = PF_Device.getDeviceStatus(_appContext);

            // recompute the track ID from the profile
            int newResourceID = getTrackID();
            if (newResourceID != _track.trackID) {
                // we are now a NEW Resource, so reset the object ID
                _track.trackID = newResourceID;
                _track.objectID = -1;
            }

            // the Organisation name is Dynamic in the Config File
            PF_ConfigFile configFile = PF_OrganisationService.getInstance(_appContext).getConfigFile();
            _track.organisation = configFile.organisationName;
        } catch (Exception e) {
            PF_Log.e(this, e);
        }
    }

    /**
     * Updates the shared track in place and sends it. A fix while stationary or a network-based
     * fix gets longer stale and expiry times and no heading.
     */
    public void onLocationUpdate(PF_Location location, boolean stationary) {
        long now = System.currentTimeMillis();

        _track.coordinate = location.getLatLng();

        // clamp negative altitudes from junk GPS to 0 metres
        _track.altitude = location.getAltitude() < 0 ? 0 : (int) location.getAltitude();
        _track.accuracy = location.getAccuracy();
        _track.deviceBattery = PF_Device.getBatteryLevel(_appContext);
        _track.deviceStatus = PF_Device.getDeviceStatus(_appContext);

        _track.locationType = location.getLocationType();

        _track.updatedTime = now;

        // need special processing if the device is stationary or the location is network based
        if (stationary || location.getLocationType() == PF_LocationType.NetworkGPS) {
            _track.staleTime = now + (60 * 5 * 1000L);  // 5 minutes
            _track.expiresTime = now + (60 * 10 * 1000L); // 10 minutes
            _track.bearing = -1;
            _track.speed = 0;
        } else {
            // the track unless updated is going stale in 5 seconds
            _track.staleTime = now + (5 * 1000L);  // 5 seconds
            _track.expiresTime = now + (60 * 2 * 1000L); // 2 minutes

            // the speed in Metres per second (m/sec)
            _track.speed = location.getSpeed();
            // Anything at or below 1 m/s counts as stationary, and the bearing is set to -1.
            if (_track.speed > 1.0f) {
                // we are moving so get the angle of bearing
                _track.bearing = location.getBearing();
            } else {
                // the object is stationary (we take 1 metre / sec as the limit
                // for no angle or we get a lot of GPS noise which gives random direction angles
                _track.bearing = -1;
            }
        }

        // The placeholder flag is cleared even for stationary fixes; those are marked only by
        // their longer stale and expiry times.
        _track.placeholder = false;

        PF_TracksService.getInstance(_appContext).sendTrack(_track);
    }

    // our my track instance for sending
    public PF_Track getTrack() {
        return _track;
    }

    /**
     * This folds the identity fields into an int with multiplier 2801, and overflow wraps
     * silently. Null fields are skipped, while an empty string still adds a step with hash 0.
     * Because of that, the ID at construction differs from the ID after the first profile update.
     */
    private int getTrackID() {
        int resourceID = _track.deviceID;
        resourceID *= 2801;
        resourceID += _track.trackCategory.code;
        resourceID *= 2801;
        resourceID += _track.resourceType.value;

        if (_track.firstName != null) {
            resourceID *= 2801;
            resourceID += _track.firstName.hashCode();
        }
        if (_track.lastName != null) {
            resourceID *= 2801;
            resourceID += _track.lastName.hashCode();
        }
        if (_track.role != null) {
            resourceID *= 2801;
            resourceID += _track.role.hashCode();
        }
        if (_track.resourceRego != null) {
            resourceID *= 2801;
            resourceID += _track.resourceRego.hashCode();
        }
        if (_track.resourceName != null) {
            resourceID *= 2801;
            resourceID += _track.resourceName.hashCode();
        }

        return resourceID;
    }
}
