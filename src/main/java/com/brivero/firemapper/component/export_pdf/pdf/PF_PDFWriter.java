/*
 * Serializes a document as a PDF 1.4 file: a header, each object with its number, then a
 * cross-reference table and trailer. Every byte goes through writeByte or writeData, which advance
 * _position, so writeObject can record each object's byte offset and writeFooter can list them.
 * writeHeader must come first and writeFooter last, after all objects.
 */
package com.brivero.firemapper.component.export_pdf.pdf;

import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFNumber;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

public class PF_PDFWriter {

    private final int NEW_LINE = '\n';
    private final int SPACE = ' ';
    private final OutputStream _stream;
    /**
     * Maps each object number to the byte offset where that object starts; a repeated number
     * throws in writeObject.
     */
    private final HashMap<Integer, Long> _references;
    private long _position;
    private long _maxID = 0;

    public PF_PDFWriter(OutputStream stream) {
        _references = new HashMap<>();
        _stream = stream;
    }

    public void writeByte(int c) throws IOException {
        _stream.write((byte) (c & 0xFF));
        _position += 1;
    }

    /**
     * After the version line comes a comment line whose four bytes are all above 0x7F.
     */
    public void writeHeader() throws IOException {
        writeString("%PDF-1.4");
        writeNewLine();
        writeByte('%');
        writeByte((byte) 0xD3);
        writeByte((byte) 0xEB);
        writeByte((byte) 0xE9);
        writeByte((byte) 0xE1);
        writeByte(NEW_LINE);
    }

    public void writeObject(PF_PDFObject obj) throws IOException {
        int objectID = obj.numID();
        _maxID = Math.max(_maxID, objectID);
        if (_references.get(objectID) != null) {
            throw new IOException("Multiple objects with the same ID!");
        }

        // Recorded before the number is written, so the offset points at the start of N 0 obj.
        _references.put(objectID, _position);

        writeLong(obj.numID());
        writeString(" 0 obj");
        writeNewLine();
        obj.element().write(this);
        writeNewLine();

        PF_PDFStream stream = obj.stream();
        if (stream != null) {
            stream.write(this);
        }

        writeString("endobj");
        writeNewLine();
    }

    /**
     * The xref section covers IDs 0 through _maxID. After objects 1, 2 and 4 it writes 0 5, with
     * free entries for 0 and 3; each entry is 19 chars plus a newline, 20 bytes in all.
     */
    public void writeFooter(PF_PDFDictionary trailer) throws IOException {
        // startxref must give the offset of the xref keyword, so the position is taken before that
        // keyword is written.
        long startXref = _position;
        writeString("xref");
        writeNewLine();
        writeByte('0');
        writeSpace();
        writeLong(_maxID + 1);
        writeNewLine();

        for (int i = 0; i <= _maxID; i++) {
            Long value = _references.get(i);
            if (value == null) {
                writeString("0000000000 65535 f ");
            } else {
                // Hack to ensure that we output 10 digits with possible leading zeros.
                writeString(String.format(Locale.US, "%010.0f", Double.valueOf(value)));
                writeString(" 00000 n ");
            }
            writeNewLine();
        }


        writeString("trailer");
        writeNewLine();
        //add size
        trailer.add("Size", new PF_PDFNumber(_maxID + 1));
        // Size is set to _maxID + 1 on the caller's trailer dictionary itself, before that
        // dictionary is written.
        trailer.write(this);
        writeNewLine();

        writeString("startxref");
        writeNewLine();
        writeLong(startXref);
        writeNewLine();

        writeString("%%EOF");
        writeNewLine();
    }

    public void writeNewLine() throws IOException {
        writeByte(NEW_LINE);
    }

    public void writeData(byte[] value) throws IOException {
        _stream.write(value);
        _position += value.length;
    }

    public void writeSpace() throws IOException {
        writeByte(SPACE);
    }

    /**
     * Each char is cut to its low byte, so only chars up to 0xFF are written unchanged.
     */
    public void writeString(String value) throws IOException {
        byte[] bytes = new byte[value.length()];
        char[] vals = value.toCharArray();
        int offset = 0;
        for (char src : vals) {
            bytes[offset] = (byte) (src & 0xFF);
            offset++;
        }
        writeData(bytes);
    }

    public void writeLong(long value) throws IOException {
        writeString(Long.toString(value));
    }
}
