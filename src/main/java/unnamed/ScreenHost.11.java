package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScreenHost extends Canvas implements Runnable {
    private static int[] counterLimits;
    private int mode;
    private int boardLeft;
    private int timer;
    private int screenWidth;
    private int screenHeight;
    private int bottomBarHeight;
    private int state;
    private int pageIndex;
    private int lastKey;
    private boolean paused;
    private ImageData[] enemies;
    private int cursorX;
    private int cursorY;
    private ImageData commandOk;
    private boolean animating;
    private int activeAnimation;
    private Sprite borderStyle;
    private Sprite dialog;
    private Sprite confirm;
    private int[] itemWidths;
    private int bonusValue;
    private int screenState;
    private int cmdStep;
    private int currentLevel;
    private int levelCode;
    private boolean animating2;
    private int completedMask;
    private int blinkTimer;
    private boolean blinkPhase;
    private Panel helpPanel;
    private int pathX;
    private int pathY;
    private int pathIndex;
    private int animStep;
    private int animTimer;
    private boolean bounceUp;
    private boolean[] toggles;
    private int chosenSlot;
    private Overlay overlay;
    private boolean confirmingExit;
    private static String[] stringTable;
    private static byte[] data;
    private int frameCounter = 0;
    private int frameDelayMs;
    private long seed;
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image image;
    private byte headerMarker = 2;
    private final byte[] keyMap = new byte[256];
    private int headIndex;
    private int rc4J;
    private int bufCount;
    private int bitPos;
    private int bitLen;
    private int byteCount;
    private int digestH4;
    private long byteCount2;
    private int bufferLength;
    private byte[] buffer;
    private int[] sampleTable;
    private static int initCount;
    private static int expectedHash4 = 1333577059;
    private static int expectedHash6 = 1606508706;

    private void startTransition(int animation) {
        this.animStep = 0;
        this.animTimer = 0;
        this.bounceUp = true;
        this.activeAnimation = animation;
    }

    private void checkStateTransition() {
        // Screen 22 opens help 11. States 23 through 28 open nothing, and every other state opens
        // help 12.
        if(this.screenState == 22) {
            this.openScreen(11);
        } else if(this.screenState != 27 && this.screenState != 28 && (this.screenState < 23 || this.screenState > 27)) {
            this.openScreen(12);
        }
    }

    private void openScreen(int screen) {
        if(!this.toggles[2]) {
            return;
        }

        // While a help screen is up, only the last requested unseen screen is kept in pathIndex.
        if(this.animating2) {
            // already showing one: remember this screen as pending
            if((this.completedMask & 1 << screen) == 0) {
                this.pathIndex = screen;
            }

        } else if((this.completedMask & 1 << screen) == 0) {
            this.animating2 = true;
            this.currentLevel = screen;
            this.levelCode = counterLimits[this.currentLevel];
            this.helpPanel.setText(GameCanvas.getText(305 + this.levelCode));
            this.blinkTimer = 0;
            this.blinkPhase = false;
            this.pathX = this.cursorX;
            this.pathY = this.cursorY;
            // animating2 is false only for the duration of the updateHighlight call.
            this.animating2 = false;
            this.updateHighlight(56, -1);
            this.animating2 = true;
        }
    }

    private boolean canPlay() {
        // Play input needs no exit prompt, pause or animation, a ready board, and one of the
        // listed states.
        return !this.confirmingExit && !this.paused && !this.animating && !this.animating2 && BoardTables.current().isReady() && (this.state == 11 || this.state == 12 || this.state == 13 || this.state == 14 || this.state == 15 || this.state == 16 || this.state == 17 || this.state == 18 || this.state == 21 || this.state == 23);
    }

    private void resetFlags() {
        for(int index = 0; index < 4; ++index) {
            this.toggles[index] = true;
        }

        this.chosenSlot = -1;
    }

    public final boolean isSoundEnabled() {
        return this.toggles[0];
    }

    private boolean saveSettings() {
        boolean saved = false;
        DataOutputStream output = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            // Record layout: magic 21074, version 6, four toggles, then chosenSlot. loadSettings
            // reads the same order.
            output.writeInt(21074);
            output.writeInt(6);

            for(int index = 0; index < 4; ++index) {
                output.writeBoolean(this.toggles[index]);
            }

            output.writeInt(this.chosenSlot);
            // Counts as saved only when writeFile returns 1.
            if(MathUtil.writeFile("settings.dat", bytes.toByteArray()) == 1) {
                saved = true;
            }
        } catch(Exception e) {
            return saved;
        } finally {
            MathUtil.closeOutput(output);
        }

        return saved;
    }

    private boolean loadSettings() {
        boolean loaded = false;
        int magic = 0;
        int version = 0;
        DataInputStream input = null;

        try {
            byte[] bytes;
            if((bytes = MathUtil.readFile("settings.dat")) != null) {
                ByteArrayInputStream source = new ByteArrayInputStream(bytes);
                input = new DataInputStream(source);
                magic = input.readInt();
                version = input.readInt();

                for(int index = 0; index < 4; ++index) {
                    this.toggles[index] = input.readBoolean();
                }

                this.chosenSlot = input.readInt();
                loaded = true;
            }
        } catch(Exception e) {
        } finally {
            MathUtil.closeInput(input);
        }

        // A missing file, a read error, or a wrong magic or version all fall back to defaults and
        // report false.
        if(!loaded || magic != 21074 || version != 6) {
            this.resetFlags();
            loaded = false;
        }

        return loaded;
    }

    private void drawTextBlock(int from, int to, int amount) {
        int step = 0;
        int pieces = 0;
        int total = amount;
        int count = BoardTables.valueCount();
        int kind;
        // count how many pieces the amount splits into
        for(; amount > 0; amount -= BoardTables.valueAt(kind)) {
            // Greedy split that takes the largest value not above what is left. With values
            // {1,5,10}, 17 becomes 10,5,1,1, four pieces. A remainder smaller than every value
            // stops the split.
            for(kind = count - 1; kind >= 0 && amount < BoardTables.valueAt(kind); --kind) {
            }

            if(kind < 0) {
                break;
            }

            ++pieces;
        }

        // Kept at least 1 so the divisions below never divide by zero.
        if(pieces == 0) {
            pieces = 1;
        }

        // For four pieces: spread 50, duration 187 and delay 93. Pieces fan out 10 pixels apart
        // around startX.
        int spread = 10 * (pieces + 1);
        int duration = 750 / pieces;
        int delay = 375 / pieces;
        int piece;
        for(int left = total; left > 0; left -= BoardTables.valueAt(piece)) {
            for(piece = count - 1; piece >= 0 && left < BoardTables.valueAt(piece); --piece) {
            }

            if(piece < 0) {
                return;
            }

            int startX;
            int startY;
            int midY;
            if(from >= 0) {
                startX = this.itemWidths[from];
                midY = (startY = this.bonusValue >> 1) + (this.bonusValue << 1) + (step << 2);
            } else {
                startX = this.screenWidth >> 1;
                midY = (startY = this.screenHeight - (this.bottomBarHeight >> 1)) - (this.bottomBarHeight << 1) - (step << 2);
            }

            int midX = startX - (spread >> 1) + 10 * (step + 1);
            this.overlay.addTrail(1, startX, startY, midX, midY, 0, 0, 375, 1, piece + 30, 0 + step * delay, 375 - step * delay + (pieces - step) * duration);
            int endX;
            int endY;
            if(to >= 0) {
                endX = this.itemWidths[to];
                endY = this.bonusValue >> 1;
            } else {
                endX = this.screenWidth >> 1;
                endY = this.screenHeight - (this.bottomBarHeight >> 1);
            }

            // The second leg waits 750 plus a share that shrinks with step, so later pieces start
            // their final move sooner.
            this.overlay.addTrail(1, midX, midY, endX, endY, 0, 0, duration, 1, piece + 30, 750 + (pieces - step) * duration, 1);
            ++step;
        }

    }

    private void spawnParticles(int fallingCount, int streakCount, int flashCount) {
        int index;
        int x;
        int y;
        for(index = 0; index < fallingCount; ++index) {
            x = MathUtil.randomInt(this.screenWidth);
            // Falling particles start above the top edge, at most half a screen up.
            y = -MathUtil.randomInt(this.screenHeight >> 1);
            this.overlay.addParticle(x, y, x, 0, 0, 0, 6000, 2, 37 + MathUtil.randomInt(6));
        }

        for(index = 0; index < streakCount; ++index) {
            x = MathUtil.randomInt(this.screenWidth);
            y = MathUtil.randomInt(this.screenHeight);
            // Streaks always travel 2*screenHeight vertically. Their sideways drift is
            // randomInt(w/4) minus w/8, which centres it on the start column.
            this.overlay.addParticle(x, -y, x + MathUtil.randomInt(this.screenWidth >> 2) - this.screenWidth / 8, (this.screenHeight << 1) - y, 0, 0, 3000, 1, 24 + MathUtil.randomInt(5));
        }

        for(index = 0; index < flashCount; ++index) {
            x = MathUtil.randomInt(this.screenWidth);
            y = MathUtil.randomInt(this.screenHeight);
            this.overlay.addFlash(x, y, x, y, MathUtil.randomInt(1000));
        }

    }

    // RC4 key schedule
    private void initKeyStream(byte[] key) {
        int index;
        for(index = 0; index < 256; ++index) {
            this.keyMap[index] = (byte)index;
        }

        int swapIndex = 0;

        for(index = 0; index < 256; ++index) {
            // keyMap holds signed bytes. Masking the sum with 255 gives the same index as unsigned
            // arithmetic, for example -1 + 3 & 255 = 2.
            swapIndex = swapIndex + this.keyMap[index] + key[index % key.length] & 255;
            byte temp = this.keyMap[index];
            this.keyMap[index] = this.keyMap[swapIndex];
            this.keyMap[swapIndex] = temp;
        }

        this.headIndex = 0;
        this.rc4J = 0;
    }

    /**
     * Walks the bytes from last to first, multiplying then XORing. Bytes above 127 enter
     * sign-extended, and the default charset decides the bytes.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();

        int hash = 147;

        try {
            int length = bytes.length;

            while(length > 0) {
                --length;
                hash *= 147;
                hash ^= bytes[length];
            }
        } catch (Exception e) {
        }

        return hash;
    }

    public static long currentTime() {
        // These accessors return 0 or null until markStarted runs, which happens only after the
        // splash loop ends.
        return initCount < 1 ? 0L : System.currentTimeMillis();
    }

    public static InputStream getResource(Class owner, String name) {
        if(initCount < 1) {
            return null;
        } else if(owner != null) {
            return owner.getResourceAsStream(name);
        } else {
            if(!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }

            return "".getClass().getResourceAsStream(name);
        }
    }

    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int mask = (char)0;

        for(int index = 0; index < chars.length; ++index) {
            // Subtracts 1 from each char, then XORs it with its position, so position 0 is left
            // after the subtraction alone.
            chars[index] = (char)(chars[index] - 1 ^ mask++);
        }

        return new String(chars);
    }

    // RC4 keystream applied to length bytes
    private void crypt(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        int i = this.headIndex;
        int j = this.rc4J;

        for(int index = 0; index < length; ++index) {
            i = i + 1 & 255;
            j = j + this.keyMap[i] & 255;
            byte temp = this.keyMap[i];
            this.keyMap[i] = this.keyMap[j];
            this.keyMap[j] = temp;
            // Signed bytes again: the & 255 keeps the lookup index within 0..255.
            target[targetOffset + index] = (byte)(source[sourceOffset + index] ^ this.keyMap[this.keyMap[i] + this.keyMap[j] & 255]);
        }

        this.headIndex = i;
        this.rc4J = j;
    }

    // SHA-1 initial state
    private final void resetDigest() {
        this.bufCount = 1732584193;
        this.bitPos = -271733879;
        this.bitLen = -1732584194;
        this.byteCount = 271733878;
        this.digestH4 = 0;
        this.byteCount2 = 0L;
        this.bufferLength = 0;
        this.digestH4 = -1009589776;
        this.buffer = new byte[64];
        this.sampleTable = new int[80];
    }

    private static void writeIntBE(byte[] target, int offset, int value) {
        target[offset] = (byte)(value >>> 24);
        target[offset + 1] = (byte)(value >>> 16);
        target[offset + 2] = (byte)(value >>> 8);
        target[offset + 3] = (byte)value;
    }

    private void processBlock(byte[] block, int offset) {
        int[] words = this.sampleTable;
        int index = 0;

        while(index < 16) {
            // Reads the block as sixteen big-endian words. Only the first byte is left unmasked,
            // because its sign bits shift out.
            words[index] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
            ++index;
            offset += 4;
        }

        for(index = 16; index < 80; ++index) {
            int mixed = words[index - 3] ^ words[index - 8] ^ words[index - 14] ^ words[index - 16];
            words[index] = mixed << 1 | mixed >>> 31;
        }

        int a = this.bufCount;
        int b = this.bitPos;
        int c = this.bitLen;
        int d = this.byteCount;
        int e = this.digestH4;

        for(index = 0; index < 20; ++index) {
            int next = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[index] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }

        for(; index < 40; ++index) {
            int next = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[index] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }

        for(; index < 60; ++index) {
            int next = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[index] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }

        for(; index < 80; ++index) {
            int next = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[index] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = next;
        }

        this.bufCount += a;
        this.bitPos += b;
        this.bitLen += c;
        this.byteCount += d;
        this.digestH4 += e;
        this.byteCount2 += 512L;
    }

    private final void finishDigest(byte[] target, int offset) {
        byte[] block = this.buffer;
        if(block != null) {
            int position = this.bufferLength;
            // Total message length in bits: the processed blocks plus the buffered bytes times 8.
            long bitCount = this.byteCount2 + (position << 3);
            block[position++] = (byte)-128;
            // If the 0x80 marker leaves fewer than 8 bytes for the length, this block is
            // zero-filled and processed, and a further all-padding block follows.
            if(position > 56) {
                while(position < 64) {
                    block[position++] = (byte)0;
                }

                this.processBlock(block, 0);
                position = 0;
            }

            while(position < 56) {
                block[position++] = (byte)0;
            }

            writeIntBE(block, 56, (int)(bitCount >> 32));
            writeIntBE(block, 60, (int)bitCount);
            this.processBlock(block, 0);
            // After this the state is final. Later calls only rewrite the same 20 bytes, and any
            // further update needs resetDigest first.
            this.buffer = null;
            this.sampleTable = null;
        }

        writeIntBE(target, offset, this.bufCount);
        writeIntBE(target, offset + 4, this.bitPos);
        writeIntBE(target, offset + 8, this.bitLen);
        writeIntBE(target, offset + 12, this.byteCount);
        writeIntBE(target, offset + 16, this.digestH4);
    }

    private final byte[] computeDigest() {
        byte[] digest = new byte[20];
        this.finishDigest(digest, 0);
        return digest;
    }

    private final void updateDigest(byte[] source, int offset, int length) {
        if(this.bufferLength > 0) {
            int free = 64 - this.bufferLength;
            // Input shorter than the free space is only appended to the buffer at the end.
            if(length >= free) {
                System.arraycopy(source, offset, this.buffer, this.bufferLength, free);
                this.processBlock(this.buffer, 0);
                this.bufferLength = 0;
                offset += free;
                length -= free;
            }
        }

        // With an empty buffer, whole 64-byte blocks are hashed straight from source without
        // copying.
        for(; length >= 64; length -= 64) {
            this.processBlock(source, offset);
            offset += 64;
        }

        System.arraycopy(source, offset, this.buffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    public static Displayable getCurrentDisplayable() {
        if(Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        } else {
            return initCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
        }
    }

    private void markStarted() {
        ++initCount;
    }

    private static int readIntBE(byte[] source, int offset) {
        return (source[offset] & 255) << 24 | (source[offset + 1] & 255) << 16 | (source[offset + 2] & 255) << 8 | source[offset + 3] & 255;
    }

    /**
     * Layout: byte 0 must equal headerMarker, bytes 1-7 are hashed with the key into the RC4 key,
     * and the rest is encrypted. The plaintext holds a 4-byte size, a 4-byte -1 marker, the
     * payload and a 20-byte SHA-1. The minimum of 36 is 8 + 8 + 20, so a 36-byte input has an
     * empty payload.
     */
    private byte[] decryptData(byte[] key, byte[] packed) {
        int length = packed.length;
        if(length >= 36 && packed[0] == this.headerMarker) {
            this.resetDigest();
            this.updateDigest(packed, 1, 7);
            this.updateDigest(key, 0, key.length);
            this.initKeyStream(this.computeDigest());
            byte[] plain = new byte[length - 8];
            this.crypt(packed, 8, plain, 0, length - 8);
            this.resetDigest();
            this.updateDigest(packed, 0, 8);
            // The check digest covers the 8 clear header bytes plus all decrypted bytes before the
            // stored digest. For length 100 that is plain[0..72), with the digest at
            // plain[72..92).
            this.updateDigest(plain, 0, length - 28);
            byte[] digest = this.computeDigest();

            for(int index = 0; index < 20; ++index) {
                if(digest[index] != plain[length - 28 + index]) {
                    throw new IllegalArgumentException();
                }
            }

            int size = readIntBE(plain, 0);
            int marker = readIntBE(plain, 4);
            byte[] result = new byte[size];
            if(marker == -1) {
                // Copies length-36 payload bytes into an array of the declared size, so a declared
                // size below that makes arraycopy throw.
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadKeyedData() {
        try {
            byte[] key = new byte[16];
            // Each decoded string must yield at least 8 bytes, or arraycopy throws and this
            // returns null.
            System.arraycopy(this.decodeString("981c=5cc").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("dd<fhbc8").getBytes(), 0, key, 8, 8);
            return this.decryptData(key, data);
        } catch(Exception e) {
            return null;
        }
    }

    private void loadImage() {
        try {
            data = this.loadKeyedData();

            int offset = 0;

            for(int index = 0; index < stringTable.length; ++index) {
                // Turns each big-endian int at the front of the decrypted data into its decimal
                // string. A null result from loadKeyedData throws here and reaches the destroy
                // path below.
                stringTable[index] = new StringBuffer().append("").append((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255).toString();
                offset += 4;
            }

            // The image starts 80 bytes in, after the prefix read above.
            this.image = Image.createImage(data, 80, data.length - 80);
            data = null;
            if(this.image == null) {
                midlet.notifyDestroyed();
            }
        } catch(Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }

    }

    /**
     * Draws a black copy one pixel off in each of four directions, then white on top, to outline
     * the text. Anchor 20 is TOP|LEFT.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void startGame() throws Exception {
        ((SDKMIDlet)midlet).afterSplashInit();
        ((SDKMIDlet)midlet).afterSplashStart();
    }

    private void update() {
    }

    public ScreenHost(MIDlet dlet, int style) {
        // The splash lasts until elapsedTime reaches seed. elapsedTime counts frameDelayMs per
        // shown frame, not wall-clock time.
        this.frameDelayMs = 64;
        this.seed = 2048L;
        elapsedTime = 0L;
        midlet = dlet;
        // Decryption runs before the canvas is shown. On failure the MIDlet is destroyed.
        loadImage();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        while(elapsedTime < this.seed) {
            if(this.isShown()) {
                long frameStart = System.currentTimeMillis();
                this.update();
                this.repaint();
                this.serviceRepaints();
                int frameTime = (int)(System.currentTimeMillis() - frameStart);
                if(frameTime < this.frameDelayMs) {
                    try {
                        Thread.sleep((long)(this.frameDelayMs - frameTime));
                    } catch(Exception e) {
                    }

                    // Both branches add the nominal frame time, so a slow frame still counts only
                    // 64 ms.
                    elapsedTime = elapsedTime + (long)this.frameDelayMs;
                } else {
                    elapsedTime = elapsedTime + (long)this.frameDelayMs;
                }
            }
        }

        this.markStarted();

        try {
            this.startGame();
        } catch(Exception e) {
        }

    }

    public void startSplash() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        if(initCount < 1) {
            if(this.frameCounter < 20) {
                // Decodes one stringTable entry per painted frame, so all 20 are ready only after
                // 20 splash frames. The loop runs 2048/64 = 32 counted frames, and each one waits
                // in serviceRepaints.
                stringTable[this.frameCounter] = this.decodeString(stringTable[this.frameCounter]);
                ++this.frameCounter;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0xffffff);
            if(this.image != null) {
                // Anchor 3 is HCENTER|VCENTER, which centres the image on the canvas.
                graphics.drawImage(this.image, this.getWidth() / 2, this.getHeight() / 2, 3);
            }

        }
    }

    public static boolean isPrimaryKeyInvalid() {
        // elapsedTime is subtracted here, so the comparison holds only for its value after the
        // splash. That value is the smallest multiple of frameDelayMs not below seed: 2048 for 64
        // and 2048. Changing either constant shifts every check.
        return expectedHash6 != hashString(stringTable[6]) - elapsedTime;
    }

    public static boolean isSecondaryKeyInvalid() {
        return expectedHash6 != hashString(stringTable[6]) - elapsedTime;
    }

    public static boolean isTertiaryKeyInvalid() {
        return expectedHash4 != hashString(stringTable[4]) - elapsedTime;
    }
}
