package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that keeps key-hold state and moves a cursor across screen ids stored in pImageHeight.
 * Ids 0..21 are board slots, 22 is a separate screen, 23..26 are extra slots 0..3, and 27 or 28 is
 * the end screen chosen by isMirrored.
 */
public final class ScreenHost extends Canvas implements Runnable {

    private int flags;
    private BoardTables tables;
    private int frameCounter;
    private int tickCounter;
    private int stateTimer;
    private int subState;
    private int slotIdBuff;
    private int inputDelay;
    private int animFrame;
    private int pScreenHeight;
    private int layoutTop;
    private int mainTables;
    protected int state;
    private int comboEffCount2;
    private boolean aimingMode;
    private boolean paused;
    private GameBoard pBoardTables;
    private Sprite sprite;
    private Sprite[] sprites;
    private boolean animating;
    private Panel panel;
    private Overlay overlay;
    private ClipRegion commands;
    private Menu menu;
    private int pImageHeight;
    private boolean gotSkill;
    private int previousScreen;
    private boolean hasExtraScreens;
    private boolean lostSkill;
    private boolean flipped;
    private int rereadSheetBounds;
    private int scrollOffset;
    private int maxRowEffCount;
    private int rowEffCount2;
    private Panel helpButton;
    private int costs[];
    private int dirY[];
    private int activeSlot2;
    private int scrollDirection;
    private int aimSlot;
    protected boolean update;
    private int horizontalHold;
    private int verticalHold;
    private int holdTime;
    private int optionCount;
    private int optionIndex;
    private int options[];
    private boolean featureFlags[];
    private ScoreList scores;

    /**
     * Handles a key code i and always returns true. States 0..2 ignore every key. Codes 16 and
     * 0x1000 run the per-state confirm logic first.
     */
    public final boolean handleKeyAction(int i) {
        if(state == 0 || state == 1 || state == 2)
            return true;
        if(i == 16 || i == 0x1000)
        {
            
            // Bit 0x10000 is cleared on every such key, whether or not a confirm follows.
            flags &= 0xfffeffff;
            if(comboEffCount2 > 0)
            {
                boolean timerboxclic = false;
                // Bit 0x200000 blocks this branch until it is cleared, so a repeated key cannot
                // confirm twice. States 42 and 63 do not set it.
                if(pBoardTables != null
                   && (flags & 0x200000) == 0
                   && featureFlags[3] && !animating && aimingMode)
                {
                    if(state == 8 && pBoardTables.canConfirm())
                    {
                        flags |= 0x200000;
                        slotIdBuff = 1000;
                        pBoardTables.confirm(true);
                        timerboxclic = true;
                    } else
                    if(state == 62 || state == 40)
                    {
                        if(animating)
                            timerboxclic = false;
                        else
                        {
                            flags |= 0x200000;
                            if(state == 62)
                                setState2(40);
                            // From 62 the state becomes 40 before confirming. From 40 the state is
                            // left as it is.
                            pBoardTables.confirm(true);
                            timerboxclic = true;
                        }
                    } else
                    if(state == 41)
                    {
                        pBoardTables.advance();
                        // currentTable() is read after advance(), so load gets the table that is
                        // current after the step.
                        pBoardTables.load(BoardTables.currentTable(), true);
                        flags |= 0x200000;
                        setState2(42);
                        timerboxclic = true;
                    } else
                    if(state == 42)
                    {
                        // Clamps a positive slotIdBuff to 1 and leaves zero or negative values
                        // alone. timerboxclic stays false, so the rest of the key handling still
                        // runs.
                        if(slotIdBuff > 0)
                            slotIdBuff = 1;


                        updateHighlight(56, -1);

                        timerboxclic = false;
                    } else
                    if(state == 63)
                    {
                        pBoardTables.retreat();
                        pBoardTables.load(BoardTables.currentTable(), true);
                        timerboxclic = true;
                    } else
                    if(state == 7 && !animating)
                    {
                        // Sets the block bit but leaves timerboxclic false, so handling continues
                        // below.
                        slotIdBuff = 0;
                        flags |= 0x200000;
                    }
                }
                // This early return skips the inputDelay check, the hold resets and
                // commands.handleKeyRelease for this key.
                if(timerboxclic)
                {
                    return true;
                }
            }
        }
        // While inputDelay is positive, only the confirm branch above can act.
        if(inputDelay > 0)
            return true;
        switch(i)
        {
            case 1:
            case 2:
            case 512:
            case 0x8000:
                resetHold(false);
                break;

            case 4:
            case 8:
            case 2048:
            case 0x2000:
                resetHold(true);
                // Horizontal keys also reset the row counters.
                maxRowEffCount = -1;
                rowEffCount2 = 0;
                break;
        }
        if(commands != null)
            commands.handleKeyRelease(i);

        switch(state)
        {
            case 19:
                switch(i)
                {
                    case 1:
                    case 512:
                        // A release stops scrolling only in that key's own direction, so letting
                        // go of one key after pressing the opposite one keeps the newer direction.
                        if(scrollDirection == 1)
                            scrollDirection = 0;
                        break;

                    case 2:
                    case 32768:
                        if(scrollDirection == -1)
                            scrollDirection = 0;
                        break;
                }
                break;

            case 20:
            case 26:
            case 27:
            case 55:
                switch(i)
                {
                    case 4:
                    case 2048:
                        if(scrollDirection == 1)
                        {
                            scrollDirection = 0;
                        }
                        break;

                    case 8:
                    case 8192:
                        if(scrollDirection == -1)
                            scrollDirection = 0;
                        break;
                }
                break;
        }

        return true;
    }

    /**
     * Returns -1 when activeSlot2 is -1. A neighbour in direction j2 wins when j2 is not -1.
     * Otherwise the neighbour in direction k is returned whenever it exists, and l1 is used only
     * when k has none.
     */
    private int pickTarget(int j2, int k, int l1)
    {
        int b_;
        if(activeSlot2 == -1)
            return -1;
        if(j2 != -1 && (b_ = pBoardTables.neighbor(activeSlot2, j2)) != -1)
            return b_;
        int u2;
        if((u2 = pBoardTables.neighbor(activeSlot2, k)) != -1
                && (BoardTables.kindOf(u2) < -16 || BoardTables.kindOf(u2) > -8))
            return u2;
        int b_v = pBoardTables.neighbor(activeSlot2, l1);
        if(u2 == -1 && b_v != -1)
            return b_v;
        if(u2 != -1 && (BoardTables.kindOf(u2) < -16 || BoardTables.kindOf(u2) > -8))
            return b_v;
        else
            return u2;
    }
    
    
    private void moveSelection(boolean flag)
    {
        if(state == 20)
        {
            // cycle through -10..-8, skipping options that are not available
            boolean flag1 = false;
            int j1 = aimSlot;
            // At least one of the three options must be available, or this loop never ends.
            do
            {
                if(flag)
                {
                    aimSlot++;
                    if(aimSlot > -8)
                        aimSlot = -10;
                } else
                {
                    aimSlot--;
                    if(aimSlot < -10)
                        aimSlot = -8;
                }
                switch(aimSlot)
                {
                    default:
                        break;

                    case -10:
                        flag1 = BoardTables.hasFirstOption();
                        break;

                    case -9:
                        flag1 = BoardTables.hasSecondOption();
                        break;

                    case -8:
                        flag1 = BoardTables.hasThirdOption();
                        break;
                }
            } while(!flag1);
            // Redraws only if the selection moved. When no other option is available, the loop
            // comes back to the start and update stays false.
            update = j1 != aimSlot;
            // Text ids 137..139 match aimSlot -10..-8. For example, -9 + 10 + 137 = 138.
            helpButton.setText(Texts.getText(aimSlot + 10 + 137));
            return;
        }
        // optionCount must be at least 1: zero makes the modulo throw ArithmeticException.
        if(flag)
            optionIndex = (optionIndex + 1) % optionCount;
        else
        {
            optionIndex--;
            if(optionIndex < 0)
                optionIndex = optionCount - 1;
        }
        aimSlot = options[optionIndex];
        // With a single option the index cannot move, so no redraw is requested.
        update = optionCount > 1;
    }
    
    /**
     * Screens 22, 27 and 28 leave the scroll unchanged, and 23..26 scroll fully. scrollOffset
     * scales rereadSheetBounds against 139 over the range 420 - (pScreenHeight - mainTables). It
     * multiplies before dividing so integer division does not lose the value.
     */
    private void updateLayout() {
  
    	
        if(pImageHeight == 22)
            return;
        if(pImageHeight >= 23 && pImageHeight < 27)
        {
            rereadSheetBounds = 139;
            scrollOffset = rereadSheetBounds * (420 - (pScreenHeight - mainTables)) / 139;
            return;

        }
        if(pImageHeight == 27 ||  pImageHeight == 28)
        {

            return;
        }

        int colIdx = 0;
        int targetTableId = -1;
        // columnOfSlot counts columns from 1, while k here counts from 0. The end columns 0 and 7
        // hold two cells and the rest hold three.
        int movedItemId = BoardTables.columnOfSlot(pImageHeight) - 1;
        for(int k = 0; k < 8; k++) {
            int iterTableId = k;
            int cellsInRow = (iterTableId == 0 || iterTableId == 7) ? 2 : 3;

            int activeInRow = 0;
            for(int s = 0; s < cellsInRow; s++) {
                if(BoardTables.idAt(s) >= 0) {
                    activeInRow++;
                }
            }

            if(movedItemId == iterTableId) {
                targetTableId = colIdx;
                break;
            }

            if(activeInRow > 0) {
                colIdx++;
            }
        }

        int col = targetTableId;

        // Example: col 3 gives 3*139*5/48 = 43. With pScreenHeight - mainTables = 300,
        // scrollOffset = 43*120/139 = 37. If the column is not found, col stays -1 and
        // rereadSheetBounds becomes -14.
        rereadSheetBounds = ( col * 139) * 5 / 48;
        scrollOffset = rereadSheetBounds * (420 - (pScreenHeight - mainTables)) / 139;
        return;
    }

    /**
     * Moves one step in direction flag and returns true if the screen changed. Every move that
     * stays on the same side sets gotSkill = lostSkill, so the previous side matches the current
     * one.
     */
    private boolean moveCursor(boolean flag)
    {
        if(pImageHeight == 22)
        {
            if(flag)
                return false;
            // From 22, a non-forward move first returns to the screen that led here.
            if(previousScreen != pImageHeight)
            {
                gotSkill = lostSkill;
                setScreen(previousScreen);
                return true;
            }
            KeyState KS3 = BoardTables.keyState(0);
            KeyState KS4 = BoardTables.keyState(1);
            // Slot order comes first: for each slot, side 0 is tried before side 1.
            for(int l2 = 0; l2 < 22; l2++)
            {
                int j2 = BoardTables.idAt(l2);
                if(KS3.has(j2))
                {
                    setSide(true);
                    setScreen(l2);
                    return true;
                }
                if(KS4.has(j2))
                {
                    setSide(false);
                    setScreen(l2);
                    return true;
                }
            }
            for(int i3 = 0; i3 < 4; i3++)
            {
                if(KS3.hasExtra(i3))
                {
                    setSide(true);
                    setScreen(i3 + 23);
                    return true;
                }
                if(KS4.hasExtra(i3))
                {
                    setSide(false);
                    setScreen(i3 + 23);
                    return true;
                }
            }

            if(hasExtraScreens)
            {
                if(isMirrored())
                    setScreen(27);
                else
                    setScreen(28);

                return true;
            } else
            {
                return false;
            }
        }
        if(pImageHeight >= 23 && pImageHeight < 27)
        {
            KeyState KS1 = BoardTables.keyState(lostSkill ? 0 : 1);
            if(flag)
            {
                if(pImageHeight == 24)
                {
                    if(KS1.hasExtra(0))
                    {
                        gotSkill = lostSkill;
                        setScreen(23);
                        return true;
                    }
                    if(KS1.hasExtra(2))
                    {
                        gotSkill = lostSkill;
                        setScreen(25);
                        return true;
                    }
                }
                if(pImageHeight == 26)
                {
                    if(KS1.hasExtra(2))
                    {
                        gotSkill = lostSkill;
                        setScreen(25);
                        return true;
                    }
                    if(KS1.hasExtra(0))
                    {
                        gotSkill = lostSkill;
                        setScreen(23);
                        return true;
                    }
                }
                // Searches slots from 21 downwards on the current side and falls back to 22 if
                // none has a key.
                for(int j2 = 21; j2 >= 0; j2--)
                {
                    int j3 = BoardTables.idAt(j2);
                    if(KS1.has(j3))
                    {
                        gotSkill = lostSkill;
                        setScreen(j2);
                        return true;
                    }
                }

                gotSkill = lostSkill;
                setScreen(22);
                return true;
            }
            if(pImageHeight == 23)
            {
                if(KS1.hasExtra(1))
                {
                    gotSkill = lostSkill;
                    setScreen(24);
                    return true;
                }
                if(KS1.hasExtra(3))
                {
                    gotSkill = lostSkill;
                    setScreen(26);
                    return true;
                }
            }
            if(pImageHeight == 25)
            {
                if(KS1.hasExtra(3))
                {
                    gotSkill = lostSkill;
                    setScreen(26);
                    return true;
                }
                if(KS1.hasExtra(1))
                {
                    gotSkill = lostSkill;
                    setScreen(24);
                    return true;
                }
            }
            if(hasExtraScreens)
            {
                gotSkill = lostSkill;
                if(isMirrored())
                    setScreen(27);
                else
                    setScreen(28);

                return true;
            } else
            {
                return false;
            }
        }
        if(pImageHeight == 27 ||  pImageHeight == 28)
        {
            if(!flag)
            {
                return false;
            } else
            {
                gotSkill = lostSkill;
                setScreen(previousScreen);
                return true;
            }
        } else
        {
            int k1 = BoardTables.columnOfId(BoardTables.idAt(pImageHeight));
            int k_ = BoardTables.indexInColumn(k1, pImageHeight);
            boolean flag2 = flag;
            int l2 = k1;
            int k2 = k_;
            boolean flag3 = false;
            int l3 = -1;

            KeyState KS2 = BoardTables.keyState(lostSkill ? 0 : 1);
            // walk the columns in the chosen direction, preferring a row at or below the current one
            for(int j3 = l2 + (flag ? -1 : 1); flag ? j3 > 0 : j3 < 9; j3 += flag ? -1 : 1) {
                for(int l1 = 0; l1 < 3; l1++) {
                    if(BoardTables.idAt(BoardTables.slotAt(j3, l1)) == -1) {
                        continue;
                    }
                    if(KS2.has(BoardTables.idAt(BoardTables.slotAt(j3, l1)))) {
                        flag3 = true;
                        l3 = BoardTables.slotAt(j3, l1);
                        // A match above the current row is kept while the search goes on, and it
                        // is used only when no match lies at or below.
                        if(l1 < k2) {
                            continue;
                        }
                        break;
                    }
                }

                if(flag3) {
                    gotSkill = lostSkill;
                    setScreen(l3);
                    return true;
                }
            }

            // With flag set and no column found, the move ends at 22. Otherwise it goes on to the
            // extras and then the end screen.
            if(flag2)
            {
                gotSkill = lostSkill;
                setScreen(22);
                return true;
            }
            for(int i2 = 0; i2 < 4; i2++)
            {
                if(KS2.hasExtra(i2))
                {
                    gotSkill = lostSkill;
                    setScreen(i2 + 23);
                    return true;
                }
            }

            if(hasExtraScreens)
            {
                gotSkill = lostSkill;
                if(isMirrored())
                    setScreen(27);
                else
                    setScreen(28);

                return true;
            } else
            {
                return false;
            }
        }
    }

    /**
     * KS1 is the current side and KS2 the other. A step within a column stays on the same side.
     * Only the step towards row 0, or a move out of the extras, crosses to the other side.
     */
    private boolean moveCursorBack(boolean flag)
    {
        KeyState KS1 = BoardTables.keyState(lostSkill ? 0 : 1);
        KeyState KS2 = BoardTables.keyState(lostSkill ? 1 : 0);
        if(pImageHeight == 22) {
            return false;
        }
        if( pImageHeight >= 23 && pImageHeight < 27) {
            boolean flag1 = flag;
            // flag1 equals flag when mirrored and its inverse otherwise.
            if(!isMirrored())
                flag1 = !flag;
            if(flag1)
            {
                if(pImageHeight == 25)
                {
                    if(KS1.hasExtra(0))
                    {
                        gotSkill = lostSkill;
                        setScreen(23);
                        return true;
                    }
                    if(KS1.hasExtra(1))
                    {
                        gotSkill = lostSkill;
                        setScreen(24);
                        return true;
                    }
                }
                if(pImageHeight == 26)
                {
                    if(KS1.hasExtra(1))
                    {
                        gotSkill = lostSkill;
                        setScreen(24);
                        return true;
                    }
                    if(KS1.hasExtra(0))
                    {
                        gotSkill = lostSkill;
                        setScreen(23);
                        return true;
                    }
                }
            } else
            {
                if(pImageHeight == 23)
                {
                    if(KS1.hasExtra(2))
                    {
                        gotSkill = lostSkill;
                        setScreen(25);
                        return true;
                    }
                    if(KS1.hasExtra(3))
                    {
                        gotSkill = lostSkill;
                        setScreen(26);
                        return true;
                    }
                }
                if(pImageHeight == 24)
                {
                    if(KS1.hasExtra(3))
                    {
                        gotSkill = lostSkill;
                        setScreen(26);
                        return true;
                    }
                    if(KS1.hasExtra(2))
                    {
                        gotSkill = lostSkill;
                        setScreen(25);
                        return true;
                    }
                }
                if(flag)
                {
                    for(int k2 = 3; k2 >= 0; k2--)
                        if(KS2.hasExtra(k2))
                        {
                            setSide(!lostSkill);
                            setScreen(k2 + 23);
                            return true;
                        }

                } else
                {
                    for(int i1 = 0; i1 < 4; i1++)
                        if(KS2.hasExtra(i1))
                        {
                            setSide(!lostSkill);
                            setScreen(i1 + 23);
                            return true;
                        }

                }
                for(int j1 = 21; j1 >= 0; j1--)
                {
                    int k_ = BoardTables.idAt(j1);
                    if(KS2.has(k_))
                    {
                        setSide(!lostSkill);
                        setScreen(j1);
                        return true;
                    }
                }
            }
            return false;
        }
        if(pImageHeight == 27 || pImageHeight == 28)
            return false;
        int l2 = BoardTables.idAt(pImageHeight);
        int j2 = BoardTables.columnOfId(l2);
        int k = BoardTables.indexInColumn(j2, pImageHeight);
        // Columns 1 and 8 hold two rows, the rest three.
        int l1 = j2 == 1 || j2 == 8 ? 2 : 3;
        if(isMirrored() && flag || !isMirrored() && !flag)
        {
            if(k + 1 < l1)
            {
                do
                {
                    k++;
                    int i3 = BoardTables.idAt(BoardTables.slotAt(j2, k));
                    if(KS1.has(i3))
                    {
                        gotSkill = lostSkill;
                        setScreen(BoardTables.slotAt(j2, k));
                        return true;
                    }
                } while(k + 1 < l1);

            }
        } else
        {
            if(k > 0)
            {
                do
                {
                    k--;
                    int j3 = BoardTables.idAt(BoardTables.slotAt(j2, k));
                    if(KS1.has(j3))
                    {
                        gotSkill = lostSkill;
                        setScreen(BoardTables.slotAt(j2, k));
                        return true;
                    }
                } while(k > 0);

            }

            // search the other side, spreading outwards from the current column
            int l3 = j2 - 1;
            // k3 starts at the current column, so that column is checked before its neighbours.
            // The loop runs until both ends have passed columns 1..8.
            for(int k3 = j2; k3 < 9 || l3 > 0; k3++)
            {
                if(k3 < 9)
                {
                    int l4 = k3 != 1 && k3 != 8 ? 3 : 2;
                    for(int k1 = 0; k1 < l4; k1++)
                    {
                        int v4 = BoardTables.idAt(BoardTables.slotAt(k3, k1));
                        if(KS2.has(v4))
                        {
                            setSide(!lostSkill);
                            setScreen(BoardTables.slotAt(k3, k1));
                            return true;
                        }
                    }

                }
                if(l3 > 0)
                {
                    int i5 = l3 != 1 && l3 != 8 ? 3 : 2;
                    for(int m1 = 0; m1 < i5; m1++)
                    {
                        int i4 = BoardTables.idAt(BoardTables.slotAt(l3, m1));
                        if(KS2.has(i4))
                        {
                            setSide(!lostSkill);
                            setScreen(BoardTables.slotAt(l3, m1));
                            return true;
                        }
                    }

                }
                l3--;
            }

            for(int i4 = 0; i4 < 4; i4++)
            {
                if(KS2.hasExtra(i4))
                {
                    setSide(!lostSkill);
                    setScreen(i4 + 23);
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Keeps the screen being left in previousScreen, which screens 22, 27 and 28 use to go back.
     */
    private void setScreen(int j)
    {
        previousScreen = pImageHeight;
        pImageHeight = j;
    }

    /**
     * Keeps the side being left in gotSkill, so swapSide can return to it.
     */
    private void setSide(boolean flag)
    {
        gotSkill = lostSkill;
        lostSkill = flag;
    }

    /**
     * Exchanges current and previous side; calling it twice restores both.
     */
    private void swapSide()
    {
        boolean flag = lostSkill;
        lostSkill = gotSkill;
        gotSkill = flag;
    }

    /**
     * True when exactly one of lostSkill and flipped is set.
     */
    private boolean isMirrored()
    {
        if(lostSkill && !flipped || !lostSkill && flipped)
            return true;
        else
            return false;
    }

    /**
     * flag true clears the horizontal hold, false the vertical one.
     */
    private void resetHold(boolean flag)
    {
        if(flag)
            horizontalHold = 0;
        else
            verticalHold = 0;
        // Acts only when both axes are idle, so releasing one axis while the other is held keeps
        // holdTime running. Release happens only when no flag bit from 0x200 to 0x2000 is set, and
        // it marks 0x20000.
        if(state == 17 && (!flag && horizontalHold == 0 || flag && verticalHold == 0))
        {
            holdTime = 0;
            if((flags & 0x200) == 0 && (flags & 0x400) == 0 && (flags & 0x800) == 0 && (flags & 0x1000) == 0 && (flags & 0x2000) == 0)
            {
                pBoardTables.release();
                flags |= 0x20000;
            }
        }
    }

    /**
     * Steps dirY[j] to the next value in 0..5 that no costed entry holds, wrapping at either end.
     * dirY[j] is cleared first so its own old value does not count as taken. With four entries and
     * six values, the others hold at most three, so the loop always ends.
     */
    private void rotateSlot(int j, boolean flag)
    {
        int k = dirY[j];
        dirY[j] = -1;
        do
        if(flag)
        {
            k++;
            if(k >= 6)
                k = 0;
        } else
        {
            k--;
            if(k < 0)
                k = 5;
        }
        while(!isSlotFree(k));
        dirY[j] = k;
    }

    /**
     * Gives dirY[j] the lowest free value in 0..5. Entry j is not counted, so at most three values
     * are taken and one is always found.
     */
    private void initSlot(int j)
    {
        dirY[j] = -1;
        for(int k = 0; k < 6; k++)
        {
            if(!isSlotFree(k))
                continue;
            dirY[j] = k;
            break;
        }

    }

    /**
     * A value counts as taken only by an entry whose costs is nonzero, so a zero-cost entry blocks
     * nothing. Reads indices 0..3 of costs and dirY.
     */
    private boolean isSlotFree(int j)
    {
        for(int k = 0; k < 4; k++)
            if(costs[k] != 0 && dirY[k] == j)
                return false;

        return true;
    }
}
