import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * State 35 resets the round and records the state before setLastKey(19). Every other state
     * starts a new game.
     */
    private static void enterNextScreen() {
        switch (screenState) {
            case 35:
                resetRound();
                previousState = screenState;
                setLastKey(19);
                return;
            default:
                startNewGame2();
                return;
        }
    }

    private static void advanceTurnCounter() {
        if (!isPuzzleMode) {
            return;
        }
        drawStyle++;

    }

    /**
     * Counts one revealed cell. Types 6 and above get only the difficulty 3 quest flash; the
     * counters below track coins only.
     */
    private static void markCellDiscovered(int cell) {
        int type = cellTypes[cell] & 0xff;
        if (difficulty == 3 && type == comboCount2) { // flash on the quest item
            int dx = boardOriginX + cardX[cell] + 7;
            int dy = boardOriginY + cardY[cell] + 7;
            addOverlay(new AnimatedSprite(1, sprites[32 + type], 0, dx, dy, 122, 7));
        }

        if (type >= 6) { // only coin types are counted
            return;
        }

        movesThisTurn++;
        dragOffsetX++;

        moveCount++;
        limits[type]++;
        bonusCounts[type]++;
        if (difficulty == 8) {
            pendingBonus++;
        }
        // On difficulty 3, once cursorX2 of the quest type comboCount2 are collected,
        // hasPendingMove is raised.
        if (difficulty == 3 && type == comboCount2) {
            if (limits[comboCount2] >= cursorX2) {
                hasPendingMove = true;
            }
        }
        // The exact comparison sets the award bit once, on the 5000th coin of that type.
        if (bonusCounts[type] == 5000) {  // award bit once 5000 of one type have been collected
            awardsB |= 1 << type;
        }

    }

    /**
     * Reveals a whole row or column after a line item (flag 0x1000) fires. With axis true it
     * covers row index and sets cardValues 2; with axis false it covers column fixed and sets
     * cardValues 1. Any further 0x1000 cell it reaches fires along the other axis with 5 more
     * delay. The recursion ends because a cell is entered only while its spawn turn is 0 or above
     * drawStyle, and drawStyle never drops during a turn, so a cell once set is never entered
     * again.
     */
    private static void spreadReveal(int fixed, int index, boolean axis, int delayMs) {
        int i;
        int cell;
        coinsCollected++;

        // Each line fired adds 5 energy, capped at maxEnergy. Outside difficulty 8 it also adds 5
        // * bonusPerTurn to the pending bonus.
        if (energyRegen) {
            limit += 5;
            if (limit > maxEnergy) {
                limit = maxEnergy;
            }
        }
        if (difficulty != 8) {
            pendingBonus += 5 * bonusPerTurn;
        }

        if (axis) {
            dirtyMinX = 0;
            dirtyMaxX = boardWidth - 1;
            for (i = 0; i < boardWidth; i++) {
                // Cells are indexed x + 8 * y, so the row stride is always 8, whatever boardWidth
                // holds.
                cell = i + index * 8;
                if (cellTypes[cell] != 25 && !isBlank(cellTypes[cell])) {
                    if (cellSpawnTurn[cell] == 0) {
                        markCellDiscovered(cell);
                    }

                    // The earliest delay wins: a cell reached by two lines keeps the smaller
                    // non-zero delay. Delays grow by 5 per chained line and are stored in a byte.
                    if (cellDelay2[cell] == 0 || cellDelay2[cell] > delayMs) {
                        cellDelay2[cell] = (byte) delayMs;
                    }
                    // In puzzle mode drawStyle rises by one per cell set, starting at 7 each turn.
                    // All 56 cells bring it to at most 63, inside the byte range.
                    if (cellSpawnTurn[cell] == 0 || cellSpawnTurn[cell] > drawStyle) {
                        cellSpawnTurn[cell] = drawStyle;
                        advanceTurnCounter();
                        cardValues[cell] = 2;
                        if ((cellTypes[cell] & 0x1000) != 0) {
                            spreadReveal(i, index, false, delayMs + 5);
                        }
                    }
                }
            }
        } else {
            dirtyMinY = 0;
            dirtyMaxY = boardHeight - 1;
            for (i = 0; i < boardHeight; i++) {
                cell = fixed + i * 8;
                if (cellTypes[cell] != 25 && !isBlank(cellTypes[cell])) {
                    if (cellSpawnTurn[cell] == 0) {
                        markCellDiscovered(cell);
                    }

                    if (cellDelay2[cell] == 0 || cellDelay2[cell] > delayMs) {
                        cellDelay2[cell] = (byte) delayMs;
                    }
                    if (cellSpawnTurn[cell] == 0 || cellSpawnTurn[cell] > drawStyle) {
                        cellSpawnTurn[cell] = drawStyle;
                        advanceTurnCounter();
                        cardValues[cell] = 1;
                        if ((cellTypes[cell] & 0x1000) != 0) {
                            spreadReveal(fixed, i, true, delayMs + 5);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a matched cell (cardValues non-zero) that has not yet been revealed this turn. A zero
     * delay becomes 1, so phase 2 counts it down at least once.
     */
    private static void revealCell(int cell2) {
        int cx;
        int cy;
        if (cardValues[cell2] == 0) {
            return;
        }
        if (cellSpawnTurn[cell2] != 0) {
            return;
        }
        if (isBlank(cellTypes[cell2])) {
            return;
        }

        cx = cell2 % 8;
        cy = cell2 / 8;

        if (cellDelay2[cell2] == 0) {
            cellDelay2[cell2] = 1;
        }
        cellSpawnTurn[cell2] = drawStyle;
        advanceTurnCounter();

        // The line fires before this cell is counted. The cell already has its spawn turn, so the
        // spread skips it, and it is counted only once, below.
        if ((cellTypes[cell2] & 0x1000) != 0) {
            spreadReveal(cx, cy, true, 5);
        }

        markCellDiscovered(cell2);

        // The dirty box max is kept one past the cell, so its midpoint is the cell centre. For cx
        // 3, min is 3 and max is 4, and (3 + 4) * 15 / 2 = 52 = 3 * 15 + 7.
        if (cx < dirtyMinX) {
            dirtyMinX = cx;
        }
        if (cx + 1 > dirtyMaxX) {
            dirtyMaxX = cx + 1;
        }
        if (cy < dirtyMinY) {
            dirtyMinY = cy;
        }
        if (cy + 1 > dirtyMaxY) {
            dirtyMaxY = cy + 1;
        }
    }

    /**
     * Multipliers compound within a turn: a 2 then a 3 leave bonusMultiplier at 6, which is
     * applied to pendingBonus when the turn ends. The sprite frame is amount - 2, so 2, 3 and 4
     * use frames 0, 1 and 2.
     */
    private static void applyMultiplier(int amount, int dx, int dy) {
        playSoundOnce(-2);
        bonusMultiplier *= amount;
        addOverlay(new AnimatedSprite(1, new int[]{amount - 2}, sprites[31], dx, dy));
    }

    /**
     * Zero or negative amounts add nothing and show no popup.
     */
    private static void showScorePopup(int earned, int dx, int dy) {
        if (earned <= 0) {
            return;
        }
        int amount = earned;
        insertOverlay(new AnimatedSprite(2, new int[]{amount, 0}, scoreLabel, dx, dy), 100);
        score += amount;
    }

    private static void updateGame() {
        String msgText;
        int i1, cell, kinds, s, cx, cy, dx, dy, m, direction, msgs, jumpX, jumpY;
        // Example: levelNumber 7 gives level 3, so timed modes pay bonusPerTurn 30.
        int level = levelNumber / 3 + 1;

        processKeyRepeat();
        // While idleTicks is positive, the whole update is skipped, including timerTicks and
        // settleTiles. Animations started with idleTicks therefore get that many frames to play.
        if (idleTicks > 0) {
            idleTicks--;
            return;
        }

        // timerTicks drives the turn as a small state machine. Phase 1 runs once and moves to 2 in
        // the same call. Phase 2 resets it to 1 while any reveal delay is still counting, so this
        // increment brings it back to 2. Phase 3 likewise resets it to 2 while any spawn turn is
        // pending. Only a pass that leaves it unchanged lets the next increment reach the
        // following phase. The turn ends on the first tick at 3 or above with no active sprites.
        timerTicks++;
        if (difficulty == 9 && hasPendingMove) {
            // The message base depends on actionCount: at most 1 gives 202, at most 10 gives 204,
            // at most 30 gives 206, and more gives 208. randomInt(2) then picks one of two
            // consecutive texts.
            if (timerTicks == 3) {
                msgs = 208;
                if (actionCount <= 1) {
                    msgs = 202;
                } else if (actionCount <= 10) {
                    msgs = 204;
                } else if (actionCount <= 30) {
                    msgs = 206;
                }
                startScreen(1);
                setTitle(getItemText(msgs + randomInt(2)));
                setBorderColors(-2722923, -4894091);
                if (randomInt(2) == 0) {
                    focusedIndex = 1;
                } else {
                    focusedIndex = 2;
                    isOnBoard = false;
                }

                measurePopup();
                return;
            } else {
                // find the types collected most and least often
                int maxRow = 0;
                int minRow = 0;

                // Strict comparisons keep the lowest index on ties. bestTypeA and bestTypeB fall
                // in 0..29, five values per type.
                for (i1 = 1; i1 < 6; i1++) {
                    if (limits[maxRow] < limits[i1]) {
                        maxRow = i1;
                    }
                    if (limits[minRow] > limits[i1]) {
                        minRow = i1;
                    }
                }
                bestTypeA = (byte) (5 * maxRow + randomInt(5));
                bestTypeB = (byte) (5 * minRow + randomInt(5));
                bestTypeC = (byte) randomInt(26);
                syncRecords(true);

                cursorIndex = -1;
                timerTicks = 0;
                setLastKey(18);
                return;
            }
        }

        // i. initial state
        if (timerTicks == 1) {
            timerTicks = 2;

            for (i1 = 0; i1 < 56; i1++) {
                cellSpawnTurn[i1] = 0;
                cellDelay2[i1] = 0;
            }

            // Reset dirty bounding box
            dirtyMinX = boardWidth;
            dirtyMaxX = 0;
            dirtyMinY = boardHeight;
            dirtyMaxY = 0;

            // Reset move-unique spawn turn counter
            drawStyle = 7;

            bonusPerTurn = 0;
            pendingBonus = 0;
            bonusMultiplier = 1;

            for (cell = 0; cell < comboCount; cell++) {
                kinds = pieceSizes[cell];
                switch (kinds) {
                    case 3:
                        jumpCount++;
                        break;
                    case 4:
                        fallCount++;
                        break;
                    case 5:
                        deathCount++;
                        break;
                    default:
                        break;
                }
            }
            if (comboCount > 1) {
                multiComboTurns++;
            }
            if (bestTime2 < comboCount) {
                bestTime2 = comboCount;
            }
            if (comboCount3 < comboCount) {
                comboCount3 = comboCount;
            }

            if (difficulty == 0 || difficulty == 1 || difficulty == 2 || difficulty == 3) {
                if (isTimedMode) {
                    // Timed modes
                    bonusPerTurn = 10 * level;
                } else {
                    // Standard value
                    bonusPerTurn = 50;
                }

                // With no pieces, the bonus is 4 units plus one unit per marked cell.
                if (comboCount == 0) {
                    pendingBonus = 4 * bonusPerTurn;
                    for (i1 = 0; i1 < 56; i1++) {
                        if (cardValues[i1] != 0) {
                            pendingBonus += bonusPerTurn;
                        }
                    }
                } else {
                    if (isSwapping) {
                        // Swap bonus
                        i1 = 0;
                        for (cell = 0; cell < 56; cell++) {
                            if (cardValues[cell] != 0) {
                                i1++;
                            }
                        }
                        pendingBonus = i1 * bonusPerTurn;
                    } else {
                        // Piece weight: 3 is 1, 4 is 4, 5 is 16.
                        i1 = 0;
                        for (cell = 0; cell < comboCount; cell++) {
                            kinds = 1;
                            for (s = pieceSizes[cell] - 3; s > 0; s--) {
                                kinds *= 4;
                            }
                            i1 += kinds;
                        }
                        // Example: pieces of size 3 and 4 weigh 1 + 4 = 5. With matchedCount 1 and
                        // bonusPerTurn 50, the bonus is (2 * 5 + 1 - 1) * 50 = 500.
                        pendingBonus = (comboCount * i1 + matchedCount - 1) * bonusPerTurn;
                    }
                }
            }

            for (i1 = 0; i1 < comboCount; i1++) {
                kinds = pieceSizes[i1];

                // Orientation 2 runs along a row (step 1); any other value runs down a column
                // (step 8).
                if (pieceOrientation[i1] == 2) {
                    for (s = 0; s < kinds; s++) {
                        revealCell(pieceOrigins[i1] + s);
                    }
                } else {
                    for (s = 0; s < kinds; s++) {
                        revealCell(pieceOrigins[i1] + s * 8);
                    }
                }
            }

            // Piece cells are revealed first, so in puzzle mode they get the earliest spawn turns.
            // This pass then picks up any other marked cell; revealCell skips cells already
            // revealed.
            for (i1 = 0; i1 < 56; i1++) {
                revealCell(i1);
            }

            if (movesThisTurn > bestTime) {
                bestTime = movesThisTurn;
            }

            lockedCount += comboCount;
            for (i1 = 0; i1 < comboCount; i1++) {
                cell = pieceOrigins[i1];
                int currentType = cellTypes[cell];
                // Only the origin cell of each piece is counted, and only if it is a plain coin.
                if (currentType < 6) {
                    tileKindLocked[currentType]++;
                }
            }

            if (comboCount == 1) {
                playSoundOnce(-2);
            } else if (comboCount > 1) {
                playSoundOnce(-2);
            }
        }

        // ii. count down the reveal delays and start the cell animations
        if (timerTicks == 2) {
            for (i1 = 0; i1 < 56; i1++) {
                if (cellSpawnTurn[i1] != 0 && cellDelay2[i1] > 0) {
                    cellDelay2[i1]--;
                    timerTicks = 1;

                    if (cellDelay2[i1] == 0) {
                        cx = i1 % 8;
                        cy = i1 / 8;
                        dx = boardOriginX + cx * 15 + 7;
                        dy = boardOriginY + cy * 15 + 7;

                        int type;
                        if ((type = cellTypes[i1] & 0xff) < 6) { // coin
                            insertOverlay(new AnimatedSprite(1, new int[]{0}, sprites[32 + type], dx, dy), 1);
                        } else { // item
                            kinds = 2;
                            if ((cellTypes[i1] & 0x1000) != 0) {
                                kinds = 0;
                            }
                            addOverlay(new AnimatedSprite(1, new int[]{kinds}, effectSprite, dx, dy));
                        }

                        if (cardValues[i1] != 0) {
                            // Explode effect along the cleared line
                            if ((cellTypes[i1] & 0x1000) != 0) {
                                // Column spreads (cardValues 1) use frames 0 and 1; row spreads
                                // (2) use frames 2 and 3.
                                kinds = cardValues[i1] == 1 ? 0 : 2;
                                addOverlay(new AnimatedSprite(1, new int[]{kinds}, sprites[24], dx, dy));
                                addOverlay(new AnimatedSprite(1, new int[]{kinds + 1}, sprites[24], dx, dy));
                                playSoundOnce(-2);
                            }

                            if (type < 6) {
                                bonusSlots[type]--;
                            }

                            // 0x8000 marks cells cleared this turn. It is removed again before the
                            // turn ends.
                            cellTypes[i1] |= 0x8000;
                        }
                    }
                }
            }

            for (i1 = 0; i1 < comboCount; i1++) {
                cell = pieceOrigins[i1];
                if (cellDelay2[cell] == 0) {
                    if (pieceOrientation[i1] == 2) {
                        kinds = cell + pieceSizes[i1] - 1;
                    } else {
                        kinds = cell + 8 * (pieceSizes[i1] - 1);
                    }
                    jumpX = boardOriginX + 7 + (cardX[cell] + cardX[kinds]) / 2;
                    jumpY = boardOriginY + 7 + (cardY[cell] + cardY[kinds]) / 2;
                    insertOverlay(new AnimatedSprite(1, 5, effectSprite, 3, jumpX, jumpY), 1);
                }
            }
        }

        // iii. the bouncing sequence
        if (timerTicks == 3) {
            // A key matching 0x4020 sets every pending spawn turn to 1, so all of them reach 0 in
            // this pass.
            if ((keyState & 0x4020) != 0) {
                for (cell = 0; cell < 56; cell++) {
                    if (cellSpawnTurn[cell] > 0) {
                        // Drop the timer to 1 so that all cells finish at once.
                        cellSpawnTurn[cell] = 1;
                    }
                }
            }

            for (cell = 0; cell < 56; cell++) {
                if (cellSpawnTurn[cell] > 0) {
                    timerTicks = 2;
                    cellSpawnTurn[cell]--;
                    // Only puzzle mode runs hit effects; otherwise spawn turns just count down.
                    if (isPuzzleMode && cellSpawnTurn[cell] == 0) {
                        cx = cell % 8;
                        cy = cell / 8;
                        dx = boardOriginX + cx * 15;
                        dy = boardOriginY + cy * 15;

                        cellHitCount[cell]++;

                        if (cellHitCount[cell] > emptyCellCount) {
                            emptyCellCount = cellHitCount[cell];
                        }

                        AnimatedSprite hit;
                        // cellFlags counts the remaining layers, and each hit removes one.
                        // Clearing the last layer may leave an energy pickup, at a 5 in 100
                        // chance, when energy is below half and difficulty is not 4, 8 or 9.
                        if (cellFlags[cell] > 0) {
                            addOverlay(hit = new AnimatedSprite(1, new int[]{0}, sprites[28], dx, dy));
                            activateOverlay(hit);
                            cellFlags[cell]--;

                            if (cellFlags[cell] == 0) {
                                if (cellKinds[cell] == -1 && difficulty != 4 && difficulty != 9 && difficulty != 8 && limit < maxEnergy / 2) {
                                    if (randomInt(100) < 5) {
                                        cellKinds[cell] = 20;
                                    }
                                }

                                if (difficulty == 2) {
                                    dragStartX2++;
                                    if (dragStartX2 == introCounter) {
                                        hasPendingMove = true;
                                    }
                                }
                                sprites[28].drawFrame(screenGraphics, 4, dx, dy, 0, 0, 0);
                            }
                        } else {
                            addOverlay(hit = new AnimatedSprite(1, new int[]{1}, sprites[28], dx, dy));
                            activateOverlay(hit);
                        }
                        playSoundOnce(-2);

                        // cellKinds -1 means nothing. 20 is energy, 256, 512 and 768 are
                        // multipliers, and 30 raises hasPendingMove. Any other value indexes the
                        // five indicator slots.
                        if (cellKinds[cell] >= 0) {
                            kinds = cellKinds[cell];
                            dx += 7;
                            dy += 7;

                            if (kinds == 20) {
                                // Energy pickup
                                limit += maxEnergy / 4;
                                if (limit > maxEnergy) {
                                    limit = maxEnergy;
                                }

                                playSoundOnce(-2);
                                AnimatedSprite sprite = new AnimatedSprite(1, new int[]{0}, sprites[29], dx, dy);
                                sprite.delay = 3;
                                addOverlay(sprite);
                                activateOverlay(sprite);
                                idleTicks = 5;

                                cellKinds[cell] = -1;

                            } else if (kinds == 768) {
                                // 4x multiplier
                                applyMultiplier(4, dx, dy);
                                idleTicks = 5;
                                cellKinds[cell] = -1;

                            } else if (kinds == 512) {
                                // 3x multiplier
                                applyMultiplier(3, dx, dy);
                                idleTicks = 5;
                                cellKinds[cell] = -1;

                            } else if (kinds == 256) {
                                // 2x multiplier
                                applyMultiplier(2, dx, dy);
                                idleTicks = 5;
                                cellKinds[cell] = -1;

                            } else if (kinds == 30) {
                                playSoundOnce(-2);

                                AnimatedSprite sprite = new AnimatedSprite(1, new int[]{0}, sprites[30], dx, dy);
                                sprite.scale = 65536;
                                sprite.delay = 3;
                                addOverlay(sprite);

                                addOverlay(new AnimatedSprite(0, 20, sprites[23], 0, dx, dy));
                                addOverlay(new AnimatedSprite(0, 20, effectSprite, 3, dx, dy));

                                idleTicks = 20;
                                cellKinds[cell] = -1;

                                hasPendingMove = true;

                            } else {
                                // Collected piece flies to its indicator slot
                                playSoundOnce(-2);

                                // Slot x is 130 minus the offset, from 83 for slot 0 to 124 for
                                // slot 4.
                                int locationX = 130 - indicatorOffsets[kinds];
                                int velocityX = 6;
                                int velocityY = kinds;
                                int fadeStartX = 9;
                                int fadeEndX = -1;

                                // A non-zero comboCounts entry marks a filled slot. Once all five
                                // are filled, freezePrize holds and the long idle with the six
                                // falling coins plays.
                                if (comboCounts[kinds] == 0) {
                                    comboCounts[kinds] = 30;
                                    fadeEndX = 10;
                                }

                                AnimatedSprite sprite = new AnimatedSprite(
                                        5, new int[]{locationX, velocityX, velocityY, fadeStartX,
                                        fadeEndX}, sprites[26], dx, dy);
                                sprite.delay = 3;
                                insertOverlay(sprite, 90);
                                activateOverlay(sprite);

                                addOverlay(new AnimatedSprite(0, 10, sprites[23], 0, dx, dy));
                                addOverlay(new AnimatedSprite(0, 10, effectSprite, 3, dx, dy));

                                boolean freezePrize = true;
                                for (int i = 0; i < 5; i++) {
                                    if (comboCounts[i] == 0) {
                                        freezePrize = false;
                                    }
                                }

                                // The cell becomes type 26 with cardValues 0, so the closing pass
                                // leaves it.
                                cellTypes[cell] = 26;
                                cardValues[cell] = 0;
                                cardHideTicks[cell] = 2;

                                int freezeTimerStep;
                                drawCellBackground(screenGraphics, cell, boardOriginX + cardX[cell],
                                        boardOriginY + cardY[cell]);

                                if (freezePrize) {
                                    idleTicks = 50;

                                    hasPendingMove = true;
                                    for (i1 = 0; i1 < 6; i1++) {
                                        freezeTimerStep = 20 + randomInt(90);
                                        int freezeCurrentTimer = 40 + randomInt(50);
                                        AnimatedSprite freezeAnim = new AnimatedSprite(0, 5, sprites[32 + i1], 0,
                                                freezeTimerStep, freezeCurrentTimer);
                                        freezeAnim.delay = 10 + i1 * 5;
                                        addOverlay(freezeAnim);
                                    }
                                    playSoundOnce(5);
                                } else {
                                    idleTicks = 5;
                                }
                            }
                        }
                    }
                }
            }
        }

        // A turn in phase 3 or later ends only once every overlay has finished.
        if (timerTicks >= 3 && activeSprites == 0) {
            pendingBonus *= bonusMultiplier;
            showScorePopup(pendingBonus,
                    boardOriginX + (dirtyMinX + dirtyMaxX) * 15 / 2,
                    boardOriginY + (dirtyMinY + dirtyMaxY) * 15 / 2
            );

            if (difficulty == 1 && isTimedMode) {
                if (score >= coinCount) {
                    hasPendingMove = true;
                }
            }

            if (difficulty == 8) {
                lastScore = score;
                // bonusY is progress toward the next threshold in thousandths. A score of 30 with
                // a next threshold of 50 gives 600.
                bonusY = score * 1000 / scoreThresholds[levelIndex + 1];

                // The 99999 check comes first. Any smaller score is below the final entry, so the
                // loop below never steps past the last threshold.
                if (score >= 99999) {
                    bonusY = 1000;
                } else if (score >= scoreThresholds[levelIndex + 1]) {
                    while (score >= scoreThresholds[levelIndex + 1]) {
                        levelIndex++;
                    }
                    startScreen(3);
                    setBorderColors(-2722923, -4894091);
                    // At index length - 2 the next target is the final threshold.
                    if (levelIndex == scoreThresholds.length - 2) {
                        msgText = getItemText(114);
                    } else {
                        msgText = getItemText(112) + "\n" + getItemText(113) + scoreThresholds[levelIndex + 1];
                    }
                    setTitle(msgText);
                    measurePopup();
                    isAutoAdvance = true;
                    setAutoAdvance(28);
                    // Recomputed against the new threshold after levelling up.
                    bonusY = score * 1000 / scoreThresholds[levelIndex + 1];
                }
            }

            for (cell = 0; cell < 56; cell++) {
                cellTypes[cell] &= ~0x8000;
            }

            if (matchedCount == 1 && !isSwapping) {
                for (cell = 0; cell < comboCount; cell++) {
                    kinds = pieceSizes[cell];

                    // Energy mode bonus
                    if (energyRegen) {
                        if (kinds > 10) {
                            limit += 10;
                        } else {
                            limit += kinds;
                        }
                        if (limit > maxEnergy) {
                            limit = maxEnergy;
                        }
                    }

                    // The search visits the middle first, then -1, +1, -2, +2, because the step
                    // alternates -1, +2, -3, +4. For kinds 5 it tries s = 2, 1, 3, 0, 4; for kinds
                    // 4 it tries 2, 1, 3, 0. It stops at the first plain coin (0..5) or when s
                    // leaves 0..kinds-1.
                    if (kinds >= 4) {
                        // search outward from the middle of the piece for a plain coin
                        s = kinds / 2;
                        direction = -1;
                        do {
                            if (pieceOrientation[cell] == 2) {
                                m = pieceOrigins[cell] + s;
                            } else {
                                m = pieceOrigins[cell] + s * 8;
                            }

                            if (cellTypes[m] < 0 || cellTypes[m] >= 6) {
                                m = -1;
                                s += direction;
                                if (direction < 0) {
                                    direction = 1 - direction;
                                } else {
                                    direction = -1 - direction;
                                }
                            }
                        } while (s >= 0 && s < kinds && m == -1);

                        if (m != -1) {
                            // If we found a cell to mark, then mark it.
                            int x = 0x1000;
                            // A piece of size 4 leaves a line item (0x1000); size 5 or more leaves
                            // 0x80.
                            if (kinds >= 5) {
                                x = 0x80;
                            }

                            if (x == 0x1000) {
                                playSoundOnce(-2);
                            } else {
                                playSoundOnce(-2);
                            }

                            i1 = cellTypes[m] & 0xFF;
                            cellTypes[m] = i1 | x;
                            // Zeroing cardValues keeps the new item out of the closing pass that
                            // empties matched cells.
                            cardValues[m] = 0;
                            addOption(cellTypes[m]);
                        }
                    }
                }

                if (difficulty != 4) {
                    // Turn one coin of a random piece into a blocker
                    if (comboCount > 1) {
                        int startPiece, startOffset, firstPiece, firstOffset;
                        boolean foundTarget;

                        startPiece = randomInt(comboCount);
                        startOffset = randomInt(pieceSizes[startPiece]);

                        firstPiece = startPiece;
                        firstOffset = startOffset;

                        // walk the pieces until a plain coin is found or all cells were tried
                        while (true) {
                            if (pieceOrientation[startPiece] == 2) {
                                cell = pieceOrigins[startPiece] + startOffset;
                            } else {
                                cell = pieceOrigins[startPiece] + startOffset * 8;
                            }

                            foundTarget = cellTypes[cell] >= 0 && cellTypes[cell] < 6;
                            if (!foundTarget) {
                                startOffset++;
                                if (startOffset >= pieceSizes[startPiece]) {
                                    startOffset = 0;
                                    startPiece++;
                                    if (startPiece >= comboCount) {
                                        startPiece = 0;
                                    }
                                }

                                if (startOffset != firstOffset || startPiece != firstPiece) {
                                    continue;
                                }
                            }

                            if (foundTarget) {
                                cellTypes[cell] = 21;
                                // With cardValues 0, the blocker survives the closing pass.
                                cardValues[cell] = 0;
                                addOption(cellTypes[cell]);
                            }
                            break;
                        }
                    }
                }
            }

            // Close marked cells
            for (cell = 0; cell < 56; cell++) {
                // Every cell still marked is emptied (type 25).
                if (cardValues[cell] != 0) {
                    cellTypes[cell] = 25;
                }
            }

            isSwapping = false;

            timerTicks = 0;
            screenState = 4;
        }

        settleTiles(2);
    }

    /**
     * Empties a cell and fades out a coin. A type 26 cell with cellKinds 0..4 is shown as coin 0
     * on the way out; any other type 26 cell is left unchanged.
     */
    private static void removeCell(int cell) {
        int dx;
        int dy;
        int type;

        if (cellTypes[cell] == 26) {
            if (cellKinds[cell] < 0 || cellKinds[cell] >= 5) {
                return;
            }
            cellTypes[cell] = 0;
        }

        // If this cell holds a coin, add a fade-out animation at this cell
        if ((type = cellTypes[cell] & 0xff) < 6) {
            dx = boardOriginX + cardX[cell] + 7;
            dy = boardOriginY + cardY[cell] + 7;

            addOverlay(new AnimatedSprite(1, new int[]{0}, sprites[32 + type], dx, dy));
        }

        // Set cell to empty
        cellTypes[cell] = 25;
    }

    public static final int[] indicatorOffsets = {47, 37, 25, 14, 6};
    public static int[] slotCounts = new int[8];
    public static final int[] frameColors = {4037322, 10733026, 4037322};
    public static final int[] buttonShadeB = {16375779, 16176095, 16176095};
    public static final int[] buttonShadeD = {4049562, 10740421, 4049562};
    public static final int[] borderColors = {16376799, 16179155, 16179155};
    public static final int[] itemX = {20, 63, 107, 22, 63, 107};
    public static final int[] altRowOffsets = {34, 38, 34, 72, 74, 72};
    public static Graphics screenGraphics;
    public static boolean animating = false;
    public static int animTick;
    public static int animFrame;
    public static int[] keyMapNormal = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};
    public static int[] exitTileIds = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};
    public static int[] bossTileIds = {70, 75, 76, 63, 64};
    public static int[] idleFrames = {36, 37, 38, 63, 64};
    public static int[] endSequence = {36, 37, 38, 70, 64};
    public static int[][] tileRows = new int[8][];
    public static int awardsB = 0;
    public static boolean isTimedMode;
    public static int boardWidth = 8;
    public static int boardHeight = 7;
    /**
     * The low byte is the type: below 6 are coins, 21 is the blocker, 25 is empty and 26 is a
     * collected piece. Flag 0x1000 marks a line item, 0x80 a large item, and 0x8000 a cell cleared
     * this turn.
     */
    public static int[] cellTypes = new int[56];
    public static int[] cardValues = new int[56];
    public static int[] cellKinds = new int[56];
    public static byte[] cellFlags = new byte[56];
    public static byte[] cellSpawnTurn = new byte[56];
    public static byte[] cellDelay2 = new byte[56];
    public static int[] cellHitCount = new int[56];
    public static int emptyCellCount;
    public static int[] cardHideTicks = new int[56];
    /**
     * Pixel offsets from the board origin; adding 7 gives the centre of a 15-pixel cell.
     */
    public static int[] cardX = new int[56];
    public static int[] cardY = new int[56];
    public static int[] comboCounts = new int[5];
    public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};
    public static int boardOriginX;
    public static int boardOriginY;
    public static int screenState;
    public static int previousState;
    public static int timerTicks;
    public static int frameTicks;
    public static int hintCounter = 0;
    public static int difficulty;
    public static int[] pieceSizes = new int[32];
    public static int[] pieceOrigins = new int[32];
    public static byte[] pieceOrientation = new byte[32];
    public static int levelNumber;
    public static int actionCount;
    public static int score;
    public static int matchedCount;
    public static int comboCount;
    public static int timeLimit;
    public static int coinCount;
    public static int dragStartX2;
    public static int introCounter;
    public static int comboCount2;
    public static int cursorX2;
    public static boolean hasPendingMove;
    public static int limit;
    public static int maxEnergy = 1;
    public static boolean energyRegen;
    public static int bonusY;
    public static int bonusPerTurn;
    public static int pendingBonus;
    public static int dirtyMinX;
    public static int dirtyMaxX;
    public static int dirtyMinY;
    public static int dirtyMaxY;
    public static byte drawStyle;
    public static int bonusMultiplier;
    public static byte bestTypeA = -1;
    public static byte bestTypeB = -1;
    public static byte bestTypeC = -1;
    public static boolean isPuzzleMode;
    public static boolean isSwapping;
    public static int idleTicks = 0;   // updates to skip before the game logic goes on
    public static int[] bonusSlots = new int[6];
    public static int[] limits = new int[6];
    public static int[] tileKindLocked = new int[6];
    public static int lockedCount;
    public static int dragOffsetX;
    public static int multiComboTurns;
    public static int bestTime2;
    public static int[] bonusCounts = new int[6];
    public static int moveCount = 0;
    public static int coinsCollected = 0;
    public static int comboCount3 = 0;
    public static int bestTime = 0;
    public static int movesThisTurn = 0;
    public static int jumpCount = 0;
    public static int fallCount = 0;
    public static int deathCount = 0;
    public static int levelIndex = 0;
    public static int lastScore = 0;
    public static int[][] boardSnapshots = new int[16][56];
    public static int focusedIndex;
    public static boolean isOnBoard;
    public static boolean isAutoAdvance;
    public static int activeSprites;
    public static int keyState;
    public static int cursorIndex;
    public static Sprite scoreLabel;
    public static Sprite[] sprites;
    public static Sprite effectSprite;
}
