/*
 * Exercises editing a selected point or line through its info screen and through the feature bar
 * beneath the map. Points are dropped with a long press and selected with a tap. Each change is
 * awaited on the map set rather than read at once, by waiting for a field, a type or a version
 * number to change. The feature bar's buttons are found by their label text, so a renamed label
 * breaks these tests. The last test also builds a shared map by hand and opens it through the map
 * service, to check that deleting a shared feature asks first.
 */
package com.brivero.firemapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.graphics.Point;
import android.widget.EditText;
import android.widget.TextView;

import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.featureinfo.views.FeatureEditorView;
import com.brivero.pocketfire.formatter.PF_BearingFormat;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A selected feature's info screen, its buttons, deleting and restoring it. */
@RunWith(RobolectricTestRunner.class)
public class FeatureEditingTest extends MapJobTest {

    /** Drops a point of the type at the middle of the map and opens its info screen. */
    private PF_MapPoint addPoint(PF_MapPointType type, int x, int y) {
        chooseOnToolbar(type);
        longPress(x, y);
        chooseOnToolbar(type);
        tap(x, y);
        // The last element of the map set's points is returned as the new one, so callers rely on
        // new points being listed last.
        return list(mapSet().getPoints()).get(list(mapSet().getPoints()).size() - 1);
    }

    @Test
    public void nameNotesAndTypeAreEditedOnTheInfoScreen() throws Exception {
        openNewMap();
        addPoint(PF_MapPointType.Asset, 160, 360);
        tap(100, 30);
        FeatureEditorView editor = (FeatureEditorView) views(activity.findViewById(R.id.lvFields)).stream()
                .filter(v -> v instanceof FeatureEditorView).findFirst().get();
        // The editor's children are read by position: 0 is the name field, 1 the type label and 3
        // the notes field. Any change in the layout's order breaks these casts.
        EditText name = (EditText) editor.getChildAt(0);
        TextView type = (TextView) editor.getChildAt(1);
        EditText notes = (EditText) editor.getChildAt(3);
        name.requestFocus();
        name.setText("Water tank");
        // Focus moves to another field before the wait, so the name is expected to reach the map
        // set once the name field loses focus. The notes are awaited the same way, with focus
        // moved back to the name.
        notes.requestFocus();
        // get(0) works because this map holds only the one point.
        AppTestSupport.waitFor("the name", () -> "Water tank".equals(list(mapSet().getPoints()).get(0).name));
        notes.requestFocus();
        notes.setText("Full");
        name.requestFocus();
        AppTestSupport.waitFor("the notes", () -> "Full".equals(list(mapSet().getPoints()).get(0).notes));
        type.performClick();
        AppTestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the type list is expected to be Fire Vehicle Proposed, as the wait and the
        // label check below confirm.
        dialog.getListView().performItemClick(null, 1, 1);
        AppTestSupport.idle();

        AppTestSupport.waitFor("the edits", () -> list(mapSet().getPoints()).get(0).type == PF_MapPointType.FireVehicleProposed);
        PF_MapPoint point = list(mapSet().getPoints()).get(0);
        assertEquals("Water tank", point.name);
        // The type label shows the type's display name, not its enum name.
        assertEquals("Fire Vehicle Proposed", type.getText().toString());
        assertTrue(texts().contains("Water tank"));
    }

    private PF_MapPoint pressedOn(PF_MapPoint point, String button, PF_MapPointType becomes) throws Exception {
        pressButton(R.id.feature_bar, button);
        // Waits until the stored copy's version passes the one handed in. Each call must therefore
        // be given the copy returned by the previous press; an older copy would let the wait end
        // at once, before this press takes effect.
        AppTestSupport.waitFor(button, () -> mapSet().getPoint(point.localID).version > point.version);
        PF_MapPoint pressed = mapSet().getPoint(point.localID);
        // The button text serves as the failure message, so a wrong type names the button that
        // caused it.
        assertEquals(button, becomes, pressed.type);
        return pressed;
    }

    @Test
    public void stateRotateAndFlipButtonsChangeTheSelectedFeature() throws Exception {
        openNewMap("completed_feature", "confirmed_feature", "damaged_feature", "destroyed_feature",
                "proposed_feature", "unconfirmed_feature", "undamaged_feature");
        PF_MapPoint asset = addPoint(PF_MapPointType.Asset, 40, 200);
        // Each press returns the updated point, which feeds the next press. The Asset goes to
        // partially damaged, then destroyed, then back to Asset.
        asset = pressedOn(asset, "Mark as Damaged", PF_MapPointType.AssetPartiallyDamaged);
        asset = pressedOn(asset, "Mark as Destroyed", PF_MapPointType.AssetDestroyed);
        pressedOn(asset, "Mark as Undamaged", PF_MapPointType.Asset);
        // A tap at (160, 360), below the points dropped along y = 200, comes before each new point
        // is added.
        tap(160, 360);
        PF_MapPoint vehicle = addPoint(PF_MapPointType.FireVehicleProposed, 110, 200);
        vehicle = pressedOn(vehicle, "Mark as Completed", PF_MapPointType.FireVehicle);
        pressedOn(vehicle, "Mark as Proposed", PF_MapPointType.FireVehicleProposed);
        tap(160, 360);
        PF_MapPoint spot = addPoint(PF_MapPointType.SpotFireUnconfirmed, 180, 200);
        spot = pressedOn(spot, "Mark as Confirmed", PF_MapPointType.SpotFire);
        pressedOn(spot, "Mark as Unconfirmed", PF_MapPointType.SpotFireUnconfirmed);
        tap(160, 360);
        PF_MapPoint front = addPoint(PF_MapPointType.AdvancingFire, 250, 200);
        // Its icon now points north-east, then east.
        front = pressedOn(front, "Rotate Feature", PF_MapPointType.AdvancingFire);
        // One press rotates the icon by 45 degrees, and 45 maps to NE among eight compass letters.
        // A second press gives 90.
        assertEquals(45, front.rotation);
        assertEquals("NE", PF_BearingFormat.getLetter(8, front.rotation));
        assertEquals(90, pressedOn(front, "Rotate Feature", PF_MapPointType.AdvancingFire).rotation);
        tap(160, 360);

        chooseOnToolbar(PF_MapLineType.ProposedBackBurn);
        drag(new Point(40, 300), new Point(280, 300));
        save();
        // The only line, captured before the flip so its first point can be compared with the
        // flipped copy's last point.
        PF_MapLine line = list(mapSet().getLines()).get(0);
        tap(150, 300);
        pressButton(R.id.feature_bar, "Flip line style");
        AppTestSupport.waitFor("the flip", () -> mapSet().getLine(line.localID).version > line.version);
        PF_MapLine flipped = mapSet().getLine(line.localID);
        // Flipping reverses the order of the points, so the original's first point becomes the
        // flipped line's last.
        assertEquals(line.points.get(0), flipped.points.get(flipped.points.size() - 1));
        pressButton(R.id.feature_bar, "Mark as Completed");
        AppTestSupport.waitFor("the completed line", () -> mapSet().getLine(line.localID).type == PF_MapLineType.CompletedBackBurn);
    }

    @Test
    public void featureIsDeletedAndRestoredAndASharedOneAsksFirst() throws Exception {
        openNewMap("file_sharing");
        PF_MapPoint point = addPoint(PF_MapPointType.Asset, 160, 200);
        pressButton(R.id.feature_bar, "Delete Feature");
        // The deleted point stays in the map set with its deleted mark, which is what allows it to
        // be restored below. The feature bar is hidden once nothing is selected.
        AppTestSupport.waitFor("the delete", () -> mapSet().getPoint(point.localID).deleted);
        assertEquals(View.GONE, activity.findViewById(R.id.feature_bar).getVisibility());

        // Restored from the long-press menu of the map properties' feature list.
        pressButton(R.id.map_bar, "Show Map Properties");
        ListView features = activity.findViewById(R.id.lvMapFeatures);
        // Row 2 of the map properties' feature list is long-pressed as the deleted point's row.
        // The menu's first item must read Restore Feature, taken from the first TextView inside
        // that item's view.
        features.getOnItemLongClickListener().onItemLongClick(features, null, 2, 2);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restore Feature", ((TextView) views(menu.getListView().getAdapter().getView(0, null, menu.getListView())).stream()
                .filter(v -> v instanceof TextView).findFirst().get()).getText().toString());
        menu.getListView().performItemClick(null, 0, 0);
        AppTestSupport.waitFor("the restore", () -> !mapSet().getPoint(point.localID).deleted);

        // One shared Asset at version 1 goes into a sharing map whose view is centred on it at
        // zoom 12, so screen() places it on screen for the tap.
        PF_MapPointBuilder builder = new PF_MapPointBuilder();
        builder.type = PF_MapPointType.Asset;
        builder.coordinate = new LatLng(-33.1, 151.1);
        builder.version = 1;
        builder.shared = true;
        PF_MapSet shared = new PF_MapSet.Builder().mapName("Shared").sharing(true).addPoint(new PF_MapPoint(builder))
                .viewSettings(new PF_ViewSettings.Builder().viewCenter(builder.coordinate).viewZoom(12f).build()).build();
        PF_MapService.getInstance(activity).openMap(shared, activity);
        // The new map is ready once the feature bar exists again.
        AppTestSupport.waitFor("the shared map", () -> activity.findViewById(R.id.feature_bar) != null);
        tap(screen(builder.coordinate).x, screen(builder.coordinate).y);
        pressButton(R.id.feature_bar, "Delete Feature");
        // For a shared feature, Delete opens a confirmation titled with the feature's type.
        // Nothing is deleted until that dialog's delete button is clicked.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Delete Asset?", ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
        assertFalse(list(mapSet().getPoints()).get(0).deleted);
        ask.findViewById(R.id.bDelete).performClick();
        AppTestSupport.waitFor("the shared delete", () -> list(mapSet().getPoints()).get(0).deleted);
    }
}
