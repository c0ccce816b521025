/*
 * Points to an indirect object by number and resolves it through its document when asked. The
 * generation is always 0: reading requires " 0 R" after the number, and writing emits it, as in
 * "12 0 R".
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFDocument;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFObject;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;

public class PF_PDFReference implements PF_PDFElement {
    private final PF_PDFDocument _document;
    private int _reference;

    public PF_PDFReference(PF_PDFObject object, PF_PDFDocument document) {
        _document = document;
        // Only the object's number is kept, so the reference resolves as long as the document maps
        // that number to an object.
        _reference = object.numID();
    }

    public PF_PDFReference(PF_PDFReader reader, PF_PDFDocument document) throws IOException {
        _document = document;
        _reference = reader.readNumber();
        reader.assertRead(" 0 R");
    }

    @Override
    public void write(PF_PDFWriter writer) throws IOException {
        writer.writeLong(_reference);
        writer.writeString(" 0 R");
    }

    @Override
    public int hashCode() {
        return _reference ^ (_reference >>> 32);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof PF_PDFReference) {
            return ((PF_PDFReference) obj)._reference == _reference;
        }

        return false;
    }

    @Override
    public String toString() {
        return _reference + " 0 R";
    }

    public int numID() {
        return _reference;
    }

    /**
     * Returns whatever the document holds for this number, which can be null.
     */
    public PF_PDFObject object() {
        return _document.getObject(this);
    }

    /**
     * Returns the object's content element. A missing object is logged and gives null, which the
     * typed getters of arrays and dictionaries pass on as a null result.
     */
    public PF_PDFElement element() {
        PF_PDFObject object = _document.getObject(this);
        if (object == null) {
            PF_Log.e(this, "Missing object for reference " + this);
            return null;
        }
        return object.element();
    }
}
