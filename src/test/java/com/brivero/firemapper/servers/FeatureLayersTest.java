/*
 * Runs the app against a local FeatureServerStub started fresh for each test. Layer entries in the
 * sign-in config point at stub paths and carry TOKEN. Tests seed the stub's layers with features
 * or attachments and then check what the app draws, finds in search, shows when the server fails,
 * and uploads. server.requests records the request lines the stub receives, and tests count or
 * match them to wait for loads, updates and downloads. The stub is stopped after each test.
 */
package com.brivero.firemapper.servers;

import static com.brivero.firemapper.MapScreenSupport.root;
import static com.brivero.firemapper.MapScreenSupport.longPressMap;
import static com.brivero.firemapper.MapScreenSupport.find;
import static com.brivero.firemapper.servers.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.preview.PF_PhotoPreview;
import com.brivero.stubserver.FeatureServerStub;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import android.widget.ImageView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Organisation feature layers: loaded for the view and drawn, found by search, photos, uploads. */
@RunWith(RobolectricTestRunner.class)
public class FeatureLayersTest {

    private FeatureServerStub server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = startServer();
    }

    @After
    public void tearDown() {
        // Releases the stub after each test, including tests that already stopped it to make it
        // unreachable.
        server.stop();
    }

    /**
     * Builds one feature_layers entry named Hydrants, with the kind flag set to true and OBJECTID
     * and name as its id and name fields. extra is read as key and value pairs, so
     * ("update_interval", "1") adds update_interval as the string "1". An odd count throws on the
     * missing value.
     */
    private JsonObject layer(String path, String token, String kind, String... extra) throws Exception {
        JsonObject layer = server(server.url(path), token);
        layer.addProperty("layer_name", "Hydrants");
        layer.addProperty(kind, true);
        layer.addProperty("feature_id_field", "OBJECTID");
        layer.addProperty("name_field", "name");
        for (int i = 0; i < extra.length; i += 2) {
            layer.addProperty(extra[i], extra[i + 1]);
        }
        return layer;
    }

    /**
     * Starts the app, then signs in with the layers and features: the app's first layer load (of
     * the default config) is over by then, and a reload asked for during a load is dropped.
     */
    private MainActivity startSignedIn(JsonObject[] layers, String... features) throws Exception {
        MainActivity activity = AppTestSupport.start().get();
        JsonObject config = config();
        JsonArray array = new JsonArray();
        for (JsonObject layer : layers) array.add(layer);
        config.add("feature_layers", array);
        AppTestSupport.signIn(config, features);
        // The idle lets the sign-in's layer reload start before the test goes on.
        AppTestSupport.idle();
        return activity;
    }

    /** Signs in with the layers (uploads on) and opens a new map. */
    private MainActivity signIn(JsonObject... layers) throws Exception {
        // Both upload flags are always granted here, even in tests that upload nothing.
        MainActivity activity = startSignedIn(layers, "upload_feature", "upload_map");
        openMap(activity, "Ridge");
        return activity;
    }

    @Test
    public void featuresInViewAreLoadedAndDrawn() throws Exception {
        // The stub path and id field match the config entry below. One hydrant lies near the map,
        // and the other, at (-20, 140), lies far outside the view.
        FeatureServerStub.Layer hydrants = server.layer("org/FeatureServer/0/", "OBJECTID");
        hydrants.add(point(-33.1, 151.12, "{\"name\":\"Hydrant 7\"}"));
        hydrants.add(point(-20.0, 140.0, "{\"name\":\"Far Hydrant\"}"));
        MainActivity activity = signIn(layer("org/FeatureServer/0/", TOKEN, "is_point_layer"));
        // The tap is repeated on every poll because the layer loads later and a tap made too early
        // shows nothing.
        AppTestSupport.waitFor("the hydrant drawn", () -> {
            tapMap(activity, new LatLng(-33.1, 151.12));
            return shows(root(activity), "Hydrant 7");
        });

        // Search finds what was loaded for the view, and only that
        List<String> rows = search(activity, "hydrant");
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Hydrant 7")));
        assertFalse(rows.toString(), rows.stream().anyMatch(row -> row.contains("Far Hydrant")));
    }

    @Test
    public void anAreaLayersPolygonIsLoadedAndDrawn() throws Exception {
        // The ring is given as [longitude, latitude] pairs and is closed by repeating its first
        // corner. The tap at (-33.1, 151.1) lands on its western edge, at longitude 151.1.
        server.layer("org/FeatureServer/3/", "OBJECTID").add(json("{\"attributes\":{\"name\":\"Burn Block\"},\"geometry\":{\"rings\":"
                + "[[[151.1,-33.15],[151.14,-33.15],[151.14,-33.05],[151.1,-33.05],[151.1,-33.15]]]}}"));
        MainActivity activity = signIn(layer("org/FeatureServer/3/", TOKEN, "is_area_layer"));
        AppTestSupport.waitFor("the area drawn", () -> {
            tapMap(activity, new LatLng(-33.1, 151.1));
            return shows(root(activity), "Burn Block");
        });
    }

    @Test
    public void aServerErrorAnswerIsShownWithTheCachedFeatures() throws Exception {
        server.layer("org/FeatureServer/0/", "OBJECTID").add(point(-33.1, 151.12, "{\"name\":\"Hydrant 7\"}"));
        MainActivity activity = signIn(layer("org/FeatureServer/0/", TOKEN, "is_point_layer", "update_interval", "1"));
        // The first request is the initial load, and the stub refuses the token only after that,
        // so the load succeeds with Hydrant 7.
        AppTestSupport.waitFor("the layer loaded", () -> server.requests.size() == 1);
        server.refuseToken(TOKEN);
        // The second request is the periodic update, which now gets an error answer.
        AppTestSupport.waitFor("the layer's next update", () -> server.requests.size() == 2);

        List<String> rows = search(activity, "hydrant");
        // The error text heads the search rows, while the cached hydrant is still listed below it.
        assertTrue(rows.toString(), rows.get(0).contains("Invalid token. (498)"));
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Hydrant 7")));
    }

    @Test
    public void anUnreachableServerIsShownWithTheCachedFeatures() throws Exception {
        server.layer("org/FeatureServer/0/", "OBJECTID").add(point(-33.1, 151.12, "{\"name\":\"Hydrant 7\"}"));
        MainActivity activity = signIn(layer("org/FeatureServer/0/", TOKEN, "is_point_layer", "update_interval", "1"));
        AppTestSupport.waitFor("the layer loaded", () -> server.requests.size() == 1);
        server.stop();
        // The app updates its layers every 10 s while the map is shown: the next update fails
        long stopped = System.currentTimeMillis();
        // 12000 ms leaves about two seconds past the stated 10 s update period for the failing
        // request to end.
        AppTestSupport.waitFor("the next update", () -> System.currentTimeMillis() > stopped + 12000);
        List<String> rows = search(activity, "hydrant");
        // Without a reachable server, the first row shows the connection message instead of a
        // server error.
        assertTrue(rows.toString(), rows.get(0).contains("No Internet connection!"));
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Hydrant 7")));
    }

    /** Signs in with a point, a line and a photo layer that allow uploads and opens an imported KMZ's map. */
    private MainActivity openImportedKmzWithUploadLayers(String feature) throws Exception {
        // All three layers are flagged allow_upload, and import_kmz plus the given upload flag are
        // granted. The started activity is not kept; openImportedKmz returns the one used from
        // here on.
        startSignedIn(new JsonObject[]{
                layer("org/FeatureServer/0/", TOKEN, "is_point_layer", "allow_upload", "true"),
                layer("org/FeatureServer/1/", TOKEN, "is_line_layer", "allow_upload", "true"),
                layer("org/FeatureServer/2/", TOKEN, "is_photo_layer", "allow_upload", "true")}, "import_kmz", feature);
        return openImportedKmz();
    }

    @Test
    public void aMapsPointLineAndPhotoAreUploadedInOnePressOfItsUploadActionAndMarked() throws Exception {
        // The stub's layers are created empty before the app starts, so each count below reaches 1
        // only through the upload.
        FeatureServerStub.Layer hydrants = server.layer("org/FeatureServer/0/", "OBJECTID");
        FeatureServerStub.Layer lines = server.layer("org/FeatureServer/1/", "OBJECTID");
        FeatureServerStub.Layer photos = server.layer("org/FeatureServer/2/", "OBJECTID");
        MainActivity activity = openImportedKmzWithUploadLayers("upload_map");
        longPressMap(activity, 200, 300);
        AppTestSupport.waitFor("the point", () -> PF_MapService.getInstance(activity).getMapSet().getPointCount() == 1);
        // The map holds only this one point, so the first point is the dropped one, and its
        // coordinate is what the server must receive.
        LatLng dropped = PF_MapService.getInstance(activity).getMapSet().getPoints().iterator().next().coordinate;

        pressMapButton(activity, 5);
        // This one export action uploads the point, the imported line Fire Edge and the imported
        // photo Water Tank together.
        exportAction(activity, "Upload Private Map");
        AppTestSupport.waitFor("the point, the line and the photo on the server",
                () -> hydrants.features().size() == 1 && lines.features().size() == 1 && photos.features().size() == 1);
        // The point goes to the server with y as latitude and x as longitude, and both must match
        // the dropped coordinate to within 1e-9.
        JsonObject geometry = hydrants.features().get(0).getAsJsonObject("geometry");
        assertEquals(dropped.latitude, geometry.get("y").getAsDouble(), 1e-9);
        assertEquals(dropped.longitude, geometry.get("x").getAsDouble(), 1e-9);
        assertEquals("Fire Edge", lines.features().get(0).getAsJsonObject("attributes").get("name").getAsString());
        assertEquals("Water Tank", photos.features().get(0).getAsJsonObject("attributes").get("name").getAsString());
        // Every feature in the map set, not just the points, must end up flagged as uploaded.
        AppTestSupport.waitFor("every feature marked uploaded", () -> {
            for (PF_MapFeature feature : PF_MapService.getInstance(activity).getMapSet().getFeatures()) {
                if (!feature.uploaded) return false;
            }
            return true;
        });
    }

    @Test
    public void aLineAndAPhotoAreUploadedFromTheirFeatureButtonsAndMarked() throws Exception {
        FeatureServerStub.Layer lines = server.layer("org/FeatureServer/1/", "OBJECTID");
        FeatureServerStub.Layer photos = server.layer("org/FeatureServer/2/", "OBJECTID");
        MainActivity activity = openImportedKmzWithUploadLayers("upload_feature");

        // Tapping at the line's location selects it, so the feature bar offers that line's upload
        // button.
        tapMap(activity, new LatLng(-33.45, 151.3));
        barButton(activity, R.id.feature_bar, "Upload Fire Edge").performClick();
        AppTestSupport.waitFor("the line on the server", () -> lines.features().size() == 1);
        // The uploaded path keeps all three vertices, and the middle one's longitude is 151.3 to
        // within 1e-5.
        JsonArray path = lines.features().get(0).getAsJsonObject("geometry").getAsJsonArray("paths").get(0).getAsJsonArray();
        assertEquals(3, path.size());
        assertEquals(151.3, path.get(1).getAsJsonArray().get(0).getAsDouble(), 1e-5);
        AppTestSupport.waitFor("the line marked uploaded",
                () -> PF_MapService.getInstance(activity).getMapSet().getLines().iterator().next().uploaded);

        // Tapping the photo selects it in the same way, bringing up its own upload button.
        tapMap(activity, new LatLng(-33.5, 151.25));
        barButton(activity, R.id.feature_bar, "Upload Water Tank").performClick();
        AppTestSupport.waitFor("the photo marked uploaded",
                () -> PF_MapService.getInstance(activity).getMapSet().getPhotos().iterator().next().uploaded);
        assertEquals("Water Tank", photos.features().get(0).getAsJsonObject("attributes").get("name").getAsString());
        // The image is uploaded as an attachment of the new feature, looked up by the OBJECTID the
        // stub gave it, and sent as a JPEG.
        FeatureServerStub.Attachment image = photos.attachments(photos.features().get(0).getAsJsonObject("attributes").get("OBJECTID").getAsLong()).get(0);
        assertEquals("image/jpeg", image.contentType);
    }

    @Test
    public void aLayersPhotoIsShownFromItsAttachment() throws Exception {
        FeatureServerStub.Layer photos = server.layer("org/FeatureServer/2/", "OBJECTID");
        // add returns the stub's id for the feature, which is used to attach the image and to
        // match the download request.
        long id = photos.add(point(-33.1, 151.12, "{\"name\":\"Crew Photo\"}"));
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A blank 64 by 48 RGB image is encoded as JPEG on the JVM to serve as the attachment.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        photos.attach(id, jpeg.toByteArray(), "crew.jpg", "image/jpeg");
        MainActivity activity = signIn(layer("org/FeatureServer/2/", TOKEN, "is_photo_layer"));

        AppTestSupport.waitFor("the photo shown", () -> {
            tapMap(activity, new LatLng(-33.1, 151.12));
            PF_PhotoPreview preview = find(root(activity), PF_PhotoPreview.class);
            // The photo counts as shown only when the preview is visible and its first child, an
            // ImageView, has a drawable.
            return preview != null && preview.isShown() && ((ImageView) preview.getChildAt(0)).getDrawable() != null;
        });
        // The stub's request log must contain a GET for this feature's attachments, proving the
        // image came from the server.
        AppTestSupport.waitFor("the attachment's download", () -> server.requests.stream().anyMatch(r -> r.startsWith("GET /org/FeatureServer/2/" + id + "/attachments/")));
    }
}
