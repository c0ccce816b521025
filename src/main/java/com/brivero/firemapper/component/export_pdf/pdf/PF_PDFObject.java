/*
 * Represents one numbered PDF object, with its element and an optional stream, either parsed from
 * a reader or built in code with a given number.
 */
package com.brivero.firemapper.component.export_pdf.pdf;

import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFElement;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFStream;

import java.io.IOException;

/**
 * A class representing a PDFObject. An object is referenced from its numeric ID.
 */
public class PF_PDFObject {

  private int _numID;
  private PF_PDFElement _element;
  private PF_PDFStream _stream;

  /**
   * Expects the number, one space, generation 0 and obj exactly, so any other generation fails
   * assertRead. A following stream is parsed only outside objects-only mode or for ObjStm and XRef
   * dictionaries; otherwise its bytes are skipped to endstream and the object keeps no stream.
   */
  public PF_PDFObject(PF_PDFReader r, PF_PDFDocument doc) throws IOException {
    _numID = r.readNumber();
    r.assertRead(" 0 obj");
    r.skipSpace();
    _element = r.readElement(doc);
    r.skipSpace();
    if (r.peekByte() == 's') {
      boolean parse = true;
      if (r.isObjectsOnly()) {
        // In objects-only mode only object and xref streams are parsed
        parse = false;
        if (_element instanceof PF_PDFDictionary) {
          String str = ((PF_PDFDictionary) _element).type();
          if ("ObjStm".equals(str) || "XRef".equals(str)) {
            parse = true;
          }
        }
      }
      if (parse) {
        _stream = new PF_PDFStream(r);
      } else {
        r.assertRead("stream");
        r.skipSpace();
        r.skipUntilToken("endstream");
        r.skipSpace();
        _stream = null;
      }
    }
    r.assertRead("endobj");
    r.skipSpace();
  }

  /**
   * Used for newly added objects and for object-stream entries, whose element starts as null and
   * is filled in later through setElement.
   */
  public PF_PDFObject(int numID, PF_PDFElement element, PF_PDFStream stream) {
    _numID = numID;
    _element = element;
    _stream = stream;
  }

  public int numID() {
    return _numID;
  }

  public PF_PDFElement element() {
    return _element;
  }

  public void setElement(PF_PDFElement element) {
    _element = element;
  }

  public PF_PDFStream stream() {
    return _stream;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("<PF_PDFObject");
    result.append(" numID:");
    result.append(_numID);
    // A null element, as in an object-stream entry not yet filled, prints as empty.
    if (_element == null) {
      result.append(" empty");
    } else {
      Class myClass = element().getClass();
      String className = myClass.getSimpleName();
      result.append(" type: ");
      result.append(className);
    }
    result.append(">");
    return result.toString();
  }
}
