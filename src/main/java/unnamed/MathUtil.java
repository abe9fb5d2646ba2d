package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static helpers: random numbers, interpolation and 16.16 fixed point, frame timing, class-path
 * and numbered resources (/res/id), record-store files, and a pool of temporary rectangles.
 */
public final class MathUtil {
    /** Frame deltas are clamped to this many ms, so a stall does not jump the game ahead. */
    private static final int MAX_TICK = 100;

    private static final Random random = new Random();
    /**
     * Rectangles are reused from frame to frame, so one kept past beginFrame may be handed out
     * again and overwritten.
     */
    private static Bounds[] boundsPool = new Bounds[4];
    private static int boundsUsed;

    private MathUtil() {
    }

    /** Prepares the rectangle pool. */
    public static void init() {
        for (int i = 0; i < boundsPool.length; i++)
            boundsPool[i] = new Bounds();
        boundsUsed = 0;
    }

    /** Lets go of released images and data: asks the VM to collect garbage. */
    public static void reset() {
        System.gc();
    }

    public static void seed(int seed) {
        random.setSeed(seed);
    }

    /** A uniform number in 0..n-1; 0 when n is not positive. */
    public static int random(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /** Linear: from at t = 0, to at t = duration. */
    public static int interpolate(int from, int to, int t, int duration) {
        if (duration == 0)
            return to;
        // The product is taken in long because it can exceed int: a distance of 200000 by t =
        // 20000 is 4,000,000,000.
        return from + (int) ((long) (to - from) * t / duration);
    }

    public static int toFixed(int v) {
        // Only values in -32768..32767 fit without overflow.
        return v << 16;
    }

    public static int fromFixed(int v) {
        // The shift rounds down, so fromFixed(-1) is -1, not 0.
        return v >> 16;
    }

    public static int multiply(int a, int b) {
        // 1.5 (98304) times 2.0 (131072) is 3.0 (196608); the long keeps the 48-bit product before
        // the shift.
        return (int) ((long) a * b >> 16);
    }

    /** The frame time in ms, clamped to 0..MAX_TICK. */
    public static int tickDelta(int ms) {
        if (ms < 0)
            return 0;
        // A 250 ms stall counts as 100 ms.
        return ms > MAX_TICK ? MAX_TICK : ms;
    }

    /** Starts a frame: rectangles handed out by newBounds in the last frame are free again. */
    public static void beginFrame() {
        boundsUsed = 0;
    }

    /** Between two loading steps: gives the paint thread a turn. */
    public static void pulse() {
        Thread.yield();
    }

    /** A whole class-path resource, or null when it is missing or unreadable. */
    public static byte[] readResource(String name) {
        InputStream in = MathUtil.class.getResourceAsStream(name);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(chunk)) > 0)
                out.write(chunk, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Numbered resource id: the file /res/id. */
    public static byte[] readIndexed(int id) throws IOException {
        byte[] data = readResource("/res/" + id);
        if (data == null)
            throw new IOException("missing resource " + id);
        return data;
    }

    /** The contents of the record store named name, or null when there is none. */
    public static byte[] readFile(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Only the first record found is used; an empty store gives null.
            byte[] data = records.hasNextElement() ? records.nextRecord() : null;
            records.destroy();
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Replaces the record store named name with one record holding data. Returns 1 on success, 0 on failure. */
    public static int writeFile(String name, byte[] data) {
        RecordStore store = null;
        try {
            try {
                // Deleting first means no old record survives next to the new one; a store that is
                // not there yet is not an error.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException e) {
            }
            store = RecordStore.openRecordStore(name, true);
            // If this fails after the delete, the file is gone and 0 is returned.
            store.addRecord(data, 0, data.length);
            return 1;
        } catch (Exception e) {
            return 0;
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Closes quietly; null is allowed. */
    public static void close(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void close(DataOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /** A temporary rectangle, valid until releaseBounds or the next frame. */
    public static Bounds newBounds() {
        // When every rectangle is out, the pool doubles; the old rectangles keep their places.
        if (boundsUsed == boundsPool.length) {
            Bounds[] grown = new Bounds[boundsPool.length << 1];
            System.arraycopy(boundsPool, 0, grown, 0, boundsPool.length);
            boundsPool = grown;
        }
        Bounds b = boundsPool[boundsUsed];
        if (b == null)
            b = boundsPool[boundsUsed] = new Bounds();
        boundsUsed++;
        return b;
    }

    /** Gives back the rectangle handed out last. */
    public static void releaseBounds(Bounds b) {
        // Only the most recently handed-out rectangle can be given back; any other is freed at the
        // next beginFrame.
        if (boundsUsed > 0 && boundsPool[boundsUsed - 1] == b)
            boundsUsed--;
    }

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * A sprite from two numbered resources: image (a PNG) and table (its frame table, text: one
     * frame a line "sourceX sourceY width height offsetX offsetY", '#' starts a comment line).
     */
    public static Sprite loadSprite(int image, int table) {
        return new Sprite(loadImage(image), parseTable(load(table)));
    }

    /** A picture from numbered resource id (a PNG). The flag is false at every call. */
    public static MenuModel loadModel(int id, boolean unused) {
        return new MenuModel(loadImage(id));
    }

    private static byte[] load(int id) {
        try {
            return readIndexed(id);
        } catch (IOException e) {
            // Unchecked, so a missing sprite or picture ends the caller instead of giving null.
            throw new RuntimeException(e.getMessage());
        }
    }

    private static Image loadImage(int id) {
        byte[] data = load(id);
        return Image.createImage(data, 0, data.length);
    }

    private static int[] parseTable(byte[] data) {
        // Room for ten frames to start with; the array doubles when full.
        int[] values = new int[60];
        int n = 0;
        boolean comment = false;
        boolean inNumber = false;
        boolean negative = false;
        int value = 0;
        // One pass past the end with a pretend newline, so a number at the very end of the data is
        // still stored.
        for (int i = 0; i <= data.length; i++) {
            int c = i < data.length ? data[i] : '\n';
            if (comment) {
                comment = c != '\n';
                continue;
            }
            // Any other char, such as a space, comma or '\r', ends a number; a '-' anywhere within
            // it makes the whole number negative.
            if (c == '-' || c >= '0' && c <= '9') {
                if (!inNumber) {
                    inNumber = true;
                    negative = false;
                    value = 0;
                }
                if (c == '-')
                    negative = true;
                else
                    value = value * 10 + (c - '0');
                continue;
            }
            if (inNumber) {
                if (n == values.length) {
                    int[] grown = new int[n << 1];
                    System.arraycopy(values, 0, grown, 0, n);
                    values = grown;
                }
                values[n++] = negative ? -value : value;
                inNumber = false;
            }
            // A '#' also ends a number directly before it, and the rest of the line is skipped.
            if (c == '#')
                comment = true;
        }
        // An incomplete last row is dropped: 20 values give 18, three frames.
        int[] table = new int[n - n % 6];
        System.arraycopy(values, 0, table, 0, table.length);
        return table;
    }
}
