package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs around the board from the main menu, driven by keys and taps: the board browser and its
 * actions, map items, trade with a computer and with a human, the in-game menu, the overview, the
 * tutorial pop-ups, saving and resuming, and touch. Dice are steered by seeding MathUtil; squares a
 * card would hand out are given through the model's command 4007.
 */
public class BoardJobsTest {

    static Object get(Phone p, String field) throws Exception {
        return Phone.get(p.host(), field);
    }

    /** New game from the main menu with the seats' types (0 empty, 1 human, 2 computer); seat 0 starts. */
    static void newGame(Phone p, int... types) throws Exception {
        // Seat types follow the newGame comment; state 11 is where the later steps begin.
        p.newGame(-1, types);
        p.await(11);
    }

    /** A restart with the record stores kept, through the sound question to Continue on the main menu. */
    static Phone restart(Phone p) throws Exception {
        p.close();
        p = new Phone(true);
        // State 49 is the sound question; key 32 answers it, and the main menu then has Continue
        // selected.
        p.runUntilState(49, 8000);
        p.press(32);
        p.runUntilState(50, 15000);
        assertEquals(0, get(p, "mainMenuItem"));
        p.press(16);
        return p;
    }

    /** Rolls 1 + 3 from the start to the first square of group 2 and buys it; returns at state 13. */
    static void buySquare4(Phone p) throws Exception {
        // Dice 1 + 3 move seat 0 from the start to square 4; 207 buys it and 208 confirms.
        Phone.dice(1, 3);
        p.choose(202);
        p.await(12);
        p.choose(207);
        p.answer(208);
        p.await(13);
        assertEquals(0, BoardTables.ownerOf(4));
    }

    @Test
    public void boardBrowserBuildsPlacesMortgagesRedeemsShowsTheDeedAndOpensTrade() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            newGame(p, 1, 2, 0, 0);
            buySquare4(p);
            // Command 4007 gives the square to the current player; squares 6 and 7 complete group
            // 2 so building is allowed.
            BoardTables.command(4007, 6);
            BoardTables.command(4007, 7);
            p.choose(204);
            p.await(17);
            assertEquals(4, get(p, "selectedSquare"));
            p.press(16);
            p.await(18);

            p.choose(600);
            p.await(19);
            // Each press of key 1 adds one unit, so two presses and confirm 615 give a count of 2.
            p.press(1);
            p.press(1);
            p.press(16);
            p.answer(615);
            p.await(17);
            assertEquals(2, BoardTables.unitCount(4, 0));

            p.press(16);
            p.await(18);
            p.choose(601);
            p.await(20);
            // The item kind is read before confirming, so the check below is for the one chosen.
            int kind = (Integer) get(p, "selectedItem");
            p.press(16);
            p.await(21);
            p.press(16);
            p.answer(613);
            p.await(18);
            assertTrue(BoardTables.hasBuilding(4, kind));

            p.choose(602);
            p.answer(603);
            p.answer(604);
            assertTrue(BoardTables.isMortgaged(4));
            p.choose(606);
            p.answer(607);
            p.await(18);
            assertFalse(BoardTables.isMortgaged(4));

            // 609 opens the deed (34) and 610 the trade (31); each back then steps out one level,
            // 18 to 17 to 13.
            p.choose(609);
            p.await(34);
            p.press(64);
            p.await(18);
            p.choose(610);
            p.await(31);
            p.press(64);
            p.await(18);
            p.press(64);
            p.await(17);
            p.press(64);
            p.await(13);
        }
    }

    /** 5 + 6 from the start crosses the bridge to the event square 13: the bonus menu. */
    static Phone bonusMenu() throws Exception {
        Phone p = Phone.withTipsOff();
        newGame(p, 1, 2, 0, 0);
        // Seat 0 is given square 1 before the throw.
        BoardTables.command(4007, 1);
        Phone.dice(5, 6);
        p.choose(202);
        p.await(16);
        return p;
    }

    @Test
    public void placesAndMovesMapItemsFromTheBonusMenu() throws Exception {
        try (Phone p = bonusMenu()) {
            p.choose(701);
            // State 26 may come first; one fire passes it.
            if (p.state() == 26) {
                p.press(16);
            }
            p.await(24);
            int kind = (Integer) get(p, "selectedItem");
            p.press(16);
            p.answer(707);
            p.await(13);
            assertTrue(BoardTables.itemSlot(kind) >= 0);
        }
        try (Phone p = bonusMenu()) {
            p.choose(703);
            p.await(22);
            p.press(16);
            p.await(23);
            int item = BoardTables.itemSlot((Integer) get(p, "selectedItem"));
            int column = BoardTables.cellColumn(item);
            // Key 4 moves the item one column to the left, as the check below expects.
            p.press(4);
            p.press(16);
            p.answer(614);
            p.await(13);
            assertEquals(column - 1, BoardTables.cellColumn(BoardTables.itemSlot((Integer) get(p, "selectedItem"))));
        }
    }

    /** In the trade editor: down to the end button, propose and confirm. */
    static void propose(Phone p) throws Exception {
        propose(p, 805);
    }

    /** As propose, for the first end button whose prompt answers with this command (805 offer, 804 accept). */
    static void propose(Phone p, int command) throws Exception {
        // At most three down presses towards the end buttons; 28 is one step right of 27, so key 4
        // goes back.
        for (int i = 0; i < 3 && (Integer) get(p, "tradeSelection") < 27; i++) {
            p.press(2);
        }
        if ((Integer) get(p, "tradeSelection") == 28) {
            p.press(4);
        }
        assertEquals(27, get(p, "tradeSelection"));
        p.press(16);
        p.answer(command);
    }

    @Test
    public void tradesWithTheComputerWhichCountersRejectsAcceptsAndOffers() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            newGame(p, 1, 2, 0, 0);
            p.choose(203);
            p.await(31);
            p.press(4);
            // Key 4 asks 10,000 of the computer; the computer answers with its own offer,
            // resetting the amount to 0.
            assertEquals(-10000, BoardTables.tradeAmount());
            propose(p);
            p.answer(802);
            assertTrue((Boolean) get(p, "incomingOffer"));
            assertEquals(0, BoardTables.tradeAmount());
            p.press(1);
            p.press(4);
            propose(p);
            p.answer(806);
            p.await(11);
            // The rejected offer leaves seat 0 at the starting 15,000,000.
            assertEquals(15000000, BoardTables.getPlayer(0).getCash());

            p.choose(203);
            p.await(31);
            p.press(8);
            propose(p);
            p.answer(807);
            p.await(11);
            // The accepted offer moves 10,000 from seat 0 to seat 1.
            assertEquals(14990000, BoardTables.getPlayer(0).getCash());
            assertEquals(15010000, BoardTables.getPlayer(1).getCash());

            // The computer owns two squares of group 2 and offers money for the human's third one.
            BoardTables.command(4007, 4);
            BoardTables.setCurrentPlayerIndex(1);
            BoardTables.command(4007, 6);
            BoardTables.command(4007, 7);
            BoardTables.setCurrentPlayerIndex(0);
            // 2 + 3 from the start. Dialogs are dismissed and the turns ended until the computer's
            // offer is on screen, within 300 steps of 100 ms.
            Phone.dice(2, 3);
            p.choose(202);
            for (int t = 0; t < 300 && (p.state() != 31 || !(Boolean) get(p, "incomingOffer") || (Boolean) get(p, "dialogVisible")); t++) {
                if ((Boolean) get(p, "dialogVisible")) {
                    p.press(16);
                } else if (p.state() == 13 || p.state() == 15) {
                    p.choose(p.state() == 13 ? 218 : 213);
                }
                p.run(100);
            }
            int cash = BoardTables.getPlayer(0).getCash();
            int offer = BoardTables.tradeAmount();
            propose(p, 804);
            p.answer(807);
            // Accepting does not end the computer's turn; square 4 passes to seat 1 for the
            // offered cash.
            assertEquals(10, p.state()); // the computer's turn goes on
            assertEquals(1, BoardTables.ownerOf(4));
            assertEquals(cash + offer, BoardTables.getPlayer(0).getCash());
        }
    }

    @Test
    public void tradesBetweenTwoHumansWhoRejectCounterAndAccept() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            newGame(p, 1, 1, 0, 0);
            // Seat 0 holds square 34, the square both rounds trade.
            BoardTables.command(4007, 34);
            for (int round = 0; round < 2; round++) {
                p.choose(203);
                p.await(31);
                p.press(2);
                assertEquals(20, get(p, "tradeSelection"));
                p.press(16);
                p.await(32);
                p.press(16);
                p.await(31);
                propose(p);
                // The device is handed to the partner (802), unless the program thinks it already is.
                for (int t = 0; t < 50 && !(Boolean) get(p, "incomingOffer"); t++) {
                    // Only the hand-over dialog 802 is confirmed; others stay for the checks
                    // below.
                    if ((Boolean) get(p, "dialogVisible") && (Integer) get(p, "dialogCommand") == 802) {
                        p.press(16);
                    }
                    p.run(100);
                }
                assertTrue((Boolean) get(p, "incomingOffer"));
                if (round == 0) {
                    // In the first round the partner rejects with 806 and the device is handed
                    // back to seat 0, who keeps square 34.
                    p.press(8);
                    assertEquals(28, get(p, "tradeSelection"));
                    p.press(16);
                    p.answer(803);
                    p.answer(806);
                    p.passedTo(0);
                    p.await(11);
                    assertEquals(0, BoardTables.ownerOf(34));
                }
            }
            // Two presses up reach the money field (22); key 8 changes the amount, which must not
            // be 0.
            p.press(1);
            p.press(1);
            assertEquals(22, get(p, "tradeSelection"));
            p.press(8);
            int amount = BoardTables.tradeAmount();
            assertTrue(amount != 0);
            propose(p);
            p.answer(802);
            p.press(16);
            p.answer(804);
            p.answer(807); // blue accepts the counter-offer, phone in hand
            p.await(11);
            assertEquals(1, BoardTables.ownerOf(34));
            // Seat 0's cash reflects the counter-offer amount on top of the earlier change.
            assertEquals(15000000 - 1750000 - amount, BoardTables.getPlayer(0).getCash());
            p.choose(203);
            p.await(31);
            p.press(8);
            propose(p);
            p.answer(802);
            p.press(16);
            p.answer(804);
            p.answer(807); // brown accepts
            p.passedTo(0);
            p.await(11);
            // The second accepted offer takes a further 10,000 from seat 0.
            assertEquals(15000000 - 1750000 - amount - 10000, BoardTables.getPlayer(0).getCash());
            buySquare4(p);
            GameFlowTest.endTurn(p);
            p.answer(223);
        }
    }

    @Test
    public void inGameMenuResumesOpensOptionsHelpAndAboutAndQuitsToTheMainMenu() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            newGame(p, 1, 2, 0, 0);
            // Back pauses the game; 1006, 1007 and 1008 open options, help and about, the same
            // states as from the main menu.
            p.press(64);
            assertTrue((Boolean) get(p, "paused"));
            int[] actions = {1006, 1007, 1008};
            int[] states = {57, 55, 56};
            for (int i = 0; i < 3; i++) {
                p.choose(actions[i]);
                p.await(states[i]);
                if (i == 0) {
                    p.choose(1013);
                    assertFalse(((boolean[]) get(p, "toggles"))[0]);
                }
                p.press(64);
                p.await(11);
                // Each screen returns to the pause menu (0); resuming with 200 shows menu 1.
                assertEquals(0, get(p, "currentMenu"));
            }
            p.choose(200);
            assertFalse((Boolean) get(p, "paused"));
            assertEquals(1, get(p, "currentMenu"));
            p.press(64);
            // Quitting with 201 and confirming 227 goes to the main menu with Continue selected.
            p.choose(201);
            p.answer(227);
            p.await(50);
            assertEquals(0, get(p, "mainMenuItem"));
        }
    }

    @Test
    public void overviewOpensByKeyOrIconAndClosesByBackOrTap() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            newGame(p, 1, 2, 0, 0);
            // Key 131072 or the icon at 226, 38 opens the overview; back or any tap closes it.
            p.press(131072);
            assertTrue((Boolean) get(p, "overviewVisible"));
            p.press(64);
            assertFalse((Boolean) get(p, "overviewVisible"));
            p.tap(226, 38);
            assertTrue((Boolean) get(p, "overviewVisible"));
            p.tap(120, 160);
            assertFalse((Boolean) get(p, "overviewVisible"));
            // With the pause menu open, the overview key does nothing.
            p.press(64);
            p.press(131072);
            assertFalse((Boolean) get(p, "overviewVisible"));
        }
    }

    /** Presses fire through the tutorial pop-up that is up and returns the number of pages. */
    static int pages(Phone p) throws Exception {
        int n = 0;
        while ((Boolean) get(p, "tipVisible")) {
            p.press(16);
            n++;
        }
        return n;
    }

    @Test
    public void tutorialPopUpsPageThroughAndStaySeenAfterARestart() throws Exception {
        // A plain Phone keeps the tips on; p is replaced by restart, so it is closed in finally.
        Phone p = new Phone();
        try {
            p.toMainMenu();
            p.mainMenu(1);
            p.await(51);
            assertEquals(0, get(p, "tip"));
            assertEquals(3, pages(p));
            p.press(16);
            p.await(53);
            Phone.dice(6, 6);
            p.press(16);
            p.await(54);
            p.press(16);
            p.answer(1003);
            p.await(11);
            assertEquals(1, get(p, "tip"));
            assertEquals(3, pages(p));
            // Bit 1 of seenTips records tip 1, and it survives the restart below.
            assertTrue(((Integer) get(p, "seenTips") & 2) != 0);
            p.choose(204);
            p.await(17);
            pages(p);
            p.press(64);
            p.await(11);
            assertFalse((Boolean) get(p, "tipVisible"));
            p = restart(p);
            p.await(11);
            assertFalse((Boolean) get(p, "tipVisible"));
            assertTrue(((Integer) get(p, "seenTips") & 2) != 0);
            buySquare4(p); // a property and no card: tip 2, not tip 6
            assertEquals(2, get(p, "tip"));
            pages(p);
            // Buying a square shows tip 2 and leaves tip 6 unseen.
            assertEquals(0, (Integer) get(p, "seenTips") & 1 << 6);
            // A jail card held makes tip 6 appear on leaving the board browser.
            BoardTables.getPlayer(0).cards = 1 << BoardTables.CARD_JAIL;
            p.choose(204);
            p.await(17);
            p.press(64);
            p.await(13);
            assertEquals(6, get(p, "tip")); // a card held
            assertTrue((Boolean) get(p, "tipVisible"));
        } finally {
            p.close();
        }
    }

    @Test
    public void savesAtBuildTradeAndInterruptionAndResumesThereAfterARestart() throws Exception {
        Phone p = Phone.withTipsOff();
        try {
            newGame(p, 1, 2, 0, 0);
            buySquare4(p);
            BoardTables.command(4007, 6);
            BoardTables.command(4007, 7);
            p.choose(204);
            p.await(17);
            p.press(16);
            p.await(18);
            p.choose(600);
            p.await(19);
            p.press(1);
            p.press(16);
            p.answer(615);
            p.await(17);
            // The build was saved: after the restart the game resumes in state 13 with one unit.
            p = restart(p);
            p.await(13);
            assertEquals(1, BoardTables.unitCount(4, 0));

            // Ending the turn lets seat 1 throw 2 + 3 onto square 5; dialogs are dismissed within
            // 300 steps.
            p.choose(218);
            p.answer(219);
            p.await(15);
            Phone.dice(2, 3);
            p.choose(213);
            for (int t = 0; t < 300 && (p.state() != 11 || (Boolean) get(p, "dialogVisible")); t++) {
                if ((Boolean) get(p, "dialogVisible")) {
                    p.press(16);
                }
                p.run(100);
            }
            assertEquals(5, BoardTables.getPlayer(1).getPosition());
            int cash = BoardTables.getPlayer(0).getCash();
            p.choose(203);
            p.await(31);
            p.press(8);
            propose(p);
            p.answer(807);
            p.await(11);
            // The trade is saved too: the 10,000 is gone after the restart.
            p = restart(p);
            p.await(11);
            assertEquals(cash - 10000, BoardTables.getPlayer(0).getCash());

            Phone.dice(2, 3);
            p.choose(202);
            p.await(12);
            // An interruption while moving saves the game; after the restart seat 0 is on square
            // 9, 4 + 5.
            p.canvas.saveAndStopSound();
            p.canvas.resume();
            p = restart(p);
            p.await(12);
            assertEquals(9, BoardTables.currentPlayer().getPosition());
        } finally {
            p.close();
        }
    }

    @Test
    public void touchDrivesMenusBoardAndTrade() throws Exception {
        try (Phone p = Phone.withTipsOff()) {
            // Taps at 20, 282 step the main menu until item 1; the tap at 100, 282 chooses it.
            while ((Integer) get(p, "mainMenuItem") != 1) {
                p.tap(20, 282);
            }
            p.tap(100, 282);
            p.await(51);
            p.tap(20, 310);
            p.await(53);
            Phone.dice(6, 6);
            p.tap(20, 310);
            p.await(54);
            p.tap(20, 310);
            p.answer(1003, true);
            p.await(11);
            p.tap(120, 246);
            p.await(17);
            p.tap(120, 190);
            p.await(18);
            assertEquals(35, get(p, "selectedSquare"));
            p.tap(220, 310);
            p.await(17);
            p.tap(220, 310);
            p.await(11);

            p.tap(120, 269);
            p.await(31);
            // This tap on the amount raises it by 10,000.
            p.tap(120 + 74, 35);
            assertEquals(10000, BoardTables.tradeAmount());
            // This y hits the middle of the command row: a row height of 30 gives 320 - 23 - 15 =
            // 282.
            p.tap(100, 320 - 23 - ((MenuPanel) get(p, "commands")).rowHeight / 2);
            p.answer(805, true);
            p.answer(807, true);
            p.await(11);
            assertEquals(14990000, BoardTables.getPlayer(0).getCash());
        }
    }
}
