/*
 * Drives a one-page print of the web view's content through the Android print framework.
 * startPrint records the dialog options, and createJob hands an adapter to PrintManager. onLayout
 * picks the attributes and builds a PrintedPdfDocument. onWrite then opens page 0, scales its
 * canvas to device pixels and asks the web view's script to print. Pixel tiles arrive through
 * printImageToPage, and endPrintPage writes the PDF and reports to the stored write callback, so
 * page, canvas and callbacks must be set by onWrite before either of those is called.
 */
package com.drararo.omber.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Base64;
import android.util.JsonWriter;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.drararo.omber.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PrintContext {
    PrintAttributes attr;
    PrintedPdfDocument pdf;
    PrintDocumentAdapter.WriteResultCallback printWriteCallback;
    ParcelFileDescriptor printDestination;
    /**
     * Null until onWrite starts page 0, and left null when the requested ranges exclude it, which
     * endPrintPage reports as nothing to print.
     */
    PdfDocument.Page page;
    PrintJob job;
    Canvas canvas;
    int numTiles;
    /**
     * Tile bitmaps stay alive until the PDF has been written, and are only then recycled in
     * endPrintPage.
     */
    List<Bitmap> bitmapsToClear = new ArrayList<>();

    boolean isSelectedOnly;
    boolean isFit;
    boolean isCenter;

    /**
     * Margin in points (1/72 inch) removed from each side of the content area, converted to device
     * pixels in getPrintSettingsJson.
     */
    int extraMargins = 0;

    public boolean isCanceled = false;

    protected static byte[] quickDecodeWebViewBinaryDataInString(String s) {
        // Turns a string holding one byte per char back into bytes.
        try {
            return s.getBytes("windows-1252");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Draws one tile of raw ARGB_8888 pixels at (x, y) in device pixels, because onWrite scaled
     * the canvas; the decoded data must hold at least width * height * 4 bytes or
     * copyPixelsFromBuffer throws.
     */
    public void printImageToPage(int x, int y, String encodedBase64Data, int width, int height) {
        numTiles++;

        byte[] imageData = Base64.decode(encodedBase64Data, Base64.DEFAULT);

        final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapsToClear.add(b);

        b.copyPixelsFromBuffer(ByteBuffer.wrap(imageData));
        canvas.drawBitmap(b, x, y, new Paint());
    }

    /**
     * Finishes the page and writes the whole document to the descriptor given to onWrite; an error
     * flag or a cancel is reported as a write failure instead.
     */
    public void endPrintPage(int pageId, boolean isError) {
        if (!isError && !isCanceled) {
            // We're finally done!
            if (page != null) {
                pdf.finishPage(page);
            }
            try {
                pdf.writeTo(new FileOutputStream(printDestination.getFileDescriptor()));
            } catch (IOException e) {
                printWriteCallback.onWriteFailed(e.toString());
                return;
            } finally {
                pdf.close();
                for (Bitmap bm : bitmapsToClear) {
                    bm.recycle();
                }
                bitmapsToClear.clear();
            }

            if (page == null) {
                printWriteCallback.onWriteFailed("Cannot find anything to print");
            } else {
                printWriteCallback.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
            }
            return;
        }
        printWriteCallback.onWriteFailed("Error encountered while printing");
    }

    /**
     * Returns the tab-indented JSON settings the printing script needs, or null on an IOException;
     * it reads page, so it works only after onWrite has started page 0.
     */
    public String getPrintSettingsJson() {
        PdfDocument.PageInfo info = page.getInfo();
        try (StringWriter sw = new StringWriter()) {
            try (JsonWriter jw = new JsonWriter(sw)) {
                jw.setIndent("\t");
                jw.beginObject();
                jw.name("printCfg");
                jw.beginObject();
                jw.name("fit");
                jw.value(isFit);
                jw.name("center");
                jw.value(isCenter);
                jw.name("selectedOnly");
                jw.value(isSelectedOnly);
                jw.endObject();

                jw.name("printInfo");
                jw.beginObject();
                jw.name("horzRes");
                // Content width in points minus both margins, converted to pixels with integer
                // division: a 540 pt width, margins of 18 and 300 dpi give (540 - 36) * 300 / 72 =
                // 2100.
                jw.value((info.getContentRect().width() - (2 * extraMargins))* attr.getResolution().getHorizontalDpi() / 72);
                jw.name("vertRes");
                jw.value((info.getContentRect().height() - (2 * extraMargins)) * attr.getResolution().getVerticalDpi() / 72);
                jw.name("physicalWidth");
                // Media size is in thousandths of an inch, so 8500 mils at 300 dpi gives 8500 *
                // 300 / 1000 = 2550 pixels.
                jw.value(attr.getMediaSize().getWidthMils() * attr.getResolution().getHorizontalDpi() / 1000);
                jw.name("physicalHeight");
                jw.value(attr.getMediaSize().getHeightMils() * attr.getResolution().getVerticalDpi() / 1000);
                jw.name("physicalOffsetX");
                jw.value(extraMargins * attr.getResolution().getHorizontalDpi() / 72);
                jw.name("physicalOffsetY");
                jw.value(extraMargins * attr.getResolution().getVerticalDpi() / 72);
                jw.name("logPixelsX");
                jw.value(attr.getResolution().getHorizontalDpi());
                jw.name("logPixelsY");
                jw.value(attr.getResolution().getVerticalDpi());
                jw.endObject();

                jw.endObject();
            }
            return sw.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each call builds a fresh PDF document with the chosen attributes and reports a document with
     * a single page.
     */
    public void onLayout(AppCompatActivity activity, PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
            PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            public void onCancel() {
                isCanceled = true;
                callback.onLayoutCancelled();
            }
        });

        if (isCanceled) {
            return;
        }

        // Preview renders at 72 dpi, so one device pixel equals one point, the canvas scale
        // becomes 1 and far fewer pixels are produced.
        if (extras.getBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW)) {
            PrintAttributes.Resolution lowRes = new PrintAttributes.Resolution(
                    "preview72dpi", "print preview resolution", 72, 72);
            attr = new PrintAttributes.Builder()
                    .setColorMode(newAttributes.getColorMode())
                    .setMediaSize(newAttributes.getMediaSize())
                    .setMinMargins(newAttributes.getMinMargins())
                    .setResolution(lowRes).build();
        } else {
            attr = newAttributes;
        }
        pdf = new PrintedPdfDocument(activity, attr);
        callback.onLayoutFinished(new PrintDocumentInfo.Builder("omber_print.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1).build(),
                true);
    }

    public void onWrite(AppCompatActivity activity, PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        PrintDocumentAdapter.WriteResultCallback callback) {
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            public void onCancel() {
                callback.onWriteCancelled();
                pdf.close();
                pdf = null;
                isCanceled = true;
            }
        });
        if (isCanceled) {
            return;
        }
        boolean needFirstPage = false;
        // Page 0 is needed if any range covers it, for example [0, 0] or PageRange.ALL_PAGES,
        // which runs from 0 to Integer.MAX_VALUE.
        for (PageRange r : ranges) {
            if (r.getStart() <= 0 && r.getEnd() >= 0) {
                needFirstPage = true;
            }
        }
        printWriteCallback = callback;
        printDestination = destination;
        if (needFirstPage) {
            page = pdf.startPage(0);
            numTiles = 0;
            canvas = page.getCanvas();
            // Maps device pixels to points: at 300 dpi the factor is 72 / 300 = 0.24, so a tile
            // drawn at x = 2100 lands 504 points in.
            canvas.scale(72.0f / attr.getResolution().getHorizontalDpi(), 72.0f / attr.getResolution().getVerticalDpi());
            ((WebView)activity.findViewById(R.id.webview)).evaluateJavascript("window.invokeDoPrint()", null);
        } else {
            page = null;
            endPrintPage(0, false);
        }
    }

    public void createJob(AppCompatActivity activity, PrintDocumentAdapter documentAdapter) {
        PrintManager pm = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
        job = pm.print("Omber Document", documentAdapter, null);
    }

    /**
     * Only copies the options into a new context; nothing prints until createJob and the
     * framework's layout and write calls.
     */
    public static PrintContext startPrint(boolean selectedOnly, boolean center, boolean fit, int extraMargins) {
        PrintContext ret = new PrintContext();
        ret.isSelectedOnly = selectedOnly;
        ret.isCenter = center;
        ret.isFit = fit;
        ret.extraMargins = extraMargins;
        return ret;
    }
}
