/*
 * Draws text in one font and colour with an optional outline, and wraps text into lines that fit a
 * box. drawWrapped takes the line height from getLineHeight and the number of lines that fit from
 * the box height. It gets the lines from wrapText and draws each with drawText. wrapText splits on
 * newlines into paragraphs and fills each line word by word, cutting the last allowed line to the
 * width.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPainter
{

    public Font font;
    public int color;
    /**
     * Outline colour: white unless the four-argument constructor sets it, and drawn only when
     * shadow is true.
     */
    public int shadowColor;
    public boolean shadow;

    public TextPainter(Font textFont, int textColor)
    {
        color = 0;
        shadowColor = 0xffffff;
        shadow = false;
        font = textFont;
        color = textColor;
    }

    public TextPainter(Font textFont, int textColor, int outlineColor, boolean outlined)
    {
        color = 0;
        shadowColor = 0xffffff;
        shadow = false;
        font = textFont;
        color = textColor;
        shadowColor = outlineColor;
        shadow = outlined;
    }

    /**
     * Medium fonts get 1 extra pixel between lines and small fonts 3; other sizes use the plain
     * font height.
     */
    public final int getLineHeight()
    {
        switch(font.getSize())
        {
        case Font.SIZE_MEDIUM:
            return font.getHeight() + 1;

        case Font.SIZE_SMALL:
            return font.getHeight() + 3;
        }
        return font.getHeight();
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        g.setFont(font);
        if(shadow)
        {
            g.setColor(shadowColor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public final void drawWrapped(Graphics g, String s, int x, int y, int width, int height, int anchor)
    {
        int lineY = y;
        int lineHeight = getLineHeight();
        // Example: height 50 with line height 12 gives 4 lines; a result of 0 makes wrapText
        // return an empty vector.
        int maxLines = height / lineHeight;
        Vector vector = wrapText(s, width, maxLines);
        // Centring shifts the first line down by half the unused slots and draws lines
        // top-anchored: 4 slots, 2 lines, 12 px each gives (4 - 2) * 12 / 2 = 12 px.
        if((anchor & Graphics.VCENTER) != 0)
        {
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
            lineY += ((maxLines - vector.size()) * lineHeight) / 2;
        } else
        if(maxLines > 1 && (height - maxLines * lineHeight) / (maxLines - 1) > 0)
        {
            lineHeight++;
        }
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); lineY += lineHeight)
        {
            String line = (String)enumeration.nextElement();
            drawText(g, line, x, lineY, anchor);
        }

    }

    public final Vector wrapText(String s, int maxWidth, int maxLines)
    {
        Vector vector = new Vector();
        if(maxWidth > 0 && maxLines > 0)
        {
            // Carriage returns and tabs become spaces, so only '\n' splits paragraphs.
            String normalized = s.replace('\r', ' ').replace('\t', ' ');
            int paragraphStart = 0;
            while(true)
            {
                int newline;
                String paragraph;
                if((newline = normalized.indexOf('\n', paragraphStart)) != -1)
                {
                    paragraph = normalized.substring(paragraphStart, newline);
                    paragraphStart = newline + 1;
                } else
                {
                    paragraph = paragraphStart != 0 ? normalized.substring(paragraphStart) : normalized;
                }
                // Trimmed, so spaces at the edges of a paragraph never start or end a line.
                String text = paragraph.trim();
                int lineStart = 0;
                int pos = 0;
                while(true)
                {
                    int space;
                    // Skips a run of spaces at pos; lineStart doesn't move, so spaces inside a
                    // line are kept.
                    if((space = text.indexOf(32, pos)) == pos)
                    {
                        pos++;
                        continue;
                    }
                    int width;
                    // width covers the text from the line start to the next space, or the whole
                    // rest when no space remains; if that rest fits, pos jumps to the end.
                    if(space != -1)
                    {
                        width = font.stringWidth(text.substring(lineStart, space));
                    } else
                    if((width = font.stringWidth(text.substring(lineStart))) < maxWidth)
                    {
                        pos = text.length();
                    }
                    // If it fits and a later space exists, the word stays and the scan moves past
                    // the space; otherwise the line breaks at pos, before the word that
                    // overflowed.
                    if(width < maxWidth && space != -1)
                    {
                        pos = space + 1;
                    } else
                    {
                        // A single word wider than the line is split by characters, taking as many
                        // as keep the width under maxWidth.
                        if(pos == lineStart)
                        {
                            for(; pos + 1 < text.length() && font.stringWidth(text.substring(lineStart, pos + 1)) < maxWidth; pos++) { }
                        }
                        // Once maxLines - 1 lines exist, the rest of the paragraph becomes one
                        // last line cut to width, and scanning stops.
                        if(vector.size() >= maxLines - 1)
                        {
                            // last available line: the rest of the paragraph is cut to fit
                            vector.addElement(MidletHelper.truncateToWidth(text.substring(lineStart), font, maxWidth));
                            break;
                        }
                        vector.addElement(text.substring(lineStart, pos));
                        lineStart = pos;
                    }
                    if(pos == text.length())
                    {
                        break;
                    }
                }
                // Stops after the last paragraph or once the limit is reached; a full limit drops
                // the remaining paragraphs.
                if(newline == -1 || vector.size() >= maxLines)
                {
                    return vector;
                }
            }
        }
        return vector;
    }
}
