package unnamed;

import javax.microedition.lcdui.Font;

/**
 * One of the game's five fonts (0..4). The glyph art is missing, so text is drawn with the
 * phone's font: each index has its own size, style and colour.
 */
public final class FrameSkin {
    /**
     * SIZES, STYLES and COLOURS are parallel arrays indexed by the font index, so each needs five
     * entries.
     */
    private static final int[] SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_SMALL,
            Font.SIZE_SMALL };
    private static final int[] STYLES = { Font.STYLE_PLAIN, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD,
            Font.STYLE_PLAIN };
    /** 0..2 are drawn on dark panels, 4 on white cards; 3 is used on both, so it is grey. */
    private static final int[] COLOURS = { 0xFFFFFF, 0xFFFFFF, 0xFFF200, 0x808080, 0x000000 };

    private static final int TOP_LEFT = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT;

    private final int index;
    private Font font;

    public FrameSkin(int index) {
        this.index = index;
    }

    /**
     * Takes the resource ids of the glyph image and metrics. That art is missing, so this picks the
     * phone font for this index instead.
     */
    public final void setFrames(int glyphs, int metrics) {
        // Both ids are ignored. This must run before any draw or measure call, which all read
        // font. An index outside 0..4 throws here.
        font = Font.getFont(Font.FACE_PROPORTIONAL, STYLES[index], SIZES[index]);
    }

    /** Centred horizontally on cx and vertically on cy. */
    public final void drawCentered(Graphics g, ImageData text, int cx, int cy) {
        // Moving the top edge up by half the line height centres the text on cy. For example,
        // height 14 at cy 50 draws from y 43.
        g.drawString(text.toString(), font, COLOURS[index], cx, cy - (font.getHeight() >> 1),
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
    }

    /** Starts at x, vertically centred on cy. */
    public final void drawLeft(Graphics g, ImageData text, int x, int cy) {
        g.drawString(text.toString(), font, COLOURS[index], x, cy - (font.getHeight() >> 1), TOP_LEFT);
    }

    /** Ends at x, vertically centred on cy. */
    public final void drawRight(Graphics g, ImageData text, int x, int cy) {
        g.drawString(text.toString(), font, COLOURS[index], x, cy - (font.getHeight() >> 1),
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
    }

    /** Top-left at x, top. */
    public final void drawText(Graphics g, ImageData text, int x, int top) {
        drawString(g, text.toString(), x, top);
    }

    /** Top-left at x, top (Panel lines). */
    final void drawString(Graphics g, String text, int x, int top) {
        g.drawString(text, font, COLOURS[index], x, top, TOP_LEFT);
    }

    public final int stringWidth(ImageData text) {
        return font.stringWidth(text.toString());
    }

    final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    final int charWidth(char c) {
        return font.charWidth(c);
    }

    /** The line height. */
    public final int getHeight() {
        return font.getHeight();
    }

    /** The lcdui Font this font draws with. */
    public final Object getHandle() {
        // This is typed as Object, so callers cast it back to the lcdui Font.
        return font;
    }
}
