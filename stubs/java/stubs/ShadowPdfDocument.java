package stubs;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for PdfDocument's native PDF backend, which this host lacks (a Robolectric shadow). A
 * document and its pages get non-zero handles, so pages and their canvases work; writing puts a
 * short plain text into the stream that names each finished page's size. It is no PDF writer.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject
    PdfDocument document;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        return 1;
    }

    @Implementation
    protected void nativeWriteTo(long handle, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder text = new StringBuilder();
        for (PdfDocument.PageInfo page : document.getPages()) {
            text.append("page ").append(page.getPageNumber()).append(": ").append(page.getPageWidth())
                    .append(" x ").append(page.getPageHeight()).append(" pt\n");
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
