/*
 * Base for map tests that open a new private map and then act on it through real touch events sent
 * to the window's decor view. openNewMap must run first, because it sets activity, which every
 * other helper reads, and it waits until the map view exists. map() and screen() turn places into
 * window pixels through the GoogleMap projection. tap, longPress, drag and pinch replay gestures
 * while moving the main looper's clock forward. save, chooseOnToolbar and pressButton work the
 * editor and the bars, and message, infoRows and texts read the screen back.
 */
package com.brivero.firemapper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.firemapper.component.toolbar.view.ToolbarButtonView;
import com.brivero.pocketfire.view.PF_Button;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs on an open map: a new private map made from the maps list header, touched through the map
 * view and the controls on screen as a user would.
 */
public abstract class MapJobTest {
    /** One symbol set the toolbar shows in full: points, lines and areas by code. */
    static final String SYMBOLS = "[{'name':'Test','priority':0,'default':true,"
            + "'points':[9,76,72,63],'lines':[5,7,31],'areas':[300]}]";

    /**
     * Null until openNewMap has started the activity.
     */
    protected MainActivity activity;
    /**
     * Written by the getMapAsync callback in map(), which waits until it is no longer null.
     */
    private GoogleMap map;
    /**
     * Set on each single-finger ACTION_DOWN and reused by the MOVE and UP events that follow, so
     * that they all belong to one gesture.
     */
    private long downTime;

    @Before
    public void setUpApp() throws Exception {
        AppTestSupport.reset();
        // The permissions are granted after the reset and before any test starts the activity.
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Signs in, starts the app and creates a map from the private maps header, which opens it. */
    protected void openNewMap(String... features) throws Exception {
        JsonObject config = AppTestSupport.defaultConfig();
        // Gson's JsonParser.parseString reads leniently, which is what lets the single-quoted
        // SYMBOLS text parse as a JSON array.
        config.add("symbols", JsonParser.parseString(SYMBOLS));
        AppTestSupport.signIn(config, features);
        activity = AppTestSupport.start().get();
        // The first bCreateMap found anywhere in the activity is clicked. The wait then polls
        // until mapView exists, and map() waits for its GoogleMap.
        activity.findViewById(R.id.bCreateMap).performClick();
        AppTestSupport.waitFor("the map", () -> activity.findViewById(R.id.mapView) != null);
        map();
    }

    /** The map of the map view on screen now (a new one each time the map screen is shown again). */
    protected GoogleMap map() throws InterruptedException {
        // Cleared first so that the wait below is satisfied only by this fragment's callback, not
        // by a map left over from an earlier screen.
        map = null;
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getChildFragmentManager().findFragmentById(R.id.mapView);
        fragment.getMapAsync(googleMap -> map = googleMap);
        AppTestSupport.waitFor("the map view's map", () -> map != null);
        return map;
    }

    protected PF_MapSet mapSet() {
        return PF_MapService.getInstance(activity).getMapSet();
    }

    /** Presses the editor's save button and waits for the map to hold the shape, which it writes on a worker thread. */
    protected void save() throws InterruptedException {
        // The version total before the click is the baseline. For example, two features at
        // versions 1 and 2 sum to 3; a save that raises one of them to 3 makes the sum 4, and the
        // wait ends.
        long before = versions();
        activity.findViewById(R.id.save_button).performClick();
        AppTestSupport.waitFor("the saved shape", () -> versions() > before);
    }

    /** Grows with each feature added and each version saved. */
    private long versions() {
        // A new feature adds its own version and a saved edit raises one term, so either one makes
        // the sum grow; the wait in save() depends on no version ever going down.
        long sum = 0;
        for (PF_MapFeature feature : mapSet().getFeatures()) {
            sum += feature.version;
        }
        return sum;
    }

    protected static <T> List<T> list(Iterable<T> items) {
        // Copies the iterable into a list so that tests can index it, count it and compare it.
        List<T> list = new ArrayList<>();
        items.forEach(list::add);
        return list;
    }

    /** Where a place is on the screen. */
    protected Point screen(LatLng latLng) throws InterruptedException {
        // toScreenLocation gives pixels within the map view. Adding the view's position in the
        // window turns them into the window coordinates that touch() sends to the decor view; for
        // example (120, 80) in a view placed at (0, 150) becomes (120, 230). Each call goes
        // through map() again and waits for its callback.
        Point point = map().getProjection().toScreenLocation(latLng);
        int[] origin = new int[2];
        activity.findViewById(R.id.mapView).getLocationInWindow(origin);
        return new Point(point.x + origin[0], point.y + origin[1]);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // The event times come from SystemClock.uptimeMillis, which the looper idling below moves
        // forward. Each event is recycled once it has been dispatched, because obtain draws from a
        // shared pool.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private void press(float x, float y, long millis) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The main looper is moved forward by the hold time while the finger is down, so callbacks
        // delayed from the down run only when the hold is long enough. That is the only difference
        // between tap's 50 ms and longPress's 1000 ms.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, x, y);
        AppTestSupport.idle();
    }

    protected void tap(float x, float y) {
        press(x, y, 50);
    }

    protected void longPress(float x, float y) {
        press(x, y, 1000);
    }

    /** A finger put down on the first point and drawn through the others in small steps. */
    protected void drag(Point... points) {
        // Needs at least one point. Each segment is cut into ten moves 10 ms apart; with floats,
        // step 3 of (0, 0) to (100, 50) lands on (30, 15).
        touch(MotionEvent.ACTION_DOWN, points[0].x, points[0].y);
        for (int i = 1; i < points.length; i++) {
            for (int step = 1; step <= 10; step++) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                touch(MotionEvent.ACTION_MOVE, points[i - 1].x + (points[i].x - points[i - 1].x) * step / 10f,
                        points[i - 1].y + (points[i].y - points[i - 1].y) * step / 10f);
            }
        }
        Point last = points[points.length - 1];
        touch(MotionEvent.ACTION_UP, last.x, last.y);
        AppTestSupport.idle();
    }

    /** Two fingers on the map moving from spread apart to spread apart, centred on x, y. */
    protected void pinch(float x, float y, float fromSpread, float toSpread) {
        // Both fingers share one down time. The second finger's POINTER_DOWN and POINTER_UP carry
        // pointer index 1 in the action's index bits. Finger 0 sits at x - spread/2 and finger 1
        // at x + spread/2, so x 200 with spread 100 puts them at 150 and 250. The spread is
        // stepped over ten moves, and the closing UP has only finger 0, placed at x - toSpread/2.
        long down = SystemClock.uptimeMillis();
        pinchEvent(down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpread);
        pinchEvent(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, fromSpread);
        for (int step = 1; step <= 10; step++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            pinchEvent(down, MotionEvent.ACTION_MOVE, 2, x, y, fromSpread + (toSpread - fromSpread) * step / 10);
        }
        pinchEvent(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, toSpread);
        pinchEvent(down, MotionEvent.ACTION_UP, 1, x, y, toSpread);
        AppTestSupport.idle();
    }

    private void pinchEvent(long down, int action, int count, float x, float y, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -spread : spread) / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the coordinates are metaState and buttonState 0, x and y precision
        // 1, then deviceId, edgeFlags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the toolbar button of the type. */
    protected void chooseOnToolbar(PF_MapFeatureType type) {
        // Walks the whole window breadth first and clicks the first shown toolbar button whose
        // type is the very same object as the one given; if there is none, the test fails.
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof ToolbarButtonView && view.isShown() && ((ToolbarButtonView) view).getType() == type) {
                view.performClick();
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no toolbar button for " + type);
    }

    /**
     * Presses the button of the bar (the feature bar or the map bar) that tells the text, as a
     * user finds it: a press shows the button's text in the message bar.
     */
    protected void pressButton(int bar, String text) {
        // Each shown PF_Button gets a DOWN and then a CANCEL at its local point (1, 1), which
        // shows its text in the message bar without clicking it. Every message is recorded so that
        // a miss reports all the texts it found. Only the button whose message equals the text
        // gets a real click.
        List<String> seen = new ArrayList<>();
        for (View button : views(activity.findViewById(bar))) {
            if (!(button instanceof PF_Button) || !button.isShown()) {
                continue;
            }
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
            button.dispatchTouchEvent(down);
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0);
            button.dispatchTouchEvent(cancel);
            AppTestSupport.idle();
            seen.add(message());
            if (text.equals(message())) {
                button.performClick();
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no button '" + text + "' in " + seen);
    }

    /** Feeds a fix to the device's GPS provider. */
    protected void gpsFix(double latitude, double longitude, float accuracy) {
        // Goes through the shared support helper with the GPS provider name, so the fix arrives as
        // if it came from the device's GPS.
        AppTestSupport.simulateLocation(LocationManager.GPS_PROVIDER, latitude, longitude, accuracy);
    }

    /** The message the map shows at its foot. */
    protected String message() {
        // Throws if the map screen's message bar is not in the activity.
        return ((TextView) activity.findViewById(R.id.messageTextView)).getText().toString();
    }

    /** The rows of the feature info screen's list, fields as "name: value". */
    protected List<String> infoRows() {
        // Reads the list's adapter rather than its row views, so rows that are off screen count
        // too. PF_Field items become "name: value", for example "Type: Hydrant"; PF_Section items
        // become their name, and any other item is skipped.
        ListView listView = activity.findViewById(R.id.lvFields);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            if (item instanceof PF_Field) {
                rows.add(((PF_Field) item).name + ": " + ((PF_Field) item).value);
            } else if (item instanceof PF_Section) {
                rows.add(((PF_Section) item).getSectionName());
            }
        }
        return rows;
    }

    /** Every visible text on screen. */
    protected List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            // Buttons and edit fields are TextViews as well, so their labels and contents are
            // included, in breadth-first order, with empty texts left out.
            if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    protected static List<View> views(View root) {
        // Breadth first: the list grows while the index loop walks it, so the children of each
        // group are appended and visited later. The order is the root, then its children, then
        // their children.
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }
}
