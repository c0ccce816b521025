// Stand-in for Android's PDF libraries, written for this project as Robolectric shadows for tests.
package com.brivero.firemapper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Android's PDF libraries (Skia's PDF back end behind PdfDocument, PDFium behind
 * PdfRenderer), which Robolectric does not carry. PdfDocument writes a plain PDF 1.4 file with one
 * page object of each page's size; under Robolectric's legacy graphics a canvas draws no marks, so
 * the page content stream is empty. PdfRenderer reads a page's MediaBox and renders the filled
 * rectangles of its content stream ("r g b rg", "x y w h re", "f"), through the caller's matrix.
 */
public final class PdfStandIn {

    private PdfStandIn() {
    }

    @Implements(PdfDocument.class)
    public static class Document {
        @RealObject
        private PdfDocument real;

        private static final AtomicLong documents = new AtomicLong();

        @Implementation
        protected long nativeCreateDocument() {
            return documents.incrementAndGet();
        }

        /** Each page draws on a canvas of its own, registered as Robolectric registers any canvas. */
        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L));
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            List<String> objects = new ArrayList<>();
            StringBuilder kids = new StringBuilder();
            objects.add("<< /Type /Catalog /Pages 2 0 R >>");
            objects.add(null);
            for (PdfDocument.PageInfo page : real.getPages()) {
                kids.append(objects.size() + 1).append(" 0 R ");
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getPageWidth() + " " + page.getPageHeight()
                        + "] /Resources << >> /Contents " + (objects.size() + 2) + " 0 R >>");
                objects.add("<< /Length 0 >>\nstream\n\nendstream");
            }
            objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + real.getPages().size() + " >>");
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.size(); i++) {
                xref.append(String.format("%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
            }
            int start = pdf.length();
            pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(start).append("\n%%EOF\n");
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        @RealObject
        private PdfRenderer real;
        private String pdf;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
                pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
        }

        @Implementation
        protected int getPageCount() {
            return pdf.split("/Type\\s*/Page\\b").length - 1;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Opens any page at any time, where PdfRenderer throws IllegalStateException while
            // another page is open and IllegalArgumentException for an index past the page count;
            // here a missing page fails in the Page shadow with IllegalStateException from the
            // matcher.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real),
                    ReflectionHelpers.ClassParameter.from(int.class, index));
        }

        /**
         * Does nothing, where PdfRenderer closes the descriptor it was given, throws
         * IllegalStateException while a page is still open, and refuses later calls.
         */
        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private float[] mediaBox;
        /** Filled rectangles in page units, y up: x, y, width, height; and their colours. */
        private final List<float[]> fills = new ArrayList<>();
        private final List<Integer> colours = new ArrayList<>();

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            String pdf = ((Renderer) Shadow.extract(renderer)).pdf;
            Matcher page = Pattern.compile("/Type\\s*/Page\\b.*?/MediaBox\\s*\\[([^\\]]*)\\].*?/Contents\\s+(\\d+) 0 R", Pattern.DOTALL).matcher(pdf);
            for (int i = 0; i <= index; i++) {
                page.find();
            }
            mediaBox = numbers(page.group(1).trim().split("\\s+"));
            Matcher stream = Pattern.compile("(?m)^" + page.group(2) + " 0 obj.*?stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(pdf);
            stream.find();
            List<String> operands = new ArrayList<>();
            int colour = 0xFF000000;
            float[] rect = null;
            for (String token : stream.group(1).trim().split("\\s+")) {
                if ("rg".equals(token)) {
                    float[] rgb = numbers(operands.toArray(new String[0]));
                    colour = 0xFF000000 | Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255);
                } else if ("re".equals(token)) {
                    rect = numbers(operands.toArray(new String[0]));
                } else if ("f".equals(token) && rect != null) {
                    fills.add(rect);
                    colours.add(colour);
                } else if (!token.isEmpty()) {
                    operands.add(token);
                    continue;
                }
                operands.clear();
            }
        }

        private static float[] numbers(String[] tokens) {
            float[] values = new float[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                values[i] = Float.parseFloat(tokens[i]);
            }
            return values;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(mediaBox[2] - mediaBox[0]);
        }

        @Implementation
        protected int getHeight() {
            return Math.round(mediaBox[3] - mediaBox[1]);
        }

        /** Page points, y down from the top left, go through the transform to bitmap pixels. */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            // The mode is never read and nothing is checked, where PdfRenderer throws
            // IllegalArgumentException for a bitmap other than ARGB_8888, a clip outside the
            // bitmap, a transform that is not affine or an unknown mode; only the matrix's affine
            // part is used here.
            float[] m = new float[9];
            Matrix matrix = new Matrix();
            if (transform == null) {
                matrix.setScale((float) bitmap.getWidth() / getWidth(), (float) bitmap.getHeight() / getHeight());
            } else {
                matrix.set(transform);
            }
            matrix.getValues(m);
            float det = m[0] * m[4] - m[1] * m[3];
            Rect area = clip == null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : clip;
            for (int py = area.top; py < area.bottom; py++) {
                for (int px = area.left; px < area.right; px++) {
                    float dx = px + 0.5f - m[2];
                    float dy = py + 0.5f - m[5];
                    float x = (m[4] * dx - m[1] * dy) / det + mediaBox[0];
                    float y = mediaBox[3] - (m[0] * dy - m[3] * dx) / det;
                    for (int i = 0; i < fills.size(); i++) {
                        float[] fill = fills.get(i);
                        if (x >= fill[0] && x < fill[0] + fill[2] && y >= fill[1] && y < fill[1] + fill[3]) {
                            bitmap.setPixel(px, py, colours.get(i));
                        }
                    }
                }
            }
        }

        /**
         * Does nothing, where PdfRenderer's page frees itself, lets the renderer open another page
         * and refuses to render once closed.
         */
        @Implementation
        protected void close() {
        }
    }
}
