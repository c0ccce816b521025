/*
 * Records GPS lines under Robolectric. Each test opens a map with the recording features, picks a
 * line type, starts recording and walks simulated fixes north. One test switches line type and
 * stops from the notification, expecting two saved lines. The other pauses mid-recording, restarts
 * the app and reopens the map, expecting the backed-up line to come back as one. Saves are
 * confirmed by polling the PF_PrivateMaps index file for the line count.
 */
package com.brivero.firemapper.tracks;

import static com.brivero.firemapper.AppTestSupport.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import android.widget.ListView;

import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.component.intent.PF_IntentService;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.recording.view.PF_MapRecordButton;
import com.brivero.firemapper.component.recording.view.PF_MapRecordTypeButton;
import com.brivero.firemapper.component.recording_notify.PF_RecordNotification;
import com.brivero.firemapper.component.recording_notify.RecordService;
import com.brivero.firemapper.component.toolbar.view.ToolbarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Kept so a test can pause the activity and leave the recording unfinished.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The latitude of the last simulated fix, advanced by walk(); JUnit builds a new instance for
     * each test, so every test starts here.
     */
    private double north = -33.2;

    @Before
    public void setUp() throws Exception {
        reset();
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn("gps_recording", "switch_recording");
        controller = start();
        activity = controller.get();
        OnMap.createMap(activity, "Fire One");
    }

    /** A fresh, accurate device GPS fix about 11 m north of the last. */
    private void walk() {
        // 0.0001 degrees of latitude is about 11 m, at roughly 111 km per degree.
        north += 0.0001;
        simulateLocation(LocationManager.GPS_PROVIDER, north, 151.2, 4);
    }

    private void recordLine() {
        // Picks a line type that has a completed form from the toolbar, as the user scrolls to it.
        ListView toolbar = OnMap.find(OnMap.find(activity.getWindow().getDecorView(), ToolbarView.class), ListView.class);
        for (int i = 0; i < toolbar.getAdapter().getCount(); i++) {
            Object type = toolbar.getAdapter().getItem(i);
            // The first line type with a completed form is taken.
            if (type instanceof PF_MapLineType && ((PF_MapLineType) type).getCompleted() != null) {
                // A fresh row view is built from the adapter and clicked, so the row need not be
                // laid out on screen.
                toolbar.getAdapter().getView(i, null, toolbar).performClick();
                break;
            }
        }
        idle();
        walk();
        // Recording starts only after a first fix has arrived.
        OnMap.find(activity.getWindow().getDecorView(), PF_MapRecordButton.class).performClick();
        idle();
        // Three more fixes give the recorded line its points.
        for (int i = 0; i < 3; i++) {
            walk();
        }
    }

    /** Back to the maps list: the map is closed and saved, its list entry counting its lines. */
    private void backToList(int lines) throws InterruptedException {
        activity.onBackPressed();
        File index = new File(app().getFilesDir(), "PF_PrivateMaps");
        waitFor(lines + " lines saved", () -> {
            try {
                // The trailing comma makes the match exact, so "line_count":1, does not match a
                // count of 12.
                return index.exists() && new String(Files.readAllBytes(index.toPath())).contains("\"line_count\":" + lines + ",");
            } catch (IOException e) {
                // The IOException is wrapped so the check can be a plain lambda.
                throw new AssertionError(e);
            }
        });
    }

    private void openFromList() throws InterruptedException {
        ListView maps = OnMap.find(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < maps.getCount(); i++) {
            // Opens the first row holding a map; other rows are skipped.
            if (maps.getItemAtPosition(i) instanceof PF_MapInfo) {
                maps.performItemClick(null, i, 0);
                break;
            }
        }
        waitFor("the map", () -> activity.findViewById(R.id.map_bar) != null);
    }

    @Test
    public void recordSwitchAndStopFromNotification() throws Exception {
        recordLine();
        // Starting a recording must have started RecordService.
        Intent service = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());

        // Switching type here is why backToList below expects two lines: one before the switch and
        // one after.
        OnMap.find(activity.getWindow().getDecorView(), PF_MapRecordTypeButton.class).performClick();
        idle();
        for (int i = 0; i < 3; i++) {
            walk();
        }

        Notification notification = Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PF_RecordNotification.RECORD_NOTIFY_ID);
        // The first action's pending intent is unwrapped and handled by building PF_IntentService
        // directly, because the shadowed notification never runs it.
        Intent stop = Shadows.shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(PF_IntentService.class, stop).create().handleIntent();
        idle();
        assertEquals(RecordService.class.getName(), Shadows.shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        backToList(2);
    }

    @Test
    public void interruptedRecordingIsRecoveredFromBackup() throws Exception {
        recordLine();
        // The activity is paused mid-recording and one more fix arrives. reset and a new start
        // then bring the app back as after a restart, so the line can only come back from the
        // backup.
        controller.pause();
        walk();
        reset();
        signIn("gps_recording", "switch_recording");
        activity = start().get();
        openFromList();
        backToList(1);
    }
}
