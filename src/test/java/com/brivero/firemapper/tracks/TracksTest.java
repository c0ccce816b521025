/*
 * Tests live tracks on the map under Robolectric. Nearby-device packets go to UDP port 19475 and
 * GDL90 frames to port 4000 over loopback, and a map tap where a track should be is expected to
 * show its popup. popupAfterTapping re-sends the data on every poll, so delivery does not depend
 * on when the receiving socket starts. Bad packets go to a separate spot, and a tap there must
 * leave the popup showing the good track. tearDown stops the service's updates so no socket
 * carries over to the next test.
 */
package com.brivero.firemapper.tracks;

import static com.brivero.firemapper.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.tracks.PF_TracksService;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /**
     * Set by openMap for the test that calls it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The sockets outlive a test in this JVM as they would the process: the providers close them. */
    @After
    public void tearDown() {
        PF_TracksService.getInstance(app()).stopUpdates();
    }

    private void openMap(String... features) throws Exception {
        // The config gains a location_sharing block, and the given features are switched on.
        signIn(OnMap.withLocationSharing(defaultConfig()), features);
        activity = start().get();
        OnMap.createMap(activity, "Fire One");
    }

    /** Taps where a track should be until its popup shows, letting the map's marker updates run. */
    private String popupAfterTapping(LatLng at, Runnable feed) throws Exception {
        String[] title = new String[1];
        waitFor("a track at " + at, () -> {
            // Data is sent again on each attempt, since a UDP datagram sent before the receiver is
            // listening is lost.
            feed.run();
            // Moves the main looper's clock on one second so pending marker updates run before the
            // tap.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            OnMap.tap(activity, at);
            List<String> texts = OnMap.texts(activity.findViewById(R.id.popupBackground));
            // The popup's first visible text is its title; null keeps the poll going.
            title[0] = texts.isEmpty() ? null : texts.get(0);
            return title[0] != null;
        });
        return title[0];
    }

    /** A tap where only dropped tracks were sent selects nothing new: the popup keeps its track. */
    private void assertNothingAt(LatLng at, String shown) {
        OnMap.tap(activity, at);
        // Throws if the popup shows no text.
        assertEquals(shown, OnMap.texts(activity.findViewById(R.id.popupBackground)).get(0));
    }

    /**
     * Wraps the checked exception so the call fits in a Runnable.
     */
    private static void send(int port, byte[] data) {
        try {
            OnMap.send(port, data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void nearbyDeviceTrackIsDrawnFollowedAndExpires() throws Exception {
        openMap("network_tracks", "tracking", "call_user", "position_feature");
        long now = System.currentTimeMillis();
        LatLng at = new LatLng(-33.1, 151.1);
        // Stale 1.5 s and expiry 5 s after now drive the STALE and EXPIRED titles checked at the
        // end.
        String title = popupAfterTapping(at, () -> send(19475, OnMap.trackPacket(77, 1, at.latitude, at.longitude,
                now, now + 1500, now + 5000, "Jane", "Citizen", "0412 345 678", 99)));
        assertEquals("Jane Citizen", title);

        OnMap.button(activity, R.id.feature_bar, "Call Jane Citizen?").performClick();
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The spaces in the phone number are removed in the dial URI.
        assertEquals("tel:0412345678", dial.getDataString());

        // The selected track moves off screen: the map follows it.
        LatLng moved = new LatLng(-34.1, 151.1);
        // The same track ID with a later updated time moves the existing track.
        send(19475, OnMap.trackPacket(77, 1, moved.latitude, moved.longitude, now + 1, now + 1500, now + 5000, "Jane", "Citizen", "0412 345 678", 99));
        waitFor("the map to follow", () -> OnMap.googleMap(activity).getCameraPosition().target.latitude < -34);

        TextView popupTitle = activity.findViewById(R.id.tvTitle);
        waitFor("stale", () -> "STALE - Jane Citizen".equals(popupTitle.getText().toString()));
        waitFor("expired", () -> "EXPIRED - Jane Citizen".equals(popupTitle.getText().toString()));
    }

    @Test
    public void adsbTrafficIsDrawnAndMalformedFramesDropped() throws Exception {
        openMap("adsb_tracks");
        LatLng bad = new LatLng(-33.05, 151.05);
        LatLng good = new LatLng(-33.1, 151.1);
        // The report is built at the bad spot; cut below is made from it.
        byte[] truncated = OnMap.report(20, 0x7C0001, bad.latitude, bad.longitude, 9, 120, 90, 3, "TRUNC");
        byte[] cut = new byte[truncated.length - 3];
        // Copies all but the last four bytes: the final message byte, both CRC bytes and the flag.
        // A closing flag is then added, so the frame is three bytes short.
        System.arraycopy(truncated, 0, cut, 0, cut.length - 1);
        cut[cut.length - 1] = 0x7E;
        // The callsign is a NUL padded with spaces.
        byte[] noCallsign = OnMap.report(20, 0x7C0002, bad.latitude, bad.longitude, 9, 120, 90, 3, "\0");
        String title = popupAfterTapping(good, () -> {
            try {
                // One datagram carries the heartbeat, the two bad frames and then the good report,
                // so the good frame must still decode after the bad ones.
                OnMap.send(4000, OnMap.heartbeat(), cut, noCallsign, OnMap.report(20, 0x7C0003, good.latitude, good.longitude, 9, 120, 90, 3, "BOMBER1"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // trim removes the spaces the callsign was padded with to 8 characters.
        assertEquals("BOMBER1", title.trim());
        assertNothingAt(bad, title);
    }

    @Test
    public void nearbyPacketsAreDroppedUnlessWellFormedAndLive() throws Exception {
        openMap("network_tracks");
        long now = System.currentTimeMillis();
        LatLng bad = new LatLng(-33.05, 151.05);
        LatLng good = new LatLng(-33.1, 151.1);
        // One byte short of the 597-byte packet size.
        byte[] shortPacket = new byte[596];
        System.arraycopy(OnMap.trackPacket(11, 1, bad.latitude, bad.longitude, now, now + 60000, now + 60000, "Short", "Packet", "", 99), 0, shortPacket, 0, 596);
        byte[] badMagic = OnMap.trackPacket(12, 1, bad.latitude, bad.longitude, now, now + 60000, now + 60000, "Bad", "Magic", "", 99);
        // The first header byte is changed.
        badMagic[0] = 0x43;
        // Its expiry time is already past.
        byte[] expired = OnMap.trackPacket(13, 1, bad.latitude, bad.longitude, now - 60000, now - 30000, now - 1000, "Gone", "Away", "", 99);
        // Its updated time is two minutes in the future.
        byte[] future = OnMap.trackPacket(14, 1, bad.latitude, bad.longitude, now + 120000, now + 180000, now + 180000, "Not", "Yet", "", 99);
        String title = popupAfterTapping(good, () -> {
            for (byte[] packet : new byte[][]{shortPacket, badMagic, expired, future,
                    OnMap.trackPacket(15, 1, good.latitude, good.longitude, now, now + 60000, now + 60000, "Jane", "Citizen", "", 99)}) {
                send(19475, packet);
            }
        });
        assertEquals("Jane Citizen", title);
        assertNothingAt(bad, title);
    }
}
