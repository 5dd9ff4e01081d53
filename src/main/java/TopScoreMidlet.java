/*
 * Runs the menus, loader, help, about, language, name-entry and high-score screens of a MIDP game
 * around a shared BaseCanvas, and keeps settings and the score table in the record store "d".
 * Control passes through shared fields: commandAction reacts to soft-key commands by setting
 * screenState (often with pendingAction, loaderKind and nextScreenState) and clearing
 * canvas.animating, while showScreen turns screenState into a canvas.screenKind plus an Object[]
 * in canvas.screenData. Menu screens keep their items and per-row layout inside that Object[],
 * built by buildMenu, makeLeftItem and makeRightItem and patched in place by replaceAll.
 * loadResources fills the font, strings, saved data and title images that every screen reads, and
 * within it languageIndex is settled before loadStrings picks the language file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Registers itself in BaseCanvas.gameMain and canvas.commandListener so the canvas can reach both
 * the screen logic and commandAction.
 */
public class TopScoreMidlet extends MIDlet implements CommandListener {
	/**
	 * Selects the transition style on leaving the game: 1 copies the rendered frame into
	 * BaseCanvas.savedPixels and pixels, 2 resets fadeOutProgress, 3 puts slideX and slideY at the
	 * screen size.
	 */
	public static int screenMode = 3;

	/**
	 * layoutMode stays 0 until loadResources picks 1 for landscape or square screens and 2 for
	 * portrait ones; listTop is filled there only while it is still 0.
	 */
	public int layoutMode, listTop;
	public Display display = Display.getDisplay(this);
	public BaseCanvas canvas;
	/**
	 * Declared as Object and cast to Player where used; it is created on the first score-table
	 * visit and reused afterwards.
	 */
	public Object player;

	/**
	 * Menu labels are compared by equals against entries of strings, so a label's index in strings
	 * identifies its action, and mainItems and gameMenuItems are edited in place when a toggle
	 * changes.
	 */
	public String strings[], mainItems[], scoreNames[], pages[], difficultyNames[], gameMenuItems[], localeNames[];
	public String[] localeCodes;
	public String aboutText, currentTitle, currentBody;
	public char[] alphabet;
	/**
	 * selectState is the current menu (1 main, 2 in-game) and is where help and about return;
	 * screenState is the request showScreen consumes, 0 meaning none; pendingAction (1, 2 or 9) is
	 * consumed by applyPending; newScore is the table row of a new entry, -1 when there is none.
	 */
	public int selectState, screenState, pendingAction, backgroundColor, charIndex, nameLength = 3, numsLength = 5, newScore = -1;
	/**
	 * loaderKind and nextScreenState are handed to the loader screen as its int[] when screenState
	 * 7 is shown.
	 */
	public int loaderKind, nextScreenState, page, difficulty, languageIndex, scores[];
	/**
	 * frames is indexed [set][frame] and released once passed to the slideshow screen;
	 * arrowImages[0].getWidth() is the minimum menu margin in layout 1.
	 */
	public Image logoImage, fadedLogoImage, iconImage, frames[][], arrowImages[];
	/**
	 * The first prefix names the slideshow's base animation and the last names the title image;
	 * loadResources inserts further numbered sets between them.
	 */
	public String slidePrefixes[] = { "/bsg", "/title" };
	/**
	 * Every command has an empty label, so commandAction tells them apart only by reference.
	 */
	public Command selectCommand = new Command("", Command.SCREEN,
			0), confirmCommand = new Command("", Command.SCREEN, 0), addCommand = new Command("", Command.SCREEN,
			0), deleteCommand = new Command("", Command.SCREEN, 0), backCommand = new Command("", Command.SCREEN,
			0), scoresOkCommand = new Command("", Command.SCREEN, 0), nextPageCommand = new Command(
			"", Command.SCREEN, 0), pageBackCommand = new Command("", Command.SCREEN,
			0), helpDoneCommand = new Command("", Command.SCREEN,
			0), difficultyCommand = new Command("", Command.SCREEN,
			0), difficultyBackCommand = new Command("", Command.SCREEN, 0), gameMenuCommand = new Command(
			"", Command.SCREEN, 0), cancelCommand = new Command("", Command.SCREEN,
			0), aboutBackCommand = new Command("", Command.SCREEN,
			0), languageCommand = new Command("", Command.SCREEN,
			0), languageBackCommand = new Command("", Command.SCREEN,
			0);
	/**
	 * While preloadFrames is false the frame arrays are sized but only slot 0 of each set is
	 * loaded.
	 */
	public boolean preloadFrames = false, hasSound, hasVibration;
	public int[] slideColors;
	public Image[] glyphImages;
	public Image[] dimGlyphImages;
	public String[] glyphChars;
	/**
	 * Font metrics come from the bitmap font file, or from the system font when fallbackFont is
	 * set.
	 */
	public byte lineHeight, charWidth, spaceWidth, spacing, lineGap;
	/**
	 * spaceChar, newlineChar and dashChar are replaced by plain space, newline and '-' when the
	 * system font is used.
	 */
	public char glyphCount, dashChar, spaceChar = 65535, newlineChar = 65534;
	public boolean fallbackFont;
	public Font font = Font.getDefaultFont();
	/**
	 * tintColor is baseColor at half brightness, computed only in layout 2; blinkPhase alternates
	 * between 0 and 1 to blink the new score row.
	 */
	public int baseColor, tintColor, blinkPhase;

	public TopScoreMidlet(BaseCanvas canvas, boolean hasSound, boolean hasVibration,
			int[] slideColors) {
		this.canvas = canvas;
		BaseCanvas.gameMain = this;
		// Buffers are refreshed again after switching to full screen because that switch can
		// change the canvas size.
		canvas.updateBuffers();
		canvas.setFullScreenMode(true);
		canvas.updateBuffers();
		canvas.commandListener = this;
		this.hasSound = hasSound;
		this.hasVibration = hasVibration;
		this.slideColors = slideColors;
		// Starts on the loader with loaderKind 8, after which state 10 shows the slideshow, or the
		// main menu when no frames exist.
		screenState = 7;
		loaderKind = 8;
		nextScreenState = 10;
		showScreen();
	}

	/**
	 * Returns record 1 of the store, or null on any failure; a store that cannot be read is
	 * deleted so the next save starts fresh. A null result makes the callers' ByteArrayInputStream
	 * throw, and their catch blocks then fall back to defaults.
	 */
	public final byte[] loadRecord(String fileName) {
		RecordStore store = null;
		byte b[] = null;
		try {
			store = RecordStore.openRecordStore(fileName, false);
			b = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception _ex) {
			}
			try {
				RecordStore.deleteRecordStore(fileName);
			} catch (Exception _ex) {
			}
		}
		return b;
	}

	public final boolean saveRecord(String fileName, byte data[]) {
		RecordStore store = null;
		try {
			// Deleting first guarantees the new data lands as the store's only record, which
			// loadRecord reads as record 1.
			RecordStore.deleteRecordStore(fileName);
		} catch (Exception _ex) {
		}
		try {
			store = RecordStore.openRecordStore(fileName, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception _ex) {
		}
		// On failure the partly written store is closed and removed, so a later loadRecord finds
		// nothing rather than a half-saved record.
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception _ex) {
		}
		try {
			RecordStore.deleteRecordStore(fileName);
		} catch (Exception _ex) {
		}
		return false;
	}

	public final void startApp() {
	}

	public final void pauseApp() {
	}

	/**
	 * Saves settings and the table as byte language, byte difficulty, boolean sound, boolean
	 * vibration, byte row count, then an int and a UTF name per row; loadResources reads them back
	 * in that order. notifyDestroyed runs even if saving fails.
	 */
	public final void destroyApp(boolean flag) {
		canvas.setBacklight(false);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeByte(languageIndex);
			out.writeByte(difficulty);
			out.writeBoolean(canvas.soundEnabled);
			out.writeBoolean(canvas.vibrationEnabled);
			out.writeByte(scores.length);
			for (int i = 0; i < scores.length; i++) {
				out.writeInt(scores[i]);
				out.writeUTF(scoreNames[i]);
			}
			saveRecord("d", bos.toByteArray());
			out.close();
		} catch (Exception _ex) {
		}
		notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == difficultyCommand) {
			// Slot 2 of a menu's screen data is an int[] whose element 0 is the highlighted row,
			// so the chosen row's index becomes the difficulty.
			difficulty = ((int[]) ((Object[]) ((BaseCanvas) d).screenData)[2])[0];
			screenState = 7;
			// pendingAction 1 makes applyPending drop logoImage; loader kind 4 then leads to state
			// 9.
			pendingAction = 1;
			loaderKind = 4;
			nextScreenState = 9;
			canvas.animating = false;
		}
		// && binds tighter than ||, so the index check applies only to languageCommand. Choosing the
		// language already in use simply returns to the main menu.
		if (command == difficultyBackCommand
				|| command == languageBackCommand
				|| command == languageCommand
				&& languageIndex == ((int[]) ((Object[]) ((BaseCanvas) d).screenData)[2])[0]) {
			screenState = 1;
			showScreen();
		} else if (command == languageCommand) {
			// A different language reloads through loader kind 13 and then returns to the main
			// menu.
			languageIndex = ((int[]) ((Object[]) ((BaseCanvas) d).screenData)[2])[0];
			screenState = 7;
			loaderKind = 13;
			nextScreenState = 1;
			canvas.animating = false;
		}
		if (command == selectCommand || command == gameMenuCommand) {
			// Slot 1 of a menu's screen data is the item array, read at the highlighted index to
			// get the chosen label.
			String selected = ((String[]) ((Object[]) ((BaseCanvas) d).screenData)[1])[((int[]) ((Object[]) ((BaseCanvas) d).screenData)[2])[0]];
			if (selectState == 1) {
				// With difficulty names the difficulty list replaces the main menu in place;
				// without them the same loader path as difficultyCommand runs at once.
				if (selected.equals(strings[15])) {
					if (difficultyNames.length > 0) {
						canvas.screenData = buildMenu(logoImage,
								difficultyNames,
								difficulty,
								new Object[][] {
										makeLeftItem(strings[38],
												difficultyCommand),
										makeRightItem(strings[0],
												difficultyBackCommand) });
					} else {
						screenState = 7;
						pendingAction = 1;
						loaderKind = 4;
						nextScreenState = 9;
						canvas.animating = false;
					}
				}
				// strings[1] is the continue entry, which loadStrings adds only when store "s"
				// exists; it loads through kind 6 into state 9.
				if (selected.equals(strings[1])) {
					screenState = 7;
					pendingAction = 1;
					loaderKind = 6;
					nextScreenState = 9;
					canvas.animating = false;
				}
				if (selected.equals(strings[31])) {
					screenState = 4;
					canvas.animating = false;
				}
				if (selected.equals(strings[2])) {
					screenState = 5;
					currentTitle = strings[2];
					currentBody = aboutText;
					canvas.animating = false;
				}
				// The language entry responds only when the locale list was loaded, since
				// otherwise localeNames is absent.
				if (localeCodes != null && selected.equals(strings[39]))
					canvas.screenData = buildMenu(logoImage, localeNames, languageIndex, new Object[][] {
							makeLeftItem(strings[38], languageCommand),
							makeRightItem(strings[0], languageBackCommand) });
				// destroyApp saves settings and scores before the MIDlet ends.
				if (selected.equals(strings[21]))
					destroyApp(true);
			}
			if (selectState == 2) {
				// strings[12] and strings[22] swap places through setPaused, and pendingAction 2
				// lets applyPending return the canvas to screen kind 2.
				if (selected.equals(strings[12])) {
					setPaused(true, true);
					pendingAction = 2;
					canvas.animating = false;
				}
				if (selected.equals(strings[22])) {
					setPaused(false, true);
					pendingAction = 2;
					canvas.animating = false;
				}
				if (selected.equals(strings[20])) {
					// Unpausing passes false for relayout because the in-game menu is about to be
					// replaced by the loader.
					if (canvas.paused)
						setPaused(false, false);
					screenState = 7;
					loaderKind = 7;
					nextScreenState = 1;
					canvas.animating = false;
				}
			}
			// A toggle changes the label in both menus so each shows the current setting, but only
			// the menu on screen is laid out again, since replaceAll writes into
			// canvas.screenData.
			if (selected.equals(strings[27])) {
				canvas.soundEnabled = true;
				replaceAll(mainItems, strings[27], strings[26],
						selectState == 1);
				replaceAll(gameMenuItems,
						strings[27],
						strings[26], selectState == 2);
			}
			if (selected.equals(strings[26])) {
				canvas.soundEnabled = false;
				replaceAll(mainItems, strings[26], strings[27],
						selectState == 1);
				replaceAll(gameMenuItems,
						strings[26],
						strings[27], selectState == 2);
			}
			if (selected.equals(strings[34])) {
				canvas.vibrationEnabled = true;
				replaceAll(mainItems, strings[34], strings[33],
						selectState == 1);
				replaceAll(gameMenuItems,
						strings[34],
						strings[33], selectState == 2);
			}
			if (selected.equals(strings[33])) {
				canvas.vibrationEnabled = false;
				replaceAll(mainItems, strings[33], strings[34],
						selectState == 1);
				replaceAll(gameMenuItems,
						strings[33],
						strings[34], selectState == 2);
			}
			if (selected.equals(strings[6])) {
				page = 0;
				screenState = 6;
				canvas.animating = false;
			}
		}
		if (command == cancelCommand) {
			pendingAction = 2;
			canvas.animating = false;
		}
		if (command == aboutBackCommand) {
			screenState = selectState;
			canvas.animating = false;
		}
		if (command == nextPageCommand) {
			page++;
			screenState = 6;
			canvas.animating = false;
		}
		// This block must stay ahead of the page-decrement block: in the other order, back on page
		// 1 would drop to page 0 and then also leave help.
		if (command == helpDoneCommand
				|| command == pageBackCommand
				&& page == 0) {
			screenState = selectState;
			canvas.animating = false;
		}
		if (command == pageBackCommand
				&& page > 0) {
			page--;
			screenState = 6;
			canvas.animating = false;
		}
		if (command == backCommand
				|| command == scoresOkCommand) {
			// Clearing newScore stops the row from blinking the next time the table is shown.
			newScore = -1;
			screenState = 1;
			canvas.animating = false;
		}
		if (command == addCommand) {
			// With the bitmap font charIndex itself is appended as the character; with the system
			// font it indexes alphabet.
			if (!fallbackFont)
				((Object[]) canvas.screenData)[2] = new StringBuffer().append((String) ((Object[]) canvas.screenData)[2]).append((char) charIndex).toString();
			else
				((Object[]) canvas.screenData)[2] = new StringBuffer().append((String) ((Object[]) canvas.screenData)[2]).append(alphabet[charIndex]).toString();
			// Once the name reaches nameLength (3 by default), the left key turns into confirm, so
			// no further letters can be added.
			if (((String) ((Object[]) canvas.screenData)[2]).length() == nameLength)
				((Object[][]) ((Object[]) canvas.screenData)[3])[0] = makeLeftItem(strings[41],
						confirmCommand);
		}
		// Deletion works only on a non-empty name; dropping from 3 to 2 letters puts the add key
		// back.
		if (command == deleteCommand
				&& ((String) ((Object[]) canvas.screenData)[2]).length() > 0) {
			((Object[]) canvas.screenData)[2] = ((String) ((Object[]) canvas.screenData)[2]).substring(0,
					((String) ((Object[]) canvas.screenData)[2]).length() - 1);
			if (((String) ((Object[]) canvas.screenData)[2]).length() == nameLength - 1)
				((Object[][]) ((Object[]) canvas.screenData)[3])[0] = makeLeftItem(strings[38],
						addCommand);
		}
		if (command == confirmCommand) {
			// Shifts rows below the new position down by one, dropping the last: with 5 rows and
			// newScore 1, rows 3 to 1 move to 4 to 2 and row 1 takes the new entry.
			for (int i = scores.length - 1; i > newScore; i--) {
				scores[i] = scores[i - 1];
				scoreNames[i] = scoreNames[i - 1];
			}
			scores[newScore] = canvas.score;
			scoreNames[newScore] = (String) ((Object[]) canvas.screenData)[2];
			// State 8 shows the table with the melody and an OK key.
			screenState = 8;
			canvas.animating = false;
		}
		if (command == canvas.nextLevelCommand) {
			canvas.hideNotify();
			if (screenMode == 1) {
				canvas.fadeInProgress = 0;
				canvas.drawGame(BaseCanvas.backGraphics);
				// Fills both pixel arrays with the whole rendered frame, one row of getWidth()
				// pixels per line.
				BaseCanvas.backBuffer.getRGB(BaseCanvas.savedPixels,
						0,
						canvas.getWidth(),
						0,
						0,
						canvas.getWidth(),
						canvas.getHeight());
				BaseCanvas.backBuffer.getRGB(BaseCanvas.pixels,
						0,
						canvas.getWidth(),
						0,
						0,
						canvas.getWidth(),
						canvas.getHeight());
			}
			// Unlike most commands this one calls showScreen at once, entering the loader with
			// kind 5 towards state 9.
			screenState = 7;
			loaderKind = 5;
			nextScreenState = 9;
			showScreen();
		}
		if (command == canvas.gameEndCommand) {
			canvas.hideNotify();
			try {
				// The saved game is discarded, so its continue entry is removed; when the store is
				// missing the delete throws and the menu is left as it was.
				RecordStore.deleteRecordStore("s");
				mainItems = removeItem(mainItems, strings[1]);
			} catch (Exception _ex) {
			}
			// Find the table position the finished game's score would take
			if (canvas.score != 0) {
				// Stops at the first row whose score is not higher: with scores {500, 300, 100} a
				// score of 300 gets index 1, above the older equal entry, and 50 gets 3, past the
				// end. A score of 0 leaves newScore unchanged.
				newScore = 0;
				do {
					if (newScore >= scores.length)
						break;
					if (canvas.score >= scores[newScore])
						break;
					newScore++;
				} while (true);
			}
			// pendingAction 9 makes showScreen skip reloading title images for the main menu and
			// makes applyPending free the canvas images and sprites.
			pendingAction = 9;
			if (screenMode == 1) {
				canvas.fadeInProgress = 0;
				canvas.drawGame(BaseCanvas.backGraphics);
				BaseCanvas.backBuffer.getRGB(BaseCanvas.savedPixels,
						0,
						canvas.getWidth(),
						0,
						0,
						canvas.getWidth(),
						canvas.getHeight());
				BaseCanvas.backBuffer.getRGB(BaseCanvas.pixels,
						0,
						canvas.getWidth(),
						0,
						0,
						canvas.getWidth(),
						canvas.getHeight());
			}
			if (screenMode == 2)
				canvas.fadeOutProgress = 0;
			if (screenMode == 3) {
				canvas.slideX = canvas.getWidth();
				canvas.slideY = canvas.getHeight();
			}
			// Name entry opens only when the score earned a row; otherwise the main menu returns
			// directly.
			if (canvas.score != 0 && newScore < scores.length) {
				screenState = 3;
				showScreen();
				return;
			}
			screenState = 1;
			showScreen();
		}
	}

	/**
	 * Builds the screen selected by screenState and then resets it to 0, so each request is
	 * acted on once. Several blocks can run in one call only when one of them changes the state
	 * itself, as state 10 does.
	 */
	public void showScreen() {
		if (screenState == 1) {
			// Title images are not reloaded while game-end cleanup is still pending.
			if (pendingAction != 9)
				loadTitleImages();
			selectState = 1;
			canvas.screenKind = 9;
			canvas.screenData = buildMenu(logoImage, mainItems, 0, new Object[][] { makeLeftItem(strings[38],
					selectCommand) });
			canvas.showNotify();
		}
		if (screenState == 2) {
			selectState = 2;
			canvas.hideNotify();
			canvas.screenData = buildMenu(fadedLogoImage, gameMenuItems, 0, new Object[][] {
					makeLeftItem(strings[38], gameMenuCommand),
					makeRightItem(strings[0], cancelCommand) });
			canvas.screenKind = 9;
			canvas.showNotify();
		}
		// States 4 and 8 share one score-table screen: 8 plays the melody and offers OK, 4 offers
		// back. The int[] holds offset 0, title width, left x and a flag that is -1 when the title
		// is wider than the screen: width 240 with title 100 gives x 70.
		if (screenState == 4 || screenState == 8) {
			int textXOffset = canvas.measureText(strings[31]);
			int leftXOffset = (canvas.getWidth() - textXOffset) / 2;
			int rightXOffset = 0;
			if (leftXOffset < 0) {
				leftXOffset = 0;
				rightXOffset = -1;
			}
			// A failed creation leaves player null, so the next visit tries again.
			if (player == null)
				try {
					player = Manager.createPlayer(getClass().getResourceAsStream("/TopScoreMelody.mid"),
							"audio/midi");
					((Player) player).realize();
					((Player) player).addPlayerListener(canvas);
				} catch (Exception e) {
				}
			canvas.screenKind = 3;
			if (screenState == 8) {
				canvas.playSound(player);
				canvas.screenData = (new Object[] {
						fadedLogoImage,
						strings[31],
						new int[] { 0, textXOffset, leftXOffset, rightXOffset },
						(new Object[][] { makeLeftItem(strings[41], scoresOkCommand) }) });
			} else {
				canvas.screenData = (new Object[] {
						fadedLogoImage,
						strings[31],
						new int[] { 0, textXOffset, leftXOffset, rightXOffset },
						(new Object[][] { makeRightItem(strings[0], backCommand) }) });
			}
			canvas.showNotify();
		}
		if (screenState == 6) {
			int textXOffset = canvas.measureText(strings[6]);
			int leftXOffset = (canvas.getWidth() - textXOffset) / 2;
			int rightXOffset = 0;
			if (leftXOffset < 0) {
				leftXOffset = 0;
				rightXOffset = -1;
			}
			Object[] nextItem;
			// Only the last page gets the done key: with 3 pages, pages 0 and 1 show next and page
			// 2 shows done.
			if (page < pages.length - 1)
				nextItem = makeLeftItem(strings[8], nextPageCommand);
			else
				nextItem = makeLeftItem(strings[10], helpDoneCommand);
			canvas.screenKind = 10;
			canvas.screenData = new Object[] {
					fadedLogoImage,
					strings[6],
					pages[page],
					new Object[][] { makeRightItem(strings[0], pageBackCommand),
							nextItem },
					new int[] {
							0,
							canvas.textHeight(pages[page]),
							0,
							textXOffset,
							leftXOffset,
							rightXOffset } };
			canvas.showNotify();
		}
		// The about screen reuses the help screen's kind 10 with currentTitle and currentBody
		// instead of a page.
		if (screenState == 5) {
			int textXOffset = canvas.measureText(currentTitle);
			int leftXOffset = (canvas.getWidth() - textXOffset) / 2;
			int rightXOffset = 0;
			if (leftXOffset < 0) {
				leftXOffset = 0;
				rightXOffset = -1;
			}
			canvas.screenKind = 10;
			canvas.screenData = new Object[] {
					fadedLogoImage,
					currentTitle,
					currentBody,
					new Object[][] { makeRightItem(strings[0], aboutBackCommand) },
					new int[] {
							0,
							canvas.textHeight(currentBody),
							0,
							textXOffset,
							leftXOffset,
							rightXOffset } };
			canvas.showNotify();
		}
		if (screenState == 3) {
			// Letters A-Z followed by digits 0-9 for name entry with the system font
			if (fallbackFont && alphabet == null) {
				// Digits go to slots 26 to 35, since '0' is 48 and 48 - 22 = 26.
				alphabet = new char[36];
				for (char i = 'A'; i < '['; i++)
					alphabet[i - 65] = i;

				for (char j = '0'; j < ':'; j++)
					alphabet[j - 22] = j;

			}
			int textXOffset = canvas.measureText(strings[31]);
			int leftXOffset = (canvas.getWidth() - textXOffset) / 2;
			int rightXOffset = 0;
			if (leftXOffset < 0) {
				leftXOffset = 0;
				rightXOffset = -1;
			}
			canvas.screenKind = 11;
			// The chosen character and the typed name in slot 2 both start empty for each entry.
			charIndex = 0;
			canvas.screenData = new Object[] {
					fadedLogoImage,
					strings[31],
					"",
					(new Object[][] { makeLeftItem(strings[38], addCommand),
							makeRightItem(strings[40], deleteCommand) }),
					new int[] { 0, textXOffset, leftXOffset, rightXOffset } };
			canvas.showNotify();
		}
		if (screenState == 7) {
			canvas.screenKind = 12;
			// The gauge runs from 0 to 100 and the int[] carries loaderKind and nextScreenState to
			// the loader.
			canvas.screenData = new Object[] { new Gauge("", false, 100, 0),
					new int[] { loaderKind, nextScreenState } };
			// When the canvas is not yet current, setCurrent shows it and MIDP then calls
			// showNotify itself.
			if (display.getCurrent() == canvas)
				canvas.showNotify();
			else
				display.setCurrent(canvas);
		}
		if (screenState == 9) {
			canvas.screenKind = 2;
			canvas.repaint();
			canvas.showNotify();
		}
		if (screenState == 10)
			if (frames != null) {
				canvas.screenKind = 1;
				canvas.screenData = new Object[] { frames, slideColors,
						new int[] { 0, 2500, 0, 0 } };
				if (screenMode == 3) {
					canvas.slideX = canvas.getWidth();
					canvas.slideY = canvas.getHeight();
				}
				// frames is released after being handed over, so a later request for state 10
				// falls through to the main menu.
				frames = null;
				canvas.showNotify();
			} else {
				// The nested call builds the main menu and resets screenState; the outer call then
				// finds no other state to handle.
				screenState = 1;
				showScreen();
			}
		if (screenState == 11) {
			canvas.screenKind = 9;
			// The startup language list has no back key, unlike the one opened from the main menu.
			canvas.screenData = buildMenu(logoImage, localeNames, languageIndex, new Object[][] { makeLeftItem(strings[38],
					languageCommand) });
			canvas.showNotify();
		}
		// Resetting here makes each request act once, even if showScreen is called again with no
		// new state.
		screenState = 0;
	}

	/**
	 * Runs one deferred step and clears it: 1 drops logoImage so loadTitleImages reloads it later,
	 * 2 returns to screen kind 2 without screen data, 9 frees canvas images and sprites.
	 */
	public final void applyPending() {
		if (pendingAction == 1)
			logoImage = null;
		if (pendingAction == 2) {
			canvas.screenKind = 2;
			canvas.repaint();
			canvas.showNotify();
			canvas.screenData = null;
		}
		if (pendingAction == 9) {
			canvas.freeImages();
			canvas.clearSprites();
		}
		pendingAction = 0;
	}

	/**
	 * The in-game menu shows the label that flips the state, strings[22] while paused and
	 * strings[12] otherwise; relayout is true only when that menu is on screen.
	 */
	public final void setPaused(boolean paused, boolean relayout) {
		canvas.paused = paused;
		if (paused)
			replaceAll(gameMenuItems,
					strings[12],
					strings[22],
					relayout);
		else
			replaceAll(gameMenuItems,
					strings[22],
					strings[12],
					relayout);
	}

	/**
	 * oldValue must be present in the array, because its index is used without a check. When
	 * replace is true, canvas.screenData must be a menu built by buildMenu, whose slot 4 holds the
	 * per-row layout.
	 */
	public final void replaceAll(String array[], String oldValue, String newValue,
			boolean replace) {
		// Row layout is x offset 0, text width, centred x and a flag that is -1 when the text had
		// to be clamped; the clamping rules match buildMenu.
		int i = indexOf(array, oldValue);
		array[i] = newValue;
		if (replace) {
			((int[][]) ((Object[]) canvas.screenData)[4])[i][0] = 0;
			((int[][]) ((Object[]) canvas.screenData)[4])[i][1] = canvas.measureText(array[i]);
			((int[][]) ((Object[]) canvas.screenData)[4])[i][2] = (canvas.getWidth() - ((int[][]) ((Object[]) canvas.screenData)[4])[i][1]) / 2;
			if (layoutMode == 1) {
				if (((int[][]) ((Object[]) canvas.screenData)[4])[i][2] < arrowImages[0].getWidth()) {
					((int[][]) ((Object[]) canvas.screenData)[4])[i][2] = arrowImages[0].getWidth();
					((int[][]) ((Object[]) canvas.screenData)[4])[i][3] = -1;
				}
			} else if (layoutMode == 2) {
				if (((int[][]) ((Object[]) canvas.screenData)[4])[i][2] < 0) {
					((int[][]) ((Object[]) canvas.screenData)[4])[i][2] = 0;
					((int[][]) ((Object[]) canvas.screenData)[4])[i][3] = -1;
				}
			} else {
				((int[][]) ((Object[]) canvas.screenData)[4])[i][3] = 0;
			}
		}
	}

	/**
	 * Returns the first match or -1; a null element makes equals throw.
	 */
	public final int indexOf(String strings[], String str) {
		for (int i = 0; i < strings.length; i++)
			if (strings[i].equals(str))
				return i;

		return -1;
	}

	/**
	 * position may run from 0 to the array length: inserting X at 1 into {A, B, C} gives {A, X, B,
	 * C}, and position equal to the length appends.
	 */
	public final String[] insertItem(String oldArray[], String newElement, int position) {
		String newArray[] = new String[oldArray.length + 1];
		boolean shifted = false;
		for (int i = 0; i < newArray.length; i++)
			if (i == position) {
				shifted = true;
				newArray[i] = newElement;
			} else {
				newArray[i] = oldArray[shifted ? i - 1 : i];
			}

		return newArray;
	}

	/**
	 * Returns the same array when the string is absent, so callers can always assign the result
	 * back.
	 */
	public final String[] removeItem(String strings[], String str) {
		int i;
		if ((i = indexOf(strings, str)) != -1)
			return removeIndex(strings, i);
		else
			return strings;
	}

	/**
	 * index must be in range; removing index 1 from {A, B, C} gives {A, C}.
	 */
	public final String[] removeIndex(String strings[], int index) {
		String newStrings[] = new String[strings.length - 1];
		boolean indexFound = false;
		for (int i = 0; i < strings.length; i++)
			if (i == index) {
				indexFound = true;
			} else {
				newStrings[indexFound ? i - 1 : i] = strings[i];
			}

		return newStrings;
	}

	public final void loadStrings(Gauge gauge) {
		try {
			// Language 0 reads "/lang" and language n reads "/lang" followed by n, for example
			// "/lang2".
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/lang").append(languageIndex > 0 ? (new StringBuffer()).append("").append(languageIndex).toString() : "").toString()));
			canvas.breakWords = false;
			byte format;
			// A first byte of 10 or 11 turns on word breaking for wrapped text.
			if ((format = input.readByte()) == 10 || format == 11)
				canvas.breakWords = true;
			strings = new String[input.readUnsignedByte()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = input.readUTF();
				canvas.encodeText(strings[i], glyphChars);
			}

			// Entries this build never shows
			byte[] unusedIndices = { 3, 5, 7, 11, 13, 14, 16, 17, 18, 23, 24, 25, 28, 30, 35, 36, 37 };
			for (int i = 0; i < unusedIndices.length; i++)
				strings[unusedIndices[i]] = "";

			gauge.setValue(20);
			// The bytes and string read here are skipped, keeping the stream aligned with the
			// difficulty names that follow.
			input.readByte();
			input.readByte();
			input.readUnsignedByte();
			input.readUTF();
			difficultyNames = new String[input.readUnsignedByte()];
			for (int i = 0; i < difficultyNames.length; i++) {
				difficultyNames[i] = input.readUTF();
				canvas.encodeText(difficultyNames[i], glyphChars);
			}

			aboutText = input.readUTF();
			canvas.encodeText(aboutText, glyphChars);
			input.readUTF();
			pages = new String[input.readUnsignedByte()];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = input.readUTF();
				canvas.encodeText(pages[i], glyphChars);
			}

			gauge.setValue(30);
			// Each message is preceded by one byte that is skipped.
			canvas.messages = new String[input.readUnsignedByte()];
			for (int i = 0; i < canvas.messages.length; i++) {
				input.readByte();
				canvas.messages[i] = input.readUTF();
				canvas.encodeText(canvas.messages[i], glyphChars);
			}

			input.close();
			// With the bitmap font every text is re-encoded against glyphChars and long texts are
			// wrapped to the screen width; with the system font only wrapping is done and metrics
			// come from the default font.
			if (!fallbackFont) {
				for (int i = 0; i < strings.length; i++)
					strings[i] = canvas.encodeText(strings[i], glyphChars);

				for (int j = 0; j < difficultyNames.length; j++)
					difficultyNames[j] = canvas.encodeText(difficultyNames[j], glyphChars);

				aboutText = canvas.wrapText(canvas.encodeText(aboutText, glyphChars), canvas.getWidth());
				for (int j = 0; j < pages.length; j++)
					pages[j] = canvas.wrapText(canvas.encodeText(pages[j], glyphChars), canvas.getWidth());

				for (int j = 0; j < canvas.messages.length; j++)
					canvas.messages[j] = canvas.encodeText(canvas.messages[j], glyphChars);

			} else {
				lineHeight = (byte) font.getHeight();
				// Width of 'w' serves as the character width with the system font.
				charWidth = (byte) font.charWidth('w');
				spaceWidth = (byte) font.charWidth(' ');
				spacing = 0;
				lineGap = 0;
				dashChar = '-';
				spaceChar = ' ';
				newlineChar = '\n';
				aboutText = canvas.wrapText(aboutText, canvas.getWidth());
				for (int j = 0; j < pages.length; j++)
					pages[j] = canvas.wrapText(pages[j], canvas.getWidth());

			}
			gauge.setValue(40);
			// Any read failure ends loading here, but the menus below are still built from
			// whatever strings were loaded.
			System.gc();
		} catch (Exception _ex) {
		}
		mainItems = (new String[] { strings[15], strings[31], strings[6], strings[2], strings[21] });
		gameMenuItems = (new String[] { strings[12], strings[6], strings[20] });
		if (hasVibration) {
			String toggleLabel;
			// The label shown is the one that flips the setting: selecting strings[33] turns
			// vibration off and strings[34] turns it on.
			if (canvas.vibrationEnabled)
				toggleLabel = strings[33];
			else
				toggleLabel = strings[34];
			mainItems = insertItem(mainItems, toggleLabel, 1);
			gameMenuItems = insertItem(gameMenuItems, toggleLabel, 1);
		}
		if (hasSound) {
			String toggleLabel;
			if (canvas.soundEnabled)
				toggleLabel = strings[26];
			else
				toggleLabel = strings[27];
			// Sound is inserted at 1 after vibration, so it ends above it: {15, 31, 6, 2, 21}
			// becomes {15, sound, vibration, 31, 6, 2, 21}.
			mainItems = insertItem(mainItems, toggleLabel, 1);
			gameMenuItems = insertItem(gameMenuItems, toggleLabel, 1);
		}
		// A saved game record enables the continue entry
		try {
			// Opening without create throws when no saved game exists, which skips the continue
			// entry.
			RecordStore record = RecordStore.openRecordStore("s", false);
			record.closeRecordStore();
			mainItems = insertItem(mainItems, strings[1], 0);
		} catch (Exception _ex) {
		}
		if (localeCodes != null)
			mainItems = insertItem(mainItems, strings[39], mainItems.length - 1);
	}

	public final void loadResources(Gauge gauge) {
		canvas.setBacklight(true);
		// Portrait screens use layout 2 and landscape screens use layout 1. tintColor halves each
		// channel in 16.16 fixed point, so 0xC08040 gives 0x604020.
		if (layoutMode == 0) {
			if (canvas.getHeight() > canvas.getWidth()) {
				layoutMode = 2;
				int half = 32768;
				tintColor = ((baseColor >> 16 & 0xff) * half >> 16 & 0xff) << 16 | ((baseColor >> 8 & 0xff) * half >> 16 & 0xff) << 8
						| (baseColor & 0xff) * half >> 16 & 0xff;
			} else {
				layoutMode = 1;
			}
		}
		try {
			// The font file holds glyph count, four metric bytes, an image-format flag, a palette,
			// five images, then each glyph's text, width and pixels. Any failure switches to the
			// system font.
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/font0.bsf"));
			glyphCount = input.readChar();
			glyphImages = new Image[glyphCount];
			if (layoutMode == 2)
				dimGlyphImages = new Image[glyphCount];
			glyphChars = new String[glyphCount];
			lineHeight = input.readByte();
			spaceWidth = input.readByte();
			spacing = input.readByte();
			lineGap = input.readByte();
			int imageFlags = 67;
			if (input.readBoolean())
				imageFlags = -61;
			byte[] palette = new byte[input.readByte() * 3];
			for (int i = 0; i < palette.length; i++)
				palette[i] = input.readByte();
			arrowImages = new Image[4];
			// Four icons followed by the background, each as width, height and pixel bytes
			for (int i = 0; i < 5; i++) {
				byte width = input.readByte();
				byte height = input.readByte();
				int size = width * height;
				// Each image is rebuilt as a byte array with width and height in bytes 2 to 5, the
				// format flag in 6, palette size in 7, the palette, then pixel bytes, for
				// BaseCanvas.decodeImage.
				byte[] data = new byte[8 + palette.length + size];
				data[2] = (byte) (width >> 8);
				data[3] = width;
				data[4] = (byte) (height >> 8);
				data[5] = height;
				data[6] = (byte) imageFlags;
				data[7] = (byte) (palette.length / 3);
				System.arraycopy(palette, 0, data, 8, palette.length);
				for (int j = 0; j < size; j++)
					data[8 + palette.length + j] = input.readByte();
				if (i < 4)
					arrowImages[i] = BaseCanvas.decodeImage(data);
				else
					iconImage = BaseCanvas.decodeImage(data);
			}
			gauge.setValue(10);
			// charWidth ends up as the widest glyph. The gauge moves from 10 to 20 in fixed point:
			// glyph 5 of 10 gives (5 << 16) / 10 = 32768, times 10 shifted right by 16 gives 5, so
			// the gauge reads 15.
			for (int i = 0; i < glyphCount; i++) {
				glyphChars[i] = input.readUTF();
				byte width = input.readByte();
				charWidth = (byte) Math.max(charWidth, width);
				int size = width * lineHeight;
				byte[] data = new byte[8 + palette.length + size];
				data[2] = (byte) (width >> 8);
				data[3] = width;
				data[4] = (byte) (lineHeight >> 8);
				data[5] = lineHeight;
				data[6] = (byte) imageFlags;
				data[7] = (byte) (palette.length / 3);
				System.arraycopy(palette, 0, data, 8, palette.length);
				for (int j = 0; j < size; j++)
					data[8 + palette.length + j] = input.readByte();
				glyphImages[i] = BaseCanvas.decodeImage(data);
				if (layoutMode == 2)
					dimGlyphImages[i] = BaseCanvas.decodeImage(BaseCanvas.adjustBrightness(data, -50));
				gauge.setValue(10 + (10 * ((i << 16) / glyphCount) >> 16));
			}
			// dashChar holds the encoded character for '-' in this font.
			dashChar = canvas.encodeText("-", glyphChars).charAt(0);
			input.close();
			System.gc();
		} catch (Exception e) {
			fallbackFont = true;
		}
		try {
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/mlang"));
			// Entries are a display name and a locale code; the last code contained in the device
			// locale wins, and saved settings may then override it.
			byte count = input.readByte();
			localeNames = new String[count];
			localeCodes = new String[count];
			String locale = System.getProperty("microedition.locale");
			for (int i = 0; i < count; i++) {
				localeNames[i] = input.readUTF();
				localeCodes[i] = input.readUTF();
				if (locale != null && locale.indexOf(localeCodes[i]) != -1)
					languageIndex = i;
			}
			for (int i = 0; i < count; i++)
				localeNames[i] = canvas.encodeText(localeNames[i], glyphChars);
		} catch (Exception e) {
		}
		// Sound and vibration default to what the device supports unless the saved record says
		// otherwise.
		canvas.soundEnabled = hasSound;
		canvas.vibrationEnabled = hasVibration;
		try {
			// The record is read here only for settings, because languageIndex must be known
			// before loadStrings picks its file.
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(loadRecord("d")));
			languageIndex = input.readByte();
			difficulty = input.readByte();
			canvas.soundEnabled = input.readBoolean();
			canvas.vibrationEnabled = input.readBoolean();
			input.close();
		} catch (Exception e) {
		}
		loadStrings(gauge);
		if (listTop == 0) {
			if (layoutMode == 1)
				listTop = canvas.getHeight() - lineHeight * 2 - lineGap;
			if (layoutMode == 2)
				listTop = canvas.getHeight() - lineHeight * 4 - lineGap * 3;
		}
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(loadRecord("d")));
			// The second pass skips the four settings fields already applied and reads the table.
			input.readByte();
			input.readByte();
			input.readBoolean();
			input.readBoolean();
			scores = new int[input.readByte()];
			scoreNames = new String[scores.length];
			for (int i = 0; i < scores.length; i++) {
				scores[i] = input.readInt();
				scoreNames[i] = input.readUTF();
			}
			input.close();
		} catch (Exception e) {
			// No saved table: fill as many rows as fit on screen
			scores = new int[(canvas.getHeight() - lineHeight * 2) / (lineHeight + lineGap)];
			scoreNames = new String[(canvas.getHeight() - lineHeight * 2) / (lineHeight + lineGap)];
			String defaultName = "AAA";
			if (!fallbackFont)
				defaultName = canvas.encodeText(defaultName, glyphChars);
			for (int i = 0; i < scoreNames.length; i++)
				scoreNames[i] = defaultName;
		}
		if (slideColors != null) {
			try {
				frames = new Image[2][];
				int count = 1;
				try {
					// Count numbered frames until a resource is missing
					while (true) {
						// getResourceAsStream returns null for a missing file, so read throws and
						// ends the count; frames "_1" to "_3" give count 4, leaving slot 0 for the
						// base image.
						InputStream probe = getClass().getResourceAsStream((new StringBuffer()).append(slidePrefixes[0]).append("_").append(count).append(".png").toString());
						probe.read();
						probe.close();
						count++;
					}
				} catch (Exception e) {
					frames[0] = new Image[count];
					if (preloadFrames) {
						for (int i = 1; i < count; i++) {
							frames[0][i] = Image.createImage((new StringBuffer()).append(slidePrefixes[0]).append("_").append(i).append(".png").toString());
							// Gauge moves from 40 to 60: frame 2 of 4 gives (2 << 16) / 4 = 32768,
							// times 20 shifted right 16 gives 10, so 50.
							gauge.setValue(40 + ((i << 16) / count * 20 >> 16));
						}
					}
					int index = 1;
					Image image;
					// Each further numbered base image adds one animation set and one colour entry.
					// The last set and its colour stay at the end of the arrays.
					do {
						try {
							// createImage throws IOException once no further numbered base image
							// exists, which ends the loop.
							image = Image.createImage((new StringBuffer()).append(slidePrefixes[0]).append(index).append(".png").toString());
							Image[][] grown = new Image[frames.length + 1][1];
							int[] colors = new int[slideColors.length + 1];
							colors[index] = slideColors[0];
							colors[colors.length - 1] = slideColors[slideColors.length - 1];
							for (int j = 0; j < index; j++) {
								grown[j] = frames[j];
								colors[j] = slideColors[j];
							}
							frames = grown;
							slideColors = colors;
							String[] names = new String[slidePrefixes.length + 1];
							for (int j = 0; j < index; j++)
								names[j] = slidePrefixes[j];
							// The new prefix is the base prefix plus the number, placed at index:
							// {"/bsg", "/title"} becomes {"/bsg", "/bsg1", "/title"}.
							names[index] = (new StringBuffer()).append(slidePrefixes[0]).append(index).toString();
							for (int j = index + 1; j < names.length; j++)
								names[j] = slidePrefixes[j - 1];
							slidePrefixes = names;
							index++;
						} catch (IOException e1) {
							image = null;
						}
					} while (image != null);
					gauge.setValue(50);
					int lastCount = 1;
					try {
						while (true) {
							// The last set's frames are counted the same way using the last
							// prefix.
							InputStream probe = getClass().getResourceAsStream((new StringBuffer()).append(slidePrefixes[slidePrefixes.length - 1]).append("_").append(lastCount).append(".png").toString());
							probe.read();
							probe.close();
							lastCount++;
						}
					} catch (Exception e1) {
						frames[frames.length - 1] = new Image[lastCount];
						if (preloadFrames) {
							for (int i = 1; i < lastCount; i++) {
								frames[frames.length - 1][i] = Image.createImage((new StringBuffer()).append(slidePrefixes[slidePrefixes.length - 1]).append("_").append(i).append(".png").toString());
								gauge.setValue(40 + ((i << 16) / lastCount * 20 >> 16));
							}
						}
						// Slot 0 of the first and last sets holds their base images, and the last
						// set's base image becomes the menu logo.
						frames[0][0] = Image.createImage((new StringBuffer()).append(slidePrefixes[0]).append(".png").toString());
						frames[frames.length - 1][0] = Image.createImage((new StringBuffer()).append(slidePrefixes[slidePrefixes.length - 1]).append(".png").toString());
						logoImage = frames[frames.length - 1][0];
						// The background colour comes from the colour entry at the last set's
						// index.
						backgroundColor = slideColors[frames.length - 1];
						gauge.setValue(60);
					}
				}
			} catch (IOException e) {
			}
		}
		loadTitleImages();
		canvas.loadAssets(gauge);
		gauge.setValue(100);
		canvas.vibrateFor(50, 300, true);
	}

	public final Object[] makeLeftItem(String label, Command command) {
		// Layout is a type code, 0, label width, x 0 and a flag that is -1 when the label is wider
		// than 3/7 of the screen: for width 240 the limit is 240 / 7 * 3 = 102.
		return (new Object[] { label,
				new int[] { -6, 0, canvas.measureText(label), 0,
						canvas.measureText(label) > canvas.getWidth() / 7 * 3 ? -1 : 0 },
				command });
	}

	public final Object[] makeRightItem(String label, Command command) {
		// The x is screen width minus the label width, capped at 3/7 of the screen: width 240 with
		// label 60 gives x 180, and label 120 gives 240 - 102 = 138.
		return (new Object[] { label,
				new int[] { -7, 0, canvas.measureText(label),
						canvas.getWidth()
								- (canvas.measureText(label) < canvas.getWidth() / 7 * 3 ? canvas.measureText(label)
										: canvas.getWidth() / 7 * 3),
						canvas.measureText(label) > canvas.getWidth() / 7 * 3 ? -1 : 0 },
				command });
	}

	public final Object buildMenu(Image img, String item[], int selectedIndex, Object commands[][]) {
		// The item array itself goes into the result, so later edits by replaceAll to mainItems or
		// gameMenuItems show on the menu built from it.
		int contents[][] = new int[item.length][4];
		for (int i = 0; i < contents.length; i++) {
			contents[i][1] = canvas.measureText(item[i]);
			// Rows are centred; width 176 with text 200 gives -12, which layout 2 clamps to 0 and
			// layout 1 raises to the arrow width, both setting flag -1.
			contents[i][2] = (canvas.getWidth() - contents[i][1]) / 2;
			if (layoutMode == 1 && contents[i][2] < arrowImages[0].getWidth()) {
				contents[i][2] = arrowImages[0].getWidth();
				contents[i][3] = -1;
			}
			if (layoutMode == 2 && contents[i][2] < 0) {
				contents[i][2] = 0;
				contents[i][3] = -1;
			}
		}

		// Slot order is image, items, selected-index holder, soft keys, row layout, which
		// commandAction and replaceAll read by position.
		return new Object[] { img, item, new int[] { selectedIndex }, commands, contents };
	}

	public final void loadTitleImages() {
		try {
			// Both images come from the last slide prefix; a faded copy is made only when no
			// "faded" resource exists.
			if (logoImage == null)
				logoImage = Image.createImage((new StringBuffer()).append(slidePrefixes[slidePrefixes.length - 1]).append(".png").toString());
			if (fadedLogoImage == null) {
				try {
					fadedLogoImage = Image.createImage((new StringBuffer()).append(slidePrefixes[slidePrefixes.length - 1]).append("faded.png").toString());
				} catch (IOException _ex) {
					// The factor is about 0.8 in 16.16 fixed point, leaving about one fifth of
					// each channel: red 200 gives -200 * 52428 >> 16 = -160, so 40. Alpha is
					// dropped because only the three channels are reassembled.
					int alpha = 52428;
					int rgb[] = new int[logoImage.getWidth() * logoImage.getHeight()];
					logoImage.getRGB(rgb,
							0,
							logoImage.getWidth(),
							0,
							0,
							logoImage.getWidth(),
							logoImage.getHeight());
					for (int i = 0; i < rgb.length; i++) {
						int red = rgb[i] >> 16 & 0xff;
						int green = rgb[i] >> 8 & 0xff;
						int blue = rgb[i] & 0xff;
						rgb[i] = (red + (-red * alpha >> 16)) << 16
								| (green + (-green * alpha >> 16)) << 8
								| blue + (-blue * alpha >> 16);
					}

					fadedLogoImage = Image.createImage(logoImage.getWidth(), logoImage.getHeight());
					fadedLogoImage.getGraphics().drawRGB(rgb,
							0,
							logoImage.getWidth(),
							0,
							0,
							logoImage.getWidth(),
							logoImage.getHeight(),
							false);
				}
			}
		} catch (IOException _ex) {
		}
	}

	public final void paintScores(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		if (((Object[]) canvas.screenData)[0] != null)
			g.drawImage((Image) ((Object[]) canvas.screenData)[0],
					canvas.getWidth() / 2,
					canvas.getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		// The title x is slideX plus the layout's x and offset, so the title moves with the
		// slide-in.
		canvas.drawText(g, (String) ((Object[]) canvas.screenData)[1], glyphImages, canvas.slideX + ((int[]) ((Object[]) canvas.screenData)[2])[2] + ((int[]) ((Object[]) canvas.screenData)[2])[0], canvas.slideY, Graphics.TOP | Graphics.LEFT);
		int y = canvas.slideY + (canvas.getHeight() - lineHeight * scores.length - lineGap * (scores.length - 1)) / 2;
		String zeroDigit = canvas.encodeText("0", glyphChars);
		for (int i = 0; i < scores.length; i++) {
			// The new entry blinks once the slide-in has finished
			if (i != newScore || canvas.slideX == 0 && canvas.slideY == 0 && blinkPhase == 1) {
				canvas.drawText(g, scoreNames[i], glyphImages, canvas.slideX + canvas.getWidth() / 4, y, Graphics.TOP | Graphics.HCENTER);
				String s;
				// Scores are padded with leading zeros to numsLength digits, so 42 becomes 00042.
				for (s = canvas.encodeText((new StringBuffer()).append("").append(scores[i]).toString(), glyphChars); s.length() < numsLength;)
					if (!fallbackFont) {
						s = (new StringBuffer()).append(zeroDigit).append(s).toString();
					} else {
						s = (new StringBuffer()).append(0).append(s).toString();
					}

				canvas.drawText(g, s, glyphImages, canvas.slideX + canvas.getWidth() - canvas.getWidth() / 4, y, Graphics.TOP | Graphics.HCENTER);
			}
			y += lineHeight + lineGap;
		}

		// blinkPhase flips once per paint after the slide ends, so the new row is drawn on every
		// other frame.
		if (canvas.slideX == 0 && canvas.slideY == 0)
			blinkPhase ^= 1;
	}

	public void paintProgress(Graphics g, int progress) {
		g.setColor(16777215);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// The track is 5/6 of the screen width, and progress is scaled in 8.8 fixed point: width
		// 240 gives a 200 track, and progress 50 gives (50 << 8) / 100 = 128, so 200 * 128 >> 8 =
		// 100.
		int barLength = (canvas.getWidth() - canvas.getWidth() / 6) * ((progress << 8) / 100) >> 8;
		int barHeight = canvas.getHeight() / 10;
		g.setColor(255);
		// The bar is blue on white, centred horizontally and placed two bar heights above the
		// bottom, with the black outline drawn over the full track.
		g.fillRect((canvas.getWidth() - (canvas.getWidth() - canvas.getWidth() / 6)) / 2, canvas.getHeight() - barHeight * 2, barLength, barHeight);
		g.setColor(0);
		g.drawRect((canvas.getWidth() - (canvas.getWidth() - canvas.getWidth() / 6)) / 2, canvas.getHeight() - barHeight * 2, canvas.getWidth() - canvas.getWidth() / 6, barHeight);
	}
}
