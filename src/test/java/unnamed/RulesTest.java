package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The rules model (BoardTables, KeyState) with the real ScreenHost of a phone as its view: a spy of it
 * records the events and transfers and runs the real handlers, which call back into the model.
 */
public class RulesTest {
    private static Phone phone;
    private static ScreenHost view;
    private static final List<int[]> events = new ArrayList<>();
    private static final List<int[]> transfers = new ArrayList<>();
    private MockedStatic<MathUtil> dice;

    @Before
    public void controlDice() {
        dice = Mockito.mockStatic(MathUtil.class, Mockito.CALLS_REAL_METHODS);
    }

    @After
    public void releaseDice() {
        dice.close();
    }

    @AfterClass
    public static void closePhone() {
        if (phone != null) {
            phone.close();
            phone = null;
        }
    }

    /** The next rolls show these faces, over and over. */
    private void roll(int... faces) {
        int[] next = {0};
        dice.when(() -> MathUtil.random(6)).thenAnswer(i -> faces[next[0]++ % faces.length] - 1);
    }

    /** A started game on board 0, player 0 to move; seat i is human when bit i of humans is set. */
    private static void game(int players, int humans) throws Exception {
        attachView();
        BoardTables.newGame();
        BoardTables.loadBoard(0, false);
        BoardTables.initPlayers(players);
        for (int i = 0; i < players; i++) {
            BoardTables.getPlayer(i).setColor(i);
            BoardTables.getPlayer(i).setHuman((humans >> i & 1) != 0);
        }
        BoardTables.command(18, 1);
        BoardTables.setCurrentPlayerIndex(0);
        BoardTables.command(2);
        BoardTables.command(4);
        events.clear();
        transfers.clear();
    }

    /** The phone's ScreenHost, spied on, as the model's view. */
    private static void attachView() throws Exception {
        if (phone == null) {
            phone = new Phone();
            phone.toMainMenu();
            view = Mockito.spy(phone.host());
            doAnswer(i -> {
                events.add(new int[] {i.getArgument(0), i.getArgument(1)});
                return i.callRealMethod();
            }).when(view).handleEvent(anyInt(), anyInt());
            doAnswer(i -> {
                transfers.add(new int[] {i.getArgument(0), i.getArgument(1), i.getArgument(2), i.getArgument(3)});
                return i.callRealMethod();
            }).when(view).onTransfer(anyInt(), anyInt(), anyInt(), anyInt());
        }
        BoardTables.attachView(view);
    }

    private static KeyState player(int i) {
        return BoardTables.getPlayer(i);
    }

    private static int sq(int propId) {
        return BoardTables.propertySquare(propId);
    }

    private static void turn(int p) throws Exception {
        set("current", p);
    }

    /** Player p buys these properties (standing on each). */
    private static void own(int p, int... props) throws Exception {
        int was = BoardTables.currentPlayerIndex();
        turn(p);
        for (int prop : props) {
            player(p).position = sq(prop);
            assertEquals(1, BoardTables.command(12));
        }
        turn(was);
        transfers.clear();
    }

    /** The current player rolls 1 + 2 from the square three steps before slot and moves: the landing result. */
    private int landOn(int slot) {
        int from = 0;
        while (BoardTables.moveTarget(from, 3) != slot) {
            from++;
        }
        BoardTables.currentPlayer().position = from;
        roll(1, 2);
        BoardTables.command(5);
        BoardTables.command(6);
        assertEquals(slot, BoardTables.currentPlayer().getTarget());
        return BoardTables.lastResult();
    }

    private static boolean sent(int event, int value) {
        for (int[] e : events) {
            if (e[0] == event && e[1] == value) {
                return true;
            }
        }
        return false;
    }

    private static int lastEvent() {
        return events.isEmpty() ? 0 : events.get(events.size() - 1)[0];
    }

    private static void set(String name, int value) throws Exception {
        Field f = BoardTables.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    @Test
    public void rentFollowsTheLevelTheWholeGroupAndMortgages() throws Exception {
        game(2, 3);
        int a = sq(2);
        assertEquals(100000, BoardTables.rent(a, 0));
        assertEquals(4500000, BoardTables.rent(a, 8));
        own(1, 2, 3);
        assertEquals(100000, BoardTables.currentRent(a));
        own(1, 4);
        assertEquals(200000, BoardTables.currentRent(a));
        turn(1);
        player(1).cash = 50000000;
        BoardTables.command(1000, 1);
        BoardTables.command(1005, a);
        BoardTables.command(1005, a);
        BoardTables.command(1002);
        assertEquals(BoardTables.rent(a, 2), BoardTables.currentRent(a));
        BoardTables.command(1003, sq(3));
        transfers.clear();

        turn(0);
        int cash0 = player(0).getCash();
        int cash1 = player(1).getCash();
        assertEquals(1007, landOn(a));
        assertEquals(600000, BoardTables.amountDue());
        BoardTables.command(11);
        assertEquals(cash0 - 600000, player(0).getCash());
        assertEquals(cash1 + 600000, player(1).getCash());
        assertArrayEquals(new int[] {0, 1, 600000, 2}, transfers.get(0));
        assertEquals(1, transfers.size());
        assertEquals(1005, landOn(sq(3)));
        assertEquals(0, BoardTables.amountDue());
    }

    @Test
    public void doublesRollAgainAndTheThirdDoubleSendsToJail() throws Exception {
        game(2, 3);
        for (int n = 1; n <= 2; n++) {
            roll(3, 3);
            BoardTables.command(5);
            assertTrue(BoardTables.isDouble() && BoardTables.hasExtraRoll() && BoardTables.isRollAllowed());
            BoardTables.command(6);
            assertEquals(0, BoardTables.nextPlayerIndex());
            BoardTables.command(4);
            assertEquals(0, BoardTables.currentPlayerIndex());
        }
        BoardTables.command(5);
        assertTrue(BoardTables.goToJailPending());
        assertFalse(BoardTables.hasExtraRoll());
        BoardTables.command(8);
        assertTrue(player(0).isJailed());
        assertEquals(-2, BoardTables.squareKind(player(0).getPosition()));
        assertEquals(1, BoardTables.nextPlayerIndex());
        roll(1, 2);
        BoardTables.command(4);
        BoardTables.command(5);
        assertFalse(BoardTables.hasExtraRoll());
        assertEquals(0, BoardTables.nextPlayerIndex());
    }

    @Test
    public void eachWayOutOfJail() throws Exception {
        game(2, 3);
        KeyState p = player(0);
        // the fine, only with the money for it
        BoardTables.command(8);
        p.cash = 400000;
        BoardTables.command(9);
        assertTrue(p.isJailed());
        p.cash = 600000;
        BoardTables.command(9);
        assertFalse(p.isJailed());
        assertEquals(100000, p.getCash());
        // the card
        BoardTables.command(8);
        p.cards = 1 << 2;
        assertTrue(p.hasJailCard());
        BoardTables.command(10);
        assertFalse(p.isJailed() || p.hasJailCard());
        // doubles: out and moving, without another roll
        BoardTables.command(8);
        roll(2, 2);
        BoardTables.command(5);
        assertFalse(p.isJailed());
        assertTrue(p.leftJailThisRoll() && sent(2019, 4));
        assertFalse(BoardTables.hasExtraRoll());
        // the third failed roll forces the fine, even into debt
        BoardTables.command(8);
        roll(1, 2);
        BoardTables.command(5);
        BoardTables.command(5);
        assertFalse(sent(3, 0));
        BoardTables.command(5);
        assertTrue(sent(3, 0) && p.isJailed());
        BoardTables.command(9, 1);
        assertFalse(p.isJailed());
        assertEquals(100000 - 500000, p.getCash());
    }

    @Test
    public void passingTheStartPaysOnceWhenTheTokenEntersIt() throws Exception {
        game(2, 3);
        KeyState p = player(0);
        int n = BoardTables.squareCount();
        p.position = n - 2;
        roll(1, 2);
        BoardTables.command(5);
        BoardTables.command(6);
        assertEquals(1, p.getTarget());
        int cash = p.getCash();
        BoardTables.onTokenEnter(0, n - 1);
        assertEquals(cash, p.getCash());
        BoardTables.onTokenEnter(0, 0);
        assertTrue(sent(3003, 0));
        assertEquals(cash + 1000000, p.getCash());
        BoardTables.onTokenEnter(0, 1);
        BoardTables.command(4);
        assertEquals(cash + 1000000, p.getCash());
        // a move the board never walks is paid at the next command, without the dialog
        turn(0);
        events.clear();
        p.position = n - 2;
        BoardTables.command(5);
        BoardTables.command(6);
        BoardTables.command(4);
        assertEquals(cash + 2000000, p.getCash());
        assertFalse(sent(3003, 0));
    }

    @Test
    public void buyingOnlyWithTheMoneyAndTheComputerDecides() throws Exception {
        game(2, 1);
        KeyState p = player(0);
        assertEquals(1006, landOn(sq(20)));
        p.cash = 3400000;
        assertEquals(0, BoardTables.command(12));
        assertEquals(-1, BoardTables.ownerOf(sq(20)));
        p.cash = 3500000;
        assertEquals(1, BoardTables.command(12));
        assertEquals(0, BoardTables.ownerOf(sq(20)));
        assertEquals(0, p.getCash());
        assertArrayEquals(new int[] {0, -1, 3500000, 3}, transfers.get(0));
        // the computer buys with money to spare and declines without
        BoardTables.command(4);
        assertEquals(1, BoardTables.currentPlayerIndex());
        assertEquals(1006, landOn(sq(5)));
        assertEquals(2008, BoardTables.command(14));
        assertTrue(sent(2008, 1) && BoardTables.ownerOf(sq(5)) == 1);
        turn(1);
        assertEquals(1006, landOn(sq(6)));
        player(1).cash = BoardTables.price(sq(6)) + 100000;
        assertEquals(2009, BoardTables.command(14));
        BoardTables.command(13);
        assertEquals(-1, BoardTables.ownerOf(sq(6)));
        assertEquals(0, BoardTables.command(14));
    }

    @Test
    public void auctionWithTheComputerBiddingAndPassing() throws Exception {
        game(2, 1);
        int s = sq(20);
        BoardTables.command(3000, s);
        BoardTables.command(3003, 0, 10000);
        BoardTables.command(3004, 1);
        int bid = BoardTables.currentBid();
        assertTrue(lastEvent() == 2016 || lastEvent() == 2018);
        assertTrue(bid > 10000 && bid % 10000 == 0);
        BoardTables.command(3003, 0, -1);
        BoardTables.command(3002);
        assertEquals(1, BoardTables.ownerOf(s));
        assertEquals(15000000 - bid, player(1).getCash());
        // above its limit the computer passes and the human pays its bid
        s = sq(21);
        BoardTables.command(3000, s);
        BoardTables.command(3003, 0, 9000000);
        BoardTables.command(3004, 1);
        assertEquals(2017, lastEvent());
        BoardTables.command(3002);
        assertEquals(0, BoardTables.ownerOf(s));
        assertEquals(6000000, player(0).getCash());
        // nobody bids: nobody gets it
        BoardTables.command(3000, sq(19));
        BoardTables.command(3002);
        assertEquals(-1, BoardTables.ownerOf(sq(19)));
    }

    @Test
    public void theComputerAcceptsAGoodTradeAndRejectsABadOne() throws Exception {
        game(2, 1);
        own(1, 0, 8);
        BoardTables.command(2000, 0, 1);
        BoardTables.command(2005, 0, 1);
        BoardTables.command(2007, 2000000);
        assertTrue(BoardTables.isTradeValid());
        BoardTables.command(2008, 1);
        assertEquals(2013, lastEvent());
        BoardTables.command(2002);
        assertEquals(0, BoardTables.ownerOf(sq(0)));
        assertEquals(13000000, player(0).getCash());
        assertEquals(15000000 - 2400000 + 2000000, player(1).getCash());
        // nothing for a property: a counter-offer asking money first, then no
        BoardTables.command(2000, 0, 1);
        BoardTables.command(2005, 8, 1);
        BoardTables.command(2008, 1);
        assertEquals(2015, lastEvent());
        assertTrue(BoardTables.tradeAmount() >= 1800000);
        BoardTables.command(2101);
        BoardTables.command(2007, 0);
        BoardTables.command(2008, 1);
        assertEquals(2014, lastEvent());
        BoardTables.command(2001);
        assertEquals(1, BoardTables.ownerOf(sq(8)));
    }

    @Test
    public void buildingMortgagingAndRedeemingWithTheirLimits() throws Exception {
        game(2, 3);
        KeyState p = player(0);
        own(0, 0, 2);
        int a = sq(0);
        assertFalse(BoardTables.canAddUnit(a, 0) || BoardTables.canAddUnit(a, 1)); // the group is incomplete
        own(0, 1);
        p.cash = 3000000;
        BoardTables.command(1000, 0);
        for (int i = 0; i < 9; i++) {
            BoardTables.command(1005, a);
        }
        assertEquals(6, BoardTables.pendingUnits(a, 0));
        assertEquals(3000000, BoardTables.pendingCost());
        BoardTables.command(1001);
        assertEquals(0, BoardTables.pendingUnits(a, 0));
        p.cash = 50000000;
        for (int i = 0; i < 9; i++) {
            BoardTables.command(i < 6 ? 1005 : 1006, a);
        }
        assertEquals(8, BoardTables.pendingUnits(a, 0) + BoardTables.pendingUnits(a, 1));
        assertFalse(BoardTables.canAddUnit(a, 0) || BoardTables.canAddUnit(a, 1));
        BoardTables.command(1007, a);
        BoardTables.command(1002);
        assertEquals(5, BoardTables.unitCount(a, 0));
        assertEquals(2, BoardTables.unitCount(a, 1));
        assertEquals(50000000 - 2500000 - 2000000, p.getCash());
        assertEquals(0, BoardTables.pendingUnits(a, 0));
        // a mortgage in the group stops building; redeeming needs the money
        BoardTables.command(1003, sq(1));
        assertTrue(BoardTables.isMortgaged(sq(1)));
        assertEquals(45500000 + 400000, p.getCash());
        assertFalse(BoardTables.canAddUnit(a, 0) || BoardTables.canAddUnit(a, 1));
        p.cash = 300000;
        assertEquals(0, BoardTables.command(1004, sq(1)));
        p.cash = 500000;
        assertEquals(1, BoardTables.command(1004, sq(1)));
        assertFalse(BoardTables.isMortgaged(sq(1)));
        assertEquals(100000, p.getCash());
    }

    /** Draws card c for the current player and applies it (the view's command 4000). */
    private static void draw(int c) throws Exception {
        set("card", c);
        events.clear();
        BoardTables.command(4000);
    }

    @Test
    public void aCardOfEachKindOfOutcome() throws Exception {
        game(2, 1);
        KeyState p = player(0);
        // keepable
        draw(2);
        assertTrue(p.hasJailCard() && lastEvent() == 4008);
        draw(3);
        // money, received (more with the bonus card) and paid
        draw(4);
        assertTrue(sent(4010, 3000000));
        draw(5);
        assertTrue(sent(4009, 1000000));
        assertEquals(15000000 + 3000000 - 1000000, p.getCash());
        // move: to the start (the view moves the token and lands it), again by the dice, to jail
        p.position = 5;
        draw(7);
        assertTrue(sent(4011, 0));
        assertEquals(0, p.getPosition());
        draw(9);
        assertEquals(4000, lastEvent());
        draw(6);
        assertEquals(4001, lastEvent());
        // property: the human chooses one at half price, the computer takes its own choice
        draw(11);
        assertEquals(4003, lastEvent());
        BoardTables.command(4007, sq(21));
        assertEquals(0, BoardTables.ownerOf(sq(21)));
        turn(1);
        draw(11);
        assertEquals(4103, lastEvent());
        assertEquals(1, BoardTables.ownerOf(events.get(events.size() - 1)[1]));
        // units: the computer removes one of the rival's units; the human chooses where to add one
        turn(0);
        BoardTables.command(4005, sq(21));
        assertEquals(1, BoardTables.unitCount(sq(21), 0));
        turn(1);
        draw(12);
        assertTrue(sent(4104, sq(21)));
        assertEquals(0, BoardTables.unitCount(sq(21), 0));
        turn(0);
        draw(13);
        assertEquals(4005, lastEvent());
        // map item: forced on the human, who cannot cancel it
        draw(15);
        assertTrue(sent(4007, 0));
        assertFalse(BoardTables.forcedMoveCancellable());
    }

    @Test
    public void debtIsRaisedOrEndsTheGameWithTheRanking() throws Exception {
        game(3, 7);
        own(1, 20);
        own(2, 0);
        player(0).cash = 20000000;
        turn(1);
        player(1).cash = -1000000;
        assertTrue(BoardTables.hasLiquidAssets() && BoardTables.canCoverDebt());
        BoardTables.command(15);
        assertTrue(BoardTables.isMortgaged(sq(20)));
        assertEquals(750000, player(1).getCash());
        player(1).cash = -1000000;
        assertFalse(BoardTables.canCoverDebt());
        BoardTables.command(4);
        assertTrue(sent(1, 1));
        assertFalse(BoardTables.isGameRunning());
        assertEquals(45, Phone.get(view, "nextState"));
        assertEquals(0, BoardTables.rankedPlayerIndex(0));
        assertEquals(2, BoardTables.rankedPlayerIndex(1));
        assertEquals(1, BoardTables.rankedPlayerIndex(2));
        assertEquals(player(0), BoardTables.winner());
    }

    /** One computer turn as the view runs it (state 10 polls command 14); false once the game is over. */
    private static boolean computerTurn() {
        for (int step = 0; step < 100; step++) {
            events.clear();
            switch (BoardTables.command(14)) {
                case 2002:
                    BoardTables.command(5);
                    if (BoardTables.currentPlayer().isJailed()) {
                        if (!sent(3, BoardTables.currentPlayerIndex())) {
                            break;
                        }
                        BoardTables.command(9, 1);
                    } else if (BoardTables.goToJailPending()) {
                        BoardTables.command(8);
                        break;
                    }
                    move();
                    break;
                case 2009:
                    BoardTables.command(13);
                    auction(BoardTables.currentPlayer().getPosition());
                    break;
                case 2003: case 2004: case 2005: case 2006: case 2007: case 2008: case 2011: case 2012: case 2021:
                    break;
                default:
                    BoardTables.command(4);
                    return BoardTables.isGameRunning();
            }
        }
        throw new AssertionError("the computer never ends its turn");
    }

    /** The move (state 8) and the landing (resolveAction) for a computer. */
    private static void move() {
        BoardTables.command(6);
        for (int landings = 0; landings < 5; landings++) {
            switch (BoardTables.lastResult()) {
                case 1007:
                    BoardTables.command(11);
                    return;
                case 1011:
                    BoardTables.command(8);
                    return;
                case 1009:
                    events.clear();
                    BoardTables.command(4000);
                    int[] e = events.get(events.size() - 1);
                    if (e[0] == 4000) {
                        BoardTables.command(6);
                    } else if (e[0] == 4001) {
                        BoardTables.command(8);
                        return;
                    } else if (e[0] == 4101) {
                        auction(e[1]);
                        return;
                    } else if (!sent(4011, BoardTables.currentPlayer().getPosition())) {
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
    }

    /** The view's auction: bidders in turn from the current player, passers drop out. */
    private static void auction(int slot) {
        int n = BoardTables.playerCount();
        boolean[] in = new boolean[n];
        java.util.Arrays.fill(in, true);
        int left = n;
        BoardTables.command(3000, slot);
        for (int p = BoardTables.currentPlayerIndex(); left > 1 || left == 1 && BoardTables.currentBid() == 0; p = (p + 1) % n) {
            if (in[p]) {
                BoardTables.command(3004, p);
                if (lastEvent() == 2017) {
                    in[p] = false;
                    left--;
                }
            }
        }
        BoardTables.command(3002);
    }

    private static String playComputerGame(int seed) throws Exception {
        attachView();
        MathUtil.seed(seed);
        game(3, 0);
        int turns = 0;
        while (computerTurn()) {
            assertTrue("no end after " + turns + " turns", ++turns < 3000);
        }
        StringBuilder result = new StringBuilder().append(turns);
        for (int r = 0; r < 3; r++) {
            result.append(' ').append(BoardTables.rankedPlayerIndex(r)).append(':').append(player(BoardTables.rankedPlayerIndex(r)).getAssets());
        }
        return result.toString();
    }

    @Test
    public void aComputerOnlyGameIsPlayedToTheEndTheSameWayForTheSameSeed() throws Exception {
        String first = playComputerGame(42);
        assertFalse(BoardTables.isGameRunning());
        assertTrue(sent(1, BoardTables.rankedPlayerIndex(2)));
        assertTrue(player(BoardTables.rankedPlayerIndex(2)).getCash() < 0);
        assertTrue(player(BoardTables.rankedPlayerIndex(0)).getAssets() >= player(BoardTables.rankedPlayerIndex(1)).getAssets());
        assertEquals(first, playComputerGame(42));
    }

    private static int[] snapshot() {
        KeyState p = BoardTables.currentPlayer();
        return new int[] {BoardTables.playerCount(), BoardTables.currentPlayerIndex(), p.getPosition(), p.getCash(),
                BoardTables.lastResult(), BoardTables.diceValue(0), BoardTables.diceValue(1),
                BoardTables.squareCount(), BoardTables.isGameRunning() ? 1 : 0};
    }

    /** Runs the phone to a state, answering the hints and messages on the way with fire. */
    private static void until(Phone phone, int state) throws Exception {
        for (int t = 0; t < 30 && phone.state() != state; t++) {
            phone.run(400);
            if (phone.state() != state) {
                phone.press(16);
            }
        }
        assertEquals(state, phone.state());
    }

    @Test
    public void aSavedGameResumesInTheMiddleOfTheTurnAtTheSamePhase() throws Exception {
        closePhone();
        int[] saved;
        try (Phone a = new Phone()) {
            a.toMainMenu();
            BoardTables.newGame();
            BoardTables.loadBoard(0, false);
            BoardTables.initPlayers(2);
            BoardTables.getPlayer(1).setHuman(false);
            BoardTables.command(18, 1);
            BoardTables.setCurrentPlayerIndex(0);
            a.host().onCommand(1003);
            a.runUntilState(11, 10000);
            roll(2, 1);
            a.host().onCommand(202);
            until(a, 12);
            a.canvas.saveGame();
            saved = snapshot();
            assertArrayEquals(new int[] {2, 0, 3, 15000000, 1006, 2, 1, 36, 1}, saved);
        }
        BoardTables.loadBoard(1, false);
        BoardTables.initPlayers(4);
        BoardTables.command(2);
        try (Phone b = new Phone(true)) {
            b.runUntilState(49, 20000);
            b.press(32);
            b.runUntilState(50, 15000);
            assertArrayEquals(saved, snapshot());
            b.press(16);
            until(b, 12);
            assertEquals(1, BoardTables.command(12));
            assertEquals(0, BoardTables.ownerOf(3));
        }
    }
}
