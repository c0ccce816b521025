/*
 * Paper sizes in PDF points (1/72 inch); each landscape constant swaps the width and height of the
 * matching portrait one.
 */
package com.brivero.firemapper.component.export_pdf;

public enum PF_PageSize {
	LandscapeA4(842, 595),
	LandscapeA3(1191, 842),
	LandscapeA2(1684, 1191),
	LandscapeA1(2384, 1684),

	PortraitA4(595, 842),
	PortraitA3(842, 1191),
	PortraitA2(1191, 1684),
	PortraitA1(1684, 2384);
	/**
	 * For example, A4 is 595x842 portrait and 842x595 landscape.
	 */
	public final int width;
	public final int height;

	PF_PageSize(
			final int width,
			final int height) {
		this.width = width;
		this.height = height;
	}

}
