import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Runs its own frame loop on a thread started by the constructor. Updates happen on that thread
 * and painting on the display thread, with the isActive and animating flags keeping the two apart.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	// Menu entry flags
	public static final int k_menuSel = 0x20000;

	public static final int k_menuInfo = 0x80000;

	/**
	 * Equals k_menuSel | k_menuInfo (0x20000 | 0x80000). Testing against it picks out any entry
	 * that has either bit, and the initial selection skips such entries.
	 */
	public static final int k_menuTable = 0xA0000;


	public static final int[] indicatorOffsets =
	{
		  47
		, 37
		, 25
		, 14
		, 6
	};


	public static int[] cellX = new int[8];
	public static int[] slotCounts = new int[8];


	public static final int[] frameColors =
	{
			4037322,
			10733026,
			4037322
	};

	public static final int[] buttonShadeB =
	{
			16375779,
			16176095,
			16176095
	};

	public static final int[] buttonShadeC =
	{
			6167730,
			11430655,
			6167730
	};

	public static final int[] buttonShadeD =
	{
			4049562,
			10740421,
			4049562
	};

	public static final int[] borderColors =
	{
			16376799,
			16179155,
			16179155
	};

	public static final int[] accentFillColors =
	{
			6205980,
			11468650,
			6205980
	};

	public static final int[] flashColors =
	{
			-65536,
			-8421505,
			-1470459,
			-16746752,
			-16776961,
			-65281
	};


	public static final int[] directionBits =
	{
			97,
			33,
			1,
			65
	};


	public static final int[] itemX =
	{
			20,
			63,
			107,
			22,
			63,
			107
	};


	public static final int[] altRowOffsets =
	{
			  34
			, 38
			, 34
			, 72
			, 74
			, 72
	};


	public static GameCanvas current;


	public static boolean paused = false;


	public static int selectedIndex = -1;


	public static boolean exitRequested = false;


	public static boolean isActive;


	public static Image backgroundImage;


	public static Graphics screenGraphics;


	public static boolean animating = false;


	public static int frameCounter;


	public static int animTick;


	public static int screenState2;


	/**
	 * Menu arrays share one layout. Index 0 is read by no code here. Indexes 1 to length-3 are
	 * entries, with the text id in the low 16 bits and flags above it. The last two values become
	 * cursorPrimary and cursorSecondary, which are soft key items, with 70 meaning none.
	 */
	public static int[] keyMapNormal = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};

	public static int[] helpFrames = {3, 13, 16, 15, 14, 63, 64};

	public static int[] gateTiles = {4, 17, 18, 19, 20, 21, 63, 64};

	public static int[] cursorSpriteIdsA = {5, 22, 24, 26, 36, 63, 64};

	public static int[] exitTileIds = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};

	public static int[] bossTileIds = {70, 75, 76, 63, 64};

	public static int[] idleFrames = {36, 37, 38, 63, 64};

	public static int[] endSequence = {36, 37, 38, 70, 64};

	public static int[] brickTiles = {49, 50, 51, 63, 64};

	public static int[] labelIdsE = {21, 44, 45, 63, 64};

	public static int[] ironTiles = {46, 47, 48, 63, 64};

	public static int[] bushTiles = {33, 34, 35, 63, 64};

	public static int[] crateTiles = {52, 53, 54, 63, 64};

	public static int[] animFrames;


	public static int currentMode;


	/**
	 * Holds one byte per menu index, so a menu can have at most 19 entries (indexes 1 to 19).
	 */
	public static byte[] saveBuffer = new byte[20];


	public static byte hintState = 0;

	public static int frameCounter2 = 0;

	public static int rowCount, selectableCount;


	public static int hintLevel = 0;

	/**
	 * slotIds, tileRows and slotTimers form a state stack of 8 levels. selectedSlot is the top
	 * index, and -1 means empty.
	 */
	public static int[] slotIds = new int[8];


	public static int[][] tileRows = new int[8][];

	public static int[] slotTimers = new int[8];


	public static int selectedSlot = -1;

	public static boolean inSubScreen;


	public static int blinkTimer = 0;

	public static int cursorX3;
	public static int cursorPrimary, cursorSecondary;


	public static int languageIndex = -1;
	public static final String[] languageCodes = {"en", "fr", "es", "de", "it", "pt"};

	public static long lastFrameTime;


	public static Image logoImage;
	public static Image overlayImage;


	public static Sprite activeScreen;
	public static boolean loaded;


	public static int stepIndex = -1;
	public static int loopIndex;
	public static int[] history;
	public static int totalScrollHeight;
	public static int scrollPos;
	public static int lastRow;
	public static int rowCounter;
	public static int scrollSpeed;


	public static int itemCount;


	public static int saveFlagX = 0;


	public static int achievementFlags = 0;
	public static int awardsPrev = 0;
	public static int awardsA = 0;
	public static int awardsB = 0;
	public static int achievementBits = 0;


	public static int pendingAction;


	public static int elapsedTicks;


	public static int cursorX;

	public static int cursorY;
	public static int detailId;
	public static int scrollOffset;

	public static byte cursorState = 0;

	public static boolean needsRedraw = false;

	public static final int[] indexPairs = {233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236,
			8, 236, 9, 236, 10, 236, 11, 236, 12, 236, 14};

	public static boolean compactLayout;

	public static byte[] dataBuffer = new byte[4];


	public static byte[] floorUnlocked = new byte[12];

	public static int recordTotal = 0;

	public static byte[] cellVisited = new byte[60];

	public static byte[] cellRating = new byte[60];

	public static int cellCount = 0;


	public static int currentCell;


	public static boolean isTimedMode;


	public static boolean isNewGame;


	public static int lastCell = -1;


	public static int lastFloor = -1;

	public static int prevFloor;
	public static int curFloor;


	public static int dragStartX;

	public static int dragEndX;


	public static byte currentRating;


	public static int animX, animY, animFrom, animTo, bonusSlot;

	public static boolean isOnBoardHolder;
	public static int animFromX;
	public static int animFromY;
	public static int animToX;
	public static int animToY;
	public static int animStepX;
	public static int lastTouchY;

	public static boolean boardReady = false;


	public static int[] cellXPositions = new int[10];

	public static int[] cellYPositions = new int[9];


	/**
	 * The per-cell arrays have 56 entries, which is boardWidth * boardHeight (8 * 7).
	 */
	public static int boardWidth = 8, boardHeight = 7;


	public static int cellTypes[] = new int[56];

	public static int tilesBackup[] = new int[56];


	public static int cardValues[] = new int[56];


	public static int cellStates[] = new int[56];


	public static int cellDelay[] = new int[56];


	public static int cellKinds[] = new int[56];


	public static byte cellFlags[] = new byte[56];

	public static byte cellSpawnTurn[] = new byte[56];


	public static byte cellDelay2[] = new byte[56];


	public static int cellHitCount[] = new int[56];


	public static int emptyCellCount;

	public static int[] cellOwners = new int[56];

	public static int[] cardHideTicks = new int[56];

	public static int[] cardX = new int[56], cardY = new int[56];

	public static int[] cardTargetX = new int[56], cardTargetY = new int[56];


	public static int cursorCol, cursorRow;

	public static int comboCounts[] = new int[5];

	public static int[] comboTargets = new int[5];


	public static int emptyTileKind;

	public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};

	public static int flipCount, hintTileIndex;


	public static int animSteps = 6;


	public static int screenState;

	public static int previousState;


	public static int timerTicks;

	public static int frameTicks;


	public static int hintCounter = 0;


	public static int difficulty;


	public static int modeIndex;

	public static int firstFlipped;

	public static int lastMoveCol;


	public static int animCounter2;
	public static int fadeStep;

	public static int[] pieceSizes = new int[32];

	public static int[] pieceOrigins = new int[32];

	public static byte[] pieceOrientation = new byte[32];

	public static int hoverTile = -1;

	public static int levelNumber;

	public static int actionCount;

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

	public static int cursorX2;

	public static int bonusMovesLeft;

	public static int cursorY2;

	public static boolean hintActive;

	public static int[] cellHintFlags = new int[56];

	public static boolean isHolder = false;

	public static int hintTilesLeft = 0;

	public static int hintEnabled = 0;

	public static int hintCount;


	public static int animCounter;

	public static boolean comboActive = false;

	public static int comboMultiplier = 1;

	public static int heldTileA;

	public static int heldTileB;

	public static int frameSpeed;

	public static int animStepA;

	public static int speedFactor = 1;

	public static int animStepB;

	public static boolean countdownRunning;


	public static int countdown;

	public static int bonusPoints;

	public static int animTicks;

	public static int timeLimit;

	public static int maxEnergy;

	public static int hintVerticalHolder = -1;

	public static boolean bonusActive = false;

	public static int bonusX, bonusY;


	public static int repeatTimer = 0;

	public static int shakeX, shakeY;

	public static boolean shaking = false;

	public static boolean levelComplete;

	public static int levelTarget, levelProgress, levelStars;

	public static boolean levelFailed = false;

	public static int energy;

	public static byte[] levelData;

	public static final int[] levelScoreGoals = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};

	public static final int[] levelMoveLimits = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};

	public static int bonusTotal;

	public static int[] bonusCounts = new int[6];

	public static int resultScore, resultBonus, resultTime, resultTotal, resultRank, resultCounter;

	public static byte resultPhase;

	public static int resultTimer;

	public static byte newRecordSlot = -1;
	public static byte newRecordLevel = -1;
	public static byte newRecordMode = -1;

	public static boolean recordBeaten;
	public static boolean recordsLoaded;

	public static int rankCount = 0;


	public static int[] rankOrder = new int[6];

	public static int[] rankScores = new int[6];

	public static int[] rankLevels = new int[6];

	public static int[] rankTimes = new int[6];

	public static int rankCursor, rankScroll, rankBlink, rankFlash, rankTimer;

	public static int[] kindTotals = new int[6];

	public static int statGames = 0;
	public static int statWins = 0;
	public static int statLosses = 0;
	public static int statMatches = 0;
	public static int statCombos = 0;
	public static int statBestCombo = 0;
	public static int statBestScore = 0;
	public static int statTotalScore = 0;
	public static int statPlayTime = 0;
	public static int statHints = 0;
	public static int statShuffles = 0;
	public static int statBonuses = 0;
	public static int statCoins = 0;
	public static int statLevels = 0;
	public static int statPerfect = 0;

	public static int[] kindCollected = new int[6];

	public static int mapCursor, mapScroll, mapTarget;

	public static final int[] levelKindCounts = {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};

	public static int[][] levelLayouts = new int[16][56];

	public static int[][] levelSettings = new int[16][26];

	public static int layoutIndex, layoutCount;

	public static boolean layoutLoaded;

	public static int popupTimer = 0;

	public static int popupX, popupY;

	public static int popupId = -1;

	public static int popupLines;

	public static Sprite popupFont;

	public static int popupResult = -1;

	public static int popupWidth, popupHeight, popupScroll, popupCursor, popupTicks;

	public static boolean popupModal;

	public static boolean isOverlayDone = false;

	public static int pendingPopup = -1;
	public static int nextPopup = -1;

	public static int popupStyle;

	public static String popupTitle;
	public static String popupText;
	public static String popupFooter;

	public static String[] popupLinesText;

	public static int textScroll, textLines, textWidth;

	public static boolean textWrapped;

	public static int touchX, touchY, touchStartX, touchStartY, touchDeltaX, touchDeltaY, touchTicks, swipeX, swipeY;

	public static short[] stringOffsets;

	public static int stringCount, stringBase, stringLength;

	public static GameObject[] objects = new GameObject[256];

	public static int objectCount = 0;

	public static int objectCursor;

	public static boolean objectsLocked;

	public static int fadeLevel = 189;

	public static boolean loadedOk = false;

	public static boolean musicEnabled = true;

	public static int soundVolumeStep;

	public static String[] textStrings;
	public static String[] menuStrings;

	public static boolean vibrationEnabled = false;
	public static boolean soundPlaying = false;

	public static int vibrateTicks = 0;
	public static int vibrateStrength = 0;

	public static int[] optionBits = new int[3];

	public static int[] optionIds = new int[3];

	public static int optionCount;

	public static Random random = new Random();


	public static boolean flagToggleA = false;


	public static boolean flagToggleB = true;


	public static boolean flagToggleC = false;

	public static long lastVibrateTime = 0L;


	public static String[] mimeTypes = {"audio/x-tone-seq" //MIME_TONESEQ
											, "audio/x-wav" //MIME_WAV
											, "audio/midi"}; //MIME_MIDI

	public static int currentSound = -1;


	public static int volumeLevel = 40;


	public static ByteArrayInputStream[] soundStreams;


	public static Player player;


	public static int freezeTicks;


	public static int keyState;


	public static int pressedKeys;


	public static int buttonsPrevious;

	private static int buttonsReleased;

	private static int buttonsLatched;


	public static int[] keyHistory = new int[32];

	public static int keyHistoryHead = 0;

	public static int keyHistoryCount = 0;


	public static byte[][] soundBuffers = new byte[2][];


	public static short[][] soundSamples = new short[2][];


	public static String resourceName;

	public static int resourceCount;
	public static int[] resourceOffsets;


	public static byte[][] resourceBlobs;


	public static int totalStages = 4, stageCount = 2;


	public static int transitionStep = 0;


	public static int transitionRounds = 0;


	public static Image transitionImage = null;


	public static int[] backupCellColor = new int[56];
	public static int[] backupCellFlags = new int[56];
	public static int[] backupCellStates = new int[56];
	public static int[] backupCellDepths = new int[56];
	public static int[] backupBonusSlots = new int[6];
	public static int backupScore = 0;
	public static int backupSpeed = 0;
	public static int[] backupCellTimers = new int[56];
	public static int[] backupCellOffsets = new int[56];
	public static int[] backupCellSeeds = new int[56];
	public static int backupLives = 0;
	public static int backupLevel = 0;
	public static int backupCombo = 0;


	public static int dirtyPanel;


	public static int cursorIndex;


	public static Sprite textRenderer;
	public static Sprite scoreLabel;

	public static Sprite titleFont;


	public static Sprite[] sprites;


	public static Sprite arrowSprite;


	public static Sprite effectSprite;


	public static Sprite frameSprite;


	public static String versionText = "x.x.x";


	private static String versionKey = "MIDlet-Version";
	private static String gameName = "StarletGemsDQ";


	/**
	 * The thread is started last, so run() sees current already set and the canvas already shown
	 * full screen.
	 */
	public GameCanvas()
	{
		GameCanvas.current = this;

		Display.getDisplay(GloftPH.getInstance()).setCurrent(this);

		setFullScreenMode(true);


		new Thread(this).start();
	}

	public final void showNotify()
	{
		Thread.yield();

		paused = false;
		resetInput(5);

		// Looping music (loops -1) restarts only on state 1, or on state 2 when the main menu is
		// open and hintLevel is 0.
		if ((getState() == 2 && animFrames == keyMapNormal && hintLevel == 0)
				|| getState() == 1)
		{
			playSoundWithLoops(0, -1);
		}
	}

	public final void hideNotify()
	{
		Thread.yield();

		pauseGame();
	}

	public final void showGameDisplay()
	{
		Display.getDisplay(GloftPH.getInstance()).setCurrent(this);
	}


	public static void pauseGame()
	{
		paused = true;
		dirtyPanel = -1;
		resetInput(0);

		hintLevel = 0;

		switch (getState())
		{
			case 2:
			case 5:
				// In states 2 and 5, only these tile menus are reloaded with the cursor on entry
				// 2. Any other menu is left as it is.
				if (animFrames != bushTiles
						&& animFrames != brickTiles
						&& animFrames != labelIdsE
						&& animFrames != crateTiles
						&& animFrames != ironTiles)
				{
					break;
				}
				loadMenu(animFrames, 2);
				return;
			case 4:
				if (canAcceptInput())
				{
					selectedIndex = 2;
					return;
				}
				break;
			case 10:
				// A pause on the first frame of state 10 (animTick 0) does not open the boss menu.
				// Later frames push state 10 first, so popState can return to it.
				if (animTick > 0)
				{
					pushState();
					loadMenu(bossTileIds, 1);
					setState(2);
				}
				break;
			default:
				break;
		}
	}

	public static void unpauseGame()
	{
		// Records are synced only after loading has succeeded and while musicEnabled is set.
		if (loadedOk && musicEnabled)
		{
			syncRecords(true);
		}
	}

	public final void run()
	{
		setState(0);
		long frameStart, sleepStart;

		while (!exitRequested)
		{
			frameStart = System.currentTimeMillis();

			Thread.yield();

			// While paused, the loop keeps spinning without updating or repainting.
			if (paused)
				continue;

			advanceInputState();

			// Waits for any paint in progress to finish, so updateState does not change data that
			// paint is reading.
			while (animating)
			{
				try
				{
					Thread.yield();
				}
				catch (Exception e)
				{
				}
			}
			// Cleared while updating, so a paint that arrives mid-update returns without drawing a
			// half-updated frame. It is set again before repaint().
			isActive = false;

			updateState();
			isActive = true;

			repaint();

			while (animating)
			{
				try
				{
					Thread.yield();
				}
				catch (Exception e)
				{
				}
			}

			// During loading (states 0 and 1), serviceRepaints makes each step's screen finish
			// drawing before the next step runs.
			if ((screenState2 == 0 || screenState2 == 1) && stepIndex >= 0)
			{
				serviceRepaints();
			}

			// States 9 and 11, state 0 except when animTick is 1, and state 1 except when
			// stepIndex is -2 skip the frame hold below. They run as fast as the 10 ms yield
			// allows.
			boolean waitFlag = true;

			if (screenState2 == 9 || screenState2 == 11)
			{
				waitFlag = false;
			}
			if (screenState2 == 0 && animTick != 1)
			{
				waitFlag = false;
			}
			if (screenState2 == 1 && stepIndex != -2)
			{
				waitFlag = false;
			}


			try
			{
				// Every frame yields for at least 10 ms. The check sleepStart >= frameStart ends
				// the hold if the clock goes backwards.
				sleepStart = System.currentTimeMillis();
				while (System.currentTimeMillis() - sleepStart <= 10L)
					Thread.yield();

				if (waitFlag)
				{
					// Hold the frame to about 71 ms
					while ((sleepStart - frameStart < 71L) && (sleepStart >= frameStart))
					{
						Thread.yield();
						sleepStart = System.currentTimeMillis();
					}
				}
			}
			catch (Exception e)
			{
			}
		}


		// Reached only after exitRequested is set.
		GloftPH.getInstance().destroyApp(true);
	}


	/**
	 * Any exception from a handler is swallowed. The rest of that frame is lost, but the loop goes
	 * on.
	 */
	private static void updateState()
	{
		try
		{
			frameCounter++;

			// An open popup takes the frame first, except in states 2 and 5. Once isOverlayDone is
			// set, the screen handler is skipped for that frame, but state 4 still ticks its
			// cooldowns.
			if (isPopupOpen()
					&& (screenState2 != 2)
					&& (screenState2 != 5))
			{
				updatePopup();

				if (isOverlayDone)
				{
					removeDeadOverlays();

					if (screenState2 == 4)
					{
						tickCooldowns();
					}

					return;
				}
			}


			// setState sets animTick to -1, so this increment makes a handler see 0 on its first
			// frame in a new state.
			animTick++;

			switch (screenState2)
			{
				case 0:
					runLoadPhase();
					break;
				case 1:
					runSetupPhase();
					break;
				case 2:
					updateFrame();
					break;
				case 4:
					update();
					break;
				case 5:
					tick();
					break;
				case 6:
					checkReset();
					break;
				case 7:
					handleInput();
					break;
				case 9:
					loadScreen();
					break;
				case 10:
					handleMenuInput();
					break;
				case 12:
					handleKeys();
					break;
				case 13:
					handleTitleInput();
					break;
				case 14:
					handleMapInput();
					break;
				case 15:
					stepMoveAnim();
					break;
				case 16:
					handleCursorInput();
					break;
				case 17:
					updateScreen();
					break;
				// States 12 and 18 share one input handler and differ only in drawing.
				case 18:
					handleKeys();
					break;
				case 255:
					updateTransition();
					break;
			}

		}
		catch (Exception e)
		{

		}
	}


	public final void paint(Graphics graphics)
	{
		// Consuming isActive means each update is painted at most once, and a repaint before the
		// first update draws nothing.
		if (!isActive)
			return;
		isActive = false;

		if (animating)
			return;
		animating = true;

		try
		{
			switch (screenState2)
			{
				case 0:
					drawLoading(graphics);
					break;
				case 1:
					drawIntro(graphics);
					break;
				case 2:
				case 5:
					paint2(graphics);
					break;
				case 4:
					paintScreen(graphics);
					if (canAcceptInput())
					{
						arrowSprite.draw(graphics, 0, 129, 128, 0, 0, 0);
					}
					break;
				case 6:
					drawScrollText(graphics);
					break;
				case 7:
					paintDirty(graphics);
					break;
				case 9:
					drawTitle(graphics);
					break;
				case 10:
					drawMenuScreen(graphics);
					break;
				case 12:
					drawScreen(graphics);
					break;
				case 13:
					drawTitleScreen(graphics);
					break;
				case 14:
					drawMapScreen(graphics);
					break;
				case 15:
					drawMoveAnim(graphics);
					break;
				case 16:
					drawLevelMap(graphics);
					break;
				case 17:
					drawResultScreen(graphics);
					break;
				case 18:
					drawDetailScreen(graphics);
					break;
				case 255:
					drawTransition(graphics);
					break;
			}

			if (isPopupOpen()
					&& (screenState2 != 2)
					&& (screenState2 != 5))
			{
				drawPopup(graphics);
			}
		}
		catch (Exception e)
		{
		}

		// Runs outside the try block, so overlays are still drawn when the screen drawing throws.
		Overlay.draw(graphics);

		// Must be cleared on every path past the guard above. Otherwise run() would wait forever.
		animating = false;
	}


	/**
	 * Does not touch the state stack. Use pushState or popState to keep a way back.
	 */
	private static void setState(int state)
	{
		screenState2 = state;
		animTick = -1;
	}

	private static int getState()
	{
		return screenState2;
	}


	/**
	 * Saves the screen state, the open menu and its cursor, then resets the cursor to entry 1. A
	 * ninth push overflows the 8-entry arrays. The debug print reads tileRows[i][0], so each saved
	 * menu must be non-empty.
	 */
	private static void pushState()
	{
		selectedSlot++;
		slotIds[selectedSlot] = screenState2;
		tileRows[selectedSlot] = animFrames;
		slotTimers[selectedSlot] = currentMode;
		currentMode = 1;

		animTick = 0;

		System.out.print("PushState");
		for (int i = 0; i <= selectedSlot; i++)
		{
			System.out.print(" (" + slotIds[i] + ", " + tileRows[i][0] + ")");
		}
		System.out.println(".");
	}

	/**
	 * Needs selectedSlot >= 0. It restores the state and reopens the saved menu at its saved
	 * cursor through loadMenu.
	 */
	private static void popState()
	{
		screenState2 = slotIds[selectedSlot];
		loadMenu(tileRows[selectedSlot], slotTimers[selectedSlot]);
		selectedSlot--;

		animTick = 0;

		System.out.print("PopState");
		for (int i = 0; i <= selectedSlot; i++)
		{
			System.out.print(" (" + slotIds[i] + ", " + tileRows[i][0] + ")");
		}
		System.out.println(".");
	}

	/**
	 * Empties the stack without restoring anything.
	 */
	private static void resetState()
	{
		selectedSlot = -1;
		animTick = 0;

		System.out.println("ResetState.");
	}


	private static void pushMenu(int[] menu)
	{
		pushState();
		loadMenu(menu, 1);
	}


	/**
	 * mode becomes the cursor index and must lie in 1 to length-3. inSubScreen is true when any
	 * stacked state is 4.
	 */
	private static void loadMenu(int[] menu, int mode)
	{
		inSubScreen = false;
		for (int i = 0; i <= selectedSlot; i++)
		{
			if (slotIds[i] == 4)
			{
				inSubScreen = true;
				break;
			}
		}

		// Changes helpFrames in place. It covers entries 1 to length-3-1, which is 1 to 4 for the
		// 7-entry array, using hintCounter bits 0 to 3.
		if (menu == helpFrames)
		{
			// Flag each entry whose bit in hintCounter is clear
			for (int i = 0; i < helpFrames.length - 3; i++)
			{
				if ((hintCounter & 1 << i) == 0)
				{
					helpFrames[i + 1] |= 0x10000;
				}
				else
				{
					helpFrames[i + 1] &= ~0x10000;
				}
			}
		}

		saveBuffer[0] = 0;
		hintState = 0;
		int[] lineBreaks = new int[20];
		frameCounter2 = 0;

		animFrames = menu;
		currentMode = mode;

		rowCount = 0;
		selectableCount = 0;

		for (int i = 1; i <= animFrames.length - 3; i++)
		{
			// k_menuSel entries are neither counted as rows nor measured.
			if ((animFrames[i] & k_menuSel) != 0)
				continue;

			rowCount++;

			// k_menuInfo entries count as rows but are not selectable.
			if ((animFrames[i] & k_menuInfo) != 0)
				continue;

			selectableCount++;

			String text = getMenuText(animFrames[i] & 0xffff);

			// Keeps a running total of extra wrapped lines. If entry 1 wraps into 2 lines and
			// entry 2 into 3, saveBuffer[1] is 1 and saveBuffer[2] is 3. hintState ends as the
			// total.
			saveBuffer[i] = (byte) (saveBuffer[i - 1] + (Sprite.wrapText(text, 0, text.length(), '\n', lineBreaks) - 1));
			hintState = saveBuffer[i];

			textRenderer.setText(text);
			// frameCounter2 ends as the widest line among the selectable entries.
			if (Sprite.maxLineWidth > frameCounter2)
			{
				frameCounter2 = Sprite.maxLineWidth;
			}
		}


		// Move the initial selection onto a selectable entry
		if (selectableCount > 0)
		{
			// The check for selectableCount > 0 matters: with no selectable entry, this loop would
			// never end. The cursor wraps from the last entry back to 1.
			while ((animFrames[currentMode] & k_menuTable) != 0)
			{
				currentMode++;
				if (currentMode > animFrames.length - 3)
				{
					currentMode = 1;
				}
			}
		}


		cursorPrimary = animFrames[animFrames.length - 2];
		cursorSecondary = animFrames[animFrames.length - 1];

	}


	/**
	 * Maps a soft key item to its frame in sprites[21]. -1 means no icon.
	 */
	private static int iconIndexFor(int type)
	{
		if (type == 63) return 20;
		if (type == 7) return 23;
		if (type == 64) return 21;
		if (type == 65) return 22;
		return -1;
	}


	private static void drawBottomBar()
	{

		screenGraphics.setColor(-601386);

		// The bar spans the 130-pixel width from y 121 to 129.
		screenGraphics.fillRect(0, 121, 130, 9);

		screenGraphics.setColor(-1);
		screenGraphics.fillRect(0, 121, 130, 0);

	}

	private static void drawSoftKeys(Graphics graphics, int leftItem, int rightItem)
	{
		int m;

		if (leftItem != 70)
		{
			textRenderer.setFont(4);
			// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT and 40 is BOTTOM | RIGHT, so both
			// labels sit on the baseline at y 129.
			textRenderer.drawText(graphics, getItemText(leftItem), 16, 129, 36);

			if ((m = iconIndexFor(leftItem)) >= 0)
			{
				sprites[21].draw(graphics, m, 10, 126, 0, 0, 0);
			}

		}
		if (rightItem != 70)
		{
			textRenderer.setFont(4);
			textRenderer.drawText(graphics, getItemText(rightItem), 114, 129, 40);

			if ((m = iconIndexFor(rightItem)) >= 0)
			{
				sprites[21].draw(graphics, m, 120, 126, 0, 0, 0);
			}
		}
	}
}
