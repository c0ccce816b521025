/*
 * Opens the map's search screen on a freshly created map and runs each kind of search: the map's
 * own features, lat/lng text in several forms, UTM, NZTM and Romer grid references, and addresses
 * from the geocoder. ShadowPlaces stands in for Geocoder across the whole class, answering from a
 * static list that each test fills and recording what was asked. setUp clears that list and the
 * record. openSearch must run first in every test, since the helpers read the activity and root it
 * sets. search, rows and suggest read results from the list's adapter, and choose taps one and
 * checks that the map selects it and centres on it.
 */
package com.brivero.firemapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.brivero.firemapper.component.search.adapter.PF_SearchResultListAdapter;
import com.brivero.firemapper.component.search.adapter.PF_SearchSuggestionListAdapter;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The search screen from the map's search button, with each search addon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.ShadowPlaces.class)
public class SearchTest {

    /**
     * The device's geocoder service: answers place-name lookups from a list the test gives and
     * keeps the bounds it was asked within. (Robolectric's own Geocoder shadow answers only the
     * listener form, per instance, and the app asks the blocking form on an instance it makes.)
     */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        /**
         * Static because the app makes its own Geocoder instances; every instance answers from
         * this one list.
         */
        static final List<Address> places = new ArrayList<>();
        /**
         * Names asked for, in call order; an empty list shows that no name lookup happened.
         */
        static final List<String> asked = new ArrayList<>();
        /**
         * The last name lookup's box as minLat, minLng, maxLat, maxLng; null until the first call.
         */
        static double[] bounds;

        @Implementation
        protected static boolean isPresent() {
            // Always true, so the geocoder counts as available under test.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double minLat, double minLng,
                                                    double maxLat, double maxLng) {
            asked.add(name);
            bounds = new double[] {minLat, minLng, maxLat, maxLng};
            List<Address> found = new ArrayList<>();
            for (Address place : places) {
                if (place.getAddressLine(0).contains(name)) {
                    found.add(place);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Ignores the coordinates and returns the first min(max, size) places as a new list.
            // For example, max 1 with one stored place gives that place, and no stored places give
            // an empty list.
            return new ArrayList<>(places.subList(0, Math.min(max, places.size())));
        }
    }

    /**
     * Set by openSearch; every helper below depends on both fields.
     */
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // The shadow's lists are static, so entries would otherwise carry over from earlier tests.
        ShadowPlaces.places.clear();
        ShadowPlaces.asked.clear();
    }

    private void openSearch(LatLng point) throws Exception {
        // No user fix: the location service has no position when search opens.
        openSearch(null, point);
    }

    /**
     * Signs in, with the device at the user's place if given, creates a map from the maps list (it
     * opens there), with a point in it, and opens search.
     */
    private void openSearch(LatLng user, LatLng point) throws Exception {
        AppTestSupport.signIn();
        // Fine location is granted in every test, but a position is simulated only when a user
        // point is given.
        Shadows.shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = AppTestSupport.start().get();
        root = activity.getWindow().getDecorView();
        if (user != null) {
            AppTestSupport.simulateLocation(LocationManager.GPS_PROVIDER, user.latitude, user.longitude, 5);
            // Polls until the location service holds the fix, so the search screen can use it.
            AppTestSupport.waitFor("the fix", () -> PF_LocationService.getInstance(activity).getLocation() != null);
        }
        ((EditText) root.findViewById(R.id.etMapName)).setText("Ridge Fire");
        root.findViewById(R.id.bCreateMap).performClick();
        AppTestSupport.waitFor("the map", () -> root.findViewById(R.id.search_button) != null);
        if (point != null) {
            // An app-sourced point whose name and notes the searches match. Its track and layer
            // info come from the live services, and the point count is polled because the update
            // is applied asynchronously.
            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.coordinate = point;
            builder.name = "Water Tank";
            builder.notes = "behind the shed";
            builder.source = PF_Source.App;
            builder.version = 1;
            builder.track(com.brivero.firemapper.component.my_track.PF_MyTrackService.getInstance(activity).getTrack());
            builder.layerInfo = new java.lang.ref.WeakReference<>(PF_MapService.getInstance(activity).getMapSet());
            PF_MapService.getInstance(activity).updateFeature(new PF_MapPoint(builder));
            AppTestSupport.waitFor("the point", () -> PF_MapService.getInstance(activity).getMapSet().getPointCount() == 1);
        }
        root.findViewById(R.id.search_button).performClick();
        AppTestSupport.idle();
    }

    private EditText query() {
        return root.findViewById(R.id.etSearchText);
    }

    private ListView list() {
        return root.findViewById(R.id.lvResults);
    }

    /** Types the text and presses the keyboard's search key, a full search. */
    private List<String> search(String text) throws Exception {
        query().setText(text);
        // The search key runs a full search. Plain typing runs only the quick search, as the
        // address test shows.
        query().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return rows();
    }

    /** The texts of each row the list shows once results arrive. */
    private List<String> rows() throws Exception {
        // Waits for at least one row, then builds each row view with no convertView so every row
        // is inflated fresh.
        AppTestSupport.waitFor("results", () -> list().getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list())));
        }
        return rows;
    }

    /**
     * A TextView gives its text directly. A group joins its non-empty descendants' texts depth
     * first with " | ", so a row holding "Water Tank", an empty view and "behind the shed" reads
     * "Water Tank | behind the shed". Any other view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    /** The first row with the text: a result's row, or a suggestion's. */
    private int row(List<String> rows, String text) {
        for (int i = 0; i < rows.size(); i++) {
            // Only enabled rows count, so a matching row that the list does not allow to be tapped
            // is passed over.
            if (rows.get(i).contains(text) && list().getAdapter().isEnabled(i)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rows);
    }

    /** Taps the row: the result is selected on the map and the map's camera moves to it. */
    private PF_MapFeature choose(List<String> rows, String text) throws Exception {
        int position = row(rows, text);
        // The item is read before the click, because tapping it leaves the search screen.
        PF_MapFeature feature = (PF_MapFeature) list().getAdapter().getItem(position);
        list().performItemClick(null, position, position);
        // Tapping returns to the map screen; the search button reappearing marks that.
        AppTestSupport.waitFor("the map again", () -> root.findViewById(R.id.search_button) != null);
        PF_Feature selected = PF_EditorService.getInstance(activity).getSelectedFeature();
        assertEquals(feature.getCoordinate(), ((PF_MapFeature) selected).getCoordinate());
        // After a choice the map set always holds a point, even when search opened on a map with
        // none, as in the lat/lng test.
        assertTrue(PF_MapService.getInstance(activity).getMapSet().getPoints().iterator().hasNext());
        // The camera can only be read in getMapAsync's callback, so the target is stored in a
        // one-element array and polled until set. The Google map fragment sits inside the
        // content_frame fragment's child manager.
        LatLng[] camera = new LatLng[1];
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getChildFragmentManager().findFragmentById(R.id.mapView);
        map.getMapAsync(googleMap -> camera[0] = googleMap.getCameraPosition().target);
        AppTestSupport.waitFor("the camera", () -> camera[0] != null);
        assertEquals(feature.getCoordinate().latitude, camera[0].latitude, 1e-6);
        assertEquals(feature.getCoordinate().longitude, camera[0].longitude, 1e-6);
        return (PF_MapFeature) selected;
    }

    @Test
    public void featuresOfTheOpenMapAreFoundAndChosen() throws Exception {
        openSearch(new LatLng(-33.2, 151.3));
        // "shed" occurs only in the point's notes, so the feature search must look at notes as
        // well as names.
        List<String> rows = search("shed");
        PF_MapFeature chosen = choose(rows, "Water Tank");
        assertEquals("Water Tank", chosen.name);
    }

    @Test
    public void latLngInEachFormMovesTheMapThere() throws Exception {
        openSearch(null);
        // Each row holds a query, then its expected latitude and longitude. Space-separated
        // numbers are read as degrees, minutes and seconds: "-33 30 151 15" gives 33 + 30/60 =
        // 33.5, signed -33.5, and 151 + 15/60 = 151.25. "-0 30" must keep the minus on a zero
        // degree value to give -0.5. S and E may come before or after the number.
        String[][] forms = {
                {"-33.5 151.25", "-33.5", "151.25"},
                {"33.5 S 151.25 E", "-33.5", "151.25"},
                {"S 33.5 E 151.25", "-33.5", "151.25"},
                {"-33 30 151 15", "-33.5", "151.25"},
                {"S 33 30 E 151 15", "-33.5", "151.25"},
                {"33 30S 151 15E", "-33.5", "151.25"},
                {"-33 30 0 151 15 0", "-33.5", "151.25"},
                {"-33 5 151 15", "-33.0833333", "151.25"},
                {"-0 30 151 15", "-0.5", "151.25"},
                {"-0 30 0 151 15 0", "-0.5", "151.25"},
        };
        for (String[] form : forms) {
            List<String> rows = search(form[0]);
            // The Lat/Lng Reference row's item carries the parsed coordinate, and the query is the
            // failure message.
            PF_MapFeature feature = (PF_MapFeature) list().getAdapter().getItem(row(rows, "Lat/Lng Reference"));
            assertEquals(form[0], Double.parseDouble(form[1]), feature.getCoordinate().latitude, 1e-6);
            assertEquals(form[0], Double.parseDouble(form[2]), feature.getCoordinate().longitude, 1e-6);
        }
        // Choosing one parsed result also checks that it is selected and the camera moves to it.
        choose(search(forms[0][0]), "Lat/Lng Reference");
    }

    private static void near(LatLng expected, LatLng actual, double degrees) {
        assertEquals(expected.latitude, actual.latitude, degrees);
        assertEquals(expected.longitude, actual.longitude, degrees);
    }

    private LatLng coordinate(List<String> rows, String text) {
        return ((PF_MapFeature) list().getAdapter().getItem(row(rows, text))).getCoordinate();
    }

    /** Taps a suggestion: its example becomes the query and runs a full search. */
    private List<String> suggest(String label) throws Exception {
        // An empty query shows the suggestion adapter, whose row 0 is the "SEARCH SUGGESTIONS"
        // heading. Tapping a suggestion runs its example as a search, and the adapter switching to
        // results marks the end.
        assertTrue(list().getAdapter() instanceof PF_SearchSuggestionListAdapter);
        List<String> rows = rows();
        assertEquals("SEARCH SUGGESTIONS", rows.get(0));
        int position = row(rows, label);
        list().performItemClick(null, position, position);
        AppTestSupport.waitFor("results", () -> list().getAdapter() instanceof PF_SearchResultListAdapter);
        return rows();
    }

    @Test
    public void utmSuggestionSearchesTheGridReference() throws Exception {
        openSearch(null);
        List<String> rows = suggest("[UTM Zone] [Digraph] [Six Fig Grid Ref]");
        // With no user fix, the UTM example is expected within 0.002 degrees of the map's view
        // centre.
        LatLng centre = PF_MapService.getInstance(activity).getMapSet().getViewSettings().getViewCenter();
        near(centre, coordinate(rows, "6 Figure Reference"), 0.002);
        choose(rows, "6 Figure Reference");
    }

    @Test
    public void nztmReferencesAndGridRefsNearTheUser() throws Exception {
        LatLng wellington = new LatLng(-41.2865, 174.7762);
        // The user is at Wellington and the map has no point. The NZTM easting/northing example
        // lands within 0.0001 degrees of the user, and the six-figure reference within the looser
        // 0.002, since six figures carry less precision.
        openSearch(wellington, null);
        near(wellington, coordinate(suggest("[NZTM Easting] [Northing]"), "NZTM Reference"), 0.0001);
        // Clearing the query brings the suggestion list back for the second suggest call.
        query().setText("");
        List<String> rows = suggest("[Six Figure NZTM Grid Ref]");
        near(wellington, coordinate(rows, "NZTM 6 Figure Reference"), 0.002);
        choose(rows, "NZTM 6 Figure Reference");
    }

    @Test
    public void romerReferenceInQuebec() throws Exception {
        LatLng quebec = new LatLng(46.81, -71.21);
        openSearch(quebec, quebec);
        // The app's own PF_Romer turns the point into a reference, so searching that text checks
        // the round trip back to near the point.
        String reference = com.brivero.firemapper.component.romer.PF_Romer.fromLatLng(quebec).gridRefString();
        List<String> rows = search(reference);
        near(quebec, coordinate(rows, "Quadrillage Romer"), 0.002);
        choose(rows, "Quadrillage Romer");
    }

    @Test
    public void addressAtTheCentreIsSuggestedOnceLookedUp() throws Exception {
        // An address with only a text line, returned by the shadow's reverse lookup of the map
        // centre.
        Address place = new Address(Locale.US);
        place.setAddressLine(0, "12 Water Street, Newcastle");
        ShadowPlaces.places.add(place);
        openSearch(null);
        // opening search looks the centre's address up; once it is known, search offers it
        AppTestSupport.waitFor("the address suggestion", () -> {
            root.findViewById(R.id.bClose).performClick();
            AppTestSupport.idle();
            root.findViewById(R.id.search_button).performClick();
            AppTestSupport.idle();
            for (int i = 1; i < list().getAdapter().getCount(); i++) {
                PF_SearchSuggestion suggestion = (PF_SearchSuggestion) list().getAdapter().getItem(i);
                if (suggestion.searchType().equals("Place or Street Address")
                        && suggestion.example().equals("12 Water Street, Newcastle")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void addressesOnlyOnAFullSearchAndChosenOneJoinsTheMap() throws Exception {
        // This address has coordinates near the user, so choosing it can place it on the map.
        Address place = new Address(Locale.US);
        place.setAddressLine(0, "12 Water Street, Newcastle");
        place.setLatitude(-33.25);
        place.setLongitude(151.35);
        ShadowPlaces.places.add(place);
        openSearch(new LatLng(-33.2, 151.3));

        // typing runs a quick search: the map's own features, no geocoder
        query().setText("Water");
        // A heading plus one row, the Water Tank point. The shadow was never asked, so typing
        // alone did not geocode.
        assertEquals(1, rows().size() - 1);
        assertTrue(ShadowPlaces.asked.isEmpty());

        // a trailing space runs a full one
        query().setText("Water ");
        // Waits until the geocoder was asked and the list has more than the heading and the point.
        AppTestSupport.waitFor("addresses", () -> !ShadowPlaces.asked.isEmpty() && list().getAdapter().getCount() > 2);
        List<String> rows = rows();
        // The row above the address is the "Places and Addresses" heading.
        assertTrue(rows.toString(), rows.get(row(rows, "12 Water Street") - 1).startsWith("Places and Addresses"));
        LatLng centre = PF_MapService.getInstance(activity).getMapSet().getViewSettings().getViewCenter();
        // The name lookup's latitude bounds enclose the view centre, so the lookup is confined to
        // a box around the map.
        assertTrue(ShadowPlaces.bounds[0] < centre.latitude && centre.latitude < ShadowPlaces.bounds[2]);
        choose(rows, "12 Water Street");
        // The chosen address joins the map as a second point, next to Water Tank.
        assertEquals(2, PF_MapService.getInstance(activity).getMapSet().getPointCount());
    }
}
