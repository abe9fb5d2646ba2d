package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The rules model of the board game: board tables for the five boards, the players, the turn, buying, rent,
 * cards, jail, building, map items, trade, auction, the computer players and the save format.
 *
 * There is one game at a time, so all state is static. The view (ScreenHost) drives everything through
 * command(code, ...) and reads the state through the static getters; the model reports back through
 * ScreenHost.handleEvent(event, value) and ScreenHost.onTransfer(from, to, amount, type).
 *
 * Slots: 0..squareCount()-1 are the ring squares (slot 0 is the start), squareCount()..slotTotal()-1 are
 * cells off the ring that hold special buildings (-8..-10) and map items (-16..-11). Every slot has a hex
 * cell (column, row); consecutive ring slots are hex neighbours. Hex directions (columns, odd columns half a
 * row higher): 0 (c,r-1), 1 (c,r+1); odd c: 2 (c-1,r-1), 3 (c+1,r-1), 4 (c-1,r), 5 (c+1,r); even c:
 * 2 (c-1,r), 3 (c+1,r), 4 (c-1,r+1), 5 (c+1,r+1).
 */
public final class BoardTables {

    // Keepable cards (also the first four card ids of the deck).
    static final int CARD_MOVE = 0;
    static final int CARD_AVOID = 1;
    static final int CARD_JAIL = 2;
    static final int CARD_BONUS = 3;

    // Square and cell kinds below zero (names are texts 137 + kind).
    static final int KIND_START = -1;
    static final int KIND_JAIL = -2;
    static final int KIND_GO_TO_JAIL = -3;
    static final int KIND_CARD = -4;
    static final int KIND_TAX = -5;
    static final int KIND_EVENT = -6;
    static final int KIND_BRIDGE = -7;
    static final int KIND_KIOSK = -8;
    static final int KIND_LANDMARK = -9;
    static final int KIND_HOTEL = -10;

    // Landing results (lastResult()).
    static final int RES_NOTHING = 1001;
    static final int RES_OWN = 1002;
    static final int RES_MORTGAGED = 1005;
    static final int RES_BUY = 1006;
    static final int RES_PAY = 1007;
    static final int RES_CARD = 1009;
    static final int RES_GO_TO_JAIL = 1011;
    static final int RES_ITEMS = 1012;
    static final int RES_AVOIDED = 1014;

    // Turn phases.
    private static final int PH_START = 0;
    private static final int PH_ROLLED = 1;
    private static final int PH_MOVED = 2;
    private static final int PH_DONE = 3;

    static final int JAIL_FINE = 500000;
    static final int START_BONUS = 1000000;
    static final int STEP = 10000;
    static final int KIOSK_PRICE = 2000000;
    static final int LANDMARK_PRICE = 7000000;
    static final int ITEM_MOVE_COST = 1000000;
    static final int MAX_UNITS = 8;
    private static final int MAX_ITEMS_PER_KIND = 3;
    private static final int MAX_SLOTS = 128;

    // ---------------------------------------------------------------- board tables
    // Ring of each board, one character per square starting at the start square, clockwise from the top-left
    // corner of a RING_W x RING_H rectangle of hex cells: S start, P next property, C card, T tax, J jail,
    // G go to jail, E event square, B bridge cell (always in pairs).
    private static final String[] RINGS = {
        "SPCPPTPPJPBBPEPPCPPGPPCPTPPEPPCPPTPP",
        "SCPCPPTPPBBJPPCPPEPPPGPPCEPTPPEPPCPBBPTP",
        "SPCPPTPJPPEPPCPPGPPBBPPCPPEPPTPP",
        "SPCPTCPBBPTPJPEPPCEPTPGPPCPPEPBBPPCPPTPEPCPC",
        "SCPCPPJPPTPPGPPEPPPCPEPPTPPP",
    };
    private static final int[] RING_W = {11, 12, 10, 13, 9};
    private static final int[] RING_H = {9, 10, 8, 11, 7};
    /** Properties missing from each board (bit per property id). */
    private static final int[] ABSENT = {0, 0, (1 << 4) | (1 << 16), 0, (1 << 1) | (1 << 7) | (1 << 13) | (1 << 19)};
    private static final int[] DICE = {2, 2, 2, 2, 1};
    private static final boolean[] SECOND_KIND = {true, true, true, true, false};
    /** Special buildings offered: bit 0 kind -8, bit 1 kind -9, bit 2 kind -10. */
    private static final int[] BUILD_MASK = {7, 7, 5, 7, 1};
    /** Placeable item kinds offered: bit 0 kind -13, bit 1 kind -12, bit 2 kind -11. */
    private static final int[] PLACE_MASK = {7, 5, 7, 7, 1};
    /** Movable items on the map at the start: kinds -16, -15, -14 in that order. */
    private static final int[] MOVABLE = {3, 3, 2, 3, 1};
    private static final int[] START_CASH = {15000000, 20000000, 12000000, 25000000, 10000000};
    /** Tax of the n-th tax square of a board. */
    private static final int[] TAX = {2000000, 1000000, 1500000, 1000000};

    // Properties: 22 ids in 8 colour groups (1-based) of sizes 2,3,3,3,3,3,3,2.
    private static final int[] GROUP_FIRST = {0, 2, 5, 8, 11, 14, 17, 20, 22};
    private static final int[] GROUP_PRICE = {600000, 1000000, 1400000, 1800000, 2200000, 2600000, 3000000, 3500000};
    /** Price of one unit of kind 0 per group; kind 1 costs twice as much. */
    private static final int[] UNIT_COST = {500000, 500000, 1000000, 1000000, 1500000, 1500000, 2000000, 2000000};
    /** Rent at level 0..8 (units on the square) as a multiple of the basic rent (a tenth of the price). */
    private static final int[] RENT_MULT = {1, 3, 6, 10, 15, 20, 27, 35, 45};
    private static final int[] UNIT_SUPPLY = {32, 12};
    /** Money denominations for the coin animation, ascending (coin frames 30 + index). */
    private static final int[] NOTES = {10000, 50000, 100000, 500000, 1000000, 5000000};

    // Cards: ids 0..3 are the keepable cards, the others act at once. Frame = id, title and text ids below.
    private static final int CARD_COUNT = 17;
    private static final int[] CARD_TITLE = {2, 2, 2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 6, 7, 5};
    private static final int MONEY_CARD = 4;
    private static final int MONEY_CARD_TEXT = 17;
    private static final int CARD_TEXT_BASE = 18;

    // AI tuning by difficulty 0..2.
    private static final int[] AI_RESERVE = {500000, 1500000, 2500000};
    private static final int[] AI_BID_PERCENT = {80, 100, 120};
    private static final int[] AI_TRADE_MARGIN = {0, 200000, 500000};
    private static final int[] AI_OFFER_PERCENT = {130, 150, 170};
    private static final int CARD_WORTH = 500000;

    // ---------------------------------------------------------------- state
    private static ScreenHost view;

    private static int boardIndex;
    private static boolean randomized;
    private static final int[] groupOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    private static int ringLength;
    private static int columns;
    private static int rows;
    private static int jailSlot;
    private static int slotTotal;
    private static final int[] slotKind = new int[MAX_SLOTS];
    private static final int[] slotCol = new int[MAX_SLOTS];
    private static final int[] slotRow = new int[MAX_SLOTS];
    private static final int[] propSlot = new int[22];

    private static boolean running;
    private static final KeyState[] players = new KeyState[4];
    private static int playerCount;
    private static int current;
    private static int difficulty;
    /** True between the start of the game and the first command(4), which must not pass the turn. */
    private static boolean firstTurn;
    private static int phase;
    private static int turnCount;

    private static final int[] owner = new int[22];
    private static final int[][] units = new int[2][22];
    private static final boolean[] mortgaged = new boolean[22];
    /** Special building on the property: 0 or -8/-9/-10 (at most one). */
    private static final int[] special = new int[22];
    private static final int[] supply = new int[2];

    private static final int[] dice = new int[2];
    private static int doubles;
    private static boolean extraRoll;
    private static boolean jailPending;
    private static int moveAdjust;

    private static int lastResult;
    private static int amountDue;
    private static int creditor;
    private static int lastAmount;
    /** Taxes, fines and card payments collected for the event squares. */
    private static int pot;
    private static boolean purchaseDecided;

    private static int card = -1;
    private static final int[] deck = new int[CARD_COUNT];
    private static int deckPos;
    /** A card move set up by command(4000) and landed by command(4008). */
    private static int cardTarget = -1;

    // Arrival events: armed by a move, raised when the walking token enters the slot (onTokenEnter).
    private static boolean startPending;
    private static boolean startDue;
    private static boolean jackpotPending;
    private static boolean jackpotDue;

    /** Map-item option of this turn: 0 none, 1 from an event square, 2 forced by a card. */
    private static int itemOption;
    private static int movingSlot = -1;
    private static int[] candCols = new int[0];
    private static int[] candRows = new int[0];
    private static int[] candCosts = new int[0];
    private static int candCount;
    private static int effectCol;
    private static int effectRow;

    private static final int[][] pending = new int[2][22];

    private static int bankrupt = -1;
    private static final int[] ranking = new int[4];

    // Trade (not saved: no save happens while a trade is open).
    private static final int[] tradeSide = {-1, -1};
    private static final boolean[] tradeProps = new boolean[22];
    private static final boolean[] receivedProps = new boolean[22];
    private static int tradeCards;
    private static int receivedCards;
    private static int tradeMoney;
    private static int receivedMoney;
    private static int counterOffers;

    // Auction (not saved).
    private static int auctionSquare = -1;
    private static int bid;
    private static int highBidder = -1;

    // Computer players.
    private static int aiSteps;
    private static int aiBuilds;
    private static boolean aiTradeTried;
    private static final int[] aiTradeTurn = new int[4];

    static {
        for (int i = 0; i < 4; i++) {
            players[i] = new KeyState(i);
        }
        loadBoard(0, false);
    }

    /** The model keeps all its tables in code, so the host is not needed after construction. */
    public BoardTables(GameCanvas host) {
    }

    // ================================================================= lifecycle and persistence

    public static void attachView(ScreenHost v) {
        view = v;
    }

    public static boolean isGameRunning() {
        return running;
    }

    /** Drops the running game; the view then goes to the setup screens. */
    public static void newGame() {
        running = false;
        bankrupt = -1;
        closeTrade();
        auctionSquare = -1;
    }

    /** After the saved game (read at start-up by load) is continued: drop transient data. */
    public static void resumeSaved() {
        closeTrade();
        auctionSquare = -1;
        highBidder = -1;
        bid = 0;
        clearPending();
        candCount = 0;
        movingSlot = -1;
        aiSteps = 0;
    }

    /** Builds board 0..4; randomized shuffles the order of the colour groups around the ring. */
    public static void loadBoard(int board, boolean shuffle) {
        boardIndex = board < 0 || board >= RINGS.length ? 0 : board;
        randomized = shuffle;
        for (int g = 0; g < 8; g++) {
            groupOrder[g] = g;
        }
        if (shuffle) {
            // Each group, from the last down, is swapped with one at or before it.
            for (int g = 7; g > 0; g--) {
                int k = MathUtil.random(g + 1);
                int t = groupOrder[g];
                groupOrder[g] = groupOrder[k];
                groupOrder[k] = t;
            }
        }
        buildRing();
        placeStartItems();
        clearOwnership();
    }

    public static void rerollBoard(boolean shuffle) {
        loadBoard(boardIndex, shuffle);
    }

    public static void initPlayers(int count) {
        // The count is clamped to 2..4, and all four player records are replaced.
        playerCount = count < 2 ? 2 : count > 4 ? 4 : count;
        for (int i = 0; i < 4; i++) {
            players[i] = new KeyState(i);
        }
        current = 0;
    }

    public static void setCurrentPlayerIndex(int p) {
        if (p >= 0 && p < playerCount) {
            current = p;
        }
    }

    /** The rules have no timers; the view's calls are accepted and ignored. */
    public static void tick(int ms) {
    }

    /**
     * Trade, auction, pending units, item candidates and the AI step count are not written.
     * resumeSaved resets them when a game is loaded.
     */
    public static void save(DataOutputStream out) throws IOException {
        out.writeBoolean(running);
        out.writeInt(boardIndex);
        out.writeBoolean(randomized);
        for (int g = 0; g < 8; g++) {
            out.writeInt(groupOrder[g]);
        }
        // Only slots past the ring are stored; load rebuilds the ring itself.
        out.writeInt(slotTotal - ringLength);
        for (int s = ringLength; s < slotTotal; s++) {
            out.writeInt(slotKind[s]);
            out.writeInt(slotCol[s]);
            out.writeInt(slotRow[s]);
        }
        out.writeInt(playerCount);
        // Only the first playerCount player records are written, and load reads back the same
        // number.
        for (int i = 0; i < playerCount; i++) {
            players[i].write(out);
        }
        out.writeInt(current);
        out.writeInt(difficulty);
        out.writeBoolean(firstTurn);
        out.writeInt(phase);
        out.writeInt(turnCount);
        for (int p = 0; p < 22; p++) {
            out.writeInt(owner[p]);
            out.writeInt(units[0][p]);
            out.writeInt(units[1][p]);
            out.writeBoolean(mortgaged[p]);
            out.writeInt(special[p]);
        }
        out.writeInt(supply[0]);
        out.writeInt(supply[1]);
        out.writeInt(dice[0]);
        out.writeInt(dice[1]);
        out.writeInt(doubles);
        out.writeBoolean(extraRoll);
        out.writeBoolean(jailPending);
        out.writeInt(moveAdjust);
        out.writeInt(lastResult);
        out.writeInt(amountDue);
        out.writeInt(creditor);
        out.writeInt(lastAmount);
        out.writeInt(pot);
        out.writeBoolean(purchaseDecided);
        out.writeInt(card);
        for (int i = 0; i < CARD_COUNT; i++) {
            out.writeInt(deck[i]);
        }
        out.writeInt(deckPos);
        out.writeInt(cardTarget);
        out.writeBoolean(startPending);
        out.writeBoolean(startDue);
        out.writeBoolean(jackpotPending);
        out.writeBoolean(jackpotDue);
        out.writeInt(itemOption);
        out.writeInt(effectCol);
        out.writeInt(effectRow);
        out.writeInt(bankrupt);
        for (int i = 0; i < 4; i++) {
            out.writeInt(ranking[i]);
            out.writeInt(aiTradeTurn[i]);
        }
    }

    /**
     * Fields are read in exactly the order save writes them, so a change to one must be mirrored
     * in the other. On a bad value or a short stream the model falls back to board 0 with no
     * players and rethrows.
     */
    public static void load(DataInputStream in) throws IOException {
        try {
            running = in.readBoolean();
            boardIndex = in.readInt();
            if (boardIndex < 0 || boardIndex >= RINGS.length) {
                throw new IOException("board");
            }
            randomized = in.readBoolean();
            for (int g = 0; g < 8; g++) {
                groupOrder[g] = in.readInt();
            }
            // The ring is rebuilt from boardIndex and groupOrder. Only the off-ring slots are
            // stored, so buildRing must run before they are appended.
            buildRing();
            int extra = in.readInt();
            // The stored slot count is checked before any slot is added, so a count that would run
            // past MAX_SLOTS is rejected.
            if (extra < 0 || ringLength + extra > MAX_SLOTS) {
                throw new IOException("slots");
            }
            for (int i = 0; i < extra; i++) {
                int kind = in.readInt();
                int c = in.readInt();
                addSlot(kind, c, in.readInt());
            }
            playerCount = in.readInt();
            if (playerCount < 0 || playerCount > 4) {
                throw new IOException("players");
            }
            for (int i = 0; i < playerCount; i++) {
                players[i].read(in);
            }
            current = in.readInt();
            difficulty = in.readInt();
            firstTurn = in.readBoolean();
            phase = in.readInt();
            turnCount = in.readInt();
            for (int p = 0; p < 22; p++) {
                owner[p] = in.readInt();
                units[0][p] = in.readInt();
                units[1][p] = in.readInt();
                mortgaged[p] = in.readBoolean();
                special[p] = in.readInt();
            }
            supply[0] = in.readInt();
            supply[1] = in.readInt();
            dice[0] = in.readInt();
            dice[1] = in.readInt();
            doubles = in.readInt();
            extraRoll = in.readBoolean();
            jailPending = in.readBoolean();
            moveAdjust = in.readInt();
            lastResult = in.readInt();
            amountDue = in.readInt();
            creditor = in.readInt();
            lastAmount = in.readInt();
            pot = in.readInt();
            purchaseDecided = in.readBoolean();
            card = in.readInt();
            for (int i = 0; i < CARD_COUNT; i++) {
                deck[i] = in.readInt();
            }
            deckPos = in.readInt();
            cardTarget = in.readInt();
            startPending = in.readBoolean();
            startDue = in.readBoolean();
            jackpotPending = in.readBoolean();
            jackpotDue = in.readBoolean();
            itemOption = in.readInt();
            effectCol = in.readInt();
            effectRow = in.readInt();
            bankrupt = in.readInt();
            for (int i = 0; i < 4; i++) {
                ranking[i] = in.readInt();
                aiTradeTurn[i] = in.readInt();
            }
            // This is checked once the whole record is read. With no players, only index 0 is
            // accepted.
            if (current < 0 || current >= (playerCount > 0 ? playerCount : 1)) {
                throw new IOException("current");
            }
            // Transient state is dropped only after every field is in place.
            resumeSaved();
        } catch (IOException e) {
            running = false;
            playerCount = 0;
            current = 0;
            loadBoard(0, false);
            throw e;
        }
    }

    // ================================================================= commands

    public static int command(int code) {
        return command(code, 0, 0, 0);
    }

    public static int command(int code, int a) {
        return command(code, a, 0, 0);
    }

    public static int command(int code, int a, int b) {
        return command(code, a, b, 0);
    }

    /** One entry point for every command code the view sends (see model-api.txt / model.md 3.1). */
    public static int command(int code, int a, int b, int c) {
        // Codes 7, 16 and 17 arrive while the token is still walking or while an arrival dialog is
        // open. Settling first would pay the start bonus or the pot before the token gets there.
        if (code != 7 && code != 16 && code != 17) {
            settleArrival();
        }
        switch (code) {
            case 2:
                startGame();
                return 0;
            case 4:
                endTurn();
                return 0;
            case 5:
                roll();
                return 0;
            case 6:
                move();
                return 0;
            case 7:
                // The walk goes on after an arrival event; nothing is left for the model to do.
                return 0;
            case 8:
                sendToJail();
                return 0;
            case 9:
                payFine(a == 1);
                return 0;
            case 10:
                useJailCard();
                return 0;
            case 11:
                payDue();
                return 0;
            case 12:
                return buy() ? 1 : 0;
            case 13:
                purchaseDecided = true;
                return 0;
            case 14:
                return aiStep();
            case 15:
                raiseMoney(current);
                return 0;
            case 16:
                collectJackpot();
                return 0;
            case 17:
                collectStartBonus();
                return 0;
            case 18:
                difficulty = a < 0 ? 0 : a > 2 ? 2 : a;
                return 0;
            case 1000:
            case 1001:
                clearPending();
                return 0;
            case 1002:
                commitPending();
                return 0;
            case 1003:
                mortgage(a);
                return 0;
            case 1004:
                return redeem(a) ? 1 : 0;
            case 1005:
            case 1006:
                // code - 1005 is the unit kind: 1005 means kind 0 and 1006 kind 1.
                if (canAddUnit(a, code - 1005)) {
                    pending[code - 1005][propOf(a)]++;
                }
                return 0;
            case 1007:
            case 1008:
                if (pendingUnits(a, code - 1007) > 0) {
                    pending[code - 1007][propOf(a)]--;
                }
                return 0;
            case 1009:
                placeBuilding(c, KIND_LANDMARK, a, b);
                return 0;
            case 1010:
                placeBuilding(c, KIND_HOTEL, a, b);
                return 0;
            case 1011:
                placeBuilding(c, KIND_KIOSK, a, b);
                return 0;
            case 1012:
            case 1013:
                placeItem(a, b, c, code == 1012);
                return 0;
            case 1015:
            case 1016:
                findItemCells(code == 1015);
                return 0;
            case 1100:
                // Only an off-ring slot that holds a movable item (-16..-14) can be picked;
                // anything else clears the choice.
                movingSlot = a >= ringLength && a < slotTotal && isMovable(slotKind[a]) ? a : -1;
                return 0;
            case 1101:
                moveItem(a, b);
                return 0;
            case 2000:
                openTrade(a, b);
                return 0;
            case 2001:
                closeTrade();
                return 0;
            case 2002:
                executeTrade();
                return 0;
            case 2005:
                // Only properties owned by one of the two sides can be selected; the >= 0 test
                // keeps unowned ones out while the sides are -1.
                if (a >= 0 && a < 22 && (owner[a] == tradeSide[0] || owner[a] == tradeSide[1]) && owner[a] >= 0) {
                    tradeProps[a] = b != 0;
                }
                return 0;
            case 2006:
                // The same rule applies to cards: one of the two sides must hold the card.
                if (a >= 0 && a < 4 && (holderOf(a) == tradeSide[0] || holderOf(a) == tradeSide[1]) && holderOf(a) >= 0) {
                    tradeCards = b != 0 ? tradeCards | (1 << a) : tradeCards & ~(1 << a);
                }
                return 0;
            case 2007:
                setTradeMoney(a);
                return 0;
            case 2008:
                aiAnswerTrade(a);
                return 0;
            case 2101:
                for (int p = 0; p < 22; p++) {
                    // Keeps a copy of the offer; command 2102 restores it.
                    receivedProps[p] = tradeProps[p];
                }
                receivedCards = tradeCards;
                receivedMoney = tradeMoney;
                return 0;
            case 2102:
                for (int p = 0; p < 22; p++) {
                    tradeProps[p] = receivedProps[p];
                }
                tradeCards = receivedCards;
                tradeMoney = receivedMoney;
                return 0;
            case 3000:
                auctionSquare = propOf(a) >= 0 ? a : -1;
                bid = 0;
                highBidder = -1;
                return 0;
            case 3002:
                resolveAuction();
                return 0;
            case 3003:
                // A bid must exceed the current one and be covered by the bidder's cash.
                if (b > bid && a >= 0 && a < playerCount && b <= players[a].cash) {
                    bid = b;
                    highBidder = a;
                }
                return 0;
            case 3004:
                aiBid(a);
                return 0;
            case 4000:
                applyCard();
                return 0;
            case 4002:
            case 4003:
                loseUnit(a, code - 4002);
                return 0;
            case 4005:
            case 4006:
                freeUnit(a, code - 4005);
                return 0;
            case 4007:
                acquireHalfPrice(a);
                return 0;
            case 4008:
                finishCardMove();
                return 0;
            case 4009:
                if (players[current].hasCard(CARD_MOVE)) {
                    // A negative a takes one step off and anything else adds one; the card is used
                    // up.
                    moveAdjust = a < 0 ? -1 : 1;
                    players[current].cards &= ~(1 << CARD_MOVE);
                }
                return 0;
            case 4010:
                if (players[current].hasCard(CARD_AVOID)) {
                    players[current].cards &= ~(1 << CARD_AVOID);
                    amountDue = 0;
                }
                return 0;
            default:
                return 0;
        }
    }

    // ================================================================= board view hooks

    /**
     * The board calls this each time a walking token enters a slot. Passing or reaching the start raises
     * event 3003 (the view answers with command 17, which pays the bonus); arriving on an event square with
     * money in the pot raises event 3001 (the view answers with command 16, which pays it out).
     */
    public static void onTokenEnter(int player, int slot) {
        if (!running || player != current) {
            return;
        }
        // The event fires only on the first entry into slot 0 per move. startDue then holds the
        // bonus until command 17 or settleArrival pays it.
        if (startPending && slot == 0) {
            startPending = false;
            startDue = true;
            if (view != null) {
                view.handleEvent(3003, player);
            } else {
                collectStartBonus();
            }
        }
        // The pot pays out only when the token enters the square it is walking to, not any square
        // it passes.
        if (jackpotPending && slot == players[current].target) {
            jackpotPending = false;
            jackpotDue = true;
            if (view != null) {
                view.handleEvent(3001, player);
            } else {
                collectJackpot();
            }
        }
    }

    public static int slotTotal() {
        return slotTotal;
    }

    public static int slotAtCell(int col, int row) {
        for (int s = 0; s < slotTotal; s++) {
            if (slotCol[s] == col && slotRow[s] == row) {
                return s;
            }
        }
        return -1;
    }

    public static int mapColumns() {
        return columns;
    }

    public static int mapRows() {
        return rows;
    }

    // ================================================================= players

    public static int playerCount() {
        return playerCount;
    }

    public static int currentPlayerIndex() {
        return current;
    }

    public static KeyState currentPlayer() {
        return players[current];
    }

    public static KeyState getPlayer(int i) {
        return i >= 0 && i < playerCount ? players[i] : null;
    }

    /** Who moves after command(4): the same player after doubles, otherwise the next one. */
    public static int nextPlayerIndex() {
        // The same player goes again on the first call, when there are no players, or after
        // doubles that did not lead to jail.
        if (firstTurn || playerCount == 0 || extraRoll && !players[current].jailed && !jailPending) {
            return current;
        }
        return (current + 1) % playerCount;
    }

    public static KeyState nextPlayer() {
        return players[nextPlayerIndex()];
    }

    public static int humanCount() {
        int n = 0;
        for (int i = 0; i < playerCount; i++) {
            if (players[i].human) {
                n++;
            }
        }
        return n;
    }

    /** Final ranking: rank 0 is the richest, the last rank is the bankrupt player. */
    public static int rankedPlayerIndex(int rank) {
        return rank >= 0 && rank < playerCount ? ranking[rank] : 0;
    }

    public static KeyState winner() {
        return players[ranking[0]];
    }

    // ================================================================= board, squares, properties

    public static int squareCount() {
        return ringLength;
    }

    public static int squareKind(int slot) {
        return slot >= 0 && slot < slotTotal ? slotKind[slot] : KIND_START;
    }

    public static int cellColumn(int slot) {
        return slot >= 0 && slot < slotTotal ? slotCol[slot] : -1;
    }

    public static int cellRow(int slot) {
        return slot >= 0 && slot < slotTotal ? slotRow[slot] : -1;
    }

    public static int propertySquare(int propId) {
        return propId >= 0 && propId < 22 ? propSlot[propId] : -1;
    }

    public static int groupOfSquare(int slot) {
        int p = propOf(slot);
        return p < 0 ? 1 : groupOfProperty(p);
    }

    public static int groupOfProperty(int propId) {
        for (int g = 1; g <= 8; g++) {
            // Groups are 1-based. Id 4 is below GROUP_FIRST[2] = 5, so it is in group 2; ids of 22
            // and above fall into group 8.
            if (propId < GROUP_FIRST[g]) {
                return g;
            }
        }
        return 8;
    }

    public static int groupSize(int g) {
        return g < 1 || g > 8 ? 0 : GROUP_FIRST[g] - GROUP_FIRST[g - 1];
    }

    public static int groupSlot(int g, int i) {
        return i >= 0 && i < groupSize(g) ? GROUP_FIRST[g - 1] + i : -1;
    }

    /** Like groupSlot, but -1 also when this board does not contain the property. */
    public static int groupMember(int g, int i) {
        int p = groupSlot(g, i);
        return p >= 0 && propSlot[p] >= 0 ? p : -1;
    }

    public static int indexInGroup(int g, int propId) {
        int i = propId - (g >= 1 && g <= 8 ? GROUP_FIRST[g - 1] : 0);
        return i < 0 ? 0 : i;
    }

    /** Owner of a property square: player index, -1 if unowned, -2 if the slot is not a property. */
    public static int ownerOf(int slot) {
        int p = propOf(slot);
        return p < 0 ? -2 : owner[p];
    }

    public static int price(int slot) {
        int p = propOf(slot);
        return p < 0 ? 0 : priceOf(p);
    }

    public static int mortgageValue(int slot) {
        // Half the price, rounded down to STEP.
        return price(slot) / 2 / STEP * STEP;
    }

    public static boolean isMortgaged(int slot) {
        int p = propOf(slot);
        return p >= 0 && mortgaged[p];
    }

    /** Rent at a level (units on the square, 0..8) without group or building bonuses. */
    public static int rent(int slot, int level) {
        int p = propOf(slot);
        if (p < 0) {
            return 0;
        }
        level = level < 0 ? 0 : level > MAX_UNITS ? MAX_UNITS : level;
        // Basic rent is a tenth of the price, rounded down to STEP. A price of 1,200,000 gives
        // 120,000, and level 3 multiplies it by 10 to 1,200,000.
        return priceOf(p) / 10 / STEP * STEP * RENT_MULT[level];
    }

    /** k 0/1: price of a unit of that kind; k 2: price of the -10 building. */
    public static int cost(int slot, int k) {
        int p = propOf(slot);
        if (p < 0) {
            return 0;
        }
        return k == 2 ? priceOf(p) : unitCost(p, k);
    }

    public static int currentRent(int slot) {
        int p = propOf(slot);
        return p < 0 || owner[p] < 0 ? 0 : rentWith(p, units[0][p] + units[1][p]);
    }

    public static int unitCount(int slot, int kind) {
        int p = propOf(slot);
        return p < 0 || kind < 0 || kind > 1 ? 0 : units[kind][p];
    }

    public static boolean hasBuilding(int slot, int kind) {
        int p = propOf(slot);
        return p >= 0 && special[p] == kind;
    }

    /** Square reached from a square by a number of steps; bridge pairs are not counted. */
    public static int moveTarget(int from, int steps) {
        int pos = from;
        for (int i = 0; i < steps; i++) {
            pos = nextSquare(pos);
        }
        return pos;
    }

    /** Mortgaged property squares are locked. */
    public static boolean isFieldLocked(int slot) {
        return isMortgaged(slot);
    }

    /** Kind of the current player's special square (the view names it with text 137 + kind); -19 while jailed or on a property. */
    public static int currentFieldCode() {
        KeyState p = players[current];
        int kind = squareKind(p.position);
        return p.jailed || kind >= 0 ? -19 : kind;
    }

    // ================================================================= building units

    public static int pendingUnits(int slot, int kind) {
        int p = propOf(slot);
        return p < 0 || kind < 0 || kind > 1 ? 0 : pending[kind][p];
    }

    /** One more unit of the kind can be bought on the square in the current edit session. */
    public static boolean canAddUnit(int slot, int kind) {
        int p = propOf(slot);
        if (p < 0 || kind < 0 || kind > 1 || owner[p] != current || mortgaged[p]) {
            return false;
        }
        // Units need the full group with no member mortgaged; kind 1 is allowed only on boards
        // that enable it.
        if (kind == 1 && !secondKindEnabled() || !ownsGroup(current, groupOfProperty(p), true)) {
            return false;
        }
        // At most MAX_UNITS units per square, counting both kinds and the current edit session.
        if (units[0][p] + units[1][p] + pending[0][p] + pending[1][p] >= MAX_UNITS) {
            return false;
        }
        // The bank supply counts net of units already pending in the session.
        if (supply[kind] - pendingTotal(kind) <= 0) {
            return false;
        }
        return players[current].cash >= pendingCost() + unitCost(p, kind);
    }

    public static int pendingCost() {
        int sum = 0;
        for (int p = 0; p < 22; p++) {
            sum += pending[0][p] * unitCost(p, 0) + pending[1][p] * unitCost(p, 1);
        }
        return sum;
    }

    public static boolean secondKindEnabled() {
        return SECOND_KIND[boardIndex];
    }

    /** Units of the kind left in the bank. */
    public static int unitBadge(int kind) {
        return kind < 0 || kind > 1 ? 0 : supply[kind] - pendingTotal(kind);
    }

    /** Rent of the square with the units of the edit session added. */
    public static int projectedRent(int slot) {
        int p = propOf(slot);
        if (p < 0) {
            return 0;
        }
        int level = units[0][p] + units[1][p] + pending[0][p] + pending[1][p];
        return rentWith(p, level > MAX_UNITS ? MAX_UNITS : level);
    }

    public static int panelTotal() {
        return pendingCost();
    }

    // ================================================================= special buildings

    public static boolean canPlaceBuilding(int slot, int kind) {
        int p = propOf(slot);
        if (p < 0 || owner[p] != current || mortgaged[p] || special[p] != 0 || !buildingKindAvailable(kind)) {
            return false;
        }
        // There can be only one -9 building in the game.
        if (kind == KIND_LANDMARK && buildingHolder(KIND_LANDMARK) >= 0) {
            return false;
        }
        // A -10 building needs the whole group; mortgaged members are allowed.
        if (kind == KIND_HOTEL && !ownsGroup(current, groupOfProperty(p), false)) {
            return false;
        }
        // The building needs a free cell next to the square for its own slot.
        return freeNeighbour(slot, 0) >= 0 && players[current].cash >= buildingPrice(p, kind);
    }

    public static boolean buildingKindAvailable(int kind) {
        // -8 maps to bit 0, -9 to bit 1 and -10 to bit 2 of BUILD_MASK.
        return kind >= KIND_HOTEL && kind <= KIND_KIOSK && (BUILD_MASK[boardIndex] & (1 << (KIND_KIOSK - kind))) != 0;
    }

    /** Player owning a building of that kind, or -1. */
    public static int buildingHolder(int kind) {
        for (int p = 0; p < 22; p++) {
            if (special[p] == kind && owner[p] >= 0) {
                return owner[p];
            }
        }
        return -1;
    }

    /** Square whose -9 building the player owns, or -1. */
    public static int buildingSquareOf(int player) {
        for (int p = 0; p < 22; p++) {
            if (special[p] == KIND_LANDMARK && owner[p] == player) {
                return propSlot[p];
            }
        }
        return -1;
    }

    public static boolean anyBuild() {
        for (int p = 0; p < 22; p++) {
            if (propSlot[p] >= 0 && (canAddUnit(propSlot[p], 0) || canAddUnit(propSlot[p], 1))) {
                return true;
            }
        }
        return false;
    }

    public static boolean anySpecial() {
        for (int p = 0; p < 22; p++) {
            for (int k = KIND_HOTEL; k <= KIND_KIOSK; k++) {
                if (propSlot[p] >= 0 && canPlaceBuilding(propSlot[p], k)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean anyMortgage() {
        for (int p = 0; p < 22; p++) {
            if (owner[p] == current && !mortgaged[p]) {
                return true;
            }
        }
        return false;
    }

    public static boolean anyRedeem() {
        for (int p = 0; p < 22; p++) {
            if (owner[p] == current && mortgaged[p] && players[current].cash >= mortgageValue(propSlot[p])) {
                return true;
            }
        }
        return false;
    }

    // ================================================================= map items

    /** Slot of the (last placed) item of that kind, or -1. */
    public static int itemSlot(int kind) {
        for (int s = slotTotal - 1; s >= ringLength; s--) {
            if (slotKind[s] == kind) {
                return s;
            }
        }
        return -1;
    }

    /**
     * placed: the movable items on the map (-16..-14). Otherwise the placeable kinds still available in
     * category A (-13, -12; command 1015) or B (-11; command 1016). Fills out and returns the count.
     */
    public static int collectItems(int[] out, boolean placed, boolean groupA) {
        int n = 0;
        for (int kind = -16; kind <= -11 && n < out.length; kind++) {
            boolean take;
            if (placed) {
                take = isMovable(kind) && itemSlot(kind) >= 0;
            } else {
                take = placeable(kind, groupA);
            }
            if (take) {
                out[n++] = kind;
            }
        }
        return n;
    }

    public static int[] candidateColumns() {
        return candCols;
    }

    public static int[] candidateRows() {
        return candRows;
    }

    public static int[] candidateCosts() {
        return candCosts;
    }

    public static int candidateCount() {
        return candCount;
    }

    /** A movable item may go to a free cell on the map next to the ring. */
    public static boolean isValidCell(int col, int row) {
        // The cell must be on the map, free, and touching at least one ring square.
        if (col < 0 || row < 0 || col >= columns || row >= rows || slotAtCell(col, row) >= 0) {
            return false;
        }
        for (int d = 0; d < 6; d++) {
            int s = slotAtCell(neighbourCol(col, d), neighbourRow(col, row, d));
            if (s >= 0 && s < ringLength) {
                return true;
            }
        }
        return false;
    }

    public static int cellCost(int col, int row) {
        return ITEM_MOVE_COST;
    }

    /** False while the item action was forced by a card. */
    public static boolean forcedMoveCancellable() {
        return itemOption != 2;
    }

    public static boolean canPlaceItemA() {
        return itemOption != 0 && hasPlaceable(true) && ownedCount(current) > 0;
    }

    public static boolean canPlaceItemB() {
        if (itemOption == 0 || !hasPlaceable(false)) {
            return false;
        }
        for (int p = 0; p < 22; p++) {
            if (owner[p] >= 0 && owner[p] != current) {
                return true;
            }
        }
        return false;
    }

    public static boolean canMoveItem() {
        if (itemOption == 0 || players[current].cash < ITEM_MOVE_COST) {
            return false;
        }
        for (int k = -16; k <= -14; k++) {
            if (itemSlot(k) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static int lastEffectColumn() {
        return effectCol;
    }

    public static int lastEffectRow() {
        return effectRow;
    }

    // ================================================================= dice, turn, money

    public static int diceCount() {
        return DICE[boardIndex];
    }

    public static int diceValue(int i) {
        return i >= 0 && i < 2 ? dice[i] : 0;
    }

    public static int diceTotal() {
        int t = 0;
        for (int i = 0; i < diceCount(); i++) {
            t += dice[i];
        }
        return t;
    }

    public static boolean isDouble() {
        return diceCount() == 2 && dice[0] == dice[1] && dice[0] > 0;
    }

    public static boolean hasExtraRoll() {
        return extraRoll;
    }

    public static boolean isRollAllowed() {
        return !players[current].jailed && !jailPending;
    }

    public static boolean goToJailPending() {
        return jailPending;
    }

    public static boolean turnPassesOn() {
        return nextPlayerIndex() != current;
    }

    public static int lastResult() {
        return lastResult;
    }

    public static int amountDue() {
        return amountDue;
    }

    public static int lastAmount() {
        return lastAmount;
    }

    /** The current player has units to sell or properties to mortgage. */
    public static boolean hasLiquidAssets() {
        return liquidValue(current) > 0;
    }

    public static boolean canCoverDebt() {
        return players[current].cash + liquidValue(current) >= 0;
    }

    public static int ownedCount(int player) {
        int n = 0;
        for (int p = 0; p < 22; p++) {
            if (owner[p] == player && player >= 0) {
                n++;
            }
        }
        return n;
    }

    /** Keepable cards the player holds. */
    public static int countCards(int player) {
        int n = 0;
        for (int c = 0; c <= CARD_BONUS; c++) {
            if (players[player].hasCard(c)) {
                n++;
            }
        }
        return n;
    }

    public static int noteCount() {
        return NOTES.length;
    }

    public static int noteValue(int i) {
        return NOTES[i < 0 ? 0 : i >= NOTES.length ? NOTES.length - 1 : i];
    }

    // ================================================================= cards

    public static int currentCard() {
        // With no card drawn, the money card is shown.
        return card < 0 ? MONEY_CARD : card;
    }

    public static int cardFrame(int c) {
        return c;
    }

    public static int cardTitle(int c) {
        return c >= 0 && c < CARD_COUNT ? CARD_TITLE[c] : CARD_TITLE[MONEY_CARD];
    }

    /** Text 17 is the money card (its argument is 2,000,000, or 3,000,000 with the bonus card). */
    public static int cardText(int c) {
        return c == MONEY_CARD ? MONEY_CARD_TEXT : CARD_TEXT_BASE + c;
    }

    // ================================================================= trade and auction

    public static KeyState tradeParty(int n) {
        int i = tradePartyIndex(n);
        return players[i];
    }

    public static int tradePartyIndex(int n) {
        int i = n >= 0 && n < 2 ? tradeSide[n] : -1;
        // Falls back to the current player while that side of the trade is not set.
        return i >= 0 && i < playerCount ? i : current;
    }

    /** Signed money of the offer: above 0 party 0 pays party 1, below 0 party 1 pays party 0. */
    public static int tradeAmount() {
        return tradeMoney;
    }

    public static boolean isTradeValid() {
        if (tradeSide[0] < 0 || tradeSide[1] < 0) {
            return false;
        }
        boolean any = tradeMoney != 0 || tradeCards != 0;
        for (int p = 0; p < 22 && !any; p++) {
            any = tradeProps[p];
        }
        return any && affordable(tradeMoney);
    }

    public static boolean isPropertySelected(int propId) {
        return propId >= 0 && propId < 22 && tradeProps[propId];
    }

    public static boolean isCardSelected(int c) {
        return c >= 0 && c < 4 && (tradeCards & (1 << c)) != 0;
    }

    public static int currentBid() {
        return bid;
    }

    // ================================================================= board preview (setup screen)

    public static int cardSquareCount() {
        return countRing('C');
    }

    public static int taxSquareCount() {
        return countRing('T');
    }

    public static int startCash() {
        return START_CASH[boardIndex];
    }

    /** 0: properties on the board, 1: ring squares. */
    public static int boardStat(int i) {
        return i == 0 ? countRing('P') : ringLength;
    }

    public static int movableItemCount() {
        return MOVABLE[boardIndex];
    }

    public static int placeableItemCount() {
        int m = PLACE_MASK[boardIndex];
        // Counts the set bits among the three of PLACE_MASK.
        return (m & 1) + (m >> 1 & 1) + (m >> 2 & 1);
    }

    // ================================================================= turn implementation

    private static void startGame() {
        buildRing();
        placeStartItems();
        clearOwnership();
        for (int i = 0; i < playerCount; i++) {
            KeyState p = players[i];
            p.cash = START_CASH[boardIndex];
            p.position = 0;
            p.target = 0;
            p.jailed = false;
            p.jailRolls = 0;
            p.releasedThisRoll = false;
            p.cards = 0;
            // -100 lets a computer player propose a trade on its first turn.
            aiTradeTurn[i] = -100;
        }
        for (int i = 0; i < CARD_COUNT; i++) {
            deck[i] = i;
        }
        shuffleDeck();
        running = true;
        firstTurn = true;
        bankrupt = -1;
        turnCount = 0;
        doubles = 0;
        pot = 0;
        // The dice show 1 and 1 until the first roll.
        dice[0] = 1;
        dice[1] = 1;
        resetTurn();
    }

    private static void resetTurn() {
        phase = PH_START;
        extraRoll = false;
        jailPending = false;
        moveAdjust = 0;
        lastResult = 0;
        amountDue = 0;
        creditor = -1;
        purchaseDecided = false;
        itemOption = 0;
        movingSlot = -1;
        cardTarget = -1;
        card = -1;
        startPending = false;
        jackpotPending = false;
        aiSteps = 0;
        aiBuilds = 0;
        aiTradeTried = false;
        clearPending();
        closeTrade();
        players[current].releasedThisRoll = false;
    }

    private static void endTurn() {
        if (!running || playerCount == 0) {
            return;
        }
        if (firstTurn) {
            firstTurn = false;
        } else if (players[current].cash < 0) {
            gameOver(current);
            return;
        } else {
            int next = nextPlayerIndex();
            // Doubles are counted only across consecutive rolls of one player.
            if (next != current) {
                doubles = 0;
            }
            current = next;
            turnCount++;
        }
        resetTurn();
    }

    private static void gameOver(int loser) {
        running = false;
        bankrupt = loser;
        int n = 0;
        for (int i = 0; i < playerCount; i++) {
            if (i != loser) {
                ranking[n++] = i;
            }
        }
        // The other players are insertion-sorted by assets, richest first; the loser takes the
        // rank after them.
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && assetsOf(ranking[j]) > assetsOf(ranking[j - 1]); j--) {
                int t = ranking[j];
                ranking[j] = ranking[j - 1];
                ranking[j - 1] = t;
            }
        }
        ranking[n] = loser;
        event(1, loser);
    }

    private static void roll() {
        KeyState p = players[current];
        for (int i = 0; i < 2; i++) {
            // On a one-die board the second die stays 0, so diceTotal and isDouble see a single
            // die.
            dice[i] = i < diceCount() ? MathUtil.random(6) + 1 : 0;
        }
        extraRoll = false;
        moveAdjust = 0;
        p.releasedThisRoll = false;
        phase = PH_ROLLED;
        if (p.jailed) {
            // A jailed player leaves only on doubles. That roll gives no extra roll and does not
            // count toward three doubles. The third failed roll raises event 3.
            if (isDouble()) {
                release(p);
                p.releasedThisRoll = true;
                event(2, current);
                event(2019, diceTotal());
            } else if (++p.jailRolls >= 3) {
                event(3, current);
            }
        } else if (isDouble()) {
            // The third doubles in a row arms the jail instead of giving another roll.
            if (++doubles >= 3) {
                jailPending = true;
            } else {
                extraRoll = true;
            }
        }
    }

    private static void move() {
        KeyState p = players[current];
        // A kept move card, once played with command 4009, adds or removes one step for this move
        // only.
        int steps = diceTotal() + moveAdjust;
        moveAdjust = 0;
        int pos = p.position;
        boolean passed = false;
        for (int i = 0; i < steps; i++) {
            pos = nextSquare(pos);
            // Landing on the start counts as passing it.
            passed |= pos == 0;
        }
        p.position = pos;
        p.target = pos;
        // Armed here; paid when the token enters slot 0, or by settleArrival at the next command.
        startPending = passed;
        land();
    }

    /** Resolves the square the current player stands on and sets lastResult. */
    private static void land() {
        KeyState p = players[current];
        int sq = p.position;
        int kind = squareKind(sq);
        amountDue = 0;
        creditor = -1;
        purchaseDecided = false;
        phase = PH_MOVED;
        int res = RES_NOTHING;
        // A kind of 0 or more is the property id on that square.
        if (kind >= 0) {
            int o = owner[kind];
            if (o < 0) {
                res = RES_BUY;
            } else if (o == current) {
                res = RES_OWN;
            } else if (mortgaged[kind]) {
                res = RES_MORTGAGED;
            } else {
                amountDue = currentRent(sq);
                creditor = o;
                // Rent that comes to 0 is reported as nothing to pay.
                res = amountDue > 0 ? RES_PAY : RES_NOTHING;
            }
        } else if (kind == KIND_GO_TO_JAIL) {
            res = RES_GO_TO_JAIL;
        } else if (kind == KIND_CARD) {
            card = drawCard();
            res = RES_CARD;
        } else if (kind == KIND_TAX) {
            amountDue = taxAt(sq);
            res = RES_PAY;
        } else if (kind == KIND_EVENT) {
            itemOption = 1;
            jackpotPending = pot > 0;
            res = RES_ITEMS;
        }
        // A computer player spends the avoid card on a debt of at least 1,000,000 or one larger
        // than its cash. Human players use command 4010 instead.
        if (res == RES_PAY && !p.human && p.hasCard(CARD_AVOID) && (amountDue >= 1000000 || amountDue > p.cash)) {
            p.cards &= ~(1 << CARD_AVOID);
            amountDue = 0;
            res = RES_AVOIDED;
        }
        lastResult = res;
    }

    private static void payDue() {
        KeyState p = players[current];
        int amount = amountDue;
        amountDue = 0;
        // Cash may drop below zero here. Command 15 then raises the money, or command 4 ends the
        // game.
        p.cash -= amount;
        // Rent goes to the owner. A debt with no creditor (tax) goes to the pot that the event
        // squares pay out.
        if (creditor >= 0) {
            players[creditor].cash += amount;
            transfer(current, creditor, amount, 2);
        } else {
            pot += amount;
            transfer(current, -1, amount, 9);
            event(4009, amount);
        }
    }

    private static boolean buy() {
        KeyState p = players[current];
        int prop = propOf(p.position);
        if (prop < 0 || owner[prop] >= 0 || p.cash < priceOf(prop)) {
            return false;
        }
        p.cash -= priceOf(prop);
        owner[prop] = current;
        purchaseDecided = true;
        transfer(current, -1, priceOf(prop), 3);
        return true;
    }

    private static void sendToJail() {
        KeyState p = players[current];
        p.position = jailSlot;
        p.target = jailSlot;
        p.jailed = true;
        p.jailRolls = 0;
        extraRoll = false;
        jailPending = false;
        doubles = 0;
        startPending = false;
        jackpotPending = false;
        lastResult = RES_NOTHING;
        phase = PH_DONE;
    }

    private static void payFine(boolean forced) {
        KeyState p = players[current];
        // A forced payment is taken even without the cash and can leave a negative balance.
        if (!p.jailed || !forced && p.cash < JAIL_FINE) {
            return;
        }
        p.cash -= JAIL_FINE;
        pot += JAIL_FINE;
        release(p);
        transfer(current, -1, JAIL_FINE, 9);
    }

    private static void useJailCard() {
        KeyState p = players[current];
        if (p.jailed && p.hasCard(CARD_JAIL)) {
            p.cards &= ~(1 << CARD_JAIL);
            release(p);
        }
    }

    private static void release(KeyState p) {
        p.jailed = false;
        p.jailRolls = 0;
    }

    private static void collectStartBonus() {
        if (startDue) {
            startDue = false;
            players[current].cash += START_BONUS;
            transfer(-1, current, START_BONUS, 6);
        }
    }

    private static void collectJackpot() {
        if (jackpotDue) {
            jackpotDue = false;
            lastAmount = pot;
            players[current].cash += pot;
            pot = 0;
        }
    }

    /** Arrival events the board never reported (no walk, or a walk cut short) are paid without a dialog. */
    private static void settleArrival() {
        if (startPending) {
            startPending = false;
            startDue = true;
        }
        // This also pays a bonus that onTokenEnter raised but that was never answered with command
        // 17.
        collectStartBonus();
        if (jackpotPending) {
            jackpotPending = false;
            jackpotDue = true;
            collectJackpot();
            // Only this path reports the pot payout through transfer; command 16 pays it without
            // one.
            transfer(-1, current, lastAmount, 1);
        }
    }

    // ----------------------------------------------------------------- cards

    private static void shuffleDeck() {
        for (int i = CARD_COUNT - 1; i > 0; i--) {
            int k = MathUtil.random(i + 1);
            int t = deck[i];
            deck[i] = deck[k];
            deck[k] = t;
        }
        deckPos = 0;
    }

    /** Next card of the deck; keepable cards somebody holds stay out of play. */
    private static int drawCard() {
        // This makes at most two passes through the deck and skips keepable cards that someone
        // holds. If nothing else turns up, the money card is returned.
        for (int n = 0; n < CARD_COUNT * 2; n++) {
            // An exhausted deck is reshuffled and drawing starts again at position 0.
            if (deckPos >= CARD_COUNT) {
                shuffleDeck();
            }
            int c = deck[deckPos++];
            if (c > CARD_BONUS || holderOf(c) < 0) {
                return c;
            }
        }
        return MONEY_CARD;
    }

    private static void applyCard() {
        KeyState p = players[current];
        int c = currentCard();
        int sq;
        switch (c) {
            case CARD_MOVE:
            case CARD_AVOID:
            case CARD_JAIL:
            case CARD_BONUS:
                // The card goes to the player's hand; drawCard skips it while anyone holds it.
                p.cards |= 1 << c;
                event(4008, 0);
                return;
            case MONEY_CARD: {
                // The money card pays 3,000,000 when the player holds the bonus card, otherwise
                // 2,000,000.
                int amount = p.hasBonus() ? 3000000 : 2000000;
                p.cash += amount;
                transfer(-1, current, amount, 6);
                event(4010, amount);
                return;
            }
            case 5:
                p.cash -= 1000000;
                pot += 1000000;
                transfer(current, -1, 1000000, 10);
                event(4009, 1000000);
                return;
            case 6:
                event(4001, 0);
                return;
            case 7:
                startCardMove(0);
                return;
            case 8:
                sq = p.position;
                // This walks forward at most one lap to the first unowned property. If none is
                // found, the card has no effect.
                for (int i = 0; i < ringLength; i++) {
                    sq = nextSquare(sq);
                    if (ownerOf(sq) == -1) {
                        startCardMove(sq);
                        return;
                    }
                }
                break;
            case 9:
                event(4000, 0);
                return;
            case 10:
            case 16:
                // Card 10 picks for the current player, preferring squares that complete one of
                // its groups; card 16 picks the most expensive square. A human drawing card 10
                // chooses the square through event 4002.
                sq = bestUnowned(c == 10 ? current : -1);
                if (sq < 0) {
                    break;
                }
                if (c == 10 && p.human) {
                    event(4002, 0);
                } else {
                    event(4101, sq);
                }
                return;
            case 11:
                if (p.human) {
                    if (bestUnowned(-1) >= 0) {
                        event(4003, 0);
                        return;
                    }
                    break;
                }
                sq = bestUnowned(current);
                // A computer player takes the square only if it can pay half the price; a human
                // chooses through event 4003.
                if (sq >= 0 && p.cash >= price(sq) / 2) {
                    acquireHalfPrice(sq);
                    event(4103, sq);
                    return;
                }
                break;
            case 12:
                sq = unitTarget(false);
                if (sq < 0) {
                    break;
                }
                if (p.human) {
                    event(4004, 0);
                } else {
                    // A rival's square loses a kind 1 unit if it has one, otherwise a kind 0 unit.
                    loseUnit(sq, units[1][propOf(sq)] > 0 ? 1 : 0);
                    event(4104, sq);
                }
                return;
            case 13:
                sq = freeUnitTarget();
                if (sq < 0) {
                    break;
                }
                if (p.human) {
                    event(4005, 0);
                } else {
                    freeUnit(sq, 0);
                    event(4105, sq);
                }
                return;
            case 14:
                sq = unitTarget(true);
                if (sq < 0) {
                    break;
                }
                if (p.human) {
                    event(4006, 0);
                } else {
                    // The player's own square loses a kind 0 unit first.
                    loseUnit(sq, units[0][propOf(sq)] > 0 ? 0 : 1);
                    event(4102, sq);
                }
                return;
            case 15:
                // With the option forced by a card, forcedMoveCancellable stays false until the
                // item action clears itemOption.
                itemOption = 2;
                event(p.human ? 4007 : 4008, 0);
                return;
            default:
                break;
        }
        // The card has nothing to act on.
        event(4008, 0);
    }

    /** Card move to a square: the view animates it (event 4011) and then calls command(4008). */
    private static void startCardMove(int target) {
        cardTarget = target;
        event(4011, target);
    }

    private static void finishCardMove() {
        if (cardTarget < 0) {
            return;
        }
        KeyState p = players[current];
        // A move to the same square or an earlier one wraps past the start. A move to slot 0
        // always pays the bonus.
        startPending = cardTarget <= p.position;
        p.position = cardTarget;
        p.target = cardTarget;
        cardTarget = -1;
        land();
    }

    /** Removes one unit of a kind (card effect; the unit goes back to the bank without refund). */
    private static void loseUnit(int slot, int kind) {
        int p = propOf(slot);
        if (p >= 0 && kind >= 0 && kind <= 1 && units[kind][p] > 0) {
            units[kind][p]--;
            supply[kind]++;
        }
    }

    /** Adds a free unit to the current player's square (card effect). */
    private static void freeUnit(int slot, int kind) {
        int p = propOf(slot);
        if (p >= 0 && kind >= 0 && kind <= 1 && owner[p] == current && units[0][p] + units[1][p] < MAX_UNITS
                && supply[kind] > 0) {
            units[kind][p]++;
            supply[kind]--;
        }
    }

    /** Card effect on a chosen unowned square: the current player buys it for half its price. */
    private static void acquireHalfPrice(int slot) {
        int p = propOf(slot);
        if (p >= 0 && owner[p] < 0) {
            // Half the price, rounded down to STEP.
            int half = priceOf(p) / 2 / STEP * STEP;
            players[current].cash -= half;
            owner[p] = current;
            transfer(current, -1, half, 3);
        }
    }

    // ----------------------------------------------------------------- management

    private static void clearPending() {
        for (int p = 0; p < 22; p++) {
            pending[0][p] = 0;
            pending[1][p] = 0;
        }
    }

    private static void commitPending() {
        // The total is taken before clearPending, because pendingCost reads the pending counts.
        int total = pendingCost();
        for (int p = 0; p < 22; p++) {
            for (int k = 0; k < 2; k++) {
                units[k][p] += pending[k][p];
                supply[k] -= pending[k][p];
            }
        }
        clearPending();
        if (total > 0) {
            players[current].cash -= total;
            transfer(current, -1, total, 3);
        }
    }

    private static void mortgage(int slot) {
        int p = propOf(slot);
        if (p >= 0 && owner[p] == current && !mortgaged[p]) {
            mortgaged[p] = true;
            players[current].cash += mortgageValue(slot);
            transfer(-1, current, mortgageValue(slot), 6);
        }
    }

    private static boolean redeem(int slot) {
        int p = propOf(slot);
        if (p < 0 || owner[p] != current || !mortgaged[p] || players[current].cash < mortgageValue(slot)) {
            return false;
        }
        mortgaged[p] = false;
        players[current].cash -= mortgageValue(slot);
        transfer(current, -1, mortgageValue(slot), 3);
        return true;
    }

    private static void placeBuilding(int slot, int kind, int col, int row) {
        if (!canPlaceBuilding(slot, kind) || !isFreeNeighbour(slot, col, row)) {
            return;
        }
        int p = propOf(slot);
        int amount = buildingPrice(p, kind);
        players[current].cash -= amount;
        special[p] = kind;
        addSlot(kind, col, row);
        effectCol = col;
        effectRow = row;
        transfer(current, -1, amount, 3);
    }

    /** One step of raising money: sell a unit (half its price back) or mortgage a property. */
    private static int raiseStep(int player) {
        int best = -1;
        int bestKind = 0;
        for (int p = 0; p < 22; p++) {
            if (owner[p] == player) {
                for (int k = 1; k >= 0; k--) {
                    // This picks the unit with the highest unit cost; on a tie the first one found
                    // stays.
                    if (units[k][p] > 0 && (best < 0 || unitCost(p, k) > unitCost(best, bestKind))) {
                        best = p;
                        bestKind = k;
                    }
                }
            }
        }
        if (best >= 0) {
            units[bestKind][best]--;
            supply[bestKind]++;
            // A sold unit returns half its cost. A kind 1 unit of group 8 costs 4,000,000 and
            // returns 2,000,000.
            int back = unitCost(best, bestKind) / 2;
            players[player].cash += back;
            return back;
        }
        for (int p = 0; p < 22; p++) {
            // With no units left, the cheapest unmortgaged property is mortgaged.
            if (owner[p] == player && !mortgaged[p] && (best < 0 || priceOf(p) < priceOf(best))) {
                best = p;
            }
        }
        if (best >= 0) {
            mortgaged[best] = true;
            players[player].cash += mortgageValue(propSlot[best]);
            // The sign tells the caller what happened: above 0 a unit was sold, below 0 a property
            // was mortgaged, and 0 means nothing was left.
            return -mortgageValue(propSlot[best]);
        }
        return 0;
    }

    /** Command 15: sells and mortgages until the debt is cleared or nothing is left. */
    private static void raiseMoney(int player) {
        int total = 0;
        while (players[player].cash < 0) {
            int got = raiseStep(player);
            if (got == 0) {
                break;
            }
            total += got < 0 ? -got : got;
        }
        // The whole sum goes out as one transfer, even when nothing was raised.
        transfer(-1, player, total, 6);
    }

    // ----------------------------------------------------------------- items

    private static void findItemCells(boolean groupA) {
        int[] cs = new int[MAX_SLOTS];
        int[] rs = new int[MAX_SLOTS];
        int n = 0;
        for (int s = 0; s < ringLength && n < MAX_SLOTS; s++) {
            int o = ownerOf(s);
            // Category A cells border the current player's properties and category B cells border
            // rivals'. Unowned squares and non-property slots give no cells.
            if (o < 0 || (groupA ? o != current : o == current)) {
                continue;
            }
            for (int d = 0; d < 6 && n < MAX_SLOTS; d++) {
                int c = neighbourCol(slotCol[s], d);
                int r = neighbourRow(slotCol[s], slotRow[s], d);
                // Each free cell on the map is listed once, even if it borders several squares.
                if (c >= 0 && r >= 0 && c < columns && r < rows && slotAtCell(c, r) < 0 && indexOfCell(cs, rs, n, c, r) < 0) {
                    cs[n] = c;
                    rs[n] = r;
                    n++;
                }
            }
        }
        candCols = new int[n];
        candRows = new int[n];
        candCosts = new int[n];
        for (int i = 0; i < n; i++) {
            candCols[i] = cs[i];
            candRows[i] = rs[i];
        }
        candCount = n;
    }

    private static void placeItem(int col, int row, int kind, boolean groupA) {
        if (itemOption == 0 || !placeable(kind, groupA) || slotTotal >= MAX_SLOTS) {
            return;
        }
        // The candidates are rebuilt here, so the cell is checked against current ownership rather
        // than an older list.
        findItemCells(groupA);
        if (indexOfCell(candCols, candRows, candCount, col, row) < 0) {
            return;
        }
        addSlot(kind, col, row);
        // One placement uses up the item option.
        itemOption = 0;
        effectCol = col;
        effectRow = row;
    }

    private static void moveItem(int col, int row) {
        if (movingSlot < 0 || itemOption == 0 || !isValidCell(col, row) || players[current].cash < cellCost(col, row)) {
            return;
        }
        int amount = cellCost(col, row);
        players[current].cash -= amount;
        // The item keeps its slot index; only its cell changes. The slot must have been picked
        // with command 1100.
        slotCol[movingSlot] = col;
        slotRow[movingSlot] = row;
        movingSlot = -1;
        itemOption = 0;
        effectCol = col;
        effectRow = row;
        transfer(current, -1, amount, 3);
    }

    // ----------------------------------------------------------------- trade

    private static void openTrade(int from, int to) {
        closeTrade();
        if (from >= 0 && from < playerCount && to >= 0 && to < playerCount && from != to) {
            tradeSide[0] = from;
            tradeSide[1] = to;
        }
    }

    private static void closeTrade() {
        tradeSide[0] = -1;
        tradeSide[1] = -1;
        for (int p = 0; p < 22; p++) {
            tradeProps[p] = false;
            receivedProps[p] = false;
        }
        tradeCards = 0;
        receivedCards = 0;
        tradeMoney = 0;
        receivedMoney = 0;
        counterOffers = 0;
    }

    private static void setTradeMoney(int amount) {
        // Integer division truncates toward zero, so -15,000 becomes -10,000.
        amount = amount / STEP * STEP;
        int a = tradePartyIndex(0);
        int b = tradePartyIndex(1);
        // A positive amount is capped by what party 0 can pay and a negative one by party 1, both
        // rounded down to STEP. Cash of 1,234,567 allows 1,230,000.
        int max = players[a].cash > 0 ? players[a].cash / STEP * STEP : 0;
        int min = players[b].cash > 0 ? -(players[b].cash / STEP * STEP) : 0;
        tradeMoney = amount > max ? max : amount < min ? min : amount;
    }

    private static boolean affordable(int money) {
        // An amount of 0 is always affordable.
        return money > 0 ? players[tradePartyIndex(0)].cash >= money : money >= 0 || players[tradePartyIndex(1)].cash >= -money;
    }

    private static void executeTrade() {
        int a = tradeSide[0];
        int b = tradeSide[1];
        if (a < 0 || b < 0) {
            return;
        }
        for (int p = 0; p < 22; p++) {
            if (tradeProps[p]) {
                // Selected properties change hands only between the two sides; a property of a
                // third player stays where it is.
                owner[p] = owner[p] == a ? b : owner[p] == b ? a : owner[p];
            }
        }
        for (int c = 0; c < 4; c++) {
            if ((tradeCards & (1 << c)) != 0) {
                int h = holderOf(c);
                // A selected card moves only if one of the two sides holds it.
                if (h == a || h == b) {
                    players[h].cards &= ~(1 << c);
                    players[h == a ? b : a].cards |= 1 << c;
                }
            }
        }
        if (tradeMoney != 0) {
            int payer = tradeMoney > 0 ? a : b;
            int payee = tradeMoney > 0 ? b : a;
            int amount = tradeMoney > 0 ? tradeMoney : -tradeMoney;
            players[payer].cash -= amount;
            players[payee].cash += amount;
            transfer(payer, payee, amount, 5);
        }
        // The selection is cleared, but both sides stay set.
        for (int p = 0; p < 22; p++) {
            tradeProps[p] = false;
        }
        tradeCards = 0;
        tradeMoney = 0;
    }

    /** Worth of the offer for the party on one side (what it gets minus what it gives). */
    private static int tradeValueFor(int side) {
        int me = tradeSide[side];
        int other = tradeSide[1 - side];
        // Party 0 pays a positive tradeMoney, so it counts for side 1 and against side 0.
        int v = side == 1 ? tradeMoney : -tradeMoney;
        for (int p = 0; p < 22; p++) {
            if (!tradeProps[p]) {
                continue;
            }
            // Worth is the price (half when mortgaged) plus the cost of the units on the property.
            int worth = (mortgaged[p] ? priceOf(p) / 2 : priceOf(p)) + units[0][p] * unitCost(p, 0)
                    + units[1][p] * unitCost(p, 1);
            if (owner[p] == me) {
                // Giving away part of a full group counts double. Handing the other side its last
                // missing member counts one and a half.
                if (ownsGroup(me, groupOfProperty(p), false)) {
                    worth *= 2;
                } else if (completesGroup(other, p)) {
                    worth = worth * 3 / 2;
                }
                v -= worth;
            } else {
                if (completesGroup(me, p)) {
                    worth *= 2;
                }
                v += worth;
            }
        }
        for (int c = 0; c < 4; c++) {
            if ((tradeCards & (1 << c)) != 0) {
                v += holderOf(c) == me ? -CARD_WORTH : CARD_WORTH;
            }
        }
        return v;
    }

    /** Command 2008: the computer on that side answers with event 2013 (yes), 2014 (no) or 2015 (counter). */
    private static void aiAnswerTrade(int side) {
        if (side < 0 || side > 1 || tradeSide[side] < 0) {
            event(2014, 0);
            return;
        }
        int v = tradeValueFor(side);
        int margin = AI_TRADE_MARGIN[difficulty];
        if (v >= margin) {
            event(2013, 0);
            return;
        }
        // The computer makes at most one counter-offer per trade; closeTrade resets the count.
        if (counterOffers < 1) {
            // The shortfall is rounded up to STEP. A margin of 200,000 against a worth of 123,456
            // asks for 80,000 more.
            int deficit = (margin - v + STEP - 1) / STEP * STEP;
            int money = side == 1 ? tradeMoney + deficit : tradeMoney - deficit;
            if (affordable(money)) {
                tradeMoney = money;
                counterOffers++;
                event(2015, 0);
                return;
            }
        }
        event(2014, 0);
    }

    // ----------------------------------------------------------------- auction

    private static void resolveAuction() {
        int p = propOf(auctionSquare);
        if (p >= 0 && owner[p] < 0 && highBidder >= 0 && bid > 0) {
            players[highBidder].cash -= bid;
            owner[p] = highBidder;
            transfer(highBidder, -1, bid, 3);
        }
        auctionSquare = -1;
        highBidder = -1;
    }

    /** Command 3004: the computer bids (event 2016, or 2018 when that is its limit) or passes (event 2017). */
    private static void aiBid(int player) {
        int p = propOf(auctionSquare);
        if (p < 0 || player < 0 || player >= playerCount) {
            event(2017, player);
            return;
        }
        // The current high bidder reports a bid without raising its own.
        if (player == highBidder) {
            event(2016, player);
            return;
        }
        // The limit is a percentage of the price, 50 points higher when the square would complete
        // a group. A price of 2,200,000 at difficulty 1 gives 3,300,000 with that bonus. Cash
        // minus half the reserve caps the limit.
        int pct = AI_BID_PERCENT[difficulty] + (completesGroup(player, p) ? 50 : 0);
        int limit = priceOf(p) / 100 * pct;
        int cap = players[player].cash - AI_RESERVE[difficulty] / 2;
        if (cap < limit) {
            limit = cap;
        }
        // raise by a tenth of the price (once or twice), at least one step, but never above the limit
        int raise = priceOf(p) / 10 / STEP * STEP * (1 + MathUtil.random(2));
        int next = bid + (raise < STEP ? STEP : raise);
        if (next > limit) {
            // When a full raise would pass the limit, the bid drops to the limit rounded down to
            // STEP; if that is not above the current bid, the computer passes.
            next = limit / STEP * STEP;
        }
        if (next <= bid || next > players[player].cash) {
            event(2017, player);
            return;
        }
        bid = next;
        highBidder = player;
        // 2018: the computer has reached its limit
        event(next + STEP > limit ? 2018 : 2016, player);
    }

    // ----------------------------------------------------------------- computer player

    /** Command 14: one visible step of the computer's turn, answered with an action code (model.md 3.5). */
    private static int aiStep() {
        KeyState p = players[current];
        // A computer turn gets at most 60 steps; resetTurn sets aiSteps back to 0.
        if (!running || p.human || ++aiSteps > 60) {
            return 0;
        }
        int r;
        if (phase == PH_START) {
            if (p.jailed) {
                if (p.hasCard(CARD_JAIL)) {
                    useJailCard();
                    return 2004;
                }
                // The fine is paid only with the reserve to spare, and on difficulty 0 not before
                // the first failed roll.
                if (p.cash >= JAIL_FINE + AI_RESERVE[difficulty] && (difficulty > 0 || p.jailRolls > 0)) {
                    payFine(false);
                    return 2003;
                }
                return 2002;
            }
            r = aiManage();
            if (r != 0) {
                return r;
            }
            r = aiProposeTrade();
            return r != 0 ? r : 2002;
        }
        if (phase == PH_MOVED) {
            if (lastResult == RES_BUY && !purchaseDecided) {
                purchaseDecided = true;
                if (aiWantsToBuy() && buy()) {
                    event(2008, current);
                    return 2008;
                }
                return 2009;
            }
            // The purchase is settled, so later steps go to items and management.
            phase = PH_DONE;
        }
        // after landing (or after a roll that left the player in jail)
        if (itemOption != 0) {
            r = aiUseItem();
            if (r != 0) {
                return r;
            }
            itemOption = 0;
        }
        return aiManage();
    }

    /** Debt, redeeming, units and special buildings; 0 if there is nothing to do. */
    private static int aiManage() {
        KeyState me = players[current];
        int reserve = AI_RESERVE[difficulty];
        if (me.cash < 0) {
            int got = raiseStep(current);
            if (got == 0) {
                return 0;
            }
            transfer(-1, current, got < 0 ? -got : got, 6);
            // 2006 reports a mortgage and 2007 a sale.
            return got < 0 ? 2006 : 2007;
        }
        for (int p = 0; p < 22; p++) {
            // A property is redeemed only when twice the reserve remains afterwards.
            if (owner[p] == current && mortgaged[p] && me.cash - mortgageValue(propSlot[p]) >= reserve * 2) {
                redeem(propSlot[p]);
                return 2007;
            }
        }
        // At most four units and special buildings per turn, counted in aiBuilds.
        if (aiBuilds < 4) {
            int best = -1;
            int bestKind = 0;
            for (int p = 0; p < 22; p++) {
                for (int k = 0; k < 2; k++) {
                    if (propSlot[p] >= 0 && canAddUnit(propSlot[p], k) && me.cash - unitCost(p, k) >= reserve
                            && (best < 0 || priceOf(p) > priceOf(best))) {
                        best = p;
                        bestKind = k;
                    }
                }
            }
            if (best >= 0) {
                aiBuilds++;
                // The unit is built directly, without the pending counts, and paid for at once.
                units[bestKind][best]++;
                supply[bestKind]--;
                me.cash -= unitCost(best, bestKind);
                transfer(current, -1, unitCost(best, bestKind), 3);
                return 2005;
            }
            for (int p = 0; p < 22; p++) {
                for (int i = 0; i < 3; i++) {
                    // the unique -9 first, then -10, then -8
                    int k = i == 0 ? KIND_LANDMARK : i == 1 ? KIND_HOTEL : KIND_KIOSK;
                    int sq = propSlot[p];
                    if (sq >= 0 && canPlaceBuilding(sq, k) && me.cash - buildingPrice(p, k) >= reserve * 2) {
                        // canPlaceBuilding already required a free neighbour, so the packed col <<
                        // 8 | row here is a real cell.
                        int cell = freeNeighbour(sq, 0);
                        aiBuilds++;
                        placeBuilding(sq, k, cell >> 8, cell & 0xff);
                        return 2021;
                    }
                }
            }
        }
        return 0;
    }

    private static boolean aiWantsToBuy() {
        KeyState me = players[current];
        int p = propOf(me.position);
        if (p < 0 || me.cash < priceOf(p)) {
            return false;
        }
        // The computer buys when its reserve stays intact, or when the square completes a group.
        return me.cash - priceOf(p) >= AI_RESERVE[difficulty] || completesGroup(current, p);
    }

    /** Uses the map-item option: a nuisance next to a rival, an attraction next to its own land, or a move. */
    private static int aiUseItem() {
        int[] kinds = new int[3];
        if (canPlaceItemB() && collectItems(kinds, false, false) > 0 && aiPlaceBest(kinds[0], false)) {
            return 2012;
        }
        if (canPlaceItemA() && collectItems(kinds, false, true) > 0 && aiPlaceBest(kinds[0], true)) {
            return 2012;
        }
        if (canMoveItem() && players[current].cash - ITEM_MOVE_COST >= AI_RESERVE[difficulty]) {
            findItemCells(false);
            int best = bestCandidate(false);
            int n = collectItems(kinds, true, false);
            if (best >= 0 && n > 0) {
                movingSlot = itemSlot(kinds[MathUtil.random(n)]);
                int c = candCols[best];
                int r = candRows[best];
                if (isValidCell(c, r)) {
                    moveItem(c, r);
                    return 2012;
                }
            }
        }
        return 0;
    }

    private static boolean aiPlaceBest(int kind, boolean groupA) {
        findItemCells(groupA);
        int best = bestCandidate(groupA);
        if (best < 0) {
            return false;
        }
        placeItem(candCols[best], candRows[best], kind, groupA);
        // placeItem clears itemOption only when it placed the item, so this is the success signal.
        return itemOption == 0;
    }

    /** Candidate cell next to the highest rents of the current player (own) or of the rivals. */
    private static int bestCandidate(boolean own) {
        int best = -1;
        int bestScore = -1;
        for (int i = 0; i < candCount; i++) {
            int score = 0;
            for (int d = 0; d < 6; d++) {
                int s = slotAtCell(neighbourCol(candCols[i], d), neighbourRow(candCols[i], candRows[i], d));
                int o = ownerOf(s);
                if (s >= 0 && s < ringLength && o >= 0 && (o == current) == own) {
                    // The + 1 lets bordering squares with no rent still count.
                    score += currentRent(s) + 1;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /** Offers money for the last missing property of a group; 2010 = offer to a human, 2011 = done with a computer. */
    private static int aiProposeTrade() {
        // At most once per turn, and no sooner than 3 x playerCount turns after its last offer.
        // aiTradeTurn starts at -100, so the first turn qualifies.
        if (aiTradeTried || turnCount - aiTradeTurn[current] < 3 * playerCount) {
            return 0;
        }
        aiTradeTried = true;
        for (int g = 1; g <= 8; g++) {
            int missing = -1;
            int mine = 0;
            int present = 0;
            for (int i = 0; i < groupSize(g); i++) {
                int p = groupMember(g, i);
                if (p < 0) {
                    continue;
                }
                present++;
                if (owner[p] == current) {
                    mine++;
                } else {
                    missing = p;
                }
            }
            // This needs a group where the current player holds every member on the board but one,
            // and that one is owned by a rival, unmortgaged and without units.
            if (present < 2 || mine != present - 1 || owner[missing] < 0 || mortgaged[missing]
                    || units[0][missing] + units[1][missing] > 0) {
                continue;
            }
            // A price of 1,800,000 at difficulty 0 (130%) gives 18,000 x 130 = 2,340,000.
            int offer = priceOf(missing) / 100 * AI_OFFER_PERCENT[difficulty] / STEP * STEP;
            if (players[current].cash - offer < AI_RESERVE[difficulty]) {
                continue;
            }
            int partner = owner[missing];
            openTrade(current, partner);
            tradeProps[missing] = true;
            tradeMoney = offer;
            aiTradeTurn[current] = turnCount;
            if (players[partner].human) {
                return 2010;
            }
            // A computer partner decides at once, with the same margin rule as aiAnswerTrade.
            if (tradeValueFor(1) >= AI_TRADE_MARGIN[difficulty]) {
                executeTrade();
                return 2011;
            }
            closeTrade();
            return 0;
        }
        return 0;
    }

    // ================================================================= helpers

    private static void event(int code, int value) {
        if (view != null) {
            view.handleEvent(code, value);
        }
    }

    private static void transfer(int from, int to, int amount, int type) {
        if (view != null) {
            view.onTransfer(from, to, amount, type);
        }
    }

    private static void buildRing() {
        String ring = RINGS[boardIndex];
        int w = RING_W[boardIndex];
        int h = RING_H[boardIndex];
        ringLength = ring.length();
        // Two spare columns and rows on every side of the ring leave room for cells off the ring,
        // so board 0 has a 15 x 13 map.
        columns = w + 4;
        rows = h + 4;
        int[] order = new int[22];
        int n = 0;
        for (int g = 0; g < 8; g++) {
            // Property ids are dealt to the 'P' squares group by group in groupOrder, skipping ids
            // set in ABSENT. The number of 'P' characters in a ring has to match the number of ids
            // that are not absent.
            for (int p = GROUP_FIRST[groupOrder[g]]; p < GROUP_FIRST[groupOrder[g] + 1]; p++) {
                if ((ABSENT[boardIndex] & (1 << p)) == 0) {
                    order[n++] = p;
                }
            }
        }
        for (int p = 0; p < 22; p++) {
            propSlot[p] = -1;
        }
        n = 0;
        for (int i = 0; i < ringLength; i++) {
            int kind;
            switch (ring.charAt(i)) {
                case 'P':
                    kind = order[n++];
                    // propSlot maps an id back to its square; ids left at -1 are not on this
                    // board.
                    propSlot[kind] = i;
                    break;
                case 'C':
                    kind = KIND_CARD;
                    break;
                case 'T':
                    kind = KIND_TAX;
                    break;
                case 'J':
                    kind = KIND_JAIL;
                    jailSlot = i;
                    break;
                case 'G':
                    kind = KIND_GO_TO_JAIL;
                    break;
                case 'E':
                    kind = KIND_EVENT;
                    break;
                case 'B':
                    kind = KIND_BRIDGE;
                    break;
                default:
                    kind = KIND_START;
                    break;
            }
            slotKind[i] = kind;
            // clockwise round the rectangle with its top-left corner at cell (2, 2)
            if (i < w) {
                slotCol[i] = 2 + i;
                slotRow[i] = 2;
            } else if (i < w + h - 1) {
                slotCol[i] = w + 1;
                slotRow[i] = 2 + i - w + 1;
            } else if (i < 2 * w + h - 2) {
                slotCol[i] = w + 1 - (i - (w + h - 2));
                slotRow[i] = h + 1;
            } else {
                slotCol[i] = 2;
                slotRow[i] = h + 1 - (i - (2 * w + h - 3));
            }
        }
        // Rebuilding the ring drops every off-ring slot, so callers add items and buildings back
        // afterwards.
        slotTotal = ringLength;
    }

    private static void placeStartItems() {
        int w = RING_W[boardIndex];
        int h = RING_H[boardIndex];
        // Resetting slotTotal to the ring length drops every placed item and building.
        slotTotal = ringLength;
        for (int i = 0; i < MOVABLE[boardIndex]; i++) {
            // -16, -15 and -14 start at (4, 4), at the middle and at (w - 1, h - 1), all inside
            // the ring. Board 0 gives (4, 4), (7, 6) and (10, 8).
            addSlot(-16 + i, i == 0 ? 4 : i == 1 ? 2 + w / 2 : w - 1, i == 0 ? 4 : i == 1 ? 2 + h / 2 : h - 1);
        }
    }

    private static void clearOwnership() {
        for (int p = 0; p < 22; p++) {
            owner[p] = -1;
            units[0][p] = 0;
            units[1][p] = 0;
            mortgaged[p] = false;
            special[p] = 0;
        }
        supply[0] = UNIT_SUPPLY[0];
        supply[1] = UNIT_SUPPLY[1];
        clearPending();
    }

    private static void addSlot(int kind, int col, int row) {
        if (slotTotal < MAX_SLOTS) {
            slotKind[slotTotal] = kind;
            slotCol[slotTotal] = col;
            slotRow[slotTotal] = row;
            slotTotal++;
        }
    }

    private static int propOf(int slot) {
        return slot >= 0 && slot < ringLength && slotKind[slot] >= 0 ? slotKind[slot] : -1;
    }

    private static int priceOf(int p) {
        int g = groupOfProperty(p);
        // The price rises by 200,000 per position in the group. Id 3, the second of group 2, costs
        // 1,000,000 + 200,000 = 1,200,000.
        return GROUP_PRICE[g - 1] + (p - GROUP_FIRST[g - 1]) * 200000;
    }

    private static int unitCost(int p, int kind) {
        return UNIT_COST[groupOfProperty(p) - 1] * (kind == 1 ? 2 : 1);
    }

    private static int buildingPrice(int p, int kind) {
        return kind == KIND_KIOSK ? KIOSK_PRICE : kind == KIND_LANDMARK ? LANDMARK_PRICE : priceOf(p);
    }

    /**
     * Rent of an owned property at a level: double basic rent for a full group without units, +100% with a
     * -10 building, +50% with a -8 building, +100% for every property of the group of the -9 holder, +25%
     * for each attraction (-13, -12) and -25% for each nuisance (-11, -14..-16) on a neighbouring cell.
     */
    private static int rentWith(int p, int level) {
        int sq = propSlot[p];
        // base is computed before the ownership test; an unowned or mortgaged property still
        // yields 0.
        int base = rent(sq, level);
        int o = owner[p];
        if (o < 0 || mortgaged[p]) {
            return 0;
        }
        // Double rent for a complete group applies only while no units stand on the square;
        // mortgaged members still count toward the group.
        if (level == 0 && ownsGroup(o, groupOfProperty(p), false)) {
            base *= 2;
        }
        int pct = 100;
        if (special[p] == KIND_HOTEL) {
            pct += 100;
        } else if (special[p] == KIND_KIOSK) {
            pct += 50;
        }
        int holder = buildingHolder(KIND_LANDMARK);
        // The -9 bonus covers only the holder's own properties in the same group as the square
        // that carries the -9 building.
        if (holder == o && groupOfSquare(buildingSquareOf(holder)) == groupOfProperty(p)) {
            pct += 100;
        }
        // Every off-ring slot on a neighbouring cell counts. Special buildings (-8..-10) are above
        // -11 and are skipped, so only items change the percentage.
        for (int s = ringLength; s < slotTotal; s++) {
            int k = slotKind[s];
            if (k <= -11 && isNeighbourCell(slotCol[sq], slotRow[sq], slotCol[s], slotRow[s])) {
                pct += k >= -13 && k <= -12 ? 25 : -25;
            }
        }
        // The modifiers are summed before this floor. A -10 building with two nuisances next to it
        // gives 100 + 100 - 25 - 25 = 150.
        if (pct < 25) {
            pct = 25;
        }
        // Dividing by 100 before multiplying keeps the product within int range. A base of 120,000
        // at 150 gives 1,200 x 150 = 180,000.
        return base / 100 * pct / STEP * STEP;
    }

    private static boolean ownsGroup(int player, int g, boolean noneMortgaged) {
        int present = 0;
        for (int i = 0; i < groupSize(g); i++) {
            int p = groupMember(g, i);
            if (p < 0) {
                continue;
            }
            present++;
            if (owner[p] != player || noneMortgaged && mortgaged[p]) {
                return false;
            }
        }
        // A group with no member on this board is never owned.
        return present > 0;
    }

    /** Getting the property would give the player the whole group. */
    private static boolean completesGroup(int player, int prop) {
        int g = groupOfProperty(prop);
        for (int i = 0; i < groupSize(g); i++) {
            int p = groupMember(g, i);
            // This is also true when the property is the only member of its group on this board.
            if (p >= 0 && p != prop && owner[p] != player) {
                return false;
            }
        }
        return true;
    }

    private static int pendingTotal(int kind) {
        int n = 0;
        for (int p = 0; p < 22; p++) {
            n += pending[kind][p];
        }
        return n;
    }

    /** Holder of keepable card c, or -1. */
    private static int holderOf(int c) {
        for (int i = 0; i < playerCount; i++) {
            if (players[i].hasCard(c)) {
                return i;
            }
        }
        return -1;
    }

    static int assetsOf(int player) {
        if (player < 0 || player >= playerCount) {
            return 0;
        }
        int sum = players[player].cash;
        for (int p = 0; p < 22; p++) {
            if (owner[p] == player) {
                // A property counts at full price (half when mortgaged) plus the cost of its
                // units; a special building adds its own price below.
                sum += (mortgaged[p] ? priceOf(p) / 2 : priceOf(p)) + units[0][p] * unitCost(p, 0)
                        + units[1][p] * unitCost(p, 1);
                if (special[p] != 0) {
                    sum += buildingPrice(p, special[p]);
                }
            }
        }
        return sum;
    }

    /** Money the player could raise by selling all units (at half price) and mortgaging everything. */
    private static int liquidValue(int player) {
        int sum = 0;
        for (int p = 0; p < 22; p++) {
            if (owner[p] == player) {
                sum += (units[0][p] * unitCost(p, 0) + units[1][p] * unitCost(p, 1)) / 2;
                if (!mortgaged[p]) {
                    sum += mortgageValue(propSlot[p]);
                }
            }
        }
        return sum;
    }

    private static int taxAt(int slot) {
        int n = 0;
        // The tax depends on how many tax squares come before this one, so the third tax square of
        // a ring charges TAX[2]. Past four tax squares, the list starts over.
        for (int s = 0; s < slot; s++) {
            if (slotKind[s] == KIND_TAX) {
                n++;
            }
        }
        return TAX[n % TAX.length];
    }

    private static int countRing(char ch) {
        int n = 0;
        String ring = RINGS[boardIndex];
        for (int i = 0; i < ring.length(); i++) {
            if (ring.charAt(i) == ch) {
                n++;
            }
        }
        return n;
    }

    /** Next ring square; a bridge pair is crossed in one step. */
    private static int nextSquare(int pos) {
        int next = (pos + 1) % ringLength;
        // Bridge cells come in pairs. A step onto the first one jumps past both, so a bridge cell
        // is never a landing square.
        if (slotKind[next] == KIND_BRIDGE) {
            next = (next + 2) % ringLength;
        }
        return next;
    }

    /** Unowned property: for a player the one it wants most (its groups first), else the most expensive. */
    private static int bestUnowned(int player) {
        int best = -1;
        int bestScore = -1;
        for (int p = 0; p < 22; p++) {
            if (propSlot[p] >= 0 && owner[p] < 0) {
                int score = priceOf(p) + (player >= 0 && completesGroup(player, p) ? 10000000 : 0);
                if (score > bestScore) {
                    bestScore = score;
                    best = p;
                }
            }
        }
        return best < 0 ? -1 : propSlot[best];
    }

    /** Square with units: own (cheapest) or a rival's (highest rent), or -1. */
    private static int unitTarget(boolean own) {
        int best = -1;
        int bestScore = 0;
        for (int p = 0; p < 22; p++) {
            if (owner[p] < 0 || (owner[p] == current) != own || units[0][p] + units[1][p] == 0) {
                continue;
            }
            int score = own ? 100000000 - priceOf(p) : currentRent(propSlot[p]) + 1;
            if (score > bestScore) {
                bestScore = score;
                best = propSlot[p];
            }
        }
        return best;
    }

    /** Own square that can take a free unit of kind 0, the most expensive first, or -1. */
    private static int freeUnitTarget() {
        if (supply[0] <= 0) {
            return -1;
        }
        int best = -1;
        for (int p = 0; p < 22; p++) {
            if (owner[p] == current && units[0][p] + units[1][p] < MAX_UNITS && (best < 0 || priceOf(p) > priceOf(best))) {
                best = p;
            }
        }
        return best < 0 ? -1 : propSlot[best];
    }

    private static boolean isMovable(int kind) {
        return kind >= -16 && kind <= -14;
    }

    /** Kind can still be placed in its category (A: -13, -12; B: -11) on this board, at most 3 of a kind. */
    private static boolean placeable(int kind, boolean groupA) {
        if (groupA ? kind != -13 && kind != -12 : kind != -11) {
            return false;
        }
        if ((PLACE_MASK[boardIndex] & (kind == -13 ? 1 : kind == -12 ? 2 : 4)) == 0) {
            return false;
        }
        int n = 0;
        for (int s = ringLength; s < slotTotal; s++) {
            if (slotKind[s] == kind) {
                n++;
            }
        }
        return n < MAX_ITEMS_PER_KIND && slotTotal < MAX_SLOTS;
    }

    private static boolean hasPlaceable(boolean groupA) {
        return placeable(-13, groupA) || placeable(-12, groupA) || placeable(-11, groupA);
    }

    /** First free in-map neighbour cell of a slot at or after direction dir, as (col << 8 | row), or -1. */
    private static int freeNeighbour(int slot, int dir) {
        int c0 = slotCol[slot];
        int r0 = slotRow[slot];
        for (int d = dir; d < 6; d++) {
            int c = neighbourCol(c0, d);
            int r = neighbourRow(c0, r0, d);
            if (c >= 0 && r >= 0 && c < columns && r < rows && slotAtCell(c, r) < 0) {
                // The cell is packed as col << 8 | row, so (5, 3) gives 1283; rows must stay below
                // 256.
                return c << 8 | r;
            }
        }
        return -1;
    }

    private static boolean isFreeNeighbour(int slot, int col, int row) {
        return col >= 0 && row >= 0 && col < columns && row < rows && slotAtCell(col, row) < 0
                && isNeighbourCell(slotCol[slot], slotRow[slot], col, row);
    }

    private static boolean isNeighbourCell(int c0, int r0, int c, int r) {
        for (int d = 0; d < 6; d++) {
            if (neighbourCol(c0, d) == c && neighbourRow(c0, r0, d) == r) {
                return true;
            }
        }
        return false;
    }

    /** Column of the neighbour cell in direction dir (0 N, 1 S, 2 NW, 3 NE, 4 SW, 5 SE). */
    static int neighbourCol(int c, int dir) {
        return dir == 0 || dir == 1 ? c : dir == 2 || dir == 4 ? c - 1 : c + 1;
    }

    static int neighbourRow(int c, int r, int dir) {
        boolean odd = (c & 1) != 0;
        switch (dir) {
            case 0:
                return r - 1;
            case 1:
                return r + 1;
            case 2:
            case 3:
                return odd ? r - 1 : r;
            default:
                return odd ? r : r + 1;
        }
    }

    private static int indexOfCell(int[] cs, int[] rs, int n, int c, int r) {
        for (int i = 0; i < n; i++) {
            if (cs[i] == c && rs[i] == r) {
                return i;
            }
        }
        return -1;
    }
}
