/*
 * Runs a 176 by 208 pixel Sudoku game as a full-screen canvas with its own loop. run() repaints
 * about every 60 ms, and paint() calls tick(), which turns key callbacks into per-frame bit masks
 * and dispatches on the static state number to a handler that reads input and draws into an
 * off-screen buffer. Resources come from indexed .dat files loaded one stage per frame. One
 * 735-byte record store entry holds the settings, the statistics and two saved games. During play
 * a cached board image is patched only where cells change and is copied out under the cursor and
 * overlays each frame.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SudokuCanvas extends GameCanvas implements Runnable {
    /**
     * Colour table used by index throughout. Entry 18 fills plain screen backgrounds and bars,
     * entry 16 draws separator lines and selection bars, and entries 0, 1, 2, 5 and 6 are the cell
     * fills chosen in drawCell.
     */
    public static final int[] PALETTE = {16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505,
            8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035,
            11912580, 14548992, 2398040, 1074326, 12044388};
    /**
     * Incremented once per pass of the loop in run(). Its low bits time all blinking; for example
     * (frameCount & 0xf) > 7 is true for 8 of every 16 frames.
     */
    public static long frameCount;
    /**
     * Typewriter and scroll counter. drawCharacterDialog reveals five characters per increment and
     * treats 0 as the first frame, when the backdrop is redrawn. setState and several handlers
     * reset it to restart the text.
     */
    public static int textCounter;
    /**
     * When true, the next refreshBoard rebuilds the whole board image from the background, cells
     * and highlights instead of repainting only dirty and flashing cells. It is static so that
     * code outside a game can ask for a rebuild.
     */
    private static boolean boardInvalid = false;
    /**
     * Whether the normal save slot (record byte 149) holds an unfinished game; hasSavedSuperGame
     * does the same for the slot at byte 442 used by modes 7 and up. Both are set by
     * checkSavedGames and saveData section 2, and they hide or preselect menu rows.
     */
    public boolean hasSavedGame;
    public boolean hasSavedSuperGame;
    /**
     * Makes option and promo screens reload their costly assets (background sprite, font preview,
     * splash sprite) on the next redraw. handleMenuInput sets it on every value change except in
     * menu 121.
     */
    public boolean menuDirty;
    /**
     * True for grid styles 3 to 5: cells are separated by the ruled lines from drawGridLines
     * instead of the block image. It is always set together with transparentCells wherever
     * gridStyle changes.
     */
    public boolean lineGrid;
    /**
     * True for grid styles 0 and 3 (gridStyle % 3 == 0). Cells then show the background image,
     * digits take their colour from palettes 8, 9 and 10, and highlightRegion and moveHighlight
     * return at once.
     */
    public boolean transparentCells = true;
    public Sprite splashSprite;
    public Animation splashAnim;
    public Sprite menuSprite;
    public Animation menuAnim;
    /**
     * Start time of the current frame. run() paces the loop against it and adds the elapsed time
     * to playTime; showNotify resets it so that time spent hidden is not counted.
     */
    public static long frameStart;
    /**
     * Off-screen 176 by 208 buffer that every screen draws into through gfx. paint copies it to
     * the display in one call.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, tick does nothing, so neither
     * input nor game logic advances.
     */
    public static boolean paused;
    /**
     * Only its low byte is a countdown, decremented once per processCheats call while non-zero.
     * Completing a sequence masks the value with 0x10a.
     */
    public static int cheatTimer = 0;
    private static boolean cheatActive;
    private static boolean[] cheatsTriggered = {false, false, false, false};
    /**
     * Each row is a sequence of key masks from keyToMask. The first mask selects the row, so rows
     * must begin with different keys.
     */
    private int[][] cheatSequences;
    private int cheatCount;
    /**
     * Row of cheatSequences being matched, or -1 until the first key after the arming key picks
     * one.
     */
    private static int cheatIndex = -1;
    private static int cheatStep = 0;
    /**
     * Strings of the current language, indexed by fixed text ids and loaded by loadTexts. The
     * credits and tutorial code treat '^' inside them as a line separator.
     */
    public String[] texts;
    /**
     * For each resource file, the offset of each item measured from the end of the header. The
     * header is 2 + 4 * count bytes, so item i of a file with 10 items starts at byte 42 +
     * resOffsets[file][i].
     */
    public int[][] resOffsets;
    public int[] resCounts;
    /**
     * Indexed by the file numbers passed to loadResource, loadSprite and loadImage. Files 1
     * (sounds) and 2 (texts) are streamed directly rather than cached.
     */
    public static final String[] RESOURCE_FILES = {"/bg.dat", "/sound.dat", "/text.dat", "/res.dat", "/font.dat",
            "/win.dat", "/ad.dat"};
    /**
     * Whole-file caches filled by loadResource; null means not loaded. Entries are dropped to free
     * memory once their items have been extracted, as with file 6 after the promo images.
     */
    public byte[][] resData;
    /**
     * Held keys as of the previous frame; updateKeys derives keysPressed from the difference.
     */
    public static int prevKeys = 0;
    /**
     * Keys that went down this frame, meaning bits in keysHeld that were not in prevKeys. Handlers
     * set it to 0 to swallow input.
     */
    public static int keysPressed = 0;
    /**
     * Bit mask of keys counted as held. The key callbacks write it and each frame reads it; a
     * direction kept here makes the cursor repeat its move.
     */
    public static int keysHeld = 0;
    /**
     * Copy of keysHeld taken when a key is released. A non-zero value makes the next updateKeys
     * clear keysHeld after it has computed the presses.
     */
    public static int keysReleased = 0;
    /**
     * When set, tick does the key bookkeeping but skips the screen handler for one frame. The
     * following frame sees no new presses because prevKeys was synced to keysHeld. It is set after
     * expensive loads and screen switches.
     */
    public static boolean skipUpdate;
    private int skipCounter;
    /**
     * Screen number dispatched by updateState; -1 ends the loop in run(). Change it only through
     * setState, so that the transition side effects run and prevState stays correct.
     */
    public static int state;
    public static int prevState;
    /**
     * Play mode. Modes 1 to 4 keep statistics in the five-entry arrays and use the normal save
     * slot. Mode 5 runs the scripted tutorial. Modes 6 and 7 replace the item menu with a solution
     * check, and mode 7 becomes 8 once its checked grid is accepted.
     */
    public static int gameMode = 1;
    public int stepCounter;
    public int tutorialStep;
    /**
     * Shared puzzle model. values[x][y] > 0 is a digit, < 0 is a packed note word and 0 is empty;
     * givens[x][y] > 0 marks a clue, and solution holds the answer.
     */
    public static SudokuBoard board = new SudokuBoard();
    public static Graphics gfx;
    public static Image boardImage;
    public static Graphics boardGraphics;
    public Sprite backgroundSprite;
    public Image menuBackground;
    /**
     * Raw contents of /sol9.dat and /x.dat, read once while loading at fixed sizes of 40960 and
     * 4096 bytes.
     */
    public static byte[] puzzleData;
    public static byte[] extraData;
    public Image backgroundImage;
    public Image aboutImage;
    public Image[] promoImages;
    /**
     * Bits 0 to 12 unlock backgrounds 0 to 12, bit 13 (0x2000) unlocks mode 3 and bit 14 (0x4000)
     * unlocks mode 4. It starts at 127, so backgrounds 0 to 6 are open. loadData ORs the stored
     * mask into it, so bits are never lost.
     */
    public static int unlockMask = 127;
    /**
     * Set by setState(9) when a win unlocks something. newBackground is the displayed number of a
     * background (index + 1), and newMode is 1 or 2 for modes 3 or 4. State 18 announces each one
     * and clears it on confirm.
     */
    public static int newBackground;
    public static int newMode;
    /**
     * Statistics for modes 0 to 4, saved in record section 1 as seven big-endian ints per mode.
     */
    public int[] gamesStarted;
    public int[] gamesWon;
    public int[] bestTime;
    public int[] totalTime;
    public int[] winTime;
    public int[] itemUses;
    public int[] accuracy;
    /**
     * Mode 0: number keys enter digits directly. Mode 1: fire or key 5 opens entry and a number
     * key picks the digit. Mode 2: fire or key 5 opens entry, left and right cycle pickerDigit,
     * and confirm writes it.
     */
    public byte inputMode;
    /**
     * Ranges from 0 to 5. Values above 2 give a ruled grid, and multiples of 3 give transparent
     * cells.
     */
    public byte gridStyle;
    public byte fontStyle;
    /**
     * 0 makes pickBackground choose a random unlocked background for each game; n > 0 fixes
     * background n - 1.
     */
    public byte backgroundChoice;
    /**
     * Fonts and sprite sheets shared by every screen. They are static so they survive screen
     * changes, and each is loaded once during start-up or on first use.
     */
    public static Sprite digitFont;
    public static Sprite mainFont;
    public static Sprite dialogFont;
    public static Sprite menuFont;
    public static Sprite smallFont;
    public static Sprite uiSprites;
    public static Animation cursorAnim;
    public static Sprite characterSprite;
    public static Animation characterAnim;
    public String infoText;
    public String dialogText;
    public static boolean redrawOptionScreen;
    /**
     * Master sound switch; playSound does nothing while it is false.
     */
    public static boolean soundOn;
    public static boolean crossHighlight;
    /**
     * When set, refreshBoard asks the board for a hint and outlines board.hintCell, but only in
     * modes where hintsAllowed is true.
     */
    public static boolean autoHints = false;
    public static boolean hintsAllowed;
    /**
     * Whether the '*' item menu can open in state 7. Outside a game drawMainMenu reuses it as the
     * direction flag of its scrolling label.
     */
    public static boolean itemsAvailable;
    public static boolean noteModeAvailable;
    public static boolean canPause;
    public static boolean firstRun;
    public static boolean inGame;
    public static boolean promoSeen;
    /**
     * 0 normally, -1 when an item needing an empty cell was chosen on a clue, and -2 when the
     * coins do not cover the price. drawItemMenu picks the dialog text from it.
     */
    public static int itemError;
    /**
     * Stored in the record as language + 1, so a fresh zeroed record reads 0. The constructor's
     * decrement then yields -1, meaning no language has been chosen yet.
     */
    public static int language;
    /**
     * Holds application property names at start-up. loadNextResource replaces each name with the
     * property's value, which may be null.
     */
    public static String[] promoUrls = {"URL-PSOL", "URL-BBRK", "URL-NYN", "URL-OPERATOR"};
    /**
     * Pairs of (mode, minute limit). Pair i unlocks bit i + 7 when that mode is won within the
     * limit, and a limit of 0 means any time. Winning mode 1 in 600 seconds matches pair 2 (600 <
     * 15 * 60), sets bit 9 and reports newBackground 10.
     */
    public static final int[] UNLOCK_REQUIREMENTS = {5, 0, 0, 0, 1, 15, 2, 30, 3, 45, 4, 0, 2, 0, 3, 0};
    /**
     * Menu table read by offset. At a menu id, the low byte is the item count, bits 8 to 15 name
     * the parent menu and bits 16 up give the parent's row for menuBack. Each following item word
     * holds a text id in its low byte, a next menu in byte 1, a parameter in byte 2 and, in the
     * top byte, the index of an option list whose first word is its length.
     */
    public static int[] MENU_DATA = {0, 13062, 197, 201, 198, 199, 202, 200, 10, 7724, 87, 9386, 13101, 29369, 11070,
            55, 46, 106, 61, 6, 59, 152, 129, 15405, 134, 42, 3, 47, 48, 49, 2053, 50, 65587, 131124, 196661, 262198,
            133122, 458923, 458813, 3, 56, 57, 58, 329729, 754974782, 5, 50, 51, 52, 53, 54, 198664, 459, 17216, 17727,
            25214, 27573, 28865, 20056, 134, 201478, 59, 17216, 17727, 25214, 27573, 28865, 78593, 654311549, 144129,
            1191182459, 6, 80, 80, 80, 80, 80, 80, 406274, 89, 20826, 85505, 1392509033, 13, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 0, 209665, 1677721724, 6, 127, 127, 127, 127, 127, 127, 275201, 1828716738, 2, 135, 136,
            340737, 1828716739, 264193, 1946157241, 4, 187, 188, 189, 191, 2, 59, 42, 0, 0};
    /**
     * Offset of the current menu in MENU_DATA, or -1 during play.
     */
    public static int menuId;
    public static int prevMenuId;
    /**
     * Zero-based row in the current menu; it wraps at menuItemCount.
     */
    public static int menuSelection;
    /**
     * Current choice on an option screen, cycled modulo the option list length by left and right.
     */
    public static int optionValue;
    public static int menuItemCount;
    /**
     * Selects the scrolling main-menu layout. openMenu recomputes it from the menu id and plays
     * sound 5 when it turns off outside a game.
     */
    public static boolean mainMenuStyle = true;
    /**
     * Option screens 43, 67, 107 and 112 draw their text on the about image instead of a
     * background and grid preview, and put the value line at y 46 instead of 182.
     */
    public boolean plainOptionScreen;
    public String optionTitle;
    public String optionValueText;
    public String[] optionLines;
    public String[] optionValues;
    /**
     * Request to repaint screens that otherwise draw only once; the drawing method clears it after
     * it redraws.
     */
    public boolean needsRedraw;
    /**
     * Asks for the backdrop behind a popup (board or promo page) and the soft keys to be repainted
     * as well, not only the popup itself.
     */
    public boolean fullRedraw;
    /**
     * Screen and value currently prepared by setOptionScreen. A call with the same pair does
     * nothing, and -1 forces the next call to rebuild.
     */
    public int optionScreenId;
    public int optionScreenValue;
    /**
     * Scroll offset of the main menu in pixels. It is set to +8 or -8 on a move and halved every
     * frame.
     */
    public int menuScroll;
    /**
     * Sample boards for the font and grid previews, read with board.loadPreview from entries 0 and
     * 501.
     */
    public short[][] previewGiven;
    public short[][] previewValues;
    /**
     * Cursor column and row, each 0 to 8; board arrays are indexed [x][y] with them.
     */
    public static int cursorX;
    public static int cursorY;
    public static int gridLeft;
    public static int gridTop;
    /**
     * Frames left in a cursor slide, which starts at 3. During the checking sweep it instead
     * counts the two-frame step spent on each cell.
     */
    public int moveTimer;
    /**
     * Direction of the last cursor step on each axis: -1, 0 or 1. moveHighlight uses it to find
     * the cell that was just left.
     */
    public byte moveDx;
    public byte moveDy;
    /**
     * Cell and value of the last setCell. refreshBoard redraws that cell's notes when lastValue is
     * not the sentinel -10000.
     */
    public int lastCellX;
    public int lastCellY;
    public int lastValue;
    /**
     * Digit shown by the picker in input mode 2, from 0 to 9. It is reset to 5 whenever play
     * returns to playState 1.
     */
    public byte pickerDigit;
    /**
     * Pixel left edge of each column and top edge of each row: i * 18 + (i / 3) * 2, plus gridLeft
     * or gridTop. Column 4 is at 72 + 2 + 6 = 80.
     */
    public short[] cellX;
    public short[] cellY;
    /**
     * Step of play inside the game states: 1 idle, 2 cursor sliding, 3 entering a digit or note, 7
     * cell-by-cell sweep, 8 feedback after an entry, 9 solution check and 10 tutorial text.
     */
    public static int playState;
    public int backgroundIndex;
    /**
     * Currency spent on items. New games start with 20, 10, 0, 100 or 40 coins depending on the
     * mode.
     */
    public static int coins;
    /**
     * Item in effect: 0 none, 1 candidate list for the cursor cell, 2 reveal of a random empty
     * cell, 3 sweep that marks wrong cells. run() stops adding play time while it is non-zero.
     */
    public static int activeItem;
    public static boolean hasErrors;
    /**
     * Milliseconds of play, advanced by run() only in states 7 and 16 while no item is active and
     * the game is not paused. It is saved as whole seconds.
     */
    public static long playTime;
    public int itemsUsed;
    /**
     * 81 bits spread across three ints. Bit cell % 32 of word cell / 32 is set once any digit has
     * been entered in that cell.
     */
    public int[] firstTryMask;
    /**
     * Number of empty cells when the puzzle started; it is the denominator of the first-try
     * percentage.
     */
    public int initialEmpty;
    public int firstTryCorrect;
    /**
     * Set when the board changes, so that the next refreshBoard recomputes the hint.
     */
    public boolean hintDirty;
    public boolean boardChanged;
    /**
     * For each tutorial step, the low byte is a text id and byte 1 an alternative text for input
     * mode 0; -1 means no dialog. For example, 10014 splits into text 30 and alternative 39.
     */
    public static final int[] TUTORIAL_TEXTS = {0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41, 156, 33, 156, 34, -1, 35,
            36, 37, 38};
    public boolean tutorialWaiting;
    /**
     * Set by every setCell. updateGame saves section 2 once more than five seconds of play time
     * pass without a key, and then clears it.
     */
    public boolean unsaved;
    /**
     * Result of board.checkSolutions, kept between frames so that the check runs only once per
     * prompt.
     */
    public boolean solveChecked;
    /**
     * 4 means digits go into the cell. 0 to 3 select which of the four note positions the next
     * digit fills, and setPlayState(8) advances it after each entry.
     */
    public int noteSlot;
    /**
     * 0 means nothing to undo, 1 means the back key undoes the last entry, and 2 means the back
     * key reapplies it. updateGame swaps the stored and current values each time.
     */
    public int undoState;
    public int undoX;
    public int undoY;
    public int undoValue;
    public String candidatesText;
    /**
     * Frame countdown that drives the sweep's bottom-bar message. It restarts at 40; the message
     * appears at 39 and is cleared at 20.
     */
    public int sweepMessageTimer;
    /**
     * Frame counter for timed effects: the entry feedback ends after 27 frames and the reveal
     * blink at 39.
     */
    public static long effectTimer;
    /**
     * Thickness of the 10 grid lines. Nine 16-pixel cells plus 26 pixels of lines give the
     * 170-pixel grid length that drawGridLines fills.
     */
    public static final int[] GRID_LINE_WIDTHS = {3, 2, 2, 4, 2, 2, 4, 2, 2, 3};
    /**
     * Character poses for drawCharacterDialog. Pose p uses animation 2p while the text types and
     * 2p + 1 once it is done.
     */
    public static int POSE_WIN = 0;
    public static int POSE_INFO = 1;
    public static int POSE_ASK = 2;
    public static int POSE_TEACH = 3;
    /**
     * Dialog layouts. BOTTOM moves the band and character away from the cursor, MENU highlights a
     * row, CONFIRM hides the info band, and TUTORIAL and TUTORIAL_LOW place the speech box for
     * tutorial steps.
     */
    public static int LAYOUT_PLAIN = 0;
    public static int LAYOUT_BOTTOM = 1;
    public static int LAYOUT_MENU = 2;
    public static int LAYOUT_CONFIRM = 3;
    public static int LAYOUT_TUTORIAL = 4;
    public static int LAYOUT_TUTORIAL_LOW = 5;
    public boolean textComplete;
    public Image blockImage;
    /**
     * Cross-highlight colour for each of the 13 backgrounds, indexed by backgroundIndex.
     */
    public static int[] HIGHLIGHT_COLORS = {12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159,
            15576159, 14927682, 14869595, 10919935, 16050276, 14536535};
    /**
     * Popup size step: the width is 44 * popupScale and the height 52 * popupScale, capped at the
     * screen. State 19 counts it up to open a popup and down below 0 to close one.
     */
    public static int popupScale;
    /**
     * Modes of drawDemo. PLAIN and FLASH draw the solved cells of the range, FLASH also framing it
     * and blinking. SOLVE frames the top-left block and crosses out cells. SOLVE_NO_FRAME does the
     * same without the range frame.
     */
    public static int DEMO_PLAIN = 0;
    public static int DEMO_FLASH = 1;
    public static int DEMO_SOLVE = 2;
    public static int DEMO_SOLVE_NO_FRAME = 3;
    public long tutorialStart;
    /**
     * State of 100 confetti pieces. drawConfetti creates it on its first call after confettiReady
     * is cleared, and resetGame frees it.
     */
    private static int[] confettiX;
    private static int[] confettiY;
    private static int[] confettiSpeed;
    private static int[] confettiDrift;
    private static byte[] confettiType;
    private static int windDrift;
    private static int windTimer;
    private static boolean confettiReady = false;
    /**
     * When false, the confetti is redrawn in place without moving.
     */
    public static boolean confettiMoving = true;
    /**
     * One entry per visible character of the current credits page: glyph, resting x, y and current
     * x, filled by layoutCredits.
     */
    public static char[] creditChars;
    public static int[] creditTargetX;
    public static int[] creditY;
    public static int[] creditX;
    public static int creditCount;
    /**
     * Index of the character that starts farthest from its resting place; its arrival decides when
     * the page timer runs.
     */
    public static int creditFarthest;
    public boolean creditsStarted;
    public boolean creditsLayoutDone;
    /**
     * playTime at the last key press during play, used for the autosave delay. animateCredits also
     * writes it.
     */
    public static long lastInputTime;
    /**
     * Shared scratch value: the x position of the scrolling label in drawMainMenu, and the frame
     * countdown of a credits page.
     */
    public static long marqueeValue;
    /**
     * Start and end indexes of the credit text lines; the pair at 2n and 2n + 1 bounds line n.
     */
    public int[] lineBreaks;
    public static int creditPage;
    public static int creditPageCount;
    /**
     * Index of the sound that is playing, or -1.
     */
    public static int currentSound;
    /**
     * Counts consecutive requests for sound 0. More than two in a row are ignored until another
     * sound plays.
     */
    public static int repeatSoundCount;
    public Sound[] sounds;
    /**
     * Shared generator behind randomInt.
     */
    public static Random rng = new Random();

    /**
     * Creates empty tables, reads settings and statistics from the record store before any
     * resource is loaded, and prepares the start-up loading stages. run() must follow to show and
     * drive the canvas.
     */
    public SudokuCanvas() {
        super(false);
        new Object();
        // key sequences that toggle hidden features
        cheatSequences = new int[][]{{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096},
                {32768, 32768, 8192}};
        cheatCount = cheatSequences.length;
        resOffsets = new int[7][];
        resCounts = new int[7];
        resData = new byte[][]{null, null, null, null, null, null, null};
        stepCounter = 0;
        backgroundSprite = null;
        menuBackground = null;
        gamesStarted = new int[5];
        gamesWon = new int[5];
        bestTime = new int[5];
        totalTime = new int[5];
        winTime = new int[5];
        itemUses = new int[5];
        accuracy = new int[5];
        inputMode = 0;
        gridStyle = 0;
        fontStyle = 0;
        backgroundChoice = 0;
        optionTitle = new String();
        optionValueText = new String();
        needsRedraw = true;
        optionScreenId = -1;
        optionScreenValue = -1;
        cellX = new short[9];
        cellY = new short[9];
        itemsUsed = 0;
        firstTryMask = new int[]{0, 0, 0};
        initialEmpty = 0;
        firstTryCorrect = 0;
        hintDirty = false;
        boardChanged = false;
        undoState = 0;
        lineBreaks = new int[20];
        sounds = new Sound[10];
        // All layout code uses the whole 176 by 208 area.
        setFullScreenMode(true);
        // Settings come first, so language, font and grid style are known before loading; then the
        // statistics and the unlock mask.
        load(0);
        load(1);
        // -20 makes the first loadNextResource call read the resource index, the sounds and the
        // texts.
        stepCounter = -20;
        // Undoes the +1 used in storage. A fresh record gives -1, which marks a first run and
        // sends start-up to the language menu.
        language--;
        firstRun = language < 0;
        // Reads only the two slot flags; the saved boards themselves load when a game is
        // continued.
        checkSavedGames();
    }

    /**
     * Game loop. It makes the canvas current and creates the back buffer, then repaints until
     * state becomes -1, waiting out the rest of each 60 ms frame. On exit it stops sound, drops
     * resources and quits through GloftPSDK.
     */
    public final void run() {
        Display.getDisplay(GloftPSDK.instance).setCurrent(this);
        try {
            backBuffer = Image.createImage(176, 208);
            backGraphics = backBuffer.getGraphics();
        } catch (Exception e) {}
        frameStart = System.currentTimeMillis();
        state = 1;
        if (null == boardImage) {
            boardImage = Image.createImage(176, 208);
        }
        while (state != -1) {
            // Play time grows only while a game or the credits run undisturbed, so menus, active
            // items and pauses do not count.
            if ((state == 7 || state == 16) && activeItem == 0 && !paused) {
                playTime += System.currentTimeMillis() - frameStart;
            }
            frameStart = System.currentTimeMillis();
            frameCount += 1L;
            // serviceRepaints blocks until paint, and with it the whole frame's logic, has
            // finished, so exactly one logic step runs per pass.
            repaint();
            serviceRepaints();
            try {
                // Yields in a loop until 60 ms have passed since frameStart. This gives a fixed
                // step of about 16 frames per second whenever the frame itself was faster.
                while (System.currentTimeMillis() - frameStart < 60L) {
                    Thread.yield();
                }
            } catch (Exception e) {}
        }
        if (state == -1) {
            stopSound(currentSound);
            releaseAll();
            Display.getDisplay(GloftPSDK.instance).setCurrent(null);
        }
        GloftPSDK.quit();
    }

    /**
     * All game logic runs inside paint. tick draws the new frame into the back buffer, which is
     * then copied out with anchor 20 (top-left).
     */
    public final void paint(Graphics graphics) {
        tick(backGraphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * One frame: key bookkeeping, then the screen handler, then cheat matching, then the forced
     * soft-key release. Nothing runs while paused, and only the key bookkeeping runs while
     * skipUpdate stays set.
     */
    public final void tick(Graphics graphics) {
        if (paused) {
            return;
        }
        gfx = graphics;
        updateKeys();
        if (skipUpdate) {
            return;
        }
        updateState();
        processCheats();
        releaseSoftKeys();
    }

    public final void hideNotify() {
        paused = true;
        // Clearing the key masks keeps keys held while hidden from firing on return.
        keysPressed = 0;
        keysHeld = 0;
        if (soundOn && currentSound >= 0) {
            stopSound(currentSound);
        }
    }

    /**
     * On return it forces full redraws, drops one frame of input, and sends a running game to the
     * pause menu or the promo page to its popup, so play does not resume unseen.
     */
    public final void showNotify() {
        needsRedraw = true;
        fullRedraw = true;
        paused = false;
        textCounter = 0;
        skipUpdate = true;
        // A blinking option banner gets its screen redrawn, since the display contents may have
        // been lost while hidden.
        if (state == 14 && stepCounter > 1) {
            redrawOptionScreen = true;
        }
        frameStart = System.currentTimeMillis();
        // popupScale 4 is the full-size popup, so the menus opened below appear without the zoom.
        popupScale = 4;
        keysPressed = 0;
        keysHeld = 0;
        // A game that allows pausing, or whose pause popup was already open, returns to the pause
        // menu (19) in the in-game menu state.
        if (state == 7 && canPause || state == 19 && inGame) {
            openMenu(19);
            setState(10);
        }
        if (state == 20 || state == 19 && !inGame) {
            openMenu(121);
            setState(21);
        }
    }

    /**
     * The '#' key (mask 0x40000) arms matching on the main menu or during play. Each later press
     * must contain the next mask of the row chosen by the first press, and any mismatch disarms.
     * Completing a row toggles its flag, which is applied and cleared the next time the state is 5
     * or 7.
     */
    public final void processCheats() {
        if ((keysPressed & 0x40000) != 0) {
            if (state == 5 || state == 7) {
                cheatActive = true;
                cheatStep = 0;
                cheatIndex = -1;
            }
        } else if (cheatActive && keysPressed != 0) {
            if (cheatIndex == -1) {
                int i;
                // The first row whose opening mask is in this press wins. Row 0 starts with key 1
                // (mask 128), so '#' followed by 1, 3, 3, 3, 3 completes it.
                for (i = 0; i < cheatCount; i++) {
                    if ((keysPressed & cheatSequences[i][0]) != 0) {
                        cheatIndex = i;
                        break;
                    }
                }
                if (i == cheatCount) {
                    cheatActive = false;
                    return;
                }
            }
            if ((keysPressed & cheatSequences[cheatIndex][cheatStep]) != 0) {
                if (cheatStep == cheatSequences[cheatIndex].length - 1) {
                    cheatActive = false;
                    cheatsTriggered[cheatIndex] = !cheatsTriggered[cheatIndex];
                    cheatTimer &= 0x10a;
                } else {
                    cheatStep++;
                }
            } else {
                cheatActive = false;
            }
        }
        if (state == 7 || state == 5) {
            for (int i = 0; i < cheatCount; i++) {
                if (cheatsTriggered[i]) {
                    applyCheat(i);
                    cheatsTriggered[i] = false;
                }
            }
        }
        // Only the low byte counts down; higher bits stay until they are masked off.
        if ((cheatTimer & 0xff) > 0) {
            cheatTimer--;
        }
    }

    /**
     * Cheat 0 jumps straight to the win state during play, cheat 1 adds 1000 coins, and cheat 2
     * sets unlockMask to 65535, opening every background and mode.
     */
    private final void applyCheat(int cheat) {
        switch (cheat) {
            case 0:
                if (state == 7) {
                    setState(8);
                    return;
                }
                break;
            case 1:
                coins += 1000;
                return;
            case 2:
                unlockMask = 65535;
                break;
            default:
                break;
        }
    }

    /**
     * Streams one language's strings from /text.dat. It skips the 2-byte count, the 4-byte offset
     * table and the language's offset, then reads a one-byte string count followed by that many
     * readUTF strings. It returns 0 in every case; a read failure is only printed.
     */
    public final int loadTexts(int lang) {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/text.dat"));
            stream.skipBytes(2 + resCounts[2] * 4 + resOffsets[2][lang]);
            int count = stream.read() & 0xff;
            // Nulling every old string and running the collector before allocating keeps only one
            // language in memory at a time.
            if (texts != null) {
                for (int i = 0; i < count; i++) {
                    texts[i] = null;
                }
                texts = null;
                System.gc();
                Thread.yield();
            }
            texts = new String[count];
            for (int i = 0; i < count; i++) {
                texts[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(": Error while loading string").toString());
        }
        int hashPos;
        // Text 137 is the first credits page; its first '#' is replaced with the fixed text
        // appended below.
        if ((hashPos = texts[137].indexOf("#")) >= 0) {
            texts[137] = new StringBuffer().append(texts[137].substring(0, hashPos)).append("1.2.1")
                    .append(texts[137].substring(hashPos + 1)).toString();
        }
        return 0;
    }

    /**
     * Reads a whole resource file once into a buffer of fixed size chosen per file, and keeps it
     * in resData; later calls return at once. Only files 0, 3, 4, 5 and 6 get a buffer. The buffer
     * includes the header, which is why item offsets are shifted by 2 + 4 * count.
     */
    public final void loadResource(int file) {
        if (resData[file] == null) {
            try {
                InputStream resourceAsStream = getClass().getResourceAsStream(RESOURCE_FILES[file]);
                if (file == 3) {
                    resData[file] = new byte[49152];
                } else if (file == 0) {
                    resData[file] = new byte[136192];
                } else if (file == 4) {
                    resData[file] = new byte[4096];
                } else if (file == 6) {
                    resData[file] = new byte[20480];
                } else if (file == 5) {
                    resData[file] = new byte[33792];
                }
                // read may stop short, so it runs until the file ends or the buffer is full.
                for (int n = 0, r; (r = resourceAsStream.read(resData[file], n, resData[file].length - n)) > 0; n += r) {
                }
                resourceAsStream.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Loads the file if needed and hands the sprite the cached bytes together with the absolute
     * start of item id.
     */
    public final void loadSprite(int id, Sprite sprite, int file) {
        loadResource(file);
        if (resData[file] != null) {
            sprite.load(resData[file], 2 + resCounts[file] * 4 + resOffsets[file][id]);
        }
    }

    /**
     * Builds an Image from item id of a cached file, taking its length as the gap to the next
     * offset, so id + 1 must be a valid index. In file 0, id 3 is a plain white screen made in
     * code and ids above 3 are stored one slot lower. Returns null if decoding fails.
     */
    public final Image loadImage(int id, int file) {
        Image image = null;
        if (id == 3 && file == 0) {
            Image blank = Image.createImage(176, 208);
            Graphics graphics = blank.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            return blank;
        }
        if (id > 3 && file == 0) {
            id--;
        }
        try {
            if (resData[file] != null) {
                image = Image.createImage(resData[file], 2 + resCounts[file] * 4 + resOffsets[file][id],
                        resOffsets[file][id + 1] - resOffsets[file][id]);
            } else {
                loadResource(file);
                image = Image.createImage(resData[file], 2 + resCounts[file] * 4 + resOffsets[file][id],
                        resOffsets[file][id + 1] - resOffsets[file][id]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Reads only the header of each of the seven files: a little-endian 16-bit item count, then
     * that many little-endian 32-bit offsets. The bytes 10 00 00 00 give offset 16. A file that
     * fails to open keeps a count of 0 and null offsets.
     */
    public final void loadResourceIndex() {
        for (int file = 0; file < 7; file++) {
            String name = RESOURCE_FILES[file];
            try {
                DataInputStream resourceAsStream = new DataInputStream(getClass().getResourceAsStream(name));
                byte[] countBytes = new byte[2];
                resourceAsStream.readFully(countBytes);
                resCounts[file] = countBytes[0] & 0xff | (countBytes[1] & 0xff) << 8;
                resOffsets[file] = new int[resCounts[file]];
                byte[] offsetBytes = new byte[4];
                for (int i = 0; i < resCounts[file]; i++) {
                    resourceAsStream.readFully(offsetBytes);
                    resOffsets[file][i] = offsetBytes[0] & 0xff | (offsetBytes[1] & 0xff) << 8
                            | (offsetBytes[2] & 0xff) << 16 | (offsetBytes[3] & 0xff) << 24;
                }
                resourceAsStream.close();
                System.gc();
            } catch (Exception e) {}
        }
    }

    /**
     * Reads item id's bytes from the stream's current position. The caller must have skipped the
     * header and consumed the earlier items in order, as loadSounds does; the size is the gap to
     * the next offset.
     */
    public final byte[] readResource(int id, int file, InputStream stream) {
        byte[] data = null;
        try {
            data = new byte[resOffsets[file][id + 1] - resOffsets[file][id]];
            new DataInputStream(stream).readFully(data);
        } catch (Exception e) {}
        System.gc();
        return data;
    }

    /**
     * A new press replaces the held mask with this key alone, so only the latest key counts as
     * held.
     */
    public final void keyPressed(int keyCode) {
        keysHeld = keyToMask(keyCode);
    }

    /**
     * Repeats add to the held mask, which keeps directional movement going.
     */
    public final void keyRepeated(int keyCode) {
        keysHeld |= keyToMask(keyCode);
    }

    /**
     * Does not clear bits directly. It records the held mask so that the next updateKeys, after
     * computing presses, clears keysHeld; a tap shorter than a frame therefore still registers as
     * a press.
     */
    public final void keyReleased(int keyCode) {
        keysReleased = keysHeld;
    }

    /**
     * Runs once per frame. While skipUpdate is set, prevKeys is synced so that no press is seen,
     * and the flag clears on the second frame. Then keysPressed receives the new bits and a
     * pending release clears the held mask.
     */
    private final void updateKeys() {
        if (skipUpdate) {
            prevKeys = keysHeld;
            if (skipCounter < 1) {
                skipCounter++;
            } else {
                skipCounter = 0;
                skipUpdate = false;
            }
        }
        // A bit counts as pressed only on the first frame it appears: held 0x10 after a previous 0
        // gives pressed 0x10, and the next frame with the key still held gives 0.
        keysPressed = ~prevKeys & keysHeld;
        if (keysReleased != 0) {
            keysHeld = 0;
        }
        keysReleased = 0;
        prevKeys = keysHeld;
    }

    /**
     * Soft keys are treated as released one frame after they are seen, so each press acts only
     * once even while the key is held.
     */
    private final void releaseSoftKeys() {
        if ((keysHeld & 0x80000) != 0) {
            keyReleased(-6);
        }
        if ((keysHeld & 0x100000) != 0) {
            keyReleased(-7);
        }
    }

    /**
     * Maps key codes to single bits. -1 to -4 give 1, 2, 4 and 8, which move the cursor up, down,
     * left and right in handlePlayInput. -5 gives 16, -6 gives 0x80000 and -7 gives 0x100000. '#'
     * gives 0x40000, '*' 0x20000 and '0' 0x10000; '1' to '9' give 128 doubling up to 32768. Other
     * codes give 0.
     */
    private final int keyToMask(int keyCode) {
        switch (keyCode) {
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
            case 35:
                return 262144;
            case 42:
                return 131072;
            case 48:
                return 65536;
            case 49:
                return 128;
            case 50:
                return 256;
            case 51:
                return 512;
            case 52:
                return 1024;
            case 53:
                return 2048;
            case 54:
                return 4096;
            case 55:
                return 8192;
            case 56:
                return 16384;
            case 57:
                return 32768;
            default:
                return 0;
        }
    }

    // digit 1..9 of the pressed number key, 0 if none
    public final byte pressedDigit() {
        byte digit = 0;
        // Masks keys 1 to 9 and divides by 128, so key n becomes bit n - 1; counting right shifts
        // until zero gives n. Key 4 (1024) becomes 8, which takes four shifts. With several keys
        // down, the highest one wins.
        for (int bits = (keysPressed & 0xff80) / 128; bits != 0; bits >>= 1) {
            digit++;
        }
        return digit;
    }

    /**
     * Per-frame handler for the current screen. Each case reads keysPressed, draws into gfx and
     * may call setState. Any exception from a screen is swallowed, so a failing frame does not
     * stop the loop.
     */
    private final void updateState() {
        try {
            switch (state) {
                // Splash screen. It plays while resources load one stage per frame, then goes to
                // the sound prompt if a language is known and to the language menu otherwise.
                case 1:
                    loadNextResource();
                    if (!splashAnim.finished) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 208);
                        splashAnim.render(0, 0, 0, true);
                        // -15 matches no loading stage, so nothing more loads until the splash
                        // ends. -10 then lets the first frame of the next screen load the fonts
                        // and cell positions.
                        stepCounter = -15;
                        return;
                    }
                    splashSprite = null;
                    splashAnim = null;
                    System.gc();
                    stepCounter = -10;
                    if (language >= 0) {
                        setState(4);
                        return;
                    }
                    openMenu(1);
                    setState(3);
                    return;
                case 2:
                    // Loading screen. It runs ten frames, each loading stage 10 to 90 of
                    // loadNextResource and drawing one more digit of the progress block, then
                    // opens the main menu.
                    if (stepCounter < 100) {
                        loadNextResource();
                        drawLoading();
                        stepCounter += 10;
                        return;
                    }
                    setState(5);
                    return;
                case 3:
                    loadNextResource();
                    stepCounter = 0;
                    // The -7 key is ignored here, so a language must be chosen. The confirm keys
                    // continue to the sound prompt.
                    if ((keysPressed & 0x100000) == 0) {
                        handleMenuInput();
                    }
                    if ((keysPressed & 0x80810) != 0) {
                        setState(4);
                        return;
                    }
                    drawLanguageMenu();
                    return;
                // Sound prompt. Confirm turns sound on and the -7 key leaves it off; either way,
                // the main menu (id 8) opens after the loading screen.
                case 4:
                    loadNextResource();
                    stepCounter = 0;
                    gfx.setColor(PALETTE[18]);
                    gfx.setColor(PALETTE[18]);
                    gfx.setClip(0, 0, 176, 208);
                    gfx.fillRect(0, 0, 176, 208);
                    mainFont.drawText(gfx, texts[120], 88, 90, 3);
                    drawSoftKeys(gfx, texts[78], texts[77]);
                    if ((keysPressed & 0x180810) != 0) {
                        if ((keysPressed & 0x80810) != 0) {
                            soundOn = true;
                        }
                        currentSound = -1;
                        keysHeld = 0;
                        keysPressed = 0;
                        boardGraphics = null;
                        openMenu(8);
                        setState(2);
                    }
                    return;
                case 5:
                    // The board image is needed only during play; dropping it frees memory while
                    // in the menus.
                    if (boardImage != null) {
                        boardImage = null;
                        System.gc();
                    }
                    handleMenuInput();
                    if (state == 5) {
                        if (!mainMenuStyle) {
                            setOptionScreen(menuId, optionValue);
                            drawOptionScreen();
                            return;
                        }
                        drawMainMenu();
                        playSound(0);
                    }
                    return;
                // New game (state 6) or continued game (11). initGame runs one stage per frame for
                // stepCounter 10 to 70. Afterwards a continued game in a mode other than 4 goes
                // straight to play, the tutorial starts play in its text step, and the rest show
                // the intro dialog (state 12).
                case 6:
                case 11:
                    inGame = true;
                    if (stepCounter < 100) {
                        drawLoading();
                        initGame(state == 6);
                        stepCounter += 10;
                        return;
                    }
                    board.level = gameMode;
                    if (state != 6 && gameMode != 4) {
                        setState(7);
                        return;
                    }
                    if (gameMode == 5) {
                        setState(7);
                        setPlayState(10);
                        return;
                    }
                    setState(12);
                    return;
                case 7:
                    // Only the -6 key pressed alone opens the pause menu; combined presses are
                    // ignored.
                    if (keysPressed == 524288 && canPause) {
                        prevMenuId = 0;
                        openMenu(19);
                        if (menuId == 19) {
                            setState(19);
                        } else {
                            setState(10);
                        }
                    }
                    updateGame();
                    // When no free cells remain the grid is full, and the win state decides what
                    // follows.
                    if (board.freeCells == 0) {
                        setState(8);
                    }
                    // The '*' key opens the item shop, or in modes 6 and 7 the solution-check
                    // prompt. It is blocked while the candidate list shows and during the checking
                    // sweep.
                    if (itemsAvailable && activeItem != 1 && (keysPressed & 0x20000) != 0
                            && (activeItem != 3 || playState != 7)) {
                        if (gameMode != 6 && gameMode != 7) {
                            openMenu(26);
                        } else {
                            openMenu(97);
                        }
                        setState(10);
                    }
                    return;
                // Win screen. While the sweep (playState 7) is still marking cells it keeps
                // running. Once play is back in state 1, the board shows with confetti and a
                // blinking bar until key 5 or fire is pressed.
                case 8:
                    board.hintCell = -1;
                    if (playState == 7) {
                        updateGame();
                        if (playState == 1) {
                            playSound(1);
                            effectTimer = 0L;
                        }
                        return;
                    }
                    if (playState == 1) {
                        gfx.setClip(0, 0, 176, 208);
                        gfx.drawImage(boardImage, 0, 0, 20);
                        if (gameMode != 6) {
                            drawConfetti(gfx);
                            splashAnim.render(0, 0, 0, true);
                        }
                        drawHud();
                        if ((frameCount & 0xfL) > 7L) {
                            drawBottomBar(null, null, null, false);
                        } else {
                            drawBottomBar(null, texts[99], null, false);
                        }
                        if ((keysPressed & 0x810) != 0) {
                            confettiReady = false;
                            setState(9);
                            return;
                        }
                    }
                    return;
                // Results screen: the info band with its labels, after which any confirm key, or
                // mode 6 at once, goes to the unlock screen.
                case 9:
                    try {
                        if (gameMode != 6) {
                            consumeKeys();
                            drawCharacterDialog(backgroundImage, infoText, POSE_WIN, LAYOUT_PLAIN);
                            if (infoText != null) {
                                String labels = new StringBuffer().append(texts[81]).append("^^").append("^^")
                                        .append(texts[116]).append("^^").append("^^").append(texts[118]).toString();
                                mainFont.setCurrentPalette(8);
                                mainFont.drawString(gfx, labels, 8, 114, 20);
                                mainFont.setCurrentPalette(0);
                            }
                            drawSoftKeys(gfx, null, texts[102]);
                        }
                    } catch (Exception e) {}
                    if ((keysPressed & 0x80810) == 0 && gameMode != 6) {
                        return;
                    }
                    setState(18);
                    return;
                case 10:
                    // Mode 3 has no items, so the '*' menu only shows a message until any key is
                    // pressed.
                    if (menuId == 26 && gameMode == 3) {
                        consumeKeys();
                        dialogText = texts[119];
                        drawCharacterDialog(boardImage, null, POSE_ASK, LAYOUT_PLAIN);
                        if (keysPressed != 0) {
                            setState(7);
                        }
                        return;
                    }
                    handleMenuInput();
                    if (state != 10) {
                        return;
                    }
                    if (menuId == 26) {
                        drawItemMenu();
                    } else if (menuId == 97) {
                        // Check prompt of modes 6 and 7. Confirming records whether any cell is
                        // marked wrong and starts playState 9.
                        dialogText = gameMode == 7 ? texts[174] : texts[93];
                        drawCharacterDialog(boardImage, null, POSE_ASK, LAYOUT_CONFIRM);
                        drawSoftKeys(gfx, texts[78], texts[77]);
                        if ((keysPressed & 0x80810) != 0) {
                            board.hintStep = 0;
                            hasErrors = (SudokuBoard.errorMask[0] | SudokuBoard.errorMask[1]
                                    | SudokuBoard.errorMask[2]) != 0;
                            setPlayState(9);
                            setState(7);
                        } else if ((keysPressed & 0x100000) != 0) {
                            setState(7);
                        }
                    } else if (menuId != 107 && menuId != 112 && menuId != 67 && menuId != 69 && menuId != 98) {
                        drawPopupMenu();
                    } else {
                        setOptionScreen(menuId, optionValue);
                        drawOptionScreen();
                    }
                    // When the menu is left, memory is collected and the typing restarts, so the
                    // next screen types its dialog from the start.
                    if (state != 10) {
                        System.gc();
                        System.gc();
                        textCounter = 0;
                    }
                    return;
                case 12:
                    consumeKeys();
                    drawCharacterDialog(boardImage, infoText, POSE_INFO, LAYOUT_PLAIN);
                    drawSoftKeys(gfx, null, texts[102]);
                    if ((keysPressed & 0x80810) != 0) {
                        setState(7);
                    }
                    return;
                // Confirmation for the selected menu item. Item word 129, or arriving from the
                // unlock screen, restarts the game; 152 clears the board; 42 saves and returns to
                // the main menu.
                case 13:
                    {
                        boolean restart = MENU_DATA[menuId + menuSelection + 1] == 129 || prevState == 18;
                        boolean clearBoard = MENU_DATA[menuId + menuSelection + 1] == 152;
                        int textId;
                        if (restart) {
                            textId = gameMode == 6 ? 100 : 130;
                        } else if (clearBoard) {
                            textId = 158;
                        } else {
                            textId = 184;
                        }
                        dialogText = texts[textId];
                        drawCharacterDialog(prevState == 18 ? backgroundImage : boardImage, null, POSE_ASK,
                                LAYOUT_CONFIRM);
                        drawSoftKeys(gfx, texts[78], texts[77]);
                        if ((keysPressed & 0x80810) != 0) {
                            undoState = 0;
                            // Quit: saves the game slot, resets, and shows the main menu under the
                            // state 14 banner. For modes 7 and up the main menu starts on row 2.
                            if (MENU_DATA[menuId + menuSelection + 1] == 42) {
                                save(2);
                                resetGame();
                                openMenu(8);
                                setState(5);
                                stepCounter = 1;
                                setState(14);
                                if (gameMode >= 7) {
                                    menuSelection = 2;
                                }
                                return;
                            }
                            if (restart) {
                                if (gameMode == 8) {
                                    gameMode = 7;
                                }
                                setState(6);
                                return;
                            }
                            // Clearing keeps only the givens. Free and empty counts are recounted
                            // from the givens, all error bits and pending redraws are dropped, and
                            // the board is repainted.
                            if (clearBoard) {
                                hintDirty = true;
                                noteSlot = 4;
                                board.emptyCells = 0;
                                board.freeCells = 0;
                                for (int y = 0; y < 9; y++) {
                                    for (int x = 0; x < 9; x++) {
                                        if (board.givens[x][y] == 0) {
                                            board.freeCells++;
                                        }
                                        board.values[x][y] = (short) (byte) board.givens[x][y];
                                    }
                                }
                                SudokuBoard.errorMask[2] = 0;
                                SudokuBoard.errorMask[1] = 0;
                                SudokuBoard.errorMask[0] = 0;
                                board.dirtyCount = 0;
                                board.flashCount = 0;
                                board.emptyCells = board.freeCells;
                                drawBoard(false);
                                highlightRegion(cursorX, cursorY, true);
                                setState(7);
                                setPlayState(1);
                                noteSlot = 4;
                                updateSoftKeyBar();
                            }
                            return;
                        }
                        // The -7 key returns to the main menu when coming from the unlock path,
                        // and to the pause menu otherwise.
                        if ((keysPressed & 0x100000) != 0) {
                            if (prevState == 18) {
                                setState(5);
                                openMenu(8);
                                stepCounter = 1;
                                setState(14);
                                if (gameMode >= 7) {
                                    menuSelection = 2;
                                }
                                return;
                            }
                            setState(10);
                        }
                        return;
                    }
                // Transient banner screen. With stepCounter 0 or 1 it paints once and returns to
                // the previous state: 1 clears from the top, 0 only the bottom strip. Otherwise it
                // blinks a message under the option screen until stepCounter passes 140.
                case 14:
                    if (stepCounter <= 1) {
                        int top = stepCounter == 1 ? 0 : 179;
                        if (prevState == 20 && stepCounter == 0) {
                            top = 177;
                        }
                        gfx.setClip(0, top, 176, 208 - top);
                        if (menuId == 67) {
                            gfx.drawImage(aboutImage, 0, 0, 20);
                        } else {
                            gfx.setColor(PALETTE[18]);
                            gfx.fillRect(0, 0, 176, 208);
                        }
                        mainFont.drawString(gfx, texts[121], 88, 182, 17);
                        stepCounter = 0;
                        setState(prevState);
                        skipUpdate = true;
                    } else {
                        if (redrawOptionScreen) {
                            menuDirty = false;
                            drawOptionScreen();
                        }
                        gfx.setClip(0, 169, 176, 39);
                        String message = texts[122];
                        int hashPos;
                        // Text 122 holds two messages separated by '#' (code 35). Menus 67 and 81,
                        // and one menu per affected language, use the part after the separator.
                        if ((hashPos = message.indexOf(35)) >= 0) {
                            if (prevMenuId != 67 && prevMenuId != 81 && (language != 2 || prevMenuId != 98)
                                    && (language != 4 || prevMenuId != 107)) {
                                message = message.substring(0, hashPos);
                            } else {
                                message = message.substring(hashPos + 1);
                            }
                        }
                        if (prevMenuId != 67 && prevMenuId != 107 && prevMenuId != 112) {
                            gfx.setColor(PALETTE[18]);
                            gfx.setClip(0, 179, 176, 29);
                            gfx.fillRect(0, 179, 176, 29);
                        } else {
                            gfx.drawImage(aboutImage, 0, 0, 20);
                        }
                        // The message is visible for 7 of every 15 frames.
                        if (stepCounter % 15 > 7) {
                            mainFont.drawString(gfx, message, 88, 182, 17);
                        }
                        stepCounter++;
                        // Callers that start at 100 get 41 frames. Leaving the grid-style screen
                        // during a game rebuilds the board image in the new style.
                        if (stepCounter > 140) {
                            if (prevMenuId == 98 && inGame) {
                                boardInvalid = true;
                                refreshBoard();
                            }
                            if (!inGame) {
                                backgroundSprite = null;
                            }
                            optionScreenId = -1;
                            setState(prevState);
                            stepCounter = 0;
                            skipUpdate = true;
                        }
                    }
                    gfx.setClip(0, 0, 176, 208);
                    redrawOptionScreen = false;
                    return;
                // Exit prompt: confirm ends the loop, and the -7 key returns to the main menu on
                // row 7.
                case 15:
                    playSound(0);
                    drawMessageScreen(texts[182], texts[102], texts[103], PALETTE[18]);
                    if ((keysPressed & 0x80810) != 0) {
                        setState(-1);
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        menuSelection = 7;
                        setState(5);
                    }
                    return;
                // Credits run until the -7 key, which also frees the per-character arrays.
                case 16:
                    drawCredits();
                    drawSoftKeys(gfx, texts[103], null);
                    if ((keysPressed & 0x100000) != 0) {
                        creditChars = null;
                        creditTargetX = null;
                        creditY = null;
                        creditX = null;
                        System.gc();
                        setState(5);
                    }
                    return;
                // Shown before starting a game. Locked modes 3 and 4 show a message and return to
                // the menu; otherwise it warns that the saved game in the same slot will be
                // overwritten, and confirming clears that slot's flag and starts anew.
                case 17:
                    {
                        playSound(0);
                        String leftLabel = null;
                        String rightLabel = null;
                        String message = null;
                        boolean locked = false;
                        if (gameMode == 3 && (0x2000 & unlockMask) == 0) {
                            locked = true;
                            message = texts[165];
                            leftLabel = texts[102];
                        } else if (gameMode == 4 && (0x4000 & unlockMask) == 0) {
                            locked = true;
                            message = texts[166];
                            leftLabel = texts[102];
                        } else if (gameMode >= 7 && hasSavedSuperGame) {
                            message = texts[177];
                            leftLabel = texts[102];
                            rightLabel = texts[103];
                        } else if (hasSavedGame) {
                            message = texts[167];
                            leftLabel = texts[102];
                            rightLabel = texts[103];
                        }
                        // Drawn once, since the screen does not change until a key is pressed.
                        if (needsRedraw) {
                            drawMessageScreen(message, leftLabel, rightLabel, PALETTE[18]);
                            needsRedraw = false;
                        }
                        if ((keysPressed & 0x80810) != 0) {
                            if (locked) {
                                setState(5);
                                return;
                            }
                            if (gameMode >= 7) {
                                hasSavedSuperGame = false;
                            } else {
                                hasSavedGame = false;
                            }
                            setState(6);
                            return;
                        }
                        if ((keysPressed & 0x100000) != 0 && !locked) {
                            setState(5);
                        }
                        return;
                    }
                // Unlock announcements. With nothing left to announce it resets and saves, then
                // goes to the restart question (state 13), or back to the main menu for the
                // tutorial. Otherwise it shows the new background first and then the new mode,
                // each cleared by a confirm key.
                case 18:
                    if (newBackground == 0 && newMode == 0) {
                        resetGame();
                        save(2);
                        if (gameMode == 5) {
                            setState(5);
                            stepCounter = 1;
                            setState(14);
                            openMenu(8);
                            if (gameMode >= 7) {
                                menuSelection = 2;
                            }
                            return;
                        }
                        setState(13);
                        return;
                    }
                    gfx.setClip(0, 0, 176, 208);
                    gfx.drawImage(backgroundImage, 0, 0, 20);
                    drawBand(58, 78, 2205126);
                    if (newBackground > 0) {
                        mainFont.drawText(gfx, new StringBuffer().append(texts[168]).append(":^^^^")
                                .append(newBackground <= 11 ? texts[150] : texts[151]).append(" ")
                                .append(newBackground <= 11 ? newBackground - 4 : newBackground - 11).toString(), 88, 70, 17);
                        if ((keysPressed & 0x80810) != 0) {
                            newBackground = 0;
                            if (newMode > 0) {
                                playSound(4);
                            }
                        }
                    } else {
                        mainFont.drawText(gfx, new StringBuffer().append(texts[169]).append(":^^^^")
                                .append(newMode == 1 ? texts[53] : texts[54]).toString(), 88, 70, 17);
                        if ((keysPressed & 0x80810) != 0) {
                            newMode = 0;
                        }
                    }
                    drawConfetti(gfx);
                    drawFrameBars(0);
                    drawSoftKeys(gfx, null, texts[102]);
                    return;
                case 19:
                    {
                        // The popup is opening when entered from play or the promo page. Each
                        // frame popupScale moves one step. A key, or the scale passing 4 while
                        // opening or dropping below 0 while closing, hands over to the target: the
                        // pause menu or play in a game, the promo popup or page outside it.
                        boolean opening = prevState == (inGame ? 7 : 20);
                        fullRedraw = true;
                        drawPopupMenu();
                        if (keysPressed != 0 || opening && popupScale >= 4 || !opening && popupScale < 0) {
                            popupScale = 3;
                            if (inGame) {
                                setState(opening ? 10 : 7);
                            } else {
                                setState(opening ? 21 : 20);
                                if (!opening) {
                                    openMenu(114);
                                    optionValue = optionScreenValue;
                                    needsRedraw = false;
                                }
                            }
                        }
                        popupScale += opening ? 1 : -1;
                        return;
                    }
                // Promo pages. The -7 key opens the popup, left and right change the page through
                // menu 114, and the first visit stores promoSeen.
                case 20:
                    if ((keysPressed & 0x100000) != 0) {
                        setState(19);
                        openMenu(121);
                        return;
                    }
                    handleMenuInput();
                    if (state == 20) {
                        setOptionScreen(114, optionValue);
                        drawPromo(false);
                        if (!promoSeen) {
                            promoSeen = true;
                            save(0);
                            return;
                        }
                    }
                    return;
                // Popup menu over the promo page; the -7 key closes it through the zoom state.
                case 21:
                    if ((keysPressed & 0x100000) != 0) {
                        setState(19);
                        break;
                    }
                    handleMenuInput();
                    if (state == 21) {
                        drawPopupMenu();
                    }
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs the side effects of entering newState, then resets dialog typing and records prevState.
     * Inside the switch, state still holds the old value, which several cases test.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 5:
                // Leaving a game restores the menu font palette that initGame changed.
                if (inGame) {
                    mainFont.setPalette(1, 20);
                    mainFont.buildPalette(1, 0, -1, -1);
                    dialogFont.setPalette(0, 0);
                }
                inGame = false;
                needsRedraw = true;
                skipUpdate = true;
                mainFont.setCurrentPalette(0);
                if (splashSprite != null) {
                    splashSprite = null;
                    splashAnim = null;
                    System.gc();
                }
                // The background sprite is kept when returning from screens that showed it, and
                // freed otherwise.
                if (state != 15 && state != 14 && state != 17) {
                    backgroundSprite = null;
                }
                if (state == 16) {
                    mainMenuStyle = true;
                }
                break;
            case 6:
                // Coming from the main menu into a mode whose slot holds a saved game, or which is
                // still locked, diverts to the warning screen (17).
                if (state == 5 && (hasSavedGame && gameMode <= 4 || hasSavedSuperGame && gameMode >= 7
                        || gameMode == 3 && (0x2000 & unlockMask) == 0 || gameMode == 4 && (0x4000 & unlockMask) == 0)) {
                    setState(17);
                    return;
                }
                // falls through to the common game start
            case 11:
                // No start sound plays when restarting from the pause menu.
                if (menuId != 19) {
                    playSound(5);
                }
                stepCounter = 0;
                tutorialStep = 0;
                break;
            case 7:
                mainMenuStyle = false;
                menuId = -1;
                System.gc();
                updateSoftKeyBar();
                break;
            // Win. Mode 6 shows the board as it is; the other modes run the checking sweep
            // (activeItem 3, playState 7) from cell 0,0, which turns correct cells into clues
            // first.
            case 8:
                noteModeAvailable = false;
                tutorialStep = 0;
                noteSlot = 4;
                if (gameMode == 6) {
                    drawBoard(true);
                    setPlayState(1);
                } else {
                    highlightRegion(cursorX, cursorY, false);
                    activeItem = 3;
                    setPlayState(7);
                }
                cursorY = 0;
                cursorX = 0;
                drawBottomBar(null, null, null, false);
                break;
            case 9:
                {
                    // Unlocks and statistics are computed once, on entering the results.
                    int seconds = (int) (playTime / 1000L);
                    for (int i = 0; i < UNLOCK_REQUIREMENTS.length / 2; i++) {
                        // For each pair whose mode matches and whose limit is met, the bit is set
                        // if still clear. Pairs 0 to 5 unlock backgrounds (newBackground) and pairs 6
                        // and 7 unlock modes (newMode); the shift i + 8 - 1 is bit i + 7.
                        if (gameMode == UNLOCK_REQUIREMENTS[2 * i]
                                && (seconds < UNLOCK_REQUIREMENTS[2 * i + 1] * 60 || UNLOCK_REQUIREMENTS[2 * i + 1] == 0)
                                && (unlockMask & 1 << i + 8 - 1) == 0) {
                            unlockMask |= 1 << i + 8 - 1;
                            if (i < UNLOCK_REQUIREMENTS.length / 2 - 2) {
                                newBackground = i + 8;
                            } else {
                                newMode = i + 8 - 13;
                            }
                        }
                    }
                    if (gameMode > 4 && gameMode < 7) {
                        infoText = null;
                        dialogText = texts[154];
                    } else {
                        if (gameMode < 7) {
                            // The first win always sets the best time, because a stored best of 0
                            // would otherwise never be beaten.
                            if (seconds < bestTime[gameMode] || gamesWon[gameMode] == 0) {
                                bestTime[gameMode] = seconds;
                            }
                            totalTime[gameMode] += seconds;
                            winTime[gameMode] += seconds;
                            gamesWon[gameMode]++;
                            itemUses[gameMode] += itemsUsed;
                            // Running mean of the first-try percentage. With 3 wins counted, a
                            // stored 80 and this game's 50 give (80 * 2 + 50) / 3 = 70.
                            if (initialEmpty != 0) {
                                accuracy[gameMode] = (accuracy[gameMode] * (gamesWon[gameMode] - 1)
                                        + firstTryCorrect * 100 / initialEmpty) / gamesWon[gameMode];
                            }
                            hasSavedGame = false;
                        } else {
                            hasSavedSuperGame = false;
                        }
                        board.freeCells = 0;
                        infoText = new StringBuffer().append("^^").append(formatTime(playTime / 1000L)).append("^^")
                                .append("^^").append(itemsUsed).append("^^").append("^^")
                                .append(initialEmpty != 0 ? firstTryCorrect * 100 / initialEmpty : 100).append("%").toString();
                        // Text 74 followed by one of texts 82 to 86, chosen at random.
                        dialogText = new StringBuffer().append(text(74)).append(text(82 + randomInt(5))).toString();
                    }
                    // Saves the statistics and the unlock mask right away.
                    save(1);
                    if (splashSprite != null) {
                        splashSprite.setCacheMode(0);
                        splashSprite = null;
                        splashAnim = null;
                        System.gc();
                    }
                    break;
                }
            case 10:
                needsRedraw = true;
                fullRedraw = true;
                break;
            // Intro dialog. It shows a mode-specific greeting, with the puzzle number inserted
            // after the first ':' of text 65 for the numbered modes, and an info block listing
            // difficulty, the given cells (81 - initialEmpty) and the coins.
            case 12:
                mainMenuStyle = false;
                menuId = -1;
                if (gameMode == 6) {
                    dialogText = texts[91];
                    infoText = texts[92];
                    break;
                }
                if (gameMode == 7) {
                    dialogText = texts[172];
                    infoText = null;
                    break;
                }
                if (gameMode == 4) {
                    dialogText = texts[128];
                } else {
                    int colonPos = texts[65].indexOf(":");
                    dialogText = new StringBuffer().append(texts[65].substring(0, colonPos + 1)).append(" ")
                            .append(board.puzzleNumber).append(texts[65].substring(colonPos + 1)).toString();
                }
                infoText = new StringBuffer().append(text(66)).append(":^^").append(text(50 + gameMode)).append("^^")
                        .append(text(68)).append(":^^").append(81 - initialEmpty).append("^^").append(text(70))
                        .append(":^^").append(coins).toString();
                break;
            // Entering the banner with stepCounter 100 means a setting was committed, so the
            // settings are saved here.
            case 14:
                if (gameMode == 14) {
                    return;
                }
                if (stepCounter == 100) {
                    save(0);
                }
                break;
            // The credits restart their layout every time they are entered.
            case 16:
                creditsStarted = false;
                creditsLayoutDone = false;
                mainMenuStyle = false;
                playSound(5);
                break;
            case 17:
                needsRedraw = true;
                break;
            case 18:
                mainMenuStyle = false;
                if (newBackground == 0 && newMode == 0) {
                    break;
                }
                playSound(4);
                break;
            // A popup opened from play or the promo page starts at scale 0 and zooms in; from
            // anywhere else it starts at 5 and zooms out.
            case 19:
                if (state == (inGame ? 7 : 20)) {
                    popupScale = 0;
                    break;
                }
                popupScale = 5;
                break;
            // The promo screens free the small font; initGame reloads it later.
            case 20:
                if (smallFont != null) {
                    smallFont.setCacheMode(0);
                    smallFont = null;
                    System.gc();
                }
                break;
            default:
                break;
        }
        // Every transition restarts dialog typing.
        textComplete = false;
        textCounter = 0;
        prevState = state;
        state = newState;
    }

    /**
     * Loads /about.png once; a failure leaves it null, and the next call tries again.
     */
    public final void loadAboutImage() {
        if (aboutImage == null) {
            try {
                aboutImage = Image.createImage("/about.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Replaces the digit font with style n, taken from font.dat item (n + 5) % 6, so style 0 uses
     * item 5 and style 1 uses item 0. It then fills four palette slots from palettes 14, 8, 9 and
     * 10 and builds them.
     */
    public final void setFontStyle(byte style) {
        this.fontStyle = style;
        digitFont = null;
        digitFont = new Sprite();
        loadSprite(0 + (this.fontStyle + 6 - 1) % 6, digitFont, 4);
        digitFont.initPalettes(5);
        digitFont.setPalette(0, 14);
        digitFont.setPalette(1, 8);
        digitFont.setPalette(2, 9);
        digitFont.setPalette(3, 10);
        for (int i = 0; i <= 3; i++) {
            digitFont.buildPalette(i, 0, -1, -1);
        }
    }

    // loads one chunk of resources per call, selected by stepCounter
    public final void loadNextResource() {
        // Stage -20: the index of all resource files, the ten sounds, the texts of the known
        // language (or language 0), and the non-looping splash animation from res.dat.
        if (stepCounter == -20) {
            loadResourceIndex();
            loadSounds();
            currentSound = -1;
            loadTexts(language < 0 ? 0 : language);
            loadResource(3);
            splashSprite = new Sprite();
            loadSprite(0, splashSprite, 3);
            splashAnim = new Animation(splashSprite);
            splashSprite.frameData[(splashSprite.frameStarts[0] + 15) * 5 + 1] = 52;
            splashAnim.setAnimation(0);
            splashAnim.setPosition(88, 87);
            splashAnim.loop = false;
            return;
        }
        // Stage -10: fixes the grid origin at (6, 20) and loads the UI sprite sheet and the main
        // font. The method returns early only when the main font was loaded by this call.
        if (stepCounter == -10) {
            gridLeft = 6;
            gridTop = 20;
            for (int i = 0; i < 9; i++) {
                // Each cell takes 18 pixels, plus 2 more after each block of three, so row 3
                // starts 3 * 18 + 2 = 56 pixels below gridTop.
                int offset = i * 18 + i / 3 * 2;
                cellX[i] = (short) (offset + gridLeft);
                cellY[i] = (short) (offset + gridTop);
            }
            if (uiSprites == null) {
                uiSprites = new Sprite();
                loadSprite(8, uiSprites, 3);
                uiSprites.buildPalette(0, 0, -1, -1);
                cursorAnim = new Animation(uiSprites);
            }
            if (mainFont == null) {
                mainFont = new Sprite();
                loadSprite(1, mainFont, 3);
                mainFont.initPalettes(2);
                mainFont.setPalette(0, 0);
                mainFont.setPalette(1, 20);
                mainFont.buildPalette(0, 0, -1, -1);
                return;
            }
        } else {
            // Stages 10 to 90 follow the loading screen's stepCounter, which adds 10 per frame.
            switch (stepCounter) {
                case 10:
                    for (int i = 0; i <= 3; i++) {
                        // getAppProperty replaces each property name with its value, or null when
                        // the property is absent.
                        promoUrls[i] = GloftPSDK.instance.getAppProperty(promoUrls[i]);
                    }
                    if (digitFont == null) {
                        setFontStyle(fontStyle);
                        return;
                    }
                    break;
                case 20:
                    backgroundImage = Image.createImage(176, 208);
                    loadAboutImage();
                    return;
                case 30:
                    if (menuFont == null) {
                        menuFont = new Sprite();
                        loadSprite(5, menuFont, 3);
                    }
                    if (null != menuFont) {
                        menuFont.initPalettes(2);
                        menuFont.setPalette(1, 8);
                        menuFont.setPalette(0, 11);
                        menuFont.buildPalette(0, 0, -1, -1);
                        return;
                    }
                    break;
                case 40:
                    mainFont.buildPalette(1, 0, -1, -1);
                    return;
                case 50:
                    if (dialogFont == null) {
                        dialogFont = new Sprite();
                        loadSprite(7, dialogFont, 3);
                        return;
                    }
                    break;
                case 60:
                    if (characterSprite == null) {
                        characterSprite = new Sprite();
                        loadSprite(9, characterSprite, 3);
                        dialogFont.setPalette(0, 0);
                        characterAnim = new Animation(characterSprite);
                        return;
                    }
                    break;
                case 70:
                    if (blockImage == null) {
                        blockImage = loadImage(2, 3);
                        return;
                    }
                    break;
                case 80:
                    if (smallFont == null) {
                        smallFont = new Sprite();
                        loadSprite(6, smallFont, 3);
                        smallFont.buildPalette(0, 0, -1, -1);
                        smallFont.charSpacing = -1;
                    }
                    try {
                        InputStream extraStream = getClass().getResourceAsStream("/x.dat");
                        extraData = new byte[4096];
                        for (int n = 0, r; (r = extraStream.read(extraData, n, 4096 - n)) > 0; n += r) {
                        }
                        extraStream.close();
                        InputStream puzzleStream = getClass().getResourceAsStream("/sol9.dat");
                        puzzleData = new byte[40960];
                        for (int n = 0, r; (r = puzzleStream.read(puzzleData, n, 40960 - n)) > 0; n += r) {
                        }
                        puzzleStream.close();
                    } catch (Exception e) {}
                    // Preview boards load only once.
                    if (previewGiven == null) {
                        previewGiven = board.loadPreview(0, 0);
                        previewValues = board.loadPreview(501, 0);
                        return;
                    }
                    break;
                case 90:
                    // The promo pictures are the first three items of ad.dat; the file cache is
                    // dropped right after.
                    promoImages = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        promoImages[i] = loadImage(i, 6);
                    }
                    resData[6] = null;
                    System.gc();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops every large reference, static tables included, before the application quits. Nothing
     * may draw after this call.
     */
    public final void releaseAll() {
        lineGrid = false;
        resData = null;
        resCounts = null;
        resOffsets = null;
        texts = null;
        cellX = null;
        cellY = null;
        accuracy = null;
        mainFont = null;
        digitFont = null;
        uiSprites = null;
        menuFont = null;
        cursorAnim = null;
        sounds = null;
        currentSound = -1;
        dialogFont = null;
        characterSprite = null;
        characterAnim = null;
        smallFont = null;
        backBuffer = null;
        backGraphics = null;
        HIGHLIGHT_COLORS = null;
        creditChars = null;
        creditTargetX = null;
        creditY = null;
        creditX = null;
        MENU_DATA = null;
        cheatsTriggered = null;
        confettiType = null;
        confettiDrift = null;
        confettiSpeed = null;
        confettiX = null;
        confettiY = null;
        boardImage = null;
        backgroundImage = null;
        boardGraphics = null;
        gfx = null;
        board = null;
        backgroundSprite = null;
        menuBackground = null;
        System.gc();
    }

    /**
     * Writes value big-endian at offset and returns the offset just after it; 0x01020304 becomes
     * the bytes 1, 2, 3, 4.
     */
    public final int writeInt(byte[] data, int value, int offset) {
        data[offset] = (byte) ((value & ~0xffffff) >> 24);
        data[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        data[offset + 2] = (byte) ((value & 0xff00) >> 8);
        data[offset + 3] = (byte) (value & 0xff);
        return offset + 4;
    }

    /**
     * Reassembles four big-endian bytes. Masking after each shift undoes Java's sign extension of
     * negative bytes.
     */
    public final int readInt(byte[] data, int offset) {
        return data[offset] << 24 & ~0xffffff | data[offset + 1] << 16 & 0xff0000 | data[offset + 2] << 8 & 0xff00
                | data[offset + 3] & 0xff;
    }

    // section 0: settings, 1: statistics, 2: current game, 3: all
    public final void saveData(byte[] data, int section) {
        switch (section) {
            case 0:
                // Settings occupy bytes 0 to 4. The low nibble of byte 0 is inputMode and bit 4 is
                // promoSeen; the low nibble of byte 1 is gridStyle, with autoHints in bit 4 and
                // crossHighlight in bit 5. Then come the font, the background and language + 1.
                data[0] = inputMode;
                data[0] &= 0xf;
                data[0] |= (byte) ((promoSeen ? 1 : 0) << 4);
                data[1] = gridStyle;
                data[1] &= 0xf;
                data[1] |= (byte) ((crossHighlight ? 1 : 0) * 2 + (autoHints ? 1 : 0) << 4);
                data[2] = fontStyle;
                data[3] = backgroundChoice;
                data[4] = (byte) (language + 1);
                return;
            case 1:
                {
                    // Statistics start at byte 5: five modes of seven 4-byte ints make 140 bytes,
                    // then unlockMask sits at 145. Modes 5 and up write only the mask and leave
                    // the stored statistics untouched.
                    int offset = 5;
                    if (gameMode >= 5) {
                        offset = 145;
                    } else {
                        for (int mode = 0; mode < 5; mode++) {
                            offset = writeInt(data, gamesStarted[mode], offset);
                            offset = writeInt(data, gamesWon[mode], offset);
                            offset = writeInt(data, bestTime[mode], offset);
                            offset = writeInt(data, totalTime[mode], offset);
                            offset = writeInt(data, winTime[mode], offset);
                            offset = writeInt(data, itemUses[mode], offset);
                            offset = writeInt(data, accuracy[mode], offset);
                        }
                    }
                    writeInt(data, unlockMask, offset);
                    return;
                }
            case 2:
                {
                    // Game slot at byte 149 for modes below 7, or at 442 otherwise. It holds 1
                    // byte of free cells, 1 byte of mode, 3 bytes per cell and twelve ints, 293
                    // bytes in all, so the second slot ends exactly at the record length of 735.
                    boolean hasGame = board.freeCells > 0;
                    int offset;
                    if (gameMode >= 7) {
                        // A slot counts as saved while free cells remain; its free-cell byte
                        // doubles as the flag read by checkSavedGames.
                        hasSavedSuperGame = hasGame;
                        offset = 442;
                    } else {
                        hasSavedGame = hasGame;
                        offset = 149;
                    }
                    data[offset] = (byte) board.freeCells;
                    offset++;
                    data[offset] = (byte) gameMode;
                    offset++;
                    for (int x = 0; x < 9; x++) {
                        for (int y = 0; y < 9; y++) {
                            if (board.solution[x][y] > 0) {
                                // Solution digit with bit 7 marking a player cell: a player cell
                                // whose answer is 7 is stored as 0x87.
                                data[offset] = (byte) (board.solution[x][y] | (board.givens[x][y] > 0 ? 0 : 128));
                            } else {
                                data[offset] = 0;
                            }
                            offset++;
                            // values is stored as its full 16 bits, so negative note words
                            // survive.
                            data[offset] = (byte) ((board.values[x][y] & 0xff00) >> 8);
                            offset++;
                            data[offset] = (byte) (board.values[x][y] & 0xff);
                            offset++;
                        }
                    }
                    offset = writeInt(data, (int) (playTime / 1000L), offset);
                    offset = writeInt(data, coins, offset);
                    offset = writeInt(data, itemsUsed, offset);
                    for (int i = 0; i < 3; i++) {
                        offset = writeInt(data, firstTryMask[i], offset);
                    }
                    offset = writeInt(data, firstTryCorrect, offset);
                    offset = writeInt(data, board.puzzleNumber, offset);
                    offset = writeInt(data, initialEmpty, offset);
                    for (int i = 0; i < 3; i++) {
                        offset = writeInt(data, SudokuBoard.errorMask[i], offset);
                    }
                    break;
                }
            case 3:
                // Full record image, used when a record of the wrong size is replaced.
                saveData(data, 1);
                saveData(data, 0);
                saveData(data, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Inverse of saveData, using the same sections and offsets.
     */
    public final void loadData(byte[] data, int section) {
        switch (section) {
            case 0:
                inputMode = (byte) (data[0] & 0xf);
                promoSeen = data[0] >> 4 != 0;
                gridStyle = (byte) (data[1] & 0xf);
                crossHighlight = (data[1] & 0x20) != 0;
                autoHints = (data[1] & 0x10) != 0;
                fontStyle = data[2];
                backgroundChoice = data[3];
                language = data[4];
                // The derived grid flags are recomputed here rather than stored.
                lineGrid = gridStyle > 2;
                transparentCells = gridStyle % 3 == 0;
                return;
            case 1:
                {
                    int offset = 5;
                    for (int mode = 0; mode < 5; mode++) {
                        gamesStarted[mode] = readInt(data, offset);
                        offset += 4;
                        gamesWon[mode] = readInt(data, offset);
                        offset += 4;
                        bestTime[mode] = readInt(data, offset);
                        offset += 4;
                        totalTime[mode] = readInt(data, offset);
                        offset += 4;
                        winTime[mode] = readInt(data, offset);
                        offset += 4;
                        itemUses[mode] = readInt(data, offset);
                        offset += 4;
                        accuracy[mode] = readInt(data, offset);
                        offset += 4;
                    }
                    // ORed in, so bits already set in memory (initially 127) stay set.
                    unlockMask |= readInt(data, offset);
                    return;
                }
            case 2:
                {
                    int offset;
                    // The slot is chosen by the current gameMode, and gameMode is then replaced by
                    // the mode stored in that slot.
                    int start = offset = gameMode >= 7 ? 442 : 149;
                    lastValue = -10000;
                    board.reset();
                    board.solutionCount = 1;
                    offset++;
                    gameMode = data[offset];
                    board.level = gameMode;
                    offset++;
                    int[][] stored = new int[9][9];
                    for (int x = 0; x < 9; x++) {
                        for (int y = 0; y < 9; y++) {
                            board.solution[x][y] = 0xff & data[offset];
                            offset++;
                            stored[x][y] = (0xff & data[offset]) << 8;
                            offset++;
                            stored[x][y] |= 0xff & data[offset];
                            offset++;
                            // Without bit 7 the byte is a clue and becomes both given and value.
                            // With bit 7, the low 5 bits are the answer and the cell starts empty.
                            if ((board.solution[x][y] & 0x80) == 0) {
                                board.givens[x][y] = board.solution[x][y];
                                board.values[x][y] = (short) (byte) board.givens[x][y];
                            } else {
                                board.solution[x][y] &= 0x1f;
                                board.givens[x][y] = 0;
                            }
                        }
                    }
                    for (int x = 0; x < 9; x++) {
                        for (int y = 0; y < 9; y++) {
                            // Stored digits 0 to 9 of player cells go through setValue so that the
                            // board's bookkeeping runs. Note words, read back as unsigned 16 bits,
                            // are 32768 or more and are cast back to their negative short.
                            if (board.givens[x][y] == 0 && stored[x][y] >= 0 && stored[x][y] < 10) {
                                board.setValue(x, y, stored[x][y]);
                            } else {
                                board.values[x][y] = (short) stored[x][y];
                            }
                        }
                    }
                    board.emptyCells = 0;
                    for (int x = 0; x < 9; x++) {
                        for (int y = 0; y < 9; y++) {
                            if (board.values[x][y] <= 0) {
                                board.emptyCells++;
                            }
                        }
                    }
                    // The free-cell count is taken from the slot header, not recounted.
                    board.freeCells = 0xff & data[start];
                    playTime = readInt(data, offset) * 1000;
                    offset += 4;
                    coins = readInt(data, offset);
                    offset += 4;
                    itemsUsed = readInt(data, offset);
                    offset += 4;
                    for (int i = 0; i < 3; i++) {
                        firstTryMask[i] = readInt(data, offset);
                        offset += 4;
                    }
                    firstTryCorrect = readInt(data, offset);
                    offset += 4;
                    board.puzzleNumber = readInt(data, offset);
                    offset += 4;
                    initialEmpty = readInt(data, offset);
                    offset += 4;
                    for (int i = 0; i < 3; i++) {
                        SudokuBoard.errorMask[i] = readInt(data, offset);
                        offset += 4;
                    }
                    return;
                }
            case 3:
                loadData(data, 1);
                loadData(data, 0);
                loadData(data, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Writes one section into the single 735-byte record. An existing record is read, patched and
     * written back, so the other sections are kept; a new store gets a zeroed record holding only
     * this section. Games in modes 5 and 6 are never saved.
     */
    public final void save(int section) {
        if (section == 2 && (gameMode == 6 || gameMode == 5)) {
            return;
        }
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        byte[] data = new byte[735];
        try {
            store = RecordStore.openRecordStore("sudoku", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(nextRecordId);
                saveData(record, section);
                store.setRecord(nextRecordId, record, 0, 735);
            } else {
                saveData(data, section);
                store.addRecord(data, 0, 735);
            }
        } catch (Exception e) {
            return;
        } finally {
            // The store and enumeration are closed even after a failure; errors while closing are
            // only printed.
            try {
                store.closeRecordStore();
                enumeration.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-zero free-cell byte at the start of either slot marks a game that can be resumed.
     */
    public final void checkSavedGames() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("sudoku", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                if (record[149] != 0) {
                    hasSavedGame = true;
                }
                if (record[442] != 0) {
                    hasSavedSuperGame = true;
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                store.closeRecordStore();
                enumeration.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads one section from the record. A record of any other length is replaced instead by the
     * current in-memory state of all sections.
     */
    public final void load(int section) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("sudoku", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                byte[] record = store.getRecord(nextRecordId);
                if (record.length == 735) {
                    loadData(record, section);
                } else {
                    byte[] data = new byte[735];
                    saveData(data, 3);
                    store.setRecord(nextRecordId, data, 0, 735);
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                store.closeRecordStore();
                enumeration.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final String text(int index) {
        return texts[index];
    }

    /**
     * Switches to menu id, preselecting the row or option value that matches the current settings,
     * and remembers the previous menu for back navigation and the banner. menuDirty is false when
     * entering or leaving menu 121, so that popup does not reload the promo assets.
     */
    public final void openMenu(int id) {
        boolean wasMainMenu = mainMenuStyle;
        mainMenuStyle = id == 8 || (id == 51 || id == 1) && state == 5 || id == 78 || id == 30 || id == 36;
        if (!mainMenuStyle && wasMainMenu && !inGame) {
            playSound(5);
        }
        menuSelection = 0;
        if (id == 67) {
            optionValue = inputMode;
        } else if (id == 36 && hasSavedSuperGame) {
            menuSelection = 1;
        } else if (id == 81) {
            optionValue = backgroundChoice > 0 ? backgroundChoice - 1 : 0;
        } else if (id == 69) {
            if (!inGame) {
                backgroundSprite = null;
            }
            optionValue = fontStyle;
        } else if (id == 26) {
            itemError = 0;
        } else if (id == 8 && hasSavedGame) {
            // With a saved game, the main menu starts on its last item.
            menuSelection = (MENU_DATA[8] & 0xff) - 1;
        } else if (id == 107) {
            // Two-choice screens use value 0 for on and 1 for off.
            optionValue = crossHighlight ? 0 : 1;
        } else if (id == 112) {
            optionValue = autoHints ? 0 : 1;
        } else if (id == 1) {
            menuSelection = max(language, 0);
        } else if (id == 98) {
            if (!inGame) {
                backgroundSprite = null;
            }
            optionValue = gridStyle;
        } else {
            optionValue = 0;
        }
        menuDirty = id != 121 && menuId != 121;
        prevMenuId = menuId;
        menuId = id;
        needsRedraw = true;
    }

    /**
     * Visible item count. The stored count is reduced by one, dropping the last row, in menu 8
     * without a saved game, in menu 36 without a saved game in the second slot, and in menu 60
     * when hints are off.
     */
    public final int countMenuItems() {
        menuItemCount = MENU_DATA[menuId] & 0xff;
        if (!hasSavedGame && menuId == 8) {
            menuItemCount--;
        }
        if (!hasSavedSuperGame && menuId == 36) {
            menuItemCount--;
        }
        if (!hintsAllowed && menuId == 60) {
            menuItemCount--;
        }
        return menuItemCount;
    }

    /**
     * Shared menu navigation. Up and down change the row, left and right cycle option values, the
     * confirm keys act on the selected item according to the menu id, and the -7 key returns to
     * the parent. Only frames with at most one key bit are handled.
     */
    public final void handleMenuInput() {
        countMenuItems();
        // keysPressed & (keysPressed - 1) is zero only for zero or one set bit; 0x804 gives 0x800,
        // so that frame is ignored.
        if (menuItemCount != 0 && (keysPressed & keysPressed - 1) == 0) {
            // The top byte of the item word points at an option list whose first word is its
            // length.
            int subMenu = MENU_DATA[menuId + menuSelection + 1] >> 24;
            int optionCount = subMenu > 0 ? MENU_DATA[subMenu] : 0;
            if (menuId == 26 && (keysPressed & 0x4103) != 0) {
                textCounter = 0;
                textComplete = false;
            }
            if (optionCount > 0 && (keysPressed & 0x140c) != 0
                    || optionCount == 0 && menuItemCount > 0 && (keysPressed & 0x4103) != 0) {
                needsRedraw = true;
                menuDirty = menuId != 121;
            }
            if (optionCount > 0) {
                // Left is 0x404 (left or key 4) and right is 0x1008 (right or key 6). Adding
                // optionCount - 1 steps back without going negative, so 0 in a list of 3 becomes
                // 2. Screens with previews then show the state 14 banner.
                if ((keysPressed & 0x404) != 0) {
                    optionValue = (optionValue + optionCount - 1) % optionCount;
                    if (menuId == 81 || menuId == 69 || menuId == 98 || menuId == 114) {
                        stepCounter = 0;
                        setState(14);
                    }
                } else if ((keysPressed & 0x1008) != 0) {
                    optionValue = (optionValue + 1) % optionCount;
                    if (menuId == 81 || menuId == 69 || menuId == 98 || menuId == 114) {
                        stepCounter = 0;
                        setState(14);
                    }
                }
            }
            // Up is 0x101 (up or key 2) and down is 0x4002 (down or key 8). In the pause menu,
            // rows hidden for modes 5 and 6 are jumped over.
            if ((keysPressed & 0x101) != 0) {
                if (menuId == 19) {
                    if (menuSelection == 3 && gameMode == 5) {
                        menuSelection -= 2;
                    } else if (menuSelection == 3 && gameMode == 6 || !hasSavedGame && menuId == 8 && menuSelection == 0) {
                        menuSelection--;
                    }
                }
                menuSelection = (menuSelection + menuItemCount - 1) % menuItemCount;
                itemError = 0;
            } else if ((keysPressed & 0x4002) != 0) {
                if (menuId == 19) {
                    if (menuSelection == 0 && gameMode == 5) {
                        menuSelection += 2;
                    } else if (menuSelection == 1 && gameMode == 6
                            || !hasSavedGame && menuId == 8 && menuSelection == menuItemCount - 2) {
                        menuSelection++;
                    }
                }
                menuSelection = (menuSelection + 1) % menuItemCount;
                itemError = 0;
            }
            // Confirm is 0x80810: the -6 key, key 5 or the -5 key. A menu whose word is 0 only
            // goes back. Otherwise the item's next menu, parameter and text id drive the action
            // for this menu, and a non-zero next menu opens afterwards.
            if ((keysPressed & 0x80810) != 0) {
                if (MENU_DATA[menuId] == 0) {
                    openMenu(prevMenuId);
                    return;
                }
                int nextMenu = (MENU_DATA[menuId + menuSelection + 1] & 0xff00) >> 8;
                int param = (MENU_DATA[menuId + menuSelection + 1] & 0xff0000) >> 16;
                int textId = MENU_DATA[menuId + menuSelection + 1] & 0xff;
                switch (menuId) {
                    case 1:
                        // Changing the language saves the setting and reloads the strings at once.
                        if (menuSelection != language) {
                            language = menuSelection;
                            save(0);
                            loadTexts(language);
                        }
                        menuBack();
                        break;
                    case 8:
                        if (textId == 61) {
                            gameMode = 1;
                            setState(11);
                        }
                        if (textId == 87) {
                            gameMode = 6;
                            setState(6);
                        }
                        if (textId == 106) {
                            gameMode = 5;
                            setState(6);
                        }
                        if (textId == 62) {
                            optionScreenId = -1;
                            break;
                        }
                        if (textId == 55) {
                            setState(16);
                            break;
                        }
                        if (textId == 46) {
                            setState(15);
                            break;
                        }
                        if (textId == 185) {
                            setState(20);
                            stepCounter = 1;
                            setState(14);
                            mainMenuStyle = false;
                            playSound(5);
                        }
                        break;
                    case 19:
                        if (textId == 59) {
                            setState(19);
                            break;
                        }
                        // Texts 42, 129 and 152 need confirmation in state 13; text 134 toggles
                        // sound.
                        if (textId != 42 && textId != 129 && textId != 152) {
                            if (textId == 134) {
                                soundOn = !soundOn;
                                needsRedraw = true;
                                stopSound(currentSound);
                            }
                            break;
                        }
                        setState(13);
                        break;
                    case 26:
                        {
                            // Prices are 2 for item 1, 4 for item 2 and 10 for item 3. With 3
                            // coins, buying item 2 fails with itemError -2.
                            int price = menuSelection == 2 ? 10 : (menuSelection + 1) * 2;
                            if (coins - price >= 0) {
                                // Item 1 is refused on a clue cell without charging any coins.
                                if (menuSelection == 0 && board.givens[cursorX][cursorY] > 0) {
                                    itemError = -1;
                                    textComplete = false;
                                    textCounter = 0;
                                    return;
                                }
                                coins -= price;
                                itemsUsed++;
                                activeItem = menuSelection + 1;
                                if (activeItem == 2) {
                                    effectTimer = 0L;
                                    highlightRegion(cursorX, cursorY, false);
                                    int cell;
                                    // Scans forward from a random cell to the first empty one,
                                    // wrapping at 81; cell n is column n % 9, row n / 9. When no
                                    // empty cell is counted, it stops at the first non-clue cell
                                    // instead.
                                    for (cell = randomInt(81); (board.emptyCells == 0 ? board.givens[cell % 9][cell / 9]
                                            : board.values[cell % 9][cell / 9]) > 0; cell = (cell + 1) % 81) {}
                                    noteSlot = 4;
                                    cursorX = cell % 9;
                                    cursorY = cell / 9;
                                    setCell(cursorX, cursorY, 0);
                                    // The revealed digit becomes a clue.
                                    revealCell(cursorX, cursorY);
                                    cursorAnim.setPosition(cellX[cursorX], cellY[cursorY]);
                                    setPlayState(7);
                                    setCursorAnim(0, true);
                                } else {
                                    sweepMessageTimer = 40;
                                }
                                if (activeItem == 1) {
                                    // Builds the candidate sentence. For 2, 5 and 7 it is "2, 5",
                                    // then "^^", text 133 and " 7". With no candidates the
                                    // solution digit is shown instead. Text 76 or 178 is appended
                                    // depending on whether there is more than one candidate.
                                    byte[] candidates = board.candidates(cursorX, cursorY);
                                    candidatesText = "";
                                    int count = 0;
                                    for (int digit = 1; digit <= 9; digit++) {
                                        if (candidates[digit] != 0) {
                                            count++;
                                        }
                                    }
                                    if (count == 0) {
                                        candidatesText = new StringBuffer().append(candidatesText)
                                                .append(board.solution[cursorX][cursorY]).toString();
                                    } else {
                                        int listed = 0;
                                        for (int digit = 1; digit <= 9; digit++) {
                                            if (candidates[digit] != 0) {
                                                if (++listed == count && count > 1) {
                                                    if (count > 2) {
                                                        candidatesText = new StringBuffer().append(candidatesText)
                                                                .append("^^").toString();
                                                        candidatesText = new StringBuffer().append(candidatesText)
                                                                .append(texts[133]).toString();
                                                    } else {
                                                        candidatesText = new StringBuffer().append(candidatesText)
                                                                .append(" ").append(texts[133]).toString();
                                                    }
                                                }
                                                if (listed == 1) {
                                                    candidatesText = new StringBuffer().append(candidatesText)
                                                            .append(digit).toString();
                                                } else {
                                                    candidatesText = new StringBuffer().append(candidatesText)
                                                            .append(listed == count ? " " : ", ").append(digit)
                                                            .toString();
                                                }
                                            }
                                        }
                                    }
                                    if (count > 1) {
                                        candidatesText = new StringBuffer().append(candidatesText).append("^^")
                                                .append(texts[76]).toString();
                                    } else {
                                        candidatesText = new StringBuffer().append(candidatesText).append("^^")
                                                .append(texts[178]).toString();
                                    }
                                    noteSlot = 4;
                                    setCursorAnim(inputMode == 2 ? 12 : 16, true);
                                    setPlayState(3);
                                    playSound(2);
                                    setState(7);
                                    return;
                                }
                                undoState = 0;
                                // Item 3 disables pausing, items and notes, and starts the sweep
                                // from cell 0,0.
                                if (activeItem == 3) {
                                    moveTimer = 0;
                                    highlightRegion(cursorX, cursorY, false);
                                    cursorY = 0;
                                    cursorX = 0;
                                    canPause = false;
                                    itemsAvailable = false;
                                    noteModeAvailable = false;
                                    setPlayState(7);
                                    refreshBoard();
                                }
                                if (activeItem > 0) {
                                    // Item n plays sound n + 1.
                                    playSound(2 + activeItem - 1);
                                }
                                setState(7);
                                break;
                            }
                            itemError = -2;
                            textComplete = false;
                            textCounter = 0;
                            return;
                        }
                    case 30:
                        gameMode = param;
                        setState(6);
                        break;
                    case 36:
                        if (textId == 171) {
                            gameMode = param;
                            setState(6);
                            break;
                        }
                        gameMode = 7;
                        setState(11);
                        break;
                    case 51:
                    case 60:
                        optionScreenId = -1;
                        if (textId == 59) {
                            setState(19);
                        }
                        // Texts 63 and 126 show the banner screen; text 134 toggles sound.
                        if (textId != 63 && textId != 126) {
                            if (textId == 134) {
                                soundOn = !soundOn;
                                needsRedraw = true;
                                repeatSoundCount = 0;
                                stopSound(currentSound);
                            }
                        } else {
                            stepCounter = 1;
                            setState(14);
                        }
                        // If an entry was open in direct mode without notes, play returns to idle.
                        if (playState == 3 && inputMode == 0 && noteSlot == 4) {
                            setPlayState(1);
                        }
                        break;
                    case 67:
                        {
                            // Changing the input mode during entry picks the matching cursor:
                            // animation 16 for modes 0 and 1, and 12 for the picker.
                            inputMode = (byte) optionValue;
                            menuBack();
                            int cursorAnimId = 0;
                            if (playState == 3) {
                                switch (inputMode) {
                                    case 0:
                                        if (playState == 3) {
                                            if (noteSlot == 4) {
                                                setPlayState(1);
                                                break;
                                            }
                                            cursorAnimId = 16;
                                        }
                                        break;
                                    case 1:
                                        cursorAnimId = 16;
                                        break;
                                    case 2:
                                        cursorAnimId = 12;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            setCursorAnim(cursorAnimId, true);
                            stepCounter = 100;
                            setState(14);
                            break;
                        }
                    case 69:
                        fontStyle = (byte) optionValue;
                        if (inGame) {
                            drawBoard(false);
                            if (playState != 10) {
                                highlightRegion(cursorX, cursorY, true);
                            }
                        }
                        menuBack();
                        stepCounter = 100;
                        setState(14);
                        break;
                    case 78:
                        if (menuSelection == 0) {
                            backgroundChoice = 0;
                            save(0);
                            menuBack();
                            break;
                        }
                        stepCounter = 1;
                        setState(14);
                        break;
                    case 81:
                        // Only an unlocked background can be chosen; background n is stored as n +
                        // 1.
                        if ((1 << optionScreenValue & unlockMask) != 0) {
                            backgroundChoice = (byte) (optionValue + 1);
                            backgroundIndex = backgroundChoice - 1;
                            menuBack();
                            stepCounter = 100;
                            setState(14);
                            redrawOptionScreen = true;
                        }
                        break;
                    case 98:
                        gridStyle = (byte) optionValue;
                        lineGrid = gridStyle > 2;
                        transparentCells = gridStyle % 3 == 0;
                        menuBack();
                        stepCounter = 100;
                        setState(14);
                        break;
                    case 107:
                        crossHighlight = optionValue == 0;
                        save(0);
                        menuBack();
                        stepCounter = 100;
                        setState(14);
                        break;
                    case 112:
                        autoHints = optionValue == 0;
                        if (autoHints) {
                            hintDirty = true;
                        }
                        save(0);
                        menuBack();
                        stepCounter = 100;
                        setState(14);
                        break;
                    case 114:
                        // Opens the link of a page whose property is set and not "no", then ends
                        // the application.
                        if ((keysPressed & 0x80810) != 0 && promoUrls[optionValue] != null
                                && !promoUrls[optionValue].equals("") && !promoUrls[optionValue].equals("no")) {
                            try {
                                GloftPSDK.instance.platformRequest(promoUrls[optionValue]);
                                setState(-1);
                            } catch (Exception e) {}
                        }
                        break;
                    case 121:
                        if (textId == 59) {
                            setState(19);
                            break;
                        }
                        setState(5);
                        openMenu(114);
                        menuBack();
                        mainMenuStyle = true;
                        break;
                    default:
                        break;
                }
                if (nextMenu != 0) {
                    openMenu(nextMenu);
                    return;
                }
            } else if ((keysPressed & 0x100000) != 0) {
                // Backing out of the font screen reloads the committed font if the preview changed
                // it.
                if (menuId == 69 && fontStyle != optionValue) {
                    setFontStyle(fontStyle);
                }
                if (menuId == 81 || (menuId == 98 || menuId == 69) && !inGame) {
                    backgroundSprite = null;
                }
                menuBack();
            }
            return;
        }
    }

    /**
     * Returns to the parent menu stored in the menu's word and restores its row; during a game,
     * parent 51 becomes 60. The pause menu returns to its zoom popup, and the item menu returns to
     * play.
     */
    public final void menuBack() {
        if (state != 10 && (menuId == 43 || menuId == 67 || menuId == 69)) {
            boardGraphics = null;
        }
        if (menuId != 19 && menuId != 26) {
            if (MENU_DATA[menuId] >> 8 != 0) {
                int parent;
                if ((parent = MENU_DATA[menuId] >> 8 & 0xff) == 51 && inGame) {
                    parent = 60;
                }
                int selection = MENU_DATA[menuId] >> 16;
                openMenu(parent);
                menuSelection = selection;
            }
        } else {
            if (menuId == 19) {
                setState(19);
            } else {
                setState(7);
            }
            prevMenuId = 0;
        }
        needsRedraw = true;
        fullRedraw = true;
    }

    /**
     * Formats seconds as MM:SS with zero padding, so 125 gives "02:05". 1000 minutes or more show
     * as "999+", except on the statistics screen (menu 43), where the minutes are printed in full.
     */
    public final String formatTime(long seconds) {
        int minutes = (int) (seconds / 60L);
        int rest = (int) (seconds % 60L);
        if (minutes >= 1000 && menuId != 43) {
            return "999+";
        }
        return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":")
                .append(rest < 10 ? "0" : "").append(rest).toString();
    }

    /**
     * Prepares the title, value text and body lines for an option screen, doing nothing when
     * screen and value are unchanged. Statistics (screen 43) fill optionValues for mode value; the
     * average divides total win time by wins and shows 0 when there are no wins.
     */
    public final void setOptionScreen(int screenId, int value) {
        if (this.optionScreenId == screenId && value == this.optionScreenValue) {
            return;
        }
        if (screenId != -1) {
            plainOptionScreen = screenId == 67 || screenId == 43 || screenId == 107 || screenId == 112;
            switch (screenId) {
                case 43:
                    {
                        optionValues = new String[7];
                        optionTitle = texts[62];
                        optionValueText = texts[50 + value];
                        optionLines = new String[]{texts[112], texts[113], texts[114], texts[115], texts[116],
                                texts[117], texts[118]};
                        optionValues[0] = formatTime(totalTime[value]);
                        optionValues[1] = new StringBuffer().append(gamesStarted[value]).append("").toString();
                        optionValues[2] = new StringBuffer().append(gamesWon[value]).append("").toString();
                        int average = gamesWon[value] > 0 ? winTime[value] / gamesWon[value] : 0;
                        optionValues[3] = formatTime(average);
                        optionValues[4] = new StringBuffer().append(itemUses[value]).append("").toString();
                        int best = bestTime[value];
                        optionValues[5] = best == 0 ? texts[107] : formatTime(best);
                        optionValues[6] = new StringBuffer().append(accuracy[value]).append("%").toString();
                        break;
                    }
                case 67:
                    optionTitle = texts[125];
                    optionValueText = texts[109 + value];
                    if (value == 0) {
                        optionLines = new String[]{texts[56]};
                        break;
                    }
                    if (value == 1) {
                        optionLines = new String[]{texts[57]};
                        break;
                    }
                    if (value == 2) {
                        optionLines = new String[]{texts[58]};
                    }
                    break;
                case 69:
                    optionTitle = texts[123];
                    // Font styles are named by a letter, so value 0 shows 'A'.
                    optionValueText = new StringBuffer().append(texts[80]).append(' ').append((char) (65 + value))
                            .toString();
                    optionLines = null;
                    break;
                case 81:
                    optionTitle = texts[105];
                    // Background numbers are grouped under texts 149, 150 and 151: values 0 to 3
                    // show 1 to 4, values 4 to 10 show 1 to 7, and values 11 and 12 show 1 and 2.
                    if (value + 1 <= 4) {
                        optionValueText = new StringBuffer().append(texts[149]).append(" ").append(value + 1)
                                .toString();
                    } else if (value + 1 <= 11) {
                        optionValueText = new StringBuffer().append(texts[150]).append(" ").append(value + 1 - 4)
                                .toString();
                    } else {
                        optionValueText = new StringBuffer().append(texts[151]).append(" ").append(value + 1 - 11)
                                .toString();
                    }
                    optionLines = null;
                    break;
                case 98:
                    optionTitle = texts[124];
                    optionValueText = new StringBuffer().append(texts[127]).append(" ").append(value + 1).toString();
                    optionLines = null;
                    break;
                case 107:
                case 112:
                    optionTitle = screenId == 112 ? texts[193] : texts[181];
                    optionValueText = value == 0 ? texts[135] : texts[136];
                    optionLines = new String[]{texts[MENU_DATA[menuId + 1] & 0xff]};
                    break;
                case 114:
                    optionTitle = texts[MENU_DATA[(MENU_DATA[menuId + menuSelection + 1] >> 24) + optionValue + 1]];
                    break;
                default:
                    break;
            }
        }
        if (screenId != 43) {
            optionValues = null;
        }
        this.optionScreenId = screenId;
        this.optionScreenValue = value;
        needsRedraw = true;
        fullRedraw = true;
    }

    /**
     * Draws an option screen, rebuilding the backdrop only when needsRedraw is set while the value
     * line and its arrows animate every frame. The background, grid and font screens draw a
     * preview on the background image. Locked backgrounds get a lock frame and a blinking text.
     */
    public final void drawOptionScreen() {
        boolean locked = (1 << optionScreenValue & unlockMask) == 0 && optionScreenId == 81;
        int valueY = plainOptionScreen ? 46 : 182;
        if (needsRedraw) {
            gfx.setClip(0, 0, 176, 208);
            if (optionScreenId == 81 && !locked || optionScreenId == 98 || optionScreenId == 69) {
                if (optionScreenId == 81 && menuDirty) {
                    backgroundSprite = null;
                    loadResource(0);
                }
                try {
                    if (backgroundSprite == null) {
                        pickBackground();
                        loadResource(0);
                        Graphics graphics = backgroundImage.getGraphics();
                        int bg;
                        // Background 3 is plain white; indexes above it are stored one lower in
                        // bg.dat.
                        if ((bg = 0 + (optionScreenId == 98 ? backgroundIndex : optionScreenValue)) == 3) {
                            graphics.setColor(-1);
                            graphics.fillRect(0, 0, 176, 208);
                        } else {
                            if (bg > 3) {
                                bg--;
                            }
                            backgroundSprite = new Sprite();
                            loadSprite(bg, backgroundSprite, 0);
                            backgroundSprite.drawLayer(graphics, 0, 0, 0);
                        }
                        skipUpdate = true;
                    }
                    System.gc();
                    // The font preview loads the previewed style into digitFont but restores the
                    // fontStyle field, so backing out can reload the committed style.
                    if (optionScreenId == 69) {
                        byte savedStyle = this.fontStyle;
                        if (menuDirty) {
                            setFontStyle((byte) optionScreenValue);
                        }
                        this.fontStyle = savedStyle;
                    }
                    Thread.yield();
                    gfx.setClip(0, 36, 176, 132);
                    gfx.drawImage(backgroundImage, 0, 0, 20);
                    gfx.setClip(0, 0, 176, 208);
                } catch (Exception e) {}
            } else if (plainOptionScreen) {
                loadAboutImage();
                gfx.setClip(0, 0, 176, 208);
                gfx.drawImage(aboutImage, 0, 0, 20);
            }
            if (optionScreenId == 69) {
                drawPreviewBoard();
            } else if (optionScreenId == 98) {
                drawPreviewBoard();
            } else if (optionLines != null) {
                for (int i = 0; i < optionLines.length; i++) {
                    mainFont.drawText(gfx, optionLines[i], optionScreenId != 107 && optionScreenId != 112 ? 10 : 88,
                            69 + i * 13, (optionScreenId != 107 && optionScreenId != 112 ? 4 : 1) | 0x10);
                    if (optionValues != null) {
                        mainFont.drawString(gfx, optionValues[i], 166, 69 + i * 13, 24);
                    }
                }
            }
            gfx.setClip(0, 0, 176, 208);
            if (!plainOptionScreen) {
                gfx.setClip(0, 36, 176, 132);
                boolean previewLines = optionScreenValue > 2;
                drawGridStyle(gfx, optionScreenId == 98 ? previewLines : lineGrid);
                if (optionScreenValue == backgroundChoice - 1 && optionScreenId == 81) {
                    uiSprites.drawFrame(gfx, 67, 166, 159);
                }
                gfx.setClip(0, 0, 176, 208);
                gfx.setColor(PALETTE[18]);
                gfx.fillRect(0, 0, 176, 35);
                gfx.fillRect(0, 169, 176, 39);
                gfx.setColor(PALETTE[16]);
                gfx.setColor(PALETTE[16]);
                gfx.drawLine(0, 168, 177, 168);
            }
            gfx.setColor(PALETTE[16]);
            gfx.drawLine(0, 35, 177, 35);
            mainFont.drawString(gfx, optionTitle, 88, 15, 5);
            gfx.setColor(16777215);
            drawSoftKeys(gfx, texts[103], optionScreenId != 43 && !locked ? texts[102] : null);
            skipUpdate = true;
            needsRedraw = false;
            menuDirty = false;
        }
        if (optionScreenId == 81 && locked) {
            gfx.setColor(PALETTE[18]);
            gfx.fillRect(0, 36, 176, 133);
            uiSprites.drawFrame(gfx, 74, 82, 70);
            if (frameCount % 24L > 7L) {
                mainFont.drawText(gfx, texts[152 + optionScreenValue], 88, 104, 17);
            }
        }
        if (optionValueText != null) {
            mainFont.drawString(gfx, optionValueText, 88, valueY, 17);
        }
        if (optionValueText != null) {
            if (!plainOptionScreen) {
                gfx.setColor(PALETTE[18]);
                // Covers the previous arrow frames before the animated ones are drawn at both
                // sides of the value.
                gfx.fillRect(33, valueY, 6, 7);
                gfx.fillRect(137, valueY, 6, 7);
            } else {
                gfx.setClip(33, valueY, 6, 7);
                gfx.drawImage(aboutImage, 0, 0, 20);
                gfx.setClip(137, valueY, 6, 7);
                gfx.drawImage(aboutImage, 0, 0, 20);
            }
            gfx.setClip(0, 0, 176, 208);
            // Frames 60, 61 and 62 cycle, each lasting two game frames.
            uiSprites.drawFrame(gfx, 60 + (int) frameCount % 6 / 2, 88, valueY);
        }
    }

    /**
     * Draws the two soft-key labels at the bottom corners, with Graphics anchors BOTTOM|LEFT (36)
     * and BOTTOM|RIGHT (40). Texts 102 and 103 are shown as icon frames 78 and 75 instead of text.
     */
    public final void drawSoftKeys(Graphics graphics, String rightLabel, String leftLabel) {
        mainFont.setCurrentPalette(0);
        if (leftLabel != null) {
            if (leftLabel.equals(texts[102])) {
                uiSprites.drawFrame(graphics, 78, 14, 206);
            } else if (leftLabel.equals(texts[103])) {
                uiSprites.drawFrame(graphics, 75, 14, 206);
            } else {
                mainFont.drawString(graphics, leftLabel, 2, 206, 36);
            }
        }
        if (rightLabel != null) {
            if (rightLabel.equals(texts[102])) {
                uiSprites.drawFrame(graphics, 78, 173, 206);
                return;
            }
            if (rightLabel.equals(texts[103])) {
                uiSprites.drawFrame(graphics, 75, 173, 206);
                return;
            }
            mainFont.drawString(graphics, rightLabel, 174, 206, 40);
        }
    }

    /**
     * Draws the main menu. The background picture and looping animation load on the first redraw;
     * then rows are drawn around y 166 and slide 8 pixels on each move, the selected row in
     * mainFont and the others in menuFont.
     */
    public final void drawMainMenu() {
        if (cursorAnim.animationId != 18) {
            cursorAnim.setAnimation(18);
            cursorAnim.loop = true;
            cursorAnim.setPosition(88, 166);
        }
        countMenuItems();
        try {
            if (needsRedraw) {
                if (menuBackground == null) {
                    menuBackground = loadImage(3, 3);
                    System.gc();
                    skipUpdate = true;
                }
                if (menuSprite == null) {
                    menuSprite = new Sprite();
                    loadSprite(4, menuSprite, 3);
                    menuSprite.buildPalette(0, 0, -1, -1);
                    menuSprite.buildPalette(0, 0, -1, -1);
                    menuAnim = new Animation(menuSprite);
                    menuAnim.setAnimation(0);
                    menuAnim.setPosition(88, 106);
                    menuAnim.loop = true;
                    System.gc();
                    skipUpdate = true;
                }
            }
        } catch (Exception e) {}
        if (menuFont.cacheMode != 0) {
            menuFont.setCurrentPalette(11);
            menuFont.buildPalette(0, 0, -1, -1);
            menuFont.setCacheMode(1);
            skipUpdate = true;
        }
        gfx.setClip(0, 0, 176, 208);
        gfx.drawImage(menuBackground, 0, 0, 20);
        menuAnim.render(0, 0, 0, true);
        gfx.setClip(0, 151, 176, 29);
        int shownSelection = menuSelection;
        if ((keysPressed & 0x101) != 0 && menuScroll == 0) {
            menuScroll = -8;
        }
        if ((keysPressed & 0x4002) != 0 && menuScroll == 0) {
            menuScroll = 8;
        }
        // While the slide is more than half left, the highlight stays on the old row.
        if (menuScroll > 4) {
            shownSelection = menuSelection - 1;
        }
        if (menuScroll < -4) {
            shownSelection = menuSelection + 1;
        }
        // Draws rows -1 to 1 around the selection, or -2 to 2 while scrolling, wrapping through
        // the item list.
        for (int row = menuScroll == 0 ? -1 : -2; row < (menuScroll == 0 ? 2 : 3); row++) {
            boolean selected = row == shownSelection - menuSelection;
            Sprite font = selected ? mainFont : menuFont;
            if (selected) {
                font.setCurrentPalette(0);
            }
            int textId = MENU_DATA[menuId + 1 + (row + menuItemCount + menuSelection) % menuItemCount] & 0xff;
            String label = texts[textId];
            if (menuId == 51 && textId == 134) {
                label = new StringBuffer().append(label).append(": ").append(soundOn ? texts[135] : texts[136])
                        .toString();
            }
            int x = 88;
            int y = 166 + menuScroll + row * 10;
            if (textId == 185) {
                int textWidth;
                // Text 185 scrolls when half its width, plus 29 pixels for the blinking frame 79
                // while promoSeen is false, reaches 87. The label then bounces between limits,
                // with itemsAvailable as its direction.
                boolean scrolls = ((textWidth = mainFont.measure(texts[185])) >> 1) + (promoSeen ? 0 : 29) >= 87;
                if (selected) {
                    if (!promoSeen && (int) (frameCount % 8L) < 4) {
                        uiSprites.drawFrame(gfx, 79, scrolls ? 149 : 88 + (textWidth >> 1) + 3, -4 + y);
                    }
                    font.setCurrentPalette(20);
                    if (scrolls) {
                        marqueeValue += (itemsAvailable ? -1 : 1) * 3;
                        if (!itemsAvailable && marqueeValue - (textWidth >> 1) >= 36L
                                || itemsAvailable && marqueeValue + (textWidth >> 1) <= 140L) {
                            itemsAvailable = !itemsAvailable;
                        }
                        x = (int) marqueeValue;
                        gfx.setClip(30, 151, 116, 29);
                    }
                } else {
                    marqueeValue = 88L;
                    itemsAvailable = true;
                }
            }
            font.drawString(gfx, label, x, y, 3);
            // Locked modes 3 and 4 get a lock frame beside their row.
            if (selected && (textId == 53 && (0x2000 & unlockMask) == 0 || textId == 54 && (0x4000 & unlockMask) == 0)) {
                uiSprites.drawFrame(gfx, 74, 26, -6 + y);
            }
        }
        mainFont.setCurrentPalette(0);
        gfx.setClip(0, 0, 176, 208);
        cursorAnim.render(0, 0, 0, true);
        // Halving gives 8, 4, 2, 1, 0, which makes a four-frame slide.
        menuScroll /= 2;
        drawSoftKeys(gfx, menuId == 8 ? null : texts[103], texts[102]);
        needsRedraw = false;
    }

    /**
     * Dims the menu picture with black lines on every other row, then draws a coloured band with
     * the message and optional corner labels.
     */
    public final void drawMessageScreen(String message, String leftLabel, String rightLabel, int color) {
        gfx.setClip(0, 0, 176, 208);
        gfx.drawImage(menuBackground, 0, 0, 20);
        gfx.setColor(0);
        for (int y = 0; y <= 208; y += 2) {
            gfx.drawLine(0, y, 176, y);
        }
        drawBand(108, 79, color);
        if (message != null) {
            mainFont.drawText(gfx, message, 88, 113, 17);
        }
        if (leftLabel != null) {
            mainFont.drawString(gfx, leftLabel, 2, 185, 36);
        }
        if (rightLabel != null) {
            mainFont.drawString(gfx, rightLabel, 174, 185, 40);
        }
    }

    /**
     * Draws the preview board by pointing board.values at previewValues for the duration and, on
     * the grid screen, applying the previewed style. Both are restored at the end.
     */
    public final void drawPreviewBoard() {
        Graphics graphics = gfx;
        short[][] savedValues = board.values;
        board.values = previewValues;
        graphics.setClip(0, 35, 176, 134);
        byte savedStyle = this.gridStyle;
        if (optionScreenId == 98) {
            this.gridStyle = (byte) optionScreenValue;
            lineGrid = this.gridStyle > 2;
            transparentCells = this.gridStyle % 3 == 0;
        }
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                int look;
                // Preview cell looks: a clue; a player digit that differs from the low five bits
                // of previewGiven, shown as wrong; a matching one, shown as entered; otherwise
                // empty.
                if (previewValues[x][y] > 0) {
                    if (previewGiven[x][y] > 0) {
                        look = 1;
                    } else if (previewValues[x][y] != (previewGiven[x][y] & 0x1f)) {
                        look = 5;
                    } else {
                        look = 2;
                    }
                } else {
                    look = 0;
                }
                drawCell(graphics, x, y, look, true);
            }
        }
        if (optionScreenId == 98) {
            this.gridStyle = savedStyle;
            lineGrid = this.gridStyle > 2;
            transparentCells = this.gridStyle % 3 == 0;
        }
        board.values = savedValues;
    }

    /**
     * One frame of play. The -7 key undoes when allowed; otherwise input is processed. Then the
     * board image is refreshed, overlays and the cursor are drawn, and enough idle time triggers
     * an autosave.
     */
    public final void updateGame() {
        if ((keysPressed & 0x100000) != 0 && this.undoState != 0
                && (playState == 1 || playState == 3 && activeItem != 1 || playState == 8)) {
            if (noteModeAvailable && noteSlot != 4) {
                noteSlot = 4;
                updateSoftKeyBar();
            }
            noteSlot = 4;
            highlightRegion(cursorX, cursorY, false);
            cursorX = undoX;
            cursorY = undoY;
            highlightRegion(cursorX, cursorY, true);
            int previousValue = this.undoValue;
            int previousUndo = this.undoState;
            this.undoValue = board.values[cursorX][cursorY];
            this.undoState = 1;
            // A non-negative stored value is a digit or 0. A negative one is a note word, written
            // after clearing the cell so that setCell stores it directly.
            if (previousValue >= 0) {
                setCell(undoX, undoY, previousValue);
            } else {
                setCell(undoX, undoY, 0);
                setCell(undoX, undoY, previousValue);
            }
            // Alternates between 1 and 2, so the icon shows undo or redo.
            if (previousUndo == 1) {
                this.undoState = 2;
            }
            // Restoring a digit runs the entry feedback; restoring notes goes straight to idle.
            setPlayState(previousValue < 0 ? 1 : 8);
            setCursorAnim(0, true);
        } else {
            if (playState == 10 && TUTORIAL_TEXTS[tutorialStep] >= 0) {
                consumeKeys();
            }
            handlePlayInput();
            if (gameMode == 5) {
                updateTutorialText();
            }
            updateItem();
        }
        if ((keysPressed & 0x40000) != 0 && noteModeAvailable) {
            updateSoftKeyBar();
        }
        // The check and tutorial steps draw their own backdrop.
        if (playState != 9 && playState != 10) {
            refreshBoard();
        }
        if (gameMode == 5 && playState == 10) {
            drawTutorial();
        }
        drawOverlay();
        if (playState != 9 && playState != 10 && (playState != 1 || state != 8)) {
            drawCursor();
        }
        if (keysPressed != 0) {
            lastInputTime = playTime;
            return;
        }
        // autosave after a few seconds without input
        if ((playTime - lastInputTime) / 1000L > 5L && unsaved) {
            lastInputTime = playTime;
            save(2);
            unsaved = false;
        }
    }

    /**
     * Enters a tutorial step and runs its setup. Steps 22, 26 and 29 fill the example cells the
     * text explains; 34, 37 and 43 hand control to the player; 39 and 41 move on only on their
     * second visit; and 40 reached from 39 goes back to 37.
     */
    public final void setTutorialStep(int step) {
        switch (step) {
            case 3:
                gfx.setClip(cellX[0] - 4, cellY[0] - 4, 64, 64);
                gfx.drawImage(boardImage, 0, 0, 20);
                gfx.setClip(0, 0, 176, 208);
                drawDemo(0, 0, 8, 8, 0, false, DEMO_PLAIN);
                tutorialStart = playTime;
                break;
            case 10:
            case 18:
                gfx.setClip(cellX[0] - 4, cellY[0] - 4, 176, 48);
                gfx.drawImage(boardImage, 0, 0, 20);
                gfx.setClip(0, 0, 176, 208);
                break;
            case 12:
                tutorialStart = playTime;
                break;
            case 22:
                setCell(2, 2, 1);
                drawCell(boardGraphics, 2, 2, 2, false);
                break;
            case 26:
                setCell(1, 2, 2);
                drawCell(boardGraphics, 1, 2, 2, false);
                break;
            case 29:
                setCell(0, 1, 9);
                drawCell(boardGraphics, 0, 1, 2, false);
                break;
            case 34:
                setCursorAnim(0, true);
                highlightRegion(cursorX, cursorY, true);
                setPlayState(1);
                break;
            case 37:
                drawBottomBar(null, null, null, true);
                setPlayState(1);
                break;
            case 39:
                if (tutorialWaiting) {
                    setTutorialStep(37);
                    return;
                }
                tutorialWaiting = true;
                break;
            case 40:
                if (this.tutorialStep == 39) {
                    setTutorialStep(37);
                    return;
                }
                break;
            case 41:
                if (tutorialWaiting) {
                    setTutorialStep(42);
                    return;
                }
                tutorialWaiting = true;
                break;
            case 43:
                drawBottomBar(null, null, null, true);
                setPlayState(1);
                break;
            case 47:
                playTime = 0L;
                break;
            default:
                break;
        }
        this.tutorialStep = step;
    }

    /**
     * Sets the dialog for the current step from TUTORIAL_TEXTS and checks the player's actions in
     * the interactive steps. Undo stays disabled before step 44.
     */
    public final void updateTutorialText() {
        if (tutorialStep > 47) {
            return;
        }
        int entry = TUTORIAL_TEXTS[tutorialStep];
        int textId = entry & 0xff;
        int altTextId = (entry & 0xff00) >> 8;
        if (entry == -1) {
            dialogText = null;
        } else {
            dialogText = texts[textId];
        }
        switch (tutorialStep) {
            case 33:
            case 36:
                // Direct input mode uses the alternative text from byte 1.
                if (inputMode == 0) {
                    dialogText = texts[altTextId];
                }
                break;
            case 34:
                if (playState == 1 && cursorX == 0 && cursorY == 0) {
                    setTutorialStep(tutorialStep + 1);
                    setPlayState(10);
                }
                break;
            case 37:
                // Step 37 keeps the cursor on cell 0,0 and cancels any movement.
                if (cursorX != 0 || cursorY != 0 || playState == 2) {
                    moveDy = 0;
                    moveDx = 0;
                    cursorY = 0;
                    cursorX = 0;
                    playState = 1;
                }
                // A wrong digit leads to step 38, which asks for a retry; a right one skips to
                // step 40.
                if (playState == 10) {
                    if (board.values[cursorX][cursorY] != board.solution[cursorX][cursorY]) {
                        setTutorialStep(tutorialStep + 1);
                        break;
                    }
                    setTutorialStep(40);
                }
                break;
            case 38:
                if (keysPressed != 0 && playState == 10
                        && board.values[cursorX][cursorY] != board.solution[cursorX][cursorY]) {
                    setTutorialStep(37);
                }
                break;
            case 43:
                if (playState == 1 && (cursorX > 2 || cursorY > 2)) {
                    setTutorialStep(tutorialStep + 1);
                    setPlayState(10);
                }
                break;
            default:
                break;
        }
        if (tutorialStep < 44) {
            undoState = 0;
        }
    }

    /**
     * Chooses backgroundIndex: white (3) on a first run without a choice, the fixed choice when
     * one is set, and otherwise a random unlocked index different from the previous one. With
     * unlockMask 127 and a draw of 9, the search passes 10, 11 and 12 and settles on 0.
     */
    public final void pickBackground() {
        if (firstRun && backgroundChoice == 0 || backgroundIndex == 3 && state == 10) {
            backgroundIndex = 3;
            return;
        }
        if (backgroundChoice > 0) {
            backgroundIndex = backgroundChoice - 1;
            return;
        }
        int previous = backgroundIndex;
        backgroundIndex = randomInt(13);
        while (backgroundIndex == previous || (1 << backgroundIndex & unlockMask) == 0) {
            backgroundIndex = (backgroundIndex + 1) % 13;
        }
    }

    /**
     * Prepares a game in stages keyed on stepCounter, one per frame. Stage 10 resets and then
     * generates a puzzle or loads the slot; 20 and 30 set up the fonts; 40 loads the win animation
     * for the language; 50 sets the cursor, item availability and background; 70 renders the
     * board.
     */
    public final void initGame(boolean newGame) {
        try {
            System.gc();
            switch (stepCounter) {
                case 10:
                    menuAnim = null;
                    menuSprite = null;
                    resetGame();
                    System.gc();
                    mainFont.setPalette(1, 8);
                    dialogFont.setPalette(0, 8);
                    playTime = 0L;
                    boardInvalid = true;
                    if (newGame) {
                        if (gameMode != 5 && gameMode != 6) {
                            // Writing the slot before generating stores the reset board, whose
                            // zero free cells clear the flag of any earlier saved game.
                            save(2);
                        }
                        board.generate(gameMode);
                        lastValue = -10000;
                        itemsUsed = 0;
                        firstTryMask[0] = 0;
                        firstTryMask[1] = 0;
                        firstTryMask[2] = 0;
                        firstTryCorrect = 0;
                        playTime = 0L;
                        initialEmpty = board.emptyCells;
                        switch (gameMode) {
                            case 1:
                                coins = 20;
                                break;
                            case 2:
                                coins = 10;
                                break;
                            case 3:
                                coins = 0;
                                break;
                            case 5:
                                coins = 100;
                                break;
                            default:
                                coins = 40;
                                break;
                        }
                        // Only modes 0 to 4 have statistics, and the full record is rewritten to
                        // keep them.
                        if (gameMode <= 4) {
                            gamesStarted[gameMode]++;
                            save(3);
                        }
                    } else {
                        load(2);
                    }
                    hintDirty = true;
                    board.hintCell = -1;
                    if (gameMode != 6 && gameMode != 3 && gameMode != 5 && gameMode != 7) {
                        hintsAllowed = true;
                        break;
                    }
                    hintsAllowed = false;
                    break;
                case 20:
                    characterSprite.buildPalette(0, 0, -1, -1);
                    if (smallFont == null) {
                        smallFont = new Sprite();
                        loadSprite(6, smallFont, 3);
                        smallFont.buildPalette(0, 0, -1, -1);
                        smallFont.charSpacing = -1;
                    }
                    break;
                case 30:
                    dialogFont.buildPalette(0, 0, -1, -1);
                    mainFont.buildPalette(0, 0, -1, -1);
                    menuFont.setCurrentPalette(8);
                    menuFont.setCacheMode(0);
                    break;
                case 40:
                    splashSprite = new Sprite();
                    loadSprite(0 + language, splashSprite, 5);
                    splashSprite.buildPalette(0, 0, -1, -1);
                    splashAnim = new Animation(splashSprite);
                    splashAnim.setAnimation(0);
                    splashAnim.setPosition(88, 104);
                    splashAnim.loop = true;
                    break;
                case 50:
                    if (gameMode == 5) {
                        cursorY = 4;
                        cursorX = 4;
                    } else {
                        cursorY = 0;
                        cursorX = 0;
                    }
                    // Mode 3 has notes but no items, modes 6 and 7 have items but no notes, and
                    // the tutorial starts with neither.
                    if (gameMode == 5) {
                        itemsAvailable = false;
                        noteModeAvailable = false;
                        setPlayState(10);
                    } else if (gameMode != 6 && gameMode != 7) {
                        if (gameMode == 3) {
                            itemsAvailable = false;
                            noteModeAvailable = true;
                        } else {
                            itemsAvailable = true;
                            noteModeAvailable = true;
                        }
                    } else {
                        itemsAvailable = true;
                        noteModeAvailable = false;
                    }
                    pickBackground();
                    firstRun = false;
                    backgroundSprite = null;
                    System.gc();
                    break;
                case 70:
                    System.gc();
                    refreshBoard();
                    setPlayState(1);
                    System.gc();
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears per-game state and the board. The board graphics and confetti are released so that
     * they are rebuilt for the next game.
     */
    public final void resetGame() {
        solveChecked = false;
        tutorialWaiting = false;
        confettiReady = false;
        canPause = true;
        undoState = 0;
        noteSlot = 4;
        initialEmpty = 0;
        coins = 0;
        effectTimer = 0L;
        prevMenuId = 0;
        boardGraphics = null;
        optionScreenId = -1;
        moveDy = 0;
        moveDx = 0;
        activeItem = 0;
        confettiX = null;
        confettiY = null;
        confettiSpeed = null;
        confettiDrift = null;
        confettiType = null;
        board.reset();
        System.gc();
    }

    /**
     * Central write of a cell. It records the cell for the notes redraw, updates the first-try
     * count, and sends the value to a note slot or to the cell. A negative value is a whole note
     * word and is stored directly.
     */
    public final void setCell(int x, int y, int value) {
        this.lastValue = value;
        this.lastCellX = x;
        this.lastCellY = y;
        if (value < 0) {
            board.values[x][y] = (short) value;
        }
        if (noteSlot == 4 && value != 0) {
            // counts cells that were filled correctly on the first attempt
            int cell = x * 9 + y;
            // Any digit marks the cell as tried, so a wrong first guess loses that cell for the
            // accuracy count.
            if (board.solution[x][y] == value && (firstTryMask[cell / 32] & 1 << cell % 32) == 0) {
                firstTryCorrect++;
            }
            firstTryMask[cell / 32] |= 1 << cell % 32;
        }
        // Notes go only into cells that hold no digit.
        if (noteSlot != 4 && board.values[x][y] <= 0) {
            board.setNote(x, y, value, noteSlot);
        } else {
            board.setValue(this.lastCellX, this.lastCellY, value);
        }
        unsaved = true;
        boardChanged = true;
    }

    /**
     * Writes the answer and then makes it a clue, so it can no longer be changed.
     */
    public final void revealCell(int x, int y) {
        setCell(x, y, (byte) board.solution[x][y]);
        board.givens[x][y] = board.solution[x][y];
    }

    /**
     * Switches the play step and runs its side effects. The tutorial can redirect some switches
     * into its text step, in which case playState is set by the recursive call.
     */
    public final void setPlayState(int newState) {
        switch (newState) {
            case 1:
                if (boardChanged) {
                    boardChanged = false;
                    hintDirty = true;
                }
                if (playState == 8) {
                    if (gameMode == 5 && tutorialStep == 37 && board.values[cursorX][cursorY] != 0) {
                        refreshBoard();
                        setPlayState(10);
                        return;
                    }
                    // Leaving the feedback step finishes all flashes at once and queues their
                    // cells for redraw.
                    int count = board.flashCount;
                    for (int i = 0; i < count; i++) {
                        board.dirtyCells[board.dirtyCount++] = board.flashCells[i * 2];
                        board.removeFlash(i);
                    }
                } else if (playState == 7 && state != 8 || activeItem == 1) {
                    if (activeItem == 1) {
                        noteSlot = 4;
                    }
                    updateSoftKeyBar();
                }
                activeItem = 0;
                pickerDigit = 5;
                moveDy = 0;
                moveDx = 0;
                break;
            case 2:
                if (gameMode == 5 && (tutorialStep == 33 || tutorialStep == 32)) {
                    cursorY = 0;
                    cursorX = 0;
                    moveDy = 0;
                    moveDx = 0;
                    return;
                }
                moveTimer = 3;
                break;
            case 3:
                if (gameMode == 5 && tutorialStep == 34) {
                    keysPressed = 0;
                    setTutorialStep(tutorialStep - 1);
                    setPlayState(10);
                    return;
                }
                setCursorAnim(inputMode == 2 ? 12 : 16, true);
                break;
            case 7:
                moveDy = 0;
                moveDx = 0;
                moveTimer = 1;
                noteSlot = 4;
                break;
            case 8:
                effectTimer = 0L;
                // While writing notes, each digit moves on to the next of the four slots and entry
                // stays open. After slot 3, the bar icon is drawn as in normal mode, and
                // refreshBoard later returns noteSlot to 4.
                if (noteSlot <= 2) {
                    noteSlot++;
                    setPlayState(3);
                    return;
                }
                if (noteSlot == 3) {
                    noteSlot = 4;
                    updateSoftKeyBar();
                    noteSlot = 3;
                }
                break;
            case 10:
                textCounter = 0;
                break;
            default:
                break;
        }
        playState = newState;
    }

    /**
     * Remembers the cursor cell's value before an entry. It is skipped for note slots 1 to 3, so a
     * run of notes undoes as one step.
     */
    public final void storeUndo() {
        if (noteSlot != 4 && noteSlot != 0) {
            return;
        }
        undoState = 1;
        undoX = cursorX;
        undoY = cursorY;
        undoValue = board.values[cursorX][cursorY];
    }

    /**
     * Input handling for each play step. It may call itself once when a key both ends one step and
     * starts another.
     */
    public final void handlePlayInput() {
        switch (playState) {
            case 1:
                {
                    setCursorAnim(0, true);
                    noteSlot = 4;
                    canPause = true;
                    // '#' starts notes on a non-clue cell, or shows the refusal animation on a
                    // clue.
                    if (noteModeAvailable && (keysPressed & 0x40000) != 0) {
                        if (board.givens[cursorX][cursorY] <= 0) {
                            noteSlot = (noteSlot + 1) % 5;
                            setPlayState(3);
                            return;
                        }
                        setCursorAnim(11, true);
                        setPlayState(8);
                        return;
                    }
                    // in direct input mode the number keys enter digits instead of moving
                    boolean directInput = inputMode == 0;
                    // Uses keysHeld rather than keysPressed, so holding a direction keeps moving.
                    // The wrap-around keeps the cursor within 0 to 8, and only one axis moves per
                    // step.
                    if ((keysHeld & ((directInput ? 0 : 256) | 1)) != 0) {
                        moveDy = -1;
                        cursorY = (--cursorY + 9) % 9;
                    } else if ((keysHeld & ((directInput ? 0 : 16384) | 2)) != 0) {
                        moveDy = 1;
                        cursorY = ++cursorY % 9;
                    } else if ((keysHeld & ((directInput ? 0 : 1024) | 4)) != 0) {
                        moveDx = -1;
                        cursorX = (--cursorX + 9) % 9;
                    } else if ((keysHeld & ((directInput ? 0 : 4096) | 8)) != 0) {
                        moveDx = 1;
                        cursorX = ++cursorX % 9;
                    }
                    // Any movement key starts the three-frame slide. 21775 covers the four
                    // direction bits and keys 2, 4, 6 and 8.
                    if ((keysHeld & (directInput ? 15 : 21775)) != 0) {
                        setPlayState(2);
                        return;
                    }
                    // Key 0 clears the cell, or shows the refusal animation on a clue.
                    if ((keysPressed & 0x10000) != 0) {
                        if (gameMode == 5 && tutorialStep == 34) {
                            keysPressed = 0;
                            setTutorialStep(tutorialStep - 1);
                            setPlayState(10);
                            return;
                        }
                        if (board.givens[cursorX][cursorY] <= 0) {
                            storeUndo();
                            setCursorAnim(10, false);
                            setCell(cursorX, cursorY, 0);
                        } else {
                            setCursorAnim(11, true);
                        }
                        setPlayState(8);
                        return;
                    }
                    if (directInput) {
                        if ((keysPressed & 0x1ff80) != 0) {
                            if (board.givens[cursorX][cursorY] > 0) {
                                setCursorAnim(11, true);
                                setPlayState(8);
                                return;
                            }
                            // A single digit key switches to entry and is handled again there in
                            // the same frame.
                            if ((keysPressed & keysPressed - 1) == 0) {
                                setPlayState(3);
                                handlePlayInput();
                                return;
                            }
                        }
                        break;
                    }
                    // Key 5 or fire: an empty cell opens entry, a clue refuses, and a filled
                    // player cell is cleared first.
                    if ((keysPressed & 0x810) != 0) {
                        if (board.values[cursorX][cursorY] == 0 && board.givens[cursorX][cursorY] >= 0
                                || board.values[cursorX][cursorY] == board.givens[cursorX][cursorY]) {
                            if (board.givens[cursorX][cursorY] > 0) {
                                setCursorAnim(11, true);
                                setPlayState(8);
                                return;
                            }
                            setPlayState(3);
                            return;
                        }
                        storeUndo();
                        setCell(cursorX, cursorY, 0);
                        setPlayState(3);
                        return;
                    }
                    break;
                }
            case 2:
                // Slide: the cursor is drawn 10 and then 5 pixels short of the new cell, after
                // which the highlights move and play returns to idle.
                if (--moveTimer == 0) {
                    if (activeItem != 3) {
                        moveHighlight(cursorX, cursorY);
                    }
                    setPlayState(1);
                }
                cursorAnim.setPosition(cellX[cursorX] - moveDx * 5 * moveTimer, cellY[cursorY] - moveDy * 5 * moveTimer);
                return;
            case 3:
                if (activeItem == 1 && (keysPressed & 0x100000) != 0) {
                    setPlayState(1);
                }
                if ((keysPressed & 0x40000) != 0 && noteModeAvailable) {
                    noteSlot = noteSlot == 4 ? 0 : 4;
                    if (noteSlot == 4) {
                        setPlayState(1);
                        return;
                    }
                    setCursorAnim(inputMode == 2 ? 12 : 16, true);
                    return;
                }
                lastValue = -10000;
                if (inputMode != 2) {
                    // A single number key: in direct mode, or when writing notes, the cell is
                    // cleared before the digit goes in.
                    if ((keysPressed & 0xff80) != 0) {
                        byte digit;
                        if ((keysPressed & keysPressed - 1) == 0 && (digit = pressedDigit()) > 0) {
                            storeUndo();
                            if (inputMode == 0 || noteSlot != 4) {
                                setCell(cursorX, cursorY, 0);
                            }
                            setCell(cursorX, cursorY, digit);
                            setCursorAnim(9, false);
                            setPlayState(8);
                            return;
                        }
                        break;
                    }
                    if ((keysPressed & 0x10000) != 0) {
                        if (inputMode == 0 || noteSlot != 4) {
                            storeUndo();
                            setCursorAnim(10, false);
                            setCell(cursorX, cursorY, 0);
                        }
                        setPlayState(8);
                        return;
                    }
                    break;
                }
                if ((keysPressed & 0x10000) != 0) {
                    noteSlot = 4;
                    if (noteModeAvailable) {
                        setPlayState(1);
                        updateSoftKeyBar();
                    }
                }
                // Picker: left and right cycle 0 to 9 with wrap-around (adding 9 steps back), and
                // confirm writes the digit; 0 in normal mode cancels.
                if ((keysPressed & 0x404) != 0) {
                    pickerDigit += 9;
                }
                if ((keysPressed & 0x1008) != 0) {
                    pickerDigit++;
                }
                pickerDigit %= 10;
                if ((keysPressed & 0x810) != 0) {
                    if (pickerDigit == 0 && noteSlot >= 4) {
                        setPlayState(1);
                        return;
                    }
                    storeUndo();
                    setCell(cursorX, cursorY, 0);
                    setCell(cursorX, cursorY, pickerDigit);
                    setCursorAnim(9, false);
                    setPlayState(8);
                    return;
                }
                break;
            case 7:
                // Item 2's reveal only counts frames; updateItem ends it at 39.
                if (activeItem == 2) {
                    effectTimer += 1L;
                    return;
                }
                // Sweep: each cell takes two frames. On the first, a correct player digit becomes
                // a clue; on the second, the cursor advances. refreshBoard marks wrong cells
                // meanwhile.
                if (moveTimer == 1) {
                    if (board.values[cursorX][cursorY] == board.solution[cursorX][cursorY]
                            && board.givens[cursorX][cursorY] == 0) {
                        revealCell(cursorX, cursorY);
                    }
                } else if (moveTimer == 0) {
                    cursorX = ++cursorX % 9;
                    cursorY = cursorX == 0 ? cursorY + 1 : cursorY;
                    moveDx = 1;
                    moveTimer = 2;
                    if (cursorY >= 9) {
                        cursorY = 0;
                        cursorX = 0;
                        if (state == 7) {
                            setCursorAnim(0, true);
                            highlightRegion(0, 0, true);
                        }
                        // In mode 7 a completed sweep turns the checked grid into a mode 8 puzzle,
                        // restarting the time and accuracy counts.
                        if (gameMode == 7) {
                            gameMode = 8;
                            hintsAllowed = true;
                            hintDirty = true;
                            itemsUsed = 0;
                            firstTryMask[0] = 0;
                            firstTryMask[1] = 0;
                            firstTryMask[2] = 0;
                            firstTryCorrect = 0;
                            playTime = 0L;
                            initialEmpty = board.emptyCells;
                            noteModeAvailable = true;
                            uiSprites.drawFrame(boardGraphics, 32, 113, 1);
                        }
                        setPlayState(1);
                        if (state == 7) {
                            canPause = true;
                            itemsAvailable = true;
                            noteModeAvailable = true;
                            updateSoftKeyBar();
                        }
                    }
                }
                moveTimer--;
                return;
            case 8:
                if ((cursorAnim.finished && board.flashCount == 0 || noteSlot != 4) && activeItem != 2) {
                    setPlayState(1);
                    return;
                }
                // Feedback ends when the animation and flashes are done, after 27 frames, or on a
                // key, which is then processed as fresh input. Tutorial step 37 ignores keys here.
                if (keysPressed != 0 && tutorialStep != 37 || effectTimer++ == 26L) {
                    setPlayState(1);
                    if (keysPressed != 0 && tutorialStep != 37) {
                        handlePlayInput();
                        return;
                    }
                }
                break;
            case 9:
                {
                    itemsAvailable = false;
                    canPause = false;
                    boolean superMode = gameMode == 7;
                    // Check flow. With no wrong marks, the solution count is computed once
                    // (solveChecked) and a waiting dialog is shown. Then one solution means a win
                    // in the plain modes or a sweep in mode 7, and more or none show a message.
                    // With wrong marks, a message is shown and play resumes.
                    if (!hasErrors && (!superMode || board.emptyCells != 0)) {
                        undoState = 0;
                        if (solveChecked) {
                            if (textCounter == 0) {
                                refreshBoard();
                            }
                            if (board.solutionCount >= 1 && !superMode) {
                                consumeKeys();
                                dialogText = texts[board.solutionCount == 1 ? 153 : 98];
                                drawCharacterDialog(boardImage, null, POSE_INFO, LAYOUT_PLAIN);
                                drawSoftKeys(gfx, null, texts[102]);
                                drawBottomBar(null, null, null, false);
                                if ((keysPressed & 0x80810) != 0) {
                                    board.emptyCells = 0;
                                    setState(8);
                                    return;
                                }
                                break;
                            }
                            if (board.solutionCount == 1 && superMode) {
                                cursorY = 0;
                                cursorX = 0;
                                activeItem = 3;
                                setPlayState(7);
                                return;
                            }
                            dialogText = texts[176];
                            if (board.solutionCount > 1 && superMode) {
                                dialogText = texts[175];
                            } else if (board.solutionCount == 0) {
                                dialogText = texts[176];
                            }
                            consumeKeys();
                            drawCharacterDialog(boardImage, null, POSE_INFO, LAYOUT_PLAIN);
                            drawSoftKeys(gfx, null, texts[102]);
                            if ((keysPressed & 0x80810) != 0) {
                                solveChecked = false;
                                itemsAvailable = true;
                                setPlayState(1);
                                return;
                            }
                            break;
                        }
                        solveChecked = board.checkSolutions();
                        consumeKeys();
                        dialogText = texts[96];
                        drawCharacterDialog(boardImage, texts[97], POSE_INFO, LAYOUT_PLAIN);
                        if (solveChecked) {
                            textComplete = false;
                            textCounter = 0;
                            return;
                        }
                        break;
                    }
                    consumeKeys();
                    if (superMode && board.emptyCells == 0) {
                        dialogText = texts[180];
                    } else {
                        dialogText = superMode ? texts[176] : texts[94];
                    }
                    drawCharacterDialog(boardImage, texts[95], POSE_INFO, LAYOUT_PLAIN);
                    drawSoftKeys(gfx, null, texts[102]);
                    if ((keysPressed & 0x80810) != 0) {
                        itemsAvailable = true;
                        setPlayState(1);
                        return;
                    }
                    break;
                }
            case 10:
                // Tutorial text: any key except -6 advances, while steps 3 and 12 advance after 3
                // seconds of play time instead. After step 47 the tutorial becomes free play with
                // all features on.
                if (tutorialStep != 3 && tutorialStep != 12) {
                    if ((keysPressed & ~0x80000) != 0) {
                        if (tutorialStep < 47) {
                            setTutorialStep(tutorialStep + 1);
                            textComplete = false;
                            textCounter = 0;
                            return;
                        }
                        tutorialStep++;
                        setPlayState(1);
                        itemsAvailable = true;
                        noteModeAvailable = true;
                        hintsAllowed = true;
                        hintDirty = true;
                        updateSoftKeyBar();
                        uiSprites.drawFrame(boardGraphics, 32, 113, 1);
                    }
                    break;
                }
                if (playTime - tutorialStart >= 3000L) {
                    effectTimer = 0L;
                    setTutorialStep(tutorialStep + 1);
                    textComplete = false;
                    textCounter = 0;
                    skipUpdate = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Repaints every cell into the board image: clues, player digits (shown as wrong when their
     * error bit is set, except in mode 3), notes, or empty cells.
     */
    public final void drawBoard(boolean highlighted) {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (board.givens[x][y] > 0) {
                    drawCell(boardGraphics, x, y, 1, highlighted);
                } else if (board.values[x][y] > 0) {
                    // Error bits and dirtyCells index cells as y * 9 + x, while firstTryMask and
                    // hintCell use x * 9 + y.
                    if ((SudokuBoard.errorMask[(y * 9 + x) / 32] & 1 << (y * 9 + x) % 32) != 0 && gameMode != 3) {
                        drawCell(boardGraphics, x, y, 5, highlighted);
                    } else {
                        drawCell(boardGraphics, x, y, 2, highlighted);
                    }
                } else if (board.values[x][y] < 0) {
                    drawNotes(x, y);
                } else if (board.givens[x][y] == 0) {
                    drawCell(boardGraphics, x, y, 0, highlighted);
                }
            }
        }
    }

    /**
     * Picks the cursor animation and plays the matching sound. 9 is a digit, with sound 7 if the
     * board flagged the entry wrong (except in mode 3) or 8 otherwise; 11 is a refusal with sound
     * 6; 10 is a clear with sound 9. In note mode the entry animations become 20 + slot or 24 +
     * slot, and digits make no sound.
     */
    public final void setCursorAnim(int animation, boolean loop) {
        if (noteSlot < 4) {
            if (animation == 9) {
                return;
            }
            if (animation == 16) {
                animation = 20 + noteSlot;
            } else if (animation == 12) {
                animation = 24 + noteSlot;
            }
        }
        if (animation == 9) {
            playSound(SudokuBoard.lastEntryWrong && gameMode != 3 ? 7 : 8);
        } else if (animation == 11) {
            playSound(6);
        } else if (animation == 10) {
            if (noteSlot != 4) {
                return;
            }
            playSound(9);
        }
        cursorAnim.loop = loop;
        cursorAnim.setAnimation(animation);
        cursorAnim.setPosition(cellX[cursorX], cellY[cursorY]);
    }

    /**
     * Per-frame item upkeep. The candidate list blocks pausing, the reveal ends after 39 frames by
     * restoring the highlight and returning to idle, and the sweep restarts its 40-frame message
     * timer.
     */
    public final void updateItem() {
        switch (activeItem) {
            case 1:
                canPause = false;
                break;
            case 2:
                if (effectTimer == 39L) {
                    highlightRegion(cursorX, cursorY, true);
                    setPlayState(1);
                    return;
                }
                break;
            case 3:
                if (sweepMessageTimer-- == 0) {
                    sweepMessageTimer = 40;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the time, hidden in mode 7, and the empty-cell count at the top of the screen.
     */
    public final void drawHud() {
        gfx.setClip(0, 0, 176, 208);
        if (gameMode != 7) {
            smallFont.drawString(gfx, formatTime(playTime / 1000L), 130, 6, 20);
        }
        smallFont.drawString(gfx, new StringBuffer().append(texts[131]).append(":").append(board.emptyCells).toString(),
                5, 6, 20);
    }

    /**
     * Redraws the bottom bar into the board image with the key hints the mode allows: '*' for
     * items, '#' for notes and '0' for clearing. The '#' icon shows whether note mode is on. Does
     * nothing early in the tutorial.
     */
    public final void updateSoftKeyBar() {
        if (gameMode == 5 && tutorialStep < 42) {
            return;
        }
        String[] labels = new String[3];
        if (boardImage != null) {
            // Also refreshes boardGraphics from the board image, which the other board drawing
            // relies on.
            boardGraphics = boardImage.getGraphics();
            if (gameMode == 6) {
                labels[0] = texts[104];
                labels[1] = null;
                labels[2] = "0:";
            } else if (gameMode == 7) {
                labels[0] = new StringBuffer().append("*: ").append(texts[173]).toString();
                labels[1] = null;
                labels[2] = "0:";
            } else {
                if (itemsAvailable) {
                    labels[0] = "*:";
                }
                if (noteModeAvailable) {
                    labels[1] = "#:";
                }
                labels[2] = "0:";
            }
            if (gameMode == 5 && tutorialStep < 42) {
                labels[2] = null;
            }
            drawBottomBar(labels[0], labels[1], labels[2], true);
            for (int i = gameMode == 6 ? 2 : 0; i < 3; i++) {
                if (labels[i] != null) {
                    if (labels[i].equals("*:")) {
                        uiSprites.drawFrame(boardGraphics, 68, 40, 193);
                    } else if (labels[i].equals("#:")) {
                        uiSprites.drawFrame(boardGraphics, noteSlot == 4 ? 69 : 71, (gameMode == 3 ? 48 : 74) + 18, 193);
                    } else if (labels[i].equals("0:")) {
                        uiSprites.drawFrame(boardGraphics, 70, (gameMode == 3 ? 100 : 125) + 18, 193);
                    }
                }
            }
        }
    }

    /**
     * Restores the bar strip from the background, then draws up to three labels. The '#' label is
     * centred on the win screen, and mode 3 places the labels closer together.
     */
    public final void drawBottomBar(String starLabel, String hashLabel, String zeroLabel, boolean withIcon) {
        boardGraphics.setClip(0, 186, 176, 22);
        boardGraphics.drawImage(backgroundImage, 0, 0, 20);
        boardGraphics.setClip(0, 0, 176, 208);
        if (starLabel != null) {
            smallFont.drawString(boardGraphics, starLabel, 22, 193, 20);
        }
        if (hashLabel != null) {
            smallFont.drawString(boardGraphics, hashLabel, state == 8 ? 88 : gameMode == 3 ? 48 : 74, 193,
                    0x10 | (state == 8 ? 1 : 4));
        }
        if (zeroLabel != null) {
            smallFont.drawString(boardGraphics, zeroLabel, gameMode == 3 ? 100 : 125, 193, 20);
        }
        if (withIcon) {
            drawMenuIcon(boardGraphics);
        }
    }

    public final void drawMenuIcon(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        uiSprites.drawFrame(graphics, 35, 11, 206);
    }

    /**
     * Per-frame extras over the board: tutorial arrows and the scrolling hint line, item 3's bar
     * message, the HUD, and the undo or redo icon.
     */
    public final void drawOverlay() {
        gfx.setClip(0, 0, 176, 208);
        if (tutorialStep == 21 || tutorialStep >= 33 && tutorialStep <= 34) {
            uiSprites.drawFrame(gfx, (frameCount & 0xfL) > 7L ? 33 : 34, cellX[tutorialStep == 21 ? 2 : 0],
                    cellY[tutorialStep == 21 ? 2 : 0]);
        }
        if (tutorialStep == 34 || tutorialStep == 37) {
            gfx.setClip(14, 0, 148, 208);
            String message;
            if (tutorialStep == 34) {
                String full = texts[56 + inputMode];
                message = full.substring(0, full.indexOf(94));
            } else {
                message = texts[155];
            }
            Sprite font = smallFont;
            font.measure(message);
            int x;
            // Lines wider than 148 pixels scroll left 6 pixels every two frames and wrap after the
            // screen width plus the text width.
            if (Sprite.lastWidth > 148) {
                x = 162 - (++textCounter >> 1) * 6 % (176 + Sprite.lastWidth);
            } else {
                x = 88 - Sprite.lastWidth / 2;
            }
            font.drawString(gfx, message, x, 193, 20);
            font.setCurrentPalette(0);
            gfx.setClip(0, 0, 176, 208);
            drawMenuIcon(boardGraphics);
        }
        switch (activeItem) {
            case 3:
                if (sweepMessageTimer == 39) {
                    boardGraphics.setClip(0, 0, 176, 208);
                    drawBottomBar(null, null, null, false);
                    smallFont.drawString(boardGraphics, texts[60], 5, 193, 20);
                    break;
                }
                if (sweepMessageTimer == 20) {
                    drawBottomBar(null, null, null, false);
                }
                break;
            default:
                break;
        }
        if (playState != 9 && (gameMode != 5 || state == 8 || tutorialStep > 47) && activeItem != 1) {
            drawHud();
        }
        if (undoState != 0 && state == 7 && activeItem != 1 && playState != 9) {
            uiSprites.drawFrame(gfx, undoState == 1 ? 72 : 73, 165, 196);
        }
    }

    /**
     * Highlighted cells use palette 8 and others palette 14; transparent cells always use 8.
     */
    public final void drawCellDigit(Graphics graphics, int x, int y, boolean highlighted) {
        if (transparentCells) {
            drawDigit(graphics, x, y, 8);
            return;
        }
        drawDigit(graphics, x, y, highlighted ? 8 : 14);
    }

    /**
     * Draws the cell's digit at the cell's centre; empty cells and note cells draw nothing.
     */
    public final void drawDigit(Graphics graphics, int x, int y, int palette) {
        digitFont.setCurrentPalette(palette);
        if (board.values[x][y] <= 0) {
            return;
        }
        digitFont.drawString(graphics, String.valueOf(board.values[x][y]), cellX[x] + 8, cellY[y] + 8, 3);
    }

    /**
     * Clears the cell, then draws its four note digits in the quadrants; a note of 0 is an empty
     * slot.
     */
    public final void drawNotes(int x, int y) {
        int note0 = board.getNote(x, y, 0);
        int note1 = board.getNote(x, y, 1);
        int note2 = board.getNote(x, y, 2);
        int note3 = board.getNote(x, y, 3);
        short left = cellX[x];
        short top = cellY[y];
        boardGraphics.setColor(16711680);
        drawCell(boardGraphics, x, y, 0, false);
        if (note0 != 0) {
            menuFont.drawString(boardGraphics, String.valueOf(note0), left + 4, top + 1, 17);
        }
        if (note1 != 0) {
            menuFont.drawString(boardGraphics, String.valueOf(note1), left + 13, top + 1, 17);
        }
        if (note2 != 0) {
            menuFont.drawString(boardGraphics, String.valueOf(note2), left + 4, top + 10, 17);
        }
        if (note3 != 0) {
            menuFont.drawString(boardGraphics, String.valueOf(note3), left + 13, top + 10, 17);
        }
        boardGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws ten horizontal and ten vertical lines starting at (3, 17). Each step advances 16
     * pixels plus the line's width, so the thicker lines separate the blocks.
     */
    public final void drawGridLines(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        int x = 3;
        int y = 17;
        for (int i = 0; i < 10; i++) {
            graphics.fillRect(3, y, 170, GRID_LINE_WIDTHS[i]);
            graphics.fillRect(x, 17, GRID_LINE_WIDTHS[i], 170);
            x += 16 + GRID_LINE_WIDTHS[i];
            y += 16 + GRID_LINE_WIDTHS[i];
        }
        graphics.setColor(color);
    }

    // look: 0 empty, 1 given, 2 entered, 3/4 flash, 5 wrong
    public final void drawCell(Graphics graphics, int x, int y, int look, boolean highlighted) {
        // Mode 3 never shows wrong digits.
        if (gameMode == 3 && look == 5) {
            look = 2;
        }
        int colorIndex = -1;
        // Opaque styles fill each look with a palette colour; styles 2 and 5 leave empty and
        // entered cells showing the background.
        if (!transparentCells) {
            switch (look) {
                case 0:
                case 2:
                    if (gridStyle % 3 != 2) {
                        colorIndex = 0;
                    }
                    break;
                case 1:
                    colorIndex = 2;
                    break;
                case 3:
                    colorIndex = 5;
                    break;
                case 4:
                    colorIndex = 6;
                    break;
                case 5:
                    colorIndex = 1;
                    break;
                default:
                    break;
            }
        }
        int color = -2030043137;
        if (colorIndex != -1) {
            color = PALETTE[colorIndex];
        }
        graphics.setClip(cellX[x], cellY[y], 16, 16);
        if (colorIndex == -1) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        } else {
            graphics.setColor(color);
            graphics.fillRect(cellX[x], cellY[y], 16, 16);
        }
        // The block image carries the grid, so the block containing the cell is redrawn over it.
        if (!lineGrid) {
            graphics.drawImage(blockImage, cellX[x / 3 * 3] - 2, cellY[y / 3 * 3] - 2, 20);
        }
        if (board.values[x][y] > 0 && look != 0) {
            // Transparent cells colour the digit instead: palette 9 for clues, 10 for wrong
            // entries and 8 otherwise.
            if (transparentCells) {
                int palette = 8;
                switch (look) {
                    case 1:
                        palette = 9;
                        break;
                    case 5:
                        palette = 10;
                        break;
                    default:
                        break;
                }
                drawDigit(graphics, x, y, palette);
                return;
            }
            drawCellDigit(graphics, x, y, highlighted);
        }
    }

    /**
     * Redraws a cell with its highlight worked out from the cursor's row, column and block, plus
     * the diagonals in mode 4.
     */
    public final void drawCellInContext(Graphics graphics, int x, int y, int look) {
        if (board.values[x][y] < 0) {
            drawNotes(x, y);
            return;
        }
        boolean highlighted = x == cursorX || y == cursorY || x / 3 == cursorX / 3 && y / 3 == cursorY / 3;
        if (gameMode == 4) {
            highlighted |= x == y && cursorX == cursorY || x + y == 8 && cursorX + cursorY == 8;
        }
        drawCell(graphics, x, y, look, highlighted);
    }

    /**
     * Redraws the digits in the row, column and block of (x, y), and the diagonals in mode 4, with
     * or without highlight. When clearing, it repaints both diagonals.
     */
    public final void highlightRegion(int x, int y, boolean highlighted) {
        if (transparentCells) {
            return;
        }
        boardGraphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < 9; i++) {
            if (x != i) {
                drawCellDigit(boardGraphics, i, y, highlighted);
            }
            if (y != i) {
                drawCellDigit(boardGraphics, x, i, highlighted);
            }
            drawCellDigit(boardGraphics, x / 3 * 3 + i % 3, y / 3 * 3 + i / 3, highlighted);
            if (gameMode == 4) {
                if (x == y || !highlighted) {
                    drawCellDigit(boardGraphics, i, i, highlighted);
                }
                if (x + y == 8 || !highlighted) {
                    drawCellDigit(boardGraphics, i, 8 - i, highlighted);
                }
            }
        }
    }

    /**
     * After a one-cell move, redraws only what changed: the new row or column highlighted and the
     * old one plain, skipping the current block, plus whole blocks when the move crossed a block
     * border. The old position is recovered from moveDx and moveDy.
     */
    public final void moveHighlight(int x, int y) {
        if (transparentCells) {
            return;
        }
        if (moveDx == 0 && moveDy == 0) {
            return;
        }
        // Adding 9 keeps the remainder non-negative; after wrapping right from 8 to 0, the old
        // column is (0 + 9 - 1) % 9 = 8.
        int oldX = (x + 9 - moveDx) % 9;
        int oldY = (y + 9 - moveDy) % 9;
        int blockX = x / 3 * 3;
        int blockY = y / 3 * 3;
        int oldBlockX = oldX / 3 * 3;
        int oldBlockY = oldY / 3 * 3;
        boardGraphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < 9; i++) {
            if (moveDy != 0 && (i < blockX || i >= blockX + 3)) {
                drawCellDigit(boardGraphics, i, y, true);
                drawCellDigit(boardGraphics, i, oldY, false);
            }
            if (moveDx != 0 && (i < blockY || i >= blockY + 3)) {
                drawCellDigit(boardGraphics, x, i, true);
                drawCellDigit(boardGraphics, oldX, i, false);
            }
            if (blockX != oldBlockX || blockY != oldBlockY) {
                int newCellX = blockX + i % 3;
                int newCellY = blockY + i / 3;
                int oldCellX = oldBlockX + i % 3;
                int oldCellY = oldBlockY + i / 3;
                if (newCellX != x || newCellY != y) {
                    drawCellDigit(boardGraphics, newCellX, newCellY, true);
                }
                if (oldCellX != x && oldCellY != y) {
                    drawCellDigit(boardGraphics, oldCellX, oldCellY, false);
                }
            }
        }
        if (gameMode == 4) {
            boolean onDiagonal = x == y;
            boolean onAntiDiagonal = x + y == 8;
            for (int i = 0; i < 9; i++) {
                if (i != x && i != y && (i / 3 != x / 3 || i / 3 != y / 3)) {
                    drawCellDigit(boardGraphics, i, i, onDiagonal);
                }
                if (i != x && 8 - i != y && (i / 3 != x / 3 || (8 - i) / 3 != y / 3)) {
                    drawCellDigit(boardGraphics, i, 8 - i, onAntiDiagonal);
                }
                if (onDiagonal || onAntiDiagonal) {
                    drawCellDigit(boardGraphics, 4, 4, true);
                }
            }
        }
    }

    /**
     * The first key during a typing dialog only completes the text (textComplete) and is
     * swallowed; later keys pass through.
     */
    public final void consumeKeys() {
        if (!textComplete && keysPressed != 0) {
            keysPressed = 0;
            textComplete = true;
        }
    }

    /**
     * Loading screen: a 3 by 3 block of the grid whose cells fill with the digits 1 to 9 as
     * stepCounter goes from 10 to 90.
     */
    public final void drawLoading() {
        gfx.setColor(PALETTE[18]);
        gfx.fillRect(0, 0, 176, 208);
        gfx.setColor(2205126);
        if (stepCounter == 10) {
            digitFont.setPalette(4, 0);
        }
        for (int i = 0; i < 9; i++) {
            gfx.fillRect(cellX[3 + i % 3], cellY[3 + i / 3], 16, 16);
        }
        drawSoftKeys(gfx, null, texts[108]);
        if (stepCounter > 0) {
            for (int i = 1; i <= stepCounter / 10; i++) {
                gfx.setColor(PALETTE[16]);
                gfx.fillRect(cellX[3 + (i - 1) % 3], cellY[3 + (i - 1) / 3], 16, 16);
                digitFont.setCurrentPalette(0);
                digitFont.drawString(gfx, String.valueOf(i), cellX[3 + (i - 1) % 3] + 8, cellY[3 + (i - 1) / 3] + 8, 3);
            }
        }
        if (stepCounter == 90) {
            digitFont.setPalette(4, -1);
        }
    }

    /**
     * Fills a full-width band with color and edges it with lines in palette colour 0.
     */
    public final void drawBand(int top, int height, int color) {
        gfx.setColor(color);
        gfx.fillRect(0, top + 1, 176, height - 1);
        gfx.setColor(PALETTE[0]);
        gfx.drawLine(0, top, 176, top);
        gfx.drawLine(0, top + height, 176, top + height);
    }

    /**
     * Draws the talking character with a speech box and an optional info band over a backdrop
     * image. The backdrop and fixed parts draw only on the first call (textCounter 0). The text
     * then types in five characters per frame, a key completes it through textComplete, and the
     * character switches to its idle pose when done.
     */
    public final void drawCharacterDialog(Image image, String info, int pose, int layout) {
        gfx.setClip(0, 0, 176, 208);
        boolean textDone = false;
        // The bottom layout moves the band and the character to the top when the cursor is in the
        // lower rows, so they do not cover it.
        int bandTop = layout == LAYOUT_BOTTOM && cursorY > 3 ? 12 : 108;
        int characterY = layout >= LAYOUT_TUTORIAL ? 146 : 146;
        if (layout == LAYOUT_BOTTOM) {
            if (cursorY > 3) {
                characterY -= 96;
            } else {
                characterY += 0;
                bandTop = 108;
            }
        }
        int infoY = layout == LAYOUT_BOTTOM && cursorY > 3 ? 18 : 114;
        int boxY = layout == LAYOUT_TUTORIAL ? 121 : 25;
        int boxX = layout == LAYOUT_TUTORIAL_LOW ? 57 : 1;
        int tailFrame = layout == LAYOUT_TUTORIAL_LOW ? 66 : 43;
        int tailX = layout == LAYOUT_TUTORIAL_LOW ? 91 : 117;
        int tailY = layout == LAYOUT_TUTORIAL_LOW ? 90 : 68;
        int boxWidth = layout == LAYOUT_TUTORIAL_LOW ? 117 : 116;
        if (dialogText != null) {
            textDone = textCounter * 5 >= dialogText.length();
        }
        if (textCounter == 0 && image != null) {
            gfx.drawImage(image, 0, 0, 20);
        }
        if (layout != LAYOUT_BOTTOM && (textCounter != 0 || layout < LAYOUT_TUTORIAL)) {
            if (textCounter == 0) {
                drawFrameBars(1);
            }
        } else {
            drawFrameBars(0);
            if (layout == LAYOUT_BOTTOM) {
                mainFont.drawString(gfx, texts[179], 3, 196, 6);
                drawSoftKeys(gfx, texts[103], null);
            }
        }
        if (textCounter == 0) {
            if (layout < LAYOUT_TUTORIAL) {
                if (layout == LAYOUT_BOTTOM) {
                    characterAnim.setAnimation(1 + pose * 2);
                } else {
                    characterAnim.setAnimation(0 + pose * 2);
                }
            } else {
                characterAnim.setAnimation(6);
            }
            characterAnim.setPosition(145, characterY);
            characterAnim.loop = true;
        }
        if ((textCounter == 0 || layout == LAYOUT_BOTTOM) && layout < LAYOUT_CONFIRM && info != null) {
            drawBand(bandTop, 79, 2205126);
            if (layout == LAYOUT_MENU) {
                gfx.setColor(PALETTE[16]);
                gfx.fillRect(0, 130 + menuSelection * 12, 160, 12);
            }
            mainFont.setCurrentPalette(0);
            mainFont.drawString(gfx, info, 8, infoY, 20);
            if (state == 12 && gameMode <= 4) {
                mainFont.setCurrentPalette(8);
                mainFont.drawString(gfx, new StringBuffer().append(text(66)).append(":^^").append("^^").append(text(68))
                        .append(":^^").append("^^").append(text(70)).append(":^^").toString(), 8, 114, 20);
                mainFont.setCurrentPalette(0);
            }
        }
        if (dialogText != null) {
            gfx.setColor(16777215);
            gfx.fillRoundRect(boxX, boxY, boxWidth, 65, 8, 8);
            gfx.setColor(0);
            gfx.drawRoundRect(boxX, boxY, boxWidth, 65, 8, 8);
            uiSprites.drawFrame(gfx, tailFrame, tailX + boxX - 1, tailY + boxY - 25);
            // A key press during typing jumps textCounter to the end of the text.
            if (dialogText != null && textComplete && textCounter * 5 < dialogText.length()) {
                textCounter = dialogText.length() / 5;
                textDone = true;
            }
            textComplete = textCounter >= dialogText.length() / 5;
            dialogFont.drawString(gfx, textDone ? dialogText : dialogText.substring(0, textCounter * 5), 5 + boxX - 1,
                    30 + boxY - 25, 20);
            if (textCounter == dialogText.length() / 5) {
                characterAnim.setAnimation(1 + pose * 2);
                characterAnim.setPosition(145, characterY);
                characterAnim.loop = true;
            }
            // Once the text is complete, frame 3 blinks in the box corner.
            if (textDone && (textCounter & 0xf) > 7) {
                uiSprites.drawFrame(gfx, 3, boxX + 103, boxY + 40);
            }
        }
        textCounter++;
        characterAnim.render(0, 0, 0, true);
    }

    /**
     * Renders the chosen background into backgroundImage only when no sprite is loaded, then
     * copies it out with the grid overlay.
     */
    public final void drawBackground(Graphics graphics) {
        try {
            if (backgroundSprite == null) {
                loadResource(0);
                Graphics imageGraphics = backgroundImage.getGraphics();
                int bg;
                if ((bg = backgroundIndex) == 3) {
                    imageGraphics.setColor(-1);
                    imageGraphics.fillRect(0, 0, 176, 208);
                } else {
                    if (bg > 3) {
                        bg--;
                    }
                    backgroundSprite = new Sprite();
                    loadSprite(bg, backgroundSprite, 0);
                    backgroundSprite.drawLayer(imageGraphics, 0, 0, 0);
                }
            }
        } catch (Exception e) {}
        graphics.drawImage(backgroundImage, 0, 0, 20);
        drawGridStyle(graphics, lineGrid);
    }

    /**
     * Brings the board image up to date and copies it to the screen. When boardInvalid is set the
     * image is rebuilt completely; otherwise only sweep, dirty, note and flashing cells are
     * repainted. It then adds the candidate dialog and the auto-hint outline.
     */
    public final void refreshBoard() {
        if (true == boardInvalid) {
            try {
                boardInvalid = false;
                if (boardImage == null) {
                    boardImage = Image.createImage(176, 208);
                }
                boardGraphics = boardImage.getGraphics();
                drawBackground(boardGraphics);
                if (gameMode != 5 && gameMode != 7) {
                    uiSprites.drawFrame(boardGraphics, 32, 113, 1);
                }
                drawBoard(false);
                if (playState != 10 || gameMode != 5) {
                    highlightRegion(cursorX, cursorY, true);
                }
                boardGraphics.setClip(0, 0, 176, 208);
            } catch (Exception e) {
                boardInvalid = false;
                return;
            } catch (Throwable e) {
                boardInvalid = false;
                return;
            }
            boardInvalid = false;
            return;
        }
        // During the sweep the cursor cell is shown as a clue when it is right and marked wrong
        // otherwise.
        if (activeItem == 3 && playState == 7) {
            boolean won = state == 8;
            if (board.values[cursorX][cursorY] == board.solution[cursorX][cursorY]) {
                drawCell(boardGraphics, cursorX, cursorY, 1, won);
                SudokuBoard.markError(cursorX, cursorY, false);
            } else if (board.values[cursorX][cursorY] > 0) {
                drawCell(boardGraphics, cursorX, cursorY, 5, false);
                SudokuBoard.markError(cursorX, cursorY, true);
            }
        }
        for (int i = 0; i < board.dirtyCount; i++) {
            int x = board.dirtyCells[i] % 9;
            int y = board.dirtyCells[i] / 9;
            int look = 2;
            if (board.givens[x][y] > 0) {
                look = 1;
            } else if ((SudokuBoard.errorMask[board.dirtyCells[i] / 32] & 1 << board.dirtyCells[i] % 32) != 0
                    && gameMode != 3) {
                look = 5;
            }
            drawCellInContext(boardGraphics, x, y, look);
        }
        board.dirtyCount = 0;
        if (lastValue != -10000 && (noteSlot != 4 || lastValue < 0)) {
            drawNotes(lastCellX, lastCellY);
            if (noteSlot == 3 && playState == 8) {
                noteSlot = 4;
            }
        }
        lastValue = -10000;
        // Flashes count down once per frame and cycle their look through phase = counter % 7; at 0
        // the cell is queued for a normal redraw. Mode 3 ends flashes at once.
        int count = board.flashCount;
        for (int i = 0; i < count; i++) {
            if (gameMode == 3) {
                board.flashCells[i * 2 + 1] = 0;
            } else {
                int phase = board.flashCells[i * 2 + 1] % 7;
                int x = board.flashCells[i * 2] % 9;
                int y = board.flashCells[i * 2] / 9;
                if (transparentCells) {
                    drawCell(boardGraphics, x, y, phase < 4 ? 0 : 5, true);
                } else {
                    drawCell(boardGraphics, x, y, phase < 4 ? 2 + phase : 5 - (phase - 3), true);
                }
                board.flashCells[i * 2 + 1]--;
            }
            if (board.flashCells[i * 2 + 1] == 0) {
                board.dirtyCells[board.dirtyCount++] = board.flashCells[i * 2];
                board.removeFlash(i);
            }
        }
        gfx.setClip(0, 0, 176, 208);
        gfx.drawImage(boardImage, 0, 0, 20);
        if (activeItem == 1) {
            dialogText = null;
            drawCharacterDialog(boardImage, new StringBuffer().append(text(75)).append(candidatesText).toString(),
                    POSE_TEACH, LAYOUT_BOTTOM);
        }
        if (hintDirty && autoHints && hintsAllowed) {
            board.findHint();
            hintDirty = false;
        }
        if (board.hintCell != -1 && autoHints && activeItem == 0 && hintsAllowed) {
            // hintCell encodes x * 9 + y.
            int x = board.hintCell / 9;
            int y = board.hintCell % 9;
            if (x != cursorX || y != cursorY || playState != 8 && noteSlot == 4) {
                gfx.setClip(0, 0, 176, 208);
                gfx.setColor(11392743);
                gfx.drawRect(cellX[x] + 1, cellY[y] + 1, 13, 13);
                gfx.drawRect(cellX[x] + 2, cellY[y] + 2, 11, 11);
            }
        }
    }

    /**
     * Outlines the cursor's column and row across the grid in the background's colour, and in mode
     * 4 the diagonal through the cursor.
     */
    public final void drawCrossHighlight(int x, int y) {
        if (!crossHighlight) {
            return;
        }
        gfx.setColor(HIGHLIGHT_COLORS[backgroundIndex]);
        gfx.drawRect(x - 1, gridTop - 1, 17, 165);
        gfx.drawRect(gridLeft - 1, y - 1, 165, 17);
        gfx.drawLine(x - 1, gridTop - 2, x + 16, gridTop - 2);
        gfx.drawLine(x - 1, gridTop + 164 + 1, x + 16, gridTop + 164 + 1);
        gfx.drawLine(gridLeft - 2, y - 1, gridLeft - 2, y + 16);
        gfx.drawLine(gridLeft + 164 + 1, y - 1, gridLeft + 164 + 1, y + 16);
        gfx.drawLine(x - 2, gridTop - 1, x - 2, gridTop + 164 - 1);
        gfx.drawLine(x + 16 + 1, gridTop - 1, x + 16 + 1, gridTop + 164 - 1);
        gfx.drawLine(gridLeft - 1, y - 2, gridLeft + 164 - 1, y - 2);
        gfx.drawLine(gridLeft - 1, y + 16 + 1, gridLeft + 164 - 1, y + 16 + 1);
        if (gameMode == 4 && (cursorX == cursorY || cursorX + cursorY == 8)) {
            for (int i = 0; i < 9; i++) {
                if (cursorX == cursorY) {
                    gfx.drawRect(cellX[i] - 2, cellY[i] - 2, 19, 19);
                    gfx.drawRect(cellX[i] - 1, cellY[i] - 1, 17, 17);
                }
                if (cursorX + cursorY == 8) {
                    gfx.drawRect(cellX[i] - 2, cellY[8 - i] - 2, 19, 19);
                    gfx.drawRect(cellX[i] - 1, cellY[8 - i] - 1, 17, 17);
                }
            }
        }
    }

    /**
     * Draws the cursor. In note mode over a digit, and during the reveal blink, the cell is
     * blanked; the sweep shows an enlarged cell. Otherwise it draws the cross highlight, the
     * animation, the movement arrows and the picker digit.
     */
    public final void drawCursor() {
        short x = cellX[cursorX];
        short y = cellY[cursorY];
        if (noteSlot != 4 && board.values[cursorX][cursorY] > 0
                || activeItem == 2 && effectTimer % 7L < 4L && effectTimer > 0L) {
            if (gridStyle != 1 && gridStyle != 4) {
                gfx.setClip(x, y, 16, 16);
                gfx.drawImage(backgroundImage, 0, 0, 20);
            } else {
                gfx.setColor(16777215);
                gfx.setClip(x, y, 16, 16);
                gfx.fillRect(x, y, 16, 16);
            }
            if (!this.lineGrid) {
                gfx.drawImage(blockImage, cellX[cursorX / 3 * 3] - 2, cellY[cursorY / 3 * 3] - 2, 20);
            }
        } else if (activeItem == 2) {
            drawCell(gfx, cursorX, cursorY, 1, true);
        }
        if (activeItem == 3) {
            gfx.setClip(x - 4, y - 4, 20, 20);
            gfx.drawImage(boardImage, -2, -2, 20);
            gfx.setClip(0, 0, 176, 208);
            digitFont.setCurrentPalette(8);
            if (board.values[cursorX][cursorY] > 0) {
                digitFont.drawString(gfx, String.valueOf(board.values[cursorX][cursorY]), x + 8 - 2, y + 8 - 2, 3);
            }
        } else {
            gfx.setClip(0, 0, 176, 208);
            if (activeItem != 1) {
                drawCrossHighlight(cursorAnim.x, cursorAnim.y);
            }
            if (activeItem != 2) {
                cursorAnim.render(0, 0, 0, true);
            }
            if (playState == 2) {
                if (moveDx != 0) {
                    uiSprites.drawFrame(gfx, moveDx > 0 ? 2 : 4, cursorAnim.x, cursorAnim.y);
                }
                if (moveDy != 0) {
                    uiSprites.drawFrame(gfx, moveDy > 0 ? 3 : 1, cursorAnim.x, cursorAnim.y);
                }
            }
        }
        gfx.setClip(gridLeft, gridTop, 166, 166);
        if (inputMode == 2 && playState == 3 && pickerDigit != 0) {
            gfx.setClip(0, 0, 176, 208);
            menuFont.drawString(gfx, String.valueOf(pickerDigit), x + 16, y - 5, 17);
        }
    }

    /**
     * Item shop dialog. On its first frame it builds the coin count, the item list and the price
     * of the selected row (2, 4 or 10), and picks the explanation or error text.
     */
    public final void drawItemMenu() {
        infoText = "";
        if (textCounter == 0) {
            for (int i = 0; i < (MENU_DATA[menuId] & 0xff); i++) {
                infoText = new StringBuffer().append(infoText).append(text(MENU_DATA[menuId + i + 1] & 0xff))
                        .append("^^").toString();
            }
            if (itemError == -1) {
                dialogText = texts[132];
            } else if (itemError == -2) {
                dialogText = texts[148];
            } else {
                dialogText = text(71 + menuSelection);
            }
            infoText = new StringBuffer().append("^").append(texts[70]).append(": ").append(coins).append("^^")
                    .append(infoText).append(text(69)).append(": ")
                    .append(menuSelection == 2 ? 10 : (menuSelection + 1) * 2).toString();
        }
        drawCharacterDialog(boardImage, infoText, menuId == 26 ? POSE_INFO : POSE_ASK, LAYOUT_MENU);
        drawSoftKeys(gfx, texts[103], texts[102]);
    }

    /**
     * Language list drawn once per needsRedraw, with the selected row on a bar.
     */
    public final void drawLanguageMenu() {
        if (needsRedraw) {
            countMenuItems();
            gfx.setClip(0, 0, 176, 208);
            gfx.setColor(PALETTE[18]);
            gfx.fillRect(0, 0, 176, 208);
            gfx.setColor(PALETTE[16]);
            gfx.drawLine(0, 35, 176, 35);
            mainFont.drawString(gfx, texts[196], 10, 15, 20);
            for (int i = 0; i < menuItemCount; i++) {
                String label = texts[MENU_DATA[menuId + i + 1] & 0xff];
                if (menuSelection == i) {
                    gfx.fillRect(0, 70 + i * 13, 176, 13);
                }
                mainFont.drawString(gfx, label, 88, 73 + i * 13, 17);
            }
            drawSoftKeys(gfx, null, texts[102]);
            needsRedraw = false;
        }
    }

    /**
     * Draws the centred popup clipped to the current zoom, over the board or the promo page when
     * fullRedraw is set. popupScale 3 clips it to 132 by 156, exactly the box width; 4 shows it
     * whole.
     */
    public final void drawPopupMenu() {
        if (popupScale <= 4) {
            needsRedraw = true;
        }
        if (needsRedraw) {
            if (fullRedraw) {
                if (inGame) {
                    gfx.setClip(0, 0, 176, 208);
                    gfx.drawImage(backgroundImage, 0, 0, 20);
                    gfx.setClip(cellX[0] - 3, cellY[0] - 3, cellX[8] + 16 + 6 - cellX[0], cellY[8] + 16 + 6 - cellY[0]);
                    gfx.drawImage(boardImage, 0, 0, 20);
                } else {
                    drawPromo(true);
                }
            }
            countMenuItems();
            int width = min(44 * popupScale, 176);
            int height = min(52 * popupScale, 208);
            int clipWidth = max(0, width);
            int clipHeight = max(0, height);
            gfx.setClip(88 - clipWidth / 2, 104 - clipHeight / 2, clipWidth, clipHeight);
            gfx.setColor(PALETTE[18]);
            gfx.fillRect(22, 36, 132, 132);
            gfx.setColor(PALETTE[16]);
            gfx.drawRect(22, 36, 132, 132);
            gfx.drawRect(23, 37, 130, 130);
            gfx.drawLine(23, 53, 151, 53);
            int titleId;
            if (menuId == 60) {
                titleId = 45;
            } else if (menuId == 1) {
                titleId = 196;
            } else {
                titleId = 43;
            }
            mainFont.drawString(gfx, texts[titleId], 88, 42, 17);
            for (int row = 0; row < menuItemCount; row++) {
                int item = row;
                // Pause menu rows hidden for modes 5 and 6 are skipped, so table row and screen
                // row differ.
                if (menuId == 19) {
                    if (row >= 1 && gameMode == 5) {
                        item = row + 2;
                    } else if (row >= 2 && gameMode == 6) {
                        item = row + 1;
                    }
                }
                if (item < 6) {
                    String label;
                    if ((label = texts[MENU_DATA[menuId + item + 1] & 0xff]).equals(texts[134])) {
                        label = new StringBuffer().append(label).append(": ").append(soundOn ? texts[135] : texts[136])
                                .toString();
                    }
                    if (menuSelection == item) {
                        gfx.setColor(PALETTE[16]);
                        gfx.fillRect(23, 70 + row * 13, 130, 13);
                    }
                    mainFont.drawString(gfx, label, 88, 73 + row * 13, 17);
                }
            }
            if (fullRedraw) {
                gfx.setClip(0, 0, 176, 208);
                if (inGame) {
                    String title;
                    switch (gameMode) {
                        case 5:
                            title = texts[106];
                            break;
                        case 6:
                            title = texts[87];
                            break;
                        case 7:
                        case 8:
                            title = texts[170];
                            break;
                        default:
                            title = new StringBuffer().append(texts[157]).append(": ").append(board.puzzleNumber)
                                    .toString();
                            break;
                    }
                    smallFont.drawString(gfx, title, 88, 6, 17);
                }
                drawSoftKeys(gfx, texts[103], texts[102]);
                fullRedraw = false;
            }
            needsRedraw = false;
        }
    }

    // tutorial demonstration of the cells in the given rectangle
    public final void drawDemo(int left, int top, int right, int bottom, int digit, boolean blink, int mode) {
        // The SOLVE modes frame the top-left block in red.
        if (mode > DEMO_FLASH) {
            drawRegionFrame(0, 0, 2, 2, 16711680);
        }
        if (mode > DEMO_PLAIN && mode != DEMO_SOLVE_NO_FRAME) {
            drawRegionFrame(left, top, right, bottom, mode == DEMO_FLASH ? 16711680 : 65280);
        }
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                if (mode <= DEMO_FLASH) {
                    if ((frameCount & 0xfL) > 7L && blink) {
                        drawCell(gfx, x, y, 0, true);
                    } else {
                        board.values[x][y] = (short) (byte) board.solution[x][y];
                        drawCell(gfx, x, y, board.givens[x][y] > 0 ? 1 : 2, true);
                        board.values[x][y] = (short) (byte) board.givens[x][y];
                    }
                } else if (mode >= DEMO_SOLVE && (x >= 3 || y >= 3) && board.givens[x][y] == digit) {
                    drawCell(gfx, x, y, (frameCount & 0xfL) <= 7L && blink ? 0 : 1, true);
                }
            }
        }
        // In the top-left block, every empty cell in range whose answer is not digit gets crossed
        // out.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                if (mode >= DEMO_SOLVE && x >= left && x <= right && y >= top && y <= bottom && board.values[x][y] == 0
                        && board.solution[x][y] != digit) {
                    if (blink) {
                        drawCrossedValue(x, y, digit, true);
                    } else {
                        drawCrossedValue(x, y, digit, false);
                    }
                }
            }
        }
    }

    /**
     * The width covers the cells, the 2-pixel gaps between them and the extra 2 pixels at each
     * block border: three cells give 48 + 4 + 0 = 52.
     */
    public final void drawRegionFrame(int left, int top, int right, int bottom, int color) {
        short x = cellX[left];
        short y = cellY[top];
        int width = 16 * (right - left + 1) + 2 * (right - left) + 2 * ((right - left) / 3);
        int height = 16 * (bottom - top + 1) + 2 * (bottom - top) + 2 * ((bottom - top) / 3);
        gfx.setColor(color);
        gfx.drawRect(x - 2, y - 2, width + 3, height + 3);
        gfx.drawRoundRect(x - 3, y - 3, width + 5, height + 5, 5, 5);
    }

    /**
     * Draws the tutorial's demonstrations for the current step over the board, then its speech box
     * in the high or low layout.
     */
    public final void drawTutorial() {
        if (tutorialStep == 3 || tutorialStep == 12) {
            gfx.setClip(0, 0, 176, 208);
            gfx.drawImage(boardImage, 0, 0, 20);
            if (tutorialStep == 12) {
                drawDemo(0, 0, 8, 8, 0, false, DEMO_PLAIN);
            }
            gfx.setClip(0, 0, 176, 208);
            drawFrameBars(0);
        }
        if (tutorialStep > 15 && tutorialStep <= 36) {
            drawRegionFrame(0, 0, 2, 2, 16711680);
        }
        if (playState == 10) {
            switch (tutorialStep) {
                case 8:
                    drawDemo(0, 0, 8, 0, 0, true, DEMO_FLASH);
                    break;
                case 9:
                    drawDemo(0, 0, 0, 8, 0, true, DEMO_FLASH);
                    break;
                case 10:
                    drawDemo(0, 0, 2, 2, 0, true, DEMO_FLASH);
                    break;
                case 15:
                    if ((frameCount & 0xfL) > 7L) {
                        gfx.setClip(cellX[0] - 4, cellY[0] - 4, cellX[3], cellY[3]);
                        gfx.drawImage(boardImage, 0, 0, 20);
                        gfx.setClip(0, 0, 176, 208);
                        break;
                    }
                    drawRegionFrame(0, 0, 2, 2, 16711680);
                    break;
                case 19:
                    drawDemo(0, 0, 8, 1, 1, true, DEMO_SOLVE);
                    break;
                case 20:
                    drawDemo(1, 0, 1, 8, 1, true, DEMO_SOLVE);
                    break;
                case 21:
                    drawDemo(0, 0, 8, 1, 1, true, DEMO_SOLVE_NO_FRAME);
                    drawDemo(1, 0, 1, 8, 1, true, DEMO_SOLVE_NO_FRAME);
                    break;
                case 22:
                    drawDemo(0, 0, 8, 1, 1, false, DEMO_SOLVE_NO_FRAME);
                    drawDemo(1, 0, 1, 8, 1, false, DEMO_SOLVE_NO_FRAME);
                    if (textCounter == 0) {
                        gfx.setClip(0, 0, 176, 208);
                        gfx.drawImage(boardImage, 0, 0, 20);
                        drawFrameBars(0);
                        textCounter = 1000;
                    }
                    drawCell(gfx, 2, 2, (frameCount & 0xfL) > 7L ? 2 : 0, true);
                    break;
                case 25:
                    drawDemo(0, 0, 0, 8, 2, true, DEMO_SOLVE);
                    break;
                case 26:
                    drawDemo(0, 0, 0, 8, 2, false, DEMO_SOLVE_NO_FRAME);
                    drawCell(gfx, 1, 2, (frameCount & 0xfL) > 7L ? 2 : 0, true);
                    break;
                case 28:
                    drawDemo(0, 0, 8, 0, 9, true, DEMO_SOLVE);
                    break;
                case 29:
                    gfx.setClip(cellX[0] - 4, cellY[0] - 4, 176, 48);
                    gfx.drawImage(boardImage, 0, 0, 20);
                    gfx.setClip(0, 0, 176, 208);
                    drawDemo(0, 0, 8, 0, 9, false, DEMO_SOLVE_NO_FRAME);
                    drawCell(gfx, 0, 1, (frameCount & 0xfL) > 7L ? 2 : 0, true);
                    break;
                default:
                    break;
            }
        }
        if (tutorialStep != 3 && tutorialStep != 12 && dialogText != null) {
            drawCharacterDialog(boardImage, null, POSE_TEACH,
                    tutorialStep != 9 && tutorialStep != 20 && tutorialStep != 25 && tutorialStep != 26
                            ? LAYOUT_TUTORIAL : LAYOUT_TUTORIAL_LOW);
        }
    }

    /**
     * Shows digit in a cell by writing it into board.values for one draw, then crosses the cell
     * with a red X, blinking if asked.
     */
    public final void drawCrossedValue(int x, int y, int digit, boolean blink) {
        board.values[x][y] = (short) (byte) digit;
        drawCell(gfx, x, y, board.givens[x][y] > 0 ? 1 : 2, true);
        board.values[x][y] = (short) (byte) board.givens[x][y];
        if ((frameCount & 0xfL) > 7L || !blink) {
            short left = cellX[x];
            short top = cellY[y];
            gfx.setColor(16711680);
            gfx.drawLine(left + 14, top + 1, left + 1, top + 14);
            gfx.drawLine(left + 1, top + 1, left + 14, top + 14);
        }
    }

    /**
     * The first call after confettiReady is cleared creates 100 pieces with x between -174 and
     * 174, since nextInt() can be negative. Later calls move them down at speed 3 to 5 with a
     * shared wind that changes every few frames, wrapping at the screen height, each in a new
     * random colour every frame.
     */
    private static final void drawConfetti(Graphics graphics) {
        Random random = new Random();
        if (!confettiReady) {
            confettiX = new int[100];
            confettiY = new int[100];
            confettiSpeed = new int[100];
            confettiDrift = new int[100];
            confettiType = new byte[100];
            for (int i = 0; i < 100; i++) {
                confettiX[i] = randomInt(100) * 176 / 100;
                confettiY[i] = random.nextInt() % 100 * -60 / 100;
                confettiSpeed[i] = 3 + randomInt(100) * 3 / 100;
                confettiDrift[i] = 1 + random.nextInt() % 100 * 4 / 100;
                confettiDrift[i] = random.nextInt() % 2;
                confettiType[i] = (byte) (random.nextInt() % 2);
            }
            confettiReady = true;
            return;
        }
        if (confettiMoving) {
            if (windTimer > 1) {
                windTimer--;
            } else {
                windTimer = 2 + random.nextInt() % 8;
                windDrift = random.nextInt() % 2;
                while (windDrift == 0) {
                    windDrift = random.nextInt() % 2;
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            if (confettiMoving) {
                confettiX[i] = (confettiX[i] + confettiDrift[i] + windDrift + 176) % 176;
                confettiY[i] = (confettiY[i] + confettiSpeed[i]) % 208;
            }
            graphics.setColor(randomInt(255), randomInt(255), randomInt(255));
            graphics.fillRect(confettiX[i], confettiY[i], 4, 4);
        }
    }

    /**
     * Cycles ten credit pages starting at text 137. Page 0 is drawn whole for 50 frames; later
     * pages fly in character by character, alternating between left and right alignment.
     */
    public final void drawCredits() {
        if (!creditsStarted) {
            loadAboutImage();
            creditPage = -1;
            creditPageCount = 10;
            creditsStarted = true;
            marqueeValue = 0L;
        }
        if (marqueeValue == 0L) {
            marqueeValue = 30L;
            creditPage++;
            creditsLayoutDone = false;
            if (creditPage % creditPageCount == 0) {
                marqueeValue = 50L;
            }
        }
        int page = creditPage % creditPageCount;
        String pageText = texts[page + 137];
        if (page == 0) {
            gfx.setClip(0, 0, 176, 208);
            gfx.drawImage(aboutImage, 0, 0, 20);
            mainFont.drawText(gfx, pageText, 88, 50, 17);
            marqueeValue -= 1L;
            return;
        }
        boolean rightAligned = (page & 1) == 0;
        layoutCredits(pageText, rightAligned ? 171 : 5, rightAligned ? 178 : 30, rightAligned);
    }

    /**
     * On the first call for a page it computes a start and a resting position for each visible
     * character; later calls draw and animate them.
     */
    public final void layoutCredits(String pageText, int x, int y, boolean rightAligned) {
        String content = pageText.substring(0, pageText.length() - 1);
        int lineStart = 0;
        int farthest = 0;
        int direction = rightAligned ? -1 : 1;
        if (!creditsLayoutDone) {
            creditChars = new char[200];
            creditTargetX = new int[200];
            creditY = new int[200];
            creditX = new int[200];
            int breakCount = 0;
            this.lineBreaks[0] = 0;
            for (int i = 0; i < content.length(); i++) {
                // Each run of '^' marks a line end and the start of the next line. Right-aligned
                // pages move their start up one line per '^', so their text ends at y.
                if (content.charAt(i) == '^') {
                    if (content.charAt(i - 1) != '^') {
                        breakCount++;
                        lineBreaks[breakCount] = i;
                    }
                    if (content.charAt(i + 1) != '^') {
                        breakCount++;
                        lineBreaks[breakCount] = i + 1;
                    }
                    if (rightAligned) {
                        y -= mainFont.lineSpacing + (mainFont.fontMetrics[0] & 0xff);
                    }
                }
            }
            breakCount++;
            lineBreaks[breakCount] = content.length();
            creditCount = 0;
            int line = 0;
            for (int i = 0; i < content.length(); i++) {
                char ch;
                if ((ch = content.charAt(i)) == '^') {
                    y += mainFont.lineSpacing + (mainFont.fontMetrics[0] & 0xff);
                    lineStart = i + 1;
                    if (content.charAt(i + 1) != '^') {
                        line++;
                    }
                } else if (ch != ' ') {
                    mainFont.measure(content.substring(this.lineBreaks[2 * line], this.lineBreaks[2 * line + 1]));
                    int lineWidth = Sprite.lastWidth;
                    mainFont.measure(content.substring(lineStart, i));
                    creditTargetX[creditCount] = x + (rightAligned ? Sprite.lastWidth - lineWidth : Sprite.lastWidth);
                    creditY[creditCount] = y;
                    creditChars[creditCount] = ch;
                    // Characters start 252, 504 or 756 pixels away, on the page's side.
                    creditX[creditCount] = direction * 126 * 2 * (1 + randomInt(3)) + creditTargetX[creditCount];
                    if ((creditX[creditCount] - farthest) * direction > 0) {
                        farthest = creditX[creditCount];
                        creditFarthest = creditCount;
                    }
                    creditCount++;
                }
            }
            creditsLayoutDone = true;
            return;
        }
        gfx.setClip(0, 0, 176, 208);
        gfx.drawImage(aboutImage, 0, 0, 20);
        animateCredits(content, x, y, rightAligned);
    }

    /**
     * Moves each character 30 pixels per frame toward its target, drawing a random digit until it
     * is within seven steps. The page timer runs only once the farthest character is that close.
     */
    public final void animateCredits(String content, int x, int y, boolean rightAligned) {
        int speed = rightAligned ? -30 : 30;
        int direction = rightAligned ? -1 : 1;
        if ((creditX[creditFarthest] - creditTargetX[creditFarthest] + 7 * speed) * direction <= 0) {
            marqueeValue -= 1L;
        } else {
            lastInputTime = playTime;
        }
        for (int i = 0; i < creditCount; i++) {
            int drawX = rightAligned ? min(creditX[i], creditTargetX[i]) : max(creditX[i], creditTargetX[i]);
            String glyph = (creditX[i] - creditTargetX[i] + 7 * speed) * direction > 0
                    ? String.valueOf(randomInt(10)) : String.valueOf(creditChars[i]);
            mainFont.drawString(gfx, glyph, drawX, creditY[i], 20);
            creditX[i] = rightAligned ? min(creditX[i] - speed, creditTargetX[i] - 7 * speed)
                    : max(creditX[i] - speed, creditTargetX[i] - 7 * speed);
        }
    }

    /**
     * Covers the top and bottom of the screen with bars; style 1 makes the top bar 30 pixels high
     * instead of 15. The menu icon is added during play when pausing is allowed.
     */
    public final void drawFrameBars(int style) {
        if (style == 0) {
            gfx.setColor(PALETTE[18]);
            gfx.fillRect(0, 0, 176, 15);
            gfx.fillRect(0, 187, 176, 21);
            gfx.setColor(16777215);
            gfx.drawLine(0, 15, 176, 15);
            gfx.drawLine(0, 187, 176, 187);
        } else {
            gfx.setColor(PALETTE[18]);
            gfx.fillRect(0, 0, 176, 30);
            gfx.fillRect(0, 187, 176, 21);
            gfx.setColor(16777215);
            gfx.drawLine(0, 30, 176, 30);
            gfx.drawLine(0, 187, 176, 187);
        }
        if (canPause && state == 7) {
            drawMenuIcon(gfx);
        }
    }

    /**
     * Grid overlay for the whole board: ruled lines, or the block image at each of the nine
     * blocks.
     */
    public final void drawGridStyle(Graphics graphics, boolean lines) {
        if (lines) {
            drawGridLines(graphics);
            return;
        }
        for (int bx = 0; bx < 3; bx++) {
            for (int by = 0; by < 3; by++) {
                graphics.drawImage(blockImage, cellX[bx * 3] - 2, cellY[by * 3] - 2, 20);
            }
        }
    }

    /**
     * Draws promo page optionScreenValue. Pages 0 to 2 show their picture and page 3 a splash
     * frame. A blinking label box (text 186 or 192) appears only when the page's property holds a
     * link, and the paging arrows are drawn unless the page is only a popup backdrop.
     */
    public final void drawPromo(boolean background) {
        boolean operatorPage = optionScreenValue == 3;
        boolean hasUrl = promoUrls[optionScreenValue] != null && !promoUrls[optionScreenValue].equals("")
                && !promoUrls[optionScreenValue].equals("no");
        int labelTop;
        int labelY;
        if (!operatorPage) {
            labelTop = 81;
            labelY = 86;
        } else {
            labelTop = 136;
            labelY = 140;
        }
        if (needsRedraw && menuDirty) {
            if (!operatorPage) {
                System.gc();
            } else if (splashSprite == null) {
                splashSprite = new Sprite();
                loadSprite(0, splashSprite, 3);
            }
            menuDirty = false;
            skipUpdate = true;
        }
        gfx.setClip(0, 0, 176, 208);
        gfx.setColor(PALETTE[18]);
        gfx.fillRect(0, 0, 176, 208);
        if (!operatorPage) {
            gfx.drawImage(promoImages[optionScreenValue], 88, 1, 17);
            dialogFont.drawText(gfx, optionTitle, 88, 181, 17);
        } else {
            splashSprite.drawFrame(gfx, 15, 88, 1);
            mainFont.drawText(gfx, optionTitle, 88, 69, 17);
        }
        gfx.setColor(PALETTE[20]);
        if (!background) {
            if (frameCount % 16L < 8L && hasUrl) {
                String label = operatorPage ? texts[192] : texts[186];
                mainFont.measure(label.indexOf(10) < 0 ? label : label.substring(label.indexOf(10) + 1));
                int width = Sprite.lastWidth + 10;
                int height = Sprite.lastHeight + 10;
                gfx.fillRect((176 - width) / 2, labelTop, width, height);
                mainFont.drawText(gfx, label, 88, labelY, 17);
            }
            uiSprites.drawFrame(gfx, 76, 1 + (int) (frameCount % 6L / 2L), 82);
            uiSprites.drawFrame(gfx, 77, 175 - (int) (frameCount % 6L / 2L), 82);
            drawSoftKeys(gfx, null, hasUrl ? texts[102] : null);
            uiSprites.drawFrame(gfx, 35, 173, 206);
        }
        needsRedraw = false;
    }

    /**
     * Streams all ten sounds from sound.dat in order after its header, each sized by the offset
     * table, and wraps them in Sound objects with format argument 1. A failure leaves the
     * remaining entries null.
     */
    public final void loadSounds() {
        InputStream resourceAsStream = getClass().getResourceAsStream(RESOURCE_FILES[1]);
        try {
            new DataInputStream(resourceAsStream).skipBytes(2 + resCounts[1] * 4);
            for (int i = 0; i < 10; i++) {
                sounds[i] = new Sound(readResource(i, 1, resourceAsStream), i < 10 ? 1 : 5);
            }
            resourceAsStream.close();
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Stops the current sound and plays id once. Sound 0 is not restarted while it is current and
     * its Sound state reads 0, and more than two requests for it in a row are dropped; any other
     * sound resets that count.
     */
    public final void playSound(int id) {
        if (soundOn && (id != 0 || currentSound != 0 || sounds[id].getState() != 0)) {
            if (id == 0) {
                repeatSoundCount++;
                if (repeatSoundCount > 2) {
                    return;
                }
            } else {
                repeatSoundCount = 0;
            }
            try {
                stopSound(currentSound);
                if (sounds[id] != null) {
                    sounds[id].play(1);
                    currentSound = id;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                stopSound(id);
                currentSound = -1;
                return;
            }
        }
    }

    /**
     * Stops sound id and forgets the current sound; negative ids are ignored.
     */
    public final void stopSound(int id) {
        if (id >= 0 && sounds[id] != null) {
            try {
                sounds[id].stop();
            } catch (Exception e) {}
            currentSound = -1;
            return;
        }
    }

    /**
     * Folds a negative draw to its magnitude before taking the remainder, so -17 with bound 5
     * gives 2.
     */
    public static final int randomInt(int bound) {
        int draw = rng.nextInt();
        return (draw >= 0 ? draw : -draw) % bound;
    }

    public static final int min(int first, int second) {
        if (first <= second) {
            return first;
        }
        return second;
    }

    public static final int max(int first, int second) {
        if (first >= second) {
            return first;
        }
        return second;
    }
}
