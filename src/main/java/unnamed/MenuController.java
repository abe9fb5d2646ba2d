package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound and vibration player. Sounds are numbered resources (1291 the menu music, 1292..1310
 * the effects) in WAV format, fetched through GameCanvas.loadResource. One sound plays at a time:
 * playing a sound stops the one before. Players are created and started on a worker thread, so a
 * slow media device never holds up a game tick; play and stop only post a request, and a newer
 * request replaces one that has not been served yet.
 */
public final class MenuController implements Runnable {
    private static final String CONTENT_TYPE = "audio/x-wav";
    private static final int VIBRATE_MILLIS = 200;
    /** Request value: no request waiting. Any other negative request means stop. */
    private static final int NONE = -2;
    private static final int STOP = -1;

    private GameCanvas source;
    private Thread worker;
    private int volume = 100;
    private int loopCount = 1;
    private int preloadedId = -1;
    private byte[] preloadedData;
    private int request = NONE;
    private int requestLoops;
    /** Used by the worker thread only. */
    private Player player;

    private MenuController() {
    }

    public static MenuController create() {
        return new MenuController();
    }

    /** The canvas whose loadResource(id) gives the sound data. */
    public final void attach(GameCanvas source) {
        this.source = source;
    }

    /** Starts the worker thread that serves the play and stop requests. */
    public final void start() {
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /** Volume 0..100 for the sounds started from now on. */
    public final void setVolume(int level) {
        // Read when a player starts, so the sound already playing keeps its volume.
        this.volume = level;
    }

    /** Keeps the data of one sound in memory, so it need not be read again for each play. */
    public final void preload(int id) {
        // Read outside the lock so the worker is not held up while the data loads.
        byte[] data = this.source.loadResource(id);
        // Id and data change together under the lock, so the worker never pairs one id with
        // another sound's data.
        synchronized (this) {
            this.preloadedId = id;
            this.preloadedData = data;
        }
    }

    /** Loop count of the next play: -1 repeats until stopped, 1 plays once. */
    public final void setLoopCount(int count) {
        this.loopCount = count;
    }

    /** Stops the current sound and plays sound id. */
    public final synchronized void play(int id) {
        this.request = id;
        // The loop count is taken now, so a later setLoopCount does not change this request.
        this.requestLoops = this.loopCount;
        this.notify();
    }

    public final synchronized void stop() {
        this.request = STOP;
        this.notify();
    }

    /** A short buzz; the callers check the vibration option. */
    public final void vibrate() {
        Display display = AppHost.getDisplay();
        if (display != null) {
            display.vibrate(VIBRATE_MILLIS);
        }
    }

    public final void run() {
        while (true) {
            int id;
            int loops;
            byte[] data = null;
            synchronized (this) {
                while (this.request == NONE) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker for good; start does not make a new one
                        // because worker is already set.
                        return;
                    }
                }
                id = this.request;
                loops = this.requestLoops;
                // Cleared before the request is served, so a play or stop posted during loading
                // wakes the next round.
                this.request = NONE;
                if (id == this.preloadedId) {
                    // The kept data is used only for the preloaded id; any other sound is read
                    // again.
                    data = this.preloadedData;
                }
            }
            // The old sound is closed before the new one loads, and for a stop request this is all
            // that happens.
            this.closePlayer();
            if (id >= 0) {
                if (data == null) {
                    data = this.source.loadResource(id);
                }
                if (data != null) {
                    this.startPlayer(data, loops);
                }
            }
        }
    }

    private void startPlayer(byte[] data, int loops) {
        try {
            // createPlayer returns null for a type the device cannot play.
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), CONTENT_TYPE);
            if (p == null) {
                return;
            }
            // Kept before realize, so a failure in any later step is closed by the catch.
            this.player = p;
            p.realize();
            p.prefetch();
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
            // 1 is the default; some implementations start playing on setLoopCount and count the
            // loops as extra repeats, so it is set only to loop.
            if (loops != 1) {
                p.setLoopCount(loops);
            }
            p.start();
        } catch (Throwable t) {
            // No sound device, a busy device or bad data: the game goes on without this sound.
            this.closePlayer();
        }
    }

    /** Closes the current player; a closed player is not used again. */
    private void closePlayer() {
        Player p = this.player;
        this.player = null;
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Throwable t) {
        }
        try {
            p.close();
        } catch (Throwable t) {
        }
    }
}
