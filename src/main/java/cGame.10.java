/*
 * Draws a 9x9 number-puzzle board and its interface on a 240x320 canvas. It covers plain and split
 * cells, grid lines, highlighting of the cursor's row, column and block, a loading screen that
 * fills the centre block, and a character whose speech bubble reveals text five characters per
 * frame. Drawing goes to two Graphics targets, s_g and s_bg, at positions taken from
 * m_sCellPosX/m_sCellPosY by column and row. drawCell narrows the clip to one 23x23 cell, so
 * callers reset the clip to the full screen afterwards. Frame counters, the cursor, the tutorial
 * step and the hint type are shared state read across calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Indexed by drawCell's colorId (0, 1, 2, 5, 6), by the loading screen (16, 18) and by the
     * dialog drawing (0, 16).
     */
    static final int[] k_iColorTable = {
            16777215, 16752022, 13622169, 16739424, 11068282, 16768988,
            16760505, 8355711, 0, 6524457, 12396544, 13480104,
            1214463, 7855479, 6579813, 5592405, 16221745, 10066329,
            1074035, 11912580, 14548992, 2398040, 1074326, 12044388,
    };
    /**
     * Only the low four bits are read for blinking: (index & 0xf) > 7 holds for 8 of every 16
     * frames.
     */
    static long s_lFrameIndex;
    /**
     * Counts speech frames in drawBaby, where frame * 5 is the number of characters shown, and
     * also drives the tip scroll in drawInterface.
     */
    static int m_iBabyFrame;
    boolean m_isGridRect;
    /**
     * When true, numbers are coloured by cell type and both focus-highlight methods return at
     * once.
     */
    boolean m_isNumColor = true;
    String[] STR_TEXT;
    static int s_keyPressed = 0;
    static int s_iGameState;
    static int s_iGameMode = 1;
    int m_iLoadStep;
    int m_iTutorialStep;
    static Sudoku m_level = new Sudoku();
    static Graphics s_g;
    static Graphics s_bg;
    Image m_bgPic;
    byte m_bControlMode;
    byte m_bGridStyle;
    static ASprite s_spr_font_mid;
    static ASprite s_spr_font_interface;
    static ASprite s_spr_font_babe;
    static ASprite s_spr_font_sm;
    static ASprite s_spr_font_bold;
    static ASprite s_spr_icon;
    static ASpriteInstance s_spri_babe;
    String m_sWords;
    static int m_iMenuCursor;
    static int s_iCursorX;
    static int s_iCursorY;
    byte m_bMoveDirX;
    byte m_bMoveDirY;
    /**
     * Left x of each column 0..8; each cell is 23 pixels square.
     */
    short[] m_sCellPosX;
    short[] m_sCellPosY;
    static int s_iControlState;
    int m_iCurrentBg;
    static int m_iHintType;
    int m_iUndoState;
    int m_iHintFrameLeft;
    /**
     * Draws overlays above the board: tutorial markers, the scrolling tip, the timed hint message,
     * the top bar and the undo icon.
     */
    final void drawInterface()
    {
        s_g.setClip(0, 0, 240, 320);

        // Tutorial steps 21, 33 and 34 blink an icon between frames 33 and 34, over cell (2,2) for
        // step 21 and cell (0,0) otherwise.
        if (m_iTutorialStep == 21 || (m_iTutorialStep >= 33 && m_iTutorialStep <= 34))
            s_spr_icon.PaintFrame(s_g, (s_lFrameIndex & 0xf) > 7 ? 33 : 34, m_sCellPosX[(m_iTutorialStep == 21) ? 2 : 0], m_sCellPosY[(m_iTutorialStep == 21) ? 2 : 0]);

        if (m_iTutorialStep == 34 || m_iTutorialStep == 37) {
            s_g.setClip(10, 0, 220, 320);
            String softTip = null;

            // Only the text before the first '^' of entry 56 + control mode is shown.
            if (m_iTutorialStep == 34)
                softTip = STR_TEXT[14 * 4 + m_bControlMode].substring(0, STR_TEXT[14 * 4 + m_bControlMode].indexOf('^'));
            else
                softTip = STR_TEXT[9 * 17 + 4];

            int textX = 0;

            // The branch below reads the width that ASprite._text_w holds after this call. With
            // width 300, textX = 230 - ((frame >> 1) * 6) % 540, so the text moves 6 px every
            // second frame and wraps after 90 steps. With width 100 it is centred at 120 - 50 =
            // 70.
            s_spr_font_bold.UpdateStringSize(softTip);

            // long text scrolls from right to left, short text is centered
            if (ASprite._text_w > 220)
                textX = 230 - (++m_iBabyFrame >> 1) * 6 % (240 + ASprite._text_w);
            else
                textX = 240 / 2 - ASprite._text_w / 2;

            s_spr_font_bold.DrawString(s_g, softTip, textX, 287, Graphics.LEFT | Graphics.TOP);
            // Puts the bold font back on palette 0 for later callers.
            s_spr_font_bold.SetCurrentPalette(0);
            s_g.setClip(0, 0, 240, 320);

            drawMenuArrow(s_bg);
        }

        // Hint type 3 acts on exactly two values of m_iHintFrameLeft: at 39 it draws the bottom
        // info plus a message on s_bg, and at 20 it draws the bottom info alone.
        switch (m_iHintType) {
            case 3:
                if (m_iHintFrameLeft == 39) {
                    s_bg.setClip(0, 0, 240, 320);
                    drawBottomInfo(null, null, null, false);
                    s_spr_font_bold.DrawString(s_bg, STR_TEXT[10 * 4 + 20], 8, 287, Graphics.LEFT | Graphics.TOP);
                } else if (m_iHintFrameLeft == 20)
                    drawBottomInfo(null, null, null, false);
                break;
        }

        // The top bar is hidden in control state 9 and for hint type 1; in mode 5 it shows only in
        // game state 8 or after tutorial step 47.
        if (s_iControlState != 9 && (s_iGameMode != 5 || s_iGameState == 8 || m_iTutorialStep > 47) && m_iHintType != 1)
            drawTopInterface();

        // The undo icon uses frame 72 for undo state 1 and 73 for any other non-zero state, drawn
        // at (228, 306).
        if (m_iUndoState != 0 && s_iGameState == 7 && m_iHintType != 1 && s_iControlState != 9) {
            s_spr_icon.PaintFrame(s_g, m_iUndoState == 1 ? 72 : 73, 240 - 12, 320 - 14);
        }
    }

    /**
     * With number colouring on, the palette is always 8; otherwise it is 8 for selected cells and
     * 14 for the rest.
     */
    final void drawNumber(Graphics g, int i, int j, boolean isSelected)
    {
        if (m_isNumColor)
            drawNumber(g, i, j, 8);
        else
            drawNumber(g, i, j, isSelected ? 8 : 14);
    }

    final void drawNumber(Graphics g, int i, int j, int id)
    {
        // The palette is set before the empty check, so it changes even for empty (0) and split
        // (negative) cells.
        s_spr_font_mid.SetCurrentPalette(id);
        if (m_level.m_iCurrentGrid[i][j] <= 0)
            return;
        // Centred at column x + 12 and row y + 11, which is the middle of the 23-pixel cell.
        s_spr_font_mid.DrawString(g, String.valueOf(m_level.m_iCurrentGrid[i][j]), m_sCellPosX[i] + 1 + 11, m_sCellPosY[j] + 11, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the cell background as type 0, so no large digit appears, then up to four small
     * numbers in a 2x2 layout. Offsets are 7 or 16 across and 3 or 12 down; zero entries are
     * skipped.
     */
    final void drawSplitCell(int i, int j)
    {
        int n0 = m_level.getSplitNum(i, j, 0);
        int n1 = m_level.getSplitNum(i, j, 1);
        int n2 = m_level.getSplitNum(i, j, 2);
        int n3 = m_level.getSplitNum(i, j, 3);

        short baseX = m_sCellPosX[i];
        short baseY = m_sCellPosY[j];

        s_bg.setColor(0xFF0000);
        drawCell(s_bg, i, j, 0, false);
        if (n0 != 0)
            s_spr_font_sm.DrawString(s_bg, String.valueOf(n0), baseX + 7, baseY + 3, Graphics.HCENTER | Graphics.TOP);
        if (n1 != 0)
            s_spr_font_sm.DrawString(s_bg, String.valueOf(n1), baseX + 7 + 9, baseY + 3, Graphics.HCENTER | Graphics.TOP);
        if (n2 != 0)
            s_spr_font_sm.DrawString(s_bg, String.valueOf(n2), baseX + 7, baseY + 3 + 9, Graphics.HCENTER | Graphics.TOP);
        if (n3 != 0)
            s_spr_font_sm.DrawString(s_bg, String.valueOf(n3), baseX + 7 + 9, baseY + 3 + 9, Graphics.HCENTER | Graphics.TOP);
        // drawCell left the clip on this one cell.
        s_bg.setClip(0, 0, 240, 320);
    }

    /**
     * Thickness of the 10 grid lines; every third line, the block border, is 3 px.
     */
    static final int[] matrix_width = {3, 1, 1, 3, 1, 1, 3, 1, 1, 3};

    /**
     * Each line advances the position by 23 + its width. The widths sum to 18 and the cells to 9 *
     * 23 = 207, giving 225, the length of every line. The last line starts at 7 + 207 + 15 = 229
     * and ends at 232. The caller's colour is restored at the end.
     */
    final void drawTableMatrix(Graphics g) {
        int color = g.getColor();
        g.setColor(0);

        int i = 0;
        int x = 7;
        int y = 44;

        for (i = 0; i < 10; i++) {
            g.fillRect(7, y, 225, matrix_width[i]);
            g.fillRect(x, 44, matrix_width[i], 225);
            x += 23 + matrix_width[i];
            y += 23 + matrix_width[i];
        }
        g.setColor(color);
    }

    final void drawCell(Graphics g, int i, int j, int cell_type, boolean inSelection)
    {
        // In mode 3, type 5 cells are drawn exactly like type 2.
        if (s_iGameMode == 3 && cell_type == 5)
            cell_type = 2;

        int colorId = -1;
        // Without number colouring, a cell type picks a fill colour. Types 0 and 2 get one only
        // when m_bGridStyle % 3 != 2; otherwise colorId stays -1 and the background picture shows
        // through.
        if (m_isNumColor == false) {
            switch (cell_type) {
                case 0:
                case 2:
                    if (m_bGridStyle % 3 != 2)
                        colorId = 0;
                    break;
                case 1:
                    colorId = 2;
                    break;
                case 3:
                    colorId = 5;
                    break;
                case 4:
                    colorId = 6;
                    break;
                case 5:
                    colorId = 1;
                    break;
                default:
                    break;
            }
        }

        int rectColor = 0x86FFFFFF;
        if (colorId != -1)
            rectColor = k_iColorTable[colorId];
        // Because of this clip, the full-screen background or frame image draws only inside this
        // cell.
        g.setClip(m_sCellPosX[i], m_sCellPosY[j], 23, 23);
        if (colorId == -1) {
            g.drawImage(m_bgPic, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(rectColor);
            g.fillRect(m_sCellPosX[i], m_sCellPosY[j], 23, 23);
        }
        // The frame image is placed 2 px above and left of the cell's block origin; for example, i
        // = 5 gives column 3.
        if (m_isGridRect == false)
            g.drawImage(m_imgBoardFrame, m_sCellPosX[i / 3 * 3] - 2, m_sCellPosY[j / 3 * 3] - 2, Graphics.LEFT | Graphics.TOP);

        // Type 0 never shows a digit; drawSplitCell relies on this.
        if (m_level.m_iCurrentGrid[i][j] > 0 && cell_type != 0) {
            if (m_isNumColor) {
                int numColor = 8;
                switch (cell_type) {
                    case 1:
                        numColor = 9;
                        break;
                    case 5:
                        numColor = 10;
                        break;
                    default:
                        break;
                }
                drawNumber(g, i, j, numColor);
            } else
                drawNumber(g, i, j, inSelection);
        }
    }

    final void drawCell(Graphics g, int i, int j, int cell_type)
    {
        // A negative grid value marks a split cell, and cell_type is then ignored.
        if (m_level.m_iCurrentGrid[i][j] < 0)        // split cell?
        {
            drawSplitCell(i, j);
            return;
        }
        // With the cursor at (4,4), cell (5,3) counts as selected because 5/3 and 3/3 both equal
        // block 1.
        boolean inSelection = (i == s_iCursorX || j == s_iCursorY || i / 3 == s_iCursorX / 3 && j / 3 == s_iCursorY / 3);
        // diagonal style cursor
        if (s_iGameMode == 4) {
            // A cell on a diagonal is selected only when the cursor lies on the same diagonal.
            inSelection |= (i == j && s_iCursorX == s_iCursorY)
                    || (i + j == 8 && s_iCursorX + s_iCursorY == 8);
        }

        drawCell(g, i, j, cell_type, inSelection);
    }

    /**
     * Repaints the numbers of the cursor's row, column and block with one selection palette. Cells
     * in both the row and the block are drawn twice, and the cursor cell is drawn through the
     * block pass. In mode 4 with inSelection false, both diagonals are repainted wherever the
     * cursor is.
     */
    final void drawAllFocusCell(int x, int y, boolean inSelection)
    {
        if (m_isNumColor)
            return;
        s_bg.setClip(0, 0, 240, 320);
        for (int i = 0; i < 9; i++) {
            // 同行同列数字
            if (x != i) {
                drawNumber(s_bg, i, y, inSelection);
            }
            if (y != i) {
                drawNumber(s_bg, x, i, inSelection);
            }
            // 同块数字
            drawNumber(s_bg, (x / 3 * 3 + i % 3), (y / 3 * 3 + i / 3), inSelection);

            // diagonal style cursor
            if (s_iGameMode == 4) {
                if (x == y || !inSelection)// y=x
                    drawNumber(s_bg, i, i, inSelection);
                if (x + y == 8 || !inSelection)// y=-x
                    drawNumber(s_bg, i, 8 - i, inSelection);
            }
        }
    }
    // 箭头轨迹上的格子数字显示颜色（X轴Y轴同行同相）,上次选中的同行同列数字高亮
    final void drawFocusCell(int x, int y)
    {
        if (m_isNumColor)
            return;
        if (m_bMoveDirX == 0 && m_bMoveDirY == 0)
            return;
        // Steps back one move with wraparound: x = 0 with direction 1 gives (0 + 9 - 1) % 9 = 8,
        // and x = 8 with direction -1 gives 0.
        int oldX = (x + 9 - m_bMoveDirX) % 9;
        int oldY = (y + 9 - m_bMoveDirY) % 9;
        int block_x = x / 3 * 3;
        int block_y = y / 3 * 3;
        int old_block_x = oldX / 3 * 3;
        int old_block_y = oldY / 3 * 3;

        s_bg.setClip(0, 0, 240, 320);
        // X轴Y轴轨迹上数字
        for (int i = 0; i < 9; i++) {
            // 同行同列数字
            if (m_bMoveDirY == 0 || (i >= block_x && i < block_x + 3)) {
            } else {
                drawNumber(s_bg, i, y, true);            // 改同X不同块格子的数字
                drawNumber(s_bg, i, oldY, false);
            }

            if (m_bMoveDirX == 0 || (i >= block_y && i < block_y + 3)) {
            } else {
                drawNumber(s_bg, x, i, true);            // 改同Y不同块格子的数字
                drawNumber(s_bg, oldX, i, false);
            }

            // Block cells are repainted only when the move crossed into another block.
            if (block_x != old_block_x || block_y != old_block_y) {
                int newX = block_x + i % 3;
                int newY = block_y + i / 3;//x='块起始X'+余数 y='块起始Y'+除数
                int old_newX = old_block_x + i % 3;
                int old_newY = old_block_y + i / 3;

                if (newX != x || newY != y) {
                    drawNumber(s_bg, newX, newY, true);    // 改同块不同行列格子的数字
                }
                // An old block cell is cleared only if it lies in neither the new row nor the new
                // column, so cells still highlighted by those passes keep their colour.
                if (old_newX != x && old_newY != y) {
                    drawNumber(s_bg, old_newX, old_newY, false);
                }
            }
        }

        // Diagonal cells in the cursor's row, column or block are skipped. The centre (4,4) lies
        // on both diagonals and is re-highlighted while the cursor is on either one.
        if (s_iGameMode == 4) {
            boolean onMainDiagonal = (x == y);
            boolean onAntiDiagonal = (x + y == 8);
            for (int i = 0; i < 9; i++) {
                if (i != x && i != y && (i / 3 != x / 3 || i / 3 != y / 3))
                    drawNumber(s_bg, i, i, onMainDiagonal);
                if (i != x && 8 - i != y && (i / 3 != x / 3 || (8 - i) / 3 != y / 3))
                    drawNumber(s_bg, i, 8 - i, onAntiDiagonal);
                if (onMainDiagonal || onAntiDiagonal) {
                    drawNumber(s_bg, 4, 4, true);
                }
            }
        }
    }

    /**
     * drawBaby uses the expression to pick animation 1 + expression*2 in hint mode or once the
     * text is complete, and 0 + expression*2 otherwise.
     */
    public static int EXPRESSION_HAPPY = 0;
    public static int EXPRESSION_NORMAL = 1;
    public static int EXPRESSION_SAD = 2;
    public static int EXPRESSION_HALF = 3;

    /**
     * drawBaby relies on this order: modes below 4 use expression animations, and only modes below
     * 3 draw the dialog box.
     */
    public static int BABE_NORMAL_MODE = 0;
    public static int BABE_HINT_MODE = 1;
    public static int BABE_MENU_MODE = 2;
    public static int BABE_EXIT_MODE = 3;
    public static int BABE_TUTORIAL_MODE = 4;
    public static int BABE_TUTORIAL_SPE_MODE = 5;

    boolean m_bSkipSpeak;
    /**
     * Consumes a pending key once per speech; drawBaby then reveals the whole text on its next
     * frame.
     */
    final void pressSetBabeStop()
    {
        if (s_keyPressed != 0 && m_bSkipSpeak == false) {
            s_keyPressed = 0;
            m_bSkipSpeak = true;
        }
    }
    Image m_imgBoardFrame;

    /**
     * Fills the centre block (columns and rows 3..5) with one cell per 10 load steps. Step 45
     * shows 1..4, and digit 4 sits at column 3 + 3 % 3 = 3, row 3 + 3 / 3 = 4. Palette entry 4 is
     * set at step 10 and set back at step 90.
     */
    final void drawLoading()
    {
        // draw background
        System.out.println("loading1111111111");
        s_g.setColor(k_iColorTable[18]);
        s_g.fillRect(0, 0, 240, 320);
        s_g.setColor(0x21A5C6);
        if(m_iLoadStep==10){
        	s_spr_font_mid.setPlatteColorId(4, 0);
        }
        for (int i = 0; i < 9; i++) {
            s_g.fillRect(m_sCellPosX[3 + i % 3], m_sCellPosY[3 + i / 3], 23, 23);
        }

        drawTips(s_g, null, STR_TEXT[108]);

        if (m_iLoadStep > 0) {
            for (int i = 1; i <= m_iLoadStep / 10; i++) {
                s_g.setColor(k_iColorTable[16]);
                s_g.fillRect(m_sCellPosX[3 + (i - 1) % 3], m_sCellPosY[3 + (i - 1) / 3], 23, 23);
                s_spr_font_mid.SetCurrentPalette(0);
                s_spr_font_mid.DrawString(s_g, String.valueOf(i), m_sCellPosX[3 + (i - 1) % 3] + 1 + 11, m_sCellPosY[3 + (i - 1) / 3] + 11, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if(m_iLoadStep==90){
        	s_spr_font_mid.setPlatteColorId(4, -1);
        }
    }

    /**
     * Fills between two border lines at y and y + height in table colour 0.
     */
    final void drawDialogRect(int y, int height, int color) {
        s_g.setColor(color);
        s_g.fillRect(0, y + 1, 240, height - 1);
        s_g.setColor(k_iColorTable[0]);
        s_g.drawLine(0, y, 240, y);
        s_g.drawLine(0, y + height, 240, y + height);
    }

    /**
     * Must be called once per frame with m_iBabyFrame at 0 for a new speech. Frame 0 draws the
     * full image, backdrop and animation; later frames draw over it.
     */
    final void drawBaby(Image img, String str, int expression, int mode)
    {
        s_g.setClip(0, 0, 240, 320);

        int dialogHeight = 112;
        // In hint mode with the cursor below row 3, the dialog moves to the top (y 24); otherwise
        // it sits at 163.
        int y = mode == BABE_HINT_MODE && s_iCursorY > 3 ? 24 : 163;
        int babeY = mode == BABE_HINT_MODE && s_iCursorY > 3 ? 22 : 161;
        int wordsY = mode == BABE_HINT_MODE && s_iCursorY > 3 ? 31 : 170;
        int bubbleY = mode == BABE_TUTORIAL_MODE ? 172 : 42;
        int x = (mode == BABE_TUTORIAL_SPE_MODE ? 84 : 1);
        int tigerFram = (mode == BABE_TUTORIAL_SPE_MODE ? 66 : 43);
        int tigerX = (mode == BABE_TUTORIAL_SPE_MODE ? 121 : 151);
        int tigerY = (mode == BABE_TUTORIAL_SPE_MODE ? 142 : 114);

        // With 23 characters, isEnd first holds at frame 5, because 25 >= 23.
        boolean isEnd = false;
        if (null != m_sWords)
            isEnd = m_iBabyFrame * 5 >= m_sWords.length();

        if (m_iBabyFrame == 0 && img != null) {
            s_g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        if (mode == BABE_HINT_MODE || (m_iBabyFrame == 0 && mode >= BABE_TUTORIAL_MODE)) {
            drawCinema(0);
            if (mode == BABE_HINT_MODE)
            {
                s_spr_font_interface.DrawString(s_g, STR_TEXT[18 * 10 + 1], 3, 298, Graphics.VCENTER | Graphics.LEFT);
                drawTips(s_g, STR_TEXT[10 * 10 + 3], null);
            }
        } else if (m_iBabyFrame == 0)
            drawCinema(1);

        // draw babe
        if (m_iBabyFrame == 0) {
            if (mode < BABE_TUTORIAL_MODE) {
                if(mode == BABE_HINT_MODE)
                    s_spri_babe.setAnim(1+expression*2);
                else
                    s_spri_babe.setAnim(0+expression*2);
            }
            else{
            	s_spri_babe.setAnim(6);
            	}
            s_spri_babe.setPosition(246, babeY);
            s_spri_babe.m_isNeedLoop = true;
        }

        // The dialog is redrawn every frame in hint mode, but only on the first frame in other
        // modes.
        if ((m_iBabyFrame == 0 || mode == BABE_HINT_MODE) && mode < BABE_EXIT_MODE) {
            if (str != null) {
                // draw dialog rect background
                drawDialogRect(y, dialogHeight, 0x21A5C6);
                if (mode == BABE_MENU_MODE)
                {
                    s_g.setColor(k_iColorTable[16]);
                    // Menu highlight bar: row k starts at 193 + 18 * k.
                    s_g.fillRect(0, 193 + 18 * m_iMenuCursor, 204, 18);
                }

                s_spr_font_interface.SetCurrentPalette(0);
                s_spr_font_interface.DrawString(s_g, str, 8,
                        wordsY, Graphics.LEFT | Graphics.TOP);

                if(s_iGameState == 12 && s_iGameMode<=4)
                {
                	s_spr_font_interface.SetCurrentPalette(8);
	                String sLabels = getStringByID(66)+":^^"+"^^"+getStringByID(68)+":^^"+"^^"+getStringByID(70)+":^^";
	                s_spr_font_interface.DrawString(s_g, sLabels, 8,
		                         170, Graphics.LEFT | Graphics.TOP);
                	s_spr_font_interface.SetCurrentPalette(0);
                }
            }
        }

        if (null != m_sWords) {
            s_g.setColor(16777215);
            s_g.fillRoundRect(x + 1, bubbleY + 1, 150, 100, 8, 8);
            s_g.setColor(0);
            s_g.drawRoundRect(x, bubbleY, 150, 100, 8, 8);
            s_spr_icon.PaintFrame(s_g, tigerFram, tigerX + x - 1, tigerY + bubbleY - 42);

            // a key press shows the whole text at once
            if (null != m_sWords && m_bSkipSpeak && m_iBabyFrame * 5 < m_sWords.length()) {
                m_iBabyFrame = m_sWords.length() / 5;
                isEnd = true;
            }
            // The flag stays false while text is still appearing, so pressSetBabeStop can set it.
            // Once the text is complete it stays true, and pressSetBabeStop no longer consumes
            // keys.
            m_bSkipSpeak = m_iBabyFrame >= m_sWords.length() / 5;

            // Without isEnd, frame * 5 is below the length, so the substring stays in range.
            s_spr_font_babe.DrawString(s_g, isEnd ? m_sWords : m_sWords.substring(0, m_iBabyFrame * 5),
            		x + 9 - 1, 50 + bubbleY - 42, Graphics.LEFT | Graphics.TOP);

            // Runs once per speech, the frame its count equals length / 5. It switches to the
            // post-speech expression animation.
            if (m_iBabyFrame == m_sWords.length() / 5)
            {
                // modify babe expression
                s_spri_babe.setAnim(1 + (expression * 2));
                s_spri_babe.setPosition(246, babeY);
                s_spri_babe.m_isNeedLoop = true;
            }
            // After the text ends, an icon blinks for 8 frames on and 8 off.
            if (isEnd && (m_iBabyFrame & 0x0f) > 7)
                s_spr_icon.PaintFrame(s_g, 3, x + 127, bubbleY + 58);
        }

        // The babe sprite is drawn last, so it sits above the bubble and dialog.
        ++m_iBabyFrame;
        s_spri_babe.draw(0, 0, 0, true);
    }

    /**
     * The background is loaded on first use and cached; clearing m_bgPic makes the next call load
     * m_iCurrentBg again. Empty grids are then drawn over it.
     */
    final void drawBg(Graphics g)
    {
        try {
            if (null == m_bgPic) {
                m_bgPic = LoadImg(m_iCurrentBg, 0);
            }
        } catch (Exception e) {
        }
        g.drawImage(m_bgPic, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawEmptyGrids(g, m_isGridRect);
    }

}
