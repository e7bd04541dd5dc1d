/*
 * Runs a race game on a fixed 128x128 full-screen canvas, with one thread that run() drives from
 * logo and splash through a sound-choice prompt into blocking menu loops and a gameplay loop of
 * handleInput, updateGame and a synchronous repaint. Nearly all state is static and shared between
 * that thread and the key callbacks, which only record keys or flip flags such as waitingForKey
 * and prizeScreenOpen that the thread polls. paint() draws according to gameState. loadLevel builds each
 * track from resource files into static arrays that drawing, the camera and the cars read in world
 * units of 1/16 pixel.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the canvas and as the Runnable of the game thread; static code reaches the instance
 * through MainMidlet.game to force repaints.
 */
public final class Game extends FullCanvas implements Runnable {

    // --- screen / timing ---

    static int screenWidth;
    static int screenHeight;
    /**
     * Half sizes are cached because centring and anchor arithmetic use them throughout.
     */
    static int halfWidth;
    static int halfHeight;

    /**
     * True while the gameplay loop in run() keeps iterating; menu choices, the leave-race key and
     * finishLevel clear it to hand control back to the outer loop.
     */
    private static boolean running;
    /**
     * Set by the exit choices of either menu; once running is false with this set, run() leaves
     * its outer loop, shuts sound down and exits the MIDlet.
     */
    private static boolean exitRequested;
    /**
     * When true, gameplay paints overlay the update and render timings and the deltas between
     * frameHistory entries.
     */
    private static boolean showDebugInfo;
    /**
     * Timestamps of one gameplay frame: start before input, updateStartTime after the update, end
     * after the synchronous repaint; their differences fill updateTime, renderTime and
     * frameElapsed.
     */
    private static long frameStartTime;
    private static long frameEndTime;
    private static long updateStartTime;
    /**
     * Minimum frame period in milliseconds; the loop always sleeps 7 ms and then tops up to this,
     * so a frame whose work takes 40 ms lasts about 40 + 7 + 33 = 80 ms.
     */
    private static long targetFrameTime = 73L;
    private static long frameElapsed;
    private static long renderTime;
    private static long updateTime;

    // --- unlock flags, read back from the credits screen ---
    static boolean bonusUnlocked;
    /**
     * Both flags are copied from MenuScreen.unlockedFlags after the credits text closes;
     * bonusUnlocked lifts the track lock in runTitleMenu and drawTrackChoice.
     */
    static boolean secretUnlocked;

    private static Font uiFont;
    private static Thread gameThread;
    private static Image logoImage;
    /**
     * Stays 0 if the logo fails to load, so the first sleepRemaining sees a huge elapsed time and
     * does not wait at all.
     */
    private static long loadStartTime;
    private static long loadEndTime;
    public static Image splashImage;
    public static Image mlogoImage;
    /**
     * Polled by run() every 33 ms; only keyPressed clears it, and only for one of the sound-choice
     * keys.
     */
    private static boolean waitingForKey;
    /**
     * Selects the paint branch: 1 menus, 2 gameplay, 3 level loading bar, 4 logo, 5 key prompt, 6
     * scrolling text, 7 splash, 8 loading footer.
     */
    public static byte gameState;
    /**
     * Holds gameState while it is switched to 8 for a single loading repaint, so the previous
     * state can be put back.
     */
    public static byte savedGameState;

    // --- input ---
    private static int lastKey = 0;
    /**
     * True once handleInput has looked at lastKey; keyReleased then clears the key at once,
     * otherwise it defers through keyReleasedFlag so a tap shorter than one frame is still handled
     * once.
     */
    private static boolean keyConsumed;
    private static boolean keyReleasedFlag;

    // --- FPS history ---
    static long[] frameHistory = { 0L, 0L, 0L, 0L, 0L, 0L, 0L };

    // --- level loading ---
    static Image hudImage;
    static Image loadingBarImage;
    static int loadingBarWidth;
    static int loadingBarHeight;
    /**
     * Map size in cells, read from row 0 of the level file; tileMap and checkpointMap are both
     * sized [mapRows][mapColumns].
     */
    private static int mapColumns;
    private static int mapRows;
    /**
     * Brush strips from gr.png, 30 tile ids each laid out as 5 rows of 6; buildTiles stamps them
     * into tileMap.
     */
    private static short[][] groundTiles;
    /**
     * Built by countLevels, one entry per level: [0] byte offset of the data, [1] object row
     * count, [2] decor row count; there is room for 25 levels.
     */
    private static int[][] levelHeaders;
    /**
     * Level rows as [channel][row], three bytes per row: row 0 is the map size, rows 3 to 6 feed
     * the start grid, map objects start at row 7 and ground brushes run from row 4 +
     * objectCount to the end.
     */
    private static byte[][] levelTileData;
    private static int objectCount;
    private static int decorCount;
    private static int dataRowCount;
    /**
     * Entries are {sprite index, x, y}, with x and y in pixels (cell times tileScale); drawObjects
     * culls and draws them.
     */
    static int[][] mapObjects;
    /**
     * Each cell holds an ms.png entry index; cells no brush painted stay 0.
     */
    private static short[][] tileMap;
    /**
     * Group number per cell from chk<level>.png, starting at 1; cells the file does not list stay
     * 0.
     */
    public static byte[][] checkpointMap;
    /**
     * Number of cells listed and the last group number reached while buildCheckpointMap read the file.
     */
    static int checkCellCount;
    static int checkGroupCount;
    /**
     * Chooses where the leave-race key goes: the title menu when true, the pause menu when false.
     */
    private static boolean returnToTitle;
    /**
     * Menu description handed to MenuScreen.openMenu; runTitleMenu writes the sound toggles into
     * index 2 of rows 5 and 6 and may swap row 0 for the longer copy returned by insertOption.
     */
    private static byte[][] titleMenuData = { { 0, -1, 5, 0, 13, 4, 8, 9, 0xa }, { 0, 6, 3, 0, 5, 6, 3 }, { 1, 3, 1 }, { 3, 1, 0, 1 }, { 3, 6, 1, 1 }, { 2, 2, 0, 1, 0xb, 0xc }, { 2, 2, 0, 1, 0xd, 0xe }, { 3, 4, 0xe, 1 }, { 1, 7, 1 }, { 1, 8, 1 }, { 3, 2, 0xb, 1 }, { 0, 0x1b, 2, 0, 0xc, 3 }, { 1, 0x1b, 1 }, { 3, 0x21, 0xe, 1 }, { 0, 0x21, 2, 0, 0xf, 3 }, { 3, 0x21, 0x10, 1 }, { 0, 0x21, 2, 0, 0x11, 3 }, { 3, 0x21, 0x12, 1 }, { 0, 0x21, 2, 0, 2, 3 } };
    /**
     * Pause-menu description; index 2 of row 1 receives the same effects toggle value as the title
     * menu.
     */
    private static byte[][] pauseMenuData = { { 0, -1, 5, 0, 2, 1, 3, 4, 5 }, { 2, 2, 0, 1, 1, 2 }, { 1, 0, 1 }, { 1, 5, 1 }, { 1, 6, 1 }, { 1, 7, 1 }, { 2, 2, 0, 1, 0xa, 0xb }, { 2, 3, 0, 1, 0xc, 0xd, 0xe } };
    public static boolean vibrationEnabled;
    public static boolean titleMenuActive;
    public static boolean pauseMenuActive;
    public static boolean sfxEnabled;
    /**
     * Number of l<N>.png files countLevels found; sizes levelStars.
     */
    static int levelCount;
    /**
     * A track index is playable when it is below this value or when bonusUnlocked is set; winning
     * track k raises it to at least k + 2.
     */
    public static int unlockedLevel;
    public static String[][] texts;
    public static int menuMode = 0;   // screen drawn over the menu background (0 = none)
    static Image bgMidImage;
    static Image bgTopImage;
    static Image bgBottomImage;
    /**
     * Height of the middle panel: 86 until fon2.png loads, then the image height; layout uses it
     * even when the image is missing.
     */
    static int bgHeight = 86;

    static Image pointerImage;
    static Image pointerImageAlt;
    static Image menuImage;
    static Image[] menuTiles;
    static byte[] menuTileData;

    // --- upgrades / economy ---
    public static int[] upgradeLevels = { 0, 0, 0, 0, 0, 0 };
    /**
     * Each maximum equals the length of the matching upgradeCosts row, so an upgrade at its
     * maximum has no next price.
     */
    public static int[] upgradeMaxLevels = { 5, 5, 5, 5, 3, 3 };
    /**
     * Price of the next level, indexed [upgrade][current level]: upgrade 4 at level 1 costs 200.
     */
    public static int[][] upgradeCosts = { { 500, 600, 700, 800, 1000 }, { 500, 600, 700, 800, 1000 }, { 500, 600, 700, 800, 1000 }, { 500, 600, 700, 800, 1000 }, { 100, 200, 400 }, { 100, 200, 400 } };
    public static int[] prizeMoney = { 1500, 1000, 500, 0 };       // prize money by finishing position
    /**
     * One entry per level, all set to 3 by initGame.
     */
    public static int[] levelStars;

    // --- tile geometry ---
    static int tileScale = 0x10;  // tile size in pixels, taken from ms.png
    /**
     * Cap on how far the camera may lead the car, seven screen sizes in world units: 896 for a 128
     * pixel screen, which is 56 pixels.
     */
    static int scrollLimitX;
    static int scrollLimitY;

    // --- level layout ---
    // per level: units placed on the track as {type, tileX, tileY}
    static byte[][][] pickupSpawns = {
        { {1,11,22}, {2,27,14}, {3,19,12}, {4,25,4}  },
        { {1, 4,14}, {2,27, 7}, {3,19,20}, {4,8,27}  },
        { {1,20, 3}, {2,16,26}, {3, 4,15}, {4,3,12}  },
        { {1,13,13}, {2,24,19}, {3, 4,22}, {4,5,26}  },
        { {1, 8,24}, {2,19,28}, {3,11, 9}, {4,4,19}  },
        { {1,18, 9}, {2, 5,16}, {3, 9,34}, {4,21,19} },
        { {1,24,27}, {2, 7,20}, {3,23,11}, {4,19,4}  },
        { {1,27,20}, {2,15,26}, {3,34,10}, {4,35,23} },
        { {1,28,15}, {2,35,23}, {3,23,31}, {4,4,18}  }
    };

    // --- misc gameplay ---
    static boolean prizeScreenOpen;
    /**
     * Reset to 0 on every level load; finishLevel adds it to totalScore and drawPrizeScreen adds it to
     * the price it shows.
     */
    static int levelBonus;   // extra money earned this race
    // --- floating popup ---
    static int popupX;
    static int popupY;
    /**
     * Counts down on every paint even when idle, so it goes negative; showFloatingText only starts
     * a new popup once it is below -30.
     */
    static int popupTimer;
    static String popupText;
    // --- marker rectangle per level, in tiles until scaled ---
    static boolean stagesScaled = false;
    /**
     * Each entry is {x1, y1, x2, y2} for one level, in cells until scaleStageRects turns them into
     * pixels; every entry keeps x1 == x2 or y1 == y2, which drawStageRects needs in order to
     * finish.
     */
    static int[][] stageRects = {
        { 0x21, 7, 0x25, 7 }, { 0x11, 2, 0x11, 6 }, { 0x18, 0x12, 0x18, 0x16 },
        { 0x0c, 0x19, 0x0c, 0x1e }, { 0x12, 0x0b, 0x17, 0x0b }, { 0x16, 0x1a, 0x16, 0x1f }, { 0x26, 0x1f, 0x2a, 0x1f }, { 0x0c, 0x6, 0x0c, 0xb }, { 0x11, 0x9, 0x17, 0x9 }
    };
    /**
     * Index 64 holds 256, which is 1.0 in the 8-bit fixed-point format used here; each index step
     * is 1/256 of a turn.
     */
    private static final int[] sineTable = {
        0, 6, 0xc, 0x12, 0x19, 0x1f, 0x25, 0x2b, 0x31, 0x38, 0x3e, 0x44
        , 0x4a, 0x50, 0x56, 0x5c, 0x61, 0x67, 0x6d, 0x73, 0x78, 0x7e, 0x83, 0x88
        , 0x8e, 0x93, 0x98, 0x9d, 0xa2, 0xa7, 0xab, 0xb0, 0xb5, 0xb9, 0xbd, 0xc1
        , 0xc5, 0xc9, 0xcd, 0xd1, 0xd4, 0xd8, 0xdb, 0xde, 0xe1, 0xe4, 0xe7, 0xea
        , 0xec, 0xee, 0xf1, 0xf3, 0xf4, 0xf6, 0xf8, 0xf9, 0xfb, 0xfc, 0xfd, 0xfe
        , 0xfe, 0xff, 0xff, 0xff, 0x100
    };
    /**
     * Each row is a list of index pairs: getSpriteFrameStart reads the even element of a pair, and
     * getSpriteFrameIndex uses the odd one as a base into animFrameTable.
     */
    private static final short[][] spriteFrameTable = {
        { 4, 0, 4, 4, 4, 8, 4, 12, 4, 16, 4, 20, 1, 24, 2, 25, 4, 27, 1, 31 }
        , { 2, 0, 2, 2, 2, 4, 2, 6, 2, 8, 2, 0xa, 2, 0xc, 2, 0xe, 2, 0x10, 2, 0x12, 2, 0x14, 2, 0x16, 2, 0x18, 2, 0x1a, 2, 0x1c, 2, 0x1e, 2, 0x10, 2, 0x12, 2, 0x14
        , 2, 0x16, 2, 0x18, 2, 0x1a, 2, 0x1c, 2, 0x1e }
    };
    private static final byte[][] animFrameTable = {
        { 0, 1, 2, 1, 3, 4, 5, 4, 6, 6, 7, 7, 8, 8, 9, 9, 0xa, 0xa, 0xb, 0xb, 0xc, 0xc, 0xd, 0xd, 0xe, 0xf, 0x10, 0x11, 0x12, 0x13, 0x12, 0x14 }
        , { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16
        , 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f }
    };
    /**
     * The user's car type; it selects the drawCarChoice text and tile, the carRatings row
     * and the type passed to setupTeams.
     */
    public static int userCarType;
    /**
     * Only the widths of these names are used, to size the label column in drawCarChoice; the
     * labels drawn come from texts[4].
     */
    private static String[] upgradeNames = { "Speed", "Accel.", "Traction", "Armor" };
    public static int currentLevel;     // zero-based
    /**
     * Highlighted row in drawShopItems, 0 to 5, also indexing upgradeLevels and upgradeCosts.
     */
    public static int selectedUpgrade;
    private static Random random = new Random();
    /**
     * countdownStage picks how many extra tiles drawCountdown stacks; countdownTicks counts down once per frame
     * from 12 while the countdown is shown.
     */
    private static int countdownStage;
    private static int countdownTicks;
    /**
     * cameraTarget is the eased point the view centres on and desired is where followPlayer wants
     * it, both in world units.
     */
    private static int cameraTargetY;
    private static int cameraTargetX;
    private static int desiredX;
    private static int desiredY;
    /**
     * Top-left of the view in pixels, clamped to the map; viewX16 and viewY16 hold the view centre
     * in world units.
     */
    public static int viewX;
    public static int viewY;
    public static int viewX16;
    public static int viewY16;
    /**
     * The four race cars, one per team, filled by resetTeams; the index matches the team index.
     */
    private static Car[] raceCars;
    /**
     * All other units, unordered; only the first unitCount entries are live, and addUnit grows the
     * array on demand.
     */
    private static Car[] allUnits;
    private static int unitCount;
    /**
     * Per-frame copy of the live part of allUnits that updateUnits iterates.
     */
    private static Car[] unitsCopy;
    private static Car[] visibleUnits;
    private static int visibleCount;
    /**
     * Ring of 16 short animations: type 0 marks a free slot, and effectIndex is the next slot to
     * be overwritten whether or not it is still playing.
     */
    private static final byte[] effectType = new byte[16];
    private static final short[] effectX = new short[16];
    private static final short[] effectY = new short[16];
    private static final byte[] effectFrame = new byte[16];
    private static int effectIndex = 0;
    /**
     * Team objects; each team's target is its car, and teams[0] is the user.
     */
    public static Car[] teams;
    /**
     * Start slot per team after shuffling, later reordered by sortTeams so that position i holds
     * the team written into startSlot i.
     */
    public static int[] raceOrder;
    /**
     * Stage driven by updateRace: 0 starts, 1 to 3 each show one countdown stage, 4 follows startRace,
     * 5 delays before finishLevel, 6 is set once the race is done.
     */
    private static int phase;
    private static int phaseTicks;
    public static int frameCounter;
    public static final int[][][] unitStatTable = {
        { { 0,0,0,0,1,2 }, { 1,0,0,0,1,1 }, { 1,0,1,0,2,1 }, { 1,1,2,1,2,1 }, { 2,1,2,1,2,2 }, { 2,2,2,1,1,3 }, { 3,2,2,2,2,2 }, { 3,3,2,2,2,3 }, { 3,3,2,2,2,3 } }
        , { { 0,0,0,1,1,1 }, { 0,0,0,1,1,1 }, { 0,1,0,2,2,1 }, { 1,1,1,2,1,1 }, { 1,2,1,2,1,2 }, { 1,2,2,2,2,2 }, { 2,3,2,2,1,2 }, { 2,3,2,2,2,3 }, { 2,3,3,2,2,3 } }
        , { { 0,0,0,0,1,1 }, { 1,1,0,0,1,1 }, { 1,1,1,0,2,2 }, { 2,1,1,1,1,2 }, { 2,1,2,2,1,2 }, { 2,2,2,2,2,3 }, { 2,2,3,2,2,1 }, { 3,2,3,2,2,2 }, { 3,2,3,2,2,1 } }
        , { { 0,0,0,0,2,1 }, { 1,0,0,0,1,1 }, { 1,1,0,0,1,0 }, { 2,1,1,0,1,2 }, { 2,2,1,1,2,1 }, { 2,2,2,1,2,1 }, { 2,3,2,2,1,3 }, { 3,3,2,2,1,2 }, { 3,3,2,2,2,3 } } };
    public static int pendingSpawn;
    /**
     * Four entries of x, y and heading; entry i sits at indices 3i to 3i + 2 and is read through
     * getStartX, getStartY and getStartHeading.
     */
    public static int[] startGrid;

    // --- waypoint paths and trail lines ---
    public static int pathCount;   // number of waypoint paths in pth*.png
    /**
     * Exact point count per path after trimming; pathXs and pathYs hold world units.
     */
    public static int[] pathLengths;
    public static int[][] pathXs;
    public static int[][] pathYs;
    /**
     * Ring of 64 line segments stored in pixels; trailHead is the oldest segment and trailCount
     * how many are valid.
     */
    private static final short[] trailX1 = new short[64];
    private static final short[] trailY1 = new short[64];
    private static final short[] trailX2 = new short[64];
    private static final short[] trailY2 = new short[64];
    private static int trailHead;
    private static int trailCount;
    public static final int[] cursorFrames = { 25, 26, 27, 28 };
    /**
     * One row per car type; drawCarChoice reads only the even columns, one per upgrade, as a
     * rating from 0 to 2.
     */
    public static final int[][] carRatings = { { 1, 1, 2, 2, 0, 0, 1 }, { 2, 2, 1, 1, 1, 1, 0 }, { 1, 1, 0, 0, 2, 2, 1 }, { 0, 0, 1, 1, 1, 1, 2 } };
    /**
     * Map tile metadata from ms.png, one entry per tile id: source offset inside its atlas, size,
     * type id for getTileType, and atlas slot, with -1 for none.
     */
    private static short[] mapTileOffsetX;
    private static short[] mapTileOffsetY;
    private static byte[] mapTileWidth;
    private static byte[] mapTileHeight;
    private static byte[] tileTypes;
    private static byte[] mapTileImageIndex;
    private static Image[] mapTileImages;
    /**
     * Sprite metadata from ts.png, indexed from 1; loadSpriteMeta describes the fields.
     */
    static short[] srcX;
    static short[] srcY;
    static short[] frameWidth;
    static short[] frameHeight;
    public static short[] anchorX;
    public static short[] anchorY;
    private static short[] offsetX;
    private static short[] offsetY;
    private static byte[] imageIndex;
    private static Image[] spriteImages;
    /**
     * Money earned over all races; the balance shown is totalScore - spentScore.
     */
    static int totalScore;
    static int spentScore;
    /**
     * Song id played when a menu opens; playSoundEffect ignores ids at or above it.
     */
    public static int menuTrack=6;
    /**
     * True until the first title menu opens, so creating the sound player that first time skips
     * the loading repaint.
     */
    private static boolean isFirstPass;

    /**
     * The thread is only created here; start() makes this canvas current before starting it, so
     * run()'s first repaint has a visible canvas.
     */
    public Game() {
        gameThread = new Thread(this);
        uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void start() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        gameThread.start();
    }

    // ================================================================
    // screen setup
    // ================================================================
    private void initScreen() {
        // The logical screen is fixed at 128x128 whatever the canvas size; all layout, scroll
        // limits and hit ranges derive from these values.
        screenWidth = 128;
        screenHeight = 128;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        MenuScreen.setup(this, screenWidth, screenHeight);
    }

    // ================================================================
    // Thread.sleep helper - waits (targetMs - elapsedMs) if positive
    // ================================================================
    private static void sleepRemaining(long targetMs, long elapsedMs) {
        // Example: target 1500 and elapsed 400 sleeps 1100 ms; an elapsed time at or past the
        // target returns at once, and an interrupted sleep just ends early.
        if (elapsedMs < targetMs) {
            try { Thread.sleep(targetMs - elapsedMs); } catch (Exception ex) { }
        }
    }

    // ================================================================
    // initGame - called once at startup
    // ================================================================
    private void initGame() {
        // Order matters: levelCount must exist before levelStars is sized, and ts.png and ms.png
        // must be read before tileScale and the car tuning are derived from them.
        countLevels();
        levelStars = new int[levelCount];
        for (int i = 0; i < levelCount; i++) levelStars[i] = 3;
        loadSpriteMeta();
        loadMapTileMeta();
        // The tile size comes from the width of ms.png entry 1, so all cell-to-pixel arithmetic
        // follows the loaded art.
        tileScale = mapTileWidth[1];
        // With 16 pixel tiles this gives 2048 world units, 128 pixels, on each axis.
        Car.hitRangeX = screenWidth * tileScale;
        Car.hitRangeY = screenHeight * tileScale;
        // Art whose tiles are not 16 pixels gets engine power and minimum speed scaled by 1.5 (times 3,
        // shifted right by 1): 100 becomes 150. Calling initGame twice would scale them again.
        if (tileScale != 0x10) {
            for (int i = 0; i < Car.enginePower.length; i++) {
                Car.enginePower[i] *= 3; Car.enginePower[i] >>= 1;
            }
            for (int i = 0; i < Car.minSpeedBase.length; i++) {
                Car.minSpeedBase[i] *= 3; Car.minSpeedBase[i] >>= 1;
            }
        }
        MenuScreen.loadState((byte) 0);
        MenuScreen.loadState((byte) 3);
        // Seven times the screen size in world units, the lead limit followPlayer applies.
        scrollLimitX = screenWidth * 7;
        scrollLimitY = screenHeight * 7;
    }

    // ================================================================
    // run() - game loop
    // ================================================================
    public final void run() {
        initScreen();
        // The logo appears through a synchronous repaint with gameState 4, after which the image
        // reference is dropped.
        gameState = 4;

        // ---- draw logo ----
        try {
            logoImage = Image.createImage("/logo.png");
            repaintNow();
            // Timing starts once the logo is on screen, so the loading in initGame counts toward
            // its display time.
            loadStartTime = System.currentTimeMillis();
            logoImage = null;
        } catch (Exception ex) {
        }

        // Counting levels and loading metadata happen while the logo is showing.
        initGame();
        gameState = 7;

        // ---- load splash art ----
        try {
            splashImage = Image.createImage("/splash.png");
            mlogoImage = Image.createImage("/mlogo.png");
        } catch (Exception ex) {
        }

        // wait so the logo is visible for at least 1.5 s
        loadEndTime = System.currentTimeMillis();
        // Keeps the logo up for at least 1.5 s from when it was drawn, less whatever initGame
        // already took.
        sleepRemaining(1500L, loadEndTime - loadStartTime);
        repaintNow();
        loadStartTime = System.currentTimeMillis();
        // All UI strings; without them nothing can be drawn, so the MIDlet exits at once.
        texts = MenuScreen.parseTable("/tt.png", -1);
        if (texts == null) {
            MainMidlet.shutdown();
            return;
        }
        loadEndTime = System.currentTimeMillis();
        // Keeps the splash up for at least 2 s, less the time the strings took to load.
        sleepRemaining(2000L, loadEndTime - loadStartTime);

        // wait for any key (sound on / off)
        waitingForKey = true;
        gameState = 5;
        repaintNow();
        while (waitingForKey) {
            try { Thread.sleep(33L); } catch (Exception ex) { }
        }

        mlogoImage = null;
        // Same switch, repaint and restore pattern as showLoadingScreen, drawing the loading
        // footer once.
        savedGameState = gameState;
        gameState = 8;   // show "loading..." briefly
        MainMidlet.game.repaintNow();
        gameState = savedGameState;

        // ---- main loop ----
        isFirstPass = true;
        titleMenuActive = true;
        returnToTitle = false;

        // Each pass runs one blocking menu loop and then the gameplay loop while running is set;
        // the menus set running, titleMenuActive, pauseMenuActive and exitRequested to choose
        // what the next pass does.
        for (;;) {
            if (titleMenuActive) {
                hudImage = null;
                gameState = 1;
                // The menu sprite set replaces any gameplay sprites here; loadLevel loads the
                // gameplay set back.
                loadSprites(true);
                runTitleMenu();
            } else if (pauseMenuActive) {
                gameState = 1;
                runPauseMenu();
            }

            gameState = 2;

            // One iteration is one frame: input, update, synchronous render, then throttling.
            while (running) {
                frameStartTime = System.currentTimeMillis();
                handleInput();
                // A key released before handleInput saw it is dropped only after this one frame,
                // so quick taps still count once.
                if (keyReleasedFlag) {
                    lastKey = 0;
                    keyReleasedFlag = false;
                }
                updateGame();
                // continue re-tests the while condition, so a frame that ended the race is neither
                // drawn nor throttled.
                if (!running) continue;   // input or update may have left the game

                // ---- render ----
                updateStartTime = System.currentTimeMillis();
                updateTime = updateStartTime - frameStartTime;
                repaintNow();
                frameEndTime = System.currentTimeMillis();
                renderTime = frameEndTime - updateStartTime;
                frameElapsed = frameEndTime - frameStartTime;
                // This fixed pause comes on top of the top-up below, so every frame yields at
                // least 7 ms to other threads.
                try { Thread.sleep(7L); } catch (Exception ex) { }
                if (frameElapsed < targetFrameTime) {
                    try { Thread.sleep(targetFrameTime - frameElapsed); } catch (Exception ex) { }
                }
            }

            // Without an exit request, the loop goes back to whichever menu flag was set.
            if (!exitRequested) continue;
            break;
        }
        shutdownSound();
        MainMidlet.shutdown();
    }

    /**
     * Forces paint to run before returning; the state-swapping code relies on this to show a
     * screen for exactly one repaint.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    // ================================================================
    // paint()
    // ================================================================
    public final void paint(Graphics g) {
        // Any exception while painting is printed and swallowed, so one bad frame does not
        // propagate out of paint.
        try {
            switch (gameState) {
                case 1: // menu / overlaid state
                    // The pause menu draws straight over the last gameplay frame, so only the
                    // title menu repaints the background.
                    if (!pauseMenuActive) drawBackground(g);
                    // menuMode picks an overlay screen on top of the background; the pause menu
                    // always uses the plain menu painter.
                    if (menuMode == 0 || pauseMenuActive) {
                        MenuScreen.paintMenu(g);
                    } else {
                        switch (menuMode) {
                        case 1: drawCarChoice(g); break;
                        case 2: drawShopItems(g); break;
                        case 3: drawTrackChoice(g); break;
                        }
                    }
                    break;

                case 2: // active gameplay
                    drawGame(g);
                    if (showDebugInfo) {
                        g.setColor(0xffffff);
                        // P is the render time and M the update time of the last frame, in
                        // milliseconds.
                        g.drawString(new StringBuffer().append("P: ").append(renderTime).toString(), 0, 0, 20);
                        g.drawString(new StringBuffer().append("M: ").append(updateTime).toString(), 0, 20, 20);
                        int y = 0;
                        // Draws the difference between each pair of neighbouring frameHistory
                        // entries, right-aligned down the screen edge.
                        for (int i = 0; i < frameHistory.length - 1; i++) {
                            long delta = frameHistory[i+1] - frameHistory[i];
                            g.drawString(Integer.toString((int)delta), screenWidth, y, Graphics.TOP|Graphics.RIGHT);
                            y += 20;
                        }
                    }
                    break;

                case 3: // level loading screen
                    MenuScreen.paintProgress(g);
                    break;

                case 4: // logo
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImage, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 5: // "press any key" prompt
                    MenuScreen.paintSoundPrompt(g);
                    break;

                case 6: // scrolling text (help / credits)
                    MenuScreen.paintText(g);
                    break;

                case 7: // splash
                    if (splashImage != null) {
                    // The splash sits on the bottom edge with the second logo in the corner.
                    g.drawImage(splashImage, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (mlogoImage != null)
                        g.drawImage(mlogoImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    break;

                case 8: // loading...
                    if (texts != null) MenuScreen.paintFooter(g);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Title background: the splash image or a plain fill, tile 162 repeated down both side edges,
     * the header image, tiles 163 and 164 at the bottom corners, and, in an overlay mode, a money
     * box.
     */
    static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (splashImage != null) {
        graphics.drawImage(splashImage, halfWidth, halfHeight, 3);
        } else {
            graphics.setColor(0xc89e56);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The edge strip is skipped when its atlas image did not load.
        if (spriteImages[imageIndex[162]] != null) {
            for (int y = 0; y < screenHeight; y += frameHeight[162]) {
                drawTile(graphics, 162, 0, y, false);
                drawTile(graphics, 162, screenWidth - frameWidth[162], y, false);
            }
        }
        if (bgTopImage != null) graphics.drawImage(bgTopImage, halfWidth, 0, 17);
        drawTile(graphics, 163, 0, screenHeight, false);
        drawTile(graphics, 164, screenWidth - frameWidth[164], screenHeight, false);
        if (menuMode != 0) {
            // Wide enough for eight characters plus 3 pixels on each side: a 5 pixel glyph with
            // tracking 1 gives (5 + 1) * 8 + 6 = 54, centred at x = (128 - 54) / 2 = 37.
            int w = (MenuScreen.fonts[0].getStringWidth("0") + MenuScreen.fonts[0].tracking << 3) + 6;
            int h = MenuScreen.fonts[0].getLineHeight() + 4;
            graphics.setColor(0xfcde9e);
            graphics.fillRect(screenWidth - w >> 1, screenHeight - h, w, h);
            graphics.setColor(0xff5400);
            graphics.drawRect(screenWidth - w >> 1, screenHeight - h, w - 1, h - 1);
            // Shows the spendable balance, earnings minus spending.
            MenuScreen.fonts[0].drawString(graphics, new StringBuffer().append("$ ").append(Integer.toString(totalScore - spentScore)).toString(), halfWidth, screenHeight - (h >> 1), 3);
        }
    }

    // ================================================================
    // showNotify / hideNotify
    // ================================================================
    public final void showNotify() { super.showNotify(); }
    public final void hideNotify() { super.hideNotify(); }

    // ================================================================
    // keyPressed / keyReleased
    // ================================================================
    protected final void keyPressed(int keyCode) {
        // While the prize screen is up, any real key only closes it; finishLevel is polling
        // prizeScreenOpen to go on.
        if (prizeScreenOpen) {
            if (keyCode != 0) prizeScreenOpen = false;
            return;
        }
        // Sound prompt
        if (waitingForKey && keyCode != 0) {
            // One group turns effects off and the other on, and keyCode is zeroed so the choice is
            // not also stored as a gameplay key.
            switch (keyCode) {
                case -7: case -4: case KEY_NUM6:
                    sfxEnabled = false;
                    waitingForKey = false; keyCode = 0; break;
                case -6: case -5: case -3: case KEY_NUM4:
                    sfxEnabled = true;
                    waitingForKey = false; keyCode = 0; break;
            }
        }
        // Scrolling text and the menus take keys directly; only gameplay keys reach lastKey.
        if (gameState == 6)        { MenuScreen.onKey(keyCode);   return; }
        if (titleMenuActive || pauseMenuActive) { MenuScreen.setKey(keyCode);  return; }
        // lastKey stays set while the key is held, so steering repeats every frame until release.
        lastKey = keyCode;
        keyConsumed = false;
    }

    protected final void keyReleased(int keyCode) {
        if (titleMenuActive || pauseMenuActive) { MenuScreen.consumeKey(); return; }
        // A key handleInput already saw is cleared now; otherwise it survives one more frame.
        if (keyConsumed) lastKey = 0;
        else             keyReleasedFlag = true;
    }

    // ================================================================
    // handleInput() - gameplay key dispatcher
    // ================================================================
    private static void handleInput() {
        // player controls are active only in control mode 1
        boolean controllable = getUserTeam().controlMode == 1;
        // Steering input and mode are reset every frame, so they stay active only while a key is
        // held and handleInput applies it again.
        if (controllable) { getUserTeam().setSteerInputTo(0); getUserTeam().setThrottleModeTo(1); }
        // Marks the current key as seen, for keyReleased.
        keyConsumed = true;
        switch (lastKey) {
            case -7: case KEY_POUND: { // right soft key / #  -> leave the race into a menu
                menuMode = 0;
                // Clearing running ends the frame, and run() then opens the chosen menu.
                if (returnToTitle) { titleMenuActive = true; running = false; }
                else               { pauseMenuActive = true; running = false; }
                lastKey = 0; return;
            }
            // These keys are cleared with no effect, so they do nothing during a race.
            case -6: case -5: case KEY_NUM5:
                lastKey = 0;
                break;
            // Steering keys return without clearing lastKey, so holding one keeps turning.
            case -4: case KEY_NUM6:
                if (controllable) { getUserTeam().setSteerInputTo(2); return; }
                break;
            case -3: case KEY_NUM4:
                if (controllable) { getUserTeam().setSteerInputTo(-2); return; }
                break;
            case -2: case KEY_NUM8:
                if (controllable) { getUserTeam().setThrottleModeTo(2); return; }
                break;
            // These keys return with no effect, leaving lastKey as it is.
            case -1: case KEY_NUM2:
                return;
            case KEY_STAR:
                return;
            case KEY_NUM0:
                return;
            // KEY_NUM1 and KEY_NUM3 fire one action each and clear lastKey, so holding them fires
            // only once.
            case KEY_NUM1:
                if (controllable) getUserTeam().setAction(1);
                lastKey = 0; return;
            case KEY_NUM3:
                if (controllable) getUserTeam().setAction(2);
                lastKey = 0; return;
            case KEY_NUM7:
                return;
            case KEY_NUM9:
                return;
        }
    }

    // ================================================================
    // drawGame() - main gameplay renderer
    // ================================================================
    private static void drawGame(Graphics graphics) {
        // The world is drawn in camera space first, then the HUD and overlays in screen space on
        // top.
        renderScene(graphics, viewX, viewY);
        drawHud(graphics);
        drawPrizeScreen(graphics);
        drawCountdown(graphics);
    }

    /**
     * Prize screen shown while prizeScreenOpen is set; the user's startSlot is the finishing place, 0 for
     * first.
     */
    private static void drawPrizeScreen(Graphics graphics) {
        if (!prizeScreenOpen) return;
        int place = getUserCar().startSlot;
        int iconId = place + 169;
        int lineH = MenuScreen.fonts[0].getLineHeight();
        if (bgMidImage != null) {
            graphics.drawImage(bgMidImage, halfWidth, halfHeight, 3);
        } else {
            graphics.setColor(0xfcde9e);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, halfHeight - (bgHeight >> 1), screenWidth, bgHeight);
        }
        // Winning the last track, index 8, shows tile 173 and a message instead of the prize.
        if (currentLevel+1 >= 9 && place == 0) {
            drawTile(graphics, 173, halfWidth - (frameWidth[173] >> 1), halfHeight - (frameHeight[173] >> 1) - (lineH >> 1), false);
            MenuScreen.fonts[0].drawString(graphics, texts[5][2], halfWidth, halfHeight + (frameHeight[173] >> 1) - (lineH >> 1), 17);
        } else {
            MenuScreen.fonts[0].drawString(graphics, texts[4][21], halfWidth, halfHeight, 33);
            drawTile(graphics, iconId, halfWidth - (frameWidth[iconId] >> 1), halfHeight - frameHeight[iconId] - lineH, false);
            MenuScreen.fonts[0].drawString(graphics, texts[4][22], halfWidth, halfHeight + lineH, 17);
            // Shown amount is what finishLevel paid: levelPrize plus levelBonus; second place on
            // level index 2 with 150 bonus shows 1000 + 200 + 150 = 1350.
            MenuScreen.fonts[0].drawString(graphics, new StringBuffer().append("$").append(Integer.toString(levelPrize(place) + levelBonus)).toString(), halfWidth, halfHeight + (lineH << 1), 17);
        }
    }

    // ================================================================
    // updateGame() - one gameplay frame
    // ================================================================
    private static void updateGame() {
        // updateRace also moves the units and camera every frame, and tickCountdown runs the countdown
        // timer.
        updateRace();
        tickCountdown();
    }

    // ================================================================
    // loadLevel() - gameState is set to 3 first so the progress bar is drawn
    // ================================================================
    private final void loadLevel() {
        gameState = 3;                              // progress bar visible

        // The bar sits one eighth of the screen height above the bottom and is 20 pixels narrower
        // than the screen; the progress has 11 steps.
        int barY = screenHeight - (screenHeight >> 3);
        int barWidth = screenWidth - 20;
        splashImage = null;
        try { splashImage = Image.createImage("/splash.png"); } catch (Exception ex) { }
        try { loadingBarImage = Image.createImage("/ld.png"); loadingBarWidth = loadingBarImage.getWidth(); loadingBarHeight = loadingBarImage.getHeight(); } catch (Exception ex) { }
        MenuScreen.startProgress(11, 0, 10, barY, barWidth, 10, splashImage, texts[0][6]);

        levelBonus = 0;
        MenuScreen.advanceProgress(1);
        // Map tile atlases must be loaded before drawWorld first runs.
        loadMapTileImages();                 // map tile images
        MenuScreen.advanceProgress(1);
        // Replaces the menu sprite set with the gameplay set.
        loadSprites(false);
        // scaleStageRects changes the static table in place, so it runs only on the first load; a
        // second pass would scale it twice.
        if (!stagesScaled) {
            stagesScaled = true;
            scaleStageRects();
        }
        MenuScreen.advanceProgress(1);
        // Ground brushes must be loaded before loadLevelData, whose buildTiles stamps them into
        // the map.
        loadGroundTiles();
        MenuScreen.advanceProgress(1);
        loadLevelData(currentLevel);        // level file, tile map, checkpoint map, paths
        MenuScreen.advanceProgress(1);
        // Teams and their cars must exist before resetTeams places them and before the camera
        // follows the user's car.
        setupTeams(userCarType);
        MenuScreen.advanceProgress(1);
        // Needs levelTileData for the start grid and currentLevel for the unit spawns.
        loadAllData();
        MenuScreen.advanceProgress(1);
        // Places the cars and sets phase 0, which starts the countdown on the first gameplay
        // frame.
        resetTeams();
        MenuScreen.advanceProgress(1);
        try { hudImage = Image.createImage("/hud.png"); } catch (Exception ex) { }
        MenuScreen.advanceProgress(1);
        // Snapping avoids easing in from the previous view on the first frame.
        followPlayer(true);                 // camera snaps to player
        MenuScreen.advanceProgress(1);
        MenuScreen.saveState((byte) 3);
        MenuScreen.advanceProgress(1);
        MenuScreen.stopProgress();
        gameState = 2;                      // enter gameplay
    }

    // ================================================================
    // loadGroundTiles() - gr.png  -> short[strips][30]  (6 cols x 5 rows)
    // ================================================================
    private static void loadGroundTiles() {
        // Example: a 125 byte file gives two strips, and the last 5 bytes are ignored.
        byte[] raw = MenuScreen.loadResource("/gr.png", 0, -1);
        int stripCount = raw.length / 60;   // each strip = 6*5*2 bytes = 60
        groundTiles = new short[stripCount][30];
        int pos = 0;
        for (int s = 0; s < stripCount; s++) {
            for (int t = 0; t < 30; t++) {
                // Each tile id is a big-endian 16-bit value, high byte first.
                groundTiles[s][t] = (short)(((raw[pos] & 0xFF) << 8) + (raw[pos + 1] & 0xFF));
                pos += 2;
            }
        }
    }

    // ================================================================
    // countLevels() - scan l0.png..lN.png for runs of three zero bytes
    // header[3]: [0]=data offset, [1]=object row count, [2]=decor row count
    // ================================================================
    private static void countLevels() {
        // Scanning starts at byte 12, after four 3-byte rows.
        byte[] data = MenuScreen.loadResource("/l0.png", 0, 0);
        int pos = 12;
        int delimiterCount = 0;
        levelHeaders = new int[25][];
        levelCount = 0;
        try {
            for (;;) {
                // Three zero bytes mark a delimiter; pos += 2 here plus the pos++ below steps over
                // all three.
                if (data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 0) {
                    delimiterCount++;
                    pos += 2;
                    if (delimiterCount == 1) {
                        // first delimiter: end of object data
                        levelHeaders[levelCount] = new int[3];
                        levelHeaders[levelCount][0] = 0;               // data start
                        // Example: a delimiter starting at byte 30 leaves pos at 32, so the object
                        // count is (32 - 11) / 3 = 7.
                        levelHeaders[levelCount][1] = (pos - 11) / 3;  // object count
                    } else if (delimiterCount == 2) {
                        // second delimiter: decor count
                        levelHeaders[levelCount][2] = (pos - 11 - 3 - levelHeaders[levelCount][1] * 3) / 3;
                    }
                }
                pos++;
                // After the second delimiter the level is complete and the next file is opened.
                // Example for the decor count: 7 objects and a second delimiter at byte 90 give
                // (92 - 14 - 21) / 3 = 19. Scanning stops when the next file is missing, or when
                // the index runs past a file's end, which the catch absorbs.
                if (delimiterCount == 2) {
                    ++levelCount;
                    delimiterCount = 0;
                    data = MenuScreen.loadResource(new StringBuffer().append("/l").append(levelCount).append(".png").toString(), 0, 0);
                    if (data == null) break;
                    pos = 12;
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {}
    }

    // ================================================================
    // loadLevelData(level) - read the level file into levelTileData[channel][row]
    // 3 channels per row; row 0 holds the map size (columns, rows)
    // ================================================================
    private void loadLevelData(int level) {
        // Example: 7 objects and 20 decor rows give 4 + 7 + 20 = 31 rows, 93 bytes.
        int dataOffset = levelHeaders[level][0];
        objectCount = levelHeaders[level][1];
        decorCount = levelHeaders[level][2];
        dataRowCount = 4 + objectCount + decorCount;

        byte[] raw = MenuScreen.loadResource(new StringBuffer().append("/l").append(level).append(".png").toString(), dataOffset, dataRowCount * 3);
        levelTileData = new byte[3][dataRowCount];
        int pos = 0;
        // unpack bytes into [channel][row]
        for (int row = 0; row < dataRowCount; ++row) {
            for (int ch = 0; ch < 3; ++ch) {
                levelTileData[ch][row] = 0;
                // Stored back into a byte, so readers mask with 0xFF where they need 0 to 255, as
                // the map size below does.
                levelTileData[ch][row] += MenuScreen.unsignedByte(raw[pos++]);
            }
        }
        mapColumns = levelTileData[0][0] & 0xFF;
        mapRows = levelTileData[1][0] & 0xFF;
        // Objects, tiles, checkpoints and paths each read only levelTileData, the map size or
        // currentLevel; tiles and checkpoints need the map size set just above.
        buildObjects();
        buildTiles();
        buildCheckpointMap();
        buildPaths();
    }

    // ================================================================
    // buildObjects() - map objects from row 7 on
    // mapObjects[i] = {typeId, worldX, worldY}  (scaled by tileScale)
    // ================================================================
    private static void buildObjects() {
        // Only rows 7 onwards are objects, so objectCount - 4 entries are built: objectCount 7
        // gives rows 7 to 9.
        if (levelTileData == null) return;
        int count;
        mapObjects = new int[count = objectCount - 4][3];
        for (int i = 0; i < count; i++) {
            mapObjects[i][0] = levelTileData[2][i + 7] & 0xFF;
            mapObjects[i][1] = levelTileData[0][i + 7];
            mapObjects[i][2] = levelTileData[1][i + 7];
            // Cell coordinates times tileScale give pixels.
            mapObjects[i][1] *= tileScale;
            mapObjects[i][2] *= tileScale;
        }
    }

    // ================================================================
    // buildTiles() - replay ground-tile brushes onto tileMap[row][col]
    // Each brush: col=levelTileData[0], row=levelTileData[1], strip=levelTileData[2]
    // Paints 5 rows x 6 cols from groundTiles[strip-1][...] where 0 = transparent
    // ================================================================
    private static void buildTiles() {
        // Any exception ends the remaining brushes but keeps what was already painted.
        try {
            tileMap = new short[mapRows][mapColumns];
            // Brushes run in file order, so a later brush overwrites earlier cells, while a 0 in
            // the source leaves the cell as it was.
            for (int i = 4 + objectCount; i < dataRowCount; i++) {
                int col = MenuScreen.unsignedByte(levelTileData[0][i]);
                int row = MenuScreen.unsignedByte(levelTileData[1][i]);
                int strip = MenuScreen.unsignedByte(levelTileData[2][i]);
                int l = 0; // source flat offset
                // Example: a brush at column 10, row 4 with strip 3 writes rows 4 to 8 and columns
                // 10 to 15 from groundTiles[2], at source index dr * 6 + dc; cells outside the map
                // are skipped.
                for (int dr = 0; dr < 5; dr++) {
                    if (row + dr < mapRows && row + dr >= 0) {
                        for (int dc = 0; dc < 6; dc++) {
                            if (col + dc < mapColumns && col + dc >= 0) {
                                if (groundTiles[strip - 1][l + dc] != 0)
                                    tileMap[row + dr][col + dc] = groundTiles[strip - 1][l + dc];
                            }
                        }
                    }
                    l += 6;
                }
            }
        } catch (Exception ex) { }
    }

    // ================================================================
    // buildCheckpointMap() - chk*.png -> checkpointMap  (group index per cell)
    // ================================================================
    private static void buildCheckpointMap() {
        // After any exception the map keeps the cells set so far, and every other cell is 0.
        try {
            checkpointMap = new byte[mapRows][mapColumns];
            byte[] raw = MenuScreen.loadResource(new StringBuffer().append("/chk").append(currentLevel).append(".png").toString(), 0, -1);
            byte[][] cellList = new byte[raw.length >> 1][2];
            int n = cellList.length;
            for (int i = 0; i < n; i++) {
                cellList[i][0] = raw[i << 1];
                cellList[i][1] = raw[(i << 1) + 1];
            }
            checkCellCount = 0;
            checkGroupCount = 1; // current group index (starts at 1)
            // Example: pairs (3,4), (5,4), (-1,x), (7,8) put group 1 in cells (3,4) and (5,4) and
            // group 2 in (7,8); the second byte of a separator pair is ignored.
            for (int i = 0; i < n; i++) {
                if (cellList[i][0] == -1) {
                    // x = -1 separates groups
                    checkGroupCount++;
                } else {
                    byte col = cellList[i][0];
                    byte row = cellList[i][1];
                    checkCellCount++;
                    // The map is indexed [row][column], so the pair's second byte picks the row.
                    checkpointMap[row][col] = (byte) checkGroupCount;
                }
            }
        } catch (Exception ex) { }
    }

    // ================================================================
    // buildPaths() - pth*.png -> path waypoint lists  pathXs[section][point], pathYs[],
    // pathLengths[section]. Section separator = -1 in x channel.
    // ================================================================
    private static void buildPaths() {
        // Same two-byte pair format as the chk files; there is one more path than there are
        // separators.
        try {
            byte[] raw = MenuScreen.loadResource(new StringBuffer().append("/pth").append(currentLevel).append(".png").toString(), 0, -1);
            byte[][] cellList = new byte[raw.length >> 1][2];
            int n = cellList.length;
            for (int i = 0; i < n; i++) {
                cellList[i][0] = raw[i << 1];
                cellList[i][1] = raw[(i << 1) + 1];
            }
            int sectionCount = 0;
            for (int i = 0; i < n; i++) {
                if (cellList[i][0] == -1) ++sectionCount;
            }
            pathCount = sectionCount + 1;
            pathLengths = new int[pathCount];
            pathXs = new int[pathCount][];
            pathYs = new int[pathCount][];
            int section = 0;
            int len = 0;
            int sectionIdx = 0;
            // section and sectionIdx always advance together, so both name the path being filled.
            for (int i = 0; i < n; i++) {
                if (cellList[i][0] == -1) {
                    // end of section: trim arrays
                    pathLengths[section] = len;
                    int[] trimX = new int[len];
                    System.arraycopy(pathXs[section], 0, trimX, 0, trimX.length);
                    pathXs[section] = trimX;
                    int[] trimY = new int[len];
                    System.arraycopy(pathYs[section], 0, trimY, 0, trimY.length);
                    pathYs[section] = trimY;
                    ++section;
                    len = 0;
                    sectionIdx++;
                } else {
                    if (pathXs[sectionIdx] == null) {
                        // Buffers hold every pair in the file, the most one path can have, and
                        // are trimmed to the real length at each separator and after the loop.
                        pathXs[sectionIdx] = new int[n];  // initial capacity
                        pathYs[sectionIdx] = new int[n];
                    }
                    // cell coordinates shift left 4 then scale by tileScale
                    pathXs[sectionIdx][len] = cellList[i][0];
                    // Cell to world units is cell * 16 * tileScale: cell 5 with 16 pixel tiles is
                    // 1280, pixel 80.
                    pathXs[sectionIdx][len] <<= 4;
                    pathXs[sectionIdx][len] *= tileScale;
                    pathYs[sectionIdx][len] = cellList[i][1];
                    pathYs[sectionIdx][len] <<= 4;
                    pathYs[sectionIdx][len] *= tileScale;
                    len++;
                }
            }
            // close last section
            pathLengths[section] = len;
            // The last path has no trailing separator, so it is closed here.
            int[] finalX = new int[len];
            System.arraycopy(pathXs[section], 0, finalX, 0, finalX.length);
            pathXs[section] = finalX;
            int[] finalY = new int[len];
            System.arraycopy(pathYs[section], 0, finalY, 0, finalY.length);
            pathYs[section] = finalY;
        } catch (Exception ex) { }
    }

    /**
     * paint sees gameState 8 only during this repaint, so the loading footer shows once and the
     * current state carries on.
     */
    private static void showLoadingScreen() {
        savedGameState = gameState;
        gameState = 8;
        MainMidlet.game.repaintNow();
        gameState = savedGameState;
    }

    // ================================================================
    // runTitleMenu() - blocking menu loop
    // ================================================================
    private void runTitleMenu() {
        titleMenuActive = true;
        // Starts menu music when effects are on; isFirstPass is cleared afterwards, so later
        // player creation shows the loading footer.
        playTrack(menuTrack, true);
        isFirstPass = false;

        // Each background image is optional; a failed load leaves null and the painters fall back
        // to fills or skip it.
        try { splashImage = Image.createImage("/fon.png"); } catch (Exception ex) { }
        try { bgMidImage = Image.createImage("/fon2.png"); bgHeight = bgMidImage.getHeight(); } catch (Exception ex) { }
        try { bgTopImage = Image.createImage("/fon3.png"); } catch (Exception ex) { }
        try { bgBottomImage = Image.createImage("/fon4.png"); } catch (Exception ex) { }
        try { pointerImage    = Image.createImage("/p.png");
              pointerImageAlt = Image.createImage("/p2.png"); } catch (Exception ex) { }

        // Index 2 of these rows holds the toggle choice: 0 when the sound is on, 1 when it is off.
        titleMenuData[5][2] = pauseMenuData[1][2] = (byte) (sfxEnabled   ? 0 : 1);
        titleMenuData[6][2] = (byte) (vibrationEnabled ? 0 : 1);

        // add the "Continue" entry if a saved race exists
        if (MenuScreen.recordStoreExists("HT_HR_con")) {
            int[] excluded = { -1 };
            // insertOption returns the same array when 7 is already listed, so reopening the menu
            // does not add it twice.
            titleMenuData[0] = insertOption(titleMenuData[0], 7, excluded);
        }


        // An item is 1.75 line heights tall, e.g. 16 pixel lines give 32 - 4 = 28, unless the
        // pointer image's height overrides it.
        int itemH = (MenuScreen.fonts[0].getLineHeight() << 1) - (MenuScreen.fonts[0].getLineHeight() >> 2);
        if (pointerImage != null) itemH = pointerImage.getHeight();
        int menuW = halfWidth;
        int menuH = screenHeight - MenuScreen.fonts[0].getLineHeight();
        int menuX = halfWidth - (menuW >> 1);
        int menuY = 3;
        // The header image pushes the menu down and shortens it by its own height.
        if (bgTopImage != null) {
            menuH -= bgTopImage.getHeight();
            menuY  = 3 + bgTopImage.getHeight();
        }

        int startOffset = 0;
        // With menuMode 1, as finishLevel leaves it, the menu opens at offset 14 instead of 0.
        if (menuMode == 1) startOffset = 14;
        MenuScreen.openMenu(titleMenuData, texts[1], menuX, menuY, menuW, menuH, itemH, 2, splashImage, false, startOffset);

        while (titleMenuActive) {
            switch (MenuScreen.runMenu()) {
                case 2:                            // start game
                    // Same lock test as drawTrackChoice; a locked track just keeps the menu loop
                    // running.
                    if (currentLevel >= unlockedLevel && !bonusUnlocked) break;  // track still locked
                    showLoadingScreen();
                    loadLevel();
                    titleMenuActive = false;
                    // running is set only after loadLevel returns, so run() enters the gameplay
                    // loop with a fully built level.
                    running = true;
                    break;

                case 8:                            // help
                    gameState = 6;
                    // The text area sits between the side edge strips of tile 162 and below the
                    // header image.
                    MenuScreen.showText("/h.png",
                        frameWidth[162], bgTopImage.getHeight(),
                        screenWidth - (frameWidth[162] << 1),
                        screenHeight - bgTopImage.getHeight(), true, false);
                    MenuScreen.runScrollLoop();
                    MenuScreen.clearUnlocks();
                    gameState = 1;
                    break;

                case 9:                            // credits
                    gameState = 6;
                    MenuScreen.showText("/cr.png",
                        frameWidth[162], bgTopImage.getHeight(),
                        screenWidth - (frameWidth[162] << 1),
                        screenHeight - bgTopImage.getHeight(), true, false);
                    MenuScreen.runScrollLoop();
                    // Unlock flags the credits screen gathered become the game's unlock flags
                    // before MenuScreen clears its own.
                    bonusUnlocked  = MenuScreen.unlockedFlags[0];
                    secretUnlocked = MenuScreen.unlockedFlags[1];
                    MenuScreen.clearUnlocks();
                    gameState = 1;
                    break;

                // Any other result ends the program once the outer loop sees exitRequested.
                default:           // exit
                    running = false;
                    titleMenuActive = false;
                    exitRequested = true;
                    break;
            }
        }

        // stopSounds calls MidiPlayer.stopAll, so menu sound stops when the menu closes.
        MenuScreen.clearMenu();
        stopSounds();
    }

    // ================================================================
    // insertOption() - inserts 'value' into the menu data right after the last
    // listed entry (or at position 4); returns the array unchanged if present
    // ================================================================
    private static byte[] insertOption(byte[] menuData, int value, int[] exclusions) {
        // Example: {a, b, 3, c, 10, 11, 12} with value 7 and exclusions {-1} becomes {a, b, 4, c,
        // 7, 10, 11, 12}; index 2 is incremented as the entry count.
        for (int i = 4; i < menuData.length; i++)
            if (menuData[i] == value) return menuData;  // already there

        int pos = 4; // default: insert at position 4 (after header)
        // With real exclusions, the value goes right after the last position holding any excluded
        // value.
        if (exclusions[0] != -1) {
            for (int e = 0; e < exclusions.length; e++)
                for (int j = 4; j < menuData.length; j++)
                    if (menuData[j] == exclusions[e] && pos < j + 1)
                        pos = j + 1;
        }
        byte[] result = new byte[menuData.length + 1];
        System.arraycopy(menuData, 0, result, 0, pos);
        result[2]++;
        result[pos] = (byte) value;
        System.arraycopy(menuData, pos, result, pos + 1, menuData.length - pos);
        return result;
    }

    // ================================================================
    // runPauseMenu() - in-game pause menu (blocking)
    // ================================================================
    private void runPauseMenu() {
        pauseMenuActive = true;
        boolean keepRunning;
        playTrack(menuTrack, true);

        int itemH = (MenuScreen.fonts[0].getLineHeight() << 1) - (MenuScreen.fonts[0].getLineHeight() >> 2);
        if (pointerImage != null) itemH = pointerImage.getHeight();
        int menuW = halfWidth;
        int menuH = screenHeight >> 1;
        int menuX = halfWidth - (menuW >> 1);
        int menuY = halfHeight - (menuH >> 1);
        // Opened with no background image, so it draws over the frozen race frame.
        MenuScreen.openMenu(pauseMenuData, texts[2], menuX, menuY, menuW, menuH, itemH, 2, null, true, 0);

        keepRunning = true;
        while (keepRunning) {
            switch (MenuScreen.runMenu()) {
                // Both leaving choices clear upgrade slots 4 and 5 and save before leaving the
                // race.
                case 5:                        // exit game
                    savedGameState = gameState;
                    gameState = 8;
                    MainMidlet.game.repaintNow();
                    gameState = savedGameState;
                    resetUpgrades();
                    MenuScreen.saveState((byte)3);
                    running = false;
                    exitRequested = true;
                    keepRunning = false;
                    break;
                case 4:                        // back to title
                    savedGameState = gameState;
                    gameState = 8;
                    MainMidlet.game.repaintNow();
                    gameState = savedGameState;
                    resetUpgrades();
                    MenuScreen.saveState((byte)3);
                    titleMenuActive = true;
                    running = false;
                    keepRunning = false;
                    break;
                // Restart rebuilds the whole level, teams and cars included.
                case 3:                        // restart level
                    savedGameState = gameState;
                    gameState = 8;
                    MainMidlet.game.repaintNow();
                    gameState = savedGameState;
                    loadLevel();
                    running = true;
                    keepRunning = false;
                    break;
                default:                       // resume
                    running = true;
                    keepRunning = false;
            }
        }
        MenuScreen.clearMenu();
        stopSounds();
        pauseMenuActive = false;
        // Clears the key that closed the menu so it does not act on the next race frame.
        lastKey = 0;
    }

    // ================================================================
    // resetUpgrades() - zero upgrade slots 4 and up
    // ================================================================
    private static void resetUpgrades() {
        // Slots 4 and 5 have a maximum of 3; slots 0 to 3 are kept.
        for (int i = 4; i < upgradeLevels.length; i++) upgradeLevels[i] = 0;
    }

    // ================================================================
    // growUnitArray(old, newSize) - copies a Car array into one of the given size
    // ================================================================
    private static Car[] growUnitArray(Car[] old, int size) {
        // Copies min(old length, size) entries, so a smaller size drops the tail.
        Car[] arr = new Car[size];
        System.arraycopy(old, 0, arr, 0, Math.min(old.length, size));
        return arr;
    }

    // ================================================================
    // drawImageRegion - Graphics.drawRegion with all fields
    // ================================================================
    private static void drawImageRegion(Graphics g, Image image, int sx, int sy,
            int srcW, int srcH, int transform, int destX, int destY, int anchor) {
        // Anchor and transform follow Graphics and Sprite constants; drawSprite always passes
        // TOP | LEFT.
        g.drawRegion(image, sx, sy, srcW, srcH, transform, destX, destY, anchor);
    }

    // ================================================================
    // fillColorRect(g, x, y, w, h, color)
    // ================================================================
    public static final void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    // ================================================================
    // Fixed-point (8-bit) integer maths
    // ================================================================
    public static final int mulFixed(int a, int b) {
        // 8.8 fixed point with 256 as 1.0: mulFixed(384, 512) = 768, i.e. 1.5 * 2 = 3; the long
        // product keeps the intermediate from overflowing int.
        return (int)((long) a * b >> 8);
    }

    public static final int squareFixed(int a) {
        // Example: squareFixed(416) = 173056 >> 8 = 676, i.e. 1.625 squared is about 2.64.
        return (int)((long) a * a >> 8);
    }

    public static final int divFixed(int a, int b) {
        // divFixed(256, 512) = 128, i.e. 0.5; b = 0 throws ArithmeticException.
        return (int)(((long) a << 8) / b);
    }

    /**
     * Newton iteration for the square root of an 8.8 value, stopping once two estimates are within
     * 16: n = 1024 (4.0) goes 640, 524, 512 and returns 512 (2.0).
     */
    private static int sqrtFixed(int n) {
        int i, j = n;
        do {
            i = j;
            // + binds before >>, so this is (i + n * 256 / i) halved.
            j = (int)(i + ((long) n << 8) / i >> 1);
        } while (j - i > 16 || j - i < -16);
        return j;
    }

    public static final boolean nearlyEqual(int a, int b) {
        // Within 16 is within 1/16 of 1.0 in 8.8 terms.
        return a - b >= -16 && a - b <= 16;
    }

    // trig using the 65-entry quarter-sine table (sineTable); a quarter turn = 23040 units
    public static final int sinFixed(int bamAngle) {
        // Example: 23040 gives index 64 and 256 (1.0); 46080 gives 128 and 0; a negative angle
        // wraps, so -23040 gives index 192 and -256.
        int quarterIndex = wrapIndex(64 * bamAngle / 23040, 0, 256);
        if (quarterIndex <= 64) return sineTable[quarterIndex];
        if (quarterIndex <= 128) return sineTable[128 - quarterIndex];
        if (quarterIndex <= 192) return -sineTable[quarterIndex - 128];
        return -sineTable[256 - quarterIndex];
    }

    public static final int cosFixed(int bamAngle) {
        return sinFixed(bamAngle + 23040);     // cos = sin(angle + 90 degs)
    }

    /**
     * Returns (64 - index) * 360 for v >= 0 and (64 + index) * 360 for v < 0, where index is the
     * first table entry reaching |v|: v = 0 gives 23040, v = 256 gives 0, v = -256 gives 46080.
     */
    private static int asinFixed(int v) {
        boolean negative = v < 0;
        v = Math.abs(clampInt(v, -256, 256));
        int index;
        for (index = 0; sineTable[index] < v; index++);
        // 64 * (64 + index) / 64 is exact in integers, so this is (64 + index) * 360.
        if (negative) return 64 * (64 + index) / 64 * 360;
        return 64 * (64 - index) / 64 * 360;
    }

    private static int signedAsin(int sign, int value) {
        // angle of 'value', negated when 'sign' is negative
        return sign >= 0 ? asinFixed(value) : -asinFixed(value);
    }

    // ================================================================
    // Sprite / frame helpers
    // ================================================================
    public static final int getSpriteFrameStart(int row, int frame) {
        // Returns the even element of pair number frame in the given row.
        return spriteFrameTable[row][frame << 1];
    }

    public static final int getSpriteFrameIndex(int row, int animId, int subframe) {
        // The odd element of pair animId is a base into animFrameTable; in row 1, pair 3 is (2,
        // 6), so subframes 0 and 1 read entries 6 and 7.
        return animFrameTable[row][spriteFrameTable[row][(animId << 1) + 1] + subframe];
    }

    /**
     * Returns the first sprite index of the animation for the given slot, or -1.
     */
    public static int getAnimOffset(int slot) {
        // drawSprite adds the frame number to this base to reach the sprite index; unknown slots
        // give -1.
        switch (slot) {
            case 5:  return 0x25;
            case 6:  return 0x2d;
            case 7:  return 0x35;
            case 8:  return 0x3d;
            case 9:  return 0x45;
            case 10: return 0x5a;
            case 11: return 0x7a;
            case 12: return 0x7d;
            default: return -1;
        }
    }

    // ================================================================
    // Sprite rendering
    // ================================================================

    /**
     * X offset of a sprite frame after applying the given drawRegion transform.
     */
    private static int getFrameOffsetX(int spriteIndex, int transform) {
        // Adjusts the frame's x offset for the Sprite transform code: 2 and 3 (TRANS_MIRROR,
        // TRANS_ROT180) measure from the right using anchorX, 5 and 7 use anchorY and the height,
        // 4 and 6 take offsetY. Example for 2: anchorX 10, width 16, offsetX -3 gives -(10 - 16 -
        // 3) = 9.
        short origX  = offsetX[spriteIndex];
        short origY  = offsetY[spriteIndex];
        short w      = frameWidth[spriteIndex];
        short h      = frameHeight[spriteIndex];
        switch (transform) {
            case 2:
            case 3:
                return -(anchorX[spriteIndex] - w + origX);
            case 4:
            case 6:
                return origY;
            case 5:
            case 7:
                return -(anchorY[spriteIndex] - h + origY);
            default:
                return origX;
        }
    }

    /**
     * Y offset of a sprite frame after applying the given drawRegion transform.
     */
    private static int getFrameOffsetY(int spriteIndex, int transform) {
        // Counterpart of getFrameOffsetX for y: 1 and 3 measure from the bottom using anchorY, 6
        // and 7 use anchorX and the width, 4 and 5 take offsetX.
        short origX  = offsetX[spriteIndex];
        short origY  = offsetY[spriteIndex];
        short w      = frameWidth[spriteIndex];
        short h      = frameHeight[spriteIndex];
        switch (transform) {
            case 1:
            case 3:
                return -(anchorY[spriteIndex] - h + origY);
            case 4:
            case 5:
                return origX;
            case 6:
            case 7:
                return -(anchorX[spriteIndex] - w + origX);
            default:
                return origY;
        }
    }

    /**
     * Draw a sprite frame at (x,y) with the given transform.
     */
    public static final void drawSprite(int spriteBase, Graphics g, int frame, int x, int y, int transform) {
        // Subtracting the transformed offset keeps (x, y) as the same anchor point of the sprite
        // whichever transform is drawn.
        int spriteIndex = spriteBase + frame;
        int drawX = x - getFrameOffsetX(spriteIndex, transform);
        int drawY = y - getFrameOffsetY(spriteIndex, transform);
        drawImageRegion(g, spriteImages[imageIndex[spriteIndex]],
            srcX[spriteIndex], srcY[spriteIndex],
            frameWidth[spriteIndex], frameHeight[spriteIndex],
            transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the label, then total 5x5 squares 8 pixels apart, the first filled ones red and the
     * rest black; with x 10, rightEdge 100 and total 5 the squares start at 10 + 100 - 40 = 70.
     */
    private static void drawLabeledText(Graphics g, String text, int filled, int total, int x, int y, int rightEdge) {
        MenuScreen.fonts[0].drawString(g, text, x, y, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Squares are centred vertically on the text line.
        int iconY = y + (MenuScreen.fonts[0].getLineHeight() - 5 >> 1);
        int iconX = x + (rightEdge - (total << 3));
        for (int i = 0; i < total; i++) {
            if (i < filled) fillColorRect(g, iconX, iconY, 5, 5, 0xff0000);
            else            fillColorRect(g, iconX, iconY, 5, 5, 0);
            iconX += 8;
        }
    }

    // ================================================================
    // drawCarChoice() - car choice screen
    // ================================================================
    private static void drawCarChoice(Graphics g) {
        // Car choice screen: title lines, the car tile for the current car type between the two
        // edge tiles 167 and 168, then one rated row per upgrade.
        int cx = halfWidth;
        int lh = MenuScreen.fonts[0].getLineHeight();
        int y  = lh << 1;
        if (bgMidImage != null)    g.drawImage(bgMidImage, cx, y, 17);
        if (bgBottomImage != null) g.drawImage(bgBottomImage, cx, y, 33);
        MenuScreen.fonts[1].drawString(g, texts[4][9], cx, y, 33);
        MenuScreen.fonts[1].drawString(g, texts[4][8], cx, y - lh, 33);
        MenuScreen.fonts[0].drawString(g, texts[4][13 + userCarType], cx, y + (lh >> 1), 17);
        // Half the space left in the middle panel below the two title lines, used to centre the
        // car tile in it.
        int mid = (bgHeight - (lh << 1)) >> 1;
        int cy  = y + ((lh << 1) + mid);
        drawTile(g, 2 + userCarType, cx, cy - (frameHeight[2 + userCarType] >> 1), false);
        drawTile(g, 167, 0, cy - (frameHeight[167] >> 1), false);
        drawTile(g, 168, screenWidth - frameWidth[168], cy - (frameHeight[167] >> 1), false);

        int by = cy + (bgHeight >> 1);
        int dy = by + ((screenHeight - lh - by - (lh << 2)) >> 1);
        int maxLabelW = 0;
        for (int i = upgradeNames.length; --i >= 0;)
            maxLabelW = Math.max(MenuScreen.fonts[0].getStringWidth(upgradeNames[i]), maxLabelW);
        // Width left after the widest label and three 8 pixel squares is split: a third goes
        // before the labels and two thirds come off the right edge.
        int slack = Math.max(screenWidth - maxLabelW - 24, 0);
        int labelX = slack / 3;
        int valueX = screenWidth - 2 * slack / 3;
        for (int i = 0; i < upgradeNames.length; i++) {
            // A rating of 2 is drawn in a highlight colour and shown as 3 of 3 filled squares.
            g.setColor(carRatings[userCarType][i << 1] != 2 ? 0xffffff : 0xaaee33);
            drawLabeledText(g, texts[4][i], 1 + carRatings[userCarType][i << 1], 3, labelX, dy, valueX);
            dy += lh;
        }
    }

    // ================================================================
    // drawTextBox(g, text, x, y, anchor, bgColor) - HUD numeric strip
    // ================================================================
    private static void drawTextBox(Graphics g, String text, int x, int y, int anchor, int bgColor) {
        // The box is 2 pixels larger than the text, starts 1 pixel left of x and is centred
        // vertically on y.
        BitmapFont f = MenuScreen.fonts[0];
        int w = f.getStringWidth(text) + 2;
        int h = f.getLineHeight() + 2;
        g.setColor(bgColor);
        g.fillRect(x - 1, y - (h >> 1), w, h);
        f.drawString(g, text, x, y, anchor);
    }

    // ================================================================
    // drawHud() - bottom HUD bar: position, lap, and two item counters
    // ================================================================
    private static final void drawHud(Graphics g) {
        String lapLabel = texts[5][1];
        BitmapFont f = MenuScreen.fonts[0];
        int numW  = f.getStringWidth("0");
        int slashW = f.getStringWidth("0/0");
        // Total width of the four icon-and-number groups; the rest is split into five equal gaps,
        // e.g. 128 - 88 = 40 gives 8 pixels at each end and between groups.
        int progW = frameWidth[180] + 2 + numW
                  + (f.getStringWidth(lapLabel) + 2 + slashW)
                  + (frameWidth[75]  + 2 + numW)
                  + (frameWidth[77]  + 2 + numW);
        int spacing = (screenWidth - progW) / 5;
        int x = spacing;
        int y = screenHeight;
        // The row is centred on the HUD image when present; otherwise it sits on the bottom edge.
        if (hudImage != null) {
            g.drawImage(hudImage, halfWidth, screenHeight, 33);
            y -= hudImage.getHeight() >> 1;
        }

        // rank icon
        drawTile(g, 180, x, y - (frameHeight[180] >> 1), false);
        x += frameWidth[180] + 2;
        Car player = getUserCar();
        // The rank is startSlot, shown 1-based.
        drawTextBox(g, Integer.toString(getUnitRank(player) + 1), x, y, 6, 0xfccc7e);
        x += numW + spacing;
        f.drawString(g, lapLabel, x, y, 6);
        x += f.getStringWidth(lapLabel) + 2;
        StringBuffer lapStr = new StringBuffer();
        // The lap display stops at 3/3 even after the third lap counts.
        lapStr.append(Math.min(1 + player.lapCount, 3));
        lapStr.append("/");
        lapStr.append(3);
        drawTextBox(g, lapStr.toString(), x, y, 6, 0xfccc7e);
        x += slashW + spacing;

        // Icon 178 or 179 when the matching upgrade is 0, icon 75 or 77 otherwise; the spacing
        // always uses the widths of 75 and 77.
        if (player.upgrades[4] == 0)
            drawTile(g, 178, x, y - (frameHeight[178] >> 1), false);
        else
            drawTile(g, 75,  x, y - (frameHeight[75]  >> 1), false);
        x += frameWidth[75] + 2;
        drawTextBox(g, Integer.toString(player.missiles), x, y, 6, 0xfccc7e);
        x += numW + spacing;

        if (player.upgrades[5] == 0)
            drawTile(g, 179, x, y - (frameHeight[179] >> 1), false);
        else
            drawTile(g, 77,  x, y - (frameHeight[77]  >> 1), false);
        x += frameWidth[77] + 2;
        drawTextBox(g, Integer.toString(player.mines), x, y, 6, 0xfccc7e);
    }

    // ================================================================
    // drawTrackChoice() - track screen, with a lock over tracks not yet unlocked
    // ================================================================
    private static void drawTrackChoice(Graphics g) {
        int lh = MenuScreen.fonts[0].getLineHeight();
        int y = lh << 1;
        int minH = bgHeight + (lh << 1) + 1;
        // Centre of the track picture, placed a quarter of the way down the free space below the
        // titles and offset by half the panel height.
        int cy = y + ((screenHeight - frameHeight[163] - y - minH) >> 2) + (bgHeight >> 1);
        if (bgMidImage != null)    g.drawImage(bgMidImage, halfWidth, cy, 3);
        if (bgBottomImage != null) g.drawImage(bgBottomImage, halfWidth, y, 33);
        MenuScreen.fonts[1].drawString(g, texts[4][12], halfWidth, y, 33);
        MenuScreen.fonts[1].drawString(g, texts[4][11], halfWidth, y - lh, 33);
        // The track picture is sprite currentLevel + 18, with lock tile 17 drawn over it under the
        // same test runTitleMenu uses.
        drawTile(g, currentLevel + 18, halfWidth, cy, false);
        if (currentLevel >= unlockedLevel && !bonusUnlocked)
            drawTile(g, 17, halfWidth, cy, false);
        drawTile(g, 167, 0, cy - (frameHeight[167] >> 1), false);
        drawTile(g, 168, screenWidth - frameWidth[168], cy - (frameHeight[168] >> 1), false);
        int by = cy + (bgHeight >> 1);
        int dy = by + ((screenHeight - by - frameHeight[163]) >> 1);
        // The message depends on the group of three tracks: indices 0-2 show two lines, 3-5 and 6
        // onwards one each.
        if (currentLevel <= 2) {
            MenuScreen.fonts[0].drawString(g, texts[4][17], halfWidth, dy, 33);
            MenuScreen.fonts[0].drawString(g, texts[4][18], halfWidth, dy + lh + 1, 33);
        } else if (currentLevel <= 5) {
            MenuScreen.fonts[0].drawString(g, texts[4][19], halfWidth, dy, 33);
        } else {
            MenuScreen.fonts[0].drawString(g, texts[4][20], halfWidth, dy, 33);
        }
    }

    // ================================================================
    // drawShopItems() - upgrade shop
    // ================================================================
    private static void drawShopItems(Graphics g) {
        int lh = MenuScreen.fonts[0].getLineHeight();
        int maxLabelW = 0;
        int maxStarsW = 0;
        for (int i = 6; --i >= 0;) {
            maxLabelW = Math.max(MenuScreen.fonts[0].getStringWidth(texts[4][i]), maxLabelW);
            maxStarsW = Math.max(upgradeMaxLevels[i] << 3, maxStarsW);
        }
        // The free width beyond the widest label and the longest square row is split a third
        // before and two thirds after, as in drawCarChoice.
        int slack = Math.max(screenWidth - maxLabelW - maxStarsW, 0);
        int labelX = slack / 3;
        int valueX = screenWidth - 2 * slack / 3;
        int by = lh << 1;
        // Six upgrade rows plus one line fit above the bottom: starRowY = screenHeight - 7 * lh -
        // leading.
        int starRowY = screenHeight - lh - (lh * 6) - MenuScreen.fonts[0].leading;
        // - binds before >>, so this is (starRowY - by) / 2, used to place the upgrade tile midway
        // above the rows.
        int listY = starRowY - by >> 1;
        if (bgMidImage   != null) g.drawImage(bgMidImage,   halfWidth, starRowY - bgHeight, 17);
        if (bgBottomImage != null) g.drawImage(bgBottomImage, halfWidth, by, 33);
        MenuScreen.fonts[1].drawString(g, texts[4][10], halfWidth, by - (lh >> 1), 33);
        drawTile(g, 7 + selectedUpgrade, halfWidth, starRowY - listY, false);
        // When the level equals the cost list length the upgrade is at its maximum, and
        // texts[4][7] shows instead of a price.
        if (upgradeLevels[selectedUpgrade] < upgradeCosts[selectedUpgrade].length)
            MenuScreen.fonts[0].drawString(g,
                new StringBuffer().append(texts[4][6])
                    .append(Integer.toString(upgradeCosts[selectedUpgrade][upgradeLevels[selectedUpgrade]]))
                    .append("$").toString(),
                halfWidth, starRowY - lh, 33);
        else
            MenuScreen.fonts[0].drawString(g, texts[4][7], halfWidth, starRowY - lh, 33);
        int rowY = starRowY;
        for (int i = 0; i < 6; i++) {
            // The selected row gets a filled bar between the side edge strips and black text; the
            // others use white.
            if (i == selectedUpgrade) {
                g.setColor(0xfcde9e);
                g.fillRect(frameWidth[162], rowY, screenWidth - (frameWidth[162] << 1), lh);
            }
            g.setColor(i != selectedUpgrade ? 0xffffff : 0);
            drawLabeledText(g, texts[4][i], upgradeLevels[i], upgradeMaxLevels[i], labelX, rowY, valueX);
            rowY += lh;
        }
    }

    // ================================================================
    // drawWorld() - draws the tile map inside the current clip
    // ================================================================
    private static final void drawWorld(Graphics g) {
        // Clip values are in the camera space renderScene set, so clipX and clipY are the view's
        // pixel origin; width and height are taken as the full screen.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = screenWidth;
        int clipH = screenHeight;

        g.setColor(0xffffff);
        // White shows through wherever a cell has no drawable tile.
        g.fillRect(clipX, clipY, clipW, clipH);

        // tile-aligned visible region
        int startCol = MenuScreen.min(clipX / tileScale, 0);
        int endCol   = MenuScreen.max((clipX + clipW - 1) / tileScale, mapColumns - 1);
        int startRow = MenuScreen.min(clipY / tileScale, 0);
        int endRow   = MenuScreen.max((clipY + clipH - 1) / tileScale, mapRows - 1);

        int drawY = startRow * tileScale;
        int drawX = startCol * tileScale;

        for (int row = startRow; row <= endRow; row++) {
            int x = drawX;
            for (int col = startCol; col <= endCol; col++) {
                drawMapTile(g, tileMap[row][col], x, drawY, clipX, clipY, clipX + clipW, clipY + clipH);
                x += tileScale;
            }
            drawY += tileScale;
        }
        // Restores the clip that drawMapTile narrowed for each tile.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ================================================================
    // utility maths
    // ================================================================
    public static final int wrapIndex(int value, int min, int max) {
        // Result lies in [min, max): wrapIndex(-1, 0, 256) = 255 and wrapIndex(5, 0, 4) = 1.
        int r = min + (value - min) % (max - min);
        if (r < min) r += max - min;
        return r;
    }

    public static final int clampInt(int a, int min, int max) {
        return Math.max(min, Math.min(a, max));
    }

    private static boolean rangesOverlap(int a1, int a2, int b1, int b2) {
        // Endpoints are inclusive, so ranges that only touch overlap.
        return (b1 >= a1 && b1 <= a2) || (a1 >= b1 && a1 <= b2);
    }

    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                              int x2, int y2, int w2, int h2) {
        // x + w counts as inside, so rectangles that only touch edges overlap.
        return rangesOverlap(x1, x1 + w1, x2, x2 + w2)
            && rangesOverlap(y1, y1 + h1, y2, y2 + h2);
    }

    public static final int randomRange(int min, int max) {
        // Result lies in [min, max): randomRange(-5, 0) gives -5 to -1.
        return min + Math.abs(random.nextInt() % (max - min));
    }

    public static final boolean randomBool() {
        return (random.nextInt() & 1) == 1;
    }

    private static void shuffleRange(int[] arr, int from, int to) {
        // Each position is swapped with a random position in [from, to).
        for (int i = from; i < to; i++) {
            int j = randomRange(from, to);
            int tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp;
        }
    }

    private static void clearCountdown() { countdownTicks = 0; }

    private static void showCountdown(int stage) {
        countdownStage = stage;
        // Twelve frames, so the countdown stage goes away just before updateRace moves on after 13.
        countdownTicks = 0x0c;
    }

    /**
     * drawCountdown() - draws the three-tile countdown; countdownStage selects how many
     * of the extra tiles are shown on top of the frame.
     */
    private static void drawCountdown(Graphics g) {
        // Three frame tiles of 174 are stacked upwards from just below mid-screen.
        int tileH = frameHeight[174];
        int centerY = halfHeight + tileH + (tileH >> 1);

        if (countdownTicks > 0) {
            // frame tiles
            for (int i = 0, off = tileH; i < 3; i++, off += tileH)
                drawTile(g, 174, halfWidth - (frameWidth[174] >> 1), centerY - off, false);
            // The cases fall through: type 2 draws tiles 177, 176 and 175, type 1 draws 176 and
            // 175, type 0 only 175, each over its own frame tile.
            switch (countdownStage) {
                case 2:
                    drawTile(g, 177, halfWidth - (frameWidth[177] >> 1),
                        centerY - (tileH + frameHeight[177] >> 1), false);
                case 1:
                    drawTile(g, 176, halfWidth - (frameWidth[176] >> 1),
                        centerY - tileH - (tileH + frameHeight[176] >> 1), false);
                case 0:
                    drawTile(g, 175, halfWidth - (frameWidth[175] >> 1),
                        centerY - tileH - tileH - (tileH + frameHeight[175] >> 1), false);
                    break;
            }
        }
    }

    private static void tickCountdown() {
        if (countdownTicks > 0) countdownTicks--;
    }

    // ================================================================
    // Camera
    // ================================================================
    private static final void setDesiredCamera(int x, int y) {
        desiredX = x; desiredY = y;
    }

    private static final void setCameraTarget(int x, int y) {
        cameraTargetX = x; cameraTargetY = y;
        updateViewport();
    }

    /**
     * Aims ahead of the car by 20 frames of velocity, capped at scrollLimit; velX 30 gives a lead
     * of 600 world units, about 37 pixels.
     */
    private static final void followPlayer(boolean snap) {
        Car player = getUserCar();
        int x = player.posX + clampInt(20 * player.velX, -scrollLimitX, scrollLimitX);
        int y = player.posY + clampInt(20 * player.velY, -scrollLimitY, scrollLimitY);
        setDesiredCamera(x, y);
        // Snapping moves the eased target too, so the view jumps instead of easing.
        if (snap) setCameraTarget(x, y);
    }

    /**
     * A 40 column map of 16 pixel tiles has maxX 640 - 128 = 512; a map narrower than the screen
     * clamps to 0.
     */
    private static final void updateViewport() {
        int maxX = mapColumns * tileScale - screenWidth;
        int maxY = mapRows    * tileScale - screenHeight;
        viewX   = clampInt(toPixelX(cameraTargetX) - halfWidth,  0, maxX);
        // + binds before <<, so this is the view centre shifted into world units.
        viewX16 = viewX + halfWidth  << 4;
        viewY   = clampInt(toPixelY(cameraTargetY) - halfHeight, 0, maxY);
        viewY16 = viewY + halfHeight << 4;
    }

    /**
     * Eases one sixth of the remaining gap per frame: a gap of 600 moves 100, then 83.
     */
    private static void smoothCamera() {
        followPlayer(false);
        setCameraTarget(
            cameraTargetX + (desiredX - cameraTargetX) / 6,
            cameraTargetY + (desiredY - cameraTargetY) / 6);
    }

    // ================================================================
    // Vector maths  (result scaled by *256 like all fixed-point)
    // ================================================================
    private static int distanceFixed(int x, int y) {
        // Example: (768, 1024), i.e. (3.0, 4.0), gives 6400 under the root and returns 1280, i.e.
        // 5.0.
        return sqrtFixed((int)((long) x * x + (long) y * y >> 8));
    }

    /**
     * Scales the vector to length 256 (1.0); angleOf rejects zero-length input before calling it.
     */
    private static void normalizeVector(int[] v) {
        int len = distanceFixed(v[0], v[1]);
        v[0] = 256 * v[0] / len;
        v[1] = 256 * v[1] / len;
    }

    // ================================================================
    // Unit lifecycle
    // ================================================================
    private static void loadUnits() {
        // Any exception leaves the units built so far.
        try {
            byte[][] spawns = pickupSpawns[currentLevel];
            raceCars = new Car[4];
            unitCount   = 0;
            visibleCount = 0;
            allUnits    = new Car[spawns.length];
            unitsCopy = new Car[spawns.length];

            for (int i = spawns.length; --i >= 0;) {
                Car car = new Car();
                // Spawn cells to world units is tile * 16 * tileScale: tile 11 with 16 pixel tiles
                // is 2816.
                int wx = 0x10 * spawns[i][1] * tileScale;
                int wy = 0x10 * spawns[i][2] * tileScale;
                car.spawnPickup(spawns[i][0], wx, wy);
                addUnit(car);
            }
        } catch (Exception ex) { }
    }

    private static void collectVisibleUnits() {
        // Room for every unit plus the four cars; the array is only replaced when too small.
        int needed = unitCount + 4;
        if (visibleUnits == null || visibleUnits.length < needed)
            visibleUnits = new Car[needed];
        visibleCount = 0;
        for (int i = 4; --i >= 0;) {
            Car unit = raceCars[i];
            // Race cars use their own range test and other units an on-screen test.
            if (unit.isInRange()) visibleUnits[visibleCount++] = unit;
        }
        for (int i = unitCount; --i >= 0;) {
            Car unit = allUnits[i];
            if (unit.isOnScreen()) visibleUnits[visibleCount++] = unit;
        }
    }

    private static void drawUnits(Graphics g) {
        // Drawn in reverse of collection order, so the first collected, raceCars[3], ends up on
        // top.
        for (int i = visibleCount; --i >= 0;)
            visibleUnits[i].render(g);
    }

    private static void updateUnits() {
        if (unitsCopy == null || unitsCopy.length < unitCount)
            unitsCopy = new Car[unitCount];
        // Iterating a copy keeps this frame's loop stable if addUnit or removeUnit change allUnits
        // during an update.
        int count = unitCount;
        System.arraycopy(allUnits, 0, unitsCopy, 0, count);

        // collisions between the racing cars
        for (int i = 4; --i >= 0;) {
            Car a = raceCars[i];
            // Each pair is tested once, with j below i; the recoil angle points from a towards b.
            for (int j = i; --j >= 0;) {
                Car b = raceCars[j];
                if (a.collidesWith(b)) {
                    int hit = angleOf(b.posX - a.posX, b.posY - a.posY);
                    a.applyRecoil(hit,  true);
                    b.applyRecoil(hit, false);
                }
            }
            // Each car ticks after its collisions with the lower-index cars have been applied.
            a.tick();
        }

        // other units; those with flag 2 interact with the racing cars
        for (int i = count; --i >= 0;) {
            Car enemy = unitsCopy[i];
            // Only units with flag 2 are offered to each race car's attack test.
            if (enemy.hasFlag(2)) {
                for (int j = 4; --j >= 0;) {
                    Car player = raceCars[j];
                    if (player.isNear(enemy))
                        player.onHit(enemy);
                }
            }
            enemy.update();
        }
    }

    private static void setRaceCar(Car car, int idx) {
        raceCars[idx] = car;
    }

    // ================================================================
    // addUnit / removeUnit
    // ================================================================
    public static final void addUnit(Car car) {
        // Grows to twice the size, at least 16 entries.
        if (unitCount >= allUnits.length)
            allUnits = growUnitArray(allUnits, Math.max(2 * allUnits.length, 16));
        allUnits[unitCount++] = car;
    }

    public static final void removeUnit(Car car) {
        for (int i = unitCount; --i >= 0;) {
            if (allUnits[i] == car) {
                // Swap-remove: the last live unit fills the gap, so order is not kept, and only
                // the first match is removed.
                allUnits[i] = allUnits[--unitCount];
                break;
            }
        }
    }

    // ================================================================
    // Effects: a ring of 16 animated sprites
    // effectType=1 -> animation slot 11, 3 frames
    // effectType=2 -> animation slot 12, 5 frames after a random delay
    // ================================================================
    private static void resetEffects() {
        // Only the types are cleared; positions and frames are rewritten when a slot is reused.
        effectIndex = 0;
        for (int i = 16; --i >= 0;) effectType[i] = 0;
    }

    public static final void addHitEffect(int x, int y) {
        int slot = getAnimOffset(11);
        // The ring overwrites the oldest slot even if its animation is still running.
        effectType [effectIndex] = 1;
        // Stored in pixels, shifted by half the animation's anchor.
        effectX [effectIndex] = (short)(toPixelX(x) - (anchorX[slot] >> 1));
        effectY [effectIndex] = (short)(toPixelY(y) - (anchorY[slot] >> 1));
        effectFrame[effectIndex] = 0;
        effectIndex = (effectIndex + 1) % 16;
    }

    public static final void addSmokeEffect(int x, int y) {
        int slot = getAnimOffset(12);
        effectType [effectIndex] = 2;
        effectX [effectIndex] = (short)(toPixelX(x) - (anchorX[slot] >> 1));
        effectY [effectIndex] = (short)(toPixelY(y) - (anchorY[slot] >> 1));
        // Starts at -5 to -1, so the smoke appears after 1 to 5 paints.
        effectFrame[effectIndex] = (byte) randomRange(-5, 0);
        effectIndex = (effectIndex + 1) % 16;
    }

    private static void drawEffects(Graphics g) {
        for (int i = 16; --i >= 0;) {
            byte type  = effectType[i];
            // Frames advance on each paint rather than on each update.
            byte frame = effectFrame[i]++;
            if (type == 1) {
                if (frame < 3) drawSprite(getAnimOffset(11), g, frame, effectX[i], effectY[i], 0);
                else effectType[i] = 0;
            } else if (type == 2) {
                if (frame < 5) { if (frame >= 0) drawSprite(getAnimOffset(12), g, frame, effectX[i], effectY[i], 0); }
                else effectType[i] = 0;
            }
        }
    }

    // ================================================================
    // Team / match management
    // ================================================================
    private static void setupTeams(int requestedType) {
        // The user's team is created first with 3000 score and the chosen car type; every other
        // team is labelled as an enemy.
        frameCounter = 0;
        teams = new Car[4];
        raceOrder = new int[4];
        for (int i = 0; i < 4; i++) {
            teams[i] = new Car();
            Car car = new Car();
            if (i == 0) {
                teams[0].initLabel(0, "user");
                teams[0].addScore(3000);
                car.setupCar(requestedType, true);
            } else {
                teams[i].initLabel(1, "enemy");
                // Each enemy takes the car type after the previous team's, wrapping at 4: user
                // type 2 gives enemies 3, 0 and 1.
                car.setupCar(wrapIndex(teams[i - 1].target.type + 1, 0, 4), false);
            }
            teams[i].setTarget(car);
            raceOrder[i] = i;
        }
        // Shuffled start positions, used by resetTeams for respawning.
        shuffleRange(raceOrder, 0, 4);
    }

    /** setPhase() - enters the given race phase. */
    private static void setPhase(int newPhase) {
        phase      = newPhase;
        phaseTicks = 0;
    }

    private static void resetTeams() {
        for (int i = 4; --i >= 0;) {
            // Each team's car becomes raceCars[i] and is placed at start slot raceOrder[i].
            setRaceCar(teams[i].target, i);
            teams[i].respawn(raceOrder[i]);
        }
        clearCountdown();
        setPhase(0);
    }

    private static void updateRace() {
        frameCounter++;
        if (phase == 0) {
            setPhase(1);
            showCountdown(0);
        } else if (phase == 1) {
            // Each countdown stage lasts 13 frames, because phaseTicks must pass 12.
            if (++phaseTicks > 0x0c) { setPhase(2); showCountdown(1); }
        } else if (phase == 2) {
            if (++phaseTicks > 0x0c) { setPhase(3); showCountdown(2); }
        } else if (phase == 3) {
            if (++phaseTicks > 0x0c) startRace();
        } else if (phase == 5 && ++phaseTicks > 0x24) {
            // The result phase lasts 37 frames, about 3 seconds at 80 ms, before finishLevel runs
            // on this thread.
            finishLevel();
        }
        // Units and camera update every frame, in every phase, so cars are simulated during the
        // countdown stages too.
        updateWorld();
    }

    private static final void startRace() {
        // All four teams, the user's included, get enableAi; whether the user steers depends on
        // controlMode in handleInput.
        for (int i = 4; --i >= 0;) teams[i].enableAi();
        setPhase(4);
    }

    private static void enterResultPhase() {
        setPhase(5);
    }

    /** Called when the race is fully finished and we return to the title menu. */
    private static final void finishLevel() {

        // startSlot is the finishing place, 0 for first.
        int rank = getUserCar().startSlot;
        // Winning track k makes index k + 1 playable by raising unlockedLevel to k + 2; it never
        // lowers it.
        if (rank == 0 && unlockedLevel <= currentLevel + 1) {
            unlockedLevel = currentLevel + 2;
        }
        // Fourth place has prize 0 and skips the level part too; first place on index 3 adds 1500
        // + 300.
        totalScore += levelPrize(rank);
        totalScore += levelBonus;
        resetUpgrades();
        // Progress is saved before the prize screen blocks.
        MenuScreen.saveState((byte) 3);
        prizeScreenOpen = true;
        try { bgMidImage = Image.createImage("/fon2.png"); } catch (Exception ex) { }
        // Blocks the game thread, repainting every 30 ms, until keyPressed clears prizeScreenOpen.
        while (prizeScreenOpen) {
            try { Thread.sleep(30L); } catch (Exception ex) { }
            MainMidlet.game.repaintNow();
        }
        setPhase(6);
        titleMenuActive = true;
        // menuMode 1 with selectedIndex 14 reopens the title menu on that overlay screen; running
        // false ends the gameplay loop when updateGame returns.
        menuMode        = 1;
        MenuScreen.selectedIndex = 14;
        running = false;
        gameState = 1;
    }

    /**
     * Prize for finishing in the given place on the current track: prizeMoney[place] plus 100 per
     * track index, or nothing for a place without prize money.
     */
    private static int levelPrize(int place) {
        return prizeMoney[place] != 0 ? prizeMoney[place] + 100 * currentLevel : 0;
    }

    // ================================================================
    // Ranking / leaderboard
    // ================================================================
    private static int getUnitRank(Car car) {
        // The rank is simply the startSlot that sortTeams wrote.
        return car.startSlot;
    }

    /** Sort teams 0..3 by lap + checkpoint progress. */
    public static final void sortTeams() {
        // Walks pairs of positions and swaps raceOrder entries when the later position ranks
        // better by isBetterRank.
        for (int i = 4; --i >= 0;)
            for (int j = 4; --j >= i;)
                if (isBetterRank(j, i)) swapTeamOrder(i, j);
        // Each car's startSlot becomes the position its team holds in raceOrder.
        for (int i = 4; --i >= 0;)
            teams[raceOrder[i]].target.startSlot = i;
    }

    /**
     * Order of tests: not destroyed beats destroyed, then more laps, then a higher checkpoint
     * index, then a lower checkpointTime.
     */
    private static final boolean isBetterRank(int i, int j) {
        Car ci = teams[raceOrder[i]].target;
        Car cj = teams[raceOrder[j]].target;
        if (ci.isDestroyed() == cj.isDestroyed()) {
            if (ci.lapCount == cj.lapCount) {
                if (ci.checkpointIndex == cj.checkpointIndex)
                    return ci.checkpointTime < cj.checkpointTime;
                return ci.checkpointIndex > cj.checkpointIndex;
            }
            return ci.lapCount > cj.lapCount;
        }
        // When exactly one car is destroyed, i ranks better only if j is the destroyed one.
        return cj.isDestroyed();
    }

    private static final void swapTeamOrder(int i, int j) {
        int tmp = raceOrder[j]; raceOrder[j] = raceOrder[i]; raceOrder[i] = tmp;
    }

    private static Car getUserTeam()  { return teams[0]; }
    private static Car getUserCar()  { return teams[0].target; }

    // ================================================================
    // collision / race-end helpers
    // ================================================================
    /** Sort standings then check if match is over. */
    public static final void sortAndCheckRaceOver(Car car) {
        // Standings are refreshed before the finish test, so the result phase starts with final
        // places.
        sortTeams();
        if (car.pilot.isFinished()) enterResultPhase();
    }

    /** Just check if match is over. */
    public static final void checkRaceOver(Car car) {
        if (car.pilot.isFinished()) enterResultPhase();
    }

    // ================================================================
    // Misc data loading
    // ================================================================
    private static void loadAllData() {
        // Any exception stops the remaining steps.
        try {
            loadStartGrid();
            loadUnits();
            resetTrail();
            resetEffects();
        } catch (Exception ex) { }
    }

    // ================================================================
    // Path helpers
    // ================================================================
    /** Returns world X of waypoint 'point' in path 'section'. */
    public static final int getPathX(int section, int point) {
        // No bounds check; section must be below pathCount and point below that path's length.
        return pathXs[section][point];
    }

    public static final int getPathY(int section, int point) {
        return pathYs[section][point];
    }

    /** Returns a random waypoint index within path section 'section'. */
    public static final int getRandomPathPoint(int section) {
        return randomRange(0, pathLengths[section]);
    }

    // ================================================================
    // loadStartGrid() - reads 4 entries of [x, y, heading] from level rows 3..6.
    // x and y are scaled to world units, the heading is shifted left by 9.
    // ================================================================
    private static final void loadStartGrid() {
        // Example with 16 pixel tiles: x byte 10 gives 10 << 4 * 16 = 2560 world units; a heading
        // byte of 3 gives 3 << 9 = 1536.
        try {
            startGrid = new int[12];
            int pos = 0; // index into startGrid
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    startGrid[pos] = levelTileData[j][i + 3] & 0xFF;
                    if (j == 2) {
                        startGrid[pos] <<= 9;
                    } else {
                        startGrid[pos] <<= 4;
                        startGrid[pos] *= tileScale;
                    }
                    pos++;
                }
            }
        } catch (Exception ex) { }
    }

    // ================================================================
    // renderScene() - draws the world with the camera translation applied
    // ================================================================
    private static void renderScene(Graphics g, int camX, int camY) {
        // Translating by the view origin lets the world layers draw in pixel map coordinates; the
        // last translate undoes it so the HUD draws in screen coordinates.
        g.translate(-camX, -camY);
        drawWorld(g);             // tile map
        drawStageRects(g);        // level marker rectangle
        drawObjects(g);           // static map objects
        drawTrail(g);             // trail lines
        drawUnits(g);             // units
        drawEffects(g);           // effect animations
        drawFloatingText(g);      // money popups
        g.translate(camX, camY);  // restore translate
    }

    // ================================================================
    // drawFloatingText() - money popup that rises while its timer runs
    // ================================================================
    private static void drawFloatingText(Graphics g) {
        // Draws for 29 paints after a popup starts, rising from popupY - 1 to popupY - 29.
        if (--popupTimer <= 0) return;
        MenuScreen.fonts[0].drawString(g, popupText, popupX, popupY - 30 + popupTimer, 33);
    }

    // showFloatingText(score, x16, y16) - queue a money popup at a world position;
    // coordinates are stored as world pixels (x16 >> 4)
    static boolean showFloatingText(int score, int x16, int y16) {
        boolean shown = false;
        // A new popup is accepted only once the timer is below -30, about 60 paints after the last
        // one started; otherwise false is returned and the amount is not shown.
        if (popupTimer < -30) {
            popupTimer = 30;
            popupText = new StringBuffer().append("+").append(Integer.toString(score)).append("$").toString();
            popupX = x16 >> 4;
            popupY = y16 >> 4;
            shown = true;
        }
        return shown;
    }

    // ================================================================
    // scaleStageRects() - multiply all stageRects coords by tileScale
    // ================================================================
    private static void scaleStageRects() {
        // Runs once per program, guarded by stagesScaled, turning cell coordinates into pixels.
        for (int i = stageRects.length, j = 0; j < i; j++) {
            stageRects[j][0] *= tileScale;
            stageRects[j][1] *= tileScale;
            stageRects[j][2] *= tileScale;
            stageRects[j][3] *= tileScale;
        }
    }

    // ================================================================
    // drawStageRects() - the current level's marker rectangle, drawn as nested
    // bars: the thin side shrinks by 2 each step while green fades from 0x90 to 0
    // ================================================================
    private static void drawStageRects(Graphics g) {
        // Only the current level's entry is drawn.
        if (stageRects == null) return;
        int clipX = g.getClipX(); int clipY = g.getClipY();
        int clipW = g.getClipWidth(); int clipH = g.getClipHeight();
        int[] r = stageRects[currentLevel];
        int w = r[2] - r[0];
        int h = r[3] - r[1];
        // A marker with equal x or equal y is a line; its missing side becomes 7 pixels.
        if (w == 0) w = 7;
        if (h == 0) h = 7;
        int green = 0x90;
        // Example: a vertical marker 64 pixels long draws bars 7, 5, 3 and 1 pixels wide in green
        // levels 0x90, 0x60, 0x30 and 0, then stops at -1; the long side never shrinks.
        while (w > 0 && h > 0) {
            g.setColor(0xff, green, 0);
            // thin sides are centred on the marker line
            g.fillRect(w > 7 ? r[0] : r[0] - (w >> 1),
                        h > 7 ? r[1] : r[1] - (h >> 1), w, h);
            green -= 0x30;
            if (green < 0) green = 0;
            if (w <= 7) w -= 2;
            if (h <= 7) h -= 2;
        }
        // Restores the clip fillRect calls may have been drawn under.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * drawObjects() - draws the static map objects that overlap the view.
     */
    private static void drawObjects(Graphics g) {
        int clipX = g.getClipX(); int clipY = g.getClipY();
        int clipW = g.getClipWidth(); int clipH = g.getClipHeight();
        int len = mapObjects.length;
        for (int i = 0; i < len; i++) {
            // The object's frame rectangle, moved by its offsets, is compared with the view in
            // pixels, and objects wholly outside are skipped.
            int idx = mapObjects[i][0];
            // only draw objects that are on screen
            if (mapObjects[i][1] + frameWidth [idx] + offsetX[idx] < viewX ||
                mapObjects[i][1] + offsetX[idx] > viewX + screenWidth ||
                mapObjects[i][2] + frameHeight[idx] + offsetY[idx] < viewY  ||
                mapObjects[i][2] + offsetY[idx] > viewY + screenHeight) continue;
            drawTile(g, idx, mapObjects[i][1], mapObjects[i][2], true);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Units move first, then the camera follows them, then visibility is computed from the new
     * view.
     */
    private static void updateWorld() {
        updateUnits();
        smoothCamera();
        collectVisibleUnits();
    }

    // ================================================================
    // Map helpers
    // ================================================================
    /** Returns the tile-type id for world coordinates (x,y). */
    public static final int getTileType(int x, int y) {
        // World to cell divides by tileScale and then by 16: x 5120 with 16 pixel tiles is cell
        // 20. Outside the map the result is 15.
        int tileX = x / tileScale;
        int tileY = y / tileScale;
        int cx = tileX >> 4;
        int cy = tileY >> 4;
        if (cx < 0 || cx >= mapColumns || cy < 0 || cy >= mapRows) return 0xf;
        return tileTypes[tileMap[cy][cx]];
    }

    /** Returns the group id for world coordinates (x,y). */
    public static final int getCheckpointGroup(int x, int y) {
        int tileX = x / tileScale;
        int tileY = y / tileScale;
        int cx = tileX >> 4;
        int cy = tileY >> 4;
        // No bounds check, so callers must pass coordinates inside the map.
        return checkpointMap[cy][cx];
    }

    /**
     * World units are 1/16 pixel, so shifting right by 4 gives the pixel used for drawing.
     */
    private static int toPixelX(int worldX) { return worldX >> 4; }
    private static int toPixelY(int worldY) { return worldY >> 4; }

    // ================================================================
    // startGrid accessors - 3 ints per entry: x, y, heading
    // ================================================================
    public static final int getStartX  (int slot) { return startGrid[slot * 3];     }
    public static final int getStartY  (int slot) { return startGrid[slot * 3 + 1]; }
    public static final int getStartHeading(int slot) { return startGrid[slot * 3 + 2]; }

    /** Returns the angle of the direction (x, y); a full turn is 92160. */
    public static final int angleOf(int x, int y) {
        // Full turn is 92160, 360 * 256.
        int[] v = { x, y };
        int len = (int)((long) v[0] * v[0] + (long) v[1] * v[1] >> 8);
        // Vectors whose squared length is below 256 after the shift count as zero and give angle
        // 0.
        if (len == 0) return 0;
        normalizeVector(v);
        // Examples: +x gives 69120, +y 46080, -x 23040, and -y wraps to 0.
        return (360 * 192 - signedAsin(v[1], v[0])) % 92160;
    }

    // ================================================================
    // Trail lines
    // ================================================================
    private static void resetTrail() { trailCount = 0; trailHead = 0; }

    /** Add a trail segment from world coords (x1,y1) to (x2,y2). */
    public static final void addTrailLine(int x1, int y1, int x2, int y2) {
        // The slot after the newest segment, wrapping at 64.
        int slot = (trailHead + trailCount) % 64;
        trailX1[slot] = (short) toPixelX(x1);
        trailY1[slot] = (short) toPixelY(y1);
        trailX2[slot] = (short) toPixelX(x2);
        trailY2[slot] = (short) toPixelY(y2);
        // When full, the oldest segment is overwritten and the head advances: count 64 and head 10
        // writes slot 10 and moves the head to 11.
        if (trailCount < 64) {
            trailCount++;
        } else {
            trailHead = (trailHead + 1) % 64;
        }
    }

    private static void drawTrail(Graphics g) {
        g.setColor(0x000000);
        // Draws from the oldest segment forwards, wrapping at 64.
        for (int slot = trailHead, remaining = trailCount; --remaining >= 0;) {
            g.drawLine(trailX1[slot], trailY1[slot], trailX2[slot], trailY2[slot]);
            slot = (slot + 1) % 64;
        }
    }

    // ================================================================
    // drawMapTile() - draws one map tile from mapTileImages[] if it lies
    // inside the given clip area
    // ================================================================
    private static void drawMapTile(Graphics g, int slot, int screenCoordX, int screenCoordY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // slot is a tileMap value; tiles with no atlas (-1) or an atlas that did not load are
        // skipped, leaving drawWorld's white fill.
        if (mapTileImageIndex[slot] == -1 || mapTileImages[mapTileImageIndex[slot]] == null) return;
        if (screenCoordX + mapTileWidth[slot]  >= clipLeft &&
            screenCoordY + mapTileHeight[slot] >= clipTop  &&
            screenCoordX < clipRight && screenCoordY < clipBottom) {
            // Clips to the tile and draws the whole atlas shifted by the tile's source offset, so
            // only that tile shows.
            g.setClip(screenCoordX, screenCoordY, mapTileWidth[slot], mapTileHeight[slot]);
            g.drawImage(mapTileImages[mapTileImageIndex[slot]],
                screenCoordX - mapTileOffsetX[slot],
                screenCoordY - mapTileOffsetY[slot], 20);
        }
    }

    // ================================================================
    // loadMapTileMeta() - ms.png: 6 bytes per entry (offsetX, offsetY, w, h, type, imageIdx)
    // ================================================================
    private static void loadMapTileMeta() {
        // Six bytes per entry; trailing bytes short of a full entry are ignored.
        byte[] gameData = MenuScreen.loadResource("/ms.png", 0, -1);
        int entryCount = gameData.length / 6;
        mapTileOffsetX = new short[entryCount];
        mapTileOffsetY = new short[entryCount];
        mapTileWidth   = new byte[entryCount];
        mapTileHeight  = new byte[entryCount];
        tileTypes     = new byte[entryCount];
        mapTileImageIndex = new byte[entryCount];
        int pos = 0;
        for (int i = 0; i < entryCount; i++) {
            // Offsets are read unsigned, 0 to 255; size, type and atlas slot stay signed bytes.
            mapTileOffsetX[i]     = (short)(gameData[pos++] & 0xFF);
            mapTileOffsetY[i]     = (short)(gameData[pos++] & 0xFF);
            mapTileWidth[i]       = gameData[pos++];
            mapTileHeight[i]      = gameData[pos++];
            tileTypes[i]         = gameData[pos++];
            mapTileImageIndex[i]  = gameData[pos++];
        }
    }

    // ================================================================
    // loadMapTileImages() - /m0.png plus the image set of the current zone
    // ================================================================
    private static void loadMapTileImages() {
        // Slot 0 always comes from m0.png plus one zone slot: indices 0-2 use m1, 3-5 m2, 6-8 m3;
        // the other slots stay null.
        mapTileImages = new Image[4];
        try {
            mapTileImages[0] = cloneWithBackground(Image.createImage("/m0.png"));
        } catch (Exception ex) { }
        int zoneIndex = currentLevel / 3 + 1;  // 1-based zone
        try {
            mapTileImages[zoneIndex] = cloneWithBackground(Image.createImage(new StringBuffer().append("/m").append(zoneIndex).append(".png").toString()));
        } catch (Exception ex) { }
    }

    /** Copies an image onto an opaque black image of the same size. */
    private static Image cloneWithBackground(Image source) {
        // Transparent pixels of the source come out black in the returned mutable copy.
        if (source == null) return source;
        int w = source.getWidth(), h = source.getHeight();
        Image newImg = Image.createImage(w, h);
        Graphics gt = newImg.getGraphics();
        gt.setColor(0x000000);
        gt.fillRect(0, 0, w, h);
        gt.drawImage(source, 0, 0, 20);
        return newImg;
    }

    // ================================================================
    // loadSpriteMeta() - ts.png: 18 bytes per sprite, 2 bytes each for
    //   srcX, srcY, width, height, anchorX, anchorY, offsetX, offsetY, image index.
    // Sprite 0 stays empty. Car dimensions depend on the width of sprite 37.
    // ================================================================
    private static void loadSpriteMeta() {
        // Arrays get one extra entry because sprite indices start at 1.
        byte[] metaData = MenuScreen.loadResource("/ts.png", 0, -1);
        int count = metaData.length / 18;
        srcX = new short[count + 1];
        srcY = new short[count + 1];
        frameWidth  = new short[count + 1];
        frameHeight = new short[count + 1];
        anchorX = new short[count + 1];
        anchorY = new short[count + 1];
        offsetX = new short[count + 1];
        offsetY = new short[count + 1];
        imageIndex = new byte[count + 1];
        // Entry 0 has no atlas; drawTile returns for index 0 before reading it.
        imageIndex[0] = -1;
        int pos = 0;
        for (int i = 1; i < count + 1; i++) {
            srcX[i]  = (short) MenuScreen.readShort(metaData, pos); pos += 2;
            srcY[i]  = (short) MenuScreen.readShort(metaData, pos); pos += 2;
            frameWidth[i]  = (short) MenuScreen.readShort(metaData, pos); pos += 2;
            frameHeight[i] = (short) MenuScreen.readShort(metaData, pos); pos += 2;
            anchorX[i] = (short) MenuScreen.readShort(metaData, pos); pos += 2;
            anchorY[i] = (short) MenuScreen.readShort(metaData, pos); pos += 2;
            offsetX[i] = (short) MenuScreen.readShort(metaData, pos); pos += 2;
            offsetY[i] = (short) MenuScreen.readShort(metaData, pos); pos += 2;
            imageIndex[i] = (byte) MenuScreen.readShort(metaData, pos); pos += 2;
        }

        // Larger car art, width at least 39 for sprite 37, selects the larger car dimensions.
        if (frameWidth[0x25] >= 39) {
            Car.carLength = 0xa0;
            Car.carWidth  = 0x118;
        } else {
            Car.carLength = 0x80;
            Car.carWidth  = 0xd0;
        }

        int len = Car.carLength, wid = Car.carWidth;
        // Example: 0x80 and 0xd0 give 128 * 128 + 208 * 208 = 59648.
        Car.collisionRadiusSq = len * len + wid * wid;

        // With the smaller size: squareFixed(256) = 256 and squareFixed(416) = 676, sqrtFixed(932)
        // = 488, so collisionRange is 244 and collisionDistance is squareFixed(488) = 930.
        int col = squareFixed(len << 1), widthSq = squareFixed(wid << 1);
        int diag = sqrtFixed(col + widthSq);
        Car.collisionRange = diag / 2;

        Car.collisionDistance = squareFixed(Car.collisionRange << 1);
    }

    // ================================================================
    // drawTile() - draws one sprite tile at (x,y) if visible
    // applyCamera=true tests visibility against viewX/viewY
    // ================================================================
    public static void drawTile(Graphics g, int idx, int x, int y, boolean applyCamera) {
        // Index 0 is the empty sprite and is never drawn.
        if (idx == 0) return;
        if (spriteImages[imageIndex[idx]] == null) return;
        int ox = x + offsetX[idx], oy = y + offsetY[idx];
        int rx = 0, ry = 0;
        // With applyCamera the visibility test is against the view; without it, against the
        // screen.
        if (applyCamera) { rx = viewX; ry = viewY; }
        if (ox - rx >= screenWidth   || oy - ry >= screenHeight ||
            ox - rx + frameWidth[idx] < 0 || oy - ry + frameHeight[idx] < 0) return;
        // Clips to the frame and draws the whole atlas shifted by the frame's source position,
        // then resets the clip to the screen size.
        g.setClip(ox, oy, frameWidth[idx], frameHeight[idx]);
        g.drawImage(spriteImages[imageIndex[idx]], ox - srcX[idx], oy - srcY[idx], 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ================================================================
    // loadSprites(boolean menuSprites) - loads /s0.png .. /s22.png
    // menuSprites=true  -> only sprites 1, 2, 3, 17, 18, 19
    // menuSprites=false -> all other sprites
    // ================================================================
    private static void loadSprites(boolean menuSprites) {
        int i = 0;
        // A fresh array on every call, so the set not loaded this time is dropped and drawTile
        // skips those sprites.
        spriteImages = null;
        spriteImages = new Image[23];
        for (; i < 23; i++) {
            switch (i) {
                case 17:
                case 1:
                case 18:
                case 19:
                case 2:
                case 3:
                    if (!menuSprites) continue;
                    break;
                default:
                    if (menuSprites) continue;
                    break;
            }
            try { spriteImages[i] = Image.createImage(new StringBuffer().append("/s").append(i).append(".png").toString()); }
            catch (Exception ex) { }
        }
    }

    /** Loads /s18.png into the sprite image table. */
    static final void loadExtraSprite() {
        // Creates the table if no set has been loaded yet and loads sprite 18 into it.
        if (spriteImages == null) spriteImages = new Image[23];
        try { spriteImages[18] = Image.createImage("/s18.png"); }
        catch (Exception ex) { }
    }

    // ================================================================
    // playSoundEffect(track) - play an in-game sound if track < menuTrack
    // ================================================================
    public static final void playSoundEffect(int track) {
        // Ids at or above menuTrack are ignored.
        if (track >= menuTrack) return;
        playTrack(track, false);
    }

    // ================================================================
    // playTrack(track, menuMusic) - (re-)init sound player and start song
    // ================================================================
    public static final void playTrack(int track, boolean menuMusic) {
        // Only when effects are on: the player is created lazily, with a loading repaint except
        // before the first title menu.
        if (sfxEnabled) {
            if (MidiPlayer.instance == null) {
                if (!isFirstPass) {
                    savedGameState = gameState;
                    gameState = 8;
                    MainMidlet.game.repaintNow();
                    gameState = savedGameState;
                }
                MidiPlayer.init(MainMidlet.game);
            }
            // Menu entry always plays the menuTrack song.
            if (menuMusic) track = menuTrack;
            MidiPlayer.play(track);
        }
    }


    /**
     * Calls MidiPlayer.stopAll; the menu loops call it when they close.
     */
    public static void stopSounds() {
        MidiPlayer.stopAll();
    }

    private static void shutdownSound() {
        // Called once, when run() leaves its outer loop, before the MIDlet exits.
        MidiPlayer.shutdown();
    }

    public static void vibrate() {
        // Calls MidiPlayer.vibrate only when vibrationEnabled is set.
        if (vibrationEnabled) MidiPlayer.vibrate();
    }
}
