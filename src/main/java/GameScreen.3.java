import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    public static Image logo;

    public static final StringBuffer textBuffer = new StringBuffer();

    public static final StringBuffer messageBuffer = new StringBuffer();

    public static Image[] images = new Image[61];

    public static Sprite[] sprites = null;

    public static int charSpacing;

    public static int digitHeight;

    public static Font font = Font.getFont(0, 0, 8);

    public static int lineHeight = font.getBaselinePosition() + 2;

    public static int screenState;

    public static int nextState;

    public static int previousState;

    public static int timeLimit = 3000;

    public static int maxScore = 9999;

    public static int elapsedTicks = 0;

    public static int tickCounter = 0;

    public int offsetX = 0;

    public int cameraY = 0;

    public int menuWidth = 170;

    public static RecordStore recordStore = null;

    public static boolean soundEnabled;

    public static byte volume;

    public static boolean musicEnabled;

    public int scrollStep = 5;

    public LayerManager layerManager;

    public static int mapWidth;

    public static int mapHeight;

    public static int tileWidth;

    public static int tileHeight;

    public static int viewX;

    public static int viewY;

    public static int targetX;

    public static int targetY;

    public static int scrollX;

    public static int scrollY;

    public static int bonus;

    public static int budget;

    public static int comboCount;

    public static int activeUnits;

    public static int comboMultiplier;

    public static int level;

    public static int maxItem = 0;

    public static boolean hudDirty;

    public static boolean bottomBarDirty;

    public static int hudHeight = 14;

    public Vector items;

    public int linesPerPage;

    public int pageIndex;

    public int pageCount;

    public RichText host = null;

    public static int actionType;

    public static int actionIndex;

    private Vector cachedButtons = null;

    public static int bottomMargin;

    private void paintItemPage(Graphics g) {
        int idx    = pageIndex * linesPerPage;
        int total  = items.size();
        int lh     = lineHeight + 1;
        int listH  = linesPerPage * lh;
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
        g.drawImage(images[39],   9, 4, 20);
        g.drawImage(images[38], 168, 4, 24);
        drawClippedText(g, readStringResource("40"), 9, 10, 156);
        g.setColor(0);
        g.drawLine(17, 11 + lh, 163, 11 + lh);
        int ty = 4 + (lh + 4);
        g.setClip(0, 0, 176, 206);
        g.setColor(0xFFFFFF);
        host.drawPage(items, idx, 20, ty + 5, 146, panelH - lh - 7, g, 0, 1);
        drawHeader(g);
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawSidePanel(g, textBuffer.toString(), false);
        }
    }

    private void paintOptions(Graphics g) {
        int lh       = lineHeight + 2;
        drawHeader(g);
        drawSidePanel(g, readStringResource("50"), false);
        g.setClip(offsetX - 1, 0, 176 - offsetX + 2, 206);
        int panH = lh + 4 + 2 + 3 * lh;
        int panY = (206 - panH) / 2;
        int panW = 176 - cameraY;
        g.setColor(0x4A6D90);
        g.fillRect(offsetX, panY, panW, panH);
        g.setColor(0);
        g.drawLine(offsetX + 1, panY, offsetX + panW - 1, panY);
        g.drawLine(offsetX, panY + 1, offsetX, panY + panH - 1);
        g.drawLine(offsetX + panW, panY + 1, offsetX + panW, panY + panH - 1);
        g.drawLine(offsetX + 1, panY + panH, offsetX + panW - 1, panY + panH);
        g.setColor(0xA9C1DB);
        g.drawLine(offsetX + 1, panY + 2, offsetX + panW - 2, panY + 2);
        g.drawLine(offsetX + 1, panY + 4, offsetX + panW - 2, panY + 4);
        g.drawLine(offsetX + 2, panY + 1, offsetX + 2, panY + panH - 2);
        g.drawLine(offsetX + 4, panY + 1, offsetX + 4, panY + panH - 2);
        g.drawLine(offsetX + 6, panY + 1, offsetX + 6, panY + panH - 2);
        g.drawLine(offsetX + panW - 2, panY + 2, offsetX + panW - 2, panY + panH - 2);
        g.drawLine(offsetX + 2, panY + panH - 2, offsetX + panW - 2, panY + panH - 2);
        g.drawImage(images[39], offsetX - 1, panY - 1, 20);
        g.drawImage(images[38], offsetX + panW + 2, panY - 1, 24);
        drawTextRow(g, readStringResource("39"), panY + 4);
        int rowY = panY + 4 + lh + 1;
        g.setColor(0xF000);
        getWidth();
        getWidth();
        int highlightY = rowY + actionIndex * lh - 1;
        g.setColor(0);
        drawTwoColumnRow(g, readStringResource("45"),
            musicEnabled ? readStringResource("52") : readStringResource("53"),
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

    private void paintTitleBar(Graphics g) {
        g.setClip(0, 0, 176, 206);
        int y = 206 - 25 - bottomMargin;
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
        g.drawLine(23, 206 - bottomMargin - 1, 153, 206 - bottomMargin - 1);
        g.drawLine(23, 206 - bottomMargin - 2, 153, 206 - bottomMargin - 2);
        g.setColor(0xA9C1DB);
        g.drawLine(23, y + 3, 153, y + 3);
        g.drawLine(23, 206 - bottomMargin - 4, 153, 206 - bottomMargin - 4);
        int midY = y + (25 - lineHeight) / 2;
        g.setColor(0x27486B);
        g.fillRect(38, midY - 1, 176 - 76, lineHeight + 1);
        g.setColor(0x193256);
        g.drawLine(38, midY - 1, 137, midY - 1);
        g.drawLine(38, midY + lineHeight, 137, midY + lineHeight);
        g.setClip(38, y, 176 - 76, 25);
        g.setColor(0xFFFFFF);
        drawCenteredString(cachedButtons.elementAt(actionType).toString(), midY, g);
        g.setClip(0, 0, 176, 206);
        sprites[41].setFrame(0);
        sprites[41].setPosition(25, 8 + y);
        sprites[41].paint(g);
        sprites[41].setFrame(1);
        sprites[41].setPosition(138, 8 + y);
        sprites[41].paint(g);
    }

    private void paintMenu(Graphics g) {
        int lh       = lineHeight + 3;
        int panelH   = lh * (maxItem + 2) - 1 + 4 + 2;
        drawHeader(g);
        g.setClip(offsetX - 1, 0, 176 - offsetX + 2, 206);
        int panelY   = (206 - panelH) / 2;
        int panelW   = 176 - cameraY;
        g.setColor(0x4A6D90);
        g.fillRect(offsetX, panelY, panelW, panelH);
        g.setColor(0);
        g.drawLine(offsetX + 1, panelY, offsetX + panelW - 1, panelY);
        g.drawLine(offsetX, panelY + 1, offsetX, panelY + panelH - 1);
        g.drawLine(offsetX + panelW, panelY + 1,
            offsetX + panelW, panelY + panelH - 1);
        g.drawLine(offsetX + 1, panelY + panelH, offsetX + panelW - 1, panelY + panelH);
        g.setColor(0xA9C1DB);
        g.drawLine(offsetX + 1, panelY + 2, offsetX + panelW - 2, panelY + 2);
        g.drawLine(offsetX + 1, panelY + 4, offsetX + panelW - 2, panelY + 4);
        g.drawLine(offsetX + 2, panelY + 1, offsetX + 2, panelY + panelH - 2);
        g.drawLine(offsetX + 4, panelY + 1, offsetX + 4, panelY + panelH - 2);
        g.drawLine(offsetX + 6, panelY + 1, offsetX + 6, panelY + panelH - 2);
        g.drawLine(offsetX + panelW - 2, panelY + 2,
            offsetX + panelW - 2, panelY + panelH - 2);
        g.drawLine(offsetX + 2, panelY + panelH - 2,
            offsetX + panelW - 2, panelY + panelH - 2);
        g.drawImage(images[39], offsetX - 1, panelY - 1, 20);
        g.drawImage(images[38], offsetX + panelW + 2, panelY - 1, 24);
        drawTextRow(g, readStringResource("11"), panelY + 4);
        int rowY  = panelY + 4 + lh + 1;
        int y     = rowY;
        for (int i = 0; i <= maxItem; i++) {
            switch (i) {
                case 3: drawMenuRow(g, readStringResource("5"),  y, i == comboMultiplier); break;
                case 2: drawMenuRow(g, readStringResource("6"),  y, i == comboMultiplier); break;
                case 1: drawMenuRow(g, readStringResource("7"),  y, i == comboMultiplier); break;
                case 0: drawMenuRow(g, readStringResource("8"),  y, i == comboMultiplier); break;
            }
            y += lh;
        }
    }

    private void paintState(Graphics g) {
        switch (screenState) {
            case 6:
                paintGame(g);
                break;
            case 4:
                if (nextState == 19 || nextState == 18) { paintGame(g); return; }
                break;
            case 22:
                drawPanel(g);
                break;
            case 21:
            case 23:
                paintGame(g);
                drawPanel(g);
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
        g.drawImage(images[31], x + w, y, 20);
    }

    private void drawLevelLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(level + 1);
        int n = messageBuffer.length();
        int fx = 0;
        drawFramedBox(g, fx, 20, y, w, 10);
        int tx = 20 + (w - n * (charSpacing + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void drawScoreLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(comboCount);
        int digits = messageBuffer.length();
        int base = (176 - w + 15) / 2;
        drawFramedBox(g, 1, base, y, w, 10);
        int tx = base + (w - digits * (charSpacing + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void drawEnergyLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(budget);
        int n = messageBuffer.length();
        int fx = 171 - w;
        drawFramedBox(g, 2, fx, y, w, 10);
        int tx = fx + (w - n * (charSpacing + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void drawRankLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(activeUnits);
        int n = messageBuffer.length();
        int fx = 97 - w;
        if (fx > (176 - w + 15) / 2)
            fx = (176 - w + 15) / 2;
        drawFramedBox(g, 3, fx, y, w, 10);
        int tx = fx + (w - n * (charSpacing + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void drawBonusLabel(Graphics g, int y, int w) {
        messageBuffer.setLength(0);
        messageBuffer.append(bonus);
        int n = messageBuffer.length();
        int fx = 171 - w;
        drawFramedBox(g, 4, fx, y, w, 10);
        int tx = fx + (w - n * (charSpacing + 1)) / 2;
        drawDigits(messageBuffer.toString(), tx, y + (10 - digitHeight) / 2, g);
    }

    private void paintGame(Graphics g) {
        g.setClip(0, hudHeight, 176, 206 - 2 * hudHeight);
        layerManager.paint(g, -scrollX, -scrollY + hudHeight);
        g.setClip(0, hudHeight, 176, 206 - 2 * hudHeight);
        paintEnemies(g);
        paintSprites(g);
        paintEnemyHealthBars(g);
        paintActors(g);
        paintEffects(g);
        // top and bottom bars are only redrawn when flagged
        if (hudDirty) {
            g.setClip(0, 0, 176, hudHeight);
            g.setColor(0x4A6D90);
            g.fillRect(0, 0, 176, hudHeight);
            g.setColor(0xA9C1DB);
            g.drawLine(0, hudHeight - 3, 176, hudHeight - 3);
            g.setColor(0);
            g.drawLine(0, hudHeight - 1, 176, hudHeight - 1);
            g.setClip(0, 0, 176, hudHeight);
            drawLevelLabel(g, 1, 22);
            drawScoreLabel(g, 1, 22);
            drawEnergyLabel(g, 1, 22);
            hudDirty = false;
        }
        if (bottomBarDirty) {
            g.setClip(0, 206 - hudHeight, 176, hudHeight);
            g.setColor(0x4A6D90);
            g.fillRect(0, 206 - hudHeight, 176, hudHeight);
            g.setColor(0xA9C1DB);
            g.drawLine(0, 206 - hudHeight + 2, 176, 206 - hudHeight + 2);
            g.setColor(0);
            g.drawLine(0, 206 - hudHeight, 176, 206 - hudHeight);
            g.setClip(0, 206 - hudHeight, 176, hudHeight);
            drawRankLabel(g, 206 - hudHeight + 3, 22);
            drawBonusLabel(g, 206 - hudHeight + 3, 44);
            bottomBarDirty = false;
        }
        paintCursor(g);
        paintParticles(g);
        paintArcs(g);
    }

    private void paintMessage(Graphics g) {
        g.setColor(0);
        drawDialog(g, readStringResource("59"));
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        paintState(g);
        paintOverlay(g);
        paintBackground(g);
    }

    private static void setDefaults() {
        soundEnabled = true;
        volume = 50;
        musicEnabled = true;
    }

    private static void createDefaultRecord() {
        try {
            recordStore = RecordStore.openRecordStore("A", true);
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(soundEnabled);
                dos.writeByte(volume);
                dos.writeBoolean(musicEnabled);
                dos.writeInt(maxItem);
                recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) { /* ignore */ }
    }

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
            musicEnabled = dis.readBoolean();
            maxItem = dis.readInt();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }
        if (!loaded) {
            setDefaults();
            createDefaultRecord();
        }
    }

    private static void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundEnabled);
            dos.writeByte(volume);
            dos.writeBoolean(musicEnabled);
            dos.writeInt(maxItem);
            recordStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception e) { /* ignore */ }
    }

}
