package unnamed;

/** A rectangle: the clip, sprite frames, panel layouts and scratch areas. */
public final class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds() {
    }

    /** A box of the given size at 0,0. */
    public Bounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Shrinks this rectangle to its overlap with r; no overlap leaves an empty rectangle. */
    public final void intersect(Bounds r) {
        int left = x > r.x ? x : r.x;
        int top = y > r.y ? y : r.y;
        int right = x + width < r.x + r.width ? x + width : r.x + r.width;
        int bottom = y + height < r.y + r.height ? y + height : r.y + r.height;
        x = left;
        y = top;
        // With no overlap x and y still move to the overlap corner and the size drops to 0, e.g.
        // 0+10 against 20+5 gives x 20, width 0.
        width = right > left ? right - left : 0;
        height = bottom > top ? bottom - top : 0;
    }

    public final boolean intersects(Bounds r) {
        // Touching edges do not count, and a box with zero or negative width or height never
        // intersects anything.
        return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height
                && width > 0 && height > 0 && r.width > 0 && r.height > 0;
    }
}
