package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Stand-in for the maker's SDK base class of the MIDlet, written only from what the game calls:
 * the application property lookup a(key), the quit call c(), and the two steps the splash runs
 * once it has finished (afterSplashInit, afterSplashStart).
 */
public abstract class SDKMIDlet extends MIDlet {
    private static SDKMIDlet instance;
    private static boolean quitting;

    protected SDKMIDlet() {
        instance = this;
    }

    /** The running MIDlet's application property, or null when it is absent. */
    public static String a(String key) {
        return instance == null ? null : instance.getAppProperty(key);
    }

    /** Quits the application; a second call while quitting does nothing. */
    public static void c() {
        if (quitting || instance == null) {
            return;
        }
        quitting = true;
        try {
            instance.destroyApp(true);
        } catch (MIDletStateChangeException ignored) {
        }
        instance.notifyDestroyed();
    }

    public abstract void afterSplashInit() throws Exception;

    public abstract void afterSplashStart() throws Exception;
}
