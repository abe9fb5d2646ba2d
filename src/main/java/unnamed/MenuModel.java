package unnamed;

import javax.microedition.lcdui.Image;

/** A bitmap: a loaded picture (MathUtil.loadModel) or a drawable off-screen image (Palette). */
public final class MenuModel {
    private final Image image;

    /**
     * Package-private: pictures come from MathUtil.loadModel or other classes in this package.
     */
    MenuModel(Image image) {
        this.image = image;
    }

    /** The pixels, as the target of an off-screen Graphics. */
    public final Image getBuffer() {
        return image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }
}
