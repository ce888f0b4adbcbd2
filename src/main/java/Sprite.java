import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames, colour sets and animations read from one pack entry; the font is a sprite too.
 *
 * <p>Layout, from the offset given to load: a palette count, then each palette as a colour count
 * and that many colours of 3 bytes (red, green, blue); a frame count, then each frame as its
 * width, height, origin x and origin y (signed), then width * height pixel bytes, row by row,
 * where 0 is clear and k is colour k - 1 of the palette; an animation count, then each animation
 * as a step count and its steps, each a frame number and a duration in units of 10 ms. All
 * counts and sizes are single unsigned bytes.
 *
 * <p>A font has frame c - 32 for character c and takes its advances from setCharWidths.
 */
public class Sprite {
    static int textWidth;
    static int textHeight;
    private int[][] palettes;
    private int[] widths;
    private int[] heights;
    private int[] originX;
    private int[] originY;
    private byte[][] pixels;
    // per palette, the frames built for it
    private Image[][] frames;
    private int palette;
    private short[] charWidths;
    int[][] anims;

    int load(byte[] data, int offset) {
        int pos = offset;
        palettes = new int[data[pos++] & 0xff][];
        for (int p = 0; p < palettes.length; p++) {
            palettes[p] = readColours(data, pos);
            pos += 1 + 3 * palettes[p].length;
        }
        int count = data[pos++] & 0xff;
        widths = new int[count];
        heights = new int[count];
        originX = new int[count];
        originY = new int[count];
        pixels = new byte[count][];
        for (int f = 0; f < count; f++) {
            widths[f] = data[pos++] & 0xff;
            heights[f] = data[pos++] & 0xff;
            originX[f] = data[pos++];
            originY[f] = data[pos++];
            pixels[f] = new byte[widths[f] * heights[f]];
            System.arraycopy(data, pos, pixels[f], 0, pixels[f].length);
            pos += pixels[f].length;
        }
        anims = new int[data[pos++] & 0xff][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new int[(data[pos++] & 0xff) * 2];
            for (int s = 0; s < anims[a].length; s += 2) {
                anims[a][s] = data[pos++] & 0xff;
                anims[a][s + 1] = (data[pos++] & 0xff) * 10;
            }
        }
        frames = new Image[palettes.length][];
        return pos;
    }

    private static int[] readColours(byte[] data, int pos) {
        int[] colours = new int[data[pos] & 0xff];
        for (int c = 0; c < colours.length; c++) {
            int at = pos + 1 + 3 * c;
            colours[c] = 0xff000000 | (data[at] & 0xff) << 16 | (data[at + 1] & 0xff) << 8 | data[at + 2] & 0xff;
        }
        return colours;
    }

    // builds every frame in the colours of palette p
    void buildFrames(int p, int first, int last, int unused) {
        frames[p] = new Image[pixels.length];
        for (int f = 0; f < pixels.length; f++) {
            int[] argb = new int[pixels[f].length];
            for (int k = 0; k < argb.length; k++) {
                argb[k] = pixels[f][k] == 0 ? 0 : palettes[p][(pixels[f][k] & 0xff) - 1];
            }
            frames[p][f] = Image.createRGBImage(argb, widths[f], heights[f], true);
        }
    }

    // starts on the first palette whose frames were built
    void finishLoading() {
        palette = 0;
        while (frames[palette] == null && palette < frames.length - 1) {
            palette++;
        }
    }

    void release() {
        frames = null;
        pixels = null;
    }

    void setPalette(int p) {
        palette = p;
    }

    // A colour map is a colour count and colours as in a palette; it replaces palette k.
    void loadColorMap(int k, byte[] data) {
        palettes[k] = readColours(data, 0);
        buildFrames(k, 0, -1, -1);
    }

    int getFrameHeight(int frame) {
        return heights[frame];
    }

    // Flag bit 0 mirrors the frame around its origin.
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int unusedX, int unusedY) {
        if ((flags & 1) != 0) {
            g.drawRegion(frames[palette][frame], 0, 0, widths[frame], heights[frame],
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x - widths[frame] + originX[frame], y - originY[frame], 0);
        } else {
            g.drawImage(frames[palette][frame], x - originX[frame], y - originY[frame], 0);
        }
    }

    void setCharWidths(short[] widths) {
        charWidths = widths;
    }

    private int charWidth(char c) {
        return c < 32 || c - 32 >= charWidths.length ? charWidths['?' - 32] : charWidths[c - 32];
    }

    private int lineWidth(String text, int start, int end) {
        int width = 0;
        for (int k = start; k < end; k++) {
            width += charWidth(text.charAt(k));
        }
        return width;
    }

    // sets textWidth to the widest line and textHeight to the height of all lines
    void measureText(String text, int[] unused) {
        short[] ends = getLineBreaks(text, Integer.MAX_VALUE);
        textWidth = 0;
        for (int line = 0, start = 0; line < ends.length; start = ends[line++] + 1) {
            textWidth = Math.max(textWidth, lineWidth(text, start, ends[line]));
        }
        textHeight = ends.length * heights[0];
    }

    /**
     * The end of each line: a line ends at a line feed, or at the last space that keeps it within
     * width, and the character at its end is dropped. A single word wider than width overflows.
     */
    short[] getLineBreaks(String text, int width) {
        short[] ends = new short[text.length() + 1];
        int count = 0;
        int start = 0;
        int space = -1;
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (c == '\n') {
                ends[count++] = (short) k;
                start = k + 1;
                space = -1;
            } else if (lineWidth(text, start, k + 1) > width && space >= start) {
                ends[count++] = (short) space;
                start = space + 1;
                space = c == ' ' ? k : -1;
            } else if (c == ' ') {
                space = k;
            }
        }
        ends[count++] = (short) text.length();
        short[] result = new short[count];
        System.arraycopy(ends, 0, result, 0, count);
        return result;
    }

    String wrapText(String text, int width) {
        char[] chars = text.toCharArray();
        short[] ends = getLineBreaks(text, width);
        for (int line = 0; line < ends.length - 1; line++) {
            chars[ends[line]] = '\n';
        }
        return new String(chars);
    }

    /**
     * Draws the lines of text, each one aligned by the anchor's horizontal part, the block placed
     * by its vertical part (MIDP anchors).
     */
    void drawString(Graphics g, String text, int x, int y, int anchor, boolean unused) {
        short[] ends = getLineBreaks(text, Integer.MAX_VALUE);
        int lineHeight = heights[0];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= ends.length * lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= ends.length * lineHeight;
        }
        for (int line = 0, start = 0; line < ends.length; start = ends[line++] + 1) {
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= lineWidth(text, start, ends[line]) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= lineWidth(text, start, ends[line]);
            }
            for (int k = start; k < ends[line]; k++) {
                char c = text.charAt(k);
                if (c > 32 && c - 32 < charWidths.length) {
                    paintFrame(g, c - 32, left, y, 0, 0, 0);
                }
                left += charWidth(c);
            }
            y += lineHeight;
        }
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor, true);
    }

    // draws lines first to last of text, broken at the ends that getLineBreaks gave
    void drawPage(Graphics g, String text, short[] ends, int x, int y, int first, int last, int anchor, int unused) {
        StringBuffer page = new StringBuffer();
        for (int line = first; line <= last && line < ends.length; line++) {
            if (line > first) {
                page.append('\n');
            }
            page.append(text.substring(line == 0 ? 0 : ends[line - 1] + 1, ends[line]));
        }
        drawString(g, page.toString(), x, y, anchor, true);
    }
}
