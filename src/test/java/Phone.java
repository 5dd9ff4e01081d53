import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Runs the IBP2 MIDlet in MicroEmulator, in-process, without a display and with memory RMS, and
 * drives it as the phone does: key codes into the canvas, then the state and screen it reaches.
 * MicroEmulator keeps one MIDlet per JVM, so each test class gets a JVM of its own.
 */
public class Phone {
    /**
     * The arrows are the keypad digits 2, 4, 5, 6 and 8 given as their character codes; the soft
     * keys are negative codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    static TopScoreMidlet midlet;
    static LevelCanvas canvas;

    interface Check {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // One MIDlet per JVM, so later calls reuse the running one.
        if (midlet != null)
            return;
        // Set before MicroEmulator loads any AWT class, so no display is needed.
        System.setProperty("java.awt.headless", "true");
        // The emulator runs on its own thread so this thread can poll for the MIDlet.
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "128", "160", "IBP2" });
            }
        }).start();
        // The MIDlet is ready once it has published itself and its canvas in the static field.
        waitFor("the MIDlet", new Check() {
            public boolean holds() {
                return BaseCanvas.gameMain != null && BaseCanvas.gameMain.canvas != null;
            }
        });
        midlet = BaseCanvas.gameMain;
        canvas = (LevelCanvas) midlet.canvas;
    }

    /** Starts the MIDlet and answers the language list with the first language. */
    static void startInMainMenu() throws Exception {
        if (midlet != null)
            return;
        start();
        // The language list comes first; the Select soft key takes its first item.
        waitForMenu("English");
        key(LEFT_SOFT);
        // strings[15] is the item newGame chooses first, so its menu means the main menu is up.
        waitForMenu(midlet.strings[15]);
    }

    static void waitFor(String what, Check check) throws Exception {
        // Each wait gives up after 40 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 40000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void waitForMenu(final String item) throws Exception {
        waitFor("a menu with " + item, new Check() {
            public boolean holds() {
                // The items must be listed too, since a menu slid in earlier may still be on
                // screen.
                return canvas.screenKind == 9 && canvas.animating && Arrays.asList(items()).contains(item);
            }
        });
        waitForSlideIn();
    }

    static void waitForKind(final int kind) throws Exception {
        waitFor("screen kind " + kind, new Check() {
            public boolean holds() {
                // Kind 2 is the level itself, which neither animates nor slides in.
                return canvas.screenKind == kind && (kind == 2 || canvas.animating);
            }
        });
        if (kind != 2)
            waitForSlideIn();
    }

    /** A user answers a screen once it has slid in: its offsets stay at zero. */
    static void waitForSlideIn() throws Exception {
        waitFor("the screen to slide in", new Check() {
            public boolean holds() throws Exception {
                // The offsets must read zero ten times, 25 ms apart, so one passing zero mid-slide
                // is not taken as done.
                for (int i = 0; i < 10; i++) {
                    if (canvas.slideX != 0 || canvas.slideY != 0)
                        return false;
                    Thread.sleep(25);
                }
                return true;
            }
        });
    }

    static void key(int code) {
        // Called on the test thread, straight into the canvas, not through the emulator's event
        // queue.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++)
            key(keys.charAt(i));
    }

    static Object[] body() {
        return (Object[]) canvas.screenData;
    }

    static String[] items() {
        // Gives an empty list between screens, so waitForMenu can poll while screenData has
        // another shape.
        return canvas.screenData instanceof Object[] && body()[1] instanceof String[] ? (String[]) body()[1] : new String[0];
    }

    static int selected() {
        // Slot 2 is an int array whose first element is the selected index.
        return ((int[]) body()[2])[0];
    }

    /** Moves the menu selection to the item with this label and presses the Select soft key. */
    static void choose(String label) throws Exception {
        waitForMenu(label);
        int target = Arrays.asList(items()).indexOf(label);
        // One key moves the selection one item.
        while (selected() < target)
            key(DOWN);
        while (selected() > target)
            key(UP);
        key(LEFT_SOFT);
    }

    /** New game at a difficulty, then waits until the level runs (its start message is gone). */
    static void newGame(int difficulty) throws Exception {
        choose(midlet.strings[15]);
        choose(midlet.difficultyNames[difficulty]);
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        waitForKind(2);
        waitFor("the level to start", new Check() {
            public boolean holds() throws Exception {
                return (Integer) get("state") == 0;
            }
        });
    }

    /** Stops the game thread, so that the test advances the game one tick at a time. */
    static void stopGame() throws Exception {
        // hideNotify makes the canvas stop its game thread; the wait confirms it ended.
        canvas.hideNotify();
        waitFor("the game thread to stop", new Check() {
            public boolean holds() throws Exception {
                Thread thread = (Thread) get("gameThread");
                return thread == null || !thread.isAlive();
            }
        });
    }

    /** Waits until the canvas has started its game thread (it may still wait for a key). */
    static void waitForGameThread() throws Exception {
        waitFor("the game thread", new Check() {
            public boolean holds() throws Exception {
                Thread thread = (Thread) get("gameThread");
                return thread != null && thread.isAlive();
            }
        });
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++)
            canvas.render(null);
    }

    static Field field(String name) throws Exception {
        // Walks up the superclasses, so fields declared in a base class are found, private ones
        // included.
        for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        throw new NoSuchFieldException(name);
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /** The player's fields: 0 x, 1 y, 2 vx, 3 vy, 4 power, 5 lives, 6 score, 11 ammo. */
    static int[] player() throws Exception {
        // The player's fields live in the colors array of its CClosure.
        return ((CClosure) get("player")).colors;
    }

    static CClosure sprites(int list) throws Exception {
        return ((CClosure[]) get("spriteLists"))[list];
    }

    /** Places the player with its top-left corner at a tile, at rest. */
    static void place(int column, int row) throws Exception {
        int[] p = player();
        // Positions carry ten fraction bits, 1024 per tile: column 3 gives 3072.
        p[0] = column * 1024;
        p[1] = row * 1024;
        p[2] = 0;
        p[3] = 0;
    }

    /** Puts a tile of a map character's type and image (tiles.txt) at a cell of the running level. */
    static void putTile(int column, int row, int type, int image) throws Exception {
        byte[] grid = (byte[]) get("tileGrid");
        // Four bytes per cell, row by row; only the first two are written. Column 2, row 1 of a
        // 20-column level is byte (20 + 2) * 4 = 88.
        int cell = (row * (Integer) get("levelCols") + column) * 4;
        grid[cell] = (byte) type;
        grid[cell + 1] = (byte) image;
    }
}
