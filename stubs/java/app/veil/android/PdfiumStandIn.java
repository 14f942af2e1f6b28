/*
 * Stands in for pdfium, the native PDF library behind android.graphics.pdf.PdfRenderer, which
 * Robolectric lacks: there the real PdfRenderer fails for every file (its native load returns
 * nothing). This reads a plain, uncompressed PDF only as far as the document viewer needs: a file
 * that does not start with "%PDF-" or has no "%%EOF" is damaged (IOException, as pdfium reports
 * it); the pages are the "/Type /Page" objects in file order, each as large as its /MediaBox in
 * points (US Letter without one). Rendering draws nothing: the bitmap stays as the caller made it.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package app.veil.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public final class PdfiumStandIn {

    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject private PdfRenderer real;
    /** Width and height of each page, in points. */
    private final List<int[]> pages = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text;
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input)) {
            text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!text.startsWith("%PDF-") || !text.contains("%%EOF")) throw new IOException("file not in PDF format or corrupted");
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            if (!PAGE.matcher(body).find()) continue;
            Matcher box = BOX.matcher(body);
            pages.add(box.find()
                    ? new int[]{ Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                                 Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))) }
                    : new int[]{ 612, 792 });
        }
    }

    @Implementation
    protected int getPageCount() {
        if (closed) throw new IllegalStateException("Already closed");
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (closed) throw new IllegalStateException("Already closed");
        if (index < 0 || index >= pages.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        if (closed) throw new IllegalStateException("Already closed");
        closed = true;
    }

    /** A page of the stand-in document. */
    @Implements(PdfRenderer.Page.class)
    public static final class Page {
        private int[] size;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
            this.index = index;
            this.size = ((PdfiumStandIn) Shadow.extract(owner)).pages.get(index);
        }

        @Implementation protected int getIndex() { return index; }
        @Implementation protected int getWidth() { return size[0]; }
        @Implementation protected int getHeight() { return size[1]; }
        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) { }
        @Implementation protected void close() { }
    }
}
