package app.veil.android;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat-to-PDF job: the page's e2-pdf message saves the printed chat in Downloads/Veil E2 and
 *  the page gets the ok answer with its path. */
@RunWith(RobolectricTestRunner.class)
public class E2PdfTest {

    @Before
    @After
    public void freshProcess() {
        // Hosts, prefs, E2 (which keeps the first application it saw) and the saved rows live in
        // statics for the process, which every test shares.
        for (WebHost host : WebHost.all()) WebHost.discard(host.accountId);
        Prefs.get(RuntimeEnvironment.getApplication()).sp.edit().clear().commit();
        ReflectionHelpers.setStaticField(E2.class, "instance", null);
        MediaStandIn.rows.clear();
    }

    @Test
    public void pdfMessageSavesThePdfAndAnswersOk() throws Exception {
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(5000);
        PageStandIn.post(new JSONObject().put("type", "e2-pdf").put("id", "p1").put("fileName", "Alice")
                .put("html", "<html><head><title>Alice</title></head><body><h1>Alice</h1>"
                        + "<div><small>[10:01] Alice: </small><p>See you at 5</p></div>"
                        + "</body></html>").toString());
        // The page's load, the print, the copy into Downloads on E2's own thread, then the answer.
        String answer = null;
        for (int i = 0; i < 100 && answer == null; i++) {
            idle(100);
            Thread.sleep(10);
            for (String js : PageStandIn.scripts()) if (js.contains("reply({\"id\":\"p1\"")) answer = js;
        }
        assertNotNull("no answer", answer);
        assertTrue(answer, answer.contains("\"ok\":true") && answer.contains("Downloads\\/Veil E2\\/Alice.pdf"));
        File pdf = MediaStandIn.rows.values().iterator().next();
        assertEquals(new File("target/Download/Veil E2/Alice.pdf"), pdf);
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith("%PDF-") && text.contains("See you at 5"));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
