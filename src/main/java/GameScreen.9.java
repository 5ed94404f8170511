import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Image logo;

    public static final StringBuffer textBuffer = new StringBuffer();

    public static Sprite[] sprites = null;

    public int frameCounter2 = 0;

    public Hashtable stringCache = new Hashtable();

    public static int lineHeight = font.getBaselinePosition() + 2;

    public static int screenState;

    public static int nextState;

    public static int frameCounter3;

    public static boolean cancelHeld;

    public static boolean fireHeld;

    public static boolean gameOver;

    public int offsetX = 0;

    public int cameraY = 0;

    public int maxHeight = 170;

    private Player player = null;

    public GameScene currentScene = null;

    public int margin = 5;

    public int contentWidth = 176 - 2 * margin;

    public static int cameraX;

    public static byte[][] levelMaps = (byte[][]) null;

    public static int lives;

    public static int armor;

    public static int countB;

    public static int costA;

    public static int[] actorX = new int[200];

    public static int[] actorY = new int[200];

    public static int[] actorFrame = new int[200];

    public static int mode;

    public static int cursorX;

    public static int cursorY;

    public static int selectedIndex;

    public static int menuIndex;

    public static int menuOffset;

    public static int money;

    public static int score;

    public static int waveIndex;

    public static int waveTimer;

    public static int spawnTimer;

    public static int spawnIndex;

    public static int enemiesLeft;

    public static int killCount;

    public static int towerCount;

    public static int selectedTower;

    public static int upgradeLevel;

    public static int messageTimer;

    public static int blinkTimer;

    public static int shakeTimer;

    public static int popupTimer;

    public static int tickCount;

    public static Image cachedImage = null;

    public int animOffset;

    public static int gridX;

    public static int gameDepth;

    public static int fadeAlpha;

    public static int comboCount;

    public static int clearTimer;

    public static int bossPhase;

    public static int cellY;

    public static int cellWidth;

    public static int cellHeight;

    public static int minX;

    public static int scrollX;

    public static int scrollY;

    public static int bonus;

    public static int buyState;

    public static int bonusTimer;

    public static int[] enemyX2 = new int[40];

    public static int[] enemyY = new int[40];

    public static int[] enemyWidth = new int[40];

    public static int[] enemyHeight = new int[40];

    public static byte[] enemyType = new byte[40];

    public static byte[] enemySpeed = new byte[40];

    public static byte[] enemyDirection = new byte[40];

    public static int bossX;

    public static int[] actorType = new int[30];

    public static int[] actorStartX = new int[30];

    public static int[] actorStartY = new int[30];

    public static int[] actorTargetX = new int[30];

    public static int[] actorTargetY = new int[30];

    public static int[] actorTimer = new int[30];

    public static int[] actorCurX = new int[30];

    public static int[] actorCurY = new int[30];

    public static int[] actorSpeed = new int[30];

    public static int[] actorColor = new int[30];

    public static int[] actorOwner = new int[30];

    public static int[] actorSlot = new int[30];

    public static int[] npcX = new int[200];

    public static int[] npcY = new int[200];

    public static int[] npcDir = new int[200];

    public static int[] npcSpeed = new int[200];

    public static int[] npcState = new int[200];

    public static int[] npcTimer = new int[200];

    public static int[] npcFrame = new int[200];

    public static int[] npcHp = new int[200];

    public static int[] npcTarget = new int[200];

    public static Image[] npcImages = new Image[200];

    public static int[] arcX = new int[200];

    public static int[] arcY = new int[200];

    public static int[] arcRadiusX = new int[200];

    public static int[] arcRadiusY = new int[200];

    public static int[] arcStartAngle = new int[200];

    public static int[] arcSweep = new int[200];

    public static int[] arcColor = new int[200];

    public static int[] arcTtl = new int[200];

    public static boolean[] arcVisible = new boolean[200];

    public static int[] arcOwner = new int[200];

    public static int[] arcPeriod = new int[200];

    public static int[] arcTimer = new int[200];

    public static int[] arcStep = new int[200];

    public static int[] arcOnTime = new int[200];

    public static int[] arcOffTime = new int[200];

    public static int[] arcPhaseTimer = new int[200];

    public static boolean lastLoadOk;

    public static int comboMultiplier;

    public static int level;

    public static int maxItem = 0;

    public static boolean hudDirty;

    public static boolean bottomBarDirty;

    public static int hudHeight3 = 14;

    public static int[] itemCostTable = new int[15];

    public int pendingStage;

    public RichText host = null;

    public static int actionType;

    public static int actionIndex;

    private Vector cachedStrings = null;
    private Vector cachedButtons = null;

    public static boolean keepRunning;

    public static int bottomMargin2;

    public static boolean hasPlayed;

    private void updateActors() {
        for (int i = 0; i < 30; i++) {
            if (actorType[i] != -1979) {
                if (actorCurX[i] == actorTargetX[i] && actorCurY[i] == actorTargetY[i]) {
                    damageEnemy(actorSlot[i], actorType[i], actorColor[i]);
                    if (actorType[i] == 5) {
                        int enemy = actorSlot[i];
                        while ((enemy = findEnemy(actorStartX[i] - (actorTargetX[i] - actorStartX[i]),
                                actorStartY[i] - (actorTargetY[i] - actorStartY[i]),
                                actorStartX[i] + (actorTargetX[i] - actorStartX[i]),
                                actorStartY[i] + (actorTargetY[i] - actorStartY[i]), 3, enemy + 1)) != -1) {
                            damageEnemy(enemy, actorType[i], actorColor[i]);
                        }
                    }
                    actorType[i] = -1979;
                } else {
                    if ((actorType[i] == 2 || actorType[i] == 3 || actorType[i] == 4)
                            && enemyX2[actorSlot[i]] != -1979) {
                        actorTargetX[i] = enemyX2[actorSlot[i]] + enemyWidth[actorSlot[i]] / 2;
                        actorTargetY[i] = enemyY[actorSlot[i]] + enemyHeight[actorSlot[i]] / 2;
                        if (actorType[i] != 4) {
                            int dx = randomInt(3) * 4 * (actorStartX[i] - actorCurX[i] > 0 ? actorSpeed[i] : -actorSpeed[i]);
                            int dy = randomInt(3) * 4 * (actorStartY[i] - actorCurY[i] > 0 ? actorSpeed[i] : -actorSpeed[i]);
                            spawnParticle(actorCurX[i], actorCurY[i], dx, dy, dx <= 0 ? -1 : 1, dy <= 0 ? -1 : 1,
                                    2 + randomInt(1), 16759127);
                        }
                    }
                    if (actorType[i] == 5 && actorCurX[i] - actorStartX[i] > 10) {
                        spawnArc(actorStartX[i], actorStartY[i], actorCurX[i] - actorStartX[i],
                                actorCurY[i] - actorStartY[i], 0, 360, 65535, 3, true);
                    }
                    if (actorType[i] == 4 && enemyX2[actorSlot[i]] == -1979) {
                        actorType[i] = -1979;
                    }
                    actorTimer[i] += actorSpeed[i];
                    if (actorType[i] != 4) {
                        updateActorPosition(i, actorTimer[i]);
                    }
                    if (actorType[i] == 4 && actorTimer[i] >= 15) {
                        actorCurX[i] = actorTargetX[i];
                        actorCurY[i] = actorTargetY[i];
                    }
                }
            }
        }
    }

    private static void drawActors(Graphics graphics) {
        for (int i = 0; i < 30; i++) {
            switch (actorType[i]) {
                case 1:
                    {
                        int unusedX = 0;
                        int unusedY = 0;
                        int dx;
                        int dy;
                        if (actorCurX[i] > actorStartX[i]) {
                            if (actorCurY[i] > actorStartY[i]) {
                                dx = 21;
                                dy = 15;
                            } else if (actorFrame[actorOwner[i]] == 2) {
                                dx = 23;
                                dy = 4;
                            } else {
                                dx = 26;
                                dy = 7;
                            }
                        } else if (actorCurY[i] > actorStartY[i]) {
                            dx = 9;
                            dy = 15;
                        } else if (actorFrame[actorOwner[i]] == 2) {
                            dx = 2;
                            dy = 5;
                        } else {
                            dx = 5;
                            dy = 5;
                        }
                        if (isVisible(actorX[actorOwner[i]] + dx, actorY[actorOwner[i]] + dy, 6, 7)) {
                            sprites[20].setFrame(actorTimer[i] / actorSpeed[i] % 3);
                            sprites[20].setPosition(actorX[actorOwner[i]] - scrollX + dx,
                                    actorY[actorOwner[i]] - scrollY + hudHeight3 + dy);
                            sprites[20].paint(graphics);
                        }
                        break;
                    }
                case 2:
                    if (isVisible(actorCurX[i] - 3, actorCurY[i] - 3, 7, 7)) {
                        sprites[1].setFrame(actorFrame[actorOwner[i]]);
                        sprites[1].setPosition(actorCurX[i] - scrollX - 3, actorCurY[i] - scrollY + hudHeight3 - 3);
                        sprites[1].paint(graphics);
                    }
                    break;
                case 3:
                    if (isVisible(actorCurX[i] - 3, actorCurY[i] - 3, 7, 7)) {
                        sprites[9].setFrame(actorFrame[actorOwner[i]]);
                        sprites[9].setPosition(actorCurX[i] - scrollX - 3, actorCurY[i] - scrollY + hudHeight3 - -3);
                        sprites[9].paint(graphics);
                    }
                    break;
                case 4:
                    for (int j = 0; j <= actorFrame[i]; j++) {
                        drawBolt(graphics, 8, actorStartX[i] - scrollX, actorStartY[i] - scrollY + hudHeight3,
                                actorTargetX[i] - scrollX, actorTargetY[i] - scrollY + hudHeight3, 16759127,
                                16777215);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void resetParticles2() {
        fillEmpty(npcX);
        clearArray(npcImages);
        collectGarbage();
    }

    private static int spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
        for (int i = npcX.length - 1; i >= 0; i--) {
            if (npcX[i] == -1979) {
                npcX[i] = x;
                npcY[i] = y;
                npcDir[i] = vx;
                npcSpeed[i] = vy;
                npcState[i] = ax;
                npcTimer[i] = ay;
                npcHp[i] = size;
                npcFrame[i] = color;
                npcTarget[i] = 3 + randomInt(1);
                npcImages[i] = null;
                return i;
            }
        }
        return -1;
    }

    private static void updateParticles() {
        for (int i = npcX.length - 1; i >= 0; i--) {
            if (npcX[i] != -1979) {
                if (npcTarget[i] <= 0) {
                    npcX[i] = -1979;
                } else {
                    npcTarget[i]--;
                    npcX[i] += npcDir[i] / 10;
                    npcY[i] += npcSpeed[i] / 10;
                    npcDir[i] += npcState[i];
                    npcSpeed[i] += npcTimer[i];
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        for (int i = npcX.length - 1; i >= 0; i--) {
            if (npcX[i] != -1979) {
                if (npcImages[i] != null) {
                    graphics.drawImage(npcImages[i], npcX[i], npcY[i], 3);
                } else {
                    graphics.setColor(npcFrame[i]);
                    graphics.fillRect(npcX[i] - scrollX - npcHp[i] / 2, npcY[i] - scrollY + hudHeight3 - npcHp[i] / 2,
                            npcHp[i], npcHp[i]);
                }
            }
        }
    }

    private static void resetArcs() {
        fillEmpty(arcX);
        collectGarbage();
    }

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

    private static void setArcSpin(int index, int period, int step) {
        arcPeriod[index] = period;
        arcOffTime[index] = arcPeriod[index];
        arcStep[index] = step;
        arcTimer[index] = arcPeriod[index];
    }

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
                    arcStartAngle[i] = arcStep[i] == 0 ? randomInt(360) : (arcStartAngle[i] + arcStep[i]) % 360;
                    arcTimer[i] = arcPeriod[i];
                }
            }
        }
    }

    private static void drawArcs(Graphics graphics) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] != -1979 && arcVisible[i]) {
                graphics.setColor(arcColor[i]);
                graphics.drawArc(arcX[i] - arcRadiusX[i] - scrollX, arcY[i] - arcRadiusY[i] - scrollY + hudHeight3,
                        arcRadiusX[i] * 2, arcRadiusY[i] * 2, arcStartAngle[i], arcSweep[i]);
            }
        }
    }

    private static void setArcOwner(int owner, int index) {
        arcOwner[index] = owner;
    }

    private static void removeArcs(int owner) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcOwner[i] == owner) {
                arcX[i] = -1979;
            }
        }
    }

    public GameScreen() {
        super(false);
        this.setFullScreenMode(true);
        updateLineHeight();
        this.host = new RichText();
        this.host.setFont(Font.getFont(0, 0, 8));
        this.host.lineSpacing = lineHeight;
        actionType = 0;
        actionIndex = 0;
        setDefaults();
        loadSettings();
        this.cachedStrings = new Vector();
        this.cachedStrings.addElement(readStringResource("38"));
        this.cachedStrings.addElement(readStringResource("37"));
        this.cachedStrings.addElement(readStringResource("40"));
        this.cachedStrings.addElement(readStringResource("39"));
        this.cachedStrings.addElement(readStringResource("41"));
        this.cachedStrings.addElement(readStringResource("42"));
        this.cachedButtons = new Vector();
        this.cachedButtons.addElement(readStringResource("38"));
        this.cachedButtons.addElement(readStringResource("43"));
        this.cachedButtons.addElement(readStringResource("39"));
        this.cachedButtons.addElement(readStringResource("44"));
        initScores();
        loadScores();
        screenState = 1;

        screenState = 20;
    }

    public final void showNotify() {
        this.repaint();
        this.serviceRepaints();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    public final void hideNotify() {
        if (screenState == 6) {
            hudDirty = true;
            bottomBarDirty = true;
            pauseGame();
        }
    }

    private void restartGame() {
        resetGameState();
        nextState = 6;
    }

    private void resetGameState() {
        stopMusic();
        level = 0;
        bonus = 0;
        hasPlayed = false;
        hudDirty = true;
        bottomBarDirty = true;
        restartScreen();
    }

    private void restartScreen() {
        System.gc();
        resetGame();
        screenState = 14;
        this.repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    private void finishLoading() {
        lastLoadOk = hasSavedGame();
        if (actionType == 0 && !lastLoadOk) {
            actionType = 1;
        }
        playTitleMusic();
        startTransition();
        nextState = 3;
        this.repaint();
        this.serviceRepaints();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    private void pauseGame() {
        actionType = 0;
        frameCounter3 = screenState;
        if ((frameCounter3 == 21 || frameCounter3 == 23) && mode == 2) {
            frameCounter3 = 8;
        }
        if (frameCounter3 == 21 || frameCounter3 == 23) {
            frameCounter3 = 6;
        }
        startTransition();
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

    private static int countActive(int[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != -1979) {
                count++;
            }
        }
        return count;
    }

    private static void swapElements(int[] values, int a, int b) {
        int temp = values[a];
        values[a] = values[b];
        values[b] = temp;
    }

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

    private static int findFreeSlot(int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            if (values[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    private void resetAllEffects() {
        resetParticles2();
        resetArcs();
        fillEmpty(itemCostTable);
        loadLevel(comboMultiplier);
    }

    private void resetGame() {
        pendingStage = -1979;
        resetWaves();
        resetEnemies();
        resetAllEffects();
        resetTowers();
        resetState();
        resetActors();
        initLayout();
        initLayout2();
        resetParticles();
        clearEffects();
        hudDirty = true;
        bottomBarDirty = true;
    }

    private static void startTransition() {
        bottomMargin2 = -25;
        keepRunning = false;
        screenState = 4;
    }

    private String levelDataPath() {
        String path = null;
        switch (comboMultiplier) {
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

    private String stagePath(int stage) {
        String path = null;
        switch (comboMultiplier) {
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

    private void checkStageProgress() {
        if (buyState <= 0) {
            nextState = 16;
            loadText("13.d");
            playGameMusic();
            openList(false, false);
            return;
        }
        if (countActive(enemyX2) == 0 && countActiveEffects() == 0) {
            clearEffects();
            lives = countActive(itemCostTable) - bossX;
            int waveResult;
            if ((waveResult = nextWave()) == -1) {
                nextState = comboMultiplier < 3 ? 7 : 15;
                levelDataPath();
                playMenuMusic();
                openList(false, false);
                return;
            }
            if (waveResult != 0) {
                resetParticles();
                boolean hasText = false;
                if (comboMultiplier == 0 && level == 0) {
                    loadText("2.d");
                } else if (comboMultiplier == 0 && level == 1) {
                    loadText("14.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(readStringResource("57").toLowerCase());
                    hasText = true;
                }
                if (lives > 0 && (bonusTimer < 75 || buyState < 100)) {
                    nextState = 8;
                } else {
                    nextState = 6;
                }
                level++;
                frameCounter3 = nextState;
                pendingStage = waveResult;
                openList(true, hasText);
                saveGame();
                hudDirty = true;
                bottomBarDirty = true;
                return;
            }
            saveGame();
            pendingStage = waveResult;
        }
    }

    private void runMenuScreen() {
        switch (screenState) {
            case 15:
            case 16:
                deleteSave();
                initMenu();
                if (this.currentScene.isLoaded(bonus)) {
                    this.currentScene.init(bonus);
                    Display.getDisplay(GameMidlet.instance).setCurrent(this.currentScene);
                    this.currentScene.show();
                    Thread.yield();
                } else {
                    this.currentScene = null;
                    collectGarbage();
                }
                finishLoading();
                actionType = lastLoadOk ? 0 : 1;
                break;
        }
    }

    private void updateGameState() {
        switch (screenState) {
            case 6:
                if (pendingStage != -1979) {
                    if (stagePath(pendingStage) != null) {
                        pendingStage = -1979;
                        nextState = 6;
                        openList(true, false);
                        return;
                    }
                    pendingStage = -1979;
                } else if (hasPlayed) {
                    textBuffer.setLength(0);
                    textBuffer.append(readStringResource("4"));
                    hasPlayed = false;
                    nextState = 6;
                    openList(true, true);
                }
                updateSlide();
                updateTowers();
                checkStageProgress();
                moveEnemies();
                updateActors();
                updateEffects();
                updateParticles();
                updateArcs();
                break;
            case 7:
                comboMultiplier++;
                if (maxItem < comboMultiplier) {
                    maxItem = comboMultiplier;
                    saveSettings();
                }
                level = 0;
                nextState = 6;
                restartScreen();
                return;
            case 8:
                initWaveScale();
                enterMode(2);
                return;
            case 22:
            case 23:
                updateTransition();
                return;
            case 25:
                updateInfoScreen();
                return;
        }
    }

    private void updateTransition2() {
        if (!keepRunning) {
            bottomMargin2 += 5;
            bottomBarDirty = true;
            if (bottomMargin2 >= 10) {
                keepRunning = true;
                screenState = nextState;
            }
        } else {
            bottomMargin2 -= 5;
            bottomBarDirty = true;
            if (bottomMargin2 <= -37) {
                keepRunning = false;
                screenState = nextState;
            }
        }
        if (screenState == 11) {
            screenState = 0;
            initMenu();
            Display.getDisplay(GameMidlet.instance).setCurrent(this.currentScene);
            this.currentScene.show();
            Thread.yield();
        }
    }

}
