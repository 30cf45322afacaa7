import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Board reset, the score panel, popup layout and drawing, and the overlay list with its int byte helpers.
public final class GameCanvas extends Canvas implements Runnable {
    public static int[] slotValues = new int[8];
    public static final int[] blueShades = {4037322, 10733026, 4037322};
    public static final int[] pinkShades = {16375779, 16176095, 16176095};
    public static final int[] purpleShades = {6167730, 11430655, 6167730};
    public static final int[] roseShades = {16376799, 16179155, 16179155};
    public static int selection = -1;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int screenState2;
    public static int[] cursorSpriteIdsA = { 5, 22, 24, 26, 36, 63, 64 };
    public static int[] exitTileIds = { 70, 30, 5, 29, 31, 32, 0, 7, 63, 64 };
    public static int[] bossTileIds = { 70, 75, 76, 63, 64 };
    public static int[] brickTiles = { 49, 50, 51, 63, 64 };
    public static int[][] tileRows = new int[8][];
    public static int[] slotTimers = new int[8];
    public static boolean inSubScreen;
    public static Sprite activeScreen;
    public static int[] history;
    public static int elapsedTicks;
    public static boolean isTimedMode;
    public static int animX;
    public static int animFromY;
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    public static int[] cellTypes = new int[56];
    public static int[] cardValues = new int[56];
    public static byte[] cellFlags = new byte[56];
    public static int[] cardHideTicks = new int[56];
    public static int[] cardX = new int[56];
    public static int[] cardY = new int[56];
    public static int[] cardTargetX = new int[56];
    public static int[] cardTargetY = new int[56];
    public static int animSteps = 6;
    public static int timerTicks;
    public static int firstFlipped;
    public static int lastMoveCol;
    public static int levelNumber;
    public static int score;
    public static int displayedScore;
    public static int matchedCount;
    public static int comboCount;
    public static int comboTiles;
    public static int coinCount;
    public static int dragStartX2;
    public static int dragStartY;
    public static int introCounter;
    public static int comboCount2;
    public static boolean hasPendingMove;
    public static int animCounter = 0;
    public static int animStepA;
    public static int animStepB;
    public static int timeLimit;
    public static boolean hidden = false;
    public static int activeOption;
    public static int[] animCycle = new int[6];
    public static int chosenOption = 0;
    public static int[][] textTable = new int[16][56];
    public static int highScore = 0;
    public static int cardTotal;
    public static int matchCursor;
    public static int maxScore;
    public static Sprite boardSprite;
    public static int activeScreen2 = -1;
    public static int overlayPhase;
    public static int transitionMode;
    public static int exitMode;
    public static int focusedIndex;
    public static int focusedIcon;
    public static boolean isOnBoard;
    public static boolean isOverlayDone = false;
    public static int lastTileType = -1;
    public static int messageTime = -1;
    public static int phaseTicks;
    public static String titleText;
    public static String subtitleText;
    public static String footerText;
    public static String[] optionLines;
    public static int optionIndex;
    public static int autoAdvanceTicks;
    public static int autoAdvanceDelay;
    public static boolean isAutoAdvance;
    public static int popupHeight;
    public static int popupWidth;
    public static int popupX;
    public static int popupFinalY;
    public static int popupY;
    public static int textAlign;
    public static int popupOffsetX;
    public static int borderColorTop;
    public static int borderColorBottom;
    public static short[] soundData;
    public static int leftPad;
    public static int rightPad;
    public static int iconPad;
    public static AnimatedSprite[] imageCache = new AnimatedSprite[256];
    public static int overlayCount = 0;
    public static int activeSprites;
    public static boolean drawnOnce;
    public static int pressedKeys;
    public static int dirtyPanel;
    public static int cursorIndex;
    public static Sprite textRenderer;
    public static Sprite titleFont;
    public static Sprite[] sprites;

    private static void resetBoard() {
        cursorIndex = -1;
        activeOption = chosenOption;
        resetInput(0);
        timerTicks = 0;
        setLastKey(35);
        boardWidth = 6;
        boardHeight = 6;
        animSteps = 6;
        firstFlipped = -1;
        lastMoveCol = -1;
        animX = 0;
        clearOverlays();
        if (isTimedMode) {
            timeLimit = 180;
            switch (levelNumber) {
                case 0: {
                    boardWidth = 4;
                    boardHeight = 4;
                    animSteps = 3;

                    break;
                }
                case 1: {
                    boardWidth = 4;
                    boardHeight = 6;
                    animSteps = 4;
                    break;
                }
                case 2: {
                    boardWidth = 6;
                    boardHeight = 6;
                    animSteps = 4;
                    break;
                }
                case 3: {
                    boardWidth = 6;
                    boardHeight = 6;
                    animSteps = 5;
                    break;
                }
            }
            // The old board sprite is released before gc so it can be collected before the next
            // level's image is loaded. Levels above 3 keep it null.
            boardSprite = null;
            System.gc();

            if (levelNumber <= 3) {
                // Level 0 loads "/i1" and level 3 loads "/i7".
                loadResourceFile(("/i") + (2 * levelNumber + 1), true);
                boardSprite = new Sprite();
                boardSprite.load(readResourceBlob(0, false), 0);
                releaseResources2();
            }
        } else {
            timeLimit = 0;
        }
      
        setCursor(0, 0);
        animStepA = 0;
        hasPendingMove = false;
        maxScore = 0;
        int cellCount = boardWidth * boardHeight;
        cardTotal = cellCount;
        matchCursor = 0;
        // All 56 cells are reset, not only the current board, so a smaller board leaves no stale
        // cards. Cell 10 sits at (30, 15).
        for (int i = 0; i < 56; i++) {
            cellTypes[i] = 25;

            cardValues[i] = 0;

            cardX[i] = (i % 8) * 15;
            cardY[i] = (i / 8) * 15;
            cardTargetX[i] = cardX[i];
            cardTargetY[i] = cardY[i];
        }

        // Lay the cards out in pairs of equal value
        for (int i = 0; i < cellCount; i += 2) {
            // Pair values cycle through the first animSteps entries of animCycle, so animSteps
            // must stay between 1 and 6. A 6x6 board has 18 pairs; with animSteps 4, values 0 to 3
            // get 5, 5, 4 and 4 pairs.
            int pairValue = animCycle[(i / 2) % animSteps];
            // Board arrays are always 8 cells wide whatever boardWidth is, so index = col + row *
            // 8. With width 6, i = 7 is col 1, row 1, giving cell 9. Width is 4 or 6, so i and i +
            // 1 always land in the same row.
            int first = i % boardWidth + (i / boardWidth) * 8;
            cardValues[first] = pairValue;
            int second = (i + 1) % boardWidth + ((i + 1) / boardWidth) * 8;
            cardValues[second] = pairValue;
        }

        // Shuffle by swapping random cells
        for (int i = 2 * cellCount; i > 0; i--) {
            int swapA = randomInt(boardWidth) + randomInt(boardHeight) * 8;
            int swapB = randomInt(boardWidth) + randomInt(boardHeight) * 8;

            int held = cardValues[swapA];
            cardValues[swapA] = cardValues[swapB];
            cardValues[swapB] = held;
        }

        for (int i = 0; i < 56; i++) {
            cellFlags[i] = 1;
            cardHideTicks[i] = 2;
        }
    }

    private static void newGame() {
        resetBoard();
        score = (0);
        layoutBoard();
    }

    private static void drawScoreboard(Graphics graphics) {
        // A nonzero cursorIndex marks the panel for redraw. resetBoard sets -1, and drawing sets 0
        // so the panel is built once.
        if (cursorIndex != 0) {
            cursorIndex = (0);
            int count = (0);
            int percent;
            if ((maxScore) == 0) {
                percent = 0;
            } else {
                // pairs * 100 / maxScore; a 6x6 board with maxScore 24 gives 18 * 100 / 24 = 75. A
                // maxScore of 0 is caught above to avoid dividing by zero.
                percent = (boardWidth * boardHeight / 2) * 100 / (maxScore);
            }
            if (!isTimedMode && percent > (highScore)) {
                highScore = percent;
            }
            // Buckets: under 90 is 0, under 120 is 1, under 150 is 2, under 180 is 3, under 240 is
            // 4, and otherwise 5.
            int timeIdx = (5);
            if ((timeLimit) < 90) {
                timeIdx = (0);
            } else if ((timeLimit) < 120) {
                timeIdx = (1);
            } else if ((timeLimit) < 150) {
                timeIdx = (2);
            } else if ((timeLimit) < 180) {
                timeIdx = (3);
            } else if ((timeLimit) < 240) {
                timeIdx = (4);
            }
            drawMenuScreen(-1, false);
            titleFont.drawText(screenGraphics, getItemText(118), 65, 8, 3);
            textRenderer.setFont(12);
            textRenderer.drawText(screenGraphics, getItemText(218), 10, 28, 20);
            textRenderer.drawText(screenGraphics, percent + "%", 120, 28, 24);
            textRenderer.drawText(screenGraphics, getItemText(219), 10, 39, 20);
            textRenderer.drawText(screenGraphics, formatTime(timeLimit, false), 120, 39, 24);
            if (!isTimedMode) {
                // Each bucket owns two adjacent text entries starting at 349 + bucket * 2.
                String label = getItemText(349 + timeIdx * 2 + randomInt(2));
                short[] wrapped = textRenderer.wrapText(label, 106);
                textRenderer.spacing = (1);
                textRenderer.drawWrapped(screenGraphics, label, wrapped, 65, 71, (0), (-1), 17);
            }
            textRenderer.setFont(5);
            textRenderer.drawText(screenGraphics, getItemText(102), 65, 125, 3);
        }
        if (dirtyPanel != 0) {
            dirtyPanel = (0);
            graphics.drawImage(backgroundImage, 0, 0, (0));
        }
    }

    private static void openScreen(int num) {
        // While screenState2 is 255, no popup can be opened.
        if (screenState2 == 255) {
            return;
        }

        isAutoAdvance = (false);
        overlayPhase = 1;
        activeScreen2 = (num);
        phaseTicks = (0);
        focusedIndex = (-1);
        isOnBoard = (true);
        isOverlayDone = (false);
        popupHeight = 0;
        popupFinalY = 68;
        // A popup starts at 4 rows in grow mode with height 0, so measurePopup must run before any
        // other mode is set.
        popupY = (popupFinalY);
        setPopupMode(0, 0);
        titleText = ("");
        subtitleText = (null);
        if (num == 1 || num == 2) {
            footerText = (getItemText(102));
        } else {
            footerText = (null);
        }
        lastTileType = (-1);
        messageTime = (-1);
        textAlign = (3);
        borderColorTop = (-39254);
        borderColorBottom = (-39254);
        autoAdvanceTicks = (0);
        soundData = (null);
        resetInput(0);
    }

    private static void startScreen(int screen) {
        openScreen(screen);
        // Same as openScreen but marks the overlay done at once.
        isOverlayDone = (true);
    }

    private static void setBorderColors(int top, int bottom) {
        borderColorTop = (top);
        borderColorBottom = (bottom);
    }

    private static void setAutoAdvance(int delay) {
        autoAdvanceTicks = (delay);
        autoAdvanceDelay = (delay);
        resetInput(0);
    }

    private static void setTitle(String title) {
        titleText = (title);
    }

    private static void setOptions(String[] options) {
        optionLines = (options);
        optionIndex = (0);
    }

    /**
     * The width must match the one used in measurePopup and drawPopup. iconPad is taken off once
     * for a focus or tile icon and once more for a message icon.
     */
    private static void layoutText() {
        int maxWidth = (128);
        if (focusedIndex != -1 || lastTileType != -1) {
            maxWidth -= iconPad;
        }
        if (messageTime != -1) {
            maxWidth -= (iconPad);
        }
        if ((activeScreen2) == 2 || (activeScreen2) == 4) {
            soundData = (textRenderer.wrapText(optionLines[optionIndex], maxWidth));
        } else {
            soundData = (textRenderer.wrapText(titleText, maxWidth));
        }
    }

    /**
     * iconPad is overwritten in order: tile icon 28, message icon 47, focus icon 52 or 59. So the
     * last one that applies wins. Focus values outside 0 to 3 keep the previous focusedIcon.
     */
    private static void layoutPopup() {
        iconPad = (0);
        if (lastTileType != -1) {
            iconPad = (28);
        }
        if (messageTime != -1) {
            iconPad = (47);
            textAlign = (6);
        }
        if (focusedIndex == -1) {
            leftPad = (12);
        } else {
            if (isOnBoard) {
                textAlign = 6;
            } else {
                textAlign = 10;
            }
            leftPad = (20);
            switch (focusedIndex) {
                case 0: {
                    focusedIcon = 3;
                    break;
                }
                case 1: {
                    focusedIcon = 4;
                    break;
                }
                case 2: {
                    focusedIcon = 5;
                    break;
                }
                case 3: {
                    focusedIcon = 3;
                    break;
                }
            }
            iconPad = isOnBoard ? 52 : 59;
        }
        rightPad = (12);
    }

    private static void measurePopup() {
        layoutPopup();
        popupHeight = (0);
        textRenderer.spacing = (1);
        if ((activeScreen2) == 2 || (activeScreen2) == 4) {
            int maxWidth = (128);
            if (focusedIndex != -1 || lastTileType != -1) {
                maxWidth -= (iconPad);
            }
            if (messageTime != -1) {
                maxWidth -= (iconPad);
            }
            // Every option line is measured and the tallest one is kept, so the popup keeps its
            // size as screens 2 and 4 step through lines.
            for (int i = 0; i < optionLines.length; i++) {
                textRenderer.wrapText(optionLines[i], maxWidth);
                // Height is the font height minus 1, plus the font height times the low byte
                // wrapText leaves in glyphData[0], plus both pads and 16. With a font height of
                // 10, a byte of 3 and pads of 12 and 12, that is 9 + 30 + 24 + 16 = 79.
                int height =
                        (Sprite.fontMetrics[(0)] - 1) * (1)
                                + Sprite.fontMetrics[(0)] * (textRenderer.glyphData[(0)] & 255)
                                + leftPad + rightPad + 16;
                if (height > popupHeight) {
                    popupHeight = (height);
                }
            }
        } else {
            layoutText();
            int height = (Sprite.fontMetrics[(0)] - 1) * (1)
                    + Sprite.fontMetrics[(0)] * (textRenderer.glyphData[(0)] & 255) + leftPad + rightPad + 16;
            if (height > popupHeight) {
                popupHeight = (height);
            }
        }
    }

    private static void setSubtitle(String subtitle) {
        subtitleText = (subtitle);
    }

    /**
     * Sets the enter transition and remembers the exit transition for phase 3. Mode 0 grows from 4
     * rows. Mode 1 enters from x -130, mode 2 from x 130, mode 3 from y -65, mode 4 from y 195.
     * Mode 5 appears in place.
     */
    private static void setPopupMode(int mode, int exit) {
        transitionMode = (mode);
        exitMode = (exit);
        popupX = 0;
        popupOffsetX = 0;
        switch (transitionMode) {
            case 0: {
                popupWidth = (4);
                popupX = 0;
                popupOffsetX = -65;
                popupY = (popupFinalY);
                break;
            }
            case 1: {
                // Modes 1 to 5 copy popupHeight, so measurePopup must run before this call.
                // openScreen zeroes popupHeight, so calling it afterward without measuring gives a
                // zero-height popup.
                popupWidth = (popupHeight);
                popupX = (-130);
                popupOffsetX = (popupX);
                popupY = popupFinalY;
                break;
            }
            case 2: {
                popupWidth = popupHeight;
                popupX = (130);
                popupOffsetX = (popupX);
                break;
            }
            case 3: {
                popupWidth = popupHeight;
                popupY = (-65);
                break;
            }
            case 4: {
                popupWidth = popupHeight;
                popupY = (195);
                break;
            }
            case 5: {
                popupWidth = popupHeight;
                popupY = (popupFinalY);
                break;
            }
        }
    }

    /**
     * The popup phases are 1 (entering), 2 (waiting on the screen's rule) and 3 (leaving).
     * phaseTicks restarts at 0 on each phase change.
     */
    private static void updatePopup() {
        phaseTicks++;
        switch (overlayPhase) {
            case 1: {
                // Layout runs only on the first entering tick, after the caller has set the title,
                // options and icons.
                if ((phaseTicks) == 1) {
                    layoutPopup();
                    layoutText();
                }
                switch (transitionMode) {
                    // Grow mode doubles the extent each tick (4, 8, 16, 32, 64) up to popupHeight.
                    // When a focus icon exists, it then slides 32 per tick from -65, to -33 and
                    // then -1. The next step passes 0, so it is snapped to 0 and the popup moves
                    // to phase 2.
                    case 0: {
                        popupWidth *= 2;
                        if ((popupWidth) >= popupHeight) {
                            popupWidth = (popupHeight);
                            popupOffsetX = (popupOffsetX + 32);
                            if ((popupOffsetX) < 0 && focusedIndex != -1) {
                                break;
                            }
                            popupOffsetX = (0);
                            phaseTicks = (0);
                            overlayPhase = 2;
                        }
                        break;
                    }
                    case 1: {
                        // At 15 per tick, every slide takes 9 ticks: -130 reaches 5 and is clamped
                        // to 0; -65 reaches 70 and 195 reaches 60, both clamped to popupFinalY 68.
                        popupX += 15;
                        if ((popupX) >= 0) {
                            popupX = (0);
                            phaseTicks = (0);
                            overlayPhase = 2;
                        }
                        break;
                    }
                    case 2: {
                        popupX -= 15;
                        if ((popupX) <= 0) {
                            popupX = (0);
                            phaseTicks = (0);
                            overlayPhase = 2;
                        }
                        break;
                    }
                    case 3: {
                        popupY += 15;
                        if ((popupY) >= popupFinalY) {
                            popupY = (popupFinalY);
                            phaseTicks = (0);
                            overlayPhase = 2;
                        }
                        break;
                    }
                    case 4: {
                        popupY -= 15;
                        if ((popupY) <= popupFinalY) {
                            popupY = (popupFinalY);
                            phaseTicks = (0);
                            overlayPhase = 2;
                        }
                        break;
                    }
                    case 5: {
                        phaseTicks = (0);
                        overlayPhase = 2;
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Other screen numbers never leave phase 2 here.
                switch (activeScreen2) {
                    case 1: {
                        if ((pressedKeys) != 0) {
                            phaseTicks = (0);
                            overlayPhase = 3;
                        }
                        break;
                    }
                    case 2: {
                        if ((pressedKeys) != 0) {
              optionIndex++;
              // Clearing the wrapped text makes drawPopup rewrap the new option line before
              // drawing it.
              soundData = (null);
                            // After the last line, optionIndex steps back so drawPopup still
                            // indexes a valid line while the popup exits.
                            if ((optionIndex) == optionLines.length) {
                optionIndex--;
                                phaseTicks = (0);
                                overlayPhase = 3;
                            }
                        }
                        break;
                    }
                    case 3: {
              autoAdvanceTicks--;
                        // A key press ends the countdown early.
                        if ((autoAdvanceTicks) > 0 && (pressedKeys) == 0) {
                            break;
                        }
                        phaseTicks = (0);
                        overlayPhase = 3;
                        if (isAutoAdvance) {
                            syncRecords(true);
                        }
                        break;
                    }
                    case 4: {
               autoAdvanceTicks--;
                        if ((autoAdvanceTicks) > 0 && (pressedKeys) == 0) {
                            break;
                        }
                        // Each line of screen 4 restarts the countdown from the delay saved by
                        // setAutoAdvance.
                        autoAdvanceTicks = autoAdvanceDelay;
                optionIndex++;
                soundData = (null);
                        if ((optionIndex) == optionLines.length) {
                           optionIndex--;
                            phaseTicks = (0);
                            overlayPhase = 3;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (exitMode) {
                    case 0: {
                        // On exit the focus icon slides out 32 per tick past -65 first, then the
                        // popup halves until it is under 4 rows. The return skips the rest of the
                        // tick after closing.
                        if ((focusedIndex) != -1
                                && popupOffsetX > -65) {
                            popupOffsetX -= 32;
                            break;
                        }
                        popupWidth /= 2;
                        if (popupWidth < 4) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        popupX += 15;
                        if ((popupX) >= 130) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 2: {
                        popupX -= 15;
                        if ((popupX) <= -130) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 3: {
                        popupY += 15;
                        if ((popupY) >= 195) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 4: {
                        popupY -= 15;
                        if ((popupY) <= -65) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 5: {
                        closePopup();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws a 130-wide band centred on y. From the top down: a border line, a white line, topFill
     * rows of top colour, a white middle, bottomFill rows of bottom colour, a white line and a
     * border line. Height 60 at y 65 spans rows 35 to 94; fills of 12 leave a 32-row middle.
     */
    private static void drawPopupFrame(Graphics graphics, int x, int y, int topFill, int bottomFill, int height) {
        int half = (height) / 2;
        graphics.setColor(borderColorTop);
        graphics.drawLine(x, (y - half),
                130 + x, (y - half));
        if (topFill > 0) {
            graphics.fillRect(x, ((y - half) + 2),
                    130, (topFill));
        }
        graphics.setColor(borderColorBottom);
        graphics.drawLine(x, (((y + height) - half) - 1),
                130 + x, (((y + height) - half) - 1));
        if (bottomFill > 0) {
            graphics.fillRect(x, (((y + height) - half) - 2) - (bottomFill),
                    130, (bottomFill));
        }
        // setColor keeps the low 24 bits, so -1 is white.
        graphics.setColor(-1);
        graphics.drawLine(x, ((y - half) + 1),
                130 + x, ((y - half) + 1));
        graphics.drawLine(x, (((y + height) - half) - 2),
                130 + x, (((y + height) - half) - 2));
        int middle;
        if ((middle = ((height) - topFill) - bottomFill - 4) > 0) {
            graphics.fillRect(x, y - half + 2 + topFill,
                    130, middle);
        }
    }

    private static void drawHelpScreen() {
        setBorderColors(-2722923, -2722923);
        drawPopupFrame(screenGraphics, 0, 65, 12, 12, 60);
        textRenderer.setFont(11);
        textRenderer.drawText(screenGraphics, getItemText(115), 65, 65, 3);
    }

    private static void drawPopup(Graphics graphics) {
        int half = ((popupWidth) / 2);
        // Pads are capped at half the current extent minus 2, so the coloured bands shrink with
        // the popup while it grows or collapses.
        int topPad = (half - 2);
        if (topPad > leftPad) {
            topPad = (leftPad);
        }
        int bottomPad = (half - 2);
        if (bottomPad > rightPad) {
            bottomPad = (rightPad);
        }
        int innerHeight = (popupWidth) - topPad - bottomPad - 4;
        drawPopupFrame(graphics, popupX, popupY, topPad, bottomPad, (popupWidth));
        int textWidth = (128);
        if ((focusedIndex) != -1 || lastTileType != -1) {
            textWidth -= (iconPad);
        }
        if (messageTime != -1) {
            textWidth -= (iconPad);
        }
        int textX;
        // Bit 4 anchors text at 128 - textWidth. With a focus icon on the board, iconPad is 52, so
        // textWidth is 76 and text starts at 52, just past the icon.
        if ((textAlign & 4) != 0) {
            textX = (128) - textWidth;
        } else if ((textAlign & 8) != 0) {
            textX = popupX + textWidth;
        } else {
            textX = popupX + textWidth / 2;
        }
        int headerX;
        if (focusedIndex == -1) {
            if ((textAlign & 4) != 0) {
                headerX = textX;
            } else {
                headerX = popupX + 65;
            }
        } else {
            headerX = textX;
        }
        if (lastTileType != -1) {
            textX += iconPad;
        }
        textRenderer.setFont(10);
        // During early grow ticks, innerHeight can be zero or less, and then the text is skipped.
        if (innerHeight > 0) {
            String text = titleText;
            if ((activeScreen2) == 2 || (activeScreen2) == 4) {
                text = optionLines[optionIndex];
                if (soundData == null) {
                    layoutText();
                }
            }
            // Text is clipped to the middle band, the subtitle to the top band and the footer to
            // the bottom band. The clip is then reset to the full 130x130 screen before icons are
            // drawn.
            graphics.setClip(popupX, (popupY - half + 2 + topPad), 130, innerHeight);
            textRenderer.spacing = (1);
            textRenderer.drawWrapped(graphics, text, soundData, textX, popupY + (topPad - bottomPad) / 2,
                    (0), (-1), textAlign);
            if (lastTileType != -1) {
                drawTile(graphics, lastTileType, iconPad / 2, popupY, (false));
                drawTileEffect(graphics, lastTileType, iconPad / 2, popupY);
            }
        }
        if (subtitleText != null) {
            graphics.setClip(0, (popupY - half + 2),
                    130, topPad);
            textRenderer.setFont(0);
            textRenderer.drawText(graphics, subtitleText, headerX, popupY - half + 2 + topPad / 2, textAlign);
        }
        // The footer blinks: it is drawn on two of every four frames
        if (footerText != null && frameCounter % 4 < 2) {
            graphics.setClip(popupX, (popupY + half - 2 - bottomPad),
                    130, bottomPad);
            textRenderer.setFont(0);
            if (!isOnBoard && focusedIndex != -1) {
                textRenderer
                        .drawText(graphics, footerText, headerX / 2,
                                popupY + half - 2 - bottomPad / 2, 3);
            } else {
                textRenderer.drawText(graphics, footerText, headerX,
                        popupY + (popupWidth - bottomPad) / 2 - 2, textAlign);
            }
        }
        graphics.setClip(0, 0, 130,
                130);
        if (focusedIndex != -1) {
            // On the board the icon follows popupOffsetX from the left; otherwise it is mirrored
            // from the right edge.
            sprites[focusedIcon].draw(graphics, (0),
                    isOnBoard ? (popupOffsetX) : (130 - popupOffsetX),
                    popupY + popupHeight / 2 - 2, 0, (0), (0));
        }
        if (messageTime != -1 && (overlayPhase) == 2) {
            // messageTime 1000 draws sprite 15 instead of a frame of sprite 13.
            if ((messageTime) == 1000) {
                sprites[15].draw(graphics, (0), iconPad / 2,
                        popupY, 0, (0), (0));
                return;
            }
            sprites[13].draw(graphics, (messageTime),
                    iconPad / 2, popupY, (0), (0), (0));
        }
    }

    private static void closePopup() {
        // -1 means no popup; isPopupOpen tests only this.
        activeScreen2 = (-1);
        resetInput(0);
    }

    private static boolean isPopupOpen() {
        if (activeScreen2 != -1) {
            return true;
        }
        return false;
    }

    private static void addOverlay(AnimatedSprite overlay) {
        insertOverlay(overlay, (0));
    }

    // Keeps the overlay list sorted by layer; equal layers stay in insertion order
    private static void insertOverlay(AnimatedSprite overlay, int layer) {
        // When the list is full, the overlay is dropped and only a console message is printed.
        if (overlayCount == 256) {
            System.out.println("Too many overlays!");
            return;
        }
        overlay.layer = (layer);
        int slot = 0;
        slot = overlayCount;
        while (slot > 0) {
            // New entries go after all entries with an equal or lower layer. Inserting layer 50
            // into layers [0, 0, 60] puts it at slot 2.
            if (imageCache[slot - 1].layer > layer) {
                slot--;
            } else {
                break;
            }
        }
        for (int i = overlayCount; i > slot; i--) {
            imageCache[i] = imageCache[i - 1];
        }
        imageCache[slot] = overlay;
        overlayCount++;
    }

    private static void activateOverlay(AnimatedSprite overlay) {
        // The visibility check keeps activeSprites from counting an overlay twice.
        if (!overlay.visible) {
            overlay.visible = (true);
            activeSprites++;
        }
    }

    public static void deactivateOverlay(AnimatedSprite overlay) {
        if (overlay.visible) {
            overlay.visible = (false);
            activeSprites--;
        }
    }

    private static void removeDeadOverlays() {
        int removed = (0);
        for (int i = 0; i < overlayCount; i++) {
            // Expired overlays are dropped without an update; each survivor is updated once per
            // call.
            if (imageCache[i].ticksLeft == 0) {
                if (imageCache[i].visible) {
                    activeSprites--;
                }
                imageCache[i] = null;
                removed++;
            } else {
                imageCache[i].update();
            }
        }
        if (removed > 0) {
            // Survivors are pulled forward in order, so the list stays sorted by layer. next only
            // moves forward, so one pass is enough. For example, [A, null, null, B] becomes [A, B]
            // with overlayCount 2.
            int next = (0);
            for (int i = 0; i < overlayCount; i++) {
                if (imageCache[i] == null) {
                    if (next <= i) {
                        next = i + 1;
                    }
                    while (next < overlayCount && imageCache[next] == null) {
                        next++;
                    }
                    if (next == overlayCount) {
                        break;
                    }
                    imageCache[i] = imageCache[next];
                    imageCache[next] = null;
                }
            }
            overlayCount -= removed;
        }
    }

    private static void drawOverlays(Graphics graphics) {
        if (drawnOnce && !hidden && !isPopupOpen()) {
            int i = (0);
            // Relies on the layer order: the cursor is drawn above layers up to 50 and below
            // higher layers.
            while (i < overlayCount && imageCache[i].layer <= 50) {
                imageCache[i].draw(graphics);
                i++;
            }
            drawCursor(graphics);
            while (i < overlayCount) {
                imageCache[i].draw(graphics);
                i++;
            }
        } else {
            for (int i = 0; i < overlayCount; i++) {
                imageCache[i].draw(graphics);
            }
        }
    }

    private static void clearOverlays() {
        int i = (0);
        while (i < overlayCount) {
            // References are nulled so removed overlays can be collected.
            imageCache[i] = null;
            i++;
        }
        activeSprites = (0);
        animCounter = (0);
        overlayCount = (0);
    }

    /**
     * Least significant byte first: 0x01020304 is written as 04 03 02 01. Returns offset + 4.
     */
    private static int writeIntLE(byte[] bytes, int offset, int value) {
        bytes[(offset++)] = (byte) (value & 255);
        bytes[(offset++)] = (byte) (value >>> 8 & 255);
        bytes[(offset++)] = (byte) (value >>> 16 & 255);
        bytes[(offset++)] = (byte) (value >>> 24 & 255);
        return offset;
    }

    /**
     * Each byte is masked with 255 to undo sign extension. This is the inverse of writeIntLE and
     * needs offset + 3 inside the array.
     */
    private static int readIntLE(byte[] bytes, int offset) {
        return 0 | (bytes[(offset++)] & 255) | (bytes[(offset++)] & 255) << 8
                | (bytes[(offset++)] & 255) << 16 | (bytes[(offset)] & 255) << 24;
    }

}
