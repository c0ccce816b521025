/*
 * Helpers that drive MainActivity through its views as a user would, and build the byte payloads
 * fed to the app's track receivers. A map bar button is found by pressing each child in turn and
 * reading the message bar, so lookups depend on idle() letting that message appear. The packet
 * builders produce framed GDL90 reports and fixed-size nearby-device packets. send() delivers them
 * over UDP loopback, several in one datagram if given.
 */
package com.brivero.firemapper.tracks;

import static com.brivero.firemapper.AppTestSupport.idle;
import static com.brivero.firemapper.AppTestSupport.waitFor;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Reaching an open map as the user does, and its controls, for the location and track tests. */
final class OnMap {

    /**
     * Only static helpers; never instantiated.
     */
    private OnMap() {
    }

    /**
     * Adds a location_sharing block to the config, its test token encrypted by the scheme
     * PF_LocationSharing reads it with.
     */
    static JsonObject withLocationSharing(JsonObject config) throws Exception {
        // The url is both stored in the block and hashed into the key, so changing it changes the
        // encrypted token.
        String url = "https://127.0.0.1/arcgis/rest/services/Tracks/FeatureServer/";
        // SHA-256 gives 32 bytes, so the cipher runs as AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest((url + "TOKEN_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs a 16-byte IV, and the IV string's bytes are that length; the key, IV and mode
        // must match those the reader decrypts with.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("IV_PLACEHOLDER_1".getBytes()));
        JsonObject sharing = new JsonObject();
        sharing.addProperty("url", url);
        // Base64 output has no padding and no line breaks, so the reader must accept that form.
        sharing.addProperty("token", Base64.encodeToString(cipher.doFinal("test-token".getBytes(StandardCharsets.UTF_8)), Base64.NO_PADDING | Base64.NO_WRAP));
        config.add("location_sharing", sharing);
        return config;
    }

    /** Types a map name on the private maps page and creates the map, which opens it. */
    static void createMap(MainActivity activity, String name) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.etMapName)).setText(name);
        activity.findViewById(R.id.bCreateMap).performClick();
        // Waits until the bar has children as well as existing, because button() searches those
        // children.
        waitFor("the map", () -> activity.findViewById(R.id.map_bar) != null && ((ViewGroup) activity.findViewById(R.id.map_bar)).getChildCount() > 0);
    }

    /** The map bar button whose press shows the given text in the message bar. */
    static View mapButton(MainActivity activity, String text) {
        return button(activity, R.id.map_bar, text);
    }

    /** The button on the map bar or the feature bar whose press shows the given text. */
    static View button(MainActivity activity, int barId, String text) {
        // Children are tried in order, and the first whose press shows a message starting with
        // text is returned.
        ViewGroup bar = activity.findViewById(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            long now = SystemClock.uptimeMillis();
            // A touch is begun and then cancelled rather than released, so no click is performed;
            // only what the press itself shows reaches the message bar.
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            idle();
            if (message(activity).startsWith(text)) {
                return button;
            }
        }
        // Reached when no child's press showed the text.
        throw new AssertionError("no map button " + text);
    }

    static String message(MainActivity activity) {
        TextView view = activity.findViewById(R.id.messageTextView);
        // An absent message view reads as empty, so the startsWith check in button() fails instead
        // of throwing.
        return view == null ? "" : String.valueOf(view.getText());
    }

    static GoogleMap googleMap(MainActivity activity) {
        // A one-element array lets the callback set the result; idle() runs the callback, and null
        // comes back if it has not run by then.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment(activity).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** Taps the map view where the given position is on screen. */
    static void tap(MainActivity activity, LatLng position) {
        // The projection turns the position into pixels inside the map view, which the touch
        // events below use as their coordinates.
        Point point = googleMap(activity).getProjection().toScreenLocation(position);
        View view = mapFragment(activity).getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        // The release comes 50 ms after the press, so the pair reads as a short tap at one point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle();
    }

    private static SupportMapFragment mapFragment(MainActivity activity) {
        // The map fragment is a child of the fragment in content_frame, so it is looked up through
        // that fragment's child manager.
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().findFragmentById(R.id.mapView);
    }

    /** The texts shown under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Pre-order: a view's own text comes before its children's, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A GDL90 heartbeat frame. */
    static byte[] heartbeat() {
        // A seven-byte message, framed by frame().
        return frame(new byte[]{0, (byte) 0x81, 0, 0, 0, 0, 0});
    }

    /**
     * A GDL90 ownship (10) or traffic (20) report: position, NACp, ground speed in knots, track in
     * degrees, emitter category and callsign.
     */
    static byte[] report(int id, int icao, double lat, double lng, int nacp, int knots, int track, int emitter, String callsign) {
        // 28 bytes; fields not set here stay zero, such as m[1], m[16] and m[27].
        byte[] m = new byte[28];
        m[0] = (byte) id;
        m[2] = (byte) (icao >> 16);
        m[3] = (byte) (icao >> 8);
        m[4] = (byte) icao;
        // Degrees scaled to 24 bits, 180/2^23 degrees per unit. For example, -33.1 gives
        // round(-33.1 × 46603.38) = -1542572, and the shifts below keep its low 24
        // two's-complement bits.
        int la = (int) Math.round(lat * 0x800000 / 180.0);
        int lo = (int) Math.round(lng * 0x800000 / 180.0);
        m[5] = (byte) (la >> 16);
        m[6] = (byte) (la >> 8);
        m[7] = (byte) la;
        m[8] = (byte) (lo >> 16);
        m[9] = (byte) (lo >> 8);
        m[10] = (byte) lo;
        // A fixed altitude value of 80. Its 12 bits are split so that m[11] = 80 >> 4 = 5 and the
        // high nibble of m[12] is 0.
        int altitude = (1000 + 1000) / 25;
        m[11] = (byte) (altitude >> 4);
        m[12] = (byte) ((altitude << 4) | 0x09);
        // NACp goes in the low bits, with the top bit set.
        m[13] = (byte) (0x80 | nacp);
        // Speed is 12 bits over two bytes. For 120 knots, m[14] = 7 and the high nibble of m[15]
        // is 8 (byte 0x80).
        m[14] = (byte) (knots >> 4);
        m[15] = (byte) (knots << 4);
        // Track in 256ths of a circle, so 90 degrees becomes 64.
        m[17] = (byte) Math.round(track * 256 / 360.0);
        m[18] = (byte) emitter;
        // Padded with spaces to at least 8 characters, and only the first 8 bytes are copied, so a
        // longer callsign is cut. "\0" becomes a NUL followed by seven spaces.
        byte[] name = String.format("%-8s", callsign).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, m, 19, 8);
        return frame(m);
    }

    /** Flags, byte stuffing and a CRC slot (the app does not check it). */
    private static byte[] frame(byte[] message) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // 0x7E flags open and close the frame. Inside it, a flag or escape byte is sent as 0x7D
        // followed by the byte XOR 0x20, so 0x7E becomes 7D 5E.
        out.write(0x7E);
        for (byte b : message) {
            if (b == 0x7E || b == 0x7D) {
                out.write(0x7D);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        // Two zero bytes fill the CRC place. They need no escaping.
        out.write(0);
        out.write(0);
        out.write(0x7E);
        return out.toByteArray();
    }

    /** Sends one datagram to a UDP port on loopback. */
    static void send(int port, byte[]... parts) throws Exception {
        // Parts are concatenated, so several frames arrive in a single datagram.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        byte[] data = out.toByteArray();
        // An unbound socket sends the packet and is closed by the try block.
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            socket.send(new java.net.DatagramPacket(data, data.length, java.net.InetAddress.getLoopbackAddress(), port));
        }
    }

    /** A 597-byte nearby-device track packet as PF_TrackDecoder reads it. */
    static byte[] trackPacket(int trackID, int category, double lat, double lng, long updated, long stale, long expires,
                              String first, String last, String phone, int deviceID) {
        // Bytes not written stay zero, and ByteBuffer writes multi-byte values big-endian.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(597);
        // Relative writes fill the header in order: three header bytes, the track ID at 3, a zero
        // at 7, the category at 8, the latitude and longitude floats at 9 and 13, two shorts and a
        // byte, then the updated, stale and expiry times as longs starting at 22.
        b.put(new byte[]{0x42, (byte) 0xD2, (byte) 0xA6}).putInt(trackID).put((byte) 0).put((byte) category)
                .putFloat((float) lat).putFloat((float) lng).putShort((short) 5).putShort((short) 100).put((byte) 1)
                .putLong(updated).putLong(stale).putLong(expires);
        // Strings and the device ID use absolute offsets, so they do not move the buffer position.
        string(b, 102, first);
        string(b, 133, last);
        b.putInt(351, deviceID);
        string(b, 521, phone);
        return b.array();
    }

    private static void string(java.nio.ByteBuffer b, int index, String value) {
        // Each string is one length byte at index, then its ISO-8859-1 bytes.
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        b.put(index, (byte) bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            b.put(index + 1 + i, bytes[i]);
        }
    }

    /** The first view of the given class under the view, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        // Unlike collect(), only the match itself must be VISIBLE; hidden groups are still
        // searched. The first match in pre-order wins.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Visibility is ignored here, so hidden views are returned too.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
