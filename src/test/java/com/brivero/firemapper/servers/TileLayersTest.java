/*
 * Robolectric tests for organisation tile layers served by the local server. setUp writes a grid
 * of blank zoom 10 tiles around the new-map centre, and signIn adds a Topo layer for a given
 * server path after any extra layers. The tests cover three cases: tiles are requested with the
 * token and the map type button switches away; a path with no tiles switches layers when
 * auto_layer_switch is on; and an Aerial layer downloaded from map properties still draws in an
 * exported image after the server stops.
 */
package com.brivero.firemapper.servers;

import static com.brivero.firemapper.MapScreenSupport.root;
import static com.brivero.firemapper.MapScreenSupport.googleMap;
import static com.brivero.firemapper.servers.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.stubserver.FeatureServerStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import android.widget.ListView;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
            // The grid is x 937 to 946 and y 602 to 612, giving 10 by 11, or 110, tiles of 256
            // pixels, which is more than the opening view needs.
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
        signIn(new JsonArray(), tilePath, features);
    }

    private void signIn(JsonArray layers, String tilePath, String... features) throws Exception {
        JsonObject layer = json("{\"title\":\"Topo\",\"priority\":0,\"min_zoom\":0,\"max_zoom\":18,\"map_type\":0}");
        // The url keeps {z}/{x}/{y} in it for the app to fill in, and the token goes in a separate
        // field.
        layer.addProperty("url", server.url(tilePath + "{z}/{x}/{y}.png"));
        layer.addProperty("token", TOKEN);
        // Topo is appended after the layers passed in, so it comes last in the array.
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
        // The token is sent as a query parameter on each tile request, which is why this exact
        // request pattern is matched.
        assertTrue(server.requests.stream().anyMatch(r -> r.matches("GET /tiles/10/941/610.png\\?token=" + TOKEN)));
        assertEquals(0, googleMap(activity).getMapType());

        // Button 2 is the map type button. Its message names the type it switches to, and map type
        // 1 then replaces Topo's type 0.
        assertEquals("Standard Map", pressMapButton(activity, 2));
        assertEquals(1, googleMap(activity).getMapType());
    }

    @Test
    public void failedTilesSwitchAwayWhereAutoLayerSwitchSays() throws Exception {
        // Nothing is served under "missing/", so every Topo tile request fails.
        signIn("missing/", "auto_layer_switch");
        MainActivity activity = openNewMap("Ridge");
        AppTestSupport.waitFor("a switch to the next layer", () -> googleMap(activity).getMapType() == 1);
        // The request check shows the switch followed failed tile requests and did not happen
        // before any request was made.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /missing/")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void currentExtentsDownloadedForOfflineUseAreDrawnWithTheServerGone() throws Exception {
        // Aerial is not on the map, so only the download puts its red tiles on this device
        File red = new File("target/stub-tiles-red");
        // The image is filled solid red so the exported centre pixel can only be red if it came
        // from Aerial tiles.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.RED);
        graphics.fillRect(0, 0, 256, 256);
        for (int x = 937; x <= 946; x++) {
            for (int y = 602; y <= 612; y++) {
                File file = new File(red, "10/" + x + "/" + y + ".png");
                file.getParentFile().mkdirs();
                ImageIO.write(image, "png", file);
            }
        }
        server.tiles("tiles/", tiles);
        server.tiles("aerial/", red);
        // Aerial covers only zooms 10 and 11. Its red tiles exist only for zoom 10, and Aerial is
        // not shown on the map before the download.
        JsonObject aerial = json("{\"title\":\"Aerial\",\"priority\":1,\"min_zoom\":10,\"max_zoom\":11,\"map_type\":0,\"scaling\":true}");
        aerial.addProperty("url", server.url("aerial/{z}/{x}/{y}.png"));
        aerial.addProperty("token", TOKEN);
        JsonArray layers = new JsonArray();
        layers.add(aerial);
        signIn(layers, "tiles/", "export_image");
        MainActivity activity = openNewMap("Ridge");

        pressMapButton(activity, 5);
        root(activity).findViewById(R.id.bBaseLayers).performClick();
        AppTestSupport.idle();
        ListView list = root(activity).findViewById(R.id.lvLayers);
        AppTestSupport.waitFor("the layers listed", () -> texts(list).contains("Aerial"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The row is matched by the base layer's name, not by row text, and the click starts
            // Aerial's download.
            if (item instanceof PF_BaseLayer && ((PF_BaseLayer) item).getName().equals("Aerial")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        AppTestSupport.waitFor("the download", () -> texts(list).contains("Download Complete"));
        // The layer's max zoom is downloaded too
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("GET /aerial/11/")));
        // The server stops before the export, so the image can only be drawn from tiles already on
        // the device.
        server.stop();

        // The map image on Aerial, drawn from the bundles
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppTestSupport.idle();
        exportAction(activity, "Export Map Image");
        // The export service opens the image page from its own thread
        AppTestSupport.waitFor("the image export page", () -> root(activity).findViewById(R.id.rbBaseLayers) != null);
        android.view.ViewGroup choices = root(activity).findViewById(R.id.rbBaseLayers);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (texts(choices.getChildAt(i)).contains("Aerial")) choices.getChildAt(i).performClick();
        }
        android.view.View exportImage = root(activity).findViewById(R.id.bExportImage);
        exportImage.performClick();
        // The export button being enabled again is used as the sign that writing the image has
        // finished.
        AppTestSupport.waitFor("the image", exportImage::isEnabled);
        // The first file in the export folder is taken, which assumes this test's image is the
        // only one there.
        File file = new File(activity.getFilesDir(), "export").listFiles()[0];
        BufferedImage written = ImageIO.read(file);
        // The centre is tested against a loose range (red above 200, green and blue below 60)
        // rather than an exact colour.
        java.awt.Color centre = new java.awt.Color(written.getRGB(written.getWidth() / 2, written.getHeight() / 2));
        assertTrue(centre.toString(), centre.getRed() > 200 && centre.getGreen() < 60 && centre.getBlue() < 60);
    }
}
