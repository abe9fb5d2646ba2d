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
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;


/**
 * Screen controller that is both the canvas and its Runnable; per-screen state lives in the fields
 * below, and most are reset in the constructor before the saved settings are loaded.
 */
public final class ScreenHost
extends Canvas implements Runnable {
        private static final int[] tipFirstPage;
        private int stateFlags;
        private GameCanvas resources;
        private BoardTables gameModel;
        private int currentMenu;
        private int lastMenu;
        private int pendingMenu;
        private int frameTime;
        private int stateTimer;
        private int inputLock;
        private int screenWidth;
        private int screenHeight;
        private int bottomBarHeight;
        private int arrowHeight;
        private int arrowWidth;
        private int seatHeight;
        private int state;
        private int previousState;
        private int turnPhase;
        private int deedReturnState;
        private int mapReturnState;
        private int tradeReturnState;
        private int effectReturnState;
        private int nextState;
        private int pendingCommand;
        private int skipTimer;
        private boolean skipArmed;
        private boolean resuming;
        private boolean paused;
        private int menuSavedLeftSoftkey;
        private int menuSavedRightSoftkey;
        private int savedMenu;
        private int announcedPlayer;
        private int boardIndex;
        private boolean shuffledBoard;
        private BoardRenderer board;
        private ImageData scratchText;
        private ImageData template;
        private ImageData message;
        private ImageData[] valueArgs;
        private ImageData[] messageArgs;
        private int leftSoftkey;
        private int rightSoftkey;
        private ImageData leftSoftkeyText;
        private ImageData rightSoftkeyText;
        private ImageData dialogTitle;
        private boolean dialogVisible;
        private Panel dialogPanel;
        private int dialogYesCommand;
        private int dialogNoCommand;
        private int dialogCommand;
        private int dialogTimer;
        private int dialogCard;
        private int dialogSavedLeftSoftkey;
        private int dialogSavedRightSoftkey;
        private boolean tickerVisible;
        private Panel tickerPanel;
        private Sprite seatSprite;
        private Sprite frameSprite;
        private Sprite tradeSprite;
        private Sprite groupSprite;
        private Sprite cardSprite;
        private Sprite diceSprite;
        private MenuPanel commands;
        private MenuModel backgroundTile;
        private MenuModel firstRowTile;
        private MenuModel splashImage;
        private MenuModel logoImage;
        private Sprite menuBarSprite;
        private Sprite boardInfoSprite;
        private Sprite rankSprite;
        private int seatGap;
        private int seatWidth;
        private int activeSeatWidth;
        private Bounds seatClip;
        private int seatSlideTimer;
        private int[] seatCenterX;
        private int[] displayedValues;
        private int topBarHeight;
        private MenuModel cachedScreen;
        private Graphics backBuffer;
        private int tradePartner;
        private int tradeSide;
        private int tradeSelection;
        private int tradeCursor;
        private boolean previousSide;
        private int previousSelection;
        private boolean offerAllowed;
        private boolean incomingOffer;
        private boolean firstPartySelected;
        private boolean offerPending;
        private boolean flipSides;
        private int scrollThumb;
        private int tradeScroll;
        private int dragStartThumb;
        private int dragStartY;
        private int bidder;
        private int auctionProperty;
        private int bid;
        private boolean[] stillBidding;
        private int holdTimer;
        private int holdStep;
        private int mainMenuItem;
        private int helpPage;
        private ImageData helpText;
        private Panel helpPanel;
        private int moveTarget;
        private Panel promptPanel;
        private int tip;
        private int tipPage;
        private boolean tipVisible;
        private int seenTips;
        private int blinkTimer;
        private boolean blinkOn;
        private Sprite tipSprite;
        private Panel tipPanel;
        private int tipSavedLeftSoftkey;
        private int tipSavedRightSoftkey;
        private int pendingTip;
        private int previewHeight;
        private int previewContentHeight;
        private int previewScroll;
        private int[] playerTypes;
        private int[] playerColors;
        private int[][] startDice;
        private int difficulty;
        private int setupCursor;
        private int firstPlayer;
        private int selectedSquare;
        private int unitKind;
        private int scrollDirection;
        private int selectedItem;
        private boolean canBrowse;
        private int mapScrollX;
        private int mapScrollY;
        private int mapScrollTime;
        private int bonusOptions;
        private int candidateCount;
        private int candidateIndex;
        private int[] candidates;
        private Panel cardTextPanel;
        private int cardScrollSteps;
        private int cardScrollTimer;
        private boolean cardScrollForward;
        private boolean[] toggles;
        private int language;
        private boolean animationsChanged;
        public static MoreGamesScreen moreGames;
        private Overlay overlay;
        private boolean overviewVisible;
        private int overviewSavedLeftSoftkey;
        private int overviewSavedRightSoftkey;
        private Bounds scratchArea;
        private int loadingStep;
        private int previewSwing;
        private int previewSwingForward;
        private ImageData[] moneyParts;
        private ImageData moneyBuffer;
        static final int[] GROUP_COLORS;
        static final int[] PLAYER_COLORS;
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
                tipFirstPage = new int[]{0, 3, 6, 8, 11, 13, 16, 18, 20, 25, 28, 29, 31, 33, 36, 38, 40, 43, 47, 49, 51};
                GROUP_COLORS = new int[]{9786422, 11264506, 14171542, 16225309, 15539236, 16773632, 41297, 29372};
                // PLAYER_COLORS holds six of the eight GROUP_COLORS values in a different order;
                // 11264506 and 14171542 are left out.
                int[] colors = new int[6];
                colors[0] = 29372;
                colors[1] = 9786422;
                colors[2] = 41297;
                colors[3] = 16225309;
                colors[4] = 15539236;
                colors[5] = 16773632;
                PLAYER_COLORS = colors;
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
         * Fixed-size per-slot arrays (four entries each, three for candidates) are allocated
         * first, then fields get their starting values: -1 marks "none" for state, pendingCommand,
         * dialogCard, announcedPlayer, pendingTip, currentMenu and lastMenu.
         */
        public ScreenHost(GameCanvas resources) {
                this.dialogTitle = new ImageData();
                this.dialogPanel = new Panel();
                this.tickerPanel = new Panel();
                this.seatClip = new Bounds();
                this.seatCenterX = new int[4];
                this.displayedValues = new int[4];
                this.stillBidding = new boolean[4];
                this.promptPanel = new Panel();
                this.playerTypes = new int[4];
                this.playerColors = new int[4];
                this.startDice = new int[4][2];
                this.candidates = new int[3];
                this.cardTextPanel = new Panel();
                this.toggles = new boolean[4];
                this.scratchArea = new Bounds();
                new InputState();
                new InputState();
                new InputState((byte)0);
                this.previewSwing = -40;
                this.previewSwingForward = 1;
                this.moneyParts = new ImageData[4];
                this.moneyBuffer = new ImageData(32);
                this.resources = resources;
                // state starts at -1, distinct from 0, which start later passes to changeState.
                this.state = -1;
                this.skipTimer = 0;
                // Starts inactive with no board; board stays null until something assigns it, so
                // code reading it before then must allow for null.
                this.skipArmed = false;
                this.board = null;
                this.nextState = 0;
                this.pendingCommand = -1;
                this.dialogVisible = false;
                this.dialogCard = -1;
                this.tickerVisible = false;
                this.overviewVisible = false;
                this.seatSprite = null;
                this.frameSprite = null;
                this.tradeSprite = null;
                this.groupSprite = null;
                this.cardSprite = null;
                this.commands = null;
                this.backgroundTile = null;
                this.firstRowTile = null;
                this.splashImage = null;
                this.logoImage = null;
                this.menuBarSprite = null;
                this.boardInfoSprite = null;
                this.tipSprite = null;
                // Fill every moneyParts slot so later code can use moneyParts[i] for i in 0..3
                // without a null check.
                for (int i = 0; i < 4; ++i) {
                        this.moneyParts[i] = new ImageData();
                }
                this.moneyBuffer.setLength(0);
                this.dialogTimer = 0;
                this.announcedPlayer = -1;
                this.boardIndex = 0;
                this.shuffledBoard = false;
                this.paused = false;
                this.stateFlags = 0;
                this.bonusOptions = 0;
                this.helpPage = 0;
                this.helpText = null;
                this.helpPanel = null;
                this.seenTips = 0;
                this.tipPanel = null;
                this.pendingTip = -1;
                this.currentMenu = -1;
                this.lastMenu = -1;
                this.overlay = null;
                this.resuming = false;
                // loadSettings runs only after every default above is assigned, so those defaults
                // are in place before it executes.
                this.loadSettings();
                // Assigned after loadSettings, so selectedSquare is -1 when construction finishes
                // regardless of what loadSettings set.
                this.selectedSquare = -1;
        }

        /**
         * Order matters here: the two menu models and the view size are set up before
         * changeState(0) runs. turnPhase is assigned after changeState, so it is always -1 on
         * return, whatever changeState did to it.
         */
        public final void start(BoardTables model, int width, int height) {
                this.gameModel = model;
                this.backgroundTile = MathUtil.loadModel(1032, false);
                this.firstRowTile = MathUtil.loadModel(1033, false);
                this.setViewSize(width, height);
                this.changeState(0);
                this.turnPhase = -1;
        }

        /**
         * Only the width feeds cachedScreen; its height is fixed at 420 whatever height is passed,
         * and height is just stored. Each call builds a fresh cachedScreen and back buffer and
         * redraws the background, so calling it again discards anything drawn into the previous
         * buffer.
         */
        public final void setViewSize(int width, int height) {
                this.screenWidth = width;
                this.screenHeight = height;
                cachedScreen = Palette.createAtlas(screenWidth, 420);
                backBuffer = new Graphics(cachedScreen.getBuffer(), cachedScreen.getWidth(), cachedScreen.getHeight());
                drawBackground(backBuffer);
        }

        public final int getViewWidth() {
                return this.screenWidth;
        }

        public final int getViewHeight() {
                return this.screenHeight;
        }

        public final int getBottomBarHeight() {
                return this.bottomBarHeight;
        }

        /**
         * Reads the two ints in the same order saveState writes them: turnPhase first, then
         * seenTips. That is eight big-endian bytes in all. Any failure, including running out
         * of input, is passed to rethrow and thrown again rather than swallowed, so a short stream
         * leaves turnPhase possibly updated and seenTips unchanged.
         */
        public final void loadState(DataInputStream stream) {
                try {
                        this.turnPhase = stream.readInt();
                        this.seenTips = stream.readInt();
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
                        stream.writeInt(this.turnPhase);
                        stream.writeInt(this.seenTips);
                        return;
                }
                catch (Throwable throwable) {
                        throw ScreenHost.rethrow(throwable);
                }
        }

    /**
     * Switches the screen state. Steps run in a fixed order: reset stateTimer and inputLock, run
     * cleanup for the state being left, record the previous state in previousState, then run the
     * entry actions of the new state. Entry actions may call changeState again, for example 9 to
     * 10 or 11, 26 to 24, 28 to 30 or 31, 29 to 31, 35 to 36 or 38, 41 to 42, and 48 to 49. After
     * such a nested call returns, the rest of the outer case still runs, with state already
     * holding the inner value.
     */
    private void changeState(int newState) {
        // The old state is kept in a local because state is overwritten before the entry actions
        // of 34 read it.
        int oldState = state;
        // Entry actions that do not set stateTimer leave it at 0.
        stateTimer = 0;
        inputLock = 100;
        // clean up the state being left
        switch (state) {
            case 50:
                if (overlay != null) {
                    overlay.close();
                }
                break;
            // Leaving 17 resets mapScrollTime, and entering 17 resets it too.
            case 17:
                mapScrollTime = 0;
                break;
        }
        // In a chained transition, previousState ends up holding the intermediate state rather
        // than the first one. Going 8 to 9 to 11 leaves previousState at 9.
        previousState = oldState;
        state = newState;
        switch (state) {
            case 0:
                break;
            case 1:
                resources.setProgressMax(12);
                loadingStep = 0;
                stateTimer = 3000;
                resources.playMusic(-1);
                break;
            case 2:
                stateTimer = 3000;
                break;
            case 4:
                resources.setProgressMax(7);
                loadingStep = 0;
                resources.playMusic(-1);
                break;
            case 5:
                BoardTables.command(2);
                // The board is reset, laid out and refreshed before the seat widths and seat gap
                // are computed from it.
                board.reset();
                board.layout();
                board.rebuildPreview();
                computeSeatWidths();
                computeSeatGap();
                for (int i = 0; i < BoardTables.playerCount(); i++) {
                    // The shown values start from each player's current money. State 45 later
                    // zeroes them. The array must hold at least playerCount() entries.
                    displayedValues[i] = BoardTables.getPlayer(i).getCash();
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 34:
                switch (state) {
                    case 15:
                        setTurnPhase(8);
                        setSoftkeys(54, 52);
                        board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                        showMenu(5);
                        // The menu is built first. A negative balance then also shows tip 16.
                        if (BoardTables.currentPlayer().getCash() < 0) {
                            showTip(16);
                        }
                        break;
                    case 14:
                        setTurnPhase(7);
                        setSoftkeys(54, 52);
                        board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                        showMenu(4);
                        if (BoardTables.currentPlayer().isHuman()) {
                            showTip(3);
                        }
                        break;
                    case 12:
                        setSoftkeys(54, 52);
                        board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                        showMenu(2);
                        break;
                    case 8:
                        setSoftkeys(-1, 52);
                        if (toggles[3]) {
                            board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                            stateFlags |= 4;
                        } else {
                            stateTimer = 1000;
                            closeMenu();
                            BoardTables.command(6);
                            board.moveTo(BoardTables.currentPlayerIndex(), BoardTables.currentPlayer().getTarget());
                            setTurnPhase(2);
                            board.finishMove(true);
                        }
                        break;
                    case 16:
                        setSoftkeys(54, 52);
                        board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                        showMenu(10);
                        break;
                    case 13:
                        setTurnPhase(6);
                        setSoftkeys(54, 52);
                        board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                        stateFlags |= 8;
                        showMenu(3);
                        if (BoardTables.currentPlayer().isHuman()) {
                            // When the count is positive, both tips are shown, tip 6 first
                            // and then tip 2.
                            if (BoardTables.countCards(BoardTables.currentPlayerIndex()) > 0) {
                                showTip(6);
                            }
                            showTip(2);
                        }
                        break;
                    case 11:
                        setSoftkeys(54, 52);
                        showMenu(1);
                        if (BoardTables.currentPlayer().isHuman()) {
                            showTip(1);
                        }
                        break;
                    case 10:
                        break;
                    case 9:
                        // State 9 has no setup of its own. It forwards to 11 for a human player
                        // and to 10 otherwise.
                        if (BoardTables.currentPlayer().isHuman()) {
                            changeState(11);
                        } else {
                            changeState(10);
                        }
                        break;
                    case 7:
                        setSoftkeys(-1, 52);
                        if (toggles[3]) {
                            board.resetDice();
                            stateFlags |= 4;
                            stateTimer = 500;
                        }
                        if (!resuming) {
                            BoardTables.command(5);
                            setTurnPhase(1);
                        }
                        break;
                    case 6:
                        if (BoardTables.currentPlayer().getCash() < 0) {
                            setTurnPhase(9);
                        }
                        // announcePlayer runs only when the turn passes to a different human in a
                        // game with more than one human. Otherwise command 223 is issued at once.
                        if (BoardTables.currentPlayerIndex() != BoardTables.nextPlayerIndex() && BoardTables.humanCount() > 1 && BoardTables.nextPlayer().isHuman()) {
                            announcePlayer(BoardTables.nextPlayerIndex(), 223);
                        } else {
                            onCommand(223);
                        }
                        break;
                    case 34:
                        resources.playSound(10);
                        deedReturnState = oldState;
                        closeMenu();
                        setSoftkeys(-1, 55);
                        // deedReturnState holds the state left when 34 was entered. Coming from 12
                        // uses the current player's location, and any other state uses
                        // selectedSquare.
                        if (deedReturnState == 12) {
                            drawDeed(backBuffer, BoardTables.squareKind(BoardTables.currentPlayer().getPosition()));
                        } else {
                            drawDeed(backBuffer, BoardTables.squareKind(selectedSquare));
                        }
                        break;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                switch (state) {
                    case 26:
                    case 27:
                        closeMenu();
                        BoardTables.command(state == 26 ? 1015 : 1016);
                        if (state == 26) {
                            promptPanel.setText(GameCanvas.getText(140));
                        } else {
                            promptPanel.setText(GameCanvas.getText(141));
                        }
                        if ((stateFlags & 0x4000) != 0 && bonusOptions < 2) {
                            setSoftkeys(54, -1);
                        } else {
                            setSoftkeys(54, 55);
                        }
                        // With no candidates, only a prompt is shown and candidateCount becomes 0,
                        // so canBrowse is false. selectedItem keeps whatever value it had before.
                        if (BoardTables.candidateCount() == 0) {
                            message = GameCanvas.getText(186);
                            showDialog(null, message, 700);
                            candidateCount = 0;
                        } else {
                            candidateCount = BoardTables.collectItems(candidates, false, state == 26);
                            candidateIndex = 0;
                            // selectedItem always starts at the first collected id, whether the
                            // list has one entry or many.
                            selectedItem = candidates[candidateIndex];
                            if (candidateCount == 1) {
                                // A single candidate skips list browsing and goes straight to 24
                                // or 25. The canBrowse assignment still runs after the nested call
                                // and leaves canBrowse false.
                                changeState(state == 26 ? 24 : 25);
                            } else {
                                scrollDirection = 0;
                            }
                        }
                        canBrowse = candidateCount > 1;
                        break;
                    case 25:
                    case 24:
                        message = GameCanvas.getText(144);
                        showTicker(message);
                        board.showCandidates(BoardTables.candidateColumns(), BoardTables.candidateRows(), BoardTables.candidateCosts(), BoardTables.candidateCount(), true, false);
                        if ((stateFlags & 0x4000) != 0 && bonusOptions < 2 && candidateCount <= 1) {
                            setSoftkeys(54, -1);
                        } else {
                            setSoftkeys(54, 55);
                        }
                        break;
                    case 22: {
                        closeMenu();
                        showTicker(GameCanvas.getText(146));
                        // Losing the right softkey depends on flag 0x4000, bonusOptions being 1,
                        // and cancelling not being allowed.
                        if ((stateFlags & 0x4000) != 0 && bonusOptions == 1 && !BoardTables.forcedMoveCancellable()) {
                            setSoftkeys(54, -1);
                        } else {
                            setSoftkeys(54, 55);
                        }
                        candidateCount = BoardTables.collectItems(candidates, true, false);
                        // The arrays are sized exactly to the collected count. A count of 0 gives
                        // empty arrays and no candidates.
                        int[] columns = new int[candidateCount];
                        int[] rows = new int[candidateCount];
                        for (int i = 0; i < candidateCount; i++) {
                            columns[i] = BoardTables.cellColumn(BoardTables.itemSlot(candidates[i]));
                            rows[i] = BoardTables.cellRow(BoardTables.itemSlot(candidates[i]));
                        }
                        board.showCandidates(columns, rows, null, candidateCount, false, true);
                        if (BoardTables.currentPlayer().isHuman()) {
                            showTip(4);
                        }
                        break;
                    }
                    case 20:
                        closeMenu();
                        setSoftkeys(54, 55);
                        selectedItem = -10;
                        moveSelection(true);
                        scrollDirection = 0;
                        showTip(9);
                        break;
                    case 23: {
                        if ((stateFlags & 0x4000) != 0 && bonusOptions == 1 && !BoardTables.forcedMoveCancellable()) {
                            setSoftkeys(-1, -1);
                        } else {
                            setSoftkeys(-1, 55);
                        }
                        // selectedItem holds an id here, and it is turned into a board slot before
                        // use.
                        int slot = BoardTables.itemSlot(selectedItem);
                        message = GameCanvas.getText(145);
                        showTicker(message);
                        BoardTables.command(1100, slot);
                        board.setCursorSlot(slot);
                        if (BoardTables.currentPlayer().isHuman()) {
                            showTip(5);
                        }
                        break;
                    }
                    case 21: {
                        message = GameCanvas.getText(144);
                        showTicker(message);
                        setSoftkeys(54, 55);
                        int idx = 0;
                        // A cell has at most six neighbours. Only directions whose slot state is
                        // -1 are added. They are packed from index 0, so idx is the count passed
                        // on and any trailing entries stay 0.
                        int[] columns = new int[6];
                        int[] rows = new int[6];
                        int column = BoardTables.cellColumn(selectedSquare);
                        int row = BoardTables.cellRow(selectedSquare);
                        // odd columns of the hex grid are shifted by half a row
                        int oddColumn = (column & 1) != 0 ? 1 : 0;
                        int cost = 0;
                        // -8 and -9 carry fixed costs of 2000000 and 7000000. -10, which state 20
                        // sets, takes its price from the current slot. Any other value shows a
                        // cost of 0.
                        if (selectedItem == BoardTables.KIND_KIOSK) {
                            cost = BoardTables.KIOSK_PRICE;
                        } else if (selectedItem == BoardTables.KIND_LANDMARK) {
                            cost = BoardTables.LANDMARK_PRICE;
                        } else if (selectedItem == BoardTables.KIND_HOTEL) {
                            cost = BoardTables.cost(selectedSquare, 2);
                        }
                        // This array always has six equal entries whatever idx is. Only the first
                        // idx of them are used.
                        int[] cellCosts = {cost, cost, cost, cost, cost, cost};
                        if (board.getNeighbour(selectedSquare, 0) == -1) {
                            columns[0] = column;
                            rows[0] = row - 1;
                            idx++;
                        }
                        if (board.getNeighbour(selectedSquare, 1) == -1) {
                            columns[idx] = column;
                            rows[idx] = row + 1;
                            idx++;
                        }
                        if (board.getNeighbour(selectedSquare, 2) == -1) {
                            columns[idx] = column - 1;
                            rows[idx] = oddColumn != 0 ? row - 1 : row;
                            idx++;
                        }
                        if (board.getNeighbour(selectedSquare, 3) == -1) {
                            columns[idx] = column + 1;
                            rows[idx] = oddColumn != 0 ? row - 1 : row;
                            idx++;
                        }
                        if (board.getNeighbour(selectedSquare, 4) == -1) {
                            columns[idx] = column - 1;
                            rows[idx] = oddColumn != 0 ? row : row + 1;
                            idx++;
                        }
                        if (board.getNeighbour(selectedSquare, 5) == -1) {
                            columns[idx] = column + 1;
                            rows[idx] = oddColumn != 0 ? row : row + 1;
                            idx++;
                        }
                        board.showCandidates(columns, rows, cellCosts, idx, true, false);
                        break;
                    }
                    case 19:
                        closeMenu();
                        setSoftkeys(-1, 55);
                        unitKind = 0;
                        scrollDirection = 0;
                        BoardTables.command(1000, BoardTables.currentPlayerIndex());
                        board.focusSquare(selectedSquare, true);
                        board.scroll(0, 50, false);
                        showTip(8);
                        break;
                    case 18:
                        setSoftkeys(54, 55);
                        board.focusSquare(selectedSquare, false);
                        showMenu(9);
                        break;
                    case 17:
                        closeMenu();
                        mapScrollX = 0;
                        mapScrollY = 0;
                        mapScrollTime = 0;
                        updateSelectionSoftkeys();
                        // The flags are tested in this fixed priority, and only the first one set
                        // picks the hint. If none is set, message keeps its previous image
                        // and that image is shown again. Only flag 0x100 also shows tip 7 for a
                        // human player.
                        if ((stateFlags & 0x200) != 0) {
                            message = GameCanvas.getText(267);
                        } else if ((stateFlags & 0x400) != 0) {
                            message = GameCanvas.getText(268);
                        } else if ((stateFlags & 0x1000) != 0) {
                            message = GameCanvas.getText(270);
                        } else if ((stateFlags & 0x800) != 0) {
                            message = GameCanvas.getText(269);
                        } else if ((stateFlags & 0x2000) != 0) {
                            message = GameCanvas.getText(271);
                        } else if ((stateFlags & 0x100) != 0) {
                            message = GameCanvas.getText(147);
                            if (BoardTables.currentPlayer().isHuman()) {
                                showTip(7);
                            }
                        }
                        showTicker(message);
                        // The slot is shown only when currentMenu is 6.
                        board.focusSquare(selectedSquare, currentMenu == 6);
                        stateFlags &= ~0x20000;
                        break;
                }
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                switch (state) {
                    case 32:
                        setSoftkeys(54, 55);
                        // tradeSelection 23, 24 and 25 map to offsets 0 to 2, and 26 is folded
                        // onto 2 as well. For example, 24 shows images 191 and 194, and 26 shows
                        // 192 and 195. Any other tradeSelection shows no message.
                        if (tradeSelection >= 23 && tradeSelection < 27) {
                            int idx;
                            if ((idx = tradeSelection - 23) == 3) {
                                idx = 2;
                            }
                            showQuestion(GameCanvas.getText(idx + 190), GameCanvas.getText(idx + 193), 800, 801);
                        }
                        break;
                    case 31:
                        if (!incomingOffer) {
                            setSoftkeys(54, 55);
                        } else {
                            setSoftkeys(54, -1);
                            showTip(13);
                        }
                        offerAllowed = BoardTables.isTradeValid() || incomingOffer;
                        showTradeTip();
                        break;
                    case 30:
                        setSoftkeys(54, 55);
                        tradeSelection = 22;
                        previousSelection = tradeSelection;
                        tradeCursor = -1;
                        firstPartySelected = true;
                        offerAllowed = false;
                        tradePartner = 0;
                        // The first other party is player 0, or player 1 when player 0 is the one
                        // acting. This relies on there being at least two players.
                        if (BoardTables.currentPlayerIndex() == tradePartner) {
                            ++tradePartner;
                        }
                        showTip(10);
                        drawSidePanel(backBuffer, tradePartner, flipSides ? 0 : 1, false);
                        break;
                    case 29:
                        closeMenu();
                        setSoftkeys(54, -1);
                        tradePartner = BoardTables.tradePartyIndex(1);
                        tradeSide = 1;
                        incomingOffer = true;
                        offerPending = false;
                        flipSides = true;
                        drawTradeTable(backBuffer, false);
                        tradeSelection = 22;
                        previousSelection = tradeSelection;
                        tradeCursor = -1;
                        firstPartySelected = true;
                        previousSide = true;
                        template = GameCanvas.getText(208);
                        // Names are image ids offset by 110, and they fill the placeholders of the
                        // text loaded into template.
                        messageArgs[0] = GameCanvas.getText(110 + BoardTables.tradeParty(0).getNameId());
                        messageArgs[1] = GameCanvas.getText(110 + BoardTables.tradeParty(1).getNameId());
                        message = template.format(messageArgs);
                        showDialog(null, message, 809);
                        BoardTables.command(2101);
                        // State 29 never stays put. It sets stage 2101 and always continues into
                        // 31.
                        changeState(31);
                        break;
                    case 28:
                        closeMenu();
                        setSoftkeys(54, 55);
                        tradePartner = 0;
                        tradeSide = 0;
                        incomingOffer = false;
                        offerPending = false;
                        flipSides = false;
                        scrollThumb = 0;
                        tradeScroll = 0;
                        dragStartThumb = -1;
                        dragStartY = -1;
                        holdTimer = -1;
                        holdStep = 0;
                        if (BoardTables.currentPlayerIndex() == tradePartner) {
                            ++tradePartner;
                        }
                        drawTradeTable(backBuffer, false);
                        tradeSelection = 22;
                        previousSelection = tradeSelection;
                        tradeCursor = -1;
                        firstPartySelected = true;
                        previousSide = true;
                        // With more than two players, state 30 picks the other party, and the
                        // break skips the notify and the entry into 31. With two players,
                        // tradePartner is already the opponent, so 31 is entered directly.
                        if (BoardTables.playerCount() > 2) {
                            changeState(30);
                            break;
                        }
                        BoardTables.command(2000, BoardTables.currentPlayerIndex(), tradePartner);
                        changeState(31);
                        break;
                }
                break;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                switch (state) {
                    case 39:
                        closeMenu();
                        setSoftkeys(54, 55);
                        drawDeed(backBuffer, auctionProperty);
                        break;
                    case 38:
                        setSoftkeys(54, -1);
                        closeMenu();
                        break;
                    case 37:
                        setSoftkeys(54, 55);
                        showMenu(7);
                        showTip(15);
                        break;
                    case 36:
                        setSoftkeys(54, 52);
                        // Integer division gives one step per 10000 plus one. A current bid of
                        // 25000 gives 3, and 0 gives 1.
                        bid = (BoardTables.currentBid() / BoardTables.STEP + 1);
                        showMenu(6);
                        break;
                    case 35:
                        // Resets the first four entries. stillBidding must hold at least four.
                        for (int i = 0; i < 4; i++) {
                            stillBidding[i] = true;
                        }
                        bid = (BoardTables.currentBid() / BoardTables.STEP + 1);
                        BoardTables.command(3000, BoardTables.propertySquare(auctionProperty));
                        bidder = BoardTables.currentPlayerIndex();
                        if (BoardTables.getPlayer(bidder).isHuman()) {
                            changeState(36);
                        } else {
                            changeState(38);
                        }
                        // This runs after the nested change into 36 or 38, so the tip opens on
                        // top of whichever of those was entered.
                        showTip(14);
                        break;
                }
                break;
            case 40:
                if (toggles[3] && (stateFlags & 0x200000) == 0) {
                    board.sendToJail(BoardTables.currentPlayerIndex());
                    BoardTables.command(8);
                    stateFlags |= 4;
                    setSoftkeys(-1, -1);
                } else {
                    BoardTables.command(8);
                    board.focusPlayer(BoardTables.currentPlayerIndex(), true);
                    GameCanvas.getTextWith(156, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    message = template.format(messageArgs);
                    showDialog(null, message, 229);
                }
                resources.playSound(13);
                break;
            case 62:
                stateTimer = 1000;
                break;
            case 41:
                closeMenu();
                setSoftkeys(-1, 52);
                // Without toggles[3], state 41 passes straight into 42. With it, the board only
                // starts its field effect.
                if (!toggles[3]) {
                    changeState(42);
                } else {
                    board.startFieldEffect();
                }
                break;
            case 42:
                cardScrollSteps = 0;
                cardScrollTimer = 0;
                cardScrollForward = true;
                if (toggles[3] && (stateFlags & 0x200000) == 0) {
                    stateTimer = 600;
                } else {
                    setSoftkeys(56, -1);
                    stateTimer = 0;
                }
                // 0x200000 is read above and cleared on every entry, so it affects only the first
                // pass through 42 after it was set. Case 40 reads the same flag without clearing
                // it.
                stateFlags &= ~0x200000;
                break;
            case 45:
                resources.playSound(3);
                setTurnPhase(9);
                resources.saveGame();
                setSoftkeys(56, -1);
                for (int i = 0; i < BoardTables.playerCount(); i++) {
                    displayedValues[i] = 0;
                }
                break;
            case 48:
                setSoftkeys(54, -1);
                int newIndex = TextTable.resolveIndex(language);
                // The menu is built unless flag 0x80000 is set and the resolved index is
                // non-negative. Only in that case is the new index stored, saved, applied and the
                // flag cleared before moving to 49.
                if ((stateFlags & 0x80000) != 0 && newIndex < 0 || (stateFlags & 0x80000) == 0) {
                    showMenu(14);
                    break;
                }
                language = newIndex;
                saveSettings();
                TextTable.setIndex(language);
                stateFlags &= ~0x80000;
                changeState(49);
                break;
            case 49:
                showQuestion(null, GameCanvas.getText(188), 1009, 1010);
                break;
            case 50:
                splashImage = null;
                MathUtil.reset();
                // The first item is preselected when a saved game exists, and the second
                // otherwise.
                mainMenuItem = BoardTables.isGameRunning() ? 0 : 1;
                closeMenu();
                // moreGames is static and is created only on the first entry into state 50.
                // Later entries reuse it, and leaving 50 closes the overlay, not moreGames.
                if (moreGames == null) {
                    TextTable.prepare(2);
                    moreGames = new MoreGamesScreen(resources.getWidth(), resources.getHeight());
                    byte[] bytes = MathUtil.readResource("/moregames");
                    moreGames.loadData(bytes);
                    Object[] fontHandles = new Object[5];
                    fontHandles[0] = resources.getFont(1).getHandle();
                    for (int i = 1; i < 5; i++) {
                        fontHandles[i] = resources.getFont(1).getHandle();
                    }
                    // Every font slot gets font 1 except slot 1, which is overwritten with
                    // font 3 after the loop.
                    fontHandles[1] = resources.getFont(3).getHandle();
                    moreGames.setFonts(fontHandles);
                }
                setSoftkeys(54, 233);
                break;
            case 51:
                setSoftkeys(56, 55);
                showMenu(11);
                BoardTables.loadBoard(boardIndex, shuffledBoard);
                board.reset();
                board.rebuildPreview();
                stateTimer = 4000;
                // For example, a height of 320 with a bottom bar of 20 gives 320 - 153 - 22 = 145.
                previewHeight = screenHeight - (133 + bottomBarHeight) - 22;
                previewContentHeight = board.getPreviewHeight();
                previewScroll = 0;
                break;
            case 53:
                setSoftkeys(248, 55);
                playerTypes[0] = 1;
                playerTypes[1] = 2;
                playerTypes[2] = 0;
                playerTypes[3] = 0;
                playerColors[0] = 0;
                playerColors[1] = 1;
                playerColors[2] = -1;
                playerColors[3] = -1;
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 2; j++) {
                        startDice[i][j] = -1;
                    }
                }
                difficulty = 0;
                firstPlayer = -1;
                setupCursor = 0;
                break;
            case 54:
                setSoftkeys(-1, -1);
                // The timer is one second per player plus one second, so 4 players give 5000.
                stateTimer = 1000 * BoardTables.playerCount() + 1000;
                break;
            case 56:
            case 55:
                helpPage = 0;
                scrollDirection = 0;
                if (state == 56) {
                    // State 56 inserts the MIDlet-Version property from the application descriptor
                    // into the help text. State 55 uses plain help text.
                    helpText = GameCanvas.getText(304).insert(SDKMIDlet.a("MIDlet-Version"));
                } else {
                    helpText = GameCanvas.getText(290);
                }
                helpPanel = new Panel();
                // The panel height leaves room for the 49-pixel top, the bottom bar and 21 more
                // pixels. A height of 320 with a bottom bar of 20 gives 230.
                scratchArea.set(15, 49, 150, screenHeight - 49 - bottomBarHeight - 21);
                helpPanel.setup(resources.getFont(0), helpText, scratchArea, frameSprite, 9, 9, 256, false);
                setSoftkeys(-1, 55);
                break;
            case 57:
                showMenu(13);
                animationsChanged = false;
                setSoftkeys(54, 55);
                break;
            case 58:
                // Nothing opens if moreGames has not been created yet by state 50.
                if (moreGames != null) {
                    moreGames.open();
                }
                break;
        }
    }

    // Dispatches menu and dialog command codes to screen transitions and game actions.
    public final void onCommand(int code) {
        // Codes fall into groups: 2xx turn flow, 8xx trading, 9xx square actions, 55x bidding, 6xx
        // building and mortgages, 7xx selection, 10xx main menu and settings. Some cases fall
        // through on purpose, and some re-enter onCommand with another code.
        switch (code) {
            case 200:
                setGameMenuOpen(false);
                break;
            case 201:
                showQuestion(null, GameCanvas.getText(257), 227, 228);
                closeMenu();
                break;
            case 202:
                closeMenu();
                changeState(7);
                break;
            case 203:
                // Remembers the state to return to. Codes 806 and 807 go back to it with
                // changeState(tradeReturnState).
                tradeReturnState = state;
                changeState(28);
                break;
            case 204:
                // In menu 6 the target is the player at bidder, if there is one. Otherwise,
                // and in every other menu, it is the current player's square.
                if (currentMenu == 6) {
                    KeyState player;
                    if ((player = BoardTables.getPlayer(bidder)) != null) {
                        selectedSquare = player.getPosition();
                        mapScrollY = 0;
                        mapScrollX = 0;
                    } else {
                        selectedSquare = BoardTables.currentPlayer().getPosition();
                    }
                } else {
                    selectedSquare = BoardTables.currentPlayer().getPosition();
                }
                // Saves the calling state in mapReturnState before switching to 17.
                mapReturnState = state;
                setSelectionMode(256);
                changeState(17);
                break;
            case 205:
                changeState(22);
                break;
            case 206:
                changeState(34);
                break;
            case 207:
                GameCanvas.getTextWith(168, template);
                messageArgs[0] = GameCanvas.getText(88 + BoardTables.squareKind(BoardTables.currentPlayer().getPosition()));
                messageArgs[1] = formatMoney(BoardTables.price(BoardTables.currentPlayer().getPosition()));
                message = template.format(messageArgs);
                showQuestion(null, message, 208, 209);
                closeMenu();
                break;
            case 208:
                // A non-zero result means the purchase went through. Zero shows message 170, whose
                // follow-up code 209 rebuilds menu 2.
                if (BoardTables.command(12) != 0) {
                    changeState(13);
                } else {
                    showDialog(null, GameCanvas.getText(170), 209);
                }
                break;
            case 209:
                showMenu(2);
                break;
            case 210:
                showQuestion(null, GameCanvas.getText(171), 211, 212);
                closeMenu();
                break;
            case 211:
                BoardTables.command(13);
                GameCanvas.getTextWith(221, template);
                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                messageArgs[1] = GameCanvas.getText(88 + BoardTables.squareKind(BoardTables.currentPlayer().getPosition()));
                message = template.format(messageArgs);
                showDialog(null, message, 555);
                break;
            case 212:
                showMenu(2);
                break;
            case 213:
                closeMenu();
                changeState(6);
                break;
            case 214:
                showQuestion(null, GameCanvas.getText(178), 619, 618);
                closeMenu();
                break;
            case 215:
                showQuestion(null, GameCanvas.getText(177), 213, 236);
                closeMenu();
                break;
            case 216:
                closeMenu();
                showCard(BoardTables.CARD_JAIL);
                showQuestion(null, GameCanvas.getText(176), 232, 233);
                break;
            case 217:
                closeMenu();
                GameCanvas.getTextWith(175, template);
                valueArgs[0].setLength(0);
                // Fills the single argument of text 175 with the amount 500000.
                writeMoney(BoardTables.JAIL_FINE, valueArgs[0]);
                message = template.format(valueArgs);
                showQuestion(null, message, 230, 231);
                break;
            case 218:
                // When this test fails, control falls through into 219 and ends the turn without
                // asking.
                if (BoardTables.currentPlayer().hasAssets()
                        && (BoardTables.anyBuild() || BoardTables.anySpecial() || BoardTables.anyMortgage() || BoardTables.anyRedeem())) {
                    showQuestion(null, GameCanvas.getText(172), 219, 220);
                    closeMenu();
                    break;
                }
            // Reached directly, or by fall-through from 218 when the player has no assets or no
            // build, sell, mortgage or redeem action is possible.
            case 219:
                stateFlags &= ~8;
                if (BoardTables.isRollAllowed() && BoardTables.hasExtraRoll()) {
                    changeState(14);
                } else {
                    changeState(15);
                }
                break;
            case 220:
                showMenu(3);
                break;
            case 221:
                changeState(6);
                break;
            case 222:
                changeState(15);
                break;
            case 223: {
                // seatSlideTimer is set to 600 only when 0x40000 was already set by an earlier pass
                // and the current index differs from the last one. The very first time through,
                // the flag is still clear.
                if ((stateFlags & 0x40000) != 0 && BoardTables.currentPlayerIndex() != BoardTables.nextPlayerIndex()) {
                    seatSlideTimer = 600;
                }
                BoardTables.command(4);
                stateFlags |= 0x40000;
                if (BoardTables.isGameRunning()) {
                    setTurnPhase(0);
                }
                stateFlags &= ~8;
                stateFlags &= ~0x10;
                stateFlags &= ~0x4000;
                board.setJailOverlay(BoardTables.currentPlayer().isJailed());
                board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                break;
            }
            case 225:
                stateFlags &= ~0x200000;
                // Flag 0x8000 means the dice total must be announced first. The message's
                // follow-up code 224 then continues. Without the flag, control falls through into
                // 224 directly.
                if ((stateFlags & 0x8000) != 0) {
                    stateFlags &= ~0x8000;
                    showCard(BoardTables.CARD_MOVE);
                    GameCanvas.getTextWith(281, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = new ImageData(32);
                    messageArgs[1].setLength(0);
                    messageArgs[1].append(BoardTables.diceTotal());
                    message = template.format(messageArgs);
                    // A fresh buffer replaces the one just passed to format. Later writes to
                    // messageArgs[1] then go to a different buffer than the one formatted here.
                    messageArgs[1] = new ImageData();
                    showDialog(null, message, 224);
                    break;
                }
            // Reached directly, or by fall-through from 225 when 0x8000 is clear.
            case 224:
                if (BoardTables.currentPlayer().isJailed()) {
                    // Flag 0x20 marks a jailed player who leaves by paying: command(9, 1), then the
                    // 500000 message, then code 234 moves on to state 8.
                    if ((stateFlags & 0x20) != 0) {
                        stateFlags &= ~0x20;
                        BoardTables.command(9, 1);
                        board.setJailOverlay(false);
                        resources.playSound(15);
                        GameCanvas.getTextWith(157, template);
                        messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                        messageArgs[1] = new ImageData(32);
                        messageArgs[1].setLength(0);
                        writeMoney(BoardTables.JAIL_FINE, messageArgs[1]);
                        message = template.format(messageArgs);
                        messageArgs[1] = new ImageData();
                        showDialog(null, message, 234);
                        break;
                    }
                    board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                    // A human player returns to state 15. A computer player gets phase 6 and state
                    // 9.
                    if (BoardTables.currentPlayer().isHuman()) {
                        changeState(15);
                    } else {
                        setTurnPhase(6);
                        changeState(9);
                    }
                    break;
                }
                if (BoardTables.goToJailPending()) {
                    changeState(40);
                    break;
                }
                // A human holding card 0 picks the destination square first. Answering 913 or 914
                // to prompt 277 decides what happens next.
                if (BoardTables.currentPlayer().isHuman() && BoardTables.currentPlayer().hasCard(BoardTables.CARD_MOVE)) {
                    moveTarget = BoardTables.moveTarget(BoardTables.currentPlayer().getPosition(), BoardTables.diceTotal());
                    selectedSquare = moveTarget;
                    board.focusSquare(moveTarget, true);
                    changeState(44);
                    showQuestion(null, GameCanvas.getText(277), 913, 914);
                    break;
                }
                changeState(8);
                break;
            case 226:
                if (BoardTables.currentPlayer().isHuman()) {
                    changeState(13);
                } else {
                    setTurnPhase(6);
                    changeState(9);
                }
                break;
            case 227:
                resetGame();
                break;
            case 228:
                showMenu(0);
                break;
            case 229:
                if (!BoardTables.currentPlayer().canContinue()) {
                    changeState(6);
                } else if (BoardTables.currentPlayer().isHuman()) {
                    changeState(15);
                } else {
                    changeState(10);
                }
                break;
            case 230: {
                BoardTables.command(9);
                if (!BoardTables.currentPlayer().isJailed()) {
                    board.setJailOverlay(false);
                    resources.playSound(15);
                }
                showMenu(1);
                break;
            }
            case 231:
                showMenu(1);
                break;
            case 232: {
                BoardTables.command(10);
                board.setJailOverlay(false);
                resources.playSound(15);
                if (state == 15) {
                    showMenu(5);
                } else {
                    showMenu(1);
                }
                break;
            }
            case 233:
                if (state == 15) {
                    showMenu(5);
                } else {
                    showMenu(1);
                }
                break;
            case 234:
                changeState(8);
                break;
            case 235: {
                BoardTables.command(7);
                setSoftkeys(-1, 52);
                board.setMovePaused(false);
                // With toggles[3] on, the token is placed only when flag 0x200000 is set. Code 225
                // clears that flag.
                if (toggles[3] && (stateFlags & 0x200000) == 0) {
                    break;
                }
                board.moveTo(BoardTables.currentPlayerIndex(), BoardTables.currentPlayer().getTarget());
                stateTimer = 1000;
                board.finishMove(true);
                break;
            }
            case 236:
                showMenu(5);
                break;
            case 237:
                tipPage++;
                // tipPage counts steps within the current tip. Reaching
                // tipFirstPage[tip + 1] sets that tip's bit in seenTips.
                // Otherwise the next help text, 305 + tipPage, is shown.
                if (tipPage == tipFirstPage[tip + 1]) {
                    // Each tip gets its own bit only while tip stays within 0..31,
                    // because Java int shifts use the low five bits of the count.
                    seenTips |= 1 << tip;
                    tipVisible = false;
                    // A pending tip (pendingTip > 0) is shown with the saved softkeys. Otherwise
                    // only the softkeys are restored. pendingTip is then reset to -1 either way.
                    if (pendingTip > 0) {
                        leftSoftkey = tipSavedLeftSoftkey;
                        rightSoftkey = tipSavedRightSoftkey;
                        showTip(pendingTip);
                    } else {
                        setSoftkeys(tipSavedLeftSoftkey, tipSavedRightSoftkey);
                    }
                    pendingTip = -1;
                    resources.saveGame();
                } else {
                    tipPanel.setText(GameCanvas.getText(305 + tipPage));
                }
                break;
            case 238:
                overviewVisible = true;
                // Keeps the softkeys so that code 239 can restore them when the overview is closed.
                overviewSavedLeftSoftkey = leftSoftkey;
                overviewSavedRightSoftkey = rightSoftkey;
                setSoftkeys(-1, 55);
                break;
            case 239:
                overviewVisible = false;
                setSoftkeys(overviewSavedLeftSoftkey, overviewSavedRightSoftkey);
                break;
            case 800:
                closeDialog();
                // tradeSelection - 23 selects the trade option to flip. Marker frame 5 is drawn
                // when the option is now set, otherwise 41 + that option index.
                boolean nowSelected = !BoardTables.isCardSelected(tradeSelection - 23);
                BoardTables.command(2006, tradeSelection - 23, nowSelected ? 1 : 0);
                drawCardMarker(backBuffer, nowSelected ? 5 : 41 + (tradeSelection - 23), isSelectionOnLeft());
                // Switching stays allowed once an alternate side has been shown (incomingOffer),
                // even if the trade is not valid.
                offerAllowed = (BoardTables.isTradeValid() || incomingOffer);
                offerPending = incomingOffer;
                changeState(31);
                break;
            case 801:
                closeDialog();
                changeState(31);
                break;
            case 802:
                BoardTables.command(2101);
                // Sides alternate between 0 and 1.
                tradeSide = tradeSide == 0 ? 1 : 0;
                incomingOffer = true;
                offerAllowed = true;
                // The displayed order flips only when both trade sides are active.
                if (BoardTables.tradeParty(0).isHuman() && BoardTables.tradeParty(1).isHuman()) {
                    flipSides = !flipSides;
                }
                drawTradeTable(backBuffer, true);
                setSoftkeys(54, -1);
                showTip(13);
                break;
            case 803:
                showDialog(null, GameCanvas.getText(198), 806);
                break;
            case 804:
                showDialog(null, GameCanvas.getText(197), 807);
                break;
            case 805: {
                int otherSide = tradeSide == 0 ? 1 : 0;
                int otherPlayer = BoardTables.tradeParty(otherSide).getIndex();
                // A computer counterpart takes over the side immediately through command(2008). A
                // human counterpart is first handed the device through announcePlayer, which then
                // continues with code 802.
                if (!BoardTables.getPlayer(otherPlayer).isHuman()) {
                    offerPending = false;
                    tradeSide = otherSide;
                    BoardTables.command(2008, otherSide);
                    break;
                }
                announcePlayer(otherPlayer, 802);
                offerPending = false;
                break;
            }
            case 806:
                BoardTables.command(2001);
                announcePlayer(BoardTables.currentPlayerIndex(), -1);
                changeState(tradeReturnState);
                break;
            case 807:
                BoardTables.command(2002);
                resources.saveGame();
                announcePlayer(BoardTables.currentPlayerIndex(), -1);
                changeState(tradeReturnState);
                break;
            case 809: {
                int partner = BoardTables.tradePartyIndex(1);
                announcePlayer(partner, -1);
                break;
            }
            case 810:
                // Steps the trade amount by 10000. flipSides reverses the direction, so the button
                // keeps moving the amount the same way on screen. For example, 30000 becomes 20000
                // here, or 40000 when the sides are flipped. holdStep keeps the sign of the step.
                BoardTables.command(2007, BoardTables.tradeAmount() + (flipSides ? BoardTables.STEP : -BoardTables.STEP));
                offerAllowed = (BoardTables.isTradeValid() || incomingOffer);
                offerPending = incomingOffer;
                holdTimer = 0;
                holdStep = -BoardTables.STEP;
                break;
            case 811:
                BoardTables.command(2007, BoardTables.tradeAmount() + (flipSides ? -BoardTables.STEP : BoardTables.STEP));
                offerAllowed = (BoardTables.isTradeValid() || incomingOffer);
                offerPending = incomingOffer;
                holdTimer = 0;
                holdStep = BoardTables.STEP;
                break;
            case 812:
                // Moves backward through the players with wrap-around, skipping the current
                // player. For example, with 4 players and current player 0, partner 1 goes to 3.
                tradePartner--;
                if (tradePartner < 0) {
                    tradePartner = BoardTables.playerCount() - 1;
                }
                if (tradePartner == BoardTables.currentPlayerIndex()) {
                    tradePartner--;
                    if (tradePartner < 0) {
                        tradePartner = BoardTables.playerCount() - 1;
                    }
                }
                drawSidePanel(backBuffer, tradePartner, flipSides ? 0 : 1, false);
                break;
            case 813:
                // Moves forward with wrap-around, skipping the current player. For example, with 4
                // players and current player 2, partner 1 goes to 3.
                tradePartner++;
                if (tradePartner == BoardTables.playerCount()) {
                    tradePartner = 0;
                }
                if (tradePartner == BoardTables.currentPlayerIndex()) {
                    tradePartner++;
                    if (tradePartner == BoardTables.playerCount()) {
                        tradePartner = 0;
                    }
                }
                drawSidePanel(backBuffer, tradePartner, flipSides ? 0 : 1, false);
                break;
            case 900:
                setTurnPhase(6);
                if (BoardTables.currentPlayer().isHuman()) {
                    changeState(13);
                } else {
                    changeState(9);
                }
                break;
            case 901:
                changeState(35);
                break;
            case 902:
                tickerVisible = false;
                BoardTables.command(4007, selectedSquare);
                selectedSquare = -1;
                changeState(13);
                break;
            case 903:
                tickerVisible = false;
                auctionProperty = BoardTables.squareKind(selectedSquare);
                selectedSquare = -1;
                changeState(35);
                break;
            case 904:
                tickerVisible = false;
                GameCanvas.getTextWith(275, template);
                messageArgs[0] =
                        GameCanvas.getText(88 + BoardTables.squareKind(selectedSquare));
                message = template.format(messageArgs);
                showQuestion(null, message, 906, 905);
                break;
            case 905:
                tickerVisible = true;
                break;
            case 906:
                // unitKind 0 and 1 choose between codes 4005 and 4006. Any other value applies
                // nothing but still continues through 900.
                if (unitKind == 0) {
                    BoardTables.command(4005, selectedSquare);
                } else if (unitKind == 1) {
                    BoardTables.command(4006, selectedSquare);
                }
                tickerVisible = false;
                onCommand(900);
                break;
            case 907:
            case 908:
                tickerVisible = false;
                GameCanvas.getTextWith(274, template);
                messageArgs[0] =
                        GameCanvas.getText(88 + BoardTables.squareKind(selectedSquare));
                message = template.format(messageArgs);
                showQuestion(null, message, 910, 909);
                break;
            case 909:
                // Menu 12 is offered again only while both unit kinds remain on the square.
                // Otherwise tickerVisible is set again.
                if (BoardTables.unitCount(selectedSquare, 0) > 0
                        && BoardTables.unitCount(selectedSquare, 1) > 0) {
                    showMenu(12);
                } else {
                    tickerVisible = true;
                }
                break;
            case 910:
                // unitKind 0 and 1 choose between 4002 and 4003. Both then continue as code 900.
                if (unitKind == 0) {
                    BoardTables.command(4002, selectedSquare);
                } else if (unitKind == 1) {
                    BoardTables.command(4003, selectedSquare);
                }
                tickerVisible = false;
                onCommand(900);
                break;
            case 911:
                unitKind = 0;
                closeMenu();
                // Flag 0x800 takes precedence over 0x2000. With neither flag set, only the menu is
                // closed.
                if ((stateFlags & 0x800) != 0) {
                    onCommand(907);
                } else if ((stateFlags & 0x2000) != 0) {
                    onCommand(908);
                }
                break;
            case 912:
                unitKind = 1;
                closeMenu();
                if ((stateFlags & 0x800) != 0) {
                    onCommand(907);
                } else if ((stateFlags & 0x2000) != 0) {
                    onCommand(908);
                }
                break;
            case 913:
                message = GameCanvas.getText(278);
                showTicker(message);
                setSoftkeys(54, 55);
                break;
            case 914:
            case 915:
                board.focusPlayer(BoardTables.currentPlayerIndex(), true);
                selectedSquare = -1;
                tickerVisible = false;
                changeState(8);
                break;
            case 916: {
                // Finds the square after moveTarget, wrapping at the board end. A square whose
                // name id is -7 is skipped together with the one after it. For example, on a
                // 40-square board, moveTarget 39 gives 0.
                int next = (moveTarget + 1) % BoardTables.squareCount();
                if (BoardTables.squareKind(next) == BoardTables.KIND_BRIDGE) {
                    next = (next + 2) % BoardTables.squareCount();
                }
                // Passes 1 when the chosen square is that next square, otherwise -1.
                int moveAdjust = selectedSquare == next ? 1 : -1;
                BoardTables.command(4009, moveAdjust);
                board.focusPlayer(BoardTables.currentPlayerIndex(), true);
                selectedSquare = -1;
                tickerVisible = false;
                changeState(8);
                break;
            }
            case 917:
                if (BoardTables.currentPlayer().isHuman()) {
                    BoardTables.command(4010);
                    setTurnPhase(6);
                    changeState(13);
                } else {
                    setTurnPhase(6);
                    changeState(9);
                }
                break;
            case 918:
                BoardTables.command(11);
                setTurnPhase(6);
                changeState(60);
                break;
            case 550:
                changeState(37);
                break;
            case 551:
                // Removes the bidder from the bidding (bid -1) before checking whether the auction
                // is over.
                stillBidding[bidder] = false;
                BoardTables.command(3003, bidder, -1);
                if (!checkAuctionEnd()) {
                    nextBidder();
                }
                break;
            case 552: {
                // Raises the bid by one 10000 step, but only if the bidder can pay it. If not,
                // message 226/227 leads through 560 to menu 7.
                int newBid = BoardTables.currentBid() + BoardTables.STEP;
                if (newBid <= BoardTables.getPlayer(bidder).getCash()) {
                    BoardTables.command(3003, bidder, newBid);
                    if (!checkAuctionEnd()) {
                        nextBidder();
                    }
                } else {
                    showDialog(GameCanvas.getText(226), GameCanvas.getText(227),
                            560);
                }
                break;
            }
            case 553:
                // bid holds the bid in units of 10000. It must be above the current bid and no more
                // than the bidder's cash.
                if (bid * BoardTables.STEP > BoardTables.currentBid()
                        && bid * BoardTables.STEP <= BoardTables.getPlayer(bidder).getCash()) {
                    BoardTables.command(3003, bidder, bid * BoardTables.STEP);
                    if (!checkAuctionEnd()) {
                        nextBidder();
                    }
                } else {
                    closeMenu();
                    showDialog(GameCanvas.getText(226), GameCanvas.getText(227),
                            560);
                }
                break;
            case 554:
                changeState(36);
                break;
            case 555:
                auctionProperty = BoardTables.squareKind(BoardTables.currentPlayer().getPosition());
                changeState(35);
                break;
            case 556:
                changeState(36);
                break;
            case 557:
                if (!checkAuctionEnd()) {
                    nextBidder();
                }
                break;
            case 558:
                if (BoardTables.currentPlayer().isHuman()) {
                    announcePlayer(BoardTables.currentPlayerIndex(), -1);
                    changeState(13);
                } else {
                    setTurnPhase(6);
                    changeState(9);
                }
                break;
            case 559:
                changeState(39);
                break;
            case 560:
                // Starts the entry at the smallest step above the current bid. For example, a bid
                // of 120000 or 125000 gives 13, that is 130000.
                bid = BoardTables.currentBid() / BoardTables.STEP + 1;
                showMenu(7);
                break;
            case 561:
                // Arrow 6 lowers the bid and arrow 7 raises it. holdTimer and holdStep record the
                // direction of the change.
                if (commands.getPressedArrow() == 6) {
                    holdTimer = 0;
                    holdStep = -1;
                    bid--;
                    // the bid never drops to or below the current one
                    int minBid = BoardTables.currentBid() / BoardTables.STEP + 1;
                    if (bid < minBid) {
                        bid = minBid;
                    }
                    updateBidEntry();
                    break;
                }
                if (commands.getPressedArrow() == 7) {
                    holdTimer = 0;
                    holdStep = 1;
                    bid++;
                    // the bid never exceeds the bidder's cash
                    int maxBid = BoardTables.getPlayer(bidder).getCash() / BoardTables.STEP;
                    if (bid > maxBid) {
                        bid = maxBid;
                    }
                    updateBidEntry();
                }
                break;
            case 562:
                showMenu(8);
                break;
            case 600:
                changeState(19);
                break;
            case 601:
                changeState(20);
                break;
            case 602:
                GameCanvas.getTextWith(181, template);
                messageArgs[0] = GameCanvas.getText(88 + BoardTables.squareKind(selectedSquare));
                messageArgs[1] = formatMoney(BoardTables.mortgageValue(selectedSquare));
                message = template.format(messageArgs);
                showQuestion(null, message, 603, 605);
                closeMenu();
                break;
            case 603:
                BoardTables.command(1003, selectedSquare);
                resources.saveGame();
                GameCanvas.getTextWith(161, template);
                messageArgs[0] = GameCanvas.getText(88 + BoardTables.squareKind(selectedSquare));
                message = template.format(messageArgs);
                showDialog(null, message, 604);
                break;
            case 604:
            case 605:
            case 608:
                showMenu(9);
                break;
            case 606:
                GameCanvas.getTextWith(182, template);
                messageArgs[0] = GameCanvas.getText(88 + BoardTables.squareKind(selectedSquare));
                messageArgs[1] = formatMoney(BoardTables.mortgageValue(selectedSquare));
                message = template.format(messageArgs);
                showQuestion(null, message, 607, 608);
                closeMenu();
                break;
            case 607:
                // A zero result means the redemption was refused, and message 183 returns to menu
                // 9 through 608.
                if (BoardTables.command(1004, selectedSquare) != 0) {
                    resources.saveGame();
                    showMenu(9);
                } else {
                    showDialog(null, GameCanvas.getText(183), 608);
                }
                break;
            case 609:
                changeState(34);
                break;
            case 610:
                tradeReturnState = state;
                changeState(28);
                break;
            case 611:
                setSelectionMode(256);
                changeState(17);
                break;
            case 612:
                BoardTables.command(1001);
                changeState(18);
                break;
            case 613: {
                int cursorColumn = board.getCursorColumn();
                int cursorRow = board.getCursorRow();
                // selectedItem chooses the build action: -8, -9 or -10. Any other value applies
                // nothing, but the game is still saved and the selection still cleared.
                if (selectedItem == BoardTables.KIND_KIOSK) {
                    BoardTables.command(1011, cursorColumn, cursorRow, selectedSquare);
                } else if (selectedItem == BoardTables.KIND_LANDMARK) {
                    BoardTables.command(1009, cursorColumn, cursorRow, selectedSquare);
                } else if (selectedItem == BoardTables.KIND_HOTEL) {
                    BoardTables.command(1010, cursorColumn, cursorRow, selectedSquare);
                }
                resources.saveGame();
                resources.playSound(1);
                board.clearCandidates();
                tickerVisible = false;
                board.reset();
                board.setSelectionMarker(false);
                // With toggles[3] on, state 63 plays an effect at the square first.
                // effectReturnState tells it to continue with state 18.
                if (toggles[3]) {
                    effectReturnState = 18;
                    board.startCellEffect(cursorColumn, cursorRow);
                    changeState(63);
                    break;
                }
                changeState(18);
                break;
            }
            case 614: {
                BoardTables.command(1101, board.getCursorColumn(), board.getCursorRow());
                resources.saveGame();
                tickerVisible = false;
                board.clearCandidates();
                board.reset();
                board.setSelectionMarker(false);
                resources.playSound(1);
                // Flag 0x10 means the selection was entered through 701, 702 or 703. It is cleared
                // here, together with 0x4000, and play returns to state 13 instead of ending the
                // turn.
                if ((stateFlags & 0x10) != 0) {
                    stateFlags &= ~0x10;
                    stateFlags &= ~0x4000;
                    changeState(13);
                } else if (BoardTables.hasExtraRoll()) {
                    changeState(14);
                } else {
                    changeState(15);
                }
                break;
            }
            case 615:
                BoardTables.command(1002);
                resources.saveGame();
                resources.playSound(1);
                setSelectionMode(256);
                changeState(17);
                break;
            case 616:
                // Records the direction only for the first step of a run.
                if (scrollDirection == 0) {
                    scrollDirection = -1;
                }
                if (BoardTables.pendingUnits(selectedSquare, unitKind) > 0) {
                    if (unitKind == 0) {
                        BoardTables.command(1007, selectedSquare);
                    } else if (unitKind == 1) {
                        BoardTables.command(1008, selectedSquare);
                    }
                }
                // Once neither kind of unit remains, the left softkey is hidden (-1).
                if (BoardTables.pendingUnits(selectedSquare, 0) <= 0
                        && BoardTables.pendingUnits(selectedSquare, 1) <= 0) {
                    setSoftkeys(-1, 55);
                } else {
                    setSoftkeys(54, 55);
                }
                break;
            case 617:
                if (scrollDirection == 0) {
                    scrollDirection = 1;
                }
                // Adds only while canAddUnit allows it. The softkeys are updated either way.
                if (BoardTables.canAddUnit(selectedSquare, unitKind)) {
                    if (unitKind == 0) {
                        BoardTables.command(1005, selectedSquare);
                    } else if (unitKind == 1) {
                        BoardTables.command(1006, selectedSquare);
                    }
                }
                if (BoardTables.pendingUnits(selectedSquare, 0) <= 0
                        && BoardTables.pendingUnits(selectedSquare, 1) <= 0) {
                    setSoftkeys(-1, 55);
                } else {
                    setSoftkeys(54, 55);
                }
                break;
            case 618:
                showMenu(5);
                break;
            case 619:
                BoardTables.command(15);
                resources.saveGame();
                showMenu(5);
                break;
            case 620:
                showDialog(null, GameCanvas.getText(179), 621);
                closeMenu();
                break;
            case 621:
                showMenu(5);
                break;
            case 700:
                changeState(16);
                break;
            case 701:
                // Flag 0x10 makes code 614 return to state 13 afterwards.
                stateFlags |= 0x10;
                changeState(26);
                break;
            case 702:
                stateFlags |= 0x10;
                changeState(27);
                break;
            case 703:
                stateFlags |= 0x10;
                changeState(22);
                break;
            case 704:
                closeMenu();
                showQuestion(null, GameCanvas.getText(189), 706, 705);
                break;
            case 705:
                showMenu(10);
                break;
            case 706:
                stateFlags &= ~0x10;
                stateFlags &= ~0x4000;
                setTurnPhase(6);
                changeState(13);
                break;
            case 707:
            case 708: {
                stateFlags &= ~0x10;
                stateFlags &= ~0x4000;
                int cursorColumn = board.getCursorColumn();
                int cursorRow = board.getCursorRow();
                // Code 707 applies 1012 and code 708 applies 1013. Both use the selected square
                // and selectedItem.
                BoardTables.command(code == 707 ? 1012 : 1013, cursorColumn, cursorRow, selectedItem);
                resources.saveGame();
                tickerVisible = false;
                board.clearCandidates();
                board.reset();
                board.setSelectionMarker(false);
                resources.playSound(1);
                // With toggles[3] on, the effect state 63 runs first and resumes at state 13.
                if (toggles[3]) {
                    effectReturnState = 13;
                    board.startCellEffect(cursorColumn, cursorRow);
                    changeState(63);
                    break;
                }
                changeState(13);
                break;
            }
            case 1000:
                boardIndex = commands.getChoiceIndex();
                BoardTables.loadBoard(boardIndex, shuffledBoard);
                System.out.println(
                        new StringBuffer().append("current board:").append(boardIndex).toString());
                board.reset();
                board.rebuildPreview();
                previewContentHeight = board.getPreviewHeight();
                previewScroll = 0;
                break;
            case 1001:
                // Entry 1 selects the reset board. Any other entry reloads the chosen board.
                shuffledBoard = commands.getChoiceIndex() == 1;
                if (shuffledBoard) {
                    BoardTables.rerollBoard(true);
                } else {
                    BoardTables.loadBoard(boardIndex, false);
                }
                board.reset();
                board.rebuildPreview();
                break;
            case 1002:
                closeMenu();
                changeState(53);
                break;
            case 1003:
                changeState(4);
                break;
            case 1004:
                resetGame();
                break;
            case 1005:
                resources.exit();
                break;
            case 1006:
                closeMenu();
                changeState(57);
                break;
            case 1007:
                closeMenu();
                changeState(55);
                break;
            case 1008:
                closeMenu();
                changeState(56);
                break;
            case 1009:
                toggles[0] = true;
                changeState(1);
                break;
            case 1010:
                toggles[0] = false;
                resources.playMusic(-1);
                changeState(1);
                break;
            case 1011:
                setSoftkeys(54, -1);
                GameCanvas.getTextWith(255, template);
                messageArgs[0] = GameCanvas.getText(110 + BoardTables.getPlayer(firstPlayer).getNameId());
                message = template.format(messageArgs);
                showDialog(null, message, 1003);
                stateTimer = 0;
                break;
            case 1012:
                seenTips = 0;
                // Unlike entry 1 of the main menu, this path also clears seenTips.
                BoardTables.newGame();
                stateFlags &= ~0x40;
                turnPhase = -1;
                changeState(51);
                showTip(0);
                // No game running: starting a new game needs no confirmation.
                break;
            case 1013:
                // Toggles setting 0 and swaps its menu label text between 356 and 360. While
                // paused, the setting only triggers playSound(6) when switched on. It does not
                // call playMusic.
                toggles[0] = !toggles[0];
                commands.setLabel(1013,
                        GameCanvas.getText(toggles[0] ? 356 : 360));
                if (!paused) {
                    if (toggles[0]) {
                        resources.playMusic(0);
                    } else {
                        resources.playMusic(-1);
                    }
                } else if (toggles[0]) {
                    resources.playSound(6);
                }
                break;
            case 1014:
                toggles[1] = !toggles[1];
                if (toggles[1]) {
                    // Only switching the setting on calls vibrate.
                    resources.vibrate();
                }
                commands.setLabel(1014,
                        GameCanvas.getText(toggles[1] ? 357 : 361));
                break;
            case 1015:
                toggles[2] = !toggles[2];
                commands.setLabel(1015,
                        GameCanvas.getText(toggles[2] ? 358 : 362));
                break;
            case 1016:
                // animationsChanged and toggles[3] are flipped together. toggles[3] gates the
                // effects in codes 235, 613 and 707/708.
                animationsChanged = !animationsChanged;
                toggles[3] = !toggles[3];
                commands.setLabel(1016,
                        GameCanvas.getText(toggles[3] ? 359 : 363));
                break;
            case 1017:
                showQuestion(null, GameCanvas.getText(284), 1018, -1);
                break;
            case 1018:
                resetGame();
                changeState(48);
                break;
            case 1019:
            case 1020:
            case 1021:
            case 1022:
            case 1023:
                // Codes 1019..1023 map to languages 0..4.
                language = code - 1019;
                saveSettings();
                TextTable.setIndex(language);
                leftSoftkey = -1;
                rightSoftkey = -1;
                // Flag 0x80000 sends this selection to state 49 instead of 50. It applies once and
                // is cleared here.
                if ((stateFlags & 0x80000) != 0) {
                    stateFlags &= ~0x80000;
                    changeState(49);
                } else {
                    changeState(50);
                }
                break;
            case 1025:
                // Moves forward over 7 main menu entries. Entry 0 is skipped while no game runs,
                // and entry 2 while moreGames is missing or unavailable. The index is wrapped
                // again after each skip. For example, 6 with no game running becomes 1.
                mainMenuItem++;
                if (mainMenuItem >= 7) {
                    mainMenuItem -= 7;
                }
                if (mainMenuItem == 0 && !BoardTables.isGameRunning()) {
                    ++mainMenuItem;
                }
                if (mainMenuItem >= 7) {
                    mainMenuItem -= 7;
                }
                if (mainMenuItem == 2
                        && (moreGames == null || !moreGames.isAvailable())) {
                    ++mainMenuItem;
                }
                if (mainMenuItem >= 7) {
                    mainMenuItem -= 7;
                }
                break;
            case 1024:
                // Same skips as in 1025, moving backward. For example, 1 with no game running
                // becomes 6, and 3 with entry 2 unavailable becomes 1.
                mainMenuItem--;
                if (mainMenuItem < 0) {
                    mainMenuItem += 7;
                }
                if (mainMenuItem == 0 && !BoardTables.isGameRunning()) {
                    --mainMenuItem;
                }
                if (mainMenuItem < 0) {
                    mainMenuItem += 7;
                }
                if (mainMenuItem == 2
                        && (moreGames == null || !moreGames.isAvailable())) {
                    --mainMenuItem;
                }
                if (mainMenuItem < 0) {
                    mainMenuItem += 7;
                }
                break;
            case 1026:
                switch (mainMenuItem) {
                    case 0:
                        if (BoardTables.isGameRunning()) {
                            // Flag 0x40 marks that the running game is being resumed. Starting a
                            // new game clears it.
                            stateFlags |= 0x40;
                            onCommand(1003);
                        }
                        break;
                    case 1:
                        if (BoardTables.isGameRunning()) {
                            // A running game is only replaced after prompt 50 is confirmed through
                            // code 1012.
                            showQuestion(null,
                                    GameCanvas.getText(50), 1012, -1);
                        } else {
                            BoardTables.newGame();
                            stateFlags &= ~0x40;
                            turnPhase = -1;
                            changeState(51);
                            showTip(0);
                        }
                        break;
                    case 2:
                        resources.stopSound();
                        changeState(58);
                        break;
                    case 3:
                        changeState(57);
                        break;
                    case 4:
                        changeState(55);
                        break;
                    case 5:
                        changeState(56);
                        break;
                    case 6:
                        showQuestion(null,
                                GameCanvas.getText(258), 1005, -1);
                        break;
                }
                break;
            case 1027:
                if (commands.getChoiceIndex() == 1) {
                    // Assigns state directly instead of calling changeState.
                    state = 52;
                } else {
                    state = 51;
                }
                break;
        }
    }

    public final void update(int elapsed) {
        // Every timer below is reduced by this one value, so all of them advance by the same
        // elapsed amount in a frame.
        frameTime = elapsed;
        if (inputLock > 0) {
            inputLock -= frameTime;
        }
        // Deferred requests are handled before any timer runs. Zero in nextState and -1 in
        // pendingCommand mean nothing is queued, and each is reset after use so it fires only once.
        if (nextState > 0) {
            changeState(nextState);
            nextState = 0;
        }
        if (pendingCommand >= 0) {
            onCommand(pendingCommand);
            pendingCommand = -1;
        }

        // The cooldown is held at zero rather than left negative, and skipArmed is cleared only
        // when the countdown passes below zero.
        if (skipTimer > 0) {
            skipTimer -= frameTime;
            if (skipTimer < 0) {
                skipTimer = 0;
                skipArmed = false;
            }
        }
        if (commands != null) {
            commands.slide(frameTime);
            // A queued menu is applied only after the command menu has finished sliding out of
            // view.
            if (currentMenu != -1 && !commands.isVisible()) {
                lastMenu = currentMenu;
                currentMenu = -1;
            }
            if (lastMenu == 0 && currentMenu == -1 && !paused && (stateFlags & 2) != 0
                    && ((stateFlags & 1) == 0 || pendingMenu != 0)) {
                stateFlags &= ~2;
            }
            // A pending showMenu waits until no menu is current, then uses pendingMenu and marks it
            // used by setting it to -1.
            if ((stateFlags & 1) != 0 && currentMenu == -1) {
                stateFlags &= ~1;
                showMenu(pendingMenu);
                pendingMenu = -1;
            }
        }
        if (tipVisible) {
            blinkTimer -= frameTime;
            if (blinkTimer <= 0) {
                // Adding to the timer instead of assigning keeps the overshoot, so the blink stays
                // at least 100 ms plus a random extra.
                blinkTimer += 100 + MathUtil.random(300);
                blinkOn = !blinkOn;
            }
        }
        // While paused, only the menu slide, deferred requests and blink keep running. Value
        // easing, the state machine, the board and the overlay all stay frozen.
        if (paused) {
            return;
        }
        // Ease the displayed values toward their targets
        int playerIndex;
        for (playerIndex = 0; playerIndex < BoardTables.playerCount(); playerIndex++) {
            int wanted = BoardTables.getPlayer(playerIndex).getCash();
            // State 45 eases toward total assets instead of cash.
            if (state == 45) {
                wanted = BoardTables.getPlayer(playerIndex).getAssets();
            }
            if (displayedValues[playerIndex] != wanted) {
                if (displayedValues[playerIndex] < wanted) {
                    // The step size grows with the gap. For example, with 20 ms elapsed and a gap
                    // above 5,000,000, the value moves 350 * 20 * 100 = 700,000 in one frame.
                    if (wanted - displayedValues[playerIndex] > 500 * 100 * 100)
                        displayedValues[playerIndex] += 350 * frameTime * 100;
                    else if (wanted - displayedValues[playerIndex] > 100 * 100 * 100)
                        displayedValues[playerIndex] += 50 * frameTime * 100;
                    else
                        displayedValues[playerIndex] += 5 * frameTime * 100;
                    // A step can be larger than the remaining gap, so the value is clamped to stop
                    // it overshooting and swinging back on the next frame.
                    if (displayedValues[playerIndex] > wanted)
                        displayedValues[playerIndex] = wanted;
                } else {
                    if (displayedValues[playerIndex] - wanted > 500 * 100 * 100)
                        displayedValues[playerIndex] -= 350 * frameTime * 100;
                    else if (displayedValues[playerIndex] - wanted > 100 * 100 * 100)
                        displayedValues[playerIndex] -= 50 * frameTime * 100;
                    else
                        displayedValues[playerIndex] -= 5 * frameTime * 100;
                    if (displayedValues[playerIndex] < wanted)
                        displayedValues[playerIndex] = wanted;
                }
            }
        }

        if (seatSlideTimer > 0) {
            seatSlideTimer -= frameTime;
            if (seatSlideTimer <= 0)
                seatSlideTimer = 0;
        }
        if (!tipVisible && dialogTimer > 0) {
            dialogTimer -= frameTime;
            if (dialogTimer <= 0) {
                // The pending command is read before closeDialog() runs, so the command
                // dispatched is the one that was pending when the delay ran out.
                int pending = dialogCommand;
                closeDialog();
                if (pending != -1)
                    onCommand(pending);
                dialogTimer = 0;
            }
        }
        // cardScrollTimer counts up only while a dialog card is selected.
        if (dialogCard != -1) {
            cardScrollTimer += frameTime;
        }
        if (!tipVisible) {
            stateSwitch:
            switch (state) {
                case 0: {
                    frameSprite = MathUtil.loadSprite(1027, 1026);
                    frameSprite.setFrame(22);
                    bottomBarHeight = frameSprite.frame.height;
                    frameSprite.setFrame(19);
                    arrowHeight = frameSprite.frame.height;
                    arrowWidth = frameSprite.frame.width;
                    commands = new MenuPanel(frameSprite, this, resources);
                    // Subtraction binds tighter than the shift, so x is (screenWidth - 150) / 2 and
                    // the 150-wide box is centred. With screenWidth = 240, x = 45.
                    scratchArea.set(screenWidth - 150 >> 1, 118, 150, 36);
                    dialogPanel.setup(resources.getFont(1), GameCanvas.getText(88), scratchArea, 1, true);
                    scratchText = new ImageData(32);
                    template = new ImageData(32);
                    leftSoftkeyText = new ImageData(32);
                    rightSoftkeyText = new ImageData(32);
                    valueArgs = new ImageData[3];
                    messageArgs = new ImageData[3];
                    for (int index = 0; index < 3; ++index) {
                        valueArgs[index] = new ImageData(16);
                        messageArgs[index] = new ImageData();
                    }
                    message = new ImageData();
                    // After setup, control moves straight to state 48, so this case runs only
                    // once.
                    stateFlags |= 0x80000;
                    changeState(48);
                    break;
                }
                case 1:
                case 2:
                    if (stateTimer > 0) {
                        stateTimer -= frameTime;
                        if (stateTimer <= 0)
                            stateTimer = 0;
                    }
                    // Load one resource step per frame
                    if (state == 1 && loadingStep < 5 || state == 2 && loadingStep < 12) {
                        // The post-increment moves to the next step on the next frame,
                        // whichever case ran.
                        switch (loadingStep++) {
                            case 0:
                                MathUtil.reset();
                                splashImage = MathUtil.loadModel(1042, false);
                                break;
                            case 1:
                                menuBarSprite = MathUtil.loadSprite(1046, 1045);
                                break;
                            case 2:
                                boardInfoSprite = MathUtil.loadSprite(1048, 1047);
                                break;
                            case 4:
                                tradeSprite = MathUtil.loadSprite(1029, 1028);
                                break;
                            case 5:
                                diceSprite = MathUtil.loadSprite(789, 790);
                                break;
                            case 6:
                                board = new BoardRenderer(gameModel, this, resources);
                                board.setDiceSprite(diceSprite);
                                break;
                            case 7:
                                // The previous model reference is dropped before flushing, so the
                                // cache can release it before the next load.
                                splashImage = null;
                                MathUtil.reset();
                                splashImage = MathUtil.loadModel(1043, false);
                                break;
                            case 8:
                                // The ticker panel is 216 wide, centred, and sits 27 pixels plus
                                // the bottom bar height above the bottom edge.
                                scratchArea.set(screenWidth - 216 >> 1, screenHeight - (27 + bottomBarHeight), 216, 29);
                                tickerPanel.setup(resources.getFont(0), GameCanvas.getText(88), scratchArea, 5, false);
                                scratchArea.set(20, screenHeight - 153 - 20 + 55, 70, 85);
                                cardTextPanel.setup(resources.getFont(4), GameCanvas.getText(88), scratchArea, 101, false);
                                scratchArea.set(screenWidth - 170 >> 1, screenHeight - 35 - bottomBarHeight, 170, 35);
                                promptPanel.setup(resources.getFont(2), GameCanvas.getText(88), scratchArea, 5, false);
                                setSoftkeys(54, 55);
                                break;
                            case 9:
                                overlay = new Overlay();
                                overlay.init();
                                break;
                            case 10:
                                tipSprite = MathUtil.loadSprite(1037, 1036);
                                scratchArea.set(14, 63, 116, 145);
                                System.out.println("TUTORIAL_TEXT_X:14");
                                tipPanel = new Panel();
                                tipPanel.setup(resources.getFont(3), GameCanvas.getText(305), scratchArea, 12, true);
                                break;
                            case 11:
                                splashImage = null;
                                MathUtil.reset();
                                logoImage = MathUtil.loadModel(1044, false);
                                break;
                            default:
                                break;
                        }
                        // This break leaves the state switch, so the timer check below is reached
                        // only once all loading steps are done.
                        break;
                    }
                    // Moving on needs both loading finished and the timer run out. State 1 goes to
                    // state 2, and state 2 goes to state 50.
                    if (stateTimer == 0) {
                        if (state == 1) {
                            changeState(2);
                            break;
                        }
                        if (toggles[0]) {
                            resources.playMusic(0);
                        }
                        changeState(50);
                    }
                    break;
                case 4:
                    // Same scheme as above: steps 0 to 6, one per update, before turnPhase decides
                    // where play resumes.
                    if (loadingStep < 7) {
                        switch (loadingStep++) {
                            case 0:
                                menuBarSprite = null;
                                boardInfoSprite = null;
                                logoImage = null;
                                MathUtil.reset();
                                break;
                            case 1:
                                // With flag 0x40 set, saved data is loaded and 0x40000 records it.
                                // Otherwise seenTips is started fresh.
                                if ((stateFlags & 0x40) != 0) {
                                    BoardTables.resumeSaved();
                                    stateFlags |= 0x40000;
                                    break;
                                }
                                seenTips = 0;
                                seenTips |= 1;
                                break;
                            case 2:
                                board.reset();
                                board.clearCandidates();
                                board.clearMarkers();
                                board.clearEffects();
                                board.focusSquare(0, true);
                                break;
                            case 3:
                                seatSprite = MathUtil.loadSprite(1025, 1024);
                                seatSprite.setFrame(24);
                                topBarHeight = seatSprite.frame.height;
                                seatSprite.setFrame(0);
                                seatHeight = seatSprite.frame.height;
                                break;
                            case 4:
                                resources.setMessage("loadGameData 4: " + MathUtil.freeMemory());
                                groupSprite = MathUtil.loadSprite(1031, 1030);
                                break;
                            case 5:
                                cardSprite = MathUtil.loadSprite(1035, 1034);
                                break;
                            case 6:
                                rankSprite = MathUtil.loadSprite(1041, 1040);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Flag 0x80 is set and 0x40 cleared once loading finishes.
                    stateFlags |= 0x80;
                    stateFlags &= ~0x40;
                    if (turnPhase != -1) {
                        // Read before the seat width and seat gap recalculation so the branches
                        // below can use it.
                        boolean human = BoardTables.currentPlayer().isHuman();
                        computeSeatWidths();
                        computeSeatGap();
                        board.clearCandidates();
                        board.clearMarkers();
                        board.clearEffects();
                        switch (turnPhase) {
                            case 0:
                                changeState(9);
                                break;
                            case 1:
                                // resuming is true only for the duration of this changeState(7) call.
                                resuming = true;
                                changeState(7);
                                resuming = false;
                                break;
                            case 2:
                                // The state is assigned directly here and in case 4 below, not
                                // through changeState().
                                state = 8;
                                break;
                            case 3:
                                resolveAction();
                                break;
                            case 4:
                                state = 10;
                                onCommand(211);
                                break;
                            case 5:
                                changeState(42);
                                break;
                            case 6:
                                changeState(human ? 13 : 6);
                                break;
                            case 7:
                                changeState(human ? 14 : 6);
                                break;
                            case 8:
                                changeState(human ? 15 : 6);
                                break;
                            case 9:
                                if (BoardTables.isGameRunning()) {
                                    BoardTables.command(4);
                                }
                                changeState(45);
                                break;
                            default:
                                break;
                        }
                        // Phase 1 keeps the current camera position. Every other phase re-centres
                        // on the current player.
                        if (turnPhase != 1) {
                            board.focusPlayer(BoardTables.currentPlayerIndex(), true);
                        }
                        board.update(BoardTables.currentPlayer().getPosition());
                        break;
                    }
                    changeState(5);
                    break;
                case 5:
                    BoardTables.tick(frameTime);
                    changeState(6);
                    break;
                case 6:
                    BoardTables.tick(frameTime);
                    if (!dialogVisible && !board.isCameraMoving()) {
                        changeState(9);
                    }
                    break;
                case 7:
                    // The animated path runs only with toggles[3] set and flag 0x200000 clear. It
                    // waits for the board, pushes the dice values once while flag 4 is set, then
                    // waits out the animation and timer.
                    if (toggles[3] && (stateFlags & 0x200000) == 0) {
                        if (board.isCameraMoving())
                            break;
                        if ((stateFlags & 4) != 0) {
                            stateFlags &= ~4;
                            // A fresh snapshot of all dice values is handed to the board.
                            int[] diceValues = new int[BoardTables.diceCount()];
                            for (int index = 0; index < diceValues.length; index++) {
                                diceValues[index] = BoardTables.diceValue(index);
                            }
                            board.rollDice(diceValues);
                        }
                        if (board.isRollingDice())
                            break;
                        if (stateTimer > 0) {
                            stateTimer -= frameTime;
                            if (stateTimer <= 0) {
                                stateTimer = 0;
                                setSoftkeys(56, -1);
                            }
                            break;
                        }
                    }
                    // The leftJailThisRoll check comes before the isDouble check, so a player who
                    // left jail this roll never gets the isDouble sound.
                    if (!dialogVisible) {
                        if (BoardTables.currentPlayer().leftJailThisRoll()) {
                            resources.playSound(15);
                        } else if (BoardTables.isDouble()) {
                            resources.playSound(12);
                        }
                        showDiceResult();
                    }
                    BoardTables.tick(frameTime);
                    break;
                case 8:
                    BoardTables.tick(frameTime);
                    if (toggles[3] && (stateFlags & 0x200000) == 0) {
                        if (board.isCameraMoving())
                            break;
                        // Flag 4 triggers the move only once. Its phase 2 is set here, and phase 3
                        // follows when movement and settling finish.
                        if ((stateFlags & 4) != 0) {
                            stateFlags &= ~4;
                            BoardTables.command(6);
                            board.moveTo(BoardTables.currentPlayerIndex(),
                                    BoardTables.currentPlayer().getTarget());
                            setTurnPhase(2);
                            break;
                        }
                        if (board.isMoving() || board.isSettling())
                            break;
                    } else {
                        if (board.isMoving())
                            break;
                        if (stateTimer > 0) {
                            stateTimer -= frameTime;
                            break;
                        }
                    }
                    // The flag is cleared before resolving, so the next animated sequence can
                    // start.
                    stateFlags &= ~0x200000;
                    setTurnPhase(3);
                    resolveAction();
                    break;
                case 10:
                    if (!dialogVisible) {
                        // Wait until the dialog is closed
                        int aiAction = BoardTables.command(14);
                        // Choices 2005 and 2007 use a plain break and fall through to the generic
                        // prompt built from text 163. All other choices leave the state switch
                        // directly.
                        switch (aiAction) {
                            case 2002:
                                changeState(7);
                                break stateSwitch;
                            case 2003:
                                board.setJailOverlay(false);
                                resources.playSound(15);
                                template = GameCanvas.getText(157);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                                messageArgs[1] = formatMoney(BoardTables.JAIL_FINE);
                                message = template.format(messageArgs);
                                showDialog(null, message, -1);
                                break stateSwitch;
                            case 2004:
                                board.setJailOverlay(false);
                                resources.playSound(15);
                                showCard(BoardTables.CARD_JAIL);
                                template = GameCanvas.getText(158);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                                message = template.format(messageArgs);
                                showDialog(null, message, -1);
                                break stateSwitch;
                            case 2005:
                                resources.playSound(1);
                                break;
                            case 2006:
                                GameCanvas.getTextWith(162, template);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                                message = template.format(messageArgs);
                                showDialog(null, message, -1);
                                break stateSwitch;
                            case 2007:
                                break;
                            case 2008:
                                break stateSwitch;
                            case 2009:
                                setTurnPhase(4);
                                onCommand(211);
                                break stateSwitch;
                            case 2010:
                                // Saved state 10 is remembered so that state 29 can come back to
                                // it.
                                tradeReturnState = state;
                                changeState(29);
                                break stateSwitch;
                            case 2011:
                                template = GameCanvas.getText(209);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.tradeParty(0).getNameId());
                                messageArgs[1] = GameCanvas.getText(110 + BoardTables.tradeParty(1).getNameId());
                                message = template.format(messageArgs);
                                showDialog(null, message, -1);
                                break stateSwitch;
                            case 2012:
                                board.clearCandidates();
                                board.setSelectionMarker(false);
                                resources.playSound(1);
                                if (toggles[3]) {
                                    // The current state is remembered so that state 63 can return
                                    // to it once the swap animation finishes.
                                    effectReturnState = state;
                                    board.startCellEffect(BoardTables.lastEffectColumn(), BoardTables.lastEffectRow());
                                    changeState(63);
                                    break stateSwitch;
                                }
                                showTurnInfo();
                                break stateSwitch;
                            case 2021:
                                resources.playSound(1);
                                template = GameCanvas.getText(167);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                                message = template.format(messageArgs);
                                showDialog(null, message, -1);
                                board.clearCandidates();
                                board.setSelectionMarker(false);
                                break stateSwitch;
                            // Any unlisted choice ends the menu and goes to state 6.
                            default:
                                setTurnPhase(8);
                                changeState(6);
                                break stateSwitch;
                        }
                        GameCanvas.getTextWith(163, template);
                        messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                        message = template.format(messageArgs);
                        showDialog(null, message, -1);
                    }
                    break;
                case 17:
                    // mapScrollTime grows only while a scroll direction is held.
                    if (mapScrollX != 0 || mapScrollY != 0) {
                        mapScrollTime += frameTime;
                    }
                    if ((stateFlags & 0x100) != 0) {
                        // selectedSquare before scrolling is kept so the selection softkeys are
                        // refreshed only when selectedSquare actually changes.
                        int previousSquare = selectedSquare;
                        if (mapScrollX == 0 && mapScrollY == 0) {
                            if (board.isCameraMoving()) {
                                selectedSquare = board.getFocusSlot();
                            } else if ((stateFlags & 0x20000) != 0) {
                                stateFlags &= ~0x20000;
                                selectedSquare = board.getFocusSlot();
                            }
                        } else {
                            int scrollStep;
                            // Scroll speed ramps linearly from zero to its full rate over the
                            // first 500 ms of holding, then stays at full rate.
                            if (mapScrollTime > 500) {
                                scrollStep = MathUtil.fromFixed(MathUtil.multiply(32768, MathUtil.toFixed(frameTime)));
                            } else {
                                scrollStep = MathUtil.fromFixed(MathUtil.multiply(
                                        MathUtil.interpolate(0, 32768, mapScrollTime, 500), MathUtil.toFixed(frameTime)));
                            }
                            board.scroll(mapScrollX * scrollStep, mapScrollY * scrollStep, true);
                            selectedSquare = board.getFocusSlot();
                        }
                        if (previousSquare != selectedSquare) {
                            updateSelectionSoftkeys();
                        }
                    }
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    // Holding the key repeats the adjustment, faster after two seconds
                    if (holdTimer >= 0) {
                        // The first 500 ms of holding gives no repeat. From then until 2000 ms the
                        // value changes by holdStep each update, and after that by five times
                        // holdStep.
                        holdTimer += frameTime;
                        if (holdTimer >= 500 && holdTimer < 2000) {
                            BoardTables.command(2007, BoardTables.tradeAmount() + (flipSides ? -holdStep : holdStep));
                            // A valid trade or a set incomingOffer sets offerAllowed.
                            offerAllowed = BoardTables.isTradeValid() || incomingOffer;
                            offerPending = incomingOffer;
                            break;
                        }
                        if (holdTimer >= 2000) {
                            BoardTables.command(2007,
                                    BoardTables.tradeAmount() + (flipSides ? -holdStep * 5 : holdStep * 5));
                            offerAllowed = BoardTables.isTradeValid() || incomingOffer;
                            offerPending = incomingOffer;
                        }
                    }
                    break;
                case 37:
                    if (holdTimer >= 0) {
                        // Cash and the current bid are divided by 100 * 100 to match the units of
                        // bid. For example, cash of 1,230,000 gives a maximum of 123.
                        int maxBid = BoardTables.getPlayer(bidder).getCash() / (100 * 100);
                        int minBid = BoardTables.currentBid() / (100 * 100) + 1;
                        holdTimer += frameTime;
                        if (holdTimer >= 500 && holdTimer < 2000) {
                            bid += holdStep;
                            // The minimum is applied first and the maximum last, so when minBid
                            // exceeds maxBid the result is maxBid.
                            if (bid < minBid)
                                bid = minBid;
                            if (bid > maxBid)
                                bid = maxBid;
                            updateBidEntry();
                            break;
                        }
                        if (holdTimer >= 2000) {
                            bid += holdStep * 5;
                            if (bid < minBid)
                                bid = minBid;
                            if (bid > maxBid)
                                bid = maxBid;
                            updateBidEntry();
                        }
                    }
                    break;
                case 38:
                    if (!dialogVisible) {
                        BoardTables.command(3004, bidder);
                    }
                    break;
                case 40:
                    // Flag 4 makes the prompt appear only once per animated sequence, after the
                    // board animation finishes. The prompt returns command 229.
                    if (toggles[3] && (stateFlags & 0x200000) == 0) {
                        if (board.isTokenAnimating())
                            break;
                        if ((stateFlags & 4) != 0) {
                            GameCanvas.getTextWith(156, template);
                            messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                            message = template.format(messageArgs);
                            showDialog(null, message, 229);
                            stateFlags &= ~4;
                        }
                    }
                    stateFlags &= ~0x200000;
                    break;
                case 41:
                    if (!board.isFieldEffectRunning())
                        changeState(42);
                    break;
                case 42:
                    if (stateTimer > 0) {
                        stateTimer -= frameTime;
                        if (stateTimer <= 0) {
                            stateTimer = 0;
                            setSoftkeys(56, -1);
                        }
                    } else {
                        cardScrollTimer += frameTime;
                    }
                    stateFlags &= ~0x200000;
                    break;
                case 43:
                    if (!board.isTokenAnimating()) {
                        setTurnPhase(3);
                        resolveAction();
                    }
                    break;
                case 45:
                    if (MathUtil.random(10) == 0) {
                        // x is picked within screenWidth >> 1, and the spawn starts one eighth of
                        // screenHeight above the top. Each check has a 1 in 10 chance per update.
                        int spawnX = MathUtil.random(screenWidth >> 1);
                        overlay.addParticle(spawnX, -(screenHeight >> 3), spawnX, 0, 0, 0, 2300, 2, 6);
                    }
                    if (MathUtil.random(10) == 0) {
                        int spawnX = MathUtil.random(screenWidth >> 1);
                        overlay.addParticle(spawnX, -(screenHeight >> 3), spawnX, 0, 0, 0, 2300, 2, 24 + MathUtil.random(5));
                    }
                    break;
                case 50:
                    // The chance is per update, not per elapsed time, so spawn frequency follows
                    // the frame rate.
                    if (MathUtil.random(75) == 0) {
                        overlay.addParticle(screenWidth >> 1, 0, (screenWidth >> 2) + MathUtil.random(screenWidth >> 1),
                                MathUtil.random(screenHeight >> 1) + (screenHeight >> 1), 0xffffff, 0xffffff, 1000, 8, 7);
                    }
                    if (MathUtil.random(150) == 0) {
                        spawnParticles(6, 20, 10);
                    }
                    break;
                case 51: {
                    // Content that fits needs no scrolling, except with boardIndex 4.
                    if (previewContentHeight <= previewHeight && boardIndex != 4) {
                        previewScroll = 0;
                        break;
                    }
                    // Scroll back and forth over a four second cycle
                    int halfOverflow = previewContentHeight - previewHeight >> 1;
                    stateTimer -= frameTime;
                    // The timer counts down and wraps every 4000 ms. The first 2000 ms move down
                    // and the last 2000 ms move back.
                    if (stateTimer <= 0)
                        stateTimer += 4000;
                    if (stateTimer > 2000) {
                        previewScroll = MathUtil.interpolate(-halfOverflow, halfOverflow, 4000 - stateTimer, 2000);
                        break;
                    }
                    previewScroll = MathUtil.interpolate(halfOverflow, -halfOverflow, 2000 - stateTimer, 2000);
                    break;
                }
                case 54:
                    if (stateTimer > 0) {
                        stateTimer -= frameTime;
                        if (stateTimer <= 0) {
                            onCommand(1011);
                        }
                    }
                    break;
                case 58:
                    // The resumeMusic call waits until the moreGames screen has closed.
                    if (moreGames != null && moreGames.isOpen()) {
                        moreGames.update();
                        break;
                    }
                    resources.resumeMusic();
                    AppHost.release();
                    // Coming back to state 50 restores it directly instead of entering it again.
                    if (previousState == 50) {
                        state = previousState;
                        break;
                    }
                    changeState(50);
                    break;
                case 62:
                    if (stateTimer > 0) {
                        stateTimer -= frameTime;
                        if (stateTimer <= 0) {
                            changeState(40);
                        }
                    }
                    break;
                case 63:
                    if (!board.isCellEffectRunning()) {
                        // A local player resumes through changeState(). For others the status is
                        // shown and the saved state is restored directly.
                        if (BoardTables.currentPlayer().isHuman()) {
                            changeState(effectReturnState);
                            break;
                        }
                        showTurnInfo();
                        state = effectReturnState;
                    }
                    break;
                default:
                    break;
            }
        }

        if (!tipVisible && board != null) {
            // With flag 0x10000 set, the board runs at double speed during states 7, 8, 40, 41 and
            // 43.
            if ((stateFlags & 0x10000) != 0
                    && (state == 8 || state == 7 || state == 40 || state == 41 || state == 43)) {
                board.update(frameTime << 1);
            } else {
                board.update(frameTime);
            }
        }
        if (overlay != null) {
            overlay.update(frameTime);
        }
    }

    /**
     * Chooses the next state from the last action result. Local players get interactive states,
     * and others mostly continue at state 9 with phase 6.
     */
    private void resolveAction() {
        // Without toggles[3], the camera re-centres before the result is handled.
        if (!toggles[3]) {
            board.focusPlayer(BoardTables.currentPlayerIndex(), true);
        }
        switch (BoardTables.lastResult()) {
            case BoardTables.RES_BUY:
                if (BoardTables.currentPlayer().isHuman()) {
                    changeState(12);
                    return;
                }
                setTurnPhase(6);
                changeState(9);
                return;
            case BoardTables.RES_PAY:
                // Only a local player holding item 1 gets the two-option prompt. Otherwise
                // command(11) applies the result at once.
                if (BoardTables.currentPlayer().isHuman() && BoardTables.currentPlayer().hasCard(BoardTables.CARD_AVOID)) {
                    showCard(BoardTables.CARD_AVOID);
                    GameCanvas.getTextWith(282, template);
                    messageArgs[0] = formatMoney(BoardTables.amountDue());
                    message = template.format(messageArgs);
                    showQuestion(null, message, 917, 918);
                    changeState(61);
                    return;
                }
                BoardTables.command(11);
                setTurnPhase(6);
                changeState(60);
                return;
            case BoardTables.RES_CARD:
                setTurnPhase(5);
                changeState(41);
                return;
            case BoardTables.RES_GO_TO_JAIL:
                // With toggles[3], state 40 is entered at once. Otherwise state 62 waits for its
                // timer before going to state 40.
                if (toggles[3]) {
                    changeState(40);
                    return;
                }
                changeState(62);
                return;
            case BoardTables.RES_ITEMS:
                if (BoardTables.currentPlayer().isHuman()) {
                    changeState(16);
                    showTip(17);
                    return;
                }
                setTurnPhase(6);
                changeState(9);
                return;
            case BoardTables.RES_AVOIDED:
                showCard(BoardTables.CARD_AVOID);
                GameCanvas.getTextWith(283, template);
                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                message = template.format(messageArgs);
                showDialog(null, message, 917);
                changeState(61);
                setTurnPhase(6);
                return;
            default:
                setTurnPhase(6);
                if (BoardTables.currentPlayer().isHuman()) {
                    changeState(13);
                    return;
                }
                setTurnPhase(6);
                changeState(9);
                return;
        }
    }

    // Builds the menu with the given id; while another menu is still shown or closing, the id is kept for later
    private void showMenu(int menuId) {
        if ((stateFlags & 1) != 0) {
            pendingMenu = menuId;
            return;
        }
        // Asking again for the shown menu does nothing unless it is still animating, in which case
        // it is rebuilt.
        if (currentMenu == menuId && !commands.isClosing()) {
            return;
        }
        if (currentMenu != -1) {
            commands.setVisible(false);
            stateFlags |= 1;
            pendingMenu = menuId;
            return;
        }
        switch (menuId) {
            case 0:
                commands.reset();
                commands.setTitle(51);
                commands.addButton(200, 58);
                commands.addButton(1006, 59);
                commands.addButton(1007, 60);
                commands.addButton(1008, 61);
                commands.addButton(201, 62);
                break;
            case 1:
                commands.reset();
                commands.enableHelp();
                commands.setHelpHighlight(0);
                if (BoardTables.currentPlayer().isJailed()) {
                    commands.addButton(202, 63);
                    if (BoardTables.currentPlayer().canAfford(BoardTables.JAIL_FINE)) {
                        commands.addButton(217, 74);
                    }
                    if (BoardTables.currentPlayer().hasJailCard()) {
                        commands.addButton(216, 75);
                    }
                    commands.addButton(204, 65);
                    commands.addButton(203, 64);
                    break;
                }
                commands.addButton(202, 63);
                commands.addButton(204, 65);
                commands.addButton(203, 64);
                break;
            case 2:
                commands.reset();
                commands.enableHelp();
                commands.setHelpHighlight(1);
                commands.addButton(206, 68);
                commands.addButton(207, 69);
                commands.addButton(210, 70);
                commands.addButton(204, 65);
                commands.addButton(203, 64);
                break;
            case 3:
                commands.reset();
                commands.enableHelp();
                commands.setHelpHighlight(1);
                commands.addButton(218, 57);
                if (BoardTables.currentPlayer().hasAssets() && !BoardTables.currentPlayer().isJailed()
                        && (BoardTables.anyBuild() || BoardTables.anySpecial() || BoardTables.anyMortgage()
                                || BoardTables.anyRedeem())) {
                    commands.addButton(204, 66);
                } else {
                    commands.addButton(204, 65);
                }
                commands.addButton(203, 64);
                break;
            case 4:
                commands.reset();
                commands.enableHelp();
                commands.setHelpHighlight(2);
                if (BoardTables.currentPlayer().getCash() < 0) {
                    commands.addButton(222, 57);
                } else if (BoardTables.turnPassesOn()) {
                    commands.addButton(221, 57);
                } else {
                    commands.addButton(213, 71);
                }
                commands.addButton(204, 65);
                commands.addButton(203, 64);
                if (BoardTables.canMoveItem()) {
                    commands.addButton(205, 67);
                }
                break;
            case 5:
                commands.reset();
                commands.enableHelp();
                commands.setHelpHighlight(3);
                if (BoardTables.currentPlayer().isJailed() && BoardTables.currentPlayer().hasJailCard()) {
                    commands.addButton(216, 75);
                }
                if (BoardTables.currentPlayer().getCash() < 0) {
                    if (BoardTables.hasLiquidAssets()) {
                        if (BoardTables.canCoverDebt()) {
                            commands.addButton(214, 73);
                        } else {
                            commands.addButton(620, 73);
                        }
                    }
                    commands.addButton(215, 72);
                } else if (BoardTables.turnPassesOn()) {
                    commands.addButton(213, 57);
                } else {
                    commands.addButton(213, 71);
                }
                commands.addButton(204, 65);
                commands.addButton(203, 64);
                break;
            case 6:
                commands.reset();
                commands.addButton(550, 77);
                commands.addButton(551, 78);
                commands.addButton(559, 68);
                commands.addButton(204, 65);
                break;
            case 7:
                commands.reset();
                commands.addButton(552, 79);
                commands.addBidRow();
                updateBidEntry();
                break;
            case 8:
                commands.reset();
                commands.setTitle(76);
                commands.addBidRow();
                updateBidEntry();
                break;
            case 9:
                {
                    boolean ownsSquare = BoardTables.ownerOf(selectedSquare) == BoardTables.currentPlayer().getIndex();
                    // States 35-39 leave out the items with ids 600, 601 and 610.
                    boolean restricted = mapReturnState >= 35 && mapReturnState <= 39;
                    commands.reset();
                    if (!restricted) {
                        if (ownsSquare && !BoardTables.currentPlayer().isJailed() && (stateFlags & 8) != 0
                                && !BoardTables.isMortgaged(selectedSquare)
                                && (BoardTables.canAddUnit(selectedSquare, 0) || BoardTables.canAddUnit(selectedSquare, 1))) {
                            commands.addButton(600, 81);
                        }
                        if ((BoardTables.canPlaceBuilding(selectedSquare, BoardTables.KIND_HOTEL) || BoardTables.canPlaceBuilding(selectedSquare, BoardTables.KIND_LANDMARK)
                                || BoardTables.canPlaceBuilding(selectedSquare, BoardTables.KIND_KIOSK)) && (stateFlags & 8) != 0) {
                            commands.addButton(601, 82);
                        }
                    }
                    if (ownsSquare) {
                        if (BoardTables.isMortgaged(selectedSquare)) {
                            commands.addButton(606, 84);
                        } else {
                            commands.addButton(602, 83);
                        }
                    }
                    commands.addButton(609, 68);
                    if (!restricted) {
                        commands.addButton(610, 64);
                    }
                    break;
                }
            case 10:
                commands.reset();
                // Counts the optional entries so the rule below can tell whether the item move is
                // the only one.
                bonusOptions = 0;
                commands.setTitle(87);
                if (BoardTables.canPlaceItemA()) {
                    bonusOptions++;
                    commands.addButton(701, 85);
                }
                if (BoardTables.canPlaceItemB()) {
                    bonusOptions++;
                    commands.addButton(702, 86);
                }
                if (BoardTables.canMoveItem()) {
                    bonusOptions++;
                    commands.addButton(703, 67);
                }
                // With bit 0x4000 set, entry 704 is added only when the item move is the single
                // option. Without the bit it is always added.
                if ((stateFlags & 0x4000) != 0 && (bonusOptions != 1 || !BoardTables.canMoveItem())) {
                    break;
                }
                commands.addButton(704, 57);
                break;
            case 11:
                {
                    commands.reset();
                    // The array is reused. The two-choice rows overwrite only entries 0 and 1, and
                    // entries 2..4 keep the speed labels.
                    int[] labels = new int[5];
                    labels[0] = 240;
                    labels[1] = 241;
                    labels[2] = 242;
                    labels[3] = 243;
                    labels[4] = 244;
                    commands.addChoiceRow(5, labels, 1000, boardIndex);
                    labels[0] = 246;
                    labels[1] = 245;
                    commands.addChoiceRow(2, labels, 1027, 0);
                    labels[0] = 238;
                    labels[1] = 237;
                    commands.addChoiceRow(2, labels, 1001, shuffledBoard ? 1 : 0);
                    break;
                }
            case 12:
                commands.reset();
                commands.setTitle(276);
                commands.addButton(911, 215);
                commands.addButton(912, 216);
                break;
            case 13:
                commands.reset();
                commands.setTitle(59);
                commands.addButton(1013, toggles[0] ? 356 : 360);
                commands.addButton(1014, toggles[1] ? 357 : 361);
                commands.addButton(1015, toggles[2] ? 358 : 362);
                commands.addButton(1016, toggles[3] ? 359 : 363);
                commands.addButton(1017, 364);
                break;
            case 14:
                commands.reset();
                commands.addButton(1019, -1);
                commands.addButton(1020, -2);
                break;
            default:
                break;
        }
        currentMenu = menuId;
        commands.setVisible(true);
    }

    private void closeMenu() {
        if (currentMenu == -1) {
            return;
        }
        commands.setVisible(false);
    }

    // Shows the price with digit grouping and marks how it compares with the bidder's money
    private void updateBidEntry() {
        int price = bid * BoardTables.STEP;
        int digits = 0;
        int divisor = 0;
        // 3 is kept when no rule below matches. 0 means the current bid covers the bidder's cash, 2
        // means the price is at most 10000 above the current bid, and 1 means the price has reached
        // the bidder's cash.
        int arrowFlags = 3;
        if (price == 0) {
            commands.setLabel(553, GameCanvas.getText(80));
            commands.setArrowFlags(2);
            return;
        }
        if (BoardTables.currentBid() >= BoardTables.getPlayer(bidder).getCash()) {
            arrowFlags = 0;
        } else if (price <= BoardTables.currentBid() + BoardTables.STEP) {
            arrowFlags = 2;
        } else if (price >= BoardTables.getPlayer(bidder).getCash()) {
            arrowFlags = 1;
        }
        GameCanvas.getTextWith(45, template);
        scratchText.setLength(0);
        scratchText.append("$");
        // Counts the digits and builds the divisor of the leading digit. For 1250000 this gives 7
        // digits and a divisor of 1000000.
        while (price != 0) {
            price /= 10;
            digits++;
            if (divisor == 0) {
                divisor = 1;
                continue;
            }
            divisor *= 10;
        }
        int remaining = bid * BoardTables.STEP;
        while (digits != 0) {
            int digit = remaining / divisor;
            scratchText.append(digit);
            if ((remaining -= divisor * digit) < 0) {
                remaining = 0;
            }
            divisor /= 10;
            // A separator goes in each time the digits still to write are a non-zero multiple of
            // 3. 1250000 prints as "$1", sep, "250", sep, "000".
            if (--digits != 0 && digits % 3 == 0) {
                scratchText.append(template);
            }
        }
        commands.setLabel(553, scratchText);
        commands.setArrowFlags(arrowFlags);
    }

    public final boolean setGameMenuOpen(boolean open) {
        if (!dialogVisible && !tipVisible && !overviewVisible) {
            // Opening is allowed only in the listed states. State 17 also requires bit 0x100 clear
            // and the menu closed, and state 42 requires stateTimer > 0. Nothing opens or closes
            // while a dialog, tip or overview is up.
            if (open && state != 7 && state != 8 && state != 11 && state != 12 && state != 13 && state != 14
                    && state != 15 && state != 16 && state != 36 && state != 41
                    && (state != 17 || (stateFlags & 0x100) != 0 || commands.isVisible()) && (state != 42 || stateTimer <= 0)) {
                return false;
            }
            if (paused == open) {
                return false;
            }
            if (open) {
                menuSavedLeftSoftkey = leftSoftkey;
                menuSavedRightSoftkey = rightSoftkey;
                setSoftkeys(54, 53);
                // A submenu underneath, shown or still waiting to open, is remembered so closing
                // the main menu brings it back. When another menu is shown, showMenu(0) first
                // closes it, and the main menu appears once that close finishes.
                if (currentMenu != -1 && currentMenu != 0) {
                    stateFlags |= 2;
                    savedMenu = currentMenu;
                } else if (currentMenu == 0 && pendingMenu != -1 && pendingMenu != 0) {
                    stateFlags |= 2;
                    savedMenu = pendingMenu;
                }
                showMenu(0);
                paused = true;
            } else {
                // Closing reopens savedMenu when bit 2 is set. Otherwise it only hides the main
                // menu.
                if ((stateFlags & 2) != 0) {
                    showMenu(savedMenu);
                } else {
                    closeMenu();
                }
                setSoftkeys(menuSavedLeftSoftkey, menuSavedRightSoftkey);
                paused = false;
            }
            return true;
        }
        return false;
    }

    public final boolean handlePress(int x, int y) {
        if (state != 0 && state != 1 && state != 2) {
            holdTimer = -1;
            holdStep = 0;
            // touches on the softkey bar act as the left or right softkey
            if (y > resources.getHeight() - bottomBarHeight - 10) {
                int key = 32;
                if (x > resources.getWidth() >> 1) {
                    key = 64;
                }
                return handleKeyPress(key);
            }
            if (paused && commands.isVisible() && currentMenu == 0) {
                commands.handlePointer(x, y);
                return true;
            }
            // Checks run in priority order. The main menu, then each dialog, then any other
            // visible overlay swallows the touch before the screen handlers see it.
            if (tipVisible) {
                onCommand(237);
                return true;
            }
            if (dialogVisible) {
                if (dialogYesCommand == -1) {
                    return handleKeyPress(16);
                }
                return true;
            }
            if (overviewVisible) {
                onCommand(239);
                return true;
            }
            if (paused && state != 55 && state != 56 && state != 57) {
                return true;
            }
            // 40 px square overview button at x 206..246, y 18..58, sent as key 131072.
            if (canShowOverview() && x >= 206 && x <= 246 && y >= 18 && y <= 58) {
                handleKeyPress(131072);
                return true;
            }
            if (commands.isVisible()) {
                // An open menu takes every touch, except in states 51 and 52, and in state 37 with
                // item 553 selected. There, touches the menu does not handle fall through to the
                // screen handlers.
                if ((state != 37 || commands.getSelectedAction() != 553) && state != 51 && state != 52) {
                    commands.handlePointer(x, y);
                    return true;
                }
                if (commands.handlePointer(x, y)) {
                    return true;
                }
            }
            // Marks the pointer as down until handleRelease clears it.
            stateFlags |= 0x10000;
            switch (state) {
                case 17:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 44:
                    {
                        // Shift binds looser than subtraction, so the band is (height - 100) >> 1
                        // .. (height + 100) >> 1. For height 320 that is y 110..210. Left strip is
                        // key 4, right strip key 8, top band key 1, bottom band key 2.
                        if (x >= 2 && x <= 32 && y >= screenHeight - 100 >> 1 && y <= screenHeight + 100 >> 1) {
                            return handleKeyPress(4);
                        }
                        if (x >= screenWidth - 2 - 30 && x <= screenWidth - 2 && y >= screenHeight - 100 >> 1 && y <= screenHeight + 100 >> 1) {
                            return handleKeyPress(8);
                        }
                        if (y >= 46 && y <= 76 && x >= screenWidth - 100 >> 1 && x <= screenWidth + 100 >> 1) {
                            return handleKeyPress(1);
                        }
                        if (y >= screenHeight - bottomBarHeight - 32 - 30 && y <= screenHeight + bottomBarHeight - 32
                                && x >= screenWidth - 100 >> 1 && x <= screenWidth + 100 >> 1) {
                            return handleKeyPress(2);
                        }
                        int hitSquare;
                        // Board coordinates are relative to the screen centre. A hit selects the
                        // square and acts as key 32.
                        if (state == 17 && (hitSquare = board.hitTest(x - (screenWidth >> 1), y - (screenHeight >> 1))) != -1) {
                            selectedSquare = hitSquare;
                            handleKeyPress(32);
                        }
                        break;
                    }
                case 19:
                    {
                        int top = screenHeight - (148 + bottomBarHeight);
                        int columns = BoardTables.secondKindEnabled() ? 2 : 1;
                        for (int column = 0; column < columns; column++) {
                            // One column centred at x 57, or two at x 28 and 85. The up target is
                            // at top + 35 (617) and the down target at top + 133 (616), each 40
                            // px.
                            int centerX = columns == 1 ? 57 : column * 57 + 28;
                            if (x >= centerX - 20 && x <= centerX + 20 && y >= top + 35 - 20 && y <= top + 133 + 20) {
                                unitKind = column;
                                if (y >= top + 35 - 20 && y <= top + 35 + 20) {
                                    onCommand(617);
                                } else if (y >= top + 133 - 20 && y <= top + 133 + 20) {
                                    onCommand(616);
                                }
                            }
                        }
                        break;
                    }
                case 20:
                case 26:
                case 27:
                    if (y >= screenHeight - (168 + bottomBarHeight) + 79 + (arrowHeight >> 1) - 20
                            && y <= screenHeight - (168 + bottomBarHeight) + 79 + (arrowHeight >> 1) + 20) {
                        if (x >= 20 + (arrowWidth >> 1) - 20 && x <= 20 + (arrowWidth >> 1) + 20) {
                            // Only the first arrow of a press sets scrollDirection.
                            // handleRelease resets it to 0.
                            if (scrollDirection == 0) {
                                scrollDirection = 1;
                            }
                            moveSelection(false);
                            break;
                        }
                        if (x >= screenWidth - 20 - (arrowWidth >> 1) - 20 && x <= screenWidth - 20 - (arrowWidth >> 1) + 20) {
                            if (scrollDirection == 0) {
                                scrollDirection = -1;
                            }
                            moveSelection(true);
                        }
                    }
                    break;
                case 30:
                    if (y < topBarHeight) {
                        // Buttons are centred at 3/4 of the width, 42 px to either side, each 60
                        // px wide. For width 240 they cover 108..168 and 192..252.
                        int center = (screenWidth >> 2) + (screenWidth >> 1);
                        if (x >= center - 42 - 30 && x <= center - 42 + 30) {
                            onCommand(812);
                            break;
                        }
                        if (x >= center + 42 - 30 && x <= center + 42 + 30) {
                            onCommand(813);
                        }
                    }
                    break;
                case 31:
                case 32:
                    // grabbing the scroll thumb starts a drag
                    if (x >= screenWidth - 50 >> 1 && x <= screenWidth + 50 >> 1 && y >= 59 + scrollThumb + 14 - 25
                            && y <= 59 + scrollThumb + 14 + 25) {
                        dragStartY = y;
                        dragStartThumb = scrollThumb;
                        break;
                    }
                    if (state != 32) {
                        if (y >= 22 && y <= 48) {
                            // The header row counts as selectable slot 22. Its arrows sit 74 px
                            // either side of centre.
                            tradeSelection = 22;
                            if (x >= (screenWidth >> 1) + 74 - 30 && x <= (screenWidth >> 1) + 74 + 30) {
                                onCommand(811);
                            } else if (x >= (screenWidth >> 1) - 74 - 30 && x <= (screenWidth >> 1) - 74 + 30) {
                                onCommand(810);
                            }
                            showTradeTip();
                            break;
                        }
                        if (offerAllowed && y >= screenHeight - (bottomBarHeight + commands.rowHeight + 3)
                                && y <= screenHeight - (bottomBarHeight + 3)) {
                            if (incomingOffer) {
                                // Two 110 px buttons with a 6 px gap. The left one is slot 27 and
                                // the right one slot 28, after the grid (0-21), the header (22)
                                // and the lower slots (23-26).
                                int left = (screenWidth - 6 >> 1) - 110 - 16;
                                if (x >= left && x <= left + 110) {
                                    tradeSelection = 27;
                                    if (!offerPending) {
                                        showQuestion(null, GameCanvas.getText(206), 804, -1);
                                    } else {
                                        showQuestion(null, GameCanvas.getText(205), 805, -1);
                                    }
                                }
                                if (x >= left + 110 + 6 && x <= left + 220 + 6) {
                                    tradeSelection = 28;
                                    // With an offer pending, the right button records both
                                    // sides at once, each to the side that flipSides
                                    // selects, instead of asking for confirmation.
                                    if (offerPending) {
                                        BoardTables.command(2102);
                                        drawSidePanel(backBuffer, BoardTables.tradePartyIndex(0), flipSides ? 1 : 0, true);
                                        drawSidePanel(backBuffer, BoardTables.tradePartyIndex(1), flipSides ? 0 : 1, true);
                                        offerPending = false;
                                        break;
                                    }
                                    showQuestion(null, GameCanvas.getText(207), 803, -1);
                                }
                                break;
                            }
                            int left = screenWidth - 110 - 32 >> 1;
                            if (x >= left && x <= left + 110) {
                                tradeSelection = 27;
                                showQuestion(null, GameCanvas.getText(205), 805, -1);
                            }
                            break;
                        }
                        // Grid hit test: the 22 grid slots sit in 8 rows of 18 px, with 2 slots in
                        // rows 0 and 7 and 3 in the others. Only rows holding at least one item
                        // are drawn, so the tapped visible row is mapped back to a real row. gridY
                        // is in list coordinates, with tradeScroll added and the 70 px header
                        // removed.
                        int gridY = y + tradeScroll;
                        gridY -= 70;
                        boolean rightHalf;
                        // The right half is mirrored onto the left so both sides share one column
                        // layout. rightHalf XOR flipSides decides which side (0 or 1) the slot
                        // belongs to.
                        if (rightHalf = x > screenWidth >> 1) {
                            x = screenWidth - x;
                        }
                        boolean hitSlot = false;
                        int columnX = 44;
                        int column = 0;
                        // Columns are tested at x 44..66, 26..48 and 8..30. The ranges overlap,
                        // and the first match wins, so the break below ends the search after one
                        // column even when no slot is hit.
                        while (column < 3) {
                            if (x < columnX || x > columnX + 22) {
                                columnX -= 18;
                                column++;
                                continue;
                            }
                            // Each column is staggered by 9 px: tappedRow = (gridY + 9 * column) /
                            // 18.
                            int columnShift = -(column * 9);
                            int group = -1;
                            int tappedRow;
                            if ((tappedRow = (gridY - columnShift) / 18) >= 0) {
                                int slot = 0;
                                int visibleRow = 0;
                                int row = 0;
                                // find the grid row shown at this position, skipping empty rows
                                while (row < 8) {
                                    int rowSlots = row != 0 && row != 7 ? 3 : 2;
                                    int filled = 0;
                                    for (int cell = 0; cell < rowSlots; cell++) {
                                        if (BoardTables.propertySquare(slot) == -1) {
                                            slot++;
                                        } else {
                                            filled++;
                                            slot++;
                                        }
                                    }
                                    if (filled == 0) {
                                        row++;
                                        continue;
                                    }
                                    if (visibleRow == tappedRow) {
                                        // group is 1-based, the form groupSlot takes.
                                        group = row + 1;
                                        break;
                                    }
                                    visibleRow++;
                                    row++;
                                }
                                int gridSlot;
                                if (group != -1 && (gridSlot = BoardTables.groupSlot(group, column)) != -1) {
                                    int square = BoardTables.propertySquare(gridSlot);
                                    hitSlot = true;
                                    int side;
                                    if (flipSides) {
                                        if (!rightHalf) {
                                            side = 1;
                                        } else {
                                            side = 0;
                                        }
                                    } else if (rightHalf) {
                                        side = 1;
                                    } else {
                                        side = 0;
                                    }
                                    if (BoardTables.tradeParty(side).ownsProperty(square)) {
                                        firstPartySelected = side == 0;
                                        // A second tap on the already selected slot confirms it,
                                        // and the first tap only selects it. The same rule applies
                                        // to the lower slots.
                                        if (tradeSelection == BoardTables.groupSlot(group, column)) {
                                            handleKeyPress(32);
                                            break;
                                        }
                                        tradeSelection = BoardTables.groupSlot(group, column);
                                        showTradeTip();
                                    }
                                }
                            }
                            break;
                        }
                        // Back to list coordinates for the four lower slots, which sit in two 32
                        // px columns at x 14 and 46 and two 22 px rows at y 230 and 252. slot
                        // counts column by column, so tradeSelection becomes 23..26.
                        gridY += 70;
                        if (!hitSlot) {
                            int slot = 0;
                            for (int slotX = 14; slotX <= 46; slotX += 32) {
                                if (x >= slotX && x <= slotX + 32) {
                                    for (int slotY = 230; slotY <= 252; slotY += 22) {
                                        if (gridY >= slotY && gridY <= slotY + 22) {
                                            int side;
                                            if (flipSides) {
                                                if (!rightHalf) {
                                                    side = 1;
                                                } else {
                                                    side = 0;
                                                }
                                            } else if (rightHalf) {
                                                side = 1;
                                            } else {
                                                side = 0;
                                            }
                                            if (BoardTables.tradeParty(side).hasCard(slot)) {
                                                firstPartySelected = side == 0;
                                                if (tradeSelection == slot + 23) {
                                                    handleKeyPress(32);
                                                } else {
                                                    tradeSelection = slot + 23;
                                                    showTradeTip();
                                                }
                                            }
                                            return true;
                                        }
                                        slot++;
                                    }
                                    // A tap inside a lower-slot column but outside both rows is
                                    // still consumed.
                                    return true;
                                }
                                slot += 2;
                            }
                        }
                    }
                    break;
                case 42:
                case 54:
                    {
                        handleKeyPress(16);
                        break;
                    }
                case 50:
                    {
                        // The bar spans x 10..180. Taps within the arrow width of either end step
                        // it (1024 left, 1025 right), and taps elsewhere send 1026.
                        menuBarSprite.setFrame(3);
                        int barHeight = menuBarSprite.frame.height;
                        int barTop = screenHeight - (bottomBarHeight + 2 + barHeight);
                        if (y >= barTop && y <= barTop + barHeight && x >= 10 && x <= 180) {
                            if (x <= 25 + arrowWidth) {
                                onCommand(1024);
                                break;
                            }
                            if (x >= 175 - arrowWidth) {
                                onCommand(1025);
                                break;
                            }
                            onCommand(1026);
                        }
                        break;
                    }
                case 53:
                    {
                        // Four rows, each 42 px tall on a 43 px pitch, starting at y 22. Each row
                        // has two cursor positions, row * 2 and row * 2 + 1, and cursor 8 is the
                        // difficulty row below.
                        int rowTop = 22;
                        int row = 0;
                        while (row < 4) {
                            if (y < rowTop || y > rowTop + 41) {
                                row++;
                                rowTop += 43;
                                continue;
                            }
                            // Type 0 switches the seat on (type 1). Afterwards the left half
                            // cycles the type 1, 2, 0 and the right half cycles the seat's
                            // color.
                            if (playerTypes[row] == 0) {
                                setupCursor = row << 1;
                                playerTypes[row] = 1;
                                pickFreeColor(row);
                            } else if (x < screenWidth >> 1) {
                                setupCursor = row << 1;
                                playerTypes[row]++;
                                if (playerTypes[row] >= 3) {
                                    playerTypes[row] = 0;
                                }
                            } else {
                                setupCursor = (row << 1) + 1;
                                cycleColor(row, true);
                            }
                            break;
                        }
                        if (y >= screenHeight - bottomBarHeight - 26 - 15 && y <= screenHeight - bottomBarHeight - 26 + 15) {
                            setupCursor = 8;
                            if (x < screenWidth >> 1) {
                                // difficulty wraps within 0..2 in both directions.
                                if (difficulty == 0) {
                                    difficulty = 2;
                                    break;
                                }
                                difficulty--;
                                break;
                            }
                            if (difficulty == 2) {
                                difficulty = 0;
                                break;
                            }
                            difficulty++;
                        }
                        break;
                    }
                case 55:
                    if (!helpPanel.handleTouch(x, y)) {
                        if (x >= 2 && x <= 32 && y >= screenHeight - 100 >> 1 && y <= screenHeight + 100 >> 1) {
                            // helpPage wraps within 0..6. The left strip steps forward and the
                            // right strip steps back, and only when helpPanel did not take
                            // the touch.
                            helpPage = (helpPage + 1) % 7;
                            updateHelpPage();
                        }
                        if (x >= screenWidth - 2 - 30 && x <= screenWidth - 2 && y >= screenHeight - 100 >> 1 && y <= screenHeight + 100 >> 1) {
                            helpPage--;
                            if (helpPage < 0) {
                                helpPage = 6;
                            }
                            updateHelpPage();
                        }
                    }
                    break;
                case 56:
                    {
                        helpPanel.handleTouch(x, y);
                        break;
                    }
                default:
                    break;
            }
            return true;
        }
        return true;
    }

    public final boolean handleRelease(int y) {
        if (state != 0 && state != 1 && state != 2) {
            stateFlags &= ~0x10000;
            // Any non-zero drag offset counts as a drag. On the board it ends the drag and sets
            // 0x20000.
            boolean dragged = mapScrollX != 0 || mapScrollY != 0;
            mapScrollX = 0;
            mapScrollY = 0;
            mapScrollTime = 0;
            if (state == 17 && dragged) {
                board.endScroll();
                stateFlags |= 0x20000;
            }
            holdTimer = -1;
            holdStep = 0;
            commands.clearPressed();
            switch (state) {
                case 19:
                case 20:
                case 26:
                case 27:
                    scrollDirection = 0;
                    break;
                case 31:
                case 32:
                    if (dragStartThumb != -1) {
                        // Final thumb position, clamped to 0..139. The list offset scales with the
                        // hidden part of a 420 px list. For height 320 and seatHeight 60, 160 px are
                        // hidden, so thumb 70 gives 70 * 160 / 139 = 80.
                        scrollThumb = y - dragStartY + dragStartThumb;
                        if (scrollThumb < 0) {
                            scrollThumb = 0;
                        }
                        if (scrollThumb > 139) {
                            scrollThumb = 139;
                        }
                        tradeScroll = scrollThumb * (420 - (screenHeight - seatHeight)) / 139;
                        // Ends the drag, so later handleDrag calls leave the scroll alone.
                        dragStartThumb = -1;
                        dragStartY = -1;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return true;
    }

    public final void handleDrag(int y) {
        switch (state) {
            case 31:
            case 32:
                // Same mapping as on release, but the drag stays active.
                if (dragStartThumb != -1) {
                    scrollThumb = y - dragStartY + dragStartThumb;
                    if (scrollThumb < 0) {
                        scrollThumb = 0;
                    }
                    if (scrollThumb > 139) {
                        scrollThumb = 139;
                    }
                    tradeScroll = scrollThumb * (420 - (screenHeight - seatHeight)) / 139;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches a key press to the handler of the current screen state.
     * Key codes: 1/512 up, 2/32768 down, 4/2048 left, 8/8192 right,
     * 16/32/4096 fire, 64/524288 back.
     */
    public final boolean handleKeyPress(int key) {
        if (state != 0 && state != 1 && state != 2) {
            // Key 32 never arms the skip, although it counts as fire everywhere else in this
            // method. Flag 0x10000 is set on every press of 16 or 4096 in these states.
            if (key == 16 || key == 4096) {
                stateFlags |= 0x10000;
                // skipArmed is cleared on every such press and then set again only for the
                // states that qualify below.
                skipArmed = false;
                // A fire press arms the skip timer at 230 only when a board exists, flag 0x200000
                // is clear, toggles[3] is on and no confirm dialog is open. This runs before the
                // inputLock check, so a fire press arms the skip even while input is locked.
                if (this.board != null && (this.stateFlags & 0x200000) == 0 && this.toggles[3] && !this.dialogVisible) {
                    // State 8 allows the skip only once the board reports it has ended.
                    if (this.state == 8 && this.board.canFinishMove()) {
                        this.skipTimer = 230;
                        this.skipArmed = true;
                    } else if (this.state != 62 && this.state != 40 || this.dialogVisible) {
                        if (this.state == 41) {
                            this.skipTimer = 230;
                            this.skipArmed = true;
                        } else if (this.state == 42) {
                            this.skipTimer = 230;
                            this.skipArmed = true;
                        } else if (this.state == 63) {
                            this.skipTimer = 230;
                            this.skipArmed = true;
                        } else if (this.state == 7 && !this.dialogVisible) {
                            this.skipTimer = 230;
                            this.skipArmed = true;
                        }
                    } else {
                        this.skipTimer = 230;
                        this.skipArmed = true;
                    }
                }
            }
            // While inputLock is positive, every key is consumed here after the skip handling
            // above.
            if (inputLock > 0) {
                return true;
            }
            // Any fresh press ends key-repeat tracking.
            holdTimer = -1;
            holdStep = 0;
            // Only 524288 is tried as a menu toggle here. If setGameMenuOpen declines, the key goes
            // on to the handlers below.
            if (key == 524288 && setGameMenuOpen(true)) {
                return true;
            }
            // With the in-game menu open as currentMenu 0, a back key closes the menu and every
            // other key goes to the menu.
            if (this.paused && commands.isVisible() && currentMenu == 0) {
                if (key != 64 && key != 524288) {
                    commands.handleKey(key);
                    return true;
                }
                setGameMenuOpen(false);
                return true;
            }
            // A blocking message closes only on a fire key, which sends command 237. All other
            // keys are consumed.
            if (tipVisible) {
                if (key == 32 || key == 16 || key == 4096) {
                    onCommand(237);
                }
                return true;
            }
            if (dialogVisible) {
                // A yes command of -1 marks an OK-only dialog. A non-fire key then returns false,
                // the one place where this method reports the key as not handled.
                if (dialogYesCommand == -1) {
                    if (key != 32 && key != 16 && key != 4096) {
                        return false;
                    }
                    // The command is read into a local before the dialog closes. Soft keys are
                    // restored before it runs, so any soft keys the command sets stay in place.
                    int command = dialogCommand;
                    closeDialog();
                    setSoftkeys(dialogSavedLeftSoftkey, dialogSavedRightSoftkey);
                    if (command != -1) {
                        onCommand(command);
                    }
                    return true;
                }
                // In a yes/no dialog, back runs the no command if it is not -1. Fire runs the yes
                // command, which is never -1 here because that case is handled above. Other keys
                // are consumed.
                if (key != 32 && key != 16 && key != 4096) {
                    if (key == 64 || key == 524288) {
                        int command = dialogNoCommand;
                        closeDialog();
                        setSoftkeys(dialogSavedLeftSoftkey, dialogSavedRightSoftkey);
                        if (command != -1) {
                            onCommand(command);
                        }
                    }
                } else {
                    int command = dialogYesCommand;
                    closeDialog();
                    setSoftkeys(dialogSavedLeftSoftkey, dialogSavedRightSoftkey);
                    onCommand(command);
                }
                return true;
            }
            // While the overview is up, only back acts (command 239).
            if (overviewVisible) {
                if (key == 64 || key == 524288) {
                    onCommand(239);
                }
                return true;
            }
            // While paused, only the help and options states (55, 56, 57) get past this point.
            // Every other key is consumed here, so the state cases further down that don't belong
            // to those three run only when paused is false.
            if (this.paused && state != 55 && state != 56 && state != 57) {
                return true;
            }
            // Key 131072 opens the overview through command 238, but only where canShowOverview
            // allows.
            if (key == 131072 && canShowOverview()) {
                onCommand(238);
                return true;
            }
            // In states 51 and 52 the menu may decline a key, which then falls through to the
            // state handler. In other states every key except back goes to the menu. Back falls
            // through, which is how state 17 can close a visible menu.
            if (commands.isVisible()) {
                if (state != 51 && state != 52) {
                    if (key != 64 && key != 524288) {
                        commands.handleKey(key);
                        return true;
                    }
                } else if (commands.handleKey(key)) {
                    return true;
                }
            }
            switch (state) {
                case 7:
                case 8:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 36:
                case 41:
                    switch (key) {
                        case 64:
                        case 524288:
                            {
                                setGameMenuOpen(true);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                // State 10 closes the confirm dialog on any key.
                case 10:
                    closeDialog();
                    break;
                case 17:
                case 44:
                    {
                        switch (state) {
                            case 17:
                                {
                                    int target = -1;
                                    switch (key) {
                                        case 1:
                                        case 512:
                                            // Flag 0x100 turns the direction keys into map
                                            // scrolling by one offset step. Without it they move
                                            // the slot selection through pickNeighbour.
                                            if ((this.stateFlags & 0x100) != 0) {
                                                this.mapScrollY--;
                                                break;
                                            }
                                            target = this.pickNeighbour(0, 2, 3);
                                            break;
                                        case 2:
                                        case 32768:
                                            if ((this.stateFlags & 0x100) != 0) {
                                                this.mapScrollY++;
                                                break;
                                            }
                                            target = this.pickNeighbour(1, 4, 5);
                                            break;
                                        case 4:
                                        case 2048:
                                            if ((this.stateFlags & 0x100) != 0) {
                                                this.mapScrollX--;
                                                break;
                                            }
                                            target = this.pickNeighbour(-1, 2, 4);
                                            break;
                                        case 8:
                                        case 8192:
                                            if ((this.stateFlags & 0x100) != 0) {
                                                this.mapScrollX++;
                                                break;
                                            }
                                            target = this.pickNeighbour(-1, 3, 5);
                                            break;
                                        case 16:
                                        case 32:
                                        case 4096:
                                            // The old highlight is cleared before the fire action.
                                            // Flag 0x20000 records this only for slots above 0.
                                            if (this.selectedSquare > 0) {
                                                this.board.focusSquare(this.selectedSquare, false);
                                                this.stateFlags |= 0x20000;
                                            }
                                            if (this.isSelectionValid()) {
                                                // In map mode a cell with a negative type shows a
                                                // named prompt. Types -16 to -14 map to texts 121 to
                                                // 123 (so -15 gives 122), and -13 to -11 map to
                                                // texts 124 to 126. Any other cell moves to state
                                                // 18. Either way, the flag checks below still run.
                                                if ((this.stateFlags & 0x100) != 0) {
                                                    int kind;
                                                    if ((kind = BoardTables.squareKind(this.selectedSquare)) < 0) {
                                                        if (kind >= -16 && kind <= -14) {
                                                            this.showDialog(GameCanvas.getText(121 + (kind - -16)), GameCanvas.getText(143), -1);
                                                        } else if (kind >= -13 && kind <= -11) {
                                                            this.showDialog(GameCanvas.getText(124 + (kind - -13)), GameCanvas.getText(142), -1);
                                                        }
                                                    } else {
                                                        this.tickerVisible = false;
                                                        this.changeState(18);
                                                    }
                                                }
                                                // Both values stay 0 for a cell with a negative
                                                // owner. The single-value paths below then choose
                                                // unitKind 1.
                                                int owner = BoardTables.ownerOf(this.selectedSquare);
                                                int firstKindUnits = 0;
                                                int secondKindUnits = 0;
                                                if (owner >= 0) {
                                                    firstKindUnits = BoardTables.unitCount(this.selectedSquare, 0);
                                                    secondKindUnits = BoardTables.unitCount(this.selectedSquare, 1);
                                                }
                                                // The action flags are tested in a fixed order
                                                // (0x200, 0x400, 0x800, 0x1000, 0x2000), and only
                                                // the first one set acts. The message text index is
                                                // 88 plus the cell type.
                                                if ((this.stateFlags & 0x200) != 0) {
                                                    GameCanvas.getTextWith(272, this.template);
                                                    this.messageArgs[0] = GameCanvas.getText(88 + BoardTables.squareKind(this.selectedSquare));
                                                    this.message = this.template.format(this.messageArgs);
                                                    this.showQuestion(null, this.message, 903, -1);
                                                    break;
                                                }
                                                if ((this.stateFlags & 0x400) != 0) {
                                                    GameCanvas.getTextWith(273, this.template);
                                                    this.messageArgs[0] = GameCanvas.getText(88 + BoardTables.squareKind(this.selectedSquare));
                                                    this.message = this.template.format(this.messageArgs);
                                                    this.showQuestion(null, this.message, 902, -1);
                                                    break;
                                                }
                                                // When both values are positive the player chooses
                                                // from menu 12. Otherwise unitKind picks the one
                                                // positive value (0 if the first is positive, else
                                                // 1) and command 907 follows at once.
                                                if ((this.stateFlags & 0x800) != 0) {
                                                    if (firstKindUnits > 0 && secondKindUnits > 0) {
                                                        this.tickerVisible = false;
                                                        this.showMenu(12);
                                                        break;
                                                    }
                                                    this.unitKind = firstKindUnits > 0 ? 0 : 1;
                                                    this.onCommand(907);
                                                    break;
                                                }
                                                if ((this.stateFlags & 0x1000) != 0) {
                                                    this.unitKind = 0;
                                                    this.onCommand(904);
                                                    break;
                                                }
                                                // This has the same choice rule as flag 0x800 but
                                                // sends command 908.
                                                if ((this.stateFlags & 0x2000) != 0) {
                                                    if (firstKindUnits > 0 && secondKindUnits > 0) {
                                                        this.tickerVisible = false;
                                                        this.showMenu(12);
                                                        break;
                                                    }
                                                    this.unitKind = firstKindUnits > 0 ? 0 : 1;
                                                    this.onCommand(908);
                                                }
                                            }
                                            break;
                                        case 64:
                                        case 524288:
                                            {
                                                // Back in map mode drops the selection, recenters on
                                                // the current player and returns to mapReturnState.
                                                // Outside map mode, back closes a visible menu while
                                                // keeping the view, or else opens the menu.
                                                if ((this.stateFlags & 0x100) != 0) {
                                                    this.selectedSquare = -1;
                                                    this.tickerVisible = false;
                                                    this.board.focusPlayer(BoardTables.currentPlayerIndex(), false);
                                                    this.changeState(this.mapReturnState);
                                                    break;
                                                }
                                                if (this.commands.isVisible()) {
                                                    this.closeMenu();
                                                    this.tickerVisible = true;
                                                    break;
                                                }
                                                this.setGameMenuOpen(true);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // target stays -1 for map scrolling, fire and back, so only a
                                    // slot step moves the highlight.
                                    if (target != -1) {
                                        this.selectedSquare = target;
                                        this.updateSelectionSoftkeys();
                                        this.board.focusSquare(this.selectedSquare, false);
                                    }
                                    break;
                                }
                            case 44:
                                {
                                    int target = -1;
                                    switch (key) {
                                        case 1:
                                        case 512:
                                            target = this.pickNeighbour(0, 2, 3);
                                            break;
                                        case 2:
                                        case 32768:
                                            target = this.pickNeighbour(1, 4, 5);
                                            break;
                                        case 4:
                                        case 2048:
                                            target = this.pickNeighbour(-1, 2, 4);
                                            break;
                                        case 8:
                                        case 8192:
                                            target = this.pickNeighbour(-1, 3, 5);
                                            break;
                                        // Key 4096 is not a fire key on this screen. Confirming
                                        // home sends 915 with text 279. Any other slot calls
                                        // showCard(0) and sends 916 with text 280.
                                        case 16:
                                        case 32:
                                            if (this.selectedSquare == this.moveTarget) {
                                                this.showQuestion(null, GameCanvas.getText(279), 915, -1);
                                                break;
                                            }
                                            this.showCard(BoardTables.CARD_MOVE);
                                            this.showQuestion(null, GameCanvas.getText(280), 916, -1);
                                            break;
                                        // Back acts like confirming the home slot.
                                        case 64:
                                        case 524288:
                                            this.showQuestion(null, GameCanvas.getText(279), 915, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    // On this screen the selection is always either moveTarget or a
                                    // slot reached from it in one step. From home, a step may go
                                    // to either ring neighbour. From any other slot, the only
                                    // accepted step is the one back to home. Any other target
                                    // leaves selectedSquare unchanged.
                                    if (target != -1) {
                                        int previousSquare = this.selectedSquare;
                                        // Only slots next to the home slot can be picked; cells of type -7 are skipped over
                                        if (this.selectedSquare == this.moveTarget) {
                                            // Home at slot 0 has neighbours 1 and squareCount() - 1.
                                            // If that neighbour is of type -7, the selection lands
                                            // two cells past it instead. With 40 slots: target 1
                                            // gives 3, and target 39 gives 37.
                                            if (this.moveTarget == 0) {
                                                if (target == 1 || target == BoardTables.squareCount() - 1) {
                                                    if (BoardTables.squareKind(target) == BoardTables.KIND_BRIDGE) {
                                                        if (target == 1) {
                                                            this.selectedSquare = target + 2;
                                                        } else {
                                                            this.selectedSquare = BoardTables.squareCount() - 3;
                                                        }
                                                    } else {
                                                        this.selectedSquare = target;
                                                    }
                                                }
                                            } else if (this.moveTarget == BoardTables.squareCount() - 1) {
                                                if (target == 0 || target == BoardTables.squareCount() - 2) {
                                                    if (BoardTables.squareKind(target) == BoardTables.KIND_BRIDGE) {
                                                        if (target == 0) {
                                                            this.selectedSquare = 2;
                                                        } else {
                                                            this.selectedSquare = BoardTables.squareCount() - 4;
                                                        }
                                                    } else {
                                                        this.selectedSquare = target;
                                                    }
                                                }
                                            } else if (target == this.moveTarget + 1 || target == this.moveTarget - 1) {
                                                if (BoardTables.squareKind(target) == BoardTables.KIND_BRIDGE) {
                                                    if (target == this.moveTarget + 1) {
                                                        this.selectedSquare = target + 2;
                                                        this.selectedSquare %= BoardTables.squareCount();
                                                    } else {
                                                        this.selectedSquare = target - 2;
                                                        if (this.selectedSquare < 0) {
                                                            this.selectedSquare += BoardTables.squareCount();
                                                        }
                                                    }
                                                } else {
                                                    this.selectedSquare = target;
                                                }
                                            }
                                        } else if (target == this.moveTarget) {
                                            this.selectedSquare = this.moveTarget;
                                        } else if (BoardTables.squareKind(target) == BoardTables.KIND_BRIDGE) {
                                            int wrapsBack;
                                            if (this.selectedSquare == 0) {
                                                wrapsBack = target == BoardTables.squareCount() - 1 ? 1 : 0;
                                            } else {
                                                wrapsBack = target == this.selectedSquare - 1 ? 1 : 0;
                                            }
                                            if (wrapsBack != 0) {
                                                target -= 2;
                                                if (target < 0) {
                                                    target += BoardTables.squareCount();
                                                }
                                                if (target == this.moveTarget) {
                                                    this.selectedSquare = this.moveTarget;
                                                }
                                            } else if ((target + 2) % BoardTables.squareCount() == this.moveTarget) {
                                                this.selectedSquare = this.moveTarget;
                                            }
                                        }
                                        // The board highlight is redrawn only when the selection
                                        // moved, so a refused step causes no redraw.
                                        if (this.selectedSquare != previousSquare) {
                                            this.board.focusSquare(this.selectedSquare, false);
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        return true;
                    }
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    {
                        switch (state) {
                            case 18:
                                switch (key) {
                                    case 64:
                                    case 524288:
                                        this.onCommand(611);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 19:
                                switch (key) {
                                    case 1:
                                    case 512:
                                        this.onCommand(617);
                                        break;
                                    case 2:
                                    case 32768:
                                        this.onCommand(616);
                                        break;
                                    case 4:
                                    case 8:
                                    case 2048:
                                    case 8192:
                                        // Left and right switch unitKind between 0 and 1 only
                                        // when BoardTables allows it.
                                        if (BoardTables.secondKindEnabled()) {
                                            if (this.unitKind == 0) {
                                                this.unitKind = 1;
                                            } else {
                                                this.unitKind = 0;
                                            }
                                        }
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            // Fire does nothing unless pendingUnits of the slot is
                                            // positive for either choice. The confirmation shows
                                            // pendingCost and sends 615.
                                            if (BoardTables.pendingUnits(this.selectedSquare, 0) <= 0 && BoardTables.pendingUnits(this.selectedSquare, 1) <= 0) {
                                                break;
                                            }
                                            GameCanvas.getTextWith(184, this.template);
                                            this.messageArgs[0] = this.formatMoney(BoardTables.pendingCost());
                                            this.message = this.template.format(this.messageArgs);
                                            this.showQuestion(null, this.message, 615, -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        this.onCommand(612);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                            case 26:
                            case 27:
                                switch (key) {
                                    case 4:
                                    case 2048:
                                        // scrollDirection takes the sign of the first horizontal
                                        // press only: left sets 1 and right sets -1. Later presses
                                        // keep it until something resets it to 0.
                                        if (this.scrollDirection == 0) {
                                            this.scrollDirection = 1;
                                        }
                                        this.moveSelection(false);
                                        break;
                                    case 8:
                                    case 8192:
                                        if (this.scrollDirection == 0) {
                                            this.scrollDirection = -1;
                                        }
                                        this.moveSelection(true);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        // From state 20, fire enters placement (21) only if the
                                        // selected kind can be placed on the slot: -8 cheap, -9
                                        // expensive, -10 variable. States 26 and 27 go on to 24
                                        // and 25.
                                        if (this.state == 20) {
                                            if (this.selectedItem == BoardTables.KIND_KIOSK && BoardTables.canPlaceBuilding(this.selectedSquare, BoardTables.KIND_KIOSK) || this.selectedItem == BoardTables.KIND_LANDMARK && BoardTables.canPlaceBuilding(this.selectedSquare, BoardTables.KIND_LANDMARK)
                                                    || this.selectedItem == BoardTables.KIND_HOTEL && BoardTables.canPlaceBuilding(this.selectedSquare, BoardTables.KIND_HOTEL)) {
                                                this.changeState(21);
                                            }
                                            break;
                                        }
                                        this.changeState(this.state == 26 ? 24 : 25);
                                        break;
                                    case 64:
                                    case 524288:
                                        if (this.state == 20) {
                                            this.changeState(18);
                                            break;
                                        }
                                        // With flag 0x4000 set, back is ignored while bonusOptions
                                        // is below 2, so these list screens cannot be left early.
                                        if ((this.stateFlags & 0x4000) != 0 && this.bonusOptions < 2) {
                                            break;
                                        }
                                        this.tickerVisible = false;
                                        this.board.clearCandidates();
                                        this.changeState(16);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 21:
                                switch (key) {
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 8:
                                    case 512:
                                    case 2048:
                                    case 8192:
                                    case 32768:
                                        // Direction keys go to the board as raw key codes.
                                        this.board.moveCursor(key);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            GameCanvas.getTextWith(185, this.template);
                                            // The kind name index is 121 plus kind + 16: -10 gives
                                            // 127, -9 gives 128, -8 gives 129. Kinds -9 and -8
                                            // have fixed prices, and -10 is priced from the slot.
                                            this.messageArgs[0] = GameCanvas.getText(this.selectedItem - -16 + 121);
                                            switch (this.selectedItem) {
                                                case BoardTables.KIND_HOTEL:
                                                    this.messageArgs[1] = this.formatMoney(BoardTables.cost(this.selectedSquare, 2));
                                                    break;
                                                case BoardTables.KIND_LANDMARK:
                                                    this.messageArgs[1] = this.formatMoney(BoardTables.LANDMARK_PRICE);
                                                    break;
                                                case BoardTables.KIND_KIOSK:
                                                    this.messageArgs[1] = this.formatMoney(BoardTables.KIOSK_PRICE);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            this.message = this.template.format(this.messageArgs);
                                            this.showQuestion(null, this.message, 613, -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        this.board.clearCandidates();
                                        this.tickerVisible = false;
                                        this.changeState(20);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 22:
                                switch (key) {
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 8:
                                    case 512:
                                    case 2048:
                                    case 8192:
                                    case 32768:
                                        this.board.moveCursor(key);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        // The kind under the board cursor becomes selectedItem
                                        // before the cursor is cleared and state 23 reads it.
                                        this.selectedItem = this.board.getCursorKind();
                                        this.board.clearCandidates();
                                        this.tickerVisible = false;
                                        this.changeState(23);
                                        break;
                                    case 64:
                                    case 524288:
                                        this.tickerVisible = false;
                                        this.board.clearCandidates();
                                        // Flag 0x10 decides whether back returns to state 16 or
                                        // 14. State 23 follows the same rule.
                                        if ((this.stateFlags & 0x10) != 0) {
                                            this.changeState(16);
                                            break;
                                        }
                                        this.changeState(14);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 23:
                                switch (key) {
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 8:
                                    case 512:
                                    case 2048:
                                    case 8192:
                                    case 32768:
                                        {
                                            this.board.moveCursor(key);
                                            int cursorColumn = this.board.getCursorColumn();
                                            int cursorRow = this.board.getCursorRow();
                                            int origin = BoardTables.itemSlot(this.selectedItem);
                                            // Soft keys are recomputed after each move. Right (55)
                                            // is hidden while bonusOptions is 1 under flag 0x4000 until
                                            // BoardTables reports a move. Left (54) is hidden while the
                                            // cursor sits on the origin slot of the kind.
                                            int rightLabel = 55;
                                            if ((this.stateFlags & 0x4000) != 0 && this.bonusOptions == 1 && !BoardTables.forcedMoveCancellable()) {
                                                rightLabel = -1;
                                            }
                                            int leftLabel = 54;
                                            if (cursorColumn == BoardTables.cellColumn(origin) && cursorRow == BoardTables.cellRow(origin)) {
                                                leftLabel = -1;
                                            }
                                            this.setSoftkeys(leftLabel, rightLabel);
                                            break;
                                        }
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            int cursorColumn = this.board.getCursorColumn();
                                            int cursorRow = this.board.getCursorRow();
                                            int origin = BoardTables.itemSlot(this.selectedItem);
                                            // Fire on the origin slot is ignored, and an invalid
                                            // cell shows prompt 174 instead of the cost
                                            // confirmation (614).
                                            if (cursorColumn == BoardTables.cellColumn(origin) && cursorRow == BoardTables.cellRow(origin)) {
                                                break;
                                            }
                                            if (!BoardTables.isValidCell(cursorColumn, cursorRow)) {
                                                this.showDialog(null, GameCanvas.getText(174), -1);
                                                break;
                                            }
                                            GameCanvas.getTextWith(173, this.template);
                                            this.messageArgs[0] = GameCanvas.getText(this.selectedItem - -16 + 121);
                                            this.messageArgs[1] = this.formatMoney(BoardTables.cellCost(cursorColumn, cursorRow));
                                            this.message = this.template.format(this.messageArgs);
                                            this.showQuestion(null, this.message, 614, -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        this.tickerVisible = false;
                                        this.board.clearCandidates();
                                        if ((this.stateFlags & 0x10) != 0) {
                                            this.changeState(16);
                                            break;
                                        }
                                        this.changeState(14);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 24:
                            case 25:
                                switch (key) {
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 8:
                                    case 512:
                                    case 2048:
                                    case 8192:
                                    case 32768:
                                        this.board.moveCursor(key);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            GameCanvas.getTextWith(185, this.template);
                                            // The name index is 124 plus kind + 13, so -13 gives
                                            // 124. The amount shown is always 0. State 24 confirms
                                            // with 707 and state 25 with 708.
                                            this.messageArgs[0] = GameCanvas.getText(this.selectedItem - -13 + 124);
                                            this.messageArgs[1] = this.formatMoney(0);
                                            this.message = this.template.format(this.messageArgs);
                                            this.showQuestion(null, this.message, this.state == 24 ? 707 : 708, -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        // With more than one candidate, back returns to the matching
                                        // list (24 to 26, 25 to 27). With one candidate it goes to
                                        // state 16. The bonusOptions break returns before the cursor
                                        // is cleared, so the view is left unchanged.
                                        if (this.candidateCount > 1) {
                                            this.changeState(this.state == 24 ? 26 : 27);
                                        } else {
                                            if ((this.stateFlags & 0x4000) != 0 && this.bonusOptions < 2) {
                                                break;
                                            }
                                            this.changeState(16);
                                        }
                                        this.tickerVisible = false;
                                        this.board.clearCandidates();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                case 30:
                case 31:
                case 32:
                    {
                        switch (state) {
                            case 30:
                                switch (key) {
                                    case 4:
                                    case 2048:
                                        this.onCommand(812);
                                        break;
                                    case 8:
                                    case 8192:
                                        this.onCommand(813);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            // Confirming a partner posts event 2000 with the
                                            // current player and the partner, then opens the trade
                                            // screen.
                                            BoardTables.command(2000, BoardTables.currentPlayerIndex(), this.tradePartner);
                                            this.changeState(31);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        this.changeState(this.tradeReturnState);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 31:
                                switch (key) {
                                    case 1:
                                    case 512:
                                        // tradeCursor 0 and 1 are the two row positions and 6 and
                                        // 7 the two column positions. A step within a pair toggles
                                        // the highlighted item. A step past the pair moves to the
                                        // next row or column, but only when moveTradeCursorVertically
                                        // or moveTradeCursorHorizontally reports a move.
                                        if (this.tradeCursor == 1) {
                                            this.selectTradeSlot(this.previousSelection);
                                            this.tradeCursor = 0;
                                        } else if (this.moveTradeCursorVertically(true)) {
                                            this.tradeCursor = 0;
                                        }
                                        this.scrollToSelection();
                                        this.showTradeTip();
                                        break;
                                    case 2:
                                    case 32768:
                                        if (this.tradeCursor == 0) {
                                            this.selectTradeSlot(this.previousSelection);
                                            this.tradeCursor = 1;
                                        } else if (this.moveTradeCursorVertically(false)) {
                                            this.tradeCursor = 1;
                                        }
                                        this.scrollToSelection();
                                        this.showTradeTip();
                                        break;
                                    case 4:
                                    case 2048:
                                        // Selection 22 sends left and right as commands 810 and
                                        // 811. Selections 27 and 28 act as a two-button pair: left
                                        // moves 28 to 27, right moves 27 to 28, and the outer
                                        // edges do nothing.
                                        if (this.tradeSelection == 22) {
                                            this.onCommand(810);
                                            break;
                                        }
                                        if (this.tradeSelection != 27) {
                                            if (this.tradeSelection == 28) {
                                                this.tradeSelection = 27;
                                            } else {
                                                if (this.tradeCursor == 7) {
                                                    this.selectTradeSlot(this.previousSelection);
                                                    this.swapSide();
                                                    this.tradeCursor = 6;
                                                } else if (this.moveTradeCursorHorizontally(true)) {
                                                    this.tradeCursor = 6;
                                                }
                                                this.scrollToSelection();
                                            }
                                        }
                                        break;
                                    case 8:
                                    case 8192:
                                        if (this.tradeSelection == 22) {
                                            this.onCommand(811);
                                            break;
                                        }
                                        if (this.tradeSelection == 27) {
                                            this.tradeSelection = 28;
                                            break;
                                        }
                                        if (this.tradeSelection != 28) {
                                            if (this.tradeCursor == 6) {
                                                this.selectTradeSlot(this.previousSelection);
                                                this.swapSide();
                                                this.tradeCursor = 7;
                                            } else if (this.moveTradeCursorHorizontally(false)) {
                                                this.tradeCursor = 7;
                                            }
                                            this.scrollToSelection();
                                        }
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        // Fire on selection 22 acts like the down key but always
                                        // refreshes the trade info.
                                        if (this.tradeSelection == 22) {
                                            if (this.tradeCursor == 0) {
                                                this.selectTradeSlot(this.previousSelection);
                                                this.tradeCursor = 1;
                                            } else {
                                                if (this.moveTradeCursorVertically(false)) {
                                                    this.tradeCursor = 1;
                                                }
                                                this.scrollToSelection();
                                            }
                                            this.showTradeTip();
                                            break;
                                        }
                                        // Fire on the first button (27), or on 28 when no offer
                                        // came in, confirms the trade with text 205 and command
                                        // 805. After an incoming offer was answered, it shows 206
                                        // and sends 804 instead.
                                        if (!this.incomingOffer && (this.tradeSelection == 27 || this.tradeSelection == 28) || this.incomingOffer && this.tradeSelection == 27) {
                                            if (this.incomingOffer && !this.offerPending) {
                                                this.showQuestion(null, GameCanvas.getText(206), 804, -1);
                                                break;
                                            }
                                            this.showQuestion(null, GameCanvas.getText(205), 805, -1);
                                            break;
                                        }
                                        // Accepting a pending incoming offer sends 2102 and
                                        // records both sides. flipSides flips which column each
                                        // side is recorded as. offerPending is cleared, so a
                                        // second press shows text 207 and sends 803.
                                        if (this.incomingOffer && this.offerPending && this.tradeSelection == 28) {
                                            BoardTables.command(2102);
                                            this.drawSidePanel(this.backBuffer, BoardTables.tradePartyIndex(0), this.flipSides ? 1 : 0, true);
                                            this.drawSidePanel(this.backBuffer, BoardTables.tradePartyIndex(1), this.flipSides ? 0 : 1, true);
                                            this.offerPending = false;
                                            break;
                                        }
                                        if (this.incomingOffer && !this.offerPending && this.tradeSelection == 28) {
                                            this.showQuestion(null, GameCanvas.getText(207), 803, -1);
                                            break;
                                        }
                                        this.changeState(32);
                                        break;
                                    case 64:
                                    case 524288:
                                        // Back is ignored during an incoming offer. Otherwise it
                                        // cancels with 2001. With more than two players it records
                                        // both sides and returns to partner selection (30); with
                                        // two players it goes to tradeReturnState.
                                        if (!this.incomingOffer) {
                                            BoardTables.command(2001);
                                            if (BoardTables.playerCount() > 2) {
                                                this.drawSidePanel(this.backBuffer, BoardTables.currentPlayerIndex(), this.flipSides ? 1 : 0, false);
                                                this.drawSidePanel(this.backBuffer, this.tradePartner, this.flipSides ? 0 : 1, false);
                                                this.changeState(30);
                                            } else {
                                                this.changeState(this.tradeReturnState);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 32:
                                switch (key) {
                                    case 16:
                                    case 32:
                                    case 4096:
                                        // Selections 23 to 26 post no event and record nothing.
                                        // For others, selecting means BoardTables has nothing pending for the
                                        // selection. The action recorded is 5 when selecting, else 21
                                        // plus group - 1, so a property of group 3 records 23.
                                        if (this.tradeSelection < 23 || this.tradeSelection >= 27) {
                                            int selecting = !BoardTables.isPropertySelected(this.tradeSelection) ? 1 : 0;
                                            int[] markerPosition = new int[2];
                                            BoardTables.command(2005, this.tradeSelection, selecting != 0 ? 1 : 0);
                                            this.drawPropertyMarker(this.backBuffer, selecting != 0 ? 5 : 21 + (BoardTables.groupOfSquare(BoardTables.propertySquare(this.tradeSelection)) - 1), markerPosition, this.isSelectionOnLeft());
                                        }
                                        // Any change sets offerAllowed when BoardTables reports
                                        // the trade valid or an offer came in. It also re-arms acceptance
                                        // of an incoming offer.
                                        this.offerAllowed = BoardTables.isTradeValid() || this.incomingOffer;
                                        this.offerPending = this.incomingOffer;
                                        this.changeState(31);
                                        break;
                                    case 64:
                                    case 524288:
                                        // Back leaves the selection screen without posting
                                        // anything.
                                        this.changeState(31);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                case 34:
                    switch (key) {
                        case 64:
                        case 524288:
                            changeState(deedReturnState);
                            break;
                        default:
                            break;
                    }
                    break;
                case 37:
                    switch (key) {
                        case 64:
                        case 524288:
                            // Under menu 8, back rebuilds menu 7 instead of leaving to state
                            // 36.
                            if (currentMenu == 8) {
                                showMenu(7);
                                break;
                            }
                            changeState(36);
                            break;
                        default:
                            break;
                    }
                    break;
                case 39:
                    switch (key) {
                        case 16:
                        case 32:
                        case 64:
                        case 4096:
                        case 524288:
                            changeState(36);
                            break;
                        default:
                            break;
                    }
                    break;
                case 42:
                    switch (key) {
                        case 16:
                        case 32:
                        case 4096:
                            // Fire sends 4000 only after the countdown has run out. Back opens the
                            // menu only while it is still running.
                            if (stateTimer <= 0) {
                                BoardTables.command(4000);
                            }
                            break;
                        case 64:
                        case 524288:
                            if (stateTimer > 0) {
                                setGameMenuOpen(true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 45:
                    {
                        if (key != 32 && key != 16 && key != 4096) {
                            break;
                        }
                        GameCanvas.getTextWith(152, this.template);
                        // The prompt names the winner through text 110 plus its id and sends
                        // 1004 when confirmed.
                        this.messageArgs[0] = GameCanvas.getText(110 + BoardTables.winner().getNameId());
                        this.message = this.template.format(this.messageArgs);
                        this.showDialog(GameCanvas.getText(151), this.message, 1004);
                        break;
                    }
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                    {
                        dispatch: switch (state) {
                            case 50:
                                switch (key) {
                                    case 4:
                                    case 2048:
                                        this.onCommand(1024);
                                        break;
                                    case 8:
                                    case 8192:
                                        this.onCommand(1025);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        this.onCommand(1026);
                                        break;
                                    case 64:
                                    case 524288:
                                        // Back on the main screen asks with text 258 and command
                                        // 1005 rather than leaving at once.
                                        this.showQuestion(null, GameCanvas.getText(258), 1005, -1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 51:
                            case 52:
                                switch (key) {
                                    case 16:
                                    case 32:
                                    case 4096:
                                        this.onCommand(1002);
                                        break;
                                    case 64:
                                    case 524288:
                                        this.changeState(50);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 53:
                                // Cursor positions 0..7 cover type and color of four players, 8 is the difficulty row
                                switch (key) {
                                    case 1:
                                    case 512:
                                        if (this.setupCursor == 0) {
                                            this.setupCursor = 8;
                                            break;
                                        }
                                        // Moving up skips the color row of an empty seat. From
                                        // cursor 2 with seat 0 empty the cursor lands on 0, not 1.
                                        // Moving up from the first row wraps to the difficulty row
                                        // 8.
                                        this.setupCursor--;
                                        if (this.playerTypes[this.setupCursor >> 1] == 0) {
                                            this.setupCursor--;
                                        }
                                        break;
                                    case 2:
                                    case 32768:
                                        if (this.setupCursor == 8) {
                                            this.setupCursor = 0;
                                            break;
                                        }
                                        // Moving down from the type row of an empty seat jumps
                                        // over its color row to the next seat's type row. From 6
                                        // with seat 3 empty the cursor goes to 8. From 8 it wraps
                                        // to 0.
                                        if (this.playerTypes[this.setupCursor >> 1] == 0) {
                                            this.setupCursor += 2;
                                            break;
                                        }
                                        this.setupCursor++;
                                        break;
                                    case 4:
                                    case 2048:
                                        {
                                            int player = this.setupCursor >> 1;
                                            // Row 8 is the difficulty, which wraps within 0 to 2
                                            // in both directions.
                                            if (this.setupCursor == 8) {
                                                if (this.difficulty == 0) {
                                                    this.difficulty = 2;
                                                    break;
                                                }
                                                this.difficulty--;
                                                break;
                                            }
                                            if ((this.setupCursor & 1) == 0) {
                                                // Left cycles the type 2, 1, 0, 2; the value 2 is
                                                // reached only from 0. So pickFreeColor runs exactly
                                                // when an empty seat becomes occupied.
                                                this.playerTypes[player]--;
                                                if (this.playerTypes[player] < 0) {
                                                    this.playerTypes[player] = 2;
                                                }
                                                if (this.playerTypes[player] == 2) {
                                                    this.pickFreeColor(player);
                                                }
                                                break;
                                            }
                                            this.cycleColor(player, false);
                                            break;
                                        }
                                    case 8:
                                    case 8192:
                                        {
                                            int player = this.setupCursor >> 1;
                                            if (this.setupCursor == 8) {
                                                if (this.difficulty == 2) {
                                                    this.difficulty = 0;
                                                    break;
                                                }
                                                this.difficulty++;
                                                break;
                                            }
                                            if ((this.setupCursor & 1) == 0) {
                                                // Right cycles the type 0, 1, 2, 0; the value 1 is
                                                // reached only from 0. So, as with the left key,
                                                // pickFreeColor runs exactly when an empty seat becomes
                                                // occupied.
                                                this.playerTypes[player]++;
                                                if (this.playerTypes[player] >= 3) {
                                                    this.playerTypes[player] = 0;
                                                }
                                                if (this.playerTypes[player] == 1) {
                                                    this.pickFreeColor(player);
                                                }
                                                break;
                                            }
                                            this.cycleColor(player, true);
                                            break;
                                        }
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            int players = 0;
                                            int humans = 0;
                                            for (int seat = 0; seat < 4; seat++) {
                                                if (this.playerTypes[seat] == 1) {
                                                    humans++;
                                                }
                                                if (this.playerTypes[seat] != 0) {
                                                    players++;
                                                }
                                            }
                                            // A game starts only with at least one type 1 seat and
                                            // at least two occupied seats. Otherwise prompt 256 is
                                            // shown and the setup stays open.
                                            if (humans > 0 && players >= 2) {
                                                BoardTables.initPlayers(players);
                                                // Move the active players to the front of the list
                                                for (int seat = 0; seat < players; seat++) {
                                                    // Compaction: an empty seat below players takes the
                                                    // type and color of the next occupied seat, and that
                                                    // seat is marked empty. Afterwards seats 0 to
                                                    // players - 1 are all occupied. The color of the
                                                    // seat moved from is left in place.
                                                    if (this.playerTypes[seat] == 0) {
                                                        for (int next = seat + 1; next < 4; next++) {
                                                            if (this.playerTypes[next] != 0) {
                                                                this.playerTypes[seat] = this.playerTypes[next];
                                                                this.playerColors[seat] = this.playerColors[next];
                                                                this.playerTypes[next] = 0;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // Seats are set up in compacted order, so player
                                                    // colors and the human flag (type 1) line up with
                                                    // BoardTables seat indices 0 to players - 1.
                                                    BoardTables.getPlayer(seat).setColor(this.playerColors[seat]);
                                                    BoardTables.getPlayer(seat).setHuman(this.playerTypes[seat] == 1);
                                                }
                                                // Roll two dice per player until every total is unique; the highest total starts
                                                int starter = -1;
                                                int best = -1;
                                                int current = 0;
                                                while (current < players) {
                                                    while (true) {
                                                        int total = 0;
                                                        for (int die = 0; die < 2; die++) {
                                                            this.startDice[current][die] = MathUtil.random(6) + 1;
                                                            total += this.startDice[current][die];
                                                        }
                                                        // This sum repeats total for the same seat. The
                                                        // inner loop sets unique to 0 on the first seat with
                                                        // an equal sum, and to 1 once all four seats are
                                                        // checked.
                                                        int sum = 0;
                                                        for (int die = 0; die < 2; die++) {
                                                            sum += this.startDice[current][die];
                                                        }
                                                        int other = 0;
                                                        int unique;
                                                        while (true) {
                                                            if (other < 4) {
                                                                if (other == current) {
                                                                    other++;
                                                                    continue;
                                                                }
                                                                // Seats of type 0 never take part in the comparison.
                                                                // After compaction these are exactly the seats from
                                                                // players upwards.
                                                                if (this.playerTypes[other] != 0) {
                                                                    int otherSum = 0;
                                                                    for (int die = 0; die < 2; die++) {
                                                                        otherSum += this.startDice[other][die];
                                                                    }
                                                                    if (sum == otherSum) {
                                                                        unique = 0;
                                                                        break;
                                                                    }
                                                                    other++;
                                                                    continue;
                                                                }
                                                            }
                                                            unique = 1;
                                                            break;
                                                        }
                                                        if (unique != 0) {
                                                            if (total > best) {
                                                                best = total;
                                                                starter = current;
                                                            }
                                                            current++;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Setting 18 takes the difficulty (0 to 2). The
                                                // starter from the dice becomes the selected player
                                                // and is kept as firstPlayer.
                                                BoardTables.command(18, this.difficulty);
                                                BoardTables.setCurrentPlayerIndex(starter);
                                                this.firstPlayer = starter;
                                                this.changeState(54);
                                                break;
                                            }
                                            this.showDialog(null, GameCanvas.getText(256), -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        this.changeState(51);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 54:
                                // The start screen accepts 16 or 32 (command 1011) only while its
                                // countdown is running. Key 4096 is not accepted here.
                                if (this.stateTimer > 0) {
                                    switch (key) {
                                        case 16:
                                        case 32:
                                            this.onCommand(1011);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 55:
                            case 56:
                                switch (key) {
                                    case 1:
                                    case 512:
                                        this.helpPanel.scrollUp();
                                        // Scrolling and back use break dispatch to skip
                                        // updateHelpPage; only a page change falls through to it.
                                        break dispatch;
                                    case 2:
                                    case 32768:
                                        this.helpPanel.scrollDown();
                                        break dispatch;
                                    case 4:
                                    case 2048:
                                        if (this.state == 55) {
                                            if (this.scrollDirection == 0) {
                                                this.scrollDirection = 1;
                                            }
                                            // Seven help pages wrap in both directions. Left moves
                                            // to the next page and right to the previous one, and
                                            // page turns work only in state 55.
                                            this.helpPage = (this.helpPage + 1) % 7;
                                            break;
                                        }
                                        break dispatch;
                                    case 8:
                                    case 8192:
                                        if (this.state == 55) {
                                            if (this.scrollDirection == 0) {
                                                this.scrollDirection = -1;
                                            }
                                            this.helpPage--;
                                            if (this.helpPage < 0) {
                                                this.helpPage = 6;
                                            }
                                            break;
                                        }
                                        break dispatch;
                                    case 64:
                                    case 524288:
                                        // The help data is dropped. previousState is assigned
                                        // directly rather than through changeState, so soft keys
                                        // and the in-game menu are set up here again.
                                        this.helpText = null;
                                        this.helpPanel = null;
                                        this.state = this.previousState;
                                        if (this.state == 50) {
                                            this.setSoftkeys(54, 233);
                                        } else if (this.paused) {
                                            this.setSoftkeys(54, 53);
                                        }
                                        if (this.paused) {
                                            this.showMenu(0);
                                        }
                                        break dispatch;
                                    default:
                                        break dispatch;
                                }
                                this.updateHelpPage();
                                break;
                            case 57:
                                switch (key) {
                                    case 64:
                                    case 524288:
                                        {
                                            // Options are applied before the state is restored.
                                            // The resume handling below depends on the new value
                                            // of toggles[3], the same switch that gates skipping
                                            // at the top of this method.
                                            this.saveSettings();
                                            this.closeMenu();
                                            this.state = this.previousState;
                                            if (this.state == 50) {
                                                this.setSoftkeys(54, 233);
                                            } else if (this.paused) {
                                                this.setSoftkeys(54, 53);
                                            }
                                            // With toggles[3] now off, a paused screen resumes by
                                            // hand. State 8 restarts autoplay with a countdown of
                                            // 1000, state 41 goes on to 42, state 42 clears its
                                            // countdown and shows only the left soft key 56, and
                                            // state 63 stops the cell effect.
                                            if (this.animationsChanged && !this.toggles[3]) {
                                                switch (this.state) {
                                                    case 8:
                                                        this.stateTimer = 1000;
                                                        this.board.finishMove(true);
                                                        break;
                                                    case 41:
                                                        this.board.stopFieldEffect();
                                                        this.board.focusPlayer(BoardTables.currentPlayerIndex(), true);
                                                        this.changeState(42);
                                                        break;
                                                    case 42:
                                                        this.stateTimer = 0;
                                                        this.setSoftkeys(56, -1);
                                                        break;
                                                    case 63:
                                                        this.board.stopCellEffect();
                                                        this.board.focusPlayer(BoardTables.currentPlayerIndex(), true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else if (this.animationsChanged && this.toggles[3]) {
                                                // With toggles[3] on, state 62 goes straight on to
                                                // 40.
                                                switch (this.state) {
                                                    case 62:
                                                        this.changeState(40);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (this.paused) {
                                                this.showMenu(0);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 58:
                                // Only a moreGames status of 1 for this key leaves the screen. Coming
                                // from state 50 the state is restored directly; otherwise
                                // changeState(50) runs.
                                if (moreGames != null && moreGames.isOpen() && moreGames.handleKey(key) == 1) {
                                    moreGames.close();
                                    AppHost.release();
                                    if (this.previousState == 50) {
                                        this.state = this.previousState;
                                        break;
                                    }
                                    this.changeState(50);
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                default:
                    break;
            }
            // Keys in states without a case here are still reported as handled.
            return true;
        }
        // States 0, 1 and 2 ignore every key but still report it as handled.
        return true;
    }

    /**
     * Handles the release of key and always returns true. States 0..2 ignore every key. Codes 16
     * and 0x1000 run the per-state confirm logic first.
     */
    public final boolean handleKeyRelease(int key) {
        if(state == 0 || state == 1 || state == 2)
            return true;
        if(key == 16 || key == 0x1000)
        {
            
            // Bit 0x10000 is cleared on every such key, whether or not a confirm follows.
            stateFlags &= 0xfffeffff;
            if(skipTimer > 0)
            {
                boolean handled = false;
                // Bit 0x200000 blocks this branch until it is cleared, so a repeated key cannot
                // confirm twice. States 42 and 63 do not set it.
                if(board != null
                   && (stateFlags & 0x200000) == 0
                   && toggles[3] && !dialogVisible && skipArmed)
                {
                    if(state == 8 && board.canFinishMove())
                    {
                        stateFlags |= 0x200000;
                        stateTimer = 1000;
                        board.finishMove(true);
                        handled = true;
                    } else
                    if(state == 62 || state == 40)
                    {
                        if(dialogVisible)
                            handled = false;
                        else
                        {
                            stateFlags |= 0x200000;
                            if(state == 62)
                                changeState(40);
                            // From 62 the state becomes 40 before confirming. From 40 the state is
                            // left as it is.
                            board.finishMove(true);
                            handled = true;
                        }
                    } else
                    if(state == 41)
                    {
                        board.stopFieldEffect();
                        // currentPlayerIndex() is read after stopFieldEffect(), so focusPlayer gets
                        // the player that is current after the step.
                        board.focusPlayer(BoardTables.currentPlayerIndex(), true);
                        stateFlags |= 0x200000;
                        changeState(42);
                        handled = true;
                    } else
                    if(state == 42)
                    {
                        // Clamps a positive stateTimer to 1 and leaves zero or negative values
                        // alone. handled stays false, so the rest of the key handling still
                        // runs.
                        if(stateTimer > 0)
                            stateTimer = 1;


                        setSoftkeys(56, -1);

                        handled = false;
                    } else
                    if(state == 63)
                    {
                        board.stopCellEffect();
                        board.focusPlayer(BoardTables.currentPlayerIndex(), true);
                        handled = true;
                    } else
                    if(state == 7 && !dialogVisible)
                    {
                        // Sets the block bit but leaves handled false, so handling continues
                        // below.
                        stateTimer = 0;
                        stateFlags |= 0x200000;
                    }
                }
                // This early return skips the inputLock check, the hold resets and
                // commands.handleKeyRelease for this key.
                if(handled)
                {
                    return true;
                }
            }
        }
        // While inputLock is positive, only the confirm branch above can act.
        if(inputLock > 0)
            return true;
        switch(key)
        {
            case 1:
            case 2:
            case 512:
            case 0x8000:
                stopMapScroll(false);
                break;

            case 4:
            case 8:
            case 2048:
            case 0x2000:
                stopMapScroll(true);
                // Horizontal keys also reset the hold counters.
                holdTimer = -1;
                holdStep = 0;
                break;
        }
        if(commands != null)
            commands.handleKeyRelease(key);

        switch(state)
        {
            case 19:
                switch(key)
                {
                    case 1:
                    case 512:
                        // A release stops scrolling only in that key's own direction, so letting
                        // go of one key after pressing the opposite one keeps the newer direction.
                        if(scrollDirection == 1)
                            scrollDirection = 0;
                        break;

                    case 2:
                    case 32768:
                        if(scrollDirection == -1)
                            scrollDirection = 0;
                        break;
                }
                break;

            case 20:
            case 26:
            case 27:
            case 55:
                switch(key)
                {
                    case 4:
                    case 2048:
                        if(scrollDirection == 1)
                        {
                            scrollDirection = 0;
                        }
                        break;

                    case 8:
                    case 8192:
                        if(scrollDirection == -1)
                            scrollDirection = 0;
                        break;
                }
                break;
        }

        return true;
    }

    /**
     * Returns -1 when selectedSquare is -1. A neighbour in direction preferredDir wins when
     * preferredDir is not -1. Otherwise the neighbour in direction primaryDir is returned whenever it
     * exists, and fallbackDir is used only when primaryDir has none.
     */
    private int pickNeighbour(int preferredDir, int primaryDir, int fallbackDir)
    {
        int preferredSquare;
        if(selectedSquare == -1)
            return -1;
        if(preferredDir != -1 && (preferredSquare = board.getNeighbour(selectedSquare, preferredDir)) != -1)
            return preferredSquare;
        int primarySquare;
        if((primarySquare = board.getNeighbour(selectedSquare, primaryDir)) != -1
                && (BoardTables.squareKind(primarySquare) < -16 || BoardTables.squareKind(primarySquare) > -8))
            return primarySquare;
        int fallbackSquare = board.getNeighbour(selectedSquare, fallbackDir);
        if(primarySquare == -1 && fallbackSquare != -1)
            return fallbackSquare;
        if(primarySquare != -1 && (BoardTables.squareKind(primarySquare) < -16 || BoardTables.squareKind(primarySquare) > -8))
            return fallbackSquare;
        else
            return primarySquare;
    }
    
    
    private void moveSelection(boolean forward)
    {
        if(state == 20)
        {
            // cycle through -10..-8, skipping options that are not available
            boolean available = false;
            int startItem = selectedItem;
            // At least one of the three options must be available, or this loop never ends.
            do
            {
                if(forward)
                {
                    selectedItem++;
                    if(selectedItem > BoardTables.KIND_KIOSK)
                        selectedItem = BoardTables.KIND_HOTEL;
                } else
                {
                    selectedItem--;
                    if(selectedItem < BoardTables.KIND_HOTEL)
                        selectedItem = BoardTables.KIND_KIOSK;
                }
                switch(selectedItem)
                {
                    default:
                        break;

                    case BoardTables.KIND_HOTEL:
                        available = BoardTables.buildingKindAvailable(BoardTables.KIND_HOTEL);
                        break;

                    case BoardTables.KIND_LANDMARK:
                        available = BoardTables.buildingKindAvailable(BoardTables.KIND_LANDMARK);
                        break;

                    case BoardTables.KIND_KIOSK:
                        available = BoardTables.buildingKindAvailable(BoardTables.KIND_KIOSK);
                        break;
                }
            } while(!available);
            // Redraws only if the selection moved. When no other option is available, the loop
            // comes back to the start and canBrowse stays false.
            canBrowse = startItem != selectedItem;
            // Text ids 137..139 match selectedItem -10..-8. For example, -9 + 10 + 137 = 138.
            promptPanel.setText(GameCanvas.getText(selectedItem + 10 + 137));
            return;
        }
        // candidateCount must be at least 1: zero makes the modulo throw ArithmeticException.
        if(forward)
            candidateIndex = (candidateIndex + 1) % candidateCount;
        else
        {
            candidateIndex--;
            if(candidateIndex < 0)
                candidateIndex = candidateCount - 1;
        }
        selectedItem = candidates[candidateIndex];
        // With a single option the index cannot move, so no redraw is requested.
        canBrowse = candidateCount > 1;
    }
    
    /**
     * Screens 22, 27 and 28 leave the scroll unchanged, and 23..26 scroll fully. tradeScroll
     * scales scrollThumb against 139 over the range 420 - (screenHeight - seatHeight). It
     * multiplies before dividing so integer division does not lose the value.
     */
    private void scrollToSelection() {
  
    	
        if(tradeSelection == 22)
            return;
        if(tradeSelection >= 23 && tradeSelection < 27)
        {
            scrollThumb = 139;
            tradeScroll = scrollThumb * (420 - (screenHeight - seatHeight)) / 139;
            return;

        }
        if(tradeSelection == 27 ||  tradeSelection == 28)
        {

            return;
        }

        int nonEmptyBefore = 0;
        int position = -1;
        // groupOfProperty counts columns from 1, while group here counts from 0. The end columns 0
        // and 7 hold two cells and the rest hold three.
        int selectedGroup = BoardTables.groupOfProperty(tradeSelection) - 1;
        for(int group = 0; group < 8; group++) {
            int groupSize = (group == 0 || group == 7) ? 2 : 3;

            int presentInGroup = 0;
            for(int s = 0; s < groupSize; s++) {
                if(BoardTables.propertySquare(s) >= 0) {
                    presentInGroup++;
                }
            }

            if(selectedGroup == group) {
                position = nonEmptyBefore;
                break;
            }

            if(presentInGroup > 0) {
                nonEmptyBefore++;
            }
        }

        // Example: position 3 gives 3*139*5/48 = 43. With screenHeight - seatHeight = 300,
        // tradeScroll = 43*120/139 = 37. If the column is not found, position stays -1 and
        // scrollThumb becomes -14.
        scrollThumb = ( position * 139) * 5 / 48;
        tradeScroll = scrollThumb * (420 - (screenHeight - seatHeight)) / 139;
        return;
    }

    /**
     * Moves one step in the direction given by up and returns true if the screen changed. Every
     * move that stays on the same side sets previousSide = firstPartySelected, so the previous side
     * matches the current one. The end buttons (27, 28) are reached while they are shown, that is while
     * offerAllowed is set.
     */
    private boolean moveTradeCursorVertically(boolean up)
    {
        if(tradeSelection == 22)
        {
            if(up)
                return false;
            // From 22, a non-forward move first returns to the screen that led here.
            if(previousSelection != tradeSelection)
            {
                previousSide = firstPartySelected;
                selectTradeSlot(previousSelection);
                return true;
            }
            KeyState firstParty = BoardTables.tradeParty(0);
            KeyState secondParty = BoardTables.tradeParty(1);
            // Slot order comes first: for each slot, side 0 is tried before side 1.
            for(int property = 0; property < 22; property++)
            {
                int square = BoardTables.propertySquare(property);
                if(firstParty.ownsProperty(square))
                {
                    selectSide(true);
                    selectTradeSlot(property);
                    return true;
                }
                if(secondParty.ownsProperty(square))
                {
                    selectSide(false);
                    selectTradeSlot(property);
                    return true;
                }
            }
            for(int card = 0; card < 4; card++)
            {
                if(firstParty.hasCard(card))
                {
                    selectSide(true);
                    selectTradeSlot(card + 23);
                    return true;
                }
                if(secondParty.hasCard(card))
                {
                    selectSide(false);
                    selectTradeSlot(card + 23);
                    return true;
                }
            }

            if(offerAllowed)
            {
                if(isSelectionOnLeft())
                    selectTradeSlot(27);
                else
                    selectTradeSlot(28);

                return true;
            } else
            {
                return false;
            }
        }
        if(tradeSelection >= 23 && tradeSelection < 27)
        {
            KeyState party = BoardTables.tradeParty(firstPartySelected ? 0 : 1);
            if(up)
            {
                if(tradeSelection == 24)
                {
                    if(party.hasCard(BoardTables.CARD_MOVE))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(23);
                        return true;
                    }
                    if(party.hasCard(BoardTables.CARD_JAIL))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(25);
                        return true;
                    }
                }
                if(tradeSelection == 26)
                {
                    if(party.hasCard(BoardTables.CARD_JAIL))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(25);
                        return true;
                    }
                    if(party.hasCard(BoardTables.CARD_MOVE))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(23);
                        return true;
                    }
                }
                // Searches slots from 21 downwards on the current side and falls back to 22 if
                // none has a key.
                for(int property = 21; property >= 0; property--)
                {
                    int square = BoardTables.propertySquare(property);
                    if(party.ownsProperty(square))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(property);
                        return true;
                    }
                }

                previousSide = firstPartySelected;
                selectTradeSlot(22);
                return true;
            }
            if(tradeSelection == 23)
            {
                if(party.hasCard(BoardTables.CARD_AVOID))
                {
                    previousSide = firstPartySelected;
                    selectTradeSlot(24);
                    return true;
                }
                if(party.hasCard(BoardTables.CARD_BONUS))
                {
                    previousSide = firstPartySelected;
                    selectTradeSlot(26);
                    return true;
                }
            }
            if(tradeSelection == 25)
            {
                if(party.hasCard(BoardTables.CARD_BONUS))
                {
                    previousSide = firstPartySelected;
                    selectTradeSlot(26);
                    return true;
                }
                if(party.hasCard(BoardTables.CARD_AVOID))
                {
                    previousSide = firstPartySelected;
                    selectTradeSlot(24);
                    return true;
                }
            }
            if(offerAllowed)
            {
                previousSide = firstPartySelected;
                if(isSelectionOnLeft())
                    selectTradeSlot(27);
                else
                    selectTradeSlot(28);

                return true;
            } else
            {
                return false;
            }
        }
        if(tradeSelection == 27 ||  tradeSelection == 28)
        {
            if(!up)
            {
                return false;
            } else
            {
                previousSide = firstPartySelected;
                selectTradeSlot(previousSelection);
                return true;
            }
        } else
        {
            int currentGroup = BoardTables.groupOfSquare(BoardTables.propertySquare(tradeSelection));
            int currentIndex = BoardTables.indexInGroup(currentGroup, tradeSelection);
            boolean found = false;
            int foundProperty = -1;

            KeyState party = BoardTables.tradeParty(firstPartySelected ? 0 : 1);
            // walk the columns in the chosen direction, preferring a row at or below the current one
            for(int group = currentGroup + (up ? -1 : 1); up ? group > 0 : group < 9; group += up ? -1 : 1) {
                for(int index = 0; index < 3; index++) {
                    if(BoardTables.propertySquare(BoardTables.groupSlot(group, index)) == -1) {
                        continue;
                    }
                    if(party.ownsProperty(BoardTables.propertySquare(BoardTables.groupSlot(group, index)))) {
                        found = true;
                        foundProperty = BoardTables.groupSlot(group, index);
                        // A match above the current row is kept while the search goes on, and it
                        // is used only when no match lies at or below.
                        if(index < currentIndex) {
                            continue;
                        }
                        break;
                    }
                }

                if(found) {
                    previousSide = firstPartySelected;
                    selectTradeSlot(foundProperty);
                    return true;
                }
            }

            // With up set and no column found, the move ends at 22. Otherwise it goes on to the
            // extras and then the end screen.
            if(up)
            {
                previousSide = firstPartySelected;
                selectTradeSlot(22);
                return true;
            }
            for(int card = 0; card < 4; card++)
            {
                if(party.hasCard(card))
                {
                    previousSide = firstPartySelected;
                    selectTradeSlot(card + 23);
                    return true;
                }
            }

            if(offerAllowed)
            {
                previousSide = firstPartySelected;
                if(isSelectionOnLeft())
                    selectTradeSlot(27);
                else
                    selectTradeSlot(28);

                return true;
            } else
            {
                return false;
            }
        }
    }

    /**
     * party is the current side and otherParty the other. A step within a column stays on the same
     * side. Only the step towards row 0, or a move out of the extras, crosses to the other side.
     */
    private boolean moveTradeCursorHorizontally(boolean left)
    {
        KeyState party = BoardTables.tradeParty(firstPartySelected ? 0 : 1);
        KeyState otherParty = BoardTables.tradeParty(firstPartySelected ? 1 : 0);
        if(tradeSelection == 22) {
            return false;
        }
        if( tradeSelection >= 23 && tradeSelection < 27) {
            boolean outward = left;
            // outward equals left when isSelectionOnLeft() and its inverse otherwise.
            if(!isSelectionOnLeft())
                outward = !left;
            if(outward)
            {
                if(tradeSelection == 25)
                {
                    if(party.hasCard(BoardTables.CARD_MOVE))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(23);
                        return true;
                    }
                    if(party.hasCard(BoardTables.CARD_AVOID))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(24);
                        return true;
                    }
                }
                if(tradeSelection == 26)
                {
                    if(party.hasCard(BoardTables.CARD_AVOID))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(24);
                        return true;
                    }
                    if(party.hasCard(BoardTables.CARD_MOVE))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(23);
                        return true;
                    }
                }
            } else
            {
                if(tradeSelection == 23)
                {
                    if(party.hasCard(BoardTables.CARD_JAIL))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(25);
                        return true;
                    }
                    if(party.hasCard(BoardTables.CARD_BONUS))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(26);
                        return true;
                    }
                }
                if(tradeSelection == 24)
                {
                    if(party.hasCard(BoardTables.CARD_BONUS))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(26);
                        return true;
                    }
                    if(party.hasCard(BoardTables.CARD_JAIL))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(25);
                        return true;
                    }
                }
                if(left)
                {
                    for(int card = 3; card >= 0; card--)
                        if(otherParty.hasCard(card))
                        {
                            selectSide(!firstPartySelected);
                            selectTradeSlot(card + 23);
                            return true;
                        }

                } else
                {
                    for(int card = 0; card < 4; card++)
                        if(otherParty.hasCard(card))
                        {
                            selectSide(!firstPartySelected);
                            selectTradeSlot(card + 23);
                            return true;
                        }

                }
                for(int property = 21; property >= 0; property--)
                {
                    int square = BoardTables.propertySquare(property);
                    if(otherParty.ownsProperty(square))
                    {
                        selectSide(!firstPartySelected);
                        selectTradeSlot(property);
                        return true;
                    }
                }
            }
            return false;
        }
        if(tradeSelection == 27 || tradeSelection == 28)
            return false;
        int currentSquare = BoardTables.propertySquare(tradeSelection);
        int currentGroup = BoardTables.groupOfSquare(currentSquare);
        int index = BoardTables.indexInGroup(currentGroup, tradeSelection);
        // Columns 1 and 8 hold two rows, the rest three.
        int groupSize = currentGroup == 1 || currentGroup == 8 ? 2 : 3;
        if(isSelectionOnLeft() && left || !isSelectionOnLeft() && !left)
        {
            if(index + 1 < groupSize)
            {
                do
                {
                    index++;
                    int square = BoardTables.propertySquare(BoardTables.groupSlot(currentGroup, index));
                    if(party.ownsProperty(square))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(BoardTables.groupSlot(currentGroup, index));
                        return true;
                    }
                } while(index + 1 < groupSize);

            }
        } else
        {
            if(index > 0)
            {
                do
                {
                    index--;
                    int square = BoardTables.propertySquare(BoardTables.groupSlot(currentGroup, index));
                    if(party.ownsProperty(square))
                    {
                        previousSide = firstPartySelected;
                        selectTradeSlot(BoardTables.groupSlot(currentGroup, index));
                        return true;
                    }
                } while(index > 0);

            }

            // search the other side, spreading outwards from the current column
            int lowerGroup = currentGroup - 1;
            // higherGroup starts at the current column, so that column is checked before its
            // neighbours. The loop runs until both ends have passed columns 1..8.
            for(int higherGroup = currentGroup; higherGroup < 9 || lowerGroup > 0; higherGroup++)
            {
                if(higherGroup < 9)
                {
                    int higherSize = higherGroup != 1 && higherGroup != 8 ? 3 : 2;
                    for(int higherIndex = 0; higherIndex < higherSize; higherIndex++)
                    {
                        int square = BoardTables.propertySquare(BoardTables.groupSlot(higherGroup, higherIndex));
                        if(otherParty.ownsProperty(square))
                        {
                            selectSide(!firstPartySelected);
                            selectTradeSlot(BoardTables.groupSlot(higherGroup, higherIndex));
                            return true;
                        }
                    }

                }
                if(lowerGroup > 0)
                {
                    int lowerSize = lowerGroup != 1 && lowerGroup != 8 ? 3 : 2;
                    for(int lowerIndex = 0; lowerIndex < lowerSize; lowerIndex++)
                    {
                        int square = BoardTables.propertySquare(BoardTables.groupSlot(lowerGroup, lowerIndex));
                        if(otherParty.ownsProperty(square))
                        {
                            selectSide(!firstPartySelected);
                            selectTradeSlot(BoardTables.groupSlot(lowerGroup, lowerIndex));
                            return true;
                        }
                    }

                }
                lowerGroup--;
            }

            for(int card = 0; card < 4; card++)
            {
                if(otherParty.hasCard(card))
                {
                    selectSide(!firstPartySelected);
                    selectTradeSlot(card + 23);
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Keeps the screen being left in previousSelection, which screens 22, 27 and 28 use to go back.
     */
    private void selectTradeSlot(int selection)
    {
        previousSelection = tradeSelection;
        tradeSelection = selection;
    }

    /**
     * Keeps the side being left in previousSide, so swapSide can return to it.
     */
    private void selectSide(boolean firstParty)
    {
        previousSide = firstPartySelected;
        firstPartySelected = firstParty;
    }

    /**
     * Exchanges current and previous side; calling it twice restores both.
     */
    private void swapSide()
    {
        boolean wasFirstParty = firstPartySelected;
        firstPartySelected = previousSide;
        previousSide = wasFirstParty;
    }

    /**
     * True when exactly one of firstPartySelected and flipSides is set.
     */
    private boolean isSelectionOnLeft()
    {
        if(firstPartySelected && !flipSides || !firstPartySelected && flipSides)
            return true;
        else
            return false;
    }

    /**
     * horizontal true clears the horizontal hold, false the vertical one.
     */
    private void stopMapScroll(boolean horizontal)
    {
        if(horizontal)
            mapScrollX = 0;
        else
            mapScrollY = 0;
        // Acts only when both axes are idle, so releasing one axis while the other is held keeps
        // mapScrollTime running. Release happens only when no flag bit from 0x200 to 0x2000 is set,
        // and it marks 0x20000.
        if(state == 17 && (!horizontal && mapScrollX == 0 || horizontal && mapScrollY == 0))
        {
            mapScrollTime = 0;
            if((stateFlags & 0x200) == 0 && (stateFlags & 0x400) == 0 && (stateFlags & 0x800) == 0 && (stateFlags & 0x1000) == 0 && (stateFlags & 0x2000) == 0)
            {
                board.endScroll();
                stateFlags |= 0x20000;
            }
        }
    }

    /**
     * Steps playerColors[player] to the next value in 0..5 that no entry with a nonzero playerTypes
     * holds, wrapping at either end. playerColors[player] is cleared first so its own old value does
     * not count as taken. With four entries and six values, the others hold at most three, so the
     * loop always ends.
     */
    private void cycleColor(int player, boolean forward)
    {
        int color = playerColors[player];
        playerColors[player] = -1;
        do
        if(forward)
        {
            color++;
            if(color >= 6)
                color = 0;
        } else
        {
            color--;
            if(color < 0)
                color = 5;
        }
        while(!isColorFree(color));
        playerColors[player] = color;
    }

    /**
     * Gives playerColors[player] the lowest free value in 0..5. Entry player is not counted, so at
     * most three values are taken and one is always found.
     */
    private void pickFreeColor(int player)
    {
        playerColors[player] = -1;
        for(int color = 0; color < 6; color++)
        {
            if(!isColorFree(color))
                continue;
            playerColors[player] = color;
            break;
        }

    }

    /**
     * A value counts as taken only by an entry whose playerTypes is nonzero, so an entry of type 0
     * blocks nothing. Reads indices 0..3 of playerTypes and playerColors.
     */
    private boolean isColorFree(int color)
    {
        for(int player = 0; player < 4; player++)
            if(playerTypes[player] != 0 && playerColors[player] == color)
                return false;

        return true;
    }

    /**
     * Draws one frame for the current state. After the per-state content, the canShowOverview
     * icon, the tip panel and the overlay are drawn on top in that order, whatever the state.
     */
    public final void renderScreen(Graphics g) {
        switch (state) {
            case 1:
            case 2:

                // States 1 and 2 draw nothing until splashImage is set. Once it is set, the
                // image is centred on a white screen.
                if (splashImage != null) {
                    g.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
                    g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1,
                            (screenHeight - splashImage.getHeight()) >> 1);
                }
                break;

            case 4:

                g.drawImage(cachedScreen, 0, 0);
                // The progress bar shows loadingStep. It must be set before drawProgress reads it.
                resources.setProgressValue(loadingStep);
                resources.drawProgress(g);
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 40:
            case 41:
            case 43:
            case 60:
            case 61:
            case 62:
            case 63:
                board.draw(g);
                drawHud(g);
                drawSoftkeyBar(g);
                break;

            case 17:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 44: {

                board.draw(g);
                drawHud(g);
                // && binds tighter than ||, so this reads (!dialogVisible && state == 17) || state ==
                // 44. State 44 therefore shows the title box even while dialogVisible is set.
                if (!dialogVisible && state == 17 || state == 44) {
                    int textId = -1;
                    if (selectedSquare >= 0) {
                        int type;
                        if ((type = BoardTables.squareKind(selectedSquare)) >= 0) {
                            textId = type + 88;
                        } else {
                            // type is negative here, so the id is type + 137. The same + 137
                            // offset is used for the option labels in states 20, 26 and 27, so a
                            // type of -10 reads text 127.
                            textId = type + 121 - -16;
                        }
                    }
                    // Box 200 wide, centred horizontally at y = topBarHeight. The 196 x 18 dark fill
                    // sits inside its 2 px border.
                    drawFramedBoxCore(g, frameSprite, 1, 0, 2, 15482, (screenWidth - 200) >> 1, topBarHeight, 200, 22,
                            true, false);
                    g.fillRect(((screenWidth - 200) >> 1) + 2, topBarHeight + 2, 196, 18, 0x2d2d2d);
                    if (textId != -1) {
                        resources.getFont(2).drawCentered(g, GameCanvas.getText(textId), screenWidth >> 1,
                                topBarHeight + 9 + 2);
                    }
                }
                // The side and bottom arrows appear only while nothing else takes input: no
                // overview, no dialog, no open command menu.
                if (!overviewVisible && !dialogVisible && !commands.isVisible()) {
                    frameSprite.setFrame(30);
                    frameSprite.draw(g, 2, screenHeight >> 1);
                    // The right-hand copy uses Sprite.MIRROR_X. Every right-side twin of a
                    // left-side sprite in this method does the same, and Sprite.FLIP_Y is used for
                    // the lower copy.
                    frameSprite.draw(g, screenWidth - 2, screenHeight >> 1, Sprite.MIRROR_X);
                    frameSprite.setFrame(29);
                    frameSprite.draw(g, screenWidth >> 1, (screenHeight - bottomBarHeight) - 32);
                    frameSprite.draw(g, screenWidth >> 1, 46 + frameSprite.frame.height, Sprite.FLIP_Y);
                }
                drawSoftkeyBar(g);
                break;
            }

            case 19: {

                board.draw(g);
                FrameSkin boldFont = resources.getFont(2);
                boolean twoKinds = BoardTables.secondKindEnabled();
                // The 148-high panel sits directly on the bottom bar.
                int panelTop = screenHeight - (148 + bottomBarHeight);

                int pendingUnits0 = BoardTables.pendingUnits(selectedSquare, 0);
                // Total for slot 0 is its per-unit value times its count.
                int pendingCost0 = BoardTables.cost(selectedSquare, 0) * pendingUnits0;

                int pendingUnits1 = 0;
                int pendingCost1 = 0;
                if (twoKinds) {
                    pendingUnits1 = BoardTables.pendingUnits(selectedSquare, 1);
                    pendingCost1 = BoardTables.cost(selectedSquare, 1) * pendingUnits1;
                }

                int totalCost = BoardTables.panelTotal();

                // screenWidth - -4 is screenWidth + 4. Starting at x -2, the box overhangs 2 px on
                // each side so its side borders fall off-screen.
                drawFramedBox(g, frameSprite, -2, panelTop, screenWidth - -4, 148, false);

                int columnCount;
                // columnCount is the number of columns, 2 only when a second slot exists. With one column
                // the highlight covers the full 114 px; with two it covers the 57 px column picked
                // by unitKind.
                if ((columnCount = twoKinds ? 2 : 1) == 1) {
                    g.fillRect(0, panelTop + 2 + 18, 114, 128, 0x2662a0);

                } else {
                    g.fillRect(unitKind == 0 ? 0 : 57, panelTop + 2 + 18, 57, 128, 0x2662a0);
                }

                g.fillRect(0, panelTop + 2, screenWidth, 18, 0x2d2d2d);

                GameCanvas.getTextWith(88 + BoardTables.squareKind(selectedSquare), template);
                boldFont.drawCentered(g, template, screenWidth >> 1, (panelTop + 2) + 9);

                GameCanvas.getTextWith(119, template);
                boldFont.drawCentered(g, template, 148, panelTop + 41);

                scratchText.setLength(0);
                writeMoney(BoardTables.currentRent(selectedSquare), scratchText);
                boldFont.drawCentered(g, scratchText, 148, panelTop + 53);

                GameCanvas.getTextWith(120, template);
                boldFont.drawCentered(g, template, 143, panelTop + 77);

                scratchText.setLength(0);
                writeMoney(BoardTables.projectedRent(selectedSquare), scratchText);
                boldFont.drawCentered(g, scratchText, 148, panelTop + 89);

                GameCanvas.getTextWith(118, template);
                boldFont.drawCentered(g, template, 148, panelTop + 117);

                scratchText.setLength(0);
                writeMoney(totalCost, scratchText);
                boldFont.drawCentered(g, scratchText, 148, panelTop + 129);

                for (int column = 0; column < columnCount; column++) {

                    // One column is centred at 57. Two columns sit at 28 and 85, 57 px apart.
                    int xCol = columnCount == 1 ? 57 : (column * 57) + 28;

                    // The upper arrow lights (frame 10) only on the selected column when scrollDirection
                    // is 1. The lower one lights when scrollDirection is -1.
                    frameSprite.setFrame((unitKind == column && scrollDirection == 1) ? 10 : 9);
                    frameSprite.draw(g, xCol, panelTop + 35);

                    scratchText.setLength(0);
                    writeMoney(BoardTables.cost(selectedSquare, column), scratchText);
                    boldFont.drawCentered(g, scratchText, xCol, panelTop + 55);

                    g.fillRect(xCol - 9, panelTop + 69, 32, 19, 0x2d2d2d);

                    board.drawUnitIcon(g, column, xCol - 15, panelTop + 90);

                    scratchText.setLength(0);
                    scratchText.append(BoardTables.unitBadge(column));
                    boldFont.drawCentered(g, scratchText, xCol + 13, (panelTop + 69) + 9);

                    GameCanvas.getTextWith(116, template);
                    valueArgs[0].setLength(0);
                    // valueArgs[0] is reused as the single format argument, and template is replaced by
                    // the formatted result.
                    valueArgs[0].append(column == 0 ? pendingUnits0 : pendingUnits1);
                    template = template.format(valueArgs);
                    boldFont.drawCentered(g, template, xCol, panelTop + 99);

                    GameCanvas.getTextWith(117, template);
                    valueArgs[0].setLength(0);
                    writeMoney(column == 0 ? pendingCost0 : pendingCost1, valueArgs[0]);
                    template = template.format(valueArgs);
                    boldFont.drawCentered(g, template, xCol, panelTop + 112);

                    frameSprite.setFrame((unitKind == column && scrollDirection == -1) ? 10 : 9);
                    frameSprite.draw(g, xCol, panelTop + 133, Sprite.FLIP_Y);
                }

                drawHud(g);
                drawSoftkeyBar(g);
                break;
            }

            case 20:
            case 26:
            case 27: {

                board.draw(g);
                // State 20 always shows the option panel. States 26 and 27 show it only while
                // candidateCount is non-zero.
                if (state != 26 && state != 27 || candidateCount != 0) {
                    FrameSkin boldFont = resources.getFont(2);
                    int panelTop = screenHeight - (168 + bottomBarHeight);

                    drawFramedBox(g, frameSprite, -2, panelTop, screenWidth - -4, 168, false);
                    g.fillRect(0, panelTop + 2, screenWidth, 18, 0x2d2d2d);

                    board.drawKindIcon(g, selectedItem, screenWidth >> 1, panelTop + 79);

                    if (canBrowse) {
                        // The side arrows appear only when canBrowse is set. The one matching
                        // scrollDirection uses the lit frame 20.
                        frameSprite.setFrame((scrollDirection == 1) ? 20 : 19);
                        frameSprite.draw(g, 20, panelTop + 79);
                        frameSprite.setFrame((scrollDirection == -1) ? 20 : 19);
                        frameSprite.draw(g, screenWidth - 20, panelTop + 79, Sprite.MIRROR_X);
                    }

                    // selectedItem - -16 + 121 is selectedItem + 137, the same offset used for negative card
                    // types in the title box. For example, option -9 reads text 128.
                    GameCanvas.getTextWith(selectedItem - -16 + 121, template);
                    if (state == 20) {
                        // The title becomes the option label, a space, then its price.
                        message = template.concat(" ");
                        switch (selectedItem) {
                            case BoardTables.KIND_HOTEL:
                                // Frame 21 is drawn over the option icon when BoardTables rejects
                                // that option for selectedSquare.
                                if (!BoardTables.canPlaceBuilding(selectedSquare, BoardTables.KIND_HOTEL)) {
                                    frameSprite.setFrame(21);
                                    frameSprite.draw(g, screenWidth >> 1, panelTop + 79);
                                }

                                message = message
                                        .concat(formatMoney(BoardTables.cost(selectedSquare, 2)));
                                break;
                            case BoardTables.KIND_LANDMARK:
                                if (!BoardTables.canPlaceBuilding(selectedSquare, BoardTables.KIND_LANDMARK)) {
                                    frameSprite.setFrame(21);
                                    frameSprite.draw(g, screenWidth >> 1, panelTop + 79);
                                }

                                message = message.concat(formatMoney(BoardTables.LANDMARK_PRICE));
                                break;
                            case BoardTables.KIND_KIOSK:
                                if (!BoardTables.canPlaceBuilding(selectedSquare, BoardTables.KIND_KIOSK)) {
                                    frameSprite.setFrame(21);
                                    frameSprite.draw(g, screenWidth >> 1, panelTop + 79);
                                }

                                message = message.concat(formatMoney(BoardTables.KIOSK_PRICE));
                                break;
                            default:
                                break;
                        }
                        boldFont.drawCentered(g, message, screenWidth >> 1, (panelTop + 2) + 9);
                    } else {
                        boldFont.drawCentered(g, template, screenWidth >> 1, (panelTop + 2) + 9);
                    }

                    promptPanel.draw(g);
                }

                drawHud(g);
                drawSoftkeyBar(g);
                break;
            }

            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33: {

                // markerPos is filled only by drawPropertyMarker. Where that call is skipped,
                // markerPos[1] stays 0, so lowerHalf is false and the box goes below y 0.
                int[] markerPos = new int[2];

                FrameSkin plainFont = resources.getFont(1);
                FrameSkin boldFont = resources.getFont(2);

                drawBackground(g);

                // The cachedScreen scrolls up by tradeScroll.
                g.setOrigin(0, -tradeScroll);
                g.drawImage(cachedScreen, 0, 0);
                g.setOrigin(0, 0);

                tradeSprite.setFrame(49);
                int borderHeight = tradeSprite.frame.height;
                tradeSprite.setFrame(50);

                g.setClip(0, borderHeight + 59, screenWidth, 167 - (borderHeight << 1));
                g.setClip(0, 0, screenWidth, screenHeight);

                tradeSprite.setFrame(48);

                if (state == 31 || state == 32) {
                    g.setOrigin(0, -tradeScroll);

                    if (tradeSelection != 22) {
                        if (tradeSelection >= 23 && tradeSelection < 27) {
                            drawCardMarker(g, 45, isSelectionOnLeft());
                        } else if (tradeSelection != 27 && tradeSelection != 28) {
                            drawPropertyMarker(g, 20, markerPos, isSelectionOnLeft());

                            if (state == 31) {

                                // unit in the lower half: the label box goes above it
                                boolean lowerHalf = markerPos[1] > (screenHeight >> 1);
                                int boxX = isSelectionOnLeft() ? 4 : (screenWidth - 4) - 110;
                                // In the lower half, ((y - 116) + 118) - 22 is y - 20, so the
                                // 22-high box ends 2 px below the unit. Otherwise the box starts
                                // at y + 23.
                                int boxY = lowerHalf ? ((markerPos[1] - 116) + 118) - 22 : markerPos[1] + 23;

                                drawFramedBox(g, frameSprite, boxX, boxY, 110, 22, true);
                                g.fillRect(boxX + 2, boxY + 2, 106, 18, 0x2d2d2d);
                                boldFont.drawCentered(g, GameCanvas.getText(88 + tradeSelection),
                                        isSelectionOnLeft() ? 59 : (screenWidth - 59),
                                        lowerHalf ? (markerPos[1] - 9) : markerPos[1] + 33);
                            }
                        }
                    }

                    g.setOrigin(0, 0);
                }

                if (offerAllowed) {
                    FrameSkin tabFont = resources.getFont(1);

                    int tabY = screenHeight - (bottomBarHeight + commands.rowHeight + 3);

                    // With two tabs the first starts left of centre and the next is 90 px further
                    // right. A single tab is centred in the 142 px it spans.
                    int x = incomingOffer ? ((screenWidth - 6) >> 1) - 110 - 16
                            : (screenWidth - 110 - 32) >> 1;

                    for (int i = 0; i < (incomingOffer ? 2 : 1); i++) {
                        // A single tab is lit when tradeSelection is 27 or 28. With two tabs, tab i
                        // is lit when tradeSelection is 27 + i.
                        boolean tabLit = !incomingOffer && (tradeSelection == 27 || tradeSelection == 28)
                                || incomingOffer && i == tradeSelection - 27;

                        drawHorizontalStrip(g, frameSprite, tabLit ? 5 : 3, tabLit ? 6 : 4, tabLit ? 8 : 7, x + 16 + 26, tabY,
                                85);

                        int labelId;
                        if (!incomingOffer) {
                            labelId = 201;
                        } else if (offerPending) {
                            if (i == 0) {
                                labelId = 201;
                            } else {
                                labelId = 203;
                            }
                        } else if (i == 0) {
                            labelId = 202;
                        } else {
                            labelId = 204;
                        }

                        tabFont.drawCentered(g, GameCanvas.getText(labelId), x + 16 + 55 + 11 + 18,
                                tabY + (commands.rowHeight >> 1));

                        x += 90;
                    }
                }

                seatSprite.setFrame(24);
                int stripW = seatSprite.frame.width;

                for (int stripX = 0; stripX < screenWidth; stripX += stripW) {
                    seatSprite.draw(g, stripX, 0);
                }

                // This centres a 96-wide slot in each screen half. On a 240-wide screen that is
                // (120 - 96) / 2 = 12, then 132.
                int seatX = ((screenWidth >> 1) - 96) >> 1;
                for (int i = 0; i < 2; i++) {

                    KeyState player;
                    // State 30 compares the current player with the one at tradePartner. Otherwise
                    // the two seats are shown, swapped when flipSides is set.
                    if (state == 30) {
                        player = i == 0 ? BoardTables.currentPlayer() : BoardTables.getPlayer(tradePartner);
                    } else if (flipSides) {
                        player = BoardTables.tradeParty(i == 0 ? 1 : 0);
                    } else {
                        player = BoardTables.tradeParty(i);
                    }

                    writeMoney(displayedValues[player.getIndex()], scratchText);

                    drawSeat(g, seatX, 0, 96, player.getColor(), player.getIndex(), scratchText, 1, true);

                    if (state == 30 && i == 1) {
                        tradeSprite.setFrame(6);
                        tradeSprite.draw(g, seatX + 48 - 42 + 7, topBarHeight >> 1, Sprite.MIRROR_X);
                        tradeSprite.draw(g, seatX + 48 + 42 + 7, topBarHeight >> 1);
                    }

                    seatX += screenWidth >> 1;
                }

                drawFramedBox(g, frameSprite, (screenWidth - 196) >> 1, 22, 196, 26, true);

                if ((state == 31 || state == 32) && tradeSelection == 22) {

                    int left = (screenWidth - 196) >> 1;

                    tradeSprite.setFrame(47);
                    int capWidth = tradeSprite.frame.width;

                    tradeSprite.draw(g, left, 48);
                    tradeSprite.draw(g, left + 196, 48, Sprite.MIRROR_X);

                    tradeSprite.setFrame(46);
                    int tileWidth = tradeSprite.frame.width;

                    // The middle tiles are clipped between the two end caps, so the last tile
                    // cannot overrun the right cap.
                    g.saveClip();
                    g.setClip(left + capWidth, 0, 196 - (capWidth << 1), screenHeight);

                    for (int tileX = left + capWidth; tileX < (left + 196) - capWidth; tileX += tileWidth) {
                        tradeSprite.draw(g, tileX, 48);
                    }
                    g.restoreClip();
                }

                if (state != 30) {

                    if ((state == 31 || state == 32) && tradeSelection == 22) {
                        int left = (screenWidth - 196) >> 1;

                        // outline around the header box, kept inside the current clip
                        g.scratchRect.set(left + g.originX, 22 + g.originY, 197, 28);
                        g.scratchRect.intersect(g.clip);
                        g.scratchRect.height--;

                        g.surface.setColor(0xfff200);
                        g.surface.drawRect(g.scratchRect.x, g.scratchRect.y, g.scratchRect.width - 1,
                                g.scratchRect.height - 1);
                        g.scratchRect.intersect(g.clip);
                    }

                    int balance;
                    // The arrow points toward the side the balance favours; flipSides swaps the
                    // seats, so it also swaps the arrow. With a balance of 0 no arrow is drawn and
                    // 0 is shown.
                    if ((balance = BoardTables.tradeAmount()) != 0) {

                        if (balance < 0 && !flipSides || balance > 0 && flipSides) {
                            tradeSprite.setFrame(6);
                            tradeSprite.draw(g, (screenWidth >> 1) - 44, 35, Sprite.MIRROR_X);
                        } else {
                            tradeSprite.setFrame(6);
                            tradeSprite.draw(g, (screenWidth >> 1) + 44, 35);
                        }
                    }

                    // Only the magnitude is printed; the arrow already shows the sign.
                    if (balance < 0) {
                        balance = -balance;
                    }

                    scratchText.setLength(0);
                    writeMoney(balance, scratchText);
                    plainFont.drawCentered(g, scratchText, screenWidth >> 1, 35);
                }

                g.setOrigin(0, -tradeScroll);

                if (state == 32 && (tradeSelection < 23 || tradeSelection >= 27)) {

                    boolean lowerHalf = markerPos[1] > (screenHeight >> 1);
                    int boxX = isSelectionOnLeft() ? 4 : (screenWidth - 4) - 110;
                    // The 118-high box starts at y - 116 so it ends 2 px below the unit, matching
                    // the 22-high label box in state 31.
                    int drawY = lowerHalf ? markerPos[1] - 116 : markerPos[1] + 23;

                    int square = BoardTables.propertySquare(tradeSelection);
                    drawFramedBox(g, frameSprite, boxX, drawY, 110, 118, true);
                    // The dark title strip sits at the bottom of the box when it is above the unit
                    // and at the top when it is below. That is why the body is pushed down 17 px
                    // in the second case.
                    g.fillRect(boxX + 2, drawY + (lowerHalf ? 98 : 2), 106, 18, 0x2d2d2d);

                    boldFont.drawCentered(g, GameCanvas.getText(88 + tradeSelection),
                            isSelectionOnLeft() ? 59 : (screenWidth - 59),
                            lowerHalf ? markerPos[1] - 9 : markerPos[1] + 33);

                    if (!lowerHalf) {
                        drawY += 17;
                    }

                    tradeSprite.setFrame(8);
                    tradeSprite.draw(g, boxX + 48, drawY + 11);

                    scratchText.setLength(0);
                    scratchText.append(":");
                    scratchText.append(BoardTables.unitCount(square, 0));
                    boldFont.drawLeft(g, scratchText, boxX + 67, drawY + 11);

                    tradeSprite.setFrame(7);
                    tradeSprite.draw(g, boxX + 48, drawY + 27);

                    scratchText.setLength(0);
                    scratchText.append(":");
                    scratchText.append(BoardTables.unitCount(square, 1));
                    boldFont.drawLeft(g, scratchText, boxX + 67, drawY + 27);

                    // At most three icons can be added: protection, then either held-by-the -9
                    // holder or marked (never both), then blocked. So iconFrames never needs more than 3
                    // entries.
                    int iconCount = 0;
                    int[] iconFrames = new int[3];

                    if (BoardTables.hasBuilding(square, BoardTables.KIND_HOTEL)) {
                        iconFrames[0] = 13;
                        iconCount++;
                    }

                    int landmarkHolder;
                    // buildingHolder result is used only when it is a valid index (>= 0), and only if
                    // that holder holds this very card.
                    if ((landmarkHolder = BoardTables.buildingHolder(BoardTables.KIND_LANDMARK)) >= 0 && BoardTables.buildingSquareOf(landmarkHolder) == square) {
                        iconFrames[iconCount] = 9;
                        iconCount++;
                    } else if (BoardTables.hasBuilding(square, BoardTables.KIND_KIOSK)) {
                        iconFrames[iconCount] = 10;
                        iconCount++;
                    }

                    if (BoardTables.isMortgaged(square)) {
                        iconFrames[iconCount] = 12;
                        iconCount++;
                    }

                    for (int i = 0; i < iconCount; i++) {

                        tradeSprite.setFrame(iconFrames[i]);
                        // The row of iconCount icons, 21 px apart, is centred on the box's middle (x +
                        // 55). With iconCount = 3 the icons sit at boxX + 34, 55 and 76; with iconCount = 1 the
                        // single icon sits at boxX + 55.
                        tradeSprite.draw(g,
                                boxX + ((110 - 21 * (iconCount - 1)) >> 1) + i * 21,
                                drawY + 37);
                    }

                    GameCanvas.getTextWith(196, template);
                    boldFont.drawCentered(g, template, boxX + 55, drawY + 73);
                    writeMoney(BoardTables.currentRent(square), scratchText);
                    boldFont.drawCentered(g, scratchText, boxX + 55, drawY + 86);
                }

                g.setOrigin(0, 0);
                drawSoftkeyBar(g);

                if (dialogVisible) {
                    drawDialog(g);
                }
                break;
            }

            case 34:

                board.draw(g);
                drawCachedDeed(g);
                drawHud(g);
                drawSoftkeyBar(g);
                break;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39: {

                int square;
                int group;
                // group is the card's group and positionInGroup is the card's position within it.
                // GROUP_COLORS[group - 1] requires a group of 1 or more.
                int positionInGroup = BoardTables.indexInGroup(group = BoardTables.groupOfSquare(square = BoardTables.propertySquare(auctionProperty)),
                        auctionProperty);
                FrameSkin boldFont = resources.getFont(2);

                drawBackground(g);

                if (state != 39) {

                    int ownerIdx;
                    int color;
                    // Unowned cards are drawn white. Owned ones take the colour from PLAYER_COLORS for
                    // the owner's colour index.
                    if ((ownerIdx = BoardTables.ownerOf(square)) < 0) {
                        color = 0xffffff;
                    } else {
                        color = PLAYER_COLORS[BoardTables.getPlayer(ownerIdx).getColor()];
                    }
                    g.fillRect(41, 108, 64, 21, color);

                    g.fillRect(48, 90, 50, 18, GROUP_COLORS[group - 1]);

                    groupSprite.setFrame(0);
                    groupSprite.draw(g, 36, 82);

                    int memberX = 113;
                    int drawnCount = 0;

                    // The other members of the group are laid out 47 px apart, skipping this card
                    // and empty (-1) entries. drawnCount counts only the drawn ones, so groupSprite frames
                    // stay consecutive.
                    for (int i = 0; i < BoardTables.groupSize(group); i++) {
                        if (i != positionInGroup && BoardTables.groupMember(group, i) != -1) {
                            int memberOwner;
                            int memberColor;
                            if ((memberOwner = BoardTables.ownerOf(BoardTables.propertySquare(BoardTables.groupMember(group, i)))) < 0) {
                                memberColor = 0xffffff;
                            } else {
                                memberColor = PLAYER_COLORS[BoardTables.getPlayer(memberOwner).getColor()];
                            }
                            g.fillRect(memberX + 5, 112, 34, 14, memberColor);

                            g.fillRect(memberX + 9, 103, 26, 8, GROUP_COLORS[group - 1]);

                            groupSprite.setFrame(drawnCount + 1);
                            groupSprite.draw(g, memberX, 94);

                            memberX += 47;
                            drawnCount++;
                        }
                    }

                    drawFramedBox(g, frameSprite, (screenWidth - 198) >> 1, 44, 198, 40, true);
                    g.fillRect(((screenWidth - 198) >> 1) + 2, 44 + 2, 194, 18, 0x2d2d2d);

                    GameCanvas.getTextWith(228, template);
                    messageArgs[0] = GameCanvas.getText(88 + auctionProperty);
                    messageArgs[1] = formatMoney(BoardTables.price(square));
                    template = template.format(messageArgs);
                    boldFont.drawCentered(g, template, screenWidth >> 1, 55);

                    GameCanvas.getTextWith(229, template);
                    messageArgs[0] = formatMoney(BoardTables.currentBid());
                    template = template.format(messageArgs);
                    boldFont.drawCentered(g, template, screenWidth >> 1, 73);

                    int player = 0;
                    seatSprite.setFrame(24);
                    int tileWidth = seatSprite.frame.width;

                    // Up to two rows, 22 px apart, with two player slots each. Filling stops as
                    // soon as every player has been placed.
                    for (int row = 0; row < 2; row++) {
                        for (int stripX = 0; stripX < screenWidth; stripX += tileWidth) {
                            seatSprite.setFrame(24);
                            seatSprite.draw(g, stripX, 0 + row * 22);
                        }

                        int i = 0;
                        for (; i < 2 && player < BoardTables.playerCount(); player++, i++) {
                            writeMoney(displayedValues[player], scratchText);

                            // screenWidth / 4 - 48 centres each 96-wide slot in its half. Flag 2
                            // is added for every player except bidder.
                            drawSeat(g, (screenWidth >> 2) - 48 + i * (screenWidth >> 1),
                                    0 + row * 22, 96, BoardTables.getPlayer(player).getColor(), player, scratchText,
                                    1 | (player != bidder ? 2 : 0));
                        }

                        if (player >= BoardTables.playerCount()) {
                            break;
                        }
                    }
                } else {
                    drawCachedDeed(g);
                }

                commands.paint(g);

                drawSoftkeyBar(g);

                if (dialogVisible) {
                    drawDialog(g);
                }
                break;
            }

            case 42:

                board.draw(g);
                if (!dialogVisible) {
                    drawCard(g, BoardTables.currentCard());
                }
                drawHud(g);
                drawSoftkeyBar(g);
                break;

            case 45: {

                board.draw(g);

                int left = (screenWidth - 150) >> 1;

                FrameSkin plainFont = resources.getFont(1);
                FrameSkin boldFont = resources.getFont(2);

                drawFramedBoxCore(g, frameSprite, 1, 0, 2, 15482, left, 56, 150, 208, true, false);
                drawTiledArea(g, left + 3, 59, 144, 202);

                message = GameCanvas.getText(151);
                boldFont.drawCentered(g, message, screenWidth >> 1, 66);

                rankSprite.setFrame(0);
                int frameW = rankSprite.frame.width;
                int frameH = rankSprite.frame.height;

                for (int rank = 0; rank < BoardTables.playerCount(); rank++) {

                    // The last-ranked player gets frame 3 and fixed texts instead of a value and a
                    // rank text.
                    boolean isLast = rank == BoardTables.playerCount() - 1;

                    int player = BoardTables.rankedPlayerIndex(rank);

                    // Ranks fill two columns, left at +37 and right at +112, in rows 78 px apart.
                    // Ranks 0 and 1 share the top row.
                    int x = left + ((rank & 1) == 0 ? 37 : 112);
                    int y = 134 + (rank >> 1) * 78;

                    rankSprite.setFrame(isLast ? 3 : rank);
                    rankSprite.draw(g, x - (frameW >> 1), y);

                    if (!isLast) {
                        message = formatMoney(displayedValues[player]);
                    } else {
                        message = GameCanvas.getText(289);
                    }
                    drawSeat(g, x - 48, y + ((frameH - seatHeight) >> 1), 96,
                            BoardTables.getPlayer(player).getColor(), rank, message, 1);

                    if (!isLast) {
                        message = GameCanvas.getText(rank + 285);
                    } else {
                        message = GameCanvas.getText(288);
                    }
                    plainFont.drawText(g, message, x - 48, (y - 7) - 9);

                    board.drawToken(g, player, x + 10, y);

                }

                if (dialogVisible) {
                    drawDialog(g);
                }
                drawSoftkeyBar(g);

                break;
            }

            case 48:

                g.drawImage(cachedScreen, 0, 0);
                commands.paint(g);
                if (dialogVisible) {

                    drawDialog(g);
                }
                drawSoftkeyBar(g);

                break;

            case 49:

                g.drawImage(cachedScreen, 0, 0);

                if (dialogVisible) {
                    drawDialog(g);
                }
                drawSoftkeyBar(g);
                break;

            case 50: {
                g.drawImage(cachedScreen, 0, 0);

                if (overlay != null) {
                    overlay.draw(g);
                }

                g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, 1);

                menuBarSprite.setFrame(3);
                int barY = screenHeight - (bottomBarHeight + 2 + menuBarSprite.frame.height);
                drawHorizontalStrip(g, menuBarSprite, 30, 31, 32, 1, barY, 240 - 70);

                frameSprite.setFrame(19);
                frameSprite.draw(g, 21, (barY + 10) - (arrowHeight >> 1));
                frameSprite.draw(g, 190 - 10, (barY + 10) - (arrowHeight >> 1), Sprite.MIRROR_X);

                // Any mainMenuItem outside 0 to 6 shows text 0.
                resources.getFont(1).drawCentered(g, GameCanvas.getText(
                        mainMenuItem == 0 ? 232
                                : mainMenuItem == 1 ? 231
                                        : mainMenuItem == 2 ? 234
                                                : mainMenuItem == 3 ? 59
                                                        : mainMenuItem == 4 ? 60
                                                                : mainMenuItem == 5 ? 61
                                                                        : mainMenuItem == 6 ? 233
                                                                                : 0),
                        101, barY + 12);

                drawSoftkeyBar(g);

                if (dialogVisible) {
                    drawDialog(g);
                }
                break;
            }

            case 51:
            case 52:

                g.drawImage(cachedScreen, 0, 0);

                resources.getFont(2).drawCentered(g, GameCanvas.getText(236), screenWidth >> 1, 10);

                if (state == 51) {

                    g.saveClip();
                    g.setClip(0, 22, screenWidth, previewHeight);

                    // The preview's x offset moves one pixel per paint, and direction flips only
                    // after passing the bound. So previewSwing actually runs from -41 to 41.
                    if (boardIndex == 4) {
                        // preview swings back and forth between -40 and 40
                        board.drawPreview(g, false, 83 + previewSwing, 22 + (previewHeight >> 1));
                        if (previewSwingForward == 1) {
                            previewSwing++;
                        } else {
                            previewSwing--;
                        }
                        try {
                            // This pauses the painting thread 50 ms on every paint of this
                            // preview, which sets the pace of the swing.
                            Thread.currentThread().sleep(50);
                        } catch (Exception e) {
                        }
                        if (previewSwing > 40) {
                            previewSwingForward = 0;
                        }
                        if (previewSwing < -40) {
                            previewSwingForward = 1;
                        }
                    } else {
                        board.drawPreview(g, false, ((screenWidth - 13) >> 1) + 10,
                                22 + (previewHeight >> 1) + previewScroll);
                    }
                    g.restoreClip();
                } else {
                    FrameSkin plainFont = resources.getFont(1);
                    drawFramedBox(g, frameSprite, (screenWidth - 170) >> 1, 17, 170, 144, true);
                    g.setOrigin((screenWidth - 170) >> 1, 17);

                    boardInfoSprite.setFrame(10);
                    boardInfoSprite.draw(g, 11, 19);

                    GameCanvas.getTextWith(365 + boardIndex, template);
                    plainFont.drawCentered(g, template, 59, 19);

                    boardInfoSprite.setFrame(1);
                    boardInfoSprite.draw(g, 13, 63);

                    if (BoardTables.diceCount() == 2) {
                        boardInfoSprite.setFrame(2);
                        boardInfoSprite.draw(g, 13 + 13, 63);
                    }

                    int cardSquares = BoardTables.cardSquareCount();
                    boardInfoSprite.setFrame(3);
                    for (int i = 0; i < cardSquares; i++) {
                        boardInfoSprite.draw(g, 13 + i * 13, 105);
                    }

                    int taxSquares = BoardTables.taxSquareCount();
                    boardInfoSprite.setFrame(0);
                    for (int i = 0; i < taxSquares; i++) {
                        boardInfoSprite.draw(g, 13 + i * 13, 105 + 25);
                    }

                    boardInfoSprite.setFrame(6);
                    boardInfoSprite.draw(g, 106, 19);

                    scratchText.setLength(0);
                    writeMoney(BoardTables.startCash(), scratchText);
                    plainFont.drawCentered(g, scratchText, 106 + 37, 19);

                    boardInfoSprite.setFrame(7);
                    boardInfoSprite.draw(g, 104, 54);

                    scratchText.setLength(0);
                    scratchText.append(BoardTables.boardStat(0));
                    plainFont.drawCentered(g, scratchText, 104 + 22 + 17, 54);

                    boardInfoSprite.setFrame(4);
                    boardInfoSprite.draw(g, 104, 81);

                    scratchText.setLength(0);
                    scratchText.append(BoardTables.boardStat(1));
                    plainFont.drawCentered(g, scratchText, (104 + 22) + 17, 81);

                    int movableItems = BoardTables.movableItemCount();
                    boardInfoSprite.setFrame(5);
                    for (int i = 0; i < movableItems; i++) {
                        // The movableItems icons, 9 px apart, are centred on x 104. With
                        // movableItems = 3 they sit at 95, 104 and 113.
                        boardInfoSprite.draw(g, 104 - ((movableItems - 1) * 9 >> 1) + i * 9, 105);
                    }

                    int placeableItems = BoardTables.placeableItemCount();
                    boardInfoSprite.setFrame(8);
                    for (int i = 0; i < placeableItems; i++) {
                        boardInfoSprite.draw(g, (104 + 22 + 17) - (((placeableItems - 1) * 9) >> 1) + i * 9, 105);
                    }

                    if (BoardTables.buildingKindAvailable(BoardTables.KIND_LANDMARK)) {
                        boardInfoSprite.setFrame(9);
                        boardInfoSprite.draw(g, 104, 105 + 25);
                    }

                    g.setOrigin(0, 0);
                }

                commands.paint(g);

                drawSoftkeyBar(g);
                break;

            case 53:
            case 54: {

                FrameSkin selectedFont = resources.getFont(1);
                FrameSkin unselectedFont = resources.getFont(3);
                FrameSkin boldFont = resources.getFont(2);
                g.drawImage(cachedScreen, 0, 0);

                boldFont.drawCentered(g, GameCanvas.getText(247), screenWidth >> 1, 10);

                int rowY = 22;
                int seat = 0;

                // Four rows, 43 px apart from y 22. In setupCursor, 2 * row is the row's left
                // entry, 2 * row + 1 its right entry, and 8 the bottom button.
                for (; seat < 4; rowY += 43, seat++) {
                    // A zero player type shows one centred entry. Other rows show a left label and,
                    // outside state 54, a right choice whose text and frames follow playerColors.
                    if (playerTypes[seat] == 0) {
                        drawHorizontalStrip(g, menuBarSprite, 0, 1, 22, (screenWidth - 150) >> 1, rowY, 150);

                        (setupCursor == (seat << 1) ? selectedFont : unselectedFont).drawCentered(g, GameCanvas.getText(250), 95, rowY + 20);
                    } else {
                        drawHorizontalStrip(g, menuBarSprite, 2 + (playerColors[seat] << 1), 3 + (playerColors[seat] << 1),
                                23 + playerColors[seat], (screenWidth - 150) >> 1, rowY, 150);

                        (setupCursor == seat << 1 ? selectedFont : unselectedFont).drawLeft(g,
                                GameCanvas.getText(playerTypes[seat] == 1
                                        ? 249
                                        : 251),
                                51, rowY + 20);

                        if (state != 54) {
                            (setupCursor == (seat << 1) + 1 ? selectedFont : unselectedFont).drawRight(g,
                                    GameCanvas.getText(110 + playerColors[seat]), 162, rowY + 20);
                        }
                    }
                }

                drawHorizontalStrip(g, menuBarSprite, 14, 15, 29, ((screenWidth - 160) >> 1) - 7,
                        (screenHeight - bottomBarHeight) - 26, 160);

                (setupCursor == 8 ? selectedFont : unselectedFont).drawCentered(g, GameCanvas.getText(252 + difficulty), 100,
                        (screenHeight - bottomBarHeight) - 26);

                frameSprite.setFrame(19);

                // The arrows are centred vertically on the bottom button row.
                int arrowY = (screenHeight - bottomBarHeight) - 26;
                arrowY -= (frameSprite.frame.height >> 1);

                frameSprite.draw(g, 18, arrowY);
                frameSprite.draw(g, 195 - 18, arrowY, Sprite.MIRROR_X);

                if (state == 54) {
                    int playerCount = BoardTables.playerCount();

                    // stateTimer counts down. With n players, elapsed = (n + 1) * 1000 - stateTimer, and each
                    // full 1000 beyond the first finishes one row. With 2 players and stateTimer 1500,
                    // elapsed is 1500, so row 0 shows its result and row 1 rolls with elapsed = 500 left.
                    int elapsed = playerCount * 1000 + 1000 - stateTimer;

                    // finished rows show their results, the next row shows changing faces
                    int step = 0;
                    // Finished rows show their two result faces; the loop stops at the player
                    // count, so step never indexes past startDice.
                    while ((elapsed > 1000) && (step < playerCount)) {
                        for (int die = 0; die < 2; die++) {
                            // startDice holds values from 1 up, shown as frames from 18 up. For
                            // example, 1 maps to frame 18 and 3 to frame 20.
                            diceSprite.setFrame((18 + startDice[step][die]) - 1);
                            diceSprite.draw(g, 160 + die * -30, 54 + step * 43);
                        }
                        elapsed -= 1000;
                        step++;
                    }

                    if (step < playerCount) {
                        for (int die = 0; die < 2; die++) {
                            // rollStep grows with the time spent in the current row. rollStep % 5 then cycles
                            // through frames 24 to 28. The +3 on the first face keeps the two
                            // rolling faces out of step.
                            int rollStep = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(elapsed), 790));
                            if (die == 0) {
                                rollStep += 3;
                            }
                            int rollFrame = rollStep % 5;
                            diceSprite.setFrame(rollFrame + 24);
                            diceSprite.draw(g, 160 + die * -30, 54 + step * 43);
                        }
                    }
                }
                drawSoftkeyBar(g);
                if (dialogVisible) {
                    drawDialog(g);
                }
                break;
            }

            case 55:
            case 56:

                drawBackground(g);
                resources.getFont(2).drawCentered(g, GameCanvas.getText(state == 55 ? 60 : 61), screenWidth >> 1, 17);
                drawFramedBox(g, frameSprite, (screenWidth - 150) >> 1, 45, 150, screenHeight - 45, false);

                helpPanel.draw(g);

                if (state == 55) {
                    resources.getFont(2).drawCentered(g, GameCanvas.getText(297 + helpPage), screenWidth >> 1,
                            (screenHeight - bottomBarHeight) - 10);
                    frameSprite.setFrame(30);
                    frameSprite.draw(g, 2, screenHeight >> 1);
                    frameSprite.draw(g, screenWidth - 2, screenHeight >> 1, Sprite.MIRROR_X);
                }

                drawSoftkeyBar(g);
                break;

            case 57:

                drawBackground(g);

                commands.paint(g);

                if (dialogVisible) {
                    drawDialog(g);
                }

                drawSoftkeyBar(g);

                break;

            case 58:

                // State 58 paints nothing unless moreGames exists and is open.
                if (moreGames != null && moreGames.isOpen()) {

                    Progress.reset(g.surface);
                    moreGames.paint(g);
                }
                break;

            default:
                break;
        }

        if (canShowOverview()) {
            frameSprite.setFrame(31);
            frameSprite.draw(g, 236 - 10, 38);
        }

        if (tipVisible) {
            drawFramedBox(g, frameSprite, (screenWidth - (150 + 22)) >> 1, 58, 172, 180,
                    true);

            g.fillRect(12, 63, 110, 166, 0xffffff);
            g.drawLine(12, 63, 122, 63, 0);
            g.drawLine(12, 239, 122, 239, 0);

            tipSprite.setFrame(2);
            tipSprite.draw(g, 12 - tipSprite.frame.width, 73);
            tipSprite.draw(g, 122, 73, Sprite.FLIP_X);

            tipSprite.setFrame(blinkOn ? 1 : 0);
            tipSprite.draw(g, 123, 95);

            tipPanel.draw(g);
        }

        // State 50 already drew the overlay beneath its menu strip, so it is skipped here to avoid
        // drawing it a second time on top. A paused screen hides the overlay in every state.
        if (state != 50) {
            if (!paused && overlay != null) {
                overlay.draw(g);
            }
        }
    }

	private void drawHud(Graphics g) {
		if (this.tickerVisible) {
			drawFramedBox(g, this.frameSprite,
					(this.screenWidth - 216) >> 1, this.screenHeight - (28 + this.bottomBarHeight),
					216, 28 + this.bottomBarHeight, false);
			this.tickerPanel.draw(g);
		}

		if (this.dialogVisible)
			drawDialog(g);
		int previousPlayer;
		if (this.seatSlideTimer > 0) {
			// While seatSlideTimer is positive a hand transition is running. The seat shrinking
			// back is the previous player, wrapping from player 0 to the last one.
			if ((previousPlayer = BoardTables.currentPlayerIndex() - 1) < 0)
				previousPlayer = BoardTables.playerCount() - 1;
			drawSeats(g, this.seatSlideTimer, BoardTables.currentPlayerIndex(), previousPlayer);
		} else
			drawSeats(g, -1, (this.stateFlags & 0x40000) == 0 ? this.firstPlayer : BoardTables.currentPlayerIndex(), -1);

		if (this.paused && this.overlay != null)
			this.overlay.draw(g);

		this.commands.paint(g);

		if (this.overviewVisible) {
			drawFramedBox(g, this.frameSprite,
					(this.screenWidth - 176) >> 1, 60, 176, 200, true);
			this.board.drawPreview(g, true, this.screenWidth >> 1, 160);
		}
	}

	private void drawSeat(Graphics g, int x, int y, int width, int color, int seat,
			ImageData label, int styleFlags, boolean trackPosition) {
		int defaultSkin;
		FrameSkin font;
		// Bit 0x2 of styleFlags picks the alternate skin with frames 12, 19 and color+12
		// instead of 0, color+6, 18 and color. Bit 0x1 draws the label.
		if ((defaultSkin = (styleFlags & 0x2) == 0 ? 1 : 0) != 0)
			font = this.resources.getFont(1);
		else
			font = this.resources.getFont(0);

		this.seatSprite.setFrame(defaultSkin != 0 ? 0 : 12);
		int tileStep = this.seatSprite.frame.width;

		this.seatSprite.setFrame(defaultSkin != 0 ? (color + 6) : 19);
		this.seatSprite.draw(g, x, y);
		int leftCornerWidth = this.seatSprite.frame.width;

		int rightCornerWidth;
		if (defaultSkin != 0) {
			this.seatSprite.setFrame(18);
			rightCornerWidth = this.seatSprite.frame.width;
			this.seatSprite.draw(g, x + width - rightCornerWidth, y);
		} else {
			this.seatSprite.setFrame(19);
			rightCornerWidth = this.seatSprite.frame.width;
			this.seatSprite.draw(g, x + width - rightCornerWidth, y, Sprite.FLIP_X);
		}

		this.seatClip.set(x + leftCornerWidth, 0, width - leftCornerWidth - rightCornerWidth, this.screenHeight);

		if (this.seatClip.intersects(g.clip)) {
			g.saveClip();
			g.clipTo(this.seatClip);
			this.seatSprite.setFrame(defaultSkin != 0 ? color : color + 12);
			int innerWidth = width - (leftCornerWidth + rightCornerWidth);
			// The middle is tiled past innerWidth by one step and the clip trims the last tile.
			// The step is the width of frame 0 or 12, measured before the frame is changed.
			for (int offset = 0; offset < innerWidth + tileStep; offset += tileStep)
				this.seatSprite.draw(g, x + offset + leftCornerWidth, y);
			g.restoreClip();
		}
		if ((styleFlags & 0x1) != 0)
			font.drawCentered(g, label, x + (width >> 1) + 7, y + 12);
		// seatCenterX keeps the centre x of seats 0..3 only.
		if (trackPosition && seat >= 0 && seat < 4)
			this.seatCenterX[seat] = x + (width >> 1);
	}

	private void drawSeat(Graphics g, int x, int y, int width, int color, int seat,
			ImageData label, int styleFlags) {
		this.drawSeat(g, x, y, width, color, seat, label, styleFlags, false);
	}

	private void computeSeatWidths() {
		this.activeSeatWidth = 96;
		this.seatWidth = 48;
		int rowWidth;
		// Seats are 48 wide, and the active one is 96. If seatWidth*(players-1)+96 reaches
		// screenWidth-3, seatWidth shrinks enough to fit. With 4 players on a 240 screen:
		// 48*3+96 = 240 >= 237, so seatWidth -= 1+3/3, giving 46 and a row width of 234.
		if ((rowWidth = this.seatWidth * (BoardTables.playerCount() - 1) + this.activeSeatWidth) >= this.screenWidth - 3)
			this.seatWidth -= 1 + (rowWidth - this.screenWidth + 3) / (BoardTables.playerCount() - 1);
	}

	/**
	 * This reads activeSeatWidth and seatWidth, so computeSeatWidths must run first. The remaining
	 * width is split into players+1 equal gaps. With 240, 96, 46 and 4 players: (240-96-138)/5 = 1.
	 */
	private void computeSeatGap() {
		this.seatGap = this.screenWidth;
		this.seatGap -= this.activeSeatWidth;
		this.seatGap -= this.seatWidth * (BoardTables.playerCount() - 1);
		this.seatGap /= (BoardTables.playerCount() + 1);
	}

	private void drawSeats(Graphics g, int slideTime, int activeSeat, int shrinkingSeat) {
		int offset = 0, dx = 0;

		if (activeSeat == -1)
			activeSeat = 0;

		this.seatSprite.setFrame(24);
		int tileWidth = this.seatSprite.frame.width;

		for (; dx < this.screenWidth; dx += tileWidth)
			this.seatSprite.draw(g, dx, offset);

		if (slideTime < 0)
			slideTime = 0;
		if (slideTime > 600)
			slideTime = 600;

		// slideTime is clamped to 0..600. The drawn seat widens by extraWidth and the hovered
		// seat narrows by the same amount, so the row width stays constant. With activeSeatWidth
		// 96 and seatWidth 48, slideTime 300 gives 48*300/600 = 24, so the seats are 72 and 72 wide.
		int extraWidth = ((this.activeSeatWidth - this.seatWidth) * (600 - slideTime)) / 600;

		for (int i = 0; i < BoardTables.playerCount(); i++) {
			int color = BoardTables.getPlayer(i).getColor();
			// offset is reused here as the running x offset of earlier seats. It is still 0 while
			// the top strip is tiled above.
			int seatX = this.seatGap * (i + 1) + offset;

			if (i == activeSeat) {
				this.drawSeat(g, seatX, 0, this.seatWidth + extraWidth,
						color, i, null, 0, true);
				// The value label is drawn only once the slide has finished (slideTime 0), over a
				// full activeSeatWidth slot.
				if (slideTime == 0) {
					int money = this.displayedValues[i];
					this.writeMoney(money, this.scratchText);
					this.drawSeat(g, seatX, 0, this.activeSeatWidth, color, i, this.scratchText, 1);
				}
				offset += (this.seatWidth + extraWidth);
			} else if (i == shrinkingSeat) {
				this.drawSeat(g, seatX, 0, this.activeSeatWidth - extraWidth,
						color, i, null, 2, true);

				offset += (this.activeSeatWidth - extraWidth);
			} else {
				this.drawSeat(g, seatX, 0, this.seatWidth,
						color, i, null, 2, true);

				offset += this.seatWidth;
			}
		}
	}

	private void drawSoftkeyBar(Graphics g) {
		FrameSkin font;
		font = this.resources.getFont(1);
		this.frameSprite.setFrame(22);
		int barY = this.screenHeight - this.bottomBarHeight;

		int tileWidth = this.frameSprite.frame.width;
		for (int x = 0; x < this.screenWidth; x += tileWidth)
			this.frameSprite.draw(g, x, barY);

		int fontHeight = font.getHeight();
		// The text is centred vertically in the bottom bar. A 30-pixel bar with 14-pixel text
		// starts 8 below the bar top.
		int y = this.screenHeight - this.bottomBarHeight + ((this.bottomBarHeight - fontHeight) >> 1);

		if (this.leftSoftkey >= 0)
			font.drawText(g, this.leftSoftkeyText, 4, y);
		if (this.rightSoftkey >= 0) {
			int textWidth = font.stringWidth(this.rightSoftkeyText);
			font.drawText(g, this.rightSoftkeyText, this.screenWidth - textWidth - 4, y);
		}
	}

	private void setSoftkeys(int left, int right) {
		// While tipVisible is set, the requested cursor is only stored in tipSavedLeftSoftkey and
		// tipSavedRightSoftkey, and the labels are left alone.
		if (this.tipVisible) {
			this.tipSavedLeftSoftkey = left;
			this.tipSavedRightSoftkey = right;
			return;
		}
		if (this.leftSoftkey != left) {
			// Text is fetched only when the index changes. A negative index hides the label in
			// drawSoftkeyBar.
			if ((this.leftSoftkey = left) >= 0)
				GameCanvas.getTextWith(this.leftSoftkey, this.leftSoftkeyText);
		}
		if (this.rightSoftkey != right) {
			if ((this.rightSoftkey = right) >= 0)
				GameCanvas.getTextWith(this.rightSoftkey, this.rightSoftkeyText);
		}
	}

	public final void drawFramedBox(Graphics g, Sprite boxSpr, int x, int y, int width, int height,
			boolean closed) {
		drawFramedBoxCore(g, boxSpr, 1, 0, 2, 15482, x, y, width, height, closed, true);
	}

	private void drawFramedBoxCore(Graphics g, Sprite boxSpr, int cornerFrame, int edgeFrame,
			int sideFrame, int fillColor, int x, int y, int width, int height,
			boolean closed, boolean fillInside) {
		int oldTranslateX = g.originX, oldTranslateY = g.originY;

		// corners; the bottom ones only when the box is closed
		boxSpr.setFrame(1);
		boxSpr.draw(g, x, y);
		int cornerW = boxSpr.frame.width,
				cornerHeight = boxSpr.frame.height;

		// Bottom corners and the bottom edge are drawn only for a closed box.
		if (closed)
			boxSpr.draw(g, x, y + height - cornerHeight, Sprite.FLIP_Y);
		boxSpr.draw(g, x + width - cornerW, y, Sprite.FLIP_X);
		if (closed)
			boxSpr.draw(g, x + width - cornerW, y + height - cornerHeight, Sprite.FLIP_X | Sprite.FLIP_Y);

		// horizontal sides
		boxSpr.setFrame(0);
		int borderHeight = boxSpr.frame.height;
		int edgeW = boxSpr.frame.width;
		int edgeX = x + cornerW;
		int edgeWidth = width - (cornerW << 1);
		g.setClip(edgeX, 0, edgeWidth, this.screenHeight);
		for (int edgeEnd = edgeWidth + edgeX; edgeX < edgeEnd; edgeX += edgeW) {
			boxSpr.draw(g, edgeX, y);
			if (closed)
				boxSpr.draw(g, edgeX, y + height - cornerHeight, Sprite.FLIP_Y);
		}

		// vertical sides
		boxSpr.setFrame(2);
		int sideH = boxSpr.frame.height;
		int sideW = boxSpr.frame.width;
		// A closed box (closed true) stops its sides at the bottom corner. An open box runs them
		// down to the screen bottom.
		int sideEnd = (closed ? y + height - cornerHeight : this.screenHeight) + oldTranslateY;
		int sideY = y + cornerHeight + oldTranslateY;
		// The vertical sides are drawn with the translation removed, so sideY and sideEnd already
		// include oldTranslateY. The clip below is therefore in screen coordinates. The
		// translation is put back at the end, but the clip is left at full screen.
		g.setOrigin(0, 0);
		g.setClip(0, sideY, this.screenWidth, sideEnd - sideY);
		for (; sideY < sideEnd; sideY += sideH)
			boxSpr.draw(g, x, sideY);
		for (int rightY = y + cornerHeight + oldTranslateY; rightY < sideEnd; rightY += sideH)
			boxSpr.draw(g, x + width - cornerW, rightY, Sprite.FLIP_X);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);

		// inside filling
		if (fillInside)
			g.fillRect(x + sideW, y + borderHeight + oldTranslateY, width - (cornerW << 1),
					(closed ? y + height - cornerHeight : this.screenHeight) - (y + borderHeight), 15482);
		g.setOrigin(oldTranslateX, oldTranslateY);
	}

	/* Draws a horizontal strip: a left cap, a right cap, and the middle frame tiled between them. */
	public final void drawHorizontalStrip(Graphics g, Sprite stripSprite, int leftFrame, int middleFrame,
			int rightFrame, int x, int y, int width) {

		stripSprite.setFrame(leftFrame);
		int leftW = stripSprite.frame.width;

		stripSprite.draw(g, x, y);
		stripSprite.setFrame(rightFrame);
		int rightW = stripSprite.frame.width;

		stripSprite.draw(g, x + width - rightW, y);

		stripSprite.setFrame(middleFrame);
		int middleW = stripSprite.frame.width;

		g.saveClip();
		g.setClip(x + leftW, 0, width - (leftW + rightW), this.screenHeight);
		for (int tileX = x + leftW; tileX < x + width - rightW; tileX += middleW) {
			stripSprite.draw(g, tileX, y);
		}
		g.restoreClip();
	}

	private void drawBackground(Graphics g) {
		drawTiledArea(g, 0, 0, this.screenWidth, this.screenHeight);
	}

	private void drawTiledArea(Graphics g, int x, int y, int w, int h) {
		if (this.backgroundTile != null) {
			g.saveClip();
			g.setClip(x, y, w, h);

			final int tileWidth = this.backgroundTile.getWidth(),
					tileHeight = this.backgroundTile.getHeight(),
					maxX = x + w,
					maxY = y + h;

			for (int dy = y; dy < maxY; dy += tileHeight)
				for (int dx = x; dx < maxX; dx += tileWidth)
					g.drawImage((dy == y) ? this.firstRowTile : this.backgroundTile, dx, dy);
			g.restoreClip();
		} else {
			this.scratchArea.set(x, y, w, h);
			g.fillRect(this.scratchArea, 15482);
		}
	}

	public final void drawCachedScreen(Graphics g) {
		if (this.cachedScreen != null) {
			g.drawImage(this.cachedScreen, 0, 0);
		}
	}

	private void drawTradeTable(Graphics g, boolean drawSelection) {
		// Only the top 420 rows are repainted, and the caller's clip is replaced.
		g.setClip(0, 0, this.screenWidth, 420);
		drawTiledArea(g, 0, 0, this.screenWidth, 420);

		switch (this.state) {
			case 28:
			case 30:
				drawSidePanel(g, BoardTables.currentPlayerIndex(),
						(this.flipSides ? 1 : 0), drawSelection);
				drawSidePanel(g, this.tradePartner,
						(this.flipSides ? 0 : 1), drawSelection);
				break;
			// State 29 always shows the selection markers, whatever drawSelection says.
			case 29:
				drawSidePanel(g, BoardTables.tradePartyIndex(0), (this.flipSides ? 1 : 0), true);
				drawSidePanel(g, BoardTables.tradePartyIndex(1),
						(this.flipSides ? 0 : 1), true);
				break;
			default:
				drawSidePanel(g, BoardTables.tradePartyIndex(0), (this.flipSides ? 1 : 0), drawSelection);
				drawSidePanel(g, BoardTables.tradePartyIndex(1),
						(this.flipSides ? 0 : 1), drawSelection);
		}
	}

	private void drawSidePanel(Graphics g, int playerId, int sideIndex, boolean drawSelection) {
		int columnStep = (sideIndex == 0) ? -18 : 18;
		int startX = (sideIndex == 0) ? 36 : this.screenWidth - 36 - 22;

		System.out.println("xSeparation:" + columnStep);
		System.out.println("xStart:" + startX);
		System.out.println("TRADE_PROPS_START_X :36");
		System.out.println("m_iWinWidth - TRADE_PROPS_START_X - TRADE_PROPS_W:" + (this.screenWidth - 36 - 22));
		int line = 0,
				slot = 0;
		// There are 8 rows: rows 0 and 7 hold 2 slots, the others 3, so slot walks slots
		// 0..21. An empty slot (-1) still advances the slot index but takes no column, and a row
		// with no property takes no line.
		for (int row = 0; row < 8; row++) {
			int slotsInRow = (row == 0 || row == 7) ? 2 : 3,
					column = 0;

			boolean rowUsed = false;
			for (int col = 0; col < slotsInRow; col++) {

				if (BoardTables.propertySquare(slot) == -1) {
					slot++;
					continue;
				}

				boolean owned = false;
				if (BoardTables.getPlayer(playerId).ownsProperty(BoardTables.propertySquare(slot))) {
					owned = true;
					this.tradeSprite.setFrame(row + 21);
				} else
					this.tradeSprite.setFrame(row + 29);

				// Each further column steps 18 outward (leftward on side 0) and 9 up. On line 2,
				// column 1 of the right side: x = screenWidth-58+18 and y = 70+36-9 = 97.
				int propX = startX + (column * columnStep);
				int propY = 70 + (line * 18) - (column * 9);
				System.out.println("TRADE_PROPS_ROW_Y_SEPARATION:18");
				System.out.println("TTRADE_PROPS_Y_SEPARATION:9");
				System.out.println("TRADE_PROPS_START_Y:70");
				System.out.println("x:" + propX);
				System.out.println("y:" + propY);

				this.tradeSprite.draw(g, propX, propY);

				if (drawSelection) {
					if (BoardTables.isPropertySelected(slot)) {
						if (owned) {
							this.tradeSprite.setFrame(5);
							if (sideIndex == 1)
								this.tradeSprite.draw(g, propX + 4, propY, Sprite.FLIP_X);
							else
								this.tradeSprite.draw(g, propX, propY);
						}
					}
				}
				rowUsed = true;
				column++;
				slot++;
			}

			if (rowUsed)
				line++;
		}

		int cardX = (sideIndex == 0) ? 30 : this.screenWidth - 30;
		// Cards form two columns of two. The x values are 30 and 62 on the left, and
		// screenWidth-30 and screenWidth-62 on the right. Within each column y is 230 then 252, so
		// card numbers run down one column before moving to the next.
		for (int card = 0; (sideIndex == 0) ? cardX <= 62
				: cardX >= this.screenWidth - 30 - 32; cardX += (sideIndex == 0) ? 32
						: -32) {

			for (int y = 230; y <= 252; y += 22, card++) {
				boolean owned = false;
				if (BoardTables.getPlayer(playerId).hasCard(card)) {
					owned = true;
					this.tradeSprite.setFrame(card + 41);
				} else
					this.tradeSprite.setFrame(card + 37);

				this.tradeSprite.draw(g, cardX, y);
				System.out.println("TRADE_CARD_Y_1:230");
				System.out.println("TRADE_CARD_Y_SEPARATION:22");
				System.out.println("TRADE_CARD_ARROW_X_R:-13");
				System.out.println("TRADE_CARD_ARROW_X_L:-20");

				if (drawSelection) {

					if (BoardTables.isCardSelected(card)) {
						if (owned) {
							this.tradeSprite.setFrame(5);
							if (sideIndex == 0)
								this.tradeSprite.draw(g, cardX - 20, y - 11);
							else
								this.tradeSprite.draw(g, cardX - 13, y - 11, Sprite.FLIP_X);
						}
					}
				}
			}
		}
	}

	private void drawPropertyMarker(Graphics g, int frame, int[] position, boolean onLeft) {

		// This must reproduce drawSidePanel's layout for slot tradeSelection. Groups 1..8 map to
		// rows 0..7, line counts the non-empty rows up to this one starting from -1, and column
		// skips empty slots earlier in the group.
		int slot = this.tradeSelection;
		int group = BoardTables.groupOfSquare(BoardTables.propertySquare(slot)),
				indexInGroup = BoardTables.indexInGroup(group, slot),
				line = -1;
		for (int i = 1; i <= group; i++) {
			int slotsInRow = (i == 1 || i == 8) ? 2 : 3;

			for (int j = 0; j < slotsInRow; j++) {
				if (BoardTables.propertySquare(BoardTables.groupSlot(i, j)) != -1) {
					line++;
					break;
				}

			}
		}
		int emptySlots = 0;
		for (int i = 0; i < indexInGroup; i++) {

			if (BoardTables.propertySquare(BoardTables.groupSlot(group, i)) == -1)
				emptySlots++;

		}
		int column = indexInGroup - emptySlots;

		int propsXSeparation = 18;
		int x = onLeft ? (36 - (column
				* propsXSeparation)) : (this.screenWidth - 36
						- 22 + (column * propsXSeparation));
		int y = 18 * line
				- (column * 9)
				+ 70;

		position[0] = x;
		position[1] = y;

		this.tradeSprite.setFrame(frame);
		// On the right side the selection frame 5 is drawn 4 to the right with the same extra
		// argument as in drawSidePanel, so both markers coincide.
		if (!onLeft && frame == 5) {
			this.tradeSprite.draw(g, position[0] + 4, position[1], Sprite.FLIP_X);
			return;
		}
		this.tradeSprite.draw(g, position[0], position[1]);
	}

	/* Draws the given icon frame at the card slot chosen by tradeSelection */
	private void drawCardMarker(Graphics g, int frame, boolean onLeft) {

		// tradeSelection 23..26 maps to card 23..26 minus 23 in drawSidePanel's order. 25 and 26
		// are the second column, and 23 and 25 are the top row (y 230).
		int cardX = onLeft ? 30 + ((this.tradeSelection - 23) >= 2 ? 32 : 0) : this.screenWidth - 30
				+ (-((this.tradeSelection - 23) >= 2 ? 32 : 0));
		int cardY = 230 + ((this.tradeSelection == 23 || this.tradeSelection == 25) ? 0
				: 22);

		this.tradeSprite.setFrame(frame);

		if (frame == 5) {
			if (onLeft)
				this.tradeSprite.draw(g, cardX - 20, cardY - 11);
			else
				this.tradeSprite.draw(g, cardX - 13, cardY - 11, Sprite.FLIP_X);
		} else {
			this.tradeSprite.draw(g, cardX, cardY);
		}
	}

	private void drawDeed(Graphics g, int slot) {
		FrameSkin textFont, titleFont;
		textFont = this.resources.getFont(4);
		titleFont = this.resources.getFont(3);

		int square = BoardTables.propertySquare(slot);
		int x,
				y;
		x = (this.screenWidth - 166) >> 1;
		y = (this.screenHeight - 278) >> 1;
		g.setClip(x, y, 166, 278);
		// From here on, coordinates are relative to the 166x278 card centred on screen. The
		// translation and clip are reset to origin and full screen at the end, not restored.
		g.setOrigin(x, y);

		this.scratchArea.set(0, 0, 166, 278);
		g.fillRect(this.scratchArea, 0xFFFFFF);

		this.scratchArea.set(9, 9, 148, 260);
		g.drawRect(this.scratchArea);

		this.scratchArea.set(17, 17, 132, 52);
		// Colour groups are 1-based, hence the -1 into GROUP_COLORS.
		g.fillRect(this.scratchArea, GROUP_COLORS[BoardTables.groupOfSquare(square) - 1]);

		this.scratchArea.set(16, 16, 134, 54);
		g.drawRect(this.scratchArea);

		GameCanvas.getTextWith(210, this.template);
		textFont.drawCentered(g, this.template, 84 - 1, 28 - 1);
		GameCanvas.getTextWith(slot + 88, this.template);
		this.scratchText.setLength(0);
		this.scratchText.append(this.template.toString().toUpperCase());
		titleFont.drawCentered(g, this.scratchText, 84 - 1, 50 - 1);
		GameCanvas.getTextWith(211, this.template);
		this.valueArgs[0].setLength(0);
		this.writeMoney(BoardTables.rent(square, 0), this.valueArgs[0]);
		// format returns the buffer that is kept, so template may refer to a new object after
		// each call.
		this.template = this.template.format(this.valueArgs);
		textFont.drawCentered(g, this.template, 84 - 1, 84 - 1);

		GameCanvas.getTextWith(212, this.template);
		textFont.drawLeft(g, this.template, 21 - 1, 98 - 1);
		GameCanvas.getTextWith(213, this.template);
		textFont.drawRight(g, this.template, 147 - 1, 98 - 1);
		for (int i = 0; i < BoardTables.MAX_UNITS; i++) {
			this.scratchText.setLength(0);
			this.scratchText.append(i + 1);

			textFont.drawCentered(g, this.scratchText, 60 - 1, 112 + (i * 13) - 1);
			this.scratchText.setLength(0);
			// Rent rows show levels 1..8. Level 0 is the headline rent above.
			this.writeMoney(BoardTables.rent(square, i + 1), this.scratchText);
			textFont.drawRight(g, this.scratchText, 133 - 1, 112 + (i * 13) - 1);
		}

		GameCanvas.getTextWith(214, this.template);
		textFont.drawCentered(g, this.template, 84 - 1, 219 - 1);
		GameCanvas.getTextWith(215, this.template);
		textFont.drawLeft(g, this.template, 17 - 1, 232 - 1);
		GameCanvas.getTextWith(216, this.template);
		textFont.drawLeft(g, this.template, 17 - 1, 244 - 1);
		GameCanvas.getTextWith(217, this.template);
		textFont.drawLeft(g, this.template, 17 - 1, 256 - 1);

		this.scratchText.setLength(0);
		this.scratchText.append("=");
		for (int i = 0; i < 3; i++)
			textFont.drawCentered(g, this.scratchText, 72 - 1, 232 + (i * 12) - 1);

		GameCanvas.getTextWith(218, this.template);
		this.valueArgs[0].setLength(0);
		this.writeMoney(BoardTables.cost(square, 0), this.valueArgs[0]);
		this.template = this.template.format(this.valueArgs);
		textFont.drawRight(g, this.template, 155 - 1, 232 - 1);

		GameCanvas.getTextWith(218, this.template);
		this.valueArgs[0].setLength(0);
		this.writeMoney(BoardTables.cost(square, 1), this.valueArgs[0]);
		this.template = this.template.format(this.valueArgs);
		textFont.drawRight(g, this.template, 155 - 1, 244 - 1);

		GameCanvas.getTextWith(219, this.template);
		this.valueArgs[0].setLength(0);
		this.writeMoney(BoardTables.cost(square, 2), this.valueArgs[0]);
		this.template = this.template.format(this.valueArgs);
		textFont.drawRight(g, this.template, 155 - 1, 256 - 1);

		g.setOrigin(0, 0);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	private void drawCachedDeed(Graphics g) {

		int x,
				y;
		x = (this.screenWidth - 166) >> 1;
		y = (this.screenHeight - 278) >> 1;
		g.setOrigin(0, 0);
		g.setClip(x, y, 166, 278);

		// The whole cached image is drawn, but the clip limits the refresh to the dialog
		// rectangle.
		g.drawImage(this.cachedScreen, 0, 0);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setOrigin(0, 0);
	}

    private void drawCard(Graphics g, int card) {
        int slide = 0;
        int top = screenHeight - 153 - 20;
        // Only while stateTimer is positive, the card is shifted by an offset interpolated between
        // -screenHeight and 0 over a span of 600, so it slides in from above.
        if (stateTimer > 0) {
            slide = MathUtil.interpolate(-screenHeight, 0, 600 - stateTimer, 600);
        }
        // The card is 178x153, centred horizontally and sitting 20 px above the bottom edge.
        g.setClip(screenWidth - 178 >> 1, top + slide, 178, 153);
        g.setOrigin(0, slide);
        FrameSkin titleFont = resources.getFont(3);
        FrameSkin textFont = resources.getFont(4);
        g.fillRect(screenWidth - 178 >> 1, top, 178, 153, 16777215);
        // Content is clipped to a 7 px inset: 178 - 14 = 164 wide and 153 - 14 = 139 high.
        scratchArea.set((screenWidth - 178 >> 1) + 7, top + 7, 164, 139);
        g.clipTo(scratchArea);
        cardSprite.setFrame(BoardTables.cardFrame(card));
        int spriteY = top;
        // Every card except 0 and 1 draws its picture 8 px lower.
        if (card != BoardTables.CARD_MOVE && card != BoardTables.CARD_AVOID) {
            spriteY += 8;
        }
        cardSprite.draw(g, screenWidth >> 1, spriteY);
        GameCanvas.getTextWith(1, template);
        titleFont.drawCentered(g, template, screenWidth >> 1, top + 18);
        GameCanvas.getTextWith(BoardTables.cardTitle(card), template);
        // The title is centred on x = 55 but clamped so it never starts left of the card's inner
        // edge plus 2 px.
        int titleX = 55 - (textFont.stringWidth(template) >> 1);
        int minX = (screenWidth - 178 >> 1) + 7 + 2;
        if (titleX < minX) {
            titleX = minX;
        }
        textFont.drawLeft(g, template, titleX, top + 45);
        int textId;
        // Text 17 takes a money argument: 3,000,000 when the current player has the bonus, and
        // 2,000,000 otherwise.
        if ((textId = BoardTables.cardText(card)) == 17) {
            GameCanvas.getTextWith(textId, template);
            if (BoardTables.currentPlayer().hasBonus()) {
                messageArgs[0] = formatMoney(3000000);
            } else {
                messageArgs[0] = formatMoney(2000000);
            }
            message = template.format(messageArgs);
            cardTextPanel.setText(message);
        } else {
            GameCanvas.getTextWith(textId, template);
            cardTextPanel.setText(template);
        }
        // scroll the card text forward, then back to the start
        if (cardScrollTimer > 2000) {
            cardScrollTimer -= 2000;
            if (cardScrollForward) {
                cardScrollSteps++;
            } else {
                cardScrollSteps--;
                if (cardScrollSteps <= 0) {
                    cardScrollSteps = 0;
                    cardScrollForward = true;
                }
            }
        }
        // The scroll position is stored only as a step count. After setText the panel is scrolled
        // that many times on every draw. Once the end is reached, the direction flips and the
        // count runs back down to 0.
        if (cardScrollSteps > 0) {
            for (int step = 0; step < cardScrollSteps; step++) {
                cardTextPanel.scroll();
            }
            if (cardTextPanel.isAtEnd()) {
                cardScrollForward = false;
            }
        }
        cardTextPanel.draw(g);
        g.setOrigin(0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawDialog(Graphics g) {
        if (!dialogVisible) {
            return;
        }
        // The dialog height is the panel height plus an 18 px title band, or plus 10 px without a
        // title. The result is never below 30.
        int height = dialogPanel.getLayout().height;
        int top = 100;
        if (this.dialogTitle != null) {
            dialogPanel.getLayout().y = 118;
            height += 18;
        } else {
            dialogPanel.getLayout().y = 105;
            height += 10;
        }
        if (height < 30) {
            height = 30;
        }
        // When a card accompanies the dialog, the dialog sits directly on top of the card, whose
        // top is screenHeight - 173.
        if (dialogCard != -1) {
            top = screenHeight - 153 - 20 - height;
            drawCard(g, dialogCard);
        }
        drawFramedBox(g, frameSprite, screenWidth - 150 >> 1, top, 150, height, true);
        if (this.dialogTitle != null) {
            // The title band is inset 2 px on each side: 150 - 4 = 146.
            g.fillRect((screenWidth - 150 >> 1) + 2, top + 2, 146, 18, 2960685);
        }
        // The panel and title are laid out as if the dialog top were 100. This translation moves
        // them to the real top.
        g.setOrigin(0, top - 100);
        if (this.dialogTitle != null) {
            FrameSkin font = resources.getFont(2);
            int width = font.stringWidth(dialogTitle);
            font.drawText(g, dialogTitle, screenWidth - width >> 1, 103);
        }
        dialogPanel.draw(g);
        g.setOrigin(0, 0);
    }

    private void showTurnInfo() {
        messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
        switch (BoardTables.currentFieldCode()) {
            case -19:
                {
                    GameCanvas.getTextWith(166, template);
                    break;
                }
            case BoardTables.KIND_HOTEL:
                {
                    GameCanvas.getTextWith(165, template);
                    // "- -16" adds 16, so field code -10 maps to text 127. Code -19 uses a
                    // template without a field name.
                    messageArgs[1] = GameCanvas.getText(BoardTables.currentFieldCode() - -16 + 121);
                    break;
                }
            default:
                {
                    GameCanvas.getTextWith(164, template);
                    messageArgs[1] = GameCanvas.getText(BoardTables.currentFieldCode() - -16 + 121);
                    break;
                }
        }
        message = template.format(messageArgs);
        showDialog(null, message, -1);
    }

    private void showDiceResult() {
        ImageData text;
        // Several dice are shown as "a + b = total". A single die shows just its value. On a
        // double, text 149 is appended for two dice and text 150 otherwise.
        if (BoardTables.diceCount() > 1) {
            ImageData sum = new ImageData("" + BoardTables.diceValue(0));
            int total = 0 + BoardTables.diceValue(0);
            for (int die = 1; die < BoardTables.diceCount(); die++) {
                sum = sum.concat(" + ").concat(BoardTables.diceValue(die));
                total += BoardTables.diceValue(die);
            }
            text = sum.concat(" = ").concat(total);
        } else {
            int value = BoardTables.diceValue(0);
            text = new ImageData("" + value);
        }
        if (BoardTables.isDouble()) {
            if (BoardTables.diceCount() == 2) {
                GameCanvas.getTextWith(149, template);
            } else {
                GameCanvas.getTextWith(150, template);
            }
            text = text.concat(" ").concat(template);
        }
        // The dialog is shown with a delay of 1000 and delayed action 225. Unlike showDialog, it
        // sets no immediate action.
        showTimedDialog(GameCanvas.getText(148), text, 1000, 225);
    }

    /**
     * The announcement is made only for human players, and only when at least two humans are in
     * play. Returns true only when the dialog was shown, in which case the dialog carries the
     * action. If the same player was already announced, no dialog is shown, the action is
     * requested at once unless it is -1, and the method returns false.
     */
    private boolean announcePlayer(int player, int action) {
        if (BoardTables.humanCount() >= 2 && BoardTables.getPlayer(player).isHuman()) {
            if (announcedPlayer == player) {
                if (action != -1) {
                    onCommand(action);
                }
                return false;
            }
            announcedPlayer = player;
            int nameIndex = BoardTables.getPlayer(player).getNameId();
            GameCanvas.getTextWith(220, template);
            messageArgs[0] = GameCanvas.getText(nameIndex + 110);
            message = template.format(messageArgs);
            showDialog(null, message, action);
            return true;
        }
        return false;
    }

    private void showQuestion(ImageData title, ImageData text, int yesCommand, int noCommand) {
        if (title != null) {
            this.dialogTitle = new ImageData();
        }
        this.dialogTitle = title;
        dialogPanel.setText(text);
        dialogVisible = true;
        dialogYesCommand = yesCommand;
        dialogNoCommand = noCommand;
        dialogCommand = -1;
        dialogSavedLeftSoftkey = leftSoftkey;
        dialogSavedRightSoftkey = rightSoftkey;
        setSoftkeys(259, 260);
    }

    private void showDialog(ImageData title, ImageData text, int command) {
        if (title != null) {
            this.dialogTitle = new ImageData();
        }
        this.dialogTitle = title;
        dialogPanel.setText(text);
        dialogVisible = true;
        dialogCommand = command;
        dialogYesCommand = -1;
        dialogNoCommand = -1;
        dialogSavedLeftSoftkey = leftSoftkey;
        dialogSavedRightSoftkey = rightSoftkey;
        setSoftkeys(56, -1);
    }

    private void showTimedDialog(ImageData title, ImageData text, int duration, int command) {
        dialogTimer = duration;
        showDialog(title, text, command);
    }

    private void closeDialog() {
        dialogVisible = false;
        dialogYesCommand = -1;
        dialogNoCommand = -1;
        dialogCommand = -1;
        dialogTimer = 0;
        // dialogCard is reset as well, so the next dialog does not draw the previous card.
        dialogCard = -1;
    }

    private void showTicker(ImageData text) {
        tickerPanel.setText(text);
        tickerVisible = true;
    }

    public final int getSelectedSquare() {
        return selectedSquare;
    }

    private boolean isSelectionValid() {
        if (selectedSquare == -1) {
            return false;
        }
        // Mode 0x100 accepts every field whose kind is non-negative. Among negative kinds it
        // accepts only -16..-14 and -13..-11.
        if ((stateFlags & 0x100) != 0) {
            int kind;
            if ((kind = BoardTables.squareKind(selectedSquare)) < 0 && (kind < -16 || kind > -14) && (kind < -13 || kind > -11)) {
                return false;
            }
            return true;
        }
        int owner;
        int firstCount;
        int secondCount;
        // An unowned field counts as having no buildings of either type.
        if ((owner = BoardTables.ownerOf(selectedSquare)) < 0) {
            firstCount = 0;
            secondCount = 0;
        } else {
            firstCount = BoardTables.unitCount(selectedSquare, 0);
            secondCount = BoardTables.unitCount(selectedSquare, 1);
        }
        // setSelectionMode leaves only one mode bit set, so the order of these checks matters only
        // if a mode value combines bits. 0x200 and 0x400 accept only unowned fields.
        if ((stateFlags & 0x200) != 0) {
            if (owner == -1) {
                return true;
            }
            return false;
        }
        if ((stateFlags & 0x400) != 0) {
            if (owner == -1) {
                return true;
            }
            return false;
        }
        // This mode accepts another player's field that has at least one building of either type.
        if ((stateFlags & 0x800) != 0) {
            if (owner >= 0 && owner != BoardTables.currentPlayerIndex() && (firstCount > 0 || secondCount > 0)) {
                return true;
            }
            return false;
        }
        // This mode accepts the current player's field only while it holds fewer than 8 buildings
        // in total.
        if ((stateFlags & 0x1000) != 0) {
            if (owner == BoardTables.currentPlayerIndex() && firstCount + secondCount < BoardTables.MAX_UNITS) {
                return true;
            }
            return false;
        }
        if ((stateFlags & 0x2000) != 0) {
            if (owner == BoardTables.currentPlayerIndex() && (firstCount > 0 || secondCount > 0)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Command 54 is offered only while the selection is valid. Every mode uses 52 as the other
     * command, except 0x100, which uses 55.
     */
    private void updateSelectionSoftkeys() {
        boolean valid = isSelectionValid();
        if ((stateFlags & 0x200) != 0) {
            setSoftkeys(valid ? 54 : -1, 52);
            return;
        }
        if ((stateFlags & 0x400) != 0) {
            setSoftkeys(valid ? 54 : -1, 52);
            return;
        }
        if ((stateFlags & 0x1000) != 0) {
            setSoftkeys(valid ? 54 : -1, 52);
            return;
        }
        if ((stateFlags & 0x800) != 0) {
            setSoftkeys(valid ? 54 : -1, 52);
            return;
        }
        if ((stateFlags & 0x2000) != 0) {
            setSoftkeys(valid ? 54 : -1, 52);
            return;
        }
        if ((stateFlags & 0x100) != 0) {
            setSoftkeys(valid ? 54 : -1, 55);
        }
    }

    /**
     * Clears all six selection-mode bits before setting the new one. handleEvent passes 512, 1024,
     * 2048, 4096 and 8192, which are 0x200 to 0x2000.
     */
    private void setSelectionMode(int mode) {
        stateFlags &= ~0x100;
        stateFlags &= ~0x200;
        stateFlags &= ~0x400;
        stateFlags &= ~0x1000;
        stateFlags &= ~0x2000;
        stateFlags &= ~0x800;
        stateFlags |= mode;
    }

    public final int getSelectedItem() {
        return selectedItem;
    }

    /**
     * At least one entry of stillBidding must be true, otherwise this loop never ends.
     */
    private void nextBidder() {
        do {
            bidder = (bidder + 1) % BoardTables.playerCount();
        } while (!stillBidding[bidder]);
        clearHold();
        // Non-human players go to state 38. For humans, action 556 is requested directly only when
        // no announcement dialog was shown.
        if (!BoardTables.getPlayer(bidder).isHuman()) {
            changeState(38);
            return;
        }
        if (announcePlayer(bidder, 556)) {
            closeMenu();
            return;
        }
        onCommand(556);
    }

    private boolean checkAuctionEnd() {
        int remaining = 0;
        int lastPlayer = 0;
        for (int player = 0; player < BoardTables.playerCount(); player++) {
            if (stillBidding[player]) {
                remaining++;
                lastPlayer = player;
            }
        }
        // Fewer than two active players with a positive jackpot shows the jackpot text 225. With
        // no active players and no jackpot, text 230 is shown. One player left with a zero jackpot
        // does not end the game.
        if (remaining < 2 && BoardTables.currentBid() > 0) {
            BoardTables.command(3002);
            this.resources.stopSound();
            GameCanvas.getTextWith(225, template);
            messageArgs[0] = GameCanvas.getText(110 + BoardTables.getPlayer(lastPlayer).getNameId());
            messageArgs[1] = GameCanvas.getText(88 + auctionProperty);
            messageArgs[2] = formatMoney(BoardTables.currentBid());
            message = template.format(messageArgs);
            showDialog(null, message, 558);
            closeMenu();
            return true;
        }
        if (remaining == 0) {
            BoardTables.command(3002);
            this.resources.stopSound();
            GameCanvas.getTextWith(230, template);
            messageArgs[0] = GameCanvas.getText(88 + auctionProperty);
            message = template.format(messageArgs);
            showDialog(null, message, 558);
            closeMenu();
            return true;
        }
        return false;
    }

    private void updateHelpPage() {
        helpText = GameCanvas.getText(290 + helpPage);
        helpPanel.setText(helpText);
    }

    public final void handleEvent(int event, int value) {
        switch (event) {
            case 1:
                setTurnPhase(9);
                nextState = 45;
                return;
            case 2:
                board.setJailOverlay(false);
                return;
            case 3:
                stateFlags |= 0x20;
                return;
            case 1001:
                return;
            case 1002:
                {
                    int position = BoardTables.currentPlayer().getPosition();
                    board.markField(position, false);
                    return;
                }
            case 1003:
                {
                    BoardTables.command(7);
                    return;
                }
            case 1005:
            case 1006:
            case 1007:
            case 1010:
            case 1011:
            case 1013:
                return;
            case 1009:
                {
                    int position = BoardTables.currentPlayer().getPosition();
                    board.markField(position, BoardTables.isFieldLocked(position));
                    return;
                }
            case 2008:
                {
                    GameCanvas.getTextWith(169, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = GameCanvas.getText(88 + BoardTables.squareKind(BoardTables.currentPlayer().getPosition()));
                    messageArgs[2] = formatMoney(BoardTables.price(BoardTables.currentPlayer().getPosition()));
                    message = template.format(messageArgs);
                    showDialog(null, message, -1);
                    return;
                }
            case 2013:
                message = GameCanvas.getText(197);
                showDialog(null, message, 807);
                return;
            case 2014:
                message = GameCanvas.getText(198);
                showDialog(null, message, 806);
                return;
            case 2015:
                message = GameCanvas.getText(199);
                showDialog(null, message, 802);
                return;
            case 2016:
            case 2018:
                {
                    GameCanvas.getTextWith(event == 2016 ? 222 : 223, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.getPlayer(bidder).getNameId());
                    messageArgs[1] = formatMoney(BoardTables.currentBid());
                    message = template.format(messageArgs);
                    showDialog(null, message, 557);
                    return;
                }
            case 2017:
                {
                    GameCanvas.getTextWith(224, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.getPlayer(bidder).getNameId());
                    message = template.format(messageArgs);
                    stillBidding[bidder] = false;
                    showDialog(null, message, 557);
                    return;
                }
            case 2019:
                stateFlags |= 0x8000;
                break;
            case 3001:
                {
                    BoardTables.command(16);
                    BoardTables.command(7);
                    // Sound, transfer animation and confetti appear only when toggles[3] is on
                    // and the quiet bit 0x100000 is clear. Confetti is added only for human
                    // players.
                    if (toggles[3] && (stateFlags & 0x100000) == 0) {
                        if ((stateFlags & 0x100000) == 0) {
                            this.resources.playSound(5);
                        }
                        animateMoney(-1, BoardTables.currentPlayerIndex(), BoardTables.lastAmount());
                        if (BoardTables.currentPlayer().isHuman()) {
                            spawnParticles(MathUtil.random(6) + 3, MathUtil.random(20) + 20, MathUtil.random(5) + 5);
                            return;
                        }
                    }
                    break;
                }
            case 3002:
                return;
            case 3003:
                {
                    // The dialog lasts 3000 when toggles[3] is on and bit 0x200000 is clear, and
                    // 4000 otherwise.
                    int duration = toggles[3] && (stateFlags & 0x200000) == 0 ? 3000 : 4000;
                    board.setMovePaused(true);
                    BoardTables.command(17);
                    // In quiet mode the dialog is skipped and action 235 is requested directly.
                    if ((stateFlags & 0x100000) != 0) {
                        try {
                            onCommand(235);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    GameCanvas.getTextWith(187, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = formatMoney(1000000);
                    message = template.format(messageArgs);
                    showTimedDialog(null, message, duration, 235);
                    return;
                }
            case 3004:
                if (toggles[1]) {
                    this.resources.vibrate();
                }
                this.resources.playSound(14);
                return;
            case 4000:
                nextState = 8;
                return;
            case 4001:
                setTurnPhase(6);
                nextState = 40;
                return;
            case 4002:
                setSelectionMode(512);
                selectedSquare = BoardTables.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4003:
                setSelectionMode(1024);
                selectedSquare = BoardTables.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4004:
                setSelectionMode(2048);
                selectedSquare = BoardTables.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4005:
                setSelectionMode(4096);
                selectedSquare = BoardTables.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4006:
                setSelectionMode(8192);
                selectedSquare = BoardTables.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4007:
                {
                    stateFlags |= 0x10;
                    stateFlags |= 0x4000;
                    boolean canPlaceItem = BoardTables.canPlaceItemA();
                    boolean canPlaceLandmark = BoardTables.canPlaceItemB();
                    boolean canMoveItem = BoardTables.canMoveItem();
                    candidateCount = 0;
                    if (canPlaceItem) {
                        // Placing an item counts as a choice only if event 1015 leaves at least
                        // one option. Placing a landmark depends on event 1016 in the same way.
                        BoardTables.command(1015);
                        if (BoardTables.candidateCount() == 0) {
                            canPlaceItem = false;
                        } else {
                            candidateCount++;
                        }
                    }
                    if (canPlaceLandmark) {
                        BoardTables.command(1016);
                        if (BoardTables.candidateCount() == 0) {
                            canPlaceLandmark = false;
                        } else {
                            candidateCount++;
                        }
                    }
                    if (canMoveItem) {
                        candidateCount++;
                    }
                    // If there is at most one choice and that choice is not moving an item, the
                    // action is set directly: 701 for an item, 702 for a landmark. Otherwise state
                    // 16 lets the player choose.
                    if (candidateCount <= 1 && (candidateCount != 1 || !canMoveItem)) {
                        if (canPlaceItem) {
                            pendingCommand = 701;
                        }
                        if (canPlaceLandmark) {
                            pendingCommand = 702;
                        }
                    } else {
                        nextState = 16;
                    }
                    // Hints are shown only while seenTips bit 0x20000 is clear.
                    if ((seenTips & 0x20000) == 0) {
                        if (canPlaceItem) {
                            showTip(19);
                        }
                        if (canPlaceLandmark) {
                            showTip(18);
                        }
                    }
                    if (candidateCount == 0) {
                        showDialog(null, GameCanvas.getText(186), 900);
                        return;
                    }
                    break;
                }
            case 4008:
                setTurnPhase(6);
                pendingCommand = 900;
                return;
            case 4009:
                {
                    setTurnPhase(6);
                    GameCanvas.getTextWith(265, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    // The amount is formatted straight into a fresh 32-char buffer, without the
                    // copy formatMoney makes. messageArgs[1] is reset to an empty ImageData once the
                    // message is built.
                    messageArgs[1] = new ImageData(32);
                    messageArgs[1].setLength(0);
                    formatMoneyTo(value, messageArgs[1]);
                    message = template.format(messageArgs);
                    messageArgs[1] = new ImageData();
                    showDialog(null, message, 900);
                    return;
                }
            case 4010:
                {
                    setTurnPhase(6);
                    GameCanvas.getTextWith(266, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = new ImageData(32);
                    messageArgs[1].setLength(0);
                    formatMoneyTo(value, messageArgs[1]);
                    message = template.format(messageArgs);
                    messageArgs[1] = new ImageData();
                    showDialog(null, message, 900);
                    return;
                }
            case 4011:
                {
                    board.moveTo(BoardTables.currentPlayerIndex(), value);
                    BoardTables.command(4008);
                    setTurnPhase(3);
                    nextState = 43;
                    return;
                }
            case 4101:
                {
                    auctionProperty = BoardTables.squareKind(value);
                    GameCanvas.getTextWith(263, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = GameCanvas.getText(88 + auctionProperty);
                    message = template.format(messageArgs);
                    showDialog(null, message, 901);
                    return;
                }
            case 4102:
                {
                    setTurnPhase(6);
                    GameCanvas.getTextWith(264, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = GameCanvas.getText(88 + BoardTables.squareKind(value));
                    message = template.format(messageArgs);
                    showDialog(null, message, 900);
                    return;
                }
            case 4103:
            case 4105:
                {
                    setTurnPhase(6);
                    GameCanvas.getTextWith(261, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = GameCanvas.getText(88 + BoardTables.squareKind(value));
                    message = template.format(messageArgs);
                    showDialog(null, message, 900);
                    return;
                }
            case 4104:
                {
                    setTurnPhase(6);
                    GameCanvas.getTextWith(262, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = GameCanvas.getText(88 + BoardTables.squareKind(value));
                    message = template.format(messageArgs);
                    showDialog(null, message, 900);
                    return;
                }
            default:
                break;
        }
    }

    public final void onTransfer(int from, int to, int amount, int type) {
        // Type 0 is ignored entirely. A zero amount skips the animation but still gets the dialog
        // and sounds.
        if (type == 0) {
            return;
        }
        if (amount != 0) {
            animateMoney(from, to, amount);
        }
        switch (type) {
            case 2:
                {
                    GameCanvas.getTextWith(153, template);
                    messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getNameId());
                    messageArgs[1] = new ImageData(32);
                    messageArgs[1].setLength(0);
                    formatMoneyTo(amount, messageArgs[1]);
                    messageArgs[2] = GameCanvas.getText(110 + BoardTables.getPlayer(to).getNameId());
                    message = template.format(messageArgs);
                    messageArgs[1] = new ImageData();
                    showDialog(null, message, 226);
                }
                // falls through to the payment sounds
            case 5:
            case 6:
                // Sound 18 plays when the current player pays and sound 17 when the current player
                // receives. Neither plays while bit 0x100000 is set.
                if ((stateFlags & 0x100000) == 0) {
                    if (from == BoardTables.currentPlayerIndex()) {
                        resources.playSound(18);
                        return;
                    }
                    if (to == BoardTables.currentPlayerIndex()) {
                        resources.playSound(17);
                        return;
                    }
                }
                break;
            case 3:
            case 9:
            case 10:
                if ((stateFlags & 0x100000) == 0) {
                    resources.playSound(16);
                }
                break;
            default:
                break;
        }
    }

    // Writes the amount with at most four significant digits and a unit suffix.
    private void formatMoneyTo(int amount, ImageData out) {
        ImageData prefix = GameCanvas.getTextWith(43, moneyParts[0]);
        ImageData separator;
        char separatorChar = (separator = GameCanvas.getTextWith(44, moneyParts[3])).toString().charAt(0);
        int unit = 1000000000;
        int unitIndex = 0;
        out.setLength(0);
        out.append(prefix);
        int negative = 0;
        // Zero is written as the prefix plus "0" only, with no unit suffix.
        if (amount == 0) {
            out.append(amount);
            return;
        }
        if (amount < 0) {
            negative = 1;
            amount = -amount;
        }
        // Picks the largest of 1e9, 1e6, 1e3 or 1 that fits at least once into the amount;
        // unitIndex selects the suffix text (47 + unitIndex). Example: 1234567 stops at 1e6,
        // giving unitIndex 1 and suffix text 48; any amount below 1000 ends at unit 1 and suffix
        // text 50.
        while (unit > 1 && amount / unit <= 0) {
            unit /= 1000;
            unitIndex++;
        }
        ImageData suffix = GameCanvas.getTextWith(unitIndex + 47, moneyParts[1]);
        int divisor = unit * 1000;
        int length = out.length();
        // The minus sign goes after the prefix, and the digits are formatted from the absolute
        // value.
        if (negative != 0) {
            out.append("-");
            length++;
        }
        int digitsBeforeSeparator = 4;
        // Shrinks the divisor to the amount's leading digit and counts how many digits come before
        // the separator. Example: 1234567 starts at 1e9 and ends at 1e6, leaving one digit before
        // the separator.
        while (amount / divisor == 0 && divisor > 0) {
            divisor /= 10;
            digitsBeforeSeparator--;
        }
        int digitsLeft = 4;
        int rest = amount;
        // Emits at most four digits and truncates without rounding. The length cap of 8 counts the
        // prefix and sign as well. Once the divisor reaches 0, the remaining digits are padded
        // with '0'. Example: 1234567 becomes 1, separator, 2, 3, 4.
        do {
            int digit;
            if (divisor != 0) {
                digit = rest / divisor;
                rest %= divisor;
            } else {
                digit = 0;
            }
            out.append(digit);
            divisor /= 10;
            length++;
            digitsBeforeSeparator--;
            digitsLeft--;
            if (digitsBeforeSeparator == 0) {
                out.append(separator);
                length++;
            }
        } while (digitsLeft > 0 && length < 8);
        int end;
        // Trailing zeros are removed, and then a separator left dangling at the end is removed
        // too. For example, 2000000 writes "2", separator, "000", which collapses to "2" plus the
        // suffix, and 500 collapses to "500".
        for (end = out.length(); end > 0 && out.charAt(end - 1) == '0'; end--) {}
        if (out.charAt(end - 1) == separatorChar) {
            end--;
        }
        out.setLength(end);
        out.append(suffix);
    }

    private void writeMoney(int amount, ImageData out) {
        formatMoneyTo(amount, out);
    }

    public final ImageData formatMoney(int amount) {
        formatMoneyTo(amount, moneyBuffer);
        // Callers get a copy because moneyBuffer is reused on every call. Without the copy, two
        // amounts stored in messageArgs would end up sharing and overwriting one buffer.
        return moneyBuffer.copy();
    }

    private void setTurnPhase(int phase) {
        this.turnPhase = phase;
        resources.stopSound();
    }

    public final boolean isGameRunning() {
        if ((stateFlags & 0x80) != 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets bit 0x100000 around finishMove so that the handlers it triggers skip sounds and turn
     * the 3003 dialog into a direct action. This applies only while turnPhase is 2.
     */
    public final void finishMoveQuietly() {
        if (turnPhase == 2) {
            stateFlags |= 0x100000;
            board.finishMove(false);
            stateFlags &= ~0x100000;
        }
    }

    private void resetGame() {
        // Any move in progress is completed quietly before the board is cleared.
        if (turnPhase == 2) {
            stateFlags |= 0x100000;
            board.finishMove(false);
            stateFlags &= ~0x100000;
        }
        if (overlay != null) {
            overlay.close();
        }
        resources.saveAndStopSound();
        stateFlags &= ~0x80;
        board.clear();
        board.reset();
        seatSprite = null;
        groupSprite = null;
        cardSprite = null;
        rankSprite = null;
        MathUtil.reset();
        dialogVisible = false;
        dialogCard = -1;
        tickerVisible = false;
        dialogTimer = 0;
        announcedPlayer = -1;
        boardIndex = 0;
        shuffledBoard = false;
        paused = false;
        // All flags are cleared here, including the selection mode. selectedSquare -1 then makes
        // isSelectionValid return false.
        stateFlags = 0;
        selectedSquare = -1;
        menuBarSprite = MathUtil.loadSprite(1046, 1045);
        boardInfoSprite = MathUtil.loadSprite(1048, 1047);
        logoImage = MathUtil.loadModel(1044, false);
        drawBackground(backBuffer);
        resources.playMusic(0);
        changeState(50);
    }

    private void showCard(int card) {
        this.cardScrollSteps = 0;
        this.cardScrollTimer = 0;
        this.cardScrollForward = true;
        this.dialogCard = card;
    }

    private void showTradeTip() {
        // tradeSelection 22 opens tip 11. Selections 23 through 28 open nothing, and every other
        // selection opens tip 12.
        if(this.tradeSelection == 22) {
            this.showTip(11);
        } else if(this.tradeSelection != 27 && this.tradeSelection != 28 && (this.tradeSelection < 23 || this.tradeSelection > 27)) {
            this.showTip(12);
        }
    }

    private void showTip(int tipId) {
        if(!this.toggles[2]) {
            return;
        }

        // While a tip is up, only the last requested unseen tip is kept in pendingTip.
        if(this.tipVisible) {
            // already showing one: remember this tip as pending
            if((this.seenTips & 1 << tipId) == 0) {
                this.pendingTip = tipId;
            }

        } else if((this.seenTips & 1 << tipId) == 0) {
            this.tipVisible = true;
            this.tip = tipId;
            this.tipPage = tipFirstPage[this.tip];
            this.tipPanel.setText(GameCanvas.getText(305 + this.tipPage));
            this.blinkTimer = 0;
            this.blinkOn = false;
            this.tipSavedLeftSoftkey = this.leftSoftkey;
            this.tipSavedRightSoftkey = this.rightSoftkey;
            // tipVisible is false only for the duration of the setSoftkeys call.
            this.tipVisible = false;
            this.setSoftkeys(56, -1);
            this.tipVisible = true;
        }
    }

    private boolean canShowOverview() {
        // The overview needs no overview, pause, dialog or tip already showing, a human current
        // player, and one of the listed states.
        return !this.overviewVisible && !this.paused && !this.dialogVisible && !this.tipVisible && BoardTables.currentPlayer().isHuman() && (this.state == 11 || this.state == 12 || this.state == 13 || this.state == 14 || this.state == 15 || this.state == 16 || this.state == 17 || this.state == 18 || this.state == 21 || this.state == 23);
    }

    private void resetSettings() {
        for(int index = 0; index < 4; ++index) {
            this.toggles[index] = true;
        }

        this.language = -1;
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
            // Record layout: magic 21074, version 6, four toggles, then language. loadSettings
            // reads the same order.
            output.writeInt(21074);
            output.writeInt(6);

            for(int index = 0; index < 4; ++index) {
                output.writeBoolean(this.toggles[index]);
            }

            output.writeInt(this.language);
            // Counts as saved only when writeFile returns 1.
            if(MathUtil.writeFile("settings.dat", bytes.toByteArray()) == 1) {
                saved = true;
            }
        } catch(Exception e) {
            return saved;
        } finally {
            MathUtil.close(output);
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

                this.language = input.readInt();
                loaded = true;
            }
        } catch(Exception e) {
        } finally {
            MathUtil.close(input);
        }

        // A missing file, a read error, or a wrong magic or version all fall back to defaults and
        // report false.
        if(!loaded || magic != 21074 || version != 6) {
            this.resetSettings();
            loaded = false;
        }

        return loaded;
    }

    private void animateMoney(int from, int to, int amount) {
        int step = 0;
        int pieces = 0;
        int total = amount;
        int kindCount = BoardTables.noteCount();
        int kind;
        // count how many pieces the amount splits into
        for(; amount > 0; amount -= BoardTables.noteValue(kind)) {
            // Greedy split that takes the largest value not above what is left. With values
            // {1,5,10}, 17 becomes 10,5,1,1, four pieces. A remainder smaller than every value
            // stops the split.
            for(kind = kindCount - 1; kind >= 0 && amount < BoardTables.noteValue(kind); --kind) {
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
        int pieceKind;
        for(int left = total; left > 0; left -= BoardTables.noteValue(pieceKind)) {
            for(pieceKind = kindCount - 1; pieceKind >= 0 && left < BoardTables.noteValue(pieceKind); --pieceKind) {
            }

            if(pieceKind < 0) {
                return;
            }

            int startX;
            int startY;
            int midY;
            if(from >= 0) {
                startX = this.seatCenterX[from];
                midY = (startY = this.topBarHeight >> 1) + (this.topBarHeight << 1) + (step << 2);
            } else {
                startX = this.screenWidth >> 1;
                midY = (startY = this.screenHeight - (this.bottomBarHeight >> 1)) - (this.bottomBarHeight << 1) - (step << 2);
            }

            int midX = startX - (spread >> 1) + 10 * (step + 1);
            this.overlay.addTrail(1, startX, startY, midX, midY, 0, 0, 375, 1, pieceKind + 30, 0 + step * delay, 375 - step * delay + (pieces - step) * duration);
            int endX;
            int endY;
            if(to >= 0) {
                endX = this.seatCenterX[to];
                endY = this.topBarHeight >> 1;
            } else {
                endX = this.screenWidth >> 1;
                endY = this.screenHeight - (this.bottomBarHeight >> 1);
            }

            // The second leg waits 750 plus a share that shrinks with step, so later pieces start
            // their final move sooner.
            this.overlay.addTrail(1, midX, midY, endX, endY, 0, 0, duration, 1, pieceKind + 30, 750 + (pieces - step) * duration, 1);
            ++step;
        }

    }

    private void spawnParticles(int fallingCount, int streakCount, int flashCount) {
        int index;
        int x;
        int y;
        for(index = 0; index < fallingCount; ++index) {
            x = MathUtil.random(this.screenWidth);
            // Falling particles start above the top edge, at most half a screen up.
            y = -MathUtil.random(this.screenHeight >> 1);
            this.overlay.addParticle(x, y, x, 0, 0, 0, 6000, 2, 37 + MathUtil.random(6));
        }

        for(index = 0; index < streakCount; ++index) {
            x = MathUtil.random(this.screenWidth);
            y = MathUtil.random(this.screenHeight);
            // Streaks always travel 2*screenHeight vertically. Their sideways drift is
            // MathUtil.random(screenWidth/4) minus screenWidth/8, which centres it on the start column.
            this.overlay.addParticle(x, -y, x + MathUtil.random(this.screenWidth >> 2) - this.screenWidth / 8, (this.screenHeight << 1) - y, 0, 0, 3000, 1, 24 + MathUtil.random(5));
        }

        for(index = 0; index < flashCount; ++index) {
            x = MathUtil.random(this.screenWidth);
            y = MathUtil.random(this.screenHeight);
            this.overlay.addFlash(x, y, x, y, MathUtil.random(1000));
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
    private static final void DrawEffect(javax.microedition.lcdui.Graphics graphics, String text, int x, int y) {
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
        this.tickCounter = 64;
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
                if(frameTime < this.tickCounter) {
                    try {
                        Thread.sleep((long)(this.tickCounter - frameTime));
                    } catch(Exception e) {
                    }

                    // Both branches add the nominal frame time, so a slow frame still counts only
                    // 64 ms.
                    elapsedTime = elapsedTime + (long)this.tickCounter;
                } else {
                    elapsedTime = elapsedTime + (long)this.tickCounter;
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

    public void paint(javax.microedition.lcdui.Graphics graphics) {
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
    /**
     * Clears the key-repeat hold (timer and step) so the next bidder starts with a fresh press.
     */
    private void clearHold() {
        holdTimer = -1;
        holdStep = 0;
    }

    /**
     * Turns any throwable into one that needs no throws clause: runtime exceptions are returned,
     * errors are thrown again, anything else is wrapped.
     */
    private static RuntimeException rethrow(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return new RuntimeException(throwable.toString());
    }

}
