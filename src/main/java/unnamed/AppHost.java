package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Full-screen canvas that owns the frame thread: each frame ticks the game loop, then repaints.
 * MIDP key codes become the game's key bits, one release after every press.
 */
public final class AppHost extends Canvas implements Runnable {
    /**
     * The most recently constructed host. The static getDisplay() and release() act on this one.
     */
    private static AppHost current;
    private final Display display;
    private final Surface surface = new Surface();
    private GameLoop loop;
    private InputListener input;
    private Thread thread;
    /**
     * Only the last mapped key pressed is tracked, so that release() can send its release if the
     * canvas lost focus while the key was down.
     */
    private int heldKey;

    public AppHost(Display display) {
        this.display = display;
        this.setFullScreenMode(true);
        current = this;
    }

    public final void attach(GameLoop loop, InputListener input) {
        this.loop = loop;
        this.input = input;
    }

    public final void start() {
        this.display.setCurrent(this);
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.thread = null;
    }

    public void run() {
        // The loop runs only while this thread is the one stored in the field. stop() clears the
        // field, so the loop ends after the frame in progress. A later start() replaces the field,
        // so the old thread ends too.
        while (this.thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            this.loop.tick(start);
            this.repaint();
            this.serviceRepaints();
            // Frame budget is 40 ms. The sleep is at least 1 ms even after an overrun: a 55 ms
            // frame gives rest = -15 and sleeps 1 ms.
            long rest = 40 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(javax.microedition.lcdui.Graphics g) {
        this.surface.bind(g);
        this.loop.paint(this.surface);
    }

    /** The game's key bit for a MIDP key code, or 0 for a key the game does not use. */
    private int toGameKey(int keyCode) {
        // These codes are matched before getGameAction is called, so they never reach it.
        switch (keyCode) {
        case -6:
        case -21:
            return 32;
        case -7:
        case -22:
            return 64;
        case -8:
            return 524288;
        case KEY_STAR:
            return 131072;
        case KEY_POUND:
            return 262144;
        }
        int action;
        try {
            // getGameAction throws for a code that is not a valid key. That key maps to 0 and is
            // ignored.
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digit keys take consecutive bits: KEY_NUM0 gives 128 and KEY_NUM9 gives 128 << 9 =
            // 65536.
            return 128 << (keyCode - KEY_NUM0);
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int key = this.toGameKey(keyCode);
        if (key != 0) {
            this.heldKey = key;
            this.input.keyPressed(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = this.toGameKey(keyCode);
        if (key != 0) {
            // Any mapped release clears the held key, even if it was not the key stored.
            this.heldKey = 0;
            this.input.keyReleased(key);
        }
    }

    protected void pointerPressed(int x, int y) {
        this.input.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        this.input.pointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        this.input.pointerDragged(y);
    }

    protected void hideNotify() {
        this.loop.saveAndStopSound();
        this.loop.resume();
    }

    protected void showNotify() {
        this.loop.pause();
    }

    /** The display the game is shown on, or null before the host exists. */
    public static Display getDisplay() {
        return current == null ? null : current.display;
    }

    /**
     * Called when the game comes back to the front: a key held while it was away is released,
     * and the canvas is made the current screen again.
     */
    public static void release() {
        AppHost host = current;
        if (host == null) {
            return;
        }
        // The held key is cleared before the listener is called, so a second release() sends
        // nothing.
        if (host.heldKey != 0) {
            int key = host.heldKey;
            host.heldKey = 0;
            host.input.keyReleased(key);
        }
        if (host.display.getCurrent() != host) {
            host.display.setCurrent(host);
        }
    }
}
