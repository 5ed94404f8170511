/*
 * Runs the whole game on one full-screen canvas: a state number in screenState drives the splash
 * screens, menus, options, instructions, in-game popups and the tower-defence play loop. run() is
 * queued again with callSerially about every 40 ms and dispatches on screenState, calling
 * updateGameState for play states, while paint() calls paintPlay, paintMenus and paintSplash in
 * that order and each draws only the states it knows. Key events set shared flags through
 * updateKeyFlags and are passed in turn to the list, popup, menu and play handlers, each of which
 * acts only in its own states. Game objects live in parallel static arrays in which -1979 in a key
 * array marks a free slot. Settings, the saved game and high scores go to record stores "A", "C"
 * and "B", and moves between menu screens pass through slide state 4, which animates the menu bar
 * and then switches to nextState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A GameCanvas that is also its own Runnable: each run() pass is one frame and is queued on the
 * event thread with Display.callSerially.
 */
public final class GameScreen
extends GameCanvas
implements Runnable {
    /**
     * Full-screen image drawn centred behind the splash and menu screens; run() replaces it with
     * "/p.png" and then "/s.png" as the splash states advance.
     */
    public static Image logo;
    // Shared buffer for building text (reused to avoid String churn).
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer auxTextBuffer = new StringBuffer();
    /**
     * Indexed by resource number: loadImages stores the image read from "/n" at images[n], so
     * slots that initSprites doesn't list stay null.
     */
    public static Image[] images = new Image[61];
    /**
     * Created with 61 slots by allocSprites; only the indices initSprites fills hold a Sprite,
     * each cut from the image at the same index.
     */
    public static Sprite[] sprites = null;
    /**
     * Number of images in the current load and the index of the one about to load; paintSplash
     * uses the pair to size the state 17 loading bar.
     */
    public int imagesToLoad = 0;
    public int imagesLoaded = 0;
    /**
     * Width of one glyph in the digit strip images[10], which holds 14 equal glyphs side by side;
     * drawDigits and every digit layout depend on it.
     */
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Strings already read by getCachedString, keyed by resource key, so each key is read from
     * "/s.b" only once.
     */
    public Hashtable stringCache = new Hashtable();
    // Small plain system font.
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Line height: font baseline plus 2.
    public static int lineHeight = font.getBaselinePosition() + 2;
    /**
     * Current state number that run, paint and every key handler switch on; 0 is set while
     * quitting and while the high-score scene has the display.
     */
    public static int screenState;
    /**
     * State to enter when a slide animation (menu bar or message list) finishes, or when the state
     * 14 prompt is left with fire.
     */
    public static int nextState;
    public static int previousState;
    /**
     * Milliseconds left on the current splash or loading screen; run subtracts 40 on each frame.
     */
    public static int splashTimer = 3000;
    /**
     * Time at which the last run() pass ended; a pass that comes less than 40 ms later is queued
     * again without doing work.
     */
    private static long lastFrameTime = 0L;
    /**
     * Game action of the last key, or 9999 for none; keys with absolute code 6 or 7 are never
     * given one.
     */
    public static int gameAction = 9999;
    /**
     * Direction and fire bits in GameCanvas's key-state layout: handleStateKey sets them,
     * keyReleased clears them and updateCursor turns them into cursor moves.
     */
    public static int keyBits = 0;
    /**
     * True from keyPressed until keyReleased; while it is false updateKeyFlags makes every key
     * flag false.
     */
    public static boolean keyHeld = false;
    public static int lastKeyCode = 0;
    /**
     * Per-key flags recomputed from one key code by updateKeyFlags; the menu and popup handlers
     * read them right after that call.
     */
    public static boolean leftSoftKeyPressed;
    public static boolean rightSoftKeyPressed;
    public static boolean fireKeyPressed;
    public static boolean leftKeyPressed;
    public static boolean rightKeyPressed;
    public static boolean upKeyPressed;
    public static boolean downKeyPressed;
    public static boolean zeroKeyPressed;
    public int menuIndex = 0;
    public int menuScroll = 0;
    public int panelTop = 170;
    public static RecordStore settingsStore = null;
    public static RecordStore scoreStore = null;
    public Vector entryList = new Vector();
    public Vector entryQueue = new Vector();
    public static final Random random = new Random();
    /**
     * When false playMusic returns at once; stored in record store "A" with volume, vibration and
     * maxMap.
     */
    public static boolean soundEnabled;
    public static byte gameMode;
    /**
     * The single MIDI player; playMusic stops and closes any previous one before creating another,
     * and stopMusic sets it back to null.
     */
    private Player player = null;
    public static boolean playerReady;
    public GameScene engine = null;
    /**
     * contentWidth is the 176-pixel screen width minus a margin on each side: 176 - 2 × 5 = 166
     * with the default margin.
     */
    public int margin = 5;
    public int contentWidth = 176 - 2 * margin;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[][] mapData = null;
    public LayerManager layerManager;
    public TiledLayer tiledLayer;
    public static int[] effectX = new int[50];
    public static int[] effectY = new int[50];
    public static int[] effectDx = new int[50];
    public static int[] effectDy = new int[50];
    public static int[] effectLife = new int[50];
    public static int effectCount = 0;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewOffset;
    public static int[] objX = new int[200];
    public static int[] objY = new int[200];
    public static int[] objDx = new int[200];
    public static int[] objDy = new int[200];
    public static int[] objType = new int[200];
    public static int[] objState = new int[200];
    public static int[] objFrame = new int[200];
    public static int[] objTimer = new int[200];
    public static int[] objHealth = new int[200];
    public static int[] objWidth = new int[200];
    public static int[] objHeight = new int[200];
    public static int[] objValue = new int[200];
    public static int[] objTarget = new int[200];
    public static int[] objDelay = new int[200];
    public static int[] objFlags = new int[200];
    public static boolean[] objActive = new boolean[200];
    public static int[] spawnPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static Sprite[] objSprites = new Sprite[200];
    public static int[] objSpriteIndex = new int[200];
    public static int objectCount;
    public static int playerX;
    public static int playerY;
    public static int playerDx;
    public static int playerDy;
    public static int playerFrame;
    public static int playerState;
    public static boolean playerVisible;
    public static int cameraX;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static boolean cameraLocked;
    public static int highScore;
    public static int purchaseLimit;
    public static int wave;
    public static int stage;
    public static int timeLeft;
    public static int score;
    public static int popupWidth;
    public static int upgradeX;
    public static int kills;
    public static int shots;
    public static int popupX;
    public static int energy;
    public static int maxEnergy;
    public static int weapon;
    public static int weaponLevel;
    public static String message;
    public static boolean messageVisible;
    public static boolean messageBlinking;
    public static int messageTimer;
    public static Image backgroundImage = null;
    public static Image panelImage = null;
    public int menuTimer;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int flashTimer;
    public static int flashColor;
    public static boolean bossActive;
    public static int furthestWaypoint;
    public static int spawnClock;
    public static int bossHealth;
    public static int bossState;
    public static boolean warningShown;
    public static int warningTimer;
    public static int spawnTimer;
    public static int spawnIndex;
    public static int spawnDelay;
    public static boolean levelComplete;
    public static int resultTimer;
    public static int resultStep;
    public static int resultScore;
    public static int resultBonus;
    public static int resultKills;
    public static int resultShots;
    public static int resultHits;
    public static int resultTime;
    public static int resultTotal;
    public static int resultRank;
    public static int resultDelay;
    public static int scrollSpeed = 80;
    public static int scrollOffset;
    public static int scrollPosition = 0;
    public static int[] enemyY = new int[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] enemyState = new byte[40];
    public static int[] enemyDx = new int[40];
    public static int[] enemyDy = new int[40];
    public static byte[] enemyFrame = new byte[40];
    public static byte[] enemyDir = new byte[40];
    public static int[] enemyTargetX = new int[40];
    public static byte[] enemyWeapon = new byte[40];
    public static byte[] enemyAnim = new byte[40];
    public static byte[] enemyFlags = new byte[40];
    public static int[] enemyScore = new int[40];
    public static Sprite[] enemySprites = new Sprite[40];
    public static int[] enemySpriteIndex = new int[40];
    public static int enemyCount;
    public static int enemiesKilled;
    public static int enemiesSpawned;
    public static int[] bulletPos = new int[60];
    public static byte[] bulletDx = new byte[60];
    public static byte[] bulletDy = new byte[60];
    public static byte[] bulletOwner = new byte[60];
    public static int bulletCount;
    public static int[] pickupX = new int[30];
    public static int[] pickupY = new int[30];
    public static int[] pickupDx = new int[30];
    public static int[] pickupDy = new int[30];
    public static int[] pickupType = new int[30];
    public static int[] pickupState = new int[30];
    public static int[] pickupFrame = new int[30];
    public static int[] pickupTimer = new int[30];
    public static int[] pickupValue = new int[30];
    public static int[] pickupWidth = new int[30];
    public static int[] pickupHeight = new int[30];
    public static int[] pickupFlags = new int[30];
    public static int[] tileX = new int[200];
    public static int[] tileY = new int[200];
    public static int[] tileType = new int[200];
    public static int[] tileFrame = new int[200];
    public static int[] tileDepth = new int[200];
    public static int[] tileFlags = new int[200];
    public static Image[] tileImages = new Image[200];
    public static int[] tileSrcX = new int[200];
    public static int[] tileSrcY = new int[200];
    public static int[] tileDx = new int[200];
    public static int[] tileDy = new int[200];
    public static int[] tileTimer = new int[200];
    public static int[] tileState = new int[200];
    public static int[] tileSpeed = new int[200];
    public static int[] tileRange = new int[200];
    public static boolean[] tileVisible = new boolean[200];
    public static int[] tileMinX = new int[200];
    public static int[] tileMaxX = new int[200];
    public static int[] tileMinY = new int[200];
    public static int[] tileMaxY = new int[200];
    public static int[] tileGroup = new int[200];
    public static int[] tileLink = new int[200];
    public static int[] tileValue = new int[200];
    public static boolean spritesLoaded = false;
    public static boolean soundPending;
    public static boolean demoMode;
    public static boolean cheatMode;
    public static boolean hudVisible;
    public static boolean levelLoaded;
    public static int progress;
    public static int progressMax;
    public static int savedProgress = 0;
    public static int saveSlot;
    public static int saveScore;
    public static int saveLives;
    public static int saveTime;
    public static boolean needsFullRedraw;
    public static boolean needsHudRedraw;
    public static int tableSize = 14;
    public static int[] tableScores = new int[15];
    public static int[] tableLevels = new int[15];
    /**
     * Wrapped lines of the text now paged in the instructions screen, message list or popup error;
     * each user replaces it with a fresh RichText.wrap result.
     */
    public Vector textLines;
    /**
     * Lines shown on one page; set from the panel height before paging, and used with pageIndex to
     * find the first line drawn.
     */
    public int linesPerPage;
    public int currentPage;
    /**
     * Number of pages, the ceiling of (line count - 2) / linesPerPage, as computed by
     * handleMainMenu and openList.
     */
    public int pageCount;
    public int pageOffset;
    /**
     * Wraps and draws multi-line text; the constructor sets its font and line spacing to the
     * canvas's small font and lineHeight.
     */
    public RichText richText = null;
    /**
     * Selected item of the main or pause menu; it also indexes mainMenuItems or pauseMenuItems
     * when the picker bar is drawn.
     */
    public static int menuChoice;
    public static int menuSelection;
    private Vector pendingMessages = null;
    private Vector shownMessages = null;
    public static boolean exitRequested;
    public static int exitTimer;
    public static boolean resumeRequested;
    public static int stateTimer;
    public static int stateTimerLimit;
    /**
     * State to go back to when the pause menu's first item is chosen; also written to the save and
     * read back as nextState.
     */
    public static int resumeState;
    /**
     * Left edge of the menu panels and their total side margins; clearScreen sets them to 22 and
     * 44 and the panel helpers read them.
     */
    public int menuX = 0;
    public int menuMargins = 0;
    public int maxHeight = 170;
    /**
     * Music volume from 0 to 100 in steps of 5, kept as a byte in the settings record and passed
     * to the player's VolumeControl.
     */
    public static byte volume;
    /**
     * When false vibrate() does nothing; toggled from the options screen and stored in the
     * settings record.
     */
    public static boolean vibrationEnabled;
    /**
     * Milliseconds an error message stays in the popup; updatePopupSlide counts it down by 40 per
     * frame in state 22.
     */
    public int errorTimer;
    public static int gameDepth;
    public static int listY;
    /**
     * Whether store "C" holds a saved game, refreshed by showMainMenu; without a save the main
     * menu skips choice 0.
     */
    public static boolean saveExists;
    /**
     * Map being played or highlighted in map select; loadLevel reads "/<mapIndex>.b" and score on
     * a kill is multiplied by mapIndex + 1.
     */
    public static int mapIndex;
    /**
     * Highest map unlocked, stored in the settings record; map select offers 0..maxMap and state 7
     * raises it.
     */
    public static int maxMap = 0;
    /**
     * Set whenever the bottom bar's contents or the area it covers change; paintGame redraws the
     * bar only while this is set, then clears it.
     */
    public static boolean bottomBarDirty;
    /**
     * Height of the top and bottom status bars; the play field is drawn between them, so map y
     * maps to screen y - scrollY + barHeight.
     */
    public static int barHeight = 14;
    public int pageIndex;        // current page index
    /**
     * Highlighted options row: 0 vibration, 1 sound, 2 volume; up and down wrap within 0..2.
     */
    public static int optionIndex;
    /**
     * Main menu labels in the order of handleMainMenu's choices 0-5.
     */
    private Vector mainMenuItems = null;
    /**
     * Pause menu labels in the order of handlePauseMenu's choices 0-3.
     */
    private Vector pauseMenuItems = null;
    /**
     * Vertical slide of the menu picker bar: the bar's top is 181 - menuSlide, so -25 puts it just
     * below the screen and 10 at its raised position.
     */
    public static int menuSlide;
    /**
     * Scratch buffer for the HUD numbers, kept apart from textBuffer, which may hold list text
     * while the HUD is drawn.
     */
    public static final StringBuffer messageBuffer = new StringBuffer();
    public static int timeLimit = 3000;
    public static int maxScore = 9999;
    public static int elapsedTicks = 0;
    public static int tickCounter = 0;
    public int menuWidth = 170;
    /**
     * Handle for settings store "A"; reopened and closed on each load or save.
     */
    public static RecordStore recordStore = null;
    public int scrollStep = 5;
    public static int mapWidth;
    public static int mapPixelHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int targetX;
    public static int targetY;
    /**
     * Top-left of the visible map window in map pixels; setCursor keeps it on the map and every
     * draw subtracts it.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Money for building and upgrading; only addBudget changes it during play, which also flags
     * the top bar for redraw.
     */
    public static int budget;
    public static int comboCount;
    /**
     * Free power: output of type 0 towers minus the use of all other towers, recomputed by
     * netPower after each build, upgrade, sale or load.
     */
    public static int power;
    /**
     * Set when wave, health or budget change; paintGame then redraws the top bar once and clears
     * it.
     */
    public static boolean hudDirty;
    public static int popupHeight = 14;
    /**
     * Line height from the font baseline; unlike lineHeight it isn't changed by updateLineHeight,
     * and the high-score layout uses it.
     */
    public static int fontHeight = font.getBaselinePosition() + 2;
    public static RecordStore saveStore = null;
    /**
     * Parallel vectors of high-score names and Integer scores; swapScores moves both so each name
     * stays with its score.
     */
    public Vector scoreNames = new Vector();
    public Vector scoreValues = new Vector();
    /**
     * High-score screen built by initHighScores; it is set as the current Displayable while shown
     * and set to null when it is done with.
     */
    public GameScene currentScene = null;
    /**
     * Build-grid size in 20-pixel cells, set by resizeMap from the map's pixel size.
     */
    public static int cellCols;
    /**
     * Build grid indexed [column][row]: 0 free, 1 blocked (read from the level file), 2 taken by
     * the top row of a tower.
     */
    public static byte[][] cellMap = null;
    /**
     * Parallel effect arrays keyed by effectTypes; ages count effect steps and start negative for
     * a delayed effect.
     */
    public static int[] effectYs = new int[50];
    public static int[] effectAges = new int[50];
    /**
     * Frame counter that makes updateEffects advance ages only on every third frame.
     */
    public static int effectClock = 0;
    /**
     * Health and rating items picked in the purchase popup but not yet paid for; applyPurchases
     * charges for them and adds them.
     */
    public static int healthBought;
    public static int maxArmor;
    /**
     * Tower table with 200 slots; towerX of -1979 marks a free slot, and the other tower arrays
     * are valid only for used slots.
     */
    public static int[] towerX = new int[200];
    public static int[] towerY = new int[200];
    public static int[] towerType = new int[200];
    public static int[] towerLevel = new int[200];
    public static int[] towerRange = new int[200];
    public static int[] towerDamage = new int[200];
    /**
     * Frames between shots, and the countdown to the next one; updateTowers also acts when the
     * countdown is at half the reload.
     */
    public static int[] towerReload = new int[200];
    public static int[] towerTimer = new int[200];
    public static int[] towerShotSpeed = new int[200];
    public static int[] towerPower = new int[200];
    public static int[] towerTargets = new int[200];
    /**
     * Frames left before a new tower is active and drawn; placeTower sets 12.
     */
    public static int[] towerBuildDelay = new int[200];
    /**
     * True once a type 4 or 5 tower has started its charge-up; it fires only while charged.
     */
    public static boolean[] towerCharged = new boolean[200];
    /**
     * Used tower slots sorted by y so towers lower on screen are painted later; the list is kept
     * compacted with -1979 after the last entry.
     */
    public static int[] drawOrder = new int[200];
    /**
     * Cursor position in map pixels, the top-left of the 40 × 40 block where a tower would go;
     * setCursor keeps it on the map.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Base health from 0 to 100, lost when enemies leave the map and bought in the purchase popup.
     */
    public static int health;
    /**
     * Rating, at most 75 through purchases; every 5 points reveal one more barPattern entry, which
     * decides the tower types offered.
     */
    public static int rating;
    /**
     * Enemy table with 40 slots; enemyX of -1979 marks a free slot and the other enemy arrays are
     * valid only for used slots.
     */
    public static int[] enemyX = new int[40];
    /**
     * Small random draw offset per enemy, added only when drawing, so enemies on the same path
     * don't overlap exactly.
     */
    public static byte[] enemyDrawOffsetX = new byte[40];
    public static byte[] enemyDrawOffsetY = new byte[40];
    /**
     * Frames an enemy waits before entering; moveEnemies releases waiting enemies one at a time,
     * and an enemy with a non-zero delay isn't drawn, moved or targeted.
     */
    public static byte[] enemyDelay = new byte[40];
    /**
     * Movement per frame in tenths of a pixel; spawnEnemy sets 10, one pixel per frame.
     */
    public static byte[] enemySpeed = new byte[40];
    /**
     * Enemy position in tenths of a pixel; enemyX and enemyY are these divided by 10 after each
     * move.
     */
    public static int[] enemyPosX10 = new int[40];
    public static int[] enemyPosY10 = new int[40];
    /**
     * Travel direction: 1 left, 2 right, 3 up, 4 down, as moveEnemies applies them.
     */
    public static byte[] enemyDirection = new byte[40];
    /**
     * Enemy class 1 or 2, matched against a tower's target class in findEnemyNear.
     */
    public static byte[] enemyClass = new byte[40];
    /**
     * Index into pathX/pathY of the waypoint the enemy is heading for.
     */
    public static byte[] enemyWaypoint = new byte[40];
    public static int[] enemyHealth = new int[40];
    /**
     * Frames of slowdown left after a type 5 hit; while it runs, every third frame of it the enemy
     * doesn't move.
     */
    public static int[] enemySlowTimer = new int[40];
    /**
     * Index of the last wave entry spawned; -1 before the first, so nextWave starts at entry 0.
     */
    public static int waveEntry;
    /**
     * Shot table with 30 slots; shotType of -1979 marks a free slot, otherwise it holds the firing
     * tower's type.
     */
    public static int[] shotType = new int[30];
    public static int[] shotStartX = new int[30];
    public static int[] shotStartY = new int[30];
    public static int[] shotTargetX = new int[30];
    public static int[] shotTargetY = new int[30];
    /**
     * Distance travelled along the shot's line, in the same units as the longer axis of
     * start-to-target.
     */
    public static int[] shotTravel = new int[30];
    public static int[] shotX = new int[30];
    public static int[] shotY = new int[30];
    public static int[] shotSpeed = new int[30];
    public static int[] shotDamage = new int[30];
    /**
     * Enemy slot the shot is after; homing types follow it and the hit damages it.
     */
    public static int[] shotTarget = new int[30];
    /**
     * Wave entry index whose text updateGameState should show next, or -1979 for none; set by
     * checkStageProgress and stored in the save.
     */
    public int pendingStage;
    public static int cellRows;
    public TiledLayer tileLayer;
    // -1979 marks a free slot in the effect and tower arrays
    public static int[] effectTypes = new int[50];
    public static int[] effectXs = new int[50];
    public static int[] effectLifetimes = new int[50];
    /**
     * Rating items picked in the purchase popup; see healthBought.
     */
    public static int ratingBought;
    public static int healthPrice;
    public static int ratingPrice;
    public static int[] towerWidth = new int[200];
    public static int[] towerHeight = new int[200];
    /**
     * Facing row of a tower sprite chosen by updateTowerFrame; the frame drawn is level + facing ×
     * 3.
     */
    public static int[] towerFacing = new int[200];
    // 16-segment bar pattern (1 = wide segment, 0 = narrow segment).
    public static int[] barPattern = { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0,
            0, 0, 1 };
    /**
     * Shared sprite per tower slot; several slots point at the same Sprite, so frame and position
     * are set just before each paint.
     */
    public static Sprite[] towerSprites = new Sprite[200];
    /**
     * Selected tower slot, or -1979 for none; the selected tower shows its range arcs and opens
     * the info popup on fire.
     */
    public static int selectedIndex;
    /**
     * Popup mode: 0 build, 1 upgrade panel, 2 purchases, 3 tower info, 4 sell, 5 rating and power
     * summary.
     */
    public static int mode;
    /**
     * In build mode the tower type picked, 0..maxTowerType; in purchase mode the row, 0 rating and
     * 1 health.
     */
    public static int popupChoice;
    /**
     * Top of the popup on screen; it starts at 206 (below the screen) and slides 30 pixels per
     * frame.
     */
    public static int popupY;
    /**
     * Highest tower type the build popup offers, from countUnlockedTiers when the popup opens.
     */
    public static int maxTowerType;
    /**
     * Off-screen image holding the rendered popup body, recreated by openPopup at the popup's size
     * and repainted by renderPopup.
     */
    public static Image popupImage = null;
    /**
     * Map size in tiles from the level file; tiles are 20 pixels, so the map is mapCols × 20
     * pixels wide.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Map size in pixels, set by resizeMap; setCursor and the off-map test for enemies use it.
     */
    public static int mapPixelWidth;
    /**
     * Path waypoints by index, filled from the level file; the first index still -1979 ends the
     * path.
     */
    public static int[] pathX = new int[15];
    public static int[] pathY = new int[15];
    /**
     * Set by applyPurchases when new tower types become available; updateGameState then shows a
     * message and clears it.
     */
    public static boolean towerUnlocked;
    /**
     * True while the popup slides down and away; updatePopupSlide moves it down instead of up.
     */
    public static boolean popupClosing;
    /**
     * Placement of the upgrade side panel relative to the popup; upgradeX slides between
     * upgradeEndX - upgradeWidth and upgradeEndX.
     */
    public static int upgradeY;
    public static int upgradeWidth;
    public static int upgradeHeight;
    public static int upgradeEndX;
    public static boolean upgradeClosing;
    /**
     * Width of a value box: five digit glyphs at digitWidth + 1 each, set by initPopupLayout.
     */
    public static int valueBoxWidth;
    /**
     * Stats of the tower shown in the popup, filled by refreshStats; the next* fields hold the
     * values one level up.
     */
    public static int statLevel;
    public static int statDamage;
    public static int statRange;
    public static int statRate;
    public static int statPower;
    public static int nextAttackLevel;
    public static int nextRange;
    public static int nextRate;
    public static int nextPower;
    public static int statPrice;
    public static int nextPrice;
    public static int statPicture;
    public static int statPictureWidth;
    public static int statPictureHeight;
    public static String statName;
    public static int statTargets;
    public static boolean ratingFull;
    public static boolean healthFull;
    /**
     * Off-screen image of the upgrade side panel, built once by openUpgrade.
     */
    public static Image upgradeImage = null;
    /**
     * Result code of the last popup action: 0 none, 1 not enough budget, 2 not enough power.
     */
    public byte popupError;
    /**
     * Gap kept between the raised popup and the screen bottom; see the rest-position formula in
     * updatePopupSlide.
     */
    public static int popupMargin;
    /**
     * Frame size of each enemy's sprite, set by measureEnemySprite; movement, targeting and hit
     * points use the centre x + width / 2.
     */
    public static int[] enemyWidth = new int[40];
    public static int[] enemyHeight = new int[40];
    public static int valueCap = 9999;
    public static int overlayX;
    public static int nextDamage;
    /**
     * Left edge of the message list box, or -1979 while the box isn't shown.
     */
    public static int listX;
    public static int listWidth;
    public static int listHeight;
    public static boolean listClosing;
    /**
     * Slide tab beside the message list; tabX runs from -tabWidth (hidden) to 0.
     */
    public static int tabX;
    public static int tabY;
    public static int tabWidth;
    public static int tabHeight;
    public static boolean tabClosing;
    /**
     * Text area inside the list box, set by initListLayout.
     */
    public static int listTextX;
    public static int listTextY;
    public static int listTextWidth;
    public static int listTextHeight;
    /**
     * When true the list text is drawn from a third of the box height with alignment argument 1;
     * otherwise from listTextY with argument 0.
     */
    public static boolean listCentred;
    /**
     * Build cursor frame, cycling 0, 1, 2, -1; paintCursor draws its absolute value.
     */
    public static int cursorFrame;
    public static int cursorTimer;
    /**
     * Distance kept between the cursor and the view's top-left when scrolling; also the cursor's
     * start position.
     */
    public static int viewMargin = 80;
    /**
     * Frame width of the cursor sprite, used to centre it in the 40-pixel block.
     */
    public static int cursorWidth;
    public static int pendingCount;
    /**
     * Frames left until a held direction key moves the cursor again.
     */
    public static int moveRepeat = 0;
    /**
     * Sprite shared by all enemies of a type, picked by assignEnemySprite.
     */
    public static Sprite[] enemySprite = new Sprite[40];
    /**
     * Frame counter from 0 to 5 for enemy animation; animFrame / 3 gives the two-step animation
     * frame.
     */
    public static int animFrame;
    /**
     * Wave table from the level file with 60 entries; waveSize of -1979 ends the table.
     */
    public static int[] waveSize = new int[60];
    public static byte[] waveEnemyType = new byte[60];
    public static byte[] waveGroup = new byte[60];
    /**
     * A non-zero chain makes nextWave spawn the next entry as part of the same wave, and gives the
     * group delay for that entry's first enemy.
     */
    public static byte[] waveChain = new byte[60];
    /**
     * Waypoint at which the entry's enemies start.
     */
    public static byte[] waveStart = new byte[60];
    /**
     * Tower slot that fired each shot; drawShots reads its position and level.
     */
    public static int[] shotTower = new int[30];
    /**
     * Direction and fire state decoded from keyBits by updateCursor each frame.
     */
    public static boolean moveLeft;
    public static boolean moveRight;
    public static boolean moveUp;
    public static boolean moveDown;
    public static boolean fireDown;
    public static int cursorX;
    public static int cursorY;
    public static int menuOffset;
    public static int money;
    public static int waveIndex;
    public static int waveTimer;
    public static int enemiesLeft;
    public static int killCount;
    public static int towerCount;
    public static int selectedTower;
    public static int upgradeLevel;
    public static int blinkTimer;
    public static int popupTimer;
    public static int tickCount;
    public static Image cachedImage = null;
    public static int clearTimer;
    /**
     * Spark particles with 200 slots; sparkX of -1979 marks a free slot. Positions are map pixels,
     * velocities tenths of a pixel per frame.
     */
    public static int[] sparkX = new int[200];
    public static int[] sparkY = new int[200];
    public static int[] sparkVx = new int[200];
    public static int[] sparkVy = new int[200];
    public static int[] sparkAx = new int[200];
    public static int[] sparkAy = new int[200];
    public static int[] sparkColor = new int[200];
    public static int[] sparkSize = new int[200];
    public static int[] sparkLife = new int[200];
    /**
     * Optional image per spark; spawnSpark leaves it null, which makes drawSparks draw a filled
     * square.
     */
    public static Image[] sparkImages = new Image[200];
    /**
     * Arc table with 200 slots; arcX of -1979 marks a free slot. Arcs are ellipse outlines around
     * a centre in map pixels.
     */
    public static int[] arcX = new int[200];
    public static int[] arcY = new int[200];
    public static int[] arcRadiusX = new int[200];
    public static int[] arcRadiusY = new int[200];
    public static int[] arcStartAngle = new int[200];
    public static int[] arcSweep = new int[200];
    public static int[] arcColor = new int[200];
    /**
     * Frames left to live, counted only while the arc is visible; -1979 means the arc doesn't
     * expire.
     */
    public static int[] arcTtl = new int[200];
    public static boolean[] arcVisible = new boolean[200];
    /**
     * Tower slot that owns the arc, or -1979; removeArcs frees all arcs of one owner.
     */
    public static int[] arcOwner = new int[200];
    /**
     * Spin settings: every period updates the start angle moves by step degrees; arcTimer counts
     * down to the next move.
     */
    public static int[] arcPeriod = new int[200];
    public static int[] arcTimer = new int[200];
    public static int[] arcStep = new int[200];
    public static int[] arcOnTime = new int[200];
    public static int[] arcOffTime = new int[200];
    /**
     * Countdown for switching between visible and hidden phases, or -1979 for an arc that doesn't
     * blink.
     */
    public static int[] arcPhaseTimer = new int[200];
    /**
     * True once the menu bar has finished sliding in; the next pass through state 4 then slides it
     * out.
     */
    public static boolean menuSlidIn;

    /**
     * Loads each listed resource "/n" into images[n]. It repaints and flushes before each load so
     * the state 17 loading bar advances between images; imagesLoaded holds the index about to load
     * and reaches count - 1 at most.
     */
    private void loadImages(byte[] indices) {
        int count = indices.length;
        imagesToLoad = count;
        for (int i = 0; i < count; ++i) {
            imagesLoaded = i;
            repaint();
            serviceRepaints();
            // Memory is collected before each decode; loadImage collects again around createImage.
            System.gc();
            images[indices[i]] = loadImage(new StringBuffer().append("/").append(indices[i]).toString());
        }
    }

    /**
     * Loads every game image in one pass, then cuts sprites from them: createSprite(image, cols,
     * rows) splits an image into cols × rows equal frames. Anything that draws with sprites needs
     * this to have run; spritesLoaded keeps state 17 from running it twice.
     */
    private void initSprites() {
        playTitleMusic();
        loadImages(new byte[]{0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12});
        // allocSprites replaces the sprite array, so no sprite may be created before this call.
        allocSprites();
        // The strip holds one glyph for each of the 14 characters drawDigits looks up; for example
        // a 98-pixel strip gives 7-pixel digits.
        digitWidth = images[10].getWidth() / 14;
        digitHeight = images[10].getHeight();
        // Two frames in one row; paintEnemies animates type 1 enemies with animFrame / 3, which is
        // 0 or 1.
        sprites[11] = createSprite(images[11], 2, 1);
        sprites[13] = createSprite(images[13], 4, 1);
        sprites[15] = createSprite(images[15], 4, 1);
        sprites[17] = createSprite(images[17], 4, 1);
        sprites[19] = createSprite(images[19], 4, 1);
        sprites[21] = createSprite(images[21], 4, 1);
        sprites[23] = createSprite(images[23], 4, 1);
        // Four columns and two rows, eight frames: paintEnemies uses direction offset + 4 ×
        // (animFrame / 3) for type 8 enemies.
        sprites[25] = createSprite(images[25], 4, 2);
        // Tower sprites have 3 columns, one per level; paintTowers uses level + facing × 3, so
        // sprite 7 (4 rows) has four facings and sprite 8 (2 rows) two.
        sprites[4] = createSprite(images[4], 3, 1);
        sprites[6] = createSprite(images[6], 3, 1);
        sprites[8] = createSprite(images[8], 3, 2);
        sprites[7] = createSprite(images[7], 3, 4);
        sprites[5] = createSprite(images[5], 3, 1);
        sprites[3] = createSprite(images[3], 3, 1);
        // Five frames, one per HUD box drawn by drawFramedBox (frames 0 to 4).
        sprites[29] = createSprite(images[29], 5, 1);
        sprites[35] = createSprite(images[35], 2, 1);
        sprites[41] = createSprite(images[41], 2, 1);
        sprites[51] = createSprite(images[51], 2, 1);
        sprites[43] = createSprite(images[43], 2, 1);
        sprites[49] = createSprite(images[49], 2, 1);
        // Four frames in a 2 × 2 grid: drawStatsPanel shows frames 0 or 1 and 2 or 3 for the two
        // target classes.
        sprites[57] = createSprite(images[57], 2, 2);
        sprites[54] = createSprite(images[54], 2, 1);
        // Build cursor with four frames: 0 to 2 animate, frame 3 is shown where building isn't
        // allowed.
        sprites[60] = createSprite(images[60], 4, 1);
        sprites[52] = createSprite(images[52], 2, 1);
        sprites[50] = createSprite(images[50], 2, 1);
        sprites[42] = createSprite(images[42], 2, 1);
        sprites[40] = createSprite(images[40], 2, 1);
        sprites[34] = createSprite(images[34], 2, 1);
        sprites[32] = createSprite(images[32], 2, 1);
        sprites[30] = createSprite(images[30], 2, 1);
        sprites[28] = createSprite(images[28], 2, 1);
        sprites[26] = createSprite(images[26], 2, 1);
        sprites[24] = createSprite(images[24], 2, 1);
        sprites[22] = createSprite(images[22], 2, 1);
        sprites[1] = createSprite(images[1], 3, 1);
        sprites[9] = createSprite(images[9], 3, 1);
        sprites[20] = createSprite(images[20], 3, 1);
        // Eight frames each (2 × 4), the animated parts paintEnemies draws beside type 5 and type
        // 7 enemies.
        sprites[18] = createSprite(images[18], 2, 4);
        sprites[16] = createSprite(images[16], 2, 4);
        // Four frames each, cycled by effect age for effect types 2 and 1.
        sprites[14] = createSprite(images[14], 4, 1);
        sprites[12] = createSprite(images[12], 4, 1);
        spritesLoaded = true;
    }

    private static void allocSprites() {
        sprites = new Sprite[61];
    }

    // Decodes UTF-8 bytes, skipping the byte order mark.
    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        // A decoded string never has more chars than there are input bytes, so the byte length
        // bounds the buffer and index counts the chars written.
        char[] chars = new char[length];
        int index = 0;
        for (int i = 0; i < length; ++i) {
            int value = bytes[i] & 0xFF;
            // Bytes below 128 pass through; lead bytes from 128 to 223 start a two-byte sequence
            // and higher ones are read as three bytes. Example: C3 A9 gives ((0xC3 & 0x1F) << 6) |
            // (0xA9 & 0x3F) = 192 + 41 = 233.
            if (value >= 128) {
                if (value < 224) {
                    value = (value & 0x1F) << 6 | bytes[++i] & 0x3F;
                } else {
                    value = (value & 0xF) << 12 | (bytes[++i] & 0x3F) << 6 | bytes[++i] & 0x3F;
                    // A 65279 char (U+FEFF) is dropped wherever it appears, not only at the start
                    // of the text.
                    if (value == 65279) continue;
                }
            }
            chars[index++] = (char)value;
        }
        return new String(chars, 0, index);
    }

    // "/s.b" holds a count followed by key/value UTF string pairs.
    private String readStringResource(String key) {
        // Each call reads the resource from its start and scans pairs in order, so lookup cost
        // grows with the key's position in the table.
        InputStream stream = null;
        DataInputStream inputStream = null;
        try {
            stream = getClass().getResourceAsStream("/s.b");
            inputStream = new DataInputStream(stream);
            // Pairs are read until count runs out; if a key appears twice, the first value is
            // returned.
            int count = inputStream.readInt();
            while (count > 0) {
                String resourceKey = inputStream.readUTF();
                String value = inputStream.readUTF();
                if (resourceKey.equals(key)) {
                    // Values are returned with surrounding whitespace trimmed.
                    return value.trim();
                }
                --count;
            }
            // A missing key, a missing resource or any read error all give null.
            return null;
        }
        catch (Throwable throwable) {
            return null;
        }
        finally {
            // Closing the underlying stream is enough here; the DataInputStream adds no resource
            // of its own.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (Throwable t) {}
            }
        }
    }

    /**
     * Reads a string once per key and serves later calls from stringCache.
     */
    private String getCachedString(String key) {
        if (stringCache.containsKey(key)) {
            return (String)stringCache.get(key);
        }
        String value = readStringResource(key);
        stringCache.put(key, value);
        return value;
    }

    /**
     * Plays "/mlc.mid" once (loop count 1) if sound is on.
     */
    private void playMenuMusic() {
        playMusic("/mlc.mid", 1);
    }

    private void playGameMusic() {
        playMusic("/mgo.mid", 1);
    }

    /**
     * Starts the looping title track (loop count -1) only when nothing is playing, so returning to
     * a menu doesn't restart it.
     */
    private void playTitleMusic() {
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }
    }

    /**
     * Replaces the baseline-based starting value with font height + 1; the constructor calls it
     * before any layout uses lineHeight.
     */
    private static void updateLineHeight() {
        lineHeight = font.getHeight() + 1;
    }

    /**
     * Centres within the current clip, not the screen, so callers set the clip to the box they
     * want centred in. Example: clip x 38, width 100 and 40-pixel text gives x = 38 + 30 = 68.
     */
    private static void drawCenteredString(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Left-aligns 3 pixels inside the current clip.
     */
    private static void drawLeftString(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Right-aligns so the text ends 3 pixels before the clip's right edge.
     */
    private static void drawRightString(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws text with the digit strip image; characters not in the strip leave a gap.
    private static void drawDigits(String digits, int x, int y, Graphics graphics) {
        // The caller's clip is saved because each glyph is drawn through a one-glyph clip window;
        // it is restored at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Image digitImage = images[10];
        for (int i = 0; i < digits.length(); ++i) {
            // The glyph's position in the strip follows this character order; for example '0' is
            // index 9, so the strip is shifted left by 9 glyph widths.
            int index = "1234567890/x$%".indexOf(digits.charAt(i));
            if (index < 0) {
                // Characters not in the strip, such as spaces and letters, only move x on by 3
                // pixels.
                x += 3;
                continue;
            }
            // Clip to one glyph cell at x, then draw the whole strip shifted left so only the
            // wanted glyph shows through.
            graphics.setClip(x, y, digitWidth, digitHeight);
            graphics.drawImage(digitImage, x - digitWidth * index, y, Graphics.TOP | Graphics.LEFT);
            // Glyphs are spaced one pixel apart, which is why callers measure digit text as length
            // × (digitWidth + 1).
            x += digitWidth + 1;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * One frame of the game loop, run on the event thread. Each branch that wants another frame
     * queues run again, so the loop goes on only while some branch or another method such as
     * showNotify keeps queueing it.
     */
    public final void run() {
        Thread.yield();
        // Frame limiter: a call less than 40 ms after the last frame is queued again unchanged,
        // giving at most about 25 updates per second.
        if (System.currentTimeMillis() - GameScreen.lastFrameTime < 40L) {
            Display.getDisplay(GameMidlet.instance).callSerially(this);
            return;
        }
        // While another Displayable such as the high-score scene is current, the loop stops
        // without queueing; showNotify starts it again when this canvas returns.
        if (Display.getDisplay(GameMidlet.instance).getCurrent() != this) {
            return;
        }
        switch (GameScreen.screenState) {
            // Splash state 1 counts down 3000 ms, then swaps the logo for "/p.png" and moves to
            // splash state 2.
            case 1: {
                if (GameScreen.splashTimer > 0) {
                    GameScreen.splashTimer -= 40;
                } else {
                    // The old image is dropped and memory collected before the next full-screen
                    // image is decoded.
                    logo = null;
                    System.gc();
                    logo = GameScreen.loadImage("/p.png");
                    GameScreen.screenState = 2;
                    GameScreen.splashTimer = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            // Splash state 2 does the same with "/s.png" and then moves to loading state 17.
            case 2: {
                if (GameScreen.splashTimer > 0) {
                    GameScreen.splashTimer -= 40;
                } else {
                    logo = null;
                    System.gc();
                    logo = GameScreen.loadImage("/s.png");
                    GameScreen.screenState = 17;
                    GameScreen.splashTimer = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            // State 17 loads every image on its first frame, which blocks that frame, then keeps
            // the logo up for the rest of splashTimer before opening the main menu.
            case 17: {
                if (!spritesLoaded) {
                    playTitleMusic();
                    initSprites();
                }
                if (GameScreen.splashTimer > 0) {
                    GameScreen.splashTimer -= 40;
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                    break;
                }
                showMainMenu();
                return;
            }
            // Play and popup states update the game and then fall through to case 14, which
            // repaints and queues the next frame.
            case 6: 
            case 7: 
            case 8: 
            case 22: 
            case 23: 
            case 25: {
                updateGameState();
            }
            // State 14, the prompt before play, only repaints; handleStateKey leaves it on fire.
            case 14: {
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            // States 15 and 16 run enterHighScores once, which hands over to the main menu.
            case 15: 
            case 16: {
                enterHighScores();
                break;
            }
            // State 4 advances the menu bar slide each frame until updateMenuSlide switches to
            // nextState.
            case 4: {
                updateMenuSlide();
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
            }
        }
        // Recorded at the end of the pass, so the 40 ms gap is measured from when this frame's
        // work ended.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Recomputes every key flag from one key code plus the current gameAction. All flags are false
     * unless keyHeld, so calling it after a release clears them. A number key or its game action
     * sets the same flag, for example KEY_NUM4 or LEFT sets leftKeyPressed.
     */
    private static void updateKeyFlags(int key) {
        // Comparing absolute values lets key codes -6 and 6 both set this flag; -7 and 7 do the
        // same for the next one.
        leftSoftKeyPressed = keyHeld && Math.abs(key) == Math.abs(-6);
        rightSoftKeyPressed = keyHeld && Math.abs(key) == Math.abs(-7);
        fireKeyPressed = keyHeld && (key == KEY_NUM5 || gameAction == FIRE);
        leftKeyPressed = keyHeld && (key == KEY_NUM4 || gameAction == LEFT);
        rightKeyPressed = keyHeld && (key == KEY_NUM6 || gameAction == RIGHT);
        upKeyPressed = keyHeld && (key == KEY_NUM2 || gameAction == UP);
        downKeyPressed = keyHeld && (key == KEY_NUM8 || gameAction == DOWN);
        zeroKeyPressed = keyHeld && key == KEY_NUM0;
    }

    /**
     * 9999 matches no key constant and no game action, so every flag becomes false.
     */
    private void resetKeys() {
        lastKeyCode = 9999;
        gameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Common tail of the key handlers: drop the key so it is handled only once, repaint, and queue
     * a frame.
     */
    private void resetAndRedraw() {
        resetKeys();
        repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * Play-state keys. In states 24, 6 and 21 the number keys and game actions set keyBits, which
     * updateCursor later turns into cursor moves; in state 14 fire leaves the prompt.
     */
    private void handleStateKey(int key) {
        updateKeyFlags(key);
        switch (GameScreen.screenState) {
            case 24: 
            case 6: 
            case 21: {
                // keyBits holds GameCanvas's key state bits; each fire press adds FIRE_PRESSED
                if (key == KEY_NUM9) {
                    // Keys 9, 3, 7 and 1 set two direction bits and clear the opposite two; for
                    // example 9 gives right and down.
                    keyBits |= RIGHT_PRESSED | DOWN_PRESSED;
                    keyBits &= ~(UP_PRESSED | LEFT_PRESSED);
                } else if (key == KEY_NUM3) {
                    keyBits |= UP_PRESSED | RIGHT_PRESSED;
                    keyBits &= ~(LEFT_PRESSED | DOWN_PRESSED);
                } else if (key == KEY_NUM7) {
                    keyBits |= LEFT_PRESSED | DOWN_PRESSED;
                    keyBits &= ~(UP_PRESSED | RIGHT_PRESSED);
                } else if (key == KEY_NUM1) {
                    keyBits |= UP_PRESSED | LEFT_PRESSED;
                    keyBits &= ~(RIGHT_PRESSED | DOWN_PRESSED);
                } else if (key == KEY_NUM8 || gameAction == DOWN) {
                    keyBits |= DOWN_PRESSED;
                } else if (key == KEY_NUM2 || gameAction == UP) {
                    keyBits |= UP_PRESSED;
                } else if (key == KEY_NUM4 || gameAction == LEFT) {
                    keyBits |= LEFT_PRESSED;
                    keyBits &= ~RIGHT_PRESSED;
                } else if (key == KEY_NUM6 || gameAction == RIGHT) {
                    keyBits |= RIGHT_PRESSED;
                    keyBits &= ~LEFT_PRESSED;
                } else if (key == KEY_NUM5 || gameAction == FIRE) {
                    keyBits += FIRE_PRESSED;
                }
                // The key with absolute code 7 opens the pause menu from states 6 and 21, but not
                // from state 24.
                if (rightSoftKeyPressed && GameScreen.screenState != 24 && GameScreen.screenState != 25) {
                    pauseGame();
                    return;
                }
                break;
            }
            case 14: {
                // Fire leaves the prompt: a nextState of 8 (purchase popup) is kept, any other
                // target becomes play state 6.
                if (fireKeyPressed) {
                    GameScreen.screenState = nextState;
                    if (GameScreen.screenState != 8) {
                        GameScreen.screenState = 6;
                    }
                    resetAndRedraw();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Called after keyReleased has cleared keyHeld, so this sets every key flag to false.
     */
    private void handleKeyReleased(int key) {
        updateKeyFlags(key);
    }

    /**
     * Records the key, finds its game action unless its absolute code is 6 or 7, and passes it to
     * each handler in turn. Each handler returns unless screenState is one of its own, so a state
     * change made by an earlier handler decides which later handler acts on the same key.
     */
    public final void keyPressed(int key) {
        keyHeld = true;
        lastKeyCode = key;
        gameAction = 9999;
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            gameAction = getGameAction(lastKeyCode);
        }
        handleListInput(lastKeyCode);
        handlePanelInput(lastKeyCode);
        handleMenuInput(lastKeyCode);
        handleStateKey(lastKeyCode);
    }

    /**
     * Runs on key release. In the splash states fire ends the countdown; in state 20 the keys with
     * absolute code 6 or 7 turn sound on or off, store the choice and start the splash sequence.
     */
    private void handleSoundPrompt(int keyCode) {
        switch (GameScreen.screenState) {
            case 1: 
            case 2: 
            case 17: {
                // The flags still hold their values from the press here, because handleKeyReleased
                // clears them only after this call.
                if (fireKeyPressed) {
                    // A zero timer makes the next run() pass move on to the following splash
                    // state.
                    GameScreen.splashTimer = 0;
                    break;
                }
                break;
            }
            case 20: {
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    soundEnabled = true;
                    saveSettings();
                    GameScreen.screenState = 1;
                    GameScreen.splashTimer = 3000;
                }
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    soundEnabled = false;
                    saveSettings();
                    GameScreen.screenState = 1;
                    GameScreen.splashTimer = 3000;
                }
                // Any key released in state 20 repaints, even one that made no choice.
                resetAndRedraw();
                break;
            }
        }
    }

    /**
     * Acts on menuChoice: 0 loads the saved game, 1 starts a game or opens map select (state 9), 2
     * loads and pages "/ins.d" for state 13, 3 opens state 10, 4 state 11, 5 quits. Screens other
     * than play are entered through slide state 4 with nextState set.
     */
    private void handleMainMenu() {
        if (menuChoice == 0) {
            stopMusic();
            // loadGame ends in resetGameState, which shows the state 14 prompt; the saved state
            // read back into nextState decides where fire on that prompt goes.
            loadGame();
            hudDirty = true;
            bottomBarDirty = true;
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (menuChoice == 1) {
            // From map select a choice of 1 starts the highlighted map; from the main menu it
            // starts map 0 at once when only map 0 is unlocked.
            if (GameScreen.screenState == 9) {
                stopMusic();
                restartGame();
            } else {
                if (GameScreen.maxMap == 0) {
                    GameScreen.mapIndex = 0;
                    stopMusic();
                    restartGame();
                    return;
                }
                nextState = 9;
                GameScreen.screenState = 4;
            }
        } else if (menuChoice == 2) {
            textLines = null;
            System.gc();
            loadText("/ins.d");
            // Page size for the instructions: with lineHeight 14, rows are 15 pixels and (206 - (5
            // + 21 + 16 + 5)) / 15 = 159 / 15 = 10 lines per page.
            int rowHeight = lineHeight + 1;
            linesPerPage = (206 - (5 + (rowHeight + 6) + (lineHeight + 2) + 5)) / rowHeight;
            RichText.reset();
            // Wrapped to 146 pixels, the width paintInstructions draws at.
            textLines = richText.wrap(textBuffer.toString(), 146);
            // Ceiling of (line count - 2) / linesPerPage; for example 24 lines at 10 per page
            // gives 22 / 10 = 2 plus 1 for the remainder, 3 pages.
            pageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            nextState = 13;
            GameScreen.screenState = 4;
        } else if (menuChoice == 3) {
            nextState = 10;
            GameScreen.screenState = 4;
        } else if (menuChoice == 4) {
            nextState = 11;
            GameScreen.screenState = 4;
        } else if (menuChoice == 5) {
            // State 0 tells handleMenuInput not to redraw after quitting.
            GameScreen.screenState = 0;
            GameMidlet.quit();
        }
    }

    /**
     * Acts on the pause menu choice: 0 resumes the remembered state (19 becomes 6), 1 restarts the
     * current map, 2 opens in-game options (19) through the slide, 3 saves, stops music and
     * returns to the main menu.
     */
    private void handlePauseMenu() {
        if (menuChoice == 0) {
            bottomBarDirty = true;
            screenState = resumeState;
            if (screenState == 19) {
                screenState = 6;
            }
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (menuChoice == 1) {
            nextState = 6;
            resetGameState();
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (menuChoice == 2) {
            nextState = 19;
            screenState = 4;
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (menuChoice == 3) {
            saveGame();
            stopMusic();
            showMainMenu();
            // Back in the main menu, choice 0 is preselected only when a save exists, otherwise 1.
            menuChoice = saveExists ? 0 : 1;
        }
    }

    /**
     * Key handling for menu screens: 3 main menu, 9 map select, 10 and 19 options, 13
     * instructions, 18 pause menu.
     */
    private void handleMenuInput(int keyCode) {
        // Update movement/action keys
        updateKeyFlags(keyCode);

        switch (screenState) {
            case 3:
                if (leftKeyPressed) {
                    // Choice 0 is left out when there is no save, so moving left from the lowest
                    // allowed choice wraps to the last item.
                    if (menuChoice > (saveExists ? 0 : 1)) {
                        menuChoice--;
                    } else {
                        menuChoice = mainMenuItems.size() - 1;
                    }
                    resetAndRedraw();
                    return;
                }
                if (rightKeyPressed) {
                    // Right wraps from the last item to 0, or to 1 when there is no save.
                    menuChoice = menuChoice < mainMenuItems.size() - 1 ? menuChoice + 1 : saveExists ? 0 : 1;
                    resetAndRedraw();
                    return;
                }
                if (fireKeyPressed) {
                    handleMainMenu();
                    // After quitting (state 0) no redraw is queued.
                    if (screenState != 0) {
                        resetAndRedraw();
                        return;
                    }
                }
                break;
            case 9:
                if (downKeyPressed) {
                    // The map index wraps between 0 and maxMap, the highest unlocked map.
                    if (mapIndex < maxMap) {
                        mapIndex++;
                    } else {
                        mapIndex = 0;
                    }
                    resetAndRedraw();
                    return;
                }
                if (upKeyPressed) {
                    if (mapIndex > 0) {
                        mapIndex--;
                    } else {
                        mapIndex = maxMap;
                    }
                    resetAndRedraw();
                    return;
                }
                if (fireKeyPressed) {
                    // Fire on a map sets choice 1 so handleMainMenu starts that map.
                    menuChoice = 1;
                    handleMainMenu();
                    resetAndRedraw();
                    return;
                }
                if (leftSoftKeyPressed) {
                    nextState = 3;
                    screenState = 4;
                    resetAndRedraw();
                    return;
                }
                break;
            case 10:
            case 19:
                // Three rows: 0 vibration, 1 sound, 2 volume; up and down wrap between them.
                if (upKeyPressed) {
                    if (optionIndex > 0) {
                        optionIndex--;
                    } else {
                        optionIndex = 2;
                    }
                    resetAndRedraw();
                }
                if (downKeyPressed) {
                    if (optionIndex < 2) {
                        optionIndex++;
                    } else {
                        optionIndex = 0;
                    }
                    resetAndRedraw();
                }
                if (rightKeyPressed) {
                    if (optionIndex == 1) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playTitleMusic();
                        }
                    }
                    if (optionIndex == 2) {
                        // Volume rises by 5 while below 100 and is applied to the player at once.
                        if (volume < 100) volume += 5;
                        setVolume(volume);
                    }
                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            // A 200 ms vibration confirms that vibration was switched on.
                            vibrate(200);
                        }
                    }
                    resetAndRedraw();
                }
                if (leftKeyPressed) {
                    if (optionIndex == 1) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playTitleMusic();
                        }
                    }
                    if (optionIndex == 2) {
                        // Volume falls by 5 while above 0.
                        if (volume > 0) volume -= 5;
                        setVolume(volume);
                    }
                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                    }
                    resetAndRedraw();
                }
                if (fireKeyPressed) {
                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    if (optionIndex == 1) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playTitleMusic();
                        }
                    }
                    resetAndRedraw();
                }

                // Back / cancel logic
                if (leftSoftKeyPressed) {
                    // The left soft key drops the changes by reloading the stored settings; the
                    // right soft key below stores them with saveSettings instead.
                    stopMusic();
                    loadSettings();
                    // Where to go back to depends on whether the options came from the main menu
                    // (10) or the pause menu (19).
                    if (screenState == 10) {
                        menuChoice = 3;
                        showMainMenu();
                    }
                    if (screenState == 19) {
                        closeInGameOptions();
                    }
                    resetAndRedraw();
                }
                if (rightSoftKeyPressed) {
                    saveSettings();
                    if (screenState == 10) {
                        menuChoice = 3;
                        showMainMenu();
                    }
                    if (screenState == 19) {
                        closeInGameOptions();
                    }
                }
                break;
            case 13:
                // Down and up turn pages within 0..pageCount-1; fire or the left soft key returns
                // to the main menu with choice 2 selected.
                if (downKeyPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        resetAndRedraw();
                        return;
                    }
                    break;
                }
                if (upKeyPressed) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        resetAndRedraw();
                        return;
                    }
                    break;
                }
                if (!fireKeyPressed && !leftSoftKeyPressed) {
                    break;
                }
                menuChoice = 2;
                showMainMenu();
                resetAndRedraw();
                return;
            case 18:
                if (leftKeyPressed) {
                    // Left and right wrap through the pause menu items.
                    menuChoice = menuChoice > 0 ? menuChoice - 1 : pauseMenuItems.size() - 1;
                    resetAndRedraw();
                }
                if (rightKeyPressed) {
                    menuChoice = menuChoice < pauseMenuItems.size() - 1 ? menuChoice + 1 : 0;
                    resetAndRedraw();
                }
                if (fireKeyPressed) {
                    handlePauseMenu();
                    resetAndRedraw();
                    return;
                }
                break;

            default:
                break;
        }
    }

    // Key released handler
    public final void keyReleased(int keyCode) {
        gameAction = 9999;

        // Soft keys have no game action
        if (Math.abs(keyCode) != Math.abs(-6) &&
                Math.abs(keyCode) != Math.abs(-7)) {
            // The game action is found again for the released key so the bit cleared below matches
            // the one set on press.
            gameAction = super.getGameAction(keyCode);
        }

        // Clear the released key's bits
        if (keyCode == KEY_NUM9) keyBits = keyBits & ~(RIGHT_PRESSED | DOWN_PRESSED);
        else if (keyCode == KEY_NUM3) keyBits = keyBits & ~(UP_PRESSED | RIGHT_PRESSED);
        else if (keyCode == KEY_NUM7) keyBits = keyBits & ~(LEFT_PRESSED | DOWN_PRESSED);
        else if (keyCode == KEY_NUM1) keyBits = keyBits & ~(UP_PRESSED | LEFT_PRESSED);
        else if (keyCode == KEY_NUM8 || gameAction == DOWN) keyBits = keyBits & ~DOWN_PRESSED;
        else if (keyCode == KEY_NUM2 || gameAction == UP) keyBits = keyBits & ~UP_PRESSED;
        else if (keyCode == KEY_NUM4 || gameAction == LEFT) keyBits = keyBits & ~LEFT_PRESSED;
        else if ((keyCode == KEY_NUM6 || gameAction == RIGHT)) keyBits = keyBits & ~RIGHT_PRESSED;
        else if ((keyCode == KEY_NUM5 || gameAction == FIRE)) keyBits = keyBits & ~FIRE_PRESSED;

        // keyHeld is cleared before the handlers below, so handleKeyReleased's flag update gives
        // all false.
        keyHeld = false;

        handleSoundPrompt(keyCode);
        handleKeyReleased(keyCode);
    }

    /**
     * Draws a crooked, broken line from (x1, y1) toward (x2, y2), advancing one pixel along the
     * longer axis per step. After a random number of skipped steps below factor it adds a segment
     * from the last point to the current point moved by randomInt(4), that is -3..3, in one of the
     * two colours picked at random, so each call looks different.
     */
    private static void drawJitteredLine(Graphics g, int factor, int x1, int y1, int x2, int y2,
                                         int bgColor, int outlineColor) {
        int diffX = x2 - x1;
        int diffY = y2 - y1;

        // The step count is the longer axis, so that axis advances by exactly one pixel per step.
        int steps = Math.abs(diffX) > Math.abs(diffY) ? Math.abs(diffX) : Math.abs(diffY);

        int skip = randomPositive(factor);

        // Positions are 8.8 fixed point. The step is (dx << 16) / (steps << 8) = (dx / steps) ×
        // 256; for example dx 10 over 40 steps gives 64, a quarter pixel per step.
        int x = x1 << 8;
        int y = y1 << 8;

        // 8.8 fixed-point step per iteration
        int stepX = (diffX << 8 << 8) / (steps << 8);
        int stepY = (diffY << 8 << 8) / (steps << 8);

        for (int i = 1; i <= steps; i++) {
            x += stepX;
            y += stepY;

            // Skipped steps move the point on but draw nothing, so one segment spans several
            // steps.
            if (skip > 0) {
                skip--;
                continue;
            }

            skip = randomPositive(factor);

            int rx = (x >> 8) + randomInt(4);
            int ry = (y >> 8) + randomInt(4);

            g.setColor(randomPositive(2) == 0 ? bgColor : outlineColor);
            // Each segment starts where the last jittered point ended, so the pieces join into one
            // line.
            g.drawLine(x1, y1, rx, ry);

            x1 = rx;
            y1 = ry;
        }
    }


    /**
     * Repeats one image along a row (horizontal) or a column, clipped to length main or side. The
     * last tile starts at or past the end and is clipped away. The length for the other direction
     * isn't read; callers pass -1979 there. The clip is then reset to the full 176 × 206 screen,
     * not to the caller's clip.
     */
    private static void drawTiledImage(Graphics g, int imageIndex, int startX, int startY,int main, int side, boolean horizontal) {
        int imageWidth = images[imageIndex].getWidth();
        int imageHeight = images[imageIndex].getHeight();

        if (horizontal) {
            g.setClip(startX, startY, main, imageHeight);
            for (int x = startX; ; x += imageWidth) {
                g.drawImage(images[imageIndex], x, startY, Graphics.LEFT | Graphics.TOP);
                if (x >= startX + main) break;
            }
        } else {
            g.setClip(startX, startY, imageWidth, side);
            for (int y = startY; ; y += imageHeight) {
                g.drawImage(images[imageIndex], startX, y, Graphics.LEFT | Graphics.TOP);
                if (y >= startY + side) break;
            }
        }
        g.setClip(0, 0, 176, 206);
    }

    /**
     * Same as drawTiledImage but paints one frame of a sprite; the sprite is moved for each tile,
     * so its position afterwards is that of the last tile.
     */
    private static void drawTiledSprite(Graphics g, int spriteIndex, int frame, int startX,int startY,
                                        int main, int side, boolean horizontal) {
        int spriteWidth = sprites[spriteIndex].getWidth();
        int spriteHeight = sprites[spriteIndex].getHeight();

        if (horizontal) {
            g.setClip(startX, startY, main, spriteHeight);
            for (int x = startX; ; x += spriteWidth) {
                sprites[spriteIndex].setFrame(frame);
                sprites[spriteIndex].setPosition(x, startY);
                sprites[spriteIndex].paint(g);
                if (x >= startX + main) break;
            }
        } else {
            g.setClip(startX, startY, spriteWidth, side);
            for (int y = startY; ; y += spriteHeight) {
                sprites[spriteIndex].setFrame(frame);
                sprites[spriteIndex].setPosition(startX, y);
                sprites[spriteIndex].paint(g);
                if (y >= startY + side) break;
            }
        }
        g.setClip(0, 0, 176, 206);
    }


    /**
     * Draws states 1, 2, 17 and 20; any other state draws nothing here and is left to paintPlay
     * and paintMenus.
     */
    private void paintSplash(Graphics g) {
        switch (screenState) {
            case 1:
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 206);
                if (logo != null) {
                    g.drawImage(logo, 88, 103, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            }
            case 17: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 206);
                if (logo != null) {
                    g.drawImage(logo, 88, 103, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Loading progress bar
                if (this.imagesToLoad > 0 && this.imagesLoaded < this.imagesToLoad - 1) {
                    // The bar is drawn only while imagesLoaded < imagesToLoad - 1, so it
                    // disappears while the last image loads.
                    g.setColor(0);
                    g.drawLine(19, 183, 157, 183);
                    g.drawLine(19, 192, 157, 192);
                    g.drawLine(18, 184, 18, 192);
                    g.drawLine(157, 184, 157, 192);
                    g.setColor(7838123);
                    g.fillRect(19, 184, 138, 8);

                    // Fraction loaded in 8.8 fixed point times 33792 (132 × 256), shifted down 16
                    // bits, gives pixels out of 132. Example: 29 of 58 gives (29 << 16) / (58 <<
                    // 8) = 128, and 128 × 33792 >> 16 = 66.
                    int progressWidth = (this.imagesLoaded << 8 << 8) / (this.imagesToLoad - 1 << 8) * 33792 >> 8 >> 8;

                    g.setColor(16429315);
                    g.fillRect(22, 185, progressWidth, 6);
                    g.setColor(16711679);
                    g.fillRect(22, 186, progressWidth, 2);
                    g.setColor(1301);
                    // The rest of the 132-pixel track to the right of the filled part is drawn in
                    // the unfilled colours.
                    g.fillRect(22 + progressWidth, 185, 132 - progressWidth, 2);
                    g.setColor(2374727);
                    g.fillRect(22 + progressWidth, 186, 132 - progressWidth, 5);
                }
                break;
            }
            case 20: {
                // Background
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 206);

                // Title (centered, white)
                g.setColor(0xFFFFFF);
                String title = readStringResource("58");
                // The prompt text from key "58" sits in the middle; keys "60" and "61" go in the
                // bottom-left and bottom-right corners one pixel above a line's height from the
                // bottom.
                int titleY = (206 - lineHeight) / 2;
                drawCenteredString(title, titleY, g);

                // Bottom-left text
                textBuffer.setLength(0);
                textBuffer.append(readStringResource("60"));
                drawLeftString(textBuffer.toString(), 206 - lineHeight - 1, g);

                // Bottom-right text
                textBuffer.setLength(0);
                textBuffer.append(readStringResource("61"));
                drawRightString(textBuffer.toString(), 206 - lineHeight - 1, g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws menu states. During slide state 4 it chooses what to draw from nextState: main-menu
     * screens clear to the title background and draw the main picker, pause targets (18, 19) draw
     * only the picker over the game paintPlay has already drawn.
     */
    private void paintMenus(Graphics g) {
        switch (screenState) {
            case 3:
                clearScreen(g);
                drawMainMenu(g);
                return;

            case 4:
                switch (nextState) {
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        clearScreen(g);
                        drawMainMenu(g);
                        return;
                    case 18:
                    case 19:
                        drawPauseMenu(g);
                        return;
                }
                break;
            case 9:
                clearScreen(g);
                paintMapSelect(g);
                return;

            case 10:
                clearScreen(g);
                paintOptions(g);
                return;

            case 13:
                clearScreen(g);
                paintInstructions(g);
                return;

            case 18:
                drawPauseMenu(g);
                return;

            case 19:
                paintOptions(g);
                return;

            default:
                return;
        }
    }


    /**
     * Draws a 70-pixel label tab in the bottom-left (x 0) or bottom-right (x 106) corner with the
     * lowercased title centred in it. When lineHeight + 3 < 25 a corner sprite finishes the inner
     * edge; with taller fonts two black lines run down to the screen bottom instead.
     */
    private void drawSidePanel(Graphics g, String title, boolean leftSide) {
        int panelHeight = lineHeight + 2; // tabHeight
        int panelWidth = 70;              // tabWidth
        int panelX = leftSide ? 0 : 106;
        int spriteSize = 14;

        // The tab rises lineHeight + 6 pixels from the bottom; lineHeight 14 puts its top at 206 -
        // 16 - 4 = 186.
        int panelY = 206 - panelHeight - 4;

        // Reset clip to full screen
        g.setClip(0, 0, 176, 206);

        // Fill panel background
        g.setColor(0x4A6D90);
        g.fillRect(panelX, panelY, panelWidth, panelHeight + 4);

        // Draw title text
        g.setClip(panelX, panelY, panelWidth, panelHeight + 4);
        g.setColor(0xFFFFFF);
        // The clip is set to the tab so drawCenteredString centres the title inside it.
        drawCenteredString(title.toLowerCase(), 206 - panelHeight + 1, g);
        // Reset clip for panel borders
        g.setClip(0, 0, 176, 206);

        // Lines
        g.setColor(0x000000);
        g.drawLine(panelX, panelY, panelX + panelWidth - 1, panelY); // top line
        g.drawLine(panelX, panelY + 1, panelX + panelWidth - 1, panelY + 1);
        g.setColor(0xFFFFFF);
        g.drawLine(panelX, panelY + 3, panelX + panelWidth - 1, panelY + 3);

        // Side effect depending on line height
        if (lineHeight + 3 < 25) {
            // small font: draw corner sprite
            if (leftSide) {
                sprites[42].setFrame(1);
                sprites[42].setPosition(panelX + panelWidth, panelY);
            } else {
                sprites[42].setFrame(0);
                sprites[42].setPosition(panelX - spriteSize, panelY);
            }
            sprites[42].paint(g);
        } else {
            // large font: draw vertical border lines
            if (leftSide) {
                g.setColor(0x000000);
                g.drawLine(panelX + panelWidth - 1, panelY, panelX + panelWidth - 1, 206);
                g.drawLine(panelX + panelWidth, panelY, panelX + panelWidth, 206);
            } else {
                g.setColor(0x000000);
                g.drawLine(panelX, panelY, panelX, 206);
                g.drawLine(panelX + 1, panelY, panelX + 1, 206);
            }
        }
    }


    private void drawBackLabel(Graphics g) {
        // Left tab labelled with string "51".
        drawSidePanel(g, readStringResource("51"), true);
    }

    /**
     * Draws a one-line framed box centred vertically between the bars, from menuX across 176 -
     * menuMargins pixels, with the text centred on it; its height is lineHeight + 8 but at least
     * 19.
     */
    private void drawDialog(Graphics g, String text) {
        // Centre line between the bars: with lineHeight 14 and barHeight 14, (206 - 14 + 14) / 2 =
        // 103.
        int vCenter = (206 - lineHeight + barHeight) / 2;

        int dialogHeight = lineHeight + 8;
        if (dialogHeight < 19) dialogHeight = 19; // ensure min height
        int dialogWidth = 176 - menuMargins;

        // Adjust y so dialog stays centered around the text
        int dialogX = menuX;
        // The box top sits so the text line is centred in it: height 22 gives 103 - 4 - 2 = 97.
        int dialogY = vCenter - (dialogHeight - lineHeight) / 2 - 2;

        g.setColor(0x4A6D90);
        g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);

        // Outer black border
        g.setColor(0x000000);
        g.drawLine(dialogX + 1, dialogY, dialogX + dialogWidth - 1, dialogY); // top
        g.drawLine(dialogX, dialogY + 1, dialogX, dialogY + dialogHeight - 1); // left
        g.drawLine(dialogX + dialogWidth, dialogY + 1, dialogX + dialogWidth, dialogY + dialogHeight - 1); // right
        g.drawLine(dialogX + 1, dialogY + dialogHeight, dialogX + dialogWidth - 1, dialogY + dialogHeight); // bottom

        // Inner highlight lines
        g.setColor(0xA9C1DB);
        g.drawLine(dialogX + 1, dialogY + 2, dialogX + dialogWidth - 2, dialogY + 2); // top line 1
        g.drawLine(dialogX + 1, dialogY + 4, dialogX + dialogWidth - 2, dialogY + 4); // top line 2
        g.drawLine(dialogX + 2, dialogY + 1, dialogX + 2, dialogY + dialogHeight - 2); // left line 1
        g.drawLine(dialogX + 4, dialogY + 1, dialogX + 4, dialogY + dialogHeight - 2); // left line 2
        g.drawLine(dialogX + 6, dialogY + 1, dialogX + 6, dialogY + dialogHeight - 2); // left line 3

        g.drawLine(dialogX + dialogWidth - 2, dialogY + 2, dialogX + dialogWidth - 2, dialogY + dialogHeight - 2); // right
        g.drawLine(dialogX + 2, dialogY + dialogHeight - 2, dialogX + dialogWidth - 2, dialogY + dialogHeight - 2); // bottom

        // Draw decorative corners
        g.drawImage(images[39], dialogX - 1, dialogY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], dialogWidth + dialogX + 2, dialogY - 1, Graphics.TOP | Graphics.RIGHT);

        // Dialog text
        g.setColor(0xFFFFFF);
        drawCenteredString(text.toLowerCase(), vCenter, g);
    }

    /**
     * Besides clearing to black and drawing the logo, sets menuX to 22 and menuMargins to 44,
     * which the panel helpers drawn after it in the same frame read.
     */
    private void clearScreen(Graphics g) {
        this.menuX = 22;
        this.menuMargins = this.menuX * 2;

        g.setClip(0, 0, 176, 206);
        g.setColor(0);

        g.fillRect(0, 0, 176, 206);
        if (logo != null) {
            g.drawImage(logo, 88, 103, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Centres lowercased text in a column from clipX that is clipWidth wide, one pixel below y;
     * the clip stays set for the caller.
     */
    private void drawClippedText(Graphics g, String text, int y, int clipX, int clipWidth) {
        g.setClip(clipX, 0, clipWidth, 206);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        g.setColor(0xFFFFFF);
        drawCenteredString(textBuffer.toString(), y + 1, g);
    }

    private void drawTextRow(Graphics g, String text, int y) {
        drawClippedText(g, text, y, this.menuX, 176 - this.menuMargins);
    }

    /**
     * Draws a row separator from x to 176 - x + 4 and, when selected, a filled highlight with
     * white text; an unselected row's text keeps colour 0 from the separator.
     */
    private void drawMenuRow(Graphics g, String text, int y, boolean selected) {
        int x = this.menuX + 7;
        int w = 176 - this.menuMargins - 9;

        g.setColor(0);
        g.drawLine(x, y - 2, 176 - x + 4, y - 2);
        g.setColor(0x6B8AAA);
        g.drawLine(x, y - 1, 176 - x + 4, y - 1);
        g.setColor(0);

        if (selected) {
            g.setColor(0xFA8B02);
            g.fillRect(x, y - 1, w, lineHeight + 2);
            g.setColor(0xF05400);
            g.drawLine(x, y - 1, 176 - x + 4, y - 1);
            g.setColor(0xFFFFFF);
        }

        drawCenteredString(text.toLowerCase(), y, g);
    }

    /**
     * The left label is clipped to the row area; the clip then widens to the whole menu panel so
     * the right value ends 3 pixels from the panel edge.
     */
    private void drawTwoColumnRow(Graphics g, String left, String right, int y, boolean selected) {
        int x = this.menuX + 7;
        int w = 176 - this.menuMargins - 9;
        g.setClip(x, 0, w, 206);

        g.setColor(0);
        g.drawLine(x, y - 1, 176 - x + 4, y - 1);
        g.setColor(0x6B8AAA);
        g.drawLine(x, y, 176 - x + 4, y);
        g.setColor(0);

        if (selected) {
            g.setColor(0xFA8B02);
            g.fillRect(x, y, w, lineHeight + 1);
            g.setColor(0xF05400);
            g.drawLine(x, y, 176 - x + 4, y);
            g.setColor(0xFFFFFF);
        }

        drawLeftString(left.toLowerCase(), y, g);
        g.setClip(this.menuX, 0, 176 - this.menuMargins, 206);
        drawRightString(right.toLowerCase(), y, g);
        g.setColor(0);
    }



    /**
     * Draws the picker bar at the bottom: its top is 181 - menuSlide, so menuSlide going from -25
     * to 10 raises it from just below the screen to y 171. The current item's name is centred
     * between two arrow sprites.
     */
    private void drawMainMenu(Graphics g) {
        int pickerY = 181 - menuSlide;

        sprites[40].setFrame(0);
        sprites[40].setPosition(0, pickerY + 7);
        sprites[40].paint(g);

        sprites[40].setFrame(1);
        sprites[40].setPosition(167, pickerY + 7);
        sprites[40].paint(g);

        sprites[42].setFrame(0);
        sprites[42].setPosition(9, pickerY);
        sprites[42].paint(g);

        sprites[42].setFrame(1);
        sprites[42].setPosition(153, pickerY);
        sprites[42].paint(g);

        // Main picker box background
        g.setColor(0x4A6D90);
        g.fillRect(23, pickerY, 130, 25);

        // Outer border
        g.setColor(0x000000);
        g.drawLine(23, pickerY, 153, pickerY); // top
        g.drawLine(23, pickerY + 1, 153, pickerY + 1);
        g.drawLine(23, 206 - menuSlide - 1, 153, 206 - menuSlide - 1); // bottom
        g.drawLine(23, 206 - menuSlide - 2, 153, 206 - menuSlide - 2);

        // Inner lines
        g.setColor(0xA9C1DB);
        g.drawLine(23, pickerY + 3, 153, pickerY + 3);
        g.drawLine(23, 206 - menuSlide - 4, 153, 206 - menuSlide - 4);

        // Item name area background
        int nameY = pickerY + (25 - lineHeight) / 2;
        g.setColor(0x27486B);
        g.fillRect(38, nameY - 1, 100, lineHeight + 1);

        g.setColor(0x193256);
        g.drawLine(38, nameY - 1, 137, nameY - 1);
        g.drawLine(38, nameY + lineHeight, 137, nameY + lineHeight);

        // Clip and draw text
        g.setClip(38, pickerY, 100, 25);
        g.setColor(0xFFFFFF);

        drawCenteredString(mainMenuItems.elementAt(menuChoice).toString(), nameY, g);

        // Reset clip
        g.setClip(0, 0, 176, 206);

        sprites[41].setFrame(0);
        sprites[41].setPosition(25, pickerY + 8);
        sprites[41].paint(g);

        sprites[41].setFrame(1);
        sprites[41].setPosition(138, pickerY + 8);
        sprites[41].paint(g);
    }

    /**
     * Draws one page of the wrapped text in a framed panel sized to the lines on that page, with a
     * title from string "40", the left back tab and, when there is more than one page, an
     * "n/total" counter in the right tab.
     */
    private void paintInstructions(Graphics g) {
        int idx    = pageIndex * linesPerPage;
        int total  = textLines.size();
        int lh     = lineHeight + 1;
        int listH  = linesPerPage * lh;
        // On the last page the panel shrinks to the lines left, total - 2 - idx of them; for
        // example 24 lines, 10 per page, page 3 (idx 20) gives 2 lines.
        if (total - 1 - idx - 1 < linesPerPage) {
            listH = (total - 1 - idx - 1) * lh;
        }
        int panelH = listH + (lh + 6) + 7;
        g.setColor(0x4A6D90);
        g.fillRect(10, 5, 156, panelH);
        g.setColor(0);
        g.drawLine(11, 5, 165, 5);
        g.drawLine(10, 6, 10, 5 + panelH - 1);
        g.drawLine(166, 6, 166, 5 + panelH - 1);
        g.drawLine(11, 5 + panelH, 165, 5 + panelH);
        g.setColor(0xA9C1DB);
        g.drawLine(11, 7, 164, 7);
        g.drawLine(11, 9, 164, 9);
        g.drawLine(12, 6, 12, 5 + panelH - 2);
        g.drawLine(14, 6, 14, 5 + panelH - 2);
        g.drawLine(16, 6, 16, 5 + panelH - 2);
        g.drawLine(164, 7, 164, 5 + panelH - 2);
        g.drawLine(12, 5 + panelH - 2, 164, 5 + panelH - 2);
        g.drawImage(images[39],   9, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], 168, 4, Graphics.TOP | Graphics.RIGHT);
        drawClippedText(g, readStringResource("40"), 9, 10, 156);
        g.setColor(0);
        g.drawLine(17, 11 + lh, 163, 11 + lh);
        int ty = 4 + (lh + 4);
        g.setClip(0, 0, 176, 206);
        g.setColor(0xFFFFFF);
        // Text starts below the title rule, 146 pixels wide, limited to the panel height without
        // the title row.
        richText.drawPage(textLines, idx, 20, ty + 5, 146, panelH - lh - 7, g, 0, 1);
        drawBackLabel(g);
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawSidePanel(g, textBuffer.toString(), false);
        }
    }

    /**
     * Options panel with a title and three two-column rows (vibration, sound, volume); a row is
     * highlighted when its top falls between highlightY and highlightY + lh.
     */
    private void paintOptions(Graphics g) {
        int lh       = lineHeight + 2;
        drawBackLabel(g);
        drawSidePanel(g, readStringResource("50"), false);
        g.setClip(menuX - 1, 0, 176 - menuX + 2, 206);
        // Panel height is a title row, 6 pixels of spacing and three rows: with lineHeight 14, lh
        // 16 gives 16 + 6 + 48 = 70.
        int panH = lh + 4 + 2 + 3 * lh;
        int panY = (206 - panH) / 2;
        int panW = 176 - menuMargins;
        g.setColor(0x4A6D90);
        g.fillRect(menuX, panY, panW, panH);
        g.setColor(0);
        g.drawLine(menuX + 1, panY, menuX + panW - 1, panY);
        g.drawLine(menuX, panY + 1, menuX, panY + panH - 1);
        g.drawLine(menuX + panW, panY + 1, menuX + panW, panY + panH - 1);
        g.drawLine(menuX + 1, panY + panH, menuX + panW - 1, panY + panH);
        g.setColor(0xA9C1DB);
        g.drawLine(menuX + 1, panY + 2, menuX + panW - 2, panY + 2);
        g.drawLine(menuX + 1, panY + 4, menuX + panW - 2, panY + 4);
        g.drawLine(menuX + 2, panY + 1, menuX + 2, panY + panH - 2);
        g.drawLine(menuX + 4, panY + 1, menuX + 4, panY + panH - 2);
        g.drawLine(menuX + 6, panY + 1, menuX + 6, panY + panH - 2);
        g.drawLine(menuX + panW - 2, panY + 2, menuX + panW - 2, panY + panH - 2);
        g.drawLine(menuX + 2, panY + panH - 2, menuX + panW - 2, panY + panH - 2);
        g.drawImage(images[39], menuX - 1, panY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], menuX + panW + 2, panY - 1, Graphics.TOP | Graphics.RIGHT);
        drawTextRow(g, readStringResource("39"), panY + 4);
        int rowY = panY + 4 + lh + 1;
        // highlightY is one pixel above the selected row's top, so only that row's rowY falls
        // inside the range test.
        int highlightY = rowY + optionIndex * lh - 1;
        g.setColor(0);
        drawTwoColumnRow(g, readStringResource("45"),
            vibrationEnabled ? readStringResource("52") : readStringResource("53"),
            rowY, rowY >= highlightY && rowY <= highlightY + lh);
        rowY += lh;
        drawTwoColumnRow(g, readStringResource("46"),
            soundEnabled ? readStringResource("52") : readStringResource("53"),
            rowY, rowY >= highlightY && rowY <= highlightY + lh);
        rowY += lh;
        drawTwoColumnRow(g, readStringResource("47"),
            new StringBuffer().append(volume).append("%").toString(),
            rowY, rowY >= highlightY && rowY <= highlightY + lh);
    }

    /**
     * Same picker layout as drawMainMenu, showing the pause menu item; y = 206 - 25 - menuSlide is
     * the same 181 - menuSlide.
     */
    private void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, 176, 206);
        int y = 206 - 25 - menuSlide;
        sprites[40].setFrame(0);
        sprites[40].setPosition(0, 7 + y);
        sprites[40].paint(g);
        sprites[40].setFrame(1);
        sprites[40].setPosition(167, 7 + y);
        sprites[40].paint(g);
        sprites[42].setFrame(0);
        sprites[42].setPosition(9, y);
        sprites[42].paint(g);
        sprites[42].setFrame(1);
        sprites[42].setPosition(153, y);
        sprites[42].paint(g);
        g.setColor(0x4A6D90);
        g.fillRect(23, y, 176 - 23 - 23, 25);
        g.setColor(0);
        g.drawLine(23, y, 153, y);
        g.drawLine(23, y + 1, 153, y + 1);
        g.drawLine(23, 206 - menuSlide - 1, 153, 206 - menuSlide - 1);
        g.drawLine(23, 206 - menuSlide - 2, 153, 206 - menuSlide - 2);
        g.setColor(0xA9C1DB);
        g.drawLine(23, y + 3, 153, y + 3);
        g.drawLine(23, 206 - menuSlide - 4, 153, 206 - menuSlide - 4);
        int midY = y + (25 - lineHeight) / 2;
        g.setColor(0x27486B);
        g.fillRect(38, midY - 1, 176 - 76, lineHeight + 1);
        g.setColor(0x193256);
        g.drawLine(38, midY - 1, 137, midY - 1);
        g.drawLine(38, midY + lineHeight, 137, midY + lineHeight);
        g.setClip(38, y, 176 - 76, 25);
        g.setColor(0xFFFFFF);
        drawCenteredString(pauseMenuItems.elementAt(menuChoice).toString(), midY, g);
        g.setClip(0, 0, 176, 206);
        sprites[41].setFrame(0);
        sprites[41].setPosition(25, 8 + y);
        sprites[41].paint(g);
        sprites[41].setFrame(1);
        sprites[41].setPosition(138, 8 + y);
        sprites[41].paint(g);
    }

    /**
     * Lists maps 0..maxMap, each labelled with its own string ("8", "7", "6", "5" for maps 0 to
     * 3), and highlights mapIndex; the panel grows by one row per unlocked map.
     */
    private void paintMapSelect(Graphics g) {
        int lh       = lineHeight + 3;
        // Height: lh × (maxMap + 2) covers the title row and one row per map, plus the border.
        int panelH   = lh * (maxMap + 2) - 1 + 4 + 2;
        drawBackLabel(g);
        g.setClip(menuX - 1, 0, 176 - menuX + 2, 206);
        int panelY   = (206 - panelH) / 2;
        int panelW   = 176 - menuMargins;
        g.setColor(0x4A6D90);
        g.fillRect(menuX, panelY, panelW, panelH);
        g.setColor(0);
        g.drawLine(menuX + 1, panelY, menuX + panelW - 1, panelY);
        g.drawLine(menuX, panelY + 1, menuX, panelY + panelH - 1);
        g.drawLine(menuX + panelW, panelY + 1,
            menuX + panelW, panelY + panelH - 1);
        g.drawLine(menuX + 1, panelY + panelH, menuX + panelW - 1, panelY + panelH);
        g.setColor(0xA9C1DB);
        g.drawLine(menuX + 1, panelY + 2, menuX + panelW - 2, panelY + 2);
        g.drawLine(menuX + 1, panelY + 4, menuX + panelW - 2, panelY + 4);
        g.drawLine(menuX + 2, panelY + 1, menuX + 2, panelY + panelH - 2);
        g.drawLine(menuX + 4, panelY + 1, menuX + 4, panelY + panelH - 2);
        g.drawLine(menuX + 6, panelY + 1, menuX + 6, panelY + panelH - 2);
        g.drawLine(menuX + panelW - 2, panelY + 2,
            menuX + panelW - 2, panelY + panelH - 2);
        g.drawLine(menuX + 2, panelY + panelH - 2,
            menuX + panelW - 2, panelY + panelH - 2);
        g.drawImage(images[39], menuX - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], menuX + panelW + 2, panelY - 1, Graphics.TOP | Graphics.RIGHT);
        drawTextRow(g, readStringResource("11"), panelY + 4);
        int rowY  = panelY + 4 + lh + 1;
        int y     = rowY;
        for (int i = 0; i <= maxMap; i++) {
            switch (i) {
                case 3: drawMenuRow(g, readStringResource("5"),  y, i == mapIndex); break;
                case 2: drawMenuRow(g, readStringResource("6"),  y, i == mapIndex); break;
                case 1: drawMenuRow(g, readStringResource("7"),  y, i == mapIndex); break;
                case 0: drawMenuRow(g, readStringResource("8"),  y, i == mapIndex); break;
            }
            y += lh;
        }
    }

    /**
     * Draws the play field under popups, lists and menus: states 6, 14, 18, 19, 21, 23, 24 and 25
     * paint the game and then their overlay. State 22 draws only the popup, over what is already
     * on screen.
     */
    private void paintPlay(Graphics g) {
        switch (screenState) {
            case 6:
                paintGame(g);
                break;
            case 4:
                if (nextState == 19 || nextState == 18) { paintGame(g); return; }
                break;
            case 22:
                drawPopup(g);
                break;
            case 21:
            case 23:
                paintGame(g);
                drawPopup(g);
                break;
            case 25:
            case 24:
                paintGame(g);
                drawList(g);
                break;
            case 19:
            case 18:
                paintGame(g);
                break;
            case 14:
                paintGame(g);
                paintMessage(g);
                break;
        }
    }

    /**
     * HUD value box: an icon frame from sprite 29 sits 15 pixels left of the box and images[31]
     * caps its right end.
     */
    private static void drawFramedBox(Graphics g, int frame, int x, int y, int w, int h) {
        sprites[29].setFrame(frame);
        sprites[29].setPosition(x - 15, y);
        sprites[29].paint(g);
        g.setColor(0x193256);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
        g.drawLine(x + w, y, x + w, y + h - 1);
        g.drawImage(images[31], x + w, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows wave + 1, so the first wave reads 1; digits are centred by their glyph pitch, for
     * example two 7-pixel digits (16 pixels) in a 22-pixel box start 3 pixels in.
     */
    private void drawWaveLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(wave + 1);
        int digits = messageBuffer.length();
        drawFramedBox(g, 0, 20, y, w, 10);
        int tx = 20 + (w - digits * (digitWidth + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void drawHealthLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(health);
        int digits = messageBuffer.length();
        // (176 - w + 15) / 2 centres the box together with its 15-pixel icon: for w 22, 169 / 2 =
        // 84.
        int base = (176 - w + 15) / 2;
        drawFramedBox(g, 1, base, y, w, 10);
        int tx = base + (w - digits * (digitWidth + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void drawBudgetLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(budget);
        int digits = messageBuffer.length();
        // Right-aligned 5 pixels from the screen edge: 171 - 22 = 149.
        int fx = 171 - w;
        drawFramedBox(g, 2, fx, y, w, 10);
        int tx = fx + (w - digits * (digitWidth + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void drawPowerLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(power);
        int digits = messageBuffer.length();
        // Placed at 97 - w but never right of the centred position; with w 22 that is the smaller
        // of 75 and 84, so 75.
        int fx = 97 - w;
        if (fx > (176 - w + 15) / 2)
            fx = (176 - w + 15) / 2;
        drawFramedBox(g, 3, fx, y, w, 10);
        int tx = fx + (w - digits * (digitWidth + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void drawScoreLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(score);
        int digits = messageBuffer.length();
        int fx = 171 - w;
        drawFramedBox(g, 4, fx, y, w, 10);
        int tx = fx + (w - digits * (digitWidth + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    /**
     * Draws the map scrolled by (scrollX, scrollY) and shifted down by barHeight, then enemies,
     * towers, health bars, shots and effects, clipped between the two bars. The bars are repainted
     * only when flagged, so between redraws their pixels are those left by earlier frames.
     */
    private void paintGame(Graphics g) {
        g.setClip(0, barHeight, 176, 206 - 2 * barHeight);
        // LayerManager.paint puts the view origin at (x, y); the negative scroll puts map point
        // (scrollX, scrollY) at screen (0, barHeight).
        layerManager.paint(g, -scrollX, -scrollY + barHeight);
        g.setClip(0, barHeight, 176, 206 - 2 * barHeight);
        paintEnemies(g);
        paintTowers(g);
        paintEnemyHealthBars(g);
        drawShots(g);
        paintEffects(g);
        // top and bottom bars are only redrawn when flagged
        if (hudDirty) {
            g.setClip(0, 0, 176, barHeight);
            g.setColor(0x4A6D90);
            g.fillRect(0, 0, 176, barHeight);
            g.setColor(0xA9C1DB);
            g.drawLine(0, barHeight - 3, 176, barHeight - 3);
            g.setColor(0);
            g.drawLine(0, barHeight - 1, 176, barHeight - 1);
            g.setClip(0, 0, 176, barHeight);
            // Top bar: wave, health and budget; the bottom bar below holds power and a wider score
            // box.
            drawWaveLabel(g, 1, 22);
            drawHealthLabel(g, 1, 22);
            drawBudgetLabel(g, 1, 22);
            hudDirty = false;
        }
        if (bottomBarDirty) {
            g.setClip(0, 206 - barHeight, 176, barHeight);
            g.setColor(0x4A6D90);
            g.fillRect(0, 206 - barHeight, 176, barHeight);
            g.setColor(0xA9C1DB);
            g.drawLine(0, 206 - barHeight + 2, 176, 206 - barHeight + 2);
            g.setColor(0);
            g.drawLine(0, 206 - barHeight, 176, 206 - barHeight);
            g.setClip(0, 206 - barHeight, 176, barHeight);
            drawPowerLabel(g, 206 - barHeight + 3, 22);
            drawScoreLabel(g, 206 - barHeight + 3, 44);
            bottomBarDirty = false;
        }
        // Cursor, sparks and arcs are drawn after the bars so they sit on top.
        paintCursor(g);
        drawSparks(g);
        drawArcs(g);
    }

    /**
     * The state 14 prompt: string "59" in a dialog over the game.
     */
    private void paintMessage(Graphics g) {
        g.setColor(0);
        drawDialog(g, readStringResource("59"));
    }

    /**
     * All three painters run every frame and each draws only its own states. In state 4 with a
     * pause target paintPlay draws the game and paintMenus then draws the sliding bar on top, so
     * the call order sets the layering.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        paintPlay(g);
        paintMenus(g);
        paintSplash(g);
    }

    private static void setDefaults() {
        soundEnabled = true;
        volume = 50;
        vibrationEnabled = true;
    }

    /**
     * Creates store "A" and, only if it is empty, writes the current settings as its first record.
     * The layout, boolean sound, byte volume, boolean vibration, int maxMap, must match
     * loadSettings and saveSettings.
     */
    private static void createDefaultRecord() {
        try {
            recordStore = RecordStore.openRecordStore("A", true);
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(soundEnabled);
                dos.writeByte(volume);
                dos.writeBoolean(vibrationEnabled);
                dos.writeInt(maxMap);
                recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Reads the first record of store "A". Any failure, such as a missing store or a short record,
     * falls back to setDefaults and creates the store; setDefaults resets sound, volume and
     * vibration but not maxMap.
     */
    private void loadSettings() {
        boolean loaded = true;
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            int id = re.nextRecordId();
            byte[] data = recordStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            soundEnabled = dis.readBoolean();
            volume = dis.readByte();
            vibrationEnabled = dis.readBoolean();
            maxMap = dis.readInt();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }
        if (!loaded) {
            setDefaults();
            createDefaultRecord();
        }
    }

    /**
     * Writes record id 1, the first id a new record store gives out, so it overwrites the record
     * createDefaultRecord added; errors are ignored.
     */
    private static void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundEnabled);
            dos.writeByte(volume);
            dos.writeBoolean(vibrationEnabled);
            dos.writeInt(maxMap);
            recordStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Writes a game in a fixed order that readState mirrors field for field, so a change to one
     * side must be made to the other or every later field is misread. Empty slots write only their
     * key, so the record length varies.
     */
    private void writeState(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(mapIndex);
        dataOutputStream.writeInt(wave);
        dataOutputStream.writeInt(resumeState);
        dataOutputStream.writeInt(anchorX);
        dataOutputStream.writeInt(anchorY);
        dataOutputStream.writeInt(scrollX);
        dataOutputStream.writeInt(scrollY);
        dataOutputStream.writeInt(score);
        dataOutputStream.writeInt(budget);
        dataOutputStream.writeInt(health);
        dataOutputStream.writeInt(rating);
        dataOutputStream.writeInt(waveEntry);
        // -1979 marks an unused slot; only its marker is stored
        for (int i = 0; i < 40; i++) {
            dataOutputStream.writeInt(enemyX[i]);
            if (enemyX[i] == -1979) continue;
            dataOutputStream.writeInt(enemyY[i]);
            dataOutputStream.writeByte(enemyDrawOffsetX[i]);
            dataOutputStream.writeByte(enemyDrawOffsetY[i]);
            dataOutputStream.writeByte(enemyType[i]);
            dataOutputStream.writeByte(enemyDelay[i]);
            dataOutputStream.writeByte(enemySpeed[i]);
            dataOutputStream.writeByte(enemyDirection[i]);
            dataOutputStream.writeByte(enemyClass[i]);
            dataOutputStream.writeByte(enemyWaypoint[i]);
            dataOutputStream.writeInt(enemyHealth[i]);
            dataOutputStream.writeInt(enemySlowTimer[i]);
        }
        dataOutputStream.writeInt(spawnClock);
        for (int i = 0; i < 30; i++) {
            dataOutputStream.writeInt(shotType[i]);
            if (shotType[i] == -1979) continue;
            dataOutputStream.writeInt(shotStartX[i]);
            dataOutputStream.writeInt(shotStartY[i]);
            dataOutputStream.writeInt(shotTargetX[i]);
            dataOutputStream.writeInt(shotTargetY[i]);
            dataOutputStream.writeInt(shotTravel[i]);
            dataOutputStream.writeInt(shotX[i]);
            dataOutputStream.writeInt(shotY[i]);
            dataOutputStream.writeInt(shotSpeed[i]);
            dataOutputStream.writeInt(shotDamage[i]);
            dataOutputStream.writeInt(shotTarget[i]);
        }
        for (int i = 0; i < 200; i++) {
            dataOutputStream.writeInt(towerX[i]);
            if (towerX[i] == -1979) continue;
            dataOutputStream.writeInt(towerY[i]);
            // Type, level and build delay go out as single bytes, so each must fit in a byte.
            dataOutputStream.writeByte(towerType[i]);
            dataOutputStream.writeByte(towerLevel[i]);
            dataOutputStream.writeInt(towerTimer[i]);
            dataOutputStream.writeByte(towerBuildDelay[i]);
            dataOutputStream.writeBoolean(towerCharged[i]);
        }
        // The grid is written column by column, cellCols × cellRows bytes sized by the current
        // map; readState loads the same map first so the sizes agree.
        for (int i = 0; i < cellCols; i++) {
            for (int j = 0; j < cellRows; j++) {
                dataOutputStream.writeByte(cellMap[i][j]);
            }
        }
        dataOutputStream.writeInt(purchaseLimit);
        dataOutputStream.writeInt(pendingStage);
    }

    /**
     * Deletes store "C" and writes one new record, so the store holds only the latest save; on
     * failure the store is deleted so no partial save remains.
     */
    private void saveGame() {
        GameScreen.deleteSave();
        try {
            GameScreen.saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            this.writeState(dataOutputStream);
            GameScreen.saveStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            GameScreen.saveStore.closeRecordStore();
        } catch (Exception e) {
            GameScreen.deleteSave();
        }
        finally {
            if (GameScreen.saveStore != null) {
                try {
                    GameScreen.saveStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {}
    }

    /**
     * mapIndex is read first because resetGameState reloads that map, which sizes cellMap and
     * clears the tables before the saved contents fill them. Data not in the save is rebuilt:
     * fixed-point enemy positions, sprites and sizes, tower stats from type and level, the draw
     * order, and power.
     */
    private void readState(DataInputStream dataInputStream) throws IOException {
        mapIndex = dataInputStream.readInt();
        this.resetGameState();
        wave = dataInputStream.readInt();
        // saved as the current state, restored as the next one
        nextState = dataInputStream.readInt();
        anchorX = dataInputStream.readInt();
        anchorY = dataInputStream.readInt();
        scrollX = dataInputStream.readInt();
        scrollY = dataInputStream.readInt();
        score = dataInputStream.readInt();
        budget = dataInputStream.readInt();
        health = dataInputStream.readInt();
        rating = dataInputStream.readInt();
        waveEntry = dataInputStream.readInt();
        for (int i = 0; i < 40; i++) {
            enemyX[i] = dataInputStream.readInt();
            if (enemyX[i] == -1979) continue;
            enemyY[i] = dataInputStream.readInt();
            enemyDrawOffsetX[i] = dataInputStream.readByte();
            enemyDrawOffsetY[i] = dataInputStream.readByte();
            enemyType[i] = dataInputStream.readByte();
            enemyDelay[i] = dataInputStream.readByte();
            enemySpeed[i] = dataInputStream.readByte();
            enemyDirection[i] = dataInputStream.readByte();
            enemyClass[i] = dataInputStream.readByte();
            enemyWaypoint[i] = dataInputStream.readByte();
            enemyHealth[i] = dataInputStream.readInt();
            enemySlowTimer[i] = dataInputStream.readInt();
            // Fixed-point positions restart at whole pixels, so any sub-pixel remainder is
            // dropped.
            enemyPosX10[i] = enemyX[i] * 10;
            enemyPosY10[i] = enemyY[i] * 10;
            this.assignEnemySprite(i);
            this.measureEnemySprite(i);
        }
        spawnClock = dataInputStream.readInt();
        for (int i = 0; i < 30; i++) {
            shotType[i] = dataInputStream.readInt();
            if (shotType[i] == -1979) continue;
            shotStartX[i] = dataInputStream.readInt();
            shotStartY[i] = dataInputStream.readInt();
            shotTargetX[i] = dataInputStream.readInt();
            shotTargetY[i] = dataInputStream.readInt();
            shotTravel[i] = dataInputStream.readInt();
            shotX[i] = dataInputStream.readInt();
            shotY[i] = dataInputStream.readInt();
            shotSpeed[i] = dataInputStream.readInt();
            shotDamage[i] = dataInputStream.readInt();
            shotTarget[i] = dataInputStream.readInt();
        }
        // The draw order is emptied and rebuilt by insertTowerSorted as each tower is read.
        this.fillEmpty(drawOrder);
        for (int i = 0; i < 200; i++) {
            towerX[i] = dataInputStream.readInt();
            if (towerX[i] == -1979) continue;
            towerY[i] = dataInputStream.readInt();
            towerType[i] = dataInputStream.readByte();
            towerLevel[i] = dataInputStream.readByte();
            towerTimer[i] = dataInputStream.readInt();
            towerBuildDelay[i] = dataInputStream.readByte();
            towerCharged[i] = dataInputStream.readBoolean();
            towerRange[i] = GameScreen.getTowerRange(towerType[i], towerLevel[i]);
            towerDamage[i] = GameScreen.getTowerDamage(towerType[i], towerLevel[i]);
            towerReload[i] = GameScreen.getTowerReload(towerType[i], towerLevel[i]);
            towerShotSpeed[i] = GameScreen.getTowerShotSpeed(towerType[i]);
            towerPower[i] = GameScreen.getTowerPower(towerType[i], towerLevel[i]);
            towerTargets[i] = GameScreen.getTowerTargets(towerType[i]);
            this.assignTowerSprite(i);
            this.measureTowerSprite(i);
            this.insertTowerSorted(i);
        }
        for (int i = 0; i < cellCols; i++) {
            for (int j = 0; j < cellRows; j++) {
                cellMap[i][j] = dataInputStream.readByte();
            }
        }
        purchaseLimit = dataInputStream.readInt();
        this.pendingStage = dataInputStream.readInt();
        // Power isn't stored; it is recomputed from the restored towers.
        power = GameScreen.netPower();
    }

    /**
     * Reads the first record of store "C" into the game state; errors are ignored, leaving
     * whatever readState had set before the failure.
     */
    private void loadGame() {
        try {
            GameScreen.saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration recordEnumeration = GameScreen.saveStore.enumerateRecords(null, null, false);
            int recordId = recordEnumeration.nextRecordId();
            byte[] data = GameScreen.saveStore.getRecord(recordId);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            this.readState(dataInputStream);
            GameScreen.saveStore.closeRecordStore();
        } catch (Exception e) {}
        finally {
            if (GameScreen.saveStore != null) {
                try {
                    GameScreen.saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * True when store "C" opens and has at least one record; a missing store throws on open and
     * gives false.
     */
    private static boolean hasSavedGame() {
        boolean hasRecords = false;
        RecordEnumeration recordEnumeration = null;
        try {
            GameScreen.saveStore = RecordStore.openRecordStore("C", false);
            recordEnumeration = GameScreen.saveStore.enumerateRecords(null, null, false);
            hasRecords = recordEnumeration.numRecords() > 0;
            GameScreen.saveStore.closeRecordStore();
            GameScreen.saveStore = null;
            System.gc();
        } catch (Exception e) {
            hasRecords = false;
        }
        if (GameScreen.saveStore != null) {
            try {
                GameScreen.saveStore.closeRecordStore();
            } catch (Exception e) {}
        }
        GameScreen.saveStore = null;
        System.gc();
        return hasRecords;
    }

    private void clearScores() {
        this.scoreNames.removeAllElements();
        this.scoreValues.removeAllElements();
    }

    /**
     * Seeds five default entries; loadScores replaces them with the stored ones when store "B" has
     * records.
     */
    private void addHighScores() {
        this.clearScores();
        this.addHighScore("player", 1000);
        this.addHighScore("player", 5000);
        this.addHighScore("player", 10000);
        this.addHighScore("player", 15000);
        this.addHighScore("player", 20000);
        this.sortScores(this.scoreValues, this.scoreNames);
    }

    private void addHighScore(String name, int value) {
        this.scoreNames.addElement(name);
        this.scoreValues.addElement(new Integer(value));
    }

    /**
     * Swaps the two positions in both vectors so each name stays with its score.
     */
    private static void swapScores(Vector values, Vector names, int source, int dest) {
        Integer sourceValue = (Integer) values.elementAt(source);
        Integer destValue = (Integer) values.elementAt(dest);
        String sourceName = (String) names.elementAt(source);
        String destName = (String) names.elementAt(dest);
        values.setElementAt(destValue, source);
        names.setElementAt(destName, source);
        values.setElementAt(sourceValue, dest);
        names.setElementAt(sourceName, dest);
        System.gc();
    }

    /**
     * Exchange sort into descending order: each later entry greater than the one at i is swapped
     * in, so position i ends with the largest remaining. The lists are then cut to five. Example:
     * 1000, 5000, 10000 becomes 10000, 5000, 1000.
     */
    private void sortScores(Vector values, Vector names) {
        for (int i = 0; i < values.size() - 1; ++i) {
            for (int j = i + 1; j < values.size(); ++j) {
                Integer higher = (Integer) values.elementAt(i);
                Integer candidate = (Integer) values.elementAt(j);
                if (candidate.intValue() > higher.intValue()) {
                    GameScreen.swapScores(values, names, i, j);
                }
            }
        }
        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }

    /**
     * Reads every record of store "B" as a UTF name followed by an int score, then sorts and trims
     * to five; the default list is cleared only when the store has records.
     */
    private void loadScores() {
        RecordStore recordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("B", false);
            if (recordStore.getNumRecords() > 0) {
                this.clearScores();
                try {
                    RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                    do {
                        int nextRecordId = recordEnumeration.nextRecordId();
                        byte[] data = recordStore.getRecord(nextRecordId);
                        byteArrayInputStream = new ByteArrayInputStream(data);
                        dataInputStream = new DataInputStream(byteArrayInputStream);
                        dataInputStream.reset();
                        this.addHighScore(dataInputStream.readUTF(), dataInputStream.readInt());
                        byteArrayInputStream = null;
                        dataInputStream = null;
                    } while (recordEnumeration.hasNextElement());
                    System.gc();
                    this.sortScores(this.scoreValues, this.scoreNames);
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (IOException e) {
        }
        catch (RecordStoreException e) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {}
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {}
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
        }
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Returns null instead of throwing when the image is missing or can't be decoded; memory is
     * collected before and after the decode.
     */
    private static Image loadImage(String path) {
        Image image = null;
        GameScreen.collectGarbage();
        try {
            image = Image.createImage(path);
        } catch (Throwable throwable) {
        }
        GameScreen.collectGarbage();
        return image;
    }

    /**
     * Splits the image into numOfCols × numOfRows equal frames; a null image makes getWidth throw,
     * which is caught and gives a null sprite.
     */
    private static Sprite createSprite(Image image, int numOfCols, int numOfRows) {
        Sprite sprite = null;
        try {
            int width = image.getWidth() / numOfCols;
            int height = image.getHeight() / numOfRows;
            sprite = new Sprite(image, width, height);
        } catch (Exception e) {
        }
        return sprite;
    }

    /**
     * Reads a resource char by char into textBuffer through the platform default decoding, then
     * takes the platform-default bytes of that text and decodes them with decodeUtf8. On failure
     * textBuffer keeps whatever was read, possibly nothing, and false is returned.
     */
    private boolean loadText(String path) {
        boolean result = false;
        textBuffer.setLength(0);
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(path);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            int nextChar = inputStreamReader.read();
            while (nextChar != -1) {
                textBuffer.append((char) nextChar);
                nextChar = inputStreamReader.read();
            }
            inputStreamReader.close();
            result = true;
            GameScreen.collectGarbage();
        } catch (Exception exception) {
        }
        String text = GameScreen.decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(text);
        GameScreen.collectGarbage();
        return result;
    }

    /**
     * Culls in map coordinates against the window scrollX..scrollX + 176 by scrollY..scrollY + 206
     * - barHeight; a box touching an edge counts as visible.
     */
    private static boolean isOnScreen(int x, int y, int width, int height) {
        if (x > GameScreen.scrollX + 176) {
            return false;
        }

        if (x + width < GameScreen.scrollX) {
            return false;
        }

        if (y > GameScreen.scrollY + 206 - GameScreen.barHeight) {
            return false;
        }

        if (y + height < GameScreen.scrollY) {
            return false;
        }

        return true;
    }

    /**
     * The remainder takes the sign of nextInt(), so the result runs from -(range - 1) to range -
     * 1, and randomInt(1) is always 0.
     */
    private static int randomInt(int range) {
        return GameScreen.random.nextInt() % range;
    }

    /**
     * Absolute value of the same remainder: 0 to range - 1.
     */
    private static int randomPositive(int range) {
        return Math.abs(GameScreen.random.nextInt() % range);
    }

    /**
     * Does nothing with sound off; otherwise replaces the current player with a new MIDI player
     * for the resource, applies the stored volume and loop count, and starts it. Errors are
     * ignored.
     */
    private void playMusic(String path, int count) {
        if (!soundEnabled) {
            return;
        }
        stopMusic();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.prefetch();
            // setVolume works on the player field, so it must come after createPlayer assigns it.
            setVolume(volume);
            player.setLoopCount(count);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Without a player the level isn't applied; playMusic applies the stored volume to the next
     * track.
     */
    private void setVolume(int volume) {
        if (player != null) {
            // 0~100
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        }
    }

    /**
     * True only while a player exists and reports the STARTED state.
     */
    private boolean isMusicPlaying() {
        if (player == null)
            return false;
        if ((player.getState() & Player.STARTED) == Player.STARTED)
            return true;
        return false;
    }

    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(GameMidlet.instance).vibrate(duration);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Releases the player fully (stop, deallocate, close) and clears the reference so
     * isMusicPlaying returns false.
     */
    public final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                collectGarbage();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Builds the GameScene for the high-score table with rows of font height + 6, as many as fit
     * in 166 pixels but at most six, centred vertically. Example: font height 13 gives 19-pixel
     * rows, 166 / 19 = 8, capped to 6, a 114-pixel list at y = (206 - 114) / 2 = 46.
     */
    private void initHighScores() {
        int padding = getSpacing();
        int itemHeight = padding + padding + GameScreen.font.getHeight();
        int maxVisible = 6;
        int visibleCount = 166 / itemHeight;
        if (visibleCount > maxVisible)
            visibleCount = maxVisible;
        int listHeight = visibleCount * itemHeight;
        int menuY = (206 - listHeight) / 2;
        currentScene = new GameScene("StarDefence", this, GameScreen.font, -6, -7, 1, margin, menuY, contentWidth,
                listHeight, getWidth(), getHeight());
        currentScene.setRankX(margin + 7);
        currentScene.setNameX(currentScene.rankX + fontHeight + 3 + 1);
        currentScene.setScoreInset(margin + 7);
        currentScene.setScoreWidth(currentScene.scoreInset + getMargin() + getMargin() + GameScreen.font.getHeight() + 2);
        currentScene.selectedIndex = 0;
        currentScene.scrollOffset = 0;
        currentScene.infoX = margin + 10;
        currentScene.infoY = 206 - listHeight + 3 * GameScreen.font.getHeight() + fontHeight + 3;
        currentScene.infoWidth = contentWidth - 10 - 10;
        currentScene.infoColor = 16419586;
    }

    /**
     * Draws the framed panel behind the high-score table: the list height plus padding, extended
     * upward by fontHeight + 3 for a title row with string "54" and a rule beneath it.
     */
    public final void paintHighScoreFrame(Graphics graphics) {
        clearScreen(graphics);
        int padding = getSpacing();
        int itemHeight = padding + padding + GameScreen.font.getHeight();
        int maxVisible = 6;
        int visibleCount = 166 / itemHeight;
        if (visibleCount > maxVisible)
            visibleCount = maxVisible;
        int panelHeight = visibleCount * itemHeight;
        int panelX = margin;
        int panelY = (206 - panelHeight) / 2 - 4;
        panelHeight += padding + padding;
        int panelTop = panelY;
        panelTop -= fontHeight + 3;
        panelHeight += fontHeight + 3;
        int panelBottom = panelTop + panelHeight;
        graphics.setColor(0x4a6d90);
        graphics.fillRect(panelX, panelTop, contentWidth, panelHeight);
        graphics.setColor(0x000000);
        graphics.drawLine(panelX + 1, panelTop, (panelX + contentWidth) - 1, panelTop);
        graphics.drawLine(panelX, panelTop + 1, panelX, (panelTop + panelHeight) - 1);
        graphics.drawLine(panelX + contentWidth, panelTop + 1, panelX + contentWidth, (panelTop + panelHeight) - 1);
        graphics.drawLine(panelX + 1, panelBottom, (panelX + contentWidth) - 1, panelBottom);
        graphics.setColor(0xa9c1db);
        graphics.drawLine(panelX + 1, panelTop + 2, (panelX + contentWidth) - 2, panelTop + 2);
        graphics.drawLine(panelX + 1, panelTop + 4, (panelX + contentWidth) - 2, panelTop + 4);
        graphics.drawLine(panelX + 2, panelTop + 1, panelX + 2, (panelTop + panelHeight) - 2);
        graphics.drawLine(panelX + 4, panelTop + 1, panelX + 4, (panelTop + panelHeight) - 2);
        graphics.drawLine(panelX + 6, panelTop + 1, panelX + 6, (panelTop + panelHeight) - 2);
        graphics.drawLine((panelX + contentWidth) - 2, panelTop + 2, (panelX + contentWidth) - 2,
                (panelTop + panelHeight) - 2);
        graphics.drawLine(panelX + 2, (panelTop + panelHeight) - 2, (panelX + contentWidth) - 2,
                (panelTop + panelHeight) - 2);
        graphics.drawImage(GameScreen.images[39], panelX - 1, panelTop - 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(GameScreen.images[38], panelX + contentWidth + 2, panelTop - 1,
                Graphics.RIGHT | Graphics.TOP);
        drawClippedText(graphics, readStringResource("54"), panelTop + 4, panelX + getMargin(), 176 - margin);
        graphics.setColor(0x000000);
        graphics.drawLine(panelX + 7, panelTop + 4 + fontHeight + 3, (panelX + contentWidth) - 3,
                panelTop + 4 + fontHeight + 3);
        graphics.setColor(0x000000);
        graphics.setClip(0, 0, 176, 206);
    }

    /**
     * Fills the box inset by 2 pixels and outlines it inset by 1.
     */
    public final void drawHighlight(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xfa8b02);
        graphics.fillRect(x + 2, y + 2, width - 2 - 1, height - 2 - 1);
        graphics.setColor(0x000000);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0x000000);

    }

    public final void drawLeftLabel(Graphics graphics, String text) {
        drawSidePanel(graphics, text, true);
    }

    public final void drawRightLabel(Graphics graphics, String text) {
        drawSidePanel(graphics, text, false);
    }

    /**
     * Row background for a list: a separator line, then a fill whose colour depends on selected
     * and alternate. Lines run from x + 7 to width - 3, so width is read as a right edge, not a
     * length.
     */
    public final void drawRow(Graphics graphics, int x, int y, int width, int height, boolean alternate, boolean selected) {
        graphics.setColor(0x000000);
        graphics.drawLine(x + 7, y, width - 3, y);
        if (selected) {
            graphics.setColor(0xf05400);
            graphics.drawLine(x + 7, y + 1, width - 3, y + 1);
            graphics.setColor(0xfa8b02);
        } else {
            graphics.setColor(0x6b8aaa);
            graphics.drawLine(x + 7, y + 1, width - 3, y + 1);
            if (alternate) {
                graphics.setColor(0x649a9b);
            } else {
                graphics.setColor(0x4a6d90);
            }
        }
        graphics.fillRect(x + 7, y + 2, width - 9, height - 2);
        graphics.setColor(0x000000);
    }

    /**
     * Fixed 3-pixel spacing; getSpacing and getGap return the same value and the layouts here read
     * them through these methods.
     */
    public final int getMargin() {
        return 3;
    }

    public final int getSpacing() {
        return 3;
    }

    public final int getGap() {
        return 3;
    }

	/**
	 * Maps indices 0 to 12 to cached string resources; index 10 uses key "51", the key
	 * drawBackLabel shows, and any other index gives null.
	 */
	public final String getSceneText(int index) {
		switch (index) {
		case 0:
			return getCachedString("34");
		case 1:
			return getCachedString("33");
		case 2:
			return getCachedString("32");
		case 3:
			return getCachedString("31");
		case 4:
			return getCachedString("30");
		case 5:
			return getCachedString("29");
		case 6:
			return getCachedString("28");
		case 7:
			return getCachedString("27");
		case 8:
			return getCachedString("26");
		case 9:
			return getCachedString("25");
		case 10:
			return getCachedString("51");
		case 11:
			return getCachedString("24");
		case 12:
			return getCachedString("23");
		default:
			return null;
		}
	}

	/**
	 * Gives the display back to this canvas, which calls showNotify and restarts the loop, drops
	 * the scene and shows the main menu with choice 4 selected.
	 */
	public final void closeHighScores() {
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		currentScene = null;
		collectGarbage();
		menuChoice = 4;
		showMainMenu();
	}

	private static void clearMap() {
		cellMap = null;
		collectGarbage();
	}

	/**
	 * With a size of mapCols × 20 pixels, as loadLevel passes, the rounding gives exactly mapCols
	 * cells; for example (600 + 10) / 20 = 30.
	 */
	private static void resizeMap(int width, int height) {
		mapPixelWidth = width;
		mapPixelHeight = height;
		// one grid cell per 20 pixels, rounded
		cellCols = (mapPixelWidth + 10) / 20;
		cellRows = (mapPixelHeight + 10) / 20;
		clearMap();
		// A new grid starts with every cell 0, free.
		cellMap = new byte[cellCols][cellRows];
	}

	/**
	 * Coordinates outside the grid are ignored.
	 */
	private static void setMapCell(int x, int y, byte value) {
		if (x < 0) {
			return;
		}
		if (y < 0) {
			return;
		}
		if (x >= cellCols) {
			return;
		}
		if (y >= cellRows) {
			return;
		}
		cellMap[x][y] = value;
	}

	/**
	 * Only the top-left cell (x, y) is checked against the grid bounds; the scan then covers
	 * x..x+w-1 by y..y+h-1 and returns true at the first cell equal to value.
	 */
	private static boolean containsCell(int x, int y, int w, int h, byte value) {
		if (x < 0) {
			return false;
		}
		if (y < 0) {
			return false;
		}
		if (x >= cellCols) {
			return false;
		}
		if (y >= cellRows) {
			return false;
		}
		for (int currentX = x; currentX < x + w; currentX++) {
			for (int currentY = y; currentY < y + h; currentY++) {
				if (cellMap[currentX][currentY] == value) {
					return true;
				}
			}
		}
		return false;
	}

	private void resetLayers() {
		tileLayer = null;
		layerManager = null;
		collectGarbage();
	}

	/**
	 * Reads "/<level>.b": a char layer count, map columns and rows, then for each layer a type
	 * char and data chosen by the layer's position. Layer 0 holds tile indices for a 20-pixel
	 * TiledLayer cut from images[0], layer 1 the build grid, layer 2 the path waypoints and wave
	 * entries. Errors are ignored and leave a partly loaded level.
	 */
	private void loadLevel(int level) {
		try {
			resetLayers();
			layerManager = new LayerManager();
			InputStream is = this.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(level).append(".b")
							.toString());
			DataInputStream dataInputStream = new DataInputStream(is);
			char numLayers = dataInputStream.readChar();
			mapCols = dataInputStream.readChar();
			mapRows = dataInputStream.readChar();
			// The build grid has one cell per tile.
			resizeMap(mapCols * 20, mapRows * 20);
			int id = 0;
			for (int layer = 0; layer < numLayers; layer++) {
				char type = dataInputStream.readChar();
				switch (layer) {
				case 0:
					id = dataInputStream.readChar();
					tileLayer = new TiledLayer(mapCols, mapRows,
							images[0], 20, 20);
					// Tile data is column by column; the grid data in layer 1 is row by row.
					for (int x = 0; x < mapCols; x++) {
						for (int y = 0; y < mapRows; y++) {
							char tile = dataInputStream.readChar();
							// Zero tiles are left empty.
							if (tile != 0) {
								tileLayer.setCell(x, y, tile);
							}
						}
					}
					break;
				case 1:
					int h = mapRows;
					int w = mapCols;
					byte value = 0;
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							value = dataInputStream.readByte();
							setMapCell(x, y, value);
						}
					}
					break;
				case 2:
					short pointCount = dataInputStream.readShort();
					// Each waypoint is stored at the index read with it, so they may come in any
					// order; resetMap filled pathX with -1979, so the first index not set ends the
					// path.
					for (int i = 0; i < pointCount; i++) {
						char point = dataInputStream.readChar();
						int x = dataInputStream.readInt();
						pathX[point] = x;
						int y = dataInputStream.readInt();
						pathY[point] = y;
					}
					short entryCount = dataInputStream.readShort();
					// Each wave entry is six chars: enemy kind, entry index, size, group, chain
					// and start waypoint, with kind, group, chain and start narrowed to bytes.
					for (int j = 0; j < entryCount; j++) {
						byte enemyKind = (byte) dataInputStream.readChar();
						char entry = dataInputStream.readChar();
						char size = dataInputStream.readChar();
						byte group = (byte) dataInputStream.readChar();
						byte chain = (byte) dataInputStream.readChar();
						byte start = (byte) dataInputStream.readChar();
						addWaveEntry(entry, size, enemyKind, group,
								chain, start);
					}
					break;
				}
			}
			dataInputStream.close();
			// Only the tile layer goes to the layer manager; the grid and path stay in arrays.
			layerManager.append(tileLayer);
		} catch (Exception e) {
		}
	}

	private static void clearEffects() {
		fillEmpty(effectTypes);
	}

	/**
	 * Counts live effects other than type 2, so the plumes type 0 towers emit each reload don't
	 * hold up the next-wave check in checkStageProgress.
	 */
	private static int countActiveEffects() {
		int res = 0;
		for (int i = 49; i >= 0; i--) {
			if (!((effectTypes[i] == -1979) || (effectTypes[i] == 2))) {
				res++;
			}
		}
		return res;
	}

	/**
	 * Takes the first free slot; when all 50 are used the effect is dropped.
	 */
	private static void addEffect(int type, int x, int y, int delay, int lifetime) {
		int i = findFreeSlot(effectTypes);
		if (i == -1) {
			return;
		}
		effectTypes[i] = type;
		effectXs[i] = x;
		effectYs[i] = y;
		effectLifetimes[i] = lifetime;
		// a negative age delays the effect's first frame
		effectAges[i] = (-delay);
	}

	/**
	 * Ages effects on every third call: effectClock × 40 reaches a multiple of 120 at 3, so about
	 * every 120 ms at 40-ms frames. An effect waits delay steps and then shows for lifetime steps
	 * before its slot is freed.
	 */
	private static void updateEffects() {
		effectClock++;
		if ((effectClock * 40) % 120 == 0) {
			for (int i = 0; i < 50; i++) {
				if (effectTypes[i] != -1979) {
					effectAges[i]++;
					if (effectAges[i] >= effectLifetimes[i]) {
						effectTypes[i] = -1979;
					}
				}
			}
			effectClock = 0;
		}
	}

	/**
	 * Each effect type has its own sprite and box size for culling; the frame is age modulo the
	 * sprite's frame count, and effects still waiting (negative age) aren't drawn.
	 */
	private static void paintEffects(Graphics g) {
		for (int i = 0; i < 50; i++) {
			if (effectTypes[i] != -1979 && effectAges[i] >= 0) {
				switch (effectTypes[i]) {
				case 0:
					if (isOnScreen(effectXs[i], effectYs[i], 40, 22)) {
						sprites[34].setFrame(effectAges[i] % 2);
						sprites[34].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[34].paint(g);
					}
					break;
				case 1:
					if (isOnScreen(effectXs[i], effectYs[i], 20, 17)) {
						sprites[12].setFrame(effectAges[i] % 4);
						sprites[12].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[12].paint(g);
					}
					break;
				case 2:
					if (isOnScreen(effectXs[i], effectYs[i], 11, 8)) {
						sprites[14].setFrame(effectAges[i] % 4);
						sprites[14].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[14].paint(g);
					}
					break;
				case 3:
					if (isOnScreen(effectXs[i], effectYs[i], 13, 8)) {
						sprites[32].setFrame(effectAges[i] % 2);
						sprites[32].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[32].paint(g);
					}
					break;
				case 4:
					if (isOnScreen(effectXs[i], effectYs[i], 15, 9)) {
						sprites[30].setFrame(effectAges[i] % 2);
						sprites[30].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[30].paint(g);
					}
					break;
				case 5:
					if (isOnScreen(effectXs[i], effectYs[i], 17, 11)) {
						sprites[28].setFrame(effectAges[i] % 2);
						sprites[28].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[28].paint(g);
					}
					break;
				case 6:
					if (isOnScreen(effectXs[i], effectYs[i], 37, 23)) {
						sprites[26].setFrame(effectAges[i] % 2);
						sprites[26].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[26].paint(g);
					}
					break;
				case 7:
					if (isOnScreen(effectXs[i], effectYs[i], 39, 25)) {
						sprites[24].setFrame(effectAges[i] % 2);
						sprites[24].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[24].paint(g);
					}
					break;
				case 8:
					if (isOnScreen(effectXs[i], effectYs[i], 41, 25)) {
						sprites[22].setFrame(effectAges[i] % 2);
						sprites[22].setPosition(effectXs[i] - scrollX,
								effectYs[i] - scrollY + barHeight);
						sprites[22].paint(g);
					}
					break;
				}
			}
		}
	}

	/**
	 * Prices start at 7 for health and 12 for rating and double for each unlocked tier after the
	 * first; 3 tiers give 28 and 48.
	 */
	private static void initPurchases() {
		int units = countUnlockedTiers();
		healthPrice = 7;
		ratingPrice = 12;
		for (int i = 1; i < units; i++) {
			healthPrice *= 2;
			ratingPrice *= 2;
		}
		healthBought = 0;
		ratingBought = 0;
	}

	private static void clearPurchases() {
		purchaseLimit = 0;
		healthBought = 0;
		ratingBought = 0;
	}

	/**
	 * Charges for the items picked in the purchase popup, adds them to health (capped at 100) and
	 * rating, sets towerUnlocked when the new rating unlocks more tiers than the popup offered,
	 * and returns to play.
	 */
	private static void applyPurchases() {
		addBudget(-(healthBought * healthPrice));
		addBudget(-(ratingBought * ratingPrice));
		health += healthBought;
		if (health > 100) {
			health = 100;
		}
		rating += ratingBought;
		if (maxTowerType < countUnlockedTiers()) {
			towerUnlocked = true;
		}
		healthBought = 0;
		ratingBought = 0;
		screenState = 6;
	}

	private static void resetTowers() {
		fillEmpty(towerX);
		fillEmpty(drawOrder);
		selectedIndex = -1979;
	}

	/**
	 * Sums barPattern entries 0..rating / 5, so each 5 rating points reveal one more entry and
	 * only entries of 1 add a tier. Example: rating 15 covers entries 0 to 3 (1, 0, 0, 1) and
	 * gives 2.
	 */
	private static int countUnlockedTiers() {
		int res = 0;
		for (int i = 0; i < barPattern.length; i++) {
			if (rating / 5 < i) {
				break;
			}
			res += barPattern[i];
		}
		return res;
	}

	/**
	 * Range in pixels: type 0 is 20 and type 1 is 40; types 2 and 3 give 40, 60, 60 by level;
	 * other types give 40, 60, 80.
	 */
	private static int getTowerRange(int type, int stage) {
		switch (type) {
		case 0:
			return 20;
		case 1:
			return 40;
		case 2:
		case 3:
			return 20 + 20 * (stage < 2 ? stage + 1 : 2);
		}
		return 20 + 20 * (stage + 1);
	}

	/**
	 * Damage per hit by type and level; level 2 or higher uses the last table, and unknown types
	 * give 0.
	 */
	private static int getTowerDamage(int type, int stage) {
		if (stage == 0) {
			switch (type) {
			case 0:
				return 0;
			case 1:
				return 4;
			case 2:
				return 20;
			case 3:
				return 30;
			case 4:
				return 80;
			case 5:
				return 60;
			}
		} else if (stage == 1) {
			switch (type) {
			case 0:
				return 0;
			case 1:
				return 7;
			case 2:
				return 35;
			case 3:
				return 50;
			case 4:
				return 140;
			case 5:
				return 110;
			}
		} else {
			switch (type) {
			case 0:
				return 0;
			case 1:
				return 9;
			case 2:
				return 45;
			case 3:
				return 65;
			case 4:
				return 190;
			case 5:
				return 150;
			}
		}
		return 0;
	}

	/**
	 * Distance a shot moves per update; type 4 moves 1 and type 0 towers don't fire.
	 */
	private static int getTowerShotSpeed(int type) {
		switch (type) {
		case 0:
			return 0;
		case 1:
			return 3;
		case 2:
			return 3;
		case 3:
			return 3;
		case 4:
			return 1;
		case 5:
			return 3;
		}
		return 0;
	}

	/**
	 * Frames between shots, 5 fewer per level; for example type 5 at level 2 reloads in 110.
	 */
	private static int getTowerReload(int type, int stage) {
		switch (type) {
		case 0:
			return 150;
		case 1:
			return 50 - (5 * stage);
		case 2:
		case 3:
			return 70 - (5 * stage);
		case 4:
			return 80 - (5 * stage);
		case 5:
			return 120 - (5 * stage);
		}
		return 0;
	}

	/**
	 * Price is base × (level + 1), so an upgrade costs one base step: type 2 from level 0 to 1
	 * costs 200 - 100 = 100.
	 */
	private static int getTowerPrice(int type, int stage) {
		switch (type) {
		case 0:
			return 50 * (stage + 1);
		case 1:
			return 20 * (stage + 1);
		case 2:
			return 100 * (stage + 1);
		case 3:
			return 150 * (stage + 1);
		case 4:
			return 400 * (stage + 1);
		case 5:
			return 500 * (stage + 1);
		}
		return 0;
	}

	/**
	 * Type 0 towers supply power and all others use it (see netPower); type 0 supplies 100, 190,
	 * 280 by level.
	 */
	private static int getTowerPower(int type, int stage) {
		switch (type) {
		case 0:
			return (100 * (stage + 1)) - (10 * stage);
		case 1:
			return 10 * (stage + 1);
		case 2:
			return 20 * (stage + 1);
		case 3:
			return 30 * (stage + 1);
		case 4:
			return 50 * (stage + 1);
		case 5:
			return 55 * (stage + 1);
		}
		return 0;
	}

	/**
	 * Enemy class a tower attacks, as findEnemyNear compares it: 1 or 2 pick that class, 3 any
	 * class, 0 (type 0) none.
	 */
	private static int getTowerTargets(int type) {
		switch (type) {
		case 0:
			return 0;
		case 2:
			return 1;
		case 3:
			return 2;
		}
		return 3;
	}

	/**
	 * Sprite index used to picture a tower type in the popup, the same one assignTowerSprite uses
	 * for that type.
	 */
	private static int getTowerPicture(int type) {
		switch (type) {
		case 0:
			return 4;
		case 1:
			return 6;
		case 2:
			return 8;
		case 3:
			return 7;
		case 4:
			return 5;
		case 5:
			return 3;
		}
		return -1;
	}

	/**
	 * Points the slot at the shared sprite for its type, so frame and position must be set before
	 * each paint; the result is -1 whatever the type.
	 */
	private static int assignTowerSprite(int slot) {
		switch (towerType[slot]) {
		case 0:
			towerSprites[slot] = sprites[4];
			break;
		case 1:
			towerSprites[slot] = sprites[6];
			break;
		case 2:
			towerSprites[slot] = sprites[8];
			break;
		case 3:
			towerSprites[slot] = sprites[7];
			break;
		case 4:
			towerSprites[slot] = sprites[5];
			break;
		case 5:
			towerSprites[slot] = sprites[3];
			break;
		}
		return -1;
	}

	/**
	 * Tower type name from string resources "17" down to "12"; unknown types give an empty string.
	 */
	private String getTowerName(int type) {
		switch (type) {
		case 0:
			return readStringResource("17");
		case 1:
			return readStringResource("16");
		case 2:
			return readStringResource("15");
		case 3:
			return readStringResource("14");
		case 4:
			return readStringResource("13");
		case 5:
			return readStringResource("12");
		}
		return "";
	}

	// keeps the draw order sorted by y so lower towers are painted on top
	private static void insertTowerSorted(int id) {
		// The list is compacted, so countActive gives the next free index; one insertion pass then
		// moves the new id up while its y is smaller than its neighbour's.
		int i = countActive(drawOrder);
		drawOrder[i] = id;
		for (int j = i; j > 0; j--) {
			if (towerY[drawOrder[j]] < towerY[drawOrder[j - 1]]) {
				swapElements(drawOrder, j, j - 1);
			}
		}
	}

	/**
	 * Clears the id's entry and compacts the list so countActive keeps giving the next free index.
	 */
	private static void removeTower(int id) {
		for (int i = 0; i < 200; i++) {
			if (drawOrder[i] == id) {
				drawOrder[i] = -1979;
			}
		}
		compactArray(drawOrder);
	}

	private static void measureTowerSprite(int slot) {
		towerWidth[slot] = towerSprites[slot].getWidth();
		towerHeight[slot] = towerSprites[slot].getHeight();
	}

	/**
	 * Builds a tower at cursor position (x, y), the top-left of a 40 × 40 block. Returns 2 when
	 * power is short (type 0 exempt), 1 when the budget is short, 0 otherwise; a full table also
	 * returns 0 without building. On success it charges the price, selects the tower, marks its
	 * two top cells as taken and adds a stacked build effect.
	 */
	private byte placeTower(int x, int y, int type) {
		int i = findFreeSlot(towerX);
		if (i == -1) {
			return 0;
		}
		int powerUse = getTowerPower(type, 0), price = getTowerPrice(type, 0);
		if (power < powerUse && type != 0) {
			return 2;
		}
		if (budget < price) {
			return 1;
		}
		towerType[i] = type;
		towerLevel[i] = 0;
		towerRange[i] = getTowerRange(towerType[i], towerLevel[i]);
		towerDamage[i] = getTowerDamage(towerType[i], towerLevel[i]);
		towerReload[i] = getTowerReload(towerType[i], towerLevel[i]);
		// The timer starts at full reload, so a new tower waits one whole reload before its first
		// shot.
		towerTimer[i] = towerReload[i];
		towerShotSpeed[i] = getTowerShotSpeed(towerType[i]);
		towerPower[i] = powerUse;
		towerTargets[i] = getTowerTargets(towerType[i]);
		towerBuildDelay[i] = 12;
		towerCharged[i] = false;
		assignTowerSprite(i);
		measureTowerSprite(i);
		// Centres the sprite on the 40-pixel block, raised 4 more pixels; findTowerAt uses the
		// same formula to find a tower under the cursor.
		towerX[i] = (x + 20) - towerWidth[i] / 2;
		towerY[i] = ((y + 20) - towerHeight[i] / 2) - 4;
		towerFacing[i] = 0;
		insertTowerSorted(i);
		addBudget(-price);
		selectTower(i);
		// Both top cells of the 2 × 2 block are marked 2; the lower row stays free.
		setMapCell(x / 20, y / 20, (byte) 2);
		setMapCell((x / 20) + 1, y / 20, (byte) 2);
		power = netPower();
		// Four build-effect frames stacked 11 pixels apart, each starting one step later and
		// living two steps less (8, 6, 4, 2).
		addEffect(0, ((towerX[i] + towerWidth[i] / 2) - 20),
				(((towerY[i] + towerHeight[i]) - 11) - 0), 0, 8);
		addEffect(0, ((towerX[i] + towerWidth[i] / 2) - 20),
				(((towerY[i] + towerHeight[i]) - 11) - 11), 1, 6);
		addEffect(0, ((towerX[i] + towerWidth[i] / 2) - 20),
				(((towerY[i] + towerHeight[i]) - 11) - 22), 2, 4);
		addEffect(0, ((towerX[i] + towerWidth[i] / 2) - 20),
				(((towerY[i] + towerHeight[i]) - 11) - 33), 3, 2);
		return 0;
	}

	/**
	 * Raises a tower one level after checking the extra power and the price difference the next
	 * level needs; same result codes as placeTower.
	 */
	private byte upgradeTower(int slot) {
		int nextPowerUse = getTowerPower(towerType[slot], towerLevel[slot] + 1);
		int powerUse = getTowerPower(towerType[slot], towerLevel[slot]);
		// Only the increase must be free: type 3 going from level 0 (30) to 1 (60) needs 30 free
		// power.
		if (power < nextPowerUse - powerUse && towerType[slot] != 0) {
			return 2;
		}
		int upgradeCost = (getTowerPrice(towerType[slot], towerLevel[slot] + 1) - getTowerPrice(
				towerType[slot], towerLevel[slot]));
		if (budget < upgradeCost) {
			return 1;
		}
		towerLevel[slot]++;
		towerRange[slot] = getTowerRange(towerType[slot], towerLevel[slot]);
		towerDamage[slot] = getTowerDamage(towerType[slot], towerLevel[slot]);
		towerReload[slot] = getTowerReload(towerType[slot], towerLevel[slot]);
		towerShotSpeed[slot] = getTowerShotSpeed(towerType[slot]);
		towerPower[slot] = nextPowerUse;
		addBudget(-upgradeCost);
		selectTower(slot);
		power = netPower();
		addEffect(0, ((towerX[slot] + towerWidth[slot] / 2) - 20),
				(((towerY[slot] + towerHeight[slot]) - 11) - 0), 0, 8);
		addEffect(0, ((towerX[slot] + towerWidth[slot] / 2) - 20),
				(((towerY[slot] + towerHeight[slot]) - 11) - 11), 1, 6);
		addEffect(0, ((towerX[slot] + towerWidth[slot] / 2) - 20),
				(((towerY[slot] + towerHeight[slot]) - 11) - 22), 2, 4);
		addEffect(0, ((towerX[slot] + towerWidth[slot] / 2) - 20),
				(((towerY[slot] + towerHeight[slot]) - 11) - 33), 3, 2);
		return 0;
	}

	/**
	 * Refunds (price / 4) × 3 with integer division, so a level 1 type 2 tower (200) returns 150.
	 * A type 0 tower can't be sold while free power is below its output, since its removal would
	 * leave power negative; the result is then 2.
	 */
	private static byte sellTower(int slot) {
		if ((towerType[slot] == 0)
				&& (power < getTowerPower(towerType[slot],
						towerLevel[slot]))) {
			return 2;
		}
		// refund three quarters of the tower's price
		addBudget((getTowerPrice(towerType[slot], towerLevel[slot]) / 4) * 3);
		// The two cells are found again from the sprite's stored position, undoing the centring of
		// placeTower.
		setMapCell(
				((towerX[slot] + towerWidth[slot] / 2) - 20) / 20,
				(((towerY[slot] + 4) + towerHeight[slot] / 2) - 20) / 20,
				(byte) 0);
		setMapCell((towerX[slot] + towerWidth[slot] / 2) / 20,
				(((towerY[slot] + 4) + towerHeight[slot] / 2) - 20) / 20,
				(byte) 0);
		towerX[slot] = -1979;
		removeTower(slot);
		selectTower(-1979);
		power = netPower();
		return 0;
	}

	/**
	 * Adds concentric arcs every 10 pixels from the range down to 20, each with a random start
	 * angle and a 300 to 329 degree sweep, turning 10 degrees every 2 updates in alternating
	 * directions. They never expire and belong to the tower slot, so selectTower can remove them.
	 */
	private static void drawTowerRange(int slot) {
		int r2 = towerRange[slot];
		while (r2 >= 20) {
			int arc = spawnArc(towerX[slot] + towerWidth[slot] / 2,
					towerY[slot] + towerHeight[slot] / 2, r2, r2, randomPositive(360), 300 + randomPositive(30), 65280, -1979, true);
			setArcSpin(arc, 2, r2 % 20 == 0 ? -10 : 10);
			setArcOwner(slot, arc);
			r2 -= 10;
		}
	}

	/**
	 * Removes the previous selection's range arcs, adds the new tower's, and stores the slot;
	 * -1979 deselects.
	 */
	private static void selectTower(int slot) {
		removeArcs(selectedIndex);
		if (slot != -1979) {
			drawTowerRange(slot);
		}
		selectedIndex = slot;
	}

    // Slots whose x is -1979 are empty; flag selects type 0 or all other types.
    private static int sumPower(boolean flag) {
        int total = 0;
        for (int i = 0; i < 200; ++i) {
            if (towerX[i] == -1979) continue;
            // flag true sums the power of type 0 towers (supplied), false the power of all others
            // (used); drawRatingStats shows both.
            if (towerType[i] == 0 && flag) {
                total += towerPower[i];
                continue;
            }
            if (towerType[i] == 0 || flag) continue;
            total += towerPower[i];
        }
        return total;
    }

    /**
     * Supply minus use over all built towers; placeTower and upgradeTower refuse a tower needing
     * more than this.
     */
    private static int netPower() {
        int total = 0;
        for (int i = 0; i < 200; ++i) {
            if (towerX[i] == -1979) continue;
            if (towerType[i] == 0) total += towerPower[i];
            else total -= towerPower[i];
        }
        return total;
    }

    /**
     * Finds the tower placed at cursor position (x, y) by comparing with placeTower's centring
     * formula; returns -1979 when none matches.
     */
    private static int findTowerAt(int x, int y) {
        for (int i = 0; i < 200; ++i) {
            if (towerX[i] != x + 20 - towerWidth[i] / 2 ||
                towerY[i] != y + 20 - towerHeight[i] / 2 - 4) continue;
            return i;
        }
        return -1979;
    }

    /**
     * Picks a facing from the direction to the enemy: slope is the smaller axis over the larger
     * times 10, so below 5 means within about 27 degrees of an axis. Type 2 has two facings and
     * type 3 four; other types keep theirs.
     */
    private static void updateTowerFrame(int tower, int enemy) {
        int dx = towerX[tower] - enemyX[enemy];
        int dy = towerY[tower] - enemyY[enemy];
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int slope = absX > absY ? absY * 10 / absX : absX * 10 / absY;
        switch (towerType[tower]) {
            case 2: {
                towerFacing[tower] = slope < 5 ? 1 : 0;
                return;
            }
            case 3: {
                if (slope < 5) {
                    towerFacing[tower] = absX > absY ? 3 : 1;
                    return;
                }
                // On a diagonal the facing is 2 when dx and dy differ in sign, else 0.
                towerFacing[tower] = dx * dy < 0 ? 2 : 0;
                return;
            }
        }
    }

    /**
     * Finds the muzzle point from offsets per type and level, then spawns a shot aimed at the
     * enemy's centre. Type 5 aims instead at a fixed point range pixels right and range - 10 below
     * the tower centre.
     */
    private static void fireShot(int tower, int enemy) {
        int startX = towerX[tower];
        int startY = towerY[tower];
        int targetX = enemyX[enemy] + enemyWidth[enemy] / 2;
        int targetY = enemyY[enemy] + enemyHeight[enemy] / 2;
        if (towerType[tower] == 5) {
            switch (towerLevel[tower]) {
                case 1: {
                    startX -= 6;
                    startY += 4;
                    startX += 19;
                    startY += 12;
                    break;
                }
                case 2: {
                    startX -= 7;
                    startY += 1;
                    startX += 20;
                    startY += 12;
                    break;
                }
                default: {
                    startX -= 5;
                    startY += 6;
                    startX += 18;
                    startY += 11;
                    break;
                }
            }
            targetX = towerX[tower] + towerWidth[tower] / 2 + towerRange[tower];
            targetY = towerY[tower] + towerHeight[tower] / 2 + towerRange[tower] - 10;
        } else if (towerType[tower] == 4) {
            switch (towerLevel[tower]) {
                case 1: {
                    startX += 10;
                    startY += 7;
                    startX += 7;
                    startY += 4;
                    break;
                }
                case 2: {
                    startX += 9;
                    startY += 5;
                    startX += 8;
                    startY += 5;
                    break;
                }
                default: {
                    startX += 11;
                    startY += 12;
                    startX += 6;
                    startY += 4;
                    break;
                }
            }
        } else {
            startX += towerWidth[tower] / 2;
            startY += towerHeight[tower] / 2;
        }
        spawnShot(startX, startY, targetX, targetY, towerType[tower], towerDamage[tower], towerShotSpeed[tower], tower, enemy);
    }

    /**
     * Per-frame tower logic. Towers still building count down; type 0 towers only emit effects
     * once per reload; others look for a target, and types 4 and 5 first charge up, with an effect
     * and the timer cut to a third of the reload, before firing.
     */
    private static void updateTowers() {
        for (int i = 0; i < 200; ++i) {
            if (towerX[i] == -1979) continue;
            if (towerBuildDelay[i] > 0) {
                --towerBuildDelay[i];
                continue;
            }
            --towerTimer[i];
            if (towerType[i] == 0) {
                if (towerTimer[i] > 0) continue;
                towerTimer[i] = towerReload[i];
                switch (towerLevel[i]) {
                    case 0: {
                        // Type 2 plumes, more of them at higher levels, with random delays so they
                        // don't appear together.
                        addEffect(2, towerX[i] + 10, towerY[i] + 1, 0, 4);
                        break;
                    }
                    case 1: {
                        addEffect(2, towerX[i] + 4, towerY[i] + 1, 0, 4);
                        addEffect(2, towerX[i] + 14, towerY[i] - 4, randomPositive(10), 4);
                        break;
                    }
                    case 2: {
                        addEffect(2, towerX[i] + 4, towerY[i] + 1, 0, 4);
                        addEffect(2, towerX[i] + 14, towerY[i] - 4, randomPositive(10), 4);
                        addEffect(2, towerX[i] + 16, towerY[i] + 3, randomPositive(20), 4);
                        break;
                    }
                }
                continue;
            }
            // Other towers look for a target at the end and at the middle of their reload time.
            if (towerTimer[i] > 0 && towerTimer[i] != towerReload[i] / 2) continue;
            // The search box is a square reaching range pixels each way from the tower centre, so
            // its corners reach further than range.
            int enemy = findEnemyNear(
                towerX[i] + towerWidth[i] / 2 - towerRange[i],
                towerY[i] + towerHeight[i] / 2 - towerRange[i],
                towerX[i] + towerWidth[i] / 2 + towerRange[i],
                towerY[i] + towerHeight[i] / 2 + towerRange[i],
                towerTargets[i], 0);
            // With no target a charged tower loses its charge.
            if (enemy == -1) {
                if (!towerCharged[i]) continue;
                towerCharged[i] = false;
                continue;
            }
            updateTowerFrame(i, enemy);
            // Charging starts once the timer is at most a third of the reload; the effect's life
            // turns frames into 120-ms effect steps (× 40 / 120), for example type 4 level 0: 80 /
            // 2 × 40 / 120 = 13 steps.
            if (!towerCharged[i] && (towerType[i] == 4 || towerType[i] == 5) && towerTimer[i] <= towerReload[i] / 3) {
                if (towerType[i] == 4) {
                    switch (towerLevel[i]) {
                        case 0: {
                            addEffect(3, towerX[i] + 11, towerY[i] + 12, 0, towerReload[i] / 2 * 40 / 120);
                            break;
                        }
                        case 1: {
                            addEffect(4, towerX[i] + 10, towerY[i] + 7, 0, towerReload[i] / 2 * 40 / 120);
                            break;
                        }
                        case 2: {
                            addEffect(5, towerX[i] + 9, towerY[i] + 5, 0, towerReload[i] / 2 * 40 / 120);
                            break;
                        }
                    }
                } else if (towerType[i] == 5) {
                    switch (towerLevel[i]) {
                        case 0: {
                            addEffect(6, towerX[i] - 5, towerY[i] + 6, 0,
                                towerReload[i] / 3 * 40 / 120 + 2);
                            break;
                        }
                        case 1: {
                            addEffect(7, towerX[i] - 6, towerY[i] + 4, 0,
                                towerReload[i] / 3 * 40 / 120 + 2);
                            break;
                        }
                        case 2: {
                            addEffect(8, towerX[i] - 7, towerY[i] + 1, 0,
                                towerReload[i] / 3 * 40 / 120 + 2);
                            break;
                        }
                    }
                }
                towerCharged[i] = true;
                // Jump to a third of the reload, so a charged tower fires reload / 3 frames later.
                if (towerTimer[i] != towerReload[i] / 3) {
                    towerTimer[i] = towerReload[i] / 3;
                }
            }
            // Fires only once the timer has run out and, for types 4 and 5, while charged.
            if (towerTimer[i] > 0 || !towerCharged[i] && (towerType[i] == 4 || towerType[i] == 5)) continue;
            GameScreen.fireShot(i, enemy);
            towerTimer[i] = towerReload[i];
            towerCharged[i] = false;
        }
    }

    /**
     * Paints in drawOrder so towers with greater y cover those above them; towers still building
     * or off screen are skipped. The frame is level + facing × 3.
     */
    private static void paintTowers(Graphics graphics) {
        for (int i = 0; i < 200; ++i) {
            if (drawOrder[i] == -1979 || towerBuildDelay[drawOrder[i]] != 0 ||
                    !isOnScreen(towerX[drawOrder[i]], towerY[drawOrder[i]],
                                  towerWidth[drawOrder[i]], towerHeight[drawOrder[i]])) continue;
            towerSprites[drawOrder[i]].setFrame(
                towerLevel[drawOrder[i]] + towerFacing[drawOrder[i]] * 3);
            towerSprites[drawOrder[i]].setPosition(
                towerX[drawOrder[i]] - scrollX,
                towerY[drawOrder[i]] - scrollY + barHeight);
            towerSprites[drawOrder[i]].paint(graphics);
        }
    }

    /**
     * Fills the stat fields the popup shows, for the selected tower or, with none selected, for
     * tower type popupChoice at level 0. Rate is shown as 200 - reload and as 0 for type 0;
     * next-level values are only refreshed below level 2.
     */
    private void refreshStats() {
        int type = selectedIndex == -1979 ? popupChoice : towerType[selectedIndex];
        int level = selectedIndex == -1979 ? 0 : towerLevel[selectedIndex];
        statLevel = level;
        GameScreen.statPicture = getTowerPicture(type);
        statPictureWidth = sprites[statPicture].getWidth();
        statPictureHeight = sprites[statPicture].getHeight();
        statName = getTowerName(type);
        statTargets = getTowerTargets(type);
        statDamage = getTowerDamage(type, level);
        statRange = getTowerRange(type, level);
        statRate = type == 0 ? 0 : 200 - getTowerReload(type, level);
        statPower = getTowerPower(type, level);
        statPrice = getTowerPrice(type, level);
        if (level + 1 < 3) {
            nextDamage = getTowerDamage(type, level + 1);
            nextRange = getTowerRange(type, level + 1);
            nextRate = 200 - getTowerReload(type, level + 1);
            nextPower = getTowerPower(type, level + 1);
            nextPrice = getTowerPrice(type, level + 1);
        }
    }

    /**
     * A value box fits five digit glyphs: with 7-pixel digits it is 5 × 8 = 40 pixels wide.
     */
    private static void initPopupLayout() {
        popupX = 20;
        popupMargin = 18;
        textBuffer.setLength(0);
        textBuffer.append("00000");
        valueBoxWidth = textBuffer.length() * (digitWidth + 1);
    }

    /**
     * Sets up a popup by mode (0 build, 2 purchases, 3 tower info, 5 rating summary; modes 1 and 4
     * are reached from 3). It sizes the popup, puts it just below the screen in slide state 23 and
     * renders its body once into popupImage.
     */
    private void openPopup(int newMode) {
        this.popupError = 0;
        this.errorTimer = 0;
        mode = newMode;
        popupChoice = 0;
        this.refreshStats();
        maxTowerType = countUnlockedTiers();
        switch (mode) {
            case 0:
            case 3: {
                // The width leaves room on the right for images[33] and one value box.
                popupWidth = 176 - images[33].getWidth() - (valueBoxWidth + 5);
                // With lineHeight 14 the height is 18 + 14 + 4 + 4 + 1 + 52 + 3 + 14 + 2 = 112.
                popupHeight = 18 + lineHeight + 4 + 4 + 1 + 52 + 3 + lineHeight + 2;
                break;
            }
            case 2: {
                popupWidth = 35 + 2 * (valueBoxWidth + 4) + 20 + 2 + 18;
                popupHeight = 45;
                // Rating is capped at 75 and health at 100; a full item's row is hidden, the popup
                // shrinks by 13 and the choice moves to the other row.
                ratingFull = rating >= 75;
                healthFull = health >= 100;
                if (!ratingFull && !healthFull) break;
                popupHeight -= 13;
                popupChoice = ratingFull ? 1 : 0;
                break;
            }
            case 5: {
                // Bar width is 7 pixels per 1 entry and 4 per 0 entry; the pattern's five 1s and
                // eleven 0s give 35 + 44 = 79.
                int barWidth = 0;
                for (int i = 0; i < 16; ++i) {
                    if (barPattern[i] == 1) barWidth += 7;
                    else barWidth += 4;
                }
                popupWidth = 18 + barWidth;
                popupHeight = 82;
                break;
            }
        }
        popupY = 206;
        screenState = 23;
        // An upgradeX of -1979 means the upgrade panel is closed, which updatePopupSlide checks.
        upgradeX = -1979;
        if (popupImage != null) {
            popupImage = null;
            System.gc();
        }
        // The body is rendered once into an image one pixel larger than the popup, so each frame
        // only copies it.
        popupImage = Image.createImage(popupWidth + 1, popupHeight + 1);
        this.renderPopup();
        popupClosing = false;
        upgradeClosing = false;
    }

    /**
     * Sets both closing flags; updatePopupSlide then slides the panels away and returns to state
     * 6.
     */
    private void closePopup(boolean bl) {
        popupClosing = true;
        upgradeClosing = true;
        screenState = 23;
    }

    /**
     * Switches to mode 1 and builds the side panel with next-level stats. The panel starts hidden
     * under the popup's right edge (upgradeEndX - upgradeWidth) and slides right until upgradeX
     * reaches upgradeEndX.
     */
    private void openUpgrade() {
        mode = 1;
        this.renderPopup();
        upgradeY = 9 + lineHeight + 1;
        upgradeEndX = popupX + popupWidth + 1;
        upgradeWidth = valueBoxWidth + 2;
        upgradeHeight = 60;
        upgradeX = upgradeEndX - upgradeWidth;
        screenState = 23;
        if (upgradeImage != null) {
            upgradeImage = null;
            System.gc();
        }
        upgradeImage = Image.createImage(upgradeWidth + 1, upgradeHeight + 1);
        Graphics graphics = upgradeImage.getGraphics();
        graphics.setFont(font);
        GameScreen.paintUpgradeFrame(graphics);
        this.drawNextLevelStats(graphics);
        upgradeClosing = false;
    }

    private static void closeUpgrade() {
        screenState = 23;
        upgradeClosing = true;
    }

    /**
     * Popup animation each frame. In state 22 an error message stays for errorTimer ms, then the
     * popup goes back to input state 21. In state 23 the popup moves 30 pixels per frame up to its
     * rest position or down off screen, and an open upgrade panel moves 5 pixels per frame.
     */
    private void updatePopupSlide() {
        if (screenState == 22) {
            this.errorTimer -= 40;
            if (this.errorTimer < 0) {
                this.errorTimer = 0;
                this.popupError = 0;
                this.renderPopup();
                screenState = 21;
                this.repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
            }
        }
        if (screenState != 23) {
            return;
        }
        if (upgradeX == -1979) {
            if (popupClosing) {
                bottomBarDirty = true;
                popupY += 30;
                if (popupY >= 206) {
                    popupY = 206;
                    screenState = 6;
                }
                this.repaint();
                this.serviceRepaints();
            } else {
                popupY -= 30;
                // Rest position: popupHeight + popupMargin - 5 above the screen bottom; a
                // 112-pixel popup with margin 18 rests at y = 206 - 125 = 81.
                if (popupY <= 206 - popupHeight - popupMargin + 5) {
                    popupY = 206 - popupHeight - popupMargin + 5;
                    screenState = 21;
                }
                bottomBarDirty = true;
                this.repaint();
                this.serviceRepaints();
            }
        }
        if (upgradeX != -1979) {
            if (upgradeClosing) {
                // A closing upgrade panel slides left until hidden, then mode returns to 3 and the
                // popup is re-rendered; when both are closing, the panel goes first and the popup
                // follows on later frames.
                upgradeX -= 5;
                if (upgradeX > upgradeEndX - upgradeWidth) {
                    return;
                }
                upgradeX = -1979;
                mode = 3;
                this.renderPopup();
            } else {
                upgradeX += 5;
                if (upgradeX >= upgradeEndX) {
                    upgradeX = upgradeEndX;
                    screenState = 21;
                }
            }
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Popup input in state 21. Any key first clears a shown error. Left and right change the build
     * choice or purchase counts, or move between info (3), sell (4) and upgrade (1); up and down
     * switch purchase rows; fire carries out the mode's action; the left soft key, or 0 in mode 5,
     * closes.
     */
    private void handlePanelInput(int key) {
        if (this.popupError != 0) {
            this.popupError = 0;
            this.errorTimer = 0;
            this.renderPopup();
            this.resetAndRedraw();
        }
        if (screenState != 21) {
            return;
        }
        GameScreen.updateKeyFlags(key);
        if (leftKeyPressed) {
            switch (mode) {
                case 0: {
                    if (popupChoice - 1 >= 0) {
                        --popupChoice;
                    }
                    this.refreshStats();
                    break;
                }
                case 2: {
                    // Left removes one picked item from the chosen row: choice 1 is health, 0
                    // rating.
                    if (popupChoice == 1 && healthBought > 0) {
                        --healthBought;
                    } else if (popupChoice == 0 && ratingBought > 0) {
                        --ratingBought;
                    }
                    break;
                }
                case 3: {
                    mode = 4;
                    break;
                }
                case 1: {
                	GameScreen.closeUpgrade();
                }
            }
            this.renderPopup();
            this.resetAndRedraw();
        }
        if (rightKeyPressed) {
            switch (mode) {
                case 0: {
                    if (popupChoice + 1 <= maxTowerType) {
                        ++popupChoice;
                    }
                    this.refreshStats();
                    break;
                }
                case 2: {
                    // Right adds an item only if the budget left covers one more, the total stays
                    // below purchaseLimit and the stat stays below its cap. Example: budget 100,
                    // health at 28 each, two picked: 100 - 56 = 44 ≥ 28, so a third is allowed.
                    int spent = healthPrice * healthBought + ratingPrice * ratingBought;
                    int bought = healthBought + ratingBought;
                    if (popupChoice == 1 && budget - spent >= healthPrice && bought < purchaseLimit && health + healthBought < 100) {
                        ++healthBought;
                        break;
                    }
                    if (popupChoice == 0 && budget - spent >= ratingPrice && bought < purchaseLimit && rating + ratingBought < 75) {
                        ++ratingBought;
                    }
                    break;
                }
                case 3: {
                    // Upgrades exist only up to level 2.
                    if (towerLevel[selectedIndex] + 1 < 3) {
                        this.openUpgrade();
                    }
                    break;
                }
                case 4: {
                    mode = 3;
                }
                default:
                	break;
            }
            this.renderPopup();
            this.resetAndRedraw();
        }
        if (GameScreen.upKeyPressed) {
            switch (mode) {
                case 2: {
                    if (ratingFull || healthFull) break;
                    GameScreen.popupChoice--;
                    if (GameScreen.popupChoice >= 0) break;
                    GameScreen.popupChoice = 1;
                }
                default:
            }
            this.renderPopup();
            this.resetAndRedraw();
        }
        if (GameScreen.downKeyPressed) {
            switch (mode) {
                case 2: {
                    if (ratingFull || healthFull) break;
                    GameScreen.popupChoice++;
                    if (GameScreen.popupChoice <= 1) break;
                    GameScreen.popupChoice = 0;
                }
                default:
            }
            this.renderPopup();
            this.resetAndRedraw();
        }
        if (GameScreen.fireKeyPressed) {
            switch (mode) {
                case 0: {
                    // The tower goes at the cursor position, and the result code is kept in
                    // popupError.
                    this.popupError = placeTower(anchorX, anchorY, GameScreen.popupChoice);
                    break;
                }
                case 2: {
                	GameScreen.applyPurchases();
                    break;
                }
                case 4: {
                    this.popupError = GameScreen.sellTower(GameScreen.selectedIndex);
                    break;
                }
                case 1: {
                    this.popupError = this.upgradeTower(GameScreen.selectedIndex);
                }
                default: 
                	break;
            }
            // On success the popup closes; otherwise message "10" (code 1, budget) or "9" (code 2,
            // power) is wrapped to the popup width and shown for 920 ms in state 22.
            if (this.popupError == 0) {
                this.closePopup(GameScreen.mode == 4 || GameScreen.mode == 2);
            } else {
                textBuffer.setLength(0);
                if (this.popupError == 1) {
                    textBuffer.append(this.readStringResource("10").toLowerCase());
                } else {
                    textBuffer.append(this.readStringResource("9").toLowerCase());
                }
                RichText.reset();
                this.textLines = this.richText.wrap(textBuffer.toString(), GameScreen.popupWidth - 36);
                this.renderPopup();
                this.errorTimer = 920;
                GameScreen.screenState = 22;
            }
            this.resetAndRedraw();
        }
        // && binds tighter than ||: the left soft key closes in any mode, key 0 only in mode 5.
        if (GameScreen.leftSoftKeyPressed || GameScreen.zeroKeyPressed && GameScreen.mode == 5) {
            this.closePopup(true);
            this.resetAndRedraw();
        }
    }

    /**
     * Draws the popup border into the off-screen image at 0, 0. In mode 1 it opens the right edge
     * where the upgrade panel joins and draws four connectors, one per stat row 13 pixels apart.
     */
    private static void paintPopupFrame(Graphics graphics) {
        graphics.setColor(4877712);
        graphics.fillRect(0, 0, popupWidth + 1, popupHeight + 1);
        graphics.setColor(0);
        graphics.drawLine(1, 0, popupWidth - 1, 0);
        graphics.drawLine(0, 1, 0, popupHeight - 1);
        graphics.drawLine(popupWidth, 1, popupWidth, popupHeight - 1);
        graphics.drawLine(1, popupHeight, popupWidth - 1, popupHeight);
        graphics.setColor(11125211);
        graphics.drawLine(1, 2, popupWidth - 2, 2);
        graphics.drawLine(1, 4, popupWidth - 2, 4);
        graphics.drawLine(2, 1, 2, popupHeight - 2);
        graphics.drawLine(4, 1, 4, popupHeight - 2);
        graphics.drawLine(6, 1, 6, popupHeight - 2);
        graphics.drawLine(popupWidth - 2, 2, popupWidth - 2, popupHeight - 2);
        graphics.drawLine(2, popupHeight - 2, popupWidth - 2, popupHeight - 2);
        if (mode == 1) {
            graphics.setColor(4877712);
            graphics.fillRect(popupWidth - 2, upgradeY + 1, 3, upgradeHeight - 1);
            int arrowY = upgradeY + 4 + 4;
            graphics.drawImage(images[59], popupWidth - 4, arrowY + 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], popupWidth - 4, arrowY + 13 + 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], popupWidth - 4, arrowY + 26 + 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[59], popupWidth - 4, arrowY + 39 + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * No left border line is drawn, so the panel joins the popup's open edge.
     */
    private static void paintUpgradeFrame(Graphics graphics) {
        graphics.setColor(4877712);
        graphics.fillRect(0, 0, upgradeWidth + 1, upgradeHeight + 1);
        graphics.setColor(0);
        graphics.drawLine(0, 0, upgradeWidth - 1, 0);
        graphics.drawLine(upgradeWidth, 1, upgradeWidth, upgradeHeight - 1);
        graphics.drawLine(0, upgradeHeight, upgradeWidth - 1, upgradeHeight);
    }

    /**
     * Draws a tab above the popup's top edge with a label box and, when value isn't empty, a digit
     * box. Its width is label width + digit width + 20 (11 without a value), and it sits a fifth
     * of its width in from the popup's right end. alert outlines the value while input is live.
     */
    private void paintButton(Graphics graphics, String label, String value, boolean alert) {
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(value);
        int valueWidth = GameScreen.textBuffer.length() * (GameScreen.digitWidth + 1);
        int width = GameScreen.font.stringWidth(label) + valueWidth + (valueWidth > 0 ? 20 : 11);
        int height = GameScreen.lineHeight + 4;
        int x = GameScreen.popupX + GameScreen.popupWidth - width - width / 5;
        int labelWidth = GameScreen.font.stringWidth(label) + 10;
        graphics.setColor(0);
        graphics.drawLine(x + 1, GameScreen.popupY - height, x + width - 1, GameScreen.popupY - height);
        graphics.drawLine(x, GameScreen.popupY - height + 1, x, GameScreen.popupY);
        graphics.drawLine(x + width, GameScreen.popupY - height + 1, x + width, GameScreen.popupY);
        graphics.setColor(4877712);
        graphics.fillRect(x + 1, GameScreen.popupY - height + 1, width - 1, height - 1);
        graphics.setColor(10815262);
        graphics.drawRect(x + 2, GameScreen.popupY - height + 2, labelWidth - 3, height - 3);
        graphics.setColor(16713728);
        graphics.fillRect(x + 3, GameScreen.popupY - height + 3, labelWidth - 4, height - 3);
        if (valueWidth > 0) {
            graphics.setColor(1651286);
            graphics.drawRect(x + labelWidth + 1, GameScreen.popupY - height + 2, width - labelWidth - 3, height - 3);
            graphics.setColor(2574443);
            graphics.fillRect(x + labelWidth + 2, GameScreen.popupY - height + 3, width - labelWidth - 4, height - 3);
        }
        graphics.setColor(16777215);
        graphics.drawString(label, x + (labelWidth - GameScreen.font.stringWidth(label)) / 2, GameScreen.popupY - height + 3, Graphics.TOP | Graphics.LEFT);
        if (valueWidth > 0) {
            GameScreen.drawDigits(
                GameScreen.textBuffer.toString(),
                x + labelWidth + (width - labelWidth - valueWidth) / 2,
                GameScreen.popupY - height + 2 + (height - 2 - GameScreen.digitHeight) / 2, graphics);
        }
        if (alert && screenState == 21) {
            graphics.setColor(16711680);
            graphics.drawRect(x + labelWidth + 2, GameScreen.popupY - height + 3, width - labelWidth - 5, height - 4);
        }
    }

    /**
     * Header row with the tower name; the left arrow shows when a step left exists (an earlier
     * build choice, or modes 1 and 3) and the right arrow when a step right exists (a later
     * unlocked choice, mode 4, or an upgrade left in mode 3).
     */
    private static void drawArrowRow(Graphics graphics, int x, int y, int width, int height) {
        boolean showArrow = (mode == 0 && popupChoice - 1 >= 0) || mode == 1 || mode == 3;
        if (showArrow) {
            sprites[41].setFrame(0);
            sprites[41].setPosition(x, y + (height - 9) / 2);
            sprites[41].paint(graphics);
        }
        showArrow = (mode == 0 && popupChoice + 1 <= maxTowerType) || mode == 4 || (mode == 3 && towerLevel[selectedIndex] + 1 < 3);
        if (showArrow) {
            sprites[41].setFrame(1);
            sprites[41].setPosition(x + width - 13, y + (height - 9) / 2);
            sprites[41].paint(graphics);
        }
        graphics.setColor(1651286);
        graphics.drawLine(x + 13, y, x + width - 13 - 1, y);
        graphics.drawLine(x + 13, y + lineHeight + 2, x + width - 13 - 1, y + lineHeight + 2);
        graphics.setColor(2574443);
        graphics.fillRect(x + 13, y + 1, width - 26, lineHeight + 1);
        if (mode == 3) {
            graphics.drawImage(images[46], x + 13 + 2, y + (height - 9) / 2, Graphics.TOP | Graphics.LEFT);
            if (towerLevel[selectedIndex] + 1 < 3) {
                graphics.drawImage(images[44], x + width - 13 - 7 - 2, y + (height - 9) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        int width2 = font.stringWidth(statName);
        graphics.setColor(16777215);
        graphics.drawString(statName, x + (width - width2) / 2, y + (height - lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Framed digit box with side caps from sprite 49 frames 0 and 1; the text is right-aligned one
     * pixel from the edge and drawn with drawDigits, whose strip includes "$", "x", "/" and "%".
     */
    private void drawValueBox(Graphics graphics, int x, int y, int width, int height, String text, int color) {
        graphics.setColor(1651286);
        graphics.fillRect(x + 1, y, width - 2, height - 1);
        graphics.setColor(color);
        graphics.drawRect(x + 1, y, width - 2, height - 1);
        graphics.setColor(2574443);
        graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
        drawTiledSprite(graphics, 49, 0, x, y, -1979, height, false);
        drawTiledSprite(graphics, 49, 1, x + width, y, -1979, height, false);
        graphics.setColor(16777215);
        textBuffer.setLength(0);
        textBuffer.append(text);
        int textWidth = textBuffer.length() * (digitWidth + 1);
        drawDigits(textBuffer.toString(), x + width - textWidth - 1, y + 1, graphics);
    }

    /**
     * Stat panel of the build and info popups: three level pips from sprite 43, four value rows 13
     * pixels apart (damage, range, rate, power), a framed picture of the tower sprite, and a strip
     * of two target-class icons.
     */
    private void drawStatsPanel(Graphics graphics, int x, int y, int width) {
        sprites[43].setFrame(0);
        sprites[43].setPosition((x + width) - 21 - 1, y);
        sprites[43].paint(graphics);
        sprites[43].setFrame(statLevel >= 1 ? 0 : 1);
        sprites[43].setPosition((x + width) - 14, y);
        sprites[43].paint(graphics);
        sprites[43].setFrame(statLevel >= 2 ? 0 : 1);
        sprites[43].setPosition((x + width) - 7 + 1, y);
        sprites[43].paint(graphics);
        graphics.setColor(0);
        graphics.drawLine(x, y + sprites[43].getHeight() / 2, (x + width) - 21 - 3, y + 2);
        int rowY = y + 4 + 1;
        if (statPicture == 4) {
            graphics.drawImage(images[45], (x + width) - valueBoxWidth - 1, rowY, Graphics.TOP | Graphics.RIGHT);
        } else {
            graphics.drawImage(images[47], (x + width) - valueBoxWidth - 1, rowY, Graphics.TOP | Graphics.RIGHT);
        }
        drawValueBox(graphics, (x + width) - valueBoxWidth, rowY + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(statDamage).toString(), 0);
        drawValueBox(graphics, (x + width) - valueBoxWidth, rowY + 13 + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(statRange).toString(), 0);
        drawValueBox(graphics, (x + width) - valueBoxWidth, rowY + (13 * 2) + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(statRate).toString(), 0);
        int statValue = selectedIndex == -1979 ? popupChoice : towerType[selectedIndex];
        // In build mode the power value gets the alert outline when the chosen type is not 0 and
        // needs more power than is free.
        drawValueBox(graphics, (x + width) - valueBoxWidth, rowY + (13 * 3) + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(statPower).toString(), power < statPower && statValue != 0 && mode == 0 ? 16711680 : 0);
        int frameWidth = ((width - valueBoxWidth) - 1 - 33) - 2;
        int frameHeight = 55 + lineHeight + 2;
        graphics.setColor(2574443);
        graphics.fillRect(x + 1, rowY + 1, frameWidth - 1, frameHeight - 1);
        graphics.setColor(1651286);
        graphics.drawLine(x + 1, rowY, ((x + frameWidth) - 1), rowY);
        graphics.drawLine(x, rowY + 1, x, (rowY + frameHeight) - 1);
        graphics.drawLine(x + frameWidth, rowY + 1, x + frameWidth, (rowY + frameHeight) - 1);
        graphics.drawLine(x + 1, rowY + frameHeight, ((x + frameWidth) - 1), rowY + frameHeight);
        drawTiledImage(graphics, 53, x + 1, rowY + 1, frameWidth - 1, -1979, true);
        drawTiledImage(graphics, 55, x + 1, rowY + 1, -1979, frameHeight - 1, false);
        drawTiledImage(graphics, 55, x + frameWidth - 1, rowY + 1, -1979, frameHeight - 1, false);
        drawTiledImage(graphics, 53, x + 1, (rowY + frameHeight) - 2, frameWidth - 1, -1979, true);
        // In mode 1 the picture shows the next level's frame.
        sprites[statPicture].setFrame(statLevel + (mode == 1 ? 1 : 0));
        sprites[statPicture].setPosition(x + (frameWidth - statPictureWidth) / 2, rowY + (frameHeight - statPictureHeight) / 2);
        sprites[statPicture].paint(graphics);
        int subX = x + frameWidth + 2 + 9;
        int subY = rowY + 52 + 3;
        int subWidth = width - (frameWidth + 1 + 9 + 1);
        int subHeight = lineHeight + 2;
        drawValueBox(graphics, subX, subY, subWidth, subHeight, "", 0);
        // Left icon lit (frame 1) for target classes 1 or 3, right icon lit (frame 3) for 2 or 3.
        if (statTargets == 1 || statTargets == 3) {
            sprites[57].setFrame(1);
        } else {
            sprites[57].setFrame(0);
        }
        sprites[57].setPosition(subX + ((subWidth / 2) - 17) / 2, subY + (subHeight - 7) / 2);
        sprites[57].paint(graphics);
        if (statTargets == 2 || statTargets == 3) {
            sprites[57].setFrame(3);
        } else {
            sprites[57].setFrame(2);
        }
        sprites[57].setPosition(subX + (subWidth / 2) + ((subWidth / 2) - 17) / 2, subY + (subHeight - 7) / 2);
        sprites[57].paint(graphics);
    }

    /**
     * Renders the upgrade panel: level pips and next-level values; the power value is outlined
     * when the extra power needed exceeds the free power.
     */
    private void drawNextLevelStats(Graphics graphics) {
        sprites[43].setFrame(0);
        sprites[43].setPosition(1, 3);
        sprites[43].paint(graphics);
        sprites[43].setFrame(statLevel >= 0 ? 0 : 1);
        sprites[43].setPosition(9, 3);
        sprites[43].paint(graphics);
        sprites[43].setFrame(statLevel >= 1 ? 0 : 1);
        sprites[43].setPosition(17, 3);
        sprites[43].paint(graphics);
        drawValueBox(graphics, 0, 8 + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(nextDamage).toString(), 0);
        drawValueBox(graphics, 0, 21 + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(nextRange).toString(), 0);
        drawValueBox(graphics, 0, 34 + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(nextRate).toString(), 0);
        int statValue = selectedIndex == -1979 ? popupChoice : towerType[selectedIndex];
        drawValueBox(graphics, 0, 47 + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(nextPower).toString(), power < nextPower - statPower && statValue != 0 ? 16711680 : 0);
    }

    /**
     * Rating row, then the health row 15 pixels lower (or at the top when rating is full), each
     * with price, picked count and two sprite 54 arrows; the row matching popupChoice gets a
     * highlight.
     */
    private void drawPurchaseRows(Graphics graphics, int x, int y, int width) {
        int offset = 0;
        if (!ratingFull) {
            if (popupChoice == 0) {
                graphics.setColor(1651286);
                graphics.drawRect(x - 2, y - 2, width + 3, digitHeight + 5);
                graphics.setColor(2574443);
                graphics.fillRect(x - 1, y - 1, width + 2, digitHeight + 4);
            }
            offset = 15;
            graphics.drawImage(images[58], x, y, Graphics.TOP | Graphics.LEFT);
            drawValueBox(graphics, x + 33 + 2, y, valueBoxWidth, digitHeight + 2, new StringBuffer().append(ratingPrice).append("$").toString(), 0);
            drawValueBox(graphics, x + 33 + 2 + valueBoxWidth + 4, y, valueBoxWidth, digitHeight + 2, new StringBuffer().append(ratingBought).append("x").toString(), 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + ((valueBoxWidth + 4) << 1), y);
            sprites[54].paint(graphics);
            sprites[54].setFrame(1);
            sprites[54].setPosition((x + 33 + 2 + ((valueBoxWidth + 4) << 1) + 10) + 2, y);
            sprites[54].paint(graphics);
        }
        if (!healthFull) {
            if (popupChoice == 1) {
                graphics.setColor(1651286);
                graphics.drawRect(x - 2, (y + offset) - 2, width + 3, digitHeight + 5);
                graphics.setColor(2574443);
                graphics.fillRect(x - 1, (y + offset) - 1, width + 2, digitHeight + 4);
            }
            graphics.drawImage(images[56], x, y + offset, Graphics.TOP | Graphics.LEFT);
            drawValueBox(graphics, x + 33 + 2, y + offset, valueBoxWidth, digitHeight + 2, new StringBuffer().append(healthPrice).append("$").toString(), 0);
            drawValueBox(graphics, x + 33 + 2 + valueBoxWidth + 4, y + offset, valueBoxWidth, digitHeight + 2, new StringBuffer().append(healthBought).append("x").toString(), 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + ((valueBoxWidth + 4) << 1), y + offset);
            sprites[54].paint(graphics);
            sprites[54].setFrame(1);
            sprites[54].setPosition(((x + 33 + 2 + ((valueBoxWidth + 4) << 1)) + 10) + 2, y + offset);
            sprites[54].paint(graphics);
        }
    }

    /**
     * Rating value and the 16-segment bar: segment i is lit when rating / 5 ≥ i, wide segments 7
     * pixels and narrow ones 4. Below a rule come the power supplied, the power used and, after a
     * divider, the free power.
     */
    private void drawRatingStats(Graphics graphics, int x, int y, int width) {
        graphics.drawImage(images[58], x, y, Graphics.TOP | Graphics.LEFT);
        drawValueBox(graphics, x + width - valueBoxWidth - 2, y, valueBoxWidth, digitHeight + 2, new StringBuffer().append(rating).toString(), 0);
        int stepX = x;
        for (int i = 0; i < 16; i++) {
            if (barPattern[i] == 1) {
                sprites[52].setFrame((rating / 5) >= i ? 0 : 1);
                sprites[52].setPosition(stepX, y + 9 + 4);
                sprites[52].paint(graphics);
                stepX += 7;
            } else {
                sprites[50].setFrame((rating / 5) >= i ? 0 : 1);
                sprites[50].setPosition(stepX, y + 9 + 4);
                sprites[50].paint(graphics);
                stepX += 4;
            }
        }
        int lineY = (y + 9 + 4) + 8;
        graphics.setColor(0);
        graphics.drawLine(x, lineY, x + width, lineY);
        graphics.drawImage(images[48], x, lineY + 4, Graphics.TOP | Graphics.LEFT);
        drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(sumPower(true)).toString(), 0);
        drawValueBox(graphics, x + width - valueBoxWidth - 2, (lineY + 4) + 13 + (13 - digitHeight - 2) / 2, valueBoxWidth, digitHeight + 2, new StringBuffer().append(sumPower(false)).toString(), 0);
        drawValueBox(graphics, x + width - valueBoxWidth - 2, (lineY + 4) + (13 * 2) + (13 - digitHeight - 2) / 2 + 4, valueBoxWidth, digitHeight + 2, new StringBuffer().append(power).toString(), 0);
        graphics.setColor(0);
        graphics.drawLine(x + 36, ((lineY + 4) + (13 * 2)) + (13 - digitHeight - 2) / 2, x + width, ((lineY + 4) + (13 * 2)) + (13 - digitHeight - 2) / 2);
    }

    /**
     * Repaints the whole popup body into popupImage for the current mode; needed after any change
     * to mode, choice, counts or error, since drawPopup only copies the image.
     */
    private void renderPopup() {
        Graphics graphics = popupImage.getGraphics();
        graphics.setFont(font);
        switch (mode) {
            case 0:
            case 1:
            case 3:
            case 4:
                paintPopupFrame(graphics);
                drawArrowRow(graphics, 12, 9, popupWidth - 18, (lineHeight + 4));
                if (popupError != 0) {
                    graphics.setColor(16711680);
                    // While an error is shown, the wrapped message lines replace the stats panel.
                    richText.drawPage(textLines, 0, 12 + 9, (popupHeight - lineHeight) / 2, (popupWidth - 18) - (9 << 1), popupHeight / 2, graphics, 1, 0);
                } else {
                    drawStatsPanel(graphics, 12, 9 + lineHeight + 4, popupWidth - 18);
                }
                return;
            case 2:
                paintPopupFrame(graphics);
                drawPurchaseRows(graphics, 12, 13, popupWidth - 18);
                return;
            case 5:
                paintPopupFrame(graphics);
                drawRatingStats(graphics, 12, 9, popupWidth - 18);
                return;
        }
    }

    /**
     * Draws the action tab for the mode (build price, upgrade cost as the price difference, info,
     * sell refund of three quarters), then copies the popup body and its decorations.
     */
    private void drawTowerPopup(Graphics graphics) {
        switch (mode) {
            case 0:
                paintButton(graphics, readStringResource("22"), statPrice + "$", statPrice > budget);
                break;
            case 1:
                paintButton(graphics, readStringResource("21"), (nextPrice - statPrice) + "$", (nextPrice - statPrice) > budget);
                break;
            case 3:
                paintButton(graphics, readStringResource("18"), "", false);
                break;
            case 4:
                paintButton(graphics, readStringResource("19"), ((statPrice / 4) * 3) + "$", false);
                break;
        }
        graphics.drawImage(popupImage, popupX, popupY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[37], popupX, popupY + popupHeight - 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[39], popupX - 1, popupY - 1, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawUpgrade(Graphics graphics) {
        graphics.drawImage(upgradeImage, upgradeX, popupY + upgradeY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawPurchasePopup(Graphics graphics) {
        // The purchase tab shows items picked out of the limit, for example "2/3".
        paintButton(graphics, readStringResource("20"), (ratingBought + healthBought) + "/" + purchaseLimit, false);
        graphics.drawImage(popupImage, popupX, popupY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[37], popupX, popupY + popupHeight - 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[39], popupX - 1, popupY - 1, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawRatingPopup(Graphics graphics) {
        graphics.drawImage(popupImage, popupX, popupY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[37], popupX, popupY + popupHeight - 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[39], popupX - 1, popupY - 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The clip is widened over the bottom bar while the popup draws, then set back to the play
     * area.
     */
    private void drawPopup(Graphics graphics) {
        graphics.setClip(0, barHeight, 176, 206 - barHeight);
        switch (mode) {
            case 0:
            case 3:
            case 4:
                drawTowerPopup(graphics);
                break;
            case 1:
                drawUpgrade(graphics);
                drawTowerPopup(graphics);
                break;
            case 2:
                drawPurchasePopup(graphics);
                break;
            case 5:
                drawRatingPopup(graphics);
                break;
        }
        graphics.setClip(0, barHeight, 176, 206 - 2 * barHeight);
    }

    /**
     * Fixed 157 × 117 list box; the text area is 24 pixels shorter, rounded down to whole lines.
     * Example: lineHeight 14 gives 93 / 15 = 6 lines, 90 pixels, starting (117 - 90) / 2 = 13
     * pixels down.
     */
    private static void initListLayout() {
        listWidth = 157;
        listHeight = 117;
        tabWidth = 42;
        tabHeight = 117;
        listTextX = 36;
        listTextWidth = listWidth - listTextX - 4;
        listTextHeight = listHeight - 12 * 2;
        // Round the text area down to a whole number of lines.
        listTextHeight = (listTextHeight / (lineHeight + 1)) * (lineHeight + 1);
        listTextY = (listHeight - listTextHeight) / 2;
    }

    /**
     * Shows textBuffer in the sliding message list: wraps it to the text width, pages it like the
     * instructions, and starts the slide with the tab hidden left of the screen. Callers set
     * nextState first, since updateListSlide switches to it when the list closes.
     */
    private void openList(boolean reset, boolean centred) {
        listCentred = centred;
        textLines = null;
        System.gc();
        linesPerPage = listTextHeight / (lineHeight + 1);
        RichText.reset();
        textLines = richText.wrap(textBuffer.toString(), listTextWidth);
        pageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
        // -1979 marks the list box as not shown.
        listX = -1979;
        screenState = 25;
        tabX = -tabWidth;
        listY = 206 - listHeight;
        tabY = 206 - tabHeight;
        listClosing = false;
        tabClosing = false;
    }

    /**
     * Starts the closing slide; updateListSlide finishes it.
     */
    private void closeList() {
        listClosing = true;
        screenState = 25;
    }

    /**
     * Three phases at 30 pixels per frame: the tab slides in from the left, then the box slides
     * out from behind it until its left edge is a third of the tab width in, and state 24 takes
     * input. Closing reverses this: box, then tab, then screenState becomes nextState.
     */
    private void updateListSlide() {
        if (screenState != 25) {
            return;
        }
        if (listX == -1979) {
            if (!tabClosing) {
                tabX += 30;
                if (tabX >= 0) {
                    tabX = 0;
                    listX = -listWidth;
                }
                repaint();
                serviceRepaints();
                return;
            }
            tabX -= 30;
            if (tabX <= -tabWidth) {
                tabX = -tabWidth;
                screenState = nextState;
            }
            bottomBarDirty = true;
        } else if (listClosing) {
            listX -= 30;
            if (listX <= -listWidth) {
                listX = -1979;
                tabClosing = true;
            }
            bottomBarDirty = true;
        } else {
            listX += 30;
            if (listX >= tabX + tabWidth / 3) {
                listX = tabX + tabWidth / 3;
                screenState = 24;
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Up and down turn pages within range; fire closes the list.
     */
    private void handleListInput(int key) {
        if (screenState != 24) {
            return;
        }
        updateKeyFlags(key);
        if (upKeyPressed) {
            if (pageIndex > 0) {
                pageIndex--;
            }
            resetAndRedraw();
        }
        if (downKeyPressed) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
            resetAndRedraw();
        }
        if (fireKeyPressed) {
            closeList();
            resetAndRedraw();
        }
    }

    private static void drawSlideTab(Graphics graphics) {
        graphics.drawImage(images[36], tabX, tabY, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawListFrame(Graphics graphics) {
        graphics.setColor(4877712);
        graphics.fillRect(listX, listY, listWidth, listHeight);
        graphics.setColor(0);
        graphics.drawLine(listX + 1, listY, listX + listWidth - 1, listY);
        graphics.drawLine(listX, listY + 1, listX, listY + listHeight - 1);
        graphics.drawLine(listX + listWidth, listY + 1, listX + listWidth, listY + listHeight - 1);
        graphics.drawLine(listX + 1, listY + listHeight, listX + listWidth - 1, listY + listHeight);
        graphics.setColor(11125211);
        graphics.drawLine(listX + 1, listY + 2, listX + listWidth - 2, listY + 2);
        graphics.drawLine(listX + 1, listY + 4, listX + listWidth - 2, listY + 4);
        graphics.drawLine(listX + 2, listY + 1, listX + 2, listY + listHeight - 2);
        graphics.drawLine(listX + 4, listY + 1, listX + 4, listY + listHeight - 2);
        graphics.drawLine(listX + 6, listY + 1, listX + 6, listY + listHeight - 2);
        graphics.drawLine(listX + listWidth - 2, listY + 2, listX + listWidth - 2, listY + listHeight - 2);
        graphics.drawLine(listX + 2, listY + listHeight - 2, listX + listWidth - 2, listY + listHeight - 2);
        graphics.drawImage(images[39], listX - 1, listY - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], listX + listWidth + 2, listY - 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Page arrows show only when an earlier or a later page exists.
     */
    private void drawListItems(Graphics graphics) {
        if (pageIndex > 0) {
            sprites[51].setFrame(1);
            sprites[51].setPosition(listX + listWidth / 2, listY + 6);
            sprites[51].paint(graphics);
        }
        if (pageIndex < pageCount - 1) {
            sprites[51].setFrame(0);
            sprites[51].setPosition(listX + listWidth / 2, (listY + listHeight - 4) - 6);
            sprites[51].paint(graphics);
        }
        int from = pageIndex * linesPerPage;
        graphics.setClip(0, 0, 176, 206);
        graphics.setColor(16777215);
        if (listCentred) {
            richText.drawPage(textLines, from, listX + listTextX, listY + listHeight / 3, listTextWidth, listTextHeight, graphics, 1, 1);
        } else {
            richText.drawPage(textLines, from, listX + listTextX, listY + listTextY, listTextWidth, listTextHeight, graphics, 0, 1);
        }
    }

    /**
     * The tab is drawn last so it covers the box's left end.
     */
    private void drawList(Graphics graphics) {
        graphics.setClip(0, barHeight, 176, 206 - barHeight);
        if (listX != -1979) {
            drawListFrame(graphics);
            drawListItems(graphics);
        }
        drawSlideTab(graphics);
        graphics.setClip(0, barHeight, 176, 206 - 2 * barHeight);
    }

    /**
     * Start values for a map: cursor at (80, 80), scroll at the origin, budget 200, health 100,
     * rating and power 0. It reads sprites[60], so the sprites must already be loaded.
     */
    private static void resetState() {
        anchorX = viewMargin;
        anchorY = viewMargin;
        scrollX = 0;
        scrollY = 0;
        budget = 200;
        health = 100;
        rating = 0;
        power = 0;
        cursorFrame = 0;
        cursorTimer = 120;
        cursorWidth = sprites[60].getWidth();
    }

    /**
     * Clamps the cursor so its 40 × 40 block stays on the map, then scrolls so the cursor is
     * viewMargin pixels from the view's top-left, keeping the view on the map; the vertical limit
     * adds 2 × barHeight because the bars cover the view. Example: a 600-pixel map and cursor 580
     * become 560, and scroll 480 is capped to 424.
     */
    private static void setCursor(int newX, int newY) {
        anchorX = newX;
        anchorY = newY;
        if (anchorX < 0) {
            anchorX = 0;
        }
        if (anchorX > mapPixelWidth - 20 * 2) {
            anchorX = mapPixelWidth - 20 * 2;
        }
        if (anchorY < 0) {
            anchorY = 0;
        }
        if (anchorY > mapPixelHeight - 20 * 2) {
            anchorY = mapPixelHeight - 20 * 2;
        }
        scrollX = anchorX - viewMargin;
        scrollY = anchorY - viewMargin;
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollX > mapPixelWidth - 176) {
            scrollX = mapPixelWidth - 176;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollY > mapPixelHeight - 206 + 2 * barHeight) {
            scrollY = mapPixelHeight - 206 + 2 * barHeight;
        }
    }

    /**
     * Also flags the bottom bar, where the score is shown.
     */
    private static void addScore(int amount) {
        score += amount;
        bottomBarDirty = true;
    }

    /**
     * Also flags the top bar, where the budget is shown.
     */
    private static void addBudget(int amount) {
        budget += amount;
        hudDirty = true;
    }

    /**
     * Vibrates if enabled and lowers health, not below 0.
     */
    private static void loseHealth(int amount) {
        vibrate(200);
        health -= amount;
        if (health < 0) {
            health = 0;
        }
        hudDirty = true;
    }

    /**
     * Building needs the 2 × 2 block free of 1 cells and its top two cells free of 2 cells. With
     * checkTower a cursor over an existing tower also counts as valid, so the cursor keeps its
     * normal frames there.
     */
    private static boolean canBuildHere(boolean checkTower) {
        boolean typeOneBlocked = containsCell(anchorX / 20, anchorY / 20, 2, 2, (byte) 1);
        boolean typeTwoBlocked = containsCell(anchorX / 20, anchorY / 20, 2, 1, (byte) 2);
        if (checkTower) {
            int towerFound = findTowerAt(anchorX, anchorY) == -1979 ? 0 : 1;
            if (!typeOneBlocked && (!typeTwoBlocked || towerFound != 0)) {
                return true;
            }
            return false;
        }
        if (!typeOneBlocked && !typeTwoBlocked) {
            return true;
        }
        return false;
    }

    /**
     * Cursor frames run 0, 1, 2, -1, 0 every 120 ms; paintCursor uses the absolute value, so the
     * frames shown are 0, 1, 2, 1.
     */
    private void updateCursor() {
        cursorTimer -= 40;
        if (cursorTimer < 0) {
            cursorTimer = 120;
            if (cursorFrame == 2) {
                cursorFrame = -1;
            } else if (cursorFrame == -1) {
                cursorFrame = 0;
            } else {
                cursorFrame = (cursorFrame + 1) % 3;
            }
        }
        // key state bits as reported by GameCanvas
        moveLeft = (keyBits & LEFT_PRESSED) != 0;
        moveRight = (keyBits & RIGHT_PRESSED) != 0;
        moveUp = (keyBits & UP_PRESSED) != 0;
        moveDown = (keyBits & DOWN_PRESSED) != 0;
        fireDown = (keyBits & FIRE_PRESSED) != 0;
        // A held direction moves the cursor once every 5 frames: moveRepeat is set to 5 when it
        // runs out and a move happens only on the frame it equals 5, so the first move comes on
        // the frame after the press. Release resets it.
        if (moveRepeat > 0) {
            moveRepeat--;
        }
        if (moveRepeat <= 0 && keyHeld) {
            moveRepeat = 5;
        }
        if (!keyHeld) {
            moveRepeat = 0;
        }
        if (moveLeft && moveRepeat == 5) {
            setCursor(anchorX - 20, anchorY);
            // Moving onto a tower selects it, and moving off one clears the selection.
            selectTower(findTowerAt(anchorX, anchorY));
        }
        if (moveRight && moveRepeat == 5) {
            setCursor(anchorX + 20, anchorY);
            selectTower(findTowerAt(anchorX, anchorY));
        }
        if (moveUp && moveRepeat == 5) {
            setCursor(anchorX, anchorY - 20);
            selectTower(findTowerAt(anchorX, anchorY));
        }
        if (moveDown && moveRepeat == 5) {
            setCursor(anchorX, anchorY + 20);
            selectTower(findTowerAt(anchorX, anchorY));
        }
        // Fire opens tower info over a selected tower or the build popup on a free block; keyBits
        // is cleared so the popup doesn't inherit movement.
        if (fireDown) {
            keyBits = 0;
            if (selectedIndex != -1979) {
                openPopup(3);
            } else if (canBuildHere(false)) {
                openPopup(0);
            }
        }
        // Key 0 opens the rating summary popup.
        if (zeroKeyPressed) {
            keyBits = 0;
            openPopup(5);
            resetAndRedraw();
        }
    }

    /**
     * Outside the menus draws the bottom-left corner image and an indicator sprite (frame 0 in
     * play, 1 otherwise); in play also draws the cursor centred in its 40 × 40 block, frame 3
     * where building isn't allowed.
     */
    private void paintCursor(Graphics graphics) {
        if (screenState != 18 && screenState != 19 && screenState != 4) {
            graphics.setClip(0, barHeight, 176, 206);
            graphics.drawImage(images[33], 0, 206, Graphics.BOTTOM | Graphics.LEFT);
            sprites[35].setFrame(screenState == 6 ? 0 : 1);
            sprites[35].setPosition(5, 195);
            sprites[35].paint(graphics);
            graphics.setClip(0, barHeight, 176, 206 - 2 * barHeight);
        }
        if (screenState == 6) {
            sprites[60].setFrame(canBuildHere(true) ? Math.abs(cursorFrame) : 3);
            sprites[60].setPosition(anchorX - scrollX + (40 - cursorWidth) / 2,
                    barHeight + anchorY - scrollY + (40 - cursorWidth) / 2);
            sprites[60].paint(graphics);
        }
    }

    /**
     * Frees every enemy slot and restarts the spawn and animation counters.
     */
    private static void resetEnemies() {
        fillEmpty(enemyX);
        fillEmpty(enemySlowTimer);
        furthestWaypoint = 0;
        spawnClock = 0;
        animFrame = 0;
    }

    /**
     * Types 5 and 7 are class 2 and every other type class 1; tower targeting compares against
     * this.
     */
    private static byte getEnemyClass(byte type) {
        switch (type) {
        case 5:
        case 7:
            return 2;
        default:
            return 1;
        }
    }

    /**
     * Full health by type; the health bar divides by this.
     */
    private static int getEnemyHealth(byte type) {
        switch (type) {
        case 1:
            return 15;
        case 2:
            return 50;
        case 3:
            return 100;
        case 4:
            return 250;
        case 5:
            return 275;
        case 6:
            return 550;
        case 7:
            return 600;
        case 8:
            return 1600;
        default:
            return 0;
        }
    }

    /**
     * Budget added when an enemy of the type is killed.
     */
    private static int getEnemyBounty(byte type) {
        switch (type) {
        case 1:
            return 5;
        case 2:
            return 22;
        case 3:
            return 38;
        case 4:
            return 52;
        case 5:
            return 62;
        case 6:
            return 125;
        case 7:
            return 130;
        case 8:
            return 160;
        default:
            return 0;
        }
    }

    /**
     * Type n uses sprite 2n + 9 (11, 13, ... 25); any other type leaves the slot's sprite as it
     * was.
     */
    private static void assignEnemySprite(int index) {
        switch (enemyType[index]) {
        case 1:
            enemySprite[index] = sprites[11];
            return;
        case 2:
            enemySprite[index] = sprites[13];
            return;
        case 3:
            enemySprite[index] = sprites[15];
            return;
        case 4:
            enemySprite[index] = sprites[17];
            return;
        case 5:
            enemySprite[index] = sprites[19];
            return;
        case 6:
            enemySprite[index] = sprites[21];
            return;
        case 7:
            enemySprite[index] = sprites[23];
            return;
        case 8:
            enemySprite[index] = sprites[25];
            break;
        default:
            break;
        }
    }

    /**
     * Moves on to the next waypoint and turns toward it along the axis with the larger distance.
     * furthestWaypoint keeps the farthest any enemy has reached, which sets purchaseLimit.
     */
    private static void updateEnemyTarget(int index) {
        enemyWaypoint[index]++;
        if (furthestWaypoint < enemyWaypoint[index]) {
            furthestWaypoint = enemyWaypoint[index];
        }
        // -1979 marks the end of the waypoint list
        if (pathX[enemyWaypoint[index]] == -1979) {
            return;
        }
        int offset = 0;
        // For types above 3 the comparison is made against a point half the sprite height lower.
        if (enemyType[index] > 3) {
            offset = enemyHeight[index] / 2;
        }
        if (Math.abs(enemyX[index] + enemyWidth[index] / 2
                - pathX[enemyWaypoint[index]]) > Math.abs(enemyY[index]
                + enemyHeight[index] / 2
                - pathY[enemyWaypoint[index]] - offset)) {
            if (enemyX[index] > pathX[enemyWaypoint[index]]) {
                enemyDirection[index] = 1;
                return;
            }
            enemyDirection[index] = 2;
            return;
        }
        if (enemyY[index] < pathY[enemyWaypoint[index]]) {
            enemyDirection[index] = 4;
            return;
        }
        enemyDirection[index] = 3;
    }

    private static void measureEnemySprite(int index) {
        enemyWidth[index] = enemySprite[index].getWidth();
        enemyHeight[index] = enemySprite[index].getHeight();
    }

    /**
     * Places an enemy at its start waypoint, aims it at the next one, then puts it just off the
     * map edge it enters from so it walks in. Its delay is group × 20 plus randomInt(20), halved
     * for group 1, so group 1 gives 11 to 29.
     */
    private static void spawnEnemy(byte type, byte group, byte waypoint) {
        int slot;
        if ((slot = findFreeSlot(enemyX)) == -1) {
            return;
        }
        enemyType[slot] = type;
        enemyDelay[slot] = (byte) (group * 20 + randomInt(20)
                / (group == 1 ? 2 : 1));
        enemySpeed[slot] = 10;
        enemyWaypoint[slot] = waypoint;
        assignEnemySprite(slot);
        measureEnemySprite(slot);
        enemyX[slot] = pathX[waypoint] - enemyWidth[slot] / 2;
        enemyY[slot] = pathY[waypoint] - enemyHeight[slot] / 2;
        updateEnemyTarget(slot);
        // Draw offsets from randomInt(5) run from -4 to 4.
        enemyDrawOffsetX[slot] = (byte) randomInt(5);
        enemyDrawOffsetY[slot] = (byte) randomInt(5);
        switch (enemyDirection[slot]) {
        case 1:
            enemyX[slot] = mapCols * 20;
            break;
        case 2:
            enemyX[slot] = -enemyWidth[slot];
            break;
        case 3:
            enemyY[slot] = mapRows * 20;
            break;
        case 4:
            enemyY[slot] = -enemyHeight[slot];
            break;
        default:
            break;
        }
        enemyPosX10[slot] = enemyX[slot] * 10;
        enemyPosY10[slot] = enemyY[slot] * 10;
        enemyClass[slot] = getEnemyClass(type);
        enemyHealth[slot] = getEnemyHealth(type);
    }

    /**
     * Returns the first enemy at index from or later that has been released (delay 0), has its
     * centre strictly inside the box and is of the wanted class (or targets is 3); -1 if none.
     */
    private static int findEnemyNear(int x1, int y1, int x2, int y2, int targets, int from) {
        for (int i = from; i < 40; i++) {
            if (enemyDelay[i] == 0
                    && enemyX[i] + enemyWidth[i] / 2 > x1
                    && enemyY[i] + enemyHeight[i] / 2 > y1
                    && enemyX[i] + enemyWidth[i] / 2 < x2
                    && enemyY[i] + enemyHeight[i] / 2 < y2
                    && (enemyClass[i] == targets || targets == 3)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A hit on a freed slot does nothing. A kill adds type × waypoints left × (map + 1) to the
     * score, for example type 3 at waypoint 4 of 10 on map 1 gives 3 × 6 × 2 = 36, adds the bounty
     * and, for types other than 1, leaves effect 1. A type 5 hit that doesn't kill slows the enemy
     * for 20 × damage frames.
     */
    private void damageEnemy(int index, int type, int amount) {
        if (enemyX[index] != -1979) {
            enemyHealth[index] -= amount;
            if (enemyHealth[index] <= 0) {
                addScore(enemyType[index]
                        * (countActive(pathX) - enemyWaypoint[index])
                        * (mapIndex + 1));
                addBudget(getEnemyBounty(enemyType[index]));
                if (enemyType[index] != 1) {
                    addEffect(
                            1,
                            enemyX[index] + enemyWidth[index] / 2 - 10,
                            enemyY[index] + enemyHeight[index] / 2 - 8,
                            0, 4);
                }
                // -1979 marks a free enemy slot
                enemyX[index] = -1979;
                return;
            }
            switch (type) {
            case 5:
                enemySlowTimer[index] = 20 * amount;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs only in play. Enemies move one step in their direction in tenths of a pixel and turn
     * when their centre lands exactly on the waypoint; leaving the map costs health equal to the
     * type. Only the first waiting enemy in slot order is checked each frame: once spawnClock / 10
     * passes its delay it is released and spawnClock restarts, so enemies enter one after another.
     */
    private static void moveEnemies() {
        if (screenState != 6) {
            return;
        }
        spawnClock += 10;
        animFrame = (animFrame + 1) % 6;
        int canMove = 1;
        for (int i = 0; i < 40; i++) {
            if (enemyX[i] != -1979) {
                if (enemyDelay[i] == 0) {
                    if (enemySlowTimer[i] > 0) {
                        enemySlowTimer[i]--;
                        // While slowed, the frames where the remaining slow time is a multiple of
                        // 3 are skipped.
                        if (enemySlowTimer[i] % 3 == 0) {
                            continue;
                        }
                    }
                    switch (enemyDirection[i]) {
                    case 1:
                        enemyPosX10[i] -= enemySpeed[i];
                        break;
                    case 2:
                        enemyPosX10[i] += enemySpeed[i];
                        break;
                    case 3:
                        enemyPosY10[i] -= enemySpeed[i];
                        break;
                    case 4:
                        enemyPosY10[i] += enemySpeed[i];
                        break;
                    default:
                        break;
                    }
                    enemyX[i] = enemyPosX10[i] / 10;
                    enemyY[i] = enemyPosY10[i] / 10;
                    if (pathX[enemyWaypoint[i]] > enemyX[i]
                            + enemyWidth[i] / 2 - 1
                            && pathX[enemyWaypoint[i]] < enemyX[i]
                                    + enemyWidth[i] / 2 + 1
                            && pathY[enemyWaypoint[i]] > enemyY[i]
                                    + enemyHeight[i] / 2 - 1
                            && pathY[enemyWaypoint[i]] < enemyY[i]
                                    + enemyHeight[i] / 2 + 1) {
                        updateEnemyTarget(i);
                    }
                    if (enemyX[i] < -enemyWidth[i]
                            || enemyY[i] < -enemyHeight[i]
                            || enemyX[i] > mapCols * 20
                            || enemyY[i] > mapRows * 20) {
                        loseHealth(enemyType[i]);
                        enemyX[i] = -1979;
                    }
                } else if (canMove != 0) {
                    canMove = 0;
                    if (enemyDelay[i] < spawnClock / 10) {
                        enemyDelay[i] = 0;
                        spawnClock = 0;
                    }
                }
            }
        }
    }

    /**
     * Bar width grows with type, 15 + type pixels at full health. The fill is health / full health
     * in 8.8 fixed point times the width: 100 of 250 for type 4 gives (100 << 16) / (250 << 8) =
     * 102, then 102 × (19 << 8) >> 16 = 7 pixels.
     */
    private static void paintEnemyHealthBars(Graphics graphics) {
        for (int i = 0; i < 40; i++) {
            if (enemyX[i] != -1979 && enemyDelay[i] == 0
                    && isOnScreen(enemyX[i] + enemyDrawOffsetX[i] - 1,
                            enemyY[i] + enemyDrawOffsetY[i] - 8 - 1,
                            15 + enemyType[i] + 1, 3)) {
                graphics.setColor(16777215);
                graphics.drawRect(
                        enemyX[i] + enemyDrawOffsetX[i] - scrollX - 1,
                        enemyY[i] + enemyDrawOffsetY[i] - scrollY + barHeight
                                - 8 - 1, 15 + enemyType[i] + 1, 3);
                graphics.setColor(65280);
                // fixed-point ratio of current to full health, scaled to the bar width
                graphics.fillRect(
                        enemyX[i] + enemyDrawOffsetX[i] - scrollX,
                        enemyY[i] + enemyDrawOffsetY[i] - scrollY + barHeight
                                - 8,
                        (enemyHealth[i] << 8 << 8)
                                / (getEnemyHealth(enemyType[i]) << 8)
                                * (15 + enemyType[i] << 8) >> 8 >> 8, 2);
            }
        }
    }

    /**
     * Types 1 and 8 animate their own sprite; other types show a still frame per direction (0
     * left, 1 down, 2 right, 3 up), and types 5 and 7 add an animated part from sprite 18 or 16
     * behind them, placed by the insets.
     */
    private static void paintEnemies(Graphics graphics) {
        int partFrame = 0;
        int partX = 0;
        int partY = 0;
        int rightInset = 0;
        int leftInset = 0;
        int bottomInset = 0;
        int topInset = 0;
        int partWidth = 0;
        int partHeight = 0;
        for (int i = 0; i < 40; i++) {
            if (enemyX[i] != -1979 && enemyDelay[i] == 0) {
                if (enemyType[i] == 1) {
                    enemySprite[i].setFrame(animFrame / 3);
                } else if (enemyType[i] == 8) {
                    switch (enemyDirection[i]) {
                    case 1:
                        enemySprite[i].setFrame(0 + 4 * (animFrame / 3));
                        break;
                    case 2:
                        enemySprite[i].setFrame(2 + 4 * (animFrame / 3));
                        break;
                    case 3:
                        enemySprite[i].setFrame(3 + 4 * (animFrame / 3));
                        break;
                    case 4:
                        enemySprite[i].setFrame(1 + 4 * (animFrame / 3));
                        break;
                    default:
                        break;
                    }
                } else {
                    if (enemyType[i] == 5) {
                        rightInset = 0;
                        leftInset = 2;
                        bottomInset = 4;
                        topInset = 3;
                        partWidth = 5;
                        partHeight = 5;
                    } else if (enemyType[i] == 7) {
                        rightInset = 3;
                        leftInset = 4;
                        bottomInset = 6;
                        topInset = 1;
                        partWidth = 15;
                        partHeight = 11;
                    }
                    switch (enemyDirection[i]) {
                    case 1:
                        partFrame = animFrame / 3 % 2;
                        partX = enemyWidth[i] - rightInset;
                        partY = (enemyHeight[i] - partHeight) / 2
                                - (enemyType[i] == 7 ? 1 : 0);
                        enemySprite[i].setFrame(0);
                        break;
                    case 2:
                        partFrame = 4 + animFrame / 3 % 2;
                        partX = -partWidth + leftInset;
                        partY = (enemyHeight[i] - partHeight) / 2
                                - (enemyType[i] == 7 ? 1 : 0);
                        enemySprite[i].setFrame(2);
                        break;
                    case 3:
                        partFrame = 6 + animFrame / 3 % 2;
                        partX = (enemyWidth[i] - partWidth) / 2
                                + (enemyType[i] == 7 ? 1 : 0);
                        partY = enemyHeight[i] - bottomInset
                                + (enemyType[i] == 7 ? 1 : 0);
                        enemySprite[i].setFrame(3);
                        break;
                    case 4:
                        partFrame = 2 + animFrame / 3 % 2;
                        partX = (enemyWidth[i] - partWidth) / 2
                                + (enemyType[i] == 7 ? 1 : 0);
                        partY = -partHeight + topInset;
                        enemySprite[i].setFrame(1);
                        break;
                    default:
                        break;
                    }
                }
                if (isOnScreen(enemyX[i] + enemyDrawOffsetX[i],
                        enemyY[i] + enemyDrawOffsetY[i], enemyWidth[i],
                        enemyHeight[i])) {
                    enemySprite[i].setPosition(enemyX[i] + enemyDrawOffsetX[i]
                            - scrollX, enemyY[i] + enemyDrawOffsetY[i]
                            - scrollY + barHeight);
                    enemySprite[i].paint(graphics);
                }
                if (enemyType[i] == 5
                        && isOnScreen(enemyX[i] + enemyDrawOffsetX[i] + partX,
                                enemyY[i] + enemyDrawOffsetY[i] + partY, 5, 5)) {
                    sprites[18].setFrame(partFrame);
                    sprites[18].setPosition(enemyX[i] + enemyDrawOffsetX[i]
                            - scrollX + partX, enemyY[i] + enemyDrawOffsetY[i]
                            - scrollY + barHeight + partY);
                    sprites[18].paint(graphics);
                } else if (enemyType[i] == 7
                        && isOnScreen(enemyX[i] + enemyDrawOffsetX[i] + partX,
                                enemyY[i] + enemyDrawOffsetY[i] + partY, 15, 11)) {
                    sprites[16].setFrame(partFrame);
                    sprites[16].setPosition(enemyX[i] + enemyDrawOffsetX[i]
                            - scrollX + partX, enemyY[i] + enemyDrawOffsetY[i]
                            - scrollY + barHeight + partY);
                    sprites[16].paint(graphics);
                }
            }
        }
    }

    /**
     * waveEntry is -1 so the first nextWave reads entry 0.
     */
    private static void resetWaves() {
        fillEmpty(waveSize);
        waveEntry = -1;
    }

    private static void addWaveEntry(int index, int size, byte type, byte group, byte chain, byte start) {
        waveSize[index] = size;
        waveEnemyType[index] = type;
        waveGroup[index] = group;
        waveChain[index] = chain;
        waveStart[index] = start;
    }

    /**
     * Spawns the next wave entry's enemies and keeps going through the following entries while an
     * entry's chain is non-zero. The first enemy of each entry takes the chain group of the entry
     * before (0 at the start), the rest the entry's own group. Returns -1 past the last entry, 0
     * for the first wave, otherwise the entry index, which becomes pendingStage.
     */
    private static int nextWave() {
        resetEnemies();
        int firstWave = 0;
        byte chainGroup = 0;
        do {
            waveEntry++;
            if (waveEntry == 0) {
                firstWave = 1;
            }
            if (waveEntry == 60 || waveSize[waveEntry] == -1979) {
                return -1;
            }
            for (int j = 0; j < waveSize[waveEntry]; j++) {
                byte group = waveGroup[waveEntry];
                if (j == 0) {
                    group = chainGroup;
                }
                if (j == waveSize[waveEntry] - 1) {
                    chainGroup = waveChain[waveEntry];
                }
                spawnEnemy(waveEnemyType[waveEntry], group, waveStart[waveEntry]);
            }
        } while (waveChain[waveEntry] != 0);
        if (firstWave != 0) {
            return 0;
        }
        return waveEntry;
    }

    private static void resetShots() {
        fillEmpty(shotType);
    }

    /**
     * Uses the first free slot; when all 30 are used the shot is dropped.
     */
    private static void spawnShot(int startX, int startY, int targetX,
            int targetY, int type, int damage, int speed, int tower, int target) {
        int index;
        if ((index = findFreeSlot(shotType)) == -1) {
            return;
        }
        shotStartX[index] = startX;
        shotStartY[index] = startY;
        shotTargetX[index] = targetX;
        shotTargetY[index] = targetY;
        shotTravel[index] = 0;
        shotX[index] = startX;
        shotY[index] = startY;
        shotType[index] = type;
        shotSpeed[index] = speed;
        shotDamage[index] = damage;
        shotTower[index] = tower;
        shotTarget[index] = target;
    }

    /**
     * Places the shot steps units along the start-to-target line, measured on the longer axis, by
     * adding the 8.8 step steps times; at or past the end it snaps to the target exactly, which
     * updateShots treats as a hit.
     */
    private static void stepShot(int index, int steps) {
        int dx = shotTargetX[index] - shotStartX[index];
        int dy = shotTargetY[index] - shotStartY[index];
        int abs;
        if (Math.abs(dx) > Math.abs(dy)) {
            abs = Math.abs(dx);
        } else {
            abs = Math.abs(dy);
        }
        if (steps >= abs) {
            shotX[index] = shotTargetX[index];
            shotY[index] = shotTargetY[index];
            return;
        }
        // 8.8 fixed-point step along the line from start to target
        int stepX = (dx << 8 << 8) / (abs << 8);
        int stepY = (dy << 8 << 8) / (abs << 8);
        int fx = shotStartX[index] << 8;
        int fy = shotStartY[index] << 8;
        for (int s = 1; s <= steps; s++) {
            fx += stepX;
            fy += stepY;
        }
        shotX[index] = fx >> 8;
        shotY[index] = fy >> 8;
    }

    /**
     * A shot at its target damages it and is freed; type 5 then also damages every enemy in the
     * box spanned by start ± the shot vector. Types 2 to 4 follow their target's current centre, 2
     * and 3 trail sparks, 5 draws a growing ring, and type 4 reaches its target after 15 travel or
     * is dropped when the target is gone.
     */
    private void updateShots() {
        for (int i = 0; i < 30; i++) {
            if (shotType[i] != -1979) {
                if (shotX[i] == shotTargetX[i] && shotY[i] == shotTargetY[i]) {
                    damageEnemy(shotTarget[i], shotType[i], shotDamage[i]);
                    if (shotType[i] == 5) {
                        int enemy = shotTarget[i];
                        // The search restarts after each found enemy, so each later slot is hit at
                        // most once and only slots after the target's are searched.
                        while ((enemy = findEnemyNear(shotStartX[i] - (shotTargetX[i] - shotStartX[i]),
                                shotStartY[i] - (shotTargetY[i] - shotStartY[i]),
                                shotStartX[i] + (shotTargetX[i] - shotStartX[i]),
                                shotStartY[i] + (shotTargetY[i] - shotStartY[i]), 3, enemy + 1)) != -1) {
                            damageEnemy(enemy, shotType[i], shotDamage[i]);
                        }
                    }
                    shotType[i] = -1979;
                } else {
                    if ((shotType[i] == 2 || shotType[i] == 3 || shotType[i] == 4)
                            && enemyX[shotTarget[i]] != -1979) {
                        shotTargetX[i] = enemyX[shotTarget[i]] + enemyWidth[shotTarget[i]] / 2;
                        shotTargetY[i] = enemyY[shotTarget[i]] + enemyHeight[shotTarget[i]] / 2;
                        if (shotType[i] != 4) {
                            // Spark velocity is randomInt(3) × 4 × speed pointing back toward the
                            // start; at speed 3 it is a multiple of 12 from -24 to 24.
                            int dx = randomInt(3) * 4 * (shotStartX[i] - shotX[i] > 0 ? shotSpeed[i] : -shotSpeed[i]);
                            int dy = randomInt(3) * 4 * (shotStartY[i] - shotY[i] > 0 ? shotSpeed[i] : -shotSpeed[i]);
                            spawnSpark(shotX[i], shotY[i], dx, dy, dx <= 0 ? -1 : 1, dy <= 0 ? -1 : 1,
                                    2 + randomInt(1), 16759127);
                        }
                    }
                    if (shotType[i] == 5 && shotX[i] - shotStartX[i] > 10) {
                        spawnArc(shotStartX[i], shotStartY[i], shotX[i] - shotStartX[i],
                                shotY[i] - shotStartY[i], 0, 360, 65535, 3, true);
                    }
                    if (shotType[i] == 4 && enemyX[shotTarget[i]] == -1979) {
                        shotType[i] = -1979;
                    }
                    shotTravel[i] += shotSpeed[i];
                    if (shotType[i] != 4) {
                        stepShot(i, shotTravel[i]);
                    }
                    if (shotType[i] == 4 && shotTravel[i] >= 15) {
                        shotX[i] = shotTargetX[i];
                        shotY[i] = shotTargetY[i];
                    }
                }
            }
        }
    }

    /**
     * Type 1 isn't drawn at the shot's position: an animated sprite is drawn on the firing tower
     * at an offset chosen by direction and tower level. Types 2 and 3 draw a 7 × 7 sprite frame by
     * level, and type 4 draws level + 1 crooked lines from start to target.
     */
    private static void drawShots(Graphics graphics) {
        for (int i = 0; i < 30; i++) {
            switch (shotType[i]) {
                case 1:
                    {
                        int dx;
                        int dy;
                        if (shotX[i] > shotStartX[i]) {
                            if (shotY[i] > shotStartY[i]) {
                                dx = 21;
                                dy = 15;
                            } else if (towerLevel[shotTower[i]] == 2) {
                                dx = 23;
                                dy = 4;
                            } else {
                                dx = 26;
                                dy = 7;
                            }
                        } else if (shotY[i] > shotStartY[i]) {
                            dx = 9;
                            dy = 15;
                        } else if (towerLevel[shotTower[i]] == 2) {
                            dx = 2;
                            dy = 5;
                        } else {
                            dx = 5;
                            dy = 5;
                        }
                        if (isOnScreen(towerX[shotTower[i]] + dx, towerY[shotTower[i]] + dy, 6, 7)) {
                            sprites[20].setFrame(shotTravel[i] / shotSpeed[i] % 3);
                            sprites[20].setPosition(towerX[shotTower[i]] - scrollX + dx,
                                    towerY[shotTower[i]] - scrollY + barHeight + dy);
                            sprites[20].paint(graphics);
                        }
                        break;
                    }
                case 2:
                    if (isOnScreen(shotX[i] - 3, shotY[i] - 3, 7, 7)) {
                        sprites[1].setFrame(towerLevel[shotTower[i]]);
                        sprites[1].setPosition(shotX[i] - scrollX - 3, shotY[i] - scrollY + barHeight - 3);
                        sprites[1].paint(graphics);
                    }
                    break;
                case 3:
                    if (isOnScreen(shotX[i] - 3, shotY[i] - 3, 7, 7)) {
                        sprites[9].setFrame(towerLevel[shotTower[i]]);
                        sprites[9].setPosition(shotX[i] - scrollX - 3, shotY[i] - scrollY + barHeight - 3);
                        sprites[9].paint(graphics);
                    }
                    break;
                case 4:
                    for (int j = 0; j <= towerLevel[shotTower[i]]; j++) {
                        drawJitteredLine(graphics, 8, shotStartX[i] - scrollX, shotStartY[i] - scrollY + barHeight,
                                shotTargetX[i] - scrollX, shotTargetY[i] - scrollY + barHeight, 16759127,
                                16777215);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void resetSparks() {
        fillEmpty(sparkX);
        clearArray(sparkImages);
        collectGarbage();
    }

    /**
     * Searches from the end for a free slot; life is 3 because randomInt(1) is 0. Returns the slot
     * or -1.
     */
    private static int spawnSpark(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
        for (int i = sparkX.length - 1; i >= 0; i--) {
            if (sparkX[i] == -1979) {
                sparkX[i] = x;
                sparkY[i] = y;
                sparkVx[i] = vx;
                sparkVy[i] = vy;
                sparkAx[i] = ax;
                sparkAy[i] = ay;
                sparkSize[i] = size;
                sparkColor[i] = color;
                sparkLife[i] = 3 + randomInt(1);
                sparkImages[i] = null;
                return i;
            }
        }
        return -1;
    }

    /**
     * Velocity is in tenths of a pixel per frame and acceleration is added after each move; a
     * spark whose life reaches 0 is freed on the next update.
     */
    private static void updateSparks() {
        for (int i = sparkX.length - 1; i >= 0; i--) {
            if (sparkX[i] != -1979) {
                if (sparkLife[i] <= 0) {
                    sparkX[i] = -1979;
                } else {
                    sparkLife[i]--;
                    sparkX[i] += sparkVx[i] / 10;
                    sparkY[i] += sparkVy[i] / 10;
                    sparkVx[i] += sparkAx[i];
                    sparkVy[i] += sparkAy[i];
                }
            }
        }
    }

    /**
     * A spark without an image is a filled square centred on its map position turned into screen
     * coordinates.
     */
    private static void drawSparks(Graphics graphics) {
        for (int i = sparkX.length - 1; i >= 0; i--) {
            if (sparkX[i] != -1979) {
                if (sparkImages[i] != null) {
                    graphics.drawImage(sparkImages[i], sparkX[i], sparkY[i], Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.setColor(sparkColor[i]);
                    graphics.fillRect(sparkX[i] - scrollX - sparkSize[i] / 2, sparkY[i] - scrollY + barHeight - sparkSize[i] / 2,
                            sparkSize[i], sparkSize[i]);
                }
            }
        }
    }

    private static void resetArcs() {
        fillEmpty(arcX);
        collectGarbage();
    }

    /**
     * Uses a free slot searched from the end; spin and blink timers start off (-1979). Returns the
     * slot or -1.
     */
    private static int spawnArc(int x, int y, int radiusX, int radiusY, int startAngle, int sweep, int color,
            int ttl, boolean visible) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] == -1979) {
                arcX[i] = x;
                arcY[i] = y;
                arcRadiusX[i] = radiusX;
                arcRadiusY[i] = radiusY;
                arcStartAngle[i] = startAngle;
                arcSweep[i] = sweep;
                arcColor[i] = color;
                arcTtl[i] = ttl;
                arcVisible[i] = visible;
                arcOwner[i] = -1979;
                arcTimer[i] = -1979;
                arcPhaseTimer[i] = -1979;
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts spinning: every period updates the start angle moves by step degrees.
     */
    private static void setArcSpin(int index, int period, int step) {
        arcPeriod[index] = period;
        arcOffTime[index] = arcPeriod[index];
        arcStep[index] = step;
        arcTimer[index] = arcPeriod[index];
    }

    /**
     * ttl counts down only while the arc is visible, and an arc whose ttl has reached 0 is freed
     * on the next update.
     */
    private static void updateArcs() {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] != -1979) {
                if (arcTtl[i] != -1979) {
                    if (arcTtl[i] <= 0) {
                        arcX[i] = -1979;
                        continue;
                    }
                    if (arcVisible[i]) {
                        arcTtl[i]--;
                    }
                }
                // blink between visible and hidden phases
                if (arcPhaseTimer[i] != -1979 && --arcPhaseTimer[i] <= 0) {
                    arcVisible[i] = !arcVisible[i];
                    arcPhaseTimer[i] = arcVisible[i] ? arcOnTime[i] : arcOffTime[i];
                }
                // rotate by the step, or jump to a random angle when the step is 0
                if (arcTimer[i] != -1979 && --arcTimer[i] <= 0) {
                    // A step of 0 jumps to a random angle; otherwise the angle moves by the step
                    // and is reduced with % 360, so a negative step can give a negative angle, for
                    // example 5 - 10 = -5.
                    arcStartAngle[i] = arcStep[i] == 0 ? randomInt(360) : (arcStartAngle[i] + arcStep[i]) % 360;
                    arcTimer[i] = arcPeriod[i];
                }
            }
        }
    }

    /**
     * The ellipse's bounding box is the centre minus the radii, turned into screen coordinates,
     * and twice the radii in size.
     */
    private static void drawArcs(Graphics graphics) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] != -1979 && arcVisible[i]) {
                graphics.setColor(arcColor[i]);
                graphics.drawArc(arcX[i] - arcRadiusX[i] - scrollX, arcY[i] - arcRadiusY[i] - scrollY + barHeight,
                        arcRadiusX[i] * 2, arcRadiusY[i] * 2, arcStartAngle[i], arcSweep[i]);
            }
        }
    }

    private static void setArcOwner(int owner, int index) {
        arcOwner[index] = owner;
    }

    /**
     * Frees every arc whose owner matches; arcs spawned without an owner hold -1979, so
     * removeArcs(-1979) frees those as well.
     */
    private static void removeArcs(int owner) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcOwner[i] == owner) {
                arcX[i] = -1979;
            }
        }
    }

    /**
     * Sets up the font and text wrapper, loads settings (defaults first), builds both menu lists
     * from string resources in the order their handlers expect, seeds and loads the high scores,
     * and starts in state 20.
     */
    public GameScreen() {
        // false keeps key events coming to keyPressed and keyReleased.
        super(false);
        this.setFullScreenMode(true);
        updateLineHeight();
        this.richText = new RichText();
        this.richText.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.richText.lineSpacing = lineHeight;
        menuChoice = 0;
        optionIndex = 0;
        setDefaults();
        loadSettings();
        this.mainMenuItems = new Vector();
        this.mainMenuItems.addElement(readStringResource("38"));
        this.mainMenuItems.addElement(readStringResource("37"));
        this.mainMenuItems.addElement(readStringResource("40"));
        this.mainMenuItems.addElement(readStringResource("39"));
        this.mainMenuItems.addElement(readStringResource("41"));
        this.mainMenuItems.addElement(readStringResource("42"));
        this.pauseMenuItems = new Vector();
        this.pauseMenuItems.addElement(readStringResource("38"));
        this.pauseMenuItems.addElement(readStringResource("43"));
        this.pauseMenuItems.addElement(readStringResource("39"));
        this.pauseMenuItems.addElement(readStringResource("44"));
        addHighScores();
        loadScores();
        screenState = 20;
    }

    /**
     * Repaints and restarts the frame loop whenever the canvas becomes visible again.
     */
    public final void showNotify() {
        this.repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * Pauses only from play state 6; both bars are flagged so they are redrawn on return.
     */
    public final void hideNotify() {
        if (screenState == 6) {
            hudDirty = true;
            bottomBarDirty = true;
            pauseGame();
        }
    }

    /**
     * resetGameState shows the state 14 prompt; nextState 6 makes fire start play.
     */
    private void restartGame() {
        resetGameState();
        nextState = 6;
    }

    /**
     * Clears wave, score and the unlock flag, then reloads the map and shows the prompt.
     */
    private void resetGameState() {
        stopMusic();
        wave = 0;
        score = 0;
        towerUnlocked = false;
        hudDirty = true;
        bottomBarDirty = true;
        restartScreen();
    }

    /**
     * Resets every game table, reloads the map and enters prompt state 14.
     */
    private void restartScreen() {
        System.gc();
        resetGame();
        screenState = 14;
        this.repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * Checks for a save so choice 0 is preselected only when one exists, then slides in the main
     * menu (state 4, then 3).
     */
    private void showMainMenu() {
        saveExists = hasSavedGame();
        if (menuChoice == 0 && !saveExists) {
            menuChoice = 1;
        }
        playTitleMusic();
        startMenuSlide();
        nextState = 3;
        this.repaint();
        this.serviceRepaints();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    /**
     * Remembers where to resume: from the purchase popup (mode 2) state 8, which reopens it, from
     * other popups plain play; then slides in the pause menu.
     */
    private void pauseGame() {
        menuChoice = 0;
        resumeState = screenState;
        if ((resumeState == 21 || resumeState == 23) && mode == 2) {
            resumeState = 8;
        }
        if (resumeState == 21 || resumeState == 23) {
            resumeState = 6;
        }
        startMenuSlide();
        nextState = 18;
        this.repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    // Leaves the in-game options for the in-game menu, its options entry selected
    private void closeInGameOptions() {
        menuChoice = 2;
        startMenuSlide();
        nextState = 18;
        this.repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    private static void clearArray(Object[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = null;
        }
    }

    // -1979 marks a free slot
    private static void fillEmpty(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] = -1979;
        }
    }

    /**
     * Counts entries that aren't -1979; for compacted lists such as drawOrder this is also the
     * next free index.
     */
    private static int countActive(int[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != -1979) {
                count++;
            }
        }
        return count;
    }

    /**
     * Swaps two entries in place.
     */
    private static void swapElements(int[] values, int a, int b) {
        int temp = values[a];
        values[a] = values[b];
        values[b] = temp;
    }

    /**
     * Moves used entries to the front in their original order and leaves -1979 in the slots they
     * came from.
     */
    private static void compactArray(int[] values) {
        int free = 0;
        int length = values.length;
        for (int i = 0; i < length; i++) {
            if (values[i] != -1979) {
                if (free != i) {
                    values[free] = values[i];
                    values[i] = -1979;
                }
                free++;
            }
        }
    }

    /**
     * First index holding -1979, or -1 when every slot is used.
     */
    private static int findFreeSlot(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            if (values[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * pathX is cleared before loading so waypoints not in the file stay -1979 and end the path.
     */
    private void resetMap() {
        resetSparks();
        resetArcs();
        fillEmpty(pathX);
        loadLevel(mapIndex);
    }

    /**
     * Clears waves, enemies, towers, shots and effects, reloads the map and sets the start values
     * and popup and list layouts; resetState reads sprites[60], so the sprites must be loaded
     * first.
     */
    private void resetGame() {
        pendingStage = -1979;
        resetWaves();
        resetEnemies();
        resetMap();
        resetTowers();
        resetState();
        clearPurchases();
        initPopupLayout();
        initListLayout();
        resetShots();
        clearEffects();
        hudDirty = true;
        bottomBarDirty = true;
    }

    /**
     * A menuSlide of -25 puts the bar just below the screen; updateMenuSlide raises it 5 pixels
     * per frame.
     */
    private static void startMenuSlide() {
        menuSlide = -25;
        menuSlidIn = false;
        screenState = 4;
    }

    /**
     * Loads the end text of maps 0 to 3 into textBuffer and returns its path, or null for any
     * other map.
     */
    private String mapEndTextPath() {
        String path = null;
        switch (mapIndex) {
            case 0: path = "/6.d"; break;
            case 1: path = "/8.d"; break;
            case 2: path = "/10.d"; break;
            case 3: path = "/12.d"; break;
        }
        if (path != null) {
            loadText(path);
        }
        return path;
    }

    /**
     * Loads the text tied to a wave entry on the current map, if any, and returns its path; other
     * entries return null and load nothing.
     */
    private String waveTextPath(int stage) {
        String path = null;
        switch (mapIndex) {
            case 0:
                switch (stage) {
                    case 0:  path = "/1.d"; break;
                    case 20: path = "/3.d"; break;
                    case 22: path = "/4.d"; break;
                    case 36: path = "/5.d"; break;
                }
                break;
            case 1:
                switch (stage) {
                    case 0:  path = "/7.d"; break;
                    case 24: path = "/3.d"; break;
                    case 27: path = "/4.d"; break;
                }
                break;
            case 2:
                switch (stage) {
                    case 0:  path = "/9.d"; break;
                    case 19: path = "/3.d"; break;
                    case 22: path = "/4.d"; break;
                }
                break;
            case 3:
                switch (stage) {
                    case 0:  path = "/11.d"; break;
                    case 18: path = "/3.d"; break;
                    case 20: path = "/4.d"; break;
                }
                break;
        }
        if (path != null) {
            loadText(path);
        }
        return path;
    }

    /**
     * Runs each play frame. At 0 health it shows a list leading to state 16. Once no enemies and
     * no effects other than type 2 remain, it sets purchaseLimit and starts the next wave; after
     * the last wave it shows the map's end text leading to 7 (next map) or 15 after map 3.
     */
    private void checkStageProgress() {
        if (health <= 0) {
            nextState = 16;
            loadText("13.d");
            playGameMusic();
            openList(false, false);
            return;
        }
        if (countActive(enemyX) == 0 && countActiveEffects() == 0) {
            clearEffects();
            // Purchases allowed are the waypoints no enemy reached: 12 waypoints with the farthest
            // enemy at 9 allow 3.
            purchaseLimit = countActive(pathX) - furthestWaypoint;
            int waveResult;
            if ((waveResult = nextWave()) == -1) {
                nextState = mapIndex < 3 ? 7 : 15;
                mapEndTextPath();
                playMenuMusic();
                openList(false, false);
                return;
            }
            // Every wave after the first shows a message and then goes to the purchase popup (8)
            // when purchases are possible and rating or health is below its cap, else straight to
            // play; the game is saved at each new wave.
            if (waveResult != 0) {
                resetShots();
                boolean hasText = false;
                if (mapIndex == 0 && wave == 0) {
                    loadText("2.d");
                } else if (mapIndex == 0 && wave == 1) {
                    loadText("14.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(readStringResource("57").toLowerCase());
                    hasText = true;
                }
                if (purchaseLimit > 0 && (rating < 75 || health < 100)) {
                    nextState = 8;
                } else {
                    nextState = 6;
                }
                wave++;
                resumeState = nextState;
                pendingStage = waveResult;
                openList(true, hasText);
                saveGame();
                hudDirty = true;
                bottomBarDirty = true;
                return;
            }
            // The first wave starts without a message; pendingStage 0 lets updateGameState show
            // the map's opening text.
            saveGame();
            pendingStage = waveResult;
        }
    }

    /**
     * Deletes the save, then shows the high-score entry scene if the score gets into the table,
     * and returns to the main menu either way.
     */
    private void enterHighScores() {
        switch (screenState) {
            case 15:
            case 16:
                deleteSave();
                initHighScores();
                if (this.currentScene.entersTable(score)) {
                    this.currentScene.startEntry(score);
                    Display.getDisplay(GameMidlet.instance).setCurrent(this.currentScene);
                    this.currentScene.show();
                    Thread.yield();
                } else {
                    this.currentScene = null;
                    collectGarbage();
                }
                showMainMenu();
                menuChoice = saveExists ? 0 : 1;
                break;
        }
    }

    /**
     * Per-frame update by state. In play it first shows any pending wave text or tower-unlock
     * message, then runs cursor, towers, progress check, enemy movement, shots, effects, sparks
     * and arcs in that order. State 7 moves to the next map (storing a new maxMap), 8 opens the
     * purchase popup, 22 and 23 animate popups and 25 the list.
     */
    private void updateGameState() {
        switch (screenState) {
            case 6:
                if (pendingStage != -1979) {
                    if (waveTextPath(pendingStage) != null) {
                        pendingStage = -1979;
                        nextState = 6;
                        openList(true, false);
                        return;
                    }
                    pendingStage = -1979;
                } else if (towerUnlocked) {
                    textBuffer.setLength(0);
                    textBuffer.append(readStringResource("4"));
                    towerUnlocked = false;
                    nextState = 6;
                    openList(true, true);
                }
                updateCursor();
                updateTowers();
                checkStageProgress();
                moveEnemies();
                updateShots();
                updateEffects();
                updateSparks();
                updateArcs();
                break;
            case 7:
                mapIndex++;
                if (maxMap < mapIndex) {
                    maxMap = mapIndex;
                    saveSettings();
                }
                wave = 0;
                nextState = 6;
                restartScreen();
                return;
            case 8:
                initPurchases();
                openPopup(2);
                return;
            case 22:
            case 23:
                updatePopupSlide();
                return;
            case 25:
                updateListSlide();
                return;
        }
    }

    /**
     * Entered through startMenuSlide, the bar slides in by 5 per frame from -25 to 10 (7 frames)
     * and then switches to nextState; entered directly while the bar is in, as menu choices do, it
     * slides out to -40 (10 frames) before switching.
     */
    private void updateMenuSlide() {
        if (!menuSlidIn) {
            menuSlide += 5;
            bottomBarDirty = true;
            if (menuSlide >= 10) {
                menuSlidIn = true;
                screenState = nextState;
            }
        } else {
            menuSlide -= 5;
            bottomBarDirty = true;
            if (menuSlide <= -37) {
                menuSlidIn = false;
                screenState = nextState;
            }
        }
        // State 11 hands the display to the high-score scene; state 0 makes run and the key
        // handlers do nothing until closeHighScores brings the canvas back.
        if (screenState == 11) {
            screenState = 0;
            initHighScores();
            Display.getDisplay(GameMidlet.instance).setCurrent(this.currentScene);
            this.currentScene.show();
            Thread.yield();
        }
    }
}
