/*
 * Drives the export screen of an imported map under Robolectric: each test signs in with chosen
 * feature flags, imports the KML or KMZ from ImportTest, opens the map's export screen and taps
 * one action by its shown name. Written files are checked by content, by format rules, or by
 * importing them back through the same importer and comparing the point and line with
 * sameFeatures. Send and view actions are checked through the intent Robolectric records as the
 * next started activity, matched against the catch-all viewer registered in setUp. The activity
 * and root fields are set by openMap, so click, export, openWithApp and readBack work only after
 * it.
 */
package com.brivero.firemapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFString;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_MapType;
import com.brivero.firemapper.component.maps.PF_MapsService;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Projection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** The map's exports from the export screen, each file read back where the app can. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfStandIn.Document.class, PdfStandIn.Renderer.class, PdfStandIn.Page.class})
public class ExportTest {

    // Taken from ImportTest after its import, and used by every helper that looks up views,
    // services, files or started activities.
    private MainActivity activity;
    // Decor view of the activity's window, searched for the map bar, the export action list and
    // the feature bar; it is set together with activity.
    private View root;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // an app on the device that views and takes any file
        ShadowPackageManager packages = Shadows.shadowOf(AppTestSupport.app().getPackageManager());
        ComponentName viewer = new ComponentName("org.example.files", "org.example.files.Open");
        // The component is registered first so the filters below have an activity to attach to.
        packages.addActivityIfNotPresent(viewer);
        // One filter per action, each with the default category and any MIME type, lets the viewer
        // resolve for the view chooser in openWithApp and for single and multiple sends; Android
        // matches implicit activity intents only against filters that carry CATEGORY_DEFAULT.
        for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            packages.addIntentFilterForActivity(viewer, filter);
        }
    }

    /** Imports the test's KML (a point and a line), opens it, and opens its export screen. */
    private void openExport(String... features) throws Exception {
        openExport("Ridge_Fire.kml", ImportTest.KML.getBytes("UTF-8"), features);
    }

    private void openExport(String file, byte[] content, String... features) throws Exception {
        openMap(file, content, features);
        ViewGroup bar = root.findViewById(R.id.map_bar);
        // Taps the map bar's last button and then bExportMap; idling after each tap lets the main
        // looper run the work the tap posted before the next view lookup.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        AppTestSupport.idle();
        root.findViewById(R.id.bExportMap).performClick();
        AppTestSupport.idle();
    }

    private void openMap(String file, byte[] content, String... features) throws Exception {
        // import_kml and import_kmz are put in front of the caller's features so the import itself
        // is allowed; for features {export_kmz, import_kmz} the array becomes {import_kml,
        // import_kmz, export_kmz, import_kmz}, length 2 + 2 = 4, with the repeat kept.
        String[] all = new String[features.length + 2];
        all[0] = "import_kml";
        all[1] = "import_kmz";
        System.arraycopy(features, 0, all, 2, features.length);
        AppTestSupport.signIn(all);
        // importFile returns the dialog shown after the import; its positive button is pressed,
        // and only then is the map bar awaited.
        Dialog dialog = ImportTest.importFile(file, content);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ImportTest holds the activity it drove in a static field, so this test keeps working
        // with that same instance.
        activity = ImportTest.activity;
        root = activity.getWindow().getDecorView();
        // The bar may exist before its buttons are added, so both its presence and a non-zero
        // child count are awaited; openExport then taps its last child.
        AppTestSupport.waitFor("the map", () -> root.findViewById(R.id.map_bar) != null
                && ((ViewGroup) root.findViewById(R.id.map_bar)).getChildCount() > 0);
    }

    /** Taps the export screen's action, waits for the app's options dialog and returns the file. */
    private File export(String name, String extension) throws Exception {
        click(name);
        waitForOptions("Options");
        // The path is built rather than searched for: the file is expected in the export folder
        // under the map name Ridge Fire with the given extension, and the Options dialog showing
        // is taken as the point where callers may read it.
        return new File(activity.getFilesDir(), "export/Ridge Fire." + extension);
    }

    /** Taps the export screen's action of that name. */
    private void click(String name) {
        ListView actions = root.findViewById(R.id.lvActionList);
        PF_MapSet mapSet = PF_MapService.getInstance(activity).getMapSet();
        int position = -1;
        // Every item is scanned and the last match wins; items that are not PF_ExportAction are
        // skipped, and names are compared as getName returns them for this activity and map set,
        // so a renamed action fails as not offered.
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            Object item = actions.getAdapter().getItem(i);
            if (item instanceof PF_ExportAction && name.equals(((PF_ExportAction) item).getName(activity, mapSet))) {
                position = i;
            }
        }
        assertNotEquals(name + " not offered", -1, position);
        // The position is passed as both position and row id, with no row view.
        actions.performItemClick(null, position, position);
    }

    private static void waitForOptions(String title) throws InterruptedException {
        // Only the latest dialog counts, and its title is matched by suffix, so Options also
        // matches a title such as Export Image Options.
        AppTestSupport.waitFor(title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().endsWith(title));
    }

    /** Taps the test's app, first offered for viewing, and returns the intent handed to Android. */
    private Intent openWithApp() {
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = 0;
        // Each entry's package is compared with setUp's viewer, so other apps listed before it are
        // passed over.
        while (!"org.example.files".equals(((ResolveInfo) apps.getAdapter().getItem(position)).activityInfo.packageName)) {
            position++;
        }
        apps.performItemClick(null, position, position);
        AppTestSupport.idle();
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // recorded intent, not this one again.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Imports the exported file through the app's importer and returns the map it made. */
    private PF_MapSet readBack(File file) throws Exception {
        // The exported map's ID is kept so the loop below can tell the newly imported map apart
        // from it.
        PF_MapID exported = PF_MapService.getInstance(activity).getMapSet().getMapID();
        File copy = new File(file.getParentFile(), "readback-" + file.getName());
        // The import runs on a copy named, for example, readback-Ridge Fire.kml; Files.copy with
        // no options fails if that copy already exists, so each exported file is read back once.
        Files.copy(file.toPath(), copy.toPath());
        Dialog dialog = ImportTest.importFile(copy.getName(), Files.readAllBytes(copy.toPath()));
        // The dialog's message is the failure text, and success is told by a title beginning with
        // Imported.
        assertTrue(ImportTest.message(dialog), ImportTest.title(dialog).startsWith("Imported"));
        // The first private map in sortByTimeArray order whose ID differs from the exported one is
        // loaded and built; if only the exported map is listed, the AssertionError below is
        // thrown.
        for (PF_MapInfo info : PF_MapsService.getInstance(activity).getPrivateMaps().sortByTimeArray()) {
            if (!info.getMapID().equals(exported)) {
                return new PF_MapSet.Builder().load(info, activity).build();
            }
        }
        throw new AssertionError("no imported map");
    }

    private static void sameFeatures(PF_MapSet map) {
        // Takes the first point the map set yields, so an empty point set throws
        // NoSuchElementException; name and coordinates are compared to within 1e-5.
        PF_MapPoint point = map.getPoints().iterator().next();
        assertEquals("Water Tank", point.name);
        assertEquals(-33.5, point.coordinate.latitude, 1e-5);
        assertEquals(151.25, point.coordinate.longitude, 1e-5);
        // Exactly one line, with three vertices.
        assertEquals(1, map.getLineCount());
        assertEquals(3, map.getLines().iterator().next().points.size());
    }

    @Test
    public void kmlExportReadsBackAndOpensInAnApp() throws Exception {
        openExport("export_kml");
        File kml = export("Export KML File", "kml");
        // The chooser comes from the Options dialog that export waited for; the view intent must
        // name setUp's viewer class and carry a URI ending in .kml.
        Intent view = openWithApp();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("org.example.files.Open", view.getComponent().getClassName());
        assertTrue(view.getData().toString().endsWith(".kml"));
        sameFeatures(readBack(kml));
    }

    @Test
    public void gpxExportReadsBack() throws Exception {
        openExport("export_gpx", "import_gpx");
        File gpx = export("Export GPX File", "gpx");
        // GPX 1.1's order: the link after the map's name; a track's time only in its points
        String text = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
        // The (?s) flag lets . match newlines, so a time element directly after any trkpt's
        // opening tag passes wherever it sits in the file, while a time directly after a closing
        // type tag must appear nowhere.
        assertTrue(text, text.contains("</name><link ") && text.matches("(?s).*<trkpt [^>]*><time>.*") && !text.contains("</type><time>"));
        sameFeatures(readBack(gpx));
    }

    @Test
    public void kmzExportReadsBack() throws Exception {
        openExport("export_kmz", "import_kmz");
        sameFeatures(readBack(export("Export KMZ File", "kmz")));
    }

    @Test
    public void csvExportTablesThePoints() throws Exception {
        openExport("export_csv");
        String csv = new String(Files.readAllBytes(export("Export CSV File", "csv").toPath()), "UTF-8");
        // The split accepts CRLF or LF endings, and String.split drops trailing empty strings, so
        // a final newline adds no third entry; two entries means the first line plus one row for
        // the point, the line feature adding none.
        String[] lines = csv.split("\r?\n");
        assertEquals(csv, 2, lines.length);
        // The numbers are matched loosely: contains("-33.5") also passes for -33.50000.
        assertTrue(csv, lines[1].contains("Water Tank") && lines[1].contains("-33.5") && lines[1].contains("151.25"));
    }

    @Test
    public void zipExportHoldsTheMapFolder() throws Exception {
        openExport("export_zip");
        File zip = export("Export ZIP Folder", "zip");
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
            // Entry names are collected from the archive and any one ending in map passes; a
            // folder entry written as something/map/ ends with a slash and would not match.
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        assertTrue(names.toString(), names.stream().anyMatch(name -> name.endsWith("map")));
    }

    @Test
    public void geospatialPdfExportReadsBackWithItsFeatures() throws Exception {
        openExport("export_pdf", "import_pdf");
        // Page rendering goes through the PdfStandIn shadows named in @Config, and the map read
        // back must be typed ImportedPDF while still holding the same point and line.
        PF_MapSet map = readBack(export("Export Geospatial PDF", "pdf"));
        assertEquals(PF_MapType.ImportedPDF, map.getMapType());
        sameFeatures(map);
    }

    /** The PDF reader and writer, and the image projection, at their edges. */
    @Test
    public void pdfTokensStringsAndProjectionsHoldAtTheirEdges() throws Exception {
        // ISO-8859-1 maps each byte to one char, both when building the input and when decoding
        // the result.
        PF_PDFReader reader = new PF_PDFReader(new BufferedInputStream(new ByteArrayInputStream("ab eendstream 7".getBytes("ISO-8859-1"))), false);
        // In "ab eendstream 7" the first e starts a partial match that fails at the next e, and
        // the token really starts at that second e, so the bytes before it are "ab e"; the check
        // shows the failed partial match is not swallowed.
        assertEquals("ab e", new String(reader.readUntilToken("endstream"), "ISO-8859-1"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The string mixes a euro sign, which is outside Latin-1, with parentheses, which delimit
        // PDF literal strings, and the write-then-read round trip must return it exactly.
        new PF_PDFString("Ridge \u20ac5 (1)").write(new PF_PDFWriter(written));
        reader = new PF_PDFReader(new BufferedInputStream(new ByteArrayInputStream(written.toByteArray())), false);
        assertEquals("Ridge \u20ac5 (1)", new PF_PDFString(reader).string());
        // an image taller than the world at its zoom: north stays at the top
        PF_Projection projection = new PF_Projection(PF_Extents.epsg3857(), 256, 1024, 20);
        // Both limits must come out exactly at the poles, with zero tolerance.
        assertEquals(90, projection.getExtents().maxLatitude, 0);
        assertEquals(-90, projection.getExtents().minLatitude, 0);
    }

    @Test
    public void mapImageExportWritesAJpegOfThePageChosen() throws Exception {
        openExport("export_image");
        click("Export Map Image");
        AppTestSupport.waitFor("the image options", () -> activity.findViewById(R.id.bExportImage) != null);
        // A4 is picked before exporting, so the size checks below are of an A4 page.
        activity.findViewById(R.id.rbA4Size).performClick();
        activity.findViewById(R.id.bExportImage).performClick();
        waitForOptions("Export Image Options");
        // Only names starting with image are listed, and the first entry is the one checked.
        File[] files = new File(activity.getFilesDir(), "export").listFiles((folder, name) -> name.startsWith("image"));
        assertEquals("image.jpg", files[0].getName());
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(files[0].getPath());
        // a landscape A4 page at twice its size in points
        assertEquals(1684, image.getWidth());
        assertEquals(1190, image.getHeight());
        Intent view = openWithApp();
        assertEquals("image/jpg", view.getType());
    }

    @Test
    public void allPhotosExportSendsThePhotosWithTheirPlace() throws Exception {
        // A KMZ built by ImportTest.kmz into a new stream replaces the KML, with no flags beyond
        // the two imports openMap adds.
        openExport("Ridge_Fire.kmz", ImportTest.kmz(new java.io.ByteArrayOutputStream()));
        click("Export GPS Photos");
        Intent[] sent = new Intent[1];
        // The one-element array lets the lambda keep the intent it polls for; since
        // getNextStartedActivity consumes intents, the one found is kept rather than fetched
        // again.
        AppTestSupport.waitFor("the photos sent", () -> (sent[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("image/*", sent[0].getType());
        android.net.Uri uri = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // getLatLong reads the EXIF GPS tags of the shared image and returns null when they
            // are absent, which fails at the index below.
            double[] place = new androidx.exifinterface.media.ExifInterface(in).getLatLong();
            assertEquals(-33.5, place[0], 1e-4);
            assertEquals(151.25, place[1], 1e-4);
        }
    }

    @Test
    public void sendMapAsEmailAttachesEachEnabledExport() throws Exception {
        AppTestSupport.blockInternet();
        com.brivero.pocketfire.profile.PF_Profile.getInstance(AppTestSupport.app()).setDefaultEmail("ops@example.org");
        // Only the gpx, csv and pdf exports are enabled, and the attachment set must match those
        // three exactly.
        openExport("export_gpx", "export_csv", "export_pdf");
        click("Send Map as Email");
        Intent[] sent = new Intent[1];
        AppTestSupport.waitFor("the email", () -> (sent[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent[0].getAction());
        assertEquals("FireMapper - Ridge Fire", sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("ops@example.org", sent[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).startsWith("Map Name: Ridge Fire\n"));
        // A TreeSet sorts the names so the check does not depend on attachment order; the names
        // here are RidgeFire with no space, unlike the exported Ridge Fire files.
        java.util.Set<String> files = new java.util.TreeSet<>();
        for (android.net.Uri uri : sent[0].<android.net.Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            files.add(uri.getLastPathSegment());
            if (uri.getLastPathSegment().endsWith(".pdf")) {
                try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    String pdf = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
                    // Each PDF attachment must begin with the %PDF header and, once trailing
                    // whitespace is trimmed, end with the %%EOF marker; ISO-8859-1 keeps every
                    // byte as one char.
                    assertTrue(pdf, pdf.startsWith("%PDF") && pdf.trim().endsWith("%%EOF"));
                }
            }
        }
        // the KML is not enabled for this organisation
        assertEquals("[RidgeFire.csv, RidgeFire.gpx, RidgeFire.pdf]", files.toString());
    }

    // Set by tapFeatureButton to the tapped button's view, so featureDownloadsAsEachFormat can tap
    // it again to reopen the format list.
    private View featureButton;

    /** Opens the imported map, taps the point's marker on the map and that feature's button. */
    private void tapFeatureButton(String text, String... features) throws Exception {
        openMap("Ridge_Fire.kml", ImportTest.KML.getBytes("UTF-8"), features);
        // The map fragment sits in the child fragment manager of the content_frame fragment, under
        // mapView.
        com.google.android.gms.maps.SupportMapFragment map = (com.google.android.gms.maps.SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getChildFragmentManager().findFragmentById(R.id.mapView);
        android.graphics.Point[] at = new android.graphics.Point[1];
        // The point's screen position comes from the map's own projection once getMapAsync
        // delivers the map; the array carries it out of the callback, and the wait polls until it
        // is set.
        map.getMapAsync(googleMap -> at[0] = googleMap.getProjection().toScreenLocation(new com.google.android.gms.maps.model.LatLng(-33.5, 151.25)));
        AppTestSupport.waitFor("the map view", () -> at[0] != null);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same pixel, 50 ms apart and sharing the down time now, make a
        // tap well inside the long-press timeout.
        map.getView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at[0].x, at[0].y, 0));
        map.getView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, at[0].x, at[0].y, 0));
        AppTestSupport.waitFor("the point selected", () -> com.brivero.firemapper.component.editor.PF_EditorService.getInstance(activity).getSelectedFeature() != null);
        View bar = root.findViewById(R.id.feature_bar);
        // The bar's _featureButtons and _buttonViews fields are read by reflection; the view is
        // taken at the same index as the button whose text, for the selected feature, matches.
        com.brivero.firemapper.component.PF_FeatureButton[] buttons = org.robolectric.util.ReflectionHelpers.getField(bar, "_featureButtons");
        View[] views = org.robolectric.util.ReflectionHelpers.getField(bar, "_buttonViews");
        Object selected = com.brivero.firemapper.component.editor.PF_EditorService.getInstance(activity).getSelectedFeature();
        for (int i = 0; i < buttons.length; i++) {
            if (text.equals(buttons[i].getText(activity, (com.brivero.firemapper.component.map.object.PF_Feature) selected))) {
                featureButton = views[i];
                featureButton.performClick();
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    @Test
    public void featureDownloadsAsEachFormat() throws Exception {
        tapFeatureButton("Download Feature", "download_feature");
        java.util.Map<String, String> files = new java.util.TreeMap<>();
        // Each pass reads the latest dialog afresh, because tapping featureButton at the end of
        // the pass reopens the format list; the count is also read again on each pass.
        for (int i = 0; i < ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount(); i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            waitForOptions("Options");
            android.net.Uri uri = openWithApp().getData();
            try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                // The key is the URI's extension: the greedy .*\. removes everything up to the
                // last dot, so name.geojson gives geojson; the TreeMap sorts the keys, and a
                // repeated format would overwrite its earlier entry.
                files.put(uri.getLastPathSegment().replaceAll(".*\\.", ""), new String(in.readAllBytes(), "UTF-8"));
            }
            featureButton.performClick();
            AppTestSupport.idle();
        }
        assertEquals("[csv, geojson, gpx, kml]", files.keySet().toString());
        assertTrue(files.get("csv"), files.get("csv").contains("\"Water Tank\",\"Point\",\"behind the shed\",\"-33.5\",\"151.25\""));
        // GPX puts lat and lon as attributes of wpt, with time before name inside it.
        assertTrue(files.get("gpx"), files.get("gpx").matches("(?s).*<wpt lat=\"-33.5\" lon=\"151.25\"><time>[^<]*</time><name>Water Tank</name>.*"));
        // KML and GeoJSON write longitude first, so 151.25 precedes -33.5, and KML adds an
        // altitude of 0.
        assertTrue(files.get("kml"), files.get("kml").contains("<coordinates>151.25,-33.5,0</coordinates>"));
        assertTrue(files.get("geojson"), files.get("geojson").contains("\"Name\":\"Water Tank\"")
                && files.get("geojson").contains("\"coordinates\":[151.25,-33.5]"));
        // a single feature reads back too (its extents are a point: the map falls back to the world)
        Dialog dialog = ImportTest.importFile("feature.kml", files.get("kml").getBytes("UTF-8"));
        assertTrue(ImportTest.message(dialog), ImportTest.title(dialog).startsWith("Imported"));
    }

    @Test
    public void featureSendsAsEmail() throws Exception {
        AppTestSupport.blockInternet();
        com.brivero.pocketfire.profile.PF_Profile.getInstance(AppTestSupport.app()).setDefaultEmail("ops@example.org");
        tapFeatureButton("Send as Email", "email_feature");
        Intent[] sent = new Intent[1];
        AppTestSupport.waitFor("the email", () -> (sent[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent[0].getAction());
        assertEquals("text/html", sent[0].getType());
        assertEquals("ops@example.org", sent[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The HTML body must carry the point's place as query=latitude,longitude.
        assertTrue(sent[0].getStringExtra(Intent.EXTRA_HTML_TEXT).contains("query=-33.5,151.25"));
        // The URIs' last segments are compared as a list, so the order image, KML, GPX matters.
        assertEquals("[Water Tank.jpg, Water Tank.kml, Water Tank.gpx]", sent[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM).stream()
                .map(uri -> ((android.net.Uri) uri).getLastPathSegment()).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void featureSendsAsText() throws Exception {
        AppTestSupport.blockInternet();
        com.brivero.pocketfire.profile.PF_Profile.getInstance(AppTestSupport.app()).setDefaultPhone("0400000000");
        tapFeatureButton("Send as Text", "text_feature");
        Intent[] sent = new Intent[1];
        AppTestSupport.waitFor("the text", () -> (sent[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("0400000000", sent[0].getStringExtra("address"));
        // The body gives degrees and decimal minutes: 0.5° is 30.000′ and 0.25° is 15.000′, with
        // the sign kept on the degrees.
        assertTrue(sent[0].getStringExtra("sms_body"), sent[0].getStringExtra("sms_body").contains("Lat: -33˚  30.000′   Lng: 151˚  15.000′"));
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(sent[0].getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(600, android.graphics.BitmapFactory.decodeStream(in).getWidth()); // the map preview
        }
    }
}
