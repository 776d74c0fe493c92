import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Frames, animations and text of one resource entry. The entry knows its own length, so it can be
 * read from a whole pack at the entry's start:
 * <pre>
 * u8 frame count, then per frame: s16 width, s16 height, s16 x offset, s16 y offset,
 *    u8 fill colour, u8 line colour (palette indexes, 255 = none), UTF label
 * u8 animation count, then per animation: u8 frame count, then per animation frame 5 bytes:
 *    frame, delay in ticks (0 holds the frame), s8 x offset, s8 y offset, flags
 * u8 1 if the entry is a font, then: u8 face, u8 style, u8 size (javax.microedition.lcdui.Font
 *    values), u8 step of one '^' line break, s8 line spacing, u8 colour (palette index)
 * </pre>
 * A frame is a plain placeholder: a filled box, then its outline or, if it has one, its label in
 * the line colour. Text is drawn with the device font; '^' breaks lines.
 */
final class SpriteSheet
{
    /**
     * Width of the widest line of the last measured text.
     */
    static int lastTextWidth;
    short      frames[];
    String     frameLabels[];
    /**
     * Five values per animation frame: frame, delay, x offset, y offset, flags.
     */
    int        frameData[];
    int        animStartFrame[];
    int        animFrameCount[];
    Font       font;
    /**
     * Index 0 is the height of one '^' step; index c - 31 is the width of character c from ' ' to
     * '~'.
     */
    byte       glyphWidths[];
    int        lineSpacing;
    /**
     * Extra pixels after each character.
     */
    int        charSpacing;
    int        baseColor;
    int        color;
    /**
     * Palette index of each colour variant set by setPalette, -1 for none.
     */
    int        variants[];
    /**
     * Nonzero while the sheet is on page 0 (in play) and the menu page must be set up again
     * before the menu draws with it.
     */
    int        menuPagePending;

    final void load(byte data[], int offset)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            int count = in.readUnsignedByte();
            frames = new short[count * 6];
            frameLabels = new String[count];

            for (int i = 0; i < count * 6; i++)
            {
                frames[i] = i % 6 < 4 ? in.readShort() : (short) in.readUnsignedByte();

                if (i % 6 == 5)
                {
                    frameLabels[i / 6] = in.readUTF();
                }
            }

            count = in.readUnsignedByte();
            animStartFrame = new int[count];
            animFrameCount = new int[count];
            int total = 0;
            byte anims[][] = new byte[count][];

            for (int i = 0; i < count; i++)
            {
                animStartFrame[i] = total;
                animFrameCount[i] = in.readUnsignedByte();
                anims[i] = new byte[animFrameCount[i] * 5];
                in.readFully(anims[i]);
                total += animFrameCount[i];
            }

            frameData = new int[total * 5];

            for (int i = 0; i < count; i++)
            {
                for (int k = 0; k < anims[i].length; k++)
                {
                    frameData[animStartFrame[i] * 5 + k] = k % 5 == 2 || k % 5 == 3 ? anims[i][k] : anims[i][k] & 0xff;
                }
            }

            if (in.readUnsignedByte() == 1)
            {
                font = Font.getFont(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                glyphWidths = new byte[96];
                glyphWidths[0] = in.readByte();

                for (int c = 32; c < 127; c++)
                {
                    glyphWidths[c - 31] = (byte) font.charWidth((char) c);
                }

                lineSpacing = in.readByte();
                baseColor = RandomSource.palette[in.readUnsignedByte()];
                color = baseColor;
            }
        }
        catch (Exception exception)
        {
        }
    }

    final void drawFrame(Graphics g, int frame, int x, int y)
    {
        int i = frame * 6;
        int w = frames[i];
        int h = frames[i + 1];
        x += frames[i + 2];
        y += frames[i + 3];

        if (frames[i + 4] != 255)
        {
            g.setColor(RandomSource.palette[frames[i + 4]]);
            g.fillRect(x, y, w, h);
        }

        if (frames[i + 5] == 255)
        {
            return;
        }

        g.setColor(RandomSource.palette[frames[i + 5]]);

        if (frameLabels[frame].length() == 0)
        {
            g.drawRect(x, y, w - 1, h - 1);
            return;
        }

        g.setFont(Font.getDefaultFont());
        g.drawString(frameLabels[frame], x + w / 2, y + (h - g.getFont().getHeight()) / 2, 17);
    }

    /**
     * Draws frame number frame of animation anim, moved by that frame's offsets.
     */
    final void drawFrame(Graphics g, int anim, int frame, int x, int y)
    {
        int i = (animStartFrame[anim] + frame) * 5;
        drawFrame(g, frameData[i], x + frameData[i + 2], y + frameData[i + 3]);
    }

    final int charWidth(char c)
    {
        return (c >= 32 && c < 127 ? glyphWidths[c - 31] : font.charWidth(c)) + charSpacing;
    }

    /**
     * Leaves the width of the widest '^'-separated line in lastTextWidth.
     */
    final void measure(String s)
    {
        int width = 0;
        lastTextWidth = 0;

        for (int i = 0; i < s.length(); i++)
        {
            width = s.charAt(i) == '^' ? 0 : width + charWidth(s.charAt(i));
            lastTextWidth = RandomSource.maxInt(lastTextWidth, width);
        }
    }

    /**
     * The anchor places the whole text block; lines start at its left edge.
     */
    final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        drawLines(g, s, x, y, anchor, false);
    }

    /**
     * Like drawText, but the anchor aligns each line on its own, as on a page.
     */
    final void drawTextCentered(Graphics g, String s, int x, int y, int anchor)
    {
        drawLines(g, s, x, y, anchor, true);
    }

    private final void drawLines(Graphics g, String s, int x, int y, int anchor, boolean eachLine)
    {
        int step = (glyphWidths[0] & 0xff) + lineSpacing;
        int breaks = 0;

        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == '^')
            {
                breaks++;
            }
        }

        int height = breaks * step + font.getHeight();

        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }

        g.setFont(font);
        g.setColor(color);
        measure(s);
        int width = lastTextWidth;
        int start = 0;

        while (start <= s.length())
        {
            int end = s.indexOf('^', start);
            end = end < 0 ? s.length() : end;
            if (eachLine)
            {
                measure(s.substring(start, end));
                width = lastTextWidth;
            }

            int cx = x;

            if ((anchor & Graphics.HCENTER) != 0)
            {
                cx -= width / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                cx -= width;
            }

            for (int i = start; i < end; i++)
            {
                g.drawChar(s.charAt(i), cx, y, Graphics.TOP | Graphics.LEFT);
                cx += charWidth(s.charAt(i));
            }

            y += step;
            start = end + 1;
        }
    }

    /**
     * Sets how many colour variants the sheet has; each starts unset.
     */
    final void initPalettes(int count)
    {
        variants = new int[count];

        for (int i = 0; i < count; i++)
        {
            variants[i] = -1;
        }
    }

    /**
     * Gives variant slot the colour palette[paletteIndex], or none for -1.
     */
    final void setPalette(int slot, int paletteIndex)
    {
        variants[slot] = paletteIndex;
    }

    /**
     * Draws frames first to last (-1: all) and the text in variant slot from now on; a sheet
     * without that variant uses its own colour.
     */
    final void buildPalette(int slot, int first, int last, int flags)
    {
        color = variants == null || variants[slot] < 0 ? baseColor : RandomSource.palette[variants[slot]];
    }

    /**
     * Draws the text in palette[paletteIndex] from now on; 0 goes back to the sheet's own colour.
     */
    final void setCurrentPalette(int paletteIndex)
    {
        color = paletteIndex == 0 ? baseColor : RandomSource.palette[paletteIndex];
    }

    /**
     * Page 1 is the menu page, page 0 the page used in play.
     */
    final void setPage(int page)
    {
        menuPagePending = page == 0 ? 1 : 0;
    }
}
