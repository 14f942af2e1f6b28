package app.veil.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Incoming Android shares (ACTION_SEND / ACTION_SEND_MULTIPLE).
 *
 * Parses the intent and copies Uri attachments into plain cache files under a
 * dedicated cache/shared/ subtree, enforcing a file count and total size cap.
 * Stale staging is swept on the next read and cleared explicitly on cancel.
 */
final class Share {

    /** Largest total size of a share's attachments. */
    static final long MAX_BYTES = 100L * 1024 * 1024;
    /** Max attachments per share. */
    static final int MAX_FILES = 30;

    /** One cached attachment. */
    static final class Item {
        final File file;
        final String name;
        final String mime;
        Item(File file, String name, String mime) { this.file = file; this.name = name; this.mime = mime; }
    }

    final String text;
    final List<Item> files = new ArrayList<>();
    /** Total size exceeded MAX_BYTES; staged files were dropped. */
    boolean tooBig;
    /** More than MAX_FILES attached — refused before anything was staged. */
    boolean tooMany;
    private File dir; // staging dir for this share (null if none was needed)

    /**
     * Text is never null: null becomes "" and anything else is trimmed.
     */
    private Share(String text) { this.text = text == null ? "" : text.trim(); }

    boolean empty() { return text.isEmpty() && files.isEmpty(); }

    static boolean is(Intent intent) {
        String a = intent == null ? null : intent.getAction();
        return Intent.ACTION_SEND.equals(a) || Intent.ACTION_SEND_MULTIPLE.equals(a);
    }

    /** Stage an incoming share's attachments into cache/shared/<token>/ and
     *  return them together with the shared text. */
    static Share read(Context ctx, Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Whitespace-only text also falls back to the subject.
        if (text == null || text.toString().trim().isEmpty()) {
            // Fall back to the subject.
            CharSequence subj = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subj != null) text = subj;
        }
        Share share = new Share(text == null ? "" : text.toString());

        List<Uri> uris = new ArrayList<>();
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (many != null) uris.addAll(many);
            } else {
                Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (one != null) uris.add(one);
            }
        } catch (RuntimeException ignore) { /* malformed extra — text-only share */ }

        // Stage under a per-share token; stale staging is swept first.
        File root = new File(ctx.getCacheDir(), "shared");
        // The sweep runs on every read, including text-only shares.
        sweep(root);
        if (uris.isEmpty()) return share;
        // Refusing here, before dir is set, leaves nothing for clear to delete.
        if (uris.size() > MAX_FILES) { share.tooMany = true; return share; }
        // The directory name is System.nanoTime in base 36, one directory per share.
        File dir = new File(root, Long.toString(System.nanoTime(), 36));
        share.dir = dir;
        // dir is set before mkdirs, so clear still removes a partly created directory.
        if (!dir.isDirectory() && !dir.mkdirs()) return share;

        ContentResolver cr = ctx.getContentResolver();
        byte[] buf = new byte[65536];
        int index = 0;
        long total = 0;
        for (Uri uri : uris) {
            if (uri == null) continue;
            String scheme = uri.getScheme();
            if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) continue;
            // Skip URIs served by this app itself.
            String authority = uri.getAuthority();
            // Prefix match, so any authority starting with the package name is skipped.
            if (authority != null && authority.startsWith(ctx.getPackageName())) continue;
            if (authority != null && authority.startsWith("com.example.veil")) continue;

            String name = nameOf(cr, uri);
            String mime = cr.getType(uri);
            if (mime == null || mime.isEmpty() || mime.equals("application/octet-stream")) {
                String ext = "";
                // Only the last extension counts, lowercased: "A.TAR.GZ" gives "gz". A name
                // without a dot looks up "".
                int dot = name.contains(".") ? name.lastIndexOf('.') : -1;
                if (dot >= 0) ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
                String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                mime = guessed != null ? guessed : "application/octet-stream";
            }
            // Index prefix keeps two same-named files from colliding.
            File out = new File(dir, (index++) + "-" + name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "_"));
            boolean kept = false;
            try (InputStream in = cr.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
                if (in == null) continue;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // total covers all attachments of the share together, not one file. It is
                    // checked before writing, so no bytes past MAX_BYTES (104,857,600) are
                    // written.
                    total += n;
                    if (total > MAX_BYTES) { share.tooBig = true; break; }
                    os.write(buf, 0, n);
                }
                kept = !share.tooBig;
            } catch (Exception e) {
                // A failed copy removes only its own partial file, and the remaining URIs are
                // still tried.
                out.delete();
                continue;
            }
            // Once over the cap, no further URIs are read.
            if (share.tooBig) break;
            if (kept) share.files.add(new Item(out, name, mime));
        }
        // This drops every file of the share, including ones already kept.
        if (share.tooBig) share.clear(); // drop this share's staged files from cache
        return share;
    }

    /** Best-effort human filename for a content uri (falls back to last segment). */
    private static String nameOf(ContentResolver cr, Uri uri) {
        String name = null;
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (Exception ignore) {}
        if (name == null || name.trim().isEmpty()) {
            String seg = uri.getLastPathSegment();
            // Only the part after the last "/" of the segment is used.
            name = (seg == null || seg.trim().isEmpty()) ? "file" : seg.substring(seg.lastIndexOf('/') + 1);
        }
        return name.trim();
    }

    /** Delete this share's own staging dir (cancel / too-big). Idempotent: the
     *  dir is nulled after the first call. */
    void clear() {
        files.clear();
        File d = dir;
        // dir is nulled before deleting, so a second call does nothing.
        dir = null;
        if (d != null) clear(d);
    }

    private static void clear(File d) {
        File[] kids = d.listFiles();
        // Children are deleted first, because File.delete fails on a non-empty directory.
        if (kids != null) for (File k : kids) { if (k.isDirectory()) clear(k); else k.delete(); }
        d.delete();
    }

    /** Remove loose files and share staging dirs older than 30 min. */
    private static void sweep(File root) {
        File[] kids = root.listFiles();
        if (kids == null) return;
        // The cutoff is 30 min = 1,800,000 ms, compared with each staging directory's own
        // modification time.
        long cutoff = System.currentTimeMillis() - 30 * 60 * 1000L;
        for (File d : kids) {
            // Loose files directly under shared/ are deleted regardless of age.
            if (!d.isDirectory()) { d.delete(); continue; }
            if (d.lastModified() < cutoff) clear(d);
        }
    }
}
