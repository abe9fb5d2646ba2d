package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** The board view in a game begun through the menus: walks, skips, taps and the building candidates. */
public class BoardRendererTest {

    /**
     * Main menu, new game on the last board (one die, 28 squares), two human seats, turn order, up to the
     * first turn menu.
     */
    private static BoardRenderer startGame(Phone p) throws Exception {
        p.toMainMenu();
        ((boolean[]) Phone.get(p.host(), "toggles"))[2] = false; // no tutorial pop-ups
        // Each step below waits for its state number before pressing on, because a key pressed
        // while a screen is still opening may be lost.
        p.press(16);
        p.runUntilState(51, 3000);
        // Four steps along the board row reach the last board, which the check on 28 squares
        // confirms.
        for (int i = 0; i < 4; i++) {
            p.press(8);
        }
        p.press(16);
        p.runUntilState(53, 3000);
        p.press(2);
        p.press(2);
        p.press(4); // second seat: computer -> human
        p.press(16);
        p.runUntilState(54, 3000);
        // The turn order is rolled here. The wait lets it finish before the key that leaves the
        // screen.
        p.run(4000);
        p.press(32);
        p.runUntilState(11, 10000);
        // Both roll tests depend on this count: from square 27 any die lands on 0 to 5.
        assertEquals(28, BoardTables.squareCount());
        return (BoardRenderer) Phone.get(p.host(), "board");
    }

    /**
     * From the last square the roll of one die passes or reaches the start. The board must report every square the
     * token enters, the start once, and end with the camera on the model's target.
     */
    private static void rollFromLastSquare(Phone p, boolean skip) throws Exception {
        BoardRenderer board = startGame(p);
        int me = BoardTables.currentPlayerIndex();
        // Square 27 is the last of 28, so every roll of one die passes or lands on the start
        // square 0.
        BoardTables.currentPlayer().position = 27;
        List<Integer> entered = new ArrayList<>();
        Set<Integer> players = new HashSet<>();
        // CALLS_REAL_METHODS keeps every other static of BoardTables real. The stub records each
        // entry and then calls the real method, so play runs as usual. Closing the mock restores
        // the class before the asserts below.
        try (MockedStatic<BoardTables> model = Mockito.mockStatic(BoardTables.class, Mockito.CALLS_REAL_METHODS)) {
            model.when(() -> BoardTables.onTokenEnter(Mockito.anyInt(), Mockito.anyInt())).thenAnswer(call -> {
                players.add(call.getArgument(0));
                entered.add(call.getArgument(1));
                return call.callRealMethod();
            });
            p.press(16); // roll
            p.runUntilState(8, 5000);
            // The skip tap has to arrive during the first hop, so it waits for movement to start.
            while (!board.isMoving()) {
                p.run(40);
            }
            if (skip) { // a fire tap in the first hop finishes the move at once
                p.canvas.keyPressed(16);
                p.run(40);
                p.canvas.keyReleased(16);
                // done at once, unless held on the start square by the passing-start dialog
                assertTrue(!board.isMoving() || entered.get(entered.size() - 1) == 0);
            }
            // This wait is bounded at 10 s, so a move that never ends fails the asserts instead of
            // hanging.
            for (int t = 0; p.state() == 8 && t < 10000; t += 40) {
                p.run(40);
            }
        }
        int target = BoardTables.currentPlayer().getPosition();
        List<Integer> expected = new ArrayList<>();
        // Example: a roll of 4 gives target 3 and expects [0, 1, 2, 3]. Square 27 is never
        // entered. A roll of 1 gives target 0, which is why the loop stops at target and adds it
        // separately.
        for (int s = 0; s != target; s++) {
            expected.add(s);
        }
        expected.add(target);
        assertEquals(expected, entered);
        // Only the player who rolled may be reported, even when the start square is passed.
        assertEquals(Set.of(me), players);
        assertEquals(target, board.getFocusSlot());
        assertTrue(!board.isMoving());
    }

    @Test
    public void aWalkReportsEverySquareItEntersAndPassesTheStartOnce() throws Exception {
        try (Phone p = new Phone()) {
            rollFromLastSquare(p, false);
        }
    }

    @Test
    public void finishingTheMoveAtOnceEndsOnTheSameSquareWithTheSameReports() throws Exception {
        try (Phone p = new Phone()) {
            rollFromLastSquare(p, true);
        }
    }

    @Test
    public void aTapOnACellHitsThatCell() throws Exception {
        try (Phone p = new Phone()) {
            BoardRenderer board = startGame(p);
            p.press(2);
            p.press(16); // the board browser
            p.runUntilState(17, 2000);
            // slotTotal counts every slot on the map, so buildings are covered as well as ring
            // squares.
            int n = BoardTables.slotTotal();
            int[] x = new int[n];
            int[] y = new int[n];
            for (int s = 0; s < n; s++) {
                // The camera position after focusing a slot is taken as that slot's centre.
                board.focusSquare(s, true);
                assertEquals(s, board.getFocusSlot());
                x[s] = (Integer) Phone.get(board, "cameraX");
                y[s] = (Integer) Phone.get(board, "cameraY");
            }
            // The offsets below are measured from square 3, which is now drawn at the screen
            // centre.
            board.focusSquare(3, true);
            for (int s = 0; s < n; s++) {
                int dx = x[s] - x[3];
                int dy = y[s] - y[3];
                // Only slots within 90 px across and 100 px down of the centre are tested, so they
                // lie on the screen.
                if (Math.abs(dx) < 90 && Math.abs(dy) < 100) {
                    assertEquals(s, board.hitTest(dx, dy));
                    // A point 8 px right of and 8 px above a centre must still hit the same cell.
                    assertEquals(s, board.hitTest(dx + 8, dy - 8));
                }
            }
            // the middle of the ring, halfway between the first square and the opposite corner, is bare land
            assertEquals(-1, board.hitTest((x[0] + x[14]) / 2 - x[3], (y[0] + y[14]) / 2 - y[3]));
            // The focused slot is drawn at (120, 160), so square 4 appears there shifted by its
            // offset from square 3.
            p.tap(120 + x[4] - x[3], 160 + y[4] - y[3]);
            assertEquals(4, p.host().getSelectedSquare());
        }
    }

    @Test
    public void theBuildingCandidatesAreTheCellsTheModelAllows() throws Exception {
        try (Phone p = new Phone()) {
            BoardRenderer board = startGame(p);
            java.lang.reflect.Field owner = BoardTables.class.getDeclaredField("owner");
            owner.setAccessible(true);
            ((int[]) owner.get(null))[BoardTables.squareKind(4)] = BoardTables.currentPlayerIndex();
            BoardTables.currentPlayer().position = 3; // one die lands on 4..9: no card, no jail
            p.press(16);
            // The loop buys any square landed on (12) and pays any tax (60) until the turn menu 13
            // appears. It is bounded at 20 s.
            for (int t = 0; p.state() != 13 && t < 20000; t += 40) {
                if (p.state() == 12) {
                    p.press(2);
                    p.press(16); // buy
                } else if (p.state() == 60) {
                    p.press(16); // paid the tax
                }
                p.run(40);
            }
            p.tap(120, 245); // the board browser, the middle entry
            p.runUntilState(17, 2000);
            // Focusing square 4 puts it at the screen centre, which the tap at (120, 160) relies
            // on.
            board.focusSquare(4, true);
            p.tap(120, 160); // square 4: its menu
            p.runUntilState(18, 2000);
            p.press(16); // special building (the group is not complete: no units)
            p.runUntilState(20, 2000);
            p.press(16); // the first kind on offer
            p.runUntilState(21, 2000);
            int c0 = BoardTables.cellColumn(4);
            int r0 = BoardTables.cellRow(4);
            int odd = c0 & 1;
            // These are the hex neighbours in columns shifted by parity. Odd column 5, row 2 gives
            // side cells at rows 1 and 2. Even column 4, row 2 gives rows 2 and 3.
            int[][] around = {{0, -1}, {0, 1}, {-1, -odd}, {1, -odd}, {-1, 1 - odd}, {1, 1 - odd}};
            Set<String> allowed = new HashSet<>();
            for (int[] d : around) {
                int c = c0 + d[0];
                int r = r0 + d[1];
                // A candidate must lie inside the map and hold no slot.
                if (c >= 0 && r >= 0 && c < BoardTables.mapColumns() && r < BoardTables.mapRows()
                        && BoardTables.slotAtCell(c, r) < 0) {
                    allowed.add(c + "," + r);
                }
            }
            Set<String> offered = new HashSet<>();
            // The board's candidates are compared as a set, so their order does not matter.
            int n = (Integer) Phone.get(board, "candCount");
            for (int i = 0; i < n; i++) {
                offered.add(((int[]) Phone.get(board, "candColumns"))[i] + "," + ((int[]) Phone.get(board, "candRows"))[i]);
            }
            assertEquals(allowed, offered);
            // The cursor is read before placing, as the cell the building should take.
            int c = board.getCursorColumn();
            int r = board.getCursorRow();
            int slots = BoardTables.slotTotal();
            p.press(16); // place it here
            p.press(16); // yes, pay
            p.run(3000);
            assertEquals(slots + 1, BoardTables.slotTotal());
            // A new building takes the next slot index, which is the old total.
            assertEquals(slots, BoardTables.slotAtCell(c, r));
        }
    }
}
