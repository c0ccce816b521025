/*
 * Robolectric tests check each location source: device GPS, the network provider, a Bluetooth NMEA
 * receiver and an ADS-B receiver. Each test resets the app, grants location permissions, signs in
 * with the needed feature and creates a map through OnMap. It then feeds positions in and calls
 * assertShownAt. That helper checks the dot at the fix answers a tap as the user's location and
 * that map properties list every expected provider status.
 */
package com.brivero.firemapper.tracks;

import static com.brivero.firemapper.AppTestSupport.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.ParcelUuid;
import com.brivero.firemapper.component.location.PF_LocationService;
import android.location.Location;
import android.location.LocationManager;

import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocationProvidersTest {

    @Before
    public void setUp() throws Exception {
        reset();
        // Both fine and coarse permissions are granted before any test starts the activity.
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void deviceGpsFixShowsDotAndStatus() throws Exception {
        signIn("my_location");
        MainActivity activity = start().get();
        OnMap.createMap(activity, "Fire One");

        simulateLocation(LocationManager.GPS_PROVIDER, -33.2, 151.2, 4);
        // The network fix comes after the GPS fix and is less accurate, yet the dot is still
        // expected at the GPS position, with both statuses listed.
        simulateLocation(LocationManager.NETWORK_PROVIDER, -33.21, 151.21, 40);

        assertShownAt(activity, new LatLng(-33.2, 151.2), "Internal GPS (± 4m)", "Network Derived Location (± 40m)");
    }

    @Test
    public void firstGpsFixReplacesANetworkFix() throws Exception {
        signIn("my_location");
        MainActivity activity = start().get();
        OnMap.createMap(activity, "Fire One");

        simulateLocation(LocationManager.NETWORK_PROVIDER, -33.21, 151.21, 40);
        simulateLocation(LocationManager.GPS_PROVIDER, -33.2, 151.2, 4);

        // The service's current location has the GPS latitude, so the later GPS fix replaces the
        // earlier network fix.
        assertEquals(-33.2, PF_LocationService.getInstance(app()).getLocation().getLatLng().latitude, 1e-9);
        assertShownAt(activity, new LatLng(-33.2, 151.2), "Internal GPS (± 4m)");
    }

    @Test
    @Config(shadows = NmeaDevice.class)
    public void bluetoothReceiverNmeaGivesLocation() throws Exception {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // This is the standard Bluetooth Serial Port Profile UUID. The device advertises it, and
        // the socket below is created with it.
        UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("GLO 2 receiver");
        shadow.setUuids(new ParcelUuid[]{new ParcelUuid(spp)});
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        // Bytes written to this stream become the input of the device's RFCOMM socket, so the test
        // writes NMEA sentences into it.
        OutputStream nmea = Shadows.shadowOf(device.createRfcommSocketToServiceRecord(spp)).getInputStreamFeeder();

        signIn("bluetooth_gps");
        MainActivity activity = start().get();
        OnMap.createMap(activity, "Fire One");
        // Sentences that fail to parse are passed over, not the end of the session.
        String corrupt = "$GPGGA,123519,42X2.9900,S,15112.000,E,1,08,3.2,545.4,M,46.9,M,,*47\r\n";
        // The three unparseable sentences are written ahead of any valid one, so a fix appears
        // only if the reader keeps going past failures.
        nmea.write((corrupt + corrupt + corrupt).getBytes());
        for (int i = 0; i < 3; i++) {
            // The GGA position 3312.000,S and 15112.000,E means 33°12' S and 151°12' E, which is
            // (-33.2, 151.2), the point asserted below. The pair of sentences is sent three times.
            nmea.write("$GPVTG,45.0,T,,M,0.0,N,0.0,K,A*0D\r\n$GPGGA,123519,3312.000,S,15112.000,E,1,08,3.2,545.4,M,46.9,M,,*47\r\n".getBytes());
        }
        nmea.flush();
        waitFor("a Bluetooth fix", () -> PF_LocationService.getInstance(app()).getLocation() != null);

        assertShownAt(activity, new LatLng(-33.2, 151.2), "GLO 2 receiver Location (± 3m)");
    }

    @Test
    public void adsbOwnshipGivesLocation() throws Exception {
        signIn(OnMap.withLocationSharing(defaultConfig()), "adsb_tracks");
        MainActivity activity = start().get();
        OnMap.createMap(activity, "Fire One");
        // Sending inside the wait repeats the heartbeat and report to port 4000 on every poll
        // until the app's socket has received one and produced a location.
        waitFor("the ADS-B socket", () -> {
            try {
                OnMap.send(4000, OnMap.heartbeat(), OnMap.report(10, 0x7C1234, -33.2, 151.2, 10, 0, 0, 0, "OWNSHIP"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return PF_LocationService.getInstance(app()).getLocation() != null;
        });

        assertShownAt(activity, new LatLng(-33.2, 151.2), "ADS-B Derived Location (± 10m)", "ADS-B Receiver Connected");
    }

    /** The dot at the fix answers a tap as my location; map properties list each provider's status. */
    private static void assertShownAt(MainActivity activity, LatLng fix, String... statuses) {
        OnMap.tap(activity, fix);
        assertTrue(OnMap.texts(activity.findViewById(R.id.popupBackground)).contains("My Location"));
        OnMap.mapButton(activity, "Show Map Properties").performClick();
        idle();
        // OnMap.texts of the whole window are joined with newlines, and each status only has to
        // appear as a substring.
        String screen = String.join("\n", OnMap.texts(activity.getWindow().getDecorView()));
        for (String status : statuses) {
            assertTrue(status + " in " + screen, screen.contains(status));
        }
    }
}
