/*
 * Tests the font support: the drawing screen's font scan, FontEnumerator's cache, the typr readers
 * on a font collection built in memory, and FontsActivity's listing, removing and adding of font
 * files. Two tests read the DejaVu Sans file at a fixed system path. font builds a small sfnt with
 * only head and name tables, so each test sets its own names and macStyle. enumerate runs one scan
 * on the test thread against the app's real cache folder, where a fonts.json written beforehand
 * stands as the previous scan's result.
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.drararo.omber.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import typr.FileUint8Array;
import typr.JreUnion;
import typr.TyprJava;
import typr.bin;
import typr.tabs.name;

public class FontsTest extends AppTest {
    /**
     * Tests that use this file fail where DejaVu Sans is not installed at this path.
     */
    static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    File fonts() {
        return new File(dir, "fonts");
    }

    /**
     * Keys each entry of the "fonts" array by the last part of its "file" path.
     */
    static Map<String, JSONObject> byFile(String json) throws Exception {
        Map<String, JSONObject> fonts = new HashMap<>();
        JSONArray array = new JSONObject(json).getJSONArray("fonts");
        for (int i = 0; i < array.length(); i++) {
            fonts.put(new File(array.getJSONObject(i).getString("file")).getName(), array.getJSONObject(i));
        }
        return fonts;
    }

    @Test
    public void drawingScreenHandsTheFontsOfTheFontsFolderToThePage() throws Exception {
        // The font must be in the fonts folder before the screen starts, since the screen's scan
        // looks there.
        fonts().mkdirs();
        File font = new File(fonts(), "DejaVuSans.ttf");
        Files.copy(DEJAVU.toPath(), font.toPath());
        DrawActivity activity = drawScreen(Uri.fromFile(new File(dir, "F.omber")), null, null).get();
        WebView webView = activity.findViewById(R.id.webview);
        DrawActivityBase.OmberJsBridge bridge = bridge(activity);
        // The scan runs in the background; polling at most 100 times with 50 ms sleeps waits up to
        // five seconds, and idling the main looper lets the finished scan's posted work run.
        for (int i = 0; i < 100 && bridge.getFontsJson() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("if (window.invokeFontsEnumerated) window.invokeFontsEnumerated()",
                lastScript(activity));
        // The same JSON is also written to fonts.json in the cache folder.
        assertEquals(bridge.getFontsJson(), read(new File(activity.getCacheDir(), "fonts.json")));
        JSONObject entry = byFile(bridge.getFontsJson()).get("DejaVuSans.ttf");
        assertEquals(font.getCanonicalPath(), entry.getString("file"));
        // The id begins with the family name; only that prefix is checked.
        assertTrue(entry.getString("id").startsWith("DejaVu Sans"));
        assertEquals("DejaVu Sans", entry.getString("fullName"));
        assertEquals("DejaVu Sans", entry.getString("family"));
        assertEquals("Book", entry.getString("subfamily"));
        assertEquals(0, entry.getInt("macStyle"));
        assertEquals(400, entry.getInt("weight"));

        // A loadFont request carries the font's path after '#' and is answered with the file's
        // unchanged bytes.
        byte[] served = FileManagement.readInputStream(intercept(webView,
                "omberbridge:loadFont#" + entry.getString("file"), Collections.emptyMap()).getData());
        assertTrue(Arrays.equals(Files.readAllBytes(DEJAVU.toPath()), served));
    }

    /** A font file with a head table and a name table of Windows US-English names (id, text, ...). */
    static byte[] font(int start, int macStyle, Object... names) {
        // The names come as pairs of id and text, so six arguments make three records.
        int count = names.length / 2;
        ByteBuffer b = ByteBuffer.allocate(2000);
        // The offset table holds sfnt version 1.0 and two tables, then zeroed search fields, 12
        // bytes in all.
        b.putInt(0x00010000).putShort((short) 2).putShort((short) 0).putInt(0);
        // Each table record has tag, zero checksum, offset and length; start is where this font
        // begins in the whole file, so offsets stay right inside a collection. The head table sits
        // at 12 + 2 * 16 = 44.
        b.put("head".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(start + 44).putInt(54);
        b.put("name".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(start + 98).putInt(1000);
        // macStyle is at byte 44 of head, and 44 + 44 = 88; the head table's 54 bytes end at 98,
        // where the name table begins.
        b.putShort(88, (short) macStyle).position(98);
        // Name header: format 0, count, and string storage after the records, e.g. 6 + 12 * 3 = 42
        // for three names.
        b.putShort((short) 0).putShort((short) count).putShort((short) (6 + 12 * count));
        int stringOffset = 0;
        for (int i = 0; i < count; i++) {
            // UTF-16BE takes two bytes a character, so "Fam" is 6 bytes long.
            int length = 2 * ((String) names[2 * i + 1]).length();
            // Platform 3, encoding 1 and language 0x409 are the Windows US English records that
            // name.parse keeps.
            b.putShort((short) 3).putShort((short) 1).putShort((short) 0x409)
                    .putShort(((Integer) names[2 * i]).shortValue()).putShort((short) length).putShort((short) stringOffset);
            stringOffset += length;
        }
        for (int i = 0; i < count; i++) {
            b.put(((String) names[2 * i + 1]).getBytes(StandardCharsets.UTF_16BE));
        }
        // Only the bytes written are kept, not the whole 2000-byte buffer.
        return Arrays.copyOf(b.array(), b.position());
    }

    String enumerate(File folder) {
        // doInBackground runs on the test thread here, so the result is ready as soon as it
        // returns.
        FontEnumerator enumerator = new FontEnumerator(null, RuntimeEnvironment.getApplication().getCacheDir(), folder);
        enumerator.doInBackground();
        return enumerator.getAllFontsJson();
    }

    @Test
    public void scanUsesTheCacheDropsGoneFilesSkipsDamagedOnesAndPairsTypographicNames() throws Exception {
        File folder = fonts();
        folder.mkdirs();
        // This file is no font; its fonts.json entry is used in its place, which the expected
        // "cached-id" proves.
        File cached = write(new File(folder, "cached.ttf"), "not read again");
        write(new File(folder, "damaged.ttf"), "damaged");
        Files.write(new File(folder, "paired.otf").toPath(),
                font(0, 1, 1, "Fam", 2, "Sub", 3, "paired-id", 4, "Full", 16, "TypoFam", 17, "TypoSub"));
        Files.write(new File(folder, "unpaired.ttf").toPath(),
                font(0, 0, 1, "Fam", 2, "Sub", 3, "unpaired-id", 16, "TypoFam"));
        write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "fonts.json"),
                "{\"fonts\":[{\"file\":" + JSONObject.quote(cached.getCanonicalPath()) + ",\"id\":\"cached-id\"},"
                        + "{\"file\":\"/gone/gone.ttf\",\"id\":\"gone-id\"}]}");

        Map<String, JSONObject> fonts = byFile(enumerate(folder));
        // Three fonts remain: the cached one and the two good ones; the damaged file and the gone
        // cache entry are dropped.
        assertEquals(3, fonts.size());
        assertEquals("cached-id", fonts.get("cached.ttf").getString("id"));
        JSONObject paired = fonts.get("paired.otf");
        // With both typographic names, 16 and 17, they stand as family and subfamily.
        assertEquals("TypoFam", paired.getString("family"));
        assertEquals("TypoSub", paired.getString("subfamily"));
        assertEquals("Full", paired.getString("fullName"));
        // macStyle comes straight from the head table.
        assertEquals(1, paired.getInt("macStyle"));
        JSONObject unpaired = fonts.get("unpaired.ttf");
        // With only name 16 the pair is incomplete, so family and subfamily fall back to names 1
        // and 2, and no name 4 means no fullName.
        assertEquals("Fam", unpaired.getString("family"));
        assertEquals("Sub", unpaired.getString("subfamily"));
        assertFalse(unpaired.has("fullName"));
    }

    @Test
    public void collectionGivesEachFontByItsOffset() throws Exception {
        // The collection header is "ttcf", version, count 2 and two offsets, 20 bytes, so the
        // first font begins at 20 and the second right after it.
        byte[] first = font(20, 0, 3, "first");
        byte[] second = font(20 + first.length, 0, 3, "second");
        ByteBuffer b = ByteBuffer.allocate(20 + first.length + second.length);
        b.put("ttcf".getBytes(StandardCharsets.US_ASCII)).putInt(0x00010000).putInt(2)
                .putInt(20).putInt(20 + first.length).put(first).put(second);
        File file = new File(dir, "pair.ttc");
        Files.write(file.toPath(), b.array());

        // bin reads numbers through this union, so it must be set before any read.
        bin.t = new JreUnion();
        FileUint8Array data = new FileUint8Array(file);
        assertTrue(TyprJava.checkIsTtcf(data));
        List<Integer> offsets = TyprJava.readTtcfFontOffsets(data);
        assertEquals(Arrays.asList(20, 20 + first.length), offsets);
        for (int i = 0; i < 2; i++) {
            TyprJava.TableRecord record = TyprJava.readTableRecords(data, offsets.get(i)).get("name");
            assertEquals(i == 0 ? "first" : "second", name.parse(data, record.offset, record.length)
                    .getEnglishNames().get(name.NameType.UNIQUE_FONT_IDENTIFIER.ordinal()));
        }
        // A single font begins with its sfnt version, not "ttcf".
        assertFalse(TyprJava.checkIsTtcf(new FileUint8Array(DEJAVU)));
    }

    FontsActivity fontsActivity() {
        FontsActivity activity = Robolectric.buildActivity(FontsActivity.class).setup().get();
        // Idling lets the activity's posted listing work finish before rows are checked.
        idle();
        return activity;
    }

    static String row(FontsActivity activity, int position) {
        // The row must already be laid out, or the view holder is null.
        RecyclerView list = activity.findViewById(R.id.rvFontList);
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.font_row_item_text)).getText().toString();
    }

    @Test
    public void fontManagerListsSortedAndRemovesARow() throws Exception {
        fonts().mkdirs();
        for (String name : new String[] {"b.ttf", "a.otf", "C.ttc", "notes.txt"}) {
            write(new File(fonts(), name), name);
        }
        FontsActivity activity = fontsActivity();
        // The list is in plain string order, where "C" (67) comes before "a" (97), and a file
        // without a font extension is left out.
        assertEquals(Arrays.asList("C.ttc", "a.otf", "b.ttf"), activity.fontFiles);
        assertEquals("a.otf", row(activity, 1));

        RecyclerView list = activity.findViewById(R.id.rvFontList);
        // Removing goes through the row's popup menu; the file is deleted and the row after it
        // moves up.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.font_row_item_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.font_row_item_menu_remove, 0);
        idle();
        assertFalse(new File(fonts(), "a.otf").exists());
        assertEquals(Arrays.asList("C.ttc", "b.ttf"), activity.fontFiles);
        assertEquals("b.ttf", row(activity, 1));
    }

    @Test
    public void addedFontKeepsItsKindAndGetsAFreeName() throws Exception {
        fonts().mkdirs(); // as the gallery makes it
        FontsActivity activity = fontsActivity();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Each pair is the picked name and the stored name: a taken name gets "-1" before its
        // extension, and an unknown extension gets ".ttf" added.
        String[][] picks = {{"Font.otf", "Font.otf"}, {"Font.otf", "Font-1.otf"}, {"Set.ttc", "Set.ttc"},
                {"Plain.bin", "Plain.bin.ttf"}};
        for (String[] pick : picks) {
            write(new File(dir, pick[0]), pick[0]);
            // The toolbar's first item opens the picker for a font.
            toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
            Intent request = request(activity).intent;
            assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document(pick[0])));
            assertEquals(pick[0], read(new File(fonts(), pick[1])));
        }
        // After the copy the process no longer holds the added file open.
        assertFalse(isOpen(new File(fonts(), "Set.ttc")));
        // A provider that gives no name: the font keeps the default extension, in the fonts folder.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        shadowOf(activity).receiveResult(request(activity).intent, Activity.RESULT_OK, new Intent().setData(keeping("Set.ttc")));
        // KeepingProvider gives no name, so the font is stored as just the default extension.
        assertEquals("Set.ttc", read(new File(fonts(), ".ttf")));
        // "." (46) sorts before any letter, so ".ttf" comes first.
        assertEquals(Arrays.asList(".ttf", "Font-1.otf", "Font.otf", "Plain.bin.ttf", "Set.ttc"), activity.fontFiles);
    }

    /** Whether this process still holds the file open. */
    static boolean isOpen(File file) throws Exception {
        // Each entry of /proc/self/fd is a link to a file this process holds open, which exists on
        // Linux only.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) {
                    return true;
                }
            } catch (IOException closed) {
                // The listing's own descriptor is gone by now.
            }
        }
        return false;
    }
}
