package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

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

    /** Runs until a message or prompt whose fire command is this one is up, then presses fire. */
    static void answer(Phone p, int command) throws Exception {
        answer(p, command, false);
    }

    /** As answer; tap: by a tap, on the dialog (OK) or on the left soft key (yes). */
    static void answer(Phone p, int command, boolean tap) throws Exception {
        for (int t = 0; t < 30000; t += 40) {
            boolean ok = (Integer) get(p, "messageTarget") == command;
            if ((Boolean) get(p, "animating") && (ok || (Integer) get(p, "colCount") == command)) {
                if (tap) {
                    p.tap(ok ? 120 : 20, ok ? 160 : 310);
                } else {
                    p.press(16);
                }
                return;
            }
            p.run(40);
        }
        throw new AssertionError("no dialog for " + command + "; state " + p.state());
    }

    /** Runs until the state is reached with no dialog up. */
    static void await(Phone p, int state) throws Exception {
        for (int t = 0; t < 30000; t += 40) {
            if (p.state() == state && !(Boolean) get(p, "animating")) {
                p.run(400);
                return;
            }
            p.run(40);
        }
        throw new AssertionError("state " + state + " not reached; state " + p.state());
    }

    /** Moves the menu cursor to the row of the action and picks it with fire. */
    static void choose(Phone p, int action) throws Exception {
        MenuPanel menu = (MenuPanel) get(p, "commands");
        int row = 0;
        while (((int[]) Phone.get(menu, "actionIds"))[row] != action) {
            assertTrue("no menu row " + action, ++row < (Integer) Phone.get(menu, "count"));
        }
        while ((Integer) Phone.get(menu, "cursor") != row) {
            p.press(2);
        }
        p.press(16);
    }

    /** First run to the main menu, tips off in Options (the tutorial test keeps them on). */
    static Phone phone() throws Exception {
        Phone p = new Phone();
        try {
            p.toMainMenu();
            mainMenu(p, 3);
            await(p, 57);
            choose(p, 1015);
            p.press(64);
            await(p, 50);
            return p;
        } catch (Throwable t) {
            p.close();
            throw t;
        }
    }

    /** Main menu entry by right presses, then fire. */
    static void mainMenu(Phone p, int item) throws Exception {
        while ((Integer) get(p, "hitRow") != item) {
            p.press(8);
        }
        p.press(16);
    }

    /** New game from the main menu with the seats' types (0 empty, 1 human, 2 computer); seat 0 starts. */
    static void newGame(Phone p, int... types) throws Exception {
        mainMenu(p, 1);
        await(p, 51);
        p.press(16);
        await(p, 53);
        int[] type = (int[]) get(p, "costs");
        for (int seat = 0; seat < 4; seat++) {
            while (type[seat] != types[seat]) {
                p.press(8);
            }
            p.press(type[seat] != 0 ? 2 : 0);
            p.press(2);
        }
        dice(6, 6);
        p.press(16);
        await(p, 54);
        p.press(16);
        answer(p, 1003);
        await(p, 11);
    }

    /** A restart with the record stores kept, through the sound question to Continue on the main menu. */
    static Phone restart(Phone p) throws Exception {
        p.close();
        p = new Phone(true);
        p.runUntilState(49, 8000);
        p.press(32);
        p.runUntilState(50, 15000);
        assertEquals(0, get(p, "hitRow"));
        p.press(16);
        return p;
    }

    /** Rolls 1 + 3 from the start to the first square of group 2 and buys it; returns at state 13. */
    static void buySquare4(Phone p) throws Exception {
        dice(1, 3);
        choose(p, 202);
        await(p, 12);
        choose(p, 207);
        answer(p, 208);
        await(p, 13);
        assertEquals(0, BoardTables.ownerOf(4));
    }

    @Test
    public void boardBrowserBuildsPlacesMortgagesRedeemsShowsTheDeedAndOpensTrade() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 2, 0, 0);
            buySquare4(p);
            BoardTables.command(4007, 6);
            BoardTables.command(4007, 7);
            choose(p, 204);
            await(p, 17);
            assertEquals(4, get(p, "activeSlot2"));
            p.press(16);
            await(p, 18);

            choose(p, 600);
            await(p, 19);
            p.press(1);
            p.press(1);
            p.press(16);
            answer(p, 615);
            await(p, 17);
            assertEquals(2, BoardTables.unitCount(4, 0));

            p.press(16);
            await(p, 18);
            choose(p, 601);
            await(p, 20);
            int kind = (Integer) get(p, "scrollLimit");
            p.press(16);
            await(p, 21);
            p.press(16);
            answer(p, 613);
            await(p, 18);
            assertTrue(BoardTables.hasBuilding(4, kind));

            choose(p, 602);
            answer(p, 603);
            answer(p, 604);
            assertTrue(BoardTables.isMortgaged(4));
            choose(p, 606);
            answer(p, 607);
            await(p, 18);
            assertFalse(BoardTables.isMortgaged(4));

            choose(p, 609);
            await(p, 34);
            p.press(64);
            await(p, 18);
            choose(p, 610);
            await(p, 31);
            p.press(64);
            await(p, 18);
            p.press(64);
            await(p, 17);
            p.press(64);
            await(p, 13);
        }
    }

    /** 5 + 6 from the start crosses the bridge to the event square 13: the bonus menu. */
    static Phone bonusMenu() throws Exception {
        Phone p = phone();
        newGame(p, 1, 2, 0, 0);
        BoardTables.command(4007, 1);
        dice(5, 6);
        choose(p, 202);
        await(p, 16);
        return p;
    }

    @Test
    public void placesAndMovesMapItemsFromTheBonusMenu() throws Exception {
        try (Phone p = bonusMenu()) {
            choose(p, 701);
            if (p.state() == 26) {
                p.press(16);
            }
            await(p, 24);
            int kind = (Integer) get(p, "scrollLimit");
            p.press(16);
            answer(p, 707);
            await(p, 13);
            assertTrue(BoardTables.itemSlot(kind) >= 0);
        }
        try (Phone p = bonusMenu()) {
            choose(p, 703);
            await(p, 22);
            p.press(16);
            await(p, 23);
            int item = BoardTables.itemSlot((Integer) get(p, "scrollLimit"));
            int column = BoardTables.cellColumn(item);
            p.press(4);
            p.press(16);
            answer(p, 614);
            await(p, 13);
            assertEquals(column - 1, BoardTables.cellColumn(BoardTables.itemSlot((Integer) get(p, "scrollLimit"))));
        }
    }

    /** In the trade editor: down to the end button, propose and confirm. */
    static void propose(Phone p) throws Exception {
        propose(p, 805);
    }

    /** As propose, for the first end button whose prompt answers with this command (805 offer, 804 accept). */
    static void propose(Phone p, int command) throws Exception {
        for (int i = 0; i < 3 && (Integer) get(p, "screenState") < 27; i++) {
            p.press(2);
        }
        if ((Integer) get(p, "screenState") == 28) {
            p.press(4);
        }
        assertEquals(27, get(p, "screenState"));
        p.press(16);
        answer(p, command);
    }

    @Test
    public void tradesWithTheComputerWhichCountersRejectsAcceptsAndOffers() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 2, 0, 0);
            choose(p, 203);
            await(p, 31);
            p.press(4);
            assertEquals(-10000, BoardTables.tradeAmount());
            propose(p);
            answer(p, 802);
            assertTrue((Boolean) get(p, "hasAlt"));
            assertEquals(0, BoardTables.tradeAmount());
            p.press(1);
            p.press(4);
            propose(p);
            answer(p, 806);
            await(p, 11);
            assertEquals(15000000, BoardTables.getPlayer(0).getCash());

            choose(p, 203);
            await(p, 31);
            p.press(8);
            propose(p);
            answer(p, 807);
            await(p, 11);
            assertEquals(14990000, BoardTables.getPlayer(0).getCash());
            assertEquals(15010000, BoardTables.getPlayer(1).getCash());

            // The computer owns two squares of group 2 and offers money for the human's third one.
            BoardTables.command(4007, 4);
            BoardTables.setCurrentPlayerIndex(1);
            BoardTables.command(4007, 6);
            BoardTables.command(4007, 7);
            BoardTables.setCurrentPlayerIndex(0);
            dice(2, 3);
            choose(p, 202);
            for (int t = 0; t < 300 && (p.state() != 31 || !(Boolean) get(p, "hasAlt") || (Boolean) get(p, "animating")); t++) {
                if ((Boolean) get(p, "animating")) {
                    p.press(16);
                } else if (p.state() == 13 || p.state() == 15) {
                    choose(p, p.state() == 13 ? 218 : 213);
                }
                p.run(100);
            }
            int cash = BoardTables.getPlayer(0).getCash();
            int offer = BoardTables.tradeAmount();
            propose(p, 804);
            answer(p, 807);
            await(p, 10);
            assertEquals(1, BoardTables.ownerOf(4));
            assertEquals(cash + offer, BoardTables.getPlayer(0).getCash());
        }
    }

    @Test
    public void tradesBetweenTwoHumansWhoRejectCounterAndAccept() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 1, 0, 0);
            BoardTables.command(4007, 34);
            for (int round = 0; round < 2; round++) {
                choose(p, 203);
                await(p, 31);
                p.press(2);
                assertEquals(20, get(p, "screenState"));
                p.press(16);
                await(p, 32);
                p.press(16);
                await(p, 31);
                propose(p);
                // The device is handed to the partner (802), unless the program thinks it already is.
                for (int t = 0; t < 50 && !(Boolean) get(p, "hasAlt"); t++) {
                    if ((Boolean) get(p, "animating") && (Integer) get(p, "messageTarget") == 802) {
                        p.press(16);
                    }
                    p.run(100);
                }
                assertTrue((Boolean) get(p, "hasAlt"));
                if (round == 0) {
                    p.press(8);
                    assertEquals(28, get(p, "screenState"));
                    p.press(16);
                    answer(p, 803);
                    answer(p, 806);
                    await(p, 11);
                    assertEquals(0, BoardTables.ownerOf(34));
                }
            }
            p.press(1);
            p.press(1);
            assertEquals(22, get(p, "screenState"));
            p.press(8);
            int amount = BoardTables.tradeAmount();
            assertTrue(amount != 0);
            propose(p);
            answer(p, 802);
            p.press(16);
            answer(p, 804);
            answer(p, 807);
            await(p, 11);
            assertEquals(1, BoardTables.ownerOf(34));
            assertEquals(15000000 - 1750000 - amount, BoardTables.getPlayer(0).getCash());
        }
    }

    @Test
    public void inGameMenuResumesOpensOptionsHelpAndAboutAndQuitsToTheMainMenu() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 2, 0, 0);
            p.press(64);
            assertTrue((Boolean) get(p, "paused"));
            int[] actions = {1006, 1007, 1008};
            int[] states = {57, 55, 56};
            for (int i = 0; i < 3; i++) {
                choose(p, actions[i]);
                await(p, states[i]);
                if (i == 0) {
                    choose(p, 1013);
                    assertFalse(((boolean[]) get(p, "toggles"))[0]);
                }
                p.press(64);
                await(p, 11);
                assertEquals(0, get(p, "mode"));
            }
            choose(p, 200);
            assertFalse((Boolean) get(p, "paused"));
            assertEquals(1, get(p, "mode"));
            p.press(64);
            choose(p, 201);
            answer(p, 227);
            await(p, 50);
            assertEquals(0, get(p, "hitRow"));
        }
    }

    @Test
    public void overviewOpensByKeyOrIconAndClosesByBackOrTap() throws Exception {
        try (Phone p = phone()) {
            newGame(p, 1, 2, 0, 0);
            p.press(131072);
            assertTrue((Boolean) get(p, "confirmingExit"));
            p.press(64);
            assertFalse((Boolean) get(p, "confirmingExit"));
            p.tap(226, 38);
            assertTrue((Boolean) get(p, "confirmingExit"));
            p.tap(120, 160);
            assertFalse((Boolean) get(p, "confirmingExit"));
            p.press(64);
            p.press(131072);
            assertFalse((Boolean) get(p, "confirmingExit"));
        }
    }

    /** Presses fire through the tutorial pop-up that is up and returns the number of pages. */
    static int pages(Phone p) throws Exception {
        int n = 0;
        while ((Boolean) get(p, "gameOver")) {
            p.press(16);
            n++;
        }
        return n;
    }

    @Test
    public void tutorialPopUpsPageThroughAndStaySeenAfterARestart() throws Exception {
        Phone p = new Phone();
        try {
            p.toMainMenu();
            mainMenu(p, 1);
            await(p, 51);
            assertEquals(0, get(p, "menuItem"));
            assertEquals(3, pages(p));
            p.press(16);
            await(p, 53);
            dice(6, 6);
            p.press(16);
            await(p, 54);
            p.press(16);
            answer(p, 1003);
            await(p, 11);
            assertEquals(1, get(p, "menuItem"));
            assertEquals(3, pages(p));
            assertTrue(((Integer) get(p, "completedMask") & 2) != 0);
            choose(p, 204);
            await(p, 17);
            pages(p);
            p.press(64);
            await(p, 11);
            assertFalse((Boolean) get(p, "gameOver"));
            p = restart(p);
            await(p, 11);
            assertFalse((Boolean) get(p, "gameOver"));
            assertTrue(((Integer) get(p, "completedMask") & 2) != 0);
        } finally {
            p.close();
        }
    }

    @Test
    public void savesAtBuildTradeAndInterruptionAndResumesThereAfterARestart() throws Exception {
        Phone p = phone();
        try {
            newGame(p, 1, 2, 0, 0);
            buySquare4(p);
            BoardTables.command(4007, 6);
            BoardTables.command(4007, 7);
            choose(p, 204);
            await(p, 17);
            p.press(16);
            await(p, 18);
            choose(p, 600);
            await(p, 19);
            p.press(1);
            p.press(16);
            answer(p, 615);
            await(p, 17);
            p = restart(p);
            await(p, 13);
            assertEquals(1, BoardTables.unitCount(4, 0));

            choose(p, 218);
            answer(p, 219);
            await(p, 15);
            dice(2, 3);
            choose(p, 213);
            for (int t = 0; t < 300 && (p.state() != 11 || (Boolean) get(p, "animating")); t++) {
                if ((Boolean) get(p, "animating")) {
                    p.press(16);
                }
                p.run(100);
            }
            assertEquals(5, BoardTables.getPlayer(1).getPosition());
            int cash = BoardTables.getPlayer(0).getCash();
            choose(p, 203);
            await(p, 31);
            p.press(8);
            propose(p);
            answer(p, 807);
            await(p, 11);
            p = restart(p);
            await(p, 11);
            assertEquals(cash - 10000, BoardTables.getPlayer(0).getCash());

            dice(2, 3);
            choose(p, 202);
            await(p, 12);
            p.canvas.update();
            p.canvas.resume();
            p = restart(p);
            await(p, 12);
            assertEquals(9, BoardTables.currentPlayer().getPosition());
        } finally {
            p.close();
        }
    }

    @Test
    public void touchDrivesMenusBoardAndTrade() throws Exception {
        try (Phone p = phone()) {
            while ((Integer) get(p, "hitRow") != 1) {
                p.tap(20, 282);
            }
            p.tap(100, 282);
            await(p, 51);
            p.tap(20, 310);
            await(p, 53);
            dice(6, 6);
            p.tap(20, 310);
            await(p, 54);
            p.tap(20, 310);
            answer(p, 1003, true);
            await(p, 11);
            p.tap(120, 246);
            await(p, 17);
            p.tap(120, 190);
            await(p, 18);
            assertEquals(35, get(p, "activeSlot2"));
            p.tap(220, 310);
            await(p, 17);
            p.tap(220, 310);
            await(p, 11);

            p.tap(120, 269);
            await(p, 31);
            p.tap(120 + 74, 35);
            assertEquals(10000, BoardTables.tradeAmount());
            p.tap(100, 320 - 23 - ((MenuPanel) get(p, "commands")).rowHeight / 2);
            answer(p, 805, true);
            answer(p, 807, true);
            await(p, 11);
            assertEquals(14990000, BoardTables.getPlayer(0).getCash());
        }
    }
}
