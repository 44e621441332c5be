/*
 * Runs a tile puzzle game on a MIDP Canvas. Levels stored as strings are decoded into a byte map
 * indexed [column][row], drawn once into two half-width mutable images, and shown through a camera
 * offset that follows the player. update(), which nothing in this class calls, advances one frame
 * by state: the sliding intro, play, the ending, and the timed DIED, RETRY and WON steps. Each
 * update repaints synchronously. Key handlers only record the held key, which updatePlay reads.
 * The same object handles main-menu, level-list and settings commands; level starts and menu
 * display wait in pendingLevel and menuRequested until update runs. It also owns the static MIDI
 * players.
 */
import java.io.InputStream;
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class PuzzleCanvas extends Canvas implements CommandListener {
	/**
	 * game states
	 */
	private final static int PLAY   = 1;
	private final static int PAUSED = 2;
	private final static int DIED   = 3;
	private final static int RETRY  = 4;
	private final static int SLIDE  = 5;
	/**
	 * WON is entered when the intro's landing bounce ends, not when a level is cleared; update
	 * then calls nextLevel after one second.
	 */
	private final static int WON    = 6;
	/**
	 * ENDING is set only by completeLevel, after the last entry of levelData has been cleared.
	 */
	private final static int ENDING = 7;
	
	public static boolean paused = false;
	/**
	 * playMusic checks titleMusicOn for song 6 only and musicOn for every other song.
	 */
	public static boolean musicOn = false;
	public static boolean titleMusicOn = false;
	
	/**
	 * level the game starts with
	 */
	public static byte startingLevel = 0;
	private Command resumeCommand;
	private Command menuCommand;
	/**
	 * Rebuilt on each visit to the level chooser, so its length follows maxLevelReached.
	 */
	private List levelList;
	
	/**
	 * the first two chars of each level are its number of columns and rows,
	 * the tiles follow column by column within each row.  levels other than
	 * 6 to 9 store only the inner area and get a border when loaded.
	 * 
	 * TILE TYPES:
	 * 		3 - exit position
	 * 		4 - empty goal
	 * 		6 - empty space; floor
	 * 		7 - player start position
	 * 		8 - pickup
	 */
	public static final String[] levelData = {
		"\007\004" +
		"\006\006\006\000\006\006\006" +
		"\007\004\001\001\001\006\003" +
		"\002\002\002\006\002\002\002" +
		"\002\002\002\002\002\002\002",
		"\011\005" +
		"\007\001\001\001\001\001\001\001\006" +
		"\002\002\002\001\002\002\002\004\006" +
		"\006\006\010\001\006\006\002\006\006" +
		"\002\002\002\002\002\002\002\001\003" +
		"\002\002\002\002\002\002\002\002\002",
		"\012\006" +
		"\006\006\006\000\006\006\006\006\006\006" +
		"\007\001\001\001\001\001\001\001\001\006" +
		"\002\002\002\010\002\002\002\002\004\006" +
		"\002\002\002\006\002\002\002\002\002\001" +
		"\002\002\002\002\002\002\002\002\002\003" +
		"\002\002\002\002\002\002\002\002\002\002",
		"\012\006" +
		"\006\006\006\000\006\006\006\006\006\006" +
		"\007\001\001\001\001\001\001\001\001\006" +
		"\002\002\002\005\002\002\002\002\004\006" +
		"\002\002\002\002\002\002\002\002\002\001" +
		"\002\002\002\002\002\002\002\002\002\003" +
		"\002\002\002\002\002\002\002\002\002\002",
		"\012\004" +
		"\006\006\005\006\006\006\006\006\006\006" +
		"\007\001\001\000\006\006\001\004\006\003" +
		"\002\002\006\002\002\006\002\002\002\002" +
		"\002\002\006\002\002\002\002\002\002\002",
		"\012\005" +
		"\006\000\006\006\006\006\006\000\006\006" +
		"\006\000\007\001\001\001\004\001\001\003" +
		"\002\002\002\002\002\002\002\006\002\002" +
		"\002\002\002\002\002\002\002\006\002\002" +
		"\002\002\002\002\002\002\002\002\002\002",
		"\014\007" +
		"\002\002\002\002\002\002\002\002\002\002\002\002" +
		"\002\007\001\001\001\001\001\001\001\001\006\002" +
		"\002\002\002\002\002\002\002\002\002\002\006\002" +
		"\002\006\006\010\006\002\004\006\006\006\006\002" +
		"\002\002\002\002\002\002\002\002\002\002\001\002" +
		"\002\003\001\001\001\001\001\001\001\001\001\002" +
		"\002\002\002\002\002\002\002\002\002\002\002\002",
		"\014\007" +
		"\002\002\002\002\002\002\002\002\002\002\002\002" +
		"\002\006\006\000\006\006\006\005\006\006\006\002" +
		"\002\007\001\001\001\001\001\001\001\001\006\002" +
		"\002\002\002\010\002\002\002\006\002\002\001\002" +
		"\002\002\002\006\002\002\002\002\002\002\001\002" +
		"\002\003\001\001\001\001\001\001\001\004\001\002" +
		"\002\002\002\002\002\002\002\002\002\002\002\002",
		"\016\006" +
		"\002\002\002\002\002\002\002\002\002\002\002\002\002\002" +
		"\002\007\006\000\006\001\001\001\001\001\001\001\006\002" +
		"\002\002\002\002\006\002\002\002\002\002\002\002\006\002" +
		"\002\002\002\002\002\002\004\006\006\006\006\006\006\002" +
		"\002\003\001\001\001\001\001\001\001\001\001\001\001\002" +
		"\002\002\002\002\002\002\002\002\002\002\002\002\002\002",
		"\012\003" +
		"\002\002\002\002\002\002\002\002\002\002" +
		"\002\007\001\004\001\001\001\001\003\002" +
		"\002\002\002\002\002\002\002\002\002\002"
	};
	/**
	 * Highest unlocked level index. The chooser offers entries 0 through this value, and
	 * updateSlide raises it when an intro finishes.
	 */
	public static byte maxLevelReached;
	
	/**
	 * screen size
	 */
	public short canvasWidth;
	public short canvasHeight;
	
	/**
	 * area in board that is visible on screen.  this is determined by the
	 * game state and is not necessarily the entire screen width.
	 */
	public short viewWidth;
	/**
	 * setTileSet and loadLevel both set this to the canvas height minus hudHeight, so it follows
	 * the HUD height of the current tile set.
	 */
	public short viewHeight;
	
	/**
	 * view origin on screen
	 */
	public short viewX;
	public short viewY;
	
	/**
	 * half width & height of the view
	 */
	public short halfViewWidth;
	public short halfViewHeight;
	
	/**
	 * HUD origin
	 */
	public short hudX;
	public short hudY;
	
	/**
	 * HUD size
	 */
	public short hudWidth;
	public short hudHeight;
	
	/**
	 * the half width & height tileWidth & tileHeight 
	 */
	public short tileHalfWidth;
	public short tileHalfHeight;
	
	/**
	 * map size in tiles 
	 */
	public byte mapCols;
	public byte mapRows;
	
	/**
	 * tile size in pixels
	 */
	public byte tileWidth  = 12;
	/**
	 * setTileSet overwrites both sizes with the tile set id (12 or 8), so these initial values
	 * last only until the first level loads.
	 */
	public byte tileHeight = 12;
	
	public byte defaultTileWidth  = 12;
	public byte defaultTileHeight = 12;
	
	/**
	 * Set by menu selections and consumed by update, so a chosen level is started on the game loop
	 * rather than inside the command callback; -1 means none is waiting.
	 */
	public int pendingLevel = -1;
	/**
	 * Set by the menu command; the next update clears it and shows the main menu instead of
	 * running game logic.
	 */
	public boolean menuRequested = false;
	
	/**
	 * java PRNG
	 */
	public Random random;
	
	/**
	 * default font
	 */
	private Font font;
	
	public ClippedSprite[][][] tileVariants;
	/**
	 * Indexed by map tile code 0 to 14, so tileSprites[map value] draws a cell; buildMapImage
	 * skips codes 15 and above because they have no sprite.
	 */
	public ClippedSprite[] tileSprites;
	/**
	 * Five frames, cycled every 200 ms by paintPlay once all goals are filled; frame 0 is the same
	 * sprite as tile 3.
	 */
	public ClippedSprite[] exitFrames;
	public ClippedSprite[] goalSprites;
	/**
	 * Drawn for each spark and as the goal icon in the HUD.
	 */
	public ClippedSprite boxSprite;
	public Image gameOverImage;
	public Image readyImage;
	public Image endImage;
	
	private GameMidlet midlet;
	
	/**
	 * tile map, indexed [column][row]
	 */
	public byte[][] map;
	/**
	 * Holds one of the codes above, or -1 once the game is over; -1 matches no case in update, so
	 * all state logic stops.
	 */
	public byte state;
	/**
	 * Lags one behind the loaded level during the intro. beginIntro loads levelIndex + 1 and
	 * nextLevel increments after the intro, so during play it equals the loaded level, which
	 * retryLevel reloads.
	 */
	private short levelIndex;
	/**
	 * Counts goal cells (code 4) the player has entered this level; once it reaches goalCount, the
	 * exit opens.
	 */
	private int boxesOnGoal;
	
	/**
	 * # of goals to fill to finish
	 */
	private int goalCount;
	
	/**
	 * Gains 10 per collected pickup, 20 per goal, and 50 for reaching an open exit.
	 */
	private int score = 0;
	
	public int timeLimit = 200;
	
	/**
	 * remaining lives
	 */
	public byte lives;
	
	/**
	 * exit position in pixels
	 */
	private short[] exitPos = new short[2];
	
	/*
	 * time the current state started
	 */
	public long stateStartTime = 0;
	
	/**
	 * key held; state of player movement/actions
	 */
	private int heldKey;
	
	/**
	 * pickups on the map
	 */
	public Vector pickups;
	
	/**
	 * vector of boxes that are falling or sliding
	 */
	public Vector movers;
	
	/**
	 * sparks over filled goals
	 */
	public Vector sparks = null;
	
	/**
	 * current frame of the exit animation
	 */
	private byte exitFrameIndex = 0;
	
	/**
	 * time the exit animation last advanced
	 */
	private long lastFrameTime;
	
	/**
	 * Bounds of the level banner that updateSlide moves across the view; msgX starts at -msgWidth,
	 * just left of the view.
	 */
	private int msgX, msgY, msgWidth, msgHeight;
	private Display display;
	/**
	 * -1 until the first setTileSet call, so that call always loads sprites.
	 */
	public int tileSetId = -1;
	
	/**
	 * While true, paint shows only the loading text; loadLevel repaints once with it set and then
	 * clears it.
	 */
	public boolean loading = false;
	
	/**
	 * Forces the next paint to run the full paintHud. Otherwise the per-state painters redraw only
	 * the view, plus HUD slots whose dirty flag is set.
	 */
	private boolean needsRedraw;
	
	/**
	 * number of bounces after the player lands at the start of a level
	 */
	public int bumpCount;
	
	/**
	 * whether or not game is done
	 */
	private boolean gameFinished;
	
	/**
	 * songs for loading and playing
	 */
	public static Player[] songs = new Player[9];
	/**
	 * The player last started by playMusic; it is stopped before any other song starts.
	 */
	public static Player currentSong;
	
	/**
	 * y position where the player lands during the intro
	 */
	public int targetY;
	
	/**
	 * map offset y to restore once the player has landed
	 */
	public int savedViewOffsetY;
	
	public ClippedSprite[] playerSprites; // player position images
	public int[] playerPos = new int[2]; // in pixels
	/**
	 * setTileSet sets this to 2 for 12-pixel tiles and 1 otherwise, so crossing one tile takes 6
	 * or 8 updates.
	 */
	public static byte moveStep = 1; // number of pixels player moves
	/**
	 * Index into playerSprites. 0, 3, 6 and 9 stand facing up, down, left and right; 1-2, 4-5, 7-8
	 * and 10-11 are the matching walk frames; 12 to 14 are used while dying.
	 */
	public byte facing;                         // current player sprite
	/**
	 * -1 when the player is aligned on a tile; otherwise the direction of the step being finished.
	 */
	public byte pendingMove;                    // direction of the move in progress
	/**
	 * 0 while normal, 1 while dying; setPlayerPos resets it to 0.
	 */
	public byte phase;
	/**
	 * Timestamp shared by the intro's falling animation and the start of the dying sequence.
	 */
	public long lastAnimTime;
	public long lastBlinkTime;
	
	/*
	 * pre-rendered map images
	 */
	public Image backBufferA;
	public Image backBufferB;
	public Graphics mapGraphicsA;
	/**
	 * Each buffer holds half the map's width; drawMap places B directly to the right of A. Sprites
	 * in this class draw through mapGraphicsA with map pixel coordinates.
	 */
	public Graphics mapGraphicsB;
	
	/**
	 * map dimensions in pixels 
	 */
	public int mapPixelWidth;
	public int mapPixelHeight;
	
	/**
	 * offset from view origin to map origin
	 */
	public int mapOffsetX;
	/**
	 * Screen position of the map's top-left corner relative to the view; negative values mean the
	 * map is scrolled.
	 */
	public int mapOffsetY;
	
	/**
	 * boundaries of the map offsets in pixels 
	 */
	public int mapRight;
	/**
	 * Right and bottom screen edges of the map; the pan methods refresh them whenever they change
	 * the offsets.
	 */
	public int mapBottom;
	
	/**
	 * scroll position of map image buffer; where player is in the world 
	 */
	public int cameraX;
	/**
	 * Point in map pixels that the view follows; the pan methods move it by every step even while
	 * the map offset is clamped at an edge.
	 */
	public int cameraY;
	
	public int spareScrollStep = 7;
	private boolean showGoalCounter = false;
	/**
	 * Dirty flags read by paintPlay; drawScore and drawGoalCounter clear them after redrawing
	 * their HUD slot.
	 */
	private boolean showScore = false;
	/**
	 * Alternates between -2 and 2 on each update of the landing bounce; paintIntro adds it to the
	 * map position.
	 */
	public int shakeX = 0;
	public int shakeY = 0;
	
	/**
	 * @param MIDletInstance
	 */
	public PuzzleCanvas(GameMidlet MIDletInstance) throws Exception
	{
		/*
		 * free memory
		 */
		System.gc();
		
		// String 9 labels both this command and the resume entry that startLevel puts at the top
		// of the main menu.
		resumeCommand = new Command(StringTable.get(9), Command.BACK, 1);
		menuCommand  = new Command(StringTable.get(0), Command.STOP, 1);
		
		// These static links are set before startLevel runs at the end of the constructor, which
		// loads a level and builds sprites and pickups.
		ClippedSprite.game = this;
		addCommand(menuCommand);
		setCommandListener(this);
		
		midlet = MIDletInstance;
		
		/*
		 * Set the instance of the display
		 */
		display = Display.getDisplay(midlet);
		
		/*
		 * pseudorandom number generator
		 */
		random = new Random();
		
		/*
		 * Default font
		 */
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		/*
		 * set screen dimensions
		 */
		canvasWidth = (short)getWidth();
		canvasHeight = (short)getHeight();
		
		/*
		 * set command listeners
		 */
		MainMenuScreen.mainMenu.setCommandListener(this);
		MainMenuScreen.settingsForm.setCommandListener(this);
		MainMenuScreen.aboutForm.setCommandListener(this);
		MainMenuScreen.helpForm.setCommandListener(this);
		
		/*
		 * load images
		 */
		readyImage = Image.createImage("/images/ready.png");
		gameOverImage = Image.createImage("/images/gameover.png");
		System.gc();
		
		/*
		 * initialize game thingies
		 */
		Mover.setBoard(this);
		Spark.setBoard(this);
		Pickup.setBoard(this);
		
		// With startingLevel 0, levelIndex becomes -1 and beginIntro loads levelData[0].
		startLevel(PuzzleCanvas.startingLevel);
	}
	
	public void setTileSet(int tileSetId) throws Exception
	{
		// Id 12 selects the large tiles: the player moves 2 pixels per update, Mover.step is 6,
		// and the HUD is 16 pixels tall. Any other id uses 1-pixel steps, Mover.step 8, and a
		// 12-pixel HUD.
		if(tileSetId == 12) {
			moveStep = 2;
			Mover.step = 6;
			Pickup.largeTiles = true;
			hudHeight = 16;
			viewHeight = (short)(getHeight() - hudHeight);
		} else {
			hudHeight = 12;
			viewHeight = (short)(getHeight() - hudHeight);
			Pickup.largeTiles = false;
			moveStep = 1;
			Mover.step = 8;
		}
		
		// Tile size in pixels equals the id, so the id must fit a byte and match an image resource
		// named tiles.<id>.png.
		tileWidth = (byte)tileSetId;
		tileHeight = (byte)tileSetId;
		tileHalfWidth = (short)(tileWidth / 2);
		tileHalfHeight = (short)(tileHeight / 2);
		
		// Sizes and steps are applied on every call, but sprites are rebuilt only when the id
		// changes. Old references are cleared first so their images can be reclaimed before the
		// new sheet is decoded.
		if(tileSetId != this.tileSetId) {
			/*
			 * don't need old tile resources
			 */
			tileSprites = null;
			exitFrames = null;
			boxSprite = null;
			goalSprites = null;
			tileVariants = null;
			playerSprites = null;
			
			/*
			 * load the tile set for this tile size
			 */
			Image tileset = Image.createImage("/images/tiles." + tileSetId + ".png");
			
			// Array position equals the map tile code that the sprite draws.
			tileSprites = new ClippedSprite[15];
			tileSprites[0] = new ClippedSprite(tileset, 8, 2, tileWidth, tileHeight, 0, 0);
			tileSprites[1] = new ClippedSprite(tileset, 1, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[2] = new ClippedSprite(tileset, 2, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[3] = new ClippedSprite(tileset, 0, 4, tileWidth, tileHeight, 0, 0);
			tileSprites[4] = new ClippedSprite(tileset, 5, 4, tileWidth, tileHeight, 0, 0);
			tileSprites[5] = new ClippedSprite(tileset, 7, 1, tileWidth, tileHeight, 0, 0);
			tileSprites[6] = new ClippedSprite(tileset, 0, 3, tileWidth, tileHeight, 0, 0); // floor
			tileSprites[7] = new ClippedSprite(tileset, 3, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[8] = new ClippedSprite(tileset, 4, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[9] = new ClippedSprite(tileset, 5, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[10] = new ClippedSprite(tileset, 6, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[11] = new ClippedSprite(tileset, 7, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[12] = new ClippedSprite(tileset, 8, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[13] = new ClippedSprite(tileset, 9, 3, tileWidth, tileHeight, 0, 0);
			tileSprites[14] = new ClippedSprite(tileset, 10, 3, tileWidth, tileHeight, 0, 0);
			boxSprite = new ClippedSprite(tileset, 6, 4, tileWidth, tileHeight, 0, 0);
			
			exitFrames = new ClippedSprite[5];
			// Shares the exit tile's sprite, so frame 0 looks like the plain exit.
			exitFrames[0] = tileSprites[3];
			exitFrames[1] = new ClippedSprite(tileset, 1, 4, tileWidth, tileHeight, 0, 0);
			exitFrames[2] = new ClippedSprite(tileset, 2, 4, tileWidth, tileHeight, 0, 0);
			exitFrames[3] = new ClippedSprite(tileset, 3, 4, tileWidth, tileHeight, 0, 0);
			exitFrames[4] = new ClippedSprite(tileset, 4, 4, tileWidth, tileHeight, 0, 0);
			
			goalSprites = new ClippedSprite[4];
			goalSprites[0] = new ClippedSprite(tileset, 8, 1, tileWidth, tileHeight, 0, 0);
			goalSprites[1] = new ClippedSprite(tileset, 9, 1, tileWidth, tileHeight, 0, 0);
			goalSprites[2] = new ClippedSprite(tileset, 10, 1, tileWidth, tileHeight, 0, 0);
			goalSprites[3] = new ClippedSprite(tileset, 11, 1, tileWidth, tileHeight, 0, 0);
			
			tileVariants = new ClippedSprite[2][2][];

			tileVariants[0][0] = new ClippedSprite[3];
			tileVariants[0][0][0] = new ClippedSprite(tileset, 0, 1, tileWidth, tileHeight, 0, 0);
			tileVariants[0][0][1] = new ClippedSprite(tileset, 1, 1, tileWidth, tileHeight, 0, 0);
			tileVariants[0][0][2] = new ClippedSprite(tileset, 2, 1, tileWidth, tileHeight, 0, 0);

			tileVariants[0][1] = new ClippedSprite[4];
			tileVariants[0][1][0] = new ClippedSprite(tileset, 3, 1, tileWidth, tileHeight, 0, 0);
			tileVariants[0][1][1] = new ClippedSprite(tileset, 4, 1, tileWidth, tileHeight, 0, 0);
			tileVariants[0][1][2] = new ClippedSprite(tileset, 5, 1, tileWidth, tileHeight, 0, 0);
			tileVariants[0][1][3] = new ClippedSprite(tileset, 6, 1, tileWidth, tileHeight, 0, 0);

			tileVariants[1][0] = new ClippedSprite[3];
			tileVariants[1][0][0] = new ClippedSprite(tileset, 0, 2, tileWidth, tileHeight, 0, 0);
			tileVariants[1][0][1] = new ClippedSprite(tileset, 1, 2, tileWidth, tileHeight, 0, 0);
			tileVariants[1][0][2] = new ClippedSprite(tileset, 2, 2, tileWidth, tileHeight, 0, 0);
			
			tileVariants[1][1] = new ClippedSprite[5];
			tileVariants[1][1][0] = new ClippedSprite(tileset, 3, 2, tileWidth, tileHeight, 0, 0);
			tileVariants[1][1][1] = new ClippedSprite(tileset, 4, 2, tileWidth, tileHeight, 0, 0);
			tileVariants[1][1][2] = new ClippedSprite(tileset, 5, 2, tileWidth, tileHeight, 0, 0);
			tileVariants[1][1][3] = new ClippedSprite(tileset, 6, 2, tileWidth, tileHeight, 0, 0);
			tileVariants[1][1][4] = new ClippedSprite(tileset, 7, 2, tileWidth, tileHeight, 0, 0);
			
			// Frames 13 and 14 are built with a fixed 24-pixel size whatever the tile set;
			// updatePlayerMove alternates between them while the player is dying.
			playerSprites = new ClippedSprite[15];
			playerSprites[0] = new ClippedSprite(tileset, 0, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[1] = new ClippedSprite(tileset, 1, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[2] = new ClippedSprite(tileset, 2, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[3] = new ClippedSprite(tileset, 3, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[4] = new ClippedSprite(tileset, 4, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[5] = new ClippedSprite(tileset, 5, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[6] = new ClippedSprite(tileset, 6, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[7] = new ClippedSprite(tileset, 7, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[8] = new ClippedSprite(tileset, 8, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[9] = new ClippedSprite(tileset, 9, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[10] = new ClippedSprite(tileset, 10, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[11] = new ClippedSprite(tileset, 11, 0, tileWidth, tileHeight, 0, 0);
			playerSprites[12] = new ClippedSprite(tileset, 11, 3, tileWidth, tileHeight, 0, 0);
			playerSprites[13] = new ClippedSprite(tileset, 0, 0, 24, 24, 96, 48);
			playerSprites[14] = new ClippedSprite(tileset, 1, 0, 24, 24, 96, 48);
			tileset = null;
		}
		
		// Recorded last, so a load that throws leaves the old id and the next call retries.
		this.tileSetId = tileSetId;
	}
	
	/*
	** notify canvas application
	*/
	public void showNotify() {
		// Becoming visible forces a full repaint, because the partial painters assume the HUD bar
		// is already on screen.
		needsRedraw = true;
	}
	
	/*
	** notify canvas application
	*/
	public void hideNotify() {
		// Hiding the canvas pauses play if it was in PLAY or RETRY.
		pause();
	}
	
	/**
	 * starts a new game at the given level
	 */
	public void startLevel(int levelNumber)
	{
		// Inserts the resume entry (string 9) at the top of the main menu if it is not there;
		// retryLevel removes it on game over.
		if(!MainMenuScreen.mainMenu.getString(0).equals(StringTable.get(9))) {
			MainMenuScreen.mainMenu.insert(0, StringTable.get(9), null);
		}
		
		gameFinished = false;
		endImage = null;
		
		lives = 3;
		score = 0;
		// One less than the level, because beginIntro loads levelIndex + 1; startLevel(n)
		// therefore loads levelData[n].
		levelIndex = (byte)(levelNumber - 1);
		beginIntro();
		stateStartTime = System.currentTimeMillis();
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c == menuCommand) {
			// Only flags the request; the next update shows the menu.
			menuRequested = true;
		} else if(c == resumeCommand) {
			// Only PAUSED goes back to PLAY. Resetting stateStartTime restarts the wait of
			// whichever timed state is current.
			if(state == PAUSED) {
				state = PLAY;
			}
			
			stateStartTime = System.currentTimeMillis();
			display.setCurrent(this);
		} else if(c == MainMenuScreen.backCommand) {
			Display.getDisplay(midlet).setCurrent(MainMenuScreen.mainMenu);
		} else if(c == MainMenuScreen.saveSettingsCommand) {
			MainMenuScreen.saveSettings();
			Display.getDisplay(midlet).setCurrent(MainMenuScreen.mainMenu);
		} else if(c == List.SELECT_COMMAND) {
			if(d == levelList) {
				String menuItem = levelList.getString(levelList.getSelectedIndex());
				// The entry appended with string 9 returns to the menu. Any other index i becomes
				// pendingLevel, so the next update calls startLevel(i) and loads levelData[i].
				if(menuItem.equals(StringTable.get(9))) {
					Display.getDisplay(midlet).setCurrent(MainMenuScreen.mainMenu);
				} else if(levelList.getSelectedIndex() >= 0) {
					Display.getDisplay(midlet).setCurrent(this);
					loading = true;
					pendingLevel = levelList.getSelectedIndex();
				}
			} else {
				// main menu selection
				String menuItem = MainMenuScreen.mainMenu.getString(MainMenuScreen.mainMenu.getSelectedIndex());
				// String 10 restarts by forcing PLAY and starting the dying sequence, so the
				// restart costs a life before retryLevel reloads the level.
				if(menuItem.equals(StringTable.get(10))) {
					state = PLAY;
					startDying();
					Display.getDisplay(midlet).setCurrent(this);
				}
				if(menuItem.equals(StringTable.get(9))) {
					if(state == PAUSED) {
						state = PLAY;
					}
					
					stateStartTime = System.currentTimeMillis();
					display.setCurrent(this);
				} else if(menuItem.equals(MainMenuScreen.menuItems[0])) {
					Display.getDisplay(midlet).setCurrent(this);
					loading = true;
					pendingLevel = 0;
				} else if(menuItem.equals(MainMenuScreen.menuItems[1])) {
					// For example, with maxLevelReached 2 the list has three entries, labelled
					// with string 23 formatted with 1, 2 and 3, followed by the string 9 entry.
					String[] levelNames = new String[maxLevelReached + 1];
					Image[] images = new Image[maxLevelReached + 1];
					for(int i = 0; i < maxLevelReached + 1; i++) {
						images[i] = MainMenuScreen.levelIcon;
						levelNames[i] = StringTable.format(23, new String[] { "" + (i+1) });
					}
					levelList = new List(StringTable.get(2), List.IMPLICIT, levelNames, images);
					levelList.append(StringTable.get(9), null);
					levelList.setCommandListener(this);
					Display.getDisplay(midlet).setCurrent(levelList);
				} else if(menuItem.equals(MainMenuScreen.menuItems[2])) {
					midlet.highScores.showHighScores(MainMenuScreen.mainMenu);
				} else if(menuItem.equals(MainMenuScreen.menuItems[3])) {
					Display.getDisplay(midlet).setCurrent(MainMenuScreen.settingsForm);
				} else if(menuItem.equals(MainMenuScreen.menuItems[4])) {
					Display.getDisplay(midlet).setCurrent(MainMenuScreen.helpForm);
				} else if(menuItem.equals(MainMenuScreen.menuItems[5])) {
					Display.getDisplay(midlet).setCurrent(MainMenuScreen.aboutForm);
				} else if(menuItem.equals(MainMenuScreen.menuItems[6])) {
					GameMidlet.shutdown();
				}
			}
		}
	} 
	
	/**
	 * update looks at the state, and might change it.  it calls the
	 * appropriate function for each state type.
	 */
	public void update()
	{
		// Deferred level starts run first, so a level chosen from a menu loads here on the game
		// loop; the display then returns to the canvas.
		if(pendingLevel != -1) {
			startLevel(pendingLevel);
			pendingLevel = -1;
			Display.getDisplay(midlet).setCurrent(this);
		}
		// A menu request ends this update before any state logic runs.
		if(menuRequested) {
			menuRequested = false;
			if(!MainMenuScreen.mainMenu.isShown()) {
				display.setCurrent(MainMenuScreen.mainMenu);
			}
			return;
		}
		
		// No state logic runs while another screen is current.
		if(!isShown()) {
			return;
		}
		
		switch(state)
		{
		case PAUSED:
			break;
			
		case PLAY:
			updatePlay();
			break;
			
		case SLIDE:
			updateSlide();
			break;
			
		case ENDING:
			updateEnding();
			break;
			
		case WON:
			if(System.currentTimeMillis() - stateStartTime >= 1000) {
				/*
				 * wait one second before the next level
				 */
				nextLevel();
			}
			break;
			
		case DIED:
			// DIED is set by loseLife; after 1.5 seconds retryLevel either reloads the level or
			// ends the game.
			if(System.currentTimeMillis() - stateStartTime >= 1500) {
				retryLevel();
			}
			break;
			
		case RETRY:
			// During RETRY, paintHud shows the ready image; play resumes after one second.
			if(System.currentTimeMillis() - stateStartTime >= 1000) {
				state = PLAY;
				stateStartTime = System.currentTimeMillis();
			}
			break;
		}
	}
	
	public void beginIntro()
	{
		// The intro is the SLIDE state. Loading here also centres the camera on the player's start
		// through buildMapImage.
		state = SLIDE;
		loadLevel((short)(levelIndex + 1));
		// targetY briefly holds the camera's offset. If the start would sit above the middle of
		// the view, the map is shifted down so the start sits at half height during the drop.
		targetY = mapOffsetY;
		if(playerPos[1] + mapOffsetY < halfViewHeight) {
			mapOffsetY = halfViewHeight - playerPos[1];
		}
		// The original offset is saved so updateSlide can restore it on landing.
		savedViewOffsetY = targetY;
		targetY = playerPos[1];
		// Screen y becomes (-mapOffsetY - tileHeight) + mapOffsetY = -tileHeight, one tile above
		// the top edge of the view.
		setPlayerPos(playerPos[0], -mapOffsetY - tileHeight);
		// levelIndex + 2 is the 1-based number of the level just loaded, since beginIntro loaded
		// levelIndex + 1.
		String[] a = new String[] { "" + (levelIndex + 2) };
		// The banner is the text width plus 10 by the font height plus 4; it starts left of the
		// view and is centred vertically.
		msgWidth = font.stringWidth(StringTable.format(23, a)) + 10;
		msgHeight = font.getHeight() + 4;
		msgX = -msgWidth;
		msgY = viewHeight / 2 - (msgHeight / 2);
		needsRedraw = true;
	}
	
	public void loadLevel(short level)
	{
		boolean addBorder = false;
		
		System.gc();
		// The first two chars give columns and rows; for bordered levels these are the inner size,
		// grown by 2 below.
		mapCols = (byte)levelData[level].charAt(0);
		mapRows = (byte)levelData[level].charAt(1);
		
		// When loading is set, one synchronous repaint puts the loading text on screen before the
		// slow work starts.
		if(loading) {
			/* show loading screen */
			repaint();
			serviceRepaints();
		}
		loading = false;
		// Levels 6 to 9 use the 8-pixel tile set and store their own border; all others use
		// 12-pixel tiles.
		if(level == 9 || level == 8 || level == 7 || level == 6) {
			try {
				setTileSet(8);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				setTileSet(12);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if(level != 9 && level != 8 && level != 7 && level != 6) {
			/* leave room for the border */
			addBorder = true;
			// For example, level 0 stores 7x4 tiles and becomes a 9x6 map. Inner cell (c, r) reads
			// char 1 + c + (r - 1) * 7, so (1, 1) reads char 2, the first tile after the size
			// chars.
			mapCols += 2;
			mapRows += 2;
			
			map = null;
			map = new byte[mapCols][mapRows];
			for(byte c = 1; c < mapCols - 1; c++) {
				for (byte r = 1; r < mapRows - 1; r++) {
					map[c][r] = (byte)levelData[level].charAt(1 + c +  ((r - 1) * (mapCols - 2)));
				}
			}
		} else {
			map = null;
			map = new byte[mapCols][mapRows];
			for(byte c = 0; c < mapCols; c++) {
				for (byte r = 0; r < mapRows; r++) {
					// Full maps read char 2 + c + r * mapCols, with each row stored after the
					// previous one.
					map[c][r] = (byte)levelData[level].charAt(2 + c +  (r * mapCols));
				}
			}
		}
		
		// Per-level state resets here, so a retry starts with no movers, sparks, pickups or held
		// key.
		boxesOnGoal = 0;
		heldKey = -1;
		movers = new Vector();
		pickups = new Vector();
		sparks = new Vector();
		goalCount = 0;
		
		// Start, exit and pickup markers are turned into floor (6). The exit is kept only as a
		// pixel position until enterCell writes 3 into its cell. A level with no 4 tiles has
		// goalCount 0, so its exit is open from the start.
		for(byte i = 0; i < mapRows; i++) {
			for(byte j = 0; j < mapCols; j++) {
				if(map[j][i] == 7) {
					/*
					 * this is us
					 */
					setPlayerPos(j * tileWidth, i * tileHeight);
					map[j][i] = 6;
				} else if(map[j][i] == 3) {
					/* 
					 * level exit
					 */
					exitPos[0] = (short)(j * tileWidth);
					exitPos[1] = (short)(i * tileHeight);
					map[j][i] = 6;
				} else if(map[j][i] == 8) {
					/*
					 * pickup
					 */
					pickups.addElement(new Pickup(j * tileWidth, i * tileHeight, (byte)0));
					map[j][i] = 6;
				} else if(map[j][i] == 4) {
					/*
					 * count the goals
					 */
					goalCount++;
				}
			}
		}
		
		// The border is written after the scan, so its codes 7 and 8 are not read as a start or a
		// pickup. Edges use 8, 11, 13 and 14; corners use 7, 9, 10 and 12.
		if(addBorder) {
			for(byte i = 0; i < mapCols; i++) {
				map[i][0] = 8;
				map[i][mapRows - 1] = 11;
			}
			
			for(byte i = 0; i < mapRows; i++) {
				map[0][i] = 13;
				map[mapCols - 1][i] = 14;
			}
			
			map[0][0] = 7;
			map[mapCols - 1][0] = 9;
			map[0][mapRows - 1] = 10;
			map[mapCols - 1][mapRows - 1] = 12;
		}
		
		// The view fills the canvas above the HUD; setTileSet has just set hudHeight.
		hudWidth = canvasWidth;
		viewWidth = canvasWidth;
		viewHeight = (short)(canvasHeight - hudHeight);
		
		viewX = 0;
		viewY = 0;
		halfViewWidth = (short)(viewWidth / 2);
		halfViewHeight = (short)(viewHeight / 2);
		
		hudX = viewX;
		hudY = (short)(viewY + viewHeight);
		
		/* free memory */
		System.gc();
		// The camera is centred on the middle of the player's start tile.
		buildMapImage(map, playerPos[0] + tileHalfWidth, playerPos[1] + tileHalfHeight);
		/* free memory */
		System.gc();
		System.gc();
	}
	
	/**
	 * draw score
	 * @param g
	 */
	private void drawScore(Graphics g)
	{
		/*
		 * draw a black box to cover up the previous text
		 */
		g.setColor(0x000000);
		// Only the score slot, from half to three quarters of the HUD width, is cleared, so the
		// rest of the HUD drawn by paintHud stays intact.
		g.fillRect((hudWidth / 2), hudY + 1, (hudWidth / 4), hudHeight);
		g.setColor(0xFFFFFF);
		// This y centres the font in the HUD bar and then lowers it by 2 pixels; paintHud uses the
		// same formula.
		g.drawString("" + score, hudWidth / 2, hudY + ((hudHeight >> 1) - (font.getHeight() >> 1) + 2), Graphics.LEFT | Graphics.TOP);
		showScore = false;
	}
	
	/**
	 * draw the goal counter
	 * @param g
	 */
	private void drawGoalCounter(Graphics g)
	{ 
		/*
		 * draw a black box to cover up the previous text
		 */
		g.setColor(0x000000);
		// Clears the slot to the right of the box icon, up to a third of the HUD width.
		g.fillRect(tileWidth, hudY + 1, (hudWidth / 3) - tileWidth, hudHeight);
		g.setColor(0xFFFFFF);
		g.drawString("" + boxesOnGoal + "/" + goalCount, hudX + tileWidth, hudY + ((hudHeight >> 1) - (font.getHeight() >> 1) + 2), Graphics.LEFT | Graphics.TOP);
		showGoalCounter = false;
	}
	
	/**
	 * per-frame game logic while playing
	 */
	public void updatePlay()
	{
	// Order per update: movers move and are tested against the player, then sparks, then the
	// player, then pickups. startDying only begins the blinking phase; the state leaves PLAY when
	// the dying phase calls loseLife two seconds later.
	Mover mover;
	Spark spark;
	Pickup pickup;
	byte i;
		/* process the movers */
		for(i = 0; i < movers.size(); i++) {
			mover = (Mover)movers.elementAt(i);
			mover.move();
			if(mover.collidesWithPlayer()) {
				startDying();
			}
		}
		
		/* process the sparks over filled goals */
		for(i = 0; i < sparks.size(); i++) { 
			spark = (Spark)sparks.elementAt(i);
			spark.move();
		}
		
		/*
		 * move the player by the held key
		 */
		updatePlayerMove(heldKey);
		
		/* process the pickups */
		for(i = 0; i < pickups.size(); i++) {
			pickup = (Pickup)pickups.elementAt(i);
			pickup.update(playerPos[0], playerPos[1]);
			
			if(pickup.hitsPlayer()) {
				startDying();
			}
			// Each collected pickup adds 10, and showScore makes the next paintPlay redraw the
			// score slot.
			if(pickup.isCollected()) {
				pickup.collect();
				score += 10;
				showScore = true;
			}
		}
		
		/* if we changed states */
		if(state != PLAY) {
			return;
		}
		
		// serviceRepaints makes the repaint synchronous, so the frame is painted before the exit
		// check and the next update.
		repaint(viewX, viewY, viewWidth, viewHeight + hudHeight);
		serviceRepaints();
		
		// The exit counts only when every goal is filled and the player is exactly on exitPos;
		// positions in the middle of a step never match.
		if(boxesOnGoal >= goalCount && playerPos[0] == exitPos[0] && playerPos[1] == exitPos[1]) {
			score += 50;
			completeLevel();
		}
	}
	
	/**
	 * draw the play screen
	 */
	public void paintPlay(Graphics g)
	{
	Mover mover;
	Spark spark;
	int i;
		// Once all goals are filled, the next exit frame is drawn straight into the map buffer
		// every 200 ms, so drawMap shows it without a rebuild; the index wraps from 4 to 0.
		if(boxesOnGoal >= goalCount) {
			/* exit animation */
			if(System.currentTimeMillis() - lastFrameTime >= 200) {
				exitFrameIndex = (byte)((exitFrameIndex + 1) % exitFrames.length);
				exitFrames[exitFrameIndex].drawWrapped(mapGraphicsA, exitPos[0], exitPos[1]);
				lastFrameTime = System.currentTimeMillis();
			}
		}
		
		/* draw tiles */
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		
		// Solid fill for any part of the view the map does not cover, such as the margins when
		// centerCamera centres a small map.
		g.setColor(156, 85, 49);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);
		
		drawMap(g, 0, 0);
		
		/* draw the pickups */
		for(i = 0; i < pickups.size(); i++)	((Pickup)pickups.elementAt(i)).draw(g);
		
		/* draw the player */
		paintPlayer(g);
		
		/* boxes that are falling or sliding */
		for(i = 0; i < movers.size(); i++) {
			mover = (Mover)movers.elementAt(i);
			// Each mover is drawn with the tileSprites entry for its tileUnder code, at its pixel
			// position shifted by the map offset.
			tileSprites[mover.tileUnder].drawWrapped(g, mover.pixelX + mapOffsetX, mover.pixelY + mapOffsetY);
		}
		
		/* sparks */
		for(i = 0; i < sparks.size(); i++) { 
			spark = (Spark)sparks.elementAt(i);
			boxSprite.drawWrapped(g, spark.pixelX + mapOffsetX, spark.pixelY + mapOffsetY);
		}
		
		// The clip widens to cover the HUD, where only slots with a dirty flag are redrawn.
		g.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
		if(showScore) {
			drawScore(g);
		}
		if(showGoalCounter) {
			drawGoalCounter(g);
		}
	} 
	
	public void updateSlide()
	{
		if(msgX < viewWidth) {
			/* scroll the level message across */
			int dx = Math.abs(halfViewWidth - (msgWidth/2) - msgX);
			dx /= 4;
			if(dx < 1) dx = 1;
			msgX += dx;
			// Song 7 plays once, on the update the banner leaves the view.
			if(msgX >= viewWidth) {
				playMusic(7, 1);
			}
		} else {
			// Once the falling player reaches its final screen height, the map scrolls up 3 pixels
			// per update to keep pace, so the player stays at that height on screen.
			if(playerPos[1] + mapOffsetY >= targetY + savedViewOffsetY) {
				mapOffsetY -= 3;
			}
			playerPos[1] += 3;
			// Landing snaps the player to targetY and restores the saved map offset.
			if(playerPos[1] >= targetY) {
				facing = 3;
				playerPos[1] = targetY;
				mapOffsetY = savedViewOffsetY;
		
				// Each update after landing flips shakeX between -2 and 2, for ten updates; after
				// that the level is unlocked and WON begins.
				if(bumpCount >= 10) {
					bumpCount = 0;
					/* intro finished; unlock the level */
					if(levelIndex >= maxLevelReached) {
						maxLevelReached = (byte)(levelIndex + 1);
						MainMenuScreen.saveLevel();
					}
			
					state = WON;
					stateStartTime = System.currentTimeMillis();
				} else {
					if(shakeX == 0 || shakeX == 2) {
						shakeX = -2;
					} else if(shakeX == -2) {
						shakeX = 2;
					}
					bumpCount++;
				}
			} else {
				/* animate the player while falling */
				if(System.currentTimeMillis() - lastAnimTime > 150) {
					// Every 150 ms facing steps through the standing frames in the order 3, 6, 0,
					// 9.
					switch(facing)
					{
					case 0:
						facing = 9;
						break;
					
					case 3:
						facing = 6;
						break;
					
					case 6:
						facing = 0;
						break;
					
					case 9:
						facing = 3;
						break;
					}
					lastAnimTime = System.currentTimeMillis();
				}
				
				// Song 8 starts on the update before landing, when the next 3-pixel step will
				// reach targetY.
				if(playerPos[1] + 3 >= targetY) {
					playMusic(8, 1);
				}
			}
		}
		repaint();
		serviceRepaints();
	}
	
	public void paintIntro(Graphics g)
	{
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		
		g.setColor(156, 85, 49);
		g.fillRect(0, 0, canvasWidth, canvasHeight - hudHeight);
		
		// The shake offsets apply only while the bounce is running.
		if(bumpCount >= 10) {
			drawMap(g, 0, 0);
		} else {
			drawMap(g, shakeX, shakeY);
		}
		
		/* draw the pickups */
		for(int i = 0; i < pickups.size(); i++) {
			((Pickup)pickups.elementAt(i)).draw(g);
		}
		
		// The player is hidden while the banner is still crossing the view.
		if(msgX < viewWidth)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(msgX, msgY, msgWidth, msgHeight);
		
			g.setColor(0);
			g.drawString(StringTable.format(23, new String[]{"" + (levelIndex + 2)}), msgX + 6, 4 + msgY, Graphics.TOP | Graphics.LEFT);
			g.drawRect(msgX, msgY, msgWidth, msgHeight);
		} else {
			playerSprites[facing].drawWrapped(g, playerPos[0] + mapOffsetX, playerPos[1] + mapOffsetY);
		}
	}
	
	public void updateEnding()
	{
		// Two stages: two seconds after ENDING begins, the end image is loaded and shown; after
		// that, the next key press enters the score.
		if(gameFinished) {
			if(heldKey != -1) {
				/*
				 * enter the score and return to the main menu
				 */
				if(!midlet.highScores.insertScore(score, MainMenuScreen.mainMenu)) {
					display.setCurrent(MainMenuScreen.mainMenu);
				}
				state = -1;
			}
		} else {
			if(System.currentTimeMillis() - stateStartTime >= 2000) {
				try {
					endImage = Image.createImage("/images/end.png");
					gameFinished = true;
					// Clearing heldKey means a key still held from play does not skip the end
					// image.
					heldKey = -1;
	                repaint();
	                serviceRepaints();
	                stateStartTime = System.currentTimeMillis();
				} catch(Exception e) {
				}
			}
		}
	}
	
	public void paintHud(Graphics g)
	{
		// Full redraw: map, player, pickups, the whole HUD bar, and any overlay.
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		
		
		drawMap(g, 0, 0);

		/* draw the player */
		if(state != SLIDE && state != ENDING) {
			paintPlayer(g);
		}
	
		/* draw the pickups */
		for(byte i = 0; i < pickups.size(); i++) {
			((Pickup)pickups.elementAt(i)).draw(g);
		}
	
		g.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
		/* draw status in hud bar */
		g.setColor(0, 0, 0);
		g.fillRect(hudX, hudY, hudWidth, hudHeight);
	
		g.setColor(0xFFFFFF);
	
		// From left to right: the goal counter after the box icon, the score at mid width, and the
		// lives right-aligned with standing frame 3 drawn one tile to their left.
		String text = "" + boxesOnGoal + "/" + goalCount;
		boxSprite.drawWrapped(g, hudX, hudY + 4);
		g.drawString(text, hudX + tileWidth, hudY + ((hudHeight >> 1) -
		             (font.getHeight() >> 1) + 2), Graphics.LEFT | Graphics.TOP);
	
		g.drawString("" + score, hudWidth / 2, hudY + ((hudHeight >> 1) -
		             (font.getHeight() >> 1) + 2), Graphics.LEFT | Graphics.TOP);
	
		text = "" + lives;
		g.drawString(text,
			         hudX + hudWidth, hudY + ((hudHeight >> 1) - (font.getHeight() >> 1) + 2),
			         Graphics.TOP | Graphics.RIGHT);
		playerSprites[3].drawWrapped(g, hudX + hudWidth - font.stringWidth(text) - tileWidth, hudY + 4);
	
		g.drawLine(hudX, hudY, hudX + hudWidth, hudY);
	
		int messageCount = 0;
		String[] message = null;
	
		// Game over (lives 0 or fewer) takes priority over the pause message and the ready image.
		if(lives <= 0) {
			g.drawImage(gameOverImage, canvasWidth >> 1, viewY + halfViewHeight, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			switch(state)
			{		
			case PAUSED:
				messageCount = 1;
				message = new String[1];
				message[0] = StringTable.get(20);
				break;
			
			case RETRY:
				g.drawImage(readyImage, canvasWidth >> 1, viewY + halfViewHeight, Graphics.VCENTER | Graphics.HCENTER);
				break;
			}
		}
	
		if(messageCount > 0) {
			/*
			 * determine box width & height (for the longest line)
			 */
			short boxWidth = 0;
			short boxHeight = 0;
			short curWidth;
		
			for(byte i = 0; i < messageCount; i++) {
				curWidth = (short)font.stringWidth(message[i]);
				if(curWidth > boxWidth) {
					boxWidth = curWidth;
				}
				boxHeight += font.getHeight() + 2;
			}
			boxWidth += 4;
			if(boxWidth >= canvasWidth) {
				boxWidth = (short)(canvasWidth - 1);
			}
			if(boxHeight >= canvasHeight) {
				boxHeight = (short)(canvasHeight - 1);
			}
		
			short boxX = (short)(boxWidth >= canvasWidth ? 0 : (canvasWidth - boxWidth) / 2);
			short boxY = (short)(boxHeight >= canvasHeight ? 0 : (canvasHeight - boxHeight) / 2);
		
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(0);
		
			/*
			 * draw the text
			 */
			for(byte i = 0; i < messageCount; i++) {
				g.drawString(message[i], canvasWidth >> 1, boxY + 2 + (font.getHeight()*i), Graphics.HCENTER | Graphics.TOP);
			}
		
			/*
			 * draw a black outline around the white background
			 */
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			// Restores the view-plus-HUD clip after the full-canvas message box.
			g.setClip(viewX, viewY, viewWidth, viewHeight + hudHeight);
		}
	}
	
	public void paint(Graphics g)
	{
		g.setFont(font);
		
		// The loading and end screens replace everything else.
		if(loading) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0x00FFFFFF);
			g.drawString(StringTable.get(22), getWidth() >> 1, (getHeight() >> 1) - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
			return;
		}
		if(gameFinished) {
			g.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		// needsRedraw selects one full paintHud. Otherwise only SLIDE and PLAY have partial
		// painters, so other states show their last full frame until needsRedraw is set again.
		if(needsRedraw) {
			paintHud(g);
			needsRedraw = false;
		} else {
			switch(state)
			{
				case SLIDE:
					paintIntro(g);
					break;
				case PLAY:
					paintPlay(g);
					break;
			}
		}
	}
	
	public void keyPressed(int kc)
	{
		switch(kc) {
			// Star toggles pause; pause() itself acts only from PLAY or RETRY.
			case Canvas.KEY_STAR:
				if(state == PAUSED) {
					state = PLAY;
					stateStartTime = System.currentTimeMillis();
				} else {
					pause();
				}
				break;
			// Keys 2, 4, 5, 6 and 8 map to UP, LEFT, FIRE, RIGHT and DOWN. Any other key stores
			// its game action, which is 0 for keys without one. Only the most recent key is kept.
			case Canvas.KEY_NUM2:
				heldKey = UP;
				break;
			case Canvas.KEY_NUM4:
				heldKey = LEFT;
				break;
			case Canvas.KEY_NUM5:
				heldKey = FIRE;
				break;
			case Canvas.KEY_NUM6:
				heldKey = RIGHT;
				break;
			case Canvas.KEY_NUM8:
				heldKey = DOWN;
				break;
			default:
				heldKey = getGameAction(kc);
				break;
		}
	}

	public void keyReleased(int kc)
	{
		// heldKey clears only when the released key's game action equals the stored action.
		if(getGameAction(kc) == heldKey) {
			heldKey = -1;
		}
	}
	
	/**
	 * halt everything, move from PLAY or RETRY to PAUSED
	 */
	public void pause()
	{
		if(state == RETRY || state == PLAY) {
			state = PAUSED;
			needsRedraw = true;
			repaint();
			stateStartTime = System.currentTimeMillis();
		}
	}
	
	public void loseLife()
	{
		// Each death costs one life; once lives reach 0, paintHud shows the game-over image.
		state = DIED;
		lives--;
		
		needsRedraw = true;
		repaint();
		stateStartTime = System.currentTimeMillis();
	}
	
	public void retryLevel()
	{
		if(lives > 0 && state != ENDING) {
			/*
			 * retry the same level
			 */
			try {
				// Reloads the level at levelIndex, which during play is the loaded one, showing
				// the loading text first.
				loading = true;
				loadLevel(levelIndex);
				state = RETRY;
				needsRedraw = true;
				repaint();
				stateStartTime = System.currentTimeMillis();
			} catch(Exception e) {
				e.printStackTrace();
				System.out.println(e.toString());
			}
		} else {
			/*
			 * game over
			 */
			if(MainMenuScreen.mainMenu.getString(0).equals(StringTable.get(9))) {
				MainMenuScreen.mainMenu.delete(0);
			}
			
			if(!midlet.highScores.insertScore(score, MainMenuScreen.mainMenu)) {
				display.setCurrent(MainMenuScreen.mainMenu);
			}
			// -1 stops every state branch in update.
			state = -1;
		}
	}
	
	public void completeLevel()
	{
		// Song 5 plays, and the last exit frame is drawn into the map buffer.
		playMusic(5, 1);
		exitFrames[4].drawWrapped(mapGraphicsA, exitPos[0], exitPos[1]);
		
		// The restart entry (string 10) is removed between levels; nextLevel puts it back at index
		// 1.
		if(MainMenuScreen.mainMenu.getString(1).equals(StringTable.get(10))) {
			MainMenuScreen.mainMenu.delete(1);
		}
		
		// With ten levels, clearing levelIndex 9 ends the game; any other level runs the intro for
		// levelIndex + 1.
		if(levelIndex >= levelData.length - 1) {
			state = ENDING;
			needsRedraw = true;
			repaint();
			stateStartTime = System.currentTimeMillis();
			return;
		}
		
		beginIntro();
	}
	
	public void nextLevel()
	{
		if(!MainMenuScreen.mainMenu.getString(1).equals(StringTable.get(10))) {
			MainMenuScreen.mainMenu.insert(1, StringTable.get(10), MainMenuScreen.restartIcon);
		}
		// After this increment, levelIndex equals the level the intro loaded.
		levelIndex++;
		state = RETRY;
		needsRedraw = true;
		repaint();
		stateStartTime = System.currentTimeMillis();
	}
	
	public boolean isWalkable(int col, int row)
	{
		byte tile = map[col][row];
		// Codes 6, 1, 4 and 3 can be entered; the move code also allows 15 sideways and 16
		// vertically.
		return(tile == 6 || tile == 1 || tile == 4 || tile == 3);
	}
	
	public void enterCell(int oldCol, int oldRow, int col, int row)
	{
		// Called once the player is aligned in the new cell. Tile 1 is redrawn as floor in the
		// buffer; tile 4 counts a goal, adds a spark on the cell above, and scores 20.
		byte tile = map[col][row];
		
		if(tile == 1) {
			tileSprites[6].drawWrapped(mapGraphicsA, col * tileWidth, row * tileHeight);
		} else if(tile == 4) {
			tileSprites[6].drawWrapped(mapGraphicsA, col * tileWidth, row * tileHeight);
			
			boxesOnGoal++;
			
			sparks.addElement(new Spark(col, row - 1));
			// The goal that fills the count opens the exit: its cell becomes 3, the first exit
			// frame is drawn, and paintPlay begins animating it.
			if(boxesOnGoal == goalCount) {
				exitFrameIndex = 0;
				lastFrameTime = System.currentTimeMillis();
				exitFrames[exitFrameIndex].drawWrapped(mapGraphicsA, exitPos[0], exitPos[1]);
				// exitPos is in pixels, so it is divided by the tile size to index the map.
				map[exitPos[0] / tileWidth][exitPos[1] / tileHeight] = 3;
				playMusic(2, 1);
			} else {
				playMusic(0, 1);
			}
			score += 20;
			showGoalCounter = true;
			showScore = true;
		}
		
		// The map marks the player's cell 7 and turns the cell left behind into floor.
		map[oldCol][oldRow] = 6;
		map[col][row] = 7;
		
		// The cell just left may let a neighbour begin to move.
		triggerSlides(oldCol, oldRow);
	}
	
	public void triggerSlides(int col, int row)
	{
		// Checks run in order above, left, right, and at most one Mover is created. Above: a 0
		// tile, or a 5 tile with no live pickup at its pixel position, moves DOWN into the vacated
		// cell.
		int above = row - 1;
		// above
		if(row > 0 &&
		   (map[col][above] == 0 ||
		    (map[col][above] == 5 && !hasPickupAt(col * tileWidth, above * tileHeight)))) {
			new Mover(col, above, DOWN);
			return;
		}
		// left
		int left = col - 1;
		if(left >= 0) {
			byte tile = map[left][row];
			if(tile == 0 || tile == 5) {
				// Left neighbour of type 0 or 5: if the cell above the vacated one is floor and
				// the cell above-left is 0, that cell moves RIGHT. Otherwise a 0 left neighbour
				// moves RIGHT when the cell below the vacated one is floor and below-left is 0 or
				// 5.
				if(row > 0 && map[col][above] == 6 && map[left][above] == 0) {
					new Mover(left, above, RIGHT);
					return;
				}
				if(tile == 0 && row < mapRows - 1) {
					byte below = map[left][row + 1];
					if(map[col][row + 1] == 6 && (below == 0 || below == 5)) {
						new Mover(left, row, RIGHT);
						return;
					}
				}
			}
		}
		// right
		int right = col + 1;
		// The right side mirrors the left, moving LEFT; as the last check it needs no early
		// return.
		if(right < mapCols) {
			byte tile = map[right][row];
			if(tile == 0 || tile == 5) {
				if(row > 0 && map[col][above] == 6 && map[right][above] == 0) {
					new Mover(right, above, LEFT);
				} else if(tile == 0 && row < mapRows - 1) {
					byte below = map[right][row + 1];
					if(map[col][row + 1] == 6 && (below == 0 || below == 5)) {
						new Mover(right, row, LEFT);
					}
				}
			}
		}
	}
	
	/**
	 * Checks for a pickup at the specified map location.
	 * 
	 * @param pixX the tile's x pixel coordinate in map (not screen) space.
	 * @param pixY the tile's y pixel coordinate in map (not screen) space.
	 * @return true if a pickup exists at the given location, otherwise false.
	 */
	public boolean hasPickupAt(int pixX, int pixY)
	{
		// Positions are compared in map pixels, and only pickups in state 0 count.
		Pickup p;
		
		for(int i = 0; i < pickups.size(); i++) {
			p = (Pickup)pickups.elementAt(i);
			
			if(p.state == 0 && p.position[0] == pixX && p.position[1] == pixY) {
				return true;
			}
		}
		
		return false;
	}
	
	public void clearTile(int col, int row)
	{
		// Keeps the map array and the pre-rendered buffer in step by clearing both.
		map[col][row] = 6;
		tileSprites[6].drawWrapped(mapGraphicsA, col * tileWidth, row * tileHeight);
	}
	
	public void drawTile(int col, int row, byte tile)
	{
		// Draws into the buffer only; the map array is left unchanged.
		tileSprites[tile].drawWrapped(mapGraphicsA, col * tileWidth, row * tileHeight);
	}
	
	public static void setTrackHint(int songNumber) {
	}
	
	/**
	 * instantiate and realize all the songs
	 */
	public static void loadMusic()
	{
		// Loads 0.mid through 8.mid; the names are relative, so they resolve against the package
		// of GameMidlet's class. Each player is realized and prefetched up front.
		try {
			for(int i = 0; i < 9; i++) {
				try {
					InputStream is = GameMidlet.instance.getClass().getResourceAsStream("" + i + ".mid");
					songs[i] = Manager.createPlayer(is, "audio/midi");
					songs[i].realize();
					songs[i].prefetch();
				} catch(Exception e) {
				}
			}
			// Song 6 gets volume level 90 on the 0 to 100 scale; if song 6 failed to load, the
			// outer catch handles the exception.
			VolumeControl vc = (VolumeControl)songs[6].getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(90);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * stops the current song and plays the given one if its music is on
	 * 
	 * @param idx index into the song array
	 * @param loopCount times to play, 0 loops forever
	 */
	public static void playMusic(int idx, int loopCount)
	{
		try {
			// The previous song stops even when the new one is muted, so turning music off
			// silences the next cue.
			if(currentSong != null) {
				currentSong.stop();
			}
			if(idx == 6 && titleMusicOn || idx != 6 && musicOn) {
				currentSong = songs[idx];
				// MMAPI treats -1 as looping forever, so a loopCount of 0 here means endless play.
				if(loopCount == 0) {
					currentSong.setLoopCount(-1);
				} else {
					currentSong.setLoopCount(loopCount);
				}
				currentSong.start();
			}
		} catch(Exception e) {
		}
	}
	
	public static void stopMusic(int idx)
	{
		try {
			songs[idx].stop();
			// Forgets the song only if it is the current one, so playMusic does not stop it again.
			if(currentSong == songs[idx]) {
				currentSong = null;
			}
		} catch(Exception e) {
		}
	}
	
	public void setPlayerPos(int x, int y)
	{
		// Resetting phase also ends a dying sequence, so a reload always starts the player alive,
		// standing facing down.
		playerPos[0] = x;
		playerPos[1] = y;
		phase = 0;
		facing = 3;
		pendingMove = -1;
	}
	
	/**
	 * moves the player; a move in progress is finished before a new
	 * direction is taken.  in phase 1 the player is dying.
	 */
	public void updatePlayerMove(int direction)
	{
	// While phase is 0, a step already in progress is finished before the held direction is read;
	// in phase 1 the player blinks and rises.
	int residual;
	int col;
	int row;
	
		switch(phase)
		{
		case 0:
			switch(pendingMove)
			{
			case UP:
				/*
				 * finish the move we set off to do last time
				 */
				residual = playerPos[1] % tileHeight;
				if(residual != 0) {
					playerPos[1] -= moveStep;
					panUp(moveStep);
					/* alternate walking frames halfway through the tile */
					if(residual == 6) {
						// Alternates frames 1 and 2. The frame changes where residual is 6,
						// mid-tile for both tile sizes.
						facing = (byte)(facing % 2 + 1);
					}
					return;
				}
				
				col = playerPos[0] / tileWidth;
				row = playerPos[1] / tileHeight;
				
				// The cell left behind is the one below, since the player moved up.
				enterCell(col, row + 1, col, row);
				pendingMove = -1;
				
				// With no key held, the player ends on the standing frame for the direction just
				// walked.
				if(direction == -1) {
					facing = 0;
				}
				break;
			case LEFT:
				residual = (playerPos[0]) % tileHeight;
				if(residual != 0) {
					playerPos[0] -= moveStep;
					panLeft(moveStep);
					if(residual == 6) {
						// Maps 6, 7 and 8 onto 7, 8, 7. Java's remainder keeps the sign, so
						// starting from facing 3 gives (-3 % 2) + 7 = 6.
						facing = (byte)((facing - 6) % 2 + 7);
					}
					return;
				}
				
				col = playerPos[0] / tileWidth;
				row = playerPos[1] / tileHeight;
				
				enterCell(col + 1, row, col, row);
				pendingMove = -1;
				
				if(direction == -1) {
					facing = 6;
				}
				break;
			case RIGHT:
				residual = (playerPos[0]) % tileHeight;
				if(residual != 0) {
					playerPos[0] += moveStep;
					panRight(moveStep);
					if(residual == 6) {
						facing = (byte)((facing - 9) % 2 + 10);
					}
					return;
				}
				
				col = playerPos[0] / tileWidth;
				row = playerPos[1] / tileHeight;
				
				enterCell(col - 1, row, col, row);
				pendingMove = -1;
				
				if(direction == -1) {
					facing = 9;
				}
				break;
			case DOWN:
				residual = (playerPos[1]) % tileHeight;
				if(residual != 0) {
					playerPos[1] += moveStep;
					panDown(moveStep);
					if(residual == 6) {
						facing = (byte)((facing - 3) % 2 + 4);
					}
					return;
				}
				
				col = playerPos[0] / tileWidth;
				row = playerPos[1] / tileHeight;
				
				enterCell(col, row - 1, col, row);
				pendingMove = -1;
				
				if(direction == -1) {
					facing = 3;
				}
				break;
			}
			switch(direction)
			{
			case UP:
				col = playerPos[0] / tileWidth;
				row = playerPos[1] / tileHeight - 1;
				
				// A step starts only if the target row is on the map and enterable; the first
				// moveStep is taken now, and the remaining steps happen in later updates.
				if(row >= 0 && (isWalkable(col, row) || map[col][row] == 16)) {
					playerPos[1] -= moveStep;
				
					if(map[col][row] == 6 || map[col][row] == 16) {
						map[col][row] = 7;
					}	
					
					panUp(moveStep);
					// The first walk frame is chosen from the current facing; 0 gives 1, 1 gives
					// 2, 2 gives 1.
					facing = (byte)(facing % 2 + 1);
					pendingMove = UP;
				} else {
					// If blocked, the player turns to face the blocked direction unless that
					// direction is still finishing.
					if(pendingMove != UP) {
						facing = 0;
					}
				}
				break;
			case LEFT:
				col = playerPos[0] / tileWidth - 1;
				row = playerPos[1] / tileHeight;
				
				if(col >= 0 && (isWalkable(col, row) || map[col][row] == 15)) {
					playerPos[0] -= moveStep;

					if(map[col][row] == 6 || map[col][row] == 15) {
						map[col][row] = 7;
					}
					
					panLeft(moveStep);
					facing = (byte)((facing - 6) % 2 + 7);
                
                	pendingMove = LEFT;
				} else
					if(col > 0 && map[col-1][row] == 6 && (map[col][row] == 0 || (map[col][row] == 5 && !hasPickupAt(playerPos[0] - tileWidth, playerPos[1])))) {
						/* push the box */
						new Mover(col, row, LEFT);
						playerPos[0] -= moveStep;

						if(map[col][row] == 6 || map[col][row] == 15) {
							map[col][row] = 7;
						}
						
						panLeft(moveStep);
						facing = (byte)((facing - 6) % 2 + 7);
						
						pendingMove = LEFT;
					} else {
					if(pendingMove != LEFT) {
						facing = 6;
					}
				}
				
				break;
			case RIGHT:
				col = playerPos[0] / tileWidth + 1;
				row = playerPos[1] / tileHeight;
				
				if(col < mapCols && (isWalkable(col, row) || map[col][row] == 15)) {
					playerPos[0] += moveStep;
					
					if(map[col][row] == 6 || map[col][row] == 15) {
						map[col][row] = 7;
					}
					
					panRight(moveStep);
					facing = (byte)((facing - 9) % 2 + 10);
                
                	pendingMove = RIGHT;
				} else
					if(col < mapCols - 1 && map[col+1][row] == 6 && (map[col][row] == 0 || (map[col][row] == 5 && !hasPickupAt(playerPos[0] + tileWidth, playerPos[1])))) {
						/* push the box */
						new Mover(col, row, RIGHT);
						playerPos[0] += moveStep;
						
						if(map[col][row] == 6 || map[col][row] == 15) {
							map[col][row] = 7;
						}
						
						panRight(moveStep);
						facing = (byte)((facing - 9) % 2 + 10);
						
						pendingMove = RIGHT;
					} else {
					if(pendingMove != RIGHT) {
						facing = 9;
					}
				}
				
				break;
			case DOWN:
				col = (playerPos[0]) / tileWidth;
				row = (playerPos[1]) / tileHeight + 1;	
				
				// Row bound uses mapRows, so the bottom row is the last one that can be entered.
				if(row < mapRows && (isWalkable(col, row) || map[col][row] == 16)) {
					playerPos[1] += moveStep;

					if(map[col][row] == 6 || map[col][row] == 16) {
						map[col][row] = 7;
					}
					panDown(moveStep);
					facing = (byte)((facing - 3) % 2 + 4);
					
					pendingMove = DOWN;
				} else {
					if(pendingMove != DOWN) {
						facing = 3;
					}
				}
				
				break;
			}
			break;
		case 1: // dying
			// Two seconds after startDying, the life is lost and the state changes to DIED.
			if(System.currentTimeMillis() - lastAnimTime >= 2000) {
				loseLife();
				return;
			}
			if(System.currentTimeMillis() - lastBlinkTime >= 200) {
				// Every 200 ms, maps 12 to 13, 13 to 14 and 14 to 13; playerSprites.length - 13 is
				// 2.
				facing = (byte)((facing - 12) % (playerSprites.length - 13) + 13);
				lastBlinkTime = System.currentTimeMillis();
			}
			// The sprite rises one pixel per update while the player is dying.
			playerPos[1]--;
			break;
		default: break;
		}
	}
	
	public void paintPlayer(Graphics g)
	{
		// Sprite positions are map pixels shifted by the map offset.
		playerSprites[facing].drawWrapped(g, playerPos[0] + mapOffsetX, playerPos[1] + mapOffsetY);
	}
	
	public void startDying()
	{
		// The guard means later collisions during the sequence do not restart its timer or music.
		// The restart entry is removed from the menu while the player is dying.
		if(phase != 1) {
			if(MainMenuScreen.mainMenu.getString(1).equals(StringTable.get(10))) {
				MainMenuScreen.mainMenu.delete(1);
			}
			facing = 12;
			phase = 1;
			lastAnimTime = System.currentTimeMillis();
			lastBlinkTime = lastAnimTime;
			playMusic(3, 1);
			setTrackHint(100);
		}
	}
	
	/**
	* Builds a mutable image containing all the tiles of the given level.  This
	* allows us to just draw the image in the paint method and translate its
	* position to our scroll position.
	*/
	public void buildMapImage(byte[][] tileMap, int centerX, int centerY)
	{
		int x = 0;
		int y = 0;
		// For example, a 9x6 map of 12-pixel tiles is 108x72 pixels, split into two 54x72 buffers.
		mapPixelWidth = tileWidth * tileMap.length;
		mapPixelHeight = tileHeight * tileMap[0].length;
		
		/* Caution:  mutable images can be expensive to build. */
		backBufferA = Image.createImage(mapPixelWidth / 2, mapPixelHeight);
		System.gc();
		backBufferB = Image.createImage(mapPixelWidth / 2, mapPixelHeight);
		System.gc();
		mapGraphicsA = backBufferA.getGraphics();
		System.gc();
		mapGraphicsB = backBufferB.getGraphics();
		System.gc();
		
		for(int i = 0; i < tileMap.length; i++) {
			y = 0;
			for(int j = 0; j < tileMap[0].length; j++) {
				// Codes outside tileSprites, such as 15 and 16, are left blank.
				if(tileMap[i][j] < tileSprites.length) {
					/*
					 * clear the spot where the tile will be
					 */
					tileSprites[6].drawWrapped(mapGraphicsA, x, y);
					tileSprites[tileMap[i][j]].drawWrapped(mapGraphicsA, x, y);
				}
				
				y += tileHeight;
			}
			x += tileWidth;
		}
		
		// The offsets are set here, after the buffers exist.
		centerCamera(centerX, centerY);
	}
	
	/**
	 *
	 * @param   x refers to the scroll position relative to the map buffer image.
	 * @param   y refers to the scroll position relative to the map buffer image.
	 */
	public void centerCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
		
		// Maps narrower than the view are centred. Otherwise the offset follows the camera,
		// clamped to the edges. Example: viewWidth 128, mapPixelWidth 168: cameraX 30 gives 0,
		// cameraX 150 gives -40, cameraX 80 gives 64 - 80 = -16.
		if(mapPixelWidth <= viewWidth) {
			mapOffsetX = (viewWidth - mapPixelWidth) / 2;
		} else if(cameraX <= halfViewWidth) {
			mapOffsetX = 0;
		} else if(cameraX >= mapPixelWidth - halfViewWidth) {
			mapOffsetX = viewWidth - mapPixelWidth;
		} else {
			mapOffsetX = halfViewWidth - cameraX;
		}
		
		if(mapPixelHeight <= viewHeight) {
			// we can see the entire map vertically, center it
			mapOffsetY = (viewHeight - mapPixelHeight) / 2;
		} else if(cameraY <= halfViewHeight) {
			mapOffsetY = 0;
		} else if(cameraY >= mapPixelHeight - halfViewHeight) {
			mapOffsetY = viewHeight - mapPixelHeight;
		} else {
			mapOffsetY = halfViewHeight - cameraY;
		}
		
		// mapRight and mapBottom record where the map ends on screen, so the pan methods can test
		// whether an edge is out of view.
		mapRight = mapOffsetX + mapPixelWidth;
		mapBottom = mapOffsetY + mapPixelHeight;
	}
	
	public void panLeft(int stepX)
	{
		cameraX -= stepX;
		
		// The map scrolls right only while its left edge is off screen and the camera is more than
		// half a view from the right end; the offset is clamped at 0.
		if(mapOffsetX < 0 && mapPixelWidth - cameraX > halfViewWidth) {
			mapOffsetX += stepX;
			
			if(mapOffsetX > 0) {
				mapOffsetX = 0;
			}
			
			/*
			* update the map boundary if we've moved it
			*/
			mapRight = mapOffsetX + mapPixelWidth;
		}
	}
	
	public void panRight(int stepX)
	{
		cameraX += stepX;
		
		// The map scrolls left only while its right edge is past the view and the camera is past
		// the view's middle; the offset is clamped so the right edge stays at the view edge.
		if(mapRight > viewWidth && cameraX > halfViewWidth) {
			/* right edge is out of view */
			mapOffsetX -= stepX;
			
			if(mapOffsetX < viewWidth - mapPixelWidth) {
				mapOffsetX = viewWidth - mapPixelWidth;
			}
			
			mapRight = mapOffsetX + mapPixelWidth;
		}
	}
	
	public void panUp(int stepY)
	{
		cameraY -= stepY;
		
		// Vertical version of panLeft; the offset is clamped at 0.
		if(mapOffsetY < 0 && mapPixelHeight - cameraY > halfViewHeight) {
			mapOffsetY += stepY;
			
			if(mapOffsetY > 0) {
				mapOffsetY = 0;
			}
			
			mapBottom = mapOffsetY + mapPixelHeight;
		}
	}
	
	public void panDown(int stepY)
	{
		cameraY += stepY;
		
		// Vertical version of panRight; the bottom edge stays at the bottom of the view.
		if(mapBottom > viewHeight && cameraY > halfViewHeight) {
			mapOffsetY -= stepY;
			
			if(mapOffsetY < viewHeight - mapPixelHeight) {
				mapOffsetY = viewHeight - mapPixelHeight;
			}
			
			mapBottom = mapOffsetY + mapPixelHeight;
		}
	}
	
	/**
	 * Draws the pre-rendered map images at the offset calculated in
	 * centerCamera(int, int), shifted by x and y.
	 *
	 * @param   g   The Graphics object of the Canvas or other drawable.
	 */
	public void drawMap(Graphics g, int x, int y)
	{
		// B is drawn exactly one buffer width right of A, so the two halves join into the full
		// map; x and y add shake offsets.
		g.drawImage(backBufferA, x + mapOffsetX, y + mapOffsetY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(backBufferB, (backBufferA.getWidth() + x + mapOffsetX), y + mapOffsetY, Graphics.TOP | Graphics.LEFT);
	}
}
