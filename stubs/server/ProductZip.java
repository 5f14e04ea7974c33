/*
 * Part of the stand-in for the app's backend (see ApiStandIn): builds a product's file zip (what
 * the real backend stores per product) from the product's "Files" in seed.json, which are in the
 * form of the app's MusicFiles (Second = score data file, MusicScore[].Image = sheet pages,
 * MusicMP3[].mp3File = tracks). Every file name found there becomes one entry, made by the maker
 * for its extension (MAKERS): sheet pages are plain placeholder PNGs, tracks short MP3s made by
 * code, score data the plist the player parses (scoreData). "Extra" {name: text} adds entries as
 * given.
 *
 * To change what a kind of file holds, replace or add its maker in MAKERS (extension -> maker).
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * entries walks the product's Files in a fixed order: the MusicScore images, then the MusicMP3
 * tracks, then Second, then Mix. For each name, add picks a maker by the name's lower-cased
 * extension. It skips empty names, names already taken and extensions with no maker. Extra entries
 * come last and are stored as given, so they can overwrite a made entry of the same name. build
 * writes these entries, in that order, into an in-memory zip with every entry time set to 0.
 * scoreData takes its beats from BPM (100 if absent) and Seconds (4 if absent).
 */
public final class ProductZip {
    /** Makes one file of a product: its bytes, from the product (seed record) and the file name. */
    public interface Maker {
        byte[] make(JsonObject product, String fileName);
    }

    /** Makers by file extension (lower case, without the dot). */
    public static final Map<String, Maker> MAKERS = new LinkedHashMap<>();

    static {
        MAKERS.put("png", (p, name) -> png(595, 842, colour(State.str(p, "ProductID") + name)));
        MAKERS.put("mp3", (p, name) -> silentMp3(seconds(p)));
        MAKERS.put("cdata", (p, name) -> scoreData(p));
    }

    private ProductZip() {
    }

    /** The zip's entries, by name, in order. */
    public static Map<String, byte[]> entries(JsonObject product) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        JsonObject files = product.has("Files") ? product.getAsJsonObject("Files") : new JsonObject();
        for (JsonElement s : State.arr(files, "MusicScore")) add(out, product, State.str(s.getAsJsonObject(), "Image"));
        for (JsonElement t : State.arr(files, "MusicMP3")) add(out, product, State.str(t.getAsJsonObject(), "mp3File"));
        add(out, product, State.str(files, "Second"));
        add(out, product, State.str(files, "Mix"));
        if (files.has("Extra")) {
            for (Map.Entry<String, JsonElement> e : files.getAsJsonObject("Extra").entrySet()) {
                out.put(e.getKey(), e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    public static byte[] build(JsonObject product) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> e : entries(product).entrySet()) {
                    ZipEntry entry = new ZipEntry(e.getKey());
                    entry.setTime(0);
                    zip.putNextEntry(entry);
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(Map<String, byte[]> out, JsonObject product, String name) {
        if (name.isEmpty() || out.containsKey(name)) return;
        int dot = name.lastIndexOf('.');
        Maker m = MAKERS.get(dot < 0 ? "" : name.substring(dot + 1).toLowerCase());
        if (m != null) out.put(name, m.make(product, name));
    }

    /**
     * The score data the player reads (player/model/CdataXMLHandler): a plist whose "beat" array
     * holds one beat list per sheet (sheet 0 empty, sheet 1 the one played), each beat with its
     * sn, page (index into MusicScore), area in the 768x1024 page space and time in seconds.
     * The beats follow the product's BPM for its Seconds, four to a page over the music pages
     * (all but the first two and the last, when there are at least five). The first four beats
     * are the count-in ("precount"), the third beat turns the page ("flip"), every page may be
     * played ("config") and each beat has a middle-C note for the tutor ("midiTrack").
     */
    static byte[] scoreData(JsonObject product) {
        JsonObject files = product.has("Files") ? product.getAsJsonObject("Files") : new JsonObject();
        int bpm = files.has("BPM") ? Integer.parseInt(State.str(files, "BPM")) : 100;
        int pages = Math.max(1, State.arr(files, "MusicScore").size());
        int firstPage = pages >= 5 ? 2 : 0;
        int lastPage = pages >= 5 ? pages - 2 : pages - 1;
        double beatLength = 60.0 / bpm;
        int beats = Math.max(1, (int) Math.round(seconds(product) / beatLength));

        StringBuilder beatList = new StringBuilder();
        StringBuilder notes = new StringBuilder();
        for (int i = 0; i < beats; i++) {
            int page = Math.min(lastPage, firstPage + i / 4);
            String time = String.format(java.util.Locale.ROOT, "%.3f", i * beatLength);
            beatList.append("<dict><key>sn</key><integer>").append(i + 1)
                    .append("</integer><key>page</key><integer>").append(page)
                    .append("</integer><key>x</key><integer>").append(134 + (i % 4) * 150)
                    .append("</integer><key>y</key><integer>400</integer><key>width</key><integer>100</integer>")
                    .append("<key>height</key><integer>160</integer><key>time</key><string>").append(time)
                    .append("</string><key>speed</key><string>1.0</string></dict>\n");
            notes.append("<dict><key>startTime</key><string>").append(time)
                    .append("</string><key>duration</key><string>")
                    .append(String.format(java.util.Locale.ROOT, "%.3f", beatLength * 0.8))
                    .append("</string><key>pitch</key><string>60</string><key>hand</key><string>2</string>")
                    .append("<key>strength</key><string>0.8</string></dict>\n");
        }
        StringBuilder enabled = new StringBuilder();
        for (int i = 0; i < pages; i++) enabled.append("<true/>");

        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
                + "<key>beat</key>\n<array>\n<array/>\n<array>\n" + beatList + "</array>\n</array>\n"
                + "<key>flip</key>\n<array>\n<array/>\n<array><dict><key>beat</key><integer>3</integer></dict></array>\n</array>\n"
                + "<key>precount</key>\n<array>\n<array/>\n<array><dict><key>sn</key><integer>1</integer>"
                + "<key>startBeat</key><integer>0</integer><key>endBeat</key><integer>" + Math.min(3, beats - 1)
                + "</integer><key>signature</key><integer>4</integer><key>unitPerBeat</key><integer>1</integer>"
                + "<key>startNumber</key><integer>1</integer></dict></array>\n</array>\n"
                + "<key>config</key>\n<dict><key>startPage</key><string>" + firstPage + "</string><key>endPage</key><string>"
                + lastPage + "</string><key>pageEnableArray</key><array>" + enabled + "</array></dict>\n"
                + "<key>midiTrack</key>\n<array><dict><key>arrayAll</key><array>\n" + notes + "</array></dict></array>\n"
                + "</dict>\n</plist>\n";
        return plist.getBytes(StandardCharsets.UTF_8);
    }

    private static int seconds(JsonObject product) {
        JsonObject files = product.getAsJsonObject("Files");
        return files != null && files.has("Seconds") ? files.get("Seconds").getAsInt() : 4;
    }

    /** A colour from a name, so that placeholders tell apart. */
    public static int colour(String name) {
        int h = name.hashCode();
        return 0x404040 | (h & 0xBFBFBF);
    }

    /** A PNG of one colour with a dark border (RGB, no filter), written with the JDK's zlib. */
    public static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    boolean border = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
                    int c = border ? 0x202020 : rgb;
                    raw.write(c >> 16 & 255);
                    raw.write(c >> 8 & 255);
                    raw.write(c & 255);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 255);
        out.write(v >>> 8 & 255);
        out.write(v & 255);
    }

    /**
     * An MP3 (MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo) of silent frames: each frame is a
     * valid header and side information of zeros, which decoders play as silence.
     */
    public static byte[] silentMp3(int seconds) {
        int frames = Math.max(1, seconds * 44100 / 1152);
        int size = 144 * 128000 / 44100; // 417 bytes a frame, no padding
        byte[] out = new byte[frames * size];
        for (int f = 0; f < frames; f++) {
            int o = f * size;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB;
            out[o + 2] = (byte) 0x90;
            out[o + 3] = (byte) 0x04;
        }
        return out;
    }
}
