/*
 * Holds a PDF literal string as decoded text. The reader constructor starts at the opening
 * parenthesis, keeps unescaped parenthesis pairs, and decodes backslash escapes, including octal
 * escapes of up to three digits. write emits the text back inside parentheses. Every character
 * other than a digit, an ASCII letter, a space or a slash is written as a three-digit octal
 * escape. Equality, hashing and string() all use the decoded text.
 */
package com.brivero.firemapper.component.export_pdf.pdf.types;

import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFReader;
import com.brivero.firemapper.component.export_pdf.pdf.PF_PDFWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PF_PDFString implements PF_PDFElement
{
	private String _string;

	public PF_PDFString(String string)
	{
		_string = string;
	}

	public PF_PDFString(PF_PDFReader reader) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		reader.assertRead('(');
		// Starts at one because the opening parenthesis is already consumed. The ')' that brings
		// the count to zero ends the string and is not kept, so "(a(b)c)" decodes to "a(b)c".
		int levels = 1;
		// If the input runs out before the closing parenthesis, the loop just stops and the text
		// read so far becomes the string.
		while (! reader.endOfFile())
		{
			byte b = reader.readByte();
			if (b == '(')
			{
				levels += 1;
				sb.append('(');
			}
			else if (b == ')')
			{
				levels -= 1;
				if (levels == 0)
					break;
				sb.append(')');
			}
			else if (b == '\\')
			{
				// The escape character is only peeked, so each branch below must skip it.
				int e = reader.peekByte();
				if (e == 'n')
				{
					sb.append("\n");
					reader.skip();
				}
				else if (e == '\r')
				{
					sb.append('\r');
					reader.skip();
				}
				else if (e == 't')
				{
					sb.append("\t");
					reader.skip();
				}
				else if (e == 'r')
				{
					sb.append("\r");
					reader.skip();
				}
				else if (e == 'b')
				{
					sb.append("\b");
					reader.skip();
				}
				else if (e == 'f')
				{
					sb.append("\f");
					reader.skip();
				}
				else if (e == '(')
				{
					sb.append("(");
					reader.skip();
				}
				else if (e == ')')
				{
					sb.append(")");
					reader.skip();
				}
				else if (e == '\\')
				{
					sb.append("\\");
					reader.skip();
				}
				else if (e >= '0' && e <= '7')
				{
					// Octal Number
					e -= '0';
					reader.skip();
					// Reads at most two more octal digits after the first and stops early at any
					// other byte. For example, "\101" gives 1*64+0*8+1 = 65, which is 'A', and
					// "\7x" gives 7 and leaves 'x' for the main loop.
					for (int i=0; i<2; i++)
					{
						int g = reader.peekByte();
						if (g >= '0' && g <= '7')
						{
							g -= '0';
							e = (e * 8) + g;
							reader.skip();
						} else
						{
							break;
						}
					}
					sb.append((char)e);
				}
				else
				{
					// Any escape character not handled above makes parsing fail.
					throw new IOException("Invalid Escape " + e);
				}
			}
			else
			{
				sb.append((char)b);
			}
		}

		_string = sb.toString();
		// A string that starts with the UTF-16BE byte order mark holds two bytes per character.
		if (_string.startsWith("\u00FE\u00FF"))
			_string = new String(_string.substring(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_16BE);
	}

	@Override
	public void write(PF_PDFWriter writer) throws IOException
	{
		writer.writeByte('(');
		// A character above 255 has no one-byte escape, so such a string goes as the bytes of its
		// UTF-16BE form after the byte order mark, as PDF text strings allow.
		String text = _string.chars().anyMatch(c -> c > 255)
				? new String(("\uFEFF" + _string).getBytes(StandardCharsets.UTF_16BE), StandardCharsets.ISO_8859_1)
				: _string;
		// Every character here is at most 255, whether from the plain text or from the
		// byte-order-mark form. Each escape therefore fits three octal digits, so '(' (40) becomes
		// "\050".
		for (char b : text.toCharArray())
		{
			if ((b>='0' && b<='9'))
				writer.writeByte(b);
			else if ((b>='a' && b<='z'))
				writer.writeByte(b);
			else if ((b>='A' && b<='Z'))
				writer.writeByte(b);
			else if (b==' ' || b=='/')
				writer.writeByte(b);
			else
				writer.writeString(String.format("\\%03o",(int)b));
		}
		writer.writeByte(')');
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof PF_PDFString)
		{
			// Compares the decoded text, so strings written with different escapes for the same
			// characters are equal.
			return ((PF_PDFString)o)._string.equals(_string);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return _string.hashCode();
	}

	@Override
	public String toString()
	{
		// Shows the text without any escaping, unlike write.
		return "(" + _string + ")";
	}

	public String string()
	{
		return _string;
	}
}
