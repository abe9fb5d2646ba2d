package unnamed;

import javax.microedition.lcdui.Image;

/** Makes the off-screen bitmaps. */
public final class Palette {
    private Palette() {
    }

    /** A blank drawable bitmap (initially white). */
    public static MenuModel createAtlas(int width, int height) {
        // Image.createImage gives a mutable image; a width or height of zero or less throws
        // IllegalArgumentException.
        return new MenuModel(Image.createImage(width, height));
    }
}
