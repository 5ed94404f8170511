/*
 * Checks RichText's line wrapping and page drawing with the engine the running game set up,
 * recording every drawString into a Graphics subclass instead of drawing to a screen.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class RichTextTest {

    // Notes each piece of text drawn and where
    private static final class Recorder extends Graphics {
        Vector texts = new Vector();
        Vector xs = new Vector();
        Font font;
        int color;

        /**
         * Only the text and its x are recorded; y and the anchor are ignored.
         */
        public void drawString(String s, int x, int y, int anchor) {
            texts.addElement(s);
            xs.addElement(new Integer(x));
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        public void setColor(int c) {
            color = c;
        }

        public int getColor() {
            return color;
        }

        int x(int i) {
            return ((Integer) xs.elementAt(i)).intValue();
        }
    }

    private static RichText text;
    private static Font font;

    // The text engine as the game sets it up
    @BeforeClass
    public static void boot() throws Exception {
        Phone.mainMenu();
        text = GameMidlet.screen.richText;
        font = text.font;
    }

    /**
     * Each call starts from RichText.reset and wraps to a width of 146.
     */
    private static Vector wrap(String s) {
        RichText.reset();
        return text.wrap(s, 146);
    }

    @Test
    public void wrapEndsEachLineOnceAndAlwaysAddsTheTwoTrailers() throws Exception {
        // Even empty text gives two lines, and drawing them draws nothing, so the two trailing
        // lines never reach the screen.
        Vector lines = wrap("");
        assertEquals(2, lines.size());
        Recorder g = new Recorder();
        text.drawPage(lines, 0, 20, 0, 146, 100, g, 1, 1);
        assertEquals(0, g.texts.size());
        // A trailing newline adds no empty line: two text lines plus the two trailers.
        lines = wrap("one\ntwo\n");
        assertEquals(4, lines.size());
        assertEquals("one", lines.elementAt(0));
        assertEquals("two", lines.elementAt(1));
    }

    @Test
    public void aPageThatFitsDrawsFromItsOffsetCentredOnTheLinesDrawn() throws Exception {
        Vector lines = wrap("i\nWWW\nmm");
        Recorder g = new Recorder();
        text.drawPage(lines, 1, 20, 0, 146, 20 * text.lineSpacing, g, 1, 1);
        assertEquals(2, g.texts.size());
        assertEquals("WWW", g.texts.elementAt(0));
        assertEquals("mm", g.texts.elementAt(1));
        assertEquals(20 + (146 - font.stringWidth("WWW")) / 2, g.x(0));
    }

    @Test
    public void boldTextIsMeasuredInBold() throws Exception {
        Recorder g = new Recorder();
        // With 0 as the eighth argument, the plain run starts right after the bold run's bold
        // width, not its width in the normal font.
        text.drawPage(wrap("~bWide Bold~d plain"), 0, 20, 0, 146, 100, g, 0, 1);
        assertEquals("Wide Bold", g.texts.elementAt(1));
        assertEquals(" plain", g.texts.elementAt(2));
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        assertEquals(20 + bold.stringWidth("Wide Bold"), g.x(2));
        // too wide in bold for a line as wide as the normal font draws it
        RichText.reset();
        // The width fits Wide Bold only in the normal font, so in bold the text breaks after the
        // first word, and the first line keeps its ~b code.
        Vector lines = text.wrap("~bWide Bold~d", font.stringWidth("Wide Bold"));
        assertEquals(4, lines.size());
        assertEquals("~bWide ", lines.elementAt(0));
    }
}
