/*
 * Checks buttons on the map screen's bar through MapScreenSupport's static helpers. Each test
 * resets, signs in with the config or flags it needs, creates and opens a new map named Ridge,
 * presses a bar button, and compares the label pressMapButton returns, the message bar's text and
 * the Google map's state. The message bar is read right after each press and is expected to be
 * empty once the main looper has run four more seconds.
 */
package com.brivero.firemapper.mapview;

import static com.brivero.firemapper.MapScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** The map screen's bar: map type, fit to content, my location, and the message bar. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    private static MainActivity openNewMap() throws Exception {
        // start() gives a future, and get() waits for the activity before the map is created on
        // its page.
        MainActivity activity = AppTestSupport.start().get();
        createMap(page(activity, false), "Ridge");
        waitForMap(activity);
        return activity;
    }

    @Test
    public void changeMapTypeCyclesTheConfigGoogleLayers() throws Exception {
        JsonObject config = AppTestSupport.defaultConfig();
        // Two Google layers whose map_type values, 1 and 4, are what GoogleMap.getMapType reports;
        // the new map starts on Roads, the type 1 layer.
        JsonArray layers = JsonParser.parseString("[{\"title\":\"Roads\",\"map_type\":1,\"priority\":1,\"min_zoom\":0,\"max_zoom\":21},"
                + "{\"title\":\"Photo\",\"map_type\":4,\"priority\":2,\"min_zoom\":0,\"max_zoom\":21}]").getAsJsonArray();
        config.add("google_layers", layers);
        AppTestSupport.signIn(config);
        MainActivity activity = openNewMap();
        GoogleMap map = googleMap(activity);
        assertEquals(1, map.getMapType());

        // Each press moves to the next layer and shows its title: Roads goes to Photo, and the
        // second press wraps from Photo back to Roads.
        assertEquals("Change Map Type", pressMapButton(activity, MAP_TYPE));
        assertEquals("Photo", message(activity));
        assertEquals(4, map.getMapType());

        pressMapButton(activity, MAP_TYPE);
        assertEquals("Roads", message(activity));
        assertEquals(1, map.getMapType());
        // The chosen layer is also stored in the map set's view settings, not only applied to the
        // Google map.
        assertEquals("Roads", PF_MapService.getInstance(activity).getMapSet().getViewSettings().getLayerName());

        // The message bar clears itself after a while.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(message(activity));
    }

    @Test
    public void fitToContentShowsEveryPoint() throws Exception {
        AppTestSupport.signIn();
        MainActivity activity = openNewMap();
        // Two long presses at opposite corners add the two points; the two drags from (160, 200)
        // to (10, 10) then move the view before fitting.
        longPressMap(activity, 60, 100);
        longPressMap(activity, 260, 380);
        AppTestSupport.waitFor("two points", () -> PF_MapService.getInstance(activity).getMapSet().getPointCount() == 2);
        dragMap(activity, 160, 200, 10, 10);
        dragMap(activity, 160, 200, 10, 10);

        assertEquals("Fit to Map Content", pressMapButton(activity, FIT));

        LatLngBounds visible = googleMap(activity).getProjection().getVisibleRegion().latLngBounds;
        for (PF_MapPoint point : PF_MapService.getInstance(activity).getMapSet().getPoints()) {
            LatLng at = point.coordinate;
            // The comparisons are strict, so a point lying exactly on the visible edge fails.
            assertTrue(at + " off " + visible.southwest + visible.northeast,
                    at.latitude > visible.southwest.latitude && at.latitude < visible.northeast.latitude
                            && at.longitude > visible.southwest.longitude && at.longitude < visible.northeast.longitude);
        }
        // the bar, offered at most a width, takes that width
        View bar = root(activity).findViewById(R.id.map_bar);
        // Offered at most 300 pixels wide with no height limit, the bar's measured width and state
        // must equal 300, which holds only when the width is 300 and MEASURED_STATE_TOO_SMALL is
        // not set.
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, bar.getMeasuredWidthAndState());
    }

    @Test
    public void myLocationCentresOnTheFix() throws Exception {
        AppTestSupport.signIn("my_location");
        Shadows.shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = openNewMap();

        // Permission is granted but no fix exists yet, so the label and the message both report
        // that no location is known.
        assertEquals("Location is Not Available!", pressMapButton(activity, MY_LOCATION));
        assertEquals("User Location is unknown!", message(activity));

        AppTestSupport.simulateLocation(LocationManager.GPS_PROVIDER, -33.2, 151.3, 5);

        // Once a GPS fix exists, the label names its source, and the accuracy of 5 given to
        // simulateLocation shows as ± 5m in the message.
        assertEquals("Go to My Location\n(Internal GPS)", pressMapButton(activity, MY_LOCATION));
        assertTrue(message(activity), message(activity).startsWith("My Location ( ± 5m)"));
        GoogleMap map = googleMap(activity);
        assertEquals(-33.2, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(151.3, map.getCameraPosition().target.longitude, 1e-6);
        // The camera centres on the fix at zoom 11, within 0.01.
        assertEquals(11f, map.getCameraPosition().zoom, 0.01f);
    }
}
