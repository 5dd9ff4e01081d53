/*
 * Drives the game on its first level through helpers inherited from Phone, which reach the canvas,
 * the midlet, the player array and fields by name. Tests run in name order, so d_ runs before e_,
 * and all of them share one game: a_ starts it and the later tests reuse its state. Positions are
 * world units of 1024 per tile; from the checks, p[0] and p[1] are x and y, p[4] is power, p[5]
 * lives, p[6] score and p[11] ammo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level game on level 1 (level0.map), one job a test. The game thread is stopped where a test
 * needs exact ticks; the test then runs the game's own tick.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Phone {

    /**
     * Opens the in-game menu, picks the entry labelled with string 20, then waits until the main
     * menu shows string 15.
     */
    static void toMainMenu() throws Exception {
        key(LEFT_SOFT);
        choose(midlet.strings[20]);
        waitForMenu(midlet.strings[15]);
    }

    /**
     * Holds FIRE for exactly one tick so that each call fires once.
     */
    static void fire() {
        canvas.keyPressed(FIRE);
        tick(1);
        canvas.keyReleased(FIRE);
    }

    @Test
    public void a_newGameOnEachDifficulty() throws Exception {
        startInMainMenu();
        // Expected starting power for difficulties 0, 1 and 2. Power and maxPower must both match
        // it, and every game must start on level 0 with 3 lives.
        int[] power = { 10, 5, 3 };
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            newGame(difficulty);
            assertEquals(0, get("levelNumber"));
            assertEquals(power[difficulty], player()[4]);
            assertEquals(power[difficulty], get("maxPower"));
            assertEquals(3, player()[5]);
            // The hardest game is left open so the next tests continue in it.
            if (difficulty < 2)
                toMainMenu();
        }
        stopGame();
    }

    @Test
    public void b_walkJumpWallsSlopesAndPlatforms() throws Exception {
        int[] p = player();
        place(2, 10);
        tick(1);
        // Row 10 stands at y = 10 * 1024 = 10240.
        assertEquals(10240, p[1]);
        canvas.keyPressed(LEFT);
        tick(20);
        // The walk left ends at x 1024, one tile from the edge.
        assertEquals("a wall stops the walk", 1024, p[0]);
        canvas.keyReleased(LEFT);
        canvas.keyPressed(UP);
        tick(3);
        assertTrue("jumping", p[1] < 9000);
        canvas.keyReleased(UP);
        tick(30);
        assertEquals("landed", 10240, p[1]);

        place(15, 10);
        canvas.keyPressed(RIGHT);
        // Stops as soon as x reaches 18432 (18 tiles), or after 40 ticks.
        for (int i = 0; i < 40 && p[0] < 18432; i++)
            tick(1);
        canvas.keyReleased(RIGHT);
        p[2] = 0;
        tick(3);
        assertEquals("up the slope and on the block", 9216, p[1]);

        place(12, 10);
        canvas.keyPressed(UP);
        tick(1);
        canvas.keyReleased(UP);
        tick(30);
        assertEquals("on the one-way platform", 8192, p[1]);

        int[] platform = ((int[][]) get("objects"))[0];
        p[0] = platform[0];
        // Starts 200 units above standing height (platform y minus 2048), so the three ticks must
        // drop the player onto the platform.
        p[1] = platform[1] - 2048 - 200;
        tick(3);
        assertEquals("stands on the moving platform", platform[1] - 2048, p[1]);
        // If the offset to the platform holds for 10 ticks, the player is being carried.
        int offset = p[0] - platform[0];
        tick(10);
        assertEquals("carried", offset, p[0] - platform[0]);
    }

    @Test
    public void c_pickUps() throws Exception {
        int[] p = player();
        // Power 1 and ammo 7 leave room to see each pick-up: ammo is capped at 9, power rises by
        // one and lives by one.
        p[4] = 1;
        p[11] = 7;
        int score = p[6], lives = p[5];
        putTile(5, 11, 7, 6);
        putTile(6, 11, 8, 7);
        putTile(7, 11, 9, 8);
        putTile(8, 11, 10, 9);
        place(4, 10);
        canvas.keyPressed(RIGHT);
        tick(20);
        canvas.keyReleased(RIGHT);
        assertEquals("ammo +5, at most 9", 9, p[11]);
        assertEquals(score + 5 * 3, p[6]);
        assertEquals(2, p[4]);
        assertEquals(lives + 1, p[5]);
        p[4] = 3;
        place(11, 10);
        putTile(12, 11, 9, 8);
        canvas.keyPressed(RIGHT);
        tick(10);
        canvas.keyReleased(RIGHT);
        // tileGrid holds four bytes per cell in row-major order, so cell (12, 11) starts at (11 *
        // levelCols + 12) * 4; zero there means the pick-up was taken.
        assertEquals("picked up", 0, ((byte[]) get("tileGrid"))[(11 * (Integer) get("levelCols") + 12) * 4]);
        // a_ left the game on the hardest difficulty, where maxPower is 3, so the pick-up cannot
        // raise power.
        assertEquals("power stays at the maximum", 3, p[4]);
    }

    @Test
    public void e_shooting() throws Exception {
        int[] p = player();
        place(8, 10);
        p[11] = 3;
        canvas.keyPressed(LEFT);
        tick(1);
        canvas.keyReleased(LEFT);
        fire();
        assertEquals(2, p[11]);
        assertNotNull("the shot flies", sprites(6));
        tick(10);
        assertNull("the wall stops it", sprites(6));

        int[] enemy = sprites(1).colors;
        // The first enemy is moved to 26 tiles. The two shots must then bring enemy[8] to 9, which
        // the test reads as killed, and add 300 to the score.
        enemy[0] = 26 * 1024;
        enemy[4] = 0;
        place(22, 10);
        canvas.keyPressed(RIGHT);
        tick(1);
        canvas.keyReleased(RIGHT);
        int score = p[6];
        tick(1);
        fire();
        tick(3);
        fire();
        tick(3);
        assertEquals("killed", 9, enemy[8]);
        assertEquals(score + 100 * 3, p[6]);

        p[11] = 0;
        set("secondCount", 0);
        // With no ammo and secondCount reset, 46 ticks must refill exactly one shot.
        tick(15 * 3 + 1);
        assertEquals("one shot refills", 1, p[11]);
    }

    @Test
    public void d_harmCostsPowerThenALife() throws Exception {
        int[] p = player();
        int[] enemy = sprites(1).colors;
        place(20, 10);
        tick(1);
        p[4] = 3;
        // Puts the player 1000 units left of the enemy so they touch on the next tick.
        p[0] = enemy[0] - 1000;
        tick(1);
        assertEquals("enemy contact", 2, p[4]);
        assertTrue((Boolean) get("blinking"));
        assertTrue("knocked up", p[3] < 0);
        place(10, 10);
        tick(15);
        assertFalse((Boolean) get("blinking"));

        p[4] = 3;
        p[5] = 2;
        putTile(5, 12, 11, 10);
        place(5, 10);
        tick(2);
        assertEquals("spikes", 2, p[4]);
        assertTrue((Boolean) get("blinking"));
        assertTrue("knocked up", p[3] < 0);
        tick(40);
        putTile(5, 12, 1, 0);
        assertFalse((Boolean) get("blinking"));

        p[4] = 1;
        // The tile under the player is swapped for one that costs the last point of power, then
        // put back so the respawn is not hurt again.
        putTile(14, 12, 14, 13);
        place(14, 10);
        tick(1);
        // State 1 follows a lost life. 31 ticks later the player must be back at x 2048 in state
        // 0, with one life fewer and power 3.
        assertEquals("power 0 costs a life", 1, get("state"));
        putTile(14, 12, 1, 0);
        tick(31);
        assertEquals(1, p[5]);
        assertEquals(3, p[4]);
        assertEquals("respawned", 2048, p[0]);
        assertEquals(0, get("state"));
    }

    @Test
    public void f_inGameMenuPauseHelpTogglesAndMainMenu() throws Exception {
        // Pausing shows the game screen (kind 2) with paused set. The sound label must toggle in
        // both the in-game and main menus.
        key(LEFT_SOFT);
        waitForMenu("Pause");
        choose("Pause");
        waitForKind(2);
        assertTrue(canvas.paused);
        key(LEFT_SOFT);
        waitForMenu("Resume");
        choose("Sound: on");
        assertTrue(Arrays.asList(items()).contains("Sound: off"));
        assertFalse(canvas.soundEnabled);
        assertTrue(Arrays.asList(midlet.mainItems).contains("Sound: off"));
        choose("Help");
        waitForKind(10);
        key(RIGHT_SOFT);
        waitForMenu("Resume");
        choose("Resume");
        waitForKind(2);
        assertFalse(canvas.paused);
        waitForGameThread();
        stopGame();
    }

    @Test
    public void h_mainMenuSavesTheGameAndContinueBringsItBack() throws Exception {
        int[] p = player();
        place(8, 10);
        tick(1);
        p[6] = 420;
        p[11] = 4;
        int x = p[0], y = p[1], power = p[4], lives = p[5];
        // Cloned because the game keeps changing the live array; after Continue, only the first
        // byte of each four-byte cell is compared.
        byte[] grid = (byte[]) ((byte[]) get("tileGrid")).clone();
        toMainMenu();
        assertEquals("Continue", midlet.mainItems[0]);
        assertNotNull(midlet.loadRecord("s"));
        choose("Continue");
        waitForKind(2);
        waitForGameThread();
        key(RIGHT);
        stopGame();
        p = player();
        assertEquals(0, get("levelNumber"));
        assertEquals(420, p[6]);
        assertEquals(4, p[11]);
        assertEquals(power, p[4]);
        assertEquals(lives, p[5]);
        assertEquals(y, p[1]);
        // x may drift by less than a tile because of the RIGHT key, but y must match exactly.
        assertTrue(Math.abs(p[0] - x) < 1024);
        byte[] now = (byte[]) get("tileGrid");
        for (int cell = 0; cell < grid.length; cell += 4)
            assertEquals(grid[cell], now[cell]);

        toMainMenu();
        // Cuts the save record to 30 bytes, and Continue must still reach the game screen.
        midlet.saveRecord("s", Arrays.copyOf(midlet.loadRecord("s"), 30));
        choose("Continue");
        waitForKind(2);
        waitForGameThread();
        key(RIGHT);
        stopGame();
    }

    @Test
    public void g_keySequenceOnThePausedGameScreen() throws Exception {
        key(LEFT_SOFT);
        choose("Pause");
        waitForKind(2);
        assertTrue(canvas.paused);
        // Typed while paused, it must unpause the game and bring lives to 10.
        type("667354837"); // "morelives" on the keypad
        assertFalse(canvas.paused);
        waitFor("ten lives", new Check() {
            public boolean holds() throws Exception {
                return player()[5] == 10;
            }
        });
    }

    @Test
    public void i_lastLifeEndsTheGameAndNameEntryPutsTheScoreInTheTable() throws Exception {
        int[] p = player();
        p[5] = 1;
        p[4] = 1;
        p[6] = 4321;
        putTile(14, 12, 14, 13);
        place(14, 10);
        // With one life and power 1, the deadly tile gives state 2 (game over), then after 31
        // ticks the name-entry screen, kind 11, for table slot 0.
        tick(1);
        assertEquals("game over", 2, get("state"));
        tick(31);
        waitForKind(11);
        assertEquals(0, midlet.newScore);
        // RIGHT then LEFT_SOFT enters B and RIGHT_SOFT deletes it; the next three selections build
        // a three-letter name starting with A.
        key(RIGHT);
        key(LEFT_SOFT);
        assertEquals("B", body()[2]);
        key(RIGHT_SOFT);
        assertEquals("", body()[2]);
        key(LEFT);
        key(LEFT_SOFT);
        key(DOWN);
        key(LEFT_SOFT);
        key(RIGHT);
        key(LEFT_SOFT);
        String name = (String) body()[2];
        assertEquals(3, name.length());
        assertEquals('A', name.charAt(0));
        assertEquals(midlet.strings[41], ((Object[][]) body()[3])[0][0]);
        key(LEFT_SOFT);
        waitForKind(3);
        assertEquals(4321, midlet.scores[0]);
        assertEquals(name, midlet.scoreNames[0]);
        // Continue leaves the main menu once the game has ended.
        assertFalse(Arrays.asList(midlet.mainItems).contains("Continue"));
    }
}
