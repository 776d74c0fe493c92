/*
 * A full-screen MIDP game canvas that runs the frame loop on its own thread, reads touch and key
 * input into per-frame bitmasks, and loads text, images and sprites from packed resource files.
 * run() calls repaint and serviceRepaints every frame; paint() then runs keyUpdate, the game's
 * update, cheat-sequence checks and touch soft-key release, in that order. Key and pointer
 * callbacks only set the shared static masks, which keyUpdate turns into s_keyPressed for the
 * frame. Every resource file begins with an entry count and an offset table, so LoadOffsets must
 * run before LoadSprite, LoadImg, getResBuffer or loadString. hideNotify and showNotify pause
 * timing and input and reopen the in-game menu on return.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas implements Runnable, PlayerListener
{
    /**
     * The run loop ends when this becomes -1.
     */
    static int s_iGameState;
    int m_iLoadStep = 0;
    static Graphics s_g;
    static int m_iUnlockCode = 0x007F;

    int[] m_iGridsPlayed = new int[5];
    int[] m_iGridsFinished = new int[5];
    int[] m_iBestTime = new int[5];
    int[] m_iTotalTime = new int[5];
    int[] m_iTotalSolveTime = new int[5];
    int[] m_iHintUsed = new int[5];
    int[] m_iCorrectedRate = new int[5];

    byte m_bControlMode = 0;
    byte m_bGridStyle = 0;
    byte m_bCurrentFont = 0;
    byte m_bSelectedBg = 0;
    static boolean m_bUpdateBg = false;
    static boolean m_bSoundOn;
    static boolean m_bEnablePause;
    static boolean m_bIsFirstRun = false;
    static boolean m_bIsInGame;
    static int m_iLanguage;
    public int more_games_count = 0;

    final static int INGAME_MENU = 8 + MAIN_MENU_COUNT + 1;

    String m_strPageTitle = new String();
    String m_strPageItem = new String();
    boolean m_bUpdatePage = true;
    boolean m_bUpdateMenu;
    int m_iCurPageType = -1;
    int m_iCurItem = -1;
    short[] m_sCellPosX = new short[9];
    short[] m_sCellPosY = new short[9];
    static int s_iControlState = 0;
    static int m_iHint;
    static int m_iHintType;
    /**
     * Milliseconds of play, added up by the run loop.
     */
    static long s_iTotalGameTime;
    int m_iCurrentHintUsed = 0;
    int[] m_iFirstEntryBits = new int[]
    {
        0, 0, 0
    };

    int m_iEmptyCount = 0;
    int m_iCorrectCount = 0;
    boolean m_isUpdateClues = false;

    boolean m_isGridChanged = false;
    int m_iUndoState = 0;

    static int m_iMenuFrame;
    int[] m_iLineOffset = new int[20];
    static int s_iCurSoundID;

    static final int[] k_iColorTable =
    {
        16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711,
        0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
        14548992, 2398040, 1074326, 12044388
    };

    static long s_lFrameIndex = 0;
    static int m_iBabyFrame;
    private static boolean s_isNewGame = false;

    boolean m_isContinueValid = false;
    boolean m_bCustomContValid = false;
    boolean m_isGridRect = false;
    boolean m_isNumColor = true;

    ASprite s_spr_logo;
    ASpriteInstance s_spri_logo;
    ASprite s_spr_splash;
    ASpriteInstance s_spri_splash;
    /**
     * Start time of the current frame, used both for the frame limit and for play time.
     */
    static long s_lTime;
    public static boolean s_notifyOn;

    public cGame()
    {
        // Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased.
        super(false);
        setFullScreenMode(true);
        recordLoad(0);
        recordLoad(1);
        m_iLoadStep = -20;
        // no language stored yet means this is the first run
        m_iLanguage--;
        // Example: a stored value of 0 becomes -1 and marks a first run, while a stored 1 becomes
        // language 0.
        m_bIsFirstRun = m_iLanguage < 0;
        haveSavedQuestion();
    }

    public final void run()
    {
        Display.getDisplay(GloftPSDK.s_midlet).setCurrent(this);
        s_lTime = System.currentTimeMillis();
        s_iGameState = 1;
        // Each pass is one frame, and the loop keeps going while the canvas is hidden.
        while (s_iGameState != -1)
        {
            // game time only counts while playing, without a hint shown and while visible
            if ((s_iGameState == 7 || s_iGameState == 16) && m_iHintType == 0 && !s_notifyOn)
            {
                // This adds the length of the previous frame, measured from its start time.
                s_iTotalGameTime += System.currentTimeMillis() - s_lTime;
            }
            s_lTime = System.currentTimeMillis();
            s_lFrameIndex += 1L;
            repaint();
            // serviceRepaints blocks until paint has finished, so update always runs on this
            // thread's frame boundary.
            serviceRepaints();
            // s_lTime was taken before painting, so the wait pads each frame to at least 60 ms in
            // total, and a paint that takes longer than that gets no wait.
            try
            {
                // frame limit of 60 ms
                while (System.currentTimeMillis() - s_lTime < 60L)
                {
                    Thread.yield();
                }
            }
            catch (Exception e)
            {
            }
        }
        if (s_iGameState == -1)
        {
            // After the loop the canvas is released and the app quits.
            cleanUp();
            Display.getDisplay(GloftPSDK.s_midlet).setCurrent(null);
        }
        else
        {
            Display.getDisplay(GloftPSDK.s_midlet).callSerially(this);
        }
        GloftPSDK.quitApp();
    }

    public final void paint(Graphics g)
    {
        // Nothing is updated while hidden, so game logic is frozen along with the play-time count.
        if (s_notifyOn)
        {
            return;
        }
        s_g = g;
        keyUpdate();
        // The first frame after showNotify skips update entirely, and the second clears the flag
        // and proceeds.
        if (s_bClearKey)
        {
            return;
        }
        update();
        cheatCode();
        releaseTouchSoftKeys();
    }

    protected final void hideNotify()
    {
        // -1 marks that no drag is in progress, unlike the 0 that pointerReleased stores.
        xDraggedPos = -1;
        yDraggedPos = -1;
        s_notifyOn = true;
        s_keyPressed = 0;
        s_keyCurrent = 0;
        // A negative s_iCurSoundID means no sound is playing.
        if (m_bSoundOn && s_iCurSoundID >= 0)
        {
            soundStop(s_iCurSoundID);
        }
    }

    protected final void showNotify()
    {
        m_bUpdatePage = true;
        m_bUpdateMenu = true;
        s_notifyOn = false;
        m_iBabyFrame = 0;
        s_bClearKey = true;
        // The background is only redrawn in state 14 once loading has passed step 1.
        if (s_iGameState == 14 && m_iLoadStep > 1)
        {
            m_bUpdateBg = true;
        }
        // Timing restarts from the moment the canvas is visible again.
        s_lTime = System.currentTimeMillis();
        m_iMenuFrame = 4;
        s_keyPressed = 0;
        s_keyCurrent = 0;
        // coming back into a running game opens the in-game menu
        if (s_iGameState == 7 && m_bEnablePause || s_iGameState == 19 && m_bIsInGame)
        {
            gotoMenu(INGAME_MENU);
            setGameState(10);
        }
    }

    public static int m_cheatcode = 0;
    private static boolean s_binputCheatcode;
    private static boolean[] s_bCheatcode =
    {
        false, false, false, false
    };
    /**
     * Each row is a sequence of key masks in the bit layout set by keyPressed: 256 up, 1024 left,
     * 4096 right, 16384 down, 2048 fire.
     */
    private int[][] s_cheatcodes = new int[][]
    {
        {
            128, 512, 512, 512, 512
        },
        {
            2048, 2048, 2048, 4096, 4096, 4096
        },
        {
            32768, 32768, 8192
        }
    };
    /**
     * Sequence count; cheat() handles indexes 0 to 2.
     */
    private int CHEATNUM = s_cheatcodes.length;
    private static int s_cheatIndex = -1;
    private static int s_cheatCur = 0;
    String[] STR_TEXT;
    int[][] m_iFileOffsets = new int[7][];
    int[] m_iResFileCount = new int[7];

    public final void cheatCode()
    {
        // Key bit 0x40000 starts entry, but only in states 5 and 7.
        if ((s_keyPressed & 0x40000) != 0)
        {
            if (s_iGameState == 5 || s_iGameState == 7)
            {
                s_binputCheatcode = true;
                s_cheatCur = 0;
                s_cheatIndex = -1;
            }
        }
        else if (s_binputCheatcode && s_keyPressed != 0)
        {
            if (s_cheatIndex == -1)
            {
                // the first key picks which cheat sequence is being entered
                int code;
                // The first sequence whose first mask matches wins, so two sequences starting with
                // the same key could not both be reached.
                for (code = 0; code < CHEATNUM; code++)
                {
                    if ((s_keyPressed & s_cheatcodes[code][0]) != 0)
                    {
                        s_cheatIndex = code;
                        break;
                    }
                }
                if (code == CHEATNUM)
                {
                    s_binputCheatcode = false;
                    return;
                }
            }
            // The key that chose the sequence also matches its step 0 here, so s_cheatCur moves to
            // 1 on that same frame.
            if ((s_keyPressed & s_cheatcodes[s_cheatIndex][s_cheatCur]) != 0)
            {
                if (s_cheatCur == s_cheatcodes[s_cheatIndex].length - 1)
                {
                    s_binputCheatcode = false;
                    s_bCheatcode[s_cheatIndex] = !s_bCheatcode[s_cheatIndex];
                    // Clears the low byte that counts down below, keeping bits 0x100 and 0x0a.
                    m_cheatcode &= 0x10a;
                }
                else
                {
                    s_cheatCur++;
                }
            }
            else
            {
                s_binputCheatcode = false;
            }
        }
        // A finished sequence only takes effect in states 5 or 7, and then fires once.
        if (s_iGameState == 7 || s_iGameState == 5)
        {
            for (int i = 0; i < CHEATNUM; i++)
            {
                if (s_bCheatcode[i])
                {
                    cheat(i);
                    s_bCheatcode[i] = false;
                }
            }
        }
        // The low byte of m_cheatcode counts down one per frame until it reaches 0.
        if ((m_cheatcode & 0xff) > 0)
        {
            m_cheatcode--;
        }
    }

    private final void cheat(int cheatIndex)
    {
        switch (cheatIndex)
        {
            case 0:
                if (s_iGameState == 7)
                {
                    setGameState(8);
                    return;
                }
                break;
            case 1:
                // Adds 1000 to the hint count.
                m_iHint += 1000;
                return;
            case 2:
                // Sets all 16 low bits of the unlock mask, where the start value 0x007F sets only
                // the low 7.
                m_iUnlockCode = 65535;
                break;
            default:
                break;
        }
    }

    final int loadString(int index)
    {
        DataInputStream stream = null;
        try
        {
            // Every string table is read from text.dat, whatever file index the offsets use.
            stream = new DataInputStream("".getClass().getResourceAsStream("/text.dat"));
            // Data starts after the header: 2 bytes of count plus 4 bytes per entry. With 10
            // entries, table index k starts at 42 + m_iFileOffsets[2][k].
            stream.skipBytes(2 + m_iResFileCount[2] * 4 + m_iFileOffsets[2][index]);
            int count = stream.read() & 0xff;
            // The old table is dropped before the new one is allocated, so both never take memory
            // at once.
            if (STR_TEXT != null)
            {
                for (int k = 0; k < STR_TEXT.length; k++)
                {
                    STR_TEXT[k] = null;
                }
                STR_TEXT = null;
                System.gc();
                Thread.yield();
            }
            STR_TEXT = new String[count];
            for (int k = 0; k < count; k++)
            {
                STR_TEXT[k] = stream.readUTF();
            }
            stream.close();
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append(e).append(": Error while loading string").toString());
            try
            {
                stream.close();
            }
            catch (Exception e2)
            {
            }
            return -1;
        }
        // the version text holds a '#' placeholder for the version number
        int placeholderPos = STR_TEXT[137].indexOf("#");
        // Needs a table of at least 138 strings. Example: "Version #" becomes "Version 1.0.1".
        if (placeholderPos >= 0)
        {
            STR_TEXT[137] = new StringBuffer().append(STR_TEXT[137].substring(0, placeholderPos)).append("1.0.1")
                    .append(STR_TEXT[137].substring(placeholderPos + 1)).toString();
        }
        return 0;
    }

    static final String[] k_sFileNames =
    {
        "/bg.dat", "/sound.dat", "/text.dat", "/res.dat", "/font.dat", "/win.dat", "/ad.dat"
    };
    /**
     * Whole-file copies of resource files, filled by loadRes2Buf and dropped by freeRes2Buf.
     */
    byte[][] m_bResTemBuf = new byte[7][];

    final void loadRes2Buf(int file)
    {
        // A file already in memory is not read again.
        if (m_bResTemBuf[file] == null)
        {
            try
            {
                InputStream resourceAsStream = getClass().getResourceAsStream(k_sFileNames[file]);
                // Only files 3 and 0 get a fixed-size buffer, and a longer file is cut at the
                // buffer's size.
                if (file == 3)
                {
                    m_bResTemBuf[file] = new byte[76800];
                }
                else if (file == 0)
                {
                    m_bResTemBuf[file] = new byte[102400];
                }
                // read may stop short, so it runs until the file ends or the buffer is full.
                for (int n = 0, r; (r = resourceAsStream.read(m_bResTemBuf[file], n, m_bResTemBuf[file].length - n)) > 0; n += r)
                {
                }
                resourceAsStream.close();
                return;
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    final void freeRes2Buf(int file)
    {
        m_bResTemBuf[file] = null;
        System.gc();
    }

    final void LoadSprite(int index, ASprite sprite, int file)
    {
        if (file == 3)
        {
            // File 3 is always brought into memory before sprites are read from it.
            loadRes2Buf(3);
        }
        if (m_bResTemBuf[file] != null)
        {
            sprite.Load(m_bResTemBuf[file], 2 + m_iResFileCount[file] * 4 + m_iFileOffsets[file][index]);
            return;
        }
        // Without a buffered copy, the entry's bytes are read into their own array and loaded from
        // offset 0.
        sprite.Load(getResBuffer(index, file), 0);
    }

    final Image LoadImg(int index, int file)
    {
        Image image = null;
        // background 3 is a plain white screen
        if (index == 3 && file == 0)
        {
            Image blank = Image.createImage(240, 320);
            Graphics graphics = blank.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            return blank;
        }
        // Index 3 is generated above rather than stored, so later indexes move down one. Example:
        // index 4 reads stored entry 3.
        if (index > 3 && file == 0)
        {
            index--;
        }
        try
        {
            if (m_bResTemBuf[file] != null)
            {
                // The entry's length is the gap to the next offset, so entry k needs offset k+1.
                image = Image.createImage(m_bResTemBuf[file], 2 + m_iResFileCount[file] * 4 + m_iFileOffsets[file][index],
                        m_iFileOffsets[file][index + 1] - m_iFileOffsets[file][index]);
            }
            else
            {
                byte[] resBuffer = getResBuffer(index, file);
                image = Image.createImage(resBuffer, 0, resBuffer.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Fills m_iResFileCount and m_iFileOffsets for each file in k_sFileNames order, and a file
     * that fails to open keeps its count and offsets unset.
     */
    public final void LoadOffsets()
    {
        for (int file = 0; file < 7; file++)
        {
            String name = k_sFileNames[file];
            try
            {
                DataInputStream resourceAsStream = new DataInputStream(getClass().getResourceAsStream(name));
                // little-endian entry count, then one little-endian offset per entry
                byte[] header = new byte[2];
                resourceAsStream.readFully(header);
                // Example: header bytes 0x0A, 0x00 give 10 entries.
                m_iResFileCount[file] = header[0] & 0xff | (header[1] & 0xff) << 8;
                m_iFileOffsets[file] = new int[m_iResFileCount[file]];
                byte[] entry = new byte[4];
                for (int k = 0; k < m_iResFileCount[file]; k++)
                {
                    resourceAsStream.readFully(entry);
                    // Example: bytes 0x10, 0x27, 0x00, 0x00 give offset 10000.
                    m_iFileOffsets[file][k] = entry[0] & 0xff | (entry[1] & 0xff) << 8 | (entry[2] & 0xff) << 16
                            | (entry[3] & 0xff) << 24;
                }
                resourceAsStream.close();
                System.gc();
            }
            catch (Exception e)
            {
            }
        }
    }

    public final byte[] getResBuffer(int index, int file)
    {
        byte[] buffer = null;
        try
        {
            DataInputStream resourceAsStream = new DataInputStream(getClass().getResourceAsStream(k_sFileNames[file]));
            // A new stream is opened on each call, so every call reads from the start of the file.
            resourceAsStream.skipBytes(2 + m_iResFileCount[file] * 4 + m_iFileOffsets[file][index]);
            // If an exception happens before this line, null is returned; after it, the buffer may
            // be only partly filled.
            buffer = new byte[m_iFileOffsets[file][index + 1] - m_iFileOffsets[file][index]];
            resourceAsStream.readFully(buffer);
            resourceAsStream.close();
        }
        catch (Exception e)
        {
        }
        System.gc();
        return buffer;
    }

    static int s_keyPrevious = 0;
    /**
     * Keys newly down this frame, set only by keyUpdate.
     */
    static int s_keyPressed = 0;
    /**
     * Keys held now, as set by the key and pointer callbacks.
     */
    static int s_keyCurrent = 0;
    /**
     * A nonzero value tells the next keyUpdate to clear s_keyCurrent once it has been read.
     */
    static int s_keyOff = 0;
    static boolean s_bClearKey;
    public int xDraggedPos;
    public int yDraggedPos;
    public boolean isStylusOn;
    public long timeStylusHolded;
    public boolean _bSelectedSomething = false;
    public boolean _bScrollingInMainMenu = false;
    public boolean _bFirstCheck = true;
    public int _old_selection = 0;
    public boolean _bOnBoardStylusCheck = false;
    public int old_s_iCursorX;
    public int old_s_iCursorY;
    public boolean _bSelectedCell;
    public long when_last_sound_played;
    public int cur_IGA_selection = 0;
    public int old_IGA_selection = 0;
    private int iKeyUpdateCount;
    static boolean s_bMenuMusicAllowed = true;

    protected final void keyPressed(int keyCode)
    {
        System.out.println("@@@@@@@@@@@@@@@@@@");

        TestGame._currentKey = TestGame.getKeyMask(keyCode);

        int game_key = 0;
        // Direction, fire and space codes skip getGameAction and go straight to getKeyMask.
        if (keyCode != -4
                && keyCode != -3
                && keyCode != 32
                && keyCode != -1
                && keyCode != -2)
        {
            game_key = getGameAction(keyCode);
        }

        // Assigning rather than OR-ing means only the most recently pressed key is held.
        switch (game_key)
        {
            case UP:
                s_keyCurrent = 256;
                break;
            case LEFT:
                s_keyCurrent = 1024;
                break;
            case RIGHT:
                s_keyCurrent = 4096;
                break;
            case DOWN:
                s_keyCurrent = 16384;
                break;
            case FIRE:
                s_keyCurrent = 2048;
                break;
            default:
                s_keyCurrent = getKeyMask(keyCode);
                break;
        }
    }

    protected final void keyRepeated(int keyCode)
    {
        // Repeats add to the held keys instead of replacing them.
        s_keyCurrent |= getKeyMask(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        // the key state is cleared on the next key update
        s_keyOff = s_keyCurrent;
    }

    protected final void pointerPressed(int x, int y)
    {
        timeStylusHolded = System.currentTimeMillis() - 500;
        isStylusOn = true;
        xDraggedPos = x;
        yDraggedPos = y;

        // touching the already highlighted entry acts as the left soft key
        if (s_iGameState == 20)
        {
            // Rows are 50 pixels high starting at y 80, in a column from x 40 to 200. Example: y
            // 135 gives row 1.
            if (m_iCurItem == 5 && x > 40 && x < 40 + 160)
            {
                if (old_IGA_selection == (y - 80) / 50)
                {
                    s_keyCurrent = 524288;
                }
            }
        }
    }

    protected final void pointerDragged(int x, int y)
    {
        xDraggedPos = x;
        yDraggedPos = y;
    }

    protected final void pointerReleased(int x, int y)
    {
        IGP.pointer_rx = x;
        IGP.pointer_ry = y;

        // The drag position resets to 0 here, while hideNotify uses -1.
        xDraggedPos = 0;
        yDraggedPos = 0;
        _bFirstCheck = true;
        _bScrollingInMainMenu = false;
        isStylusOn = false;

        // bottom corners act as the soft keys
        if (x < 68 && y > 300)
        {
            s_keyCurrent = 524288;
        }
        if (x > 170 && y > 300)
        {
            s_keyCurrent = 1048576;
        }
        // In state 7 with control state 10, a tap anywhere above y 280 also acts as the right soft
        // key.
        if (y < 280 && s_iControlState == 10 && s_iGameState == 7)
        {
            s_keyCurrent = 1048576;
        }
    }

    /**
     * Works out the keys newly pressed in this frame.
     */
    private final void keyUpdate()
    {
        // For two updates after showNotify, the current keys are copied into s_keyPrevious, so keys held
        // at that moment never count as new presses.
        if (s_bClearKey)
        {
            s_keyPrevious = s_keyCurrent;

            if (iKeyUpdateCount < 1)
            {
                iKeyUpdateCount++;
            }
            else
            {
                iKeyUpdateCount = 0;
                s_bClearKey = false;
            }
        }
        // Only bits set now and not in the last frame count as new. If s_keyPrevious is 256 and
        // s_keyCurrent is 256 | 2048, then s_keyPressed is 2048.
        s_keyPressed = ~s_keyPrevious & s_keyCurrent;

        // A release that came in during the frame clears the held keys after this frame's presses
        // were taken.
        if (s_keyOff != 0)
        {
            s_keyCurrent = 0;
        }
        s_keyOff = 0;
        // Saving the held keys means a key held down counts as pressed only on its first frame.
        s_keyPrevious = s_keyCurrent;
    }

    // soft key presses from touch are released right after being handled
    private final void releaseTouchSoftKeys()
    {
        // The bit stays in s_keyPrevious for the next keyUpdate, so a touch soft key is pressed
        // for exactly one frame and then cleared.
        if ((s_keyCurrent & 0x80000) != 0)
        {
            keyReleased(-6);
        }
        if ((s_keyCurrent & 0x100000) != 0)
        {
            keyReleased(-7);
        }
    }
}
