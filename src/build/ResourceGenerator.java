/*
 * Converts the text sources in the data directory into the binary resources and solid-colour
 * images the game loads, and writes each one to the output directory. main runs the steps in a
 * fixed order. readTiles must come first because it fills the shared legend and tileColours:
 * writeImages builds tiles.bsw from tileColours, writeConfig uses both, and writeLevel maps every
 * level character through legend. Every text source goes through lines, and each writer then emits
 * big-endian fields with DataOutputStream in the order its reader expects.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step (run by Maven, not shipped): turns the readable sources in src/main/data into the
 * binary files the game reads, laid out byte for byte as their readers in the game read them, and
 * writes the blank placeholder images (one solid colour each).
 * Usage: java ResourceGenerator.java DATA_DIR OUTPUT_DIR
 */
public class ResourceGenerator {
    /**
     * Set once in main from the two arguments; sources are resolved against data and every output
     * file against out.
     */
    static Path data, out;
    /** tiles.txt: map character -> {tile type, image id}; image id -> frame colours */
    static Map<Character, int[]> legend = new LinkedHashMap<>();
    /**
     * Indexed by image id; readTiles pads gaps with null, and a slot holds one colour for a still
     * tile or several for an animated one.
     */
    static List<int[]> tileColours = new ArrayList<>();
    /**
     * Side length in pixels of every tile frame written to tiles.bsw.
     */
    static int tileWidth = 12;

    /**
     * args[0] is the data directory and args[1] the output directory, and both must be given.
     */
    public static void main(String[] args) throws IOException {
        data = Path.of(args[0]);
        out = Path.of(args[1]);
        // Also creates missing parents, and does nothing if out already exists.
        Files.createDirectories(out);
        readTiles();
        writeImages();
        writeConfig();
        // Stops at the first gap: with level0, level1 and level3 present, only level0 and level1
        // are written.
        for (int i = 0; new File(data.toFile(), "level" + i + ".txt").exists(); i++)
            writeLevel(i);
        writeLanguages();
        // A minimal Standard MIDI File. The MThd chunk of length 6 gives format 0, one track and
        // 96 ticks per quarter note. The MTrk chunk of 4 bytes holds only a delta time of 0 and
        // the end-of-track meta event FF 2F 00.
        write("TopScoreMelody.mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 });
    }

    /**
     * Whole-line comments start with //, but a trailing comment needs a space before //, so "a//b"
     * stays one field. Each row is the trimmed remainder split on runs of whitespace, so "w 1 2 //
     * note" gives {w, 1, 2}.
     */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (line.startsWith("//") || line.isBlank())
                continue;
            int comment = line.indexOf(" //");
            rows.add((comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+"));
        }
        return rows;
    }

    static void write(String name, byte[] bytes) throws IOException {
        Files.write(out.resolve(name), bytes);
    }

    /** "5t" is 5 tiles (5 * 1024 world units), anything else a plain number */
    static int number(String s) {
        // "3t" gives 3072 and "-2t" gives -2048; anything that is not an integer, with or without
        // one trailing t, throws NumberFormatException.
        return s.endsWith("t") ? Integer.parseInt(s.substring(0, s.length() - 1)) * 1024 : Integer.parseInt(s);
    }

    static int colour(String hex) {
        // Hex without a prefix: "FF8000" gives 0xFF8000, and a leading # or 0x throws
        // NumberFormatException.
        return Integer.parseInt(hex, 16);
    }

    /**
     * Each row is CHAR TYPE IMAGE COLOUR... and only the first character of CHAR is used; a later
     * row for the same character replaces the legend entry. A negative image id puts the character
     * in the legend with no frames.
     */
    static void readTiles() throws IOException {
        for (String[] f : lines("tiles.txt")) {
            int image = Integer.parseInt(f[2]);
            legend.put(f[0].charAt(0), new int[] { Integer.parseInt(f[1]), image });
            if (image < 0)
                continue;
            int[] colours = new int[f.length - 3];
            for (int i = 0; i < colours.length; i++)
                colours[i] = colour(f[3 + i]);
            // Grows the list until the index exists: with size 2 and image 4, three nulls are
            // added and slot 4 is then set.
            while (tileColours.size() <= image)
                tileColours.add(null);
            tileColours.set(image, colours);
        }
    }

    /** images.txt: "png NAME W H COLOUR", "raw NAME W H COLOUR", "font ...", "bundle NAME N*WxH:COLOUR ..." */
    static void writeImages() throws IOException {
        for (String[] f : lines("images.txt")) {
            if (f[0].equals("png")) {
                // TYPE_INT_RGB has no alpha, so the PNG is an opaque block filled with the single
                // COLOUR.
                BufferedImage image = new BufferedImage(Integer.parseInt(f[2]), Integer.parseInt(f[3]), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < image.getHeight(); y++)
                    for (int x = 0; x < image.getWidth(); x++)
                        image.setRGB(x, y, colour(f[4]));
                ImageIO.write(image, "png", out.resolve(f[1]).toFile());
            } else if (f[0].equals("font")) {
                // "font NAME HEIGHT SPACE SPACING GAP WxH:COLOUR x5": loadResources reads the metrics,
                // a palette, the four arrows and the name-entry cursor; no glyphs follow
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bytes);
                // A zero char comes first, then HEIGHT, SPACE, SPACING and GAP as one byte each.
                o.writeChar(0);
                for (int i = 2; i < 6; i++)
                    o.writeByte(Integer.parseInt(f[i]));
                // A false flag and a palette of five colours follow, taken from the five
                // WxH:COLOUR fields in field order.
                o.writeBoolean(false);
                o.writeByte(5);
                for (int i = 6; i < 11; i++)
                    writeRgb(o, colour(f[i].split(":")[1]));
                // Each of the five images is W and H as single bytes (only the low byte is kept
                // above 255), then W*H pixels set to its own palette index 0 to 4. Image k is
                // therefore a solid block of the k-th colour.
                for (int i = 6; i < 11; i++) {
                    String[] size = f[i].split(":")[0].split("x");
                    int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
                    o.writeByte(w);
                    o.writeByte(h);
                    byte[] pixels = new byte[w * h];
                    Arrays.fill(pixels, (byte) (i - 6));
                    o.write(pixels);
                }
                write(f[1], bytes.toByteArray());
            } else if (f[0].equals("raw")) {
                // readBytes: an int length, then the raw image as loadImageBundle builds it
                int w = Integer.parseInt(f[2]), h = Integer.parseInt(f[3]);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(raw);
                // The inner record is a short, width and height as shorts, two single bytes, one
                // RGB colour, then w*h zero bytes.
                o.writeShort(6 + 3);
                o.writeShort(w);
                o.writeShort(h);
                o.writeByte(67);
                o.writeByte(1);
                writeRgb(o, colour(f[4]));
                o.write(new byte[w * h]);
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                // The outer file is the inner record's length as an int followed by the record; a
                // 2x2 image gives 2+2+2+1+1+3+4 = 15.
                new DataOutputStream(file).writeInt(raw.size());
                file.write(raw.toByteArray());
                write(f[1], file.toByteArray());
            } else {
                // Any kind other than png, font or raw is handled as a bundle, and each entry
                // built here holds exactly one colour, so bundle writes it as a still image.
                List<int[]> entries = new ArrayList<>(); // {w, h, colours...}: one frame, or an animation
                for (int i = 2; i < f.length; i++) {
                    // "3*8x8:FF0000" splits into {3, 8x8:FF0000} and adds three 8x8 entries;
                    // "8x8:FF0000" has no * and adds one.
                    String[] countRest = f[i].split("\\*");
                    String[] sizeColour = countRest[countRest.length - 1].split(":");
                    String[] size = sizeColour[0].split("x");
                    int count = countRest.length > 1 ? Integer.parseInt(countRest[0]) : 1;
                    for (int n = 0; n < count; n++)
                        entries.add(new int[] { Integer.parseInt(size[0]), Integer.parseInt(size[1]), colour(sizeColour[1]) });
                }
                write(f[1], bundle(entries));
            }
        }
        // Tile entries follow image-id order, each a tileWidth square with one frame per colour.
        // An id with three colours becomes an animated entry of three 12x12 frames.
        List<int[]> tiles = new ArrayList<>();
        for (int[] colours : tileColours) {
            int[] entry = new int[2 + colours.length];
            entry[0] = tileWidth;
            entry[1] = tileWidth;
            System.arraycopy(colours, 0, entry, 2, colours.length);
            tiles.add(entry);
        }
        write("tiles.bsw", bundle(tiles));
    }

    /**
     * Writes the low three bytes of rgb as red, green, blue, because writeByte keeps only the low
     * eight bits of each shift: 0x12345678 writes 34 56 78.
     */
    static void writeRgb(DataOutputStream o, int rgb) throws IOException {
        o.writeByte(rgb >> 16);
        o.writeByte(rgb >> 8);
        o.writeByte(rgb);
    }

    /**
     * The layout LevelCanvas.loadImageBundle reads: count, transparency flag, palette, then each
     * entry as kind 0 (one image, no variants) or kind 1 (frames, then an animation value).
     */
    static byte[] bundle(List<int[]> entries) throws IOException {
        // Each distinct colour is listed once, in first-seen order, and pixel bytes are indices
        // into this list. Both the count byte and the indices hold only up to 255.
        List<Integer> palette = new ArrayList<>();
        for (int[] e : entries)
            for (int i = 2; i < e.length; i++)
                if (!palette.contains(e[i]))
                    palette.add(e[i]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Entry count as a two-byte char, then a false transparency flag, the palette size and the
        // palette itself.
        o.writeChar(entries.size());
        o.writeBoolean(false);
        o.writeByte(palette.size());
        for (int rgb : palette)
            writeRgb(o, rgb);
        for (int[] e : entries) {
            // An entry with more than one colour is an animation, written as kind 1 plus a frame
            // count; {12, 12, a, b, c} gives 3 frames.
            boolean animated = e.length > 3;
            o.writeByte(animated ? 1 : 0);
            if (animated)
                o.writeByte(e.length - 2);
            // Every frame repeats width and height as chars, then fills w*h pixels with its
            // colour's palette index.
            for (int i = 2; i < e.length; i++) {
                o.writeChar(e[0]);
                o.writeChar(e[1]);
                byte[] pixels = new byte[e[0] * e[1]];
                Arrays.fill(pixels, (byte) palette.indexOf(e[i]));
                o.write(pixels);
            }
            // Kind 1 ends with a zero char as its animation value, and kind 0 ends with one zero
            // byte.
            if (animated)
                o.writeChar(0);
            else
                o.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /**
     * The layout LevelCanvas.loadConfig reads. Animated tile images (several colours in
     * tiles.txt) loop over their frames.
     */
    static void writeConfig() throws IOException {
        List<String[]> rows = lines("config.txt");
        List<String[]> probes = new ArrayList<>(), rules = new ArrayList<>(), table = new ArrayList<>();
        // Rows whose first word is probe or rule go to their own lists; every other row, whatever
        // its first word, is a table row.
        for (String[] f : rows)
            (f[0].equals("probe") ? probes : f[0].equals("rule") ? rules : table).add(f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // Only images with more than one colour are listed, each as its id, a zero byte and its
        // last frame index, so three colours give 2.
        List<Integer> animated = new ArrayList<>();
        for (int i = 0; i < tileColours.size(); i++)
            if (tileColours.get(i).length > 1)
                animated.add(i);
        o.writeChar(animated.size());
        for (int image : animated) {
            o.writeByte(image);
            o.writeByte(0);
            o.writeByte(tileColours.get(image).length - 1);
        }
        // Probe count as a byte, then each probe's two numbers as chars.
        o.writeByte(probes.size());
        for (String[] p : probes) {
            o.writeChar(Integer.parseInt(p[1]));
            o.writeChar(Integer.parseInt(p[2]));
        }
        List<String> ruleNames = new ArrayList<>();
        o.writeChar(rules.size());
        // Rule names are kept in file order so table rows can refer to them by index. Each rule
        // writes its first number plus 18 as a char and its second as an int.
        for (String[] r : rules) {
            ruleNames.add(r[1]);
            o.writeChar(Integer.parseInt(r[2]) + 18);
            o.writeInt(Integer.parseInt(r[3]));
        }
        // "on CHAR RULE PROBE..." -> one entry per probe
        List<int[]> entries = new ArrayList<>();
        // Each table entry is three chars: the tile type from the character's legend entry, the
        // probe value and the rule index. "on X hit 0 2" gives two entries that differ only in the
        // probe. An unknown rule name gives -1, stored as 0xFFFF.
        for (String[] t : table)
            for (int i = 3; i < t.length; i++)
                entries.add(new int[] { legend.get(t[1].charAt(0))[0], Integer.parseInt(t[i]), ruleNames.indexOf(t[2]) });
        o.writeChar(entries.size());
        for (int[] e : entries)
            for (int v : e)
                o.writeChar(v);
        write("config.dat", bytes.toByteArray());
    }

    /** The layout LevelCanvas.loadLevel reads */
    static void writeLevel(int number) throws IOException {
        List<String[]> rows = lines("level" + number + ".txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        List<String> map = new ArrayList<>();
        List<String[]> paths = new ArrayList<>(), objects = new ArrayList<>(), enemies = new ArrayList<>();
        int underwater = 0, spawnColumn = 0, spawnRow = 0;
        for (String[] f : rows) {
            // Any other first word aborts with an IOException naming the level and the word; for a
            // repeated underwater or spawn line the last value wins.
            switch (f[0]) {
                case "underwater": underwater = Integer.parseInt(f[1]); break;
                case "spawn": spawnColumn = Integer.parseInt(f[1]); spawnRow = Integer.parseInt(f[2]); break;
                case "row": map.add(f[1]); break;
                case "path": paths.add(f); break;
                case "object": objects.add(f); break;
                case "enemy": enemies.add(f); break;
                default: throw new IOException("level" + number + ": unknown line " + f[0]);
            }
        }
        // Header: two zero bytes, the underwater byte, a 1, then the ints 0, spawn column, spawn
        // row and 0.
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(underwater);
        o.writeByte(1);
        o.writeInt(0);
        o.writeInt(spawnColumn);
        o.writeInt(spawnRow);
        o.writeInt(0);
        // The grid size comes from the row count and the length of the first row, so every row
        // must be as long as the first.
        o.writeShort(map.size());
        o.writeShort(map.get(0).length());
        for (String row : map)
            for (char c : row.toCharArray()) {
                // Each cell takes ten bytes: tile type, image id and two zero ints.
                int[] tile = legend.get(c);
                if (tile == null)
                    throw new IOException("level" + number + ": no tile for '" + c + "'");
                o.writeByte(tile[0]);
                o.writeByte(tile[1]);
                o.writeInt(0);
                o.writeInt(0);
            }
        // "path SPEED X Y DX DY [X Y DX DY ...]": SPEED is the stored step divisor times 15
        o.writeByte(paths.size());
        for (String[] p : paths) {
            // The point count is the number of values after SPEED divided by 4. "path 2 0 0 1t 0"
            // stores one point, speed 30, then the ints 0, 0, 1024, 0.
            o.writeShort((p.length - 2) / 4);
            o.writeShort(Integer.parseInt(p[1]) * 15);
            for (int i = 2; i < p.length; i++)
                o.writeInt(number(p[i]));
        }
        // "object PATH IMAGE DIRECTION START"
        o.writeShort(objects.size());
        for (String[] b : objects) {
            // Five bytes (path, a zero, image, direction, start), then two zero ints.
            o.writeByte(Integer.parseInt(b[1]));
            o.writeByte(0);
            o.writeByte(Integer.parseInt(b[2]));
            o.writeByte(Integer.parseInt(b[3]));
            o.writeByte(Integer.parseInt(b[4]));
            o.writeInt(0);
            o.writeInt(0);
        }
        // "enemy TYPE values...": types 0-2 read x, y, a direction byte, then two ints; others ints
        o.writeByte(enemies.size());
        for (String[] e : enemies) {
            int type = Integer.parseInt(e[1]);
            o.writeByte(type);
            // For types 0 to 2 only the value at index 4 is a byte. "enemy 1 3t 2t 1 5 6" writes
            // byte 1, the ints 3072 and 2048, byte 1, then the ints 5 and 6.
            for (int i = 2; i < e.length; i++)
                if (type <= 2 && i == 4)
                    o.writeByte(number(e[i]));
                else
                    o.writeInt(number(e[i]));
        }
        write("level" + number + ".map", bytes.toByteArray());
    }

    /** locales.txt: "NAME CODE" per line; lang.CODE.txt: the strings of one locale, in file order */
    static void writeLanguages() throws IOException {
        // The first locale's strings go to "lang" and the others to lang1, lang2 and so on. mlang
        // lists each locale's name and code in modified UTF-8.
        List<String[]> locales = lines("locales.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // The locale count is a single byte.
        o.writeByte(locales.size());
        for (int i = 0; i < locales.size(); i++) {
            o.writeUTF(locales.get(i)[0]);
            o.writeUTF(locales.get(i)[1]);
            write(i == 0 ? "lang" : "lang" + i, language(locales.get(i)[1]));
        }
        write("mlang", bytes.toByteArray());
    }

    /** The layout TopScoreMidlet.loadStrings reads; "KEY=TEXT" lines, \n in TEXT is a line break */
    static byte[] language(String code) throws IOException {
        // A line needs a non-empty key before its first =, and the text after that keeps any
        // further = signs. A later line with the same key overwrites the earlier one, and the two
        // characters backslash n become a newline.
        Map<String, String> text = new LinkedHashMap<>();
        for (String line : Files.readAllLines(data.resolve("lang." + code + ".txt"), StandardCharsets.UTF_8))
            if (line.indexOf('=') > 0 && !line.startsWith("//"))
                text.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1).replace("\\n", "\n"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(0);
        // Exactly 42 numbered strings, string.0 to string.41, are written; a missing key is
        // written as an empty string.
        o.writeByte(42);
        for (int i = 0; i < 42; i++)
            o.writeUTF(text.getOrDefault("string." + i, ""));
        // Three zero bytes and an empty string follow, then the difficulty names, the about text
        // and another empty string, before the help and message lists.
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(0);
        o.writeUTF("");
        writeList(o, text, "difficulty.", false);
        // about has no default, so a language file without it makes writeUTF throw
        // NullPointerException.
        o.writeUTF(text.get("about"));
        o.writeUTF("");
        writeList(o, text, "help.", false);
        writeList(o, text, "message.", true);
        return bytes.toByteArray();
    }

    /**
     * Counts consecutive keys prefix0, prefix1 and so on, stopping at the first gap, so help.0,
     * help.1 and help.3 write two entries. The count is a single byte, and with withByte a zero
     * byte comes before each string.
     */
    static void writeList(DataOutputStream o, Map<String, String> text, String prefix, boolean withByte) throws IOException {
        int count = 0;
        while (text.containsKey(prefix + count))
            count++;
        o.writeByte(count);
        for (int i = 0; i < count; i++) {
            if (withByte)
                o.writeByte(0);
            o.writeUTF(text.get(prefix + i));
        }
    }
}
