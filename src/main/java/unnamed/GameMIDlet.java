package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

/**
 * The application's MIDlet. The first startApp shows the splash; once it has run, the splash calls
 * afterSplashInit and afterSplashStart, which create the host canvas and the game and start the
 * frame loop.
 */
public final class GameMIDlet extends SDKMIDlet {
    private ScreenHost splash;
    private AppHost host;
    private GameCanvas game;

    protected void startApp() {
        // startApp runs again after every pauseApp; a second splash would restart the checks.
        if (this.splash == null) {
            this.splash = new ScreenHost(this, 0);
            this.splash.startSplash();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // host stays null until the splash has called afterSplashInit, so an exit during the
        // splash has nothing to stop.
        if (this.host != null) {
            this.host.stop();
        }
    }

    public void afterSplashInit() {
        this.host = new AppHost(Display.getDisplay(this));
        this.game = new GameCanvas(this.host);
        this.host.attach(this.game, this.game);
        this.game.initialize();
    }

    /**
     * Must follow afterSplashInit, which creates the host this starts.
     */
    public void afterSplashStart() {
        this.host.start();
    }
}
