package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game's renderer on top of the lcdui Graphics. It draws either on the screen (setTarget with
 * the host's Surface) or into a drawable bitmap (constructor with MenuModel.getBuffer()).
 * Coordinates are local: the origin (setOrigin, absolute) is added to each position. The clip is
 * kept in screen coordinates. Colours are 0xRRGGBB; an alpha byte is ignored.
 */
public final class Graphics {
    /** The origin added to every local position (setOrigin). */
    public int originX;
    public int originY;
    /** The current clip in screen coordinates. */
    public final Bounds clip = new Bounds();
    /** A spare rectangle for callers. */
    public final Bounds scratchRect = new Bounds();
    /** The device surface in screen mode, null for a bitmap target. */
    public Surface surface;

    private javax.microedition.lcdui.Graphics offscreen;
    private int width;
    private int height;
    /**
     * saveClip and restoreClip must pair and nest at most eight deep; a ninth save or an unmatched
     * restore runs off this array.
     */
    private final Bounds[] savedClips = new Bounds[8];
    private int savedCount;
    private final Bounds local = new Bounds();

    /** target null: a screen renderer that draws once setTarget has given it a surface. */
    public Graphics(Image target, int width, int height) {
        if (target != null)
            offscreen = target.getGraphics();
        this.width = width;
        this.height = height;
        clip.set(0, 0, width, height);
    }

    public final void setTarget(Surface surface, int width, int height) {
        this.surface = surface;
        offscreen = null;
        this.width = width;
        this.height = height;
        // A new target starts with no origin, the full clip and no saved clips.
        originX = 0;
        originY = 0;
        clip.set(0, 0, width, height);
        savedCount = 0;
    }

    /** The device graphics with this renderer's clip applied. */
    private javax.microedition.lcdui.Graphics device() {
        // A screen renderer needs setTarget before its first draw; until then it has neither a
        // bitmap nor a surface.
        javax.microedition.lcdui.Graphics g = offscreen != null ? offscreen : surface.device;
        // The clip is set again on every call because fillRect(null) widens the device clip, and
        // the lcdui Graphics keeps it between calls.
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        return g;
    }

    /** r is local; null fills the whole target, whatever the clip. */
    public final void fillRect(Bounds r, int rgb) {
        if (r == null) {
            javax.microedition.lcdui.Graphics g = device();
            // Widened after device() has applied the clip; the next device() call puts the
            // renderer's clip back.
            g.setClip(0, 0, width, height);
            g.setColor(rgb & 0xFFFFFF);
            g.fillRect(0, 0, width, height);
            return;
        }
        fillRect(r.x, r.y, r.width, r.height, rgb);
    }

    public final void fillRect(int x, int y, int w, int h, int rgb) {
        // Zero or negative sizes draw nothing.
        if (w <= 0 || h <= 0)
            return;
        javax.microedition.lcdui.Graphics g = device();
        g.setColor(rgb & 0xFFFFFF);
        g.fillRect(x + originX, y + originY, w, h);
    }

    /** A black one-pixel outline on the rectangle's own edge pixels. */
    public final void drawRect(Bounds r) {
        if (r.width <= 0 || r.height <= 0)
            return;
        javax.microedition.lcdui.Graphics g = device();
        g.setColor(0);
        // lcdui drawRect covers width+1 by height+1 pixels, so a 10 by 4 rectangle is drawn as 9
        // by 3 to stay on its own 10 by 4 pixels.
        g.drawRect(r.x + originX, r.y + originY, r.width - 1, r.height - 1);
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int rgb) {
        javax.microedition.lcdui.Graphics g = device();
        g.setColor(rgb & 0xFFFFFF);
        g.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
    }

    /** Top-left anchored. */
    public final void drawImage(MenuModel image, int x, int y) {
        device().drawImage(image.getBuffer(), x + originX, y + originY,
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /** Draws part of an image with an lcdui transform, top-left at the local x,y (Sprite). */
    final void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        if (w <= 0 || h <= 0)
            return;
        device().drawRegion(image, sx, sy, w, h, transform, x + originX, y + originY,
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /** Draws a string with the given lcdui anchor at the local x,y (FrameSkin). */
    final void drawString(String s, Font font, int rgb, int x, int y, int anchor) {
        javax.microedition.lcdui.Graphics g = device();
        g.setFont(font);
        g.setColor(rgb & 0xFFFFFF);
        g.drawString(s, x + originX, y + originY, anchor);
    }

    /** Sets the origin; not cumulative. */
    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /** Replaces the clip with a local rectangle (kept inside the target). */
    public final void setClip(int x, int y, int w, int h) {
        // The clip is stored in screen coordinates, so a later setOrigin does not move it.
        clip.set(x + originX, y + originY, w, h);
        local.set(0, 0, width, height);
        clip.intersect(local);
    }

    /** Narrows the clip to the local rectangle r. */
    public final void clipTo(Bounds r) {
        // Not limited to the target here, but the current clip already is, so the intersection
        // stays inside it.
        local.set(r.x + originX, r.y + originY, r.width, r.height);
        clip.intersect(local);
    }

    public final void saveClip() {
        Bounds b = savedClips[savedCount];
        if (b == null)
            b = savedClips[savedCount] = new Bounds();
        b.set(clip.x, clip.y, clip.width, clip.height);
        savedCount++;
    }

    public final void restoreClip() {
        Bounds b = savedClips[--savedCount];
        clip.set(b.x, b.y, b.width, b.height);
    }
}
