/*
 * Writes streamed downloads into MediaStore's Downloads collection and hands external URLs to
 * DownloadManager. A caller opens a job with begin, feeds base64 pieces through chunk and closes
 * it with end or fail, all keyed by the same id. Every step runs on one single-thread executor, so
 * steps happen in call order and the jobs map needs no locking. The row stays pending until end
 * publishes it and renames zip files that hold an app package. End then either counts the file
 * toward the active E2 route or, on the main thread, opens or announces it.
 */
package app.veil.android;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Saves downloaded files to Downloads, streamed in base64 chunks, or
 *  hands external links to the system download manager. Zip-wrapped
 *  APKs are saved as installable .apk files. Files that are not images,
 *  video or audio are opened directly when a viewer exists; otherwise a
 *  toast reports the result. */
final class Downloads {

    static final String APK =
            "application/vnd.android.package-archive";

    /**
     * Per-download state: the MediaStore row, its open stream, and the route captured at begin, so
     * end counts the file against the same route that chose its folder.
     */
    private static final class Job {
        String name, mime;
        Uri uri;
        OutputStream out;
        boolean failed;
        E2.Route route;
    }

    private final Context app;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Job> jobs = new HashMap<>();

    Downloads(Context c) { app = c; }

    // ---- in-app downloads, streamed --------------------------------

    void begin(String id, String name, String mime) {
        // A job is stored even when the insert or stream fails, flagged as failed, so chunk drops
        // its data and end still cleans up and reports.
        io.execute(() -> {
            Job j = new Job();
            j.name = safeName(name, mime);
            j.mime = mimeFor(j.name, mime);
            j.route = E2.route();
            try {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, j.name);
                v.put(MediaStore.Downloads.MIME_TYPE, j.mime);
                String sub = j.route != null
                        ? j.route.sub : E2.FOLDER;
                v.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/" + sub);
                // IS_PENDING 1 keeps the partial file hidden from other apps until end clears the
                // flag or deletes the row.
                v.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver cr = app.getContentResolver();
                j.uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                j.out = j.uri != null
                        ? cr.openOutputStream(j.uri) : null;
                if (j.out == null) j.failed = true;
            } catch (Exception e) { j.failed = true; }
            jobs.put(id, j);
        });
    }

    void chunk(String id, String b64) {
        io.execute(() -> {
            Job j = jobs.get(id);
            // Chunks for an unknown id or a failed job are discarded; a decode or write error
            // marks the job failed, and later chunks for it are then ignored.
            if (j == null || j.failed) return;
            try {
                j.out.write(Base64.decode(b64, Base64.DEFAULT));
            } catch (Exception e) { j.failed = true; }
        });
    }

    void end(String id) {
        io.execute(() -> {
            Job j = jobs.remove(id);
            if (j == null) return;
            // A failure in any earlier chunk, or in closing the stream, deletes the row instead of
            // publishing it.
            boolean ok = !j.failed;
            try { if (j.out != null) j.out.close(); }
            catch (Exception e) { ok = false; }
            ContentResolver cr = app.getContentResolver();
            if (j.uri != null) {
                if (ok) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Downloads.IS_PENDING, 0);
                    // Octet-stream counts as zip-like here, so unlabelled files are probed too;
                    // only a confirmed package is renamed, for example app.zip becomes app.apk.
                    if (zipLike(j.mime)
                            && isApk(cr, j.uri)) {
                        j.name = apkName(j.name);
                        j.mime = APK;
                        v.put(MediaStore.Downloads.DISPLAY_NAME,
                                j.name);
                        v.put(MediaStore.Downloads.MIME_TYPE, APK);
                    }
                    cr.update(j.uri, v, null, null);
                } else cr.delete(j.uri, null, null);
            }
            // Routed downloads only bump the route's saved count and skip the open-or-toast step.
            if (j.route != null) {
                if (ok) j.route.saved++;
                return;
            }
            // Copied into an effectively final local because ok is reassigned above and the lambda
            // cannot capture it.
            boolean done = ok;
            main.post(() -> {
                // Images, video and audio are never opened automatically; anything else that a
                // viewer accepts returns early, and otherwise the toast reports the outcome.
                if (done && opensDirectly(j.mime)
                        && open(j.uri, j.mime)) return;
                L.toast(app,
                        done ? L.f(
                                "Saved to Downloads/Veil E2: {}",
                                j.name)
                                : L.f("Couldn't save {}",
                                        j.name),
                        Toast.LENGTH_SHORT).show();
            });
        });
    }

    /** Invalid file name characters out, extension added from the mime type. */
    private static String safeName(String name, String mime) {
        // For example, a/b:c becomes a_b_c, and a name with no dot and mime application/pdf gains
        // .pdf when MimeTypeMap knows that type.
        String n = name == null ? ""
                : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "WhatsApp file";
        if (!n.contains(".") && mime != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null) n = n + "." + ext;
        }
        // Keep the END, where the extension lives, if anything is ever cut.
        return n.length() > 120 ? n.substring(n.length() - 120) : n;
    }

    private static String mimeFor(String name, String fallback) {
        // The dot > 0 test skips names that only begin with a dot; Report.PDF is lowercased to pdf
        // and yields application/pdf, and unknown extensions fall back to the given mime.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String byExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (byExt != null) return byExt;
        }
        return fallback == null || fallback.isEmpty()
                ? "application/octet-stream" : fallback;
    }

    private static boolean zipLike(String mime) {
        return mime.equals("application/zip")
                || mime.equals("application/x-zip-compressed")
                || mime.equals("application/octet-stream");
    }

    private static boolean opensDirectly(String mime) {
        return !(mime.startsWith("image/") || mime.startsWith("video/")
                || mime.startsWith("audio/"));
    }

    private static boolean isApk(ContentResolver cr, Uri uri) {
        // A zip without both is kept exactly as the user received it.
        boolean manifest = false, dex = false;
        // The entry cap of 20000 bounds the scan on archives with very many entries; an unreadable
        // or non-zip stream lands in the catch and counts as not a package.
        try (InputStream in = cr.openInputStream(uri);
             ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            int scanned = 0;
            while ((e = z.getNextEntry()) != null && scanned++ < 20000) {
                String name = e.getName();
                if (name.equals("AndroidManifest.xml")) manifest = true;
                else if (name.equals("resources.arsc")
                        || name.matches("classes\\d*\\.dex")) dex = true;
                if (manifest && dex) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private static String apkName(String name) {
        // Drops a trailing .zip in any case, then adds .apk unless it is already there:
        // app.apk.zip gives app.apk, and data.ZIP gives data.apk.
        String out = name.replaceAll("(?i)\\.zip$", "");
        return out.toLowerCase(Locale.ROOT).endsWith(".apk") ? out : out + ".apk";
    }

    private boolean open(Uri uri, String mime) {
        if (uri == null) return false;
        // The read grant lets the viewer open the MediaStore row, and NEW_TASK is needed because
        // the start comes from a Context rather than an activity.
        Intent v = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(v);
            return true;
        } catch (ActivityNotFoundException
                 | SecurityException ignored) {
            return false;
        }
    }

    void fail(String id) {
        // The toast shows even when no job exists for the id.
        io.execute(() -> {
            Job j = jobs.remove(id);
            if (j != null) {
                try { if (j.out != null) j.out.close(); } catch (Exception ignored) {}
                if (j.uri != null)
                    app.getContentResolver().delete(j.uri, null, null);
            }
            main.post(() -> L.toast(app,
                    "Download failed", Toast.LENGTH_SHORT).show());
        });
    }

    // ---- external links: the system manager handles those ----------

    static String nameFromDisposition(String cd) {
        // The extended filename* form wins when present, so filename*=UTF-8''my%20file.pdf yields
        // my file.pdf; a bad escape falls through to the plain filename= form, whose quotes are
        // stripped.
        if (cd == null) return null;
        java.util.regex.Matcher m = java.util.regex
                .Pattern.compile("filename\\*\\s*=\\s*(?:UTF-8|utf-8)?'[^']*'([^;]+)")
                .matcher(cd);
        try {
            // A plus is a literal plus in this percent-encoding, not a space as in forms.
            if (m.find()) return java.net.URLDecoder.decode(m.group(1).trim().replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {}
        m = java.util.regex.Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?").matcher(cd);
        return m.find() ? m.group(1).trim() : null;
    }

    void viaSystem(String url, String userAgent, String mime,
                   String filename, String cookie) {
        // The sanitized name decides the mime first, so a known extension overrides the caller's
        // type; the same sanitized name is reused for the title, the path and the toast.
        String mt = mimeFor(safeName(filename, mime), mime);
        try {
            DownloadManager.Request req =
                    new DownloadManager.Request(Uri.parse(url));
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.addRequestHeader("User-Agent", userAgent);
            req.setMimeType(mt);
            req.setTitle(safeName(filename, mt));
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Routed subfolder when one is set, Veil E2 otherwise.
            E2.Route rt = E2.route();
            // The file goes to Downloads/<route subfolder or the default>/<name>, the same folder
            // layout that begin uses.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    (rt != null ? rt.sub : E2.FOLDER) + "/" + safeName(filename, mt));
            DownloadManager dm = app.getSystemService(DownloadManager.class);
            if (dm != null) dm.enqueue(req);
            L.toast(app,
                    "Downloading " + safeName(filename, mt) + "…",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            L.toast(app, "Download failed", Toast.LENGTH_SHORT).show();
        }
    }
}
