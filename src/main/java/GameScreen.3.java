/*
 * Runs the screen of a 9×9 number-puzzle game. A state machine changes state, and each change
 * loads or drops fonts and images, records completion statistics and unlocks further levels.
 * setState does the work for the state being entered, then moves the old gameState into
 * levelIndex. setupScreen is stepped through by the value of cursorDelay, and each value loads one
 * group of renderers once. writeSection and readSection share one fixed layout inside a 735-byte
 * record: settings at bytes 0–4, statistics from byte 5, and two saved-board slots at 149 and 442.
 * accessRecordStore rewrites one section of the first record in the "sudoku" store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most of the game's state is static and shared between instances, so releaseResources leaves the
 * class unusable until setupScreen loads everything again.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static final int[] palette = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0,
            6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580,
            14548992, 2398040, 1074326, 12044388};
    public static long currentTick;
    public static int charIndex;
    public boolean active;
    public boolean hasSecondSave;
    public boolean gridLinesOnly;
    public boolean altStyle = true;
    public TextRenderer menuLayer;
    public Cursor currentCursor;
    public Cursor boardView;
    public static Controller controller;
    private static boolean[] actionPending = {false, false, false, false};
    private static int previousState = -1;
    public String[] strings;
    public int[][] boardCells;
    public int[] chunkCounts;
    public byte[][] chunkData;
    public static int levelCount = 0;
    public static boolean redrawNeeded;
    /**
     * Current state; setState copies the state being left into levelIndex before storing the new
     * one here.
     */
    public static int gameState;
    public static int levelIndex;
    /**
     * Indexes the per-difficulty statistics arrays when it is below 5; values of 7 and above use
     * the second saved-board slot at 442, and 5 and 6 record no statistics.
     */
    public static int difficulty = 1;
    public int cursorDelay;
    public int currentStep;
    public static Board board = new Board();
    public static Graphics screenGraphics;
    public static Image bufferImage;
    public static Graphics offGraphics;
    public Image backImage;
    public Image overlayImage;
    // unlocked levels bitflags
    public static int unlockMask = 127;
    /**
     * Set by state 9 to i+8, which is 8 to 13, for the last timed unlock earned; state 18 plays
     * sound 4 when this or pendingExtra is non-zero.
     */
    public static int columnCount;
    /**
     * Set by state 9 to 1 or 2 when one of the last two pairs of levelLimits unlocks its bit.
     */
    public static int pendingExtra;
    public int[] gamesStarted;
    public int[] gamesCompleted;
    /**
     * Holds one entry per difficulty 0–4, as do gamesCompleted, totalTimes, timesForAverage, totalHints, averageScores
     * and gamesStarted; all seven are saved as ints in statistics order.
     */
    public int[] bestTimesSec;
    public int[] totalTimes;
    public int[] timesForAverage;
    public int[] totalHints;
    public int[] averageScores;
    public byte cursorStyle2;
    public byte cursorStyle;
    public byte digitStyle;
    public byte delayTicks;
    public static TextRenderer digitFont;
    public static TextRenderer textRenderer;
    public static TextRenderer bigFont;
    public static TextRenderer labelRenderer;
    public static TextRenderer hintFont;
    public static TextRenderer labelFont;
    public static TextRenderer gridLayer;
    public static Cursor bannerMenu;
    public static TextRenderer backLayer;
    public static Cursor dialogBox;
    public String titleText;
    public String message;
    public static boolean showCursorBands;
    public static boolean inputEnabled = false;
    public static boolean autoFill;
    public static boolean done;
    public static boolean gameRunning;
    public static boolean controlsHidden;
    public static int labelStyle;
    /**
     * These start as property keys; setupScreen step 10 replaces each one with the application
     * property value read from GloftPSDK.instance.
     */
    public static String[] platformUrls = {"URL-PSOL", "URL-BBRK", "URL-NYN", "URL-BRAIN", "URL-OPERATOR"};
    /**
     * Read by state 9 as eight pairs of (difficulty, minute limit); pair i unlocks bit i+7 of
     * unlockMask, and a limit of 0 means the pair is not timed.
     */
    public static final int[] levelLimits = {5, 0, 0, 0, 1, 15, 2, 30, 3, 45, 4, 0, 2, 0, 3, 0};
    public static final int MENU_SKILLS = 8 + MENU_COUNT + 1;
    public static int[] menuEntries = buildMenuTable();
    public static int targetScreen;
    public static boolean firstFrame = true;
    public boolean needsRedraw;
    public boolean active2;
    public short[][] cellFlags;
    public short[][] cellValues;
    public static int cursorX;
    public static int cursorY;
    public static int boardLeft;
    public static int boardTop;
    public int lastMoveScore;
    public short[] cellX;
    public short[] cellY;
    public static int bestScore;
    public static int subState;
    public static long elapsedMillis;
    public int hintsTaken;
    public int[] enteredCells;
    public int remaining;
    public int correctCount;
    public int inputMode;
    public static int BUTTON_STYLE_ALT = 5;
    public boolean dirty;
    public Image frameImage;
    public static int[] themeColors = {12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159, 14927682,
            14869595, 10919935, 16050276, 14536535};
    public static int animFrame;
    private static int[] flakeX;
    private static int[] flakeY;
    private static int[] flakeSpeed;
    private static int[] flakeDrift;
    private static byte[] bufferBytes;
    public static char[] charBuffer;
    public static int[] letterX;
    public static int[] letterY;
    public static int[] letterCurrentX;
    public boolean initialized;
    public boolean dialogOpen;
    public static int selectedCell;

    /**
     * Does the entry work for newState, then clears dirty and charIndex and records the state
     * being left in levelIndex. State 6 can redirect to 17 and return early; the nested call does
     * the bookkeeping then, so levelIndex ends up holding the state before 6.
     */
    public final void setState(int newState) {
        switch (newState) {
            // Entering state 5 stops the running game, moves textRenderer back to slot 0 and drops
            // menuLayer and its cursor so the memory can be reclaimed.
            case 5: {
                if (gameRunning) {
                    textRenderer.setSlotValue(1, 20);
                    textRenderer.prepareSlot(1, 0, -1, -1);
                }
                gameRunning = false;
                this.needsRedraw = true;
                redrawNeeded = true;
                textRenderer.selectSlot(0);
                if (this.menuLayer != null) {
                    this.menuLayer = null;
                    this.currentCursor = null;
                    System.gc();
                }
                // backImage is kept only when state 5 is entered from 14, 15 or 17; from any other
                // state it is dropped.
                if (gameState != 15 && gameState != 14 && gameState != 17) {
                    this.backImage = null;
                }
                if (gameState == 16) {
                    firstFrame = true;
                }
                break;
            }
            case 6: {
                // State 6 goes to 17 instead when entered from 5 and one of these holds: a saved
                // game exists in the slot for this difficulty (active for 4 or lower, hasSecondSave for 7
                // or higher), or difficulty 3 or 4 has bit 0x2000 or 0x4000 clear in unlockMask.
                if (gameState == 5 && (this.active && difficulty <= 4 || this.hasSecondSave && difficulty >= 7 || difficulty == 3 && (0x2000 & unlockMask) == 0 || difficulty == 4 && (0x4000 & unlockMask) == 0)) {
                    setState(17);
                    return;
                }
            }
            // State 6 has no break, so when it is not redirected it falls into this code: sound 5
            // plays unless targetScreen is MENU_SKILLS, and both step counters reset to 0.
            case 11: {
                if (targetScreen != MENU_SKILLS) {
                    GameScreen.playSound(5);
                }
                this.cursorDelay = 0;
                this.currentStep = 0;
                break;
            }
            case 7: {
                firstFrame = false;
                targetScreen = -1;
                if (this.overlayImage != null) {
                    this.overlayImage = null;
                    System.gc();
                }
                // The overlay image and resources 3 and 0 are released before resetSession starts
                // a new session.
                this.unloadResource(3);
                this.unloadResource(0);
                System.gc();
                this.resetSession();
                break;
            }
            case 8: {
                autoFill = false;
                this.currentStep = 0;
                this.inputMode = 4;
                // Difficulty 6 redraws the whole board and uses sub-state 1; the other
                // difficulties clear the highlight at the cursor and use sub-state 7. Both then
                // reset the cursor to the top-left cell.
                if (difficulty == 6) {
                    this.drawBoard(true);
                    this.setControlState(1);
                } else {
                    this.highlightRelated(cursorX, cursorY, false);
                    subState = 3;
                    this.setControlState(7);
                }
                cursorY = 0;
                cursorX = 0;
                this.drawCommandLabels((String)null, (String)null, (String)null, false);
                break;
            }
            case 9: {  //level complete

                // Elapsed time is truncated to whole seconds, so 899999 ms counts as 899 s and is
                // still under a 15-minute limit.
                int elapsed = (int)(GameScreen.elapsedMillis / 1000L);

                for (int i = 0; i < levelLimits.length / 2; ++i) {
                    // A pair is skipped when it names another difficulty, when its limit is
                    // non-zero and the time is not under limit*60, or when its bit i+7 is already
                    // set. Example: difficulty 2 solved in 1500 s passes pair 3, (2,30), because
                    // 1500 < 1800, and pair 6, (2,0), which has no time limit.
                    if (GameScreen.difficulty != GameScreen.levelLimits[2 * i] || elapsed >= GameScreen.levelLimits[2 * i + 1] * 60 && GameScreen.levelLimits[2 * i + 1] != 0 || (GameScreen.unlockMask & 1 << i + 8 - 1) != 0) continue;
                    GameScreen.unlockMask |= 1 << i + 8 - 1;
                    // Pairs 0–5 report through columnCount; pairs 6 and 7 report through
                    // pendingExtra. In the example above, pair 3 sets bit 0x400 and columnCount
                    // 11, then pair 6 sets bit 0x2000 and pendingExtra 1.
                    if (i < GameScreen.levelLimits.length / 2 - 2) {
                        GameScreen.columnCount = i + 8;
                        continue;
                    }
                    GameScreen.pendingExtra = i + 8 - 13;
                }
                // Difficulties 5 and 6 only show a fixed message; 7 and above clear the hasSecondSave
                // saved-slot flag but keep no statistics.
                if (GameScreen.difficulty > 4 && GameScreen.difficulty < 7) {
                    this.titleText = null;
                    this.message = this.strings[156];
                } else {
                    if (GameScreen.difficulty < 7) {
                        // A zero play count in gamesCompleted means this is the first completion, so the
                        // time is taken as the best time even if the stored value is lower.
                        if (elapsed < this.bestTimesSec[GameScreen.difficulty] || this.gamesCompleted[GameScreen.difficulty] == 0) {
                            this.bestTimesSec[GameScreen.difficulty] = elapsed;
                        }
                        this.totalTimes[GameScreen.difficulty] += elapsed;
                        this.timesForAverage[GameScreen.difficulty] += elapsed;
                        this.gamesCompleted[GameScreen.difficulty]++;
                        this.totalHints[GameScreen.difficulty] += this.hintsTaken;
                        if (this.remaining != 0) {
                            // Keeps a running mean of the percentage correctCount*100/remaining.
                            // Example: mean 80 over 2 games, then a game at 45/50 = 90, gives
                            // (80*2 + 90)/3 = 83 under integer division.
                            this.averageScores[GameScreen.difficulty] = (this.averageScores[GameScreen.difficulty] * (this.gamesCompleted[GameScreen.difficulty] - 1) + this.correctCount * 100 / this.remaining) / this.gamesCompleted[GameScreen.difficulty];
                        }
                        this.active = false;
                    } else {
                        this.hasSecondSave = false;
                    }
                    GameScreen.board.progress = 0;
                    // The "^^" pairs split the summary into parts for display: elapsed time, hints
                    // taken and percentage.
                    this.titleText = new StringBuffer().append("^^").append(this.formatTime(GameScreen.elapsedMillis / 1000L)).append("^^").append("^^").append(this.hintsTaken).append("^^").append("^^").append(this.remaining != 0 ? this.correctCount * 100 / this.remaining : 100).append("%").toString();
                    this.message = new StringBuffer().append(this.localizedString(74)).append(this.localizedString(82 + GameScreen.randomInt(5))).toString();
                }
                // Writes the statistics section, which also carries the unlock bits just set.
                this.accessRecordStore(1);
                if (this.menuLayer != null) {
                    this.menuLayer.release(0);
                    this.menuLayer = null;
                    this.currentCursor = null;
                    System.gc();
                }
                break;
            }
            case 10: {

                this.needsRedraw = true;
                this.active2 = true;
                break;
            }
            case 12: {
                firstFrame = false;
                targetScreen = -1;
                if (difficulty == 6) {
                    this.message = this.strings[91];
                    this.titleText = this.strings[92];
                    break;
                }
                if (difficulty == 7) {
                    this.message = this.strings[174];
                    this.titleText = null;
                    break;
                }
                if (difficulty == 4) {
                    this.message = this.strings[128];
                } else {
                    // Inserts the puzzle number after the first colon of string 65. Example:
                    // "Puzzle:" becomes "Puzzle: 12". If there is no colon, n is -1 and the number
                    // goes at the front.
                    int n = this.strings[65].indexOf(":");
                    this.message = new StringBuffer().append(this.strings[65].substring(0, n + 1)).append(" ").append(GameScreen.board.puzzleNumber).append(this.strings[65].substring(n + 1)).toString();
                }
                // 81 - remaining is shown as a count, taking 81 as the number of cells on the 9×9
                // board.
                this.titleText = new StringBuffer().append(this.localizedString(66)).append(":^^").append(this.localizedString(50 + GameScreen.difficulty)).append("^^").append(this.localizedString(68)).append(":^^").append(81 - this.remaining).append("^^").append(this.localizedString(70)).append(":^^").append(bestScore).toString();
                break;
            }
            case 14: {
                if (difficulty == 14) {
                    return;
                }
                // Settings are saved only when state 14 is entered with cursorDelay at exactly
                // 100.
                if (cursorDelay == 100) {
                    accessRecordStore(0);
                }
                break;
            }
            case 16: {
                this.initialized = false;
                this.dialogOpen = false;
                firstFrame = false;
                playSound(5);
                break;
            }
            case 17: {
                System.out.println("pre load111111111111111");
                this.needsRedraw = true;
                break;
            }
            case 18:
                firstFrame = false;
                if (columnCount != 0 || pendingExtra != 0) {
                    GameScreen.playSound(4);
                }
                break;
            case 19: {
                // animFrame starts at 0 when the current state is the expected one (7 while a game
                // runs, otherwise 20); from any other state it starts at 5.
                int expectedState = gameRunning ? 7 : 20;
                if (gameState == expectedState) {
                    animFrame = 0;
                } else {
                    animFrame = 5;
                }

                break;
            }
            case 20: {
                if (labelFont != null) {
                    labelFont.release(0);
                    labelFont = null;
                    System.gc();
                }
                break;
            }
            default:
                break;
        }

        // This runs for every state that does not return early, so the previous state in
        // levelIndex and the new gameState are always updated together.
        this.dirty = false;
        charIndex = 0;
        levelIndex = gameState;
        gameState = newState;
    }

    /**
     * Loads the image lazily; a failed load is ignored, so overlayImage stays null and the next
     * call tries again.
     */
    public final void loadAboutImage() {
        if (overlayImage == null) {
            try {
                overlayImage = Image.createImage("/about.png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds digitFont for the given digit style, which is also saved as settings byte 2.
     */
    public final void loadDigitFont(byte newStyle) {
        this.digitStyle = newStyle;
        digitFont = null;
        digitFont = new TextRenderer();
        // The chunk index is (digitStyle + 5) % 6, which shifts styles down by one and wraps around:
        // digitStyle 1 reads chunk 0, and digitStyle 0 reads chunk 5.
        this.readChunkInto(0 + (this.digitStyle + 6 - 1) % 6, digitFont, 4);
        digitFont.setSlotCount(5);
        digitFont.setSlotValue(0, 14);
        digitFont.setSlotValue(1, 8);
        digitFont.setSlotValue(2, 9);
        digitFont.setSlotValue(3, 10);
        // Only slots 0–3 get values and are prepared; slot 4 gets no value here.
        for (int i = 0; i <= 3; ++i) {
            digitFont.prepareSlot(i, 0, -1, -1);
        }
    }

    /**
     * Loads one group of resources for the current value of cursorDelay. The caller is expected to
     * step through -20, -10 and 10 to 80. The null checks make each step do nothing once its
     * renderers exist.
     */
    public final void setupScreen() {
        // Step -20 loads the headers, strings and resource 3, then sets up the menu layer with a
        // disabled cursor at (120,148).
        if (this.cursorDelay == -20) {
            this.readResourceHeaders();
            this.loadString(labelStyle < 0 ? 0 : labelStyle);
            this.loadResource(3);
            this.menuLayer = new TextRenderer();
            this.readChunkInto(0, this.menuLayer, 3);
            this.currentCursor = new Cursor(this.menuLayer);
            this.currentCursor.setFrame(0);
            this.currentCursor.setPosition(120, 148);
            this.currentCursor.enabled = false;
            return;
        }
        if (this.cursorDelay == -10) {
            boardLeft = 10;
            boardTop = 37;
            for (int i = 0; i < 9; ++i) {
                // Cells are 24 pixels apart, with 2 more pixels after every third cell. Example: i
                // = 4 gives 96 + 2 = 98, so the column is at x 108 and the row at y 135; i = 8
                // gives 196.
                int v = i * 24 + i / 3 * 2;
                this.cellX[i] = (short)(v + boardLeft);
                this.cellY[i] = (short)(v + boardTop);
            }
            if (gridLayer == null) {
                gridLayer = new TextRenderer();
                this.readChunkInto(9, gridLayer, 3);
                gridLayer.prepareSlot(0, 0, -1, -1);
                bannerMenu = new Cursor(gridLayer);
            }
            if (textRenderer == null) {
                textRenderer = new TextRenderer();
                this.readChunkInto(1, textRenderer, 3);
                textRenderer.setSlotCount(2);
                textRenderer.setSlotValue(0, 0);
                textRenderer.setSlotValue(1, 20);
                textRenderer.prepareSlot(0, 0, -1, -1);
            }
        } else {
            switch (this.cursorDelay) {
                case 10: {
                    for (int i = 0; i <= 4; ++i) {
                        // This overwrites the keys in place, so it must run only once; running it
                        // again would look up the fetched values as keys.
                        GameScreen.platformUrls[i] = ((MIDlet)GloftPSDK.instance).getAppProperty(GameScreen.platformUrls[i]);
                    }
                    if (digitFont == null) {
                        this.loadDigitFont(this.digitStyle);
                    }
                    return;
                }
                case 20: {
                    return;
                }
                case 30: {
                    if (hintFont == null) {
                        hintFont = new TextRenderer();
                        this.readChunkInto(6, hintFont, 3);
                    }
                    if (null != hintFont) {
                        hintFont.setSlotCount(2);
                        hintFont.setSlotValue(1, 8);
                        hintFont.setSlotValue(0, 11);
                        hintFont.prepareSlot(0, 0, -1, -1);
                    }
                    return;
                }
                case 40: {
                    this.loadSounds();
                    GameScreen.selectedCell = -1;
                    textRenderer.prepareSlot(1, 0, -1, -1);
                    return;
                }
                case 50: {
                    if (bigFont == null) {
                        bigFont = new TextRenderer();
                        this.readChunkInto(8, bigFont, 3);
                        labelRenderer = new TextRenderer();
                        this.readChunkInto(8, labelRenderer, 3);
                        labelRenderer.setSlotValue(0, 0);
                        labelRenderer.prepareSlot(0, 0, -1, -1);
                    }
                    return;
                }
                case 60: {
                    if (backLayer == null) {
                        backLayer = new TextRenderer();
                        this.readChunkInto(10, backLayer, 3);
                        dialogBox = new Cursor(backLayer);
                    }
                    return;
                }
                case 70: {
                    if (this.frameImage == null) {
                        this.frameImage = this.createImage(2, 3);
                    }
                    return;
                }
                case 80: {
                    if (labelFont == null) {
                        labelFont = new TextRenderer();
                        this.readChunkInto(7, labelFont, 3);
                        labelFont.prepareSlot(0, 0, -1, -1);
                        labelFont.currentSlot = -1;
                    }
                    if (this.cellFlags == null) {
                        // Both tables are loaded together, with cellFlags as the guard, from
                        // offsets 0 and 501 of the same board source.
                        this.cellFlags = GameScreen.board.loadTable(0, 0);
                        this.cellValues = GameScreen.board.loadTable(501, 0);
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Drops every buffer, renderer, cache, graphics context and the static board, so that all of
     * it can be collected. Afterwards any use of board, textRenderer or the string tables fails
     * until they are loaded again.
     */
    public final void releaseResources() {
        this.gridLinesOnly = false;
        this.chunkData = null;
        this.chunkCounts = null;
        this.boardCells = null;
        this.strings = null;
        this.cellX = null;
        this.cellY = null;
        this.averageScores = null;
        textRenderer = null;
        digitFont = null;
        gridLayer = null;
        hintFont = null;
        bannerMenu = null;
        GameScreen.selectedCell = -1;
        bigFont = null;
        labelRenderer = null;
        backLayer = null;
        dialogBox = null;
        labelFont = null;
        themeColors = null;
        charBuffer = null;
        letterX = null;
        letterY = null;
        letterCurrentX = null;
        menuEntries = null;
        actionPending = null;
        bufferBytes = null;
        flakeDrift = null;
        flakeSpeed = null;
        flakeX = null;
        flakeY = null;
        bufferImage = null;
        this.backImage = null;
        offGraphics = null;
        screenGraphics = null;
        board = null;
        System.gc();
    }

    /**
     * Stores n big-endian and returns the next free index. Example: 300 is written as 0, 0, 1, 44.
     */
    public final int writeInt(byte[] arr, int n, int index) {
        arr[index] = (byte)((n & 0xFF000000) >> 24);
        arr[index + 1] = (byte)((n & 0xFF0000) >> 16);
        arr[index + 2] = (byte)((n & 0xFF00) >> 8);
        arr[index + 3] = (byte)(n & 0xFF);
        return index + 4;
    }

    public final int readInt(byte[] arr, int index) {
        // Each byte is masked after shifting so that sign extension cannot spill into the higher
        // bytes; the four bytes 0, 0, 1, 44 read back as 300.
        return arr[index] << 24 & 0xFF000000 | arr[index + 1] << 16 & 0xFF0000 | arr[index + 2] << 8 & 0xFF00 | arr[index + 3] & 0xFF;
    }

    // Sections: 0 = settings, 1 = statistics, 2 = saved board, 3 = all of them
    public final void writeSection(byte[] arr, int index) {
        // Layout: bytes 0–4 are settings; bytes 5–144 are 5 difficulties × 7 ints; bytes 145–148
        // are unlockMask; each board slot takes 2 header bytes, then 81 cells × 3 bytes, then 12
        // ints, which is 293 bytes. That places the slots at 149 and at 442, and the second slot
        // ends exactly at byte 735.
        int n;
        switch (index) {
            default: {
                return;
            }
            case 3: {
                this.writeSection(arr, 1);
                this.writeSection(arr, 0);
                this.writeSection(arr, 2);
                return;
            }
            case 1: {
                int off = 5;
                // For difficulty 5 and above the statistics block is left as it is, and only
                // unlockMask is written at 145.
                if (GameScreen.difficulty >= 5) {
                    off = 145;
                } else {

                    for (int i = 0; i < 5; ++i) {
                        off = this.writeInt(arr, this.gamesStarted[i], off);
                        off = this.writeInt(arr, this.gamesCompleted[i], off);
                        off = this.writeInt(arr, this.bestTimesSec[i], off);
                        off = this.writeInt(arr, this.totalTimes[i], off);
                        off = this.writeInt(arr, this.timesForAverage[i], off);
                        off = this.writeInt(arr, this.totalHints[i], off);
                        off = this.writeInt(arr, this.averageScores[i], off);
                    }
                }

                this.writeInt(arr, GameScreen.unlockMask, off);
                return;
            }
            case 2: {
                // Sets the slot's in-progress flag (active, or hasSecondSave for difficulty 7 and above)
                // to whether the board has any progress; state 6 checks this flag before resuming.
                boolean isSafe = GameScreen.board.progress > 0;
                if (GameScreen.difficulty >= 7) {
                    this.hasSecondSave = isSafe;
                    n = 442;
                } else {
                    this.active = isSafe;
                    n = 149;
                }
                arr[n++] = (byte)GameScreen.board.progress;
                arr[n++] = (byte)GameScreen.difficulty;
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        if (GameScreen.board.solution[i][j] > 0) {
                            // The cell's solution value goes in the low bits, and bit 7 is set
                            // when the cell is not a given; an empty solution is saved as 0.
                            arr[n] = (byte)(GameScreen.board.solution[i][j] | (GameScreen.board.givens[i][j] > 0 ? 0 : 128));
                        } else {
                            arr[n] = 0;
                        }
                        ++n;
                        // The entry is saved as a 16-bit big-endian value in the next two bytes,
                        // so larger values stored by readSection can be kept.
                        arr[n] = (byte)((GameScreen.board.entries[i][j] & 0xFF00) >> 8);
                        ++n;
                        arr[n] = (byte)(GameScreen.board.entries[i][j] & 0xFF);
                        ++n;
                    }
                }
                // Time is saved in whole seconds, so any fraction of a second is lost when the
                // game is reloaded.
                n = this.writeInt(arr, (int)(GameScreen.elapsedMillis / 1000L), n);
                n = this.writeInt(arr, bestScore, n);
                n = this.writeInt(arr, this.hintsTaken, n);
                for (int i = 0; i < 3; ++i) {
                    n = this.writeInt(arr, this.enteredCells[i], n);
                }

                n = this.writeInt(arr, this.correctCount, n);
                n = this.writeInt(arr, GameScreen.board.puzzleNumber, n);
                n = this.writeInt(arr, this.remaining, n);
                for (int i = 0; i < 3; ++i) {
                    n = this.writeInt(arr, Board.counters[i], n);
                }

                return;
            }
            case 0: {
                // The low nibble holds cursorStyle2 and bit 4 holds controlsHidden.
                arr[0] = this.cursorStyle2;
                byte by = arr[0];
                arr[0] = (byte)(by &= 0xF);
                by = arr[0];
                arr[0] = (byte)(by |= (byte)((GameScreen.controlsHidden ? 1 : 0) << 4));
                arr[1] = this.cursorStyle;
                byte by2 = arr[1];
                arr[1] = (byte)(by2 &= 0xF);
                by2 = arr[1];
                // Addition binds tighter than the shift, so showCursorBands lands in bit 5 and
                // inputEnabled in bit 4, above the cursorStyle nibble.
                arr[1] = (byte)(by2 |= (byte)((showCursorBands ? 1 : 0) * 2 + (GameScreen.inputEnabled ? 1 : 0) << 4));
                arr[2] = this.digitStyle;
                arr[3] = this.delayTicks;
                // labelStyle is saved plus one; readSection takes the one off again, so an empty
                // record reads as -1.
                arr[4] = (byte)(GameScreen.labelStyle + 1);
                return;
            }
        }
    }

    /**
     * Reverses writeSection over the same offsets. The section order 1, 0, 2 matters only for
     * ordering: section 2 reads difficulty and section 0 reads nothing it depends on.
     */
    public final void readSection(byte[] arr, int index) {
        int n;
        switch (index) {
            default: {
                return;
            }
            case 3: {

                this.readSection(arr, 1);
                this.readSection(arr, 0);
                this.readSection(arr, 2);
                return;
            }
            case 1: {
                int off = 5;
                for (int i = 0; i < 5; ++i) {
                    this.gamesStarted[i] = this.readInt(arr, off);
                    off += 4;
                    this.gamesCompleted[i] = this.readInt(arr, off);
                    off += 4;
                    this.bestTimesSec[i] = this.readInt(arr, off);
                    off += 4;
                    this.totalTimes[i] = this.readInt(arr, off);
                    off += 4;
                    this.timesForAverage[i] = this.readInt(arr, off);
                    off += 4;
                    this.totalHints[i] = this.readInt(arr, off);
                    off += 4;
                    this.averageScores[i] = this.readInt(arr, off);
                    off += 4;
                }

                // The saved mask is ORed into the current one, so levels can be unlocked but a
                // load never locks one again.
                GameScreen.unlockMask |= this.readInt(arr, off);
                return;
            }
            case 2: {

                // The slot is chosen by the current difficulty before that difficulty is replaced
                // by the byte at start+1. The progress byte at start is read last, after clear()
                // has reset the board.
                int start = n = GameScreen.difficulty >= 7 ? 442 : 149;
                this.lastMoveScore = -10000;
                GameScreen.board.clear();
                GameScreen.board.loadState = 1;
                ++n;
                GameScreen.difficulty = arr[n];
                GameScreen.board.level = GameScreen.difficulty;
                ++n;
                int[][] nArray = new int[9][9];
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        GameScreen.board.solution[i][j] = 0xFF & arr[n++];
                        nArray[i][j] = (0xFF & arr[n++]) << 8;
                        nArray[i][j] |= 0xFF & arr[n++];
                        // Bit 7 clear marks a given: it is copied into givens and entries.
                        // Otherwise only the low five bits are kept as the solution, and the cell
                        // starts with no given.
                        if ((GameScreen.board.solution[i][j] & 0x80) == 0) {
                            GameScreen.board.givens[i][j] = GameScreen.board.solution[i][j];
                            GameScreen.board.entries[i][j] = (short)(byte)GameScreen.board.givens[i][j];
                            continue;
                        }
                        GameScreen.board.solution[i][j] &= 0x1F;
                        GameScreen.board.givens[i][j] = 0;
                    }
                }
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        // Non-given cells whose saved entry is 0–9 go through setEntry; anything
                        // else, including givens and larger values, is stored raw.
                        if (GameScreen.board.givens[i][j] == 0 && nArray[i][j] >= 0 && nArray[i][j] < 10) {
                            GameScreen.board.setEntry(i, j, nArray[i][j]);
                            continue;
                        }
                        GameScreen.board.entries[i][j] = (short)nArray[i][j];
                    }
                }
                // The empty count is rebuilt from the restored entries: every cell at 0 or below
                // counts as empty.
                GameScreen.board.emptyCount = 0;
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        if (GameScreen.board.entries[i][j] > 0) continue;
                        GameScreen.board.emptyCount++;
                    }
                }
                GameScreen.board.progress = 0xFF & arr[start];
                GameScreen.elapsedMillis = this.readInt(arr, n) * 1000;
                n += 4;
                GameScreen.bestScore = this.readInt(arr, n);
                n += 4;
                this.hintsTaken = this.readInt(arr, n);
                n += 4;

                for (int i = 0; i < 3; ++i) {
                    this.enteredCells[i] = this.readInt(arr, n);
                    n += 4;
                }

                this.correctCount = this.readInt(arr, n);
                n += 4;
                GameScreen.board.puzzleNumber = this.readInt(arr, n);
                n += 4;
                this.remaining = this.readInt(arr, n);
                n += 4;

                for (int i = 0; i < 3; ++i) {
                    Board.counters[i] = this.readInt(arr, n);
                    n += 4;
                }

                return;
            }
            case 0: {

                // The nibbles and bits are unpacked in the same places where section 0 of
                // writeSection packs them.
                this.cursorStyle2 = (byte)(arr[0] & 0xF);
                GameScreen.controlsHidden = arr[0] >> 4 != 0;
                this.cursorStyle = (byte)(arr[1] & 0xF);
                // Bit 5 is showCursorBands and bit 4 is inputEnabled, matching the shift in writeSection.
                showCursorBands = (arr[1] & 0x20) != 0;
                GameScreen.inputEnabled = (arr[1] & 0x10) != 0;
                this.digitStyle = arr[2];
                this.delayTicks = arr[3];
                labelStyle = arr[4] - 1;
                // Both display flags are derived from cursorStyle. Example: style 3 sets gridLinesOnly,
                // because 3 > 2, and altStyle, because 3 % 3 is 0.
                this.gridLinesOnly = this.cursorStyle > 2;
                this.altStyle = this.cursorStyle % 3 == 0;
                return;
            }
        }
    }

    /**
     * Writes section index into the first record of the "sudoku" store, creating the store if
     * needed. Only one record is ever used.
     */
    public final void accessRecordStore(int index) {
        // Boards at difficulty 5 or 6 are never saved.
        if (index == 2 && (GameScreen.difficulty == 6 || GameScreen.difficulty == 5)) {
            return;
        }
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        // A new buffer is zero-filled, so when no record exists yet the sections not written are
        // stored as zeros.
        byte[] arr = new byte[735];
        try {
            recordEnumeration = (recordStore = RecordStore.openRecordStore("sudoku", true)).enumerateRecords(null, null, false);
            // If a record exists, it is read, only the requested section is overwritten in place,
            // and the whole 735 bytes are written back, so the other sections keep their values.
            if (recordEnumeration.hasNextElement()) {
                int recordID = recordEnumeration.nextRecordId();
                byte[] record = recordStore.getRecord(recordID);
                this.writeSection(record, index);
                recordStore.setRecord(recordID, record, 0, 735);
            } else {
                this.writeSection(arr, index);
                recordStore.addRecord(arr, 0, 735);
            }
        }
        catch (Exception e) {
            // Any failure to open, read or write ends the save silently, and nothing is written.
            return;
        }
        finally {
            // Closing runs on every path. If opening failed, recordStore is null, the close
            // throws, and that exception is caught and printed here.
            try {
                recordStore.closeRecordStore();
                recordEnumeration.destroy();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
