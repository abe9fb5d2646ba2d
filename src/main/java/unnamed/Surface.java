package unnamed;

/**
 * The device drawing surface: one reused wrapper around the lcdui Graphics that the host hands to
 * each paint (bind). Coordinates are screen pixels.
 */
public final class Surface {
    /** The bound device graphics; Graphics draws on it in screen mode. */
    javax.microedition.lcdui.Graphics device;
    private int fullX;
    private int fullY;
    private int fullWidth;
    private int fullHeight;

    /** Called by the host at the start of each paint; the clip it has then is the full area. */
    public final void bind(javax.microedition.lcdui.Graphics g) {
        device = g;
        // The full area is kept in untranslated screen coordinates, so end can restore it whatever
        // translation is current.
        fullX = g.getClipX() + g.getTranslateX();
        fullY = g.getClipY() + g.getTranslateY();
        fullWidth = g.getClipWidth();
        fullHeight = g.getClipHeight();
    }

    /** Removes any translation left on the device graphics. */
    public final void begin() {
        // translate is relative, so adding the negated current offsets brings the translation to
        // zero.
        device.translate(-device.getTranslateX(), -device.getTranslateY());
    }

    /** Puts back the full clip of this paint and the default colour (black). */
    public final void end() {
        // The current translation is subtracted to turn the stored screen area back into
        // translated coordinates.
        device.setClip(fullX - device.getTranslateX(), fullY - device.getTranslateY(), fullWidth, fullHeight);
        device.setColor(0);
    }

    public final void setColor(int rgb) {
        // Only the 24 RGB bits are passed on; the top byte is dropped.
        device.setColor(rgb & 0xFFFFFF);
    }

    /** lcdui semantics: the outline covers x..x+w and y..y+h. */
    public final void drawRect(int x, int y, int w, int h) {
        device.drawRect(x, y, w, h);
    }
}
