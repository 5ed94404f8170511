import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// GameScene: the high-score screen.
// Shows GameScreen's table of five names and scores, and after a game whose
// score enters the table lets the player type a name on the phone keys
// (multi-tap), then saves the table to RecordStore "B".
public final class GameScene extends Canvas {

    public GameScreen screen;
    public Font font;
    public int leftKey;                 // confirms a name; back from the table
    public int rightKey;                // deletes the last letter of a name
    public int x;
    public int y;
    public int width;
    public int height;
    public int rowHeight;

    public int rankX;               // x of the rank column
    public int nameX;               // x of the name column
    public int scoreInset;          // right inset of the score column
    public int scoreWidth;          // width kept for the score column
    public int selectedIndex;
    public int scrollOffset;            // first entry shown
    public int infoX;                   // where the name being typed is shown
    public int infoY;
    public int infoWidth;
    public int infoColor;

    public boolean entering;            // a name is being typed
    public int entryScore;
    public StringBuffer entryName = new StringBuffer();
    public int lastKey = -1;            // phone key of the letter being cycled
    public int letterIndex;
    public long lastKeyTime;

    public GameScene(String title, GameScreen screen, Font font, int leftKey, int rightKey, int rowGap,
                     int x, int y, int width, int height, int screenWidth, int screenHeight)
    {
        setFullScreenMode(true);
        setTitle(title);
        this.screen = screen;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Spacing above and below the text: spacing 2 and a 14-pixel font give rows 18 high.
        rowHeight = screen.getSpacing() + screen.getSpacing() + font.getHeight();
    }

    public final void setRankX(int offset) {
        rankX = offset;
    }

    public final void setNameX(int offset) {
        nameX = offset;
    }

    public final void setScoreInset(int offset) {
        scoreInset = offset;
    }

    public final void setScoreWidth(int step) {
        scoreWidth = step;
    }

    // Whether the score enters the table of five
    public final boolean entersTable(int score) {
        // Fewer than five entries always admit the score, and the short-circuit keeps lastElement
        // off an empty table. Otherwise the score must beat the fifth strictly, so a tie stays
        // out. Like rankOf, this assumes scoreValues is in descending order.
        return screen.scoreValues.size() < 5
            || score > ((Integer) screen.scoreValues.lastElement()).intValue();
    }

    // Starts the name entry for a score that enters the table
    public final void startEntry(int score) {
        entering = true;
        entryScore = score;
        entryName.setLength(0);
        lastKey = -1;
        // The typed row is drawn and highlighted at this rank until the name is confirmed.
        selectedIndex = rankOf(score);
    }

    public final void show() {
        repaint();
    }

    private int rankOf(int score) {
        int rank = 0;
        // Counts the scores at or above this one, so a new score goes below its equals: with 500,
        // 300, 300 a score of 300 gets rank 3.
        while (rank < screen.scoreValues.size()
                && ((Integer) screen.scoreValues.elementAt(rank)).intValue() >= score) {
            rank++;
        }
        return rank;
    }

    // Puts the typed name in at its rank and saves the five to RecordStore "B"
    private void confirmEntry() {
        // Ranked again against the table as it stands when the name is confirmed.
        int rank = rankOf(entryScore);
        screen.scoreNames.insertElementAt(entryName.toString(), rank);
        screen.scoreValues.insertElementAt(new Integer(entryScore), rank);
        // Both vectors lose the same index so names and scores stay paired; only a sixth entry can
        // be over.
        while (screen.scoreValues.size() > 5) {
            screen.scoreNames.removeElementAt(5);
            screen.scoreValues.removeElementAt(5);
        }
        entering = false;
        selectedIndex = rank;
        try {
            // The store is rebuilt from scratch so it holds exactly the rows of the table, in rank
            // order. A missing store throws here and is ignored.
            RecordStore.deleteRecordStore("B");
        } catch (Exception e) {}
        RecordStore store = null;
        // Any failure while writing is ignored; the table in memory keeps the new entry either
        // way.
        try {
            store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < screen.scoreValues.size(); i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Each record is the name by writeUTF, then the score as an int; PlayTest reads
                // them back in that order.
                dos.writeUTF((String) screen.scoreNames.elementAt(i));
                dos.writeInt(((Integer) screen.scoreValues.elementAt(i)).intValue());
                store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
        } catch (Exception e) { /* ignore */ }
        finally {
            // Null when the open failed, leaving nothing to close.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    // Multi-tap: the same key again within a second cycles its letters
    private void typeKey(int key) {
        // Only digits 0 to 9 reach here. A key with no letters types nothing and leaves the cycle
        // as it was.
        String letters = screen.getSceneText(key);
        if (letters == null || letters.length() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // The same key within 1000 ms replaces the last letter with that key's next one, wrapping:
        // with letters abc, three quick presses give a, b, c and a fourth gives a again.
        if (key == lastKey && now - lastKeyTime < 1000 && entryName.length() > 0) {
            letterIndex = (letterIndex + 1) % letters.length();
            entryName.setCharAt(entryName.length() - 1, letters.charAt(letterIndex));
        } else if (entryName.length() < 8) {
            letterIndex = 0;
            entryName.append(letters.charAt(0));
        } else {
            // the name is full and nothing was typed
            return;
        }
        // Set only when a letter was typed or changed, so a press on a full name starts no cycle.
        lastKey = key;
        lastKeyTime = now;
    }

    protected final void keyPressed(int keyCode) {
        if (entering) {
            if (keyCode == leftKey) {
                confirmEntry();
            } else if (keyCode == rightKey) {
                if (entryName.length() > 0) {
                    entryName.setLength(entryName.length() - 1);
                }
                // Forgets the key so the next press appends rather than cycling the letter that is
                // now last.
                lastKey = -1;
            } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                typeKey(keyCode - KEY_NUM0);
            }
            // Repaints after any key while typing, even one that did nothing.
            repaint();
            return;
        }
        if (keyCode == leftKey) {
            screen.closeHighScores();
        }
    }

    protected final void paint(Graphics g) {
        g.setFont(font);
        screen.paintHighScoreFrame(g);
        // While typing, the typed row is drawn at selectedIndex and one extra row is counted.
        int rank = entering ? selectedIndex : -1;
        int count = screen.scoreValues.size() + (entering ? 1 : 0);
        int rowY = y;
        // scrollOffset skips rows, and drawing stops at the first row that would cross y + height.
        for (int i = scrollOffset; i < count && rowY + rowHeight <= y + height; i++) {
            // Rows after the typed one show the stored entry one above: with rank 1, row 2 shows
            // entry 1. The old fifth still shows as a sixth row until confirmEntry trims it.
            int entry = rank != -1 && i > rank ? i - 1 : i;
            String name = i == rank ? entryName.toString() : (String) screen.scoreNames.elementAt(entry);
            int score = i == rank ? entryScore : ((Integer) screen.scoreValues.elementAt(entry)).intValue();
            screen.drawRow(g, x, rowY, width, rowHeight, i % 2 == 1, i == selectedIndex);
            int textY = rowY + screen.getMargin();
            g.setColor(0xFFFFFF);
            g.drawString(String.valueOf(i + 1), x + rankX, textY, Graphics.TOP | Graphics.LEFT);
            // Keeps a long name out of the score column; the clip is lifted again two lines down.
            g.setClip(x + nameX, rowY, width - nameX - scoreWidth, rowHeight);
            g.drawString(name, x + nameX, textY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            g.drawString(String.valueOf(score), x + width - scoreInset, textY, Graphics.TOP | Graphics.RIGHT);
            rowY += rowHeight;
        }
        if (entering) {
            String shown = entryName.toString();
            g.setClip(infoX, 0, infoWidth, getHeight());
            // Boxes the last letter while lastKey is set; its x is the width of the letters before
            // it.
            if (lastKey != -1 && shown.length() > 0) {
                int letterX = infoX + font.stringWidth(shown.substring(0, shown.length() - 1));
                screen.drawHighlight(g, letterX - screen.getGap(), infoY - screen.getGap(),
                    font.charWidth(shown.charAt(shown.length() - 1)) + 2 * screen.getGap(), font.getHeight() + 2 * screen.getGap());
            }
            g.setColor(infoColor);
            // The underscore marks where the next letter goes.
            g.drawString(shown + "_", infoX, infoY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
            screen.drawLeftLabel(g, screen.getSceneText(11));
            screen.drawRightLabel(g, screen.getSceneText(12));
        } else {
            screen.drawLeftLabel(g, screen.getSceneText(10));
        }
    }
}
