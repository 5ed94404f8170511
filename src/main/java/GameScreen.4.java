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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Image logo;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int frameCounter = 0;
    public int frameCounter2 = 0;
    public static int charSpacing;
    public static int digitHeight;
    public Hashtable stringCache = new Hashtable();
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getBaselinePosition() + 2;
    public static int screenState;
    public static int nextState;
    public static int frameCounter3;
    public static int frameDelay = 3000;
    public static int gameTick = 0;
    public static boolean paused = false;
    public static boolean cancelPressed;
    public static boolean cancelHeld;
    public static boolean downHeld;
    public static RecordStore recordStore2 = null;
    public Vector itemList = new Vector();
    public Vector messages = new Vector();
    public static final Random random = new Random();
    public static boolean soundEnabled;
    public static byte volume;
    private Player player = null;
    public static boolean musicEnabled;
    public GameScene currentScene = null;
    public int margin = 5;
    public int contentWidth = 176 - 2 * margin;
    public static int cameraX;
    public static int mapCols2;
    public static byte[][] levelMaps = (byte[][]) null;
    public static int[] effectYs = new int[50];
    public static int[] effectAges = new int[50];
    public static int cursor = 0;
    public static int lives;
    public static int armor;
    public static int maxArmor;
    public static int weaponLevel;
    public static int[] actorX = new int[200];
    public static int[] actorY = new int[200];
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
    public static int[] drawOrder = new int[200];
    public int animOffset;
    public static int anchorX;
    public static int anchorY;
    public static int scrollX;
    public static int scrollY;
    public static int bonus;
    public static int budget;
    public static int comboCount2;
    public static int bonusTimer;
    public static int activeUnits;
    public static int[] enemyX2 = new int[40];
    public static int[] enemyY = new int[40];
    public static byte[] enemyDrawOffsetX = new byte[40];
    public static byte[] enemyDrawOffsetY = new byte[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] enemyStunTimer = new byte[40];
    public static byte[] enemySpeed = new byte[40];
    public static int[] enemyPosX10 = new int[40];
    public static int[] enemyPosY10 = new int[40];
    public static byte[] enemyDirection = new byte[40];
    public static byte[] enemyPathType = new byte[40];
    public static byte[] enemyTargetIndex = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static int[] enemyHitFlash = new int[40];
    public static int bossY;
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
    public static int[] actorSlot = new int[30];
    public static int comboMultiplier;
    public static int level;
    public static int hudHeight3 = 14;
    public int pendingStage;

    private void writeState(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(comboMultiplier);
        dataOutputStream.writeInt(level);
        dataOutputStream.writeInt(frameCounter3);
        dataOutputStream.writeInt(anchorX);
        dataOutputStream.writeInt(anchorY);
        dataOutputStream.writeInt(scrollX);
        dataOutputStream.writeInt(scrollY);
        dataOutputStream.writeInt(bonus);
        dataOutputStream.writeInt(budget);
        dataOutputStream.writeInt(comboCount2);
        dataOutputStream.writeInt(bonusTimer);
        dataOutputStream.writeInt(bossCount);
        // -1979 marks an unused slot; only its marker is stored
        for (int i = 0; i < 40; i++) {
            dataOutputStream.writeInt(enemyX2[i]);
            if (enemyX2[i] == -1979) continue;
            dataOutputStream.writeInt(enemyY[i]);
            dataOutputStream.writeByte(enemyDrawOffsetX[i]);
            dataOutputStream.writeByte(enemyDrawOffsetY[i]);
            dataOutputStream.writeByte(enemyType[i]);
            dataOutputStream.writeByte(enemyStunTimer[i]);
            dataOutputStream.writeByte(enemySpeed[i]);
            dataOutputStream.writeByte(enemyDirection[i]);
            dataOutputStream.writeByte(enemyPathType[i]);
            dataOutputStream.writeByte(enemyTargetIndex[i]);
            dataOutputStream.writeInt(enemyHealth[i]);
            dataOutputStream.writeInt(enemyHitFlash[i]);
        }
        dataOutputStream.writeInt(bossY);
        for (int i = 0; i < 30; i++) {
            dataOutputStream.writeInt(actorType[i]);
            if (actorType[i] == -1979) continue;
            dataOutputStream.writeInt(actorStartX[i]);
            dataOutputStream.writeInt(actorStartY[i]);
            dataOutputStream.writeInt(actorTargetX[i]);
            dataOutputStream.writeInt(actorTargetY[i]);
            dataOutputStream.writeInt(actorTimer[i]);
            dataOutputStream.writeInt(actorCurX[i]);
            dataOutputStream.writeInt(actorCurY[i]);
            dataOutputStream.writeInt(actorSpeed[i]);
            dataOutputStream.writeInt(actorColor[i]);
            dataOutputStream.writeInt(actorSlot[i]);
        }
        for (int i = 0; i < 200; i++) {
            dataOutputStream.writeInt(actorX[i]);
            if (actorX[i] == -1979) continue;
            dataOutputStream.writeInt(actorY[i]);
            dataOutputStream.writeByte(enemyX[i]);
            dataOutputStream.writeByte(actorFrame[i]);
            dataOutputStream.writeInt(itemX[i]);
            dataOutputStream.writeByte(delay[i]);
            dataOutputStream.writeBoolean(bulletActive[i]);
        }
        for (int i = 0; i < cameraX; i++) {
            for (int j = 0; j < mapCols2; j++) {
                dataOutputStream.writeByte(levelMaps[i][j]);
            }
        }
        dataOutputStream.writeInt(lives);
        dataOutputStream.writeInt(pendingStage);
    }

    private void saveGame() {
        GameScreen.deleteSave();
        try {
            GameScreen.recordStore2 = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            this.writeState(dataOutputStream);
            GameScreen.recordStore2.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            GameScreen.recordStore2.closeRecordStore();
        } catch (Exception e) {
            GameScreen.deleteSave();
        }
        finally {
            if (GameScreen.recordStore2 != null) {
                try {
                    GameScreen.recordStore2.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {}
    }

    private void readState(DataInputStream dataInputStream) throws IOException {
        comboMultiplier = dataInputStream.readInt();
        this.resetGameState();
        level = dataInputStream.readInt();
        // saved as the current state, restored as the next one
        nextState = dataInputStream.readInt();
        anchorX = dataInputStream.readInt();
        anchorY = dataInputStream.readInt();
        scrollX = dataInputStream.readInt();
        scrollY = dataInputStream.readInt();
        bonus = dataInputStream.readInt();
        budget = dataInputStream.readInt();
        comboCount2 = dataInputStream.readInt();
        bonusTimer = dataInputStream.readInt();
        bossCount = dataInputStream.readInt();
        for (int i = 0; i < 40; i++) {
            enemyX2[i] = dataInputStream.readInt();
            if (enemyX2[i] == -1979) continue;
            enemyY[i] = dataInputStream.readInt();
            enemyDrawOffsetX[i] = dataInputStream.readByte();
            enemyDrawOffsetY[i] = dataInputStream.readByte();
            enemyType[i] = dataInputStream.readByte();
            enemyStunTimer[i] = dataInputStream.readByte();
            enemySpeed[i] = dataInputStream.readByte();
            enemyDirection[i] = dataInputStream.readByte();
            enemyPathType[i] = dataInputStream.readByte();
            enemyTargetIndex[i] = dataInputStream.readByte();
            enemyHealth[i] = dataInputStream.readInt();
            enemyHitFlash[i] = dataInputStream.readInt();
            enemyPosX10[i] = enemyX2[i] * 10;
            enemyPosY10[i] = enemyY[i] * 10;
            this.assignEnemySprite(i);
            this.measureEnemySprite(i);
        }
        bossY = dataInputStream.readInt();
        for (int i = 0; i < 30; i++) {
            actorType[i] = dataInputStream.readInt();
            if (actorType[i] == -1979) continue;
            actorStartX[i] = dataInputStream.readInt();
            actorStartY[i] = dataInputStream.readInt();
            actorTargetX[i] = dataInputStream.readInt();
            actorTargetY[i] = dataInputStream.readInt();
            actorTimer[i] = dataInputStream.readInt();
            actorCurX[i] = dataInputStream.readInt();
            actorCurY[i] = dataInputStream.readInt();
            actorSpeed[i] = dataInputStream.readInt();
            actorColor[i] = dataInputStream.readInt();
            actorSlot[i] = dataInputStream.readInt();
        }
        this.fillEmpty(drawOrder);
        for (int i = 0; i < 200; i++) {
            actorX[i] = dataInputStream.readInt();
            if (actorX[i] == -1979) continue;
            actorY[i] = dataInputStream.readInt();
            enemyX[i] = dataInputStream.readByte();
            actorFrame[i] = dataInputStream.readByte();
            itemX[i] = dataInputStream.readInt();
            delay[i] = dataInputStream.readByte();
            bulletActive[i] = dataInputStream.readBoolean();
            enemyType2[i] = GameScreen.getTowerRange(enemyX[i], actorFrame[i]);
            damage[i] = GameScreen.getTowerDamage(enemyX[i], actorFrame[i]);
            enemyTimer[i] = GameScreen.getTowerCost(enemyX[i], actorFrame[i]);
            itemY[i] = GameScreen.getTowerSpeed(enemyX[i]);
            itemType[i] = GameScreen.getBuildCost(enemyX[i], actorFrame[i]);
            itemValue[i] = GameScreen.getTowerSlot(enemyX[i]);
            this.assignTowerSprite(i);
            this.measureTowerSprite(i);
            drawOrder[i] = i;
            this.insertTowerSorted(drawOrder[i]);
        }
        for (int i = 0; i < cameraX; i++) {
            for (int j = 0; j < mapCols2; j++) {
                levelMaps[i][j] = dataInputStream.readByte();
            }
        }
        lives = dataInputStream.readInt();
        this.pendingStage = dataInputStream.readInt();
        activeUnits = GameScreen.netValue();
    }

    private void loadGame() {
        try {
            GameScreen.recordStore2 = RecordStore.openRecordStore("C", false);
            RecordEnumeration recordEnumeration = GameScreen.recordStore2.enumerateRecords(null, null, false);
            int recordId = recordEnumeration.nextRecordId();
            byte[] data = GameScreen.recordStore2.getRecord(recordId);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            this.readState(dataInputStream);
            GameScreen.recordStore2.closeRecordStore();
        } catch (Exception e) {}
        finally {
            if (GameScreen.recordStore2 != null) {
                try {
                    GameScreen.recordStore2.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean hasSavedGame() {
        boolean hasRecords = false;
        RecordEnumeration recordEnumeration = null;
        try {
            GameScreen.recordStore2 = RecordStore.openRecordStore("C", false);
            recordEnumeration = GameScreen.recordStore2.enumerateRecords(null, null, false);
            hasRecords = recordEnumeration.numRecords() > 0;
            GameScreen.recordStore2.closeRecordStore();
            GameScreen.recordStore2 = null;
            System.gc();
        } catch (Exception e) {
            hasRecords = false;
        }
        if (GameScreen.recordStore2 != null) {
            try {
                GameScreen.recordStore2.closeRecordStore();
            } catch (Exception e) {}
        }
        GameScreen.recordStore2 = null;
        System.gc();
        return hasRecords;
    }

    private void clearScores() {
        this.itemList.removeAllElements();
        this.messages.removeAllElements();
    }

    private void addScores() {
        this.clearScores();
        this.addScore("player", 1000);
        this.addScore("player", 5000);
        this.addScore("player", 10000);
        this.addScore("player", 15000);
        this.addScore("player", 20000);
        this.sortScores(this.messages, this.itemList);
    }

    private void addScore(String name, int value) {
        this.itemList.addElement(name);
        this.messages.addElement(new Integer(value));
    }

    private static void swapScores(Vector vector, Vector vector2, int source, int dest) {
        Integer tempInt = (Integer) vector.elementAt(source);
        Integer tempInt2 = (Integer) vector.elementAt(dest);
        String tempStr = (String) vector2.elementAt(source);
        String tempStr2 = (String) vector2.elementAt(dest);
        Integer moveInt = new Integer(tempInt.intValue());
        String moveStr = new String(tempStr);
        vector.setElementAt(tempInt2, source);
        vector2.setElementAt(tempStr2, source);
        vector.setElementAt(moveInt, dest);
        vector2.setElementAt(moveStr, dest);
        System.gc();
    }

    private void sortScores(Vector vector, Vector vector2) {
        for (int i = 0; i < vector.size() - 1; ++i) {
            for (int j = i + 1; j < vector.size(); ++j) {
                Integer tempInt = (Integer) vector.elementAt(i);
                Integer tempInt2 = (Integer) vector.elementAt(j);
                if (tempInt2.intValue() > tempInt.intValue()) {
                    GameScreen.swapScores(vector, vector2, i, j);
                }
            }
        }
        if (vector.size() > 5) {
            do {
                vector.removeElementAt(5);
                vector2.removeElementAt(5);
            } while (vector.size() > 5);
        }
    }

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
                        this.addScore(dataInputStream.readUTF(), dataInputStream.readInt());
                        byteArrayInputStream = null;
                        dataInputStream = null;
                    } while (recordEnumeration.hasNextElement());
                    System.gc();
                    this.sortScores(this.messages, this.itemList);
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

    private static boolean hitTestTile(int x, int y2, int width, int height) {
        if (x > GameScreen.scrollX + 176) {
            return false;
        }

        if (x + width < GameScreen.scrollX) {
            return false;
        }

        if (y2 > GameScreen.scrollY + 206 - GameScreen.hudHeight3) {
            return false;
        }

        if (y2 + height < GameScreen.scrollY) {
            return false;
        }

        return true;
    }

    private static int randomInt(int range) {
        return GameScreen.random.nextInt() % range;
    }

    private static int randomPositive(int range) {
        return Math.abs(GameScreen.random.nextInt() % range);
    }

    private void playMusic(String path, int count) {
        if (!soundEnabled) {
            return;
        }
        stopMusic();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.prefetch();
            setVolume(volume);
            player.setLoopCount(count);// 循环次数
            player.start();
        } catch (Exception e) {
        }
    }

    private void setVolume(int volume) {
        if (player != null) {
            // 0~100
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        }
    }

    private boolean isMusicPlaying() {
        if (player == null)
            return false;
        if ((player.getState() & Player.STARTED) == Player.STARTED)
            return true;
        return false;
    }

    private static void vibrate2(int duration) {
        if (musicEnabled) {
            try {
                Display.getDisplay(GameMidlet.instance).vibrate(duration);
            } catch (Exception exception) {
            }
        }
    }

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

    private void initMenu() {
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
        currentScene.setHeaderOffset(margin + 7);
        currentScene.setBodyOffset(currentScene.headerOffset + fontHeight + 3 + 1);
        currentScene.setItemOffset(margin + 7);
        currentScene.setItemStep(currentScene.itemOffset + getMargin() + getMargin() + GameScreen.font.getHeight() + 2);
        currentScene.selectedIndex = 0;
        currentScene.scrollOffset = 0;
        currentScene.infoX = margin + 10;
        currentScene.infoY = 206 - listHeight + 3 * GameScreen.font.getHeight() + fontHeight + 3;
        currentScene.infoWidth = contentWidth - 10 - 10;
        currentScene.infoColor = 16419586;
    }

    public final void paintScreen(Graphics graphics) {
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

    public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xfa8b02);
        graphics.fillRect(x + 2, y + 2, width - 2 - 1, height - 2 - 1);
        graphics.setColor(0x000000);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0x000000);

    }

    public final void drawSelectedLabel(Graphics graphics, String key) {
        GameScreen.this.drawSidePanel(graphics, key, true);
    }

    public final void drawLabel(Graphics graphics, String key) {
        GameScreen.this.drawSidePanel(graphics, key, false);
    }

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

    public final int getMargin() {
        return 3;
    }

    public final int getSpacing() {
        return 3;
    }

    public final int getGap() {
        return 3;
    }
}
