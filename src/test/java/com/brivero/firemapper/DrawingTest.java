/*
 * Robolectric tests of drawing on an open map through the MapJobTest helpers. Each test opens a
 * new map, picks a point, line or area type on the toolbar, then presses, drags or taps at screen
 * pixels. It then checks what the map set holds, with positions turned back into coordinates
 * through the map's projection. Results made off the main thread are polled with
 * AppTestSupport.waitFor, and assertions compare coordinates within tolerances that cover pixel
 * rounding.
 */
package com.brivero.firemapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.pocketfire.formatter.PF_AreaFormat;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Points, lines and areas drawn on an open map. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest extends MapJobTest {

    /**
     * Long-pressing at a place adds one point of the toolbar's chosen type, sourced as a pin drop,
     * and shows a confirmation message.
     */
    @Test
    public void longPressAddsPointOfTheToolbarType() throws Exception {
        openNewMap();
        chooseOnToolbar(PF_MapPointType.Asset);
        LatLng place = new LatLng(-33.12, 151.08);
        Point at = screen(place);
        longPress(at.x, at.y);

        // The point is added after the gesture has been handled, so the test polls until exactly
        // one point exists.
        AppTestSupport.waitFor("the point", () -> list(mapSet().getPoints()).size() == 1);
        PF_MapPoint point = list(mapSet().getPoints()).get(0);
        assertEquals(PF_MapPointType.Asset, point.type);
        assertEquals(PF_Source.PinDrop, point.source);
        // 0.002 degrees of latitude is roughly 220 m, which allows for the press landing on a
        // whole pixel rather than exactly on the place.
        assertEquals(place.latitude, point.coordinate.latitude, 0.002);
        assertEquals("\u2713 'Asset' added to map", message());
    }

    /** Where the organisation has logging, the map's points are logged in its folder. */
    @Test
    public void pointsAreLoggedInTheMapsFolder() throws Exception {
        openNewMap("logging");
        Point at = screen(new LatLng(-33.12, 151.08));
        longPress(at.x, at.y);
        AppTestSupport.waitFor("the point", () -> list(mapSet().getPoints()).size() == 1);
        String point = list(mapSet().getPoints()).get(0).toString();
        // The log sits under the map's own folder in the app's files dir: maps/<map
        // id>/logs/points.
        java.io.File log = new java.io.File(activity.getFilesDir(), "maps/" + mapSet().getMapID() + "/logs/points");

        // Leaving the map closes its logs
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppTestSupport.waitFor("the point logged", () -> {
            try {
                // Each logged point is expected as its toString followed by a comma and newline. A
                // read failure, for instance before the file exists, counts as not yet logged.
                return new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8").contains(point + ",\n");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    /**
     * Zoomed out past level 10, a long press only shows a warning and the map set stays empty.
     */
    @Test
    public void longPressBelowZoom10AddsNothing() throws Exception {
        openNewMap();
        // The pinch zooms the camera out; the next line asserts it ended below level 10 before the
        // long press is tried.
        pinch(160, 250, 300, 180);
        assertTrue(map().getCameraPosition().zoom < 10);
        longPress(160, 250);

        assertEquals("You need to zoom in to add points!", message());
        assertEquals(0, list(mapSet().getPoints()).size());
    }

    /**
     * Marking with a GPS fix places the point exactly at the fix, keeps the fix's 8 m accuracy,
     * and moves the camera to zoom 13.
     */
    @Test
    public void markingTheGpsLocationAddsPointThere() throws Exception {
        openNewMap();
        chooseOnToolbar(PF_MapPointType.Asset);
        // The fix's accuracy of 8 is what both the point's accuracy and the message's "± 8 m" are
        // checked against.
        gpsFix(-33.11, 151.09, 8);
        activity.findViewById(R.id.mark_button).performClick();
        AppTestSupport.waitFor("the marked point", () -> list(mapSet().getPoints()).size() == 1);

        PF_MapPoint point = list(mapSet().getPoints()).get(0);
        assertEquals(PF_MapPointType.Asset, point.type);
        assertEquals(PF_Source.InternalGpsPoint, point.source);
        assertEquals(new LatLng(-33.11, 151.09), point.coordinate);
        assertEquals(8, point.accuracy);
        assertEquals("\u2713 'Asset' marked on map (\u00b1 8 m accuracy)\n(Internal GPS)", message());
        assertEquals(13, map().getCameraPosition().zoom, 0);
    }

    /**
     * A drawn line keeps its first stroke after an extension is undone. Drawing a second line and
     * cancelling it leaves the map with one line and closes the line editor.
     */
    @Test
    public void lineIsDrawnExtendedUndoneSavedAndCancelled() throws Exception {
        openNewMap();
        chooseOnToolbar(PF_MapLineType.ProposedControlLine);
        drag(new Point(60, 150), new Point(160, 200), new Point(200, 180));
        // Only the stroke's two ends are turned into coordinates; the line is checked at its first
        // and last vertex by longitude within 0.002 degrees.
        List<LatLng> first = latLngs(new Point(60, 150), new Point(200, 180));
        // Pulled on from its end, then the pull undone.
        drag(new Point(200, 180), new Point(260, 150));
        // Undo removes the pull from (200, 180) to (260, 150), so the saved line again ends near
        // (200, 180).
        activity.findViewById(R.id.undo_button).performClick();
        save();

        PF_MapLine line = list(mapSet().getLines()).get(0);
        assertEquals(PF_MapLineType.ProposedControlLine, line.type);
        assertEquals(PF_Source.DrawnLine, line.source);
        assertEquals(first.get(0).longitude, line.points.get(0).longitude, 0.002);
        assertEquals(first.get(1).longitude, line.points.get(line.points.size() - 1).longitude, 0.002);
        assertNull(activity.findViewById(R.id.line_editor));

        chooseOnToolbar(PF_MapLineType.ProposedControlLine);
        drag(new Point(60, 300), new Point(260, 300));
        activity.findViewById(R.id.cancel_button).performClick();
        AppTestSupport.idle();
        assertEquals(1, list(mapSet().getLines()).size());
        assertNull(activity.findViewById(R.id.line_editor));
    }

    /**
     * An area drawn as a square keeps its shape after an undone reshape; a second area that is
     * cancelled adds nothing.
     */
    @Test
    public void areaIsDrawnReshapedUndoneSavedAndCancelled() throws Exception {
        openNewMap();
        chooseOnToolbar(PF_MapAreaType.UnknownFill);
        // The corner list repeats the first corner at the end, so the stroke closes the square.
        Point[] square = {new Point(60, 150), new Point(260, 150), new Point(260, 350), new Point(60, 350), new Point(60, 150)};
        drag(square);
        // A stroke bulging out across the perimeter, then undone.
        drag(new Point(20, 250), new Point(160, 420), new Point(300, 250));
        activity.findViewById(R.id.undo_button).performClick();
        save();

        PF_MapArea area = list(mapSet().getAreas()).get(0);
        assertEquals(PF_MapAreaType.UnknownFill, area.type);
        // The tolerance is area.area / 100, so the saved area must lie within 1% of the square's
        // area computed from the projected corners.
        assertEquals(PF_AreaFormat.getArea(latLngs(square)), area.area, area.area / 100);
        assertNull(activity.findViewById(R.id.area_editor));

        chooseOnToolbar(PF_MapAreaType.UnknownFill);
        drag(new Point(100, 200), new Point(200, 200), new Point(200, 300), new Point(100, 200));
        activity.findViewById(R.id.cancel_button).performClick();
        AppTestSupport.idle();
        assertEquals(1, list(mapSet().getAreas()).size());
        assertNull(activity.findViewById(R.id.area_editor));
    }

    /**
     * Editing a saved line and a saved area keeps their localID, bumps the line's version by one,
     * and changes their geometry.
     */
    @Test
    public void shapesOfSavedLineAndAreaAreEdited() throws Exception {
        openNewMap();
        chooseOnToolbar(PF_MapLineType.ProposedControlLine);
        drag(new Point(40, 300), new Point(280, 300));
        save();
        chooseOnToolbar(PF_MapAreaType.UnknownFill);
        Point[] square = {new Point(60, 120), new Point(260, 120), new Point(260, 250), new Point(60, 250), new Point(60, 120)};
        drag(square);
        save();
        PF_MapLine line = list(mapSet().getLines()).get(0);
        PF_MapArea area = list(mapSet().getAreas()).get(0);

        // The tap lands on the line, which was drawn along screen row 300.
        tap(150, 300);
        pressButton(R.id.feature_bar, "Edit Line");
        // A detour below the line, from above it and back.
        drag(new Point(100, 280), new Point(120, 340), new Point(180, 340), new Point(200, 280));
        save();
        PF_MapLine edited = list(mapSet().getLines()).get(0);
        assertEquals(line.localID, edited.localID);
        assertEquals(line.version + 1, edited.version);
        // On a north-up map, rows lower on screen have smaller latitude. Only the detour through
        // row 340 can give the edited line a vertex south of row 330.
        double below = map().getProjection().fromScreenLocation(new Point(150, 330)).latitude;
        assertTrue(edited.points.stream().anyMatch(p -> p.latitude < below));

        // (260, 190) lies on the square's right edge, which runs from row 120 to row 250, so the
        // tap selects the area.
        tap(260, 190);
        pressButton(R.id.feature_bar, "Edit Area");
        // The stroke leaves the bottom edge at row 220, dips to row 330 below it and returns,
        // bulging the area outward; the check requires growth of more than 10%.
        drag(new Point(80, 220), new Point(160, 330), new Point(240, 220));
        save();
        PF_MapArea reshaped = list(mapSet().getAreas()).get(0);
        assertEquals(area.localID, reshaped.localID);
        assertTrue(reshaped.area > area.area * 1.1);
    }

    /**
     * Converts screen pixels to coordinates with the map's current projection, so it must run
     * before the camera moves.
     */
    private List<LatLng> latLngs(Point... points) throws InterruptedException {
        List<LatLng> latLngs = new ArrayList<>();
        for (Point point : points) {
            latLngs.add(map().getProjection().fromScreenLocation(point));
        }
        return latLngs;
    }
}
