/*
 * Holds a stream's bytes in encoded form and inflates them with zlib on request, matching the
 * FlateDecode filter that the stream dictionary constructor writes. Parsing takes the bytes
 * between "stream" and "endstream", and writing wraps them in the same keywords.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

public class PF_PDFStream implements PF_PDFElement {
    private final byte[] _encoded;

    public PF_PDFStream(PF_PDFReader reader) throws IOException {
        reader.assertRead("stream");
        // Whitespace after the keyword, such as the end-of-line, is skipped so that it is not
        // counted as data.
        reader.skipSpace();

        _encoded = reader.readUntilToken("endstream");
        reader.skipSpace();
    }

    public PF_PDFStream(byte[] encoded) {
        // The given array is stored as is, so later changes by the caller show up here.
        _encoded = encoded;
    }

    public byte[] encoded() {
        return _encoded;
    }

    public byte[] decoded() throws IOException {
        ByteArrayInputStream bi = new ByteArrayInputStream(_encoded);
        // Twice the encoded size is only a starting capacity; the output grows as needed.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(_encoded.length * 2);
        InflaterInputStream iis = new InflaterInputStream(bi);

        byte[] buffer = new byte[1024];
        while (true) {
            int len = iis.read(buffer);
            if (len == -1) {
                break;
            }
            bo.write(buffer, 0, len);
        }

        return bo.toByteArray();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_encoded);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PF_PDFStream) {
            PF_PDFStream stream = (PF_PDFStream) obj;
            return Arrays.equals(_encoded, stream._encoded);
        }

        return false;
    }

    @Override
    public void write(PF_PDFWriter writer) throws IOException {
        writer.writeString("stream\n");
        writer.writeData(_encoded);
        writer.writeString("endstream\n");
    }


}
