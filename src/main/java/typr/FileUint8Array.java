/*
 * Lets the package's font readers, which take a Uint8Array, work on a file in plain Java. The
 * constructor loads every byte into memory, the read methods index that array, and each method
 * that would need a shared buffer, a sub-view or writing throws UnsupportedOperationException.
 * Nothing changes the bytes after construction, so one instance can be read any number of times.
 */
package typr;

import elemental.html.ArrayBuffer;
import elemental.html.Uint8Array;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A read-only Uint8Array over the whole contents of a file, read once when it is made. Reading
 * past the end throws ArrayIndexOutOfBoundsException.
 */
public class FileUint8Array implements Uint8Array {
    private final byte[] bytes;

    public FileUint8Array(File file) throws IOException {
        bytes = Files.readAllBytes(file.toPath());
    }

    @Override
    public int intAt(int index) {
        // Masking drops the sign that Java bytes carry, so each element reads as 0 to 255 as in a
        // JavaScript Uint8Array; a stored byte of -1 gives 255.
        return bytes[index] & 0xff;
    }

    @Override
    public double numberAt(int index) {
        return intAt(index);
    }

    @Override
    public int length() {
        return bytes.length;
    }

    @Override
    public int getLength() {
        return bytes.length;
    }

    @Override
    public int getByteLength() {
        return bytes.length;
    }

    @Override
    public int getByteOffset() {
        // The view has no parent buffer and starts at its array's first byte.
        return 0;
    }

    @Override
    public ArrayBuffer getBuffer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setElements(Object array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setElements(Object array, int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uint8Array subarray(int start) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uint8Array subarray(int start, int end) {
        throw new UnsupportedOperationException();
    }
}
