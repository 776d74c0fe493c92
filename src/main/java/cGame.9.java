/*
 * Runs the Sudoku play screen: per-frame cursor and input handling, redrawing of grid cells, and
 * the top and bottom status bars, working through shared static state. updateCursor is a state
 * machine keyed on s_iControlState: state 1 is idle navigation, 2 is a sliding cursor, 3 is digit
 * entry, 7 is a cell-by-cell board scan, 8 waits for the cursor animation, 9 runs the solver, and
 * 10 steps the tutorial. Key input arrives as bit masks in s_keyCurrent (held) and s_keyPressed
 * (newly pressed), and stylus input comes through checkScreenZone. Cell edits go through
 * changeGrid on m_level; most drawing goes into the off-screen s_bg, and the bars are drawn onto
 * s_g.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas implements Runnable, PlayerListener {
	static int m_iBabyFrame;
	String[] STR_TEXT;

	static int s_keyPressed = 0;
	static int s_keyCurrent = 0;
	static boolean s_bClearKey;

	public int xDraggedPos; // x拖动坐标
	public int yDraggedPos; // y拖动坐标

	public boolean _bOnBoardStylusCheck;
	public int old_s_iCursorX;
	public int old_s_iCursorY;
	public boolean _bSelectedCell; // 是否是已经选中了谜盘区域的

	static int s_iGameState;

	static int s_iGameMode = 1;

	int m_iTutorialStep;

	static Sudoku m_level = new Sudoku();

	static Graphics s_g;

	// 双缓冲
	static Image s_mapBuffer;
	static Graphics s_bg;
	Image m_bgPic;
	/**
	 * Selects how digits are entered: 0 means digit keys write directly, 2 means a chosen number
	 * is cycled with keys, and any other value lets the number keys also move the cursor.
	 */
	byte m_bControlMode;

	static ASprite s_spr_font_bold;
	static ASprite s_spr_icon;
	static ASpriteInstance s_spri_icon;

	String m_sWords;
	static boolean m_isEnableClueOn;
	static boolean m_bEnableHint;
	static boolean m_bEnableDraft;
	static boolean m_bEnablePause;

	static int s_iCursorX;
	static int s_iCursorY;
	int m_iMovingFrame;
	byte m_bMoveDirX;
	byte m_bMoveDirY;

	int m_iChangedGridValue;
	byte m_bChoosingNum;
	short[] m_sCellPosX;
	short[] m_sCellPosY;

	static int s_iControlState;
	static int m_iHintType;
	static boolean m_bIsRepeat;
	static long s_iTotalGameTime;

	int m_iCurrentHintUsed;
	int[] m_iFirstEntryBits;

	int m_iEmptyCount;
	int m_iCorrectCount;
	boolean m_isUpdateClues;

	boolean m_isSolveComplete;

	/**
	 * Values 0 to 3 are draft entry modes and 4 is normal entry; setCursorAnim and the state-3
	 * branch both depend on this split.
	 */
	int m_iInputMode;
	int m_iUndoState;
	int m_iHintFrameLeft;
	static long m_iWarningFrame;

	public static int EXPRESSION_NORMAL = 1;
	public static int BABE_NORMAL_MODE = 0;

	boolean m_bSkipSpeak;
	public long m_iStopTime;

	// ----------------------------------------------------
	final void updateCursor() {
		ASpriteInstance cursor = s_spri_icon;

		switch (s_iControlState) {
		case 1: {
			setCursorAnim(0, true);
			m_iInputMode = 4;
			m_bEnablePause = true;

			if (m_bEnableDraft) {
				// At the top of this case the mode was forced to 4, so the increment and modulo
				// give 0, and entry state 3 starts in the first draft mode.
				if ((s_keyPressed & 0x40000) != 0 || checkScreenZone(false, 8)) {
					if (m_level.m_iGrid[s_iCursorX][s_iCursorY] <= 0) {

						m_iInputMode++;
						m_iInputMode %= 5;
						setControlState(3);
						return;
					}
					setCursorAnim(11, true);
					setControlState(8);
					return;
				}
			}
			boolean directDigitInput = (m_bControlMode == 0);
			// In modes other than 0, the extra bits let number keys steer the cursor, so the move
			// test below has to include them too.
			int moveMask = directDigitInput ? 15 : 21775;

			// 方向键，非0模式下数字键2/8/4/6也可移动
			if ((s_keyCurrent & ((directDigitInput ? 0 : 256) | 1)) != 0) {
				m_bMoveDirY = -1;
				// The cursor wraps around the board: from row 0, moving up gives (0 - 1 + 9) % 9 =
				// 8.
				s_iCursorY = (s_iCursorY - 1 + 9) % 9;
			} else if ((s_keyCurrent & ((directDigitInput ? 0 : 16384) | 2)) != 0) {
				m_bMoveDirY = 1;
				s_iCursorY = (s_iCursorY + 1) % 9;
			} else if ((s_keyCurrent & ((directDigitInput ? 0 : 1024) | 4)) != 0) {
				m_bMoveDirX = -1;
				s_iCursorX = (s_iCursorX - 1 + 9) % 9;
			} else if ((s_keyCurrent & ((directDigitInput ? 0 : 4096) | 8)) != 0) {
				m_bMoveDirX = 1;
				s_iCursorX = (s_iCursorX + 1) % 9;
			}

			if (checkScreenZone(false, 5)) {
				// Cells are 24 px wide, starting at x 12 and y 45. For example, a drag at x 60
				// gives (60 - 12) / 24 = column 2.
				s_iCursorX = (xDraggedPos - 12) / 24;
				s_iCursorY = (yDraggedPos - 45) / 24;
				// A cell counts as selected by stylus only when the drag ends on the same cell it
				// started on. The else branch re-arms this check and records where the drag began.
				if (_bOnBoardStylusCheck && old_s_iCursorX == s_iCursorX && old_s_iCursorY == s_iCursorY) {
					_bSelectedCell = true;
					_bOnBoardStylusCheck = false;
				}
			} else {
				_bSelectedCell = false;
				_bOnBoardStylusCheck = true;

				old_s_iCursorX = s_iCursorX;
				old_s_iCursorY = s_iCursorY;
			}

			if ((s_keyCurrent & moveMask) != 0) {
				setControlState(2);
			} else if ((s_keyPressed & 0x10000) != 0 || checkScreenZone(false, 7)) {
				if (s_iGameMode == 5 && m_iTutorialStep == 34) {
					s_keyPressed = 0;
					setTutorialStep(m_iTutorialStep - 1);
					setControlState(10);
					return;
				}

				if (m_level.m_iGrid[s_iCursorX][s_iCursorY] <= 0) {
					backupControl();

					setCursorAnim(10, false);
					changeGrid(s_iCursorX, s_iCursorY, 0);
				} else {
					setCursorAnim(11, true);
				}
				setControlState(8);
				return;
			} else {

				if (directDigitInput) {
					int digitMask = 0x1FF80;
					if ((s_keyPressed & digitMask) != 0) {
						if (m_level.m_iGrid[s_iCursorX][s_iCursorY] > 0) {
							setCursorAnim(11, true);
							setControlState(8);
						} else if ((s_keyPressed & s_keyPressed - 1) == 0) {
							// 只按下一个数字键时直接进入输入
							setControlState(3);
							updateCursor();
						}
					}
				} else {
					int confirmMask = 0x0810;
					if ((s_keyPressed & confirmMask) != 0 || _bSelectedCell) {
						_bSelectedCell = false;
						// A filled cell that differs from the given value is cleared before entry
						// starts. Given cells (value above 0) only play the reject animation.
						if ((m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] == 0 && m_level.m_iGrid[s_iCursorX][s_iCursorY] >= 0) || m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] == m_level.m_iGrid[s_iCursorX][s_iCursorY]) {
							if (m_level.m_iGrid[s_iCursorX][s_iCursorY] > 0) {
								setCursorAnim(11, true);
								setControlState(8);
								return;
							}
							setControlState(3);
						} else {
							backupControl();
							changeGrid(s_iCursorX, s_iCursorY, 0);
							setControlState(3);
						}
						return;
					}
				}
			}
			break;
		}
		case 2: {
			if (--m_iMovingFrame == 0) {

				if (m_iHintType != 3) {
					drawFocusCell(s_iCursorX, s_iCursorY);
				}
				setControlState(1);
			}
			// The cursor is drawn 7 px per remaining frame short of the target cell, along the
			// move direction. For example, moving right with 3 frames left draws it 21 px left of
			// the cell.
			cursor.setPosition(m_sCellPosX[s_iCursorX] - 7 * m_bMoveDirX * m_iMovingFrame,
					m_sCellPosY[s_iCursorY] - 7 * m_bMoveDirY * m_iMovingFrame);
			break;
		}
		case 7: {

			if (m_iHintType == 2) {  //提示温馨提示
				m_iWarningFrame++;
				return;
			}
			//检查
			if (m_iMovingFrame == 1) {
				if (m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] == m_level.m_iSolution[s_iCursorX][s_iCursorY] && m_level.m_iGrid[s_iCursorX][s_iCursorY] == 0) {
					setGridAsSolution(s_iCursorX, s_iCursorY);
				}
			} else if (m_iMovingFrame == 0) {
				s_iCursorX = ++s_iCursorX % 9;
				s_iCursorY = (s_iCursorX == 0 ? s_iCursorY + 1 : s_iCursorY);
				m_bMoveDirX = 1;
				m_iMovingFrame = 2;
				// Stepping past cell (8, 8) makes the row 9, which ends the scan. In mode 7 the
				// custom grid then becomes a playable mode-8 game with counters reset.
				if (s_iCursorY >= 9) {
					s_iCursorY = 0;
					s_iCursorX = 0;
					if (s_iGameState == 7) {
						setCursorAnim(0, true);
						drawAllFocusCell(0, 0, true);
					}
					if (s_iGameMode == 7) {
						s_iGameMode = 8;
						m_isEnableClueOn = true;
						m_isUpdateClues = true;
						m_iCurrentHintUsed = 0;

						m_iFirstEntryBits[0] = m_iFirstEntryBits[1] = m_iFirstEntryBits[2] = 0;

						m_iCorrectCount = 0;
						s_iTotalGameTime = 0;
						m_iEmptyCount = m_level.m_iBlank;
						m_bEnableDraft = true;

						s_spr_icon.PaintFrame(s_bg, 0x20, 26 + 129, 13);

					}

					setControlState(1);

					if (s_iGameState == 7) {
						m_bEnablePause = true;
						m_bEnableHint = true;
						m_bEnableDraft = true;
						drawBottomInfos();
					}
				}
			}
			m_iMovingFrame--;
			return;
		}
		case 8: {

			// The state returns to idle once the animation ends with no repeated cells listed, or
			// immediately in draft mode, but not while a type-2 hint is showing.
			if (((cursor.m_isAnimFinished && m_level.m_iRepeat_list_count == 0) || m_iInputMode != 4) && m_iHintType != 2) {
				setControlState(1);
				return;
			}
			// The post-increment compares the old value, so the warning times out on the 27th
			// frame. When the exit is caused by a key press, updateCursor runs again so the press
			// also acts in state 1.
			if ((s_keyPressed != 0 && m_iTutorialStep != 37) || m_iWarningFrame++ == 0x1a) {
				setControlState(1);
				if (s_keyPressed != 0 && m_iTutorialStep != 37) {
					updateCursor();
					return;
				}
			}
			break;
		}
		case 9: {
			m_bEnableHint = false;
			m_bEnablePause = false;
			boolean isCustomGrid = (s_iGameMode == 7);
			// A custom grid with no blanks skips solving and only shows the message below.
			if (!m_bIsRepeat && (!isCustomGrid || m_level.m_iBlank != 0)) {
				m_iUndoState = 0;
				if (m_isSolveComplete) {
					if (m_iBabyFrame == 0) {
						drawGame();
					}
					if (m_level.m_iSolCount >= 1 && !isCustomGrid) {
						pressSetBabeStop();
						m_sWords = STR_TEXT[m_level.m_iSolCount == 1 ? 155 : 98];
						drawBaby(s_mapBuffer, null, EXPRESSION_NORMAL, BABE_NORMAL_MODE);
						drawTips(s_g, null, STR_TEXT[102]);
						drawBottomInfo(null, null, null, false);
						if ((s_keyPressed & 0x80810) != 0) {
							m_level.m_iBlank = 0;
							setGameState(8);
							return;
						}
						break;
					}
					// A custom grid with exactly one solution starts the state-7 scan from (0, 0)
					// with hint type 3.
					if (m_level.m_iSolCount == 1 && isCustomGrid) {
						s_iCursorY = 0;
						s_iCursorX = 0;
						m_iHintType = 3;
						setControlState(7);
						return;
					}
					m_sWords = STR_TEXT[178];
					if (m_level.m_iSolCount > 1 && isCustomGrid) {
						m_sWords = STR_TEXT[177];
					} else if (m_level.m_iSolCount == 0) {
						m_sWords = STR_TEXT[178];
					}
					pressSetBabeStop();
					drawBaby(s_mapBuffer, null, EXPRESSION_NORMAL, BABE_NORMAL_MODE);
					drawTips(s_g, null, STR_TEXT[102]);
					if ((s_keyPressed & 0x80810) != 0) {
						m_isSolveComplete = false;
						m_bEnableHint = true;
						setControlState(1);
						return;
					}
					break;
				}
				// 尚未求解：先求解当前谜盘
				m_isSolveComplete = m_level.solve();
				pressSetBabeStop();
				m_sWords = STR_TEXT[96];
				drawBaby(s_mapBuffer, STR_TEXT[97], EXPRESSION_NORMAL, BABE_NORMAL_MODE);
				if (m_isSolveComplete) {
					m_bSkipSpeak = false;
					m_iBabyFrame = 0;
					return;
				}
				break;
			}
			pressSetBabeStop();
			if (isCustomGrid && m_level.m_iBlank == 0) {
				m_sWords = STR_TEXT[182];
			} else {
				m_sWords = isCustomGrid ? STR_TEXT[178] : STR_TEXT[94];
			}
			drawBaby(s_mapBuffer, STR_TEXT[95], EXPRESSION_NORMAL, BABE_NORMAL_MODE);
			drawTips(s_g, null, STR_TEXT[102]);
			if ((s_keyPressed & 0x80810) != 0) {
				m_bEnableHint = true;
				setControlState(1);
				return;
			}
			break;
		}
		case 10: {
			switch (m_iTutorialStep) {
			case 3:
			case 12:
				// Steps 3 and 12 advance after 3000 units of game time, in the same units the top
				// bar divides by 1000 before formatting. Other steps advance on any key press
				// except the 0x80000 bit.
				if (s_iTotalGameTime - m_iStopTime >= 3000) {
					m_iWarningFrame = 0;
					setTutorialStep(m_iTutorialStep + 1);
					m_bSkipSpeak = false;
					m_iBabyFrame = 0;
					s_bClearKey = true;
					return;
				}
				break;
			default:
				if ((s_keyPressed & ~0x80000) != 0) {
					// Below step 0x2f (47), the tutorial moves on. From there, it ends and enables
					// hints, drafts and clues.
					if (m_iTutorialStep < 0x2f) {
						setTutorialStep(m_iTutorialStep + 1);
						m_bSkipSpeak = false;
						m_iBabyFrame = 0;
						return;
					}

					m_iTutorialStep++;
					setControlState(1);
					m_bEnableHint = true;
					m_bEnableDraft = true;
					m_isEnableClueOn = true;
					m_isUpdateClues = true;
					drawBottomInfos();
					s_spr_icon.PaintFrame(s_bg, 0x20, 26 + 129, 13);
				}
				break;
			}
			break;
		}
		case 3: {
			if (m_iHintType == 1 && (s_keyPressed & 0x100000) != 0) {
				setControlState(1);
			}

			if (((s_keyPressed & 0x40000) != 0 || checkScreenZone(false, 8)) && m_bEnableDraft) {
				// 切换草稿输入模式
				m_iInputMode = (m_iInputMode != 4) ? 4 : 0;

				if (m_iInputMode == 4) {
					setControlState(1);
				} else {
					setCursorAnim((m_bControlMode == 2) ? 12 : 16, true);
				}

			} else {
				// The value -10000 marks that nothing has changed yet this frame.
				m_iChangedGridValue = -10000;
				if (m_bControlMode == 2) {
					if (((s_keyPressed & 0x10000) != 0) || checkScreenZone(false, 7)) {
						m_iInputMode = 4;
						if (m_bEnableDraft) {
							setControlState(1);
							drawBottomInfos();
						}
					}
					if ((s_keyPressed & 0x0401) != 0) {
						// Adding 9 and then taking modulo 10 steps backward with wrap-around. From
						// 0 this gives 9, and from 9 a forward step gives 10 % 10 = 0.
						m_bChoosingNum += 9;
					}
					if ((s_keyPressed & 0x1002) != 0) {
						m_bChoosingNum++;
					}
					m_bChoosingNum = (byte) (m_bChoosingNum % 10);
					if ((s_keyPressed & 0x0810) != 0) {
						// Choosing 0 in normal mode just leaves entry. In the other cases the cell
						// is cleared first and then written, and that pair counts as one undoable
						// action through backupControl.
						if (m_bChoosingNum != 0 || m_iInputMode < 4) {
							backupControl();
							changeGrid(s_iCursorX, s_iCursorY, 0);
							changeGrid(s_iCursorX, s_iCursorY, m_bChoosingNum);
							setCursorAnim(9, false);
							setControlState(8);
						} else {
							setControlState(1);
							return;
						}
					}

				} else if ((s_keyPressed & 0xff80) != 0) {
					if ((s_keyPressed & s_keyPressed - 1) == 0) {
						System.out.println("sopsopsopsopsopsopsopsopsopsosp");
						byte inputValue = getKeyNum();
						if (inputValue > 0) {
							backupControl();
							// In draft mode under control mode 0 or 2, the cell is not cleared
							// first, so the new value is written on top of the existing contents.
							if (m_bControlMode == 0 || m_iInputMode != 4) {
								changeGrid(s_iCursorX, s_iCursorY, 0);
							}
							changeGrid(s_iCursorX, s_iCursorY, inputValue);
							setCursorAnim(9, false);
							setControlState(8);
						}
					}
				} else if ((s_keyPressed & 0x10000) != 0 || checkScreenZone(false, 7)) {
					if (m_bControlMode == 0 || m_iInputMode != 4) {
						backupControl();
						setCursorAnim(10, false);
						changeGrid(s_iCursorX, s_iCursorY, 0);
					}
					setControlState(8);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Chooses a draw style for each cell in priority order. A given value (above 0) uses style 1.
	 * A player value uses style 5 when its bit is set in the repeated-cell bitset, except in mode
	 * 3, and style 2 otherwise. A negative value goes to drawSplitCell, and an empty non-given
	 * cell uses style 0. A cell with a negative given value and a current value of 0 is not drawn.
	 */
	final void drawAllCells(boolean inSelection) {
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				if (m_level.m_iGrid[i][j] > 0) {
					drawCell(s_bg, i, j, 1, inSelection);
				} else if (m_level.m_iCurrentGrid[i][j] > 0) {

					// 重复的数字用另一种样式绘制
					drawCell(s_bg, i, j, ((Sudoku.m_isRepeatedGrid[(j * 9 + i) / 32] & 1 << (j * 9 + i) % 32) != 0 && s_iGameMode != 3) ? 5 : 2, inSelection);
				} else if (m_level.m_iCurrentGrid[i][j] < 0) {

					drawSplitCell(i, j);
				} else if (m_level.m_iGrid[i][j] == 0) {
					drawCell(s_bg, i, j, 0, inSelection);
				}
			}
		}
	}

	final void setCursorAnim(int animID, boolean isLoop) {
		ASpriteInstance cursor = s_spri_icon;
		// In draft modes, anim 9 is dropped with no sound, and anims 16 and 12 map to a per-mode
		// animation. For example, 16 in mode 2 becomes 22.
		if (m_iInputMode < 4) {
			if (animID == 9) {
				return;
			}
			if (animID == 16) {
				animID = 20 + m_iInputMode;
			} else if (animID == 12) {
				animID = 24 + m_iInputMode;
			}
		}
		if (animID == 9) {
			soundPlay(Sudoku.m_bInputFalse && s_iGameMode != 3 ? 7 : 8);
		} else if (animID == 11) {
			soundPlay(6);
		} else if (animID == 10) {
			// Anim 10 is applied, with sound 9, only in normal mode. In draft modes the method
			// returns and leaves the current animation in place.
			if (m_iInputMode != 4) {
				return;
			}
			soundPlay(9);
		}
		cursor.m_isNeedLoop = isLoop;
		cursor.setAnim(animID);
		cursor.setPosition(m_sCellPosX[s_iCursorX], m_sCellPosY[s_iCursorY]);
	}

	/**
	 * Counts down or ends hint displays each frame. A type-2 hint returns to idle when
	 * m_iWarningFrame reaches 39. A type-3 countdown reloads to 40 each time it passes zero.
	 */
	final void updateHint() {
		switch (m_iHintType) {
		case 1:
			m_bEnablePause = false;
			break;
		case 2:
			if (m_iWarningFrame == 39) {
				drawAllFocusCell(s_iCursorX, s_iCursorY, true);
				setControlState(1);
				return;
			}
			break;
		case 3:
			if (m_iHintFrameLeft-- == 0) {
				m_iHintFrameLeft = 40;
				return;
			}
			break;
		default:
			break;
		}
	}

	final void drawTopInterface() {
		s_g.setClip(0, 0, 240, 320);
		if (s_iGameMode != 7) {
			// The elapsed time is not shown while a custom grid is being entered (mode 7).
			s_spr_font_bold.DrawString(s_g, getTimeString(s_iTotalGameTime / 1000), 175, 18, 20);
		}
		s_spr_font_bold.DrawString(s_g, STR_TEXT[131] + ":" + m_level.m_iBlank, 8, 18, 20);
	}

	//底部操作栏
	final void drawBottomInfos() {
		if (s_iGameMode == 5 && m_iTutorialStep < 42) {
			return;
		}
		String[] texts = new String[3];
		if (s_mapBuffer != null) {
			// s_bg is rebound to the buffer's Graphics here, so any later drawing through s_bg
			// lands in s_mapBuffer.
			s_bg = s_mapBuffer.getGraphics();

			if (s_iGameMode == 6) {
				texts[0] = STR_TEXT[104];
				texts[1] = null;
				texts[2] = "0:";
			} else if (s_iGameMode == 7) {
				texts[0] = "*: " + STR_TEXT[175];
				texts[1] = null;
				texts[2] = "0:";
			} else {
				if (m_bEnableHint) {
					texts[0] = "*:";
				}
				if (m_bEnableDraft) {
					texts[1] = "#:";
				}
				texts[2] = "0:";
			}

			if (s_iGameMode == 5 && m_iTutorialStep < 42) {
				texts[2] = null;
			}
			drawBottomInfo(texts[0], texts[1], texts[2], true);

			//绘制底部的图标
			for (int k = s_iGameMode == 6 ? 2 : 0; k < 3; k++) {
				if (texts[k] != null) {
					if (texts[k].equals("*:")) {
						s_spr_icon.PaintFrame(s_bg, 68, 60, 288);
					} else if (texts[k].equals("#:")) {
						s_spr_icon.PaintFrame(s_bg, m_iInputMode == 4 ? 69 : 71, (s_iGameMode == 3 ? 65 : 101) + 24, 288);
					} else if (texts[k].equals("0:")) {
						s_spr_icon.PaintFrame(s_bg, 70, (s_iGameMode == 3 ? 138 : 166) + 24, 288);
					}
				}
			}
		}
	}

	// 画底部菜单区域
	final void drawBottomInfo(String softKey1, String softKey2, String softKey3, boolean hasMenuArrow) {
		// Repaints the bar by redrawing m_bgPic at (0, 0) clipped to the strip from y 281. The
		// clip must be widened again afterward, or the labels and arrow would be cut off.
		final int softKeyTextY = 281 + 7;
		/* 重绘底部区域背景 */
		s_bg.setClip(0, 281, 240, 47 - 8);
		s_bg.drawImage(m_bgPic, 0, 0, Graphics.TOP | Graphics.LEFT);
		s_bg.setClip(0, 0, 240, 320);

		if (softKey1 != null) {
			s_spr_font_bold.DrawString(s_bg, softKey1, 24 + 12, softKeyTextY, Graphics.TOP | Graphics.LEFT);
		}
		if (softKey2 != null) {
			s_spr_font_bold.DrawString(s_bg, softKey2,
					s_iGameState == 8 ? 120 : (s_iGameMode == 3 ? 65 : 101), softKeyTextY,
					Graphics.TOP | (s_iGameState == 8 ? Graphics.HCENTER : Graphics.LEFT));
		}
		if (softKey3 != null) {
			s_spr_font_bold.DrawString(s_bg, softKey3, s_iGameMode == 3 ? (78 + 60) : (138 + 28),
					softKeyTextY, Graphics.TOP | Graphics.LEFT);
		}
		if (hasMenuArrow) {
			drawMenuArrow(s_bg);
		}
	}

	/**
	 * Resets the clip first, because callers may leave a narrower clip on g.
	 */
	final void drawMenuArrow(Graphics g) {
		g.setClip(0, 0, 240, 320);
		s_spr_icon.PaintFrame(g, 35, 15, 317 + 1);
	}
}
