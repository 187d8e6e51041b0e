/* Stand-in for a printer behind the system print framework (a Robolectric shadow of PrintManager):
 * runs the PrintDocumentAdapter that print() is given on the main thread, onStart, onLayout, then
 * onWrite of all pages into cache/printed/<jobName>.pdf, then onFinish, as the print spooler
 * would for a printer; the file holds what the printer received. Each job written whole is noted
 * with its page count for the start to report. */
package com.melreza.office;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PaperPrinter {
    private static final List<String> DONE = new ArrayList<>();

    /** The jobs printed since the last take, each as "job (N pages)". */
    static synchronized List<String> take() { List<String> out = new ArrayList<>(DONE); DONE.clear(); return out; }

    /** Where the job named jobName lands. */
    static File printed(String jobName) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printed");
        return new File(dir, jobName.replaceAll("[^\\p{L}\\p{N} ._-]", "_") + ".pdf");
    }

    /** Queues the job and returns at once, as the framework does; there is no PrintJob to give. */
    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // No Activity is required in this stub, whereas the framework's print throws
        // IllegalStateException when the PrintManager's context is not an activity.
        final Handler main = new Handler(Looper.getMainLooper());
        final File out = printed(jobName);
        final PrintAttributes attrs = paper(attributes);
        main.post(() -> {
            adapter.onStart();
            Bundle extras = new Bundle();
            extras.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
            adapter.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { main.post(() -> write(jobName, adapter, out, main)); }
                @Override public void onLayoutFailed(CharSequence error) { main.post(adapter::onFinish); }
                @Override public void onLayoutCancelled() { main.post(adapter::onFinish); }
            }, extras);
        });
        // This stub always returns null, whereas the framework returns the PrintJob it queued.
        return null;
    }

    private static void write(String job, PrintDocumentAdapter adapter, File out, Handler main) {
        final ParcelFileDescriptor fd;
        try {
            out.getParentFile().mkdirs();
            fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (Exception e) { adapter.onFinish(); return; }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] pages) { end(false); }
            @Override public void onWriteFailed(CharSequence error) { end(true); }
            @Override public void onWriteCancelled() { end(true); }
            private void end(boolean drop) {
                try { fd.close(); } catch (Exception ignored) {}
                if (drop) out.delete();
                else synchronized (PaperPrinter.class) { DONE.add(job + " (" + pages(out) + " pages)"); }
                main.post(adapter::onFinish);
            }
        });
    }

    private static String pages(File pdf) {
        try (PDDocument d = PDDocument.load(pdf)) { return String.valueOf(d.getNumberOfPages()); }
        catch (Exception e) { return "?"; }
    }

    /** The printer's paper: what the app asked for, the rest A4 at 300 dpi in colour, no margins. */
    private static PrintAttributes paper(PrintAttributes a) {
        PrintAttributes.Builder b = new PrintAttributes.Builder();
        b.setMediaSize(a != null && a.getMediaSize() != null ? a.getMediaSize() : PrintAttributes.MediaSize.ISO_A4);
        b.setResolution(a != null && a.getResolution() != null ? a.getResolution()
            : new PrintAttributes.Resolution("paper", "300 dpi", 300, 300));
        b.setMinMargins(a != null && a.getMinMargins() != null ? a.getMinMargins() : PrintAttributes.Margins.NO_MARGINS);
        b.setColorMode(a != null && a.getColorMode() != 0 ? a.getColorMode() : PrintAttributes.COLOR_MODE_COLOR);
        return b.build();
    }
}
