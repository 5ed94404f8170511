import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Image logo;
    public static final StringBuffer textBuffer = new StringBuffer(); // General-purpose reusable StringBuffer

    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;

    public int frameCounter = 0;
    public int frameCounter2 = 0;

    public static int stateTimer;
    public static int stateTimerLimit;

    public Hashtable stringCache = new Hashtable();

    public static int lineHeight = GameScreen.font.getBaselinePosition() + 2;

    public static int screenState;        // Current screen/state
    public static int nextState;          // State to transition to next
    public static int frameCounter3;
    public static int frameDelay = 3000;

    public static int gameAction = 9999;
    public static int gameTick = 0;       // Bitmask of held keys
    public static boolean paused = false;
    public static int bonus2 = 0;

    public static boolean cancelPressed, cancelHeld, fireHeld, leftKeyPressed;
    public static boolean downHeld, gameOver, downHeld2;

    public int offsetX = 0;
    public int cameraY = 0;
    public int maxHeight = 170;

    public static boolean soundEnabled;
    public static byte volume;
    public static boolean musicEnabled;

    public int margin = 5;
    public int contentWidth = 176 - 2 * margin;
    public int animOffset;

    public static int gameDepth;
    public static int fadeAlpha;

    public static boolean lastLoadOk;
    public static int comboMultiplier;
    public static int maxItem = 0;
    public static boolean bottomBarDirty;
    public static int hudHeight3 = 14;

    public int pageIndex;        // current page index
    public int pageCount;        // total number of pages

    public static int actionType;
    public static int actionIndex;

    private Vector cachedStrings = null;
    private Vector cachedButtons = null;

    public static int bottomMargin2;

    private void updateState() {
        if (actionType == 0) {
            bottomBarDirty = true;
            screenState = frameCounter3;
            if (screenState == 19) {
                screenState = 6;
            }
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (actionType == 1) {
            nextState = 6;
            resetGameState();
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (actionType == 2) {
            nextState = 19;
            screenState = 4;
            repaint();
            Display.getDisplay(GameMidlet.instance).callSerially(this);
        }
        if (actionType == 3) {
            saveGame();
            stopMusic();
            finishLoading();
            actionType = lastLoadOk ? 0 : 1;
        }
    }

    private void handleKeyInput(int keyCode) {
        // Update movement/action keys
        updateKeyFlags(keyCode);

        switch (screenState) {
            case 3:
                if (leftKeyPressed) {
                    if (actionType > (lastLoadOk ? 0 : 1)) {
                        actionType--;
                    } else {
                        actionType = cachedStrings.size() - 1;
                    }
                    resetAndRedraw();
                    return;
                }
                if (downHeld) {
                    actionType = actionType < cachedStrings.size() - 1 ? actionType + 1 : lastLoadOk ? 0 : 1;
                    resetAndRedraw();
                    return;
                }
                if (fireHeld) {
                    handleAction();
                    if (screenState != 0) {
                        resetAndRedraw();
                        return;
                    }
                }
                break;
            case 9:
                if (downHeld2) {
                    if (comboMultiplier < maxItem) {
                        comboMultiplier++;
                    } else {
                        comboMultiplier = 0;
                    }
                    resetAndRedraw();
                    return;
                }
                if (gameOver) {
                    if (comboMultiplier > 0) {
                        comboMultiplier--;
                    } else {
                        comboMultiplier = maxItem;
                    }
                    resetAndRedraw();
                    return;
                }
                if (fireHeld) {
                    actionType = 1;
                    handleAction();
                    resetAndRedraw();
                    return;
                }
                if (cancelPressed) {
                    nextState = 3;
                    screenState = 4;
                    resetAndRedraw();
                    return;
                }
                break;
            case 10:
            case 19:
                if (gameOver) {
                    if (actionIndex > 0) {
                        actionIndex--;
                    } else {
                        actionIndex = 2;
                    }
                    resetAndRedraw();
                }
                if (downHeld2) {
                    if (actionIndex < 2) {
                        actionIndex++;
                    } else {
                        actionIndex = 0;
                    }
                    resetAndRedraw();
                }
                if (downHeld) {
                    if (actionIndex == 1) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playTitleMusic();
                        }
                    }
                    if (actionIndex == 2) {
                        if (volume < 100) volume += 5;
                        setVolume(volume);
                    }
                    if (actionIndex == 0) {
                        musicEnabled = !musicEnabled;
                        if (musicEnabled) {
                            vibrate2(200);
                        }
                    }
                    resetAndRedraw();
                }
                if (leftKeyPressed) {
                    if (actionIndex == 1) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopMusic();
                        } else if (screenState == 10) {
                            playTitleMusic();
                        }
                    }
                    if (actionIndex == 2) {
                        if (volume > 0) volume -= 5;
                        setVolume(volume);
                    }
                    if (actionIndex == 0) {
                        musicEnabled = !musicEnabled;
                    }
                    resetAndRedraw();
                }
                if (fireHeld) {
                    if (actionIndex == 0) {
                        musicEnabled = !musicEnabled;
                        if (musicEnabled) {
                            vibrate2(200);
                        }
                    }
                    if (actionIndex == 1) {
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
                if (cancelPressed) {
                    stopMusic();
                    pauseGame();
                    if (screenState == 10) {
                        actionType = 3;
                        finishLoading();
                    }
                    if (screenState == 19) {
                        closeInGameOptions();
                    }
                    resetAndRedraw();
                }
                if (cancelHeld) {
                    saveSettings();
                    if (screenState == 10) {
                        actionType = 3;
                        finishLoading();
                    }
                    if (screenState == 19) {
                        closeInGameOptions();
                    }
                }
                break;
            case 13:
                if (downHeld2) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        resetAndRedraw();
                        return;
                    }
                    break;
                }
                if (gameOver) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        resetAndRedraw();
                        return;
                    }
                    break;
                }
                if (!fireHeld && !cancelPressed) {
                    break;
                }
                actionType = 2;
                finishLoading();
                resetAndRedraw();
                return;
            case 18:
                if (leftKeyPressed) {
                    actionType = actionType > 0 ? actionType - 1 : cachedButtons.size() - 1;
                    resetAndRedraw();
                }
                if (downHeld) {
                    actionType = actionType < cachedButtons.size() - 1 ? actionType + 1 : 0;
                    resetAndRedraw();
                }
                if (fireHeld) {
                    updateState();
                    resetAndRedraw();
                    return;
                }
                break;

            default:
                break;
        }
    }

    // === Key Released Handler ===
    public final void keyReleased(int keyCode) {
        gameAction = 9999;

        // Soft keys have no game action
        if (Math.abs(keyCode) != Math.abs(-6) &&
                Math.abs(keyCode) != Math.abs(-7)) {
            gameAction = super.getGameAction(keyCode);
        }

        // Clear the released key's bits
        if (keyCode == 57) gameTick = gameTick & -97;
        else if (keyCode == 51) gameTick = gameTick & -35;
        else if (keyCode == 55) gameTick = gameTick & -69;
        else if (keyCode == 49) gameTick = gameTick & -7;
        else if (keyCode == 56 || gameAction == 6) gameTick = gameTick & -65;
        else if (keyCode == 50 || gameAction == 1) gameTick = gameTick & -3;
        else if (keyCode == 52 || gameAction == 2) gameTick = gameTick & -5;
        else if ((keyCode == 54 || gameAction == 5)) gameTick = gameTick & -33;
        else if ((keyCode == 53 || gameAction == 8)) gameTick = gameTick & -257;

        paused = false;

        handleSoundPrompt(keyCode);
        handleKeyReleased(keyCode);
    }

    private static void drawJitteredLine(Graphics g, int factor, int x1, int y1, int x2, int y2,
                                         int bgColor, int outlineColor) {
        int diffX = x2 - x1;
        int diffY = y2 - y1;

        int steps = Math.abs(diffX) > Math.abs(diffY) ? Math.abs(diffX) : Math.abs(diffY);

        int nSpace = randomPositive(factor);

        int x = x1 << 8;
        int y = y1 << 8;

        // 8.8 fixed-point step per iteration
        int posX2 = (diffX << 8 << 8) / (steps << 8);
        int posY2 = (diffY << 8 << 8) / (steps << 8);

        for (int i = 1; i <= steps; i++) {
            x += posX2;
            y += posY2;

            if (nSpace > 0) {
                nSpace--;
                continue;
            }

            nSpace = randomPositive(factor);

            int rx = (x >> 8) + randomInt(4);
            int ry = (y >> 8) + randomInt(4);

            g.setColor(randomPositive(2) == 0 ? bgColor : outlineColor);
            g.drawLine(x1, y1, rx, ry);

            x1 = rx;
            y1 = ry;
        }
    }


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


    private void paintBackground(Graphics g) {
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
                if (this.frameCounter > 0 && this.frameCounter2 < this.frameCounter - 1) {
                    g.setColor(0);
                    g.drawLine(19, 183, 157, 183);
                    g.drawLine(19, 192, 157, 192);
                    g.drawLine(18, 184, 18, 192);
                    g.drawLine(157, 184, 157, 192);
                    g.setColor(7838123);
                    g.fillRect(19, 184, 138, 8);

                    int progressWidth = (this.frameCounter2 << 8 << 8) / (this.frameCounter - 1 << 8) * 33792 >> 8 >> 8;

                    g.setColor(16429315);
                    g.fillRect(22, 185, progressWidth, 6);
                    g.setColor(16711679);
                    g.fillRect(22, 186, progressWidth, 2);
                    g.setColor(1301);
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

    private void paintScreen2(Graphics g) {
        switch (screenState) {
            case 3:
                clearScreen(g);
                drawItemPicker(g);
                return;

            case 4:
                switch (nextState) {
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        clearScreen(g);
                        drawItemPicker(g);
                        return;
                    case 18:
                    case 19:
                        paintTitleBar(g);
                        return;
                }
                break;
            case 9:
                clearScreen(g);
                paintMenu(g);
                return;

            case 10:
                clearScreen(g);
                paintOptions(g);
                return;

            case 13:
                clearScreen(g);
                paintItemPage(g);
                return;

            case 18:
                paintTitleBar(g);
                return;

            case 19:
                paintOptions(g);
                return;

            default:
                return;
        }
    }


    private void drawSidePanel(Graphics g, String title, boolean leftSide) {
        int panelHeight = lineHeight + 2; // tabHeight
        int panelWidth = 70;              // tabWidth
        int panelX = leftSide ? 0 : 106;
        int spriteSize = 14;

        int panelY = 206 - panelHeight - 4;

        // Reset clip to full screen
        g.setClip(0, 0, 176, 206);

        // Fill panel background
        g.setColor(0x4A6D90);
        g.fillRect(panelX, panelY, panelWidth, panelHeight + 4);

        // === Draw title text ===
        g.setClip(panelX, panelY, panelWidth, panelHeight + 4);
        g.setColor(0xFFFFFF);
        drawCenteredString(title.toLowerCase(), 206 - panelHeight + 1, g);
        // === Reset clip for panel borders ===
        g.setClip(0, 0, 176, 206);

        // Lines
        g.setColor(0x000000);
        g.drawLine(panelX, panelY, panelX + panelWidth - 1, panelY); // top line
        g.drawLine(panelX, panelY + 1, panelX + panelWidth - 1, panelY + 1);
        g.setColor(0xFFFFFF);
        g.drawLine(panelX, panelY + 3, panelX + panelWidth - 1, panelY + 3);

        // === Side effect depending on line height ===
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


    private void drawHeader(Graphics g) {
        drawSidePanel(g, readStringResource("51"), true);
    }

    private void drawDialog(Graphics g, String text) {
        int vCenter = (206 - lineHeight + hudHeight3) / 2;

        int dialogHeight = lineHeight + 8;
        if (dialogHeight < 19) dialogHeight = 19; // ensure min height
        int dialogWidth = 176 - cameraY;

        // Adjust y so dialog stays centered around the text
        int dialogX = offsetX;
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

    private void clearScreen(Graphics g) {
        this.offsetX = 22;
        this.cameraY = this.offsetX * 2;

        g.setClip(0, 0, 176, 206);
        g.setColor(0);

        g.fillRect(0, 0, 176, 206);
        if (logo != null) {
            g.drawImage(logo, 88, 103, 3);
        }
    }

    private void drawClippedText(Graphics g, String text, int y, int clipX, int clipWidth) {
        g.setClip(clipX, 0, clipWidth, 206);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        g.setColor(0xFFFFFF);
        drawCenteredString(textBuffer.toString(), y + 1, g);
    }

    private void drawTextRow(Graphics g, String text, int y) {
        drawClippedText(g, text, y, this.offsetX, 176 - this.cameraY);
    }

    private void drawMenuRow(Graphics g, String text, int y, boolean selected) {
        int x = this.offsetX + 7;
        int w = 176 - this.cameraY - 9;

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

    private void drawTwoColumnRow(Graphics g, String left, String right, int y, boolean selected) {
        int x = this.offsetX + 7;
        int w = 176 - this.cameraY - 9;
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
        g.setClip(this.offsetX, 0, 176 - this.cameraY, 206);
        drawRightString(right.toLowerCase(), y, g);
        g.setColor(0);
    }



    private void drawItemPicker(Graphics g) {
        int pickerY = 181 - bottomMargin2;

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
        g.drawLine(23, 206 - bottomMargin2 - 1, 153, 206 - bottomMargin2 - 1); // bottom
        g.drawLine(23, 206 - bottomMargin2 - 2, 153, 206 - bottomMargin2 - 2);

        // Inner lines
        g.setColor(0xA9C1DB);
        g.drawLine(23, pickerY + 3, 153, pickerY + 3);
        g.drawLine(23, 206 - bottomMargin2 - 4, 153, 206 - bottomMargin2 - 4);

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

        drawCenteredString(cachedStrings.elementAt(actionType).toString(), nameY, g);

        // Reset clip
        g.setClip(0, 0, 176, 206);

        sprites[41].setFrame(0);
        sprites[41].setPosition(25, pickerY + 8);
        sprites[41].paint(g);

        sprites[41].setFrame(1);
        sprites[41].setPosition(138, pickerY + 8);
        sprites[41].paint(g);
    }
}
