import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Image logo;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int frameCounter2 = 0;
    public static int charSpacing;
    public static int digitHeight;
    public static Font font = Font.getFont(0, 0, 8);
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int screenState;
    public static int gameAction = 9999;
    public static boolean paused = false;
    public static boolean cancelPressed;
    public static boolean fireHeld;
    public static boolean leftKeyPressed;
    public static boolean downHeld;
    public static boolean gameOver;
    public static boolean downHeld2;
    public static boolean autoAdvance;
    public int cameraY = 0;
    public int maxHeight = 170;
    public static RecordStore recordStore = null;
    public Vector itemList = new Vector();
    public Vector messages = new Vector();
    public int margin = 5;
    public int contentWidth = 176 - 2 * margin;
    public static int cameraX;
    public static int[] effectXs = new int[50];
    public static int[] effectAges = new int[50];
    public static int[] effectLifetimes = new int[50];
    public static int lives;
    public static int armor;
    public static int countB;
    public static int costA;
    public static int costB;
    public static int[] actorX = new int[200];
    public static int[] actorY = new int[200];
    public static int[] bulletSpeed = new int[200];
    public static int[] bulletType = new int[200];
    public static int[] bulletTimer = new int[200];
    public static int[] enemyX = new int[200];
    public static int[] actorFrame = new int[200];
    public static int[] enemyType2 = new int[200];
    public static int[] damage = new int[200];
    public static int[] enemyTimer = new int[200];
    public static int[] itemX = new int[200];
    public static int[] itemY = new int[200];
    public static int[] itemType = new int[200];
    public static int[] itemValue = new int[200];
    public static int[] delay = new int[200];
    public static boolean[] bulletActive = new boolean[200];
    public static int[] barPattern = new int[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static Sprite[] towerSprites = new Sprite[200];
    public static int[] drawOrder = new int[200];
    public static int selectedIndex;
    public static int mode;
    public static int cellSize;
    public static int ammo;
    public static int panelY;
    public static int combo;
    public static int hudHeight;
    public static boolean opening;
    public static int hits;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight2;
    public static int hudCount;
    public static boolean closing;
    public static int menuCursor;
    public static int menuCount;
    public static int attackLevel;
    public static int defenseLevel;
    public static int activeCount;
    public static int comboTimer;
    public static int nextAttackLevel;
    public static int defenseBonus;
    public static int castleX;
    public static int bestTime;
    public static int damageNow;
    public static int damageNext;
    public static int kind;
    public static int effectSize;
    public static int effectTimer;
    public static String currentLevelName;
    public static int buyState;
    public static boolean capReachedA;
    public static boolean capReachedB;
    public static int maxIndex;
    public static Image cursorImage = null;
    public static Image backImage = null;
    public byte difficulty;
    public int animOffset;
    public static int gridX;
    public static int anchorX;
    public static int anchorY;
    public static int scrollX;
    public static int scrollY;
    public static int budget;
    public static int comboCount2;
    public static int bonusTimer;
    public static int[] enemyX2 = new int[40];
    public static int[] enemyY = new int[40];
    public static int[] enemyWidth = new int[40];
    public static int[] enemyHeight = new int[40];
    public static boolean bottomBarDirty;
    public static int hudHeight3 = 14;
    public Vector items;
    public RichText host = null;

    // Slots whose x is -1979 are empty; flag selects type 0 or all other types.
    private static int sumValues(boolean flag) {
        int n = 0;
        for (int i = 0; i < 200; ++i) {
            if (actorX[i] == -1979) continue;
            if (enemyX[i] == 0 && flag) {
                n += itemType[i];
                continue;
            }
            if (enemyX[i] == 0 || flag) continue;
            n += itemType[i];
        }
        return n;
    }

    private static int netValue() {
        int n = 0;
        for (int i = 0; i < 200; ++i) {
            if (actorX[i] == -1979) continue;
            if (enemyX[i] == 0) n += itemType[i];
            else n -= itemType[i];
        }
        return n;
    }

    private static int findTowerAt(int n, int n2) {
        for (int i = 0; i < 200; ++i) {
            if (actorX[i] != n + 20 - bulletSpeed[i] / 2 ||
                actorY[i] != n2 + 20 - bulletType[i] / 2 - 4) continue;
            return i;
        }
        return -1979;
    }

    private static void updateTowerFrame(int n, int n2) {
        int n3 = actorX[n] - enemyX2[n2];
        int n4 = actorY[n] - enemyY[n2];
        int n5 = Math.abs(n3);
        int n6 = Math.abs(n4);
        int n7 = n5 > n6 ? n6 * 10 / n5 : n5 * 10 / n6;
        switch (enemyX[n]) {
            case 2: {
                bulletTimer[n] = n7 < 5 ? 1 : 0;
                return;
            }
            case 3: {
                if (n7 < 5) {
                    bulletTimer[n] = n5 > n6 ? 3 : 1;
                    return;
                }
                bulletTimer[n] = n3 * n4 < 0 ? 2 : 0;
                return;
            }
        }
    }

    private static void fireShot(int n, int n2) {
        int n3 = actorX[n];
        int n4 = actorY[n];
        int n5 = enemyX2[n2] + enemyWidth[n2] / 2;
        int n6 = enemyY[n2] + enemyHeight[n2] / 2;
        if (enemyX[n] == 5) {
            switch (actorFrame[n]) {
                case 1: {
                    n3 -= 6;
                    n4 += 4;
                    n3 += 19;
                    n4 += 12;
                    break;
                }
                case 2: {
                    n3 -= 7;
                    n4 += 1;
                    n3 += 20;
                    n4 += 12;
                    break;
                }
                default: {
                    n3 -= 5;
                    n4 += 6;
                    n3 += 18;
                    n4 += 11;
                    break;
                }
            }
            n5 = actorX[n] + bulletSpeed[n] / 2 + enemyType2[n];
            n6 = actorY[n] + bulletType[n] / 2 + enemyType2[n] - 10;
        } else if (enemyX[n] == 4) {
            switch (actorFrame[n]) {
                case 1: {
                    n3 += 10;
                    n4 += 7;
                    n3 += 7;
                    n4 += 4;
                    break;
                }
                case 2: {
                    n3 += 9;
                    n4 += 5;
                    n3 += 8;
                    n4 += 5;
                    break;
                }
                default: {
                    n3 += 11;
                    n4 += 12;
                    n3 += 6;
                    n4 += 4;
                    break;
                }
            }
        } else {
            n3 += bulletSpeed[n] / 2;
            n4 += bulletType[n] / 2;
        }
        spawnParticle(n3, n4, n5, n6, enemyX[n], damage[n], itemY[n], n, n2);
    }

    private static void updateTowers() {
        for (int i = 0; i < 200; ++i) {
            if (actorX[i] == -1979) continue;
            if (delay[i] > 0) {
                --delay[i];
                continue;
            }
            --itemX[i];
            if (enemyX[i] == 0) {
                if (itemX[i] > 0) continue;
                itemX[i] = enemyTimer[i];
                switch (actorFrame[i]) {
                    case 0: {
                        addEffect(2, actorX[i] + 10, actorY[i] + 1, 0, 4);
                        break;
                    }
                    case 1: {
                        addEffect(2, actorX[i] + 4, actorY[i] + 1, 0, 4);
                        addEffect(2, actorX[i] + 14, actorY[i] - 4, randomPositive(10), 4);
                        break;
                    }
                    case 2: {
                        addEffect(2, actorX[i] + 4, actorY[i] + 1, 0, 4);
                        addEffect(2, actorX[i] + 14, actorY[i] - 4, randomPositive(10), 4);
                        addEffect(2, actorX[i] + 16, actorY[i] + 3, randomPositive(20), 4);
                        break;
                    }
                }
                continue;
            }
            // Other towers look for a target at the end and at the middle of their reload time.
            if (itemX[i] > 0 && itemX[i] != enemyTimer[i] / 2) continue;
            int n2 = findEnemyNear(
                actorX[i] + bulletSpeed[i] / 2 - enemyType2[i],
                actorY[i] + bulletType[i] / 2 - enemyType2[i],
                actorX[i] + bulletSpeed[i] / 2 + enemyType2[i],
                actorY[i] + bulletType[i] / 2 + enemyType2[i],
                itemValue[i], 0);
            if (n2 == -1) {
                if (!bulletActive[i]) continue;
                bulletActive[i] = false;
                continue;
            }
            updateTowerFrame(i, n2);
            if (!bulletActive[i] && (enemyX[i] == 4 || enemyX[i] == 5) && itemX[i] <= enemyTimer[i] / 3) {
                if (enemyX[i] == 4) {
                    switch (actorFrame[i]) {
                        case 0: {
                            addEffect(3, actorX[i] + 11, actorY[i] + 12, 0, enemyTimer[i] / 2 * 40 / 120);
                            break;
                        }
                        case 1: {
                            addEffect(4, actorX[i] + 10, actorY[i] + 7, 0, enemyTimer[i] / 2 * 40 / 120);
                            break;
                        }
                        case 2: {
                            addEffect(5, actorX[i] + 9, actorY[i] + 5, 0, enemyTimer[i] / 2 * 40 / 120);
                            break;
                        }
                    }
                } else if (enemyX[i] == 5) {
                    switch (actorFrame[i]) {
                        case 0: {
                            addEffect(6, actorX[i] - 5, actorY[i] + 6, 0,
                                enemyTimer[i] / 3 * 40 / 120 + 2);
                            break;
                        }
                        case 1: {
                            addEffect(7, actorX[i] - 6, actorY[i] + 4, 0,
                                enemyTimer[i] / 3 * 40 / 120 + 2);
                            break;
                        }
                        case 2: {
                            addEffect(8, actorX[i] - 7, actorY[i] + 1, 0,
                                enemyTimer[i] / 3 * 40 / 120 + 2);
                            break;
                        }
                    }
                }
                bulletActive[i] = true;
                if (itemX[i] != enemyTimer[i] / 3) {
                    itemX[i] = enemyTimer[i] / 3;
                }
            }
            if (itemX[i] > 0 || !bulletActive[i] && (enemyX[i] == 4 || enemyX[i] == 5)) continue;
            GameScreen.fireShot(i, n2);
            itemX[i] = enemyTimer[i];
            bulletActive[i] = false;
        }
    }

    private static void paintSprites(Graphics graphics) {
        for (int i = 0; i < 200; ++i) {
            if (drawOrder[i] == -1979 || delay[drawOrder[i]] != 0 ||
                    !overlapsView(actorX[drawOrder[i]], actorY[drawOrder[i]],
                                  bulletSpeed[drawOrder[i]], bulletType[drawOrder[i]])) continue;
            towerSprites[drawOrder[i]].setFrame(
                actorFrame[drawOrder[i]] + bulletTimer[drawOrder[i]] * 3);
            towerSprites[drawOrder[i]].setPosition(
                actorX[drawOrder[i]] - scrollX,
                actorY[drawOrder[i]] - scrollY + hudHeight3);
            towerSprites[drawOrder[i]].paint(graphics);
        }
    }

    private void refreshStats() {
        int n = selectedIndex == -1979 ? cellSize : enemyX[selectedIndex];
        int n2 = selectedIndex == -1979 ? 0 : actorFrame[selectedIndex];
        menuCount = n2;
        GameScreen.kind = getTowerSlot(n);
        effectSize = sprites[kind].getWidth();
        effectTimer = sprites[kind].getHeight();
        currentLevelName = getTowerName(n);
        buyState = getTowerSize(n);
        attackLevel = getTowerDamage(n, n2);
        defenseLevel = getTowerRange(n, n2);
        activeCount = n == 0 ? 0 : 200 - getTowerCost(n, n2);
        comboTimer = getBuildCost(n, n2);
        damageNow = getUpgradeCost(n, n2);
        if (n2 + 1 < 3) {
            nextAttackLevel = getTowerDamage(n, n2 + 1);
            defenseBonus = getTowerRange(n, n2 + 1);
            castleX = 200 - getTowerCost(n, n2 + 1);
            bestTime = getBuildCost(n, n2 + 1);
            damageNext = getUpgradeCost(n, n2 + 1);
        }
    }

    private static void initLayout() {
        ammo = 20;
        gridX = 0;
        gridX = 18;
        textBuffer.setLength(0);
        textBuffer.append("00000");
        menuCursor = textBuffer.length() * (charSpacing + 1);
    }

    private void enterMode(int n) {
        this.difficulty = 0;
        this.animOffset = 0;
        mode = n;
        cellSize = 0;
        this.refreshStats();
        maxIndex = countUnlockedTiers();
        switch (mode) {
            case 0:
            case 3: {
                combo = 176 - images[33].getWidth() - (menuCursor + 5);
                hudHeight = 18 + lineHeight + 4 + 4 + 1 + 52 + 3 + lineHeight + 2;
                break;
            }
            case 2: {
                combo = 35 + 2 * (menuCursor + 4) + 20 + 2 + 18;
                hudHeight = 45;
                capReachedA = bonusTimer >= 75;
                capReachedB = comboCount2 >= 100;
                if (!capReachedA && !capReachedB) break;
                hudHeight -= 13;
                cellSize = capReachedA ? 1 : 0;
                break;
            }
            case 5: {
                int n2 = 0;
                for (int i = 0; i < 16; ++i) {
                    if (barPattern[i] == 1) n2 += 7;
                    else n2 += 4;
                }
                combo = 18 + n2;
                hudHeight = 82;
                break;
            }
        }
        panelY = 206;
        screenState = 23;
        hits = -1979;
        if (cursorImage != null) {
            cursorImage = null;
            System.gc();
        }
        cursorImage = Image.createImage(combo + 1, hudHeight + 1);
        this.renderFrame();
        opening = false;
        closing = false;
    }

    private void startTransition(boolean bl) {
        opening = true;
        closing = true;
        screenState = 23;
    }

    private void openPopup() {
        mode = 1;
        this.renderFrame();
        hudY = 9 + lineHeight + 1;
        hudCount = ammo + combo + 1;
        hudWidth = menuCursor + 2;
        hudHeight2 = 60;
        hits = hudCount - hudWidth;
        screenState = 23;
        if (backImage != null) {
            backImage = null;
            System.gc();
        }
        backImage = Image.createImage(hudWidth + 1, hudHeight2 + 1);
        Graphics graphics = backImage.getGraphics();
        graphics.setFont(font);
        GameScreen.paintPopupFrame(graphics);
        this.drawHintPanel(graphics);
        closing = false;
    }

    private static void beginClose() {
        screenState = 23;
        closing = true;
    }

    private void updateTransition() {
        if (screenState == 22) {
            this.animOffset -= 40;
            if (this.animOffset < 0) {
                this.animOffset = 0;
                this.difficulty = 0;
                this.renderFrame();
                screenState = 21;
                this.repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
            }
        }
        if (screenState != 23) {
            return;
        }
        if (hits == -1979) {
            if (opening) {
                bottomBarDirty = true;
                panelY += 30;
                if (panelY >= 206) {
                    panelY = 206;
                    screenState = 6;
                }
                this.repaint();
                this.serviceRepaints();
            } else {
                panelY -= 30;
                if (panelY <= 206 - hudHeight - gridX + 5) {
                    panelY = 206 - hudHeight - gridX + 5;
                    screenState = 21;
                }
                bottomBarDirty = true;
                this.repaint();
                this.serviceRepaints();
            }
        }
        if (hits != -1979) {
            if (closing) {
                hits -= 5;
                if (hits > hudCount - hudWidth) {
                    return;
                }
                hits = -1979;
                mode = 3;
                this.renderFrame();
            } else {
                hits += 5;
                if (hits >= hudCount) {
                    hits = hudCount;
                    screenState = 21;
                }
            }
            this.repaint();
            this.serviceRepaints();
        }
    }

    private void handleInput(int n) {
        if (this.difficulty != 0) {
            this.difficulty = 0;
            this.animOffset = 0;
            this.renderFrame();
            this.resetAndRedraw();
        }
        if (screenState != 21) {
            return;
        }
        GameScreen.updateKeyFlags(n);
        if (leftKeyPressed) {
            switch (mode) {
                case 0: {
                    if (cellSize - 1 >= 0) {
                        --cellSize;
                    }
                    this.refreshStats();
                    break;
                }
                case 2: {
                    if (cellSize == 1 && armor > 0) {
                        --armor;
                    } else if (cellSize == 0 && countB > 0) {
                        --countB;
                    }
                    break;
                }
                case 3: {
                    mode = 4;
                    break;
                }
                case 1: {
                	GameScreen.beginClose();
                }
            }
            this.renderFrame();
            this.resetAndRedraw();
        }
        if (downHeld) {
            switch (mode) {
                case 0: {
                    if (cellSize + 1 <= maxIndex) {
                        ++cellSize;
                    }
                    this.refreshStats();
                    break;
                }
                case 2: {
                    int n2 = costA * armor + costB * countB;
                    int n3 = armor + countB;
                    if (cellSize == 1 && budget - n2 >= costA && n3 < lives && comboCount2 + armor < 100) {
                        ++armor;
                        break;
                    }
                    if (cellSize == 0 && budget - n2 >= costB && n3 < lives && bonusTimer + countB < 75) {
                        ++countB;
                    }
                    break;
                }
                case 3: {
                    if (actorFrame[selectedIndex] + 1 < 3) {
                        this.openPopup();
                    }
                    break;
                }
                case 4: {
                    mode = 3;
                }
                default:
                	break;
            }
            this.renderFrame();
            this.resetAndRedraw();
        }
        if (GameScreen.gameOver) {
            switch (mode) {
                case 2: {
                    if (capReachedA || capReachedB) break;
                    GameScreen.cellSize--;
                    if (GameScreen.cellSize >= 0) break;
                    GameScreen.cellSize = 1;
                }
                default:
            }
            this.renderFrame();
            this.resetAndRedraw();
        }
        if (GameScreen.downHeld2) {
            switch (mode) {
                case 2: {
                    if (capReachedA || capReachedB) break;
                    GameScreen.cellSize++;
                    if (GameScreen.cellSize <= 1) break;
                    GameScreen.cellSize = 0;
                }
                default:
            }
            this.renderFrame();
            this.resetAndRedraw();
        }
        if (GameScreen.fireHeld) {
            switch (mode) {
                case 0: {
                    this.difficulty = placeTower(anchorX, anchorY, GameScreen.cellSize);
                    break;
                }
                case 2: {
                	GameScreen.applyPending();
                    break;
                }
                case 4: {
                    this.difficulty = GameScreen.sellTower(GameScreen.selectedIndex);
                    break;
                }
                case 1: {
                    this.difficulty = this.upgradeTower(GameScreen.selectedIndex);
                }
                default: 
                	break;
            }
            if (this.difficulty == 0) {
                this.startTransition(GameScreen.mode == 4 || GameScreen.mode == 2);
            } else {
                textBuffer.setLength(0);
                if (this.difficulty == 1) {
                    textBuffer.append(this.readStringResource("10").toLowerCase());
                } else {
                    textBuffer.append(this.readStringResource("9").toLowerCase());
                }
                RichText.reset();
                this.items = this.host.wrap(textBuffer.toString(), GameScreen.combo - 36);
                this.renderFrame();
                this.animOffset = 920;
                GameScreen.screenState = 22;
            }
            this.resetAndRedraw();
        }
        if (GameScreen.cancelPressed || GameScreen.autoAdvance && GameScreen.mode == 5) {
            this.startTransition(true);
            this.resetAndRedraw();
        }
    }

    private static void paintFrame(Graphics graphics) {
        graphics.setColor(4877712);
        graphics.fillRect(0, 0, combo + 1, hudHeight + 1);
        graphics.setColor(0);
        graphics.drawLine(1, 0, combo - 1, 0);
        graphics.drawLine(0, 1, 0, hudHeight - 1);
        graphics.drawLine(combo, 1, combo, hudHeight - 1);
        graphics.drawLine(1, hudHeight, combo - 1, hudHeight);
        graphics.setColor(11125211);
        graphics.drawLine(1, 2, combo - 2, 2);
        graphics.drawLine(1, 4, combo - 2, 4);
        graphics.drawLine(2, 1, 2, hudHeight - 2);
        graphics.drawLine(4, 1, 4, hudHeight - 2);
        graphics.drawLine(6, 1, 6, hudHeight - 2);
        graphics.drawLine(combo - 2, 2, combo - 2, hudHeight - 2);
        graphics.drawLine(2, hudHeight - 2, combo - 2, hudHeight - 2);
        if (mode == 1) {
            graphics.setColor(4877712);
            graphics.fillRect(combo - 2, hudY + 1, 3, hudHeight2 - 1);
            int n = hudY + 4 + 4;
            graphics.drawImage(images[59], combo - 4, n + 3, 20);
            graphics.drawImage(images[59], combo - 4, n + 13 + 3, 20);
            graphics.drawImage(images[59], combo - 4, n + 26 + 3, 20);
            graphics.drawImage(images[59], combo - 4, n + 39 + 3, 20);
        }
    }

    private static void paintPopupFrame(Graphics graphics) {
        graphics.setColor(4877712);
        graphics.fillRect(0, 0, hudWidth + 1, hudHeight2 + 1);
        graphics.setColor(0);
        graphics.drawLine(0, 0, hudWidth - 1, 0);
        graphics.drawLine(hudWidth, 1, hudWidth, hudHeight2 - 1);
        graphics.drawLine(0, hudHeight2, hudWidth - 1, hudHeight2);
    }

    private void paintButton(Graphics graphics, String string, String string2, boolean bl) {
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(string2);
        int n = GameScreen.textBuffer.length() * (GameScreen.charSpacing + 1);
        int n2 = GameScreen.font.stringWidth(string) + n + (n > 0 ? 20 : 11);
        int n3 = GameScreen.lineHeight + 4;
        int n4 = GameScreen.ammo + GameScreen.combo - n2 - n2 / 5;
        int n5 = GameScreen.font.stringWidth(string) + 10;
        graphics.setColor(0);
        graphics.drawLine(n4 + 1, GameScreen.panelY - n3, n4 + n2 - 1, GameScreen.panelY - n3);
        graphics.drawLine(n4, GameScreen.panelY - n3 + 1, n4, GameScreen.panelY);
        graphics.drawLine(n4 + n2, GameScreen.panelY - n3 + 1, n4 + n2, GameScreen.panelY);
        graphics.setColor(4877712);
        graphics.fillRect(n4 + 1, GameScreen.panelY - n3 + 1, n2 - 1, n3 - 1);
        graphics.setColor(10815262);
        graphics.drawRect(n4 + 2, GameScreen.panelY - n3 + 2, n5 - 3, n3 - 3);
        graphics.setColor(16713728);
        graphics.fillRect(n4 + 3, GameScreen.panelY - n3 + 3, n5 - 4, n3 - 3);
        if (n > 0) {
            graphics.setColor(1651286);
            graphics.drawRect(n4 + n5 + 1, GameScreen.panelY - n3 + 2, n2 - n5 - 3, n3 - 3);
            graphics.setColor(2574443);
            graphics.fillRect(n4 + n5 + 2, GameScreen.panelY - n3 + 3, n2 - n5 - 4, n3 - 3);
        }
        graphics.setColor(16777215);
        graphics.drawString(string, n4 + (n5 - GameScreen.font.stringWidth(string)) / 2, GameScreen.panelY - n3 + 3, 20);
        if (n > 0) {
            GameScreen.drawDigits(
                GameScreen.textBuffer.toString(),
                n4 + n5 + (n2 - n5 - n) / 2,
                GameScreen.panelY - n3 + 2 + (n3 - 2 - GameScreen.digitHeight) / 2, graphics);
        }
        if (bl && screenState == 21) {
            graphics.setColor(16711680);
            graphics.drawRect(n4 + n5 + 2, GameScreen.panelY - n3 + 3, n2 - n5 - 5, n3 - 4);
        }
    }

}
