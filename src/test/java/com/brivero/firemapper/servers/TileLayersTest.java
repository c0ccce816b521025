package com.brivero.firemapper.servers;

import static com.brivero.firemapper.servers.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.stubserver.FeatureServerStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Organisation tile layers: shown, switched with the map type button and on failure, downloaded for offline use. */
@RunWith(RobolectricTestRunner.class)
public class TileLayersTest {

    private FeatureServerStub server;
    private File tiles;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = startServer();
        tiles = new File("target/stub-tiles");
        // Zoom 10 around (-33.1, 151.1), where new maps open
        for (int x = 937; x <= 946; x++) {
            for (int y = 602; y <= 612; y++) {
                File file = new File(tiles, "10/" + x + "/" + y + ".png");
                file.getParentFile().mkdirs();
                ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", file);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String tilePath, String... features) throws Exception {
        JsonObject layer = json("{\"title\":\"Topo\",\"priority\":0,\"min_zoom\":0,\"max_zoom\":18,\"map_type\":0}");
        layer.addProperty("url", server.url(tilePath + "{z}/{x}/{y}.png"));
        layer.addProperty("token", TOKEN);
        JsonArray layers = new JsonArray();
        layers.add(layer);
        JsonObject config = config();
        config.add("tile_layers", layers);
        AppTestSupport.signIn(config, features);
    }

    @Test
    public void tileLayerIsShownAndSwitchedWithTheMapTypeButton() throws Exception {
        server.tiles("tiles/", tiles);
        signIn("tiles/");
        MainActivity activity = openNewMap("Ridge");

        AppTestSupport.waitFor("tiles asked for", () -> server.requests.stream().anyMatch(r -> r.startsWith("GET /tiles/10/")));
        assertTrue(server.requests.stream().anyMatch(r -> r.matches("GET /tiles/10/941/610.png\\?token=" + TOKEN)));
        assertEquals(0, googleMap(activity).getMapType());

        assertEquals("Standard Map", pressMapButton(activity, 2));
        assertEquals(1, googleMap(activity).getMapType());
    }

    @Test
    public void failedTilesSwitchAwayWhereAutoLayerSwitchSays() throws Exception {
        signIn("missing/", "auto_layer_switch");
        MainActivity activity = openNewMap("Ridge");
        AppTestSupport.waitFor("a switch to the next layer", () -> googleMap(activity).getMapType() == 1);
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /missing/")));
    }
}
