/*
 * Wraps a string into lines measured with the game font, or takes an image, and draws the result
 * in a style picked by the low four bits of layoutMode. layoutText or setImage must run before
 * draw, which reads chars, lineStarts, lineWidths, width and height. Framed and scrolling styles
 * work out a position and clip, then call draw again with layoutMode briefly set to 0, the plain
 * centered-text style, and restore it afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextLayout
{
    public GameMIDlet game;

    /**
     * Only the low four bits select a style in draw and getLayoutHeight; 0 is plain text and 1 is
     * an image.
     */
    public int layoutMode;
    public int width;
    public int height;
    public char[] chars;
    /**
     * Entry k is the index just before line k's first char, so line k runs from lineStarts[k]+1 up
     * to lineStarts[k+1]; entry 0 is -1.
     */
    public int[] lineStarts;
    public int[] lineWidths;

    /**
     * Index of the last filled line; -1 means no lines, so empty text gets height 0.
     */
    public int lastLine;

    public Image image;
    public boolean selected;
    /**
     * scrollFraction is a position in 256ths of the text height, used by the scrolling styles;
     * several styles overwrite color before drawing.
     */
    public int color, scrollFraction, shownTicks;

    public TextLayout(GameMIDlet game)
    {
        this.game = game;
    }

    /**
     * Greedy wrap: a word ends at each space or at the last char, and joins the current line only
     * if line width plus a space plus the word still fits. With width 50, space 4 and three
     * 20-pixel words, the lines are 44 and 20 wide. width must be nonzero, since it divides the
     * array sizing.
     */
    public final void layoutText(String text, int flags, int width)
    {
        chars = game.expandKeys(text.toCharArray());

        int totalWidth = 0;
        for (int i = 0; i < chars.length; i++)
            totalWidth += game.font.charWidth(chars[i]);

        lastLine = -1;
        int spaceWidth = game.font.charWidth(' ');

        // three times the lines the total width needs, to be safe
        lineStarts = new int[2 + (totalWidth * 3) / width + 1];
        lineStarts[0] = -1;

        lineWidths = new int[lineStarts.length - 1];

        int wordWidth = 0;

        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] != ' ') wordWidth += game.font.charWidth(chars[i]);

            if (i == chars.length - 1 || chars[i] == ' ')
            {
                if (lastLine == -1 || lineWidths[lastLine] + wordWidth + spaceWidth > width) lastLine++;
                else lineWidths[lastLine] += spaceWidth;
                lineWidths[lastLine] += wordWidth;
                // Marks this line's end at the space just read, or just past the last char, so the
                // next line starts after it; the entry moves on as more words join.
                lineStarts[lastLine + 1] = i == chars.length - 1 ? i + 1 : i;
                wordWidth = 0;
            }
        }

        layoutMode = flags;
        this.width = width;
        height = game.font.getHeight() * (lastLine + 1);
    }

    public final void layoutTextRange(int index, int flags, int width)
    {
        // textOffsets[index] and textOffsets[index+1] bound the string's chars inside textData.
        layoutText(new String(game.textData, game.textOffsets[index], game.textOffsets[index + 1] - game.textOffsets[index]), flags, width);
    }

    public final void setImage(Image img)
    {
        layoutMode = 1;
        image = img;
        width = img.getWidth();
        height = img.getHeight();
    }

    /**
     * Styles 5 and 6 add 4 pixels to match the bracket corners, which draw places at height plus 4
     * below y.
     */
    public final int getLayoutHeight()
    {
        int result = height;
        switch (layoutMode & 15)
        {
        case 5:
        case 6:
            result += 4;
            break;
        }
        return result;
    }

    /**
     * Every style narrows or changes the clip; the clip saved here is put back at the end, so
     * nested calls leave the outer clip as it was.
     */
    public final void draw(Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        switch (layoutMode & 15)
        {
        case 0:
            g.clipRect(x, y, width, getLayoutHeight());
            g.setFont(game.font);
            g.setColor(color);
            int lineHeight = game.font.getHeight();
            for (int line = 0; line <= lastLine; line++)
            {
                // Centers each line: width 100 and a 60-pixel line give x plus 20.
                int lineX = x + ((width - lineWidths[line]) >> 1);
                // Lines outside the clip's vertical span are skipped but still advance y.
                if (y > clipY - lineHeight - 1 && y < clipY + clipH + 1) g.drawChars(chars, lineStarts[line] + 1, (lineStarts[line + 1] - lineStarts[line]) - 1, lineX, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }

            break;

        case 1:
            g.clipRect(x, y, width, getLayoutHeight());
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
            // Caps the panel at 172 minus the banner image height, so the panel sits above the
            // banner at the bottom of the 132 by 176 area.
            int fillHeight = height > 172 - game.world.bannerImage.getHeight() ? 172 - game.world.bannerImage.getHeight() : height;
            int fillPx = scrollFraction * height >> 8;
            int x1 = (132 - width) >> 1;
            int y1 = 176 - fillHeight - game.world.bannerImage.getHeight() + 2;
            // Four one-pixel rings outside the panel, black outermost, then gray, then two white,
            // form its border.
            for (int ring = 0; ring < 4; ring++)
            {
                g.setColor(ring != 0 ? ring != 1 ? 16777215 : 12434877 : 0);
                g.drawLine(x1 + 2, (y1 + ring) - 4, (x1 + width) - 2, (y1 + ring) - 4);
                g.drawLine(x1 + 2, (y1 + fillHeight) - ring + 3, (x1 + width) - 2, (y1 + fillHeight) - ring + 3);
                g.drawLine((x1 + ring) - 4, y1 + 2, (x1 + ring) - 4, (y1 + fillHeight) - 2);
                g.drawLine((x1 + width) - ring + 3, y1 + 2, (x1 + width) - ring + 3, (y1 + fillHeight) - 2);
            }

            g.drawImage(game.world.cornerTopLeft, x1 - 4, y1 - 4, Graphics.TOP | Graphics.LEFT);
            g.drawImage(game.world.cornerTopRight, x1 + width - 2, y1 - 4, Graphics.TOP | Graphics.LEFT);
            g.drawImage(game.world.cornerBottomLeft, x1 - 4, (y1 + fillHeight) - 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(game.world.cornerBottomRight, x1 + width - 2, (y1 + fillHeight) - 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(game.world.bottomOrnament, 35, y1 + fillHeight + 2, Graphics.TOP | Graphics.LEFT);
            g.clipRect(x1, y1, width, fillHeight);
            g.setColor(16777215);
            g.fillRect(x1, y1, width, height);
            // scrollFraction is in 256ths. Text scrolls once that position passes half the view,
            // clamped at the last line: height 300, view 100, value 128 shifts 100 pixels. State
            // 30 instead scrolls from 32 below to 32 past that clamp.
            if (game.state == 30) y1 -= ((scrollFraction * (height - fillHeight + 64)) >> 8) - 32;
            else
            if (fillPx > fillHeight >> 1)
            {
                int offset = fillPx - (fillHeight >> 1);
                if (offset > height - fillHeight) offset = height - fillHeight;
                y1 -= offset;
            }
            // Draws the lines as plain black text through style 0, then restores style 2.
            layoutMode = 0;
            color = 0;
            draw(g, x1, y1);
            layoutMode = 2;
            // Widens the clip back to the full area so the panel clip does not cut off the banner.
            g.setClip(0, 0, 132, 176);
            g.drawImage(game.world.bannerImage, 0, 176 - game.world.bannerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            break;

        case 3:
        case 10:
            int h = height > 144 ? 144 : height;
            int scrollPx = scrollFraction * height >> 8;
            // The first four scrollFraction values open the frame in quarters: h 144 and value 2 give
            // 72.
            int h2 = scrollFraction < 4 ? (h * scrollFraction) >> 2 : h;
            if (x == 0) x = (132 - width) >> 1;
            if (y == 0) y = (176 - h) >> 1;
            g.setColor(0);
            g.drawLine(x - 13, y - 3, (x + width) - 1 + 13, y - 3);
            g.drawLine(x - 13, y + h2 + 2, (x + width) - 1 + 13, y + h2 + 2);
            // Side strips of frameImage are drawn 4 rows at a time, and the last strip is
            // shortened to fit: h2 10 gives strips at rows 0, 4 and 8 and a 2-pixel strip at 12.
            for (int row = 0; row < h2 + 4; row += 4)
            {
                g.clipRect(x - 13, (y - 2) + row, 9 + 1, row >= h2 ? (h2 + 4) - row : 4);
                g.drawImage(game.frameImage, x - 13, (y - 2) + row, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
                g.clipRect(x + width + 3, (y - 2) + row, 10, row >= h2 ? (h2 + 4) - row : 4);
                g.drawImage(game.frameImage, (x + width) - 8 + 1, (y - 2) + row, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }

            g.setColor(13421772);
            g.fillRect(x - 4, y - 2, width + 8, h2 + 4);
            g.clipRect(x, y, width, h2);
            if (game.state == 30) y -= ((scrollFraction * (height - h + 64)) >> 8) - 32;
            else
            if (scrollPx > h >> 1)
            {
                int offset = scrollPx - (h >> 1);
                if (offset > height - h) offset = height - h;
                y -= offset;
            }
            // Style 10 draws only the frame, with no text.
            if ((layoutMode & 0xf) == 3)
            {
                layoutMode = 0;
                color = 0;
                draw(g, x, y);
                layoutMode = 3;
            }
            break;

        case 4:
            layoutMode = 0;
            color = 16777215;
            draw(g, x, y);
            layoutMode = 4;
            break;

        case 5:
        case 6:
            // Brackets are sized around the widest line, not the layout width.
            int w = 0;
            for (int line = 0; line < lineWidths.length; line++)
            {
                if (lineWidths[line] > w) w = lineWidths[line];
            }
            int v = 0;
            if (selected)
            {
                color = 16777215;
                // The low three bits of stateTicks, 0 to 7, fold to 0,1,2,3,4,3,2,1, which gives v
                // values of -1,-1,0,0,1,0,0,-1, so selected brackets pulse by a pixel.
                int pulse = game.stateTicks & 7;
                if (pulse > 4) pulse = 8 - pulse;
                v = (pulse - 2) >> 1;
            }
            else
            {
                color = (layoutMode & 0xf) == 6 ? 3355494 : 0;
            }
            g.setColor(color);
            // Bit 0 of corner picks left or right and bit 1 picks top or bottom; each corner gets
            // two 3-pixel lines pointing inward, moved outward by v.
            for (int corner = 0; corner < 4; corner++)
            {
                int cornerX = x + ((width + 2) >> 1) + ((w + 8) * (((corner & 1) << 1) - 1) >> 1);
                int cornerY = y + (height + 4) * ((corner & 2) >> 1);
                cornerX += v * (((corner & 1) << 1) - 1);
                cornerY += v * ((corner & 2) - 1);
                g.drawLine(cornerX, cornerY, cornerX - 3 * (((corner & 1) << 1) - 1), cornerY);
                g.drawLine(cornerX, cornerY, cornerX, cornerY - 3 * ((corner & 2) - 1));
            }

            int savedMode = layoutMode;
            layoutMode = 0;
            draw(g, x + 2, y + 2);
            layoutMode = savedMode;
            break;

        // Style 7 outlines a box 6 pixels wide and as tall as the layout, with angled ends; style
        // 8 draws two nested rectangles 8 pixels wide.
        case 7:
            g.setColor(3355494);
            g.drawLine(x + 1, y + 2, x + 3, y);
            g.drawLine(x + 6, y + 2, x + 4, y);
            g.drawRect(x + 1, y + 3, 5, height - 7);
            g.drawLine(x + 1, (y + height) - 3, x + 3, (y + height) - 1);
            g.drawLine(x + 6, (y + height) - 3, x + 4, (y + height) - 1);
            break;

        case 8:
            g.setColor(14540270);
            g.drawRect(x, y, 7, height - 1);
            g.drawRect(x + 1, y + 1, 5, height - 2 - 1);
            break;

        case 9:
            // Centered white text scrolls by the same rule as style 3, with no frame drawn.
            int h1 = height > 144 ? 144 : height;
            int fillVal = scrollFraction * height >> 8;
            int px = (132 - width) >> 1;
            int py = (176 - h1) >> 1;
            if (fillVal > h1 >> 1)
            {
                int offset = fillVal - (h1 >> 1);
                if (offset > height - h1) offset = height - h1;
                py -= offset;
            }
            layoutMode = 0;
            color = 16777215;
            draw(g, px, py);
            layoutMode = 9;
            break;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
