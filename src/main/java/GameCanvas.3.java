import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int[] gameTable = new int[8];
    public static final int[] blueGradient = {4037322, 10733026, 4037322};
    public static final int[] pinkGradient = {16375779, 16176095, 16176095};
    public static final int[] purpleGradient = {6167730, 11430655, 6167730};
    public static final int[] greenGradient = {4049562, 10740421, 4049562};
    public static final int[] peachGradient = {16376799, 16179155, 16179155};
    // X positions of the four trophy cards
    public static final int[] trophyX = {97, 33, 1, 65};
    // Positions of the six medals
    public static final int[] medalX = {20, 63, 107, 22, 63, 107};
    public static final int[] medalY = {34, 38, 34, 72, 74, 72};
    public static boolean initialized = false;
    public static Image bgImage;
    public static Graphics sg;
    public static int frameCounter;
    public static int[] menuMain = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] menuPause = {70, 75, 76, 63, 64};
    public static int[] menuOptions = {36, 37, 38, 63, 64};
    public static int[] menuOptionsInGame = {36, 37, 38, 70, 64};
    public static int[] menuModes = {49, 50, 51, 63, 64};
    public static int[] menuExtras = {21, 44, 45, 63, 64};
    public static Sprite spriteSheet;
    public static int unlockedItems = 0;
    public static int achievementFlags = 0;
    public static int medalFlags = 0;
    public static int pendingItems = 0;
    public static int pendingMedals = 0;
    public static int pendingAchievements = 0;
    public static int currentReward;
    public static int pageIndex;
    public static int pageCount;
    public static int pageMode;
    public static int pageTitleId;
    public static int arrowOffsetX;
    public static byte unlockedImages = 0;
    public static boolean requestRepaint = false;
    // Pairs of (title text id, content id) for each help page
    public static final int[] helpEntries = {233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236,
            8, 236, 9, 236, 10, 236, 11, 236, 12, 236, 14};
    public static boolean wideLayout;
    public static byte[] levelState = new byte[60];
    public static byte[] levelRating = new byte[60];
    public static int pendingImage;
    public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int resultState;
    public static int menuCursor;
    public static int menuScroll;
    public static int stateTimer;
    public static int soundLevel = 1;
    public static int loadStep;
    public static int[] medalOrder = new int[6];
    public static int[] bestScores = new int[6];
    public static int totalScore = 0;
    public static int playerRank = 0;
    public static int[][] levelData = new int[16][56];
    public static int bestTime = -1;
    public static int keysPressed;
    public static int repaintScreen;
    public static int rebuildBuffer;
    public static Sprite font;
    public static Sprite titleFont;
    public static Sprite[] sprImgs;
    public static Sprite arrowSprite;

    /**
     * Draws the achievements page selected by pageIndex: the trophies,
     * one of the four awards, or the medals.
     */
    private static void drawAchievements(Graphics graphics) {
        // Update the award flags from the current records
        if (playerRank >= scoreThresholds.length - 2) {
            // Award flags are refreshed as a side effect of drawing, so they are only current
            // after this page has been painted; with 16 thresholds this bit needs rank 14 or
            // higher.
            achievementFlags |= 1;
        }
        if (totalScore >= 20000) {
            // Bit 2 is never set here; it only comes from the pending achievements handed out by
            // nextReward.
            achievementFlags |= 4;
        }
        // A bestTime of -1 means no time has been recorded, so it must not count as fast.
        if (bestTime != -1 && bestTime < 120) {
            achievementFlags |= 8;
        }
        for (int i = 0; i < 6; i++) {
            if (bestScores[i] >= 5000) {
                // Medal bit i belongs to bestScores[i], so bits 0 to 5 line up with medalX/medalY
                // index i.
                medalFlags |= 1 << i;
            }
        }
        font.setFrame(12);
        font.textAlign = 1;
        switch (pageIndex) {
            // === 0: Trophies ===
            case 0:
                {
                    for (int i = 0; i < 4; i++) {
                        // Frame 1 of the card shows a won trophy and frame 0 an empty slot.
                        sprImgs[12].setFrame((unlockedItems & 1 << i) != 0 ? 1 : 0);
                        sprImgs[12].paint(graphics, 0, trophyX[i], 17, 0, 0, 0);
                        graphics.setColor(16777215);
                        graphics.drawRect(trophyX[i] - 1, 16, 31, 72);
                        font.drawText(graphics, getItemText(163 + i), trophyX[i] + 15, 94, 3);
                    }
                    // Overlays are painted in a second pass so that no card's frame or caption
                    // covers them.
                    for (int i = 0; i < 4; i++) {
                        if ((unlockedItems & 1 << i) != 0) {
                            sprImgs[13].paint(graphics, i, trophyX[i], 17, 0, 0, 0);
                        }
                    }
                    String text;
                    // 15 means all four trophy bits are set.
                    if (unlockedItems == 15) {
                        text = getItemText(162);
                    } else {
                        text = getItemText(161);
                    }
                    short[] lines = font.wrapText(text, 114);
                    font.drawWrapped(graphics, text, lines, 65, 108, 0, -1, 3);
                    return;
                }
            // === 1-4: Single awards ===
            case 1:
                {
                    String text;
                    // Pages 1 to 4 read achievement bits 1, 2, 4 and 8; sprImgs[19] is the locked
                    // placeholder on every page.
                    if ((achievementFlags & 1) != 0) {
                        sprImgs[15].paint(graphics, 0, 65, 57, 0, 0, 0);
                        text = getItemText(160);
                    } else {
                        sprImgs[19].paint(graphics, 0, 65, 57, 0, 0, 0);
                        text = getItemText(159);
                    }
                    short[] lines = font.wrapText(text, 114);
                    font.drawWrapped(graphics, text, lines, 65, 106, 0, -1, 3);
                    return;
                }
            case 2:
                {
                    String text;
                    if ((achievementFlags & 2) != 0) {
                        sprImgs[16].paint(graphics, 0, 65, 55, 0, 0, 0);
                        text = getItemText(151);
                    } else {
                        sprImgs[19].paint(graphics, 0, 65, 55, 0, 0, 0);
                        text = getItemText(150);
                    }
                    short[] lines = font.wrapText(text, 114);
                    font.drawWrapped(graphics, text, lines, 65, 106, 0, -1, 3);
                    return;
                }
            case 3:
                {
                    String text;
                    if ((achievementFlags & 4) != 0) {
                        sprImgs[17].paint(graphics, 0, 65, 55, 0, 0, 0);
                        text = getItemText(153);
                    } else {
                        sprImgs[19].paint(graphics, 0, 65, 55, 0, 0, 0);
                        text = getItemText(152);
                    }
                    short[] lines = font.wrapText(text, 114);
                    font.drawWrapped(graphics, text, lines, 65, 106, 0, -1, 3);
                    return;
                }
            case 4:
                {
                    String text;
                    if ((achievementFlags & 8) != 0) {
                        sprImgs[18].paint(graphics, 0, 65, 52, 0, 0, 0);
                        text = getItemText(155);
                    } else {
                        sprImgs[19].paint(graphics, 0, 65, 52, 0, 0, 0);
                        text = getItemText(154);
                    }
                    short[] lines = font.wrapText(text, 114);
                    font.drawWrapped(graphics, text, lines, 65, 106, 0, -1, 3);
                    return;
                }
            // === Medals ===
            default:
                {
                    for (int i = 0; i < 6; i++) {
                        if ((medalFlags & 1 << i) != 0) {
                            sprImgs[14].paint(graphics, 0, medalX[i], medalY[i], 0, 0, 0);
                            sprImgs[32 + i].paint(graphics, 0, medalX[i], medalY[i], 0, 0, 0);
                        } else {
                            sprImgs[19].paint(graphics, 0, medalX[i] + 0, medalY[i] + 0, 0, 0, 0);
                        }
                    }
                    int earned = 0;
                    for (int i = 0; i < 6; i++) {
                        if ((medalFlags & 1 << i) != 0) {
                            earned++;
                        }
                    }
                    String text;
                    if (earned == 6) {
                        text = getItemText(157);
                    } else {
                        text = getItemText(156);
                    }
                    short[] lines = font.wrapText(text, 114);
                    font.drawWrapped(graphics, text, lines, 65, 108, 0, -1, 3);
                    return;
                }
        }
    }

    /**
     * Takes the next pending reward into currentReward (0 when none is left).
     */
    private static void nextReward() {
        // Rewards are handed out in a fixed order (trophies, medals, awards, then the gallery
        // image), lowest bit first. Ids: 1-6 medals, 7-10 trophies, 11-14 awards, 15 and up
        // images; drawRewardScreen decodes the same ranges.
        currentReward = 0;
        if (pendingItems != 0) {
            for (int i = 0; i < 4; i++) {
                if ((pendingItems & 1 << i) != 0) {
                    currentReward = 7 + i;
                    pendingItems &= ~(1 << i);
                    // A trophy only counts as owned once its reward has been taken.
                    unlockedItems |= 1 << i;
                    return;
                }
            }
        }
        if (pendingMedals != 0) {
            for (int i = 0; i < 6; i++) {
                if ((pendingMedals & 1 << i) != 0) {
                    currentReward = 1 + i;
                    pendingMedals &= ~(1 << i);
                    return;
                }
            }
        }
        if (pendingAchievements != 0) {
            for (int i = 0; i < 4; i++) {
                if ((pendingAchievements & 1 << i) != 0) {
                    currentReward = 11 + i;
                    pendingAchievements &= ~(1 << i);
                    // Award i here is bit 1<<i, matching the pages in drawAchievements.
                    achievementFlags |= 1 << i;
                    return;
                }
            }
        }
        // -1 means no image is waiting.
        if (pendingImage != -1) {
            currentReward = 15 + pendingImage;
            // Makes drawGalleryImage first paint without the image and load it on the next
            // rebuild.
            requestRepaint = true;
            pendingImage = -1;
            return;
        }
    }

    /**
     * Handle input for the reward screen.
     */
    private static void updateRewardScreen() {
        // Counts frames since this reward was shown; reset to 0 for each new reward, so the sound
        // replays.
        resultState++;

        if (resultState == 1) {
            playSoundOnce(7);
            syncRecords(true);
        }

        // Only respond to key presses after 10 frames
        if (resultState >= 10 && keysPressed != 0) {
            stopSound();
            nextReward();
            if (currentReward == 0) {
                // Nothing queued: close the screen
                exitRewardScreen();
                return;
            }
            // Setting both to -1 forces the next reward to be composed and blitted again.
            resultState = 0;
            repaintScreen = -1;
            rebuildBuffer = -1;
        }
    }

    /**
     * Draws the reward screen for currentReward.
     */
    private static void drawRewardScreen(Graphics graphics) {
        if (rebuildBuffer != 0) {
            int showPrompt = 1;
            rebuildBuffer = 0;
            drawMenuScreen(2, false);
            // Title row
            titleFont.drawText(sg, getItemText(20), 65, 8, 3);
            String label;
            if (currentReward >= 15) {
                // === Gallery image ===
                showPrompt = !requestRepaint ? 1 : 0;
                // drawGalleryImage picks its image by pageIndex, so the reward id is turned back
                // into an image index.
                pageIndex = currentReward - 15;
                drawGalleryImage(60);
                label = getItemText(212);
                sg.setColor(-601386);
                sg.fillRect(0, 101, 130, 16);
            } else if (currentReward >= 14) {
                // === Awards ===
                sprImgs[18].paint(sg, 0, 65, 52, 0, 0, 0);
                label = getItemText(155);
            } else if (currentReward >= 13) {
                sprImgs[17].paint(sg, 0, 65, 55, 0, 0, 0);
                label = getItemText(153);
            } else if (currentReward >= 12) {
                sprImgs[16].paint(sg, 0, 65, 55, 0, 0, 0);
                label = getItemText(151);
            } else if (currentReward >= 11) {
                sprImgs[15].paint(sg, 0, 65, 57, 0, 0, 0);
                label = getItemText(160);
            } else if (currentReward >= 7) {
                // === Trophies ===
                int item = currentReward - 7;
                label = getItemText(167 + item);
                sprImgs[13].paint(sg, 4 + item, 65, 60, 0, 0, 0);
            } else {
                // === Medals ===
                sprImgs[14].paint(sg, 0, 65, 60, 0, 0, 0);
                // Reward 1 maps to sprImgs[32], the same art as medal bit 0 on the achievements
                // page.
                sprImgs[32 + currentReward - 1].paint(sg, 0, 65, 60, 0, 0, 0);
                label = getItemText(158);
            }

            // "Press a key" row near bottom
            if (showPrompt != 0) {
                font.setFrame(5);
                font.drawText(sg, getItemText(102), 65, 125, 3);
            }

            short[] lines = font.wrapText(label, 114);
            font.setFrame(12);
            font.textAlign = 1;
            font.drawWrapped(sg, label, lines, 65, 108, 0, -1, 3);
        }

        // Blit the composed screen when it needs to be repainted.
        if (repaintScreen != 0) {
            repaintScreen = 0;
            graphics.drawImage(bgImage, 0, 0, 20);
        }
    }

    // ============================================================
    // PAGED SCREENS (help, stats, gallery, achievements)
    // ============================================================

    /**
     * Start a paged screen series.
     *
     * @param mode Kind of pages: 0 help, 1 stats, 2 gallery, 4 achievements.
     * @param count Number of pages in the series.
     * @param titleId Text id shown as the header.
     */
    private static void openPages(int mode, int count, int titleId) {
        // Resets medalOrder to 0..5 in plain order.
        for (int i = 0; i < 6; i++) {
            medalOrder[i] = i;
        }

        clearOverlays();
        // Saves the current state before switching, so the close key can return to it with
        // popState.
        pushState();
        wideLayout = false;
        repaintScreen = -1;
        rebuildBuffer = -1;

        setState(12);
        pageIndex = 0;
        pageCount = count;
        pageMode = mode;
        pageTitleId = titleId;

        // Lets the first gallery page go through the two-step load in drawGalleryImage.
        requestRepaint = true;
    }

    /**
     * Handle input for the paged screens.
     */
    private static void updatePages() {
        // Previous page
        if ((keysPressed & 0x1010) != 0) {
            repaintScreen = -1;
            rebuildBuffer = -1;
            pageIndex--;
            if (pageIndex < 0) {
                // Pages wrap in both directions. pageCount must be at least 1, or the index
                // becomes -1.
                pageIndex = pageCount - 1;
            }
            requestRepaint = true;
        }

        // Next page
        if ((keysPressed & 0x2040) != 0) {
            repaintScreen = -1;
            rebuildBuffer = -1;
            pageIndex++;
            if (pageIndex >= pageCount) {
                pageIndex = 0;
            }
            requestRepaint = true;
        }

        // Close the series and go back to the previous state.
        if ((keysPressed & 0x8000) != 0) {
            repaintScreen = -1;
            rebuildBuffer = -1;
            popState();
        }

        // Help pages are animated, so they are repainted every frame.
        if (pageMode == 0) {
            repaintScreen = -1;
        }
    }

    /**
     * Render one page of the current series.
     */
    private static void drawPages(Graphics graphics) {
        if (rebuildBuffer != 0) {
            rebuildBuffer = 0;

            int background = -1;
            if (pageMode == 2) {
                background = 2;
            }
            // Gallery and achievement pages share background 2; all others use -1.
            if (pageMode == 4) {
                background = 2;
            }

            drawMenuScreen(background, false);
            if (pageMode == 0) {
                // Help pages read their title from the even slots of helpEntries, so pageIndex
                // must stay below 14.
                pageTitleId = helpEntries[pageIndex * 2];
            }

            titleFont.drawText(sg, getItemText(pageTitleId), 65, 8, 3);

            drawSoftKeys(sg, 63, 70);

            font.textAlign = 1;
            font.setFrame(12);

            // Reset on each rebuild because drawGalleryImage moves the arrows to fit around the
            // image.
            arrowOffsetX = 1;

            switch (pageMode) {
                case 0:
                    drawHelpContent();
                    break;
                case 1:
                    drawStats();
                    break;
                case 2:
                    drawGalleryImage(68);
                    break;
                case 4:
                    drawAchievements(sg);
                    break;
                default:
                    break;
            }

            // "< 1 / 3 >" indicator
            font.setFrame(5);
            font.drawText(sg, new StringBuffer().append("< ").append(pageIndex + 1).append(" / ").append(pageCount).append(" >").toString(),
                    65, pageMode != 4 && pageMode != 2 ? 125 : 125, 3);

            // Left/right arrows
            int arrowY = 68;
            if (pageMode == 4) {
                arrowY = 108;
            }
            if (pageMode == 2) {
                arrowY = 68;
            }
            arrowSprite.paint(sg, 1, arrowOffsetX, arrowY, 0, 0, 0);
            // Mirrors the left arrow across the 130-pixel width.
            arrowSprite.paint(sg, 2, 130 - arrowOffsetX - 1, arrowY, 0, 0, 0);
        }

        // Blit the composed page
        if (repaintScreen != 0) {
            repaintScreen = 0;
            graphics.drawImage(bgImage, 0, 0, 20);

            if (pageMode == 0) {
                // Animated parts of the help pages
                if (pageTitleId == 233) {
                    paintPanel(graphics, false);
                    return;
                }
                if (pageTitleId == 235) {
                    drawTileHelp(graphics, false);
                }
            }
        }
    }

    /**
     * Paint the gallery image of the current page.
     *
     * @param centerY Y coordinate the image is centered on.
     */
    private static void drawGalleryImage(int centerY) {
        // If this image is not unlocked, show the "locked" text.
        if ((unlockedImages & 1 << pageIndex) == 0) {
            String text = getItemText(216);
            font.setFrame(10);
            font.textAlign = 1;
            font.wrapText(text, 106);
            // Reads the lines from Sprite.wrapBuffer, which the wrapText call just before fills.
            font.drawWrapped(sg, text, Sprite.wrapBuffer, 65, centerY, 0, -1, 3);
            return;
        }

        // Page just changed: draw the screen without the image, load it next frame.
        if (requestRepaint) {
            requestRepaint = false;
            rebuildBuffer = -1;
            repaintScreen = -1;
            preloadImages();
            drawHelpScreen();
            arrowOffsetX = -10;
            return;
        }

        repaintScreen = -1;
        // Frees memory before the image file is read, and again once it has been drawn.
        System.gc();
        // Each image is its own resource, "/i" plus the page number, e.g. "/i3".
        loadResourceFile(new StringBuffer().append("/i").append(pageIndex).toString(), false);
        Sprite image;
        (image = new Sprite()).load(readResourceBlob(0, false), 0);
        freeResourceFile();
        // Measure bounds to center the image
        int[] bounds = new int[4];
        image.getBounds(bounds, 0, 0, 0, 0, 0, 0);
        // Convert bounds to pixels
        int width = bounds[2] - bounds[0] >> 8;
        int height = bounds[3] - bounds[1] >> 8;
        // Puts each arrow 16 px to the left of the image's edge. For 100 px: (130 - 100) / 2 - 16
        // = -1, clamped to 0.
        arrowOffsetX = (130 - width) / 2 - 16;

        if (arrowOffsetX < 0) {
            arrowOffsetX = 0;
        }
        int left = (130 - width) / 2;
        int top = centerY - height / 2;
        image.paint(sg, 0, left, top, 0, 0, 0);
        sg.setColor(10371440);
        // Three one-pixel rectangles, each one step further out, make the frame around the image;
        // the inner rectangle starts one pixel outside the image.
        sg.drawRect(left - 1, top - 1, width + 1, height + 1);
        sg.drawRect(left - 2, top - 2, width + 3, height + 3);
        sg.setColor(16777215);
        sg.drawRect(left - 3, top - 3, width + 5, height + 5);

        System.gc();
        resetInput(2);
    }

    // ============================================================
    // HELP CARD
    // ============================================================

    /**
     * Draw the current help page as a popup card.
     */
    private static void drawHelpCard(Graphics graphics) {
        if (rebuildBuffer != 0) {
            rebuildBuffer = 0;
            setBorderColors(-2722923, -4894091);
            drawPopupFrame(sg, 0, 65, 12, 12, 112);
            pageTitleId = helpEntries[pageIndex * 2];
            font.textAlign = 1;
            font.setFrame(12);

            drawHelpContent();
            font.setFrame(0);
            font.drawText(sg, getItemText(pageTitleId), 65, 17, 3);
            // "< 1 / 3 >"
            font.setFrame(5);
            font.drawText(sg, new StringBuffer().append("< ").append(pageIndex + 1).append(" / ").append(pageCount).append(" >").toString(),
                    65, 112, 3);
            drawHelpScreen();
            drawSoftKeys(sg, 63, 70);
        }

        // Unlike drawPages, the card is blitted on every frame so that its animated parts can
        // move.
        graphics.drawImage(bgImage, 0, 0, 20);
        if (pageTitleId == 233) {
            paintPanel(graphics, false);
            return;
        }
        if (pageTitleId == 235) {
            drawTileHelp(graphics, false);
        }
    }

    /**
     * Render the content of the current help page, chosen by pageTitleId:
     * - 233: the action panel
     * - 234: plain description text
     * - 235: tile icon + description
     * - 236: blocker icon + unlock text
     */
    private static void drawHelpContent() {
        switch (pageTitleId) {
            case 233:
                paintPanel(sg, true);
                return;
            case 234:
                {
                    String text = getItemText(helpEntries[2 * pageIndex + 1]);
                    short[] lines = font.wrapText(text, wideLayout ? 128 : 106);
                    font.drawWrapped(sg, text, lines, 65, 68, 0, -1, 3);
                    return;
                }
            case 235:
                drawTileHelp(sg, true);
                return;
            case 236:
                // Only 236 drops out of the switch; the result is the same as a return.
                drawBlockerHelp();
                break;
            default:
                break;
        }
    }

    /**
     * Tile help page: the tile's name and description, or its animated icon.
     */
    private static void drawTileHelp(Graphics graphics, boolean textOnly) {
        // The odd slot of helpEntries holds the tile's text id; ids without a case keep an empty
        // description and tile type 0.
        int id = helpEntries[pageIndex * 2 + 1];
        int tileType = 0;
        String description = "";

        switch (id) {
            case 220:
                description = getItemText(221);
                // -1 and -2 are not tile types but mark the two animated sprites drawn below.
                tileType = -1;
                break;
            case 222:
                description = getItemText(223);
                tileType = -2;
                break;
            case 224:
                description = new StringBuffer().append(getItemText(225)).append("\n").append(getItemText(226)).toString();
                tileType = 4096;
                break;
            case 227:
                description = new StringBuffer().append(getItemText(228)).append("\n").append(getItemText(229)).toString();
                tileType = 128;
                break;
            case 230:
                description = new StringBuffer().append(getItemText(231)).append("\n").append(getItemText(232)).toString();
                tileType = 21;
                break;
            default:
                break;
        }
        // With textOnly the text goes into the buffered page; otherwise only the icon is drawn,
        // once per frame, on the screen.
        if (textOnly) {
            // Title row
            font.setFrame(10);
            font.drawText(graphics, getItemText(id), 65, wideLayout ? 27 : 38, 17);
            font.setFrame(12);
            short[] lines = font.wrapText(description, wideLayout ? 128 : 106);
            font.textAlign = 1;
            font.drawWrapped(graphics, description, lines, 65, wideLayout ? 83 : 93, 0, -1, 3);
            return;
        }
        // Y position for the icon row
        int y = wideLayout ? 45 : 56;
        if (tileType == -1) {
            // The icon cycles through 8 frames, one per game frame.
            sprImgs[29].paintAt(graphics, 0, frameCounter % 8, 65, y, 0, 0, 0);
            return;
        }
        if (tileType == -2) {
            sprImgs[31].paintAt(graphics, 2, frameCounter % 8, 65, y, 0, 0, 0);
            return;
        }

        drawTile(graphics, tileType, 65, y, false);
        drawTileEffect(graphics, tileType, 65, y);
    }

    /**
     * Blocker help page: name, icon and unlock text.
     */
    private static void drawBlockerHelp() {
        int iconId = helpEntries[2 * pageIndex + 1];
        int unlockText = 0;

        switch (iconId) {
            case 8:
                unlockText = 237;
                break;
            case 9:
                unlockText = 238;
                break;
            case 10:
                unlockText = 239;
                break;
            case 11:
                unlockText = 240;
                break;
            case 12:
                unlockText = 241;
                break;
            case 14:
                unlockText = 242;
                break;
            default:
                break;
        }

        // Title: item name
        font.setFrame(10);
        font.drawText(sg, getItemText(iconId), 65, wideLayout ? 27 : 38, 17);
        // Icon row
        font.setFrame(12);
        int y = wideLayout ? 45 : 56;

        if (iconId == 14) {
            sprImgs[28].paint(sg, 0, 50, y - 7, 0, 0, 0);
            sprImgs[28].paint(sg, 0, 65, y - 7, 0, 0, 0);
            sprImgs[32].paint(sg, 0, 58, y, 0, 0, 0);
            sprImgs[32].paint(sg, 0, 72, y, 0, 0, 0);
        } else {
            sprImgs[10].setFrame(0);
            // Ids 8 to 12 pick frames 0 to 4 of sprImgs[10]; 14 is built from four separate
            // sprites above. An unknown id falls back to text id 0.
            sprImgs[10].paint(sg, iconId - 8, 55, y - 9, 0, 0, 0);
        }
        String text = getItemText(unlockText);
        short[] lines = font.wrapText(text, wideLayout ? 128 : 106);
        font.drawWrapped(sg, text, lines, 65, wideLayout ? 83 : 93, 0, -1, 3);
    }

    /**
     * Draw the icon of one level, with its rating once the level is done.
     *
     * @param highlighted If true, the icon pulses.
     */
    private static void drawLevelIcon(Graphics graphics, int level, int x, int y, boolean highlighted) {
        int completed;
        // Completed levels use frames 4 and up, others frames 0 and up; level must be below 60.
        int frame = (completed = levelState[level] == 1 ? 1 : 0) != 0 ? 4 : 0;
        if (highlighted) {
            int pulse;
            // frameCounter / 2 % 4 steps 0,1,2,3, and 3 is folded back to 1, so the pulse runs
            // 0,1,2,1 with each step held 2 frames. This gives frames 1-3, or 5-7 once completed.
            if ((pulse = frameCounter / 2 % 4) >= 3) {
                pulse = 4 - pulse;
            }
            frame += 1 + pulse;
        }

        sprImgs[10].setFrame(frame);
        // Five icon designs repeat across the levels.
        sprImgs[10].paint(graphics, level % 5, x, y + 14, 0, 0, 0);

        if (completed != 0) {
            if (levelRating[level] == 0) {
                // A rating of 0 shows a different mark instead of the rating sprite.
                sprImgs[21].paint(graphics, 24, x + 20 - 7, y + 14 + 18 + 0, 0, 0, 0);
                return;
            }
            // Ratings 1, 2 and 3 map to frames 2, 1 and 0.
            sprImgs[11].setFrame(3 - levelRating[level]);
            sprImgs[11].paint(graphics, 0, x + 20 + 0, y + 14 + 18 + 0, 0, 0, 0);
        }
    }

    /**
     * Draw the footer bar with the given menu item's text between arrows.
     */
    private static void drawMenuFooter(int item) {
        sg.setColor(-680514);
        sg.drawLine(6, 107, 124, 107);
        sg.setColor(-601386);
        sg.fillRect(6, 108, 118, 7);
        font.setFrame(12);
        // Footer text ids start at 8, one per menu item.
        font.drawText(sg, getItemText(8 + item), 65, 112, 3);
        arrowSprite.paint(sg, 1, 6, 112, 0, 0, 0);
        arrowSprite.paint(sg, 2, 123, 112, 0, 0, 0);
    }
}
