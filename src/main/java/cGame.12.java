/*
 * Draws the tutorial overlays, the animated about screen, a drifting field of colored squares and
 * the board frames of a Sudoku game canvas, and loads and plays its sounds through the MMAPI
 * Player interface. Drawing goes through the shared static Graphics s_g and often copies regions
 * back from the off-screen s_mapBuffer. Blinking effects read the low four bits of s_lFrameIndex.
 * The about screen runs frame by frame: drawAbout picks a page and a countdown, drawAboutPage lays
 * out character targets on its first call for a page, and drawAboutString moves them on later
 * calls. loadSound must fill snd_data before soundPlay can build players from it.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Twenty-four packed 0xRRGGBB colors; drawCinema uses entry 18 for the letterbox bars.
     */
    static final int[] k_iColorTable = {
        16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 
        0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 
        16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388
    };

    /**
     * Frame counter whose low four bits drive blinking: (s_lFrameIndex & 0xF) > 7 holds for frames
     * 8 to 15 of every 16, giving 8 frames on and 8 off.
     */
    static long s_lFrameIndex;

    /**
     * In tutorial step 22, a value of 0 makes drawTutorial repaint the screen and bars once and
     * then set it to 1000, so later frames skip that repaint.
     */
    static int m_iBabyFrame;

    String[] STR_TEXT;

    /**
     * Millisecond timestamp used by soundPlay to drop calls that come less than 200 ms apart.
     */
    public long when_last_sound_played;

    static boolean s_bSoundStarted = true;

    /**
     * State 7, together with m_bEnablePause, makes drawCinema draw the menu arrow.
     */
    static int s_iGameState;

    int m_iTutorialStep;

    static Sudoku m_level = new Sudoku();

    static Graphics s_g;

    static Image s_mapBuffer;

    Image m_bgAbout;

    static ASprite s_spr_font_interface;

    String m_sWords;

    static boolean m_bSoundOn;

    static boolean m_bEnablePause;

    /**
     * Screen x of each board column; drawEmptyGrids reads indices 0, 3 and 6 as block origins, and
     * drawX reads it by cell column.
     */
    short[] m_sCellPosX;

    short[] m_sCellPosY;

    /**
     * Value 10 enables the per-step highlights in drawTutorial.
     */
    static int s_iControlState;

    /**
     * drawAboutString copies this into m_lLastActivityTime while about-page text is still moving.
     */
    static long s_iTotalGameTime;

    public static int EXPRESSION_HALF = 3;

    public static int BABE_TUTORIAL_MODE = 4;

    public static int BABE_TUTORIAL_SPE_MODE = 5;

    Image m_imgBoardFrame;

    public static int TUTORIAL_TYPE_0 = 0;

    public static int TUTORIAL_TYPE_1 = 1;

    public static int TUTORIAL_TYPE_2 = 2;

    public static int TUTORIAL_TYPE_3 = 3;

    /**
     * Paints the overlay for the current m_iTutorialStep on top of what is already on screen; most
     * steps highlight grid rows, columns or cells with drawTutorialGrid and drawCell.
     */
    final void drawTutorial() {
        // Steps 3 and 12 repaint the whole 240x320 screen from the map buffer and add the
        // letterbox bars, so any earlier overlay is wiped.
        if (this.m_iTutorialStep == 3 || this.m_iTutorialStep == 12) {
            s_g.setClip(0, 0, 240, 320);
            s_g.drawImage(s_mapBuffer, 0, 0, 20);
            if (this.m_iTutorialStep == 12) {
                this.drawTutorialGrid(0, 0, 8, 8, 0, false, TUTORIAL_TYPE_0);
            }
            s_g.setClip(0, 0, 240, 320);
            this.drawCinema(0);
        }
        // Steps 16 to 36 inclusive keep a red rectangle over the cell area at (0,0)-(2,2).
        if (this.m_iTutorialStep > 15 && this.m_iTutorialStep <= 36) {
            this.drawColorRect(0, 0, 2, 2, 16711680);
        }
        if (s_iControlState == 10) {
            System.out.println("controlsssss");
            switch (this.m_iTutorialStep) {
                case 8: {
                    this.drawTutorialGrid(0, 0, 8, 0, 0, true, TUTORIAL_TYPE_1);
                    break;
                }
                case 9: {
                    this.drawTutorialGrid(0, 0, 0, 8, 0, true, TUTORIAL_TYPE_1);
                    break;
                }
                case 10: {
                    this.drawTutorialGrid(0, 0, 2, 2, 0, true, TUTORIAL_TYPE_1);
                    break;
                }
                case 15: {
                    // On blink frames the highlighted region is restored from the map buffer,
                    // erasing the red rectangle; on the other frames the rectangle is redrawn.
                    if ((s_lFrameIndex & 0xFL) > 7L) {
                        s_g.setClip(this.m_sCellPosX[0] - 4, this.m_sCellPosY[0] - 4, this.m_sCellPosX[3], this.m_sCellPosY[3]);
                        s_g.drawImage(s_mapBuffer, 0, 0, 20);
                        s_g.setClip(0, 0, 240, 320);
                        break;
                    }
                    this.drawColorRect(0, 0, 2, 2, 16711680);
                    break;
                }
                case 19: {
                    this.drawTutorialGrid(0, 0, 8, 1, 1, true, TUTORIAL_TYPE_2);
                    break;
                }
                case 20: {
                    this.drawTutorialGrid(1, 0, 1, 8, 1, true, TUTORIAL_TYPE_2);
                    break;
                }
                case 21: {
                    this.drawTutorialGrid(0, 0, 8, 1, 1, true, TUTORIAL_TYPE_3);
                    this.drawTutorialGrid(1, 0, 1, 8, 1, true, TUTORIAL_TYPE_3);
                    break;
                }
                case 22: {
                    this.drawTutorialGrid(0, 0, 8, 1, 1, false, TUTORIAL_TYPE_3);
                    this.drawTutorialGrid(1, 0, 1, 8, 1, false, TUTORIAL_TYPE_3);
                    if (cGame.m_iBabyFrame == 0) {
                        s_g.setClip(0, 0, 240, 320);
                        s_g.drawImage(s_mapBuffer, 0, 0, 20);
                        this.drawCinema(0);
                        cGame.m_iBabyFrame = 1000;
                    }
                    // The third value alternates between 2 and 0 every 8 frames, making cell (2,2)
                    // flash.
                    this.drawCell(s_g, 2, 2, ((s_lFrameIndex & 0xFL) > 7L) ? 2 : 0, true);
                    break;
                }
                case 25: {
                    this.drawTutorialGrid(0, 0, 0, 8, 2, true, TUTORIAL_TYPE_2);
                    break;
                }
                case 26: {
                    this.drawTutorialGrid(0, 0, 0, 8, 2, false, TUTORIAL_TYPE_3);
                    this.drawCell(s_g, 1, 2, ((s_lFrameIndex & 0xFL) > 7L) ? 2 : 0, true);
                    break;
                }
                case 28: {
                    this.drawTutorialGrid(0, 0, 8, 0, 9, true, TUTORIAL_TYPE_2);
                    break;
                }
                case 29: {
                    s_g.setClip(this.m_sCellPosX[0] - 4, this.m_sCellPosY[0] - 4, 253, 69);
                    s_g.drawImage(s_mapBuffer, 0, 0, 20);
                    s_g.setClip(0, 0, 240, 320);
                    this.drawTutorialGrid(0, 0, 8, 0, 9, false, TUTORIAL_TYPE_3);
                    this.drawCell(s_g, 0, 1, ((s_lFrameIndex & 0xFL) > 7L) ? 2 : 0, true);
                    break;
                }
            }
        }
        // The character is drawn whenever there is text and the screen was not just wiped; steps
        // 9, 20, 25 and 26 use the special tutorial mode.
        if (this.m_iTutorialStep != 3 && this.m_iTutorialStep != 12 && this.m_sWords != null) {
            this.drawBaby(s_mapBuffer, null, EXPRESSION_HALF, (this.m_iTutorialStep != 9 && this.m_iTutorialStep != 20 && this.m_iTutorialStep != 25 && this.m_iTutorialStep != 26) ? BABE_TUTORIAL_MODE : BABE_TUTORIAL_SPE_MODE);
        }
    }

    /**
     * Draws cell (x,y) as if it held value, then puts the stored grid value back and overlays a
     * red X. The cast keeps only the low byte, so for example 200 is drawn as -56.
     */
    final void drawX(final int x, final int y, final int value, final boolean blink) {
        cGame.m_level.m_iCurrentGrid[x][y] = (short)(byte)value;
        // Style 1 is used when the base puzzle grid has a nonzero value at this cell, style 2
        // otherwise.
        this.drawCell(s_g, x, y, (cGame.m_level.m_iGrid[x][y] > 0) ? 1 : 2, true);
        cGame.m_level.m_iCurrentGrid[x][y] = (short)(byte)cGame.m_level.m_iGrid[x][y];
        // With blink set, the X shows only in the on half of the 16-frame cycle; without it, the X
        // is always drawn.
        if ((cGame.s_lFrameIndex & 0xFL) > 7L || !blink) {
            final short cellX = this.m_sCellPosX[x];
            final short cellY = this.m_sCellPosY[y];
            cGame.s_g.setColor(16711680);
            // Two diagonals from offset 1 to 21 form an X inside the cell.
            cGame.s_g.drawLine(cellX + 21, cellY + 1, cellX + 1, cellY + 21);
            cGame.s_g.drawLine(cellX + 1, cellY + 1, cellX + 21, cellY + 21);
        }
    }
    /**
     * Per-flake state for 100 flakes, kept in parallel arrays indexed by flake number.
     */
    private static int[] s_snowX;
    private static int[] s_snowY;
    private static int[] s_snowSpeedY;
    private static int[] s_snowSpeedX;
    private static int s_snowWind;
    private static int s_snowWindCount;
    private static byte[] s_snowBulk;
    private static boolean s_isInitSnow = false;

    /**
     * When false, flakes stop moving but are still drawn each frame.
     */
    static boolean s_isChangeSnow = true;

    /**
     * The first call only allocates and seeds the 100 flakes and returns without drawing; each
     * later call moves the flakes if allowed and draws each one as a 5x5 square.
     */
    private static final void drawSnow(final Graphics graphics) {
        final Random random = new Random();
        if (!cGame.s_isInitSnow) {
            cGame.s_snowX = new int[100];
            cGame.s_snowY = new int[100];
            cGame.s_snowSpeedY = new int[100];
            cGame.s_snowSpeedX = new int[100];
            cGame.s_snowBulk = new byte[100];
            for (int i = 0; i < 100; ++i) {
                // getRandomInt(100) gives 0 to 99, so x starts between 0 and 237.
                cGame.s_snowX[i] = (getRandomInt(100) * 240) / 100;
                // nextInt() % 100 lies in -99..99, so y starts between -59 and 59, letting some
                // flakes begin above the screen.
                cGame.s_snowY[i] = (random.nextInt() % 100 * -60) / 100;
                // Fall speed is 3 to 5 pixels per frame.
                cGame.s_snowSpeedY[i] = 3 + (getRandomInt(100) * 3) / 100;
                cGame.s_snowSpeedX[i] = 1 + (random.nextInt() % 100 * 4) / 100;
                cGame.s_snowSpeedX[i] = random.nextInt() % 2;
                cGame.s_snowBulk[i] = (byte)(random.nextInt() % 2);
            }
            cGame.s_isInitSnow = true;
            return;
        }
        if (cGame.s_isChangeSnow) {
            if (cGame.s_snowWindCount > 1) {
                --cGame.s_snowWindCount;
            }
            else {
                // A new wind value is picked when the countdown reaches 1 or less.
                cGame.s_snowWindCount = 2 + random.nextInt() % 8;
                cGame.s_snowWind = random.nextInt() % 2;
                // Retries until the wind is nonzero, so it ends as -1 or 1.
                while (cGame.s_snowWind == 0) {
                    cGame.s_snowWind = random.nextInt() % 2;
                }
            }
        }
        for (int j = 0; j < 100; ++j) {
            if (cGame.s_isChangeSnow) {
                // Adding 240 before the modulo keeps x non-negative, since the added speed and
                // wind are at least -2; x wraps within 0 to 239.
                cGame.s_snowX[j] = (cGame.s_snowX[j] + cGame.s_snowSpeedX[j] + cGame.s_snowWind + 240) % 240;
                // Java's remainder keeps the sign, so a negative y keeps rising toward 0 and only
                // values of 320 or more wrap to the top.
                cGame.s_snowY[j] = (cGame.s_snowY[j] + cGame.s_snowSpeedY[j]) % 320;
            }
            // Each flake gets a new random color every frame, with each channel in 0 to 254.
            graphics.setColor(getRandomInt(255), getRandomInt(255), getRandomInt(255));
            graphics.fillRect(cGame.s_snowX[j], cGame.s_snowY[j], 5, 5);
        }
    }
    /**
     * Per-character state of the current about page, sized for at most 200 non-space characters:
     * the glyph, its target x and y, and its current x.
     */
    static char[] m_cNumCharList;
    static int[] m_iNumCharPosX;
    static int[] m_iNumCharPosY;
    static int[] m_iNumCurPosX;
    static int m_iNumCharCount;
    /**
     * Index of the character that started farthest from its target along the motion direction;
     * drawAboutString watches it to know when the page has settled.
     */
    static int m_iLastCharIndex;
    boolean m_bInitAbout;
    boolean m_bInitAboutPage;
    static long m_lLastActivityTime;
    /**
     * Frame countdown for the current about page; when it reaches 0, drawAbout moves to the next
     * page.
     */
    static long m_iAboutFrameIndex;
    /**
     * Start and end offsets of each line of the page body, stored as pairs at 2k and 2k+1.
     */
    int[] m_iLineOffset;
    static int m_iAboutCursor;
    static int m_iPageCount;
    static int s_iCurSoundID;
    static int s_iTitleCount;
    private static Player[] s_sounds = new Player[10];
    
    /**
     * Shows the about pages in a cycle of 12, driven by a frame countdown.
     */
    final void drawAbout() {
        // The cursor starts at -1 so the first advance below lands on page 0.
        if (!this.m_bInitAbout) {
            this.loadAboutBg();
            cGame.m_iAboutCursor = -1;
            cGame.m_iPageCount = 12;
            this.m_bInitAbout = true;
            cGame.m_iAboutFrameIndex = 0L;
        }
        // When the countdown runs out, the cursor moves on and the new page gets 30 frames, or 50
        // for page 0. For pages other than 0, drawAboutString only counts down after the text has
        // settled.
        if (cGame.m_iAboutFrameIndex == 0L) {
            cGame.m_iAboutFrameIndex = 30L;
            ++cGame.m_iAboutCursor;
            this.m_bInitAboutPage = false;
            if (cGame.m_iAboutCursor % cGame.m_iPageCount == 0) {
                cGame.m_iAboutFrameIndex = 50L;
            }
        }
        final int page = cGame.m_iAboutCursor % cGame.m_iPageCount;
        // Page texts come from STR_TEXT entries 137 to 148.
        final String text = this.STR_TEXT[page + 137];
        // Page 0 is drawn static, centered horizontally at x 120 with anchor 17 (HCENTER|TOP), and
        // counts down every frame.
        if (page == 0) {
            cGame.s_g.setClip(0, 0, 240, 320);
            cGame.s_g.drawImage(this.m_bgAbout, 0, 0, 20);
            cGame.s_spr_font_interface.DrawPage(cGame.s_g, text, 120, 76, 17);
            --cGame.m_iAboutFrameIndex;
            return;
        }
        // Even pages fly in from the right, odd pages from the left
        final boolean fromRight = (page & 0x1) == 0x0;
        this.drawAboutPage(text, fromRight ? 230 : 10, fromRight ? 270 : 30, fromRight);
    }
    
    // First call lays out every character of the page; later calls animate them into place
    final void drawAboutPage(final String s, final int x, int y, final boolean fromRight) {
        // Drops the last character of the text. A '^' marks a line break, and a run of several
        // carets adds blank lines.
        final String body = s.substring(0, s.length() - 1);
        int lineStart = 0;
        int farthestX = 0;
        final int direction = fromRight ? -1 : 1;
        if (!this.m_bInitAboutPage) {
            cGame.m_cNumCharList = new char[200];
            cGame.m_iNumCharPosX = new int[200];
            cGame.m_iNumCharPosY = new int[200];
            cGame.m_iNumCurPosX = new int[200];
            int offsetIndex = 0;
            this.m_iLineOffset[0] = 0;
            for (int i = 0; i < body.length(); ++i) {
                if (body.charAt(i) == '^') {
                    if (body.charAt(i - 1) != '^') {
                        ++offsetIndex;
                        this.m_iLineOffset[offsetIndex] = i;
                    }
                    if (body.charAt(i + 1) != '^') {
                        ++offsetIndex;
                        this.m_iLineOffset[offsetIndex] = i + 1;
                    }
                    // In that mode y is first moved up one line height per caret, so after the
                    // second pass adds them back, the last line sits at the given y and earlier
                    // lines stack above it.
                    if (fromRight) {
                        y -= cGame.s_spr_font_interface._line_spacing + (cGame.s_spr_font_interface._modules_h[0] & 0xFF);
                    }
                }
            }
            ++offsetIndex;
            this.m_iLineOffset[offsetIndex] = body.length();
            cGame.m_iNumCharCount = 0;
            int lineIndex = 0;
            for (int j = 0; j < body.length(); ++j) {
                final char ch;
                if ((ch = body.charAt(j)) == '^') {
                    // Every caret moves down one line, but lineIndex advances only at the last
                    // caret of a run, matching the offset pairs.
                    y += cGame.s_spr_font_interface._line_spacing + (cGame.s_spr_font_interface._modules_h[0] & 0xFF);
                    lineStart = j + 1;
                    if (body.charAt(j + 1) != '^') {
                        ++lineIndex;
                    }
                }
                else if (ch != ' ') {
                    // Measures the full line and then the text before this character. When
                    // fromRight is true the line's right edge lands at x: a 50-pixel line with a
                    // 20-pixel prefix at x 230 puts the character at 200. Otherwise the prefix
                    // width is added to x.
                    cGame.s_spr_font_interface.UpdateStringSize(body.substring(this.m_iLineOffset[2 * lineIndex], this.m_iLineOffset[2 * lineIndex + 1]));
                    final int lineWidth = ASprite._text_w;
                    cGame.s_spr_font_interface.UpdateStringSize(body.substring(lineStart, j));
                    cGame.m_iNumCharPosX[cGame.m_iNumCharCount] = x + (fromRight ? (ASprite._text_w - lineWidth) : ASprite._text_w);
                    cGame.m_iNumCharPosY[cGame.m_iNumCharCount] = y;
                    cGame.m_cNumCharList[cGame.m_iNumCharCount] = ch;
                    // The start position is 380, 760 or 1140 pixels away from the target, on the
                    // side given by direction.
                    cGame.m_iNumCurPosX[cGame.m_iNumCharCount] = direction * 190 * 2 * (1 + getRandomInt(3)) + cGame.m_iNumCharPosX[cGame.m_iNumCharCount];
                    // farthestX starts at 0 and keeps the first character whose start lies
                    // farthest along the direction; with equal speeds that one finishes last.
                    if ((cGame.m_iNumCurPosX[cGame.m_iNumCharCount] - farthestX) * direction > 0) {
                        farthestX = cGame.m_iNumCurPosX[cGame.m_iNumCharCount];
                        cGame.m_iLastCharIndex = cGame.m_iNumCharCount;
                    }
                    ++cGame.m_iNumCharCount;
                }
            }
            // The layout call draws nothing; animation starts on the next call for this page.
            this.m_bInitAboutPage = true;
            return;
        }
        cGame.s_g.setClip(0, 0, 240, 320);
        cGame.s_g.drawImage(this.m_bgAbout, 0, 0, 20);
        this.drawAboutString(body, x, y, fromRight);
    }
    
    /**
     * Moves each character 30 pixels per frame toward its target and draws it. Its current x runs
     * past the target for 7 more steps (210 pixels) before it stops.
     */
    final void drawAboutString(final String s, final int x, final int y, final boolean fromRight) {
        final int step = fromRight ? -30 : 30;
        final int direction = fromRight ? -1 : 1;
        // The page countdown runs only once the last character has reached the end point. Until
        // then m_lLastActivityTime keeps tracking the game time.
        if ((cGame.m_iNumCurPosX[cGame.m_iLastCharIndex] - cGame.m_iNumCharPosX[cGame.m_iLastCharIndex] + 7 * step) * direction <= 0) {
            --cGame.m_iAboutFrameIndex;
        }
        else {
            cGame.m_lLastActivityTime = cGame.s_iTotalGameTime;
        }
        for (int i = 0; i < cGame.m_iNumCharCount; ++i) {
            final int drawX = fromRight ? min(cGame.m_iNumCurPosX[i], cGame.m_iNumCharPosX[i]) : max(cGame.m_iNumCurPosX[i], cGame.m_iNumCharPosX[i]);
            // Characters still in flight show a random digit
            cGame.s_spr_font_interface.DrawString(cGame.s_g, ((cGame.m_iNumCurPosX[i] - cGame.m_iNumCharPosX[i] + 7 * step) * direction > 0) ? String.valueOf(getRandomInt(10)) : String.valueOf(cGame.m_cNumCharList[i]), drawX, cGame.m_iNumCharPosY[i], 20);
            // The current x is clamped 7 steps past the target, so a character sits at its place
            // for 7 frames while showing random digits, then shows its real glyph.
            cGame.m_iNumCurPosX[i] = (fromRight ? min(cGame.m_iNumCurPosX[i] - step, cGame.m_iNumCharPosX[i] - 7 * step) : max(cGame.m_iNumCurPosX[i] - step, cGame.m_iNumCharPosX[i] - 7 * step));
        }
    }
    
    /**
     * Draws black-out bars over the top 40 and bottom 45 pixels with white edge lines at y 40 and
     * 275, leaving the middle of the screen for content.
     */
    final void drawCinema(final int type) {
        cGame.s_g.setColor(cGame.k_iColorTable[18]);
        cGame.s_g.fillRect(0, 0, 240, 40);
        cGame.s_g.fillRect(0, 275, 240, 45);
        cGame.s_g.setColor(16777215);
        cGame.s_g.drawLine(0, 40, 240, 40);
        cGame.s_g.drawLine(0, 275, 240, 275);
        if (cGame.m_bEnablePause && cGame.s_iGameState == 7) {
            this.drawMenuArrow(cGame.s_g);
        }
    }

    /**
     * Draws either the table matrix or nine frame images, one at each 3x3 block origin shifted 2
     * pixels up and left, with anchor 20 (TOP|LEFT).
     */
    final void drawEmptyGrids(final Graphics graphics, final boolean drawMatrix) {
        if (drawMatrix) {
            this.drawTableMatrix(graphics);
            return;
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                graphics.drawImage(this.m_imgBoardFrame, this.m_sCellPosX[i * 3] - 2, this.m_sCellPosY[j * 3] - 2, 20);
            }
        }
    }
    /**
     * Count of soundPlay attempts per sound id that reached the start stage.
     */
    private static int[] how_many_time_played = new int[10];
    private static byte[][] snd_data = new byte[10][];
    /**
     * Sounds 6 to 9 are kept as prefetched players in s_sounds; sounds 0 to 5 get a fresh player
     * in s_one_sound on every play.
     */
    private static final boolean[] KEEP_CACHED = {false, false, false, false, false, false, true, true, true, true};
    private static Player s_one_sound;
    
    /**
     * Reads the 10 sound resources into snd_data and builds players for the cached ones. A first
     * byte of 82 (ASCII 'R', which starts a RIFF header) selects WAV, and anything else is treated
     * as MIDI. Any exception ends the loop, leaving later entries unset.
     */
    final void loadSound() {
        System.out.println("load soundddddddd");
        try {
            for (int i = 0; i < 10; ++i) {
                cGame.snd_data[i] = this.getResBuffer(i, 1);
                if (cGame.KEEP_CACHED[i]) {
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cGame.snd_data[i]);
                    cGame.s_sounds[i] = Manager.createPlayer(byteArrayInputStream, (cGame.snd_data[i][0] == 82) ? "audio/x-wav" : "audio/midi");
                    cGame.s_sounds[i].realize();
                    cGame.s_sounds[i].prefetch();
                    byteArrayInputStream.close();
                }
            }
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Plays sound soundId, either by restarting a cached player or by building a one-shot player
     * from snd_data, stopping the tracked one-shot sound first.
     */
    public final void soundPlay(final int soundId) {
        System.out.println(new StringBuffer().append("s_iTitleCount:").append(cGame.s_iTitleCount).toString());
        // Calls within 200 ms of the previous one are dropped, unless the current sound is 1 or
        // s_bSoundStarted is false. The timestamp is updated even when nothing ends up playing.
        if (System.currentTimeMillis() - this.when_last_sound_played < 200L && cGame.s_iCurSoundID != 1 && s_bSoundStarted) {
            System.out.println("returned1111111111");
            return;
        }
        this.when_last_sound_played = System.currentTimeMillis();
        // Sound 1 plays only when nothing is recorded as current. A false s_bSoundStarted forces
        // playback even with sound off.
        if ((cGame.m_bSoundOn && (soundId != 1 || cGame.s_iCurSoundID <= 0)) || !s_bSoundStarted) {
            this.soundStop(cGame.s_iCurSoundID);
            s_bSoundStarted = true;
            // If any cached player is in state 400 (STARTED), the call ends here, after the
            // previous one-shot sound has already been stopped.
            for (int i = 0; i < 10; ++i) {
                if (cGame.KEEP_CACHED[i] && cGame.s_sounds[i] != null && cGame.s_sounds[i].getState() == 400) {
                    return;
                }
            }
            // A cached player is restarted; if start fails, it is rebuilt from the stored bytes
            // and started again.
            if (cGame.KEEP_CACHED[soundId]) {
                try {
                    cGame.s_sounds[soundId].start();
                    return;
                }
                catch (Exception ex) {
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cGame.snd_data[soundId]);
                    try {
                        cGame.s_sounds[soundId] = Manager.createPlayer(byteArrayInputStream, (cGame.snd_data[soundId][0] == 82) ? "audio/x-wav" : "audio/midi");
                        cGame.s_sounds[soundId].realize();
                        cGame.s_sounds[soundId].prefetch();
                        cGame.s_sounds[soundId].start();
                        return;
                    }
                    catch (Exception ex2) {
                        System.out.println(new StringBuffer().append("exception").append(ex2).toString());
                        return;
                    }
                }
            }
            // One-shot sounds create a new player on every call.
            try {
                final ByteArrayInputStream byteArrayInputStream2;
                cGame.s_one_sound = Manager.createPlayer(byteArrayInputStream2 = new ByteArrayInputStream(cGame.snd_data[soundId]), (cGame.snd_data[soundId][0] == 82) ? "audio/x-wav" : "audio/midi");
                byteArrayInputStream2.close();
                System.gc();
            }
            catch (Exception ex3) {
                System.out.println(new StringBuffer().append("Exception e: ").append(ex3).toString());
            }
            // Sound 1 is skipped once s_iTitleCount exceeds 1, while any other id resets the count
            // to 0. A skipped sound 1 is not counted.
            if (soundId == 1) {
                if (cGame.s_iTitleCount > 1) {
                    return;
                }
            }
            else {
                cGame.s_iTitleCount = 0;
            }
            System.out.println("Sound checks done");
            // s_iCurSoundID is set only when a one-shot player starts; cached sounds never change
            // it.
            try {
                if (cGame.s_one_sound != null) {
                    cGame.s_one_sound.realize();
                    cGame.s_one_sound.prefetch();
                    cGame.s_one_sound.start();
                    System.out.println(new StringBuffer().append("sound started:").append(soundId).toString());
                    cGame.s_iCurSoundID = soundId;
                }
            }
            catch (Exception ex4) {
                ex4.printStackTrace();
                this.soundStop(soundId);
                cGame.s_iCurSoundID = -1;
            }
            // The counter also rises when starting failed.
            ++cGame.how_many_time_played[soundId];
            return;
        }
        System.out.println("returnedddddddddd");
    }
    
    /**
     * Closes the current one-shot player whatever id is passed, except -1. Cached players are not
     * touched.
     */
    public final void soundStop(final int soundId) {
        System.out.println(new StringBuffer().append("This is stop sound ").append(soundId).toString());
        if (soundId == -1) {
            return;
        }
        if (cGame.s_one_sound == null) {
            return;
        }
        try {
            try {
                cGame.s_one_sound.close();
                cGame.s_one_sound = null;
            }
            catch (Exception ex2) {}
            // Reached even when close threw, so the current id is cleared in either case.
            cGame.s_iCurSoundID = -1;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Player events are ignored.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {}
    
    static Random randgen = new Random();

    /**
     * Returns a value from 0 to range-1, using the absolute value of a shared generator's output;
     * a range of 0 throws ArithmeticException.
     */
    static final int getRandomInt(int range) {
        int value = randgen.nextInt();
        if (value < 0) value = -value;
        return value % range;
    }

    static final int min(int a, int b) {
        return a <= b ? a : b;
    }

    static final int max(int a, int b) {
        return a >= b ? a : b;
    }
}
