package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ScreenHost extends Canvas implements Runnable {
	private int stateFlags;
	private GameCanvas resources;
	private Game gameModel;
	private int originX;
	private int originY;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;
	private int screenWidth;
	private int screenHeight;
	private int bottomBarHeight;
	private int state;
	private int subState;
	private boolean paused;
	private BoardView board;
	private TextBuffer hero;
	private TextBuffer leftCardImage;
	private TextBuffer[] enemies;
	private int cursorX;
	private int cursorY;
	private TextBuffer commandText;
	private TextBuffer hintText;
	private boolean animating;
	private boolean dirtyFlag;
	private StatusPanel statusPanel;
	private Sprite primaryButton;
	private Sprite borderStyle;
	private Sprite iconSprite;
	private CommandBar commands;
	private Bitmap atlas;
	private Bitmap firstRowTile;
	private int columnWidth;
	private int cols;
	private int tileSize;
	private Rect byteBuffer;
	private int bufferSize;
	private int[] itemWidths;
	private int[] displayedValues;
	private Bitmap fontSmall;
	private int focusIndex;
	private int screenState;
	private boolean flipSides;
	private boolean animating2;
	private int pathX;
	private int pathY;
	private int bestSlot;
	private Overlay overlay;
	private boolean confirmingExit;
	private Rect settings;
	private static final int[] PALETTE_MAIN;

	private void drawFrame(Graphics g) {
		if (this.dirtyFlag) {
			drawFramedBox(g, this.borderStyle,
					(this.screenWidth - 216) >> 1, this.screenHeight - (28 + this.bottomBarHeight),
					216, 28 + this.bottomBarHeight, false);
			this.statusPanel.paint(g);
		}

		if (this.animating)
			drawMessage(g);
		int hoverCard;
		if (this.bufferSize > 0) {
			// While bufferSize is positive a hand transition is running. The seat shrinking back
			// is the previous player, wrapping from player 0 to the last one.
			if ((hoverCard = Game.getCurrentPlayer() - 1) < 0)
				hoverCard = Game.getPlayerCount() - 1;
			drawHand(g, this.bufferSize, Game.getCurrentPlayer(), hoverCard);
		} else
			drawHand(g, -1, (this.stateFlags & 0x40000) == 0 ? this.bestSlot : Game.getCurrentPlayer(), -1);

		if (this.paused && this.overlay != null)
			this.overlay.paint(g);

		this.commands.paint(g);

		if (this.confirmingExit) {
			drawFramedBox(g, this.borderStyle,
					(this.screenWidth - 176) >> 1, 60, 176, 200, true);
			this.board.paint(g, true, this.screenWidth >> 1, 160);
		}
	}

	private void drawCardSlot(Graphics g, int x, int y, int width, int height, int slotType,
			TextBuffer cardLabel, int cursorTexture, boolean trackPosition) {
		int isNormalCard;
		FrameSkin gc;
		// Bit 0x2 of cursorTexture picks the alternate skin with frames 12, 19 and height+12
		// instead of 0, height+6, 18 and height. Bit 0x1 draws the label.
		if ((isNormalCard = (cursorTexture & 0x2) == 0 ? 1 : 0) != 0)
			gc = this.resources.getTile(1);
		else
			gc = this.resources.getTile(0);

		this.primaryButton.setFrame(isNormalCard != 0 ? 0 : 12);
		int cornerWidth = this.primaryButton.frame.width;

		this.primaryButton.setFrame(isNormalCard != 0 ? (height + 6) : 19);
		this.primaryButton.draw(g, x, y);
		int leftCornerWidth = this.primaryButton.frame.width;

		int rightCornerWidth;
		if (isNormalCard != 0) {
			this.primaryButton.setFrame(18);
			rightCornerWidth = this.primaryButton.frame.width;
			this.primaryButton.draw(g, x + width - rightCornerWidth, y);
		} else {
			this.primaryButton.setFrame(19);
			rightCornerWidth = this.primaryButton.frame.width;
			this.primaryButton.draw(g, x + width - rightCornerWidth, y, 536870912);
		}

		this.byteBuffer.set(x + leftCornerWidth, 0, width - leftCornerWidth - rightCornerWidth, this.screenHeight);

		if (this.byteBuffer.intersects(g.clip)) {
			g.saveClip();
			g.clipTo(this.byteBuffer);
			this.primaryButton.setFrame(isNormalCard != 0 ? height : height + 12);
			int innerWidth = width - (leftCornerWidth + rightCornerWidth);
			// The middle is tiled past innerWidth by one step and the clip trims the last tile.
			// The step is the width of frame 0 or 12, measured before the frame is changed.
			for (int offset = 0; offset < innerWidth + cornerWidth; offset += cornerWidth)
				this.primaryButton.draw(g, x + offset + leftCornerWidth, y);
			g.restoreClip();
		}
		if ((cursorTexture & 0x1) != 0)
			gc.drawCentered(g, cardLabel, x + (width >> 1) + 7, y + 12);
		// itemWidths keeps the centre x of seats 0..3 only.
		if (trackPosition && slotType >= 0 && slotType < 4)
			this.itemWidths[slotType] = x + (width >> 1);
	}

	private void drawCardSlotSimple(Graphics g, int x, int y, int width, int height, int slotType,
			TextBuffer cardLabel, int cursorTexture) {
		this.drawCardSlot(g, x, y, width, height, slotType, cardLabel, cursorTexture, false);
	}

	private void computeSpacing() {
		this.tileSize = 96;
		this.cols = 48;
		int totalLogicalWidth;
		// Seats are 48 wide, and the active one is 96. If cols*(players-1)+96 reaches
		// screenWidth-3, cols shrinks enough to fit. With 4 players on a 240 screen: 48*3+96 = 240
		// >= 237, so cols -= 1+3/3, giving 46 and a row width of 234.
		if ((totalLogicalWidth = this.cols * (Game.getPlayerCount() - 1) + this.tileSize) >= this.screenWidth - 3)
			this.cols -= 1 + (totalLogicalWidth - this.screenWidth + 3) / (Game.getPlayerCount() - 1);
	}

	/**
	 * This reads tileSize and cols, so computeSpacing must run first. The remaining width is split
	 * into players+1 equal gaps. With 240, 96, 46 and 4 players: (240-96-138)/5 = 1.
	 */
	private void computeColumnWidth() {
		this.columnWidth = this.screenWidth;
		this.columnWidth -= this.tileSize;
		this.columnWidth -= this.cols * (Game.getPlayerCount() - 1);
		this.columnWidth /= (Game.getPlayerCount() + 1);
	}

	private void drawHand(Graphics g, int cardToMove, int cardToDraw, int cardToDrawPos) {
		int dy = 0, dx = 0;

		if (cardToDraw == -1)
			cardToDraw = 0;

		this.primaryButton.setFrame(24);
		int dxIncr = this.primaryButton.frame.width;

		for (; dx < this.screenWidth; dx += dxIncr)
			this.primaryButton.draw(g, dx, dy);

		if (cardToMove < 0)
			cardToMove = 0;
		if (cardToMove > 600)
			cardToMove = 600;

		// cardToMove is clamped to 0..600. The drawn seat widens by scaledCardMove and the hovered
		// seat narrows by the same amount, so the row width stays constant. With tileSize 96 and
		// cols 48, cardToMove 300 gives 48*300/600 = 24, so the seats are 72 and 72 wide.
		int scaledCardMove = ((this.tileSize - this.cols) * (600 - cardToMove)) / 600;

		for (int i = 0; i < Game.getPlayerCount(); i++) {
			int cardHeight = Game.getPlayer(i).getColorIndex();
			// dy is reused here as the running x offset of earlier seats. It is still 0 while the
			// top strip is tiled above.
			int leftCardCorner = this.columnWidth * (i + 1) + dy;

			if (i == cardToDraw) {
				this.drawCardSlot(g, leftCardCorner, 0, this.cols + scaledCardMove,
						cardHeight, i, null, 0, true);
				// The value label is drawn only once the slide has finished (cardToMove 0), over a
				// full tileSize slot.
				if (cardToMove == 0) {
					int iCardValue = this.displayedValues[i];
					this.appendNumber(iCardValue, this.hero);
					this.drawCardSlotSimple(g, leftCardCorner, 0, this.tileSize, cardHeight, i, this.hero, 1);
				}
				dy += (this.cols + scaledCardMove);
			} else if (i == cardToDrawPos) {
				this.drawCardSlot(g, leftCardCorner, 0, this.tileSize - scaledCardMove,
						cardHeight, i, null, 2, true);

				dy += (this.tileSize - scaledCardMove);
			} else {
				this.drawCardSlot(g, leftCardCorner, 0, this.cols,
						cardHeight, i, null, 2, true);

				dy += this.cols;
			}
		}
	}

	private void drawPiles(Graphics g) {
		FrameSkin theme;
		theme = this.resources.getTile(1);
		this.borderStyle.setFrame(22);
		int linePosY = this.screenHeight - this.bottomBarHeight;

		int borderStyleWidth = this.borderStyle.frame.width;
		for (int x = 0; x < this.screenWidth; x += borderStyleWidth)
			this.borderStyle.draw(g, x, linePosY);

		int themeHeight = theme.getHeight();
		// The text is centred vertically in the bottom bar. A 30-pixel bar with 14-pixel text
		// starts 8 below the bar top.
		int y = this.screenHeight - this.bottomBarHeight + ((this.bottomBarHeight - themeHeight) >> 1);

		if (this.cursorX >= 0)
			theme.drawText(g, this.commandText, 4, y);
		if (this.cursorY >= 0) {
			int themeWidth = theme.getWidth(this.hintText);
			theme.drawText(g, this.hintText, this.screenWidth - themeWidth - 4, y);
		}
	}

	private void updateHighlight(int x, int y) {
		// While animating2 is set, the requested cursor is only stored in pathX and pathY, and the
		// labels are left alone.
		if (this.animating2) {
			this.pathX = x;
			this.pathY = y;
			return;
		}
		if (this.cursorX != x) {
			// Text is fetched only when the index changes. A negative index hides the label in
			// drawPiles.
			if ((this.cursorX = x) >= 0)
				GameCanvas.getTextWith(this.cursorX, this.commandText);
		}
		if (this.cursorY != y) {
			if ((this.cursorY = y) >= 0)
				GameCanvas.getTextWith(this.cursorY, this.hintText);
		}
	}

	public final void drawFramedBox(Graphics g, Sprite boxSpr, int x, int y, int width, int height,
			boolean fill) {
		drawFramedBoxCore(g, boxSpr, 1, 0, 2, 15482, x, y, width, height, fill, true);
	}

	private void drawFramedBoxCore(Graphics g, Sprite boxSpr, int cornerTopLeft, int borderTopHoriz,
			int borderBottomHoriz, int fillColor, int x, int y, int width, int height,
			boolean fill, boolean hollowInside) {
		int oldTranslateX = g.translateX, oldTranslateY = g.translateY;

		// corners; the bottom ones only when the box is closed
		boxSpr.setFrame(1);
		boxSpr.draw(g, x, y);
		int cornerW = boxSpr.frame.width,
				cornerHeight = boxSpr.frame.height;

		// Bottom corners and the bottom edge are drawn only for a closed box.
		if (fill)
			boxSpr.draw(g, x, y + height - cornerHeight, 1073741824);
		boxSpr.draw(g, x + width - cornerW, y, 536870912);
		if (fill)
			boxSpr.draw(g, x + width - cornerW, y + height - cornerHeight, 1610612736);

		// horizontal sides
		boxSpr.setFrame(0);
		int borderHeight = boxSpr.frame.height;
		int edgeW = boxSpr.frame.width;
		int edgeX = x + cornerW;
		int edgeWidth = width - (cornerW << 1);
		g.setClip(edgeX, 0, edgeWidth, this.screenHeight);
		for (int edgeEnd = edgeWidth + edgeX; edgeX < edgeEnd; edgeX += edgeW) {
			boxSpr.draw(g, edgeX, y);
			if (fill)
				boxSpr.draw(g, edgeX, y + height - cornerHeight, 1073741824);
		}

		// vertical sides
		boxSpr.setFrame(2);
		int sideH = boxSpr.frame.height;
		int sideW = boxSpr.frame.width;
		// A closed box (fill true) stops its sides at the bottom corner. An open box runs them
		// down to the screen bottom.
		int sideEnd = (fill ? y + height - cornerHeight : this.screenHeight) + oldTranslateY;
		int sideY = y + cornerHeight + oldTranslateY;
		// The vertical sides are drawn with the translation removed, so sideY and sideEnd already
		// include oldTranslateY. The clip below is therefore in screen coordinates. The
		// translation is put back at the end, but the clip is left at full screen.
		g.setTranslation(0, 0);
		g.setClip(0, sideY, this.screenWidth, sideEnd - sideY);
		for (; sideY < sideEnd; sideY += sideH)
			boxSpr.draw(g, x, sideY);
		for (int rightY = y + cornerHeight + oldTranslateY; rightY < sideEnd; rightY += sideH)
			boxSpr.draw(g, x + width - cornerW, rightY, 536870912);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);

		// inside filling
		if (hollowInside)
			g.fillRect(x + sideW, y + borderHeight + oldTranslateY, width - (cornerW << 1),
					(fill ? y + height - cornerHeight : this.screenHeight) - (y + borderHeight), 15482);
		g.setTranslation(oldTranslateX, oldTranslateY);
	}

	/* Draws a horizontal strip: a left cap, a right cap, and the middle frame tiled between them. */
	public final void drawHorizontalStrip(Graphics g, Sprite horizStripeSpr, int cornerFrame, int middleFrame,
			int rightFrame, int x, int y, int width) {

		horizStripeSpr.setFrame(cornerFrame);
		int cornerW = horizStripeSpr.frame.width;

		horizStripeSpr.draw(g, x, y);
		horizStripeSpr.setFrame(rightFrame);
		int rightW = horizStripeSpr.frame.width;

		horizStripeSpr.draw(g, x + width - rightW, y);

		horizStripeSpr.setFrame(middleFrame);
		int w = horizStripeSpr.frame.width;

		g.saveClip();
		g.setClip(x + cornerW, 0, width - (cornerW + rightW), this.screenHeight);
		for (int tileX = x + cornerW; tileX < x + width - rightW; tileX += w) {
			horizStripeSpr.draw(g, tileX, y);
		}
		g.restoreClip();
	}

	private void drawBackground(Graphics g) {
		drawTiledArea(g, 0, 0, this.screenWidth, this.screenHeight);
	}

	private void drawTiledArea(Graphics g, int x, int y, int w, int h) {
		if (this.atlas != null) {
			g.saveClip();
			g.setClip(x, y, w, h);

			final int atlasTileWidth = this.atlas.getWidth(),
					atlasTileHeight = this.atlas.getHeight(),
					maxX = x + w,
					maxY = y + h;

			for (int dy = y; dy < maxY; dy += atlasTileHeight)
				for (int dx = x; dx < maxX; dx += atlasTileWidth)
					g.drawImage((dy == y) ? this.firstRowTile : this.atlas, dx, dy);
			g.restoreClip();
		} else {
			this.settings.set(x, y, w, h);
			g.fillRect(this.settings, 15482);
		}
	}

	public final void drawCachedScreen(Graphics g) {
		if (this.fontSmall != null) {
			g.drawImage(this.fontSmall, 0, 0);
		}
	}

	private void drawTable(Graphics g, boolean drawAssets) {
		// Only the top 420 rows are repainted, and the caller's clip is replaced.
		g.setClip(0, 0, this.screenWidth, 420);
		drawTiledArea(g, 0, 0, this.screenWidth, 420);

		switch (this.state) {
			case 28:
			case 30:
				drawSidePanel(g, Game.getCurrentPlayer(),
						(this.flipSides ? 1 : 0), drawAssets);
				drawSidePanel(g, this.focusIndex,
						(this.flipSides ? 0 : 1), drawAssets);
				break;
			// State 29 always shows the selection markers, whatever drawAssets says.
			case 29:
				drawSidePanel(g, Game.getTradePlayer(0), (this.flipSides ? 1 : 0), true);
				drawSidePanel(g, Game.getTradePlayer(1),
						(this.flipSides ? 0 : 1), true);
				break;
			default:
				drawSidePanel(g, Game.getTradePlayer(0), (this.flipSides ? 1 : 0), drawAssets);
				drawSidePanel(g, Game.getTradePlayer(1),
						(this.flipSides ? 0 : 1), drawAssets);
		}
	}

	private void drawSidePanel(Graphics g, int playerId, int sideIndex, boolean drawAssets) {
		int edgePad = (sideIndex == 0) ? -18 : 18;
		int edgeX = (sideIndex == 0) ? 36 : this.screenWidth - 36 - 22;

		System.out.println("xSeparation:" + edgePad);
		System.out.println("xStart:" + edgeX);
		System.out.println("TRADE_PROPS_START_X :36");
		System.out.println("m_iWinWidth - TRADE_PROPS_START_X - TRADE_PROPS_W:" + (this.screenWidth - 36 - 22));
		int gprLineNum = 0,
				filledProps = 0;
		// There are 8 rows: rows 0 and 7 hold 2 slots, the others 3, so filledProps walks slots
		// 0..21. An empty slot (-1) still advances the slot index but takes no column, and a row
		// with no property takes no line.
		for (int row = 0; row < 8; row++) {
			int rowPropsNum = (row == 0 || row == 7) ? 2 : 3,
					colsUsed = 0;

			boolean foundProp = false;
			for (int col = 0; col < rowPropsNum; col++) {

				if (Game.getPropertyAt(filledProps) == -1) {
					filledProps++;
					continue;
				}

				boolean hasProp = false;
				if (Game.getPlayer(playerId).ownsProperty(Game.getPropertyAt(filledProps))) {
					hasProp = true;
					this.iconSprite.setFrame(row + 21);
				} else
					this.iconSprite.setFrame(row + 29);

				// Each further column steps 18 outward (leftward on side 0) and 9 up. On line 2,
				// column 1 of the right side: x = screenWidth-58+18 and y = 70+36-9 = 97.
				int aX = edgeX + (colsUsed * edgePad);
				int aY = 70 + (gprLineNum * 18) - (colsUsed * 9);
				System.out.println("TRADE_PROPS_ROW_Y_SEPARATION:18");
				System.out.println("TTRADE_PROPS_Y_SEPARATION:9");
				System.out.println("TRADE_PROPS_START_Y:70");
				System.out.println("x:" + aX);
				System.out.println("y:" + aY);

				this.iconSprite.draw(g, aX, aY);

				if (drawAssets) {
					if (Game.isPropertySelected(filledProps)) {
						if (hasProp) {
							this.iconSprite.setFrame(5);
							if (sideIndex == 1)
								this.iconSprite.draw(g, aX + 4, aY, 536870912);
							else
								this.iconSprite.draw(g, aX, aY);
						}
					}
				}
				foundProp = true;
				colsUsed++;
				filledProps++;
			}

			if (foundProp)
				gprLineNum++;
		}

		int currentX = (sideIndex == 0) ? 30 : this.screenWidth - 30;
		// Cards form two columns of two. The x values are 30 and 62 on the left, and
		// screenWidth-30 and screenWidth-62 on the right. Within each column y is 230 then 252, so
		// card numbers run down one column before moving to the next.
		for (int card = 0; (sideIndex == 0) ? currentX <= 62
				: currentX >= this.screenWidth - 30 - 32; currentX += (sideIndex == 0) ? 32
						: -32) {

			for (int y = 230; y <= 252; y += 22, card++) {
				boolean hasProp = false;
				if (Game.getPlayer(playerId).ownsCard(card)) {
					hasProp = true;
					this.iconSprite.setFrame(card + 41);
				} else
					this.iconSprite.setFrame(card + 37);

				this.iconSprite.draw(g, currentX, y);
				System.out.println("TRADE_CARD_Y_1:230");
				System.out.println("TRADE_CARD_Y_SEPARATION:22");
				System.out.println("TRADE_CARD_ARROW_X_R:-13");
				System.out.println("TRADE_CARD_ARROW_X_L:-20");

				if (drawAssets) {

					if (Game.isCardSelected(card)) {
						if (hasProp) {
							this.iconSprite.setFrame(5);
							if (sideIndex == 0)
								this.iconSprite.draw(g, currentX - 20, y - 11);
							else
								this.iconSprite.draw(g, currentX - 13, y - 11, 536870912);
						}
					}
				}
			}
		}
	}

	private void drawPlayerInfo(Graphics g, int sprIndex, int[] xY, boolean hasTraded) {

		// This must reproduce drawSidePanel's layout for slot screenState. Groups 1..8 map to rows
		// 0..7, gprLineNum counts the non-empty rows up to this one starting from -1, and colNum
		// skips empty slots earlier in the group.
		int slot = this.screenState;
		int group = Game.getColorGroup(Game.getPropertyAt(slot)),
				indexInGroup = Game.getIndexInGroup(group, slot),
				gprLineNum = -1;
		for (int i = 1; i <= group; i++) {
			int rowPropsNum = (i == 1 || i == 8) ? 2 : 3;

			for (int j = 0; j < rowPropsNum; j++) {
				if (Game.getPropertyAt(Game.getGroupSlot(i, j)) != -1) {
					gprLineNum++;
					break;
				}

			}
		}
		int emptyProps = 0;
		for (int i = 0; i < indexInGroup; i++) {

			if (Game.getPropertyAt(Game.getGroupSlot(group, i)) == -1)
				emptyProps++;

		}
		int colNum = indexInGroup - emptyProps;

		int propsXSeparation = 18;
		int x = hasTraded ? (36 - (colNum
				* propsXSeparation)) : (this.screenWidth - 36
						- 22 + (colNum * propsXSeparation));
		int y = 18 * gprLineNum
				- (colNum * 9)
				+ 70;

		xY[0] = x;
		xY[1] = y;

		this.iconSprite.setFrame(sprIndex);
		// On the right side the selection frame 5 is drawn 4 to the right with the same extra
		// argument as in drawSidePanel, so both markers coincide.
		if (!hasTraded && sprIndex == 5) {
			this.iconSprite.draw(g, xY[0] + 4, xY[1], 536870912);
			return;
		}
		this.iconSprite.draw(g, xY[0], xY[1]);
	}

	/* Draws the given icon frame at the card slot chosen by screenState */
	private void drawSeatMarker(Graphics g, int sprIndex, boolean isRed) {

		// screenState 23..26 maps to card 23..26 minus 23 in drawSidePanel's order. 25 and 26 are
		// the second column, and 23 and 25 are the top row (y 230).
		int aX = isRed ? 30 + ((this.screenState - 23) >= 2 ? 32 : 0) : this.screenWidth - 30
				+ (-((this.screenState - 23) >= 2 ? 32 : 0));
		int aY = 230 + ((this.screenState == 23 || this.screenState == 25) ? 0
				: 22);

		this.iconSprite.setFrame(sprIndex);

		if (sprIndex == 5) {
			if (isRed)
				this.iconSprite.draw(g, aX - 20, aY - 11);
			else
				this.iconSprite.draw(g, aX - 13, aY - 11, 536870912);
		} else {
			this.iconSprite.draw(g, aX, aY);
		}
	}

	private void drawTradeDialog(Graphics g, int slot) {
		FrameSkin pfi, gc;
		pfi = this.resources.getTile(4);
		gc = this.resources.getTile(3);

		int propertyId = Game.getPropertyAt(slot);
		int x,
				y;
		x = (this.screenWidth - 166) >> 1;
		y = (this.screenHeight - 278) >> 1;
		g.setClip(x, y, 166, 278);
		// From here on, coordinates are relative to the 166x278 card centred on screen. The
		// translation and clip are reset to origin and full screen at the end, not restored.
		g.setTranslation(x, y);

		this.settings.set(0, 0, 166, 278);
		g.fillRect(this.settings, 0xFFFFFF);

		this.settings.set(9, 9, 148, 260);
		g.drawRect(this.settings);

		this.settings.set(17, 17, 132, 52);
		// Colour groups are 1-based, hence the -1 into PALETTE_MAIN.
		g.fillRect(this.settings, PALETTE_MAIN[Game.getColorGroup(propertyId) - 1]);

		this.settings.set(16, 16, 134, 54);
		g.drawRect(this.settings);

		GameCanvas.getTextWith(210, this.leftCardImage);
		pfi.drawCentered(g, this.leftCardImage, 84 - 1, 28 - 1);
		GameCanvas.getTextWith(slot + 88, this.leftCardImage);
		this.hero.setLength(0);
		this.hero.append(this.leftCardImage.toString().toUpperCase());
		gc.drawCentered(g, this.hero, 84 - 1, 50 - 1);
		GameCanvas.getTextWith(211, this.leftCardImage);
		this.enemies[0].setLength(0);
		this.appendNumber(Game.getRent(propertyId, 0), this.enemies[0]);
		// format returns the buffer that is kept, so leftCardImage may refer to a new object after
		// each call.
		this.leftCardImage = this.leftCardImage.format(this.enemies);
		pfi.drawCentered(g, this.leftCardImage, 84 - 1, 84 - 1);

		GameCanvas.getTextWith(212, this.leftCardImage);
		pfi.drawLeftAligned(g, this.leftCardImage, 21 - 1, 98 - 1);
		GameCanvas.getTextWith(213, this.leftCardImage);
		pfi.drawRightAligned(g, this.leftCardImage, 147 - 1, 98 - 1);
		for (int i = 0; i < 8; i++) {
			this.hero.setLength(0);
			this.hero.append(i + 1);

			pfi.drawCentered(g, this.hero, 60 - 1, 112 + (i * 13) - 1);
			this.hero.setLength(0);
			// Rent rows show levels 1..8. Level 0 is the headline rent above.
			this.appendNumber(Game.getRent(propertyId, i + 1), this.hero);
			pfi.drawRightAligned(g, this.hero, 133 - 1, 112 + (i * 13) - 1);
		}

		GameCanvas.getTextWith(214, this.leftCardImage);
		pfi.drawCentered(g, this.leftCardImage, 84 - 1, 219 - 1);
		GameCanvas.getTextWith(215, this.leftCardImage);
		pfi.drawLeftAligned(g, this.leftCardImage, 17 - 1, 232 - 1);
		GameCanvas.getTextWith(216, this.leftCardImage);
		pfi.drawLeftAligned(g, this.leftCardImage, 17 - 1, 244 - 1);
		GameCanvas.getTextWith(217, this.leftCardImage);
		pfi.drawLeftAligned(g, this.leftCardImage, 17 - 1, 256 - 1);

		this.hero.setLength(0);
		this.hero.append("=");
		for (int i = 0; i < 3; i++)
			pfi.drawCentered(g, this.hero, 72 - 1, 232 + (i * 12) - 1);

		GameCanvas.getTextWith(218, this.leftCardImage);
		this.enemies[0].setLength(0);
		this.appendNumber(Game.getCost(propertyId, 0), this.enemies[0]);
		this.leftCardImage = this.leftCardImage.format(this.enemies);
		pfi.drawRightAligned(g, this.leftCardImage, 155 - 1, 232 - 1);

		GameCanvas.getTextWith(218, this.leftCardImage);
		this.enemies[0].setLength(0);
		this.appendNumber(Game.getCost(propertyId, 1), this.enemies[0]);
		this.leftCardImage = this.leftCardImage.format(this.enemies);
		pfi.drawRightAligned(g, this.leftCardImage, 155 - 1, 244 - 1);

		GameCanvas.getTextWith(219, this.leftCardImage);
		this.enemies[0].setLength(0);
		this.appendNumber(Game.getCost(propertyId, 2), this.enemies[0]);
		this.leftCardImage = this.leftCardImage.format(this.enemies);
		pfi.drawRightAligned(g, this.leftCardImage, 155 - 1, 256 - 1);

		g.setTranslation(0, 0);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	private void drawCachedDialog(Graphics g) {

		int x,
				y;
		x = (this.screenWidth - 166) >> 1;
		y = (this.screenHeight - 278) >> 1;
		g.setTranslation(0, 0);
		g.setClip(x, y, 166, 278);

		// The whole cached image is drawn, but the clip limits the refresh to the dialog
		// rectangle.
		g.drawImage(this.fontSmall, 0, 0);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setTranslation(0, 0);
	}
}
