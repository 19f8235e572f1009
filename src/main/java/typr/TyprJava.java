package typr;

import elemental.html.Uint8Array;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the directory of a TrueType or OpenType font, or of a collection of them.
 */
public class TyprJava {
    public static class TableRecord {
        public int offset;
        public int length;
    }

    public static boolean checkIsTtcf(Uint8Array data) {
        return "ttcf".equals(bin.readASCII(data, 0, 4));
    }

    /**
     * The start of each font of a collection, in the order of the collection's header.
     */
    public static List<Integer> readTtcfFontOffsets(Uint8Array data) {
        List<Integer> offsets = new ArrayList<>();
        long numFonts = bin.readUint(data, 8);
        for (int i = 0; i < numFonts; i++) {
            offsets.add((int) bin.readUint(data, 12 + 4 * i));
        }
        return offsets;
    }

    /**
     * The table records of the font whose offset table starts at offset, keyed by tag.
     */
    public static Map<String, TableRecord> readTableRecords(Uint8Array data, int offset) {
        Map<String, TableRecord> records = new HashMap<>();
        int numTables = bin.readUshort(data, offset + 4);
        for (int i = 0; i < numTables; i++) {
            int p = offset + 12 + 16 * i;
            TableRecord record = new TableRecord();
            record.offset = (int) bin.readUint(data, p + 8);
            record.length = (int) bin.readUint(data, p + 12);
            records.put(bin.readASCII(data, p, 4), record);
        }
        return records;
    }
}
