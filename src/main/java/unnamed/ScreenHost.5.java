package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that routes touches by screen state and builds the in-game menus. States 0, 1 and 2
 * accept no touch input: handlePress and handleRelease return true without doing anything.
 */
public final class ScreenHost extends Canvas implements Runnable {
    /**
     * Bits seen here: 1 = a menu is closing and pendingMenu follows it, 2 = reopen savedMenu when
     * the main menu closes, 0x100 = the main menu may not open in state 17, 0x10000 = pointer is
     * down, 0x20000 = a board drag just ended. 8 and 0x4000 alter menu 9 and 10 contents.
     */
    private int flags;
    private Resources resources;
    private GameState gameState;
    private int currentMenu;
    private int tickCount;
    private int pendingMenu;
    private int frameDelay;
    private int waitCounter;
    private int nextState;
    private int width;
    private int height;
    private int softkeyBarHeight;
    private int arrowHeight;
    private int arrowWidth;
    private int listTop;
    private int state;
    private int animFrame;
    private int returnState;
    private boolean running;
    private boolean paused;
    private boolean menuVisible;
    private int savedLeftSoftkey;
    private int savedRightSoftkey;
    private int savedMenu;
    private int speedSetting;
    private boolean soundEnabled;
    private Board board;
    private TextBuffer priceText;
    private TextBuffer separatorText;
    private int leftSoftkey;
    private int rightSoftkey;
    private TextBuffer titleText;
    private TextBuffer hintText;
    private boolean messageVisible;
    private TouchPanel infoPanel;
    private int messageSelection;
    private TouchPanel listPanel;
    private ValueBar progressBar;
    private ClipRegion menu;
    private ValueBar valueBar;
    private int[] scores;
    private int buttonRowBottom;
    private Entity activeEntity;
    private int selectedSlot;
    private boolean initialized;
    private boolean buttonsVisible;
    private boolean twoButtons;
    private boolean leftSideSelected;
    private boolean swapPending;
    private boolean sidesSwapped;
    /**
     * Range 0..139, clamped in handleDrag and handleRelease.
     */
    private int scrollThumb;
    private int scrollOffset;
    /**
     * -1 while no thumb drag is in progress.
     */
    private int dragStartThumb;
    private int dragStartY;
    private int shopItem;
    private int priceUnits;
    private int heldKey;
    private int holdTime;
    private int pageIndex;
    private TouchPanel gridPanel;
    private boolean confirmVisible;
    private int[] slotModes;
    private int filterMode;
    private int cursorIndex;
    private int selectedHero;
    private int selectedColumn;
    private int swipeDirection;
    private int dragX;
    private int dragY;
    private int dragDistance;
    private int formationOptionCount;
    private boolean[] soundToggles;
    private boolean dirty;
    private boolean noticeVisible;
    private Profile profile;
    private static final int[] OFFSETS;

    // Builds the menu with the given id; while another menu is still shown or closing, the id is kept for later
    private void configMenu(int menuId) {
        if ((flags & 1) != 0) {
            pendingMenu = menuId;
            return;
        }
        // Asking again for the shown menu does nothing unless it is still animating, in which case
        // it is rebuilt.
        if (currentMenu == menuId && !menu.isAnimating()) {
            return;
        }
        if (currentMenu != -1) {
            menu.setVisible(false);
            flags |= 1;
            pendingMenu = menuId;
            return;
        }
        switch (menuId) {
            case 0:
                menu.clear();
                menu.setTitle(51);
                menu.addItem(200, 58);
                menu.addItem(1006, 59);
                menu.addItem(1007, 60);
                menu.addItem(1008, 61);
                menu.addItem(201, 62);
                break;
            case 1:
                menu.clear();
                menu.resetTabs();
                menu.setTab(0);
                if (GameState.getPlayer().isPremium()) {
                    menu.addItem(202, 63);
                    if (GameState.getPlayer().hasMoney(500000)) {
                        menu.addItem(217, 74);
                    }
                    if (GameState.getPlayer().canClearCache()) {
                        menu.addItem(216, 75);
                    }
                    menu.addItem(204, 65);
                    menu.addItem(203, 64);
                    break;
                }
                menu.addItem(202, 63);
                menu.addItem(204, 65);
                menu.addItem(203, 64);
                break;
            case 2:
                menu.clear();
                menu.resetTabs();
                menu.setTab(1);
                menu.addItem(206, 68);
                menu.addItem(207, 69);
                menu.addItem(210, 70);
                menu.addItem(204, 65);
                menu.addItem(203, 64);
                break;
            case 3:
                menu.clear();
                menu.resetTabs();
                menu.setTab(1);
                menu.addItem(218, 57);
                if (GameState.getPlayer().isReady() && !GameState.getPlayer().isPremium()
                        && (GameState.hasNewSkill() || GameState.hasNewEquip() || GameState.hasNewItem()
                                || GameState.hasNewHero())) {
                    menu.addItem(204, 66);
                } else {
                    menu.addItem(204, 65);
                }
                menu.addItem(203, 64);
                break;
            case 4:
                menu.clear();
                menu.resetTabs();
                menu.setTab(2);
                if (GameState.getPlayer().getEquippedItem() < 0) {
                    menu.addItem(222, 57);
                } else if (GameState.isEquipLocked()) {
                    menu.addItem(221, 57);
                } else {
                    menu.addItem(213, 71);
                }
                menu.addItem(204, 65);
                menu.addItem(203, 64);
                if (GameState.canLevelUp()) {
                    menu.addItem(205, 67);
                }
                break;
            case 5:
                menu.clear();
                menu.resetTabs();
                menu.setTab(3);
                if (GameState.getPlayer().isPremium() && GameState.getPlayer().canClearCache()) {
                    menu.addItem(216, 75);
                }
                if (GameState.getPlayer().getEquippedItem() < 0) {
                    if (GameState.hasEquipped()) {
                        if (GameState.canUnequip()) {
                            menu.addItem(214, 73);
                        } else {
                            menu.addItem(620, 73);
                        }
                    }
                    menu.addItem(215, 72);
                } else if (GameState.isEquipLocked()) {
                    menu.addItem(213, 57);
                } else {
                    menu.addItem(213, 71);
                }
                menu.addItem(204, 65);
                menu.addItem(203, 64);
                break;
            case 6:
                menu.clear();
                menu.addItem(550, 77);
                menu.addItem(551, 78);
                menu.addItem(559, 68);
                menu.addItem(204, 65);
                break;
            case 7:
                menu.clear();
                menu.addItem(552, 79);
                menu.showInfoLine();
                updateCost();
                break;
            case 8:
                menu.clear();
                menu.setTitle(76);
                menu.showInfoLine();
                updateCost();
                break;
            case 9:
                {
                    boolean ownHero = GameState.getOwner(selectedHero) == GameState.getPlayer().getId();
                    // States 35-39 leave out the items with ids 600, 601 and 610.
                    boolean restricted = returnState >= 35 && returnState <= 39;
                    menu.clear();
                    if (!restricted) {
                        if (ownHero && !GameState.getPlayer().isPremium() && (flags & 8) != 0
                                && !GameState.isInFormation(selectedHero)
                                && (GameState.hasSkill(selectedHero, 0) || GameState.hasSkill(selectedHero, 1))) {
                            menu.addItem(600, 81);
                        }
                        if ((GameState.canUpgradeLevel(selectedHero) || GameState.canUpgradeSkill(selectedHero)
                                || GameState.canUpgradeEquip(selectedHero)) && (flags & 8) != 0) {
                            menu.addItem(601, 82);
                        }
                    }
                    if (ownHero) {
                        if (GameState.isInFormation(selectedHero)) {
                            menu.addItem(606, 84);
                        } else {
                            menu.addItem(602, 83);
                        }
                    }
                    menu.addItem(609, 68);
                    if (!restricted) {
                        menu.addItem(610, 64);
                    }
                    break;
                }
            case 10:
                menu.clear();
                // Counts the optional entries so the rule below can tell whether level-up is the
                // only one.
                formationOptionCount = 0;
                menu.setTitle(87);
                if (GameState.canAutoEquip()) {
                    formationOptionCount++;
                    menu.addItem(701, 85);
                }
                if (GameState.canExchangeSkill()) {
                    formationOptionCount++;
                    menu.addItem(702, 86);
                }
                if (GameState.canLevelUp()) {
                    formationOptionCount++;
                    menu.addItem(703, 67);
                }
                // With bit 0x4000 set, entry 704 is added only when level-up is the single option.
                // Without the bit it is always added.
                if ((flags & 0x4000) != 0 && (formationOptionCount != 1 || !GameState.canLevelUp())) {
                    break;
                }
                menu.addItem(704, 57);
                break;
            case 11:
                {
                    menu.clear();
                    // The array is reused. The two-choice rows overwrite only entries 0 and 1, and
                    // entries 2..4 keep the speed labels.
                    int[] labels = new int[5];
                    labels[0] = 240;
                    labels[1] = 241;
                    labels[2] = 242;
                    labels[3] = 243;
                    labels[4] = 244;
                    menu.addChoice(5, labels, 1000, speedSetting);
                    labels[0] = 246;
                    labels[1] = 245;
                    menu.addChoice(2, labels, 1027, 0);
                    labels[0] = 238;
                    labels[1] = 237;
                    menu.addChoice(2, labels, 1001, soundEnabled ? 1 : 0);
                    break;
                }
            case 12:
                menu.clear();
                menu.setTitle(276);
                menu.addItem(911, 215);
                menu.addItem(912, 216);
                break;
            case 13:
                menu.clear();
                menu.setTitle(59);
                menu.addItem(1013, soundToggles[0] ? 356 : 360);
                menu.addItem(1014, soundToggles[1] ? 357 : 361);
                menu.addItem(1015, soundToggles[2] ? 358 : 362);
                menu.addItem(1016, soundToggles[3] ? 359 : 363);
                menu.addItem(1017, 364);
                break;
            case 14:
                menu.clear();
                menu.addItem(1019, -1);
                menu.addItem(1020, -2);
                break;
            default:
                break;
        }
        currentMenu = menuId;
        menu.setVisible(true);
    }

    private void destroyMenu() {
        if (currentMenu == -1) {
            return;
        }
        menu.setVisible(false);
    }

    // Shows the price with digit grouping and marks how it compares with the player's money
    private void updateCost() {
        int price = priceUnits * 10000;
        int digits = 0;
        int divisor = 0;
        // 3 is kept when no rule below matches. 0 means the money covers the item price, 2 means
        // the price is at most 10000 above the money, and 1 means the price has reached the item
        // price.
        int priceState = 3;
        if (price == 0) {
            menu.addTextItem(553, Resources.getText(80));
            menu.setPriceState(2);
            return;
        }
        if (GameState.getMoney() >= GameState.getItem(shopItem).getPrice()) {
            priceState = 0;
        } else if (price <= GameState.getMoney() + 10000) {
            priceState = 2;
        } else if (price >= GameState.getItem(shopItem).getPrice()) {
            priceState = 1;
        }
        Resources.getTextWith(45, separatorText);
        priceText.setLength(0);
        priceText.append("$");
        // Counts the digits and builds the divisor of the leading digit. For 1250000 this gives 7
        // digits and a divisor of 1000000.
        while (price != 0) {
            price /= 10;
            digits++;
            if (divisor == 0) {
                divisor = 1;
                continue;
            }
            divisor *= 10;
        }
        int remaining = priceUnits * 10000;
        while (digits != 0) {
            int digit = remaining / divisor;
            priceText.appendNumber(digit);
            if ((remaining -= divisor * digit) < 0) {
                remaining = 0;
            }
            divisor /= 10;
            // A separator goes in each time the digits still to write are a non-zero multiple of
            // 3. 1250000 prints as "$1", sep, "250", sep, "000".
            if (--digits != 0 && digits % 3 == 0) {
                priceText.appendText(separatorText);
            }
        }
        menu.addTextItem(553, priceText);
        menu.setPriceState(priceState);
    }

    public final boolean toggleMenu(boolean open) {
        if (!messageVisible && !confirmVisible && !noticeVisible) {
            // Opening is allowed only in the listed states. State 17 also requires bit 0x100 clear
            // and the menu closed, and state 42 requires waitCounter > 0. Nothing opens or closes
            // while a message, confirm or notice dialog is up.
            if (open && state != 7 && state != 8 && state != 11 && state != 12 && state != 13 && state != 14
                    && state != 15 && state != 16 && state != 36 && state != 41
                    && (state != 17 || (flags & 0x100) != 0 || menu.isOpen()) && (state != 42 || waitCounter <= 0)) {
                return false;
            }
            if (menuVisible == open) {
                return false;
            }
            if (open) {
                savedLeftSoftkey = leftSoftkey;
                savedRightSoftkey = rightSoftkey;
                setSoftkeys(54, 53);
                // A submenu underneath, shown or still waiting to open, is remembered so closing
                // the main menu brings it back. When another menu is shown, configMenu(0) first
                // closes it, and the main menu appears once that close finishes.
                if (currentMenu != -1 && currentMenu != 0) {
                    flags |= 2;
                    savedMenu = currentMenu;
                } else if (currentMenu == 0 && pendingMenu != -1 && pendingMenu != 0) {
                    flags |= 2;
                    savedMenu = pendingMenu;
                }
                configMenu(0);
                menuVisible = true;
            } else {
                // Closing reopens savedMenu when bit 2 is set. Otherwise it only hides the main
                // menu.
                if ((flags & 2) != 0) {
                    configMenu(savedMenu);
                } else {
                    destroyMenu();
                }
                setSoftkeys(savedLeftSoftkey, savedRightSoftkey);
                menuVisible = false;
            }
            return true;
        }
        return false;
    }

    public final boolean handlePress(int x, int y) {
        if (state != 0 && state != 1 && state != 2) {
            heldKey = -1;
            holdTime = 0;
            // touches on the softkey bar act as the left or right softkey
            if (y > this.resources.getScreenHeight() - softkeyBarHeight - 10) {
                int key = 32;
                if (x > this.resources.getScreenWidth() >> 1) {
                    key = 64;
                }
                return handleKeyPress(key);
            }
            if (menuVisible && menu.isOpen() && currentMenu == 0) {
                menu.handleTouch(x, y);
                return true;
            }
            // Checks run in priority order. The main menu, then each dialog, then any other
            // visible overlay swallows the touch before the screen handlers see it.
            if (confirmVisible) {
                onCommand(237);
                return true;
            }
            if (messageVisible) {
                if (messageSelection == -1) {
                    return handleKeyPress(16);
                }
                return true;
            }
            if (noticeVisible) {
                onCommand(239);
                return true;
            }
            if (menuVisible && state != 55 && state != 56 && state != 57) {
                return true;
            }
            // 40 px square play button at x 206..246, y 18..58, sent as key 131072.
            if (canPlay() && x >= 206 && x <= 246 && y >= 18 && y <= 58) {
                handleKeyPress(131072);
                return true;
            }
            if (menu.isOpen()) {
                // An open menu takes every touch, except in states 51 and 52, and in state 37 with
                // item 553 selected. There, touches the menu does not handle fall through to the
                // screen handlers.
                if ((state != 37 || menu.getSelectedId() != 553) && state != 51 && state != 52) {
                    menu.handleTouch(x, y);
                    return true;
                }
                if (menu.handleTouch(x, y)) {
                    return true;
                }
            }
            // Marks the pointer as down until handleRelease clears it.
            flags |= 0x10000;
            switch (state) {
                case 17:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 44:
                    {
                        // Shift binds looser than subtraction, so the band is (height - 100) >> 1
                        // .. (height + 100) >> 1. For height 320 that is y 110..210. Left strip is
                        // key 4, right strip key 8, top band key 1, bottom band key 2.
                        if (x >= 2 && x <= 32 && y >= height - 100 >> 1 && y <= height + 100 >> 1) {
                            return handleKeyPress(4);
                        }
                        if (x >= width - 2 - 30 && x <= width - 2 && y >= height - 100 >> 1 && y <= height + 100 >> 1) {
                            return handleKeyPress(8);
                        }
                        if (y >= 46 && y <= 76 && x >= width - 100 >> 1 && x <= width + 100 >> 1) {
                            return handleKeyPress(1);
                        }
                        if (y >= height - softkeyBarHeight - 32 - 30 && y <= height + softkeyBarHeight - 32
                                && x >= width - 100 >> 1 && x <= width + 100 >> 1) {
                            return handleKeyPress(2);
                        }
                        int hit;
                        // Board coordinates are relative to the screen centre. A hit selects the
                        // hero and acts as key 32.
                        if (state == 17 && (hit = board.hitTest(x - (width >> 1), y - (height >> 1))) != -1) {
                            selectedHero = hit;
                            handleKeyPress(32);
                        }
                        break;
                    }
                case 19:
                    {
                        int top = height - (148 + softkeyBarHeight);
                        int columns = GameState.isDualMode() ? 2 : 1;
                        for (int column = 0; column < columns; column++) {
                            // One column centred at x 57, or two at x 28 and 85. The up target is
                            // at top + 35 (617) and the down target at top + 133 (616), each 40
                            // px.
                            int centerX = columns == 1 ? 57 : column * 57 + 28;
                            if (x >= centerX - 20 && x <= centerX + 20 && y >= top + 35 - 20 && y <= top + 133 + 20) {
                                selectedColumn = column;
                                if (y >= top + 35 - 20 && y <= top + 35 + 20) {
                                    onCommand(617);
                                } else if (y >= top + 133 - 20 && y <= top + 133 + 20) {
                                    onCommand(616);
                                }
                            }
                        }
                        break;
                    }
                case 20:
                case 26:
                case 27:
                    if (y >= height - (168 + softkeyBarHeight) + 79 + (arrowHeight >> 1) - 20
                            && y <= height - (168 + softkeyBarHeight) + 79 + (arrowHeight >> 1) + 20) {
                        if (x >= 20 + (arrowWidth >> 1) - 20 && x <= 20 + (arrowWidth >> 1) + 20) {
                            // Only the first arrow of a press sets the swipe direction.
                            // handleRelease resets it to 0.
                            if (swipeDirection == 0) {
                                swipeDirection = 1;
                            }
                            changePage(false);
                            break;
                        }
                        if (x >= width - 20 - (arrowWidth >> 1) - 20 && x <= width - 20 - (arrowWidth >> 1) + 20) {
                            if (swipeDirection == 0) {
                                swipeDirection = -1;
                            }
                            changePage(true);
                        }
                    }
                    break;
                case 30:
                    if (y < buttonRowBottom) {
                        // Buttons are centred at 3/4 of the width, 42 px to either side, each 60
                        // px wide. For width 240 they cover 108..168 and 192..252.
                        int center = (width >> 2) + (width >> 1);
                        if (x >= center - 42 - 30 && x <= center - 42 + 30) {
                            onCommand(812);
                            break;
                        }
                        if (x >= center + 42 - 30 && x <= center + 42 + 30) {
                            onCommand(813);
                        }
                    }
                    break;
                case 31:
                case 32:
                    // grabbing the scroll thumb starts a drag
                    if (x >= width - 50 >> 1 && x <= width + 50 >> 1 && y >= 59 + scrollThumb + 14 - 25
                            && y <= 59 + scrollThumb + 14 + 25) {
                        dragStartY = y;
                        dragStartThumb = scrollThumb;
                        break;
                    }
                    if (state != 32) {
                        if (y >= 22 && y <= 48) {
                            // The header row counts as selectable slot 22. Its arrows sit 74 px
                            // either side of centre.
                            selectedSlot = 22;
                            if (x >= (width >> 1) + 74 - 30 && x <= (width >> 1) + 74 + 30) {
                                onCommand(811);
                            } else if (x >= (width >> 1) - 74 - 30 && x <= (width >> 1) - 74 + 30) {
                                onCommand(810);
                            }
                            updateSelectionInfo();
                            break;
                        }
                        if (buttonsVisible && y >= height - (softkeyBarHeight + menu.itemHeight + 3)
                                && y <= height - (softkeyBarHeight + 3)) {
                            if (twoButtons) {
                                // Two 110 px buttons with a 6 px gap. The left one is slot 27 and
                                // the right one slot 28, after the grid (0-21), the header (22)
                                // and the lower slots (23-26).
                                int left = (width - 6 >> 1) - 110 - 16;
                                if (x >= left && x <= left + 110) {
                                    selectedSlot = 27;
                                    if (!swapPending) {
                                        showDialog(null, Resources.getText(206), 804, -1);
                                    } else {
                                        showDialog(null, Resources.getText(205), 805, -1);
                                    }
                                }
                                if (x >= left + 110 + 6 && x <= left + 220 + 6) {
                                    selectedSlot = 28;
                                    // With a swap pending, the right button applies both
                                    // formations at once, each to the side that sidesSwapped
                                    // selects, instead of asking for confirmation.
                                    if (swapPending) {
                                        GameState.playSound(2102);
                                        placeFormation(activeEntity, GameState.getFormation(0), sidesSwapped ? 1 : 0, true);
                                        placeFormation(activeEntity, GameState.getFormation(1), sidesSwapped ? 0 : 1, true);
                                        swapPending = false;
                                        break;
                                    }
                                    showDialog(null, Resources.getText(207), 803, -1);
                                }
                                break;
                            }
                            int left = width - 110 - 32 >> 1;
                            if (x >= left && x <= left + 110) {
                                selectedSlot = 27;
                                showDialog(null, Resources.getText(205), 805, -1);
                            }
                            break;
                        }
                        // Grid hit test: the 22 grid slots sit in 8 rows of 18 px, with 2 slots in
                        // rows 0 and 7 and 3 in the others. Only rows holding at least one item
                        // are drawn, so the tapped visible row is mapped back to a real row. gridY
                        // is in list coordinates, with scrollOffset added and the 70 px header
                        // removed.
                        int gridY = y + scrollOffset;
                        gridY -= 70;
                        boolean rightHalf;
                        // The right half is mirrored onto the left so both sides share one column
                        // layout. rightHalf XOR sidesSwapped decides which side (0 or 1) the slot
                        // belongs to.
                        if (rightHalf = x > width >> 1) {
                            x = width - x;
                        }
                        boolean hitSlot = false;
                        int columnX = 44;
                        int column = 0;
                        // Columns are tested at x 44..66, 26..48 and 8..30. The ranges overlap,
                        // and the first match wins, so the break below ends the search after one
                        // column even when no slot is hit.
                        while (column < 3) {
                            if (x < columnX || x > columnX + 22) {
                                columnX -= 18;
                                column++;
                                continue;
                            }
                            // Each column is staggered by 9 px: rowIndex = (gridY + 9 * column) /
                            // 18.
                            int columnShift = -(column * 9);
                            int rowId = -1;
                            int rowIndex;
                            if ((rowIndex = (gridY - columnShift) / 18) >= 0) {
                                int slot = 0;
                                int visibleRow = 0;
                                int row = 0;
                                // find the grid row shown at this position, skipping empty rows
                                while (row < 8) {
                                    int rowSlots = row != 0 && row != 7 ? 3 : 2;
                                    int filled = 0;
                                    for (int cell = 0; cell < rowSlots; cell++) {
                                        if (GameState.getSlotItem(slot) == -1) {
                                            slot++;
                                        } else {
                                            filled++;
                                            slot++;
                                        }
                                    }
                                    if (filled == 0) {
                                        row++;
                                        continue;
                                    }
                                    if (visibleRow == rowIndex) {
                                        // rowId is 1-based, the form getSlotIndex takes.
                                        rowId = row + 1;
                                        break;
                                    }
                                    visibleRow++;
                                    row++;
                                }
                                int slotIndex;
                                if (rowId != -1 && (slotIndex = GameState.getSlotIndex(rowId, column)) != -1) {
                                    int itemId = GameState.getSlotItem(slotIndex);
                                    hitSlot = true;
                                    int side;
                                    if (sidesSwapped) {
                                        if (!rightHalf) {
                                            side = 1;
                                        } else {
                                            side = 0;
                                        }
                                    } else if (rightHalf) {
                                        side = 1;
                                    } else {
                                        side = 0;
                                    }
                                    if (GameState.getSide(side).canEquip(itemId)) {
                                        leftSideSelected = side == 0;
                                        // A second tap on the already selected slot confirms it,
                                        // and the first tap only selects it. The same rule applies
                                        // to the lower slots.
                                        if (selectedSlot == GameState.getSlotIndex(rowId, column)) {
                                            confirmSelection(32);
                                            break;
                                        }
                                        selectedSlot = GameState.getSlotIndex(rowId, column);
                                        updateSelectionInfo();
                                    }
                                }
                            }
                            break;
                        }
                        // Back to list coordinates for the four lower slots, which sit in two 32
                        // px columns at x 14 and 46 and two 22 px rows at y 230 and 252. slot
                        // counts column by column, so selectedSlot becomes 23..26.
                        gridY += 70;
                        if (!hitSlot) {
                            int slot = 0;
                            for (int slotX = 14; slotX <= 46; slotX += 32) {
                                if (x >= slotX && x <= slotX + 32) {
                                    for (int slotY = 230; slotY <= 252; slotY += 22) {
                                        if (gridY >= slotY && gridY <= slotY + 22) {
                                            int side;
                                            if (sidesSwapped) {
                                                if (!rightHalf) {
                                                    side = 1;
                                                } else {
                                                    side = 0;
                                                }
                                            } else if (rightHalf) {
                                                side = 1;
                                            } else {
                                                side = 0;
                                            }
                                            if (GameState.getSide(side).canUse(slot)) {
                                                leftSideSelected = side == 0;
                                                if (selectedSlot == slot + 23) {
                                                    confirmSelection(32);
                                                } else {
                                                    selectedSlot = slot + 23;
                                                    updateSelectionInfo();
                                                }
                                            }
                                            return true;
                                        }
                                        slot++;
                                    }
                                    // A tap inside a lower-slot column but outside both rows is
                                    // still consumed.
                                    return true;
                                }
                                slot += 2;
                            }
                        }
                    }
                    break;
                case 42:
                case 54:
                    {
                        handleKeyPress(16);
                        break;
                    }
                case 50:
                    {
                        // The bar spans x 10..180. Taps within the arrow width of either end step
                        // it (1024 left, 1025 right), and taps elsewhere send 1026.
                        valueBar.setMode(3);
                        int barHeight = valueBar.sprite.frameHeight;
                        int barTop = height - (softkeyBarHeight + 2 + barHeight);
                        if (y >= barTop && y <= barTop + barHeight && x >= 10 && x <= 180) {
                            if (x <= 25 + arrowWidth) {
                                onCommand(1024);
                                break;
                            }
                            if (x >= 175 - arrowWidth) {
                                onCommand(1025);
                                break;
                            }
                            onCommand(1026);
                        }
                        break;
                    }
                case 53:
                    {
                        // Four rows, each 42 px tall on a 43 px pitch, starting at y 22. Each row
                        // has two cursor positions, row * 2 and row * 2 + 1, and cursor 8 is the
                        // filter row below.
                        int rowTop = 22;
                        int row = 0;
                        while (row < 4) {
                            if (y < rowTop || y > rowTop + 41) {
                                row++;
                                rowTop += 43;
                                continue;
                            }
                            // Mode 0 switches the slot on (mode 1). Afterwards the left half
                            // cycles the mode 1, 2, 0 and the right half cycles the slot's
                            // content.
                            if (slotModes[row] == 0) {
                                cursorIndex = row << 1;
                                slotModes[row] = 1;
                                activateSlot(row);
                            } else if (x < width >> 1) {
                                cursorIndex = row << 1;
                                slotModes[row]++;
                                if (slotModes[row] >= 3) {
                                    slotModes[row] = 0;
                                }
                            } else {
                                cursorIndex = (row << 1) + 1;
                                cycleSlot(row, true);
                            }
                            break;
                        }
                        if (y >= height - softkeyBarHeight - 26 - 15 && y <= height - softkeyBarHeight - 26 + 15) {
                            cursorIndex = 8;
                            if (x < width >> 1) {
                                // filterMode wraps within 0..2 in both directions.
                                if (filterMode == 0) {
                                    filterMode = 2;
                                    break;
                                }
                                filterMode--;
                                break;
                            }
                            if (filterMode == 2) {
                                filterMode = 0;
                                break;
                            }
                            filterMode++;
                        }
                        break;
                    }
                case 55:
                    if (!gridPanel.handleTouch(x, y)) {
                        if (x >= 2 && x <= 32 && y >= height - 100 >> 1 && y <= height + 100 >> 1) {
                            // pageIndex wraps within 0..6. The left strip steps forward and the
                            // right strip steps back, and only when the grid panel did not take
                            // the touch.
                            pageIndex = (pageIndex + 1) % 7;
                            refreshPage();
                        }
                        if (x >= width - 2 - 30 && x <= width - 2 && y >= height - 100 >> 1 && y <= height + 100 >> 1) {
                            pageIndex--;
                            if (pageIndex < 0) {
                                pageIndex = 6;
                            }
                            refreshPage();
                        }
                    }
                    break;
                case 56:
                    {
                        gridPanel.handleTouch(x, y);
                        break;
                    }
                default:
                    break;
            }
            return true;
        }
        return true;
    }

    public final boolean handleRelease(int y) {
        if (state != 0 && state != 1 && state != 2) {
            flags &= ~0x10000;
            // Any non-zero drag offset counts as a drag. On the board it ends the drag and sets
            // 0x20000.
            boolean dragged = dragX != 0 || dragY != 0;
            dragX = 0;
            dragY = 0;
            dragDistance = 0;
            if (state == 17 && dragged) {
                board.endDrag();
                flags |= 0x20000;
            }
            heldKey = -1;
            holdTime = 0;
            menu.releaseTouch();
            switch (state) {
                case 19:
                case 20:
                case 26:
                case 27:
                    swipeDirection = 0;
                    break;
                case 31:
                case 32:
                    if (dragStartThumb != -1) {
                        // Final thumb position, clamped to 0..139. The list offset scales with the
                        // hidden part of a 420 px list. For height 320 and listTop 60, 160 px are
                        // hidden, so thumb 70 gives 70 * 160 / 139 = 80.
                        scrollThumb = y - dragStartY + dragStartThumb;
                        if (scrollThumb < 0) {
                            scrollThumb = 0;
                        }
                        if (scrollThumb > 139) {
                            scrollThumb = 139;
                        }
                        scrollOffset = scrollThumb * (420 - (height - listTop)) / 139;
                        // Ends the drag, so later handleDrag calls leave the scroll alone.
                        dragStartThumb = -1;
                        dragStartY = -1;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return true;
    }

    public final void handleDrag(int y) {
        switch (state) {
            case 31:
            case 32:
                // Same mapping as on release, but the drag stays active.
                if (dragStartThumb != -1) {
                    scrollThumb = y - dragStartY + dragStartThumb;
                    if (scrollThumb < 0) {
                        scrollThumb = 0;
                    }
                    if (scrollThumb > 139) {
                        scrollThumb = 139;
                    }
                    scrollOffset = scrollThumb * (420 - (height - listTop)) / 139;
                }
                break;
            default:
                break;
        }
    }
}
