package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Game screen that owns the board view, menus and dialogs. Menu and dialog choices arrive as
 * numeric codes through onCommand, and most of them end in changeState or buildMenu.
 */
public final class ScreenHost extends Canvas implements Runnable {
    /**
     * Indexed by currentLevel + 1. When levelCode reaches the entry at that index, the current
     * level counts as finished (see code 237).
     */
    private static final int[] counterLimits;
    private int stateFlags;
    private GameResources resources;
    private BoardTables gameModel;
    private int mode;
    private int boardLeft;
    private int cardSpacing;
    private int cursor;
    private int timer;
    private int animTimer2;
    private int screenWidth;
    private int screenHeight;
    private int bottomBarHeight;
    private int count;
    private int bottomOffset;
    private int state;
    private int pageIndex;
    private int flags;
    private int cursor2;
    private int resumeState;
    private boolean active;
    private boolean dirty;
    private boolean paused;
    private int boardIndex;
    private boolean paused2;
    private BoardRenderer board;
    private TextBuffer boss;
    private TextBuffer commandCurrent;
    private TextBuffer[] enemies;
    private TextBuffer[] argBuffers;
    private int cursorX;
    private int cursorY;
    private TextBuffer commandOk;
    private boolean animating;
    private int colCount;
    private boolean dirtyFlag;
    private TextPanel hintPanel;
    private OverlayItem iconSprite;
    private OverlayItem helpMenu;
    private MenuPanel commands;
    private OverlayItem dialog;
    private int bufferSize;
    private DetailView backBuffer;
    private int focusIndex;
    private int currentSide;
    private int screenState;
    private boolean canSwitch;
    private boolean hasAlt;
    private boolean altFlag;
    private boolean flipSides;
    private int activeIndex;
    private int slotIndex;
    private int ammo;
    private int hitRow;
    private int fallSpeed;
    private boolean[] keyHeld;
    private int menuItem;
    private int anchorTab;
    private int currentLevel;
    private int levelCode;
    private boolean animating2;
    private int completedMask;
    private TextPanel helpPanel;
    private int pathX;
    private int pathY;
    private int pathIndex;
    private int initialCount;
    private int moveIndex;
    private int bestSlot;
    private int activeSlot2;
    private int actionKind;
    private int scrollDir;
    private int bombs;
    private int animOffset;
    private int animIndex;
    private boolean bounceUp;
    private boolean[] toggles;
    private int chosenSlot;
    private boolean gameOver;
    /**
     * Shared across instances. The main menu skips entry 2 while this is null or reports itself
     * unavailable.
     */
    public static AudioSupport activeDialog;
    private boolean confirmingExit;
    private int bgOffset;
    private int bgSpeed;
    private ClipRegion settings;

    // Dispatches menu and dialog command codes to screen transitions and game actions.
    public final void onCommand(int code) {
        // Codes fall into groups: 2xx turn flow, 8xx trading, 9xx square actions, 55x bidding, 6xx
        // building and mortgages, 7xx selection, 10xx main menu and settings. Some cases fall
        // through on purpose, and some re-enter onCommand with another code.
        switch (code) {
            case 200:
                toggleMenu(false);
                break;
            case 201:
                showPrompt(null, GameResources.getText(257), 227, 228);
                closeMenu();
                break;
            case 202:
                closeMenu();
                changeState(7);
                break;
            case 203:
                // Remembers the state to return to. Codes 806 and 807 go back to it with
                // changeState(cursor2).
                cursor2 = state;
                changeState(28);
                break;
            case 204:
                // In mode 6 the target is the player at activeIndex, if there is one. Otherwise,
                // and in every other mode, it is the current player's square.
                if (mode == 6) {
                    KeyState player;
                    if ((player = BoardTables.getPlayer(activeIndex)) != null) {
                        activeSlot2 = player.getPosition();
                        animIndex = 0;
                        animOffset = 0;
                    } else {
                        activeSlot2 = BoardTables.getCurrentPlayer().getPosition();
                    }
                } else {
                    activeSlot2 = BoardTables.getCurrentPlayer().getPosition();
                }
                // Saves the calling state in flags before switching to 17.
                flags = state;
                setModeFlags(256);
                changeState(17);
                break;
            case 205:
                changeState(22);
                break;
            case 206:
                changeState(34);
                break;
            case 207:
                GameResources.getTextWith(168, boss);
                argBuffers[0] = GameResources.getText(88 + BoardTables.getSquareNameId(BoardTables.getCurrentPlayer().getPosition()));
                argBuffers[1] = formatNumber(BoardTables.getPrice(BoardTables.getCurrentPlayer().getPosition()));
                commandCurrent = boss.format(argBuffers);
                showPrompt(null, commandCurrent, 208, 209);
                closeMenu();
                break;
            case 208:
                // A non-zero result means the purchase went through. Zero shows message 170, whose
                // follow-up code 209 rebuilds menu 2.
                if (BoardTables.command(12) != 0) {
                    changeState(13);
                } else {
                    showMessage(null, GameResources.getText(170), 209);
                }
                break;
            case 209:
                buildMenu(2);
                break;
            case 210:
                showPrompt(null, GameResources.getText(171), 211, 212);
                closeMenu();
                break;
            case 211:
                BoardTables.command(13);
                GameResources.getTextWith(221, boss);
                argBuffers[0] = GameResources.getText(110 + BoardTables.getCurrentPlayer().getNameId());
                argBuffers[1] = GameResources.getText(88 + BoardTables.getSquareNameId(BoardTables.getCurrentPlayer().getPosition()));
                commandCurrent = boss.format(argBuffers);
                showMessage(null, commandCurrent, 555);
                break;
            case 212:
                buildMenu(2);
                break;
            case 213:
                closeMenu();
                changeState(6);
                break;
            case 214:
                showPrompt(null, GameResources.getText(178), 619, 618);
                closeMenu();
                break;
            case 215:
                showPrompt(null, GameResources.getText(177), 213, 236);
                closeMenu();
                break;
            case 216:
                closeMenu();
                startTransition(2);
                showPrompt(null, GameResources.getText(176), 232, 233);
                break;
            case 217:
                closeMenu();
                GameResources.getTextWith(175, boss);
                enemies[0].setLength(0);
                // Fills the single argument of text 175 with the amount 500000.
                appendNumber(500000, enemies[0]);
                commandCurrent = boss.format(enemies);
                showPrompt(null, commandCurrent, 230, 231);
                break;
            case 218:
                // When this test fails, control falls through into 219 and ends the turn without
                // asking.
                if (BoardTables.getCurrentPlayer().hasAssets()
                        && (BoardTables.canBuild() || BoardTables.canSell() || BoardTables.canMortgage() || BoardTables.canRedeem())) {
                    showPrompt(null, GameResources.getText(172), 219, 220);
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
                buildMenu(3);
                break;
            case 221:
                changeState(6);
                break;
            case 222:
                changeState(15);
                break;
            case 223: {
                // bufferSize is set to 600 only when 0x40000 was already set by an earlier pass
                // and the current index differs from the last one. The very first time through,
                // the flag is still clear.
                if ((stateFlags & 0x40000) != 0 && BoardTables.getCurrentIndex() != BoardTables.getLastIndex()) {
                    bufferSize = 600;
                }
                BoardTables.command(4);
                stateFlags |= 0x40000;
                if (BoardTables.isGameRunning()) {
                    setPhase(0);
                }
                stateFlags &= ~8;
                stateFlags &= ~0x10;
                stateFlags &= ~0x4000;
                board.setOverlay(BoardTables.getCurrentPlayer().isJailed());
                board.focusPlayer(BoardTables.getCurrentIndex(), false);
                break;
            }
            case 225:
                stateFlags &= ~0x200000;
                // Flag 0x8000 means the dice total must be announced first. The message's
                // follow-up code 224 then continues. Without the flag, control falls through into
                // 224 directly.
                if ((stateFlags & 0x8000) != 0) {
                    stateFlags &= ~0x8000;
                    startTransition(0);
                    GameResources.getTextWith(281, boss);
                    argBuffers[0] = GameResources.getText(110 + BoardTables.getCurrentPlayer().getNameId());
                    argBuffers[1] = new TextBuffer(32);
                    argBuffers[1].setLength(0);
                    argBuffers[1].appendInt(BoardTables.getDiceTotal());
                    commandCurrent = boss.format(argBuffers);
                    // A fresh buffer replaces the one just passed to format. Later writes to
                    // argBuffers[1] then go to a different buffer than the one formatted here.
                    argBuffers[1] = new TextBuffer();
                    showMessage(null, commandCurrent, 224);
                    break;
                }
            // Reached directly, or by fall-through from 225 when 0x8000 is clear.
            case 224:
                if (BoardTables.getCurrentPlayer().isJailed()) {
                    // Flag 0x20 marks a jailed player who leaves by paying: apply(9, 1), then the
                    // 500000 message, then code 234 moves on to state 8.
                    if ((stateFlags & 0x20) != 0) {
                        stateFlags &= ~0x20;
                        BoardTables.apply(9, 1);
                        board.setOverlay(false);
                        resources.focusItem(15);
                        GameResources.getTextWith(157, boss);
                        argBuffers[0] = GameResources.getText(110 + BoardTables.getCurrentPlayer().getNameId());
                        argBuffers[1] = new TextBuffer(32);
                        argBuffers[1].setLength(0);
                        appendNumber(500000, argBuffers[1]);
                        commandCurrent = boss.format(argBuffers);
                        argBuffers[1] = new TextBuffer();
                        showMessage(null, commandCurrent, 234);
                        break;
                    }
                    board.focusPlayer(BoardTables.getCurrentIndex(), false);
                    // A human player returns to state 15. A computer player gets phase 6 and state
                    // 9.
                    if (BoardTables.getCurrentPlayer().isHuman()) {
                        changeState(15);
                    } else {
                        setPhase(6);
                        changeState(9);
                    }
                    break;
                }
                if (BoardTables.hasPendingEvent()) {
                    changeState(40);
                    break;
                }
                // A human holding card 0 picks the destination square first. Answering 913 or 914
                // to prompt 277 decides what happens next.
                if (BoardTables.getCurrentPlayer().isHuman() && BoardTables.getCurrentPlayer().hasCard(0)) {
                    anchorTab = BoardTables.getMoveTarget(BoardTables.getCurrentPlayer().getPosition(), BoardTables.getDiceTotal());
                    activeSlot2 = anchorTab;
                    board.focusSquare(anchorTab, true);
                    changeState(44);
                    showPrompt(null, GameResources.getText(277), 913, 914);
                    break;
                }
                changeState(8);
                break;
            case 226:
                if (BoardTables.getCurrentPlayer().isHuman()) {
                    changeState(13);
                } else {
                    setPhase(6);
                    changeState(9);
                }
                break;
            case 227:
                resetGame();
                break;
            case 228:
                buildMenu(0);
                break;
            case 229:
                if (!BoardTables.getCurrentPlayer().canContinue()) {
                    changeState(6);
                } else if (BoardTables.getCurrentPlayer().isHuman()) {
                    changeState(15);
                } else {
                    changeState(10);
                }
                break;
            case 230: {
                BoardTables.command(9);
                if (!BoardTables.getCurrentPlayer().isJailed()) {
                    board.setOverlay(false);
                    resources.focusItem(15);
                }
                buildMenu(1);
                break;
            }
            case 231:
                buildMenu(1);
                break;
            case 232: {
                BoardTables.command(10);
                board.setOverlay(false);
                resources.focusItem(15);
                if (state == 15) {
                    buildMenu(5);
                } else {
                    buildMenu(1);
                }
                break;
            }
            case 233:
                if (state == 15) {
                    buildMenu(5);
                } else {
                    buildMenu(1);
                }
                break;
            case 234:
                changeState(8);
                break;
            case 235: {
                BoardTables.command(7);
                updateHighlight(-1, 52);
                board.setMarkers(false);
                // With toggles[3] on, the token is placed only when flag 0x200000 is set. Code 225
                // clears that flag.
                if (toggles[3] && (stateFlags & 0x200000) == 0) {
                    break;
                }
                board.placeToken(BoardTables.getCurrentIndex(), BoardTables.getCurrentPlayer().getToken());
                timer = 1000;
                board.setAnimating(true);
                break;
            }
            case 236:
                buildMenu(5);
                break;
            case 237:
                levelCode++;
                // levelCode counts steps within the current level. Reaching
                // counterLimits[currentLevel + 1] sets that level's bit in completedMask.
                // Otherwise the next help text, 305 + levelCode, is shown.
                if (levelCode == counterLimits[currentLevel + 1]) {
                    // Each level gets its own bit only while currentLevel stays within 0..31,
                    // because Java int shifts use the low five bits of the count.
                    completedMask |= 1 << currentLevel;
                    animating2 = false;
                    // A pending screen (pathIndex > 0) is opened at the saved cursor. Otherwise
                    // only the highlight is restored. pathIndex is then reset to -1 either way.
                    if (pathIndex > 0) {
                        cursorX = pathX;
                        cursorY = pathY;
                        openScreen(pathIndex);
                    } else {
                        updateHighlight(pathX, pathY);
                    }
                    pathIndex = -1;
                    resources.saveGame();
                } else {
                    helpPanel.setText(GameResources.getText(305 + levelCode));
                }
                break;
            case 238:
                confirmingExit = true;
                // Keeps the cursor so that code 239 can restore it if the exit is cancelled.
                bgOffset = cursorX;
                bgSpeed = cursorY;
                updateHighlight(-1, 55);
                break;
            case 239:
                confirmingExit = false;
                updateHighlight(bgOffset, bgSpeed);
                break;
            case 800:
                clearMessage();
                // screenState - 23 selects the trade option to flip. Message 5 is shown when the
                // option is now set, otherwise 41 + that option index.
                boolean swapped = !BoardTables.isOptionSet(screenState - 23);
                BoardTables.apply(2006, screenState - 23, swapped ? 1 : 0);
                setViewMessage(backBuffer, swapped ? 5 : 41 + (screenState - 23), isMirrored());
                // Switching stays allowed once an alternate side has been shown (hasAlt), even if
                // the trade is not valid.
                canSwitch = (BoardTables.isTradeValid() || hasAlt);
                altFlag = (boolean) hasAlt;
                changeState(31);
                break;
            case 801:
                clearMessage();
                changeState(31);
                break;
            case 802:
                BoardTables.command(2101);
                // Sides alternate between 0 and 1.
                currentSide = currentSide == 0 ? 1 : 0;
                hasAlt = true;
                canSwitch = true;
                // The displayed order flips only when both trade sides are active.
                if (BoardTables.getTradeSide(0).isActive() && BoardTables.getTradeSide(1).isActive()) {
                    flipSides = !flipSides;
                }
                refreshSideView(backBuffer, true);
                updateHighlight(54, -1);
                openScreen(13);
                break;
            case 803:
                showMessage(null, GameResources.getText(198), 806);
                break;
            case 804:
                showMessage(null, GameResources.getText(197), 807);
                break;
            case 805: {
                int alt = currentSide == 0 ? 1 : 0;
                int altSlot = BoardTables.getTradeSide(alt).getPlayerIndex();
                // A computer counterpart takes over the side immediately through apply(2008). A
                // human counterpart is first handed the device through selectSlot, which then
                // continues with code 802.
                if (!BoardTables.getPlayer(altSlot).isHuman()) {
                    altFlag = false;
                    currentSide = alt;
                    BoardTables.apply(2008, alt);
                    break;
                }
                selectSlot(altSlot, 802);
                altFlag = false;
                break;
            }
            case 806:
                BoardTables.command(2001);
                changeState(cursor2);
                break;
            case 807:
                BoardTables.command(2002);
                resources.saveGame();
                changeState(cursor2);
                break;
            case 809: {
                int slot = BoardTables.findPlayer(1);
                selectSlot(slot, -1);
                break;
            }
            case 810:
                // Steps the trade amount by 10000. flipSides reverses the direction, so the button
                // keeps moving the amount the same way on screen. For example, 30000 becomes 20000
                // here, or 40000 when the sides are flipped. fallSpeed keeps the sign of the step.
                BoardTables.apply(2007, BoardTables.getTradeAmount() + (flipSides ? 10000 : -10000));
                canSwitch = (BoardTables.isTradeValid() || hasAlt);
                altFlag = (boolean) hasAlt;
                hitRow = 0;
                fallSpeed = -10000;
                break;
            case 811:
                BoardTables.apply(2007, BoardTables.getTradeAmount() + (flipSides ? -10000 : 10000));
                canSwitch = (BoardTables.isTradeValid() || hasAlt);
                altFlag = (boolean) hasAlt;
                hitRow = 0;
                fallSpeed = 10000;
                break;
            case 812:
                // Moves backward through the players with wrap-around, skipping the current
                // player. For example, with 4 players and current player 0, focus 1 goes to 3.
                focusIndex--;
                if (focusIndex < 0) {
                    focusIndex = BoardTables.getPlayerCount() - 1;
                }
                if (focusIndex == BoardTables.getCurrentIndex()) {
                    focusIndex--;
                    if (focusIndex < 0) {
                        focusIndex = BoardTables.getPlayerCount() - 1;
                    }
                }
                showPlayerView(backBuffer, focusIndex, flipSides ? 0 : 1, false);
                break;
            case 813:
                // Moves forward with wrap-around, skipping the current player. For example, with 4
                // players and current player 2, focus 1 goes to 3.
                focusIndex++;
                if (focusIndex == BoardTables.getPlayerCount()) {
                    focusIndex = 0;
                }
                if (focusIndex == BoardTables.getCurrentIndex()) {
                    focusIndex++;
                    if (focusIndex == BoardTables.getPlayerCount()) {
                        focusIndex = 0;
                    }
                }
                showPlayerView(backBuffer, focusIndex, flipSides ? 0 : 1, false);
                break;
            case 900:
                setPhase(6);
                if (BoardTables.getCurrentPlayer().isHuman()) {
                    changeState(13);
                } else {
                    changeState(9);
                }
                break;
            case 901:
                changeState(35);
                break;
            case 902:
                dirtyFlag = false;
                BoardTables.apply(4007, activeSlot2);
                activeSlot2 = -1;
                changeState(13);
                break;
            case 903:
                dirtyFlag = false;
                slotIndex = BoardTables.getSquareNameId(activeSlot2);
                activeSlot2 = -1;
                changeState(35);
                break;
            case 904:
                dirtyFlag = false;
                GameResources.getTextWith(275, boss);
                argBuffers[0] =
                        GameResources.getText(88 + BoardTables.getSquareNameId(activeSlot2));
                commandCurrent = boss.format(argBuffers);
                showPrompt(null, commandCurrent, 906, 905);
                break;
            case 905:
                dirtyFlag = true;
                break;
            case 906:
                // actionKind 0 and 1 choose between codes 4005 and 4006. Any other value applies
                // nothing but still continues through 900.
                if (actionKind == 0) {
                    BoardTables.apply(4005, activeSlot2);
                } else if (actionKind == 1) {
                    BoardTables.apply(4006, activeSlot2);
                }
                dirtyFlag = false;
                onCommand(900);
                break;
            case 907:
            case 908:
                dirtyFlag = false;
                GameResources.getTextWith(274, boss);
                argBuffers[0] =
                        GameResources.getText(88 + BoardTables.getSquareNameId(activeSlot2));
                commandCurrent = boss.format(argBuffers);
                showPrompt(null, commandCurrent, 910, 909);
                break;
            case 909:
                // Menu 12 is offered again only while both unit kinds remain on the square.
                // Otherwise the selection is re-enabled through dirtyFlag.
                if (BoardTables.getUnits(activeSlot2, 0) > 0
                        && BoardTables.getUnits(activeSlot2, 1) > 0) {
                    buildMenu(12);
                } else {
                    dirtyFlag = true;
                }
                break;
            case 910:
                // actionKind 0 and 1 choose between 4002 and 4003. Both then continue as code 900.
                if (actionKind == 0) {
                    BoardTables.apply(4002, activeSlot2);
                } else if (actionKind == 1) {
                    BoardTables.apply(4003, activeSlot2);
                }
                dirtyFlag = false;
                onCommand(900);
                break;
            case 911:
                actionKind = 0;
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
                actionKind = 1;
                closeMenu();
                if ((stateFlags & 0x800) != 0) {
                    onCommand(907);
                } else if ((stateFlags & 0x2000) != 0) {
                    onCommand(908);
                }
                break;
            case 913:
                commandCurrent = GameResources.getText(278);
                showHint(commandCurrent);
                updateHighlight(54, 55);
                break;
            case 914:
            case 915:
                board.focusPlayer(BoardTables.getCurrentIndex(), true);
                activeSlot2 = -1;
                dirtyFlag = false;
                changeState(8);
                break;
            case 916: {
                // Finds the square after the anchor, wrapping at the board end. A square whose
                // name id is -7 is skipped together with the one after it. For example, on a
                // 40-square board, anchor 39 gives 0.
                int next = (anchorTab + 1) % BoardTables.getSquareCount();
                if (BoardTables.getSquareNameId(next) == -7) {
                    next = (next + 2) % BoardTables.getSquareCount();
                }
                // Passes 1 when the chosen square is that next square, otherwise -1.
                int jumpBomb = activeSlot2 == next ? 1 : -1;
                BoardTables.apply(4009, jumpBomb);
                board.focusPlayer(BoardTables.getCurrentIndex(), true);
                activeSlot2 = -1;
                dirtyFlag = false;
                changeState(8);
                break;
            }
            case 917:
                if (BoardTables.getCurrentPlayer().isHuman()) {
                    BoardTables.command(4010);
                    setPhase(6);
                    changeState(13);
                } else {
                    setPhase(6);
                    changeState(9);
                }
                break;
            case 918:
                BoardTables.command(11);
                setPhase(6);
                changeState(60);
                break;
            case 550:
                changeState(37);
                break;
            case 551:
                // Removes the bidder from the bidding (bid -1) before checking whether the auction
                // is over.
                keyHeld[activeIndex] = false;
                BoardTables.apply(3003, activeIndex, -1);
                if (!handleEndOfTurn()) {
                    advanceSelection();
                }
                break;
            case 552: {
                // Raises the bid by one 10000 step, but only if the bidder can pay it. If not,
                // message 226/227 leads through 560 to menu 7.
                int newPrice = BoardTables.getCurrentBid() + 10000;
                if (newPrice <= BoardTables.getPlayer(activeIndex).getCash()) {
                    BoardTables.apply(3003, activeIndex, newPrice);
                    if (!handleEndOfTurn()) {
                        advanceSelection();
                    }
                } else {
                    showMessage(GameResources.getText(226), GameResources.getText(227),
                            560);
                }
                break;
            }
            case 553:
                // ammo is the bid in units of 10000. It must be above the current bid and no more
                // than the bidder's cash.
                if (ammo * 10000 > BoardTables.getCurrentBid()
                        && ammo * 10000 <= BoardTables.getPlayer(activeIndex).getCash()) {
                    BoardTables.apply(3003, activeIndex, ammo * 10000);
                    if (!handleEndOfTurn()) {
                        advanceSelection();
                    }
                } else {
                    closeMenu();
                    showMessage(GameResources.getText(226), GameResources.getText(227),
                            560);
                }
                break;
            case 554:
                changeState(36);
                break;
            case 555:
                slotIndex = BoardTables.getSquareNameId(BoardTables.getCurrentPlayer().getPosition());
                changeState(35);
                break;
            case 556:
                changeState(36);
                break;
            case 557:
                if (!handleEndOfTurn()) {
                    advanceSelection();
                }
                break;
            case 558:
                if (BoardTables.getCurrentPlayer().isHuman()) {
                    changeState(13);
                } else {
                    setPhase(6);
                    changeState(9);
                }
                break;
            case 559:
                changeState(39);
                break;
            case 560:
                // Starts the entry at the smallest step above the current bid. For example, a bid
                // of 120000 or 125000 gives 13, that is 130000.
                ammo = BoardTables.getCurrentBid() / 10000 + 1;
                buildMenu(7);
                break;
            case 561:
                // Key 6 lowers the bid and key 7 raises it. hitRow and fallSpeed record the
                // direction of the change.
                if (commands.getLastKey() == 6) {
                    hitRow = 0;
                    fallSpeed = -1;
                    ammo--;
                    // the bid never drops to or below the current one
                    int minBid = BoardTables.getCurrentBid() / 10000 + 1;
                    if (ammo < minBid) {
                        ammo = minBid;
                    }
                    refreshBid();
                    break;
                }
                if (commands.getLastKey() == 7) {
                    hitRow = 0;
                    fallSpeed = 1;
                    ammo++;
                    // the bid never exceeds the bidder's cash
                    int maxBid = BoardTables.getPlayer(activeIndex).getCash() / 10000;
                    if (ammo > maxBid) {
                        ammo = maxBid;
                    }
                    refreshBid();
                }
                break;
            case 562:
                buildMenu(8);
                break;
            case 600:
                changeState(19);
                break;
            case 601:
                changeState(20);
                break;
            case 602:
                GameResources.getTextWith(181, boss);
                argBuffers[0] = GameResources.getText(88 + BoardTables.getSquareNameId(activeSlot2));
                argBuffers[1] = formatNumber(BoardTables.getMortgageValue(activeSlot2));
                commandCurrent = boss.format(argBuffers);
                showPrompt(null, commandCurrent, 603, 605);
                closeMenu();
                break;
            case 603:
                BoardTables.apply(1003, activeSlot2);
                resources.saveGame();
                GameResources.getTextWith(161, boss);
                argBuffers[0] = GameResources.getText(88 + BoardTables.getSquareNameId(activeSlot2));
                commandCurrent = boss.format(argBuffers);
                showMessage(null, commandCurrent, 604);
                break;
            case 604:
            case 605:
            case 608:
                buildMenu(9);
                break;
            case 606:
                GameResources.getTextWith(182, boss);
                argBuffers[0] = GameResources.getText(88 + BoardTables.getSquareNameId(activeSlot2));
                argBuffers[1] = formatNumber(BoardTables.getMortgageValue(activeSlot2));
                commandCurrent = boss.format(argBuffers);
                showPrompt(null, commandCurrent, 607, 608);
                closeMenu();
                break;
            case 607:
                // A zero result means the redemption was refused, and message 183 returns to menu
                // 9 through 608.
                if (BoardTables.apply(1004, activeSlot2) != 0) {
                    resources.saveGame();
                    buildMenu(9);
                } else {
                    showMessage(null, GameResources.getText(183), 608);
                }
                break;
            case 609:
                changeState(34);
                break;
            case 610:
                cursor2 = state;
                changeState(28);
                break;
            case 611:
                setModeFlags(256);
                changeState(17);
                break;
            case 612:
                BoardTables.command(1001);
                changeState(18);
                break;
            case 613: {
                int bc = board.getColumn();
                int br = board.getRow();
                // bombs chooses the build action: -8, -9 or -10. Any other value applies nothing,
                // but the game is still saved and the selection still cleared.
                if (bombs == -8) {
                    BoardTables.apply(1011, bc, br, activeSlot2);
                } else if (bombs == -9) {
                    BoardTables.apply(1009, bc, br, activeSlot2);
                } else if (bombs == -10) {
                    BoardTables.apply(1010, bc, br, activeSlot2);
                }
                resources.saveGame();
                resources.focusItem(1);
                board.clearSelection();
                dirtyFlag = false;
                board.reset();
                board.setSelecting(false);
                // With toggles[3] on, state 63 plays an effect at the square first. resumeState
                // tells it to continue with state 18.
                if (toggles[3]) {
                    resumeState = 18;
                    board.startEffect(bc, br);
                    changeState(63);
                    break;
                }
                changeState(18);
                break;
            }
            case 614: {
                BoardTables.apply(1101, board.getColumn(), board.getRow());
                resources.saveGame();
                dirtyFlag = false;
                board.clearSelection();
                board.reset();
                board.setSelecting(false);
                resources.focusItem(1);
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
                resources.focusItem(1);
                setModeFlags(256);
                changeState(17);
                break;
            case 616:
                // Records the direction only for the first step of a run.
                if (scrollDir == 0) {
                    scrollDir = -1;
                }
                if (BoardTables.getRemaining(activeSlot2, actionKind) > 0) {
                    if (actionKind == 0) {
                        BoardTables.apply(1007, activeSlot2);
                    } else if (actionKind == 1) {
                        BoardTables.apply(1008, activeSlot2);
                    }
                }
                // Once neither kind of unit remains, the left highlight is hidden (-1).
                if (BoardTables.getRemaining(activeSlot2, 0) <= 0
                        && BoardTables.getRemaining(activeSlot2, 1) <= 0) {
                    updateHighlight(-1, 55);
                } else {
                    updateHighlight(54, 55);
                }
                break;
            case 617:
                if (scrollDir == 0) {
                    scrollDir = 1;
                }
                // Adds only while canAdd allows it. The highlight is updated either way.
                if (BoardTables.canAdd(activeSlot2, actionKind)) {
                    if (actionKind == 0) {
                        BoardTables.apply(1005, activeSlot2);
                    } else if (actionKind == 1) {
                        BoardTables.apply(1006, activeSlot2);
                    }
                }
                if (BoardTables.getRemaining(activeSlot2, 0) <= 0
                        && BoardTables.getRemaining(activeSlot2, 1) <= 0) {
                    updateHighlight(-1, 55);
                } else {
                    updateHighlight(54, 55);
                }
                break;
            case 618:
                buildMenu(5);
                break;
            case 619:
                BoardTables.command(15);
                resources.saveGame();
                buildMenu(5);
                break;
            case 620:
                showMessage(null, GameResources.getText(179), 621);
                closeMenu();
                break;
            case 621:
                buildMenu(5);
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
                showPrompt(null, GameResources.getText(189), 706, 705);
                break;
            case 705:
                buildMenu(10);
                break;
            case 706:
                stateFlags &= ~0x10;
                stateFlags &= ~0x4000;
                setPhase(6);
                changeState(13);
                break;
            case 707:
            case 708: {
                stateFlags &= ~0x10;
                stateFlags &= ~0x4000;
                int bc = board.getColumn();
                int br = board.getRow();
                // Code 707 applies 1012 and code 708 applies 1013. Both use the selected square
                // and bombs.
                BoardTables.apply(code == 707 ? 1012 : 1013, bc, br, bombs);
                resources.saveGame();
                dirtyFlag = false;
                board.clearSelection();
                board.reset();
                board.setSelecting(false);
                resources.focusItem(1);
                // With toggles[3] on, the effect state 63 runs first and resumes at state 13.
                if (toggles[3]) {
                    resumeState = 13;
                    board.startEffect(bc, br);
                    changeState(63);
                    break;
                }
                changeState(13);
                break;
            }
            case 1000:
                boardIndex = commands.getSelectedIndex();
                BoardTables.loadBoard(boardIndex, paused2);
                System.out.println(
                        new StringBuffer().append("current board:").append(boardIndex).toString());
                board.reset();
                board.rebuild();
                initialCount = board.getInitialCount();
                moveIndex = 0;
                break;
            case 1001:
                // Entry 1 selects the reset board. Any other entry reloads the chosen board.
                paused2 = commands.getSelectedIndex() == 1;
                if (paused2) {
                    BoardTables.resetBoard(true);
                } else {
                    BoardTables.loadBoard(boardIndex, false);
                }
                board.reset();
                board.rebuild();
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
                resources.selectItem(-1);
                changeState(1);
                break;
            case 1011:
                updateHighlight(54, -1);
                GameResources.getTextWith(255, boss);
                argBuffers[0] = GameResources.getText(110 + BoardTables.getPlayer(bestSlot).getNameId());
                commandCurrent = boss.format(argBuffers);
                showMessage(null, commandCurrent, 1003);
                timer = 0;
                break;
            case 1012:
                completedMask = 0;
                // Unlike entry 1 of the main menu, this path also clears completedMask.
                BoardTables.newGame();
                stateFlags &= ~0x40;
                pageIndex = -1;
                changeState(51);
                openScreen(0);
                // No game running: starting a new game needs no confirmation.
                break;
            case 1013:
                // Toggles setting 0 and swaps its menu icon text between 356 and 360. While
                // paused, the setting only triggers focusItem(6) when switched on. It selects
                // nothing.
                toggles[0] = !toggles[0];
                commands.setIconImage(1013,
                        GameResources.getText(toggles[0] ? 356 : 360));
                if (!paused) {
                    if (toggles[0]) {
                        resources.selectItem(0);
                    } else {
                        resources.selectItem(-1);
                    }
                } else if (toggles[0]) {
                    resources.focusItem(6);
                }
                break;
            case 1014:
                toggles[1] = !toggles[1];
                if (toggles[1]) {
                    // Only switching the setting on calls scheduleHold.
                    resources.scheduleHold();
                }
                commands.setIconImage(1014,
                        GameResources.getText(toggles[1] ? 357 : 361));
                break;
            case 1015:
                toggles[2] = !toggles[2];
                commands.setIconImage(1015,
                        GameResources.getText(toggles[2] ? 358 : 362));
                break;
            case 1016:
                // gameOver and toggles[3] are flipped together. toggles[3] gates the effects in
                // codes 235, 613 and 707/708.
                gameOver = !gameOver;
                toggles[3] = !toggles[3];
                commands.setIconImage(1016,
                        GameResources.getText(toggles[3] ? 359 : 363));
                break;
            case 1017:
                showPrompt(null, GameResources.getText(284), 1018, -1);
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
                // Codes 1019..1023 map to slots 0..4.
                chosenSlot = code - 1019;
                saveSettings();
                SlotStore.setSlot(chosenSlot);
                cursorX = -1;
                cursorY = -1;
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
                // and entry 2 while activeDialog is missing or unavailable. The index is wrapped
                // again after each skip. For example, 6 with no game running becomes 1.
                menuItem++;
                if (menuItem >= 7) {
                    menuItem -= 7;
                }
                if (menuItem == 0 && !BoardTables.isGameRunning()) {
                    ++menuItem;
                }
                if (menuItem >= 7) {
                    menuItem -= 7;
                }
                if (menuItem == 2
                        && (activeDialog == null || !activeDialog.isAvailable())) {
                    ++menuItem;
                }
                if (menuItem >= 7) {
                    menuItem -= 7;
                }
                break;
            case 1024:
                // Same skips as in 1025, moving backward. For example, 1 with no game running
                // becomes 6, and 3 with entry 2 unavailable becomes 1.
                menuItem--;
                if (menuItem < 0) {
                    menuItem += 7;
                }
                if (menuItem == 0 && !BoardTables.isGameRunning()) {
                    --menuItem;
                }
                if (menuItem < 0) {
                    menuItem += 7;
                }
                if (menuItem == 2
                        && (activeDialog == null || !activeDialog.isAvailable())) {
                    --menuItem;
                }
                if (menuItem < 0) {
                    menuItem += 7;
                }
                break;
            case 1026:
                switch (menuItem) {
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
                            showPrompt(null,
                                    GameResources.getText(50), 1012, -1);
                        } else {
                            BoardTables.newGame();
                            stateFlags &= ~0x40;
                            pageIndex = -1;
                            changeState(51);
                            openScreen(0);
                        }
                        break;
                    case 2:
                        resources.hideMenu();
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
                        showPrompt(null,
                                GameResources.getText(258), 1005, -1);
                        break;
                }
                break;
            case 1027:
                if (commands.getSelectedIndex() == 1) {
                    // Assigns state directly instead of calling changeState.
                    state = 52;
                } else {
                    state = 51;
                }
                break;
        }
    }
}
