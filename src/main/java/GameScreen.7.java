import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Image logo;

    // Shared buffer for building text (reused to avoid String churn).
    public static final StringBuffer textBuffer = new StringBuffer();

    public static Image[] images = new Image[61];

    public static Sprite[] sprites = null;

    public static int charSpacing;

    public static int digitHeight;

    // Small plain system font.
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Line height: font baseline plus 2.
    public static int lineHeight = font.getBaselinePosition() + 2;

    public static int screenState;

    public static int nextState;

    public static int valueCap = 9999;

    public static boolean fireHeld;

    public static boolean gameOver;

    public static boolean downHeld2;

    public int margin = 5;

    public static int cameraX;

    public static int mapCols2;

    public static int cursor = 0;

    public static int lives;

    public static int armor;

    public static int countB;

    public static int costA;

    public static int costB;

    public static int[] enemyX = new int[200];

    public static int[] actorFrame = new int[200];

    // 16-segment bar pattern (1 = wide segment, 0 = narrow segment).
    public static int[] barPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public static int selectedIndex;

    public static int mode;

    public static int cellSize;

    public static int ammo;

    public static int panelY;

    public static int combo;

    public static int hudHeight;

    public static int overlayX;

    public static int hudY;

    public static int menuCursor;

    public static int menuCount;

    public static int attackLevel;

    public static int defenseLevel;

    public static int activeCount;

    public static int comboTimer;

    public static int attackBonus;

    public static int defenseBonus;

    public static int castleX;

    public static int bestTime;

    public static int damageNow;

    public static int damageNext;

    public static int kind;

    public static int effectSize;

    public static int effectTimer;

    public static int buyState;

    public static String currentLevelName;

    public static boolean capReachedA;

    public static boolean capReachedB;

    public static int maxIndex;

    public static Image cursorImage = null;

    public static Image backImage = null;

    public byte difficulty;

    public static int listX;

    public static int fadeAlpha;

    public static int listWidth;

    public static int listHeight;

    public static boolean closing2;

    public static int bossPhase;

    public static int cellY;

    public static int cellWidth;

    public static int cellHeight;

    public static boolean quitRequested;

    public static int minX;

    public static int minY;

    public static int maxX;

    public static int maxY;

    public static boolean listFocused;

    public static int anchorX;

    public static int anchorY;

    public static int scrollX;

    public static int scrollY;

    public static int budget;

    public static int comboCount2;

    public static int hits;

    public static int activeUnits;

    public static int animStep;

    public static int animTimer;

    public static int bottomMargin = 80;

    public static int closeIconWidth;

    public static boolean bottomBarDirty;

    public static int hudHeight3 = 14;

    public Vector items;

    public int linesPerPage;

    public int pageIndex;

    public int pageCount;

    public RichText host = null;

    private static void drawArrowRow(Graphics graphics, int x, int y, int width, int height) {
        boolean atBorder = (mode == 0 && cellSize - 1 >= 0) || mode == 1 || mode == 3;
        if (atBorder) {
            sprites[41].setFrame(0);
            sprites[41].setPosition(x, y + (height - 9) / 2);
            sprites[41].paint(graphics);
        }
        atBorder = (mode == 0 && cellSize + 1 <= maxIndex) || mode == 4 || (mode == 3 && actorFrame[selectedIndex] + 1 < 3);
        if (atBorder) {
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
            graphics.drawImage(images[46], x + 13 + 2, y + (height - 9) / 2, 20);
            if (actorFrame[selectedIndex] + 1 < 3) {
                graphics.drawImage(images[44], x + width - 13 - 7 - 2, y + (height - 9) / 2, 20);
            }
        }
        int width2 = font.stringWidth(currentLevelName);
        graphics.setColor(16777215);
        graphics.drawString(currentLevelName, x + (width - width2) / 2, y + (height - lineHeight) / 2, 20);
    }

    private void drawValueBox(Graphics graphics, int x, int y, int width, int height, String text, int color) {
        int boxWidth = width;
        int boxHeight = height;
        graphics.setColor(1651286);
        graphics.fillRect(x + 1, y, boxWidth - 2, boxHeight - 1);
        graphics.setColor(color);
        graphics.drawRect(x + 1, y, boxWidth - 2, boxHeight - 1);
        graphics.setColor(2574443);
        graphics.drawLine(x + 1, y + boxHeight, x + boxWidth - 1, y + boxHeight);
        drawTiledSprite(graphics, 49, 0, x, y, -1979, boxHeight, false);
        drawTiledSprite(graphics, 49, 1, x + boxWidth, y, -1979, boxHeight, false);
        graphics.setColor(16777215);
        textBuffer.setLength(0);
        textBuffer.append(text);
        int textWidth = textBuffer.length() * (charSpacing + 1);
        drawDigits(textBuffer.toString(), x + boxWidth - textWidth - 1, y + 1, graphics);
    }

    private void drawStatsPanel(Graphics graphics, int x, int y, int width) {
        int panelWidth = width;
        sprites[43].setFrame(0);
        sprites[43].setPosition((x + panelWidth) - 21 - 1, y);
        sprites[43].paint(graphics);
        sprites[43].setFrame(menuCount >= 1 ? 0 : 1);
        sprites[43].setPosition((x + panelWidth) - 14, y);
        sprites[43].paint(graphics);
        sprites[43].setFrame(menuCount >= 2 ? 0 : 1);
        sprites[43].setPosition((x + panelWidth) - 7 + 1, y);
        sprites[43].paint(graphics);
        graphics.setColor(0);
        graphics.drawLine(x, y + sprites[43].getHeight() / 2, (x + panelWidth) - 21 - 3, y + 2);
        int rowY = y + 4 + 1;
        if (kind == 4) {
            graphics.drawImage(images[45], (x + panelWidth) - menuCursor - 1, rowY, 24);
        } else {
            graphics.drawImage(images[47], (x + panelWidth) - menuCursor - 1, rowY, 24);
        }
        drawValueBox(graphics, (x + panelWidth) - menuCursor, rowY + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(attackLevel).append("").toString(), 0);
        drawValueBox(graphics, (x + panelWidth) - menuCursor, rowY + 13 + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(defenseLevel).append("").toString(), 0);
        drawValueBox(graphics, (x + panelWidth) - menuCursor, rowY + (13 * 2) + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(activeCount).append("").toString(), 0);
        int statValue = selectedIndex == -1979 ? cellSize : enemyX[selectedIndex];
        drawValueBox(graphics, (x + panelWidth) - menuCursor, rowY + (13 * 3) + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(comboTimer).append("").toString(), activeUnits < comboTimer && statValue != 0 && mode == 0 ? 16711680 : 0);
        int frameWidth = ((panelWidth - menuCursor) - 1 - 33) - 2;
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
        sprites[kind].setFrame(menuCount + (mode == 1 ? 1 : 0));
        sprites[kind].setPosition(x + (frameWidth - effectSize) / 2, rowY + (frameHeight - effectTimer) / 2);
        sprites[kind].paint(graphics);
        int subX = x + frameWidth + 2 + 9;
        int subY = rowY + 52 + 3;
        int subWidth = width - (frameWidth + 1 + 9 + 1);
        int subHeight = lineHeight + 2;
        drawValueBox(graphics, subX, subY, subWidth, subHeight, "", 0);
        if (buyState == 1 || buyState == 3) {
            sprites[57].setFrame(1);
        } else {
            sprites[57].setFrame(0);
        }
        sprites[57].setPosition(subX + ((subWidth / 2) - 17) / 2, subY + (subHeight - 7) / 2);
        sprites[57].paint(graphics);
        if (buyState == 2 || buyState == 3) {
            sprites[57].setFrame(3);
        } else {
            sprites[57].setFrame(2);
        }
        sprites[57].setPosition(subX + (subWidth / 2) + ((subWidth / 2) - 17) / 2, subY + (subHeight - 7) / 2);
        sprites[57].paint(graphics);
    }

    private void drawHintPanel(Graphics graphics) {
        sprites[43].setFrame(0);
        sprites[43].setPosition(1, 3);
        sprites[43].paint(graphics);
        sprites[43].setFrame(menuCount >= 0 ? 0 : 1);
        sprites[43].setPosition(9, 3);
        sprites[43].paint(graphics);
        sprites[43].setFrame(menuCount >= 1 ? 0 : 1);
        sprites[43].setPosition(17, 3);
        sprites[43].paint(graphics);
        drawValueBox(graphics, 0, 8 + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(attackBonus).append("").toString(), 0);
        drawValueBox(graphics, 0, 21 + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(defenseBonus).append("").toString(), 0);
        drawValueBox(graphics, 0, 34 + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(castleX).append("").toString(), 0);
        int statValue = selectedIndex == -1979 ? cellSize : enemyX[selectedIndex];
        drawValueBox(graphics, 0, 47 + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(bestTime).append("").toString(), activeUnits < bestTime - comboTimer && statValue != 0 ? 16711680 : 0);
    }

    private void drawSelectionRows(Graphics graphics, int x, int y, int width) {
        int offset = 0;
        if (!capReachedA) {
            if (cellSize == 0) {
                graphics.setColor(1651286);
                graphics.drawRect(x - 2, y - 2, width + 3, digitHeight + 5);
                graphics.setColor(2574443);
                graphics.fillRect(x - 1, y - 1, width + 2, digitHeight + 4);
            }
            offset = 15;
            graphics.drawImage(images[58], x, y, 20);
            drawValueBox(graphics, x + 33 + 2, y, menuCursor, digitHeight + 2, new StringBuffer().append(costB).append("$").toString(), 0);
            drawValueBox(graphics, x + 33 + 2 + menuCursor + 4, y, menuCursor, digitHeight + 2, new StringBuffer().append(countB).append("x").toString(), 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + ((menuCursor + 4) << 1), y);
            sprites[54].paint(graphics);
            sprites[54].setFrame(1);
            sprites[54].setPosition((x + 33 + 2 + ((menuCursor + 4) << 1) + 10) + 2, y);
            sprites[54].paint(graphics);
        }
        if (!capReachedB) {
            if (cellSize == 1) {
                graphics.setColor(1651286);
                graphics.drawRect(x - 2, (y + offset) - 2, width + 3, digitHeight + 5);
                graphics.setColor(2574443);
                graphics.fillRect(x - 1, (y + offset) - 1, width + 2, digitHeight + 4);
            }
            graphics.drawImage(images[56], x, y + offset, 20);
            drawValueBox(graphics, x + 33 + 2, y + offset, menuCursor, digitHeight + 2, new StringBuffer().append(costA).append("$").toString(), 0);
            drawValueBox(graphics, x + 33 + 2 + menuCursor + 4, y + offset, menuCursor, digitHeight + 2, new StringBuffer().append(armor).append("x").toString(), 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + ((menuCursor + 4) << 1), y + offset);
            sprites[54].paint(graphics);
            sprites[54].setFrame(1);
            sprites[54].setPosition(((x + 33 + 2 + ((menuCursor + 4) << 1)) + 10) + 2, y + offset);
            sprites[54].paint(graphics);
        }
    }

    private void drawRatingRow(Graphics graphics, int x, int y, int width) {
        graphics.drawImage(images[58], x, y, 20);
        drawValueBox(graphics, x + width - menuCursor - 2, y, menuCursor, digitHeight + 2, new StringBuffer().append(hits).append("").toString(), 0);
        int stepX = x;
        for (int i = 0; i < 16; i++) {
            if (barPattern[i] == 1) {
                sprites[52].setFrame((hits / 5) >= i ? 0 : 1);
                sprites[52].setPosition(stepX, y + 9 + 4);
                sprites[52].paint(graphics);
                stepX += 7;
            } else {
                sprites[50].setFrame((hits / 5) >= i ? 0 : 1);
                sprites[50].setPosition(stepX, y + 9 + 4);
                sprites[50].paint(graphics);
                stepX += 4;
            }
        }
        int lineY = (y + 9 + 4) + 8;
        graphics.setColor(0);
        graphics.drawLine(x, lineY, x + width, lineY);
        graphics.drawImage(images[48], x, lineY + 4, 20);
        drawValueBox(graphics, x + width - menuCursor - 2, lineY + 4 + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(sumValues(true)).append("").toString(), 0);
        drawValueBox(graphics, x + width - menuCursor - 2, (lineY + 4) + 13 + (13 - digitHeight - 2) / 2, menuCursor, digitHeight + 2, new StringBuffer().append(sumValues(false)).append("").toString(), 0);
        drawValueBox(graphics, x + width - menuCursor - 2, (lineY + 4) + (13 * 2) + (13 - digitHeight - 2) / 2 + 4, menuCursor, digitHeight + 2, new StringBuffer().append(activeUnits).append("").toString(), 0);
        graphics.setColor(0);
        graphics.drawLine(x + 36, ((lineY + 4) + (13 * 2)) + (13 - digitHeight - 2) / 2, x + width, ((lineY + 4) + (13 * 2)) + (13 - digitHeight - 2) / 2);
    }

    private void renderFrame() {
        Graphics graphics = cursorImage.getGraphics();
        graphics.setFont(font);
        switch (mode) {
            case 0:
            case 1:
            case 3:
            case 4:
                paintFrame(graphics);
                drawArrowRow(graphics, 12, 9, combo - 18, (lineHeight + 4));
                if (difficulty != 0) {
                    graphics.setColor(16711680);
                    host.drawPage(items, 0, 12 + 9, (hudHeight - lineHeight) / 2, (combo - 18) - (9 << 1), hudHeight / 2, graphics, 1, 0);
                } else {
                    drawStatsPanel(graphics, 12, 9 + lineHeight + 4, combo - 18);
                }
                return;
            case 2:
                paintFrame(graphics);
                drawSelectionRows(graphics, 12, 13, combo - 18);
                return;
            case 5:
                paintFrame(graphics);
                drawRatingRow(graphics, 12, 9, combo - 18);
                return;
        }
    }

    private void drawBuyPrompt(Graphics graphics) {
        switch (mode) {
            case 0:
                openListButton(graphics, readStringResource("22"), damageNow + "$", damageNow > budget);
                break;
            case 1:
                openListButton(graphics, readStringResource("21"), (damageNext - damageNow) + "$", (damageNext - damageNow) > budget);
                break;
            case 3:
                openListButton(graphics, readStringResource("18"), "", false);
                break;
            case 4:
                openListButton(graphics, readStringResource("19"), ((damageNow / 4) * 3) + "$", false);
                break;
        }
        graphics.drawImage(cursorImage, ammo, panelY, 20);
        graphics.drawImage(images[37], ammo, panelY + hudHeight - 5, 20);
        graphics.drawImage(images[39], ammo - 1, panelY - 1, 20);
    }

    private static void drawCoin(Graphics graphics) {
        graphics.drawImage(backImage, overlayX, panelY + hudY, 20);
    }

    private void drawTotalSummary(Graphics graphics) {
        openListButton(graphics, readStringResource("20"), (countB + armor) + "/" + lives, false);
        graphics.drawImage(cursorImage, ammo, panelY, 20);
        graphics.drawImage(images[37], ammo, panelY + hudHeight - 5, 20);
        graphics.drawImage(images[39], ammo - 1, panelY - 1, 20);
    }

    private static void drawPanelFrame(Graphics graphics) {
        graphics.drawImage(cursorImage, ammo, panelY, 20);
        graphics.drawImage(images[37], ammo, panelY + hudHeight - 5, 20);
        graphics.drawImage(images[39], ammo - 1, panelY - 1, 20);
    }

    private void drawPanel(Graphics graphics) {
        graphics.setClip(0, hudHeight3, 176, 206 - hudHeight3);
        switch (mode) {
            case 0:
            case 3:
            case 4:
                drawBuyPrompt(graphics);
                break;
            case 1:
                drawCoin(graphics);
                drawBuyPrompt(graphics);
                break;
            case 2:
                drawTotalSummary(graphics);
                break;
            case 5:
                drawPanelFrame(graphics);
                break;
        }
        graphics.setClip(0, hudHeight3, 176, 206 - 2 * hudHeight3);
    }

    private static void initLayout2() {
        listWidth = 157;
        listHeight = 117;
        cellWidth = 42;
        cellHeight = 117;
        minX = 36;
        maxX = listWidth - minX - 4;
        maxY = listHeight - 12 * 2;
        // Round the text area down to a whole number of lines.
        maxY = (maxY / (lineHeight + 1)) * (lineHeight + 1);
        minY = (listHeight - maxY) / 2;
    }

    private void openList(boolean reset, boolean two) {
        listFocused = two;
        items = null;
        System.gc();
        linesPerPage = maxY / (lineHeight + 1);
        RichText.reset();
        items = host.wrap(textBuffer.toString(), maxX);
        pageCount = (items.size() - 2) / linesPerPage + ((items.size() - 2) % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
        // -1979 marks the list box as not shown.
        listX = -1979;
        screenState = 25;
        bossPhase = -cellWidth;
        fadeAlpha = 206 - listHeight;
        cellY = 206 - cellHeight;
        closing2 = false;
        quitRequested = false;
    }

    private void requestClose() {
        closing2 = true;
        screenState = 25;
    }

    private void updateSlide() {
        if (screenState != 25) {
            return;
        }
        if (listX == -1979) {
            if (!quitRequested) {
                bossPhase += 30;
                if (bossPhase >= 0) {
                    bossPhase = 0;
                    listX = -listWidth;
                }
                repaint();
                serviceRepaints();
                return;
            }
            bossPhase -= 30;
            if (bossPhase <= -cellWidth) {
                bossPhase = -cellWidth;
                screenState = nextState;
            }
            bottomBarDirty = true;
        } else if (closing2) {
            listX -= 30;
            if (listX <= -listWidth) {
                listX = -1979;
                quitRequested = true;
            }
            bottomBarDirty = true;
        } else {
            listX += 30;
            if (listX >= bossPhase + cellWidth / 3) {
                listX = bossPhase + cellWidth / 3;
                screenState = 24;
            }
        }
        repaint();
        serviceRepaints();
    }

    private void handleInput2(int key) {
        if (screenState != 24) {
            return;
        }
        updateKeyFlags(key);
        if (gameOver) {
            if (pageIndex > 0) {
                pageIndex--;
            }
            resetAndRedraw();
        }
        if (downHeld2) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
            resetAndRedraw();
        }
        if (fireHeld) {
            requestClose();
            resetAndRedraw();
        }
    }

    private static void drawSlideTab(Graphics graphics) {
        graphics.drawImage(images[36], bossPhase, cellY, 20);
    }

    private static void drawListFrame(Graphics graphics) {
        graphics.setColor(4877712);
        graphics.fillRect(listX, fadeAlpha, listWidth, listHeight);
        graphics.setColor(0);
        graphics.drawLine(listX + 1, fadeAlpha, listX + listWidth - 1, fadeAlpha);
        graphics.drawLine(listX, fadeAlpha + 1, listX, fadeAlpha + listHeight - 1);
        graphics.drawLine(listX + listWidth, fadeAlpha + 1, listX + listWidth, fadeAlpha + listHeight - 1);
        graphics.drawLine(listX + 1, fadeAlpha + listHeight, listX + listWidth - 1, fadeAlpha + listHeight);
        graphics.setColor(11125211);
        graphics.drawLine(listX + 1, fadeAlpha + 2, listX + listWidth - 2, fadeAlpha + 2);
        graphics.drawLine(listX + 1, fadeAlpha + 4, listX + listWidth - 2, fadeAlpha + 4);
        graphics.drawLine(listX + 2, fadeAlpha + 1, listX + 2, fadeAlpha + listHeight - 2);
        graphics.drawLine(listX + 4, fadeAlpha + 1, listX + 4, fadeAlpha + listHeight - 2);
        graphics.drawLine(listX + 6, fadeAlpha + 1, listX + 6, fadeAlpha + listHeight - 2);
        graphics.drawLine(listX + listWidth - 2, fadeAlpha + 2, listX + listWidth - 2, fadeAlpha + listHeight - 2);
        graphics.drawLine(listX + 2, fadeAlpha + listHeight - 2, listX + listWidth - 2, fadeAlpha + listHeight - 2);
        graphics.drawImage(images[39], listX - 1, fadeAlpha - 1, 20);
        graphics.drawImage(images[38], listX + listWidth + 2, fadeAlpha - 1, 24);
    }

    private void drawListItems(Graphics graphics) {
        if (pageIndex > 0) {
            sprites[51].setFrame(1);
            sprites[51].setPosition(listX + listWidth / 2, fadeAlpha + 6);
            sprites[51].paint(graphics);
        }
        if (pageIndex < pageCount - 1) {
            sprites[51].setFrame(0);
            sprites[51].setPosition(listX + listWidth / 2, (fadeAlpha + listHeight - 4) - 6);
            sprites[51].paint(graphics);
        }
        int from = pageIndex * linesPerPage;
        graphics.setClip(0, 0, 176, 206);
        graphics.setColor(16777215);
        if (listFocused) {
            host.drawPage(items, from, listX + minX, fadeAlpha + listHeight / 3, maxX, maxY, graphics, 1, 1);
        } else {
            host.drawPage(items, from, listX + minX, fadeAlpha + minY, maxX, maxY, graphics, 0, 1);
        }
    }

    private void drawList(Graphics graphics) {
        graphics.setClip(0, hudHeight3, 176, 206 - hudHeight3);
        if (listX != -1979) {
            drawListFrame(graphics);
            drawListItems(graphics);
        }
        drawSlideTab(graphics);
        graphics.setClip(0, hudHeight3, 176, 206 - 2 * hudHeight3);
    }

    private static void resetState() {
        anchorX = bottomMargin;
        anchorY = bottomMargin;
        scrollX = 0;
        scrollY = 0;
        budget = 200;
        comboCount2 = 100;
        hits = 0;
        activeUnits = 0;
        animStep = 0;
        animTimer = 120;
        closeIconWidth = sprites[60].getWidth();
    }

}
