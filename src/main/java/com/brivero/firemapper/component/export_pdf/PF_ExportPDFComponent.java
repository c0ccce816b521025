/*
 * Renders a map set onto a single PDF page with Android's PdfDocument, then re-reads that PDF to
 * add georeferencing, feature and metadata information before writing the final file to the
 * caller's stream. exportPDF does the work in that order: it draws layers through PF_MapRender
 * onto the page canvas, writes the page to a temporary file, parses it with PF_PDFReader into a
 * PF_PDFDocument, adds the geo data and writes the result with PF_PDFWriter. getExportAction
 * builds default page options: landscape A3, extents taken from the map set, a base layer chosen
 * from the available layers, and legend and grid turned on. Single features cannot be exported.
 */
package com.brivero.firemapper.component.export_pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFDocument;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;
import com.brivero.firemapper.component.layer.PF_LayerService;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ExportFileAction;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.intent.PF_TempFile;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Legend;
import com.brivero.pocketfire.writter.image.PF_MapRender;
import com.brivero.pocketfire.writter.image.PF_Projection;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.util.List;

@SuppressWarnings("TypeMayBeWeakened")
public class PF_ExportPDFComponent extends PF_Component implements PF_ExportAddon {

	@Override
	public boolean isEnabled(final PF_AppFeatures appFeatures) {
		return appFeatures.exportPDF();
	}

	@Override
	public int priority() {
		// Relative ordering value among export addons; the KMZ exporter returns 20.
		return 10;
	}

	@Override
	public int getFileDrawable(final Context context) {
		return R.drawable.pdf_file;
	}

	@Override
	public int getMenuDrawable(final Context context) {
		// No menu icon is provided, so any caller gets an exception.
		throw new IllegalStateException("Not Supported");
	}

	@Override
	public String getFileType() {
		return "Geospatial PDF";
	}

	@Override
	public String getFileExtension() {
		return "pdf";
	}

	@Override
	public String getTypeDescription() {
		return "Geo-referenced PDF Document for viewing and printing the map.";
	}

	@Override
	public boolean canExportMapSet(final Context context, final PF_MapSet mapSet) {
		// Any map set is accepted, even one with no features.
		return true;
	}

	@Override
	public boolean canExportFeature(final Context context, final PF_MapFeature mapFeature) {
		return false;
	}

	@Override
	public void exportFeature(final Context context, final PF_MapFeature mapFeature, final OutputStream outputStream, final PF_Listener callback) throws Exception {
		throw new Exception("Not Supported!");
	}

	/**
	 * The pageOptions argument supplies the page size, projection, base layer and the legend and
	 * grid flags used below.
	 */
	public void exportPDF(final Context context, final PF_MapSet mapSet, final OutputStream outputStream, final PF_Listener callback, final PF_PageOptions pageOptions) throws Exception {
		callback.onStatus(PF_Status.info("Generating PDF"));

		// A temporary file holds the plain PDF because the geo data is added by parsing a finished
		// document rather than while drawing.
		final PF_TempFile tmpFile = new PF_TempFile(context, "temp", "pdf", "application/pdf");

		final int width = pageOptions.pageSize.width;
		final int height = pageOptions.pageSize.height;

		final PdfDocument document = new PdfDocument();
		// The page uses the page size's dimensions in PDF points and is numbered 1.
		final PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(width, height, 1).create();
		final PdfDocument.Page page = document.startPage(info);
		final Canvas canvas = page.getCanvas();

		final Rect pageSize = info.getContentRect();
		// Leaves a 10-point margin on each side; the builder's content rect defaults to the whole
		// page, so LandscapeA3 (1191x842) gives a drawing rect of 10,10 to 1181,832, which is
		// 1171x822.
		final Rect drawRect = new Rect(pageSize.left + 10, pageSize.top + 10, pageSize.right - 10, pageSize.bottom - 10);

		final PF_Legend legend = new PF_Legend().fromProjection(context, pageOptions.projection);
		final PF_ConfigFile configFile = PF_OrganisationService.getInstance(context).getConfigFile();

		final PF_MapRender render = new PF_MapRender(context, pageOptions.showLegend, true, canvas,
				drawRect, pageOptions.projection.getExtents());

		// Layers are painted in order (background, tiles, areas, lines, photos, points), so later
		// layers cover earlier ones; the zoom cast drops any fraction.
		render.listener(callback)
				.drawBackground()
				.drawTiles(pageOptions.baseLayer, (int) pageOptions.projection.getZoom(), true)
				.drawAreas(null, 0.4f)
				.drawLines(null, 0.4f)
				.drawPhotos(null, 0.4f, false)
				.drawPoints(null, 0.4f, false);

		// Legend items and the grid are drawn after the map so that they sit on top of it.
		if (pageOptions.showLegend) {
			render.drawLegendMapName(mapSet.getTitle());
			render.drawLegendDate();
			render.drawLegendMapNotes(mapSet.getMapNotes());
			render.drawLegendPointsTypes(legend);
			render.drawLegendLineTypes(legend);
			render.drawLegendScale();
			render.drawLegendAppInfo();
			render.drawLegendOrganisation(configFile);
		}
		if (pageOptions.showGrid) {
			render.drawGrid(true, true);
		}

		render.drawBorder();

		// The page must be finished before writeTo, and the document is closed afterwards to
		// release it.
		document.finishPage(page);
		document.writeTo(tmpFile.getOutputStream());
		document.close();

		callback.onStatus(PF_Status.info("Loading PDF File..."));
		final PF_PDFReader parser = new PF_PDFReader(new BufferedInputStream(tmpFile.getInputStream()), false);
		final PF_PDFDocument geodoc = new PF_PDFDocument(parser);

		callback.onStatus(PF_Status.info("Adding Projection Info..."));
		// Georeferencing uses the extents and bounds as the render actually drew them, not the
		// requested page options.
		geodoc.addExtents(render.getExtents(), render.getMapBounds());

		// Feature and metadata steps are optional: their failures are only logged and the PDF is
		// still written, while failures in the other steps propagate to the caller.
		try {
			callback.onStatus(PF_Status.info("Adding Features Info..."));
			geodoc.addFeature(mapSet);
		} catch (final Exception e) {
			PF_Log.e(this, "Unable to add Feature Info");
		}

		try {
			geodoc.addMetadata(mapSet.getMapName(), mapSet.getMapNotes(), PF_Device.getAppVersion(context),
					PF_Device.getAppVersion(context), PF_Profile.getInstance(context).getAuthor());
		} catch (final Exception e) {
			PF_Log.e(this, "Unable to add Metadata");
		}

		callback.onStatus(PF_Status.info("Writing Geospatial Info..."));
		final PF_PDFWriter pdfWriter = new PF_PDFWriter(outputStream);
		geodoc.write(pdfWriter);

		callback.onStatus(PF_Status.info("Generated Geospatial PDF"));
	}

	@Override
	public PF_ExportAction getExportAction() {
		return new PF_ExportFileAction() {
			@Override
			public PF_ExportAddon getExportAddon() {
				return PF_ExportPDFComponent.this;
			}

			@Override
			public void exportMapSet(final Context context, final PF_MapSet mapSet, final OutputStream outputStream, final PF_Listener callback) throws Exception {
				// Default export layout is landscape A3.
				final PF_PageSize pageSize = PF_PageSize.LandscapeA3;

				final PF_Extents extents = PF_Extents.fromMapSet(mapSet, 0);
				// This projection, at zoom 16, only serves to query available layers;
				// PF_PageOptions builds its own projection from the chosen layer.
				final PF_Projection projection = new PF_Projection(extents, pageSize.width, pageSize.height, 16);
				final List<PF_BaseLayer> layers = PF_LayerService.getInstance(context).getAvailableLayers(projection);
				// Prefer a tile layer that covers the whole map, otherwise fall back to the first available layer
				PF_BaseLayer baseLayer = null;
				// For example, if the first layer is not a tile layer and the second is a tile
				// layer whose extents enclose the map, the second is chosen.
				for (final PF_BaseLayer layer : layers) {
					if (layer.isTileLayer()) {
						if (layer.getExtents().encloses(projection.getExtents())) {
							baseLayer = layer;
							break;
						}
					}
				}
				// With no layers at all, baseLayer stays null and PF_PageOptions falls back to
				// zoom 20.
				if (baseLayer == null && layers.size() > 0) {
					baseLayer = layers.get(0);
				}

				// Legend and grid are both enabled for this default export.
				final PF_PageOptions pageOptions = new PF_PageOptions(baseLayer, projection.getExtents(),
						pageSize, true, true);

				PF_ExportPDFComponent.this.exportPDF(context, mapSet, outputStream, callback, pageOptions);
			}

		};
	}

	@Override
	public String getMimeType() {
		return "application/pdf";
	}
}
