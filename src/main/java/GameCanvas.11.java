import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] BLUE_GRADIENT = {4037322, 10733026, 4037322};
    public static final int[] PINK_GRADIENT = {16375779, 16176095, 16176095};
    public static final int[] PEACH_GRADIENT = {16376799, 16179155, 16179155};
    public static int[] firstIdList = {4, 17, 18, 19, 20, 21, 63, 64};
    public static int[] secondIdList = {21, 44, 45, 63, 64};
    public static int[] thirdIdList = {46, 47, 48, 63, 64};
    public static long timestamp;
    public static BitmapFont mainFont;
    public static int mode;
    public static int subMode = 0;
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    /**
     * Every per-cell array holds the full 8x7 board, indexed as row * 8 + column, even when
     * boardWidth or boardHeight is smaller.
     */
    public static int[] cellTypes = new int[56];
    public static int[] cellFlags = new int[56];
    public static int[] cellValues = new int[56];
    public static int[] cellExtras = new int[56];
    public static int[] cellKinds = new int[56];
    public static int[] cellOffsets = new int[56];
    public static int[] cellTimers = new int[56];
    public static int[] cellMarks = new int[56];
    public static int frameCounter;
    public static int tileTypeCount = 6;
    public static int phase;
    public static int phaseTimer;
    public static int score;
    public static int pendingScore;
    public static int levelIndex;
    public static int comboCount;
    public static int chainCount;
    public static boolean busy;
    public static int selectedX;
    public static int selectedY;
    public static int selectedIndex;
    public static int moves;
    public static int speed = 1;
    public static int pendingMoves;
    public static int bonusCount;
    public static int bonusLevel;
    public static int[] typeCounts = new int[6];
    public static int dragX;
    public static int dragY;
    public static int dragDeltaX;
    public static int dragDeltaY;
    public static int specialCount = 0;
    public static int[][] cellHistory = new int[16][56];
    public static int keyRepeatDelay;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysPrevious;
    private static int pendingKeyPresses;
    private static int pendingKeyReleases;
    public static byte[][] textData = new byte[2][];
    public static short[][] textOffsets = new short[2][];
    public static String packFileName;
    public static int packEntryCount;
    public static int[] packOffsets;
    public static byte[][] packEntries;
    public static int demoRoundCount = 4;
    public static int demoStep = 0;
    public static int demoRound = 0;
    public static Image demoBuffer = null;
    public static int[] savedCellTypes = new int[56];
    public static int[] savedCellFlags = new int[56];
    public static int[] savedCellValues = new int[56];
    public static int[] savedCellOffsets = new int[56];
    public static int[] savedTypeCounts = new int[6];
    public static int savedScore = 0;
    public static int savedMoves = 0;
    public static int[] savedCellTimers = new int[56];
    public static int[] savedCellMarks = new int[56];
    public static int[] savedCellExtras = new int[56];
    public static int savedBonusCount = 0;
    public static int savedBonusLevel = 0;
    public static int savedSpecialCount = 0;
    public static int hintX;
    public static int hintY;
    public static BitmapFont captionFont;

    // Applies the key presses and releases collected since the last frame.
    private static void updateKeys() {
        if (keyRepeatDelay > 0) {
            keyRepeatDelay--;
        }
        keysHeld &= ~pendingKeyReleases;
        keysHeld |= pendingKeyPresses;
        // Keeps a release pending for a key that was also pressed this frame, so a press and
        // release inside one frame still shows the key as held for one frame and drops it on the
        // next.
        pendingKeyReleases &= pendingKeyPresses;
        pendingKeyPresses = 0;
        // Only keys that went down since the last call, so holding a key reports it once.
        keysPressed = keysHeld & ~keysPrevious;
        keysPrevious = keysHeld;
    }

    private static void loadText(int slot, byte[] data, byte[] offsets) {
        textData[slot] = data;
        if (offsets != null) {
            // The offset table is little-endian: a 16-bit count, then count 16-bit end offsets
            // starting at byte 2.
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets[slot] = new short[count];
            for (int i = 0; i < count; i++) {
                textOffsets[slot][i] = (short) ((offsets[i * 2 + 2] & 0xff) + ((offsets[i * 2 + 3] & 0xff) << 8));
            }
        } else {
            buildTextOffsets(slot);
        }
    }

    private static void unloadText(int slot) {
        textOffsets[slot] = null;
        textData[slot] = null;
        System.gc();
    }

    // Builds the string end offsets by scanning for 0 terminators; bytes 1 and 2 escape the following byte.
    private static void buildTextOffsets(int slot) {
        int length = textData[slot].length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            byte value;
            if ((value = textData[slot][i]) != 1 && value != 2) {
                if (value == 0) {
                    count++;
                }
            } else {
                i++;
            }
        }
        // First pass sizes the array and second pass fills it; both must skip escapes the same way
        // or the counts disagree.
        textOffsets[slot] = new short[count];
        int index = 0;
        for (int i = 0; i < length; i++) {
            byte value;
            if ((value = textData[slot][i]) != 1 && value != 2) {
                if (value == 0) {
                    // Stores the position just past the terminator, which getString reads as the
                    // end of this string and the start of the next. Offsets go into shorts and are
                    // read back with & 0xffff, so they must stay at or below 65535.
                    textOffsets[slot][index++] = (short) (i + 1);
                }
            } else {
                i++;
            }
        }
    }

    private static String getString(int index) {
        return getString(0, index);
    }

    private static String getString(int slot, int index) {
        // Example: data "ab\0c\0" gives offsets {3, 5}; index 1 starts at 3 with length 5 - 3 - 1
        // = 1, giving "c".
        int start = index == 0 ? 0 : textOffsets[slot][index - 1] & 0xffff;
        int length;
        if ((length = (textOffsets[slot][index] & 0xffff) - start - 1) == 0) {
            return "";
        }
        return new String(textData[slot], start, length);
    }

    private static boolean openPack(String fileName, boolean preload) {
        // Clears any previous pack first, so a failed open leaves no pack loaded.
        closePack();
        packFileName = fileName;
        try {
            System.gc();
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(fileName);
            System.gc();
            packEntryCount = resourceAsStream.read() & 0xff;
            packEntryCount += (resourceAsStream.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for (int i = 0; i < packEntryCount; i++) {
                packOffsets[i] = resourceAsStream.read() & 0xff;
                packOffsets[i] += (resourceAsStream.read() & 0xff) << 8;
                packOffsets[i] += (resourceAsStream.read() & 0xff) << 16;
                packOffsets[i] += (resourceAsStream.read() & 0xff) << 24;
            }
            if (preload) {
                packEntries = new byte[packEntryCount][];
                // The last offset only marks the end of the final entry, so there are
                // packEntryCount - 1 entries; a zero-size entry stays null.
                for (int i = 0; i < packEntryCount - 1; i++) {
                    int size;
                    if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                        packEntries[i] = new byte[size];
                        resourceAsStream.read(packEntries[i]);
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            // Any exception while reading, including a missing resource, makes this return false.
            return false;
        }
    }

    private static void closePack() {
        packFileName = null;
        packOffsets = null;
        packEntries = (byte[][]) null;
        packEntryCount = 0;
        System.gc();
    }

    private static byte[] readPackEntry(int index, boolean copy) {
        // Entry i spans packOffsets[i] up to packOffsets[i + 1], so valid indices are 0 to
        // packEntryCount - 2; anything else and empty entries return null.
        if (index >= 0 && index < packEntryCount - 1) {
            int size;
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }
            if (packEntries != null) {
                if (copy) {
                    byte[] result = new byte[size];
                    System.arraycopy(packEntries[index], 0, result, 0, size);
                    return result;
                }
                // Without copy the caller shares the preloaded array, and changes to it persist.
                return packEntries[index];
            }
            byte[] result = null;
            try {
                InputStream resourceAsStream;
                // header: 2-byte entry count followed by a 4-byte offset per entry
                (resourceAsStream = "a".getClass().getResourceAsStream(packFileName)).skip(2 + 4 * packEntryCount + packOffsets[index]);
                result = new byte[size];
                resourceAsStream.read(result);
                resourceAsStream.close();
            } catch (Exception e) {}
            System.gc();
            // Null if reading the file threw.
            return result;
        }
        return null;
    }

    private static void resetCellTypes() {
        int type = 0;
        int cell = 0;
        for (int row = 0; row < 7; row++) {
            int column = 0;
            while (column < 8) {
                // Cells outside the current board size and cells of kind 26 keep their type.
                if (column < boardWidth && row < boardHeight && cellKinds[cell] != 26) {
                    cellTypes[cell] = type;
                }
                column++;
                cell++;
            }
            // Type depends only on the row and wraps at tileTypeCount; with 6 types, row 6 gets
            // type 0.
            type++;
            if (type == tileTypeCount) {
                type = 0;
            }
        }
    }

    private static void restoreDemoState() {
        resetSelection();
        hintX = -1;
        hintY = -1;
        resetAnimations();
        score = savedScore;
        pendingScore = -1;
        moves = savedMoves;
        pendingMoves = -1;
        busy = false;
        comboCount = 0;
        chainCount = 0;
        dragX = 0;
        dragY = 0;
        dragDeltaY = 0;
        dragDeltaX = 0;
        phaseTimer = 0;
        System.arraycopy(savedCellTypes, 0, cellTypes, 0, 56);
        System.arraycopy(savedCellFlags, 0, cellFlags, 0, 56);
        System.arraycopy(savedCellValues, 0, cellValues, 0, 56);
        System.arraycopy(savedCellOffsets, 0, cellOffsets, 0, 56);
        System.arraycopy(savedTypeCounts, 0, typeCounts, 0, 6);
        System.arraycopy(savedCellTimers, 0, cellTimers, 0, 56);
        System.arraycopy(savedCellMarks, 0, cellMarks, 0, 56);
        System.arraycopy(savedCellExtras, 0, cellExtras, 0, 56);
        bonusCount = savedBonusCount;
        bonusLevel = savedBonusLevel;
        specialCount = savedSpecialCount;
    }

    private static void updateDemo() {
        demoStep++;
        // The board is saved only once, before the first round, so restoreDemoState returns to the
        // state from before the demo.
        if (demoStep == 1 && demoRound == 0) {
            System.arraycopy(cellTypes, 0, savedCellTypes, 0, 56);
            System.arraycopy(cellFlags, 0, savedCellFlags, 0, 56);
            System.arraycopy(cellValues, 0, savedCellValues, 0, 56);
            System.arraycopy(cellOffsets, 0, savedCellOffsets, 0, 56);
            System.arraycopy(typeCounts, 0, savedTypeCounts, 0, 6);
            System.arraycopy(cellTimers, 0, savedCellTimers, 0, 56);
            System.arraycopy(cellMarks, 0, savedCellMarks, 0, 56);
            System.arraycopy(cellExtras, 0, savedCellExtras, 0, 56);
            savedScore = score;
            savedMoves = moves;
            savedBonusCount = bonusCount;
            savedBonusLevel = bonusLevel;
            savedSpecialCount = specialCount;
            // Image.createImage(width, height) gives a mutable image, which paintDemo requires
            // before drawing into it.
            demoBuffer = Image.createImage(130, 130);
        }
        if (demoStep == 2) {
            resetCellTypes();
            setPhase(3);
        }
        // Same as phase != 2 || phaseTimer < 2: the board keeps updating until phase 2 has lasted
        // two frames.
        if (phase != 2 || phase == 2 && phaseTimer < 2) {
            updateBoard();
        }
        // Same as phase == 2 && phaseTimer >= 2, the end of one demo round.
        if (phase == 2 && (phase != 2 || phaseTimer >= 2)) {
            demoRound++;
            if (demoRound < demoRoundCount) {
                // Going back to step 2 resets the board and phase for the next round without
                // saving the board again.
                demoStep = 2;
                phaseTimer = 0;
                return;
            }
            setPhase(19);
            changeState(4);
            demoBuffer = null;
            demoStep = 0;
            demoRound = 0;
            System.gc();
            restoreDemoState();
        }
    }

    private static void paintDemo(Graphics graphics) {
        try {
            if (demoBuffer != null && demoBuffer.isMutable()) {
                paintBoard(demoBuffer.getGraphics());
            }
            // The caption panel is drawn only during the first two rounds.
            if (demoRound <= 1) {
                graphics.setColor(-601386);
                graphics.fillRect(0, 120, 130, 9);
                graphics.setColor(-1);
                graphics.fillRect(0, 121, 130, 0);
                setGradientColors(-2722923, -2722923);
                drawPanel(graphics, 0, 65, 12, 12, 60);
                captionFont.setStyle(11);
                captionFont.drawString(graphics, getString(115), 65, 61, 3);
            }
            // Passes the last round index as the maximum, so the final round shows as complete.
            drawProgress(graphics, 73, demoRound, demoRoundCount - 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void resetState() {
        changeState(255);
    }
}
