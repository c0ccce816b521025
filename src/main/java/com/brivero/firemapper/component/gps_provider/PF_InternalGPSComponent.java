/*
 * Wraps the GPS provider of the Android LocationManager. startLocationProvider registers one
 * reused LocationListener and forwards each fix to the caller's listener; on the first start it
 * also seeds the position from the last known fix. stopLocationProvider unregisters the listener.
 * Every fix and provider event rewrites _status, which getLocationStatus and getLocationStatusIcon
 * turn into the text and icon shown. A two-fix history feeds getAccuracy. Start and stop are
 * synchronized, but the getters read the fields without locking.
 */
package com.brivero.firemapper.component.gps_provider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LocationProviderAddon;
import com.brivero.firemapper.addons.PF_LocationProviderListener;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The device's own GPS receiver as a location provider. Fixes that Android marks as coming from a
 * mock provider are reported as MockedGPS.
 */
public class PF_InternalGPSComponent extends PF_Component implements PF_LocationProviderAddon {
    private LocationManager     _manager = null;            // The Location Manager
    private LocationListener    _listener = null;           // The Assigned Location Listener
    private PF_LocationProviderListener _providerListener;       // What to send updates to
    private PF_Status _status = null;
    /**
     * The latest fix. stop does not clear it, so it survives a restart.
     */
    private PF_Location _location = null;
    private List<PF_Location> _history = new ArrayList<>();

    private boolean _enabled = true;


    /**
     * Called to Start the Location Listener
     */
    @SuppressLint("MissingPermission")
    @Override
    public synchronized void startLocationProvider(Activity activity, Context context, PF_LocationProviderListener providerListener) {
        // A disabled provider ignores start requests entirely.
        if(!_enabled) {
            return;
        }

        // Get Context
        Context appContext = context.getApplicationContext();

        // Setup the Manager
        if (_manager == null) {
            // Fetched once and reused on later starts.
            _manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }

        // Location Services not available
        if (_manager == null) {
            onStatusUpdate(PF_Status.error("GPS is not available on this device!"));
            return;
        }

        // Set the main Location Listener to callback to
        _providerListener = providerListener;

        // Setup the Listener if not done so already
        if(_listener == null) {
            // The provider listener was replaced just above, even if the permission check below
            // then fails. This listener object is created once, so a second start passes the same
            // object to requestLocationUpdates, which replaces the earlier request rather than
            // adding another.
            _listener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    PF_Location pfLocation = new PF_Location.Builder()
                            .location(location)
                            .locationType(locationType(location))
                            .time(System.currentTimeMillis())
                            .build();

                    onLocationUpdate(pfLocation);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // Any other status code, such as AVAILABLE, leaves the status unchanged until
                    // the next fix sets it.
                    switch (status) {
                        case LocationProvider.OUT_OF_SERVICE:
                            onStatusUpdate(PF_Status.warning("GPS is Disabled\nCheck your Location settings!"));
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            // Clearing the status makes getLocationStatus return null, and the
                            // icon falls back to gps_error.
                            onStatusUpdate(null);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    onStatusUpdate(null);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    onStatusUpdate(PF_Status.warning("GPS is disabled.\nCheck Device Settings!"));
                }
            };
        }

        // Check if we have permission; the GPS provider needs the fine location permission
        boolean noLocationPermission = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;


        // When permission is refused, the listener is built but never registered. Otherwise
        // updates are requested with zero minimum time and distance, so every fix the GPS produces
        // is delivered.
        if(noLocationPermission) {
            onStatusUpdate(PF_Status.error("Check Location Permission for this app in the Settings App"));
            return;
        }

        // Setup Listener
        _manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                0,
                0,
                _listener);

        // Check if we have a recent location available
        if(_location == null) {
            // Reached only while no fix has been seen in this object's life. Because stop keeps
            // _location, a restart does not replay the last known fix.
            Location lastLocation = _manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {
                // With no last known fix, the status is cleared rather than set to an error.
                onStatusUpdate(null);

            } else {
                // Make sure not in the future!
                long timeStamp = lastLocation.getTime();
                // A device clock behind the fix time would otherwise give a negative age.
                if(timeStamp > System.currentTimeMillis()) {
                    timeStamp = System.currentTimeMillis();
                }

                PF_Location pfLocation = new PF_Location.Builder()
                        .location(lastLocation)
                        .locationType(locationType(lastLocation))
                        .time(timeStamp)
                        .build();

                onLocationUpdate(pfLocation);
            }
        }
    }

    @Override
    public synchronized void stopLocationProvider(Context context) {
        // The listener is cleared first so nothing is forwarded after stopping; the status is
        // reset to unknown.
        _providerListener = null;
        if(_listener != null) {
            if(_manager != null) {
                _manager.removeUpdates(_listener);
            }
            _listener = null;
        }

        onStatusUpdate(null);

    }

    /**
     * Return the current Status of the GPS Provider
     */
    @Override
    public PF_Status getLocationStatus() {
        // GPS must be active
        if(_status == null) {
            return null;
        }

        // Make sure have a location
        if(_status.level() == PF_StatusLevel.Success) {
            // Check if have any Fresh Location Data
            if(_location == null) {
                // A Success status with no fix reports nothing.
                return null;
            }

            // Old position! The GPS reports every second while it has a fix.
            if (_location.isOld())
            {
                // Example: a Success status whose fix isOld is reported as a warning with the
                // interval text, so the icon becomes gps_warning while _status itself is
                // unchanged.
                String message = "Old GPS Location\n" +
                        "Updated "+PF_IntervalFormat.format(_location.getTime());

                return PF_Status.warning(message);
            }
        }

        // Statuses other than Success, and a Success with a fresh fix, are returned as stored.
        return _status;
    }

    /**
     * Render the Status Icon
     */
    @Override
    public int getLocationStatusIcon() {
        // Build the String to display if you need it
        PF_Status status = getLocationStatus();

        // Any level not listed here, and a null status, reach the error icon.
        if(status != null) {
            switch (status.level()){
                case Info:
                    return R.drawable.gps_unknown;

                case Warning:
                    return R.drawable.gps_warning;

                case Success:
                    return R.drawable.gps_connected;
            }
        }

        // Assume Failed
        return R.drawable.gps_error;
    }



    /**
     * Called when we have a status change
     */
    private void onStatusUpdate(PF_Status status){
        // The only place _status is written; fixes, provider events, start and stop all go through
        // it.
        _status = status;
    }

    /**
     * Called when we have a new location
     */
    private void onLocationUpdate(PF_Location location) {
        if(location == null){
            return;
        }

        _location = location;
        _history.add(location);
        // Only the last two fixes are kept for getAccuracy.
        if(_history.size() > 2) {
            _history.remove(0);
        }

        // Send the Location Update to the Main Listener
        if(_providerListener != null) {
            // Forwarded before the status is rebuilt. After stop the provider listener is null, so
            // the fix is only stored.
            _providerListener.onProviderLocationChange(this, location);
        }

        // Build the "Good" Message & Status
        DateFormat format = DateFormat.getTimeInstance();
        String timeString = format.format(new Date());

        // Example: accuracy 60 gives a warning and exactly 50 gives a success. The message text is
        // the same in both cases.
        PF_Status proposedStatus;
        // Accuracy above 50 is shown as a warning even though the fix is used.
        if(_location.getAccuracy() > 50) {
            String message = _location.getLocationType().getName() + " (" + _location.getAccuracyString() + ")\n" +
                    "Updated: " + timeString;

            proposedStatus = PF_Status.warning(message);
        } else {
            String message = _location.getLocationType().getName() + " (" + _location.getAccuracyString() + ")\n" +
                    "Updated: " + timeString;

            proposedStatus = PF_Status.success(message);
        }

        // Set the current status
        onStatusUpdate(proposedStatus);
    }

    /**
     * Get the best (lowest) accuracy over the recent location history
     */
    @Override
    public int getAccuracy() {
        // An empty history gives MAX_VALUE.
        if (_history == null || _history.isEmpty()) {
            return Integer.MAX_VALUE;
        }

        int accuracy = Integer.MAX_VALUE;

        for (PF_Location location : _history) {
            // Old fixes and non-positive accuracies are skipped; if all are skipped the result
            // stays MAX_VALUE.
            if(location.isOld() || location.getAccuracy() <= 0){
                continue;
            }

            // Example: a fresh fix with accuracy 12 and an old one with accuracy 5 give 12, while
            // two old fixes give MAX_VALUE.
            accuracy = Math.min(accuracy, location.getAccuracy());
        }

        return accuracy;
    }

    @Override
    public boolean enabled() {
        return _enabled;
    }

    /**
     * Fixes injected by a mock location app are marked as MockedGPS, so they are not taken for
     * real GPS positions.
     */
    @SuppressWarnings("deprecation")
    private static PF_LocationType locationType(Location location) {
        if (location.isFromMockProvider()) {
            return PF_LocationType.MockedGPS;
        }
        return PF_LocationType.InternalGPS;
    }

}
