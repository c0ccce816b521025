/*
 * Holds a PDF array as an ordered list of elements, parsed from a reader or built with add, and
 * written back as bracketed, space-separated text. The typed getters read an entry either directly
 * or through an indirect reference, which they resolve through the reference's document. A
 * mismatched type yields null.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFDocument;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFObject;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PF_PDFArray implements PF_PDFElement {
    /**
     * Entries are kept in source or insertion order, and duplicates and nested arrays are allowed.
     */
    private List<PF_PDFElement> _array = new ArrayList<>();

    public PF_PDFArray() {
    }

    /**
     * Consumes '[' and then reads elements until it consumes the matching ']'. If the input ends
     * first, the loop exits and the array keeps the elements read so far.
     */
    public PF_PDFArray(PF_PDFReader reader, PF_PDFDocument document) throws IOException {
        reader.assertRead('[');
        while (!reader.endOfFile()) {
            // Whitespace is skipped before the peek, so in "[ 1 2 ]" the closing bracket is found
            // after the last space. readElement handles the layout of each value.
            reader.skipSpace();
            if (reader.peekByte()==']') {
                reader.assertRead(']');
                return;
            }

            _array.add(reader.readElement(document));
        }
    }

    public void add(PF_PDFElement element) {
        _array.add(element);
    }

    @Override
    public void write(PF_PDFWriter writer) throws IOException {
        // Each element is followed by one space, so entries 1 and 2 are written as "[ 1 2 ]".
        writer.writeString("[ ");
        for (PF_PDFElement element : _array) {
            element.write(writer);
            writer.writeSpace();
        }
        writer.writeString("]");
    }

    /**
     * Returns the entry at id if it is a dictionary, or the dictionary that a reference at id
     * points to, and otherwise null. An id outside 0..size-1 throws from List.get. The other typed
     * getters below follow the same pattern.
     */
    public PF_PDFDictionary getDict(int id) {
        PF_PDFElement entry = _array.get(id);
        if (entry instanceof PF_PDFDictionary) {
            return (PF_PDFDictionary) entry;
        }
        if (entry instanceof PF_PDFReference) {
            PF_PDFElement element = ((PF_PDFReference) entry).element();
            if (element instanceof PF_PDFDictionary ) {
                return (PF_PDFDictionary) element;
            }
        }
        return null;
    }

    public PF_PDFArray getArray(int id) {
        PF_PDFElement entry = _array.get(id);
        if (entry instanceof PF_PDFArray) {
            return (PF_PDFArray) entry;
        }
        if (entry instanceof PF_PDFReference) {
            PF_PDFElement element = ((PF_PDFReference) entry).element();
            if (element instanceof PF_PDFArray ) {
                return (PF_PDFArray) element;
            }
        }
        return null;
    }

    public PF_PDFString getString(int id) {
        PF_PDFElement entry = _array.get(id);
        if (entry instanceof PF_PDFString) {
            return (PF_PDFString) entry;
        }
        if (entry instanceof PF_PDFReference) {
            PF_PDFElement element = ((PF_PDFReference) entry).element();
            if (element instanceof PF_PDFString ) {
                return (PF_PDFString) element;
            }
        }
        return null;
    }

    public PF_PDFNumber getNumber(int id) {
        PF_PDFElement entry = _array.get(id);
        if (entry instanceof PF_PDFNumber) {
            return (PF_PDFNumber) entry;
        }
        if (entry instanceof PF_PDFReference) {
            PF_PDFElement element = ((PF_PDFReference) entry).element();
            if (element instanceof PF_PDFNumber ) {
                return (PF_PDFNumber) element;
            }
        }
        return null;
    }

    /**
     * Only reference entries give an object; a direct value at id returns null.
     */
    public PF_PDFObject getObject(int id) {
        PF_PDFElement entry = _array.get(id);
        if (entry instanceof PF_PDFReference) {
            return ((PF_PDFReference) entry).object();
        }

        return null;
    }
}
