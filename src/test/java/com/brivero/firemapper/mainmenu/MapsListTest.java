/*
 * Drives the main menu's map list through the real MainActivity. Each test starts from a reset
 * app, signs in with the feature flags it needs, and works the private and shared pages, the
 * option dialogs and the map screen with MapScreenSupport helpers. The checks cover both the UI
 * (rows, dialogs, toasts, the tab bar) and the files the app writes, where each map is one folder
 * under the files directory's maps folder. Results that appear later, such as deleted rows,
 * folders and toasts, are polled with waitFor rather than asserted straight after the action.
 */
package com.brivero.firemapper.mainmenu;

import static com.brivero.firemapper.MapScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** The maps list: create private and shared maps, delete a map, export one as a zip. */
@RunWith(RobolectricTestRunner.class)
public class MapsListTest {

    @Before
    public void setUp() throws Exception {
        // Clearing state before each test matters to mapFolderName, which requires exactly one map
        // folder.
        AppTestSupport.reset();
    }

    /** Creates a private map with this name, adds a point when asked, and returns to the list. */
    private static MainActivity privateMap(String name, boolean withPoint, String... features) throws Exception {
        AppTestSupport.signIn(features);
        MainActivity activity = AppTestSupport.start().get();
        // page(activity, false) is the private maps page; the name is typed there and the map is
        // created from it.
        createMap(page(activity, false), name);
        waitForMap(activity);
        if (withPoint) {
            // The long press at (100, 150) drops a point. The test then waits on the map set's
            // point count instead of asserting it at once.
            longPressMap(activity, 100, 150);
            AppTestSupport.waitFor("the point", () -> PF_MapService.getInstance(activity).getMapSet().getPointCount() == 1);
        }
        // pressMapButton returns the pressed button's label, which confirms the right button was
        // hit before going back to the list.
        assertEquals("Return to Main Menu", pressMapButton(activity, MENU));
        return activity;
    }

    @Test
    public void createPrivateMapKeepsOnlyAllowedCharactersUpTo50() throws Exception {
        // The raw name is 23 characters plus 40 x's. The '/' and '!' are dropped, leaving
        // "RidgeFire (North) #2 " (21 characters), and the 50-character cut then keeps 29 of the
        // x's.
        String longName = "Ridge/Fire! (North) #2 " + "x".repeat(40);
        MainActivity activity = privateMap(longName, false);

        String kept = ("Ridge" + "Fire (North) #2 " + "x".repeat(40)).substring(0, 50);
        View row = mapRow(page(activity, false), kept);
        // A map with no content is listed with this subtitle.
        assertNotNull(findText(row, "(Blank Private Map)"));
        // Without a sharing feature there is only the private page, so no tab bar.
        assertFalse(root(activity).findViewById(R.id.tTabs).isShown());
    }

    @Test
    public void sharedMapsTabCreatesSharedMap() throws Exception {
        AppTestSupport.signIn("file_sharing");
        MainActivity activity = AppTestSupport.start().get();
        ((View) findText(root(activity), "Shared Maps").getParent()).performClick();
        // The click lands on the label's parent, the tab itself, and the idle lets the shared page
        // come forward.
        AppTestSupport.idle();

        createMap(page(activity, true), "Ridge Shared");
        waitForMap(activity);
        // The new map is checked as a sharing map, not just one listed on the shared page.
        assertTrue(PF_MapService.getInstance(activity).getMapSet().isSharing());
        pressMapButton(activity, MENU);

        View row = mapRow(page(activity, true), "Ridge Shared");
        assertNotNull(findText(row, "Shared"));
    }

    @Test
    public void tooShortSharedNameIsRefused() throws Exception {
        // Only sync_layers is granted here, yet the shared page is still taken directly without a
        // tab click.
        AppTestSupport.signIn("sync_layers");
        MainActivity activity = AppTestSupport.start().get();
        View page = page(activity, true);

        // "Ab!cd" is five characters as typed, but dropping '!' leaves "Abcd", which is four and
        // below the minimum of five.
        createMap(page, "Ab!cd");
        AlertDialog dialog = dialog();
        assertEquals("Shared Map Name must be at least 5 characters long!", Shadows.shadowOf(dialog).getMessage());
        // The name field is rewritten with the filtered text, not the text as typed.
        assertEquals("Abcd", ((TextView) page.findViewById(R.id.etMapName)).getText().toString());
        dialog.dismiss();

        // "!?" filters to nothing, which gives a different refusal from the too-short one.
        createMap(page, "!?");
        assertEquals("Map Name is required to create shared map!", Shadows.shadowOf(dialog()).getMessage());
        // Neither refusal opened a map.
        assertNull(PF_MapService.getInstance(activity).getMapSet());
    }

    @Test
    public void deleteMapAsksFirst() throws Exception {
        MainActivity activity = privateMap("Ridge", true);
        View page = page(activity, false);
        // The folder is found before the delete because mapFolderName asserts that exactly one
        // folder is present.
        File folder = new File(activity.getFilesDir(), "maps/" + mapFolderName(activity));

        mapRow(page, "Ridge").performLongClick();
        AppTestSupport.idle();
        assertEquals("Open Map, Delete Map", items(dialog()));
        choose(dialog(), "Delete Map");
        AlertDialog confirm = dialog();
        assertEquals("Are you sure you want to delete Ridge?", Shadows.shadowOf(confirm).getMessage());
        // Confirming the second dialog is what starts the delete.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The list can drop the row before the delete thread has removed the folder.
        AppTestSupport.waitFor("the row and the folder to go", () -> findText(page, "Ridge") == null && !folder.exists());
    }

    @Test
    public void emptyMapIsDeletedWithoutAsking() throws Exception {
        MainActivity activity = privateMap("Ridge", false);
        View page = page(activity, false);

        mapRow(page, "Ridge").performLongClick();
        AppTestSupport.idle();
        AlertDialog options = dialog();
        choose(options, "Delete Map");

        // Choosing Delete for a map with no point opens no confirmation, so the newest dialog is
        // still the options dialog.
        assertEquals(options, dialog());
        AppTestSupport.waitFor("the row to go", () -> findText(page, "Ridge") == null);
        AppTestSupport.waitFor("the toast", () -> "Map Deleted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void exportZipSharesTheMapFolder() throws Exception {
        // export_zip is the flag that adds Export Zip to the row's options.
        MainActivity activity = privateMap("Ridge", true, "export_zip");

        mapRow(page(activity, false), "Ridge").performLongClick();
        AppTestSupport.idle();
        choose(dialog(), "Export Zip");

        // peek leaves the intent queued, and the next line consumes it.
        AppTestSupport.waitFor("the share", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("application/zip", intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("map_backup.zip", uri.getLastPathSegment());
        List<String> entries = new ArrayList<>();
        // The archive is read from the export folder under files, whose file name matches the
        // shared URI's last segment.
        try (ZipFile zip = new ZipFile(new File(activity.getFilesDir(), "export/map_backup.zip"))) {
            zip.stream().forEach(entry -> entries.add(entry.getName()));
        }
        // Entry names begin with '/' followed by the map folder, and the folder's map file must be
        // in the archive.
        assertTrue(entries.toString(), entries.contains("/" + mapFolderName(activity) + "/map"));
    }

    /**
     * Asserts that the maps folder holds exactly one entry and returns it. This fails if the
     * folder is missing, because list() then returns null.
     */
    private static String mapFolderName(MainActivity activity) {
        String[] names = new File(activity.getFilesDir(), "maps").list();
        assertEquals(1, names.length);
        return names[0];
    }
}
