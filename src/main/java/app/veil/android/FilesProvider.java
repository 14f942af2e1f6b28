/*
 * Read-only content provider for two URI shapes: /clip/<name> for images in the cache's veil-clip
 * folder, and /pdf/<internal>/<display> for files in veil-pdf, built by clipUri and uriFor.
 * openFile, query and getType each try the clip shape first and fall back to the pdf shape. The
 * display segment is only cosmetic, since lookup always uses the internal name. Insert, update and
 * delete do nothing.
 */
package app.veil.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/** Serves cached pdf files and clip images from the app's private cache
 *  by content URI, read-only. */
public final class FilesProvider extends ContentProvider {

    static final String AUTHORITY = "com.example.veil.e2.files";

    /**
     * Both names are URI-encoded, so a display name with spaces or slashes stays a single segment;
     * fileOf never reads that last segment's content.
     */
    static Uri uriFor(File pdf) {
        return Uri.parse("content://" + AUTHORITY + "/pdf/"
                + Uri.encode(pdf.getName()) + "/"
                + Uri.encode(shown(pdf)));
    }

    static Uri clipUri(File png) {
        return Uri.parse("content://" + AUTHORITY + "/clip/"
                + Uri.encode(png.getName()));
    }

    private File clipFile(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        // Returning null rather than throwing on a non-clip shape lets callers go on to fileOf,
        // while a clip URI with a bad name throws.
        if (seg.size() != 2 || !"clip".equals(seg.get(0))) return null;
        String name = seg.get(1);
        if (name == null || name.isEmpty() || name.contains("/")
                || name.contains("\\") || name.startsWith("."))
            throw new FileNotFoundException();
        File dir = new File(getContext().getCacheDir(), "veil-clip");
        File f = new File(dir, name);
        // The parent comparison confirms the file sits directly inside the folder, and isFile
        // rejects directories and missing files.
        if (!dir.equals(f.getParentFile()) || !f.isFile())
            throw new FileNotFoundException();
        return f;
    }

    private static String clipType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Any name not ending in .jpg or .webp is reported as png.
        return n.endsWith(".jpg") ? "image/jpeg"
                : n.endsWith(".webp") ? "image/webp" : "image/png";
    }

    /** The viewer's display name, made safe as a single file name
     *  that always ends in .pdf. */
    private static String shown(File pdf) {
        // For example, a shown name Q3/report becomes Q3_report.pdf; an empty or dot-leading
        // result falls back to the internal file name.
        String n = PdfViewer.shownName(pdf).replace('/', '_').replace('\\', '_').trim();
        if (n.isEmpty() || n.startsWith(".")) n = pdf.getName();
        if (!n.toLowerCase(Locale.ROOT).endsWith(".pdf")) n = n + ".pdf";
        return n;
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        // Exactly /pdf/<internal>/<display> — extra segments are never ignored.
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 3 || !"pdf".equals(seg.get(0)))
            throw new FileNotFoundException();
        String name = seg.get(1);
        if (name == null || name.isEmpty() || name.contains("/")
                || name.contains("\\") || name.startsWith("."))
            throw new FileNotFoundException();
        File dir = new File(getContext().getCacheDir(), "veil-pdf");
        File f = new File(dir, name);
        if (!dir.equals(f.getParentFile()) || !f.isFile())
            throw new FileNotFoundException();
        return f;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File c = clipFile(uri);
        // The mode argument is ignored: every file opens read-only whatever the caller asks for.
        return ParcelFileDescriptor.open(c != null ? c : fileOf(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 2 && "clip".equals(seg.get(0)))
            return clipType(seg.get(1));
        // Non-clip URIs are always reported as pdf, without checking that the file exists.
        return "application/pdf";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor row = new MatrixCursor(new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        try {
            File c = clipFile(uri);
            if (c != null) row.addRow(new Object[] { c.getName(), c.length() });
            else {
                File pdf = fileOf(uri);
                row.addRow(new Object[] { shown(pdf), pdf.length() });
            }
        } catch (FileNotFoundException ignored) {}
        return row;
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override
    public int delete(Uri u, String s, String[] a) { return 0; }
    @Override
    public Uri insert(Uri u, ContentValues v) { return null; }
}
