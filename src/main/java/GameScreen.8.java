import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Image logo;
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int frameCounter = 0;
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int screenState;
    public static int nextState;
    public static int gameAction = 9999;
    public static int gameTick = 0;
    public static boolean paused = false;
    public static boolean gameOver;
    public static boolean autoAdvance;
    public int offsetX = 0;
    public int cameraY = 0;
    public static final Random random = new Random();
    public static byte volume;
    private Player player = null;
    public GameScene currentScene = null;
    public int contentWidth = 176 - 2 * sidePadding;
    public static int margin;
    public static int cameraX;
    public static int cursor = 0;
    public static int lives;
    public static int armor;
    public static int selectedIndex;
    public static int cellSize;
    public static int ammo;
    public static int panelY;
    public static int pendingCount;
    public static int defenseBonus;
    public static int castleX;
    public static int bestTime;
    public static int damageNow;
    public static Image cursorImage = null;
    public static int anchorX;
    public static int anchorY;
    public static int scrollX;
    public static int scrollY;
    public static int bonus;
    public static int budget;
    public static int comboCount2;
    public static int animStep;
    public static int animTimer;
    public static int bottomMargin = 80;
    public static int closeIconWidth;
    public static int moveRepeat = 0;
    public static int[] enemyX2 = new int[40];
    public static int[] enemyY = new int[40];
    public static byte[] enemyDrawOffsetX = new byte[40];
    public static byte[] enemyDrawOffsetY = new byte[40];
    public static int[] enemyWidth = new int[40];
    public static int[] enemyHeight = new int[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] enemyStunTimer = new byte[40];
    public static byte[] enemySpeed = new byte[40];
    public static int[] enemyPosX10 = new int[40];
    public static int[] enemyPosY10 = new int[40];
    public static byte[] enemyDirection = new byte[40];
    public static byte[] enemyPathType = new byte[40];
    public static byte[] enemyTargetIndex = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static Sprite[] enemySprite = new Sprite[40];
    public static int[] enemyHitFlash = new int[40];
    public static int bossX;
    public static int bossY;
    public static int animFrame;
    public static int[] bossHp = new int[60];
    public static byte[] bossPhase2 = new byte[60];
    public static byte[] bossDir = new byte[60];
    public static byte[] bossAnim = new byte[60];
    public static byte[] bossFlags = new byte[60];
    public static int bossCount;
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
    public static boolean helpOpen;
    public static boolean moveRight;
    public static boolean moveLeft;
    public static boolean moveDown;
    public static boolean debugMode;
    public static int comboMultiplier;
    public static int mapCols;
    public static int mapHeightTiles;
    public static int mapPixelWidth;
    public static int mapHeight;
    public static boolean hudDirty;
    public static boolean bottomBarDirty;
    public static int hudHeight3 = 14;
    public static int[] itemCostTable = new int[15];
    public static int[] itemLevelTable = new int[15];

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
        if (anchorY > mapHeight - 20 * 2) {
            anchorY = mapHeight - 20 * 2;
        }
        scrollX = anchorX - bottomMargin;
        scrollY = anchorY - bottomMargin;
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollX > mapPixelWidth - 176) {
            scrollX = mapPixelWidth - 176;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollY > mapHeight - 206 + 2 * hudHeight3) {
            scrollY = mapHeight - 206 + 2 * hudHeight3;
        }
    }

    private static void addGold(int amount) {
        bonus += amount;
        bottomBarDirty = true;
    }

    private static void addScore(int amount) {
        budget += amount;
        hudDirty = true;
    }

    private static void loseHealth(int amount) {
        vibrate2(200);
        comboCount2 -= amount;
        if (comboCount2 < 0) {
            comboCount2 = 0;
        }
        hudDirty = true;
    }

    private static boolean canWalkAt(boolean checkTower) {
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

    private void updateInput() {
        animTimer -= 40;
        if (animTimer < 0) {
            animTimer = 120;
            if (animStep == 2) {
                animStep = -1;
            } else if (animStep == -1) {
                animStep = 0;
            } else {
                animStep = (animStep + 1) % 3;
            }
        }
        // key state bits as reported by GameCanvas
        helpOpen = (gameTick & 4) != 0;
        moveRight = (gameTick & 0x20) != 0;
        moveLeft = (gameTick & 2) != 0;
        moveDown = (gameTick & 0x40) != 0;
        debugMode = (gameTick & 0x100) != 0;
        if (moveRepeat > 0) {
            moveRepeat--;
        }
        if (moveRepeat <= 0 && paused) {
            moveRepeat = 5;
        }
        if (!paused) {
            moveRepeat = 0;
        }
        if (helpOpen && moveRepeat == 5) {
            setCursor(anchorX - 20, anchorY);
            selectTower(findTowerAt(anchorX, anchorY));
        }
        if (moveRight && moveRepeat == 5) {
            setCursor(anchorX + 20, anchorY);
            selectTower(findTowerAt(anchorX, anchorY));
        }
        if (moveLeft && moveRepeat == 5) {
            setCursor(anchorX, anchorY - 20);
            selectTower(findTowerAt(anchorX, anchorY));
        }
        if (moveDown && moveRepeat == 5) {
            setCursor(anchorX, anchorY + 20);
            selectTower(findTowerAt(anchorX, anchorY));
        }
        if (debugMode) {
            gameTick = 0;
            if (selectedIndex != -1979) {
                enterMode(3);
            } else if (canWalkAt(false)) {
                enterMode(0);
            }
        }
        if (autoAdvance) {
            gameTick = 0;
            enterMode(5);
            resetAndRedraw();
        }
    }

    private void paintCursor(Graphics graphics) {
        if (screenState != 18 && screenState != 19 && screenState != 4) {
            graphics.setClip(0, hudHeight3, 176, 206);
            graphics.drawImage(images[33], 0, 206, 36);
            sprites[35].setFrame(screenState == 6 ? 0 : 1);
            sprites[35].setPosition(5, 195);
            sprites[35].paint(graphics);
            graphics.setClip(0, hudHeight3, 176, 206 - 2 * hudHeight3);
        }
        if (screenState == 6) {
            sprites[60].setFrame(canWalkAt(true) ? Math.abs(animStep) : 3);
            sprites[60].setPosition(anchorX - scrollX + (40 - closeIconWidth) / 2,
                    hudHeight3 + anchorY - scrollY + (40 - closeIconWidth) / 2);
            sprites[60].paint(graphics);
        }
    }

    private static void resetEnemies() {
        fillEmpty(enemyX2);
        fillEmpty(enemyHitFlash);
        bossX = 0;
        bossY = 0;
        animFrame = 0;
    }

    private static byte getEnemySpeed(byte type) {
        switch (type) {
        case 5:
        case 7:
            return 2;
        default:
            return 1;
        }
    }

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

    private static void assignEnemySprite(int index) {
        Sprite[] sprites = GameScreen.sprites;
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

    private static void updateEnemyTarget(int index) {
        enemyTargetIndex[index]++;
        if (bossX < enemyTargetIndex[index]) {
            bossX = enemyTargetIndex[index];
        }
        // -1979 marks the end of the waypoint list
        if (itemCostTable[enemyTargetIndex[index]] == -1979) {
            return;
        }
        int offset = 0;
        if (enemyType[index] > 3) {
            offset = enemyHeight[index] / 2;
        }
        if (Math.abs(enemyX2[index] + enemyWidth[index] / 2
                - itemCostTable[enemyTargetIndex[index]]) > Math.abs(enemyY[index]
                + enemyHeight[index] / 2
                - itemLevelTable[enemyTargetIndex[index]] - offset)) {
            if (enemyX2[index] > itemCostTable[enemyTargetIndex[index]]) {
                enemyDirection[index] = 1;
                return;
            }
            enemyDirection[index] = 2;
            return;
        }
        if (enemyY[index] < itemLevelTable[enemyTargetIndex[index]]) {
            enemyDirection[index] = 4;
            return;
        }
        enemyDirection[index] = 3;
    }

    private static void measureEnemySprite(int index) {
        enemyWidth[index] = enemySprite[index].getWidth();
        enemyHeight[index] = enemySprite[index].getHeight();
    }

    private static void spawnEnemy(byte type, byte group, byte target) {
        int slot;
        if ((slot = findFreeSlot(enemyX2)) == -1) {
            return;
        }
        enemyType[slot] = type;
        enemyStunTimer[slot] = (byte) (group * 20 + randomInt(20)
                / (group == 1 ? 2 : 1));
        enemySpeed[slot] = 10;
        enemyTargetIndex[slot] = target;
        assignEnemySprite(slot);
        measureEnemySprite(slot);
        enemyX2[slot] = itemCostTable[target] - enemyWidth[slot] / 2;
        enemyY[slot] = itemLevelTable[target] - enemyHeight[slot] / 2;
        updateEnemyTarget(slot);
        enemyDrawOffsetX[slot] = (byte) randomInt(5);
        enemyDrawOffsetY[slot] = (byte) randomInt(5);
        switch (enemyDirection[slot]) {
        case 1:
            enemyX2[slot] = mapCols * 20;
            break;
        case 2:
            enemyX2[slot] = -enemyWidth[slot];
            break;
        case 3:
            enemyY[slot] = mapHeightTiles * 20;
            break;
        case 4:
            enemyY[slot] = -enemyHeight[slot];
            break;
        default:
            break;
        }
        enemyPosX10[slot] = enemyX2[slot] * 10;
        enemyPosY10[slot] = enemyY[slot] * 10;
        enemyPathType[slot] = getEnemySpeed(type);
        enemyHealth[slot] = getEnemyHealth(type);
    }

    private static int findEnemyNear(int x1, int y1, int x2, int y2, int type, int from) {
        for (int i = from; i < 40; i++) {
            if (enemyStunTimer[i] == 0
                    && enemyX2[i] + enemyWidth[i] / 2 > x1
                    && enemyY[i] + enemyHeight[i] / 2 > y1
                    && enemyX2[i] + enemyWidth[i] / 2 < x2
                    && enemyY[i] + enemyHeight[i] / 2 < y2
                    && (enemyPathType[i] == type || type == 3)) {
                return i;
            }
        }
        return -1;
    }

    private void damageEnemy(int index, int kind, int amount) {
        if (enemyX2[index] != -1979) {
            enemyHealth[index] -= amount;
            if (enemyHealth[index] <= 0) {
                addGold(enemyType[index]
                        * (countActive(itemCostTable) - enemyTargetIndex[index])
                        * (comboMultiplier + 1));
                addScore(getEnemyBounty(enemyType[index]));
                if (enemyType[index] != 1) {
                    addEffect(
                            1,
                            enemyX2[index] + enemyWidth[index] / 2 - 10,
                            enemyY[index] + enemyHeight[index] / 2 - 8,
                            0, 4);
                }
                // -1979 marks a free enemy slot
                enemyX2[index] = -1979;
                if (enemyType[index] == 1) {
                    return;
                }
                return;
            }
            switch (kind) {
            case 5:
                enemyHitFlash[index] = 20 * amount;
                break;
            default:
                break;
            }
        }
    }

    private static void moveEnemies() {
        if (screenState != 6) {
            return;
        }
        bossY += 10;
        animFrame = (animFrame + 1) % 6;
        int canMove = 1;
        for (int i = 0; i < 40; i++) {
            if (enemyX2[i] != -1979) {
                if (enemyStunTimer[i] == 0) {
                    if (enemyHitFlash[i] > 0) {
                        enemyHitFlash[i]--;
                        if (enemyHitFlash[i] % 3 == 0) {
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
                    enemyX2[i] = enemyPosX10[i] / 10;
                    enemyY[i] = enemyPosY10[i] / 10;
                    if (itemCostTable[enemyTargetIndex[i]] > enemyX2[i]
                            + enemyWidth[i] / 2 - 1
                            && itemCostTable[enemyTargetIndex[i]] < enemyX2[i]
                                    + enemyWidth[i] / 2 + 1
                            && itemLevelTable[enemyTargetIndex[i]] > enemyY[i]
                                    + enemyHeight[i] / 2 - 1
                            && itemLevelTable[enemyTargetIndex[i]] < enemyY[i]
                                    + enemyHeight[i] / 2 + 1) {
                        updateEnemyTarget(i);
                    }
                    if (enemyX2[i] < -enemyWidth[i]
                            || enemyY[i] < -enemyHeight[i]
                            || enemyX2[i] > mapCols * 20
                            || enemyY[i] > mapHeightTiles * 20) {
                        loseHealth(enemyType[i]);
                        enemyX2[i] = -1979;
                    }
                } else if (canMove != 0) {
                    canMove = 0;
                    if (enemyStunTimer[i] < bossY / 10) {
                        enemyStunTimer[i] = 0;
                        bossY = 0;
                    }
                }
            }
        }
    }

    private static void paintEnemyHealthBars(Graphics graphics) {
        for (int i = 0; i < 40; i++) {
            if (enemyX2[i] != -1979 && enemyStunTimer[i] == 0
                    && overlapsView(enemyX2[i] + enemyDrawOffsetX[i] - 1,
                            enemyY[i] + enemyDrawOffsetY[i] - 8 - 1,
                            15 + enemyType[i] + 1, 3)) {
                graphics.setColor(16777215);
                graphics.drawRect(
                        enemyX2[i] + enemyDrawOffsetX[i] - scrollX - 1,
                        enemyY[i] + enemyDrawOffsetY[i] - scrollY + hudHeight3
                                - 8 - 1, 15 + enemyType[i] + 1, 3);
                graphics.setColor(65280);
                // fixed-point ratio of current to full health, scaled to the bar width
                graphics.fillRect(
                        enemyX2[i] + enemyDrawOffsetX[i] - scrollX,
                        enemyY[i] + enemyDrawOffsetY[i] - scrollY + hudHeight3
                                - 8,
                        (enemyHealth[i] << 8 << 8)
                                / (getEnemyHealth(enemyType[i]) << 8)
                                * (15 + enemyType[i] << 8) >> 8 >> 8, 2);
            }
        }
    }

    private static void paintEnemies(Graphics graphics) {
        int frameOffset = 0;
        int pixelX = 0;
        int pixelY = 0;
        int dy4 = 0;
        int dx5 = 0;
        int dx6 = 0;
        int dy7 = 0;
        int dx8 = 0;
        int dy9 = 0;
        for (int i = 0; i < 40; i++) {
            if (enemyX2[i] != -1979 && enemyStunTimer[i] == 0) {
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
                        dy4 = 0;
                        dx5 = 2;
                        dx6 = 4;
                        dy7 = 3;
                        dx8 = 5;
                        dy9 = 5;
                    } else if (enemyType[i] == 7) {
                        dy4 = 3;
                        dx5 = 4;
                        dx6 = 6;
                        dy7 = 1;
                        dx8 = 15;
                        dy9 = 11;
                    }
                    switch (enemyDirection[i]) {
                    case 1:
                        frameOffset = animFrame / 3 % 2;
                        pixelX = enemyWidth[i] - dy4;
                        pixelY = (enemyHeight[i] - dy9) / 2
                                - (enemyType[i] == 7 ? 1 : 0);
                        enemySprite[i].setFrame(0);
                        break;
                    case 2:
                        frameOffset = 4 + animFrame / 3 % 2;
                        pixelX = -dx8 + dx5;
                        pixelY = (enemyHeight[i] - dy9) / 2
                                - (enemyType[i] == 7 ? 1 : 0);
                        enemySprite[i].setFrame(2);
                        break;
                    case 3:
                        frameOffset = 6 + animFrame / 3 % 2;
                        pixelX = (enemyWidth[i] - dx8) / 2
                                + (enemyType[i] == 7 ? 1 : 0);
                        pixelY = enemyHeight[i] - dx6
                                + (enemyType[i] == 7 ? 1 : 0);
                        enemySprite[i].setFrame(3);
                        break;
                    case 4:
                        frameOffset = 2 + animFrame / 3 % 2;
                        pixelX = (enemyWidth[i] - dx8) / 2
                                + (enemyType[i] == 7 ? 1 : 0);
                        pixelY = -dy9 + dy7;
                        enemySprite[i].setFrame(1);
                        break;
                    default:
                        break;
                    }
                }
                if (overlapsView(enemyX2[i] + enemyDrawOffsetX[i],
                        enemyY[i] + enemyDrawOffsetY[i], enemyWidth[i],
                        enemyHeight[i])) {
                    enemySprite[i].setPosition(enemyX2[i] + enemyDrawOffsetX[i]
                            - scrollX, enemyY[i] + enemyDrawOffsetY[i]
                            - scrollY + hudHeight3);
                    enemySprite[i].paint(graphics);
                }
                if (enemyType[i] == 5
                        && overlapsView(enemyX2[i] + enemyDrawOffsetX[i] + pixelX,
                                enemyY[i] + enemyDrawOffsetY[i] + pixelY, 5, 5)) {
                    sprites[18].setFrame(frameOffset);
                    sprites[18].setPosition(enemyX2[i] + enemyDrawOffsetX[i]
                            - scrollX + pixelX, enemyY[i] + enemyDrawOffsetY[i]
                            - scrollY + hudHeight3 + pixelY);
                    sprites[18].paint(graphics);
                } else if (enemyType[i] == 7
                        && overlapsView(enemyX2[i] + enemyDrawOffsetX[i] + pixelX,
                                enemyY[i] + enemyDrawOffsetY[i] + pixelY, 15, 11)) {
                    sprites[16].setFrame(frameOffset);
                    sprites[16].setPosition(enemyX2[i] + enemyDrawOffsetX[i]
                            - scrollX + pixelX, enemyY[i] + enemyDrawOffsetY[i]
                            - scrollY + hudHeight3 + pixelY);
                    sprites[16].paint(graphics);
                }
            }
        }
    }

    private static void resetWaves() {
        fillEmpty(bossHp);
        bossCount = -1;
    }

    private static void addWaveEntry(int index, int hp, byte phase, byte dir, byte anim, byte flags) {
        bossHp[index] = hp;
        bossPhase2[index] = phase;
        bossDir[index] = dir;
        bossAnim[index] = anim;
        bossFlags[index] = flags;
    }

    private static int nextWave() {
        resetEnemies();
        int wrapped = 0;
        byte lastTarget = 0;
        do {
            bossCount++;
            if (bossCount == 0) {
                wrapped = 1;
            }
            if (bossCount == 60 || bossHp[bossCount] == -1979) {
                return -1;
            }
            for (int j = 0; j < bossHp[bossCount]; j++) {
                byte target = bossDir[bossCount];
                if (j == 0) {
                    target = lastTarget;
                }
                if (j == bossHp[bossCount] - 1) {
                    lastTarget = bossAnim[bossCount];
                }
                spawnEnemy(bossPhase2[bossCount], target, bossFlags[bossCount]);
            }
        } while (bossAnim[bossCount] != 0);
        if (wrapped != 0) {
            return 0;
        }
        return bossCount;
    }

    private static void resetParticles() {
        fillEmpty(actorType);
    }

    private static void spawnParticle(int startX, int startY, int targetX,
            int targetY, int type, int color, int speed, int owner, int slot) {
        int index;
        if ((index = findFreeSlot(actorType)) == -1) {
            return;
        }
        actorStartX[index] = startX;
        actorStartY[index] = startY;
        actorTargetX[index] = targetX;
        actorTargetY[index] = targetY;
        actorTimer[index] = 0;
        actorCurX[index] = startX;
        actorCurY[index] = startY;
        actorType[index] = type;
        actorSpeed[index] = speed;
        actorColor[index] = color;
        actorOwner[index] = owner;
        actorSlot[index] = slot;
    }

    private static void stepParticle(int index, int steps) {
        int dx = actorTargetX[index] - actorStartX[index];
        int dy = actorTargetY[index] - actorStartY[index];
        int abs;
        if (Math.abs(dx) > Math.abs(dy)) {
            abs = Math.abs(dx);
        } else {
            abs = Math.abs(dy);
        }
        if (steps >= abs) {
            actorCurX[index] = actorTargetX[index];
            actorCurY[index] = actorTargetY[index];
            return;
        }
        // 8.8 fixed-point step along the line from start to target
        int stepX = (dx << 8 << 8) / (abs << 8);
        int stepY = (dy << 8 << 8) / (abs << 8);
        int fx = actorStartX[index] << 8;
        int fy = actorStartY[index] << 8;
        for (int s = 1; s <= steps; s++) {
            fx += stepX;
            fy += stepY;
        }
        actorCurX[index] = fx >> 8;
        actorCurY[index] = fy >> 8;
    }

}
