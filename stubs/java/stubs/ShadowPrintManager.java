package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the system's print spooler, which this host lacks (a Robolectric shadow of
 * PrintManager.print). On the main thread, after print returns, it lays the document out with the
 * given attributes, or a printer's default (ISO A4, 300 dpi, no margins; not a preview), then asks
 * the adapter to write all pages into a cache file named after the job and keeps the outcome.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** The file the last job is written into. */
    public File spoolFile;
    /** "finished" with the written pages, "failed: " with the message, or "cancelled"; null while writing. */
    public String outcome;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        PrintAttributes attr = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("default", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        spoolFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), printJobName + ".pdf");
        outcome = null;
        new Handler(Looper.getMainLooper()).post(() -> documentAdapter.onLayout(null, attr,
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        write(documentAdapter);
                    }
                }, new Bundle()));
        return null;
    }

    void write(PrintDocumentAdapter documentAdapter) {
        ParcelFileDescriptor destination;
        try {
            destination = ParcelFileDescriptor.open(spoolFile, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            outcome = "failed: " + e;
            return;
        }
        documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        end("finished " + Arrays.toString(pages));
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        end("failed: " + error);
                    }

                    @Override
                    public void onWriteCancelled() {
                        end("cancelled");
                    }

                    void end(String result) {
                        outcome = result;
                        try {
                            destination.close();
                        } catch (IOException ignored) {
                            // the outcome stands
                        }
                    }
                });
    }
}
