/*
 * Runs a game's lifecycle on a host. It loads resources one step per tick, then forwards frame
 * updates, painting and key and pointer input to a ScreenHost, and saves or restores progress in a
 * file. The state field selects the mode: -1 until initialize succeeds, 0 while loading, 1 once
 * running, -2 for the error screen; tick, paint and the input handlers all switch on it. Each
 * entry point catches Throwable, records the message through logError and calls shutdown, which
 * either ends the app or switches to the error screen. Music and effects go through playMusic and
 * playSound into play, which checks the screen's sound setting.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameCanvas implements GameLoop, InputListener {
	static {
		// colour tables built here but never used
		int[] zoneSkinA = { 0x955436, 0xABE1FA, 0xD83D96,
				0xF7941D, 0xED1C24, 0xFFF200, 0x00A151, 0x0072BC };
		int[] zoneSkinB = { 0x0072BC, 0x955436, 0x00A151,
				0xF7941D, 0xED1C24, 0xFFF200 };
	}
	private AppHost app;
	private MenuController sound;
	private Graphics gfx;
	private ScreenHost game;
	private BoardTables model;
	private int width;
	private int height;
	private int state = -1;
	private boolean exitRequested = false;
	private Panel errorPanel;
	/**
	 * Counts down by elapsed ticks each frame; key events are dropped while it stays above zero.
	 */
	private int inputLock = 0;
	private boolean active = false;
	private ImageData message = new ImageData("");
	/**
	 * Next loading step for state 0; after each step its value is also copied into progressValue.
	 */
	private int phase = 0;
	/**
	 * Starts at -1, so the first tick sees an elapsed time of almost the whole clock value;
	 * firstFrame caps that frame at one tick.
	 */
	private long lastTime = -1L;
	private boolean firstFrame = true;
	/**
	 * Remembers the last painted surface so gfx is rebound only when paint receives a different
	 * one.
	 */
	private Surface lastTarget = null;
	private FrameSkin[] fonts = new FrameSkin[5];
	/**
	 * Whether the saved game was running. saveGame writes it as the last value and loadGame reads
	 * it back.
	 */
	private boolean savedWhileRunning = false;
	private int progressValue;
	private int progressMax;
	/**
	 * Frame countdown set by vibrate; tick triggers the vibration when it reaches zero, and resume
	 * clears it.
	 */
	private int vibrateDelay = 0;
	/**
	 * Sound id of the playing music, or -1; resumeMusic replays whatever is stored here.
	 */
	private int currentMusic = -1;
	private int lastSound = -1;
	/**
	 * Set to 500 by playSound and reduced by ticks every frame; only a positive value blocks a
	 * repeat.
	 */
	private int soundCooldown = -1;

	public GameCanvas(AppHost app) {
		this.app = app;
		MathUtil.init();
	}

	public final void initialize() {
		// On an invalid key this returns before state leaves -1 and before gfx exists, so tick
		// does nothing afterwards.
		if (ScreenHost.isPrimaryKeyInvalid())
			return;
		MathUtil.reset();
		// Seeds MathUtil from the current time, truncated to int, after reset clears its earlier
		// state.
		MathUtil.seed((int) ScreenHost.currentTime());
		this.width = this.app.getWidth();
		this.height = this.app.getHeight();
		this.gfx = new Graphics(null, this.width, this.height);
		this.state = 0;
		this.progressMax = 10;
		String debug;
		if ((debug = SDKMIDlet.a("ShowDebug")) != null)
			debug.equals("true");
	}

	/**
	 * A save happens only when the screen reports a running game, after its pending move is
	 * finished; sound stops either way.
	 */
	public final void saveAndStopSound() {
		if (this.game != null) {
			this.game.finishMoveQuietly();
			if (this.game.isGameRunning())
				this.saveGame();
		}
		this.stopSound();
	}

	public final void resume() {
		this.vibrateDelay = 0;
		// resume and pause flip active in opposite directions; each also forces a one-tick first
		// frame.
		if (!this.active) {
			this.active = true;
			this.firstFrame = true;
		}
	}

	public final void pause() {
		// Only an active canvas opens the game menu and forces a one-tick frame; AppHost.release
		// runs even if it was already paused.
		if (this.active) {
			this.active = false;
			try {
				if (this.game != null)
					this.game.setGameMenuOpen(true);
			} catch (Throwable t) {
			}
			this.firstFrame = true;
			this.resumeMusic();
		}
		AppHost.release();
	}

	public final void setMessage(String msg) {
		// logError appends this stored message to each error text.
		this.message = new ImageData(msg);
	}

	/**
	 * Builds "tag|message" in the error panel. It does nothing before phase 4 creates the panel,
	 * and its own failures are swallowed so it cannot throw from inside a catch block.
	 */
	private void logError(String tag) {
		if (this.errorPanel != null) {
			ImageData d = new ImageData(tag);
			try {
				ImageData msg = new ImageData("").append(d).append("|")
						.append(this.message);
				this.errorPanel.setText(msg);
			} catch (Throwable t) {
			}
		}
	}

	public final void exit() {
		this.shutdown(0);
	}

	/**
	 * Code 0, no error panel yet, or a second failure while already in state -2 ends the app;
	 * otherwise the state becomes -2 so paint shows the error panel.
	 */
	private void shutdown(int code) {
		if (code == 0 || this.errorPanel == null || this.state == -2) {
			SDKMIDlet.c();
		} else {
			this.state = -2;
			System.gc();
			System.gc();
		}
	}

	public final void tick(long now) {
		// The difference is cast to int before MathUtil.tickDelta turns milliseconds into a tick
		// count.
		int elapsed = (int) (now - this.lastTime);
		this.lastTime = now;
		int ticks = MathUtil.tickDelta(elapsed);
		if (this.firstFrame) {
			ticks = 1;
			this.firstFrame = false;
		}
		MathUtil.beginFrame();
		if (this.vibrateDelay > 0) {
			this.vibrateDelay--;
			if (this.vibrateDelay == 0) {
				this.sound.vibrate();
			}
		}
		// Both counters drop by the tick count, e.g. a 3-tick frame turns 500 into 497. They may
		// go negative, which the positive-only checks treat as expired.
		this.soundCooldown -= ticks;
		this.inputLock -= ticks;
		try {
			switch (this.state) {
			case 0:
				MathUtil.pulse();
				// Loading runs one step per tick so progress can be drawn between steps; phases 1
				// and 9 do nothing but still advance the bar. Reordering breaks dependencies:
				// phase 6 needs the model from phase 2 and the text table from phase 3.
				switch (this.phase++) {
				case 0:
					// The screen is created first, so drawProgress can show its cached screen
					// behind the bar for the rest of loading.
					this.game = new ScreenHost(this);
					this.game.setViewSize(this.width, this.height);
					break;
				case 2:
					this.model = new BoardTables(this);
					break;
				case 3:
					TextTable.load(MathUtil.readResource("/hdr"));
					break;
				case 4:
					this.fonts[0] = new FrameSkin(0);
					this.fonts[0].setFrames(0, 1);
					this.fonts[1] = new FrameSkin(1);
					this.fonts[1].setFrames(2, 3);
					this.fonts[2] = new FrameSkin(2);
					this.fonts[2].setFrames(4, 5);
					this.fonts[3] = new FrameSkin(3);
					this.fonts[3].setFrames(6, 7);
					this.fonts[4] = new FrameSkin(4);
					this.fonts[4].setFrames(8, 9);
					ImageData msg = new ImageData("No Error");
					Bounds bounds = new Bounds(this.width, this.height);
					// Until the error panel exists, any caught error ends the app through shutdown
					// instead of showing the error screen.
					this.errorPanel = new Panel();
					this.errorPanel.setup(this.fonts[0], msg, bounds, 0, false);
					break;
				case 5:
					TextTable.setIndex(1);
					break;
				case 6:
					this.game.start(this.model, this.width, this.height);
					break;
				case 7:
					BoardTables.attachView(this.game);
					break;
				case 8:
					// The saved game loads after phase 6 has started the screen, so loadGame finds
					// game set and restores its state as well as the model.
					this.loadGame();
					break;
				case 10:
					this.sound = MenuController.create();
					this.sound.attach(this);
					this.sound.start();
					this.sound.setVolume(100);
					this.sound.preload(1291);
					// From the next tick on, frame updates go to the screen.
					this.state = 1;
					break;
				}
				// progressValue mirrors the phase counter, so with progressMax 10 the bar reads 5/10
				// after phase 4 and full once phase 10 switches to state 1.
				this.progressValue = this.phase;
				return;
			case 1:
				if (this.game != null)
					this.game.update(ticks);
				return;
			}
		} catch (OutOfMemoryError oom) {
			this.logError("run " + oom.getClass().getName() + " "
					+ oom.getMessage());
			this.shutdown(2);
		} catch (Throwable t) {
			this.logError("run " + t.getClass().getName() + " " + t.getMessage());
			t.printStackTrace();
			this.shutdown(1);
		}
	}

	public final synchronized void paint(Surface surface) {
		surface.begin();
		surface.end();
		try {
			// The graphics wrapper is retargeted with the stored width and height, not the
			// surface's size.
			if (surface != this.lastTarget) {
				this.gfx.setTarget(surface, this.width, this.height);
				this.lastTarget = surface;
			}
			switch (this.state) {
			// State -2 is the error screen; errorPanel is non-null here because shutdown only enters
			// -2 once an error panel exists.
			case -2:
				this.gfx.fillRect(null, -16777216);
				this.errorPanel.draw(this.gfx);
				return;
			case 0:
				this.gfx.fillRect(null, -16777216);
				this.drawProgress(this.gfx);
				return;
			case 1:
				if (this.game != null)
					this.game.renderScreen(this.gfx);
				return;
			}
		} catch (OutOfMemoryError oom) {
			this.logError("paint " + oom.getClass().getName() + " "
					+ oom.getMessage());
			this.shutdown(2);
		} catch (Throwable t) {
			this.logError("paint " + t.getClass().getName() + " "
					+ t.getMessage());
			this.shutdown(1);
		}
	}

	public final void keyPressed(int key) {
		// Keys that isActionKey accepts never reach the game or the error screen.
		if (isActionKey(key))
			return;
		if (this.inputLock > 0)
			return;
		try {
			// On the error screen a press only sets exitRequested; the matching release then
			// exits, so leaving needs a full press and release.
			if (this.state == 1 && this.game != null) {
				this.game.handleKeyPress(key);
			} else if (this.state != 2 && this.state == -2) {
				this.exitRequested = true;
			}
		} catch (OutOfMemoryError oom) {
			this.logError("KeyPressed " + oom.getClass().getName() + " "
					+ oom.getMessage());
			this.shutdown(2);
		} catch (Throwable t) {
			this.logError("KeyPressed " + t.getClass().getName() + " "
					+ t.getMessage());
			this.shutdown(1);
		}
	}

	public final void keyReleased(int key) {
		if (isActionKey(key))
			return;
		if (this.inputLock > 0)
			return;
		try {
			if (this.state == 1 && this.game != null) {
				this.game.handleKeyRelease(key);
				return;
			}
			if (this.state != 2 && this.state == -2) {
				// Keys 1 and 2 scroll the error text and return before the exit check, so
				// scrolling never closes the app.
				if (key == 1 && this.errorPanel != null) {
					this.errorPanel.scrollUp();
					return;
				}
				if (key == 2 && this.errorPanel != null) {
					this.errorPanel.scrollDown();
					return;
				}
				if (this.exitRequested) {
					this.shutdown(0);
					return;
				}
				return;
			}
			return;
		} catch (OutOfMemoryError oom) {
			this.logError("KeyReleased " + oom.getClass().getName() + " "
					+ oom.getMessage());
			this.shutdown(2);
		} catch (Throwable t) {
			this.logError("KeyReleased " + t.getClass().getName() + " "
					+ t.getMessage());
			this.shutdown(1);
		}
	}

	/**
	 * True for the ten single-bit values 128 through 65536, that is 2^7 to 2^16.
	 */
	private static boolean isActionKey(int key) {
		switch (key) {
		case 128:
		case 256:
		case 512:
		case 1024:
		case 2048:
		case 4096:
		case 8192:
		case 16384:
		case 32768:
		case 65536:
			return true;
		default:
			return false;
		}
	}

	public final void pointerPressed(int x, int y) {
		// Uses the same key check as initialize, so taps are ignored when it fails.
		if (ScreenHost.isPrimaryKeyInvalid())
			return;
		try {
			if (this.state == 2)
				return;
			if (this.state == 1 && this.game != null) {
				// When the more-games overlay is open and interactive it takes the tap; otherwise
				// the tap goes to the board.
				if (ScreenHost.moreGames != null && ScreenHost.moreGames.isOpen()) {
					if (ScreenHost.moreGames.isInteractive()) {
						ScreenHost.moreGames.pointerPressed(x, y);
						return;
					}
				}
				this.game.handlePress(x, y);
			}
		} catch (OutOfMemoryError oom) {
			this.logError("appPointerPressed " + oom.getClass().getName() + " "
					+ oom.getMessage());
			this.shutdown(2);
		} catch (Throwable t) {
			this.logError("appPointerPressed " + t.getClass().getName() + " "
					+ t.getMessage());
			this.shutdown(1);
		}
	}

	public final void pointerReleased(int x, int y) {
		try {
			if (this.state == 1 && this.game != null)
				this.game.handleRelease(y);
		} catch (OutOfMemoryError oom) {
			this.logError("PointerReleased " + oom.getClass().getName() + " "
					+ oom.getMessage());
			this.shutdown(2);
		} catch (Throwable t) {
			this.logError("PointerReleased " + t.getClass().getName() + " "
					+ t.getMessage());
			this.shutdown(1);
		}
	}

	public final void pointerDragged(int y) {
		try {
			if (this.state == 1 && this.game != null)
				this.game.handleDrag(y);
		} catch (OutOfMemoryError oom) {
			this.logError("PointerDragged " + oom.getClass().getName() + " "
					+ oom.getMessage());
			this.shutdown(2);
		} catch (Throwable t) {
			this.logError("PointerDragged " + t.getClass().getName() + " "
					+ t.getMessage());
			this.shutdown(1);
		}
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * Returns null when reading fails, so callers must check the result.
	 */
	public final byte[] loadResource(int id) {
		try {
			return MathUtil.readIndexed(id);
		} catch (IOException e) {
			return null;
		}
	}

	public final FrameSkin getFont(int idx) {
		// Slots 0 to 4 stay null until phase 4 fills them.
		return this.fonts[idx];
	}

	public static ImageData getText(int id) {
		// Negative ids select the alternate table: -1 gives entry 0 and -5 gives entry 4.
		if (id < 0)
			return TextTable.getAlt(-id - 1);
		return TextTable.get(id, null);
	}

	public static ImageData getTextWith(int id, ImageData arg) {
		return TextTable.get(id, arg);
	}

	/**
	 * Layout: magic int, version 164, model data, then the screen state and running flag when a
	 * screen exists. The flag is cleared first and again on any IOException.
	 */
	public final void saveGame() {
		boolean running = BoardTables.isGameRunning();
		DataOutputStream dos = null;
		this.savedWhileRunning = false;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(0x4D554247);
			dos.writeInt(164);
			BoardTables.save(dos);
			if (this.game != null) {
				this.savedWhileRunning = running;
				this.game.saveState(dos);
				dos.writeBoolean(this.savedWhileRunning);
			}
			byte[] data = baos.toByteArray();
			// The file is written only after the whole buffer is built, so an IOException during
			// serializing never reaches writeFile.
			MathUtil.writeFile("savegamemub.dat", data);
		} catch (IOException e) {
			this.savedWhileRunning = false;
		} finally {
			MathUtil.close(dos);
		}
	}

	/**
	 * Returns true only when the magic and version match. A missing file or a different header
	 * returns false without changing the model.
	 */
	private boolean loadGame() {
		boolean ok = false;
		this.savedWhileRunning = false;
		DataInputStream dis = null;
		try {
			byte[] data = MathUtil.readFile("savegamemub.dat");
			if (data == null)
				return ok;
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			int magic = dis.readInt();
			int ver = dis.readInt();
			// Model data comes before the screen's data; loading must read in the same order
			// saveGame wrote it.
			if (magic == 0x4D554247 && ver == 164) {
				BoardTables.load(dis);
				if (this.game != null) {
					this.game.loadState(dis);
					this.savedWhileRunning = dis.readBoolean();
				}
				return true;
			}
			MathUtil.close(dis);
		} catch (IOException e) {
			this.savedWhileRunning = false;
		} finally {
			MathUtil.close(dis);
		}
		return false;
	}

	public final void setProgressMax(int max) {
		this.progressMax = max;
	}

	public final void setProgressValue(int val) {
		this.progressValue = val;
	}

	public final void drawProgress(Graphics g) {
		if (this.game != null) {
			this.game.drawCachedScreen(g);
		} else {
			g.fillRect(null, 0x003C7A);
		}
		Bounds b = MathUtil.newBounds();
		// The outer bar has 3-pixel side margins, is 20 high and is centred vertically; since >>
		// binds looser than minus, a 320-high screen gives y = 300 >> 1 = 150.
		b.set(3, (this.height - 20 >> 1), this.width - 6, 20);
		g.fillRect(b, 0x2D2D2D);
		// The inner fill sits 2 pixels inside the outer frame on every side.
		b.x += 2;
		b.y += 2;
		b.width -= 4;
		b.height -= 4;
		// The inner bar scales by progressValue/progressMax; with a 240-wide screen the inner width
		// is 230, so 5 of 10 draws 115. progressMax must not be zero.
		b.width = b.width * this.progressValue / this.progressMax;
		g.fillRect(b, 0x007DC1);
		MathUtil.releaseBounds(b);
	}

	/**
	 * Three ticks later, tick makes the phone vibrate.
	 */
	public final void vibrate() {
		// Does nothing until phase 10 has created the sound controller.
		if (this.sound != null)
			this.vibrateDelay = 3;
	}

	public final void playMusic(int music) {
		int item = -1;
		// A stop request, music -1, is still let through when sound is off.
		if (this.game != null && music != -1 && !this.game.isSoundEnabled())
			return;
		// Only index 0 is accepted, mapping to sound 1291; asking again for the playing music is
		// ignored, and any other index stops the sound.
		if (music >= 0 && music <= 0) {
			item = music + 1291;
			if (item != -1 && this.currentMusic == item)
				return;
		} else {
			item = -1;
			this.stopSound();
		}
		this.currentMusic = item;
		// Clears lastSound so the next effect is not held back by the cooldown.
		this.lastSound = -1;
		this.play(item, -1);
	}

	public final void resumeMusic() {
		this.play(this.currentMusic, -1);
	}

	public final void playSound(int sound) {
		int item = -1;
		if (this.game != null && !this.game.isSoundEnabled())
			return;
		// The same sound is ignored while the cooldown after it last played is still running.
		if (this.soundCooldown > 0 && this.lastSound == sound)
			return;
		// An effect clears currentMusic, so resumeMusic does not restart earlier music after it.
		this.currentMusic = -1;
		this.lastSound = sound;
		this.soundCooldown = 500;
		// Indices 1 to 19 map to sounds 1292 to 1310; anything else gives -1, which play
		// ignores.
		if (sound > 0 && sound < 20) {
			item = sound + 1292 - 1;
		} else {
			item = -1;
		}
		this.play(item, 1);
	}

	/**
	 * Negative ids are ignored, and nothing plays while the sound is off.
	 */
	private void play(int item, int flags) {
		if (item < 0)
			return;
		if (this.game != null && !this.game.isSoundEnabled())
			return;
		// Music passes -1 and effects pass 1 as the loop count.
		this.sound.setLoopCount(flags);
		if (this.sound != null)
			this.sound.play(item);
	}

	public final void stopSound() {
		if (this.sound != null)
			this.sound.stop();
	}
}
