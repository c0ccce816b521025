/*
 * Drives the profile and symbols screens through MainActivity under Robolectric and checks what
 * they keep and show. Each test starts from reset app state with network access blocked, signs in
 * with a chosen set of features, starts the activity and moves between screens by clicks. idle()
 * follows each click so fragment changes and dialogs settle before views are read. The first test
 * edits every field, leaves the screen, drops the cached profile and reads the fields back. The
 * second checks that rows stay hidden without their features, and the third compares a new map's
 * toolbar with the chosen symbol set.
 */
package com.brivero.firemapper;

import static com.brivero.firemapper.AppTestSupport.*;
import static com.brivero.firemapper.MapScreenSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.profile.ProfileFragment;
import com.brivero.firemapper.component.toolbar.view.ToolbarView;
import com.brivero.firemapper.mainmenu.fragment.MainMenuFragment;
import com.brivero.firemapper.mapview.MapFragment;
import com.brivero.firemapper.symbols.SymbolsFragment;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.profile.PF_SymbolSet;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The profile's fields and the symbology the map toolbar offers. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Rows expected VISIBLE when the sign-in grants every matching feature, and GONE when it
     * grants none of them.
     */
    private static final int[] GATED_ROWS = {R.id.llFirstName, R.id.llLastName, R.id.llRole,
            R.id.llPhoneNumber, R.id.llResourceType, R.id.llResourceName, R.id.llResourceRego,
            R.id.llDefaultEmailDestination, R.id.llDefaultPhoneDestination, R.id.llLargeDisplay,
            R.id.llAutoSharing};

    @Before
    public void setUp() throws Exception {
        // Both steps run before every test, so no app state carries over between tests and no
        // request reaches the network.
        reset();
        blockInternet();
    }

    @Test
    public void editedFieldsAreSavedAndShownOnReturn() throws Exception {
        // These feature names cover every row in GATED_ROWS, plus sync_layers, so the loop below
        // can require all of them visible.
        signIn("first_name", "last_name", "role", "phone_number", "resource_type", "resource_name",
                "resource_rego", "default_email_destination", "default_phone_destination",
                "large_display", "auto_sharing", "sync_layers");
        MainActivity activity = start().get();
        // The profile link opens ProfileFragment, and idle() runs the queued transaction so its
        // views exist before they are looked up.
        activity.findViewById(R.id.tvUserProfileLink).performClick();
        idle();
        for (int row : GATED_ROWS) {
            assertEquals(View.VISIBLE, activity.findViewById(row).getVisibility());
        }
        type(activity, R.id.etFirstName, "Jo");
        type(activity, R.id.etLastName, "Citizen");
        type(activity, R.id.etRole, "Crew Leader");
        type(activity, R.id.etPhoneNumber, "0400 000 000");
        type(activity, R.id.etResourceName, "Tanker 7");
        type(activity, R.id.etResourceRego, "ABC123");
        // The destinations are typed comma-separated with uneven spacing, and the readback expects
        // "; " between them. For example, "0411 111 111 ,0422 222 222" comes back as "0411 111
        // 111; 0422 222 222".
        type(activity, R.id.etDefaultEmailDestination, "ops@one.example, duty@two.example");
        type(activity, R.id.etDefaultPhoneDestination, "0411 111 111 ,0422 222 222");
        ((RadioButton) activity.findViewById(R.id.rbUSUnits)).performClick();
        // Each click toggles its switch, and the readback at the end expects all three to be on.
        for (int id : new int[]{R.id.sLargeDisplay, R.id.sTemporalDisplay, R.id.sAutoSharing}) {
            activity.findViewById(id).performClick();
        }
        View resourceType = activity.findViewById(R.id.sResourceType);
        long now = SystemClock.uptimeMillis();
        // The resource type is picked from a dialog that a touch-down on the field opens; one
        // ACTION_DOWN at (5, 5), with down time and event time both now, is enough to open it.
        resourceType.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Change Resource Type", shadowOf(dialog).getTitle().toString());
        // The dialog lists the types in PF_ResourceType order, so Pumper's ordinal is also its
        // position in the list.
        shadowOf(dialog).clickOnItem(PF_ResourceType.Pumper.ordinal());
        idle();
        assertEquals("Pumper", text(activity, R.id.sResourceType));

        // Leaving by the top bar returns to the main menu; the readback below shows that the edits
        // are saved by this point.
        activity.findViewById(R.id.topBar).performClick();
        idle();
        assertTrue(screen(activity) instanceof MainMenuFragment);

        // The saved profile is read back from its file, as on the next start.
        Field instance = PF_Profile.class.getDeclaredField("PROFILE_SERVICE");
        // Setting the private static holder to null through reflection discards the edited
        // in-memory profile, so the values checked below cannot come from it.
        instance.setAccessible(true);
        instance.set(null, null);
        activity.findViewById(R.id.tvUserProfileLink).performClick();
        idle();
        assertTrue(screen(activity) instanceof ProfileFragment);
        assertEquals("Jo", text(activity, R.id.etFirstName));
        assertEquals("Citizen", text(activity, R.id.etLastName));
        assertEquals("Crew Leader", text(activity, R.id.etRole));
        assertEquals("0400 000 000", text(activity, R.id.etPhoneNumber));
        assertEquals("Tanker 7", text(activity, R.id.etResourceName));
        assertEquals("ABC123", text(activity, R.id.etResourceRego));
        assertEquals("ops@one.example; duty@two.example", text(activity, R.id.etDefaultEmailDestination));
        assertEquals("0411 111 111; 0422 222 222", text(activity, R.id.etDefaultPhoneDestination));
        assertEquals("Pumper", text(activity, R.id.sResourceType));
        assertTrue(((RadioButton) activity.findViewById(R.id.rbUSUnits)).isChecked());
        for (int id : new int[]{R.id.sLargeDisplay, R.id.sTemporalDisplay, R.id.sAutoSharing}) {
            assertTrue(((Checkable) activity.findViewById(id)).isChecked());
        }
    }

    @Test
    public void fieldsAreShownOnlyForTheirFeatures() throws Exception {
        // location sharing also needs the config's location_sharing server, which this one lacks
        signIn("location_sharing", "sync_layers");
        MainActivity activity = start().get();
        activity.findViewById(R.id.tvUserProfileLink).performClick();
        idle();
        for (int row : GATED_ROWS) {
            assertEquals(View.GONE, activity.findViewById(row).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.llLocationSharing).getVisibility());
        // This sign-in names no organisation, so the status line reports "No Organisation".
        assertEquals("You are currently connected to No Organisation", text(activity, R.id.tvOrganisation));
    }

    @Test
    public void symbologyChoiceChangesTheToolbarSymbols() throws Exception {
        JsonObject config = defaultConfig();
        // Adds a second, non-default set named Aviation, with two points, one line and no areas;
        // its lists are what the toolbar is expected to show at the end.
        config.getAsJsonArray("symbols").add(JsonParser.parseString(
                "{'name':'Aviation','priority':1,'default':false,'points':[11,12],'lines':[2],'areas':[]}"));
        // signIn returns the parsed profile, whose symbolSets map is keyed by set name.
        PF_SymbolSet aviation = signIn(config).symbolSets.get("Aviation");
        MainActivity activity = start().get();
        // A long click on the title bar opens a menu; item 1 leads to SymbolsFragment.
        activity.findViewById(R.id.titleBar).performLongClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertTrue(screen(activity) instanceof SymbolsFragment);

        ListView sets = activity.findViewById(R.id.lvSymbolSets);
        // At the start only the default set in row 0 is checked.
        assertTrue(sets.isItemChecked(0));
        assertFalse(sets.isItemChecked(1));
        // Row 1 is clicked to check Aviation and row 0 to uncheck the default. The final
        // comparison expects only Aviation's symbols, so each click toggles its row.
        sets.performItemClick(sets.getChildAt(1), 1, 1);
        sets.performItemClick(sets.getChildAt(0), 0, 0);
        activity.findViewById(R.id.topBar).performClick();
        idle();

        EditText name = activity.findViewById(R.id.etMapName);
        name.setText("Symbols");
        // Creating a map opens MapFragment, whose toolbar is built from the sets checked above.
        activity.findViewById(R.id.bCreateMap).performClick();
        idle();
        assertTrue(screen(activity) instanceof MapFragment);
        // The toolbar is expected to list all the set's points, then its lines, in order; Aviation
        // has no areas to append.
        List<PF_MapFeatureType> expected = new ArrayList<>(Arrays.asList(aviation.getPoints()));
        expected.addAll(Arrays.asList(aviation.getLines()));
        assertEquals(expected, toolbarItems(activity));
    }

    /**
     * Finds the first ToolbarView under the window's decor view and reads its first child as a
     * ListView. It collects the adapter's items in position order, and each item must be a
     * PF_MapFeatureType or the cast throws.
     */
    private static List<PF_MapFeatureType> toolbarItems(MainActivity activity) {
        ToolbarView toolbar = find(activity.getWindow().getDecorView(), ToolbarView.class);
        ListView list = (ListView) toolbar.getChildAt(0);
        List<PF_MapFeatureType> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((PF_MapFeatureType) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static Fragment screen(MainActivity activity) {
        // The shown screen is whichever fragment fills content_frame, or null if none does.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
