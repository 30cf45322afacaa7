import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;

/**
 * Runs its own frame loop on a thread started by the constructor. Updates happen on that thread
 * and painting on the display thread, with the canvas's lock and the frameReady and isPainting
 * flags keeping the two apart.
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


	public static int[] floorMarkerX = new int[8];
	public static int[] floorMarkerY = new int[8];


	public static final int[] timeMeterFillColors =
	{
			4037322,
			10733026,
			4037322
	};

	public static final int[] timeMeterEmptyColors =
	{
			16375779,
			16176095,
			16176095
	};

	public static final int[] timeMeterGainColors =
	{
			6167730,
			11430655,
			6167730
	};

	public static final int[] scoreMeterFillColors =
	{
			4049562,
			10740421,
			4049562
	};

	public static final int[] scoreMeterEmptyColors =
	{
			16376799,
			16179155,
			16179155
	};

	public static final int[] scoreMeterGainColors =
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


	public static final int[] trophyX =
	{
			97,
			33,
			1,
			65
	};


	public static final int[] medalX =
	{
			20,
			63,
			107,
			22,
			63,
			107
	};


	public static final int[] medalY =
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


	public static int pauseRequest = -1;


	public static boolean exitRequested = false;


	public static volatile boolean frameReady;


	public static Image backgroundImage;


	public static Graphics screenGraphics;


	public static volatile boolean isPainting = false;


	public static int frameCounter;


	public static int stateTicks;


	public static int appState;


	/**
	 * Menu arrays share one layout. Index 0 is read by no code here. Indexes 1 to length-3 are
	 * entries, with the text id in the low 16 bits and flags above it. The last two values become
	 * leftSoftKey and rightSoftKey, which are soft key items, with 70 meaning none.
	 */
	public static int[] mainMenu = {0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64};

	public static int[] freePlayMenu = {3, 13, 16, 15, 14, 63, 64};

	public static int[] extrasMenu = {4, 17, 18, 19, 20, 21, 63, 64};

	public static int[] optionsMenu = {5, 22, 24, 26, 36, 63, 64};

	public static int[] pauseMenu = {70, 30, 5, 29, 31, 32, 0, 7, 63, 64};

	public static int[] linksExitMenu = {70, 75, 76, 63, 64};

	public static int[] languageMenu = {36, 37, 38, 63, 64};

	public static int[] firstRunLanguageMenu = {36, 37, 38, 70, 64};

	public static int[] quitToMapConfirmMenu = {49, 50, 51, 63, 64};

	public static int[] resetConfirmMenu = {21, 44, 45, 63, 64};

	public static int[] quitRoundConfirmMenu = {46, 47, 48, 63, 64};

	public static int[] quitGameConfirmMenu = {33, 34, 35, 63, 64};

	public static int[] restartConfirmMenu = {52, 53, 54, 63, 64};

	public static int[] currentMenu;


	public static int menuCursor;


	/**
	 * Holds one byte per menu index, so a menu can have at most 19 entries (indexes 1 to 19).
	 */
	public static byte[] menuLineOffsets = new byte[20];


	public static byte menuExtraLines = 0;

	public static int menuTextWidth = 0;

	public static int rowCount, selectableCount;


	public static int hintLevel = 0;

	/**
	 * stateStack, menuStack and cursorStack form a state stack of 8 levels. stackTop is the top
	 * index, and -1 means empty.
	 */
	public static int[] stateStack = new int[8];


	public static int[][] menuStack = new int[8][];

	public static int[] cursorStack = new int[8];


	public static int stackTop = -1;

	public static boolean menuInRound;


	public static int blinkTimer = 0;

	public static int linksEntryY;
	public static int leftSoftKey, rightSoftKey;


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


	public static int trophyFlags = 0;


	public static int achievementFlags = 0;
	public static int medalFlags = 0;
	public static int pendingTrophies = 0;
	public static int pendingMedals = 0;
	public static int pendingAchievements = 0;


	public static int currentReward;


	public static int pageIndex;


	public static int pageCount;

	public static int pageKind;
	public static int pageTitleId;
	public static int arrowInset;

	public static byte galleryFlags = 0;

	public static boolean needsRedraw = false;

	public static final int[] helpEntries = {233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236,
			8, 236, 9, 236, 10, 236, 11, 236, 12, 236, 14};

	public static boolean compactLayout;

	public static byte[] bonusFloorStates = new byte[4];


	public static byte[] floorUnlocked = new byte[12];

	public static int recordTotal = 0;

	public static byte[] cellVisited = new byte[60];

	public static byte[] cellRating = new byte[60];

	public static int cellCount = 0;


	public static int currentCell;


	public static boolean isQuestMode;


	public static boolean isNewGame;


	public static int lastCell = -1;


	public static int lastFloor = -1;

	public static int prevFloor;
	public static int curFloor;


	public static int blockStart;

	public static int blockEnd;


	public static byte currentRating;


	public static int pointsGained, nextFloor, unlockedRow, unlockedModeTextId, pendingImage;

	public static boolean returnToMap;
	public static int animFromX;
	public static int animFromY;
	public static int animToX;
	public static int animToY;
	public static int animStepX;
	public static int animStepY;

	public static boolean questCompleted = false;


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


	public static byte revealDelays[] = new byte[56];


	public static int cellHitCount[] = new int[56];


	public static int maxHitCount;

	public static int[] bakedTypes = new int[56];

	public static int[] cardHideTicks = new int[56];

	public static int[] cardX = new int[56], cardY = new int[56];

	public static int[] cardTargetX = new int[56], cardTargetY = new int[56];


	public static int cursorCol, cursorRow;

	public static int comboCounts[] = new int[5];

	public static int[] comboTargets = new int[5];


	public static int emptyTileKind;

	public static int[] scoreThresholds = {0, 10, 25, 50, 100, 250, 500, 750, 1000, 1500, 2500, 3000, 5000, 7500, 10000, 99999};

	public static int boardX, boardY;


	public static int tileTypeCount = 6;


	public static int roundState;

	public static int previousState;


	public static int timerTicks;

	public static int collapseOp;


	public static int unlockedModes = 0;


	public static int gameMode;


	public static int modeIndex;

	public static int firstFlipped;

	public static int secondFlipped;


	public static int runCount;
	public static int runTileCount;

	public static int[] pieceSizes = new int[32];

	public static int[] pieceOrigins = new int[32];

	public static byte[] pieceOrientation = new byte[32];

	public static int nextPieceSlot = -1;

	public static int levelNumber;

	public static int actionCount;

	public static int score;

	public static int displayedScore;

	public static int cascadeCount;

	public static int comboCount;

	public static int comboTiles;

	public static int scoreGoal;

	public static int clearedCells;
	public static int dragStartY;


	public static int cellsToClear;

	public static int collectKind;

	public static int collectGoal;

	public static int bonusMovesLeft;

	public static int cursorY2;

	public static boolean goalReached;

	public static int[] cellHintFlags = new int[56];

	public static boolean boardEvaluated = false;

	public static int hintTilesLeft = 0;

	public static int hintEnabled = 0;

	public static int hintCount;


	public static int animCounter;

	public static boolean comboActive = false;

	public static int tipMode = 1;

	public static int heldTileA;

	public static int heldTileB;

	public static int frameSpeed;

	public static int secondTicks;

	public static int speedFactor = 1;

	public static int animStepB;

	public static boolean countdownRunning;


	public static int countdown;

	public static int bonusPoints;

	public static int animTicks;

	public static int timeLimit;

	public static int maxEnergy;

	public static int lastDrawnTime = -1;

	public static boolean bonusActive = false;

	public static int meterValue, meterTarget;


	public static int cursorSlide = 0;

	public static int cursorDrawX, cursorDrawY;

	public static boolean warningPlayed = false;

	public static boolean lastMeterFlashing;

	public static int lastMeterTarget, lastMeterValue, timeLabelWidth;

	public static boolean howToPlayShown = false;

	public static int howToPlayPage;

	public static byte[] howToPlayData;

	public static final int[] levelScoreGoals = {500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000};

	public static final int[] levelCollectGoals = {10, 15, 20, 20, 25, 30, 30, 35, 40, 40, 45, 50};

	public static int roundStartSeconds;

	public static int[] shuffledKinds = new int[6];

	public static int pointUnit, pendingPoints, clearedMinX, clearedMaxX, clearedMinY, clearedMaxY;

	public static byte nextSpawnTurn;

	public static int pointMultiplier;

	public static byte mostKindText = -1;
	public static byte leastKindText = -1;
	public static byte randomText = -1;

	public static boolean cellHitsEnabled;
	public static boolean itemSwapped;

	public static int idleTicks = 0;


	public static int[] boardKindCounts = new int[6];

	public static int[] rankScores = new int[6];

	public static int[] roundKindCounts = new int[6];

	public static int[] rankTimes = new int[6];

	public static int rankCursor, roundCoins, roundComboTurns, roundBestCombo, rankTimer;

	public static int[] kindTotals = new int[6];

	public static int playSeconds = 0;
	public static int statCoinsCollected = 0;
	public static int statLinesFired = 0;
	public static int statMatches = 0;
	public static int statCombos = 0;
	public static int statBestCombo = 0;
	public static int statBestScore = 0;
	public static int statTotalScore = 0;
	public static int statPlayTime = 0;
	public static int statHints = 0;
	public static int statRunsOfThree = 0;
	public static int statRunsOfFour = 0;
	public static int statRunsOfFive = 0;
	public static int statLevels = 0;
	public static int carriedScore = 0;

	public static int[] kindOrder = new int[6];

	public static int resultKindsY, resultStatsY, resultKindCount;

	public static final int[] levelParMoves = {2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};

	public static int[][] undoBoards = new int[16][56];

	public static int[][] undoStats = new int[16][26];

	public static int undoIndex, undoNewest;

	public static boolean layoutLoaded;

	public static int memoryBestPercent = 0;

	public static int memoryCardsLeft, memoryCardsMatched;

	public static int memoryBestTime = -1;

	public static int memoryTries;

	public static Sprite memoryPicture;

	public static int popupType = -1;

	public static int popupPhase, popupEnterMode, popupExitMode, popupFocus, popupFocusSprite;

	public static boolean focusOnLeft;

	public static boolean popupBlocksScreen = false;

	public static int popupTileIcon = -1;
	public static int popupMessageIcon = -1;

	public static int popupPhaseTicks;

	public static String popupMessage;
	public static String popupHeader;
	public static String popupFooter;

	public static String[] popupLinesText;

	public static int popupLineIndex, autoAdvanceTicks, autoAdvanceDelay;

	public static boolean saveOnClose;

	public static int popupFullHeight, popupCurrentHeight, popupLeft, popupFinalY, popupCenterY, popupTextAnchor, iconOffsetX, popupTopColor, popupBottomColor;

	public static short[] popupWrapLines;

	public static int popupTopPad, popupBottomPad, iconPad;

	public static AnimatedSprite[] overlays = new AnimatedSprite[256];

	public static int overlayCount = 0;

	public static int activeOverlayCount;

	public static boolean showBoardCursor;

	public static int saveRecordSize = 189;

	public static boolean loadedOk = false;

	public static boolean languageChosen = true;

	public static int selectedLink;

	public static String[] linkUrls;
	public static String[] linkLabels;

	public static boolean linksVisited = false;
	public static boolean linkChanged = false;

	public static int tipsShown = 0;
	public static int tipsShownAlt = 0;

	public static int[] tipQueue = new int[3];

	public static int[] tipTriggers = new int[3];

	public static int tipQueueCount;

	public static Random random = new Random();


	public static boolean soundEnabled = false;


	public static boolean vibrateEnabled = true;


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

	private static int pendingPresses;

	private static int pendingReleases;


	public static int[] keyHistory = new int[32];

	public static int keyHistoryHead = 0;

	public static int keyHistoryCount = 0;


	public static byte[][] textData = new byte[2][];


	public static short[][] textOffsets = new short[2][];


	public static String resourceName;

	public static int resourceCount;
	public static int[] resourceOffsets;


	public static byte[][] resourceBlobs;


	public static int demoRoundCount = 4, stageCount = 2;


	public static int demoStep = 0;


	public static int demoRound = 0;


	public static Image demoImage = null;


	public static int[] backupCellTypes = new int[56];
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


	public static int backgroundDirty;


	public static Sprite textRenderer;
	public static Sprite scoreFont;

	public static Sprite titleFont;


	public static Sprite[] sprites;


	public static Sprite arrowSprite;


	public static Sprite effectSprite;


	public static Sprite linkArrowSprite;


	public static String versionText = "x.x.x";


	private static String versionKey = "MIDlet-Version";
	private static String gameName = "StarletGemsDQ";


	/**
	 * The thread is started last, so run() sees current already set and the canvas already shown
	 * full screen.
	 */
	public GameCanvas()
	{
		current = this;

		Display.getDisplay(GloftPH.getInstance()).setCurrent(this);

		setFullScreenMode(true);


		new Thread(this).start();
	}

	public final synchronized void showNotify()
	{
		Thread.yield();

		paused = false;
		lockInput(5);

		// Looping music (loops -1) restarts only on state 1, or on state 2 when the main menu is
		// open and hintLevel is 0.
		if ((getState() == 2 && currentMenu == mainMenu && hintLevel == 0)
				|| getState() == 1)
		{
			playSoundLoop(0, -1);
		}
	}

	public final synchronized void hideNotify()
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
		lockInput(0);

		hintLevel = 0;

		switch (getState())
		{
			case 2:
			case 5:
				// In states 2 and 5, only these tile menus are reloaded with the cursor on entry
				// 2. Any other menu is left as it is.
				if (currentMenu != quitGameConfirmMenu
						&& currentMenu != quitToMapConfirmMenu
						&& currentMenu != resetConfirmMenu
						&& currentMenu != restartConfirmMenu
						&& currentMenu != quitRoundConfirmMenu)
				{
					break;
				}
				loadMenu(currentMenu, 2);
				return;
			case 4:
				if (canAcceptInput())
				{
					pauseRequest = 2;
					return;
				}
				break;
			case 10:
				// A pause on the first frame of state 10 (stateTicks 0) does not open the boss menu.
				// Later frames push state 10 first, so popState can return to it.
				if (stateTicks > 0)
				{
					pushState();
					loadMenu(linksExitMenu, 1);
					setState(2);
				}
				break;
			default:
				break;
		}
	}

	public static void saveProgress()
	{
		// Records are synced only after loading has succeeded and while languageChosen is set.
		if (loadedOk && languageChosen)
		{
			accessSaveData(true);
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

			updateKeys();

			// Waits for any paint in progress to finish, so updateState does not change data that
			// paint is reading.
			while (isPainting)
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
			frameReady = false;

			// Under the canvas's lock, as paint, hideNotify and showNotify are
			synchronized (this)
			{
				updateState();
			}
			frameReady = true;

			repaint();

			while (isPainting)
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
			if ((appState == 0 || appState == 1) && stepIndex >= 0)
			{
				serviceRepaints();
			}

			// States 9 and 11, state 0 except when stateTicks is 1, and state 1 except when
			// stepIndex is -2 skip the frame hold below. They run as fast as the 10 ms yield
			// allows.
			boolean waitFlag = true;

			if (appState == 9 || appState == 11)
			{
				waitFlag = false;
			}
			if (appState == 0 && stateTicks != 1)
			{
				waitFlag = false;
			}
			if (appState == 1 && stepIndex != -2)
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

			// An open popup takes the frame first, except in states 2 and 5. Once popupBlocksScreen is
			// set, the screen handler is skipped for that frame, but state 4 still ticks its
			// cooldowns.
			if (isPopupOpen()
					&& (appState != 2)
					&& (appState != 5))
			{
				updatePopup();

				if (popupBlocksScreen)
				{
					removeDeadOverlays();

					if (appState == 4)
					{
						tickCooldowns();
					}

					return;
				}
			}


			// setState sets stateTicks to -1, so this increment makes a handler see 0 on its first
			// frame in a new state.
			stateTicks++;

			switch (appState)
			{
				case 0:
					runLoadPhase();
					break;
				case 1:
					runIntroPhase();
					break;
				case 2:
					updateMainMenu();
					break;
				case 4:
					update();
					break;
				case 5:
					updateMenu();
					break;
				case 6:
					updateAboutScreen();
					break;
				case 7:
					handleHowToPlayInput();
					break;
				case 9:
					loadLinksStep();
					break;
				case 10:
					updateLinksScreen();
					break;
				case 12:
					updatePages();
					break;
				case 13:
					handleQuestIntroInput();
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
					updateResultScreen();
					break;
				// States 12 and 18 share one input handler and differ only in drawing.
				case 18:
					updatePages();
					break;
				case 255:
					updateDemo();
					break;
			}

		}
		catch (Exception e)
		{

		}
	}


	public final synchronized void paint(Graphics graphics)
	{
		// Consuming frameReady means each update is painted at most once, and a repaint before the
		// first update draws nothing.
		if (!frameReady)
			return;
		frameReady = false;

		if (isPainting)
			return;
		isPainting = true;

		try
		{
			switch (appState)
			{
				case 0:
					drawLoading(graphics);
					break;
				case 1:
					drawIntro(graphics);
					break;
				case 2:
				case 5:
					paintMenu(graphics);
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
					drawHowToPlay(graphics);
					break;
				case 9:
					paintLoading(graphics);
					break;
				case 10:
					paintLinksScreen(graphics);
					break;
				case 12:
					drawPages(graphics);
					break;
				case 13:
					drawQuestIntro(graphics);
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
					drawHelpCard(graphics);
					break;
				case 255:
					paintDemo(graphics);
					break;
			}

			if (isPopupOpen()
					&& (appState != 2)
					&& (appState != 5))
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
		isPainting = false;
	}


	/**
	 * Does not touch the state stack. Use pushState or popState to keep a way back.
	 */
	private static void setState(int state)
	{
		appState = state;
		stateTicks = -1;
	}

	private static int getState()
	{
		return appState;
	}


	/**
	 * Saves the screen state, the open menu and its cursor, then resets the cursor to entry 1. A
	 * ninth push overflows the 8-entry arrays. The debug print reads menuStack[i][0], so each saved
	 * menu must be non-empty.
	 */
	private static void pushState()
	{
		stackTop++;
		stateStack[stackTop] = appState;
		menuStack[stackTop] = currentMenu;
		cursorStack[stackTop] = menuCursor;
		menuCursor = 1;

		stateTicks = 0;

		System.out.print("PushState");
		for (int i = 0; i <= stackTop; i++)
		{
			System.out.print(" (" + stateStack[i] + ", " + menuStack[i][0] + ")");
		}
		System.out.println(".");
	}

	/**
	 * Needs stackTop >= 0. It restores the state and reopens the saved menu at its saved
	 * cursor through loadMenu.
	 */
	private static void popState()
	{
		appState = stateStack[stackTop];
		stackTop--;
		loadMenu(menuStack[stackTop + 1], cursorStack[stackTop + 1]);

		stateTicks = 0;

		System.out.print("PopState");
		for (int i = 0; i <= stackTop; i++)
		{
			System.out.print(" (" + stateStack[i] + ", " + menuStack[i][0] + ")");
		}
		System.out.println(".");
	}

	/**
	 * Empties the stack without restoring anything.
	 */
	private static void resetState()
	{
		stackTop = -1;
		stateTicks = 0;

		System.out.println("ResetState.");
	}


	private static void pushMenu(int[] menu)
	{
		pushState();
		loadMenu(menu, 1);
	}


	/**
	 * mode becomes the cursor index and must lie in 1 to length-3. menuInRound is true when any
	 * stacked state is 4.
	 */
	private static void loadMenu(int[] menu, int mode)
	{
		menuInRound = false;
		for (int i = 0; i <= stackTop; i++)
		{
			if (stateStack[i] == 4)
			{
				menuInRound = true;
				break;
			}
		}

		// Changes freePlayMenu in place. It covers entries 1 to length-3-1, which is 1 to 4 for the
		// 7-entry array, using unlockedModes bits 0 to 3.
		if (menu == freePlayMenu)
		{
			// Flag each entry whose bit in unlockedModes is clear
			for (int i = 0; i < freePlayMenu.length - 3; i++)
			{
				if ((unlockedModes & 1 << i) == 0)
				{
					freePlayMenu[i + 1] |= 0x10000;
				}
				else
				{
					freePlayMenu[i + 1] &= ~0x10000;
				}
			}
		}

		menuLineOffsets[0] = 0;
		menuExtraLines = 0;
		int[] lineBreaks = new int[20];
		menuTextWidth = 0;

		currentMenu = menu;
		menuCursor = mode;

		rowCount = 0;
		selectableCount = 0;

		for (int i = 1; i <= currentMenu.length - 3; i++)
		{
			// k_menuSel entries are neither counted as rows nor measured.
			if ((currentMenu[i] & k_menuSel) != 0)
				continue;

			rowCount++;

			// k_menuInfo entries count as rows but are not selectable.
			if ((currentMenu[i] & k_menuInfo) != 0)
				continue;

			selectableCount++;

			String text = menuItemText(currentMenu[i] & 0xffff);

			// Keeps a running total of extra wrapped lines. If entry 1 wraps into 2 lines and
			// entry 2 into 3, menuLineOffsets[1] is 1 and menuLineOffsets[2] is 3. menuExtraLines ends as
			// the total.
			menuLineOffsets[i] = (byte) (menuLineOffsets[i - 1] + (Sprite.wrapText(text, 0, text.length(), '\n', lineBreaks) - 1));
			menuExtraLines = menuLineOffsets[i];

			textRenderer.setText(text);
			// menuTextWidth ends as the widest line among the selectable entries.
			if (Sprite.maxLineWidth > menuTextWidth)
			{
				menuTextWidth = Sprite.maxLineWidth;
			}
		}


		// Move the initial selection onto a selectable entry
		if (selectableCount > 0)
		{
			// The check for selectableCount > 0 matters: with no selectable entry, this loop would
			// never end. The cursor wraps from the last entry back to 1.
			while ((currentMenu[menuCursor] & k_menuTable) != 0)
			{
				menuCursor++;
				if (menuCursor > currentMenu.length - 3)
				{
					menuCursor = 1;
				}
			}
		}


		leftSoftKey = currentMenu[currentMenu.length - 2];
		rightSoftKey = currentMenu[currentMenu.length - 1];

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
		screenGraphics.fillRect(0, 121, 130, 1);

	}

	private static void drawSoftKeys(Graphics graphics, int leftItem, int rightItem)
	{
		int icon;

		if (leftItem != 70)
		{
			textRenderer.setFont(4);
			// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT and 40 is BOTTOM | RIGHT, so both
			// labels sit on the baseline at y 129.
			textRenderer.drawText(graphics, getString(leftItem), 16, 129, 36);

			if ((icon = iconIndexFor(leftItem)) >= 0)
			{
				sprites[21].draw(graphics, icon, 10, 126, 0, 0, 0);
			}

		}
		if (rightItem != 70)
		{
			textRenderer.setFont(4);
			textRenderer.drawText(graphics, getString(rightItem), 114, 129, 40);

			if ((icon = iconIndexFor(rightItem)) >= 0)
			{
				sprites[21].draw(graphics, icon, 120, 126, 0, 0, 0);
			}
		}
	}

  private static void drawMenuItems(Graphics g, boolean alignRight) {
    int entryX = alignRight ? 113 : (130 - menuTextWidth) / 2 + 4;
    textRenderer.lineSpacing = 1;
    int height = (rowCount - 1) * 10 + menuExtraLines * (textRenderer.lineSpacing + (textRenderer.glyphData[0] & 0xff));
    int top = 68 - height / 2 - 10;
    if (currentMenu[0] == 3) {
      top = 52 - height / 2 - 10;
    }
    if ((currentMenu[0] & 0xffff) != 70) {
      if (menuInRound) {
        textRenderer.setFont(0);
        textRenderer.lineSpacing = 1;
        textRenderer.drawTextCentered(g, menuItemText(currentMenu[0] & 0xffff), 65, 20, 3);
      } else {
        int titleY = 8;
        String title = menuItemText(currentMenu[0] & 0xffff);
        if (title.indexOf("\n") != -1) {
          titleY = 18;
        }
        titleFont.drawTextCentered(g, title, 65, titleY, 3);
      }
    }
    int lastEntry = currentMenu.length - 3;
    int row = 1;
    for (int i = 1; i <= lastEntry; i++) {
      int x = entryX;
      if (currentMenu == mainMenu && !linksVisited && (currentMenu[i] & 0xffff) == 74) {
        x -= 8;
      }
      int item = currentMenu[i];
      if ((item & k_menuSel) != 0) {
        continue;
      }
      if ((item & 0x10000) != 0) {
        textRenderer.setFont(6);
      } else if ((item & 0xffff) == 74) {
        textRenderer.setFont(8);
      } else if ((item & 0x40000) != 0) {
        textRenderer.setFont(10);
      } else {
        textRenderer.setFont(4);
      }
      int extraLines;
      if ((extraLines = menuLineOffsets[i] - menuLineOffsets[i - 1]) == 0) {
        textRenderer.drawText(g, menuItemText(item & 0xffff), x, top + row * 10 + menuLineOffsets[i] * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff),
            alignRight ? 10 : 6);
      } else {
        textRenderer.drawTextCentered(g, menuItemText(item & 0xffff), x, top + row * 10 + menuLineOffsets[i - 1] * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff)
            + extraLines * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff) / 2, alignRight ? 10 : 6);
      }
      if (item == 74) {
        linksEntryY = top + row * 10 + menuLineOffsets[i - 1] * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff)
            + extraLines * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff) / 2;
      }
      row++;
    }
    if (currentMenu == resetConfirmMenu) {
      String note = getString(43);
      textRenderer.setFont(12);
      textRenderer.lineSpacing = 1;
      textRenderer.wrapText(note, 116);
      textRenderer.drawWrapped(screenGraphics, note, Sprite.wrapLines, 65, 68 - height - 10, 0, -1, 33);
    }
  }

  private static void drawMenuCursor(Graphics g, boolean alignRight) {
    if (selectableCount <= 0) {
      return;
    }
    int textX;
    int arrowX = textX = alignRight ? 113 : (130 - menuTextWidth) / 2 + 4;
    if (currentMenu == mainMenu && !linksVisited) {
      arrowX -= 8;
      if (currentMenu[menuCursor] == 74) {
        textX = arrowX;
      }
    }
    textRenderer.lineSpacing = 1;
    int height = (rowCount - 1) * 10 + menuExtraLines * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff);
    int top = 68 - height / 2 - 10;
    if (currentMenu[0] == 3) {
      top = 52 - height / 2 - 10;
    }
    int item = currentMenu[menuCursor];
    // index among the visible entries
    int row = menuCursor;
    for (int i = 1; i < menuCursor; i++) {
      if ((currentMenu[i] & k_menuSel) != 0) {
        row--;
      }
    }
    int extraLines = menuLineOffsets[row] - menuLineOffsets[row - 1];
    int textY;
    if (extraLines > 0) {
      textY = top + row * 10 + menuLineOffsets[row - 1] * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff)
          + extraLines * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff) / 2;
    } else {
      textY = top + row * 10 + menuLineOffsets[row] * (textRenderer.lineSpacing + textRenderer.glyphData[0] & 0xff);
    }
    String text = menuItemText(item & 0xffff);
    textRenderer.setText(text);
    int frame;
    if (hintLevel > 0) {
      frame = 7;
    } else if ((item & 0xffff) == 74) {
      frame = 9;
    } else if ((item & 0x10000) != 0) {
      frame = 7;
    } else {
      frame = 5;
    }
    textRenderer.setFont(frame);
    int pointerX = textX - 7;
    if (alignRight) {
      pointerX -= Sprite.maxLineWidth;
    }
    if (extraLines > 0) {
      textRenderer.drawTextCentered(g, text, textX, textY, alignRight ? 10 : 6);
    } else {
      textRenderer.drawText(g, text, textX, textY, alignRight ? 10 : 6);
    }
    sprites[27].drawFrame(g, 1, frameCounter % 8, pointerX, textY, 0, 0, 0);
    if (blinkTimer > 0) {
      effectSprite.drawFrame(g, 2, (6 - blinkTimer) % 6, pointerX - 4, textY - 4, 0, 0, 0);
      blinkTimer--;
    }
    if (currentMenu == mainMenu && !linksVisited && frameCounter % 8 < 4) {
      if (languageIndex != 1) {
        arrowSprite.draw(g, 19, arrowX, linksEntryY, 0, 0, 0);
      } else {
        try {
          arrowSprite.draw(g, 25, arrowX, linksEntryY, 0, 0, 0);
        } catch (Exception e) {
          System.out.println("eraoare la frame-ul de new");
        }
      }
    }
    if (currentMenu == freePlayMenu && (item & 0x10000) != 0) {
      String note = getString(215);
      textRenderer.setFont(12);
      textRenderer.lineSpacing = 1;
      textRenderer.wrapText(note, 116);
      textRenderer.drawWrapped(g, note, Sprite.wrapLines, 65, 110, 0, -1, 33);
    }
  }

  // Returns the text of a menu item; items 22, 24 and 26 show their current setting
  private static String menuItemText(int id) {
    if (id == 22) {
      return getString(soundEnabled ? id : (id + 1));
    }
    if (id == 24) {
      return getString(vibrateEnabled ? id : (id + 1));
    }
    if (id == 26) {
      return getString(id + tipMode);
    }
    return getString(id);
  }

  private static void updateSoftKeys() {
    leftSoftKey = currentMenu[currentMenu.length - 2];
    rightSoftKey = currentMenu[currentMenu.length - 1];
    if ((currentMenu[menuCursor] & 0x10000) != 0) {
      if (leftSoftKey == 64) {
        leftSoftKey = 70;
      }
      if (rightSoftKey == 64) {
        rightSoftKey = 70;
      }
    }
    drawBottomBar();
    drawSoftKeys(screenGraphics, leftSoftKey, rightSoftKey);
  }

  private static void handleMenuKeys() {
    if (selectableCount > 0) {
      int prevCursor = menuCursor;
      if ((pressedKeys & 0x404) != 0) {
        blinkTimer = 6;
        do {
          menuCursor--;
          if (menuCursor <= 0) {
            menuCursor = currentMenu.length - 3;
          }
        } while ((currentMenu[menuCursor] & k_menuTable) != 0);
      } else if ((pressedKeys & 0x900) != 0) {
        blinkTimer = 6;
        do {
          menuCursor++;
          if (menuCursor > currentMenu.length - 3) {
            menuCursor = 1;
          }
        } while ((currentMenu[menuCursor] & k_menuTable) != 0);
      }
      if (prevCursor != menuCursor) {
        updateSoftKeys();
      }
    }
    if ((pressedKeys & 0x8000) != 0) {
      if (leftSoftKey != 70) {
        menuAction(leftSoftKey);
        return;
      }
    } else if ((pressedKeys & 0x10000) != 0) {
      if (rightSoftKey != 70) {
        menuAction(rightSoftKey);
        return;
      }
    } else if ((pressedKeys & 0x4020) != 0 && (currentMenu[menuCursor] & 0x10000) == 0 && selectableCount > 0) {
      playSelectSound(currentMenu[menuCursor] & 0xffff);
      menuAction(currentMenu[menuCursor]);
    }
  }

  private static void playSelectSound(int id) {
    if ((id == 64) || (id == 22) || (id == 56) || (id == 57)) {
      return;
    }
    playSound(2);
  }

  // Dispatches a menu action by item id
  private static void menuAction(int entry) {
    if ((entry & 0x10000) != 0) {
      return;
    }
    int id;
    switch (id = entry & 0xffff) {
      case 0:
      case 67:
        saveProgress();
        pushMenu(quitRoundConfirmMenu);
        menuCursor = 2;
        break;
      case 1:
        stopSound();
        isNewGame = true;
        if (cellCount == 0) {
          setState(13);
          dirtyPanel = -1;
          backgroundDirty = -1;
        } else {
          advanceFloor();
        }
        if (!howToPlayShown) {
          openHowToPlay();
        }
        break;
      case 2:
        stopSound();
        isNewGame = false;
        backgroundDirty = -1;
        dirtyPanel = -1;
        if (cellCount == 0) {
          prevFloor = 0;
          curFloor = 0;
          setState(13);
        } else {
          curFloor = prevFloor;
          setState(14);
        }
        if (!howToPlayShown) {
          openHowToPlay();
        }
        break;
      case 3:
        pushMenu(freePlayMenu);
        break;
      case 4:
        pushMenu(extrasMenu);
        for (int i = 0; i < extrasMenu.length; i++) {
          if ((extrasMenu[i] & 0xffff) == 18) {
            if (mostKindText == -1) {
              extrasMenu[i] |= 0x90000;
            } else {
              extrasMenu[i] &= ~0x90000;
            }
          }
        }
        break;
      case 5:
        pushMenu(optionsMenu);
        break;
      case 6:
        stopSound();
        openAboutScreen();
        break;
      case 7:
        pushMenu(quitGameConfirmMenu);
        menuCursor = 2;
        break;
      case 8:
        gameMode = 0;
        startFreePlay();
        setState(4);
        break;
      case 10:
        gameMode = 2;
        startFreePlay();
        setState(4);
        break;
      case 11:
        gameMode = 3;
        startFreePlay();
        setState(4);
        break;
      case 13:
        stopSound();
        gameMode = 1;
        startFreePlay();
        setState(4);
        break;
      case 14:
        stopSound();
        gameMode = 5;
        isQuestMode = false;
        startFreePlay();
        setState(4);
        break;
      case 15:
        stopSound();
        gameMode = 8;
        startFreePlay();
        setState(4);
        break;
      case 16:
        stopSound();
        gameMode = 9;
        startFreePlay();
        setState(4);
        break;
      case 17:
        openPages(1, 3, 17);
        break;
      case 18:
        stopSound();
        backgroundDirty = -1;
        timerTicks = 0;
        setRoundState(18);
        setState(4);
        break;
      case 19:
        openPages(2, 8, 19);
        break;
      case 20:
        openPages(4, 6, 20);
        break;
      case 21:
        pushMenu(resetConfirmMenu);
        menuCursor = 2;
        break;
      case 22:
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
          playSound(2);
        }
        stateTicks = 0;
        break;
      case 24:
        vibrateEnabled = !vibrateEnabled;
        stateTicks = 0;
        break;
      case 26:
        tipMode = (tipMode + 1) % 3;
        stateTicks = 0;
        break;
      case 29:
        if (menuInRound) {
          stopSound();
          pageIndex = 0;
          dirtyPanel = -1;
          backgroundDirty = -1;
          pageKind = 5;
          compactLayout = true;
          setState(18);
          pageCount = helpEntries.length / 2;
          break;
        }
        openPages(0, helpEntries.length / 2, 29);
        break;
      case 30:
        lockInput(0);
        popState();
        dirtyPanel = -1;
        backgroundDirty = -1;
        for (int i = 0; i < 56; i++) {
          cardHideTicks[i] = 2;
        }
        break;
      case 31:
        pushMenu(restartConfirmMenu);
        menuCursor = 2;
        break;
      case 32:
        pushMenu(quitToMapConfirmMenu);
        menuCursor = 2;
        break;
      case 34:
        exitRequested = true;
        break;
      case 35:
      case 63:
        if (currentMenu == optionsMenu) {
          accessSaveData(true);
        }
        lockInput(2);
        popState();
        dirtyPanel = -1;
        backgroundDirty = -1;
        for (int i = 0; i < 56; i++) {
          cardHideTicks[i] = 2;
        }
        break;
      case 36:
        for (int i = 1; i <= languageMenu.length - 3; i++) {
          languageMenu[i] &= ~0x10000;
        }
        languageMenu[languageIndex + 1] |= 0x10000;
        pushMenu(languageMenu);
        menuCursor = 1 + languageIndex;
        break;
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
        // switch the language only if it changed
        if (id - 37 != languageIndex) {
          setLanguage(id - 37);
          dirtyPanel = -1;
          backgroundDirty = -1;
        }
        if (currentMenu == firstRunLanguageMenu) {
          languageChosen = true;
          accessSaveData(true);
          popState();
          break;
        }
        for (int l = 1; l <= languageMenu.length - 3; l++) {
          languageMenu[l] &= ~0x10000;
        }
        languageMenu[languageIndex + 1] |= 0x10000;
        break;
      case 44: {
        resetProgress();
        accessSaveData(true);
        int nAction = cursorStack[stackTop];
        popState();
        popState();
        menuAction(4);
        menuCursor = nAction;
        dirtyPanel = -1;
        lockInput(0);
        break;
      }
      case 45:
        popState();
        dirtyPanel = -1;
        lockInput(0);
        break;
      case 47:
        accessSaveData(true);
        endCurrentGame();
        while (stackTop >= 0) {
          popState();
        }
        break;
      case 48:
      case 51:
      case 54:
        popState();
        dirtyPanel = -1;
        lockInput(0);
        break;
      case 50:
        backgroundDirty = -1;
        dirtyPanel = -1;
        popState();
        popState();
        if (gameMode == 5) {
          popState();
        } else {
          openLevelMap();
        }
        saveProgress();
        break;
      case 53:
        restartRound();
        popState();
        popState();
        break;
      case 56:
        soundEnabled = true;
        drawMenuCursor(screenGraphics, false);
        setState(1);
        break;
      case 57:
        soundEnabled = false;
        drawMenuCursor(screenGraphics, false);
        setState(1);
        break;
      case 64:
        if (selectableCount > 0) {
          playSelectSound(currentMenu[menuCursor] & 0xffff);
          menuAction(currentMenu[menuCursor]);
        }
        break;
      case 74:
        stopSound();
        startLinksScreen();
        break;
      case 75:
        popState();
        dirtyPanel = -1;
        backgroundDirty = -1;
        break;
      case 76:
        releaseLinksScreen();
        while (stackTop >= 0) {
          popState();
        }
        break;
      default:
        break;
    }
    dirtyPanel = -1;
    backgroundDirty = -1;
  }

  // Draws the menu background and the banner for the given frame (-1 draws the framed layout)
  private static void drawMenuBackground(int background, boolean withBottomStrip) {
    screenGraphics.setClip(0, 0, 130, 130);

    screenGraphics.setColor(-601386);
    screenGraphics.drawLine(0, 0, 0, 129);
    screenGraphics.drawLine(129, 0, 129, 129);

    sprites[1].draw(screenGraphics, 0, 1, 0, 0, 0, 0);

    drawBottomBar();

    if (background == -1) {
      sprites[0].setFont(3);
      sprites[0].draw(screenGraphics, 1, 1, 16, 0, 0, 0);
      sprites[0].setFont(2);
      sprites[0].draw(screenGraphics, 2, 1, 16, 0, 0, 0);

      screenGraphics.setColor(-680514);
      screenGraphics.drawRect(5, 21, 119, 94);
    } else {
      sprites[0].setFont(background);
      sprites[0].draw(screenGraphics, 0, 1, 16, 0, 0, 0);
    }

    if (withBottomStrip) {
      sprites[7].draw(screenGraphics, 0, 0, 121, 0, 0, 0);
    }
  }

  private static void updateMainMenu() {
    // The main menu keeps itself at the bottom of the state stack: the quest's screens and the
    // links screen pop back to it, and the quit answers pop the whole stack
    if (stackTop < 0 && currentMenu == mainMenu) {
      pushState();
      menuCursor = cursorStack[0];
    }
    if (stateTicks == 1 && currentMenu == mainMenu && getPlayingSound() != 0) {
      playSoundLoop(0, -1);
    }
    handleMenuKeys();
  }

  private static void updateMenu() {
    handleMenuKeys();
  }

  private static void paintMenu(Graphics gameGfx) {
    if (stateTicks == -1) {
      stateTicks = 0;
    }
    if ((backgroundDirty != 0) || (stateTicks == 0)) {
      if (menuInRound) {
        setBorderColors(-2722923, -4894091);
        drawPopupFrame(screenGraphics, 0, 65, 20, 12, 112);
      } else {
        drawMenuBackground(-1, currentMenu == mainMenu);
      }

      if (currentMenu == pauseMenu) {
        if (isQuestMode) {
          String s;
          if (isNewGame) {
            s = getString(1);
          } else {
            s = getString(2);
          }

          s = s + "\n\u0001\u0002" + getString(171 + 2 * curFloor);

          textRenderer.lineSpacing = 1;
          textRenderer.setFont(0);
          textRenderer.drawTextCentered(screenGraphics, s, 65, 20, 3);
        } else {
          int titleId = 0;
          switch (gameMode) {
            case 1:
              titleId = 13;
              break;
            case 5:
              titleId = 14;
              break;
            case 8:
              titleId = 15;
              break;
            case 9:
              titleId = 16;
              break;
            default:
              break;
          }

          textRenderer.setFont(0);
          textRenderer.drawText(screenGraphics, getString(titleId), 65, 20, 3);
        }
      }
      drawMenuItems(screenGraphics, currentMenu == mainMenu);
      updateSoftKeys();
      backgroundDirty = 0;
    }
    gameGfx.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    drawMenuCursor(gameGfx, currentMenu == mainMenu);
  }

  private static void detectLanguage() {
    languageIndex = 0;
    String locale = System.getProperty("microedition.locale");
    if (locale != null && locale.length() >= 2) {
      locale = locale.substring(0, 2);
      for (int i = 0; i < languageCodes.length; i++) {
        if (locale.compareTo(languageCodes[i]) == 0) {
          languageIndex = i;
        }
      }
    }

    System.out.println("Detected language: "
        + languageCodes[languageIndex]);
  }

  // Loads the strings and the font of the given language
  private static void setLanguage(int language) {
    languageIndex = language;
    unloadText(0);

    openPack("/s", false);

    loadText(0, readPackEntry(3 * language, false), readPackEntry(3 * language + 1, false));

    sprites[38] = new Sprite();
    sprites[38].load(readPackEntry(3 * language + 2, false), 0);
    closePack();
  }

    /**
     * Draws the achievements page selected by pageIndex: the trophies,
     * one of the four awards, or the medals.
     */
    private static void drawAchievements(Graphics graphics) {
        // Update the award flags from the current records
        if (statLevels >= scoreThresholds.length - 2) {
            // Award flags are refreshed as a side effect of drawing, so they are only current
            // after this page has been painted; with 16 thresholds this bit needs rank 14 or
            // higher.
            achievementFlags |= 1;
        }
        if (statBestScore >= 20000) {
            // Bit 2 is never set here; it only comes from the pending achievements handed out by
            // nextReward.
            achievementFlags |= 4;
        }
        // A memoryBestTime of -1 means no time has been recorded, so it must not count as fast.
        if (memoryBestTime != -1 && memoryBestTime < 120) {
            achievementFlags |= 8;
        }
        for (int i = 0; i < 6; i++) {
            if (kindTotals[i] >= 5000) {
                // Medal bit i belongs to kindTotals[i], so bits 0 to 5 line up with medalX/medalY
                // index i.
                medalFlags |= 1 << i;
            }
        }
        textRenderer.setFont(12);
        textRenderer.lineSpacing = 1;
        switch (pageIndex) {
            // === 0: Trophies ===
            case 0:
                {
                    for (int i = 0; i < 4; i++) {
                        // Frame 1 of the card shows a won trophy and frame 0 an empty slot.
                        sprites[12].setFont((trophyFlags & 1 << i) != 0 ? 1 : 0);
                        sprites[12].draw(graphics, 0, trophyX[i], 17, 0, 0, 0);
                        graphics.setColor(16777215);
                        graphics.drawRect(trophyX[i] - 1, 16, 31, 72);
                        textRenderer.drawText(graphics, getString(163 + i), trophyX[i] + 15, 94, 3);
                    }
                    // Overlays are painted in a second pass so that no card's frame or caption
                    // covers them.
                    for (int i = 0; i < 4; i++) {
                        if ((trophyFlags & 1 << i) != 0) {
                            sprites[13].draw(graphics, i, trophyX[i], 17, 0, 0, 0);
                        }
                    }
                    String text;
                    // 15 means all four trophy bits are set.
                    if (trophyFlags == 15) {
                        text = getString(162);
                    } else {
                        text = getString(161);
                    }
                    short[] lines = textRenderer.wrapText(text, 114);
                    textRenderer.drawWrapped(graphics, text, lines, 65, 108, 0, -1, 3);
                    return;
                }
            // === 1-4: Single awards ===
            case 1:
                {
                    String text;
                    // Pages 1 to 4 read achievement bits 1, 2, 4 and 8; sprites[19] is the locked
                    // placeholder on every page.
                    if ((achievementFlags & 1) != 0) {
                        sprites[15].draw(graphics, 0, 65, 57, 0, 0, 0);
                        text = getString(160);
                    } else {
                        sprites[19].draw(graphics, 0, 65, 57, 0, 0, 0);
                        text = getString(159);
                    }
                    short[] lines = textRenderer.wrapText(text, 114);
                    textRenderer.drawWrapped(graphics, text, lines, 65, 106, 0, -1, 3);
                    return;
                }
            case 2:
                {
                    String text;
                    if ((achievementFlags & 2) != 0) {
                        sprites[16].draw(graphics, 0, 65, 55, 0, 0, 0);
                        text = getString(151);
                    } else {
                        sprites[19].draw(graphics, 0, 65, 55, 0, 0, 0);
                        text = getString(150);
                    }
                    short[] lines = textRenderer.wrapText(text, 114);
                    textRenderer.drawWrapped(graphics, text, lines, 65, 106, 0, -1, 3);
                    return;
                }
            case 3:
                {
                    String text;
                    if ((achievementFlags & 4) != 0) {
                        sprites[17].draw(graphics, 0, 65, 55, 0, 0, 0);
                        text = getString(153);
                    } else {
                        sprites[19].draw(graphics, 0, 65, 55, 0, 0, 0);
                        text = getString(152);
                    }
                    short[] lines = textRenderer.wrapText(text, 114);
                    textRenderer.drawWrapped(graphics, text, lines, 65, 106, 0, -1, 3);
                    return;
                }
            case 4:
                {
                    String text;
                    if ((achievementFlags & 8) != 0) {
                        sprites[18].draw(graphics, 0, 65, 52, 0, 0, 0);
                        text = getString(155);
                    } else {
                        sprites[19].draw(graphics, 0, 65, 52, 0, 0, 0);
                        text = getString(154);
                    }
                    short[] lines = textRenderer.wrapText(text, 114);
                    textRenderer.drawWrapped(graphics, text, lines, 65, 106, 0, -1, 3);
                    return;
                }
            // === Medals ===
            default:
                {
                    for (int i = 0; i < 6; i++) {
                        if ((medalFlags & 1 << i) != 0) {
                            sprites[14].draw(graphics, 0, medalX[i], medalY[i], 0, 0, 0);
                            sprites[32 + i].draw(graphics, 0, medalX[i], medalY[i], 0, 0, 0);
                        } else {
                            sprites[19].draw(graphics, 0, medalX[i], medalY[i], 0, 0, 0);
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
                        text = getString(157);
                    } else {
                        text = getString(156);
                    }
                    short[] lines = textRenderer.wrapText(text, 114);
                    textRenderer.drawWrapped(graphics, text, lines, 65, 108, 0, -1, 3);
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
        if (pendingTrophies != 0) {
            for (int i = 0; i < 4; i++) {
                if ((pendingTrophies & 1 << i) != 0) {
                    currentReward = 7 + i;
                    pendingTrophies &= ~(1 << i);
                    // A trophy only counts as owned once its reward has been taken.
                    trophyFlags |= 1 << i;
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
            needsRedraw = true;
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
        timerTicks++;

        if (timerTicks == 1) {
            playSound(7);
            accessSaveData(true);
        }

        // Only respond to key presses after 10 frames
        if (timerTicks >= 10 && pressedKeys != 0) {
            stopSound();
            nextReward();
            if (currentReward == 0) {
                // Nothing queued: close the screen
                leaveRound();
                return;
            }
            // Setting both to -1 forces the next reward to be composed and blitted again.
            timerTicks = 0;
            dirtyPanel = -1;
            backgroundDirty = -1;
        }
    }

    /**
     * Draws the reward screen for currentReward.
     */
    private static void drawRewardScreen(Graphics graphics) {
        if (backgroundDirty != 0) {
            int showPrompt = 1;
            backgroundDirty = 0;
            drawMenuBackground(2, false);
            // Title row
            titleFont.drawText(screenGraphics, getString(20), 65, 8, 3);
            String label;
            if (currentReward >= 15) {
                // === Gallery image ===
                showPrompt = !needsRedraw ? 1 : 0;
                // drawGalleryImage picks its image by pageIndex, so the reward id is turned back
                // into an image index.
                pageIndex = currentReward - 15;
                drawGalleryImage(60);
                label = getString(212);
                screenGraphics.setColor(-601386);
                screenGraphics.fillRect(0, 101, 130, 16);
            } else if (currentReward >= 14) {
                // === Awards ===
                sprites[18].draw(screenGraphics, 0, 65, 52, 0, 0, 0);
                label = getString(155);
            } else if (currentReward >= 13) {
                sprites[17].draw(screenGraphics, 0, 65, 55, 0, 0, 0);
                label = getString(153);
            } else if (currentReward >= 12) {
                sprites[16].draw(screenGraphics, 0, 65, 55, 0, 0, 0);
                label = getString(151);
            } else if (currentReward >= 11) {
                sprites[15].draw(screenGraphics, 0, 65, 57, 0, 0, 0);
                label = getString(160);
            } else if (currentReward >= 7) {
                // === Trophies ===
                int item = currentReward - 7;
                label = getString(167 + item);
                sprites[13].draw(screenGraphics, 4 + item, 65, 60, 0, 0, 0);
            } else {
                // === Medals ===
                sprites[14].draw(screenGraphics, 0, 65, 60, 0, 0, 0);
                // Reward 1 maps to sprites[32], the same art as medal bit 0 on the achievements
                // page.
                sprites[32 + currentReward - 1].draw(screenGraphics, 0, 65, 60, 0, 0, 0);
                label = getString(158);
            }

            // "Press a key" row near bottom
            if (showPrompt != 0) {
                textRenderer.setFont(5);
                textRenderer.drawText(screenGraphics, getString(102), 65, 125, 3);
            }

            short[] lines = textRenderer.wrapText(label, 114);
            textRenderer.setFont(12);
            textRenderer.lineSpacing = 1;
            textRenderer.drawWrapped(screenGraphics, label, lines, 65, 108, 0, -1, 3);
        }

        // Blit the composed screen when it needs to be repainted.
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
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
        // Resets kindOrder to 0..5 in plain order.
        for (int i = 0; i < 6; i++) {
            kindOrder[i] = i;
        }

        clearOverlays();
        // Saves the current state before switching, so the close key can return to it with
        // popState.
        pushState();
        compactLayout = false;
        dirtyPanel = -1;
        backgroundDirty = -1;

        setState(12);
        pageIndex = 0;
        pageCount = count;
        pageKind = mode;
        pageTitleId = titleId;

        // Lets the first gallery page go through the two-step load in drawGalleryImage.
        needsRedraw = true;
    }

    /**
     * Handle input for the paged screens.
     */
    private static void updatePages() {
        // Previous page
        if ((pressedKeys & 0x1010) != 0) {
            dirtyPanel = -1;
            backgroundDirty = -1;
            pageIndex--;
            if (pageIndex < 0) {
                // Pages wrap in both directions. pageCount must be at least 1, or the index
                // becomes -1.
                pageIndex = pageCount - 1;
            }
            needsRedraw = true;
        }

        // Next page
        if ((pressedKeys & 0x2040) != 0) {
            dirtyPanel = -1;
            backgroundDirty = -1;
            pageIndex++;
            if (pageIndex >= pageCount) {
                pageIndex = 0;
            }
            needsRedraw = true;
        }

        // Close the series and go back to the previous state.
        if ((pressedKeys & 0x8000) != 0) {
            dirtyPanel = -1;
            backgroundDirty = -1;
            popState();
        }

        // Help pages are animated, so they are repainted every frame.
        if (pageKind == 0) {
            dirtyPanel = -1;
        }
    }

    /**
     * Render one page of the current series.
     */
    private static void drawPages(Graphics graphics) {
        if (backgroundDirty != 0) {
            backgroundDirty = 0;

            int background = -1;
            if (pageKind == 2) {
                background = 2;
            }
            // Gallery and achievement pages share background 2; all others use -1.
            if (pageKind == 4) {
                background = 2;
            }

            drawMenuBackground(background, false);
            if (pageKind == 0) {
                // Help pages read their title from the even slots of helpEntries, so pageIndex
                // must stay below 14.
                pageTitleId = helpEntries[pageIndex * 2];
            }

            titleFont.drawText(screenGraphics, getString(pageTitleId), 65, 8, 3);

            drawSoftKeys(screenGraphics, 63, 70);

            textRenderer.lineSpacing = 1;
            textRenderer.setFont(12);

            // Reset on each rebuild because drawGalleryImage moves the arrows to fit around the
            // image.
            arrowInset = 1;

            switch (pageKind) {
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
                    drawAchievements(screenGraphics);
                    break;
                default:
                    break;
            }

            // "< 1 / 3 >" indicator
            textRenderer.setFont(5);
            textRenderer.drawText(screenGraphics, new StringBuffer().append("< ").append(pageIndex + 1).append(" / ").append(pageCount).append(" >").toString(),
                    65, pageKind != 4 && pageKind != 2 ? 125 : 125, 3);

            // Left/right arrows
            int arrowY = 68;
            if (pageKind == 4) {
                arrowY = 108;
            }
            if (pageKind == 2) {
                arrowY = 68;
            }
            arrowSprite.draw(screenGraphics, 1, arrowInset, arrowY, 0, 0, 0);
            // Mirrors the left arrow across the 130-pixel width.
            arrowSprite.draw(screenGraphics, 2, 130 - arrowInset - 1, arrowY, 0, 0, 0);
        }

        // Blit the composed page
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (pageKind == 0) {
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
        if ((galleryFlags & 1 << pageIndex) == 0) {
            String text = getString(216);
            textRenderer.setFont(10);
            textRenderer.lineSpacing = 1;
            textRenderer.wrapText(text, 106);
            // Reads the lines from Sprite.wrapLines, which the wrapText call just before fills.
            textRenderer.drawWrapped(screenGraphics, text, Sprite.wrapLines, 65, centerY, 0, -1, 3);
            return;
        }

        // Page just changed: draw the screen without the image, load it next frame.
        if (needsRedraw) {
            needsRedraw = false;
            backgroundDirty = -1;
            dirtyPanel = -1;
            drawWaitBand();
            drawBottomBar();
            arrowInset = -10;
            return;
        }

        dirtyPanel = -1;
        // Frees memory before the image file is read, and again once it has been drawn.
        System.gc();
        // Each image is its own resource, "/i" plus the page number, e.g. "/i3".
        openPack(new StringBuffer().append("/i").append(pageIndex).toString(), false);
        Sprite image;
        (image = new Sprite()).load(readPackEntry(0, false), 0);
        closePack();
        // Measure bounds to center the image
        int[] bounds = new int[4];
        image.getBounds(bounds, 0, 0, 0, 0, 0, 0);
        // Convert bounds to pixels
        int width = bounds[2] - bounds[0] >> 8;
        int height = bounds[3] - bounds[1] >> 8;
        // Puts each arrow 16 px to the left of the image's edge. For 100 px: (130 - 100) / 2 - 16
        // = -1, clamped to 0.
        arrowInset = (130 - width) / 2 - 16;

        if (arrowInset < 0) {
            arrowInset = 0;
        }
        int left = (130 - width) / 2;
        int top = centerY - height / 2;
        image.draw(screenGraphics, 0, left, top, 0, 0, 0);
        screenGraphics.setColor(10371440);
        // Three one-pixel rectangles, each one step further out, make the frame around the image;
        // the inner rectangle starts one pixel outside the image.
        screenGraphics.drawRect(left - 1, top - 1, width + 1, height + 1);
        screenGraphics.drawRect(left - 2, top - 2, width + 3, height + 3);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(left - 3, top - 3, width + 5, height + 5);

        System.gc();
        lockInput(2);
    }

    // ============================================================
    // HELP CARD
    // ============================================================

    /**
     * Draw the current help page as a popup card.
     */
    private static void drawHelpCard(Graphics graphics) {
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            setBorderColors(-2722923, -4894091);
            drawPopupFrame(screenGraphics, 0, 65, 12, 12, 112);
            pageTitleId = helpEntries[pageIndex * 2];
            textRenderer.lineSpacing = 1;
            textRenderer.setFont(12);

            drawHelpContent();
            textRenderer.setFont(0);
            textRenderer.drawText(screenGraphics, getString(pageTitleId), 65, 17, 3);
            // "< 1 / 3 >"
            textRenderer.setFont(5);
            textRenderer.drawText(screenGraphics, new StringBuffer().append("< ").append(pageIndex + 1).append(" / ").append(pageCount).append(" >").toString(),
                    65, 112, 3);
            drawBottomBar();
            drawSoftKeys(screenGraphics, 63, 70);
        }

        // Unlike drawPages, the card is blitted on every frame so that its animated parts can
        // move.
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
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
                paintPanel(screenGraphics, true);
                return;
            case 234:
                {
                    String text = getString(helpEntries[2 * pageIndex + 1]);
                    short[] lines = textRenderer.wrapText(text, compactLayout ? 128 : 106);
                    textRenderer.drawWrapped(screenGraphics, text, lines, 65, 68, 0, -1, 3);
                    return;
                }
            case 235:
                drawTileHelp(screenGraphics, true);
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
                description = getString(221);
                // -1 and -2 are not tile types but mark the two animated sprites drawn below.
                tileType = -1;
                break;
            case 222:
                description = getString(223);
                tileType = -2;
                break;
            case 224:
                description = new StringBuffer().append(getString(225)).append("\n").append(getString(226)).toString();
                tileType = 4096;
                break;
            case 227:
                description = new StringBuffer().append(getString(228)).append("\n").append(getString(229)).toString();
                tileType = 128;
                break;
            case 230:
                description = new StringBuffer().append(getString(231)).append("\n").append(getString(232)).toString();
                tileType = 21;
                break;
            default:
                break;
        }
        // With textOnly the text goes into the buffered page; otherwise only the icon is drawn,
        // once per frame, on the screen.
        if (textOnly) {
            // Title row
            textRenderer.setFont(10);
            textRenderer.drawText(graphics, getString(id), 65, compactLayout ? 27 : 38, 17);
            textRenderer.setFont(12);
            short[] lines = textRenderer.wrapText(description, compactLayout ? 128 : 106);
            textRenderer.lineSpacing = 1;
            textRenderer.drawWrapped(graphics, description, lines, 65, compactLayout ? 83 : 93, 0, -1, 3);
            return;
        }
        // Y position for the icon row
        int y = compactLayout ? 45 : 56;
        if (tileType == -1) {
            // The icon cycles through 8 frames, one per game frame.
            sprites[29].drawFrame(graphics, 0, frameCounter % 8, 65, y, 0, 0, 0);
            return;
        }
        if (tileType == -2) {
            sprites[31].drawFrame(graphics, 2, frameCounter % 8, 65, y, 0, 0, 0);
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
        textRenderer.setFont(10);
        textRenderer.drawText(screenGraphics, getString(iconId), 65, compactLayout ? 27 : 38, 17);
        // Icon row
        textRenderer.setFont(12);
        int y = compactLayout ? 45 : 56;

        if (iconId == 14) {
            sprites[28].draw(screenGraphics, 0, 50, y - 7, 0, 0, 0);
            sprites[28].draw(screenGraphics, 0, 65, y - 7, 0, 0, 0);
            sprites[32].draw(screenGraphics, 0, 58, y, 0, 0, 0);
            sprites[32].draw(screenGraphics, 0, 72, y, 0, 0, 0);
        } else {
            sprites[10].setFont(0);
            // Ids 8 to 12 pick frames 0 to 4 of sprites[10]; 14 is built from four separate
            // sprites above. An unknown id falls back to text id 0.
            sprites[10].draw(screenGraphics, iconId - 8, 55, y - 9, 0, 0, 0);
        }
        String text = getString(unlockText);
        short[] lines = textRenderer.wrapText(text, compactLayout ? 128 : 106);
        textRenderer.drawWrapped(screenGraphics, text, lines, 65, compactLayout ? 83 : 93, 0, -1, 3);
    }

    /**
     * Draw the icon of one level, with its rating once the level is done.
     *
     * @param highlighted If true, the icon pulses.
     */
    private static void drawLevelIcon(Graphics graphics, int level, int x, int y, boolean highlighted) {
        int completed;
        // Completed levels use frames 4 and up, others frames 0 and up; level must be below 60.
        int frame = (completed = cellVisited[level] == 1 ? 1 : 0) != 0 ? 4 : 0;
        if (highlighted) {
            int pulse;
            // frameCounter / 2 % 4 steps 0,1,2,3, and 3 is folded back to 1, so the pulse runs
            // 0,1,2,1 with each step held 2 frames. This gives frames 1-3, or 5-7 once completed.
            if ((pulse = frameCounter / 2 % 4) >= 3) {
                pulse = 4 - pulse;
            }
            frame += 1 + pulse;
        }

        sprites[10].setFont(frame);
        // Five icon designs repeat across the levels.
        sprites[10].draw(graphics, level % 5, x, y + 14, 0, 0, 0);

        if (completed != 0) {
            if (cellRating[level] == 0) {
                // A rating of 0 shows a different mark instead of the rating sprite.
                sprites[21].draw(graphics, 24, x + 20 - 7, y + 14 + 18, 0, 0, 0);
                return;
            }
            // Ratings 1, 2 and 3 map to frames 2, 1 and 0.
            sprites[11].setFont(3 - cellRating[level]);
            sprites[11].draw(graphics, 0, x + 20, y + 14 + 18, 0, 0, 0);
        }
    }

    /**
     * Draw the footer bar with the given menu item's text between arrows.
     */
    private static void drawMenuFooter(int item) {
        screenGraphics.setColor(-680514);
        screenGraphics.drawLine(6, 107, 124, 107);
        screenGraphics.setColor(-601386);
        screenGraphics.fillRect(6, 108, 118, 7);
        textRenderer.setFont(12);
        // Footer text ids start at 8, one per menu item.
        textRenderer.drawText(screenGraphics, getString(8 + item), 65, 112, 3);
        arrowSprite.draw(screenGraphics, 1, 6, 112, 0, 0, 0);
        arrowSprite.draw(screenGraphics, 2, 123, 112, 0, 0, 0);
    }

    private static void drawLevelMap(Graphics g){
    	if (backgroundDirty!=0){
			backgroundDirty=0;
			clearOverlays();

			showBoardCursor=false;

			drawMenuBackground(-1, false);
			int block = blockStart/15;
			titleFont.drawText(screenGraphics, getString(171+block*4),
					   65, 8, 3);

			int slot = blockStart;
			for (int i = 0; i < 3; i++){
				int globalfr = (curFloor/2)*3+i;
				String stt = "\"" + getString(187 + globalfr) + "\"";
				int ytt = 16+i*84/3;
				if (floorUnlocked[globalfr]==1){
					floorUnlocked[globalfr] = 2;
					for (int tX=0; tX<5; tX++){
						int xcool = 10+tX*114/5 + 10;
						AnimatedSprite overlay=new AnimatedSprite(0, 5, effectSprite, 3, xcool, ytt+14+9);
						addOverlay(overlay);
						activateOverlay(overlay);
					}
				}
    			textRenderer.setFont(10);
    			textRenderer.drawText(screenGraphics, stt,  65, ytt+7, 17);
    			if (slot < cellCount){
    				for (int i2 = 0; i2 < 5; i2++){
    					int xtt = 10+i2*114/5;
    					drawLevelIcon(screenGraphics, slot+i2, xtt, ytt, false);
    				}
    			}
    			else{
    				screenGraphics.setColor(0xFFAAAAAA);
    				screenGraphics.fillRect(11, ytt+14+1, 108, 16);
    				screenGraphics.drawRect(9, ytt+14-1, 111, 19);

    				sprites[10].setFont(0);
    				sprites[10].draw(screenGraphics, 5, 65, ytt+14+9, 0, 0, 0);

    			}
    			slot +=5;
    		}
			drawMenuFooter((currentCell-blockStart)%5);
			drawSoftKeys(screenGraphics, 63, 64);
    	}
		if (dirtyPanel!=0){
			dirtyPanel=0;
			g.drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);

			int row = (currentCell-blockStart)/5;
			int iconX = 10+((currentCell-blockStart)%5)*114/5;
			int iconY = 16+row*84/3;

			drawLevelIcon(g, currentCell, iconX, iconY, true);

			drawOverlays(g);
		}
    }


    private static void advanceFloor(){

    	// Map position of the last unlocked 15-cell block
		curFloor = 2 * ((cellCount-1)/15);

		if (cellCount==0){
			curFloor = 0;
			cellCount = 5;
			floorUnlocked[0] = 1;

    		openLevelMap();

    		currentCell = 0;

    		startCellMode();

    		lastCell = currentCell;
    	}
		else {
			int firstUnvisited=0;
			while (firstUnvisited<cellCount && cellVisited[firstUnvisited]!=0) {
				firstUnvisited++;
			}
			if (firstUnvisited==cellCount) {
				if (cellCount==60 && bonusFloorStates[3]==1){
					prevFloor = 6;
					curFloor = prevFloor;
					do{
						currentCell = 60-randomInt(4)-2;
					}
					while (currentCell == lastCell);
					lastCell = currentCell;
					lastFloor = -1;
					startCellMode();
				}
				else if (lastFloor==curFloor/2){
					currentCell = (lastFloor+1)*15-randomInt(5)-1;
					lastCell = currentCell;
					lastFloor = -1;
					startCellMode();
				}
				else{
					gameMode = 5;
					curFloor++;
					score = 0;
					countTiles();
					setState(4);
				    levelNumber = curFloor/2;
				    isQuestMode=true;
				    lastCell = -1;
				    lastFloor = levelNumber;
					startRound();
				}

			}
			else {
				openLevelMap();

				if (currentCell==lastCell) {
					int rowStart = (currentCell/5)*5;
					int count = 0;
					for (int i=0; i<5; i++){
						if (cellVisited[rowStart+i]==1){
							count++;
						}
					}
					int picked = 0;
					while (picked==0){
						if (count==4){
							currentCell = rowStart+ randomInt(5);
							picked = (currentCell!=lastCell)?1:0;
						}
						else{
							currentCell = rowStart+ randomInt(5);
							picked = (currentCell!=lastCell && cellVisited[currentCell]!=1)?1:0;
						}
					}
				}
				lastCell = currentCell;
				lastFloor = -1;
				startCellMode();
			}
		}
    	prevFloor=curFloor;
    }


	private static void openLevelMap(){
		blockStart = (curFloor/2)*15;
		blockEnd = blockStart+15;
		currentCell = blockEnd-1;

		for (int i=blockStart; i<blockEnd; i++){
			if (cellVisited[i]==0){
				currentCell = i;
				break;
			}
		}

		dirtyPanel = -1;
		backgroundDirty = -1;
		setState(16);
	}


	private static void startCellMode(){
	    gameMode = currentCell%5;
	    score = 0;
	    countTiles();
	    setState(4);
	    levelNumber = currentCell/5;
	    isQuestMode=true;
	    startRound();
	}


	private static void rateCell(){

		int extra = levelNumber/3+1;

		final int[] scores = {0,500*extra,1500*extra,2500*extra};

		currentRating = 0;
		pointsGained = 0;

		switch (gameMode){
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		if (timeLimit < 15) currentRating=0;
		else if (timeLimit < 35) currentRating=1;
		else if (timeLimit < 50) currentRating=2;
		else currentRating=3;
		break;

		case 4:
			if (actionCount <= levelParMoves[levelNumber]+2) currentRating=3;
			else if (actionCount <= levelParMoves[levelNumber]+4) currentRating=2;
			else if (actionCount <= levelParMoves[levelNumber]+6) currentRating=1;
		break;
		}

		if (currentRating > cellRating[currentCell]){
			pointsGained = scores[currentRating] - scores[cellRating[currentCell]];
			recordTotal += pointsGained;

			if (currentRating==3){
				// Every other cell already has the top rating
				boolean isAll = true;
				for (int i=0; i<cellRating.length; i++){
					if (cellRating[i]!=3 && i != currentCell){
						isAll=false;
						break;
					}
				}

				if (isAll){
					pendingAchievements |= 0x02;
				}

			}
		}
	}


	private static boolean resolveCell(){
		boolean extend= false;

		nextFloor = -1;
		unlockedRow = -1;
		unlockedModeTextId = -1;
		pendingImage = -1;

	    if (gameMode==5){
	      extend = true;
	      if (bonusFloorStates[levelNumber]==0){
	    	  bonusFloorStates[levelNumber] = 1;
	    	  if (levelNumber<3){
	    		  cellCount +=5;
	    		  int fl = cellCount/5-1;
	    		  if (floorUnlocked[fl]==0) floorUnlocked[fl] = 1;

	    		  nextFloor = 2*(levelNumber+1);
	    		  pendingImage = 1+2*levelNumber;
	    	  }
	    	  else {
	    		  pendingImage = 1+2*levelNumber;
	    		  questCompleted = true;
	    	  }
	      }
	    }
	    else{
	      if (currentRating > cellRating[currentCell]){
	    	  cellRating[currentCell] = currentRating;
	      }
			if (goalReached && cellVisited[currentCell]==0){
				cellVisited[currentCell] = 1;

				int count = 0;
				// Count the cleared cells of the current block
				for (int k = blockStart; k < blockEnd; k++){
					if (k <= cellCount){
						if (cellVisited[k]==1) {
							count ++;
						}
					}
				}

	    		if (count == 15) {
	    			int floor = currentCell/15;
	    			int bit = (1 << floor);

	    			if ((trophyFlags & bit) == 0){
	    				pendingTrophies |= bit;
	    			}
	    			extend = true;

	    			if (bonusFloorStates[floor] == 2){
						bonusFloorStates[floor] = 0;

						nextFloor = 2*floor+1;
	    			}
	    		}
	    		else if (count%5==0){
	    			cellCount +=5;
	    			unlockedRow = cellCount/5-1;
	    			if (floorUnlocked[unlockedRow]==0) floorUnlocked[unlockedRow] = 1;

	    			switch (unlockedRow){
	    			case 1:
	    				unlockedModeTextId = 13;
		      	    	unlockedModes |= 0x01;
	    			break;
	    			case 4:
	    				unlockedModeTextId = 16;
		      	    	unlockedModes |= 0x02;
	    			break;
	    			case 7:
	    				unlockedModeTextId = 15;
		      	    	unlockedModes |= 0x04;
	    			break;
	    			case 10:
	    				unlockedModeTextId = 14;
		      	    	unlockedModes |= 0x08;
	    			break;
	    			case 2:pendingImage = 0;break;
	    			case 5:pendingImage = 2;break;
	    			case 8:pendingImage = 4;break;
	    			case 11:pendingImage = 6;break;
	    			}
	      	    }
	    	}
	    }
  	    if (cellCount > 60) cellCount = 60;

  	    if (pendingImage!=-1) {
  	    	galleryFlags |= 1<<pendingImage;
  	    }
		return extend;
	}


	private static void finishCell(){
		if (unlockedRow == -1 && unlockedModeTextId == -1 && pendingImage == -1 && nextFloor == -1 &&
			!questCompleted){
 			resumeAfterMove(returnToMap);
 			return;
 		}

 	    dirtyPanel = -1;
 	    backgroundDirty = -1;
 	    setState(17);
	}


	private static void handleCursorInput(){
		dirtyPanel = -1;
		int prevVal = currentCell;

		if ((pressedKeys&0x900)!=0){
			currentCell += 5;
			if (currentCell >= blockEnd || currentCell >= cellCount) currentCell -= 5;
		}

		if ((pressedKeys&0x404)!=0){
			currentCell -= 5;
			if (currentCell < blockStart) currentCell += 5;
		}

		if ((pressedKeys&0x1010)!=0){
			currentCell -=1;
			if (currentCell < blockStart){
				currentCell = blockEnd-1;
				if (currentCell>=cellCount) currentCell = cellCount-1;
			}
		}

		if ((pressedKeys&0x2040)!=0){
			currentCell +=1;
			if (currentCell >= blockEnd || currentCell >= cellCount) currentCell = blockStart;
		}

		if (prevVal!=currentCell){
			drawMenuFooter((currentCell-blockStart)%5);
			drawSoftKeys(screenGraphics, 63, 64);
		}

    	if ((pressedKeys&0x14020)!=0){
    		clearOverlays();
    		startCellMode();
    		return;
    	}
		if ((pressedKeys&0x8000)!=0) {
			clearOverlays();
			backgroundDirty = -1;
			dirtyPanel = -1;
			popState();
		}

		removeDeadOverlays();
	}

    private static void drawQuestIntro(Graphics g){
    	if (backgroundDirty!=0){
			backgroundDirty=0;

			drawMenuBackground(-1, false);

			String titt = "";
			if (isNewGame) titt = getString(1);
			else titt = getString(2);

			titleFont.drawText(screenGraphics, titt,
					   65, 8, 3);

			sprites[6].draw(screenGraphics, 0, 0, 121, 0, 0, 0);

			String stt = getString(199);
			textRenderer.lineSpacing = 1;
			textRenderer.setFont(0x0c);
			short[] shs= textRenderer.wrapText(stt,74);
			textRenderer.drawWrapped(screenGraphics, stt, shs,
										 46, 67,
						0, -1, 6);

			drawSoftKeys(screenGraphics, 70, 65);
    	}
		if (dirtyPanel!=0){
			dirtyPanel=0;
			g.drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);
		}
    }


    private static void handleQuestIntroInput(){
		if ((pressedKeys&0x14020)!=0){
			if (isNewGame){
    		    advanceFloor();
    		    return;
			}
			cellCount = 5;
			floorUnlocked[0] = 1;
			backgroundDirty = -1;
			dirtyPanel = -1;
			setState(14);
		}
    }

    private static void drawMapBackground(){
    	drawMenuBackground(0, false);

		titleFont.drawText(screenGraphics, getString(2),
				   65, 8, 3);

		sprites[9].draw(screenGraphics, 0, 1, 16, 0, 0, 0);
		textRenderer.setFont(5);
		textRenderer.drawText(screenGraphics, getString(137) + " " + recordTotal,
				65, 22, 17);

		for (int i=0; i<8; i++){
			if (isFloorOpen(i)){
				sprites[38].setFont(0);
				if (i>0){
					sprites[38].draw(screenGraphics, 9+i-1, 1, 16, 0, 0, 0);
				}
			}
			else sprites[38].setFont(1);
			sprites[38].draw(screenGraphics, 1+i, 1, 16, 0, 0, 0);
		}
    }


    private static void drawFloorLabel(){
		screenGraphics.setColor(-601386);
		screenGraphics.fillRect(0, 104, 130, 17);

		if (isFloorOpen(1)){
			arrowSprite.draw(screenGraphics, 1, 0, 112, 0, 0, 0);
			arrowSprite.draw(screenGraphics, 2, 129, 112, 0, 0, 0);
		}

		textRenderer.setFont(4);
		String fls = getString(171+2*curFloor)+" - "+getString(171+2*curFloor+1);
		short[] shs= textRenderer.wrapText(fls,116);
		textRenderer.lineSpacing = 1;

		textRenderer.drawWrapped(screenGraphics, fls, shs,
						 65, 112, 0, -1, 3);
	}


    private static void drawMapScreen(Graphics g){
    	if (backgroundDirty!=0){
			backgroundDirty=0;

			drawMapBackground();
			drawFloorLabel();
			drawSoftKeys(screenGraphics, 63, 64);
    	}
		g.drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);
		sprites[38].setFont(2);
		sprites[38].draw(g, 1+curFloor, 1, 16, 0, 0, 0);

		int floorNX = 1+floorMarkerX[prevFloor];
		int floorNY = 16+floorMarkerY[prevFloor];
		int floorNX2 = 1+floorMarkerX[curFloor];
		int floorNY2 = 16+floorMarkerY[curFloor];

		if (curFloor != prevFloor){
			Sprite.drawDashedLine(g, floorNX2, floorNY2, floorNX, floorNY, -39254, 2, frameCounter%6);
		}

		sprites[38].draw(g, 16, floorNX, floorNY, 0, 0, 0);

    }


    private static void handleMapInput(){
		int pr = 0;

		if ((pressedKeys&0x1010)!=0) pr = 0x1010;
		if ((pressedKeys&0x2040)!=0) pr = 0x2040;

		if ((pressedKeys&0x404)!=0){
			if (curFloor>=3 && curFloor<=5) pr = 0x2040;
			else pr = 0x1010;
		}
		if ((pressedKeys&0x900)!=0){
			if (curFloor>=3 && curFloor<=5) pr = 0x1010;
			else pr = 0x2040;
		}

		if (pr==0x1010){
			dirtyPanel = -1;
			do{
				curFloor--;
				if (curFloor<0) curFloor = 7;
			}
			while (!isFloorOpen(curFloor));
		}

		if (pr==0x2040){
			dirtyPanel = -1;
			do{
				curFloor++;
				if (curFloor>=8) curFloor = 0;
			}
			while (!isFloorOpen(curFloor));
		}

		if (pr!=0){
			drawFloorLabel();
		}

		if ((pressedKeys&0x8000)!=0) {
			backgroundDirty = -1;
			dirtyPanel = -1;
			popState();
		}

    	if ((pressedKeys&0x14020)!=0){
    		startMoveAnim(curFloor);
    	}
    }


	private static void startMoveAnim(int newFloor){
		dirtyPanel = -1;
		backgroundDirty = -1;
		curFloor = newFloor;

		if (prevFloor==-1){
			animFromX = 65*256;
			animFromY = 16*256;
		}
		else {
			animFromX = (1+floorMarkerX[prevFloor])<<8;
			animFromY = (16+floorMarkerY[prevFloor])<<8;
		}

		animToX = (1+floorMarkerX[newFloor])<<8;
		animToY = (16+floorMarkerY[newFloor])<<8;

		int dist = Math.abs(animToX-animFromX) + Math.abs(animToY-animFromY);

		int time = (dist/10)>>8;
		if (time==0) time = 1;
		animStepX = (animToX-animFromX)/time;
		animStepY = (animToY-animFromY)/time;

		pushState();
		setState(15);
	}


	private static void stepMoveAnim(){
		dirtyPanel = -1;
		if (animFromX==animToX && animFromY==animToY){
			prevFloor = curFloor;
			if (curFloor%2==0){
				openLevelMap();
			}
			else{
				gameMode = 5;
				score = 0;
				countTiles();
				setState(4);
			    levelNumber = curFloor/2;
				isQuestMode=true;
				startRound();
			}
		}

		if (Math.abs(animFromX-animToX)>Math.abs(animStepX)) animFromX += animStepX;
		else animFromX = animToX;

		if (Math.abs(animFromY-animToY)>Math.abs(animStepY)) {
			animFromY += animStepY;
		}
		else animFromY = animToY;
	}


	private static void drawMoveAnim(Graphics g){
		if (backgroundDirty!=0){
			backgroundDirty=0;
			drawMapBackground();
			drawFloorLabel();
		}

		if (dirtyPanel!=0){
			dirtyPanel=0;
			g.drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);

			int floorNX = animFromX >> 8;
			int floorNY = animFromY >> 8;
			sprites[38].draw(g, 16, floorNX, floorNY, 0, 0, 0);
		}
	}


	private static boolean isFloorOpen(int floor){
		if (floor%2==0){
			if ((floor/2)*15 < cellCount) return true;
			else return false;
		}
		else{
			if (bonusFloorStates[floor/2] != 2) return true;
			else return false;
		}
	}


    private static void resumeAfterMove(boolean returnToMap){
    	if (nextFloor!=-1){
    		curFloor = nextFloor;
    	}

		if (isNewGame){
    		advanceFloor();
    	}
    	else{
    		if (returnToMap){
	    		backgroundDirty = -1;
				dirtyPanel = -1;
	    		popState();

				if (questCompleted) popState();
	    	}
	    	else {
	    		openLevelMap();
	    	}
    	}
    }


	private static void updateResultScreen(){

		if (stateTicks==0){
    		playSound(7);
    	}

    	if (pressedKeys!=0){
    		stopSound();
    		resumeAfterMove(nextFloor!=-1||questCompleted);
    		if (questCompleted) questCompleted = false;
    	}
	}


    private static void drawResultScreen(Graphics g){
    	if (backgroundDirty!=0){
			backgroundDirty=0;

			textRenderer.lineSpacing = 1;
			drawMenuBackground(-1, false);

			titleFont.drawText(screenGraphics, getString(2),
					   65, 8, 3);

			if (questCompleted){
				sprites[6].draw(screenGraphics, 0, 0, 121, 0, 0, 0);

				String stt = getString(200);
				textRenderer.setFont(0x0c);
				short[] shs= textRenderer.wrapText(stt,74);
				textRenderer.drawWrapped(screenGraphics, stt, shs,
											 46, 65,
							0, -1, 6);

			}
			else if (nextFloor!=-1){
				String stt = getString(214)+"\u0001\f"+getString(171+2*nextFloor)+
							"\u0001\u00ff";
				short[] shs= textRenderer.wrapText(stt,114);
				textRenderer.setFont(1);

				textRenderer.drawWrapped(screenGraphics, stt, shs,
											 65, 68,
							0, -1, 3);
			}
			else {
				String stt = "";
				if (unlockedRow != -1){
					stt = stt + getString(213)+"\u0001\f"+getString(187+unlockedRow)+
						"\u0001\u00ff\n\n";
				}
				if (unlockedModeTextId!=-1){
					stt = stt + getString(211)+"\u0001\f"+getString(unlockedModeTextId)+
					"\u0001\u00ff\n";
				}

				short[] shs= textRenderer.wrapText(stt,114);
				textRenderer.setFont(1);
				textRenderer.drawWrapped(screenGraphics, stt, shs,
											 65, 68,
							0, -1, 3);
			}

			textRenderer.setFont(5);
			textRenderer.drawText(screenGraphics, getString(102),
						65, 125, 3);

    	}
		if (dirtyPanel!=0){
			dirtyPanel=0;

			g.drawImage(backgroundImage,0,0,0);
		}
	}


    private static void setRoundState(int state){
		roundState=state;
	}


    private static void tickCooldowns(){
		if (gameMode==0){
			goalReached = true;
			for (int i=0; i<5; i++){
				if (comboCounts[i]>1) comboCounts[i]--;
				if (comboCounts[i]==0) goalReached = false;
			}
      	}
	}

    private static boolean canAcceptInput(){
    	if (appState!=4) return false;
		if (roundState==255) return false;
		if (isPopupOpen()) return false;

		if (roundState==8
	            || roundState==36
	            || (roundState==35 && goalReached)
	            || roundState==18) return false;
	    else if (roundState==17
	            || roundState==21
	            || (roundState==6 && timerTicks>=200)) return false;

    	return true;
    }


    private static boolean openPauseMenu(){
    	if (!canAcceptInput()){
    		if (isPopupOpen()) {
    			for (int i=0; i<56; i++) bakedTypes[i] = -1;
    		}
    		return false;
    	}

    	stopSound();
		System.gc();

    	for (int i=1; i<=pauseMenu.length-3; i++){
      	    int tkid = pauseMenu[i]&(~0x30000);
      	    if (tkid==32){
      	    	if (isQuestMode && !isNewGame) pauseMenu[i] &= ~k_menuSel;
      	    	else pauseMenu[i] |= k_menuSel;
      	    }
       	    if (tkid==31){
      	    	if (gameMode == 8 || gameMode == 9) pauseMenu[i] |= k_menuSel;
      	    	else pauseMenu[i] &= ~k_menuSel;
      	    }
		}

        pushState();
    	loadMenu(pauseMenu, 1);
    	setState(5);

		drawTiles(screenGraphics);
		drawOverlays(screenGraphics);
		return true;
	}

	private static final int TILE_SIZE = 15;

	private static final int TILE_KIND_MAX = 6;
	private static final int BONUS_MATCH_THRESHOLD = 142;
	private static final int BONUS_METER_HEIGHT = 101;
	private static final int BONUS_METER_SPEED = 10;

	private static final int BOARD_CELL = 15;

	private static final int CURSOR_CENTER_OFFSET = BOARD_CELL / 2;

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

		int drawX = boardX + cursorDrawX;
		int drawY = boardY + cursorDrawY;

		int index = cursorCol + (cursorRow << 3);

		if (gameMode == 5) {
			arrowSprite.drawFrame(g, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
		} else if (roundState == 0) {
			int rawTile = cellTypes[index];
			int tileKind = rawTile & 0xff;
			if (tileKind >= 0 && tileKind < TILE_KIND_MAX && !bonusActive) {
				if (cursorDrawX == cursorCol * BOARD_CELL + CURSOR_CENTER_OFFSET &&
						cursorDrawY == cursorRow * BOARD_CELL + CURSOR_CENTER_OFFSET &&
						(animCounter <= 0 || heldTileA != index && heldTileB != index)) {
					sprites[32 + tileKind].drawFrame(g, 2, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
				}
			}
			arrowSprite.drawFrame(g, 0, frameCounter / 2 % 4, drawX, drawY, 0, 0, 0);
		} else if (roundState == 1) {
			arrowSprite.drawFrame(g, 1, frameCounter % 4, drawX - 7, drawY - 7, 0, 0, 0);
		} else {
			arrowSprite.draw(g, 10, drawX, drawY, 0, 0, 0);
		}

		drawTileEffect(g, cellTypes[index],
				boardX + targetX, boardY + targetY);
	}

	private static void drawMeter(Graphics g) {
		// Clamp before easing so the shown value never chases past 1000, which keeps filled at
		// most 101 pixels.
		if (meterTarget > 1000)
			meterTarget = 1000;

		// The shown value eases toward the target by 10 per frame without overshooting.
		if (meterValue < meterTarget) {
			meterValue += BONUS_METER_SPEED;
			if (meterValue > meterTarget)
				meterValue = meterTarget;
		}
		if (meterValue > meterTarget) {
			meterValue -= BONUS_METER_SPEED;
			if (meterValue < meterTarget)
				meterValue = meterTarget;
		}

		if (backgroundDirty != 0) {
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
		int filled = (meterValue * BONUS_METER_HEIGHT) / 1000;

		if (filled > 0) {
			for (int k = 0; k < 3; k++) {
				g.setColor(scoreMeterFillColors[k]);
				g.drawLine(2 + k, 119 - filled, 2 + k, 118);
			}
		}

		if (filled < BONUS_METER_HEIGHT) {
			for (int k = 0; k < 3; k++) {
				g.setColor(scoreMeterEmptyColors[k]);
				g.drawLine(2 + k, 18, 2 + k, 119 - filled - 1);
			}
		}

		if (meterValue != meterTarget) {
			int target = (meterTarget * BONUS_METER_HEIGHT) / 1000;
			if (target > BONUS_METER_HEIGHT)
				target = BONUS_METER_HEIGHT;

			for (int j = 0; j < 3; j++) {
				g.setColor(scoreMeterGainColors[j]);
				g.drawLine(2 + j, 119 - target, 2 + j, 119 - filled - 1);
			}
		}
	}

	private static void drawAlertMeter(Graphics g) {
		boolean flashing = false;
		// Below 142 of 1000 the meter flashes, three frames on and three off. The warning sound
		// plays once and can play again only after the value has risen back to 142 or more.
		if (meterTarget < BONUS_MATCH_THRESHOLD) {
			if ((frameCounter % 6) < 3 || goalReached || roundState == 7 || roundState == 6) {
				flashing = true;
			}
			if (!goalReached && roundState != 7) {
				if (!isPlaying() && !warningPlayed) {
					warningPlayed = true;
					playSound(-1);
				}
			}
		} else {
			warningPlayed = false;
		}

		if (meterTarget > 1000)
			meterTarget = 1000;

		if (meterValue < meterTarget) {
			meterValue += BONUS_METER_SPEED;
			if (meterValue > meterTarget)
				meterValue = meterTarget;
		}
		if (meterValue > meterTarget) {
			meterValue -= BONUS_METER_SPEED;
			if (meterValue < meterTarget)
				meterValue = meterTarget;
		}

		// Bit 2 marks the meter as needing a full redraw
		if ((backgroundDirty & 2) != 0 || flashing != lastMeterFlashing) {
			backgroundDirty |= 2;
			if (flashing) {
				// setColor uses only the low 24 bits, so -65536 is red and -1 white.
				g.setColor(-65536);
				g.fillRect(0, 17, 7, 103);
			} else {
				g.setColor(-1);
				g.fillRect(0, 17, 7, 103);
			}
			sprites[29].draw(g, 3, 1, 124, 0, 0, 0);

			g.setColor(-3507337);
			g.drawLine(1, 18, 1, 20 + BONUS_METER_HEIGHT - 3);
			g.drawLine(5, 18, 5, 20 + BONUS_METER_HEIGHT - 3);
			g.drawLine(2, 17, 4, 17);
			g.drawLine(2, 21 + BONUS_METER_HEIGHT - 3, 4, 21 + BONUS_METER_HEIGHT - 3);
		}

		// Redraws the bar only when the shown or target value changed since the last frame. The
		// values saved below are what the next frame compares against.
		if (lastMeterValue != meterValue || lastMeterTarget != meterTarget) {
			backgroundDirty |= 2;
		}

		if ((backgroundDirty & 2) != 0) {
			int filled = (meterValue * BONUS_METER_HEIGHT) / 1000;

			if (filled > 0) {
				for (int k = 0; k < 3; k++) {
					g.setColor(timeMeterFillColors[k]);
					g.drawLine(2 + k, 119 - filled, 2 + k, 118);
				}
			}

			if (filled < BONUS_METER_HEIGHT) {
				for (int k = 0; k < 3; k++) {
					g.setColor(timeMeterEmptyColors[k]);
					g.drawLine(2 + k, 18, 2 + k, 118 - filled);
				}
			}

			if (meterValue < meterTarget) {
				int target = (meterTarget * BONUS_METER_HEIGHT) / 1000;
				if (target > BONUS_METER_HEIGHT)
					target = BONUS_METER_HEIGHT;

				for (int j = 0; j < 3; j++) {
					g.setColor(timeMeterGainColors[j]);
					g.drawLine(2 + j, 119 - target, 2 + j, 118 - filled);
				}
			}
		}

		lastMeterValue = meterValue;
		lastMeterTarget = meterTarget;
		lastMeterFlashing = flashing;
	}

	private static void drawTime(Graphics g) {
		// lastDrawnTime caches the last drawn time, so the label redraws only when the time changes.
		if (timeLimit == lastDrawnTime)
			return;

		lastDrawnTime = timeLimit;
		int minutes = timeLimit / 60;
		int seconds = timeLimit % 60;

		// Repaints the background under the label so the old digits do not show through.
		drawClipped(0, 10, timeLabelWidth, 5);
		textRenderer.setFont(10);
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
		sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawScore() {
		if (score == displayedScore)
			return;
		if (appState == 255)
			return;

		scoreFont.setFont(0);
		scoreFont.setText(new StringBuffer().append("$").append(displayedScore).toString());
		drawClipped(1, 0, Sprite.maxLineWidth, 10);
		scoreFont.drawText(screenGraphics, new StringBuffer().append("$").append(score).toString(), 1, 5, 6);

		// Updated last so the next call does nothing until the score changes again.
		displayedScore = score;
	}

	/**
	 * Setting nextPieceSlot to 0 lets markRun record each run into pieceOrigins, pieceOrientation and
	 * pieceSizes from slot 0. Those arrays hold 32 runs. Resetting it to -1 at the end turns
	 * recording off for later calls.
	 */
	private static void scanMatches() {
		for (int i = 0; i < 56; i++)
			cellStates[i] = 0;

		comboCount = 0;
		comboTiles = 0;
		nextPieceSlot = 0;

		for (int row = 0, base = 0; row < boardHeight; row++, base += 8) {
			for (int col = 0, index = base; col < boardWidth; col++, index++) {
				// Cells already in a counted run are skipped. A cell on both a row run and a
				// column run adds its tile to comboTiles once per run.
				if (cellStates[index] == 0 && hasMatchAt(col, row)) {
					comboCount += runCount;
					comboTiles += runTileCount;

					for (int k = 0; k < 56; k++)
						cellStates[k] += cardValues[k];
				}
			}
		}

		nextPieceSlot = -1;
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
		collapseOp = 4;
		for (int col = 0; col < 8; col++) {
			collapseColumn(collapseOp, col, 6, true);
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
				// the boardKindCounts counts correct.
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
	 * All tile writes that change the board's contents go through here so boardKindCounts keeps one
	 * count per kind 0 to 5. Other kinds are not counted.
	 */
	private static void setTile(int index, int tile) {
		int oldKind;
		if ((oldKind = cellTypes[index] & 0xff) < TILE_KIND_MAX) {
			boardKindCounts[oldKind]--;
		}
		cellTypes[index] = tile;
		int newKind;
		if ((newKind = cellTypes[index] & 0xff) < TILE_KIND_MAX) {
			boardKindCounts[newKind]++;
		}
	}

	// Drops tiles down into empty (25) cells of a column and, when enabled, refills the top
	private static void collapseColumn(int op, int col, int topRow, boolean animate) {
		boolean fillNew = true;
		// On gameMode 4 and 6 emptied cells are not refilled with new tiles.
		if (gameMode == 4 || gameMode == 6)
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
								setTile(idx, pickGemType(col, row));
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
		runTileCount = 0;
		runCount = 0;
		markRun(col, row);

		if (runCount > 0)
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
				runTileCount += (end - start - 1);
				runCount++;
				if (nextPieceSlot >= 0) {
					pieceOrigins[nextPieceSlot] = start + (row << 3) + 1;
					// Orientation 2 marks a row run and 4 a column run. The origin is the run's
					// first cell in index form.
					pieceOrientation[nextPieceSlot] = 2;
					pieceSizes[nextPieceSlot++] = end - start - 1;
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
				runTileCount += (end - start - 1);
				runCount++;
				if (nextPieceSlot >= 0) {
					pieceOrigins[nextPieceSlot] = col + ((start + 1) << 3);
					pieceOrientation[nextPieceSlot] = 4;
					pieceSizes[nextPieceSlot++] = end - start - 1;
				}
			}
		}
	}

	private static boolean isValidTile(int code, int index) {
		return cellTypes[index] >= 0 && cellTypes[index] < TILE_KIND_MAX
				&& cellTypes[index] != (code - 128);
	}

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
        boardEvaluated = true;
    }

    private static void openHowToPlay() {
        howToPlayShown = true;
        accessSaveData(true);
        // The current state is pushed so that leaving state 7 can return to it.
        pushState();
        setState(7);
        timerTicks = 0;
        dirtyPanel = -1;
        backgroundDirty = -1;
    }

    private static void handleHowToPlayInput() {
        // Any key in this mask leaves the screen through popState.
        if ((pressedKeys & 0x14020) != 0) {
            popState();
            timerTicks = 0;
            dirtyPanel = -1;
            backgroundDirty = -1;
            lockInput(0);
            return;
        }
        dirtyPanel = -1;
    }

    private static void drawHowToPlay(Graphics g) {
        // -1 in backgroundDirty or dirtyPanel requests a repaint; setting the value to 0 makes each
        // repaint happen once.
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            drawMenuBackground(-1, false);
            titleFont.drawText(screenGraphics, getString(61), 65, 8, 3);
            paintPanel(screenGraphics, true);
            drawSoftKeys(screenGraphics, 70, 65);
        }
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            g.drawImage(backgroundImage, 0, 0, 0);
            paintPanel(g, false);
        }
    }

    // With textOnly set draws the text panel; otherwise draws the current page of howToPlayData
    // and moves to the next page every other frame
    private static void paintPanel(Graphics g, boolean textOnly) {
        if (textOnly) {
            howToPlayPage = 0;
            String text = getString(149);
            short[] lines = textRenderer.wrapText(text, 106);
            textRenderer.setFont(0xc);
            textRenderer.lineSpacing = 1;
            textRenderer.drawWrapped(g, text, lines, 65, compactLayout ? 95 : 103, 0, -1, 3);
            return;
        }
        int pos = 0;
        // howToPlayData holds pages: a count byte, then count records of 4 bytes. Skipping a page
        // moves 1 + 4*count bytes.
        for (int ptr = 0; ptr < howToPlayPage; ptr++) {
            pos += 1 + 4 * howToPlayData[pos];
        }
        byte count = howToPlayData[pos++];
        for (int j = 0; j < count; j++) {
            byte spriteIdx = howToPlayData[pos++];
            byte actionId = howToPlayData[pos++];
            int dxPct = howToPlayData[pos++];
            int dyPct = howToPlayData[pos++];
            // Offsets are stored as percentages of 15 pixels; for example, 60 becomes 9 px.
            int dx = dxPct * 15 / 100;
            int dy = dyPct * 15 / 100;
            sprites[32 + spriteIdx].draw(g, actionId, 65 + dx, (compactLayout ? 54 : 58) + dy, 0, 0, 0);
        }
        // The page advances only on even frames and wraps to page 0 after the last page.
        if (frameCounter % 2 == 0) {
            if (pos >= howToPlayData.length) {
                howToPlayPage = 0;
                return;
            }
            howToPlayPage++;
        }
    }

    private static void startFreePlay() {
        // The board sprite is dropped only when one exists, so the collection request runs only
        // when there is something to free.
        if (memoryPicture != null) {
            memoryPicture = null;
            System.gc();
        }
        tipsShown = 0;
        levelNumber = 0;
        score = 0;
        countTiles();
        isQuestMode = false;
        startRound();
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
            tileTypeCount = 6;
            for (int j = 0; j < 56; j++) {
                cellKinds[j] = -1;
            }
            for (int k = 0; k < 5; k++) {
                int cell;
                do {
                    // Retries until it finds a free cell, so the kinds 0 to 4 always land on five
                    // different cells.
                    cell = randomInt(boardWidth) + randomInt(boardHeight) * 8;
                } while (cellKinds[cell] != -1);
                cellKinds[cell] = k;
            }
            placeSpecialTiles();
        } else {
            openPack("/d8", true);
            byte[] data = readPackEntry(chapterIdx, false);
            closePack();
            // Blob layout: width, height, tileTypeCount, then width*height kind bytes row by row,
            // stored here at stride 8.
            boardWidth = data[0];
            boardHeight = data[1];
            setCursor(boardWidth / 2, boardHeight / 2);
            tileTypeCount = data[2];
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
        int cell = randomInt(boardWidth) + randomInt(boardHeight) * 8;
        if (cellKinds[cell] == -1) {
            cellKinds[cell] = 256;
        }
        cell = randomInt(boardWidth) + randomInt(boardHeight) * 8;
        if (cellKinds[cell] == -1) {
            cellKinds[cell] = 512;
        }
        cell = randomInt(boardWidth) + randomInt(boardHeight) * 8;
        if (cellKinds[cell] == -1) {
            cellKinds[cell] = 768;
        }
    }

    private static void startRound() {
        // 100 random swaps of 0..5 give a shuffled permutation, so which tile types appear changes
        // from game to game.
        for (int i = 0; i < 6; i++) {
            shuffledKinds[i] = i;
        }
        for (int j = 0; j < 100; j++) {
            int first = randomInt(6);
            int second = randomInt(6);
            int tmp = shuffledKinds[first];
            shuffledKinds[first] = shuffledKinds[second];
            shuffledKinds[second] = tmp;
        }
        if (gameMode != 5 && memoryPicture != null) {
            memoryPicture = null;
            System.gc();
        }
        tipsShown = 0;
        tipQueueCount = 0;
        firstFlipped = -1;
        secondFlipped = -1;
        accessSaveData(true);
        dirtyPanel = -1;
        backgroundDirty = -1;
        displayedScore = -1;
        score = 0;
        countTiles();
        goalReached = false;

        boardWidth = 8;
        boardHeight = 7;
        setCursor(boardWidth / 2, boardHeight / 2);
        cellHitsEnabled = true;
        animTicks = 0;
        secondTicks = 0;
        animStepB = 0;
        countdownRunning = true;
        countdown = 12;
        actionCount = 0;
        roundStartSeconds = playSeconds;
        pendingTrophies = 0;
        pendingMedals = 0;
        pendingAchievements = 0;
        pendingImage = -1;
        nextFloor = -1;
        unlockedRow = -1;
        unlockedModeTextId = -1;
        returnToMap = false;
        bonusActive = false;
        layoutLoaded = false;
        timeLimit = 120;
        bonusPoints = -1;
        meterValue = 1000;
        meterTarget = 1000;
        animTicks = 0;
        tileTypeCount = 6;
        timerTicks = 0;
        setRoundState(0);
        clearOverlays();
        for (int j = 0; j < 56; j++) {
            cellKinds[j] = -1;
        }
        switch (gameMode) {
            case 0:
                loadLevel();
                break;
            case 1:
                if (isQuestMode) {
                    timeLimit = 120;
                    scoreGoal = levelScoreGoals[levelNumber];
                } else {
                    timeLimit = 300;
                }
                meterValue = 1000;
                meterTarget = 1000;
                generateBoard();
                placeSpecialTiles();
                break;
            case 2:
                timeLimit = 120;
                tileTypeCount = 4;
                boardWidth = 7;
                boardHeight = 7;
                if (isQuestMode) {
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
                            tileTypeCount = 5;
                            break;
                        case 7:
                            boardWidth = 6;
                            boardHeight = 5;
                            tileTypeCount = 5;
                            break;
                        case 8:
                            boardWidth = 6;
                            boardHeight = 6;
                            tileTypeCount = 5;
                            break;
                        case 9:
                            boardWidth = 7;
                            boardHeight = 6;
                            tileTypeCount = 5;
                            break;
                        case 10:
                            boardWidth = 7;
                            boardHeight = 7;
                            tileTypeCount = 5;
                            break;
                        case 11:
                            boardWidth = 8;
                            boardHeight = 7;
                            tileTypeCount = 5;
                            break;
                    }
                }
                setCursor(boardWidth / 2, boardHeight / 2);
                // For example, a 5x4 board gives cellsToClear 20.
                cellsToClear = boardWidth * boardHeight;
                clearedCells = 0;
                dragStartY = 0;
                generateBoard();
                placeSpecialTiles();
                cellHitsEnabled = true;
                cursorY2 = 0;
                break;
            case 3:
                timeLimit = 120;
                tileTypeCount = 6;
                generateBoard();
                placeSpecialTiles();
                cellHitsEnabled = true;
                // The target type is drawn from the types this board actually uses.
                collectKind = shuffledKinds[randomInt(tileTypeCount)];
                collectGoal = levelCollectGoals[levelNumber];
                bonusMovesLeft = 0;
                cursorY2 = 0;
                break;
            case 4:
                loadPuzzleLevel(levelNumber);
                setCursor(boardWidth / 2, boardHeight / 2);
                cellHitsEnabled = false;
                break;
            case 5:
                setRoundState(35);
                resetBoard();
                countdownRunning = false;
                if (!isQuestMode) {
                    timeLimit = 0;
                }
                break;
            case 8:
                meterValue = 0;
                tileTypeCount = 6;
                score = carriedScore;
                // Progress toward the next threshold in thousandths. For example, score 30 with
                // statLevels 2 gives 30*1000/50 = 600. statLevels must stay at 14 or below.
                meterTarget = score * 1000 / scoreThresholds[statLevels + 1];
                generateBoard();
                cellHitsEnabled = false;
                break;
            case 9: {
                tileTypeCount = 6;
                generateBoard();
                // The marked cell is placed one cell or more in from every edge of the board.
                int col = 1 + randomInt(boardWidth - 2);
                int row = 1 + randomInt(boardHeight - 2);
                cellKinds[col + row * 8] = 30;
                break;
            }
        }
        roundCoins = 0;
        roundComboTurns = 0;
        rankTimer = 0;
        roundBestCombo = 0;
        lockInput(0);
        if (roundState != 35) {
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
        previousState = roundState;
        setRoundState(255);
    }

    private static void countTiles() {
        for (int j = 0; j < 6; j++) {
            boardKindCounts[j] = 0;
            rankScores[j] = 0;
            roundKindCounts[j] = 0;
            rankTimes[j] = 0;
        }
        for (int i = 0; i < 56; i++) {
            // Only types 0..5 are counted; the mask drops the bits above the low byte.
            if ((cellTypes[i] & 0xff) < TILE_KIND_MAX) {
                boardKindCounts[cellTypes[i] & 0xff]++;
            }
        }
        rankCursor = 0;
    }

    /**
     * Builds a board with no ready-made matches and at least one move. If the result has no move,
     * the whole board is rerolled; generation repeats until hintCount is non-zero.
     */
    private static void generateBoard() {
        do {
            for (int i = 0; i < 6; i++) {
                boardKindCounts[i] = 0;
            }
            maxHitCount = 0;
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
                        // Only the first tileTypeCount entries of the shuffled shuffledKinds are
                        // used, so tileTypeCount sets how many tile types appear.
                        cellTypes[ci] = shuffledKinds[randomInt(tileTypeCount)];
                        boardKindCounts[cellTypes[ci]]++;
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
                            comboTiles += runTileCount;
                            for (int i = 0; i < 56; i++) {
                                cellStates[i] += cardValues[i];
                            }
                        }
                    }
                }
                for (int i = 0; i < 56; i++) {
                    if (cellStates[i] != 0) {
                        // Keeps the per-type counts in boardKindCounts in step with the cells that
                        // are removed.
                        boardKindCounts[cellTypes[i]]--;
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
            bakedTypes[i] = cellTypes[i];
            cardHideTicks[i] = 2;
            cellDelay[i] = 0;
            // While roundState is 17 the per-cell flags and hit counts are kept.
            if (roundState != 17) {
                cellFlags[i] = 1;
                cellHitCount[i] = 0;
            }
        }
        if (gameMode != 2 || roundState != 17) {
            clearedCells = 0;
        }
        boardEvaluated = false;
        hintCount = 0;
    }

    private static void updateMessage() {
        if (timerTicks == 0) {
            // Waits until the cards have finished arriving, using the same levelNumber <= 4 split
            // as the drop-in setup in startRound.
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
                switch (gameMode) {
                    case 0:
                        if (isQuestMode || levelNumber == 0) {
                            textId = 139;
                        }
                        titleId = 8;
                        break;
                    case 1:
                        if (isQuestMode) {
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
                        if (isQuestMode) {
                            textId = 143;
                        }
                        titleId = 12;
                        break;
                    case 5:
                        if (isQuestMode) {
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
                    openBlockingPopup(1);
                    String msg = getString(textId);
                    if (isQuestMode && gameMode == 1) {
                        // The text must contain '*'; with no '*', indexOf returns -1 and substring
                        // throws StringIndexOutOfBoundsException.
                        int idx = msg.indexOf('*');
                        msg = msg.substring(0, idx) + scoreGoal + msg.substring(idx + 1);
                    }
                    if (gameMode == 3) {
                        if ((textRenderer.flags & 0x20000000) == 0) {
                            textRenderer.palettes[3][1] = flashColors[collectKind];
                        }
                        int idx = msg.indexOf('*');
                        msg = msg.substring(0, idx) + collectGoal + msg.substring(idx + 1);
                        popupTileIcon = collectKind;
                    }
                    setPopupMessage(msg);
                    setPopupHeader(getString(titleId));
                    setBorderColors(-2722923, -4894091);
                    measurePopup();
                }
            }
            if (timerTicks == 6) {
                setRoundState(20);
                timerTicks = 0;
                playSound(8);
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
                if (overlays[i] != null && overlays[i].type == 1 && overlays[i].sprite == sprites[20]) {
                    int maxAction = overlays[i].sprite.getFrameCount(0) - 2;
                    if (overlays[i].frame < maxAction) {
                        overlays[i].frame = maxAction;
                    }
                }
            }
        }
        // Returns to the saved state once no sprite is still animating.
        if (activeOverlayCount == 0) {
            setRoundState(previousState);
            timerTicks = 0;
        }
    }

    private static void paintTransition(Graphics g) {
        if (backgroundDirty != 0) {
            rebuildRoundBuffer(screenGraphics);
        }
        updateRoundBuffer();
        backgroundDirty = 0;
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

    /**
     * State 35 resets the round and records the state before setRoundState(19). Every other state
     * starts a new game.
     */
    private static void restartRound() {
        switch (roundState) {
            case 35:
                resetBoard();
                previousState = roundState;
                setRoundState(19);
                return;
            default:
                startRound();
                return;
        }
    }

    private static void advanceTurnCounter() {
        if (!cellHitsEnabled) {
            return;
        }
        nextSpawnTurn++;

    }

    /**
     * Counts one revealed cell. Types 6 and above get only the gameMode 3 quest flash; the
     * counters below track coins only.
     */
    private static void markCellDiscovered(int cell) {
        int type = cellTypes[cell] & 0xff;
        if (gameMode == 3 && type == collectKind) { // flash on the quest item
            int dx = boardX + cardX[cell] + 7;
            int dy = boardY + cardY[cell] + 7;
            addOverlay(new AnimatedSprite(1, sprites[32 + type], 0, dx, dy, 122, 7));
        }

        if (type >= TILE_KIND_MAX) { // only coin types are counted
            return;
        }

        statHints++;
        roundCoins++;

        statCoinsCollected++;
        roundKindCounts[type]++;
        kindTotals[type]++;
        if (gameMode == 8) {
            pendingPoints++;
        }
        // On gameMode 3, once collectGoal of the quest type collectKind are collected,
        // goalReached is raised.
        if (gameMode == 3 && type == collectKind) {
            if (roundKindCounts[collectKind] >= collectGoal) {
                goalReached = true;
            }
        }
        // The exact comparison sets the award bit once, on the 5000th coin of that type.
        if (kindTotals[type] == 5000) {  // award bit once 5000 of one type have been collected
            pendingMedals |= 1 << type;
        }

    }

    /**
     * Reveals a whole row or column after a line item (flag 0x1000) fires. With axis true it
     * covers row index and sets cellStates 2; with axis false it covers column fixed and sets
     * cellStates 1. Any further 0x1000 cell it reaches fires along the other axis with 5 more
     * delay. The recursion ends because a cell is entered only while its spawn turn is 0 or above
     * nextSpawnTurn, and nextSpawnTurn never drops during a turn, so a cell once set is never
     * entered again.
     */
    private static void spreadReveal(int fixed, int index, boolean axis, int delayMs) {
        int i;
        int cell;
        statLinesFired++;

        // Each line fired adds 5 energy, capped at maxEnergy. Outside gameMode 8 it also adds 5
        // * pointUnit to the pending bonus.
        if (countdownRunning) {
            timeLimit += 5;
            if (timeLimit > maxEnergy) {
                timeLimit = maxEnergy;
            }
        }
        if (gameMode != 8) {
            pendingPoints += 5 * pointUnit;
        }

        if (axis) {
            clearedMinX = 0;
            clearedMaxX = boardWidth;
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
                    if (revealDelays[cell] == 0 || revealDelays[cell] > delayMs) {
                        revealDelays[cell] = (byte) delayMs;
                    }
                    // In puzzle mode nextSpawnTurn rises by one per cell set, starting at 7 each
                    // turn. All 56 cells bring it to at most 63, inside the byte range.
                    if (cellSpawnTurn[cell] == 0 || cellSpawnTurn[cell] > nextSpawnTurn) {
                        cellSpawnTurn[cell] = nextSpawnTurn;
                        advanceTurnCounter();
                        cellStates[cell] = 2;
                        if ((cellTypes[cell] & 0x1000) != 0) {
                            spreadReveal(i, index, false, delayMs + 5);
                        }
                    }
                }
            }
        } else {
            clearedMinY = 0;
            clearedMaxY = boardHeight;
            for (i = 0; i < boardHeight; i++) {
                cell = fixed + i * 8;
                if (cellTypes[cell] != 25 && !isBlank(cellTypes[cell])) {
                    if (cellSpawnTurn[cell] == 0) {
                        markCellDiscovered(cell);
                    }

                    if (revealDelays[cell] == 0 || revealDelays[cell] > delayMs) {
                        revealDelays[cell] = (byte) delayMs;
                    }
                    if (cellSpawnTurn[cell] == 0 || cellSpawnTurn[cell] > nextSpawnTurn) {
                        cellSpawnTurn[cell] = nextSpawnTurn;
                        advanceTurnCounter();
                        cellStates[cell] = 1;
                        if ((cellTypes[cell] & 0x1000) != 0) {
                            spreadReveal(fixed, i, true, delayMs + 5);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a matched cell (cellStates non-zero) that has not yet been revealed this turn. A zero
     * delay becomes 1, so phase 2 counts it down at least once.
     */
    private static void revealCell(int cell) {
        int cx;
        int cy;
        if (cellStates[cell] == 0) {
            return;
        }
        if (cellSpawnTurn[cell] != 0) {
            return;
        }
        if (isBlank(cellTypes[cell])) {
            return;
        }

        cx = cell % 8;
        cy = cell / 8;

        if (revealDelays[cell] == 0) {
            revealDelays[cell] = 1;
        }
        cellSpawnTurn[cell] = nextSpawnTurn;
        advanceTurnCounter();

        // The line fires before this cell is counted. The cell already has its spawn turn, so the
        // spread skips it, and it is counted only once, below.
        if ((cellTypes[cell] & 0x1000) != 0) {
            spreadReveal(cx, cy, true, 5);
        }

        markCellDiscovered(cell);

        // The dirty box max is kept one past the cell, so its midpoint is the cell centre. For cx
        // 3, min is 3 and max is 4, and (3 + 4) * 15 / 2 = 52 = 3 * 15 + 7.
        if (cx < clearedMinX) {
            clearedMinX = cx;
        }
        if (cx + 1 > clearedMaxX) {
            clearedMaxX = cx + 1;
        }
        if (cy < clearedMinY) {
            clearedMinY = cy;
        }
        if (cy + 1 > clearedMaxY) {
            clearedMaxY = cy + 1;
        }
    }

    /**
     * Multipliers compound within a turn: a 2 then a 3 leave pointMultiplier at 6, which is
     * applied to pendingPoints when the turn ends. The sprite frame is amount - 2, so 2, 3 and 4
     * use frames 0, 1 and 2.
     */
    private static void applyMultiplier(int amount, int dx, int dy) {
        playSound(-2);
        pointMultiplier *= amount;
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
        insertOverlay(new AnimatedSprite(2, new int[]{amount, 0}, scoreFont, dx, dy), 100);
        score += amount;
    }

    private static void updateClearing() {
        String msgText;
        int i1, cell, kinds, s, cx, cy, dx, dy, itemCell, direction, msgs, jumpX, jumpY;
        // Example: levelNumber 7 gives level 3, so quest rounds pay pointUnit 30.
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
        if (gameMode == 9 && goalReached) {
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
                openBlockingPopup(1);
                setPopupMessage(getString(msgs + randomInt(2)));
                setBorderColors(-2722923, -4894091);
                if (randomInt(2) == 0) {
                    popupFocus = 1;
                } else {
                    popupFocus = 2;
                    focusOnLeft = false;
                }

                measurePopup();
                return;
            } else {
                // find the types collected most and least often
                int maxRow = 0;
                int minRow = 0;

                // Strict comparisons keep the lowest index on ties. mostKindText and
                // leastKindText fall in 0..29, five values per type.
                for (i1 = 1; i1 < 6; i1++) {
                    if (roundKindCounts[maxRow] < roundKindCounts[i1]) {
                        maxRow = i1;
                    }
                    if (roundKindCounts[minRow] > roundKindCounts[i1]) {
                        minRow = i1;
                    }
                }
                mostKindText = (byte) (5 * maxRow + randomInt(5));
                leastKindText = (byte) (5 * minRow + randomInt(5));
                randomText = (byte) randomInt(26);
                accessSaveData(true);

                backgroundDirty = -1;
                timerTicks = 0;
                setRoundState(18);
                return;
            }
        }

        // i. initial state
        if (timerTicks == 1) {
            timerTicks = 2;

            for (i1 = 0; i1 < 56; i1++) {
                cellSpawnTurn[i1] = 0;
                revealDelays[i1] = 0;
            }

            // Reset dirty bounding box
            clearedMinX = boardWidth;
            clearedMaxX = 0;
            clearedMinY = boardHeight;
            clearedMaxY = 0;

            // Reset move-unique spawn turn counter
            nextSpawnTurn = 7;

            pointUnit = 0;
            pendingPoints = 0;
            pointMultiplier = 1;

            for (cell = 0; cell < comboCount; cell++) {
                kinds = pieceSizes[cell];
                switch (kinds) {
                    case 3:
                        statRunsOfThree++;
                        break;
                    case 4:
                        statRunsOfFour++;
                        break;
                    case 5:
                        statRunsOfFive++;
                        break;
                    default:
                        break;
                }
            }
            if (comboCount > 1) {
                roundComboTurns++;
            }
            if (roundBestCombo < comboCount) {
                roundBestCombo = comboCount;
            }
            if (statCombos < comboCount) {
                statCombos = comboCount;
            }

            if (gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 3) {
                if (isQuestMode) {
                    // Quest rounds
                    pointUnit = 10 * level;
                } else {
                    // Standard value
                    pointUnit = 50;
                }

                // With no pieces, the bonus is 4 units plus one unit per marked cell.
                if (comboCount == 0) {
                    pendingPoints = 4 * pointUnit;
                    for (i1 = 0; i1 < 56; i1++) {
                        if (cellStates[i1] != 0) {
                            pendingPoints += pointUnit;
                        }
                    }
                } else {
                    if (itemSwapped) {
                        // Swap bonus
                        i1 = 0;
                        for (cell = 0; cell < 56; cell++) {
                            if (cellStates[cell] != 0) {
                                i1++;
                            }
                        }
                        pendingPoints = i1 * pointUnit;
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
                        // Example: pieces of size 3 and 4 weigh 1 + 4 = 5. With cascadeCount 1 and
                        // pointUnit 50, the bonus is (2 * 5 + 1 - 1) * 50 = 500.
                        pendingPoints = (comboCount * i1 + cascadeCount - 1) * pointUnit;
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

            if (statHints > statPlayTime) {
                statPlayTime = statHints;
            }

            rankCursor += comboCount;
            for (i1 = 0; i1 < comboCount; i1++) {
                cell = pieceOrigins[i1];
                int currentType = cellTypes[cell];
                // Only the origin cell of each piece is counted, and only if it is a plain coin.
                if (currentType < TILE_KIND_MAX) {
                    rankTimes[currentType]++;
                }
            }

            if (comboCount == 1) {
                playSound(-2);
            } else if (comboCount > 1) {
                playSound(-2);
            }
        }

        // ii. count down the reveal delays and start the cell animations
        if (timerTicks == 2) {
            for (i1 = 0; i1 < 56; i1++) {
                if (cellSpawnTurn[i1] != 0 && revealDelays[i1] > 0) {
                    revealDelays[i1]--;
                    timerTicks = 1;

                    if (revealDelays[i1] == 0) {
                        cx = i1 % 8;
                        cy = i1 / 8;
                        dx = boardX + cx * TILE_SIZE + 7;
                        dy = boardY + cy * TILE_SIZE + 7;

                        int type;
                        if ((type = cellTypes[i1] & 0xff) < TILE_KIND_MAX) { // coin
                            insertOverlay(new AnimatedSprite(1, new int[]{0}, sprites[32 + type], dx, dy), 1);
                        } else { // item
                            kinds = 2;
                            if ((cellTypes[i1] & 0x1000) != 0) {
                                kinds = 0;
                            }
                            addOverlay(new AnimatedSprite(1, new int[]{kinds}, effectSprite, dx, dy));
                        }

                        if (cellStates[i1] != 0) {
                            // Explode effect along the cleared line
                            if ((cellTypes[i1] & 0x1000) != 0) {
                                // Column spreads (cellStates 1) use frames 0 and 1; row spreads
                                // (2) use frames 2 and 3.
                                kinds = cellStates[i1] == 1 ? 0 : 2;
                                addOverlay(new AnimatedSprite(1, new int[]{kinds}, sprites[24], dx, dy));
                                addOverlay(new AnimatedSprite(1, new int[]{kinds + 1}, sprites[24], dx, dy));
                                playSound(-2);
                            }

                            if (type < TILE_KIND_MAX) {
                                boardKindCounts[type]--;
                            }

                            // 0x8000 marks cells cleared this turn. It is removed again before the
                            // turn ends.
                            cellTypes[i1] |= 0x8000;
                        }
                    }
                } else if (revealDelays[i1] == 0) {
                    // Reached 0 on an earlier pass: -1 keeps the piece-centre effect below from
                    // being added again on every later pass.
                    revealDelays[i1] = -1;
                }
            }

            for (i1 = 0; i1 < comboCount; i1++) {
                cell = pieceOrigins[i1];
                if (revealDelays[cell] == 0) {
                    if (pieceOrientation[i1] == 2) {
                        kinds = cell + pieceSizes[i1] - 1;
                    } else {
                        kinds = cell + 8 * (pieceSizes[i1] - 1);
                    }
                    jumpX = boardX + 7 + (cardX[cell] + cardX[kinds]) / 2;
                    jumpY = boardY + 7 + (cardY[cell] + cardY[kinds]) / 2;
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
                    if (cellHitsEnabled && cellSpawnTurn[cell] == 0) {
                        cx = cell % 8;
                        cy = cell / 8;
                        dx = boardX + cx * TILE_SIZE;
                        dy = boardY + cy * TILE_SIZE;

                        cellHitCount[cell]++;

                        if (cellHitCount[cell] > maxHitCount) {
                            maxHitCount = cellHitCount[cell];
                        }

                        AnimatedSprite hit;
                        // cellFlags counts the remaining layers, and each hit removes one.
                        // Clearing the last layer may leave an energy pickup, at a 5 in 100
                        // chance, when energy is below half and gameMode is not 4, 8 or 9.
                        if (cellFlags[cell] > 0) {
                            addOverlay(hit = new AnimatedSprite(1, new int[]{0}, sprites[28], dx, dy));
                            activateOverlay(hit);
                            cellFlags[cell]--;

                            if (cellFlags[cell] == 0) {
                                if (cellKinds[cell] == -1 && gameMode != 4 && gameMode != 9 && gameMode != 8 && timeLimit < maxEnergy / 2) {
                                    if (randomInt(100) < 5) {
                                        cellKinds[cell] = 20;
                                    }
                                }

                                if (gameMode == 2) {
                                    clearedCells++;
                                    if (clearedCells == cellsToClear) {
                                        goalReached = true;
                                    }
                                }
                                sprites[28].draw(screenGraphics, 4, dx, dy, 0, 0, 0);
                            }
                        } else {
                            addOverlay(hit = new AnimatedSprite(1, new int[]{1}, sprites[28], dx, dy));
                            activateOverlay(hit);
                        }
                        playSound(-2);

                        // cellKinds -1 means nothing. 20 is energy, 256, 512 and 768 are
                        // multipliers, and 30 raises goalReached. Any other value indexes the
                        // five indicator slots.
                        if (cellKinds[cell] >= 0) {
                            kinds = cellKinds[cell];
                            dx += 7;
                            dy += 7;

                            if (kinds == 20) {
                                // Energy pickup
                                timeLimit += maxEnergy / 4;
                                if (timeLimit > maxEnergy) {
                                    timeLimit = maxEnergy;
                                }

                                playSound(-2);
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
                                playSound(-2);

                                AnimatedSprite sprite = new AnimatedSprite(1, new int[]{0}, sprites[30], dx, dy);
                                sprite.scale = 65536;
                                sprite.delay = 3;
                                addOverlay(sprite);

                                addOverlay(new AnimatedSprite(0, 20, sprites[23], 0, dx, dy));
                                addOverlay(new AnimatedSprite(0, 20, effectSprite, 3, dx, dy));

                                idleTicks = 20;
                                cellKinds[cell] = -1;

                                goalReached = true;

                            } else {
                                // Collected piece flies to its indicator slot
                                playSound(-2);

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

                                // The cell becomes type 26 with cellStates 0, so the closing pass
                                // leaves it.
                                cellTypes[cell] = 26;
                                cellStates[cell] = 0;
                                cardHideTicks[cell] = 2;

                                int freezeTimerStep;
                                drawCellBackground(screenGraphics, cell, boardX + cardX[cell],
                                        boardY + cardY[cell]);

                                if (freezePrize) {
                                    idleTicks = 50;

                                    goalReached = true;
                                    for (i1 = 0; i1 < 6; i1++) {
                                        freezeTimerStep = 20 + randomInt(90);
                                        int freezeCurrentTimer = 40 + randomInt(50);
                                        AnimatedSprite freezeAnim = new AnimatedSprite(0, 5, sprites[32 + i1], 0,
                                                freezeTimerStep, freezeCurrentTimer);
                                        freezeAnim.delay = 10 + i1 * 5;
                                        addOverlay(freezeAnim);
                                    }
                                    playSound(5);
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
        if (timerTicks >= 3 && activeOverlayCount == 0) {
            pendingPoints *= pointMultiplier;
            showScorePopup(pendingPoints,
                    boardX + (clearedMinX + clearedMaxX) * TILE_SIZE / 2,
                    boardY + (clearedMinY + clearedMaxY) * TILE_SIZE / 2
            );

            if (gameMode == 1 && isQuestMode) {
                if (score >= scoreGoal) {
                    goalReached = true;
                }
            }

            if (gameMode == 8) {
                carriedScore = score;
                // meterTarget is progress toward the next threshold in thousandths. A score of 30
                // with a next threshold of 50 gives 600.
                meterTarget = score * 1000 / scoreThresholds[statLevels + 1];

                // The 99999 check comes first. Any smaller score is below the final entry, so the
                // loop below never steps past the last threshold.
                if (score >= 99999) {
                    meterTarget = 1000;
                } else if (score >= scoreThresholds[statLevels + 1]) {
                    while (score >= scoreThresholds[statLevels + 1]) {
                        statLevels++;
                    }
                    openBlockingPopup(3);
                    setBorderColors(-2722923, -4894091);
                    // At index length - 2 the next target is the final threshold.
                    if (statLevels == scoreThresholds.length - 2) {
                        msgText = getString(114);
                    } else {
                        msgText = getString(112) + "\n" + getString(113) + scoreThresholds[statLevels + 1];
                    }
                    setPopupMessage(msgText);
                    measurePopup();
                    saveOnClose = true;
                    setAutoAdvance(28);
                    // Recomputed against the new threshold after levelling up.
                    meterTarget = score * 1000 / scoreThresholds[statLevels + 1];
                }
            }

            for (cell = 0; cell < 56; cell++) {
                cellTypes[cell] &= ~0x8000;
            }

            if (cascadeCount == 1 && !itemSwapped) {
                for (cell = 0; cell < comboCount; cell++) {
                    kinds = pieceSizes[cell];

                    // Energy mode bonus
                    if (countdownRunning) {
                        if (kinds > 10) {
                            timeLimit += 10;
                        } else {
                            timeLimit += kinds;
                        }
                        if (timeLimit > maxEnergy) {
                            timeLimit = maxEnergy;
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
                                itemCell = pieceOrigins[cell] + s;
                            } else {
                                itemCell = pieceOrigins[cell] + s * 8;
                            }

                            if (cellTypes[itemCell] < 0 || cellTypes[itemCell] >= TILE_KIND_MAX) {
                                itemCell = -1;
                                s += direction;
                                if (direction < 0) {
                                    direction = 1 - direction;
                                } else {
                                    direction = -1 - direction;
                                }
                            }
                        } while (s >= 0 && s < kinds && itemCell == -1);

                        if (itemCell != -1) {
                            // If we found a cell to mark, then mark it.
                            int itemFlag = 0x1000;
                            // A piece of size 4 leaves a line item (0x1000); size 5 or more leaves
                            // 0x80.
                            if (kinds >= 5) {
                                itemFlag = 0x80;
                            }

                            if (itemFlag == 0x1000) {
                                playSound(-2);
                            } else {
                                playSound(-2);
                            }

                            i1 = cellTypes[itemCell] & 0xFF;
                            cellTypes[itemCell] = i1 | itemFlag;
                            // Zeroing cellStates keeps the new item out of the closing pass that
                            // empties matched cells.
                            cellStates[itemCell] = 0;
                            queueTip(cellTypes[itemCell]);
                        }
                    }
                }

                if (gameMode != 4) {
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

                            foundTarget = cellTypes[cell] >= 0 && cellTypes[cell] < TILE_KIND_MAX;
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
                                // With cellStates 0, the blocker survives the closing pass.
                                cellStates[cell] = 0;
                                queueTip(cellTypes[cell]);
                            }
                            break;
                        }
                    }
                }
            }

            // Close marked cells
            for (cell = 0; cell < 56; cell++) {
                // Every cell still marked is emptied (type 25).
                if (cellStates[cell] != 0) {
                    cellTypes[cell] = 25;
                }
            }

            itemSwapped = false;

            timerTicks = 0;
            roundState = 4;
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
        if ((type = cellTypes[cell] & 0xff) < TILE_KIND_MAX) {
            dx = boardX + cardX[cell] + 7;
            dy = boardY + cardY[cell] + 7;

            addOverlay(new AnimatedSprite(1, new int[]{0}, sprites[32 + type], dx, dy));
        }

        // Set cell to empty
        cellTypes[cell] = 25;
    }

    /**
     * Type 26 cells are outside or already empty, so they get no flash. The overlay sits on the
     * cell's top-left corner.
     */
    private static void flashTile(int index) {
        if (cellTypes[index] == 26) {
            return;
        }
        int x = boardX + cardX[index];
        int y = boardY + cardY[index];
        AnimatedSprite overlay;
        (overlay = new AnimatedSprite(1, new int[]{2}, sprites[28], x, y)).delay = 10;
        addOverlay(overlay);
    }

    /**
     * Runs once per tick while the board is cleared at round end. timerTicks drives every stage
     * and is reset to 0 at tick 202.
     */
    private static void advanceSweep() {
        timerTicks++;
        if (timerTicks == 1) {
            firstFlipped = -1;
        }
        if (timerTicks == 1) {
            playSound(3);
        }
        // Only free play on gameMode 1 keeps a best round score.
        if (timerTicks == 1 && gameMode == 1 && !isQuestMode) {
            if (score > statBestScore) {
                statBestScore = score;
            }
            accessSaveData(true);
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
                bakedTypes[lateA] = -1;
                bakedTypes[lateB] = -1;
                return;
            }
        } else if (timerTicks == 201) {
            // The end popup appears only when goalReached is set. Each text id chosen here has
            // two variants, picked by randomInt(2).
            if (goalReached) {
                int text = 344 + randomInt(5);
                if (isQuestMode) {
                    switch (gameMode) {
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
                openBlockingPopup(1);
                setPopupMessage(getString(text + randomInt(2)));
                setPopupHeader(getString(85));
                if (randomInt(2) == 0) {
                    popupFocus = 1;
                } else {
                    popupFocus = 2;
                    focusOnLeft = false;
                }
                setBorderColors(-2722923, -4894091);
                measurePopup();
                return;
            }
        } else if (timerTicks == 202) {
            // Setting both redraw markers to -1 makes the next paint redraw everything.
            dirtyPanel = -1;
            backgroundDirty = -1;
            timerTicks = 0;
            finishRound();
        }
    }

    /**
     * End of a lost game. On gameMode 0 the remaining cards of kinds 0 to 4 are shown and pushed
     * away before the popup. Other difficulties skip straight to tick 30.
     */
    private static void advanceReveal() {
        timerTicks++;
        if (timerTicks == 1) {
            if (gameMode == 0) {
                for (int i = 0; i < 56; i++) {
                    if (cellKinds[i] == -1 || cellKinds[i] >= 5) {
                        continue;
                    }
                    cellTypes[i] = 26;
                    int px = TILE_SIZE * (i % 8);
                    int py = TILE_SIZE * (i / 8);
                    repelTiles(px, py, 200);
                    int x = px + boardX;
                    int y = py + boardY;
                    addOverlay(new AnimatedSprite(1, new int[]{0}, sprites[28], x, y));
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
                int px = TILE_SIZE * (i % 8);
                int py = TILE_SIZE * (i / 8);
                // +7 is half the 15-pixel cell, centring the value label on the card.
                int x = px + (boardX + 7);
                int y = py + (boardY + 7);
                insertOverlay(new AnimatedSprite(5, new int[]{x, y, value, 100, 0}, sprites[26], x, y), 90);
            }
        }
        if (timerTicks == 30) {
            openBlockingPopup(1);
            setPopupHeader(getString(84));
            setPopupMessage(getString((gameMode == 0 ? 88 : 86) + randomInt(2)));
            popupFocus = 0;
            setBorderColors(-2722923, -4894091);
            measurePopup();
        }
        // Five ticks after the popup the records are saved. Play then moves on in the quest or
        // restarts in state 2.
        if (timerTicks == 35) {
            accessSaveData(true);
            if (isQuestMode) {
                finishCell();
            } else {
                resetState();
                setState(2);
                pushMenu(mainMenu);
            }
        }
        // Runs on every tick so the repelled tiles keep moving.
        settleTiles(2);
    }

    private static void leaveRound() {
        if (isQuestMode) {
            stopSound();
            finishCell();
            return;
        }
        popState();
        setState(2);
    }

    /**
     * pendingMedals collects newly earned bonus awards and medalFlags keeps every award already
     * given, so each of the six bonuses is given only once.
     */
    private static void finishRound() {
        setRoundState(8);
        if (isQuestMode) {
            recordTotal += score;
            rateCell();
            returnToMap = resolveCell();
        }
        // Achievement 4 is set only if achievementFlags does not already hold it.
        if (gameMode == 1 && score >= 20000 && !isQuestMode && (achievementFlags & 4) == 0) {
            pendingAchievements |= 4;
        }
        for (int i = 0; i < 6; i++) {
            int bit = 1 << i;
            if (kindTotals[i] >= 5000 && (medalFlags & bit) == 0) {
                pendingMedals |= bit;
            }
        }
        medalFlags |= pendingMedals;
        accessSaveData(true);
    }

    /**
     * Keys are ignored for the first 10 ticks, so a key still held from play cannot skip the
     * screen.
     */
    private static void updateResults() {
        timerTicks++;
        dirtyPanel = -1;
        if (isQuestMode && timerTicks == 1 && pointsGained > 0) {
            playSound(6);
        }
        if (timerTicks >= 10 && pressedKeys != 0) {
            stopSound();
            countTiles();
            // Pending awards or a bonus slot lead to the award screen first; otherwise the board
            // is settled.
            if (pendingTrophies != 0 || pendingMedals != 0 || pendingAchievements != 0 || pendingImage != -1) {
                dirtyPanel = -1;
                backgroundDirty = -1;
                timerTicks = 0;
                nextReward();
                setRoundState(21);
                return;
            }
            leaveRound();
        }
    }

    /**
     * The static part is drawn through screenGraphics only while backgroundDirty is nonzero. After
     * that, each call only blits backgroundImage and, when dirtyPanel is nonzero, redraws the
     * tiles.
     */
    private static void paintScores(Graphics graphics) {
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            if (pointsGained > 0) {
                resultKindsY = 98;
                resultStatsY = 60;
            } else {
                resultKindsY = 98;
                resultStatsY = 60;
            }
            for (int i = 0; i < 6; i++) {
                kindOrder[i] = i;
            }
            // Bubble sort of the indices by descending value
            int swapped;
            // swapped is 1 when a pass made no swap, so passes repeat until the order holds. Equal
            // values are never swapped, so ties keep index order.
            do {
                swapped = 1;
                for (int i = 0; i < 5; i++) {
                    if (roundKindCounts[kindOrder[i]] < roundKindCounts[kindOrder[i + 1]]) {
                        swapped = 0;
                        int tmp = kindOrder[i];
                        kindOrder[i] = kindOrder[i + 1];
                        kindOrder[i + 1] = tmp;
                    }
                }
            } while (swapped == 0);
            resultKindCount = 6;
            // Trailing entries with value 0 are not shown.
            while (resultKindCount > 0 && roundKindCounts[kindOrder[resultKindCount - 1]] == 0) {
                resultKindCount--;
            }
            drawMenuBackground(-1, false);
            titleFont.drawText(screenGraphics, getString(118), 65, 8, 3);
            textRenderer.setFont(12);
            for (int i = 0; i < resultKindCount; i++) {
                // Spreads resultKindCount items evenly over the 130-pixel width. With 3 items they
                // sit at x 32, 65 and 97.
                int xPos = (i + 1) * 130 / (resultKindCount + 1);
                int value = roundKindCounts[kindOrder[i]];
                textRenderer.drawText(screenGraphics, Integer.toString(value), xPos, resultKindsY + 7 + 2, 17);
            }
            drawStatRow(resultStatsY + 0, 135, Integer.toString(roundCoins));
            drawStatRow(resultStatsY + 8, 138, Integer.toString(roundComboTurns));
            drawStatRow(resultStatsY + 16, 120, roundBestCombo < 2 ? "-" : Integer.toString(roundBestCombo));
            drawStatRow(resultStatsY + 24, 121, rankTimer < 1 ? "-" : Integer.toString(rankTimer));
            if (isQuestMode) {
                if (gameMode != 4) {
                    drawStatRow(25, 136, Integer.toString(score));
                }
                if (pointsGained > 0) {
                    drawStatRow(33, 116, Integer.toString(pointsGained));
                    sprites[11].setFont(3 - currentRating);
                    sprites[11].draw(screenGraphics, 1, 65, 45, 0, 0, 0);
                } else {
                    textRenderer.drawText(screenGraphics, getString(117), 65, 41, 17);
                }
                textRenderer.drawText(screenGraphics, getString(137), 10, 53, 20);
                textRenderer.setFont(10);
                textRenderer.drawText(screenGraphics, Integer.toString(recordTotal), 120, 53, 24);
            } else {
                drawStatRow(26, 136, Integer.toString(score));
                drawStatRow(34, 106, Integer.toString(statBestScore));
            }
            textRenderer.setFont(5);
            textRenderer.drawText(screenGraphics, getString(102), 65, 125, 3);
        }
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
            for (int i = 0; i < resultKindCount; i++) {
                int xPos = (i + 1) * 130 / (resultKindCount + 1);
                drawTile(graphics, kindOrder[i], xPos, resultKindsY, true);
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
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            drawMenuBackground(-1, false);
            titleFont.drawTextCentered(screenGraphics, getString(210), 65, 8, 3);
            String line1 = getString(258 + mostKindText);
            String line2 = getString(288 + leastKindText);
            String line3 = getString(318 + randomText);
            textRenderer.setFont(12);
            textRenderer.lineSpacing = 2;
            // Measure the height of each wrapped block to center them vertically
            textRenderer.wrapText(line1, 114);
            // wrapText leaves the line count in the shared Sprite.wrapLines[0], so each height
            // must be read before the next call overwrites it. A block is lines times the font
            // height from glyphData[0], read unsigned, plus one pixel between lines. Three lines
            // of 8-pixel text give 26.
            int width1 = (Sprite.wrapLines[0] - 1) + Sprite.wrapLines[0] * (textRenderer.glyphData[0] & 0xff);
            textRenderer.wrapText(line2, 114);
            int width2 = (Sprite.wrapLines[0] - 1) + Sprite.wrapLines[0] * (textRenderer.glyphData[0] & 0xff);
            textRenderer.wrapText(line3, 114);
            int width3 = (Sprite.wrapLines[0] - 1) + Sprite.wrapLines[0] * (textRenderer.glyphData[0] & 0xff);
            // Centres the three blocks and their two 8-pixel gaps on y 68. Half of the total
            // height is the sum of the block heights over 2, plus 8.
            int top = 68 - (width1 + width2 + width3) / 2 - 8;
            short[] lineData1 = textRenderer.wrapText(line1, 114);
            textRenderer.drawWrapped(screenGraphics, line1, lineData1, 65, top, 0, -1, 17);
            short[] lineData2 = textRenderer.wrapText(line2, 114);
            textRenderer.drawWrapped(screenGraphics, line2, lineData2, 65, top + width1 + 8, 0, -1, 17);
            short[] lineData3 = textRenderer.wrapText(line3, 114);
            textRenderer.drawWrapped(screenGraphics, line3, lineData3, 65, top + width1 + width2 + 16, 0, -1, 17);
            textRenderer.setFont(5);
            textRenderer.drawText(screenGraphics, getString(102), 65, 125, 3);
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
    private static void loadPuzzleLevel(int level) {
        openPack("/d7", true);
        byte[] levelData = readPackEntry(level, false);
        closePack();
        boardWidth = levelData[0];
        boardHeight = levelData[1];
        tileTypeCount = 6;
        int dataPos = 2;
        maxHitCount = 0;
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
                cardX[cellIndex] = col * TILE_SIZE;
                cardY[cellIndex] = row * TILE_SIZE;
                cardTargetX[cellIndex] = col * TILE_SIZE;
                cardTargetY[cellIndex] = row * TILE_SIZE;
                bakedTypes[cellIndex] = cellTypes[cellIndex];
                cardHideTicks[cellIndex] = 2;
                col++;
                cellIndex++;
            }
        }
        // Empty history, so the first saveState writes snapshot 0.
        undoIndex = -1;
        undoNewest = -1;
        layoutLoaded = true;
        boardEvaluated = false;
        hintCount = 0;
        score = 0;
    }

    /**
     * Undo and redo exist only on gameMode 4. Key bit 2 steps back and key bit 8 steps forward.
     * Both stop at the ends of the history and restore the snapshot into the live fields.
     */
    private static void undoMove() {
        if (gameMode != 4) {
            return;
        }
        if ((pressedKeys & 2) != 0) {
            System.out.println(new StringBuffer().append("undo: ").append(undoIndex).toString());
            if (undoIndex <= 0) {
                return;
            }
            actionCount--;
            undoIndex--;
        } else {
            if ((pressedKeys & 8) == 0) {
                return;
            }
            System.out.println(new StringBuffer().append("undo: ").append(undoIndex).toString());
            if (undoIndex == undoNewest) {
                return;
            }
            actionCount++;
            undoIndex++;
        }
        for (int i = 0; i < 56; i++) {
            cellTypes[i] = undoBoards[undoIndex][i];
        }
        statCoinsCollected = undoStats[undoIndex][0];
        statCombos = undoStats[undoIndex][1];
        statBestCombo = undoStats[undoIndex][2];
        statLinesFired = undoStats[undoIndex][3];
        statMatches = undoStats[undoIndex][4];
        statPlayTime = undoStats[undoIndex][5];
        statRunsOfThree = undoStats[undoIndex][6];
        statRunsOfFour = undoStats[undoIndex][7];
        statRunsOfFive = undoStats[undoIndex][8];
        roundCoins = undoStats[undoIndex][9];
        statHints = undoStats[undoIndex][10];
        roundComboTurns = undoStats[undoIndex][11];
        roundBestCombo = undoStats[undoIndex][12];
        rankTimer = undoStats[undoIndex][13];
        for (int i = 0; i < 6; i++) {
            kindTotals[i] = undoStats[undoIndex][14 + i];
            roundKindCounts[i] = undoStats[undoIndex][20 + i];
        }
        timerTicks = 0;
        roundState = 0;
        // The board is re-evaluated from the restored cells, then the undo and redo labels are
        // repainted.
        evaluateBoard();
        paintUndoButtons(screenGraphics);
    }

    /**
     * Stores the current position after undoIndex and sets undoNewest to it, which drops any
     * redo steps beyond. Only 16 snapshots fit, so index 16 throws ArrayIndexOutOfBoundsException.
     */
    private static void saveState() {
        undoIndex++;
        for (int i = 0; i < 56; i++) {
            undoBoards[undoIndex][i] = cellTypes[i];
        }
        undoStats[undoIndex][0] = statCoinsCollected;
        undoStats[undoIndex][1] = statCombos;
        undoStats[undoIndex][2] = statBestCombo;
        undoStats[undoIndex][3] = statLinesFired;
        undoStats[undoIndex][4] = statMatches;
        undoStats[undoIndex][5] = statPlayTime;
        undoStats[undoIndex][6] = statRunsOfThree;
        undoStats[undoIndex][7] = statRunsOfFour;
        undoStats[undoIndex][8] = statRunsOfFive;
        undoStats[undoIndex][9] = roundCoins;
        undoStats[undoIndex][10] = statHints;
        undoStats[undoIndex][11] = roundComboTurns;
        undoStats[undoIndex][12] = roundBestCombo;
        undoStats[undoIndex][13] = rankTimer;
        for (int i = 0; i < 6; i++) {
            undoStats[undoIndex][14 + i] = kindTotals[i];
            undoStats[undoIndex][20 + i] = roundKindCounts[i];
        }
        undoNewest = undoIndex;
        layoutLoaded = false;
    }

    private static void paintUndoButtons(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 122, 130, -1);
        if (roundState == 7 || roundState == 6) {
            return;
        }
        // Palette 6 marks an unavailable action: undo at the first snapshot, redo at the newest.
        textRenderer.setFont(undoIndex <= 0 ? 6 : 4);
        textRenderer.drawText(graphics, getString(108), 20, 130, 36);
        textRenderer.setFont(undoIndex == undoNewest ? 6 : 4);
        textRenderer.drawText(graphics, getString(109), 110, 130, 40);
    }

    private static void paintBoard(Graphics graphics) {
        updateRoundBuffer();
        if (goalReached) {
            textRenderer.setFont(5);
            textRenderer.drawText(screenGraphics, getString(102), 65, 125, 3);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // Flipped cards are drawn at their cell centres, 7 pixels into the 15-pixel cell.
        if (firstFlipped != -1) {
            drawTile(graphics, cellTypes[firstFlipped], boardX + cardX[firstFlipped] + 7, boardY + cardY[firstFlipped] + 7, false);
        }
        if (secondFlipped != -1) {
            drawTile(graphics, cellTypes[secondFlipped], boardX + cardX[secondFlipped] + 7, boardY + cardY[secondFlipped] + 7, false);
        }
        // showBoardCursor is true while cards remain and false once memoryCardsLeft reaches 0.
        if (memoryCardsLeft == 0) {
            showBoardCursor = false;
        } else {
            showBoardCursor = true;
        }
        drawOverlays(graphics);
        backgroundDirty = 0;
    }

    /**
     * One tick of the memory game. A pick flips a face-down card (type 25) and restarts
     * timerTicks. Tick 2 shows the values, tick 6 compares two picks and tick 10 turns a mismatch
     * face down again.
     */
    private static void updateMemoryGame() {
        // A quest game that starts a tick with no time left ends straight away.
        if (isQuestMode && timeLimit == 0) {
            dirtyPanel = -1;
            backgroundDirty = -1;
            returnToMap = true;
            finishCell();
            return;
        }
        if (!goalReached) {
            secondTicks++;
            // Every 12 ticks count one second. In the quest timeLimit counts down and reaching 0
            // opens the failure popup. Otherwise it counts elapsed seconds upward.
            if (secondTicks >= 12) {
                secondTicks = 0;
                playSeconds++;
                if (isQuestMode) {
                    timeLimit--;
                    if (timeLimit == 0) {
                        openBlockingPopup(1);
                        setPopupHeader(getString(84));
                        setPopupMessage(getString(86 + randomInt(2)));
                        popupFocus = 0;
                        setBorderColors(-2722923, -4894091);
                        measurePopup();
                        playSound(4);
                        return;
                    }
                } else {
                    timeLimit++;
                }
            }
            timerTicks++;
            processKeyRepeat();
            if ((pressedKeys & 0x4020) != 0) {
                if (firstFlipped == -1 || secondFlipped == -1) {
                    int cell = cursorCol + cursorRow * 8;
                    // Only a face-down card that is not already picked can be chosen.
                    if (cellTypes[cell] == 25 && cell != firstFlipped && cell != secondFlipped) {
                        playSound(-2);
                        timerTicks = 0;
                        addOverlay(new AnimatedSprite(1, new int[]{4}, sprites[28], boardX + cardX[cell], boardY + cardY[cell]));
                        if (firstFlipped == -1) {
                            firstFlipped = cell;
                        } else {
                            secondFlipped = cell;
                        }
                        if (firstFlipped == secondFlipped) {
                            firstFlipped = -1;
                            secondFlipped = -1;
                        }
                    }
                }
                // memoryTries rises on the press that picks the second card and on every further
                // press while both stay flipped.
                if (firstFlipped != -1 && secondFlipped != -1) {
                    memoryTries++;
                }
            }
        } else {
            timerTicks++;
        }
        if (timerTicks == 2) {
            if (firstFlipped != -1) {
                cellTypes[firstFlipped] = cardValues[firstFlipped];
            }
            if (secondFlipped != -1) {
                cellTypes[secondFlipped] = cardValues[secondFlipped];
            }
        }
        if (timerTicks == 6 && firstFlipped != -1 && secondFlipped != -1) {
            if (cardValues[firstFlipped] == cardValues[secondFlipped]) {
                playSound(-2);
                addOverlay(new AnimatedSprite(1, new int[]{0}, sprites[32 + cardValues[firstFlipped]], boardX + cardX[firstFlipped] + 7, boardY + cardY[firstFlipped] + 7));
                addOverlay(new AnimatedSprite(1, new int[]{0}, sprites[32 + cardValues[secondFlipped]], boardX + cardX[secondFlipped] + 7, boardY + cardY[secondFlipped] + 7));
                // Bit 0x8000 marks a matched card, and the low bits keep the value set at tick 2.
                cellTypes[firstFlipped] |= 0x8000;
                cellTypes[secondFlipped] |= 0x8000;
                sprites[28].draw(screenGraphics, 11, boardX + cardX[firstFlipped], boardY + cardY[firstFlipped], 0, 0, 0);
                sprites[28].draw(screenGraphics, 11, boardX + cardX[secondFlipped], boardY + cardY[secondFlipped], 0, 0, 0);
                if (memoryPicture != null) {
                    // The board image has boardWidth frames per row while cells use a stride of 8.
                    // For example, cell 17 (col 1, row 2) on a 6-wide board is frame 1 + 2 * 6 =
                    // 13.
                    int frameA = firstFlipped % 8 + firstFlipped / 8 * boardWidth;
                    memoryPicture.drawFrameAt(screenGraphics, frameA, boardX + cardX[firstFlipped], boardY + cardY[firstFlipped], 0);
                    int frameB = secondFlipped % 8 + secondFlipped / 8 * boardWidth;
                    memoryPicture.drawFrameAt(screenGraphics, frameB, boardX + cardX[secondFlipped], boardY + cardY[secondFlipped], 0);
                }
                memoryCardsLeft -= 2;
                memoryCardsMatched += 2;
                firstFlipped = -1;
                secondFlipped = -1;
            } else {
                playSound(-2);
            }
        }
        // When the last pair is gone, the win is flagged at tick 10 and ticks go on under
        // goalReached.
        if (timerTicks == 10) {
            if (memoryCardsLeft == 0) {
                playSound(3);
                goalReached = true;
                return;
            }
            if (firstFlipped != -1 && secondFlipped != -1 && cardValues[firstFlipped] != cardValues[secondFlipped]) {
                cellTypes[firstFlipped] = 25;
                cellTypes[secondFlipped] = 25;
                bakedTypes[firstFlipped] = -1;
                bakedTypes[secondFlipped] = -1;
                firstFlipped = -1;
                secondFlipped = -1;
            }
        }
        if (memoryCardsLeft == 0) {
            // Moves tick 11 back to 10 until a key is pressed, so the finished round waits here.
            // The tick-10 block does not run again because it was checked earlier in this call.
            if (timerTicks == 11 && pressedKeys == 0) {
                timerTicks = 10;
            }
            // The quest sets this level's bit levelNumber * 2 + 1 and stores playSeconds -
            // roundStartSeconds in timeLimit. Free play keeps the lowest time in memoryBestTime,
            // where -1 means none yet, and grants achievement 8 under 120 seconds.
            if (timerTicks == 12) {
                if (isQuestMode) {
                    galleryFlags |= 1 << levelNumber * 2 + 1;
                    timeLimit = playSeconds - roundStartSeconds;
                } else {
                    if (memoryBestTime == -1 || timeLimit < memoryBestTime) {
                        memoryBestTime = timeLimit;
                    }
                    if (timeLimit < 120 && (achievementFlags & 8) == 0) {
                        pendingAchievements |= 8;
                    }
                }
                // The board image is dropped and the collector run to free its memory before the
                // next screen.
                if (memoryPicture != null) {
                    memoryPicture = null;
                    System.gc();
                }
                returnToMap = resolveCell();
                accessSaveData(true);
                setRoundState(36);
                timerTicks = 0;
                backgroundDirty = -1;
                dirtyPanel = -1;
            }
        }
    }

    private static void resetBoard() {
        backgroundDirty = -1;
        roundStartSeconds = playSeconds;
        lockInput(0);
        timerTicks = 0;
        setRoundState(35);
        boardWidth = 6;
        boardHeight = 6;
        tileTypeCount = 6;
        firstFlipped = -1;
        secondFlipped = -1;
        pointsGained = 0;
        clearOverlays();
        if (isQuestMode) {
            timeLimit = 180;
            switch (levelNumber) {
                case 0: {
                    boardWidth = 4;
                    boardHeight = 4;
                    tileTypeCount = 3;

                    break;
                }
                case 1: {
                    boardWidth = 4;
                    boardHeight = 6;
                    tileTypeCount = 4;
                    break;
                }
                case 2: {
                    boardWidth = 6;
                    boardHeight = 6;
                    tileTypeCount = 4;
                    break;
                }
                case 3: {
                    boardWidth = 6;
                    boardHeight = 6;
                    tileTypeCount = 5;
                    break;
                }
            }
            // The old board sprite is released before gc so it can be collected before the next
            // level's image is loaded. Levels above 3 keep it null.
            memoryPicture = null;
            System.gc();

            if (levelNumber <= 3) {
                // Level 0 loads "/i1" and level 3 loads "/i7".
                openPack("/i" + (2 * levelNumber + 1), true);
                memoryPicture = new Sprite();
                memoryPicture.load(readPackEntry(0, false), 0);
                closePack();
            }
        } else {
            timeLimit = 0;
        }
      
        setCursor(0, 0);
        secondTicks = 0;
        goalReached = false;
        memoryTries = 0;
        int cellCount = boardWidth * boardHeight;
        memoryCardsLeft = cellCount;
        memoryCardsMatched = 0;
        // All 56 cells are reset, not only the current board, so a smaller board leaves no stale
        // cards. Cell 10 sits at (30, 15).
        for (int i = 0; i < 56; i++) {
            cellTypes[i] = 25;

            cardValues[i] = 0;

            cardX[i] = (i % 8) * TILE_SIZE;
            cardY[i] = (i / 8) * TILE_SIZE;
            cardTargetX[i] = cardX[i];
            cardTargetY[i] = cardY[i];
        }

        // Lay the cards out in pairs of equal value
        for (int i = 0; i < cellCount; i += 2) {
            // Pair values cycle through the first tileTypeCount entries of shuffledKinds, so
            // tileTypeCount must stay between 1 and 6. A 6x6 board has 18 pairs; with tileTypeCount
            // 4, values 0 to 3 get 5, 5, 4 and 4 pairs.
            int pairValue = shuffledKinds[(i / 2) % tileTypeCount];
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
        score = 0;
        openLevelMap();
    }

    private static void drawScoreboard(Graphics graphics) {
        // A nonzero backgroundDirty marks the panel for redraw. resetBoard sets -1, and drawing
        // sets 0 so the panel is built once.
        if (backgroundDirty != 0) {
            backgroundDirty = 0;
            int count = 0;
            int percent;
            if (memoryTries == 0) {
                percent = 0;
            } else {
                // pairs * 100 / memoryTries; a 6x6 board with memoryTries 24 gives
                // 18 * 100 / 24 = 75. A memoryTries of 0 is caught above to avoid dividing by zero.
                percent = (boardWidth * boardHeight / 2) * 100 / memoryTries;
            }
            if (!isQuestMode && percent > memoryBestPercent) {
                memoryBestPercent = percent;
                // The records were saved before this screen; the new best is saved here
                accessSaveData(true);
            }
            // Buckets: under 90 is 0, under 120 is 1, under 150 is 2, under 180 is 3, under 240 is
            // 4, and otherwise 5.
            int timeIdx = 5;
            if (timeLimit < 90) {
                timeIdx = 0;
            } else if (timeLimit < 120) {
                timeIdx = 1;
            } else if (timeLimit < 150) {
                timeIdx = 2;
            } else if (timeLimit < 180) {
                timeIdx = 3;
            } else if (timeLimit < 240) {
                timeIdx = 4;
            }
            drawMenuBackground(-1, false);
            titleFont.drawText(screenGraphics, getString(118), 65, 8, 3);
            textRenderer.setFont(12);
            textRenderer.drawText(screenGraphics, getString(218), 10, 28, 20);
            textRenderer.drawText(screenGraphics, percent + "%", 120, 28, 24);
            textRenderer.drawText(screenGraphics, getString(219), 10, 39, 20);
            textRenderer.drawText(screenGraphics, formatTime(timeLimit, false), 120, 39, 24);
            if (!isQuestMode) {
                // Each bucket owns two adjacent text entries starting at 349 + bucket * 2.
                String label = getString(349 + timeIdx * 2 + randomInt(2));
                short[] wrapped = textRenderer.wrapText(label, 106);
                textRenderer.lineSpacing = 1;
                textRenderer.drawWrapped(screenGraphics, label, wrapped, 65, 71, 0, -1, 17);
            }
            textRenderer.setFont(5);
            textRenderer.drawText(screenGraphics, getString(102), 65, 125, 3);
        }
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    private static void openPopup(int num) {
        // While appState is 255, no popup can be opened.
        if (appState == 255) {
            return;
        }

        saveOnClose = false;
        popupPhase = 1;
        popupType = num;
        popupPhaseTicks = 0;
        popupFocus = -1;
        focusOnLeft = true;
        popupBlocksScreen = false;
        popupFullHeight = 0;
        popupFinalY = 68;
        // A popup starts at 4 rows in grow mode with height 0, so measurePopup must run before any
        // other mode is set.
        popupCenterY = popupFinalY;
        setPopupMode(0, 0);
        popupMessage = "";
        popupHeader = null;
        if (num == 1 || num == 2) {
            popupFooter = getString(102);
        } else {
            popupFooter = null;
        }
        popupTileIcon = -1;
        popupMessageIcon = -1;
        popupTextAnchor = 3;
        popupTopColor = -39254;
        popupBottomColor = -39254;
        autoAdvanceTicks = 0;
        popupWrapLines = null;
        lockInput(0);
    }

    private static void openBlockingPopup(int screen) {
        openPopup(screen);
        // Same as openPopup but marks the overlay done at once.
        popupBlocksScreen = true;
    }

    private static void setBorderColors(int top, int bottom) {
        popupTopColor = top;
        popupBottomColor = bottom;
    }

    private static void setAutoAdvance(int delay) {
        autoAdvanceTicks = delay;
        autoAdvanceDelay = delay;
        lockInput(0);
    }

    private static void setPopupMessage(String title) {
        popupMessage = title;
    }

    private static void setOptions(String[] options) {
        popupLinesText = options;
        popupLineIndex = 0;
    }

    /**
     * The width must match the one used in measurePopup and drawPopup. iconPad is taken off
     * once for a focus or tile icon and once more for a message icon.
     */
    private static void layoutText() {
        int maxWidth = 128;
        if (popupFocus != -1 || popupTileIcon != -1) {
            maxWidth -= iconPad;
        }
        if (popupMessageIcon != -1) {
            maxWidth -= iconPad;
        }
        if (popupType == 2 || popupType == 4) {
            popupWrapLines = textRenderer.wrapText(popupLinesText[popupLineIndex], maxWidth);
        } else {
            popupWrapLines = textRenderer.wrapText(popupMessage, maxWidth);
        }
    }

    /**
     * iconPad is overwritten in order: tile icon 28, message icon 47, focus icon 52 or 59. So
     * the last one that applies wins. Focus values outside 0 to 3 keep the previous
     * popupFocusSprite.
     */
    private static void layoutPopup() {
        iconPad = 0;
        if (popupTileIcon != -1) {
            iconPad = 28;
        }
        if (popupMessageIcon != -1) {
            iconPad = 47;
            popupTextAnchor = 6;
        }
        if (popupFocus == -1) {
            popupTopPad = 12;
        } else {
            if (focusOnLeft) {
                popupTextAnchor = 6;
            } else {
                popupTextAnchor = 10;
            }
            popupTopPad = 20;
            switch (popupFocus) {
                case 0: {
                    popupFocusSprite = 3;
                    break;
                }
                case 1: {
                    popupFocusSprite = 4;
                    break;
                }
                case 2: {
                    popupFocusSprite = 5;
                    break;
                }
                case 3: {
                    popupFocusSprite = 3;
                    break;
                }
            }
            iconPad = focusOnLeft ? 52 : 59;
        }
        popupBottomPad = 12;
    }

    private static void measurePopup() {
        layoutPopup();
        popupFullHeight = 0;
        textRenderer.lineSpacing = 1;
        if (popupType == 2 || popupType == 4) {
            int maxWidth = 128;
            if (popupFocus != -1 || popupTileIcon != -1) {
                maxWidth -= iconPad;
            }
            if (popupMessageIcon != -1) {
                maxWidth -= iconPad;
            }
            // Every option line is measured and the tallest one is kept, so the popup keeps its
            // size as screens 2 and 4 step through lines.
            for (int i = 0; i < popupLinesText.length; i++) {
                textRenderer.wrapText(popupLinesText[i], maxWidth);
                // Height is the line count minus 1, plus the line count times the font height,
                // read unsigned from glyphData[0], plus both pads and 16. wrapText leaves the line
                // count in wrapLines[0]. With 3 lines of a 10-pixel font and pads of 12 and 12,
                // that is 2 + 30 + 24 + 16 = 72.
                int height =
                        (Sprite.wrapLines[0] - 1)
                                + Sprite.wrapLines[0] * (textRenderer.glyphData[0] & 255)
                                + popupTopPad + popupBottomPad + 16;
                if (height > popupFullHeight) {
                    popupFullHeight = height;
                }
            }
        } else {
            layoutText();
            int height = (Sprite.wrapLines[0] - 1)
                    + Sprite.wrapLines[0] * (textRenderer.glyphData[0] & 255) + popupTopPad + popupBottomPad + 16;
            if (height > popupFullHeight) {
                popupFullHeight = height;
            }
        }
    }

    private static void setPopupHeader(String subtitle) {
        popupHeader = subtitle;
    }

    /**
     * Sets the enter transition and remembers the exit transition for phase 3. Mode 0 grows from 4
     * rows. Mode 1 enters from x -130, mode 2 from x 130, mode 3 from y -65, mode 4 from y 195.
     * Mode 5 appears in place.
     */
    private static void setPopupMode(int mode, int exit) {
        popupEnterMode = mode;
        popupExitMode = exit;
        popupLeft = 0;
        iconOffsetX = 0;
        switch (popupEnterMode) {
            case 0: {
                popupCurrentHeight = 4;
                popupLeft = 0;
                iconOffsetX = -65;
                popupCenterY = popupFinalY;
                break;
            }
            case 1: {
                // Modes 1 to 5 copy popupFullHeight, so measurePopup must run before this call.
                // openPopup zeroes popupFullHeight, so calling it afterward without measuring gives
                // a zero-height popup.
                popupCurrentHeight = popupFullHeight;
                popupLeft = -130;
                iconOffsetX = popupLeft;
                popupCenterY = popupFinalY;
                break;
            }
            case 2: {
                popupCurrentHeight = popupFullHeight;
                popupLeft = 130;
                iconOffsetX = popupLeft;
                break;
            }
            case 3: {
                popupCurrentHeight = popupFullHeight;
                popupCenterY = -65;
                break;
            }
            case 4: {
                popupCurrentHeight = popupFullHeight;
                popupCenterY = 195;
                break;
            }
            case 5: {
                popupCurrentHeight = popupFullHeight;
                popupCenterY = popupFinalY;
                break;
            }
        }
    }

    /**
     * The popup phases are 1 (entering), 2 (waiting on the screen's rule) and 3 (leaving).
     * popupPhaseTicks restarts at 0 on each phase change.
     */
    private static void updatePopup() {
        popupPhaseTicks++;
        switch (popupPhase) {
            case 1: {
                // Layout runs only on the first entering tick, after the caller has set the title,
                // options and icons.
                if (popupPhaseTicks == 1) {
                    layoutPopup();
                    layoutText();
                }
                switch (popupEnterMode) {
                    // Grow mode doubles the extent each tick (4, 8, 16, 32, 64) up to
                    // popupEnterMode. When a focus icon exists, it then slides 32 per tick from
                    // -65, to -33 and then -1. The next step passes 0, so it is snapped to 0 and
                    // the popup moves to phase 2.
                    case 0: {
                        popupCurrentHeight *= 2;
                        if (popupCurrentHeight >= popupFullHeight) {
                            popupCurrentHeight = popupFullHeight;
                            iconOffsetX = iconOffsetX + 32;
                            if (iconOffsetX < 0 && popupFocus != -1) {
                                break;
                            }
                            iconOffsetX = 0;
                            popupPhaseTicks = 0;
                            popupPhase = 2;
                        }
                        break;
                    }
                    case 1: {
                        // At 15 per tick, every slide takes 9 ticks: -130 reaches 5 and is clamped
                        // to 0; -65 reaches 70 and 195 reaches 60, both clamped to popupFinalY 68.
                        popupLeft += 15;
                        if (popupLeft >= 0) {
                            popupLeft = 0;
                            popupPhaseTicks = 0;
                            popupPhase = 2;
                        }
                        break;
                    }
                    case 2: {
                        popupLeft -= 15;
                        if (popupLeft <= 0) {
                            popupLeft = 0;
                            popupPhaseTicks = 0;
                            popupPhase = 2;
                        }
                        break;
                    }
                    case 3: {
                        popupCenterY += 15;
                        if (popupCenterY >= popupFinalY) {
                            popupCenterY = popupFinalY;
                            popupPhaseTicks = 0;
                            popupPhase = 2;
                        }
                        break;
                    }
                    case 4: {
                        popupCenterY -= 15;
                        if (popupCenterY <= popupFinalY) {
                            popupCenterY = popupFinalY;
                            popupPhaseTicks = 0;
                            popupPhase = 2;
                        }
                        break;
                    }
                    case 5: {
                        popupPhaseTicks = 0;
                        popupPhase = 2;
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Other screen numbers never leave phase 2 here.
                switch (popupType) {
                    case 1: {
                        if (pressedKeys != 0) {
                            popupPhaseTicks = 0;
                            popupPhase = 3;
                        }
                        break;
                    }
                    case 2: {
                        if (pressedKeys != 0) {
              popupLineIndex++;
              // Clearing the wrapped text makes drawPopup rewrap the new option line before
              // drawing it.
              popupWrapLines = null;
                            // After the last line, popupLineIndex steps back so drawPopup still
                            // indexes a valid line while the popup exits.
                            if (popupLineIndex == popupLinesText.length) {
                popupLineIndex--;
                                popupPhaseTicks = 0;
                                popupPhase = 3;
                            }
                        }
                        break;
                    }
                    case 3: {
              autoAdvanceTicks--;
                        // A key press ends the countdown early.
                        if (autoAdvanceTicks > 0 && pressedKeys == 0) {
                            break;
                        }
                        popupPhaseTicks = 0;
                        popupPhase = 3;
                        if (saveOnClose) {
                            accessSaveData(true);
                        }
                        break;
                    }
                    case 4: {
               autoAdvanceTicks--;
                        if (autoAdvanceTicks > 0 && pressedKeys == 0) {
                            break;
                        }
                        // Each line of screen 4 restarts the countdown from the delay saved by
                        // setAutoAdvance.
                        autoAdvanceTicks = autoAdvanceDelay;
                popupLineIndex++;
                popupWrapLines = null;
                        if (popupLineIndex == popupLinesText.length) {
                           popupLineIndex--;
                            popupPhaseTicks = 0;
                            popupPhase = 3;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (popupExitMode) {
                    case 0: {
                        // On exit the focus icon slides out 32 per tick past -65 first, then the
                        // popup halves until it is under 4 rows. The return skips the rest of the
                        // tick after closing.
                        if (popupFocus != -1
                                && iconOffsetX > -65) {
                            iconOffsetX -= 32;
                            break;
                        }
                        popupCurrentHeight /= 2;
                        if (popupCurrentHeight < 4) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        popupLeft += 15;
                        if (popupLeft >= 130) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 2: {
                        popupLeft -= 15;
                        if (popupLeft <= -130) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 3: {
                        popupCenterY += 15;
                        if (popupCenterY >= 195) {
                            closePopup();
                            return;
                        }
                        break;
                    }
                    case 4: {
                        popupCenterY -= 15;
                        if (popupCenterY <= -65) {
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
        int half = height / 2;
        graphics.setColor(popupTopColor);
        graphics.drawLine(x, (y - half),
                130 + x, (y - half));
        if (topFill > 0) {
            graphics.fillRect(x, ((y - half) + 2),
                    130, topFill);
        }
        graphics.setColor(popupBottomColor);
        graphics.drawLine(x, (((y + height) - half) - 1),
                130 + x, (((y + height) - half) - 1));
        if (bottomFill > 0) {
            graphics.fillRect(x, (((y + height) - half) - 2) - bottomFill,
                    130, bottomFill);
        }
        // setColor keeps the low 24 bits, so -1 is white.
        graphics.setColor(-1);
        graphics.drawLine(x, ((y - half) + 1),
                130 + x, ((y - half) + 1));
        graphics.drawLine(x, (((y + height) - half) - 2),
                130 + x, (((y + height) - half) - 2));
        int middle;
        if ((middle = (height - topFill) - bottomFill - 4) > 0) {
            graphics.fillRect(x, y - half + 2 + topFill,
                    130, middle);
        }
    }

    private static void drawWaitBand() {
        setBorderColors(-2722923, -2722923);
        drawPopupFrame(screenGraphics, 0, 65, 12, 12, 60);
        textRenderer.setFont(11);
        textRenderer.drawText(screenGraphics, getString(115), 65, 65, 3);
    }

    private static void drawPopup(Graphics graphics) {
        int half = popupCurrentHeight / 2;
        // Pads are capped at half the current extent minus 2, so the coloured bands shrink with
        // the popup while it grows or collapses.
        int topPad = half - 2;
        if (topPad > popupTopPad) {
            topPad = popupTopPad;
        }
        int bottomPad = half - 2;
        if (bottomPad > popupBottomPad) {
            bottomPad = popupBottomPad;
        }
        int innerHeight = popupCurrentHeight - topPad - bottomPad - 4;
        drawPopupFrame(graphics, popupLeft, popupCenterY, topPad, bottomPad, popupCurrentHeight);
        int textWidth = 128;
        if (popupFocus != -1 || popupTileIcon != -1) {
            textWidth -= iconPad;
        }
        if (popupMessageIcon != -1) {
            textWidth -= iconPad;
        }
        int textX;
        // Bit 4 anchors text at 128 - textWidth. With a focus icon on the board, iconPad is 52, so
        // textWidth is 76 and text starts at 52, just past the icon.
        if ((popupTextAnchor & 4) != 0) {
            textX = 128 - textWidth;
        } else if ((popupTextAnchor & 8) != 0) {
            textX = popupLeft + textWidth;
        } else {
            textX = popupLeft + textWidth / 2;
        }
        int headerX;
        if (popupFocus == -1) {
            if ((popupTextAnchor & 4) != 0) {
                headerX = textX;
            } else {
                headerX = popupLeft + 65;
            }
        } else {
            headerX = textX;
        }
        if (popupTileIcon != -1) {
            textX += iconPad;
        }
        textRenderer.setFont(10);
        // During early grow ticks, innerHeight can be zero or less, and then the text is skipped.
        if (innerHeight > 0) {
            String text = popupMessage;
            if (popupType == 2 || popupType == 4) {
                text = popupLinesText[popupLineIndex];
                if (popupWrapLines == null) {
                    layoutText();
                }
            }
            // Text is clipped to the middle band, the subtitle to the top band and the footer to
            // the bottom band. The clip is then reset to the full 130x130 screen before icons are
            // drawn.
            graphics.setClip(popupLeft, (popupCenterY - half + 2 + topPad), 130, innerHeight);
            textRenderer.lineSpacing = 1;
            textRenderer.drawWrapped(graphics, text, popupWrapLines, textX, popupCenterY + (topPad - bottomPad) / 2,
                    0, -1, popupTextAnchor);
            if (popupTileIcon != -1) {
                drawTile(graphics, popupTileIcon, iconPad / 2, popupCenterY, false);
                drawTileEffect(graphics, popupTileIcon, iconPad / 2, popupCenterY);
            }
        }
        if (popupHeader != null) {
            graphics.setClip(0, (popupCenterY - half + 2),
                    130, topPad);
            textRenderer.setFont(0);
            textRenderer.drawText(graphics, popupHeader, headerX, popupCenterY - half + 2 + topPad / 2, popupTextAnchor);
        }
        // The footer blinks: it is drawn on two of every four frames
        if (popupFooter != null && frameCounter % 4 < 2) {
            graphics.setClip(popupLeft, (popupCenterY + half - 2 - bottomPad),
                    130, bottomPad);
            textRenderer.setFont(0);
            if (!focusOnLeft && popupFocus != -1) {
                textRenderer
                        .drawText(graphics, popupFooter, headerX / 2,
                                popupCenterY + half - 2 - bottomPad / 2, 3);
            } else {
                textRenderer.drawText(graphics, popupFooter, headerX,
                        popupCenterY + (popupCurrentHeight - bottomPad) / 2 - 2, popupTextAnchor);
            }
        }
        graphics.setClip(0, 0, 130,
                130);
        if (popupFocus != -1) {
            // On the board the icon follows iconOffsetX from the left; otherwise it is mirrored
            // from the right edge.
            sprites[popupFocusSprite].draw(graphics, 0,
                    focusOnLeft ? iconOffsetX : (130 - iconOffsetX),
                    popupCenterY + popupFullHeight / 2 - 2, 0, 0, 0);
        }
        if (popupMessageIcon != -1 && popupPhase == 2) {
            // popupMessageIcon 1000 draws sprite 15 instead of a frame of sprite 13.
            if (popupMessageIcon == 1000) {
                sprites[15].draw(graphics, 0, iconPad / 2,
                        popupCenterY, 0, 0, 0);
                return;
            }
            sprites[13].draw(graphics, popupMessageIcon,
                    iconPad / 2, popupCenterY, 0, 0, 0);
        }
    }

    private static void closePopup() {
        // -1 means no popup; isPopupOpen tests only this.
        popupType = -1;
        lockInput(0);
    }

    private static boolean isPopupOpen() {
        if (popupType != -1) {
            return true;
        }
        return false;
    }

    private static void addOverlay(AnimatedSprite overlay) {
        insertOverlay(overlay, 0);
    }

    // Keeps the overlay list sorted by layer; equal layers stay in insertion order
    private static void insertOverlay(AnimatedSprite overlay, int layer) {
        // When the list is full, the overlay is dropped and only a console message is printed.
        if (overlayCount == 256) {
            System.out.println("Too many overlays!");
            return;
        }
        overlay.layer = layer;
        int slot = overlayCount;
        while (slot > 0) {
            // New entries go after all entries with an equal or lower layer. Inserting layer 50
            // into layers [0, 0, 60] puts it at slot 2.
            if (overlays[slot - 1].layer > layer) {
                slot--;
            } else {
                break;
            }
        }
        for (int i = overlayCount; i > slot; i--) {
            overlays[i] = overlays[i - 1];
        }
        overlays[slot] = overlay;
        overlayCount++;
    }

    private static void activateOverlay(AnimatedSprite overlay) {
        // The visibility check keeps activeOverlayCount from counting an overlay twice.
        if (!overlay.visible) {
            overlay.visible = true;
            activeOverlayCount++;
        }
    }

    public static void deactivateOverlay(AnimatedSprite overlay) {
        if (overlay.visible) {
            overlay.visible = false;
            activeOverlayCount--;
        }
    }

    private static void removeDeadOverlays() {
        int removed = 0;
        for (int i = 0; i < overlayCount; i++) {
            // Expired overlays are dropped without an update; each survivor is updated once per
            // call.
            if (overlays[i].ticksLeft == 0) {
                if (overlays[i].visible) {
                    activeOverlayCount--;
                }
                overlays[i] = null;
                removed++;
            } else {
                overlays[i].update();
            }
        }
        if (removed > 0) {
            // Survivors are pulled forward in order, so the list stays sorted by layer. next only
            // moves forward, so one pass is enough. For example, [A, null, null, B] becomes [A, B]
            // with overlayCount 2.
            int next = 0;
            for (int i = 0; i < overlayCount; i++) {
                if (overlays[i] == null) {
                    if (next <= i) {
                        next = i + 1;
                    }
                    while (next < overlayCount && overlays[next] == null) {
                        next++;
                    }
                    if (next == overlayCount) {
                        break;
                    }
                    overlays[i] = overlays[next];
                    overlays[next] = null;
                }
            }
            overlayCount -= removed;
        }
    }

    private static void drawOverlays(Graphics graphics) {
        if (showBoardCursor && !bonusActive && !isPopupOpen()) {
            int i = 0;
            // Relies on the layer order: the cursor is drawn above layers up to 50 and below
            // higher layers.
            while (i < overlayCount && overlays[i].layer <= 50) {
                overlays[i].draw(graphics);
                i++;
            }
            drawCursor(graphics);
            while (i < overlayCount) {
                overlays[i].draw(graphics);
                i++;
            }
        } else {
            for (int i = 0; i < overlayCount; i++) {
                overlays[i].draw(graphics);
            }
        }
    }

    private static void clearOverlays() {
        int i = 0;
        while (i < overlayCount) {
            // References are nulled so removed overlays can be collected.
            overlays[i] = null;
            i++;
        }
        activeOverlayCount = 0;
        animCounter = 0;
        overlayCount = 0;
    }

    /**
     * Least significant byte first: 0x01020304 is written as 04 03 02 01. Returns offset + 4.
     */
    private static int writeIntLE(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) (value & 255);
        bytes[offset++] = (byte) (value >>> 8 & 255);
        bytes[offset++] = (byte) (value >>> 16 & 255);
        bytes[offset++] = (byte) (value >>> 24 & 255);
        return offset;
    }

    /**
     * Each byte is masked with 255 to undo sign extension. This is the inverse of writeIntLE and
     * needs offset + 3 inside the array.
     */
    private static int readIntLE(byte[] bytes, int offset) {
        return (bytes[offset++] & 255) | (bytes[offset++] & 255) << 8
                | (bytes[offset++] & 255) << 16 | (bytes[offset] & 255) << 24;
    }

    /** Writes the progress record when save is true, otherwise reads it back. */
    private static void accessSaveData(boolean save) {
        RecordStore store = null;
        try {
            System.out.println("Try to open...");
            store = RecordStore.openRecordStore(gameName, true);
            System.out.println("Enumerate records...");
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                System.out.println(new StringBuffer().append("#").append(frameCounter).append(" SAVE").toString());
                byte[] data = new byte[saveRecordSize];
                int offset = 0;
                // Layout is fixed by position and must match the load branch byte for byte. Each
                // int takes four bytes, as the load offsets assume: six ints at 0..23,
                // statLevels at 24, memoryBestTime at 25, memoryBestPercent at 29, the three text
                // bytes at 33..35 and the flag byte at 36.
                int pos = writeIntLE(data, writeIntLE(data, writeIntLE(data, writeIntLE(data, writeIntLE(data, writeIntLE(data, 0, playSeconds), statCoinsCollected), statBestCombo), statBestScore), statTotalScore), carriedScore);
                data[pos++] = (byte) statLevels;
                int pos2 = writeIntLE(data, writeIntLE(data, pos, memoryBestTime), memoryBestPercent);
                data[pos2++] = mostKindText;
                data[pos2++] = leastKindText;
                data[pos2++] = randomText;
                byte flags = 0;
                if (soundEnabled) {
                    flags = 1;
                }
                if (vibrateEnabled) {
                    flags |= 2;
                }
                // Flag byte: bit 0 is sound, bit 1 vibration, bits 2-3 tipMode (only 0..3
                // survive), bit 4 linksVisited and bit 5 howToPlayShown. The top bits stay clear,
                // so reading the signed byte back with >> 2 gives no sign trouble.
                byte packed = (byte) (flags | (tipMode & 3) << 2);
                if (linksVisited) {
                    packed |= 0x10;
                }
                if (howToPlayShown) {
                    packed |= 0x20;
                }
                data[pos2++] = packed;
                int pos3 = writeIntLE(data, writeIntLE(data, pos2, tipsShown), tipsShownAlt);
                data[pos3++] = galleryFlags;
                for (int i = 0; i < 6; i++) {
                    pos3 = writeIntLE(data, pos3, kindTotals[i]);
                }
                int pos4 = writeIntLE(data, writeIntLE(data, writeIntLE(data, writeIntLE(data, writeIntLE(data, writeIntLE(data, writeIntLE(data, writeIntLE(data, pos3, statLinesFired), statMatches), statCombos), statPlayTime), statRunsOfThree), statRunsOfFour), statRunsOfFive),
                        recordTotal);
                data[pos4++] = (byte) cellCount;
                data[pos4++] = (byte) currentCell;
                // two 4-bit values per level share one byte
                for (int i = 0; i < 60; i++) {
                    // Stars must stay within 0..15 or they spill into the rank bits; e.g. stars 3
                    // with rank 2 is stored as 0x23.
                    data[pos4++] = (byte) (cellVisited[i] + (cellRating[i] << 4));
                }
                for (int i = 0; i < 4; i++) {
                    data[pos4++] = bonusFloorStates[i];
                }
                for (int i = 0; i < 12; i++) {
                    data[pos4++] = floorUnlocked[i];
                }
                data[pos4++] = (byte) unlockedModes;
                data[pos4++] = (byte) trophyFlags;
                data[pos4++] = (byte) achievementFlags;
                data[pos4++] = (byte) medalFlags;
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
                // values. Fields not reset here (language, sound, vibration, tipMode,
                // linksVisited, currentCell) keep their current values.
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
                    playSeconds = readIntLE(record, 0);
                    offset += 4;
                    statCoinsCollected = readIntLE(record, 4);
                    offset += 4;
                    statBestCombo = readIntLE(record, 8);
                    offset += 4;
                    statBestScore = readIntLE(record, 12);
                    offset += 4;
                    statTotalScore = readIntLE(record, 16);
                    offset += 4;
                    carriedScore = readIntLE(record, 20);
                    offset += 4;
                    // The running offset counts the same bytes as the literal indexes, including
                    // the flag byte at 36. It must reach 46 before the loop reads kindTotals
                    // from 46..69.
                    offset++;
                    statLevels = record[24];
                    memoryBestTime = readIntLE(record, 25);
                    offset += 4;
                    memoryBestPercent = readIntLE(record, 29);
                    offset += 4;
                    offset++;
                    mostKindText = record[33];
                    offset++;
                    leastKindText = record[34];
                    offset++;
                    randomText = record[35];
                    offset++;
                    byte flags;
                    soundEnabled = ((flags = record[36]) & 1) != 0;
                    vibrateEnabled = (flags & 2) != 0;
                    tipMode = flags >> 2 & 3;
                    linksVisited = (flags & 0x10) != 0;
                    howToPlayShown = (flags & 0x20) != 0;
                    tipsShown = readIntLE(record, 37);
                    offset += 4;
                    tipsShownAlt = readIntLE(record, 41);
                    offset += 4;
                    offset++;
                    galleryFlags = record[45];
                    for (int i = 0; i < 6; i++) {
                        kindTotals[i] = readIntLE(record, offset);
                        offset += 4;
                    }
                    statLinesFired = readIntLE(record, offset);
                    offset += 4;
                    statMatches = readIntLE(record, offset);
                    offset += 4;
                    statCombos = readIntLE(record, offset);
                    offset += 4;
                    statPlayTime = readIntLE(record, offset);
                    offset += 4;
                    statRunsOfThree = readIntLE(record, offset);
                    offset += 4;
                    statRunsOfFour = readIntLE(record, offset);
                    offset += 4;
                    statRunsOfFive = readIntLE(record, offset);
                    offset += 4;
                    recordTotal = readIntLE(record, offset);
                    offset += 4;
                    // offset is 102 here; the level bytes follow at 104..163, slots at 164..167,
                    // unlocks at 168..179, then unlockedModes, the three award bytes and
                    // languageIndex at 184.
                    cellCount = record[offset++];
                    currentCell = record[offset++];
                    for (int i = 0; i < 60; i++) {
                        cellVisited[i] = (byte) (record[offset] & 0xf);
                        cellRating[i] = (byte) (record[offset++] >> 4);
                    }
                    for (int i = 0; i < 4; i++) {
                        bonusFloorStates[i] = record[offset++];
                    }
                    for (int i = 0; i < 12; i++) {
                        floorUnlocked[i] = record[offset++];
                    }
                    unlockedModes = record[offset++];
                    trophyFlags = record[offset++];
                    achievementFlags = record[offset++];
                    medalFlags = record[offset++];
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
        dirtyPanel = -1;
        backgroundDirty = -1;
        linkChanged = false;
        stopSound();
        selectedLink = 0;
        linksVisited = true;
        // The set linksVisited flag is saved before a link choice can set exitRequested.
        accessSaveData(true);
        drawBottomBar();
        drawWaitBand();
        paintLoadingBar(screenGraphics, 73, 0, 8);
        setState(9);
    }

    private static void releaseLinksScreen() {
        linkArrowSprite = null;
        linkUrls = null;
        linkLabels = null;
        System.gc();
    }

    /**
     * One step runs per call. The even steps run in order (open pack, read the arrows and close
     * the pack, build frames, read URLs and labels), and step 9 moves on. Step 4 relies on the
     * pack opened at step 2.
     */
    private static void loadLinksStep() {
        switch (stateTicks) {
            case 2:
                {
                    openPack("/a", false);
                    break;
                }
            case 4:
                linkArrowSprite = new Sprite();
                linkArrowSprite.load(readPackEntry(0, false), 0);
                closePack();
                break;
            case 6:
                linkArrowSprite.buildModules(0, 0, -1, -1);
                linkArrowSprite.finishLoading();
                break;
            case 8:
                linkUrls = new String[4];
                linkLabels = new String[4];
                // An absent property comes back null. A URL that is null or no longer than 2
                // characters is never opened and shows no prompt.
                linkUrls[0] = GloftPH.getInstance().getAppProperty("URL-BBRK");
                linkUrls[1] = GloftPH.getInstance().getAppProperty("URL-NYN");
                linkUrls[2] = GloftPH.getInstance().getAppProperty("URL-PPTT");
                linkUrls[3] = GloftPH.getInstance().getAppProperty("URL-OPERATOR");
                linkLabels[0] = getString(79);
                linkLabels[1] = getString(80);
                linkLabels[2] = getString(81);
                linkLabels[3] = getString(82);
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
        dirtyPanel = -1;
        // 0x4020 is the 16384 bit or the '5' key bit (32) from mapKey.
        if ((pressedKeys & 0x4020) != 0) {
            if (linkUrls[selectedLink] != null && linkUrls[selectedLink].length() > 2) {
                System.out.println(new StringBuffer().append("->").append(linkUrls[selectedLink]).toString());
                GloftPH.pendingUrl = linkUrls[selectedLink];
                exitRequested = true;
            }
            return;
        }
        // 0x10000 is the bit mapKey gives code -4.
        if ((pressedKeys & 0x10000) != 0) {
            pushState();
            loadMenu(linksExitMenu, 1);
            setState(2);
            dirtyPanel = -1;
            backgroundDirty = -1;
            return;
        }
        // 0x1010 is the 4096 bit or the '4' key, 0x2040 the 8192 bit or the '6' key. The selection
        // wraps over entries 0..3.
        if ((pressedKeys & 0x1010) != 0) {
            dirtyPanel = -1;
            backgroundDirty = -1;
            linkChanged = true;
            selectedLink--;
            if (selectedLink < 0) {
                selectedLink = 3;
            }
            // Clearing the key state makes one press move exactly one entry.
            lockInput(0);
        }
        if ((pressedKeys & 0x2040) != 0) {
            dirtyPanel = -1;
            backgroundDirty = -1;
            linkChanged = true;
            selectedLink++;
            if (selectedLink >= 4) {
                selectedLink = 0;
            }
            lockInput(0);
        }
    }

    private static void paintLoading(Graphics graphics) {
        paintLoadingBar(screenGraphics, 73, stateTicks, 8);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintLinksScreen(Graphics graphics) {
        textRenderer.setFont(13);
        textRenderer.lineSpacing = 2;
        if (backgroundDirty != 0) {
            // After a selection change the first pass only repaints the backdrop and returns.
            // backgroundDirty stays set, so the next pass draws the gradient and the entry.
            if (linkChanged) {
                drawWaitBand();
                linkChanged = false;
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            backgroundDirty = 0;
            // blue gradient from both the top and the bottom edge
            for (int i = 0; i < 66; i++) {
                // Blue rises from 0 at each edge to 255 at row 65; e.g. row 13 gets 13*255/65 =
                // 51.
                screenGraphics.setColor(i * 255 / 65);
                screenGraphics.drawLine(0, i, 130, i);
                screenGraphics.drawLine(0, 130 - i, 130, 130 - i);
            }
            // Entry 3 draws an image resource and a wrapped label. The others draw pack entry
            // selectedLink+1 from "/a", whose entry 0 holds the arrows.
            if (selectedLink == 3) {
                try {
                    logoImage = Image.createImage("/g");
                } catch (Exception e) {}
                screenGraphics.drawImage(logoImage, 65, 28, Graphics.HCENTER | Graphics.VCENTER);
                short[] lines = textRenderer.wrapText(linkLabels[selectedLink], 82);
                textRenderer.drawWrapped(screenGraphics, linkLabels[selectedLink], lines, 65, 65, 0, -1, 3);
                // The logo is released after each draw and loaded again on the next full repaint.
                logoImage = null;
            } else {
                openPack("/a", false);
                Sprite logo;
                (logo = new Sprite()).load(readPackEntry(selectedLink + 1, false), 0);
                closePack();
                logo.draw(screenGraphics, 0, 65, 56, 0, 0, 0);
                System.gc();
                if (linkLabels[selectedLink] != null) {
                    textRenderer.drawText(screenGraphics, linkLabels[selectedLink], 65, 119, 3);
                }
            }
            // keyPressed ignores input while freezeTicks is positive, so presses right after a full
            // redraw are dropped.
            lockInput(2);
        }
        if (dirtyPanel != 0) {
            dirtyPanel = 0;
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            arrowSprite.draw(graphics, 0, 129, 128, 0, 0, 0);
            int bounce;
            // This makes a triangle wave over 8 frames: 0,1,2,3,4,3,2,1. The arrows move in and
            // out by up to 4 pixels.
            if ((bounce = frameCounter % 8) >= 4) {
                bounce = 8 - bounce;
            }
            linkArrowSprite.draw(graphics, 0, bounce, 65, 0, 0, 0);
            linkArrowSprite.draw(graphics, 1, 130 - bounce, 65, 0, 0, 0);
            // The prompt blinks, visible in 4 of every 8 frames, and only for an entry with a
            // usable URL.
            if (frameCounter % 8 < 4 && linkUrls[selectedLink] != null && linkUrls[selectedLink].length() > 2) {
                if (selectedLink == 3) {
                    String text = getString(77);
                    textRenderer.setText(text);
                    // + binds tighter than &, so the whole padded size is masked to 0..255. E.g.
                    // width 60 with padding 3 gives 66 and a box at x = (130-66)/2 = 32.
                    int width = Sprite.maxLineWidth + 2 * textRenderer.paddingX[0] & 0xff;
                    int height = Sprite.lastHeight + textRenderer.paddingY[0] & 0xff;
                    graphics.setColor(16711680);
                    // Entry 3 puts its box 50 pixels below centre, under the logo and wrapped
                    // text.
                    graphics.fillRect((130 - width) / 2, (130 - height) / 2 + 50, width, height);
                    textRenderer.drawText(graphics, text, 65, 115, 3);
                    return;
                }
                String text = getString(78);
                textRenderer.setText(text);
                int width = Sprite.maxLineWidth + 2 * textRenderer.paddingX[0] & 0xff;
                int height = Sprite.lastHeight + textRenderer.paddingY[0] & 0xff;
                graphics.setColor(16711680);
                graphics.fillRect((130 - width) / 2, (130 - height) / 2, width, height);
                textRenderer.drawText(graphics, text, 65, 64, 3);
            }
        }
    }

    /** Queues a tip for the given trigger unless it was already shown or queued. */
    private static void queueTip(int trigger) {
        // tipMode 0 disables tips. 1 checks tipsShown; any other value checks tipsShownAlt.
        if (tipMode == 0) {
            return;
        }
        int tipId = 0;
        int shown;
        if (tipMode == 1) {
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
            if (tipQueue[i] == tipId) {
                return;
            }
        }
        tipQueue[tipQueueCount] = tipId;
        tipTriggers[tipQueueCount] = trigger;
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
        if (tipQueue[tipQueueCount] == 4) {
            lines[0] = getString(231);
            lines[1] = getString(232);
            titleId = 230;
        } else if (tipQueue[tipQueueCount] == 8) {
            lines[0] = getString(228);
            lines[1] = getString(229);
            titleId = 227;
        } else if (tipQueue[tipQueueCount] == 16) {
            lines[0] = getString(225);
            lines[1] = getString(226);
            titleId = 224;
        }
        openBlockingPopup(2);
        popupTileIcon = tipTriggers[tipQueueCount];
        setOptions(lines);
        setPopupHeader(getString(titleId));
        measurePopup();
        tipsShown |= tipQueue[tipQueueCount];
        tipsShownAlt |= tipQueue[tipQueueCount];
        setBorderColors(-2722923, -4894091);
        setPopupMode(3, 3);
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
        // boardKindCounts.
        int maxPerType = boardHeight * boardWidth / tileTypeCount;
        int attempts = 0;
        int[] counts = new int[6];
        System.arraycopy(boardKindCounts, 0, counts, 0, 6);
        if (gameMode == 3) {
            counts[collectKind] /= 2;
        }
        int type;
        int accepted;
        do {
            type = shuffledKinds[randomInt(tileTypeCount)];
            // The candidate sits on the board only while hasMatchAt runs. The previous value is
            // restored, so the board is unchanged on return.
            int previous = cellTypes[cell];
            cellTypes[cell] = type;
            accepted = (!hasMatchAt(x, y) ? 1 : 0) & (counts[type] < maxPerType ? 1 : 0);
            cellTypes[cell] = previous;
            attempts++;
        } while (accepted == 0 && attempts < 7);
        return type;
    }

    private static void resetProgress() {
        for (int i = 0; i < 6; i++) {
            kindTotals[i] = 0;
        }
        playSeconds = 0;
        statCoinsCollected = 0;
        statLinesFired = 0;
        statMatches = 0;
        statCombos = 0;
        statBestCombo = 0;
        statBestScore = 0;
        statTotalScore = 0;
        statPlayTime = 0;
        statHints = 0;
        statRunsOfThree = 0;
        statRunsOfFour = 0;
        statRunsOfFive = 0;
        statLevels = 0;
        carriedScore = 0;
        recordTotal = 0;
        tipsShown = 0;
        tipsShownAlt = 0;
        unlockedModes = 0;
        memoryBestPercent = 0;
        memoryBestTime = -1;
        galleryFlags = 0;
        mostKindText = -1;
        leastKindText = -1;
        randomText = -1;
        howToPlayShown = false;
        trophyFlags = 0;
        achievementFlags = 0;
        medalFlags = 0;
        cellCount = 0;
        for (int i = 0; i < 60; i++) {
            cellVisited[i] = 0;
            cellRating[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            bonusFloorStates[i] = 2;
        }
        for (int i = 0; i < 12; i++) {
            floorUnlocked[i] = 0;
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
                soundStreams[i] = new ByteArrayInputStream(data);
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
            if (vibrateEnabled && System.currentTimeMillis() - lastVibrateTime > 500L) {
                Display.getDisplay(GloftPH.getInstance()).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
            return;
        }
        if (soundEnabled && sound >= 0) {
            stopSound();
            // sound is never negative here, so every sound plays as MIDI.
            int typeIndex = sound >= 0 ? 2 : 1;
            try {
                // reset rewinds the shared stream to its start, so each play reads the whole
                // sound.
                soundStreams[sound].reset();
                player = Manager.createPlayer(soundStreams[sound], mimeTypes[typeIndex]);
                if (player != null) {
                    player.realize();
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevel);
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
        freezeTicks = frames;
        keyState = 0;
        pressedKeys = 0;
        buttonsPrevious = 0;
        pendingPresses = 0;
        pendingReleases = 0;
        keyHistoryHead = 0;
        keyHistoryCount = 0;
    }

    /**
     * Presses are dropped while freezeTicks is positive; releases are always recorded.
     */
    public final void keyPressed(int keyCode) {
        if (freezeTicks > 0) {
            return;
        }
        int key = mapKey(keyCode);
        pendingPresses |= key;
        // This is a 32-entry ring: head wraps with & 0x1f and the count stops at 32, so a full
        // buffer overwrites the oldest key. Unmapped keys are stored as 0.
        keyHistory[keyHistoryHead] = key;
        keyHistoryHead = keyHistoryHead + 1 & 0x1f;
        if (keyHistoryCount < 32) {
            keyHistoryCount++;
        }
    }

    /**
     * Repeats set the press bit again but never enter the key buffer.
     */
    public final void keyRepeated(int keyCode) {
        if (freezeTicks > 0) {
            return;
        }
        pendingPresses |= mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        pendingReleases |= mapKey(keyCode);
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
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }

    // Applies the key presses and releases collected since the last frame.
    private static void updateKeys() {
        if (freezeTicks > 0) {
            freezeTicks--;
        }
        keyState &= ~pendingReleases;
        keyState |= pendingPresses;
        // Keeps a release pending for a key that was also pressed this frame, so a press and
        // release inside one frame still shows the key as held for one frame and drops it on the
        // next.
        pendingReleases &= pendingPresses;
        pendingPresses = 0;
        // Only keys that went down since the last call, so holding a key reports it once.
        pressedKeys = keyState & ~buttonsPrevious;
        buttonsPrevious = keyState;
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

    // Builds the string end offsets by scanning for 0 terminators; bytes 1 and 2 escape the
    // following byte.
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
        resourceName = fileName;
        try {
            System.gc();
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(fileName);
            System.gc();
            resourceCount = resourceAsStream.read() & 0xff;
            resourceCount += (resourceAsStream.read() & 0xff) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceAsStream.read() & 0xff;
                resourceOffsets[i] += (resourceAsStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceAsStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceAsStream.read() & 0xff) << 24;
            }
            if (preload) {
                resourceBlobs = new byte[resourceCount][];
                // The last offset only marks the end of the final entry, so there are
                // resourceCount - 1 entries; a zero-size entry stays null.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceBlobs[i] = new byte[size];
                        resourceAsStream.read(resourceBlobs[i]);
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
        resourceName = null;
        resourceOffsets = null;
        resourceBlobs = null;
        resourceCount = 0;
        System.gc();
    }

    private static byte[] readPackEntry(int index, boolean copy) {
        // Entry i spans resourceOffsets[i] up to resourceOffsets[i + 1], so valid indices are 0 to
        // resourceCount - 2; anything else and empty entries return null.
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceBlobs != null) {
                if (copy) {
                    byte[] result = new byte[size];
                    System.arraycopy(resourceBlobs[index], 0, result, 0, size);
                    return result;
                }
                // Without copy the caller shares the preloaded array, and changes to it persist.
                return resourceBlobs[index];
            }
            byte[] result = null;
            try {
                InputStream resourceAsStream;
                // header: 2-byte entry count followed by a 4-byte offset per entry
                (resourceAsStream = "a".getClass().getResourceAsStream(resourceName)).skip(2 + 4 * resourceCount + resourceOffsets[index]);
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
        countTiles();
        dirtyPanel = -1;
        backgroundDirty = -1;
        clearOverlays();
        score = backupScore;
        displayedScore = -1;
        timeLimit = backupSpeed;
        lastDrawnTime = -1;
        goalReached = false;
        comboCount = 0;
        comboTiles = 0;
        roundCoins = 0;
        roundComboTurns = 0;
        rankTimer = 0;
        roundBestCombo = 0;
        timerTicks = 0;
        System.arraycopy(backupCellTypes, 0, cellTypes, 0, 56);
        System.arraycopy(backupCellFlags, 0, tilesBackup, 0, 56);
        System.arraycopy(backupCellStates, 0, cardValues, 0, 56);
        System.arraycopy(backupCellDepths, 0, cellHitCount, 0, 56);
        System.arraycopy(backupBonusSlots, 0, boardKindCounts, 0, 6);
        System.arraycopy(backupCellTimers, 0, bakedTypes, 0, 56);
        System.arraycopy(backupCellOffsets, 0, cardHideTicks, 0, 56);
        System.arraycopy(backupCellSeeds, 0, cellStates, 0, 56);
        meterValue = backupLives;
        meterTarget = backupLevel;
        statLevels = backupCombo;
    }

    private static void updateDemo() {
        demoStep++;
        // The board is saved only once, before the first round, so restoreDemoState returns to the
        // state from before the demo.
        if (demoStep == 1 && demoRound == 0) {
            System.arraycopy(cellTypes, 0, backupCellTypes, 0, 56);
            System.arraycopy(tilesBackup, 0, backupCellFlags, 0, 56);
            System.arraycopy(cardValues, 0, backupCellStates, 0, 56);
            System.arraycopy(cellHitCount, 0, backupCellDepths, 0, 56);
            System.arraycopy(boardKindCounts, 0, backupBonusSlots, 0, 6);
            System.arraycopy(bakedTypes, 0, backupCellTimers, 0, 56);
            System.arraycopy(cardHideTicks, 0, backupCellOffsets, 0, 56);
            System.arraycopy(cellStates, 0, backupCellSeeds, 0, 56);
            backupScore = score;
            backupSpeed = timeLimit;
            backupLives = meterValue;
            backupLevel = meterTarget;
            backupCombo = statLevels;
            // Image.createImage(width, height) gives a mutable image, which paintDemo requires
            // before drawing into it.
            demoImage = Image.createImage(130, 130);
        }
        if (demoStep == 2) {
            resetCellTypes();
            setRoundState(3);
        }
        // Same as roundState != 2 || timerTicks < 2: the board keeps updating until phase 2 has
        // lasted two frames.
        if (roundState != 2 || roundState == 2 && timerTicks < 2) {
            update();
        }
        // Same as roundState == 2 && timerTicks >= 2, the end of one demo round.
        if (roundState == 2 && (roundState != 2 || timerTicks >= 2)) {
            demoRound++;
            if (demoRound < demoRoundCount) {
                // Going back to step 2 resets the board and phase for the next round without
                // saving the board again.
                demoStep = 2;
                timerTicks = 0;
                return;
            }
            setRoundState(19);
            setState(4);
            demoImage = null;
            demoStep = 0;
            demoRound = 0;
            System.gc();
            restoreDemoState();
        }
    }

    private static void paintDemo(Graphics graphics) {
        try {
            if (demoImage != null && demoImage.isMutable()) {
                paintScreen(demoImage.getGraphics());
            }
            // The caption panel is drawn only during the first two rounds.
            if (demoRound <= 1) {
                graphics.setColor(-601386);
                graphics.fillRect(0, 120, 130, 9);
                graphics.setColor(-1);
                graphics.fillRect(0, 121, 130, 0);
                setBorderColors(-2722923, -2722923);
                drawPopupFrame(graphics, 0, 65, 12, 12, 60);
                textRenderer.setFont(11);
                textRenderer.drawText(graphics, getString(115), 65, 61, 3);
            }
            // Passes the last round index as the maximum, so the final round shows as complete.
            paintLoadingBar(graphics, 73, demoRound, demoRoundCount - 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void startTransition() {
        setState(255);
    }

	// ============================================================
	// START-UP (states 0 and 1)
	// ============================================================

	/** The last load step of state 0; drawLoading shows stepIndex against it. */
	private static final int LOAD_STEPS = 48;

	/**
	 * One load step a frame: the save record, the strings of the language, the sounds, then every
	 * entry of the "/p" pack (sprites[0..37], the three fonts, the arrows, the effects and the help
	 * animation pages). Ends in the sound question (menu entries 56 and 57), with the language menu
	 * over it on the first run.
	 */
	private static void runLoadPhase()
	{
		if (stateTicks == 0)
		{
			backgroundImage = Image.createImage(130, 130);
			screenGraphics = backgroundImage.getGraphics();
			sprites = new Sprite[39];
			for (int i = 0; i < cellXPositions.length; i++)
			{
				cellXPositions[i] = BOARD_CELL * i;
			}
			for (int i = 0; i < cellYPositions.length; i++)
			{
				cellYPositions[i] = BOARD_CELL * i;
			}
			// Erase width of the time label that drawTime repaints
			timeLabelWidth = 24;
			stepIndex = 0;
			return;
		}

		switch (stepIndex)
		{
			case 0:
				accessSaveData(false);
				// No language saved yet: this is the first run, and nothing is saved through
				// saveProgress until the language menu has been answered.
				if (languageIndex == -1)
				{
					detectLanguage();
					languageChosen = false;
				}
				break;
			case 1:
				setLanguage(languageIndex);
				String version = GloftPH.getInstance().getAppProperty(versionKey);
				if (version != null)
				{
					versionText = version;
				}
				break;
			case 2:
				loadSounds();
				break;
			case 3:
				openPack("/p", true);
				break;
			case LOAD_STEPS - 1:
				howToPlayData = readPackEntry(stepIndex - 4, true);
				closePack();
				// The marker of floor f stands on the centre of frame 1 + f of the map overlay.
				int[] bounds = new int[4];
				for (int f = 0; f < 8; f++)
				{
					sprites[38].getBounds(bounds, 1 + f, 0, 0, 0, 0, 0);
					floorMarkerX[f] = (bounds[0] + bounds[2]) >> 9;
					floorMarkerY[f] = (bounds[1] + bounds[3]) >> 9;
				}
				break;
			case LOAD_STEPS:
				stepIndex = -1;
				loadMenu(new int[] {55, 56, 57, 70, 64}, 1);
				setState(2);
				if (!languageChosen)
				{
					pushMenu(firstRunLanguageMenu);
				}
				return;
			default:
				Sprite sprite = new Sprite();
				sprite.load(readPackEntry(stepIndex - 4, false), 0);
				switch (stepIndex - 4)
				{
					case 38:
						textRenderer = sprite;
						break;
					case 39:
						titleFont = sprite;
						break;
					case 40:
						scoreFont = sprite;
						break;
					case 41:
						arrowSprite = sprite;
						break;
					case 42:
						effectSprite = sprite;
						break;
					default:
						sprites[stepIndex - 4] = sprite;
						break;
				}
				break;
		}
		stepIndex++;
	}

	/**
	 * Uses Graphics only: the fonts and sprites are still being loaded.
	 */
	private static void drawLoading(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 130, 130);
		paintLoadingBar(g, 73, stepIndex, LOAD_STEPS);
	}

	/**
	 * The title screen after the sound question: music 0 loops (stepIndex -2 holds the frame rate)
	 * until a key opens the main menu.
	 */
	private static void runIntroPhase()
	{
		if (stateTicks == 0)
		{
			stepIndex = -2;
			playSoundLoop(0, -1);
			return;
		}
		if (pressedKeys != 0)
		{
			resetState();
			setState(2);
			loadMenu(mainMenu, 1);
		}
	}

	private static void drawIntro(Graphics g)
	{
		if (backgroundDirty != 0)
		{
			backgroundDirty = 0;
			drawMenuBackground(-1, true);
		}
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// "Press a key" blinks, four frames of every eight
		if (frameCounter % 8 < 4)
		{
			textRenderer.setFont(5);
			textRenderer.drawText(g, getString(102), 65, 68, 3);
		}
	}

	/**
	 * Draws a bar 80 pixels wide at row y, filled value / max; value is clamped to 0..max. It is
	 * drawn in the popup frame's colour, over black or over the white wait band.
	 */
	private static void paintLoadingBar(Graphics g, int y, int value, int max)
	{
		if (value > max)
		{
			value = max;
		}
		if (value < 0)
		{
			value = 0;
		}
		g.setColor(-2722923);
		g.drawRect(24, y, 81, 5);
		g.fillRect(25, y + 1, 80 * value / max, 4);
	}

	// ============================================================
	// ABOUT SCREEN (state 6)
	// ============================================================

	/**
	 * Main-menu entry 6: opens the about screen, where the version scrolls up.
	 */
	private static void openAboutScreen()
	{
		scrollPos = 0;
		textRenderer.wrapText(versionText, 114);
		// The text scrolls in from under the frame and out over its top, then starts again
		totalScrollHeight = 93 + Sprite.wrapLines[0] * ((textRenderer.glyphData[0] & 0xff) + textRenderer.lineSpacing);
		pushState();
		setState(6);
	}

	private static void updateAboutScreen()
	{
		dirtyPanel = -1;
		scrollPos++;
		if (scrollPos > totalScrollHeight)
		{
			scrollPos = 0;
		}
		// Any key goes back to the menu where the screen was opened
		if (pressedKeys != 0)
		{
			popState();
			backgroundDirty = -1;
			dirtyPanel = -1;
		}
	}

	private static void drawScrollText(Graphics g)
	{
		if (backgroundDirty != 0)
		{
			backgroundDirty = 0;
			drawMenuBackground(-1, false);
			titleFont.drawText(screenGraphics, getString(6), 65, 8, 3);
			drawSoftKeys(screenGraphics, 63, 70);
		}
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Clipped to the inside of the frame, y 22 to 114
		g.setClip(6, 22, 118, 93);
		textRenderer.setFont(12);
		short[] lines = textRenderer.wrapText(versionText, 114);
		textRenderer.drawWrapped(g, versionText, lines, 65, 115 - scrollPos, 0, -1, 17);
		g.setClip(0, 0, 130, 130);
	}

	// ============================================================
	// STATS PAGES AND RESULT ROWS
	// ============================================================

	/**
	 * Ends the running game without touching the state stack; the caller unwinds it.
	 */
	private static void endCurrentGame()
	{
		memoryPicture = null;
		clearOverlays();
		stopSound();
		System.gc();
	}

	/**
	 * Page pageIndex of the stats: 0 the records, 1 the memory game's best, 2 the tiles
	 * collected of each kind.
	 */
	private static void drawStats()
	{
		switch (pageIndex)
		{
			case 0:
				drawStatRow(36, 106, Integer.toString(statBestScore));
				drawStatRow(48, 120, Integer.toString(statCombos));
				drawStatRow(60, 137, Integer.toString(recordTotal));
				drawStatRow(72, 136, Integer.toString(carriedScore));
				break;
			case 1:
				drawStatRow(48, 218, memoryBestPercent + "%");
				drawStatRow(60, 219, memoryBestTime == -1 ? "-" : formatTime(memoryBestTime, false));
				break;
			default:
				for (int i = 0; i < 6; i++)
				{
					int x = 20 + 45 * (i % 3);
					int y = 45 + 36 * (i / 3);
					drawTile(screenGraphics, i, x, y, true);
					textRenderer.drawText(screenGraphics, Integer.toString(kindTotals[i]), x, y + 12, 17);
				}
				break;
		}
	}

	/**
	 * A label on the left and its value on the right, into the back buffer. The labels use the
	 * caller's palette 12 and the values palette 10.
	 */
	private static void drawStatRow(int y, int textId, String value)
	{
		textRenderer.drawText(screenGraphics, getString(textId), 10, y, 20);
		textRenderer.setFont(10);
		textRenderer.drawText(screenGraphics, value, 120, y, 24);
		textRenderer.setFont(12);
	}

	/** "m:ss", as drawTime shows it: 65 gives "1:05". */
	private static String formatTime(int seconds, boolean flag)
	{
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}

	// ============================================================
	// THE ROUND (state 4)
	// ============================================================

	/** Pixels a swapped or falling tile moves per frame, and the frames a 15-pixel slide takes. */
	private static final int SLIDE_STEP = 5;
	private static final int SLIDE_TICKS = TILE_SIZE / SLIDE_STEP;

	/** Frames a direction key has been held, for the cursor's key repeat. */
	private static int keyRepeatTicks;

	/**
	 * One tick of the round, by sub-state (roundState). Sub-states 0 to 4 are the match modes'
	 * turn: 0 the cursor, 1 a tile picked, 3 the check after a swap or a fall, 2 the clearing
	 * (updateClearing), 4 the fall; a turn ends in endTurn.
	 */
	private static void update()
	{
		// The right soft key, or an interruption (pauseGame), opens the pause menu
		if (pauseRequest == 2 || (pressedKeys & 0x10000) != 0)
		{
			pauseRequest = -1;
			if (openPauseMenu())
			{
				return;
			}
		}

		if (roundState <= 4)
		{
			// A second every 12 ticks; the time of modes 0 to 3 runs down and fills the meter
			if (!goalReached && ++secondTicks >= 12)
			{
				secondTicks = 0;
				playSeconds++;
				if (countdownRunning && gameMode < 4 && timeLimit > 0)
				{
					timeLimit--;
				}
			}
			if (gameMode != 8)
			{
				meterTarget = timeLimit * 1000 / maxEnergy;
			}
		}

		switch (roundState)
		{
			case 255:
			case 19:
				updateMessage();
				break;
			case 20:
				updateStage();
				break;
			case 0:
				if (!boardEvaluated)
				{
					evaluateBoard();
				}
				if (goalReached || timeLimit == 0)
				{
					endRound();
					break;
				}
				// Undo snapshot 0 is the board the puzzle starts with
				if (gameMode == 4 && layoutLoaded)
				{
					saveState();
					paintUndoButtons(screenGraphics);
				}
				if (tipQueueCount > 0 && !isPopupOpen())
				{
					showNextTip();
					break;
				}
				undoMove();
				// A refused swap slides back while the player goes on
				if (animCounter > 0)
				{
					animCounter--;
					animateTiles(SLIDE_STEP);
				}
				processKeyRepeat();
				int tile = cellTypes[cursorCol + cursorRow * 8];
				if ((pressedKeys & 0x4020) != 0 && tile != 25 && isNotBlank(tile))
				{
					timerTicks = 0;
					setRoundState(1);
				}
				break;
			case 1:
				// A direction swaps the picked tile with its neighbour: 1 left, 2 right, 3 up, 4 down
				int direction = 0;
				if ((pressedKeys & 0x1010) != 0)
					direction = 1;
				else if ((pressedKeys & 0x2040) != 0)
					direction = 2;
				else if ((pressedKeys & 0x404) != 0)
					direction = 3;
				else if ((pressedKeys & 0x900) != 0)
					direction = 4;
				if (direction != 0)
				{
					if (swapTile(direction, cursorCol, cursorRow, true))
					{
						heldTileA = cursorCol + cursorRow * 8;
						heldTileB = heldTileA + (direction == 1 ? -1 : direction == 2 ? 1 : direction == 3 ? -8 : 8);
						cascadeCount = 0;
						timerTicks = 0;
						setRoundState(3);
					}
				}
				else if ((pressedKeys & 0xc020) != 0)
				{
					// Fire or back puts the tile down
					setRoundState(0);
				}
				break;
			case 3:
				if (animateTiles(SLIDE_STEP))
				{
					break;
				}
				scanMatches();
				if (cascadeCount == 0)
				{
					// An item (0x80) swapped with a tile of another kind clears every tile of
					// that kind, and itself
					int item = (cellTypes[heldTileA] & 0x80) != 0 ? heldTileA : heldTileB;
					int other = heldTileA + heldTileB - item;
					if ((cellTypes[item] & 0x80) != 0 && isValidTile(cellTypes[item], other))
					{
						for (int i = 0; i < 56; i++)
						{
							if ((cellTypes[i] & 0xff) == cellTypes[other])
							{
								cellStates[i] = 1;
							}
						}
						cellStates[item] = 1;
						itemSwapped = true;
					}
				}
				if (comboCount > 0 || itemSwapped)
				{
					// Only a swap that clears something counts as a move
					if (cascadeCount++ == 0)
					{
						actionCount++;
					}
					timerTicks = 0;
					setRoundState(2);
				}
				else if (cascadeCount == 0)
				{
					// Nothing lined up: the two tiles are swapped back
					int back = heldTileB - heldTileA;
					swapTile(back == -1 ? 1 : back == 1 ? 2 : back == -8 ? 3 : 4, heldTileA % 8, heldTileA / 8, true);
					animCounter = SLIDE_TICKS;
					timerTicks = 0;
					setRoundState(0);
				}
				else
				{
					endTurn();
				}
				break;
			case 2:
				updateClearing();
				break;
			case 4:
				applyGravity();
				timerTicks = 0;
				setRoundState(3);
				break;
			case 17:
				// No move left: a new board. Cells emptied by collected pieces stay holes.
				for (int i = 0; i < 56; i++)
				{
					if (cellTypes[i] == 26)
					{
						cellKinds[i] = 26;
					}
				}
				generateBoard();
				backgroundDirty = -1;
				dirtyPanel = -1;
				timerTicks = 0;
				setRoundState(0);
				break;
			case 6:
				advanceSweep();
				break;
			case 7:
				advanceReveal();
				break;
			case 8:
			case 36:
				updateResults();
				break;
			case 18:
				tickWait();
				break;
			case 21:
				updateRewardScreen();
				break;
			case 35:
				updateMemoryGame();
				break;
		}

		// updateClearing and updateStage wait for the active overlays to finish
		removeDeadOverlays();
		tickCooldowns();
	}

	/**
	 * After the last fall of a turn: the board is evaluated again, a puzzle (gameMode 4) is won
	 * once no tile of kinds 0 to 5 is left and keeps an undo snapshot, and the round goes on or
	 * ends.
	 */
	private static void endTurn()
	{
		cascadeCount = 0;
		heldTileA = -1;
		heldTileB = -1;
		evaluateBoard();
		if (gameMode == 4)
		{
			goalReached = true;
			for (int i = 0; i < 56; i++)
			{
				if ((cellTypes[i] & 0x3f) < TILE_KIND_MAX)
				{
					goalReached = false;
				}
			}
		}
		if (goalReached || timeLimit == 0)
		{
			endRound();
		}
		else
		{
			timerTicks = 0;
			// With no move left the board is reshuffled, but a puzzle is lost
			setRoundState(hintCount > 0 ? 0 : gameMode == 4 ? 7 : 17);
		}
		if (gameMode == 4)
		{
			saveState();
			paintUndoButtons(screenGraphics);
		}
	}

	/**
	 * A won round sweeps the board (6); a lost one, out of time in the quest, shows the loss (7).
	 * Free play out of time ends with its results too.
	 */
	private static void endRound()
	{
		timerTicks = 0;
		setRoundState(goalReached || !isQuestMode ? 6 : 7);
	}

	/**
	 * Moves the cursor by the direction keys, inside the board; a held key repeats after 4
	 * frames, every other frame. pressedKeys is left as it is.
	 */
	private static void processKeyRepeat()
	{
		int keys = pressedKeys;
		if ((keys & 0x3d54) != 0)
		{
			keyRepeatTicks = 0;
		}
		else if ((keyState & 0x3d54) != 0 && ++keyRepeatTicks >= 4 && keyRepeatTicks % 2 == 0)
		{
			keys = keyState;
		}
		int col = cursorCol;
		int row = cursorRow;
		if ((keys & 0x404) != 0 && cursorRow > 0)
			cursorRow--;
		if ((keys & 0x900) != 0 && cursorRow < boardHeight - 1)
			cursorRow++;
		if ((keys & 0x1010) != 0 && cursorCol > 0)
			cursorCol--;
		if ((keys & 0x2040) != 0 && cursorCol < boardWidth - 1)
			cursorCol++;
		// drawCursor eases the cursor to its new cell over 3 frames
		if (col != cursorCol || row != cursorRow)
		{
			cursorSlide = 3;
		}
	}

	/**
	 * Puts the cursor on a cell at once, and centres the board (its origin boardX,
	 * boardY) under the HUD: every board-size change is followed by this call.
	 */
	private static void setCursor(int col, int row)
	{
		cursorCol = col;
		cursorRow = row;
		cursorDrawX = cellXPositions[col] + CURSOR_CENTER_OFFSET;
		cursorDrawY = cellYPositions[row] + CURSOR_CENTER_OFFSET;
		cursorSlide = 0;
		boardX = 10 + (8 - boardWidth) * BOARD_CELL / 2;
		boardY = 16 + (7 - boardHeight) * BOARD_CELL / 2;
	}

	/**
	 * Writes where each card flies in from into cardTargetX/Y (the caller swaps them with the
	 * homes). variant / 2 picks one of 12 patterns: 0 to 8 gather the cards on one of nine points
	 * of the board, 9 mirrors the board left to right, 10 top to bottom, 11 both.
	 */
	private static void initPositions(int variant)
	{
		int pattern = variant / 2;
		for (int i = 0; i < 56; i++)
		{
			int x = cardX[i];
			int y = cardY[i];
			if (pattern < 9)
			{
				x = pattern % 3 * 52;
				y = pattern / 3 * 45;
			}
			if (pattern == 9 || pattern == 11)
			{
				x = 105 - x;
			}
			if (pattern == 10 || pattern == 11)
			{
				y = 90 - y;
			}
			cardTargetX[i] = x;
			cardTargetY[i] = y;
		}
	}

	/**
	 * Pushes the cards near (x, y) away from it, by strength / distance pixels (at most a cell);
	 * settleTiles pulls them back home.
	 */
	private static void repelTiles(int x, int y, int strength)
	{
		for (int i = 0; i < 56; i++)
		{
			int dx = cardX[i] - x;
			int dy = cardY[i] - y;
			int distance = Math.abs(dx) + Math.abs(dy);
			if (distance > 0)
			{
				int push = Math.min(strength / distance, TILE_SIZE);
				cardX[i] += dx * push / distance;
				cardY[i] += dy * push / distance;
			}
		}
	}

	// ============================================================
	// BOARD DRAWING
	// ============================================================

	/**
	 * The back buffer holds the background, the cells and every card at rest, and the HUD; the
	 * moving cards, the item marks, the overlays and the cursor are drawn over it every frame.
	 */
	private static void paintScreen(Graphics g)
	{
		switch (roundState)
		{
			case 8:
				paintScores(g);
				return;
			case 18:
				paintResult(g);
				return;
			case 21:
				drawRewardScreen(g);
				return;
			case 36:
				drawScoreboard(g);
				return;
			case 255:
			case 20:
			case 19:
				paintTransition(g);
				return;
			case 35:
				if (backgroundDirty != 0)
				{
					rebuildRoundBuffer(screenGraphics);
				}
				paintBoard(g);
				return;
			default:
				if (backgroundDirty != 0)
				{
					rebuildRoundBuffer(screenGraphics);
				}
				updateRoundBuffer();
				backgroundDirty = 0;
				g.drawImage(backgroundImage, 0, 0, 0);
				drawTiles(g);
				showBoardCursor = true;
				drawOverlays(g);
				return;
		}
	}

	/**
	 * Rebuilds the whole round screen in the buffer: background, every cell, and the HUD.
	 */
	private static void rebuildRoundBuffer(Graphics g)
	{
		sprites[1].draw(g, 0, 0, 0, 0, 0, 0);
		for (int i = 0; i < 56; i++)
		{
			bakedTypes[i] = -1;
		}
		drawBoard();
		displayedScore = -1;
		lastDrawnTime = -1;
		if (gameMode == 4)
		{
			paintUndoButtons(g);
		}
	}

	/**
	 * Bakes into the buffer each cell that changed: a card on its way is taken out of its cell
	 * (bakedTypes -2), a card at rest is drawn in (bakedTypes its code).
	 */
	private static void drawBoard()
	{
		for (int i = 0; i < 56; i++)
		{
			int col = i % 8;
			int row = i / 8;
			if (col >= boardWidth || row >= boardHeight)
			{
				continue;
			}
			int x = boardX + cellXPositions[col];
			int y = boardY + cellYPositions[row];
			if (!isSettled(i))
			{
				if (bakedTypes[i] != -2)
				{
					drawCellBackground(screenGraphics, i, x, y);
					bakedTypes[i] = -2;
				}
			}
			else if (bakedTypes[i] != cellTypes[i] || cardHideTicks[i] > 0)
			{
				drawCellBackground(screenGraphics, i, x, y);
				drawTile(screenGraphics, cellTypes[i], x + 7, y + 7, false);
				bakedTypes[i] = cellTypes[i];
				if (cardHideTicks[i] > 0)
				{
					cardHideTicks[i]--;
				}
			}
		}
	}

	private static boolean isSettled(int i)
	{
		return cardX[i] == cardTargetX[i] && cardY[i] == cardTargetY[i] && cellDelay[i] == 0;
	}

	/**
	 * One 15x15 cell with no card, top-left at (x, y), into the buffer: the background, then the
	 * cell (frame 3 of sprites[28] while it has a layer, frame 4 once it is cleared), or in the
	 * memory game a found card's piece of the picture. A hole (26) shows the background only.
	 */
	private static void drawCellBackground(Graphics g, int cell, int x, int y)
	{
		drawClipped(x, y, BOARD_CELL, BOARD_CELL);
		if (cellTypes[cell] == 26)
		{
			return;
		}
		if (gameMode == 5 && (cellTypes[cell] & 0x8000) != 0)
		{
			sprites[28].draw(g, 11, x, y, 0, 0, 0);
			if (memoryPicture != null)
			{
				memoryPicture.drawFrameAt(g, cell % 8 + cell / 8 * boardWidth, x, y, 0);
			}
			return;
		}
		sprites[28].draw(g, cellFlags[cell] > 0 ? 3 : 4, x, y, 0, 0, 0);
	}

	/**
	 * Draws the cards that are not in the buffer (moving, or not baked yet), and the animated
	 * marks of the items, which cannot be baked.
	 */
	private static void drawTiles(Graphics g)
	{
		for (int i = 0; i < 56; i++)
		{
			if (i % 8 >= boardWidth || i / 8 >= boardHeight)
			{
				continue;
			}
			int x = boardX + cardX[i] + 7;
			int y = boardY + cardY[i] + 7;
			if (!isSettled(i) || cardHideTicks[i] > 0 || bakedTypes[i] != cellTypes[i])
			{
				drawTile(g, cellTypes[i], x, y, false);
			}
			drawTileEffect(g, cellTypes[i], x, y);
		}
	}

	/**
	 * The tile for code centred on (cx, cy): kinds 0 to 5 (items too) are sprites[32 + kind], the
	 * blocker 21 is sprites[22], and a face-down card (25 in the memory game) sprites[25]. A
	 * cleared cell (0x8000), an empty cell and a hole draw nothing.
	 */
	private static void drawTile(Graphics g, int code, int cx, int cy, boolean flag)
	{
		int kind = code & 0x3f;
		if ((code & 0x8000) != 0)
		{
			return;
		}
		if (kind < TILE_KIND_MAX)
		{
			sprites[32 + kind].draw(g, 0, cx, cy, 0, 0, 0);
		}
		else if (kind == 21)
		{
			sprites[22].draw(g, 0, cx, cy, 0, 0, 0);
		}
		else if (kind == 25 && gameMode == 5)
		{
			sprites[25].draw(g, 0, cx, cy, 0, 0, 0);
		}
	}

	/**
	 * The animated mark of an item, centred on (cx, cy): effect 0 on a line item (0x1000), effect
	 * 2 on an item (0x80).
	 */
	private static void drawTileEffect(Graphics g, int code, int cx, int cy)
	{
		if ((code & 0x8000) != 0)
		{
			return;
		}
		if ((code & 0x1000) != 0)
		{
			effectSprite.drawFrame(g, 0, frameCounter, cx, cy, 0, 0, 0);
		}
		else if ((code & 0x80) != 0)
		{
			effectSprite.drawFrame(g, 2, frameCounter, cx, cy, 0, 0, 0);
		}
	}

	/**
	 * The round's HUD in the buffer, after the changed cells: the score, the time, and the meter
	 * (the score's progress in gameMode 8, the time left in the other match modes).
	 */
	private static void updateRoundBuffer()
	{
		drawBoard();
		drawScore();
		drawTime(screenGraphics);
		if (gameMode == 8)
		{
			drawMeter(screenGraphics);
		}
		else if (gameMode != 5)
		{
			drawAlertMeter(screenGraphics);
		}
	}
}
