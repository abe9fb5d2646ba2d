package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A framed sprite sheet: one image plus a frame table. Each frame is a region of the image with an
 * anchor offset; draw(g, x, y) puts the frame's top-left at x + frame.x, y + frame.y.
 */
public final class Sprite {
    /** Flip horizontally in place. */
    static final int FLIP_X = 0x20000000;
    /** Flip vertically in place. */
    static final int FLIP_Y = 0x40000000;
    /** Mirror horizontally about the anchor point. */
    static final int MIRROR_X = 0x80000000;

    /** The selected frame: width, height and anchor offset (x, y). */
    public final Bounds frame = new Bounds();

    private final Image image;
    /** Six values a frame: source x, source y, width, height, offset x, offset y. */
    private final int[] table;
    private int sourceX;
    private int sourceY;

    Sprite(Image image, int[] table) {
        this.image = image;
        this.table = table;
        // Frame 0 is selected so that frame is valid before any setFrame.
        setFrame(0);
    }

    public final void setFrame(int index) {
        // Six ints a frame: frame 2 reads table[12..17]. An index past the table throws
        // ArrayIndexOutOfBoundsException.
        int k = index * 6;
        sourceX = table[k];
        sourceY = table[k + 1];
        // The table holds the size at k+2 and k+3 and the offset at k+4 and k+5; set takes x, y,
        // width, height.
        frame.set(table[k + 4], table[k + 5], table[k + 2], table[k + 3]);
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawRegion(image, sourceX, sourceY, frame.width, frame.height, javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x + frame.x, y + frame.y);
    }

    /**
     * flags: 0x20000000 flips X, 0x40000000 flips Y, both rotate by 180 degrees, all in place;
     * 0x80000000 mirrors X about the anchor, so the frame covers x - frame.x - width .. x - frame.x.
     */
    public final void draw(Graphics g, int x, int y, int flags) {
        int transform;
        int left = x + frame.x;
        // The match is exact, so any other combination, such as MIRROR_X with FLIP_Y, draws
        // untransformed.
        switch (flags) {
        case FLIP_X:
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            break;
        case FLIP_Y:
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            break;
        case FLIP_X | FLIP_Y:
            transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
            break;
        case MIRROR_X:
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            // The frame is mirrored about the anchor: x 100, frame.x 5 and width 20 cover 75..95
            // instead of 105..125.
            left = x - frame.x - frame.width;
            break;
        default:
            transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            break;
        }
        g.drawRegion(image, sourceX, sourceY, frame.width, frame.height, transform, left, y + frame.y);
    }
}
