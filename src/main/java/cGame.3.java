/*
 * Runs one frame of a Sudoku game canvas as a state machine. update() switches on s_iGameState,
 * draws that state's screen into the shared Graphics s_g, tests the key bits in s_keyPressed and
 * picks the next state with setGameState. The flow goes from the logo (1) through the language and
 * sound prompts (3, 4) and a stepped loading screen (2) to the main menu (5), then level loading
 * (6, 11) and play (7), completion and unlock screens (8, 9, 18), menus and dialogs (10, 12, 13,
 * 17, 19), a timed message screen (14), exit and about screens (15, 16) and the more-games screens
 * (20, 21). Most state is static and shared: m_iLoadStep is both a loading counter and a blink
 * timer, s_iPreGameState tells states 13, 14 and 19 where they came from, and the puzzle lives in
 * m_level. After calling updateMenu, several states draw only if the state did not change, because
 * that call can move the machine on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Palette of packed RGB ints looked up by index. Index 18 fills the background of the sound
     * prompt, the message screen and the exit dialog, and is also passed as the colour to
     * drawMainMenuInfo.
     */
    static final int k_iColorTable[]
            = {
                16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711,
                0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405,
                16221745,
                10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388
            };

    /**
     * Expression ids passed as the third argument of drawBaby: the reward screen uses HAPPY, the
     * intro NORMAL, and the hint and confirmation screens SAD.
     */
    public static int EXPRESSION_HAPPY = 0;
    public static int EXPRESSION_NORMAL = 1;
    public static int EXPRESSION_SAD = 2;
    /**
     * Mode ids passed as the fourth argument of drawBaby. The solve and confirmation dialogs use
     * BABE_EXIT_MODE and the other baby screens use BABE_NORMAL_MODE.
     */
    public static int BABE_NORMAL_MODE = 0;
    public static int BABE_EXIT_MODE = 3;

    /**
     * Frame counter read by state 8, where its low four bits time the blinking prompt.
     */
    static long s_lFrameIndex;

    /**
     * Reset to 0 whenever the in-game menu state 10 is left.
     */
    static int m_iBabyFrame;
    /**
     * Set by state 14 just before drawGame, when the message screen was reached from GRID_MENU
     * during play.
     */
    private static boolean s_isNewGame = false; //is starting new game

    /**
     * Whether a saved normal game or a saved custom game (modes 7 and up) may be resumed. State 17
     * clears the matching flag once the player continues.
     */
    boolean m_isContinueValid;
    boolean m_bCustomContValid;

    ASprite s_spr_logo;
    ASpriteInstance s_spri_logo;
    String[] STR_TEXT;

    /**
     * Key bits for the current frame, tested against masks such as 0x80810, 0x100000, 0x810 and
     * 0x20000. State 7 compares the whole value with 524288 (0x80000) to pause, so a frame with
     * any other bit set as well does not pause.
     */
    static int s_keyPressed = 0;
    static int s_keyCurrent = 0;
    static boolean s_bClearKey;
    static boolean s_bMenuMusicAllowed = true;
    static boolean itIsFromIgp = false;
    static int s_iGameState; //current game state
    /**
     * State 13 treats 18 here as a restart prompt after a finished game, state 14 returns here
     * when its message ends, and state 19 uses it to pick the zoom direction.
     */
    static int s_iPreGameState; //previous game state
    /**
     * Play mode, copied into m_level.m_iMode after loading. Mode 3 gets a plain hint message, mode
     * 5 starts play in control state 10, mode 6 skips the reward screen, modes 6 and 7 get the
     * solve prompt instead of hints, and modes 7 and up use the custom continue flag.
     */
    static int s_iGameMode = 1;
    static int[] s_loadingReserve;
    /**
     * Shared step counter. States 2, 6 and 11 raise it by 10 per frame up to 100. State 14 takes 0
     * or 1 as an instant redraw and larger values as a frame count for its blinking message.
     */
    int m_iLoadStep;
    /**
     * Current puzzle: m_iGrid holds the starting clues and m_iCurrentGrid the grid being played,
     * both indexed [column][row].
     */
    static Sudoku m_level = new Sudoku();
    static Graphics s_g;
    /**
     * Image of the board, drawn behind the completion screen and behind dialogs over the game. The
     * main menu state drops it to free memory.
     */
    static Image s_mapBuffer;
    static Graphics s_bg;
    /**
     * Picture drawn behind the reward screen and the unlock notices. State 14 clears it when no
     * game is running.
     */
    Image m_bgPic;
    /**
     * Background filled by loadAboutBg for some menus. State 5 releases it unless m_isNeedAboutBg
     * is set, and state 14 releases it when its message ends.
     */
    Image m_bgAbout;

    /**
     * Unlock bits: state 17 treats mode 3 as locked while bit 0x2000 is clear, and mode 4 while
     * bit 0x4000 is clear. The start value 127 is 0x7F, which sets bits 0 to 6 only, so both modes
     * start locked.
     */
    static int m_iUnlockCode = 127;
    /**
     * Pending unlock notices shown by state 18, the background notice first. Each is set to 0 when
     * its notice is confirmed.
     */
    static int m_iUnlockBg;
    static int m_iUnlockLevel;

    static ASprite s_spr_font_interface;
    String m_sInfo;
    String m_sWords;

    static boolean m_bUpdateBg;
    /**
     * Set to true only by a key in 0x80810 on the sound prompt of state 4; the other accepted key
     * leaves it as it was.
     */
    static boolean m_bSoundOn;
    /**
     * State 7 opens the hint prompt only while this is set, and the in-game menu only while
     * m_bEnablePause is set.
     */
    static boolean m_bEnableHint;
    static boolean m_bEnablePause;
    /**
     * Set on entering level loading. It picks the zoom direction in state 19 and decides whether
     * state 14 keeps m_bgPic.
     */
    static boolean m_bIsInGame;
    /**
     * Lets the more-games screen save record 0 only on its first visit.
     */
    static boolean m_bMoreGamesVisited;

    static int m_iLanguage;

    /**
     * Menu ids are offsets into M_MENU. Each menu takes one slot at its id plus one slot per item,
     * so the next id is id + items + 1. For example, HINT_MENU sits 7 past INGAME_MENU, which
     * leaves six item slots, and GRID_MENU sits one past SOLVE_MENU, which leaves none.
     */
    static final int INGAME_MENU = 8 + cGame.MAIN_MENU_COUNT + 1;
    static final int HINT_MENU = INGAME_MENU + 6 + 1;
    static final int CONTROL_MENU = cGame.INGAME_OPTION_MENU + 6 + 1;
    static final int FONT_MENU = CONTROL_MENU + 1 + 1;
    static final int MANUELSKIN_MENU = cGame.SKIN_MENU + 2 + 1;
    static final int SOLVE_MENU = cGame.SKIN_LIST + 13 + 1;
    static final int GRID_MENU = SOLVE_MENU + 1;
    static final int HIGHLIGHT_MENU = cGame.GRID_LIST + 6 + 1;
    static final int EASYCELL_MENU = cGame.HIGHLIGHT_LIST + 2 + 1;
    static final int AD_MENU = EASYCELL_MENU + 1 + 1;

    /**
     * Entry menu + cursor + 1 holds the value of the item under the cursor, as state 13 reads it.
     */
    static int[] M_MENU = get_M_MENU();

    static int m_iCurrentMenu;
    /**
     * The menu that state 14 was entered from. It chooses which half of STR_TEXT[122] is shown and
     * which background goes under it; state 7 sets it to 0 before pausing.
     */
    static int m_iPreMenu;
    static int m_iMenuCursor; //cursor
    static int m_iItemCursor;
    static boolean m_isMainMenu = true;
    boolean m_isNeedAboutBg;

    boolean m_bUpdatePage;
    boolean m_bUpdateMenu;

    int m_iCurPageType;

    static int s_iCursorX;
    static int s_iCursorY;
    /**
     * Sub-state of play. In state 8, 7 keeps updateGame running and 1 shows the finished board;
     * state 10 sets 9 to start solving, and mode 5 enters play with 10.
     */
    static int s_iControlState;
    /**
     * Hint setting: 1 blocks hints in state 7, and 3 blocks them while s_iControlState is 7.
     */
    static int m_iHintType;
    static boolean m_bIsRepeat;

    boolean m_isUpdateClues;
    int m_iInputMode;
    int m_iUndoState;
    /**
     * Reset to 0 in the frame where the completion sound starts.
     */
    static long m_iWarningFrame;

    /**
     * False means the main menu starts its music on its next frame. It is cleared by loading, by
     * the confirmation state and on return from the more-games screen.
     */
    static boolean s_bSoundStarted = true;
    /**
     * Frame of the in-game menu zoom in state 19, counted up when opening and down when closing.
     */
    static int m_iMenuFrame;

    /**
     * Cleared when the completion screen of state 8 is left.
     */
    private static boolean s_isInitSnow = false;
    /**
     * Digit layout arrays for the about screen; state 16 drops them when that screen is left.
     */
    static char[] m_cNumCharList;
    static int[] m_iNumCharPosX;
    static int[] m_iNumCharPosY;
    static int[] m_iNumCurPosX;
    /**
     * Sound stopped by the exit dialog; set to -1 when the sound prompt is answered.
     */
    static int s_iCurSoundID;

    /**
     * Runs the current state for one frame. Any exception is caught at the bottom and dropped, so
     * update returns normally and the rest of that frame is skipped.
     */
    private final void update() {
        try {
            switch (s_iGameState) {
                case 1:
                    init();
                    // The logo plays until its timer reaches 39. Until then, each frame clears the
                    // screen to black and draws the logo again.
                    if (s_spri_logo.m_iCurrent_time < 39) {
                        s_g.setColor(0);
                        s_g.fillRect(0, 0, 240, 320);
                        s_spri_logo.draw(0, 0, 0, true);
                        m_iLoadStep = -15;
                        return;
                    }
                    // The logo is dropped and gc is run before loading starts. A negative language
                    // index means none has been chosen yet, so the language menu opens first.
                    s_spr_logo = null;
                    s_spri_logo = null;
                    System.gc();
                    m_iLoadStep = -10;
                    if (m_iLanguage >= 0) {
                        setGameState(4);
                    } else {
                        gotoMenu(1);
                        setGameState(3);
                    }
                    return;

                case 2:
                    // large temporary allocation while loading, released when loading is done
                    if (m_iLoadStep == 13) {
                        s_loadingReserve = new int[(0xfffff >> 1) + 1];
                    }
                    if (m_iLoadStep == 42) {
                        s_loadingReserve[s_loadingReserve.length - 1] = 42;
                    }
                    // From step 0 this runs ten frames (0, 10, … 90) before the step reaches 100.
                    if (m_iLoadStep < 100) {
                        init();
                        drawLoading();
                        m_iLoadStep += 10;
                    } else {
                        s_loadingReserve = null;
                        System.out.println("jjjjjjjjjjjjjj");

                        // Clearing this lets state 5 start the menu music exactly once.
                        s_bSoundStarted = false;
                        setGameState(5);
                    }
                    break;

                case 3:
                    init();
                    m_iLoadStep = 0;
                    // updateMenu is skipped on frames with bit 0x100000, so that key neither moves
                    // the cursor nor leaves this menu. Only a key in 0x80810 moves on to the sound
                    // prompt.
                    if ((s_keyPressed & 0x100000) == 0) {
                        updateMenu();
                    }
                    if ((s_keyPressed & 0x80810) != 0) {
                        setGameState(4);
                    } else {
                        drawLanguageMenu();
                    }
                    break;

                case 4:
                    init();
                    m_iLoadStep = 0;
                    s_g.setColor(k_iColorTable[18]);
                    s_g.setClip(0, 0, 240, 320);
                    s_g.fillRect(0, 0, 240, 320);
                    s_spr_font_interface.DrawPage(s_g, STR_TEXT[120], 120, 140, 3);
                    drawTips(s_g, STR_TEXT[78], STR_TEXT[77]);

                    // 0x180810 is 0x80810 | 0x100000, so either answer leaves the prompt. The key
                    // state is then zeroed so the same press is not read again by the loading
                    // state.
                    if ((s_keyPressed & 0x180810) != 0) {
                        if ((s_keyPressed & 0x80810) != 0) {
                            m_bSoundOn = true;
                        }
                        s_iCurSoundID = -1;
                        s_keyCurrent = s_keyPressed = 0;
                        s_bg = null;
                        gotoMenu(8);
                        setGameState(2);
                    }
                    break;

                case 5:
                {
                    if (s_mapBuffer != null) {
                        s_mapBuffer = null;
                        System.gc();
                    }
                    if (m_bgAbout != null && !m_isNeedAboutBg) {
                        m_bgAbout = null;
                        System.gc();
                    }
                    updateMenu();
                    // updateMenu may already have moved to another state; drawing is skipped in
                    // that case.
                    if (s_iGameState == 5) {
                        if (!m_isMainMenu) {
                            setPage(m_iCurrentMenu, m_iItemCursor);
                            drawPage();
                        } else {
                            drawMainMenu();
                            // The menu music restarts once on returning to the main menu. Setting
                            // s_bSoundStarted keeps it from restarting every frame.
                            if (s_bMenuMusicAllowed && !s_bSoundStarted) {
                                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaa");
                                s_bSoundStarted = true;
                                soundPlay(1);
                            }
                        }
                    }
                    break;
                }
                case 6:
                case 11:
                    m_bIsInGame = true;
                    if (m_iLoadStep < 100) {
                        drawLoading();
                        // State 6 passes true to loadLevel and state 11 passes false; both take
                        // ten steps.
                        loadLevel(s_iGameState == 6);
                        m_iLoadStep += 10;
                    } else {
                        m_level.m_iMode = s_iGameMode;

                        // Trace: state 11 in any mode except 4 goes to play. State 6, or state 11
                        // in mode 4, goes to play in control state 10 for mode 5, and to the intro
                        // state 12 otherwise.
                        if (s_iGameState != 6 && s_iGameMode != 4) {
                            setGameState(7);
                        } else if (s_iGameMode == 5) {
                            setGameState(7);
                            setControlState(10);
                        } else {
                            setGameState(12);
                        }
                    }
                    break;

                case 7:
                    System.out.println("ccccccccccccc");
                    if (s_keyPressed == 524288 && m_bEnablePause) {
                        m_iPreMenu = 0;
                        gotoMenu(INGAME_MENU);
                        // gotoMenu may not open INGAME_MENU. In that case the menu is shown
                        // directly in state 10 rather than through the zoom state 19.
                        if (m_iCurrentMenu == INGAME_MENU) {
                            setGameState(19);
                        } else {
                            setGameState(10);
                        }
                    }

                    updateGame();

                    // The game ends once m_iErrors reaches 0. Clear-grid in state 13 sets it to
                    // the number of empty cells.
                    if (cGame.m_level.m_iErrors == 0) {
                        setGameState(8);
                    }
                    // Bit 0x20000 or a touch on screen zone 6 asks for help. The hint menu opens
                    // unless the hint type forbids it, and modes 6 and 7 get the solve prompt
                    // instead.
                    if (m_bEnableHint && m_iHintType != 1
                            && ((s_keyPressed & 0x20000) != 0 || checkScreenZone(false, 6))
                            && (m_iHintType != 3 || s_iControlState != 7)) {
                        if (s_iGameMode != 6 && s_iGameMode != 7) {
                            gotoMenu(HINT_MENU);
                        } else {
                            gotoMenu(SOLVE_MENU);
                        }
                        setGameState(10);
                    }
                    break;

                case 8:
                    cGame.m_level.m_bEasier = -1;
                    // While in control state 7, updateGame keeps running. In the frame it reaches
                    // 1, sound 0 plays and the warning timer resets; that happens once, because
                    // later frames take the branch below.
                    if (s_iControlState == 7) {
                        updateGame();
                        if (s_iControlState == 1) {
                            soundPlay(0);
                            m_iWarningFrame = 0;
                        }
                    } else if (s_iControlState == 1) {
                        s_g.setClip(0, 0, 240, 320);
                        s_g.drawImage(s_mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        if (s_iGameMode != 6) {
                            drawSnow(s_g);
                            s_spri_logo.draw(0, 0, 0, true);
                        }
                        drawTopInterface();
                        // blink the prompt every eight frames
                        if ((cGame.s_lFrameIndex & 0xf) > 7) {
                            drawBottomInfo(null, null, null, false);
                        } else {
                            drawBottomInfo(null, STR_TEXT[99], null, false);
                        }

                        // Key bits 0x810 or a touch on zone 0 go on to the reward screen, and the
                        // snow will be set up again.
                        if ((s_keyPressed & 0x810) != 0 || checkScreenZone(false, 0)) {
                            s_isInitSnow = false;
                            setGameState(9);
                        }
                    }
                    break;

                case 9:
                    // The drawing is wrapped so that a failure in it still lets the key check
                    // below run.
                    try {
                        if (s_iGameMode != 6) {
                            pressSetBabeStop();
                            drawBaby(m_bgPic, m_sInfo, EXPRESSION_HAPPY, BABE_NORMAL_MODE);
                            if (m_sInfo != null) {
                                // Three labels joined by four '^' between each pair, drawn in
                                // palette 8. The palette is then set back to 0 so later text is
                                // not affected.
                                String labels = STR_TEXT[81];
                                labels += "^^";
                                labels += "^^";
                                labels += STR_TEXT[116];
                                labels += "^^";
                                labels += "^^";
                                labels += STR_TEXT[118];
                                s_spr_font_interface.SetCurrentPalette(8);
                                s_spr_font_interface.DrawString(s_g, labels, 0x8, 170, 20);
                                s_spr_font_interface.SetCurrentPalette(0);
                            }
                            drawTips(s_g, null, STR_TEXT[102]);
                        }
                    } catch (Exception ex) {
                    }
                    // Mode 6 goes past this screen in its first frame.
                    if ((s_keyPressed & 0x80810) != 0 || s_iGameMode == 6) {
                        setGameState(18);
                    }
                    break;

                case 10:
                    // In mode 3 the hint menu is only a message; any key returns to play.
                    if (m_iCurrentMenu == HINT_MENU && s_iGameMode == 3) {
                        pressSetBabeStop();
                        m_sWords = STR_TEXT[119];
                        drawBaby(s_mapBuffer, null, EXPRESSION_SAD, BABE_NORMAL_MODE);
                        if (s_keyPressed != 0) {
                            setGameState(7);
                        }
                        break;
                    }
                    updateMenu();
                    if (s_iGameState != 10) {
                        break;
                    }
                    if (m_iCurrentMenu == HINT_MENU) {
                        drawBabeMenu();
                    } else if (m_iCurrentMenu == SOLVE_MENU) {
                        m_sWords = s_iGameMode == 7 ? STR_TEXT[176] : STR_TEXT[93];
                        drawBaby(s_mapBuffer, null, EXPRESSION_SAD, BABE_EXIT_MODE);
                        drawTips(s_g, STR_TEXT[78], STR_TEXT[77]);
                        if ((s_keyPressed & 0x80810) != 0) {
                            m_level.m_iSolveStep = 0;
                            // The solve run restarts from step 0. m_bIsRepeat is true if any of
                            // the three repeat flags is nonzero.
                            m_bIsRepeat = (Sudoku.m_isRepeatedGrid[0] | Sudoku.m_isRepeatedGrid[1] | Sudoku.m_isRepeatedGrid[2]) != 0;
                            setControlState(9);
                            setGameState(7);
                        } else if ((s_keyPressed & 0x100000) != 0) {
                            setGameState(7);
                        }
                    } else if (m_iCurrentMenu == HIGHLIGHT_MENU || m_iCurrentMenu == EASYCELL_MENU
                            || m_iCurrentMenu == CONTROL_MENU || m_iCurrentMenu == FONT_MENU
                            || m_iCurrentMenu == GRID_MENU) {
                        setPage(m_iCurrentMenu, m_iItemCursor);
                        drawPage();
                    } else {
                        drawInGameMenu();
                    }
                    // On leaving state 10, gc runs twice and the baby animation restarts from
                    // frame 0.
                    if (s_iGameState != 10) {
                        System.gc();
                        System.gc();
                        m_iBabyFrame = 0;
                    }
                    break;

                case 12:
                    pressSetBabeStop();
                    // Intro over the board; a key in 0x80810 starts play.
                    drawBaby(s_mapBuffer, m_sInfo, EXPRESSION_NORMAL, BABE_NORMAL_MODE);
                    drawTips(s_g, null, STR_TEXT[102]);
                    if ((s_keyPressed & 0x80810) != 0) {
                        setGameState(7);
                    }
                    break;

                case 13:
                {
                    // Menu music is stopped on every frame of this dialog and marked to restart
                    // once the main menu is back.
                    soundStop(1);
                    s_bSoundStarted = false;
                    s_bMenuMusicAllowed = true;
                    System.out.println("confirmationnnnnnnnnnnnnn");
                    int selectedItem = M_MENU[m_iCurrentMenu + m_iMenuCursor + 1];
                    // Value 129 or a previous state of 18 means restart, and 154 means clear grid.
                    // The text index follows: restart shows 100 in mode 6 and 130 otherwise, clear
                    // grid shows 160, and any other item shows 186.
                    boolean isRestart = selectedItem == 129 || s_iPreGameState == 18;
                    boolean isClearGrid = selectedItem == 154;
                    int textIndex;
                    if (isRestart) {
                        textIndex = s_iGameMode == 6 ? 100 : 130;
                        System.out.println("restart..........");
                    } else if (isClearGrid) {
                        textIndex = 160;
                    } else {
                        textIndex = 186;
                    }
                    m_sWords = STR_TEXT[textIndex];
                    drawBaby(s_iPreGameState == 18 ? m_bgPic : s_mapBuffer, null, EXPRESSION_SAD, BABE_EXIT_MODE);
                    drawTips(s_g, STR_TEXT[78], STR_TEXT[77]);
                    if ((s_keyPressed & 0x80810) != 0) {
                        m_iUndoState = 0;
                        // Item 42 saves record 2, frees the level and returns to the main menu
                        // through the message screen. For modes 7 and up the menu cursor is placed
                        // on item 2.
                        if (M_MENU[m_iCurrentMenu + m_iMenuCursor + 1] == 42) {
                            System.out.println("1111111111111111bbbbbbbbbbbbbb");
                            recordSave(2);
                            freeLevel();
                            gotoMenu(8);
                            System.out.println("bbbbbbbbbbbbbbbb");
                            setGameState(5);
                            m_iLoadStep = 1;
                            setGameState(14);
                            if (s_iGameMode >= 7) {
                                m_iMenuCursor = 2;
                            }
                            break;
                        }
                        if (isRestart) {
                            // A restart in mode 8 continues as mode 7, and the level reloads
                            // through state 6.
                            if (s_iGameMode == 8) {
                                s_iGameMode = 7;
                            }
                            setGameState(6);
                            break;
                        }
                        if (isClearGrid) {
                            m_isUpdateClues = true;
                            m_iInputMode = 4;
                            m_level.m_iBlank = 0;
                            m_level.m_iErrors = 0;
                            // restore the grid to its initial clues and count the empty cells
                            for (int row = 0; row < 9; row++) {
                                for (int col = 0; col < 9; col++) {
                                    if (m_level.m_iGrid[col][row] == 0) {
                                        m_level.m_iErrors++;
                                    }
                                    // The (short)(byte) cast keeps the low 8 bits sign-extended,
                                    // so clue values 0 to 9 copy unchanged.
                                    m_level.m_iCurrentGrid[col][row] = (short) (byte) m_level.m_iGrid[col][row];
                                }
                            }
                            // With no entries left, the repeat flags and the update and repeat
                            // lists are emptied.
                            Sudoku.m_isRepeatedGrid[2] = 0;
                            Sudoku.m_isRepeatedGrid[1] = 0;
                            Sudoku.m_isRepeatedGrid[0] = 0;
                            m_level.m_iUpdate_list_count = 0;
                            m_level.m_iRepeat_list_count = 0;
                            m_level.m_iBlank = m_level.m_iErrors;
                            drawAllCells(false);
                            drawAllFocusCell(s_iCursorX, s_iCursorY, true);
                            setGameState(7);
                            setControlState(1);
                            m_iInputMode = 4;
                            drawBottomInfos();
                        }
                        break;
                    }
                    if ((s_keyPressed & 0x100000) != 0) {
                        // Back from a post-game prompt returns to the main menu; otherwise it
                        // returns to the in-game menu.
                        if (s_iPreGameState == 18) {
                            System.out.println("ccccccccccccccccccccc");
                            setGameState(5);
                            gotoMenu(8);
                            m_iLoadStep = 1;
                            setGameState(14);
                            if (s_iGameMode >= 7) {
                                m_iMenuCursor = 2;
                            }
                            break;
                        }
                        setGameState(10);
                    }
                    break;
                }

                case 14:
                    System.out.println("111111111111111111111111111111111111111111");
                    if (m_iLoadStep <= 1) {
                        // Step 1 redraws the whole screen (clip from y 0). Step 0 redraws only the
                        // 45-pixel strip from y 275, or from y 245 when the previous state is 20.
                        int clipY = m_iLoadStep == 1 ? 0 : 275;
                        if (s_iPreGameState == 20 && m_iLoadStep == 0) {
                            clipY = 245;
                        }
                        s_g.setClip(0, clipY, 240, 320 - clipY);
                        if (m_iCurrentMenu != CONTROL_MENU && m_iCurrentMenu != AD_MENU) {
                            s_g.setColor(k_iColorTable[18]);
                            s_g.fillRect(0, 0, 240, 320);
                        } else {
                            loadAboutBg();
                            s_g.drawImage(m_bgAbout, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        s_spr_font_interface.DrawString(s_g, STR_TEXT[121], 120, 284, 17);
                        m_iLoadStep = 0;
                        // In this case the previous state resumes within the same frame, and
                        // s_bClearKey is set.
                        setGameState(s_iPreGameState);
                        s_bClearKey = true;
                    } else {
                        if (m_bUpdateBg) {
                            drawPage();
                        }
                        s_g.setClip(0, 275, 240, 45);
                        String message = STR_TEXT[122];
                        int separator = message.indexOf('#');
                        // the text holds two variants separated by '#'
                        if (separator >= 0) {
                            // STR_TEXT[122] holds two variants split at '#'. The second is used
                            // after CONTROL_MENU or MANUELSKIN_MENU, after GRID_MENU in language
                            // 2, or after HIGHLIGHT_MENU in language 4.
                            if (m_iPreMenu != CONTROL_MENU && m_iPreMenu != MANUELSKIN_MENU
                                    && (m_iLanguage != 2 || m_iPreMenu != GRID_MENU)
                                    && (m_iLanguage != 4 || m_iPreMenu != HIGHLIGHT_MENU)) {
                                message = message.substring(0, separator);
                            } else {
                                message = message.substring(separator + 1);
                            }
                        }
                        if (m_iPreMenu != CONTROL_MENU && m_iPreMenu != HIGHLIGHT_MENU && m_iPreMenu != EASYCELL_MENU) {
                            s_g.setColor(k_iColorTable[18]);
                            s_g.fillRect(0, 275, 240, 45);
                        } else {
                            s_g.drawImage(m_bgAbout, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        // The text shows while step % 15 is 8 to 14, e.g. steps 8–14 and 23–29,
                        // which makes it blink.
                        if (m_iLoadStep % 15 > 7) {
                            System.out.println("SELECTED.");
                            s_spr_font_interface.DrawString(s_g, message, 120, 284, 17);
                        }
                        m_iLoadStep++;
                        // Past step 140 the screen ends. A grid change made in play redraws the
                        // game, images no longer needed are dropped, and the previous state
                        // resumes with the page type reset to -1.
                        if (m_iLoadStep > 140) {
                            if (m_iPreMenu == GRID_MENU && m_bIsInGame) {
                                s_isNewGame = true;
                                drawGame();
                            }
                            if (!m_bIsInGame) {
                                m_bgPic = null;
                            }
                            if (m_bgAbout != null) {
                                m_bgAbout = null;
                                System.gc();
                            }
                            m_iCurPageType = -1;
                            setGameState(s_iPreGameState);
                            m_iLoadStep = 0;
                            s_bClearKey = true;
                        }
                    }
                    s_g.setClip(0, 0, 240, 320);
                    m_bUpdateBg = false;
                    break;

                case 15:
                    soundStop(s_iCurSoundID);
                    drawMainMenuInfo(STR_TEXT[184], STR_TEXT[102], STR_TEXT[103], k_iColorTable[18]);
                    if ((s_keyPressed & 0x80810) != 0) {
                        // A key in 0x80810 sets state -1. A key in 0x100000 returns to the main
                        // menu with the cursor on item 7 when IGP.IsAvailable is true and on item
                        // 6 otherwise, and with menu music held off.
                        setGameState(-1);
                    }
                    if ((s_keyPressed & 0x100000) != 0) {
                        soundStop(s_iCurSoundID);
                        if (IGP.IsAvailable) {
                            m_iMenuCursor = 7;
                        } else {
                            m_iMenuCursor = 6;
                        }
                        s_bMenuMusicAllowed = false;
                        System.out.println("ddddddddddddddddddd");
                        setGameState(5);
                    }
                    break;

                case 16:
                    drawAbout();
                    drawTips(s_g, STR_TEXT[103], null);
                    // Leaving the about screen frees its digit arrays before going back to the
                    // menu.
                    if ((s_keyPressed & 0x100000) != 0) {
                        m_cNumCharList = null;
                        m_iNumCharPosX = null;
                        m_iNumCharPosY = null;
                        m_iNumCurPosX = null;
                        System.gc();
                        System.out.println("eeeeeeeeeeeee");
                        setGameState(5);
                    }
                    break;

                case 17:
                {
                    System.out.println("nnnnnnnnnnnnnnnnnnnnnnnnnnnn");
                    soundPlay(1);
                    String softKey1 = null;
                    String dialogText = null;
                    String softKey3 = null;
                    boolean isUnlockValid = false;
                    // A locked mode only shows its notice with one soft key: confirming returns to
                    // the main menu and the 0x100000 key is ignored. Modes 7 and up use the custom
                    // continue flag, and other modes use m_isContinueValid.
                    if (s_iGameMode == 3 && (m_iUnlockCode & 0x2000) == 0) {
                        isUnlockValid = true;
                        dialogText = STR_TEXT[167];
                        softKey1 = STR_TEXT[102];
                    } else if (s_iGameMode == 4 && (m_iUnlockCode & 0x4000) == 0) {
                        isUnlockValid = true;
                        dialogText = STR_TEXT[168];
                        softKey1 = STR_TEXT[102];
                    } else if (s_iGameMode >= 7 && m_bCustomContValid) {
                        dialogText = STR_TEXT[179];
                        softKey1 = STR_TEXT[102];
                        softKey3 = STR_TEXT[103];
                    } else if (m_isContinueValid) {
                        soundStop(s_iCurSoundID);
                        s_bMenuMusicAllowed = false;
                        dialogText = STR_TEXT[169];
                        softKey1 = STR_TEXT[102];
                        softKey3 = STR_TEXT[103];
                    }
                    // The dialog is drawn only while m_bUpdatePage is set, and that flag is
                    // cleared after each draw.
                    if (m_bUpdatePage) {
                        drawMainMenuInfo(dialogText, softKey1, softKey3, k_iColorTable[18]);
                        m_bUpdatePage = false;
                    }
                    if ((s_keyPressed & 0x80810) != 0) {
                        if (isUnlockValid) {
                            s_bMenuMusicAllowed = false;
                            System.out.println("ffffffffffffffffffffffff");
                            setGameState(5);
                            break;
                        }
                        // Continuing uses up the matching saved-game flag, so it is not offered
                        // again, and the level loads through state 6.
                        s_bMenuMusicAllowed = false;
                        if (s_iGameMode >= 7) {
                            m_bCustomContValid = false;
                        } else {
                            m_isContinueValid = false;
                        }
                        setGameState(6);
                    } else if ((s_keyPressed & 0x100000) != 0 && !isUnlockValid) {
                        System.out.println("ggggggggggggggg");
                        setGameState(5);
                    }
                    break;
                }

                case 18:
                    // With no unlock pending, the level is freed and record 2 saved. Mode 5
                    // returns to the main menu through the message screen; other modes go to state
                    // 13, whose restart text and back key check for a previous state of 18.
                    if (m_iUnlockBg == 0 && m_iUnlockLevel == 0) {
                        freeLevel();
                        recordSave(2);
                        if (s_iGameMode == 5) {
                            System.out.println("aaaaaaaaaaaaaaaa");
                            setGameState(5);
                            m_iLoadStep = 1;
                            setGameState(14);
                            gotoMenu(8);
                            if (s_iGameMode >= 7) {
                                m_iMenuCursor = 2;
                            }
                            break;
                        }
                        setGameState(13);
                        break;
                    }
                    s_g.setClip(0, 0, 240, 320);
                    s_g.drawImage(m_bgPic, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawDialogRect(100, 120, 2205126);
                    if (m_iUnlockBg > 0) {
                        // Values up to 11 use text 152 with value - 4, and larger ones use text
                        // 153 with value - 11. For example, 7 shows 152 and 3, while 13 shows 153
                        // and 2.
                        s_spr_font_interface.DrawPage(s_g, STR_TEXT[170] + ":^^^^" + (m_iUnlockBg <= 11 ? STR_TEXT[152] : STR_TEXT[153]) + " " + (m_iUnlockBg <= 11 ? m_iUnlockBg - 4 : m_iUnlockBg - 11), 0x78, 0x82, 0x11);

                        // Confirming clears the background notice, so the next frame shows the
                        // level notice if one is pending; sound 4 plays only in that case.
                        if ((s_keyPressed & 0x80810) != 0) {
                            m_iUnlockBg = 0;
                            if (m_iUnlockLevel > 0) {
                                soundPlay(4);
                            }
                        }

                    } else {
                        // m_iUnlockLevel 1 shows text 53, and any other value shows text 54.
                        s_spr_font_interface.DrawPage(s_g, STR_TEXT[171] + ":^^^^" + (m_iUnlockLevel == 1 ? STR_TEXT[53] : STR_TEXT[54]), 0x78, 0x82, 0x11);
                        if ((s_keyPressed & 0x80810) != 0) {
                            m_iUnlockLevel = 0;
                        }
                    }
                    drawSnow(s_g);
                    drawCinema(0);
                    drawTips(s_g, null, STR_TEXT[102]);
                    break;

                case 19:
                {
                    System.out.println("ZOOOOOOOM");

                    // The menu zooms open when the previous state is play (in game) or 20 (out of
                    // game); otherwise it zooms closed.
                    boolean isZooming = s_iPreGameState == (m_bIsInGame ? 7 : 20);
                    m_bUpdateMenu = true;
                    drawInGameMenu();

                    // Any key, or the counter passing its end (4 or more when opening, below 0
                    // when closing), ends the zoom. In game, that enters state 10 after opening
                    // and play after closing.
                    if (s_keyPressed != 0 || (isZooming && m_iMenuFrame >= 4) || (!isZooming && m_iMenuFrame < 0)) {
                        m_iMenuFrame = 3;
                        if (m_bIsInGame) {
                            setGameState(isZooming ? 10 : 7);
                        }
                    }

                    // The counter still moves after the reset, so it leaves at 4 after opening and
                    // 2 after closing.
                    m_iMenuFrame += isZooming ? 1 : -1;
                    break;
                }

                case 20:
                case 21:
                    if (!m_bMoreGamesVisited) {
                        m_bMoreGamesVisited = true;
                        recordSave(0);
                    }
                    TestGame.update();
                    // State 1 of TestGame means the user left. Music is re-enabled, the return is
                    // flagged in itIsFromIgp, and the main menu is shown.
                    if (TestGame.AppCurrentState == 1) {
                        s_bMenuMusicAllowed = true;
                        s_bSoundStarted = false;
                        itIsFromIgp = true;
                        System.out.println("hhhhhhhhhhhhhhhhh");

                        System.out.println("back to main menu");
                        setGameState(5);
                        gotoMenu(8);
                    }

                    // The URL is taken and cleared in the same frame so it is requested once.
                    // platformRequest runs on its own thread so update does not wait on it, and
                    // its errors are ignored.
                    if (IGP.URLPlatformRequest != null) {
                        try {
                            final String url = IGP.URLPlatformRequest;
                            IGP.URLPlatformRequest = null;
                            new Thread() {

                                public final void run() {
                                    try {
                                        GloftPSDK.s_midlet.platformRequest(url);
                                    } catch (Throwable thr) {
                                    }
                                }
                            }.start();
                        } catch (Exception ex) {
                        }
                    }
                    // IGP draws every frame of these states, including the frame that switches
                    // back to the menu.
                    IGP.paintIGP(s_g);
                    System.out.println("this is 222222222222222");

                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }
}
