package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Stand-in for the maker's "more games" cross-promotion service, which is not rebuilt. It keeps
 * only what the game calls: it reads the plain list /moregames (UTF-8 text, one entry name a line,
 * empty lines skipped), reports whether there is anything to show, and shows the entries as a plain
 * list in game state 58. The back key (status 1) or any tap closes it; entries do nothing.
 */
public final class MoreGamesScreen {
    private static final int BACKGROUND = 0x003C7A;
    private static final int BAR = 0x2D2D2D;
    private static final int TITLE_BAR = 0x007DC1;
    private static final int LINE = 0x4E4E4E;
    private static final int TEXT = 0xFFFFFF;
    private static final int CENTRED = javax.microedition.lcdui.Graphics.TOP
            | javax.microedition.lcdui.Graphics.HCENTER;
    private static final int TITLE_HEIGHT = 30;
    private static final int BAR_HEIGHT = 22;
    private static final int ROW_HEIGHT = 24;
    private static final int TEXT_TITLE = 234;
    private static final int TEXT_BACK = 55;

    private final int width;
    private final int height;
    private String[] entries = new String[0];
    private Font font;
    private Font titleFont;
    private String title;
    private String backLabel;
    private boolean open;
    private boolean closeRequested;

    public MoreGamesScreen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Reads the entry list; null (no file) leaves it empty. */
    public final void loadData(byte[] data) {
        if (data == null) {
            return;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        this.entries = new String[lines.size()];
        lines.copyInto(this.entries);
    }

    /**
     * Font handles from FrameSkin.getHandle() (lcdui Fonts): slot 0 draws the entries and the back
     * label, slot 1 the title; the other slots are not used by the stand-in.
     */
    public final void setFonts(Object[] handles) {
        this.font = handles[0] instanceof Font ? (Font) handles[0] : Font.getDefaultFont();
        this.titleFont = handles[1] instanceof Font ? (Font) handles[1] : this.font;
    }

    /** True when there are entries; the main menu offers "more games" only then. */
    public final boolean isAvailable() {
        return this.entries.length > 0;
    }

    public final void open() {
        this.title = GameCanvas.getText(TEXT_TITLE).toString();
        this.backLabel = GameCanvas.getText(TEXT_BACK).toString();
        this.open = true;
        this.closeRequested = false;
    }

    public final void close() {
        this.open = false;
        this.closeRequested = false;
    }

    /** Shown; the game stays in state 58 while this is true. */
    public final boolean isOpen() {
        return this.open;
    }

    /** Takes taps while shown and not already closing. */
    public final boolean isInteractive() {
        return this.open && !this.closeRequested;
    }

    /** A tap (from the pointer thread) asks to close; update closes on the game thread. */
    public final void pointerPressed(int x, int y) {
        this.closeRequested = true;
    }

    /** Per-tick update while shown: a tap's close request takes effect here. */
    public final void update() {
        if (this.closeRequested) {
            this.close();
        }
    }

    /** 1 for the back keys (64 right soft key, 524288 back), which leave the screen; else 0. */
    public final int handleKey(int key) {
        return key == 64 || key == 524288 ? 1 : 0;
    }

    public final void paint(Graphics g) {
        int w = this.width;
        int h = this.height;
        g.fillRect(0, 0, w, h, BACKGROUND);
        g.fillRect(0, 0, w, TITLE_HEIGHT, TITLE_BAR);
        g.fillRect(0, h - BAR_HEIGHT, w, BAR_HEIGHT, BAR);
        drawCentred(g, this.titleFont, this.title, w >> 1, TITLE_HEIGHT >> 1);
        // Rows that do not fit between the title and the bottom bar are left out.
        int rows = (h - TITLE_HEIGHT - BAR_HEIGHT - 8) / ROW_HEIGHT;
        if (rows > this.entries.length) {
            rows = this.entries.length;
        }
        int y = TITLE_HEIGHT + 8;
        for (int i = 0; i < rows; i++) {
            drawCentred(g, this.font, this.entries[i], w >> 1, y + (ROW_HEIGHT >> 1));
            y += ROW_HEIGHT;
            g.drawLine(8, y - 1, w - 9, y - 1, LINE);
        }
        // The back label sits in the right half of the bar, where the game's right soft key is.
        drawCentred(g, this.font, this.backLabel, w * 3 >> 2, h - (BAR_HEIGHT >> 1));
    }

    /** Text centred on (cx, cy). */
    private static void drawCentred(Graphics g, Font f, String s, int cx, int cy) {
        g.drawString(s, f, TEXT, cx, cy - (f.getHeight() >> 1), CENTRED);
    }
}
