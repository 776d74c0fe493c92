/*
 * Drives the menu screens and their text pages on a 240x320 canvas. menuReturn climbs back through
 * the packed M_MENU table to a parent menu or back to a game state. setPage fills the title, item
 * caption and content strings for one page and item. drawPage then renders them, redrawing the
 * static part only while m_bUpdatePage is set and the animated parts on every frame. drawMainMenu
 * draws the scrolling three-row menu over the splash art, and drawTips draws the soft-key hints
 * along the bottom edge. All of them draw through the shared static Graphics s_g and take text
 * from STR_TEXT by index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas
    implements Runnable, PlayerListener
{
    /**
     * Packed RGB ints as passed to Graphics.setColor; the page code uses entry 18 to fill the top
     * and bottom bars and entry 16 for the separator lines.
     */
    static final int k_iColorTable[] = {
        16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711,
        0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405,
        16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388
    };
    /**
     * Frame counter that drives the blinking and animation below: s_lFrameIndex % 24 > 7 shows the
     * locked-skin text 16 of every 24 frames, % 8 < 4 blinks the new-item icon, and % 6 / 2 cycles
     * the arrow frames 0,0,1,1,2,2.
     */
    static long s_lFrameIndex;
    boolean m_isGridRect;
    ASprite s_spr_splash;
    ASpriteInstance s_spri_splash;
    String STR_TEXT[];
    /**
     * Key bitmask; drawMainMenu starts a scroll one way when any bit of 0x101 is set and the other
     * way for 0x4002.
     */
    static int s_keyPressed = 0;
    static boolean s_bClearKey;
    static int s_iGameState;
    static Graphics s_g;
    static Graphics s_bg;
    Image m_bgPic;
    Image m_bgAbout;
    /**
     * One unlock bit per skin, tested as 1 << item in drawPage, so 0x7f leaves items 0 to 6
     * unlocked and item 7 onward locked. Bits 0x2000 and 0x4000 gate the lock icon for strings 53
     * and 54 in drawMainMenu.
     */
    static int m_iUnlockCode = 0x7f;
    int m_iGridsPlayed[];
    int m_iGridsFinished[];
    int m_iBestTime[];
    int m_iTotalTime[];
    int m_iTotalSolveTime[];
    int m_iHintUsed[];
    int m_iCorrectedRate[];
    byte m_bCurrentFont;
    byte m_bSelectedBg;
    static ASprite s_spr_font_interface;
    static ASprite s_spr_font_sm;
    static ASprite s_spr_icon;
    static ASpriteInstance s_spri_icon;
    static boolean m_bSoundOn;
    static boolean m_bEnableHint;
    static boolean m_bIsInGame;
    static boolean m_bMoreGamesVisited;
    /**
     * Each menu constant is its header offset in M_MENU; a menu takes one header slot plus one
     * slot per item, so the next menu starts at previous offset + item count + 1.
     */
    static final int INGAME_MENU = 8 + MAIN_MENU_COUNT + 1;
    static final int HINT_MENU = INGAME_MENU + 6 + 1;
    static final int SCORE_MENU = CONTROL_LIST + 3 + 1;
    static final int OPTION_MENU = SCORE_LIST + 5 + 1;
    static final int INGAME_OPTION_MENU = OPTION_MENU + 8 + 1;
    static final int CONTROL_MENU = INGAME_OPTION_MENU + 6 + 1;
    static final int FONT_MENU = CONTROL_MENU + 1 + 1;
    static final int MANUELSKIN_MENU = SKIN_MENU + 2 + 1;
    static final int GRID_MENU = SOLVE_MENU + 1;
    static final int HIGHLIGHT_MENU = GRID_LIST + 6 + 1;
    static final int EASYCELL_MENU = HIGHLIGHT_LIST + 2 + 1;
    static final int AD_MENU = EASYCELL_MENU + 1 + 1;
    /**
     * Header entries keep the parent menu in bits 8-15 and the parent cursor from bit 16 up. Item
     * entries at menu + 1 + i keep a string id in the low 8 bits, and setPage reads bits 24 and up
     * of an item as the offset of a submenu.
     */
    static int M_MENU[] = get_M_MENU();
    static int m_iCurrentMenu;
    static int m_iPreMenu;
    static int m_iMenuCursor;
    static int m_iItemCursor;
    static int m_iMenuCount;
    boolean m_isNeedAboutBg;
    String m_strPageTitle;
    String m_strPageItem;
    String m_strPageContents[];
    String m_strPageValues[];
    boolean m_bUpdatePage;
    boolean m_bUpdateMenu;
    int m_iCurPageType;
    int m_iCurItem;
    /**
     * Pixel offset of the menu scroll animation; drawMainMenu sets it to plus or minus half a row
     * and halves it every frame until it reaches 0.
     */
    int m_iItemDisplacement;
    int m_iCurrentBg;
    /**
     * Holds the x position of the scrolling label in drawMainMenu, and m_bEnableHint holds the
     * direction it moves in.
     */
    static long m_iAboutFrameIndex;
    static int s_iCurSoundID;

    final void menuReturn()
    {
        System.out.println("return from some menu");
        // Leaving the score, control or font page outside game state 10 drops the s_bg reference.
        if(s_iGameState != 10 && (m_iCurrentMenu == SCORE_MENU || m_iCurrentMenu == CONTROL_MENU || m_iCurrentMenu == FONT_MENU))
            s_bg = null;
        // When IGP is available, returning from the option menu uses the AD_MENU header instead,
        // so the parent lookup below reads AD_MENU's entry.
        if(m_iCurrentMenu == OPTION_MENU)
            if(IGP.IsAvailable)
                m_iCurrentMenu = AD_MENU;
            else
                m_iCurrentMenu = OPTION_MENU;
        // The in-game and hint menus have no parent menu; returning from them switches to game
        // state 19 or 7 and clears m_iPreMenu.
        if(m_iCurrentMenu == INGAME_MENU || m_iCurrentMenu == HINT_MENU)
        {
            if(m_iCurrentMenu == INGAME_MENU)
                setGameState(19);
            else
                setGameState(7);
            m_iPreMenu = 0;
        } else
        if(M_MENU[m_iCurrentMenu] >> 8 != 0)
        {
            // menu header: parent menu in bits 8-15, parent cursor in the upper bits
            int parentMenu = M_MENU[m_iCurrentMenu] >> 8 & 0xff;
            // While in game, the option parent is swapped for the in-game option menu so the
            // player stays in the in-game menu tree.
            if(parentMenu == OPTION_MENU && m_bIsInGame)
                parentMenu = INGAME_OPTION_MENU;
            int parentCursor = M_MENU[m_iCurrentMenu] >> 16;
            System.out.println((new StringBuffer()).append("gotoMenu(menu): ").append(parentMenu).toString());
            System.out.println((new StringBuffer()).append("tempCursor: ").append(parentCursor).toString());
            // Returning to menu 1 at cursor 3 while the IGP flag is active moves the cursor down
            // one entry.
            if(parentMenu == 1 && parentCursor == 3 && GloftPSDK.s_midlet._bIGP_ACTIVE)
                parentCursor++;
            gotoMenu(parentMenu);
            // The cursor is assigned after gotoMenu, so the restored parent cursor is the value
            // left in place.
            m_iMenuCursor = parentCursor;
        }
        m_bUpdatePage = true;
        m_bUpdateMenu = true;
    }

    final String getTimeString(long totalSeconds)
    {
        int minutes = (int)(totalSeconds / 60L);
        int seconds = (int)(totalSeconds % 60L);
        // Example: 125 s gives minutes 2 and seconds 5, so "02:05". At 60000 s, minutes is 1000,
        // which shows as "999+" except on the score page, where it shows "1000:00".
        if(minutes >= 1000 && m_iCurrentMenu != SCORE_MENU)
            return "999+";
        else
            return (new StringBuffer()).append(minutes >= 10 ? "" : "0").append(minutes).append(":").append(seconds >= 10 ? "" : "0").append(seconds).toString();
    }

    final void setPage(int pageType, int item)
    {
        // Asking for the page and item already shown returns at once and does not set the redraw
        // flags.
        if(m_iCurPageType == pageType && item == m_iCurItem)
            return;
        // Page type -1 skips all string setup and only records the type and clears the values.
        if(pageType != -1)
        {
            // These four pages draw on the about background, which also moves the item caption
            // from y 284 up to y 66 in drawPage.
            m_isNeedAboutBg = pageType == CONTROL_MENU || pageType == SCORE_MENU || pageType == HIGHLIGHT_MENU || pageType == EASYCELL_MENU;
            if(pageType == CONTROL_MENU)
            {
                System.out.println("control menuuuuuu");
                m_strPageTitle = STR_TEXT[125];
                m_strPageItem = STR_TEXT[109 + item];
                // Contents are set only for items 0 to 2; any other item keeps the contents of the
                // previous page.
                if(item == 0)
                    m_strPageContents = (new String[] {
                        STR_TEXT[56]
                    });
                else
                if(item == 1)
                    m_strPageContents = (new String[] {
                        STR_TEXT[57]
                    });
                else
                if(item == 2)
                {
                    System.out.println("controll third page.........");
                    m_strPageContents = (new String[] {
                        STR_TEXT[58]
                    });
                }
            }
            if(pageType == SCORE_MENU)
            {
                int time = 0;
                System.out.println("bbbbbbbbbb");
                // Seven values line up one for one with the seven labels STR_TEXT[112..118].
                m_strPageValues = new String[7];
                m_strPageTitle = STR_TEXT[62];
                m_strPageItem = STR_TEXT[50 + item];
                m_strPageContents = (new String[] {
                    STR_TEXT[112], STR_TEXT[113], STR_TEXT[114], STR_TEXT[115], STR_TEXT[116], STR_TEXT[117], STR_TEXT[118]
                });
                time = m_iTotalTime[item];
                m_strPageValues[0] = getTimeString(time);
                m_strPageValues[1] = (new StringBuffer()).append(m_iGridsPlayed[item]).append("").toString();
                m_strPageValues[2] = (new StringBuffer()).append(m_iGridsFinished[item]).append("").toString();
                // Average solve time, with 0 when nothing is finished so the division is never by
                // zero; for example 450 s over 3 grids gives 150, shown as "02:30".
                time = m_iGridsFinished[item] <= 0 ? 0 : m_iTotalSolveTime[item] / m_iGridsFinished[item];
                m_strPageValues[3] = getTimeString(time);
                m_strPageValues[4] = (new StringBuffer()).append(m_iHintUsed[item]).append("").toString();
                int bestTime = m_iBestTime[item];
                // A best time of 0 means no record, so STR_TEXT[107] is shown in its place.
                m_strPageValues[5] = bestTime == 0 ? STR_TEXT[107] : getTimeString(bestTime);
                m_strPageValues[6] = (new StringBuffer()).append(m_iCorrectedRate[item]).append("%").toString();
            }
            if(pageType == FONT_MENU)
            {
                m_strPageTitle = STR_TEXT[123];
                // The item index becomes a letter: item 0 gives 'A', item 2 gives 'C'.
                m_strPageItem = (new StringBuffer()).append(STR_TEXT[80]).append(' ').append((char)(65 + item)).toString();
                m_strPageContents = null;
            }
            if(pageType == MANUELSKIN_MENU)
            {
                m_strPageTitle = STR_TEXT[105];
                // Skins are numbered in three groups: items 0-3 become 1-4 under STR_TEXT[151],
                // items 4-10 become 1-7 under 152, and later items count from 1 under 153. For
                // example, item 5 becomes STR_TEXT[152] + " 2".
                if(item + 1 <= 4)
                    m_strPageItem = (new StringBuffer()).append(STR_TEXT[151]).append(" ").append(item + 1).toString();
                else
                if(item + 1 <= 11)
                    m_strPageItem = (new StringBuffer()).append(STR_TEXT[152]).append(" ").append(item + 1 - 4).toString();
                else
                    m_strPageItem = (new StringBuffer()).append(STR_TEXT[153]).append(" ").append(item + 1 - 11).toString();
                m_strPageContents = null;
            }
            if(pageType == GRID_MENU)
            {
                m_strPageTitle = STR_TEXT[124];
                m_strPageItem = (new StringBuffer()).append(STR_TEXT[127]).append(" ").append(item + 1).toString();
                m_strPageContents = null;
            }
            if(pageType == AD_MENU)
                m_strPageTitle = STR_TEXT[M_MENU[(M_MENU[m_iCurrentMenu + m_iMenuCursor + 1] >> 24) + m_iItemCursor + 1]];
            if(pageType == HIGHLIGHT_MENU || pageType == EASYCELL_MENU)
            {
                m_strPageTitle = pageType != EASYCELL_MENU ? STR_TEXT[183] : STR_TEXT[209];
                m_strPageItem = item != 0 ? STR_TEXT[136] : STR_TEXT[135];
                // The content text is the string id in the low byte of the current menu's first
                // item.
                m_strPageContents = (new String[] {
                    STR_TEXT[M_MENU[m_iCurrentMenu + 1] & 0xff]
                });
            }
        }
        // Values are kept only for the score page, so drawPage draws the right-hand value column
        // on that page alone.
        if(pageType != SCORE_MENU)
            m_strPageValues = null;
        m_iCurPageType = pageType;
        m_iCurItem = item;
        m_bUpdatePage = true;
        m_bUpdateMenu = true;
    }

    final void drawPage()
    {
        // A skin item is locked when its bit in m_iUnlockCode is clear; other page types are never
        // locked.
        boolean isLockedSkin = (1 << m_iCurItem & m_iUnlockCode) == 0 && m_iCurPageType == MANUELSKIN_MENU;
        int itemY = m_isNeedAboutBg ? 66 : 284;
        if(m_bUpdatePage)
        {
            s_g.setClip(0, 0, 240, 320);
            // Skin, grid and font pages preview a background picture behind the grid.
            if(m_iCurPageType == MANUELSKIN_MENU && !isLockedSkin || m_iCurPageType == GRID_MENU || m_iCurPageType == FONT_MENU)
            {
                if(m_iCurPageType == MANUELSKIN_MENU)
                {
                    // The skin page clears and reloads the picture on every full redraw, because
                    // the picture depends on the item rather than on the current background.
                    m_bgPic = null;
                    loadRes2Buf(0);
                }
                try
                {
                    if(m_bgPic == null)
                    {
                        getBgIndex();
                        // The image index is the item on the skin page and the current background
                        // on every other page.
                        m_bgPic = LoadImg(0 + (m_iCurPageType != MANUELSKIN_MENU ? m_iCurrentBg : m_iCurItem), 0);
                        s_bClearKey = true;
                    }
                    System.gc();
                    if(m_iCurPageType == FONT_MENU)
                    {
                        // selectFont is called only to preview the font, and m_bCurrentFont is put
                        // back afterwards so the stored setting does not change.
                        byte savedFont = m_bCurrentFont;
                        selectFont((byte)m_iCurItem);
                        m_bCurrentFont = savedFont;
                    }
                    Thread.yield();
                    // Clips to the 241-pixel band between the separator at y 32 and the one at y
                    // 274.
                    s_g.setClip(0, 33, 240, 241);
                    s_g.drawImage(m_bgPic, 0, 0, 20);
                    s_g.setClip(0, 0, 240, 320);
                }
                catch(Exception exception) { }
            } else
            if(m_isNeedAboutBg)
            {
                loadAboutBg();
                s_g.setClip(0, 0, 240, 320);
                s_g.drawImage(m_bgAbout, 0, 0, 20);
            }
            if(m_iCurPageType == FONT_MENU)
                drawOptionGrid();
            else
            if(m_iCurPageType == GRID_MENU)
            {
                drawOptionGrid();
            } else
            if(m_strPageContents != null)
            {
                for(int j = 0; j < m_strPageContents.length; j++)
                {
                    // Highlight and easy-cell pages center their text at x 120, while other pages
                    // start it at x 10. Rows are 23 pixels apart, and each value sits at x 230, 5
                    // pixels lower than its label.
                    s_spr_font_interface.DrawPage(s_g, m_strPageContents[j], m_iCurPageType != HIGHLIGHT_MENU && m_iCurPageType != EASYCELL_MENU ? 10 : 120, 85 + j * 23, 16 | (m_iCurPageType != HIGHLIGHT_MENU && m_iCurPageType != EASYCELL_MENU ? 4 : 1));
                    if(m_strPageValues != null)
                        s_spr_font_interface.DrawString(s_g, m_strPageValues[j], 230, 90 + j * 23, 24);
                }

            }
            s_g.setClip(0, 0, 240, 320);
            if(!m_isNeedAboutBg)
            {
                s_g.setClip(0, 33, 240, 241);
                // On the grid page, items above 2 show the rectangular grid; other pages use the
                // current m_isGridRect setting.
                boolean isRectItem = m_iCurItem > 2;
                drawEmptyGrids(s_g, m_iCurPageType != GRID_MENU ? m_isGridRect : isRectItem);
                // m_bSelectedBg is one-based, so the tick icon marks the skin item equal to
                // m_bSelectedBg - 1.
                if(m_iCurItem == m_bSelectedBg - 1 && m_iCurPageType == MANUELSKIN_MENU)
                    s_spr_icon.PaintFrame(s_g, 67, 230, 265);
            }
            s_g.setClip(0, 0, 240, 320);
            if(!m_isNeedAboutBg)
            {
                // The bars are painted after the grid so they cover anything drawn above y 32 or
                // below y 274.
                s_g.setColor(k_iColorTable[18]);
                s_g.fillRect(0, 0, 240, 32);
                s_g.fillRect(0, 275, 240, 45);
                s_g.setColor(k_iColorTable[16]);
                s_g.setColor(k_iColorTable[16]);
                s_g.drawLine(0, 274, 241, 274);
            }
            s_g.setColor(k_iColorTable[16]);
            s_g.drawLine(0, 32, 241, 32);
            s_spr_font_interface.DrawString(s_g, m_strPageTitle, 120, 10, 5);
            s_g.setColor(0xffffff);
            // The score page and locked skins show no left tip.
            drawTips(s_g, STR_TEXT[103], m_iCurPageType == SCORE_MENU || isLockedSkin ? null : STR_TEXT[102]);
            s_bClearKey = true;
            m_bUpdatePage = false;
        }
        // Runs outside the update block, so the locked panel and its blinking text are redrawn
        // every frame over the picture area.
        if(m_iCurPageType == MANUELSKIN_MENU && isLockedSkin)
        {
            s_g.setColor(k_iColorTable[18]);
            s_g.fillRect(0, 33, 240, 242);
            s_spr_icon.PaintFrame(s_g, 75, 109, 101);
            if(s_lFrameIndex % 24L > 7L)
                s_spr_font_interface.DrawPage(s_g, STR_TEXT[154 + m_iCurItem], 120, 160, 17);
        }
        if(m_strPageItem != null)
            s_spr_font_interface.DrawString(s_g, m_strPageItem, 120, itemY, 17);
        // Before the animated arrows are drawn, their two 20x9 slots are cleared with the bar
        // color or refilled from the about background, so old frames do not build up.
        if(m_strPageItem != null)
        {
            if(!m_isNeedAboutBg)
            {
                s_g.setColor(k_iColorTable[18]);
                s_g.fillRect(30, itemY, 20, 9);
                s_g.fillRect(190, itemY, 20, 9);
            } else
            {
                s_g.setClip(30, itemY, 20, 9);
                s_g.drawImage(m_bgAbout, 0, 0, 20);
                s_g.setClip(190, itemY, 20, 9);
                s_g.drawImage(m_bgAbout, 0, 0, 20);
            }
            s_g.setClip(0, 0, 240, 320);
            // The cast applies before % 6, so the arrow frame is 60 plus 0,0,1,1,2,2 over each six
            // frames.
            s_spr_icon.PaintFrame(s_g, 60 + (int)s_lFrameIndex % 6 / 2, 120, itemY);
        }
    }

    final void drawTips(Graphics g, String rightTip, String leftTip)
    {
        // Strings 102 and 103 are drawn as icons 78 and 76,
        // and other text is drawn as is.
        s_spr_font_interface.SetCurrentPalette(0);
        // Left tips sit at x 16 and right tips at x 239, so each corner shows either an icon or
        // plain text, never both.
        if(leftTip != null)
            if(leftTip.equals(STR_TEXT[102]))
                s_spr_icon.PaintFrame(g, 78, 16, 318);
            else
            if(leftTip.equals(STR_TEXT[103]))
                s_spr_icon.PaintFrame(g, 76, 16, 318);
            else
                s_spr_font_interface.DrawString(g, leftTip, 2, 318, 36);
        if(rightTip != null)
            if(rightTip.equals(STR_TEXT[102]))
                s_spr_icon.PaintFrame(g, 78, 239, 320);
            else
            if(rightTip.equals(STR_TEXT[103]))
                s_spr_icon.PaintFrame(g, 76, 239, 320);
            else
                s_spr_font_interface.DrawString(g, rightTip, 238, 318, 40);
    }

    final void drawMainMenu()
    {
        System.out.println("drawmainmenu11111");
        int highlightItem;
        // The icon animation is set only when it changes, so the looping animation is not
        // restarted every frame.
        if(s_spri_icon.m_iCurrent_anim != 18)
        {
            s_spri_icon.setAnim(18);
            s_spri_icon.m_isNeedLoop = true;
            s_spri_icon.setPosition(120, 250);
        }
        getMenuCount();
        try
        {
            if(m_bUpdatePage)
            {
                if(m_bgPic == null)
                {
                    m_bgPic = LoadImg(3, 3);
                    System.gc();
                    s_bClearKey = true;
                }
                // The splash sprite is built once and kept; later frames only draw it.
                if(s_spr_splash == null)
                {
                    s_spr_splash = new ASprite();
                    LoadSprite(4, s_spr_splash, 3);
                    s_spr_splash.BuildCacheImages(0, 0, -1, -1);
                    s_spr_splash.BuildCacheImages(0, 0, -1, -1);
                    s_spri_splash = new ASpriteInstance(s_spr_splash);
                    s_spri_splash.setAnim(0);
                    s_spri_splash.setPosition(120, 160);
                    s_spri_splash.m_isNeedLoop = true;
                    System.gc();
                    s_bClearKey = true;
                }
            }
        }
        catch(Exception exception) { }
        if(s_spr_font_sm._crt_pal != 0)
        {
            s_spr_font_sm.SetCurrentPalette(11);
            s_spr_font_sm.BuildCacheImages(0, 0, -1, -1);
            s_spr_font_sm.freePaletteBuffer(1);
            s_bClearKey = true;
        }
        s_g.setClip(0, 0, 240, 320);
        s_g.drawImage(m_bgPic, 0, 0, 20);
        s_spri_splash.draw(0, 0, 0, true);
        byte rowHeight = 16;
        s_g.setClip(0, 225, 240, rowHeight + 35);
        highlightItem = m_iMenuCursor;
        // A key starts a half-row (8 px) scroll only when no scroll is running, so held keys do
        // not stack offsets.
        if((s_keyPressed & 0x101) != 0 && m_iItemDisplacement == 0)
            m_iItemDisplacement = -rowHeight / 2;
        if((s_keyPressed & 0x4002) != 0 && m_iItemDisplacement == 0)
            m_iItemDisplacement = rowHeight / 2;
        // The highlight moves to the neighboring row while the offset is larger than a quarter
        // row: at +8 it marks cursor - 1, and at +4 it is back on the cursor.
        if(m_iItemDisplacement > rowHeight / 4)
            highlightItem = m_iMenuCursor - 1;
        if(m_iItemDisplacement < -(rowHeight / 4))
            highlightItem = m_iMenuCursor + 1;
        // While scrolling, rows -2 to 2 are drawn instead of -1 to 1, so rows sliding in are
        // filled.
        for(int row = m_iItemDisplacement != 0 ? -2 : -1; row < (m_iItemDisplacement != 0 ? 3 : 2); row++)
        {
            ASprite fonts[] = new ASprite[2];
            fonts[0] = s_spr_font_interface;
            fonts[1] = s_spr_font_sm;
            // The highlighted row uses the interface font and the others use the small font.
            ASprite font = fonts[row != highlightItem - m_iMenuCursor ? 1 : 0];
            if(row == highlightItem - m_iMenuCursor)
                font.SetCurrentPalette(0);
            // Adding m_iMenuCount keeps the index positive for the wrap; with 5 items and the
            // cursor at 0, row -1 maps to item 4.
            int strId = M_MENU[m_iCurrentMenu + 1 + (row + m_iMenuCount + m_iMenuCursor) % m_iMenuCount] & 0xff;
            String label = STR_TEXT[strId];
            if(m_iCurrentMenu == OPTION_MENU && strId == 134)
            {
                System.out.println("omnbgbhhcfcgfccfgcgcgcgc");
                label = (new StringBuffer()).append(label).append(": ").append(m_bSoundOn ? STR_TEXT[135] : STR_TEXT[136]).toString();
            }
            int halfWidth = 0;
            int labelX = 120;
            int labelWidth = 0;
            int rowY = 250 + m_iItemDisplacement + row * rowHeight;
            // String 187 reserves 34 extra pixels for the new-item icon until it is visited, and
            // counts as too wide once its half width reaches 119 on the 240-wide screen.
            if(strId == 187)
            {
                labelWidth = s_spr_font_interface.UpdateStringSize(STR_TEXT[187]);
                halfWidth += (labelWidth >> 1) + (m_bMoreGamesVisited ? 0 : 34);
                // too wide to fit: scroll the label back and forth
                boolean tooWide = halfWidth >= 119;
                if(row == highlightItem - m_iMenuCursor)
                {
                    if(!m_bMoreGamesVisited && (int)(s_lFrameIndex % 8L) < 4)
                        s_spr_icon.PaintFrame(s_g, 81, !tooWide ? labelX + (labelWidth >> 1) + 3 : 208, -(rowHeight / 2) + rowY);
                    font.SetCurrentPalette(20);
                    if(tooWide)
                    {
                        // The label moves 3 pixels a frame and turns when its left edge reaches 41
                        // or its right edge reaches 199, staying inside the 35-205 clip. It starts
                        // at 120 moving left.
                        m_iAboutFrameIndex += (m_bEnableHint ? -1 : 1) * 3;
                        if(!m_bEnableHint && m_iAboutFrameIndex - (labelWidth >> 1) >= 41L || m_bEnableHint && m_iAboutFrameIndex + (labelWidth >> 1) <= 199L)
                            m_bEnableHint = !m_bEnableHint;
                        labelX = (int)m_iAboutFrameIndex;
                        s_g.setClip(35, 225, 170, rowHeight + 35);
                    }
                } else
                {
                    // When the row is not highlighted, the label is put back at the center so the
                    // scroll restarts the next time it is selected.
                    m_iAboutFrameIndex = 120L;
                    m_bEnableHint = true;
                }
            }
            font.DrawString(s_g, label, labelX, rowY, 3);
            // A lock icon is drawn beside strings 53 and 54 while bits 0x2000 and 0x4000 of
            // m_iUnlockCode are clear.
            if(row == highlightItem - m_iMenuCursor && (strId == 53 && (m_iUnlockCode & 0x2000) == 0 || strId == 54 && (m_iUnlockCode & 0x4000) == 0))
                s_spr_icon.PaintFrame(s_g, 74, 37, -(rowHeight / 2) + rowY);
        }

        s_spr_font_interface.SetCurrentPalette(0);
        s_g.setClip(0, 0, 240, 320);
        s_spri_icon.draw(0, 0, 0, true);
        // Integer halving decays the offset 8, 4, 2, 1, 0 (or -8 to 0), ending the scroll in four
        // frames.
        m_iItemDisplacement /= 2;
        // Menu 8 shows no right tip.
        drawTips(s_g, m_iCurrentMenu == 8 ? null : STR_TEXT[103], STR_TEXT[102]);
        m_bUpdatePage = false;
    }

    final void drawMainMenuInfo(String text, String leftKey, String rightKey, int color)
    {
        System.out.println("000000000000000000000000000");
        // Any playing sound is stopped before the dialog is shown.
        soundStop(s_iCurSoundID);
        s_g.setClip(0, 0, 240, 320);
        s_g.drawImage(m_bgPic, 0, 0, 20);
        s_g.setColor(0);
        // Every second row from 0 to 320 is painted black over the background to dim it behind the
        // dialog.
        for(int j = 0; j <= 320; j += 2)
            s_g.drawLine(0, j, 240, j);

        drawDialogRect(208, 112, color);
        if(text != null)
            s_spr_font_interface.DrawPage(s_g, text, 120, 216, 17);
        if(leftKey != null)
            s_spr_font_interface.DrawString(s_g, leftKey, 2, 318, 36);
        if(rightKey != null)
            s_spr_font_interface.DrawString(s_g, rightKey, 238, 318, 40);
    }
}
