package com.brivero.firemapper.servers;

import static com.brivero.firemapper.servers.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.stubserver.FeatureServerStub;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
        server.stop();
    }

    private JsonObject layer(String path, String kind, String... extra) throws Exception {
        JsonObject layer = server(server.url(path), TOKEN);
        layer.addProperty("layer_name", "Hydrants");
        layer.addProperty(kind, true);
        layer.addProperty("feature_id_field", "OBJECTID");
        layer.addProperty("name_field", "name");
        for (int i = 0; i < extra.length; i += 2) {
            layer.addProperty(extra[i], extra[i + 1]);
        }
        return layer;
    }

    private void signIn(JsonObject... layers) throws Exception {
        JsonObject config = config();
        JsonArray array = new JsonArray();
        for (JsonObject layer : layers) array.add(layer);
        config.add("feature_layers", array);
        AppTestSupport.signIn(config, "upload_feature", "upload_map");
    }

    @Test
    public void featuresInViewAreLoadedAndDrawn() throws Exception {
        FeatureServerStub.Layer hydrants = server.layer("org/FeatureServer/0/", "OBJECTID");
        hydrants.add(point(-33.1, 151.12, "{\"name\":\"Hydrant 7\"}"));
        hydrants.add(point(-20.0, 140.0, "{\"name\":\"Far Hydrant\"}"));
        signIn(layer("org/FeatureServer/0/", "is_point_layer"));

        MainActivity activity = openNewMap("Ridge");
        AppTestSupport.waitFor("the hydrant drawn", () -> {
            tapMap(activity, new LatLng(-33.1, 151.12));
            return shows(root(activity), "Hydrant 7");
        });

        // Search finds what was loaded for the view, and only that
        List<String> rows = search(activity, "hydrant");
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("Hydrant 7")));
        assertFalse(rows.toString(), rows.stream().anyMatch(row -> row.contains("Far Hydrant")));
    }
}
