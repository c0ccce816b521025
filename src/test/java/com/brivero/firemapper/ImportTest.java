/*
 * Imports KML, KMZ, GPX, GeoJSON and geospatial PDF files the way Android hands them to the app.
 * Each file is either written where the file provider serves it or given as a plain file URI. A
 * view intent carrying that URI then starts MainActivity. The test waits for the dialog that ends
 * the import and reads its title and message. It then loads the single private map the import
 * added to check its points, lines, photos and base layer. The feature flags passed to signIn
 * decide which formats are accepted, and the failure tests check that a refused or unreadable file
 * adds no map.
 */
package com.brivero.firemapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brivero.firemapper.component.layer.PF_LayerService;
import com.brivero.firemapper.component.layer.PF_TileProvider;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_MapType;
import com.brivero.firemapper.component.maps.PF_MapsService;
import com.brivero.firemapper.component.map.object.PF_MapInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A file handed to MainActivity as Android delivers it, read by the app's importers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfStandIn.Renderer.class, PdfStandIn.Page.class})
public class ImportTest {

    // Placemark id 7 ties the point to the photo named 7.jpg in the KMZ built below. KML
    // coordinates are longitude first, so the point lies at latitude -33.5.
    static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Ridge Fire</name>\n"
            + "<Placemark id=\"7\"><name>Water Tank</name><description>behind the shed</description>"
            + "<Point><coordinates>151.25,-33.5,0</coordinates></Point></Placemark>\n"
            + "<Placemark><name>Fire Edge</name><LineString><coordinates>151.2,-33.4 151.3,-33.45 151.35,-33.5"
            + "</coordinates></LineString></Placemark>\n"
            + "</Document></kml>\n";

    /** The activity the last import was handed to. */
    public static MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Writes the file where the app's file provider serves it and hands its content URI to
     * MainActivity in a view intent; returns the dialog the import ends with.
     */
    public static Dialog importFile(String name, byte[] content) throws Exception {
        // The export folder under the files dir is where the provider's export path points.
        // getUriForFile rejects a file outside its configured roots, so the file must be written
        // here.
        File folder = new File(AppTestSupport.app().getFilesDir(), "export");
        // Creates the folder when it is absent; the false result returned when it already exists
        // is ignored.
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        Uri uri = FileProvider.getUriForFile(AppTestSupport.app(), "com.brivero.firemapper.enterprise.fileprovider", file);
        return importUri(uri);
    }

    static Dialog importUri(Uri uri) throws Exception {
        // The explicit component sends the view intent straight to MainActivity. setup() then
        // takes the activity through create, start and resume, as a launch would.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, AppTestSupport.app(), MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // While the import runs, the dialog's title starts with Importing. Waiting for a showing
        // dialog with any other title yields the result dialog, whether the import succeeded or
        // failed.
        AppTestSupport.waitFor("the import's end", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !title(ShadowDialog.getLatestDialog()).startsWith("Importing"));
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        // Result dialogs are either platform AlertDialogs, read through their shadow, or the app's
        // own layout with tvTitle and tvMessage. A dialog of neither kind fails on the cast or the
        // lookup.
        if (dialog instanceof AlertDialog) {
            return Shadows.shadowOf((AlertDialog) dialog).getTitle().toString();
        }
        return ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
    }

    static String message(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            return Shadows.shadowOf((AlertDialog) dialog).getMessage().toString();
        }
        return ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
    }

    /** The map the import added to the maps list, loaded as the list's "Open Map" would. */
    static PF_MapSet imported() throws Exception {
        PF_MapInfo[] maps = PF_MapsService.getInstance(AppTestSupport.app()).getPrivateMaps().sortByTimeArray();
        // Exactly one private map is expected, so a second map added during the same test fails
        // here.
        assertEquals(1, maps.length);
        return new PF_MapSet.Builder().load(maps[0], AppTestSupport.app()).build();
    }

    @Test
    public void kmlImportsAndOpenMapOpensIt() throws Exception {
        AppTestSupport.signIn("import_kml");
        Dialog dialog = importFile("Ridge_Fire.kml", KML.getBytes(StandardCharsets.UTF_8));
        // The dialog's message is the failure text for the title check, so a failed import shows
        // its reason.
        assertEquals(message(dialog), "Imported KML File", title(dialog));
        assertTrue(message(dialog), message(dialog).startsWith("'Ridge Fire' file has been imported"));

        PF_MapSet map = imported();
        assertEquals(PF_MapType.ImportedKML, map.getMapType());
        PF_MapPoint point = map.getPoints().iterator().next();
        assertEquals("Water Tank", point.name);
        assertEquals("behind the shed", point.notes);
        assertEquals(-33.5, point.coordinate.latitude, 1e-5);
        PF_MapLine line = map.getLines().iterator().next();
        assertEquals("Fire Edge", line.name);
        // The LineString keeps all three of its coordinate pairs as points.
        assertEquals(3, line.points.size());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Pressing the positive button opens the imported map, which is named from the KML
        // Document name.
        assertEquals("Ridge Fire", PF_MapService.getInstance(AppTestSupport.app()).getMapSet().getMapName());
    }

    /** The test's KML zipped with a photo of its point, whose JPEG is written to jpeg. */
    public static byte[] kmz(ByteArrayOutputStream jpeg) throws Exception {
        // A 64 by 48 bitmap gives a small but real JPEG. Its bytes stay in jpeg, so the caller can
        // compare them with the stored image's length.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        ByteArrayOutputStream kmz = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(kmz)) {
            // doc.kml is zipped first, with the 7.jpg entry after it.
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("7.jpg"));
            zip.write(jpeg.toByteArray());
        }
        return kmz.toByteArray();
    }

    @Test
    public void kmzImportsWithItsPhotos() throws Exception {
        AppTestSupport.signIn("import_kmz");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        byte[] kmz = kmz(jpeg);
        Dialog dialog = importFile("Ridge_Fire.kmz", kmz);
        assertEquals(message(dialog), "Imported KMZ File", title(dialog));

        PF_MapSet map = imported();
        assertEquals(PF_MapType.ImportedKMZ, map.getMapType());
        // With its photo present, the placemark is imported as a photo rather than a point. No
        // points remain, while the line is still imported.
        assertEquals(0, map.getPointCount());
        PF_MapPhoto photo = map.getPhotos().iterator().next();
        assertEquals("Water Tank", photo.name);
        // The photo is stored in the map's images folder under its entry name, 7.jpg, at the
        // JPEG's exact size.
        File image = new File(AppTestSupport.app().getFilesDir(), "maps/" + map.getMapID() + "/images/7.jpg");
        assertEquals(jpeg.size(), image.length());
        assertEquals(1, map.getLineCount());
    }

    @Test
    public void gpxImportsWaypointsAndTracks() throws Exception {
        AppTestSupport.signIn("import_gpx");
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<metadata><name>Ridge Fire</name></metadata>\n"
                + "<wpt lat=\"-33.5\" lon=\"151.25\"><name>Tank &amp; Pump</name><desc>behind the shed</desc></wpt>\n"
                + "<trk><name>Fire Edge</name><trkseg><trkpt lat=\"-33.4\" lon=\"151.2\"/><trkpt lat=\"-33.45\" lon=\"151.3\"/>"
                + "<trkpt lat=\"-33.5\" lon=\"151.35\"/></trkseg></trk>\n</gpx>\n";
        Dialog dialog = importFile("track.gpx", gpx.getBytes(StandardCharsets.UTF_8));
        assertEquals(message(dialog), "Imported GPX File", title(dialog));

        PF_MapSet map = imported();
        PF_MapPoint point = map.getPoints().iterator().next();
        // The escaped &amp; in the waypoint name comes back as a plain ampersand.
        assertEquals("Tank & Pump", point.name);
        assertEquals(151.25, point.coordinate.longitude, 1e-6);
        PF_MapLine line = map.getLines().iterator().next();
        assertEquals("Fire Edge", line.name);
        assertEquals(3, line.points.size());
    }

    @Test
    public void geoJsonImportsFeatures() throws Exception {
        AppTestSupport.signIn("import_geojson");
        // Four features: a point with notes, a two-vertex line, a point with null properties, and
        // a feature with null geometry.
        String json = "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"notes\":\"behind the shed\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[151.25,-33.5]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"notes\":\"fire edge\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[151.2,-33.4],[151.3,-33.45]]}},"
                + "{\"type\":\"Feature\",\"properties\":null,\"geometry\":{\"type\":\"Point\",\"coordinates\":[151.3,-33.45]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"notes\":\"no place\"},\"geometry\":null}]}";
        Dialog dialog = importFile("Ridge_Fire.geojson", json.getBytes(StandardCharsets.UTF_8));
        assertEquals(message(dialog), "Imported GEOJSON File", title(dialog));

        PF_MapSet map = imported();
        // The file itself holds no name, so the map is named from the file name, with the
        // underscore turned into a space.
        assertEquals("Ridge Fire", map.getMapName());
        PF_MapPoint point = map.getPoints().iterator().next();
        assertEquals("behind the shed", point.notes);
        assertEquals(-33.5, point.coordinate.latitude, 1e-9);
        assertEquals(2, map.getLines().iterator().next().points.size());
        // The null-geometry feature adds no point, so only the two Point features count. The first
        // one listed is the point with notes.
        assertEquals(2, map.getPointCount());
    }

    @Test
    public void fileOfNoKnownFormatEndsInTheCodesMessage() throws Exception {
        // Every import format is enabled, so the refusal has to come from the file's content and
        // not from configuration.
        AppTestSupport.signIn("import_kml", "import_kmz", "import_gpx", "import_geojson", "import_pdf");
        StringBuilder text = new StringBuilder();
        // The header line is 24 characters long, so the loop stops after nine copies, at 216
        // characters.
        while (text.length() < 200) {
            text.append("name,latitude,longitude\n");
        }
        Dialog dialog = importFile("points.csv", text.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("Unable to Import Map", title(dialog));
        assertEquals("Unable to read map file. Format not supported.", message(dialog));
        // A refused file must leave the maps list empty.
        assertEquals(0, PF_MapsService.getInstance(AppTestSupport.app()).getPrivateMaps().sortByTimeArray().length);
    }

    @Test
    public void formatNotEnabledForTheOrganisationEndsInTheCodesMessage() throws Exception {
        // Only GPX is enabled, so a valid KML file is refused by configuration.
        AppTestSupport.signIn("import_gpx");
        Dialog dialog = importFile("Ridge_Fire.kml", KML.getBytes(StandardCharsets.UTF_8));
        assertEquals("Unable to Import Map", title(dialog));
        assertTrue(message(dialog), message(dialog).startsWith("Importing kml files is not enabled in your configuration"));
        assertEquals(0, PF_MapsService.getInstance(AppTestSupport.app()).getPrivateMaps().sortByTimeArray().length);
    }

    @Test
    public void fileUriImports() throws Exception {
        AppTestSupport.signIn("import_kml");
        File file = new File(AppTestSupport.app().getCacheDir(), "Ridge_Fire.kml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(KML.getBytes(StandardCharsets.UTF_8));
        }
        Dialog dialog = importUri(Uri.fromFile(file));
        assertEquals(message(dialog), "Imported KML File", title(dialog));
        // The KML's one point plus its one line make two features.
        assertEquals(2, imported().getPointCount() + imported().getLineCount());
    }

    /** A geospatial PDF with no feature data over 151.1..151.4 E, 33.4..33.6 S; its west half green. */
    @Test
    public void geospatialPdfImportsAsAMapWithItsOwnBaseLayer() throws Exception {
        AppTestSupport.signIn("import_pdf");
        // The page content fills a 200 by 300 rectangle with RGB 0, 0.5, 0, which is the west half
        // of the 400 by 300 page.
        String content = "0 0.5 0 rg 0 0 200 300 re f";
        // The Measure maps the unit square's corners in LPTS to the latitude and longitude pairs
        // in GPTS. These span 33.6 to 33.4 S and 151.1 to 151.4 E.
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [ 3 0 R ] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [ 0 0 400 300 ] /Contents 4 0 R"
                        + " /VP [ << /Type /Viewport /BBox [ 0 0 400 300 ] /Measure 5 0 R >> ] >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Measure /Subtype /GEO /Bounds [ 0 0 0 1 1 1 1 0 ] /LPTS [ 0 0 0 1 1 1 1 0 ]"
                        + " /GPTS [ -33.6 151.1 -33.4 151.1 -33.4 151.4 -33.6 151.4 ] >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Six xref entries: the free entry 0, then objects 1 to 5.
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each entry records the offset at which its object starts. The text is ASCII written
            // as ISO-8859-1, one byte per character, so pdf.length() equals the byte offset.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n0\n%%EOF\n");
        Dialog dialog = importFile("Ridge_Fire_Map.pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(message(dialog), "Imported PDF File", title(dialog));

        PF_MapSet map = imported();
        assertEquals(PF_MapType.ImportedPDF, map.getMapType());
        PF_MapLine border = map.getLines().iterator().next();
        // Five points fit a closed outline of the page's four corners, and the first corner lies
        // at 33.4 S.
        assertEquals(5, border.points.size());
        assertEquals(-33.4, border.points.get(0).latitude, 1e-6);

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda below store the layer it finds.
        com.brivero.PF_BaseLayer[] layer = new com.brivero.PF_BaseLayer[1];
        AppTestSupport.waitFor("the map's own layer", () -> {
            for (com.brivero.PF_BaseLayer each : PF_LayerService.getInstance(AppTestSupport.app()).getAllLayers()) {
                // The layer takes its name from the file name, with underscores turned into spaces
                // and " (PDF)" added.
                if (each.getName().equals("Ridge Fire Map (PDF)")) {
                    layer[0] = each;
                }
            }
            return layer[0] != null;
        });
        // Masking with 0xFFC0C0C0 keeps alpha and the top two bits of each colour. At 151.2 E,
        // west of the midpoint 151.25, the pixel must be opaque, with green from 0x80 to 0xBF and
        // red and blue below 0x40. At 151.3 E, every channel must be at least 0xC0.
        assertEquals(0xFF008000, pixel(layer[0], -33.5, 151.2) & 0xFFC0C0C0);
        assertEquals(0xFFC0C0C0, pixel(layer[0], -33.5, 151.3) & 0xFFC0C0C0);
    }

    /** The colour of the layer's tile at its deepest zoom under the point. */
    private static int pixel(com.brivero.PF_BaseLayer layer, double latitude, double longitude) {
        int zoom = layer.getMaxZoom();
        // Web Mercator tile maths at zoom z. x is the longitude's share of 360 degrees times 2^z;
        // for example, 151.2 E gives 331.2 / 360 = 0.92 of the tiles across. y applies the
        // Mercator latitude formula in the same way.
        double x = (longitude + 180) / 360 * (1 << zoom);
        double sin = Math.sin(Math.toRadians(latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (1 << zoom);
        // The integer parts pick the tile, and the fractions times 256 pick the pixel inside it,
        // taking tiles to be 256 pixels wide.
        byte[] tile = new PF_TileProvider(AppTestSupport.app(), layer).getTile((int) x, (int) y, zoom).data;
        return android.graphics.BitmapFactory.decodeByteArray(tile, 0, tile.length).getPixel((int) (x % 1 * 256), (int) (y % 1 * 256));
    }
}
