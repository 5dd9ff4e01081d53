/*
 * Walks the MIDlet's menus in test-name order, as a user meets them: start and language choice,
 * moving the selection, top scores, help pages, toggles, language switch and exit. Each test
 * begins on the screen the previous one left. g_ checks that the settings record written on exit
 * is read back by loadResources.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet's menus, one job a test, in the order a user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

    @Test
    public void a_startLoadsShowsTheIntroAndAsksForTheLanguage() throws Exception {
        start();
        waitFor("the loading screen", new Check() {
            public boolean holds() {
                return canvas.screenKind == 12 && body() != null;
            }
        });
        // The gauge is kept so that, once the intro shows, loading can be checked to have reached
        // 100.
        final Gauge gauge = (Gauge) body()[0];
        waitFor("the intro", new Check() {
            public boolean holds() {
                return canvas.screenKind == 1;
            }
        });
        assertEquals(100, gauge.getValue());
        // Samples row 85 of a 128x160 image: at 80 the pixel at x 120 must stay white, and at 100
        // the pixel at x 125 must be filled.
        Image bar = Image.createImage(128, 160);
        int[] row = new int[128];
        midlet.paintProgress(bar.getGraphics(), 80);
        bar.getRGB(row, 0, 128, 0, 85, 128, 1);
        assertEquals("80 leaves the end of the bar empty", 0xFFFFFFFF, row[120]);
        midlet.paintProgress(bar.getGraphics(), 100);
        bar.getRGB(row, 0, 128, 0, 85, 128, 1);
        assertTrue("100 fills it", row[125] != 0xFFFFFFFF);
        key(FIRE);
        waitForMenu("English");
        assertArrayEquals(new String[] { "English", "Deutsch" }, items());
        key(LEFT_SOFT);
        waitForMenu("New game");
        assertArrayEquals(new String[] { "New game", "Sound: on", "Vibration: on", "Top scores", "Help", "About", "Language", "Exit" }, items());
    }

    @Test
    public void b_mainMenuMovesTheSelectionAndOpensTheEntry() throws Exception {
        assertEquals(0, selected());
        // UP on the first item keeps 0, so the selection does not wrap.
        key(UP);
        assertEquals(0, selected());
        key(DOWN);
        key(DOWN);
        assertEquals(2, selected());
        key(UP);
        assertEquals(1, selected());
        // The entry screen, kind 10, shows the title in body()[1] and the text in body()[2].
        choose("About");
        waitForKind(10);
        assertEquals("About", body()[1]);
        assertEquals(midlet.aboutText, body()[2]);
        key(RIGHT_SOFT);
        waitForMenu("About");
    }

    @Test
    public void c_topScoresAndBack() throws Exception {
        choose("Top scores");
        waitForKind(3);
        assertEquals("Top scores", body()[1]);
        assertEquals(midlet.scores.length, midlet.scoreNames.length);
        assertTrue(midlet.scores.length > 0);
        key(RIGHT_SOFT);
        waitForMenu("Top scores");
    }

    @Test
    public void d_helpPagesAndAbout() throws Exception {
        choose("Help");
        waitForKind(10);
        assertEquals(midlet.pages[0], body()[2]);
        // body()[3] holds the soft-key labels; this one reads Next on the first page and Done on
        // the last. LEFT_SOFT moves forward, RIGHT_SOFT moves back, and LEFT_SOFT on the last page
        // returns to the menu.
        assertEquals("Next", ((Object[][]) body()[3])[1][0]);
        key(LEFT_SOFT);
        waitForKind(10);
        waitFor("the second help page", new Check() {
            public boolean holds() {
                return midlet.pages[1].equals(body()[2]);
            }
        });
        waitForSlideIn();
        assertEquals("Done", ((Object[][]) body()[3])[1][0]);
        key(RIGHT_SOFT);
        waitFor("the first help page again", new Check() {
            public boolean holds() {
                return canvas.animating && midlet.pages[0].equals(body()[2]);
            }
        });
        waitForSlideIn();
        key(LEFT_SOFT);
        waitFor("the last help page", new Check() {
            public boolean holds() {
                return canvas.animating && midlet.pages[1].equals(body()[2]);
            }
        });
        waitForSlideIn();
        key(LEFT_SOFT);
        waitForMenu("Help");
    }

    @Test
    public void e_soundAndVibrationToggles() throws Exception {
        assertTrue(canvas.soundEnabled);
        // Each toggle flips the canvas flag and relabels the item in both the main and the in-game
        // menus.
        choose("Sound: on");
        assertFalse(canvas.soundEnabled);
        assertTrue(Arrays.asList(items()).contains("Sound: off"));
        assertTrue(Arrays.asList(midlet.gameMenuItems).contains("Sound: off"));
        choose("Vibration: on");
        assertFalse(canvas.vibrationEnabled);
        assertTrue(Arrays.asList(midlet.gameMenuItems).contains("Vibration: off"));
        choose("Vibration: off");
        assertTrue(canvas.vibrationEnabled);
        assertTrue(Arrays.asList(items()).contains("Vibration: on"));
    }

    @Test
    public void f_otherLanguageReloadsEveryString() throws Exception {
        choose("Language");
        waitForMenu("Deutsch");
        choose("Deutsch");
        waitForMenu("Neues Spiel");
        // Choosing Deutsch replaces every string set: the midlet's strings, difficulty names,
        // about text, help pages and the canvas messages.
        assertEquals("Zurück", midlet.strings[0]);
        assertEquals("Schwer", midlet.difficultyNames[2]);
        assertTrue(midlet.aboutText.startsWith("IBP2\nEin"));
        assertTrue(midlet.pages[1].startsWith("Sammle"));
        assertEquals("Angehalten", canvas.messages[1]);
        assertTrue(Arrays.asList(items()).contains("Ton: aus"));
    }

    @Test
    public void g_exitSavesTheSettingsAndANewStartReadsThemBack() throws Exception {
        // Values are set directly before Beenden, the German exit entry, so record d must carry
        // them.
        midlet.difficulty = 2;
        midlet.scores[0] = 1234;
        midlet.scoreNames[0] = "ZED";
        choose("Beenden");
        byte[] saved = midlet.loadRecord("d");
        assertNotNull(saved);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        // Record d as read here: language index, difficulty, sound flag, vibration flag and score
        // count, then the first score as an int and its name.
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(midlet.scores.length, in.readByte());
        assertEquals(1234, in.readInt());
        assertEquals("ZED", in.readUTF());

        // Fields are reset to other values, so loadResources must restore each one from the
        // record.
        midlet.languageIndex = 0;
        midlet.difficulty = 0;
        canvas.soundEnabled = true;
        midlet.scores = null;
        midlet.loadResources(new Gauge("", false, 100, 0));
        assertEquals(1, midlet.languageIndex);
        assertEquals(2, midlet.difficulty);
        assertFalse(canvas.soundEnabled);
        assertEquals("Neues Spiel", midlet.strings[15]);
        assertEquals(1234, midlet.scores[0]);
        assertEquals("ZED", midlet.scoreNames[0]);
    }
}
