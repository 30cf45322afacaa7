import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas with the board state, the game modes and their painting
public final class GameCanvas extends Canvas implements Runnable {

    public static int[] slotCounts = new int[8];

    // Painting / display
    public static final int[] frameColors = new int[] { 4037322, 10733026, 4037322 };
    public static final int[] buttonShadeB = new int[] { 16375779, 16176095, 16176095 };
    public static final int[] buttonShadeC = new int[] { 6167730, 11430655, 6167730 };
    public static final int[] borderColors = new int[] { 16376799, 16179155, 16179155 };
    public static final int[] flashColors = new int[] { -65536, -8421505, -1470459, -16746752, -16776961, -65281 };
    public static final int[] directionBits = new int[] { 0x61, 0x21, 0x01, 0x41 };
    public static boolean paused = false;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int animTick;
    public static int[] keyMapNormal = new int[] { 0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64 };
    public static int[] gateTiles = new int[] { 4, 17, 18, 19, 20, 21, 63, 64 };
    public static int[] cursorSpriteIdsA = new int[] { 5, 22, 24, 26, 36, 63, 64 };
    public static int[] exitTileIds = new int[] { 70, 30, 5, 29, 31, 32, 0, 7, 63, 64 };
    public static int[] endSequence = new int[] { 36, 37, 38, 70, 64 };
    public static int[] brickTiles = new int[] { 49, 50, 51, 63, 64 };
    public static int[] labelIdsE = new int[] { 21, 44, 45, 63, 64 };
    public static int[] ironTiles = new int[] { 46, 47, 48, 63, 64 };

    public static int currentMode;
    public static byte hintState = 0;
    public static int[][] tileRows = new int[8][];
    public static Image logoImage;
    public static Image overlayImage;
    public static Sprite activeScreen;
    public static int awardsA = 0;
    public static int awardsB = 0;
    public static int achievementBits = 0;
    public static int elapsedTicks;
    public static byte cursorState = 0;
    public static boolean compactLayout;
    public static boolean isTimedMode;

    public static int animY;
    public static int animFrom;
    public static int animTo;
    public static int bonusSlot;
    public static int animToX;
    public static int dragOwn;

    public static int[] cellXPositions = new int[10];
    public static int[] cellYPositions = new int[9];
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    /**
     * Per-cell arrays use index col + row*8 over the full 8x7 grid, whatever the current board
     * size.
     */
    public static int[] cellTypes = new int[56];
    public static int[] cardValues = new int[56];
    public static int[] cellStates = new int[56];
    public static int[] cellDelay = new int[56];
    public static int[] cellKinds = new int[56];

    public static byte[] cellFlags = new byte[56];
    public static int[] cellHitCount = new int[56];
    public static int emptyCellCount;
    public static int[] cellOwners = new int[56];
    public static int[] cardHideTicks = new int[56];
    public static int[] cardX = new int[56];
    public static int[] cardY = new int[56];
    public static int[] cardTargetX = new int[56];
    public static int[] cardTargetY = new int[56];
    public static int cursorCol;
    public static int cursorRow;
    public static int[] comboCounts = new int[5];
    public static int[] comboTargets = new int[5];
    public static int hintTileIndex;
    /**
     * Ascending score thresholds; mode 8 reads the entry after levelIndex.
     */
    public static int[] scoreThresholds = new int[] { 0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999 };
    public static int boardOriginX;
    public static int boardOriginY;
    public static int animSteps = 6;
    public static int screenState;
    public static int previousState;
    public static int timerTicks;
    public static int difficulty;
    public static int firstFlipped;
    public static int lastMoveCol;
    public static int matchLength;
    public static int levelNumber;
    public static int roundCounter;
    public static int score;
    public static int displayedScore;
    public static int comboTiles;
    public static int coinCount;
    public static int clearedCount;
    public static int roundMoves;
    public static int cellCount;
    public static int comboCount2;
    public static int targetCount;
    public static int collectedCount;
    public static int modeProgress;
    public static boolean hasPendingMove;
    public static int[] cellHintFlags = new int[56];
    public static boolean hasSaved = false;
    public static int hintCount = 0;
    public static int animStepA;
    public static int animStepB;
    public static int countdown;
    public static int timeLimit;
    public static int maxEnergy = 1;
    public static int bonusPoints;
    public static boolean energyRegen;
    public static int animTicks;
    public static boolean hidden = false;
    public static int bonusX;
    public static int bonusY;
    public static boolean hintUsed = false;
    public static int pageIndex;
    public static byte[] levelData;
    /**
     * Indexed by levelNumber, so levelNumber must stay within 0..11.
     */
    public static final int[] levelTimeLimits = new int[] { 500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000 };
    public static final int[] levelPointRewards = new int[] { 10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50 };
    public static int highScore2;
    public static int[] animCycle = new int[6];
    public static boolean isPuzzleMode;
    public static int[] bonusSlots = new int[6];
    public static int[] tileKindRemaining = new int[6];
    public static int[] limits = new int[6];
    public static int[] tileKindLocked = new int[6];
    public static int lockedCount;
    public static int dragOffsetX;
    public static int dragOffsetY;
    public static int bestTime2;
    public static int bestMoves;
    public static int elapsedSeconds = 0;
    public static int levelIndex = 0;
    public static int lastScore = 0;
    public static int[][] textTable = new int[16][56];
    public static boolean isSoundOn;
    public static Sprite boardSprite;
    public static int lastTileType = -1;
    public static AnimatedSprite[] imageCache = new AnimatedSprite[256];
    public static int overlayCount = 0;
    public static int activeSprites;
    public static int messageDelay = 0;
    public static int optionCount;
    public static int pressedKeys;
    public static int dirtyPanel;
    public static int cursorIndex;
    public static Sprite textRenderer;
    public static Sprite titleFont;
    public static Sprite[] sprites;

    /**
     * Counts the moves available on the board by trying every swap of two adjacent non-blank
     * cells, testing it with isMatchAt, then swapping back. cellTypes is unchanged on return;
     * cellHintFlags and hintCount are rebuilt from zero.
     */
    private static void evaluateBoard() {
        hintCount = 0;
        for (int i = 0; i < 56; i++) {
            cellHintFlags[i] = 0;
        }
        int pos = -1;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                pos++;
                // Cells with bit 0x80 set add one per in-bounds neighbour that isValidTile
                // accepts.
                if ((cellTypes[pos] & 0x80) != 0) {
                    if (col > 0 && isValidTile(cellTypes[pos], pos - 1)) hintCount++;
                    if (col < boardWidth - 1 && isValidTile(cellTypes[pos], pos + 1)) hintCount++;
                    if (row > 0 && isValidTile(cellTypes[pos], pos - 8)) hintCount++;
                    if (row < boardHeight - 1 && isValidTile(cellTypes[pos], pos + 8)) hintCount++;
                }
                if (cellTypes[pos] == 21) hintCount++;
                // Column 7 is skipped so that pos + 1 stays in the same row of the stride-8 grid.
                if (col != 7 && isNotBlank(cellTypes[pos]) && isNotBlank(cellTypes[pos + 1])) {
                    int tmp = cellTypes[pos];
                    cellTypes[pos] = cellTypes[pos + 1];
                    cellTypes[pos + 1] = tmp;
                    if (isMatchAt(col, row) || isMatchAt(col + 1, row)) {
                        // A working horizontal swap marks the left cell with 0x02 and the right
                        // cell with 0x01, and counts as two.
                        cellHintFlags[pos] |= 0x02;
                        cellHintFlags[pos + 1] |= 0x01;
                        hintCount += 2;
                    }
                    // Restore pos+1 before pos: after the swap pos holds the old pos+1 value, so
                    // writing pos first would lose it and leave the board changed.
                    cellTypes[pos + 1] = cellTypes[pos];
                    cellTypes[pos] = tmp;
                }
            }
        }
        pos = -1;
        // Rows stop at 5 so that pos + 8 never leaves the 56-cell array; the bottom row has no
        // cell below it.
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 8; col++) {
                pos++;
                if (isNotBlank(cellTypes[pos]) && isNotBlank(cellTypes[pos + 8])) {
                    int tmp = cellTypes[pos];
                    cellTypes[pos] = cellTypes[pos + 8];
                    cellTypes[pos + 8] = tmp;
                    if (isMatchAt(col, row) || isMatchAt(col, row + 1)) {
                        // A working vertical swap marks the upper cell with 0x08 and the lower
                        // cell with 0x04.
                        cellHintFlags[pos] |= 0x08;
                        cellHintFlags[pos + 8] |= 0x04;
                        hintCount += 2;
                    }
                    cellTypes[pos + 8] = cellTypes[pos];
                    cellTypes[pos] = tmp;
                }
            }
        }
        hasSaved = true;
    }

    private static void startGame() {
        hintUsed = true;
        syncRecords(true);
        // The current state is pushed so that leaving state 7 can return to it.
        pushState();
        setState(7);
        timerTicks = 0;
        dirtyPanel = -1;
        cursorIndex = -1;
    }

    private static void handleInput() {
        // Any key in this mask leaves the screen through popState.
        if ((pressedKeys & 0x14020) != 0) {
            popState();
            timerTicks = 0;
            dirtyPanel = -1;
            cursorIndex = -1;
            resetInput(0);
            return;
        }
        dirtyPanel = -1;
    }

    private static void paintDirty(Graphics g) {
        // -1 in cursorIndex or dirtyPanel requests a repaint; setting the value to 0 makes each
        // repaint happen once.
        if (cursorIndex != 0) {
            cursorIndex = 0;
            drawMenuScreen(-1, false);
            titleFont.drawText(screenGraphics, getItemText(61), 65, 8, 3);
            paintPanel(screenGraphics, true);
            drawSoftKeys(screenGraphics, 70, 65);
        }
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            g.drawImage(backgroundImage, 0, 0, 0);
            paintPanel(g, false);
        }
    }

    // With the flag set draws the text panel; otherwise draws the current page of levelData
    // and moves to the next page every other frame
    private static void paintPanel(Graphics g, boolean flag) {
        if (flag) {
            pageIndex = 0;
            String s = getItemText(149);
            short[] tw = textRenderer.wrapText(s, 106);
            textRenderer.setLineHeight(0xc);
            textRenderer.paletteIndex = 1;
            textRenderer.drawWrappedText(g, s, tw, 65, compactLayout ? 95 : 103, 0, -1, 3);
            return;
        }
        int i = 0;
        // levelData holds pages: a count byte, then count records of 4 bytes. Skipping a page
        // moves 1 + 4*count bytes.
        for (int ptr = 0; ptr < pageIndex; ptr++) {
            i += 1 + 4 * levelData[i];
        }
        byte c = levelData[i++];
        for (int j = 0; j < c; j++) {
            byte spriteIdx = levelData[i++];
            byte actionId = levelData[i++];
            int dxPct = levelData[i++];
            int dyPct = levelData[i++];
            // Offsets are stored as percentages of 15 pixels; for example, 60 becomes 9 px.
            int dx = dxPct * 15 / 100;
            int dy = dyPct * 15 / 100;
            sprites[32 + spriteIdx].drawFrame(g, actionId, 65 + dx, (compactLayout ? 54 : 58) + dy, 0, 0, 0);
        }
        // The page advances only on even frames and wraps to page 0 after the last page.
        if (frameCounter % 2 == 0) {
            if (i >= levelData.length) {
                pageIndex = 0;
                return;
            }
            pageIndex++;
        }
    }

    private static void releaseResources3() {
        // The board sprite is dropped only when one exists, so the collection request runs only
        // when there is something to free.
        if (boardSprite != null) {
            boardSprite = null;
            System.gc();
        }
        messageDelay = 0;
        levelNumber = 0;
        score = 0;
        countTiles();
        startNewGame2();
        isTimedMode = false;
    }

    /**
     * levelNumber 11 and up gets a random full 8x7 layout; lower levels read their layout from the
     * "/d8" resource.
     */
    private static void loadLevel() {
        int chapterIdx = levelNumber;
        if (chapterIdx >= 11) {
            boardWidth = 8;
            boardHeight = 7;
            setCursor(boardWidth / 2, boardHeight / 2);
            animSteps = 6;
            for (int j = 0; j < 56; j++) {
                cellKinds[j] = -1;
            }
            for (int k = 0; k < 5; k++) {
                int i;
                do {
                    // Retries until it finds a free cell, so the kinds 0 to 4 always land on five
                    // different cells.
                    i = randomInt(boardWidth) + randomInt(boardHeight) * 8;
                } while (cellKinds[i] != -1);
                cellKinds[i] = k;
            }
            placeSpecialTiles();
        } else {
            loadResourceFile("/d8", true);
            byte[] data = readResourceBlob(chapterIdx, false);
            releaseResources2();
            // Blob layout: width, height, animSteps, then width*height kind bytes row by row,
            // stored here at stride 8.
            boardWidth = data[0];
            boardHeight = data[1];
            setCursor(boardWidth / 2, boardHeight / 2);
            animSteps = data[2];
            int si = 3;
            for (int row = 0; row < boardHeight; row++) {
                for (int col = 0; col < boardWidth; col++) {
                    int ki = col + row * 8;
                    // Masking makes a stored -1 byte read as 255, which the next lines turn back
                    // into -1 (empty). The codes 5, 6 and 7 map to the special kinds 256, 512 and
                    // 768.
                    cellKinds[ki] = data[si++] & 0xff;
                    if (cellKinds[ki] == 5) cellKinds[ki] = 256;
                    if (cellKinds[ki] == 6) cellKinds[ki] = 512;
                    if (cellKinds[ki] == 7) cellKinds[ki] = 768;
                    if (cellKinds[ki] == 255) cellKinds[ki] = -1;
                }
            }
        }
        for (int m = 0; m < 5; m++) {
            comboCounts[m] = 0;
            comboTargets[m] = -1;
        }
        generateBoard();
    }

    /**
     * Each special kind gets one random try; if that cell is taken the special is skipped, so 0 to
     * 3 specials are placed.
     */
    private static void placeSpecialTiles() {
        int i = randomInt(boardWidth) + randomInt(boardHeight) * 8;
        if (cellKinds[i] == -1) {
            cellKinds[i] = 256;
        }
        i = randomInt(boardWidth) + randomInt(boardHeight) * 8;
        if (cellKinds[i] == -1) {
            cellKinds[i] = 512;
        }
        i = randomInt(boardWidth) + randomInt(boardHeight) * 8;
        if (cellKinds[i] == -1) {
            cellKinds[i] = 768;
        }
    }

    private static void startNewGame2() {
        // 100 random swaps of 0..5 give a shuffled permutation, so which tile types appear changes
        // from game to game.
        for (int i = 0; i < 6; i++) {
            animCycle[i] = i;
        }
        for (int j = 0; j < 100; j++) {
            int k = randomInt(6);
            int l = randomInt(6);
            int tmp = animCycle[k];
            animCycle[k] = animCycle[l];
            animCycle[l] = tmp;
        }
        if (difficulty != 5 && boardSprite != null) {
            boardSprite = null;
            System.gc();
        }
        messageDelay = 0;
        optionCount = 0;
        firstFlipped = -1;
        lastMoveCol = -1;
        syncRecords(true);
        dirtyPanel = -1;
        cursorIndex = -1;
        displayedScore = -1;
        score = 0;
        countTiles();
        hasPendingMove = false;

        boardWidth = 8;
        boardHeight = 7;
        setCursor(boardWidth / 2, boardHeight / 2);
        isPuzzleMode = true;
        animTicks = 0;
        animStepA = 0;
        animStepB = 0;
        energyRegen = true;
        countdown = 12;
        roundCounter = 0;
        highScore2 = elapsedSeconds;
        awardsA = 0;
        awardsB = 0;
        achievementBits = 0;
        bonusSlot = -1;
        animY = -1;
        animFrom = -1;
        animTo = -1;
        hidden = false;
        isSoundOn = false;
        timeLimit = 120;
        bonusPoints = -1;
        bonusX = 1000;
        bonusY = 1000;
        animTicks = 0;
        animSteps = 6;
        timerTicks = 0;
        setLastKey(0);
        clearOverlays();
        for (int j = 0; j < 56; j++) {
            cellKinds[j] = -1;
        }
        switch (difficulty) {
            case 0:
                loadLevel();
                break;
            case 1:
                if (isTimedMode) {
                    timeLimit = 120;
                    coinCount = levelTimeLimits[levelNumber];
                } else {
                    timeLimit = 300;
                }
                bonusX = 1000;
                bonusY = 1000;
                generateBoard();
                placeSpecialTiles();
                break;
            case 2:
                timeLimit = 120;
                animSteps = 4;
                boardWidth = 7;
                boardHeight = 7;
                if (isTimedMode) {
                    switch (levelNumber) {
                        case 0:
                            boardWidth = 4;
                            boardHeight = 4;
                            break;
                        case 1:
                            boardWidth = 5;
                            boardHeight = 4;
                            break;
                        case 2:
                            boardWidth = 5;
                            boardHeight = 5;
                            break;
                        case 3:
                            boardWidth = 6;
                            boardHeight = 5;
                            break;
                        case 4:
                            boardWidth = 5;
                            boardHeight = 6;
                            break;
                        case 5:
                            boardWidth = 6;
                            boardHeight = 6;
                            break;
                        case 6:
                            boardWidth = 5;
                            boardHeight = 6;
                            animSteps = 5;
                            break;
                        case 7:
                            boardWidth = 6;
                            boardHeight = 5;
                            animSteps = 5;
                            break;
                        case 8:
                            boardWidth = 6;
                            boardHeight = 6;
                            animSteps = 5;
                            break;
                        case 9:
                            boardWidth = 7;
                            boardHeight = 6;
                            animSteps = 5;
                            break;
                        case 10:
                            boardWidth = 7;
                            boardHeight = 7;
                            animSteps = 5;
                            break;
                        case 11:
                            boardWidth = 8;
                            boardHeight = 7;
                            animSteps = 5;
                            break;
                    }
                }
                setCursor(boardWidth / 2, boardHeight / 2);
                // For example, a 5x4 board gives cellCount 20.
                cellCount = boardWidth * boardHeight;
                clearedCount = 0;
                roundMoves = 0;
                generateBoard();
                placeSpecialTiles();
                isPuzzleMode = true;
                modeProgress = 0;
                break;
            case 3:
                timeLimit = 120;
                animSteps = 6;
                generateBoard();
                placeSpecialTiles();
                isPuzzleMode = true;
                // The target type is drawn from the types this board actually uses.
                comboCount2 = animCycle[randomInt(animSteps)];
                targetCount = levelPointRewards[levelNumber];
                collectedCount = 0;
                modeProgress = 0;
                break;
            case 4:
                loadLevel2(levelNumber);
                setCursor(boardWidth / 2, boardHeight / 2);
                isPuzzleMode = false;
                break;
            case 5:
                setLastKey(35);
                prepareBonus();
                energyRegen = false;
                if (!isTimedMode) {
                    timeLimit = 0;
                }
                break;
            case 8:
                bonusX = 0;
                animSteps = 6;
                score = lastScore;
                // Progress toward the next threshold in thousandths. For example, score 30 with
                // levelIndex 2 gives 30*1000/50 = 600. levelIndex must stay at 14 or below.
                bonusY = score * 1000 / scoreThresholds[levelIndex + 1];
                generateBoard();
                isPuzzleMode = false;
                break;
            case 9: {
                animSteps = 6;
                generateBoard();
                // The marked cell is placed one cell or more in from every edge of the board.
                int col = 1 + randomInt(boardWidth - 2);
                int row = 1 + randomInt(boardHeight - 2);
                cellKinds[col + row * 8] = 30;
                break;
            }
        }
        dragOffsetX = 0;
        dragOffsetY = 0;
        bestMoves = 0;
        bestTime2 = 0;
        resetInput(0);
        if (screenState != 35) {
            if (levelNumber <= 4) {
                int ci = 0;
                for (int row = 0; row < boardHeight; row++) {
                    // Drop-in start for early levels: lower rows get shorter delays. With
                    // boardHeight 7, row 0 waits 14 and row 6 waits 2.
                    int delay = 2 * (boardHeight - row);
                    for (int col = 0; col < 8; col++) {
                        cardY[ci] = -15;
                        cellDelay[ci] = delay;
                        ci++;
                    }
                }
                for (int col = 0; col < 8; col++) {
                    // Each column is lifted by its own random offset, so the columns do not land
                    // in step.
                    int offset = randomInt(15);
                    for (int row = 0; row < boardHeight; row++) {
                        cardY[col + row * 8] -= offset;
                    }
                }
            } else {
                int variant = 2 * randomInt(12);
                initPositions(variant);
                // Swapping current and target positions makes the cards start where initPositions
                // left the targets. They then travel back toward the positions generateBoard set.
                for (int ci = 0; ci < 56; ci++) {
                    int tmp = cardX[ci];
                    cardX[ci] = cardTargetX[ci];
                    cardTargetX[ci] = tmp;
                    tmp = cardY[ci];
                    cardY[ci] = cardTargetY[ci];
                    cardTargetY[ci] = tmp;
                }
            }
        }
        // maxEnergy is taken after the mode switch so that it matches the time limit of the chosen
        // mode.
        maxEnergy = timeLimit;
        // Saves the state to return to before the state changes.
        previousState = screenState;
        setLastKey(255);
    }

    private static void countTiles() {
        for (int j = 0; j < 6; j++) {
            bonusSlots[j] = 0;
            tileKindRemaining[j] = 0;
            limits[j] = 0;
            tileKindLocked[j] = 0;
        }
        for (int i = 0; i < 56; i++) {
            // Only types 0..5 are counted; the mask drops the bits above the low byte.
            if ((cellTypes[i] & 0xff) < 6) {
                bonusSlots[cellTypes[i] & 0xff]++;
            }
        }
        lockedCount = 0;
    }

    /**
     * Builds a board with no ready-made matches and at least one move. If the result has no move,
     * the whole board is rerolled; generation repeats until hintCount is non-zero.
     */
    private static void generateBoard() {
        do {
            for (int i = 0; i < 6; i++) {
                bonusSlots[i] = 0;
            }
            emptyCellCount = 0;
            int ci = 0;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 8; col++) {
                    // Cells outside boardWidth x boardHeight are still stored at stride 8; they
                    // get type 26 so that they never take part in a match.
                    if (col >= boardWidth || row >= boardHeight) {
                        cellTypes[ci] = 26;
                    } else if (cellKinds[ci] == 26) {
                        cellTypes[ci] = 26;
                    } else {
                        // Only the first animSteps entries of the shuffled animCycle are used, so
                        // animSteps sets how many tile types appear.
                        cellTypes[ci] = animCycle[randomInt(animSteps)];
                        bonusSlots[cellTypes[ci]]++;
                    }
                    ci++;
                }
            }
            // Every match found is replaced with type 25 and applyGravity runs; this repeats until
            // a pass finds no match at all.
            do {
                for (int i = 0; i < 56; i++) {
                    cellStates[i] = 0;
                }
                comboTiles = 0;
                for (int y = 0; y < boardHeight; y++) {
                    for (int x = 0; x < boardWidth; x++) {
                        // Cells already marked in cellStates are skipped, so a match is not
                        // counted again from each of its cells.
                        if (cellStates[x + y * 8] == 0 && hasMatchAt(x, y)) {
                            comboTiles += matchLength;
                            for (int i = 0; i < 56; i++) {
                                cellStates[i] += cardValues[i];
                            }
                        }
                    }
                }
                for (int i = 0; i < 56; i++) {
                    if (cellStates[i] != 0) {
                        // Keeps the per-type counts in bonusSlots in step with the cells that are
                        // removed.
                        bonusSlots[cellTypes[i]]--;
                        cellTypes[i] = 25;
                    }
                }
                applyGravity();
            } while (comboTiles != 0);
            evaluateBoard();
        } while (hintCount == 0);
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                int i = x + y * 8;
                // Current and target positions are the same, so no card moves until a caller
                // changes one of them.
                cardX[i] = cellXPositions[x];
                cardY[i] = cellYPositions[y];
                cardTargetX[i] = cellXPositions[x];
                cardTargetY[i] = cellYPositions[y];
            }
        }

        for (int i = 0; i < 56; i++) {
            cellOwners[i] = cellTypes[i];
            cardHideTicks[i] = 2;
            cellDelay[i] = 0;
            // While screenState is 17 the per-cell flags and hit counts are kept.
            if (screenState != 17) {
                cellFlags[i] = 1;
                cellHitCount[i] = 0;
            }
        }
        if (difficulty != 2 || screenState != 17) {
            clearedCount = 0;
        }
        hasSaved = false;
        hintCount = 0;
    }

    private static void updateMessage() {
        if (timerTicks == 0) {
            // Waits until the cards have finished arriving, using the same levelNumber <= 4 split
            // as the drop-in setup in startNewGame2.
            if (levelNumber <= 4) {
                if (!settleTiles(15)) {
                    timerTicks = 1;
                    return;
                }
            } else if (!animateTiles(2)) {
                timerTicks = 1;
                return;
            }
        } else {
            timerTicks++;
            // Tick 5 shows the mode's intro popup; tick 6 moves on to state 20.
            if (timerTicks == 5) {
                int textId = -1;
                int titleId = -1;
                switch (difficulty) {
                    case 0:
                        if (isTimedMode || levelNumber == 0) {
                            textId = 139;
                        }
                        titleId = 8;
                        break;
                    case 1:
                        if (isTimedMode) {
                            textId = 141;
                            titleId = 9;
                            break;
                        }
                        textId = 140;
                        titleId = 13;
                        break;
                    case 2:
                        textId = 146;
                        titleId = 10;
                        break;
                    case 3:
                        textId = 145;
                        titleId = 11;
                        break;
                    case 4:
                        if (isTimedMode) {
                            textId = 143;
                        }
                        titleId = 12;
                        break;
                    case 5:
                        if (isTimedMode) {
                            textId = 148;
                        } else {
                            textId = 147;
                        }
                        titleId = 14;
                        break;
                    case 8:
                        textId = 142;
                        titleId = 15;
                        break;
                    case 9:
                        textId = 144;
                        titleId = 16;
                        break;
                }
                if (textId != -1) {
                    startScreen(1);
                    String msg = getItemText(textId);
                    if (isTimedMode && difficulty == 1) {
                        // The text must contain '*'; with no '*', indexOf returns -1 and substring
                        // throws StringIndexOutOfBoundsException.
                        int idx = msg.indexOf('*');
                        msg = msg.substring(0, idx) + coinCount + msg.substring(idx + 1);
                    }
                    if (difficulty == 3) {
                        if ((textRenderer.flags & 0x20000000) == 0) {
                            textRenderer.palettes[3][1] = flashColors[comboCount2];
                        }
                        int idx = msg.indexOf('*');
                        msg = msg.substring(0, idx) + targetCount + msg.substring(idx + 1);
                        lastTileType = comboCount2;
                    }
                    setTitle(msg);
                    setSubtitle(getItemText(titleId));
                    setBorderColors(-2722923, -4894091);
                    measurePopup();
                }
            }
            if (timerTicks == 6) {
                setLastKey(20);
                timerTicks = 0;
                playSoundOnce(8);
            }
        }
    }

    private static void updateStage() {
        timerTicks++;
        if (timerTicks == 1) {
            AnimatedSprite overlay;
            addOverlay(overlay = new AnimatedSprite(1, new int[] { 0 }, sprites[20], 65, 68));
            activateOverlay(overlay);
        }
        // A key press jumps the overlay animation to its second-to-last frame, which skips the
        // rest of the animation.
        if (pressedKeys != 0) {
            for (int i = 0; i < overlayCount; i++) {
                if (imageCache[i] != null && imageCache[i].type == 1 && imageCache[i].sprite == sprites[20]) {
                    int maxAction = imageCache[i].sprite.getFrameCount(0) - 2;
                    if (imageCache[i].frame < maxAction) {
                        imageCache[i].frame = maxAction;
                    }
                }
            }
        }
        // Returns to the saved state once no sprite is still animating.
        if (activeSprites == 0) {
            setLastKey(previousState);
            timerTicks = 0;
        }
    }

    private static void paintTransition(Graphics g) {
        if (cursorIndex != 0) {
            drawChangedTiles(screenGraphics);
        }
        drawStatusBar2();
        cursorIndex = 0;
        g.drawImage(backgroundImage, 0, 0, 0);
        drawTiles(g);
        // The black band grows 8 px per tick and stops at 17, centred on y 68. Tick 1 covers y
        // 60..75.
        int h = 8 * timerTicks;
        if (h > 17) {
            h = 17;
        }
        g.setColor(0);
        g.fillRect(0, 68 - h, 130, 2 * h);
        // The accent lines sit 1 px inside the band edges and are drawn only once the band is at
        // least 2 px high.
        if (h >= 2) {
            g.setColor(-601386);
            g.drawLine(0, 68 - h + 1, 130, 68 - h + 1);
            g.drawLine(0, 68 + h - 2, 130, 68 + h - 2);
        }
        drawOverlays(g);
    }
}
