/*
 * Runs a tile-based platform game on a 128x160 MIDP canvas, with both land and underwater levels.
 * loadAssets and loadConfig prepare the digits, sounds, key patterns and tile collision rules.
 * startLevel, advanceLevel and restoreState then call loadLevel, which reads a level map into
 * tileGrid, the moving-object tables and the sprite lists, and loads the images those need. Once
 * showNotify starts the thread, run calls render(null) about every 66 ms to step updateGame, then
 * requests a repaint that draws renderScene; both go through the synchronized render, so a tick
 * and a paint never overlap. The player, enemies and shots keep their state in int arrays inside
 * linked CClosure nodes, and saveState and restoreState write and read those arrays, the tile
 * types and the object table in one fixed order.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelCanvas extends BaseCanvas implements Runnable {
	/**
	 * Held-key flags by index: 0 up, 1 right, 2 down, 3 left, 4 fire. keyPressed sets them and
	 * keyReleased clears them. updateGame also clears up after a land jump and fire after a shot,
	 * so holding those keys does not repeat the action.
	 */
	private boolean[] keyStates = new boolean[7];
	private boolean running;
	private Thread gameThread;
	/**
	 * Chooses how run waits before the first tick. Value 0, set by restoreState, waits for any key
	 * press; value 1, set by startLevel and advanceLevel, waits two seconds.
	 */
	private int mode;
	private boolean anyKeyPressed;
	/**
	 * Four bytes per cell in row-major order, so cell (row, col) starts at (row * levelCols + col)
	 * * 4. Byte [0] is the collision type indexing collisionTable, [1] the tile image index or -1
	 * when empty, [2] the item index into itemFrames or -1, and [3] the index of the moving object
	 * whose top-left falls in the cell, or -1.
	 */
	private byte[] tileGrid;
	private static int itemCount;
	/**
	 * Three bytes per item, written by buildItemTable: animation kind, current frame and last
	 * frame. Cells point here through byte [2] of tileGrid, and several cells can share one entry.
	 */
	private byte[] itemFrames;
	private Vector itemList;
	private Image[] backgrounds;
	private byte bgMode;
	private int bgOffset;
	private int bgIndex;
	private int bgScrollX;
	private int bgOffsetY;
	private int levelWidth;
	private int levelHeight;
	private int bgScrollRange;
	private int shakeTimer;
	/**
	 * One row of 16 ints per moving object: [0],[1] position, [3] tile image, [4] item index,
	 * [5],[6] current segment delta, [7] steps taken, [8] steps in the segment, [9] path point,
	 * [10],[11] segment start, [12] path index, [13] direction mode (0 loop, 1 forward, -1
	 * backward).
	 */
	private int[][] objects;
	/**
	 * objectPaths[path][point] holds [0],[1] the delta to the next point, [2] the number of ticks
	 * for that segment, and [3],[4] the point's start position, all in world units.
	 */
	private int[][][] objectPaths;
	/**
	 * Holds the object the player landed on during this tick, else -1; updateObjects then moves
	 * the player by that object's own displacement.
	 */
	private int riddenObject;
	/**
	 * Camera centre in world units. renderScene puts this point at screen pixel (64, 80), and
	 * setCamera keeps it inside the level.
	 */
	private int camX = 0;
	private int camY = 0;
	private boolean frozen;
	private boolean objectsStatic;
	private int animTick = 0;
	/**
	 * Fifteen flags, one per value of animTick; only flagged ticks advance animation frames.
	 */
	private boolean[] animTickFlags;
	private Image[] digitImages;
	private Image livesIcon;
	private Image ammoIcon;
	private Image shotImage;
	private Image arrowImage;
	private Image barImage;
	private Image[][] tileImages;
	private Image[][] playerImages;
	private Image[][][] enemyImages;
	private Image gradientImage;
	private int camXMax;
	private int camYMax;
	private int arrowX;
	private int barX;
	private int maxPower;
	private int[] enemyHealth = new int[]{2, 1, 10};
	private int[] scoreValues = new int[]{100, 200, 1000};
	private int[] enemySpeeds = new int[]{60, 120, 60};
	/**
	 * For each enemy image type, the first frame's width and height multiplied by 85, which is
	 * close to the 1024/12 world units per pixel. Used for hit boxes and for anchoring drawn
	 * frames.
	 */
	private int[][] spriteSizes = new int[8][2];
	/**
	 * Heads of doubly linked lists: 0 the player, 1 enemy types 0 to 2, 2 type 3, 3 types 4 and
	 * above, 5 missiles fired by type 2, 6 the player's shots.
	 */
	private CClosure[] spriteLists;
	/**
	 * Its colors array holds 13 ints: [0],[1] position and [2],[3] velocity in world units, [4]
	 * health, [5] lives, [6] score, [7] upper frame set, [8] body frame set, [9] body frame, [11]
	 * ammo and [12] upper frame.
	 */
	private CClosure player;
	private int levelRows;
	private int levelCols;
	/**
	 * The five lowest decimal digits of the score, most significant first, refreshed by
	 * updateScoreDigits.
	 */
	private int[] scoreDigits = new int[5];
	private int layerEnd = 0;
	private int layerStart = 0;
	private int typeCount = 0;
	/**
	 * Four bytes per entry from config.dat: [0] the tile image value that findTypeIndex matches,
	 * [1] animation kind, [2] a starting frame of 0, and [3] the last frame.
	 */
	private byte[] typeTable;
	/**
	 * Pairs of (x, y) offsets from the player's top-left at which tiles are tested. Probes
	 * layerStart up to layerEnd - 1 run on each half step.
	 */
	private int[] probeOffsets;
	/**
	 * For each collision type and probe, the list of {code, parameter} rules that fire there.
	 * Codes are stored 18 lower than in the file, so updateGame tests values from -18 to -1.
	 */
	private int[][][][] collisionTable;
	private int[] startHealth = new int[]{10, 5, 3};
	private int difficulty = 0;
	private boolean jumping;
	private boolean underwater;
	/**
	 * Game phase: 0 play, 1 life lost, 2 game over, 3 level cleared, 4 level intro, 5 ending text,
	 * 7 exit animation. stateTimer counts ticks down in every phase except 0, where it times the
	 * hurt blinking.
	 */
	private int state;
	private int stateTimer;
	private int spawnX;
	private int spawnY;
	private int levelNumber;
	private String title;
	private int titleTime;
	private boolean outOfAmmo = false;
	private int secondCount = 0;
	private boolean facingRight = true;
	private boolean blinking = false;
	private int climbSpeed = 0;
	private int pendingCommand = -1;
	private int animLimit = 0;
	private int walkFrame = -1;
	/**
	 * Exit animation chosen by the exit rule's parameter: 0 walks right, 1 dives down, 2 rises. It
	 * is reset to -1 once the animation ends.
	 */
	private int exitKind;
	private int targetX = -1;
	private int targetY = -1;
	private int exitStepY;
	/**
	 * Horizontal camera lead added to the player's x. It moves 512 per tick toward 4096 when
	 * facing right and toward -1024 when facing left.
	 */
	private int cameraOffsetX;
	private int playerWidth;
	private int playerHeight;
	private int cameraShift = 0;
	/**
	 * True when the player still has to be drawn after the tile pass; drawPlayer clears it.
	 */
	private boolean playerPending = true;
	private int barSegmentWidth = 0;
	private int barDrawX = 0;
	private int digitWidth = 0;
	private int barSegmentCount = 0;
	/**
	 * (column, row) offsets of tiles right of and below the player's cell that renderScene paints
	 * again after drawing the player.
	 */
	private int[][] neighborOffsets;
	private Object[] sounds;

	// Cuts a width x height block at (x, y) out of a raw image buffer, keeping its header.
	private final byte[] extractFrame(byte[] source, int x, int y, int width, int height) {
		// The first two bytes give the header length, and two is added to reach the pixels. The
		// whole header, palette included, is copied, and only bytes 2 to 5 are rewritten with the
		// new width and height.
		int header = (source[0] & 255) << 8 | (source[1] & 255) + 2;
		byte[] frame = new byte[header + width * height];
		System.arraycopy(source, 0, frame, 0, header);
		frame[2] = (byte)(width >> 8 & 255);
		frame[3] = (byte)(width & 255);
		frame[4] = (byte)(height >> 8 & 255);
		frame[5] = (byte)(height & 255);
		// The source width, read from big-endian bytes 2 and 3, is the stride between source rows.
		int sourceWidth = (source[2] & 255) << 8 | source[3] & 255;

		// Copies one byte per pixel, row by row. For digit 3 in loadAssets, x is 24, so source
		// columns 24 to 31 of rows 0 to 7 are taken.
		for(int row = 0; row < height; ++row) {
			for(int col = 0; col < width; ++col) {
				frame[header + row * width + col] = source[header + (y + row) * sourceWidth + x + col];
			}
		}

		return frame;
	}

	public final void loadAssets(Gauge gauge) {
		// Slot 0 holds the player with 13 ints; the other slots stay null until loadLevel or
		// restoreState fill them.
		this.spriteLists = new CClosure[7];
		this.spriteLists[0] = new CClosure(this, new int[13]);
		this.player = this.spriteLists[0];
		this.animTickFlags = new boolean[15];

		for(int i = 0; i < 15; ++i) {
			this.animTickFlags[i] = false;
		}

		// Marks ticks 0, 2, 5, 7, 10 and 12 (i * 15 / 6 for i from 0 to 5), so frames advance six
		// times in each 15-tick cycle.
		for(int i = 0; i < 6; ++i) {
			this.animTickFlags[i * 15 / 6] = true;
		}

		this.loadImages(null);

		for(int i = 0; i < 5; ++i) {
			// Messages 0 to 4 are wrapped here to 116 pixels; drawMessageBox wraps them again at
			// 128 when drawing.
			messages[i] = wrapText(messages[i], 116);
		}

		this.title = wrapText(messages[5], 116);
		// State 5 scrolls the ending text up one pixel per tick, starting from stateTimer =
		// titleTime. A 150-pixel text gives 150 - 72 + 10 = 88 ticks; a short text still gets 10.
		this.titleTime = textHeight(this.title) - 72;
		if(this.titleTime < 0) {
			this.titleTime = 0;
		}

		this.titleTime += 10;
		// Six key patterns are registered in this order. keyPressed stores trackKey's result in
		// pendingCommand, and updateGame acts on values 0 to 5.
		this.addKeyPattern("deathjoys");
		this.addKeyPattern("moresnows");
		this.addKeyPattern("morelives");
		this.addKeyPattern("livesever");
		this.addKeyPattern("levelskip");
		this.addKeyPattern("articends");
		cheatEnabled = true;

		try {
			this.digitImages = new Image[10];
			// With the fallback font, the ten digits are cut as 8x8 frames from one strip, digit i
			// at x = 8 * i. Otherwise the glyph image for each digit's encoded character is
			// reused.
			if(gameMain.fallbackFont) {
				byte[] digits = readBytes(this.getClass().getResourceAsStream("/digits.bsi"));

				for(int i = 0; i < this.digitImages.length; ++i) {
					this.digitImages[i] = decodeImage(this.extractFrame(digits, 8 * i, 0, 8, 8));
				}
			} else {
				for(int i = 0; i < this.digitImages.length; ++i) {
					this.digitImages[i] = gameMain.glyphImages[encodeText("" + i, gameMain.glyphChars).charAt(0)];
				}
			}

			// All HUD digits are spaced by the width of digit 0.
			this.digitWidth = this.digitImages[0].getWidth();
		} catch (Exception e) {
			;
		}

		// Each sound is built in its own try block, so a sound that fails to build leaves its slot
		// null. playSound receives these slots as they are.
		this.sounds = new Object[6];
		byte[][] tunes = new byte[][]{{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 70, 4, -32, 86, 5, -96, 98, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 98, 5, -96, 86, 4, -32, 70, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 69, -123, 96, 90, 6, 32, -94, 44, 65, 22, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -125, 12, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 32, 86, 0, 0}};

		for(int i = 0; i < this.sounds.length; ++i) {
			try {
				this.sounds[i] = new Sound(tunes[i], 1);
				((Sound)this.sounds[i]).init(tunes[i], 1);
			} catch (Exception e) {
				;
			}
		}

	}

	public final void loadConfig(String name) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream("/config.dat"));
			// Record counts are read as unsigned 16-bit chars; per-entry fields are read as signed
			// bytes.
			this.typeCount = stream.readChar();
			this.typeTable = new byte[this.typeCount * 4];

			for(int i = 0; i < this.typeCount; ++i) {
				this.typeTable[i * 4] = stream.readByte();
				this.typeTable[i * 4 + 1] = stream.readByte();
				this.typeTable[i * 4 + 2] = 0;
				// Byte [2] is the running frame counter, so it starts at 0 instead of being read
				// from the file.
				this.typeTable[i * 4 + 3] = stream.readByte();
			}

			// Count of probe offset pairs. loadLevel later overwrites layerEnd with 7 or 13, so
			// play uses probe ranges 0-6 and 7-12.
			this.layerEnd = stream.readByte();
			this.probeOffsets = new int[2 * this.layerEnd];

			for(int i = 0; i < this.layerEnd; ++i) {
				this.probeOffsets[i * 2] = stream.readChar();
				this.probeOffsets[i * 2 + 1] = stream.readChar();
			}

			// Rule records: a code and an int parameter. The entries below refer to rules by
			// index, so one rule can be shared by many tile types and probes.
			int[][] rules = new int[stream.readChar()][2];

			for(int i = 0; i < rules.length; ++i) {
				rules[i][0] = stream.readChar() - 18;
				rules[i][1] = stream.readInt();
			}

			// The first dimension of 18 bounds the collision types that tile byte [0] may hold.
			this.collisionTable = new int[18][this.probeOffsets.length][][];
			char entryCount = stream.readChar();

			for(int i = 0; i < entryCount; ++i) {
				char tileType = stream.readChar();
				char probe = stream.readChar();
				char ruleIndex = stream.readChar();
				// Each entry appends one rule by growing the array by one. File order is kept, and
				// it is the order in which updateGame applies the rules.
				if(this.collisionTable[tileType][probe] == null) {
					this.collisionTable[tileType][probe] = new int[1][];
				} else {
					int[][] grown = new int[this.collisionTable[tileType][probe].length + 1][];
					System.arraycopy(this.collisionTable[tileType][probe], 0, grown, 0, this.collisionTable[tileType][probe].length);
					this.collisionTable[tileType][probe] = grown;
				}

				this.collisionTable[tileType][probe][this.collisionTable[tileType][probe].length - 1] = rules[ruleIndex];
			}

			return;
		} catch (Exception e) {
			// A read failure stops loading where it is and leaves the tables partly filled; the
			// finally block still closes the stream.
			return;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				;
			}
		}
	}

	public final void layoutBar() {
		// Key code -6 or -7 places the score digits (barX) and the arrow at opposite ends of the
		// bottom bar. Any other value keeps the previous positions.
		if(softKeyCode == -6) {
			this.barX = 41;
			this.arrowX = 15;
		} else if(softKeyCode == -7) {
			this.barX = 5;
			this.arrowX = 104;
		}

	}

	public final void loadImages(Gauge gauge) {
		try {
			// Player frame sets from hands.bsw: set 1 has 2 frames, set 2 has 8, set 3 has 4, set
			// 4 has 2. Set 0, the walk or swim frames, is filled by loadLevel.
			this.playerImages = new Image[5][4];
			this.playerImages = new Image[5][4];
			this.playerImages[3] = null;
			this.playerImages[3] = new Image[4];
			this.playerImages[2] = null;
			this.playerImages[2] = new Image[8];
			if(this.playerImages[1] != null) {
				for(int i = 0; i < this.playerImages[1].length; ++i) {
					this.playerImages[1][i] = null;
				}
			}

			this.playerImages[1] = null;
			this.playerImages[1] = new Image[2];
			if(this.playerImages[4] != null) {
				for(int i = 0; i < this.playerImages[4].length; ++i) {
					this.playerImages[4][i] = null;
				}
			}

			this.playerImages[4] = null;
			this.playerImages[4] = new Image[2];
			// The bundle delivers frames in a fixed order: 4 for set 3, 2 for set 4, 2 for set 1,
			// then 8 for set 2. The loops below must run in this order.
			Image[][] frames = (Image[][])loadImageBundle(this.getClass().getResourceAsStream("hands.bsw"), gauge, 0, 100, false)[0];
			int frame = 0;

			for(int i = 0; i < this.playerImages[3].length; ++i) {
				this.playerImages[3][i] = frames[frame++][0];
			}

			for(int i = 0; i < this.playerImages[4].length; ++i) {
				this.playerImages[4][i] = frames[frame++][0];
			}

			for(int i = 0; i < this.playerImages[1].length; ++i) {
				this.playerImages[1][i] = frames[frame++][0];
			}

			for(int i = 0; i < this.playerImages[2].length; ++i) {
				this.playerImages[2][i] = frames[frame++][0];
			}

			this.livesIcon = Image.createImage("/livesIcon.png");
			this.ammoIcon = Image.createImage("/ammoIcon.png");
			this.shotImage = Image.createImage("/ShotImage.png");
			this.arrowImage = Image.createImage("/arrow.png");
			this.barImage = Image.createImage("/bar.png");
			// Enough copies of the bar image to span 128 pixels, plus one for the remainder; a
			// 20-pixel image gives 128 / 20 + 1 = 7.
			this.barSegmentCount = 128 / this.barImage.getWidth() + 1;
			this.barSegmentWidth = this.barImage.getWidth();
			this.tileImages = new Image[26][1];
			this.tileImages[0] = null;
			this.tileImages[0] = new Image[3];
			this.tileImages[1] = null;
			this.tileImages[1] = new Image[4];
			this.tileImages[2] = null;
			this.tileImages[2] = new Image[5];
			Image gradient = Image.createImage(47, 4);
			Graphics graphics = gradient.getGraphics();

			// Draws a 47x4 bar whose colour runs from (255, 0, 0) at x 0 to (185, 232, 249) at x
			// 46, using truncating division. renderScene shows a part of it in proportion to
			// health.
			for(int x = 0; x < 47; ++x) {
				graphics.setColor(255 + -72 * x / 47, 0 + 238 * x / 47, 0 + 255 * x / 47);
				graphics.drawLine(x, 0, x, gradient.getHeight());
			}

			// Copied into an immutable image for drawing.
			this.gradientImage = Image.createImage(gradient);
			// A single background slot; loadLevel puts bg0.png or bg1.png into it.
			this.backgrounds = new Image[1];
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void loadSprites(boolean[] usedTypes, Gauge gauge) {
		// Loads only the types flagged in usedTypes, each from m0<type>.bsw. The set lengths
		// prepared in loadLevel decide how many frames each set takes.
		for(int type = usedTypes.length - 1; type > -1; --type) {
			if(usedTypes[type]) {
				Image[][] frames = (Image[][])loadImageBundle(this.getClass().getResourceAsStream("m0" + type + ".bsw"), gauge, 0, 100, false)[0];
				int frame = 0;

				for(int i = 0; i < this.enemyImages[type][0].length; ++i) {
					this.enemyImages[type][0][i] = frames[frame++][0];
				}

				// Sizes come from the first frame of set 0; a 24-pixel frame gives 2040 world
				// units.
				this.spriteSizes[type][0] = this.enemyImages[type][0][0].getWidth() * 85;
				this.spriteSizes[type][1] = this.enemyImages[type][0][0].getHeight() * 85;

				for(int i = 0; i < this.enemyImages[type][2].length; ++i) {
					this.enemyImages[type][2][i] = frames[frame++][0];
				}

				// After set 0, frames go to set 2, then to set 4 except for types 2, 4, 6 and 7,
				// then to sets 1 and 3 except for types 2, 3 and 7. The file's frame order must
				// match these skips.
				if(type != 2 && type != 7 && type != 4 && type != 6) {
					for(int i = 0; i < this.enemyImages[type][4].length; ++i) {
						this.enemyImages[type][4][i] = frames[frame++][0];
					}
				}

				if(type != 2 && type != 3 && type != 7) {
					for(int i = 0; i < this.enemyImages[type][1].length; ++i) {
						this.enemyImages[type][1][i] = frames[frame++][0];
					}

					for(int i = 0; i < this.enemyImages[type][3].length; ++i) {
						this.enemyImages[type][3][i] = frames[frame++][0];
					}
				}
			}
		}

	}

	public final void freeImages() {
		System.gc();
		// Drops the level's background, enemy frames, tile images and set 0. The hands.bsw sets
		// and HUD images stay. System.gc is requested between steps so memory is released early.
		if(this.backgrounds[0] != null) {
			this.backgrounds[0] = null;
		}

		if(this.enemyImages != null) {
			for(int type = 0; type < this.enemyImages.length; ++type) {
				for(int set = 0; set < this.enemyImages[type].length; ++set) {
					for(int frame = 0; frame < this.enemyImages[type][set].length; ++frame) {
						this.enemyImages[type][set][frame] = null;
					}
				}
			}
		}

		System.gc();
		if(this.tileImages != null) {
			for(int i = 0; i < this.tileImages.length; ++i) {
				for(int j = 0; j < this.tileImages[i].length; ++j) {
					this.tileImages[i][j] = null;
				}
			}

			this.tileImages = null;
		}

		// Set 0 holds the per-level walk, swim, dive or rise frames; loadLevel creates it again.
		if(this.playerImages[0] != null) {
			for(int i = 0; i < this.playerImages[0].length; ++i) {
				this.playerImages[0][i] = null;
			}

			this.playerImages[0] = null;
		}

		System.gc();
	}

	public final void clearSprites() {
		// Unlinks every node in lists 1 to 6, clearing its colors and both links, so no chain
		// keeps nodes alive. List 0, the player, is kept.
		for(int list = 1; list < this.spriteLists.length; ++list) {
			CClosure sprite = this.spriteLists[list];

			while(sprite != null) {
				CClosure current = sprite;
				sprite.colors = null;
				sprite.previous = null;
				sprite = sprite.next;
				current.next = null;
			}

			this.spriteLists[list] = null;
		}

		System.gc();
	}

	public final void restoreState(byte[] data, Gauge gauge) {
		// Mode 0 makes run wait for a key before the first tick.
		this.mode = 0;
		this.loadImages(gauge);
		this.layoutBar();

		try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(bytes);
			// Reads the fields in exactly the order saveState writes them; any mismatch shifts
			// every later value.
			this.levelNumber = stream.readInt();
			gauge.setValue(20);
			// The level is first rebuilt from its map file; the saved values below then overwrite
			// what the map set.
			this.loadLevel(gauge);
			this.facingRight = stream.readBoolean();
			this.jumping = stream.readBoolean();
			this.outOfAmmo = stream.readBoolean();
			this.blinking = stream.readBoolean();
			this.cameraShift = stream.readInt();
			this.maxPower = stream.readInt();
			this.camX = stream.readInt();
			this.camY = stream.readInt();
			this.bgScrollX = stream.readInt();
			this.cameraOffsetX = stream.readInt();
			this.difficulty = stream.readInt();

			for(int i = 0; i < this.scoreValues.length; ++i) {
				this.scoreValues[i] = stream.readInt();
			}

			// The player's 13 ints go straight into its colors array, restoring position, health,
			// lives, score and ammo.
			for(int i = 0; i < this.player.colors.length; ++i) {
				this.player.colors[i] = stream.readInt();
			}

			gauge.setValue(30);
			int spriteCount = stream.readInt();

			// Sprites loaded from the map are discarded so that only the saved ones come back.
			for(int list = 1; list < this.spriteLists.length; ++list) {
				CClosure sprite = this.spriteLists[list];

				while(sprite != null) {
					CClosure current = sprite;
					sprite.colors = null;
					sprite.previous = null;
					sprite = sprite.next;
					current.next = null;
				}

				this.spriteLists[list] = null;
			}

			for(int n = 0; n < spriteCount; ++n) {
				int kind = stream.readInt();
				CClosure sprite;
				// Kinds 0 to 2 go to list 1 with 12 ints, kind 3 to list 2 with 15, kind 5 to list
				// 5 with 5, and any other kind to list 3 with 17. Each sprite is appended at the
				// tail, so list order matches the save.
				if(kind >= 0 && kind <= 2) {
					sprite = new CClosure(this, new int[12]);

					for(int i = 0; i < sprite.colors.length; ++i) {
						sprite.colors[i] = stream.readInt();
					}

					if(this.spriteLists[1] == null) {
						this.spriteLists[1] = sprite;
					} else {
						CClosure last;
						for(last = this.spriteLists[1]; last.next != null; last = last.next) {
							;
						}

						last.next = sprite;
						sprite.previous = last;
					}
				} else if(kind == 3) {
					sprite = new CClosure(this, new int[15]);

					for(int i = 0; i < sprite.colors.length; ++i) {
						sprite.colors[i] = stream.readInt();
					}

					if(this.spriteLists[2] == null) {
						this.spriteLists[2] = sprite;
					} else {
						CClosure last;
						for(last = this.spriteLists[2]; last.next != null; last = last.next) {
							;
						}

						last.next = sprite;
						sprite.previous = last;
					}
				} else if(kind == 5) {
					sprite = new CClosure(this, new int[5]);

					for(int i = 0; i < sprite.colors.length; ++i) {
						sprite.colors[i] = stream.readInt();
					}

					if(this.spriteLists[5] == null) {
						this.spriteLists[5] = sprite;
					} else {
						CClosure last;
						for(last = this.spriteLists[5]; last.next != null; last = last.next) {
							;
						}

						last.next = sprite;
						sprite.previous = last;
					}
				} else {
					sprite = new CClosure(this, new int[17]);

					for(int i = 0; i < sprite.colors.length; ++i) {
						sprite.colors[i] = stream.readInt();
					}

					if(this.spriteLists[3] == null) {
						this.spriteLists[3] = sprite;
					} else {
						CClosure last;
						for(last = this.spriteLists[3]; last.next != null; last = last.next) {
							;
						}

						last.next = sprite;
						sprite.previous = last;
					}
				}
			}

			gauge.setValue(50);

			for(int row = 0; row < this.levelRows; ++row) {
				for(int col = 0; col < this.levelCols; ++col) {
					// Only collision types were saved. A cell whose type differs from the fresh
					// map is emptied (type 0, no image), which keeps picked-up items gone. Cells
					// can only be cleared here, never brought back.
					byte savedType = stream.readByte();
					if(this.tileGrid[row * this.levelCols * 4 + col * 4 + 0] != savedType) {
						this.tileGrid[row * this.levelCols * 4 + col * 4 + 0] = 0;
						this.tileGrid[row * this.levelCols * 4 + col * 4 + 1] = -1;
					}
				}
			}

			gauge.setValue(70);
			// Triples of object index, field and value overwrite the object table, returning
			// moving objects to their saved positions and path progress.
			int valueCount = stream.readInt();

			for(int n = 0; n < valueCount; ++n) {
				int objectIndex = stream.readInt();
				int field = stream.readInt();
				int value = stream.readInt();
				this.objects[objectIndex][field] = value;
			}

			gauge.setValue(80);
			stream.close();
			System.gc();
			gauge.setValue(100);
			return;
		} catch (Exception e) {
			// A failure ends restoration where it stopped, leaving the level partly restored.
			return;
		}
	}

	public final void advanceLevel(Gauge gauge) {
		// Mode 1 makes run wait two seconds before ticking.
		this.mode = 1;
		++this.levelNumber;
		this.loadLevel(gauge);
		gauge.setValue(100);
		// Health, lives, score and ammo carry over. Only the frame counters reset, and state 4
		// shows the level intro for 15 ticks.
		this.updateScoreDigits();
		this.player.colors[9] = 0;
		this.player.colors[12] = 0;
		this.state = 4;
		this.stateTimer = 15;
	}

	public final byte[] saveState(Gauge gauge) {
		// Images are released before saving; restoreState reloads them through loadImages and
		// loadLevel.
		this.freeImages();

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytes);
			stream.writeInt(this.levelNumber);
			stream.writeBoolean(this.facingRight);
			stream.writeBoolean(this.jumping);
			stream.writeBoolean(this.outOfAmmo);
			stream.writeBoolean(this.blinking);
			stream.writeInt(this.cameraShift);
			stream.writeInt(this.maxPower);
			stream.writeInt(this.camX);
			stream.writeInt(this.camY);
			stream.writeInt(this.bgScrollX);
			stream.writeInt(this.cameraOffsetX);
			stream.writeInt(this.difficulty);

			for(int i = 0; i < this.scoreValues.length; ++i) {
				stream.writeInt(this.scoreValues[i]);
			}

			for(int i = 0; i < this.player.colors.length; ++i) {
				stream.writeInt(this.player.colors[i]);
			}

			gauge.setValue(30);
			int spriteCount = 0;

			// Lists 1 to 5 are counted and written; shots in list 6 are not part of the save.
			for(int list = 1; list < 6; ++list) {
				for(CClosure sprite = this.spriteLists[list]; sprite != null; sprite = sprite.next) {
					++spriteCount;
				}
			}

			stream.writeInt(spriteCount);
			gauge.setValue(50);

			for(int list = 1; list < 6; ++list) {
				for(CClosure sprite = this.spriteLists[list]; sprite != null; sprite = sprite.next) {
					int kind = 0;
					if(list == 1) {
						// For list 1 the kind is the enemy type in colors[5], 0 to 2, which
						// matches the list 1 branch of restoreState.
						kind = sprite.colors[5];
					} else if(list == 2) {
						kind = 3;
					} else if(list == 3) {
						// Any kind but 0-3 and 5 is read back into list 3; the type itself is in
						// colors[10], and a type 5 written as its kind would come back as a missile.
						kind = 4;
					} else if(list == 5) {
						kind = 5;
					}

					stream.writeInt(kind);

					for(int i = 0; i < sprite.colors.length; ++i) {
						stream.writeInt(sprite.colors[i]);
					}
				}
			}

			gauge.setValue(70);

			// One byte per cell, the collision type only, row by row; restoreState compares these
			// against the fresh map.
			for(int row = 0; row < this.levelRows; ++row) {
				for(int col = 0; col < this.levelCols; ++col) {
					stream.writeByte(this.tileGrid[row * this.levelCols * 4 + col * 4 + 0]);
				}
			}

			// Counts every int in the object table, 16 per object, as restoreState expects.
			int valueCount = 0;

			for(int i = 0; i < this.objects.length; ++i) {
				for(int j = 0; j < this.objects[i].length; ++j) {
					++valueCount;
				}
			}

			gauge.setValue(80);
			stream.writeInt(valueCount);

			for(int i = 0; i < this.objects.length; ++i) {
				for(int j = 0; j < this.objects[i].length; ++j) {
					// Each field is written as an (object, field, value) triple.
					stream.writeInt(i);
					stream.writeInt(j);
					stream.writeInt(this.objects[i][j]);
				}
			}

			stream.flush();
			stream.close();
			gauge.setValue(100);
			return bytes.toByteArray();
		} catch (Exception e) {
			// A failure returns null instead of partial data.
			return null;
		}
	}

	public final void startLevel(int level, Gauge gauge) {
		// level selects the difficulty, 0 to 2, which indexes startHealth; play always starts at
		// map 0.
		this.difficulty = level;
		this.levelNumber = 0;
		gauge.setValue(5);
		this.loadLevel(gauge);
		this.mode = 1;
		score = 0;
		this.player.colors[6] = 0;
		// Health starts full: 10, 5 or 3 for difficulties 0, 1 and 2.
		this.maxPower = this.startHealth[this.difficulty];
		this.updateScoreDigits();
		this.player.colors[4] = this.startHealth[this.difficulty];
		this.player.colors[5] = 3;
		this.player.colors[11] = 0;
		// Kill scores are rebuilt and multiplied by difficulty + 1; at difficulty 2 they become
		// 300, 600 and 3000.
		this.scoreValues = new int[]{100, 200, 1000};
		if(this.difficulty != 0) {
			for(int i = 0; i < this.scoreValues.length; ++i) {
				this.scoreValues[i] *= this.difficulty + 1;
			}
		}

		if(this.title == null) {
			this.title = wrapText(messages[5], 116);
		}

		this.resetPlayer();
		this.state = 4;
		gauge.setValue(100);
		this.stateTimer = 15;
	}

	public final void loadLevel(Gauge gauge) {
		// Each call rebuilds everything tied to the level: sprite lists, tile grid, paths,
		// objects, items and images.
		this.underwater = false;

		for(int list = 1; list < this.spriteLists.length; ++list) {
			CClosure sprite = this.spriteLists[list];

			while(sprite != null) {
				CClosure current = sprite;
				sprite.colors = null;
				sprite.previous = null;
				sprite = sprite.next;
				current.next = null;
			}

			this.spriteLists[list] = null;
		}

		// Placeholder tile arrays stand in until tiles.bsw replaces them below.
		this.tileImages = new Image[26][1];
		this.tileImages[0] = null;
		this.tileImages[0] = new Image[3];
		this.tileImages[1] = null;
		this.tileImages[1] = new Image[4];
		this.tileImages[2] = null;
		this.tileImages[2] = new Image[5];
		// Every enemy frame set starts empty. The lengths set below decide how many frames
		// loadSprites takes for each type and set.
		this.enemyImages = new Image[8][5][0];
		gauge.setValue(10);

		DataInputStream stream = null;
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream("/level" + this.levelNumber + ".map"));
			System.gc();
			this.riddenObject = -1;
			// The first two map bytes are skipped; the third marks the level as underwater.
			stream.readByte();
			stream.readByte();
			if(stream.readByte() == 1) {
				this.underwater = true;
			}

			if(this.underwater) {
				// Underwater, the player box is 2 tiles wide and 1 high and probes 7 to 12 are
				// used. On land it is 1 wide and 2 high, with probes 0 to 6.
				this.neighborOffsets = new int[][]{{2, 0}, {3, 0}, {0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}};
				this.playerWidth = 2048;
				this.playerHeight = 1024;
				this.layerStart = 7;
				this.layerEnd = 13;
				this.enemyImages[4][0] = new Image[4];
				this.enemyImages[4][1] = new Image[4];
				this.enemyImages[4][2] = new Image[2];
				this.enemyImages[4][3] = new Image[2];
				this.enemyImages[6][0] = new Image[4];
				this.enemyImages[6][1] = new Image[4];
				this.enemyImages[6][2] = new Image[2];
				this.enemyImages[6][3] = new Image[2];
			} else {
				this.neighborOffsets = new int[][]{{0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 1}, {2, 2}};
				this.playerWidth = 1024;
				this.playerHeight = 2048;
				this.layerStart = 0;
				this.layerEnd = 7;

				for(int type = 0; type < 2; ++type) {
					this.enemyImages[type][0] = new Image[4];
					this.enemyImages[type][1] = new Image[4];
					this.enemyImages[type][2] = new Image[2];
					this.enemyImages[type][3] = new Image[2];
					this.enemyImages[type][4] = new Image[2];
				}

				this.enemyImages[2][0] = new Image[8];
				this.enemyImages[3][0] = new Image[4];
				this.enemyImages[3][2] = new Image[0];
				this.enemyImages[3][4] = new Image[1];
				this.enemyImages[7][0] = new Image[3];
			}

			// The stored mode is read and then replaced by 1, so renderScene takes the
			// image-background path; the offset selects the background slot.
			this.bgMode = stream.readByte();
			this.bgOffset = stream.readInt();
			this.bgMode = 1;
			if(this.bgMode == 1) {
				this.bgIndex = this.bgOffset;
			}

			// The spawn point is stored in tiles and converted to world units at 1024 per tile.
			this.spawnX = 1024 * stream.readInt();
			this.spawnY = 1024 * stream.readInt();
			this.player.colors[0] = this.spawnX;
			this.player.colors[1] = this.spawnY;
			stream.readInt();
			this.player.colors[2] = 0;
			this.player.colors[3] = 0;
			this.levelRows = stream.readShort();
			this.levelCols = stream.readShort();
			this.tileGrid = new byte[this.levelRows * this.levelCols * 4];
			this.levelHeight = this.levelRows * 1024;
			this.levelWidth = this.levelCols * 1024;
			// These limits let the view's right edge reach half a tile past the level and its
			// bottom edge one tile past it.
			this.camXMax = this.levelCols * 1024 - 5461 + 512;
			this.camYMax = this.levelRows * 1024 - 6826 + 1024;
			// The camera follows the player's x plus look-ahead and shake, and the y of the
			// player's bottom edge.
			this.setCamera(this.player.colors[0] + this.cameraOffsetX + this.cameraShift, this.player.colors[1] + this.playerHeight);
			gauge.setValue(20);

			for(int row = 0; row < this.levelRows; ++row) {
				int rowBase = row * this.levelCols * 4;

				for(int col = 0; col < this.levelCols; ++col) {
					int cell = rowBase + col * 4;
					// Per cell the map holds the collision type, the image index and eight bytes
					// skipped here. Byte [2] links the image to its shared or own animation entry.
					this.tileGrid[cell + 0] = stream.readByte();
					this.tileGrid[cell + 1] = stream.readByte();
					this.tileGrid[cell + 2] = this.findTypeIndex(this.tileGrid[cell + 1]);
					stream.readInt();
					stream.readInt();
					this.tileGrid[cell + 3] = -1;
				}
			}

			// Each path stores a point count and a duration (divided by 15 into stepDivisor), then
			// a start position and a delta for each point.
			this.objectPaths = new int[stream.readByte()][][];

			for(int path = 0; path < this.objectPaths.length; ++path) {
				this.objectPaths[path] = new int[stream.readShort()][5];
				int stepDivisor = stream.readShort() / 15;

				for(int point = 0; point < this.objectPaths[path].length; ++point) {
					this.objectPaths[path][point][3] = stream.readInt();
					this.objectPaths[path][point][4] = stream.readInt();
					int dx = stream.readInt();
					int dy = stream.readInt();
					this.objectPaths[path][point][0] = dx;
					this.objectPaths[path][point][1] = dy;
					// The step count is the segment length over stepDivisor. For dx 3072 and dy
					// 4096 the squares are 9216 and 16384, fixedSqrt(25600) is 5120, and a
					// duration of 150 gives 5120 / 10 = 512 ticks.
					this.objectPaths[path][point][2] = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy)) / stepDivisor;
				}
			}

			this.objects = new int[stream.readShort()][16];

			for(int i = 0; i < this.objects.length; ++i) {
				this.objects[i][12] = stream.readByte();
				this.objects[i][2] = stream.readByte();
				this.objects[i][3] = stream.readByte();
				this.objects[i][13] = stream.readByte();
				// The stored point index is shifted one step against the object's direction,
				// because the first updateObjects call advances it one step before loading the
				// segment.
				if(this.objects[i][13] != 0 && this.objects[i][13] != 1) {
					this.objects[i][9] = stream.readByte() + 1;
				} else {
					this.objects[i][9] = stream.readByte() - 1;
				}

				this.objects[i][14] = stream.readInt();
				this.objects[i][15] = stream.readInt();
				this.objects[i][4] = this.findTypeIndex(this.objects[i][3]);
				this.objects[i][0] = 0;
				this.objects[i][1] = 0;
				this.objects[i][5] = 0;
				this.objects[i][6] = 0;
				this.objects[i][7] = 0;
				this.objects[i][8] = 0;
			}

			// All findTypeIndex calls have run by now, so the item list can be turned into the
			// compact itemFrames table.
			this.buildItemTable();
			gauge.setValue(20);
			// Two calls are needed. The first loads the starting segment without moving, since the
			// step count is still 0; the second places the object at that segment's start and
			// registers it in the grid.
			this.updateObjects();
			this.updateObjects();
			// On land type 7, the missile images, is always loaded because type 2 fires missiles.
			boolean[] usedTypes = new boolean[]{false, false, false, false, false, false, false, false};
			if(!this.underwater) {
				usedTypes[7] = true;
			}

			byte enemyCount = stream.readByte();

			for(int n = 0; n < enemyCount; ++n) {
				byte type = stream.readByte();
				usedTypes[type] = true;
				CClosure sprite;
				CClosure last;
				// Types 0 to 2 store position, a direction byte, the left bound in [3] and the
				// right bound in [2]. Health comes from enemyHealth, and [11] is the frame count:
				// 4 for types 0 and 1, 6 for type 2.
				if(type >= 0 && type <= 2) {
					sprite = new CClosure(this, new int[12]);
					sprite.colors[5] = type;
					sprite.colors[0] = stream.readInt();
					sprite.colors[1] = stream.readInt();
					sprite.colors[4] = stream.readByte();
					sprite.colors[3] = stream.readInt();
					sprite.colors[2] = stream.readInt();
					sprite.colors[6] = this.enemyHealth[type];
					if(type != 0 && type != 1) {
						if(type == 2) {
							sprite.colors[11] = 6;
						}
					} else {
						sprite.colors[11] = 4;
						sprite.colors[8] = 0;
					}

					if(this.spriteLists[1] == null) {
						this.spriteLists[1] = sprite;
					} else {
						for(last = this.spriteLists[1]; last.next != null; last = last.next) {
							;
						}

						last.next = sprite;
						sprite.previous = last;
					}
				} else if(type == 3) {
					// Type 3 stores position, x velocity, x acceleration, the upper then lower
					// velocity bound, and the drop distance in [11]. [10] keeps the home height it
					// returns to, and its health in [6] stays 0.
					sprite = new CClosure(this, new int[15]);
					sprite.colors[0] = stream.readInt();
					sprite.colors[1] = stream.readInt();
					sprite.colors[2] = stream.readInt();
					sprite.colors[3] = stream.readInt();
					sprite.colors[5] = stream.readInt();
					sprite.colors[4] = stream.readInt();
					sprite.colors[11] = stream.readInt();
					sprite.colors[9] = 0;
					sprite.colors[7] = 2;
					sprite.colors[14] = 4;
					sprite.colors[10] = sprite.colors[1];
					sprite.colors[13] = 0;
					if(this.spriteLists[2] == null) {
						this.spriteLists[2] = sprite;
					} else {
						for(last = this.spriteLists[2]; last.next != null; last = last.next) {
							;
						}

						last.next = sprite;
						sprite.previous = last;
					}
				} else {
					// Types 4 and up keep their type in [10], then position, velocity,
					// acceleration, and upper and lower velocity bounds for x and y. [14] is the
					// frame count.
					sprite = new CClosure(this, new int[17]);
					sprite.colors[10] = type;
					sprite.colors[0] = stream.readInt();
					sprite.colors[1] = stream.readInt();
					sprite.colors[2] = stream.readInt();
					sprite.colors[3] = stream.readInt();
					sprite.colors[4] = stream.readInt();
					sprite.colors[5] = stream.readInt();
					sprite.colors[6] = stream.readInt();
					sprite.colors[7] = stream.readInt();
					sprite.colors[8] = stream.readInt();
					sprite.colors[9] = stream.readInt();
					sprite.colors[13] = 0;
					if(type == 4) {
						sprite.colors[14] = 4;
					} else if(type == 5) {
						sprite.colors[14] = 1;
					} else if(type == 6) {
						sprite.colors[14] = 4;
					}

					if(this.spriteLists[3] == null) {
						this.spriteLists[3] = sprite;
					} else {
						for(last = this.spriteLists[3]; last.next != null; last = last.next) {
							;
						}

						last.next = sprite;
						sprite.previous = last;
					}
				}
			}

			gauge.setValue(40);
			stream.close();
			// The map stream is closed before the sprite images load.
			this.loadSprites(usedTypes, gauge);
			System.gc();
			if(this.playerImages[0] != null) {
				for(int i = 0; i < this.playerImages[0].length; ++i) {
					this.playerImages[0][i] = null;
				}
			}

			this.playerImages[0] = null;
			// Set 0 gets 8 walk or swim frames, depending on the level.
			this.playerImages[0] = new Image[8];
			if(this.backgrounds[0] != null) {
				this.backgrounds[0] = null;
			}

			Image[][] frames;
			if(this.underwater) {
				System.gc();
				frames = (Image[][])loadImageBundle(this.getClass().getResourceAsStream("swim.bsw"), gauge, 0, 100, false)[0];

				for(int i = 0; i < this.playerImages[0].length; ++i) {
					this.playerImages[0][i] = frames[i][0];
				}

				System.gc();
			} else {
				System.gc();
				frames = (Image[][])loadImageBundle(this.getClass().getResourceAsStream("walk.bsw"), gauge, 0, 100, false)[0];

				for(int i = 0; i < this.playerImages[0].length; ++i) {
					this.playerImages[0][i] = frames[i][0];
				}

				System.gc();
			}

			gauge.setValue(50);
			// Underwater levels load the tile bundle with its palette darkened.
			this.tileImages = (Image[][])loadImageBundle(this.getClass().getResourceAsStream("tiles.bsw"), gauge, 0, 100, this.underwater)[0];
			System.gc();
			gauge.setValue(60);
			System.gc();
			if(this.underwater) {
				this.backgrounds[0] = Image.createImage("/bg1.png");
			} else {
				this.backgrounds[0] = Image.createImage("/bg0.png");
			}

			if(160 - this.backgrounds[0].getHeight() > 0) {
				this.backgrounds[0].getHeight();
			}

			this.bgScrollRange = 0;
			// How many pixels the background is wider than the screen; setCamera scales this by
			// the player's x.
			this.bgScrollRange = this.backgrounds[this.bgIndex].getWidth() - this.getWidth();
			this.backgrounds[this.bgIndex].getHeight();
			this.getHeight();
			gauge.setValue(90);
			return;
		} catch (Exception e) {
			// The map stream is closed on the normal path before the images load; a second close
			// does nothing.
			try {
				stream.close();
			} catch (Exception closing) {
				;
			}

			return;
		}
	}

	/**
	 * Finds the first typeTable entry for a tile image value. A kind 0 entry is shared: a cell
	 * reuses an existing list entry with the same value, so all such tiles animate together. Any
	 * other kind gets a new entry on every call, giving each cell its own frame counter. Returns
	 * the list index, or -1 when no entry matches.
	 */
	public final byte findTypeIndex(int type) {
		if(this.itemList == null) {
			this.itemList = new Vector();
		}

		for(byte entry = 0; entry < this.typeCount; ++entry) {
			if(this.typeTable[entry * 4] == type) {
				if(this.typeTable[entry * 4 + 1] == 0) {
					for(byte i = 0; i < this.itemList.size(); ++i) {
						if(((byte[])this.itemList.elementAt(i))[0] == type) {
							return i;
						}
					}
				}

				this.itemList.addElement(new byte[]{this.typeTable[entry * 4], this.typeTable[entry * 4 + 1], this.typeTable[entry * 4 + 2], this.typeTable[entry * 4 + 3]});
				return (byte)(this.itemList.size() - 1);
			}
		}

		return -1;
	}

	/**
	 * Copies the kind, frame and last frame of each list entry into itemFrames, three bytes each.
	 * It then drops the list so the next level's findTypeIndex starts a fresh one.
	 */
	public final void buildItemTable() {
		if(this.itemList != null) {
			itemCount = this.itemList.size();
			this.itemFrames = new byte[itemCount * 3];

			for(int i = 0; i < itemCount; ++i) {
				byte[] item = (byte[])this.itemList.elementAt(i);
				this.itemFrames[i * 3] = item[1];
				this.itemFrames[i * 3 + 1] = item[2];
				this.itemFrames[i * 3 + 2] = item[3];
			}
		}

		this.itemList.removeAllElements();
		this.itemList = null;
		System.gc();
	}

	/**
	 * Soft keys respond only during normal play.
	 */
	public final boolean isSoftKeyEnabled() {
		return this.state == 0;
	}

	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		this.anyKeyPressed = true;
		// Game actions and the number keys 2, 4, 5, 6 and 8 set the same flags.
		int action = this.getGameAction(keyCode);
		if(action == LEFT || keyCode == KEY_NUM4) {
			this.keyStates[3] = true;
		} else if(action == RIGHT || keyCode == KEY_NUM6) {
			this.keyStates[1] = true;
		} else if(action == UP || keyCode == KEY_NUM2) {
			this.keyStates[0] = true;
		} else if(action == DOWN || keyCode == KEY_NUM8) {
			this.keyStates[2] = true;
		} else if(action == FIRE || keyCode == KEY_NUM5) {
			this.keyStates[4] = true;
		}

		// pendingCommand is overwritten with trackKey's result on every press.
		this.pendingCommand = trackKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// A release clears only the flag for that direction or for fire.
		int action = this.getGameAction(keyCode);
		if(action == LEFT || keyCode == KEY_NUM4) {
			this.keyStates[3] = false;
		} else if(action == RIGHT || keyCode == KEY_NUM6) {
			this.keyStates[1] = false;
		} else if(action == UP || keyCode == KEY_NUM2) {
			this.keyStates[0] = false;
		} else if(action == DOWN || keyCode == KEY_NUM8) {
			this.keyStates[2] = false;
		} else if(action == FIRE || keyCode == KEY_NUM5) {
			this.keyStates[4] = false;
		}

	}

	public final void renderScene(Graphics graphics) {
		try {
			// Clears the 128x160 screen and draws the background. On land the image is anchored
			// bottom-right and shifted right by -bgScrollX; underwater it is fixed at the
			// top-left.
			if(this.bgMode == 0) {
				graphics.setColor(16711680);
				graphics.fillRect(0, 0, 128, 160);
			} else if(this.bgMode == 1) {
				if(!this.underwater) {
					graphics.setColor(16317181);
					graphics.fillRect(0, 0, 128, 160);
					graphics.drawImage(this.backgrounds[this.bgIndex], 128 - this.bgScrollX, 160 - this.bgOffsetY - 10, Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 160);
					graphics.drawImage(this.backgrounds[this.bgIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}

			// World units are 1024 per 12-pixel tile.
			int viewX = this.camX * 12 >> 10;
			int viewY = this.camY * 12 >> 10;
			int playerCol = this.player.colors[0] >> 10;
			int playerRow = this.player.colors[1] >> 10;
			// The origin maps world to screen: world point p appears at origin + p * 12 / 1024,
			// which puts the camera at the centre.
			int originX = -viewX + 64;
			int originY = -viewY + 80;
			// Visible tile range, with three spare columns on the left and one spare row or column
			// elsewhere, clamped to the level.
			int firstCol = (viewX - 64) / 12 - 3;
			int firstRow = (viewY - 80) / 12 - 1;
			if(firstCol < 0) {
				firstCol = 0;
			}

			if(firstRow < 0) {
				firstRow = 0;
			}

			int lastCol = (viewX + 64) / 12 + 1;
			int lastRow = (viewY + 80) / 12 + 1;
			if(lastRow >= this.levelRows) {
				lastRow = this.levelRows - 1;
			}

			if(lastCol > this.levelCols) {
				lastCol = this.levelCols;
			}

			// Rows are drawn bottom to top, each left to right, so tiles in higher rows are drawn
			// over lower ones.
			for(int row = lastRow; row >= firstRow; --row) {
				int rowBase = row * this.levelCols * 4;

				for(int col = firstCol; col < lastCol; ++col) {
					int cell = rowBase + col * 4;
					// A moving object is drawn at its own pixel position, from the cell that holds
					// its top-left corner.
					byte objectIndex = this.tileGrid[cell + 3];
					if(objectIndex != -1) {
						graphics.drawImage(this.tileImages[this.objects[objectIndex][3]][0], originX + (this.objects[objectIndex][0] * 12 >> 10), originY + (this.objects[objectIndex][1] * 12 >> 10), Graphics.TOP | Graphics.LEFT);
					}

					// Outside normal play the player is drawn after all tiles.
					if(this.state != 0) {
						this.playerPending = true;
					} else if(row == playerRow && col == playerCol && this.tileGrid[cell + 0] != 3 && this.tileGrid[cell + 1] != 7 && this.tileGrid[cell + 1] != 8 && this.tileGrid[cell + 1] != 13 && this.tileGrid[cell + 1] < 20) {
						// When the pass reaches the player's own cell and it is not a foreground
						// tile (collision type 3, image 7, 8 or 13, or image 20 and up), the
						// player is drawn here, so tiles drawn later in the pass can cover it.
						this.drawPlayer(graphics, originX + (512 + this.player.colors[0]) / 85, originY + (256 + this.player.colors[1]) / 85);

						// Redraw the tiles that lie in front of the player.
						for(int n = 0; n < this.neighborOffsets.length; ++n) {
							int nRow = row + this.neighborOffsets[n][1];
							int nCol = col + this.neighborOffsets[n][0];
							int nCell = nRow * this.levelCols * 4 + nCol * 4;
							if(nCol < this.levelCols && nRow < this.levelRows && this.tileGrid[nCell + 1] != -1 && this.tileGrid[nCell + 0] != 3 && this.tileGrid[nCell + 1] != 7 && this.tileGrid[nCell + 1] != 8 && this.tileGrid[nCell + 1] != 13 && this.tileGrid[nCell + 1] < 20) {
								// Each neighbour is repainted through a 12x12 clip shifted down 7
								// pixels; the clip is reset to the full screen after the loop.
								graphics.setClip(originX + nCol * 12, originY + 7 + nRow * 12, 12, 12);
								if(this.tileGrid[nCell + 1] != -1) {
									if(this.tileGrid[nCell + 2] == -1) {
										graphics.drawImage(this.tileImages[this.tileGrid[nCell + 1]][0], originX + nCol * 12, originY + nRow * 12, Graphics.TOP | Graphics.LEFT);
									} else {
										graphics.drawImage(this.tileImages[this.tileGrid[nCell + 1]][this.itemFrames[this.tileGrid[nCell + 2] * 3 + 1]], originX + nCol * 12, originY + nRow * 12, Graphics.TOP | Graphics.LEFT);
									}
								}
							} else if(nCol < this.levelCols && nRow < this.levelRows && this.tileGrid[nCell + 1] != -1 && this.tileGrid[nCell + 1] > 20) {
								// A neighbour whose image index is above 20 makes the player be
								// drawn again after all tiles, on top.
								this.playerPending = true;
							}
						}

						graphics.setClip(0, 0, 128, 160);
					} else if(row == playerRow && col == playerCol && this.tileGrid[cell + 1] != -1 && (this.tileGrid[cell + 0] == 3 || this.tileGrid[cell + 1] == 7 || this.tileGrid[cell + 1] == 8 || this.tileGrid[cell + 1] == 13 || this.tileGrid[cell + 1] > 20)) {
						// A foreground tile in the player's cell defers the player until after the
						// tile pass, which puts the player in front of it.
						this.playerPending = true;
					} else if(playerCol <= 0 && col == 0 && row == playerRow || playerCol == col && row == 0 && playerRow <= 0) {
						// At column 0 or row 0 the player's cell can fall outside the pass, so the
						// player is drawn afterwards.
						this.playerPending = true;
					}

					// The cell's own tile is drawn last in each iteration; animated tiles take
					// their current frame from itemFrames.
					if(this.tileGrid[cell + 1] != -1) {
						if(this.tileGrid[cell + 2] == -1) {
							graphics.drawImage(this.tileImages[this.tileGrid[cell + 1]][0], originX + col * 12, originY + row * 12, Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(this.tileImages[this.tileGrid[cell + 1]][this.itemFrames[this.tileGrid[cell + 2] * 3 + 1]], originX + col * 12, originY + row * 12, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}

			// A deferred player is drawn over the whole grid.
			if(this.playerPending) {
				this.drawPlayer(graphics, originX + (512 + this.player.colors[0]) / 85, originY + (256 + this.player.colors[1]) / 85);
			}

			for(int list = 1; list < this.spriteLists.length; ++list) {
				for(CClosure sprite = this.spriteLists[list]; sprite != null; sprite = sprite.next) {
					// For enemy types 0 to 2, colors[8] values 4, 3 and 9 choose sets 3, 2 and 4;
					// otherwise the walking direction picks set 0 or 1. Anchoring the bottom-right
					// corner at position plus size lines each frame up with the hit box.
					if(list == 1) {
						if(sprite.colors[5] != 2) {
							int frameSet;
							if(sprite.colors[8] == 4) {
								frameSet = 3;
							} else if(sprite.colors[8] == 3) {
								frameSet = 2;
							} else if(sprite.colors[8] == 9) {
								frameSet = 4;
							} else if(sprite.colors[4] == 0) {
								frameSet = 0;
							} else {
								frameSet = 1;
							}

							graphics.drawImage(this.enemyImages[sprite.colors[5]][frameSet][sprite.colors[7]], originX + (512 + sprite.colors[0]) / 85 + this.spriteSizes[sprite.colors[5]][0] / 85, originY + (256 + sprite.colors[1]) / 85 + this.spriteSizes[sprite.colors[5]][1] / 85, Graphics.BOTTOM | Graphics.RIGHT);
						} else if(sprite.colors[7] < 3) {
							// Type 2 frames 0 to 5 are anchored 48 pixels right of and below its
							// position. Frames above 5 are drawn from the top-left, 6 pixels left
							// and 2 down.
							graphics.drawImage(this.enemyImages[2][0][sprite.colors[7]], originX + (512 + sprite.colors[0]) / 85 + 48, originY + (256 + sprite.colors[1]) / 85 + 48, Graphics.BOTTOM | Graphics.RIGHT);
						} else if(sprite.colors[7] > 5) {
							graphics.drawImage(this.enemyImages[2][0][sprite.colors[7]], originX + (512 + sprite.colors[0]) / 85 - 36 + 30, originY + (256 + sprite.colors[1]) / 85 - 36 + 38, Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(this.enemyImages[2][0][sprite.colors[7]], originX + (512 + sprite.colors[0]) / 85 + 48, originY + (256 + sprite.colors[1]) / 85 + 48, Graphics.BOTTOM | Graphics.RIGHT);
						}
					} else if(list == 2) {
						int frameSet;
						// Type 3 uses set 4 while dying (state 9), otherwise set 0.
						if(sprite.colors[7] != 9) {
							frameSet = 0;
						} else {
							frameSet = 4;
						}

						graphics.drawImage(this.enemyImages[3][frameSet][sprite.colors[9]], originX + (512 + sprite.colors[0]) / 85, originY + (256 + sprite.colors[1]) / 85, Graphics.TOP | Graphics.LEFT);
					} else if(list == 3) {
						// Types 4 and up use set 2 or 3 while colors[16] plays a hit reaction;
						// otherwise set 0 when moving left and set 1 when not.
						int frameSet;
						if(sprite.colors[16] == 1) {
							frameSet = 2;
						} else if(sprite.colors[16] == 2) {
							frameSet = 3;
						} else if(sprite.colors[2] < 0) {
							frameSet = 0;
						} else {
							frameSet = 1;
						}

						graphics.drawImage(this.enemyImages[sprite.colors[10]][frameSet][sprite.colors[11]], originX + (512 + sprite.colors[0]) / 85, originY + (256 + sprite.colors[1]) / 85, Graphics.TOP | Graphics.LEFT);
					} else if(list == 6) {
						graphics.drawImage(this.shotImage, originX + (512 + sprite.colors[0]) / 85, originY + (256 + sprite.colors[1]) / 85, Graphics.TOP | Graphics.LEFT);
					} else if(list == 5) {
						// Missiles use the type 7 frames, with the frame number in colors[4], and
						// are placed without the half-tile offset the other sprites get.
						graphics.drawImage(this.enemyImages[7][0][sprite.colors[4]], originX + sprite.colors[0] / 85, originY + sprite.colors[1] / 85, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			graphics.drawImage(this.livesIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Lives are shown as two digits, tens then units, so 12 lives show "1" then "2". Ammo,
			// which pickups cap at 9, takes one digit and is hidden underwater.
			graphics.drawImage(this.digitImages[this.player.colors[5] / 10], this.livesIcon.getWidth(), 2, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(this.digitImages[this.player.colors[5] % 10], this.livesIcon.getWidth() + this.digitWidth, 2, Graphics.TOP | Graphics.LEFT);
			if(!this.underwater) {
				graphics.drawImage(this.ammoIcon, 128 - this.digitWidth - this.ammoIcon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(this.digitImages[this.player.colors[11]], 128 - this.digitWidth, 2, Graphics.TOP | Graphics.LEFT);
			}

			// The bottom bar is drawn as a grey band, the bar image tiled across, the arrow, then
			// the health gradient.
			graphics.setColor(12243923);
			graphics.fillRect(0, 151, 128, 10);
			this.barDrawX = 0;

			for(int i = 0; i < this.barSegmentCount; ++i) {
				graphics.drawImage(this.barImage, this.barDrawX, 150, Graphics.TOP | Graphics.LEFT);
				this.barDrawX += this.barSegmentWidth;
			}

			graphics.drawImage(this.arrowImage, this.arrowX, 150, Graphics.TOP | Graphics.LEFT);
			// Shows the part of the 47-pixel gradient equal to health over maxPower; 3 of 5 shows
			// 3 * 47 / 5 = 28 pixels.
			graphics.setClip(this.barX + 40, 151, this.player.colors[4] * this.gradientImage.getWidth() / this.maxPower, 8);
			graphics.drawImage(this.gradientImage, this.barX + 40 + 1, 154, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 128, 160);

			for(int i = 0; i < 5; ++i) {
				// Score digits are centred on steps of digitWidth starting at barX.
				graphics.drawImage(this.digitImages[this.scoreDigits[i]], this.barX + i * this.digitWidth, 152, Graphics.TOP | Graphics.HCENTER);
			}

			if(paused) {
				this.drawMessageBox(graphics, messages[1], 80, false);
			}

			// The level intro and level-cleared messages have their messages[0] placeholder
			// replaced with the one-based level number.
			if(this.state == 2) {
				this.drawMessageBox(graphics, messages[3], 80, false);
			} else if(this.state == 4) {
				this.drawMessageBox(graphics, this.replaceText(messages[4], messages[0], encodeText("" + (this.levelNumber + 1), gameMain.glyphChars)), 80, false);
			} else if(this.state == 3) {
				this.drawMessageBox(graphics, this.replaceText(messages[2], messages[0], encodeText("" + (this.levelNumber + 1), gameMain.glyphChars)), 80, false);
			} else if(this.state == 5) {
				// State 5 draws a bordered box over the top half with the ending text clipped
				// inside. As stateTimer falls from titleTime, the text moves up one pixel per
				// tick.
				graphics.setColor(255);
				graphics.fillRoundRect(1, 1, 126, 78, 12, 12);
				if(gameMain.fallbackFont) {
					graphics.setColor(8421504);
				} else {
					graphics.setColor(16777215);
				}

				graphics.fillRoundRect(2, 2, 124, 76, 12, 12);
				graphics.setColor(255);
				graphics.setClip(3, 3, 122, 74);
				drawText(graphics, this.title, gameMain.glyphImages, 64, 4 - (this.titleTime - this.stateTimer), Graphics.TOP | Graphics.HCENTER);
			}

			graphics.setClip(0, 0, 128, 160);
			return;
		} catch (Exception e) {
			// A failed draw ends the frame without drawing the rest.
			return;
		}
	}

	public final void drawPlayer(Graphics graphics, int x, int y) {
		// The body frame is drawn first and, on land, the upper frame over it. While blinking,
		// both appear only on even stateTimer ticks, which makes the player flicker.
		if(this.blinking) {
			if(this.stateTimer % 2 == 0) {
				graphics.drawImage(this.playerImages[this.player.colors[8]][this.player.colors[9]], x, y, Graphics.TOP | Graphics.LEFT);
				if(!this.underwater) {
					graphics.drawImage(this.playerImages[this.player.colors[7]][this.player.colors[12]], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			graphics.drawImage(this.playerImages[this.player.colors[8]][this.player.colors[9]], x, y, Graphics.TOP | Graphics.LEFT);
			if(!this.underwater) {
				graphics.drawImage(this.playerImages[this.player.colors[7]][this.player.colors[12]], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		this.playerPending = false;
	}

	public final void updateAnimation() {
		// Upper frame set 3 while out of ammo, set 2 otherwise.
		if(this.outOfAmmo) {
			this.player.colors[7] = 3;
		} else {
			this.player.colors[7] = 2;
		}

		// On animation ticks only: the upper frame advances while walking or out of ammo, the body
		// frame only while walking.
		if(this.animTickFlags[this.animTick]) {
			if(this.outOfAmmo || this.keyStates[1] || this.keyStates[3]) {
				++this.player.colors[12];
			}

			if(this.keyStates[1] || this.keyStates[3]) {
				++this.player.colors[9];
			}
		}

		// Each set holds right-facing frames in its first half and left-facing ones in the second.
		// An 8-frame walk set wraps within 0-3 facing right and within 4-7 facing left.
		if(this.facingRight) {
			if(this.player.colors[9] >= this.playerImages[this.player.colors[8]].length / 2) {
				this.player.colors[9] = 0;
			}

			if(this.player.colors[12] >= this.playerImages[this.player.colors[7]].length / 2) {
				this.player.colors[12] = 0;
			}

			// Moving upward with ammo shows set 4, whose frame 0 faces right and frame 1 faces
			// left.
			if(this.player.colors[3] < 0 && !this.outOfAmmo) {
				this.player.colors[7] = 4;
				this.player.colors[12] = 0;
			}
		} else {
			if(this.player.colors[9] >= this.playerImages[this.player.colors[8]].length) {
				this.player.colors[9] = this.playerImages[this.player.colors[8]].length / 2;
			}

			if(this.player.colors[12] >= this.playerImages[this.player.colors[7]].length) {
				this.player.colors[12] = this.playerImages[this.player.colors[7]].length / 2;
			}

			if(this.player.colors[3] < 0 && !this.outOfAmmo) {
				this.player.colors[7] = 4;
				this.player.colors[12] = 1;
			}
		}

		if(this.shakeTimer > 0) {
			this.shakeTimer = 0;
		}

	}

	public final String replaceText(String text, String placeholder, String replacement) {
		// Only the first occurrence is replaced; text without the placeholder is returned
		// unchanged.
		if(text.indexOf(placeholder) != -1) {
			return text.substring(0, text.indexOf(placeholder)) + replacement + text.substring(text.indexOf(placeholder) + placeholder.length(), text.length());
		}

		return text;
	}

	public final void drawMessageBox(Graphics graphics, String text, int y, boolean fixedTop) {
		String wrapped = wrapText(text, 128);
		int height = textHeight(wrapped);
		int width = measureText(wrapped);
		int top = y;
		// Unless fixedTop is set, y is the box's vertical centre; a 20-pixel text at y 80 gives a
		// top of 80 - 10 - 4 = 66.
		if(!fixedTop) {
			top = y - height / 2 - 4;
		}

		graphics.setColor(0);
		// A black rounded box with a lighter one inset by a pixel forms the border.
		graphics.fillRoundRect(60 - width / 2, top, width + 8, height + 6, 12, 12);
		if(gameMain.fallbackFont) {
			graphics.setColor(8421504);
		} else {
			graphics.setColor(16777215);
		}

		graphics.fillRoundRect(61 - width / 2, top + 1, width + 6, height + 4, 12, 12);
		drawText(graphics, wrapped, gameMain.glyphImages, 64 - width / 2 + 1, top + 3, Graphics.TOP | Graphics.LEFT);
	}

	public final void setCamera(int x, int y) {
		this.camY = y;
		this.camX = x;
		// The minimums 5461 and 6826 equal half the screen, 64 and 80 pixels, in world units, so
		// the view does not go past the level's left and top edges.
		if(this.camY - 6826 < 0) {
			this.camY = 6826;
		}

		if(this.camX - 5461 < 0) {
			this.camX = 5461;
		}

		if(this.camY > this.camYMax) {
			this.camY = this.camYMax;
		}

		if(this.camX > this.camXMax) {
			this.camX = this.camXMax;
		}

		// The background scroll follows the player's share of the level width: with 72 spare
		// pixels and the player at mid-level, bgScrollX is -36.
		this.bgScrollX = -(this.bgScrollRange * this.player.colors[0]) / this.levelWidth;
	}

	public final void resetPlayer() {
		// Clears motion, frames and facing for a respawn or a new level; position, health, lives,
		// score and ammo are kept.
		this.player.colors[9] = 0;
		this.player.colors[12] = 0;
		this.player.colors[8] = 0;
		this.player.colors[7] = 2;
		this.player.colors[2] = 0;
		this.player.colors[3] = 0;
		this.walkFrame = -1;
		this.facingRight = true;
		this.jumping = false;
		this.blinking = false;
	}

	public final void animateExit() {
		this.player.colors[8] = 1;
		this.player.colors[7] = 2;
		if(this.walkFrame == -1) {
			this.walkFrame = 0;
		}

		// The speed is fixed on the first call, from the drop needed to put the player 17 tiles
		// below the camera centre over the remaining ticks. With camY 10000, y 9000 and 30 ticks
		// it is 18408 / 30 = 613, applied at half, so 306 per tick.
		if(this.climbSpeed == 0) {
			this.climbSpeed = this.camY + 17408 - this.player.colors[1];
			this.climbSpeed /= this.stateTimer;
		}

		// Alternates between body frames 0 and 1 of set 1.
		if(this.walkFrame < 1) {
			++this.walkFrame;
		} else {
			this.walkFrame = 0;
		}

		this.player.colors[9] = this.walkFrame;
		this.player.colors[12] = 0;
		this.player.colors[1] += this.climbSpeed / 2;
	}

	public final void knockBack(boolean toLeft) {
		// Pushes the player 500 units sideways and 350 up, with vibration; toLeft picks the side.
		if(toLeft) {
			this.player.colors[2] = -500;
			this.player.colors[3] = -350;
		} else {
			this.player.colors[2] = 500;
			this.player.colors[3] = -350;
		}

		vibrate(100, 500);
	}

	public final void hurtPlayer(boolean toLeft, int force) {
		// Invulnerable blinking starts only if it is not already running: 20 ticks underwater, 10
		// on land.
		if(!this.blinking) {
			if(this.underwater) {
				this.stateTimer = 20;
			} else {
				this.stateTimer = 10;
			}

			this.blinking = true;
		}

		--this.player.colors[4];
		this.knockBack(toLeft);
		// Scales the sideways push by force / 1024 / 2 in integer steps. A force of 4096 doubles
		// it to 1000; any force below 2048 sets it to 0.
		this.player.colors[2] *= force / 1024 / 2;
	}

	public final void updateGame() {
		// animTick cycles from 0 to 14. Each wrap adds one to secondCount, about one second at 66
		// ms per tick.
		++this.animTick;
		if(this.animTick >= 15) {
			this.animTick = 0;
			++this.secondCount;
		}

		// Outside play only the phase logic runs, ending with one stateTimer decrement; physics,
		// enemies and items stay still.
		if(this.state != 0) {
			if(this.state == 1) {
				if(this.blinking) {
					this.blinking = false;
				}

				this.animateExit();
				// After the 30-tick fall the player returns to the spawn point with one life fewer
				// and full health.
				if(this.stateTimer == 0) {
					this.player.colors[0] = this.spawnX;
					this.player.colors[1] = this.spawnY;
					--this.player.colors[5];
					this.player.colors[4] = this.maxPower;
					this.climbSpeed = 0;
					this.resetPlayer();
					this.state = 0;
				}
			} else if(this.state == 2) {
				if(this.blinking) {
					this.blinking = false;
				}

				this.animateExit();
				// When the game-over timer runs out, control passes to the listener with
				// gameEndCommand.
				if(this.stateTimer == 0) {
					commandListener.commandAction(gameEndCommand, this);
				}
			} else if(this.state == 4) {
				if(this.stateTimer == 0) {
					this.state = 0;
				}
			} else if(this.state == 3) {
				// When the cleared message ends, the exit walk starts with the right key held so
				// walking frames play. From levelNumber 7 on, the ending text follows instead.
				if(this.stateTimer == 0) {
					this.stateTimer = 15;
					this.resetPlayer();
					this.keyStates[1] = true;
					this.state = 7;
					if(this.levelNumber >= 7) {
						this.state = 5;
						this.stateTimer = this.titleTime;
					}
				}
			} else if(this.state == 7) {
				// Kind 0 walks right 512 per tick for the 15 ticks set in state 3.
				if(this.exitKind == 0) {
					if(this.targetX == -1) {
						this.targetX = this.levelWidth;
					}

					if(this.animTickFlags[this.animTick]) {
						this.updateAnimation();
					}

					this.player.colors[0] += 512;
				} else if(this.exitKind == 1 || this.exitKind == 2) {
					// Kinds 1 and 2 set up once: a target 3 tiles to the right, and set 0 replaced
					// by the dive (3 frames) or rise (2 frames) animation.
					if(this.targetX == -1) {
						this.targetX = this.player.colors[0] + 3072;
						this.player.colors[9] = 0;
						if(this.exitKind == 2) {
							Image[][] frames = (Image[][])loadImageBundle(this.getClass().getResourceAsStream("dup.bsw"), null, 0, 100, false)[0];

							for(int i = 0; i < this.playerImages[0].length; ++i) {
								this.playerImages[0][i] = null;
							}

							this.playerImages[0] = null;
							this.playerImages[0] = new Image[2];

							for(int i = 0; i < this.playerImages[0].length; ++i) {
								this.playerImages[0][i] = frames[i][0];
							}

							System.gc();
							this.animLimit = 1;
							this.player.colors[0] += 768;
							// Kind 2 rises 256 every other tick for y / 256 + 5 ticks.
							this.stateTimer = this.player.colors[1] / 256 + 5;
							this.targetY = 0;
							this.exitStepY = 256;
						} else if(this.exitKind == 1) {
							for(int i = 0; i < this.playerImages[0].length; ++i) {
								this.playerImages[0][i] = null;
							}

							this.playerImages[0] = null;
							System.gc();
							Image[][] frames = (Image[][])loadImageBundle(this.getClass().getResourceAsStream("dive.bsw"), null, 0, 100, false)[0];
							this.playerImages[0] = new Image[3];

							for(int i = 0; i < this.playerImages[0].length; ++i) {
								this.playerImages[0][i] = frames[i][0];
							}

							this.animLimit = 2;
							this.player.colors[1] -= 768;
							this.targetY = this.levelHeight;
							// Kind 1 starts at -256, and the decrement below makes it fall faster
							// each tick (286, then 316, and so on), applied every other tick.
							this.exitStepY = -256;
							this.stateTimer = (this.targetY - this.player.colors[1]) / 256;
						}
					}

					if(this.exitKind == 1) {
						this.exitStepY -= 30;
					}

					if(this.animTickFlags[this.animTick] && this.player.colors[9] < this.animLimit) {
						++this.player.colors[9];
						this.player.colors[12] = 0;
					}

					// The player moves only on even timer values.
					if(this.stateTimer % 2 == 0) {
						if(this.player.colors[0] < this.targetX) {
							this.player.colors[0] += 512;
						}

						this.player.colors[1] -= this.exitStepY;
					}
				}

				// When the exit animation ends, the listener receives nextLevelCommand.
				if(this.stateTimer == 0) {
					this.exitKind = -1;
					this.targetX = -1;
					this.targetY = -1;
					this.resetPlayer();
					commandListener.commandAction(nextLevelCommand, this);
				}

				this.setCamera(this.player.colors[0] + this.cameraOffsetX + this.cameraShift, this.player.colors[1] + this.playerHeight);
			} else if(this.state == 5) {
				// Pauses 2 s on the second tick, with the text near its start, and 3 s at the end
				// before freeing images and ending the game. The sleeps run inside the
				// synchronized render, so painting waits as well.
				if(this.stateTimer == this.titleTime - 1) {
					try {
						Thread.sleep(2000L);
					} catch (Exception e) {
						;
					}
				}

				if(this.stateTimer == 0) {
					try {
						Thread.sleep(3000L);
					} catch (Exception e) {
						;
					}

					System.gc();
					this.freeImages();
					this.title = null;
					commandListener.commandAction(gameEndCommand, this);
				}
			}

			--this.stateTimer;
			return;
		}

		// During play stateTimer only times the blinking.
		if(this.blinking) {
			--this.stateTimer;
			if(this.stateTimer == 0) {
				this.blinking = false;
			}
		}

		// Commands from trackKey; 0, 1, 2, 4, 5 are cleared after one use, 3 is not and keeps
		// reapplying.
		if(this.pendingCommand == 0) {
			// Command 0 leaves one life and no health, so the death check at the end of this tick
			// ends the game.
			this.player.colors[5] = 1;
			this.player.colors[4] = 0;
			this.pendingCommand = -1;
		} else if(this.pendingCommand == 1) {
			// Command 1 fills the ammo and clears the level as level 5.
			this.player.colors[11] = 9;
			this.levelNumber = 5;
			this.state = 3;
			this.stateTimer = 30;
			this.pendingCommand = -1;
		} else if(this.pendingCommand == 2) {
			this.player.colors[5] = 10;
			this.pendingCommand = -1;
		} else if(this.pendingCommand == 3) {
			// Command 3 stays pending and resets blinking to 50 on every tick, keeping the player
			// blinking.
			this.blinking = true;
			this.stateTimer = 50;
		} else if(this.pendingCommand == 4) {
			this.state = 3;
			this.stateTimer = 30;
			this.pendingCommand = -1;
		} else if(this.pendingCommand == 5) {
			// Command 5 clears the level as level 7, which leads to the ending.
			this.levelNumber = 7;
			this.state = 3;
			this.stateTimer = 30;
			this.pendingCommand = -1;
		}

		this.updateAnimation();
		// A change of direction moves the frames into the new facing half, for example to index 5
		// of an 8-frame set when turning left.
		if(this.player.colors[2] > 0 && !this.facingRight) {
			this.player.colors[9] = 0;
			this.player.colors[12] = 0;
			this.facingRight = true;
		} else if(this.player.colors[2] < 0 && this.facingRight) {
			this.player.colors[9] = this.playerImages[this.player.colors[8]].length / 2 + 1;
			if(this.player.colors[3] < 0 && !this.outOfAmmo) {
				this.player.colors[12] = 1;
			} else {
				this.player.colors[12] = this.playerImages[this.player.colors[7]].length / 2 + 1;
			}

			this.facingRight = false;
		}

		// Each held direction adds 48 per tick; after the friction of 16 below, the net gain is 32
		// per tick.
		if(this.keyStates[3]) {
			this.player.colors[2] -= 48;
		}

		if(this.keyStates[1]) {
			this.player.colors[2] += 48;
		}

		if(this.keyStates[0]) {
			// Underwater, up and down add 32 per tick; on land, up is a single jump.
			if(this.underwater) {
				this.player.colors[3] -= 32;
			} else if(!this.jumping) {
				// Jump impulse; jumping is set true while airborne and cleared on landing, so it
				// blocks a second jump.
				this.player.colors[3] -= 870;
				this.keyStates[0] = false;
				this.jumping = true;
			}
		}

		if(this.keyStates[2] && this.underwater) {
			this.player.colors[3] += 32;
		}

		// Firing uses one round, restarts the regain timer, and appends a shot to list 6 that
		// moves 1023 per tick. Its start x is kept in [3] to limit its range.
		if(this.keyStates[4] && !this.underwater) {
			this.keyStates[4] = false;
			if(this.player.colors[11] > 0) {
				--this.player.colors[11];
				this.secondCount = 0;
				CClosure last = this.spriteLists[6];
				CClosure shot = new CClosure(this, new int[4]);
				if(this.facingRight) {
					shot.colors[2] = 1023;
				} else {
					shot.colors[2] = -1023;
				}

				shot.colors[0] = this.player.colors[0] + 512;
				shot.colors[1] = this.player.colors[1] + 1024;
				shot.colors[3] = this.player.colors[0];
				if(last == null) {
					this.spriteLists[6] = shot;
				} else {
					for(; last.next != null; last = last.next) {
						;
					}

					last.next = shot;
					shot.previous = last;
				}

				playSound(this.sounds[3]);
			}
		}

		// After 3 counted seconds with no ammo, one round comes back.
		if(this.secondCount >= 3 && this.player.colors[11] == 0) {
			this.player.colors[11] = 1;
			this.secondCount = 0;
			this.outOfAmmo = false;
		} else if(this.player.colors[11] == 0 && !this.underwater) {
			this.outOfAmmo = true;
		} else {
			this.outOfAmmo = false;
		}

		// Underwater both axes lose 16 per tick toward 0, with no gravity and no speed cap.
		if(this.underwater) {
			if(Math.abs(this.player.colors[2]) < 16) {
				this.player.colors[2] = 0;
			} else if(this.player.colors[2] < 0) {
				this.player.colors[2] += 16;
			} else if(this.player.colors[2] > 0) {
				this.player.colors[2] -= 16;
			}

			if(Math.abs(this.player.colors[3]) < 16) {
				this.player.colors[3] = 0;
			} else if(this.player.colors[3] < 0) {
				this.player.colors[3] += 16;
			} else if(this.player.colors[3] > 0) {
				this.player.colors[3] -= 16;
			}
		} else {
			// Gravity adds 96 per tick. A jump's 870 becomes -774 on the first move and rises
			// about 3510 units, near 3.4 tiles, over 9 ticks. Speeds are capped at 1023 per tick.
			this.player.colors[3] += 96;
			if(Math.abs(this.player.colors[2]) < 16) {
				this.player.colors[2] = 0;
			} else if(this.player.colors[2] < 0) {
				this.player.colors[2] += 16;
			} else if(this.player.colors[2] > 0) {
				this.player.colors[2] -= 16;
			}

			if(this.player.colors[2] > 1023) {
				this.player.colors[2] = 1023;
			} else if(this.player.colors[2] < -1023) {
				this.player.colors[2] = -1023;
			}

			if(this.player.colors[3] > 1023) {
				this.player.colors[3] = 1023;
			} else if(this.player.colors[3] < -1023) {
				this.player.colors[3] = -1023;
			}
		}

		int baseY = this.player.colors[1];
		int baseX = this.player.colors[0];
		int stepOffsetY = 0;
		int stepOffsetX = 0;
		this.riddenObject = -1;

		// Movement is applied in two half steps, each checked for collisions.
		for(int step = 0; step < 2; ++step) {
			// Two half steps: step 0 moves to base + v/2, step 1 to base + v, and every probe is
			// tested after each.
			this.player.colors[1] = baseY + (step + 1 - stepOffsetY) * this.player.colors[3] / 2;
			this.player.colors[0] = baseX + (step + 1 - stepOffsetX) * this.player.colors[2] / 2;
			// Stops at the left and right level edges when moving into them.
			if(this.player.colors[0] <= 0 && this.player.colors[2] < 0 || this.player.colors[0] >= this.levelWidth - this.playerWidth && this.player.colors[2] > 0) {
				if(this.player.colors[0] <= 0 && this.player.colors[2] < 0) {
					this.player.colors[0] = 0;
				} else if(this.player.colors[0] >= this.levelWidth - this.playerWidth && this.player.colors[2] > 0) {
					this.player.colors[0] = this.levelWidth - this.playerWidth;
				}
			}

			// A floor at the level bottom; a ceiling at 0 exists only underwater.
			if(this.player.colors[1] >= this.levelHeight - this.playerHeight - 2 && this.player.colors[3] > 0) {
				this.player.colors[1] = this.levelHeight - this.playerHeight - 2;
			} else if(this.underwater && this.player.colors[1] <= 0 && this.player.colors[3] < 0) {
				this.player.colors[1] = 0;
			}

			for(int probe = this.layerStart; probe < this.layerEnd; ++probe) {
				int probeX = this.player.colors[0] + this.probeOffsets[probe * 2];
				int probeY = this.player.colors[1] + this.probeOffsets[probe * 2 + 1];
				// Probe 1 also lands on moving objects. A probe inside an object's 1024-unit
				// square while falling puts the player on its top, halves the x speed and records
				// riddenObject.
				if(probe == 1) {
					for(int obj = 0; obj < this.objects.length; ++obj) {
						int objX = this.objects[obj][0];
						int objY = this.objects[obj][1];
						if(probeX > objX && probeX < objX + 1024 && probeY > objY && probeY < objY + 1024 && this.player.colors[3] > 0) {
							this.player.colors[1] = objY - this.playerHeight;
							this.player.colors[3] = 0;
							this.player.colors[2] = this.player.colors[2] / 2;
							this.jumping = false;
							this.riddenObject = obj;
						}
					}
				}

				// The probe's tile, when inside the level, selects the rules for its collision
				// type and this probe.
				int tileX = probeX / 1024;
				int tileY = probeY / 1024;
				int[][] rules = null;
				if(tileY > -1 && tileY < this.levelRows && tileX > -1 && tileX < this.levelCols) {
					rules = this.collisionTable[this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 0]][probe];
				}

				if(rules != null) {
					for(int r = 0; r < rules.length; ++r) {
						// The exit rule starts the level-cleared phase and returns at once, so the
						// camera and enemies do not move this tick.
						if(rules[r][0] == -18) {
							this.exitKind = rules[r][1];
							this.state = 3;
							this.stateTimer = 30;
							playSound(this.sounds[0]);
							return;
						}

						// Ammo pickup gives 5 rounds up to 9. The tile becomes empty type 0 so it
						// cannot be taken again.
						if(rules[r][0] == -8) {
							playSound(this.sounds[0]);
							this.player.colors[11] += 5;
							if(this.player.colors[11] > 9) {
								this.player.colors[11] = 9;
							}

							this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 1] = -1;
							this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 0] = 0;
						} else if(rules[r][0] == -13) {
							// Wall: x speed becomes 0 and x snaps to the tile's left side minus
							// the player width (-1), its left edge (0) or its right edge (other).
							// The base moves too, so the second half step stays put.
							this.player.colors[2] = 0;
							if(rules[r][1] == -1) {
								this.player.colors[0] = tileX * 1024 - this.playerWidth;
							} else if(rules[r][1] == 0) {
								this.player.colors[0] = tileX * 1024;
							} else {
								this.player.colors[0] = (tileX + 1) * 1024;
							}

							stepOffsetY = step;
							baseX = this.player.colors[0];
						} else if(rules[r][0] == -12) {
							// Floor or ceiling: y snaps to the tile top minus the player height
							// (-1, which also ends a jump), the tile top (0) or its bottom
							// (other), and y speed becomes 0.
							if(rules[r][1] == -1) {
								this.player.colors[1] = tileY * 1024 - this.playerHeight;
								this.jumping = false;
							} else if(rules[r][1] == 0) {
								this.player.colors[1] = tileY * 1024;
							} else {
								this.player.colors[1] = (tileY + 1) * 1024;
							}

							this.player.colors[3] = 0;
							stepOffsetX = step;
							baseY = this.player.colors[1];
						} else if(rules[r][0] == -11) {
							// Score pickup: 5 points times difficulty + 1.
							this.player.colors[6] += 5 * (this.difficulty + 1);
							this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 1] = -1;
							this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 0] = 0;
						} else if(rules[r][0] == -10) {
							if(this.player.colors[4] < this.maxPower) {
								++this.player.colors[4];
							}

							this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 1] = -1;
							this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 0] = 0;
						} else if(rules[r][0] == -9) {
							playSound(this.sounds[0]);
							vibrate(100, 500);
							++this.player.colors[5];
							this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 1] = -1;
							this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 0] = 0;
						} else if(rules[r][0] == -6) {
							// One-way platform: it stops the player only while falling.
							if(this.player.colors[3] > 0) {
								this.player.colors[1] = tileY * 1024 - this.playerHeight;
								this.player.colors[3] = 0;
								this.jumping = false;
							}
						} else if(rules[r][0] == -7) {
							// Damage while touching: one health per probe per half step.
							--this.player.colors[4];
						} else if(rules[r][0] == -3) {
							// Knocks the player left and starts 10 ticks of blinking without
							// health loss; underwater only the blinking applies.
							vibrate(100, 500);
							if(!this.blinking) {
								if(!this.underwater) {
									this.player.colors[2] = -500;
									this.player.colors[3] = -350;
									this.jumping = true;
								}

								this.stateTimer = 10;
								this.blinking = true;
							}
						} else if(rules[r][0] == -2) {
							// Same as code -3, but knocks the player right.
							vibrate(100, 500);
							if(!this.blinking) {
								if(!this.underwater) {
									this.player.colors[2] = 500;
									this.player.colors[3] = -350;
									this.jumping = true;
								}

								this.stateTimer = 10;
								this.blinking = true;
							}
						} else if(rules[r][0] == -1) {
							// Same again, but pushes the player the way it faces.
							vibrate(100, 500);
							if(!this.blinking) {
								if(!this.underwater) {
									if(this.facingRight) {
										this.player.colors[2] = 500;
									} else {
										this.player.colors[2] = -500;
									}

									this.player.colors[3] = -350;
									this.jumping = true;
								}

								this.stateTimer = 10;
								this.blinking = true;
							}
						} else if(rules[r][0] == -17) {
							// Half slope whose surface drops from half a tile down at the tile's
							// left edge to its bottom at the right. For tile (2, 3) and probeX
							// 2560 the surface is at 3840, so a probeY of 3900 lifts the player by
							// 60. Holding up jumps off the slope.
							int surface = (tileY << 10) + 512 - (tileX << 10) / 2;
							if(probeX / 2 + surface - probeY < 0) {
								this.player.colors[1] += probeX / 2 + surface - probeY;
								this.player.colors[3] = 0;
								if(this.keyStates[0]) {
									this.player.colors[3] -= 870;
									this.keyStates[0] = false;
									this.jumping = true;
								}

								stepOffsetX = step;
								baseY = this.player.colors[1];
							}
						} else if(rules[r][0] == -16) {
							// Surface from the tile top at the left to half a tile down at the
							// right.
							int surface = (tileY << 10) - (tileX << 10) / 2;
							if(probeX / 2 + surface - probeY < 0) {
								this.player.colors[1] += probeX / 2 + surface - probeY;
								this.player.colors[3] = 0;
								if(this.keyStates[0]) {
									this.player.colors[3] -= 870;
									this.keyStates[0] = false;
									this.jumping = true;
								}

								stepOffsetX = step;
								baseY = this.player.colors[1];
							}
						} else if(rules[r][0] == -15) {
							// Surface from the tile bottom at the left to half a tile down at the
							// right.
							int surface = (tileY << 10) + 1024 + (tileX << 10) / 2;
							if(-probeX / 2 + surface - probeY < 0) {
								this.player.colors[1] += -probeX / 2 + surface - probeY;
								this.player.colors[3] = 0;
								if(this.keyStates[0]) {
									this.player.colors[3] -= 870;
									this.keyStates[0] = false;
									this.jumping = true;
								}

								stepOffsetX = step;
								baseY = this.player.colors[1];
							}
						} else if(rules[r][0] == -14) {
							// Surface from half a tile down at the left to the tile top at the
							// right.
							int surface = (tileY << 10) + 512 + (tileX << 10) / 2;
							if(-probeX / 2 + surface - probeY < 0) {
								this.player.colors[1] += -probeX / 2 + surface - probeY;
								this.player.colors[3] = 0;
								if(this.keyStates[0]) {
									this.player.colors[3] -= 870;
									this.keyStates[0] = false;
									this.jumping = true;
								}

								stepOffsetX = step;
								baseY = this.player.colors[1];
							}
						}
					}
				}
			}

			// While blinking, enemies cannot hurt the player.
			if(!this.blinking) {
				for(int list = 1; list < 6; ++list) {
					for(CClosure sprite = this.spriteLists[list]; sprite != null; sprite = sprite.next) {
						if(list == 1) {
							// Types 0 and 1 hurt only while active; type 2 always can. Type 2's
							// box depends on its frame: frames 0-2 use its position, and frame 5
							// is shifted 3 tiles to the left.
							if(sprite.colors[10] == 1 || sprite.colors[5] == 2) {
								int hitX = 1;
								int hitY = 1;
								int hitWidth = 1;
								int hitHeight = 1;
								if(sprite.colors[5] != 2) {
									hitX = sprite.colors[0];
									hitY = sprite.colors[1];
									hitWidth = this.spriteSizes[sprite.colors[5]][0];
									hitHeight = this.spriteSizes[sprite.colors[5]][1];
								} else if(sprite.colors[7] < 3) {
									hitX = sprite.colors[0];
									hitY = sprite.colors[1];
									hitWidth = this.spriteSizes[sprite.colors[5]][0];
									hitHeight = this.spriteSizes[sprite.colors[5]][1];
								} else if(sprite.colors[7] == 5) {
									hitX = sprite.colors[0] - 3072;
									hitY = sprite.colors[1];
									hitWidth = this.spriteSizes[sprite.colors[5]][0];
									hitHeight = this.spriteSizes[sprite.colors[5]][1];
								}

								if(rectsOverlap(this.player.colors[0], this.player.colors[1], this.playerWidth, this.playerHeight, hitX, hitY, hitWidth, hitHeight)) {
									if(sprite.colors[5] == 2) {
										this.hurtPlayer(true, hitWidth);
										playSound(this.sounds[4]);
									} else {
										// A touched walker faces the player with a two-frame
										// reaction (set 3 when the player is to its right, set 2
										// otherwise) and knocks the player away from it.
										sprite.colors[7] = 0;
										sprite.colors[11] = 2;
										if(sprite.colors[0] <= this.player.colors[0]) {
											sprite.colors[8] = 4;
											this.hurtPlayer(false, hitWidth);
											if(sprite.colors[4] != 1) {
												;
											}
										} else {
											this.hurtPlayer(true, hitWidth);
											sprite.colors[8] = 3;
										}

										if(sprite.colors[5] == 1) {
											playSound(this.sounds[4]);
										} else {
											playSound(this.sounds[4]);
										}
									}
								}
							}
						} else if(list == 2) {
							// Active type 3 sprites hurt on contact, with their width as force.
							if(sprite.colors[13] == 1 && rectsOverlap(this.player.colors[0], this.player.colors[1], this.playerWidth, this.playerHeight, sprite.colors[0], sprite.colors[1], this.spriteSizes[3][0], this.spriteSizes[3][1])) {
								if(sprite.colors[0] <= this.player.colors[0]) {
									this.hurtPlayer(false, this.spriteSizes[3][0]);
								} else {
									this.hurtPlayer(true, this.spriteSizes[3][0]);
								}

								playSound(this.sounds[4]);
							}
						} else if(list == 3) {
							// Active types 4 and up also start a two-frame hit reaction (set 3
							// when the player is to their right) and push with half their width.
							if(sprite.colors[13] == 1 && rectsOverlap(this.player.colors[0], this.player.colors[1], this.playerWidth, this.playerHeight, sprite.colors[0], sprite.colors[1], this.spriteSizes[sprite.colors[10]][0], this.spriteSizes[sprite.colors[10]][1])) {
								sprite.colors[14] = 2;
								sprite.colors[11] = 0;
								if(sprite.colors[0] <= this.player.colors[0]) {
									sprite.colors[16] = 2;
									this.hurtPlayer(false, this.spriteSizes[sprite.colors[10]][0] / 2);
								} else {
									sprite.colors[16] = 1;
									this.hurtPlayer(true, this.spriteSizes[sprite.colors[10]][0] / 2);
								}

								if(sprite.colors[10] == 4) {
									playSound(this.sounds[4]);
								} else {
									playSound(this.sounds[4]);
								}
							}
						} else if(list == 5 && rectsOverlap(this.player.colors[0], this.player.colors[1], this.playerWidth, this.playerHeight, sprite.colors[0], sprite.colors[1], this.spriteSizes[7][0], this.spriteSizes[7][1])) {
							if(sprite.colors[0] <= this.player.colors[0]) {
								this.hurtPlayer(false, this.spriteSizes[7][0]);
							} else {
								this.hurtPlayer(true, this.spriteSizes[7][0]);
							}
						}
					}
				}
			}

			// Shots are removed once they are 14346 units, about 14 ticks, from their start x.
			for(CClosure shot = this.spriteLists[6]; shot != null; shot = shot.next) {
				if(shot.colors[0] <= shot.colors[3] + 14346 && shot.colors[0] >= shot.colors[3] - 14346) {
					if(shot.colors != null) {
						int shotX = shot.colors[0];
						int shotY = shot.colors[1];
						int tileX = shotX / 1024;
						int tileY = shotY / 1024;
						// The tile just ahead of the shot in its direction is tested with probe
						// 0's rules; any wall, floor, slope or hazard code removes the shot.
						if(shot.colors[2] < 0) {
							--tileX;
						} else {
							++tileX;
						}

						int[][] rules = null;
						if(tileY > -1 && tileY < this.levelRows && tileX > -1 && tileX < this.levelCols) {
							rules = this.collisionTable[this.tileGrid[tileY * this.levelCols * 4 + tileX * 4 + 0]][0];
						}

						if(rules != null) {
							for(int r = 0; r < rules.length; ++r) {
								if(rules[r][0] <= -12 && rules[r][0] >= -17 || rules[r][0] <= -1 && rules[r][0] >= -7) {
									this.removeSprite(shot, 6);
								}
							}
						}
					}

					for(int list = 1; list < 6; ++list) {
						// The loop stops once the shot is removed, because its colors become null.
						for(CClosure target = this.spriteLists[list]; target != null && shot.colors != null; target = target.next) {
							// Walkers can be hit while active or while in states 2, 3 and 4; the
							// shot's box is 128 units square.
							if(list == 1 && target.colors[10] == 1 || list == 1 && target.colors[8] == 2 || list == 1 && target.colors[8] == 3 || list == 1 && target.colors[8] == 4) {
								if(rectsOverlap(shot.colors[0], shot.colors[1], 128, 128, target.colors[0], target.colors[1], this.spriteSizes[target.colors[5]][0], this.spriteSizes[target.colors[5]][1])) {
									--target.colors[6];
									this.removeSprite(shot, 6);
									if(target.colors[6] < 1) {
										// At zero health the walker enters state 9 for 40 ticks
										// and its type's kill score is added. Type 2 starts its
										// final frames from 5, with vibration.
										target.colors[8] = 9;
										target.colors[10] = 0;
										target.colors[9] = 40;
										target.colors[11] = 2;
										target.colors[7] = 0;
										if(target.colors[5] == 2) {
											playSound(this.sounds[5]);
											target.colors[11] = 7;
											target.colors[7] = 5;
											vibrate(100, 500);
										} else if(target.colors[5] == 1) {
											playSound(this.sounds[5]);
										} else {
											playSound(this.sounds[5]);
										}

										this.player.colors[6] += this.scoreValues[target.colors[5]];
									}
								}
							} else if(list == 2 && target.colors[13] == 1 && rectsOverlap(shot.colors[0], shot.colors[1], 128, 128, target.colors[0], target.colors[1], this.spriteSizes[3][0], this.spriteSizes[3][1])) {
								// A hit starts type 3's fall (state 9, 40 ticks). Its health
								// starts at 0, so one shot kills it.
								this.removeSprite(shot, 6);
								--target.colors[6];
								if(target.colors[6] < 1) {
									target.colors[7] = 9;
									target.colors[13] = 0;
									target.colors[8] = 40;
									target.colors[9] = 0;
									target.colors[14] = 1;
									this.player.colors[6] += this.scoreValues[2];
								}

								playSound(this.sounds[4]);
							}
						}
					}
				} else {
					this.removeSprite(shot, 6);
				}
			}
		}

		// Starting from 0, the look-ahead reaches 4096 after 8 ticks of facing right.
		if(this.facingRight) {
			if(this.cameraOffsetX < 4096) {
				this.cameraOffsetX += 512;
			}
		} else if(this.cameraOffsetX > -1024) {
			this.cameraOffsetX -= 512;
		}

		this.setCamera(this.player.colors[0] + this.cameraOffsetX + this.cameraShift, this.player.colors[1] + this.playerHeight);
		if(!this.objectsStatic) {
			this.updateObjects();
		}

		if(!this.frozen) {
			// Missiles fly left 341 units per tick and cycle through 3 frames.
			for(CClosure sprite = this.spriteLists[5]; sprite != null; sprite = sprite.next) {
				sprite.colors[0] -= sprite.colors[2];
				if(this.animTickFlags[this.animTick]) {
					++sprite.colors[4];
					if(sprite.colors[4] >= 3) {
						sprite.colors[4] = 0;
					}
				}
			}

			for(CClosure sprite = this.spriteLists[1]; sprite != null; sprite = sprite.next) {
				// Only walkers within 14346 units horizontally and 17408 vertically of the player
				// (about 168 and 204 pixels) act; the others are marked inactive.
				if(sprite.colors[0] > this.player.colors[0] - 14346 && sprite.colors[0] < this.player.colors[0] + 14346 && sprite.colors[1] > this.player.colors[1] - 17408 && sprite.colors[1] < this.player.colors[1] + 17408) {
					if(this.animTickFlags[this.animTick]) {
						++sprite.colors[7];
						// At the end of its frames a walker returns to patrol with 4 frames. A
						// dying one holds frame 1, or the last frame for type 2.
						if(sprite.colors[7] >= sprite.colors[11]) {
							if(sprite.colors[8] != 9) {
								if(sprite.colors[8] != 0) {
									sprite.colors[11] = 4;
									sprite.colors[8] = 0;
								}

								sprite.colors[7] = 0;
							} else if(sprite.colors[5] != 2) {
								sprite.colors[7] = 1;
							} else {
								sprite.colors[7] = this.enemyImages[2][0].length - 1;
							}
						}
					}

					// A dying type 2 switches cameraShift between 256 and -256 for a shake, stops
					// it at 0 and stays in the list; other types are removed.
					if(sprite.colors[8] == 9) {
						if(sprite.colors[9] > 0) {
							--sprite.colors[9];
						}

						if(sprite.colors[5] == 2 && sprite.colors[9] % 2 == 0) {
							this.cameraShift = 256;
						} else if(sprite.colors[5] == 2) {
							this.cameraShift = -256;
						}

						if(sprite.colors[9] <= 0) {
							if(sprite.colors[5] != 2) {
								this.removeSprite(sprite, 1);
							} else {
								this.cameraShift = 0;
							}
						}
					} else {
						if(sprite.colors[5] == 2) {
							this.cameraShift = 0;
							// Type 2 attacks with all 8 frames once its wait in [9] runs out. At
							// frame 5 it fires a missile from 3 tiles to its left, waits 60 ticks
							// and jolts the camera by 1024.
							if(sprite.colors[8] == 2) {
								sprite.colors[11] = this.enemyImages[2][0].length;
								if(sprite.colors[7] == 5) {
									sprite.colors[8] = 0;
									sprite.colors[9] = 60;
									CClosure last = this.spriteLists[5];
									CClosure missile = new CClosure(this, new int[5]);
									missile.colors[2] = 341;
									missile.colors[0] = sprite.colors[0] - 3072;
									missile.colors[1] = sprite.colors[1] + this.spriteSizes[sprite.colors[5]][1];
									missile.colors[4] = 0;
									if(last == null) {
										this.spriteLists[5] = missile;
									} else {
										for(; last.next != null; last = last.next) {
											;
										}

										last.next = missile;
										missile.previous = last;
									}

									this.cameraShift = 1024;
									playSound(this.sounds[4]);
								}
							} else {
								sprite.colors[11] = 3;
								--sprite.colors[9];
								if(sprite.colors[9] < 0) {
									sprite.colors[8] = 2;
								}
							}
						}

						// Patrol moves left to the bound in [3], then right to the bound in [2],
						// at 60 or 120 units per tick depending on type.
						if(sprite.colors[8] == 0) {
							sprite.colors[10] = 1;
							if(sprite.colors[4] == 0) {
								if(sprite.colors[0] > sprite.colors[3]) {
									sprite.colors[0] -= this.enemySpeeds[sprite.colors[5]];
								} else if(sprite.colors[0] <= sprite.colors[3]) {
									sprite.colors[4] = 1;
								}
							} else if(sprite.colors[0] < sprite.colors[2]) {
								sprite.colors[0] += this.enemySpeeds[sprite.colors[5]];
							} else if(sprite.colors[0] >= sprite.colors[3]) {
								sprite.colors[4] = 0;
							}
						} else if(sprite.colors[8] == 1) {
							if(sprite.colors[9] != 0) {
								--sprite.colors[9];
							}

							if(sprite.colors[9] == 0) {
								sprite.colors[8] = 0;
							}
						}
					}
				} else {
					sprite.colors[10] = 0;
				}
			}

			for(CClosure sprite = this.spriteLists[2]; sprite != null; sprite = sprite.next) {
				// A dying type 3 falls 500 per tick and is removed after 40 ticks.
				if(sprite.colors[7] == 9) {
					--sprite.colors[8];
					sprite.colors[1] += 500;
					if(sprite.colors[8] <= 0) {
						this.removeSprite(sprite, 2);
					}
				} else if(sprite.colors[0] > this.player.colors[0] - 14346 && sprite.colors[0] < this.player.colors[0] + 14346 && sprite.colors[1] > this.player.colors[1] - 17408 && sprite.colors[1] < this.player.colors[1] + 17408) {
					sprite.colors[13] = 1;
					// State 2 swings sideways, reversing acceleration when the speed passes a
					// bound. State 1 climbs 150 per tick back to its home height. State 0 drops
					// 400 per tick until it is level with the player or reaches its target.
					if(sprite.colors[7] == 2) {
						sprite.colors[0] += sprite.colors[2];
						sprite.colors[2] += sprite.colors[3];
						if(sprite.colors[3] > 0 && sprite.colors[2] > sprite.colors[4] || sprite.colors[3] < 0 && sprite.colors[2] < sprite.colors[5]) {
							sprite.colors[3] = -sprite.colors[3];
						}
					} else if(sprite.colors[7] == 1) {
						if(sprite.colors[1] > sprite.colors[10]) {
							sprite.colors[1] -= 150;
						} else if(sprite.colors[1] <= sprite.colors[10]) {
							sprite.colors[7] = 2;
						}
					} else if(sprite.colors[7] == 0) {
						sprite.colors[1] += 400;
						if(sprite.colors[1] >= this.player.colors[1] || sprite.colors[1] >= sprite.colors[12]) {
							sprite.colors[7] = 1;
						}
					}

					// A player below it, within the drop distance and within a tile horizontally,
					// makes it dive toward the player's y.
					if(this.player.colors[1] - sprite.colors[1] <= sprite.colors[11] && sprite.colors[1] < this.player.colors[1] && sprite.colors[0] > this.player.colors[0] - 1024 && sprite.colors[0] < this.player.colors[0] + 1024) {
						if(sprite.colors[1] < this.player.colors[1] && sprite.colors[7] != 1) {
							sprite.colors[7] = 0;
							sprite.colors[12] = this.player.colors[1];
						} else if(sprite.colors[1] >= this.player.colors[1]) {
							sprite.colors[7] = 1;
						}
					}

					if(this.animTickFlags[this.animTick]) {
						++sprite.colors[9];
						if(sprite.colors[9] >= sprite.colors[14]) {
							sprite.colors[9] = 0;
						}
					}
				} else {
					sprite.colors[13] = 0;
				}
			}

			for(CClosure sprite = this.spriteLists[3]; sprite != null; sprite = sprite.next) {
				if(sprite.colors[0] > this.player.colors[0] - 14346 && sprite.colors[0] < this.player.colors[0] + 14346 && sprite.colors[1] > this.player.colors[1] - 17408 && sprite.colors[1] < this.player.colors[1] + 17408) {
					sprite.colors[13] = 1;
					// Types 4 and up move with bouncing velocity on both axes, reversing
					// acceleration at each bound, and hold still during a hit reaction. After the
					// reaction the frame count returns to 4.
					if(sprite.colors[16] == 0) {
						sprite.colors[0] += sprite.colors[2];
						sprite.colors[2] += sprite.colors[4];
						sprite.colors[1] += sprite.colors[3];
						sprite.colors[3] += sprite.colors[5];
						if(sprite.colors[4] > 0 && sprite.colors[2] > sprite.colors[6] || sprite.colors[4] < 0 && sprite.colors[2] < sprite.colors[7]) {
							sprite.colors[4] = -sprite.colors[4];
						}

						if(sprite.colors[5] > 0 && sprite.colors[3] > sprite.colors[8] || sprite.colors[5] < 0 && sprite.colors[3] < sprite.colors[9]) {
							sprite.colors[5] = -sprite.colors[5];
						}
					}

					if(this.animTickFlags[this.animTick]) {
						++sprite.colors[11];
						if(sprite.colors[11] >= sprite.colors[14]) {
							if(sprite.colors[16] != 0) {
								sprite.colors[16] = 0;
								sprite.colors[14] = 4;
							}

							sprite.colors[11] = 0;
						}
					}
				} else {
					sprite.colors[13] = 0;
				}
			}

			for(CClosure shot = this.spriteLists[6]; shot != null; shot = shot.next) {
				shot.colors[0] += shot.colors[2];
			}
		}

		// Kind 0 items loop through frames 0 to last. Kind 1 items play once, then become kind 2
		// on frame 0 and stop.
		if(this.animTickFlags[this.animTick]) {
			for(int i = 0; i < itemCount; ++i) {
				byte kind = this.itemFrames[i * 3 + 0];
				byte lastFrame = this.itemFrames[i * 3 + 2];
				if(kind == 0) {
					++this.itemFrames[i * 3 + 1];
					if(this.itemFrames[i * 3 + 1] > lastFrame) {
						this.itemFrames[i * 3 + 1] = 0;
					}
				} else if(kind == 1) {
					++this.itemFrames[i * 3 + 1];
					if(this.itemFrames[i * 3 + 1] > lastFrame) {
						this.itemFrames[i * 3 + 1] = 0;
						this.itemFrames[i * 3 + 0] = 2;
					}
				}
			}
		}

		this.updateScoreDigits();
		// Out of health: with one life or fewer the game is over, otherwise a life is lost. Either
		// way the player is knocked backward and a 30-tick phase begins.
		if(this.player.colors[4] <= 0) {
			if(this.player.colors[5] <= 1) {
				this.knockBack(this.facingRight);
				this.state = 2;
				this.stateTimer = 30;
			} else {
				this.knockBack(this.facingRight);
				this.state = 1;
				this.stateTimer = 30;
			}

			playSound(this.sounds[1]);
		}

	}

	public final void updateObjects() {
		for(int i = 0; i < this.objects.length; ++i) {
			// The object's old cell is cleared before the move and its new cell set after, so byte
			// [3] of tileGrid tracks where renderScene should draw it.
			this.tileGrid[(this.objects[i][1] >> 10) * this.levelCols * 4 + (this.objects[i][0] >> 10) * 4 + 3] = -1;
			int oldX = this.objects[i][0];
			int oldY = this.objects[i][1];
			// Position is interpolated from the segment start: with start 2048, delta 3072 and 30
			// steps, step 10 gives 2048 + 3072 * 10 / 30 = 3072.
			if(this.objects[i][8] > 0) {
				this.objects[i][0] = this.objects[i][10] + this.objects[i][7] * this.objects[i][5] / this.objects[i][8];
				this.objects[i][1] = this.objects[i][11] + this.objects[i][7] * this.objects[i][6] / this.objects[i][8];
			}

			this.tileGrid[(this.objects[i][1] >> 10) * this.levelCols * 4 + (this.objects[i][0] >> 10) * 4 + 3] = (byte)i;
			// A player riding this object moves by the same amount.
			if(this.riddenObject == i) {
				this.player.colors[0] -= oldX - this.objects[i][0];
				this.player.colors[1] -= oldY - this.objects[i][1];
			}

			++this.objects[i][7];
			// At the end of a segment the point index moves on. Mode 0 wraps from the last point
			// to 0, mode 1 turns to -1 at the last point, and mode -1 counts down and turns to 1
			// at point 0.
			if(this.objects[i][7] >= this.objects[i][8]) {
				if(this.objects[i][13] == -1) {
					--this.objects[i][9];
					if(this.objects[i][9] == 0) {
						this.objects[i][13] = 1;
					}
				} else {
					++this.objects[i][9];
					if(this.objects[i][13] == 1 && this.objects[i][9] == this.objectPaths[this.objects[i][12]].length - 1) {
						this.objects[i][13] = -1;
						this.objects[i][9] = this.objectPaths[this.objects[i][12]].length - 1;
					}

					if(this.objects[i][13] == 0 && this.objects[i][9] == this.objectPaths[this.objects[i][12]].length) {
						this.objects[i][9] = 0;
					}
				}

				// Going backward reuses the previous segment with its delta negated, starting from
				// the current point, so the object retraces its path.
				if(this.objects[i][13] == -1) {
					this.objects[i][5] = -this.objectPaths[this.objects[i][12]][this.objects[i][9] - 1][0];
					this.objects[i][6] = -this.objectPaths[this.objects[i][12]][this.objects[i][9] - 1][1];
					this.objects[i][8] = this.objectPaths[this.objects[i][12]][this.objects[i][9] - 1][2];
				} else {
					this.objects[i][5] = this.objectPaths[this.objects[i][12]][this.objects[i][9]][0];
					this.objects[i][6] = this.objectPaths[this.objects[i][12]][this.objects[i][9]][1];
					this.objects[i][8] = this.objectPaths[this.objects[i][12]][this.objects[i][9]][2];
				}

				this.objects[i][10] = this.objectPaths[this.objects[i][12]][this.objects[i][9]][3];
				this.objects[i][11] = this.objectPaths[this.objects[i][12]][this.objects[i][9]][4];
				this.objects[i][7] = 0;
			}
		}

	}

	public final synchronized void showNotify() {
		// Only screenKind 2 is the game view; other screens use the base class.
		if(screenKind != 2) {
			super.showNotify();
			return;
		}

		this.clearKeys();
		if(!paused && !this.running) {
			if(this.gameThread == null) {
				this.running = true;
				this.gameThread = new Thread(this);
				this.gameThread.start();
				return;
			}

			// A live thread is still in its loop and only needs running set again; a dead thread
			// is replaced.
			if(this.gameThread.isAlive()) {
				this.running = true;
				return;
			}

			this.running = true;
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	public final void hideNotify() {
		// run sees this at its next check and ends.
		this.running = false;
	}

	public final void clearKeys() {
		this.anyKeyPressed = false;

		for(int i = 0; i < this.keyStates.length; ++i) {
			this.keyStates[i] = false;
		}

	}

	public final void paint(Graphics graphics) {
		try {
			// Drawing failures are caught, so that frame is skipped.
			if(screenKind != 2) {
				super.paint(graphics);
			} else {
				this.drawGame(graphics);
			}

			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void drawGame(Graphics graphics) {
		this.render(graphics);
	}

	// A null graphics advances the game by one tick; otherwise the scene is drawn.
	public final synchronized void render(Graphics graphics) {
		if(graphics == null) {
			this.updateGame();
			return;
		}

		this.renderScene(graphics);
	}

	public final void run() {
		if(screenKind != 2) {
			super.run();
			return;
		}

		// Mode 0 polls every 100 ms until a key is pressed; mode 1 waits 2 s.
		if(this.mode == 0) {
			while(!this.anyKeyPressed) {
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					;
				}
			}
		} else if(this.mode == 1) {
			try {
				Thread.sleep(2000L);
			} catch (Exception e) {
				;
			}
		}

		while(true) {
			// Decided under showNotify's lock: a loop that ends drops gameThread, so showNotify
			// never counts on a thread that is leaving.
			synchronized(this) {
				if(!this.running) {
					this.gameThread = null;
					return;
				}
			}

			// One tick is a state update followed by a repaint request; the 66 ms sleep gives
			// about 15 ticks per second.
			this.render(null);
			this.repaint();

			try {
				Thread.sleep(66L);
			} catch (Exception e) {
				;
			}
		}

	}

	/**
	 * Unlinks the node through its neighbours' links, updating the list head when it was first.
	 * The node keeps its own next link, so a loop standing on it can still step forward, and its
	 * colors become null, which callers test to skip removed nodes.
	 */
	public final void removeSprite(CClosure sprite, int list) {
		if(sprite.previous != null) {
			sprite.previous.next = sprite.next;
		} else {
			this.spriteLists[list] = sprite.next;
		}

		if(sprite.next != null) {
			sprite.next.previous = sprite.previous;
		}

		sprite.colors = null;
	}

	public final void updateScoreDigits() {
		// Copies the player's score to the shared score field and splits it into five digits.
		// 12345 gives 1, 2, 3, 4, 5; larger scores show only their lowest five digits.
		score = this.player.colors[6];
		int divisor = 10;
		this.scoreDigits[4] = score % 10;

		for(int i = 3; i > -1; --i) {
			this.scoreDigits[i] = score / divisor % 10;
			divisor *= 10;
		}

	}

	/**
	 * Reads an image bundle: entry count, format flag, palette, then entries that are either
	 * single images with optional variants or lists of frames. Returns {images, animData}; a read
	 * error leaves the remaining entries null.
	 */
	public static final Object[] loadImageBundle(InputStream input, Gauge gauge, int from, int to, boolean darken) {
		Image[][] images = null;
		int[][] animData = null;

		try {
			DataInputStream stream = new DataInputStream(input);
			images = new Image[stream.readChar()][];
			animData = new int[images.length][];
			// The flag selects one of two format codes, which is written into every image header.
			int format = 67;
			if(stream.readBoolean()) {
				format = -61;
			}

			byte[] palette = new byte[stream.readByte() * 3];

			for(int i = 0; i < palette.length; ++i) {
				palette[i] = stream.readByte();
				// When darken is set, the first byte of each palette triple is cut by 75% and the
				// second by 50%; the third is unchanged. Using a 65536-scaled percentage, a value
				// of 200 becomes 50 or 100.
				if(darken && ((i - 1) % 3 == 0 || i % 3 == 0)) {
					int percent;
					if((i - 1) % 3 == 0) {
						percent = 50;
					} else {
						percent = 75;
					}

					int value = palette[i];
					if(value < 0) {
						value += 256;
					}

					int darkened = value - ((percent << 16) / 100 * value >> 16);
					if(darkened < 0) {
						darkened = 0;
					}

					palette[i] = (byte)darkened;
				}
			}

			for(int index = 0; index < images.length; ++index) {
				System.gc();
				// Entries already filled as a variant of an earlier image have nothing in the
				// stream and are skipped.
				if(images[index] == null) {
					byte kind = stream.readByte();
					if(kind == 0) {
						char width = stream.readChar();
						char height = stream.readChar();
						int pixelCount = width * height;
						// Raw layout: header length in bytes 0-1, width and height in 2-5, format
						// and colour count in 6-7, then the palette, then one palette index per
						// pixel.
						int header = 6 + palette.length;
						byte[] raw = new byte[2 + header + pixelCount];
						raw[0] = (byte)(header >> 8);
						raw[1] = (byte)header;
						raw[2] = (byte)(width >> 8);
						raw[3] = (byte)width;
						raw[4] = (byte)(height >> 8);
						raw[5] = (byte)height;
						raw[6] = (byte)format;
						raw[7] = (byte)(palette.length / 3);
						System.arraycopy(palette, 0, raw, 8, palette.length);

						for(int p = 0; p < pixelCount; ++p) {
							raw[8 + palette.length + p] = stream.readByte();
						}

						images[index] = new Image[]{decodeImage(raw)};
						byte variantCount = stream.readByte();

						// Further images derived from this one by flips and rotations.
						for(int v = 0; v < variantCount; ++v) {
							char target = stream.readChar();
							int[] ops = new int[stream.readByte()];

							for(int o = 0; o < ops.length; ++o) {
								ops[o] = stream.readByte();
							}

							images[target] = new Image[]{decodeImage(transformImage(raw, ops))};
						}
					} else if(kind == 1) {
						// An animation entry: a frame count, each frame with its own size, then
						// one char stored in animData.
						Image[] frames = new Image[stream.readByte()];

						for(int f = 0; f < frames.length; ++f) {
							char width = stream.readChar();
							char height = stream.readChar();
							int pixelCount = width * height;
							int header = 6 + palette.length;
							byte[] raw = new byte[2 + header + pixelCount];
							raw[0] = (byte)(header >> 8);
							raw[1] = (byte)header;
							raw[2] = (byte)(width >> 8);
							raw[3] = (byte)width;
							raw[4] = (byte)(height >> 8);
							raw[5] = (byte)height;
							raw[6] = (byte)format;
							raw[7] = (byte)(palette.length / 3);
							System.arraycopy(palette, 0, raw, 8, palette.length);

							for(int p = 0; p < pixelCount; ++p) {
								raw[8 + palette.length + p] = stream.readByte();
							}

							frames[f] = decodeImage(raw);
						}

						images[index] = frames;
						animData[index] = new int[]{stream.readChar()};
					}
				}

				System.gc();
			}

			stream.close();
		} catch (Exception e) {
			;
		}

		return new Object[]{images, animData};
	}

	// Applies flip (1, 2), rotate (4, 16) and reverse (8, 32) operations to a raw image in place.
	public static final byte[] transformImage(byte[] raw, int[] ops) {
		// Each operation builds its result in a scratch buffer, which is copied back into raw
		// before the next operation. Bits 4 and 16 swap width and height afterwards, and the final
		// size is written into the header at the end.
		int header = (raw[0] & 255) << 8 | (raw[1] & 255) + 2;
		int width = (raw[2] & 255) << 8 | raw[3] & 255;
		int height = (raw[4] & 255) << 8 | raw[5] & 255;
		if(ops != null) {
			byte[] pixels = new byte[width * height];

			for(int op = 0; op < ops.length; ++op) {
				int lastRow = height - 1;
				int lastCol = width - 1;
				// Bit 1 mirrors left to right and bit 2 top to bottom. Only the first matching bit
				// among 1, 2, 4 and 16 applies.
				if((ops[op] & 1) == 1) {
					for(int y = 0; y < height; ++y) {
						for(int x = 0; x < width; ++x) {
							pixels[y * width + x] = raw[header + y * width + (lastCol - x)];
						}
					}
				} else if((ops[op] & 2) == 2) {
					for(int y = 0; y < height; ++y) {
						for(int x = 0; x < width; ++x) {
							pixels[y * width + x] = raw[header + (lastRow - y) * width + x];
						}
					}
				} else if((ops[op] & 4) == 4) {
					// Output pixel k, at row k / height and column k % height of the rotated
					// image, takes source row height-1-column and source column row: a clockwise
					// quarter turn. Bit 16 takes source row column and source column width-1-row:
					// a counter-clockwise turn.
					for(int y = 0; y < height; ++y) {
						for(int x = 0; x < width; ++x) {
							pixels[y * width + x] = raw[header + (lastRow - (y * width + x) % height) * width + (y * width + x) / height];
						}
					}
				} else if((ops[op] & 16) == 16) {
					for(int y = 0; y < height; ++y) {
						for(int x = 0; x < width; ++x) {
							pixels[y * width + x] = raw[header + (y * width + x) % height * width + (lastCol - (y * width + x) / height)];
						}
					}
				}

				// Reverses pixel order, a half turn. With bit 32 the result of this operation's
				// first part is reversed; with only bit 8, raw as it stood before this operation
				// is reversed.
				if((ops[op] & 8) == 8 || (ops[op] & 32) == 32) {
					if((ops[op] & 32) == 32) {
						System.arraycopy(pixels, 0, raw, header, pixels.length);
					}

					for(int y = 0; y < height; ++y) {
						for(int x = 0; x < width; ++x) {
							pixels[y * width + x] = raw[header + pixels.length - 1 - (y * width + x)];
						}
					}
				}

				if(op < ops.length - 1) {
					System.arraycopy(pixels, 0, raw, header, pixels.length);
				}

				if((ops[op] & 4) == 4 || (ops[op] & 16) == 16) {
					int swap = width;
					width = height;
					height = swap;
				}
			}

			System.arraycopy(pixels, 0, raw, header, pixels.length);
		}

		raw[2] = (byte)(width >> 8 & 255);
		raw[3] = (byte)(width & 255);
		raw[4] = (byte)(height >> 8 & 255);
		raw[5] = (byte)(height & 255);
		return raw;
	}

	public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		// Boxes are given as corner and size; edges that only touch count as overlapping.
		return y2 + height2 >= y1 && y2 <= y1 + height1 && x2 + width2 >= x1 && x2 <= x1 + width1;
	}

	// Fixed-point multiply with 10 fractional bits.
	public static final int fixedMul(int a, int b) {
		boolean negative = false;
		if(a < 0 && b > 0 || a > 0 && b < 0) {
			negative = true;
		}

		if(a < 0) {
			a = -a;
		}

		if(b < 0) {
			b = -b;
		}

		// Signs are handled separately and the magnitudes multiplied in long, so the product does
		// not overflow before the shift; fixedMul(1536, 2048) is 3072.
		return negative ? (int)(-((long)a * (long)b) >> 10) : (int)((long)a * (long)b >> 10);
	}

	// Fixed-point divide with 10 fractional bits.
	public static final int fixedDiv(int a, int b) {
		boolean negative = false;
		if(a < 0 && b > 0 || a > 0 && b < 0) {
			negative = true;
		}

		if(a < 0) {
			a = -a;
		}

		if(b < 0) {
			b = -b;
		}

		// The dividend is scaled by 1024 in long before dividing, so fixedDiv(3072, 2048) is 1536.
		// A zero divisor throws ArithmeticException.
		return negative ? (int)-(((long)a << 10) / (long)b) : (int)(((long)a << 10) / (long)b);
	}

	// Fixed-point square root by Newton iteration.
	public static final int fixedSqrt(int value) {
		if(value == 0) {
			return 0;
		}

		int previous = 0;
		// Starts at (value + 1.0) / 2 and repeats x = (x + value / x) / 2 up to 10 times, or until
		// x stops changing. 25600 (25.0) goes 13312, 7640, 5535, 5135, 5120 and stops at 5120,
		// which is 5.0.
		int estimate = value + 1024 >> 1;

		for(int i = 0; i < 10 && previous != estimate; ++i) {
			previous = estimate;
			estimate = estimate + fixedDiv(value, estimate) >> 1;
		}

		return estimate;
	}
}
