package unnamed;

/**
 * The board view: draws the hex map of the current board with its ring of squares, owners,
 * units, mortgages, special buildings, map items, the players' tokens, the selection marker,
 * the candidate cells and the cursor; runs the camera, the token walks and jail flights, the
 * dice and the placement effects; and draws the miniature of the map and a few icons for the
 * host's panels.
 *
 * Cells are flat-topped hexes in columns. Odd columns sit half a row higher than even ones.
 * Directions: 0 N (c, r-1), 1 S (c, r+1); odd c: 2 (c-1, r-1), 3 (c+1, r-1), 4 (c-1, r),
 * 5 (c+1, r); even c: 2 (c-1, r), 3 (c+1, r), 4 (c-1, r+1), 5 (c+1, r+1).
 *
 * The camera is the world point drawn at the centre of the screen. Everything is read from the
 * model (BoardTables) and resynchronised every tick, so changes made by the model without a
 * reset() (AI building, items) show at once. No board art exists: everything is drawn with the
 * Graphics primitives; the only sprite is the dice sprite the host hands over.
 */
public final class BoardRenderer {

    // Main map geometry (pixels). Regular flat-topped hexes tile at 3/4 width and full height.
    private static final int HEX_W = 36;
    /**
     * COL_PITCH is 3/4 of HEX_W (27 of 36), and ROW_PITCH equals HEX_H. An odd column is shifted
     * up by ROW_PITCH / 2 = 16.
     */
    private static final int HEX_H = 32;
    private static final int COL_PITCH = 27;
    private static final int ROW_PITCH = 32;

    // Miniature geometry of the setup preview.
    private static final int MINI_PITCH = 10;

    // Grid margin (cells) around the map.
    private static final int MARGIN = 1;

    // Timings (ms).
    private static final int HOP_MS = 220;
    private static final int SETTLE_MS = 300;
    private static final int FLIGHT_MS = 1000;
    private static final int ROLL_MS = 1000;
    private static final int CELL_FX_MS = 1000;
    private static final int FIELD_FX_MS = 900;
    private static final int FIELD_GLOW_MS = 800;

    // Colours.
    private static final int SEA = 0x1F5F99;
    private static final int SEA_DARK = 0x174C7C;
    private static final int LAND = 0x6FA84A;
    private static final int LAND_EDGE = 0x5A9039;
    private static final int SQUARE = 0xF3EBD2;
    private static final int EDGE = 0x2D2D2D;
    private static final int MORTGAGE = 0x9A9A9A;
    private static final int HIGHLIGHT = 0xFFF200;
    private static final int WHITE = 0xFFFFFF;
    private static final int VALID = 0x00C040;
    private static final int INVALID = 0xED1C24;

    // Fill colours of the special ring kinds -1 start, -2 jail, -3 go to jail, -4 card, -5 tax,
    // -6 event, -7 bridge (index = -kind - 1).
    private static final int[] KIND_COLORS = {
        0xF4F4F4, 0xB0B0B0, 0xF4A6A6, 0xB9A0D8, 0xF6E3A0, 0x9AD3E8, 0x3B7FB8
    };

    // Offsets of tokens that share a cell, for 1..4 tokens (dx, dy pairs).
    private static final int[][] SHARE = {
        {0, 0},
        {-6, -1, 6, 1},
        {-7, -2, 7, -2, 0, 4},
        {-7, -3, 7, -3, -7, 4, 7, 4}
    };

    private final ScreenHost host;
    private final GameCanvas res;

    private Sprite diceSprite;

    // Half widths of one row of a main-map hex, per pixel row.
    private final int[] hexSpan = new int[HEX_H];

    // ---- cell cache (rebuilt from the model every tick) ----
    private boolean ready;
    private int ringLength;
    private int slotCount;
    private int[] slotColumn = new int[0];
    private int[] slotRow = new int[0];
    private int[] slotKind = new int[0];
    private int minCol, maxCol, minRow, maxRow;
    private int gridCol, gridRow, gridWidth, gridHeight;
    private int[] grid = new int[0];
    private int mapColumns, mapRows;

    // ---- camera ----
    private int cameraX, cameraY;
    private int targetX, targetY;
    private int followPlayer = -1;

    // ---- tokens ----
    private int playerCount;
    /**
     * The slot each token is drawn on, or -1 if it was never placed. During a walk or flight it
     * trails the model position.
     */
    private final int[] tokenSlot = {-1, -1, -1, -1};
    private int walkPlayer = -1;
    private int walkTarget;
    /**
     * Incremented by every new walk and by every stop or cancel. land() compares it after each
     * report to see whether the report started another walk.
     */
    private int walkSerial;
    private int hopFrom;
    /**
     * -1 means no hop is in flight; the walk sits between hops.
     */
    private int hopTo = -1;
    private int hopTime;
    private int hopDuration;
    private boolean paused;
    private int settlePlayer = -1;
    private int settleTime;
    private int flightPlayer = -1;
    private boolean flightPending;
    private int flightFrom;
    private int flightTo;
    private int flightTime;
    private boolean jailOverlay;
    private int tokenX, tokenY;
    // Height of the token above its ground point (hop or flight arc), left out by the camera.
    private int tokenLift;

    // ---- dice ----
    private int[] diceFaces = new int[0];
    private boolean diceVisible;
    private int diceRolling;
    private int diceTime;

    // ---- effects ----
    private int cellFxPhase;
    private int cellFxColumn, cellFxRow;
    private int cellFxTime;
    private int fieldFxPhase;
    private int fieldFxSlot;
    private int fieldFxTime;
    private int fieldSlot = -1;
    private boolean fieldFlag;
    private boolean fieldGlowPending;
    private int fieldGlow;
    private int clock;

    // ---- candidates and cursor ----
    private int[] candColumns = new int[0];
    private int[] candRows = new int[0];
    private int[] candCosts;
    private int candCount;
    private boolean candPlace;
    private boolean candPick;
    private int cursorIndex = -1;
    private boolean freeCursor;
    private int cursorColumn, cursorRow;
    private int originColumn, originRow;
    private ImageData costLabel;
    private boolean selectionMarker;

    // ---- miniature ----
    private int previewHeight;

    public BoardRenderer(BoardTables model, ScreenHost host, GameCanvas res) {
        // The model is static; nothing is read from it here because no board is loaded yet.
        this.host = host;
        this.res = res;
        for (int i = 0; i < HEX_H; i++) {
            hexSpan[i] = rowHalfWidth(HEX_W, HEX_H, i);
        }
    }

    public final void setDiceSprite(Sprite s) {
        diceSprite = s;
    }

    // =====================================================================================
    // Lifecycle
    // =====================================================================================

    /** Resynchronises everything from the model and drops the transient state. */
    public final void reset() {
        // Only the first reset puts the camera on slot 0. Later resets keep the camera where it is
        // and only clamp its target.
        boolean first = !ready;
        ready = true;
        syncCells();
        stopAnimations();
        clearCandidates();
        selectionMarker = false;
        paused = false;
        fieldSlot = -1;
        fieldGlow = 0;
        fieldGlowPending = false;
        jailOverlay = false;
        syncTokens();
        if (playerCount > 0) {
            KeyState current = BoardTables.currentPlayer();
            jailOverlay = current != null && current.isJailed();
        }
        if (first) {
            slotCentre(0);
            cameraX = targetX = tokenX;
            cameraY = targetY = tokenY;
        }
        // Only the target is clamped, so the camera then pans into range instead of jumping.
        clampTarget();
        rebuildPreview();
    }

    /** New game: the camera jumps onto the current player. */
    public final void layout() {
        if (!ready) {
            reset();
        }
        if (playerCount > 0) {
            focusPlayer(BoardTables.currentPlayerIndex(), true);
        }
    }

    /** End of a game: drops every animation, candidate, marker and effect. */
    public final void clear() {
        stopAnimations();
        clearCandidates();
        selectionMarker = false;
        paused = false;
        jailOverlay = false;
        fieldSlot = -1;
        fieldGlow = 0;
        fieldGlowPending = false;
        followPlayer = -1;
        targetX = cameraX;
        targetY = cameraY;
    }

    private void stopAnimations() {
        walkPlayer = -1;
        hopTo = -1;
        walkSerial++;
        settleTime = 0;
        flightPlayer = -1;
        flightPending = false;
        diceVisible = false;
        diceRolling = 0;
        cellFxPhase = 0;
        fieldFxPhase = 0;
    }

    public final void clearMarkers() {
        paused = false;
        selectionMarker = false;
        fieldSlot = -1;
        fieldGlow = 0;
        fieldGlowPending = false;
    }

    public final void clearEffects() {
        cellFxPhase = 0;
        fieldFxPhase = 0;
        diceVisible = false;
        diceRolling = 0;
    }

    // =====================================================================================
    // Tick
    // =====================================================================================

    public final void update(int ms) {
        // A zero or negative frame time is ignored, so the clock and the countdowns never run
        // backwards.
        if (!ready || ms <= 0) {
            return;
        }
        clock += ms;
        syncCells();
        // Jail flight: its target is the model position, read after the model moved the player.
        if (flightPlayer >= 0) {
            if (flightPending) {
                // A flight starts one tick after sendToJail(). By then the model has moved the
                // player, so the destination can be read.
                startFlight();
            } else {
                flightTime += ms;
                if (flightTime >= FLIGHT_MS) {
                    tokenSlot[flightPlayer] = flightTo;
                    flightPlayer = -1;
                }
            }
        }
        // Walk: one hop at a time; landing reports the entered squares to the model.
        if (walkPlayer >= 0 && !paused && hopTo < 0 && tokenSlot[walkPlayer] == walkTarget) {
            endWalk(false);
        }
        if (walkPlayer >= 0 && !paused) {
            if (hopTo < 0) {
                // A hop that starts in this tick already counts this tick's time.
                startHop();
            }
            hopTime += ms;
            if (hopTime >= hopDuration) {
                // At most one hop lands per tick. land() zeroes hopTime, so time left over beyond
                // the hop's duration is dropped.
                land();
            }
        }
        if (settleTime > 0) {
            settleTime -= ms;
            if (settleTime < 0) {
                settleTime = 0;
            }
        }
        syncTokens();
        // The landing mark glows once the token has stopped.
        if (fieldGlowPending && walkPlayer < 0 && flightPlayer < 0 && settleTime == 0) {
            fieldGlowPending = false;
            fieldGlow = FIELD_GLOW_MS;
        }
        // The glow may go below zero; it is drawn only while positive.
        if (fieldGlow > 0) {
            fieldGlow -= ms;
        }
        if (diceRolling > 0) {
            diceRolling -= ms;
            diceTime += ms;
            if (diceRolling < 0) {
                diceRolling = 0;
            }
        }
        // Camera.
        if (followPlayer >= 0 && followPlayer < playerCount) {
            tokenPosition(followPlayer);
            targetX = tokenX;
            targetY = tokenY + tokenLift;
        }
        moveCamera(ms);
        // Effects start after the camera has reached them.
        if (cellFxPhase == 1 && !isCameraMoving()) {
            cellFxPhase = 2;
            cellFxTime = CELL_FX_MS;
        } else if (cellFxPhase == 2) {
            cellFxTime -= ms;
            if (cellFxTime <= 0) {
                cellFxPhase = 0;
            }
        }
        if (fieldFxPhase == 1 && !isCameraMoving()) {
            fieldFxPhase = 2;
            fieldFxTime = FIELD_FX_MS;
        } else if (fieldFxPhase == 2) {
            fieldFxTime -= ms;
            if (fieldFxTime <= 0) {
                fieldFxPhase = 0;
            }
        }
    }

    /** Moves the camera toward its target: fast when far, at least 0.25 px/ms. */
    private void moveCamera(int ms) {
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        if (dist == 0) {
            return;
        }
        // The step grows with the Chebyshev distance, plus 0.25 px/ms, plus 1. Example: dist 320
        // at 40 ms gives 80 + 10 + 1 = 91 px. Dist 10 gives 13, which snaps onto the target.
        int step = dist * ms / 160 + (ms >> 2) + 1;
        if (step >= dist) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // Both axes scale by the same step/dist, so the pan runs along a straight line.
            // Rounding error ends when the step reaches the distance and snaps.
            cameraX += dx * step / dist;
            cameraY += dy * step / dist;
        }
    }

    // =====================================================================================
    // Cells
    // =====================================================================================

    /** Reads every slot's cell and kind and the map size, and rebuilds the cell grid on a change. */
    private void syncCells() {
        int ring = BoardTables.squareCount();
        int count = BoardTables.slotTotal();
        int columns = BoardTables.mapColumns();
        int rows = BoardTables.mapRows();
        // The slot count is never below the ring length.
        if (count < ring) {
            count = ring;
        }
        // The slot arrays only grow; slotCount says how much of them is valid.
        if (slotColumn.length < count) {
            slotColumn = new int[count];
            slotRow = new int[count];
            slotKind = new int[count];
        }
        boolean changed = count != slotCount || ring != ringLength || columns != mapColumns
                || rows != mapRows;
        ringLength = ring;
        slotCount = count;
        mapColumns = columns;
        mapRows = rows;
        // The bounds cover the map (all land) and every slot cell.
        int c0 = 0, c1 = columns - 1, r0 = 0, r1 = rows - 1;
        for (int s = 0; s < count; s++) {
            int c = BoardTables.cellColumn(s);
            int r = BoardTables.cellRow(s);
            int k = BoardTables.squareKind(s);
            if (c != slotColumn[s] || r != slotRow[s] || k != slotKind[s]) {
                changed = true;
            }
            slotColumn[s] = c;
            slotRow[s] = r;
            slotKind[s] = k;
            c0 = Math.min(c0, c);
            c1 = Math.max(c1, c);
            r0 = Math.min(r0, r);
            r1 = Math.max(r1, r);
        }
        // The grid is rebuilt only when a slot, the ring or the map size changed. An empty grid
        // forces the first build.
        if (!changed && grid.length > 0) {
            return;
        }
        minCol = c0;
        maxCol = c1;
        minRow = r0;
        maxRow = r1;
        gridCol = c0 - MARGIN;
        gridRow = r0 - MARGIN;
        gridWidth = c1 - c0 + 1 + 2 * MARGIN;
        gridHeight = r1 - r0 + 1 + 2 * MARGIN;
        int size = gridWidth * gridHeight;
        if (grid.length != size) {
            grid = new int[size];
        }
        for (int i = 0; i < size; i++) {
            grid[i] = -1;
        }
        // Filling from the last slot to the first leaves the lowest slot in a cell that two slots
        // share.
        for (int s = count - 1; s >= 0; s--) {
            // The bounds include every slot cell, so gridIndex() never returns -1 here.
            grid[gridIndex(slotColumn[s], slotRow[s])] = s;
        }
        rebuildPreview();
    }

    /** Index of a cell in the grid, or -1 outside it. */
    private int gridIndex(int c, int r) {
        int gc = c - gridCol;
        int gr = r - gridRow;
        if (gc < 0 || gr < 0 || gc >= gridWidth || gr >= gridHeight) {
            return -1;
        }
        return gr * gridWidth + gc;
    }

    /** Slot in a cell, or -1. */
    private int slotAt(int c, int r) {
        int i = gridIndex(c, r);
        return i < 0 ? -1 : grid[i];
    }

    /** The map rectangle is land; everything around it is sea. */
    private boolean isLand(int c, int r) {
        return c >= 0 && r >= 0 && c < mapColumns && r < mapRows;
    }

    private static int worldX(int c) {
        return c * COL_PITCH;
    }

    private static int worldY(int c, int r) {
        // An odd column sits half a row higher: cell (1, 0) is at y = -16, cell (0, 0) at y = 0.
        return r * ROW_PITCH - ((c & 1) != 0 ? ROW_PITCH >> 1 : 0);
    }

    /**
     * Rounds toward negative infinity, which integer division does not do: floorDiv(-1, 27) is -1,
     * where -1 / 27 is 0. Cells left of or above the origin depend on this.
     */
    private static int floorDiv(int a, int b) {
        int q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0))) {
            q--;
        }
        return q;
    }

    private int foundColumn, foundRow;

    /** Finds the cell whose centre is nearest to a world point; returns the squared distance. */
    private int nearestCell(int wx, int wy) {
        int best = Integer.MAX_VALUE;
        int c0 = floorDiv(wx + (COL_PITCH >> 1), COL_PITCH);
        for (int c = c0 - 1; c <= c0 + 1; c++) {
            int off = (c & 1) != 0 ? ROW_PITCH >> 1 : 0;
            int r = floorDiv(wy + off + (ROW_PITCH >> 1), ROW_PITCH);
            int dx = wx - worldX(c);
            int dy = wy - worldY(c, r);
            int d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                foundColumn = c;
                foundRow = r;
            }
        }
        return best;
    }

    /** Slot under a world point (inside its hex), or -1. */
    private int slotAtPoint(int wx, int wy) {
        int d = nearestCell(wx, wy);
        // A circle of radius HEX_W / 2 = 18 px stands in for the hex, so a squared distance above
        // 324 counts as outside.
        if (d > (HEX_W >> 1) * (HEX_W >> 1)) {
            return -1;
        }
        return slotAt(foundColumn, foundRow);
    }

    /** Puts a slot's cell centre in tokenX/tokenY. */
    private void slotCentre(int slot) {
        if (slot >= 0 && slot < slotCount) {
            tokenX = worldX(slotColumn[slot]);
            tokenY = worldY(slotColumn[slot], slotRow[slot]);
        } else {
            tokenX = 0;
            tokenY = 0;
        }
    }

    public final int getNeighbour(int slot, int dir) {
        if (slot < 0 || slot >= slotCount || dir < 0 || dir > 5) {
            return -1;
        }
        int c = slotColumn[slot];
        return slotAt(BoardTables.neighbourCol(c, dir), BoardTables.neighbourRow(c, slotRow[slot], dir));
    }

    // =====================================================================================
    // Camera
    // =====================================================================================

    public final void focusPlayer(int player, boolean instant) {
        selectionMarker = false;
        if (diceRolling == 0) {
            diceVisible = false;
        }
        fieldSlot = -1;
        fieldGlowPending = false;
        if (player < 0 || player >= playerCount) {
            return;
        }
        followPlayer = player;
        // A token that is walking or flying keeps its animated slot. The model already holds its
        // final position.
        if (player != walkPlayer && player != flightPlayer) {
            KeyState p = BoardTables.getPlayer(player);
            if (p != null) {
                tokenSlot[player] = p.getPosition();
            }
        }
        tokenPosition(player);
        targetX = tokenX;
        targetY = tokenY;
        if (instant) {
            cameraX = targetX;
            cameraY = targetY;
        }
    }

    public final void focusSquare(int slot, boolean instant) {
        selectionMarker = true;
        if (slot < 0 || slot >= slotCount) {
            return;
        }
        followPlayer = -1;
        slotCentre(slot);
        targetX = tokenX;
        targetY = tokenY;
        if (instant) {
            cameraX = targetX;
            cameraY = targetY;
        }
    }

    /**
     * Moves the camera by a pixel delta: immediate moves it now, clamped to the map; otherwise
     * only the target moves (unclamped) and the camera pans there.
     */
    public final void scroll(int dx, int dy, boolean immediate) {
        followPlayer = -1;
        if (immediate) {
            cameraX += dx;
            cameraY += dy;
            targetX = cameraX;
            targetY = cameraY;
            clampTarget();
            cameraX = targetX;
            cameraY = targetY;
        } else {
            targetX += dx;
            targetY += dy;
        }
    }

    /** Scrolling stopped: the camera settles on the nearest square. */
    public final void endScroll() {
        followPlayer = -1;
        int best = Integer.MAX_VALUE;
        int bestSlot = -1;
        for (int s = 0; s < slotCount; s++) {
            int dx = worldX(slotColumn[s]) - cameraX;
            int dy = worldY(slotColumn[s], slotRow[s]) - cameraY;
            int d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                bestSlot = s;
            }
        }
        // Snaps only to a square within HEX_W * sqrt(2), about 51 px (a squared distance up to
        // 2592). Otherwise the camera stays put.
        if (bestSlot >= 0 && best <= HEX_W * HEX_W * 2) {
            slotCentre(bestSlot);
            targetX = tokenX;
            targetY = tokenY;
        } else {
            targetX = cameraX;
            targetY = cameraY;
        }
    }

    public final int getFocusSlot() {
        if (!ready) {
            return -1;
        }
        return slotAtPoint(cameraX, cameraY);
    }

    public final boolean isCameraMoving() {
        return cameraX != targetX || cameraY != targetY;
    }

    public final int hitTest(int dx, int dy) {
        if (!ready) {
            return -1;
        }
        return slotAtPoint(cameraX + dx, cameraY + dy);
    }

    private void clampTarget() {
        int x0 = worldX(minCol);
        int x1 = worldX(maxCol);
        // The top bound is half a row above minRow, because odd columns are drawn that much
        // higher.
        int y0 = minRow * ROW_PITCH - (ROW_PITCH >> 1);
        int y1 = maxRow * ROW_PITCH;
        targetX = Math.max(x0, Math.min(x1, targetX));
        targetY = Math.max(y0, Math.min(y1, targetY));
    }

    // =====================================================================================
    // Tokens: walk, settle, jail flight
    // =====================================================================================

    private void syncTokens() {
        // Never more tokens than tokenSlot holds (4), even if the model reports more players.
        playerCount = Math.max(0, Math.min(BoardTables.playerCount(), tokenSlot.length));
        for (int p = 0; p < playerCount; p++) {
            if (p == walkPlayer || p == flightPlayer) {
                continue;
            }
            KeyState player = BoardTables.getPlayer(p);
            if (player != null) {
                tokenSlot[p] = player.getPosition();
            }
        }
    }

    /**
     * Starts the walk of a token to a square along the ring, from the square the token stands
     * on. A walk that is re-issued (after a pause) does not report that square again.
     */
    public final void moveTo(int player, int slot) {
        if (player < 0 || player >= tokenSlot.length) {
            return;
        }
        if (walkPlayer >= 0 && walkPlayer != player) {
            // Another player's walk is cut short: its token jumps to that walk's target, and the
            // squares it skips are not reported.
            tokenSlot[walkPlayer] = walkTarget;
        }
        if (flightPlayer == player) {
            flightPlayer = -1;
        }
        if (tokenSlot[player] < 0) {
            // The token was never placed: it simply appears on the target.
            tokenSlot[player] = slot;
        }
        // The bump makes an outer land() call stop after the report that called this.
        walkSerial++;
        walkPlayer = player;
        walkTarget = slot;
        hopTo = -1;
        hopTime = 0;
        settleTime = 0;
        followPlayer = player;
        diceVisible = false;
        if (tokenSlot[player] == slot) {
            // The token already stands on the target: the walk ends with no report and no settle
            // bounce.
            endWalk(true);
        }
    }

    /** Next square of the walk: forward along the ring, or straight to an off-ring target. */
    private int nextSlot(int s) {
        // An off-ring target or start is reached in a single hop. Only ring slots advance one by
        // one.
        if (walkTarget < 0 || walkTarget >= ringLength || s < 0 || s >= ringLength) {
            return walkTarget;
        }
        // Wraps around the ring: on a ring of 40, slot 39 is followed by 0.
        return (s + 1) % ringLength;
    }

    private void startHop() {
        hopFrom = tokenSlot[walkPlayer];
        int to = nextSlot(hopFrom);
        int skipped = 0;
        // A pair of -7 cells is crossed in one longer hop.
        while (to != walkTarget && to >= 0 && to < slotCount && slotKind[to] == -7 && skipped < 4) {
            to = nextSlot(to);
            skipped++;
        }
        hopTo = to;
        hopTime = 0;
        hopDuration = HOP_MS + skipped * (HOP_MS >> 1);
    }

    /**
     * Ends the current hop: the token enters each square of the hop and the model is told about
     * each. A report may pause, re-issue or finish the walk (re-entrantly).
     */
    private void land() {
        int player = walkPlayer;
        int serial = walkSerial;
        int s = hopFrom;
        int to = hopTo;
        hopTo = -1;
        hopTime = 0;
        // A hop covers at most five squares (one plus four skipped), so the guard of 8 never cuts
        // a real hop short.
        for (int guard = 0; guard < 8; guard++) {
            s = nextSlot(s);
            tokenSlot[player] = s;
            // The report may call moveTo(), setMovePaused(), sendToJail() or finishMove() before
            // it returns. The checks below must come after it.
            BoardTables.onTokenEnter(player, s);
            if (serial != walkSerial || walkPlayer != player || paused) {
                return;
            }
            if (s == walkTarget) {
                endWalk(false);
                return;
            }
            if (s == to) {
                return;
            }
        }
    }

    private void endWalk(boolean quiet) {
        settlePlayer = walkPlayer;
        walkPlayer = -1;
        hopTo = -1;
        // A quiet end skips the settle bounce.
        settleTime = quiet ? 0 : SETTLE_MS;
    }

    /**
     * Completes the running walk or jail flight at once, reporting every square still to be
     * entered. Stops early if a report pauses the walk. snapCamera puts the camera on the token.
     */
    public final void finishMove(boolean snapCamera) {
        int player = -1;
        if (flightPlayer >= 0) {
            player = flightPlayer;
            if (flightPending) {
                KeyState p = BoardTables.getPlayer(flightPlayer);
                // A flight still pending takes its destination from the model now.
                flightTo = p != null ? p.getPosition() : flightFrom;
            }
            tokenSlot[flightPlayer] = flightTo;
            flightPlayer = -1;
            flightPending = false;
        }
        // Each round lands one hop, and reports may start new walks. The guard bounds the loop if
        // reports keep re-issuing walks.
        for (int guard = 0; walkPlayer >= 0 && !paused && guard < 1024; guard++) {
            player = walkPlayer;
            if (hopTo < 0 && tokenSlot[walkPlayer] == walkTarget) {
                endWalk(true);
                break;
            }
            if (hopTo < 0) {
                startHop();
            }
            land();
        }
        if (walkPlayer >= 0) {
            player = walkPlayer;
        }
        // Clearing the settle time drops the bounce, so the token rests at once.
        settleTime = 0;
        if (snapCamera && player >= 0) {
            followPlayer = player;
            tokenPosition(player);
            cameraX = targetX = tokenX;
            cameraY = targetY = tokenY;
        }
    }

    public final boolean canFinishMove() {
        return walkPlayer >= 0;
    }

    public final boolean isMoving() {
        return walkPlayer >= 0;
    }

    public final boolean isSettling() {
        return settleTime > 0;
    }

    public final boolean isTokenAnimating() {
        return walkPlayer >= 0 || settleTime > 0 || flightPlayer >= 0;
    }

    public final void setMovePaused(boolean paused) {
        this.paused = paused;
    }

    /** Flies the token straight to its model position (read once the model has moved it). */
    public final void sendToJail(int player) {
        if (player < 0 || player >= tokenSlot.length) {
            return;
        }
        // Cancelling the walk stops the squares still ahead from being reported. The serial bump
        // also stops an outer land() call.
        if (walkPlayer == player) {
            walkPlayer = -1;
            hopTo = -1;
            walkSerial++;
        }
        flightPlayer = player;
        flightFrom = tokenSlot[player];
        flightTo = flightFrom;
        flightPending = true;
        flightTime = 0;
        followPlayer = player;
        diceVisible = false;
    }

    private void startFlight() {
        flightPending = false;
        KeyState p = BoardTables.getPlayer(flightPlayer);
        flightTo = p != null ? p.getPosition() : flightFrom;
        flightTime = 0;
        // When the model left the player on the same slot, no flight is shown.
        if (flightTo == flightFrom) {
            tokenSlot[flightPlayer] = flightTo;
            flightPlayer = -1;
        }
    }

    public final void setJailOverlay(boolean on) {
        jailOverlay = on;
    }

    /** Landing mark for events 1002/1009; flag (isFieldLocked) picks the colour. */
    public final void markField(int slot, boolean flag) {
        fieldSlot = slot;
        fieldFlag = flag;
        fieldGlowPending = true;
        fieldGlow = 0;
    }

    /** World position of a token (cell centre, or on its hop or flight) in tokenX/tokenY. */
    private void tokenPosition(int p) {
        if (p == flightPlayer && !flightPending) {
            between(flightFrom, flightTo, Math.min(flightTime, FLIGHT_MS), FLIGHT_MS, 48);
            return;
        }
        if (p == walkPlayer && hopTo >= 0) {
            between(hopFrom, hopTo, Math.min(hopTime, hopDuration), hopDuration, 10);
            return;
        }
        tokenLift = 0;
        slotCentre(tokenSlot[p]);
    }

    /** tokenX/tokenY at time t of a move from one slot to another over an arc of the given height. */
    private void between(int from, int to, int t, int duration, int height) {
        slotCentre(from);
        int x0 = tokenX, y0 = tokenY;
        slotCentre(to);
        tokenX = MathUtil.interpolate(x0, tokenX, t, duration);
        tokenLift = arc(t, duration, height);
        tokenY = MathUtil.interpolate(y0, tokenY, t, duration) - tokenLift;
    }

    /** Parabolic height 0..h over a duration. */
    private static int arc(int t, int duration, int h) {
        // The height is 4h * t(d - t) / d², zero at both ends and h at t = d/2. Example: h 48, d
        // 1000, t 250 gives 36. Long arithmetic keeps the product from overflowing.
        return (int) (4L * h * t * (duration - t) / ((long) duration * duration));
    }

    // =====================================================================================
    // Dice
    // =====================================================================================

    public final void rollDice(int[] faces) {
        int n = faces == null ? 0 : faces.length;
        // The faces are copied, so later changes to the caller's array do not show. A null array
        // hides the dice.
        diceFaces = new int[n];
        for (int i = 0; i < n; i++) {
            diceFaces[i] = faces[i];
        }
        diceVisible = n > 0;
        diceRolling = n > 0 ? ROLL_MS : 0;
        diceTime = 0;
    }

    public final boolean isRollingDice() {
        return diceRolling > 0;
    }

    public final void resetDice() {
        diceVisible = false;
        diceRolling = 0;
    }

    // =====================================================================================
    // Effects
    // =====================================================================================

    public final void startCellEffect(int col, int row) {
        followPlayer = -1;
        cellFxColumn = col;
        cellFxRow = row;
        targetX = worldX(col);
        targetY = worldY(col, row);
        cellFxPhase = 1;
    }

    public final boolean isCellEffectRunning() {
        return cellFxPhase != 0;
    }

    public final void stopCellEffect() {
        cellFxPhase = 0;
    }

    /** The card-square effect: the camera goes to the current player's square, then it sparkles. */
    public final void startFieldEffect() {
        fieldFxSlot = fieldSlot;
        if (fieldFxSlot < 0 && playerCount > 0) {
            // Falls back to the current player's token slot. If that is -1 (never placed), the
            // check below cancels the effect.
            fieldFxSlot = tokenSlot[BoardTables.currentPlayerIndex()];
        }
        if (fieldFxSlot < 0 || fieldFxSlot >= slotCount) {
            fieldFxPhase = 0;
            return;
        }
        followPlayer = -1;
        slotCentre(fieldFxSlot);
        targetX = tokenX;
        targetY = tokenY;
        fieldFxPhase = 1;
    }

    public final boolean isFieldEffectRunning() {
        return fieldFxPhase != 0;
    }

    public final void stopFieldEffect() {
        fieldFxPhase = 0;
    }

    // =====================================================================================
    // Candidates and cursor
    // =====================================================================================

    public final void showCandidates(int[] cols, int[] rows, int[] costs, int n, boolean place,
            boolean pickExisting) {
        if (n < 0) {
            n = 0;
        }
        candColumns = new int[n];
        candRows = new int[n];
        // Costs are optional. cols and rows, and costs when given, must hold at least n entries.
        candCosts = costs == null ? null : new int[n];
        for (int i = 0; i < n; i++) {
            candColumns[i] = cols[i];
            candRows[i] = rows[i];
            if (candCosts != null) {
                candCosts[i] = costs[i];
            }
        }
        candCount = n;
        candPlace = place;
        candPick = pickExisting;
        freeCursor = false;
        cursorIndex = n > 0 ? 0 : -1;
        cursorMoved();
    }

    public final void clearCandidates() {
        candCount = 0;
        candCosts = null;
        cursorIndex = -1;
        freeCursor = false;
        costLabel = null;
    }

    public final void setSelectionMarker(boolean on) {
        selectionMarker = on;
    }

    /** Free cursor (moving an item), starting on the slot's cell. */
    public final void setCursorSlot(int slot) {
        clearCandidates();
        if (slot < 0 || slot >= slotCount) {
            return;
        }
        freeCursor = true;
        cursorColumn = originColumn = slotColumn[slot];
        cursorRow = originRow = slotRow[slot];
        selectionMarker = false;
        cursorMoved();
    }

    /** Moves the cursor with a raw key code: 1/512 up, 2/32768 down, 4/2048 left, 8/8192 right. */
    public final void moveCursor(int keyCode) {
        int dx = 0, dy = 0;
        if (keyCode == 1 || keyCode == 512) {
            dy = -1;
        } else if (keyCode == 2 || keyCode == 32768) {
            dy = 1;
        } else if (keyCode == 4 || keyCode == 2048) {
            dx = -1;
        } else if (keyCode == 8 || keyCode == 8192) {
            dx = 1;
        } else {
            return;
        }
        if (freeCursor) {
            // The free cursor may go one cell beyond the slot bounds on each side, and no further.
            cursorColumn = Math.max(minCol - 1, Math.min(maxCol + 1, cursorColumn + dx));
            cursorRow = Math.max(minRow - 1, Math.min(maxRow + 1, cursorRow + dy));
            cursorMoved();
            return;
        }
        if (cursorIndex < 0 || candCount < 2) {
            return;
        }
        // The nearest candidate in that screen direction; otherwise the previous or next one.
        int x0 = worldX(candColumns[cursorIndex]);
        int y0 = worldY(candColumns[cursorIndex], candRows[cursorIndex]);
        int best = Integer.MAX_VALUE;
        int bestIndex = -1;
        for (int i = 0; i < candCount; i++) {
            if (i == cursorIndex) {
                continue;
            }
            int ex = worldX(candColumns[i]) - x0;
            int ey = worldY(candColumns[i], candRows[i]) - y0;
            // along is the projection of the offset onto the key direction. Candidates level with
            // or behind the cursor are skipped. along + across prefers near candidates close to
            // that line: right to (54, -16) scores 54 + 16 = 70.
            int along = ex * dx + ey * dy;
            if (along <= 0) {
                continue;
            }
            int across = Math.abs(ex * dy - ey * dx);
            int score = along + across;
            if (score < best) {
                best = score;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) {
            // With nothing in that direction, right or down steps to the next candidate, and left
            // or up to the previous one, wrapping.
            bestIndex = (cursorIndex + (dx + dy > 0 ? 1 : candCount - 1)) % candCount;
        }
        cursorIndex = bestIndex;
        cursorMoved();
    }

    /** The camera follows the cursor; the cost label is refreshed. */
    private void cursorMoved() {
        costLabel = null;
        int c = getCursorColumn();
        if (c == -1 && !freeCursor) {
            return;
        }
        int r = getCursorRow();
        followPlayer = -1;
        targetX = worldX(c);
        targetY = worldY(c, r);
        int cost = 0;
        if (freeCursor) {
            // A free cursor shows a cost only when it has left its origin and stands on a valid
            // cell.
            if ((c != originColumn || r != originRow) && BoardTables.isValidCell(c, r)) {
                cost = BoardTables.cellCost(c, r);
            }
        } else if (candPlace && candCosts != null) {
            cost = candCosts[cursorIndex];
        }
        if (cost > 0) {
            costLabel = host.formatMoney(cost);
        }
    }

    public final int getCursorColumn() {
        if (freeCursor) {
            return cursorColumn;
        }
        return cursorIndex >= 0 ? candColumns[cursorIndex] : -1;
    }

    public final int getCursorRow() {
        if (freeCursor) {
            return cursorRow;
        }
        return cursorIndex >= 0 ? candRows[cursorIndex] : -1;
    }

    /** Kind of the object in the cursor cell (0 if the cell holds no slot). */
    public final int getCursorKind() {
        if (!freeCursor && cursorIndex < 0) {
            return 0;
        }
        int s = slotAt(getCursorColumn(), getCursorRow());
        return s < 0 ? 0 : slotKind[s];
    }

    // =====================================================================================
    // Drawing: the board
    // =====================================================================================

    public final void draw(Graphics g) {
        int w = host.getViewWidth();
        int h = host.getViewHeight();
        g.fillRect(0, 0, w, h, SEA);
        if (!ready) {
            return;
        }
        int ox = (w >> 1) - cameraX;
        int oy = (h >> 1) - cameraY;
        drawTerrain(g, ox, oy, w, h);
        // Squares, buildings and items.
        for (int s = 0; s < slotCount; s++) {
            int x = ox + worldX(slotColumn[s]);
            int y = oy + worldY(slotColumn[s], slotRow[s]);
            // Slots more than one hex outside the view are not drawn.
            if (x < -HEX_W || y < -HEX_H || x > w + HEX_W || y > h + HEX_H) {
                continue;
            }
            drawSlot(g, s, x, y);
        }
        drawMarks(g, ox, oy);
        drawTokens(g, ox, oy);
        drawEffects(g, ox, oy);
        drawDice(g, w, h);
    }

    /** Sea with wave marks, and the land hexes of the map. */
    private void drawTerrain(Graphics g, int ox, int oy, int w, int h) {
        int c0 = floorDiv(-ox - HEX_W, COL_PITCH);
        int c1 = floorDiv(w - ox + HEX_W, COL_PITCH);
        int r0 = floorDiv(-oy - HEX_H, ROW_PITCH);
        int r1 = floorDiv(h - oy + HEX_H, ROW_PITCH) + 1;
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                int x = ox + worldX(c);
                int y = oy + worldY(c, r);
                if (isLand(c, r)) {
                    fillHex(g, x, y, HEX_W, HEX_H, LAND_EDGE);
                    fillHex(g, x, y, HEX_W - 2, HEX_H - 2, LAND);
                } else if (((c * 7 + r * 3) & 3) == 0) {
                    // a small wave
                    int phase = ((clock >> 8) + c + r) & 3;
                    g.fillRect(x - 5 + phase, y, 7, 1, SEA_DARK);
                    g.fillRect(x - 3 + phase, y - 1, 3, 1, SEA_DARK);
                }
            }
        }
    }

    /** One slot: a ring square, or a building/item on its map cell. */
    private void drawSlot(Graphics g, int s, int x, int y) {
        int kind = slotKind[s];
        boolean onRing = s < ringLength;
        if (kind >= 0) {
            int owner = BoardTables.ownerOf(s);
            int edge = owner >= 0 ? playerColor(owner) : EDGE;
            // An owned square gets a coloured edge 2 px wide on each side; an unowned one gets a 1
            // px dark edge.
            int inset = owner >= 0 ? 4 : 2;
            fillHex(g, x, y, HEX_W, HEX_H, edge);
            fillHex(g, x, y, HEX_W - inset, HEX_H - inset, SQUARE);
            int group = BoardTables.groupOfSquare(s);
            if (group >= 1 && group <= ScreenHost.GROUP_COLORS.length) {
                // The group colour fills the top rows of the inner hex: rows 0..7 when owned, 0..8
                // when not. A mortgage fills the rows from there to the bottom.
                fillHexRows(g, x, y, HEX_W - inset, HEX_H - inset, 0, 9 - (inset >> 1),
                        ScreenHost.GROUP_COLORS[group - 1]);
            }
            if (BoardTables.isMortgaged(s)) {
                fillHexRows(g, x, y, HEX_W - inset, HEX_H - inset, 9 - (inset >> 1), HEX_H, MORTGAGE);
                g.drawLine(x - 7, y - 3, x + 7, y + 9, INVALID);
                g.drawLine(x - 7, y + 9, x + 7, y - 3, INVALID);
            } else {
                drawUnits(g, s, x, y);
            }
            return;
        }
        // Kinds -7..-1 are ring squares. Anything lower falls through to the building and item
        // drawing below.
        if (kind >= -7) {
            fillHex(g, x, y, HEX_W, HEX_H, EDGE);
            fillHex(g, x, y, HEX_W - 2, HEX_H - 2, KIND_COLORS[-kind - 1]);
            // Slot 0 of the ring always shows the start arrow, whatever its kind.
            drawRingGlyph(g, onRing && s == 0 ? -1 : kind, x, y);
            return;
        }
        // Special buildings and map items stand on their land cell.
        int owner = BoardTables.ownerOf(s);
        if (owner >= 0) {
            fillCircle(g, x, y + 9, 7, playerColor(owner));
        }
        boolean moving = freeCursor && slotColumn[s] == originColumn && slotRow[s] == originRow
                && (cursorColumn != originColumn || cursorRow != originRow);
        if (moving) {
            // The item being moved is shown at the cursor; its old place shows a shadow.
            fillCircle(g, x, y + 2, 8, LAND_EDGE);
        } else {
            drawKindShape(g, kind, x, y + 2, 1);
        }
    }

    /** Up to 8 units in two rows on the lower part of a property square. */
    private void drawUnits(Graphics g, int s, int x, int y) {
        int a = Math.max(0, BoardTables.unitCount(s, 0));
        int b = Math.max(0, BoardTables.unitCount(s, 1));
        // At most 8 units are drawn, kind 0 first. Negative counts from the model count as 0.
        int n = Math.min(8, a + b);
        for (int i = 0; i < n; i++) {
            int ux = x - 12 + (i & 3) * 7;
            int uy = y + 1 + (i >> 2) * 7;
            drawUnit(g, i < a ? 0 : 1, ux, uy, 1);
        }
    }

    /** A unit (kind 0 house, kind 1 tower) with its top-left at (x,y), 5 px per scale step. */
    private static void drawUnit(Graphics g, int kind, int x, int y, int scale) {
        int s = scale;
        if (kind == 0) {
            g.fillRect(x, y + 2 * s, 5 * s, 4 * s, 0x2E7D32);
            g.fillRect(x + s, y + s, 3 * s, s, 0x1B5E20);
            g.fillRect(x + 2 * s, y, s, s, 0x1B5E20);
            g.fillRect(x + 2 * s, y + 4 * s, s, 2 * s, 0xF3EBD2);
        } else {
            g.fillRect(x, y, 5 * s, 6 * s, 0xC62828);
            g.fillRect(x + s, y + s, s, s, 0xFFE082);
            g.fillRect(x + 3 * s, y + s, s, s, 0xFFE082);
            g.fillRect(x + s, y + 3 * s, s, s, 0xFFE082);
            g.fillRect(x + 3 * s, y + 3 * s, s, s, 0xFFE082);
        }
    }

    private static void drawStartArrow(Graphics g, int x, int y) {
        g.fillRect(x - 9, y - 2, 10, 5, 0xED1C24);
        for (int i = 0; i < 6; i++) {
            g.fillRect(x + 1 + i, y - 6 + i, 1, 13 - 2 * i, 0xED1C24);
        }
    }

    /** Symbols of the special ring kinds: -2 jail, -3 go to jail, -4 card, -5 tax, -6 event, -7 bridge. */
    private static void drawRingGlyph(Graphics g, int kind, int x, int y) {
        switch (kind) {
            case -1:
                drawStartArrow(g, x, y);
                break;
            case -2:
                g.fillRect(x - 9, y - 8, 18, 16, 0x5A5A5A);
                for (int i = -2; i <= 2; i++) {
                    g.fillRect(x + i * 4 - 1, y - 8, 2, 16, EDGE);
                }
                g.fillRect(x - 10, y - 9, 20, 2, EDGE);
                g.fillRect(x - 10, y + 7, 20, 2, EDGE);
                break;
            case -3:
                // a raised hand: stop, to jail
                fillCircle(g, x, y, 8, INVALID);
                g.fillRect(x - 5, y - 2, 10, 4, WHITE);
                break;
            case -4:
                g.fillRect(x - 6, y - 8, 12, 16, EDGE);
                g.fillRect(x - 5, y - 7, 10, 14, 0xFFFFFF);
                g.fillRect(x - 3, y - 5, 6, 2, 0x6A1B9A);
                g.fillRect(x + 1, y - 3, 2, 3, 0x6A1B9A);
                g.fillRect(x - 1, y, 2, 2, 0x6A1B9A);
                g.fillRect(x - 1, y + 3, 2, 2, 0x6A1B9A);
                break;
            case -5:
                fillCircle(g, x, y, 7, 0xC9A227);
                fillCircle(g, x, y, 5, 0xF6D36B);
                g.fillRect(x - 1, y - 3, 2, 7, 0xC9A227);
                break;
            case -6:
                fillDiamond(g, x, y, 8, 0x00A151);
                fillDiamond(g, x, y, 4, 0xFFF200);
                break;
            default:
                // -7: a bridge
                for (int i = -3; i <= 3; i++) {
                    g.fillRect(x + i * 4 - 1, y - 6, 3, 12, 0x6D4C2F);
                }
                g.fillRect(x - 14, y - 7, 28, 2, 0x4E3620);
                g.fillRect(x - 14, y + 5, 28, 2, 0x4E3620);
                break;
        }
    }

    /**
     * Icon of a special building (-10..-8) or a map item (-16..-11), centred on (x,y); about
     * 20 px at scale 1.
     */
    private static void drawKindShape(Graphics g, int kind, int x, int y, int scale) {
        int s = scale;
        switch (kind) {
            case -8:
                // tower
                g.fillRect(x - 4 * s, y - 6 * s, 8 * s, 14 * s, 0x8C8C8C);
                g.fillRect(x - 5 * s, y - 8 * s, 10 * s, 3 * s, 0x5A5A5A);
                g.fillRect(x - s, y + 3 * s, 2 * s, 5 * s, EDGE);
                break;
            case -9:
                // landmark with a golden dome
                g.fillRect(x - 9 * s, y + 2 * s, 18 * s, 6 * s, 0xE0D6B8);
                g.fillRect(x - 7 * s, y - 2 * s, 14 * s, 4 * s, 0xCFC4A2);
                fillCircle(g, x, y - 3 * s, 5 * s, 0xF7B500);
                g.fillRect(x - s / 2, y - 10 * s, s, 3 * s, 0xF7B500);
                break;
            case -10:
                // factory with a chimney
                g.fillRect(x - 9 * s, y - 2 * s, 18 * s, 10 * s, 0xB0472E);
                g.fillRect(x + 4 * s, y - 9 * s, 3 * s, 7 * s, 0x6D2A1A);
                g.fillRect(x - 6 * s, y + s, 3 * s, 3 * s, 0xFFE082);
                g.fillRect(x - s, y + s, 3 * s, 3 * s, 0xFFE082);
                break;
            case -11:
                fillCircle(g, x, y, 8 * s, 0x0072BC);
                fillCircle(g, x, y, 4 * s, 0xABE1FA);
                break;
            case -12:
                fillTriangle(g, x, y - 8 * s, 16 * s, 9 * s, 0xF7941D);
                break;
            case -13:
                fillDiamond(g, x, y, 9 * s, 0xD83D96);
                break;
            case -14:
                // tree
                fillCircle(g, x, y - 3 * s, 7 * s, 0x1B5E20);
                g.fillRect(x - s, y + 3 * s, 3 * s, 6 * s, 0x6D4C2F);
                break;
            case -15:
                // flag
                g.fillRect(x - 5 * s, y - 9 * s, 2 * s, 18 * s, EDGE);
                g.fillRect(x - 3 * s, y - 9 * s, 10 * s, 7 * s, 0xED1C24);
                break;
            case -16:
                // barrier
                g.fillRect(x - 9 * s, y - 3 * s, 18 * s, 5 * s, WHITE);
                g.fillRect(x - 5 * s, y - 3 * s, 3 * s, 5 * s, 0xED1C24);
                g.fillRect(x + 2 * s, y - 3 * s, 3 * s, 5 * s, 0xED1C24);
                g.fillRect(x - 8 * s, y + 2 * s, 2 * s, 6 * s, EDGE);
                g.fillRect(x + 6 * s, y + 2 * s, 2 * s, 6 * s, EDGE);
                break;
            default:
                fillCircle(g, x, y, 6 * s, EDGE);
                break;
        }
    }

    /** Candidates, cursor, cost label, selection marker and landing mark. */
    private void drawMarks(Graphics g, int ox, int oy) {
        // Blinks with a period of 512 ms: 256 ms thick, 256 ms thin.
        boolean blink = ((clock >> 8) & 1) == 0;
        for (int i = 0; i < candCount; i++) {
            int x = ox + worldX(candColumns[i]);
            int y = oy + worldY(candColumns[i], candRows[i]);
            outlineHex(g, x, y, HEX_W, HEX_H, 2, candPick ? WHITE : HIGHLIGHT);
        }
        int c = getCursorColumn();
        if (freeCursor || cursorIndex >= 0) {
            int r = getCursorRow();
            int x = ox + worldX(c);
            int y = oy + worldY(c, r);
            int colour = HIGHLIGHT;
            if (freeCursor) {
                boolean origin = c == originColumn && r == originRow;
                colour = origin || BoardTables.isValidCell(c, r) ? VALID : INVALID;
            }
            int ghost = host.getSelectedItem();
            if ((freeCursor || candPlace) && ghost >= -16 && ghost <= -8) {
                drawKindShape(g, ghost, x, y + 2, 1);
            }
            outlineHex(g, x, y, HEX_W + 4, HEX_H + 4, blink ? 3 : 2, colour);
            if (costLabel != null) {
                FrameSkin font = res.getFont(0);
                int tw = font.stringWidth(costLabel) + 6;
                int th = font.getHeight() + 2;
                int ly = y + (HEX_H >> 1) + 4 + (th >> 1);
                g.fillRect(x - (tw >> 1), ly - (th >> 1), tw, th, EDGE);
                font.drawCentered(g, costLabel, x, ly);
            }
        }
        if (selectionMarker) {
            int s = host.getSelectedSquare();
            if (s >= 0 && s < slotCount) {
                int x = ox + worldX(slotColumn[s]);
                int y = oy + worldY(slotColumn[s], slotRow[s]);
                outlineHex(g, x, y, HEX_W + 2, HEX_H + 2, 2, WHITE);
                // Bobs 0, 1, 2, 3, 3, 2, 1, 0 px, one step every 64 ms.
                int bob = (clock >> 6) & 7;
                bob = bob > 3 ? 7 - bob : bob;
                fillTriangle(g, x, y - (HEX_H >> 1) - 4 - bob, 12, -7, WHITE);
            }
        }
        if (fieldGlow > 0 && fieldSlot >= 0 && fieldSlot < slotCount) {
            int x = ox + worldX(slotColumn[fieldSlot]);
            int y = oy + worldY(slotColumn[fieldSlot], slotRow[fieldSlot]);
            // The landing mark grows from 0 to 10 px while the glow runs down.
            int grow = (FIELD_GLOW_MS - fieldGlow) * 10 / FIELD_GLOW_MS;
            outlineHex(g, x, y, HEX_W + grow, HEX_H + grow, 2, fieldFlag ? INVALID : HIGHLIGHT);
        }
    }

    /** Tokens, lowest on screen drawn last; tokens sharing a square stand side by side. */
    private void drawTokens(Graphics g, int ox, int oy) {
        int n = playerCount;
        if (n <= 0) {
            return;
        }
        int[] xs = new int[n];
        int[] ys = new int[n];
        int[] order = new int[n];
        for (int p = 0; p < n; p++) {
            tokenPosition(p);
            int x = ox + tokenX;
            // The base of the pawn is 8 px below the cell centre.
            int y = oy + tokenY + 8;
            if (isStanding(p)) {
                int share = 0, index = 0;
                for (int q = 0; q < n; q++) {
                    // index counts the standing tokens on the same slot with a lower player
                    // number, which gives each token its place in the SHARE offsets.
                    if (isStanding(q) && tokenSlot[q] == tokenSlot[p]) {
                        if (q < p) {
                            index++;
                        }
                        share++;
                    }
                }
                // share is at least 1, because the token itself is counted.
                int[] off = SHARE[Math.min(share, 4) - 1];
                if (index * 2 + 1 < off.length) {
                    x += off[index * 2];
                    y += off[index * 2 + 1];
                }
                if (p == settlePlayer && settleTime > 0) {
                    y -= arc(SETTLE_MS - settleTime, SETTLE_MS, 5);
                }
            }
            xs[p] = x;
            ys[p] = y;
            order[p] = p;
        }
        // The insertion sort is stable, so tokens at the same screen y keep player order.
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && ys[order[j]] < ys[order[j - 1]]; j--) {
                int t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
        int current = BoardTables.currentPlayerIndex();
        for (int i = 0; i < n; i++) {
            int p = order[i];
            drawTokenShape(g, playerColor(p), xs[p], ys[p]);
            if (jailOverlay && p == current) {
                drawBars(g, xs[p], ys[p]);
            }
        }
    }

    /** A token stands beside the others on its square unless it is hopping or flying; a paused walk stands. */
    private boolean isStanding(int p) {
        // A walking token stands only while paused between hops. A flying token stands only while
        // its flight is pending.
        return !(p == walkPlayer && (hopTo >= 0 || !paused)) && !(p == flightPlayer && !flightPending);
    }

    /** A pawn standing with its base centre on (x,y), about 14 x 22 px. */
    private static void drawTokenShape(Graphics g, int colour, int x, int y) {
        fillEllipse(g, x, y - 2, 8, 3, EDGE);
        fillEllipse(g, x, y - 3, 7, 2, colour);
        fillTriangle(g, x, y - 17, 12, 14, EDGE);
        fillTriangle(g, x, y - 15, 10, 12, colour);
        fillCircle(g, x, y - 17, 5, EDGE);
        fillCircle(g, x, y - 17, 4, colour);
        g.fillRect(x - 2, y - 19, 2, 2, WHITE);
    }

    /** Jail bars over a token. */
    private static void drawBars(Graphics g, int x, int y) {
        g.fillRect(x - 10, y - 25, 21, 2, EDGE);
        g.fillRect(x - 10, y - 1, 21, 2, EDGE);
        for (int i = 0; i < 4; i++) {
            g.fillRect(x - 9 + i * 6, y - 24, 2, 24, EDGE);
        }
    }

    private void drawEffects(Graphics g, int ox, int oy) {
        if (cellFxPhase == 2) {
            int x = ox + worldX(cellFxColumn);
            int y = oy + worldY(cellFxColumn, cellFxRow);
            int t = CELL_FX_MS - cellFxTime;
            int grow = t * 24 / CELL_FX_MS;
            outlineHex(g, x, y, HEX_W + grow, HEX_H + grow, 2, WHITE);
            int dist = 4 + t * 26 / CELL_FX_MS;
            for (int i = 0; i < 6; i++) {
                // The six neighbours of cell (0, 0) serve as direction vectors, scaled so that one
                // pitch becomes dist px.
                int nx = worldX(BoardTables.neighbourCol(0, i)) * dist / COL_PITCH;
                int ny = worldY(BoardTables.neighbourCol(0, i), BoardTables.neighbourRow(0, 0, i)) * dist / ROW_PITCH;
                int size = 4 - t * 3 / CELL_FX_MS;
                g.fillRect(x + nx - 1, y + ny - 1, size, size, i % 2 == 0 ? HIGHLIGHT : 0xD9C7A0);
            }
        }
        if (fieldFxPhase == 2 && fieldFxSlot >= 0 && fieldFxSlot < slotCount) {
            int x = ox + worldX(slotColumn[fieldFxSlot]);
            int y = oy + worldY(slotColumn[fieldFxSlot], slotRow[fieldFxSlot]);
            int t = FIELD_FX_MS - fieldFxTime;
            int colour = fieldFlag ? INVALID : HIGHLIGHT;
            for (int i = 0; i < 8; i++) {
                int sx = x - 14 + ((i * 37 + (t >> 4)) % 29);
                int sy = y + 10 - ((t * (20 + i * 5)) / FIELD_FX_MS) % 30;
                g.fillRect(sx, sy, 2, 2, (i & 1) == 0 ? colour : WHITE);
            }
            outlineHex(g, x, y, HEX_W + 2, HEX_H + 2, ((t >> 7) & 1) + 1, colour);
        }
    }

    /** The dice above the screen centre: rolling frames 24..28, then faces 18..23. */
    private void drawDice(Graphics g, int w, int h) {
        if (!diceVisible) {
            return;
        }
        int n = diceFaces.length;
        int y = (h >> 1) - 56;
        int x0 = (w >> 1) - (n - 1) * 15;
        for (int i = 0; i < n; i++) {
            int x = x0 + i * 30;
            int face;
            int frame;
            if (diceRolling > 0) {
                // The rolling frame changes every 83 ms. The first die is offset by three steps so
                // that the dice do not move in step.
                int step = diceTime / 83 + (i == 0 ? 3 : 0);
                frame = 24 + step % 5;
                face = (step * 5 + i) % 6 + 1;
                x += (step & 1) == 0 ? -1 : 1;
            } else {
                face = diceFaces[i];
                // Faces 1..6 map to sprite frames 18..23. Rolling uses frames 24..28.
                frame = 18 + face - 1;
            }
            drawDie(g, x, y, face);
            // The sprite, when one was handed over, is drawn over the primitive die, and only for
            // faces 1..6.
            if (diceSprite != null && face >= 1 && face <= 6) {
                diceSprite.setFrame(frame);
                diceSprite.draw(g, x, y);
            }
        }
    }

    /** A die centred on (x,y). */
    private static void drawDie(Graphics g, int x, int y, int face) {
        g.fillRect(x - 11, y - 11, 22, 22, EDGE);
        g.fillRect(x - 10, y - 10, 20, 20, WHITE);
        boolean odd = (face & 1) != 0;
        if (odd) {
            g.fillRect(x - 2, y - 2, 4, 4, EDGE);
        }
        if (face >= 2) {
            g.fillRect(x - 7, y - 7, 4, 4, EDGE);
            g.fillRect(x + 3, y + 3, 4, 4, EDGE);
        }
        if (face >= 4) {
            g.fillRect(x + 3, y - 7, 4, 4, EDGE);
            g.fillRect(x - 7, y + 3, 4, 4, EDGE);
        }
        if (face == 6) {
            g.fillRect(x - 7, y - 2, 4, 4, EDGE);
            g.fillRect(x + 3, y - 2, 4, 4, EDGE);
        }
    }

    // =====================================================================================
    // Drawing: miniature and panel icons
    // =====================================================================================

    /** Recomputes the miniature size (setup scale). */
    public final void rebuildPreview() {
        previewHeight = !ready || slotCount == 0 ? 0 : previewHeightAt(MINI_PITCH);
    }

    public final int getPreviewHeight() {
        return previewHeight;
    }

    private int previewWidthAt(int pitch) {
        // The width is one hex (1.3 pitch) plus one pitch per column. Pitch 10 with 20 columns
        // gives 190 + 13 = 203 px.
        return (maxCol - minCol) * pitch + pitch * 13 / 10;
    }

    private int previewHeightAt(int pitch) {
        // Rows are 1.2 pitch apart (12 px at pitch 10). Half a row more is added for the raised
        // odd columns.
        int rowPitch = pitch * 6 / 5;
        return (maxRow - minRow) * rowPitch + rowPitch + (rowPitch >> 1);
    }

    /**
     * The whole map in miniature, centred on (cx, cy). In game (the overview pop-up) it fits
     * the 176 x 200 box and shows owners, tokens and the camera view; in the setup preview it
     * uses the fixed scale of getPreviewHeight() and shows the bare board.
     */
    public final void drawPreview(Graphics g, boolean inGame, int cx, int cy) {
        if (!ready || slotCount == 0) {
            return;
        }
        int pitch = MINI_PITCH;
        if (inGame) {
            pitch = 16;
            // Shrinks the pitch from 16 until the map fits 168 x 192, but never below 3. The map
            // is then clipped to the 172 x 196 box.
            while (pitch > 3 && (previewWidthAt(pitch) > 168 || previewHeightAt(pitch) > 192)) {
                pitch--;
            }
            // Every saveClip() here is paired with the restoreClip() at the end of the in-game
            // branch. An early return between them would leave the clip set.
            g.saveClip();
            g.setClip(cx - 86, cy - 98, 172, 196);
        }
        int rowPitch = pitch * 6 / 5;
        int hexW = pitch * 13 / 10 + 1;
        int hexH = rowPitch + 1;
        int pw = previewWidthAt(pitch);
        int ph = previewHeightAt(pitch);
        // Cell (minCol, minRow - 1/2) lands on the top-left corner.
        int ox = cx - (pw >> 1) + (hexW >> 1) - minCol * pitch;
        int oy = cy - (ph >> 1) + (rowPitch >> 1) + (rowPitch >> 1) - minRow * rowPitch;
        for (int c = gridCol; c < gridCol + gridWidth; c++) {
            for (int r = gridRow; r < gridRow + gridHeight; r++) {
                if (isLand(c, r) && slotAt(c, r) < 0) {
                    int y = oy + r * rowPitch - ((c & 1) != 0 ? rowPitch >> 1 : 0);
                    fillHex(g, ox + c * pitch, y, hexW, hexH, LAND);
                }
            }
        }
        for (int s = 0; s < slotCount; s++) {
            int c = slotColumn[s];
            int x = ox + c * pitch;
            int y = oy + slotRow[s] * rowPitch - ((c & 1) != 0 ? rowPitch >> 1 : 0);
            int kind = slotKind[s];
            int colour;
            if (kind >= 0) {
                int group = BoardTables.groupOfSquare(s);
                colour = group >= 1 && group <= ScreenHost.GROUP_COLORS.length
                        ? ScreenHost.GROUP_COLORS[group - 1] : SQUARE;
            } else if (kind >= -7) {
                colour = KIND_COLORS[-kind - 1];
            } else {
                colour = LAND;
            }
            fillHex(g, x, y, hexW, hexH, EDGE);
            fillHex(g, x, y, hexW - 2, hexH - 2, colour);
            if (kind < -7) {
                int d = Math.max(1, pitch >> 2);
                g.fillRect(x - d, y - d, 2 * d, 2 * d, kind >= -10 ? 0x8C8C8C : EDGE);
            }
            if (inGame) {
                int owner = BoardTables.ownerOf(s);
                if (owner >= 0 && owner < playerCount) {
                    int d = Math.max(1, pitch >> 2);
                    g.fillRect(x - d, y - d, 2 * d, 2 * d, playerColor(owner));
                }
            }
        }
        if (inGame) {
            for (int p = 0; p < playerCount; p++) {
                tokenPosition(p);
                // Token and camera positions are scaled from world pixels to the miniature
                // pitches.
                int x = ox + tokenX * pitch / COL_PITCH;
                int y = oy + tokenY * rowPitch / ROW_PITCH;
                int r = Math.max(2, pitch * 2 / 5);
                fillCircle(g, x, y, r + 1, WHITE);
                fillCircle(g, x, y, r, playerColor(p));
            }
            // The part of the map the screen shows.
            int vw = host.getViewWidth() * pitch / COL_PITCH;
            int vh = host.getViewHeight() * rowPitch / ROW_PITCH;
            int vx = ox + cameraX * pitch / COL_PITCH - (vw >> 1);
            int vy = oy + cameraY * rowPitch / ROW_PITCH - (vh >> 1);
            g.fillRect(vx, vy, vw, 1, WHITE);
            g.fillRect(vx, vy + vh - 1, vw, 1, WHITE);
            g.fillRect(vx, vy, 1, vh, WHITE);
            g.fillRect(vx + vw - 1, vy, 1, vh, WHITE);
            g.restoreClip();
        }
    }

    /** Unit kind 0/1 for the unit-purchase panel; (x,y) is the bottom centre. */
    public final void drawUnitIcon(Graphics g, int kind, int x, int y) {
        drawUnit(g, kind, x - 7, y - 18, 3);
    }

    /** Special building (-10..-8) or map item (-16..-11) icon, centred on (x,y). */
    public final void drawKindIcon(Graphics g, int kind, int x, int y) {
        fillHex(g, x, y, 2 * HEX_W, 2 * HEX_H, LAND_EDGE);
        fillHex(g, x, y, 2 * HEX_W - 4, 2 * HEX_H - 4, LAND);
        drawKindShape(g, kind, x, y, 2);
    }

    /** A player's token standing on (x,y). */
    public final void drawToken(Graphics g, int player, int x, int y) {
        drawTokenShape(g, playerColor(player), x, y);
    }

    private static int playerColor(int player) {
        KeyState p = BoardTables.getPlayer(player);
        int c = p == null ? 0 : p.getColor();
        if (c < 0 || c >= ScreenHost.PLAYER_COLORS.length) {
            c = 0;
        }
        return ScreenHost.PLAYER_COLORS[c];
    }

    // =====================================================================================
    // Primitive shapes
    // =====================================================================================

    /** Half width of pixel row i of a flat-topped hex w x h. */
    private static int rowHalfWidth(int w, int h, int i) {
        int d = 2 * i + 1 - h;
        if (d < 0) {
            d = -d;
        }
        // The half width narrows linearly toward the top and bottom rows. For 36 x 32, row 0 gives
        // 18 - 1116 / 128 = 10, and row 15 gives 18.
        return (w >> 1) - w * d / (4 * h);
    }

    private void fillHex(Graphics g, int cx, int cy, int w, int h, int colour) {
        fillHexRows(g, cx, cy, w, h, 0, h, colour);
    }

    /** Rows [from, to) of a flat-topped hex w x h centred on (cx, cy). */
    private void fillHexRows(Graphics g, int cx, int cy, int w, int h, int from, int to, int colour) {
        int top = cy - (h >> 1);
        if (to > h) {
            to = h;
        }
        // The cached spans apply only to the exact main hex size.
        boolean main = w == HEX_W && h == HEX_H;
        for (int i = Math.max(0, from); i < to; i++) {
            int hw = main ? hexSpan[i] : rowHalfWidth(w, h, i);
            g.fillRect(cx - hw, top + i, hw << 1, 1, colour);
        }
    }

    /** A hex outline of a given thickness. */
    private static void outlineHex(Graphics g, int cx, int cy, int w, int h, int t, int colour) {
        int top = cy - (h >> 1);
        for (int i = 0; i < h; i++) {
            int hw = rowHalfWidth(w, h, i);
            if (i < t || i >= h - t) {
                g.fillRect(cx - hw, top + i, hw << 1, 1, colour);
            } else {
                // Between the top and bottom bands, only the two sides are drawn, each t + 1 px
                // wide.
                g.fillRect(cx - hw, top + i, t + 1, 1, colour);
                g.fillRect(cx + hw - t - 1, top + i, t + 1, 1, colour);
            }
        }
    }

    private static void fillCircle(Graphics g, int cx, int cy, int r, int colour) {
        fillEllipse(g, cx, cy, r, r, colour);
    }

    private static void fillEllipse(Graphics g, int cx, int cy, int rx, int ry, int colour) {
        if (rx <= 0 || ry <= 0) {
            return;
        }
        for (int dy = -ry; dy <= ry; dy++) {
            // The half width of each row comes from an integer square root scaled by rx / ry, so a
            // circle uses no floating point.
            int hw = rx * isqrt(ry * ry - dy * dy) / ry;
            g.fillRect(cx - hw, cy + dy, 2 * hw + 1, 1, colour);
        }
    }

    private static void fillDiamond(Graphics g, int cx, int cy, int r, int colour) {
        for (int dy = -r; dy <= r; dy++) {
            int hw = r - Math.abs(dy);
            g.fillRect(cx - hw, cy + dy, 2 * hw + 1, 1, colour);
        }
    }

    /**
     * A triangle with its apex at (cx, top), base width w and height h; a negative height
     * points the apex down (the base is then h rows above the apex).
     */
    private static void fillTriangle(Graphics g, int cx, int top, int w, int h, int colour) {
        int n = Math.abs(h);
        for (int i = 0; i < n; i++) {
            // Row i grows linearly, up to the full base width on the last row.
            int hw = (w >> 1) * (i + 1) / n;
            int y = h > 0 ? top + i : top - i;
            g.fillRect(cx - hw, y, 2 * hw + 1, 1, colour);
        }
    }

    /**
     * Integer Newton iteration giving the floor of the square root: isqrt(10) is 3. Zero or
     * negative input gives 0.
     */
    private static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int x = n;
        int y = (x + 1) >> 1;
        while (y < x) {
            x = y;
            y = (x + n / x) >> 1;
        }
        return x;
    }
}
