/*
 * Prints a PrintDocumentAdapter's document to a PDF file without the system print dialog. write
 * fixes A4 paper, 600 dpi, no margins and colour, starts the adapter and requests a layout. Once
 * layout finishes, it opens the file truncated and asks the adapter for all pages. Every outcome,
 * success or failure, first goes through finish, which closes any open descriptor and ends the
 * adapter, and then reports once to Done. The class sits in android.print so that it can subclass
 * the layout and write callbacks.
 */
package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

public final class VeilPdfPrint {
    private VeilPdfPrint() {}

    /**
     * ok is true only after onWriteFinished, and error is then null; otherwise error holds the
     * adapter's message, "file" or "cancelled".
     */
    public interface Done {
        void done(boolean ok, String error);
    }

    public static void write(PrintDocumentAdapter adapter, File out, Done done) {
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        adapter.onStart();
        // Passing null as the old attributes presents this as a first layout; the write step
        // starts only from onLayoutFinished.
        adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor fd;
                try {
                    fd = ParcelFileDescriptor.open(out,
                            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (Exception e) {
                    // No descriptor was opened, so finish only ends the adapter.
                    finish(adapter, null);
                    done.done(false, "file");
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override public void onWriteFinished(PageRange[] pages) {
                                finish(adapter, fd);
                                done.done(true, null);
                            }
                            @Override public void onWriteFailed(CharSequence error) {
                                finish(adapter, fd);
                                done.done(false, String.valueOf(error));
                            }
                            @Override public void onWriteCancelled() {
                                finish(adapter, fd);
                                done.done(false, "cancelled");
                            }
                        });
            }

            @Override public void onLayoutFailed(CharSequence error) {
                finish(adapter, null);
                done.done(false, String.valueOf(error));
            }

            @Override public void onLayoutCancelled() {
                finish(adapter, null);
                done.done(false, "cancelled");
            }
        }, new Bundle());
    }

    /**
     * Each step swallows its own exception, so a failed close still lets onFinish run and the
     * caller still gets its report.
     */
    private static void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor fd) {
        if (fd != null) try { fd.close(); } catch (Exception ignored) {}
        try { adapter.onFinish(); } catch (Exception ignored) {}
    }
}
