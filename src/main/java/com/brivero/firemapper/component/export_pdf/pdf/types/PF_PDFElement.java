/*
 * Common type for every PDF value; each implementation writes its own PDF syntax to the writer.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;

public interface PF_PDFElement 
{
	void write(PF_PDFWriter writer) throws IOException;
}
