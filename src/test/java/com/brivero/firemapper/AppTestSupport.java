/*
 * Shared setup for Robolectric tests of the app. reset() clears the singleton instances and the
 * static component and FileProvider state, so each test starts as a new process would. signIn()
 * installs an organisation config with chosen app features, and start() launches MainActivity.
 * idle(), waitFor() and simulateLocation() drive the main looper, including work that finishes on
 * other threads, and blockInternet() makes every non-loopback connection fail and records it.
 * Tests call reset() first, then sign in, then start or otherwise open the app.
 */
package com.brivero.firemapper;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the job tests share: a fresh app, the organisation config a sign-in hands on, the start. */
public final class AppTestSupport {

    /**
     * Classes whose static fields of their own type are cleared by reset(); each name must load
     * with Class.forName, or reset() throws.
     */
    private static final String[] SINGLETONS = {
            "com.brivero.pocketfire.profile.PF_Profile",
            "com.brivero.firemapper.component.editor.PF_EditorService",
            "com.brivero.firemapper.component.delete_button.PF_DeleteService",
            "com.brivero.firemapper.component.toolbar.PF_ToolbarService",
            "com.brivero.firemapper.component.export.PF_ExportService",
            "com.brivero.firemapper.component.organisation.PF_OrganisationService",
            "com.brivero.firemapper.component.upload.PF_UploadService",
            "com.brivero.firemapper.component.location.PF_LocationService",
            "com.brivero.firemapper.component.recording.PF_RecordingService",
            "com.brivero.firemapper.component.my_track.PF_MyTrackService",
            "com.brivero.firemapper.component.tracks.PF_TracksService",
            "com.brivero.firemapper.component.map.PF_MapService",
            "com.brivero.firemapper.component.maps.PF_MapsService",
            "com.brivero.firemapper.component.importer.PF_ImportService",
            "com.brivero.firemapper.component.download.PF_DownloadService",
            "com.brivero.firemapper.component.layer.PF_LayerService",
    };

    private AppTestSupport() {
    }

    /**
     * Forgets the services and components a previous test in this JVM left behind, as a new
     * process would start.
     */
    public static void reset() throws Exception {
        // Only static fields typed as the class itself are nulled, which drops the held instance
        // so the next getInstance-style access builds a fresh one.
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The components array is static and is refilled in place rather than swapped, so anything
        // already holding the array sees the new components. Each slot must be non-null and its
        // class must have a no-argument constructor.
        Field field = PF_ComponentManager.class.getDeclaredField("components");
        field.setAccessible(true);
        PF_Component[] components = (PF_Component[]) field.get(null);
        for (int i = 0; i < components.length; i++) {
            components[i] = components[i].getClass().getDeclaredConstructor().newInstance();
        }
        // Also clears FileProvider's cached roots, since each test gets a new files folder.
        forgetFileProviderRoots();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The default config the app ships with, as JSON. */
    public static JsonObject defaultConfig() throws Exception {
        // Reads the organisation config bundled in the app's raw resources as UTF-8 JSON; a fresh
        // object comes back on every call, so signIn can change it freely.
        try (InputStream in = app().getResources().openRawResource(R.raw.organisation)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Hands the organisation service a config with an access code and the given app features, as
     * the sign-in does after the server's answer.
     */
    public static PF_ConfigFile signIn(JsonObject config, String... features) {
        // An empty features list still writes an empty app_features array. The config passed in is
        // changed, and any existing app_features member is replaced.
        JsonArray array = new JsonArray();
        for (String feature : features) {
            array.add(feature);
        }
        config.add("app_features", array);
        // The first argument is derived from the JSON text, so configs that differ in their
        // features give different values.
        PF_ConfigFile configFile = new PF_ConfigFile(config.toString().hashCode(), "TEST-ACCESS-CODE", config);
        PF_OrganisationService.getInstance(app()).setConfigFile(configFile);
        return configFile;
    }

    public static PF_ConfigFile signIn(String... features) throws Exception {
        return signIn(defaultConfig(), features);
    }

    /** Starts MainActivity as Android does and lets the main thread settle. */
    public static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows runs what those steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task queued on the main looper up to now; work posted later by background
        // threads needs another call.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a fresh fix to the provider, as Android hands it to the app's location listeners. */
    public static void simulateLocation(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both timestamps are taken from the current clocks, so the fix does not look stale to
        // code that checks its age.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Runs the main thread until the condition holds, for work the app does on its own threads. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds of wall-clock time. Because the looper is idled before each
        // check, results that app threads post back to the main thread can make the condition
        // true.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short sleep gives the app's own threads time to progress between passes.
            Thread.sleep(20);
        }
    }

    /** Addresses off this machine the app tried to reach since blockInternet(); none was reached. */
    public static final List<URI> OFF_HOST = new CopyOnWriteArrayList<>();

    /**
     * Refuses every connection (URLConnection, OkHttp) to a host other than loopback, and records
     * it in OFF_HOST, so no test reaches the internet.
     */
    public static void blockInternet() {
        OFF_HOST.clear();
        // URLConnection and OkHttp consult the default ProxySelector when choosing a route, so
        // throwing here fails the connection before any socket opens.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if ("localhost".equals(host) || "127.0.0.1".equals(host)) {
                    return List.of(Proxy.NO_PROXY);
                }
                OFF_HOST.add(uri);
                throw new IllegalArgumentException("no internet in tests: " + uri);
            }

            // Nothing to do on failure: refused URIs are already recorded in select.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /**
     * FileProvider keeps the roots it first read (this test's files folder) in a static cache; each
     * test has a new files folder.
     */
    public static void forgetFileProviderRoots() throws Exception {
        // sCache is a static map inside FileProvider, read through reflection; clearing it makes
        // the next use read the provider paths again against the current files folder.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
