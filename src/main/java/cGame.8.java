/*
 * Runs a 9 by 9 number-grid puzzle screen on a MIDP GameCanvas: it loads a level in numbered
 * steps, updates and draws it each frame, keeps a one-step undo, and plays a scripted tutorial.
 * updateGame is the per-frame entry point: it either replays the undo or updates the cursor,
 * tutorial and hints, then draws and autosaves. Every cell write goes through changeGrid, which
 * records the change, counts correct first entries and flags the grid for saving and for a clue
 * refresh. setControlState switches the input state and runs that state's entry actions, and the
 * tutorial is driven from TUTORIAL_LIST by setTutorialStep and updateTutorial. Cursor, control
 * state, level data and drawing buffers are static and shared by all of these methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas implements Runnable, PlayerListener {
	int[] m_iGridsPlayed;

	byte m_bControlMode;

	byte m_bGridStyle;

	byte m_bSelectedBg;

	boolean m_isNumColor = true;

	ASprite s_spr_splash;
	ASpriteInstance s_spri_splash;
	ASprite s_spr_logo;
	ASpriteInstance s_spri_logo;

	String[] STR_TEXT;

	static int s_iGameState;

	boolean m_isGridRect;

	static int s_keyPressed = 0x0;

	int m_iLoadStep;

	int m_iTutorialStep;

	static final int GRID_MENU = SOLVE_MENU + 1;

	static int m_iPreMenu;

	int m_iCurPageType;

	int m_iCurItem;

	/**
	 * Option grid read together with m_sOptionGridCurrent: a cell with a positive value here is
	 * drawn as fixed, and its low five bits are compared with the current value.
	 */
	short[][] m_iOptionGridSolution;

	/**
	 * Swapped into m_level.m_iCurrentGrid only while drawOptionGrid draws, so that drawCell reads
	 * these values instead of the level's.
	 */
	short[][] m_sOptionGridCurrent;

	static int s_iCursorX;

	static int s_iCursorY;

	/**
	 * Records the cursor cell and its value as the undo point, but only in input modes 4 and 0.
	 * Setting m_iUndoState to 1 arms the undo key in updateGame.
	 */
	final void backupControl() {
		if (m_iInputMode != 4 && m_iInputMode != 0) {
			return;
		}

		m_iUndoState = 1;
		m_iLastCursorX = s_iCursorX;
		m_iLastCursorY = s_iCursorY;
		m_iLastValue = m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY];

	}

	Image m_bgPic;

	static Sudoku m_level = new Sudoku();

	static Graphics s_g;

	static Image s_mapBuffer;

	boolean m_isGridChanged;

	static Graphics s_bg;

	static int m_iUnlockCode = 0x7F;

	static int s_iGameMode = 1;

	static ASprite s_spr_font_interface;
	static ASprite s_spr_font_babe;
	static ASprite s_spr_font_sm;
	static ASprite s_spr_font_bold;
	static ASprite s_spr_babe;

	static int m_iBabyFrame;

	int m_iMovingFrame;

	boolean m_isSolveComplete;

	int m_iInputMode;

	/**
	 * 0 means nothing to undo. 1 is set by backupControl or an undo. updateGame raises it to 2
	 * when undoing from state 1.
	 */
	int m_iUndoState;

	int m_iLastCursorX;

	int m_iLastCursorY;

	/**
	 * Value to put back on undo. updateGame swaps it with the cell's current value, so a second
	 * undo restores the value again.
	 */
	int m_iLastValue;

	int m_iChangedGridX;

	int m_iChangedGridY;

	int m_iChangedGridValue;

	String m_sAvailable;

	String m_sWords;

	short[] m_sCellPosX;

	short[] m_sCellPosY;

	static int s_iControlState;

	byte m_bChoosingNum;

	static boolean m_isEnableClueOn;

	int m_iCurrentBg;

	byte m_bMoveDirX;

	byte m_bMoveDirY;

	static boolean m_bEnableHint;

	static boolean m_bEnableDraft;

	static boolean m_bEnablePause;

	static int m_iLanguage;

	static boolean m_bIsFirstRun;

	// low byte: text id of the step, second byte: alternative text id, -1: no text
	public static final int[] TUTORIAL_LIST = { 0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17, 18,
			19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41, 158, 33, 158, 34, -1, 35, 36,
			37, 38 };

	public static int TUTORIAL_TYPE_0 = 0;

	public long m_iStopTime;

	public boolean m_bTutorialDelete;

	public boolean m_bNeedSave;

	private static int[] s_snowX;
	private static int[] s_snowY;
	private static int[] s_snowSpeedY;
	private static int[] s_snowSpeedX;
	private static byte[] s_snowBulk;

	private static boolean s_isInitSnow = false;

	/**
	 * Runs the entry action of a tutorial step before storing it. Steps 39, 40 and 41 can redirect
	 * to another step and return early, so the recursive call stores the redirected step and the
	 * outer assignment is skipped.
	 */
	final void setTutorialStep(int iStep) {
		switch (iStep) {
			case 10:
			case 18: {
				s_g.setClip(m_sCellPosX[0] - 4, m_sCellPosY[0] - 4, 253, 69);
				s_g.drawImage(s_mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
				// Resets the clip to the full 240 by 320 area after copying part of the buffer.
				s_g.setClip(0, 0, 240, 320);
				break;
			}
			case 3: {
				s_g.setClip(m_sCellPosX[0] - 4, m_sCellPosY[0] - 4, 92, 92);
				s_g.drawImage(s_mapBuffer, 0, 0, 20);

				s_g.setClip(0, 0, 240, 320);
				// Steps 22, 26 and 29 below each write one cell through changeGrid and redraw it,
				// so the grid is filled in for the player.
				drawTutorialGrid(0, 0, 8, 8, 0, false, TUTORIAL_TYPE_0);
				m_iStopTime = s_iTotalGameTime;

				break;
			}
			case 12: {
				m_iStopTime = s_iTotalGameTime;
				break;
			}
			case 22: {
				changeGrid(2, 2, 1);
				drawCell(s_bg, 2, 2, 2, false);
				break;
			}
			case 26: {
				changeGrid(1, 2, 2);
				drawCell(s_bg, 1, 2, 2, false);
				break;
			}
			case 29: {
				changeGrid(0, 1, 9);
				drawCell(s_bg, 0, 1, 2, false);
				break;
			}
			case 34: {
				setCursorAnim(0, true);
				drawAllFocusCell(s_iCursorX, s_iCursorY, true);
				setControlState(1);
				break;
			}
			case 37: {
				drawBottomInfo(null, null, null, true);
				setControlState(1);
				break;
			}
			case 39: {
				// The first visit only sets the flag and stays on step 39. Any later visit goes
				// back to step 37.
				if (m_bTutorialDelete) {
					setTutorialStep(37);
					return;
				} else {
					m_bTutorialDelete = true;
				}

				break;
			}
			case 40: {
				if (m_iTutorialStep == 39) {
					setTutorialStep(37);
					return;
				}

				break;
			}
			case 41: {
				if (m_bTutorialDelete) {
					setTutorialStep(42);
					return;
				} else {
					m_bTutorialDelete = true;
				}

				break;
			}
			case 43: {
				drawBottomInfo(null, null, null, true);
				setControlState(1);
				break;
			}
			case 47: {
				s_iTotalGameTime = 0;
				break;
			}
		}
		m_iTutorialStep = iStep;
	}

	final void updateTutorial() {
		// TUTORIAL_LIST has 48 entries, so this guard keeps the index within 0 to 47.
		if (m_iTutorialStep > 47) {
			return;
		}

		int iTutCMD = TUTORIAL_LIST[m_iTutorialStep];
		int iTextId = iTutCMD & 0xFF;
		// For example, step 33 holds 10014, which gives text 10014 & 0xFF = 30 and alternative
		// text (10014 & 0xFF00) >> 8 = 39. Step 36 holds 10272, which gives 32 and 40.
		int iAltTextId = (iTutCMD & 0xFF00) >> 8;

		// For -1 the masked id would be 255. It is never used, because no text is shown for that
		// step.
		if (iTutCMD == -1) {
			m_sWords = null;
		} else {
			m_sWords = STR_TEXT[iTextId];
		}

		switch (m_iTutorialStep) {
			case 33:
			case 36: {
				if (m_bControlMode == 0) {
					m_sWords = STR_TEXT[iAltTextId];
				}

				break;
			}
			case 34: {

				// Advances once the player is back in state 1 with the cursor on the top-left
				// cell.
				if (s_iControlState == 1 && s_iCursorX == 0 && s_iCursorY == 0) {
					setTutorialStep(m_iTutorialStep + 1);
					setControlState(10);
				}
				break;
			}
			case 37: {
				// keep the cursor on the first cell
				if (s_iCursorX != 0 || s_iCursorY != 0 || s_iControlState == 2) {
					m_bMoveDirY = m_bMoveDirX = 0;
					s_iCursorY = 0;
					s_iCursorX = 0;
					s_iControlState = 1;
				}
				// In state 10 the step branches on the cell: a wrong value goes on to step 38, and
				// a value equal to the solution jumps to step 40.
				if (s_iControlState == 10) {
					if (m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] != m_level.m_iSolution[s_iCursorX][s_iCursorY]) {
						setTutorialStep(m_iTutorialStep + 1);
					} else {
						setTutorialStep(40);
					}
				}

				break;
			}
			case 38: {
				if (s_keyPressed != 0 && s_iControlState == 10) {
					if (m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] != m_level.m_iSolution[s_iCursorX][s_iCursorY]) {
						setTutorialStep(37);
					}
				}

				break;
			}
			case 43: {
				if (s_iControlState == 1) {
					// Leaving the top-left 3 by 3 block in either direction ends step 43.
					if (s_iCursorX > 2 || s_iCursorY > 2) {
						setTutorialStep(m_iTutorialStep + 1);
						setControlState(10);
					}
				}
				break;
			}
		}

		// undo is disabled during the tutorial steps
		if (m_iTutorialStep < 44) {
			m_iUndoState = 0;
		}
	}

	int m_iHintFrameLeft;

	static int m_iHint;

	static int m_iHintType;

	static long m_iWarningFrame;

	static long s_iTotalGameTime;

	static long m_lLastActivityTime;

	int m_iCurrentHintUsed;

	int[] m_iFirstEntryBits;

	int m_iEmptyCount;

	int m_iCorrectCount;

	boolean m_isUpdateClues;

	/**
	 * The previewed style is applied only on the grid-style menu and is restored afterwards. With
	 * style 3, m_isGridRect and m_isNumColor are both true; with style 4, only m_isGridRect is
	 * true.
	 */
	final void drawOptionGrid() {
		Graphics g = s_g;
		short[][] savedGrid = m_level.m_iCurrentGrid;
		m_level.m_iCurrentGrid = m_sOptionGridCurrent;

		byte savedStyle = this.m_bGridStyle;
		if (m_iCurPageType == GRID_MENU) {
			this.m_bGridStyle = (byte) m_iCurItem;
			m_isGridRect = this.m_bGridStyle > 2;
			m_isNumColor = this.m_bGridStyle % 3 == 0;
		}

		g.setClip(0, 32, 240, 243);
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				// An empty cell (value 0 or less) is kind 0. A cell with a positive option value
				// is kind 1. Otherwise the cell is kind 2 when its value equals that option
				// value's low five bits, and kind 5 when it does not.
				int cellKind = m_sOptionGridCurrent[i][j] > 0 ? (m_iOptionGridSolution[i][j] > 0 ? 1 : m_sOptionGridCurrent[i][j] != (m_iOptionGridSolution[i][j] & 0x1F) ? 5 : 2)
				: 0;
				drawCell(g, i, j, cellKind, true);
			}
		}

		if (m_iCurPageType == GRID_MENU) {

			this.m_bGridStyle = savedStyle;
			m_isGridRect = this.m_bGridStyle > 2;
			m_isNumColor = this.m_bGridStyle % 3 == 0;

		}

		// Puts the level's own grid back, so later game drawing and grid changes do not touch the
		// option grid.
		m_level.m_iCurrentGrid = savedGrid;

	}

	final void updateGame() {
		// undo the last change
		if ((s_keyPressed & 0x100000) != 0 && (m_iUndoState != 0)
				&& (s_iControlState == 1 || (s_iControlState == 3 && m_iHintType != 1) || s_iControlState == 8)) {
			// The bottom info is redrawn only when drafts are on and the mode actually changes to
			// 4.
			if (m_bEnableDraft && m_iInputMode != 4) {
				m_iInputMode = 4;
				drawBottomInfos();
			}

			m_iInputMode = 4;
			drawAllFocusCell(s_iCursorX, s_iCursorY, false);
			s_iCursorX = m_iLastCursorX;
			s_iCursorY = m_iLastCursorY;
			drawAllFocusCell(s_iCursorX, s_iCursorY, true);
			int restoreValue = m_iLastValue;
			int prevUndoState = m_iUndoState;
			m_iLastValue = m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY];
			m_iUndoState = 1;
			// A negative value is written in two steps: the cell is first cleared to 0, then
			// changeGrid stores the negative value directly.
			if (restoreValue >= 0) {
				changeGrid(m_iLastCursorX, m_iLastCursorY, restoreValue);
			}

			else {
				changeGrid(m_iLastCursorX, m_iLastCursorY, 0);
				changeGrid(m_iLastCursorX, m_iLastCursorY, restoreValue);
			}

			if (prevUndoState == 1) {
				m_iUndoState = 2;
			}
			// Undoing to a negative value returns to state 1. Any other value goes to state 8,
			// which then runs its repeat handling.
			setControlState(restoreValue < 0 ? 1 : 8);
			setCursorAnim(0, true);

		}

		else {
			if (s_iControlState == 10) {
				// Entries of -1 have no text, so pressSetBabeStop is not called for those steps.
				if (TUTORIAL_LIST[m_iTutorialStep] >= 0) {
					pressSetBabeStop();
				}
			}
			updateCursor();
			if (s_iGameMode == 5) {
				updateTutorial();
			}
			updateHint();
		}

		if (((s_keyPressed & 0x40000) != 0 || checkScreenZone(false, 8)) && (m_bEnableDraft == true)) {

			drawBottomInfos();

		}

		// States 9 and 10 skip drawGame. In state 10 during mode 5 the tutorial overlay is drawn
		// instead.
		if (s_iControlState != 9 && s_iControlState != 10)
			drawGame();

		if (s_iGameMode == 5 && s_iControlState == 10) {
			drawTutorial();
		}

		drawInterface();
		if (s_iControlState != 9 && s_iControlState != 10 && !(s_iControlState == 1 && s_iGameState == 8)) {
			drawCursor();
		}

		// autosave after some seconds without key input
		if (s_keyPressed != 0) {
			m_lLastActivityTime = s_iTotalGameTime;
		} else {
			// Integer division means the gap must reach 6000 units: a gap of 5999 gives 5, which
			// is not greater than 5. Resetting m_lLastActivityTime stops it from saving again on
			// every idle frame.
			if ((s_iTotalGameTime - m_lLastActivityTime) / 1000 > 5 && m_bNeedSave == true) {
				m_lLastActivityTime = s_iTotalGameTime;
				recordSave(2);
				m_bNeedSave = false;
			}
		}

	}

	/**
	 * Selection rules: on a first run with nothing selected, background 3 is used. A selection n
	 * greater than 0 gives background n - 1. Otherwise a random unlocked one is drawn.
	 */
	final void getBgIndex() {
		if (m_bIsFirstRun && m_bSelectedBg == 0) {
			m_iCurrentBg = 3;
			return;
		}
		if (m_bSelectedBg > 0) {
			m_iCurrentBg = m_bSelectedBg - 1;
			return;
		}

		// random unlocked background, not the previous one
		int iPrevBg = m_iCurrentBg;
		m_iCurrentBg = getRandomInt(13);
		// Only the first random pick is checked against the previous background. After that the
		// loop walks forward to the next unlocked index, wrapping at 13, and may land on the old
		// one. With m_iUnlockCode at 0x7F, a pick of 9 walks 10, 11, 12 and stops at 0.
		while (m_iCurrentBg == iPrevBg || ((1 << m_iCurrentBg) & m_iUnlockCode) == 0) {
			iPrevBg = m_iCurrentBg;
			m_iCurrentBg = (iPrevBg + 1) % 13;
		}
	}

	final void loadLevel(boolean isNewGame) {
		try {
			System.gc();
			// Each call runs only the step named by m_iLoadStep (10, 20, 30, 40, 50 or 70). Other
			// values do nothing, and an exception ends the call without passing it on.
			switch (m_iLoadStep) {
				case 10: {
					s_spri_splash = null;
					s_spr_splash = null;
					freeLevel();
					freeRes2Buf(3);
					System.gc();
					s_spr_font_interface.setPlatteColorId(1, 8);
					s_iTotalGameTime = 0;
					if (isNewGame) {
						if (s_iGameMode != 5 && s_iGameMode != 6) {
							recordSave(2);
						}
						m_level.generate(s_iGameMode);
						// A new game resets the hint count, the first-entry bits, the correct
						// count and the empty count. A resumed game restores its state through
						// recordLoad instead.
						m_iChangedGridValue = -10000;
						m_iCurrentHintUsed = 0;
						m_iFirstEntryBits[0] = 0;
						m_iFirstEntryBits[1] = 0;
						m_iFirstEntryBits[2] = 0;
						m_iCorrectCount = 0;
						s_iTotalGameTime = 0;
						m_iEmptyCount = m_level.m_iBlank;
						switch (s_iGameMode) {
							case 1:
								m_iHint = 20;
								break;
							case 2:
								m_iHint = 10;
								break;
							case 3:
								m_iHint = 0;
								break;
							case 5:
								m_iHint = 100;
								break;
							default:
								m_iHint = 40;
								break;
						}
						if (s_iGameMode <= 4) {
							// Only modes 4 and below are counted, so m_iGridsPlayed must have at
							// least five entries.
							m_iGridsPlayed[s_iGameMode]++;
							recordSave(3);
						}
					} else {
						recordLoad(2);
					}
					m_isUpdateClues = true;
					m_level.m_bEasier = -1;
					if (s_iGameMode != 6 && s_iGameMode != 3 && s_iGameMode != 5 && s_iGameMode != 7) {
						m_isEnableClueOn = true;
					} else {
						m_isEnableClueOn = false;
					}
					break;
				}
				case 20: {
					s_spr_babe.BuildCacheImages(0, 0, -1, -1);
					if (s_spr_font_bold == null) {
						s_spr_font_bold = new ASprite();
						LoadSprite(6, s_spr_font_bold, 3);
						s_spr_font_bold.BuildCacheImages(0, 0, -1, -1);
						s_spr_font_bold._colume_spacing = -1;
					}
					break;
				}
				case 30: {
					s_spr_font_babe.BuildCacheImages(0, 0, -1, -1);
					s_spr_font_interface.BuildCacheImages(0, 0, -1, -1);
					s_spr_font_sm.SetCurrentPalette(8);
					s_spr_font_sm.freePaletteBuffer(0);
					break;
				}
				case 40: {
					s_spr_logo = new ASprite();
					LoadSprite(m_iLanguage, s_spr_logo, 5);
					s_spr_logo.BuildCacheImages(0, 0, -1, -1);
					s_spri_logo = new ASpriteInstance(s_spr_logo);
					s_spri_logo.setAnim(0);
					s_spri_logo.setPosition(120, 160);
					s_spri_logo.m_isNeedLoop = true;
					break;
				}
				case 50: {
					if (s_iGameMode == 5) {
						// The tutorial starts with the cursor on the centre cell. Every other mode
						// starts at the top-left cell.
						s_iCursorY = s_iCursorX = 4;
					} else {
						s_iCursorY = s_iCursorX = 0;
					}
					if (s_iGameMode == 5) {
						m_bEnableHint = false;
						m_bEnableDraft = false;
						setControlState(10);
					} else if (s_iGameMode != 6 && s_iGameMode != 7) {
						if (s_iGameMode == 3) {
							m_bEnableHint = false;
							m_bEnableDraft = true;
						} else {
							m_bEnableHint = true;
							m_bEnableDraft = true;
						}
					} else {
						m_bEnableHint = true;
						m_bEnableDraft = false;
					}
					getBgIndex();
					m_bIsFirstRun = false;
					m_bgPic = null;
					System.gc();
					break;
				}
				case 70: {
					freeRes2Buf(3);
					System.gc();
					drawGame();
					setControlState(1);
					System.gc();
					break;
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Clears per-level state so the next loadLevel starts from defaults: input mode 4, no undo, no
	 * hint type, no buffers and no snow arrays.
	 */
	final void freeLevel() {
		m_isSolveComplete = false;
		m_bTutorialDelete = false;
		s_isInitSnow = false;
		m_bEnablePause = true;
		m_iUndoState = 0;
		m_iInputMode = 4;
		m_iEmptyCount = 0;
		m_iHint = 0;
		m_iWarningFrame = 0;
		m_iPreMenu = 0;
		s_bg = null;
		m_iCurPageType = -1;
		s_mapBuffer = null;
		m_bMoveDirY = m_bMoveDirX = 0;
		m_iHintType = 0;
		s_snowX = null;
		s_snowY = null;
		s_snowSpeedY = null;
		s_snowSpeedX = null;
		s_snowBulk = null;
		m_level.releaseData();
		System.gc();
	}

	/**
	 * When the value is negative, it is stored directly before the branch below. That makes the
	 * cell 0 or less, so outside input mode 4 it also goes to setSplitGrid.
	 */
	final void changeGrid(int x, int y, int value) {
		m_iChangedGridValue = value;
		m_iChangedGridX = x;
		m_iChangedGridY = y;
		if (value < 0) {
			m_level.m_iCurrentGrid[x][y] = (short) value;
		}
		if (m_iInputMode == 4 && value != 0) {
			// count cells solved correctly on their first entry
			int i = x * 9 + y;
			// m_iFirstEntryBits is an 81-bit set of cells spread over three ints. For example, x = 3, y
			// = 5 gives i = 32, which is word 1, bit 0. A correct value counts only if the cell's
			// bit was not yet set, so re-entering a cell never adds again.
			if (m_level.m_iSolution[x][y] == value && (m_iFirstEntryBits[i / 32] & 1 << i % 32) == 0) {
				m_iCorrectCount++;
			}
			m_iFirstEntryBits[i / 32] |= 1 << i % 32;
		}
		// Outside input mode 4, a cell with a value of 0 or less is passed to setSplitGrid along
		// with the input mode. Every other case is set as a plain value.
		if (m_iInputMode != 4 && m_level.m_iCurrentGrid[x][y] <= 0) {
			m_level.setSplitGrid(x, y, value, m_iInputMode);
		} else {
			m_level.SetGrid(x, y, value);
		}
		m_bNeedSave = true;
		m_isGridChanged = true;
	}

	final void setGridAsSolution(int x, int y) {
		// The value is narrowed to byte before it is stored. The cell is also copied into m_iGrid.
		changeGrid(x, y, (byte) m_level.m_iSolution[x][y]);
		m_level.m_iGrid[x][y] = m_level.m_iSolution[x][y];
	}

	/**
	 * Runs the entry action of the new state and then stores it. Several branches recurse or
	 * return early, so the stored state can differ from newState.
	 */
	final void setControlState(int newState) {
		switch (newState) {
			case 1: {
				if (m_isGridChanged) {
					m_isGridChanged = false;
					m_isUpdateClues = true;

				}

				// Leaving state 8 moves every pair in the repeat list into the update list and
				// clears its blink. In the tutorial, a filled cell at step 37 goes to state 10
				// instead.
				if (s_iControlState == 8) {
					if (s_iGameMode == 5 && m_iTutorialStep == 37 && m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] != 0) {

						drawGame();
						setControlState(10);
						return;
					}

					int len = m_level.m_iRepeat_list_count;
					for (int i = 0; i < len; i++) {
						m_level.m_bUpdate_list[m_level.m_iUpdate_list_count++] = m_level.m_bRepeat_list[i * 2];
						m_level.removeBlink(i);
					}

				} else if ((s_iControlState == 7 && s_iGameState != 8) || m_iHintType == 1) {
					if (m_iHintType == 1) {
						m_iInputMode = 4;
					}

					drawBottomInfos();

				}

				m_iHintType = 0;

				m_bChoosingNum = 5;
				m_bMoveDirX = m_bMoveDirY = 0;
				break;
			}
			case 2: {
				// At tutorial steps 32 and 33 the request to move is refused: the cursor returns
				// to the top-left cell and the state stays as it was.
				if (s_iGameMode == 5 && (m_iTutorialStep == 33 || m_iTutorialStep == 32)) {
					s_iCursorY = s_iCursorX = 0;
					m_bMoveDirX = m_bMoveDirY = 0;
					return;
				}
				m_iMovingFrame = 3;
				break;
			}
			case 3: {
				if (s_iGameMode == 5 && m_iTutorialStep == 34) {
					s_keyPressed = 0;
					setTutorialStep(m_iTutorialStep - 1);
					setControlState(10);

					return;
				}
				// Control mode 2 uses animation 12, and every other mode uses 16.
				setCursorAnim(m_bControlMode == 2 ? 12 : 16, true);
				break;
			}
			case 7: {
				m_bMoveDirX = m_bMoveDirY = 0;
				m_iMovingFrame = 1;

				m_iInputMode = 4;

				break;
			}
			case 8: {
				m_iWarningFrame = 0;

				// Input modes 0 to 2 step up by one and go to state 3 rather than 8. For example,
				// mode 2 becomes 3, and the final state is 3.
				if (m_iInputMode <= 2) {
					m_iInputMode++;
					setControlState(3);
					return;
				} else {
					if (m_iInputMode == 3) {
						// Input mode is switched to 4 only while the bottom info is drawn, then
						// set back to 3.
						m_iInputMode = 4;
						drawBottomInfos();

						m_iInputMode = 3;
					}

				}

				break;
			}
			case 10: {
				m_iBabyFrame = 0;
				break;
			}
		}
		s_iControlState = newState;
	}
}
