/*
 * Runs the game's frame loop and the services every screen shares. run() repaints about every 60
 * ms, and all game logic runs inside paint(): it turns raw key events into per-frame pressed, held
 * and released bit masks, then calls processFrame, checks typed key sequences and releases soft
 * keys. Packed .dat resource files are read through a header of chunk offsets that
 * readResourceHeaders must load before readChunkBytes, readChunkInto, createImage or loadStrings
 * can find a chunk. Most state is static, so every part of the game reads and writes the same
 * fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505,
            8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035,
            11912580, 14548992, 2398040, 1074326, 12044388};
    /**
     * Incremented once per iteration of the run() loop, including frames where paint returns
     * early.
     */
    public static long frameCount;
    public static int notifyCounter;
    private static boolean initDone = false;
    public boolean menuActive;
    public boolean helpShown;
    public boolean confirmPending;
    public boolean textReady;
    public boolean firstFrame = true;
    public TextRenderer menuLayer;
    public Cursor currentCursor;
    public TextRenderer gameLayer;
    public Cursor boardView;
    public static ImageCache assets;
    public static long lastFrameTime;
    public static boolean hidden;
    public static boolean bonusMode = false;
    public static int cheatTimer = 0;
    private static boolean comboActive;
    /**
     * One toggle per key sequence, flipped when the sequence is completed and cleared once
     * applyCheat has run for it. Only the first comboCount slots (three, from the constructor) are
     * ever used.
     */
    private static boolean[] comboTriggered = {false, false, false, false};
    private int[][] comboSequences;
    private int comboCount;
    /**
     * -1 means the first key after '#' has not yet chosen which sequence is being typed.
     */
    private static int comboIndex = -1;
    private static int comboStep = 0;
    public String[] strings;
    /**
     * For each resource file, the offset of every chunk counted from the end of the header. A
     * chunk's length is the next entry minus its own, so the last entry can only mark an end.
     */
    public int[][] chunkOffsets;
    public int[] chunkCounts;
    /**
     * The array index is the resourceId used by every loader. Only ids 0 and 3 are ever cached
     * whole in chunkData by loadResource.
     */
    public static final String[] RESOURCE_FILES = {"/bg.dat", "/sound.dat", "/text.dat", "/res.dat", "/font.dat",
            "/win.dat", "/ad.dat"};
    public byte[][] chunkData;
    /**
     * Key masks: previousKeys is what was held last frame, keysPressed is what went down this
     * frame, keysHeld is what is down now, and a nonzero keysReleased makes the next updateKeys
     * clear keysHeld.
     */
    public static int previousKeys = 0;
    public static int keysPressed = 0;
    public static int keysHeld = 0;
    public static int keysReleased = 0;
    public static boolean inputBlocked;
    /**
     * Counts paint calls while inputBlocked is set, so the block lasts exactly one skipped frame.
     */
    private int inputBlockFrames;
    /**
     * -1 ends the run() loop and shuts the app down. Play time accrues in elapsedTime only in
     * states 7 and 16.
     */
    public static int gameState;
    public static int nextState;
    public static int speed = 1;
    public int timer;
    public int timerLimit;
    public static Board board = new Board();
    public static Graphics screenGraphics;
    public static Image bufferImage;
    public static Graphics offGraphics;
    public Image backImage;
    public Image overlayImage;
    public static int unlockedLevels = 127;
    public static int levelIndex;
    public static int selectedLevel;
    public int[] highScores;
    public int[] bestTimesSec;
    public int[] bestTimesMs;
    public int[] recordLevels;
    public int[] recordMoves;
    public int[] recordStars;
    public int[] averageScores;
    public byte levelDifficulty;
    public byte cellsTotal;
    public byte cellsUnknown;
    public byte delayTicks;
    public static TextRenderer fontSprite;
    public static TextRenderer iconSprite;
    public static TextRenderer arrowSprite;
    public static TextRenderer frameSprite;
    public static TextRenderer buttonSprite;
    public static TextRenderer digitSprite;
    public static TextRenderer backgroundSprite;
    public static Cursor menuCursor;
    public static TextRenderer titleSprite;
    public static Cursor listCursor;
    public String titleText;
    public String messageText;
    public static boolean resumeRequested;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean demoMode = false;
    public static boolean loaded;
    public static boolean gameSaved;
    public static boolean hintShown;
    public static boolean inGame;
    public static boolean firstLaunch;
    public static boolean subMenuOpen;
    public static boolean levelComplete;
    public static int menuSelection;
    public static int launchCount;
    public static String[] LINK_URLS = {"URL-PSOL", "URL-BBRK", "URL-NYN", "URL-BRAIN", "URL-OPERATOR"};
    public static final int[] MENU_LAYOUT = {5, 0, 0, 0, 1, 15, 2, 30, 3, 45, 4, 0, 2, 0, 3, 0};
    public static boolean showSplash = true;
    public static final int MAIN_MENU_ITEMS = GloftPSDK.extraMenuItem ? 10 : 9;
    /**
     * Each menu id is the previous id plus a count plus one, so changing any earlier count shifts
     * every later id. For example, with extraMenuItem false, MAIN_MENU_ITEMS is 9, MENU_PAUSE is
     * 18, MENU_OPTIONS is 25 and MENU_SOUND is 29.
     */
    public static final int MENU_PAUSE = 8 + MAIN_MENU_ITEMS + 1;
    public static final int MENU_OPTIONS = MENU_PAUSE + 6 + 1;
    public static final int MENU_SOUND = MENU_OPTIONS + 3 + 1;
    public static final int MENU_CONFIRM = MENU_SOUND + 5 + 1;
    public static final int MENU_DIFFICULTY = MENU_CONFIRM + 2 + 1;
    public static final int MENU_YES_NO = MENU_DIFFICULTY + 3 + 1;
    public static final int MENU_HELP = MENU_YES_NO + 1 + 1;
    public static final int MENU_ABOUT = MENU_HELP + 5 + 1;
    public static final int MENU_HOF = MENU_ABOUT + 8 + 1;
    public static final int MENU_RESET = MENU_HOF + 6 + 1;
    public static final int MENU_EXIT = MENU_RESET + 1 + 1;
    public static final int MENU_LEVELS = MENU_EXIT + 1 + 1;
    public static final int MENU_GAME_OVER = MENU_LEVELS + 6 + 1;
    public static final int MENU_CONTINUE = MENU_GAME_OVER + 2 + 1;
    public static final int MENU_INSTRUCTIONS = MENU_CONTINUE + 1 + 1;
    public static final int MENU_CREDITS = MENU_INSTRUCTIONS + 13 + 1;
    /**
     * Unlike its neighbours, this adds only one, so MENU_CREDITS and MENU_BACK have no gap between
     * them.
     */
    public static final int MENU_BACK = MENU_CREDITS + 1;
    public static final int MENU_MORE_GAMES = MENU_BACK + 1 + 1;
    public static final int MENU_LINK = MENU_MORE_GAMES + 6 + 1;
    public static final int MENU_NEW_GAME = MENU_LINK + 1 + 1;
    public static final int MENU_SAVE = MENU_NEW_GAME + 2 + 1;
    public static final int MENU_LOAD = MENU_SAVE + 1 + 1;
    public static final int MENU_TIMER = MENU_LOAD + 1 + 1;
    public static final int MENU_LAST = MENU_TIMER + 5 + 1;
    public static int[] lookupTable = createLookupTable();
    public static int menuTop;
    public static int menuLeft;
    public static int linkCount;
    public static int linkIndex;
    public static int linkSelection;
    public static boolean soundAvailable = true;
    public boolean textLoaded;
    public String inputText;
    public String statusText;
    public String[] itemTexts;
    public String[] itemValues;
    public boolean needsRedraw;
    public boolean fullRepaint;
    public int cursorPosition;
    public int lastSelectedIndex;
    public int selectionOffset;
    public short[][] cellFlags;
    public short[][] cellValues;
    public static boolean checkPending = false;
    public static int cursorX;
    public static int cursorY;
    public static int boardLeft;
    public static int boardTop;
    public int animFrames;
    public byte cursorDirX;
    public byte cursorDirY;
    public int moveRow;
    public int moveCol;
    public int lastMoveScore;
    public byte digit;
    public short[] cellX;
    public short[] cellY;
    public static int subState;
    public int remainingCells;
    public static int score;
    public static int pauseLevel;
    public static boolean timerStopped;
    public static long elapsedTime;
    public int hintsTaken;
    public int[] enteredCells;
    public int hintsUsed;
    public int mistakes;
    public boolean solved;
    public boolean gaveUp;
    public static final int[] STRING_MAP = {0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41, 158, 33, 158, 34, -1,
            35, 36, 37, 38};
    public boolean boardChanged;
    public boolean boardChanged2;
    public boolean errorShown;
    public int inputMode;
    public int undoState;
    public int targetCorrect;
    public int undoX;
    public int undoY;
    public String hintText;
    public int undoValue;
    public static long stallStartTime;
    public static final int[] STEP_WEIGHTS = {3, 1, 1, 3, 1, 1, 3, 1, 1, 3};
    public static int DIR_UP = 0;
    public static int DIR_RIGHT = 1;
    public static int DIR_DOWN = 2;
    public static int DIR_LEFT = 3;
    public static int EFFECT_NONE = 0;
    public static int EFFECT_FADE = 1;
    public static int EFFECT_SLIDE = 2;
    public static int EFFECT_ZOOM = 3;
    public static int EFFECT_FLASH = 4;
    public static int EFFECT_SHAKE = 5;
    public boolean blinkOn;
    public Image splashImage;
    public static int[] levelColors = {12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159,
            15576159, 14927682, 14869595, 10919935, 16050276, 14536535};
    public static int repaintFrames;
    public static int MODE_EASY = 0;
    public static int MODE_NORMAL = 1;
    public static int MODE_HARD = 2;
    public static int MODE_EXPERT = 3;
    public long startTime;
    private static int[] fontWidths;
    private static int[] fontOffsets;
    private static int[] fontHeights;
    private static int[] fontMap;
    private static byte[] fontData;
    private static int fontHeight;
    private static int fontSpacing;
    private static boolean fontLoaded = false;
    public static boolean wrapText = true;
    public static char[] charBuffer;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static int[] lineWidths;
    public static int lineCount;
    public static int textWidth;
    public boolean scrollUp;
    public boolean scrollDown;
    public static long pauseStart;
    public static long lastTick;
    public int[] undoStack;
    public static int undoCount;
    public static int undoIndex;
    public static ByteArrayInputStream[] soundStreams;
    public static boolean soundLoaded = false;
    public static int volume;
    public static int currentSound;
    public static Player player;
    public static Random random = new Random();

    public GameScreen ()
    {
        // Passing false keeps keyPressed, keyRepeated and keyReleased active, and all input comes
        // through those callbacks.
        super (false);
        // key sequences typed after '#' that toggle the hidden codes
        comboSequences = new int[][] {{128, 32768, 256, 16384, 512, 8192}, {2048, 2048, 2048, 4096, 4096, 4096},
                {32768, 32768, 8192}};
        // Taken from the sequence table, so adding a fourth sequence still fits comboTriggered,
        // but a fifth would overflow it.
        comboCount = comboSequences.length;
        // Seven slots, one per RESOURCE_FILES entry, filled by readResourceHeaders.
        chunkOffsets = new int[7][];
        chunkCounts = new int[7];
        // A null slot means the file is not cached, and readers stream the chunk from the file
        // instead.
        chunkData = new byte[][] {null, null, null, null, null, null, null};
        timer = 0;
        highScores = new int[5];
        bestTimesSec = new int[5];
        bestTimesMs = new int[5];
        recordLevels = new int[5];
        recordMoves = new int[5];
        recordStars = new int[5];
        averageScores = new int[5];
        levelDifficulty = 0;
        cellsTotal = 0;
        cellsUnknown = 0;
        delayTicks = 0;
        inputText = new String ();
        statusText = new String ();
        needsRedraw = true;
        cursorPosition = -1;
        lastSelectedIndex = -1;
        cellX = new short[9];
        cellY = new short[9];
        hintsTaken = 0;
        enteredCells = new int[] {0, 0, 0};
        hintsUsed = 0;
        mistakes = 0;
        solved = false;
        gaveUp = false;
        undoState = 0;
        undoStack = new int[20];
        setFullScreenMode (true);
        loadSettings (0);
        loadSettings (1);
        timer = -20;
        launchCount--;
        // With a stored count of 0, the decrement gives -1 and firstLaunch becomes true. Any
        // positive count leaves it false.
        firstLaunch = launchCount < 0;
        initGame ();
    }

    public final void run ()
    {
        // Makes this canvas the visible screen before the loop starts painting.
        Display.getDisplay (GloftPSDK.instance).setCurrent (this);
        lastFrameTime = System.currentTimeMillis ();
        gameState = 1;
        while (gameState != -1)
        {
            // play time only counts while a game runs and is not paused
            if ((gameState == 7 || gameState == 16) && pauseLevel == 0 && !hidden)
            {
                elapsedTime += System.currentTimeMillis () - lastFrameTime;
            }
            // Reset after the play time is added and before the repaint, so the 60 ms wait below
            // covers this frame's painting. A paint that takes 20 ms is followed by roughly 40 ms
            // of waiting.
            lastFrameTime = System.currentTimeMillis ();
            frameCount += 1L;
            repaint ();
            // Blocks until paint has finished, so a frame's logic never overlaps the timing of the
            // next frame.
            serviceRepaints ();
            try
            {
                // Busy-waits with yields instead of sleeping, keeping roughly 16 frames per
                // second.
                while (System.currentTimeMillis () - lastFrameTime < 60L)
                {
                    Thread.yield ();
                }
            }
            catch (Exception exception)
            {
                System.out.println ("mueeeeeeeeeeeee");
            }
        }

        if (gameState == -1)
        {
            // Stops the sound before releaseResources runs and the display is cleared.
            stopSound (currentSound);
            Thread.yield ();
            if (assets != null)
            {
                assets = null;
            }

            releaseResources ();
            Display.getDisplay (GloftPSDK.instance).setCurrent (null);
        }
        // Reached only after gameState becomes -1, and ends the MIDlet.
        GloftPSDK.instance.destroyApp (true);
    }

    public final void paint (Graphics g)
    {
        if (hidden)
        {
            return;
        }
        // Stored so that drawing code called from processFrame uses this frame's Graphics.
        screenGraphics = g;
        updateKeys ();
        if (inputBlocked)
        {
            // While input is blocked, no logic or drawing runs for this frame.
            return;
        }
        // Keys are updated first, so processFrame and checkCheats see the same keysPressed.
        // releaseSoftKeys runs last, so a soft key counts as a press for exactly this frame.
        processFrame ();
        checkCheats ();
        releaseSoftKeys ();
    }

    public final void hideNotify ()
    {
        // Clearing the masks stops a key held while hidden from still counting as held after
        // return.
        hidden = true;
        keysPressed = 0;
        keysHeld = 0;
        if (soundOn && currentSound >= 0)
        {
            stopSound (currentSound);
        }
    }

    public final void showNotify ()
    {
        try
        {
            needsRedraw = true;
            fullRepaint = true;
            hidden = false;
            notifyCounter = 0;
            // Blocks input so that a key press that happened while hidden is not taken as a new
            // press.
            inputBlocked = true;
            if (gameState == 14 && timer > 1)
            {
                resumeRequested = true;
            }
            lastFrameTime = System.currentTimeMillis ();
            // Dirty flags and repaintFrames are set so the returning frames redraw everything.
            repaintFrames = 4;
            keysPressed = 0;
            keysHeld = 0;
            // Returning during play (state 7 with inGame) or from state 19 with a submenu open
            // always lands on the pause menu in state 10.
            if (gameState == 7 && inGame || gameState == 19 && subMenuOpen)
            {
                openMenu (MENU_PAUSE);
                setState (10);
            }
            return;
        }
        catch (Exception exception)
        {
            System.out.println ("aici da eroaarea!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            return;
        }
    }

    public static final void openLink ()
    {
        try
        {
            Thread.yield ();
            ((MIDlet) GloftPSDK.instance).platformRequest (LINK_URLS[linkIndex]);
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    public final void checkCheats ()
    {
        // '#' starts a new key sequence
        if ((keysPressed & 0x40000) != 0)
        {
            // A sequence can only be started in states 5 and 7. '#' pressed elsewhere leaves
            // comboActive unchanged.
            if (gameState == 5 || gameState == 7)
            {
                comboActive = true;
                comboStep = 0;
                comboIndex = -1;
            }
        }
        else if (comboActive && keysPressed != 0)
        {
            // The first key after '#' chooses the sequence whose first key it matches, with the
            // lowest index winning.
            if (comboIndex == -1)
            {
                int sequence;
                for (sequence = 0; sequence < comboCount; sequence++)
                {
                    if ((keysPressed & comboSequences[sequence][0]) != 0)
                    {
                        comboIndex = sequence;
                        break;
                    }
                }
                // No sequence starts with that key, so the attempt ends.
                if (sequence == comboCount)
                {
                    comboActive = false;
                    return;
                }
            }
            // The key that chose the sequence is checked again here as step 0, so it also counts
            // as the first step. For example, '#' then '5','5','5','6','6','6' maps to 2048 three
            // times and 4096 three times, which completes sequence 1.
            if ((keysPressed & comboSequences[comboIndex][comboStep]) != 0)
            {
                if (comboStep == comboSequences[comboIndex].length - 1)
                {
                    comboActive = false;
                    comboTriggered[comboIndex] = !comboTriggered[comboIndex];
                    cheatTimer &= 0x10a;
                }
                else
                {
                    comboStep++;
                }
            }
            else
            {
                // Any other key press, arrows included, cancels the sequence, and it must be
                // restarted with '#'.
                comboActive = false;
            }
        }
        // A completed sequence only takes effect in states 5 or 7. Otherwise its flag waits until
        // one of them is reached.
        if (gameState == 7 || gameState == 5)
        {
            for (int sequence = 0; sequence < comboCount; sequence++)
            {
                if (comboTriggered[sequence])
                {
                    applyCheat (sequence);
                    comboTriggered[sequence] = false;
                }
            }
        }
        // Counts down the low eight bits once per frame until they reach zero.
        if ((cheatTimer & 0xff) > 0)
        {
            cheatTimer--;
        }
    }

    private final void applyCheat (int cheat)
    {
        switch (cheat)
        {
            case 0:
                // Sequence 0 only acts during state 7. In state 5 its flag is cleared with no
                // effect.
                if (gameState == 7)
                {
                    setState (8);
                    return;
                }
                break;
            case 1:
                score += 1000;
                return;
            case 2:
                // Sequence 2 widens unlockedLevels from its default of 127 to 65535.
                unlockedLevels = 65535;
                break;
            default:
                break;
        }
    }

    public final int loadStrings (int stringId)
    {
        try
        {
            DataInputStream dataInputStream;
            (dataInputStream = new DataInputStream ("".getClass ().getResourceAsStream ("/text.dat")))
                    .skip (2 + chunkCounts[2] * 4 + chunkOffsets[2][stringId]);
            // A single unsigned byte gives the entry count, so a string table holds 0 to 255
            // entries.
            int count = dataInputStream.read () & 255;
            if (strings != null)
            {
                // The old table is released and collected before the new one is allocated, so both
                // are never held at once.
                for (int j = 0; j < strings.length; j++)
                {
                    strings[j] = null;
                }

                strings = null;
                System.gc ();
                Thread.yield ();
            }

            strings = new String[count];
            for (int j = 0; j < count; j++)
            {
                // Each entry is in the length-prefixed modified UTF-8 format that
                // DataInputStream.readUTF reads.
                strings[j] = dataInputStream.readUTF ();
            }

            dataInputStream.close ();
        }
        catch (Exception exception)
        {
            System.out.println ((new StringBuffer ()).append (exception).append (
                    ": Error while loading string").toString ());
        }

        // '#' in this text is replaced by the version number
        int i;
        if ((i = strings[137].indexOf ("#")) >= 0)
        {
            strings[137] = strings[137].substring (0, i) + "1.0.0" + strings[137].substring (i + 1);
        }
        // Always returns 0, and load errors are only printed.
        return 0;
    }

    public final void loadResource (int resourceId)
    {
        // Does nothing if the file is already cached, so repeated calls are cheap.
        if (chunkData[resourceId] == null)
        {
            try
            {
                InputStream inputstream = getClass ().getResourceAsStream (RESOURCE_FILES[resourceId]);
                // Only files 3 and 0 get fixed-size buffers that must hold the whole file.
                if (resourceId == 3)
                {
                    chunkData[resourceId] = new byte[74752];
                }
                else if (resourceId == 0)
                {
                    chunkData[resourceId] = new byte[96256];
                }

                inputstream.read (chunkData[resourceId]);
                inputstream.close ();
                return;
            }
            catch (Exception exception)
            {
                return;
            }
        }
    }

    public final void unloadResource (int resourceId)
    {
        // Drops the cache, so later reads of this file stream from the resource again.
        chunkData[resourceId] = null;
        System.gc ();
    }

    public final void readChunkInto (int chunkId, TextRenderer target, int resourceId)
    {
        if (resourceId == 3)
        {
            // File 3 is always cached first, so its chunks are read from memory.
            loadResource (3);
        }

        if (chunkData[resourceId] != null)
        {
            // Passes the shared buffer with the chunk's absolute offset. The streamed case below
            // passes a private copy starting at 0.
            target.load (chunkData[resourceId], 2 + chunkCounts[resourceId] * 4 + chunkOffsets[resourceId][chunkId]);
            return;
        }
        target.load (readChunkBytes (chunkId, resourceId), 0);
    }

    public final Image createImage (int chunkId, int resourceId)
    {
        Image image = null;
        // Chunk 3 of file 0 has no stored data. A plain white 240x304 image is built in its place.
        if (chunkId == 3 && resourceId == 0)
        {
            Image blankImage;
            Graphics graphics;
            (graphics = (blankImage = Image.createImage (240, 304)).getGraphics ()).setColor (16777215);
            graphics.fillRect (0, 0, 240, 304);
            return blankImage;
        }

        // Because chunk 3 is not stored, later ids in file 0 are shifted down by one. Requesting
        // chunk 5 reads stored entry 4.
        if (chunkId > 3 && resourceId == 0)
        {
            chunkId--;
        }

        try
        {
            if (chunkData[resourceId] != null)
            {
                // The image length is the next offset minus this one, so chunkId + 1 must exist in
                // the offset table.
                image = Image.createImage (chunkData[resourceId],
                        2 + chunkCounts[resourceId] * 4 + chunkOffsets[resourceId][chunkId],
                        chunkOffsets[resourceId][chunkId + 1] - chunkOffsets[resourceId][chunkId]);
            }
            else
            {
                byte[] dataBytes;
                image = Image.createImage ((dataBytes = readChunkBytes (chunkId, resourceId)), 0, dataBytes.length);
            }
        }
        catch (Exception exception)
        {
            // On failure the stack trace is printed and null is returned.
            exception.printStackTrace ();
        }

        return image;
    }

    public final void readResourceHeaders ()
    {
        for (int i = 0; i < 7; i++)
        {
            String resourcePath = RESOURCE_FILES[i];
            try
            {
                InputStream resourceStream = getClass ().getResourceAsStream (resourcePath);
                // header: chunk count (16-bit LE), then one 32-bit LE offset per chunk
                byte[] headerBytes = new byte[2];
                resourceStream.read (headerBytes);
                // Little-endian. The bytes 0x05, 0x01 give 5 + 256 = 261 chunks.
                chunkCounts[i] = headerBytes[0] & 255 | (headerBytes[1] & 255) << 8;
                chunkOffsets[i] = new int[chunkCounts[i]];

                byte[] offsetBytes = new byte[4];
                for (int handle = 0; handle < chunkCounts[i]; handle++)
                {
                    resourceStream.read (offsetBytes);
                    chunkOffsets[i][handle] = offsetBytes[0] & 255 | (offsetBytes[1] & 255) << 8
                            | (offsetBytes[2] & 255) << 16 | (offsetBytes[3] & 255) << 24;
                }

                // A file that is missing or unreadable is skipped. Its count stays 0 and its
                // offset table stays null, so later reads from it fail.
                resourceStream.close ();
                System.gc ();
            }
            catch (Exception exception)
            {
            }
        }
    }

    public final byte[] readChunkBytes (int chunkId, int resourceId)
    {
        byte[] data = null;
        try
        {
            InputStream inputStream;
            (inputStream = getClass ().getResourceAsStream (RESOURCE_FILES[resourceId]))
                    .skip (2 + chunkCounts[resourceId] * 4 + chunkOffsets[resourceId][chunkId]);
            // The size comes from the next offset, so the last offset entry cannot be read as a
            // chunk.
            data = new byte[chunkOffsets[resourceId][chunkId + 1] - chunkOffsets[resourceId][chunkId]];
            inputStream.read (data);
            inputStream.close ();
        }
        catch (Exception ex)
        {
        }
        System.gc ();
        // Returns null if the file could not be opened or the offsets were out of range.
        return data;
    }

    public final void keyPressed (int key)
    {
        // Records the key in GameSettings before the mask is updated.
        GameSettings.lastKeyCode = GameSettings.translateKey (key);
        // Replaces the held mask instead of adding to it, so a new press drops any keys held
        // before.
        keysHeld = mapKey (key);
    }

    public final void keyRepeated (int key)
    {
        // Repeats add to the mask, so a key that repeats stays held.
        keysHeld |= mapKey (key);
    }

    public final void keyReleased (int key)
    {
        // Marks every held key as released, so the next updateKeys clears all of them, not only
        // this one.
        keysReleased = keysHeld;
    }

    private final void updateKeys ()
    {
        // ignore keys for a couple of frames after the canvas is shown again
        if (inputBlocked)
        {
            // Copying held into previous makes keysPressed zero, so nothing counts as a new press
            // on the frame input unblocks.
            previousKeys = keysHeld;
            if (inputBlockFrames < 1)
            {
                inputBlockFrames++;
            }
            else
            {
                inputBlockFrames = 0;
                inputBlocked = false;
            }
        }

        // Bits that are down now but were not last frame. With previous 4 and held 4|16,
        // keysPressed is 16.
        keysPressed = ~previousKeys & keysHeld;
        if (keysReleased != 0)
        {
            // Held keys are cleared only after keysPressed has been computed, so a quick tap still
            // counts as pressed for one frame.
            keysHeld = 0;
        }

        keysReleased = 0;
        previousKeys = keysHeld;
    }

    private final void releaseSoftKeys ()
    {
        // Soft keys get a release on every frame they are held, so they act as single presses and
        // are cleared on the next frame.
        if ((keysHeld & 0x80000) != 0)
        {
            keyReleased (-6);
        }
        if ((keysHeld & 0x100000) != 0)
        {
            keyReleased (-7);
        }
    }

    private final int mapKey (int key)
    {
        // Unlisted codes map to 0 and register as nothing. Digits '1' to '9' take bits 7 to 15 in
        // order, and '0', '*' and '#' take bits 16 to 18.
        switch (key)
        {
            case -7:
                return 1048576;
            case -6:
                return 524288;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35: // '#'
                return 262144;
            case 42: // '*'
                return 131072;
            case 48: // '0'
                return 65536;
            case 49: // '1'
                return 128;
            case 50: // '2'
                return 256;
            case 51: // '3'
                return 512;
            case 52: // '4'
                return 1024;
            case 53: // '5'
                return 2048;
            case 54: // '6'
                return 4096;
            case 55: // '7'
                return 8192;
            case 56: // '8'
                return 16384;
            case 57: // '9'
                return 32768;
            default:
                return 0;
        }
    }

    /**
     * @return the digit 1-9 of the highest newly pressed number key, or 0
     */
    public final byte pressedDigit ()
    {
        byte d = 0;
        // 0xff80 keeps the bits for '1' to '9', and dividing by 128 moves them down to bits 0 to
        // 8. Counting shifts until the value is zero gives the highest bit's position plus one.
        // For '3', 512 / 128 = 4, the loop runs three times, and the result is 3.
        for (int keys = (keysPressed & 0xff80) / 128; keys != 0; keys >>= 1)
        {
            d++;
        }
        return d;
    }
}
