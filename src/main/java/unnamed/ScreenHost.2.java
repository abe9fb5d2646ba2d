package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;

public final class ScreenHost extends Canvas implements Runnable {
    private int stateFlags;
    private GameCanvas host;
    private GameState gameModel;
    private int mode;
    private int screenWidth;
    private int frameCount;
    private int tickCount;
    private int stateTimer;
    private int stateProgress;
    private int contentTop;
    private int height;
    private int bottomBarHeight;
    private int topBarHeight;
    private int keyStates;
    private int state;
    private int delay;
    private int pendingState;
    private int lastKey;
    private int softKeyWidth;
    private boolean active;
    private boolean waitForBoard;
    private boolean redraw;
    private int gameMode;
    private int boardIndex;
    private boolean paused2;
    private Board board;
    private ImageData boss;
    private ImageData commandCurrent;
    private ImageData[] argBuffers;
    private int scrollX;
    private int scrollY;
    private Sprite borderStyle;
    private Background backgroundImage;
    private Sprite dialog;
    private int[] displayedValues;
    private Graphics backBuffer;
    private int focusIndex;
    private int extraCount;
    private int screenState;
    private int cmdStep;
    private boolean tableDirty;
    private int cmdArg;
    private boolean canSwitch;
    private boolean hasAlt;
    private boolean isReady;
    private boolean altFlag;
    private boolean flipSides;
    private int col;
    private int cursorY2;
    private int dragStart;
    private int dragOrigin;
    private int activeIndex;
    private int slotIndex;
    private int panelHeight;
    private boolean[] keyHeld;
    private int hitRow;
    private int fallSpeed;
    private int menuItem;
    private int chosenIndex;
    private ImageData titleText;
    private Panel cache;
    private Panel helpButton;
    private int bottomOffset;
    private int animIndex;
    private int animOffset;
    private int[] dirX;
    private int[] dirY;
    private int[][] cellStates;
    private int lockCount;
    private int activeSlot;
    private int bestSlot;
    private int activeSlot2;
    private int actionKind;
    private int scrollDir;
    private int bombs;
    private boolean changed;
    private int hintFrame;
    private int hintStep;
    private int holdCount;
    private int menuIndex;
    private int listSize;
    private int listIndex;
    private int[] listIds;
    private int animStep;
    private int animOffset2;
    private boolean bounceUp;
    private boolean[] toggles;
    private int chosenSlot;
    private boolean gameOver;
    public static AudioPlayer activeDialog;
    private Overlay overlay;
    private ClipRegion settings;
    private int scrollPos;

    /**
     * Switches the screen state. Steps run in a fixed order: reset the timer and progress, run
     * cleanup for the state being left, record the previous state in delay, then run the entry
     * actions of the new state. Entry actions may call changeState again, for example 9 to 10 or
     * 11, 26 to 24, 28 to 30 or 31, 29 to 31, 35 to 36 or 38, 41 to 42, and 48 to 49. After such a
     * nested call returns, the rest of the outer case still runs, with state already holding the
     * inner value.
     */
    private void changeState(int newState) {
        // The old state is kept in a local because state is overwritten before the entry actions
        // of 34 read it.
        int oldState = state;
        // Entry actions that do not set stateTimer leave it at 0.
        stateTimer = 0;
        stateProgress = 100;
        // clean up the state being left
        switch (state) {
            case 50:
                if (overlay != null) {
                    overlay.close();
                }
                break;
            // Leaving 17 resets holdCount, and entering 17 resets it too.
            case 17:
                holdCount = 0;
                break;
        }
        // In a chained transition, delay ends up holding the intermediate state rather than the
        // first one. Going 8 to 9 to 11 leaves delay at 9.
        delay = oldState;
        state = newState;
        switch (state) {
            case 0:
                break;
            case 1:
                host.setProgressMax(12);
                scrollPos = 0;
                stateTimer = 3000;
                host.selectItem(-1);
                break;
            case 2:
                stateTimer = 3000;
                break;
            case 4:
                host.setProgressMax(7);
                scrollPos = 0;
                host.selectItem(-1);
                break;
            case 5:
                GameState.setStage(2);
                // The board is reset, laid out and refreshed before the spacing and column widths
                // are computed from it.
                board.reset();
                board.layout();
                board.refresh();
                computeSpacing();
                computeColumnWidth();
                for (int i = 0; i < GameState.getPlayerCount(); i++) {
                    // The shown values start from each player's current money. State 45 later
                    // zeroes them. The array must hold at least getPlayerCount() entries.
                    displayedValues[i] = GameState.getPlayer(i).getMoney();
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
                        setPhase(8);
                        updateHighlight(54, 52);
                        board.setCard(GameState.getCurrentIndex(), false);
                        buildMenu(5);
                        // The menu is built first. A negative balance then also opens screen 16.
                        if (GameState.getCurrentPlayer().getMoney() < 0) {
                            openScreen(16);
                        }
                        break;
                    case 14:
                        setPhase(7);
                        updateHighlight(54, 52);
                        board.setCard(GameState.getCurrentIndex(), false);
                        buildMenu(4);
                        if (GameState.getCurrentPlayer().isHuman()) {
                            openScreen(3);
                        }
                        break;
                    case 12:
                        updateHighlight(54, 52);
                        board.setCard(GameState.getCurrentIndex(), false);
                        buildMenu(2);
                        break;
                    case 8:
                        updateHighlight(-1, 52);
                        if (toggles[3]) {
                            board.setCard(GameState.getCurrentIndex(), false);
                            stateFlags |= 4;
                        } else {
                            stateTimer = 1000;
                            closeMenu();
                            GameState.setStage(6);
                            board.markCard(GameState.getCurrentIndex(), GameState.getCurrentPlayer().getCardId());
                            setPhase(2);
                            board.setEnabled(true);
                        }
                        break;
                    case 16:
                        updateHighlight(54, 52);
                        board.setCard(GameState.getCurrentIndex(), false);
                        buildMenu(10);
                        break;
                    case 13:
                        setPhase(6);
                        updateHighlight(54, 52);
                        board.setCard(GameState.getCurrentIndex(), false);
                        stateFlags |= 8;
                        buildMenu(3);
                        if (GameState.getCurrentPlayer().isHuman()) {
                            // When the count is positive, both screens are opened, screen 6 first
                            // and then screen 2.
                            if (GameState.countCards(GameState.getCurrentIndex()) > 0) {
                                openScreen(6);
                            }
                            openScreen(2);
                        }
                        break;
                    case 11:
                        updateHighlight(54, 52);
                        buildMenu(1);
                        if (GameState.getCurrentPlayer().isHuman()) {
                            openScreen(1);
                        }
                        break;
                    case 10:
                        break;
                    case 9:
                        // State 9 has no setup of its own. It forwards to 11 for a human player
                        // and to 10 otherwise.
                        if (GameState.getCurrentPlayer().isHuman()) {
                            changeState(11);
                        } else {
                            changeState(10);
                        }
                        break;
                    case 7:
                        updateHighlight(-1, 52);
                        if (toggles[3]) {
                            board.clearHover();
                            stateFlags |= 4;
                            stateTimer = 500;
                        }
                        if (!waitForBoard) {
                            GameState.setStage(5);
                            setPhase(1);
                        }
                        break;
                    case 6:
                        if (GameState.getCurrentPlayer().getMoney() < 0) {
                            setPhase(9);
                        }
                        // Slot selection runs only when the turn passes to a different human in a
                        // game with more than one human. Otherwise command 223 is issued at once.
                        if (GameState.getCurrentIndex() != GameState.getNextPlayerIndex() && GameState.getHumanCount() > 1 && GameState.getNextPlayer().isHuman()) {
                            selectSlot(GameState.getNextPlayerIndex(), 223);
                        } else {
                            onCommand(223);
                        }
                        break;
                    case 34:
                        host.focusItem(10);
                        lastKey = oldState;
                        closeMenu();
                        updateHighlight(-1, 55);
                        // lastKey holds the state left when 34 was entered. Coming from 12 uses
                        // the current player's location, and any other state uses activeSlot2.
                        if (lastKey == 12) {
                            drawTradeDialog(backBuffer, GameState.getRegionIndex(GameState.getCurrentPlayer().getLocation()));
                        } else {
                            drawTradeDialog(backBuffer, GameState.getRegionIndex(activeSlot2));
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
                        GameState.setStage(state == 26 ? 1015 : 1016);
                        if (state == 26) {
                            helpButton.setText(GameCanvas.loadImage(140));
                        } else {
                            helpButton.setText(GameCanvas.loadImage(141));
                        }
                        if ((stateFlags & 0x4000) != 0 && menuIndex < 2) {
                            updateHighlight(54, -1);
                        } else {
                            updateHighlight(54, 55);
                        }
                        // With no candidates, only a prompt is shown and listSize becomes 0, so
                        // changed is false. bombs keeps whatever value it had before.
                        if (GameState.getCandidateCount() == 0) {
                            commandCurrent = GameCanvas.loadImage(186);
                            showPrompt(null, commandCurrent, 700);
                            listSize = 0;
                        } else {
                            listSize = GameState.collectIds(listIds, false, state == 26);
                            listIndex = 0;
                            // bombs always starts at the first collected id, whether the list has
                            // one entry or many.
                            bombs = listIds[listIndex];
                            if (listSize == 1) {
                                // A single candidate skips list browsing and goes straight to 24
                                // or 25. Line 307 still runs after the nested call and leaves
                                // changed false.
                                changeState(state == 26 ? 24 : 25);
                            } else {
                                scrollDir = 0;
                            }
                        }
                        changed = listSize > 1;
                        break;
                    case 25:
                    case 24:
                        commandCurrent = GameCanvas.loadImage(144);
                        showHint(commandCurrent);
                        board.showCandidates(GameState.getCandidateColumns(), GameState.getCandidateRows(), GameState.getCandidateCosts(), GameState.getCandidateCount(), true, false);
                        if ((stateFlags & 0x4000) != 0 && menuIndex < 2 && listSize <= 1) {
                            updateHighlight(54, -1);
                        } else {
                            updateHighlight(54, 55);
                        }
                        break;
                    case 22: {
                        closeMenu();
                        showHint(GameCanvas.loadImage(146));
                        // Losing the second highlight depends on flag 0x4000, menuIndex being 1,
                        // and cancelling not being allowed.
                        if ((stateFlags & 0x4000) != 0 && menuIndex == 1 && !GameState.canCancel()) {
                            updateHighlight(54, -1);
                        } else {
                            updateHighlight(54, 55);
                        }
                        listSize = GameState.collectIds(listIds, true, false);
                        // The arrays are sized exactly to the collected count. A count of 0 gives
                        // empty arrays and no candidates.
                        int[] xs = new int[listSize];
                        int[] ys = new int[listSize];
                        for (int i = 0; i < listSize; i++) {
                            xs[i] = GameState.getColumn(GameState.getSlotOf(listIds[i]));
                            ys[i] = GameState.getRow(GameState.getSlotOf(listIds[i]));
                        }
                        board.showCandidates(xs, ys, null, listSize, false, true);
                        if (GameState.getCurrentPlayer().isHuman()) {
                            openScreen(4);
                        }
                        break;
                    }
                    case 20:
                        closeMenu();
                        updateHighlight(54, 55);
                        bombs = -10;
                        moveSelection(true);
                        scrollDir = 0;
                        openScreen(9);
                        break;
                    case 23: {
                        if ((stateFlags & 0x4000) != 0 && menuIndex == 1 && !GameState.canCancel()) {
                            updateHighlight(-1, -1);
                        } else {
                            updateHighlight(-1, 55);
                        }
                        // bombs holds an id here, and it is turned into a board slot before use.
                        int slot = GameState.getSlotOf(bombs);
                        commandCurrent = GameCanvas.loadImage(145);
                        showHint(commandCurrent);
                        GameState.notifyAction(1100, slot);
                        board.setSlot(slot);
                        if (GameState.getCurrentPlayer().isHuman()) {
                            openScreen(5);
                        }
                        break;
                    }
                    case 21: {
                        commandCurrent = GameCanvas.loadImage(144);
                        showHint(commandCurrent);
                        updateHighlight(54, 55);
                        int idx = 0;
                        // A cell has at most six neighbours. Only directions whose slot state is
                        // -1 are added. They are packed from index 0, so idx is the count passed
                        // on and any trailing entries stay 0.
                        int[] xs = new int[6];
                        int[] ys = new int[6];
                        int px = GameState.getColumn(activeSlot2);
                        int qy = GameState.getRow(activeSlot2);
                        // odd columns of the hex grid are shifted by half a row
                        int odd = (px & 1) != 0 ? 1 : 0;
                        int cost = 0;
                        // -8 and -9 carry fixed costs of 2000000 and 7000000. -10, which state 20
                        // sets, takes its price from the current slot. Any other value shows a
                        // cost of 0.
                        if (bombs == -8) {
                            cost = 2000000;
                        } else if (bombs == -9) {
                            cost = 7000000;
                        } else if (bombs == -10) {
                            cost = GameState.getPrice(activeSlot2, 2);
                        }
                        // This array always has six equal entries whatever idx is. Only the first
                        // idx of them are used.
                        int[] costs = {cost, cost, cost, cost, cost, cost};
                        if (board.getSlotState(activeSlot2, 0) == -1) {
                            xs[0] = px;
                            ys[0] = qy - 1;
                            idx++;
                        }
                        if (board.getSlotState(activeSlot2, 1) == -1) {
                            xs[idx] = px;
                            ys[idx] = qy + 1;
                            idx++;
                        }
                        if (board.getSlotState(activeSlot2, 2) == -1) {
                            xs[idx] = px - 1;
                            ys[idx] = odd != 0 ? qy - 1 : qy;
                            idx++;
                        }
                        if (board.getSlotState(activeSlot2, 3) == -1) {
                            xs[idx] = px + 1;
                            ys[idx] = odd != 0 ? qy - 1 : qy;
                            idx++;
                        }
                        if (board.getSlotState(activeSlot2, 4) == -1) {
                            xs[idx] = px - 1;
                            ys[idx] = odd != 0 ? qy : qy + 1;
                            idx++;
                        }
                        if (board.getSlotState(activeSlot2, 5) == -1) {
                            xs[idx] = px + 1;
                            ys[idx] = odd != 0 ? qy : qy + 1;
                            idx++;
                        }
                        board.showCandidates(xs, ys, costs, idx, true, false);
                        break;
                    }
                    case 19:
                        closeMenu();
                        updateHighlight(-1, 55);
                        actionKind = 0;
                        scrollDir = 0;
                        GameState.notifyAction(1000, GameState.getCurrentIndex());
                        board.setSlotVisible(activeSlot2, true);
                        board.animate(0, 50, false);
                        openScreen(8);
                        break;
                    case 18:
                        updateHighlight(54, 55);
                        board.setSlotVisible(activeSlot2, false);
                        buildMenu(9);
                        break;
                    case 17:
                        closeMenu();
                        hintFrame = 0;
                        hintStep = 0;
                        holdCount = 0;
                        updateTargetHint();
                        // The flags are tested in this fixed priority, and only the first one set
                        // picks the hint. If none is set, commandCurrent keeps its previous image
                        // and that image is shown again. Only flag 0x100 also opens screen 7 for a
                        // human player.
                        if ((stateFlags & 0x200) != 0) {
                            commandCurrent = GameCanvas.loadImage(267);
                        } else if ((stateFlags & 0x400) != 0) {
                            commandCurrent = GameCanvas.loadImage(268);
                        } else if ((stateFlags & 0x1000) != 0) {
                            commandCurrent = GameCanvas.loadImage(270);
                        } else if ((stateFlags & 0x800) != 0) {
                            commandCurrent = GameCanvas.loadImage(269);
                        } else if ((stateFlags & 0x2000) != 0) {
                            commandCurrent = GameCanvas.loadImage(271);
                        } else if ((stateFlags & 0x100) != 0) {
                            commandCurrent = GameCanvas.loadImage(147);
                            if (GameState.getCurrentPlayer().isHuman()) {
                                openScreen(7);
                            }
                        }
                        showHint(commandCurrent);
                        // The slot is shown only when mode is 6.
                        board.setSlotVisible(activeSlot2, mode == 6);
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
                        updateHighlight(54, 55);
                        // screenState 23, 24 and 25 map to offsets 0 to 2, and 26 is folded onto 2
                        // as well. For example, 24 shows images 191 and 194, and 26 shows 192 and
                        // 195. Any other screenState shows no message.
                        if (screenState >= 23 && screenState < 27) {
                            int idx;
                            if ((idx = screenState - 23) == 3) {
                                idx = 2;
                            }
                            showMessage(GameCanvas.loadImage(idx + 190), GameCanvas.loadImage(idx + 193), 800, 801);
                        }
                        break;
                    case 31:
                        if (!hasAlt) {
                            updateHighlight(54, 55);
                        } else {
                            updateHighlight(54, -1);
                            openScreen(13);
                        }
                        canSwitch = GameState.isTradeAllowed() || hasAlt;
                        checkStateTransition();
                        break;
                    case 30:
                        updateHighlight(54, 55);
                        screenState = 22;
                        cmdArg = screenState;
                        cmdStep = -1;
                        isReady = true;
                        canSwitch = false;
                        focusIndex = 0;
                        // The first other party is player 0, or player 1 when player 0 is the one
                        // acting. This relies on there being at least two players.
                        if (GameState.getCurrentIndex() == focusIndex) {
                            ++focusIndex;
                        }
                        openScreen(10);
                        drawSidePanel(backBuffer, focusIndex, flipSides ? 0 : 1, false);
                        break;
                    case 29:
                        closeMenu();
                        updateHighlight(54, -1);
                        focusIndex = GameState.findPlayer(1);
                        extraCount = 1;
                        hasAlt = true;
                        altFlag = false;
                        flipSides = true;
                        drawTable(backBuffer, false);
                        screenState = 22;
                        cmdArg = screenState;
                        cmdStep = -1;
                        isReady = true;
                        tableDirty = true;
                        boss = GameCanvas.loadImage(208);
                        // Names are image ids offset by 110, and they fill the placeholders of the
                        // template loaded into boss.
                        argBuffers[0] = GameCanvas.loadImage(110 + GameState.getTradeParty(0).getNameId());
                        argBuffers[1] = GameCanvas.loadImage(110 + GameState.getTradeParty(1).getNameId());
                        commandCurrent = boss.format(argBuffers);
                        showPrompt(null, commandCurrent, 809);
                        GameState.setStage(2101);
                        // State 29 never stays put. It sets stage 2101 and always continues into
                        // 31.
                        changeState(31);
                        break;
                    case 28:
                        closeMenu();
                        updateHighlight(54, 55);
                        focusIndex = 0;
                        extraCount = 0;
                        hasAlt = false;
                        altFlag = false;
                        flipSides = false;
                        col = 0;
                        cursorY2 = 0;
                        dragStart = -1;
                        dragOrigin = -1;
                        hitRow = -1;
                        fallSpeed = 0;
                        if (GameState.getCurrentIndex() == focusIndex) {
                            ++focusIndex;
                        }
                        drawTable(backBuffer, false);
                        screenState = 22;
                        cmdArg = screenState;
                        cmdStep = -1;
                        isReady = true;
                        tableDirty = true;
                        // With more than two players, state 30 picks the other party, and the
                        // break skips the notify and the entry into 31. With two players,
                        // focusIndex is already the opponent, so 31 is entered directly.
                        if (GameState.getPlayerCount() > 2) {
                            changeState(30);
                            break;
                        }
                        GameState.notifyActionWithTarget(2000, GameState.getCurrentIndex(), focusIndex);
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
                        updateHighlight(54, 55);
                        drawTradeDialog(backBuffer, slotIndex);
                        break;
                    case 38:
                        updateHighlight(54, -1);
                        closeMenu();
                        break;
                    case 37:
                        updateHighlight(54, 55);
                        buildMenu(7);
                        openScreen(15);
                        break;
                    case 36:
                        updateHighlight(54, 52);
                        // Integer division gives one step per 10000 plus one. A jackpot of 25000
                        // gives 3, and 0 gives 1.
                        panelHeight = (GameState.getJackpot() / 10000 + 1);
                        buildMenu(6);
                        break;
                    case 35:
                        // Resets the first four entries. keyHeld must hold at least four.
                        for (int i = 0; i < 4; i++) {
                            keyHeld[i] = true;
                        }
                        panelHeight = (GameState.getJackpot() / 10000 + 1);
                        GameState.notifyAction(3000, GameState.getOwner(slotIndex));
                        activeIndex = GameState.getCurrentIndex();
                        if (GameState.getPlayer(activeIndex).isHuman()) {
                            changeState(36);
                        } else {
                            changeState(38);
                        }
                        // This runs after the nested change into 36 or 38, so the screen opens on
                        // top of whichever of those was entered.
                        openScreen(14);
                        break;
                }
                break;
            case 40:
                if (toggles[3] && (stateFlags & 0x200000) == 0) {
                    board.clearSelection(GameState.getCurrentIndex());
                    GameState.setStage(8);
                    stateFlags |= 4;
                    updateHighlight(-1, -1);
                } else {
                    GameState.setStage(8);
                    board.setCard(GameState.getCurrentIndex(), true);
                    GameCanvas.setImage(156, boss);
                    argBuffers[0] = GameCanvas.loadImage(110 + GameState.getCurrentPlayer().getNameId());
                    commandCurrent = boss.format(argBuffers);
                    showPrompt(null, commandCurrent, 229);
                }
                host.focusItem(13);
                break;
            case 62:
                stateTimer = 1000;
                break;
            case 41:
                closeMenu();
                updateHighlight(-1, 52);
                // Without toggles[3], state 41 passes straight into 42. With it, the board is only
                // cleared.
                if (!toggles[3]) {
                    changeState(42);
                } else {
                    board.clearAll();
                }
                break;
            case 42:
                animStep = 0;
                animOffset2 = 0;
                bounceUp = true;
                if (toggles[3] && (stateFlags & 0x200000) == 0) {
                    stateTimer = 600;
                } else {
                    updateHighlight(56, -1);
                    stateTimer = 0;
                }
                // 0x200000 is read above and cleared on every entry, so it affects only the first
                // pass through 42 after it was set. Case 40 reads the same flag without clearing
                // it.
                stateFlags &= ~0x200000;
                break;
            case 45:
                host.focusItem(3);
                setPhase(9);
                host.saveGame();
                updateHighlight(56, -1);
                for (int i = 0; i < GameState.getPlayerCount(); i++) {
                    displayedValues[i] = 0;
                }
                break;
            case 48:
                updateHighlight(54, -1);
                int newIndex = Preferences.resolveIndex(chosenSlot);
                // The menu is built unless flag 0x80000 is set and the resolved index is
                // non-negative. Only in that case is the new index stored, saved, applied and the
                // flag cleared before moving to 49.
                if ((stateFlags & 0x80000) != 0 && newIndex < 0 || (stateFlags & 0x80000) == 0) {
                    buildMenu(14);
                    break;
                }
                chosenSlot = newIndex;
                saveSettings();
                Preferences.applyIndex(chosenSlot);
                stateFlags &= ~0x80000;
                changeState(49);
                break;
            case 49:
                showMessage(null, GameCanvas.loadImage(188), 1009, 1010);
                break;
            case 50:
                backgroundImage = null;
                MathUtil.reset();
                // The first item is preselected when a saved game exists, and the second
                // otherwise.
                menuItem = GameState.hasSavedGame() ? 0 : 1;
                closeMenu();
                // activeDialog is static and is created only on the first entry into state 50.
                // Later entries reuse it, and leaving 50 closes the overlay, not this dialog.
                if (activeDialog == null) {
                    Preferences.prepare(2);
                    activeDialog = new MoreGamesScreen(this, host.getWidth(), host.getHeight());
                    byte[] bytes = MathUtil.loadBytes("/moregames");
                    activeDialog.loadData(bytes);
                    Object[] args = new Object[5];
                    args[0] = host.getTile(1).getHandle();
                    for (int i = 1; i < 5; i++) {
                        args[i] = host.getTile(1).getHandle();
                    }
                    // Every resource slot gets tile 1 except slot 1, which is overwritten with
                    // tile 3 after the loop.
                    args[1] = host.getTile(3).getHandle();
                    activeDialog.setResources(args);
                }
                updateHighlight(54, 233);
                break;
            case 51:
                updateHighlight(56, 55);
                buildMenu(11);
                GameState.startGame(boardIndex, paused2);
                board.reset();
                board.refresh();
                stateTimer = 4000;
                // For example, a height of 320 with a bottom bar of 20 gives 320 - 153 - 22 = 145.
                bottomOffset = height - (133 + bottomBarHeight) - 22;
                animIndex = board.getRowCount();
                animOffset = 0;
                break;
            case 53:
                updateHighlight(248, 55);
                dirX[0] = 1;
                dirX[1] = 2;
                dirX[2] = 0;
                dirX[3] = 0;
                dirY[0] = 0;
                dirY[1] = 1;
                dirY[2] = -1;
                dirY[3] = -1;
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 2; j++) {
                        cellStates[i][j] = -1;
                    }
                }
                lockCount = 0;
                bestSlot = -1;
                activeSlot = 0;
                break;
            case 54:
                updateHighlight(-1, -1);
                // The timer is one second per player plus one second, so 4 players give 5000.
                stateTimer = 1000 * GameState.getPlayerCount() + 1000;
                break;
            case 56:
            case 55:
                chosenIndex = 0;
                scrollDir = 0;
                if (state == 56) {
                    // State 56 inserts the MIDlet-Version property from the application descriptor
                    // into the title. State 55 uses a plain title.
                    titleText = GameCanvas.loadImage(304).insert(SDKMIDlet.a("MIDlet-Version"));
                } else {
                    titleText = GameCanvas.loadImage(290);
                }
                cache = new Panel();
                // The panel height leaves room for the 49-pixel top, the bottom bar and 21 more
                // pixels. A height of 320 with a bottom bar of 20 gives 230.
                settings.setBounds(15, 49, 150, height - 49 - bottomBarHeight - 21);
                cache.setup(host.getTile(0), titleText, settings, borderStyle, 9, 9, 256, false);
                updateHighlight(-1, 55);
                break;
            case 57:
                buildMenu(13);
                gameOver = false;
                updateHighlight(54, 55);
                break;
            case 58:
                // Nothing opens if the dialog has not been created yet by state 50.
                if (activeDialog != null) {
                    activeDialog.open("mnu");
                }
                break;
        }
    }
}
