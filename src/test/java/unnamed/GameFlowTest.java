package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The play jobs from the main menu, driven by keys as a player drives them: new game setup, a human turn
 * through each landing, computer turns, auction, raising money, bankruptcy, results and continuing a
 * saved game. Dice are steered by seeding MathUtil just before the program rolls.
 */
public class GameFlowTest {

    /** Seeds the program's random numbers so that its next two dice are a and b. */
    static void dice(int a, int b) {
        for (int s = 0;; s++) {
            Random r = new Random(s);
            if (r.nextInt(6) == a - 1 && r.nextInt(6) == b - 1) {
                MathUtil.seed(s);
                return;
            }
        }
    }

    static boolean dialog(Phone p) throws Exception {
        return (Boolean) Phone.get(p.host(), "animating");
    }

    static String dialogText(Phone p) throws Exception {
        return String.join(" ", (String[]) Phone.get(Phone.get(p.host(), "hudPanel"), "lines"));
    }

    /** Runs until a message or prompt with this command for fire is up, then answers it with fire. */
    static void answer(Phone p, int command) throws Exception {
        ScreenHost h = p.host();
        for (int t = 0; t < 30000; t += 40) {
            if (dialog(p) && ((Integer) Phone.get(h, "messageTarget") == command
                    || (Integer) Phone.get(h, "colCount") == command)) {
                p.press(16);
                return;
            }
            p.run(40);
        }
        throw new AssertionError("no dialog for " + command + "; state " + p.state()
                + (dialog(p) ? ", dialog: " + dialogText(p) : ""));
    }

    /** Runs until the state is reached with no dialog up. */
    static void await(Phone p, int state) throws Exception {
        for (int t = 0; t < 30000; t += 40) {
            if (p.state() == state && !dialog(p)) {
                p.run(400);
                return;
            }
            p.run(40);
        }
        throw new AssertionError("state " + state + " not reached; state " + p.state()
                + (dialog(p) ? ", dialog: " + dialogText(p) : ""));
    }

    /** Moves the menu cursor down to the row of the action and picks it with fire. */
    static void choose(Phone p, int action) throws Exception {
        MenuPanel menu = (MenuPanel) Phone.get(p.host(), "commands");
        int[] ids = (int[]) Phone.get(menu, "actionIds");
        int row = 0;
        while (ids[row] != action) {
            row++;
            assertTrue("no menu row " + action, row < (Integer) Phone.get(menu, "count"));
        }
        while ((Integer) Phone.get(menu, "cursor") != row) {
            p.press(2);
        }
        p.press(16);
    }

    /** Main menu entry by right presses, then fire. */
    static void mainMenu(Phone p, int item) throws Exception {
        while ((Integer) Phone.get(p.host(), "hitRow") != item) {
            p.press(8);
        }
        p.press(16);
    }

    /** First run to the main menu with the tutorial tips switched off in Options. */
    static Phone phone() throws Exception {
        Phone p = new Phone();
        p.toMainMenu();
        mainMenu(p, 3);
        await(p, 57);
        choose(p, 1015);
        p.press(64);
        await(p, 50);
        return p;
    }

    /**
     * New game on the first board with the seats' types (0 empty, 1 human, 2 computer); the turn-order roll
     * is seeded so that the first seat starts. Returns at the first turn.
     */
    static void newGame(Phone p, int... types) throws Exception {
        seededGame(p, -1, types);
    }

    /** As above, with the seed for the turn-order roll given (-1: the first seat rolls a double six). */
    static void seededGame(Phone p, int seed, int... types) throws Exception {
        mainMenu(p, 1);
        await(p, 51);
        p.press(16);
        await(p, 53);
        int[] type = (int[]) Phone.get(p.host(), "costs");
        for (int seat = 0; seat < 4; seat++) {
            while (type[seat] != types[seat]) {
                p.press(8);
            }
            p.press(2);
            if (type[seat] != 0) {
                p.press(2);
            }
        }
        if (seed < 0) {
            dice(6, 6);
        } else {
            MathUtil.seed(seed);
        }
        p.press(16);
        await(p, 54);
        p.press(16);
        answer(p, 1003);
    }

    /** Picks the turn-menu roll with the dice seeded to a and b. */
    static void roll(Phone p, int a, int b) throws Exception {
        await(p, 11);
        dice(a, b);
        choose(p, 202);
    }

    /** Answers every message until a human's turn menu is up (computer turns, hand-overs). */
    static void untilTurn(Phone p) throws Exception {
        for (int t = 0; t < 60000 && (p.state() != 11 || dialog(p)); t += 40) {
            if (dialog(p)) {
                p.press(16);
            }
            p.run(40);
        }
        await(p, 11);
    }

    /** Menu 3 "done", the confirmation if asked, then menu 5 "end turn". */
    static void endTurn(Phone p) throws Exception {
        done(p);
        await(p, 15);
        choose(p, 213);
    }

    static void done(Phone p) throws Exception {
        await(p, 13);
        choose(p, 218);
        if (dialog(p)) {
            answer(p, 219);
        }
    }

    static void buyAndEnd(Phone p) throws Exception {
        await(p, 12);
        choose(p, 207);
        answer(p, 208);
        endTurn(p);
        untilTurn(p);
    }

    static Object model(String field) throws Exception {
        java.lang.reflect.Field f = BoardTables.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Doubles onto the card square: the card is shown, then the doubles roll again. */
    static void drawCardThenRollAgain(Phone p, int a, int b) throws Exception {
        roll(p, 1, 1);
        await(p, 42);
        p.run(2000);
        p.press(16);
        done(p);
        await(p, 14);
        choose(p, 213);
        roll(p, a, b);
    }

    @Test
    public void newGameSetupTakesBoardVariantViewSeatsTokensDifficultyAndRollsTheOrder() throws Exception {
        try (Phone p = phone()) {
            mainMenu(p, 1);
            await(p, 51);
            p.press(8); // board row: the second board
            p.press(2);
            p.press(8); // view row: the board facts
            await(p, 52);
            p.press(2);
            p.press(8); // variant row: the mixed one
            p.press(1);
            p.press(4); // view row: back to the preview
            await(p, 51);
            p.press(16);
            await(p, 53);
            int[] type = (int[]) Phone.get(p.host(), "costs");
            int[] token = (int[]) Phone.get(p.host(), "dirY");
            p.press(2);
            p.press(2);
            p.press(8); // seat 2: computer -> empty, one player left
            p.press(16);
            assertTrue("refused with one player", dialog(p) && p.state() == 53);
            p.press(16);
            p.press(8);
            p.press(8); // seat 2: empty -> human -> computer
            p.press(1);
            p.press(1);
            p.press(8); // seat 1: human -> computer, no human left
            p.press(16);
            assertTrue("refused without a human", dialog(p) && p.state() == 53);
            p.press(16);
            p.press(4); // seat 1: computer -> human
            p.press(2);
            int first = token[0];
            p.press(8); // seat 1: the next free token
            p.press(1);
            p.press(1); // up from the first row wraps to the difficulty
            p.press(8);
            assertEquals(1, type[0]);
            assertEquals(2, type[1]);
            dice(6, 6);
            p.press(16);
            await(p, 54);
            p.press(16);
            answer(p, 1003);
            await(p, 11);
            assertEquals(40, BoardTables.squareCount());
            assertEquals(Boolean.TRUE, model("randomized"));
            assertEquals(1, model("difficulty"));
            assertEquals(2, BoardTables.playerCount());
            assertTrue(BoardTables.getPlayer(0).isHuman() && !BoardTables.getPlayer(1).isHuman());
            assertTrue(token[0] != first && token[0] != token[1]);
            assertEquals(token[0], BoardTables.getPlayer(0).getColor());
            assertEquals("the double six starts", 0, BoardTables.currentPlayerIndex());
        }
    }

    @Test
    public void humanBuysEndsTheTurnHandsThePhoneOverAndCollectsRent() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 1, 0, 0);
            roll(p, 1, 2);
            await(p, 12);
            choose(p, 207);
            answer(p, 208);
            await(p, 13);
            assertEquals(0, BoardTables.ownerOf(3));
            endTurn(p);
            answer(p, 223); // "pass the phone" to the second human
            roll(p, 2, 1);
            answer(p, 226); // the rent message
            await(p, 13);
            assertEquals(15000000 - BoardTables.price(3) + BoardTables.rent(3, 0), BoardTables.getPlayer(0).getCash());
            assertEquals(15000000 - BoardTables.rent(3, 0), BoardTables.getPlayer(1).getCash());
        }
    }

    @Test
    public void declinedSquareIsAuctionedToTheComputerWhichThenPlaysItsTurn() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 2, 0, 0);
            roll(p, 1, 2);
            await(p, 12);
            choose(p, 210);
            answer(p, 211);
            answer(p, 555);
            await(p, 36);
            choose(p, 550);
            await(p, 37);
            p.press(16); // the lowest raise
            answer(p, 557); // the computer's bid; no hand-over follows with one human
            await(p, 36);
            choose(p, 551);
            answer(p, 558);
            await(p, 13);
            assertEquals(1, BoardTables.ownerOf(3));
            assertTrue(BoardTables.getPlayer(1).getCash() < 15000000);
            endTurn(p);
            dice(4, 5);
            untilTurn(p);
            assertEquals(9, BoardTables.getPlayer(1).getPosition());
            assertEquals(0, BoardTables.currentPlayerIndex());
        }
    }

    @Test
    public void cardIsKeptDoublesRollAgainAndJailIsLeftWithTheCardOrByPaying() throws Exception {
        try (Phone p = phone()) {
            seededGame(p, 92, 1, 1, 0, 0); // seed 92: blue starts and the jail card is on top of the deck
            drawCardThenRollAgain(p, 3, 4);
            await(p, 12);
            assertTrue(BoardTables.getPlayer(0).hasJailCard());
            assertEquals(9, BoardTables.getPlayer(0).getPosition());
            buyAndEnd(p);
            roll(p, 1, 2);
            buyAndEnd(p); // brown on 3
            roll(p, 5, 3); // blue to the go-to-jail square
            answer(p, 229);
            await(p, 15);
            assertTrue(BoardTables.getPlayer(0).isJailed());
            choose(p, 213);
            untilTurn(p);
            roll(p, 1, 2);
            buyAndEnd(p); // brown on 6
            choose(p, 216); // blue uses the card
            answer(p, 232);
            await(p, 11);
            assertTrue(!BoardTables.getPlayer(0).isJailed() && !BoardTables.getPlayer(0).hasJailCard());
            roll(p, 1, 3);
            buyAndEnd(p); // blue on 14
            roll(p, 5, 6); // brown to jail
            answer(p, 229);
            await(p, 15);
            choose(p, 213);
            untilTurn(p);
            roll(p, 1, 2);
            buyAndEnd(p); // blue on 17
            choose(p, 217); // brown pays
            answer(p, 230);
            await(p, 11);
            assertEquals(false, BoardTables.getPlayer(1).isJailed());
        }
    }

    @Test
    public void keptCardsMoveTheTokenAStepFurtherAndWaiveTheRent() throws Exception {
        try (Phone p = phone()) {
            seededGame(p, 1022, 1, 1, 0, 0); // seed 1022: the move card, then the rent card on top
            drawCardThenRollAgain(p, 3, 4); // blue: 2 + 7 reaches 9
            answer(p, 913); // use the move card
            p.press(8); // one step on
            p.press(16);
            answer(p, 916);
            buyAndEnd(p);
            assertEquals(0, BoardTables.ownerOf(12));
            drawCardThenRollAgain(p, 5, 3); // brown: 2 + 8 reaches blue's 12
            answer(p, 917); // use the rent card
            await(p, 13);
            assertEquals(15000000, BoardTables.getPlayer(1).getCash());
            assertTrue(!BoardTables.getPlayer(1).hasCard(1) && !BoardTables.getPlayer(0).hasCard(0));
        }
    }

    @Test
    public void jailIsLeftByDoublesOrAfterTheThirdFailedRollThenABonusIsDeclined() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 1, 0, 0);
            roll(p, 4, 5);
            buyAndEnd(p); // blue on 9
            roll(p, 1, 2);
            buyAndEnd(p); // brown on 3
            roll(p, 5, 3); // blue to jail
            answer(p, 229);
            await(p, 15);
            choose(p, 213);
            untilTurn(p);
            roll(p, 2, 4); // brown on 9: rent
            answer(p, 226);
            endTurn(p);
            untilTurn(p);
            for (int turn = 1; turn <= 3; turn++) {
                roll(p, 1, 2); // blue fails
                if (turn < 3) {
                    await(p, 15);
                    assertTrue(BoardTables.getPlayer(0).isJailed());
                    choose(p, 213);
                    untilTurn(p);
                    roll(p, turn == 1 ? 5 : 1, turn == 1 ? 3 : 2); // brown: to jail, then a failed roll
                    if (turn == 1) {
                        answer(p, 229);
                    }
                    await(p, 15);
                    choose(p, 213);
                    untilTurn(p);
                }
            }
            answer(p, 234); // the third failure pays the fine
            await(p, 16); // and walks on to the event square: the bonus choice
            assertTrue(!BoardTables.getPlayer(0).isJailed() && BoardTables.getPlayer(0).getPosition() == 13);
            choose(p, 704);
            answer(p, 706);
            endTurn(p);
            untilTurn(p);
            roll(p, 2, 2); // brown's doubles open the jail
            answer(p, 224);
            await(p, 12);
            assertTrue(!BoardTables.getPlayer(1).isJailed() && BoardTables.getPlayer(1).getPosition() == 14);
        }
    }

    /** Blue bids all its cash for the first square against brown, who buys square 9 next. */
    static void allInAuction(Phone p) throws Exception {
        newGame(p, 1, 1, 0, 0);
        roll(p, 1, 2);
        await(p, 12);
        choose(p, 210);
        answer(p, 211);
        answer(p, 555);
        await(p, 36);
        choose(p, 550);
        await(p, 37);
        p.press(2);
        p.canvas.keyPressed(8); // held: the amount climbs ever faster up to the cash
        p.run(14000);
        p.canvas.keyReleased(8);
        p.press(16);
        answer(p, 556); // to brown
        await(p, 36);
        choose(p, 551);
        answer(p, 558);
        assertEquals(0, BoardTables.getPlayer(0).getCash());
        endTurn(p);
        roll(p, 4, 5);
        buyAndEnd(p);
    }

    @Test
    public void debtIsCoveredByRaisingMoney() throws Exception {
        try (Phone p = phone()) {
            allInAuction(p);
            roll(p, 2, 4); // blue on brown's square 9
            answer(p, 226);
            done(p);
            await(p, 15);
            choose(p, 214);
            answer(p, 619);
            await(p, 15);
            assertTrue(BoardTables.isMortgaged(3));
            assertEquals(BoardTables.mortgageValue(3) - BoardTables.rent(9, 0), BoardTables.getPlayer(0).getCash());
            choose(p, 213);
            untilTurn(p);
            assertEquals(1, BoardTables.currentPlayerIndex());
        }
    }

    @Test
    public void bankruptcyEndsTheGameOnTheResultsScreenThenTheMainMenu() throws Exception {
        try (Phone p = phone()) {
            allInAuction(p);
            roll(p, 1, 1); // blue on the tax square, which its assets cannot cover
            answer(p, 900);
            done(p);
            await(p, 14);
            choose(p, 222);
            await(p, 15);
            choose(p, 215);
            answer(p, 213);
            await(p, 45);
            assertEquals(1, BoardTables.rankedPlayerIndex(0));
            p.run(3000);
            p.press(16);
            answer(p, 1004);
            await(p, 50);
        }
    }

    @Test
    public void continueResumesTheSavedTurnAfterARestart() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 1, 0, 0);
            roll(p, 1, 2);
            buyAndEnd(p);
            p.canvas.update(); // the phone is interrupted: the game is saved
            roll(p, 4, 5); // play goes on, unsaved
            await(p, 12);
        }
        try (Phone p = new Phone(true)) {
            p.runUntilState(49, 20000);
            p.press(32);
            await(p, 50);
            mainMenu(p, 1); // a new game would replace the saved one: declined
            assertTrue(dialog(p));
            p.press(64);
            await(p, 50);
            mainMenu(p, 0); // continue
            await(p, 11);
            assertEquals(1, BoardTables.currentPlayerIndex());
            assertEquals(0, BoardTables.getPlayer(1).getPosition());
            assertEquals(0, BoardTables.ownerOf(3));
            roll(p, 4, 5);
            await(p, 12);
        }
    }
}
