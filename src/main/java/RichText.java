import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Rich text rendering engine for J2ME Canvas games
// Supports inline markup tags in strings; each tag styles the text
// that follows it up to the next '~':
// ~b  → bold text
// ~u  → underlined text
// ~d  → reset to default font/color
// ~l  → text with a line through its middle
// ~c#RRGGBB? → inline color change (one character after the hex code is skipped)
// Also word-wraps text into lines that fit a pixel width

public final class RichText {

    // Default font used for normal text rendering
    public Font font;                                 // Normal font
    public Font boldFont;                             // Bold font (small bold system font)
    public Image fontImage;                          // Optional bitmap font image
    public int charWidth;                             // Width of one character (for bitmap fonts)

    public static Vector lines;                       // Wrapped line data accumulated during wrap()
    public static String currentLine;                 // Temporary per-iteration line string
    public static StringBuffer lineBuffer = new StringBuffer(); // Accumulates current line being built
    public static StringBuffer lineSpaces = new StringBuffer(); // Extra-space counts joined by spaces
    public static StringBuffer lineOffsets = new StringBuffer(); // Tag-width offsets for centering

    // Scratch buffers, only cleared by reset()
    public static StringBuffer extraBuffer = new StringBuffer();
    public static StringBuffer textBuffer;

    public static Vector pending;                    // Scratch vector, only cleared by reset()

    public int linesPerPage;                          // Computed lines that fit in given height
    public int lineSpacing;                           // Base height of one line in pixels

    public int lastColor;                             // Last color used during tag rendering
    public static Vector colors;                      // Color history (indexed by line)

    public boolean styled = true;                     // True = styled rendering, False = plain

    /**
     * Constructor.
     * Sets font reference to null and creates scratch Vectors.
     */
    public RichText()
    {
        font = null;
        fontImage = null;
        styled = true;

        // These fields are static, so each new instance replaces the buffers shared by all
        // instances.
        lines = new Vector();
        pending = new Vector();
        colors = new Vector();
        textBuffer = new StringBuffer();

        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Resets internal Vector and StringBuffer state.
     */
    public static void reset()
    {
        // Only valid after a RichText has been constructed; until then textBuffer, colors, lines
        // and pending are null.
        textBuffer.setLength(0);
        colors.setSize(0);
        lines.setSize(0);

        pending.setSize(0);
        lineBuffer.setLength(0);
        lineSpaces.setLength(0);
        lineOffsets.setLength(0);
        extraBuffer.setLength(0);
    }

    /**
     * Assigns a new font, clearing any bitmap-font state.
     *
     * @param f the new font to use
     */
    public final void setFont(Font f)
    {
        fontImage = null;
        font = f;
    }

    /**
     * Returns pixel width of a string, using active font or bitmap font.
     * Returns -1 if no valid font is defined.
     *
     * @param s string to measure
     * @return width in pixels or -1
     */
    private int textWidth(String s)
    {
        // A system font takes precedence over the bitmap font; with neither set, the width is -1.
        return (font != null) ? font.stringWidth(s) : (fontImage != null) ? s.length() * charWidth : -1;
    }

    /**
     * Parses an integer value out of a space-delimited string.
     * Splits by spaces; selects the index item and returns its integer value.
     *
     * @param s input string with space delimiters
     * @param index index to select
     * @return parsed integer value
     */
    private static int parseField(String s, int index)
    {
        // Fields are stored each after a space, e.g. " 3 0 12"; index 2 yields 12. index must be
        // below the number of fields.
        int temp = 0, start = 0, lastIndex = 0, nextIndex = 0;
        for (int i = 0; i <= index; i++)
        {
            start = s.indexOf(" ", lastIndex);
            nextIndex = s.indexOf(" ", start + 1);
            lastIndex = nextIndex;
        }
        // Extract substring between surrounding spaces and parse int
        if (nextIndex != -1)
            temp = Integer.parseInt(s.substring(start + 1, nextIndex));
        else
            temp = Integer.parseInt(s.substring(start + 1, s.length()));
        return temp;
    }

    /**
     * Draws a line of text followed by a horizontal line.
     * Used by ~l and ~u tags.
     *
     * @param s the text to draw
     * @param x horizontal position
     * @param y vertical position
     * @param dLine height divisor for the line offset
     * @param g Graphics context
     */
    private void drawUnderlined(String s, int x, int y, int dLine, Graphics g)
    {
        // dLine 1 puts the line at the font height, under the text; dLine 2 puts it at half
        // height, through the text. Requires font to be non-null.
        drawText(s, x, y, g);
        // Line below the text's top (at font.getHeight() / dLine offset)
        g.drawLine(x, y + (font.getHeight() / dLine), x + textWidth(s), y + (font.getHeight() / dLine));
    }

    /**
     * Draws a single string at given coordinates in given Graphics context.
     *
     * @param s text to draw
     * @param x left position
     * @param y anchor Y
     * @param g Graphics context
     */
    private static void drawText(String s, int x, int y, Graphics g)
    {
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Word-wraps an input string into lines of the given pixel width.
     * Parses ~b, ~u, ~d, ~l and ~c markup tags when measuring width.
     * Also accumulates per-line "spaces count" and "tag offset" strings
     * (stored in lineSpaces / lineOffsets) so drawPage can center lines.
     *
     * @param s input text
     * @param width maximum pixel width per line
     * @return Vector of wrapped lines, followed by two extra entries:
     *         [N-2] = space counts string, [N-1] = tag-offset string
     */
    public final Vector wrap(String s, int width)
    {
        int length = s.length();
        int offset = 0, spaceCount = 0, lastSpaceCount = 0;
        int lastBreak = 0, breakIndex = 0, lastTagWidth = 0, tagWidth = 0;
        boolean lineBreak = false;

        // Widths of the two-character markup in the measuring font; the markup is measured by
        // textWidth but never drawn.
        int bWidth = textWidth("~b");
        int uWidth = textWidth("~u");
        int dWidth = textWidth("~d");
        int lWidth = textWidth("~l");
        int cWidth = textWidth("~c");

        lineBuffer.setLength(0);

        // With empty input the loop is skipped, and only the two count strings are added.
        if (length == 0) currentLine = ""; // nothing to process

        while (offset < length)
        {
            int newlineIndex = s.indexOf('\n', offset); // find newline
            int spaceIndex = s.indexOf(' ', offset); // find space

            // Each pass takes text up to the next space or newline, whichever comes first. A space
            // raises spaceCount; a newline ends the line after this segment.
            if (newlineIndex == -1 && spaceIndex == -1) // no newline or space, get whole segment
                breakIndex = length;
            else if (newlineIndex != -1 && spaceIndex != -1) // both found: pick earliest
            {
                if (newlineIndex < spaceIndex)
                {
                    breakIndex = newlineIndex;
                    lineBreak = true;
                }
                if (newlineIndex > spaceIndex)
                {
                    breakIndex = spaceIndex;
                    spaceCount++;
                }
            }
            if (newlineIndex != -1 && spaceIndex == -1) { breakIndex = newlineIndex; lineBreak = true; }
            if (newlineIndex == -1 && spaceIndex != -1) { breakIndex = spaceIndex; spaceCount++; }

            // The break character is kept so word spacing survives; a newline is stripped when the
            // line is emitted.
            if (newlineIndex == -1 && spaceIndex == -1) // no break char found, take full segment
                lineBuffer.append(s.substring(offset, breakIndex));
            else // include the break char
                lineBuffer.append(s.substring(offset, breakIndex + 1));

            // Sum the widths of the tag markup, which is not drawn
            tagWidth = 0;
            int searchFrom = 0;
            // This rescans the whole accumulated line on each pass, so tagWidth covers every tag
            // on the line, not only the new segment.
            while (lineBuffer.toString().indexOf("~", searchFrom) != -1)
            {
                int tagIndex = lineBuffer.toString().indexOf("~", searchFrom);
                char tag = lineBuffer.toString().charAt(tagIndex + 1);

                switch (tag)
                {
                    case 'b':
                        // bold text is wider than the normal font measures it
                        int boldEnd = lineBuffer.toString().indexOf("~", tagIndex + 1);
                        String bold = lineBuffer.toString().substring(tagIndex + 2, boldEnd == -1 ? lineBuffer.length() : boldEnd);
                        // Bold text is measured here with the normal font but drawn with the bold
                        // one, so the difference is added as well. textWidth(line) - tagWidth then
                        // equals the drawn width.
                        tagWidth += bWidth + textWidth(bold) - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(bold);
                        searchFrom = tagIndex + 1; break;
                    // The markup and the 8 characters after ~c ("#RRGGBB" plus the skipped one)
                    // are measured but not drawn. At least 8 characters must follow "~c".
                    case 'c': tagWidth += cWidth + textWidth(lineBuffer.toString().substring(tagIndex + 2, tagIndex + 10)); searchFrom = tagIndex + 1; break;
                    case 'd': tagWidth += dWidth; searchFrom = tagIndex + 1; break;
                    case 'l': tagWidth += lWidth; searchFrom = tagIndex + 1; break;
                    case 'u': tagWidth += uWidth; searchFrom = tagIndex + 1; break;
                    default: searchFrom = tagIndex + 1; break;
                }
            }

            if (textWidth(lineBuffer.toString()) - tagWidth > width)
            {
                // A too-wide line holding a single word, with or without its trailing space, has
                // no earlier break to fall back to. It is emitted as is, wider than width.
                if (spaceCount == 0 || spaceCount == 1)
                {
                    if (lineBuffer.toString().charAt(lineBuffer.toString().length() - 1) == ' ') spaceCount--;
                    if (spaceCount == 0)
                    {
                        lines.addElement(lineBuffer.toString());
                        lineSpaces.append(" ").append(Integer.toString(lastSpaceCount));
                        lineOffsets.append(" ").append(Integer.toString(lastTagWidth));

                        lineBuffer.setLength(0);
                        spaceCount = 0;
                    }
                }
            }

            if (textWidth(lineBuffer.toString()) - tagWidth <= width)
            {
                currentLine = lineBuffer.toString();
                lastSpaceCount = spaceCount;
                lastTagWidth = tagWidth;

                // A leading space is dropped and not counted as a gap between words.
                if (currentLine.length() > 1 && currentLine.charAt(0) == ' ')
                  { currentLine = currentLine.substring(1, currentLine.length()); lastSpaceCount--; }

                // A trailing space stays in the text but is not counted as a gap.
                if (currentLine.length() != 0 && currentLine.charAt(currentLine.length() - 1) == ' ')
                    lastSpaceCount--;

                if (lineBreak)
                {
                    if(currentLine.length() - 1 == 0) currentLine = " ";
                    // Drops the included newline; a line holding only the newline becomes an empty
                    // line.
                    currentLine = currentLine.substring(0, currentLine.length() - 1);

                    lines.addElement(currentLine);
                    lineSpaces.append(" ").append(Integer.toString(lastSpaceCount));
                    lineOffsets.append(" ").append(Integer.toString(lastTagWidth));
                    currentLine = "";
                    lineBreak = false;
                    lineBuffer.setLength(0);
                    spaceCount = 0;
                }

                // lastBreak is an index into s; wrapping restarts just after it when the next word
                // overflows.
                lastBreak = breakIndex;
                offset = breakIndex + 1;
            }
            else
            {
                // Line overflowed: emit the last fitting text and restart after the last break
                lines.addElement(currentLine);
                lineSpaces.append(" ").append(Integer.toString(lastSpaceCount));
                lineOffsets.append(" ").append(Integer.toString(lastTagWidth));
                lineBuffer.setLength(0);
                spaceCount = 0;
                offset = lastBreak + 1;
            }
        }

        // Flush the final line that has no terminating break, using the running counts.
        if (currentLine.length() > 0)
        {
            lines.addElement(currentLine);

            if (currentLine.length() != 0 && currentLine.charAt(currentLine.length() - 1) == ' ') spaceCount--;
            lineSpaces.append(" ").append(Integer.toString(spaceCount));
            lineOffsets.append(" ").append(Integer.toString(tagWidth));
            lineBuffer.setLength(0);
        }

        // wrap reads these last two entries from the end: the space-count string, then the
        // tag-offset string. lines and both strings are static and only appended here, so call
        // reset() before each wrap or earlier text stays in the result.
        lines.addElement(lineSpaces.toString());
        lines.addElement(lineOffsets.toString());

        return lines;
    }

    /**
     * Draws one line of styled (possibly colored/bold/underlined) text.
     * Tokens beginning with ~ are extracted from the string and each
     * portion is drawn with the matching style mode and color.
     *
     * @param s the line text, possibly containing inline tags
     * @param x left pixel position
     * @param y top pixel position
     * @param relativeLine unused
     * @param row line index within the current visible block
     * @param firstRow index of the first visible line
     * @param g Graphics context
     */
    private void drawStyledLine(String s, int x, int y, int relativeLine, int row, int firstRow, Graphics g)
    {
        int advance = 0;
        String segment = "";
        int defaultColor = g.getColor();
        char tag = ' ';

        int startIndex = 0;
        int endIndex = 0;

        currentLine = s;

        if (currentLine.length() != 0)
        {
            // The text between one '~' and the next is styled by the first of the pair. Text
            // before the first '~' uses the line's starting color.
            startIndex = currentLine.indexOf("~");
            endIndex = currentLine.indexOf("~", startIndex + 1);
            int lineIndex = row + firstRow;

            // colors holds, per absolute line index, the color in effect at that line's start, so
            // a ~c color carries to later lines. Entry 0 is seeded from the current Graphics
            // color.
            if (colors.size() == 0) { colors.addElement(Integer.toString(defaultColor)); lastColor = defaultColor; }
            // Lines must be drawn in index order for this append to line up with lineIndex.
            if (colors.size() == lineIndex) colors.addElement(Integer.toString(lastColor));
            if (colors.size() >= lineIndex) g.setColor(Integer.parseInt(colors.elementAt(lineIndex).toString()));

            if (startIndex == -1)
              { startIndex = 0; drawText(s, x, y, g); }
            else
            {
                if (endIndex == -1) endIndex = currentLine.length();

                segment = currentLine.substring(0, startIndex);
                tag = currentLine.charAt(startIndex + 1);
                advance = textWidth(segment);
                drawText(segment, x, y, g);
            }

            while (startIndex != -1)
            {
                switch (tag)
                {
                    // The bold font stays set for later tags on the line until a ~d; drawPage
                    // restores the font afterwards.
                    case 'b':
                        segment = currentLine.substring(startIndex + 2, endIndex);
                        boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_SMALL );
                        g.setFont(boldFont);
                        drawText(segment, x + advance, y, g);
                        advance += boldFont.stringWidth(segment);
                        break;

                    case 'd':
                        segment = currentLine.substring(startIndex + 2, endIndex);
                        g.setColor(defaultColor);
                        g.setFont(font);
                        drawText(segment, x + advance, y, g);
                        advance += textWidth(segment);
                        lastColor = defaultColor;
                        break;

                    case 'u':
                        segment = currentLine.substring(startIndex + 2, endIndex);
                        drawUnderlined(segment, x + advance, y, 1, g);
                        advance += textWidth(segment);
                        break;

                    case 'l':
                        segment = currentLine.substring(startIndex + 2, endIndex);
                        drawUnderlined(segment, x + advance, y, 2, g);
                        advance += textWidth(segment);
                        break;

                    case 'c':
                        segment = currentLine.substring(startIndex + 2, endIndex);
                        // Example: segment "#FF0000:red" gives color 0xFF0000. The drawn text
                        // starts 10 characters after the '~', past "~c#FF0000:".
                        String code = segment.substring(1,7);
                        int color = Integer.parseInt(code, 16);
                        segment = currentLine.substring(startIndex + 10, endIndex);

                        g.setColor(color);
                        drawText(segment, x + advance, y, g);
                        advance += textWidth(segment);
                        lastColor = color;
                        break;
                }

                // After the last tag startIndex is -1, so charAt reads index 0, which exists on a
                // non-empty line; the loop then ends.
                startIndex = currentLine.indexOf("~", startIndex + 1);
                tag = currentLine.charAt(startIndex + 1);
                endIndex = currentLine.indexOf("~", startIndex + 1);

                if (endIndex == -1)
                    endIndex = currentLine.length();
            }

            // Restore the caller's color; the font is restored by drawPage.
            g.setColor(defaultColor);
        }

        // Empty lines still record a color entry, so later line indices stay aligned.
        if (colors.size() == row + firstRow)
            colors.addElement(Integer.toString(lastColor));
    }

    /**
     * Renders a vertical window of lines from the vector starting at pageOffset.
     * Handles centering using stored per-line tag-offset data (parseField).
     * Delegates to drawStyledLine or drawText depending on styled flag.
     *
     * @param v wrapped lines vector (last two elements are space/offset strings)
     * @param pageOffset index of first visible line
     * @param xPos left pixel position
     * @param yPos first line's top Y position
     * @param width area width for centering computation
     * @param height area height used to compute how many lines fit
     * @param g Graphics context
     * @param align horizontal alignment (1 = centered, otherwise left)
     * @param extraSpacing additional line spacing
     */
    public final void drawPage(Vector v, int pageOffset, int xPos, int yPos, int width, int height, Graphics g, int align, int extraSpacing)
    {
        int lineHeight = lineSpacing + extraSpacing;

        // lineSpacing is never assigned in this class; the caller must make lineSpacing +
        // extraSpacing non-zero.
        linesPerPage = height / lineHeight;
        // Excludes the two count strings appended by wrap.
        int size = v.size() - 2;

        String tagOffsets = v.elementAt(v.size() - 1).toString();

        int offset = 0;

        // Both branches draw at most linesPerPage lines and stop at the last wrapped line.
        if (size >= linesPerPage)
        {
            for (int i = 0; i < linesPerPage; i++)
            {
                if (i + pageOffset >= size) break;

                // Centering example: width 100 and a line measuring 80 with 10 of markup, which is
                // drawn 70 wide. offset = 100 - 80 + 10 = 30, and x shifts by 15.
                if (align == 1) offset = width - textWidth(v.elementAt(pageOffset + i).toString()) + parseField(tagOffsets, pageOffset + i);
                else offset = 0;
                // Row i with firstRow pageOffset gives the absolute line index pageOffset + i used
                // for the color history.
                if (styled) drawStyledLine(v.elementAt(pageOffset + i).toString(), xPos + offset / 2, yPos, i - pageOffset, i, pageOffset, g);
                else if (!styled ) drawText(v.elementAt(pageOffset + i).toString(), xPos + offset / 2, yPos, g);
                yPos += lineHeight;
            }
        }
        else
        {
            for (int i = 0; i + pageOffset < size; i++)
            {
                if (align == 1) offset = width - textWidth(v.elementAt(pageOffset + i).toString()) + parseField(tagOffsets, pageOffset + i);
                else offset = 0;

                if (styled) drawStyledLine(v.elementAt(pageOffset + i).toString(), xPos + offset / 2, yPos, i - pageOffset, i, pageOffset, g);
                else if (!styled ) drawText(v.elementAt(pageOffset + i).toString(), xPos + offset / 2, yPos, g);
                yPos += lineHeight;
            }
        }

        // A ~b tag may have left the bold font set.
        g.setFont(font);
    }
}
