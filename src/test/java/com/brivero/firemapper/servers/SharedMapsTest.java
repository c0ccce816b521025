/*
 * Robolectric tests for shared maps against a local sync server. The server has layer 0 for
 * points, layers 1 to 3 with no data of their own, and layer 4 for the map list. Each test signs
 * in with a config that holds the org key and the sync server entry. The tests cover four paths: a
 * listed server map is downloaded and then receives another device's changes; a new shared map, or
 * a private map shared through one point, is uploaded to layer 0; a shared photo's image is
 * uploaded again after the server loses it; and the list reports an unreachable server.
 */
package com.brivero.firemapper.servers;

import static com.brivero.firemapper.MapScreenSupport.root;
import static com.brivero.firemapper.MapScreenSupport.longPressMap;
import static com.brivero.firemapper.MapScreenSupport.find;
import static com.brivero.firemapper.servers.ServerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brivero.firemapper.AppTestSupport;
import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.popup.view.PopupView;
import com.brivero.firemapper.featureinfo.views.FeatureEditorView;
import com.brivero.stubserver.FeatureServerStub;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** Shared maps: the list from the sync server, Download Map, the two-way sync, creating a shared map. */
@RunWith(RobolectricTestRunner.class)
public class SharedMapsTest {

    /**
     * The value is static, so every test in one run uses the same map id, and the seeded points
     * and the listed map all refer to it.
     */
    private static final String MAP_ID = UUID.randomUUID().toString();

    private FeatureServerStub server;
    private FeatureServerStub.Layer points;
    private FeatureServerStub.Layer maps;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = startServer();
        points = server.layer("sync/FeatureServer/0/", "objectId");
        // Layers 1 to 3 are registered without a handle, so the sync server has every layer from 0
        // to 4 before the app starts.
        for (int layer = 1; layer <= 3; layer++) {
            server.layer("sync/FeatureServer/" + layer + "/", "objectId");
        }
        maps = server.layer("sync/FeatureServer/4/", "objectId");
        JsonObject config = config();
        config.addProperty("org_key", "org-1");
        // The entry is keyed to the base url, not one layer, and the app appends each layer number
        // to it.
        config.add("sync_server", server(server.url("sync/FeatureServer/"), TOKEN));
        AppTestSupport.signIn(config, "sync_layers", "import_kmz");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A point as another device uploads it to the shared map */
    private JsonObject point(String name, double lat, double lng) {
        long now = System.currentTimeMillis();
        // Each point starts at version 1, not deleted, with created, updated and uploaded all set
        // to now. The name is inserted unescaped, so it must not contain a quote.
        return ServerTestSupport.point(lat, lng, "{\"name\":\"" + name + "\",\"layer_id\":\"" + MAP_ID
                + "\",\"deleted\":0,\"version\":1,\"point_type\":1,\"created\":" + now + ",\"updated\":" + now + ",\"uploaded\":" + now + "}");
    }

    private static View sharedPage(MainActivity activity) {
        ViewGroup pager = root(activity).findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shared maps page is recognised by its status view, because the pager's child
            // order is not relied on.
            if (pager.getChildAt(i).findViewById(R.id.ssMapListStatus) != null) return pager.getChildAt(i);
        }
        throw new AssertionError("no shared maps page");
    }

    @Test
    public void aServerMapIsListedDownloadedAndKeptInStep() throws Exception {
        long now = System.currentTimeMillis();
        maps.add(json("{\"attributes\":{\"map_name\":\"Ridge Fire\",\"map_id\":\"" + MAP_ID + "\",\"map_created\":" + now
                + ",\"map_updated\":" + now + ",\"point_count\":1,\"line_count\":0,\"photo_count\":0,\"area_count\":0},"
                + "\"geometry\":{\"xmin\":151.0,\"ymin\":-33.2,\"xmax\":151.2,\"ymax\":-33.0}}"));
        long spotFire = points.add(point("Spot Fire", -33.1, 151.1));

        MainActivity activity = AppTestSupport.start().get();
        View page = sharedPage(activity);
        AppTestSupport.waitFor("the server's map listed", () -> texts(page).contains("Ridge Fire"));
        ListView list = findList(page);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // The last matching child wins. If none matches, position stays -1 and the long click
            // gets no valid row.
            if (texts(list.getChildAt(i)).contains("Ridge Fire")) position = i;
        }
        // The listener is called directly, with the row view as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download Map", dialog.getListView().getItemAtPosition(0).toString());
        Shadows.shadowOf(dialog.getListView()).performItemClick(0);
        AppTestSupport.idle();

        AppTestSupport.waitFor("the map's point downloaded", () -> names(activity).contains("Spot Fire"));

        // Another device adds a point and deletes the first
        points.add(point("Water Point", -33.12, 151.12));
        JsonObject deleted = point("Spot Fire", -33.1, 151.1);
        deleted.getAsJsonObject("attributes").addProperty("deleted", 1);
        deleted.getAsJsonObject("attributes").addProperty("version", 2);
        // Deletion is sent as an update of the same object with deleted set to 1 and the version
        // raised from 1 to 2, not as a removal.
        points.update(spotFire, deleted);
        AppTestSupport.waitFor("the other device's changes", () -> names(activity).contains("Water Point") && !names(activity).contains("Spot Fire"));
    }

    @Test
    public void aNewSharedMapIsSentToTheServer() throws Exception {
        MainActivity activity = AppTestSupport.start().get();
        View page = sharedPage(activity);
        ((android.widget.EditText) page.findViewById(R.id.etMapName)).setText("Hill Fire");
        page.findViewById(R.id.bCreateMap).performClick();
        AppTestSupport.waitFor("the map's centre on the server", () -> points.features().size() == 1);
        JsonObject attributes = points.features().get(0).getAsJsonObject("attributes");
        assertEquals("Hill Fire", attributes.get("layer_name").getAsString());
        // The layer id is the map set's UUID in lower case, so the comparison lower-cases the
        // app's value first.
        assertEquals(PF_MapService.getInstance(activity).getMapSet().getMapID().toString().toLowerCase(),
                attributes.get("layer_id").getAsString());
        AppTestSupport.waitFor("the point marked shared", () -> PF_MapService.getInstance(activity).getMapSet().getPoints().iterator().next().shared);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Names of the open map's points that are not deleted */
    private static String names(MainActivity activity) {
        StringBuilder names = new StringBuilder();
        // Returns "" before any map is open, so callers that poll from app start see an empty list
        // instead of an exception.
        if (PF_MapService.getInstance(activity).getMapSet() == null) return "";
        for (PF_MapPoint point : PF_MapService.getInstance(activity).getMapSet().getPoints()) {
            if (!point.deleted) names.append(point.name).append(';');
        }
        return names.toString();
    }

    @Test
    public void anUnreachableServerIsShownOnTheSharedMapsPage() throws Exception {
        server.stop();
        View page = sharedPage(AppTestSupport.start().get());
        // The heading and the error are in one TextView, which is why the newline matches.
        AppTestSupport.waitFor("the list's failure", () -> texts(page).contains("Shared Maps\nError: No Internet connection!"));
    }

    @Test
    public void shareFeatureConvertsAPrivateMapAndSendsTheFeature() throws Exception {
        MainActivity activity = openNewMap("Ridge Fire");
        // A long press at screen point (200, 300) adds a point, and the wait below sees it once
        // names is non-empty.
        longPressMap(activity, 200, 300);
        AppTestSupport.waitFor("the point", () -> names(activity).length() > 0);
        PF_MapPoint point = PF_MapService.getInstance(activity).getMapSet().getPoints().iterator().next();
        tapMap(activity, point.coordinate);
        // The Share Feature button is found by its message, and the dialog's positive button then
        // confirms the conversion of the private map.
        barButton(activity, R.id.feature_bar, "Share Feature").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("the point on the server", () -> points.features().size() == 1);
        assertEquals("Ridge Fire", points.features().get(0).getAsJsonObject("attributes").get("layer_name").getAsString());
        assertTrue(PF_MapService.getInstance(activity).getMapSet().isSharing());
    }

    @Test
    public void aSharedPhotoIsSentWithItsImageAndTheImageAgainWhenTheServerLacksIt() throws Exception {
        FeatureServerStub.Layer photos = server.layer("sync/FeatureServer/2/", "objectId");
        AppTestSupport.start();
        // The imported photo "Water Tank" shared
        MainActivity activity = openImportedKmz();
        // This position is where the imported KMZ places the photo, so the tap opens its popup.
        tapMap(activity, new LatLng(-33.5, 151.25));
        barButton(activity, R.id.feature_bar, "Share Feature").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the feature row and one image attachment are required, because the feature can
        // arrive before its image.
        AppTestSupport.waitFor("the photo's image on the server", () -> photos.features().size() == 1
                && photos.attachments(photos.features().get(0).getAsJsonObject("attributes").get("objectId").getAsLong()).size() == 1);
        // Until the photo's sync flag clears, later edits could still be part of the first upload
        // instead of a new one.
        AppTestSupport.waitFor("the photo synchronised", () -> !PF_MapService.getInstance(activity).getMapSet().getPhotos().iterator().next().syncRequired);
        long id = photos.features().get(0).getAsJsonObject("attributes").get("objectId").getAsLong();
        assertEquals("Water Tank", photos.get(id).getAsJsonObject("attributes").get("name").getAsString());

        // The image gone from the server; the photo renamed on its info screen, opened from its popup
        photos.detach(id);
        // The photo's popup is still open from the earlier tap, and clicking it opens the feature
        // editor.
        find(root(activity), PopupView.class).performClick();
        AppTestSupport.idle();
        FeatureEditorView editor = find(root(activity), FeatureEditorView.class);
        editor.getChildAt(0).requestFocus();
        ((EditText) editor.getChildAt(0)).setText("Water Tank North");
        // Focus leaves the name field after the new text is set, and the wait below then expects
        // both the renamed feature and the image sent again.
        editor.getChildAt(3).requestFocus();
        AppTestSupport.waitFor("the image sent again", () -> photos.attachments(id).size() == 1);
        assertEquals("Water Tank North", photos.get(id).getAsJsonObject("attributes").get("name").getAsString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppTestSupport.idle();
        // Button 5 opens map properties, which report the sync status once the editor has been
        // closed.
        pressMapButton(activity, 5);
        AppTestSupport.waitFor("the map synchronised", () -> texts(root(activity)).contains("Map Synchronised"));
    }
}
