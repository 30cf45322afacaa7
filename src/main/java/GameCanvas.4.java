import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int[] cellX = new int[8];
    public static int[] slotCounts = new int[8];

    public static final int[] frameColors = {4037322, 10733026, 4037322};
    public static final int[] buttonShadeB = {16375779, 16176095, 16176095};
    public static final int[] buttonShadeC = {6167730, 11430655, 6167730};
    public static final int[] buttonShadeD = {4049562, 10740421, 4049562};
    public static final int[] borderColors = {16376799, 16179155, 16179155};

    public static final int[] accentFillColors = {6205980, 11468650, 6205980};
    public static final int[] flashColors = {-65536, -8421505, -1470459,
                                              -16746752, -16776961, -65281};

	public static final int[] directionBits = {'a', '!', '\u0001','A'};

    public static final int[] itemX={20, 63, 107, 22, 63, 107};

    public static final int[] altRowOffsets={34, 38, 34, 72, 74, 72};

    public static boolean isActive;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int animTick;
    public static int screenState2;

	public static int[] cursorSpriteIdsA = {5,22,24,26,36,63,64};
	public static int[] exitTileIds = {70,30,5,29,31,32,0,7,63,64};
    public static int[] endSequence={36,37,38,70,64};
    public static int[] ironTiles={46,47,48,63,64};
    public static int[] bushTiles={33,34,35,63,64};
    public static int[] crateTiles={52,53,54,63,64};

	public static int[] renderBuffer;
    public static int[] slotIds = new int[8];
    public static int[][] tileRows = new int[8][];
    public static int[] slotTimers = new int[8];

    public static boolean inSubScreen;
    public static int[] history;
    public static int saveFlagX=0, awardsA=0;
    public static int achievementBits=0;

    public static int elapsedTicks,cursorX,cursorY,
                detailId,scrollOffset;
    public static byte cursorState=0;
    public static byte[] dataBuffer=new byte[4];
    public static byte[] floorUnlocked=new byte[12];
    public static int recordTotal=0;

    public static byte[] cellVisited = new byte[60];
    public static byte[] cellRating  = new byte[60];
    public static int cellCount=0,
    	               currentCell;

    public static boolean isTimedMode, isNewGame;

    public static int lastCell=-1, lastFloor=-1;

    public static int prevFloor, curFloor;

    // First cell of the current 15-cell block and the cell just past it
    public static int dragStartX, dragEndX;
    public static byte currentRating;

    public static int scoreGain, nextFloor, unlockedRow, unlockedItem, bonusSlot;
    public static boolean canSkip;

    // Map marker movement in 8.8 fixed point
    public static int animFromX,animFromY,animToX,animToY,
    	         animStepX,animStepY;

    public static boolean floorComplete = false;

    public static int[] cellOwners = new int[56];
    public static int[] comboCounts = new int[5];

    public static int boardOriginX, boardOriginY;
    public static int screenState;
    public static int timerTicks;
    public static int rewardFlags=0;
    public static int difficulty;
    public static int levelNumber;
    public static int actionCount;
	public static int score;
	public static int introCounter;
    public static int comboCount2;
    public static boolean hasPendingMove;
    public static int frameSpeed=1;
    public static int timeLimit;

    public static final int[] ratingThresholds = {2,3,4,5,2,3,5,6,6,4,3,6};
    public static int[][] textTable = new int[16][56];
    public static boolean drawnOnce;
    public static int pressedKeys;
    public static int dirtyPanel;
    public static int cursorIndex;

	public static Sprite textRenderer;
	public static Sprite titleFont;
	public static Sprite[] sprites;
	public static Sprite arrowSprite;
	public static Sprite effectSprite;

    private static void drawLevelMap(Graphics g){
    	if (cursorIndex!=0){
			cursorIndex=0;
			clearOverlays();

			drawnOnce=false;

			drawMenuScreen(-1, false);
			int A = dragStartX/15;
			titleFont.drawText(screenGraphics, getItemText(171+A*4),
					   65, 8, 3);

			int slot = dragStartX;
			for (int i = 0; i < 3; i++){
				int globalfr = (curFloor/2)*3+i;
				String stt = "\"" + getItemText(187 + globalfr) + "\"";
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
    			textRenderer.setVariant(10);
    			textRenderer.drawText(screenGraphics, stt,  65, ytt+7, 17);
    			if (slot < cellCount){
    				for (int i2 = 0; i2 < 5; i2++){
    					int xtt = 10+i2*114/5;
    					drawCharacterSlot(screenGraphics, slot+i2, xtt, ytt, false);
    				}
    			}
    			else{
    				screenGraphics.setColor(0xFFAAAAAA);
    				screenGraphics.fillRect(11, ytt+14+1, 108, 16);
    				screenGraphics.drawRect(9, ytt+14-1, 111, 19);

    				sprites[10].setVariant(0);
    				sprites[10].paintFrame(screenGraphics, 5, 65, ytt+14+9, 0, 0, 0);

    			}
    			slot +=5;
    		}
			drawFooterBar((currentCell-dragStartX)%5);
			drawSoftKeys(screenGraphics, 63, 64);
    	}
		if (dirtyPanel!=0){
			dirtyPanel=0;
			g.drawImage(backgroundImage,0,0,20);

			int A2 = (currentCell-dragStartX)/5;
			int X3 = 10+((currentCell-dragStartX)%5)*114/5;
			int Y2 = 16+A2*84/3;

			drawCharacterSlot(g, currentCell, X3, Y2, true);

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

    		layoutBoard();

    		currentCell = 0;

    		startCellMode();

    		lastCell = currentCell;
    	}
		else {
			int p=0;
			while (p<cellCount && cellVisited[p]!=0) {
				p++;
			}
			if (p==cellCount) {
				if (cellCount==60 && dataBuffer[3]==1){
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
					difficulty = 5;
					curFloor++;
					score = 0;
					countTiles();
					setState(4);
				    levelNumber = curFloor/2;
				    isTimedMode=true;
				    lastCell = -1;
				    lastFloor = levelNumber;
					startNewGame2();
				}

			}
			else {
				layoutBoard();

				if (currentCell==lastCell) {
					int p2 = (currentCell/5)*5;
					int count = 0;
					for (int i=0; i<5; i++){
						if (cellVisited[p2+i]==1){
							count++;
						}
					}
					int r = 0;
					while (r==0){
						if (count==4){
							currentCell = p2+ randomInt(5);
							r = (currentCell!=lastCell)?1:0;
						}
						else{
							currentCell = p2+ randomInt(5);
							r = (currentCell!=lastCell && cellVisited[currentCell]!=1)?1:0;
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


	private static void layoutBoard(){
		dragStartX = (curFloor/2)*15;
		dragEndX = dragStartX+15;
		currentCell = dragEndX-1;

		for (int i=dragStartX; i<dragEndX; i++){
			if (cellVisited[i]==0){
				currentCell = i;
				break;
			}
		}

		dirtyPanel = -1;
		cursorIndex = -1;
		setState(16);
	}


	private static void startCellMode(){
	    difficulty = currentCell%5;
	    score = 0;
	    countTiles();
	    setState(4);
	    levelNumber = currentCell/5;
	    isTimedMode=true;
	    startNewGame2();
	}


	private static void rateCell(){

		int extra = GameCanvas.levelNumber/3+1;

		final int[] scores = {0,500*extra,1500*extra,2500*extra};

		currentRating = 0;
		scoreGain = 0;

		switch (GameCanvas.difficulty){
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
			if (actionCount <= ratingThresholds[GameCanvas.levelNumber]+2) currentRating=3;
			else if (actionCount <= ratingThresholds[GameCanvas.levelNumber]+4) currentRating=2;
			else if (actionCount <= ratingThresholds[GameCanvas.levelNumber]+6) currentRating=1;
		break;
		}

		if (currentRating > GameCanvas.cellRating[GameCanvas.currentCell]){
			scoreGain = scores[currentRating] - scores[GameCanvas.cellRating[GameCanvas.currentCell]];
			recordTotal += scoreGain;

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
					achievementBits |= 0x02;
				}

			}
		}
	}


	private static boolean resolveCell(){
		boolean extend= false;

		nextFloor = -1;
		unlockedRow = -1;
		unlockedItem = -1;
		bonusSlot = -1;

	    if (GameCanvas.difficulty==5){
	      extend = true;
	      if (GameCanvas.dataBuffer[GameCanvas.levelNumber]==0){
	    	  GameCanvas.dataBuffer[GameCanvas.levelNumber] = 1;
	    	  if (GameCanvas.levelNumber<3){
	    		  GameCanvas.cellCount +=5;
	    		  int fl = GameCanvas.cellCount/5-1;
	    		  if (floorUnlocked[fl]==0) floorUnlocked[fl] = 1;

	    		  nextFloor = 2*(GameCanvas.levelNumber+1);
	    		  bonusSlot = 1+2*GameCanvas.levelNumber;
	    	  }
	    	  else {
	    		  bonusSlot = 1+2*GameCanvas.levelNumber;
	    		  floorComplete = true;
	    	  }
	      }
	    }
	    else{
	      if (currentRating > GameCanvas.cellRating[GameCanvas.currentCell]){
	    	  GameCanvas.cellRating[GameCanvas.currentCell] = currentRating;
	      }
			if (hasPendingMove && GameCanvas.cellVisited[GameCanvas.currentCell]==0){
				GameCanvas.cellVisited[GameCanvas.currentCell] = 1;

				int count = 0;
				// Count the cleared cells of the current block
				for (int k = GameCanvas.dragStartX; k < GameCanvas.dragEndX; k++){
					if (k <= GameCanvas.cellCount){
						if (GameCanvas.cellVisited[k]==1) {
							count ++;
						}
					}
				}

	    		if (count == 15) {
	    			int floor = GameCanvas.currentCell/15;
	    			int bit = (1 << floor);

	    			if ((GameCanvas.saveFlagX & bit) == 0){
	    				GameCanvas.awardsA |= bit;
	    			}
	    			extend = true;

	    			if (GameCanvas.dataBuffer[floor] == 2){
						GameCanvas.dataBuffer[floor] = 0;

						nextFloor = 2*floor+1;
	    			}
	    		}
	    		else if (count%5==0){
	    			GameCanvas.cellCount +=5;
	    			unlockedRow = GameCanvas.cellCount/5-1;
	    			if (floorUnlocked[unlockedRow]==0) floorUnlocked[unlockedRow] = 1;

	    			switch (unlockedRow){
	    			case 1:
	    				unlockedItem = 13;
		      	    	rewardFlags |= 0x01;
	    			break;
	    			case 4:
	    				unlockedItem = 16;
		      	    	rewardFlags |= 0x02;
	    			break;
	    			case 7:
	    				unlockedItem = 15;
		      	    	rewardFlags |= 0x04;
	    			break;
	    			case 10:
	    				unlockedItem = 14;
		      	    	rewardFlags |= 0x08;
	    			break;
	    			case 2:bonusSlot = 0;break;
	    			case 5:bonusSlot = 2;break;
	    			case 8:bonusSlot = 4;break;
	    			case 11:bonusSlot = 6;break;
	    			}
	      	    }
	    	}
	    }
  	    if (GameCanvas.cellCount > 60) GameCanvas.cellCount = 60;

  	    if (bonusSlot!=-1) {
  	    	GameCanvas.cursorState |= 1<<bonusSlot;
  	    }
		return extend;
	}


	private static void finishCell(){
		if (unlockedRow == -1 && unlockedItem == -1 && bonusSlot == -1 && nextFloor == -1 &&
			!floorComplete){
 			resumeAfterMove(canSkip);
 			return;
 		}

 	    dirtyPanel = -1;
 	    cursorIndex = -1;
 	    setState(17);
	}


	private static void handleCursorInput(){
		dirtyPanel = -1;
		int prevVal = currentCell;

		if ((pressedKeys&0x900)!=0){
			currentCell += 5;
			if (currentCell >= dragEndX || currentCell >= cellCount) currentCell -= 5;
		}

		if ((pressedKeys&0x404)!=0){
			currentCell -= 5;
			if (currentCell < dragStartX) currentCell += 5;
		}

		if ((pressedKeys&0x1010)!=0){
			currentCell -=1;
			if (currentCell < dragStartX){
				currentCell = dragEndX-1;
				if (currentCell>=cellCount) currentCell = cellCount-1;
			}
		}

		if ((pressedKeys&0x2040)!=0){
			currentCell +=1;
			if (currentCell >= dragEndX || currentCell >= cellCount) currentCell = dragStartX;
		}

		if (prevVal!=currentCell){
			drawFooterBar((currentCell-dragStartX)%5);
			drawSoftKeys(screenGraphics, 63, 64);
		}

    	if ((pressedKeys&0x14020)!=0){
    		clearOverlays();
    		startCellMode();
    		return;
    	}
		if ((pressedKeys&0x8000)!=0) {
			clearOverlays();
			cursorIndex = -1;
			dirtyPanel = -1;
			popState();
		}

		removeDeadOverlays();
	}

    private static void drawTitleScreen(Graphics g){
    	if (cursorIndex!=0){
			cursorIndex=0;

			drawMenuScreen(-1, false);

			String titt = "";
			if (isNewGame) titt = getItemText(1);
			else titt = getItemText(2);

			titleFont.drawText(screenGraphics, titt,
					   65, 8, 3);

			sprites[6].paintFrame(screenGraphics, 0, 0, 121, 0, 0, 0);

			String stt = getItemText(199);
			textRenderer.lineSpacing = 1;
			textRenderer.setVariant(0x0c);
			short[] shs= textRenderer.measureLines(stt,74);
			textRenderer.drawWrappedText(screenGraphics, stt, shs,
										 46, 67,
						0, -1, 6);

			drawSoftKeys(screenGraphics, 70, 65);
    	}
		if (dirtyPanel!=0){
			dirtyPanel=0;
			g.drawImage(backgroundImage,0,0,20);
		}
    }


    private static void handleTitleInput(){
		if ((pressedKeys&0x14020)!=0){
			if (isNewGame){
    		    advanceFloor();
    		    return;
			}
			cellCount = 5;
			floorUnlocked[0] = 1;
			cursorIndex = -1;
			dirtyPanel = -1;
			setState(14);
		}
    }

    private static void drawStatusBar(){
    	drawMenuScreen(0, false);

		titleFont.drawText(screenGraphics, getItemText(2),
				   65, 8, 3);

		sprites[9].paintFrame(screenGraphics, 0, 1, 16, 0, 0, 0);
		textRenderer.setVariant(5);
		textRenderer.drawText(screenGraphics, getItemText(137) + " " + recordTotal,
				65, 22, 17);

		for (int i=0; i<8; i++){
			if (isFloorOpen(i)){
				sprites[38].setVariant(0);
				if (i>0){
					sprites[38].paintFrame(screenGraphics, 9+i-1, 1, 16, 0, 0, 0);
				}
			}
			else sprites[38].setVariant(1);
			sprites[38].paintFrame(screenGraphics, 1+i, 1, 16, 0, 0, 0);
		}
    }


    private static void drawFloorLabel(){
		screenGraphics.setColor(-601386);
		screenGraphics.fillRect(0, 104, 130, 17);

		if (isFloorOpen(1)){
			arrowSprite.paintFrame(screenGraphics, 1, 0, 112, 0, 0, 0);
			arrowSprite.paintFrame(screenGraphics, 2, 129, 112, 0, 0, 0);
		}

		textRenderer.setVariant(4);
		String fls = getItemText(171+2*curFloor)+" - "+getItemText(171+2*curFloor+1);
		short[] shs= textRenderer.measureLines(fls,116);
		textRenderer.lineSpacing = 1;

		textRenderer.drawWrappedText(screenGraphics, fls, shs,
						 65, 112, 0, -1, 3);
	}


    private static void drawMapScreen(Graphics g){
    	if (cursorIndex!=0){
			cursorIndex=0;

			drawStatusBar();
			drawFloorLabel();
			drawSoftKeys(screenGraphics, 63, 64);
    	}
		g.drawImage(backgroundImage,0,0,20);
		sprites[38].setVariant(2);
		sprites[38].paintFrame(g, 1+curFloor, 1, 16, 0, 0, 0);

		int floorNX = 1+cellX[prevFloor];
		int floorNY = 16+slotCounts[prevFloor];
		int floorNX2 = 1+cellX[curFloor];
		int floorNY2 = 16+slotCounts[curFloor];

		if (curFloor != prevFloor){
			Sprite.drawDashedLine(g, floorNX2, floorNY2, floorNX, floorNY, -39254, 2, frameCounter%6);
		}

		sprites[38].paintFrame(g, 16, floorNX, floorNY, 0, 0, 0);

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
			cursorIndex = -1;
			dirtyPanel = -1;
			popState();
		}

    	if ((pressedKeys&0x14020)!=0){
    		startMoveAnim(curFloor);
    	}
    }


	private static void startMoveAnim(int newFloor){
		dirtyPanel = -1;
		cursorIndex = -1;
		curFloor = newFloor;

		if (prevFloor==-1){
			animFromX = 65*256;
			animFromY = 16*256;
		}
		else {
			animFromX = (1+cellX[prevFloor])<<8;
			animFromY = (16+slotCounts[prevFloor])<<8;
		}

		animToX = (1+cellX[newFloor])<<8;
		animToY = (16+slotCounts[newFloor])<<8;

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
				layoutBoard();
			}
			else{
				difficulty = 5;
				score = 0;
				countTiles();
				setState(4);
			    levelNumber = curFloor/2;
				isTimedMode=true;
				startNewGame2();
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
		if (cursorIndex!=0){
			cursorIndex=0;
			drawStatusBar();
			drawFloorLabel();
		}

		if (dirtyPanel!=0){
			dirtyPanel=0;
			g.drawImage(backgroundImage,0,0,20);

			int floorNX = animFromX >> 8;
			int floorNY = animFromY >> 8;
			sprites[38].paintFrame(g, 16, floorNX, floorNY, 0, 0, 0);
		}
	}


	private static boolean isFloorOpen(int floor){
		if (floor%2==0){
			if ((floor/2)*15 < cellCount) return true;
			else return false;
		}
		else{
			if (dataBuffer[floor/2] != 2) return true;
			else return false;
		}
	}


    private static void resumeAfterMove(boolean canSkip){
    	if (nextFloor!=-1){
    		curFloor = nextFloor;
    	}

		if (isNewGame){
    		advanceFloor();
    	}
    	else{
    		if (canSkip){
	    		cursorIndex = -1;
				dirtyPanel = -1;
	    		popState();

				if (floorComplete) popState();
	    	}
	    	else {
	    		layoutBoard();
	    	}
    	}
    }


	private static void updateScreen(){

		if (animTick==0){
    		playSoundOnce(7);
    	}

    	if (pressedKeys!=0){
    		stopSound();
    		resumeAfterMove(nextFloor!=-1||floorComplete);
    		if (floorComplete) floorComplete = false;
    	}
	}


    private static void drawResultScreen(Graphics g){
    	if (cursorIndex!=0){
			cursorIndex=0;

			textRenderer.lineSpacing = 1;
			drawMenuScreen(-1, false);

			titleFont.drawText(screenGraphics, getItemText(2),
					   65, 8, 3);

			if (floorComplete){
				sprites[6].paintFrame(screenGraphics, 0, 0, 121, 0, 0, 0);

				String stt = getItemText(200);
				textRenderer.setVariant(0x0c);
				short[] shs= textRenderer.measureLines(stt,74);
				textRenderer.drawWrappedText(screenGraphics, stt, shs,
											 46, 65,
							0, -1, 6);

			}
			else if (nextFloor!=-1){
				String stt = getItemText(214)+"\u0001\f"+getItemText(171+2*nextFloor)+
							"\u0001\u00ff";
				short[] shs= textRenderer.measureLines(stt,114);
				textRenderer.setVariant(1);

				textRenderer.drawWrappedText(screenGraphics, stt, shs,
											 65, 68,
							0, -1, 3);
			}
			else {
				String stt = "";
				if (unlockedRow != -1){
					stt = stt + getItemText(213)+"\u0001\f"+getItemText(187+unlockedRow)+
						"\u0001\u00ff\n\n";
				}
				if (unlockedItem!=-1){
					stt = stt + getItemText(211)+"\u0001\f"+getItemText(unlockedItem)+
					"\u0001\u00ff\n";
				}

				short[] shs= textRenderer.measureLines(stt,114);
				textRenderer.setVariant(1);
				textRenderer.drawWrappedText(screenGraphics, stt, shs,
											 65, 68,
							0, -1, 3);
			}

			textRenderer.setVariant(5);
			textRenderer.drawText(screenGraphics, getItemText(102),
						65, 125, 3);

    	}
		if (dirtyPanel!=0){
			dirtyPanel=0;

			g.drawImage(backgroundImage,0,0,0);
		}
	}


    private static void setLastKey(int k){
		screenState=k;
	}


    private static void tickCooldowns(){
		if (GameCanvas.difficulty==0){
			GameCanvas.hasPendingMove = true;
			for (int i=0; i<5; i++){
				if (comboCounts[i]>1) comboCounts[i]--;
				if (comboCounts[i]==0) GameCanvas.hasPendingMove = false;
			}
      	}
	}

    private static boolean canAcceptInput(){
    	if (screenState2!=4) return false;
		if (screenState==255) return false;
		if (isPopupOpen()) return false;

		if (screenState==8
	            || screenState==36
	            || (screenState==35 && GameCanvas.hasPendingMove)
	            || screenState==18) return false;
	    else if (screenState==17
	            || screenState==21
	            || (screenState==6 && GameCanvas.timerTicks>=200)) return false;

    	return true;
    }


    private static boolean enterScreen(){
    	if (!canAcceptInput()){
    		if (isPopupOpen()) {
    			for (int i=0; i<56; i++) GameCanvas.cellOwners[i] = -1;
    		}
    		return false;
    	}

    	stopSound();
		System.gc();

    	for (int i=1; i<=GameCanvas.exitTileIds.length-3; i++){
      	    int tkid = GameCanvas.exitTileIds[i]&(~0x30000);
      	    if (tkid==32){
      	    	if (GameCanvas.isTimedMode && !GameCanvas.isNewGame) GameCanvas.exitTileIds[i] &= ~0x20000;
      	    	else GameCanvas.exitTileIds[i] |= 0x20000;
      	    }
       	    if (tkid==31){
      	    	if (GameCanvas.difficulty == 8 || GameCanvas.difficulty == 9) GameCanvas.exitTileIds[i] |= 0x20000;
      	    	else GameCanvas.exitTileIds[i] &= ~0x20000;
      	    }
		}

        pushState();
    	loadMenu(GameCanvas.exitTileIds, 1);
    	setState(5);

		drawTiles(screenGraphics);
		drawOverlays(screenGraphics);
		return true;
	}
}
