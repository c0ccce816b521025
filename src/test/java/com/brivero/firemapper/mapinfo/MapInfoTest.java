/*
 * Opens the properties page of a freshly made private map from the map bar and checks what it
 * offers. Edits to the name and notes are kept in the list and in the saved map file. A dropped
 * point appears in the feature list and opens its own page, and the export and base-layer buttons
 * open their screens with back returning to properties. Every test starts from a reset app signed
 * in with export_gpx, the flag under which the export screen is expected to offer a GPX file.
 */
package com.brivero.firemapper.mapinfo;

import static com.brivero.firemapper.MapScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapFeature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Map properties, opened from the map bar: name and notes, the feature list, export and base layers. */
@RunWith(RobolectricTestRunner.class)
public class MapInfoTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    private static MainActivity openProperties(boolean withPoint) throws Exception {
        AppTestSupport.signIn("export_gpx");
        MainActivity activity = AppTestSupport.start().get();
        createMap(page(activity, false), "Ridge");
        waitForMap(activity);
        if (withPoint) {
            longPressMap(activity, 100, 150);
            AppTestSupport.waitFor("the point", () -> PF_MapService.getInstance(activity).getMapSet().getPointCount() == 1);
        }
        // The returned label confirms the properties button was pressed, and the heading confirms
        // the page is for a private map.
        assertEquals("Show Map Properties", pressMapButton(activity, PROPERTIES));
        assertNotNull(findText(root(activity), "Private Map Properties"));
        return activity;
    }

    @Test
    public void renameAndNotesAreKept() throws Exception {
        MainActivity activity = openProperties(false);
        ((EditText) root(activity).findViewById(R.id.etMapName)).setText("Ridge North");
        ((EditText) root(activity).findViewById(R.id.etMapNotes)).setText("Crew 3 on the east flank");
        // Tapping the top bar leaves the page; the wait for the map shows that the map screen came
        // back.
        root(activity).findViewById(R.id.topBar).performClick();
        waitForMap(activity);

        pressMapButton(activity, MENU);
        mapRow(page(activity, false), "Ridge North");
        File maps = new File(activity.getFilesDir(), "maps");
        // After the reset there is one map folder, and its map file is the one whose text is
        // searched for the notes.
        File mapFile = new File(maps, maps.list()[0] + "/map");
        // The save can lag behind the return to the list. read returns "" for a missing or
        // unreadable file, so polling continues instead of throwing.
        AppTestSupport.waitFor("the saved notes", () -> read(mapFile).contains("\"MapSetNotes\":\"Crew 3 on the east flank\""));
    }

    @Test
    public void featureListOpensTheFeature() throws Exception {
        MainActivity activity = openProperties(true);
        ListView list = root(activity).findViewById(R.id.lvMapFeatures);
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof PF_MapFeature)) position++;
        // A ListView only has child views for visible rows, so the row is scrolled into view and
        // its child index is the position minus the first visible one.
        list.setSelection(position);
        AppTestSupport.idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(findText(row, "Point"));

        // Tapping the point's row opens that point's page, titled Pin Drop.
        tapRow(row);
        assertNotNull(findText(root(activity), "Pin Drop"));
    }

    @Test
    public void exportAndBaseLayerButtonsOpenTheirScreens() throws Exception {
        MainActivity activity = openProperties(false);
        root(activity).findViewById(R.id.bExportMap).performClick();
        AppTestSupport.idle();
        assertNotNull(findText(root(activity), "Export Private Map"));
        assertNotNull(findText(root(activity), "Export GPX File"));

        // Back returns to properties, where the base-layer button is found.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppTestSupport.idle();
        root(activity).findViewById(R.id.bBaseLayers).performClick();
        AppTestSupport.idle();
        assertNotNull(findText(root(activity), "Offline Base Layers"));
        // The export screen must be gone, not merely covered by the base-layer screen.
        assertTrue(findText(root(activity), "Export Private Map") == null);
    }

    /**
     * Reads the file as UTF-8 and turns any failure into an empty string, so callers can poll on
     * it safely.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
