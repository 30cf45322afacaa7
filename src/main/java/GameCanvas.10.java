import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] FRAME_COLORS = {4037322, 10733026, 4037322};
    public static final int[] BUTTON_COLOR_B = {16375779, 16176095, 16176095};
    public static final int[] BUTTON_COLOR_C = {6167730, 11430655, 6167730};
    public static final int[] BUTTON_COLOR_D = {4049562, 10740421, 4049562};
    public static final int[] BORDER_COLOR_A = {16376799, 16179155, 16179155};
    public static boolean exitRequested = false;
    public static Image bufferImage;
    public static Graphics gGraphics;
    public static int frameCounter;
    public static int loadStep;
    public static int[] menuItemsFull = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] menuItemsShort = {70, 75, 76, 63, 64};
    public static int[] boostersList = {36, 37, 38, 63, 64};
    public static int[] statesList = {36, 37, 38, 70, 64};
    public static int[] bonuses = {49, 50, 51, 63, 64};
    public static byte origIVSlot = 0;
    public static int tickNode = 0;
    public static int[][] tileRows = new int[8][];
    public static int languageIndex = -1;
    public static final String[] LANGUAGE_CODES = {"en", "fr", "es", "de", "it", "pt"};
    public static Image operatorLogo;
    public static Sprite backgroundImage;
    public static int progressX = 0;
    public static int progressY = 0;
    public static int progressZ = 0;
    public static int boardOriginX;
    public static int boardOriginY;
    public static byte savedMode = 0;
    public static byte[] slotStates = new byte[4];
    public static byte[] unlockFlags = new byte[12];
    public static int scoreTotal = 0;
    public static byte[] levelStars = new byte[60];
    public static byte[] levelRanks = new byte[60];
    public static int currentLevel = 0;
    public static int stageIndex;
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    public static int[] board = new int[56];
    public static int gemTypeCount = 6;
    public static int stageProgress = 0;
    public static int gameMode;
    public static int cursorX;
    public static int cursorY;
    public static int targetGemType;
    public static int selectedX;
    public static int selectedY;
    public static int selectedCell;
    public static int comboCount = 0;
    public static int chainCount = 0;
    public static int levelTimer;
    public static int levelTimeLimit;
    public static int tutorialMode = 1;
    public static int timeBonus;
    public static boolean hasSavedGame = false;
    public static int[] gemTypes = new int[6];
    public static byte primaryItem = -1;
    public static byte secondaryItem = -1;
    public static byte tertiaryItem = -1;
    public static int[] gemTypeCounts = new int[6];
    public static int[] gemsCollected = new int[6];
    public static int totalPoints = 0;
    public static int totalMoves = 0;
    public static int totalCombos = 0;
    public static int totalChains = 0;
    public static int totalBonuses = 0;
    public static int gamesPlayed = 0;
    public static int gamesWon = 0;
    public static int gamesLost = 0;
    public static int bestCombo = 0;
    public static int currentCombo = 0;
    public static int bestChain = 0;
    public static int hintsUsed = 0;
    public static int shufflesUsed = 0;
    public static int currentStage = 0;
    public static int highScore = 0;
    public static int[][] boardHistory = new int[16][56];
    public static int credits = 0;
    public static int lastLevelPlayed = -1;
    public static int tipTrigger = -1;
    /**
     * The layout fills indexes 0..184, so the last four of the 189 bytes stay zero. A new field
     * must be appended at the same offset in both the save and the load branch.
     */
    public static int saveRecordSize = 189;
    public static boolean loadedOk = false;
    public static int menuSelection;
    public static String[] serverUrls;
    public static String[] serverLabels;
    public static boolean showExtras = false;
    public static boolean redrawNeeded = false;
    public static int tipsShown = 0;
    public static int tipsShownAlt = 0;
    public static int[] tipQueueIds = new int[3];
    public static int[] tipQueueTriggers = new int[3];
    public static int tipQueueCount;
    public static Random random = new Random();
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = true;
    public static long lastVibrationTime = 0L;
    public static String[] mediaTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    public static int currentSound = -1;
    public static int soundVolume = 40;
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    public static int inputLock;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    private static int pendingKeysPressed;
    private static int pendingKeysReleased;
    public static int[] keyBuffer = new int[32];
    public static int keyBufferHead = 0;
    public static int keyBufferCount = 0;
    public static int overlayDirty;
    public static int backgroundDirty;
    public static Sprite font;
    public static Sprite softKeys;
    public static Sprite arrows;
    private static String recordStoreName = "GemQuestSave";

    /** Writes the progress record when save is true, otherwise reads it back. */
    private static void accessSaveData(boolean save) {
        RecordStore store = null;
        try {
            System.out.println("Try to open...");
            store = RecordStore.openRecordStore(recordStoreName, true);
            System.out.println("Enumerate records...");
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                System.out.println(new StringBuffer().append("#").append(frameCounter).append(" SAVE").toString());
                byte[] data = new byte[saveRecordSize];
                int offset = 0;
                // Layout is fixed by position and must match the load branch byte for byte. Each
                // int takes four bytes, as the load offsets assume: six ints at 0..23,
                // currentStage at 24, lastLevelPlayed at 25, credits at 29, the three item bytes
                // at 33..35 and the flag byte at 36.
                int pos = writeInt(data, writeInt(data, writeInt(data, writeInt(data, writeInt(data, writeInt(data, 0, totalPoints), totalMoves), gamesPlayed), gamesWon), gamesLost), highScore);
                data[pos++] = (byte) currentStage;
                int pos2 = writeInt(data, writeInt(data, pos, lastLevelPlayed), credits);
                data[pos2++] = primaryItem;
                data[pos2++] = secondaryItem;
                data[pos2++] = tertiaryItem;
                byte flags = 0;
                if (soundEnabled) {
                    flags = 1;
                }
                if (vibrationEnabled) {
                    flags |= 2;
                }
                // Flag byte: bit 0 is sound, bit 1 vibration, bits 2-3 tutorialMode (only 0..3
                // survive), bit 4 showExtras and bit 5 hasSavedGame. The top bits stay clear, so
                // reading the signed byte back with >> 2 gives no sign trouble.
                byte packed = (byte) (flags | (tutorialMode & 3) << 2);
                if (showExtras) {
                    packed |= 0x10;
                }
                if (hasSavedGame) {
                    packed |= 0x20;
                }
                data[pos2++] = packed;
                int pos3 = writeInt(data, writeInt(data, pos2, tipsShown), tipsShownAlt);
                data[pos3++] = savedMode;
                for (int i = 0; i < 6; i++) {
                    pos3 = writeInt(data, pos3, gemsCollected[i]);
                }
                int pos4 = writeInt(data, writeInt(data, writeInt(data, writeInt(data, writeInt(data, writeInt(data, writeInt(data, writeInt(data, pos3, totalCombos), totalChains), totalBonuses), bestCombo), bestChain), hintsUsed), shufflesUsed),
                        scoreTotal);
                data[pos4++] = (byte) currentLevel;
                data[pos4++] = (byte) stageIndex;
                // two 4-bit values per level share one byte
                for (int i = 0; i < 60; i++) {
                    // Stars must stay within 0..15 or they spill into the rank bits; e.g. stars 3
                    // with rank 2 is stored as 0x23.
                    data[pos4++] = (byte) (levelStars[i] + (levelRanks[i] << 4));
                }
                for (int i = 0; i < 4; i++) {
                    data[pos4++] = slotStates[i];
                }
                for (int i = 0; i < 12; i++) {
                    data[pos4++] = unlockFlags[i];
                }
                data[pos4++] = (byte) stageProgress;
                data[pos4++] = (byte) progressX;
                data[pos4++] = (byte) progressY;
                data[pos4++] = (byte) progressZ;
                // Record bytes are signed, so languageIndex -1 is stored as 0xFF and reads back as
                // -1. Every single-byte field keeps only -128..127.
                data[pos4] = (byte) languageIndex;
                // Only the first record is ever used, so the store holds one save that is
                // overwritten in place.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                System.out.println(new StringBuffer().append("#").append(frameCounter).append(" SAVE OK").toString());
            } else {
                // Defaults are applied first, so with no record loadedOk stays true with reset
                // values. Fields not reset here (language, sound, vibration, tutorialMode,
                // showExtras, stageIndex) keep their current values.
                resetProgress();
                loadedOk = true;
                if (enumeration.hasNextElement()) {
                    // loadedOk ends false only when a record exists and reading it throws before
                    // the end, e.g. a record shorter than 185 bytes. Fields read before the
                    // failure stay loaded.
                    loadedOk = false;
                    System.out.println(new StringBuffer().append("#").append(frameCounter).append(" LOAD").toString());
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    int offset = 0;
                    totalPoints = readInt(record, 0);
                    offset += 4;
                    totalMoves = readInt(record, 4);
                    offset += 4;
                    gamesPlayed = readInt(record, 8);
                    offset += 4;
                    gamesWon = readInt(record, 12);
                    offset += 4;
                    gamesLost = readInt(record, 16);
                    offset += 4;
                    highScore = readInt(record, 20);
                    offset += 4;
                    // The running offset counts the same bytes as the literal indexes, including
                    // the flag byte at 36. It must reach 46 before the loop reads gemsCollected
                    // from 46..69.
                    offset++;
                    currentStage = record[24];
                    lastLevelPlayed = readInt(record, 25);
                    offset += 4;
                    credits = readInt(record, 29);
                    offset += 4;
                    offset++;
                    primaryItem = record[33];
                    offset++;
                    secondaryItem = record[34];
                    offset++;
                    tertiaryItem = record[35];
                    offset++;
                    byte flags;
                    soundEnabled = ((flags = record[36]) & 1) != 0;
                    vibrationEnabled = (flags & 2) != 0;
                    tutorialMode = flags >> 2 & 3;
                    showExtras = (flags & 0x10) != 0;
                    hasSavedGame = (flags & 0x20) != 0;
                    tipsShown = readInt(record, 37);
                    offset += 4;
                    tipsShownAlt = readInt(record, 41);
                    offset += 4;
                    offset++;
                    savedMode = record[45];
                    for (int i = 0; i < 6; i++) {
                        gemsCollected[i] = readInt(record, offset);
                        offset += 4;
                    }
                    totalCombos = readInt(record, offset);
                    offset += 4;
                    totalChains = readInt(record, offset);
                    offset += 4;
                    totalBonuses = readInt(record, offset);
                    offset += 4;
                    bestCombo = readInt(record, offset);
                    offset += 4;
                    bestChain = readInt(record, offset);
                    offset += 4;
                    hintsUsed = readInt(record, offset);
                    offset += 4;
                    shufflesUsed = readInt(record, offset);
                    offset += 4;
                    scoreTotal = readInt(record, offset);
                    offset += 4;
                    // offset is 102 here; the level bytes follow at 104..163, slots at 164..167,
                    // unlocks at 168..179, then stageProgress, the three progress bytes and
                    // languageIndex at 184.
                    currentLevel = record[offset++];
                    stageIndex = record[offset++];
                    for (int i = 0; i < 60; i++) {
                        levelStars[i] = (byte) (record[offset] & 0xf);
                        levelRanks[i] = (byte) (record[offset++] >> 4);
                    }
                    for (int i = 0; i < 4; i++) {
                        slotStates[i] = record[offset++];
                    }
                    for (int i = 0; i < 12; i++) {
                        unlockFlags[i] = record[offset++];
                    }
                    stageProgress = record[offset++];
                    progressX = record[offset++];
                    progressY = record[offset++];
                    progressZ = record[offset++];
                    languageIndex = record[offset];
                    loadedOk = true;
                    System.out.println(new StringBuffer().append("#").append(frameCounter).append(" LOAD OK").toString());
                }
            }
            enumeration.destroy();
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
    }

    private static void startLinksScreen() {
        overlayDirty = -1;
        backgroundDirty = -1;
        redrawNeeded = false;
        stopSound();
        menuSelection = 0;
        showExtras = true;
        // The set showExtras flag is saved before a link choice can set exitRequested.
        accessSaveData(true);
        resetView();
        paintBackdrop();
        paintLoadingBar(gGraphics, 73, 0, 8);
        setState(9);
    }

    private static void releaseLinksScreen() {
        arrows = null;
        serverUrls = null;
        serverLabels = null;
        System.gc();
    }

    /**
     * One step runs per call. The even steps run in order (open pack, read the arrows and close
     * the pack, build frames, read URLs and labels), and step 9 moves on. Step 4 relies on the
     * pack opened at step 2.
     */
    private static void loadLinksStep() {
        switch (loadStep) {
            case 2:
                {
                    openPack("/a", false);
                    break;
                }
            case 4:
                arrows = new Sprite();
                arrows.load(readPackEntry(0, false), 0);
                closePack();
                break;
            case 6:
                arrows.buildModules(0, 0, -1, -1);
                arrows.finishLoading();
                break;
            case 8:
                serverUrls = new String[4];
                serverLabels = new String[4];
                // An absent property comes back null. A URL that is null or no longer than 2
                // characters is never opened and shows no prompt.
                serverUrls[0] = ((MIDlet) GloftPH.getInstance()).getAppProperty("URL-BBRK");
                serverUrls[1] = ((MIDlet) GloftPH.getInstance()).getAppProperty("URL-NYN");
                serverUrls[2] = ((MIDlet) GloftPH.getInstance()).getAppProperty("URL-PPTT");
                serverUrls[3] = ((MIDlet) GloftPH.getInstance()).getAppProperty("URL-OPERATOR");
                serverLabels[0] = getText(79);
                serverLabels[1] = getText(80);
                serverLabels[2] = getText(81);
                serverLabels[3] = getText(82);
                break;
            case 9:
                setState(10);
                break;
            default:
                break;
        }
        System.gc();
    }

    private static void updateLinksScreen() {
        overlayDirty = -1;
        // 0x4020 is the 16384 bit or the '5' key bit (32) from mapKey.
        if ((keysPressed & 0x4020) != 0) {
            if (serverUrls[menuSelection] != null && serverUrls[menuSelection].length() > 2) {
                System.out.println(new StringBuffer().append("->").append(serverUrls[menuSelection]).toString());
                GloftPH.pendingUrl = serverUrls[menuSelection];
                exitRequested = true;
            }
            return;
        }
        // 0x10000 is the bit mapKey gives code -4.
        if ((keysPressed & 0x10000) != 0) {
            resetMenu();
            setMenuItems(menuItemsShort, 1);
            setState(2);
            overlayDirty = -1;
            backgroundDirty = -1;
            return;
        }
        // 0x1010 is the 4096 bit or the '4' key, 0x2040 the 8192 bit or the '6' key. The selection
        // wraps over entries 0..3.
        if ((keysPressed & 0x1010) != 0) {
            overlayDirty = -1;
            backgroundDirty = -1;
            redrawNeeded = true;
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = 3;
            }
            // Clearing the key state makes one press move exactly one entry.
            lockInput(0);
        }
        if ((keysPressed & 0x2040) != 0) {
            overlayDirty = -1;
            backgroundDirty = -1;
            redrawNeeded = true;
            menuSelection++;
            if (menuSelection >= 4) {
                menuSelection = 0;
            }
            lockInput(0);
        }
    }

    private static void paintLoading(Graphics graphics) {
        paintLoadingBar(gGraphics, 73, loadStep, 8);
        graphics.drawImage(bufferImage, 0, 0, 20);
    }

    private static void paintLinksScreen(Graphics graphics) {
        font.setPalette(13);
        font.spacing = 2;
        if (backgroundDirty != 0) {
            // After a selection change the first pass only repaints the backdrop and returns.
            // backgroundDirty stays set, so the next pass draws the gradient and the entry.
            if (redrawNeeded) {
                paintBackdrop();
                redrawNeeded = false;
                graphics.drawImage(bufferImage, 0, 0, 20);
                return;
            }
            backgroundDirty = 0;
            // blue gradient from both the top and the bottom edge
            for (int i = 0; i < 66; i++) {
                // Blue rises from 0 at each edge to 255 at row 65; e.g. row 13 gets 13*255/65 =
                // 51.
                gGraphics.setColor(i * 255 / 65);
                gGraphics.drawLine(0, i, 130, i);
                gGraphics.drawLine(0, 130 - i, 130, 130 - i);
            }
            // Entry 3 draws an image resource and a wrapped label. The others draw pack entry
            // menuSelection+1 from "/a", whose entry 0 holds the arrows.
            if (menuSelection == 3) {
                try {
                    operatorLogo = Image.createImage("/g");
                } catch (Exception e) {}
                gGraphics.drawImage(operatorLogo, 65, 28, 3);
                short[] lines = font.wrapText(serverLabels[menuSelection], 82);
                font.drawWrappedText(gGraphics, serverLabels[menuSelection], lines, 65, 65, 0, -1, 3);
                // The logo is released after each draw and loaded again on the next full repaint.
                operatorLogo = null;
            } else {
                openPack("/a", false);
                Sprite logo;
                (logo = new Sprite()).load(readPackEntry(menuSelection + 1, false), 0);
                closePack();
                logo.paintFrame(gGraphics, 0, 65, 56, 0, 0, 0);
                System.gc();
                if (serverLabels[menuSelection] != null) {
                    font.drawString(gGraphics, serverLabels[menuSelection], 65, 119, 3);
                }
            }
            // keyPressed ignores input while inputLock is positive, so presses right after a full
            // redraw are dropped.
            lockInput(2);
        }
        if (overlayDirty != 0) {
            overlayDirty = 0;
            graphics.drawImage(bufferImage, 0, 0, 20);
            softKeys.paintFrame(graphics, 0, 129, 128, 0, 0, 0);
            int bounce;
            // This makes a triangle wave over 8 frames: 0,1,2,3,4,3,2,1. The arrows move in and
            // out by up to 4 pixels.
            if ((bounce = frameCounter % 8) >= 4) {
                bounce = 8 - bounce;
            }
            arrows.paintFrame(graphics, 0, bounce, 65, 0, 0, 0);
            arrows.paintFrame(graphics, 1, 130 - bounce, 65, 0, 0, 0);
            // The prompt blinks, visible in 4 of every 8 frames, and only for an entry with a
            // usable URL.
            if (frameCounter % 8 < 4 && serverUrls[menuSelection] != null && serverUrls[menuSelection].length() > 2) {
                if (menuSelection == 3) {
                    String text = getText(77);
                    font.measureString(text);
                    // + binds tighter than &, so the whole padded size is masked to 0..255. E.g.
                    // width 60 with padding 3 gives 66 and a box at x = (130-66)/2 = 32.
                    int width = Sprite.lastWidth + 2 * font.paddingX[0] & 0xff;
                    int height = Sprite.lastHeight + 1 * font.paddingY[0] & 0xff;
                    graphics.setColor(16711680);
                    // Entry 3 puts its box 50 pixels below centre, under the logo and wrapped
                    // text.
                    graphics.fillRect((130 - width) / 2, (130 - height) / 2 + 50, width, height);
                    font.drawString(graphics, text, 65, 115, 3);
                    return;
                }
                String text = getText(78);
                font.measureString(text);
                int width = Sprite.lastWidth + 2 * font.paddingX[0] & 0xff;
                int height = Sprite.lastHeight + 1 * font.paddingY[0] & 0xff;
                graphics.setColor(16711680);
                graphics.fillRect((130 - width) / 2, (130 - height) / 2, width, height);
                font.drawString(graphics, text, 65, 64, 3);
            }
        }
    }

    /** Queues a tip for the given trigger unless it was already shown or queued. */
    private static void queueTip(int trigger) {
        // tutorialMode 0 disables tips. 1 checks tipsShown; any other value checks tipsShownAlt.
        if (tutorialMode == 0) {
            return;
        }
        int tipId = 0;
        int shown;
        if (tutorialMode == 1) {
            shown = tipsShown;
        } else {
            shown = tipsShownAlt;
        }
        // At most one tip id comes from a call. The checks run in this order, so trigger 21 never
        // yields tip 8 or 16.
        if (trigger == 21) {
            if ((shown & 4) == 0) {
                tipId = 4;
            }
        } else if ((trigger & 0x80) != 0) {
            if ((shown & 8) == 0) {
                tipId = 8;
            }
        } else if ((trigger & 0x1000) != 0 && (shown & 0x10) == 0) {
            tipId = 16;
        }
        if (tipId == 0) {
            return;
        }
        // Only three distinct ids exist and duplicates are rejected, so the queue never needs more
        // than its three slots.
        for (int i = 0; i < tipQueueCount; i++) {
            if (tipQueueIds[i] == tipId) {
                return;
            }
        }
        tipQueueIds[tipQueueCount] = tipId;
        tipQueueTriggers[tipQueueCount] = trigger;
        tipQueueCount++;
    }

    /**
     * Requires tipQueueCount > 0. It pops the most recently queued tip and marks its id in both
     * masks, so neither tutorial mode queues it again.
     */
    private static void showNextTip() {
        int titleId = -1;
        tipQueueCount--;
        String[] lines = new String[2];
        if (tipQueueIds[tipQueueCount] == 4) {
            lines[0] = getText(231);
            lines[1] = getText(232);
            titleId = 230;
        } else if (tipQueueIds[tipQueueCount] == 8) {
            lines[0] = getText(228);
            lines[1] = getText(229);
            titleId = 227;
        } else if (tipQueueIds[tipQueueCount] == 16) {
            lines[0] = getText(225);
            lines[1] = getText(226);
            titleId = 224;
        }
        setPopupMode(2);
        tipTrigger = tipQueueTriggers[tipQueueCount];
        setPopupLines(lines);
        setPopupTitle(getText(titleId));
        openPopup();
        tipsShown |= tipQueueIds[tipQueueCount];
        tipsShownAlt |= tipQueueIds[tipQueueCount];
        setPopupColors(-2722923, -4894091);
        setPopupButtons(3, 3);
    }

    /**
     * bound must be positive, otherwise % throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /** Picks a gem type for the cell, retrying a few times to avoid a ready match or an overused type. */
    private static int pickGemType(int x, int y) {
        // Mode 4 fills every cell with type 25 and skips the checks.
        if (gameMode == 4) {
            return 25;
        }
        // The cell index uses a fixed row stride of 8, matching the 56-cell board array.
        int cell = x + y * 8;
        // The per-type cap is the even share, e.g. 7*8/6 = 9 cells. Mode 3 halves the target
        // type's count on a copy, so it may appear about twice as often without changing
        // gemTypeCounts.
        int maxPerType = boardHeight * boardWidth / gemTypeCount;
        int attempts = 0;
        int[] counts = new int[6];
        System.arraycopy(gemTypeCounts, 0, counts, 0, 6);
        if (gameMode == 3) {
            counts[targetGemType] /= 2;
        }
        int type;
        int accepted;
        do {
            type = gemTypes[randomInt(gemTypeCount)];
            // The candidate sits on the board only while hasMatchAt runs. The previous value is
            // restored, so the board is unchanged on return.
            int previous = board[cell];
            board[cell] = type;
            int noMatch;
            accepted = (noMatch = !hasMatchAt(x, y) ? 1 : 0) & (counts[type] < maxPerType ? 1 : 0);
            board[cell] = previous;
            attempts++;
        } while (accepted == 0 && attempts < 7);
        return type;
    }

    private static void resetProgress() {
        for (int i = 0; i < 6; i++) {
            gemsCollected[i] = 0;
        }
        totalPoints = 0;
        totalMoves = 0;
        totalCombos = 0;
        totalChains = 0;
        totalBonuses = 0;
        gamesPlayed = 0;
        gamesWon = 0;
        gamesLost = 0;
        bestCombo = 0;
        currentCombo = 0;
        bestChain = 0;
        hintsUsed = 0;
        shufflesUsed = 0;
        currentStage = 0;
        highScore = 0;
        scoreTotal = 0;
        tipsShown = 0;
        tipsShownAlt = 0;
        stageProgress = 0;
        credits = 0;
        lastLevelPlayed = -1;
        savedMode = 0;
        primaryItem = -1;
        secondaryItem = -1;
        tertiaryItem = -1;
        hasSavedGame = false;
        progressX = 0;
        progressY = 0;
        progressZ = 0;
        currentLevel = 0;
        for (int i = 0; i < 60; i++) {
            levelStars[i] = 0;
            levelRanks[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            slotStates[i] = 2;
        }
        for (int i = 0; i < 12; i++) {
            unlockFlags[i] = 0;
        }
    }

    /**
     * Each of the 9 sounds is kept as an in-memory stream for replay. An entry that fails to read
     * stays null, and the catch in startSound skips it.
     */
    private static void loadSounds() {
        soundStreams = new ByteArrayInputStream[9];
        openPack("/snd", true);
        for (int i = 0; i < 9; i++) {
            try {
                byte[] data = readPackEntry(i, false);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                soundStreams[i] = stream;
            } catch (Exception e) {}
            System.gc();
        }
        closePack();
    }

    private static boolean isPlaying() {
        try {
            // 400 is Player.STARTED, so a paused or finished player counts as not playing.
            if (player == null || player.getState() != 400) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void playSound(int sound) {
        startSound(sound, 1);
    }

    private static void playSoundLoop(int sound, int loopCount) {
        startSound(sound, loopCount);
    }

    /** Plays the given sound; -1 vibrates instead. */
    private static void startSound(int sound, int loopCount) {
        // -1 means vibrate for 500 ms, only with vibration on and at most once per 500 ms. Other
        // negative values do nothing.
        if (sound == -1) {
            if (vibrationEnabled && System.currentTimeMillis() - lastVibrationTime > 500L) {
                Display.getDisplay(GloftPH.getInstance()).vibrate(500);
                lastVibrationTime = System.currentTimeMillis();
            }
            return;
        }
        if (soundEnabled && sound >= 0) {
            stopSound();
            // sound is never negative here, so every sound plays as MIDI.
            int typeIndex = sound >= 0 ? 2 : 1;
            try {
                int type = typeIndex;
                // reset rewinds the shared stream to its start, so each play reads the whole
                // sound.
                soundStreams[sound].reset();
                player = Manager.createPlayer(soundStreams[sound], mediaTypes[type]);
                if (player != null) {
                    player.realize();
                    ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(soundVolume);
                    player.setLoopCount(loopCount);
                    player.start();
                }
                // currentSound changes only after a successful start. Any failure, including a
                // missing volume control, leaves it as it was with the earlier sound already
                // stopped.
                currentSound = sound;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static int getPlayingSound() {
        if (isPlaying()) {
            return currentSound;
        }
        // -2 means nothing is playing, kept apart from -1, which startSound treats as vibration.
        return -2;
    }

    private static void stopSound() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Queued but unapplied events and the typed-key buffer are also discarded, so presses made
     * before the lock never reach the next screen.
     */
    private static void lockInput(int frames) {
        inputLock = frames;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        pendingKeysPressed = 0;
        pendingKeysReleased = 0;
        keyBufferHead = 0;
        keyBufferCount = 0;
    }

    /**
     * Presses are dropped while inputLock is positive; releases are always recorded.
     */
    public final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        int key = mapKey(keyCode);
        pendingKeysPressed |= key;
        // This is a 32-entry ring: head wraps with & 0x1f and the count stops at 32, so a full
        // buffer overwrites the oldest key. Unmapped keys are stored as 0.
        keyBuffer[keyBufferHead] = key;
        keyBufferHead = keyBufferHead + 1 & 0x1f;
        if (keyBufferCount < 32) {
            keyBufferCount++;
        }
    }

    /**
     * Repeats set the press bit again but never enter the key buffer.
     */
    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        pendingKeysPressed |= mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        pendingKeysReleased |= mapKey(keyCode);
    }

    /** Maps a device key code to the game's key bit. */
    private static int mapKey(int keyCode) {
        // Digit keys '0'..'9' (codes 48..57) map to 1 << digit, i.e. bits 1 to 512. '#' and '*'
        // get their own bits, and unknown codes give 0.
        switch (keyCode) {
            case -62:
                return 8192;
            case -61:
                return 4096;
            case -60:
                return 2048;
            case -59:
                return 1024;
            case -26:
                return 16384;
            case -4:
                return 65536;
            case -1:
                return 32768;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }
}
