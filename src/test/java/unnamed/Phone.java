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

    /** keepStorage: the record stores of the previous phone stay, as after a restart. */
    Phone(boolean keepStorage) throws Exception {
        setUpDevice();
        if (!keepStorage) {
            ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
            BoardTables.newGame(); // nor a game in memory: the model's statics outlive the last phone
        }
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

    public void close() {
        checks.close();
    }
}
