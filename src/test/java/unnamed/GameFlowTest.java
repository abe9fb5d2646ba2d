package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The play jobs from the main menu, driven by keys as a player drives them: new game setup, a human turn
 * through each landing, computer turns, auction, raising money, bankruptcy, results and continuing a
 * saved game. Dice are steered by seeding MathUtil just before the program rolls.
 */
public class GameFlowTest {

    /** Picks the turn-menu roll with the dice seeded to a and b. */
    static void roll(Phone p, int a, int b) throws Exception {
        p.await(11);
        // The seed has to be set just before the roll is chosen, or another draw would consume it.
        Phone.dice(a, b);
        p.choose(202);
    }

    /** Answers every message until a human's turn menu is up (computer turns, hand-overs). */
    static void untilTurn(Phone p) throws Exception {
        // This answers every dialog, computer turns included, for up to 60 s. It stops only on
        // state 11 with no dialog open.
        for (int t = 0; t < 60000 && (p.state() != 11 || p.dialog()); t += 40) {
            if (p.dialog()) {
                p.press(16);
            }
            p.run(40);
        }
        p.await(11);
    }

    /** Menu 3 "done", the confirmation if asked, then menu 5 "end turn". */
    static void endTurn(Phone p) throws Exception {
        done(p);
        p.await(15);
        p.choose(213);
    }

    static void done(Phone p) throws Exception {
        p.await(13);
        p.choose(218);
        // The confirmation appears only in some cases, so it is answered only when shown.
        if (p.dialog()) {
            p.answer(219);
        }
    }

    static void buyAndEnd(Phone p) throws Exception {
        p.await(12);
        p.choose(207);
        p.answer(208);
        endTurn(p);
        untilTurn(p);
    }

    static Object model(String field) throws Exception {
        // The private static fields of BoardTables are read by reflection. get(null) works because
        // they are static.
        java.lang.reflect.Field f = BoardTables.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Doubles onto the card square: the card is shown, then the doubles roll again. */
    static void drawCardThenRollAgain(Phone p, int a, int b) throws Exception {
        // A double 1 from the start lands on the card square. The doubles then give a second roll
        // after the card.
        roll(p, 1, 1);
        p.await(42);
        // This gives the card time to show before the key that closes it.
        p.run(2000);
        p.press(16);
        done(p);
        p.await(14);
        String label = ((ImageData[]) Phone.get(Phone.get(p.host(), "commands"), "labels"))[p.row(213)].toString().toLowerCase();
        assertTrue(label, label.contains(GameCanvas.getText(63).toString().toLowerCase())); // rolls again, as "roll dice" does
        p.choose(213);
        roll(p, a, b);
    }

    @Test
    public void newGameSetupTakesBoardVariantViewSeatsTokensDifficultyAndRollsTheOrder() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            p.mainMenu(1);
            p.await(51);
            p.press(8); // board row: the second board
            p.press(2);
            p.press(8); // view row: the board facts
            p.await(52);
            p.press(2);
            p.press(8); // variant row: the mixed one
            p.press(1);
            p.press(4); // view row: back to the preview
            p.await(51);
            p.press(16);
            p.await(53);
            int[] type = (int[]) Phone.get(p.host(), "playerTypes");
            int[] token = (int[]) Phone.get(p.host(), "playerColors");
            p.press(2);
            p.press(2);
            p.press(8); // seat 2: computer -> empty, one player left
            p.press(16);
            // Setup must refuse to start with a single player and must stay on screen 53.
            assertTrue("refused with one player", p.dialog() && p.state() == 53);
            p.press(16);
            p.press(8);
            p.press(8); // seat 2: empty -> human -> computer
            p.press(1);
            p.press(1);
            p.press(8); // seat 1: human -> computer, no human left
            p.press(16);
            // Setup must refuse to start when no seat is human.
            assertTrue("refused without a human", p.dialog() && p.state() == 53);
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
            // This seeds the order roll, so the first seat throws the double six and starts.
            Phone.dice(6, 6);
            p.press(16);
            p.await(54);
            p.press(16);
            p.answer(1003);
            p.await(11);
            // The second board has 40 squares.
            assertEquals(40, BoardTables.squareCount());
            assertEquals(Boolean.TRUE, model("randomized"));
            assertEquals(1, model("difficulty"));
            assertEquals(2, BoardTables.playerCount());
            assertTrue(BoardTables.getPlayer(0).isHuman() && !BoardTables.getPlayer(1).isHuman());
            // Stepping the token skips the taken ones, so it differs from the old token and from
            // the other seat's.
            assertTrue(token[0] != first && token[0] != token[1]);
            assertEquals(token[0], BoardTables.getPlayer(0).getColor());
            assertEquals("the double six starts", 0, BoardTables.currentPlayerIndex());
        }
    }

    @Test
    public void humanBuysEndsTheTurnHandsThePhoneOverAndCollectsRent() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            p.newGame(-1, 1, 1, 0, 0);
            roll(p, 1, 2);
            p.await(12);
            p.choose(207);
            p.answer(208);
            p.await(13);
            assertEquals(0, BoardTables.ownerOf(3));
            endTurn(p);
            p.answer(223); // "pass the phone" to the second human
            // The second human also throws 3 and lands on blue's square 3, so rent is due.
            roll(p, 2, 1);
            p.answer(226); // the rent message
            p.await(13);
            // Both players start with 15,000,000. Blue paid the price and received the rent, and
            // brown paid the rent.
            assertEquals(15000000 - BoardTables.price(3) + BoardTables.rent(3, 0), BoardTables.getPlayer(0).getCash());
            assertEquals(15000000 - BoardTables.rent(3, 0), BoardTables.getPlayer(1).getCash());
        }
    }

    /** A new game with these seats; blue rolls onto square 3, declines it, and the auction opens (36). */
    static void toAuction(Phone p, int... types) throws Exception {
        p.newGame(-1, types);
        roll(p, 1, 2);
        p.await(12);
        p.choose(210);
        p.answer(211);
        p.answer(555);
        p.await(36);
    }

    @Test
    public void declinedSquareIsAuctionedToTheComputerWhichThenPlaysItsTurn() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            toAuction(p, 1, 2, 0, 0);
            p.choose(550);
            p.await(37);
            p.press(16); // the lowest raise
            // With only one human, the computer's bid comes back without a pass-the-phone message.
            p.answer(557); // the computer's bid; no hand-over follows with one human
            p.await(36);
            p.choose(551);
            p.answer(558);
            p.await(13);
            assertEquals(1, BoardTables.ownerOf(3));
            assertTrue(BoardTables.getPlayer(1).getCash() < 15000000);
            endTurn(p);
            // This seeds the computer's roll: 4 + 5 takes it from the start to square 9.
            Phone.dice(4, 5);
            untilTurn(p);
            assertEquals(9, BoardTables.getPlayer(1).getPosition());
            assertEquals(0, BoardTables.currentPlayerIndex());
        }
    }

    @Test
    public void cardIsKeptDoublesRollAgainAndJailIsLeftWithTheCardOrByPaying() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            p.newGame(92, 1, 1, 0, 0); // seed 92: blue starts and the jail card is on top of the deck
            drawCardThenRollAgain(p, 3, 4);
            p.await(12);
            assertTrue(BoardTables.getPlayer(0).hasJailCard());
            assertEquals(9, BoardTables.getPlayer(0).getPosition());
            buyAndEnd(p);
            roll(p, 1, 2);
            buyAndEnd(p); // brown on 3
            roll(p, 5, 3); // blue to the go-to-jail square
            p.answer(229);
            p.await(15);
            assertTrue(BoardTables.getPlayer(0).isJailed());
            p.choose(213);
            untilTurn(p);
            roll(p, 1, 2);
            buyAndEnd(p); // brown on 6
            p.choose(216); // blue uses the card
            p.answer(232);
            p.await(11);
            assertTrue(!BoardTables.getPlayer(0).isJailed() && !BoardTables.getPlayer(0).hasJailCard());
            roll(p, 1, 3);
            buyAndEnd(p); // blue on 14
            roll(p, 5, 6); // brown to jail
            p.answer(229);
            p.await(15);
            p.choose(213);
            untilTurn(p);
            roll(p, 1, 2);
            buyAndEnd(p); // blue on 17
            p.choose(217); // brown pays
            p.answer(230);
            p.await(11);
            assertEquals(false, BoardTables.getPlayer(1).isJailed());
        }
    }

    @Test
    public void keptCardsMoveTheTokenAStepFurtherAndWaiveTheRent() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            p.newGame(1022, 1, 1, 0, 0); // seed 1022: the move card, then the rent card on top
            drawCardThenRollAgain(p, 3, 4); // blue: 2 + 7 reaches 9
            p.answer(913); // use the move card
            p.press(8); // one step on
            p.press(16);
            p.answer(916);
            buyAndEnd(p);
            assertEquals(0, BoardTables.ownerOf(12));
            drawCardThenRollAgain(p, 5, 3); // brown: 2 + 8 reaches blue's 12
            p.answer(917); // use the rent card
            p.await(13);
            // The rent card waived the payment, so brown's cash is unchanged.
            assertEquals(15000000, BoardTables.getPlayer(1).getCash());
            // Both kept cards are spent once used.
            assertTrue(!BoardTables.getPlayer(1).hasCard(1) && !BoardTables.getPlayer(0).hasCard(0));
        }
    }

    @Test
    public void jailIsLeftByDoublesOrAfterTheThirdFailedRollThenABonusIsDeclined() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            p.newGame(-1, 1, 1, 0, 0);
            roll(p, 4, 5);
            buyAndEnd(p); // blue on 9
            roll(p, 1, 2);
            buyAndEnd(p); // brown on 3
            roll(p, 5, 3); // blue to jail
            p.answer(229);
            p.await(15);
            p.choose(213);
            untilTurn(p);
            roll(p, 2, 4); // brown on 9: rent
            p.answer(226);
            endTurn(p);
            untilTurn(p);
            for (int turn = 1; turn <= 3; turn++) {
                roll(p, 1, 2); // blue fails
                if (turn < 3) {
                    p.await(15);
                    assertTrue(BoardTables.getPlayer(0).isJailed());
                    p.choose(213);
                    untilTurn(p);
                    roll(p, turn == 1 ? 5 : 1, turn == 1 ? 3 : 2); // brown: to jail, then a failed roll
                    if (turn == 1) {
                        p.answer(229);
                    }
                    p.await(15);
                    p.choose(213);
                    untilTurn(p);
                }
            }
            // After the third failed roll the fine is paid automatically, and the token still
            // moves.
            p.answer(234); // the third failure pays the fine
            p.await(16); // and walks on to the event square: the bonus choice
            assertTrue(!BoardTables.getPlayer(0).isJailed() && BoardTables.getPlayer(0).getPosition() == 13);
            p.choose(704);
            p.answer(706);
            endTurn(p);
            untilTurn(p);
            roll(p, 2, 2); // brown's doubles open the jail
            p.answer(224);
            p.await(12);
            assertTrue(!BoardTables.getPlayer(1).isJailed() && BoardTables.getPlayer(1).getPosition() == 14);
        }
    }

    @Test
    public void anAuctionNobodyWinsHandsThePhoneBackToThePlayerWhoseTurnItIs() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            toAuction(p, 1, 1, 0, 0);
            p.choose(551);
            p.answer(556); // to brown
            p.await(36);
            p.choose(551);
            p.answer(558);
            // Nobody won the auction, so the phone goes back to blue, whose turn it is.
            p.passedTo(0);
            p.await(13);
            assertEquals(-1, BoardTables.ownerOf(3));
            endTurn(p);
            p.answer(223);
            p.await(11);
        }
    }

    /** Blue bids all its cash for the first square against brown, who buys square 9 next. */
    static void allInAuction(Phone p) throws Exception {
        toAuction(p, 1, 1, 0, 0);
        p.choose(550);
        p.await(37);
        p.press(2);
        p.canvas.keyPressed(8); // held: the amount climbs ever faster up to the cash
        p.run(14000);
        p.canvas.keyReleased(8);
        p.press(16);
        p.answer(556); // to brown
        p.await(36);
        p.choose(551);
        p.answer(558);
        p.passedTo(0); // back from brown
        // Blue bid its entire cash, leaving 0. Any rent after this must be raised from its assets.
        assertEquals(0, BoardTables.getPlayer(0).getCash());
        endTurn(p);
        p.answer(223);
        roll(p, 4, 5);
        buyAndEnd(p);
    }

    @Test
    public void debtIsCoveredByRaisingMoney() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            allInAuction(p);
            roll(p, 2, 4); // blue on brown's square 9
            p.answer(226);
            done(p);
            p.await(15);
            p.choose(214);
            p.answer(619);
            p.await(15);
            assertTrue(BoardTables.isMortgaged(3));
            // From 0 cash, the mortgage of square 3 pays brown's rent on 9, and the rest is left
            // over.
            assertEquals(BoardTables.mortgageValue(3) - BoardTables.rent(9, 0), BoardTables.getPlayer(0).getCash());
            p.choose(213);
            untilTurn(p);
            assertEquals(1, BoardTables.currentPlayerIndex());
        }
    }

    @Test
    public void bankruptcyEndsTheGameOnTheResultsScreenThenTheMainMenu() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            allInAuction(p);
            roll(p, 1, 1); // blue on the tax square, which its assets cannot cover
            p.answer(900);
            done(p);
            p.await(14);
            p.choose(222);
            p.await(15);
            p.choose(215);
            p.answer(213);
            p.await(45);
            // Blue went bankrupt, so brown ranks first.
            assertEquals(1, BoardTables.rankedPlayerIndex(0));
            p.run(3000);
            p.press(16);
            p.answer(1004);
            p.await(50);
        }
    }

    @Test
    public void continueResumesTheSavedTurnAfterARestart() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            p.newGame(-1, 1, 1, 0, 0);
            roll(p, 1, 2);
            buyAndEnd(p);
            // Only this save survives. The roll after it is lost on restart.
            p.canvas.saveAndStopSound(); // the phone is interrupted: the game is saved
            roll(p, 4, 5); // play goes on, unsaved
            p.await(12);
        }
        // The true argument keeps the record stores, so the saved game is there to continue.
        try (Phone p = new Phone(true)) {
            p.runUntilState(49, 20000);
            p.press(32);
            p.await(50);
            // A new game would replace the save. The dialog is declined with key 64.
            p.mainMenu(1); // a new game would replace the saved one: declined
            assertTrue(p.dialog());
            p.press(64);
            p.await(50);
            p.mainMenu(0); // continue
            p.await(11);
            // The game resumes at the save: brown to play, still on the start, and blue owning 3.
            assertEquals(1, BoardTables.currentPlayerIndex());
            assertEquals(0, BoardTables.getPlayer(1).getPosition());
            assertEquals(0, BoardTables.ownerOf(3));
            roll(p, 4, 5);
            p.await(12);
        }
    }

    /** Who plays, their cash and squares, the owners of the ring, whose turn and its phase. */
    static String game() throws Exception {
        // This snapshot compares the whole game before quitting and after continuing.
        StringBuilder b = new StringBuilder(BoardTables.currentPlayerIndex() + " " + model("phase"));
        for (int i = 0; i < BoardTables.playerCount(); i++) {
            KeyState player = BoardTables.getPlayer(i);
            b.append(' ').append(player.isHuman()).append(player.getCash()).append('@').append(player.getPosition());
        }
        for (int s = 0; s < (Integer) model("ringLength"); s++) {
            b.append(' ').append(BoardTables.ownerOf(s));
        }
        return b.toString();
    }

    /** Quit from the in-game menu, then a restart with the record stores kept, and Continue. */
    static Phone quitAndContinue(Phone p) throws Exception {
        String game = game();
        p.press(64);
        p.choose(201);
        p.answer(227);
        p.await(50);
        // restart returns a new Phone. Callers must use the returned one.
        p = BoardJobsTest.restart(p);
        assertEquals(game, game());
        return p;
    }

    @Test
    public void quittingSavesTheGameSoContinueResumesItAfterARestart() throws Exception {
        // p is reassigned by quitAndContinue, which a try-with-resources variable does not allow.
        // The finally block closes whichever phone is last.
        Phone p = Phone.withTipsOff();
        try {
            p.newGame(-1, 1, 1, 0, 0);
            p.await(11);
            p = quitAndContinue(p); // at the start of a turn
            roll(p, 1, 3);
            p.await(12);
            p = quitAndContinue(p); // on the landing menu
            p.await(12);
            buyAndEnd(p);
            int[] deck = (int[]) model("deck");
            // The card drawn next is replaced, so the doubles onto the card square open the card's
            // board browser.
            deck[(Integer) model("deckPos")] = 11; // take a free square at half price
            roll(p, 1, 1);
            p.await(42);
            p.run(2000);
            p.press(16);
            p.await(17);
            p = quitAndContinue(p); // in the card's board browser
            p.await(42);
            p.run(2000);
            p.press(16);
            p.await(17);
            // Flag 0x400, set while in the card's browser, has to survive the quit and continue.
            assertEquals(0x400, (Integer) Phone.get(p.host(), "stateFlags") & 0x400);
        } finally {
            p.close();
        }
    }
}
