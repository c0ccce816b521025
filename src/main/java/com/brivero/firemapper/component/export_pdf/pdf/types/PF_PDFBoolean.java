/*
 * Wraps a PDF boolean, read from the literal "true" or "false" and written back as the same
 * literal.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;

public class PF_PDFBoolean implements PF_PDFElement {
    private boolean _boolean;

    public PF_PDFBoolean(boolean value) {
        _boolean = value;
    }

    public PF_PDFBoolean(PF_PDFReader reader) throws IOException {
        // The first byte decides which literal to expect. Each remaining letter is checked with
        // assertRead, so "fals" or "tru" fails there.
        byte b = reader.readByte();
        if (b=='f') {
            reader.assertRead('a');
            reader.assertRead('l');
            reader.assertRead('s');
            reader.assertRead('e');
            _boolean = false;
            return;
        }
        if (b=='t') {
            reader.assertRead('r');
            reader.assertRead('u');
            reader.assertRead('e');
            _boolean = true;
            return;
        }

        // The message shows the byte as a number, for example 120 for 'x', because b is
        // concatenated as a byte.
        throw new IOException("Invalid Boolean Value. " + b);
    }

    @Override
    public void write(PF_PDFWriter writer) throws IOException {
        if (_boolean) {
            writer.writeString("true");
        } else {
            writer.writeString("false");
        }
    }

    @Override
    public int hashCode() {
        // These are the same values that Boolean.hashCode uses, so equal instances hash alike.
        return (_boolean) ? 1231 : 1237;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PF_PDFBoolean) {
            return ((PF_PDFBoolean) obj)._boolean == _boolean;
        }
        return false;
    }
}
