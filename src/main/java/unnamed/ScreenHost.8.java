package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable. What gets drawn is chosen by state in renderScreen.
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

    private int screenWidth;

    private int screenHeight;

    private int bottomBarHeight;

    private int panelHeight2;

    private int bottomOffset;

    // the current screen/UI state
    private int state;

    private int pageIndex;

    private int lastKey;

    private int cursor2;

    private int frameStep;

    private boolean active;

    private boolean dirty;

    private boolean paused;

    private int offsetX;

    private int gap;

    private int boardIndex;

    private BoardRenderer board;

    private ImageData hero;

    private ImageData boss;

    private ImageData commandCurrent;

    private ImageData[] enemies;

    private ImageData[] argBuffers;

    private int cursorX;

    private int cursorY;

    private ImageData commandOk;

    private boolean animating;

    private Panel hudPanel;

    private int colCount;

    private Sprite primaryButton;

    private Sprite borderStyle;

    private Sprite iconSprite;

    private Sprite helpMenu;

    private Sprite digitSprite;

    private MenuPanel commands;

    private MenuModel backgroundImage;

    private MenuModel iconFont;

    private Sprite dialog;

    private Sprite confirm;

    private Sprite cancelButton2;

    private int[] displayedValues;

    private int bonusValue;

    // full-screen backdrop image
    private MenuModel atlas;

    private int focusIndex;

    private int screenState;

    private boolean flagG;

    private boolean canSwitch;

    private boolean hasAlt;

    private boolean altFlag;

    private boolean flipSides;

    private int cursorY2;

    private int activeIndex;

    private int slotIndex;

    // currently selected menu item
    private int menuItem;

    // currently selected option entry
    private int chosenIndex;

    private Panel cache;

    private Panel helpButton;

    private boolean animating2;

    private boolean blinkPhase;

    private Sprite helpFont;

    private Panel helpPanel;

    private int panelHeight;

    private int moveIndex;

    private int[] costs;

    private int[] dirY;

    private int[][] cellStates;

    private int lockCount;

    private int activeSlot;

    private int activeSlot2;

    private int actionKind;

    private int scrollDir;

    private int bombs;

    private boolean changed;

    private int listSize;

    public static AudioPlayer activeDialog;

    private Overlay overlay;

    private boolean confirmingExit;

    private ClipRegion settings;

    private int scrollPos;

    private int cameraY;

    private int cameraScale;

    private static final int[] PALETTE_MAIN;

    private static final int[] MENU_KEYS;

    /**
     * Draws one frame for the current state. After the per-state content, the canPlay icon, the
     * help panel and the overlay are drawn on top in that order, whatever the state.
     */
    public final void renderScreen(Graphics g) {
        switch (state) {
            case 1:
            case 2:

                // States 1 and 2 draw nothing until backgroundImage is set. Once it is set, the
                // image is centred on a white screen.
                if (backgroundImage != null) {
                    g.fillRect(0, 0, screenWidth, screenHeight, 0xffffff);
                    g.drawImage(backgroundImage, (screenWidth - backgroundImage.width()) >> 1,
                            (screenHeight - backgroundImage.height()) >> 1);
                }
                break;

            case 4:

                g.drawImage(atlas, 0, 0);
                // The progress bar shows scrollPos. It must be set before drawProgress reads it.
                resources.setProgressValue(scrollPos);
                resources.drawProgress(g);
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 40:
            case 41:
            case 43:
            case 60:
            case 61:
            case 62:
            case 63:
                board.draw(g);
                drawFrame(g);
                drawPiles(g);
                break;

            case 17:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 44: {

                board.draw(g);
                drawFrame(g);
                // && binds tighter than ||, so this reads (!animating && state == 17) || state ==
                // 44. State 44 therefore shows the title box even while animating.
                if (!animating && state == 17 || state == 44) {
                    int textId = -1;
                    if (activeSlot2 >= 0) {
                        int type;
                        if ((type = BoardTables.cardTypeOf(activeSlot2)) >= 0) {
                            textId = type + 88;
                        } else {
                            // type is negative here, so the id is type + 137. The same + 137
                            // offset is used for the option labels in states 20, 26 and 27, so a
                            // type of -10 reads text 127.
                            textId = type + 121 - -16;
                        }
                    }
                    // Box 200 wide, centred horizontally at y = bonusValue. The 196 x 18 dark fill
                    // sits inside its 2 px border.
                    drawBorderedBox(g, borderStyle, 1, 0, 2, 15482, (screenWidth - 200) >> 1, bonusValue, 200, 22,
                            true, false);
                    g.fillRect(((screenWidth - 200) >> 1) + 2, bonusValue + 2, 196, 18, 0x2d2d2d);
                    if (textId != -1) {
                        resources.getTile(2).drawCentered(g, GameCanvas.getText(textId), screenWidth >> 1,
                                bonusValue + 9 + 2);
                    }
                }
                // The side and bottom arrows appear only while nothing else takes input: no exit
                // confirmation, no animation, no open command menu.
                if (!confirmingExit && !animating && !commands.isOpen()) {
                    borderStyle.setFrame(30);
                    borderStyle.draw(g, 2, screenHeight >> 1);
                    // The right-hand copy uses flag 0x80000000. Every right-side twin of a
                    // left-side sprite in this method does the same, and 0x40000000 is used for
                    // the lower copy.
                    borderStyle.draw(g, screenWidth - 2, screenHeight >> 1, 0x80000000);
                    borderStyle.setFrame(29);
                    borderStyle.draw(g, screenWidth >> 1, (screenHeight - bottomBarHeight) - 32);
                    borderStyle.draw(g, screenWidth >> 1, 46 + borderStyle.frameHeight(), 0x40000000);
                }
                drawPiles(g);
                break;
            }

            case 19: {

                board.draw(g);
                FrameSkin skin = resources.getTile(2);
                boolean twoSlots = BoardTables.hasSecondSlot();
                // The 148-high panel sits directly on the bottom bar.
                int yHead = screenHeight - (148 + bottomBarHeight);

                int atk0 = BoardTables.slotCount(activeSlot2, 0);
                // Total for slot 0 is its per-unit value times its count.
                int atkA0 = BoardTables.slotValue(activeSlot2, 0) * atk0;

                int atk1 = 0;
                int atkA1 = 0;
                if (twoSlots) {
                    atk1 = BoardTables.slotCount(activeSlot2, 1);
                    atkA1 = BoardTables.slotValue(activeSlot2, 1) * atk1;
                }

                int def = BoardTables.reserve();

                // screenWidth - -4 is screenWidth + 4. Starting at x -2, the box overhangs 2 px on
                // each side so its side borders fall off-screen.
                drawFramedBox(g, borderStyle, -2, yHead, screenWidth - -4, 148, false);

                int n1;
                // n1 is the number of columns, 2 only when a second slot exists. With one column
                // the highlight covers the full 114 px; with two it covers the 57 px column picked
                // by actionKind.
                if ((n1 = twoSlots ? 2 : 1) == 1) {
                    g.fillRect(0, yHead + 2 + 18, 114, 128, 0x2662a0);

                } else {
                    g.fillRect(actionKind == 0 ? 0 : 57, yHead + 2 + 18, 57, 128, 0x2662a0);
                }

                g.fillRect(0, yHead + 2, screenWidth, 18, 0x2d2d2d);

                GameCanvas.getTextWith(88 + BoardTables.cardTypeOf(activeSlot2), boss);
                skin.drawCentered(g, boss, screenWidth >> 1, (yHead + 2) + 9);

                GameCanvas.getTextWith(119, boss);
                skin.drawCentered(g, boss, 148, yHead + 41);

                hero.setLength(0);
                appendValue(BoardTables.strengthOf(activeSlot2), hero);
                skin.drawCentered(g, hero, 148, yHead + 53);

                GameCanvas.getTextWith(120, boss);
                skin.drawCentered(g, boss, 143, yHead + 77);

                hero.setLength(0);
                appendValue(BoardTables.defenseOf(activeSlot2), hero);
                skin.drawCentered(g, hero, 148, yHead + 89);

                GameCanvas.getTextWith(118, boss);
                skin.drawCentered(g, boss, 148, yHead + 117);

                hero.setLength(0);
                appendValue(def, hero);
                skin.drawCentered(g, hero, 148, yHead + 129);

                for (int i6 = 0; i6 < n1; i6++) {

                    // One column is centred at 57. Two columns sit at 28 and 85, 57 px apart.
                    int xCol = n1 == 1 ? 57 : (i6 * 57) + 28;

                    // The upper arrow lights (frame 10) only on the selected column when scrollDir
                    // is 1. The lower one lights when scrollDir is -1.
                    borderStyle.setFrame((actionKind == i6 && scrollDir == 1) ? 10 : 9);
                    borderStyle.draw(g, xCol, yHead + 35);

                    hero.setLength(0);
                    appendValue(BoardTables.slotValue(activeSlot2, i6), hero);
                    skin.drawCentered(g, hero, xCol, yHead + 55);

                    g.fillRect(xCol - 9, yHead + 69, 32, 19, 0x2d2d2d);

                    board.drawSlotIcon(g, i6, xCol - 15, yHead + 90);

                    hero.setLength(0);
                    hero.append(BoardTables.slotLabel(i6));
                    skin.drawCentered(g, hero, xCol + 13, (yHead + 69) + 9);

                    GameCanvas.getTextWith(116, boss);
                    enemies[0].setLength(0);
                    // enemies[0] is reused as the single format argument, and boss is replaced by
                    // the formatted result.
                    enemies[0].append(i6 == 0 ? atk0 : atk1);
                    boss = boss.format(enemies);
                    skin.drawCentered(g, boss, xCol, yHead + 99);

                    GameCanvas.getTextWith(117, boss);
                    enemies[0].setLength(0);
                    appendValue(i6 == 0 ? atkA0 : atkA1, enemies[0]);
                    boss = boss.format(enemies);
                    skin.drawCentered(g, boss, xCol, yHead + 112);

                    borderStyle.setFrame((actionKind == i6 && scrollDir == -1) ? 10 : 9);
                    borderStyle.draw(g, xCol, yHead + 133, 0x40000000);
                }

                drawFrame(g);
                drawPiles(g);
                break;
            }

            case 20:
            case 26:
            case 27: {

                board.draw(g);
                // State 20 always shows the option panel. States 26 and 27 show it only while
                // listSize is non-zero.
                if (state != 26 && state != 27 || listSize != 0) {
                    FrameSkin skin2 = resources.getTile(2);
                    int yHead2 = screenHeight - (168 + bottomBarHeight);

                    drawFramedBox(g, borderStyle, -2, yHead2, screenWidth - -4, 168, false);
                    g.fillRect(0, yHead2 + 2, screenWidth, 18, 0x2d2d2d);

                    board.drawOptionIcon(g, bombs, screenWidth >> 1, yHead2 + 79);

                    if (changed) {
                        // The side arrows appear only when changed is set. The one matching
                        // scrollDir uses the lit frame 20.
                        borderStyle.setFrame((scrollDir == 1) ? 20 : 19);
                        borderStyle.draw(g, 20, yHead2 + 79);
                        borderStyle.setFrame((scrollDir == -1) ? 20 : 19);
                        borderStyle.draw(g, screenWidth - 20, yHead2 + 79, 0x80000000);
                    }

                    // bombs - -16 + 121 is bombs + 137, the same offset used for negative card
                    // types in the title box. For example, option -9 reads text 128.
                    GameCanvas.getTextWith(bombs - -16 + 121, boss);
                    if (state == 20) {
                        // The title becomes the option label, a space, then its price.
                        commandCurrent = boss.concat(" ");
                        switch (bombs) {
                            case -10:
                                // Frame 21 is drawn over the option icon when BoardTables rejects
                                // that option for the active slot.
                                if (!BoardTables.canPickFirstOption(activeSlot2)) {
                                    borderStyle.setFrame(21);
                                    borderStyle.draw(g, screenWidth >> 1, yHead2 + 79);
                                }

                                commandCurrent = commandCurrent
                                        .concat(formatNumber(BoardTables.slotValue(activeSlot2, 2)));
                                break;
                            case -9:
                                if (!BoardTables.canPickSecondOption(activeSlot2)) {
                                    borderStyle.setFrame(21);
                                    borderStyle.draw(g, screenWidth >> 1, yHead2 + 79);
                                }

                                commandCurrent = commandCurrent.concat(formatNumber(7000000));
                                break;
                            case -8:
                                if (!BoardTables.canPickThirdOption(activeSlot2)) {
                                    borderStyle.setFrame(21);
                                    borderStyle.draw(g, screenWidth >> 1, yHead2 + 79);
                                }

                                commandCurrent = commandCurrent.concat(formatNumber(2000000));
                                break;
                            default:
                                break;
                        }
                        skin2.drawCentered(g, commandCurrent, screenWidth >> 1, (yHead2 + 2) + 9);
                    } else {
                        skin2.drawCentered(g, boss, screenWidth >> 1, (yHead2 + 2) + 9);
                    }

                    helpButton.draw(g);
                }

                drawFrame(g);
                drawPiles(g);
                break;
            }

            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33: {

                // yOfUnits is filled only by drawPlayerInfo. Where that call is skipped,
                // yOfUnits[1] stays 0, so lowerHalf is false and the box goes below y 0.
                int[] yOfUnits = new int[2];

                FrameSkin skin3 = resources.getTile(1);
                FrameSkin skin2 = resources.getTile(2);

                drawBackground(g);

                // The atlas scrolls up by cursorY2.
                g.setOrigin(0, -cursorY2);
                g.drawImage(atlas, 0, 0);
                g.setOrigin(3, 0);

                iconSprite.setFrame(49);
                int inset1 = iconSprite.frameHeight();
                iconSprite.setFrame(50);

                g.setClip(0, inset1 + 59, screenWidth, 167 - (inset1 << 1));
                g.setClip(0, 0, screenWidth, screenHeight);

                iconSprite.setFrame(48);

                if (state == 31 || state == 32) {
                    g.setOrigin(0, -cursorY2);

                    if (screenState != 22) {
                        if (screenState >= 23 && screenState < 27) {
                            drawSeatMarker(g, 45, isMirrored());
                        } else if (screenState != 27 && screenState != 28) {
                            drawPlayerInfo(g, 20, yOfUnits, isMirrored());

                            if (state == 31) {

                                // unit in the lower half: the label box goes above it
                                boolean lowerHalf = yOfUnits[1] > (screenHeight >> 1);
                                int boxX = isMirrored() ? 4 : (screenWidth - 4) - 110;
                                // In the lower half, ((y - 116) + 118) - 22 is y - 20, so the
                                // 22-high box ends 2 px below the unit. Otherwise the box starts
                                // at y + 23.
                                int boxY = lowerHalf ? ((yOfUnits[1] - 116) + 118) - 22 : yOfUnits[1] + 23;

                                drawFramedBox(g, borderStyle, boxX, boxY, 110, 22, true);
                                g.fillRect(boxX + 2, boxY + 2, 106, 18, 0x2d2d2d);
                                skin2.drawCentered(g, GameCanvas.getText(88 + screenState),
                                        isMirrored() ? 59 : (screenWidth - 59),
                                        lowerHalf ? (yOfUnits[1] - 9) : yOfUnits[1] + 33);
                            }
                        }
                    }

                    g.setOrigin(0, 0);
                }

                if (canSwitch) {
                    FrameSkin skin5 = resources.getTile(1);

                    int yTabs = screenHeight - (bottomBarHeight + commands.rowHeight + 3);

                    // With two tabs the first starts left of centre and the next is 90 px further
                    // right. A single tab is centred in the 142 px it spans.
                    int xx = hasAlt ? ((screenWidth - 6) >> 1) - 110 - 16
                            : (screenWidth - 110 - 32) >> 1;

                    for (int i = 0; i < (hasAlt ? 2 : 1); i++) {
                        // A single tab is lit when screenState is 27 or 28. With two tabs, tab i
                        // is lit when screenState is 27 + i.
                        boolean bb = !hasAlt && (screenState == 27 || screenState == 28)
                                || hasAlt && i == screenState - 27;

                        drawHorizontalStrip(g, borderStyle, bb ? 5 : 3, bb ? 6 : 4, bb ? 8 : 7, xx + 16 + 26, yTabs,
                                85);

                        int n;
                        if (!hasAlt) {
                            n = 201;
                        } else if (altFlag) {
                            if (i == 0) {
                                n = 201;
                            } else {
                                n = 203;
                            }
                        } else if (i == 0) {
                            n = 202;
                        } else {
                            n = 204;
                        }

                        skin5.drawCentered(g, GameCanvas.getText(n), xx + 16 + 55 + 11 + 18,
                                yTabs + (commands.rowHeight >> 1));

                        xx += 90;
                    }
                }

                primaryButton.setFrame(24);
                int stripW = primaryButton.frameWidth();

                for (int stripX = 0; stripX < screenWidth; stripX += stripW) {
                    primaryButton.draw(g, stripX, 0);
                }

                // This centres a 96-wide slot in each screen half. On a 240-wide screen that is
                // (120 - 96) / 2 = 12, then 132.
                int begin = ((screenWidth >> 1) - 96) >> 1;
                for (int i = 0; i < 2; i++) {

                    KeyState bank;
                    // State 30 compares the current player with the one at focusIndex. Otherwise
                    // the two seats are shown, swapped when flipSides is set.
                    if (state == 30) {
                        bank = i == 0 ? BoardTables.currentPlayer() : BoardTables.playerByIndex(focusIndex);
                    } else if (flipSides) {
                        bank = BoardTables.playerInSeat(i == 0 ? 1 : 0);
                    } else {
                        bank = BoardTables.playerInSeat(i);
                    }

                    appendValue(displayedValues[bank.index()], hero);

                    drawCardSlot(g, begin, 0, 96, bank.colorIndex(), bank.index(), hero, 1, true);

                    if (state == 30 && i == 1) {
                        iconSprite.setFrame(6);
                        iconSprite.draw(g, begin + 48 - 42 + 7, bonusValue >> 1, 0x80000000);
                        iconSprite.draw(g, begin + 48 + 42 + 7, bonusValue >> 1);
                    }

                    begin += screenWidth >> 1;
                }

                drawFramedBox(g, borderStyle, (screenWidth - 196) >> 1, 22, 196, 26, true);

                if ((state == 31 || state == 32) && screenState == 22) {

                    Sprite s8 = iconSprite;
                    int left = (screenWidth - 196) >> 1;

                    s8.setFrame(47);
                    int c1 = s8.frameWidth();

                    s8.draw(g, left, 48);
                    s8.draw(g, left + 196, 48, 0x80000000);

                    s8.setFrame(46);
                    int c2 = s8.frameWidth();

                    // The middle tiles are clipped between the two end caps, so the last tile
                    // cannot overrun the right cap.
                    g.pushClip();
                    g.setClip(left + c1, 0, 196 - (c1 << 1), screenHeight);

                    for (int i3 = left + c1; i3 < (left + 196) - c1; i3 += c2) {
                        s8.draw(g, i3, 48);
                    }
                    g.popClip();
                }

                if (state != 30) {

                    if ((state == 31 || state == 32) && screenState == 22) {
                        int left = (screenWidth - 196) >> 1;

                        // outline around the header box, kept inside the current clip
                        g.scratchRect.set(left + g.originX, 22 + g.originY, 197, 28);
                        g.scratchRect.intersect(g.clip);
                        g.scratchRect.height--;

                        g.surface.setColor(0xfff200);
                        g.surface.drawRect(g.scratchRect.x, g.scratchRect.y, g.scratchRect.width - 1,
                                g.scratchRect.height - 1);
                        g.scratchRect.intersect(g.clip);
                    }

                    int max;
                    // The arrow points toward the side the balance favours; flipSides swaps the
                    // seats, so it also swaps the arrow. With a balance of 0 no arrow is drawn and
                    // 0 is shown.
                    if ((max = BoardTables.balance()) != 0) {

                        if (max < 0 && !flipSides || max > 0 && flipSides) {
                            iconSprite.setFrame(6);
                            iconSprite.draw(g, (screenWidth >> 1) - 44, 35, 0x80000000);
                        } else {
                            iconSprite.setFrame(6);
                            iconSprite.draw(g, (screenWidth >> 1) + 44, 35);
                        }
                    }

                    // Only the magnitude is printed; the arrow already shows the sign.
                    if (max < 0) {
                        max = -max;
                    }

                    hero.setLength(0);
                    appendValue(max, hero);
                    skin3.drawCentered(g, hero, screenWidth >> 1, 35);
                }

                g.setOrigin(0, -cursorY2);

                if (state == 32 && (screenState < 23 || screenState >= 27)) {

                    boolean lowerHalf = yOfUnits[1] > (screenHeight >> 1);
                    int boxX = isMirrored() ? 4 : (screenWidth - 4) - 110;
                    // The 118-high box starts at y - 116 so it ends 2 px below the unit, matching
                    // the 22-high label box in state 31.
                    int drawY = lowerHalf ? yOfUnits[1] - 116 : yOfUnits[1] + 23;

                    int cardIndex = BoardTables.cardAt(screenState);
                    drawFramedBox(g, borderStyle, boxX, drawY, 110, 118, true);
                    // The dark title strip sits at the bottom of the box when it is above the unit
                    // and at the top when it is below. That is why the body is pushed down 17 px
                    // in the second case.
                    g.fillRect(boxX + 2, drawY + (lowerHalf ? 98 : 2), 106, 18, 0x2d2d2d);

                    skin2.drawCentered(g, GameCanvas.getText(88 + screenState),
                            isMirrored() ? 59 : (screenWidth - 59),
                            lowerHalf ? yOfUnits[1] - 9 : yOfUnits[1] + 33);

                    if (!lowerHalf) {
                        drawY += 17;
                    }

                    iconSprite.setFrame(8);
                    iconSprite.draw(g, boxX + 48, drawY + 11);

                    hero.setLength(0);
                    hero.append(":");
                    hero.append(BoardTables.statOf(cardIndex, 0));
                    skin2.drawLeft(g, hero, boxX + 67, drawY + 11);

                    iconSprite.setFrame(7);
                    iconSprite.draw(g, boxX + 48, drawY + 27);

                    hero.setLength(0);
                    hero.append(":");
                    hero.append(BoardTables.statOf(cardIndex, 1));
                    skin2.drawLeft(g, hero, boxX + 67, drawY + 27);

                    // At most three icons can be added: protection, then either held-by-the -9
                    // holder or marked (never both), then blocked. So arr never needs more than 3
                    // entries.
                    int m = 0;
                    int[] arr = new int[3];

                    if (BoardTables.isProtected(cardIndex)) {
                        arr[0] = 13;
                        m++;
                    }

                    int owner;
                    // findHolder result is used only when it is a valid index (>= 0), and only if
                    // that holder holds this very card.
                    if ((owner = BoardTables.findHolder(-9)) >= 0 && BoardTables.cardHeldBy(owner) == cardIndex) {
                        arr[m] = 9;
                        m++;
                    } else if (BoardTables.isMarked(cardIndex)) {
                        arr[m] = 10;
                        m++;
                    }

                    if (BoardTables.isBlocked(cardIndex)) {
                        arr[m] = 12;
                        m++;
                    }

                    for (int i = 0; i < m; i++) {

                        iconSprite.setFrame(arr[i]);
                        // The row of m icons, 21 px apart, is centred on the box's middle (x +
                        // 55). With m = 3 the icons sit at boxX + 34, 55 and 76; with m = 1 the
                        // single icon sits at boxX + 55.
                        iconSprite.draw(g,
                                boxX + ((110 - 21 * (m - 1)) >> 1) + i * 21,
                                drawY + 37);
                    }

                    GameCanvas.getTextWith(196, boss);
                    skin2.drawCentered(g, boss, boxX + 55, drawY + 73);
                    appendValue(BoardTables.strengthOf(cardIndex), hero);
                    skin2.drawCentered(g, hero, boxX + 55, drawY + 86);
                }

                g.setOrigin(0, 0);
                drawPiles(g);

                if (animating) {
                    drawMessage(g);
                }
                break;
            }

            case 34:

                board.draw(g);
                drawCenteredImage(g);
                drawFrame(g);
                drawPiles(g);
                break;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39: {

                int k2;
                int numTabs;
                // numTabs is the card's group and cutIdx is the card's position within it.
                // PALETTE_MAIN[numTabs - 1] requires a group of 1 or more.
                int cutIdx = BoardTables.indexInGroup(numTabs = BoardTables.groupOf(k2 = BoardTables.cardAt(slotIndex)),
                        slotIndex);
                FrameSkin skin2 = resources.getTile(2);

                drawBackground(g);

                if (state != 39) {

                    int ownerIdx;
                    int color;
                    // Unowned cards are drawn white. Owned ones take the colour from MENU_KEYS for
                    // the owner's colour index.
                    if ((ownerIdx = BoardTables.ownerOf(k2)) < 0) {
                        color = 0xffffff;
                    } else {
                        color = MENU_KEYS[BoardTables.playerByIndex(ownerIdx).colorIndex()];
                    }
                    g.fillRect(41, 108, 64, 21, color);

                    g.fillRect(48, 90, 50, 18, PALETTE_MAIN[numTabs - 1]);

                    helpMenu.setFrame(0);
                    helpMenu.draw(g, 36, 82);

                    int i3 = 113;
                    int k22 = 0;

                    // The other members of the group are laid out 47 px apart, skipping this card
                    // and empty (-1) entries. k22 counts only the drawn ones, so helpMenu frames
                    // stay consecutive.
                    for (int i = 0; i < BoardTables.groupSize(numTabs); i++) {
                        if (i != cutIdx && BoardTables.groupMember(numTabs, i) != -1) {
                            int m;
                            int memberColor;
                            if ((m = BoardTables.ownerOf(BoardTables.cardAt(BoardTables.groupMember(numTabs, i)))) < 0) {
                                memberColor = 0xffffff;
                            } else {
                                memberColor = MENU_KEYS[BoardTables.playerByIndex(m).colorIndex()];
                            }
                            g.fillRect(i3 + 5, 112, 34, 14, memberColor);

                            g.fillRect(i3 + 9, 103, 26, 8, PALETTE_MAIN[numTabs - 1]);

                            helpMenu.setFrame(k22 + 1);
                            helpMenu.draw(g, i3, 94);

                            i3 += 47;
                            k22++;
                        }
                    }

                    drawFramedBox(g, borderStyle, (screenWidth - 198) >> 1, 44, 198, 40, true);
                    g.fillRect(((screenWidth - 198) >> 1) + 2, 44 + 2, 194, 18, 0x2d2d2d);

                    GameCanvas.getTextWith(228, boss);
                    argBuffers[0] = GameCanvas.getText(88 + slotIndex);
                    argBuffers[1] = formatNumber(BoardTables.priceOf(k2));
                    boss = boss.format(argBuffers);
                    skin2.drawCentered(g, boss, screenWidth >> 1, 55);

                    GameCanvas.getTextWith(229, boss);
                    argBuffers[0] = formatNumber(BoardTables.money());
                    boss = boss.format(argBuffers);
                    skin2.drawCentered(g, boss, screenWidth >> 1, 73);

                    int i4 = 0;
                    primaryButton.setFrame(24);
                    int c2 = primaryButton.frameWidth();

                    // Up to two rows, 22 px apart, with two player slots each. Filling stops as
                    // soon as every player has been placed.
                    for (int i5 = 0; i5 < 2; i5++) {
                        for (int x2 = 0; x2 < screenWidth; x2 += c2) {
                            primaryButton.setFrame(24);
                            primaryButton.draw(g, x2, 0 + i5 * 22);
                        }

                        int i = 0;
                        for (; i < 2 && i4 < BoardTables.playerCount(); i4++, i++) {
                            appendValue(displayedValues[i4], hero);

                            // screenWidth / 4 - 48 centres each 96-wide slot in its half. Flag 2
                            // is added for every player except activeIndex.
                            drawCardSlotSimple(g, (screenWidth >> 2) - 48 + i * (screenWidth >> 1),
                                    0 + i5 * 22, 96, BoardTables.playerByIndex(i4).colorIndex(), i4, hero,
                                    1 | (i4 != activeIndex ? 2 : 0));
                        }

                        if (i4 >= BoardTables.playerCount()) {
                            break;
                        }
                    }
                } else {
                    drawCenteredImage(g);
                }

                commands.draw(g);

                drawPiles(g);

                if (animating) {
                    drawMessage(g);
                }
                break;
            }

            case 42:

                board.draw(g);
                if (!animating) {
                    drawDialog(g, BoardTables.dialogId());
                }
                drawFrame(g);
                drawPiles(g);
                break;

            case 45: {

                board.draw(g);

                int left = (screenWidth - 150) >> 1;

                FrameSkin s1 = resources.getTile(1);
                FrameSkin s2 = resources.getTile(2);

                drawBorderedBox(g, borderStyle, 1, 0, 2, 15482, left, 56, 150, 208, true, false);
                drawTiledArea(g, left + 3, 59, 144, 202);

                commandCurrent = GameCanvas.getText(151);
                s2.drawCentered(g, commandCurrent, screenWidth >> 1, 66);

                cancelButton2.setFrame(0);
                int frameW = cancelButton2.frameWidth();
                int frameH = cancelButton2.frameHeight();

                for (int i3 = 0; i3 < BoardTables.playerCount(); i3++) {

                    // The last-ranked player gets frame 3 and fixed texts instead of a value and a
                    // rank text.
                    boolean b1 = i3 == BoardTables.playerCount() - 1;

                    int idx = BoardTables.rankedPlayer(i3);

                    // Ranks fill two columns, left at +37 and right at +112, in rows 78 px apart.
                    // Ranks 0 and 1 share the top row.
                    int xx = left + ((i3 & 1) == 0 ? 37 : 112);
                    int yy = 134 + (i3 >> 1) * 78;

                    cancelButton2.setFrame(b1 ? 3 : i3);
                    cancelButton2.draw(g, xx - (frameW >> 1), yy);

                    if (!b1) {
                        commandCurrent = formatNumber(displayedValues[idx]);
                    } else {
                        commandCurrent = GameCanvas.getText(289);
                    }
                    drawCardSlotSimple(g, xx - 48, yy + ((frameH - bottomOffset) >> 1), 96,
                            BoardTables.playerByIndex(idx).colorIndex(), i3, commandCurrent, 1);

                    if (!b1) {
                        commandCurrent = GameCanvas.getText(i3 + 285);
                    } else {
                        commandCurrent = GameCanvas.getText(288);
                    }
                    s1.drawTopLeft(g, commandCurrent, xx - 48, (yy - 7) - 9);

                    board.drawPlayerBadge(g, idx, xx + 10, yy);

                }

                if (animating) {
                    drawMessage(g);
                }
                drawPiles(g);

                break;
            }

            case 48:

                g.drawImage(atlas, 0, 0);
                commands.draw(g);
                if (animating) {

                    drawMessage(g);
                }
                drawPiles(g);

                break;

            case 49:

                g.drawImage(atlas, 0, 0);

                if (animating) {
                    drawMessage(g);
                }
                drawPiles(g);
                break;

            case 50: {
                g.drawImage(atlas, 0, 0);

                if (overlay != null) {
                    overlay.draw(g);
                }

                g.drawImage(iconFont, (screenWidth - iconFont.width()) >> 1, 1);

                dialog.setSequence(3);
                int barY = screenHeight - (bottomBarHeight + 2 + dialog.bounds.height);
                drawHorizontalStrip(g, dialog, 30, 31, 32, 1, barY, 240 - 70);

                borderStyle.setSequence(19);
                borderStyle.draw(g, 21, (barY + 10) - (panelHeight2 >> 1));
                borderStyle.draw(g, 190 - 10, (barY + 10) - (panelHeight2 >> 1), 0x80000000);

                // Any menuItem outside 0 to 6 shows text 0.
                resources.getTile(1).drawCentered(g, GameCanvas.getText(
                        menuItem == 0 ? 232
                                : menuItem == 1 ? 231
                                        : menuItem == 2 ? 234
                                                : menuItem == 3 ? 59
                                                        : menuItem == 4 ? 60
                                                                : menuItem == 5 ? 61
                                                                        : menuItem == 6 ? 233
                                                                                : 0),
                        101, barY + 12);

                drawPiles(g);

                if (animating) {
                    drawMessage(g);
                }
                break;
            }

            case 51:
            case 52:

                g.drawImage(atlas, 0, 0);

                resources.getTile(2).drawCentered(g, GameCanvas.getText(236), screenWidth >> 1, 10);

                if (state == 51) {

                    g.pushClip();
                    g.setClip(0, 22, screenWidth, panelHeight);

                    // The preview's x offset moves one pixel per paint, and direction flips only
                    // after passing the bound. So cameraY actually runs from -41 to 41.
                    if (boardIndex == 4) {
                        // preview swings back and forth between -40 and 40
                        board.drawPreview(g, false, 83 + cameraY, 22 + (panelHeight >> 1));
                        if (cameraScale == 1) {
                            cameraY++;
                        } else {
                            cameraY--;
                        }
                        try {
                            // This pauses the painting thread 50 ms on every paint of this
                            // preview, which sets the pace of the swing.
                            Thread.currentThread().sleep(50);
                        } catch (Exception e) {
                        }
                        if (cameraY > 40) {
                            cameraScale = 0;
                        }
                        if (cameraY < -40) {
                            cameraScale = 1;
                        }
                    } else {
                        board.drawPreview(g, false, ((screenWidth - 13) >> 1) + 10,
                                22 + (panelHeight >> 1) + moveIndex);
                    }
                    g.popClip();
                } else {
                    FrameSkin s1 = resources.getTile(1);
                    drawFramedBox(g, borderStyle, (screenWidth - 170) >> 1, 17, 170, 144, true);
                    g.setOrigin((screenWidth - 170) >> 1, 17);

                    confirm.setFrame(10);
                    confirm.draw(g, 11, 19);

                    GameCanvas.getTextWith(365 + boardIndex, boss);
                    s1.drawCentered(g, boss, 59, 19);

                    confirm.setFrame(1);
                    confirm.draw(g, 13, 63);

                    if (BoardTables.stage() == 2) {
                        confirm.setFrame(2);
                        confirm.draw(g, 13 + 13, 63);
                    }

                    int q1 = BoardTables.rowOneCount();
                    confirm.setFrame(3);
                    for (int i1 = 0; i1 < q1; i1++) {
                        confirm.draw(g, 13 + i1 * 13, 105);
                    }

                    int p = BoardTables.rowTwoCount();
                    confirm.setFrame(0);
                    for (int i1 = 0; i1 < p; i1++) {
                        confirm.draw(g, 13 + i1 * 13, 105 + 25);
                    }

                    confirm.setFrame(6);
                    confirm.draw(g, 106, 19);

                    hero.setLength(0);
                    appendValue(BoardTables.totalScore(), hero);
                    s1.drawCentered(g, hero, 106 + 37, 19);

                    confirm.setFrame(7);
                    confirm.draw(g, 104, 54);

                    hero.setLength(0);
                    hero.append(BoardTables.statValue(0));
                    s1.drawCentered(g, hero, 104 + 22 + 17, 54);

                    confirm.setFrame(4);
                    confirm.draw(g, 104, 81);

                    hero.setLength(0);
                    hero.append(BoardTables.statValue(1));
                    s1.drawCentered(g, hero, (104 + 22) + 17, 81);

                    int o1 = BoardTables.leftColumnCount();
                    confirm.setFrame(5);
                    for (int i1 = 0; i1 < o1; i1++) {
                        // The o1 icons, 9 px apart, are centred on x 104. With o1 = 3 they sit at
                        // 95, 104 and 113.
                        confirm.draw(g, 104 - ((o1 - 1) * 9 >> 1) + i1 * 9, 105);
                    }

                    int n1 = BoardTables.rightColumnCount();
                    confirm.setFrame(8);
                    for (int i1 = 0; i1 < n1; i1++) {
                        confirm.draw(g, (104 + 22 + 17) - (((n1 - 1) * 9) >> 1) + i1 * 9, 105);
                    }

                    if (BoardTables.hasBonusItem()) {
                        confirm.setFrame(9);
                        confirm.draw(g, 104, 105 + 25);
                    }

                    g.setOrigin(0, 0);
                }

                commands.draw(g);

                drawPiles(g);
                break;

            case 53:
            case 54: {

                FrameSkin s3 = resources.getTile(1);
                FrameSkin s5 = resources.getTile(3);
                FrameSkin skin4 = resources.getTile(2);
                g.drawImage(atlas, 0, 0);

                skin4.drawCentered(g, GameCanvas.getText(247), screenWidth >> 1, 10);

                int n1 = 22;
                int i3 = 0;

                // Four rows, 43 px apart from y 22. In activeSlot, 2 * row is the row's left
                // entry, 2 * row + 1 its right entry, and 8 the bottom button.
                for (; i3 < 4; n1 += 43, i3++) {
                    // A zero cost shows one centred entry. Other rows show a left label and,
                    // outside state 54, a right choice whose text and frames follow dirY.
                    if (costs[i3] == 0) {
                        drawHorizontalStrip(g, dialog, 0, 1, 22, (screenWidth - 150) >> 1, n1, 150);

                        (activeSlot == (i3 << 1) ? s3 : s5).drawCentered(g, GameCanvas.getText(250), 95, n1 + 20);
                    } else {
                        drawHorizontalStrip(g, dialog, 2 + (dirY[i3] << 1), 3 + (dirY[i3] << 1),
                                23 + dirY[i3], (screenWidth - 150) >> 1, n1, 150);

                        (activeSlot == i3 << 1 ? s3 : s5).drawLeft(g,
                                GameCanvas.getText(costs[i3] == 1
                                        ? 249
                                        : 251),
                                51, n1 + 20);

                        if (state != 54) {
                            (activeSlot == (i3 << 1) + 1 ? s3 : s5).drawRight(g,
                                    GameCanvas.getText(110 + dirY[i3]), 162, n1 + 20);
                        }
                    }
                }

                drawHorizontalStrip(g, dialog, 14, 15, 29, ((screenWidth - 160) >> 1) - 7,
                        (screenHeight - bottomBarHeight) - 26, 160);

                (activeSlot == 8 ? s3 : s5).drawCentered(g, GameCanvas.getText(252 + lockCount), 100,
                        (screenHeight - bottomBarHeight) - 26);

                borderStyle.setFrame(19);

                // The arrows are centred vertically on the bottom button row.
                int i2 = (screenHeight - bottomBarHeight) - 26;
                i2 -= (borderStyle.frameHeight() >> 1);

                borderStyle.draw(g, 18, i2);
                borderStyle.draw(g, 195 - 18, i2, 0x80000000);

                if (state == 54) {
                    int numArmies = BoardTables.playerCount();

                    // timer counts down. With n players, i4 = (n + 1) * 1000 - timer, and each
                    // full 1000 beyond the first finishes one row. With 2 players and timer 1500,
                    // i4 is 1500, so row 0 shows its result and row 1 rolls with i4 = 500 left.
                    int i4 = numArmies * 1000 + 1000 - timer;

                    // finished rows show their results, the next row shows changing faces
                    int step = 0;
                    // Finished rows show their two result faces; the loop stops at the player
                    // count, so step never indexes past cellStates.
                    while ((i4 > 1000) && (step < numArmies)) {
                        for (int i5 = 0; i5 < 2; i5++) {
                            // cellStates holds values from 1 up, shown as frames from 18 up. For
                            // example, 1 maps to frame 18 and 3 to frame 20.
                            digitSprite.setFrame((18 + cellStates[step][i5]) - 1);
                            digitSprite.draw(g, 160 + i5 * -30, 54 + step * 43);
                        }
                        i4 -= 1000;
                        step++;
                    }

                    if (step < numArmies) {
                        for (int i5 = 0; i5 < 2; i5++) {
                            // n4 grows with the time spent in the current row. n4 % 5 then cycles
                            // through frames 24 to 28. The +3 on the first face keeps the two
                            // rolling faces out of step.
                            int n4 = MathUtil.toInt(MathUtil.multiply(MathUtil.toFixed(i4), 790));
                            if (i5 == 0) {
                                n4 += 3;
                            }
                            int i10 = n4 % 5;
                            digitSprite.setFrame(i10 + 24);
                            digitSprite.draw(g, 160 + i5 * -30, 54 + step * 43);
                        }
                    }
                }
                drawPiles(g);
                if (animating) {
                    drawMessage(g);
                }
                break;
            }

            case 55:
            case 56:

                drawBackground(g);
                resources.getTile(2).drawCentered(g, GameCanvas.getText(state == 55 ? 60 : 61), screenWidth >> 1, 17);
                drawFramedBox(g, borderStyle, (screenWidth - 150) >> 1, 45, 150, screenHeight - 45, false);

                cache.draw(g);

                if (state == 55) {
                    resources.getTile(2).drawCentered(g, GameCanvas.getText(297 + chosenIndex), screenWidth >> 1,
                            (screenHeight - bottomBarHeight) - 10);
                    borderStyle.setSequence(30);
                    borderStyle.draw(g, 2, screenHeight >> 1);
                    borderStyle.draw(g, screenWidth - 2, screenHeight >> 1, 0x80000000);
                }

                drawPiles(g);
                break;

            case 57:

                drawBackground(g);

                commands.draw(g);

                if (animating) {
                    drawMessage(g);
                }

                drawPiles(g);

                break;

            case 58:

                // State 58 paints nothing unless the dialog exists and is active.
                if (activeDialog != null && activeDialog.isActive()) {

                    Progress.reset(g.surface);
                    activeDialog.paint(g.surface);
                }
                break;

            default:
                break;
        }

        if (canPlay()) {
            borderStyle.setFrame(31);
            borderStyle.draw(g, 236 - 10, 38);
        }

        if (animating2) {
            drawFramedBox(g, borderStyle, (screenWidth - (150 + 22)) >> 1, 58, 172, 180,
                    true);

            g.fillRect(12, 63, 110, 166, 0xffffff);
            g.drawLine(12, 63, 122, 63, 0);
            g.drawLine(12, 239, 122, 239, 0);

            helpFont.setFrame(2);
            helpFont.draw(g, 12 - helpFont.frameWidth(), 73);
            helpFont.draw(g, 122, 73, 536870912);

            helpFont.setFrame(blinkPhase ? 1 : 0);
            helpFont.draw(g, 123, 95);

            helpPanel.draw(g);
        }

        // State 50 already drew the overlay beneath its menu strip, so it is skipped here to avoid
        // drawing it a second time on top. A paused screen hides the overlay in every state.
        if (state != 50) {
            if (!paused && overlay != null) {
                overlay.draw(g);
            }
        }
    }

}
