import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static final int TILE_SIZE = 15;
	public static Graphics screenGraphics;
	public static int[] slotCounts = new int[8];

	private static final int TILE_KIND_MAX = 6;
	private static final int BONUS_MATCH_THRESHOLD = 142;
	private static final int BONUS_METER_HEIGHT = 101;
	private static final int BONUS_METER_SPEED = 10;

	public static final int[] frameColors = new int[] { 4037322, 10733026, 4037322 };
	public static final int[] buttonShadeB = new int[] { 16375779, 16176095, 16176095 };
	public static final int[] buttonShadeC = new int[] { 6167730, 11430655, 6167730 };
	public static final int[] buttonShadeD = new int[] { 4049562, 10740421, 4049562 };
	public static final int[] borderColors = new int[] { 16376799, 16179155, 16179155 };

	public static final int[] accentFillColors = new int[] {
			6205980, 11468650, 6205980
	};

	public static int frameCounter;

	public static int animCounter = 0;

	public static int animTick;
	public static int screenState2;
	public static int[] bossTileIds = new int[] { 70, 75, 76, 63, 64 };
	public static int[] idleFrames = new int[] { 36, 37, 38, 63, 64 };
	public static int[] endSequence = new int[] { 36, 37, 38, 70, 64 };

	public static int[] brickTiles = new int[] { 49, 50, 51, 63, 64 };

	public static int heldTileA;
	public static int heldTileB;
	public static int currentMode;

	public static byte[] saveBuffer = new byte[20];
	public static byte hintState = 0;
	public static int frameCounter2 = 0;
	public static final String[] languageCodes = new String[] { "en", "fr", "es", "de", "it", "pt" };
	public static Image logoImage;
	public static Image overlayImage;
	public static byte cursorState = 0;
	public static int animToY;
	public static int animStepX;
	public static int lastTouchY;
	public static int[] cellXPositions = new int[8 + 2];
	public static int[] cellYPositions = new int[7 + 2];
	public static int boardWidth = 8;
	public static int boardHeight = 7;
	public static int[] cellTypes = new int[8 * 7];
	public static int[] cardValues = new int[8 * 7];
	public static int[] cellStates = new int[8 * 7];
	public static int[] cellDelay = new int[8 * 7];
	public static int[] cardX = new int[8 * 7];
	public static int[] cardY = new int[8 * 7];
	public static int[] cardTargetX = new int[8 * 7];
	public static int[] cardTargetY = new int[8 * 7];
	public static int cursorCol;
	public static int cursorRow;
	public static int boardOriginX;
	public static int boardOriginY;
	public static int screenState;
	public static int frameTicks;
	public static int difficulty;
	public static int animCounter2;
	public static int fadeStep;
	public static int[] pieceSizes = new int[32];
	public static int[] pieceOrigins = new int[32];
	public static byte[] pieceOrientation = new byte[32];
	public static int hoverTile = -1;

	public static int score;
	public static int displayedScore;
	public static int comboCount;
	public static int comboTiles;
	public static boolean hasPendingMove;

	public static int timeLimit;
	public static boolean hidden = false;

	private static final int BOARD_CELL = 15;

	private static final int CURSOR_CENTER_OFFSET = BOARD_CELL / 2;

	public static int cursorDrawX;
	public static int cursorDrawY;
	public static int cursorSlide = 0;
	public static int bonusX;
	public static int bonusY;
	public static boolean warningShown = false;

	public static boolean wasWarning;

	public static int prevMeterTarget;
	public static int prevMeterValue;
	public static int timeClipWidth;
	public static int timeLabelX;
	public static int[] bonusSlots = new int[8 - 2];

	public static int cursorIndex;

	public static Sprite textRenderer;
	public static Sprite scoreLabel;

	public static Sprite[] sprites;

	public static Sprite arrowSprite;

	private static void drawCursor(Graphics g) {
		int targetX = cellXPositions[cursorCol] + CURSOR_CENTER_OFFSET;
		int targetY = cellYPositions[cursorRow] + CURSOR_CENTER_OFFSET;
		int dx = targetX - cursorDrawX;
		int dy = targetY - cursorDrawY;

		// Moves 1/cursorSlide of the remaining distance each frame, then snaps once cursorSlide is
		// 1 or 0. Example: 30 pixels with slide 3 moves 10, then 10, then the last 10.
		if (cursorSlide > 1) {
			dx /= cursorSlide;
			dy /= cursorSlide;
		}

		cursorDrawX += dx;
		cursorDrawY += dy;
		if (cursorSlide > 0)
			cursorSlide--;

		int drawX = boardOriginX + cursorDrawX;
		int drawY = boardOriginY + cursorDrawY;

		int index = cursorCol + (cursorRow << 3);

		if (difficulty == 5) {
			arrowSprite.drawFrame(g, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
		} else if (screenState == 0) {
			int rawTile = cellTypes[index];
			int tileKind = rawTile & 0xff;
			if (tileKind >= 0 && tileKind < TILE_KIND_MAX && !hidden) {
				if (cursorDrawX == cursorCol * BOARD_CELL + CURSOR_CENTER_OFFSET &&
						cursorDrawY == cursorRow * BOARD_CELL + CURSOR_CENTER_OFFSET &&
						(animCounter <= 0 || heldTileA != index && heldTileB != index)) {
					sprites[32 + tileKind].drawFrame(g, 2, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
				}
			}
			arrowSprite.drawFrame(g, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
		} else if (screenState == 1) {
			arrowSprite.drawFrame(g, 1, frameCounter % 4, drawX - 7, drawY - 7, 0, 0, 0);
		} else {
			arrowSprite.drawAt(g, 10, drawX, drawY, 0, 0, 0);
		}

		drawTileEffect(g, cellTypes[index],
				boardOriginX + targetX, boardOriginY + targetY);
	}

	private static void drawMeter(Graphics g) {
		// Clamp before easing so the shown value never chases past 1000, which keeps filled at
		// most 101 pixels.
		if (bonusY > 1000)
			bonusY = 1000;

		// The shown value eases toward the target by 10 per frame without overshooting.
		if (bonusX < bonusY) {
			bonusX += BONUS_METER_SPEED;
			if (bonusX > bonusY)
				bonusX = bonusY;
		}
		if (bonusX > bonusY) {
			bonusX -= BONUS_METER_SPEED;
			if (bonusX < bonusY)
				bonusX = bonusY;
		}

		if (cursorIndex != 0) {
			g.setColor(-601386);
			g.fillRect(0, 18, 7, 103 - 2);

			g.setColor(-3507337);
			g.drawLine(1, 18, 1, 20 + BONUS_METER_HEIGHT - 3);
			g.drawLine(5, 18, 5, 20 + BONUS_METER_HEIGHT - 3);
			g.drawLine(2, 17, 4, 17);
			g.drawLine(2, 21 + BONUS_METER_HEIGHT - 3, 4, 21 + BONUS_METER_HEIGHT - 3);
		}

		// Maps 0 to 1000 onto the 101-pixel bar. Example: 500 fills 50 pixels, drawn upward from y
		// 118.
		int filled = (bonusX * BONUS_METER_HEIGHT) / 1000;

		if (filled > 0) {
			for (int k = 0; k < 3; k++) {
				g.setColor(buttonShadeD[k]);
				g.drawLine(2 + k, 119 - filled, 2 + k, 118);
			}
		}

		if (filled < BONUS_METER_HEIGHT) {
			for (int k = 0; k < 3; k++) {
				g.setColor(borderColors[k]);
				g.drawLine(2 + k, 18, 2 + k, 119 - filled - 1);
			}
		}

		if (bonusX != bonusY) {
			int target = (bonusY * BONUS_METER_HEIGHT) / 1000;
			if (target > BONUS_METER_HEIGHT)
				target = BONUS_METER_HEIGHT;

			for (int j = 0; j < 3; j++) {
				g.setColor(accentFillColors[j]);
				g.drawLine(2 + j, 119 - target, 2 + j, 119 - filled - 1);
			}
		}
	}

	private static void drawAlertMeter(Graphics g) {
		boolean flashing = false;
		// Below 142 of 1000 the meter flashes, three frames on and three off. The warning sound
		// plays once and can play again only after the value has risen back to 142 or more.
		if (bonusY < BONUS_MATCH_THRESHOLD) {
			if ((frameCounter % 6) < 3 || hasPendingMove || screenState == 7 || screenState == 6) {
				flashing = true;
			}
			if (!hasPendingMove && screenState != 7) {
				if (!isSoundPlaying() && !warningShown) {
					warningShown = true;
					playSoundOnce(-1);
				}
			}
		} else {
			warningShown = false;
		}

		if (bonusY > 1000)
			bonusY = 1000;

		if (bonusX < bonusY) {
			bonusX += BONUS_METER_SPEED;
			if (bonusX > bonusY)
				bonusX = bonusY;
		}
		if (bonusX > bonusY) {
			bonusX -= BONUS_METER_SPEED;
			if (bonusX < bonusY)
				bonusX = bonusY;
		}

		// Bit 2 marks the meter as needing a full redraw
		if ((cursorIndex & 2) != 0 || flashing != wasWarning) {
			cursorIndex |= 2;
			if (flashing) {
				// setColor uses only the low 24 bits, so -65536 is red and -1 white.
				g.setColor(-65536);
				g.fillRect(0, 17, 7, 103);
			} else {
				g.setColor(-1);
				g.fillRect(0, 17, 7, 103);
			}
			sprites[29].drawAt(g, 3, 1, 124, 0, 0, 0);

			g.setColor(-3507337);
			g.drawLine(1, 18, 1, 20 + BONUS_METER_HEIGHT - 3);
			g.drawLine(5, 18, 5, 20 + BONUS_METER_HEIGHT - 3);
			g.drawLine(2, 17, 4, 17);
			g.drawLine(2, 21 + BONUS_METER_HEIGHT - 3, 4, 21 + BONUS_METER_HEIGHT - 3);
		}

		// Redraws the bar only when the shown or target value changed since the last frame. The
		// values saved below are what the next frame compares against.
		if (prevMeterValue != bonusX || prevMeterTarget != bonusY) {
			cursorIndex |= 2;
		}

		if ((cursorIndex & 2) != 0) {
			int filled = (bonusX * BONUS_METER_HEIGHT) / 1000;

			if (filled > 0) {
				for (int k = 0; k < 3; k++) {
					g.setColor(frameColors[k]);
					g.drawLine(2 + k, 119 - filled, 2 + k, 118);
				}
			}

			if (filled < BONUS_METER_HEIGHT) {
				for (int k = 0; k < 3; k++) {
					g.setColor(buttonShadeB[k]);
					g.drawLine(2 + k, 18, 2 + k, 118 - filled);
				}
			}

			if (bonusX < bonusY) {
				int target = (bonusY * BONUS_METER_HEIGHT) / 1000;
				if (target > BONUS_METER_HEIGHT)
					target = BONUS_METER_HEIGHT;

				for (int j = 0; j < 3; j++) {
					g.setColor(buttonShadeC[j]);
					g.drawLine(2 + j, 119 - target, 2 + j, 118 - filled);
				}
			}
		}

		prevMeterValue = bonusX;
		prevMeterTarget = bonusY;
		wasWarning = flashing;
	}

	private static void drawTime(Graphics g) {
		// timeLabelX caches the last drawn time, so the label redraws only when the time changes.
		if (timeLimit == timeLabelX)
			return;

		timeLabelX = timeLimit;
		int minutes = timeLimit / 60;
		int seconds = timeLimit % 60;

		// Repaints the background under the label so the old digits do not show through.
		drawClipped(0, 10, timeClipWidth, 5);
		textRenderer.setStyle(10);
		textRenderer.drawText(g, Integer.toString(minutes), 9, 12, 10);
		textRenderer.drawText(g, ":", 10, 12, 3);

		// Seconds are padded to two digits: 65 draws as 1:05.
		String prefix = "";
		if (seconds < 10)
			prefix = new StringBuffer().append(prefix).append("0").toString();
		String secondsText = new StringBuffer().append(prefix).append(Integer.toString(seconds)).toString();
		textRenderer.drawText(g, secondsText, 11, 12, 6);
	}

	/**
	 * The caller's clip is saved and restored so the background sprite repaints only this
	 * rectangle and later drawing keeps the old clip.
	 */
	private static void drawClipped(int x, int y, int width, int height) {
		int clipX = screenGraphics.getClipX();
		int clipY = screenGraphics.getClipY();
		int clipWidth = screenGraphics.getClipWidth();
		int clipHeight = screenGraphics.getClipHeight();

		screenGraphics.setClip(x, y, width, height);
		sprites[1].drawAt(screenGraphics, 0, 0, 0, 0, 0, 0);
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawScore() {
		if (score == displayedScore)
			return;
		if (screenState2 == 255)
			return;

		scoreLabel.setStyle(0);
		scoreLabel.setText(new StringBuffer().append("$").append(displayedScore).toString());
		drawClipped(1, 0, Sprite.cellWidth, 10);
		scoreLabel.drawText(screenGraphics, new StringBuffer().append("$").append(score).toString(), 1, 5, 6);

		// Updated last so the next call does nothing until the score changes again.
		displayedScore = score;
	}

	/**
	 * Setting hoverTile to 0 lets markRun record each run into pieceOrigins, pieceOrientation and
	 * pieceSizes from slot 0. Those arrays hold 32 runs. Resetting it to -1 at the end turns
	 * recording off for later calls.
	 */
	private static void scanMatches() {
		for (int i = 0; i < 56; i++)
			cellStates[i] = 0;

		comboCount = 0;
		comboTiles = 0;
		hoverTile = 0;

		for (int row = 0, base = 0; row < boardHeight; row++, base += 8) {
			for (int col = 0, index = base; col < boardWidth; col++, index++) {
				// Cells already in a counted run are skipped. A cell on both a row run and a
				// column run adds its tile to comboTiles once per run.
				if (cellStates[index] == 0 && hasMatchAt(col, row)) {
					comboCount += animCounter2;
					comboTiles += fadeStep;

					for (int k = 0; k < 56; k++)
						cellStates[k] += cardValues[k];
				}
			}
		}

		hoverTile = -1;
	}

	private static boolean animateTiles(int step) {
		boolean moving = false;

		for (int row = 0, base = 0; row < boardHeight; row++, base += 8) {
			for (int col = 0, index = base; col < boardWidth; col++, index++) {
				if (cellDelay[index] > 0) {
					cellDelay[index]--;
					moving = true;
					continue;
				}

				int curX = cardX[index];
				int targetX = cardTargetX[index];
				if (curX != targetX) {
					if (Math.abs(curX - targetX) < step) {
						cardX[index] = targetX;
					} else {
						moving = true;
						if (curX < targetX)
							cardX[index] += step;
						else
							cardX[index] -= step;
					}
				}

				int curY = cardY[index];
				int targetY = cardTargetY[index];
				if (curY != targetY) {
					if (Math.abs(curY - targetY) < step) {
						cardY[index] = targetY;
					} else {
						moving = true;
						if (curY < targetY)
							cardY[index] += step;
						else
							cardY[index] -= step;
					}
				}
			}
		}

		return moving;
	}

	/**
	 * Moves each card halfway to its target per frame and snaps only once it is closer than step.
	 * Step must be at least 2: with step 1 a card at 29 aiming for 30 stays at (29 + 30) / 2 = 29
	 * forever and keeps returning true.
	 */
	private static boolean settleTiles(int step) {
		boolean moving = false;

		for (int row = 0, base = 0; row < boardHeight; row++, base += 8) {
			for (int col = 0, index = base; col < boardWidth; col++, index++) {
				if (cellDelay[index] > 0) {
					cellDelay[index]--;
					moving = true;
					continue;
				}

				int curX = cardX[index];
				int targetX = cardTargetX[index];
				if (curX != targetX) {
					if (Math.abs(curX - targetX) < step) {
						curX = targetX;
					} else {
						moving = true;
					}
					cardX[index] = (curX + targetX) / 2;
				}

				int curY = cardY[index];
				int targetY = cardTargetY[index];
				if (curY != targetY) {
					if (Math.abs(curY - targetY) < step) {
						curY = targetY;
					} else {
						moving = true;
					}
					cardY[index] = (curY + targetY) / 2;
				}
			}
		}

		return moving;
	}

	private static void applyGravity() {
		// 4 is the only op collapseColumn handles. Row 6 is the bottom row, and each column is
		// scanned upward from there.
		frameTicks = 4;
		for (int col = 0; col < 8; col++) {
			collapseColumn(frameTicks, col, 6, true);
		}
	}

	/**
	 * Directions are 1 left, 2 right, 3 up, 4 down. The swap is refused at the board edge or when
	 * the neighbour is blank (26). Any other direction changes nothing and still returns true.
	 */
	private static boolean swapTile(int direction, int col, int row, boolean animate) {
		int index = col + (row << 3);
		int tile = cellTypes[index];

		switch (direction) {
			case 1: {
				if (col == 0)
					return false;
				int other = index - 1;
				if (!isNotBlank(cellTypes[other]))
					return false;

				// A swap keeps the same tiles on the board, so writing cellTypes directly leaves
				// the bonusSlots counts correct.
				cellTypes[index] = cellTypes[other];
				cellTypes[other] = tile;

				// Each card starts one tile away, at its partner's old spot, and animateTiles
				// slides it home.
				if (animate) {
					cardX[index] -= TILE_SIZE;
					cardX[other] += TILE_SIZE;
				}
				break;
			}
			case 2: {
				if (col == boardWidth - 1)
					return false;
				int other = index + 1;
				if (!isNotBlank(cellTypes[other]))
					return false;

				cellTypes[index] = cellTypes[other];
				cellTypes[other] = tile;

				if (animate) {
					cardX[index] += TILE_SIZE;
					cardX[other] -= TILE_SIZE;
				}
				break;
			}
			case 3: {
				if (row == 0)
					return false;
				int other = index - (1 << 3);
				if (!isNotBlank(cellTypes[other]))
					return false;

				cellTypes[index] = cellTypes[other];
				cellTypes[other] = tile;

				if (animate) {
					cardY[index] -= TILE_SIZE;
					cardY[other] += TILE_SIZE;
				}
				break;
			}
			case 4: {
				if (row == boardHeight - 1)
					return false;
				int other = index + (1 << 3);
				if (!isNotBlank(cellTypes[other]))
					return false;

				cellTypes[index] = cellTypes[other];
				cellTypes[other] = tile;

				if (animate) {
					cardY[index] += TILE_SIZE;
					cardY[other] -= TILE_SIZE;
				}
				break;
			}
			default:
				break;
		}

		return true;
	}

	private static boolean isBlank(int tile) {
		return tile == 26;
	}

	private static boolean isNotBlank(int tile) {
		return (tile & 0xff) != 26;
	}

	/**
	 * All tile writes that change the board's contents go through here so bonusSlots keeps one
	 * count per kind 0 to 5. Other kinds are not counted.
	 */
	private static void setTile(int index, int tile) {
		int oldKind;
		if ((oldKind = cellTypes[index] & 0xff) < TILE_KIND_MAX) {
			bonusSlots[oldKind]--;
		}
		cellTypes[index] = tile;
		int newKind;
		if ((newKind = cellTypes[index] & 0xff) < TILE_KIND_MAX) {
			bonusSlots[newKind]++;
		}
	}

	// Drops tiles down into empty (25) cells of a column and, when enabled, refills the top
	private static void collapseColumn(int op, int col, int topRow, boolean animate) {
		boolean fillNew = true;
		// On difficulty 4 and 6 emptied cells are not refilled with new tiles.
		if (difficulty == 4 || difficulty == 6)
			fillNew = false;

		int gapRow = -1;

		switch (op) {
			case 4: {
				for (int row = topRow; row >= 0; row--) {
					int tile;
					if (!isBlank(tile = cellTypes[col + (row << 3)])) {
						if (tile == 25) {
							gapRow = row;
							int nextTile;
							while (row >= 0 && ((nextTile = cellTypes[col + (row << 3)]) == 25 || isBlank(nextTile))) {
								row--;
							}
							row++;
						} else if (gapRow != -1) {
							cellTypes[col + (gapRow << 3)] = cellTypes[col + (row << 3)];
							cellTypes[col + (row << 3)] = 25;

							if (animate) {
								// row is above gapRow, so this shifts the moved card up by the
								// drop distance. It starts where the tile was and falls to its new
								// cell.
								cardY[col + (gapRow << 3)] += TILE_SIZE * (row - gapRow);
								cardY[col + (row << 3)] = TILE_SIZE * row;
							}

							gapRow--;
							// Blank cells (26) never move, so the next landing cell skips past
							// them.
							while (gapRow >= 0 && isBlank(cellTypes[col + (gapRow << 3)])) {
								gapRow--;
							}

							int nextTile;
							while (row >= 0 && ((nextTile = cellTypes[col + (row << 3)]) == 25 || isBlank(nextTile))) {
								row--;
							}
							row++;
						}
					}
				}

				if (animate && gapRow != -1) {
					if (fillNew) {
						for (int row = gapRow; row >= 0; row--) {
							int idx = col + (row << 3);
							if (!isBlank(cellTypes[idx])) {
								setTile(idx, pickShuffleSlot(col, row));
								cardX[idx] = col * TILE_SIZE;
								// New tiles stack just above the board in order. With gapRow 2,
								// rows 2, 1 and 0 start at y -15, -30 and -45 and fall into place.
								cardY[idx] = (-1 - gapRow + row) * TILE_SIZE;
							}
						}

						// Staggers the fall from the bottom up: the lowest moving card waits 0
						// extra frames, the next 1, and so on. The delay adds to any delay already
						// pending.
						int fallDist = 0;
						for (int r = boardHeight - 1; r >= 0; r--) {
							int idx = col + (r << 3);
							if (cardY[idx] != cardTargetY[idx]) {
								cellDelay[idx] += fallDist;
								fallDist++;
							}
						}
					} else {
						cellTypes[col + (gapRow << 3)] = 25;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Same run test as markRun, but it marks nothing and stops at the first run of three.
	 */
	private static boolean isMatchAt(int col, int row) {
		int index = col + (row << 3);
		int kind;
		if ((kind = cellTypes[index] & 0xff) == 25 || (kind & 128) != 0)
			return false;
		if (kind == 21 || isBlank(kind))
			return false;

		int runH = 1;
		int left = col - 1;
		for (int p = index - 1; left >= 0 && (cellTypes[p] & 0xff) == kind; --left, --p) {
			++runH;
		}
		int right = col + 1;
		for (int q = index + 1; right < 8 && (cellTypes[q] & 0xff) == kind; ++right, ++q) {
			++runH;
		}
		if (runH >= 3)
			return true;

		int runV = 1;
		int up = row - 1;
		for (int p = index - 8; up >= 0 && (cellTypes[p] & 0xff) == kind; --up, p -= 8) {
			++runV;
		}
		int down = row + 1;
		for (int q = index + 8; down < 7 && (cellTypes[q] & 0xff) == kind; ++down, q += 8) {
			++runV;
		}
		if (runV >= 3)
			return true;

		return false;
	}

	/**
	 * cardValues holds marks from this call only, so scanMatches must copy them into cellStates
	 * before the next cell is tested.
	 */
	private static boolean hasMatchAt(int col, int row) {
		int kind;
		if ((kind = cellTypes[col + (row << 3)] & 0xff) == 25 || (kind & 128) != 0)
			return false;
		if (kind == 21 || isBlank(kind))
			return false;

		for (int i = 0; i < 56; i++)
			cardValues[i] = 0;
		fadeStep = 0;
		animCounter2 = 0;
		markRun(col, row);

		if (animCounter2 > 0)
			return true;
		return false;
	}

	// Marks horizontal and vertical runs of three or more equal tiles through the cell
	private static void markRun(int col, int row) {
		if (col < 0 || col >= 8)
			return;
		if (row < 0 || row >= 7)
			return;

		int index = col + (row << 3);
		int kind = cellTypes[index] & 0xff;

		if ((cardValues[index] & 1) == 0) {
			int start = col;
			while (start >= 0 && kind == (cellTypes[start + (row << 3)] & 0xff))
				start--;

			int end = col;
			while (end < 8 && kind == (cellTypes[end + (row << 3)] & 0xff))
				end++;

			// start and end are exclusive bounds, so the run length is end - start - 1 and this
			// test means three or more. Example: matching cols 2 to 4 give start 1, end 5, length
			// 3.
			if (end - start > 3) {
				for (int k = start + 1; k < end; k++) {
					cardValues[k + (row << 3)] |= 1;
				}
				fadeStep += (end - start - 1);
				animCounter2++;
				if (hoverTile >= 0) {
					pieceOrigins[hoverTile] = start + (row << 3) + 1;
					// Orientation 2 marks a row run and 4 a column run. The origin is the run's
					// first cell in index form.
					pieceOrientation[hoverTile] = 2;
					pieceSizes[hoverTile++] = end - start - 1;
				}
			}
		}

		if ((cardValues[index] & 3) == 0) {
			int start = row;
			while (start >= 0 && kind == (cellTypes[col + (start << 3)] & 0xff))
				start--;

			int end = row;
			while (end < 7 && kind == (cellTypes[col + (end << 3)] & 0xff))
				end++;

			if (end - start > 3) {
				for (int k = start + 1; k < end; k++) {
					cardValues[col + (k << 3)] |= 1;
				}
				fadeStep += (end - start - 1);
				animCounter2++;
				if (hoverTile >= 0) {
					pieceOrigins[hoverTile] = col + ((start + 1) << 3);
					pieceOrientation[hoverTile] = 4;
					pieceSizes[hoverTile++] = end - start - 1;
				}
			}
		}
	}

	private static boolean isValidTile(int code, int index) {
		return cellTypes[index] >= 0 && cellTypes[index] < TILE_KIND_MAX
				&& cellTypes[index] != (code - 128);
	}
}
