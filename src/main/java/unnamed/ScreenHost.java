package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen controller that is both the canvas and its Runnable; per-screen state lives in the fields
 * below, and most are reset in the constructor before the saved settings are loaded.
 */
public final class ScreenHost
extends Canvas implements Runnable {
        private static final int[] counterLimits;
        private int stateFlags;
        private GameCanvas resources;
        private BoardTables gameModel;
        private int mode;
        private int boardLeft;
        private int frameDelayMs;
        private int cursor;
        private int bottomOffset;
        private int delay;
        private int screenWidth;
        private int screenHeight;
        private int zoom;
        private int count;
        private int bufferSize;
        private int itemSize;
        private int state;
        private int modalReturnC;
        private int pageIndex;
        private int nChoice;
        private int naPn;
        private int nbPn;
        private int gap;
        private int actionCode;
        private int frameStep;
        private int cooldownTimer;
        private boolean active;
        private boolean dirty;
        private boolean paused;
        private int mapBackX;
        private int mapMinBackX;
        private int mapMaxBackX;
        private int anchor;
        private int boardIndex;
        private boolean paused2;
        private BoardRenderer board;
        private ImageData hero;
        private ImageData boss;
        private ImageData commandCurrent;
        private ImageData[] enemies;
        private ImageData[] argBuffers;
        private int cursorX;
        private int cursorY;
        private ImageData leftCardImage;
        private ImageData hintText;
        private ImageData commandOk;
        private boolean animating;
        private Panel hudPanel;
        private int colCount;
        private int rowCount2;
        private int messageTarget;
        private int animationDelay;
        private int activeAnimation;
        private int anchorRow;
        private int anchorCol;
        private boolean dirtyFlag;
        private Panel hintPanel;
        private Sprite primaryButton;
        private Sprite borderStyle;
        private Sprite iconSprite;
        private Sprite helpMenu;
        private Sprite actionIcon;
        private Sprite digitSprite;
        private MenuPanel commands;
        private MenuModel fontSmall;
        private MenuModel firstRowTile;
        private MenuModel backgroundImage;
        private MenuModel iconFont;
        private Sprite dialog;
        private Sprite confirm;
        private Sprite cancelButton2;
        private int columnWidth;
        private int rowSize2;
        private int cols;
        private ClipRegion byteBuffer;
        private int tileSize;
        private int[] itemWidths;
        private int[] displayedValues;
        private int bonusValue;
        private MenuModel atlas;
        private Graphics backBuffer;
        private int focusIndex;
        private int lastRow;
        private int screenState;
        private int cmdStep;
        private boolean flagG;
        private int cmdArg;
        private boolean canSwitch;
        private boolean hasAlt;
        private boolean isReady;
        private boolean altFlag;
        private boolean flipSides;
        private int col;
        private int rowCount;
        private int cursorY2;
        private int dragStart;
        private int dragOrigin;
        private int activeIndex;
        private int slotIndex;
        private boolean[] keyHeld;
        private int animIndex;
        private int ammo;
        private int hitRow;
        private int chosenIndex;
        private ImageData titleText;
        private Panel cache;
        private int fallSpeed;
        private Panel helpButton;
        private int menuItem;
        private int cmdOp;
        private boolean gameOver;
        private int completedMask;
        private int progressY;
        private boolean backHold;
        private Sprite helpFont;
        private Panel statusPanel;
        private int cursor2;
        private int timer;
        private int pathIndex;
        private int timer2;
        private int animTimer2;
        private int animationDelay2;
        private int[] costs;
        private int[] dirY;
        private int[][] cellStates;
        private int framesPerTick;
        private int confirmExitTimer;
        private int scrollOffset;
        private int activeSlot2;
        private int scrollTarget;
        private int scrollSpeed;
        private int scrollLimit;
        private boolean changed;
        private int markerX;
        private int markerY;
        private int markerStep;
        private int menuIndex;
        private int pulseTimer;
        private int pulsePhase;
        private int[] listIds;
        private Panel overlayPanel;
        private int highlightRow;
        private int highlightCol;
        private boolean keyPress;
        private boolean[] toggles;
        private int slotCount;
        private boolean slotChange;
        public static AppContext appContext;
        private Overlay overlay;
        private boolean confirmingExit;
        private int resultCode;
        private int resultValue;
        private ClipRegion settings;
        private int pendingAction;
        private int cameraY;
        private int cameraScale;
        private ImageData[] labels;
        private ImageData particleTemplate;
        private static final int[] PALETTE_MAIN;
        private static final int[] MENU_KEYS;
        private static String[] stringTable;
        private static byte[] data;
        private int frameCounter = 0;
        private int tickCounter;
        private long seed;
        private static long elapsedTime;
        private static MIDlet midlet;
        private Image image;
        private byte headerMarker = (byte)2;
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
        private static int mixConst0;
        private static long mixConst1;
        private static int mixConst2;
        private static long mixConst3;
        private static int expectedHash4;
        private static long mixConst5;
        private static int expectedHash6;
        private static long mixConst7;
        private static int mixConst8;
        private static long mixConst9;
        private static int mixConst10;
        private static long mixConst11;
        private static int mixConst12;
        private static long mixConst13;
        private static int mixConst14;
        private static long mixConst15;
        private static int mixConst16;
        private static long mixConst17;
        private static int mixConst18;
        private static long mixConst19;

        static {
                // Created empty here; entries stay null until filled elsewhere.
                stringTable = new String[20];
                data = new byte[510];
                initCount = 0;
                mixConst0 = 533027437;
                mixConst1 = 19526;
                mixConst2 = -1340965521;
                mixConst3 = 1545012694;
                expectedHash4 = 1333577059;
                mixConst5 = 73531244;
                expectedHash6 = 1606508706;
                mixConst7 = -1634563036;
                mixConst8 = -1175099467;
                mixConst9 = 519592210;
                mixConst10 = -163944704;
                mixConst11 = -163944704;
                mixConst12 = 872905187;
                mixConst13 = -104300192;
                mixConst14 = 73531244;
                mixConst15 = 491658707;
                mixConst16 = 466684686;
                mixConst17 = -1175099467;
                mixConst18 = 1173543526;
                mixConst19 = 424351071;
                // Strictly increasing, 21 entries from 0 to 51; keep that ordering if entries are
                // added.
                counterLimits = new int[]{0, 3, 6, 8, 11, 13, 16, 18, 20, 25, 28, 29, 31, 33, 36, 38, 40, 43, 47, 49, 51};
                PALETTE_MAIN = new int[]{9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};
                // MENU_KEYS holds six of the eight PALETTE_MAIN values in a different order;
                // 11264506 and 14171542 are left out.
                int[] keys = new int[6];
                keys[0] = 29372;
                keys[1] = 9786422;
                keys[2] = 41297;
                keys[3] = 16225309;
                keys[4] = 15539236;
                keys[5] = 16773632;
                MENU_KEYS = keys;
                Object reserved = null;
                byte[] scratch = new byte[510];
                // Loads the packed resource table into data; failures are ignored.
                try {
                        // The leading slash makes the path absolute, so it is resolved from the
                        // root of the class path, not relative to the String class's package. If
                        // the resource is absent the stream is null, and the resulting exception
                        // falls into the catch below.
                        InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
                        resourceAsStream.read(data);
                        resourceAsStream.close();
                }
                catch (Exception ignored) {
                }
        }

        /**
         * Fixed-size per-slot arrays (four entries each, three for listIds) are allocated first,
         * then fields get their starting values: -1 marks "none" for state, frameStep,
         * activeAnimation, anchor, pathIndex, mode and boardLeft.
         */
        public ScreenHost(GameCanvas resources) {
                this.commandOk = new ImageData();
                this.hudPanel = new Panel();
                this.hintPanel = new Panel();
                this.byteBuffer = new ClipRegion();
                this.itemWidths = new int[4];
                this.displayedValues = new int[4];
                this.keyHeld = new boolean[4];
                this.helpButton = new Panel();
                this.costs = new int[4];
                this.dirY = new int[4];
                this.cellStates = new int[4][2];
                this.listIds = new int[3];
                this.overlayPanel = new Panel();
                this.toggles = new boolean[4];
                this.settings = new ClipRegion();
                new InputState();
                new InputState();
                new InputState((byte)0);
                this.cameraY = -40;
                this.cameraScale = 1;
                this.labels = new ImageData[4];
                this.particleTemplate = new ImageData(32);
                this.resources = resources;
                // state starts at -1, distinct from 0, which start2 later passes to changeState.
                this.state = -1;
                this.cooldownTimer = 0;
                // Starts inactive with no board; board stays null until something assigns it, so
                // code reading it before then must allow for null.
                this.active = false;
                this.board = null;
                this.actionCode = 0;
                this.frameStep = -1;
                this.animating = false;
                this.activeAnimation = -1;
                this.dirtyFlag = false;
                this.confirmingExit = false;
                this.primaryButton = null;
                this.borderStyle = null;
                this.iconSprite = null;
                this.helpMenu = null;
                this.actionIcon = null;
                this.commands = null;
                this.fontSmall = null;
                this.firstRowTile = null;
                this.backgroundImage = null;
                this.iconFont = null;
                this.dialog = null;
                this.confirm = null;
                this.helpFont = null;
                // Fill every label slot so later code can use labels[i] for i in 0..3 without a
                // null check.
                for (int i = 0; i < 4; ++i) {
                        this.labels[i] = new ImageData();
                }
                this.particleTemplate.setIndex(0);
                this.animationDelay = 0;
                this.anchor = -1;
                this.boardIndex = 0;
                this.paused2 = false;
                this.paused = false;
                this.stateFlags = 0;
                this.menuIndex = 0;
                this.chosenIndex = 0;
                this.titleText = null;
                this.cache = null;
                this.completedMask = 0;
                this.statusPanel = null;
                this.pathIndex = -1;
                this.mode = -1;
                this.boardLeft = -1;
                this.overlay = null;
                this.dirty = false;
                // loadSettings runs only after every default above is assigned, so those defaults
                // are in place before it executes.
                this.loadSettings();
                // Assigned after loadSettings, so activeSlot2 is -1 when construction finishes
                // regardless of what loadSettings set.
                this.activeSlot2 = -1;
        }

        /**
         * Order matters here: the two menu models and the view size are set up before
         * changeState(0) runs. pageIndex is assigned after changeState, so it is always -1 on
         * return, whatever changeState did to it.
         */
        public final void start2(BoardTables model, int first, int second) {
                this.gameModel = model;
                this.fontSmall = MathUtil.createMenuModel(1032, false);
                this.firstRowTile = MathUtil.createMenuModel(1033, false);
                this.setViewSize(first, second);
                this.changeState(0);
                this.pageIndex = -1;
        }

        /**
         * Only the width feeds the atlas; its height is fixed at 420 whatever height is passed,
         * and height is just stored. Each call builds a fresh atlas and back buffer and redraws
         * the background, so calling it again discards anything drawn into the previous buffer.
         */
        public final void setViewSize(int width, int height) {
                this.screenWidth = width;
                this.screenHeight = height;
                ScreenHost self = this;
                self.atlas = Palette.createAtlas(self.screenWidth, 420);
                self.backBuffer = new Graphics(self.atlas.getBuffer(), self.atlas.getWidth(), self.atlas.getHeight());
                self.drawBackground(self.backBuffer);
        }

        public final int getViewWidth() {
                return this.screenWidth;
        }

        public final int getViewHeight() {
                return this.screenHeight;
        }

        public final int getZoom() {
                return this.zoom;
        }

        /**
         * Reads the two ints in the same order saveState writes them: pageIndex first, then
         * completedMask. That is eight big-endian bytes in all. Any failure, including running out
         * of input, is passed to rethrow and thrown again rather than swallowed, so a short stream
         * leaves pageIndex possibly updated and completedMask unchanged.
         */
        public final void loadState(DataInputStream stream) {
                try {
                        this.pageIndex = stream.readInt();
                        this.completedMask = stream.readInt();
                        return;
                }
                catch (Throwable throwable) {
                        throw ScreenHost.rethrow(throwable);
                }
        }

        /**
         * Writes exactly what loadState reads, in the same order; keep the two methods in step
         * when a field is added, or older saves will be read misaligned.
         */
        public final void saveState(DataOutputStream stream) {
                try {
                        stream.writeInt(this.pageIndex);
                        stream.writeInt(this.completedMask);
                        return;
                }
                catch (Throwable throwable) {
                        throw ScreenHost.rethrow(throwable);
                }
        }
}
