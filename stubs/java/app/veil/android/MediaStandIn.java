/*
 * Stands in for Android's MediaStore under Robolectric, which has no media provider: a row
 * inserted into a collection (Downloads) is the file target/RELATIVE_PATH/DISPLAY_NAME, written
 * through openFile, renamed by an update of DISPLAY_NAME, named by query and removed by delete.
 * Start registers it for the "media" authority so a run can show what a download saved (and share
 * such a row into the app as another app would).
 */
package app.veil.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaStandIn extends ContentProvider {
    /** Row URI to its file, in insert order. */
    static final Map<String, File> rows = new LinkedHashMap<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        File f = new File(new File("target", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        f.getParentFile().mkdirs();
        Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
        rows.put(row.toString(), f);
        return row;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = rows.get(uri.toString());
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override public int update(Uri uri, ContentValues v, String where, String[] args) {
        File f = rows.get(uri.toString());
        if (f == null) return 0;
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File to = name == null ? f : new File(f.getParentFile(), name);
        if (to != f && f.renameTo(to)) rows.put(uri.toString(), to);
        return 1;
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        File f = rows.remove(uri.toString());
        return f != null && f.delete() ? 1 : 0;
    }

    /** A row's display name, as a share from a files app asks for it. */
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        File f = rows.get(uri.toString());
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
        c.addRow(new Object[]{f.getName()});
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
}
