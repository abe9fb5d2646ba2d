package unnamed;

/**
 * Vertical menu of up to MAX_BUTTONS rows that slides in from the bottom edge. Rows with non-zero
 * flags have left and right arrows that either step through their own text frames or forward
 * actionCodes to the listener.
 */
final class MenuPanel
{
	private static final int MAX_BUTTONS = 6;
	
	private static final int BTN_ARROW_OFFSET_LEFT = 7;
	private static final int BTN_TEXT_OFFSET = 16;
	
	private static final int ARROWS_ENLARGE_FLAG = 1;
	private static final int ARROWS_SHRINK_FLAG = 2;

	private ImageData titleImage = null;
	private ImageData[] icons = null;
	private int[] actionIds = null;
	
	private int count = 0;
	private int cursor = 0;
	
	private int pressedAction = -1;

	private ImageData[][] frames = null;
	private int[] frameCounts = null;
	private int[] frameIndexes = null;

	private int[] actionCodes = null;
	private int[] flags = null;

 // sliding

	private int slideTimer = 0;
	private int slideY;
	private int slideDirection;

	private boolean visible = false;
	private boolean showTitle = false;
	private boolean showHelp = false;
	
	public int rowHeight;
	private int topOffset;
	
	private int highlight;
	
	private Sprite renderer;
	private GameCanvas resources;
	private ScreenHost listener;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * The panel keeps the screen size taken here; it is not read again if the host is resized.
	 */
	public MenuPanel(Sprite sprite, ScreenHost host, GameCanvas resManager)
	{
		resources = resManager;
		listener = host;
		
		screenWidth = listener.getViewWidth();
		screenHeight = listener.getViewHeight();
		topOffset = listener.getBottomBarHeight();
		
		// topOffset is the gap between the bottom edge and the lowest row: the host's bottom inset
		// plus 20.
		topOffset += 20;
		
		slideDirection = -1;
		slideY = screenHeight;

		renderer = sprite;
		
		// Frame 4 must be selected before reading frame.height, because rowHeight comes from that
		// frame.
		renderer.setFrame(4);
		rowHeight = renderer.frame.height;
		
		renderer.setFrame(3);
		renderer.setFrame(1);
		renderer.setFrame(0);
		renderer.setFrame(2);
		
		titleImage = new ImageData(24);
		
		icons = new ImageData[MAX_BUTTONS];
		
		frames = new ImageData[MAX_BUTTONS][];
		frameCounts = new int[MAX_BUTTONS];
		frameIndexes = new int[MAX_BUTTONS];
		
		actionIds = new int[MAX_BUTTONS];
		actionCodes = new int[MAX_BUTTONS];
		flags = new int[MAX_BUTTONS];
		
		for (int i = 0; i < MAX_BUTTONS; i++)
		{
			icons[i] = new ImageData(24);
			
			frames[i] = null;
			frameCounts[i] = 0;
			flags[i] = 0;
			frameIndexes[i] = 0;
		}
	}
	
	/**
	 * Does nothing while the host is suspended, so the rows survive.
	 */
	public final void reset()
	{ if (ScreenHost.isSecondaryKeyInvalid()) return;
		
		for (int i = 0; i < count; i++)
			frames[i] = null;
		
		count = 0;
		showTitle = false;
		showHelp = false;
		cursor = 0;
		// -1 means no help icon is highlighted. paint only compares it against 0 to 3.
		highlight = -1;
		pressedAction = -1;
	}
	
	public final void addButton(int action, int icon)
	{
		insertButton(action, icon, 0, -1);
	}
	
	public final void addBottomButton()
	{
		insertButton(553, 80, ARROWS_ENLARGE_FLAG | ARROWS_SHRINK_FLAG, 561);
	}
	
	/**
	 * Rows past MAX_BUTTONS are dropped silently. No arrows are drawn when flag is 0, and
	 * left/right keys are ignored.
	 */
	private void insertButton(int action, int icon, int flag, int actionCode)
	{
		if (count == MAX_BUTTONS)
			return;
		
		flags[count] = flag;

		actionIds[count] = action;
		actionCodes[count] = actionCode;
		frameCounts[count] = 0;

		try
		{
			GameCanvas.getTextWith(icon, icons[count]);
		}
		catch (Exception ex) { icons[count] = GameCanvas.getText(icon);	}

		count++;
	}
	
	/**
	 * frameIndexes starts at idx, so idx must be below i for paint to index frames safely.
	 * Selecting this row sends -1, so handleKey and handlePointer report it as not consumed.
	 */
	public final void addAnimatedButton(int i, int[] values, int action, int idx)
	{
		if (count == MAX_BUTTONS)
			return;
		
		flags[count] = ARROWS_ENLARGE_FLAG | ARROWS_SHRINK_FLAG;
		
		frameCounts[count] = i;
		frameIndexes[count] = idx;
		
		frames[count] = new ImageData[frameCounts[count]];
		
		for (i = 0; i < frameCounts[count]; i++)
		{
			frames[count][i] = new ImageData(24);
			GameCanvas.getTextWith(values[i], frames[count][i]);
		}
		
		actionIds[count] = -1;
		actionCodes[count] = action;
		
		count++;
	}
	
	public final void setTitleImage(int value)
	{
		showTitle = true;
		GameCanvas.getTextWith(value, titleImage);
	}
	
	public final void enableHelp()
	{
		showHelp = true;
	}
	
	public final void setHighlight(int value)
	{
		highlight = value;
	}
	
	public final int getActionId()
	{
		return actionIds[cursor];
	}
	
	/**
	 * Returns 0 while the host is suspended, and also for rows without frames.
	 */
	public final int getFrameIndex()
	{ if (ScreenHost.isSecondaryKeyInvalid()) return 0;
		
		if (frameCounts[cursor] > 0)
			return frameIndexes[cursor];
		else
			return 0;
	}

	public final void setIconImage(int action, ImageData icon)
	{
		for (int idx = 0; idx < count; idx++)
			if (actionIds[idx] == action)
			{
				icons[idx] = icon.copy();
				
				return;
			}
	}
	
	/**
	 * Only reaches the row made by addBottomButton, which is the one whose action id is 553.
	 */
	public final void setExitFlags(int flags)
	{
		for (int idx = 0; idx < count; idx++)
			if (actionIds[idx] == 553)
			{
				this.flags[idx] = flags;
				
				return;
			}
	}
	
	public final void setVisible(boolean value)
	{
		// A show request during a close slide reverses it, like any other request mid-slide.
		if (visible == value && !isClosing())
			return;
		
		// A close that is already running is not cut short by a second close request.
		if ((!value) && (slideDirection == 1))
			return;
		
		// This reverses a running slide from its current position. For example, with 100 of 150
		// ticks left opening, closing gets 50 ticks and starts where the panel is. From rest the
		// timer becomes 150. It becomes 0 only when a slide was just starting, and then the change
		// applies at once.
		slideTimer = 150 - slideTimer;
		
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
			// visible stays true during a close slide so the panel keeps drawing until slide()
			// finishes.
			visible = true;
			slideDirection = (value) ? 0 : 1;
		}
		
		slide(0);
	}
	
	public final boolean isVisible()
	{
		return visible;
	}
	
	public final boolean isClosing()
	{
		// True only while a close slide is still running.
		return ((slideTimer != 0) && (slideDirection == 1));
	}
	
	public final int getPressedAction()
	{
		return pressedAction;
	}
	
	/**
	 * Keys are ignored while hidden or sliding. Up and down wrap the cursor at both ends.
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
                if (flags[cursor] == 0)
                    break;
                
                // pressedAction 6 or 7 lights the matching arrow in paint until handleKeyRelease
                // or clearPressed resets it.
                pressedAction = 6;
                
                if (frameCounts[cursor] > 0)
                {
                    // The frame index wraps, so stepping left from 0 goes to the last frame.
                    --frameIndexes[cursor];
                    
                    if (frameIndexes[cursor] < 0)
                        frameIndexes[cursor] = frameCounts[cursor] - 1;
                }
                
                listener.onCommand(actionCodes[cursor]);
            
                return true;
            }

            case 8:
            case 8192:
            {
                if (flags[cursor] == 0)
                    break;
                
                pressedAction = 7;
                
                if (frameCounts[cursor] > 0)
                {
                    ++frameIndexes[cursor];
                            
                    if (frameIndexes[cursor] == frameCounts[cursor])
                        frameIndexes[cursor] = 0;
                }
                
                listener.onCommand(actionCodes[cursor]);
            
                return true;
            }

            case 16:
            case 32:
            case 4096:   //press menu item
            {
                listener.onCommand(actionIds[cursor]);

                // Negative action ids are passed to the listener but reported as not consumed.
                if (actionIds[cursor] >= 0)
                    return true;	
                break;
            }
        }
        
        return false;
    }
	
	/**
	 * Clears the arrow highlight only for the left and right key codes.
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
				pressedAction = -1;
				
				break;
                        }
		}
	}
	
	/**
	 * The hit box is 150 px wide and centred. Its leftmost 50 px act as the left arrow and its
	 * rightmost 35 px as the right arrow on rows with flags.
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
		
		// idx counts rows up from the bottom, while the cursor counts from the top, hence count -
		// 1 - idx. Each row occupies rowHeight plus a 3 px gap.
		for (int idx = 0; idx < count; idx++)
			if ((my >= topOffset + 3 + idx * (rowHeight + 3)) && (my <= topOffset + 3 + idx * (rowHeight + 3) + rowHeight))
				if ((mx >= ((screenWidth - 150) >> 1)) && (mx <= ((screenWidth + 150) >> 1)))
				{
					cursor = count - 1 - idx;
					
					if ((flags[cursor] != 0) && (mx <= ((screenWidth - 150) >> 1) + 50))
					{
						pressedAction = 6;
						
						if (frameCounts[cursor] > 0)
						{
							--frameIndexes[cursor];
							
							if (frameIndexes[cursor] < 0)
								frameIndexes[cursor] = frameCounts[cursor] - 1;
						}
						
						listener.onCommand(actionCodes[cursor]);

						return true;
					}

					if ((flags[cursor] != 0) && (mx >= ((screenWidth + 150) >> 1) - 35))
					{
						pressedAction = 7;
						
						if (frameCounts[cursor] > 0)
						{
							++frameIndexes[cursor];
							
							if (frameIndexes[cursor] == frameCounts[cursor])
								frameIndexes[cursor] = 0;
						}
						
						listener.onCommand(actionCodes[cursor]);

						return true;
					}
					
					listener.onCommand(actionIds[cursor]);
					
					if (actionIds[cursor] >= 0)
						return true;
					
					break;
				}
		
		return false;
	}
	
	public final void clearPressed()
	{
		pressedAction = -1;
	}

	/**
	 * tick is the elapsed time subtracted from slideTimer. Position is interpolated over the
	 * 150-tick slide, using elapsed = 150 - slideTimer.
	 */
	public final void slide(int tick)
	{
		if (slideTimer > 0)
		{
			slideTimer -= tick;
			
			if (slideTimer <= 0)
			{
				// The panel becomes hidden only when a close slide ends. The cursor returns to the
				// top row for the next open.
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
	
	public final void paint(Graphics g)
	{
            if (!visible)
                return;

            FrameSkin font8x11 = resources.getTile(1);
            FrameSkin auxiliary8x11 = resources.getTile(2);
            
            g.setOrigin(0, slideY);
            
            // The top of the panel sits just high enough to fit every row, the title and the help
            // strip. For example, with screenHeight 320, topOffset 30, 3 rows and rowHeight 20, y
            // = 320 - (30 + 69 + 6) = 215.
            int y = screenHeight - (topOffset + count * (rowHeight + 3) + 6) - ((showTitle) ? 18 : 0) - ((showHelp) ? 31 : 0);
            // Centres a 182 px panel (150 plus 32). For example, screenWidth 240 gives x = 29.
            int x = ((screenWidth - 150 - 32) >> 1);
            
            listener.drawFramedBox(g, renderer, x, y, screenWidth - (x << 1), screenHeight - y, false);
            
            y += 2;
            
            if (showHelp)
            {
                g.drawLine(x + 2, y, screenWidth - x - 2 - 1, y, 0x4E4E4E);
                g.fillRect(x + 2, y + 1, screenWidth - (x + 2 << 1), 29, 0x2D2D2D);
                g.drawLine(x + 2, y + 31 - 1, screenWidth - x - 2 - 1, y + 31 - 1, 0x4E4E4D);

                int iconY = y + 15;
                
                // Four help icons with a 36 px pitch span 108 px, centred on the screen.
                int i = (screenWidth - 108) >> 1;
                
                for (int idx = 0; idx < 4; idx++)
                {
                    if (highlight == idx)
                    {
                        // The highlight frame is drawn first so the icon appears on top of it.
                        renderer.setFrame(16);
                        renderer.draw(g, i, iconY);
                    }
                    
                    this.renderer.setFrame(idx + 11);
                    this.renderer.draw(g, i, iconY);
                    
                    i += 36;
                }

                y += 31;
            }
            
            if (showTitle)
            {
                g.fillRect(x + 2, y, screenWidth - (x + 2 << 1), 18, 0x2D2D2D);
                auxiliary8x11.drawCentered(g, titleImage, (screenWidth >> 1) + 4, y + 9);
                
                y += 18;
            }
            
            // Rows are painted top-down in cursor order, matching the reversed hit test in
            // handlePointer.
            for (int idx = 0; idx < count; idx++)
            {
                int buttonX = x + BTN_TEXT_OFFSET;
                int buttonY = y + 6 + idx * (rowHeight + 3);
                
                listener.drawHorizontalStrip(g, this.renderer, (cursor == idx) ? 5 : 3, (cursor == idx) ? 6 : 4, (cursor == idx) ? 8 : 7, buttonX - 10, buttonY, 160);
                System.out.println(" i am in first if");
                
                // buttonX becomes the row's text centre. The arrows sit 75 px to either side of
                // it.
                buttonX += 83;
                
                if (flags[idx] != 0)
                {
                    if  ((flags[idx] & ARROWS_ENLARGE_FLAG) != 0)
                    {
                        renderer.setFrame((cursor == idx) && (pressedAction == 6) ? 20 : 19);
                        renderer.draw(g, buttonX - 75 + BTN_ARROW_OFFSET_LEFT, buttonY + (rowHeight - renderer.frame.height >> 1));
                    }
                    
                    if ((flags[idx] & ARROWS_SHRINK_FLAG) != 0)
                    {
                        renderer.setFrame((cursor == idx) && (pressedAction == 7) ? 20 : 19);
                        renderer.draw(g, buttonX + 75, buttonY + (rowHeight - renderer.frame.height >> 1), 0x80000000);
                    }
                    
                    if (frameCounts[idx] > 0)
                        font8x11.drawCentered(g, frames[idx][frameIndexes[idx]], buttonX, buttonY + (rowHeight >> 1));
                    else
                        font8x11.drawCentered(g, icons[idx], buttonX, buttonY + (rowHeight >> 1));
                }
                else
                    font8x11.drawCentered(g, icons[idx], buttonX, buttonY + (rowHeight >> 1));
            }
            
            g.setOrigin(0, 0);
	}
	
} // class
