/*
 * Helpers shared by the server tests. startServer opens a local feature server that requires
 * TOKEN. server and config build the sign-in config entries, with the token encrypted in the form
 * the app reads. The remaining helpers drive the UI through the root view from MapScreenSupport:
 * creating or importing a map, tapping the map, pressing bar buttons, searching and exporting.
 * They wait for results with AppTestSupport.waitFor and read screens with texts and shows. The UI
 * helpers assume the screen they need is already showing, and a missing view id ends in a
 * NullPointerException.
 */
package com.brivero.firemapper.servers;

import static com.brivero.firemapper.MapScreenSupport.googleMap;
import static com.brivero.firemapper.MapScreenSupport.root;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.ImportTest;
import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.stubserver.FeatureServerStub;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** What the tests against the organisation's servers share: the stand-in, configs pointing at it, the map. */
final class ServerTestSupport {

    /**
     * Both startServer and the config entries use this value, so a request only passes when the
     * app has decrypted the same token.
     */
    static final String TOKEN = "test-token-1";

    private ServerTestSupport() {
    }

    /** Starts the stand-in; requests must carry the test token. */
    static FeatureServerStub startServer() throws Exception {
        FeatureServerStub server = FeatureServerStub.start(new File("target/stub-server"));
        server.acceptToken(TOKEN);
        return server;
    }

    /** {"url": url, "token": the token encrypted by the config's scheme for this url} */
    static JsonObject server(String url, String token) throws Exception {
        // The AES key is the SHA-256 digest of the url plus a fixed suffix, so it is 32 bytes
        // (AES-256) and differs for every url. The app has to derive the same key from the url it
        // is given.
        byte[] key = MessageDigest.getInstance("SHA-256").digest((url + "TOKEN_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs a 16-byte IV, so the IV text must stay exactly 16 ASCII characters or init
        // throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("IV_PLACEHOLDER_1".getBytes(StandardCharsets.US_ASCII)));
        JsonObject json = new JsonObject();
        json.addProperty("url", url);
        // PKCS5 padding rounds up to whole 16-byte blocks, and the Base64 text has its trailing
        // '=' removed. For example, the 12-byte TOKEN becomes one 16-byte block, which encodes to
        // 22 characters instead of 24.
        json.addProperty("token", Base64.getEncoder().withoutPadding().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8))));
        return json;
    }

    /** The default config with new maps centred on (-33.1, 151.1) */
    static JsonObject config() throws Exception {
        JsonObject config = AppTestSupport.defaultConfig();
        config.add("default_extents", JsonParser.parseString(
                "{\"min_lat\":-33.2,\"max_lat\":-33.0,\"min_lng\":151.0,\"max_lng\":151.2}"));
        return config;
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static JsonObject point(double lat, double lng, String attributes) {
        return json("{\"attributes\":" + attributes + ",\"geometry\":{\"x\":" + lng + ",\"y\":" + lat + "}}");
    }

    /** Starts the app and creates a map from the main menu's first page; waits for the map screen. */
    static MainActivity openNewMap(String name) throws Exception {
        MainActivity activity = AppTestSupport.start().get();
        openMap(activity, name);
        return activity;
    }

    /** Creates a map from the main menu's first page; waits for the map screen. */
    static void openMap(MainActivity activity, String name) throws Exception {
        // findViewById returns the first match in the window, and getRootView goes back up to the
        // window root. The map name field found again there is therefore the first one, which is
        // how the main menu's first page is chosen.
        View page = root(activity).findViewById(R.id.etMapName).getRootView();
        ((EditText) page.findViewById(R.id.etMapName)).setText(name);
        page.findViewById(R.id.bCreateMap).performClick();
        AppTestSupport.waitFor("the map screen", () -> root(activity).findViewById(R.id.messageTextView) != null);
    }

    /** Imports a KMZ holding the line "Fire Edge" and the photo "Water Tank" and opens its map. */
    static MainActivity openImportedKmz() throws Exception {
        ((AlertDialog) ImportTest.importFile("Ridge_Fire.kmz", ImportTest.kmz(new ByteArrayOutputStream())))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity activity = ImportTest.activity;
        AppTestSupport.waitFor("the map", () -> root(activity).findViewById(R.id.map_bar) != null);
        return activity;
    }

    /** Taps the map where the place is on screen. */
    static void tapMap(MainActivity activity, LatLng place) {
        // The projection turns the LatLng into pixel coordinates, which the touch events then use
        // on the map view's first child.
        android.graphics.Point at = googleMap(activity).getProjection().toScreenLocation(place);
        View view = ((ViewGroup) root(activity).findViewById(R.id.mapView)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // Up comes 50 ms after down, which keeps the pair a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Idling the main looper for 400 ms runs any callbacks posted within that delay before the
        // caller checks the result.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Presses a map bar button (0 menu, 2 map type, 5 properties) and returns the message then shown. */
    static String pressMapButton(MainActivity activity, int index) {
        View button = ((ViewGroup) root(activity).findViewById(R.id.map_bar)).getChildAt(index);
        long time = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The touch is at (5, 5) in the button's own coordinates, so any button at least 6 pixels
        // square receives it.
        button.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppTestSupport.idle();
        TextView text = root(activity).findViewById(R.id.messageTextView);
        // Returns null when no message view exists or it is hidden, so a caller can tell that no
        // message appeared.
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    /** Opens search from the map, types the text and presses the keyboard's search key; the rows' texts. */
    static List<String> search(MainActivity activity, String text) throws Exception {
        root(activity).findViewById(R.id.search_button).performClick();
        AppTestSupport.idle();
        EditText query = root(activity).findViewById(R.id.etSearchText);
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = root(activity).findViewById(R.id.lvResults);
        // The wait ends at the first non-empty result, so rows that arrive later are not included.
        AppTestSupport.waitFor("results", () -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row, so rows scrolled off screen are
            // read as well.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static String texts(View view) {
        // Any TextView, including buttons and edit fields, gives only its own text. A group joins
        // each child's text followed by one space, and any other view gives "". A string
        // containing '\n' can therefore only match text held inside a single TextView.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return text.toString();
    }

    /** Whether a shown view has exactly this text. */
    static boolean shows(View view, String text) {
        // An invisible or gone view hides its whole subtree, even if its children are set visible.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** From the map properties: Export, then the action with this name */
    static void exportAction(MainActivity activity, String name) {
        root(activity).findViewById(R.id.bExportMap).performClick();
        AppTestSupport.idle();
        ListView actions = root(activity).findViewById(R.id.lvActionList);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // Every row whose text contains the name is clicked, not only the first. When no row
            // matches, nothing is clicked and no error is raised.
            if (texts(actions.getAdapter().getView(i, null, actions)).contains(name)) {
                actions.performItemClick(null, i, i);
            }
        }
        AppTestSupport.idle();
    }

    /** The button of the bar whose touch shows this text (touched down, then cancelled) */
    static View barButton(MainActivity activity, int bar, String text) {
        ViewGroup buttons = root(activity).findViewById(bar);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            long time = SystemClock.uptimeMillis();
            buttons.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // Cancelling instead of lifting the touch shows the button's message without clicking
            // it.
            buttons.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 5, 5, 0));
            AppTestSupport.idle();
            // texts(null) gives "", so a bar with no message view never matches unless text is
            // empty.
            if (texts(root(activity).findViewById(R.id.messageTextView)).equals(text)) return buttons.getChildAt(i);
        }
        // Reached only when no button's message equals the text, after every button has been
        // touched once.
        throw new AssertionError("no button " + text);
    }
}
