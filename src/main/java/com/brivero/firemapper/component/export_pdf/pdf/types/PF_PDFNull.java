/*
 * Models the PDF null object, read from and written as the literal "null". All instances are equal
 * and hash to 0, so any one of them can stand for the value.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;

public class PF_PDFNull implements PF_PDFElement {
    public PF_PDFNull(PF_PDFReader reader) throws IOException {
        reader.assertRead("null");
    }

    @Override
    public void write(PF_PDFWriter writer) throws IOException {
        writer.writeString("null");
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof PF_PDFNull);
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "null";
    }
}
