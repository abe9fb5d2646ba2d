package unnamed;

/**
 * Screen effects over everything else: particles (confetti, sparkles, streaks), trails (money
 * pieces flying between players) and flashes. Each effect moves from its start to its end point
 * over its duration and is drawn with a frame of the effects sprite, plus a dot of its colour
 * when it has one.
 */
public final class Overlay {
    /** Motion 1: straight from start to end at even speed. */
    private static final int LINEAR = 1;
    /** Motion 2: falls from the start at FALL_SPEED with a sideways flutter; the end is ignored. */
    private static final int FALLING = 2;
    /** Motion 8: from start to end, slowing down on the way. */
    private static final int EASE_OUT = 8;
    /** Falling speed in pixels per 1000 ms. */
    private static final int FALL_SPEED = 120;
    private static final int FLASH_FRAME = 7;
    private static final int FLASH_TIME = 300;
    /** How far behind the piece each trail copy is, in ms. */
    private static final int TRAIL_LAG = 40;
    private static final int MAX_EFFECTS = 96;

    private static final int X0 = 0, Y0 = 1, X1 = 2, Y1 = 3, RGB0 = 4, RGB1 = 5, DURATION = 6, MOTION = 7,
            FRAME = 8, DELAY = 9, HOLD = 10, COPIES = 11, AGE = 12, FIELDS = 13;

    private Sprite sprite;
    /** One row of FIELDS values per running effect. */
    private final int[][] effects = new int[MAX_EFFECTS][FIELDS];
    private int count;

    public Overlay() {
    }

    /** Loads the effects sprite. */
    public final void init() {
        sprite = MathUtil.loadSprite(1039, 1038);
        count = 0;
    }

    public final void addParticle(int x0, int y0, int x1, int y1, int rgb0, int rgb1, int duration, int motion,
            int frame) {
        add(x0, y0, x1, y1, rgb0, rgb1, duration, motion, frame, 0, 0, 0);
    }

    /**
     * A piece that starts after delay, travels for duration, then stays at the end for hold;
     * that many more copies follow it, TRAIL_LAG ms apart.
     */
    public final void addTrail(int copies, int x0, int y0, int x1, int y1, int rgb0, int rgb1, int duration,
            int motion, int frame, int delay, int hold) {
        add(x0, y0, x1, y1, rgb0, rgb1, duration, motion, frame, delay, hold, copies);
    }

    /** A short white flash at x0,y0 after delay. */
    public final void addFlash(int x0, int y0, int x1, int y1, int delay) {
        add(x0, y0, x1, y1, 0xFFFFFF, 0xFFFFFF, FLASH_TIME, LINEAR, FLASH_FRAME, delay, 0, 0);
    }

    /** When all slots are taken the new effect is dropped. */
    private void add(int x0, int y0, int x1, int y1, int rgb0, int rgb1, int duration, int motion, int frame,
            int delay, int hold, int copies) {
        if (count == MAX_EFFECTS)
            return;
        int[] e = effects[count++];
        e[X0] = x0;
        e[Y0] = y0;
        e[X1] = x1;
        e[Y1] = y1;
        e[RGB0] = rgb0;
        e[RGB1] = rgb1;
        // At least 1 ms, so drawAt and mix never divide by zero.
        e[DURATION] = duration > 0 ? duration : 1;
        e[MOTION] = motion;
        e[FRAME] = frame;
        e[DELAY] = delay;
        e[HOLD] = hold;
        e[COPIES] = copies;
        e[AGE] = 0;
    }

    /** Ages every effect by dt ms and removes the finished ones. */
    public final void update(int dt) {
        for (int i = 0; i < count;) {
            int[] e = effects[i];
            e[AGE] += dt;
            // The lifetime is delay + duration + hold; the trail lag is not added, so the copies
            // end with the leading piece.
            if (e[AGE] >= e[DELAY] + e[DURATION] + e[HOLD]) {
                // The finished row swaps with the last live one and stays allocated for reuse; i
                // is not advanced, so the moved row is checked next.
                effects[i] = effects[--count];
                effects[count] = e;
            } else {
                i++;
            }
        }
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < count; i++) {
            int[] e = effects[i];
            int t = e[AGE] - e[DELAY];
            if (t < 0)
                continue;
            // The trailing copies are drawn first, so the leading piece (k = 0) ends on top.
            for (int k = e[COPIES]; k >= 0; k--) {
                int tk = t - k * TRAIL_LAG;
                if (tk >= 0)
                    drawAt(g, e, tk);
            }
        }
    }

    private void drawAt(Graphics g, int[] e, int t) {
        int duration = e[DURATION];
        // Clamped so the piece stays at its end point during hold.
        if (t > duration)
            t = duration;
        int x;
        int y;
        if (e[MOTION] == FALLING) {
            // a triangle wave of +-6 px with a 1200 ms period
            int phase = t % 1200;
            int flutter = (phase < 600 ? phase : 1200 - phase) / 50 - 6;
            x = e[X0] + flutter;
            // Falls 120 px in 1000 ms; it stops at the end of duration.
            y = e[Y0] + t * FALL_SPEED / 1000;
        } else if (e[MOTION] == EASE_OUT) {
            // p = 1 - (1 - t/d)^2 in 16.16 fixed point
            int rest = MathUtil.toFixed(duration - t) / duration;
            int p = 65536 - MathUtil.multiply(rest, rest);
            x = e[X0] + MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(e[X1] - e[X0]), p));
            y = e[Y0] + MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(e[Y1] - e[Y0]), p));
        } else {
            // Any motion other than FALLING and EASE_OUT moves in a straight line.
            x = MathUtil.interpolate(e[X0], e[X1], t, duration);
            y = MathUtil.interpolate(e[Y0], e[Y1], t, duration);
        }
        sprite.setFrame(e[FRAME]);
        sprite.draw(g, x, y);
        // A dot is drawn only when a colour is set, so a dot that stays black throughout cannot be
        // drawn.
        if (e[RGB0] != 0 || e[RGB1] != 0)
            g.fillRect(x - 1, y - 1, 2, 2, mix(e[RGB0], e[RGB1], t, duration));
    }

    /** The colour between a and b at t of duration, channel by channel. */
    private static int mix(int a, int b, int t, int duration) {
        int r = MathUtil.interpolate(a >> 16 & 0xFF, b >> 16 & 0xFF, t, duration);
        int gr = MathUtil.interpolate(a >> 8 & 0xFF, b >> 8 & 0xFF, t, duration);
        int bl = MathUtil.interpolate(a & 0xFF, b & 0xFF, t, duration);
        // Each channel stays in 0..255 because t never passes duration here.
        return r << 16 | gr << 8 | bl;
    }

    /** Removes all effects. */
    public final void close() {
        count = 0;
    }
}
