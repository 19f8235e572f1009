/*
 * Runs in the background to build a list of font descriptions from the .ttf, .otf and .ttc files
 * in /system/fonts, and from the .ttf and .otf files in a given external directory. doInBackground
 * first loads fonts.json from cacheDir into cachedFontValues, keyed by file path. It then scans
 * both directories, reuses the cached entries for any path already known and parses the name, head
 * and optional OS/2 tables of every other file. It collects the results into a set that removes
 * duplicates by id and full name, serializes that set into allFontsJson and rewrites fonts.json
 * with it. onPostExecute passes that JSON string to the callback.
 */
package com.drararo.omber.android;

import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonWriter;

import elemental.html.Uint8Array;
import elemental.util.MapFromIntToString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import typr.FileUint8Array;
import typr.JreUnion;
import typr.TyprJava;
import typr.bin;
import typr.tabs.OS2;
import typr.tabs.head;
import typr.tabs.name;

/**
 * As an AsyncTask an instance executes once, so fontList and cachedFontValues are filled only once
 * per instance.
 */
public class FontEnumerator extends AsyncTask<Void, Void, List<FontEnumerator.FontInfo>> {
    // Enumerates the system fonts and the fonts in the external directory, caching their
    // details in a JSON file of the form { "fonts": [ { "file": ..., "id": ..., ... }, ... ] }.

    public static class FontInfo {
            String id;
            String family;
            String subfamily;
            String fullName;
            String fileName;
            int fontIndex = 0;  // Index in the file, when file is a .TTC.
            /**
             * Copied from the head table of the font, or read back from the cache.
             */
            int macStyle = 0;
            /**
             * Stays at 400 when the font has no OS/2 table or its cache entry has no "weight" key.
             */
            int weight = 400;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FontInfo fontInfo = (FontInfo) o;
            if (id != null ? !id.equals(fontInfo.id) : fontInfo.id != null) return false;
            return fullName != null ? fullName.equals(fontInfo.fullName) : fontInfo.fullName == null;
        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (fullName != null ? fullName.hashCode() : 0);
            return result;
        }
    }

    public interface Callback {
        void callback(String jsonFonts);
    }
    /**
     * Receives allFontsJson on the main thread once the scan is done.
     */
    private Callback callback;

    /**
     * Holds only the fonts found in this run, and the cache is rewritten from this list alone.
     */
    private List<FontInfo> fontList = new ArrayList<>();
    private File cacheDir;
    private File externalDir;

    /**
     * Maps each "file" value in the cache to all of its entries; a .ttc path maps to one entry per
     * font in the collection.
     */
    private Map<String, List<FontInfo>> cachedFontValues = new HashMap<>();

    /**
     * Stays null if building the JSON fails, in which case the callback receives null.
     */
    private String allFontsJson = null;

    public FontEnumerator(Callback callback, File cacheDir, File externalDir) {
        this.callback = callback;
        this.cacheDir = cacheDir;
        this.externalDir = externalDir;
    }

    public String getAllFontsJson() {
        return allFontsJson;
    }

    private void readFontCache() {
        File jsonFilePath = new File(cacheDir, "fonts.json");
        // When fonts.json does not exist, the open throws an IOException and the cache stays
        // empty, so every font file gets parsed.
        try (InputStream inputStream = new FileInputStream(jsonFilePath)) {
            try (JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Parse the JSON data and add FontInfo for each font to cachedFontValues.
                // This is used to help identify new font files so we don't have to parse every font every time.
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("fonts")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            FontInfo fi = readFontCacheFontInfo(reader);
                            if (fi != null) {
                                // Entries are grouped by file so that scanFontFile can add every
                                // font of a cached collection at once.
                                if (!cachedFontValues.containsKey(fi.fileName)) {
                                    cachedFontValues.put(fi.fileName, new ArrayList<>());
                                }
                                cachedFontValues.get(fi.fileName).add(fi);
                            }
                        }
                        reader.endArray();
                    }
                }
                reader.endObject();
            }
        } catch (IOException ignored) {
        }
    }

    private FontInfo readFontCacheFontInfo(JsonReader reader) throws IOException {
        FontInfo fontInfo = new FontInfo();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "file":
                    fontInfo.fileName = reader.nextString();
                    break;
                case "id":
                    fontInfo.id = reader.nextString();
                    break;
                case "fullName":
                    fontInfo.fullName = reader.nextString();
                    break;
                case "family":
                    fontInfo.family = reader.nextString();
                    break;
                case "subfamily":
                    fontInfo.subfamily = reader.nextString();
                    break;
                case "fontIndex":
                    fontInfo.fontIndex = reader.nextInt();
                    break;
                case "macStyle":
                    fontInfo.macStyle = reader.nextInt();
                    break;
                case "weight":
                    fontInfo.weight = reader.nextInt();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // An entry without an id is dropped, so its file is not in the cache and gets parsed again
        // on the next scan.
        if (fontInfo.id == null) {
            return null;
        }
        return fontInfo;
    }

    private void scanForNewFonts() {
        bin.t = new JreUnion();
        // Start from the cached list. Any font files that still exist will be added back to the cache when we write it back out.
        // This avoids ending up with a cache that contains many fonts files that no longer exist.

        File fontsDir = new File("/system/fonts/");
        // listFiles returns null when the path is not a readable directory, which the null check
        // below handles.
        File[] systemFonts = fontsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                    return name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc");
            }
        });
        // Parse system fonts into a set. This gets rid of duplicates.
        Set<FontInfo> systemFontsSet = new HashSet<>();
        if (systemFonts != null) {
            for (File systemFontFile : systemFonts) {
                scanFontFile(systemFontsSet, systemFontFile);
            }
        }

        // Scan our private fonts folder, there shouldn't be duplicates.
        File[] privateFonts = externalDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ttf") || name.endsWith(".otf");
            }
        });
        if (privateFonts != null) {
            for (File privateFontFile : privateFonts) {
                // Private fonts go into the same set after the system fonts, so a private font
                // with the same id and full name as a system font is not added.
                scanFontFile(systemFontsSet, privateFontFile);
            }
        }

        // HashSet iteration order is unspecified, so the order of fonts in the JSON can differ
        // between runs.
        fontList.addAll(systemFontsSet);
    }

    private void scanFontFile(Set<FontInfo> fontsList, File fontFile) {
        try {
            // The canonical path is the cache key, and it is also stored in fileName, so the next
            // run finds the same key.
            String path = fontFile.getCanonicalPath();
            // First check the cache. If not found, parse the font file.
            if (cachedFontValues.containsKey(path)) {
                // The lookup is by path only, so a cached file is not parsed again even if its
                // bytes have changed.
                fontsList.addAll(cachedFontValues.get(path));
            } else {
                for (FontInfo fontInfo : extractFontInfosFromFont(new FileUint8Array(fontFile), path)) {
                    fontsList.add(fontInfo);
                }
            }
        } catch (Throwable throwable) {
        }
    }

    private List<FontInfo> extractFontInfosFromFont(Uint8Array fontData, String filePath) {
        List<FontInfo> fontInfos = new ArrayList<>();
        if (TyprJava.checkIsTtcf(fontData)) {
            // ttcf is the Truetype collection format. .ttc files contain multiple font files.
            List<Integer> fontOffsets = TyprJava.readTtcfFontOffsets(fontData);
            for (int i = 0; i < fontOffsets.size(); i++) {
                FontInfo fontInfo = extractFontInfoFromFont(fontData, filePath, fontOffsets.get(i));
                if (fontInfo != null) {
                    // Uses the position in the collection even when an earlier font failed to
                    // parse; if font 0 fails, the next one still gets index 1.
                    fontInfo.fontIndex = i;
                    fontInfos.add(fontInfo);
                }
            }
        } else {
            // A single font's table directory starts at byte 0.
            FontInfo fontInfo = extractFontInfoFromFont(fontData, filePath, 0);
            if (fontInfo != null) {
                fontInfos.add(fontInfo);
            }
        }
        return fontInfos;
    }

    private FontInfo extractFontInfoFromFont(Uint8Array fontData, String filePath, int offset) {
        FontInfo fontInfo = new FontInfo();

        Map<String, TyprJava.TableRecord> tableRecords = TyprJava.readTableRecords(fontData, offset);
        // Without a name table no names or id can be read, so the font is skipped.
        if (!tableRecords.containsKey("name")) {
            return null;
        }
        if (!tableRecords.containsKey("head")) {
            return null;
        }
        MapFromIntToString englishNames = name.parse(fontData, tableRecords.get("name").offset, tableRecords.get("name").length).getEnglishNames();
        head headTable = head.parse(fontData, tableRecords.get("head").offset, tableRecords.get("head").length);

        fontInfo.fileName = filePath;
        fontInfo.fullName = englishNames.get(name.NameType.FULL_FONT_NAME.ordinal());
        fontInfo.id = englishNames.get(name.NameType.UNIQUE_FONT_IDENTIFIER.ordinal());
        // The typographic pair is used only when both names exist, so a family from one name set
        // is never mixed with a subfamily from the other.
        if (englishNames.hasKey(name.NameType.TYPOGRAPHIC_FAMILY.ordinal()) && englishNames.hasKey(name.NameType.TYPOGRAPHIC_SUBFAMILY.ordinal())) {
            // If we find these, use them instead.
            fontInfo.family = englishNames.get(name.NameType.TYPOGRAPHIC_FAMILY.ordinal());
            fontInfo.subfamily = englishNames.get(name.NameType.TYPOGRAPHIC_SUBFAMILY.ordinal());
        } else {
            fontInfo.family = englishNames.get(name.NameType.FONT_FAMILY.ordinal());
            fontInfo.subfamily = englishNames.get(name.NameType.FONT_SUBFAMILY.ordinal());
        }
        fontInfo.macStyle = headTable.macStyle;
        // OS/2 is optional, and the default weight of 400 is kept when it is absent.
        if (tableRecords.containsKey("OS/2")) {
            fontInfo.weight = OS2.parse(fontData, tableRecords.get("OS/2").offset, tableRecords.get("OS/2").length).usWeightClass;
        }
        return fontInfo;
    }

    private void writeFontCache() {
        File jsonFilePath = new File(cacheDir, "fonts.json");
        // The JSON is built in memory first, so the same string serves both the callback and the
        // cache file.
        try (StringWriter stringWriter = new StringWriter()) {
            try (JsonWriter writer = new JsonWriter(stringWriter)) {
                writer.setIndent("\t");
                writer.beginObject();
                writer.name("fonts");
                writer.beginArray();
                for(FontInfo fontInfo : fontList) {
                    writeFontCacheFontInfo(writer, fontInfo);
                }
                writer.endArray();
                writer.endObject();
            }

            // Save the generated json
            allFontsJson = stringWriter.toString();

            // allFontsJson is already set here, so the callback still receives the list if writing
            // the file fails.
            try (OutputStream os = new FileOutputStream(jsonFilePath);
                 Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                w.write(allFontsJson);
            }
        } catch (IOException e) {
        }
    }

    private void writeFontCacheFontInfo(JsonWriter writer, FontInfo fontInfo) throws IOException {
        writer.beginObject();
        writer.name("file").value(fontInfo.fileName);
        if (fontInfo.id != null) writer.name("id").value(fontInfo.id);
        if (fontInfo.fullName != null) writer.name("fullName").value(fontInfo.fullName);
        if (fontInfo.family != null) writer.name("family").value(fontInfo.family);
        if (fontInfo.subfamily != null) writer.name("subfamily").value(fontInfo.subfamily);
        // An index of 0 is left out because readFontCacheFontInfo defaults to 0, while macStyle
        // and weight are always written.
        if (fontInfo.fontIndex != 0) writer.name("fontIndex").value(fontInfo.fontIndex);
        writer.name("macStyle").value(fontInfo.macStyle);
        writer.name("weight").value(fontInfo.weight);
        writer.endObject();
    }

    @Override
    protected List<FontInfo> doInBackground(Void... voids) {
        // The cache must be loaded before the scan so that known paths skip parsing, and the write
        // must follow the scan so that it holds only files that still exist.
        readFontCache();
        scanForNewFonts();
        writeFontCache();
        return fontList;
    }

    @Override
    protected void onPostExecute(List<FontInfo> fontList) {
        // Passes the JSON string, not the list, so the callback gets exactly what was written to
        // the cache.
        callback.callback(allFontsJson);
    }
}
