/*
 * Holds a PDF as a table of numbered objects plus a trailer dictionary. It is filled by parsing a
 * reader token by token, extended with geospatial data, and then written back out. The constructor
 * drives readNext until the reader closes. readNext stores each parsed object by number, unpacks
 * object streams into separate objects, and takes the trailer from either an XRef-typed dictionary
 * or a classic trailer section. The add methods create new objects numbered above the highest ID
 * seen and link them from the trailer's Root, Info or first page, so they need a trailer found
 * while parsing; write then hands every object to the writer and finishes with the trailer.
 */
package com.brivero.firemapper.component.export_pdf.pdf;

import android.graphics.Rect;
import android.util.SparseArray;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.export_geojson.PF_ExportGeoJsonComponent;
import com.brivero.firemapper.component.export_pdf.pdf.geo.PF_PDFGCSDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.geo.PF_PDFMeasureDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFArray;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFElement;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFName;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFNumber;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFReference;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFStream;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFString;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * A class representing a PDF dataset.
 */
public class PF_PDFDocument {

  /**
   * Keyed by object number, so a later object with the same number replaces the earlier one;
   * SparseArray keeps its keys sorted, which makes write emit objects in ascending ID order.
   */
  private final SparseArray<PF_PDFObject> _objects = new SparseArray<PF_PDFObject>();
  private PF_PDFDictionary _trailer;
  /**
   * Highest object number read or added; if the source's highest object is 12, the next object
   * added gets 13.
   */
  int _maxID = 0;

  /**
   * readNext closes the reader at end of input or on an unrecognised token, and that is what ends
   * this loop.
   */
  public PF_PDFDocument(PF_PDFReader reader) throws IOException {
    while (!reader.isClosed()) {
      readNext(reader);
    }
  }

  public PF_PDFReference addObject(PF_PDFElement elem) {
    return addObject(elem, null);
  }

  public PF_PDFReference addObject(PF_PDFElement elem, PF_PDFStream stream) {
    final int numID = _maxID + 1;
    PF_PDFObject obj = new PF_PDFObject(numID, elem, stream);
    _objects.put(numID, obj);
    _maxID = numID;
    return new PF_PDFReference(obj, this);
  }

  public PF_PDFObject getObject(PF_PDFReference ref) {
    return _objects.get(ref.numID());
  }

  public PF_PDFDictionary trailer() {
    return _trailer;
  }

  /**
   * Attaches a one-entry VP array to the first entry of Root/Pages/Kids. The Viewport's BBox lists
   * bounds as left, bottom, right, top, and its Measure object refers to a newly added GCS object.
   */
  public void addExtents(PF_Extents extents, Rect bounds) {
    PF_PDFReference gcsRef = addObject(new PF_PDFGCSDictionary());
    PF_PDFMeasureDictionary measureDic = new PF_PDFMeasureDictionary(extents);
    measureDic.addGCSRef(gcsRef);
    PF_PDFReference measureRef = addObject(measureDic);

    PF_PDFArray bboxArr = new PF_PDFArray();
    bboxArr.add(new PF_PDFNumber(bounds.left));
    bboxArr.add(new PF_PDFNumber(bounds.bottom));
    bboxArr.add(new PF_PDFNumber(bounds.right));
    bboxArr.add(new PF_PDFNumber(bounds.top));

    PF_PDFDictionary vpDic = new PF_PDFDictionary();
    vpDic.add("Measure", measureRef);
    vpDic.add("Type", new PF_PDFName("Viewport"));
    vpDic.add("BBox", bboxArr);

    PF_PDFArray vpArr = new PF_PDFArray();
    vpArr.add(vpDic);

    PF_PDFDictionary root = _trailer.getDict("Root");
    PF_PDFDictionary pages = root.getDict("Pages");
    PF_PDFArray cArr = pages.getArray("Kids");
    PF_PDFDictionary cDic = cArr.getDict(0);
    cDic.add("VP", vpArr);
  }

  /**
   * Map is linked from Root before the export runs, so if the export throws, the error is only
   * logged and Map stays without Features; an empty name or empty notes are left out rather than
   * written as empty strings.
   */
  public void addFeature(PF_MapSet mapSet) {
    PF_PDFDictionary root = _trailer.getDict("Root");

    PF_PDFDictionary mainDic = new PF_PDFDictionary();
    mainDic.add("Type", new PF_PDFName("Map"));
    mainDic.add("ID", new PF_PDFString(mapSet.getMapID().toString()));
    if (mapSet.getMapName().length() > 0) {
      mainDic.add("Name", new PF_PDFString(mapSet.getMapName()));
    }
    if (mapSet.getMapNotes().length() > 0) {
      mainDic.add("Notes", new PF_PDFString(mapSet.getMapNotes()));
    }

    PF_PDFReference mainRef = addObject(mainDic);
    root.add("Map", mainRef);

    try {
      PF_ExportGeoJsonComponent geo = new PF_ExportGeoJsonComponent();
      final int initCapacity = 4028;
      ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream(initCapacity);
      DeflaterOutputStream out = new DeflaterOutputStream(byteArrOutStream);
      geo.exportMapSet(mapSet, out);
      // Closing finishes the deflate output; the newline written after it goes straight to the
      // buffer, which still accepts writes because closing a ByteArrayOutputStream has no effect.
      out.close();
      byteArrOutStream.write('\n');
      PF_PDFStream streamGeo = new PF_PDFStream(byteArrOutStream.toByteArray());
      PF_PDFDictionary geoDic = new PF_PDFDictionary(streamGeo);
      PF_PDFReference ref = addObject(geoDic, streamGeo);
      mainDic.add("Features", ref);
    } catch (Exception e) {
      PF_Log.e(this, e);
    }
  }

  /**
   * Arguments map to Info keys by position, not by name: application becomes Creator, version
   * becomes Producer and creator becomes Author. A missing Info is created inside the trailer as a
   * direct dictionary.
   */
  public void addMetadata(String title, String description, String application, String version, String creator) {
    PF_PDFDictionary info = _trailer.getDict("Info");
    if(info == null) {
      info = new PF_PDFDictionary();
      _trailer.add("Info", info);
    }
    info.add("Title", new PF_PDFString(title));
    info.add("Description", new PF_PDFString(description));
    info.add("Creator", new PF_PDFString(application));
    info.add("Producer", new PF_PDFString(version));
    info.add("Author", new PF_PDFString(creator));
  }

  private void readNext(PF_PDFReader r) throws IOException {
    byte peek;
    // A failed peek means end of input; closing the reader stops the constructor loop.
    try {
      peek = r.peekByte();
    } catch (IOException e) {
      r.close();
      return;
    }
    if (peek == '%') {
      // Ignore comment
      r.seekToByte(PF_PDFReader.NEW_LINE);
      r.skipSpace();
    } else if (peek >= '0' && peek <= '9') {
      PF_PDFObject obj = new PF_PDFObject(r, this);
      _maxID = Math.max(_maxID, obj.numID());
      _objects.put(obj.numID(), obj);
      if (obj.element() instanceof PF_PDFDictionary) {
        PF_PDFDictionary dic = (PF_PDFDictionary) obj.element();
        String str = dic.type();
        // A cross-reference stream's dictionary also serves as the trailer.
        if ("XRef".equals(str)) {
          _trailer = dic;
        }
        if ("ObjStm".equals(str)) {
          // An object stream holds N pairs of object number and offset, followed by the N bodies
          // in the same order; an N outside 0 to 300 aborts parsing with an exception.
          PF_PDFNumber numNElem = dic.getNumber("N");
          if (numNElem == null) {
            throw new IOException("Missing N for ObjStm.");
          }
          int n = numNElem.toInt();
          if (n < 0 || n > 300) {
            throw new IOException("Invalid count for ObjStm." + n);
          }
          List<PF_PDFObject> substreamObjects = new ArrayList<PF_PDFObject>(n);
          byte[] decoded = obj.stream().decoded();
          ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
          PF_PDFReader substream = new PF_PDFReader(new BufferedInputStream(bais), true);
          for (int i = 0; i < n; i++) {
            int num = substream.readNumber();
            substream.skipSpace();
            // The offset is discarded and the bodies are read one after another, so they must
            // follow in header order.
            substream.readNumber();
            substream.skipSpace();
            PF_PDFObject newObj = new PF_PDFObject(num, null, null);
            substreamObjects.add(newObj);
          }
          for (int i = 0; i < n; i++) {
            PF_PDFElement elem = substream.readElement(this);
            substreamObjects.get(i).setElement(elem);
          }
          // Unpacked objects are stored after their container, so they replace any earlier object
          // with the same number.
          for (PF_PDFObject newObj : substreamObjects) {
            _maxID = Math.max(_maxID, newObj.numID());
            _objects.put(newObj.numID(), newObj);
          }
        }
      }
    } else if (peek == 'x') {
      // A classic xref table is skipped up to the trailer keyword, and the dictionary after it
      // becomes the trailer.
      r.assertRead("xref");
      r.skipSpace();
      r.readUntilToken("trailer");
      _trailer = new PF_PDFDictionary(r, this);
      r.skipSpace();
    } else if (peek == 's') {
      // Special ending token
      r.assertRead("startxref");
      r.skipSpace();
      r.readNumber();
      r.skipSpace();
    } else {
      // Any other byte ends parsing without an exception, and the objects read so far are kept.
      PF_Log.e(this, "Corrupted PDF. Invalid Token " + r.peekString(50));
      r.close();
    }
  }

  public void write(PF_PDFWriter w) throws IOException {
    w.writeHeader();
    int length = _objects.size();
    for (int i = 0; i < length; i++) {
      PF_PDFObject obj = _objects.valueAt(i);
      w.writeObject(obj);
    }
    w.writeFooter(_trailer);
  }
}
