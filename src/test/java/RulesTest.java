/*
 * Drives static helpers of the canvas and MIDlet inside the emulator that Phone starts, so every
 * test works on the live classes rather than copies. Images are built by hand in the raw layout,
 * then decoded, brightened, darkened or transformed, and read back pixel by pixel. Further tests
 * pin the text wrapping and glyph drawing, ten-bit fixed point, rectangle overlap, record store
 * handling, menu item lists, and cheat key matching.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: image decoding, text layout, fixed point, records, key sequences. */
public class RulesTest extends Phone {

    @BeforeClass
    public static void phone() throws Exception {
        // Runs once per class; the game must be past the language list so that midlet.strings is
        // set.
        startInMainMenu();
    }

    /** A raw image as loadImageBundle builds it: header length, size, flags, palette, pixels. */
    static byte[] raw(int width, int height, int flags, int[] palette, int[] pixels) {
        // Eight header bytes, three bytes per palette entry, one byte per pixel; with three
        // entries raw[1] is 15 and the pixels start at byte 17.
        byte[] raw = new byte[8 + palette.length * 3 + pixels.length];
        raw[1] = (byte) (6 + palette.length * 3);
        raw[3] = (byte) width;
        raw[5] = (byte) height;
        raw[6] = (byte) flags;
        raw[7] = (byte) palette.length;
        for (int i = 0; i < palette.length; i++) {
            // Each entry is stored as red, green, blue bytes, taken from high to low.
            raw[8 + i * 3] = (byte) (palette[i] >> 16);
            raw[9 + i * 3] = (byte) (palette[i] >> 8);
            raw[10 + i * 3] = (byte) palette[i];
        }
        for (int i = 0; i < pixels.length; i++)
            raw[8 + palette.length * 3 + i] = (byte) pixels[i];
        return raw;
    }

    static int[] rgb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // A scan length equal to the width gives a row-major array, index y * width + x.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void pngEncoderDecodesToThePalettePixels() {
        int[] palette = { 0xFF0000, 0x0000FF, 0x00FF00 };
        Image image = BaseCanvas.decodeImage(raw(3, 2, 67, palette, new int[] { 0, 1, 2, 2, 1, 0 }));
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // Each pixel must come back as its palette colour with alpha 0xFF.
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFF00FF00, 0xFF0000FF, 0xFFFF0000 }, rgb(image));

        // Flags -61 differ from 67 only in the top bit, and with them palette entry 0 must decode
        // with zero alpha.
        int[] transparent = rgb(BaseCanvas.decodeImage(raw(2, 1, -61, palette, new int[] { 0, 1 })));
        assertEquals("palette entry 0 is transparent", 0, transparent[0] >>> 24);
        assertEquals(0xFF0000FF, transparent[1]);

        // The expected numbers fit a percentage scale with clamping: 0xC86432 is 200, 100, 50, so
        // +50 gives 300 clamped to 255 and 150, and -50 gives red 100; bytes 8 and 9 are the red
        // and green of the only entry.
        byte[] bright = BaseCanvas.adjustBrightness(raw(1, 1, 67, new int[] { 0xC86432 }, new int[1]), 50);
        assertEquals(255, bright[8] & 255);
        assertEquals(150, bright[9] & 255);
        byte[] dark = BaseCanvas.adjustBrightness(raw(1, 1, 67, new int[] { 0xC86432 }, new int[1]), -50);
        assertEquals(100, dark[8] & 255);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndSplitsLongWords() {
        // The exact width of the whole string keeps it on one line, while one pixel less forces
        // the break at the space; an existing newline survives.
        int width = canvas.measureText("aaa bbb");
        assertEquals("aaa bbb", canvas.wrapText("aaa bbb", width));
        assertEquals("aaa\nbbb", canvas.wrapText("aaa bbb", width - 1));
        assertEquals("one\ntwo", canvas.wrapText("one\ntwo", 1000));

        String word = "abcdefghijklmnop";
        int narrow = canvas.measureText("abcdef");
        // With breakWords off a word too long for the width is split with a hyphen; with it on the
        // pieces are joined plainly and each one must fit the width.
        canvas.breakWords = false;
        String dashed = canvas.wrapText(word, narrow);
        canvas.breakWords = true;
        String broken = canvas.wrapText(word, narrow);
        assertTrue(dashed, dashed.indexOf("-\n") > 0);
        assertEquals(word, dashed.replace("-\n", "").replace("\n", ""));
        assertEquals(word, broken.replace("\n", ""));
        for (String line : broken.split("\n"))
            assertTrue(line, canvas.measureText(line) <= narrow);
    }

    @Test
    public void glyphTextStartsALineWithSpaces() {
        Image glyph = Image.createImage(3, 5);
        // Every character code below SPACE_CHAR maps to the same blank glyph, which MIDP fills
        // white.
        Image[] glyphs = new Image[BaseCanvas.SPACE_CHAR];
        java.util.Arrays.fill(glyphs, glyph);
        Image screen = Image.createImage(60, 60);
        Graphics graphics = screen.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 60, 60);
        // Forces drawing with glyph images; the finally restores the fallback font for the other
        // tests.
        midlet.fallbackFont = false;
        try {
            canvas.drawText(graphics, "a" + BaseCanvas.NEWLINE_CHAR + BaseCanvas.SPACE_CHAR + "a", glyphs, 0, 0, Graphics.TOP | Graphics.LEFT);
        } finally {
            midlet.fallbackFont = true;
        }
        int[] pixel = new int[1];
        // The pixel just inside the second line, one space width in, must be white, so a leading
        // space advanced x and was not dropped.
        screen.getRGB(pixel, 0, 1, midlet.spaceWidth + 1, midlet.lineHeight + midlet.lineGap + 1, 1, 1);
        assertEquals("the glyph after the space on the second line", 0xFFFFFFFF, pixel[0]);
    }

    static int[] transformed(int[] ops) {
        // A 3 by 2 image with pixels 1 to 6; the result holds width, height, then the six pixels
        // row by row.
        byte[] image = LevelCanvas.transformImage(raw(3, 2, 67, new int[0], new int[] { 1, 2, 3, 4, 5, 6 }), ops);
        int[] result = new int[2 + 6];
        result[0] = image[3];
        result[1] = image[5];
        for (int i = 0; i < 6; i++)
            result[2 + i] = image[8 + i];
        return result;
    }

    @Test
    public void transformImageFlipsRotatesAndReverses() {
        assertArrayEquals(new int[] { 3, 2, 3, 2, 1, 6, 5, 4 }, transformed(new int[] { 1 }));
        assertArrayEquals(new int[] { 3, 2, 4, 5, 6, 1, 2, 3 }, transformed(new int[] { 2 }));
        // Rows 1 2 3 and 4 5 6 turn clockwise into the 2 by 3 rows 4 1, 5 2, 6 3.
        assertArrayEquals("clockwise", new int[] { 2, 3, 4, 1, 5, 2, 6, 3 }, transformed(new int[] { 4 }));
        assertArrayEquals("anticlockwise", new int[] { 2, 3, 3, 6, 2, 5, 1, 4 }, transformed(new int[] { 16 }));
        assertArrayEquals(new int[] { 3, 2, 6, 5, 4, 3, 2, 1 }, transformed(new int[] { 8 }));
        assertArrayEquals("each operation works on the last one's result", new int[] { 3, 2, 6, 5, 4, 3, 2, 1 }, transformed(new int[] { 1, 2 }));
    }

    @Test
    public void fixedPointKeepsSignsAndTenFractionBits() {
        // 1024 stands for 1.0, so this is 3.0 times -2.0 giving -6.0; below, -3.0 / 2.0 is -1.5,
        // and sqrt(2.0) is about 1.4142 * 1024 = 1448.
        assertEquals(-6144, LevelCanvas.fixedMul(3072, -2048));
        assertEquals(6144, LevelCanvas.fixedMul(-3072, -2048));
        assertEquals(-1536, LevelCanvas.fixedDiv(-3072, 2048));
        assertEquals(2048, LevelCanvas.fixedSqrt(4096));
        assertEquals(0, LevelCanvas.fixedSqrt(0));
        assertTrue(Math.abs(LevelCanvas.fixedSqrt(2048) - 1448) <= 1);
        // A second rectangle starting at 10 must overlap one from 0 of width 10, and one starting
        // at 11 must not, so a shared edge coordinate counts.
        assertTrue(LevelCanvas.rectsOverlap(0, 0, 10, 10, 10, 10, 5, 5));
        assertTrue(!LevelCanvas.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
    }

    @Test
    public void recordsKeepOneRecordAndDropADamagedStore() throws Exception {
        assertTrue(midlet.saveRecord("t", new byte[] { 1, 2 }));
        // A second save to the same store replaces the first, so only the last bytes load.
        assertTrue(midlet.saveRecord("t", new byte[] { 3 }));
        assertArrayEquals(new byte[] { 3 }, midlet.loadRecord("t"));
        // An empty store has no record 1; loading it must yield null and delete the store.
        javax.microedition.rms.RecordStore.openRecordStore("u", true).closeRecordStore();
        assertNull("no record 1", midlet.loadRecord("u"));
        assertEquals("the damaged store is gone", 0,
                java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).indexOf("u") + 1);
        assertNull(midlet.loadRecord("missing"));
    }

    @Test
    public void menuListsInsertAndRemoveItems() {
        String[] items = { "a", "b" };
        // Both calls start from the same items, so insertItem must leave its argument unchanged;
        // removing an absent label returns the very same array.
        assertArrayEquals(new String[] { "a", "b", "c" }, midlet.insertItem(items, "c", 2));
        assertArrayEquals(new String[] { "c", "a", "b" }, midlet.insertItem(items, "c", 0));
        assertArrayEquals(new String[] { "b" }, midlet.removeItem(items, "a"));
        assertSame(items, midlet.removeItem(items, "x"));
    }

    @Test
    public void keySequencesMapLettersToKeypadDigitsAndMatchAfterOtherKeys() throws Exception {
        canvas.cheatEnabled = false;
        int before = canvas.cheatSequences.length;
        canvas.addKeyPattern("adgjmpwz*#0");
        // Letters become the key codes of their keypad digits, w and z both giving 57, while star,
        // hash and zero keep their own codes.
        assertArrayEquals(new int[] { 50, 51, 52, 53, 54, 55, 57, 57, 42, 35, 48 }, canvas.cheatSequences[before]);
        canvas.cheatSequences = new int[][] { { 49, 50, 51 } };
        canvas.cheatBuffer = new int[3];
        canvas.cheatIndex = 0;
        canvas.cheatEnabled = true;
        // The game is paused so that the test can see the match resume it.
        midlet.setPaused(true, false);
        // Key 57 is not in the sequence and gives -1; 49, 50, 51 then complete sequence 0 despite
        // that earlier key.
        assertEquals(-1, canvas.trackKey(57));
        assertEquals(-1, canvas.trackKey(49));
        assertEquals(-1, canvas.trackKey(50));
        assertEquals(0, canvas.trackKey(51));
        assertTrue("a match resumes the game", !canvas.paused);
    }
}
