/*
 * Reads, copies and writes drawings, thumbnails and raw bytes between local files, streams and
 * content URIs. The copy helpers funnel through copyStreams, which moves data in 8192-byte chunks,
 * and the read helpers collect those chunks into a byte array. Drawings are stored as UTF-8 text.
 * For file URIs, a timestamp-named temporary file in the same folder replaces the original; for
 * other URIs, the content resolver overwrites the document in place. Thumbnails are written only
 * beside file-URI drawings, and display names come from the path or from the resolver's
 * display-name column.
 */
package com.drararo.omber.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FileManagement {
    static String findUniqueTimestampFileName(File parent, String extension) throws IOException {
        // The name uses the current local time: month, day and hour without leading zeros,
        // two-digit minutes and seconds, and a literal h, m and s after the hour, minute and
        // second.
        String nameWithoutSuffix = new SimpleDateFormat("yyyy-M-d H'h'mm'm'ss's'").format(new Date());
        return findUniqueVariation(new File(parent, nameWithoutSuffix).getPath(), "-", extension);
    }

    /**
     * Tries baseName plus extension first, then adds the divider and a counter starting at 1. With
     * base "a", divider "-" and extension ".omber", it checks a.omber, a-1.omber, a-2.omber and
     * returns the canonical path of the first one that does not exist. Nothing is created on disk.
     */
    static String findUniqueVariation(String baseName, String divider, String extension) throws IOException {
        File file = new File(baseName + extension);
        int i = 0;
        while (file.exists()) {
            i++;
            file = new File(baseName + divider + i + extension);
        }
        return file.getCanonicalPath();
    }

    @Deprecated
    static boolean saveOmberDrawing(String path, String omberdrawing) {
        if (path == null) {
            return false;
        }
        try {
            File file = new File(path);
            try (OutputStream os = new FileOutputStream(file, false)) {
                os.write(omberdrawing.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyFile(File fileSrc, File dst) throws IOException {
        try (FileInputStream ins = new FileInputStream(fileSrc);
             FileOutputStream os = new FileOutputStream(dst)) {
            copyStreams(ins, os);
        }
    }

    private static void copyStreams(InputStream ins, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at the first read that yields no bytes; at the end of the stream, read returns -1.
        for (int length = ins.read(buffer); length > 0; length = ins.read(buffer)) {
            os.write(buffer, 0, length);
        }
    }

    public static byte[] readFile(File fileSrc) throws IOException {
        try (FileInputStream ins = new FileInputStream(fileSrc)) {
            return readInputStream(ins);
        }
    }

    public static byte[] readInputStream(InputStream ins) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            copyStreams(ins, os);
            return os.toByteArray();
        }
    }

    public static void copyOutFile(Context context, File fileSrc, Uri dst) throws IOException {
        // Mode "wt" opens the target for writing and truncates it, so a shorter source leaves no
        // old tail bytes. The resources close in reverse order: the output stream, then the
        // descriptor, then the input.
        try (FileInputStream ins = new FileInputStream(fileSrc);
             ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(dst, "wt");
             FileOutputStream os = new FileOutputStream(pfd.getFileDescriptor())) {
            copyStreams(ins, os);
        }
    }

    public static byte[] readUri(Context context, Uri dst) throws IOException {
        try (InputStream ins = context.getContentResolver().openInputStream(dst)) {
            return readInputStream(ins);
        }
    }

    static boolean saveOmberDrawingSafe(Context context, Uri uri, String omberdrawing) {
        if (uri == null) {
            return false;
        }
        // For file URIs the drawing is written completely to a uniquely named file in the same
        // directory before the original is removed. Other schemes are written in place through the
        // content resolver in "wt" mode, which cuts off what a longer old drawing leaves.
        if ("file".equals(uri.getScheme())) {
            // Write to a temporary file first, then replace the original
            try {
                String path = uri.getPath();
                File file = new File(path);
                // The temporary file sits in the drawing's own folder and gets a timestamp name
                // with the .omber extension that does not exist yet.
                File tempFile = new File(findUniqueTimestampFileName(file.getParentFile(), ".omber"));
                try (OutputStream os = new FileOutputStream(tempFile, false)) {
                    os.write(omberdrawing.getBytes(StandardCharsets.UTF_8));
                }
                // The original is deleted before the rename so that the temporary file can take
                // over its path.
                file.delete();
                tempFile.renameTo(file);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "wt");
             FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor())) {
            fileOutputStream.write(omberdrawing.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void writeFile(File dst, byte[] content) throws IOException {
        // The array is copied through the shared chunked copy. Opening the stream without append
        // truncates any existing target.
        InputStream ins = new ByteArrayInputStream(content);
        try (OutputStream os = new FileOutputStream(dst)) {
            copyStreams(ins, os);
        }
    }

    /**
     * Writes the decoded Base64 image next to the drawing by appending .png to its path; for
     * example, /d/a.omber gives /d/a.omber.png. A null URI, a non-file URI or null data returns
     * false without writing anything.
     */
    static boolean saveOmberThumbnail(Uri fileUri, String base64Thumbnail) {
        if (fileUri == null) {
            return false;
        }
        if (!"file".equals(fileUri.getScheme())) {
            return false;
        }
        String path = fileUri.getPath();
        if (base64Thumbnail == null) {
            return false;
        }
        try {
            File file = new File(path + ".png");
            try (OutputStream os = new FileOutputStream(file, false)) {
                os.write(Base64.decode(base64Thumbnail, Base64.DEFAULT));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static String getDocumentDisplayName(Context context, Uri omberDrawingUri) {
        if (omberDrawingUri == null) {
            return null;
        }
        // For file URIs, the name is the last path segment; for example, /d/a.omber gives a.omber.
        if ("file".equals(omberDrawingUri.getScheme())) {
            List<String> segments = omberDrawingUri.getPathSegments();
            return segments.get(segments.size() - 1);
        }
        // Other URIs ask the resolver for the display-name column. A null cursor returns null, and
        // any exception while querying or reading, such as from an empty cursor, also ends in
        // null.
        try (Cursor cursor = context.getContentResolver().query(omberDrawingUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        } catch (Exception e) {
            return null;
        }
    }
}
