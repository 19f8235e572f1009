package typr;

import elemental.html.Uint8Array;

/**
 * Static readers of big-endian font data. Numbers go through the union in t, which must be set
 * before the first read.
 */
public class bin {
    public static JreUnion t;

    private static void loadReversed(Uint8Array buff, int p, int size) {
        for (int i = 0; i < size; i++) {
            t.setUint8(i, buff.intAt(p + size - 1 - i));
        }
    }

    public static int readUshort(Uint8Array buff, int p) {
        loadReversed(buff, p, 2);
        return t.getUint16();
    }

    public static long readUint(Uint8Array buff, int p) {
        loadReversed(buff, p, 4);
        return t.getUint32();
    }

    public static String readASCII(Uint8Array buff, int p, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append((char) buff.intAt(p + i));
        }
        return s.toString();
    }

    /**
     * Reads numChars UTF-16BE code units.
     */
    public static String readUnicode(Uint8Array buff, int p, int numChars) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < numChars; i++) {
            s.append((char) readUshort(buff, p + 2 * i));
        }
        return s.toString();
    }
}
