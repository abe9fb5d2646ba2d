package unnamed;

import java.util.Vector;

/**
 * A box of text: the text is word-wrapped to the box width ('|' forces a line break) and shown
 * from the current scroll line. The frame around it is drawn by the caller.
 * Flags: 1 centres each line horizontally, 4 centres the shown lines vertically in the box.
 */
public final class Panel {
    private static final int CENTRE_LINES = 1;
    private static final int CENTRE_BLOCK = 4;

    private FrameSkin font;
    private final Bounds layout = new Bounds();
    private final Bounds box = new Bounds();
    private int boxHeight;
    private int flags;
    private boolean fit;
    private String[] lines = new String[0];
    private int firstLine;

    /** The list form's scroll arrows, drawn centred at the top and bottom edge. */
    private Sprite arrows;
    private int upFrame;
    private int downFrame;

    public Panel() {
    }

    /**
     * r is copied. With fit the layout height follows the text height (getLayout().height),
     * otherwise the box keeps r's height and longer text scrolls.
     */
    public final void setup(FrameSkin font, ImageData text, Bounds r, int flags, boolean fit) {
        setup(font, text, r, null, 0, 0, flags, fit);
    }

    /**
     * The scrolling list form: arrows draws frame upFrame above the text while it can scroll up and
     * frame downFrame (flipped) below it while it can scroll down.
     */
    public final void setup(FrameSkin font, ImageData text, Bounds r, Sprite arrows, int upFrame, int downFrame,
            int flags, boolean fit) {
        this.font = font;
        this.arrows = arrows;
        this.upFrame = upFrame;
        this.downFrame = downFrame;
        this.flags = flags;
        this.fit = fit;
        layout.set(r.x, r.y, r.width, r.height);
        boxHeight = r.height;
        setText(text);
    }

    /** Lays out a snapshot of the text and scrolls back to the top. */
    public final void setText(ImageData text) {
        // The text is read once here, so later edits to it show only after another setText; lines
        // are wrapped to the layout width.
        lines = wrap(text.toString(), layout.width);
        firstLine = 0;
        // With fit the layout grows to the whole text, e.g. 3 lines at 12 pixels give a height of
        // 36, and nothing scrolls.
        if (fit)
            layout.height = lines.length * font.getHeight();
    }

    private String[] wrap(String s, int width) {
        Vector out = new Vector();
        int start = 0;
        int n = s.length();
        // The loop runs while start <= n, so an empty string or a trailing '|' still gives one
        // empty line: "a|" gives "a" and "".
        while (start <= n) {
            int end = s.indexOf('|', start);
            if (end < 0)
                end = n;
            wrapParagraph(s.substring(start, end), width, out);
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** Breaks at spaces; a word wider than the box is broken where it no longer fits. */
    private void wrapParagraph(String p, int width, Vector out) {
        int n = p.length();
        int start = 0;
        do {
            int end = start;
            int lastSpace = -1;
            int w = 0;
            // The width is added before the compare, so the character that would overflow is left
            // out of this line.
            while (end < n && (w += font.charWidth(p.charAt(end))) <= width) {
                if (p.charAt(end) == ' ')
                    lastSpace = end;
                end++;
            }
            if (end < n) {
                // Break after the last space. A first character wider than the box still takes one
                // character, so every pass advances and the loop ends.
                if (lastSpace > start)
                    end = lastSpace;
                else if (end == start)
                    end = start + 1;
            }
            out.addElement(p.substring(start, end).trim());
            start = end;
            // Spaces at the break are skipped, so the next line starts on a word.
            while (start < n && p.charAt(start) == ' ')
                start++;
        } while (start < n);
    }

    private int arrowRoom() {
        if (arrows == null)
            return 0;
        // This leaves the arrows sprite on upFrame; draw sets the frame again before each arrow.
        arrows.setFrame(upFrame);
        return arrows.frame.height;
    }

    private int visibleLines() {
        if (fit)
            return lines.length;
        // Room for both arrows is kept even while they are hidden. At least one line, so scrolling
        // always moves: box 100, arrows 10, font 16 gives (100 - 20) / 16 = 5.
        int v = (boxHeight - 2 * arrowRoom()) / font.getHeight();
        return v < 1 ? 1 : v;
    }

    public final void draw(Graphics g) {
        int lineHeight = font.getHeight();
        int room = arrowRoom();
        int shown = lines.length - firstLine;
        int visible = visibleLines();
        if (shown > visible)
            shown = visible;
        int height = fit ? layout.height : boxHeight;
        int y = layout.y + room;
        if ((flags & CENTRE_BLOCK) != 0)
            y += (height - 2 * room - shown * lineHeight) >> 1;
        // The clip is saved and restored around the box, so the caller's later drawing is not cut
        // to it.
        g.saveClip();
        box.set(layout.x, layout.y, layout.width, height);
        g.clipTo(box);
        for (int i = 0; i < shown; i++) {
            String line = lines[firstLine + i];
            int x = layout.x;
            if ((flags & CENTRE_LINES) != 0)
                x += (layout.width - font.stringWidth(line)) >> 1;
            font.drawString(g, line, x, y);
            y += lineHeight;
        }
        if (arrows != null) {
            int cx = layout.x + (layout.width >> 1);
            if (firstLine > 0) {
                arrows.setFrame(upFrame);
                arrows.draw(g, cx, layout.y + (room >> 1));
            }
            if (!isAtEnd()) {
                arrows.setFrame(downFrame);
                arrows.draw(g, cx, layout.y + height - (room >> 1) - 1, Sprite.FLIP_Y);
            }
        }
        g.restoreClip();
    }

    /** One line forward, until the last line is shown. */
    public final void scroll() {
        if (!isAtEnd())
            firstLine++;
    }

    public final boolean isAtEnd() {
        // With fit every line is visible, so this is always true and scroll does nothing.
        return firstLine + visibleLines() >= lines.length;
    }

    public final void scrollUp() {
        if (firstLine > 0)
            firstLine--;
    }

    public final void scrollDown() {
        scroll();
    }

    /**
     * A tap on the top or bottom 30 pixels of the box scrolls it when it can scroll that way; any
     * other tap is not consumed.
     */
    public final boolean handleTouch(int x, int y) {
        int height = fit ? layout.height : boxHeight;
        if (x < layout.x || x >= layout.x + layout.width)
            return false;
        // The up band is checked first, so in a box under 60 pixels high the bands overlap and up
        // wins.
        if (y >= layout.y && y < layout.y + 30 && firstLine > 0) {
            scrollUp();
            return true;
        }
        if (y >= layout.y + height - 30 && y < layout.y + height && !isAtEnd()) {
            scrollDown();
            return true;
        }
        return false;
    }

    /** The live layout: callers move the box by writing y and read the fitted height. */
    public final Bounds getLayout() {
        // This is the panel's own Bounds, so writes to it move the drawn box at once.
        return layout;
    }
}
