package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Test harness: MicroEmulator's headless 240x320 device, the protection's three checks answered on
 * this thread, and the program created as the MIDlet's afterSplashInit creates it, then driven by
 * ticks, paints, keys and taps on the same thread.
 */
final class Phone implements AutoCloseable {
    private static Common emulator;
    private final MockedStatic<ScreenHost> checks;
    final GameMIDlet midlet;
    final GameCanvas canvas;
    final Image screen;
    private final Surface surface = new Surface();
    private long now = 100000L;

    /** A phone with empty storage, as on the first run. */
    Phone() throws Exception {
        this(false);
    }

    /** keepStorage: the record stores of the previous phone stay, as after a restart; nothing else does. */
    Phone(boolean keepStorage) throws Exception {
        setUpDevice();
        if (!keepStorage) {
            ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
        }
        BoardTables.newGame(); // no game in memory either: the model's statics outlive the last phone
        screen = Image.createImage(240, 320);
        checks = Mockito.mockStatic(ScreenHost.class, Mockito.CALLS_REAL_METHODS);
        checks.when(ScreenHost::isPrimaryKeyInvalid).thenReturn(false);
        checks.when(ScreenHost::isSecondaryKeyInvalid).thenReturn(false);
        checks.when(ScreenHost::isTertiaryKeyInvalid).thenReturn(false);
        midlet = new GameMIDlet();
        midlet.afterSplashInit();
        canvas = (GameCanvas) get(midlet, "game");
        surface.bind(screen.getGraphics());
    }

    /** What org.microemu.app.Headless sets up, with the resizable device at 240x320 and memory RMS. */
    private static synchronized void setUpDevice() throws Exception {
        if (emulator != null) {
            return;
        }
        Constructor<?> headless = Class.forName("org.microemu.app.Headless").getDeclaredConstructor();
        headless.setAccessible(true);
        emulator = (Common) get(headless.newInstance(), "emulator");
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The application properties (MIDlet-Version ...) of the jar's manifest, as on a launch of the jar.
        try (java.io.InputStream in = new java.io.FileInputStream("src/main/resources/META-INF/MANIFEST.MF")) {
            ((java.util.jar.Manifest) get(emulator, "jad")).read(in);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    ScreenHost host() throws Exception {
        return (ScreenHost) get(canvas, "game");
    }

    int state() throws Exception {
        return (Integer) get(host(), "state");
    }

    /** Runs frames of 40 ms for the given time, painting each. */
    void run(int millis) {
        for (int t = 0; t < millis; t += 40) {
            now += 40;
            canvas.tick(now);
            canvas.paint(surface);
        }
    }

    /** Runs frames until the ScreenHost state is the one asked for, failing after the limit. */
    void runUntilState(int wanted, int limitMillis) throws Exception {
        for (int t = 0; t < limitMillis; t += 40) {
            if (canvas != null && get(canvas, "game") != null && state() == wanted) {
                return;
            }
            run(40);
        }
        throw new AssertionError("state " + wanted + " not reached; state is " + state());
    }

    /** A key press and its release, with frames between so the input lock has passed. */
    void press(int key) {
        run(200);
        canvas.keyPressed(key);
        run(40);
        canvas.keyReleased(key);
        run(200);
    }

    /** First run: the language menu (first row) and the sound question (yes), then the main menu. */
    void toMainMenu() throws Exception {
        runUntilState(48, 5000);
        press(16);
        runUntilState(49, 2000);
        press(32);
        runUntilState(50, 15000);
    }

    void tap(int x, int y) {
        run(200);
        canvas.pointerPressed(x, y);
        run(40);
        canvas.pointerReleased(x, y);
        run(200);
    }

    /** Seeds the program's random numbers so that its next two dice are a and b. */
    static void dice(int a, int b) {
        for (int s = 0;; s++) {
            java.util.Random r = new java.util.Random(s);
            if (r.nextInt(6) == a - 1 && r.nextInt(6) == b - 1) {
                MathUtil.seed(s);
                return;
            }
        }
    }

    /** First run to the main menu with the tutorial tips switched off in Options. */
    static Phone withTipsOff() throws Exception {
        Phone p = new Phone();
        try {
            p.toMainMenu();
            p.mainMenu(3);
            p.await(57);
            p.choose(1015);
            p.press(64);
            p.await(50);
            return p;
        } catch (Throwable t) {
            p.close();
            throw t;
        }
    }

    boolean dialog() throws Exception {
        return (Boolean) get(host(), "dialogVisible");
    }

    String dialogText() throws Exception {
        return String.join(" ", (String[]) get(get(host(), "dialogPanel"), "lines"));
    }

    /** Runs until a message or prompt whose fire command is this one is up, then presses fire. */
    void answer(int command) throws Exception {
        answer(command, false);
    }

    /** As answer; tap: by a tap, on the dialog (OK) or on the left soft key (yes). */
    void answer(int command, boolean tap) throws Exception {
        for (int t = 0; t < 30000; t += 40) {
            boolean ok = (Integer) get(host(), "dialogCommand") == command;
            if (dialog() && (ok || (Integer) get(host(), "dialogYesCommand") == command)) {
                if (tap) {
                    tap(ok ? 120 : 20, ok ? 160 : 310);
                } else {
                    press(16);
                }
                return;
            }
            run(40);
        }
        throw new AssertionError("no dialog for " + command + "; state " + state()
                + (dialog() ? ", dialog: " + dialogText() : ""));
    }

    /** Runs until the prompt to pass the phone to this player (no command follows) is up, then presses fire. */
    void passedTo(int player) throws Exception {
        String name = GameCanvas.getText(110 + BoardTables.getPlayer(player).getNameId()).toString();
        for (int t = 0; t < 30000 && !dialog(); t += 40) {
            run(40);
        }
        if (!dialog() || (Integer) get(host(), "dialogCommand") != -1 || !dialogText().contains(name)) {
            throw new AssertionError("no hand-over to " + name + "; state " + state()
                    + (dialog() ? ", dialog: " + dialogText() : ""));
        }
        press(16);
    }

    /** Runs until the state is reached with no dialog up. */
    void await(int wanted) throws Exception {
        for (int t = 0; t < 30000; t += 40) {
            if (state() == wanted && !dialog()) {
                run(400);
                return;
            }
            run(40);
        }
        throw new AssertionError("state " + wanted + " not reached; state " + state()
                + (dialog() ? ", dialog: " + dialogText() : ""));
    }

    /** The row of the action in the menu that is up. */
    int row(int action) throws Exception {
        MenuPanel menu = (MenuPanel) get(host(), "commands");
        int row = 0;
        while (((int[]) get(menu, "actionIds"))[row] != action) {
            if (++row >= (Integer) get(menu, "count")) {
                throw new AssertionError("no menu row " + action);
            }
        }
        return row;
    }

    /** Moves the menu cursor to the row of the action and picks it with fire. */
    void choose(int action) throws Exception {
        MenuPanel menu = (MenuPanel) get(host(), "commands");
        int row = row(action);
        while ((Integer) get(menu, "cursor") != row) {
            press(2);
        }
        press(16);
    }

    /** Main menu entry by right presses, then fire. */
    void mainMenu(int item) throws Exception {
        while ((Integer) get(host(), "mainMenuItem") != item) {
            press(8);
        }
        press(16);
    }

    /**
     * New game on the first board with the seats' types (0 empty, 1 human, 2 computer); the turn-order
     * roll is seeded with seed (-1: the first seat rolls a double six and starts).
     */
    void newGame(int seed, int... types) throws Exception {
        mainMenu(1);
        await(51);
        press(16);
        await(53);
        int[] type = (int[]) get(host(), "playerTypes");
        for (int seat = 0; seat < 4; seat++) {
            while (type[seat] != types[seat]) {
                press(8);
            }
            press(2);
            if (type[seat] != 0) {
                press(2);
            }
        }
        if (seed < 0) {
            dice(6, 6);
        } else {
            MathUtil.seed(seed);
        }
        press(16);
        await(54);
        press(16);
        answer(1003);
    }

    public void close() {
        if (!checks.isClosed()) {
            checks.close();
        }
    }
}
