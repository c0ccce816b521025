/*
 * Holds a hex string as the raw text between '<' and '>'. The characters are kept undecoded, so
 * writing reproduces them exactly.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;

public class PF_PDFHexString implements PF_PDFElement {
    private String _string;

    public PF_PDFHexString(PF_PDFReader reader) throws IOException {
        reader.assertRead('<');

        StringBuilder sb = new StringBuilder();
        // Every byte up to the first '>' is kept, spaces included. If the input ends before '>',
        // _string is left null.
        while (!reader.endOfFile()) {
            byte b = reader.readByte();
            if (b == '>') {
                _string = sb.toString();
                return;
            }
            sb.append((char) b);
        }
    }

    @Override
    public void write(PF_PDFWriter writer) throws IOException {
        writer.writeByte('<');
        writer.writeString(_string);
        writer.writeByte('>');
    }

    @Override
    public String toString() {
        return _string;
    }

    /**
     * Hash and equality use the raw text, so "<0a>" and "<0A>" count as different.
     */
    @Override
    public int hashCode() {
        return _string.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PF_PDFHexString) {
            return ((PF_PDFHexString) obj)._string.equals(_string);
        }
        return false;
    }
}
