/*
 * Parses PDF syntax from a buffered byte stream one byte or token at a time, using mark and reset
 * to look ahead without consuming. Low-level reads such as readByte throw IOException at end of
 * input, and callers rely on that to detect the end. readElement dispatches on the next byte to
 * the element constructors, passing itself so they continue from the same position. readUntilToken
 * and skipUntilToken scan forward for keywords, and close sets the flag the document loop checks.
 * The objects-only flag is only stored here and is read by PF_PDFObject.
 */
package com.brivero.firemapper.component.export_pdf.pdf;

import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFArray;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFBoolean;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFDictionary;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFElement;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFHexString;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFName;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFNull;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFNumber;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFReference;
import com.brivero.firemapper.component.export_pdf.pdf.types.PF_PDFString;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

public class PF_PDFReader {
    public static final byte NEW_LINE = '\n';
    private boolean _closed;
    private boolean _objectsOnly;
    private BufferedInputStream _stream;
    private final Pattern _regex;
    private ByteArrayOutputStream _buffer = null;

    public PF_PDFReader(BufferedInputStream stream, boolean objectsOnly) {
        _stream = stream;
        _objectsOnly = objectsOnly;
        // Matches a reference such as 12 0 R at the start of a peeked string; readElement uses it
        // to tell a reference from a plain number.
        _regex = Pattern.compile("^[0-9]+ 0 R");
    }

    /**
     * Consumes bytes up to and including b, and returns quietly at end of input.
     */
    public void seekToByte(byte b) throws IOException {
        int v;
        do {
            v = _stream.read();
            if (v < 0) {
                return;
            }
        } while ((byte) v != b);
    }

    /**
     * Marks before each byte so that reset lands on the first non-whitespace byte; only space, LF,
     * CR and tab count. At end of input it returns without reset, leaving the stream at the end.
     */
    public void skipSpace() throws IOException {
        _stream.mark(1);
        int v = _stream.read();
        if (v < 0) {
            return;
        }
        byte b = (byte) (v & 0xFF);
        while (b == ' ' || b == '\n' || b == '\r' || b == '\t') {
            _stream.mark(1);
            v = _stream.read();
            if (v < 0) {
                return;
            }
            b = (byte) (v & 0xFF);
        }
        _stream.reset();
    }

    public void skip() throws IOException {
        if (_stream.skip(1L) != 1L) throw new IOException("Unable to skip. End of file");
    }

    /**
     * Throws at end of input instead of returning a sentinel value.
     */
    public byte peekByte() throws IOException {
        byte result;
        _stream.mark(1);
        result = readByte();
        _stream.reset();
        return result;
    }

    public boolean endOfFile() {
        try {
            peekByte(0);
        } catch (IOException e) {
            return true;
        }
        return false;
    }

    /**
     * The mark limit i + 1 covers the i skipped bytes plus the one read, so reset still works; for
     * example, peekByte(1) on << returns the second <.
     */
    public byte peekByte(int i) throws IOException {
        byte result;
        _stream.mark(i + 1);
        if (_stream.skip(i) != i)
            throw new IOException("Unable to skip bytes!");
        result = readByte();
        _stream.reset();
        return result;
    }

    public byte readByte() throws IOException {
        int v = _stream.read();
        if (v < 0) throw new IOException("Unable to read. End of File!");
        return (byte) (v & 0xFF);
    }

    /**
     * Expects a single read call to fill the array; a shorter result throws, and so does an empty
     * array.
     */
    public void readBytes(byte[] bytes) throws IOException {
        if (bytes.length < 1) {
            throw new IOException("Length is incorrect for reading bytes");
        }
        int read = _stream.read(bytes);
        if (read != bytes.length) {
            throw new IOException("Unable to read all bytes!");
        }
    }

    /**
     * Compares only the low byte of c. On a mismatch the byte is already consumed, and the message
     * shows it along with the next 20 bytes.
     */
    public void assertRead(char c) throws IOException {
        byte peek = readByte();
        byte expected = (byte) (c & 0xFF);
        if (peek != expected) {
            throw new IOException("Expected: '" + (char) expected + "' (0x" + String.format(Locale.US, "%X", expected)
                    + ") instead of: '" + (char) peek + "' (0x" + String.format(Locale.US, "%X", peek) + ")... " + peekString(20));
        }
    }

    public void assertRead(byte expected) throws IOException {
        byte peek = readByte();
        if (peek != expected) {
            throw new IOException("Expected " + expected + " not " + peek);
        }
    }

    /**
     * Checks and consumes each char in order, so a failure leaves the stream just past the
     * mismatching byte.
     */
    public void assertRead(String s) throws IOException {
        char[] chars = s.toCharArray();
        for (char c : chars) {
            assertRead(c);
        }
    }

    /**
     * Returns up to len bytes without consuming them; near the end of input it returns fewer, and
     * at the end an empty string.
     */
    public String peekString(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Length is invalid for peeking");
        }
        _stream.mark(len + 1);
        byte[] bytes = new byte[len];
        int read;
        read = _stream.read(bytes);
        _stream.reset();
        // read is -1 at end of stream
        if (read < 0) {
            read = 0;
        }
        StringBuilder builder = new StringBuilder(read);
        for (int i = 0; i < read; i++) {
            builder.append((char) bytes[i]);
        }
        return builder.toString();
    }

    /**
     * Reads unsigned decimal digits only and stops before the first non-digit. For example, 123 0
     * obj yields 123 with the stream at the space, while a non-digit first byte yields 0 and
     * consumes nothing. End of input while reading throws.
     */
    public int readNumber() throws IOException {
        int result = 0;
        while (true) {
            _stream.mark(1);
            int digit = readByte();
            if (digit < '0' || digit > '9') {
                break;
            }
            digit -= '0';
            result *= 10;
            result += digit;
        }
        _stream.reset();
        return result;
    }

    /**
     * Dispatch: t or f gives a boolean, ( a string, [ an array, n null, << a dictionary, < a hex
     * string, / a name, and a sign or dot a number. A digit starts a reference only if the next 20
     * bytes begin with digits then 0 R; 5 0 R is a reference, while 5 0 obj and 3.5 are numbers.
     */
    public PF_PDFElement readElement(PF_PDFDocument doc) throws IOException {
        skipSpace();
        byte peek = peekByte();
        PF_PDFElement elem;
        if (peek == 't' || peek == 'f') {
            elem = new PF_PDFBoolean(this);
        } else if (peek == '(') {
            elem = new PF_PDFString(this);
        } else if (peek == '[') {
            elem = new PF_PDFArray(this, doc);
        } else if (peek == 'n') {
            elem = new PF_PDFNull(this);
        } else if (peek == '<') {
            peek = peekByte(1);
            if (peek == '<') {
                elem = new PF_PDFDictionary(this, doc);
            } else {
                elem = new PF_PDFHexString(this);
            }
        } else if (peek == '/') {
            elem = new PF_PDFName(this);
        } else if (peek == '+' || peek == '-' || peek == '.') {
            elem = new PF_PDFNumber(this);
        } else if (peek >= '0' && peek <= '9') {
            String str = peekString(20);
            if (_regex.matcher(str).find()) {
                elem = new PF_PDFReference(this, doc);
            } else {
                elem = new PF_PDFNumber(this);
            }
        } else {
            throw new IOException("Unexpected Token while trying to read element: '" + peek + "' (0x"
                    + String.format(Locale.US, "%X", peek) + ")");
        }
        return elem;
    }

    /**
     * Returns the bytes before the token, with the token and any whitespace after it consumed. The
     * buffer is reused across calls, but toByteArray returns a copy, so earlier results are
     * unaffected. The token needs at least one char, and if it never appears readByte throws at
     * end of input.
     */
    public byte[] readUntilToken(String token) throws IOException {
        if (_buffer == null) {
            _buffer = new ByteArrayOutputStream(1024 * 1024);
        } else {
            _buffer.reset();
        }
        char[] tokenArr = token.toCharArray();
        byte first = (byte) (tokenArr[0] & 0xFF);
        byte[] rest = new byte[tokenArr.length - 1];
        for (int i = 0; i < rest.length; i++) {
            rest[i] = (byte) (tokenArr[i + 1] & 0xFF);
        }
        byte[] tmp = new byte[rest.length];
        while (true) {
            byte b = readByte();
            if (b != first) {
                _buffer.write(b);
                continue;
            }
            // The mark limit equals the number of bytes about to be read, which is enough for
            // reset on a mismatch.
            _stream.mark(rest.length);
            readBytes(tmp);
            boolean fail = false;
            for (int i = 0; i < rest.length; i++) {
                if (tmp[i] != rest[i]) {
                    fail = true;
                    break;
                }
            }
            if (!fail) {
                break;
            }
            // On mismatch only the first byte is kept, and the scan resumes right after it, so a
            // token that starts in the compared bytes is still found.
            _buffer.write(first);
            _stream.reset();
        }
        skipSpace();
        return _buffer.toByteArray();
    }

    /**
     * Same scan as readUntilToken, except that the bytes passed over are discarded.
     */
    public void skipUntilToken(String token) throws IOException {
        char[] tokenArr = token.toCharArray();
        byte first = (byte) (tokenArr[0] & 0xFF);
        byte[] rest = new byte[tokenArr.length - 1];
        for (int i = 0; i < rest.length; i++) {
            rest[i] = (byte) (tokenArr[i + 1] & 0xFF);
        }
        byte[] tmp = new byte[rest.length];
        while (true) {
            byte b = readByte();
            if (b != first) {
                continue;
            }
            _stream.mark(rest.length);
            readBytes(tmp);
            boolean fail = false;
            for (int i = 0; i < rest.length; i++) {
                if (tmp[i] != rest[i]) {
                    fail = true;
                    break;
                }
            }
            if (!fail) {
                break;
            }
            _stream.reset();
        }
        skipSpace();
    }

    public boolean isObjectsOnly() {
        return _objectsOnly;
    }

    public boolean isClosed() {
        return _closed;
    }

    /**
     * After close the stream is null, so only isClosed should be called; the document constructor
     * stops on this flag.
     */
    public void close() throws IOException {
        _stream.close();
        _stream = null;
        _closed = true;
    }
}
