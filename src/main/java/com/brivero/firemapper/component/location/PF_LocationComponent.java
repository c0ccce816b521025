/*
 * Connects activity lifecycle to location updates and supplies the map's "my location" button.
 * When an activity resumes, location updates start. When it pauses, they stop unless a recording
 * is running, so fixes keep arriving during a recording. The button is built once and cached, and
 * each of its callbacks reads the shared PF_LocationService singleton afresh, so its icon, label
 * and enabled state follow whatever fix that service holds at the time.
 */
package com.brivero.firemapper.component.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ActivityAddon;
import com.brivero.firemapper.addons.PF_MapButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_MapButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.recording.PF_RecordingService;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;

import java.util.Date;

public class PF_LocationComponent extends PF_Component implements PF_MapButtonAddon, PF_ActivityAddon {

    private PF_MapButton _locationButton = null;

    private static final int REQUEST_GPS = 201;

    @Override
    public void onActivityPause(Activity activity) {
        // Skipping the stop while recording keeps providers feeding fixes to the recorder after
        // the activity leaves the screen.
        if (!PF_RecordingService.getInstance(activity).isRecording()) {
            PF_LocationService.getInstance(activity).stopLocationUpdates();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        PF_LocationService.getInstance(activity).startLocationUpdates(activity);
    }

    @Override
    public PF_MapButton mapButton() {
        // Created lazily on the first request and then reused, so the button keeps no state of its
        // own and answers everything from the services it queries.
        if (_locationButton == null) {
            _locationButton = new PF_MapButton() {

                @Override
                public boolean isEnabled(Context context) {
                    PF_OrganisationService organisationService = PF_OrganisationService.getInstance(context);
                    return organisationService.getAppFeatures().myLocation();
                }

                @Override
                public int getButtonDrawable(Context context) {
                    PF_LocationService location2 = PF_LocationService.getInstance(context);
                    // hasLocation applies the freshness rules, so a non-network fix over a minute
                    // old shows the no-location image even though getText may still describe that
                    // fix.
                    if (!location2.hasLocation()) {
                        // No usable recent location. Display no location image.
                        return R.drawable.no_location_selector;
                    }
                    PF_LocationType locationType = location2.getLocationType();
                    switch (locationType) {
                        case InternalGPS:
                            return R.drawable.location_selector;
                        case BluetoothGPS:
                            return R.drawable.bt_location_selector;
                        case ADSBReceiver:
                            return R.drawable.adsb_location_selector;
                        case MockedGPS:
                            return R.drawable.ext_location_selector;
                        case NetworkGPS:
                            return R.drawable.net_location_selector;
                    }
                    // Reached for any type not listed above, such as Unknown.
                    return R.drawable.no_location_selector;
                }

                @Override
                public String getText(Context context) {
                    PF_LocationService location2 = PF_LocationService.getInstance(context);
                    PF_Location location1 = location2.getLocation();
                    // A null fix gives one of two messages. -1 is
                    // PackageManager.PERMISSION_DENIED, so lacking either the fine or the coarse
                    // permission gives the permission text.
                    if (location1 == null) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == -1 || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == -1) {
                            return "FireMapper needs permission to access the GPS!";
                        }
                        return "Location is Not Available!";
                    }
                    // Checked before age, so a fix that is both approximate and old reads as
                    // approximate.
                    if (location1.isApproximate()) {
                        return "Go to My Location\n(Approximate Location)";
                    }
                    if (location1.isOld()) {
                        // The label carries the time of the fix, formatted as an interval by
                        // PF_IntervalFormat.
                        return "My Previous Location " + PF_IntervalFormat.format(new Date(location1.getTime()));
                    } else {
                        return "Go to My Location\n(" + location2.getLocationType().getName() + ")";
                    }
                }

                @Override
                public void onClick(Activity activity) {
                    PF_LocationService location = PF_LocationService.getInstance(activity);
                    // The error only informs the user; the map move below runs in every case, with
                    // or without a fix.
                    if (location.getLocation() == null) {
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == -1 || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == -1) {
                            PF_MessageService.error("FireMapper needs permission to access the GPS!");
                        } else {
                            PF_MessageService.error("Location is Not Available!");
                        }
                    }
                    PF_MapService mapService = PF_MapService.getInstance(activity);
                    mapService.moveMapToMyLocation();
                }

                @Override
                public int getOrder() {
                    // Sort key placing this button among the other map buttons.
                    return 40;
                }
            };
        }
        return _locationButton;
    }
}
