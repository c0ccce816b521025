/*
 * Holds the app's single current location fix and passes provider updates on to every location
 * addon. startLocationUpdates starts each location provider addon with this object as listener,
 * and the providers then call onProviderLocationChange. That method decides whether a new fix
 * replaces the stored one, drops rapid repeats while the device is stationary, and forwards the
 * fixes it accepts. stopLocationUpdates ends update handling at once but waits 30 seconds before
 * stopping the providers, and a start within that window cancels the pending stop.
 */
package com.brivero.firemapper.component.location;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LocationAddon;
import com.brivero.firemapper.addons.PF_LocationProviderAddon;
import com.brivero.firemapper.addons.PF_LocationProviderListener;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class PF_LocationService implements PF_LocationProviderListener {

    /**
     * Application context, so the singleton never keeps the activity passed to getInstance.
     */
    private final Context _appContext;

    private boolean _running;
    /**
     * Created on the first getInstance call under the class lock; the context passed to later
     * calls is ignored.
     */
    private static PF_LocationService LOCATION_SERVICE;

    /**
     * Latest accepted fix; null until the first update arrives while running.
     */
    private PF_Location _location;

    private Timer _shutdownTimer = null;

    /**
     * Position and wall-clock time of the last fix forwarded to addons, used to spot stationary
     * drift.
     */
    private LatLng _lastLocation;
    private long _lastUpdate;
    /**
     * Set when a non-network fix repeats the last position with speed at or below zero; cleared by
     * movement over 10 or by a new start.
     */
    private boolean _stationary;

    private PF_LocationService(Context context) {
        this._appContext = context.getApplicationContext();
    }

    public static synchronized PF_LocationService getInstance(Context context) {
        if (LOCATION_SERVICE == null) {
            LOCATION_SERVICE = new PF_LocationService(context);
        }
        return LOCATION_SERVICE;
    }

    @Override
    public void onProviderLocationChange(PF_LocationProviderAddon provider, PF_Location newLocation) {
        // Providers keep running during the stop delay, so updates arriving after
        // stopLocationUpdates are ignored here.
        if (!_running) {
            return;
        }
        // Exclude any low quality location
        if ((_location == null)
                || (_location.getLocationType() == newLocation.getLocationType())
                || (_location.isOld())
                || (provider.getAccuracy() < _location.getAccuracy())) {
            // A fix is taken when none is held, when it has the held fix's type, when the held fix
            // is old, or when the provider's accuracy figure is below the held fix's; otherwise it
            // is dropped. An accepted fix is stored before the stationary filter below, so a fix
            // that filter drops still becomes the current location but is neither sent to addons
            // nor recorded in _lastLocation.
            _location = newLocation;
            long now = System.currentTimeMillis();
            LatLng newLatLng = newLocation.getLatLng();
            boolean networkLocation = newLocation.getLocationType() == PF_LocationType.NetworkGPS;
            // If the GPS has become stationary, then remove updates that were caused by GPS drift or compass motion
            if (!networkLocation) {
                // Network fixes skip this filter and never change _stationary.
                if (_stationary) {
                    // While stationary, a fix 4 away arriving 300 ms after the last forwarded fix
                    // is dropped. The same fix at 1500 ms is forwarded. A fix 12 away clears
                    // _stationary and is forwarded.
                    if (PF_DistanceFormat.getDistance(newLatLng, _lastLocation) > 10) {
                        _stationary = false;
                    } else if ((now - _lastUpdate) < 1000) {
                        return;
                    }
                } else if ((_lastLocation != null)
                        && (newLocation.getSpeed() <= 0)
                        && (newLocation.getLatLng().equals(_lastLocation))) {
                    // Needs an exact LatLng match, so any change in coordinates keeps the device
                    // counted as moving.
                    _stationary = true;
                }
            }
            _lastLocation = newLatLng;
            _lastUpdate = now;
            PF_LocationAddon[] locationAddons = PF_ComponentManager.getAddons(PF_LocationAddon.class);
            for (PF_LocationAddon addon : locationAddons) {
                try {
                    // Every addon gets the fix with the stationary flag; a failing addon is logged
                    // and the others still run.
                    addon.onLocationUpdate(_appContext, newLocation, _stationary);
                } catch (Exception e) {
                    PF_Log.e(this, "Unable to process location update " + addon.getClass().getName(), e);
                }
            }
        }
    }

    public synchronized void startLocationUpdates(Activity act) {
        // A second start while running does nothing, so providers are not started twice.
        if (_running) {
            return;
        }
        if (_shutdownTimer != null) {
            // Cancelling a pending delayed stop keeps the providers from being shut down after
            // this restart.
            _shutdownTimer.cancel();
            _shutdownTimer = null;
        }
        // A new session starts out treated as moving, so its first fixes are not filtered.
        _stationary = false;
        Log.i("PF_LocationService", "- startLocationUpdates");
        PF_LocationProviderAddon[] addons = PF_ComponentManager.getAddons(PF_LocationProviderAddon.class);
        for (PF_LocationProviderAddon addon : addons) {
            try {
                Log.i("PF_LocationService", "start - " + addon.getClass().getSimpleName());
                addon.startLocationProvider(act, _appContext, this);
            } catch (Exception e) {
                PF_Log.e(this, e);
            }
        }
        // Set only after all providers were asked to start, so a fix delivered from inside
        // startLocationProvider finds _running false and is ignored.
        _running = true;
    }

    public synchronized void stopLocationUpdates() {
        if (!_running) {
            return;
        }
        _running = false;
        // A timer from an earlier stop means a shutdown is already scheduled, so no second one is
        // added.
        if (_shutdownTimer == null) {
            _shutdownTimer = new Timer();
            // Delay the shutdown so that a restart within 30 seconds keeps the providers running
            _shutdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own background thread, 30000 ms after scheduling.
                    Log.i("PF_LocationService", "- stopLocationUpdates");
                    PF_LocationProviderAddon[] addons = PF_ComponentManager.getAddons(PF_LocationProviderAddon.class);
                    for (PF_LocationProviderAddon addon : addons) {
                        try {
                            Log.i("PF_LocationService", "stop - " + addon.getClass().getSimpleName());
                            addon.stopLocationProvider(_appContext);
                        } catch (Exception e) {
                            PF_Log.e(this, e);
                        }
                    }
                }
            }, 30000);
        }
    }

    public PF_Location getLocation() {
        return _location;
    }

    public float getSpeed() {
        if (_location == null) {
            // -1 marks that no fix is held; getBearing uses the same value.
            return -1;
        }
        return _location.getSpeed();
    }

    public int getBearing() {
        if (_location == null) {
            return -1;
        }
        return _location.getBearing();
    }

    public PF_LocationType getLocationType() {
        if (_location == null) {
            return PF_LocationType.Unknown;
        }
        return _location.getLocationType();
    }

    public boolean hasLocation() {
        if (_location == null) {
            return false;
        }
        // A network fix is never too old to count.
        if (_location.getLocationType() == PF_LocationType.NetworkGPS) {
            // Network locations always count.
            return true;
        }
        if (_location.isApproximate()) {
            // Approximate locations never count.
            return false;
        }
        // Age in whole seconds, truncated: a fix 59,999 ms old gives 59 and counts, while 60,000
        // ms gives 60 and does not.
        return (System.currentTimeMillis() - _location.getTime()) / 1000L < 60L;
    }
}
