import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public static int[] slotCounts = new int[8];
  public static final int[] C_BOXSHADOW = {4037322, 10733026, 4037322};
  public static final int[] C_HILITE = {16375779, 16176095, 16176095};
  public static final int[] C_FRAMEDARK = {6167730, 11430655, 6167730};
  public static final int[] C_CELLBASE = {4049562, 10740421, 4049562};
  public static final int[] C_CELLLIGHT = {16376799, 16179155, 16179155};
  public static final int[] C_CELLSHADOW = {6205980, 11468650, 6205980};
  public static final int[] LIFE_COLORS = {
    -65536, -8421505, -1470459, -16746752, -16776961, -65281
  };
  public static final int[] DIR_CHARS = {
    97, 33, 1, 65
  };

  // HUD item positions for items 0-5
  public static final int[] ITEM_POS_X = {
    20, 63, 107, 22, 63, 107
  };
  public static final int[] ITEM_POS_Y = {
    34, 38, 34, 72, 74, 72
  };

  public static boolean suspended = false;
  public static boolean exitRequested = false;
  public static Image phase;
  public static Graphics screenGfx;
  public static int F_FRAMECNT;
  public static int timers;

  // Menu definitions: entry 0 is the title, the last two are the soft key commands.
  // The low 16 bits of an entry hold its text id, the upper bits hold flags.
  public static int[] menuCursor = {
    0, 1, 2, 3, 4, 5, 74, 29, 6, 7, 70, 64
  };
  public static int[] savedCursor = {
    3, 13, 16, 15, 14, 63, 64
  };
  public static int[] loadCursor = {
    4, 17, 18, 19, 20, 21, 63, 64
  };
  public static int[] protectCursor = {
    5, 22, 24, 26, 36, 63, 64
  };
  public static int[] cheatCursor = {
    70, 30, 5, 29, 31, 32, 0, 7, 63, 64
  };
  public static int[] languageCursor = {
    36, 37, 38, 63, 64
  };
  public static int[] soundCursor = {
    36, 37, 38, 70, 64
  };
  public static int[] loadLevelCursor = {
    49, 50, 51, 63, 64
  };
  public static int[] titleMenuCursor = {
    21, 44, 45, 63, 64
  };
  public static int[] movesSubCursor = {
    46, 47, 48, 63, 64
  };
  public static int[] gameOverCursor = {
    33, 34, 35, 63, 64
  };
  public static int[] timeSubCursor = {
    52, 53, 54, 63, 64
  };
  public static int[] currentMenu;
  public static int keyForTriple;
  public static byte[] seqCursor = new byte[20];
  public static byte useCachedLevel = 0;
  public static int phaseH = 0;
  public static int mapLen;
  public static int selectableCount;
  public static int pressedTimer = 0;
  public static int[] menuIndexStack = new int[8];
  public static int lastSaveSlot = -1;
  public static boolean F_DLGACTIVE;
  public static int selectAnimTimer = 0;
  public static int menuX;
  public static int leftCommand;
  public static int rightCommand;
  public static int F_SELLANG = -1;
  public static final String[] F_LANGCODES = {"en", "fr", "es", "de", "it", "pt"};
  public static Sprite mainSprite;
  public static int listOffset;
  public static int listCount;
  public static int listStep;
  public static final int[] itemTable = {233, 0, 234, 361, 234, 362, 235, 224, 235, 227, 235, 230, 235, 222, 235, 220, 236,
      8, 236, 9, 236, 10, 236, 11, 236, 12, 236, 14};
  public static boolean F_SELRESULT;
  public static byte[] headerBytes = new byte[4];
  public static int tileIdBefore = 0;
  public static boolean hardMode;
  public static boolean F_ANIMFRAME;
  public static int selCursor;
  public static int selectedMap;
  public static int startScreen = 7;
  public static int[] textLineOffsets = new int[56];
  public static int gameState;
  public static int infoPage;
  public static int current_level;
  public static int elapsedTime;
  public static int score;
  public static int bestScore;
  public static int levelIndex;
  public static int moveCount;
  public static int menuG = 1;
  public static int frameTimer;
  public static boolean F_INGAME = false;
  public static byte changeLevelOn = -1;
  public static int[][] levelGrid = new int[16][56];
  public static boolean languageConfirmed = true;
  public static boolean newItemSeen = false;
  public static boolean soundOn = false;
  public static boolean current_exit_level = true;
  public static int G_TESTCTR;
  public static int dirtyX;
  public static int dirtyY;
  public static Sprite menuFont;
  public static Sprite titleFont;
  public static Sprite[] sprites;
  public static Sprite arrowSprite;
  public static Sprite effectSprite;

  private static void drawMenuItems(Graphics g, boolean p) {
    int j = p ? 113 : (130 - phaseH) / 2 + 4;
    menuFont.scale = 1;
    int height = (mapLen - 1) * 10 + useCachedLevel * (menuFont.scale + (menuFont.charWidths[0] & 0xff));
    int k = 68 - height / 2 - 10;
    if (currentMenu[0] == 3) {
      k = 52 - height / 2 - 10;
    }
    if ((currentMenu[0] & 0xffff) != 70) {
      if (F_DLGACTIVE) {
        menuFont.setFrame(0);
        menuFont.scale = 1;
        menuFont.drawTextCentered(g, menuItemText(currentMenu[0] & 0xffff), 65, 20, 3);
      } else {
        int _2 = 8;
        String s = menuItemText(currentMenu[0] & 0xffff);
        if (s.indexOf("\n") != -1) {
          _2 = 18;
        }
        titleFont.drawTextCentered(g, s, 65, _2, 3);
      }
    }
    int l = currentMenu.length - 3;
    int _4 = j;
    int _3 = 1;
    for (int i = 1; i <= l; i++) {
      int x = _4;
      if (currentMenu == menuCursor && !newItemSeen && (currentMenu[i] & 0xffff) == 74) {
        x -= 8;
      }
      int item = currentMenu[i];
      if ((item & 0x20000) != 0) {
        continue;
      }
      if ((item & 0x10000) != 0) {
        menuFont.setFrame(6);
      } else if ((item & 0xffff) == 74) {
        menuFont.setFrame(8);
      } else if ((item & 0x40000) != 0) {
        menuFont.setFrame(10);
      } else {
        menuFont.setFrame(4);
      }
      int i1;
      if ((i1 = seqCursor[i] - seqCursor[i - 1]) == 0) {
        menuFont.drawText(g, menuItemText(item & 0xffff), x, k + _3 * 10 + seqCursor[i] * (menuFont.scale + menuFont.charWidths[0] & 0xff),
            p ? 10 : 6);
      } else {
        menuFont.drawTextCentered(g, menuItemText(item & 0xffff), x, k + _3 * 10 + seqCursor[i - 1] * (menuFont.scale + menuFont.charWidths[0] & 0xff)
            + i1 * (menuFont.scale + menuFont.charWidths[0] & 0xff) / 2, p ? 10 : 6);
      }
      if (item == 74) {
        menuX = k + _3 * 10 + seqCursor[i - 1] * (menuFont.scale + menuFont.charWidths[0] & 0xff)
            + i1 * (menuFont.scale + menuFont.charWidths[0] & 0xff) / 2;
      }
      _3++;
    }
    if (currentMenu == titleMenuCursor) {
      String s1 = getString(43);
      menuFont.setFrame(12);
      menuFont.scale = 1;
      menuFont.setText(s1, 116);
      menuFont.drawTextBox(screenGfx, s1, Sprite.centerX, 65, 68 - height - 10, 0, -1, 33);
    }
  }

  private static void drawCursor(Graphics g, boolean p) {
    if (selectableCount <= 0) {
      return;
    }
    int j;
    int arrowX = j = p ? 113 : (130 - phaseH) / 2 + 4;
    if (currentMenu == menuCursor && !newItemSeen) {
      arrowX -= 8;
      if (currentMenu[keyForTriple] == 74) {
        j = arrowX;
      }
    }
    menuFont.scale = 1;
    int height = (mapLen - 1) * 10 + useCachedLevel * (menuFont.scale + menuFont.charWidths[0] & 0xff);
    int k = 68 - height / 2 - 10;
    if (currentMenu[0] == 3) {
      k = 52 - height / 2 - 10;
    }
    int _3 = currentMenu[keyForTriple];
    // index among the visible entries
    int _nTriple = keyForTriple;
    for (int i5 = 1; i5 < keyForTriple; i5++) {
      if ((currentMenu[i5] & 0x20000) != 0) {
        _nTriple--;
      }
    }
    int l = seqCursor[_nTriple] - seqCursor[_nTriple - 1];
    int _4;
    if (l > 0) {
      _4 = k + _nTriple * 10 + seqCursor[_nTriple - 1] * (menuFont.scale + menuFont.charWidths[0] & 0xff)
          + l * (menuFont.scale + menuFont.charWidths[0] & 0xff) / 2;
    } else {
      _4 = k + _nTriple * 10 + seqCursor[_nTriple] * (menuFont.scale + menuFont.charWidths[0] & 0xff);
    }
    String s = menuItemText(_3 & 0xffff);
    menuFont.measureText(s);
    int frame;
    if (pressedTimer > 0) {
      frame = 7;
    } else if ((_3 & 0xffff) == 74) {
      frame = 9;
    } else if ((_3 & 0x10000) != 0) {
      frame = 7;
    } else {
      frame = 5;
    }
    menuFont.setFrame(frame);
    int k1 = j - 7;
    if (p) {
      k1 -= Sprite.cursorOffset;
    }
    if (l > 0) {
      menuFont.drawTextCentered(g, s, j, _4, p ? 10 : 6);
    } else {
      menuFont.drawText(g, s, j, _4, p ? 10 : 6);
    }
    sprites[27].paintFrameAt(g, 1, F_FRAMECNT % 8, k1, _4, 0, 0, 0);
    if (selectAnimTimer > 0) {
      effectSprite.paintFrameAt(g, 2, (6 - selectAnimTimer) % 6, k1 - 4, _4 - 4, 0, 0, 0);
      selectAnimTimer--;
    }
    if (currentMenu == menuCursor && !newItemSeen && F_FRAMECNT % 8 < 4) {
      if (F_SELLANG != 1) {
        arrowSprite.paintFrame(g, 19, arrowX, menuX, 0, 0, 0);
      } else {
        try {
          arrowSprite.paintFrame(g, 25, arrowX, menuX, 0, 0, 0);
        } catch (Exception e) {
          System.out.println("eraoare la frame-ul de new");
        }
      }
    }
    if (currentMenu == savedCursor && (_3 & 0x10000) != 0) {
      String s1 = getString(215);
      menuFont.setFrame(12);
      menuFont.scale = 1;
      menuFont.setText(s1, 116);
      menuFont.drawTextBox(g, s1, Sprite.centerX, 65, 110, 0, -1, 33);
    }
  }

  // Returns the text of a menu item; items 22, 24 and 26 show their current setting
  private static String menuItemText(int i) {
    if (i == 22) {
      return getString(soundOn ? i : (i + 1));
    }
    if (i == 24) {
      return getString(current_exit_level ? i : (i + 1));
    }
    if (i == 26) {
      return getString(i + menuG);
    }
    return getString(i);
  }

  private static void updateSoftKeys() {
    leftCommand = currentMenu[currentMenu.length - 2];
    rightCommand = currentMenu[currentMenu.length - 1];
    if ((currentMenu[keyForTriple] & 0x10000) != 0) {
      if (leftCommand == 64) {
        leftCommand = 70;
      }
      if (rightCommand == 64) {
        rightCommand = 70;
      }
    }
    drawBottomBar();
    drawSoftKeys(screenGfx, leftCommand, rightCommand);
  }

  private static void handleMenuKeys() {
    if (selectableCount > 0) {
      int j = keyForTriple;
      if ((G_TESTCTR & 0x404) != 0) {
        selectAnimTimer = 6;
        do {
          keyForTriple--;
          if (keyForTriple <= 0) {
            keyForTriple = currentMenu.length - 3;
          }
        } while ((currentMenu[keyForTriple] & 0xa0000) != 0);
      } else if ((G_TESTCTR & 0x900) != 0) {
        selectAnimTimer = 6;
        do {
          keyForTriple++;
          if (keyForTriple > currentMenu.length - 3) {
            keyForTriple = 1;
          }
        } while ((currentMenu[keyForTriple] & 0xa0000) != 0);
      }
      if (j != keyForTriple) {
        updateSoftKeys();
      }
    }
    if ((G_TESTCTR & 0x8000) != 0) {
      if (leftCommand != 70) {
        menuAction(leftCommand);
        return;
      }
    } else if ((G_TESTCTR & 0x10000) != 0) {
      if (rightCommand != 70) {
        menuAction(rightCommand);
        return;
      }
    } else if ((G_TESTCTR & 0x4020) != 0 && (currentMenu[keyForTriple] & 0x10000) == 0 && selectableCount > 0) {
      playSelectSound(currentMenu[keyForTriple] & 0xffff);
      menuAction(currentMenu[keyForTriple]);
    }
  }

  private static void playSelectSound(int i) {
    if ((i == 64) || (i == 22) || (i == 56) || (i == 57)) {
      return;
    }
    playEffect(2);
  }

  // Dispatches a menu action by item id
  private static void menuAction(int j) {
    if ((j & 0x10000) != 0) {
      return;
    }
    int id;
    switch (id = j & 0xffff) {
      case 0:
      case 67:
        pauseGame();
        openMenu(movesSubCursor);
        keyForTriple = 2;
        break;
      case 1:
        stopSounds();
        F_ANIMFRAME = true;
        if (tileIdBefore == 0) {
          switchToScreen(13);
          dirtyX = -1;
          dirtyY = -1;
        } else {
          handleExistingSave();
        }
        if (!F_INGAME) {
          initGameResources();
        }
        break;
      case 2:
        stopSounds();
        F_ANIMFRAME = false;
        dirtyY = -1;
        dirtyX = -1;
        if (tileIdBefore == 0) {
          selCursor = 0;
          selectedMap = 0;
          switchToScreen(13);
        } else {
          selectedMap = selCursor;
          switchToScreen(14);
        }
        if (!F_INGAME) {
          initGameResources();
        }
        break;
      case 3:
        openMenu(savedCursor);
        break;
      case 4:
        openMenu(loadCursor);
        for (int j1 = 0; j1 < loadCursor.length; j1++) {
          if ((loadCursor[j1] & 0xffff) == 18) {
            if (changeLevelOn == -1) {
              loadCursor[j1] |= 0x90000;
            } else {
              loadCursor[j1] &= ~0x90000;
            }
          }
        }
        break;
      case 5:
        openMenu(protectCursor);
        break;
      case 6:
        stopSounds();
        exitGame();
        break;
      case 7:
        openMenu(gameOverCursor);
        keyForTriple = 2;
        break;
      case 8:
        current_level = 0;
        startGame();
        switchToScreen(4);
        break;
      case 10:
        current_level = 2;
        startGame();
        switchToScreen(4);
        break;
      case 11:
        current_level = 3;
        startGame();
        switchToScreen(4);
        break;
      case 13:
        stopSounds();
        current_level = 1;
        startGame();
        switchToScreen(4);
        break;
      case 14:
        stopSounds();
        current_level = 5;
        hardMode = false;
        startGame();
        switchToScreen(4);
        break;
      case 15:
        stopSounds();
        current_level = 8;
        startGame();
        switchToScreen(4);
        break;
      case 16:
        stopSounds();
        current_level = 9;
        startGame();
        switchToScreen(4);
        break;
      case 17:
        openScreen(1, 3, 17);
        break;
      case 18:
        stopSounds();
        dirtyY = -1;
        infoPage = 0;
        loadTextScreen(18);
        switchToScreen(4);
        break;
      case 19:
        openScreen(2, 8, 19);
        break;
      case 20:
        openScreen(4, 6, 20);
        break;
      case 21:
        openMenu(titleMenuCursor);
        keyForTriple = 2;
        break;
      case 22:
        soundOn = !soundOn;
        if (soundOn) {
          playEffect(2);
        }
        timers = 0;
        break;
      case 24:
        current_exit_level = !current_exit_level;
        timers = 0;
        break;
      case 26:
        menuG = (menuG + 1) % 3;
        timers = 0;
        break;
      case 29:
        if (F_DLGACTIVE) {
          stopSounds();
          listOffset = 0;
          dirtyX = -1;
          dirtyY = -1;
          listStep = 5;
          F_SELRESULT = true;
          switchToScreen(18);
          listCount = itemTable.length / 2;
          break;
        }
        openScreen(0, itemTable.length / 2, 29);
        break;
      case 30:
        setMenuTransition(0);
        popScreen();
        dirtyX = -1;
        dirtyY = -1;
        for (int i1 = 0; i1 < 56; i1++) {
          textLineOffsets[i1] = 2;
        }
        break;
      case 31:
        openMenu(timeSubCursor);
        keyForTriple = 2;
        break;
      case 32:
        openMenu(loadLevelCursor);
        keyForTriple = 2;
        break;
      case 34:
        exitRequested = true;
        break;
      case 35:
      case 63:
        if (currentMenu == protectCursor) {
          saveSettings(true);
        }
        setMenuTransition(2);
        popScreen();
        dirtyX = -1;
        dirtyY = -1;
        for (int i1 = 0; i1 < 56; i1++) {
          textLineOffsets[i1] = 2;
        }
        break;
      case 36:
        for (int i1 = 1; i1 <= languageCursor.length - 3; i1++) {
          languageCursor[i1] &= ~0x10000;
        }
        languageCursor[F_SELLANG + 1] |= 0x10000;
        openMenu(languageCursor);
        keyForTriple = 1 + F_SELLANG;
        break;
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
        // switch the language only if it changed
        if (id - 37 != F_SELLANG) {
          setLanguage(id - 37);
          dirtyX = -1;
          dirtyY = -1;
        }
        if (currentMenu == soundCursor) {
          languageConfirmed = true;
          saveSettings(true);
          popScreen();
          break;
        }
        for (int l = 1; l <= languageCursor.length - 3; l++) {
          languageCursor[l] &= ~0x10000;
        }
        languageCursor[F_SELLANG + 1] |= 0x10000;
        break;
      case 44: {
        moveCountReset();
        saveSettings(true);
        int nAction = menuIndexStack[lastSaveSlot];
        popScreen();
        popScreen();
        menuAction(4);
        keyForTriple = nAction;
        dirtyX = -1;
        setMenuTransition(0);
        break;
      }
      case 45:
        popScreen();
        dirtyX = -1;
        setMenuTransition(0);
        break;
      case 47:
        saveSettings(true);
        endCurrentGame();
        while (lastSaveSlot >= 0) {
          popScreen();
        }
        break;
      case 48:
      case 51:
      case 54:
        popScreen();
        dirtyX = -1;
        setMenuTransition(0);
        break;
      case 50:
        dirtyY = -1;
        dirtyX = -1;
        popScreen();
        popScreen();
        if (current_level == 5) {
          popScreen();
        } else {
          restoreGameScreen();
        }
        pauseGame();
        break;
      case 53:
        restartLevel();
        popScreen();
        popScreen();
        break;
      case 56:
        soundOn = true;
        drawCursor(screenGfx, false);
        switchToScreen(1);
        break;
      case 57:
        soundOn = false;
        drawCursor(screenGfx, false);
        switchToScreen(1);
        break;
      case 64:
        if (selectableCount > 0) {
          playSelectSound(currentMenu[keyForTriple] & 0xffff);
          menuAction(currentMenu[keyForTriple]);
        }
        break;
      case 74:
        stopSounds();
        showNewContent();
        break;
      case 75:
        popScreen();
        dirtyX = -1;
        dirtyY = -1;
        break;
      case 76:
        finishGame();
        while (lastSaveSlot >= 0) {
          popScreen();
        }
        break;
      default:
        break;
    }
    dirtyX = -1;
    dirtyY = -1;
  }

  // Draws the menu background and the banner for the given frame (-1 draws the framed layout)
  private static void drawMenuBackground(int _2, boolean p) {
    screenGfx.setClip(0, 0, 130, 130);

    screenGfx.setColor(-601386);
    screenGfx.drawLine(0, 0, 0, 129);
    screenGfx.drawLine(129, 0, 129, 129);

    sprites[1].paintFrame(screenGfx, 0, 1, 0, 0, 0, 0);

    drawBottomBar();

    if (_2 == -1) {
      sprites[0].setFrame(3);
      sprites[0].paintFrame(screenGfx, 1, 1, 16, 0, 0, 0);
      sprites[0].setFrame(2);
      sprites[0].paintFrame(screenGfx, 2, 1, 16, 0, 0, 0);

      screenGfx.setColor(-680514);
      screenGfx.drawRect(5, 21, 119, 94);
    } else {
      sprites[0].setFrame(_2);
      sprites[0].paintFrame(screenGfx, 0, 1, 16, 0, 0, 0);
    }

    if (p) {
      sprites[7].paintFrame(screenGfx, 0, 0, 121, 0, 0, 0);
    }
  }

  private static void updateMainMenu() {
    if (timers == 1 && currentMenu == menuCursor && currentSound() != 0) {
      playSound(0, -1);
    }
    handleMenuKeys();
  }

  private static void updateMenu() {
    handleMenuKeys();
  }

  private static void paintMenu(Graphics gameGfx) {
    if (timers == -1) {
      timers = 0;
    }
    if ((dirtyY != 0) || (timers == 0)) {
      if (F_DLGACTIVE) {
        setPopupColors(-2722923, -4894091);
        drawPopupFrame(screenGfx, 0, 65, 20, 12, 112);
      } else {
        drawMenuBackground(-1, currentMenu == menuCursor);
      }

      if (currentMenu == cheatCursor) {
        if (hardMode) {
          String s;
          if (F_ANIMFRAME) {
            s = getString(1);
          } else {
            s = getString(2);
          }

          s = s + "\n\u0001\u0002" + getString(171 + 2 * selectedMap);

          menuFont.scale = 1;
          menuFont.setFrame(0);
          menuFont.drawTextCentered(screenGfx, s, 65, 20, 3);
        } else {
          int k = 0;
          switch (current_level) {
            case 1:
              k = 13;
              break;
            case 5:
              k = 14;
              break;
            case 8:
              k = 15;
              break;
            case 9:
              k = 16;
              break;
            default:
              break;
          }

          menuFont.setFrame(0);
          menuFont.drawText(screenGfx, getString(k), 65, 20, 3);
        }
      }
      drawMenuItems(screenGfx, currentMenu == menuCursor);
      updateSoftKeys();
      dirtyY = 0;
    }
    gameGfx.drawImage(phase, 0, 0, 20);
    drawCursor(gameGfx, currentMenu == menuCursor);
  }

  private static void detectLanguage() {
    F_SELLANG = 0;
    String s = System.getProperty("microedition.locale");
    if (s != null && s.length() >= 2) {
      s = s.substring(0, 2);
      for (int i = 0; i < F_LANGCODES.length; i++) {
        if (s.compareTo(F_LANGCODES[i]) == 0) {
          F_SELLANG = i;
        }
      }
    }

    System.out.println("Detected language: "
        + F_LANGCODES[F_SELLANG]);
  }

  // Loads the strings and the font of the given language
  private static void setLanguage(int i) {
    F_SELLANG = i;
    unloadResources(0);

    loadPack("/s", false);

    loadStrings(0, readResource(3 * i, false), readResource(3 * i + 1, false));

    sprites[38] = new Sprite();
    sprites[38].load(readResource(3 * i + 2, false), 0);
    refreshTexts();
  }
}
