/*
 * Represents a PDF name, stored without the leading slash, which write adds back; "/Type" is held
 * as "Type". Hash and equality use that text, so dictionaries can look up keys with new instances.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;

public class PF_PDFName implements PF_PDFElement {
    private String _name;

    public PF_PDFName(String name) {
        _name = name;
    }

    public PF_PDFName(PF_PDFReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        reader.assertRead('/');
        while (!reader.endOfFile()) {
            // The ending byte is only peeked, so a delimiter such as '[' or '/' stays in the
            // reader for the next element. LF, CR and space end the name, but other whitespace
            // bytes do not.
            byte c = reader.peekByte();

            if (c == '(' ||
                    c == ')' ||
                    c == '<' ||
                    c == '>' ||
                    c == '{' ||
                    c == '}' ||
                    c == '[' ||
                    c == ']' ||
                    c == '/' ||
                    c == '%' ||
                    c == 0xA ||
                    c == ' ' ||
                    c == 0x0D
            ) {
                _name = builder.toString();
                return;
            }

            reader.skip();
            builder.append((char) c);
        }
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PF_PDFName) {
            PF_PDFName n = (PF_PDFName) obj;
            return _name.equals(n._name);
        }

        // A plain String with the same text also compares equal, so new
        // PF_PDFName("Type").equals("Type") is true.
        if (obj instanceof String) {
            return _name.equals(obj);
        }
        return false;
    }

    public boolean equals(String name) {
        return _name.equals(name);
    }

    @Override
    public String toString() {
        return _name;
    }

    @Override
    public void write(PF_PDFWriter writer) throws IOException {
        writer.writeByte('/');
        writer.writeString(_name);
    }
}
