/*
 * Stands in for WhatsApp Web's page (https://web.whatsapp.com) under Robolectric, whose WebView
 * loads no page and runs no JavaScript. As the loaded page would: a load on the origin fires the
 * WebViewClient's page callbacks; every evaluateJavascript script is kept with its callback; the
 * globals a script defines (window.__veil = ...) live on that WebView until its next load (each
 * loaded URL is kept for the runs to print), and
 * WebHost's injection probe is answered with their types. Runs and tests answer the other
 * callbacks (answer) and send the page's messages through the registered veilNative bridge (post).
 * Data loaded with loadDataWithBaseURL (E2's printable chat) is a loaded page too, and its print
 * adapter stands in for the WebView's printing: it writes a plain PDF of the page's text
 * (Helvetica, ASCII, other characters as '?').
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package app.veil.android;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@Implements(WebView.class)
public final class PageStandIn extends ShadowWebView {

    /** The start of WebHost.ensureInjected's probe. */
    private static final String PROBE = "[location.origin, typeof window.__veil,";
    /** An assignment to a window global: "window.__veil = " but not "window.__veil == ". */
    private static final Pattern DEFINES = Pattern.compile("window\\.([\\w$]+)\\s*=(?!=)");
    private static final Set<String> GLOBALS = Set.of(
            "__veil", "__veilBridge", "__veilMobile", "__veilE2", "KHBLicence");

    /** An evaluated script and the callback waiting for its value (or null). */
    private record Script(String js, ValueCallback<String> callback) {}

    // Robolectric runs every test in one process, so these are cleared when a new application
    // (a new test) first reaches the stand-in.
    private static Application owner;
    private static final List<Script> all = new ArrayList<>();
    private static final List<Script> pending = new ArrayList<>();
    private static final List<String> loads = new ArrayList<>();
    private static WebView latest;
    /** While set, loads on the origin fail as they do without a network. */
    private static boolean offline;

    @RealObject private WebView real;
    /** The globals defined by scripts evaluated since this WebView's last load. */
    private final Set<String> globals = new HashSet<>();
    /** The last load failed, so the document is the error page, which has no origin of its own. */
    private boolean errorPage;

    private static void fresh() {
        if (owner == RuntimeEnvironment.getApplication()) return;
        owner = RuntimeEnvironment.getApplication();
        all.clear();
        pending.clear();
        loads.clear();
        latest = null;
        offline = false;
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        load(url, false);
    }

    @Implementation
    protected void reload() {
        super.reload();
        load(getUrl(), false);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        load(baseUrl == null ? "about:blank" : baseUrl, true);
    }

    /** A new document: the injected globals are gone; a page on the origin or from data reports its load. */
    private void load(String url, boolean data) {
        fresh();
        if (!data) loads.add(url);
        globals.clear();
        errorPage = false;
        if (!data && (url == null || !url.startsWith(WebHost.ORIGIN))) return;
        WebViewClient client = getWebViewClient();
        boolean fails = errorPage = offline && !data;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (client == null) return;
            client.onPageStarted(real, url, null);
            if (fails) client.onReceivedError(real, mainFrame(url), noNetwork());
            client.onPageFinished(real, url);
        });
    }

    /** Takes the frame its parent lays it out in, as the real WebView does (Robolectric's drops it,
     *  leaving the page 0 x 0 for the zoom's and the edit view's screen captures). */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
                ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }

    @Implementation
    protected void addJavascriptInterface(Object bridge, String name) {
        super.addJavascriptInterface(bridge, name);
        fresh();
        if ("veilNative".equals(name)) latest = real;
    }

    @Implementation
    protected void evaluateJavascript(String js, ValueCallback<String> callback) {
        super.evaluateJavascript(js, callback);
        fresh();
        Script script = new Script(js, callback);
        all.add(script);
        Matcher m = DEFINES.matcher(js);
        while (m.find()) if (GLOBALS.contains(m.group(1))) globals.add(m.group(1));
        if (callback == null) return;
        if (!js.startsWith(PROBE)) { pending.add(script); return; }
        String answer = (errorPage ? "null" : WebHost.ORIGIN) + "," + type("__veil") + ","
                + type("__veilBridge") + "," + type("__veilMobile") + ","
                + (globals.contains("__veilE2") || globals.contains("KHBLicence") ? "object" : "undefined");
        String json = JSONObject.quote(answer);
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(json));
    }

    private String type(String global) {
        return globals.contains(global) ? "object" : "undefined";
    }

    /** Prints the data last loaded: its text as a PDF, laid out and written at once. */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        byte[] pdf = pdf(page == null ? "" : page.data);
        return new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes old, PrintAttributes now, CancellationSignal cancel,
                                           LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
            }

            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor to, CancellationSignal cancel,
                                          WriteResultCallback callback) {
                try {
                    // Not closed here: the descriptor is the caller's to close.
                    new FileOutputStream(to.getFileDescriptor()).write(pdf);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    callback.onWriteFailed(e.toString());
                }
            }
        };
    }

    /** A minimal PDF of the HTML's text: a line per block, 50 lines of Helvetica 10 pt per A4 page. */
    static byte[] pdf(String html) {
        String text = html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|h\\d|li|tr)\\s*>", "\n").replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("[^\\s\\x20-\\x7e]", "?");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            for (line = line.trim(); line.length() > 90; line = line.substring(90)) lines.add(line.substring(0, 90));
            if (!line.isEmpty()) lines.add(line);
        }
        int pages = Math.max(1, (lines.size() + 49) / 50);
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", "",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
            StringBuilder show = new StringBuilder("BT /F1 10 Tf 14 TL 50 800 Td");
            for (String line : lines.subList(Math.min(lines.size(), 50 * p), Math.min(lines.size(), 50 * p + 50))) {
                show.append("\n(").append(line.replaceAll("[\\\\()]", "\\\\$0")).append(") '");
            }
            show.append("\nET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> "
                    + "/Contents " + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + show.length() + " >>\nstream\n" + show + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            at.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : at) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Whether loads on the origin fail from now on, as they do without a network. */
    static void offline(boolean on) {
        fresh();
        offline = on;
    }

    /** Sends a page message as the page does: veilNative.postMessage(json), then runs the main looper. */
    static void post(String json) {
        try {
            Object bridge = ((ShadowWebView) Shadow.extract(latest)).getJavascriptInterface("veilNative");
            Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
            postMessage.setAccessible(true);
            postMessage.invoke(bridge, json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no veilNative bridge", e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the newest pending script containing the text with a JSON value; false if none. */
    static boolean answer(String scriptContains, String jsonValue) {
        fresh();
        for (int i = pending.size() - 1; i >= 0; i--) {
            Script script = pending.get(i);
            if (!script.js().contains(scriptContains)) continue;
            pending.remove(i);
            script.callback().onReceiveValue(jsonValue);
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        return false;
    }

    /** Every script evaluated so far, oldest first. */
    static List<String> scripts() {
        fresh();
        List<String> out = new ArrayList<>();
        for (Script script : all) out.add(script.js());
        return Collections.unmodifiableList(out);
    }

    /** Every URL loaded or reloaded so far, oldest first. */
    static List<String> loads() {
        fresh();
        return Collections.unmodifiableList(loads);
    }

    /** The latest WebView that registered the veilNative bridge. */
    static WebView web() {
        fresh();
        return latest;
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError noNetwork() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
    }
}
