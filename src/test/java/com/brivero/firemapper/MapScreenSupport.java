/*
 * Static helpers that the maps list and map screen tests use to act on MainActivity's views by
 * touch and click, and to read back what is shown. View lookups walk the tree from the decor view
 * or from a page. Gestures are MotionEvents dispatched straight to a view, with the main looper's
 * clock moved forward for holds. The dialog helpers work on the latest AlertDialog through
 * Robolectric's shadows, and map bar buttons are addressed by their child index on map_bar.
 */
package com.brivero.firemapper;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** What the maps list and map screen tests do as a user: type, tap, long-press, read the screen. */
public final class MapScreenSupport {
    /** The map bar's buttons, in their order on the bar (the camera button at 1 is hidden). */
    public static final int MENU = 0, MAP_TYPE = 2, FIT = 3, MY_LOCATION = 4, PROPERTIES = 5;

    /**
     * No instances; the class only holds static helpers.
     */
    private MapScreenSupport() {
    }

    public static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The first view of the type under the given view, or null. */
    public static <T> T find(View view, Class<T> type) {
        // Depth first, with the view itself checked before its children, so the match nearest the
        // top of the leftmost branch wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown view with exactly this text under the given view, or null. */
    public static View findText(View view, String text) {
        // A view that is INVISIBLE or GONE hides its whole subtree here. The text must match
        // exactly, with no trimming or case folding.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The private or the shared maps page of the main menu. */
    public static View page(MainActivity activity, boolean shared) {
        ViewGroup pager = root(activity).findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Only the shared page contains ssMapListStatus, so its presence tells the two apart;
            // with shared false, the page without it is returned. If no page matches, the test
            // fails.
            if ((page.findViewById(R.id.ssMapListStatus) != null) == shared) return page;
        }
        throw new AssertionError("no " + (shared ? "shared" : "private") + " maps page");
    }

    /** Types the name into the page's header and presses Create. */
    public static void createMap(View page, String name) {
        ((EditText) page.findViewById(R.id.etMapName)).setText(name);
        // The name is set before the click so that the header has it when Create is pressed.
        page.findViewById(R.id.bCreateMap).performClick();
        AppTestSupport.idle();
    }

    /** Waits until the map screen is up and the map has been handed to its parts. */
    public static void waitForMap(MainActivity activity) throws InterruptedException {
        // The message bar is only looked up by id, so the wait ends as soon as it exists, even
        // while it is hidden.
        AppTestSupport.waitFor("the map screen", () -> root(activity).findViewById(R.id.messageTextView) != null);
    }

    public static GoogleMap googleMap(MainActivity activity) {
        Fragment mapFragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SupportMapFragment fragment = (SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.mapView);
        // A one-element array lets the callback store the map. The callback runs only once the
        // main looper is idled, and the assertion fails if it has not been delivered by then.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        AppTestSupport.idle();
        assertNotNull(map[0]);
        return map[0];
    }

    /** Touches a view down and up where it is, as a finger does. */
    public static void press(View view) {
        // The touch is at the view's centre, with no hold and the same start and end, so no move
        // events are sent.
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f, 0);
    }

    /** Presses a map bar button; returns the message shown while it was held down. */
    public static String pressMapButton(MainActivity activity, int index) {
        // Down and up are sent at the button's local point (5, 5), with the up 50 ms after the
        // down. The message is read between them and is null when the bar is hidden at that
        // moment.
        View button = ((ViewGroup) root(activity).findViewById(R.id.map_bar)).getChildAt(index);
        long time = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppTestSupport.idle();
        String held = message(activity);
        button.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppTestSupport.idle();
        return held;
    }

    /** The message bar's text, or null when it is hidden. */
    public static String message(MainActivity activity) {
        TextView text = root(activity).findViewById(R.id.messageTextView);
        // Null both when the bar is not in the window and when it is not shown.
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    /** Holds a finger on the map at (x, y) until it counts as a long press. */
    public static void longPressMap(MainActivity activity, float x, float y) {
        // The looper is held for 1000 ms between down and up.
        touch(mapView(activity), x, y, x, y, 1000);
    }

    /** Drags the map with one finger. */
    public static void dragMap(MainActivity activity, float fromX, float fromY, float toX, float toY) {
        touch(mapView(activity), fromX, fromY, toX, toY, 0);
    }

    private static View mapView(MainActivity activity) {
        // Events go to the first child of the mapView container rather than to the container
        // itself.
        return ((ViewGroup) root(activity).findViewById(R.id.mapView)).getChildAt(0);
    }

    private static void touch(View view, float x, float y, float toX, float toY, long holdMillis) {
        // Sends a down, moves the looper's clock forward by the hold, then sends up to five moves,
        // and finally an up at the end point stamped 50 ms later. From (160, 200) to (60, 100) the
        // moves land on (140, 180), (120, 160) and so on to (60, 100). When the start equals the
        // end, no moves are sent.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        for (int step = 1; step <= 5 && (toX != x || toY != y); step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 5, y + (toY - y) * step / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        AppTestSupport.idle();
    }

    /** Waits for the page's list to show the map and returns its row. */
    public static View mapRow(View page, String title) throws InterruptedException {
        // After the wait, the text view is climbed through its parents until the parent is a
        // ListView, because the row is the list's direct child. With no ListView above it, the
        // climb fails.
        AppTestSupport.waitFor("the row of " + title, () -> findText(page, title) != null);
        View row = findText(page, title);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        return row;
    }

    public static void tapRow(View row) {
        ListView list = (ListView) row.getParent();
        // The position comes from the row view, and performItemClick passes the adapter's id for
        // that position to the list's item click listener.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppTestSupport.idle();
    }

    /** The dialog on top, e.g. the one a long press opened. */
    public static AlertDialog dialog() {
        // The most recent dialog Robolectric recorded, cast to AlertDialog; any other kind of
        // dialog makes the cast throw.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The items of the dialog's list, as the user reads them. */
    public static String items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        StringBuilder items = new StringBuilder();
        // Each item's toString is joined with ", ", so items A and B read "A, B".
        for (int i = 0; i < list.getCount(); i++) items.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
        return items.toString();
    }

    /** Picks an item of the dialog's list by its label. */
    public static void choose(AlertDialog dialog, String item) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The first item whose toString equals the label is clicked by position through the
            // list's shadow; if none matches, the test fails with the full list of items.
            if (item.equals(list.getItemAtPosition(i).toString())) {
                Shadows.shadowOf(list).performItemClick(i);
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError(item + " is not in " + items(dialog));
    }
}
