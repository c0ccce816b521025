/*
 * Checks what a feature's info screen lists, using helpers inherited from MapJobTest: each check
 * marks a GPS point or draws a line or area, taps the feature and then its popup, reads the info
 * rows and asserts texts in their joined form. detailsOf closes the screen and taps the map once
 * more before returning, so several checks can follow one another on the same map.
 */
package com.brivero.firemapper;

import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The detail sections of a selected feature's info screen, and a tapped track's. */
@RunWith(RobolectricTestRunner.class)
public class FeatureDetailsTest extends MapJobTest {

    /** Marks the GPS location with a point, moves the fix away and opens the point's details. */
    private List<String> detailsOfPointMarkedAt(double latitude, double longitude) throws InterruptedException {
        chooseOnToolbar(PF_MapPointType.Asset);
        gpsFix(latitude, longitude, 8);
        // The count is read before marking so the wait can see the new point appear; the fix then
        // moves 0.05° further in latitude, away from the marked point.
        int before = mapSet().getPointCount();
        activity.findViewById(R.id.mark_button).performClick();
        AppTestSupport.waitFor("the marked point", () -> mapSet().getPointCount() > before);
        gpsFix(latitude + 0.05, longitude, 8);
        return detailsOf(screen(new LatLng(latitude, longitude)));
    }

    /** Taps what is at the place, then its popup, and reads the info screen, which it closes. */
    private List<String> detailsOf(Point at) throws InterruptedException {
        tap(at.x, at.y);
        tap(100, 30);
        List<String> rows = infoRows();
        activity.findViewById(R.id.topBar).performClick();
        AppTestSupport.idle();
        // After the top bar closes the info screen, this tap lands on the map before the next
        // check.
        tap(300, 370);
        return rows;
    }

    private static void assertShows(List<String> rows, String... texts) {
        // Rows are joined with newlines, so an expected text that contains a newline, as the DDM
        // and DMS checks below do, can still be found.
        String shown = String.join("\n", rows);
        for (String text : texts) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
    }

    @Test
    public void sectionsOfEveryFieldAddonAreShown() throws Exception {
        openNewMap("retardant_calcs");
        assertShows(detailsOfPointMarkedAt(-33.8, 151.1), "Latitude/Longitude (DD): -33.80000\u02da",
                "UTM Grid Reference (100m x 100m): 56H LH 241 583", "1:25 000 Map: Test Sheet 151.0E 33.5S 3N",
                "1:50 000 Map: Test Sheet 151.0E 33.5S S", "1:100 000 Map: Test Sheet 151.0E 33.5S",
                "Feature Source: Marked GPS Location", "Layer: Private Map");
        assertShows(detailsOfPointMarkedAt(-41.29, 174.78), "NZTM: 1749045 mE");
        assertShows(detailsOfPointMarkedAt(46.81, -71.21), "Quad. Romer Reference: 3612-1-3067");
        chooseOnToolbar(PF_MapLineType.AerialContainmentPlanned);
        // The line runs along y = 300 from x 40 to 280, which the tap at (150, 300) falls on; the
        // area's outline ends where it began, and (260, 190) lies on its right edge.
        drag(new Point(40, 300), new Point(280, 300));
        save();
        chooseOnToolbar(PF_MapAreaType.UnknownFill);
        drag(new Point(60, 120), new Point(260, 120), new Point(260, 250), new Point(60, 250), new Point(60, 120));
        save();
        assertShows(detailsOf(new Point(150, 300)), "Proposed Retardant Line Length: 784 m", "Retardant Coverage");
        assertShows(detailsOf(new Point(260, 190)), "Fill Area Area: 28 ha");
        // At -0.5, -0.25 the whole degrees are zero, yet the minus sign must stay: 0.5° is 30.000′
        // in DDM and 30′ 0.00″ in DMS, 0.25° is 15.000′ and 15′ 0.00″.
        assertShows(detailsOfPointMarkedAt(-0.5, -0.25), "Latitude/Longitude (DDM): -0\u02da  30.000\u2032\n-0\u02da  15.000\u2032",
                "Latitude/Longitude (DMS): -0\u02da 30\u2032 0.00\u2033\n-0\u02da 15\u2032 0.00\u2033");
    }

    @Test
    public void tappedTrackOpensItsInfoScreen() throws Exception {
        openNewMap();
        gpsFix(-33.11, 151.09, 8);
        // The location dot is the user's own track.
        Point dot = screen(new LatLng(-33.11, 151.09));
        tap(dot.x, dot.y);
        tap(100, 30);
        // Only the presence of the device name is checked here; the row texts follow.
        assertTrue(texts().contains("Android Device"));
        assertShows(infoRows(), "Location Source: Internal GPS", "UTM Grid Reference (100m x 100m): 56H LJ 217 348");
    }
}
