/*
 * Plays all eight levels in one game: for each exit in LEVELS it places the player beside the exit
 * and holds RIGHT until the level reports state 3, then waits for the next level. b_ relies on a_
 * leaving the game on the last level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The eight levels in a row: each is finished at its exit, and the last one ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest extends Phone {
    /** per level: exit column, exit row, underwater, what the exit does (0 walk on, 1 dive, 2 climb) */
    static final int[][] LEVELS = { { 29, 11, 0, 0 }, { 27, 11, 0, 1 }, { 23, 7, 1, 0 }, { 23, 2, 1, 2 },
            { 27, 11, 0, 0 }, { 27, 11, 0, 1 }, { 23, 2, 1, 2 }, { 29, 11, 0, 0 } };

    /**
     * Underwater levels start three columns left of the exit on its row, the others two columns
     * left and one row up. Up to 60 ticks are allowed to reach state 3, and exitKind must match
     * the table.
     */
    static void walkIntoTheExit(int[] level) throws Exception {
        stopGame();
        if (level[2] == 1)
            place(level[0] - 3, level[1]);
        else
            place(level[0] - 2, level[1] - 1);
        canvas.keyPressed(RIGHT);
        for (int i = 0; i < 60 && (Integer) get("state") != 3; i++)
            tick(1);
        canvas.keyReleased(RIGHT);
        assertEquals("level done", 3, get("state"));
        assertEquals(level[3], get("exitKind"));
    }

    @Test
    public void a_eachExitLeadsToTheNextLevel() throws Exception {
        startInMainMenu();
        newGame(0);
        for (int number = 0; number < 7; number++) {
            assertEquals(number, get("levelNumber"));
            assertEquals(LEVELS[number][2] == 1, get("underwater"));
            walkIntoTheExit(LEVELS[number]);
            // Steps the transition by hand for at most 200 ticks while the game screen, kind 2, is
            // shown.
            for (int i = 0; i < 200 && canvas.screenKind == 2; i++)
                tick(1);
            waitForPlay();
        }
        assertEquals(7, get("levelNumber"));
    }

    @Test
    public void b_theLastLevelScrollsTheClosingTextThenTheGameEnds() throws Exception {
        int[] boss = sprites(1).colors;
        assertEquals(2, boss[5]);
        // The enemy whose boss[5] is 2 is moved to 10 tiles before the player walks to the exit.
        boss[0] = 10 * 1024;
        player()[6] = 900;
        walkIntoTheExit(LEVELS[7]);
        tick(31);
        assertEquals("closing text", 5, get("state"));
        assertTrue(((String) get("title")).startsWith("Well done!"));
        int timer = (Integer) get("stateTimer");
        tick(5);
        // stateTimer must drop by one per tick while the closing text scrolls.
        assertEquals("it scrolls", timer - 5, get("stateTimer"));
        for (int i = 0; i < 300 && canvas.screenKind == 2; i++)
            tick(1);
        waitForKind(11);
        assertEquals(0, midlet.newScore);
    }
}
