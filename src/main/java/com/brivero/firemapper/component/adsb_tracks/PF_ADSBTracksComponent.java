/*
 * Turns messages from an ADS-B receiver socket into map tracks for other aircraft and into an
 * own-position location for the app. startTrackProvider checks the organisation feature flag and
 * opens one PF_ADSBSocket whose listener callbacks write back into this component's fields.
 * Heartbeats start a repeating five-second watchdog that reports a disconnect once they stop.
 * Traffic messages update tracks obtained from the track listener, deriving speed and bearing when
 * the receiver leaves them negative. Ownship messages build a location for the provider listener.
 * Both statuses live in fields that the getters read and map to icons, and stopTrackProvider
 * closes the socket and cancels the watchdog.
 */
package com.brivero.firemapper.component.adsb_tracks;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LocationProviderAddon;
import com.brivero.firemapper.addons.PF_LocationProviderListener;
import com.brivero.firemapper.addons.PF_TrackListener;
import com.brivero.firemapper.addons.PF_TrackProviderAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.object.PF_TrackFilter;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.map.type.PF_TrackType;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.online_tracks.PF_LocationSharing;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.google.android.gms.maps.model.LatLng;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as both track provider and location provider, so the location side only receives
 * positions while the track provider's socket is open.
 */
public class PF_ADSBTracksComponent extends PF_Component implements PF_TrackProviderAddon, PF_LocationProviderAddon {

    private PF_LocationProviderListener _providerListener;
    private PF_Location _location;
    private PF_Status _locationStatus;
    private PF_Status _trackStatus;
    /**
     * Wall-clock milliseconds of the latest heartbeat. Zero means none has arrived since the last
     * start or stop.
     */
    private long _lastHeatbeat = 0;

    /**
     * Non-null once a socket has been created. A repeated start then keeps this socket but still
     * replaces the track listener and date format, which the existing callbacks read.
     */
    private PF_ADSBSocket _socket = null;
    private PF_TrackListener _trackListener = null;
    /**
     * Null whenever no watchdog is running. The next heartbeat uses this to show the connected
     * message and schedule a new timer.
     */
    private Timer _disconnectTimer = null;
    private DateFormat _dateFormat = null;
    private boolean _enabled = false;

    @Override
    public boolean startTrackProvider(Context context, PF_LocationSharing locationSharing, PF_Track initialTrack, PF_TrackFilter filter, PF_TrackListener trackListener) {
        try {
            // Returns false with both statuses cleared when the feature is off, so no socket is
            // opened.
            _enabled = PF_OrganisationService.getInstance(context).getAppFeatures().adsbTracks();
            if (!_enabled) {
                // ADS-B tracks feature not available.
                onTrackStatus(null);
                onLocationStatus(null);
                return false;
            }
            _trackListener = trackListener;
            // Shared by the heartbeat callback and the watchdog thread to format the
            // last-heartbeat time.
            _dateFormat = SimpleDateFormat.getTimeInstance();
            if (_socket == null) {
                _trackStatus = null;
                _lastHeatbeat = 0;
                _socket = new PF_ADSBSocket(context, new PF_ADSBSocket.PF_GDL90Listener() {

                    @Override
                    public void onHeartbeat(InetAddress from) {
                        // True on the first heartbeat after a start, or after the watchdog has
                        // reported a disconnect.
                        if (_disconnectTimer == null) {
                            PF_MessageService.success("Connected to ADS-B Receiver");
                            _disconnectTimer = new Timer();
                            _disconnectTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // The subtraction and division are done on longs before
                                        // widening, so this is whole seconds. For example, 5999 ms
                                        // gives 5, which does not exceed the limit; a disconnect
                                        // needs at least 6000 ms without a heartbeat.
                                        double lastUpdate = (System.currentTimeMillis() - _lastHeatbeat) / 1000;
                                        if (lastUpdate > 5) {
                                            // Lost the receiver heartbeat.
                                            _disconnectTimer.cancel();
                                            _disconnectTimer = null;
                                            PF_MessageService.error("Disconnected from ADS-B Receiver");
                                            String updated = _dateFormat.format(new Date(_lastHeatbeat));
                                            onTrackStatus(PF_Status.error("ADS-B Receiver Disconnected\nLast connected at " + updated));
                                            onLocationStatus(PF_Status.error("ADS-B Receiver Disconnected\nLast connected at " + updated));
                                        }
                                    } catch (Exception e) {
                                        PF_Log.e(this, e);
                                    }
                                }
                            }, 5000, 5000);
                        }
                        // Record the time of the latest heartbeat.
                        _lastHeatbeat = System.currentTimeMillis();
                        String updated = _dateFormat.format(new Date(_lastHeatbeat));
                        // Each heartbeat refreshes the track status with a new time. A disconnect
                        // status set by the watchdog is therefore overwritten as soon as
                        // heartbeats resume.
                        onTrackStatus(PF_Status.success("ADS-B Receiver Connected\nLast Update: " + updated));
                    }

                    @Override
                    public void onTraffic(long icao, String callsign, short bearing, float speed, int altitude, short accuracy, PF_ResourceType resourceType, LatLng position) {
                        try {
                            // Updates are dropped after stopTrackProvider, which clears the
                            // listener even while socket callbacks may still arrive.
                            if (_trackListener == null) {
                                return;
                            }
                            // The sum is truncated to its low 32 bits. The same ICAO address with
                            // a different callsign maps to a different resource id, and so to a
                            // different track.
                            int resourceId = (int) (icao + (long) callsign.hashCode());
                            long now = System.currentTimeMillis();
                            PF_Track track = _trackListener.getTrack(resourceId, PF_TrackCategory.fromResourceType(resourceType));
                            // Age is in fractional seconds; an update under half a second apart
                            // is treated as too recent by the check below.
                            double age = (now - track.updatedTime) / 1000d;
                            // A placeholder has no earlier position, so it takes the message's
                            // values as they are, including negative speed or bearing, and skips
                            // the derivation below.
                            if (track.placeholder) {
                                track.trackType = PF_TrackType.ADSB;
                                track.locationType = PF_LocationType.ADSBReceiver;
                                track.resourceType = resourceType;
                                track.bearing = bearing;
                                track.speed = speed;
                                track.placeholder = false;
                            } else {
                                // This rejects any update less than half a second after the last
                                // one.
                                if (age < 0.5d) {
                                    // Ignore this update.
                                    // ADS-B receivers can send traffic every second so avoid using very small time periods to
                                    // calculate speed/bearing values.
                                    return;
                                }
                                // A negative speed is treated as unknown. It is replaced by the
                                // haversine distance from the previous coordinate to this one,
                                // divided by the age, giving metres per second. For example, 100 m
                                // covered in 2.0 s gives 50.
                                if (speed < 0.0f) {
                                    // Recalculate speed
                                    double R = 6371000; // metres
                                    double f1 = position.latitude * Math.PI / 180;
                                    double f2 = track.coordinate.latitude * Math.PI / 180;
                                    double df = (track.coordinate.latitude - position.latitude) * Math.PI / 180;
                                    double dl = (track.coordinate.longitude - position.longitude) * Math.PI / 180;
                                    double a = Math.sin(df / 2) * Math.sin(df / 2) +
                                            Math.sin(dl / 2) * Math.sin(dl / 2) * Math.cos(f1) * Math.cos(f2);
                                    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                                    speed = (float) ((R * c) / age);
                                    track.speed = speed;
                                }
                                // Bearing is only derived when the aircraft moves faster than 1
                                // and the receiver gave a negative bearing. Near-stationary
                                // targets would otherwise get a bearing from position noise.
                                if (speed > 1 && bearing < 0) {
                                    // Recalculate bearing.
                                    double y = Math.sin((position.longitude / 180 * Math.PI) - (track.coordinate.longitude / 180 * Math.PI)) * Math.cos(position.latitude / 180 * Math.PI);
                                    double x = Math.cos(track.coordinate.latitude / 180 * Math.PI) * Math.sin(position.latitude / 180 * Math.PI) - Math.sin(track.coordinate.latitude / 180 * Math.PI) * Math.cos(position.latitude / 180 * Math.PI) * Math.cos((position.longitude / 180 * Math.PI) - (track.coordinate.longitude / 180 * Math.PI));
                                    // atan2 yields -180 to 180 degrees, and the cast to short
                                    // drops the fraction. For example, -90.4 becomes -90, and the
                                    // step below turns it into 270.
                                    bearing = (short) (Math.atan2(y, x) * 180 / Math.PI);
                                    if (bearing < 0) {
                                        bearing += 360;
                                    }
                                    track.bearing = bearing;
                                }
                            }
                            // Every accepted message, whether it came from a placeholder or an
                            // existing track, overwrites these fields with the values as adjusted
                            // above.
                            track.altitude = altitude;
                            track.bearing = bearing;
                            track.speed = speed;
                            track.coordinate = position;
                            track.accuracy = accuracy;
                            track.updatedTime = now;
                            // Marks the track stale 3 seconds after this update and expired after
                            // 45 seconds, unless a newer message arrives.
                            track.staleTime = now + 3000;
                            track.expiresTime = now + 45000;
                            track.resourceName = callsign;
                            // Rego is the 24-bit ICAO address as six hex digits.
                            track.resourceRego = String.format("%06X", (0xFFFFFF & icao));
                            // Uses the current listener field, so a listener passed to a later
                            // start receives the update.
                            _trackListener.onTrackUpdate(track);
                        } catch (Exception e) {
                            PF_Log.e(this, e);
                        }
                    }

                    @Override
                    public void onOwnship(short bearing, float speed, int altitude, short locationError, LatLng position) {
                        // The location time is taken when the message is handled, not from the
                        // receiver.
                        PF_Location location = new PF_Location.Builder()
                                .latitude(position.latitude)
                                .longitude(position.longitude)
                                .altitude(altitude)
                                .locationType(PF_LocationType.ADSBReceiver)
                                .time(System.currentTimeMillis())
                                .bearing(bearing)
                                .speed(speed)
                                .locationError(locationError)
                                .build();
                        // Kept for getAccuracy and for the age check in getLocationStatus.
                        _location = location;
                        if (_providerListener != null) {
                            _providerListener.onProviderLocationChange(PF_ADSBTracksComponent.this, location);
                        }
                        // Uses a new time format rather than the shared field, so this does not
                        // depend on the track provider's start or stop clearing it.
                        String updated = DateFormat.getTimeInstance().format(new Date());
                        // The status level is chosen by two thresholds in order. A location error
                        // above 50 is an error. Otherwise an accuracy above 20 is a warning. For
                        // example, a location error of 30 with an accuracy of 25 gives a warning.
                        if (locationError > 50) {
                            onLocationStatus(PF_Status.error("ADS-B Derived Location (" + _location.getAccuracyString() + ")\nUpdated: " + updated));
                        } else if (location.getAccuracy() > 20) {
                            onLocationStatus(PF_Status.warning("ADS-B Derived Location (" + _location.getAccuracyString() + ")\nUpdated: " + updated));
                        } else {
                            onLocationStatus(PF_Status.success("ADS-B Derived Location (" + _location.getAccuracyString() + ")\nUpdated: " + updated));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // A socket error marks both statuses as errors but does not close the
                        // socket or cancel the watchdog.
                        onTrackStatus(PF_Status.error("ADS-B Receiver Error\n" + message));
                        onLocationStatus(PF_Status.error("ADS-B Derived Location\n" + message));
                    }

                });
            }
            return true;
        } catch (Exception e) {
            // Any exception during start reports an error on both statuses, clears the listener
            // and format, and returns false.
            onTrackStatus(PF_Status.error("ADS-B Receiver Error\n" + e.getLocalizedMessage()));
            onLocationStatus(PF_Status.error("ADS-B Derived Location\n" + e.getLocalizedMessage()));
            PF_Log.e(this, e);
            _enabled = false;
            _trackListener = null;
            _dateFormat = null;
            if (_socket != null) {
                _socket.close();
            }
            return false;
        }
    }

    @Override
    public void stopTrackProvider(Context context) {
        // Zeroing the heartbeat time and clearing both statuses makes the getters return null and
        // the icon getters fall back to the error icon.
        _lastHeatbeat = 0;
        onTrackStatus(null);
        onLocationStatus(null);
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }
        // Cancelling the watchdog prevents a disconnect message after a deliberate stop. _enabled
        // and _location are left as they were.
        if (_disconnectTimer != null) {
            _disconnectTimer.cancel();
            _disconnectTimer = null;
        }
        _dateFormat = null;
        _trackListener = null;
    }

    @Override
    public PF_Status getTrackStatus() {
        return _trackStatus;
    }

    @Override
    public int getTrackStatusIcon() {
        // A null status or any level not listed below falls through to the error icon.
        if (_trackStatus != null) {
            switch (_trackStatus.level()) {
                case Info:
                    return R.drawable.adsb_tracks_info;
                case Warning:
                    return R.drawable.adsb_tracks_warning;
                case Success:
                    return R.drawable.adsb_tracks_connected;
            }
        }
        return R.drawable.adsb_tracks_error;
    }

    @Override
    public int getLocationStatusIcon() {
        // Uses the same level-to-icon mapping as the track status, applied to the stored location
        // status.
        if (_locationStatus != null) {
            switch (_locationStatus.level()) {
                case Info:
                    return R.drawable.adsb_tracks_info;
                case Warning:
                    return R.drawable.adsb_tracks_warning;
                case Success:
                    return R.drawable.adsb_tracks_connected;
            }
        }
        return R.drawable.adsb_tracks_error;
    }

    @Override
    public boolean enabled() {
        return _enabled;
    }

    /**
     * These two setters are the only writers of the status fields. They are called from socket
     * callbacks, from the watchdog thread and from start and stop.
     */
    private void onTrackStatus(PF_Status status) {
        _trackStatus = status;
    }

    private void onLocationStatus(PF_Status status) {
        _locationStatus = status;
    }

    // PF_LocationProviderAddon

    @Override
    public void startLocationProvider(Activity activity, Context ctx, PF_LocationProviderListener providerListener) {
        // Only stores the listener. Positions reach it through the ownship callback while the
        // track provider's socket is running.
        _providerListener = providerListener;
    }

    @Override
    public void stopLocationProvider(Context ctx) {
        // Ownship messages still update _location and the status after this, but are no longer
        // forwarded.
        _providerListener = null;
    }

    @Override
    public PF_Status getLocationStatus() {
        // Returns null before any status exists, or after a stop has cleared it.
        if (_locationStatus == null) {
            return null;
        }
        // A success status is only reported while a location exists and its age is at most 3.
        // After that it is replaced by a warning showing how long ago the location was updated.
        if (_locationStatus.level() == PF_StatusLevel.Success) {
            if (_location == null) {
                return null;
            }
            if (_location.getAge() > 3) {
                return PF_Status.warning("Old location from ADS-B Receiver...\nLast Updated: " + PF_IntervalFormat.format(_location.getTime()));
            }
        }
        return _locationStatus;
    }

    @Override
    public int getAccuracy() {
        // Reads the latest ownship location, which only onOwnship sets.
        return _location.getAccuracy();
    }

    @Override
    public void sendTrack(Context context, PF_Track track) {
        // Do nothing
    }

}
