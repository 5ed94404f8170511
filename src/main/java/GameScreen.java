import java.io.DataInputStream;
import java.io.InputStream;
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
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static Image logo;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer auxTextBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int frameCounter = 0;
    public int frameCounter2 = 0;
    public static int charSpacing;
    public static int digitHeight;
    public Hashtable stringCache = new Hashtable();
    public static Font font = Font.getFont(0, 0, 8);
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int screenState;
    public static int nextState;
    public static int previousState;
    public static int frameDelay = 3000;
    private static long lastFrameTime = 0L;
    public static int gameAction = 9999;
    public static int gameTick = 0;
    public static boolean paused = false;
    public static int bonus2 = 0;
    public static boolean cancelPressed;
    public static boolean cancelHeld;
    public static boolean fireHeld;
    public static boolean leftKeyPressed;
    public static boolean downHeld;
    public static boolean gameOver;
    public static boolean downHeld2;
    public static boolean autoAdvance;
    public int menuIndex = 0;
    public int menuScroll = 0;
    public int panelTop = 170;
    public static RecordStore settingsStore = null;
    public static RecordStore scoreStore = null;
    public Vector entryList = new Vector();
    public Vector entryQueue = new Vector();
    public static final Random random = new Random();
    public static boolean soundEnabled;
    public static byte gameMode;
    private Player player = null;
    public static boolean playerReady;
    public GameEngine engine = null;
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
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static boolean cameraLocked;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int level;
    public static int stage;
    public static int timeLeft;
    public static int bonus;
    public static int combo;
    public static int hits;
    public static int kills;
    public static int shots;
    public static int ammo;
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
    public byte menuCursor;
    public int menuTimer;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int flashTimer;
    public static int flashColor;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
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
    public static int[] enemyX = new int[40];
    public static int[] enemyY = new int[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] enemyState = new byte[40];
    public static int[] enemyDx = new int[40];
    public static int[] enemyDy = new int[40];
    public static byte[] enemyFrame = new byte[40];
    public static byte[] enemyDir = new byte[40];
    public static byte[] enemyHealth = new byte[40];
    public static int[] enemyTimer = new int[40];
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
    public static byte[] bulletType = new byte[60];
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
    public static int[] tileWidth = new int[200];
    public static int[] tileHeight = new int[200];
    public static int[] tileType = new int[200];
    public static int[] tileFrame = new int[200];
    public static int[] tileLayer = new int[200];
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
    public static boolean vibrationEnabled;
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
    public Vector items;
    public int linesPerPage;
    public int currentPage;
    public int pageCount;
    public int pageOffset;
    public RichText host = null;
    public static int actionType;
    public static int menuSelection;
    private Vector pendingMessages = null;
    private Vector shownMessages = null;
    public static boolean exitRequested;
    public static int exitTimer;
    public static boolean resumeRequested;

    private void loadImages(byte[] indices) {
        int count = indices.length;
        frameCounter = count;
        for (int i = 0; i < count; ++i) {
            frameCounter2 = i;
            repaint();
            serviceRepaints();
            System.gc();
            images[indices[i]] = loadImage(new StringBuffer().append("/").append(indices[i]).toString());
        }
    }

    private void initSprites() {
        playTitleMusic();
        loadImages(new byte[]{0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12});
        allocSprites();
        charSpacing = images[10].getWidth() / 14;
        digitHeight = images[10].getHeight();
        sprites[11] = createSprite(images[11], 2, 1);
        sprites[13] = createSprite(images[13], 4, 1);
        sprites[15] = createSprite(images[15], 4, 1);
        sprites[17] = createSprite(images[17], 4, 1);
        sprites[19] = createSprite(images[19], 4, 1);
        sprites[21] = createSprite(images[21], 4, 1);
        sprites[23] = createSprite(images[23], 4, 1);
        sprites[25] = createSprite(images[25], 4, 2);
        sprites[4] = createSprite(images[4], 3, 1);
        sprites[6] = createSprite(images[6], 3, 1);
        sprites[8] = createSprite(images[8], 3, 2);
        sprites[7] = createSprite(images[7], 3, 4);
        sprites[5] = createSprite(images[5], 3, 1);
        sprites[3] = createSprite(images[3], 3, 1);
        sprites[29] = createSprite(images[29], 5, 1);
        sprites[35] = createSprite(images[35], 2, 1);
        sprites[41] = createSprite(images[41], 2, 1);
        sprites[51] = createSprite(images[51], 2, 1);
        sprites[43] = createSprite(images[43], 2, 1);
        sprites[49] = createSprite(images[49], 2, 1);
        sprites[57] = createSprite(images[57], 2, 2);
        sprites[54] = createSprite(images[54], 2, 1);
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
        sprites[18] = createSprite(images[18], 2, 4);
        sprites[16] = createSprite(images[16], 2, 4);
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
        char[] chars = new char[length];
        int index = 0;
        for (int i = 0; i < length; ++i) {
            int value = bytes[i] & 0xFF;
            if (value >= 128) {
                if (value < 224) {
                    value = (value & 0x1F) << 6 | bytes[++i] & 0x3F;
                } else {
                    value = (value & 0xF) << 12 | (bytes[++i] & 0x3F) << 6 | bytes[++i] & 0x3F;
                    if (value == 65279) continue;
                }
            }
            chars[index++] = (char)value;
        }
        return new String(chars, 0, index);
    }

    // "/s.b" holds a count followed by key/value UTF string pairs.
    private String readStringResource(String key) {
        InputStream stream = null;
        DataInputStream inputStream = null;
        try {
            stream = getClass().getResourceAsStream("/s.b");
            inputStream = new DataInputStream(stream);
            int count = inputStream.readInt();
            while (count > 0) {
                String resourceKey = inputStream.readUTF();
                String value = inputStream.readUTF();
                if (resourceKey.equals(key)) {
                    String string = value.trim();
                    return string;
                }
                --count;
            }
            return null;
        }
        catch (Throwable throwable) {
            return null;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (Throwable t) {}
            }
        }
    }

    private String getCachedString(String key) {
        if (stringCache.containsKey(key)) {
            return (String)stringCache.get(key);
        }
        String value = readStringResource(key);
        stringCache.put(key, value);
        return value;
    }

    private void playMenuMusic() {
        playMusic("/mlc.mid", 1);
    }

    private void playGameMusic() {
        playMusic("/mgo.mid", 1);
    }

    private void playTitleMusic() {
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }
    }

    private static void updateLineHeight() {
        lineHeight = font.getHeight() + 1;
    }

    private static void drawCenteredString(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, 20);
    }

    private static void drawLeftString(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, 20);
    }

    private static void drawRightString(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, 20);
    }

    // Draws text with the digit strip image; characters not in the strip leave a gap.
    private static void drawDigits(String digits, int x, int y, Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Image digitImage = images[10];
        int digitWidth = images[10].getWidth() / 14;
        int digitHeight = GameScreen.images[10].getHeight();
        for (int i = 0; i < digits.length(); ++i) {
            int index = "1234567890/x$%".indexOf(digits.charAt(i));
            if (index < 0) {
                x += 3;
                continue;
            }
            graphics.setClip(x, y, digitWidth, digitHeight);
            graphics.drawImage(digitImage, x - digitWidth * index, y, 20);
            x += digitWidth + 1;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void run() {
        Thread.yield();
        if (System.currentTimeMillis() - GameScreen.lastFrameTime < 40L) {
            Display.getDisplay(GameMidlet.instance).callSerially(this);
            return;
        }
        if (Display.getDisplay(GameMidlet.instance).getCurrent() != this) {
            return;
        }
        switch (GameScreen.screenState) {
            case 1: {
                if (GameScreen.frameDelay > 0) {
                    GameScreen.frameDelay -= 40;
                } else {
                    logo = null;
                    System.gc();
                    logo = GameScreen.loadImage("/p.png");
                    GameScreen.screenState = 2;
                    GameScreen.frameDelay = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            case 2: {
                if (GameScreen.frameDelay > 0) {
                    GameScreen.frameDelay -= 40;
                } else {
                    logo = null;
                    System.gc();
                    logo = GameScreen.loadImage("/s.png");
                    GameScreen.screenState = 17;
                    GameScreen.frameDelay = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            case 17: {
                if (!spritesLoaded) {
                    playTitleMusic();
                    initSprites();
                }
                if (GameScreen.frameDelay > 0) {
                    GameScreen.frameDelay -= 40;
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                    break;
                }
                finishLoading();
                return;
            }
            case 6: 
            case 7: 
            case 8: 
            case 22: 
            case 23: 
            case 25: {
                updateGameState();
            }
            case 14: {
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            }
            case 15: 
            case 16: {
                runMenuScreen();
                break;
            }
            case 4: {
                updateTransition2();
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    private static void updateKeyFlags(int key) {
        cancelPressed = paused && Math.abs(key) == Math.abs(-6);
        cancelHeld = paused && Math.abs(key) == Math.abs(-7);
        fireHeld = paused && (key == 53 || gameAction == 8);
        leftKeyPressed = paused && (key == 52 || gameAction == 2);
        downHeld = paused && (key == 54 || gameAction == 5);
        gameOver = paused && (key == 50 || gameAction == 1);
        downHeld2 = paused && (key == 56 || gameAction == 6);
        autoAdvance = paused && key == 48;
    }

    private void resetKeys() {
        bonus2 = 9999;
        gameAction = 9999;
        updateKeyFlags(9999);
    }

    private void resetAndRedraw() {
        resetKeys();
        repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    private void handleStateKey(int key) {
        updateKeyFlags(key);
        switch (GameScreen.screenState) {
            case 24: 
            case 6: 
            case 21: {
                // gameTick holds direction bits (0x02, 0x04, 0x20, 0x40); fire presses add 256 each
                if (key == 57) {
                    gameTick |= 0x60;
                    gameTick &= -7;
                } else if (key == 51) {
                    gameTick |= 0x22;
                    gameTick &= -69;
                } else if (key == 55) {
                    gameTick |= 0x44;
                    gameTick &= -35;
                } else if (key == 49) {
                    gameTick |= 6;
                    gameTick &= -97;
                } else if (key == 56 || gameAction == 6) {
                    gameTick |= 0x40;
                } else if (key == 50 || gameAction == 1) {
                    gameTick |= 2;
                } else if (key == 52 || gameAction == 2) {
                    gameTick |= 4;
                    gameTick &= -33;
                } else if (key == 54 || gameAction == 5) {
                    gameTick |= 0x20;
                    gameTick &= -5;
                } else if (key == 53 || gameAction == 8) {
                    gameTick += 256;
                }
                if (cancelHeld && GameScreen.screenState != 24 && GameScreen.screenState != 25) {
                    pauseGame();
                    return;
                }
                break;
            }
            case 14: {
                if (fireHeld) {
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

    private void handleKeyReleased(int key) {
        updateKeyFlags(key);
    }

    public final void keyPressed(int key) {
        paused = true;
        bonus2 = key;
        gameAction = 9999;
        if (Math.abs(bonus2) != Math.abs(-6) && Math.abs(bonus2) != Math.abs(-7)) {
            gameAction = getGameAction(bonus2);
        }
        handleInput2(bonus2);
        handleInput(bonus2);
        handleKeyInput(bonus2);
        handleStateKey(bonus2);
    }

    private void handleSoundPrompt(int keyCode) {
        switch (GameScreen.screenState) {
            case 1: 
            case 2: 
            case 17: {
                if (fireHeld) {
                    GameScreen.frameDelay = 0;
                    break;
                }
                break;
            }
            case 20: {
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    soundEnabled = true;
                    saveSettings();
                    GameScreen.screenState = 1;
                    GameScreen.frameDelay = 3000;
                }
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    soundEnabled = false;
                    saveSettings();
                    GameScreen.screenState = 1;
                    GameScreen.frameDelay = 3000;
                }
                resetAndRedraw();
                break;
            }
        }
    }

    private void handleAction() {
        if (actionType == 0) {
            stopMusic();
            loadGame();
            needsFullRedraw = true;
            needsHudRedraw = true;
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (actionType == 1) {
            if (GameScreen.screenState == 9) {
                stopMusic();
                restartGame();
            } else {
                if (GameScreen.savedProgress == 0) {
                    GameScreen.progress = 0;
                    stopMusic();
                    restartGame();
                    return;
                }
                nextState = 9;
                GameScreen.screenState = 4;
            }
        } else if (actionType == 2) {
            items = null;
            System.gc();
            loadText("/ins.d");
            int rowHeight = lineHeight + 1;
            linesPerPage = (206 - (5 + (rowHeight + 6) + (lineHeight + 2) + 5)) / rowHeight;
            RichText.reset();
            items = host.wrap(textBuffer.toString(), 146);
            pageCount = (items.size() - 2) / linesPerPage + ((items.size() - 2) % linesPerPage > 0 ? 1 : 0);
            currentPage = 0;
            nextState = 13;
            GameScreen.screenState = 4;
        } else if (actionType == 3) {
            nextState = 10;
            GameScreen.screenState = 4;
        } else if (actionType == 4) {
            nextState = 11;
            GameScreen.screenState = 4;
        } else if (actionType == 5) {
            GameScreen.screenState = 0;
            GameMidlet.quit();
        }
    }
}
