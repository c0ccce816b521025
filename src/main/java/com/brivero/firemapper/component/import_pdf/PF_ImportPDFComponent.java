/*
 * Imports a geo-referenced PDF as a map set, using the first page's first viewport Measure entry
 * to tie page coordinates to latitude and longitude. The input stream is copied to a temporary
 * file, which is read twice: by the PDF object reader for metadata, and by the platform
 * PdfRenderer for drawing. If the document's Map dictionary holds a decodable GeoJSON Features
 * stream, that vector data is returned. Otherwise the first page is rendered into 256-pixel tiles
 * for zoom 2 up to a computed maximum, and a border line around the four geo corners is added.
 * Rendering is placed on each tile by an affine transform solved from three page corners and their
 * tile-screen positions.
 */
package com.brivero.firemapper.component.import_pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_ImportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFDocument;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFArray;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFNumber;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFStream;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFString;
import com.brivero.firemapper.component.import_geojson.PF_DecodeGeoJson;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.layer.PF_TileLayer;
import com.brivero.firemapper.component.layer.PF_TileProvider;
import com.brivero.firemapper.component.map.json.PF_Folder;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_MapType;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.intent.PF_TempFile;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Projection;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PF_ImportPDFComponent extends PF_Component implements PF_ImportAddon {

    // ###########################################################################################################
    // "Public" API
    // ###########################################################################################################

    @Override
    public boolean validHeader(final byte[] header) {
        // Reads six bytes without a length check, so the caller must pass a header of at least six
        // bytes or an ArrayIndexOutOfBoundsException is thrown.
        return ((header[0] == 0x25) && // %PDF-1
                (header[1] == 0x50) &&
                (header[2] == 0x44) &&
                (header[3] == 0x46) &&
                (header[4] == 0x2D) &&
                (header[5] == 0x31));
    }

    @Override
    public String getExtension() {
        return "pdf";
    }

    @Override
    public PF_MapSet getMapSet(final Context context, final BufferedInputStream is, final String mapName, final PF_Listener listener) throws Exception {
        // The stream is copied to a file because PdfRenderer needs a seekable
        // ParcelFileDescriptor, and because the metadata reader and the renderer each read the
        // data from the start.
        final PF_TempFile tmpFile = new PF_TempFile(context, "import", "pdf", "application/pdf");
        final FileOutputStream fos = tmpFile.getOutputStream();
        byte[] data = new byte[8192];

        int count;
        // read returns -1 at end of stream; copying stops there, and both streams are closed
        // before the file is reopened.
        while ((count = is.read(data)) > 0) {
            fos.write(data, 0, count);
        }
        is.close();
        fos.close();

        listener.onStatus(PF_Status.info("Reading PDF Metadata..."));

        final FileInputStream tmpReader = tmpFile.getInputStream();
        final BufferedInputStream bReader = new BufferedInputStream(tmpReader, 1024 * 1024);
        // Walks the object tree Root, Pages, Kids[0], VP[0], Measure; any missing link aborts the
        // import with an exception naming the absent entry.
        final PF_PDFReader pdfReader = new PF_PDFReader(bReader, false);
        final PF_PDFDocument pdfDoc = new PF_PDFDocument(pdfReader);
        final PF_PDFDictionary rootObject = pdfDoc.trailer().getDict("Root");
        if (rootObject == null) {
            throw new Exception("No Geo-referencing information in the PDF (No Root Object)");
        }

        final PF_PDFDictionary pageTree = rootObject.getDict("Pages");
        if (pageTree == null) {
            throw new Exception("No Geo-referencing information in the PDF (No Pages Object)");
        }

        final PF_PDFArray kids = pageTree.getArray("Kids");
        if (kids == null) {
            throw new Exception("No Geo-referencing information in the PDF (No Kids Object)");
        }

        // Only the first page is used, and later its first viewport, so a multi-page PDF imports
        // just page one.
        final PF_PDFDictionary firstPage = kids.getDict(0);
        if (firstPage == null) {
            throw new Exception("No Geo-referencing information in the PDF (No Page Object)");
        }

        final PF_PDFArray vp = firstPage.getArray("VP");
        if (vp == null) {
            throw new Exception("No Geo-referencing information in the PDF (No VP Object)");
        }

        final PF_PDFDictionary firstVP = vp.getDict(0);
        final PF_PDFDictionary measure = firstVP.getDict("Measure");
        if (measure == null) {
            throw new Exception("No Geo-referencing information in the PDF (No Measure Object)");
        }

        // GPTS is read as four latitude/longitude pairs, eight numbers in all; LPTS holds four
        // matching x,y pairs, in the same order, as fractions of the viewport BBox.
        final PF_PDFArray gpts = measure.getArray("GPTS");
        if (gpts == null) {
            throw new Exception("No Geo-referencing information in the PDF (No GPTS Object)");
        }

        final PF_PDFArray lpts = measure.getArray("LPTS");
        if (lpts == null) {
            throw new Exception("No Geo-referencing information in the PDF (No LPTS Object)");
        }

        // When Bounds is absent, a default is built from the four corners of the unit square:
        // (0,0), (0,1), (1,1), (1,0).
        PF_PDFArray bounds = measure.getArray("Bounds");
        if (bounds == null) {
            bounds = new PF_PDFArray();

            bounds.add(new PF_PDFNumber(0));
            bounds.add(new PF_PDFNumber(0));

            bounds.add(new PF_PDFNumber(0));
            bounds.add(new PF_PDFNumber(1));

            bounds.add(new PF_PDFNumber(1));
            bounds.add(new PF_PDFNumber(1));

            bounds.add(new PF_PDFNumber(1));
            bounds.add(new PF_PDFNumber(0));
        }

        // The GPTS points are passed in file order, so the extents depend on the file listing its
        // corners in this order.
        final LatLng c_1_1 = new LatLng(gpts.getNumber(0).toDouble(), gpts.getNumber(1).toDouble());
        final LatLng c_2_1 = new LatLng(gpts.getNumber(2).toDouble(), gpts.getNumber(3).toDouble());
        final LatLng c_2_2 = new LatLng(gpts.getNumber(4).toDouble(), gpts.getNumber(5).toDouble());
        final LatLng c_1_2 = new LatLng(gpts.getNumber(6).toDouble(), gpts.getNumber(7).toDouble());

        final PF_Extents extents = PF_Extents.fromOuterCorners(c_1_1, c_2_1, c_2_2, c_1_2);

        if (!extents.isValid()) {
            throw new Exception("Unsupported Extents in PDF.");
        }

        PF_Extents contentExtents;
        // Content extents are optional: if fromInnerCorners throws, contentExtents stays null and
        // every tile later takes the transparent PNG path.
        try {
            contentExtents = PF_Extents.fromInnerCorners(
                new LatLng(gpts.getNumber(0).toDouble(), gpts.getNumber(1).toDouble()),
                new LatLng(gpts.getNumber(2).toDouble(), gpts.getNumber(3).toDouble()),
                new LatLng(gpts.getNumber(4).toDouble(), gpts.getNumber(5).toDouble()),
                new LatLng(gpts.getNumber(6).toDouble(), gpts.getNumber(7).toDouble()));
        }
        catch (Exception e) {
            contentExtents = null;
        }

        // BBox is minX, minY, maxX, maxY in page units; it is required because LPTS fractions are
        // scaled into it.
        final PF_PDFArray bbox = firstVP.getArray("BBox");
        if (bbox == null) {
            throw new Exception("No Geo-referencing information in the PDF (No BBox Object)");
        }

        final float minX = bbox.getNumber(0).toFloat();
        final float minY = bbox.getNumber(1).toFloat();
        final float maxX = bbox.getNumber(2).toFloat();
        final float maxY = bbox.getNumber(3).toFloat();

        float top = 0;
        float left = 0;
        float right = 0;
        float bottom = 0;
        LatLng tlc = null;
        LatLng blc = null;
        LatLng brc = null;
        LatLng trc = null;
        // For each of the four points, the rounded LPTS pair picks which corner it is, and the
        // exact fraction gives its page position. A pair that does not round to 0 or 1 on both
        // axes matches no branch, and that corner stays null.
        for (int i = 0; i < 4; i++) {
            int x = (int) Math.round(lpts.getNumber(i * 2).toDouble());
            int y = (int) Math.round(lpts.getNumber((i * 2) + 1).toDouble());

            float x_pct = lpts.getNumber(i * 2).toFloat();
            float y_pct = lpts.getNumber((i * 2) + 1).toFloat();

            // Linear interpolation inside BBox, for example x_pct 0.02 with minX 36 and maxX 756
            // gives 0.98*36 + 0.02*756 = 50.4, while the rounded x of 0 marks it as a left corner.
            float x_pos = (1 - x_pct) * minX + x_pct * maxX;
            float y_pos = (1 - y_pct) * minY + y_pct * maxY;

            LatLng latLng = new LatLng(gpts.getNumber(i * 2).toDouble(), gpts.getNumber((i * 2) + 1).toDouble());

            // PDF page y grows upward, so a y fraction of 1 is the top edge and 0 the bottom.
            if (x == 0 && y == 1) {
                top = y_pos;
                left = x_pos;
                tlc = latLng;
            } else if (x == 0 && y == 0) {
                bottom = y_pos;
                left = x_pos;
                blc = latLng;
            } else if (x == 1 && y == 0) {
                bottom = y_pos;
                right = x_pos;
                brc = latLng;
            } else if (x == 1 && y == 1) {
                top = y_pos;
                right = x_pos;
                trc = latLng;
            }
        }

        // Rejects corner sets that do not form a parallelogram on the ground, because tiles are
        // placed with an affine transform, which can only map a parallelogram to a parallelogram.
        if (!isParallelogram(tlc, blc, brc, trc)) {
            throw new Exception("Map Projection used by this PDF is not supported. FireMapper only supports mercator map projections (i.e. lines of equal latitude/longitude are straight and parallel).");
        }

        // Page-unit size of the geo-referenced area, truncated to whole units; it sizes the
        // preview and the base projection.
        final int width = (int) Math.abs(right - left);
        final int height = (int) Math.abs(bottom - top);

        final PointF tl = new PointF(left, top);
        final PointF bl = new PointF(left, bottom);
        final PointF br = new PointF(right, bottom);

        String name = mapName;
        // An empty caller name falls back to a default. A Name entry in the Map dictionary below
        // overrides either one.
        if (name.length() == 0) {
            name = "Imported PDF";
        }

        String notes = "imported pdf";

        // Optional vector path: a decodable Features stream is parsed as GeoJSON, and that set is
        // returned without rendering any tiles.
        try {
            final PF_PDFDictionary mapDict = rootObject.getDict("Map");
            if (mapDict != null) {
                listener.onStatus(PF_Status.info("Loading Feature Data from GeoPDF..."));
                PF_PDFString tmpname = mapDict.getString("Name");
                if (tmpname != null) {
                    name = tmpname.string();
                }

                PF_PDFString tmpNotes = mapDict.getString("Notes");
                if (tmpNotes != null) {
                    notes = tmpNotes.string();
                }

                final PF_PDFStream features = mapDict.getStream("Features");
                if (features != null) {
                    byte[] geoJson = features.decoded();
                    if (geoJson != null) {
                        final InputStream geoJSONStream = new ByteArrayInputStream(geoJson);
                        final PF_MapSet mapSet = PF_DecodeGeoJson.decode(geoJSONStream, name);
                        mapSet.setMapType(PF_MapType.ImportedPDF);
                        mapSet.setMapName(name);
                        mapSet.setMapNotes(notes);
                        return mapSet;
                    }
                }
            }
        }
        catch (Exception geoJsonE) {
            // Any failure here is logged and the import falls through to tile rendering; name and
            // notes keep whatever the Map dictionary had already set.
            PF_Log.e(this, geoJsonE);
        }

        bReader.close();

        // A fresh map ID owns the folder that the tile files are written under.
        final PF_MapID mapID = PF_MapID.generateID();
        final PF_MapSet.Builder builder = new PF_MapSet.Builder();
        builder.mapName(name);
        builder.mapType(PF_MapType.ImportedPDF);
        builder.mapNotes(notes);
        builder.mapID(mapID);

        try {
            final PF_Projection projection = new PF_Projection(extents, width, height, 25);
            final PF_Folder imageTilesFolder = mapID.getFolder(context).getFolder("layer");

            // One level deeper than the rounded-up projection zoom, for example a zoom of 15.3
            // gives ceil 16 plus 1, so maxZoom is 17.
            final int maxZoom = (int)Math.ceil(projection.getZoom()) + 1;

            // Open PDF
            final ParcelFileDescriptor file = ParcelFileDescriptor.open(tmpFile.getFile(), ParcelFileDescriptor.MODE_READ_ONLY );
            // The renderer reopens the temporary file read-only; page 0 matches the page whose
            // metadata was read above.
            final PdfRenderer renderer = new PdfRenderer(file);
            final PdfRenderer.Page page = renderer.openPage(0);

            boolean isSatelliteImagery = false;
            try {
                listener.onStatus(PF_Status.info("Detecting Base Layer..."));

                // The longer side is scaled to 200 pixels, for example a 1000 by 500 unit area
                // gives scale 0.2 and a 200 by 100 preview.
                final float scale = 200f / Math.max(width, height);
                final Bitmap previewBitmap = Bitmap.createBitmap((int)(width * scale), (int)(height * scale), Bitmap.Config.ARGB_8888);
                final Matrix m = new Matrix();
                // The translation moves the area's left and top corner to the origin before
                // scaling to preview size.
                m.postTranslate(-left, -top);

                m.postScale(
                    (float) previewBitmap.getWidth() / width,
                    (float) previewBitmap.getHeight() / height);

                page.render(previewBitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // Base layer detection is only a guess; if it fails, the exception is logged and
                // the default of false is kept.
                isSatelliteImagery = isSatellite(previewBitmap);

                previewBitmap.recycle();
            }
            catch(Exception e) {
                PF_Log.e(this, e);
            }

            String layerName = name + " (PDF)";
            // A detected satellite-style base layer switches the tile layer from three to four
            // channels and sets its last flag.
            int noChannels = 3;
            if (isSatelliteImagery) {
                noChannels = 4;
            }

            // Minimum zoom 2 matches the first zoom level in the tile loops below.
            final PF_TileLayer tileLayer = new PF_TileLayer(layerName, 0, 2, maxZoom, extents, noChannels, false, false, true, isSatelliteImagery);
            tileLayer.setFolder(imageTilesFolder.getFolder(tileLayer.getDefaultFolderName()));
            final PF_TileProvider tileProvider = new PF_TileProvider(context, tileLayer);

            final PF_ViewSettings.Builder viewSettingsBuilder = new PF_ViewSettings.Builder();
            // Opens four levels below the deepest tile zoom, but never below 2, for example
            // maxZoom 17 gives view zoom 13.
            viewSettingsBuilder.viewZoom(Math.max(2, maxZoom-4));
            viewSettingsBuilder.viewCenter(extents.getCenter());
            builder.viewSettings(viewSettingsBuilder.build());

            listener.onStatus(PF_Status.info("Calculating Tiles..."));
            int numTiles = 0;
            // The first pass only counts tiles, so the second pass can report a percentage.
            for (int z = 2; z <= maxZoom; z++) {
                final PF_Projection zoomProjection = new PF_Projection(extents, z);
                numTiles += zoomProjection.getTileCount();
            }

            Paint tilePaint = new Paint();
            tilePaint.setStyle(Paint.Style.STROKE);
            tilePaint.setStrokeWidth(2);
            tilePaint.setColor(Color.BLACK);
            // These buffers, the matrix and the tile bitmap are allocated once and reused for
            // every tile to avoid per-tile allocation.
            float[] xyc = new float[6];
            float[] xyl = new float[6];
            Rect screenRect = new Rect(0, 0, 256, 256);
            Matrix m = new Matrix();
            Bitmap tileBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream(20000);

            int tileCount = 0;
            // Coefficients of a six-equation linear system linking the page points tl, bl and br
            // to six affine unknowns, one x equation and one y equation per point. It is inverted
            // once, so each tile can solve for its unknowns with one matrix-vector product.
            float[][] a = new float[6][6];
            a[0][0] = tl.x;
            a[0][1] = tl.y;
            a[0][2] = 0;
            a[0][3] = 0;
            a[0][4] = 1;
            a[0][5] = 0;

            a[1][0] = 0;
            a[1][1] = 0;
            a[1][2] = tl.x;
            a[1][3] = tl.y;
            a[1][4] = 0;
            a[1][5] = 1;

            a[2][0] = bl.x;
            a[2][1] = bl.y;
            a[2][2] = 0;
            a[2][3] = 0;
            a[2][4] = 1;
            a[2][5] = 0;

            a[3][0] = 0;
            a[3][1] = 0;
            a[3][2] = bl.x;
            a[3][3] = bl.y;
            a[3][4] = 0;
            a[3][5] = 1;

            a[4][0] = br.x;
            a[4][1] = br.y;
            a[4][2] = 0;
            a[4][3] = 0;
            a[4][4] = 1;
            a[4][5] = 0;

            a[5][0] = 0;
            a[5][1] = 0;
            a[5][2] = br.x;
            a[5][3] = br.y;
            a[5][4] = 0;
            a[5][5] = 1;

            // invertMatrix also reduces the array it is given in place; only the returned inverse
            // is kept.
            a = invertMatrix(a);

            for (int z = 2; z <= maxZoom; z++) {
                final PF_Projection zoomProjection = new PF_Projection(extents, z);
                // Zoom levels at which the extents project to zero width or height produce no
                // tiles.
                if (zoomProjection.getWidth() == 0 || zoomProjection.getHeight() == 0) {
                    continue;
                }

                final int maxTileX = zoomProjection.getMaxTileX();
                final int maxTileY = zoomProjection.getMaxTileY();
                final int minTileX = zoomProjection.getMinTileX();
                final int minTileY = zoomProjection.getMinTileY();

                for (int y = minTileY; y <= maxTileY; y++) {
                    for (int x = minTileX; x <= maxTileX; x++) {
                        // Progress is reported every fifth tile, for example 50 of 200 tiles shows
                        // 25%.
                        if (tileCount % 5 == 0) {
                            listener.onStatus(PF_Status.info("Generating Tiles... (" + ((100 * tileCount) / numTiles) + "%)"));
                        }
                        tileCount++;

                        // Projection for a single 256-pixel tile; its screen rectangle locates the
                        // map within the tile.
                        final PF_Projection tileProjection = new PF_Projection(x, y, z, 256);
                        final Rect mapRect = tileProjection.extentsToScreenRect(extents);
                        screenRect.set(0, 0, 256, 256);
                        // intersect clips screenRect to the map's part of the tile and returns
                        // false when they do not overlap; such tiles are skipped and no file is
                        // saved for them.
                        if (!screenRect.intersect(mapRect)) {
                            continue;
                        }

                        // Tiles fully inside the content extents are drawn on white and saved as
                        // JPEG. Edge tiles start transparent and are saved as PNG so that the area
                        // outside the map stays clear.
                        boolean usePNG = contentExtents == null || !contentExtents.encloses(tileProjection.getExtents());
                        if (usePNG) {
                            tileBitmap.eraseColor(0);
                        }
                        else {
                            tileBitmap.eraseColor(Color.WHITE);
                        }

                        // Tile-screen positions of the three geo corners that match the page
                        // points tl, bl and br in the solved system.
                        final Point c = tileProjection.latLngToScreen(tlc);
                        final Point l = tileProjection.latLngToScreen(blc);
                        final Point r = tileProjection.latLngToScreen(brc);
                        xyc[0] = c.x;
                        xyc[1] = c.y;
                        xyc[2] = l.x;
                        xyc[3] = l.y;
                        xyc[4] = r.x;
                        xyc[5] = r.y;

                        // Each of the six products is one row of the inverse times the corner
                        // screen positions, giving the affine coefficients that carry page points
                        // onto this tile.
                        xyl[0] =
                                (xyc[0]*a[0][0] +
                                 xyc[1]*a[0][1] +
                                 xyc[2]*a[0][2] +
                                 xyc[3]*a[0][3] +
                                 xyc[4]*a[0][4] +
                                 xyc[5]*a[0][5]);

                        xyl[1] =
                                (xyc[0]*a[1][0] +
                                 xyc[1]*a[1][1] +
                                 xyc[2]*a[1][2] +
                                 xyc[3]*a[1][3] +
                                 xyc[4]*a[1][4] +
                                 xyc[5]*a[1][5]);

                        xyl[2] =
                                (xyc[0]*a[2][0] +
                                 xyc[1]*a[2][1] +
                                 xyc[2]*a[2][2] +
                                 xyc[3]*a[2][3] +
                                 xyc[4]*a[2][4] +
                                 xyc[5]*a[2][5]);

                        xyl[3] =
                                (xyc[0]*a[3][0] +
                                 xyc[1]*a[3][1] +
                                 xyc[2]*a[3][2] +
                                 xyc[3]*a[3][3] +
                                 xyc[4]*a[3][4] +
                                 xyc[5]*a[3][5]);

                        xyl[4] =
                                (xyc[0]*a[4][0] +
                                 xyc[1]*a[4][1] +
                                 xyc[2]*a[4][2] +
                                 xyc[3]*a[4][3] +
                                 xyc[4]*a[4][4] +
                                 xyc[5]*a[4][5]);

                        xyl[5] =
                                (xyc[0]*a[5][0] +
                                 xyc[1]*a[5][1] +
                                 xyc[2]*a[5][2] +
                                 xyc[3]*a[5][3] +
                                 xyc[4]*a[5][4] +
                                 xyc[5]*a[5][5]);

                        // The six coefficients are arranged into the first two rows of the
                        // platform's 3x3 matrix; the last row 0, 0, 1 keeps it affine.
                        m.setValues(new float[] {
                            xyl[0], xyl[2], xyl[4],
                            xyl[1], xyl[3], xyl[5],
                            0, 0, 1
                        });

                        // Pre-operations apply first: a renderer point (x, y) becomes (x, H − y),
                        // where H is the page height. This turns the renderer's downward y into
                        // the upward y used by BBox and LPTS.
                        m.preScale(1, -1);
                        m.preTranslate(0, -page.getHeight());

                        // The clip limits drawing to the map's part of the tile; the rest keeps
                        // the erase colour set above.
                        page.render(tileBitmap, screenRect, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                        // Quality 90 affects only JPEG; PNG compression is lossless and ignores
                        // it.
                        tileBitmap.compress(
                                usePNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                                90,
                                imageOutputStream);

                        tileProvider.saveTile(x, y, z, imageOutputStream.toByteArray());
                        // The stream is reset so that the next tile's bytes do not follow this
                        // one's.
                        imageOutputStream.reset();
                    }
                }

                tileProvider.close();
            }

            page.close();
            renderer.close();

        } catch (Exception e) {
            PF_Log.e(this, e);
            throw new Exception("Unable to render tiles from imported PDF file!");
        }

        // The first corner is repeated so that the border line closes into a ring.
        List<LatLng> points = new ArrayList<>(5);
        points.add(tlc);
        points.add(blc);
        points.add(brc);
        points.add(trc);
        points.add(tlc);

        final PF_MapLineBuilder lineBuilder = new PF_MapLineBuilder();
        lineBuilder.source = PF_Source.PDFBorder;
        lineBuilder.points = points;
        lineBuilder.name = "PDF Bounds (" + name + ")";
        lineBuilder.notes = "Imported PDF Document Boundary";
        final PF_MapLine border = new PF_MapLine(lineBuilder);
        builder.addLine(border);

        return builder.build();
    }

    @Override
    public boolean isEnabled(final PF_AppFeatures appFeatures) {
        return appFeatures.importPDF();
    }

    // ###########################################################################################################
    // "Private" Methods
    // ###########################################################################################################

    private boolean isParallelogram(final LatLng tl, final LatLng bl, final LatLng br, final LatLng tr) {
        // Tries three pairings of the points and passes if any one has coinciding midpoints. The
        // tl-br against bl-tr pairing is the diagonal test of a parallelogram.
        return checkMidpoint(tl, bl, br, tr) ||
               checkMidpoint(tl, tr, bl, br) ||
               checkMidpoint(tl, br, bl, tr);
    }

    /**
     * Compares the midpoint of p1 and p2 with the midpoint of p3 and p4, averaging latitude and
     * longitude directly.
     */
    private boolean checkMidpoint(final LatLng p1, final LatLng p2, final LatLng p3, final LatLng p4) {
        double d = PF_DistanceFormat.getDistance(
                new LatLng((p1.latitude + p2.latitude) / 2, (p1.longitude + p2.longitude) / 2),
                new LatLng((p3.latitude + p4.latitude) / 2, (p3.longitude + p4.longitude) / 2)
        );

        // The midpoints count as the same when their distance is below 500 in the units returned
        // by getDistance.
        return d < 500d;
    }

    /**
     * Inverts a square matrix by LU decomposition with scaled partial pivoting, solving one column
     * of the identity at a time.
     */
    private static float[][] invertMatrix(final float[][] a) {
        final int n = a.length;
        final float[][] x = new float[n][n];
        final float[][] b = new float[n][n];
        final int[] index = new int[n];
        for (int i = 0; i < n; ++i) {
            b[i][i] = 1;
        }

        // After this call the lower part of the array holds elimination multipliers, the upper
        // part holds U, and index holds the pivot row order.
        gaussian(a, index);

        // Forward substitution applies the stored multipliers to the identity, in pivot order.
        for (int i = 0; i < n - 1; ++i) {
            for (int j = i + 1; j < n; ++j) {
                for (int k = 0; k < n; ++k) {
                    b[index[j]][k] -= a[index[j]][i] * b[index[i]][k];
                }
            }
        }

        // Back substitution for each column i, from the last row upward, dividing by the diagonal
        // of U.
        for (int i = 0; i < n; ++i) {
            x[n - 1][i] = b[index[n - 1]][i] / a[index[n - 1]][n - 1];
            for (int j = n - 2; j >= 0; --j) {
                x[j][i] = b[index[j]][i];
                for (int k = j + 1; k < n; ++k) {
                    x[j][i] -= a[index[j]][k] * x[k][i];
                }
                x[j][i] /= a[index[j]][j];
            }
        }
        return x;
    }

    /**
     * Gaussian elimination in place with scaled partial pivoting. Rows are never moved; index
     * records the pivot order instead.
     */
    public static void gaussian(final float[][] a, final int[] index) {
        final int n = index.length;
        final float[] c = new float[n];

        // Starts with the identity permutation.
        for (int i = 0; i < n; ++i)
            index[i] = i;

        // Each row's scale is its largest absolute entry, so pivots are chosen by size relative to
        // their own row.
        for (int i = 0; i < n; ++i) {
            float c1 = 0;
            for (int j = 0; j < n; ++j) {
                final float c0 = Math.abs(a[i][j]);
                if (c0 > c1) c1 = c0;
            }
            c[i] = c1;
        }

        int k = 0;
        // For each column, the row with the largest scaled entry among the remaining rows becomes
        // the pivot.
        for (int j = 0; j < n - 1; ++j) {
            float pi1 = 0;
            for (int i = j; i < n; ++i) {
                float pi0 = Math.abs(a[index[i]][j]);
                pi0 /= c[index[i]];
                if (pi0 > pi1) {
                    pi1 = pi0;
                    k = i;
                }
            }

            // Swaps only the indices, leaving the data in place.
            final int itmp = index[j];
            index[j] = index[k];
            index[k] = itmp;
            for (int i = j + 1; i < n; ++i) {
                // The multiplier is stored in the eliminated position, where invertMatrix reads it
                // during forward substitution.
                final float pj = a[index[i]][j] /= a[index[j]][j];

                // Transform the matrix
                for (int l = j + 1; l < n; ++l)
                    a[index[i]][l] -= pj * a[index[j]][l];
            }
        }
    }

    /**
     * Classifies an image by its most common colour bin among sampled pixels.
     */
    public boolean isSatellite(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Each channel is quantised to four levels by dividing by 64, giving 4*4*4 = 64 bins, with
        // index red*16 + green*4 + blue.
        final int[] colours = new int[64];
        // Samples about a 10 by 10 grid, stepping a tenth of the width and height each time.
        for (int x = 0; x < width; x+= (width / 10)) {
            for (int y = 0; y < height; y+= (height / 10)) {
                int pixel = bitmap.getPixel(x, y);
                int index = (Color.red(pixel) / 64) * 16 +
                            (Color.green(pixel) / 64) * 4 +
                            (Color.blue(pixel) / 64);

                colours[index]++;
            }
        }

        int index = 0;
        int count = 0;

        // Picks the bin with the highest count; on a tie the lowest index wins, because the
        // comparison is strict.
        for (int i=0; i<64; i++) {
            if (colours[i] > count) {
                count = colours[i];
                index = i;
            }
        }

        // Returns true only when the winning bin is one of these five fixed indices.
        return index == 0 ||
                index == 1 ||
                index == 20 ||
                index == 21 ||
                index == 42;
    }
}
