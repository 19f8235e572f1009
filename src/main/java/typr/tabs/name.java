/*
 * Parses the OpenType naming table into a map from name id to text. parse reads the table's
 * six-byte header for the record count and the start of string storage, then walks the twelve-byte
 * name records and reads each kept string from that storage. A Windows record always replaces what
 * is stored for its id, while a Mac record only fills an empty id, so the Windows text wins
 * whichever comes first in the table.
 */
package typr.tabs;

import elemental.html.Uint8Array;
import elemental.util.MapFromIntToString;
import elemental.util.impl.JreMapFromIntToString;
import typr.bin;

/**
 * The naming table. Only its English records are kept: Windows Unicode US English, which wins,
 * and Mac Roman English.
 */
public class name {
    /**
     * The ordinal of each constant is its OpenType name id.
     */
    public enum NameType {
        /**
         * Reordering or inserting a constant shifts every later id; RESERVED holds ordinal 15 so
         * that TYPOGRAPHIC_FAMILY is 16 and TYPOGRAPHIC_SUBFAMILY is 17.
         */
        COPYRIGHT_NOTICE, FONT_FAMILY, FONT_SUBFAMILY, UNIQUE_FONT_IDENTIFIER, FULL_FONT_NAME,
        VERSION, POSTSCRIPT_NAME, TRADEMARK, MANUFACTURER, DESIGNER, DESCRIPTION, VENDOR_URL,
        DESIGNER_URL, LICENSE_DESCRIPTION, LICENSE_URL, RESERVED, TYPOGRAPHIC_FAMILY,
        TYPOGRAPHIC_SUBFAMILY
    }

    private final MapFromIntToString englishNames = new JreMapFromIntToString();

    public MapFromIntToString getEnglishNames() {
        return englishNames;
    }

    public static name parse(Uint8Array data, int offset, int length) {
        name table = new name();
        int count = bin.readUshort(data, offset + 2);
        // The header's storage offset counts from the table's start, not from the file's.
        int stringsStart = offset + bin.readUshort(data, offset + 4);
        for (int i = 0; i < count; i++) {
            // Records follow the header fields format, count and storage offset, two bytes each.
            int p = offset + 6 + 12 * i;
            int platformId = bin.readUshort(data, p);
            int encodingId = bin.readUshort(data, p + 2);
            int languageId = bin.readUshort(data, p + 4);
            int nameId = bin.readUshort(data, p + 6);
            int stringLength = bin.readUshort(data, p + 8);
            int stringStart = stringsStart + bin.readUshort(data, p + 10);
            if (platformId == 3 && encodingId == 1 && languageId == 0x409) {
                // Windows strings are UTF-16BE and their length is in bytes, so a length of 8
                // reads 4 characters.
                table.englishNames.put(nameId, bin.readUnicode(data, stringStart, stringLength / 2));
            } else if (platformId == 1 && encodingId == 0 && languageId == 0
                    && !table.englishNames.hasKey(nameId)) {
                // Each Mac byte becomes the char with the same number, so bytes above 127 come out
                // as Latin-1 characters.
                table.englishNames.put(nameId, bin.readASCII(data, stringStart, stringLength));
            }
        }
        return table;
    }
}
