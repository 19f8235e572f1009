package typr.tabs;

import elemental.html.Uint8Array;
import typr.bin;

/**
 * The OS/2 metrics table; only usWeightClass is read.
 */
public class OS2 {
    public int usWeightClass;

    public static OS2 parse(Uint8Array data, int offset, int length) {
        OS2 table = new OS2();
        table.usWeightClass = bin.readUshort(data, offset + 4);
        return table;
    }
}
