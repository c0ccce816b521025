/*
 * Holds the page choices for a PDF export and derives the drawing projection from the extents, the
 * page dimensions and the base layer's zoom.
 */
package com.brivero.firemapper.component.export_pdf;

import com.brivero.PF_BaseLayer;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Projection;

public class PF_PageOptions {

	public final PF_BaseLayer baseLayer;
	public final PF_Projection projection;
	public final boolean showLegend;
	public final boolean showGrid;
	public final PF_PageSize pageSize;

	public PF_PageOptions(
			final PF_BaseLayer baseLayer,
			final PF_Extents extents,
			final PF_PageSize pageSize,
			final boolean showLegend,
			final boolean showGrid) {

		this.baseLayer = baseLayer;
		// The zoom comes from the base layer's maximum zoom, or 20 when there is no base layer, so
		// a null layer is accepted here.
		projection = new PF_Projection(extents, pageSize.width, pageSize.height, baseLayer == null ? 20 : baseLayer.getMaxZoom());
		this.pageSize = pageSize;
		this.showLegend = showLegend;
		this.showGrid = showGrid;
	}

}
