package app.veil.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.print.VeilPdfPrint;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native helpers for the E2 page: saving PDFs and media into Downloads,
 opening the folder they land in, translating text on the device, and
 playing the page's sounds. */
final class E2 {

    private static final String TAG = "VeilE2";

    static final String ASSETS_HOST = "appassets.androidplatform.net";

    /** Where files are grouped inside Downloads/. */
    static final String FOLDER = "Veil E2";
    /** The same place as a person would see it. */
    static final String SHOWN_FOLDER = "Downloads/" + FOLDER;

    /** How long a media delivery may stay silent before it is abandoned. */
    static final long ROUTE_IDLE_MS = 5 * 60 * 1000;

    private static E2 instance;

    static synchronized E2 get(Context context) {
        // The application context is kept, not the caller's, so the shared instance never holds an
        // activity alive.
        if (instance == null) instance = new E2(context.getApplicationContext());
        return instance;
    }

    /** The base answer to a page call: its id and whether it succeeded. */
    static JSONObject answer(String id, boolean ok) {
        JSONObject out = new JSONObject();
        try {
            out.put("id", id);
            out.put("ok", ok);
        } catch (JSONException ignore) { /* unreachable for string keys */ }
        return out;
    }

    private static JSONObject put(JSONObject out, String key, Object value) {
        try { out.put(key, value); } catch (JSONException ignore) { /* unreachable */ }
        return out;
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());

    private E2(Context app) { this.app = app; }

    private void toast(String message) {
        main.post(() -> L.toast(app, message, Toast.LENGTH_SHORT).show());
    }

    // ---- naming files -----------------------------------------------------

    /** Make a name safe before it touches the file system: separators,
     reserved characters, control characters and leading dots go, and the
     result is capped at 120 characters. We keep the user's spelling wherever
     it can survive. */
    static String safeName(String name, String fallback) {
        // Reserved and control characters become underscores. For example, "a/b:c?" becomes
        // "a_b_c_". Leading dots are then removed one at a time, trimming after each.
        String shown = name == null ? "" :
                name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (shown.startsWith(".")) shown = shown.substring(1).trim();
        // A name that ends up empty, such as "...", is replaced by the fallback.
        if (!shown.isEmpty()) fallback = shown;
        // The cap applies to the fallback as well. Trimming after the cut can leave fewer than 120
        // characters.
        if (fallback.length() > 120) fallback = fallback.substring(0, 120).trim();
        return fallback;
    }

    private static String mimeFor(String name, String reported) {
        int dot = name.lastIndexOf('.');
        // A dot at position 0 does not count as an extension. The extension is lowercased before
        // the lookup, so "PHOTO.JPG" is looked up as "jpg".
        if (dot > 0) {
            String guessed = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (guessed != null) return guessed;
        }
        return reported == null || reported.isEmpty() ? "application/octet-stream" : reported;
    }

    // ---- writing a file ---------------------------------------------------

    private Uri create(String subPath, String name, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/" + subPath);
        // A pending entry stays hidden from other apps until `publish` clears the flag. A
        // half-written file is therefore never visible, and `drop` removes it if saving fails.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    }

    /** Clears the pending flag and returns the display name the system
     actually stored, or the requested one if it can't be read. */
    private String publish(Uri uri, String requested) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        // The name is read back after publishing because the stored display name may differ from
        // the requested one, for example when a file with that name already exists.
        try (Cursor cursor = resolver.query(uri,
                new String[]{ MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignore) { /* the requested name is used instead */ }
        return requested;
    }

    private void drop(Uri uri) {
        if (uri == null) return;
        try { app.getContentResolver().delete(uri, null, null); } catch (Exception ignore) { /* best effort */ }
    }

    /** Hand a saved file to the system viewer. Best effort: the result only
     says whether a viewer could be started. */
    private boolean openFile(Uri uri, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                // Read access for the viewer, started as its own task.
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    // ---- PDF --------------------------------------------------------------

    /** PDF jobs in progress; a new one is refused while two are running. */
    private int pdfBusy;

    void pdf(String id, String name, String html, ActivitySource source, Reply reply) {
        if (html == null || html.isEmpty()) {
            reply.send(put(answer(id, false), "error", "empty"));
            return;
        }
        String file = safeName(name, "WhatsApp chat");
        // The check ignores case, so "Chat.PDF" does not become "Chat.PDF.pdf".
        if (!file.toLowerCase(Locale.ROOT).endsWith(".pdf")) file = file + ".pdf";
        String shown = file;
        main.post(() -> {
            // Two jobs may run at once, and a third is refused. `pdfBusy` is only read and changed
            // on the main thread, so it needs no lock.
            if (pdfBusy > 1) {
                reply.send(put(answer(id, false), "error", "busy"));
                return;
            }
            pdfBusy++;
            Activity host = source == null ? null : source.activity();
            WebView web = new WebView(host != null ? host : app);
            // The WebView has to be laid out to print properly: under an
            // activity it is added offscreen and invisible, otherwise it is
            // measured and laid out by hand.
            final int width = 1240; // A4 at 150dpi
            // A4 is 8.27 × 11.69 inches, so at 150 dpi that is 1240 × 1754 pixels.
            final int height = 1754;
            if (host != null) {
                try {
                    ViewGroup content = host.findViewById(android.R.id.content);
                    FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(width, height);
                    web.setAlpha(0f);
                    // The view is moved 4000 px left and made fully transparent. Added at index 0,
                    // it sits behind the rest of the content.
                    web.setTranslationX(-4000f);
                    web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    content.addView(web, 0, params);
                } catch (Throwable ignore) { /* printed at its own width */ }
            } else {
                try {
                    web.measure(
                            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                    web.layout(0, 0, width, height);
                } catch (Throwable ignore) { /* laid out at its own size */ }
            }
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(false); // no script runs in the printed page
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setDefaultTextEncodingName("utf-8");
            // Only the first of `give` and the timeout may act, and `onPageFinished` can fire more
            // than once. The compare-and-set makes each later call a no-op, so the page is printed
            // once, or answered "timeout" once, and the busy count drops only once.
            AtomicBoolean handled = new AtomicBoolean();
            Runnable[] timeout = new Runnable[1];
            Runnable give = () -> {
                if (!handled.compareAndSet(false, true)) return;
                main.removeCallbacks(timeout[0]);
                printTo(web, id, shown, source, reply);
            };
            // Whichever comes first answers: the page finishing (plus a short
            // pause for the first frames to paint) or the one-minute deadline.
            timeout[0] = () -> {
                if (!handled.compareAndSet(false, true)) return;
                pdfBusy--;
                drop(web);
                reply.send(put(answer(id, false), "error", "timeout"));
            };
            web.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                  WebResourceRequest request) {
                    // Only our own assets and inline data load.
                    return assetOrNothing(request.getUrl(), "");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each call schedules `give`, but only the first one to run does anything.
                    main.postDelayed(give, 600);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Every navigation is blocked, so a link in the chat cannot replace the page
                    // being printed.
                    return true;
                }
            });
            main.postDelayed(timeout[0], 60_000);
            // With the assets host as base URL, relative resource links resolve to that host and
            // are served from assets.
            web.loadDataWithBaseURL("https://" + ASSETS_HOST + "/", html, "text/html", "UTF-8", null);
        });
    }

    /** Writes the page straight to a PDF file and saves it; when that fails
     or is refused, the system print window takes over. */
    private void printTo(WebView web, String id, String name,
                         ActivitySource source, Reply reply) {
        File cacheDir = new File(app.getCacheDir(), "veil-e2-pdf");
        if (!cacheDir.isDirectory()) cacheDir.mkdirs();
        File temp = new File(cacheDir, "chat-" + System.currentTimeMillis() + ".pdf");
        // The print job name drops a trailing ".pdf" in any case, so "chat.PDF" becomes "chat".
        String job = name.replaceAll("(?i)\\.pdf$", "");
        PrintDocumentAdapter adapter = web.createPrintDocumentAdapter(job);
        try {
            // The callback is moved onto the main thread because `pdfBusy` and the WebView are
            // only touched there. A zero-length file is treated as a failure, just like a reported
            // one.
            VeilPdfPrint.write(adapter, temp, (ok, detail) -> main.post(() -> {
                if (!ok || temp.length() == 0) {
                    temp.delete();
                    Log.w(TAG, "direct PDF failed (" + detail + "), print window instead");
                    printWindow(web, id, job, source, reply);
                    return;
                }
                drop(web);
                // The busy slot is released here, before the copy into Downloads. A slow save does
                // not count against the limit of two jobs.
                pdfBusy--;
                // Off the UI thread: this is a copy into MediaStore.
                io.execute(() -> savePdf(temp, name, id, reply));
            }));
        } catch (Throwable refused) {
            Log.w(TAG, "direct PDF refused, print window instead", refused);
            printWindow(web, id, job, source, reply);
        }
    }

    /** The fallback: the system print dialog decides. The page is kept for two
     minutes so the print service can still render from it. */
    private void printWindow(WebView web, String id, String job,
                             ActivitySource source, Reply reply) {
        Activity host = source == null ? null : source.activity();
        PrintManager printing = host == null ? null : host.getSystemService(PrintManager.class);
        if (printing == null) {
            reply.send(put(answer(id, false), "error", "print"));
        } else {
            try {
                printing.print(job, web.createPrintDocumentAdapter(job),
                        new PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .build());
                // The answer is `ok: false` because no file was saved here. `dialog` tells the
                // page that the print window now decides the outcome.
                reply.send(put(put(answer(id, false), "cancelled", true), "dialog", true));
            } catch (Throwable error) {
                reply.send(put(answer(id, false), "error", "print"));
            }
        }
        // Every job counted in `pdfBusy` gives its slot back exactly once: the timeout, a direct
        // PDF that worked, or this delayed release after the print window path. Even a refused
        // print window holds its slot for the full two minutes.
        main.postDelayed(() -> { pdfBusy--; drop(web); }, 120_000);
    }

    private static void drop(WebView web) {
        try {
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web);
            }
        } catch (Throwable ignore) { /* best effort */ }
        try { web.destroy(); } catch (Throwable ignore) { /* best effort */ }
    }

    /** Serves our own assets at their host, lets data: and blob: URLs through
     untouched, and answers everything else with a 404. */
    private WebResourceResponse assetOrNothing(Uri url, String prefix) {
        if (ASSETS_HOST.equals(url.getHost())) return asset(url, prefix);
        String scheme = url.getScheme() == null ? "" : url.getScheme();
        // Returning null lets the WebView load data: and blob: URLs itself. The page needs these
        // for inline content.
        if (scheme.equals("data") || scheme.equals("blob")) return null;
        return notFound();
    }

    private void savePdf(File temp, String name, String id, Reply reply) {
        boolean saved = false;
        String as = name;
        Uri uri = null;
        try {
            uri = create(FOLDER, name, "application/pdf");
            if (uri == null) throw new IOException("no file");
            try (InputStream in = new FileInputStream(temp);
                 OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException("no stream");
                byte[] buffer = new byte[65536];
                // `read` returns -1 at the end. With a non-empty buffer it never returns 0, so `>
                // 0` ends the loop exactly at end of file.
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            as = publish(uri, name);
            saved = true;
        } catch (Exception unsaved) {
            Log.w(TAG, "pdf save", unsaved);
            // If `create` itself failed, `uri` is null, and `drop` ignores it.
            drop(uri);
        } finally {
            temp.delete();
        }
        final JSONObject out = answer(id, saved);
        if (saved) {
            put(out, "path", SHOWN_FOLDER + "/" + as);
            put(out, "folder", SHOWN_FOLDER);
            // `uri` is non-null whenever `saved` is true.
            put(out, "uri", uri.toString());
        } else {
            put(out, "error", "save");
        }
        final Uri pdf = uri;
        final boolean wasSaved = saved;
        main.post(() -> {
            reply.send(out);
            // Open the saved file in the system viewer; failing to do so
            // doesn't change that it was saved.
            if (wasSaved) openFile(pdf, "application/pdf");
        });
    }

    // ---- the folder -------------------------------------------------------

    /** The media delivery currently being saved. */
    static final class Route {
        final String id;
        final String sub;
        volatile long touched = SystemClock.elapsedRealtime();
        /** Files published so far. */
        volatile int saved;
        Route(String id, String sub) { this.id = id; this.sub = sub; }
    }

    private static final class Part {
        OutputStream out;
        Uri uri;
        int nextSeq;
        boolean failed;
        String name;
        String mime;
    }

    /** One thread, so the chunks of a file are written in order and never
     interleaved with another file's. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private static volatile Route route;

    static Route route() {
        Route current = route;
        if (current != null
                && SystemClock.elapsedRealtime() - current.touched > ROUTE_IDLE_MS) {
            // The route is cleared only if it is still the one that was checked. A route set in
            // the meantime by `mediaBegin` is kept.
            if (route == current) route = null; // idle too long
            return null;
        }
        return current;
    }

    void mediaBegin(String id, String chat, int count, Reply reply) {
        String sub = FOLDER + "/" + safeName(chat, "WhatsApp chat");
        route = new Route(id, sub);
        // The map is created on the io thread, so it is in place before any chunk queued after
        // this call runs. The single thread runs tasks in order. A delivery left without its end
        // (replaced, or idle too long) has its open files closed and dropped first.
        io.execute(() -> {
            for (Map<String, Part> old : parts.values()) {
                for (Part leftover : old.values()) {
                    try { if (leftover.out != null) leftover.out.close(); } catch (Exception ignore) { /* best effort */ }
                    drop(leftover.uri);
                }
            }
            parts.clear();
            parts.put(id, new LinkedHashMap<>());
        });
        JSONObject out = answer(id, true);
        put(out, "folder", "Downloads/" + sub);
        reply.send(out);
    }

    /** Open files per delivery id; only touched on the io thread. */
    private final Map<String, Map<String, Part>> parts = new HashMap<>();

    void mediaChunk(String id, String name, String mime, int seq, boolean end,
                    String data, Reply reply) {
        Route live = route;
        // Each chunk for the current delivery resets its idle clock, so a long but active delivery
        // never times out.
        if (live != null && live.id.equals(id)) live.touched = SystemClock.elapsedRealtime();
        io.execute(() -> {
            Map<String, Part> open = parts.get(id);
            // The route is taken at call time, not when the task runs. If `mediaBegin` has since
            // started another delivery, chunks for the old id are refused.
            Route here = live;
            if (open == null || here == null || !here.id.equals(id)) {
                // No open delivery for this id: answer the last chunk so its
                // promise doesn't hang.
                if (end) main.post(() -> reply.send(
                        put(put(answer(id, false), "name", name),
                                "error", "no job")));
                return;
            }
            Part part = open.get(name);
            if (part == null) {
                part = new Part();
                part.name = safeName(name, "WhatsApp file");
                part.mime = mimeFor(part.name, mime);
                try {
                    part.uri = create(here.sub, part.name, part.mime);
                    part.out = part.uri == null ? null
                            : app.getContentResolver().openOutputStream(part.uri);
                    if (part.out == null) part.failed = true;
                } catch (Exception createFailed) {
                    part.failed = true;
                }
                open.put(name, part);
            }
            if (!part.failed) {
                // A chunk is written only when its number is the one expected next, or 0. For
                // example, 0, 1, 2 is written in full, while 0, 2 marks the part failed at 2.
                // After that, the remaining chunks are read and discarded until the last one.
                if (seq == part.nextSeq || seq == 0) {
                    try {
                        // A null chunk decodes to no bytes. Invalid Base64 throws, which marks the
                        // part failed.
                        part.out.write(Base64.decode(data == null ? "" : data, Base64.DEFAULT));
                        part.nextSeq = seq + 1;
                    } catch (Exception brokenPart) {
                        part.failed = true;
                    }
                } else {
                    part.failed = true; // a missing chunk breaks the file
                }
            }
            // Only the final chunk of a file gets an answer. Earlier chunks are never answered,
            // even when they fail; their failure shows up in the final answer.
            if (!end) return;
            open.remove(name);
            boolean ok = !part.failed;
            // If closing the stream fails, the file is dropped even when every chunk was written.
            try { if (part.out != null) part.out.close(); } catch (Exception sealFailed) { ok = false; }
            String as = part.name;
            if (ok) {
                try {
                    as = publish(part.uri, part.name);
                    here.saved++;
                } catch (Exception unpublished) {
                    ok = false;
                }
            }
            if (!ok) drop(part.uri);
            final JSONObject out = put(answer(id, ok), "name", name);
            if (ok) put(out, "saved", as);
            main.post(() -> reply.send(out));
        });
    }

    void mediaEnd(String id, Reply reply) {
        Route live = route;
        io.execute(() -> {
            Map<String, Part> open = parts.remove(id);
            if (open != null) {
                // Files still open when a delivery ends were never completed. They are closed and
                // their pending entries deleted, so no partial file is published.
                for (Part leftover : open.values()) {
                    try { if (leftover.out != null) leftover.out.close(); } catch (Exception ignore) { /* best effort */ }
                    drop(leftover.uri);
                }
            }
            // The route is cleared, and `ok` is true, only when this id is still the current
            // delivery. `saved` counts the files published for it.
            if (live != null && live.id.equals(id)) route = null;
            JSONObject out = answer(id, live != null && live.id.equals(id));
            if (live != null && live.id.equals(id)) {
                put(out, "folder", "Downloads/" + live.sub);
                put(out, "saved", live.saved);
            }
            main.post(() -> reply.send(out));
        });
    }

    // ---- folder, opened rather than named ----------------------------------

    void openFolder(Activity from, String folder) {
        Context context = from != null ? from : app;
        String sub = folder == null ? "" : folder.trim();
        // A stored content:// link falls back to the app's own folder.
        if (sub.startsWith("content://")) sub = FOLDER;
        // A path is reduced to its part under Downloads. For example, "Downloads/Veil E2/chat.pdf"
        // becomes "Veil E2/chat.pdf", and then "Veil E2" once the PDF name is cut off below.
        if (sub.startsWith("Downloads/")) sub = sub.substring("Downloads/".length());
        else if (sub.startsWith("Download/")) sub = sub.substring("Download/".length());
        if (sub.isEmpty() || sub.contains("..")) sub = FOLDER;
        if (sub.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            int slash = sub.lastIndexOf('/');
            if (slash > 0) sub = sub.substring(0, slash);
        }

        // The document id has the form "primary:Download/Veil E2" on the device's main shared
        // storage.
        Uri folderUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + Environment.DIRECTORY_DOWNLOADS + "/" + sub);
        Intent[] attempts = {
                // Tried in order, from the folder itself down to Downloads.
                new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(folderUri, "vnd.android.document/directory"),
                new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(folderUri, "resource/folder"),
                new Intent("android.intent.action.VIEW_DOWNLOADS")
        };
        for (Intent attempt : attempts) {
            // Starting an activity from the application context needs a new task. From an activity
            // it does not.
            if (from == null) attempt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(attempt);
                return;
            } catch (ActivityNotFoundException ignore) {
                // Try the next, less-capable location opener.
            } catch (SecurityException ignore) {
                // Same: try the next one.
            }
        }
        // Nothing could open it: say where the files are.
        L.toast(app, L.f("Open your Files app: {}", "Downloads/" + sub), Toast.LENGTH_LONG).show();
    }

    /** Supplies the current activity, if there is one, when it is needed. */
    interface ActivitySource { Activity activity(); }

    // ---- translate, offline -----------------------------------------------

    /** The bundled offline translator page, opened on demand. */
    private WebView translator;
    private boolean translatorReady;
    private final List<JSONObject> queued = new ArrayList<>();
    private final Map<String, Reply> waiting = new HashMap<>();
    private final Runnable translatorIdle = this::closeTranslator;

    private Boolean translatorBundled;

    /** Translates with the system's on-device translator, falling back to the
     bundled offline engine when that fails. */
    void translate(String id, JSONArray texts, String to, Reply reply) {
        final String language = to == null || to.isEmpty()
                ? (L.ar() ? "ar" : "en") : to;
        final int n = texts == null ? 0 : texts.length();
        final String[] lines = new String[n];
        for (int i = 0; i < n; i++) lines[i] = texts.optString(i, "");
        SystemTranslator.translate(app, lines, language, new SystemTranslator.Done() {
            public void ok(String[] out, String from) {
                JSONObject result = answer(id, true);
                JSONArray array = new JSONArray();
                for (String s : out) array.put(s);
                put(result, "texts", array);
                put(result, "from", from);
                put(result, "engine", "system");
                reply.send(result);
            }
            public void fail() { translateOffline(id, texts, to, reply); }
        });
    }

    /** Hands the texts to the bundled translator page, opening it if needed
     and queueing them until it is ready. Answers "unavailable" when the page
     isn't bundled. */
    private void translateOffline(String id, JSONArray texts, String to, Reply reply) {
        if (!translatorBundled()) {
            reply.send(put(answer(id, false), "error", "unavailable"));
            return;
        }
        JSONObject job = new JSONObject();
        put(job, "id", id);
        put(job, "texts", texts == null ? new JSONArray() : texts);
        String language = to == null || to.isEmpty() ? (L.ar() ? "ar" : "en") : to;
        put(job, "to", language);
        main.post(() -> {
            // A second job with the same id replaces the earlier reply. Only the later one is
            // answered.
            waiting.put(id, reply);
            main.removeCallbacks(translatorIdle);
            // Close the translator after ten minutes without use.
            main.postDelayed(translatorIdle, 10 * 60_000);
            if (translator == null) openTranslator();
            if (translatorReady) call(job);
            else queued.add(job);
        });
    }

    /** Whether the offline translator page ships in the assets. */
    private boolean translatorBundled() {
        // The asset probe runs once, and its result is reused.
        if (translatorBundled == null) {
            try (InputStream probe = app.getAssets().open("translator/index.html")) {
                translatorBundled = true;
            } catch (Exception missing) {
                translatorBundled = false;
            }
        }
        return translatorBundled;
    }

    private void openTranslator() {
        translatorReady = false;
        translator = new WebView(app);
        WebSettings settings = translator.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        translator.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // The translator page itself is built in memory so the shim can be injected.
                // Returning null for other hosts lets the WebView fetch them itself.
                if (ASSETS_HOST.equals(uri.getHost())
                        && "/translator/index.html".equals(uri.getPath())) {
                    return translatorPage();
                }
                // Other files at our host come from assets; anything else is
                // left to the WebView.
                return ASSETS_HOST.equals(uri.getHost()) ? asset(uri, "") : null;
            }

            @Override public void onPageFinished(WebView view, String url) {
                main.removeCallbacks(translatorProbe);
                main.postDelayed(translatorProbe, 200);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true; // the page never navigates anywhere
            }
        });
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Only frames at the assets origin can post to this listener. Its callbacks already
            // arrive on the main thread.
            WebViewCompat.addWebMessageListener(translator, "veilTranslatorNative",
                    Collections.singleton("https://" + ASSETS_HOST),
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        if (message.getData() != null) fromTranslator(message.getData());
                    });
        } else {
            translator.addJavascriptInterface(new Object() {
                @JavascriptInterface public void postMessage(String text) {
                    // Methods of a JavaScript interface are called on a WebView thread, not the
                    // main thread. The message is therefore posted to the main thread, where the
                    // translator state lives.
                    main.post(() -> fromTranslator(text));
                }
            }, "veilTranslatorNative");
        }
        translator.loadUrl("https://" + ASSETS_HOST + "/translator/index.html");
    }

    /** Polls the page until `window.veilTranslator` exists; gives up after a
     hundred tries and fails everything waiting. */
    private final Runnable translatorProbe = this::probeTranslator;
    private int probes;

    private void probeTranslator() {
        if (translator == null || translatorReady) return;
        translator.evaluateJavascript(
                "typeof window.veilTranslator === 'object' && typeof window.veilTranslator.translate === 'function'",
                value -> {
                    if (translator == null || translatorReady) return;
                    if ("true".equals(value)) {
                        translatorReady = true;
                        probes = 0;
                        flush();
                    } else if (++probes < 100) {
                        // The first probe runs 200 ms after the page finishes, then one every 300
                        // ms. One hundred tries give up after roughly 30 seconds, and every
                        // waiting id is then answered "unavailable".
                        main.postDelayed(translatorProbe, 300);
                    } else {
                        probes = 0;
                        failAll("unavailable");
                        closeTranslator();
                    }
                });
    }

    /** Injected before the page's first script. It wraps `Worker` so that
     `translator-worker.js` is started only after it and the engine files have
     been fetched, and the worker is handed `blob:` URLs for those files in
     place of their names. */
    private static final String WORKER_SHIM = "(function(){if(window.__veilWorkerShim)return;window.__veilWorkerShim=true;var Real=window.Worker,FILES=['models.json','engine/bergamot-translator.js','engine/bergamot-translator.wasm'];var get=function(p){return fetch(p).then(function(r){if(!r.ok)throw new Error('http '+r.status+' '+p);return r.blob();});};function Lazy(url,opts){var me=this,real=null,q=[],dead=false;me.onmessage=null;me.onerror=null;me.postMessage=function(m,t){if(real)real.postMessage(m,t);else q.push([m,t]);};me.terminate=function(){dead=true;q=[];if(real)real.terminate();};Promise.all([get(url)].concat(FILES.map(get))).then(function(bs){var map={};FILES.forEach(function(f,i){map[f]=URL.createObjectURL(bs[i+1]);});var pre='var __veilMap='+JSON.stringify(map)+';(function(){var f=self.fetch,i=self.importScripts;'+'self.fetch=function(u,o){return f.call(self,(typeof u===\"string\"&&__veilMap[u])||u,o);};'+'self.importScripts=function(){return i.apply(self,[].map.call(arguments,function(u){return __veilMap[u]||u;}));};})();\\n';return bs[0].text().then(function(src){if(dead)return;real=new Real(URL.createObjectURL(new Blob([pre,src],{type:'text/javascript'})),opts);real.onmessage=function(e){if(me.onmessage)me.onmessage(e);};real.onerror=function(e){if(me.onerror)me.onerror(e);};var w=q;q=[];w.forEach(function(x){real.postMessage(x[0],x[1]);});});}).catch(function(e){if(me.onerror)me.onerror({message:String((e&&e.message)||e)});});}window.Worker=function(url,opts){return String(url)==='translator-worker.js'?new Lazy(url,opts):new Real(url,opts);};})();";

    /** The translator page from assets, with the worker shim injected before
     its first script. */
    private WebResourceResponse translatorPage() {
        try (InputStream stream = app.getAssets().open("translator/index.html")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int read;
            while ((read = stream.read(bytes)) > 0) buffer.write(bytes, 0, read);
            String html = buffer.toString("UTF-8");
            // The shim goes in front of the first `<script>`, so `Worker` is wrapped before any
            // page script can use it. A page without a script tag is answered with a 404.
            int script = html.indexOf("<script");
            if (script < 0) return notFound();
            html = html.substring(0, script)
                    + "<script>" + WORKER_SHIM + "</script>\n"
                    + html.substring(script);
            WebResourceResponse out = new WebResourceResponse("text/html", "utf-8",
                    new ByteArrayInputStream(html.getBytes("UTF-8")));
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");
            out.setResponseHeaders(headers);
            return out;
        } catch (Exception missing) {
            return notFound();
        }
    }

    /**
     * The job's JSON text is appended as the call's argument. A rejected promise is swallowed
     * here, and a synchronous throw is reported back as a "t-error" for that id, so its reply
     * never hangs.
     */
    private static final String CALL = "(function(q){try{var p=window.veilTranslator.translate(q);"
            + "if(p&&typeof p.catch==='function')p.catch(function(){});}"
            + "catch(e){try{veilTranslatorNative.postMessage(JSON.stringify({type:'t-error',id:q.id,error:String(e&&e.message||e)}))}catch(x){}}})(";

    private void call(JSONObject job) {
        translator.evaluateJavascript(CALL + job + ")", null);
    }

    private void flush() {
        // The queue is copied and cleared before the calls, so a job queued during `call` is not
        // lost or run twice.
        List<JSONObject> jobs = new ArrayList<>(queued);
        queued.clear();
        for (JSONObject job : jobs) call(job);
    }

    /** A message from the translator page: readiness, progress, a result or
     an error for a waiting id. */
    private void fromTranslator(String raw) {
        JSONObject event;
        try { event = new JSONObject(raw); } catch (JSONException bad) { return; }
        String type = event.optString("type");
        if ("t-ready".equals(type)) {
            // The page may announce itself before the probe sees it.
            if (!translatorReady) {
                translatorReady = true;
                probes = 0;
                flush();
            }
            return;
        }
        String id = event.optString("id");
        Reply reply = waiting.get(id);
        if (reply == null) return;
        JSONObject out;
        switch (type) {
            case "t-result":
                waiting.remove(id);
                out = answer(id, event.optBoolean("ok", true));
                put(out, "texts", event.optJSONArray("texts") != null
                        ? event.optJSONArray("texts") : new JSONArray());
                if (event.has("from")) put(out, "from", event.opt("from"));
                if (event.has("froms")) put(out, "froms", event.opt("froms"));
                break;
            case "t-error":
                waiting.remove(id);
                out = put(answer(id, false), "error", event.optString("error", "error"));
                break;
            case "t-progress":
                // Progress keeps the id waiting.
                out = new JSONObject();
                put(out, "id", id);
                put(out, "progress", event.optDouble("progress", 0));
                put(out, "phase", event.optString("phase", "download"));
                break;
            default:
                return;
        }
        reply.send(out);
        // Once the last answer is sent, the ten-minute idle countdown starts again from now.
        if (waiting.isEmpty()) {
            main.removeCallbacks(translatorIdle);
            main.postDelayed(translatorIdle, 10 * 60_000);
        }
    }

    private void failAll(String reason) {
        // The loop runs over a copy, so a reply that calls back in cannot change the map mid-loop.
        for (Map.Entry<String, Reply> pending : new HashMap<>(waiting).entrySet()) {
            pending.getValue().send(put(answer(pending.getKey(), false), "error", reason));
        }
        waiting.clear();
        queued.clear();
    }

    /** Tears the translator down once nothing is waiting on it; while answers
     are still owed it tries again in a minute. */
    private void closeTranslator() {
        main.removeCallbacks(translatorIdle);
        main.removeCallbacks(translatorProbe);
        // Closing is put off for a minute at a time while replies are still owed, so an open
        // request is never cut off by the idle timer.
        if (!waiting.isEmpty() && translator != null) {
            main.postDelayed(translatorIdle, 60_000);
            return;
        }
        if (translator != null) {
            translator.destroy();
            translator = null;
        }
        translatorReady = false;
    }

    // ---- assets: only ours, only what we shipped ---------------------------

    /** Serves a file from assets/ under the given prefix. Empty paths and
     paths containing ".." get a 404, as does anything that can't be opened. */
    private WebResourceResponse asset(Uri url, String prefix) {
        String path = url.getPath() == null ? "" : url.getPath();
        while (path.startsWith("/")) path = path.substring(1);
        // Leading slashes are stripped first, so "/a.js" and "//a.js" both open "a.js".
        if (path.isEmpty() || path.contains("..")) return notFound();
        try {
            InputStream stream = app.getAssets().open(prefix + Uri.decode(path));
            String mime = mimeFor(path, null);
            // These types are fixed by hand. Module scripts, `WebAssembly` streaming and fonts
            // need these exact MIME types, whatever the system's extension table says.
            if (path.endsWith(".js") || path.endsWith(".mjs")) mime = "text/javascript";
            else if (path.endsWith(".wasm")) mime = "application/wasm";
            else if (path.endsWith(".json")) mime = "application/json";
            else if (path.endsWith(".otf")) mime = "font/otf";
            else if (path.endsWith(".ttf")) mime = "font/ttf";
            else if (path.endsWith(".woff2")) mime = "font/woff2";
            WebResourceResponse out = new WebResourceResponse(mime,
                    mime.startsWith("text/") || mime.endsWith("json") ? "utf-8" : null, stream);
            Map<String, String> headers = new HashMap<>();
            // Any origin may read these responses, including code running inside the blob: worker.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-cache");
            out.setResponseHeaders(headers);
            return out;
        } catch (Exception missing) {
            return notFound();
        }
    }

    private static WebResourceResponse notFound() {
        WebResourceResponse out = new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream(new byte[0]));
        out.setStatusCodeAndReasonPhrase(404, "Not Found");
        return out;
    }

    // ---- the exchange -----------------------------------------------------

    interface Reply {
        /** Sends an answer back to the page. */
        void send(JSONObject json);
    }

    // ---- sounds -----------------------------------------------------------

    /** The sounds this app ships: raw resources named `e2s_*`, keyed by the
     rest of the name. */
    private static Map<String, Integer> sounds;

    static synchronized Map<String, Integer> sounds() {
        if (sounds != null) return sounds;
        sounds = new HashMap<>();
        try {
            Class<?> raw = Class.forName(E2.class.getPackage().getName() + ".R$raw");
            for (Field field : raw.getFields()) {
                if (field.getName().startsWith("e2s_")) {
                    // "e2s_" is four characters, so `e2s_click` is stored under "click".
                    sounds.put(field.getName().substring(4), field.getInt(null));
                }
            }
        } catch (Exception none) {
            // No sounds built into this variant: the buttons just stay silent.
        }
        return sounds;
    }

    /** @return the resource id for a sound the page has named, or 0 for
     anything that is not one of ours. A ".wav" ending is ignored and other
     characters become underscores. */
    static int soundRes(String wanted) {
        if (wanted == null || wanted.trim().isEmpty()) return 0;
        // For example, " Click.WAV " becomes "click", and "pop-up" becomes "pop_up".
        String name = wanted.trim().replaceAll("(?i)\\.wav$", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "_");
        Integer id = sounds().get(name);
        return id == null ? 0 : id;
    }

    static Uri soundUri(Context context, int res) {
        return Uri.parse("android.resource://"
                + context.getPackageName() + "/" + res);
    }

    /** One player: a new sound stops the one before it. */
    private MediaPlayer player;

    void playSound(String name) {
        int res = soundRes(name);
        if (res == 0) return;
        main.post(() -> {
            // The previous player is released before a new one is created, so only one sound plays
            // at a time.
            if (player != null) {
                try { player.release(); } catch (Exception ignore) { /* best effort */ }
                player = null;
            }
            try {
                AudioAttributes attrs =
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                AudioManager audio = app.getSystemService(AudioManager.class);
                MediaPlayer next = MediaPlayer.create(app, res, attrs,
                        audio != null ? audio.generateAudioSessionId() : 0);
                if (next == null) return;
                player = next;
                // The released player is cleared only if it is still the current one. A newer
                // sound that has already replaced it keeps playing.
                next.setOnCompletionListener(done -> {
                    done.release();
                    if (player == done) player = null;
                });
                next.start();
            } catch (Exception couldNotPlay) {
                Log.w(TAG, "sound", couldNotPlay);
            }
        });
    }
}
