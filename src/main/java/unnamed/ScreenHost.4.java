package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that drives the game screens: update() advances timers, runs one step of the current
 * state per call, then moves the board and overlay by the same elapsed time.
 */
public final class ScreenHost extends Canvas implements Runnable {
    private int stateFlags;
    private GameCanvas resources;
    private BoardTables gameModel;
    private int mode;
    private int boardLeft;
    private int cardSpacing;
    private int cursor;
    private int timer;
    private int animTimer2;
    private int D_MD;
    private int D_MH;
    private int bottomBarHeight;
    private int panelHeight2;
    private int count;
    private int bottomOffset;
    private int state;
    private int previousState;
    private int pageIndex;
    private int savedState;
    private int resumeState;
    private int actionCode;
    private int frameStep;
    private int cooldownTimer;
    private boolean active;
    private boolean dirty;
    private boolean paused;
    private int posX;
    private int posY;
    private int posZ;
    private int selectedMode;
    private boolean secondaryFlag;
    private BoardRenderer board;
    private ImageData headerText;
    private ImageData messageTemplate;
    private ImageData messageText;
    private ImageData[] lineTexts;
    private ImageData[] messageArgs;
    private int lineIndex;
    private ImageData labelText;
    private ImageData infoText;
    private ImageData statusText;
    private boolean animating;
    private Panel hudPanel;
    private int modalReturnC;
    private int animationDelay;
    private int activeAnimation;
    private Panel hintPanel;
    private Sprite primaryButton;
    private Sprite borderStyle;
    private Sprite iconSprite;
    private Sprite helpMenu;
    private Sprite actionIcon;
    private Sprite digitSprite;
    private MenuPanel commands;
    private MenuModel backgroundImage;
    private MenuModel iconFont;
    private Sprite dialog;
    private Sprite confirm;
    private Sprite cancelButton2;
    private int bufferSize;
    private int[] auxValues;
    private int[] displayedValues;
    private int bonusValue;
    private boolean adjustBlocked;
    private boolean blockOverride;
    private boolean overrideActive;
    private boolean decreasing;
    private int selectedIndex;
    private int amount;
    private int holdTime;
    private int adjustStep;
    private Panel helpButton;
    private boolean animating2;
    private int loadFlags;
    private int blinkTimer;
    private boolean blinkPhase;
    private Sprite helpFont;
    private Panel helpPanel;
    private int visibleHeight;
    private int contentHeight;
    private int moveIndex;
    private int focusIndex;
    private int animOffset;
    private int animIndex;
    private int holdCount;
    private Panel cancelButton;
    private int animTimer;
    private boolean[] toggles;
    public static AudioPlayer activeDialog;
    private Overlay overlay;
    private ClipRegion settings;
    private int loadingElement;

    public final void update(int elapsed) {
        // Every timer below is reduced by this one value, so all of them advance by the same
        // elapsed amount in a frame.
        cursor = elapsed;
        if (animTimer2 > 0) {
            animTimer2 -= cursor;
        }
        // Deferred requests are handled before any timer runs. Zero in actionCode and -1 in
        // frameStep mean nothing is queued, and each is reset after use so it fires only once.
        if (actionCode > 0) {
            changeState(actionCode);
            actionCode = 0;
        }
        if (frameStep >= 0) {
            onCommand(frameStep);
            frameStep = -1;
        }

        // The cooldown is held at zero rather than left negative, and active is cleared only when
        // the countdown passes below zero.
        if (cooldownTimer > 0) {
            cooldownTimer -= cursor;
            if (cooldownTimer < 0) {
                cooldownTimer = 0;
                active = false;
            }
        }
        if (commands != null) {
            commands.slide(cursor);
            // A queued mode is applied only after the command menu has finished sliding out of
            // view.
            if (mode != -1 && !commands.isVisible()) {
                boardLeft = mode;
                mode = -1;
            }
            if (boardLeft == 0 && mode == -1 && !paused && (stateFlags & 2) != 0
                    && ((stateFlags & 1) == 0 || cardSpacing != 0)) {
                stateFlags &= ~2;
            }
            // A pending reset waits until no mode is queued, then uses cardSpacing and marks it
            // used by setting it to -1.
            if ((stateFlags & 1) != 0 && mode == -1) {
                stateFlags &= ~1;
                reset(cardSpacing);
                cardSpacing = -1;
            }
        }
        if (animating2) {
            blinkTimer -= cursor;
            if (blinkTimer <= 0) {
                // Adding to the timer instead of assigning keeps the overshoot, so the blink stays
                // at least 100 ms plus a random extra.
                blinkTimer += 100 + MathUtil.random(300);
                blinkPhase = !blinkPhase;
            }
        }
        // While paused, only the menu slide, deferred requests and blink keep running. Value
        // easing, the state machine, the board and the overlay all stay frozen.
        if (paused) {
            return;
        }
        // Ease the displayed values toward their targets
        int idx;
        for (idx = 0; idx < BoardTables.playerCount(); idx++) {
            int wanted = BoardTables.getPlayer(idx).getCash();
            // State 45 eases toward total assets instead of cash.
            if (state == 45) {
                wanted = BoardTables.getPlayer(idx).getAssets();
            }
            if (displayedValues[idx] != wanted) {
                if (displayedValues[idx] < wanted) {
                    // The step size grows with the gap. For example, with 20 ms elapsed and a gap
                    // above 5,000,000, the value moves 350 * 20 * 100 = 700,000 in one frame.
                    if (wanted - displayedValues[idx] > 500 * 100 * 100)
                        displayedValues[idx] += 350 * cursor * 100;
                    else if (wanted - displayedValues[idx] > 100 * 100 * 100)
                        displayedValues[idx] += 50 * cursor * 100;
                    else
                        displayedValues[idx] += 5 * cursor * 100;
                    // A step can be larger than the remaining gap, so the value is clamped to stop
                    // it overshooting and swinging back on the next frame.
                    if (displayedValues[idx] > wanted)
                        displayedValues[idx] = wanted;
                } else {
                    if (displayedValues[idx] - wanted > 500 * 100 * 100)
                        displayedValues[idx] -= 350 * cursor * 100;
                    else if (displayedValues[idx] - wanted > 100 * 100 * 100)
                        displayedValues[idx] -= 50 * cursor * 100;
                    else
                        displayedValues[idx] -= 5 * cursor * 100;
                    if (displayedValues[idx] < wanted)
                        displayedValues[idx] = wanted;
                }
            }
        }

        if (bufferSize > 0) {
            bufferSize -= cursor;
            if (bufferSize <= 0)
                bufferSize = 0;
        }
        if (!animating2 && animationDelay > 0) {
            animationDelay -= cursor;
            if (animationDelay <= 0) {
                // The pending command is read before clearMessage() runs, so the command
                // dispatched is the one that was pending when the delay ran out.
                int pending = modalReturnC;
                clearMessage();
                if (pending != -1)
                    onCommand(pending);
                animationDelay = 0;
            }
        }
        // animTimer counts up only while an animation is selected.
        if (activeAnimation != -1) {
            animTimer += cursor;
        }
        if (!animating2) {
            stateSwitch:
            switch (state) {
                case 0: {
                    borderStyle = MathUtil.loadSprite(1027, 1026);
                    borderStyle.setFrame(22);
                    bottomBarHeight = borderStyle.frame.height;
                    borderStyle.setFrame(19);
                    panelHeight2 = borderStyle.frame.height;
                    count = borderStyle.frame.width;
                    commands = new MenuPanel(borderStyle, this, resources);
                    // Subtraction binds tighter than the shift, so x is (D_MD - 150) / 2 and the
                    // 150-wide box is centred. With D_MD = 240, x = 45.
                    settings.set(D_MD - 150 >> 1, 118, 150, 36);
                    hudPanel.setup(resources.getFrame(1), GameCanvas.getText(88), settings, 1, true);
                    headerText = new ImageData(32);
                    messageTemplate = new ImageData(32);
                    labelText = new ImageData(32);
                    infoText = new ImageData(32);
                    lineTexts = new ImageData[3];
                    messageArgs = new ImageData[3];
                    for (int index = 0; index < 3; ++index) {
                        lineTexts[index] = new ImageData(16);
                        messageArgs[index] = new ImageData();
                    }
                    messageText = new ImageData();
                    // After setup, control moves straight to state 48, so this case runs only
                    // once.
                    stateFlags |= 0x80000;
                    changeState(48);
                    break;
                }
                case 1:
                case 2:
                    if (timer > 0) {
                        timer -= cursor;
                        if (timer <= 0)
                            timer = 0;
                    }
                    // Load one resource step per frame
                    if (state == 1 && loadingElement < 5 || state == 2 && loadingElement < 12) {
                        // The post-increment moves to the next element on the next frame,
                        // whichever case ran.
                        switch (loadingElement++) {
                            case 0:
                                MathUtil.flushCache();
                                backgroundImage = MathUtil.loadModel(1042, false);
                                break;
                            case 1:
                                dialog = MathUtil.loadSprite(1046, 1045);
                                break;
                            case 2:
                                confirm = MathUtil.loadSprite(1048, 1047);
                                break;
                            case 4:
                                iconSprite = MathUtil.loadSprite(1029, 1028);
                                break;
                            case 5:
                                digitSprite = MathUtil.loadSprite(789, 790);
                                break;
                            case 6:
                                board = new BoardRenderer(gameModel, this, resources);
                                board.setDigitSprite(digitSprite);
                                break;
                            case 7:
                                // The previous model reference is dropped before flushing, so the
                                // cache can release it before the next load.
                                backgroundImage = null;
                                MathUtil.flushCache();
                                backgroundImage = MathUtil.loadModel(1043, false);
                                break;
                            case 8:
                                // The hint panel is 216 wide, centred, and sits 27 pixels plus the
                                // bottom bar height above the bottom edge.
                                settings.set(D_MD - 216 >> 1, D_MH - (27 + bottomBarHeight), 216, 29);
                                hintPanel.setup(resources.getFrame(0), GameCanvas.getText(88), settings, 5, false);
                                settings.set(20, D_MH - 153 - 20 + 55, 70, 85);
                                cancelButton.setup(resources.getFrame(4), GameCanvas.getText(88), settings, 101, false);
                                settings.set(D_MD - 170 >> 1, D_MH - 35 - bottomBarHeight, 170, 35);
                                helpButton.setup(resources.getFrame(2), GameCanvas.getText(88), settings, 5, false);
                                updateHighlight(54, 55);
                                break;
                            case 9:
                                overlay = new Overlay();
                                overlay.init();
                                break;
                            case 10:
                                helpFont = MathUtil.loadSprite(1037, 1036);
                                settings.set(14, 63, 116, 145);
                                System.out.println("TUTORIAL_TEXT_X:14");
                                helpPanel = new Panel();
                                helpPanel.setup(resources.getFrame(3), GameCanvas.getText(305), settings, 12, true);
                                break;
                            case 11:
                                backgroundImage = null;
                                MathUtil.flushCache();
                                iconFont = MathUtil.loadModel(1044, false);
                                break;
                            default:
                                break;
                        }
                        // This break leaves the state switch, so the timer check below is reached
                        // only once all loading steps are done.
                        break;
                    }
                    // Moving on needs both loading finished and the timer run out. State 1 goes to
                    // state 2, and state 2 goes to state 50.
                    if (timer == 0) {
                        if (state == 1) {
                            changeState(2);
                            break;
                        }
                        if (toggles[0]) {
                            resources.selectItem(0);
                        }
                        changeState(50);
                    }
                    break;
                case 4:
                    // Same scheme as above: steps 0 to 6, one per update, before pageIndex decides
                    // where play resumes.
                    if (loadingElement < 7) {
                        switch (loadingElement++) {
                            case 0:
                                dialog = null;
                                confirm = null;
                                iconFont = null;
                                MathUtil.clearCache();
                                break;
                            case 1:
                                // With flag 0x40 set, saved data is loaded and 0x40000 records it.
                                // Otherwise loadFlags is started fresh.
                                if ((stateFlags & 0x40) != 0) {
                                    BoardTables.loadSaved();
                                    stateFlags |= 0x40000;
                                    break;
                                }
                                loadFlags = 0;
                                loadFlags |= 1;
                                break;
                            case 2:
                                board.reset();
                                board.clearHighlights();
                                board.clearMarkers();
                                board.clearEffects();
                                board.showLayer(0, true);
                                break;
                            case 3:
                                primaryButton = MathUtil.loadSprite(1025, 1024);
                                primaryButton.setFrame(24);
                                bonusValue = primaryButton.frame.height;
                                primaryButton.setFrame(0);
                                bottomOffset = primaryButton.frame.height;
                                break;
                            case 4:
                                resources.setMessage("loadGameData 4: " + MathUtil.freeMemory());
                                helpMenu = MathUtil.loadSprite(1031, 1030);
                                break;
                            case 5:
                                actionIcon = MathUtil.loadSprite(1035, 1034);
                                break;
                            case 6:
                                cancelButton2 = MathUtil.loadSprite(1041, 1040);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Flag 0x80 is set and 0x40 cleared once loading finishes.
                    stateFlags |= 0x80;
                    stateFlags &= ~0x40;
                    if (pageIndex != -1) {
                        // Read before the spacing and column recalculation so the branches below
                        // can use it.
                        boolean flag = BoardTables.currentPlayer().isLocal();
                        computeSpacing();
                        computeColumnWidth();
                        board.clearHighlights();
                        board.clearMarkers();
                        board.clearEffects();
                        switch (pageIndex) {
                            case 0:
                                changeState(9);
                                break;
                            case 1:
                                // dirty is true only for the duration of this changeState(7) call.
                                dirty = true;
                                changeState(7);
                                dirty = false;
                                break;
                            case 2:
                                // The state is assigned directly here and in case 4 below, not
                                // through changeState().
                                state = 8;
                                break;
                            case 3:
                                resolveAction();
                                break;
                            case 4:
                                state = 10;
                                onCommand(211);
                                break;
                            case 5:
                                changeState(42);
                                break;
                            case 6:
                                changeState(flag ? 13 : 6);
                                break;
                            case 7:
                                changeState(flag ? 14 : 6);
                                break;
                            case 8:
                                changeState(flag ? 15 : 6);
                                break;
                            case 9:
                                if (BoardTables.isRunning()) {
                                    BoardTables.execute(4);
                                }
                                changeState(45);
                                break;
                            default:
                                break;
                        }
                        // Page 1 keeps the current camera position. Every other page re-centres on
                        // the current player.
                        if (pageIndex != 1) {
                            board.centerOn(BoardTables.currentPlayerIndex(), true);
                        }
                        board.update(BoardTables.currentPlayer().getPosition());
                        break;
                    }
                    changeState(5);
                    break;
                case 5:
                    BoardTables.tick(cursor);
                    changeState(6);
                    break;
                case 6:
                    BoardTables.tick(cursor);
                    if (!animating && !board.isBusy()) {
                        changeState(9);
                    }
                    break;
                case 7:
                    // The animated path runs only with toggles[3] set and flag 0x200000 clear. It
                    // waits for the board, pushes the values once while flag 4 is set, then waits
                    // out the animation and timer.
                    if (toggles[3] && (stateFlags & 0x200000) == 0) {
                        if (board.isBusy())
                            break;
                        if ((stateFlags & 4) != 0) {
                            stateFlags &= ~4;
                            // A fresh snapshot of all values is handed to the board.
                            int[] values = new int[BoardTables.valueCount()];
                            for (int index = 0; index < values.length; index++) {
                                values[index] = BoardTables.valueAt(index);
                            }
                            board.setValues(values);
                        }
                        if (board.isAnimatingValues())
                            break;
                        if (timer > 0) {
                            timer -= cursor;
                            if (timer <= 0) {
                                timer = 0;
                                updateHighlight(56, -1);
                            }
                            break;
                        }
                    }
                    // The eliminated check comes before the event check, so an eliminated player
                    // never gets the event focus.
                    if (!animating) {
                        if (BoardTables.currentPlayer().isEliminated()) {
                            resources.focusItem(15);
                        } else if (BoardTables.hasEvent()) {
                            resources.focusItem(12);
                        }
                        showSumEquation();
                    }
                    BoardTables.tick(cursor);
                    break;
                case 8:
                    BoardTables.tick(cursor);
                    if (toggles[3] && (stateFlags & 0x200000) == 0) {
                        if (board.isBusy())
                            break;
                        // Flag 4 triggers the move only once. Its phase 2 is set here, and phase 3
                        // follows when movement and settling finish.
                        if ((stateFlags & 4) != 0) {
                            stateFlags &= ~4;
                            BoardTables.execute(6);
                            board.moveTo(BoardTables.currentPlayerIndex(),
                                    BoardTables.currentPlayer().getTarget());
                            setPhase(2);
                            break;
                        }
                        if (board.isMoving() || board.isSettling())
                            break;
                    } else {
                        if (board.isMoving())
                            break;
                        if (timer > 0) {
                            timer -= cursor;
                            break;
                        }
                    }
                    // The flag is cleared before resolving, so the next animated sequence can
                    // start.
                    stateFlags &= ~0x200000;
                    setPhase(3);
                    resolveAction();
                    break;
                case 10:
                    if (!animating) {
                        // Wait until the menu animation is over
                        int choice = BoardTables.execute(14);
                        // Choices 2005 and 2007 use a plain break and fall through to the generic
                        // prompt built from text 163. All other choices leave the state switch
                        // directly.
                        switch (choice) {
                            case 2002:
                                changeState(7);
                                break stateSwitch;
                            case 2003:
                                board.setCursorVisible(false);
                                resources.focusItem(15);
                                messageTemplate = GameCanvas.getText(157);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getIndex());
                                messageArgs[1] = formatNumber(500000);
                                messageText = messageTemplate.format(messageArgs);
                                showPrompt(null, messageText, -1);
                                break stateSwitch;
                            case 2004:
                                board.setCursorVisible(false);
                                resources.focusItem(15);
                                startTransition(2);
                                messageTemplate = GameCanvas.getText(158);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayerIndex());
                                messageText = messageTemplate.format(messageArgs);
                                showPrompt(null, messageText, -1);
                                break stateSwitch;
                            case 2005:
                                resources.focusItem(1);
                                break;
                            case 2006:
                                GameCanvas.getTextWith(162, messageTemplate);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getIndex());
                                messageText = messageTemplate.format(messageArgs);
                                showPrompt(null, messageText, -1);
                                break stateSwitch;
                            case 2007:
                                break;
                            case 2008:
                                break stateSwitch;
                            case 2009:
                                setPhase(4);
                                onCommand(211);
                                break stateSwitch;
                            case 2010:
                                // Saved state 10 is remembered so that state 29 can come back to
                                // it.
                                savedState = state;
                                changeState(29);
                                break stateSwitch;
                            case 2011:
                                messageTemplate = GameCanvas.getText(209);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.rankedPlayer(0).getIndex());
                                messageArgs[1] = GameCanvas.getText(110 + BoardTables.rankedPlayer(1).getIndex());
                                messageText = messageTemplate.format(messageArgs);
                                showPrompt(null, messageText, -1);
                                break stateSwitch;
                            case 2012:
                                board.clearHighlights();
                                board.setHighlight(false);
                                resources.focusItem(1);
                                if (toggles[3]) {
                                    // The current state is remembered so that state 63 can return
                                    // to it once the swap animation finishes.
                                    resumeState = state;
                                    board.swap(BoardTables.firstIndex(), BoardTables.secondIndex());
                                    changeState(63);
                                    break stateSwitch;
                                }
                                showStatus();
                                break stateSwitch;
                            case 2021:
                                resources.focusItem(1);
                                messageTemplate = GameCanvas.getText(167);
                                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getIndex());
                                messageText = messageTemplate.format(messageArgs);
                                showPrompt(null, messageText, -1);
                                board.clearHighlights();
                                board.setHighlight(false);
                                break stateSwitch;
                            // Any unlisted choice ends the menu and goes to state 6.
                            default:
                                setPhase(8);
                                changeState(6);
                                break stateSwitch;
                        }
                        GameCanvas.getTextWith(163, messageTemplate);
                        messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getIndex());
                        messageText = messageTemplate.format(messageArgs);
                        showPrompt(null, messageText, -1);
                    }
                    break;
                case 17:
                    // holdCount grows only while a scroll direction is held.
                    if (animOffset != 0 || animIndex != 0) {
                        holdCount += cursor;
                    }
                    if ((stateFlags & 0x100) != 0) {
                        // The focus before scrolling is kept so the target hint is refreshed only
                        // when the focus actually changes.
                        int focusTmp = focusIndex;
                        if (animOffset == 0 && animIndex == 0) {
                            if (board.isBusy()) {
                                focusIndex = board.getFocusIndex();
                            } else if ((stateFlags & 0x20000) != 0) {
                                stateFlags &= ~0x20000;
                                focusIndex = board.getFocusIndex();
                            }
                        } else {
                            int mul;
                            // Scroll speed ramps linearly from zero to its full rate over the
                            // first 500 ms of holding, then stays at full rate.
                            if (holdCount > 500) {
                                mul = MathUtil.fromFixed(MathUtil.multiply(32768, MathUtil.toFixed(cursor)));
                            } else {
                                mul = MathUtil.fromFixed(MathUtil.multiply(
                                        MathUtil.interpolate(0, 32768, holdCount, 500), MathUtil.toFixed(cursor)));
                            }
                            board.scroll(animOffset * mul, animIndex * mul, true);
                            focusIndex = board.getFocusIndex();
                        }
                        if (focusTmp != focusIndex) {
                            updateTargetHint();
                        }
                    }
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    // Holding the key repeats the adjustment, faster after two seconds
                    if (holdTime >= 0) {
                        // The first 500 ms of holding gives no repeat. From then until 2000 ms the
                        // value changes by adjustStep each update, and after that by five times
                        // adjustStep.
                        holdTime += cursor;
                        if (holdTime >= 500 && holdTime < 2000) {
                            BoardTables.command(2007, BoardTables.currentValue() + (decreasing ? -adjustStep : adjustStep));
                            // Reaching the limit or a set blockOverride blocks further adjustment.
                            adjustBlocked = BoardTables.isAtLimit() || blockOverride;
                            overrideActive = blockOverride;
                            break;
                        }
                        if (holdTime >= 2000) {
                            BoardTables.command(2007,
                                    BoardTables.currentValue() + (decreasing ? -adjustStep * 5 : adjustStep * 5));
                            adjustBlocked = BoardTables.isAtLimit() || blockOverride;
                            overrideActive = blockOverride;
                        }
                    }
                    break;
                case 37:
                    if (holdTime >= 0) {
                        // Cash and the minimum are divided by 100 * 100 to match the units of
                        // amount. For example, cash of 1,230,000 gives a maximum of 123.
                        int maxValue = BoardTables.getPlayer(selectedIndex).getCash() / (100 * 100);
                        int minValue = BoardTables.getMinimum() / (100 * 100) + 1;
                        holdTime += cursor;
                        if (holdTime >= 500 && holdTime < 2000) {
                            amount += adjustStep;
                            // The minimum is applied first and the maximum last, so when minValue
                            // exceeds maxValue the result is maxValue.
                            if (amount < minValue)
                                amount = minValue;
                            if (amount > maxValue)
                                amount = maxValue;
                            drawPrice();
                            break;
                        }
                        if (holdTime >= 2000) {
                            amount += adjustStep * 5;
                            if (amount < minValue)
                                amount = minValue;
                            if (amount > maxValue)
                                amount = maxValue;
                            drawPrice();
                        }
                    }
                    break;
                case 38:
                    if (!animating) {
                        BoardTables.command(3004, selectedIndex);
                    }
                    break;
                case 40:
                    // Flag 4 makes the prompt appear only once per animated sequence, after the
                    // board animation finishes. The prompt returns command 229.
                    if (toggles[3] && (stateFlags & 0x200000) == 0) {
                        if (board.isAnimating())
                            break;
                        if ((stateFlags & 4) != 0) {
                            GameCanvas.getTextWith(156, messageTemplate);
                            messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getIndex());
                            messageText = messageTemplate.format(messageArgs);
                            showPrompt(null, messageText, 229);
                            stateFlags &= ~4;
                        }
                    }
                    stateFlags &= ~0x200000;
                    break;
                case 41:
                    if (!board.isShowingEffect())
                        changeState(42);
                    break;
                case 42:
                    if (timer > 0) {
                        timer -= cursor;
                        if (timer <= 0) {
                            timer = 0;
                            updateHighlight(56, -1);
                        }
                    } else {
                        animTimer += cursor;
                    }
                    stateFlags &= ~0x200000;
                    break;
                case 43:
                    if (!board.isAnimating()) {
                        setPhase(3);
                        resolveAction();
                    }
                    break;
                case 45:
                    if (MathUtil.random(10) == 0) {
                        // x is picked within D_MD >> 1, and the spawn starts one eighth of D_MH
                        // above the top. Each check has a 1 in 10 chance per update.
                        int spawnX = MathUtil.random(D_MD >> 1);
                        overlay.spawn(spawnX, -(D_MH >> 3), spawnX, 0, 0, 0, 2300, 2, 6);
                    }
                    if (MathUtil.random(10) == 0) {
                        int spawnX = MathUtil.random(D_MD >> 1);
                        overlay.spawn(spawnX, -(D_MH >> 3), spawnX, 0, 0, 0, 2300, 2, 24 + MathUtil.random(5));
                    }
                    break;
                case 50:
                    // The chance is per update, not per elapsed time, so spawn frequency follows
                    // the frame rate.
                    if (MathUtil.random(75) == 0) {
                        overlay.spawn(D_MD >> 1, 0, (D_MD >> 2) + MathUtil.random(D_MD >> 1),
                                MathUtil.random(D_MH >> 1) + (D_MH >> 1), 0xffffff, 0xffffff, 1000, 8, 7);
                    }
                    if (MathUtil.random(150) == 0) {
                        addEffect(6, 20, 10);
                    }
                    break;
                case 51: {
                    // Content that fits needs no scrolling, except in mode 4.
                    if (contentHeight <= visibleHeight && selectedMode != 4) {
                        moveIndex = 0;
                        break;
                    }
                    // Scroll back and forth over a four second cycle
                    int vPad = contentHeight - visibleHeight >> 1;
                    timer -= cursor;
                    // The timer counts down and wraps every 4000 ms. The first 2000 ms move down
                    // and the last 2000 ms move back.
                    if (timer <= 0)
                        timer += 4000;
                    if (timer > 2000) {
                        moveIndex = MathUtil.interpolate(-vPad, vPad, 4000 - timer, 2000);
                        break;
                    }
                    moveIndex = MathUtil.interpolate(vPad, -vPad, 2000 - timer, 2000);
                    break;
                }
                case 54:
                    if (timer > 0) {
                        timer -= cursor;
                        if (timer <= 0) {
                            onCommand(1011);
                        }
                    }
                    break;
                case 58:
                    // The reload waits until the pending dialog has finished processing.
                    if (activeDialog != null && activeDialog.isPending()) {
                        activeDialog.process();
                        break;
                    }
                    resources.reload();
                    Bootstrap.init();
                    // Coming back to state 50 restores it directly instead of entering it again.
                    if (previousState == 50) {
                        state = previousState;
                        break;
                    }
                    changeState(50);
                    break;
                case 62:
                    if (timer > 0) {
                        timer -= cursor;
                        if (timer <= 0) {
                            changeState(40);
                        }
                    }
                    break;
                case 63:
                    if (!board.isSwapping()) {
                        // A local player resumes through changeState(). For others the status is
                        // shown and the saved state is restored directly.
                        if (BoardTables.currentPlayer().isLocal()) {
                            changeState(resumeState);
                            break;
                        }
                        showStatus();
                        state = resumeState;
                    }
                    break;
                default:
                    break;
            }
        }

        if (!animating2 && board != null) {
            // With flag 0x10000 set, the board runs at double speed during states 7, 8, 40, 41 and
            // 43.
            if ((stateFlags & 0x10000) != 0
                    && (state == 8 || state == 7 || state == 40 || state == 41 || state == 43)) {
                board.update(cursor << 1);
            } else {
                board.update(cursor);
            }
        }
        if (overlay != null) {
            overlay.update(cursor);
        }
    }

    /**
     * Chooses the next state from the last action result. Local players get interactive states,
     * and others mostly continue at state 9 with phase 6.
     */
    private void resolveAction() {
        // Without toggles[3], the camera re-centres before the result is handled.
        if (!toggles[3]) {
            board.centerOn(BoardTables.currentPlayerIndex(), true);
        }
        switch (BoardTables.lastResult()) {
            case 1006:
                if (BoardTables.currentPlayer().isLocal()) {
                    changeState(12);
                    return;
                }
                setPhase(6);
                changeState(9);
                return;
            case 1007:
                // Only a local player holding item 1 gets the two-option prompt. Otherwise
                // execute(11) applies the result at once.
                if (BoardTables.currentPlayer().isLocal() && BoardTables.currentPlayer().hasItem(1)) {
                    startTransition(1);
                    GameCanvas.getTextWith(282, messageTemplate);
                    messageArgs[0] = formatNumber(BoardTables.getAmount());
                    messageText = messageTemplate.format(messageArgs);
                    showPrompt(null, messageText, 917, 918);
                    changeState(61);
                    return;
                }
                BoardTables.execute(11);
                setPhase(6);
                changeState(60);
                return;
            case 1009:
                setPhase(5);
                changeState(41);
                return;
            case 1011:
                // With toggles[3], state 40 is entered at once. Otherwise state 62 waits for its
                // timer before going to state 40.
                if (toggles[3]) {
                    changeState(40);
                    return;
                }
                changeState(62);
                return;
            case 1012:
                if (BoardTables.currentPlayer().isLocal()) {
                    changeState(16);
                    setSubState(17);
                    return;
                }
                setPhase(6);
                changeState(9);
                return;
            case 1014:
                startTransition(1);
                GameCanvas.getTextWith(283, messageTemplate);
                messageArgs[0] = GameCanvas.getText(110 + BoardTables.currentPlayer().getIndex());
                messageText = messageTemplate.format(messageArgs);
                showPrompt(null, messageText, 917);
                changeState(61);
                setPhase(6);
                return;
            default:
                setPhase(6);
                if (BoardTables.currentPlayer().isLocal()) {
                    changeState(13);
                    return;
                }
                setPhase(6);
                changeState(9);
                return;
        }
    }
}
