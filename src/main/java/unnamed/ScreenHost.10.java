package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ScreenHost extends Canvas implements Runnable {
    /**
     * Bits 0x100 to 0x2000 hold the field-selection mode. Bit 0x100000 suppresses sounds and some
     * dialogs while a move is finished.
     */
    private int flags;
    private GameCanvas resources;
    private GameLogic logic;
    private int state;
    private int count;
    private int gap;
    private int pageIndex;
    private int slideTimer;
    private int cursor;
    private int screenWidth;
    private int screenHeight;
    private int frameStep;
    private int cursorX;
    private int cursorY;
    private int offsetX;
    private int screenMode;
    private int scrollOffset;
    private int nextState;
    private int pendingAction;
    private boolean paused;
    private boolean gameOver;
    private int pointerX;
    private int pointerY;
    private int announcedPlayer;
    private int bonusCount;
    private boolean dirtyFlag;
    private Board board;
    private ImageData titleText;
    private ImageData textBuffer;
    private ImageData message;
    private ImageData[] labels;
    private ImageData[] args;
    private int menuX;
    private int menuY;
    private ImageData hintText;
    private ImageData commandText;
    private ImageData dialogTitle;
    private boolean dialogVisible;
    private Panel dialogPanel;
    private int dialogDelay;
    private int dialogDelayedAction;
    private int dialogAction;
    private int dialogDuration;
    private int dialogCard;
    private int savedMenuX;
    private int savedMenuY;
    private boolean tickerVisible;
    private Panel tickerPanel;
    private Sprite backgroundSprite;
    private Sprite frameSprite;
    private Sprite iconSprite;
    private Sprite cardSprite;
    private Animation effect;
    private Sprite arrowSprite;
    private Sprite buttonSprite;
    private Sprite extraSprite;
    private GraphicsContext offscreen;
    private int currentPlayer;
    private int lastFieldKind;
    private boolean[] activePlayers;
    private int tipIndex;
    private ImageData tipText;
    private Panel tipPanel;
    private int settings;
    private int selectedField;
    private int markedField;
    private int choiceCount;
    private Panel cardTextPanel;
    private int scrollSteps;
    private int scrollTimer;
    private boolean scrollingForward;
    private boolean[] features;
    private boolean locked;
    private Worker worker;
    private boolean running;
    private ClipRegion cardClip;
    private ImageData[] numberParts;
    private ImageData numberBuffer;

    private void drawCard(GraphicsContext gc, int card) {
        int slide = 0;
        int top = screenHeight - 153 - 20;
        // Only while slideTimer is positive, the card is shifted by an offset interpolated between
        // -screenHeight and 0 over a span of 600, so it slides in from above.
        if (slideTimer > 0) {
            slide = Util.interpolate(-screenHeight, 0, 600 - slideTimer, 600);
        }
        // The card is 178x153, centred horizontally and sitting 20 px above the bottom edge.
        gc.setClip(screenWidth - 178 >> 1, top + slide, 178, 153);
        gc.translate(0, slide);
        BitmapFont titleFont = resources.getFont(3);
        BitmapFont textFont = resources.getFont(4);
        gc.fillRect(screenWidth - 178 >> 1, top, 178, 153, 16777215);
        // Content is clipped to a 7 px inset: 178 - 14 = 164 wide and 153 - 14 = 139 high.
        cardClip.set((screenWidth - 178 >> 1) + 7, top + 7, 164, 139);
        gc.clipTo(cardClip);
        cardSprite.setFrame(GameLogic.cardFrame(card));
        int spriteY = top;
        // Every card except 0 and 1 draws its picture 8 px lower.
        if (card != 0 && card != 1) {
            spriteY += 8;
        }
        cardSprite.draw(gc, screenWidth >> 1, spriteY);
        GameCanvas.getTextWith(1, textBuffer);
        titleFont.drawCentered(gc, textBuffer, screenWidth >> 1, top + 18);
        GameCanvas.getTextWith(GameLogic.cardTitle(card), textBuffer);
        // The title is centred on x = 55 but clamped so it never starts left of the card's inner
        // edge plus 2 px.
        int titleX = 55 - (textFont.stringWidth(textBuffer) >> 1);
        int minX = (screenWidth - 178 >> 1) + 7 + 2;
        if (titleX < minX) {
            titleX = minX;
        }
        textFont.drawLeft(gc, textBuffer, titleX, top + 45);
        int textId;
        // Text 17 takes a money argument: 3,000,000 when the current player has the bonus, and
        // 2,000,000 otherwise.
        if ((textId = GameLogic.cardText(card)) == 17) {
            GameCanvas.getTextWith(textId, textBuffer);
            if (GameLogic.currentPlayer().hasBonus()) {
                args[0] = formatMoney(3000000);
            } else {
                args[0] = formatMoney(2000000);
            }
            message = textBuffer.format(args);
            cardTextPanel.setText(message);
        } else {
            GameCanvas.getTextWith(textId, textBuffer);
            cardTextPanel.setText(textBuffer);
        }
        // scroll the card text forward, then back to the start
        if (scrollTimer > 2000) {
            scrollTimer -= 2000;
            if (scrollingForward) {
                scrollSteps++;
            } else {
                scrollSteps--;
                if (scrollSteps <= 0) {
                    scrollSteps = 0;
                    scrollingForward = true;
                }
            }
        }
        // The scroll position is stored only as a step count. After setText the panel is scrolled
        // that many times on every draw. Once the end is reached, the direction flips and the
        // count runs back down to 0.
        if (scrollSteps > 0) {
            for (int step = 0; step < scrollSteps; step++) {
                cardTextPanel.scroll();
            }
            if (cardTextPanel.isAtEnd()) {
                scrollingForward = false;
            }
        }
        cardTextPanel.draw(gc);
        gc.translate(0, 0);
        gc.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawDialog(GraphicsContext gc) {
        if (!dialogVisible) {
            return;
        }
        // The dialog height is the panel height plus an 18 px title band, or plus 10 px without a
        // title. The result is never below 30.
        int height = dialogPanel.getLayout().height;
        int top = 100;
        if (this.dialogTitle != null) {
            dialogPanel.getLayout().top = 118;
            height += 18;
        } else {
            dialogPanel.getLayout().top = 105;
            height += 10;
        }
        if (height < 30) {
            height = 30;
        }
        // When a card accompanies the dialog, the dialog sits directly on top of the card, whose
        // top is screenHeight - 173.
        if (dialogCard != -1) {
            top = screenHeight - 153 - 20 - height;
            drawCard(gc, dialogCard);
        }
        drawFrame(gc, frameSprite, screenWidth - 150 >> 1, top, 150, height, true);
        if (this.dialogTitle != null) {
            // The title band is inset 2 px on each side: 150 - 4 = 146.
            gc.fillRect((screenWidth - 150 >> 1) + 2, top + 2, 146, 18, 2960685);
        }
        // The panel and title are laid out as if the dialog top were 100. This translation moves
        // them to the real top.
        gc.translate(0, top - 100);
        if (this.dialogTitle != null) {
            BitmapFont font = resources.getFont(2);
            int width = font.stringWidth(dialogTitle);
            font.draw(gc, dialogTitle, screenWidth - width >> 1, 103);
        }
        dialogPanel.draw(gc);
        gc.translate(0, 0);
    }

    private void showTurnInfo() {
        args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
        switch (GameLogic.currentFieldCode()) {
            case -19:
                {
                    GameCanvas.getTextWith(166, textBuffer);
                    break;
                }
            case -10:
                {
                    GameCanvas.getTextWith(165, textBuffer);
                    // "- -16" adds 16, so field code -10 maps to text 127. Code -19 uses a
                    // template without a field name.
                    args[1] = GameCanvas.getText(GameLogic.currentFieldCode() - -16 + 121);
                    break;
                }
            default:
                {
                    GameCanvas.getTextWith(164, textBuffer);
                    args[1] = GameCanvas.getText(GameLogic.currentFieldCode() - -16 + 121);
                    break;
                }
        }
        message = textBuffer.format(args);
        showDialog(null, message, -1);
    }

    private void showDiceResult() {
        ImageData text;
        // Several dice are shown as "a + b = total". A single die shows just its value. On a
        // double, text 149 is appended for two dice and text 150 otherwise.
        if (GameLogic.diceCount() > 1) {
            ImageData sum = new ImageData("" + GameLogic.diceValue(0));
            int total = 0 + GameLogic.diceValue(0);
            for (int die = 1; die < GameLogic.diceCount(); die++) {
                sum = sum.concat(" + ").concat(GameLogic.diceValue(die));
                total += GameLogic.diceValue(die);
            }
            text = sum.concat(" = ").concat(total);
        } else {
            int value = GameLogic.diceValue(0);
            text = new ImageData("" + value);
        }
        if (GameLogic.isDouble()) {
            if (GameLogic.diceCount() == 2) {
                GameCanvas.getTextWith(149, textBuffer);
            } else {
                GameCanvas.getTextWith(150, textBuffer);
            }
            text = text.concat(" ").concat(textBuffer);
        }
        // The dialog is shown with a delay of 1000 and delayed action 225. Unlike showDialog, it
        // sets no immediate action.
        showTimedDialog(GameCanvas.getText(148), text, 1000, 225);
    }

    /**
     * The announcement is made only for human players, and only when at least two players are in
     * play. Returns true only when the dialog was shown, in which case the dialog carries the
     * action. If the same player was already announced, no dialog is shown, the action is
     * requested at once unless it is -1, and the method returns false.
     */
    private boolean announcePlayer(int player, int action) {
        if (GameLogic.playerCount() >= 2 && GameLogic.player(player).isHuman()) {
            if (announcedPlayer == player) {
                if (action != -1) {
                    requestAction(action);
                }
                return false;
            }
            announcedPlayer = player;
            int nameIndex = GameLogic.player(player).getNameIndex();
            GameCanvas.getTextWith(220, textBuffer);
            args[0] = GameCanvas.getText(nameIndex + 110);
            message = textBuffer.format(args);
            showDialog(null, message, action);
            return true;
        }
        return false;
    }

    private void showTimedDialog(ImageData title, ImageData text, int delay, int action) {
        if (title != null) {
            this.dialogTitle = new ImageData();
        }
        this.dialogTitle = title;
        dialogPanel.setText(text);
        dialogVisible = true;
        dialogDelay = delay;
        dialogDelayedAction = action;
        dialogAction = -1;
        savedMenuX = menuX;
        savedMenuY = menuY;
        setCommands(259, 260);
    }

    private void showDialog(ImageData title, ImageData text, int action) {
        if (title != null) {
            this.dialogTitle = new ImageData();
        }
        this.dialogTitle = title;
        dialogPanel.setText(text);
        dialogVisible = true;
        dialogAction = action;
        dialogDelay = -1;
        dialogDelayedAction = -1;
        savedMenuX = menuX;
        savedMenuY = menuY;
        setCommands(56, -1);
    }

    private void showDialogFor(ImageData title, ImageData text, int duration, int action) {
        dialogDuration = duration;
        showDialog(title, text, action);
    }

    private void closeDialog() {
        dialogVisible = false;
        dialogDelay = -1;
        dialogDelayedAction = -1;
        dialogAction = -1;
        dialogDuration = 0;
        // dialogCard is reset as well, so the next dialog does not draw the previous card.
        dialogCard = -1;
    }

    private void showTicker(ImageData text) {
        tickerPanel.setText(text);
        tickerVisible = true;
    }

    public final int getSelectedField() {
        return selectedField;
    }

    private boolean isSelectionValid() {
        if (selectedField == -1) {
            return false;
        }
        // Mode 0x100 accepts every field whose kind is non-negative. Among negative kinds it
        // accepts only -16..-14 and -13..-11.
        if ((flags & 0x100) != 0) {
            int kind;
            if ((kind = GameLogic.fieldKind(selectedField)) < 0 && (kind < -16 || kind > -14) && (kind < -13 || kind > -11)) {
                return false;
            }
            return true;
        }
        int owner;
        int firstCount;
        int secondCount;
        // An unowned field counts as having no buildings of either type.
        if ((owner = GameLogic.fieldOwner(selectedField)) < 0) {
            firstCount = 0;
            secondCount = 0;
        } else {
            firstCount = GameLogic.buildingCount(selectedField, 0);
            secondCount = GameLogic.buildingCount(selectedField, 1);
        }
        // setSelectionMode leaves only one mode bit set, so the order of these checks matters only
        // if a mode value combines bits. 0x200 and 0x400 accept only unowned fields.
        if ((flags & 0x200) != 0) {
            if (owner == -1) {
                return true;
            }
            return false;
        }
        if ((flags & 0x400) != 0) {
            if (owner == -1) {
                return true;
            }
            return false;
        }
        // This mode accepts another player's field that has at least one building of either type.
        if ((flags & 0x800) != 0) {
            if (owner >= 0 && owner != GameLogic.currentPlayerIndex() && (firstCount > 0 || secondCount > 0)) {
                return true;
            }
            return false;
        }
        // This mode accepts the current player's field only while it holds fewer than 8 buildings
        // in total.
        if ((flags & 0x1000) != 0) {
            if (owner == GameLogic.currentPlayerIndex() && firstCount + secondCount < 8) {
                return true;
            }
            return false;
        }
        if ((flags & 0x2000) != 0) {
            if (owner == GameLogic.currentPlayerIndex() && (firstCount > 0 || secondCount > 0)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Command 54 is offered only while the selection is valid. Every mode uses 52 as the other
     * command, except 0x100, which uses 55.
     */
    private void updateSelectionCommands() {
        boolean valid = isSelectionValid();
        if ((flags & 0x200) != 0) {
            setCommands(valid ? 54 : -1, 52);
            return;
        }
        if ((flags & 0x400) != 0) {
            setCommands(valid ? 54 : -1, 52);
            return;
        }
        if ((flags & 0x1000) != 0) {
            setCommands(valid ? 54 : -1, 52);
            return;
        }
        if ((flags & 0x800) != 0) {
            setCommands(valid ? 54 : -1, 52);
            return;
        }
        if ((flags & 0x2000) != 0) {
            setCommands(valid ? 54 : -1, 52);
            return;
        }
        if ((flags & 0x100) != 0) {
            setCommands(valid ? 54 : -1, 55);
        }
    }

    /**
     * Clears all six selection-mode bits before setting the new one. handleEvent passes 512, 1024,
     * 2048, 4096 and 8192, which are 0x200 to 0x2000.
     */
    private void setSelectionMode(int mode) {
        flags &= ~0x100;
        flags &= ~0x200;
        flags &= ~0x400;
        flags &= ~0x1000;
        flags &= ~0x2000;
        flags &= ~0x800;
        flags |= mode;
    }

    public final int getMarkedField() {
        return markedField;
    }

    /**
     * At least one entry of activePlayers must be true, otherwise this loop never ends.
     */
    private void nextPlayer() {
        do {
            currentPlayer = (currentPlayer + 1) % GameLogic.maxPlayers();
        } while (!activePlayers[currentPlayer]);
        resetSelection();
        // Non-human players go to state 38. For humans, action 556 is requested directly only when
        // no announcement dialog was shown.
        if (!GameLogic.player(currentPlayer).isHuman()) {
            changeState(38);
            return;
        }
        if (announcePlayer(currentPlayer, 556)) {
            invalidate();
            return;
        }
        requestAction(556);
    }

    private boolean checkGameEnd() {
        int remaining = 0;
        int lastPlayer = 0;
        for (int player = 0; player < GameLogic.maxPlayers(); player++) {
            if (activePlayers[player]) {
                remaining++;
                lastPlayer = player;
            }
        }
        // Fewer than two active players with a positive jackpot shows the jackpot text 225. With
        // no active players and no jackpot, text 230 is shown. One player left with a zero jackpot
        // does not end the game.
        if (remaining < 2 && GameLogic.jackpot() > 0) {
            GameLogic.fireEvent(3002);
            this.resources.refresh();
            GameCanvas.getTextWith(225, textBuffer);
            args[0] = GameCanvas.getText(110 + GameLogic.player(lastPlayer).getNameIndex());
            args[1] = GameCanvas.getText(88 + lastFieldKind);
            args[2] = formatMoney(GameLogic.jackpot());
            message = textBuffer.format(args);
            showDialog(null, message, 558);
            invalidate();
            return true;
        }
        if (remaining == 0) {
            GameLogic.fireEvent(3002);
            this.resources.refresh();
            GameCanvas.getTextWith(230, textBuffer);
            args[0] = GameCanvas.getText(88 + lastFieldKind);
            message = textBuffer.format(args);
            showDialog(null, message, 558);
            invalidate();
            return true;
        }
        return false;
    }

    private void updateTip() {
        tipText = GameCanvas.getText(290 + tipIndex);
        tipPanel.setText(tipText);
    }

    public final void handleEvent(int event, int value) {
        switch (event) {
            case 1:
                setScreenMode(9);
                nextState = 45;
                return;
            case 2:
                board.showOverview(false);
                return;
            case 3:
                flags |= 0x20;
                return;
            case 1001:
                return;
            case 1002:
                {
                    int position = GameLogic.currentPlayer().getPosition();
                    board.showField(position, false);
                    return;
                }
            case 1003:
                {
                    GameLogic.fireEvent(7);
                    return;
                }
            case 1005:
            case 1006:
            case 1007:
            case 1010:
            case 1011:
            case 1013:
                return;
            case 1009:
                {
                    int position = GameLogic.currentPlayer().getPosition();
                    board.showField(position, GameLogic.isFieldLocked(position));
                    return;
                }
            case 2008:
                {
                    GameCanvas.getTextWith(169, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    args[1] = GameCanvas.getText(88 + GameLogic.fieldKind(GameLogic.currentPlayer().getPosition()));
                    args[2] = formatMoney(GameLogic.fieldPrice(GameLogic.currentPlayer().getPosition()));
                    message = textBuffer.format(args);
                    showDialog(null, message, -1);
                    return;
                }
            case 2013:
                message = GameCanvas.getText(197);
                showDialog(null, message, 807);
                return;
            case 2014:
                message = GameCanvas.getText(198);
                showDialog(null, message, 806);
                return;
            case 2015:
                message = GameCanvas.getText(199);
                showDialog(null, message, 802);
                return;
            case 2016:
            case 2018:
                {
                    GameCanvas.getTextWith(event == 2016 ? 222 : 223, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.player(currentPlayer).getNameIndex());
                    args[1] = formatMoney(GameLogic.jackpot());
                    message = textBuffer.format(args);
                    showDialog(null, message, 557);
                    return;
                }
            case 2017:
                {
                    GameCanvas.getTextWith(224, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.player(currentPlayer).getNameIndex());
                    message = textBuffer.format(args);
                    activePlayers[currentPlayer] = false;
                    showDialog(null, message, 557);
                    return;
                }
            case 2019:
                flags |= 0x8000;
                break;
            case 3001:
                {
                    GameLogic.fireEvent(16);
                    GameLogic.fireEvent(7);
                    // Sound, transfer animation and confetti appear only when features[3] is on
                    // and the quiet bit 0x100000 is clear. Confetti is added only for human
                    // players.
                    if (features[3] && (flags & 0x100000) == 0) {
                        if ((flags & 0x100000) == 0) {
                            this.resources.playSound(5);
                        }
                        animateTransfer(-1, GameLogic.currentPlayerIndex(), GameLogic.lastAmount());
                        if (GameLogic.currentPlayer().isHuman()) {
                            spawnConfetti(Util.random(6) + 3, Util.random(20) + 20, Util.random(5) + 5);
                            return;
                        }
                    }
                    break;
                }
            case 3002:
                return;
            case 3003:
                {
                    // The dialog lasts 3000 when features[3] is on and bit 0x200000 is clear, and
                    // 4000 otherwise.
                    int duration = features[3] && (flags & 0x200000) == 0 ? 3000 : 4000;
                    board.setBusy(true);
                    GameLogic.fireEvent(17);
                    // In quiet mode the dialog is skipped and action 235 is requested directly.
                    if ((flags & 0x100000) != 0) {
                        try {
                            requestAction(235);
                            return;
                        } catch (Exception e1) {
                            return;
                        }
                    }
                    GameCanvas.getTextWith(187, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    args[1] = formatMoney(1000000);
                    message = textBuffer.format(args);
                    showDialogFor(null, message, duration, 235);
                    return;
                }
            case 3004:
                if (features[1]) {
                    this.resources.stopSound();
                }
                this.resources.playSound(14);
                return;
            case 4000:
                nextState = 8;
                return;
            case 4001:
                setScreenMode(6);
                nextState = 40;
                return;
            case 4002:
                setSelectionMode(512);
                selectedField = GameLogic.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4003:
                setSelectionMode(1024);
                selectedField = GameLogic.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4004:
                setSelectionMode(2048);
                selectedField = GameLogic.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4005:
                setSelectionMode(4096);
                selectedField = GameLogic.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4006:
                setSelectionMode(8192);
                selectedField = GameLogic.currentPlayer().getPosition();
                nextState = 17;
                return;
            case 4007:
                {
                    flags |= 0x10;
                    flags |= 0x4000;
                    boolean canSell = GameLogic.canSell();
                    boolean canMortgage = GameLogic.canMortgage();
                    boolean canTrade = GameLogic.canTrade();
                    choiceCount = 0;
                    if (canSell) {
                        // Selling counts as a choice only if event 1015 leaves at least one
                        // option. Mortgaging depends on event 1016 in the same way.
                        GameLogic.fireEvent(1015);
                        if (GameLogic.optionCount() == 0) {
                            canSell = false;
                        } else {
                            choiceCount++;
                        }
                    }
                    if (canMortgage) {
                        GameLogic.fireEvent(1016);
                        if (GameLogic.optionCount() == 0) {
                            canMortgage = false;
                        } else {
                            choiceCount++;
                        }
                    }
                    if (canTrade) {
                        choiceCount++;
                    }
                    // If there is at most one choice and that choice is not trading, the action is
                    // set directly: 701 for selling, 702 for mortgaging. Otherwise state 16 lets
                    // the player choose.
                    if (choiceCount <= 1 && (choiceCount != 1 || !canTrade)) {
                        if (canSell) {
                            pendingAction = 701;
                        }
                        if (canMortgage) {
                            pendingAction = 702;
                        }
                    } else {
                        nextState = 16;
                    }
                    // Hints are shown only while settings bit 0x20000 is clear.
                    if ((settings & 0x20000) == 0) {
                        if (canSell) {
                            showHint(19);
                        }
                        if (canMortgage) {
                            showHint(18);
                        }
                    }
                    if (choiceCount == 0) {
                        showDialog(null, GameCanvas.getText(186), 900);
                        return;
                    }
                    break;
                }
            case 4008:
                setScreenMode(6);
                pendingAction = 900;
                return;
            case 4009:
                {
                    setScreenMode(6);
                    GameCanvas.getTextWith(265, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    // The amount is formatted straight into a fresh 32-char buffer, without the
                    // copy formatMoney makes. args[1] is reset to an empty ImageData once the
                    // message is built.
                    args[1] = new ImageData(32);
                    args[1].setLength(0);
                    formatMoneyTo(value, args[1]);
                    message = textBuffer.format(args);
                    args[1] = new ImageData();
                    showDialog(null, message, 900);
                    return;
                }
            case 4010:
                {
                    setScreenMode(6);
                    GameCanvas.getTextWith(266, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    args[1] = new ImageData(32);
                    args[1].setLength(0);
                    formatMoneyTo(value, args[1]);
                    message = textBuffer.format(args);
                    args[1] = new ImageData();
                    showDialog(null, message, 900);
                    return;
                }
            case 4011:
                {
                    board.moveTo(GameLogic.currentPlayerIndex(), value);
                    GameLogic.fireEvent(4008);
                    setScreenMode(3);
                    nextState = 43;
                    return;
                }
            case 4101:
                {
                    lastFieldKind = GameLogic.fieldKind(value);
                    GameCanvas.getTextWith(263, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    args[1] = GameCanvas.getText(88 + lastFieldKind);
                    message = textBuffer.format(args);
                    showDialog(null, message, 901);
                    return;
                }
            case 4102:
                {
                    setScreenMode(6);
                    GameCanvas.getTextWith(264, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    args[1] = GameCanvas.getText(88 + GameLogic.fieldKind(value));
                    message = textBuffer.format(args);
                    showDialog(null, message, 900);
                    return;
                }
            case 4103:
            case 4105:
                {
                    setScreenMode(6);
                    GameCanvas.getTextWith(261, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    args[1] = GameCanvas.getText(88 + GameLogic.fieldKind(value));
                    message = textBuffer.format(args);
                    showDialog(null, message, 900);
                    return;
                }
            case 4104:
                {
                    setScreenMode(6);
                    GameCanvas.getTextWith(262, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    args[1] = GameCanvas.getText(88 + GameLogic.fieldKind(value));
                    message = textBuffer.format(args);
                    showDialog(null, message, 900);
                    return;
                }
            default:
                break;
        }
    }

    public final void onTransfer(int from, int to, int amount, int type) {
        // Type 0 is ignored entirely. A zero amount skips the animation but still gets the dialog
        // and sounds.
        if (type == 0) {
            return;
        }
        if (amount != 0) {
            animateTransfer(from, to, amount);
        }
        switch (type) {
            case 2:
                {
                    GameCanvas.getTextWith(153, textBuffer);
                    args[0] = GameCanvas.getText(110 + GameLogic.currentPlayer().getNameIndex());
                    args[1] = new ImageData(32);
                    args[1].setLength(0);
                    formatMoneyTo(amount, args[1]);
                    args[2] = GameCanvas.getText(110 + GameLogic.player(to).getNameIndex());
                    message = textBuffer.format(args);
                    args[1] = new ImageData();
                    showDialog(null, message, 226);
                }
                // falls through to the payment sounds
            case 5:
            case 6:
                // Sound 18 plays when the current player pays and sound 17 when the current player
                // receives. Neither plays while bit 0x100000 is set.
                if ((flags & 0x100000) == 0) {
                    if (from == GameLogic.currentPlayerIndex()) {
                        resources.playSound(18);
                        return;
                    }
                    if (to == GameLogic.currentPlayerIndex()) {
                        resources.playSound(17);
                        return;
                    }
                }
                break;
            case 3:
            case 9:
            case 10:
                if ((flags & 0x100000) == 0) {
                    resources.playSound(16);
                }
                break;
            default:
                break;
        }
    }

    // Writes the amount with at most four significant digits and a unit suffix.
    private void formatMoneyTo(int amount, ImageData out) {
        ImageData prefix = GameCanvas.getTextWith(43, numberParts[0]);
        ImageData separator;
        char separatorChar = (separator = GameCanvas.getTextWith(44, numberParts[3])).toString().charAt(0);
        int unit = 1000000000;
        int unitIndex = 0;
        out.setLength(0);
        out.append(prefix);
        int negative = 0;
        // Zero is written as the prefix plus "0" only, with no unit suffix.
        if (amount == 0) {
            out.append(amount);
            return;
        }
        if (amount < 0) {
            negative = 1;
            amount = -amount;
        }
        // Picks the largest of 1e9, 1e6, 1e3 or 1 that fits at least once into the amount;
        // unitIndex selects the suffix text (47 + unitIndex). Example: 1234567 stops at 1e6,
        // giving unitIndex 1 and suffix text 48; any amount below 1000 ends at unit 1 and suffix
        // text 50.
        while (unit > 1 && amount / unit <= 0) {
            unit /= 1000;
            unitIndex++;
        }
        ImageData suffix = GameCanvas.getTextWith(unitIndex + 47, numberParts[1]);
        int divisor = unit * 1000;
        int length = out.length();
        // The minus sign goes after the prefix, and the digits are formatted from the absolute
        // value.
        if (negative != 0) {
            out.append("-");
            length++;
        }
        int digitsBeforeSeparator = 4;
        // Shrinks the divisor to the amount's leading digit and counts how many digits come before
        // the separator. Example: 1234567 starts at 1e9 and ends at 1e6, leaving one digit before
        // the separator.
        while (amount / divisor == 0 && divisor > 0) {
            divisor /= 10;
            digitsBeforeSeparator--;
        }
        int digitsLeft = 4;
        int rest = amount;
        // Emits at most four digits and truncates without rounding. The length cap of 8 counts the
        // prefix and sign as well. Once the divisor reaches 0, the remaining digits are padded
        // with '0'. Example: 1234567 becomes 1, separator, 2, 3, 4.
        do {
            int digit;
            if (divisor != 0) {
                digit = rest / divisor;
                rest %= divisor;
            } else {
                digit = 0;
            }
            out.append(digit);
            divisor /= 10;
            length++;
            digitsBeforeSeparator--;
            digitsLeft--;
            if (digitsBeforeSeparator == 0) {
                out.append(separator);
                length++;
            }
        } while (digitsLeft > 0 && length < 8);
        int end;
        // Trailing zeros are removed, and then a separator left dangling at the end is removed
        // too. For example, 2000000 writes "2", separator, "000", which collapses to "2" plus the
        // suffix, and 500 collapses to "500".
        for (end = out.length(); end > 0 && out.charAt(end - 1) == '0'; end--) {}
        if (out.charAt(end - 1) == separatorChar) {
            end--;
        }
        out.setLength(end);
        out.append(suffix);
    }

    private void writeMoney(int amount, ImageData out) {
        formatMoneyTo(amount, out);
    }

    public final ImageData formatMoney(int amount) {
        formatMoneyTo(amount, numberBuffer);
        // Callers get a copy because numberBuffer is reused on every call. Without the copy, two
        // amounts stored in args would end up sharing and overwriting one buffer.
        return numberBuffer.copy();
    }

    private void setScreenMode(int screenMode) {
        this.screenMode = screenMode;
        resources.refresh();
    }

    public final boolean isInteractive() {
        if ((flags & 0x80) != 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets bit 0x100000 around finishMove so that the handlers it triggers skip sounds and turn
     * the 3003 dialog into a direct action. This applies only in screen mode 2.
     */
    public final void commitQuietly() {
        if (screenMode == 2) {
            flags |= 0x100000;
            board.finishMove(false);
            flags &= ~0x100000;
        }
    }

    private void resetGame() {
        // Any move in progress is completed quietly before the board is cleared.
        if (screenMode == 2) {
            flags |= 0x100000;
            board.finishMove(false);
            flags &= ~0x100000;
        }
        if (worker != null) {
            worker.cancel();
        }
        resources.refresh();
        flags &= ~0x80;
        board.clear();
        board.reset();
        backgroundSprite = null;
        iconSprite = null;
        cardSprite = null;
        extraSprite = null;
        Util.clearCache();
        dialogVisible = false;
        dialogCard = -1;
        tickerVisible = false;
        dialogDuration = 0;
        announcedPlayer = -1;
        bonusCount = 0;
        dirtyFlag = false;
        gameOver = false;
        // All flags are cleared here, including the selection mode. selectedField -1 then makes
        // isSelectionValid return false.
        flags = 0;
        selectedField = -1;
        arrowSprite = Util.loadSprite(1046, 1045);
        buttonSprite = Util.loadSprite(1048, 1047);
        effect = Util.loadAnimation(1044, false);
        initGraphics(offscreen);
        resources.selectScreen(0);
        changeState(50);
    }
}
