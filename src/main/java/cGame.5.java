/*
 * Saves and restores the game's settings, statistics and an interrupted puzzle through one
 * 735-byte record in the MIDP record store "sudoku", and holds the flat integer table that drives
 * menu navigation. recordSave reads the first record, or starts from a zeroed buffer, lets
 * setRecordData patch one part and writes all 735 bytes back. recordLoad and loadRecordData decode
 * the same fixed offsets into the fields and into the shared static Sudoku m_level.
 * haveSavedQuestion only peeks at two bytes to enable the continue entries. gotoMenu and
 * getMenuCount index M_MENU by menu ID, and those IDs are derived from the item counts stored in
 * that table.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class cGame extends GameCanvas implements Runnable, PlayerListener {
    boolean m_isContinueValid, m_bCustomContValid, m_isGridRect, m_isNumColor = true;
    String[] STR_TEXT;

    static boolean itIsFromIgp = false;
    static int s_iGameState, s_iGameMode = 1;
    static Sudoku m_level = new Sudoku();
    Image m_bgPic;
    /**
     * Starts with bits 0x7f set; loading stats ORs saved bits in, so a load can add unlocked bits
     * but never remove these.
     */
    static int m_iUnlockCode = 0x7f;
    /**
     * Per-entry statistics, read and written as five entries each, so every array must hold at
     * least five elements before a stats load.
     */
    int[] m_iGridsPlayed, m_iGridsFinished, m_iBestTime, m_iTotalTime, m_iTotalSolveTime, m_iHintUsed, m_iCorrectedRate;
    byte m_bControlMode, m_bGridStyle, m_bCurrentFont, m_bSelectedBg;
    static boolean m_bHighlightOn;
    static boolean m_isCluesOn = false;
    static boolean m_isEnableClueOn;
    static boolean m_bIsInGame, m_bMoreGamesVisited;
    static int m_iHintInvalidType;
    static int m_iLanguage;

    /**
     * The ad menu cursor scans only the first five entries, and an entry equal to "del" (any case)
     * is skipped as not shown.
     */
    static String[] m_sUrls = {"URL-PSOL", "URL-LMNS", "URL-NYN", "URL-DOGZ", "URL-PHBJ",
            "URL-WH", "URL-BS", "URL-BRAIN", "URL-OPERATOR"};


    static int s_iCurSoundID;

    /**
     * load recorded data from a record of the record store into the game state
     *
     * @param buf     the bytes of the saved record
     * @param subPart which data to load: 0 means the settings, 1 means the game achievement data,
     *                2 means the continue data, 3 means all three of them,
     *                any other value will be ignored
     */
    final void loadRecordData(byte buf[], int subPart) {
        int pos = 0, i;
        switch (subPart) {
            // Settings occupy bytes 0 to 4: control mode plus a visited flag, grid style plus
            // highlight and clue bits, font, background and language.
            case 0:
                m_bControlMode = (byte) (buf[pos] & 0x0f);
                // Any bit in the high nibble sets the flag; the shift keeps the sign, so a
                // negative byte also counts as visited.
                m_bMoreGamesVisited = ((buf[pos] >> 4) != 0);
                pos++;
                m_bGridStyle = (byte) (buf[pos] & 0x0f);
                m_bHighlightOn = ((buf[pos] & 0x20) != 0);
                m_isCluesOn = ((buf[pos] & 0x10) != 0);
                pos++;
                m_bCurrentFont = buf[pos];
                pos++;
                m_bSelectedBg = buf[pos];
                pos++;
                m_iLanguage = buf[pos];
                pos++;

                // Both flags come from the grid style: style 3 gives rectangular and colored
                // numbers, style 4 rectangular only, style 0 colored numbers only.
                m_isGridRect = m_bGridStyle > 2;
                m_isNumColor = m_bGridStyle % 3 == 0;
                break;
            case 1:
                System.out.println("SAVE_STATEEEEEEE");
                // Stats start at byte 5: five entries of seven 4-byte ints fill bytes 5 to 144,
                // the unlock bits take 145 to 148, and byte 149 starts the continue data.
                pos = 5;
                for (i = 0; i < 5; i++) {
                    m_iGridsPlayed[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                    m_iGridsFinished[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                    m_iBestTime[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                    m_iTotalTime[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                    m_iTotalSolveTime[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                    m_iHintUsed[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                    m_iCorrectedRate[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                }
                m_iUnlockCode |= readIntfromBuf(buf, pos);
                break;
            case 2:
                int[][] savedCells = new int[9][9];
                int startPos = pos = s_iGameMode >= 7 ? 746 - 304 : 149;
                m_iChangedGridValue = -10000;
                m_level.releaseData();
                m_level.m_iSolCount = 1;
                // Skips the error-count byte, which is read later from startPos.
                pos++;

                // After this the game mode is the saved one, not the one that selected the block.
                s_iGameMode = buf[pos];
                m_level.m_iMode = s_iGameMode;
                pos++;
                // each cell: a solution byte, then the current value in two bytes
                for (int x = 0; x < 9; x++)
                    for (int y = 0; y < 9; y++) {
                        m_level.m_iSolution[x][y] = buf[pos] & 0xff;
                        pos++;
                        savedCells[x][y] = (buf[pos] & 0xff) << 8;
                        pos++;
                        savedCells[x][y] |= buf[pos] & 0xff;
                        pos++;
                        // the high bit of the solution byte marks a cell that is not given
                        if ((m_level.m_iSolution[x][y] & 0x80) == 0) {
                            m_level.m_iGrid[x][y] = m_level.m_iSolution[x][y];
                            m_level.m_iCurrentGrid[x][y] = (short) (byte) m_level.m_iGrid[x][y];
                        } else {
                            // For open cells only the low five bits keep the solution value.
                            m_level.m_iSolution[x][y] &= 0x1f;
                            m_level.m_iGrid[x][y] = 0;
                        }
                    }
                // Second pass: open cells whose saved value is 0 to 9 go through SetGrid so Sudoku
                // applies its own bookkeeping; every other cell, given ones included, gets the raw
                // saved value.
                for (int x = 0; x < 9; x++)
                    for (int y = 0; y < 9; y++) {
                        if (m_level.m_iGrid[x][y] == 0 && savedCells[x][y] >= 0 && savedCells[x][y] < 10)
                            m_level.SetGrid(x, y, savedCells[x][y]);
                        else
                            m_level.m_iCurrentGrid[x][y] = (short) (savedCells[x][y]);
                    }
                // Blanks are recounted rather than saved, counting every current value of zero or
                // below.
                m_level.m_iBlank = 0;
                for (int x = 0; x < 9; x++)
                    for (int y = 0; y < 9; y++)
                        if (m_level.m_iCurrentGrid[x][y] <= 0) m_level.m_iBlank++;

                m_level.m_iErrors = buf[startPos] & 0xff;
                int loadTime = readIntfromBuf(buf, pos);
                pos += 4;
                // The saved time is scaled by 1000 into the stored total, e.g. 125 becomes 125000.
                s_iTotalGameTime = loadTime * 1000;

                m_iHint = readIntfromBuf(buf, pos);
                pos += 4;
                m_iCurrentHintUsed = readIntfromBuf(buf, pos);
                pos += 4;

                for (i = 0; i < 3; i++) {
                    m_iFirstEntryBits[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                }

                m_iCorrectCount = readIntfromBuf(buf, pos);
                pos += 4;

                m_level.m_iGridId = readIntfromBuf(buf, pos);
                pos += 4;

                m_iEmptyCount = readIntfromBuf(buf, pos);
                pos += 4;

                for (i = 0; i < 3; i++) {
                    Sudoku.m_isRepeatedGrid[i] = readIntfromBuf(buf, pos);
                    pos += 4;
                }
                break;
            case 3:
                // Stats, settings, then continue data; part 2 picks its block from s_iGameMode,
                // which parts 0 and 1 do not change.
                loadRecordData(buf, 1);
                loadRecordData(buf, 0);
                loadRecordData(buf, 2);
                break;
            default:
                break;
        }
    }

    /**
     * save updated data into the record store
     *
     * @param subPart which data to write into the record; part 2 is not saved in modes 5 and 6
     */
    final void recordSave(int subPart) {
        // Modes 5 and 6 never write continue data, but the other parts are still saved in those
        // modes.
        if (subPart == 2 &&
                (s_iGameMode == 6 || s_iGameMode == 5)) {
            return;
        }
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        byte[] buf = new byte[735]; // buf to store the record x for the save/restore
        try {
            // Opens the store, creating it if missing; only the first record the enumeration
            // returns is ever used.
            recordStore = RecordStore.openRecordStore("sudoku", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                int recid = recordEnum.nextRecordId();
                // Starting from the stored bytes keeps every part that subPart does not touch.
                buf = recordStore.getRecord(recid);
                setRecordData(buf, subPart);
                recordStore.setRecord(recid, buf, 0, 735);
            } else {
                // With no record yet, the other parts stay zero in the new record.
                setRecordData(buf, subPart);
                recordStore.addRecord(buf, 0, 735);
            }
        } catch (Exception re) {
        } finally {
            try {
                // Runs after success or failure; if opening failed, the null dereference lands in
                // the catch and is printed.
                recordStore.closeRecordStore();
                recordEnum.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * check if the continue button is valid
     */
    final void haveSavedQuestion() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        byte[] buf;
        try {
            recordStore = RecordStore.openRecordStore("sudoku", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                buf = recordStore.getRecord(recordEnum.nextRecordId());
                // Byte 149 starts the standard continue block and byte 442 the block used for
                // modes 7 and up. Both flags are only set here, never cleared.
                if (buf[149] != 0)
                    m_isContinueValid = true;
                if (buf[746 - 304] != 0)
                    m_bCustomContValid = true;
            }
        } catch (Exception re) {
        } finally {
            try {
                recordStore.closeRecordStore();
                recordEnum.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * load data out of the record store; a record of the wrong size is reset instead
     *
     * @param subPart which recorded data should be loaded, see <code>loadRecordData()</code>
     */
    final void recordLoad(int subPart) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnum = null;
        byte[] tmp; // buf to store the record x for the save/restore
        try {
            recordStore = RecordStore.openRecordStore("sudoku", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                int recid = recordEnum.nextRecordId();
                tmp = recordStore.getRecord(recid);
                {
                    // A record of any other size is not decoded; it is rebuilt from the current
                    // field values as all three parts and written back in place. With no record at
                    // all, nothing is loaded or created.
                    if (tmp.length == 735) {
                        loadRecordData(tmp, subPart);
                    } else {
                        tmp = new byte[735];
                        setRecordData(tmp, 3);
                        recordStore.setRecord(recid, tmp, 0, 735);
                    }
                }
            }
        } catch (Exception re) {
        } finally {
            try {
                recordStore.closeRecordStore();
                recordEnum.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Evaluated at class initialization, so GloftPSDK.s_midlet must already be set when cGame is
     * first used.
     */
    static final int MAIN_MENU_COUNT = GloftPSDK.s_midlet._bIGP_ACTIVE ? 10 : 9;

    /**
     * Each ID is the M_MENU index of that menu's header word, and each following ID adds that
     * menu's item count plus one. Without IGP, INGAME_MENU is 8+9+1 = 18, M_MENU[18] holds 6, so
     * HINT_MENU is 25. GRID_MENU follows SOLVE_MENU by one because SOLVE_MENU has no items.
     */
    static final int
            INGAME_MENU = 8 + MAIN_MENU_COUNT + 1,
            HINT_MENU = INGAME_MENU + 6 + 1,
            MODE_MENU = HINT_MENU + 3 + 1,
            CUSTOM_MENU = MODE_MENU + 5 + 1,
            CONTROL_LIST = CUSTOM_MENU + 2 + 1,
            SCORE_MENU = CONTROL_LIST + 3 + 1,
            SCORE_LIST = SCORE_MENU + 1 + 1,
            OPTION_MENU = SCORE_LIST + 5 + 1,
            INGAME_OPTION_MENU = OPTION_MENU + 8 + 1,
            CONTROL_MENU = INGAME_OPTION_MENU + 6 + 1,
            FONT_MENU = CONTROL_MENU + 1 + 1,
            FONT_LIST = FONT_MENU + 1 + 1,
            SKIN_MENU = FONT_LIST + 6 + 1,
            MANUELSKIN_MENU = SKIN_MENU + 2 + 1,
            SKIN_LIST = MANUELSKIN_MENU + 1 + 1,
            SOLVE_MENU = SKIN_LIST + 13 + 1,
            GRID_MENU = SOLVE_MENU + 1,
            GRID_LIST = GRID_MENU + 1 + 1,
            HIGHLIGHT_MENU = GRID_LIST + 6 + 1,
            HIGHLIGHT_LIST = HIGHLIGHT_MENU + 1 + 1,
            EASYCELL_MENU = HIGHLIGHT_LIST + 2 + 1,
            AD_MENU = EASYCELL_MENU + 1 + 1,
            AD_LIST = AD_MENU + 1 + 1,
            AD_INGAME_MENU = AD_LIST + 6 + 1;


    /**
     * Direct array index: an ID outside STR_TEXT throws ArrayIndexOutOfBoundsException.
     */
    final String getStringByID(int id) {
        return STR_TEXT[id];
    }

    /**
     * A header word keeps the item count in its low byte (see getMenuCount); item words combine a
     * low byte with a menu ID shifted by 8 or 24.
     */
    static final int[] get_M_MENU() {
        int[] menu = {
                0, 6 | OPTION_MENU << 8 | 0, 213, 217, 214, 215, 218, 216, MAIN_MENU_COUNT, 0x2c | MODE_MENU << 8,
                87, 0xac | CUSTOM_MENU << 8, 0x2d | OPTION_MENU << 8, 0x3e | SCORE_MENU << 8, 55, 46, 106, 61, 6, 59,
                154, 129, 0x2d | INGAME_OPTION_MENU << 8, 134, 42, 3, 47, 48, 49, 2053, 50, 65587, 131124, 196661,
                262198, 133122, 458925, 458813, 3, 56, 57, 58, 329729, 0x3e | SCORE_LIST << 24, 5, 50, 51, 52, 53, 54,
                198664, 475, 0x40 | CONTROL_MENU << 8, 0x3f | FONT_MENU << 8, 0x7e | GRID_MENU << 8,
                0xb7 | HIGHLIGHT_MENU << 8, 0xd1 | EASYCELL_MENU << 8, 0x58 | SKIN_MENU << 8, 134,
                6 | INGAME_MENU << 8 | 0x30000, 59, 0x40 | CONTROL_MENU << 8, 0x3f | FONT_MENU << 8,
                0x7e | GRID_MENU << 8, 0xb7 | HIGHLIGHT_MENU << 8, 0xd1 | EASYCELL_MENU << 8,
                1 | OPTION_MENU << 8 | 0x10000, 0x7d | CONTROL_LIST << 24, 1 | OPTION_MENU << 8 | 0x20000,
                0x7b | FONT_LIST << 24, 6, 80, 80, 80, 80, 80, 80, 2 | OPTION_MENU << 8 | 0x60000, 89,
                0x5a | MANUELSKIN_MENU << 8, 1 | SKIN_MENU << 8 | 0x10000, 0x69 | SKIN_LIST << 24, 13, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 0, 1 | OPTION_MENU << 8 | 0x30000, 0x7c | GRID_LIST << 24, 6, 127, 127, 127, 127,
                127, 127, 1 | OPTION_MENU << 8 | 0x40000, 0xd2 | HIGHLIGHT_LIST << 24, 2, 135, 136,
                1 | OPTION_MENU << 8 | 0x50000, 0xd3 | HIGHLIGHT_LIST << 24, 264193, 0xbb | AD_LIST << 24, 6, 189, 190,
                191, 192, 193, 200, 199, 2, 59, 42, 0, 0
        };
        // Same as menu except for 187 inserted at index 12, which gives the main menu a tenth item
        // and shifts every later menu ID up by one.
        int menuIgp[] = {
                0, 6 | OPTION_MENU << 8 | 0, 213, 217, 214, 215, 218, 216, MAIN_MENU_COUNT, 0x2c | MODE_MENU << 8,
                87, 0xac | CUSTOM_MENU << 8, 187, 0x2d | OPTION_MENU << 8, 0x3e | SCORE_MENU << 8, 55, 46, 106, 61, 6,
                59, 154, 129, 0x2d | INGAME_OPTION_MENU << 8, 134, 42, 3, 47, 48, 49, 2053, 50, 65587, 131124, 196661,
                262198, 133122, 458925, 458813, 3, 56, 57, 58, 329729, 0x3e | SCORE_LIST << 24, 5, 50, 51, 52, 53, 54,
                198664, 475, 0x40 | CONTROL_MENU << 8, 0x3f | FONT_MENU << 8, 0x7e | GRID_MENU << 8,
                0xb7 | HIGHLIGHT_MENU << 8, 0xd1 | EASYCELL_MENU << 8, 0x58 | SKIN_MENU << 8, 134,
                6 | INGAME_MENU << 8 | 0x30000, 59, 0x40 | CONTROL_MENU << 8, 0x3f | FONT_MENU << 8,
                0x7e | GRID_MENU << 8, 0xb7 | HIGHLIGHT_MENU << 8, 0xd1 | EASYCELL_MENU << 8,
                1 | OPTION_MENU << 8 | 0x10000, 0x7d | CONTROL_LIST << 24, 1 | OPTION_MENU << 8 | 0x20000,
                0x7b | FONT_LIST << 24, 6, 80, 80, 80, 80, 80, 80, 2 | OPTION_MENU << 8 | 0x60000, 89,
                0x5a | MANUELSKIN_MENU << 8, 1 | SKIN_MENU << 8 | 0x10000, 0x69 | SKIN_LIST << 24, 13, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 0, 1 | OPTION_MENU << 8 | 0x30000, 0x7c | GRID_LIST << 24, 6, 127, 127, 127, 127,
                127, 127, 1 | OPTION_MENU << 8 | 0x40000, 0xd2 | HIGHLIGHT_LIST << 24, 2, 135, 136,
                1 | OPTION_MENU << 8 | 0x50000, 0xd3 | HIGHLIGHT_LIST << 24, 264193, 0xbb | AD_LIST << 24, 6, 189, 190,
                191, 192, 193, 200, 199, 2, 59, 42, 0, 0
        };
        if (GloftPSDK.s_midlet._bIGP_ACTIVE) return menuIgp;
        return menu;
    }

    /**
     * Built once, so the IGP choice is fixed for the whole run.
     */
    static int[] M_MENU = get_M_MENU();

    static int m_iCurrentMenu, m_iPreMenu, m_iMenuCursor, m_iItemCursor, m_iMenuCount;
    static boolean m_isMainMenu = true;
    boolean m_isNeedAboutBg;
    String m_strPageTitle, m_strPageItem, m_strPageContents[], m_strPageValues[];


    boolean m_bUpdatePage, m_bUpdateMenu;
    int m_iCurPageType, m_iCurItem, m_iItemDisplacement;
    short[][] m_iOptionGridSolution;
    short[][] m_sOptionGridCurrent;

    static int s_iCursorX, s_iCursorY, m_iGridPosX, m_iGridPosY;
    int m_iMovingFrame;

    byte m_bMoveDirX;
    byte m_bMoveDirY;
    int m_iChangedGridX, m_iChangedGridY, m_iChangedGridValue;
    byte m_bChoosingNum;
    short m_sCellPosX[], m_sCellPosY[];
    static int s_iControlState;

    int m_iCurrentBg;
    static int m_iHint, m_iHintType;
    static boolean m_bIsRepeat;
    static long s_iTotalGameTime; // total game playing time
    int m_iCurrentHintUsed;
    int m_iFirstEntryBits[], m_iEmptyCount, m_iCorrectCount;

    boolean m_isUpdateClues, m_isGridChanged;

    final void gotoMenu(int menuid) {
        boolean isMainMenuPre = m_isMainMenu;
        // Menu 8, menus 1 and OPTION_MENU while the game state is 5, and the skin, mode and custom
        // menus count as the main-menu group.
        m_isMainMenu = (menuid == 8 ||
                ((menuid == OPTION_MENU || menuid == 1)
                        && s_iGameState == 5) ||
                menuid == SKIN_MENU || menuid == MODE_MENU
                || menuid == CUSTOM_MENU);
        // Leaving that group for another menu stops the current sound, but only outside a game.
        if (!m_isMainMenu && isMainMenuPre) {
            if (!m_bIsInGame)
                soundStop(s_iCurSoundID);
        }

        m_iMenuCursor = 0;
        // Tests the menu being left, so its resources are released before the new menu is set.
        if (m_iCurrentMenu == MANUELSKIN_MENU) {
            freeRes2Buf(0);
        }
        if (menuid == CONTROL_MENU) {

            m_iItemCursor = m_bControlMode;
        } else if (menuid == CUSTOM_MENU && m_bCustomContValid) {
            m_iMenuCursor = 1;
        } else if (menuid == MANUELSKIN_MENU) {

            m_iItemCursor = m_bSelectedBg > 0 ? m_bSelectedBg - 1
                    : 0;
        } else if (menuid == FONT_MENU) {
            if (!m_bIsInGame)
                m_bgPic = null;

            m_iItemCursor = m_bCurrentFont;
        } else if (menuid == HINT_MENU) {
            m_iHintInvalidType = 0;
        } else if (menuid == 8 &&
                m_isContinueValid) {
            // 这里默认是最后项
            m_iMenuCursor = (M_MENU[8] & 0xFF) - 1;
            if (itIsFromIgp) {
                itIsFromIgp = false;
                m_iMenuCursor = (M_MENU[8] & 0xFF) - 7;
            }
        } else if (menuid == HIGHLIGHT_MENU) {
            m_iItemCursor = m_bHighlightOn ? 0 : 1;
        } else if (menuid == EASYCELL_MENU) {
            m_iItemCursor = m_isCluesOn ? 0 : 1;
        } else if (menuid == 1) {
            System.out.println("bbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
            // max keeps a negative saved language from producing a negative cursor.
            m_iMenuCursor = max(m_iLanguage, 0);
        } else if (menuid == GRID_MENU) {
            if (!m_bIsInGame)
                m_bgPic = null;
            m_iItemCursor = m_bGridStyle;
        } else {
            m_iItemCursor = 0;
        }
        // Checked after the chain, so it overrides the item cursor of 0 set by the final else; if
        // all five URLs are "del" the cursor stays at 5.
        if (menuid == AD_MENU) {
            m_iItemCursor = 5;
            // Setting i to 5 ends the loop at the first URL that is shown.
            for (int i = 0; i < 5; i++) {
                if (m_sUrls[i].toLowerCase().compareTo("del") != 0) {
                    m_iItemCursor = i;
                    i = 5;
                }
            }
        }
        // The previous menu is recorded before switching, and the page is flagged for a redraw.
        m_iPreMenu = m_iCurrentMenu;
        m_iCurrentMenu = menuid;
        m_bUpdatePage = true;
    }

    final int getMenuCount() {
        // The count comes from the header's low byte, less one for each hidden last item: main
        // menu 8 without a saved game drops from 9 to 8 items.
        m_iMenuCount = (M_MENU[m_iCurrentMenu] & 0xFF);
        if (!m_isContinueValid && m_iCurrentMenu == 8) m_iMenuCount--;
        if (!m_bCustomContValid && m_iCurrentMenu == CUSTOM_MENU) m_iMenuCount--;
        if (!m_isEnableClueOn && m_iCurrentMenu == INGAME_OPTION_MENU) m_iMenuCount--;
        return m_iMenuCount;
    }

}
