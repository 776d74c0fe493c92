/*
 * Runs the game's menus. On each call, updateMenu reads one key bitmask (s_keyPressed) or touch
 * zone, moves a menu cursor and an item cursor through the packed int table M_MENU, and on confirm
 * acts on the chosen entry. That action can change game state, settings, sound, links or hints,
 * and it can then jump to the entry's target menu. Menu ids are offsets into M_MENU, and the
 * constants below place each menu's block right after the previous one's entries. Cursors, the
 * current menu and the game state are static fields shared with the rest of the canvas. Going back
 * restores the font, drops preview images and leaves through menuReturn.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas implements Runnable, PlayerListener {
    /**
     * A menu block is a header slot followed by one slot per entry, so the next block starts at
     * start + entries + 1. Here the main menu starts at 8, and the in-game menu starts right after
     * its MAIN_MENU_COUNT entries.
     */
    static final int INGAME_MENU = 8 + cGame.MAIN_MENU_COUNT + 1;

    /**
     * By the same layout, the in-game menu has 6 entries and the hint menu 3. Those 3 match the
     * three hint costs chosen by cursors 0 to 2 in updateMenu.
     */
    static final int HINT_MENU = INGAME_MENU + 6 + 1;
    static final int MODE_MENU = HINT_MENU + 3 + 1;

    static final int CUSTOM_MENU = MODE_MENU + 5 + 1;

    /**
     * These ids are also matched against m_iCurrentMenu, so changing an entry count moves every
     * menu id that follows it.
     */
    static final int OPTION_MENU = cGame.SCORE_LIST + 5 + 1;
    static final int INGAME_OPTION_MENU = OPTION_MENU + 8 + 1;
    static final int CONTROL_MENU = INGAME_OPTION_MENU + 6 + 1;
    static final int FONT_MENU = CONTROL_MENU + 1 + 1;
    static final int SKIN_MENU = cGame.FONT_LIST + 6 + 1;
    static final int MANUELSKIN_MENU = SKIN_MENU + 2 + 1;
    static final int GRID_MENU = cGame.SOLVE_MENU + 1;
    static final int HIGHLIGHT_MENU = cGame.GRID_LIST + 6 + 1;
    static final int EASYCELL_MENU = cGame.HIGHLIGHT_LIST + 2 + 1;
    static final int AD_MENU = EASYCELL_MENU + 1 + 1;
    static final int AD_INGAME_MENU = cGame.AD_LIST + 6 + 1;


    /**
     * Reset to 0 whenever the hint menu's cursor moves or a hint is refused.
     */
    static int m_iBabyFrame;

    boolean m_isContinueValid;
    boolean m_isGridRect;

    boolean m_isNumColor = true;

    String[] STR_TEXT;
    /**
     * A bitmask of keys pressed. updateMenu reacts only when at most one bit is set.
     */
    static int s_keyPressed = 0;
    /**
     * Touch coordinates in the drag position, plus the ad-slot rank used when item 5 of the ad
     * menu is opened.
     */
    public int xDraggedPos, yDraggedPos,
            old_IGA_selection, cur_IGA_selection;
    public boolean isStylusOn,
            _bScrollingInMainMenu, _bFirstCheck, _bSelectedSomething;

    /**
     * The menu row seen on the previous touch check. A touch that lands on the same row as the
     * first check selects it.
     */
    public int _old_selection;

    static boolean s_bMenuMusicAllowed = true;
    static boolean s_bSoundStarted = true;

    static int s_iGameState = 0;
    static int s_iGameMode = 1;
    int m_iLoadStep;
    static Sudoku m_level = new Sudoku();
    Image m_bgPic;
    Image m_bgAbout;
    /**
     * Each set bit unlocks one manual skin item by index. 0x7f sets bits 0 to 6.
     */
    static int m_iUnlockCode = 0x7f;
    byte m_bControlMode;
    /**
     * The stored grid style index. Both m_isGridRect and m_isNumColor are derived from it when
     * chosen in GRID_MENU.
     */
    byte m_bGridStyle;
    byte m_bCurrentFont;
    /**
     * 0 is the plain background chosen in SKIN_MENU. Manual skins store their item index plus 1.
     */
    byte m_bSelectedBg;
    static ASpriteInstance s_spri_icon;
    static boolean m_bUpdateBg;
    static boolean m_bSoundOn;
    static boolean m_bHighlightOn;
    static boolean m_isCluesOn = false;
    static boolean m_bEnableHint;
    static boolean m_bEnableDraft;
    static boolean m_bEnablePause;
    static boolean m_bIsInGame;
    static int m_iHintInvalidType;
    static int m_iLanguage;
    public int more_games_count = 0;
    /**
     * Link targets indexed by the ad menu's item cursor. Index 5 stands for the group of slots 5
     * to 8 and is resolved by rank.
     */
    static String[] m_sUrls = new String[]{
            "URL-PSOL", "URL-LMNS", "URL-NYN", "URL-DOGZ", "URL-PHBJ", "URL-WH", "URL-BS", "URL-BRAIN", "URL-OPERATOR"
    };

    /**
     * One packed int per slot. Header slots are read against 0 to decide an early return, and
     * entry slots carry the fields documented in updateMenu.
     */
    static int[] M_MENU = get_M_MENU();

    static int m_iCurrentMenu;
    static int m_iPreMenu;
    static int m_iMenuCursor;
    static int m_iItemCursor;
    static int m_iMenuCount;
    static boolean m_isMainMenu = true;
    boolean m_bUpdatePage;
    int m_iCurPageType;
    int m_iCurItem;
    static int s_iCursorX;
    static int s_iCursorY;
    int m_iMovingFrame;
    short[] m_sCellPosX;
    short[] m_sCellPosY;
    static int s_iControlState;
    int m_iCurrentBg;
    static int m_iHint;
    static int m_iHintType;
    int m_iCurrentHintUsed;
    boolean m_isUpdateClues;
    int m_iInputMode;
    int m_iUndoState;
    String m_sAvailable;
    int m_iHintFrameLeft;
    static long m_iWarningFrame;
    boolean m_bSkipSpeak;
    static int s_iCurSoundID;
    static int s_iTitleCount;

    final void updateMenu() {
        getMenuCount();
        // The x & (x - 1) test is 0 only when x has at most one set bit, so chorded keys are
        // ignored. With m_iMenuCount at 0 the whole update is skipped, which also keeps the %
        // m_iMenuCount wraps below from dividing by zero.
        if (m_iMenuCount != 0 && (s_keyPressed & s_keyPressed - 1) == 0) {
            // Menu entry layout: bits 24+ index of its item list, 16-23 game mode, 8-15 target menu, 0-7 string id
            int listSize;
            // The top byte is treated as an index into M_MENU whose value is the entry's item-list
            // length. A 0 there means the entry has no item list.
            if ((listSize = M_MENU[m_iCurrentMenu + m_iMenuCursor + 1] >> 24) > 0) {
                listSize = M_MENU[listSize];
            } else {
                listSize = 0;
            }

            // 0x4103 is the union of the menu up and down masks used below (0x101 | 0x4002), so
            // any menu-cursor key in the hint menu restarts its animation state.
            if (m_iCurrentMenu == HINT_MENU && (s_keyPressed & 0x4103) != 0) {
                m_iBabyFrame = 0;
                m_bSkipSpeak = false;
            }

            // 0x140c is the union of the item-list key masks (0x404 | 0x1008). A page redraw is
            // flagged for item-list keys on an entry with a list, or for menu-cursor keys on a
            // plain entry.
            if (listSize > 0 && (s_keyPressed & 0x140c) != 0 || listSize == 0 && m_iMenuCount > 0 && (s_keyPressed & 0x4103) != 0) {
                m_bUpdatePage = true;
            }

            if (listSize > 0) {
                // Keys 0x404 or zone 3 step the item cursor back (else branch). Otherwise keys
                // 0x1008 or zone 4 step it forward.
                if ((s_keyPressed & 0x404) == 0 && checkScreenZone(false, 3) == false) {
                    if ((s_keyPressed & 0x1008) != 0 || checkScreenZone(false, 4)) {
                        cur_IGA_selection = 0;
                        old_IGA_selection = 0;
                        m_iItemCursor = (m_iItemCursor + 1) % listSize;
                        if (s_iGameState == 20) {
                            // In state 20, entries named "del" (any case) are skipped, and so is
                            // entry 5 when more_games_count is 0. Past 5 the cursor wraps to 0, so
                            // it stays within 0..5.
                            while ((m_sUrls[m_iItemCursor].toLowerCase().compareTo("del") == 0 && m_iItemCursor != 5) || (more_games_count == 0 && m_iItemCursor == 5)) {
                                m_iItemCursor++;
                                if (m_iItemCursor > 5) {
                                    m_iItemCursor = 0;
                                }
                            }
                        }
                        // In these four menus every item change restarts state 14 with load step
                        // 0. A new selection is therefore loaded as the cursor moves, not only on
                        // confirm.
                        if (m_iCurrentMenu == MANUELSKIN_MENU || m_iCurrentMenu == FONT_MENU || m_iCurrentMenu == GRID_MENU || m_iCurrentMenu == AD_MENU) {
                            m_iLoadStep = 0;
                            setGameState(14);
                        }
                    }
                } else {
                    // Adding listSize before subtracting keeps the result non-negative. For
                    // example, listSize 3 and cursor 0 give (0 + 3 - 1) % 3 = 2.
                    m_iItemCursor = ((m_iItemCursor + listSize) - 1) % listSize;
                    cur_IGA_selection = 0;
                    old_IGA_selection = 0;
                    // This mirrors the forward skip in state 20, but walks backward and wraps from
                    // below 0 to 5.
                    if (s_iGameState == 20) {
                        while ((m_sUrls[m_iItemCursor].toLowerCase().compareTo("del") == 0 && m_iItemCursor != 5) || (more_games_count == 0 && m_iItemCursor == 5)) {
                            m_iItemCursor--;
                            if (m_iItemCursor < 0) {
                                m_iItemCursor = 5;
                            }
                        }
                    }
                    if (m_iCurrentMenu == MANUELSKIN_MENU || m_iCurrentMenu == FONT_MENU || m_iCurrentMenu == GRID_MENU || m_iCurrentMenu == AD_MENU) {
                        m_iLoadStep = 0;
                        setGameState(14);
                    }
                }
            }

            // Keys 0x101 or zone 1 move the menu cursor up (else branch). Otherwise keys 0x4002 or
            // zone 2 move it down.
            if ((s_keyPressed & 0x101) == 0 && checkScreenZone(false, 1) == false) {
                if ((s_keyPressed & 0x4002) != 0 || checkScreenZone(false, 2)) {
                    if (m_iCurrentMenu == INGAME_MENU) {
                        // In the in-game menu, mode 5 hides entries 1 and 2 and mode 6 hides entry
                        // 2. The extra step here combines with the +1 below: mode 5 goes 0 to 3,
                        // and mode 6 goes 1 to 3.
                        if (m_iMenuCursor == 0 && s_iGameMode == 5) {
                            m_iMenuCursor += 2;
                        } else if (m_iMenuCursor == 1 && s_iGameMode == 6
                                || !m_isContinueValid && m_iCurrentMenu == 8 && m_iMenuCursor == m_iMenuCount - 2) {
                            m_iMenuCursor++;
                        }
                    }
                    m_iMenuCursor = (m_iMenuCursor + 1) % m_iMenuCount;
                    m_iHintInvalidType = 0;
                    _old_selection = m_iMenuCursor;
                }
            } else {
                if (m_iCurrentMenu == INGAME_MENU) {
                    // This is the reverse skip. The extra step combines with the -1 below, so mode
                    // 5 goes from 3 to 0 and mode 6 goes from 3 to 1.
                    if (m_iMenuCursor == 3 && s_iGameMode == 5) {
                        m_iMenuCursor -= 2;
                    } else if (m_iMenuCursor == 3 && s_iGameMode == 6
                            || !m_isContinueValid && m_iCurrentMenu == 8 && m_iMenuCursor == 0) {
                        m_iMenuCursor--;
                    }
                }
                m_iMenuCursor = (m_iMenuCursor + m_iMenuCount - 1) % m_iMenuCount;
                m_iHintInvalidType = 0;
                _old_selection = m_iMenuCursor;

            }

            if (m_iCurrentMenu == INGAME_MENU &&
                    checkScreenZone(true, 5)) {
                // Rows are 20 pixels high starting at y 110, so y 150 gives row 2. The row is then
                // shifted past the hidden entries: in mode 5 row 1 becomes entry 3, and in mode 6
                // row 2 becomes entry 3.
                m_iMenuCursor = (yDraggedPos - 110) / 20;

                if (m_iMenuCursor > 0 && s_iGameMode == 5) {
                    m_iMenuCursor += 2;
                } else if (m_iMenuCursor > 1 && s_iGameMode == 6) {
                    m_iMenuCursor += 1;
                }


                // Only the first touch check after a selection counts. If it hits the row already
                // highlighted, _bSelectedSomething makes the confirm branch below run as if a
                // confirm key were pressed.
                if (_bFirstCheck) {
                    if (_old_selection == m_iMenuCursor) {
                        _bSelectedSomething = true;
                    }
                    _bFirstCheck = false;
                }
                _old_selection = m_iMenuCursor;

            }

            if (m_iCurrentMenu == INGAME_OPTION_MENU &&
                    checkScreenZone(true, 5)) {
                m_iMenuCursor = (yDraggedPos - 110) / 20;

                if (_bFirstCheck) {
                    if (_old_selection == m_iMenuCursor) {
                        _bSelectedSomething = true;
                    }
                    _bFirstCheck = false;
                }
                _old_selection = m_iMenuCursor;

            }

            if (m_iCurrentMenu == HINT_MENU && checkScreenZone(true, 5)) {
                m_iBabyFrame = 0;
                // Hint rows start lower, at y 190. With the same 20-pixel rows, y 230 gives cursor
                // 2.
                m_iMenuCursor = (yDraggedPos - 190) / 20;
            }

            // Confirm comes from keys 0x80810, touch zone 0, or a touch that re-selected the
            // highlighted row. The touch flags are reset first, so the next touch starts a fresh
            // check.
            if ((s_keyPressed & 0x80810) != 0 || checkScreenZone(false, 0) || _bSelectedSomething) {
                _bFirstCheck = true;
                _bSelectedSomething = false;
                _old_selection = 0;
                // A zero header marks a menu whose confirm just returns to the menu it was entered
                // from.
                if (M_MENU[m_iCurrentMenu] == 0) {
                    gotoMenu(m_iPreMenu);
                    return;
                }

                // The entry is unpacked as byte 1 for the target menu, byte 2 for the game mode
                // and byte 0 for the string id. For example, 0x00050CAD gives nextMenu 12,
                // menuMode 5 and strIndex 173.
                int nextMenu = (M_MENU[m_iCurrentMenu + m_iMenuCursor + 1] & 0xff00) >> 8;
                int menuMode = (M_MENU[m_iCurrentMenu + m_iMenuCursor + 1] & 0xff0000) >> 16;
                int strIndex = M_MENU[m_iCurrentMenu + m_iMenuCursor + 1] & 0xff;
                if (m_iCurrentMenu == 1) {
                    System.out.println("LANGUAGESSSSSSS");
                    // The cursor position is the language index. The choice is saved and strings
                    // are reloaded only when it differs from the current one.
                    if (m_iMenuCursor != m_iLanguage) {
                        m_iLanguage = m_iMenuCursor;

                        recordSave(0);
                        loadString(m_iLanguage);
                    }

                    menuReturn();
                } else if (m_iCurrentMenu == 8) {
                    // Menu 8 acts on the string id, not on the cursor, so reordering entries keeps
                    // their behaviour. 61 sets mode 1 and state 11; 87 and 106 start state 6 in
                    // modes 6 and 5.
                    if (strIndex == 61) {
                        System.out.println("menuStringIndex == STR_CONTINUE");
                        s_iGameMode = 1;
                        setGameState(11);
                    }
                    if (strIndex == 87) {
                        System.out.println("LANGUAGESSSSSSS2222222222222");
                        s_iGameMode = 6;
                        setGameState(6);

                    }
                    if (strIndex == 106) {
                        System.out.println("LANGUAGESSSSSSS33333333333");
                        s_iGameMode = 5;
                        setGameState(6);

                    }

                    if (strIndex == 62) {
                        System.out.println("LANGUAGESSSSSSS444444444444");
                        m_iCurPageType = -1;
                    } else if (strIndex == 55) {
                        System.out.println("LANGUAGESSSSSSS1555555555");
                        setGameState(16);
                    } else if (strIndex == 46) {
                        setGameState(15);
                    } else if (strIndex == 187) {
                        System.out.println("333333333333333");
                        setGameState(20);
                        m_isMainMenu = false;

                    }
                } else if (m_iCurrentMenu == MODE_MENU) {
                    // The mode comes from the entry's own byte 2, so each entry in this menu can
                    // start a different mode through state 6.
                    s_iGameMode = menuMode;
                    setGameState(6);
                } else if (m_iCurrentMenu == CUSTOM_MENU) {
                    // Only string id 173 uses the entry's mode and state 6. Any other entry forces
                    // mode 7 and state 11.
                    if (strIndex == 173) {
                        s_iGameMode = menuMode;
                        setGameState(6);
                    } else {
                        s_iGameMode = 7;

                        setGameState(11);
                    }
                } else if (m_iCurrentMenu == OPTION_MENU || m_iCurrentMenu == INGAME_OPTION_MENU) {
                    // Every option entry clears the page type. String id 59 goes to state 19, and
                    // ids 63 and 126 enter state 14 at load step 1.
                    m_iCurPageType = -1;
                    if (strIndex == 59) {
                        System.out.println("KKKKKKKKKKKKKK");
                        setGameState(19);
                    }

                    if (strIndex == 63 || strIndex == 126) {
                        m_iLoadStep = 1;
                        setGameState(14);
                    }

                    if (strIndex == 134) {
                        System.out.println("sound1111111111+2222222");
                        // Turning sound off stops the current sound id. Turning it on also clears
                        // drag and stylus state, plays sound 5 and disables menu music.
                        m_bSoundOn = !m_bSoundOn;
                        s_bSoundStarted = false;
                        s_iTitleCount = 0;

                        if (m_bSoundOn == false) {
                            soundStop(s_iCurSoundID);
                        }
                        if (m_bSoundOn == true) {
                            xDraggedPos = 0;
                            yDraggedPos = 0;
                            _bFirstCheck = true;
                            _bScrollingInMainMenu = false;
                            isStylusOn = false;

                            soundPlay(5);
                            s_bMenuMusicAllowed = false;
                        }
                        m_bUpdatePage = true;
                    }

                    // Leaving options while in control state 3, control mode 0 and input mode 4
                    // switches to control state 1.
                    if (s_iControlState == 3 && m_bControlMode == 0 && m_iInputMode == 4) {
                        setControlState(1);
                    }
                } else if (m_iCurrentMenu == HIGHLIGHT_MENU) {
                    // Item 0 means on. The setting is saved, the menu is left, and state 14 is
                    // entered at load step 100. The easy-cell branch below follows the same
                    // pattern and also flags clues for an update.
                    m_bHighlightOn = m_iItemCursor == 0;
                    recordSave(0);
                    menuReturn();
                    m_iLoadStep = 100;
                    setGameState(14);
                } else if (m_iCurrentMenu == EASYCELL_MENU) {
                    m_isCluesOn = m_iItemCursor == 0;
                    if (m_isCluesOn) {
                        m_isUpdateClues = true;
                    }

                    recordSave(0);
                    menuReturn();
                    m_iLoadStep = 100;
                    setGameState(14);
                } else if (m_iCurrentMenu == INGAME_MENU) {
                    if (strIndex == 59) {
                        setGameState(19);
                    } else if (strIndex == 42 || strIndex == 129 || strIndex == 154) {
                        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaa");
                        setGameState(13);
                    } else if (strIndex == 134) {
                        System.out.println("sound22222222222222");
                        m_bSoundOn = !m_bSoundOn;
                        m_bUpdatePage = true;
                        soundPlay(5);
                    }
                } else if (m_iCurrentMenu == AD_MENU) {


                    // The confirm key or zone is tested again, so a touch re-selection alone does
                    // not open a link here.
                    if (((s_keyPressed & 0x80810) != 0) || checkScreenZone(false, 0)) {
                        // Empty and "no" links are ignored. The state is set to -1 before the
                        // platform request, and any exception is swallowed with no further action.
                        if (m_sUrls[m_iItemCursor] != null && !m_sUrls[m_iItemCursor].equals("") && !m_sUrls[m_iItemCursor].equals("no")) {
                            // Open the browser
                            try {
                                setGameState(-1);
                                if (m_iItemCursor == 5) {
                                    // Item 5 opens the slot whose rank among usable slots 5 to 8
                                    // matches cur_IGA_selection. Here only exact "DEL" is skipped,
                                    // while state 20 skips "del" in any case. For example, with
                                    // slots valid, DEL, valid, valid and selection 1, the slot at
                                    // index 7 is opened.
                                    int adRank = -1;
                                    for (int slot = 0; slot < 4; slot++) {
                                        if (m_sUrls[5 + slot] != null && !m_sUrls[5 + slot].equals("") && !m_sUrls[5 + slot].equals("DEL")) {
                                            adRank++;
                                        }

                                        if (adRank == cur_IGA_selection) {
                                            GloftPSDK.s_midlet.platformRequest(m_sUrls[5 + slot]);
                                            break;
                                        }
                                    }

                                } else {
                                    GloftPSDK.s_midlet.platformRequest(m_sUrls[m_iItemCursor]);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }


                } else if (m_iCurrentMenu == CONTROL_MENU) {
                    // The item cursor becomes the control mode. Outside control state 3 the cursor
                    // animation is set to 0.
                    m_bControlMode = (byte) m_iItemCursor;
                    menuReturn();
                    int cursorAnim = 0;
                    if (s_iControlState == 3) {
                        // Mode 0 with input mode 4 switches to control state 1 and leaves the
                        // animation at 0. Otherwise modes 0 and 1 use animation 16 and mode 2 uses
                        // 12.
                        switch (m_bControlMode) {
                            case 0:
                                System.out.println("controll menu 3rd page...");
                                if (s_iControlState == 3) {
                                    if (m_iInputMode == 4) {
                                        setControlState(1);
                                        break;
                                    }

                                    cursorAnim = 16;
                                }
                                break;
                            case 1:
                                cursorAnim = 16;
                                break;
                            case 2:
                                cursorAnim = 12;
                        }
                    }

                    setCursorAnim(cursorAnim, true);
                    m_iLoadStep = 100;
                    setGameState(14);
                } else if (m_iCurrentMenu == FONT_MENU) {
                    m_bCurrentFont = (byte) m_iItemCursor;
                    // In game, every cell is redrawn in the new font. The focus cell is redrawn
                    // too, except in control state 10.
                    if (m_bIsInGame) {
                        drawAllCells(false);
                        if (s_iControlState != 10) {
                            drawAllFocusCell(s_iCursorX, s_iCursorY, true);
                        }
                    }

                    menuReturn();
                    m_iLoadStep = 100;
                    setGameState(14);

                } else if (m_iCurrentMenu == SKIN_MENU) {
                    // Entry 0 selects the plain background and saves at once. Other entries load
                    // the manual skin list through state 14.
                    if (m_iMenuCursor == 0) {
                        m_bSelectedBg = 0;
                        recordSave(0);
                        menuReturn();
                    } else {
                        m_iLoadStep = 1;
                        setGameState(14);
                    }
                } else if (m_iCurrentMenu == GRID_MENU) {
                    m_bGridStyle = (byte) m_iItemCursor;

                    // Styles 3 and above use rectangular grids, and styles 0 and 3 use coloured
                    // numbers. For example, style 4 gives a rectangular grid with plain numbers.
                    m_isGridRect = m_bGridStyle > 2;
                    m_isNumColor = m_bGridStyle % 3 == 0;
                    menuReturn();
                    m_iLoadStep = 100;
                    setGameState(14);
                } else if (m_iCurrentMenu == MANUELSKIN_MENU) {
                    // << binds tighter than &, so this tests bit m_iCurItem of the unlock mask. A
                    // locked item does nothing on confirm.
                    if ((1 << m_iCurItem & m_iUnlockCode) != 0) {
                        m_bSelectedBg = (byte) (m_iItemCursor + 1);
                        m_iCurrentBg = m_bSelectedBg - 1;
                        menuReturn();
                        m_iLoadStep = 100;
                        setGameState(14);
                        m_bUpdateBg = true;
                    }
                } else if (m_iCurrentMenu == HINT_MENU) {
                    // Cursor 0 costs 2, cursor 1 costs 4 and cursor 2 costs 10. A hint that cannot
                    // be afforded sets type -2 and returns, which skips the menu jump.
                    int hintCost = m_iMenuCursor == 2 ? 10 : (m_iMenuCursor + 1) * 2;

                    if (m_iHint - hintCost < 0) {
                        m_iHintInvalidType = -2;
                        m_bSkipSpeak = false;
                        m_iBabyFrame = 0;
                        return;
                    } else {
                        // The first hint kind needs the cursor cell to be empty (value not above
                        // 0). Otherwise it is refused with type -1.
                        if (m_iMenuCursor == 0 && m_level.m_iGrid[s_iCursorX][s_iCursorY] > 0) {
                            m_iHintInvalidType = -1;
                            m_bSkipSpeak = false;
                            m_iBabyFrame = 0;
                            return;
                        } else {
                            m_iHint -= hintCost;
                            ++m_iCurrentHintUsed;
                            m_iHintType = m_iMenuCursor + 1;
                            // Type 2 fills a cell. It starts from a random cell index and advances
                            // modulo 81 until it finds a cell whose value is not above 0. It reads
                            // m_iGrid when m_iBlank is 0 and m_iCurrentGrid otherwise.
                            if (m_iHintType == 2) {
                                m_iWarningFrame = 0L;
                                drawAllFocusCell(s_iCursorX, s_iCursorY, false);
                                int randomCell = getRandomInt(81);

                                // Scan forward from a random cell to the next empty one
                                for (; (m_level.m_iBlank == 0 ? m_level.m_iGrid[randomCell % 9][randomCell / 9] : m_level.m_iCurrentGrid[randomCell % 9][randomCell / 9]) > 0; randomCell = (randomCell + 1) % 81) {
                                }

                                m_iInputMode = 4;
                                // The cell index maps to column index % 9 and row index / 9. For
                                // example, 40 is (4, 4), and 80 wraps to 0 on the next step.
                                s_iCursorX = randomCell % 9;
                                s_iCursorY = randomCell / 9;
                                changeGrid(s_iCursorX, s_iCursorY, 0);
                                setGridAsSolution(s_iCursorX, s_iCursorY);
                                s_spri_icon.setPosition(m_sCellPosX[s_iCursorX], m_sCellPosY[s_iCursorY]);
                                setControlState(7);
                                setCursorAnim(0, true);
                            } else {
                                m_iHintFrameLeft = 40;
                            }

                            if (m_iHintType == 1) {
                                // valid is indexed by digit 1 to 9. A non-zero value marks a
                                // candidate for the cursor cell.
                                byte[] valid = m_level.getValid(s_iCursorX, s_iCursorY);
                                m_sAvailable = "";
                                int validCount = 0;

                                int digit;
                                for (digit = 1; digit <= 9; ++digit) {
                                    if (valid[digit] != 0) {
                                        ++validCount;
                                    }
                                }

                                // With no candidates, the solution digit is shown instead, and the
                                // text ends with STR_TEXT[180] because the count is not above 1.
                                if (validCount == 0) {
                                    m_sAvailable = m_sAvailable + m_level.m_iSolution[s_iCursorX][s_iCursorY];
                                } else {
                                    int listed = 0;

                                    for (digit = 1; digit <= 9; ++digit) {
                                        if (valid[digit] != 0) {
                                            ++listed;
                                            // The last of two or more candidates is preceded by
                                            // STR_TEXT[133]. With three or more, "^^" comes before
                                            // it; with two, a space does. For example, 2, 5 and 7
                                            // give "2, 5^^" + STR_TEXT[133] + " 7", while 2 and 5
                                            // give "2 " + STR_TEXT[133] + " 5".
                                            if (listed == validCount && validCount > 1) {
                                                if (validCount > 2) {
                                                    m_sAvailable = m_sAvailable + "^^";
                                                    m_sAvailable = m_sAvailable + STR_TEXT[133];
                                                } else {
                                                    m_sAvailable = m_sAvailable + " " + STR_TEXT[133];
                                                }
                                            }

                                            if (listed == 1) {
                                                m_sAvailable = m_sAvailable + digit;
                                            } else {
                                                m_sAvailable = m_sAvailable + (listed == validCount ? " " : ", ") + digit;
                                            }
                                        }
                                    }
                                }

                                if (validCount > 1) {
                                    m_sAvailable = m_sAvailable + "^^" + STR_TEXT[76];
                                } else {
                                    m_sAvailable = m_sAvailable + "^^" + STR_TEXT[180];
                                }

                                // Type 1 sets its own cursor animation, control state, sound and
                                // game state, then returns. It skips the undo reset, the shared
                                // sound and the menu jump below.
                                m_iInputMode = 4;
                                setCursorAnim(m_bControlMode == 2 ? 12 : 16, true);
                                setControlState(3);
                                soundPlay(2);
                                setGameState(7);
                                return;
                            }

                            m_iUndoState = 0;
                            // Type 3 resets the cursor to (0, 0), disables draft, pause and hint,
                            // and redraws the whole game.
                            if (m_iHintType == 3) {
                                m_iMovingFrame = 0;
                                drawAllFocusCell(s_iCursorX, s_iCursorY, false);
                                s_iCursorX = s_iCursorY = 0;
                                m_bEnableDraft = m_bEnablePause = m_bEnableHint = false;
                                setControlState(7);
                                drawGame();
                            }

                            if (m_iHintType > 0) {
                                // Only types 2 and 3 reach this point, so they play sounds 3 and
                                // 4.
                                soundPlay(2 + m_iHintType - 1);
                            }

                            setGameState(7);
                        }
                    }
                } else if (m_iCurrentMenu == AD_INGAME_MENU) {
                    // String id 59 goes to state 19. Any other entry switches to state 5 and the
                    // ad menu, then calls menuReturn and marks the main menu as active.
                    if (strIndex == 59) {
                        setGameState(19);
                    } else {
                        System.out.println("iiiiiiiiiiiiiiiiiiiiiii");
                        setGameState(5);
                        gotoMenu(AD_MENU);
                        menuReturn();
                        m_isMainMenu = true;
                    }
                }

                // Branches that return early, such as refused or type 1 hints, never reach this
                // jump. A target of 0 stays on the current menu.
                if (nextMenu != 0) {
                    gotoMenu(nextMenu);
                }
            } else if ((s_keyPressed & 0x100000) != 0 || checkScreenZone(false, 0)) {
                // Back: restore the font, drop preview images and leave the menu
                if (m_iCurrentMenu == FONT_MENU && m_bCurrentFont != m_iItemCursor) {
                    selectFont(m_bCurrentFont);
                }
                // Preview images are dropped for manual skins always, and for the grid and font
                // menus only outside a game.
                if (m_iCurrentMenu == MANUELSKIN_MENU
                        || (m_iCurrentMenu == GRID_MENU || m_iCurrentMenu == FONT_MENU) && !m_bIsInGame) {
                    m_bgPic = null;
                }
                if (m_bgAbout != null) {
                    m_bgAbout = null;
                    System.gc();
                }
                menuReturn();
            }
        }
    }

}
