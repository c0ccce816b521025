/*
 * Runs the app against a FeatureServerStub that setUp starts and tearDown stops, whose layer at
 * org/FeatureServer/1/ holds the online tracks. signIn points the location_sharing config at that
 * layer with the shared TOKEN and enables online_tracks and location_sharing. One test seeds
 * another user's track, turns sharing on in the profile, then checks that the track is drawn and
 * that the user's own fix arrives as a second feature; the other stops the server before opening a
 * map and expects the failure in the map properties.
 */
package com.brivero.firemapper.servers;

import static com.brivero.firemapper.MapScreenSupport.root;
import static com.brivero.firemapper.servers.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.tracks.PF_TracksService;
import com.brivero.stubserver.FeatureServerStub;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Online tracks: other users' tracks downloaded and drawn, the user's own track sent when sharing is on. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTracksTest {

    private FeatureServerStub server;
    private FeatureServerStub.Layer tracks;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = startServer();
        // Both tests use this layer; features() reads back what the app sent to it.
        tracks = server.layer("org/FeatureServer/1/", "oi").editDateField("x");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn() throws Exception {
        JsonObject config = config();
        config.add("location_sharing", server(server.url("org/FeatureServer/1/"), TOKEN));
        AppTestSupport.signIn(config, "online_tracks", "location_sharing");
    }

    @Test
    public void otherUsersTracksAreDrawnAndMyTrackIsSent() throws Exception {
        long now = System.currentTimeMillis();
        // The seeded times move with the clock: u is now, s is 600000 ms (ten minutes) later and e
        // is 3600000 ms (one hour) later.
        JsonObject jane = point(-33.09, 151.09, "{\"id\":777,\"c\":1,\"rt\":2,\"rn\":\"Heli 21\",\"di\":4242,\"ov\":\"Android 14\",\"f\":\"Jane\",\"l\":\"Citizen\",\"u\":" + now
                + ",\"s\":" + (now + 600000) + ",\"e\":" + (now + 3600000) + "}");
        jane.getAsJsonObject("geometry").addProperty("z", 120);
        tracks.add(jane);
        signIn();
        // Location permissions are granted before the activity starts.
        Shadows.shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Location sharing is switched on in the profile
        MainActivity activity = AppTestSupport.start().get();
        root(activity).findViewById(R.id.tvUserProfileLink).performClick();
        AppTestSupport.idle();
        View sharing = root(activity).findViewById(R.id.sLocationSharing);
        // isShown is true only when the switch and all its ancestors are visible.
        assertTrue(sharing.isShown());
        sharing.performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppTestSupport.idle();

        openMap(activity, "Ridge");
        // The tap is repeated on each poll, since the track may not be drawn yet when an earlier
        // tap lands; success is the seeded rn value appearing among the screen's texts.
        AppTestSupport.waitFor("the helicopter's track drawn", () -> {
            tapMap(activity, new LatLng(-33.09, 151.09));
            return texts(root(activity)).contains("Heli 21");
        });
        assertEquals("Android 14", PF_TracksService.getInstance(activity).getTrackByID(777).osVersion);

        AppTestSupport.simulateLocation(LocationManager.GPS_PROVIDER, -33.2, 151.3, 5);
        // Two features means the seeded one plus the app's, so index 1 is the one the app sent.
        AppTestSupport.waitFor("my track sent", () -> tracks.features().size() == 2);
        JsonObject mine = tracks.features().get(1);
        assertEquals(-33.2, mine.getAsJsonObject("geometry").get("y").getAsDouble(), 1e-6);
        assertEquals(151.3, mine.getAsJsonObject("geometry").get("x").getAsDouble(), 1e-6);
        assertEquals("Android Device", mine.getAsJsonObject("attributes").get("dn").getAsString());
    }

    @Test
    public void anUnreachableServerIsShownInTheMapProperties() throws Exception {
        signIn();
        // The server is stopped after signing in, so the config still names its URL when the map
        // opens.
        server.stop();
        MainActivity activity = openNewMap("Ridge");
        pressMapButton(activity, 5);
        AppTestSupport.waitFor("the tracks status", () -> texts(root(activity)).contains("Unable to download online tracks!\nNo Internet connection!"));
    }
}
