/*
 * Renders the Sudoku play screen and its overlays into the screen graphics s_g, with the board
 * cached in a 240x320 offscreen image. drawGame first builds that cache in full, then on later
 * calls repaints only the cells queued in the Sudoku update and blink lists before copying the
 * cache to the screen. drawCursor, the menu painters and the tutorial painter then draw on top of
 * the copied board, so they must run after drawGame in a frame. Menus read their entries from
 * M_MENU, where each menu starts at an offset holding its entry count, followed by that many
 * string ids masked with 255.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Game canvas of the Sudoku game: board, cursor, menus and tutorial drawing.
public final class cGame extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Palette indexed by position; the menus here use entry 18 for box fills and entry 16 for
     * lines and the selected-row bar.
     */
    static final int[] k_iColorTable = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711,
            0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
    /**
     * Frame counter; the blink code reads its low four bits, giving a 16-frame cycle.
     */
    static long s_lFrameIndex;
    static int m_iBabyFrame;
    private static boolean s_isNewGame = false;
    boolean m_isGridRect;
    boolean m_isNumColor = true;
    String[] STR_TEXT;
    static int s_iGameState;
    static int s_iGameMode = 1;
    static Sudoku m_level = new Sudoku();
    static Graphics s_g;
    static Image s_mapBuffer;
    static Graphics s_bg;
    Image m_bgPic;
    byte m_bControlMode;
    byte m_bGridStyle;
    static ASprite s_spr_font_mid;
    static ASprite s_spr_font_interface;
    static ASprite s_spr_font_sm;
    static ASprite s_spr_font_bold;
    static ASprite s_spr_icon;
    static ASpriteInstance s_spri_icon;
    String m_sInfo;
    String m_sWords;
    static boolean m_bSoundOn;
    static boolean m_bHighlightOn;
    static boolean m_isCluesOn = false;
    static boolean m_isEnableClueOn;
    static boolean m_bIsInGame;
    static int m_iHintInvalidType;
    static int m_iCurrentMenu;
    static int m_iMenuCursor;
    static int m_iMenuCount;
    boolean m_bUpdatePage;
    boolean m_bUpdateMenu;
    static int s_iCursorX;
    static int s_iCursorY;
    static int m_iGridPosX;
    static int m_iGridPosY;
    byte m_bMoveDirX;
    byte m_bMoveDirY;
    int m_iChangedGridX;
    int m_iChangedGridY;
    /**
     * The value -10000 means no cell changed since the last drawGame; drawGame resets it to this
     * after each call.
     */
    int m_iChangedGridValue;
    byte m_bChoosingNum;
    short[] m_sCellPosX;
    short[] m_sCellPosY;
    static int s_iControlState;
    int m_iCurrentBg;
    static int m_iHint;
    static int m_iHintType;
    boolean m_isUpdateClues;
    int m_iInputMode;
    String m_sAvailable;
    static long m_iWarningFrame;
    public static int EXPRESSION_NORMAL = 1;
    public static int EXPRESSION_SAD = 2;
    public static int EXPRESSION_HALF = 3;
    public static int BABE_HINT_MODE = 1;
    public static int BABE_MENU_MODE = 2;
    Image m_imgBoardFrame;

    /**
     * Builds or updates the cached board image and copies it to the screen, then adds the hint
     * bubble and clue outline on top.
     */
    final void drawGame() {
        // A full rebuild happens on the first call and after a new game; that path returns before
        // copying to the screen, so the board appears on the next call.
        if (s_mapBuffer == null || s_isNewGame) {
            try {
                s_isNewGame = false;
                if (s_mapBuffer == null) {
                    s_mapBuffer = Image.createImage(240, 320);
                }
                s_bg = s_mapBuffer.getGraphics();
                drawBg(s_bg);

                if (s_iGameMode != 5 && s_iGameMode != 7) {
                    s_spr_icon.PaintFrame(s_bg, 32, 155, 13);
                }
                drawAllCells(false);
                if (!(s_iControlState == 10 && s_iGameMode == 5)) {
                    drawAllFocusCell(s_iCursorX, s_iCursorY, true);
                }

                s_bg.setClip(0, 0, 240, 320);
            } catch (Exception ex) {
            }
            return;
        }

        boolean inSelection = true;
        // Check-answer hint: the cell under the cursor is redrawn in style 1 and untagged if it
        // matches the solution, or in style 5 and tagged as repeated if it holds a wrong nonzero
        // value.
        if ((m_iHintType == 3) && (s_iControlState == 7)) {
            inSelection = (s_iGameState == 8);
            if (m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] == m_level.m_iSolution[s_iCursorX][s_iCursorY]) {
                drawCell(s_bg, s_iCursorX, s_iCursorY, 1, inSelection);
                Sudoku.setRepeatedTag(s_iCursorX, s_iCursorY, false);
            } else if (m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] > 0) {
                drawCell(s_bg, s_iCursorX, s_iCursorY, 5, false);
                Sudoku.setRepeatedTag(s_iCursorX, s_iCursorY, true);
            }
        }

        int x, y, kind, phase;
        // Update entries are flat cell indices with x = index % 9 and y = index / 9; for example,
        // 40 gives cell (4,4).
        for (int i = 0; i < m_level.m_iUpdate_list_count; i++) {
            x = m_level.m_bUpdate_list[i] % 9;
            y = m_level.m_bUpdate_list[i] / 9;

            kind = 2;
            if (m_level.m_iGrid[x][y] > 0) {
                kind = 1;
            } else if ((Sudoku.m_isRepeatedGrid[m_level.m_bUpdate_list[i] / 32] & (1 << m_level.m_bUpdate_list[i] % 32)) != 0) {
                if (s_iGameMode != 3) {
                    kind = 5;
                }
            }
            drawCell(s_bg, x, y, kind);
        }
        // The list is cleared here, so cells that the blink loop below queues are painted on the
        // next call.
        m_level.m_iUpdate_list_count = 0;

        // redraw the changed cell
        if ((m_iChangedGridValue != -10000) && (!((m_iInputMode == 4) && (m_iChangedGridValue >= 0)))) {
            drawSplitCell(m_iChangedGridX, m_iChangedGridY);

            if ((m_iInputMode == 3) && (s_iControlState == 8)) {
                m_iInputMode = 4;
            }
        }
        m_iChangedGridValue = -10000;

        // repeat grid show
        int n = m_level.m_iRepeat_list_count;
        for (int i = 0; i < n; i++) {
            if (s_iGameMode == 3) {
                m_level.m_bRepeat_list[i * 2 + 1] = 0;
            } else {
                phase = m_level.m_bRepeat_list[i * 2 + 1] % 7;
                x = m_level.m_bRepeat_list[i * 2] % 9;
                y = m_level.m_bRepeat_list[i * 2] / 9;

                if (m_isNumColor) {
                    drawCell(s_bg, x, y, (phase < 4) ? 0 : 5, true);
                } else {
                    drawCell(s_bg, x, y, (phase < 4) ? 2 + phase : 5 - (phase - 3), true);
                }
                m_level.m_bRepeat_list[i * 2 + 1]--;
            }
            // Once a counter reaches zero, the cell is queued for a normal repaint and its blink
            // entry is removed.
            if (m_level.m_bRepeat_list[i * 2 + 1] == 0) {
                m_level.m_bUpdate_list[m_level.m_iUpdate_list_count++] = m_level.m_bRepeat_list[i * 2];
                m_level.removeBlink(i);
            }

        }


        s_g.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT, so the cached image covers the whole screen from the origin.
        s_g.drawImage(s_mapBuffer, 0, 0, 20);
        if (m_iHintType == 1) {
            m_sWords = null;
            drawBaby(s_mapBuffer, getStringByID(75) + m_sAvailable, EXPRESSION_HALF, BABE_HINT_MODE);
        }

        // Clues are recomputed only when flagged, keeping the search off the per-frame path.
        if (m_isUpdateClues && m_isCluesOn && m_isEnableClueOn) {
            m_level.getAllClues();
            m_isUpdateClues = false;
        }

        if ((m_level.m_bEasier != -1) && m_isCluesOn && (m_iHintType == 0) && m_isEnableClueOn) {
            // The easier-cell index is decoded with x = index / 9 and y = index % 9, the reverse
            // of the update list; for example, 23 gives (2,5).
            x = m_level.m_bEasier / 9;
            y = m_level.m_bEasier % 9;
            // The outline is skipped on the cursor cell unless input mode 4 is active outside
            // control state 8.
            if ((x != s_iCursorX) || (y != s_iCursorY) || ((s_iControlState != 8) && (m_iInputMode == 4))) {
                s_g.setClip(0, 0, 240, 320);
                s_g.setColor(11392743);
                s_g.drawRect(m_sCellPosX[x] + 1, m_sCellPosY[y] + 1, 20, 20);
                s_g.drawRect(m_sCellPosX[x] + 2, m_sCellPosY[y] + 2, 18, 18);
            }
        }
    }
    /**
     * Cross colours are indexed by m_iCurrentBg, so that value must stay within 0..12.
     */
    public static int[] CROSS_COLOR = {12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159,
            14927682, 14869595, 10919935, 16050276, 14536535};
    static int m_iMenuFrame;

    /**
     * Outlines the cursor's column and row across the board with double lines, where x and y are
     * the cursor's pixel position. Only the 23-pixel cell and the 219-pixel board width are
     * involved.
     */
    final void drawCross(int x, int y) {
        if (!m_bHighlightOn) {
            return;
        }
        s_g.setColor(CROSS_COLOR[m_iCurrentBg]);

        s_g.drawRect(x - 1, m_iGridPosY - 1, 24, 220);
        s_g.drawRect(m_iGridPosX - 1, y - 1, 220, 24);
        s_g.drawLine(x - 1, m_iGridPosY - 2, x + 23, m_iGridPosY - 2);
        s_g.drawLine(x - 1, m_iGridPosY + 219 + 1, x + 23, m_iGridPosY + 219 + 1);
        s_g.drawLine(m_iGridPosX - 2, y - 1, m_iGridPosX - 2, y + 23);
        s_g.drawLine(m_iGridPosX + 219 + 1, y - 1, m_iGridPosX + 219 + 1, y + 23);
        s_g.drawLine(x - 2, m_iGridPosY - 1, x - 2, m_iGridPosY + 219 - 1);
        s_g.drawLine(x + 23 + 1, m_iGridPosY - 1, x + 23 + 1, m_iGridPosY + 219 - 1);
        s_g.drawLine(m_iGridPosX - 1, y - 2, m_iGridPosX + 219 - 1, y - 2);
        s_g.drawLine(m_iGridPosX - 1, y + 23 + 1, m_iGridPosX + 219 - 1, y + 23 + 1);

        // Mode 4 also frames each cell of the main diagonal, or of the anti-diagonal (i, 8 - i),
        // when the cursor lies on one; the centre cell (4,4) frames both.
        if (s_iGameMode == 4) {
            if ((s_iCursorX == s_iCursorY) || (s_iCursorX + s_iCursorY == 8)) {
                for (int i = 0; i < 9; i++) {
                    if (s_iCursorX == s_iCursorY) {
                        s_g.drawRect(m_sCellPosX[i] - 2, m_sCellPosY[i] - 2, 26, 26);
                        s_g.drawRect(m_sCellPosX[i] - 1, m_sCellPosY[i] - 1, 24, 24);
                    }
                    if (s_iCursorX + s_iCursorY == 8) {
                        s_g.drawRect(m_sCellPosX[i] - 2, m_sCellPosY[8 - i] - 2, 26, 26);
                        s_g.drawRect(m_sCellPosX[i] - 1, m_sCellPosY[8 - i] - 1, 24, 24);
                    }
                }
            }
        }
    }

    /**
     * Draws the cursor cell state, highlight cross, cursor sprite and direction arrows straight to
     * the screen over the copied board.
     */
    final void drawCursor() {
        int cursorX = m_sCellPosX[s_iCursorX];
        int cursorY = m_sCellPosY[s_iCursorY];

        // A filled cell outside input mode 4, or the warning blink (frames with warning % 7 below
        // 4), clears the cell to white for grid styles 1 and 4 and to the background picture
        // otherwise.
        if ((m_iInputMode != 4) && (m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] > 0)
                || ((m_iHintType == 2) && (m_iWarningFrame % 7 < 4) && (m_iWarningFrame > 0))) {
            if ((m_bGridStyle == 1) || (m_bGridStyle == 4)) {
                s_g.setColor(0xffffff);
                s_g.setClip(cursorX, cursorY, 23, 23);
                s_g.fillRect(cursorX, cursorY, 23, 23);
            } else {
                s_g.setClip(cursorX, cursorY, 23, 23);
                s_g.drawImage(m_bgPic, 0, 0, 20);
            }

            if (!m_isGridRect) {
                // The frame image is placed at the cursor's 3x3 box origin; cursor column 7 gives
                // 7 / 3 * 3 = 6.
                s_g.drawImage(m_imgBoardFrame, m_sCellPosX[s_iCursorX / 3 * 3] - 2, m_sCellPosY[s_iCursorY / 3 * 3] - 2, 20);
            }
        } else if (m_iHintType == 2) {
            drawCell(s_g, s_iCursorX, s_iCursorY, 1, true);
        }

        if (m_iHintType == 3) {
            // The check-answer hint recopies the cached board around the cursor and draws the
            // cell's digit with palette 8.
            s_g.setClip(cursorX - 2, cursorY - 2, 25, 25);
            s_g.drawImage(s_mapBuffer, -1, -1, 20);
            s_g.setClip(0, 0, 240, 320);
            s_spr_font_mid.SetCurrentPalette(8);
            if (m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY] > 0) {
                s_spr_font_mid.DrawString(s_g, String.valueOf(m_level.m_iCurrentGrid[s_iCursorX][s_iCursorY]), cursorX + 11 - 1 + 1, cursorY + 11 - 1, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            s_g.setClip(0, 0, 240, 320);

            if (m_iHintType != 1) {
                //cross in the board
                drawCross(s_spri_icon.m_iX, s_spri_icon.m_iY);
            }

            if (m_iHintType != 2) {
                s_spri_icon.draw(0, 0, 0, true);
            }

            // In control state 2 the arrow frame shows the move direction: frames 2 and 4 for
            // right and left, and frames 3 and 1 for positive and negative y.
            if (s_iControlState == 2) {
                if (m_bMoveDirX != 0) {
                    s_spr_icon.PaintFrame(s_g, (m_bMoveDirX > 0) ? 2 : 4, s_spri_icon.m_iX, s_spri_icon.m_iY);
                }
                if (m_bMoveDirY != 0) {
                    s_spr_icon.PaintFrame(s_g, (m_bMoveDirY > 0) ? 3 : 1, s_spri_icon.m_iX, s_spri_icon.m_iY);
                }
            }

        }

        // Later drawing is limited to the board, except the number being chosen in control mode 2,
        // which is drawn above and right of the cell with the full clip.
        s_g.setClip(m_iGridPosX, m_iGridPosY, 221, 221);
        if (m_bControlMode == 2) {
            if ((s_iControlState == 3) && (m_bChoosingNum != 0)) {
                s_g.setClip(0, 0, 240, 320);
                s_spr_font_sm.DrawString(s_g, String.valueOf(m_bChoosingNum), cursorX + 24, cursorY - 7, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    /**
     * Fills the hint menu bubble. Its text is built only on baby frame 0; other frames pass an
     * empty string.
     */
    final void drawBabeMenu() {
        int i, n;

        m_sInfo = "";
        if (m_iBabyFrame == 0) {
            //draw menu
            n = M_MENU[m_iCurrentMenu] & 255;
            for (i = 0; i < n; i++) {
                // Entries are joined with "^^", the separator the bubble text uses.
                m_sInfo += getStringByID(M_MENU[m_iCurrentMenu + i + 1] & 255) + "^^";
            }

            if (m_iHintInvalidType == -1) {
                m_sWords = STR_TEXT[132];
            } else if (m_iHintInvalidType == -2) {
                m_sWords = STR_TEXT[150];
            } else {
                // Invalid-hint codes -1 and -2 choose fixed messages; otherwise the message
                // follows the selected entry.
                m_sWords = getStringByID(71 + m_iMenuCursor);
            }

            // The shown cost is 2 for entry 0, 4 for entry 1 and 10 for entry 2.
            m_sInfo = "^" + STR_TEXT[70] + ": " + m_iHint + "^^" + m_sInfo + getStringByID(69) + ": " + ((m_iMenuCursor == 2) ? 10 : (m_iMenuCursor + 1) * 2);
        }

        drawBaby(s_mapBuffer, m_sInfo, (m_iCurrentMenu == HINT_MENU) ? EXPRESSION_NORMAL : EXPRESSION_SAD, BABE_MENU_MODE);

        drawTips(s_g, STR_TEXT[103], STR_TEXT[102]);
    }
    /**
     * Menu offsets into M_MENU: each block is a count word followed by its entries, so a 6-entry
     * block takes 7 slots.
     */
    static final int INGAME_MENU = 8 + MAIN_MENU_COUNT + 1;
    static final int HINT_MENU = INGAME_MENU + 6 + 1;
    static final int INGAME_OPTION_MENU = OPTION_MENU + 8 + 1;

    static int[] M_MENU = get_M_MENU();

    /**
     * Repaints the language list only when a page update is flagged, then clears the flag.
     */
    final void drawLanguageMenu() {
        if (m_bUpdatePage) {
            System.out.println("void drawLanguageMenu");
            getMenuCount();

            // draw bg
            s_g.setClip(0, 0, 240, 320);
            s_g.setColor(k_iColorTable[18]);
            s_g.fillRect(0, 0, 240, 320);
            s_g.setColor(k_iColorTable[16]);
            s_g.drawLine(0, 32, 240, 32);
            s_spr_font_interface.DrawString(s_g, STR_TEXT[212], 5, 10, Graphics.TOP | Graphics.LEFT);

            String str;
            int i;
            for (i = 0; i < m_iMenuCount; i++) {
                str = STR_TEXT[M_MENU[m_iCurrentMenu + i + 1] & 255];
                if (m_iMenuCursor == i) {
                    // The bar uses colour 16, which is still set from the divider line; rows are
                    // 20 pixels apart starting at y 110.
                    s_g.fillRect(0, 110 + i * 20, 240, 20);
                }
                s_spr_font_interface.DrawString(s_g, str, 120, 115 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }

            drawTips(s_g, null, STR_TEXT[102]);

            m_bUpdatePage = false;
        }
    }

    /**
     * Draws the in-game or options popup. The box grows over the first menu frames, and the frame,
     * title and tips are redrawn only when m_bUpdateMenu is set.
     */
    final void drawInGameMenu() {

        int i, w, h, boxW, boxH, index;

        // During the opening animation (frames 0..4) the page is forced to repaint each frame.
        if (m_iMenuFrame <= 4) {
            m_bUpdatePage = true;
        }

        if (!m_bUpdatePage) {
            return;
        }
        // draw board
        if (m_bUpdateMenu && m_bIsInGame) {
            s_g.setClip(0, 0, 240, 320);
            s_g.drawImage(m_bgPic, 0, 0, 20);

            s_g.setClip(m_sCellPosX[0] - 3, m_sCellPosY[0] - 3, m_sCellPosX[8] + 23 + 6 - m_sCellPosX[0], m_sCellPosY[8] + 23 + 6 - m_sCellPosY[0]);
            s_g.drawImage(s_mapBuffer, 0, 0, 20);
        }


        getMenuCount();

        // The clip grows 60x80 per frame and is clamped to the screen; at frame 2 it is 120x160 at
        // (60,80), and it covers the whole screen from frame 4 on.
        w = 60 * m_iMenuFrame;
        h = 80 * m_iMenuFrame;
        w = min(w, 240);
        h = min(h, 320);
        boxW = max(0, w);
        boxH = max(0, h);

        // draw box
        s_g.setClip(240 / 2 - boxW / 2, 320 / 2 - boxH / 2, boxW, boxH);
        s_g.setColor(k_iColorTable[18]);
        s_g.fillRect(33, 69, 172, 174);
        s_g.setColor(k_iColorTable[16]);
        s_g.drawRect(33, 69, 172, 174);
        s_g.drawRect(34, 70, 170, 172);
        s_g.drawLine(34, 80 + 16, 204, 80 + 16);

        int stringIndex = 0;


        if (m_iCurrentMenu == INGAME_OPTION_MENU) {
            stringIndex = 45;
        } else if (m_iCurrentMenu == 1) {
            System.out.println("STR_SELECT_LANGUAGE");
            stringIndex = 212;
        } else {
            stringIndex = 43;
        }

        s_spr_font_interface.DrawString(s_g, STR_TEXT[stringIndex], 120, 69 + 9, Graphics.HCENTER | Graphics.TOP);
        String str;
        for (i = 0; i < m_iMenuCount; i++) {
            index = i;
            if (m_iCurrentMenu == INGAME_MENU) {
                // In-game menu rows skip entries for some modes: mode 5 skips entries 1 and 2, and
                // mode 6 skips entry 2. Row i then shows entry index, and the cursor is compared
                // with index.
                if ((i >= 1) && (s_iGameMode == 5)) {
                    index = i + 2;
                } else if ((i >= 2) && (s_iGameMode == 6)) {
                    index = i + 1;
                }
            }

            // Only the first six entries of a menu are drawn.
            if (index < 6) {
                str = STR_TEXT[M_MENU[m_iCurrentMenu + index + 1] & 255];
                // The sound entry is found by comparing its text and gets the on/off label
                // appended.
                if (str.equals(STR_TEXT[134])) {
                    // sound item shows its on/off state
                    System.out.println("sound confirm11111111");
                    str = str + " : " + (m_bSoundOn ? STR_TEXT[135] : STR_TEXT[136]);
                }

                if (m_iMenuCursor == index) {
                    s_g.setColor(k_iColorTable[16]);
                    s_g.fillRect(34, 110 + i * 20, 172, 20);
                }
                s_spr_font_interface.DrawString(s_g, str, 120, 115 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (m_bUpdateMenu) {
            s_g.setClip(0, 0, 240, 320);

            if (m_bIsInGame) {
                // The title names the mode, or in other modes the puzzle id.
                switch (s_iGameMode) {
                    case 5:
                        str = STR_TEXT[106];
                        break;
                    case 6:
                        str = STR_TEXT[87];
                        break;
                    case 7:
                    case 8:
                        str = STR_TEXT[172];
                        break;
                    default:
                        str = STR_TEXT[159] + ": " + m_level.m_iGridId;
                        break;
                }
                // draw title
                s_spr_font_bold.DrawString(s_g, str, 120, 18, Graphics.TOP | Graphics.HCENTER);
            }

            drawTips(s_g, STR_TEXT[103], STR_TEXT[102]);

            m_bUpdateMenu = false;
        }

        m_bUpdatePage = false;
    }
    public static int TUTORIAL_TYPE_0 = 0;
    public static int TUTORIAL_TYPE_1 = 1;
    public static int TUTORIAL_TYPE_2 = 2;
    public static int TUTORIAL_TYPE_3 = 3;
    public long m_iStopTime;

    /**
     * Tutorial overlay over cells x0..x1, y0..y1. Types 2 and 3 outline the top-left 3x3 box in
     * red. Type 1 outlines the range in red and type 2 in green.
     */
    final void drawTutorialGrid(int x0, int y0, int x1, int y1, int val, boolean blink, int type) {

        if (type > TUTORIAL_TYPE_1) {
            drawColorRect(0, 0, 2, 2, 0xff0000);
        }
        if ((type > TUTORIAL_TYPE_0) && (type != TUTORIAL_TYPE_3)) {
            drawColorRect(x0, y0, x1, y1, type == TUTORIAL_TYPE_1 ? 0xff0000 : 0x00ff00);
        }

        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                if (type <= TUTORIAL_TYPE_1) {
                    // The range blinks over a 16-frame period, with style 0 on frames 8..15 when
                    // blink is set.
                    if (((s_lFrameIndex & 15) > 7) && (blink)) {
                        drawCell(s_g, x, y, 0, true);
                    } else {
                        // The solution value is written into the current grid only so drawCell
                        // shows it; afterwards the cell is set to the m_iGrid value.
                        m_level.m_iCurrentGrid[x][y] = (byte) m_level.m_iSolution[x][y];
                        drawCell(s_g, x, y, m_level.m_iGrid[x][y] > 0 ? 1 : 2, true);
                        m_level.m_iCurrentGrid[x][y] = (byte) m_level.m_iGrid[x][y];
                    }
                } else if (type >= TUTORIAL_TYPE_2) {
                    // Types 2 and 3 highlight cells outside the top-left box that hold val,
                    // blinking out of phase with the range (style 0 on frames 0..7).
                    if (((x >= 3) || (y >= 3)) && (m_level.m_iGrid[x][y] == val)) {
                        drawCell(s_g, x, y, (((s_lFrameIndex & 15) <= 7) && (blink)) ? 0 : 1, true);
                    }
                }
            }
        }

        // Inside the top-left box and the range, each empty cell whose solution is not val gets an
        // X mark for val.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                if (type >= TUTORIAL_TYPE_2) {
                    if ((x >= x0) && (x <= x1) && (y >= y0) && (y <= y1)) {
                        if ((m_level.m_iCurrentGrid[x][y] == 0) && (m_level.m_iSolution[x][y] != val)) {
                            if (blink) {
                                drawX(x, y, val, true);
                            } else {
                                drawX(x, y, val, false);
                            }
                        }
                    }
                }
            }
        }
    }
    private static int[] s_snowX, s_snowY;
    private static int[] s_snowSpeedY;
    private static int[] s_snowSpeedX;
    private static byte[] s_snowBulk;
    private static int s_snowWind, s_snowWindCount;

    /**
     * Outlines a cell range in a colour with a plain and a rounded rectangle. Width is 23 pixels
     * per cell, 1 per gap and 2 more per box border crossed: columns 0..2 give 69 + 2 + 0 = 71,
     * and 0..8 give 207 + 8 + 4 = 219.
     */
    final void drawColorRect(int x0, int y0, int x1, int y1, int color) {
        int x, y, w, h;

        x = m_sCellPosX[x0];
        y = m_sCellPosY[y0];
        w = (23 * (x1 - x0 + 1)) + 1 * (x1 - x0) + 2 * ((x1 - x0) / 3);
        h = (23 * (y1 - y0 + 1)) + 1 * (y1 - y0) + 2 * ((y1 - y0) / 3);

        s_g.setColor(color);
        s_g.drawRect(x - 2, y - 2, w + 3, h + 3);
        s_g.drawRoundRect(x - 3, y - 3, w + 5, h + 5, 2, 2);
    }

}
