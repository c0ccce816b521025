/*
 * Checks that an open map reaches its file on disk by three routes: the activity's timed save, a
 * pause, and a saved instance state when the activity is destroyed. setUp signs in, starts
 * MainActivity through a controller that is kept for the lifecycle steps, creates a private map
 * named Ridge and waits for the map screen. The tests locate the file under the files directory by
 * the current map id, then poll its text until it holds an expected JSON fragment, since the
 * writes are not synchronous with the actions that cause them.
 */
package com.brivero.firemapper;

import static com.brivero.firemapper.MapScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The open map saves itself (timer, pause, saved state) and comes back with what it held. */
@RunWith(RobolectricTestRunner.class)
public class MapSaveTest {
    /**
     * Kept so that tests can pause, resume, save state and destroy the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        AppTestSupport.signIn();
        controller = AppTestSupport.start();
        activity = controller.get();
        createMap(page(activity, false), "Ridge");
        waitForMap(activity);
    }

    private File mapFile() {
        // The path depends on the map service's current map id, so it has to be built while Ridge
        // is still that map. The recreate test builds it after destroy but before the reset.
        return new File(activity.getFilesDir(), "maps/" + PF_MapService.getInstance(activity).getMapID() + "/map");
    }

    private void addPoint() throws InterruptedException {
        // A long press at (100, 150) in the map view's own coordinates adds a point; the wait
        // checks that exactly one point exists.
        longPressMap(activity, 100, 150);
        AppTestSupport.waitFor("the point", () -> PF_MapService.getInstance(activity).getMapSet().getPointCount() == 1);
    }

    private static String read(File file) {
        // Returns an empty string when the file is missing or cannot be read, so the contains
        // checks inside waitFor keep polling instead of throwing.
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void savesAtTheFifthTimerTick() throws Exception {
        File mapFile = mapFile();
        // The file must not exist yet, so the save that the wait sees can only come from the tick.
        assertFalse(mapFile.exists());

        // The activity's timer ticks every 10 s and counts from 1; make its next tick the 5th.
        Field count = MainActivity.class.getDeclaredField("_count");
        // getDeclaredField together with setAccessible lets the test write the field whatever its
        // access. setLong requires the field to be a long.
        count.setAccessible(true);
        count.setLong(activity, 4);

        // Only the map's name is awaited, because no feature has been added in this test.
        AppTestSupport.waitFor("the save at the 5th tick", () -> read(mapFile).contains("\"MapSetName\":\"Ridge\""));
    }

    @Test
    public void pauseSavesAndTheMapOpensAgainWithWhatItHeld() throws Exception {
        addPoint();
        // The drag moves the camera away from where the map opened, so that matching centres after
        // reopening show the camera position was saved.
        dragMap(activity, 160, 200, 60, 100);
        LatLng centre = googleMap(activity).getCameraPosition().target;

        controller.pause();
        // A pause on its own must write the point; "Points":[{ only matches a points array that is
        // not empty.
        AppTestSupport.waitFor("the saved point", () -> read(mapFile()).contains("\"Points\":[{"));
        controller.resume();
        AppTestSupport.idle();

        // The menu button leads back to the maps list, from which Ridge's row reopens the map.
        pressMapButton(activity, MENU);
        tapRow(mapRow(page(activity, false), "Ridge"));
        waitForMap(activity);

        PF_MapSet mapSet = PF_MapService.getInstance(activity).getMapSet();
        assertEquals(1, mapSet.getPointCount());
        LatLng reopened = googleMap(activity).getCameraPosition().target;
        // Allows for 1e-6 degrees of rounding in each coordinate.
        assertEquals(centre.latitude, reopened.latitude, 1e-6);
        assertEquals(centre.longitude, reopened.longitude, 1e-6);
    }

    @Test
    public void recreatedActivityRestoresTheOpenMap() throws Exception {
        addPoint();
        Bundle state = new Bundle();
        // Runs the order a system-killed activity goes through; saveInstanceState fills the bundle
        // before destroy.
        controller.pause().stop().saveInstanceState(state).destroy();
        AppTestSupport.waitFor("the saved point", () -> read(mapFile()).contains("\"Points\":[{"));

        // A new process: nothing is left in the services but the files and the saved state.
        AppTestSupport.reset();
        AppTestSupport.signIn();
        // setup(state) hands the bundle to the new activity's creation and state restore before it
        // resumes.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        waitForMap(restored);

        PF_MapSet mapSet = PF_MapService.getInstance(restored).getMapSet();
        assertNotNull(mapSet);
        assertEquals("Ridge", mapSet.getMapName());
        assertEquals(1, mapSet.getPointCount());
    }
}
