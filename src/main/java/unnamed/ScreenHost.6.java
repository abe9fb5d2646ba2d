package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ScreenHost extends Canvas implements Runnable {
    private int flags;
    private TextCache textCache;
    private Game game;
    private int overlayMode;
    private int auxCounter;
    private int auxIndex;
    private int auxOffset;
    private int countdown;
    private int inputLock;
    private int auxLimit;
    private int auxStep;
    private int auxWidth;
    private int auxHeight;
    private int state;
    private int previousState;
    private int auxTimer;
    private int returnState;
    private int mapReturnState;
    private int tradeReturnState;
    private int auxPhase;
    private int skipTimer;
    private boolean skipRequested;
    private boolean auxFlag;
    private boolean ingame;
    private boolean auxReady;
    private BoardRenderer board;
    private GameText messageTemplate;
    private GameText messageText;
    private GameText[] messageArgs;
    private GameText auxText;
    private boolean confirmActive;
    /**
     * Set to -1 for an OK-only dialog.
     */
    private int confirmYesCommand;
    /**
     * Set to -1 for no action.
     */
    private int confirmNoCommand;
    private int confirmOkCommand;
    private int savedLeftKey;
    private int savedRightKey;
    private boolean retainView;
    private Sprite iconSprite;
    private Sprite frameSprite;
    private Sprite overlaySprite;
    private MenuPanel menu;
    private Sprite extraSprite;
    private Stats stats;
    private int tradePartner;
    private int tradeSelection;
    private int tradeCursor;
    private boolean auxToggle;
    private int tradeHighlight;
    private boolean tradeChanged;
    private boolean incomingOffer;
    private boolean offerPending;
    private boolean sidesSwapped;
    private int heldKey;
    private int heldTicks;
    /**
     * Help page index from 0 to 6.
     */
    private int pageIndex;
    private GameText helpTitle;
    private ListPanel helpList;
    private int homeSlot;
    private boolean messageBlocking;
    /**
     * Values are 0 for an empty seat, 1 for a human seat and 2 for the other occupied kind. There
     * are four entries, one per seat.
     */
    private int[] playerTypes;
    private int[] playerColors;
    /**
     * Two dice per seat, indexed by seat, then die.
     */
    private int[][] diceRolls;
    /**
     * Difficulty from 0 to 2, wrapping on left and right.
     */
    private int difficulty;
    /**
     * Setup cursor from 0 to 8. For seat cursor / 2, even values select its type and odd values
     * its color; 8 is the difficulty row.
     */
    private int setupCursor;
    private int firstPlayer;
    private int selectedSlot;
    private int choiceIndex;
    private int scrollDirection;
    private int selectedKind;
    private int mapOffsetX;
    private int mapOffsetY;
    private int roundCount;
    private int pageCount;
    private boolean[] options;
    private boolean resumePending;
    public static Popup popup;
    private boolean exitPrompt;
    /**
     * Read-only table shared by all instances.
     */
    private static final int[] VALUE_TABLE;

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
                flags |= 0x10000;
                ScreenHost screen = this;
                // skipRequested is cleared on every such press and then set again only for the
                // states that qualify below.
                skipRequested = false;
                // A fire press arms the skip timer at 230 only when a board exists, flag 0x200000
                // is clear, options[3] is on and no confirm dialog is open. This runs before the
                // inputLock check, so a fire press arms the skip even while input is locked.
                if (screen.board != null && (screen.flags & 0x200000) == 0 && screen.options[3] && !screen.confirmActive) {
                    // State 8 allows the skip only once the board reports it has ended.
                    if (screen.state == 8 && screen.board.hasEnded()) {
                        screen.skipTimer = 230;
                        screen.skipRequested = true;
                    } else if (screen.state != 62 && screen.state != 40 || screen.confirmActive) {
                        if (screen.state == 41) {
                            screen.skipTimer = 230;
                            screen.skipRequested = true;
                        } else if (screen.state == 42) {
                            screen.skipTimer = 230;
                            screen.skipRequested = true;
                        } else if (screen.state == 63) {
                            screen.skipTimer = 230;
                            screen.skipRequested = true;
                        } else if (screen.state == 7 && !screen.confirmActive) {
                            screen.skipTimer = 230;
                            screen.skipRequested = true;
                        }
                    } else {
                        screen.skipTimer = 230;
                        screen.skipRequested = true;
                    }
                }
            }
            // While inputLock is positive, every key is consumed here after the skip handling
            // above.
            if (inputLock > 0) {
                return true;
            }
            // Any fresh press ends key-repeat tracking.
            heldKey = -1;
            heldTicks = 0;
            // Only 524288 is tried as a menu toggle here. If toggleMenu declines, the key goes on
            // to the handlers below.
            if (key == 524288 && toggleMenu(true)) {
                return true;
            }
            // With the in-game menu open and no overlay, a back key closes the menu and every
            // other key goes to the menu.
            if (this.ingame && menu.isVisible() && overlayMode == 0) {
                if (key != 64 && key != 524288) {
                    menu.handleKey(key);
                    return true;
                }
                toggleMenu(false);
                return true;
            }
            // A blocking message closes only on a fire key, which sends command 237. All other
            // keys are consumed.
            if (messageBlocking) {
                if (key == 32 || key == 16 || key == 4096) {
                    onCommand(237);
                }
                return true;
            }
            if (confirmActive) {
                // A yes command of -1 marks an OK-only dialog. A non-fire key then returns false,
                // the one place where this method reports the key as not handled.
                if (confirmYesCommand == -1) {
                    if (key != 32 && key != 16 && key != 4096) {
                        return false;
                    }
                    // The command is read into a local before the dialog closes. Soft keys are
                    // restored before it runs, so any soft keys the command sets stay in place.
                    int command = confirmOkCommand;
                    closeConfirm();
                    setSoftKeys(savedLeftKey, savedRightKey);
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
                        int command = confirmNoCommand;
                        closeConfirm();
                        setSoftKeys(savedLeftKey, savedRightKey);
                        if (command != -1) {
                            onCommand(command);
                        }
                    }
                } else {
                    int command = confirmYesCommand;
                    closeConfirm();
                    setSoftKeys(savedLeftKey, savedRightKey);
                    onCommand(command);
                }
                return true;
            }
            // While the exit prompt is up, only back acts (command 239).
            if (exitPrompt) {
                if (key == 64 || key == 524288) {
                    onCommand(239);
                }
                return true;
            }
            // While in game, only the help and options states (55, 56, 57) get past this point.
            // Every other key is consumed here, so the state cases further down that don't belong
            // to those three run only when ingame is false.
            if (this.ingame && state != 55 && state != 56 && state != 57) {
                return true;
            }
            // Key 131072 opens help through command 238, but only where helpAvailable allows.
            if (key == 131072 && helpAvailable()) {
                onCommand(238);
                return true;
            }
            // In states 51 and 52 the menu may decline a key, which then falls through to the
            // state handler. In other states every key except back goes to the menu. Back falls
            // through, which is how state 17 can close a visible menu.
            if (menu.isVisible()) {
                if (state != 51 && state != 52) {
                    if (key != 64 && key != 524288) {
                        menu.handleKey(key);
                        return true;
                    }
                } else if (menu.handleKey(key)) {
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
                                toggleMenu(true);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                // State 10 closes the confirm dialog on any key.
                case 10:
                    closeConfirm();
                    break;
                case 17:
                case 44:
                    {
                        ScreenHost screen = this;
                        switch (state) {
                            case 17:
                                {
                                    int target = -1;
                                    switch (key) {
                                        case 1:
                                        case 512:
                                            // Flag 0x100 turns the direction keys into map
                                            // scrolling by one offset step. Without it they move
                                            // the slot selection through nextSlot.
                                            if ((screen.flags & 0x100) != 0) {
                                                screen.mapOffsetY--;
                                                break;
                                            }
                                            target = screen.nextSlot(0, 2, 3);
                                            break;
                                        case 2:
                                        case 32768:
                                            if ((screen.flags & 0x100) != 0) {
                                                screen.mapOffsetY++;
                                                break;
                                            }
                                            target = screen.nextSlot(1, 4, 5);
                                            break;
                                        case 4:
                                        case 2048:
                                            if ((screen.flags & 0x100) != 0) {
                                                screen.mapOffsetX--;
                                                break;
                                            }
                                            target = screen.nextSlot(-1, 2, 4);
                                            break;
                                        case 8:
                                        case 8192:
                                            if ((screen.flags & 0x100) != 0) {
                                                screen.mapOffsetX++;
                                                break;
                                            }
                                            target = screen.nextSlot(-1, 3, 5);
                                            break;
                                        case 16:
                                        case 32:
                                        case 4096:
                                            // The old highlight is cleared before the fire action.
                                            // Flag 0x20000 records this only for slots above 0.
                                            if (screen.selectedSlot > 0) {
                                                screen.board.setSlot(screen.selectedSlot, false);
                                                screen.flags |= 0x20000;
                                            }
                                            if (screen.isTargetable()) {
                                                // In map mode a cell with a negative type shows a
                                                // named prompt. Types -16 to -14 map to texts 121 to
                                                // 123 (so -15 gives 122), and -13 to -11 map to
                                                // texts 124 to 126. Any other cell moves to state
                                                // 18. Either way, the flag checks below still run.
                                                if ((screen.flags & 0x100) != 0) {
                                                    int kind;
                                                    if ((kind = Game.cellType(screen.selectedSlot)) < 0) {
                                                        if (kind >= -16 && kind <= -14) {
                                                            screen.showPrompt(TextCache.get(121 + (kind - -16)), TextCache.get(143), -1);
                                                        } else if (kind >= -13 && kind <= -11) {
                                                            screen.showPrompt(TextCache.get(124 + (kind - -13)), TextCache.get(142), -1);
                                                        }
                                                    } else {
                                                        screen.retainView = false;
                                                        screen.changeState(18);
                                                    }
                                                }
                                                // Both values stay 0 for a cell with a negative
                                                // owner. The single-value paths below then choose
                                                // choiceIndex 1.
                                                int owner = Game.cellOwner(screen.selectedSlot);
                                                int firstValue = 0;
                                                int secondValue = 0;
                                                if (owner >= 0) {
                                                    firstValue = Game.cellValue(screen.selectedSlot, 0);
                                                    secondValue = Game.cellValue(screen.selectedSlot, 1);
                                                }
                                                // The action flags are tested in a fixed order
                                                // (0x200, 0x400, 0x800, 0x1000, 0x2000), and only
                                                // the first one set acts. The message text index is
                                                // 88 plus the cell type.
                                                if ((screen.flags & 0x200) != 0) {
                                                    TextCache.load(272, screen.messageTemplate);
                                                    screen.messageArgs[0] = TextCache.get(88 + Game.cellType(screen.selectedSlot));
                                                    screen.messageText = screen.messageTemplate.compose(screen.messageArgs);
                                                    screen.showMessage(null, screen.messageText, 903, -1);
                                                    break;
                                                }
                                                if ((screen.flags & 0x400) != 0) {
                                                    TextCache.load(273, screen.messageTemplate);
                                                    screen.messageArgs[0] = TextCache.get(88 + Game.cellType(screen.selectedSlot));
                                                    screen.messageText = screen.messageTemplate.compose(screen.messageArgs);
                                                    screen.showMessage(null, screen.messageText, 902, -1);
                                                    break;
                                                }
                                                // When both values are positive the player chooses
                                                // from menu 12. Otherwise choiceIndex picks the one
                                                // positive value (0 if the first is positive, else
                                                // 1) and command 907 follows at once.
                                                if ((screen.flags & 0x800) != 0) {
                                                    if (firstValue > 0 && secondValue > 0) {
                                                        screen.retainView = false;
                                                        screen.buildMenu(12);
                                                        break;
                                                    }
                                                    screen.choiceIndex = firstValue > 0 ? 0 : 1;
                                                    screen.onCommand(907);
                                                    break;
                                                }
                                                if ((screen.flags & 0x1000) != 0) {
                                                    screen.choiceIndex = 0;
                                                    screen.onCommand(904);
                                                    break;
                                                }
                                                // This has the same choice rule as flag 0x800 but
                                                // sends command 908.
                                                if ((screen.flags & 0x2000) != 0) {
                                                    if (firstValue > 0 && secondValue > 0) {
                                                        screen.retainView = false;
                                                        screen.buildMenu(12);
                                                        break;
                                                    }
                                                    screen.choiceIndex = firstValue > 0 ? 0 : 1;
                                                    screen.onCommand(908);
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
                                                if ((screen.flags & 0x100) != 0) {
                                                    screen.selectedSlot = -1;
                                                    screen.retainView = false;
                                                    screen.board.centerOn(Game.currentPlayer(), false);
                                                    screen.changeState(screen.mapReturnState);
                                                    break;
                                                }
                                                if (screen.menu.isVisible()) {
                                                    screen.closeMenu();
                                                    screen.retainView = true;
                                                    break;
                                                }
                                                screen.toggleMenu(true);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // target stays -1 for map scrolling, fire and back, so only a
                                    // slot step moves the highlight.
                                    if (target != -1) {
                                        screen.selectedSlot = target;
                                        screen.updateSelection();
                                        screen.board.setSlot(screen.selectedSlot, false);
                                    }
                                    break;
                                }
                            case 44:
                                {
                                    int target = -1;
                                    switch (key) {
                                        case 1:
                                        case 512:
                                            target = screen.nextSlot(0, 2, 3);
                                            break;
                                        case 2:
                                        case 32768:
                                            target = screen.nextSlot(1, 4, 5);
                                            break;
                                        case 4:
                                        case 2048:
                                            target = screen.nextSlot(-1, 2, 4);
                                            break;
                                        case 8:
                                        case 8192:
                                            target = screen.nextSlot(-1, 3, 5);
                                            break;
                                        // Key 4096 is not a fire key on this screen. Confirming
                                        // home sends 915 with text 279. Any other slot starts
                                        // transition 0 and sends 916 with text 280.
                                        case 16:
                                        case 32:
                                            if (screen.selectedSlot == screen.homeSlot) {
                                                screen.showMessage(null, TextCache.get(279), 915, -1);
                                                break;
                                            }
                                            screen.startTransition(0);
                                            screen.showMessage(null, TextCache.get(280), 916, -1);
                                            break;
                                        // Back acts like confirming the home slot.
                                        case 64:
                                        case 524288:
                                            screen.showMessage(null, TextCache.get(279), 915, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    // On this screen the selection is always either homeSlot or a
                                    // slot reached from it in one step. From home, a step may go
                                    // to either ring neighbour. From any other slot, the only
                                    // accepted step is the one back to home. Any other target
                                    // leaves selectedSlot unchanged.
                                    if (target != -1) {
                                        int previousSlot = screen.selectedSlot;
                                        // Only slots next to the home slot can be picked; cells of type -7 are skipped over
                                        if (screen.selectedSlot == screen.homeSlot) {
                                            // Home at slot 0 has neighbours 1 and slotCount - 1.
                                            // If that neighbour is of type -7, the selection lands
                                            // two cells past it instead. With 40 slots: target 1
                                            // gives 3, and target 39 gives 37.
                                            if (screen.homeSlot == 0) {
                                                if (target == 1 || target == Game.slotCount() - 1) {
                                                    if (Game.cellType(target) == -7) {
                                                        if (target == 1) {
                                                            screen.selectedSlot = target + 2;
                                                        } else {
                                                            screen.selectedSlot = Game.slotCount() - 3;
                                                        }
                                                    } else {
                                                        screen.selectedSlot = target;
                                                    }
                                                }
                                            } else if (screen.homeSlot == Game.slotCount() - 1) {
                                                if (target == 0 || target == Game.slotCount() - 2) {
                                                    if (Game.cellType(target) == -7) {
                                                        if (target == 0) {
                                                            screen.selectedSlot = 2;
                                                        } else {
                                                            screen.selectedSlot = Game.slotCount() - 4;
                                                        }
                                                    } else {
                                                        screen.selectedSlot = target;
                                                    }
                                                }
                                            } else if (target == screen.homeSlot + 1 || target == screen.homeSlot - 1) {
                                                if (Game.cellType(target) == -7) {
                                                    if (target == screen.homeSlot + 1) {
                                                        screen.selectedSlot = target + 2;
                                                        screen.selectedSlot %= Game.slotCount();
                                                    } else {
                                                        screen.selectedSlot = target - 2;
                                                        if (screen.selectedSlot < 0) {
                                                            screen.selectedSlot += Game.slotCount();
                                                        }
                                                    }
                                                } else {
                                                    screen.selectedSlot = target;
                                                }
                                            }
                                        } else if (target == screen.homeSlot) {
                                            screen.selectedSlot = screen.homeSlot;
                                        } else if (Game.cellType(target) == -7) {
                                            int wrapsBack;
                                            if (screen.selectedSlot == 0) {
                                                wrapsBack = target == Game.slotCount() - 1 ? 1 : 0;
                                            } else {
                                                wrapsBack = target == screen.selectedSlot - 1 ? 1 : 0;
                                            }
                                            if (wrapsBack != 0) {
                                                target -= 2;
                                                if (target < 0) {
                                                    target += Game.slotCount();
                                                }
                                                if (target == screen.homeSlot) {
                                                    screen.selectedSlot = screen.homeSlot;
                                                }
                                            } else if ((target + 2) % Game.slotCount() == screen.homeSlot) {
                                                screen.selectedSlot = screen.homeSlot;
                                            }
                                        }
                                        // The board highlight is redrawn only when the selection
                                        // moved, so a refused step causes no redraw.
                                        if (screen.selectedSlot != previousSlot) {
                                            screen.board.setSlot(screen.selectedSlot, false);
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
                        ScreenHost screen = this;
                        switch (state) {
                            case 18:
                                switch (key) {
                                    case 64:
                                    case 524288:
                                        screen.onCommand(611);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 19:
                                switch (key) {
                                    case 1:
                                    case 512:
                                        screen.onCommand(617);
                                        break;
                                    case 2:
                                    case 32768:
                                        screen.onCommand(616);
                                        break;
                                    case 4:
                                    case 8:
                                    case 2048:
                                    case 8192:
                                        // Left and right switch choiceIndex between 0 and 1 only
                                        // when Game allows it.
                                        if (Game.canSwitchChoice()) {
                                            if (screen.choiceIndex == 0) {
                                                screen.choiceIndex = 1;
                                            } else {
                                                screen.choiceIndex = 0;
                                            }
                                        }
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            // Fire does nothing unless slot upgradeCount is
                                            // positive for either choice. The confirmation shows
                                            // upgradeCost and sends 615.
                                            if (Game.upgradeCount(screen.selectedSlot, 0) <= 0 && Game.upgradeCount(screen.selectedSlot, 1) <= 0) {
                                                break;
                                            }
                                            TextCache.load(184, screen.messageTemplate);
                                            screen.messageArgs[0] = screen.formatNumber(Game.upgradeCost());
                                            screen.messageText = screen.messageTemplate.compose(screen.messageArgs);
                                            screen.showMessage(null, screen.messageText, 615, -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        screen.onCommand(612);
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
                                        if (screen.scrollDirection == 0) {
                                            screen.scrollDirection = 1;
                                        }
                                        screen.stepSelection(false);
                                        break;
                                    case 8:
                                    case 8192:
                                        if (screen.scrollDirection == 0) {
                                            screen.scrollDirection = -1;
                                        }
                                        screen.stepSelection(true);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        // From state 20, fire enters placement (21) only if the
                                        // selected kind can be placed on the slot: -8 cheap, -9
                                        // expensive, -10 variable. States 26 and 27 go on to 24
                                        // and 25.
                                        if (screen.state == 20) {
                                            if (screen.selectedKind == -8 && Game.canPlaceCheap(screen.selectedSlot) || screen.selectedKind == -9 && Game.canPlaceExpensive(screen.selectedSlot)
                                                    || screen.selectedKind == -10 && Game.canPlaceVariable(screen.selectedSlot)) {
                                                screen.changeState(21);
                                            }
                                            break;
                                        }
                                        screen.changeState(screen.state == 26 ? 24 : 25);
                                        break;
                                    case 64:
                                    case 524288:
                                        if (screen.state == 20) {
                                            screen.changeState(18);
                                            break;
                                        }
                                        // With flag 0x4000 set, back is ignored while roundCount
                                        // is below 2, so these list screens cannot be left early.
                                        if ((screen.flags & 0x4000) != 0 && screen.roundCount < 2) {
                                            break;
                                        }
                                        screen.retainView = false;
                                        screen.board.clearCursor();
                                        screen.changeState(16);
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
                                        screen.board.moveBy(key);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            TextCache.load(185, screen.messageTemplate);
                                            // The kind name index is 121 plus kind + 16: -10 gives
                                            // 127, -9 gives 128, -8 gives 129. Kinds -9 and -8
                                            // have fixed prices, and -10 is priced from the slot.
                                            screen.messageArgs[0] = TextCache.get(screen.selectedKind - -16 + 121);
                                            switch (screen.selectedKind) {
                                                case -10:
                                                    screen.messageArgs[1] = screen.formatNumber(Game.cellPrice(screen.selectedSlot, 2));
                                                    break;
                                                case -9:
                                                    screen.messageArgs[1] = screen.formatNumber(7000000);
                                                    break;
                                                case -8:
                                                    screen.messageArgs[1] = screen.formatNumber(2000000);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            screen.messageText = screen.messageTemplate.compose(screen.messageArgs);
                                            screen.showMessage(null, screen.messageText, 613, -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        screen.board.clearCursor();
                                        screen.retainView = false;
                                        screen.changeState(20);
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
                                        screen.board.moveBy(key);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        // The kind under the board cursor becomes selectedKind
                                        // before the cursor is cleared and state 23 reads it.
                                        screen.selectedKind = screen.board.currentKind();
                                        screen.board.clearCursor();
                                        screen.retainView = false;
                                        screen.changeState(23);
                                        break;
                                    case 64:
                                    case 524288:
                                        screen.retainView = false;
                                        screen.board.clearCursor();
                                        // Flag 0x10 decides whether back returns to state 16 or
                                        // 14. State 23 follows the same rule.
                                        if ((screen.flags & 0x10) != 0) {
                                            screen.changeState(16);
                                            break;
                                        }
                                        screen.changeState(14);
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
                                            screen.board.moveBy(key);
                                            int x = screen.board.getPositionX();
                                            int y = screen.board.getPositionY();
                                            int origin = Game.originSlot(screen.selectedKind);
                                            // Soft keys are recomputed after each move. Right (55)
                                            // is hidden during round 1 under flag 0x4000 until
                                            // Game reports a move. Left (54) is hidden while the
                                            // cursor sits on the origin slot of the kind.
                                            int rightKey = 55;
                                            if ((screen.flags & 0x4000) != 0 && screen.roundCount == 1 && !Game.hasMoved()) {
                                                rightKey = -1;
                                            }
                                            int leftKey = 54;
                                            if (x == Game.slotX(origin) && y == Game.slotY(origin)) {
                                                leftKey = -1;
                                            }
                                            screen.setSoftKeys(leftKey, rightKey);
                                            break;
                                        }
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            int x = screen.board.getPositionX();
                                            int y = screen.board.getPositionY();
                                            int origin = Game.originSlot(screen.selectedKind);
                                            // Fire on the origin slot is ignored, and an invalid
                                            // cell shows prompt 174 instead of the cost
                                            // confirmation (614).
                                            if (x == Game.slotX(origin) && y == Game.slotY(origin)) {
                                                break;
                                            }
                                            if (!Game.isValidCell(x, y)) {
                                                screen.showPrompt(null, TextCache.get(174), -1);
                                                break;
                                            }
                                            TextCache.load(173, screen.messageTemplate);
                                            screen.messageArgs[0] = TextCache.get(screen.selectedKind - -16 + 121);
                                            screen.messageArgs[1] = screen.formatNumber(Game.costAt(x, y));
                                            screen.messageText = screen.messageTemplate.compose(screen.messageArgs);
                                            screen.showMessage(null, screen.messageText, 614, -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        screen.retainView = false;
                                        screen.board.clearCursor();
                                        if ((screen.flags & 0x10) != 0) {
                                            screen.changeState(16);
                                            break;
                                        }
                                        screen.changeState(14);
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
                                        screen.board.moveBy(key);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            TextCache.load(185, screen.messageTemplate);
                                            // The name index is 124 plus kind + 13, so -13 gives
                                            // 124. The amount shown is always 0. State 24 confirms
                                            // with 707 and state 25 with 708.
                                            screen.messageArgs[0] = TextCache.get(screen.selectedKind - -13 + 124);
                                            screen.messageArgs[1] = screen.formatNumber(0);
                                            screen.messageText = screen.messageTemplate.compose(screen.messageArgs);
                                            screen.showMessage(null, screen.messageText, screen.state == 24 ? 707 : 708, -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        // With more than one page, back returns to the matching
                                        // list (24 to 26, 25 to 27). With one page it goes to
                                        // state 16. The round-lock break returns before the cursor
                                        // is cleared, so the view is left unchanged.
                                        if (screen.pageCount > 1) {
                                            screen.changeState(screen.state == 24 ? 26 : 27);
                                        } else {
                                            if ((screen.flags & 0x4000) != 0 && screen.roundCount < 2) {
                                                break;
                                            }
                                            screen.changeState(16);
                                        }
                                        screen.retainView = false;
                                        screen.board.clearCursor();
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
                        ScreenHost screen = this;
                        switch (state) {
                            case 30:
                                switch (key) {
                                    case 4:
                                    case 2048:
                                        screen.onCommand(812);
                                        break;
                                    case 8:
                                    case 8192:
                                        screen.onCommand(813);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            // Confirming a partner posts event 2000 with the
                                            // current player and the partner, then opens the trade
                                            // screen.
                                            Game.postEvent(2000, Game.currentPlayer(), screen.tradePartner);
                                            screen.changeState(31);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        screen.changeState(screen.tradeReturnState);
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
                                        // next row or column, but only when moveRow or moveColumn
                                        // reports a move.
                                        if (screen.tradeCursor == 1) {
                                            screen.toggleItem(screen.tradeHighlight);
                                            screen.tradeCursor = 0;
                                        } else if (screen.moveRow(true)) {
                                            screen.tradeCursor = 0;
                                        }
                                        screen.refreshTrade();
                                        screen.updateTradeInfo();
                                        break;
                                    case 2:
                                    case 32768:
                                        if (screen.tradeCursor == 0) {
                                            screen.toggleItem(screen.tradeHighlight);
                                            screen.tradeCursor = 1;
                                        } else if (screen.moveRow(false)) {
                                            screen.tradeCursor = 1;
                                        }
                                        screen.refreshTrade();
                                        screen.updateTradeInfo();
                                        break;
                                    case 4:
                                    case 2048:
                                        // Selection 22 sends left and right as commands 810 and
                                        // 811. Selections 27 and 28 act as a two-button pair: left
                                        // moves 28 to 27, right moves 27 to 28, and the outer
                                        // edges do nothing.
                                        if (screen.tradeSelection == 22) {
                                            screen.onCommand(810);
                                            break;
                                        }
                                        if (screen.tradeSelection != 27) {
                                            if (screen.tradeSelection == 28) {
                                                screen.tradeSelection = 27;
                                            } else {
                                                if (screen.tradeCursor == 7) {
                                                    screen.toggleItem(screen.tradeHighlight);
                                                    screen.resetColumn();
                                                    screen.tradeCursor = 6;
                                                } else if (screen.moveColumn(true)) {
                                                    screen.tradeCursor = 6;
                                                }
                                                screen.refreshTrade();
                                            }
                                        }
                                        break;
                                    case 8:
                                    case 8192:
                                        if (screen.tradeSelection == 22) {
                                            screen.onCommand(811);
                                            break;
                                        }
                                        if (screen.tradeSelection == 27) {
                                            screen.tradeSelection = 28;
                                            break;
                                        }
                                        if (screen.tradeSelection != 28) {
                                            if (screen.tradeCursor == 6) {
                                                screen.toggleItem(screen.tradeHighlight);
                                                screen.resetColumn();
                                                screen.tradeCursor = 7;
                                            } else if (screen.moveColumn(false)) {
                                                screen.tradeCursor = 7;
                                            }
                                            screen.refreshTrade();
                                        }
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        // Fire on selection 22 acts like the down key but always
                                        // refreshes the trade info.
                                        if (screen.tradeSelection == 22) {
                                            if (screen.tradeCursor == 0) {
                                                screen.toggleItem(screen.tradeHighlight);
                                                screen.tradeCursor = 1;
                                            } else {
                                                if (screen.moveRow(false)) {
                                                    screen.tradeCursor = 1;
                                                }
                                                screen.refreshTrade();
                                            }
                                            screen.updateTradeInfo();
                                            break;
                                        }
                                        // Fire on the first button (27), or on 28 when no offer
                                        // came in, confirms the trade with text 205 and command
                                        // 805. After an incoming offer was answered, it shows 206
                                        // and sends 804 instead.
                                        if (!screen.incomingOffer && (screen.tradeSelection == 27 || screen.tradeSelection == 28) || screen.incomingOffer && screen.tradeSelection == 27) {
                                            if (screen.incomingOffer && !screen.offerPending) {
                                                screen.showMessage(null, TextCache.get(206), 804, -1);
                                                break;
                                            }
                                            screen.showMessage(null, TextCache.get(205), 805, -1);
                                            break;
                                        }
                                        // Accepting a pending incoming offer sends 2102 and
                                        // records both sides. sidesSwapped flips which column each
                                        // side is recorded as. offerPending is cleared, so a
                                        // second press shows text 207 and sends 803.
                                        if (screen.incomingOffer && screen.offerPending && screen.tradeSelection == 28) {
                                            Game.sendAction(2102);
                                            screen.recordTrade(screen.stats, Game.tradeSide(0), screen.sidesSwapped ? 1 : 0, true);
                                            screen.recordTrade(screen.stats, Game.tradeSide(1), screen.sidesSwapped ? 0 : 1, true);
                                            screen.offerPending = false;
                                            break;
                                        }
                                        if (screen.incomingOffer && !screen.offerPending && screen.tradeSelection == 28) {
                                            screen.showMessage(null, TextCache.get(207), 803, -1);
                                            break;
                                        }
                                        screen.changeState(32);
                                        break;
                                    case 64:
                                    case 524288:
                                        // Back is ignored during an incoming offer. Otherwise it
                                        // cancels with 2001. With more than two players it records
                                        // both sides and returns to partner selection (30); with
                                        // two players it goes to tradeReturnState.
                                        if (!screen.incomingOffer) {
                                            Game.sendAction(2001);
                                            if (Game.playerCount() > 2) {
                                                screen.recordTrade(screen.stats, Game.currentPlayer(), screen.sidesSwapped ? 1 : 0, false);
                                                screen.recordTrade(screen.stats, screen.tradePartner, screen.sidesSwapped ? 0 : 1, false);
                                                screen.changeState(30);
                                            } else {
                                                screen.changeState(screen.tradeReturnState);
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
                                        // For others, fresh means Game has nothing pending for the
                                        // selection. The action recorded is 5 when fresh, else 21
                                        // plus level - 1, so a group at level 3 records 23.
                                        if (screen.tradeSelection < 23 || screen.tradeSelection >= 27) {
                                            int fresh = !Game.isPending(screen.tradeSelection) ? 1 : 0;
                                            int[] values = new int[2];
                                            Game.postEvent(2005, screen.tradeSelection, fresh != 0 ? 1 : 0);
                                            screen.recordAction(screen.stats, fresh != 0 ? 5 : 21 + (Game.levelOf(Game.groupOf(screen.tradeSelection)) - 1), values, screen.tradeAmount());
                                        }
                                        // Any change marks the trade as changed when Game reports
                                        // it ready or an offer came in. It also re-arms acceptance
                                        // of an incoming offer.
                                        screen.tradeChanged = Game.tradeReady() || screen.incomingOffer;
                                        screen.offerPending = screen.incomingOffer;
                                        screen.changeState(31);
                                        break;
                                    case 64:
                                    case 524288:
                                        // Back leaves the selection screen without posting
                                        // anything.
                                        screen.changeState(31);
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
                            changeState(returnState);
                            break;
                        default:
                            break;
                    }
                    break;
                case 37:
                    switch (key) {
                        case 64:
                        case 524288:
                            // Under overlay 8, back rebuilds menu 7 instead of leaving to state
                            // 36.
                            if (overlayMode == 8) {
                                buildMenu(7);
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
                            if (countdown <= 0) {
                                Game.sendAction(4000);
                            }
                            break;
                        case 64:
                        case 524288:
                            if (countdown > 0) {
                                toggleMenu(true);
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
                        ScreenHost screen = this;
                        TextCache.load(152, screen.messageTemplate);
                        // The prompt names the active seat through text 110 plus its id and sends
                        // 1004 when confirmed.
                        screen.messageArgs[0] = TextCache.get(110 + Game.activeSeat().getId());
                        screen.messageText = screen.messageTemplate.compose(screen.messageArgs);
                        screen.showPrompt(TextCache.get(151), screen.messageText, 1004);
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
                        ScreenHost screen = this;
                        dispatch: switch (state) {
                            case 50:
                                switch (key) {
                                    case 4:
                                    case 2048:
                                        screen.onCommand(1024);
                                        break;
                                    case 8:
                                    case 8192:
                                        screen.onCommand(1025);
                                        break;
                                    case 16:
                                    case 32:
                                    case 4096:
                                        screen.onCommand(1026);
                                        break;
                                    case 64:
                                    case 524288:
                                        // Back on the main screen asks with text 258 and command
                                        // 1005 rather than leaving at once.
                                        screen.showMessage(null, TextCache.get(258), 1005, -1);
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
                                        screen.onCommand(1002);
                                        break;
                                    case 64:
                                    case 524288:
                                        screen.changeState(50);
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
                                        if (screen.setupCursor == 0) {
                                            screen.setupCursor = 8;
                                            break;
                                        }
                                        // Moving up skips the color row of an empty seat. From
                                        // cursor 2 with seat 0 empty the cursor lands on 0, not 1.
                                        // Moving up from the first row wraps to the difficulty row
                                        // 8.
                                        screen.setupCursor--;
                                        if (screen.playerTypes[screen.setupCursor >> 1] == 0) {
                                            screen.setupCursor--;
                                        }
                                        break;
                                    case 2:
                                    case 32768:
                                        if (screen.setupCursor == 8) {
                                            screen.setupCursor = 0;
                                            break;
                                        }
                                        // Moving down from the type row of an empty seat jumps
                                        // over its color row to the next seat's type row. From 6
                                        // with seat 3 empty the cursor goes to 8. From 8 it wraps
                                        // to 0.
                                        if (screen.playerTypes[screen.setupCursor >> 1] == 0) {
                                            screen.setupCursor += 2;
                                            break;
                                        }
                                        screen.setupCursor++;
                                        break;
                                    case 4:
                                    case 2048:
                                        {
                                            int player = screen.setupCursor >> 1;
                                            // Row 8 is the difficulty, which wraps within 0 to 2
                                            // in both directions.
                                            if (screen.setupCursor == 8) {
                                                if (screen.difficulty == 0) {
                                                    screen.difficulty = 2;
                                                    break;
                                                }
                                                screen.difficulty--;
                                                break;
                                            }
                                            if ((screen.setupCursor & 1) == 0) {
                                                // Left cycles the type 2, 1, 0, 2; the value 2 is
                                                // reached only from 0. So initSpawn runs exactly
                                                // when an empty seat becomes occupied.
                                                screen.playerTypes[player]--;
                                                if (screen.playerTypes[player] < 0) {
                                                    screen.playerTypes[player] = 2;
                                                }
                                                if (screen.playerTypes[player] == 2) {
                                                    screen.initSpawn(player);
                                                }
                                                break;
                                            }
                                            screen.cycleColor(player, false);
                                            break;
                                        }
                                    case 8:
                                    case 8192:
                                        {
                                            int player = screen.setupCursor >> 1;
                                            if (screen.setupCursor == 8) {
                                                if (screen.difficulty == 2) {
                                                    screen.difficulty = 0;
                                                    break;
                                                }
                                                screen.difficulty++;
                                                break;
                                            }
                                            if ((screen.setupCursor & 1) == 0) {
                                                // Right cycles the type 0, 1, 2, 0; the value 1 is
                                                // reached only from 0. So, as with the left key,
                                                // initSpawn runs exactly when an empty seat becomes
                                                // occupied.
                                                screen.playerTypes[player]++;
                                                if (screen.playerTypes[player] >= 3) {
                                                    screen.playerTypes[player] = 0;
                                                }
                                                if (screen.playerTypes[player] == 1) {
                                                    screen.initSpawn(player);
                                                }
                                                break;
                                            }
                                            screen.cycleColor(player, true);
                                            break;
                                        }
                                    case 16:
                                    case 32:
                                    case 4096:
                                        {
                                            int players = 0;
                                            int humans = 0;
                                            for (int slot = 0; slot < 4; slot++) {
                                                if (screen.playerTypes[slot] == 1) {
                                                    humans++;
                                                }
                                                if (screen.playerTypes[slot] != 0) {
                                                    players++;
                                                }
                                            }
                                            // A game starts only with at least one type 1 seat and
                                            // at least two occupied seats. Otherwise prompt 256 is
                                            // shown and the setup stays open.
                                            if (humans > 0 && players >= 2) {
                                                Game.startRound(players);
                                                // Move the active players to the front of the list
                                                for (int slot = 0; slot < players; slot++) {
                                                    // Compaction: an empty seat below players takes the
                                                    // type and color of the next occupied seat, and that
                                                    // seat is marked empty. Afterwards seats 0 to
                                                    // players - 1 are all occupied. The color of the
                                                    // seat moved from is left in place.
                                                    if (screen.playerTypes[slot] == 0) {
                                                        for (int next = slot + 1; next < 4; next++) {
                                                            if (screen.playerTypes[next] != 0) {
                                                                screen.playerTypes[slot] = screen.playerTypes[next];
                                                                screen.playerColors[slot] = screen.playerColors[next];
                                                                screen.playerTypes[next] = 0;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // Seats are set up in compacted order, so player
                                                    // colors and the human flag (type 1) line up with
                                                    // Game seat indices 0 to players - 1.
                                                    Game.getSeat(slot).setColor(screen.playerColors[slot]);
                                                    Game.getSeat(slot).setActive(screen.playerTypes[slot] == 1);
                                                }
                                                // Roll two dice per player until every total is unique; the highest total starts
                                                int starter = -1;
                                                int best = -1;
                                                int current = 0;
                                                while (current < players) {
                                                    while (true) {
                                                        int total = 0;
                                                        for (int die = 0; die < 2; die++) {
                                                            screen.diceRolls[current][die] = MathUtil.randomInt(6) + 1;
                                                            total += screen.diceRolls[current][die];
                                                        }
                                                        // This sum repeats total for the same seat. The
                                                        // inner loop sets unique to 0 on the first seat with
                                                        // an equal sum, and to 1 once all four seats are
                                                        // checked.
                                                        int index = current;
                                                        ScreenHost host = screen;
                                                        int sum = 0;
                                                        for (int die = 0; die < 2; die++) {
                                                            sum += host.diceRolls[index][die];
                                                        }
                                                        int other = 0;
                                                        int unique;
                                                        while (true) {
                                                            if (other < 4) {
                                                                if (other == index) {
                                                                    other++;
                                                                    continue;
                                                                }
                                                                // Seats of type 0 never take part in the comparison.
                                                                // After compaction these are exactly the seats from
                                                                // players upwards.
                                                                if (host.playerTypes[other] != 0) {
                                                                    int otherSum = 0;
                                                                    for (int die = 0; die < 2; die++) {
                                                                        otherSum += host.diceRolls[other][die];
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
                                                Game.setSetting(18, screen.difficulty);
                                                Game.selectPlayer(starter);
                                                screen.firstPlayer = starter;
                                                screen.changeState(54);
                                                break;
                                            }
                                            screen.showPrompt(null, TextCache.get(256), -1);
                                            break;
                                        }
                                    case 64:
                                    case 524288:
                                        screen.changeState(51);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 54:
                                // The start screen accepts 16 or 32 (command 1011) only while its
                                // countdown is running. Key 4096 is not accepted here.
                                if (screen.countdown > 0) {
                                    switch (key) {
                                        case 16:
                                        case 32:
                                            screen.onCommand(1011);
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
                                        screen.helpList.scrollUp();
                                        // Scrolling and back use break dispatch to skip
                                        // refreshHelp; only a page change falls through to it.
                                        break dispatch;
                                    case 2:
                                    case 32768:
                                        screen.helpList.scrollDown();
                                        break dispatch;
                                    case 4:
                                    case 2048:
                                        if (screen.state == 55) {
                                            if (screen.scrollDirection == 0) {
                                                screen.scrollDirection = 1;
                                            }
                                            // Seven help pages wrap in both directions. Left moves
                                            // to the next page and right to the previous one, and
                                            // page turns work only in state 55.
                                            screen.pageIndex = (screen.pageIndex + 1) % 7;
                                            break;
                                        }
                                        break dispatch;
                                    case 8:
                                    case 8192:
                                        if (screen.state == 55) {
                                            if (screen.scrollDirection == 0) {
                                                screen.scrollDirection = -1;
                                            }
                                            screen.pageIndex--;
                                            if (screen.pageIndex < 0) {
                                                screen.pageIndex = 6;
                                            }
                                            break;
                                        }
                                        break dispatch;
                                    case 64:
                                    case 524288:
                                        // The help data is dropped. previousState is assigned
                                        // directly rather than through changeState, so soft keys
                                        // and the in-game menu are set up here again.
                                        screen.helpTitle = null;
                                        screen.helpList = null;
                                        screen.state = screen.previousState;
                                        if (screen.state == 50) {
                                            screen.setSoftKeys(54, 233);
                                        } else if (screen.ingame) {
                                            screen.setSoftKeys(54, 53);
                                        }
                                        if (screen.ingame) {
                                            screen.buildMenu(0);
                                        }
                                        break dispatch;
                                    default:
                                        break dispatch;
                                }
                                screen.refreshHelp();
                                break;
                            case 57:
                                switch (key) {
                                    case 64:
                                    case 524288:
                                        {
                                            // Options are applied before the state is restored.
                                            // The resume handling below depends on the new value
                                            // of options[3], the same switch that gates skipping
                                            // at the top of this method.
                                            screen.applyOptions();
                                            screen.closeMenu();
                                            screen.state = screen.previousState;
                                            if (screen.state == 50) {
                                                screen.setSoftKeys(54, 233);
                                            } else if (screen.ingame) {
                                                screen.setSoftKeys(54, 53);
                                            }
                                            // With options[3] now off, a paused screen resumes by
                                            // hand. State 8 restarts autoplay with a countdown of
                                            // 1000, state 41 goes on to 42, state 42 clears its
                                            // countdown and shows only the left soft key 56, and
                                            // state 63 resets the overlay.
                                            if (screen.resumePending && !screen.options[3]) {
                                                switch (screen.state) {
                                                    case 8:
                                                        screen.countdown = 1000;
                                                        screen.board.setAutoPlay(true);
                                                        break;
                                                    case 41:
                                                        screen.board.resetView();
                                                        screen.board.centerOn(Game.currentPlayer(), true);
                                                        screen.changeState(42);
                                                        break;
                                                    case 42:
                                                        screen.countdown = 0;
                                                        screen.setSoftKeys(56, -1);
                                                        break;
                                                    case 63:
                                                        screen.board.resetOverlay();
                                                        screen.board.centerOn(Game.currentPlayer(), true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else if (screen.resumePending && screen.options[3]) {
                                                // With options[3] on, state 62 goes straight on to
                                                // 40.
                                                switch (screen.state) {
                                                    case 62:
                                                        screen.changeState(40);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (screen.ingame) {
                                                screen.buildMenu(0);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                break;
                            case 58:
                                // Only a popup status of 1 for this key leaves the screen. Coming
                                // from state 50 the state is restored directly; otherwise
                                // changeState(50) runs.
                                if (popup != null && popup.isLoaded() && popup.getStatus(key) == 1) {
                                    popup.play("mnu");
                                    GameApp.refresh();
                                    if (screen.previousState == 50) {
                                        screen.state = screen.previousState;
                                        break;
                                    }
                                    screen.changeState(50);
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
}
