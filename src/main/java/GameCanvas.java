/*
 * Runs a tile-grid puzzle game on a MIDP Canvas. loadLevel decodes a levelData string into the map
 * byte grid and mirrors it into a TiledLayer. movePlayer walks the player one 12-pixel cell at a
 * time in 2-pixel steps, and pushBlock and checkFalls react when a cell is entered or left: they
 * fill targets, open the exit and construct FallingBlock objects. tick advances falling blocks,
 * rising icons, the player and creatures in that order, then repaints and checks the exit, while
 * updateLevelIntro and updateEndScreen drive the intro drop and the closing picture. map holds the
 * codes that movement tests, the TiledLayer holds what is drawn, and the state byte chooses what
 * paint draws into the back buffer.
 */
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Holds all per-game state and also listens for commands on the main menu, options, help, about
 * and level-choice screens, so menu navigation and play share one object.
 */
public class GameCanvas extends Canvas implements CommandListener {

	/**
	 * Values for state. paint draws new content only for GAME_STATE_PLAY and GAME_STATE_LEVEL_NEW;
	 * in the other states the back buffer is shown as last drawn unless needRepaint makes
	 * drawOverlay redraw it.
	 */
	public static final byte GAME_STATE_UNDEFINED = -1;
	public static final byte GAME_STATE_PLAY = 1;
	public static final byte GAME_STATE_PAUSE = 2;
	public static final byte GAME_STATE_PLAYER_DIE = 3;
	public static final byte GAME_STATE_PLAYER_STARTUP = 4;
	public static final byte GAME_STATE_LEVEL_NEW = 5;
	public static final byte GAME_STATE_LEVEL_COMPLETED = 6;
	public static final byte GAME_STATE_GAME_COMPLETED = 7;

	/**
	 * Cell codes kept in map. A code is also the slot of its picture in the tile strip built by
	 * the constructor, so one number drives both logic and drawing. movePlayer lets the player
	 * enter a TILE_FALLING_FROM cell only vertically and a TILE_SLIDING_FROM cell only sideways.
	 */
	private static final byte TILE_FALLING_FROM = 16;
	private static final byte TILE_SLIDING_FROM = 15;
	private static final byte TILE_CREATURE = 8;
	private static final byte TILE_TARGET = 4;
	private static final byte TILE_DIRT = 1;
	private static final byte TILE_EXIT = 3;
	private static final byte TILE_NONE = 6;
	private static final byte TILE_PLAYER = 7;

	/**
	 * Frame codes that loadLevel writes around levels stored without a border; none of them is
	 * accepted by isPassable, so the frame stops the player.
	 */
	private static final byte TILE_CORNER_TOP_LEFT = 7;
	private static final byte TILE_CORNER_TOP_RIGHT = 9;
	private static final byte TILE_CORNER_BOTTOM_LEFT = 10;
	private static final byte TILE_CORNER_BOTTOM_RIGHT = 12;
	private static final byte TILE_WALL_TOP = 8;
	private static final byte TILE_WALL_BOTTOM = 11;
	private static final byte TILE_WALL_LEFT = 13;
	private static final byte TILE_WALL_RIGHT = 14;

	/**
	 * Shake amplitude in pixels: after the intro drop lands, updateLevelIntro flips shakeX between
	 * -2 and +2 on each call for ten calls, and drawIntro offsets the tiles by it.
	 */
	private static final byte SHAKE_INCREMENT = 2;

	/**
	 * Tile indices cycled on the exit cell once every target is filled. drawGame and pushBlock
	 * take animIndex modulo its length and then index it, so it needs at least one entry before
	 * the last target is filled.
	 */
	public byte[] animFrames = new byte[0];

	/**
	 * Switches read by vibrate, playSound and playMusic; they are static so those static helpers
	 * can read them without a canvas.
	 */
	public static boolean vibrationOn = false;
	public static boolean soundOn = false;
	public static boolean musicOn = false;

	/**
	 * startLevel is the level the constructor starts. maxLevel is the highest index offered in the
	 * level list, which has maxLevel + 1 entries; updateLevelIntro raises it and saves it when a
	 * level not reached before is loaded.
	 */
	public static byte startLevel = 0;
	public static byte maxLevel;

	/**
	 * Added to the main menu; commandAction uses it to return to the canvas and to resume from
	 * pause.
	 */
	private Command backCommand = new Command("Back", Command.BACK, 1);

	/**
	 * Rebuilt each time the level-choice item is picked; commandAction compares the source screen
	 * with it to tell a level pick from a main menu pick.
	 */
	private List levelList;

	/**
	 * One string per level. loadLevel reads character 0 as the column count, character 1 as the
	 * row count and the rest as one cell code per character, row by row with columns varying
	 * fastest. completeLevel treats the last entry as the final level.
	 */
	public String levelData[] = {
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};
	/**
	 * loadLevel makes the view the whole screen, so the HUD strip at hudY covers the bottom
	 * hudHeight pixels of the view. centerX and centerY are half the view size and are the point
	 * centerCamera keeps the focus on.
	 */
	public short screenWidth;
	public short screenHeight;
	public short viewWidth;
	public short viewHeight;
	public short viewX;
	public short viewY;
	public short centerX;
	public short centerY;
	public short hudX;
	public short hudY;
	public short hudWidth;
	public short hudHeight;
	public short tileHalfWidth;
	public short tileHalfHeight;

	/**
	 * Grid size in cells after loadLevel, border included; they are bytes, like the one-character
	 * size fields they come from.
	 */
	public byte levelCols;
	public byte levelRows;

	/**
	 * Cell size in pixels. movePlayer needs moveStep to divide it and its half to be 6, the
	 * remainder at which walking frames flip.
	 */
	public byte tileWidth = 12;
	public byte tileHeight = 12;

	public Random random;
	private Font font;

	/**
	 * blockSprites is indexed by cell code (drawGame draws a falling block with
	 * blockSprites[m.tile]); pendingSprite is drawn in the HUD beside the target count and for
	 * each rising icon.
	 */
	public Sprite digitSprites[];
	public Sprite wallSprites[][][];
	public Sprite blockSprites[];
	public Sprite bonusSprites[];
	public Sprite pendingSprite;

	/**
	 * Strip of 19 cells, one per block sprite; TiledLayer tile n + 1 shows blockSprites[n], which
	 * is why setCell adds 1.
	 */
	private Image tileSheetImage;
	public Image gameOverImage;
	public Image readyImage;
	public Image endImage;
	/**
	 * Every frame is drawn here first and paint copies it to the screen with a single drawImage.
	 */
	private Image backBuffer;
	private Graphics backBufferGraphics;

	private GameMidlet app;
	public byte[][] map;
	public byte state;
	/**
	 * showLevelIntro loads levelIndex + 1 and retryLevel reloads levelIndex, so levelIndex lags
	 * the loaded level by one until nextLevel increments it.
	 */
	private short levelIndex;
	/**
	 * The exit counts as open once filledTargets reaches targetCount; with no targets in a level
	 * both are 0, so drawGame animates the exit and tick accepts it from the start.
	 */
	private int filledTargets;
	private int targetCount;
	private int score = 0;
	public int baseDelay = 200;
	public byte lives;
	/**
	 * Pixel position of the exit cell; its map cell is cleared by loadLevel and set back to
	 * TILE_EXIT by pushBlock when the last target is filled.
	 */
	private short exitPos[] = new short[2];
	/**
	 * Time of the last state change; updateEndScreen measures its 2000 ms waits from it.
	 */
	public long stateTimeMillis = 0;
	/**
	 * Game action of the held key, or -1 when none; set by keyPressed, cleared by keyReleased and
	 * read on every tick.
	 */
	private int moveDirection;

	/**
	 * Live objects of the level: pickups holds Creature objects, slides FallingBlock objects and
	 * risers RisingIcon objects; loadLevel replaces all three with empty vectors.
	 */
	public Vector pickups;
	public Vector slides = null;
	public Vector risers = null;

	private byte animIndex = 0;
	private long lastAnimMillis;

	/**
	 * Box of the sliding "Level N" banner of the intro; curtainX starts at minus its width, just
	 * off the left edge.
	 */
	private int curtainX, curtainY, curtainWidth, curtainHeight;
	private Display display;
	private TiledLayer tiledLayer;
	private LayerManager layerManager;
	/**
	 * scrollTargetY is the player's final y of the intro drop and scrollRestY the camera y
	 * restored when it lands.
	 */
	public int scrollTargetY, scrollRestY;

	private boolean pickedUp = false;
	private boolean scoreChanged = false;

	public int shakeX = 0;
	public int shakeY = 0;
	public int shakeCount = 0;

	/**
	 * Once set, paint shows only endImage.
	 */
	private boolean endScreen = false;
	/**
	 * Makes the next paint redraw everything through drawOverlay instead of the per-state drawing.
	 */
	private boolean needRepaint = false;

	public static Player themePlayer;
	public static Melody melodies[];
	public Sprite playerSprites[];
	/**
	 * World pixel position of the player's top-left corner; both values are multiples of tileWidth
	 * and tileHeight whenever no step is in progress.
	 */
	public int playerPos[] = new int[2];
	public byte moveStep = 2;
	public byte playerFrame;
	/**
	 * Direction of the step in progress, or -1 when the player is aligned to a cell.
	 */
	public byte lastDirection;
	/**
	 * 0 while walking, 1 during the death animation; movePlayer switches on it.
	 */
	public byte playerMode;
	/**
	 * Start of the death animation; updateLevelIntro also uses it as the time of the last frame
	 * change during the drop.
	 */
	public long modeStartMillis;
	public long animStepMillis;

	/**
	 * Camera offsets are added to world coordinates to get screen coordinates; cameraRight and
	 * cameraBottom are the world's right and bottom edges on screen, and focus is the world point
	 * being followed.
	 */
	public int worldWidth;
	public int worldHeight;
	public int cameraX;
	public int cameraY;
	public int cameraRight;
	public int cameraBottom;
	public int focusX;
	public int focusY;

	/**
	 * Loads every image and sprite, hooks the menu screens to this listener and starts startLevel;
	 * a failed image load makes the constructor throw.
	 */
	public GameCanvas(GameMidlet app) throws Exception {
		System.gc();
		this.app = app;
		display = Display.getDisplay(this.app);
		random = new Random();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();

		Menus.mainMenu.addCommand(backCommand);
		Menus.mainMenu.setCommandListener(this);
		Menus.optionsScreen.setCommandListener(this);
		Menus.aboutScreen.setCommandListener(this);
		Menus.helpScreen.setCommandListener(this);

		// Ten digit sprites of 7 x 9 pixels, digit d at index d; drawNumber advances 7 pixels per
		// digit to match.
		Image numbersImage = Image.createImage("/images/numbers.png");
		int numberCount = 10;
		this.digitSprites = new Sprite[numberCount];
		for (byte i = 0; i < numberCount; i++) {
			this.digitSprites[i] = new Sprite(numbersImage, i, 0, 7, 9, 0, 0);
		}
		Image tiles = Image.createImage("/images/tiles.png");

		blockSprites = new Sprite[19];
		blockSprites[0] = new Sprite(tiles, 8, 2, tileWidth, tileHeight, 0, 0);
		blockSprites[1] = new Sprite(tiles, 1, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[2] = new Sprite(tiles, 2, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[3] = new Sprite(tiles, 0, 4, tileWidth, tileHeight, 0, 0);
		blockSprites[4] = new Sprite(tiles, 5, 4, tileWidth, tileHeight, 0, 0);
		blockSprites[5] = new Sprite(tiles, 7, 1, tileWidth, tileHeight, 0, 0);
		blockSprites[6] = new Sprite(tiles, 0, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[7] = new Sprite(tiles, 3, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[8] = new Sprite(tiles, 4, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[9] = new Sprite(tiles, 5, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[10] = new Sprite(tiles, 6, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[11] = new Sprite(tiles, 7, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[12] = new Sprite(tiles, 8, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[13] = new Sprite(tiles, 9, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[14] = new Sprite(tiles, 10, 3, tileWidth, tileHeight, 0, 0);
		blockSprites[15] = new Sprite(tiles, 1, 4, tileWidth, tileHeight, 0, 0);
		blockSprites[16] = new Sprite(tiles, 2, 4, tileWidth, tileHeight, 0, 0);
		blockSprites[17] = new Sprite(tiles, 3, 4, tileWidth, tileHeight, 0, 0);
		blockSprites[18] = new Sprite(tiles, 4, 4, tileWidth, tileHeight, 0, 0);
		pendingSprite = new Sprite(tiles, 6, 4, tileWidth, tileHeight, 0, 0);

		// Each slot of the strip first gets blockSprites[6], the TILE_NONE picture, and then its
		// own sprite on top, so any pixels a sprite leaves uncovered show the empty-cell picture.
		tileSheetImage = Image.createImage(19 * tileWidth, tileHeight);
		Graphics g = tileSheetImage.getGraphics();
		g.setClip(0, 0, tileSheetImage.getWidth(), tileSheetImage.getHeight());
		for (byte i = 0; i < 19; i++) {
			blockSprites[6].draw(g, i * tileWidth, 0);
			blockSprites[i].draw(g, i * tileWidth, 0);
		}

		bonusSprites = new Sprite[4];
		bonusSprites[0] = new Sprite(tiles, 8, 1, tileWidth, tileHeight, 0, 0);
		bonusSprites[1] = new Sprite(tiles, 9, 1, tileWidth, tileHeight, 0, 0);
		bonusSprites[2] = new Sprite(tiles, 10, 1, tileWidth, tileHeight, 0, 0);
		bonusSprites[3] = new Sprite(tiles, 11, 1, tileWidth, tileHeight, 0, 0);

		wallSprites = new Sprite[2][2][];
		wallSprites[0][0] = new Sprite[3];
		wallSprites[0][0][0] = new Sprite(tiles, 0, 1, tileWidth, tileHeight, 0, 0);
		wallSprites[0][0][1] = new Sprite(tiles, 1, 1, tileWidth, tileHeight, 0, 0);
		wallSprites[0][0][2] = new Sprite(tiles, 2, 1, tileWidth, tileHeight, 0, 0);
		wallSprites[0][1] = new Sprite[4];
		wallSprites[0][1][0] = new Sprite(tiles, 3, 1, tileWidth, tileHeight, 0, 0);
		wallSprites[0][1][1] = new Sprite(tiles, 4, 1, tileWidth, tileHeight, 0, 0);
		wallSprites[0][1][2] = new Sprite(tiles, 5, 1, tileWidth, tileHeight, 0, 0);
		wallSprites[0][1][3] = new Sprite(tiles, 6, 1, tileWidth, tileHeight, 0, 0);
		wallSprites[1][0] = new Sprite[3];
		wallSprites[1][0][0] = new Sprite(tiles, 0, 2, tileWidth, tileHeight, 0, 0);
		wallSprites[1][0][1] = new Sprite(tiles, 1, 2, tileWidth, tileHeight, 0, 0);
		wallSprites[1][0][2] = new Sprite(tiles, 2, 2, tileWidth, tileHeight, 0, 0);
		wallSprites[1][1] = new Sprite[5];
		wallSprites[1][1][0] = new Sprite(tiles, 3, 2, tileWidth, tileHeight, 0, 0);
		wallSprites[1][1][1] = new Sprite(tiles, 4, 2, tileWidth, tileHeight, 0, 0);
		wallSprites[1][1][2] = new Sprite(tiles, 5, 2, tileWidth, tileHeight, 0, 0);
		wallSprites[1][1][3] = new Sprite(tiles, 6, 2, tileWidth, tileHeight, 0, 0);
		wallSprites[1][1][4] = new Sprite(tiles, 7, 2, tileWidth, tileHeight, 0, 0);

		// player sprites
		playerSprites = new Sprite[15];
		// Frames 0–11 come in groups of three per direction (0–2 up, 3–5 down, 6–8 left, 9–11
		// right), the first of each group being the standing frame; 12 opens the death animation
		// and the two larger sprites 13 and 14 alternate during it.
		playerSprites[0] = new Sprite(tiles, 0, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[1] = new Sprite(tiles, 1, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[2] = new Sprite(tiles, 2, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[3] = new Sprite(tiles, 3, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[4] = new Sprite(tiles, 4, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[5] = new Sprite(tiles, 5, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[6] = new Sprite(tiles, 6, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[7] = new Sprite(tiles, 7, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[8] = new Sprite(tiles, 8, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[9] = new Sprite(tiles, 9, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[10] = new Sprite(tiles, 10, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[11] = new Sprite(tiles, 11, 0, tileWidth, tileHeight, 0, 0);
		playerSprites[12] = new Sprite(tiles, 11, 3, tileWidth, tileHeight, 0, 0);
		playerSprites[13] = new Sprite(tiles, 0, 0, 24, 24, 96, 48);
		playerSprites[14] = new Sprite(tiles, 1, 0, 24, 24, 96, 48);

		tiles = null;
		System.gc();

		readyImage = Image.createImage("/images/ready.png");
		gameOverImage = Image.createImage("/images/gameover.png");
		backBuffer = Image.createImage(this.screenWidth, screenHeight);
		backBufferGraphics = backBuffer.getGraphics();
		// Half a cell, used to aim the camera at the centre of the player's cell.
		this.tileHalfWidth = (short) (this.tileWidth / 2);
		this.tileHalfHeight = (short) (this.tileHeight / 2);

		this.hudHeight = 16;
		System.gc();
		// These run before beginLevel, which loads the first level and constructs Creature
		// objects.
		FallingBlock.init(this);
		RisingIcon.init(this);
		Creature.init(this);
		beginLevel(startLevel);
	}

	/**
	 * The canvas may have been covered by a menu, so the next paint redraws the full scene through
	 * drawOverlay.
	 */
	public void showNotify() {
		needRepaint = true;
	}

	/**
	 * TiledLayer tile 0 is empty, so map code c is shown as strip tile c + 1; buildLayer uses the
	 * same offset.
	 */
	public void setCell(int col, int row, int tileIndex) {
		tiledLayer.setCell(col, row, tileIndex + 1);
	}

	/**
	 * Resets lives to 3 and score to 0, then stores lvl - 1 because showLevelIntro loads
	 * levelIndex + 1. Example: beginLevel(0) sets levelIndex to -1, level 0 is loaded and the
	 * banner reads "Level 1".
	 */
	public void beginLevel(int lvl) {
		endScreen = false;
		endImage = null;
		lives = 3;
		score = 0;
		levelIndex = (byte) (lvl - 1);
		showLevelIntro();
		stateTimeMillis = System.currentTimeMillis();
	}

	/**
	 * Synchronized with tick and updateLevelIntro, so a menu action never changes the level
	 * halfway through a frame.
	 */
	public synchronized void commandAction(Command cmd, Displayable disp) {
		if (cmd == backCommand) {
			// Back resumes play only from pause; in any other state the canvas is shown with its
			// state unchanged.
			if (state == GAME_STATE_PAUSE) {
				state = GAME_STATE_PLAY;
			}
			stateTimeMillis = System.currentTimeMillis();
			Display.getDisplay(app).setCurrent(this);
		} else if (cmd == Menus.menuCommand) {
			Display.getDisplay(app).setCurrent(Menus.mainMenu);
		} else if (cmd == Menus.okCommand) {
			Menus.applySettings();
			Display.getDisplay(app).setCurrent(Menus.mainMenu);
		} else if (cmd == List.SELECT_COMMAND) {
			if (disp == levelList) {
				// An index of -1 means nothing is selected; the canvas is then shown without
				// starting a level.
				if (levelList.getSelectedIndex() >= 0) {
					beginLevel(levelList.getSelectedIndex());
				}
				// start game
				Display.getDisplay(app).setCurrent(this);
			} else {
				// Items are matched by label rather than position because the "Restart level"
				// entry is inserted at index 0 by nextLevel and deleted by completeLevel, loseLife
				// and retryLevel, which shifts every index.
				String label = Menus.mainMenu.getString(Menus.mainMenu.getSelectedIndex());
				if (label.equals("Restart level")) {
					// Restarting plays the death animation; after 2000 ms movePlayer calls
					// loseLife, so a restart costs a life.
					state = GAME_STATE_PLAY;
					onPlayerDeath();
					Display.getDisplay(app).setCurrent(this);
				} else if (label.equals(Menus.menuItems[0])) {
					beginLevel(0);

					// start game
					Display.getDisplay(app).setCurrent(this);
				} else if (label.equals(Menus.menuItems[1])) {
					// The list has maxLevel + 1 entries; picking entry i calls beginLevel(i).
					String levelNames[] = new String[GameCanvas.maxLevel + 1];
					Image levelImages[] = new Image[GameCanvas.maxLevel + 1];

					for (int i = 0; i < GameCanvas.maxLevel + 1; i++) {
						levelImages[i] = Menus.levelIcon;
						levelNames[i] = "Level " + (i + 1);
					}

					levelList = new List("Choose Level", List.IMPLICIT, levelNames, levelImages);
					levelList.addCommand(Menus.menuCommand);
					levelList.setCommandListener(this);
					Display.getDisplay(app).setCurrent(levelList);
				} else if (label.equals(Menus.menuItems[2])) {
					app.highScores.show(Menus.mainMenu);
				} else if (label.equals(Menus.menuItems[3])) {
					Display.getDisplay(app).setCurrent(Menus.optionsScreen);
				} else if (label.equals(Menus.menuItems[4])) {
					Display.getDisplay(app).setCurrent(Menus.helpScreen);
				} else if (label.equals(Menus.menuItems[5])) {
					Display.getDisplay(app).setCurrent(Menus.aboutScreen);
				} else if (label.equals(Menus.menuItems[6])) {
					GameMidlet.quit();
				}
			}
		}
	}

	/**
	 * Prepares the intro of the next level: the level is loaded, the player is lifted above the
	 * view and the banner is placed off the left edge; updateLevelIntro then animates both while
	 * state is GAME_STATE_LEVEL_NEW.
	 */
	public void showLevelIntro() {
		state = GAME_STATE_LEVEL_NEW;
		loadLevel((short) (levelIndex + 1));
		scrollRestY = cameraY;
		// If the spawn point would show above the middle of the view, the camera shifts so it
		// shows exactly at centerY. Example: centerY 80, spawn y 24, cameraY 0 gives 24 < 80, so
		// cameraY becomes 56.
		if ((playerPos[1] + cameraY) < centerY) {
			cameraY = (short) (centerY - playerPos[1]);
		}
		scrollTargetY = playerPos[1];
		// A y of -cameraY - tileHeight puts the player one cell above the top edge of the view,
		// the start of the drop down to scrollTargetY.
		this.setPlayerPosition(playerPos[0], (-cameraY) - this.tileHeight);
		// The banner is the label width plus 10 pixels wide and one font line plus 4 pixels high,
		// vertically centred in the view.
		curtainWidth = font.stringWidth("Level " + (levelIndex + 2)) + 10;
		curtainHeight = font.getHeight() + 4;
		curtainX = -curtainWidth;
		curtainY = viewHeight / 2 - (curtainHeight / 2);
		needRepaint = true;
		repaint();
	}

	/**
	 * Builds map, the live-object vectors, the view geometry and the tile layer for level lvl; the
	 * player position and exit come from the grid itself.
	 */
	public void loadLevel(short lvl) {
		System.gc();
		levelCols = (byte) levelData[lvl].charAt(0);
		levelRows = (byte) levelData[lvl].charAt(1);

		boolean addBorder = false;
		// Levels of 250 cells or more are read as stored. Example: a 20 x 15 level has 300 cells,
		// so cell (i, j) is character 2 + i + j * 20.
		if (levelCols * levelRows >= 250) {
			map = new byte[levelCols][levelRows];
			for (byte i = 0; i < levelCols; i++) {
				for (byte j = 0; j < levelRows; j++) {
					map[i][j] = (byte) levelData[lvl].charAt(2 + i + j * levelCols);
				}
			}
		} else {
			// smaller levels are stored without their outer wall
			addBorder = true;
			levelCols += 2;
			levelRows += 2;
			map = new byte[levelCols][levelRows];
			for (byte i = 1; i < levelCols - 1; i++) {
				for (byte j = 1; j < levelRows - 1; j++) {
					// A smaller level is read into the inner cells of a grid two cells larger each
					// way. Example: a 10 x 8 level becomes 12 x 10, and inner cell (1, 1) reads
					// character 1 + 1 + 0 * 10 = 2, the first character after the size header.
					map[i][j] = (byte) levelData[lvl].charAt(1 + i + (j - 1) * (levelCols - 2));
				}
			}
		}

		// Per-level counters and objects start fresh, so falling blocks, icons and creatures of a
		// previous attempt are dropped.
		filledTargets = 0;
		moveDirection = -1;
		slides = new Vector();
		pickups = new Vector();
		risers = new Vector();
		targetCount = 0;
		// the outer wall shares codes with the player and the creature, so only the inner cells are read
		for (byte j = 1; j < levelRows - 1; j++)
			for (byte i = 1; i < levelCols - 1; i++) {
				// The player, exit and creature cells become TILE_NONE and live on as playerPos,
				// exitPos and Creature objects; target cells keep their code so entering them can
				// be counted.
				if (map[i][j] == TILE_PLAYER) {
					setPlayerPosition(i * this.tileWidth, j * this.tileHeight);
					map[i][j] = TILE_NONE;
				} else if (map[i][j] == TILE_EXIT) {
					exitPos[0] = (short) (i * this.tileWidth);
					exitPos[1] = (short) (j * this.tileHeight);
					map[i][j] = TILE_NONE;
				} else if (map[i][j] == TILE_CREATURE) {
					pickups.addElement(new Creature((i * this.tileWidth), (j * this.tileHeight), (byte) 0));
					map[i][j] = TILE_NONE;
				} else if (map[i][j] == TILE_TARGET) {
					targetCount++;
				}
			}

		// The frame is written after the scan, so its codes are never taken for a player or a
		// creature.
		if (addBorder) {
			for (byte i = 0; i < levelCols; i++) {
				map[i][0] = TILE_WALL_TOP;
				map[i][levelRows - 1] = TILE_WALL_BOTTOM;
			}
			for (byte j = 0; j < levelRows; j++) {
				map[0][j] = TILE_WALL_LEFT;
				map[levelCols - 1][j] = TILE_WALL_RIGHT;
			}
			map[0][0] = TILE_CORNER_TOP_LEFT;
			map[levelCols - 1][0] = TILE_CORNER_TOP_RIGHT;
			map[0][levelRows - 1] = TILE_CORNER_BOTTOM_LEFT;
			map[levelCols - 1][levelRows - 1] = TILE_CORNER_BOTTOM_RIGHT;
		}

		this.hudWidth = this.screenWidth;
		this.viewWidth = this.screenWidth;
		this.viewHeight = this.screenHeight;
		this.viewX = 0;
		this.viewY = 0;

		this.centerX = (short) (this.viewWidth / 2);
		this.centerY = (short) (this.viewHeight / 2);

		this.hudX = this.viewX;
		this.hudY = (short) (this.viewHeight - this.hudHeight);

		System.gc();
		// Aims the camera at the centre of the player's cell.
		buildLayer(map, playerPos[0] + tileHalfWidth, playerPos[1] + tileHalfHeight);

		System.gc();
		System.gc();
	}

	/**
	 * Advances the game by one frame. It does nothing while another screen is shown, so the game
	 * is frozen behind menus.
	 */
	public synchronized void tick() {
		if (display.getCurrent() != this) {
			return;
		}
		// A falling block or creature touching the player calls onPlayerDeath; further calls while
		// the death animation runs are ignored there.
		for (byte i = 0; i < slides.size(); i++) {
			FallingBlock m = (FallingBlock) slides.elementAt(i);
			m.update();
			if (m.hitsPlayer()) {
				onPlayerDeath();
			}
		}

		for (byte i = 0; i < risers.size(); i++) {
			RisingIcon riser = (RisingIcon) risers.elementAt(i);
			riser.update();
		}

		movePlayer(moveDirection);

		for (byte i = 0; i < pickups.size(); i++) {
			Creature p = (Creature) pickups.elementAt(i);
			p.update(playerPos[0], playerPos[1]);

			if (p.touchesPlayer()) {
				onPlayerDeath();
			}

			// Each creature that is hit is destroyed and adds 10 points.
			if (p.isHit()) {
				p.destroy();
				score += 10;
				scoreChanged = true;
			}
		}

		if (state == GAME_STATE_PLAY) {
			repaint(this.viewX, this.viewY, this.viewWidth, this.viewHeight + this.hudHeight);
			serviceRepaints();

			// The exit is taken only when the player stands exactly on its cell, with no step in
			// progress, after every target is filled; it adds 50 points before completeLevel.
			if (filledTargets >= targetCount && playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1]) {
				score += 50;
				completeLevel();
			}
		}
	}

	/**
	 * Draws one play frame: background colour, tiles, creatures, player, falling blocks drawn over
	 * the player, rising icons above the player's head, then the HUD.
	 */
	public void drawGame(Graphics g) {
		// The exit picture advances one frame every 200 ms once it is open.
		if (filledTargets >= targetCount) {
			if (System.currentTimeMillis() - lastAnimMillis >= 200) {
				animIndex = (byte) ((animIndex + 1) % animFrames.length);
				setCell(exitPos[0] / tileWidth, exitPos[1] / tileHeight, animFrames[animIndex]);
				lastAnimMillis = System.currentTimeMillis();
			}
		}

		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.setColor(156, 85, 49);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);
		paintLayers(g, cameraX, cameraY);

		for (int i = 0; i < pickups.size(); i++) {
			Creature p = (Creature) pickups.elementAt(i);
			p.draw(g);
		}

		drawPlayer(g);

		for (int i = 0; i < slides.size(); i++) {
			FallingBlock m = (FallingBlock) slides.elementAt(i);
			blockSprites[m.tile].draw(g, m.x + cameraX, m.y + cameraY);
		}

		for (int i = 0; i < risers.size(); i++) {
			RisingIcon riser = (RisingIcon) risers.elementAt(i);
			// Each icon is drawn one cell above the player, raised by its offset, so icons follow
			// the player rather than the target they came from.
			pendingSprite.draw(g, playerPos[0] + cameraX, playerPos[1] - tileHeight - riser.offset + cameraY);
		}

		g.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
		drawHud(g);
	}

	/**
	 * Lays out the HUD: target icon with filled and total counts at the left, score from the
	 * middle and lives with a standing player frame at the right.
	 */
	public void drawHud(Graphics g) {
		g.setColor(0xffffff);

		pendingSprite.draw(g, hudX - 1, hudY + 4);
		byte len = (byte) ("" + filledTargets).length();
		int sx = hudX + this.tileWidth - 2;
		drawNumber(g, "" + filledTargets, sx, hudY + 5);
		// Two digits of 7 pixels are reserved for the filled count. Example: with hudX 0 the count
		// starts at x 10 and the slash at x 24.
		sx += 14;
		g.drawString("/", sx, hudY + 5, Graphics.LEFT | Graphics.TOP);
		sx += font.stringWidth("/") + 1;
		drawNumber(g, "" + targetCount, sx, hudY + 5);

		drawNumber(g, "" + score, hudWidth / 2 - 2, hudY + 5);

		drawNumber(g, "" + lives, hudX + hudWidth - 8, hudY + 5);
		playerSprites[3].draw(g, hudX + hudWidth - 7 - this.tileWidth - 1, hudY + 4);
	}

	/**
	 * Draws a string of decimal digits with digitSprites, 7 pixels apart; it only handles
	 * characters '0' to '9', which holds for the non-negative counters passed in.
	 */
	public void drawNumber(Graphics g, String number, int sx, int sy) {
		byte len = (byte) number.length();
		int digitIndex = 0;
		int dx = sx;
		for (int i = 0; i < len; i++) {
			int digit = number.charAt(digitIndex) - '0';
			digitSprites[digit].draw(g, dx, sy);
			dx += 7;
			digitIndex++;
		}
	}

	/**
	 * Runs the intro in two phases: first the banner slides across, then the player drops onto its
	 * spawn cell, the view shakes and state becomes GAME_STATE_LEVEL_COMPLETED.
	 */
	public synchronized void updateLevelIntro() {
		if (curtainX < viewWidth) {
			// The step is a quarter of the distance to the centred position, at least 1, so the
			// banner slows near the centre and speeds up again once past it. Example: centerX 64,
			// width 50, curtainX -50 gives |39 + 50| / 4 = 22.
			int dx = Math.abs(centerX - (curtainWidth / 2) - curtainX) / 4;
			if (dx < 1) {
				dx = 1;
			}

			curtainX += dx;

			if (curtainX >= viewWidth) {
				playSound(7, 1);
			}
		} else {
			// Once the player reaches its final screen position, scrollTargetY + scrollRestY, the
			// camera moves 3 pixels per call with it, so the player stays in place on screen while
			// the level scrolls.
			if ((playerPos[1] + cameraY) >= (scrollTargetY + scrollRestY)) {
				cameraY -= 3;
			}
			playerPos[1] += 3;
			// On landing the camera returns to scrollRestY; every later call lands again, so each
			// call after landing counts one shake step.
			if (playerPos[1] >= scrollTargetY) {
				playerFrame = 3;
				playerPos[1] = scrollTargetY;

				cameraY = scrollRestY;

				if (shakeCount >= 10) {
					shakeCount = 0;
					// Reaching the level at levelIndex + 1 unlocks it. Example: levelIndex 2 and
					// maxLevel 2 give maxLevel 3, so the list then shows four levels.
					if (levelIndex >= maxLevel) {
						maxLevel = (byte) (levelIndex + 1);
						Menus.saveProgress();
					}
					state = GAME_STATE_LEVEL_COMPLETED;
					stateTimeMillis = System.currentTimeMillis();
				} else {
					if (shakeX == 0 || shakeX == SHAKE_INCREMENT) {
						shakeX = -SHAKE_INCREMENT;
					} else if (shakeX == -SHAKE_INCREMENT) {
						shakeX = SHAKE_INCREMENT;
					}
					shakeCount++;
				}

			} else {
				// While falling, the frame rotates 3, 6, 0, 9 every 150 ms, cycling through the
				// standing frames.
				if (System.currentTimeMillis() - modeStartMillis > 150) {
					switch (playerFrame) {
						case 3:
							playerFrame = 6;
							break;
						case 6:
							playerFrame = 0;
							break;
						case 9:
							playerFrame = 3;
							break;
						case 0:
							playerFrame = 9;
							break;
					}

					modeStartMillis = System.currentTimeMillis();
				}

				// The landing sound starts when the next 3-pixel step would reach the target.
				if (playerPos[1] + 3 >= scrollTargetY) {
					playSound(8, 1);
				}
			}
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws an intro frame into the back buffer: background, tiles shaken by shakeX until ten
	 * shake steps have passed, creatures, then the banner while it is on screen or the falling
	 * player after it has left.
	 */
	public void drawIntro(Graphics g) {
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.setColor(156, 85, 49);

		g.fillRect(0, 0, screenWidth, screenHeight - hudHeight);

		if (shakeCount >= 10) {
			paintLayers(g, cameraX, cameraY);
		} else {
			paintLayers(g, cameraX + shakeX, cameraY + shakeY);
		}

		for (int i = 0; i < pickups.size(); i++) {
			Creature p = (Creature) pickups.elementAt(i);
			p.draw(g);
		}

		if (curtainX < viewWidth) {
			g.setColor(0xffffff);
			g.fillRect(curtainX, curtainY, curtainWidth, curtainHeight);
			g.setColor(0);
			g.drawString("Level " + (levelIndex + 2), curtainX + 6, curtainY + 4, Graphics.LEFT | Graphics.TOP);
			g.drawRect(curtainX, curtainY, curtainWidth, curtainHeight);
		} else {
			playerSprites[playerFrame].draw(g, playerPos[0] + cameraX, playerPos[1] + cameraY);
		}
		drawHud(g);
	}

	/**
	 * Drives the end of the game in two phases: 2000 ms after stateTimeMillis the end picture is
	 * loaded and shown, then any direction or fire key submits the score and leaves play.
	 */
	public void updateEndScreen() {
		if (endScreen) {
			if (moveDirection != -1) {
				app.highScores.submit(score, this);
				state = GAME_STATE_UNDEFINED;
			}
		} else {
			// If the picture fails to load the exception is dropped and endScreen stays false, so
			// a later call tries again.
			if (System.currentTimeMillis() - stateTimeMillis >= 2000) {
				try {
					endImage = Image.createImage("/images/end.png");
					endScreen = true;
					// Clears the held key so a key still held from play does not skip the picture
					// at once.
					moveDirection = -1;
					repaint();
					serviceRepaints();
					stateTimeMillis = System.currentTimeMillis();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Draws a full still frame for non-play states: tiles, player (except during the intro and
	 * after the last level), creatures, HUD, then the game-over picture when no lives are left,
	 * the "Paused" box or the ready picture.
	 */
	public void drawOverlay(Graphics g) {
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		paintLayers(g, cameraX, cameraY);

		if (state != GAME_STATE_LEVEL_NEW && state != GAME_STATE_GAME_COMPLETED) {
			drawPlayer(g);
		}

		for (byte i = 0; i < pickups.size(); i++) {
			Creature p = (Creature) pickups.elementAt(i);
			p.draw(g);
		}

		drawHud(g);

		String lines[] = null;
		byte linesCount = 0;
		if (lives <= 0) {
			g.drawImage(gameOverImage, screenWidth / 2, viewY + centerY, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			switch (state) {
				case GAME_STATE_PAUSE:
					lines = new String[1];
					lines[0] = "Paused";
					linesCount = 1;
					break;

				case GAME_STATE_PLAYER_STARTUP:
					g.drawImage(readyImage, screenWidth / 2, viewY + centerY, Graphics.HCENTER | Graphics.VCENTER);
					break;
			}
		}

		if (linesCount > 0) {
			short lineHeight = 0;
			short textWidth = 0;
			short lineWidth;
			for (byte i = 0; i < linesCount; i++) {
				lineWidth = (short) font.stringWidth(lines[i]);
				if (lineWidth > textWidth) {
					textWidth = lineWidth;
				}
				lineHeight += (short) (font.getHeight() + 2);
			}
			// The box is the widest line plus 4 pixels wide and one font line plus 2 pixels per
			// line high, capped below the screen size and centred. Example: "Paused" 36 pixels
			// wide on a 128-pixel screen gives a 40-pixel box at x 44.
			short boxWidth = (short) (textWidth + 4);
			if (boxWidth >= screenWidth) {
				boxWidth = (short) (screenWidth - 1);
			}
			short boxHeight = (short) lineHeight;
			if (boxHeight >= screenHeight) {
				boxHeight = (short) (screenHeight - 1);
			}
			short boxX = boxWidth >= screenWidth ? 0 : (short) ((screenWidth - boxWidth) / 2);
			short boxY = boxHeight >= screenHeight ? 0 : (short) ((screenHeight - boxHeight) / 2);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(0);
			for (byte i = 0; i < linesCount; i++) {
				g.drawString(lines[i], screenWidth / 2, boxY + 2 + font.getHeight() * i, Graphics.HCENTER | Graphics.TOP);
			}
			g.drawRect(boxX, boxY, boxWidth, boxHeight);

			g.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
		}
	}

	/**
	 * Everything is drawn into backBuffer and then copied to the screen. For states other than
	 * play and intro without needRepaint, only the last buffer is copied again.
	 */
	public void paint(Graphics g) {
		backBufferGraphics.setFont(font);

		// The end picture replaces all other drawing once endScreen is set.
		if (endScreen) {
			backBufferGraphics.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}

		// needRepaint is honoured once and cleared, so later frames go back to the per-state
		// drawing.
		if (needRepaint) {
			drawOverlay(backBufferGraphics);
			needRepaint = false;
		} else {
			switch (state) {
				case GAME_STATE_PLAY:
					drawGame(backBufferGraphics);
					break;
				case GAME_STATE_LEVEL_NEW:
					drawIntro(backBufferGraphics);
					break;
			}
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Keys -1 and -4 open the main menu, number keys 2, 4, 5, 6 and 8 set a direction or fire,
	 * star toggles pause and any other key is mapped through getGameAction. The direction stays
	 * set until keyReleased clears it.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
			case -4:
			case -1:
				Display.getDisplay(app).setCurrent(Menus.mainMenu);
				break;
			case KEY_NUM2:
				moveDirection = Canvas.UP;
				break;
			case KEY_NUM4:
				moveDirection = Canvas.LEFT;
				break;
			case KEY_NUM5:
				moveDirection = Canvas.FIRE;
				break;
			case KEY_NUM6:
				moveDirection = Canvas.RIGHT;
				break;
			case KEY_NUM8:
				moveDirection = Canvas.DOWN;
				break;
			case KEY_STAR:
				if (state == GAME_STATE_PAUSE) {
					state = GAME_STATE_PLAY;
					stateTimeMillis = System.currentTimeMillis();
				} else {
					pause();
				}
				break;
			default:
				moveDirection = getGameAction(keyCode);
				break;
		}
	}

	/**
	 * Only releasing the key whose game action is held clears the direction; releasing any other
	 * key leaves it held.
	 */
	public void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == moveDirection) {
			moveDirection = -1;
		}
	}

	/**
	 * Only a running or starting game can be paused; the overlay is redrawn to show the "Paused"
	 * box.
	 */
	public void pause() {
		if (state == GAME_STATE_PLAYER_STARTUP || state == GAME_STATE_PLAY) {
			state = GAME_STATE_PAUSE;
			needRepaint = true;
			repaint();
			stateTimeMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Takes a life and moves to GAME_STATE_PLAYER_DIE with the overlay redrawn. With no lives left
	 * and no high score, menu item 0 is deleted and state becomes GAME_STATE_UNDEFINED; with a
	 * high score, state stays GAME_STATE_PLAYER_DIE and the overlay shows the game-over picture.
	 */
	public void loseLife() {
		state = GAME_STATE_PLAYER_DIE;
		lives--;

		if (lives <= 0) {
			if (!app.highScores.isHighScore(score)) {
				Menus.mainMenu.delete(0);

				needRepaint = true;
				repaint();
				state = GAME_STATE_UNDEFINED;
			} else {
				needRepaint = true;
				repaint();
			}
		} else {
			needRepaint = true;
			repaint();
		}
		stateTimeMillis = System.currentTimeMillis();
	}

	/**
	 * Ends the game (deleting menu item 0 and submitting the score) when no lives are left or the
	 * last level is done; otherwise reloads levelIndex, which after nextLevel is the level being
	 * played, and shows the ready picture.
	 */
	public void retryLevel() {
		if (lives <= 0 || state == GAME_STATE_GAME_COMPLETED) {
			Menus.mainMenu.delete(0);
			app.highScores.submit(score, this);
			state = GAME_STATE_UNDEFINED;
		} else {
			try {
				loadLevel(levelIndex);
				state = GAME_STATE_PLAYER_STARTUP;
				needRepaint = true;
				repaint();
				stateTimeMillis = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.toString());
			}
		}
	}

	/**
	 * Plays sound 5, puts exit code 3 back on the exit tile and deletes menu item 0; then either
	 * ends the game after the last levelData entry or starts the intro of the next level.
	 */
	public void completeLevel() {
		playSound(5, 1);
		setCell(exitPos[0] / tileWidth, exitPos[1] / tileHeight, 3);
		Menus.mainMenu.delete(0);
		if (levelIndex >= levelData.length - 1) {
			state = GAME_STATE_GAME_COMPLETED;
			needRepaint = true;
			repaint();
			stateTimeMillis = System.currentTimeMillis();
		} else {
			showLevelIntro();
		}
	}

	/**
	 * Inserts "Restart level" at the top of the main menu unless it is already there, so there is
	 * at most one copy, then advances levelIndex and shows the ready picture.
	 */
	public void nextLevel() {
		String label = Menus.mainMenu.getString(0);
		if (!label.equals("Restart level")) {
			Menus.mainMenu.insert(0, "Restart level", Menus.restartIcon);
		}

		levelIndex++;
		state = GAME_STATE_PLAYER_STARTUP;
		needRepaint = true;
		repaint();
		stateTimeMillis = System.currentTimeMillis();
	}

	/**
	 * Only empty, target, dirt and exit cells can be walked into; walls, frame codes and the
	 * player's own code block movement.
	 */
	public boolean isPassable(int col, int row) {
		byte tileType = map[col][row];
		if (tileType == TILE_NONE || tileType == TILE_TARGET || tileType == TILE_DIRT || tileType == TILE_EXIT) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called when the player has fully arrived at (col, row) from (oldCol, oldRow). It reads the
	 * destination code before overwriting it: dirt is cleared, and a target adds 20 points, a
	 * rising icon and, on the last target, opens the exit.
	 */
	public void pushBlock(int oldCol, int oldRow, int col, int row) {
		byte tileType = map[col][row];
		if (tileType == TILE_DIRT) {
			setCell(col, row, TILE_NONE);
		} else if (tileType == TILE_TARGET) {
			setCell(col, row, TILE_NONE);

			filledTargets++;
			risers.addElement(new RisingIcon(col, row - 1));

			// Filling the last target starts the exit animation from frame 0 and writes TILE_EXIT
			// into map; otherwise sound 0 plays.
			if (filledTargets == targetCount) {
				animIndex = 0;
				lastAnimMillis = System.currentTimeMillis();
				setCell(exitPos[0] / tileWidth, exitPos[1] / tileHeight, animFrames[animIndex]);
				map[exitPos[0] / tileWidth][exitPos[1] / tileHeight] = TILE_EXIT;
				playSound(2, 1);
			} else {
				playSound(0, 1);
			}
			score += 20;
			pickedUp = true;
			scoreChanged = true;
		}

		// The vacated cell is freed and the new one marked TILE_PLAYER before checkFalls, which
		// tests these cells.
		map[oldCol][oldRow] = TILE_NONE;
		map[col][row] = TILE_PLAYER;

		checkFalls(oldCol, oldRow);
	}

	// starts blocks above or beside the freed cell falling into it
	public void checkFalls(int col, int row) {
		// Checks in order and constructs at most one FallingBlock: a code 0 cell above falls down,
		// or a code 5 cell above does if no live creature is there; then a left neighbour rolls or
		// slides right, then a right neighbour rolls or slides left.
		if (row > 0 && (map[col][row - 1] == 0 || (map[col][row - 1] == 5 && !hasPickupAt(col * this.tileWidth, (row - 1) * this.tileHeight)))) {
			new FallingBlock(col, row - 1, Canvas.DOWN);
			return;
		}

		// A code 0 or 5 cell to the left starts either the code 0 cell diagonally above-left, when
		// the cell above the freed one is empty, or the code 0 neighbour itself, when the cell
		// below the freed one is empty and the neighbour rests on code 0 or 5.
		if (col - 1 >= 0 && (map[col - 1][row] == 0 || map[col - 1][row] == 5)) {
			if (row > 0 && map[col][row - 1] == TILE_NONE && map[col - 1][row - 1] == 0) {
				new FallingBlock(col - 1, row - 1, Canvas.RIGHT);
				return;
			} else if (map[col - 1][row] == 0 && row < levelRows - 1 && map[col][row + 1] == TILE_NONE && (map[col - 1][row + 1] == 0 || map[col - 1][row + 1] == 5)) {
				new FallingBlock(col - 1, row, Canvas.RIGHT);
				return;
			}
		}

		// Mirror of the left-hand rules for the right neighbour.
		if (col + 1 < levelCols && (map[col + 1][row] == 0 || map[col + 1][row] == 5)) {
			if (row > 0 && map[col][row - 1] == TILE_NONE && map[col + 1][row - 1] == 0) {
				new FallingBlock(col + 1, row - 1, Canvas.LEFT);
			} else if (map[col + 1][row] == 0 && row < levelRows - 1 && map[col][row + 1] == TILE_NONE && (map[col + 1][row + 1] == 0 || map[col + 1][row + 1] == 5)) {
				new FallingBlock(col + 1, row, Canvas.LEFT);
			}
		}
	}

	/**
	 * Takes pixel coordinates and matches only creatures whose state is 0, scanning pickups in
	 * order.
	 */
	public boolean hasPickupAt(int x, int y) {
		for (int i = 0; i < pickups.size(); i++) {
			Creature p = (Creature) pickups.elementAt(i);
			if (p.state == 0 && p.pos[0] == x && p.pos[1] == y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears a cell in both map and the tile layer so logic and drawing stay in step.
	 */
	public void markCellEmpty(int col, int row) {
		map[col][row] = TILE_NONE;
		setCell(col, row, TILE_NONE);
	}

	/**
	 * Any exception from the vibrator is ignored, so a device that cannot vibrate continues
	 * silently.
	 */
	public static void vibrate(int millis) {
		try {
			if (vibrationOn) {
				Vibrator.triggerVibrator(millis);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Prepares the looping theme (loop count -1 means play forever) and sets the volume to 100,
	 * the top of the VolumeControl range. If creation fails the error is printed and themePlayer
	 * stays unset; the music helpers then catch the resulting exception.
	 */
	public static void initMusic() {
		try {
			themePlayer = Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/theme.mid"), "audio/x-mid");
			themePlayer.setLoopCount(-1);
			themePlayer.realize();
			VolumeControl vc = (VolumeControl) themePlayer.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(100);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the theme only when musicOn is set; failures are printed and play continues.
	 */
	public static void playMusic() {
		if (musicOn) {
			try {
				themePlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void stopMusic() {
		try {
			themePlayer.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops and then closes the player; after close it cannot be started again.
	 */
	public static void releaseMusic() {
		try {
			themePlayer.stop();
			themePlayer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the jingles played by playSound. The shown calls use slot 0 for a filled target, 2
	 * for the last target, 3 for a death, 5 for a completed level, 7 when the banner leaves and 8
	 * for the landing; slots 0–5 are at 160 BPM, slot 7 at 280 and slot 8 at 500.
	 */
	public static void createMelodies() {
		try {
			melodies = new Melody[9];
			MelodyComposer mel = new MelodyComposer();
			mel.setBPM(160);

			mel.resetMelody();
			mel.appendNote(31, 4);
			mel.appendNote(35, 4);
			mel.appendNote(38, 4);
			melodies[0] = mel.getMelody();

			mel.resetMelody();
			mel.appendNote(31, 4);
			mel.appendNote(30, 4);
			mel.appendNote(29, 4);
			mel.appendNote(28, 3);
			melodies[1] = mel.getMelody();

			mel.resetMelody();
			mel.appendNote(26, 4);
			mel.appendNote(31, 4);
			mel.appendNote(35, 4);
			mel.appendNote(38, 10);
			melodies[2] = mel.getMelody();

			mel.resetMelody();
			mel.appendNote(33, 4);
			mel.appendNote(30, 4);
			mel.appendNote(27, 4);
			mel.appendNote(24, 10);
			melodies[3] = mel.getMelody();

			mel.resetMelody();
			mel.appendNote(28, 4);
			mel.appendNote(35, 4);
			mel.appendNote(40, 4);
			mel.appendNote(28, 4);
			melodies[4] = mel.getMelody();

			mel.resetMelody();
			mel.appendNote(28, 4);
			mel.appendNote(58, 4);
			mel.appendNote(28, 4);
			mel.appendNote(32, 4);
			mel.appendNote(35, 2);
			melodies[5] = mel.getMelody();

			mel.setBPM(280);
			mel.resetMelody();
			mel.appendNote(31, 4);
			mel.appendNote(30, 4);
			mel.appendNote(29, 4);
			mel.appendNote(28, 4);
			mel.appendNote(27, 4);
			mel.appendNote(26, 4);
			mel.appendNote(25, 4);
			mel.appendNote(24, 4);
			mel.appendNote(23, 4);
			mel.appendNote(22, 4);
			mel.appendNote(21, 4);
			mel.appendNote(20, 4);
			mel.appendNote(19, 4);
			mel.appendNote(18, 4);
			mel.appendNote(17, 4);
			mel.appendNote(16, 4);
			melodies[7] = mel.getMelody();

			mel.setBPM(500);
			mel.resetMelody();
			mel.appendNote(16, 4);
			mel.appendNote(23, 4);
			mel.appendNote(16, 4);
			mel.appendNote(22, 4);
			mel.appendNote(16, 4);
			mel.appendNote(23, 4);
			mel.appendNote(16, 4);
			mel.appendNote(22, 4);
			melodies[8] = mel.getMelody();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slot 6 is controlled by musicOn and every other slot by soundOn; any exception, including
	 * one from an empty slot, is ignored.
	 */
	public static void playSound(int sound, int repeat) {
		try {
			if (sound == 6) {
				if (musicOn) {
					melodies[6].play();
				}
			} else {
				if (soundOn) {
					melodies[sound].play();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Places the player at world pixels (x, y) standing still in walking mode with frame 3, the
	 * frame movePlayer uses after a downward step.
	 */
	public void setPlayerPosition(int x, int y) {
		playerPos[0] = x;
		playerPos[1] = y;
		playerMode = 0;
		playerFrame = 3;
		lastDirection = -1;
	}

	/**
	 * Walking mode first finishes any step in progress, 2 pixels per call, and on arriving calls
	 * pushBlock and then may start a new step in the same call. Example: moving right from x 24
	 * gives x 26, then 28 to 34, and at 36 the remainder is 0, so pushBlock(2, row, 3, row) runs;
	 * a cell takes six calls.
	 */
	public void movePlayer(int dir) {
		switch (playerMode) {
			case 0:
				// At the half-way remainder of 6 the walking frame flips, giving one frame change
				// per half cell.
				switch (lastDirection) {
					case Canvas.UP: {
						int rest = playerPos[1] % tileHeight;
						if (rest != 0) {
							playerPos[1] -= moveStep;
							panUp(moveStep);
							if (rest == 6) {
								playerFrame = (byte) (1 + (playerFrame % 2));
							}
							return;
						}
						// Arrival: the cell left behind is the one opposite the direction of
						// travel.
						int col = playerPos[0] / tileWidth;
						int row = playerPos[1] / tileHeight;
						pushBlock(col, row + 1, col, row);
						lastDirection = -1;
						if (dir == -1) {
							playerFrame = 0;
						}
						break;
					}
					case Canvas.LEFT: {
						int rest = playerPos[0] % tileHeight;
						if (rest != 0) {
							playerPos[0] -= moveStep;
							panLeft(moveStep);
							if (rest == 6) {
								playerFrame = (byte) (7 + ((playerFrame - 6) % 2));
							}
							return;
						}
						int col = playerPos[0] / tileWidth;
						int row = playerPos[1] / tileHeight;
						pushBlock(col + 1, row, col, row);
						lastDirection = -1;
						if (dir == -1) {
							playerFrame = 6;
						}
						break;
					}
					case Canvas.RIGHT: {
						int rest = playerPos[0] % tileHeight;
						if (rest != 0) {
							playerPos[0] += moveStep;
							panRight(moveStep);
							if (rest == 6) {
								playerFrame = (byte) (10 + ((playerFrame - 9) % 2));
							}
							return;
						}
						int col = playerPos[0] / tileWidth;
						int row = playerPos[1] / tileHeight;
						pushBlock(col - 1, row, col, row);
						lastDirection = -1;
						if (dir == -1) {
							playerFrame = 9;
						}
						break;
					}
					case Canvas.DOWN: {
						int rest = playerPos[1] % tileHeight;
						if (playerPos[1] % tileHeight != 0) {
							playerPos[1] += moveStep;
							panDown(moveStep);
							if (rest == 6) {
								playerFrame = (byte) (4 + ((playerFrame - 3) % 2));
							}
							return;
						}
						int col = playerPos[0] / tileWidth;
						int row = playerPos[1] / tileHeight;
						pushBlock(col, row - 1, col, row);
						lastDirection = -1;
						if (dir == -1) {
							playerFrame = 3;
						}
						break;
					}
				}

				// Starting a step: the target cell is tested, 2 pixels are moved and the camera is
				// panned; if the step is blocked, the standing frame for that direction is shown.
				switch (dir) {
					case Canvas.UP: {
						int col = playerPos[0] / tileWidth;
						int row = (playerPos[1] / tileHeight) - 1;
						if (row >= 0 && (isPassable(col, row) || map[col][row] == TILE_FALLING_FROM)) {
							playerPos[1] -= moveStep;
							// Only an empty or TILE_FALLING_FROM cell is claimed as TILE_PLAYER
							// now; dirt, target and exit codes stay until arrival so pushBlock can
							// read them.
							if (map[col][row] == TILE_NONE || map[col][row] == TILE_FALLING_FROM) {
								map[col][row] = TILE_PLAYER;
							}
							panUp(moveStep);
							// Walking frames alternate 1 and 2: from 0 or 2 the result is 1, from
							// 1 it is 2.
							playerFrame = (byte) (1 + (playerFrame % 2));
							lastDirection = Canvas.UP;
						} else {
							if (lastDirection != Canvas.UP) {
								playerFrame = 0;
							}
						}
						break;
					}
					case Canvas.LEFT: {
						int col = (playerPos[0] / tileWidth) - 1;
						int row = playerPos[1] / tileHeight;
						if (col >= 0 && (isPassable(col, row) || map[col][row] == TILE_SLIDING_FROM)) {
							playerPos[0] -= moveStep;
							if (map[col][row] == TILE_NONE || map[col][row] == TILE_SLIDING_FROM) {
								map[col][row] = TILE_PLAYER;
							}
							panLeft(moveStep);
							playerFrame = (byte) (7 + ((playerFrame - 6) % 2));
							lastDirection = Canvas.LEFT;
						} else if (col > 0 && map[col - 1][row] == TILE_NONE && (map[col][row] == 0 || (map[col][row] == 5 && !hasPickupAt(playerPos[0] - tileWidth, playerPos[1])))) {
							new FallingBlock(col, row, Canvas.LEFT);
							playerPos[0] -= moveStep;
							if (map[col][row] == TILE_NONE || map[col][row] == TILE_SLIDING_FROM) {
								map[col][row] = TILE_PLAYER;
							}
							panLeft(moveStep);
							playerFrame = (byte) (7 + ((playerFrame - 6) % 2));
							lastDirection = Canvas.LEFT;
						} else {
							if (lastDirection != Canvas.LEFT) {
								playerFrame = 6;
							}
						}

						break;
					}
					case Canvas.RIGHT: {
						int col = (playerPos[0] / tileWidth) + 1;
						int row = playerPos[1] / tileHeight;
						if (col < levelCols && (isPassable(col, row) || map[col][row] == TILE_SLIDING_FROM)) {
							playerPos[0] += moveStep;
							if (map[col][row] == TILE_NONE || map[col][row] == TILE_SLIDING_FROM) {
								map[col][row] = TILE_PLAYER;
							}
							panRight(moveStep);
							playerFrame = (byte) (10 + ((playerFrame - 9) % 2));
							lastDirection = Canvas.RIGHT;
						} else if (col < (levelCols - 1) && map[col + 1][row] == TILE_NONE && (map[col][row] == 0 || (map[col][row] == 5 && !hasPickupAt(playerPos[0] + tileWidth, playerPos[1])))) {
							new FallingBlock(col, row, Canvas.RIGHT);
							playerPos[0] += moveStep;
							if (map[col][row] == TILE_NONE || map[col][row] == TILE_SLIDING_FROM) {
								map[col][row] = TILE_PLAYER;
							}
							panRight(moveStep);
							playerFrame = (byte) (10 + ((playerFrame - 9) % 2));
							lastDirection = Canvas.RIGHT;
						} else {
							if (lastDirection != Canvas.RIGHT) {
								playerFrame = 9;
							}
						}

						break;
					}
					case Canvas.DOWN: {
						int col = playerPos[0] / tileWidth;
						int row = (playerPos[1] / tileHeight) + 1;
						if (row < levelRows && (isPassable(col, row) || map[col][row] == TILE_FALLING_FROM)) {
							playerPos[1] += moveStep;
							if (map[col][row] == TILE_NONE || map[col][row] == TILE_FALLING_FROM) {
								map[col][row] = TILE_PLAYER;
							}
							panDown(moveStep);
							playerFrame = (byte) (4 + ((playerFrame - 3) % 2));
							lastDirection = Canvas.DOWN;
						} else {
							if (lastDirection != Canvas.DOWN) {
								playerFrame = 3;
							}
						}
						break;
					}
				}
				break;
			case 1:
				// The death animation lasts 2000 ms and then loseLife runs; playerMode stays 1
				// until setPlayerPosition resets it on the next load.
				if (System.currentTimeMillis() - modeStartMillis >= 2000) {
					loseLife();
					return;
				}

				if (System.currentTimeMillis() - animStepMillis >= 200) {
					// Alternates the two large frames every 200 ms: from 12 the result is 13 + 0 =
					// 13, from 13 it is 14, from 14 it is 13 + (2 % 2) = 13.
					playerFrame = (byte) (13 + ((playerFrame - 12) % (playerSprites.length - 13)));
					animStepMillis = System.currentTimeMillis();
				}

				// The player floats up one pixel per call while dying.
				playerPos[1]--;
				break;
		}
	}

	public void drawPlayer(Graphics g) {
		playerSprites[playerFrame].draw(g, playerPos[0] + cameraX, playerPos[1] + cameraY);
	}

	/**
	 * Starts the death animation once; calls made while it is already running change nothing.
	 */
	public void onPlayerDeath() {
		if (playerMode != 1) {
			playerFrame = 12;
			playerMode = 1;
			modeStartMillis = System.currentTimeMillis();
			animStepMillis = modeStartMillis;
			playSound(3, 1);
			GameCanvas.vibrate(100);
		}
	}

	/**
	 * Creates a new layer manager and tiled layer sized to the grid, copies every cell code into
	 * it with the +1 offset and aims the camera at the player.
	 */
	public void buildLayer(byte layer[][], int playerX, int playerY) {
		worldWidth = this.tileWidth * layer.length;
		worldHeight = this.tileHeight * layer[0].length;

		layerManager = new LayerManager();

		tiledLayer = new TiledLayer(layer.length, layer[0].length, tileSheetImage, this.tileWidth, this.tileHeight);
		layerManager.append(tiledLayer);

		for (int i = 0; i < layer.length; i++) {
			for (int j = 0; j < layer[0].length; j++) {
				int tileIndex = layer[i][j] + 1;
				tiledLayer.setCell(i, j, tileIndex);
			}
		}
		centerCamera(playerX, playerY);
	}

	/**
	 * Sets the camera from the focus point. A world narrower than the view is centred: world 96,
	 * view 128 gives cameraX 16. Otherwise the camera is clamped to the world edges: world 240,
	 * view 128, focus 150 gives cameraX 64 - 150 = -86, so the focus shows at screen x 64.
	 */
	public void centerCamera(int x, int y) {
		focusX = x;
		focusY = y;

		if (worldWidth <= viewWidth) {
			cameraX = (viewWidth - worldWidth) / 2;
		} else {
			if (focusX <= centerX) {
				cameraX = 0;
			} else if (focusX >= worldWidth - centerX) {
				cameraX = viewWidth - worldWidth;
			} else {
				cameraX = centerX - focusX;
			}
		}

		if (worldHeight <= viewHeight) {
			cameraY = (viewHeight - worldHeight) / 2;
		} else {
			if (focusY <= centerY) {
				cameraY = 0;
			} else if (focusY >= worldHeight - centerY) {
				cameraY = viewHeight - worldHeight;
			} else {
				cameraY = centerY - focusY;
			}
		}

		cameraRight = cameraX + worldWidth;
		cameraBottom = cameraY + worldHeight;
	}

	/**
	 * Moves the focus and scrolls only while the world's left edge is off screen and the focus is
	 * more than half a view from the right edge, clamping at 0. A world narrower than the view has
	 * cameraX >= 0, so it never scrolls.
	 */
	public void panLeft(int dstep) {
		focusX -= dstep;
		if (cameraX < 0 && worldWidth - focusX > centerX) {
			cameraX += dstep;
			if (cameraX > 0) {
				cameraX = 0;
			}

			cameraRight = cameraX + worldWidth;
		}
	}

	/**
	 * Scrolls only while the world's right edge is off screen and the focus is past the centre,
	 * clamping so the right edge never moves inside the view.
	 */
	public void panRight(int dstep) {
		focusX += dstep;
		if (cameraRight > viewWidth && focusX > centerX) {
			cameraX -= dstep;
			if (cameraX < viewWidth - worldWidth) {
				cameraX = viewWidth - worldWidth;
			}
			cameraRight = cameraX + worldWidth;
		}
	}

	/**
	 * Vertical counterpart of panLeft, clamping cameraY at 0.
	 */
	public void panUp(int dstep) {
		focusY -= dstep;
		if (cameraY < 0 && worldHeight - focusY > centerY) {
			cameraY += dstep;
			if (cameraY > 0) {
				cameraY = 0;
			}
			cameraBottom = cameraY + worldHeight;
		}
	}

	/**
	 * Vertical counterpart of panRight, clamping so the bottom edge never moves inside the view.
	 */
	public void panDown(int dstep) {
		focusY += dstep;
		if (cameraBottom > viewHeight && focusY > centerY) {
			cameraY -= dstep;
			if (cameraY < viewHeight - worldHeight) {
				cameraY = viewHeight - worldHeight;
			}
			cameraBottom = cameraY + worldHeight;
		}
	}

	/**
	 * Draws the layers with their origin at screen point (x, y), which is how camera and shake
	 * offsets reach the tiles.
	 */
	public void paintLayers(Graphics g, int x, int y) {
		layerManager.paint(g, x, y);
	}
}
