/*
 * Keeps a PDF number as its text and converts it on demand, so parsed values are written back
 * exactly as they were read.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;
import java.math.BigDecimal;

public class PF_PDFNumber implements PF_PDFElement
{
	private String _number;
	
	public PF_PDFNumber(long value)
	{
		_number = Long.toString(value);
	}

	public PF_PDFNumber(double value)
	{
		// toPlainString avoids exponent form: 1.0E-5 becomes "0.000010", and 0.5 stays "0.5".
		_number = BigDecimal.valueOf(value).toPlainString();
	}

	public PF_PDFNumber(PF_PDFReader reader) throws IOException
	{
		// Signs, dots and digits are accepted in any order. The first other byte ends the number
		// and is not consumed, so "-12.5]" gives "-12.5" and leaves ']'.
		StringBuilder builder = new StringBuilder();
		while( ! reader.endOfFile())
		{
			byte c = reader.peekByte();
			if (c==0x2B || c==0x2D || c==0x2E)
			{
				builder.append((char)c);
				reader.skip();
				continue;
			}
			
			if (c>=0x30 && c<=0x39)
			{
				builder.append((char)c);
				reader.skip();
				continue;
			}
			
			_number = builder.toString();
			return;
		}
	}

	public double toDouble()
	{
		return Double.parseDouble(_number);
	}

	public float toFloat()
	{
		return Float.parseFloat(_number);
	}


	@Override
	public void write(PF_PDFWriter writer) throws IOException {
		writer.writeString(_number);
	}
	
	public long toLong()
	{
		return Long.parseLong(_number);
	}
	
	public int toInt()
	{
		return Integer.parseInt(_number);
	}

	@Override
	public String toString()
	{
		return _number;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PF_PDFNumber)
		{
			// Equality is textual, so "1" and "1.0" are different.
			return ((PF_PDFNumber)obj)._number.equals(_number);
		}
		return false;
	}

    @Override
    public int hashCode() {
        return _number.hashCode();
    }
}
