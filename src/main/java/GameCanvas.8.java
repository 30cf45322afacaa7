import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen whose state lives entirely in static fields. The board is a fixed 8x7 grid of 56
 * cells. Every per-cell array is indexed col + row * 8 whatever boardWidth and boardHeight are,
 * and cells outside the played area hold type 26.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int[] slotCounts = new int[8];

    public static final int[] blueGradient = {4037322, 10733026, 4037322};
    public static final int[] pinkGradient = {16375779, 16176095, 16176095};
    public static final int[] purpleGradient = {6167730, 11430655, 6167730};

    public static final int[] greenGradient = {4049562, 10740421, 4049562};
    public static final int[] peachGradient = {16376799, 16179155, 16179155};
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static boolean animating = false;
    public static int animTick;
    public static int[] keyMapNormal = new int[]{0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
    public static int[] helpFrames = new int[]{3, 13, 16, 15, 14, 63, 64};
    public static int[] gateTiles = new int[]{4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] exitTileIds = new int[]{70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] bossTileIds = new int[]{70, 75, 76, 63, 64};
    public static int[] endSequence = new int[]{36, 37, 38, 70, 64};
    public static int[] bushTiles = new int[]{33, 34, 35, 63, 64};
    public static int[] crateTiles = new int[]{52, 53, 54, 63, 64};

    public static int[] menuList;
    public static int[] slotIds = new int[8];
    public static int[][] tileRows = new int[8][];

    public static Sprite activeScreen;
    public static int achievementFlags = 0;
    public static int awardsPrev = 0;
    public static int awardsA = 0;
    public static int awardsB = 0;
    public static int achievementBits = 0;
    public static int elapsedTicks;
    public static byte cursorState = 0;
    public static int recordTotal = 0;
    public static boolean isTimedMode;
    public static byte currentRating;
    public static int animX;
    public static int bonusSlot;
    public static boolean canSkip;
    public static int animFromX;
    public static int animToX;
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    public static int[] cellTypes = new int[56];
    public static int[] cardValues = new int[56];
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
    public static int boardOriginX;
    public static int boardOriginY;
    public static int animSteps = 6;
    public static int screenState;
    public static int timerTicks;
    public static int difficulty;
    public static int modeIndex;
    public static int firstFlipped;
    public static int lastMoveCol;
    public static int animCounter2;
    public static int fadeStep;
    public static int hoverTile = -1;
    public static int levelNumber;
    public static int actionCount;
    public static int score;
    public static int comboTiles;
    public static boolean hasPendingMove;
    public static boolean hasSaved = false;
    public static int hintCount = 0;
    public static int frameSpeed = 1;
    public static int animStepA;
    public static int animStepB;
    public static int timeLimit;
    public static int highScore2;
    public static byte bestTypeA = -1;
    public static byte bestTypeB = -1;
    public static byte bestTypeC = -1;
    public static int[] limits = new int[6];
    public static int dragOffsetX;
    public static int dragOffsetY;
    public static int bestTime2;
    public static int bestMoves;
    public static int[] bonusCounts = new int[6];
    public static int elapsedSeconds = 0;
    public static int moveCount = 0;
    public static int coinsCollected = 0;
    public static int failCount = 0;
    public static int comboCount3 = 0;
    public static int bestMoves2 = 0;
    public static int bestRound = 0;
    public static int bestTime = 0;
    public static int movesThisTurn = 0;
    public static int jumpCount = 0;
    public static int fallCount = 0;
    public static int deathCount = 0;
    public static int[] rankOrder = new int[6];
    public static int panelX;
    public static int panelY;
    public static int rankCount;
    /**
     * One undo snapshot per row, at most 16. textTable keeps the 56 cell types. undoStats keeps 26
     * numbers: 14 single counters, then bonusCounts at 14..19 and limits at 20..25. saveState and
     * undoMove must keep this layout in step.
     */
    public static int[][] textTable = new int[16][56];
    public static int[][] undoStats = new int[16][26];
    public static int undoHead;
    public static int undoTail;
    public static boolean isUndoHead;
    public static int cardTotal;
    public static int matchCursor;
    public static int activeSlot = -1;
    public static int maxScore;
    public static Sprite boardSprite;
    public static int focusedIndex;
    public static boolean isOnBoard;
    public static boolean boardCleared;
    public static int pressedKeys;
    public static int dirtyPanel;
    public static int cursorIndex;
    public static Sprite textRenderer;
    public static Sprite titleFont;
    public static Sprite[] sprites;

    /**
     * Type 26 cells are outside or already empty, so they get no flash. The overlay sits on the
     * cell's top-left corner.
     */
    private static void flashTile(int index) {
        if (cellTypes[index] == 26) {
            return;
        }
        int x = boardOriginX + cardX[index];
        int y = boardOriginY + cardY[index];
        AnimatedSprite overlay;
        (overlay = new AnimatedSprite(1, new int[]{2}, sprites[28], x, y)).delay = 10;
        addOverlay(overlay);
    }

    /**
     * Runs once per tick while the board is cleared at round end. timerTicks drives every stage
     * and is reset to 0 at tick 202.
     */
    private static void advanceDeal() {
        timerTicks++;
        if (timerTicks == 1) {
            firstFlipped = -1;
        }
        if (timerTicks == 1) {
            playSoundOnce(3);
        }
        // Only untimed play on difficulty 1 keeps a best round score.
        if (timerTicks == 1 && difficulty == 1 && !isTimedMode) {
            if (score > bestRound) {
                bestRound = score;
            }
            syncRecords(true);
        }
        if (timerTicks < 2) {
            return;
        }
        if (timerTicks < 100) {
            // Cells are cleared in pairs, from both ends of the board towards the middle
            int step;
            // Step s pairs the s-th cell in reading order with its mirror counted from the last
            // played cell. The row comes from boardWidth but the index stride stays 8, matching
            // the grid layout. When both indices meet on the middle cell of an odd-sized board,
            // that cell goes to removeCell and flashTile twice.
            int col = (step = timerTicks - 2) % boardWidth;
            int row = step / boardWidth;
            int cellA = col + row * 8;
            int cellB = boardWidth - col - 1 + (boardHeight - row - 1) * 8;
            if (cellA <= cellB) {
                removeCell(cellA);
                removeCell(cellB);
                flashTile(cellA);
                flashTile(cellB);
            }
            int lateStep;
            // The second sweep trails the first by 18 ticks and resets flags and owners of cells
            // already emptied. Once its pair crosses the middle, the jump to 195 makes tick 201
            // come six calls later. On a full 8x7 board the front pair is 27 and 28 at step 27,
            // and the trailing sweep finds lateB 27 below lateA 28 at tick 48.
            if ((lateStep = timerTicks - 2 - 18) >= 0) {
                int lateCol = lateStep % boardWidth;
                int lateRow = lateStep / boardWidth;
                int lateA = lateCol + lateRow * 8;
                int lateB;
                if ((lateB = boardWidth - lateCol - 1 + (boardHeight - lateRow - 1) * 8) < lateA) {
                    timerTicks = 195;
                    return;
                }
                cellFlags[lateA] = 0;
                cellFlags[lateB] = 0;
                cellOwners[lateA] = -1;
                cellOwners[lateB] = -1;
                return;
            }
        } else if (timerTicks == 201) {
            // The end popup appears only when hasPendingMove is set. Each text id chosen here has
            // two variants, picked by randomInt(2).
            if (hasPendingMove) {
                int text = 344 + randomInt(5);
                if (isTimedMode) {
                    switch (difficulty) {
                        case 0:
                            text = 92;
                            break;
                        case 1:
                            text = 96;
                            break;
                        case 2:
                            text = 98;
                            break;
                        case 3:
                            text = 100;
                            break;
                        case 4:
                            text = 90;
                            break;
                        case 5:
                            text = 94;
                            break;
                        default:
                            break;
                    }
                }
                startScreen(1);
                setTitle(getItemText(text + randomInt(2)));
                setSubtitle(getItemText(85));
                if (randomInt(2) == 0) {
                    focusedIndex = 1;
                } else {
                    focusedIndex = 2;
                    isOnBoard = false;
                }
                setBorderColors(-2722923, -4894091);
                measurePopup();
                return;
            }
        } else if (timerTicks == 202) {
            // Setting both redraw markers to -1 makes the next paint redraw everything.
            dirtyPanel = -1;
            cursorIndex = -1;
            timerTicks = 0;
            finishRound();
        }
    }

    /**
     * End of a lost game. On difficulty 0 the remaining cards of kinds 0 to 4 are shown and pushed
     * away before the popup. Other difficulties skip straight to tick 30.
     */
    private static void advanceReveal() {
        timerTicks++;
        if (timerTicks == 1) {
            if (difficulty == 0) {
                for (int i = 0; i < 56; i++) {
                    if (cellKinds[i] == -1 || cellKinds[i] >= 5) {
                        continue;
                    }
                    cellTypes[i] = 26;
                    int px = 15 * (i % 8);
                    int py = 15 * (i / 8);
                    repelTiles(px, py, 200);
                    int x = px + boardOriginX;
                    int y = py + boardOriginY;
                    AnimatedSprite overlay;
                    addOverlay(overlay = new AnimatedSprite(1, new int[]{0}, sprites[28], x, y));
                }
                drawBoard();
            } else {
                // The tick-30 block below runs in this same call, so on these difficulties the
                // popup appears at once.
                timerTicks = 30;
            }
        }
        if (timerTicks == 4) {
            for (int i = 0; i < 56; i++) {
                if (cellKinds[i] == -1 || cellKinds[i] >= 5) {
                    continue;
                }
                int value = cellKinds[i];
                int px = 15 * (i % 8);
                int py = 15 * (i / 8);
                // +7 is half the 15-pixel cell, centring the value label on the card.
                int x = px + (boardOriginX + 7);
                int y = py + (boardOriginY + 7);
                AnimatedSprite overlay;
                insertOverlay(overlay = new AnimatedSprite(5, new int[]{x, y, value, 100, 0}, sprites[26], x, y), 90);
            }
        }
        if (timerTicks == 30) {
            startScreen(1);
            setSubtitle(getItemText(84));
            int textIndex;
            setTitle(getItemText((textIndex = difficulty == 0 ? 88 : 86) + randomInt(2)));
            focusedIndex = 0;
            setBorderColors(-2722923, -4894091);
            measurePopup();
        }
        // Five ticks after the popup the records are saved. Play then moves on in timed mode or
        // restarts in state 2.
        if (timerTicks == 35) {
            syncRecords(true);
            if (isTimedMode) {
                finishCell();
            } else {
                resetState();
                setState(2);
                pushMenu(keyMapNormal);
            }
        }
        // Runs on every tick so the repelled tiles keep moving.
        settleTiles(2);
    }

    private static void settleBoard() {
        if (isTimedMode) {
            stopSound();
            finishCell();
            return;
        }
        popState();
        setState(2);
    }

    /**
     * awardsB collects newly earned bonus awards and awardsPrev keeps every award already given,
     * so each of the six bonuses is given only once.
     */
    private static void finishRound() {
        setLastKey(8);
        if (isTimedMode) {
            recordTotal += score;
            rateCell();
            canSkip = resolveCell();
        }
        // Achievement 4 is set only if achievementFlags does not already hold it.
        if (difficulty == 1 && score >= 20000 && !isTimedMode && (achievementFlags & 4) == 0) {
            achievementBits |= 4;
        }
        for (int i = 0; i < 6; i++) {
            int bit = 1 << i;
            if (bonusCounts[i] >= 5000 && (awardsPrev & bit) == 0) {
                awardsB |= bit;
            }
        }
        awardsPrev |= awardsB;
        syncRecords(true);
    }

    /**
     * Keys are ignored for the first 10 ticks, so a key still held from play cannot skip the
     * screen.
     */
    private static void checkEndCondition() {
        timerTicks++;
        dirtyPanel = -1;
        if (isTimedMode && timerTicks == 1 && animX > 0) {
            playSoundOnce(6);
        }
        if (timerTicks >= 10 && pressedKeys != 0) {
            stopSound();
            countTiles();
            // Pending awards or a bonus slot lead to the award screen first; otherwise the board
            // is settled.
            if (awardsA != 0 || awardsB != 0 || achievementBits != 0 || bonusSlot != -1) {
                dirtyPanel = -1;
                cursorIndex = -1;
                timerTicks = 0;
                pollPendingAction();
                setLastKey(21);
                return;
            }
            settleBoard();
        }
    }

    /**
     * The static part is drawn through screenGraphics only while cursorIndex is nonzero. After
     * that, each call only blits backgroundImage and, when dirtyPanel is nonzero, redraws the
     * tiles.
     */
    private static void paintScores(Graphics graphics) {
        if (cursorIndex != 0) {
            cursorIndex = 0;
            if (animX > 0) {
                panelX = 98;
                panelY = 60;
            } else {
                panelX = 98;
                panelY = 60;
            }
            for (int i = 0; i < 6; i++) {
                rankOrder[i] = i;
            }
            // Bubble sort of the indices by descending value
            int swapped;
            // swapped is 1 when a pass made no swap, so passes repeat until the order holds. Equal
            // values are never swapped, so ties keep index order.
            do {
                swapped = 1;
                for (int i = 0; i < 5; i++) {
                    if (limits[rankOrder[i]] < limits[rankOrder[i + 1]]) {
                        swapped = 0;
                        int tmp = rankOrder[i];
                        rankOrder[i] = rankOrder[i + 1];
                        rankOrder[i + 1] = tmp;
                    }
                }
            } while (swapped == 0);
            rankCount = 6;
            // Trailing entries with value 0 are not shown.
            while (rankCount > 0 && limits[rankOrder[rankCount - 1]] == 0) {
                rankCount--;
            }
            drawMenuScreen(-1, false);
            titleFont.drawString(screenGraphics, getItemText(118), 65, 8, 3);
            textRenderer.setPalette(12);
            for (int i = 0; i < rankCount; i++) {
                // Spreads rankCount items evenly over the 130-pixel width. With 3 items they sit
                // at x 32, 65 and 97.
                int xPos = (i + 1) * 130 / (rankCount + 1);
                int value = limits[rankOrder[i]];
                textRenderer.drawString(screenGraphics, Integer.toString(value), xPos, panelX + 7 + 2, 17);
            }
            drawStatRow(panelY + 0, 135, Integer.toString(dragOffsetX));
            drawStatRow(panelY + 8, 138, Integer.toString(dragOffsetY));
            drawStatRow(panelY + 16, 120, bestTime2 < 2 ? "-" : Integer.toString(bestTime2));
            drawStatRow(panelY + 24, 121, bestMoves < 1 ? "-" : Integer.toString(bestMoves));
            if (isTimedMode) {
                if (difficulty != 4) {
                    drawStatRow(25, 136, Integer.toString(score));
                }
                if (animX > 0) {
                    drawStatRow(33, 116, Integer.toString(animX));
                    sprites[11].setPalette(3 - currentRating);
                    sprites[11].drawFrame(screenGraphics, 1, 65, 45, 0, 0, 0);
                } else {
                    textRenderer.drawString(screenGraphics, getItemText(117), 65, 41, 17);
                }
                textRenderer.drawString(screenGraphics, getItemText(137), 10, 53, 20);
                textRenderer.setPalette(10);
                textRenderer.drawString(screenGraphics, Integer.toString(recordTotal), 120, 53, 24);
            } else {
                drawStatRow(26, 136, Integer.toString(score));
                drawStatRow(34, 106, Integer.toString(bestRound));
            }
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getItemText(102), 65, 125, 3);
        }
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
            for (int i = 0; i < rankCount; i++) {
                int xPos = (i + 1) * 130 / (rankCount + 1);
                drawTile(graphics, rankOrder[i], xPos, panelX, true);
            }
        }
    }

    private static void tickWait() {
        timerTicks++;
        dirtyPanel = -1;
        if (timerTicks >= 10 && pressedKeys != 0) {
            popState();
            setState(2);
        }
    }

    private static void paintResult(Graphics graphics) {
        if (cursorIndex != 0) {
            cursorIndex = 0;
            drawMenuScreen(-1, false);
            titleFont.drawTitleString(screenGraphics, getItemText(210), 65, 8, 3);
            String line1 = getItemText(258 + bestTypeA);
            String line2 = getItemText(288 + bestTypeB);
            String line3 = getItemText(318 + bestTypeC);
            textRenderer.setPalette(12);
            textRenderer.lineSpacing = 2;
            // Measure the height of each wrapped block to center them vertically
            textRenderer.wrapText(line1, 114);
            // wrapText leaves the line count in the shared Sprite.wrapLines[0], so each height
            // must be read before the next call overwrites it. A block is lines times the font
            // height from fontMetrics[0], read unsigned, plus one pixel between lines. Three lines
            // of 8-pixel text give 26.
            int width1 = (Sprite.wrapLines[0] - 1) * 1 + Sprite.wrapLines[0] * (textRenderer.fontMetrics[0] & 0xff);
            textRenderer.wrapText(line2, 114);
            int width2 = (Sprite.wrapLines[0] - 1) * 1 + Sprite.wrapLines[0] * (textRenderer.fontMetrics[0] & 0xff);
            textRenderer.wrapText(line3, 114);
            int width3 = (Sprite.wrapLines[0] - 1) * 1 + Sprite.wrapLines[0] * (textRenderer.fontMetrics[0] & 0xff);
            // Centres the three blocks and their two 8-pixel gaps on y 68. Half of the total
            // height is the sum of the block heights over 2, plus 8.
            int top = 68 - (width1 + width2 + width3) / 2 - 8;
            short[] lineData1 = textRenderer.wrapText(line1, 114);
            textRenderer.drawWrapped(screenGraphics, line1, lineData1, 65, top, 0, -1, 17);
            short[] lineData2 = textRenderer.wrapText(line2, 114);
            textRenderer.drawWrapped(screenGraphics, line2, lineData2, 65, top + width1 + 8, 0, -1, 17);
            short[] lineData3 = textRenderer.wrapText(line3, 114);
            textRenderer.drawWrapped(screenGraphics, line3, lineData3, 65, top + width1 + width2 + 16, 0, -1, 17);
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getItemText(102), 65, 125, 3);
            textRenderer.lineSpacing = 1;
        }
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    /**
     * Byte 0 of the level is the width and byte 1 the height, then one byte per played cell in
     * reading order. Bytes are read only inside the 8x7 grid, so the width must stay within 8 and
     * the height within 7 for bytes to land on the right cells.
     */
    private static void loadLevel2(int level) {
        loadResourceFile("/d7", true);
        byte[] levelData = readResourceBlob(level, false);
        releaseResources2();
        boardWidth = levelData[0];
        boardHeight = levelData[1];
        animSteps = 6;
        int dataPos = 2;
        emptyCellCount = 0;
        int cellIndex = 0;
        for (int row = 0; row < 7; row++) {
            int col = 0;
            while (col < 8) {
                cellDelay[cellIndex] = 0;
                cellFlags[cellIndex] = 1;
                cellHitCount[cellIndex] = 0;
                if (col < boardWidth && row < boardHeight) {
                    // & 0xff reads the byte as 0..255 rather than a negative value.
                    cellTypes[cellIndex] = levelData[dataPos++] & 0xff;
                    // Flag bits 0x40 and 0x80 of the level data are remapped onto the cell type
                    if ((cellTypes[cellIndex] & 0x40) != 0) {
                        // Both rewrites keep the low six bits as the base type. When 0x40 and 0x80
                        // are both set, the first rewrite clears 0x80, so only 0x1000 is kept.
                        cellTypes[cellIndex] = cellTypes[cellIndex] & 0x3f | 0x1000;
                    }
                    if ((cellTypes[cellIndex] & 0x80) != 0) {
                        cellTypes[cellIndex] = cellTypes[cellIndex] & 0x3f | 0x80;
                    }
                } else {
                    cellTypes[cellIndex] = 26;
                }
                cardX[cellIndex] = col * 15;
                cardY[cellIndex] = row * 15;
                cardTargetX[cellIndex] = col * 15;
                cardTargetY[cellIndex] = row * 15;
                cellOwners[cellIndex] = cellTypes[cellIndex];
                cardHideTicks[cellIndex] = 2;
                col++;
                cellIndex++;
            }
        }
        // Empty history, so the first saveState writes snapshot 0.
        undoHead = -1;
        undoTail = -1;
        isUndoHead = true;
        hasSaved = false;
        hintCount = 0;
        score = 0;
    }

    /**
     * Undo and redo exist only on difficulty 4. Key bit 2 steps back and key bit 8 steps forward.
     * Both stop at the ends of the history and restore the snapshot into the live fields.
     */
    private static void undoMove() {
        if (difficulty != 4) {
            return;
        }
        if ((pressedKeys & 2) != 0) {
            System.out.println(new StringBuffer().append("undo: ").append(undoHead).toString());
            if (undoHead <= 0) {
                return;
            }
            actionCount--;
            undoHead--;
        } else {
            if ((pressedKeys & 8) == 0) {
                return;
            }
            System.out.println(new StringBuffer().append("undo: ").append(undoHead).toString());
            if (undoHead == undoTail) {
                return;
            }
            actionCount++;
            undoHead++;
        }
        for (int i = 0; i < 56; i++) {
            cellTypes[i] = textTable[undoHead][i];
        }
        moveCount = undoStats[undoHead][0];
        comboCount3 = undoStats[undoHead][1];
        bestMoves2 = undoStats[undoHead][2];
        coinsCollected = undoStats[undoHead][3];
        failCount = undoStats[undoHead][4];
        bestTime = undoStats[undoHead][5];
        jumpCount = undoStats[undoHead][6];
        fallCount = undoStats[undoHead][7];
        deathCount = undoStats[undoHead][8];
        dragOffsetX = undoStats[undoHead][9];
        movesThisTurn = undoStats[undoHead][10];
        dragOffsetY = undoStats[undoHead][11];
        bestTime2 = undoStats[undoHead][12];
        bestMoves = undoStats[undoHead][13];
        for (int i = 0; i < 6; i++) {
            bonusCounts[i] = undoStats[undoHead][14 + i];
            limits[i] = undoStats[undoHead][20 + i];
        }
        timerTicks = 0;
        screenState = 0;
        // The board is re-evaluated from the restored cells, then the undo and redo labels are
        // repainted.
        evaluateBoard();
        paintUndoButtons(screenGraphics);
    }

    /**
     * Stores the current position after undoHead and sets undoTail to it, which drops any redo
     * steps beyond. Only 16 snapshots fit, so index 16 throws ArrayIndexOutOfBoundsException.
     */
    private static void saveState() {
        undoHead++;
        for (int i = 0; i < 56; i++) {
            textTable[undoHead][i] = cellTypes[i];
        }
        undoStats[undoHead][0] = moveCount;
        undoStats[undoHead][1] = comboCount3;
        undoStats[undoHead][2] = bestMoves2;
        undoStats[undoHead][3] = coinsCollected;
        undoStats[undoHead][4] = failCount;
        undoStats[undoHead][5] = bestTime;
        undoStats[undoHead][6] = jumpCount;
        undoStats[undoHead][7] = fallCount;
        undoStats[undoHead][8] = deathCount;
        undoStats[undoHead][9] = dragOffsetX;
        undoStats[undoHead][10] = movesThisTurn;
        undoStats[undoHead][11] = dragOffsetY;
        undoStats[undoHead][12] = bestTime2;
        undoStats[undoHead][13] = bestMoves;
        for (int i = 0; i < 6; i++) {
            undoStats[undoHead][14 + i] = bonusCounts[i];
            undoStats[undoHead][20 + i] = limits[i];
        }
        undoTail = undoHead;
        isUndoHead = false;
    }

    private static void paintUndoButtons(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 122, 130, -1);
        if (screenState == 7 || screenState == 6) {
            return;
        }
        // Palette 6 marks an unavailable action: undo at the first snapshot, redo at the newest.
        textRenderer.setPalette(undoHead <= 0 ? 6 : 4);
        textRenderer.drawString(graphics, getItemText(108), 20, 130, 36);
        textRenderer.setPalette(undoHead == undoTail ? 6 : 4);
        textRenderer.drawString(graphics, getItemText(109), 110, 130, 40);
    }

    private static void paintBoard(Graphics graphics) {
        drawStatusBar2();
        if (hasPendingMove) {
            textRenderer.setPalette(5);
            textRenderer.drawString(screenGraphics, getItemText(102), 65, 125, 3);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // Flipped cards are drawn at their cell centres, 7 pixels into the 15-pixel cell.
        if (firstFlipped != -1) {
            drawTile(graphics, cellTypes[firstFlipped], boardOriginX + cardX[firstFlipped] + 7, boardOriginY + cardY[firstFlipped] + 7, false);
        }
        if (lastMoveCol != -1) {
            drawTile(graphics, cellTypes[lastMoveCol], boardOriginX + cardX[lastMoveCol] + 7, boardOriginY + cardY[lastMoveCol] + 7, false);
        }
        // boardCleared is true while cards remain and false once cardTotal reaches 0.
        if (cardTotal == 0) {
            boardCleared = false;
        } else {
            boardCleared = true;
        }
        drawOverlays(graphics);
        cursorIndex = 0;
    }

    /**
     * One tick of the memory game. A pick flips a face-down card (type 25) and restarts
     * timerTicks. Tick 2 shows the values, tick 6 compares two picks and tick 10 turns a mismatch
     * face down again.
     */
    private static void updateGame2() {
        // A timed game that starts a tick with no time left ends straight away.
        if (isTimedMode && timeLimit == 0) {
            dirtyPanel = -1;
            cursorIndex = -1;
            canSkip = true;
            finishCell();
            return;
        }
        if (!hasPendingMove) {
            animStepA++;
            // Every 12 ticks count one second. In timed mode timeLimit counts down and reaching 0
            // opens the failure popup. Otherwise it counts elapsed seconds upward.
            if (animStepA >= 12) {
                animStepA = 0;
                elapsedSeconds++;
                if (isTimedMode) {
                    timeLimit--;
                    if (timeLimit == 0) {
                        startScreen(1);
                        setSubtitle(getItemText(84));
                        setTitle(getItemText(86 + randomInt(2)));
                        focusedIndex = 0;
                        setBorderColors(-2722923, -4894091);
                        measurePopup();
                        playSoundOnce(4);
                        return;
                    }
                } else {
                    timeLimit++;
                }
            }
            timerTicks++;
            processKeyRepeat();
            if ((pressedKeys & 0x4020) != 0) {
                if (firstFlipped == -1 || lastMoveCol == -1) {
                    int cell = cursorCol + cursorRow * 8;
                    // Only a face-down card that is not already picked can be chosen.
                    if (cellTypes[cell] == 25 && cell != firstFlipped && cell != lastMoveCol) {
                        playSoundOnce(-2);
                        timerTicks = 0;
                        AnimatedSprite overlay;
                        addOverlay(overlay = new AnimatedSprite(1, new int[]{4}, sprites[28], boardOriginX + cardX[cell], boardOriginY + cardY[cell]));
                        if (firstFlipped == -1) {
                            firstFlipped = cell;
                        } else {
                            lastMoveCol = cell;
                        }
                        if (firstFlipped == lastMoveCol) {
                            firstFlipped = -1;
                            lastMoveCol = -1;
                        }
                    }
                }
                // maxScore rises on the press that picks the second card and on every further
                // press while both stay flipped.
                if (firstFlipped != -1 && lastMoveCol != -1) {
                    maxScore++;
                }
            }
        } else {
            timerTicks++;
        }
        if (timerTicks == 2) {
            if (firstFlipped != -1) {
                cellTypes[firstFlipped] = cardValues[firstFlipped];
            }
            if (lastMoveCol != -1) {
                cellTypes[lastMoveCol] = cardValues[lastMoveCol];
            }
        }
        if (timerTicks == 6 && firstFlipped != -1 && lastMoveCol != -1) {
            if (cardValues[firstFlipped] == cardValues[lastMoveCol]) {
                playSoundOnce(-2);
                AnimatedSprite overlayA;
                addOverlay(overlayA = new AnimatedSprite(1, new int[]{0}, sprites[32 + cardValues[firstFlipped]], boardOriginX + cardX[firstFlipped] + 7, boardOriginY + cardY[firstFlipped] + 7));
                AnimatedSprite overlayB;
                addOverlay(overlayB = new AnimatedSprite(1, new int[]{0}, sprites[32 + cardValues[lastMoveCol]], boardOriginX + cardX[lastMoveCol] + 7, boardOriginY + cardY[lastMoveCol] + 7));
                // Bit 0x8000 marks a matched card, and the low bits keep the value set at tick 2.
                cellTypes[firstFlipped] |= 0x8000;
                cellTypes[lastMoveCol] |= 0x8000;
                sprites[28].drawFrame(screenGraphics, 11, boardOriginX + cardX[firstFlipped], boardOriginY + cardY[firstFlipped], 0, 0, 0);
                sprites[28].drawFrame(screenGraphics, 11, boardOriginX + cardX[lastMoveCol], boardOriginY + cardY[lastMoveCol], 0, 0, 0);
                if (boardSprite != null) {
                    // The board image has boardWidth frames per row while cells use a stride of 8.
                    // For example, cell 17 (col 1, row 2) on a 6-wide board is frame 1 + 2 * 6 =
                    // 13.
                    int frameA = firstFlipped % 8 + firstFlipped / 8 * boardWidth;
                    boardSprite.drawFrameAt(screenGraphics, frameA, boardOriginX + cardX[firstFlipped], boardOriginY + cardY[firstFlipped], 0);
                    int frameB = lastMoveCol % 8 + lastMoveCol / 8 * boardWidth;
                    boardSprite.drawFrameAt(screenGraphics, frameB, boardOriginX + cardX[lastMoveCol], boardOriginY + cardY[lastMoveCol], 0);
                }
                cardTotal -= 2;
                matchCursor += 2;
                firstFlipped = -1;
                lastMoveCol = -1;
            } else {
                playSoundOnce(-2);
            }
        }
        // When the last pair is gone, the win is flagged at tick 10 and ticks go on under
        // hasPendingMove.
        if (timerTicks == 10) {
            if (cardTotal == 0) {
                playSoundOnce(3);
                hasPendingMove = true;
                return;
            }
            if (firstFlipped != -1 && lastMoveCol != -1 && cardValues[firstFlipped] != cardValues[lastMoveCol]) {
                cellTypes[firstFlipped] = 25;
                cellTypes[lastMoveCol] = 25;
                cellOwners[firstFlipped] = -1;
                cellOwners[lastMoveCol] = -1;
                firstFlipped = -1;
                lastMoveCol = -1;
            }
        }
        if (cardTotal == 0) {
            // Moves tick 11 back to 10 until a key is pressed, so the finished round waits here.
            // The tick-10 block does not run again because it was checked earlier in this call.
            if (timerTicks == 11 && pressedKeys == 0) {
                timerTicks = 10;
            }
            // Timed mode sets this level's bit levelNumber * 2 + 1 and stores elapsedSeconds -
            // highScore2 in timeLimit. Untimed mode keeps the lowest time in activeSlot, where -1
            // means none yet, and grants achievement 8 under 120 seconds.
            if (timerTicks == 12) {
                if (isTimedMode) {
                    cursorState |= 1 << levelNumber * 2 + 1;
                    timeLimit = elapsedSeconds - highScore2;
                } else {
                    if (activeSlot == -1 || timeLimit < activeSlot) {
                        activeSlot = timeLimit;
                    }
                    if (timeLimit < 120 && (achievementFlags & 8) == 0) {
                        achievementBits |= 8;
                    }
                }
                // The board image is dropped and the collector run to free its memory before the
                // next screen.
                if (boardSprite != null) {
                    boardSprite = null;
                    System.gc();
                }
                canSkip = resolveCell();
                syncRecords(true);
                setLastKey(36);
                timerTicks = 0;
                cursorIndex = -1;
                dirtyPanel = -1;
            }
        }
    }

}
