/*
 * Runs a MIDP game canvas as a frame-by-frame state machine. tickFrame switches on the static
 * gameState, draws one frame into screenGraphics over a 240x304 area, reads the static pressedKeys
 * bitmask, and calls setState to move on. Menus are chosen with selectScreen, which sets
 * targetScreen to an offset into menuEntries. levelIndex holds a state number that the transition
 * state 14 returns to through setState(levelIndex). Much of the data is static and shared: board,
 * the key masks, the menu cursor and the renderers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Most fields are static, so every instance sees the same game state, board and key masks.
 */
public final class GameScreen extends GameCanvas implements Runnable {

  /**
   * 24 packed RGB ints read as palette[n] for Graphics.setColor; index 18 fills the background in
   * states 4, 14, 15 and 17.
   */
  public static final int[] palette = { 16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
      6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
      14548992, 2398040, 1074326, 12044388 };
  public static long elapsedTime;
  public static int charIndex;
  private static boolean pendingTitle = false;
  public boolean hasContinueSave;
  public boolean hasBonusSave;
  public boolean repaintPending;
  public TextRenderer menuLayer;
  public Cursor currentCursor;
  public Cursor boardView;
  public static ImageCache assets;
  public static boolean suspended;
  private static boolean initialized;
  private static int lastIndex = -1;
  public String[] strings;
  public int[][] tables;
  public int[] values;
  public byte[][] tiles;
  /**
   * Bitmask of keys for the current frame; cases test it against masks such as 526352, 1048576 and
   * 131072.
   */
  public static int pressedKeys = 0;
  public static int heldKeys = 0;
  public static int lastKeys = 0;
  public static boolean redrawNeeded;
  public static int gameState;
  public static int levelIndex;
  public static int gameMode = 1;
  public int stateTimer;
  public static Board board = new Board();
  public static Graphics screenGraphics;
  public static Image backgroundImage;
  public static Graphics bufferGraphics;
  public Image hintImage;
  public Image profileImage;
  /**
   * Gates modes 3 and 4 through bits 8192 and 16384 in state 17; the starting value 127 has
   * neither bit, so both modes begin locked.
   */
  public static int unlockMask = 127;
  public static int unlockNotice;
  public static int bonusNotice;
  public int[] gamesStarted;
  public int[] cellValues;
  public static TextRenderer textRenderer;
  public static TextRenderer bigFont;
  public static Cursor dialogBox;
  public String dialogTitle;
  public String message;
  public static boolean menuDirty;
  public static boolean showHint;
  public static boolean optionFlag;
  public static boolean overlayShown;
  public static boolean starKeyEnabled;
  public static boolean helpShortcutEnabled;
  public static boolean interrupted;
  public static boolean inGame;
  public static boolean moreGamesStarted;
  public static int labelStyle;
  // Screen ids are offsets into menuEntries, each placed after the entries of the one before it.
  public static final int SCREEN_HELP = 8 + GameScreen.SCREEN_MAIN + 1;
  /**
   * Each screen block has one leading slot followed by its entries, which are read as
   * menuEntries[targetScreen + menuCursor + 1]; the 6 help entries plus that slot put SCREEN_PAUSE
   * at SCREEN_HELP + 7.
   */
  public static final int SCREEN_PAUSE = SCREEN_HELP + 6 + 1;
  public static final int SCREEN_ABOUT = GameScreen.SCREEN_OPTIONS + 6 + 1;
  public static final int SCREEN_INFO = SCREEN_ABOUT + 1 + 1;
  public static final int SCREEN_RANKING = GameScreen.SCREEN_SCORES + 2 + 1;
  public static final int SCREEN_CONFIRM = GameScreen.SCREEN_LEVELS + 13 + 1;
  public static final int SCREEN_DETAIL = SCREEN_CONFIRM + 1;
  public static final int SCREEN_CREDITS = GameScreen.SCREEN_LANGUAGE + 6 + 1;
  public static final int SCREEN_EXTRA = GameScreen.SCREEN_MORE + 2 + 1;
  public static final int SCREEN_PROMPT = SCREEN_EXTRA + 1 + 1;
  public static int[] menuEntries = buildMenuData();
  public static int targetScreen;
  public static int previousMenu;
  public static int menuCursor;
  public static int optionValue;
  public static boolean firstFrame = true;
  public boolean bannerLoaded;
  public boolean dialogPending;
  public boolean frame;
  public int selectedItem;
  public int lastSelectedIndex;
  public static int cursorX;
  public static int cursorY;
  public static int subState;
  public static int inputMode;
  public static boolean hasEntries;
  public boolean restarted;
  public int boardStage;
  public int dialogCounter;
  public int scrollOffset;
  public static long lastMove;
  public static int alignLeft = 0;
  public static int STYLE_SMALL = 1;
  public static int STYLE_MEDIUM = 2;
  public static int alignTop = 0;
  public static int alignBottom = 3;
  public static int BUTTON_STYLE_ALT = 5;
  public static int animFrame;
  private static boolean flagPending = false;
  public static char[] charBuffer;
  public static int[] letterX;
  public static int[] letterY;
  public static int[] letterCurrentX;
  public static int selectedCell;

  // Advances and draws one frame of the current game state.
  private final void tickFrame() {
    // Any exception thrown while handling a state is swallowed below, so that frame is dropped and
    // the game goes on.
    try {
      switch (gameState) {
      case 1:
        setupScreen();
        // Shows the splash on black until the cursor animation reaches frame 39, then frees the
        // splash objects and moves to state 4, or to help state 3 when labelStyle is negative.
        if (currentCursor.frame < 39) {
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 240, 304);
          currentCursor.draw(0, 0, 0, true);
          stateTimer = -15;
        } else {
          menuLayer = null;
          currentCursor = null;
          System.gc();
          stateTimer = -10;

          if (labelStyle >= 0) {
            setState(4);
          } else {
            selectScreen(1);
            setState(3);
          }
        }
        break;

      case 2:
        // Starting from 0 and stepping by 10, this draws the progress bar for ten frames before
        // the menu state 5.
        if (stateTimer < 100) {
          setupScreen();
          drawProgress();
          stateTimer += 10;
        } else {
          setState(5);
        }
        break;

      case 3:
        setupScreen();
        stateTimer = 0;

        // Keys in mask 1048576 skip refreshState for this frame.
        if ((pressedKeys & 1048576) == 0)
          refreshState();

        if ((pressedKeys & 526352) != 0)
          setState(4);
        else
          drawHelpScreen();
        break;

      case 4:
        setupScreen();
        stateTimer = 0;
        screenGraphics.setColor(palette[18]);
        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.fillRect(0, 0, 240, 304);
        textRenderer.drawWrapped(screenGraphics, strings[120], 120, 132, 3);
        drawSoftKeys(screenGraphics, strings[78], strings[77]);
        // 1574928 is 1048576 plus 526352, so either soft key leaves this prompt; only the 526352
        // part sets showHint.
        if ((pressedKeys & 1574928) != 0) {
          if ((pressedKeys & 526352) != 0)
            showHint = true;
          selectedCell = -1;
          // Both key masks are cleared so the press that left the prompt does not act again in
          // state 2.
          heldKeys = 0;
          pressedKeys = 0;
          bufferGraphics = null;
          selectScreen(8);
          setState(2);
        }
        break;

      case 5:
        // Images from gameplay are released on returning to the menu; profileImage is kept while
        // bannerLoaded is set.
        if (backgroundImage != null) {
          backgroundImage = null;
          System.gc();
        }

        if (profileImage != null && !bannerLoaded) {
          profileImage = null;
          System.gc();
        }

        refreshState();

        // refreshState can change gameState, so the menu is drawn only if this state is still
        // current; the first menu frame loads saved data and plays a sound.
        if (gameState == 5)
          if (!firstFrame) {
            setMenu(targetScreen, optionValue);
            renderScreen();
          } else {
            loadGame();
            playSound(1);
          }
        break;

      case 11: // '\013'
      case 6: // '\006'
        inGame = true;
        // Shared by states 6 and 11, which load the game in ten steps; loadScreen is told whether
        // the load came from state 6.
        if (stateTimer < 100) {
          drawProgress();
          loadScreen(gameState == 6);
          stateTimer += 10;
        } else {
          board.level = gameMode;
          // The two else branches belong to different ifs: from state 6 or in mode 4, mode 5 goes
          // to play with sub-state 10 and every other mode goes to the intro dialog 12; otherwise
          // play starts directly in state 7.
          if (gameState == 6 || gameMode == 4)
            if (gameMode == 5) {
              setState(7);
              setControlState(10);
            } else {
              setState(12);
            }
          else
            setState(7);
        }
        break;

      case 7: // '\007'
        // Only an exact match with 524288 opens help; if selectScreen did not settle on
        // SCREEN_HELP, the pause menu state 10 runs instead.
        if (pressedKeys == 524288 && helpShortcutEnabled) {
          System.out.println("s_keyPressed==DEF.OK ");
          previousMenu = 0;
          selectScreen(SCREEN_HELP);
          if (targetScreen == SCREEN_HELP)
            setState(19);
          else
            setState(10);
        }
        // updateState still runs on the frame in which a menu was opened above, and an emptyCells
        // count of 0 then moves on to the solved state 8.
        updateState();
        if (board.emptyCells == 0)
          setState(8);
        // Key 131072 opens the pause menu, or the confirm screen in modes 6 and 7; it is ignored
        // while inputMode is 1 or while sub-state 7 runs under inputMode 3.
        if (starKeyEnabled && inputMode != 1 && (pressedKeys & 131072) != 0) {
          System.out.println("((s_keyPressed & DEF.STAR) != 0)");
          if (inputMode == 3 && subState == 7)
            break;
          if (gameMode != 6 && gameMode != 7)
            selectScreen(SCREEN_PAUSE);
          else
            selectScreen(SCREEN_CONFIRM);
          setState(10);
        }
        break;

      case 8: // '\b'
        board.selected = -1;
        // Sub-state 7 keeps the board animation running until updateState sets sub-state 1; that
        // frame plays sound 0 and clears lastMove.
        if (subState == 7) {
          updateState();
          if (subState == 1) {
            playSound(0);
            lastMove = 0L;
          }
        } else if (subState == 1) {
          screenGraphics.setClip(0, 0, 240, 304);
          screenGraphics.drawImage(backgroundImage, 0, 0, 20);
          if (gameMode != 6) {
            paintScreen(screenGraphics);
            currentCursor.draw(0, 0, 0, true);
          }
          drawTimer();
          int labelIndex = 0;
          // The label blinks: for elapsedTime low bits 8 to 15 nothing is drawn and for 0 to 7
          // strings[99] is shown, so it switches every 8 ticks.
          if ((elapsedTime & 15L) > 7L)
            drawCommandLabels(null, null, null, false);
          else
            drawCommandLabels(null, strings[99], null, false);
          // 2064 is the 526352 mask without the 524288 bit.
          if ((pressedKeys & 2064) != 0) {
            flagPending = false;
            setState(9);
          }
        }
        break;

      case 9: // '\t'
        try {
          if (gameMode != 6) {
            handleSkipKey();
            paintDialog(hintImage, dialogTitle, alignLeft, alignTop);
            if (dialogTitle != null) {
              // Joins three strings with pairs of "^^" markers for textRenderer.
              String noticeText = (new StringBuffer()).append(strings[81]).append("^^").append("^^").append(strings[116]).append("^^").append("^^").append(strings[118]).toString();
              // Colour index 8 is set for this text only and reset to 0 so later text keeps its
              // colour.
              textRenderer.setColorIndex(8);
              textRenderer.drawString(screenGraphics, noticeText, 8, 160, 20);
              textRenderer.setColorIndex(0);
            }
            drawSoftKeys(screenGraphics, null, strings[102]);
          }
        } catch (Exception exception) { }
        // Mode 6 draws nothing here and goes straight on to the result state 18; other modes wait
        // for a key in mask 526352.
        if ((pressedKeys & 526352) == 0 && gameMode != 6)
          break;
        setState(18);
        break;

      case 10: // '\n'
        // In mode 3 the pause screen shows only the text strings[119], and any key returns to
        // play.
        if (targetScreen == SCREEN_PAUSE && gameMode == 3) {
          handleSkipKey();
          message = strings[119];
          paintDialog(backgroundImage, null, STYLE_MEDIUM, alignTop);
          if (pressedKeys != 0)
            setState(7);
          break;
        }
        // refreshState may already have left state 10 in response to input, in which case nothing
        // more is drawn.
        refreshState();
        if (gameState != 10)
          break;
        if (targetScreen == SCREEN_PAUSE) {
          buildScoreText();
        } else if (targetScreen == SCREEN_CONFIRM) {
          message = gameMode != 7 ? strings[93] : strings[176];
          paintDialog(backgroundImage, null, STYLE_MEDIUM, alignBottom);
          drawSoftKeys(screenGraphics, strings[78], strings[77]);
          // Confirming clears hintCount, records whether any of the three Board.counts is
          // non-zero, and resumes play in sub-state 9; 1048576 resumes play without changes.
          if ((pressedKeys & 526352) != 0) {
            board.hintCount = 0;
            hasEntries = (Board.counts[0] | Board.counts[1] | Board.counts[2]) != 0;
            setControlState(9);
            setState(7);
          } else if ((pressedKeys & 1048576) != 0) {
            setState(7);
          }
        } else if (targetScreen != SCREEN_CREDITS && targetScreen != SCREEN_EXTRA && targetScreen != SCREEN_ABOUT
            && targetScreen != SCREEN_INFO && targetScreen != SCREEN_DETAIL) {
          drawMenuOverlay();
        } else {
          setMenu(targetScreen, optionValue);
          renderScreen();
        }
        // Runs once on the frame state 10 is left, freeing memory and resetting charIndex.
        if (gameState != 10) {
          System.gc();
          System.gc();
          charIndex = 0;
        }
        break;

      case 12: // '\f'
        handleSkipKey();
        paintDialog(backgroundImage, dialogTitle, STYLE_SMALL, alignTop);
        drawSoftKeys(screenGraphics, null, strings[102]);
        if ((pressedKeys & 526352) != 0)
          setState(7);
        break;

      case 13: // '\r'
        loadSelection(selectedCell);
        // The selected menu entry picks the prompt: entry 129 or a return to state 18 uses
        // strings[130], or strings[100] in mode 6; entry 154 uses strings[160]; any other entry
        // uses strings[186].
        boolean newGameEntry = menuEntries[targetScreen + menuCursor + 1] == 129
            || levelIndex == 18;
        boolean restartEntry = menuEntries[targetScreen + menuCursor + 1] == 154;
        int promptId;
        if (newGameEntry)
          promptId = gameMode != 6 ? 130 : 100;
        else if (restartEntry)
          promptId = 160;
        else
          promptId = 186;
        message = strings[promptId];
        paintDialog(levelIndex != 18 ? backgroundImage : hintImage, null, STYLE_MEDIUM,
            alignBottom);
        drawSoftKeys(screenGraphics, strings[78], strings[77]);
        if ((pressedKeys & 526352) != 0) {
          dialogCounter = 0;
          // Entry 42 saves, resets and goes back to the main menu through transition state 14;
          // modes 7 and up place the cursor on item 2.
          if (menuEntries[targetScreen + menuCursor + 1] == 42) {
            saveProgress(2);
            resetGame();
            selectScreen(8);
            setState(5);
            stateTimer = 1;
            setState(14);
            if (gameMode >= 7)
              menuCursor = 2;
          } else if (newGameEntry) {
            if (gameMode == 8)
              gameMode = 7;
            setState(6);
          } else if (restartEntry) {
            restarted = true;
            boardStage = 4;
            board.remaining = 0;
            board.emptyCells = 0;
            // Restart rebuilds the board in place: cells is indexed [col][row], zeros are counted
            // as emptyCells, and each cell is copied to shortCells through a byte cast, so a value
            // such as 200 becomes -56.
            for (int row = 0; row < 9; row++) {
              for (int col = 0; col < 9; col++) {
                if (board.cells[col][row] == 0)
                  board.emptyCells++;
                board.shortCells[col][row] = (short) (byte) board.cells[col][row];
              }
            }
            Board.counts[2] = 0;
            Board.counts[1] = 0;
            Board.counts[0] = 0;
            board.errors = 0;
            board.moves = 0;
            board.remaining = board.emptyCells;
            drawBoard(false);
            highlightRelated(cursorX, cursorY, true);
            setState(7);
            setControlState(1);
            boardStage = 4;
            resumeBoard();
          }
        } else if ((pressedKeys & 1048576) != 0) {
          // Cancelling a prompt reached from state 18 goes to the main menu; any other cancel
          // returns to the pause menu.
          if (levelIndex == 18) {
            setState(5);
            selectScreen(8);
            stateTimer = 1;
            setState(14);
            if (gameMode >= 7)
              menuCursor = 2;
          } else {
            setState(10);
          }
        }
        break;

      case 14: // '\016'
        // With stateTimer at 0 or 1 the transition happens at once; 1 redraws from the top
        // (clipTop 0), 0 only the bottom band from y 259, 45 pixels, or from y 238 when returning
        // to state 20.
        if (stateTimer <= 1) {
          int clipTop = stateTimer != 1 ? 259 : 0;
          if (levelIndex == 20 && stateTimer == 0)
            clipTop = 238;
          screenGraphics.setClip(0, clipTop, 240, 304 - clipTop);
          if (targetScreen == SCREEN_ABOUT
              || targetScreen == SCREEN_PROMPT) {
            loadAboutImage();
            screenGraphics.drawImage(profileImage, 0, 0, 20);
          } else {
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, 0, 240, 304);
          }
          textRenderer.drawString(screenGraphics, strings[121], 120, 266, 17);
          stateTimer = 0;
          setState(levelIndex);
          redrawNeeded = true;
        } else {
          if (menuDirty) {
            repaintPending = false;
            renderScreen();
          }
          screenGraphics.setClip(0, 259, 240, 45);
          String footerLabel = strings[122];
          int hashIndex;
          // strings[122] can hold two labels split by '#': the text after '#' is shown for the
          // about and ranking screens and for some screens chosen by labelStyle, otherwise the
          // text before it; previousMenu is compared with screen ids here.
          if ((hashIndex = footerLabel.indexOf('#')) >= 0)
            if (previousMenu == SCREEN_ABOUT
                || previousMenu == SCREEN_RANKING
                || labelStyle == 2 && previousMenu == SCREEN_DETAIL
                || labelStyle == 4 && previousMenu == SCREEN_CREDITS)
              footerLabel = footerLabel.substring(hashIndex + 1);
            else
              footerLabel = footerLabel.substring(0, hashIndex);
          if (previousMenu == SCREEN_ABOUT || previousMenu == SCREEN_CREDITS
              || previousMenu == SCREEN_EXTRA)
            screenGraphics.drawImage(profileImage, 0, 0, 20);
          else {
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, 259, 240, 45);
          }
          // Blinks the label on 7 of every 15 frames (remainders 8 to 14).
          if (stateTimer % 15 > 7)
            textRenderer.drawString(screenGraphics, footerLabel, 120, 266, 17);
          stateTimer++;
          // After 140 frames the transition ends: a pending title frame is rendered for the detail
          // screen in game, images are released, and the state returns to levelIndex.
          if (stateTimer > 140) {
            if (previousMenu == SCREEN_DETAIL && inGame) {
              pendingTitle = true;
              renderFrame();
            }
            if (!inGame)
              hintImage = null;
            if (profileImage != null) {
              profileImage = null;
              System.gc();
            }
            selectedItem = -1;
            setState(levelIndex);
            stateTimer = 0;
            redrawNeeded = true;
          }
        }
        screenGraphics.setClip(0, 0, 240, 304);
        break;

      case 15: // '\017'
        playSound(1);
        drawDialog(strings[184], strings[102], strings[103],
            palette[18]);
        // 526352 confirms by passing -1 to setState; 1048576 returns to the menu with menuCursor
        // at 7.
        if ((pressedKeys & 526352) != 0)
          setState(-1);
        if ((pressedKeys & 1048576) != 0) {
          menuCursor = 7;
          setState(5);
        }
        break;

      case 16: // '\020'
        runIntro();
        drawSoftKeys(screenGraphics, strings[103], null);
        // Leaving the intro drops its letter and animation arrays so they can be collected.
        if ((pressedKeys & 1048576) != 0) {
          charBuffer = null;
          letterX = null;
          letterY = null;
          letterCurrentX = null;
          System.gc();
          setState(5);
        }
        break;

      case 17: // '\021'
        System.out.println("preeeeeeeeeee load");
        playSound(1);
        String dialogText = null, leftKey = null, rightKey = null;
        boolean noticeOnly = false;
        // A locked mode 3 or 4 gets an OK-only notice (noticeOnly); modes 7 and up with a bonus save,
        // or others with a continue save, get a two-button prompt.
        if (gameMode == 3 && (8192 & unlockMask) == 0) {
          noticeOnly = true;
          dialogText = strings[167];
          leftKey = strings[102];
        } else if (gameMode == 4 && (16384 & unlockMask) == 0) {
          noticeOnly = true;
          dialogText = strings[168];
          leftKey = strings[102];
        } else if (gameMode >= 7 && hasBonusSave) {
          dialogText = strings[179];
          leftKey = strings[102];
          rightKey = strings[103];
        } else if (hasContinueSave) {
          dialogText = strings[169];
          leftKey = strings[102];
          rightKey = strings[103];
        }
        // The dialog is drawn only on frames when dialogPending is set, then the flag is cleared
        // so it is not drawn again each frame.
        if (dialogPending) {
          drawDialog(dialogText, leftKey, rightKey, palette[18]);
          dialogPending = false;
        }
        if ((pressedKeys & 526352) != 0)
          if (noticeOnly) {
            setState(5);
          } else {
            // Starting a new game from this prompt clears the matching save flag before loading in
            // state 6.
            if (gameMode >= 7) {
              hasBonusSave = false;
            } else {
              hasContinueSave = false;
            }
            setState(6);
          }
        else if ((pressedKeys & 1048576) != 0 && !noticeOnly)
          setState(5);
        break;

      case 18: // '\022'
        // Notices are shown one at a time, unlock first, then bonus; once both are 0 the game
        // resets, saves, and either returns to the menu in mode 5 or goes to the next-step prompt
        // 13.
        if (unlockNotice == 0 && bonusNotice == 0) {
          resetGame();
          saveProgress(2);
          if (gameMode == 5) {
            setState(5);
            stateTimer = 1;
            setState(14);
            selectScreen(8);
            if (gameMode >= 7)
              menuCursor = 2;
          } else {
            setState(13);
          }
        } else {
          screenGraphics.setClip(0, 0, 240, 304);
          screenGraphics.drawImage(hintImage, 0, 0, 20);
          paintBand(100, 104, 2205126);
          if (unlockNotice > 0) {
            // Values up to 11 show strings[152] with unlockNotice - 4, larger values strings[153]
            // with unlockNotice - 11; for example 7 shows 3 and 14 shows 3.
            textRenderer.drawWrapped(screenGraphics, (new StringBuffer()).append(strings[170]).append(":^^^^").append(unlockNotice <= 11 ? strings[152] : strings[153]).append(" ").append(unlockNotice <= 11 ? unlockNotice - 4 : unlockNotice - 11).toString(), 120, 120, 17);
            if ((pressedKeys & 526352) != 0) {
              unlockNotice = 0;
              if (bonusNotice > 0)
                playSound(4);
            }
          } else {
            textRenderer.drawWrapped(screenGraphics, (new StringBuffer()).append(strings[171]).append(":^^^^").append(bonusNotice == 1 ? strings[53] : strings[54]).toString(), 120, 120, 17);
            if ((pressedKeys & 526352) != 0)
              bonusNotice = 0;
          }
          paintScreen(screenGraphics);
          drawHeader(0);
          drawSoftKeys(screenGraphics, null, strings[102]);
        }
        break;

      case 19: // '\023'
        // countingUp holds when levelIndex is 7 in game or 20 outside it; animFrame then counts up to
        // 4, otherwise down below 0, and any key ends the animation early.
        boolean countingUp = levelIndex == (inGame ? 7 : 20);
        frame = true;
        drawMenuOverlay();
        if (pressedKeys != 0
            || countingUp && animFrame >= 4
            || !countingUp && animFrame < 0) {
          animFrame = 3;
          if (inGame)
            setState(countingUp ? 10 : 7);
          else {
            setState(countingUp ? 21 : 20);
            if (!countingUp) {
              selectScreen(SCREEN_PROMPT);
              optionValue = lastSelectedIndex;
              dialogPending = false;
            }
          }
        }
        // This step still runs after the reset to 3 above, leaving animFrame at 4 or 2.
        animFrame += countingUp ? 1 : -1;
        break;

      case 20:
        // Saves progress once, on the first frame of this screen.
        if (!moreGamesStarted) {
          moreGamesStarted = true;
          saveProgress(0);
        }
        MoreGamesMenu.update();
        if (MoreGamesMenu.state == 1) {
          setState(5);
          targetScreen = SCREEN_PROMPT;
          selectScreen(8);
        }
        if (MoreGamesScreen.moreGamesUrl != null) {
          try {
            // The URL is read and cleared before the new thread starts, so each request is made
            // once and platformRequest runs off the frame loop; any Throwable from it is ignored.
            final String moreGamesUrl = MoreGamesScreen.moreGamesUrl;
            MoreGamesScreen.moreGamesUrl = null;
            new Thread(){
              public final void run(){
                try {
                  ((MIDlet)GloftPSDK.midlet).
                      platformRequest(moreGamesUrl);
                }catch(Throwable e){}
              }
            }.start();
          } catch (Exception localException) {}
        }
        // MoreGamesScreen draws the screen on every frame, including the frame on which state 5
        // was just set.
        MoreGamesScreen.paint(screenGraphics);
        break;

      default:
        break;
      }
    } catch (Exception exception1) {
    }
  }

}
