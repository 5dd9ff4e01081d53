/*
 * Provides a base canvas that draws menu, score, scrolling-text, character-picker, loading and
 * slideshow screens, runs their animations and screen transitions on a background thread, and
 * offers text, sound, vibration, key-sequence and image-decoding helpers. screenKind selects both
 * what paint() draws and what run() does, and screenData carries the per-kind payload that
 * paint(), run() and keyPressed() all read and change. run() drives fades, tints and slides by
 * calling renderFrameAndWait() in a loop, which waits until paint() clears framePending. paint()
 * composes into the static back buffer and then copies either that buffer or the blended pixel
 * array to the screen. Every canvas shares the static buffers and the static gameMain, so
 * TopScoreMidlet.screenMode chooses one transition style for all of them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends Canvas implements Runnable, PlayerListener {
    public Command nextLevelCommand = new Command("", Command.SCREEN, 0);
    public Command gameEndCommand = new Command("", Command.SCREEN, 0);

    public int screenKind = 2,          // selects what paint() and run() do for this canvas
            softKeyCode = -6;           // key code that, on screen kind 2, switches to screen state 2

    /**
     * Per-kind payload. Kinds 4 to 8 and 13 hold a Gauge, and kind 12 holds {Gauge, int[]{worker
     * kind, next screen state}}. Kinds 3, 9, 10 and 11 hold an Object[] whose slot 3 lists the
     * buttons, each as {label, int[]{key code, text offset, text width, clip x, slide step},
     * Command}.
     */
    public Object screenData;

    /**
     * Shared by every canvas: paint() and run() reach the midlet's layout metrics, glyph images,
     * colours and screen state through it, so it must be set before any canvas is shown.
     */
    public static TopScoreMidlet gameMain;

    public CommandListener commandListener;

    public int score;

    public boolean paused;              // the game is paused from the in-game menu

    public boolean cheatEnabled,
            breakWords;                 // when false, a word wider than the line is split with a dash

    public String[] messages;

    /**
     * Static, so all canvases share one blend buffer. pixels is the frame paint() copies to the
     * screen during a fade or tint, and savedPixels is the snapshot of the earlier screen that a
     * fade blends from.
     */
    public static int[] pixels,
            savedPixels;
    /**
     * Off-screen image used in screen modes 1 and 2. In other modes paint() points backGraphics at
     * the screen's own Graphics instead, so drawing goes straight to the display.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;

    /**
     * Thread started by showNotify(); it runs this canvas's own run().
     */
    public Thread animThread;

    public boolean animating;           // keeps the animation loops of run() going
    /**
     * Count of run() calls in progress on this instance. showNotify() starts a new thread only
     * when it is zero, so a canvas shown again does not get a second animation thread while one is
     * still running.
     */
    public int activeRuns;
    public boolean framePending;        // set while a requested frame has not been painted yet

    public int fadeInProgress,          // blend from savedPixels (0) to the back buffer (1000)
            fadeColor,
            fadeOutProgress,            // tint toward fadeColor, 1000 is untinted and 0 is full
            slideX,
            slideY;

    /**
     * Checked by playSound() and vibrate(); when false, those calls do nothing.
     */
    public boolean soundEnabled,
            vibrationEnabled;

    /**
     * Sequences registered through addKeySequence(). cheatBuffer holds the most recent keys and is
     * sized to the longest sequence; cheatIndex is how many keys it currently holds.
     */
    public int[][] cheatSequences;
    public int[] cheatBuffer;
    public int cheatIndex;

    /**
     * Source for randomInt(), which picks the slide directions.
     */
    public Random random = new Random();

    /**
     * Markers that encodeText() writes for a space and a line break. measureText() and drawText()
     * in glyph mode treat every other char as an index into the glyph image array.
     */
    public static final char NEWLINE_CHAR = '\ufffe',
            SPACE_CHAR = '\uffff';

    /**
     * Lookup table for crc32(), built on the first checksum and null until then.
     */
    private static long[] crcTable;

    public BaseCanvas() {
    }

    /**
     * Builds a canvas of the given kind. run() uses this to create worker canvases whose own run()
     * does the loading work behind a loading screen.
     */
    public BaseCanvas(int screenType, Object screenData) {
        this.screenKind = screenType;
        this.screenData = screenData;
    }

    /**
     * Recreates the shared back buffer, its Graphics and the pixel array whenever they are missing
     * or the canvas size differs from the buffer's.
     */
    public final void updateBuffers() {
        // screen modes 1 and 2 render through the off-screen buffer so that frames can be blended
        if ((TopScoreMidlet.screenMode == 1 || TopScoreMidlet.screenMode == 2)
                && (BaseCanvas.backBuffer == null || this.getWidth() != BaseCanvas.backBuffer.getWidth() ||
                this.getHeight() != BaseCanvas.backBuffer.getHeight())) {
            BaseCanvas.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
            BaseCanvas.backGraphics = BaseCanvas.backBuffer.getGraphics();
            BaseCanvas.pixels = new int[this.getWidth() * this.getHeight()];
        }

        // Only the mode 1 cross-fade blends from a snapshot, so savedPixels is allocated there
        // alone. It is only ever grown, so a larger buffer from an earlier size is reused.
        if (TopScoreMidlet.screenMode == 1 &&
                (BaseCanvas.savedPixels == null || BaseCanvas.savedPixels.length < this.getWidth() * this.getHeight())) {
            BaseCanvas.savedPixels = new int[this.getWidth() * this.getHeight()];
        }
    }

    /**
     * Called by the platform on resize. The buffers are rebuilt so that getRGB and drawRGB keep
     * matching the new width and height.
     */
    public final void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);

        this.updateBuffers();
    }

    /**
     * Starts the animation thread for every kind except 2, and only when no run() of this canvas
     * is still active. animating is set before start() so the loops in run() see it true.
     */
    public void showNotify() {
        if (this.screenKind != 2 && this.activeRuns == 0) {
            this.animThread = new Thread(this);
            this.animating = true;
            this.animThread.start();
        }
    }

    public void hideNotify() {
    }

    /**
     * Does nothing here; being public and non-final, it can be overridden.
     */
    public void loadAssets(Gauge gauge) {
    }

    /**
     * Does nothing here. Kinds 9, 11 and 12 call it to draw the game in place of their own screen
     * when the pending action or screen state is 9, and run() uses it to snapshot the game before
     * a fade.
     */
    public void drawGame(Graphics graphics) {
    }

    /**
     * Draws the current screen into backGraphics according to screenKind, then shows it. While a
     * mode 1 fade or a mode 2 tint is below 1000, the blended pixel array is copied to the screen;
     * otherwise the back buffer image is. Clearing framePending at the end releases
     * renderFrameAndWait().
     */
    public void paint(Graphics graphics) {
        // Without an off-screen buffer, the screen's own Graphics becomes the drawing target, so
        // every kind below draws directly on the display.
        if (TopScoreMidlet.screenMode != 1 && TopScoreMidlet.screenMode != 2) {
            BaseCanvas.backGraphics = graphics;
        }

        // Menu screen. screenData is {background image, item strings, int[] whose index 0 is the
        // selected item, buttons, int[][] holding {scroll offset, text width, base x, scroll step}
        // for each item}.
        if (this.screenKind == 9) {
            // Pending action 9 shows the game instead of the menu.
            if (gameMain.pendingAction == 9) {
                this.drawGame(BaseCanvas.backGraphics);
            } else {
                BaseCanvas.backGraphics.setColor(gameMain.backgroundColor);
                BaseCanvas.backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (((Object[]) this.screenData)[0] != null) {
                    BaseCanvas.backGraphics.drawImage((Image) ((Object[]) this.screenData)[0], this.getWidth() / 2,
                            this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                // Layout 1 shows only the selected item, on one line between left and right
                // arrows, and the clip keeps the scrolling label from running under the arrows.
                // Example: a 176-pixel screen with 10-pixel arrows clips to x 10 through 165,
                // moved by slideX.
                if (gameMain.layoutMode == 1) {
                    BaseCanvas.backGraphics.setClip(slideX + gameMain.arrowImages[0].getWidth(),
                            this.slideY + gameMain.listTop, this.getWidth() - gameMain.arrowImages[0].getWidth()
                                    * 2, gameMain.lineHeight);
                    // The item is drawn at slideX plus its base x plus its scroll offset, so a
                    // negative offset pushes a wide label left inside the clip.
                    this.drawText(
                            BaseCanvas.backGraphics,
                            ((String[]) ((Object[]) this.screenData)[1])[((int[]) ((Object[]) this.screenData)[2])[0]],
                            gameMain.glyphImages,
                            slideX + ((int[][]) ((Object[]) this.screenData)[4])[((int[]) ((Object[]) this.screenData)[2])[0]][2]
                                    + ((int[][]) ((Object[]) this.screenData)[4])[((int[]) ((Object[]) this.screenData)[2])[0]][0],
                            this.slideY + gameMain.listTop, Graphics.TOP | Graphics.LEFT);
                    // The clip is reset before the arrows are drawn, so the item clip does not cut
                    // them off.
                    BaseCanvas.backGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    // The left arrow appears only when there is an earlier item, and the right one
                    // only when there is a later one.
                    if (((int[]) ((Object[]) this.screenData)[2])[0] > 0) {
                        BaseCanvas.backGraphics.drawImage(gameMain.arrowImages[2], this.slideX,
                                this.slideY + gameMain.listTop, Graphics.TOP | Graphics.LEFT);
                    }

                    if (((int[]) ((Object[]) this.screenData)[2])[0] < ((String[]) ((Object[]) this.screenData)[1]).length
                            - 1) {
                        BaseCanvas.backGraphics.drawImage(gameMain.arrowImages[3],
                                this.slideX + this.getWidth(), this.slideY + gameMain.listTop,
                                Graphics.RIGHT | Graphics.TOP);
                    }
                }

                // Layout 2 shows three rows: the previous item dimmed, the selected item, and the
                // next item dimmed. Each row sits lineHeight plus lineGap below the one before.
                if (gameMain.layoutMode == 2) {
                    if (((int[]) ((Object[]) this.screenData)[2])[0] > 0) {
                        // baseColor is swapped for tintColor only while a neighbour is drawn, then
                        // restored. The fallback-font path of drawText() colours text with
                        // baseColor; the glyph path uses the dim glyph images instead.
                        int tint = gameMain.baseColor;
                        gameMain.baseColor = gameMain.tintColor;
                        this.drawText(
                                BaseCanvas.backGraphics,
                                ((String[]) ((Object[]) this.screenData)[1])[((int[]) ((Object[]) this.screenData)[2])[0] - 1],
                                gameMain.dimGlyphImages,
                                slideX + ((int[][]) ((Object[]) this.screenData)[4])[((int[]) ((Object[]) this.screenData)[2])[0] - 1][2]
                                        + ((int[][]) ((Object[]) this.screenData)[4])[((int[]) ((Object[]) this.screenData)[2])[0] - 1][0],
                                this.slideY + gameMain.listTop, Graphics.TOP | Graphics.LEFT);
                        gameMain.baseColor = tint;
                    }

                    this.drawText(
                            BaseCanvas.backGraphics,
                            ((String[]) ((Object[]) this.screenData)[1])[((int[]) ((Object[]) this.screenData)[2])[0]], gameMain.glyphImages,
                            slideX + ((int[][]) ((Object[]) this.screenData)[4])[((int[]) ((Object[]) this.screenData)[2])[0]][2]
                                    + ((int[][]) ((Object[]) this.screenData)[4])[((int[]) ((Object[]) this.screenData)[2])[0]][0],
                            this.slideY + gameMain.listTop + gameMain.lineHeight + gameMain.lineGap,
                            Graphics.TOP | Graphics.LEFT);
                    if (((int[]) ((Object[]) this.screenData)[2])[0] < ((String[]) ((Object[]) this.screenData)[1]).length
                            - 1) {
                        int tint = gameMain.baseColor;
                        gameMain.baseColor = gameMain.tintColor;
                        this.drawText(
                                BaseCanvas.backGraphics,
                                ((String[]) ((Object[]) this.screenData)[1])[((int[]) ((Object[]) this.screenData)[2])[0] + 1],
                                gameMain.dimGlyphImages,
                                slideX + ((int[][]) ((Object[]) this.screenData)[4])[((int[]) ((Object[]) this.screenData)[2])[0] + 1][2]
                                        + ((int[][]) ((Object[]) this.screenData)[4])[((int[]) ((Object[]) this.screenData)[2])[0] + 1][0],
                                this.slideY + gameMain.listTop + gameMain.lineHeight * 2 + gameMain.lineGap * 2, Graphics.TOP | Graphics.LEFT);
                        gameMain.baseColor = tint;
                    }


                    // The up arrow sits just above the first row and the down arrow just below the
                    // third. Each is shown only if there is an item in that direction.
                    if (((int[]) ((Object[]) this.screenData)[2])[0] > 0) {
                        BaseCanvas.backGraphics.drawImage(gameMain.arrowImages[0], this.slideX + this.getWidth() / 2,
                                this.slideY + gameMain.listTop - gameMain.arrowImages[0].getHeight(),
                                Graphics.HCENTER | Graphics.TOP);
                    }

                    if (((int[]) ((Object[]) this.screenData)[2])[0] < ((String[]) ((Object[]) this.screenData)[1]).length
                            - 1) {
                        BaseCanvas.backGraphics.drawImage(gameMain.arrowImages[1], this.slideX + this.getWidth() / 2,
                                this.slideY + gameMain.listTop + gameMain.lineHeight * 3 + gameMain.lineGap
                                        * 2, Graphics.HCENTER | Graphics.TOP);
                    }
                }

                // Buttons are drawn last so they stay on top of the item text.
                this.drawButtons(BaseCanvas.backGraphics);
            }
        }

        // Score screen: the midlet paints the table itself, and slot 3 of screenData still
        // supplies the buttons.
        if (this.screenKind == 3) {
            gameMain.paintScores(BaseCanvas.backGraphics);
            this.drawButtons(BaseCanvas.backGraphics);
        }

        // Scrolling text screen. screenData is {background, title, body, buttons, int[]{vertical
        // scroll, body height, title offset, title width, title base x, title step}}. The vertical
        // scroll is zero or negative and moves the body upward.
        if (this.screenKind == 10) {
            BaseCanvas.backGraphics.setColor(gameMain.backgroundColor);
            BaseCanvas.backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (((Object[]) this.screenData)[0] != null) {
                BaseCanvas.backGraphics.drawImage((Image) ((Object[]) this.screenData)[0], this.getWidth() / 2, this
                        .getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // The title sits on the top line and scrolls sideways through index 2 of the int[],
            // which run() changes.
            this.drawText(BaseCanvas.backGraphics, (String) ((Object[]) this.screenData)[1], gameMain.glyphImages,
                    this.slideX + ((int[]) ((Object[]) this.screenData)[4])[4]
                            + ((int[]) ((Object[]) this.screenData)[4])[2], this.slideY,
                    Graphics.TOP | Graphics.LEFT);

            // The up arrow shows once the body has been scrolled down at least one step.
            if (((int[]) ((Object[]) this.screenData)[4])[0] < 0) {
                BaseCanvas.backGraphics.drawImage(gameMain.arrowImages[0], this.slideX + this.getWidth() / 2, this
                        .slideY + gameMain.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }

            // The down arrow shows while part of the body is still hidden below. Example: a
            // 208-pixel screen with lineHeight 12, lineGap 2 and 8-pixel arrows leaves 208 - 24 -
            // 2 - 16 = 166 pixels for the body, so a 300-pixel body can scroll until the offset
            // reaches -134.
            if (-((int[]) ((Object[]) this.screenData)[4])[0] < ((int[]) ((Object[]) this.screenData)[4])[1]
                    - (this.getHeight() - gameMain.lineHeight * 2 - gameMain.lineGap - gameMain.arrowImages[0].getHeight()
                    * 2)) {
                BaseCanvas.backGraphics.drawImage(gameMain.arrowImages[1], this.slideX + this.getWidth() / 2,
                        this.slideY + this.getHeight() - gameMain.lineHeight - gameMain.lineGap
                                - gameMain.arrowImages[1].getHeight(), Graphics.HCENTER | Graphics.TOP);
            }

            // The clip is the band between the arrows and the buttons, so the body text is cut off
            // there while it scrolls.
            BaseCanvas.backGraphics.setClip(this.slideX, this.slideY + gameMain.lineHeight
                    + gameMain.arrowImages[0].getHeight(), this.getWidth(), this.getHeight()
                    - gameMain.lineHeight * 2 - gameMain.lineGap - gameMain.arrowImages[0].getHeight() * 2);
            this.drawText(BaseCanvas.backGraphics, (String) ((Object[]) this.screenData)[2], gameMain.glyphImages, this
                    .slideX + this.getWidth() / 2, this.slideY + gameMain.lineHeight
                    + gameMain.arrowImages[0].getHeight() + ((int[]) ((Object[]) this.screenData)[4])[0],
                    Graphics.TOP | Graphics.HCENTER);

            this.drawButtons(BaseCanvas.backGraphics);
        }

        // Character picker. screenData is {background, title, hint text, buttons, int[]{title
        // offset, title width, title base x, title step}}. The glyphs, or the alphabet in fallback
        // mode, fill a grid, and the cursor cell is gameMain.charIndex.
        if (this.screenKind == 11) {
            if (gameMain.pendingAction == 9) {
                this.drawGame(BaseCanvas.backGraphics);
            } else {
                BaseCanvas.backGraphics.setColor(gameMain.backgroundColor);
                BaseCanvas.backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (((Object[]) this.screenData)[0] != null) {
                    BaseCanvas.backGraphics.drawImage((Image) ((Object[]) this.screenData)[0], this.getWidth() / 2, this
                            .getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                this.drawText(BaseCanvas.backGraphics, (String) ((Object[]) this.screenData)[1], gameMain.glyphImages,
                        this.slideX + ((int[]) ((Object[]) this.screenData)[4])[2]
                                + ((int[]) ((Object[]) this.screenData)[4])[0], this.slideY,
                        Graphics.TOP | Graphics.LEFT);

                // Columns are width / charWidth, and rows are rounded up. Example: a 176-pixel
                // screen with 12-pixel cells gives 14 columns; 40 glyphs fill 2 rows with 12 left
                // over, so rowsCount becomes 3.
                int columnLen = this.getWidth() / gameMain.charWidth;

                int rowsCount;
                if (!gameMain.fallbackFont) {
                    rowsCount = gameMain.glyphImages.length / columnLen;
                    if (rowsCount * columnLen != gameMain.glyphImages.length) {
                        ++rowsCount;
                    }
                } else {
                    rowsCount = gameMain.alphabet.length / columnLen;
                    if (rowsCount * columnLen != gameMain.alphabet.length) {
                        ++rowsCount;
                    }
                }

                // startX centres the columns; with 176 pixels and 14 cells of 12 it is (176 - 168)
                // / 2 = 4. startY centres the rows in the space between the title line and the
                // bottom lines.
                int startX = (this.getWidth() - columnLen * gameMain.charWidth) / 2;
                int startY = gameMain.lineHeight + gameMain.lineGap + (this.getHeight() - gameMain.lineHeight * 3
                        - gameMain.lineGap * 3 - rowsCount * gameMain.lineHeight) / 2;
                int charRow = gameMain.charIndex / columnLen;
                int charCol = gameMain.charIndex - columnLen * charRow;
                // A grid too tall to centre is pinned just under the title instead, offset by half
                // the difference between the cursor icon height and the line height.
                if (startY < gameMain.lineHeight + gameMain.lineGap) {
                    startY = gameMain.lineHeight + gameMain.lineGap
                            + (gameMain.iconImage.getHeight() - gameMain.lineHeight) / 2;
                }

                // If the cursor row would fall below the area above the hint and buttons, the grid
                // moves up until the cursor's centre plus half the icon ends exactly at that
                // limit. This keeps the cursor visible on long alphabets.
                if (startY + charRow * gameMain.lineHeight + gameMain.lineHeight / 2
                        + gameMain.iconImage.getHeight() / 2 > this.getHeight() - gameMain.lineHeight * 2
                        - gameMain.lineGap * 2) {
                    startY = this.getHeight() - gameMain.lineHeight * 2 - gameMain.lineGap * 2
                            - (charRow * gameMain.lineHeight + gameMain.lineHeight / 2 + gameMain.iconImage.getHeight() / 2);
                }

                // The clip runs between the title line and the bottom lines, so grid rows moved by
                // the checks above are cut off rather than overlapping the title or buttons.
                BaseCanvas.backGraphics.setClip(this.slideX, this.slideY + gameMain.lineHeight + gameMain.lineGap, this.getWidth(),
                        this.getHeight() - gameMain.lineHeight * 3 - gameMain.lineGap * 3);
                // index counts cells row by row; cells past the end of the glyph list stay empty.
                int index = 0;

                for (int row = 0; row < rowsCount; ++row) {
                    for (int col = 0; col < columnLen; ++col) {
                        if (!gameMain.fallbackFont && index < gameMain.glyphImages.length) {
                            BaseCanvas.backGraphics.drawImage(gameMain.glyphImages[index],
                                    this.slideX + startX + col * gameMain.charWidth + gameMain.charWidth / 2, this
                                    .slideY + startY + row * gameMain.lineHeight,
                                    Graphics.HCENTER | Graphics.TOP);
                        } else if (gameMain.fallbackFont && index < gameMain.alphabet.length) {
                            BaseCanvas.backGraphics.drawChar(gameMain.alphabet[index],
                                    this.slideX + startX + col * gameMain.charWidth + gameMain.charWidth / 2, this
                                    .slideY + startY + row * gameMain.lineHeight,
                                    Graphics.HCENTER | Graphics.TOP);
                        }

                        ++index;
                    }
                }

                // In glyph mode the cursor is the icon image centred on the cell. In fallback mode
                // it is a rectangle framing the cell one pixel outside it.
                if (!gameMain.fallbackFont) {
                    BaseCanvas.backGraphics.drawImage(gameMain.iconImage, this.slideX + startX
                                    + charCol * gameMain.charWidth + gameMain.charWidth / 2,
                            this.slideY + startY + charRow * gameMain.lineHeight + gameMain.lineHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    BaseCanvas.backGraphics.drawRect(this.slideX + startX + charCol * gameMain.charWidth
                                    + gameMain.charWidth / 2 - gameMain.charWidth / 2 - 1,
                            this.slideY + startY + charRow * gameMain.lineHeight + gameMain.lineHeight / 2
                                    - gameMain.lineHeight / 2 - 1, gameMain.charWidth + 1, gameMain.lineHeight + 1);
                }

                this.drawButtons(BaseCanvas.backGraphics);
                // The hint text is drawn after the buttons, centred on the line above them.
                this.drawText(BaseCanvas.backGraphics, (String) ((Object[]) this.screenData)[2], gameMain.glyphImages, this.slideX
                                + this.getWidth() / 2,
                        this.slideY + this.getHeight() - gameMain.lineHeight * 2 - gameMain.lineGap,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }

        // Loading screen. It shows the game once the screen state is 9, and otherwise the progress
        // taken from the gauge value (0 to 100) in slot 0.
        if (this.screenKind == 12) {
            if (gameMain.screenState == 9) {
                this.drawGame(BaseCanvas.backGraphics);
            } else {
                gameMain.paintProgress(BaseCanvas.backGraphics, ((Gauge) ((Object[]) this.screenData)[0]).getValue());
            }
        }

        // Slideshow. screenData is {Image[][] of frames per slide, int[] of background colours per
        // slide, int[]{slide index, hold time in ms, frame index, skip flag}}.
        if (this.screenKind == 1) {
            BaseCanvas.backGraphics.setColor(((int[]) ((Object[]) this.screenData)[1])[((int[]) ((Object[]) this.screenData)[2])[0]]);
            BaseCanvas.backGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            // When a later slide is showing, the previous slide's image at the same frame index is
            // dropped so it can be collected.
            if (((int[]) ((Object[]) this.screenData)[2])[0] > 0) {
                ((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this.screenData)[2])[0] - 1][((int[]) ((Object[]) this.screenData)[2])[2]] = null;
            }

            // A frame not yet loaded is read from the slide's prefix plus ".png"; a failed load is
            // ignored and leaves the slot null.
            if (((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this.screenData)[2])[0]][((int[]) ((Object[]) this.screenData)[2])[2]] == null) {
                try {
                    ((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this.screenData)[2])[0]][((int[]) ((Object[]) this.screenData)[2])[2]] = Image
                            .createImage(gameMain.slidePrefixes[((int[]) ((Object[]) this.screenData)[2])[0]] + ".png");
                } catch (IOException ignored) {
                }
            }

            BaseCanvas.backGraphics.drawImage(
                    ((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this.screenData)[2])[0]][((int[]) ((Object[]) this.screenData)[2])[2]],
                    this.slideX + this.getWidth() / 2, this.slideY + this.getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        // While a blend is running, the pixel array last filled by applyFadeIn() or applyTint() is
        // shown instead of the freshly drawn buffer. It is drawn without alpha because the blends
        // leave the top byte zero.
        if (TopScoreMidlet.screenMode == 1 && this.fadeInProgress < 1000
                || TopScoreMidlet.screenMode == 2 && this.fadeOutProgress < 1000) {
            graphics.drawRGB(BaseCanvas.pixels, 0, this.getWidth(), 0, 0, this.getWidth(),
                    this.getHeight(), false);
        } else if (BaseCanvas.backBuffer != null) {
            graphics.drawImage(BaseCanvas.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Clearing the flag last means a waiting renderFrameAndWait() returns only after the whole
        // frame has been drawn.
        this.framePending = false;
    }

    /**
     * Draws each button label in its own clip on the bottom line. Each clip is getWidth()/7*3 wide
     * and starts at the button's clip x, and the label is moved by its scroll offset. The full
     * clip is restored after each label. Example: on a 176-pixel screen each clip is 176 / 7 * 3 =
     * 75 pixels wide.
     */
    public final void drawButtons(Graphics graphics) {
        for (int i = 0; i < ((Object[][]) ((Object[]) this.screenData)[3]).length; ++i) {
            graphics.setClip(
                    this.slideX + ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[3],
                    this.slideY + this.getHeight() - gameMain.lineHeight,
                    this.getWidth() / 7 * 3, gameMain.lineHeight);
            this.drawText(graphics, (String) (((Object[][]) ((Object[]) this.screenData)[3])[i])[0],
                    gameMain.glyphImages, this.slideX
                            + (((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[3]
                            + ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[1]),
                    this.slideY + this.getHeight() - gameMain.lineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Moves each button label by its step three times per call and reverses the step when the
     * offset returns to 0, or when offset plus text width equals the clip width. A step of 0
     * leaves the label still. The tests use equality, so the step must divide the distance exactly
     * for the label to turn. Example: clip 75, text 90, step -1 turns at -15.
     */
    public final void updateButtonSlide() {
        for (int i = 0; i < ((Object[][]) ((Object[]) this.screenData)[3]).length; ++i) {
            for (int j = 0; j < 3; ++j) {
                if (((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[4] != 0) {
                    ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[1] += ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[4];
                    if (((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[1] == 0
                            || ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[1]
                            + ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[2] == this.getWidth() / 7 * 3) {
                        ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[4] = -((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[4];
                    }
                }
            }
        }
    }

    /**
     * Fills pixels with a blend from savedPixels toward the back buffer. Each channel becomes old
     * + (new - old) * fade >> 16, where fade is fadeInProgress scaled to 16.16 fixed point.
     * Example: at progress 500 fade is 32768, so an old red of 200 and a new red of 100 give 200 +
     * (-100 * 32768 >> 16) = 150.
     */
    public final void applyFadeIn() {
        // The buffer is read first so the blend moves toward what paint() drew most recently.
        BaseCanvas.backBuffer.getRGB(BaseCanvas.pixels, 0, this.getWidth(), 0, 0, this.getWidth(), this.getHeight());
        int fade = (this.fadeInProgress << 16) / 1000;

        for (int i = 0; i < BaseCanvas.pixels.length; ++i) {
            int r = BaseCanvas.savedPixels[i] >> 16 & 255;
            int g = BaseCanvas.savedPixels[i] >> 8 & 255;
            int b = BaseCanvas.savedPixels[i] & 255;
            BaseCanvas.pixels[i] = r + (((BaseCanvas.pixels[i] >> 16 & 255) - r) * fade >> 16) << 16
                    | g + (((BaseCanvas.pixels[i] >> 8 & 255) - g) * fade >> 16) << 8
                    | b + (((BaseCanvas.pixels[i] & 255) - b) * fade >> 16);
        }
    }

    /**
     * Raises fadeInProgress by the milliseconds each frame took, so the fade lasts about one
     * second whatever the frame rate. It ends at 1000 or above, which makes paint() return to the
     * plain back buffer.
     */
    public final void runFadeIn() {
        this.fadeInProgress = 0;

        while (this.fadeInProgress < 1000) {
            long start = System.currentTimeMillis();
            this.applyFadeIn();
            this.renderFrameAndWait();
            this.fadeInProgress += (int) (System.currentTimeMillis() - start);
        }

    }

    /**
     * Plays the blend backwards, from the current screen toward the savedPixels snapshot. Progress
     * is then set back to 1000 so paint() stops showing the pixel array.
     */
    public final void runFadeOut() {
        this.fadeInProgress = 1000;

        while (fadeInProgress > 0) {
            long start = System.currentTimeMillis();
            this.applyFadeIn();
            this.renderFrameAndWait();
            this.fadeInProgress -= (int) (System.currentTimeMillis() - start);
        }

        this.fadeInProgress = 1000;
    }

    /**
     * Moves the red and green channels of the back buffer toward fadeColor by fade = (1000 -
     * fadeOutProgress) * 65536 / 1000. Example: a fadeColor red of 255 at progress 250 gives fade
     * 49152, so a red of 100 becomes 100 + (155 * 49152 >> 16) = 216.
     */
    public final void applyTint() {
        int destR = this.fadeColor >> 16 & 255;
        int destG = this.fadeColor >> 8 & 255;
        BaseCanvas.backBuffer.getRGB(BaseCanvas.pixels, 0, this.getWidth(), 0, 0, this.getWidth(), this.getHeight());
        int fade = (1000 - this.fadeOutProgress << 16) / 1000;

        // only red and green move toward the fade color, blue is kept
        for (int i = 0; i < BaseCanvas.pixels.length; ++i) {
            int r = BaseCanvas.pixels[i] >> 16 & 255;
            int g = BaseCanvas.pixels[i] >> 8 & 255;
            BaseCanvas.pixels[i] = r + ((destR - r) * fade >> 16) << 16
                    | g + ((destG - g) * fade >> 16) << 8
                    | BaseCanvas.pixels[i] & 255;
        }
    }

    /**
     * Starts fully tinted at progress 0 and clears the tint as the elapsed milliseconds raise the
     * progress to 1000.
     */
    public final void runTintIn() {
        this.fadeOutProgress = 0;

        while (this.fadeOutProgress < 1000) {
            long start = System.currentTimeMillis();
            this.applyTint();
            this.renderFrameAndWait();
            this.fadeOutProgress += (int) (System.currentTimeMillis() - start);
        }

    }

    /**
     * Tints the current screen from none to full over about one second, then resets progress to
     * 1000 so later frames show the untinted back buffer.
     */
    public final void runTintOut() {
        this.fadeOutProgress = 1000;

        while (this.fadeOutProgress > 0) {
            long start = System.currentTimeMillis();
            this.applyTint();
            this.renderFrameAndWait();
            this.fadeOutProgress -= (int) (System.currentTimeMillis() - start);
        }

        this.fadeOutProgress = 1000;
    }

    /**
     * Moves the screen vertically along a quadratic curve. t is elapsed in 16.16 fixed point, and
     * slideY = direction * to * height * t². to is the sign added per millisecond, so starting
     * from 999 with to = -1 slides in, and from 1 with to = 1 slides out. Example: elapsed 999 on
     * a 208-pixel screen gives t 65470, t² about 65404 and an offset of 207. The screen therefore
     * starts almost fully off and slows as it nears 0.
     */
    public final void slideVertically(int from, int to, int direction) {
        int elapsed = from;

        while (elapsed > 0 && elapsed < 1000) {
            long start = System.currentTimeMillis();
            long t = (elapsed << 16) / 1000;
            this.slideY = direction * to * (this.getHeight() * (int) (t * t / 65536L) >> 16);
            this.renderFrameAndWait();
            // The loop stops once elapsed leaves the open range 0 to 1000, so the last frame drawn
            // stops just short of the end offset; callers set the final offset themselves.
            elapsed += to * (int) (System.currentTimeMillis() - start);
        }
    }

    /**
     * The same curve as slideVertically(), on the x axis and scaled by the width.
     */
    public final void slideHorizontally(int from, int to, int direction) {
        int elapsed = from;

        while (elapsed > 0 && elapsed < 1000) {
            long start = System.currentTimeMillis();
            long t = (elapsed << 16) / 1000;
            this.slideX = direction * to * (this.getWidth() * (int) (t * t / 65536L) >> 16);
            this.renderFrameAndWait();
            elapsed += to * (int) (System.currentTimeMillis() - start);
        }
    }

    /**
     * Picks one of four directions at random. A randomInt() result of 4, which comes only from the
     * top few values of nextInt(), matches no case and shows the screen without a slide. Offsets
     * are zeroed before and after, so the slide ends exactly in place.
     */
    public final void startRandomSlideIn() {
        this.slideX = 0;
        this.slideY = 0;
        switch (this.randomInt(4)) {
            case 0:
                this.slideVertically(999, -1, -1);
                break;
            case 1:
                this.slideVertically(999, -1, 1);
                break;
            case 2:
                this.slideHorizontally(999, -1, -1);
                break;
            case 3:
                this.slideHorizontally(999, -1, 1);
        }

        this.slideX = 0;
        this.slideY = 0;
    }

    /**
     * Slides out in a random direction, then leaves both offsets at the full width and height.
     * Whatever paint() draws afterwards therefore stays off screen until the next slide-in zeroes
     * them.
     */
    public final void startRandomSlideOut() {
        switch (this.randomInt(4)) {
            case 0:
                this.slideVertically(1, 1, -1);
                break;
            case 1:
                this.slideVertically(1, 1, 1);
                break;
            case 2:
                this.slideHorizontally(1, 1, -1);
                break;
            case 3:
                this.slideHorizontally(1, 1, 1);
        }

        this.slideX = this.getWidth();
        this.slideY = this.getHeight();
    }

    /**
     * blocks the calling thread in 16 ms steps until paint() clears framePending, for as long as no
     * paint arrives
     */
    public final void renderFrameAndWait() {
        // The flag is raised before repaint(), so a paint that runs at once still clears it and
        // the wait below ends.
        this.framePending = true;
        this.repaint();

        try {
            while (this.framePending) {
                Thread.sleep(16L);
            }
        } catch (InterruptedException ignored) {
        }

    }

    /**
     * Body of the animation and work thread. The kind decides the sequence of transitions, looping
     * animations and loading work, and the end decides whether the midlet moves on to its next
     * screen. activeRuns brackets the whole method so showNotify() does not start a second thread
     * meanwhile.
     */
    public void run() {
        ++this.activeRuns;
        // Loading screen: it transitions in and starts a worker canvas whose kind is index 0 of
        // the int[] in screenData. It then polls the shared gauge until it reads 100 and
        // transitions to the screen state in index 1.
        if (this.screenKind == 12) {
            if (TopScoreMidlet.screenMode == 1) {
                this.runFadeIn();
            }

            if (TopScoreMidlet.screenMode == 2) {
                // For worker kind 5, the target state is shown first and tinted out, then the
                // state is cleared to 0 so the progress view is what tints in.
                if (((int[]) ((Object[]) this.screenData)[1])[0] == 5) {
                    gameMain.screenState = ((int[]) ((Object[]) this.screenData)[1])[1];
                    this.runTintOut();
                    gameMain.screenState = 0;
                }

                this.runTintIn();
            }

            // The worker is a separate BaseCanvas given the gauge as its screenData. Its run()
            // takes one of the kind 4 to 8 or 13 branches below and does the work on its own
            // thread.
            Thread loader = new Thread(new BaseCanvas(((int[]) ((Object[]) this.screenData)[1])[0], ((Object[])
                    this.screenData)[0]));
            loader.start();

            // Repaints the progress every 200 ms. The loop ends only when the gauge value is
            // exactly 100, so a worker that never sets it keeps this thread polling.
            while (this.animating) {
                this.repaint();

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                }

                if (((Gauge) ((Object[]) this.screenData)[0]).getValue() == 100) {
                    this.animating = false;
                }
            }

            // One more frame and a short pause show the full bar before the transition.
            this.repaint();

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignored) {
            }

            // In mode 1 with the game as target, the game is drawn into the buffer and snapshotted
            // as savedPixels, so the backward fade blends from the progress screen into the game.
            if (TopScoreMidlet.screenMode == 1 && ((int[]) ((Object[]) this.screenData)[1])[1] == 9) {
                gameMain.canvas.drawGame(BaseCanvas.backGraphics);
                BaseCanvas.backBuffer.getRGB(BaseCanvas.savedPixels, 0, this.getWidth(), 0, 0, this.getWidth(), this
                        .getHeight());
                this.runFadeOut();
            }

            // In mode 2 the progress screen tints out. For the game target, the state switches
            // first so the game is what tints back in.
            if (TopScoreMidlet.screenMode == 2) {
                this.runTintOut();
                if (((int[]) ((Object[]) this.screenData)[1])[1] == 9) {
                    gameMain.screenState = ((int[]) ((Object[]) this.screenData)[1])[1];
                    this.runTintIn();
                }
            }

            // The target state is set in every mode, including when no transition ran.
            gameMain.screenState = ((int[]) ((Object[]) this.screenData)[1])[1];
        }

        // Slideshow: for each slide it resets the frame and skip flag, shows frame 0, runs the
        // mode's transition in, and steps through the frames. It then holds the last frame and
        // transitions out, except after the last slide.
        if (this.screenKind == 1) {
            for (int i = 0; i < ((Image[][]) ((Object[]) this.screenData)[0]).length; ++i) {
                ((int[]) ((Object[]) this.screenData)[2])[0] = i;
                ((int[]) ((Object[]) this.screenData)[2])[2] = 0;
                ((int[]) ((Object[]) this.screenData)[2])[3] = 0;
                this.renderFrameAndWait();
                if (TopScoreMidlet.screenMode == 1) {
                    this.runFadeIn();
                }

                if (TopScoreMidlet.screenMode == 2) {
                    this.runTintIn();
                }

                if (TopScoreMidlet.screenMode == 3) {
                    this.startRandomSlideIn();
                }

                try {
                    // Frames advance about every 200 ms. The skip flag set by keyPressed() jumps
                    // straight to the last frame, which ends the loop.
                    for (int frame = 0; frame < ((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[])
                            this.screenData)[2])[0]].length - 1; ++frame) {
                        if (((int[]) ((Object[]) this.screenData)[2])[3] == 1) {
                            // a key was pressed: jump to the last frame
                            frame = ((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this
                                    .screenData)[2])[0]].length - 1;
                            ((int[]) ((Object[]) this.screenData)[2])[2] = frame;
                            // The last frame is loaded by the name prefix + "_" + frame number +
                            // ".png" if it is not already in memory.
                            if (((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this
                                    .screenData)[2])[0]][((int[]) ((Object[]) this.screenData)[2])[2]] == null) {
                                ((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this.screenData)
                                        [2])[0]][((int[]) ((Object[]) this.screenData)[2])[2]] = Image
                                        .createImage(gameMain.slidePrefixes[i] + "_" + frame + ".png");
                            }
                        } else {
                            // The current frame is released and garbage collection is requested
                            // before the next frame is read, so at most one frame of this slide
                            // stays referenced.
                            long start = System.currentTimeMillis();
                            ((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this.screenData)[2])[0]][((int[]) ((Object[]) this.screenData)[2])[2]] = null;
                            System.gc();
                            ++((int[]) ((Object[]) this.screenData)[2])[2];
                            if (((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this.screenData)[2])[0]][((int[]) ((Object[]) this
                                    .screenData)[2])[2]] == null) {
                                ((Image[][]) ((Object[]) this.screenData)[0])[((int[]) ((Object[]) this.screenData)[2])[0]][((int[]) ((Object[]) this
                                        .screenData)[2])[2]] = Image
                                        .createImage(gameMain.slidePrefixes[i] + "_" + (frame + 1) + ".png");
                            }

                            this.renderFrameAndWait();
                            // The delay subtracts the time spent loading and painting from 200 ms,
                            // and a frame that took longer still sleeps 1 ms. Example: 150 ms of
                            // work leaves a 50 ms sleep.
                            int delay = 200 - (int) (System.currentTimeMillis() - start);
                            if (delay < 0) {
                                delay = 1;
                            }

                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                } catch (IOException ignored) {
                }

                // After the frames, the slide is held for the time in index 1 of the int[].
                this.repaint();

                try {
                    Thread.sleep(((int[]) ((Object[]) this.screenData)[2])[1]);
                } catch (InterruptedException ignored) {
                }

                // Transitions out between slides only. In mode 1 the current screen is snapshotted
                // so the next slide's fade starts from it; mode 2 tints out and mode 3 slides out.
                if (i < ((Image[][]) ((Object[]) this.screenData)[0]).length - 1) {
                    if (TopScoreMidlet.screenMode == 1) {
                        BaseCanvas.backBuffer.getRGB(BaseCanvas.savedPixels, 0, this.getWidth(), 0, 0,
                                this.getWidth(), this.getHeight());
                    }

                    if (TopScoreMidlet.screenMode == 2) {
                        this.runTintOut();
                    }

                    if (TopScoreMidlet.screenMode == 3) {
                        this.startRandomSlideOut();
                    }
                }
            }

            // After the slideshow the next state is 1. When locale codes exist, any exception
            // while loading record "d" or reading its first byte sends the midlet to state 11
            // instead.
            gameMain.screenState = 1;
            if (gameMain.localeCodes != null) {
                try {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(gameMain
                            .loadRecord("d")));
                    stream.readByte();
                    stream.close();
                } catch (Exception e) {
                    gameMain.screenState = 11;
                }
            }
        }

        // index into screenData of the int[] whose scroll position is animated below, and the slot within it
        int slotIndex = -1;
        // slotBase is where the group {offset, text width, base x, step} starts within that int[].
        int slotBase = 0;
        // Menu: it tints out while keeping the earlier tint level, applies a pending game action
        // and transitions in. It then scrolls the item labels until animating is cleared.
        if (this.screenKind == 9) {
            if (TopScoreMidlet.screenMode == 2) {
                // runTintOut() leaves progress at 1000, so the earlier value is restored for the
                // tint-in check below.
                int savedProgress = this.fadeOutProgress;
                this.runTintOut();
                this.fadeOutProgress = savedProgress;
            }

            // When the pending action is 9, the midlet applies it and reloads the title images,
            // and the menu background becomes the logo image.
            if (gameMain.pendingAction == 9) {
                gameMain.applyPending();
                gameMain.loadTitleImages();
                ((Object[]) this.screenData)[0] = gameMain.logoImage;
            }

            if (TopScoreMidlet.screenMode == 1) {
                this.runFadeIn();
            }

            if (TopScoreMidlet.screenMode == 2 && this.fadeOutProgress == 0) {
                this.runTintIn();
            }

            if (TopScoreMidlet.screenMode == 2 || TopScoreMidlet.screenMode == 3) {
                this.startRandomSlideIn();
            }

            // In layout 1 the scroll region excludes both arrows, matching the clip in paint().
            int width = this.getWidth();
            if (gameMain.layoutMode == 1) {
                width -= gameMain.arrowImages[0].getWidth() * 2;
            }

            // Each tick moves every item label by its step three times and bounces it at 0 and
            // where offset plus width equals the region. The buttons also advance, and a frame is
            // requested every 200 ms.
            while (this.animating) {
                for (int line = 0; line < ((String[]) ((Object[]) this.screenData)[1]).length; ++line) {
                    for (int step = 0; step < 3; ++step) {
                        if (((int[][]) ((Object[]) this.screenData)[4])[line][3] != 0) {
                            ((int[][]) ((Object[]) this.screenData)[4])[line][0] +=
                                    ((int[][]) ((Object[]) this.screenData)[4])[line][3];
                            if (((int[][]) ((Object[]) this.screenData)[4])[line][0] == 0
                                    || ((int[][]) ((Object[]) this.screenData)[4])[line][0] +
                                    ((int[][]) ((Object[]) this.screenData)[4])[line][1] == width) {
                                ((int[][]) ((Object[]) this.screenData)[4])[line][3] =
                                        -((int[][]) ((Object[]) this.screenData)[4])[line][3];
                            }
                        }
                    }
                }

                this.updateButtonSlide();
                this.repaint();

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Score screen: it transitions in, and its scroll group is slot 2 of screenData, starting
        // at index 0.
        if (this.screenKind == 3) {
            if (TopScoreMidlet.screenMode == 1) {
                this.runFadeIn();
            }

            if (TopScoreMidlet.screenMode == 2 ||
                    TopScoreMidlet.screenMode == 3) {
                this.startRandomSlideIn();
            }

            slotIndex = 2;
        }

        // Text screen: the title's scroll group starts at index 2 of the int[] in slot 4.
        if (this.screenKind == 10) {
            if (TopScoreMidlet.screenMode == 1) {
                this.runFadeIn();
            }

            if (TopScoreMidlet.screenMode == 2 ||
                    TopScoreMidlet.screenMode == 3) {
                this.startRandomSlideIn();
            }

            slotIndex = 4;
            slotBase = 2;
        }

        // Character picker: it applies the pending action and reloads the title images on every
        // entry, using the faded logo as background. Its title group starts at index 0 of slot 4.
        if (this.screenKind == 11) {
            // It tints out first only for a pending game action in mode 2.
            if (gameMain.pendingAction == 9 && TopScoreMidlet.screenMode == 2) {
                this.runTintOut();
            }

            gameMain.applyPending();
            gameMain.loadTitleImages();
            ((Object[]) this.screenData)[0] = gameMain.fadedLogoImage;
            if (TopScoreMidlet.screenMode == 1) {
                this.runFadeIn();
            }

            if (TopScoreMidlet.screenMode == 2) {
                this.runTintIn();
            }

            if (TopScoreMidlet.screenMode == 3) {
                this.startRandomSlideIn();
            }

            slotIndex = 4;
            slotBase = 0;
        }

        // Shared loop for kinds 3, 10 and 11. It bounces the one scroll group three steps per 200
        // ms tick and advances the buttons until animating becomes false. Unlike the menu loop,
        // the bounce limit here is the full canvas width.
        if (slotIndex != -1) {
            while (this.animating) {
                for (int step = 0; step < 3; ++step) {
                    if (((int[]) ((Object[]) this.screenData)[slotIndex])[slotBase + 3] != 0) {
                        ((int[]) ((Object[]) this.screenData)[slotIndex])[slotBase] += ((int[]) ((Object[]) this.screenData)
                                [slotIndex])[slotBase + 3];
                        if (((int[]) ((Object[]) this.screenData)[slotIndex])[slotBase] == 0
                                || ((int[]) ((Object[]) this.screenData)[slotIndex])[slotBase] + ((int[]) ((Object[]) this
                                .screenData)[slotIndex])[slotBase + 1] == this.getWidth()) {
                            ((int[]) ((Object[]) this.screenData)[slotIndex])[slotBase + 3] =
                                    -((int[]) ((Object[]) this.screenData)[slotIndex])[slotBase + 3];
                        }
                    }
                }

                this.updateButtonSlide();
                this.repaint();

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Menu exit. In mode 1 with pending action 2, the game is drawn and snapshotted so the
        // backward fade ends on it. In mode 2 a screen state of 7 tints out first, and modes 2 and
        // 3 also slide out.
        if (this.screenKind == 9) {
            if (TopScoreMidlet.screenMode == 1 && gameMain.pendingAction == 2) {
                gameMain.canvas.drawGame(BaseCanvas.backGraphics);
                BaseCanvas.backBuffer.getRGB(BaseCanvas.savedPixels, 0, this.getWidth(), 0, 0, this.getWidth(), this
                        .getHeight());
                this.runFadeOut();
            }

            if (TopScoreMidlet.screenMode == 2 && gameMain.screenState == 7) {
                this.runTintOut();
            }

            if (TopScoreMidlet.screenMode == 2 ||
                    TopScoreMidlet.screenMode == 3) {
                this.startRandomSlideOut();
            }
        }

        if (this.screenKind == 3 || this.screenKind == 10 ||
                this.screenKind == 11) {
            if (TopScoreMidlet.screenMode == 2 ||
                    TopScoreMidlet.screenMode == 3) {
                this.startRandomSlideOut();
            }
        }

        // Worker kinds 4, 5 and 8 do not set the gauge here, while 6, 7 and 13 set it to 100
        // themselves; the loading screen waits for that value.
        if (this.screenKind == 4) {
            gameMain.canvas.startLevel(gameMain.difficulty, (Gauge) this.screenData);
        }

        if (this.screenKind == 5) {
            gameMain.canvas.advanceLevel((Gauge) this.screenData);
        }

        // Restores the saved game from record "s". Any failure deletes that record store and
        // removes menu entry strings[1], so the menu stops offering a save that could not be
        // loaded.
        if (this.screenKind == 6) {
            try {
                gameMain.canvas.restoreState(gameMain.loadRecord("s"), (Gauge) this.screenData);
            } catch (Exception e) {
                try {
                    RecordStore.deleteRecordStore("s");
                } catch (Exception ignored) {
                }

                gameMain.mainItems = gameMain.removeItem(gameMain.mainItems, gameMain.strings[1]);
            }

            // a restore that fails leaves the gauge short, so it is filled here to end the polling
            ((Gauge) this.screenData).setValue(100);
        }

        // Frees images before saving, then stores the state as record "s". When the save succeeds
        // and the menu lacks entry strings[1], that entry is inserted as the first item.
        // clearSprites() runs after the gauge is full.
        if (this.screenKind == 7) {
            gameMain.canvas.freeImages();
            if (gameMain.saveRecord("s", gameMain.canvas.saveState((Gauge) this.screenData))
                    && gameMain.indexOf(gameMain.mainItems, gameMain.strings[1]) == -1) {
                gameMain.mainItems = gameMain.insertItem(gameMain.mainItems, gameMain.strings[1], 0);
            }

            ((Gauge) this.screenData).setValue(100);
            gameMain.canvas.clearSprites();
        }

        if (this.screenKind == 8) {
            gameMain.loadResources((Gauge) this.screenData);
        }

        if (this.screenKind == 13) {
            gameMain.loadStrings((Gauge) this.screenData);
            ((Gauge) this.screenData).setValue(100);
        }

        // On leaving, the count drops. In mode 1 the screen as last drawn then becomes
        // savedPixels, so the next screen's fade starts from it.
        --this.activeRuns;
        if (TopScoreMidlet.screenMode == 1) {
            BaseCanvas.backBuffer.getRGB(BaseCanvas.savedPixels, 0, this.getWidth(), 0, 0, this.getWidth(), this.getHeight());
        }

        // Only non-worker kinds move the midlet on; worker kinds end quietly because their loading
        // screen makes the switch.
        if (this.screenKind != 4 && this.screenKind != 5 && this.screenKind != 6 && this.screenKind != 7 &&
                this.screenKind != 8 && this.screenKind != 13) {
            gameMain.showScreen();
            gameMain.applyPending();
        }

    }

    /**
     * Finds the first button whose key code equals code and fires its Command through
     * gameMain.commandAction(); fire and key 5 also trigger the button bound to key code -6. It
     * returns true when a button fired, so keyPressed() skips navigation for that key.
     */
    public final boolean dispatchKeyCommand(int code) {
        for (int i = 0; i < ((Object[][]) ((Object[]) this.screenData)[3]).length; ++i) {
            if (code == ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[0] ||
                    (this.getGameAction(code) == Canvas.FIRE || code == Canvas.KEY_NUM5) && ((int[]) ((Object[][]) ((Object[]) this.screenData)[3])[i][1])[0] == -6) {
                gameMain.commandAction((Command) ((Object[][]) ((Object[]) this.screenData)[3])[i][2], this);
                return true;
            }
        }

        return false;
    }

    /**
     * Key input acts only while the animation loop runs, apart from the kind 2 soft key handled at
     * the end.
     */
    public void keyPressed(int code) {
        if (this.animating) {
            // Slideshow: any key sets the skip flag that run() reads to jump to the last frame.
            if (this.screenKind == 1) {
                ((int[]) ((Object[]) this.screenData)[2])[3] = 1;
            }

            if (this.screenKind == 9 || this.screenKind == 10 || this.screenKind == 3 || this.screenKind == 11) {
                boolean handled = this.dispatchKeyCommand(code);
                // Menu navigation moves the selection with left/right or 4/6 in layout 1, and with
                // up/down or 2/8 in layout 2, held within the item range.
                if (this.screenKind == 9 && !handled) {
                    if ((gameMain.layoutMode == 1 && (this.getGameAction(code) == Canvas.LEFT || code == Canvas.KEY_NUM4) || gameMain.layoutMode == 2
                            && (this.getGameAction(code) == Canvas.UP || code == Canvas.KEY_NUM2)) && ((int[]) ((Object[]) this.screenData)[2])[0] > 0) {
                        --((int[]) ((Object[]) this.screenData)[2])[0];
                    }

                    if ((gameMain.layoutMode == 1 && (this.getGameAction(code) == Canvas.RIGHT || code == Canvas.KEY_NUM6) || gameMain.layoutMode == 2
                            && (this.getGameAction(code) == Canvas.DOWN || code == Canvas.KEY_NUM8))
                            && ((int[]) ((Object[]) this.screenData)[2])[0] < ((String[]) ((Object[]) this.screenData)[1]).length - 1) {
                        ++((int[]) ((Object[]) this.screenData)[2])[0];
                    }
                }

                // Text scrolling moves by one line plus the gap. Up stops at offset 0, and down
                // stops once the hidden part is used up, the same limit paint() uses for the down
                // arrow.
                if (this.screenKind == 10 && !handled) {
                    if ((this.getGameAction(code) == Canvas.UP || code == Canvas.KEY_NUM2) && ((int[]) ((Object[]) this.screenData)[4])[0] < 0) {
                        ((int[]) ((Object[]) this.screenData)[4])[0] += gameMain.lineHeight + gameMain.lineGap;
                    }

                    if ((this.getGameAction(code) == Canvas.DOWN || code == Canvas.KEY_NUM8)
                            && -((int[]) ((Object[]) this.screenData)[4])[0] < ((int[]) ((Object[]) this.screenData)[4])[1] - (this
                            .getHeight() - gameMain.lineHeight * 2 - gameMain.lineGap - gameMain.arrowImages[0].getHeight() * 2)) {
                        ((int[]) ((Object[]) this.screenData)[4])[0] -= gameMain.lineHeight + gameMain.lineGap;
                    }
                }

                // Picker cursor: up and down move by one row of getWidth()/charWidth cells, left
                // and right by one cell, all kept within the glyph or alphabet count. Example:
                // with 14 columns and 40 glyphs, down from index 30 is refused because 44 is past
                // the end.
                if (this.screenKind == 11 && !handled) {
                    if ((this.getGameAction(code) == Canvas.UP || code == Canvas.KEY_NUM2) && gameMain.charIndex - this.getWidth() / gameMain.charWidth >= 0) {
                        gameMain.charIndex -= this.getWidth() / gameMain.charWidth;
                    }

                    if ((this.getGameAction(code) == Canvas.DOWN || code == Canvas.KEY_NUM8) && gameMain.charIndex + this.getWidth() / gameMain.charWidth < (gameMain.fallbackFont
                            ? gameMain.alphabet.length
                            : gameMain.glyphImages.length)) {
                        gameMain.charIndex += this.getWidth() / gameMain.charWidth;
                    }

                    if ((this.getGameAction(code) == Canvas.LEFT || code == Canvas.KEY_NUM4) && gameMain.charIndex > 0) {
                        --gameMain.charIndex;
                    }

                    if ((this.getGameAction(code) == Canvas.RIGHT || code == Canvas.KEY_NUM6) && gameMain.charIndex + 1 < (gameMain.fallbackFont
                            ? gameMain.alphabet.length
                            : gameMain.glyphImages.length)) {
                        ++gameMain.charIndex;
                    }
                }
            }
        }

        // Soft key on a kind 2 canvas, acted on only when isSoftKeyEnabled() returns true. In mode
        // 1 the game is drawn and copied into both savedPixels and pixels, with fade progress
        // reset to 0, so the next paint shows that image while the following screen fades in from
        // it.
        if (this.screenKind == 2 && code == this.softKeyCode && this.isSoftKeyEnabled()) {
            if (TopScoreMidlet.screenMode == 1) {
                this.fadeInProgress = 0;
                this.drawGame(BaseCanvas.backGraphics);
                BaseCanvas.backBuffer.getRGB(BaseCanvas.savedPixels, 0, this.getWidth(), 0, 0, this.getWidth(),
                        this.getHeight());
                BaseCanvas.backBuffer.getRGB(BaseCanvas.pixels, 0, this.getWidth(), 0, 0, this.getWidth(), this
                        .getHeight());
            }

            gameMain.screenState = 2;
            gameMain.showScreen();
        }

    }

    /**
     * Called on a worker thread for kind 4 with the difficulty and the gauge; does nothing here.
     */
    public void startLevel(int level, Gauge gauge) {
    }

    /**
     * Called on a worker thread for kind 5; does nothing here.
     */
    public void advanceLevel(Gauge gauge) {
    }

    /**
     * Supplies the bytes that kind 7 stores as record "s"; returns null here.
     */
    public byte[] saveState(Gauge gauge) {
        return null;
    }

    /**
     * Called by kind 6 with record "s"; an exception thrown from it makes run() delete the save.
     */
    public void restoreState(byte[] data, Gauge gauge) throws Exception {
    }

    /**
     * Gates the kind 2 soft key in keyPressed(); it returns false here, so the key is ignored
     * unless this is overridden.
     */
    public boolean isSoftKeyEnabled() {
        return false;
    }

    /**
     * Called by kind 7 before the state is saved.
     */
    public void freeImages() {
    }

    /**
     * Called by kind 7 after the gauge has been set full.
     */
    public void clearSprites() {
    }

    /**
     * Plays a sound object when sound is enabled. A Sound plays once; a Player is removed and
     * re-added as a listener, so it is registered only once, and then started. Other types are
     * ignored, and all exceptions are swallowed.
     */
    public final void playSound(Object obj) {
        try {
            if (soundEnabled) {
                if (obj instanceof Sound) {
                    ((Sound) obj).play(1);
                } else if (obj instanceof Player) {
                    ((Player) obj).removePlayerListener(this);
                    ((Player) obj).addPlayerListener(this);
                    ((Player) obj).start();
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Deallocates a player that reaches the end or stops, releasing its resources; playSound() can
     * start it again, since start() acquires them anew.
     */
    public final void playerUpdate(Player p, String event, Object data) {
        if (event.equals("endOfMedia") || event.equals("stopped")) {
            p.deallocate();
        }

    }

    /**
     * Vibration that follows the user's setting; code that must vibrate regardless calls
     * vibrateFor() with force.
     */
    public final void vibrate(int delay, int length) {
        this.vibrateFor(delay, length, false);
    }

    /**
     * force vibrates even when vibrationEnabled is false; failures are ignored
     */
    public final void vibrateFor(int delay, int length, boolean force) {
        try {
            if (vibrationEnabled || force) {
                gameMain.display.vibrate(length);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Sets light 0 to level 100 or 0 through the device control API; any exception is ignored.
     */
    public final void setBacklight(boolean on) {
        try {
            if (on) {
                DeviceControl.setLights(0, 100);
            } else {
                DeviceControl.setLights(0, 0);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Converts text to glyph-index form: a space becomes SPACE_CHAR, each CR or LF becomes
     * NEWLINE_CHAR (so CR LF gives two), and any other char becomes the index of the first
     * alphabet group containing it. Example: with alphabet {"Aa", "Bb"}, "ab" becomes chars 0 and
     * 1. A char found in no group switches the midlet to fallbackFont and returns the original
     * text. From then on every call returns its input unchanged.
     */
    public final String encodeText(String text, String[] alphabet) {
        String result = "";
        if (!gameMain.fallbackFont) {
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                if (ch == ' ') {
                    result = result + SPACE_CHAR;
                } else if (ch != '\n' && ch != '\r') {
                    boolean found = false;

                    // each character becomes the index of the glyph group that contains it
                    for (char group = 0; group < alphabet.length; ++group) {
                        if (alphabet[group].indexOf(ch) != -1) {
                            result = result + group;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        gameMain.fallbackFont = true;
                    }
                } else {
                    result = result + NEWLINE_CHAR;
                }
            }

            if (gameMain.fallbackFont) {
                return text;
            }
        } else {
            result = text;
        }

        return result;
    }

    /**
     * Returns the width in pixels of the widest line. In glyph mode each glyph adds its image
     * width plus spacing, and the text's final char adds 1 instead of spacing; SPACE_CHAR adds
     * spaceWidth and NEWLINE_CHAR closes a line. Example: glyphs 5 and 7 wide with spacing 2
     * measure 5 + 2 + 7 + 1 = 15. The fallback path measures each line-feed-separated line with
     * the font.
     */
    public final int measureText(String text) {
        int maxWidth;
        int i;
        if (!gameMain.fallbackFont) {
            maxWidth = 0;
            i = 0;

            for (int idx = 0; idx < text.length(); ++idx) {
                char ch = text.charAt(idx);
                if (ch == SPACE_CHAR) {
                    i += gameMain.spaceWidth;
                } else if (ch == NEWLINE_CHAR) {
                    maxWidth = Math.max(maxWidth, i);
                    i = 0;
                } else {
                    i += gameMain.glyphImages[text.charAt(idx)].getWidth() + (idx < text.length() - 1 ? gameMain.spacing :
                            1);
                }
            }

            return Math.max(maxWidth, i);
        } else {
            maxWidth = text.indexOf("\n") == -1 ? gameMain.font.stringWidth(text) : 0;

            for (; text.indexOf("\n") != -1; text = text.substring(text.indexOf("\n") + 1)) {
                maxWidth = Math.max(maxWidth, gameMain.font.stringWidth(text.substring(0, text.indexOf("\n"))));
            }

            return Math.max(maxWidth, gameMain.font.stringWidth(text));
        }
    }

    /**
     * Width of one char: its glyph image width in glyph mode, where the char must be a valid glyph
     * index, or its font width otherwise.
     */
    public final int glyphWidth(char c) {
        return !gameMain.fallbackFont ? gameMain.glyphImages[c].getWidth() : gameMain.font.charWidth(c);
    }

    /**
     * Height of text with n newline chars is (n + 1) * lineHeight + n * lineGap. Example: two
     * breaks with lineHeight 12 and lineGap 2 give 36 + 4 = 40.
     */
    public final int textHeight(String text) {
        int newlines = 0;

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == gameMain.newlineChar) {
                ++newlines;
            }
        }

        return (newlines + 1) * gameMain.lineHeight + newlines * gameMain.lineGap;
    }

    /**
     * Draws text at x, y honouring the anchor: BOTTOM lifts the block so its last line sits at y,
     * and RIGHT and HCENTER shift each line by its own measured width. In glyph mode the text must
     * come from encodeText() and its chars index glyphs. Lines above the clip are skipped, drawing
     * stops below the clip, and glyphs outside the clip horizontally are not drawn. In fallback
     * mode, lines split at line feeds are drawn with the midlet font and baseColor.
     */
    public final void drawText(Graphics graphics, String text, Image[] glyphs, int x, int y, int anchor) {
        int savedX;
        char ch;
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= this.textHeight(text) - gameMain.lineHeight;
        }

        if (!gameMain.fallbackFont) {
            // skip the lines above the clip area
            while (y < graphics.getClipY() && y + gameMain.lineHeight < graphics.getClipY()) {
                if (text.indexOf(NEWLINE_CHAR) != -1) {
                    text = text.substring(text.indexOf(NEWLINE_CHAR) + 1);
                } else {
                    text = "";
                }
                y += gameMain.lineHeight + gameMain.lineGap;
            }

            savedX = x;
            if ((anchor & Graphics.RIGHT) > 0) {
                // Right or centre alignment of the first line uses only the text up to the first
                // break.
                x -= text.indexOf(NEWLINE_CHAR) == -1
                        ? this.measureText(text)
                        : this.measureText(text.substring(0, text.indexOf(NEWLINE_CHAR)));
            }

            if ((anchor & Graphics.HCENTER) > 0) {
                x -= text.indexOf(NEWLINE_CHAR) == -1
                        ? this.measureText(text) / 2
                        : this.measureText(text.substring(0, text.indexOf(NEWLINE_CHAR))) / 2;
            }

            for (int i = 0; i < text.length(); ++i) {
                // Runs of SPACE_CHAR advance x by spaceWidth each, and text that ends in spaces
                // returns early.
                for (ch = text.charAt(i); ch == SPACE_CHAR; ch = text.charAt(i)) {
                    x += gameMain.spaceWidth;
                    ++i;
                    if (i >= text.length()) {
                        return;
                    }
                }

                // Each break resets x to the anchor point, realigns it for the next line and moves
                // down one line; text ending in a break returns.
                for (; ch == NEWLINE_CHAR; ch = text.charAt(i)) {
                    x = savedX;
                    if ((anchor & Graphics.RIGHT) > 0) {
                        x -= text.substring(i + 1).indexOf(NEWLINE_CHAR) == -1
                                ? this.measureText(text.substring(i + 1))
                                : this.measureText(text.substring(i + 1, i + 1 + text.substring(i + 1).indexOf(NEWLINE_CHAR)));
                    }

                    if ((anchor & Graphics.HCENTER) > 0) {
                        x -= text.substring(i + 1).indexOf(NEWLINE_CHAR) == -1
                                ? this.measureText(text.substring(i + 1)) / 2
                                : this.measureText(text.substring(i + 1, i + 1 + text.substring(i + 1).indexOf(NEWLINE_CHAR)))
                                / 2;
                    }

                    y += gameMain.lineHeight + gameMain.lineGap;
                    // A line that starts below the clip is not drawn, which ends the call.
                    if (y > graphics.getClipY() + graphics.getClipHeight()) {
                        return;
                    }

                    ++i;
                    if (i >= text.length()) {
                        return;
                    }
                }

                // a line that starts with spaces goes back to the space loop
                if (ch == SPACE_CHAR) {
                    --i;
                    continue;
                }

                // A glyph is drawn when its left or right edge lies strictly inside the clip's
                // horizontal span. Glyphs wholly outside are skipped but still advance x.
                if ((x > graphics.getClipX() && x < graphics.getClipX() +
                        graphics.getClipWidth())
                        || (x + glyphs[ch].getWidth() > graphics.getClipX() &&
                        x + glyphs[ch].getWidth() < graphics.getClipX() +
                                graphics.getClipWidth())) {
                    // Only the vertical anchor bits are passed on, together with LEFT, because x
                    // already includes the horizontal alignment.
                    graphics.drawImage(glyphs[ch], x, y,
                            anchor & (Graphics.BOTTOM | Graphics.TOP | Graphics.VCENTER) | Graphics.LEFT);
                }

                x += glyphs[ch].getWidth() + gameMain.spacing;
            }
        } else {
            // drawString() does not accept VCENTER, so the block is moved up by half its height
            // and drawn from the top.
            if ((anchor & Graphics.VCENTER) > 0) {
                y -= this.textHeight(text) / 2;
                anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            }

            graphics.setColor(gameMain.baseColor);
            graphics.setFont(gameMain.font);

            while (text.indexOf("\n") != -1) {
                graphics.drawString(text.substring(0, text.indexOf("\n")), x, y, anchor);
                text = text.substring(text.indexOf("\n") + 1);
                y += gameMain.lineHeight + gameMain.lineGap;
            }

            graphics.drawString(text, x, y, anchor);
        }

    }

    /**
     * Inserts line breaks so each line fits maxWidth, using the midlet's space, newline and dash
     * chars. Words are split at spaceChar, and wordWidth tracks the width of the current output
     * line. A word that fits after a space joins the line, one that fits alone starts a new line,
     * and a longer one is broken glyph by glyph. Every glyph must fit maxWidth by itself, or the
     * breaking loop never advances.
     */
    public final String wrapText(String text, int maxWidth) {
        int wordWidth = 0;
        String wrapped = "";
        // A trailing space char makes the last word go through the same loop as the others.
        String buf = text + gameMain.spaceChar;

        while (buf.indexOf(gameMain.spaceChar) != -1) {
            String word = buf.substring(0, buf.indexOf(gameMain.spaceChar));
            buf = buf.substring(buf.indexOf(gameMain.spaceChar) + 1);

            // Each part of a word that ends in a newline is placed like a word and then closes its
            // line, so the next part starts at width 0.
            while (word.indexOf(gameMain.newlineChar) != -1) {
                String line = word.substring(0, word.indexOf(gameMain.newlineChar));
                int lineWidth = this.measureText(line);
                word = word.substring(word.indexOf(gameMain.newlineChar) + 1, word.length());
                // Example: line width 40, spaceWidth 4 and a 15-pixel part give 59, which is more
                // than a maxWidth of 50; the part fits alone, so it starts a new line.
                if (wordWidth + (wordWidth > 0 ? gameMain.spaceWidth : 0) + lineWidth <= maxWidth) {
                    wrapped = wrapped + (wordWidth > 0 ? "" + gameMain.spaceChar : "") + line + gameMain.newlineChar;
                } else if (lineWidth <= maxWidth) {
                    wrapped = wrapped + gameMain.newlineChar + line + gameMain.newlineChar;
                } else {
                    if (wrapped.length() > 0) {
                        wrapped = wrapped + gameMain.newlineChar;
                    }

                    int j = 0;

                    for (int k = 0; k < line.length(); ++k) {
                        if (j + (j > 0 ? gameMain.spacing : 0) + this.glyphWidth(line.charAt(k)) <= maxWidth) {
                            wrapped = wrapped + line.charAt(k);
                            j += (j > 0 ? gameMain.spacing : 0) + this.glyphWidth(line.charAt(k));
                        } else if (!breakWords) {
                            wrapped = wrapped.substring(0, wrapped.length() - 1) + gameMain.dashChar + gameMain.newlineChar;
                            j = 0;
                            k -= 2;
                        } else {
                            // With breakWords, the line simply ends and the current glyph is
                            // retried on the next line.
                            wrapped = wrapped + gameMain.newlineChar;
                            j = 0;
                            --k;
                        }
                    }

                    // A broken part still ends with the newline that followed it in the word.
                    wrapped = wrapped + gameMain.newlineChar;
                }

                wordWidth = 0;
            }

            // The rest of the word, after any newlines, follows the same three rules but leaves
            // its line open for the next word.
            int lineWidth = this.measureText(word);
            if (wordWidth + (wordWidth > 0 ? gameMain.spaceWidth : 0) + lineWidth <= maxWidth) {
                wrapped = wrapped + (wordWidth > 0 ? "" + gameMain.spaceChar : "") + word;
                wordWidth += (wordWidth > 0 ? gameMain.spaceWidth : 0) + lineWidth;
            } else if (lineWidth <= maxWidth) {
                wrapped = wrapped + gameMain.newlineChar + word;
                wordWidth = lineWidth;
            } else {
                if (wrapped.length() > 0) {
                    wrapped = wrapped + gameMain.newlineChar;
                }

                wordWidth = 0;

                for (int j = 0; j < word.length(); ++j) {
                    if (wordWidth + (wordWidth > 0 ? gameMain.spacing : 0) + this.glyphWidth(word.charAt(j)) <= maxWidth) {
                        wrapped = wrapped + word.charAt(j);
                        wordWidth += (wordWidth > 0 ? gameMain.spacing : 0) + this.glyphWidth(word.charAt(j));
                    } else if (!breakWords) {
                        wrapped = wrapped.substring(0, wrapped.length() - 1) + gameMain.dashChar + gameMain.newlineChar;
                        wordWidth = 0;
                        j -= 2;
                    } else {
                        wrapped = wrapped + gameMain.newlineChar;
                        wordWidth = 0;
                        --j;
                    }
                }
            }
        }

        return wrapped;
    }

    /**
     * Registers a key sequence by copying the sequences into an array one slot longer, and grows
     * cheatBuffer to the longest sequence so trackKey() can compare any of them. The key array
     * itself is stored as given.
     */
    public final void addKeySequence(int[] keys) {
        if (this.cheatSequences == null) {
            this.cheatSequences = new int[][]{keys};
            this.cheatBuffer = new int[keys.length];
        } else {
            int[][] grown = new int[this.cheatSequences.length + 1][];

            for (int i = 0; i < this.cheatSequences.length; ++i) {
                grown[i] = this.cheatSequences[i];
            }

            grown[this.cheatSequences.length] = keys;
            this.cheatSequences = grown;
        }

        if (keys.length > this.cheatBuffer.length) {
            this.cheatBuffer = new int[keys.length];
        }

    }

    /**
     * Converts a pattern to key codes. Digits, '*' and '#' map to their own char codes, and
     * letters of either case map to the keypad digit that carries them. Example: "cat" gives 50,
     * 50, 56, the codes of keys 2, 2 and 8. Any other char stays 0.
     */
    public final void addKeyPattern(String pattern) {
        int[] keys = new int[pattern.length()];

        // map letters to the phone keypad digit that carries them
        for (int i = 0; i < keys.length; ++i) {
            if (pattern.charAt(i) == 48) {
                keys[i] = 48;
            }

            if (pattern.charAt(i) == 49) {
                keys[i] = 49;
            }

            if (pattern.charAt(i) == 50 || pattern.charAt(i) >= 97 && pattern.charAt(i) <= 99 || pattern
                    .charAt(i) >= 65 && pattern.charAt(i) <= 67) {
                keys[i] = 50;
            }

            if (pattern.charAt(i) == 51 || pattern.charAt(i) >= 100 && pattern.charAt(i) <= 102 || pattern
                    .charAt(i) >= 68 && pattern.charAt(i) <= 70) {
                keys[i] = 51;
            }

            if (pattern.charAt(i) == 52 || pattern.charAt(i) >= 103 && pattern.charAt(i) <= 105 || pattern
                    .charAt(i) >= 71 && pattern.charAt(i) <= 73) {
                keys[i] = 52;
            }

            if (pattern.charAt(i) == 53 || pattern.charAt(i) >= 106 && pattern.charAt(i) <= 108 || pattern
                    .charAt(i) >= 74 && pattern.charAt(i) <= 76) {
                keys[i] = 53;
            }

            if (pattern.charAt(i) == 54 || pattern.charAt(i) >= 109 && pattern.charAt(i) <= 111 || pattern
                    .charAt(i) >= 77 && pattern.charAt(i) <= 79) {
                keys[i] = 54;
            }

            if (pattern.charAt(i) == 55 || pattern.charAt(i) >= 112 && pattern.charAt(i) <= 115 || pattern
                    .charAt(i) >= 80 && pattern.charAt(i) <= 83) {
                keys[i] = 55;
            }

            if (pattern.charAt(i) == 56 || pattern.charAt(i) >= 116 && pattern.charAt(i) <= 118 || pattern
                    .charAt(i) >= 84 && pattern.charAt(i) <= 86) {
                keys[i] = 56;
            }

            if (pattern.charAt(i) == 57 || pattern.charAt(i) >= 119 && pattern.charAt(i) <= 122 || pattern
                    .charAt(i) >= 87 && pattern.charAt(i) <= 90) {
                keys[i] = 57;
            }

            if (pattern.charAt(i) == 42) {
                keys[i] = 42;
            }

            if (pattern.charAt(i) == 35) {
                keys[i] = 35;
            }
        }

        this.addKeySequence(keys);
    }

    /**
     * Records a key while cheats are enabled and returns the index of a sequence that now matches,
     * or -1. A sequence is checked once at least its length of keys is stored, against the oldest
     * keys in the buffer. A match empties the buffer, unpauses the game and calls showNotify() on
     * the game canvas, and a full buffer drops its oldest key. Example: buffer 2 and sequence {50,
     * 51}: keys 49 and 50 fail and shift to {50}, then 51 matches.
     */
    public final int trackKey(int key) {
        int index = -1;
        // When enabled, at least one sequence must be registered, since cheatBuffer is created by
        // addKeySequence().
        if (this.cheatEnabled) {
            this.cheatBuffer[this.cheatIndex] = key;
            ++this.cheatIndex;

            for (int i = 0; i < this.cheatSequences.length; ++i) {
                if (this.cheatSequences[i].length <= this.cheatIndex) {
                    index = i;

                    for (int j = 0; j < this.cheatSequences[i].length; ++j) {
                        if (this.cheatSequences[i][j] != this.cheatBuffer[j]) {
                            index = -1;
                        }
                    }

                    if (index != -1) {
                        this.cheatIndex = 0;
                        gameMain.setPaused(false, false);
                        gameMain.canvas.showNotify();
                    }
                }
            }

            if (this.cheatIndex == this.cheatBuffer.length) {
                --this.cheatIndex;

                for (int k = 0; k < this.cheatBuffer.length - 1; ++k) {
                    this.cheatBuffer[k] = this.cheatBuffer[k + 1];
                }
            }
        }

        return index;
    }

    /**
     * Maps nextInt() onto 0 to max by folding negatives onto 0 to MAX_VALUE and dividing by
     * MAX_VALUE / max. Example: max 4 gives divisor 536870911, so values below that give 0, and
     * only the top four values give 4. max must be positive.
     */
    public final int randomInt(int max) {
        int value = this.random.nextInt();
        if (value < 0) {
            value = -(value + 1);
        }

        return value / (Integer.MAX_VALUE / max);
    }

    /**
     * Reads a four-byte big-endian length, then that many bytes, and closes the stream. A failure
     * before the array is allocated returns null; a failure while filling it returns the partly
     * filled array.
     */
    public static final byte[] readBytes(InputStream in) {
        byte[] data = null;

        try {
            DataInputStream dis = new DataInputStream(in);
            data = new byte[dis.readInt()];
            dis.readFully(data);
            dis.close();
        } catch (Exception ignored) {
        }

        return data;
    }

    /**
     * Brightens or darkens, in place, the palette of an image in the layout decodeImage() reads.
     * Byte 7 is the colour count, and each of the three bytes per colour from offset 8 is scaled
     * by percent. Example: percent -50 turns 200 into 200 - (32768 * 200 >> 16) = 100, and percent
     * 50 turns 200 into 300, clamped to 255. The same array is returned.
     */
    public static final byte[] adjustBrightness(byte[] data, int percent) {
        // Bytes are signed, so 256 is added to read the count and each channel as 0 to 255.
        int colors = data[7];
        if (colors < 0) {
            colors += 256;
        }

        int k;
        int i;
        if (percent < 0) {
            for (k = 0; k < colors * 3; ++k) {
                i = data[8 + k];
                if (i < 0) {
                    i += 256;
                }

                i -= -percent * 65536 / 100 * i >> 16;
                if (i < 0) {
                    i = 0;
                }

                data[8 + k] = (byte) i;
            }
        } else {
            for (k = 0; k < colors * 3; ++k) {
                i = data[8 + k];
                if (i < 0) {
                    i += 256;
                }

                i += percent * 65536 / 100 * i >> 16;
                if (i > 255) {
                    i = 255;
                }

                data[8 + k] = (byte) i;
            }
        }

        return data;
    }

    /**
     * Builds a PNG stream from a compact image. The input holds width in bytes 2-3 and height in
     * bytes 4-5 (big-endian), flags in byte 6 and the palette size in byte 7, then three bytes per
     * palette entry and one palette index per pixel. The output has the signature, a header chunk,
     * the palette chunk, a one-byte chunk when bit 7 of byte 6 is set, one uncompressed zlib data
     * chunk and the end chunk. Each chunk is checksummed with crc32(), and Image.createImage()
     * decodes the result.
     */
    public static final Image decodeImage(byte[] data) {
        int width = (data[2] & 255) << 8 | data[3] & 255;
        int height = (data[4] & 255) << 8 | data[5] & 255;
        // one filter byte per row in front of the raw palette indices
        int imgDataLen = height * width + 1 * height * width / width;
        // The size is 8 signature bytes, a 25-byte header chunk, a palette chunk of 12 + 3 *
        // colours, the optional 13, 12 bytes of data-chunk framing, 11 of zlib framing, the pixel
        // data and a 12-byte end chunk. Example: 10 x 4 pixels with 16 colours give imgDataLen 44,
        // for 80 + 48 + 44 = 172 bytes.
        byte[] png = new byte[41 + (data[7] < 0 ? data[7] + 256 : data[7]) * 3 + 4 + ((data[6] & 128) > 0 ? 13 : 0) + 12 + 11 + imgDataLen + 12];
        // Fixed signature bytes come first, then the header chunk's length of 13 and its type.
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        png[8] = 0;
        png[9] = 0;
        png[10] = 0;
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        // Width and height are written as four-byte big-endian values.
        png[16] = (byte) (width >> 24);
        png[17] = (byte) (width >> 16);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[20] = (byte) (height >> 24);
        png[21] = (byte) (height >> 16);
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        // The next two header fields come from bits 3 to 6 and bits 0 to 2 of flag byte 6; the
        // remaining header bytes stay 0.
        png[24] = (byte) ((data[6] >> 3) & 15);
        png[25] = (byte) (data[6] & 7);
        // The chunk checksum covers the type and data, bytes 12 through 28, and is stored
        // big-endian right after them.
        int i = BaseCanvas.crc32(png, 12, 29);
        png[29] = (byte) (i >> 24);
        png[30] = (byte) (i >> 16);
        png[31] = (byte) (i >> 8);
        png[32] = (byte) i;
        int colors = data[7];
        if (colors < 0) {
            colors += 256;
        }

        // The palette chunk's length is colours * 3, and its entries are copied unchanged from
        // offset 8 of the input.
        png[33] = (byte) (colors * 3 >> 24);
        png[34] = (byte) (colors * 3 >> 16);
        png[35] = (byte) (colors * 3 >> 8);
        png[36] = (byte) (colors * 3);
        png[37] = 80;
        png[38] = 76;
        png[39] = 84;
        png[40] = 69;
        System.arraycopy(data, 8, png, 41, colors * 3);
        int pointer = 41 + colors * 3;
        i = BaseCanvas.crc32(png, 37, pointer);
        png[pointer++] = (byte) (i >> 24);
        png[pointer++] = (byte) (i >> 16);
        png[pointer++] = (byte) (i >> 8);
        png[pointer++] = (byte) i;
        // crcStart marks where the next chunk's type begins, so the data chunk's checksum starts
        // there; the optional chunk moves it by its 13 bytes.
        int crcStart = 37 + (12 + colors * 3);
        // In the optional chunk, three zero bytes and the 1 form its length, four bytes form its
        // type, and its single data byte is skipped, so it stays 0.
        if ((data[6] & 128) > 0) {
            pointer += 3;
            png[pointer++] = 1;
            png[pointer++] = 116;
            png[pointer++] = 82;
            png[pointer++] = 78;
            png[pointer++] = 83;
            ++pointer;
            i = BaseCanvas.crc32(png, crcStart, pointer);
            png[pointer++] = (byte) (i >> 24);
            png[pointer++] = (byte) (i >> 16);
            png[pointer++] = (byte) (i >> 8);
            png[pointer++] = (byte) i;
            crcStart += 13;
        }

        // The data chunk's length is imgDataLen plus 11: two zlib header bytes, five bytes of
        // stored-block header and four bytes of Adler-32.
        png[pointer++] = (byte) (11 + imgDataLen >> 24);
        png[pointer++] = (byte) (11 + imgDataLen >> 16);
        png[pointer++] = (byte) (11 + imgDataLen >> 8);
        png[pointer++] = (byte) (11 + imgDataLen);
        png[pointer++] = 73;
        png[pointer++] = 68;
        png[pointer++] = 65;
        png[pointer++] = 84;
        png[pointer++] = 120;
        png[pointer++] = -38;
        // A final stored block follows. Its length is written low byte first, followed by its
        // ones' complement. The 16-bit field limits imgDataLen to 65535, for example 255 x 255
        // pixels give 65280.
        png[pointer++] = 1;
        png[pointer++] = (byte) (imgDataLen & 255);
        png[pointer++] = (byte) (imgDataLen >> 8 & 255);
        png[pointer++] = (byte) ((imgDataLen ^ 255) & 255);
        png[pointer++] = (byte) ((imgDataLen >> 8 ^ 255) & 255);
        // Skips the first row's filter byte, leaving it 0 so rows are stored unfiltered.
        ++pointer;

        int j;
        // Each row copies width palette indices from the input and then skips one byte, the next
        // row's filter byte; the extra skip after the last row is undone below.
        for (j = 0; j < height; ++j) {
            System.arraycopy(data, 8 + colors * 3 + j * width, png, pointer, width);
            pointer += width + 1;
        }

        --pointer;
        // Adler-32 checksum of the stored zlib block
        j = 1;
        i = 0;

        int k;
        // Both sums run modulo 65521 over the imgDataLen bytes just written, filter bytes
        // included.
        for (k = pointer - imgDataLen; k < pointer; ++k) {
            j = (j + (png[k] & 255)) % 65521;
            i = (i + j) % 65521;
        }

        k = (i << 16) + j;
        png[pointer++] = (byte) (k >> 24 & 255);
        png[pointer++] = (byte) (k >> 16 & 255);
        png[pointer++] = (byte) (k >> 8 & 255);
        png[pointer++] = (byte) (k & 255);
        // The data chunk's checksum covers everything from its type through the Adler-32 value.
        k = BaseCanvas.crc32(png, crcStart, pointer);
        png[pointer++] = (byte) (k >> 24);
        png[pointer++] = (byte) (k >> 16);
        png[pointer++] = (byte) (k >> 8);
        png[pointer++] = (byte) k;
        // The end chunk's zero length is skipped over, and its type and checksum bytes follow.
        pointer += 4;
        png[pointer++] = 73;
        png[pointer++] = 69;
        png[pointer++] = 78;
        png[pointer++] = 68;
        png[pointer++] = -82;
        png[pointer++] = 66;
        png[pointer++] = 96;
        png[pointer] = -126;
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Table-driven CRC-32 over data[start..end). The table is built once from the constant in the
     * inner loop, the register starts at all ones, and the result is inverted. A byte's sign does
     * not matter, because only the low eight bits of crc ^ data[i] index the table.
     */
    private static final int crc32(byte[] data, int start, int end) {
        if (BaseCanvas.crcTable == null) {
            BaseCanvas.crcTable = new long[256];

            for (int n = 0; n < 256; ++n) {
                long c = (long) n;

                for (int k = 0; k < 8; ++k) {
                    if ((c & 1L) == 1L) {
                        c = 3988292384L ^ c >> 1;
                    } else {
                        c >>= 1;
                    }
                }

                BaseCanvas.crcTable[n] = c;
            }
        }

        long crc = 4294967295L;

        for (int i = start; i < end; ++i) {
            crc = BaseCanvas.crcTable[(int) ((crc ^ data[i]) & 255L)] ^ crc >> 8;
        }

        return (int) (crc ^ 4294967295L);
    }
}
