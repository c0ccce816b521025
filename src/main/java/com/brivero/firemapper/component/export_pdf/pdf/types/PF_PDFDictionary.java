/*
 * Represents a PDF dictionary as a map from names to elements, parsed from "<< ... >>" text, built
 * with add, or pre-filled as a stream header. Lookups wrap the string key in a PF_PDFName, which
 * matches stored keys because names hash and compare by their text. The typed getters return the
 * stored value, or for an indirect reference the element it resolves to through its document. They
 * return null when the key is absent or the type differs. Subclasses such as the measure
 * dictionary fill in entries in their constructors.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import android.util.Log;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFDocument;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFObject;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PF_PDFDictionary implements PF_PDFElement
{
	/**
	 * There is one value per key, and putting an existing key replaces the old value. A HashMap
	 * keeps no key order, so the written order can differ from the parse or insertion order.
	 */
	private HashMap<PF_PDFName, PF_PDFElement> _dictionary = new HashMap<PF_PDFName, PF_PDFElement>();
		
	public PF_PDFDictionary() 
	{
	}

    /**
     * Header for a compressed stream. The length is the count of already-encoded bytes (for
     * example 300 for a 300-byte deflated buffer), not the decoded size.
     */
    public PF_PDFDictionary(PF_PDFStream stream) {
        this.add("Filter", new PF_PDFName("FlateDecode"));
        this.add("Length", new PF_PDFNumber(stream.encoded().length));
    }

    public PF_PDFDictionary(PF_PDFReader reader, PF_PDFDocument document) throws IOException
	{
		// Reads name/value pairs until ">>". If the input ends first, the entries read so far are
		// kept.
		reader.assertRead("<<");
		while( ! reader.endOfFile())
		{
			reader.skipSpace();
			// A single '>' is enough to decide, because a key must start with '/', so any '>' at
			// this point begins the closing ">>".
			if (reader.peekByte()=='>')
			{
				reader.assertRead(">>");
				return;
			}
			
			
			// The key is parsed first, then whitespace is skipped, then the value is read through
			// readElement, which chooses the element type.
			PF_PDFName name = new PF_PDFName(reader);
            reader.skipSpace();
            PF_PDFElement element = reader.readElement(document);
            if (name.toString().equals("Type")) {
                if (element.toString().equals("Page")) {
                    Log.i("tt", "tt");
                }
            }

            _dictionary.put(name,element);
		}
	}
	
	@Override
	public void write(PF_PDFWriter writer) throws IOException 
	{
		// Each key and each value is followed by a space, for example "<< /Type /Measure >>".
		writer.writeString("<< ");
		
		for (Map.Entry<PF_PDFName,PF_PDFElement> entry : _dictionary.entrySet())
		{
			entry.getKey().write(writer);
			writer.writeSpace();
			entry.getValue().write(writer);
			writer.writeSpace();
		}
		writer.writeString(">>");
	}

	public void add(String key, PF_PDFElement element)
	{
		_dictionary.put(new PF_PDFName(key), element);
	}

	public PF_PDFElement get(String key)
	{
		return _dictionary.get(new PF_PDFName(key));
	}
	
	@Override
	public int hashCode() 
	{
		// Hash and equality come from the map, so two dictionaries with the same keys and equal
		// values match whatever their insertion order.
		return _dictionary.hashCode();
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof PF_PDFDictionary)
		{
			PF_PDFDictionary dict = (PF_PDFDictionary)obj;
			return _dictionary.equals(dict._dictionary);
		}
		return false;
	}

	/**
	 * A reference is resolved through its document. If that object is missing, element() returns
	 * null and so does this method.
	 */
	public PF_PDFDictionary getDict(String key)
	{
		PF_PDFElement entry = _dictionary.get(new PF_PDFName(key));
		if (entry instanceof PF_PDFDictionary)
		{
			return (PF_PDFDictionary) entry;
		}
		
		if (entry instanceof PF_PDFReference) {
			PF_PDFElement element = ((PF_PDFReference) entry).element();
			if (element instanceof PF_PDFDictionary ) {
				return (PF_PDFDictionary)element;
			}
		}
		
		return null;
	}

	public PF_PDFArray getArray(String key) {
		PF_PDFElement entry = _dictionary.get(new PF_PDFName(key));
		if (entry instanceof PF_PDFArray) 
		{
			return (PF_PDFArray) entry;
		}
		if (entry instanceof PF_PDFReference) {
			PF_PDFElement element = ((PF_PDFReference) entry).element();
			if (element instanceof PF_PDFArray ) {
				return (PF_PDFArray)element;
			}
		}
		return null;
	}

	public PF_PDFString getString(String key) {
		PF_PDFElement entry = _dictionary.get(new PF_PDFName(key));
		if (entry instanceof PF_PDFString) 
		{
			return (PF_PDFString) entry;
		}
		if (entry instanceof PF_PDFReference) {
			PF_PDFElement element = ((PF_PDFReference) entry).element();
			if (element instanceof PF_PDFString ) {
				return (PF_PDFString)element;
			}
		}
		return null;
	}

	public PF_PDFNumber getNumber(String key) {
		PF_PDFElement entry = _dictionary.get(new PF_PDFName(key));
		if (entry instanceof PF_PDFNumber) 
		{
			return (PF_PDFNumber) entry;
		}
		if (entry instanceof PF_PDFReference) {
			PF_PDFElement element = ((PF_PDFReference) entry).element();
			if (element instanceof PF_PDFNumber ) {
				return (PF_PDFNumber)element;
			}
		}
		return null;
	}

	/**
	 * Returns the referenced object itself, and only for reference entries; a direct value returns
	 * null.
	 */
	public PF_PDFObject getObject(String key) {
		PF_PDFElement entry = _dictionary.get(new PF_PDFName(key));
		if (entry instanceof PF_PDFReference) {
			return ((PF_PDFReference) entry).object();
		}
		
		return null;
	}

	public PF_PDFName getName(String key) {
		PF_PDFElement entry = _dictionary.get(new PF_PDFName(key));
		if (entry instanceof PF_PDFName) 
		{
			return (PF_PDFName) entry;
		}
		if (entry instanceof PF_PDFReference) {
			PF_PDFElement element = ((PF_PDFReference) entry).element();
			if (element instanceof PF_PDFName ) {
				return (PF_PDFName)element;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the Type name as text, for example "Measure", or null when Type is absent or is not
	 * a name.
	 */
	public String type()
	{
		PF_PDFName type = getName("Type");
		if (type==null)
		{
			return null;
		}
		return type.toString();
	}

	/**
	 * A stream is read only from a reference entry, by asking the referenced object for its
	 * stream; a direct value yields null.
	 */
	public PF_PDFStream getStream(String key) {
		PF_PDFElement entry = _dictionary.get(new PF_PDFName(key));
		if (entry instanceof PF_PDFReference) {
			return ((PF_PDFReference) entry).object().stream();
		}
		
		return null;
	}
}
