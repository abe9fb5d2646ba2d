/*
 * Builds, animates and draws a menu panel that rises from the bottom of the view, and turns key
 * and pointer input into host commands. Callers reset it, add rows with addButton, addBidRow or
 * addChoiceRow, and may set a title or help strip; setVisible then starts a slide. slide counts
 * slideTimer down and moves slideY between screenHeight and 0, and paint shifts the whole panel by
 * slideY. Only when the panel is fully shown do handleKey and handlePointer move cursor, step
 * choice indexes and call host.onCommand. The per-row arrays run in parallel, and only their first
 * count entries are live.
 */
package unnamed;

/**
 * Vertical menu of up to MAX_BUTTONS rows that slides in from the bottom edge. Rows with non-zero
 * arrowFlags have left and right arrows that either step through their own choices or forward
 * arrowActions to the host.
 */
final class MenuPanel
{
	/**
	 * Capacity of every per-row array. addRow and addChoiceRow stop adding rows once count reaches
	 * it.
	 */
	private static final int MAX_BUTTONS = 6;
	
	private static final int BTN_ARROW_OFFSET_LEFT = 7;
	private static final int BTN_TEXT_OFFSET = 16;
	
	/**
	 * These are bit flags combined in arrowFlags. paint tests each bit separately, while key and
	 * pointer handling only check whether the whole value is non-zero.
	 */
	private static final int LEFT_ARROW_FLAG = 1;
	private static final int RIGHT_ARROW_FLAG = 2;

	private ImageData titleText = null;
	private ImageData[] labels = null;
	private int[] actionIds = null;
	
	private int count = 0;
	private int cursor = 0;
	
	/**
	 * This is -1 when no arrow is lit, 6 for the left arrow and 7 for the right arrow, matching
	 * the tests in paint.
	 */
	private int pressedArrow = -1;

	/**
	 * A row has choices only when its choiceCounts entry is above 0. Otherwise its choiceLabels
	 * entry stays null and paint draws the plain label.
	 */
	private ImageData[][] choiceLabels = null;
	private int[] choiceCounts = null;
	private int[] choiceIndexes = null;

	private int[] arrowActions = null;
	private int[] arrowFlags = null;

 // sliding

	private int slideTimer = 0;
	/**
	 * slideY is 0 when the panel is fully shown and screenHeight when it is hidden. slideDirection
	 * is -1 at rest, 0 while opening and 1 while closing. During a slide, slideTimer counts down
	 * from at most 150 to 0.
	 */
	private int slideY;
	private int slideDirection;

	private boolean visible = false;
	private boolean showTitle = false;
	private boolean showHelp = false;
	
	/**
	 * Vertical spacing of rows is rowHeight + 3 in both paint and handlePointer, so the two must
	 * use the same value.
	 */
	public int rowHeight;
	private int bottomMargin;
	
	/**
	 * Index 0 to 3 of the help icon drawn over the highlight frame. reset sets it to -1, which
	 * highlights no icon.
	 */
	private int helpHighlight;
	
	private Sprite frameSprite;
	private GameCanvas resources;
	private ScreenHost host;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * View size and bottom bar height are read only here. The panel starts hidden and at rest,
	 * with slideY at screenHeight.
	 */
	public MenuPanel(Sprite sprite, ScreenHost screenHost, GameCanvas resManager)
	{
		resources = resManager;
		host = screenHost;
		
		screenWidth = host.getViewWidth();
		screenHeight = host.getViewHeight();
		bottomMargin = host.getBottomBarHeight();
		
		// bottomMargin is the gap between the bottom edge and the lowest row: the host's bottom bar
		// height plus 20.
		bottomMargin += 20;
		
		slideDirection = -1;
		slideY = screenHeight;

		frameSprite = sprite;
		
		frameSprite.setFrame(4);
		// rowHeight is taken from the height of frame 4, so setFrame(4) must run before this read.
		rowHeight = frameSprite.frame.height;
		
		frameSprite.setFrame(3);
		frameSprite.setFrame(1);
		frameSprite.setFrame(0);
		frameSprite.setFrame(2);
		
		titleText = new ImageData(24);
		
		labels = new ImageData[MAX_BUTTONS];
		
		choiceLabels = new ImageData[MAX_BUTTONS][];
		choiceCounts = new int[MAX_BUTTONS];
		choiceIndexes = new int[MAX_BUTTONS];
		
		actionIds = new int[MAX_BUTTONS];
		arrowActions = new int[MAX_BUTTONS];
		arrowFlags = new int[MAX_BUTTONS];
		
		// Each slot gets a preallocated ImageData that addRow later fills through getTextWith.
		for (int i = 0; i < MAX_BUTTONS; i++)
		{
			labels[i] = new ImageData(24);
			
			choiceLabels[i] = null;
			choiceCounts[i] = 0;
			arrowFlags[i] = 0;
			choiceIndexes[i] = 0;
		}
	}
	
	/**
	 * Empties the rows and clears title, help, cursor and the lit arrow, but leaves visibility and
	 * slide state unchanged. When isSecondaryKeyInvalid is true, nothing changes.
	 */
	public final void reset()
	{ if (ScreenHost.isSecondaryKeyInvalid()) return;
		
		// Only the first count slots can hold choice arrays from addChoiceRow.
		for (int i = 0; i < count; i++)
			choiceLabels[i] = null;
		
		count = 0;
		showTitle = false;
		showHelp = false;
		cursor = 0;
		helpHighlight = -1;
		pressedArrow = -1;
	}
	
	/**
	 * A plain row has no arrows and arrowAction -1, so handleKey and handlePointer only ever send
	 * its action id.
	 */
	public final void addButton(int action, int label)
	{
		addRow(action, label, 0, -1);
	}
	
	public final void addBidRow()
	{
		// Both arrows are set but no choice list, so arrow presses only send 561 to the host
		// without stepping any index.
		addRow(553, 80, LEFT_ARROW_FLAG | RIGHT_ARROW_FLAG, 561);
	}
	
	/**
	 * Rows past MAX_BUTTONS are dropped silently. No arrows are drawn when arrows is 0, and
	 * left/right keys are ignored.
	 */
	private void addRow(int action, int label, int arrows, int arrowAction)
	{
		if (count == MAX_BUTTONS)
			return;
		
		arrowFlags[count] = arrows;

		actionIds[count] = action;
		arrowActions[count] = arrowAction;
		choiceCounts[count] = 0;

		// The preallocated slot is filled in place. If that throws, the slot is replaced by the
		// ImageData that getText returns.
		try
		{
			GameCanvas.getTextWith(label, labels[count]);
		}
		catch (Exception ex) { labels[count] = GameCanvas.getText(label);	}

		count++;
	}
	
	/**
	 * choiceIndexes starts at selected, so selected must be below i for paint to index
	 * choiceLabels safely.
	 * Selecting this row sends -1, so handleKey and handlePointer report it as not consumed.
	 */
	public final void addChoiceRow(int i, int[] labels, int action, int selected)
	{
		if (count == MAX_BUTTONS)
			return;
		
		arrowFlags[count] = LEFT_ARROW_FLAG | RIGHT_ARROW_FLAG;
		
		// The parameter i is used first as the choice count and then reused as the loop counter.
		choiceCounts[count] = i;
		choiceIndexes[count] = selected;
		
		choiceLabels[count] = new ImageData[choiceCounts[count]];
		
		for (i = 0; i < choiceCounts[count]; i++)
		{
			choiceLabels[count][i] = new ImageData(24);
			GameCanvas.getTextWith(labels[i], choiceLabels[count][i]);
		}
		
		actionIds[count] = -1;
		arrowActions[count] = action;
		
		count++;
	}
	
	public final void setTitle(int textId)
	{
		showTitle = true;
		GameCanvas.getTextWith(textId, titleText);
	}
	
	public final void enableHelp()
	{
		showHelp = true;
	}
	
	public final void setHelpHighlight(int icon)
	{
		helpHighlight = icon;
	}
	
	/**
	 * For a choice row this returns -1.
	 */
	public final int getSelectedAction()
	{
		return actionIds[cursor];
	}
	
	/**
	 * Returns 0 while the host is suspended, and also for rows without choices.
	 */
	public final int getChoiceIndex()
	{ if (ScreenHost.isSecondaryKeyInvalid()) return 0;
		
		if (choiceCounts[cursor] > 0)
			return choiceIndexes[cursor];
		else
			return 0;
	}

	/**
	 * Only the first row whose action id matches gets label.copy(). If no row matches, nothing
	 * changes.
	 */
	public final void setLabel(int action, ImageData label)
	{
		for (int idx = 0; idx < count; idx++)
			if (actionIds[idx] == action)
			{
				labels[idx] = label.copy();
				
				return;
			}
	}
	
	/**
	 * Only the first row with action 553, as added by addBidRow, is changed.
	 */
	public final void setArrowFlags(int flags)
	{
		for (int idx = 0; idx < count; idx++)
			if (actionIds[idx] == 553)
			{
				this.arrowFlags[idx] = flags;
				
				return;
			}
	}
	
	public final void setVisible(boolean value)
	{
		// A show request during a close slide reverses it, like any other request mid-slide.
		if (visible == value && !isClosing())
			return;
		
		// A hide request during a close slide is ignored, so the close is not restarted.
		if ((!value) && (slideDirection == 1))
			return;
		
		// A fresh slide starts at 150. A reversal starts from the distance already covered, which
		// keeps slideY continuous. For example, a close with 40 left has progress 110; the open
		// that replaces it starts at timer 110, progress 40, which is the same height.
		slideTimer = 150 - slideTimer;
		
		// This is reached only when slideTimer was exactly 150, meaning no tick has passed since
		// the slide began. The panel then snaps to the requested state with no animation.
		if (slideTimer == 0)
		{
			visible = value;
			slideTimer = 0;
			slideY = (visible) ? 0 : screenHeight;
			slideDirection = -1;
			cursor = 0;
		}
		else
		{
			// visible stays true in both directions so that paint keeps drawing. slide clears it
			// when a close finishes.
			visible = true;
			slideDirection = (value) ? 0 : 1;
		}
		
		// slide(0) recomputes slideY for the new timer without advancing time.
		slide(0);
	}
	
	public final boolean isVisible()
	{
		return visible;
	}
	
	public final boolean isClosing()
	{
		return ((slideTimer != 0) && (slideDirection == 1));
	}
	
	public final int getPressedArrow()
	{
		return pressedArrow;
	}
	
	/**
	 * Returns true when the key is consumed. Input is ignored while hidden, during any slide, or
	 * when there are no rows.
	 */
	public final boolean handleKey(final int key)
        {
        if (!visible)
            return false;
        
        if (slideTimer != 0)
            return false;

        if (count <= 0)
            return false;
        
        
        switch (key){
            case 2:
            case 32768:      // move down
                ++cursor;
                
                if (cursor >= count)
                    cursor = 0;
                
                return true;

            case 1:
            case 512:      // move up
                --cursor;
                
                if (cursor < 0)
                    cursor = count - 1;
                
                return true;

            case 4:
            case 2048:
            {
                if (arrowFlags[cursor] == 0)
                    break;
                
                // pressedArrow 6 or 7 lights the matching arrow in paint until handleKeyRelease
                // or clearPressed resets it.
                pressedArrow = 6;
                
                if (choiceCounts[cursor] > 0)
                {
                    // The choice index wraps, so stepping left from 0 goes to the last choice.
                    --choiceIndexes[cursor];
                    
                    if (choiceIndexes[cursor] < 0)
                        choiceIndexes[cursor] = choiceCounts[cursor] - 1;
                }
                
                // arrowActions is sent even on rows without choices. The host can read the new
                // position through getChoiceIndex.
                host.onCommand(arrowActions[cursor]);
            
                return true;
            }

            case 8:
            case 8192:
            {
                if (arrowFlags[cursor] == 0)
                    break;
                
                pressedArrow = 7;
                
                if (choiceCounts[cursor] > 0)
                {
                    ++choiceIndexes[cursor];
                            
                    if (choiceIndexes[cursor] == choiceCounts[cursor])
                        choiceIndexes[cursor] = 0;
                }
                
                host.onCommand(arrowActions[cursor]);
            
                return true;
            }

            case 16:
            case 32:
            case 4096:   //press menu item
            {
                host.onCommand(actionIds[cursor]);

                // Negative action ids are passed to the host but reported as not consumed.
                if (actionIds[cursor] >= 0)
                    return true;	
                break;
            }
        }
        
        return false;
    }
	
	/**
	 * Only the arrow keys clear pressedArrow. Other releases leave it as it is.
	 */
	public final void handleKeyRelease(int key)
	{
		switch (key)
		{
			case 4:
			case 8:
			case 2048:
			case 8192:
                        {
				pressedArrow = -1;
				
				break;
                        }
		}
	}
	
	/**
	 * The hit box is 150 px wide and centred. Its leftmost 50 px act as the left arrow and its
	 * rightmost 35 px as the right arrow on rows with arrowFlags.
	 */
	public final boolean handlePointer(int mx, int my)
	{
		if (!visible)
			return false;
		
		if (slideTimer != 0)
			return false;
		
		if (count < 0)
			return false;
		
		// rows are hit-tested by their distance from the bottom edge
		my = screenHeight - my;
		
		// Bands are measured upward from the bottom, with idx 0 being the lowest row. With
		// bottomMargin 30 and rowHeight 20, idx 0 covers distances 33 to 53 and idx 1 covers 56 to
		// 76.
		for (int idx = 0; idx < count; idx++)
			if ((my >= bottomMargin + 3 + idx * (rowHeight + 3)) && (my <= bottomMargin + 3 + idx * (rowHeight + 3) + rowHeight))
				if ((mx >= ((screenWidth - 150) >> 1)) && (mx <= ((screenWidth + 150) >> 1)))
				{
					// paint draws row 0 at the top, so bands are mirrored. With count 3, the
					// lowest band idx 0 selects row 2.
					cursor = count - 1 - idx;
					
					// With screenWidth 240 the hit box spans x 45 to 195. The left arrow zone is
					// 45 to 95, and the right zone tested below is 160 to 195.
					if ((arrowFlags[cursor] != 0) && (mx <= ((screenWidth - 150) >> 1) + 50))
					{
						pressedArrow = 6;
						
						if (choiceCounts[cursor] > 0)
						{
							--choiceIndexes[cursor];
							
							if (choiceIndexes[cursor] < 0)
								choiceIndexes[cursor] = choiceCounts[cursor] - 1;
						}
						
						host.onCommand(arrowActions[cursor]);

						return true;
					}

					if ((arrowFlags[cursor] != 0) && (mx >= ((screenWidth + 150) >> 1) - 35))
					{
						pressedArrow = 7;
						
						if (choiceCounts[cursor] > 0)
						{
							++choiceIndexes[cursor];
							
							if (choiceIndexes[cursor] == choiceCounts[cursor])
								choiceIndexes[cursor] = 0;
						}
						
						host.onCommand(arrowActions[cursor]);

						return true;
					}
					
					host.onCommand(actionIds[cursor]);
					
					if (actionIds[cursor] >= 0)
						return true;
					
					break;
				}
		
		return false;
	}
	
	public final void clearPressed()
	{
		pressedArrow = -1;
	}

	/**
	 * tick is subtracted from slideTimer. Until the timer reaches 0, slideY is interpolated over
	 * progress 150 - slideTimer: from screenHeight toward 0 when opening, and from 0 toward
	 * screenHeight when closing.
	 */
	public final void slide(int tick)
	{
		if (slideTimer > 0)
		{
			slideTimer -= tick;
			
			if (slideTimer <= 0)
			{
				// Finishing a close hides the panel and resets the cursor. Finishing an open
				// leaves visible true, which sets slideY to 0.
				if (slideDirection == 1)
				{
					visible = false;
					cursor = 0;
				}
				
				slideTimer = 0;
				slideY = (visible) ? 0 : screenHeight;
				slideDirection = -1;
			}
			else
				if (slideDirection == 0)
                                    slideY = MathUtil.interpolate(screenHeight, 0, 150 - slideTimer, 150);
				else				
                                    slideY = MathUtil.interpolate(0, screenHeight, 150 - slideTimer, 150);
		}
	}
	
	/**
	 * All drawing is shifted down by slideY through setOrigin, and the origin is restored at the
	 * end.
	 */
	public final void paint(Graphics g)
	{
            if (!visible)
                return;

            FrameSkin font = resources.getFont(1);
            FrameSkin titleFont = resources.getFont(2);
            
            g.setOrigin(0, slideY);
            
            // The top of the panel sits just high enough to fit every row, the title and the help
            // strip. For example, with screenHeight 320, bottomMargin 30, 3 rows and rowHeight 20, y
            // = 320 - (30 + 69 + 6) = 215.
            int y = screenHeight - (bottomMargin + count * (rowHeight + 3) + 6) - ((showTitle) ? 18 : 0) - ((showHelp) ? 31 : 0);
            // Centres a box 182 px wide, that is 150 + 32. With screenWidth 240, x is 29 and the
            // width is 240 - 58 = 182.
            int x = ((screenWidth - 150 - 32) >> 1);
            
            // The box reaches from y to the bottom of the screen, so it also covers bottomMargin.
            host.drawFramedBox(g, frameSprite, x, y, screenWidth - (x << 1), screenHeight - y, false);
            
            y += 2;
            
            if (showHelp)
            {
                g.drawLine(x + 2, y, screenWidth - x - 2 - 1, y, 0x4E4E4E);
                g.fillRect(x + 2, y + 1, screenWidth - (x + 2 << 1), 29, 0x2D2D2D);
                g.drawLine(x + 2, y + 31 - 1, screenWidth - x - 2 - 1, y + 31 - 1, 0x4E4E4D);

                int iconY = y + 15;
                
                // Four icon slots 36 px apart take 108 px, centred. The highlight frame is drawn
                // first, beneath icon frame idx + 11.
                int i = (screenWidth - 108) >> 1;
                
                for (int idx = 0; idx < 4; idx++)
                {
                    if (helpHighlight == idx)
                    {
                        frameSprite.setFrame(16);
                        frameSprite.draw(g, i, iconY);
                    }
                    
                    this.frameSprite.setFrame(idx + 11);
                    this.frameSprite.draw(g, i, iconY);
                    
                    i += 36;
                }

                // The 31 px help strip and the 18 px title match the amounts subtracted when y was
                // computed.
                y += 31;
            }
            
            if (showTitle)
            {
                g.fillRect(x + 2, y, screenWidth - (x + 2 << 1), 18, 0x2D2D2D);
                titleFont.drawCentered(g, titleText, (screenWidth >> 1) + 4, y + 9);
                
                y += 18;
            }
            
            for (int idx = 0; idx < count; idx++)
            {
                int buttonX = x + BTN_TEXT_OFFSET;
                // Rows start 6 px below the title or help strip and step by rowHeight + 3, the
                // same step handlePointer tests.
                int buttonY = y + 6 + idx * (rowHeight + 3);
                
                // The cursor row uses frames 5, 6 and 8, and other rows use 3, 4 and 7. The 160 px
                // strip starts 10 px left of the text offset.
                host.drawHorizontalStrip(g, this.frameSprite, (cursor == idx) ? 5 : 3, (cursor == idx) ? 6 : 4, (cursor == idx) ? 8 : 7, buttonX - 10, buttonY, 160);
                System.out.println(" i am in first if");
                
                // buttonX becomes the centre of the label, x + 99; with x at 29 that is 128. The
                // arrows are drawn at buttonX - 68 and buttonX + 75.
                buttonX += 83;
                
                if (arrowFlags[idx] != 0)
                {
                    if  ((arrowFlags[idx] & LEFT_ARROW_FLAG) != 0)
                    {
                        // The lit frame 20 is used only on the cursor row, and only while the
                        // matching arrow is pressed.
                        frameSprite.setFrame((cursor == idx) && (pressedArrow == 6) ? 20 : 19);
                        frameSprite.draw(g, buttonX - 75 + BTN_ARROW_OFFSET_LEFT, buttonY + (rowHeight - frameSprite.frame.height >> 1));
                    }
                    
                    if ((arrowFlags[idx] & RIGHT_ARROW_FLAG) != 0)
                    {
                        frameSprite.setFrame((cursor == idx) && (pressedArrow == 7) ? 20 : 19);
                        frameSprite.draw(g, buttonX + 75, buttonY + (rowHeight - frameSprite.frame.height >> 1), Sprite.MIRROR_X);
                    }
                    
                    // A choice row shows its current choice in place of its own label.
                    if (choiceCounts[idx] > 0)
                        font.drawCentered(g, choiceLabels[idx][choiceIndexes[idx]], buttonX, buttonY + (rowHeight >> 1));
                    else
                        font.drawCentered(g, labels[idx], buttonX, buttonY + (rowHeight >> 1));
                }
                else
                    font.drawCentered(g, labels[idx], buttonX, buttonY + (rowHeight >> 1));
            }
            
            g.setOrigin(0, 0);
	}
	
} // class
