/*
 * Drives a document through MainActivity as the page would, by posting pdf messages. It then
 * checks the open PdfViewer: its title, page images sized from each MediaBox, the share and
 * open-elsewhere intents served by FilesProvider, and closing on back. A second, truncated file
 * must leave no viewer, and a cancelPdf script must reach the page. PageStandIn.scripts() lists
 * the scripts run on the page, so the test counts them before the second file and searches only
 * the new ones.
 */
package app.veil.android;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The document viewer through MainActivity, with the page played by PageStandIn and pdfium by
 * PdfiumStandIn (Robolectric has no PDF library, so page contents are never drawn here).
 */
@RunWith(RobolectricTestRunner.class)
public final class PdfViewerTest {
    /** Two pages, 200 x 100 and 300 x 600 points. */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
            + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
            + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 200 100]>> endobj\n"
            + "4 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 300 600]>> endobj\n"
            + "trailer <</Root 1 0 R>>\n%%EOF\n";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void streamedDocumentShowsSharesAndClosesOnBackDamagedOneCloses() throws Exception {
        // Registers FilesProvider so the shared URI can be queried and opened through the content
        // resolver.
        Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.AUTHORITY);
        MainActivity main = ready();
        // ISO-8859-1 maps each character to one byte and back, so the bytes read back through the
        // URI compare equal to the PDF string.
        stream("Q3/report", PDF.getBytes(StandardCharsets.ISO_8859_1));
        PdfViewer viewer = find(main.getWindow().getDecorView(), PdfViewer.class).get(0);
        assertTrue(viewer.isOpen());
        assertTrue(texts(viewer).contains("Q3/report"));
        List<ImageView> pages = new ArrayList<>();
        // Only images described as "Page..." count, which leaves out icons and any other ImageView
        // in the viewer.
        for (ImageView v : find(viewer, ImageView.class)) if (String.valueOf(v.getContentDescription()).startsWith("Page")) pages.add(v);
        assertEquals(2, pages.size());
        // The second page is 300 by 600 points, so its image's height over width must be 600 / 300
        // = 2, within 0.01.
        assertEquals(2f, pages.get(1).getHeight() / (float) pages.get(1).getWidth(), 0.01f);

        described(viewer, "Share").performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser carries the real ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Served by FilesProvider under the shown name, made a single file name.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // "Q3/report" becomes "Q3_report.pdf": the slash is replaced and the extension is
            // added.
            assertEquals("Q3_report.pdf", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(PDF, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        described(viewer, "Open in another app").performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Both actions hand out the same FilesProvider URI.
        assertEquals(uri, view.getData());

        // Back closes the viewer and takes it out of the view tree.
        main.onBackPressed();
        assertTrue(find(main.getWindow().getDecorView(), PdfViewer.class).isEmpty());

        // A damaged file closes the viewer before it opens, so the page is told to stop.
        int before = PageStandIn.scripts().size();
        // Only a header, with no objects, pages or trailer.
        stream("broken", "%PDF-1.4 cut short".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(find(main.getWindow().getDecorView(), PdfViewer.class).isEmpty());
        assertTrue(PageStandIn.scripts().subList(before, PageStandIn.scripts().size()).stream().anyMatch(s -> s.contains("cancelPdf")));
    }

    /** MainActivity with the page loaded and no cover. */
    private MainActivity ready() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 20 times, 500 ms of looper time each, until main.web() reports the page
        // ready.
        for (int i = 0; i < 20 && !main.web().isReady(); i++) idle(500);
        assertTrue(main.web().isReady());
        return main;
    }

    /** The page's messages for one document: wait, begin, two chunks, end. */
    private static void stream(String name, byte[] bytes) throws Exception {
        // Every message uses id d1; reusing it for the second document works because the first
        // viewer was closed before that document begins.
        PageStandIn.post("{\"type\":\"pdf-wait\"}");
        PageStandIn.post(new JSONObject().put("type", "pdf-begin").put("id", "d1").put("name", name).toString());
        // Splits at the midpoint: for 10 bytes, half is 5, giving chunks [0, 5) and [5, 10). An
        // odd length puts the extra byte in the second chunk.
        int half = bytes.length / 2;
        for (int[] part : new int[][]{{0, half}, {half, bytes.length}}) {
            // NO_WRAP keeps the Base64 on one line inside the JSON string.
            String b64 = Base64.encodeToString(bytes, part[0], part[1] - part[0], Base64.NO_WRAP);
            PageStandIn.post(new JSONObject().put("type", "pdf-chunk").put("id", "d1").put("data", b64).toString());
        }
        PageStandIn.post("{\"type\":\"pdf-end\",\"id\":\"d1\"}");
        // The file is written off the main thread, then handed over on it.
        for (int i = 0; i < 10; i++) { Thread.sleep(30); idle(100); }
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Collects the root and every descendant of the given type, depth first, parents before
     * children.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : find(root, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    private static View described(View root, String label) {
        // String.valueOf turns a missing description into "null", so no null check is needed.
        for (View v : find(root, View.class)) if (label.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        // No match fails the test, naming the label it looked for.
        throw new AssertionError("no view described " + label);
    }
}
