package typr.tabs;

import elemental.html.Uint8Array;
import typr.bin;

/**
 * The font header table; only macStyle is read.
 */
public class head {
    public int macStyle;

    public static head parse(Uint8Array data, int offset, int length) {
        head table = new head();
        table.macStyle = bin.readUshort(data, offset + 44);
        return table;
    }
}
