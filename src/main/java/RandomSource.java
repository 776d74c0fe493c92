/*
 * Runs a 240 × 320 number-puzzle game on a GameCanvas. A dedicated thread ticks about every 60 ms,
 * and on each tick paint reads the keys, runs one frame of the screen state machine held in
 * screen, applies cheat input and copies an off-screen back buffer to the display. Only setScreen
 * changes screens. Menus are driven by the packed menuTable through navigate and handleMenu, and
 * the board is drawn incrementally into boardImage, which is composited every game frame. Assets
 * come from indexed resource packs and a string table, loaded in stages keyed by screenStep.
 * Settings, statistics and two saved-puzzle slots share one 735-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RandomSource extends GameCanvas
   implements Runnable
{
    /**
     * loadTexts replaces this with the MIDlet-Version application property, then splices that
     * value into texts[137] where the string holds a '#'.
     */
    static String          appVersion = "1.0.0";
    /**
     * Shared drawing colours as packed RGB ints. Index 18 fills menus and bars, 16 draws highlight
     * rows and separator lines, and 0 draws the edge lines of drawBand.
     */
    static final int       palette[] =
    {
        16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711,
        0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405,
        16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388
    };
    /**
     * Counts loop iterations since start. Blink effects test (frameCounter & 0xf) > 7, which gives
     * eight frames on and eight off, roughly half a second each at the 60 ms frame pace.
     */
    static long            frameCounter;
    /**
     * Per-screen tick that every setScreen call resets. drawMessagePanel reveals five message
     * characters per tick and advances it once per call; tutorial step 22 parks it at 1000 so its
     * one-time redraw does not repeat.
     */
    static int             animTick;
    /**
     * When true, the next redrawAll skips the incremental path, rebuilds boardImage from scratch
     * and clears the flag. Screen 14 sets it when the grid-style menu closes during a running
     * level.
     */
    private static boolean rebuildBoard = false;
    /**
     * True while the record's first puzzle slot (offset 149) holds a nonzero
     * unsolved-cell count, meaning an unfinished game of a difficulty below 7 is saved. It gates the
     * extra entry of menu 1 and the overwrite prompt of screen 17.
     */
    boolean                gameSaved;
    /**
     * Same as gameSaved for the second puzzle slot at offset 442, used by difficulties 7 and
     * up; it gates the extra entry of menu 29.
     */
    boolean                customSaved;
    /**
     * Raised by navigate and by value changes in handleMenu. drawMenu uses it to reload the
     * background preview of menu 73 and to re-apply the previewed theme of menu 61, then clears
     * it.
     */
    boolean                needRedraw;
    /**
     * Derived as gridStyle > 2. When true, drawPattern draws thin and thick grid lines instead of
     * tiling patternImage, and drawCell and drawSelectedCell skip the block-frame overlay.
     */
    boolean                lineGrid;
    /**
     * Derived as gridStyle % 3 == 0. This style uses fixed number colours per state and skips the
     * cross-highlight and moving-cell redraws.
     */
    boolean                plainCells = true;
    /**
     * Splash animation, loaded from pack 3 at boot and freed when the splash ends; startLevel
     * later reloads a looping version from pack 5 for the finish screen.
     */
    SpriteSheet            menuSprites;
    Animator               menuAnim;
    /**
     * Title-screen animation drawn behind the menu carousel; startLevel drops it so level assets
     * have room.
     */
    SpriteSheet            titleSprites;
    Animator               titleAnim;
    /**
     * Image for the ad entry of the carousel, loaded on first use and then kept.
     */
    static Image           adImage = null;
    /**
     * Start time of the current frame. run adds the gap since the previous frame to elapsedMillis,
     * and showNotify resets it so time spent hidden is not counted.
     */
    static long            lastFrameTime;
    /**
     * Set while the canvas is hidden; paint returns at once and the play timer stops.
     */
    public static boolean  paused;
    /**
     * Only the low byte acts as a counter, decremented once per paint while it is positive.
     */
    public static int      pulseTimer = 0;
    /**
     * True between the '#' that opens a cheat sequence and the key that completes or breaks it.
     */
    private static boolean inCheatSequence;
    // 0: finish the running puzzle, 1: add 1000 to the score, 2: unlock everything
    private static boolean cheatTriggered[] =
    {
        false, false, false, false
    };
    // Key mask sequences that trigger the cheats above
    private int            cheatCodes[][] =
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
     * Number of sequences in cheatCodes, tried in order when the first key after '#' picks one.
     */
    private int            cheatGroupCount = cheatCodes.length;
    /**
     * Sequence chosen by the first key after '#', or -1 while none is chosen yet.
     */
    private static int     cheatGroup = -1;
    /**
     * Position of the next expected key within the chosen sequence.
     */
    private static int     cheatStep = 0;
    /**
     * All UI strings from /text.dat, indexed by the numbers used throughout this class and by the
     * low byte of menuTable items.
     */
    String                 texts[];
    /**
     * Per pack, the entry offsets read by loadResourceIndex. An entry's bytes start at 2 + 4 ×
     * count + offset within the pack file and run to the next entry's offset.
     */
    int                    resOffsets[][] = new int[6][];
    /**
     * Number of entries in each pack, taken from the first two bytes of its file.
     */
    int                    resCounts[] = new int[6];
    /**
     * Pack files in pack-index order; the pack argument j of loadSprite, loadImage and
     * readResource selects one of these names.
     */
    static final String    resFileNames[] =
    {
        "/bg.dat", "/sound.dat", "/text.dat", "/res.dat", "/font.dat", "/win.dat"
    };
    /**
     * Whole-pack buffers, filled by loadResource only for packs 0 and 3. A null slot makes the
     * loaders read a single entry from the file instead.
     */
    byte                   resData[][] =
    {
        null, null, null, null, null, null, null
    };
    /**
     * Key mask held at the previous updateKeys call, used as the base for edge detection.
     */
    static int             prevKeys = 0;
    /**
     * Keys that became held since the previous frame. Handlers test this for one-shot actions, and
     * several set it to 0 to consume a press.
     */
    static int             pressedKeys = 0;
    /**
     * Currently held key masks. keyPressed replaces the mask with a single key and keyRepeated
     * adds to it, so a new press cancels any others.
     */
    static int             heldKeys = 0;
    /**
     * Set nonzero by keyReleased; the next updateKeys then clears heldKeys.
     */
    static int             releasedKeys = 0;
    /**
     * While set, paint runs updateKeys but skips the rest of the frame, and updateKeys clears the
     * flag one frame later. Copying heldKeys into prevKeys during that time keeps a key held
     * across a screen change from counting as a new press.
     */
    static boolean         inputSettle;
    /**
     * Counts the one extra frame inputSettle waits before it clears.
     */
    private int            settleCounter;
    /**
     * Current screen id dispatched by updateScreen. Apart from the initial 1 set in run, only
     * setScreen changes it, and -1 ends the run loop.
     */
    static int             screen;
    /**
     * Screen that was active before the last setScreen call; screens 13, 14 and 19 use it to
     * decide where to return.
     */
    static int             previousScreen;
    /**
     * Selected game variant. 5 runs the tutorial steps, 4 adds both diagonals to highlights and
     * selection, and 7 becomes 8 once its reveal sweep ends. setScreen(9) updates the statistics
     * arrays only for values up to 4.
     */
    static int             difficulty = 1;
    /**
     * Multi-purpose step counter. -20 and -10 select the boot stages of loadScreenAssets, steps of
     * 10 from 0 to 100 drive staged loading on screens 2, 6 and 11, and screen 14 counts frames in
     * it up to 140.
     */
    int                    screenStep = 0;
    /**
     * Tutorial step, used as an index into tutorialMessages and advanced by setTutorialStep.
     * Several game-mode branches compare it with fixed step numbers, and setScreen resets it to 0
     * when a level starts or finishes.
     */
    int                    tutorialStep;
    /**
     * Shared puzzle model. As the load and draw code treats it, board holds fixed cells, working
     * the displayed values and negative note sets, and solution the answer digits.
     */
    static DancingSudoku   puzzle = new DancingSudoku();
    /**
     * Graphics that every draw routine targets: the back buffer's once run has created it, or the
     * display Graphics passed to paint if the buffer could not be made.
     */
    static Graphics        currentGraphics;
    /**
     * Off-screen 240 × 320 picture of the board and status bar. redrawAll builds it in full when
     * it is null and otherwise redraws only changed cells; each game frame copies it to the screen
     * before the overlays.
     */
    static Image           boardImage;
    static Graphics        boardGraphics;
    /**
     * Current full-screen background, also used to repaint single cells and the status-bar strip.
     * Many screen changes drop it so that the next draw reloads the chosen one.
     */
    Image                  bgImage;
    Image                  aboutImage;
    /**
     * Unlock bits. Bits 0–12 mark background variants usable by pickBackground and menu 73, bit 13
     * (0x2000) unlocks difficulty 3 and bit 14 (0x4000) difficulty 4. The initial 127 sets bits
     * 0–6, and loadState ORs the saved bits in.
     */
    static int             unlockMask = 127;
    /**
     * Background badge earned at the last finish, stored as k + 8 for achievementRules pair k, or
     * 0 when none. Screen 18 shows it and clears it on confirm.
     */
    static int             newBackgroundBadge;
    /**
     * Difficulty badge earned at the last finish, 1 or 2 from the last two achievementRules pairs,
     * or 0 when none.
     */
    static int             newDifficultyBadge;
    /**
     * startLevel increments this for every new game of difficulty up to 4, not
     * at a finish.
     */
    int                    gamesStarted[] = new int[5];
    /**
     * Per-difficulty finished games. Together with the arrays below it is updated in setScreen(9)
     * and stored as seven ints per difficulty from record offset 5.
     */
    int                    gamesSolved[] = new int[5];
    /**
     * Fastest finish in seconds. The first finish is always taken, because gamesSolved is still 0 at
     * that point.
     */
    int                    bestTime[] = new int[5];
    int                    totalTime[] = new int[5];
    /**
     * Summed like totalTime; setMenu(36) divides it by gamesSolved to show the average time.
     */
    int                    solvedTime[] = new int[5];
    int                    totalHints[] = new int[5];
    /**
     * Running mean of finish accuracy in percent, recomputed at each finish from the previous mean
     * and gamesSolved.
     */
    int                    avgAccuracy[] = new int[5];
    /**
     * Selects the digit-entry style read by updateGameMode: 0 types digits
     * directly, 1 opens an entry state first, and 2 picks the digit with left and right. Kept in
     * the low nibble of record byte 0.
     */
    byte                   entryStyle = 0;
    /**
     * Board look chosen in menu 90 and kept in the low nibble of record byte 1; lineGrid and
     * plainCells are derived from it whenever it changes.
     */
    byte                   gridStyle = 0;
    /**
     * Number-colour theme. setTheme loads font entry (theme + 5) % 6 from pack 4, so theme 0 uses
     * entry 5 and theme 1 uses entry 0.
     */
    byte                   colorTheme = 0;
    /**
     * Background setting: 0 lets pickBackground choose, and any other value n fixes background n −
     * 1.
     */
    byte                   bgChoice = 0;
    /**
     * Sprite fonts shared by all draw routines. setTheme rebuilds numberFont; the others load once
     * in loadScreenAssets or startLevel and are dropped by releaseAll.
     */
    static SpriteSheet     numberFont;
    static SpriteSheet     textFont;
    static SpriteSheet     messageFont;
    static SpriteSheet     noteFont;
    static SpriteSheet     hudFont;
    static SpriteSheet     iconSprites;
    static Animator        boardCursor;
    static SpriteSheet     overlaySprites;
    static Animator        overlayAnim;
    /**
     * Text for the band of drawMessagePanel on the results, intro and hint screens; setScreen or
     * the drawing code sets it before those screens draw.
     */
    String                 subtitle;
    /**
     * Text typed out in the box of drawMessagePanel; null hides the box.
     */
    String                 message;
    /**
     * Requests one drawMenu call from screen 14 before its label is drawn, so the menu behind the
     * label is repainted first. Cleared at the end of every screen-14 frame.
     */
    static boolean         needScrollRedraw;
    /**
     * Whether sound is wanted. Menu item 134 toggles it, and the screen-4 prompt sets it.
     */
    static boolean         soundOn;
    /**
     * Enables the row and column outline of drawSelectionBox. Menu 99 sets it, and it is stored as
     * bit 5 of record byte 1.
     */
    static boolean         highlightEnabled;
    /**
     * Enables the hint marker from puzzle.findBestCell. Menu 104 sets it, and it is stored as bit 4 of
     * record byte 1.
     */
    static boolean         showHints = false;
    /**
     * True when the hint marker may be shown in this level. startLevel clears it for difficulties
     * 3, 5, 6 and 7; finishing the tutorial or the stage-7 sweep sets it. computeItemCount also
     * uses it to hide an item of menu 52.
     */
    static boolean         markerAllowed;
    /**
     * Lets '*' open the hint menu on screen 7; cleared during the checking sweep and on the check
     * screen.
     */
    static boolean         hintAllowed;
    /**
     * Lets '#' switch to note entry in play; set per difficulty in startLevel.
     */
    static boolean         noteModeAllowed;
    /**
     * Lets the soft key on screen 7 open the pause menu and shows the footer icon; turned off
     * while a hint panel or check runs.
     */
    static boolean         showHud;
    /**
     * True on the first launch, when launchCount is below zero after the constructor's decrement.
     * pickBackground then uses background 3, and startLevel clears the flag.
     */
    static boolean         firstRun;
    /**
     * True from a level start or resume until the next return to the main menu. Menus use it to
     * tell in-game options from main-menu options and to keep bgImage.
     */
    static boolean         inGame;
    /**
     * Status for the hint-menu text: 0 shows the item's own description, -1 reports that the cell
     * is already filled, and -2 that the score is too low.
     */
    static int             messageCode;
    /**
     * Stored in record byte 4 as launchCount + 1 and decremented in the constructor. With no
     * record it stays 0 and becomes -1, marking the first run. Screen 1 sets it to 0 and saves 1,
     * so the next launch loads 1 and decrements it to 0.
     */
    static int             launchCount;
    /**
     * Pairs of (difficulty, minute limit). Finishing that difficulty in under limit × 60 seconds,
     * or in any time when the limit is 0, sets unlockMask bit k + 7 for pair k. The last two pairs
     * set bits 13 and 14, which unlock difficulties 3 and 4.
     */
    static final int       achievementRules[] =
    {
        5, 0, 0, 0, 1, 15, 2, 30, 3, 45, 4, 0, 2, 0, 3, 0
    };
    /**
     * Packed menus. A menu id is the index of its header: the low byte is the item count, bits
     * 8–15 the parent menu, and bits 16 and up the item to select in the parent. Item words follow
     * the header: low byte the item id and text index, bits 8–15 the menu to open, bits 16–23 a
     * parameter, and bits 24 and up the index of an option-count entry.
     */
    static int             menuTable[] =
    {
        0, 10, 5932, 87, 7596, 11309, 187, 9278, 55, 46, 106, 61, 6, 59, 154, 129, 13357, 134, 42, 3,
        47, 48, 49, 261, 50, 65587, 131124, 196661, 262198, 131330, 458925, 458813, 3, 56, 57, 58, 262401,
        637534270, 5, 50, 51, 52, 53, 54, 196871, 15168, 15679, 23166, 25527, 26819, 18008, 134, 199686, 59, 15168,
        15679, 23166, 25527, 26819, 76801, 536871037, 142337, 1056964731, 6, 80, 80, 80, 80, 80, 80, 404482, 89,
        18778, 83457, 1258291305, 13, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 207873, 1543503996, 6, 127, 127,
        127, 127, 127, 127, 273409, 1694499012, 2, 135, 136, 338945, 1694499013, 0, 0
    };
    /**
     * Index of the current menu's header in menuTable, or -1 while a game screen shows no menu.
     */
    static int             currentMenu;
    /**
     * Menu shown before the last navigate call. A header of 0 returns to it, and screen 14 picks
     * its label from it.
     */
    static int             backMenu;
    /**
     * Highlighted item of the current menu; handleMenu keeps it in 0 to itemCount − 1 with modular
     * arithmetic.
     */
    static int             menuIndex;
    /**
     * Option value being edited in a menu with options. handleMenu wraps it modulo the option
     * count, and navigate presets it from the stored setting.
     */
    static int             settingValue;
    /**
     * Visible item count of the current menu, as computed by computeItemCount.
     */
    static int             itemCount;
    /**
     * True for the menus shown as the title carousel: 1, 23, 29, 70, and 44 when opened from
     * screen 5. Screen 5 then calls drawTitleAnim instead of drawMenu.
     */
    static boolean         carousel = true;
    /**
     * Set by setMenu for menus 36, 59, 99 and 104, which draw over aboutImage and place their
     * caption at y 66 instead of 284.
     */
    boolean                compactMode;
    String                 title = new String();
    String                 caption = new String();
    String                 options[];
    String                 optionValues[];
    /**
     * Set when a menu or bar needs a full repaint; each draw routine clears it after drawing.
     */
    boolean                dirty = true;
    /**
     * Set when drawPauseMenu must also repaint the background, board and soft keys under its box.
     */
    boolean                needsFullRedraw;
    /**
     * Menu id whose texts setMenu built last, or -1 to force a rebuild on the next call.
     */
    int                    lastMenu = -1;
    /**
     * Variant for which setMenu built its texts last; drawMenu also uses it to pick the previewed
     * background, theme or style.
     */
    int                    lastVariant = -1;
    /**
     * Slide offset of the title carousel. A move starts it at ±8 and drawTitleAnim halves it each
     * frame: 8, 4, 2, 1, 0.
     */
    int                    scrollX;
    /**
     * Sample boards loaded once, from puzzle entries 0 and 501, at loading step 80;
     * drawSelectionExtras uses them to preview a theme or grid style.
     */
    short                  solutionGrid[][];
    short                  puzzleGrid[][];
    /**
     * Cursor column and row, each 0–8.
     */
    static int             cursorX;
    static int             cursorY;
    /**
     * Top-left pixel of the board, set to (10, 47) at boot.
     */
    static int             boardX;
    static int             boardY;
    /**
     * Frames left in the cursor slide of game mode 2, or the step counter of the reveal sweep in
     * game mode 7.
     */
    int                    moveFrames;
    /**
     * Direction of the last cursor move, -1, 0 or 1 per axis; drawMovingCell uses it to find the
     * cell just left.
     */
    byte                   moveDirX;
    byte                   moveDirY;
    /**
     * Cell of the last placeNumber call; redrawAll redraws its notes while lastPlacedValue is set.
     */
    int                    lastPlacedX;
    int                    lastPlacedY;
    /**
     * Value of the last placement, or -10000 meaning none; redrawAll reads it and resets it every
     * frame.
     */
    int                    lastPlacedValue;
    /**
     * Digit chosen with left and right in entry style 2, from 0 to 9, where 0 clears;
     * setGameMode(1) resets it to 5.
     */
    byte                   selectedDigit;
    /**
     * Pixel x of each column and y of each row: i × 24, plus 2 per completed block of three, plus
     * the board origin. Column 3 therefore sits at 72 + 2 + 10 = 84.
     */
    short                  colX[] = new short[9];
    short                  rowY[] = new short[9];
    /**
     * Game sub-state: 1 navigating, 2 cursor sliding, 3 choosing a digit, 7 reveal sweep, 8
     * showing a placement effect, 9 checking, 10 tutorial text.
     */
    static int             gameMode;
    /**
     * Background index, 0–12, used for bgImage and for the selection outline colour.
     */
    int                    bgIndex;
    /**
     * Points spent on hints at 2, 4 or 10 each. A new game starts with 20, 10, 0, 100 or 40
     * depending on difficulty.
     */
    static int             score;
    /**
     * Hint state: 0 none, 1 candidate list shown, 2 a random cell being revealed, 3 the checking
     * sweep. It is set to the hint-menu index plus one.
     */
    static int             subMode;
    /**
     * Set when menu 89 is confirmed while any DancingSudoku.repeatedBits bit is set; it changes
     * which message game mode 9 shows.
     */
    static boolean         hadRepeats;
    /**
     * Play time of the level. run advances it only on screens 7 and 16, with no hint running and
     * not paused; it is saved to the record in whole seconds.
     */
    static long            elapsedMillis;
    /**
     * Counts hints bought in the hint menu; shown on the result screen and added to totalHints.
     */
    int                    hintsUsed = 0;
    /**
     * 81-bit set of cells the player has filled in normal entry, with cell = col × 9 + row stored
     * as bit cell % 32 of word cell / 32. Each cell therefore counts at most once toward
     * correctPlacements.
     */
    int                    userFilledBits[] = { 0, 0, 0 };
    /**
     * Empty cells at the start of the level. It is the divisor for accuracy, and 81 minus it is
     * the clue count shown on screen 12.
     */
    int                    startEmpty = 0;
    /**
     * Cells whose first normal entry matched the solution digit.
     */
    int                    correctPlacements = 0;
    /**
     * Asks the next incremental redrawAll to recompute the hint marker with puzzle.findBestCell.
     */
    boolean                refreshHint = false;
    /**
     * Set by placeNumber; the next setGameMode(1) turns it into a refreshHint request.
     */
    boolean                boardChanged = false;
    /**
     * Counts frames while the hint marker is shown; reset when the marker is recomputed.
     */
    int                    blinkTick = 0;
    /**
     * One entry per tutorial step. The low byte is a texts index, the next byte an alternative
     * text used with entry style 0, and -1 means no message.
     */
    public static final int tutorialMessages[] =
    {
        0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17, 18,
        19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41,
        158, 33, 158, 34, -1, 35, 36, 37, 38
    };
    /**
     * Set the first time tutorial step 39 or 41 is reached, so reaching it again jumps on to step
     * 37 or 42.
     */
    public boolean         tutorialSeen;
    /**
     * Set by each placement. updateGame saves the puzzle slot once five idle seconds have passed,
     * then clears it.
     */
    public boolean         savePending;
    /**
     * Result of the last puzzle.step in game mode 9.
     */
    boolean                solverDone;
    /**
     * Entry target: 4 writes the cell value, and 0–3 write one of the four note slots that
     * drawCellCandidates shows.
     */
    int                    inputMode;
    /**
     * Undo state: 0 none, 1 after saveUndo. Each undo turns 1 into 2 and 2 into 1, so the next
     * undo swaps the values back; drawOverlay shows icon 72 or 73 for it.
     */
    int                    undoStatus = 0;
    /**
     * Cell and value stored by saveUndo; an undo swaps them with the cell's current value.
     */
    int                    savedX;
    int                    savedY;
    int                    savedValue;
    /**
     * Candidate list built in handleMenu for hint 1 and shown by redrawAll.
     */
    String                 hintText;
    /**
     * Countdown behind the checking sweep's status text. drawOverlay acts at 39 and 20, and
     * updateSubMode restarts it at 40.
     */
    int                    hintTimer;
    /**
     * Frame counter of the current phase: the reveal blink, the placement effect, or the wait
     * before the finish music.
     */
    static long            phaseTimer;
    /**
     * Widths of the ten grid lines, 3 pixels at block edges and 1 inside, walked by drawGridLines.
     */
    static final int       gridGapWidths[] =
    {
        3, 1, 1, 3, 1, 1, 3, 1, 1, 3
    };
    /**
     * Selectors passed as the anchor of drawMessagePanel, which picks overlay animations 2 ×
     * anchor and 2 × anchor + 1.
     */
    public static int      poseWin = 0;
    public static int      poseInfo = 1;
    public static int      poseAsk = 2;
    public static int      poseTeach = 3;
    /**
     * Panel layouts for drawMessagePanel. layoutHint is the in-game hint panel that moves to the top
     * when the cursor is low, layoutMenu highlights a menu row, layoutConfirm draws no band, and the
     * last two are the tutorial boxes, layoutTutorialRight shifted right.
     */
    public static int      layoutPlain = 0;
    public static int      layoutHint = 1;
    public static int      layoutMenu = 2;
    public static int      layoutConfirm = 3;
    public static int      layoutTutorial = 4;
    public static int      layoutTutorialRight = 5;
    /**
     * Set once the typed message is fully shown. clearPendingInput also sets it, so a key press
     * completes the text.
     */
    boolean                textFinished;
    /**
     * Block-frame image tiled over each 3 × 3 block when lineGrid is false, loaded lazily from
     * pack 3.
     */
    Image                  patternImage;
    /**
     * Selection-outline colour for each of the 13 backgrounds, indexed by bgIndex.
     */
    public static int      colorPalette[] =
    {
        12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159,
        15576159, 14927682, 14869595, 10919935, 16050276, 14536535
    };
    /**
     * Zoom step of drawPauseMenu. Its clip is 60 × popupScale by 80 × popupScale pixels around the
     * centre, so 4 shows the whole 240 × 320 area.
     */
    static int             popupScale;
    /**
     * Modes for drawTutorialCells in increasing order. demoFlash frames the given range, demoSolve
     * also marks cells holding the value, and demoSolveNoFrame keeps the marks without the range frame.
     */
    public static int      demoPlain = 0;
    public static int      demoFlash = 1;
    public static int      demoSolve = 2;
    public static int      demoSolveNoFrame = 3;
    /**
     * Play time at which a timed tutorial step started; steps 3 and 12 advance 3000 ms later.
     */
    public long            stepStartTime;
    /**
     * Confetti state for drawParticles: 100 particles, each with position, fall speed and sideways
     * drift, rebuilt on the first draw after particlesInit is cleared.
     */
    private static int     particleX[];
    private static int     particleY[];
    private static int     particleSpeed[];
    private static int     particleDrift[];
    private static byte    particleFlag[];
    /**
     * Shared sideways push of ±1, and the frames left until it is rerolled.
     */
    private static int     windDir;
    private static int     windTimer;
    private static boolean particlesInit = false;
    /**
     * When false, particles are drawn in place without moving.
     */
    static boolean         particlesMoving = true;
    /**
     * Letters of the current credit page, with their final positions in glyphX and glyphY and
     * current positions in glyphCurrentX; built by drawCreditLine and moved by scrollCreditLine.
     */
    static char            glyphChars[];
    static int             glyphX[];
    static int             glyphY[];
    static int             glyphCurrentX[];
    /**
     * Number of letters laid out for the current credit page.
     */
    static int             glyphCount;
    /**
     * Letter that starts farthest away; the page timer waits until this letter has landed.
     */
    static int             leadGlyph;
    /**
     * Credits flags: creditsInit resets the page cycle, and creditsLaidOut marks that the letters
     * of the current page are built.
     */
    boolean                creditsInit;
    boolean                creditsLaidOut;
    /**
     * Play time of the last key press; the autosave waits five seconds past it.
     */
    static long            lastActivity;
    /**
     * Frames left on the current credit page.
     */
    static long            creditTimer;
    /**
     * Boundaries of the '^'-separated lines of the current credit text, alternating start and end
     * indexes.
     */
    int                    lineBreaks[] = new int[20];
    /**
     * Credit page counter and the 12 pages it cycles through, texts[137] to texts[148].
     */
    static int             creditIndex;
    static int             creditCount;
    /**
     * One stream per sound entry of pack 1, filled by loadSounds and closed by releaseAll.
     */
    static ByteArrayInputStream soundStreams[] = new ByteArrayInputStream[10];
    static Random          random = new Random();
    /**
     * Asks paint to sleep 100 ms after a sound request so the sound thread can act on it.
     */
    public static boolean  sleepRequested = false;
    /**
     * True while the canvas is hidden; run draws no frames then.
     */
    public static boolean  hidden = false;
    /**
     * 240 × 320 buffer that every screen draws into; paint copies it to the display.
     */
    static Image           backBuffer = null;
    static Graphics        backBufferGraphics = null;

    /**
     * Starts the game thread, loads settings and statistics from the record, marks the first
     * launch, and checks which puzzle slots hold unfinished games.
     */
    public RandomSource()
    {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        new Thread(this).start();
        setFullScreenMode(true);
        // Part 0 loads the settings and part 1 the statistics and unlocks. Part 2, the saved
        // puzzle, is read only when a level resumes.
        initRecord(0);
        initRecord(1);
        // Selects the first boot stage of loadScreenAssets, which screen 1 runs.
        screenStep = -20;
        launchCount--;
        // A missing record leaves launchCount at 0, so the decrement makes it -1 and flags the
        // first run.
        firstRun = launchCount < 0;
        loadRecord();
    }

    /**
     * Game loop. It creates the back buffer, then repeatedly adds play time, paints synchronously
     * and waits out the rest of a 60 ms frame until screen becomes -1; after that it frees
     * resources and shuts the MIDlet down.
     */
    public final void run()
    {
        try
        {
            // Creation failures are swallowed; currentGraphics then stays null and paint falls
            // back to the display Graphics.
            if (backBuffer == null)
            {
                backBuffer = Image.createImage(240, 320);
            }

            if (backBuffer != null)
            {
                backBufferGraphics = backBuffer.getGraphics();
            }

            if (backBufferGraphics != null)
            {
                currentGraphics = backBufferGraphics;
            }
        }
        catch (Exception exception)
        {
        }

        lastFrameTime = System.currentTimeMillis();
        // Screen 1 is the splash and boot loader.
        screen = 1;

        while (screen != -1)
        {
            // While hidden, the loop neither paints nor advances the timers.
            if (hidden)
            {
                continue;
            }

            // Play time counts only on the game and credits screens, and not during a hint or
            // while paused.
            if ((screen == 7 || screen == 16) && subMode == 0 && !paused)
            {
                elapsedMillis += System.currentTimeMillis() - lastFrameTime;
            }

            // Taken after the time update, so each frame adds only its own duration.
            lastFrameTime = System.currentTimeMillis();
            frameCounter += 1L;
            repaint();
            // serviceRepaints returns only after paint has run, so updates and drawing follow this
            // thread's frame pace.
            serviceRepaints();
            try
            {
                // Yields until 60 ms have passed since the frame began, which holds the loop near
                // 16 frames per second.
                while (System.currentTimeMillis() - lastFrameTime < 60L)
                {
                    Thread.yield();
                }
            }
            catch (Exception exception)
            {
                new StringBuffer().append("Error Run: ").append(exception).toString();
            }
        }

        if (screen == -1)
        {
            // SoundPlayer is stopped and its thread told to finish before the MIDlet shuts down.
            releaseAll();
            SoundPlayer.threadState = -1;
        }

        BaseMidlet.shutdown();
    }

    /**
     * Per frame: edge-detects keys, skips the frame while input settles, runs the current screen
     * and the cheat check, clears one-shot soft keys, sleeps briefly after sound requests, and
     * copies the back buffer to the display.
     */
    public final void paint(Graphics g)
    {
        if (paused)
        {
            return;
        }

        // Fallback for when run could not create the back buffer: draw directly with the display
        // Graphics.
        if (currentGraphics == null)
        {
            currentGraphics = g;
        }

        updateKeys();

        if (inputSettle)
        {
            return;
        }

        updateScreen();
        handleCheats();
        // Soft keys act once per press. Releasing them here makes the next updateKeys clear
        // heldKeys.
        releaseSoftKeys();

        if (SoundPlayer.playPending || SoundPlayer.stopPending)
        {
            try
            {
                // The sleep happens only while a play or stop request is pending and either
                // sleepRequested is set or track 1 may loop, giving SoundPlayer time to pick up
                // the request.
                if (sleepRequested || SoundPlayer.requestedIndex == 1 && SoundPlayer.loopAllowed)
                {
                    Thread.sleep(100L);
                    sleepRequested = false;
                }
            }
            catch (Exception exception)
            {
            }
        }

        // Copied only when a back buffer exists; otherwise everything was already drawn straight
        // to g.
        if (backBufferGraphics != null)
        {
            g.setClip(0, 0, 240, 320);
            g.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Pauses and clears input when the canvas is hidden, and asks SoundPlayer to stop if sound is
     * on and its thread is still running.
     */
    protected final void hideNotify()
    {
        hidden      = true;
        paused      = true;
        pressedKeys = 0;
        heldKeys    = 0;

        if (soundOn && SoundPlayer.threadState != -1)
        {
            SoundPlayer.stopPending = true;
            sleepRequested          = true;
        }
    }

    /**
     * Restores the canvas after it was hidden. It forces full redraws, settles input, restarts the
     * frame clock so hidden time is not counted, and opens the pause menu if a game was in
     * progress.
     */
    protected final void showNotify()
    {
        hidden          = false;
        dirty           = true;
        needsFullRedraw = true;
        paused          = false;
        animTick        = 0;
        inputSettle     = true;
        // Screen 14's pending label needs the menu behind it repainted first.
        if (screen == 14 && screenStep > 1)
        {
            needScrollRedraw = true;
        }
        lastFrameTime   = System.currentTimeMillis();
        popupScale      = 4;
        pressedKeys     = 0;
        heldKeys        = 0;

        // A running game, or the pause transition, comes back to the pause menu rather than
        // straight into play.
        if (screen == 7 && showHud || screen == 19 && inGame)
        {
            navigate(12);
            setScreen(10);
        }

        // Cancels a pending start of track 1 and lets it loop again.
        if (soundOn && SoundPlayer.requestedIndex == 1)
        {
            SoundPlayer.playPending = false;
            SoundPlayer.loopAllowed = true;
        }
    }

    /**
     * Cheat entry. '#' on the menu or game screen opens a sequence; the first following key picks
     * the group whose first mask it matches, each later key must match the next mask, and any
     * mismatch cancels. Completing a sequence toggles its flag, which is applied and cleared on
     * screen 5 or 7. For example '#', '5', '5', '5', '6', '6', '6' completes group 1.
     */
    public final void handleCheats()
    {
        if ((pressedKeys & 0x40000) != 0)
        {
            if (screen == 5 || screen == 7)
            {
                inCheatSequence = true;
                cheatStep       = 0;
                cheatGroup      = -1;
            }
        }
        else if (inCheatSequence && pressedKeys != 0)
        {
            // The first key after '#' selects the group and is then matched again below as that
            // group's step 0.
            if (cheatGroup == -1)
            {
                int i;

                for (i = 0; i < cheatGroupCount; i++)
                {
                    if ((pressedKeys & cheatCodes[i][0]) != 0)
                    {
                        cheatGroup = i;
                        break;
                    }
                }

                // No group starts with this key, so the sequence is abandoned.
                if (i == cheatGroupCount)
                {
                    inCheatSequence = false;
                    return;
                }
            }

            if ((pressedKeys & cheatCodes[cheatGroup][cheatStep]) != 0)
            {
                if (cheatStep == cheatCodes[cheatGroup].length - 1)
                {
                    inCheatSequence = false;
                    cheatTriggered[cheatGroup] = !cheatTriggered[cheatGroup];
                    pulseTimer &= 0x10a;
                }
                else
                {
                    cheatStep++;
                }
            }
            else
            {
                inCheatSequence = false;
            }
        }

        // Flags raised on other screens stay pending until screen 5 or 7.
        if (screen == 7 || screen == 5)
        {
            for (int j = 0; j < cheatGroupCount; j++)
            {
                if (cheatTriggered[j])
                {
                    applyCheat(j);
                    cheatTriggered[j] = false;
                }
            }
        }

        if ((pulseTimer & 0xff) > 0)
        {
            pulseTimer--;
        }
    }

    private final void applyCheat(int i)
    {
        switch (i)
        {
            case 0:
                // Outside the game screen, cheat 0 has no effect.
                if (screen == 7)
                {
                    setScreen(8);
                    return;
                }
                break;

            case 1:
                score += 1000;
                return;

            case 2:
                // 65535 sets bits 0–15, covering every background variant and both difficulty
                // unlocks.
                unlockMask = 65535;
                break;

            default:
                break;
        }
    }

    /**
     * Reads all UI strings, then writes the MIDlet version into texts[137]. The argument is unused
     * and the result is always 0.
     */
    final int loadTexts(int i)
    {
        try
        {
            DataInputStream datainputstream;
            // The file starts with one unsigned count byte, so it can hold at most 255 strings,
            // followed by that many strings in the format readUTF expects.
            int count = (datainputstream = new DataInputStream("".getClass().getResourceAsStream("/text.dat"))).read() & 0xff;

            // The array is sized only on the first call; later calls overwrite it in place.
            if (texts == null)
            {
                texts = new String[count];
            }

            for (int k = 0; k < count; k++)
            {
                texts[k] = datainputstream.readUTF();
            }

            datainputstream.close();
        }
        catch (Exception exception)
        {
        }

        appVersion = ((MIDlet) BaseMidlet.instance).getAppProperty("MIDlet-Version");

        int marker;

        // Puts the version in place of the first '#': a string "A#B" becomes "A" + version + "B".
        // Without a '#' the string is left unchanged.
        if ((marker = texts[137].indexOf("#")) >= 0)
        {
            texts[137] = new StringBuffer().append(texts[137].substring(0, marker)).append(appVersion)
                .append(texts[137].substring(marker + 1)).toString();
        }

        return 0;
    }

    /**
     * Loads a whole pack into resData once, into a fixed 76800-byte buffer for pack 3 or a
     * 102400-byte buffer for pack 0. Any other pack, or a failure, leaves the slot null, and the
     * loaders then read single entries instead.
     */
    final void loadResource(int i)
    {
        if (resData[i] == null)
        {
            try
            {
                InputStream inputstream = getClass().getResourceAsStream(resFileNames[i]);

                if (i == 3)
                {
                    resData[i] = new byte[76800];
                }
                else if (i == 0)
                {
                    resData[i] = new byte[102400];
                }

                // read may stop short, so it runs until the pack ends or the buffer is full.
                for (int n = 0, r; (r = inputstream.read(resData[i], n, resData[i].length - n)) > 0; n += r)
                {
                }
                inputstream.close();
                return;
            }
            catch (Exception exception)
            {
                System.out.println(new StringBuffer().append("Memory is not enough to allocate res pak ").append(i)
                    .toString());
                return;
            }
        }
    }

    /**
     * Drops a whole-pack buffer so its memory can be reclaimed; later loads from that pack read
     * single entries until loadResource runs again.
     */
    final void releaseResource(int i)
    {
        resData[i] = null;
        System.gc();
    }

    /**
     * Loads entry i of pack j into a sprite sheet, from the resident pack when present, otherwise
     * from a single-entry read. For pack 3 it first makes the pack resident.
     */
    final void loadSprite(int i, SpriteSheet sheet, int j)
    {
        if (j == 3)
        {
            loadResource(3);
        }

        if (resData[j] != null)
        {
            // The data area starts after the 2-byte count and 4 bytes per offset. With 10 entries
            // and offset 500, the sheet starts at byte 2 + 40 + 500 = 542.
            sheet.load(resData[j], 2 + resCounts[j] * 4 + resOffsets[j][i]);
            return;
        }

        sheet.load(readResource(i, j), 0);
    }

    /**
     * Decodes entry i of pack j as an image. In pack 0, index 3 is not a file entry but a blank
     * white 240 × 320 image, so indexes above 3 shift down by one: index 5 reads entry 4. Decode
     * errors return null.
     */
    final Image loadImage(int i, int j)
    {
        Image image = null;

        if (i == 3 && j == 0)
        {
            Image blank;
            Graphics graphics;
            (graphics = (blank = Image.createImage(240, 320)).getGraphics()).setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);

            return blank;
        }

        if (i > 3 && j == 0)
        {
            i--;
        }

        try
        {
            if (resData[j] != null)
            {
                image = Image.createImage(resData[j], 2 + resCounts[j] * 4 + resOffsets[j][i],
                                          resOffsets[j][i + 1] - resOffsets[j][i]);
            }
            else
            {
                byte data[];
                image = Image.createImage(data = readResource(i, j), 0, data.length);
            }
        }
        catch (Exception exception)
        {
        }

        return image;
    }

    /**
     * Reads each pack's header: a 2-byte count and then one 4-byte offset per entry, both low byte
     * first, with offsets counted from the end of the header. A pack that fails to open keeps its
     * earlier count and offsets.
     */
    public final void loadResourceIndex()
    {
        for (int j = 0; j < 6; j++)
        {
            try
            {
                DataInputStream inputstream = new DataInputStream(getClass().getResourceAsStream(resFileNames[j]));
                byte countBytes[] = new byte[2];
                inputstream.readFully(countBytes);

                // Low byte first: bytes 0x0A 0x00 give 10 entries.
                resCounts[j] = countBytes[0] & 0xff | (countBytes[1] & 0xff) << 8;
                resOffsets[j] = new int[resCounts[j]];

                byte offsetBytes[] = new byte[4];

                for (int k = 0; k < resCounts[j]; k++)
                {
                    inputstream.readFully(offsetBytes);
                    resOffsets[j][k] = offsetBytes[0] & 0xff | (offsetBytes[1] & 0xff) << 8 | (offsetBytes[2] & 0xff) << 16
                        | (offsetBytes[3] & 0xff) << 24;
                }

                inputstream.close();
                System.gc();
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Reads one entry of pack j from its file. It skips the header and the preceding entries, then
     * reads up to the next entry's offset. Returns null if the stream cannot be opened.
     */
    public final byte[] readResource(int i, int j)
    {
        byte data[] = null;

        try
        {
            DataInputStream inputstream;
            (inputstream = new DataInputStream(getClass().getResourceAsStream(resFileNames[j])))
                .skipBytes(2 + resCounts[j] * 4 + resOffsets[j][i]);
            data = new byte[resOffsets[j][i + 1] - resOffsets[j][i]];
            inputstream.readFully(data);
            inputstream.close();
        }
        catch (Exception exception)
        {
        }

        System.gc();

        return data;
    }

    /**
     * A press replaces all held keys with this one, so only the newest key is held.
     */
    protected final void keyPressed(int i)
    {
        heldKeys = keyToMask(i);
    }

    /**
     * Repeat events add to the held mask without clearing other keys.
     */
    protected final void keyRepeated(int i)
    {
        heldKeys |= keyToMask(i);
    }

    /**
     * Any release marks every held key as released; updateKeys then clears heldKeys on the next
     * frame.
     */
    protected final void keyReleased(int i)
    {
        releasedKeys = heldKeys;
    }

    /**
     * Edge detection, once per paint: pressedKeys becomes the keys held now but not at the
     * previous call. A press and release between two frames still counts once, because heldKeys is
     * cleared only after pressedKeys is computed. Example: after pressing '5', held 2048 gives
     * pressed 2048 that frame and 0 the next.
     */
    private final void updateKeys()
    {
        if (inputSettle)
        {
            // While input settles, the current keys count as already held, so none of them
            // registers as a press.
            prevKeys = heldKeys;

            // Counts one extra frame before input is accepted again.
            if (settleCounter < 1)
            {
                settleCounter++;
            }
            else
            {
                settleCounter = 0;
                inputSettle   = false;
            }
        }

        pressedKeys = ~prevKeys & heldKeys;

        if (releasedKeys != 0)
        {
            heldKeys = 0;
        }

        releasedKeys = 0;
        prevKeys     = heldKeys;
    }

    /**
     * Both soft keys release themselves after the frame that handled them, so holding one never
     * repeats its action.
     */
    private final void releaseSoftKeys()
    {
        if ((heldKeys & 0x80000) != 0)
        {
            keyReleased(-6);
        }

        if ((heldKeys & 0x100000) != 0)
        {
            keyReleased(-7);
        }
    }

    /**
     * Maps key codes to one-bit masks. Codes -1 to -5 become 1, 2, 4, 8 and 16; keypad digits '1'
     * to '9' become 128 shifted left by digit − 1, so '5' is 2048; '0' is 0x10000, '*' 0x20000 and
     * '#' 0x40000; codes -6 and -7 become 0x80000 and 0x100000. Screens usually test a direction
     * together with its keypad digit, for example 0x101 for code -1 or '2'.
     */
    private final int keyToMask(int i)
    {
        switch (i)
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

    // Number of the digit key (1-9) that was just pressed
    final byte pressedDigit()
    {
        byte digit = 0;
        // Shifts the digit masks down so '1' is bit 0, then counts shifts until the value is zero.
        // '5' gives 2048 / 128 = 16, which takes five shifts. Returns 0 when no digit key was
        // pressed; with several digits the highest wins.
        for (int i = (pressedKeys & 0xff80) / 128; i != 0; i >>= 1)
        {
            digit++;
        }

        return digit;
    }

    /**
     * Runs one frame of the current screen. Each case draws into currentGraphics, reads
     * pressedKeys and may call setScreen, and the new screen runs from the next frame on. Any
     * exception ends the frame silently.
     */
    private final void updateScreen()
    {
        try
        {
            switch (screen)
            {
                // Splash: loads boot assets, stores the settings with launchCount 0, and plays the
                // splash animation on white until frame 44. Setting -15 keeps loadScreenAssets
                // from reloading while the animation plays.
                case 1:
                    loadScreenAssets();
                    launchCount = 0;
                    saveRecord(0);

                    if (menuAnim.frameIndex < 44)
                    {
                        currentGraphics.setColor(255, 255, 255);
                        currentGraphics.fillRect(0, 0, 240, 320);
                        menuAnim.draw(0, 0, 0, true);
                        screenStep = -15;
                        return;
                    }

                    // The splash sprites are released before screen 4, and -10 selects the layout
                    // and font stage of loadScreenAssets.
                    menuSprites = null;
                    menuAnim    = null;
                    System.gc();
                    screenStep = -10;
                    AdPanel.start(BaseMidlet.instance, this, 240, 320);
                    setScreen(4);
                    return;

                // Loading screen: each frame loads one asset group for the current screenStep and
                // draws progress as a 3 × 3 block filling with digits, ten frames in all. At 100
                // the main menu starts.
                case 2:
                    if (screenStep < 100)
                    {
                        loadScreenAssets();
                        drawLoadingGrid();
                        screenStep += 10;
                        return;
                    }

                    AdImageLoader.loadAdImage("PSDK", true, false, true, true);
                    setScreen(5);
                    SoundPlayer.loopAllowed = true;
                    return;

                // Sound prompt. On its first frame loadScreenAssets (step -10) lays out the board
                // and loads the fonts; then 0 starts the loading counter for screen 2.
                case 4:
                    loadScreenAssets();
                    screenStep = 0;
                    currentGraphics.setColor(palette[18]);
                    currentGraphics.setClip(0, 0, 240, 320);
                    currentGraphics.fillRect(0, 0, 240, 320);
                    textFont.drawTextCentered(currentGraphics, texts[120], 120, 140, 3);
                    drawSoftKeys(currentGraphics, texts[78], texts[77]);

                    // Either soft key, fire or '5' leaves the prompt; only 0x80810 (the -6 soft
                    // key, fire or '5') turns sound on.
                    if ((pressedKeys & 0x180810) != 0)
                    {
                        if ((pressedKeys & 0x80810) != 0)
                        {
                            soundOn = true;
                        }

                        SoundPlayer.requestedIndex = -1;
                        heldKeys      = 0;
                        pressedKeys   = 0;
                        // boardGraphics is cleared so a later draw fetches fresh Graphics.
                        boardGraphics = null;
                        navigate(1);
                        setScreen(2);
                    }
                    return;

                // Main menu: frees game images, lets handleMenu act, and draws only if handleMenu
                // kept screen 5.
                case 5:
                    if (boardImage != null)
                    {
                        boardImage = null;
                        System.gc();
                    }

                    if (aboutImage != null && !compactMode)
                    {
                        aboutImage = null;
                        System.gc();
                    }

                    handleMenu();

                    if (screen == 5)
                    {
                        // Submenus are drawn by drawMenu; carousel menus use drawTitleAnim with
                        // track 1 playing.
                        if (!carousel)
                        {
                            setMenu(currentMenu, settingValue);
                            drawMenu();
                            SoundPlayer.loopAllowed = true;
                            return;
                        }

                        drawTitleAnim();
                        SoundPlayer.requestedIndex = 1;
                        SoundPlayer.playPending    = true;
                        waitMillis(100L, null);
                    }
                    return;

                // Level start (6) or resume (11), staged over ten frames: startLevel prepares one
                // part per screenStep while the loading grid fills.
                case 6:
                case 11:
                    inGame = true;

                    if (screenStep < 100)
                    {
                        drawLoadingGrid();
                        startLevel(screen == 6);
                        screenStep += 10;
                        return;
                    }

                    puzzle.difficulty = difficulty;

                    // A resumed game of any difficulty except 4 goes straight to play. New games
                    // and difficulty 4 first show the intro panel of screen 12, except the
                    // tutorial, which starts directly in game mode 10.
                    if (screen != 6 && difficulty != 4)
                    {
                        setScreen(7);
                        return;
                    }

                    if (difficulty == 5)
                    {
                        setScreen(7);
                        setGameMode(10);
                        return;
                    }

                    setScreen(12);
                    return;

                case 7:
                    // Only the -6 soft key, with no other key, opens the pause menu. navigate
                    // makes currentMenu 12, so the zoom transition of screen 19 follows.
                    if (pressedKeys == 524288 && showHud)
                    {
                        backMenu = 0;
                        navigate(12);

                        if (currentMenu == 12)
                        {
                            setScreen(19);
                        }
                        else
                        {
                            setScreen(10);
                        }
                    }

                    updateGame();

                    // No empty cells are left, so the level is complete.
                    if (puzzle.unsolvedCount == 0)
                    {
                        setScreen(8);
                    }

                    // '*' opens hint menu 19, or 89 for difficulties 6 and 7, unless a candidate
                    // hint is shown or the checking sweep is running.
                    if (hintAllowed && subMode != 1 && (pressedKeys & 0x20000) != 0 && (subMode != 3 || gameMode != 7))
                    {
                        if (difficulty != 6 && difficulty != 7)
                        {
                            navigate(19);
                        }
                        else
                        {
                            navigate(89);
                        }

                        setScreen(10);
                    }
                    return;

                // Finish. While the reveal sweep of mode 7 runs, the game keeps updating; once it
                // returns to mode 1, track 0 starts and phaseTimer resets.
                case 8:
                    puzzle.bestCell = -1;

                    if (gameMode == 7)
                    {
                        updateGame();

                        if (gameMode == 1)
                        {
                            SoundPlayer.requestedIndex = 0;
                            SoundPlayer.playPending    = true;
                            sleepRequested             = true;
                            waitMillis(100L, null);
                            phaseTimer = 0L;
                        }
                        return;
                    }

                    // Celebration frame: the board copy, confetti and win animation (not for
                    // difficulty 6), the time bar, and texts[99] blinking every eight frames. Fire
                    // or '5' moves on to the results.
                    if (gameMode == 1)
                    {
                        currentGraphics.setClip(0, 0, 240, 320);
                        currentGraphics.drawImage(boardImage, 0, 0, 20);

                        if (difficulty != 6)
                        {
                            drawParticles(currentGraphics);
                            menuAnim.draw(0, 0, 0, true);
                        }

                        drawTimeHud();

                        if ((frameCounter & 0xfL) > 7L)
                        {
                            drawStatusBar(null, null, null, false);
                        }
                        else
                        {
                            drawStatusBar(null, texts[99], null, false);
                        }

                        if ((pressedKeys & 0x810) != 0)
                        {
                            // Clearing particlesInit makes the badge screen start fresh confetti.
                            particlesInit = false;
                            setScreen(9);
                            return;
                        }
                    }
                    return;

                // Results: a panel with the subtitle built in setScreen(9) and the labels
                // texts[81], [116] and [118] beside its values. Difficulty 6 has no results and
                // moves on at once.
                case 9:
                    try
                    {
                        if (difficulty != 6)
                        {
                            clearPendingInput();
                            drawMessagePanel(bgImage, subtitle, poseWin, layoutPlain);

                            if (subtitle != null)
                            {
                                String s = new StringBuffer().append(texts[81]).append("^^").append("^^")
                                    .append(texts[116]).append("^^").append("^^").append(texts[118]).toString();
                                textFont.setCurrentPalette(8);
                                textFont.drawText(currentGraphics, s, 8, 170, 20);
                                textFont.setCurrentPalette(0);
                            }

                            drawSoftKeys(currentGraphics, null, texts[102]);
                        }
                    }
                    catch (Exception exception)
                    {
                    }

                    if ((pressedKeys & 0x80810) == 0 && difficulty != 6)
                    {
                        return;
                    }

                    setScreen(18);
                    break;

                // Overlay menus over a running game. On difficulty 3 the hint menu shows
                // texts[119] instead, and any key returns to play.
                case 10:
                    if (currentMenu == 19 && difficulty == 3)
                    {
                        clearPendingInput();
                        message = texts[119];
                        drawMessagePanel(boardImage, null, poseAsk, layoutPlain);

                        if (pressedKeys != 0)
                        {
                            setScreen(7);
                        }
                        return;
                    }

                    handleMenu();

                    if (screen != 10)
                    {
                        return;
                    }

                    // Menu 19 is the hint shop panel. Menu 89 is a yes/no prompt whose confirm
                    // starts the check of game mode 9. Menus 59, 61, 90, 99 and 104 use the full
                    // menu screen, and all others the zoomed box.
                    if (currentMenu == 19)
                    {
                        drawResultScreen();
                    }
                    else if (currentMenu == 89)
                    {
                        message = difficulty == 7 ? texts[176] : texts[93];
                        drawMessagePanel(boardImage, null, poseAsk, layoutConfirm);
                        drawSoftKeys(currentGraphics, texts[78], texts[77]);

                        if ((pressedKeys & 0x80810) != 0)
                        {
                            puzzle.phase = 0;
                            // Records whether any cell is marked in repeatedBits before the check
                            // starts.
                            hadRepeats = (DancingSudoku.repeatedBits[0] | DancingSudoku.repeatedBits[1]
                                           | DancingSudoku.repeatedBits[2]) != 0;
                            setGameMode(9);
                            setScreen(7);
                        }
                        else if ((pressedKeys & 0x100000) != 0)
                        {
                            setScreen(7);
                        }
                    }
                    else if (currentMenu != 99 && currentMenu != 104 && currentMenu != 59 && currentMenu != 61
                             && currentMenu != 90)
                    {
                        drawPauseMenu();
                    }
                    else
                    {
                        setMenu(currentMenu, settingValue);
                        drawMenu();
                    }

                    // Leaving the overlay: collect garbage and restart the per-screen tick.
                    if (screen != 10)
                    {
                        System.gc();
                        System.gc();
                        animTick = 0;
                    }
                    return;

                // Level intro panel; fire, '5' or the -6 soft key starts play. clearPendingInput
                // makes the first key only complete the typed text.
                case 12:
                    clearPendingInput();
                    drawMessagePanel(boardImage, subtitle, poseInfo, layoutPlain);
                    drawSoftKeys(currentGraphics, null, texts[102]);

                    if ((pressedKeys & 0x80810) != 0)
                    {
                        setScreen(7);
                    }
                    return;

                // Confirmation for a pause-menu item or, after the badge screen, for playing
                // again. Item 129, or arriving from screen 18, means a new puzzle; 154 clears the
                // board back to its clues; 42 quits to the main menu. The prompt text is chosen
                // the same way.
                case 13:
                {
                    boolean isTextOption = menuTable[currentMenu + menuIndex + 1] == 129 || previousScreen == 18;
                    boolean isFillOption = menuTable[currentMenu + menuIndex + 1] == 154;
                    int labelIndex;

                    if (isTextOption)
                    {
                        labelIndex = difficulty == 6 ? 100 : 130;
                    }
                    else if (isFillOption)
                    {
                        labelIndex = 160;
                    }
                    else
                    {
                        labelIndex = 186;
                    }

                    message = texts[labelIndex];
                    drawMessagePanel(previousScreen == 18 ? bgImage : boardImage, null, poseAsk, layoutConfirm);
                    drawSoftKeys(currentGraphics, texts[78], texts[77]);

                    if ((pressedKeys & 0x80810) != 0)
                    {
                        undoStatus = 0;

                        // Quit: the puzzle is saved, the game reset, and screen 14 shows its label
                        // before the main menu. Calling setScreen(5) first makes 5 the screen that
                        // 14 returns to.
                        if (menuTable[currentMenu + menuIndex + 1] == 42)
                        {
                            saveRecord(2);
                            resetGame();
                            navigate(1);
                            setScreen(5);
                            SoundPlayer.loopAllowed = true;
                            screenStep = 1;
                            setScreen(14);

                            if (difficulty >= 7)
                            {
                                menuIndex = 2;
                            }
                            return;
                        }

                        if (isTextOption)
                        {
                            // Stage 8 continues difficulty 7, so a new puzzle starts again at 7.
                            if (difficulty == 8)
                            {
                                difficulty = 7;
                            }

                            setScreen(6);
                            return;
                        }

                        if (isFillOption)
                        {
                            refreshHint = true;
                            inputMode   = 4;
                            // Rebuilds working from the fixed cells only, counts every other cell
                            // as empty again, and clears the marks and pending effects.
                            puzzle.remaining  = 0;
                            puzzle.unsolvedCount = 0;

                            for (int row = 0; row < 9; row++)
                            {
                                for (int col = 0; col < 9; col++)
                                {
                                    if (puzzle.board[col][row] == 0)
                                    {
                                        puzzle.unsolvedCount++;
                                    }

                                    puzzle.working[col][row] = (short) (byte) puzzle.board[col][row];
                                }
                            }

                            DancingSudoku.repeatedBits[2] = 0;
                            DancingSudoku.repeatedBits[1] = 0;
                            DancingSudoku.repeatedBits[0] = 0;
                            puzzle.updateCount = 0;
                            puzzle.blinkCount  = 0;
                            puzzle.remaining   = puzzle.unsolvedCount;
                            drawAllCells(false);
                            drawCrossHighlight(cursorX, cursorY, true);
                            setScreen(7);
                            setGameMode(1);
                            inputMode = 4;
                            drawHud();
                        }
                        return;
                    }

                    // The -7 soft key cancels: back to the main menu after the badge screen,
                    // otherwise back to the pause menu.
                    if ((pressedKeys & 0x100000) != 0)
                    {
                        if (previousScreen == 18)
                        {
                            setScreen(5);
                            SoundPlayer.loopAllowed = true;
                            navigate(1);
                            screenStep = 1;
                            setScreen(14);

                            if (difficulty >= 7)
                            {
                                menuIndex = 2;
                            }
                            return;
                        }

                        setScreen(10);
                    }
                    return;
                }

                // Transient label screen that returns to previousScreen. With screenStep 0 or 1 it
                // draws texts[121] for one frame, over the bottom bar for 0 or the whole screen
                // for 1. A larger start blinks part of texts[122] until the step passes 140;
                // handleMenu starts it at 100, so the label lasts 41 frames.
                case 14:
                    if (screenStep <= 1)
                    {
                        int top = screenStep == 1 ? 0 : 275;
                        currentGraphics.setClip(0, top, 240, 320 - top);

                        if (currentMenu == 59)
                        {
                            currentGraphics.drawImage(aboutImage, 0, 0, 20);
                        }
                        else
                        {
                            currentGraphics.setColor(palette[18]);
                            currentGraphics.fillRect(0, 0, 240, 320);
                        }

                        textFont.drawText(currentGraphics, texts[121], 120, 284, 17);
                        screenStep = 0;
                        setScreen(previousScreen);
                        inputSettle = true;
                    }
                    else
                    {
                        if (needScrollRedraw)
                        {
                            needRedraw = false;
                            drawMenu();
                        }

                        currentGraphics.setClip(0, 275, 240, 45);
                        String label;
                        int separator;

                        // texts[122] holds two labels split at '#'. The second follows menus 59
                        // and 73 and two launch-count cases; the first is used otherwise.
                        if ((separator = (label = texts[122]).indexOf('#')) >= 0)
                        {
                            if (backMenu != 59 && backMenu != 73 && (launchCount != 2 || backMenu != 90)
                                && (launchCount != 4 || backMenu != 99))
                            {
                                label = label.substring(0, separator);
                            }
                            else
                            {
                                label = label.substring(separator + 1);
                            }
                        }

                        if (backMenu != 59 && backMenu != 99 && backMenu != 104)
                        {
                            currentGraphics.setColor(palette[18]);
                            currentGraphics.fillRect(0, 275, 240, 45);
                        }
                        else
                        {
                            currentGraphics.drawImage(aboutImage, 0, 0, 20);
                        }

                        // The label is visible for 7 of every 15 frames.
                        if (screenStep % 15 > 7)
                        {
                            textFont.drawText(currentGraphics, label, 120, 284, 17);
                        }

                        screenStep++;

                        if (screenStep > 140)
                        {
                            // Leaving grid-style options during a game: rebuild the board in the
                            // new style.
                            if (backMenu == 90 && inGame)
                            {
                                rebuildBoard = true;
                                redrawAll();
                            }

                            if (!inGame)
                            {
                                bgImage = null;
                            }

                            if (aboutImage != null)
                            {
                                aboutImage = null;
                                System.gc();
                            }

                            lastMenu = -1;
                            setScreen(previousScreen);
                            screenStep  = 0;
                            inputSettle = true;
                        }
                    }

                    currentGraphics.setClip(0, 0, 240, 320);
                    needScrollRedraw = false;
                    return;

                // Exit prompt: confirm sets screen -1, which ends the run loop; the -7 soft key
                // returns to the main menu on item 6.
                case 15:
                    SoundPlayer.requestedIndex = 1;
                    SoundPlayer.playPending    = true;
                    waitMillis(100L, null);
                    drawBarLabels(texts[184], texts[102], texts[103], palette[18]);

                    if ((pressedKeys & 0x80810) != 0)
                    {
                        setScreen(-1);
                    }

                    if ((pressedKeys & 0x100000) != 0)
                    {
                        menuIndex = 6;
                        setScreen(5);
                    }
                    return;

                // Credits; the -7 soft key frees the letter arrays and returns to the main menu.
                case 16:
                    drawCredits();
                    drawSoftKeys(currentGraphics, texts[103], null);

                    if ((pressedKeys & 0x100000) != 0)
                    {
                        glyphChars   = null;
                        glyphX       = null;
                        glyphY       = null;
                        glyphCurrentX = null;
                        System.gc();
                        setScreen(5);
                        SoundPlayer.loopAllowed = true;
                    }
                    return;

                // Prompt before a new game. Difficulties 3 and 4 show a locked message while bit
                // 0x2000 or 0x4000 of unlockMask is clear; otherwise the prompt warns that a saved
                // unfinished game will be replaced. Confirm drops the saved-game flag and starts
                // the level, and cancel is ignored while locked.
                case 17:
                {
                    SoundPlayer.requestedIndex = 1;
                    SoundPlayer.playPending    = true;

                    String leftLabel   = null;
                    String rightLabel  = null;
                    String centerLabel = null;
                    boolean isLocked   = false;

                    if (difficulty == 3 && (0x2000 & unlockMask) == 0)
                    {
                        isLocked    = true;
                        centerLabel = texts[167];
                        leftLabel   = texts[102];
                    }
                    else if (difficulty == 4 && (0x4000 & unlockMask) == 0)
                    {
                        isLocked    = true;
                        centerLabel = texts[168];
                        leftLabel   = texts[102];
                    }
                    else if (difficulty >= 7 && customSaved)
                    {
                        centerLabel = texts[179];
                        leftLabel   = texts[102];
                        rightLabel  = texts[103];
                    }
                    else if (gameSaved)
                    {
                        centerLabel = texts[169];
                        leftLabel   = texts[102];
                        rightLabel  = texts[103];
                    }

                    // The prompt does not change, so it is drawn once per entry; setScreen(17)
                    // sets dirty.
                    if (dirty)
                    {
                        drawBarLabels(centerLabel, leftLabel, rightLabel, palette[18]);
                        dirty = false;
                    }

                    if ((pressedKeys & 0x80810) != 0)
                    {
                        if (isLocked)
                        {
                            setScreen(5);
                            SoundPlayer.loopAllowed = true;
                            return;
                        }

                        if (difficulty >= 7)
                        {
                            customSaved = false;
                        }
                        else
                        {
                            gameSaved = false;
                        }

                        setScreen(6);
                        return;
                    }

                    if ((pressedKeys & 0x100000) != 0 && !isLocked)
                    {
                        setScreen(5);
                    }
                    return;
                }

                // Badge screen after a finish. With no badge, the level is reset and the reset
                // puzzle written to its slot; the tutorial then returns to the main menu and other
                // games go to the play-again prompt of screen 13.
                case 18:
                    if (newBackgroundBadge == 0 && newDifficultyBadge == 0)
                    {
                        resetGame();
                        saveRecord(2);

                        if (difficulty == 5)
                        {
                            setScreen(5);
                            SoundPlayer.loopAllowed = true;
                            screenStep = 1;
                            setScreen(14);
                            navigate(1);

                            if (difficulty >= 7)
                            {
                                menuIndex = 2;
                            }
                            return;
                        }

                        setScreen(13);
                        return;
                    }

                    currentGraphics.setClip(0, 0, 240, 320);
                    currentGraphics.drawImage(bgImage, 0, 0, 20);
                    drawBand(100, 120, 2205126);

                    // Background badges map to the captions of menu 73. Badges up to 11 are
                    // numbered level − 4 in the texts[152] group and later ones level − 11 in the
                    // texts[153] group, so badge 9 shows as number 5.
                    if (newBackgroundBadge > 0)
                    {
                        textFont.drawTextCentered(currentGraphics,
                                                  new StringBuffer().append(texts[170]).append(":^^^^")
                                                  .append(newBackgroundBadge <= 11 ? texts[152] : texts[153]).append(" ")
                                                  .append(newBackgroundBadge <= 11 ? newBackgroundBadge - 4 : newBackgroundBadge - 11)
                                                  .toString(), 120, 130, 17);

                        // Confirm clears the background badge; if a difficulty badge is also
                        // pending, track 0 starts and the next frame shows that badge.
                        if ((pressedKeys & 0x80810) != 0)
                        {
                            newBackgroundBadge = 0;

                            if (newDifficultyBadge > 0)
                            {
                                SoundPlayer.requestedIndex = 0;
                                SoundPlayer.playPending    = true;
                                sleepRequested             = true;
                                waitMillis(100L, null);
                            }
                        }
                    }
                    else
                    {
                        // texts[53] and texts[54] are the entries text(50 + difficulty) yields for
                        // difficulties 3 and 4.
                        textFont.drawTextCentered(currentGraphics,
                                                  new StringBuffer().append(texts[171]).append(":^^^^")
                                                  .append(newDifficultyBadge == 1 ? texts[53] : texts[54]).toString(),
                                                  120, 130, 17);

                        if ((pressedKeys & 0x80810) != 0)
                        {
                            newDifficultyBadge = 0;
                        }
                    }

                    drawParticles(currentGraphics);
                    drawHeaderFooter(0);
                    drawSoftKeys(currentGraphics, null, texts[102]);
                    return;

                // Zoom transition of the pause box. From the game, popupScale grows 0, 1, 2, 3 and
                // at 4 the menu opens on screen 10; from the menu it shrinks from 5 until it drops
                // below 0 and play resumes. Any key ends the transition at once.
                case 19:
                {
                    boolean fromGame = previousScreen == 7;

                    needsFullRedraw = true;
                    drawPauseMenu();

                    if (pressedKeys != 0 || fromGame && popupScale >= 4 || !fromGame && popupScale < 0)
                    {
                        popupScale = 3;
                        setScreen(fromGame ? 10 : 7);
                    }

                    popupScale += fromGame ? 1 : -1;
                    return;
                }

                // Ad panel: keys become action codes for AdPanel.handleAction (25 for confirm, 26
                // for the -7 soft key, 23, 24, 21 and 32 for left, right, up and down), and a true
                // result returns to the main menu.
                case 20:
                {
                    AdPanel.draw(currentGraphics);

                    int actionCode = 0;

                    if ((pressedKeys & 0x80810) != 0)
                    {
                        actionCode = 25;
                    }
                    else if ((pressedKeys & 0x100000) != 0)
                    {
                        actionCode = 26;
                    }
                    else if ((pressedKeys & 0x404) != 0)
                    {
                        actionCode = 23;
                    }
                    else if ((pressedKeys & 0x1008) != 0)
                    {
                        actionCode = 24;
                    }
                    else if ((pressedKeys & 0x101) != 0)
                    {
                        actionCode = 21;
                    }
                    else if ((pressedKeys & 0x4002) != 0)
                    {
                        actionCode = 32;
                    }

                    if (AdPanel.handleAction(actionCode))
                    {
                        setScreen(5);
                        SoundPlayer.loopAllowed = true;
                    }
                    return;
                }

                default:
                    return;
            }
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    /**
     * Switches screens. It runs the entry work for the new screen, then records the old screen in
     * previousScreen and resets the per-screen tick and text state. Entry work can itself call
     * setScreen, as 6 does to redirect to 17, and then returns before the final assignments.
     */
    final void setScreen(int newScreen)
    {
        switch (newScreen)
        {
            case 5:
                inGame      = false;
                dirty       = true;
                inputSettle = true;
                textFont.setCurrentPalette(0);

                if (menuSprites != null)
                {
                    menuSprites = null;
                    menuAnim    = null;
                    System.gc();
                }

                // Screens 14, 15 and 17 draw over the current background, so it is kept when
                // returning from them.
                if (screen != 15 && screen != 14 && screen != 17)
                {
                    bgImage = null;
                }

                if (screen == 16)
                {
                    carousel = true;
                }
                break;

            case 6:
                // From the main menu, a new game first goes through prompt 17 if that group has a
                // saved game or the difficulty is locked.
                if (screen == 5 && (gameSaved && difficulty <= 4 || customSaved && difficulty >= 7
                                    || difficulty == 3 && (0x2000 & unlockMask) == 0
                                    || difficulty == 4 && (0x4000 & unlockMask) == 0))
                {
                    setScreen(17);
                    return;
                }
                // fall through

            case 11:
                // A start from the pause menu skips the start sound.
                if (currentMenu != 12)
                {
                    SoundPlayer.requestedIndex = 5;
                    SoundPlayer.playPending    = true;
                    sleepRequested             = true;
                    waitMillis(200L, null);
                }

                screenStep  = 0;
                tutorialStep = 0;
                break;

            case 7:
                carousel    = false;
                currentMenu = -1;

                if (aboutImage != null)
                {
                    aboutImage = null;
                    System.gc();
                }

                // Whole-pack buffers are dropped for play to free memory, and the HUD is drawn
                // into boardImage.
                releaseResource(3);
                releaseResource(0);
                System.gc();
                drawHud();
                break;

            case 8:
                noteModeAllowed = false;
                tutorialStep    = 0;
                inputMode       = 4;

                // Difficulty 6 just redraws all cells. Others run the reveal sweep of game mode 7
                // from the first cell, fixing correct entries and marking wrong ones one cell at a
                // time.
                if (difficulty == 6)
                {
                    drawAllCells(true);
                    setGameMode(1);
                }
                else
                {
                    drawCrossHighlight(cursorX, cursorY, false);
                    subMode = 3;
                    setGameMode(7);
                }

                cursorY = 0;
                cursorX = 0;
                drawStatusBar(null, null, null, false);
                break;

            case 9:
            {
                // Finish: awards badges, updates statistics and builds the result texts.
                int seconds = (int) (elapsedMillis / 1000L);

                for (int k = 0; k < achievementRules.length / 2; k++)
                {
                    // Pair k of achievementRules: finishing difficulty 2 in 1500 seconds passes
                    // pair (2, 30), since 1500 < 30 × 60. That sets bit 10 and newBackgroundBadge 11,
                    // unless bit 10 was already set.
                    if (difficulty == achievementRules[2 * k]
                        && (seconds < achievementRules[2 * k + 1] * 60 || achievementRules[2 * k + 1] == 0)
                        && (unlockMask & 1 << k + 8 - 1) == 0)
                    {
                        unlockMask |= 1 << k + 8 - 1;

                        // The first six pairs award background badges, and the last two difficulty
                        // badges 1 and 2.
                        if (k < achievementRules.length / 2 - 2)
                        {
                            newBackgroundBadge = k + 8;
                        }
                        else
                        {
                            newDifficultyBadge = k + 8 - 13;
                        }
                    }
                }

                // Difficulties 5 and 6 keep no statistics and show texts[156].
                if (difficulty > 4 && difficulty < 7)
                {
                    subtitle = null;
                    message  = texts[156];
                }
                else
                {
                    if (difficulty < 7)
                    {
                        if (seconds < bestTime[difficulty] || gamesSolved[difficulty] == 0)
                        {
                            bestTime[difficulty] = seconds;
                        }

                        totalTime[difficulty] += seconds;
                        solvedTime[difficulty] += seconds;
                        gamesSolved[difficulty]++;
                        totalHints[difficulty] += hintsUsed;

                        if (startEmpty != 0)
                        {
                            // Running mean: a mean of 80 over one game and a new accuracy of 100
                            // give (80 × 1 + 100) / 2 = 90.
                            avgAccuracy[difficulty] = (avgAccuracy[difficulty] * (gamesSolved[difficulty] - 1)
                                                       + correctPlacements * 100 / startEmpty) / gamesSolved[difficulty];
                        }

                        // The finished puzzle no longer counts as a saved unfinished game.
                        gameSaved = false;
                    }
                    else
                    {
                        customSaved = false;
                    }

                    puzzle.unsolvedCount = 0;
                    // Result values: time, hints used, and accuracy as a percentage of the cells
                    // that were empty at the start (100 when none was).
                    subtitle = new StringBuffer().append("^^").append(formatTime(elapsedMillis / 1000L)).append("^^")
                        .append("^^").append(hintsUsed).append("^^").append("^^")
                        .append(startEmpty != 0 ? correctPlacements * 100 / startEmpty : 100).append("%").toString();
                    // One of five closing phrases is picked at random to follow texts[74].
                    message = new StringBuffer().append(text(74)).append(text(82 + randomBelow(5))).toString();
                }

                saveRecord(1);
                break;
            }

            case 10:
                dirty           = true;
                needsFullRedraw = true;
                break;

            // Intro-panel texts: special messages for difficulties 6 and 7, a fixed text for 4,
            // and otherwise texts[65] with the puzzle number inserted after its ':'. The subtitle
            // lists difficulty name, clue count and score.
            case 12:
                carousel    = false;
                currentMenu = -1;

                if (difficulty == 6)
                {
                    message  = texts[91];
                    subtitle = texts[92];
                    break;
                }

                if (difficulty == 7)
                {
                    message  = texts[174];
                    subtitle = null;
                    break;
                }

                if (difficulty == 4)
                {
                    message = texts[128];
                }
                else
                {
                    int colon = texts[65].indexOf(":");
                    message = new StringBuffer().append(texts[65].substring(0, colon + 1)).append(" ")
                        .append(puzzle.puzzleIndex).append(texts[65].substring(colon + 1)).toString();
                }

                // 81 − startEmpty is the number of prefilled cells.
                subtitle = new StringBuffer().append(text(66)).append(":^^").append(text(50 + difficulty)).append("^^")
                    .append(text(68)).append(":^^").append(81 - startEmpty).append("^^").append(text(70))
                    .append(":^^").append(score).toString();
                break;

            case 14:
                if (difficulty == 14)
                {
                    return;
                }

                // screenStep 100 marks an option change, which is saved with the settings.
                if (screenStep == 100)
                {
                    saveRecord(0);
                }
                break;

            // Credits: restart the page cycle, play sound 5, and settle input.
            case 16:
                inputSettle    = true;
                creditsInit    = false;
                creditsLaidOut = false;
                carousel       = false;
                SoundPlayer.requestedIndex = 5;
                SoundPlayer.playPending    = true;
                sleepRequested             = true;
                waitMillis(200L, null);
                break;

            case 17:
                dirty = true;
                break;

            // The badge screen plays sound 4 only when a badge was earned.
            case 18:
                carousel = false;

                if (newBackgroundBadge == 0 && newDifficultyBadge == 0)
                {
                    break;
                }

                SoundPlayer.requestedIndex = 4;
                SoundPlayer.playPending    = true;
                sleepRequested             = true;
                waitMillis(100L, null);
                break;

            // Coming from the game the zoom grows from 0; otherwise it shrinks from 5.
            case 19:
                if (screen == 7)
                {
                    popupScale = 0;
                    break;
                }

                popupScale = 5;
                break;

            default:
                break;
        }

        textFinished   = false;
        animTick       = 0;
        previousScreen = screen;
        screen         = newScreen;
    }

    /**
     * Loads /about.png once; a failure leaves aboutImage null.
     */
    final void loadAboutImage()
    {
        if (aboutImage == null)
        {
            try
            {
                aboutImage = Image.createImage("/about.png");
                return;
            }
            catch (Exception exception)
            {
                return;
            }
        }
    }

    /**
     * Rebuilds numberFont for a theme from font entry (theme + 5) % 6 of pack 4 and sets its frame
     * table. Previews call it with a trial theme, and cancelling calls it again with the stored
     * one.
     */
    final void setTheme(byte theme)
    {
        colorTheme = theme;
        numberFont = null;
        numberFont = new SpriteSheet();
        loadSprite((colorTheme + 6 - 1) % 6, numberFont, 4);
        numberFont.initPalettes(5);
        numberFont.setPalette(0, 14);
        numberFont.setPalette(1, 8);
        numberFont.setPalette(2, 9);
        numberFont.setPalette(3, 10);
        numberFont.buildPalette(1, 0, -1, -1);
    }

    /**
     * Loads assets in stages keyed by screenStep so that each frame does a bounded amount of work.
     * -20 reads the pack indexes, texts and splash; -10 lays out the board and loads the icons and
     * text font; steps 10 to 80 load the number, note and message fonts, sounds, overlay sprites,
     * HUD font and sample boards. A stage whose asset is already loaded does nothing.
     */
    final void loadScreenAssets()
    {
        if (screenStep == -20)
        {
            loadResourceIndex();
            loadTexts(0);
            loadResource(3);
            menuSprites = new SpriteSheet();
            loadSprite(0, menuSprites, 3);
            menuAnim = new Animator(menuSprites);
            menuAnim.setAnimation(0);
            menuAnim.setOrigin(120, 160);
            menuAnim.looping = false;
            return;
        }

        if (screenStep == -10)
        {
            boardX = 10;
            boardY = 47;

            for (int i = 0; i < 9; i++)
            {
                // Each cell takes 23 pixels plus a 1-pixel line, and each block boundary adds 2
                // more: i = 8 gives 192 + 4 = 196.
                int offset = i * 24 + i / 3 * 2;
                colX[i] = (short) (offset + boardX);
                rowY[i] = (short) (offset + boardY);
            }

            if (iconSprites == null)
            {
                iconSprites = new SpriteSheet();
                loadSprite(8, iconSprites, 3);
                iconSprites.buildPalette(0, 0, -1, -1);
                boardCursor = new Animator(iconSprites);
            }

            if (textFont == null)
            {
                textFont = new SpriteSheet();
                loadSprite(1, textFont, 3);
                textFont.initPalettes(3);
                textFont.setPalette(0, 0);
                textFont.setPalette(1, 8);
                textFont.setPalette(2, 20);
                textFont.buildPalette(0, 0, -1, -1);
                return;
            }
        }
        else
        {
            switch (screenStep)
            {
                case 10:
                    if (numberFont == null)
                    {
                        setTheme(colorTheme);
                        return;
                    }
                    break;

                case 20:
                    return;

                case 30:
                    if (noteFont == null)
                    {
                        noteFont = new SpriteSheet();
                        loadSprite(5, noteFont, 3);
                    }

                    if (null != noteFont)
                    {
                        noteFont.initPalettes(2);
                        noteFont.setPalette(1, 8);
                        noteFont.setPalette(0, 11);
                        noteFont.buildPalette(0, 0, -1, -1);
                        return;
                    }
                    break;

                case 40:
                    loadSounds();
                    // -1 cancels any pending track.
                    SoundPlayer.requestedIndex = -1;
                    textFont.buildPalette(1, 0, -1, -1);
                    return;

                case 50:
                    if (messageFont == null)
                    {
                        messageFont = new SpriteSheet();
                        loadSprite(7, messageFont, 3);
                        return;
                    }
                    break;

                case 60:
                    if (overlaySprites == null)
                    {
                        overlaySprites = new SpriteSheet();
                        loadSprite(9, overlaySprites, 3);
                        overlayAnim = new Animator(overlaySprites);
                        return;
                    }
                    break;

                case 80:
                    if (hudFont == null)
                    {
                        hudFont = new SpriteSheet();
                        loadSprite(6, hudFont, 3);
                        hudFont.buildPalette(0, 0, -1, -1);
                        hudFont.charSpacing = -1;
                    }

                    if (solutionGrid == null)
                    {
                        // Sample boards for the theme and style previews, loaded only once.
                        solutionGrid = puzzle.loadPuzzle(0, 0);
                        puzzleGrid   = puzzle.loadPuzzle(501, 0);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    final void releaseAll()
    {
        lineGrid     = false;
        resData      = null;
        resCounts    = null;
        resOffsets   = null;
        texts        = null;
        colX         = null;
        rowY         = null;
        avgAccuracy  = null;
        textFont     = null;
        numberFont   = null;
        iconSprites  = null;
        noteFont     = null;
        boardCursor  = null;
        SoundPlayer.stopPending = true;
        sleepRequested = true;

        while (SoundPlayer.stopPending)
        {
            Thread.yield();
        }

        SoundPlayer.closeAll();

        for (int i = 0; i < 10; i++)
        {
            try
            {
                soundStreams[i].close();
            }
            catch (Exception exception)
            {
            }
            soundStreams[i] = null;
        }

        messageFont        = null;
        overlaySprites     = null;
        overlayAnim        = null;
        hudFont            = null;
        colorPalette       = null;
        glyphChars         = null;
        glyphX             = null;
        glyphY             = null;
        glyphCurrentX      = null;
        menuTable          = null;
        cheatTriggered     = null;
        particleFlag       = null;
        particleDrift      = null;
        particleSpeed      = null;
        particleX          = null;
        particleY          = null;
        boardImage         = null;
        bgImage            = null;
        boardGraphics      = null;
        currentGraphics    = null;
        puzzle             = null;
        backBuffer         = null;
        backBufferGraphics = null;
        System.gc();
    }

    final int writeInt(byte data[], int value, int offset)
    {
        data[offset] = (byte) ((value & ~0xffffff) >> 24);
        data[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        data[offset + 2] = (byte) ((value & 0xff00) >> 8);
        data[offset + 3] = (byte) (value & 0xff);

        return offset + 4;
    }

    final int readInt(byte data[], int offset)
    {
        return data[offset] << 24 & ~0xffffff | data[offset + 1] << 16 & 0xff0000 | data[offset + 2] << 8 & 0xff00
            | data[offset + 3] & 0xff;
    }

    // Record layout: settings at 0, statistics from 5, saved puzzle at 149 (modes below 7) or 442 (modes 7 and up)
    final void saveState(byte record[], int part)
    {
        switch (part)
        {
            case 0:
                record[0] = entryStyle;
                record[0] &= 0xf;
                record[1] = gridStyle;
                record[1] &= 0xf;
                record[1] |= (byte) ((highlightEnabled ? 1 : 0) * 2 + (showHints ? 1 : 0) << 4);
                record[2] = colorTheme;
                record[3] = bgChoice;
                record[4] = (byte) (launchCount + 1);
                return;

            case 1:
            {
                int offset = 5;

                if (difficulty >= 5)
                {
                    offset = 145;
                }
                else
                {
                    for (int k = 0; k < 5; k++)
                    {
                        offset = writeInt(record, gamesStarted[k], offset);
                        offset = writeInt(record, gamesSolved[k], offset);
                        offset = writeInt(record, bestTime[k], offset);
                        offset = writeInt(record, totalTime[k], offset);
                        offset = writeInt(record, solvedTime[k], offset);
                        offset = writeInt(record, totalHints[k], offset);
                        offset = writeInt(record, avgAccuracy[k], offset);
                    }
                }

                writeInt(record, unlockMask, offset);
                return;
            }

            case 2:
            {
                boolean unfinished = puzzle.unsolvedCount > 0;
                int offset;

                if (difficulty >= 7)
                {
                    customSaved = unfinished;
                    offset = 442;
                }
                else
                {
                    gameSaved = unfinished;
                    offset = 149;
                }

                record[offset] = (byte) puzzle.unsolvedCount;
                offset++;
                record[offset] = (byte) difficulty;
                offset++;

                for (int col = 0; col < 9; col++)
                {
                    for (int row = 0; row < 9; row++)
                    {
                        if (puzzle.solution[col][row] > 0)
                        {
                            record[offset] = (byte) (puzzle.solution[col][row] | (puzzle.board[col][row] > 0 ? 0 : 128));
                        }
                        else
                        {
                            record[offset] = 0;
                        }

                        offset++;
                        record[offset] = (byte) ((puzzle.working[col][row] & 0xff00) >> 8);
                        offset++;
                        record[offset] = (byte) (puzzle.working[col][row] & 0xff);
                        offset++;
                    }
                }

                offset = writeInt(record, (int) (elapsedMillis / 1000L), offset);
                offset = writeInt(record, score, offset);
                offset = writeInt(record, hintsUsed, offset);

                for (int k = 0; k < 3; k++)
                {
                    offset = writeInt(record, userFilledBits[k], offset);
                }

                offset = writeInt(record, correctPlacements, offset);
                offset = writeInt(record, puzzle.puzzleIndex, offset);
                offset = writeInt(record, startEmpty, offset);

                for (int k = 0; k < 3; k++)
                {
                    offset = writeInt(record, DancingSudoku.repeatedBits[k], offset);
                }
                break;
            }

            case 3:
                saveState(record, 1);
                saveState(record, 0);
                saveState(record, 2);
                break;

            default:
                break;
        }
    }

    final void loadState(byte record[], int part)
    {
        switch (part)
        {
            case 0:
                entryStyle       = (byte) (record[0] & 0xf);
                gridStyle        = (byte) (record[1] & 0xf);
                highlightEnabled = (record[1] & 0x20) != 0;
                showHints        = (record[1] & 0x10) != 0;
                colorTheme       = record[2];
                bgChoice         = record[3];
                launchCount      = record[4];
                lineGrid         = gridStyle > 2;
                plainCells       = gridStyle % 3 == 0;
                return;

            case 1:
            {
                int offset = 5;

                for (int k = 0; k < 5; k++)
                {
                    gamesStarted[k] = readInt(record, offset);
                    offset += 4;
                    gamesSolved[k] = readInt(record, offset);
                    offset += 4;
                    bestTime[k] = readInt(record, offset);
                    offset += 4;
                    totalTime[k] = readInt(record, offset);
                    offset += 4;
                    solvedTime[k] = readInt(record, offset);
                    offset += 4;
                    totalHints[k] = readInt(record, offset);
                    offset += 4;
                    avgAccuracy[k] = readInt(record, offset);
                    offset += 4;
                }

                unlockMask |= readInt(record, offset);
                return;
            }

            case 2:
            {
                int offset;
                int countOffset = offset = difficulty >= 7 ? 442 : 149;

                lastPlacedValue = -10000;
                puzzle.reset();
                puzzle.solveState = 1;
                offset++;
                difficulty = record[offset];
                puzzle.difficulty = difficulty;
                offset++;

                int saved[][] = new int[9][9];

                for (int col = 0; col < 9; col++)
                {
                    for (int row = 0; row < 9; row++)
                    {
                        puzzle.solution[col][row] = 0xff & record[offset];
                        offset++;
                        saved[col][row] = (0xff & record[offset]) << 8;
                        offset++;
                        saved[col][row] |= 0xff & record[offset];
                        offset++;

                        if ((puzzle.solution[col][row] & 0x80) == 0)
                        {
                            puzzle.board[col][row] = puzzle.solution[col][row];
                            puzzle.working[col][row] = (short) (byte) puzzle.board[col][row];
                        }
                        else
                        {
                            puzzle.solution[col][row] &= 0x1f;
                            puzzle.board[col][row] = 0;
                        }
                    }
                }

                for (int col = 0; col < 9; col++)
                {
                    for (int row = 0; row < 9; row++)
                    {
                        if (puzzle.board[col][row] == 0 && saved[col][row] >= 0 && saved[col][row] < 10)
                        {
                            puzzle.setValue(col, row, saved[col][row]);
                        }
                        else
                        {
                            puzzle.working[col][row] = (short) saved[col][row];
                        }
                    }
                }

                puzzle.remaining = 0;

                for (int col = 0; col < 9; col++)
                {
                    for (int row = 0; row < 9; row++)
                    {
                        if (puzzle.working[col][row] <= 0)
                        {
                            puzzle.remaining++;
                        }
                    }
                }

                puzzle.unsolvedCount = 0xff & record[countOffset];
                elapsedMillis = readInt(record, offset) * 1000;
                offset += 4;
                score = readInt(record, offset);
                offset += 4;
                hintsUsed = readInt(record, offset);
                offset += 4;

                for (int k = 0; k < 3; k++)
                {
                    userFilledBits[k] = readInt(record, offset);
                    offset += 4;
                }

                correctPlacements = readInt(record, offset);
                offset += 4;
                puzzle.puzzleIndex = readInt(record, offset);
                offset += 4;
                startEmpty = readInt(record, offset);
                offset += 4;

                for (int k = 0; k < 3; k++)
                {
                    DancingSudoku.repeatedBits[k] = readInt(record, offset);
                    offset += 4;
                }
                return;
            }

            case 3:
                loadState(record, 1);
                loadState(record, 0);
                loadState(record, 2);
                break;

            default:
                break;
        }
    }

    final void saveRecord(int part)
    {
        if (part == 2 && (difficulty == 6 || difficulty == 5))
        {
            return;
        }

        RecordStore recordstore             = null;
        RecordEnumeration recordenumeration = null;
        byte newRecord[]                    = new byte[735];

        try
        {
            if ((recordenumeration = (recordstore = RecordStore.openRecordStore("sudoku", true))
                 .enumerateRecords(null, null, false)).hasNextElement())
            {
                int id = recordenumeration.nextRecordId();
                byte record[] = recordstore.getRecord(id);
                saveState(record, part);
                recordstore.setRecord(id, record, 0, 735);
            }
            else
            {
                saveState(newRecord, part);
                recordstore.addRecord(newRecord, 0, 735);
            }
        }
        catch (Exception exception)
        {
            return;
        }
        finally
        {
            try
            {
                recordstore.closeRecordStore();
                recordenumeration.destroy();
            }
            catch (Exception exception1)
            {
            }
        }
    }

    final void loadRecord()
    {
        RecordStore recordstore             = null;
        RecordEnumeration recordenumeration = null;

        try
        {
            if ((recordenumeration = (recordstore = RecordStore.openRecordStore("sudoku", true))
                 .enumerateRecords(null, null, false)).hasNextElement())
            {
                byte record[];

                if ((record = recordstore.getRecord(recordenumeration.nextRecordId()))[149] != 0)
                {
                    gameSaved = true;
                }

                if (record[442] != 0)
                {
                    customSaved = true;
                }
            }
        }
        catch (Exception exception)
        {
            return;
        }
        finally
        {
            try
            {
                recordstore.closeRecordStore();
                recordenumeration.destroy();
            }
            catch (Exception exception1)
            {
            }
        }
    }

    final void initRecord(int part)
    {
        RecordStore recordstore             = null;
        RecordEnumeration recordenumeration = null;

        try
        {
            if ((recordenumeration = (recordstore = RecordStore.openRecordStore("sudoku", true))
                 .enumerateRecords(null, null, false)).hasNextElement())
            {
                int id = recordenumeration.nextRecordId();
                byte record[];

                if ((record = recordstore.getRecord(id)).length == 735)
                {
                    loadState(record, part);
                }
                else
                {
                    byte newRecord[] = new byte[735];
                    saveState(newRecord, 3);
                    recordstore.setRecord(id, newRecord, 0, 735);
                }
            }
        }
        catch (Exception exception)
        {
            return;
        }
        finally
        {
            try
            {
                recordstore.closeRecordStore();
                recordenumeration.destroy();
            }
            catch (Exception exception1)
            {
            }
        }
    }

    final String text(int i)
    {
        return texts[i];
    }

    final void navigate(int menu)
    {
        boolean wasCarousel = carousel;

        carousel = menu == 1 || menu == 44 && screen == 5 || menu == 70 || menu == 23 || menu == 29;

        if (!carousel && wasCarousel && !inGame)
        {
            SoundPlayer.requestedIndex = 5;
            SoundPlayer.playPending    = true;
            sleepRequested             = true;
            waitMillis(100L, null);
        }

        menuIndex = 0;

        if (currentMenu == 73)
        {
            releaseResource(0);
        }

        if (menu == 59)
        {
            settingValue = entryStyle;
        }
        else if (menu == 29 && customSaved)
        {
            menuIndex = 1;
        }
        else if (menu == 73)
        {
            settingValue = bgChoice > 0 ? bgChoice - 1 : 0;
        }
        else if (menu == 61)
        {
            if (!inGame)
            {
                bgImage = null;
            }

            settingValue = colorTheme;
        }
        else if (menu == 19)
        {
            messageCode = 0;
        }
        else if (menu == 1 && gameSaved)
        {
            menuIndex = (menuTable[1] & 0xff) - 1;
        }
        else if (menu == 99)
        {
            settingValue = highlightEnabled ? 0 : 1;
        }
        else if (menu == 104)
        {
            settingValue = showHints ? 0 : 1;
        }
        else if (menu == 90)
        {
            if (!inGame)
            {
                bgImage = null;
            }

            settingValue = gridStyle;
        }
        else
        {
            settingValue = 0;
        }

        backMenu    = currentMenu;
        currentMenu = menu;
        dirty       = true;
        needRedraw  = true;
    }

    final int computeItemCount()
    {
        itemCount = menuTable[currentMenu] & 0xff;

        if (!gameSaved && currentMenu == 1)
        {
            itemCount--;
        }

        if (!customSaved && currentMenu == 29)
        {
            itemCount--;
        }

        if (!markerAllowed && currentMenu == 52)
        {
            itemCount--;
        }

        return itemCount;
    }

    final void handleMenu()
    {
        computeItemCount();

        if (itemCount != 0 && (pressedKeys & pressedKeys - 1) == 0)
        {
            int optionTable;
            int optionCount = (optionTable = menuTable[currentMenu + menuIndex + 1] >> 24) > 0 ? menuTable[optionTable] : 0;

            if (currentMenu == 19 && (pressedKeys & 0x4103) != 0)
            {
                animTick     = 0;
                textFinished = false;
            }

            if (optionCount > 0 && (pressedKeys & 0x140c) != 0
                || optionCount == 0 && itemCount > 0 && (pressedKeys & 0x4103) != 0)
            {
                dirty      = true;
                needRedraw = true;
            }

            if (optionCount > 0)
            {
                if ((pressedKeys & 0x404) != 0)
                {
                    settingValue = (settingValue + optionCount - 1) % optionCount;

                    if (currentMenu == 73 || currentMenu == 61 || currentMenu == 90)
                    {
                        screenStep = 0;
                        setScreen(14);
                    }
                }
                else if ((pressedKeys & 0x1008) != 0)
                {
                    settingValue = (settingValue + 1) % optionCount;

                    if (currentMenu == 73 || currentMenu == 61 || currentMenu == 90)
                    {
                        screenStep = 0;
                        setScreen(14);
                    }
                }
            }

            if ((pressedKeys & 0x101) != 0)
            {
                if (currentMenu == 12)
                {
                    if (menuIndex == 3 && difficulty == 5)
                    {
                        menuIndex -= 2;
                    }
                    else if (menuIndex == 3 && difficulty == 6 || !gameSaved && currentMenu == 1 && menuIndex == 0)
                    {
                        menuIndex--;
                    }
                }

                menuIndex   = (menuIndex + itemCount - 1) % itemCount;
                messageCode = 0;

                int item = menuTable[currentMenu + 1 + (itemCount + menuIndex) % itemCount] & 0xff;

                if (!AdPanel.isAvailable() && currentMenu == 1 && item == 187)
                {
                    menuIndex--;
                }
            }
            else if ((pressedKeys & 0x4002) != 0)
            {
                if (currentMenu == 12)
                {
                    if (menuIndex == 0 && difficulty == 5)
                    {
                        menuIndex += 2;
                    }
                    else if (menuIndex == 1 && difficulty == 6
                             || !gameSaved && currentMenu == 1 && menuIndex == itemCount - 2)
                    {
                        menuIndex++;
                    }
                }

                menuIndex   = (menuIndex + 1) % itemCount;
                messageCode = 0;

                int item = menuTable[currentMenu + 1 + (itemCount + menuIndex) % itemCount] & 0xff;

                if (!AdPanel.isAvailable() && currentMenu == 1 && item == 187)
                {
                    menuIndex++;
                }
            }

            if ((pressedKeys & 0x80810) != 0)
            {
                if (menuTable[currentMenu] == 0)
                {
                    navigate(backMenu);
                    return;
                }

                int nextMenu  = (menuTable[currentMenu + menuIndex + 1] & 0xff00) >> 8;
                int itemParam = (menuTable[currentMenu + menuIndex + 1] & 0xff0000) >> 16;
                int itemId    = menuTable[currentMenu + menuIndex + 1] & 0xff;

                switch (currentMenu)
                {
                    case 1:
                        if (itemId == 61)
                        {
                            difficulty = 1;
                            setScreen(11);
                        }

                        if (itemId == 87)
                        {
                            difficulty = 6;
                            setScreen(6);
                        }

                        if (itemId == 106)
                        {
                            difficulty = 5;
                            setScreen(6);
                        }

                        if (itemId == 62)
                        {
                            lastMenu = -1;
                            break;
                        }

                        if (itemId == 55)
                        {
                            setScreen(16);
                            break;
                        }

                        if (itemId == 46)
                        {
                            setScreen(15);
                            break;
                        }

                        if (itemId == 187)
                        {
                            AdPanel.showMessage("Loading...", 0);
                            setScreen(20);
                            SoundPlayer.stopCurrent();
                        }
                        break;

                    case 12:
                        if (itemId == 59)
                        {
                            setScreen(19);
                            break;
                        }

                        if (itemId != 42 && itemId != 129 && itemId != 154)
                        {
                            if (itemId == 134)
                            {
                                soundOn = !soundOn;
                                SoundPlayer.requestedIndex = 5;
                                SoundPlayer.playRequested();
                                dirty = true;
                                SoundPlayer.stopPending = true;
                                sleepRequested = true;
                            }
                            break;
                        }

                        setScreen(13);
                        break;

                    case 19:
                    {
                        int cost = menuIndex == 2 ? 10 : (menuIndex + 1) * 2;

                        if (score - cost >= 0)
                        {
                            if (menuIndex == 0 && puzzle.board[cursorX][cursorY] > 0)
                            {
                                messageCode  = -1;
                                textFinished = false;
                                animTick     = 0;
                                return;
                            }

                            score -= cost;
                            hintsUsed++;
                            subMode = menuIndex + 1;

                            if (subMode == 2)
                            {
                                phaseTimer = 0L;
                                drawCrossHighlight(cursorX, cursorY, false);

                                int cell;

                                // Pick a random empty cell to reveal
                                for (cell = randomBelow(81); (puzzle.remaining == 0 ? puzzle.board[cell % 9][cell / 9]
                                                              : puzzle.working[cell % 9][cell / 9]) > 0;
                                     cell = (cell + 1) % 81)
                                {
                                }

                                inputMode = 4;
                                cursorX   = cell % 9;
                                cursorY   = cell / 9;
                                placeNumber(cursorX, cursorY, 0);
                                revealCell(cursorX, cursorY);
                                boardCursor.setOrigin(colX[cursorX], rowY[cursorY]);
                                setGameMode(7);
                                playEffect(0, true);
                            }
                            else
                            {
                                hintTimer = 40;
                            }

                            if (subMode == 1)
                            {
                                byte candidates[] = puzzle.getCandidates(cursorX, cursorY);
                                hintText = "";
                                int availableCount = 0;

                                for (int digit = 1; digit <= 9; digit++)
                                {
                                    if (candidates[digit] != 0)
                                    {
                                        availableCount++;
                                    }
                                }

                                if (availableCount == 0)
                                {
                                    hintText = new StringBuffer().append(hintText).append(puzzle.solution[cursorX][cursorY])
                                        .toString();
                                }
                                else
                                {
                                    int listed = 0;

                                    for (int digit = 1; digit <= 9; digit++)
                                    {
                                        if (candidates[digit] != 0)
                                        {
                                            if (++listed == availableCount && availableCount > 1)
                                            {
                                                if (availableCount > 2)
                                                {
                                                    hintText = new StringBuffer().append(hintText).append("^^").toString();
                                                    hintText = new StringBuffer().append(hintText).append(texts[133])
                                                        .toString();
                                                }
                                                else
                                                {
                                                    hintText = new StringBuffer().append(hintText).append(" ")
                                                        .append(texts[133]).toString();
                                                }
                                            }

                                            if (listed == 1)
                                            {
                                                hintText = new StringBuffer().append(hintText).append(digit).toString();
                                            }
                                            else
                                            {
                                                hintText = new StringBuffer().append(hintText)
                                                    .append(listed == availableCount ? " " : ", ").append(digit).toString();
                                            }
                                        }
                                    }
                                }

                                if (availableCount > 1)
                                {
                                    hintText = new StringBuffer().append(hintText).append("^^").append(texts[76]).toString();
                                }
                                else
                                {
                                    hintText = new StringBuffer().append(hintText).append("^^").append(texts[180]).toString();
                                }

                                inputMode = 4;
                                playEffect(entryStyle == 2 ? 12 : 16, true);
                                setGameMode(3);
                                SoundPlayer.requestedIndex = 2;
                                SoundPlayer.playPending    = true;
                                sleepRequested             = true;
                                waitMillis(100L, null);
                                setScreen(7);
                                return;
                            }

                            undoStatus = 0;

                            if (subMode == 3)
                            {
                                moveFrames = 0;
                                drawCrossHighlight(cursorX, cursorY, false);
                                cursorY         = 0;
                                cursorX         = 0;
                                showHud         = false;
                                hintAllowed     = false;
                                noteModeAllowed = false;
                                setGameMode(7);
                                redrawAll();
                            }

                            if (subMode > 0)
                            {
                                SoundPlayer.requestedIndex = 2 + subMode - 1;
                                SoundPlayer.playPending    = true;
                                sleepRequested             = true;
                                waitMillis(100L, null);
                            }

                            setScreen(7);
                            break;
                        }

                        messageCode  = -2;
                        textFinished = false;
                        animTick     = 0;
                        return;
                    }

                    case 23:
                        difficulty = itemParam;
                        setScreen(6);
                        break;

                    case 29:
                        if (itemId == 173)
                        {
                            difficulty = itemParam;
                            setScreen(6);
                            break;
                        }

                        difficulty = 7;
                        setScreen(11);
                        break;

                    case 44:
                    case 52:
                        lastMenu = -1;

                        if (itemId == 59)
                        {
                            setScreen(19);
                        }

                        if (itemId != 63 && itemId != 126)
                        {
                            if (itemId == 134)
                            {
                                soundOn = !soundOn;
                                dirty   = true;
                                SoundPlayer.stopPending = true;
                                sleepRequested          = true;
                                SoundPlayer.loopAllowed = true;
                            }
                        }
                        else
                        {
                            screenStep = 1;
                            setScreen(14);
                        }

                        if (gameMode == 3 && entryStyle == 0 && inputMode == 4)
                        {
                            setGameMode(1);
                        }
                        break;

                    case 59:
                    {
                        entryStyle = (byte) settingValue;
                        menuBack();

                        int effect = 0;

                        if (gameMode == 3)
                        {
                            switch (entryStyle)
                            {
                                case 0:
                                    if (gameMode == 3)
                                    {
                                        if (inputMode == 4)
                                        {
                                            setGameMode(1);
                                            break;
                                        }

                                        effect = 16;
                                    }
                                    break;

                                case 1:
                                    effect = 16;
                                    break;

                                case 2:
                                    effect = 12;
                                    break;

                                default:
                                    break;
                            }
                        }

                        playEffect(effect, true);
                        screenStep = 100;
                        setScreen(14);
                        break;
                    }

                    case 61:
                        colorTheme = (byte) settingValue;

                        if (inGame)
                        {
                            drawAllCells(false);

                            if (gameMode != 10)
                            {
                                drawCrossHighlight(cursorX, cursorY, true);
                            }
                        }

                        menuBack();
                        screenStep = 100;
                        setScreen(14);
                        break;

                    case 70:
                        if (menuIndex == 0)
                        {
                            bgChoice = 0;
                            saveRecord(0);
                            menuBack();
                            break;
                        }

                        screenStep = 1;
                        setScreen(14);
                        break;

                    case 73:
                        if ((1 << lastVariant & unlockMask) != 0)
                        {
                            bgChoice = (byte) (settingValue + 1);
                            bgIndex  = bgChoice - 1;
                            menuBack();
                            screenStep = 100;
                            setScreen(14);
                            needScrollRedraw = true;
                        }
                        break;

                    case 90:
                        gridStyle  = (byte) settingValue;
                        lineGrid   = gridStyle > 2;
                        plainCells = gridStyle % 3 == 0;
                        menuBack();
                        screenStep = 100;
                        setScreen(14);
                        break;

                    case 99:
                        highlightEnabled = settingValue == 0;
                        saveRecord(0);
                        menuBack();
                        screenStep = 100;
                        setScreen(14);
                        break;

                    case 104:
                        showHints = settingValue == 0;

                        if (showHints)
                        {
                            refreshHint = true;
                        }

                        saveRecord(0);
                        menuBack();
                        screenStep = 100;
                        setScreen(14);
                        break;

                    default:
                        break;
                }

                if (nextMenu != 0)
                {
                    navigate(nextMenu);
                    return;
                }
            }
            else if ((pressedKeys & 0x100000) != 0)
            {
                if (currentMenu == 61 && colorTheme != settingValue)
                {
                    setTheme(colorTheme);
                }

                if (currentMenu == 73 || (currentMenu == 90 || currentMenu == 61) && screen != 10)
                {
                    bgImage = null;
                }

                if (aboutImage != null)
                {
                    aboutImage = null;
                    System.gc();
                }

                menuBack();
            }
            return;
        }
    }

    final void menuBack()
    {
        if (screen != 10 && (currentMenu == 36 || currentMenu == 59 || currentMenu == 61))
        {
            boardGraphics = null;
        }

        if (currentMenu != 12 && currentMenu != 19)
        {
            if (menuTable[currentMenu] >> 8 != 0)
            {
                int parent;

                if ((parent = menuTable[currentMenu] >> 8 & 0xff) == 44 && inGame)
                {
                    parent = 52;
                }

                int parentIndex = menuTable[currentMenu] >> 16;

                if (parent == 44 && !inGame)
                {
                    parentIndex--;
                }

                if (currentMenu == 36)
                {
                    parentIndex++;
                }

                navigate(parent);
                menuIndex = parentIndex;
            }
        }
        else
        {
            if (currentMenu == 12)
            {
                setScreen(19);
            }
            else
            {
                setScreen(7);
            }

            backMenu = 0;
        }

        dirty           = true;
        needsFullRedraw = true;
    }

    final String formatTime(long l)
    {
        int minutes = (int) (l / 60L);
        int seconds = (int) (l % 60L);

        if (minutes >= 1000 && currentMenu != 36)
        {
            return "999+";
        }

        return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":")
            .append(seconds < 10 ? "0" : "").append(seconds).toString();
    }

    final void setMenu(int menu, int variant)
    {
        if (lastMenu == menu && variant == lastVariant)
        {
            return;
        }

        compactMode = menu == 59 || menu == 36 || menu == 99 || menu == 104;

        switch (menu)
        {
            case 36:
            {
                optionValues = new String[7];
                title        = texts[62];
                caption      = texts[50 + variant];
                options      = new String[] {
                    texts[112], texts[113], texts[114], texts[115], texts[116], texts[117], texts[118]
                };
                optionValues[0] = formatTime(totalTime[variant]);
                optionValues[1] = new StringBuffer().append(gamesStarted[variant]).append("").toString();
                optionValues[2] = new StringBuffer().append(gamesSolved[variant]).append("").toString();

                int average = gamesSolved[variant] > 0 ? solvedTime[variant] / gamesSolved[variant] : 0;
                optionValues[3] = formatTime(average);
                optionValues[4] = new StringBuffer().append(totalHints[variant]).append("").toString();

                int best = bestTime[variant];
                optionValues[5] = best == 0 ? texts[107] : formatTime(best);
                optionValues[6] = new StringBuffer().append(avgAccuracy[variant]).append("%").toString();
                break;
            }

            case 59:
                title   = texts[125];
                caption = texts[109 + variant];

                if (variant == 0)
                {
                    options = new String[] { texts[56] };
                    break;
                }

                if (variant == 1)
                {
                    options = new String[] { texts[57] };
                    break;
                }

                if (variant == 2)
                {
                    options = new String[] { texts[58] };
                }
                break;

            case 61:
                title   = texts[123];
                caption = new StringBuffer().append(texts[80]).append(' ').append((char) (65 + variant)).toString();
                options = null;
                break;

            case 73:
                title = texts[105];

                if (variant + 1 <= 4)
                {
                    caption = new StringBuffer().append(texts[151]).append(" ").append(variant + 1).toString();
                }
                else if (variant + 1 <= 11)
                {
                    caption = new StringBuffer().append(texts[152]).append(" ").append(variant + 1 - 4).toString();
                }
                else
                {
                    caption = new StringBuffer().append(texts[153]).append(" ").append(variant + 1 - 11).toString();
                }

                options = null;
                break;

            case 90:
                title   = texts[124];
                caption = new StringBuffer().append(texts[127]).append(" ").append(variant + 1).toString();
                options = null;
                break;

            case 99:
            case 104:
                title   = menu == 104 ? texts[195] : texts[183];
                caption = variant == 0 ? texts[135] : texts[136];
                options = new String[] { texts[menuTable[currentMenu + 1] & 0xff] };
                break;

            default:
                break;
        }

        if (menu != 36)
        {
            optionValues = null;
        }

        lastMenu        = menu;
        lastVariant     = variant;
        dirty           = true;
        needsFullRedraw = true;
    }

    final void drawMenu()
    {
        boolean locked = (1 << lastVariant & unlockMask) == 0 && lastMenu == 73;
        int captionY = compactMode ? 66 : 284;

        if (dirty)
        {
            currentGraphics.setClip(0, 0, 240, 320);

            if (lastMenu == 73 && !locked || lastMenu == 90 || lastMenu == 61)
            {
                if (lastMenu == 73 && needRedraw)
                {
                    bgImage = null;
                    loadResource(0);
                }

                try
                {
                    if (bgImage == null)
                    {
                        pickBackground();
                        bgImage = loadImage(lastMenu != 73 ? bgIndex : lastVariant, 0);

                        if (lastMenu == 90)
                        {
                            for (int k = 0; k <= 3; k++)
                            {
                                numberFont.buildPalette(k, 0, -1, -1);
                            }
                        }

                        inputSettle = true;
                    }

                    System.gc();
                    currentGraphics.setClip(0, 33, 240, 241);
                    currentGraphics.drawImage(bgImage, 0, 0, 20);
                    drawPattern(currentGraphics, lastMenu == 90 ? lastVariant == 1 : lineGrid);

                    if (lastVariant == bgChoice - 1 && lastMenu == 73)
                    {
                        iconSprites.drawFrame(currentGraphics, 67, 230, 265);
                    }

                    currentGraphics.setClip(0, 0, 240, 320);
                }
                catch (Exception exception)
                {
                }
            }
            else if (compactMode)
            {
                loadAboutImage();
                currentGraphics.setClip(0, 0, 240, 320);
                currentGraphics.drawImage(aboutImage, 0, 0, 20);
            }

            if (lastMenu == 61)
            {
                byte savedTheme = colorTheme;

                if (needRedraw)
                {
                    setTheme((byte) lastVariant);
                }

                drawSelectionExtras();
                colorTheme = savedTheme;
            }
            else if (lastMenu == 90)
            {
                if (numberFont == null)
                {
                    setTheme((byte) lastVariant);
                }

                drawSelectionExtras();
            }
            else if (options != null)
            {
                for (int l = 0; l < options.length; l++)
                {
                    textFont.drawTextCentered(currentGraphics, options[l],
                                              lastMenu != 99 && lastMenu != 104 ? 10 : 120, 110 + l * 23,
                                              (lastMenu != 99 && lastMenu != 104 ? 4 : 1) | 0x10);

                    if (optionValues != null)
                    {
                        textFont.drawText(currentGraphics, optionValues[l], 230, 110 + l * 23, 24);
                    }
                }
            }

            currentGraphics.setClip(0, 0, 240, 320);

            if (!compactMode)
            {
                currentGraphics.setColor(palette[18]);
                currentGraphics.fillRect(0, 0, 240, 32);
                currentGraphics.fillRect(0, 275, 240, 45);
                currentGraphics.setColor(palette[16]);
                currentGraphics.setColor(palette[16]);
                currentGraphics.drawLine(0, 274, 241, 274);
            }

            currentGraphics.setColor(palette[16]);
            currentGraphics.drawLine(0, 32, 241, 32);
            textFont.drawText(currentGraphics, title, 120, 10, 5);
            currentGraphics.setColor(16777215);
            drawSoftKeys(currentGraphics, texts[103], lastMenu != 36 && !locked ? texts[102] : null);
            inputSettle = true;
            dirty       = false;
            needRedraw  = false;
        }

        if (lastMenu == 73 && locked)
        {
            currentGraphics.setColor(palette[18]);
            currentGraphics.fillRect(0, 33, 240, 242);
            iconSprites.drawFrame(currentGraphics, 75, 109, 101);

            if (frameCounter % 24L > 7L)
            {
                textFont.drawTextCentered(currentGraphics, texts[154 + lastVariant], 120, 160, 17);
            }
        }

        if (caption != null)
        {
            textFont.drawText(currentGraphics, caption, 120, captionY, 17);
        }

        if (caption != null)
        {
            if (!compactMode)
            {
                currentGraphics.setColor(palette[18]);
                currentGraphics.fillRect(30, captionY, 20, 9);
                currentGraphics.fillRect(190, captionY, 20, 9);
            }
            else
            {
                currentGraphics.setClip(30, captionY, 20, 9);
                currentGraphics.drawImage(aboutImage, 0, 0, 20);
                currentGraphics.setClip(190, captionY, 20, 9);
                currentGraphics.drawImage(aboutImage, 0, 0, 20);
            }

            currentGraphics.setClip(0, 0, 240, 320);
            iconSprites.drawFrame(currentGraphics, 60 + (int) frameCounter % 6 / 2, 120, captionY);
        }
    }

    final void drawSoftKeys(Graphics g, String rightLabel, String leftLabel)
    {
        textFont.setCurrentPalette(0);

        if (leftLabel != null)
        {
            if (leftLabel.equals(texts[102]))
            {
                iconSprites.drawFrame(g, 78, 16, 318);
            }
            else if (leftLabel.equals(texts[103]))
            {
                iconSprites.drawFrame(g, 76, 16, 318);
            }
            else
            {
                textFont.drawText(g, leftLabel, 2, 318, 36);
            }
        }

        if (rightLabel != null)
        {
            if (rightLabel.equals(texts[102]))
            {
                iconSprites.drawFrame(g, 78, 239, 320);
                return;
            }

            if (rightLabel.equals(texts[103]))
            {
                iconSprites.drawFrame(g, 76, 239, 320);
                return;
            }

            textFont.drawText(g, rightLabel, 238, 318, 40);
        }
    }

    final void drawTitleAnim()
    {
        if (boardCursor.animId != 18)
        {
            boardCursor.setAnimation(18);
            boardCursor.looping = true;
            boardCursor.setOrigin(120, 250);
        }

        computeItemCount();

        try
        {
            if (dirty)
            {
                if (bgImage == null)
                {
                    bgImage = loadImage(3, 3);
                    System.gc();
                    inputSettle = true;
                }

                if (titleSprites == null)
                {
                    titleSprites = new SpriteSheet();
                    loadSprite(4, titleSprites, 3);
                    titleSprites.buildPalette(0, 0, -1, -1);
                    titleSprites.buildPalette(0, 0, -1, -1);
                    titleAnim = new Animator(titleSprites);
                    titleAnim.setAnimation(0);
                    titleAnim.setOrigin(120, 160);
                    titleAnim.looping = true;
                    System.gc();
                    inputSettle = true;
                }
            }
        }
        catch (Exception e)
        {
            new StringBuffer().append("Error Run: ").append(e).toString();
        }

        currentGraphics.setClip(0, 0, 240, 320);
        currentGraphics.drawImage(bgImage, 0, 0, 20);
        titleAnim.draw(0, 0, 0, true);
        currentGraphics.setClip(0, 225, 240, 51);

        int shownIndex = menuIndex;

        if ((pressedKeys & 0x101) != 0 && scrollX == 0)
        {
            scrollX = -8;
        }

        if ((pressedKeys & 0x4002) != 0 && scrollX == 0)
        {
            scrollX = 8;
        }

        if (scrollX > 4)
        {
            shownIndex = menuIndex - 1;
        }

        if (scrollX < -4)
        {
            shownIndex = menuIndex + 1;
        }

        for (int i = scrollX == 0 ? -1 : -2; i < (scrollX == 0 ? 2 : 3); i++)
        {
            SpriteSheet itemFont = i == shownIndex - menuIndex ? textFont : noteFont;

            if (noteFont == itemFont && noteFont.menuPagePending != 0)
            {
                itemFont.setCurrentPalette(11);
                noteFont.buildPalette(0, 0, -1, -1);
                noteFont.setPage(1);
                inputSettle = true;
            }

            if (i == shownIndex - menuIndex)
            {
                itemFont.setCurrentPalette(0);
            }

            int k = menuTable[currentMenu + 1 + (i + itemCount + menuIndex) % itemCount] & 0xff;

            if (i == shownIndex - menuIndex && k == 187 && AdPanel.isAvailable())
            {
                itemFont.setCurrentPalette(20);
            }

            // Skip the ad entry when no ad is available
            if (i < 0 && k == 187 && !AdPanel.isAvailable())
            {
                k = menuTable[currentMenu + 1 + (i - 1 + itemCount + menuIndex) % itemCount] & 0xff;
            }
            else if (i > 0 && k == 187 && !AdPanel.isAvailable())
            {
                k = menuTable[currentMenu + 1 + (i + 1 + itemCount + menuIndex) % itemCount] & 0xff;
            }

            String s = texts[k];

            if (currentMenu == 44 && k == 134)
            {
                s = new StringBuffer().append(s).append(": ").append(soundOn ? texts[135] : texts[136]).toString();
            }

            int itemY = 250 + scrollX + i * 16;

            if (i == shownIndex - menuIndex && k == 187 && AdPanel.isAvailable())
            {
                if (adImage == null)
                {
                    try
                    {
                        adImage = Image.createImage("/ig_new.png");
                    }
                    catch (Exception exception)
                    {
                    }
                }

                switch (AdPanel.getVariant())
                {
                    case 0:
                        s = "PLAY MORE GAMES!";
                        AdPanel.drawImage(currentGraphics, adImage, 203, 244, 20);
                        break;

                    case 1:
                        s = "FREE CHAT!";
                        AdPanel.drawImage(currentGraphics, adImage, 170, 244, 20);
                        break;

                    case 2:
                        s = "MORE FUN!";
                        AdPanel.drawImage(currentGraphics, adImage, 165, 244, 20);
                        break;

                    default:
                        break;
                }
            }
            else
            {
                creditTimer = 120L;
                hintAllowed = true;
            }

            if (k == 187 && AdPanel.isAvailable())
            {
                switch (AdPanel.getVariant())
                {
                    case 0:
                        s = "PLAY MORE GAMES!";
                        break;

                    case 1:
                        s = "FREE CHAT!";
                        break;

                    case 2:
                        s = "MORE FUN!";
                        break;

                    default:
                        break;
                }
            }

            itemFont.drawText(currentGraphics, s, 120, itemY, 3);

            if (i == shownIndex - menuIndex && (k == 53 && (0x2000 & unlockMask) == 0
                                                     || k == 54 && (0x4000 & unlockMask) == 0))
            {
                iconSprites.drawFrame(currentGraphics, 74, 37, -8 + itemY);
            }
        }

        textFont.setCurrentPalette(0);
        currentGraphics.setClip(0, 0, 240, 320);
        boardCursor.draw(0, 0, 0, true);
        scrollX /= 2;
        drawSoftKeys(currentGraphics, currentMenu == 1 ? null : texts[103], texts[102]);
        dirty = false;
    }

    final void drawBarLabels(String centerLabel, String leftLabel, String rightLabel, int color)
    {
        currentGraphics.setClip(0, 0, 240, 320);
        currentGraphics.drawImage(bgImage, 0, 0, 20);
        currentGraphics.setColor(0);

        for (int j = 0; j <= 320; j += 2)
        {
            currentGraphics.drawLine(0, j, 240, j);
        }

        drawBand(163, 112, color);

        if (centerLabel != null)
        {
            textFont.drawTextCentered(currentGraphics, centerLabel, 120, 171, 17);
        }

        if (leftLabel != null)
        {
            textFont.drawText(currentGraphics, leftLabel, 2, 273, 36);
        }

        if (rightLabel != null)
        {
            textFont.drawText(currentGraphics, rightLabel, 238, 273, 40);
        }
    }

    // Draws the sample board used to preview a colour theme or grid style
    final void drawSelectionExtras()
    {
        Graphics graphics = currentGraphics;
        short savedWorking[][] = puzzle.working;
        puzzle.working = puzzleGrid;
        graphics.setClip(0, 32, 240, 243);

        byte savedStyle = gridStyle;

        if (lastMenu == 90)
        {
            gridStyle  = (byte) lastVariant;
            lineGrid   = gridStyle > 2;
            plainCells = gridStyle % 3 == 0;
        }

        drawBackground(graphics);

        for (int col = 0; col < 9; col++)
        {
            for (int row = 0; row < 9; row++)
            {
                int state;

                if (puzzleGrid[col][row] > 0)
                {
                    if (solutionGrid[col][row] > 0)
                    {
                        state = 1;
                    }
                    else if (puzzleGrid[col][row] != (solutionGrid[col][row] & 0x1f))
                    {
                        state = 5;
                    }
                    else
                    {
                        state = 2;
                    }
                }
                else
                {
                    state = 0;
                }

                drawCell(graphics, col, row, state, true);
            }
        }

        if (lastMenu == 90)
        {
            gridStyle  = savedStyle;
            lineGrid   = gridStyle > 2;
            plainCells = gridStyle % 3 == 0;
        }

        puzzle.working = savedWorking;
    }

    final void updateGame()
    {
        if ((pressedKeys & 0x100000) != 0 && undoStatus != 0
            && (gameMode == 1 || gameMode == 3 && subMode != 1 || gameMode == 8))
        {
            // Undo the last placement
            if (noteModeAllowed && inputMode != 4)
            {
                inputMode = 4;
                drawHud();
            }

            inputMode = 4;
            drawCrossHighlight(cursorX, cursorY, false);
            cursorX = savedX;
            cursorY = savedY;
            drawCrossHighlight(cursorX, cursorY, true);

            int undoValue = savedValue;
            int undoState = undoStatus;

            savedValue    = puzzle.working[cursorX][cursorY];
            undoStatus = 1;

            if (undoValue >= 0)
            {
                placeNumber(savedX, savedY, undoValue);
            }
            else
            {
                placeNumber(savedX, savedY, 0);
                placeNumber(savedX, savedY, undoValue);
            }

            if (undoState == 1)
            {
                undoStatus = 2;
            }

            setGameMode(undoValue < 0 ? 1 : 8);
            playEffect(0, true);
        }
        else
        {
            if (gameMode == 10 && tutorialMessages[tutorialStep] >= 0)
            {
                clearPendingInput();
            }

            updateGameMode();

            if (difficulty == 5)
            {
                updateTutorial();
            }

            updateSubMode();
        }

        if ((pressedKeys & 0x40000) != 0 && noteModeAllowed)
        {
            drawHud();
        }

        if (gameMode != 9 && gameMode != 10)
        {
            redrawAll();
        }

        if (difficulty == 5 && gameMode == 10)
        {
            drawTutorial();
        }

        drawOverlay();

        if (gameMode != 9 && gameMode != 10 && (gameMode != 1 || screen != 8))
        {
            drawSelectedCell();
        }

        if (pressedKeys != 0)
        {
            lastActivity = elapsedMillis;
            return;
        }

        // Autosave after five idle seconds
        if ((elapsedMillis - lastActivity) / 1000L > 5L && savePending)
        {
            lastActivity = elapsedMillis;
            saveRecord(2);
            savePending = false;
        }
    }

    final void setTutorialStep(int step)
    {
        switch (step)
        {
            case 3:
                currentGraphics.setClip(colX[0] - 4, rowY[0] - 4, 92, 92);
                currentGraphics.drawImage(boardImage, 0, 0, 20);
                currentGraphics.setClip(0, 0, 240, 320);
                drawTutorialCells(0, 0, 8, 8, 0, false, demoPlain);
                stepStartTime = elapsedMillis;
                break;

            case 10:
            case 18:
                currentGraphics.setClip(colX[0] - 4, rowY[0] - 4, 253, 69);
                currentGraphics.drawImage(boardImage, 0, 0, 20);
                currentGraphics.setClip(0, 0, 240, 320);
                break;

            case 12:
                stepStartTime = elapsedMillis;
                break;

            case 22:
                placeNumber(2, 2, 1);
                drawCell(boardGraphics, 2, 2, 2, false);
                break;

            case 26:
                placeNumber(1, 2, 2);
                drawCell(boardGraphics, 1, 2, 2, false);
                break;

            case 29:
                placeNumber(0, 1, 9);
                drawCell(boardGraphics, 0, 1, 2, false);
                break;

            case 34:
                playEffect(0, true);
                drawCrossHighlight(cursorX, cursorY, true);
                setGameMode(1);
                break;

            case 37:
                drawStatusBar(null, null, null, true);
                setGameMode(1);
                break;

            case 39:
                if (tutorialSeen)
                {
                    setTutorialStep(37);
                    return;
                }

                tutorialSeen = true;
                break;

            case 40:
                if (tutorialStep == 39)
                {
                    setTutorialStep(37);
                    return;
                }
                break;

            case 41:
                if (tutorialSeen)
                {
                    setTutorialStep(42);
                    return;
                }

                tutorialSeen = true;
                break;

            case 43:
                drawStatusBar(null, null, null, true);
                setGameMode(1);
                break;

            case 47:
                elapsedMillis = 0L;
                break;

            default:
                break;
        }

        tutorialStep = step;
    }

    final void updateTutorial()
    {
        if (tutorialStep > 47)
        {
            return;
        }

        int entry;
        int textIndex = (entry = tutorialMessages[tutorialStep]) & 0xff;
        int altIndex  = (entry & 0xff00) >> 8;

        if (entry == -1)
        {
            message = null;
        }
        else
        {
            message = texts[textIndex];
        }

        switch (tutorialStep)
        {
            case 33:
            case 36:
                if (entryStyle == 0)
                {
                    message = texts[altIndex];
                }
                break;

            case 34:
                if (gameMode == 1 && cursorX == 0 && cursorY == 0)
                {
                    setTutorialStep(tutorialStep + 1);
                    setGameMode(10);
                }
                break;

            case 37:
                if (cursorX != 0 || cursorY != 0 || gameMode == 2)
                {
                    moveDirY = 0;
                    moveDirX = 0;
                    cursorY    = 0;
                    cursorX    = 0;
                    gameMode   = 1;
                }

                if (gameMode == 10)
                {
                    if (puzzle.working[cursorX][cursorY] != puzzle.solution[cursorX][cursorY])
                    {
                        setTutorialStep(tutorialStep + 1);
                        break;
                    }

                    setTutorialStep(40);
                }
                break;

            case 38:
                if (pressedKeys != 0 && gameMode == 10 && puzzle.working[cursorX][cursorY] != puzzle.solution[cursorX][cursorY])
                {
                    setTutorialStep(37);
                }
                break;

            case 43:
                if (gameMode == 1 && (cursorX > 2 || cursorY > 2))
                {
                    setTutorialStep(tutorialStep + 1);
                    setGameMode(10);
                }
                break;

            default:
                break;
        }

        if (tutorialStep < 44)
        {
            undoStatus = 0;
        }
    }

    final void pickBackground()
    {
        if (firstRun && bgChoice == 0)
        {
            bgIndex = 3;
            return;
        }

        if (bgChoice > 0)
        {
            bgIndex = bgChoice - 1;
            return;
        }

        int previous = bgIndex;
        bgIndex = randomBelow(13);

        while (bgIndex == previous || (1 << bgIndex & unlockMask) == 0)
        {
            bgIndex = (bgIndex + 1) % 13;
        }
    }

    final void startLevel(boolean newGame)
    {
        try
        {
            System.gc();

            switch (screenStep)
            {
                case 10:
                    titleAnim    = null;
                    titleSprites = null;
                    releaseResource(3);
                    System.gc();
                    resetGame();
                    elapsedMillis = 0L;

                    if (newGame)
                    {
                        if (difficulty != 5 && difficulty != 6)
                        {
                            saveRecord(2);
                        }

                        puzzle.generate(difficulty);
                        lastPlacedValue   = -10000;
                        hintsUsed         = 0;
                        userFilledBits[0] = 0;
                        userFilledBits[1] = 0;
                        userFilledBits[2] = 0;
                        correctPlacements = 0;
                        elapsedMillis     = 0L;
                        startEmpty        = puzzle.remaining;

                        switch (difficulty)
                        {
                            case 1:
                                score = 20;
                                break;

                            case 2:
                                score = 10;
                                break;

                            case 3:
                                score = 0;
                                break;

                            case 5:
                                score = 100;
                                break;

                            default:
                                score = 40;
                                break;
                        }

                        if (difficulty <= 4)
                        {
                            gamesStarted[difficulty]++;
                            saveRecord(3);
                        }
                    }
                    else
                    {
                        initRecord(2);
                    }

                    refreshHint     = true;
                    puzzle.bestCell = -1;

                    if (difficulty != 6 && difficulty != 3 && difficulty != 5 && difficulty != 7)
                    {
                        markerAllowed = true;
                        break;
                    }

                    markerAllowed = false;
                    break;

                case 20:
                    overlaySprites.buildPalette(0, 0, -1, -1);

                    if (hudFont == null)
                    {
                        hudFont = new SpriteSheet();
                        loadSprite(6, hudFont, 3);
                        hudFont.buildPalette(0, 0, -1, -1);
                        hudFont.charSpacing = -1;
                    }
                    break;

                case 30:
                    messageFont.buildPalette(0, 0, -1, -1);
                    textFont.buildPalette(0, 0, -1, -1);
                    noteFont.setCurrentPalette(8);
                    noteFont.setPage(0);
                    break;

                case 40:
                    menuSprites = new SpriteSheet();
                    loadSprite(0, menuSprites, 5);
                    menuSprites.buildPalette(0, 0, -1, -1);
                    menuAnim = new Animator(menuSprites);
                    menuAnim.setAnimation(0);
                    menuAnim.setOrigin(120, 160);
                    menuAnim.looping = true;
                    break;

                case 50:
                    if (difficulty == 5)
                    {
                        cursorY = 4;
                        cursorX = 4;
                    }
                    else
                    {
                        cursorY = 0;
                        cursorX = 0;
                    }

                    if (difficulty == 5)
                    {
                        hintAllowed     = false;
                        noteModeAllowed = false;
                        setGameMode(10);
                    }
                    else if (difficulty != 6 && difficulty != 7)
                    {
                        if (difficulty == 3)
                        {
                            hintAllowed     = false;
                            noteModeAllowed = true;
                        }
                        else
                        {
                            hintAllowed     = true;
                            noteModeAllowed = true;
                        }
                    }
                    else
                    {
                        hintAllowed     = true;
                        noteModeAllowed = false;
                    }

                    pickBackground();
                    firstRun = false;
                    bgImage  = null;
                    break;

                case 70:
                    releaseResource(3);
                    System.gc();
                    redrawAll();
                    setGameMode(1);
                    SoundPlayer.stopPending = true;
                    sleepRequested = true;
                    break;

                default:
                    break;
            }
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    final void resetGame()
    {
        solverDone    = false;
        tutorialSeen  = false;
        particlesInit = false;
        showHud       = true;
        undoStatus    = 0;
        inputMode     = 4;
        startEmpty    = 0;
        score         = 0;
        phaseTimer    = 0L;
        backMenu      = 0;
        boardGraphics = null;
        lastMenu = -1;
        boardImage    = null;
        moveDirY      = 0;
        moveDirX      = 0;
        subMode       = 0;
        particleX     = null;
        particleY     = null;
        particleSpeed = null;
        particleDrift = null;
        particleFlag  = null;
        puzzle.reset();
        System.gc();
    }

    final void placeNumber(int col, int row, int value)
    {
        lastPlacedValue = value;
        lastPlacedX    = col;
        lastPlacedY    = row;

        if (value < 0)
        {
            puzzle.working[col][row] = (short) value;
        }

        if (inputMode == 4 && value != 0)
        {
            int cell = col * 9 + row;

            if (puzzle.solution[col][row] == value && (userFilledBits[cell / 32] & 1 << cell % 32) == 0)
            {
                correctPlacements++;
            }

            userFilledBits[cell / 32] |= 1 << cell % 32;
        }

        if (inputMode != 4 && puzzle.working[col][row] <= 0)
        {
            puzzle.adjustCandidate(col, row, value, inputMode);
        }
        else
        {
            puzzle.setValue(lastPlacedX, lastPlacedY, value);
        }

        savePending  = true;
        boardChanged = true;
    }

    final void revealCell(int col, int row)
    {
        placeNumber(col, row, (byte) puzzle.solution[col][row]);
        puzzle.board[col][row] = puzzle.solution[col][row];
    }

    final void setGameMode(int mode)
    {
        switch (mode)
        {
            case 1:
                if (boardChanged)
                {
                    boardChanged = false;
                    refreshHint  = true;
                }

                if (gameMode == 8)
                {
                    if (difficulty == 5 && tutorialStep == 37 && puzzle.working[cursorX][cursorY] != 0)
                    {
                        redrawAll();
                        setGameMode(10);
                        return;
                    }

                    int count = puzzle.blinkCount;

                    for (int k = 0; k < count; k++)
                    {
                        puzzle.updateList[puzzle.updateCount++] = puzzle.blinkList[k * 2];
                        puzzle.removeBlink(k);
                    }
                }
                else if (gameMode == 7 && screen != 8 || subMode == 1)
                {
                    if (subMode == 1)
                    {
                        inputMode = 4;
                    }

                    drawHud();
                }

                subMode       = 0;
                selectedDigit = 5;
                moveDirY      = 0;
                moveDirX      = 0;
                break;

            case 2:
                if (difficulty == 5 && (tutorialStep == 33 || tutorialStep == 32))
                {
                    cursorY    = 0;
                    cursorX    = 0;
                    moveDirY = 0;
                    moveDirX = 0;
                    return;
                }

                moveFrames = 3;
                break;

            case 3:
                if (difficulty == 5 && tutorialStep == 34)
                {
                    pressedKeys = 0;
                    setTutorialStep(tutorialStep - 1);
                    setGameMode(10);
                    return;
                }

                playEffect(entryStyle == 2 ? 12 : 16, true);
                break;

            case 7:
                moveDirY = 0;
                moveDirX = 0;
                moveFrames = 1;
                inputMode  = 4;
                break;

            case 8:
                phaseTimer = 0L;

                if (inputMode <= 2)
                {
                    inputMode++;
                    setGameMode(3);
                    return;
                }

                if (inputMode == 3)
                {
                    inputMode = 4;
                    drawHud();
                    inputMode = 3;
                }
                break;

            case 10:
                animTick = 0;
                break;

            default:
                break;
        }

        gameMode = mode;
    }

    final void saveUndo()
    {
        if (inputMode != 4 && inputMode != 0)
        {
            return;
        }

        undoStatus = 1;
        savedX        = cursorX;
        savedY        = cursorY;
        savedValue    = puzzle.working[cursorX][cursorY];
    }

    final void updateGameMode()
    {
        switch (gameMode)
        {
            case 1:
            {
                playEffect(0, true);
                inputMode = 4;
                showHud   = true;

                if (noteModeAllowed && (pressedKeys & 0x40000) != 0)
                {
                    if (puzzle.board[cursorX][cursorY] <= 0)
                    {
                        inputMode = (inputMode + 1) % 5;
                        setGameMode(3);
                        return;
                    }

                    playEffect(11, true);
                    setGameMode(8);
                    return;
                }

                // With direct entry the digit keys enter numbers and only the arrows move
                boolean directEntry = entryStyle == 0;

                if ((heldKeys & ((directEntry ? 0 : 256) | 1)) != 0)
                {
                    moveDirY = -1;
                    cursorY = (--cursorY + 9) % 9;
                }
                else if ((heldKeys & ((directEntry ? 0 : 16384) | 2)) != 0)
                {
                    moveDirY = 1;
                    cursorY = ++cursorY % 9;
                }
                else if ((heldKeys & ((directEntry ? 0 : 1024) | 4)) != 0)
                {
                    moveDirX = -1;
                    cursorX = (--cursorX + 9) % 9;
                }
                else if ((heldKeys & ((directEntry ? 0 : 4096) | 8)) != 0)
                {
                    moveDirX = 1;
                    cursorX = ++cursorX % 9;
                }

                if ((heldKeys & (directEntry ? 15 : 21775)) != 0)
                {
                    setGameMode(2);
                    return;
                }

                if ((pressedKeys & 0x10000) != 0)
                {
                    if (difficulty == 5 && tutorialStep == 34)
                    {
                        pressedKeys = 0;
                        setTutorialStep(tutorialStep - 1);
                        setGameMode(10);
                        return;
                    }

                    if (puzzle.board[cursorX][cursorY] <= 0)
                    {
                        saveUndo();
                        playEffect(10, false);
                        placeNumber(cursorX, cursorY, 0);
                    }
                    else
                    {
                        playEffect(11, true);
                    }

                    setGameMode(8);
                    return;
                }

                if (directEntry)
                {
                    if ((pressedKeys & 0x1ff80) != 0)
                    {
                        if (puzzle.board[cursorX][cursorY] > 0)
                        {
                            playEffect(11, true);
                            setGameMode(8);
                            return;
                        }

                        if ((pressedKeys & pressedKeys - 1) == 0)
                        {
                            setGameMode(3);
                            updateGameMode();
                            return;
                        }
                    }
                    break;
                }

                if ((pressedKeys & 0x810) != 0)
                {
                    if (puzzle.working[cursorX][cursorY] == 0 && puzzle.board[cursorX][cursorY] >= 0
                        || puzzle.working[cursorX][cursorY] == puzzle.board[cursorX][cursorY])
                    {
                        if (puzzle.board[cursorX][cursorY] > 0)
                        {
                            playEffect(11, true);
                            setGameMode(8);
                            return;
                        }

                        setGameMode(3);
                        return;
                    }

                    saveUndo();
                    placeNumber(cursorX, cursorY, 0);
                    setGameMode(3);
                    return;
                }
                break;
            }

            case 2:
                if (--moveFrames == 0)
                {
                    if (subMode != 3)
                    {
                        drawMovingCell(cursorX, cursorY);
                    }

                    setGameMode(1);
                }

                boardCursor.setOrigin(colX[cursorX] - moveDirX * 7 * moveFrames, rowY[cursorY] - moveDirY * 7 * moveFrames);
                return;

            case 3:
                if (subMode == 1 && (pressedKeys & 0x100000) != 0)
                {
                    setGameMode(1);
                }

                if ((pressedKeys & 0x40000) != 0 && noteModeAllowed)
                {
                    inputMode = inputMode == 4 ? 0 : 4;

                    if (inputMode == 4)
                    {
                        setGameMode(1);
                        return;
                    }

                    playEffect(entryStyle == 2 ? 12 : 16, true);
                    return;
                }

                lastPlacedValue = -10000;

                if (entryStyle != 2)
                {
                    if ((pressedKeys & 0xff80) != 0)
                    {
                        byte digit;

                        if ((pressedKeys & pressedKeys - 1) == 0 && (digit = pressedDigit()) > 0)
                        {
                            saveUndo();

                            if (entryStyle == 0 || inputMode != 4)
                            {
                                placeNumber(cursorX, cursorY, 0);
                            }

                            placeNumber(cursorX, cursorY, digit);
                            playEffect(9, false);
                            setGameMode(8);
                            return;
                        }
                        break;
                    }

                    if ((pressedKeys & 0x10000) != 0)
                    {
                        if (entryStyle == 0 || inputMode != 4)
                        {
                            saveUndo();
                            playEffect(10, false);
                            placeNumber(cursorX, cursorY, 0);
                        }

                        setGameMode(8);
                        return;
                    }
                    break;
                }

                if ((pressedKeys & 0x10000) != 0)
                {
                    inputMode = 4;

                    if (noteModeAllowed)
                    {
                        setGameMode(1);
                        drawHud();
                    }
                }

                if ((pressedKeys & 0x404) != 0)
                {
                    selectedDigit += 9;
                }

                if ((pressedKeys & 0x1008) != 0)
                {
                    selectedDigit++;
                }

                selectedDigit %= 10;

                if ((pressedKeys & 0x810) != 0)
                {
                    if (selectedDigit == 0 && inputMode >= 4)
                    {
                        setGameMode(1);
                        return;
                    }

                    saveUndo();
                    placeNumber(cursorX, cursorY, 0);
                    placeNumber(cursorX, cursorY, selectedDigit);
                    playEffect(9, false);
                    setGameMode(8);
                    return;
                }
                break;

            case 7:
                if (subMode == 2)
                {
                    phaseTimer += 1L;
                    return;
                }

                if (moveFrames == 1)
                {
                    if (puzzle.working[cursorX][cursorY] == puzzle.solution[cursorX][cursorY] && puzzle.board[cursorX][cursorY] == 0)
                    {
                        revealCell(cursorX, cursorY);
                    }
                }
                else if (moveFrames == 0)
                {
                    cursorX    = ++cursorX % 9;
                    cursorY    = cursorX == 0 ? cursorY + 1 : cursorY;
                    moveDirX = 1;
                    moveFrames = 2;

                    if (cursorY >= 9)
                    {
                        cursorY = 0;
                        cursorX = 0;

                        if (screen == 7)
                        {
                            boardCursor.setAnimation(0);
                            drawCrossHighlight(0, 0, true);
                        }

                        if (difficulty == 7)
                        {
                            difficulty        = 8;
                            markerAllowed     = true;
                            refreshHint       = true;
                            hintsUsed         = 0;
                            userFilledBits[0] = 0;
                            userFilledBits[1] = 0;
                            userFilledBits[2] = 0;
                            correctPlacements = 0;
                            elapsedMillis     = 0L;
                            startEmpty        = puzzle.remaining;
                            noteModeAllowed   = true;
                            iconSprites.drawFrame(boardGraphics, 32, 155, 13);
                        }

                        setGameMode(1);

                        if (screen == 7)
                        {
                            showHud         = true;
                            hintAllowed     = true;
                            noteModeAllowed = true;
                            drawHud();
                        }
                    }
                }

                moveFrames--;
                return;

            case 8:
                if ((boardCursor.finished && puzzle.blinkCount == 0 || inputMode != 4) && subMode != 2)
                {
                    setGameMode(1);
                    return;
                }

                if (pressedKeys != 0 && tutorialStep != 37 || phaseTimer++ == 26L)
                {
                    setGameMode(1);

                    if (pressedKeys != 0 && tutorialStep != 37)
                    {
                        updateGameMode();
                        return;
                    }
                }
                break;

            case 9:
            {
                hintAllowed = false;
                showHud     = false;

                boolean finalStage = difficulty == 7;

                if (!hadRepeats && (!finalStage || puzzle.remaining != 0))
                {
                    undoStatus = 0;

                    if (solverDone)
                    {
                        if (animTick == 0)
                        {
                            redrawAll();
                        }

                        if (puzzle.solveState >= 1 && !finalStage)
                        {
                            clearPendingInput();
                            message = texts[puzzle.solveState == 1 ? 155 : 98];
                            drawMessagePanel(boardImage, null, poseInfo, layoutPlain);
                            drawSoftKeys(currentGraphics, null, texts[102]);
                            drawStatusBar(null, null, null, false);

                            if ((pressedKeys & 0x80810) != 0)
                            {
                                puzzle.remaining = 0;
                                setScreen(8);
                                return;
                            }
                            break;
                        }

                        if (puzzle.solveState == 1 && finalStage)
                        {
                            cursorY = 0;
                            cursorX = 0;
                            subMode = 3;
                            setGameMode(7);
                            return;
                        }

                        message = texts[178];

                        if (puzzle.solveState > 1 && finalStage)
                        {
                            message = texts[177];
                        }
                        else if (puzzle.solveState == 0)
                        {
                            message = texts[178];
                        }

                        clearPendingInput();
                        drawMessagePanel(boardImage, null, poseInfo, layoutPlain);
                        drawSoftKeys(currentGraphics, null, texts[102]);

                        if ((pressedKeys & 0x80810) != 0)
                        {
                            solverDone = false;
                            hintAllowed = true;
                            setGameMode(1);
                            return;
                        }
                        break;
                    }

                    solverDone = puzzle.step();
                    clearPendingInput();
                    message = texts[96];
                    drawMessagePanel(boardImage, texts[97], poseInfo, layoutPlain);

                    if (solverDone)
                    {
                        textFinished = false;
                        animTick     = 0;
                        return;
                    }
                    break;
                }

                clearPendingInput();

                if (finalStage && puzzle.remaining == 0)
                {
                    message = texts[182];
                }
                else
                {
                    message = finalStage ? texts[178] : texts[94];
                }

                drawMessagePanel(boardImage, texts[95], poseInfo, layoutPlain);
                drawSoftKeys(currentGraphics, null, texts[102]);

                if ((pressedKeys & 0x80810) != 0)
                {
                    hintAllowed = true;
                    setGameMode(1);
                    return;
                }
                break;
            }

            case 10:
                if (tutorialStep != 3 && tutorialStep != 12)
                {
                    if ((pressedKeys & ~0x80000) != 0)
                    {
                        if (tutorialStep < 47)
                        {
                            setTutorialStep(tutorialStep + 1);
                            textFinished = false;
                            animTick     = 0;
                            return;
                        }

                        tutorialStep++;
                        setGameMode(1);
                        hintAllowed     = true;
                        noteModeAllowed = true;
                        markerAllowed   = true;
                        refreshHint     = true;
                        drawHud();
                        iconSprites.drawFrame(boardGraphics, 32, 155, 13);
                    }
                    break;
                }

                if (elapsedMillis - stepStartTime >= 3000L)
                {
                    phaseTimer = 0L;
                    setTutorialStep(tutorialStep + 1);
                    textFinished = false;
                    animTick     = 0;
                    inputSettle  = true;
                    return;
                }
                break;

            default:
                break;
        }
    }

    final void drawAllCells(boolean highlighted)
    {
        for (int col = 0; col < 9; col++)
        {
            for (int row = 0; row < 9; row++)
            {
                if (puzzle.board[col][row] > 0)
                {
                    drawCell(boardGraphics, col, row, 1, highlighted);
                }
                else if (puzzle.working[col][row] > 0)
                {
                    if ((DancingSudoku.repeatedBits[(row * 9 + col) / 32] & 1 << (row * 9 + col) % 32) != 0 && difficulty != 3)
                    {
                        drawCell(boardGraphics, col, row, 5, highlighted);
                    }
                    else
                    {
                        drawCell(boardGraphics, col, row, 2, highlighted);
                    }
                }
                else if (puzzle.working[col][row] < 0)
                {
                    drawCellCandidates(col, row);
                }
                else if (puzzle.board[col][row] == 0)
                {
                    drawCell(boardGraphics, col, row, 0, highlighted);
                }
            }
        }
    }

    final void playEffect(int effect, boolean loop)
    {
        if (inputMode < 4)
        {
            if (effect == 9)
            {
                return;
            }

            if (effect == 16)
            {
                effect = 20 + inputMode;
            }
            else if (effect == 12)
            {
                effect = 24 + inputMode;
            }
        }

        if (effect == 9)
        {
            SoundPlayer.requestedIndex = DancingSudoku.inputConflicts && difficulty != 3 ? 7 : 8;
            SoundPlayer.playPending    = true;
            sleepRequested             = true;
            waitMillis(150L, null);
            inputSettle = true;
        }
        else if (effect == 11)
        {
            SoundPlayer.requestedIndex = 6;
            SoundPlayer.playPending    = true;
            sleepRequested             = true;
            waitMillis(150L, null);
            inputSettle = true;
        }
        else if (effect == 10)
        {
            if (inputMode != 4)
            {
                return;
            }

            SoundPlayer.requestedIndex = 9;
            SoundPlayer.playPending    = true;
            sleepRequested             = true;
            waitMillis(150L, null);
            inputSettle = true;
        }

        boardCursor.looping = loop;
        boardCursor.setAnimation(effect);
        boardCursor.setOrigin(colX[cursorX], rowY[cursorY]);
    }

    final void updateSubMode()
    {
        switch (subMode)
        {
            case 1:
                showHud = false;
                break;

            case 2:
                if (phaseTimer == 39L)
                {
                    drawCrossHighlight(cursorX, cursorY, true);
                    setGameMode(1);
                    return;
                }
                break;

            case 3:
                if (hintTimer-- == 0)
                {
                    hintTimer = 40;
                    return;
                }
                break;

            default:
                break;
        }
    }

    final void drawTimeHud()
    {
        currentGraphics.setClip(0, 0, 240, 320);

        if (difficulty != 7)
        {
            hudFont.drawText(currentGraphics, formatTime(elapsedMillis / 1000L), 175, 18, 20);
        }

        hudFont.drawText(currentGraphics, new StringBuffer().append(texts[131]).append(":").append(puzzle.remaining).toString(),
                         28, 18, 20);
    }

    final void drawHud()
    {
        if (difficulty == 5 && tutorialStep < 42)
        {
            return;
        }

        String labels[] = new String[3];

        if (boardImage != null)
        {
            boardGraphics = boardImage.getGraphics();

            if (difficulty == 6)
            {
                labels[0] = texts[104];
                labels[1] = null;
                labels[2] = "0:";
            }
            else if (difficulty == 7)
            {
                labels[0] = new StringBuffer().append("*: ").append(texts[175]).toString();
                labels[1] = null;
                labels[2] = "0:";
            }
            else
            {
                if (hintAllowed)
                {
                    labels[0] = "*:";
                }

                if (noteModeAllowed)
                {
                    labels[1] = "#:";
                }

                labels[2] = "0:";
            }

            if (difficulty == 5 && tutorialStep < 42)
            {
                labels[2] = null;
            }

            drawStatusBar(labels[0], labels[1], labels[2], true);

            for (int k = difficulty == 6 ? 2 : 0; k < 3; k++)
            {
                if (labels[k] != null)
                {
                    if (labels[k].equals("*:"))
                    {
                        iconSprites.drawFrame(boardGraphics, 68, 60, 288);
                    }
                    else if (labels[k].equals("#:"))
                    {
                        int frame = inputMode == 4 ? 69 : 71;
                        iconSprites.drawFrame(boardGraphics, frame, (difficulty == 3 ? 65 : 101) + 24, 288);
                    }
                    else if (labels[k].equals("0:"))
                    {
                        iconSprites.drawFrame(boardGraphics, 70, (difficulty == 3 ? 138 : 166) + 24, 288);
                    }
                }
            }
        }
    }

    final void drawStatusBar(String leftLabel, String middleLabel, String rightLabel, boolean withFooter)
    {
        boardGraphics.setClip(0, 281, 240, 39);
        boardGraphics.drawImage(bgImage, 0, 0, 20);
        boardGraphics.setClip(0, 0, 240, 320);

        if (leftLabel != null)
        {
            hudFont.drawText(boardGraphics, leftLabel, 36, 288, 20);
        }

        if (middleLabel != null)
        {
            hudFont.drawText(boardGraphics, middleLabel, screen == 8 ? 120 : difficulty == 3 ? 65 : 101, 288,
                             0x10 | (screen == 8 ? 1 : 4));
        }

        if (rightLabel != null)
        {
            hudFont.drawText(boardGraphics, rightLabel, difficulty == 3 ? 138 : 166, 288, 20);
        }

        if (withFooter)
        {
            drawFooter(boardGraphics);
        }
    }

    final void drawFooter(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        iconSprites.drawFrame(g, 35, 15, 318);
    }

    final void drawOverlay()
    {
        currentGraphics.setClip(0, 0, 240, 320);

        if (tutorialStep == 21 || tutorialStep >= 33 && tutorialStep <= 34)
        {
            iconSprites.drawFrame(currentGraphics, (frameCounter & 0xfL) > 7L ? 33 : 34, colX[tutorialStep == 21 ? 2 : 0],
                                  rowY[tutorialStep == 21 ? 2 : 0]);
        }

        if (tutorialStep == 34 || tutorialStep == 37)
        {
            currentGraphics.setClip(10, 0, 220, 320);
            String line;

            if (tutorialStep == 34)
            {
                String full;
                line = (full = texts[56 + entryStyle]).substring(0, full.indexOf('^'));
            }
            else
            {
                line = texts[157];
            }

            SpriteSheet font;
            (font = hudFont).measure(line);
            int x;

            // Scroll lines that are wider than the bar
            if (SpriteSheet.lastTextWidth > 220)
            {
                x = 230 - (++animTick >> 1) * 6 % (240 + SpriteSheet.lastTextWidth);
            }
            else
            {
                x = 120 - SpriteSheet.lastTextWidth / 2;
            }

            font.drawText(currentGraphics, line, x, 287, 20);
            font.setCurrentPalette(0);
            currentGraphics.setClip(0, 0, 240, 320);
            drawFooter(boardGraphics);
        }

        switch (subMode)
        {
            case 3:
                if (hintTimer == 39)
                {
                    boardGraphics.setClip(0, 0, 240, 320);
                    drawStatusBar(null, null, null, false);
                    hudFont.drawText(boardGraphics, texts[60], 8, 287, 20);
                    break;
                }

                if (hintTimer == 20)
                {
                    drawStatusBar(null, null, null, false);
                }
                break;

            default:
                break;
        }

        if (gameMode != 9 && (difficulty != 5 || screen == 8 || tutorialStep > 47) && subMode != 1)
        {
            drawTimeHud();
        }

        if (undoStatus != 0 && screen == 7 && subMode != 1 && gameMode != 9)
        {
            iconSprites.drawFrame(currentGraphics, undoStatus == 1 ? 72 : 73, 228, 306);
        }
    }

    final void drawCellValue(Graphics g, int col, int row, boolean highlighted)
    {
        if (plainCells)
        {
            drawCellNumber(g, col, row, 8);
            return;
        }

        drawCellNumber(g, col, row, highlighted ? 8 : 14);
    }

    final void drawCellNumber(Graphics g, int col, int row, int color)
    {
        numberFont.setCurrentPalette(color);

        if (puzzle.working[col][row] <= 0)
        {
            return;
        }

        numberFont.drawText(g, String.valueOf(puzzle.working[col][row]), 1 + colX[col] + 11, rowY[row] + 11, 3);
    }

    final void drawCellCandidates(int col, int row)
    {
        int topLeft     = puzzle.extractDigit(col, row, 0);
        int topRight    = puzzle.extractDigit(col, row, 1);
        int bottomLeft  = puzzle.extractDigit(col, row, 2);
        int bottomRight = puzzle.extractDigit(col, row, 3);

        short cellX = colX[col];
        short cellY = rowY[row];

        boardGraphics.setColor(16711680);
        drawCell(boardGraphics, col, row, 0, false);

        if (topLeft != 0)
        {
            noteFont.drawText(boardGraphics, String.valueOf(topLeft), cellX + 7, cellY + 3, 17);
        }

        if (topRight != 0)
        {
            noteFont.drawText(boardGraphics, String.valueOf(topRight), cellX + 16, cellY + 3, 17);
        }

        if (bottomLeft != 0)
        {
            noteFont.drawText(boardGraphics, String.valueOf(bottomLeft), cellX + 7, cellY + 12, 17);
        }

        if (bottomRight != 0)
        {
            noteFont.drawText(boardGraphics, String.valueOf(bottomRight), cellX + 16, cellY + 12, 17);
        }

        boardGraphics.setClip(0, 0, 240, 320);
    }

    final void drawGridLines(Graphics g)
    {
        int color = g.getColor();
        g.setColor(0);

        int x = 7;
        int y = 44;

        for (int i = 0; i < 10; i++)
        {
            g.fillRect(7, y, 225, gridGapWidths[i]);
            g.fillRect(x, 44, gridGapWidths[i], 225);
            x += 23 + gridGapWidths[i];
            y += 23 + gridGapWidths[i];
        }

        g.setColor(color);
    }

    final void drawCell(Graphics g, int i, int j, int k, boolean highlighted)
    {
        if (difficulty == 3 && k == 5)
        {
            k = 2;
        }

        int paletteIndex = -1;

        if (!plainCells)
        {
            switch (k)
            {
                case 0:
                case 2:
                    if (gridStyle % 3 != 2)
                    {
                        paletteIndex = 0;
                    }
                    break;

                case 1:
                    paletteIndex = 2;
                    break;

                case 3:
                    paletteIndex = 5;
                    break;

                case 4:
                    paletteIndex = 6;
                    break;

                case 5:
                    paletteIndex = 1;
                    break;

                default:
                    break;
            }
        }

        int fillColor = -2030043137;

        if (paletteIndex != -1)
        {
            fillColor = palette[paletteIndex];
        }

        g.setClip(colX[i], rowY[j], 23, 23);

        if (paletteIndex == -1)
        {
            g.drawImage(bgImage, 0, 0, 20);
        }
        else
        {
            g.setColor(fillColor);
            g.fillRect(colX[i], rowY[j], 23, 23);
        }

        if (!lineGrid)
        {
            g.drawImage(patternImage, colX[i / 3 * 3] - 2, rowY[j / 3 * 3] - 2, 20);
        }

        if (puzzle.working[i][j] > 0 && k != 0)
        {
            if (plainCells)
            {
                int l = 8;

                switch (k)
                {
                    case 1:
                        l = 9;
                        break;

                    case 5:
                        l = 10;
                        break;

                    default:
                        break;
                }

                drawCellNumber(g, i, j, l);
                return;
            }

            drawCellValue(g, i, j, highlighted);
        }
    }

    final void drawCellAt(Graphics g, int i, int j, int k)
    {
        if (puzzle.working[i][j] < 0)
        {
            drawCellCandidates(i, j);
            return;
        }

        boolean highlighted = i == cursorX || j == cursorY || i / 3 == cursorX / 3 && j / 3 == cursorY / 3;

        if (difficulty == 4)
        {
            highlighted |= i == j && cursorX == cursorY || i + j == 8 && cursorX + cursorY == 8;
        }

        drawCell(g, i, j, k, highlighted);
    }

    // Redraws the row, column and box (and diagonals in mode 4) of a cell as highlighted or not
    final void drawCrossHighlight(int col, int row, boolean on)
    {
        if (plainCells)
        {
            return;
        }

        boardGraphics.setClip(0, 0, 240, 320);

        for (int k = 0; k < 9; k++)
        {
            if (col != k)
            {
                drawCellValue(boardGraphics, k, row, on);
            }

            if (row != k)
            {
                drawCellValue(boardGraphics, col, k, on);
            }

            drawCellValue(boardGraphics, col / 3 * 3 + k % 3, row / 3 * 3 + k / 3, on);

            if (difficulty == 4)
            {
                if (col == row || !on)
                {
                    drawCellValue(boardGraphics, k, k, on);
                }

                if (col + row == 8 || !on)
                {
                    drawCellValue(boardGraphics, k, 8 - k, on);
                }
            }
        }
    }

    final void drawMovingCell(int col, int row)
    {
        if (plainCells)
        {
            return;
        }

        if (moveDirX == 0 && moveDirY == 0)
        {
            return;
        }

        int prevCol    = (col + 9 - moveDirX) % 9;
        int prevRow    = (row + 9 - moveDirY) % 9;
        int boxCol     = col / 3 * 3;
        int boxRow     = row / 3 * 3;
        int prevBoxCol = prevCol / 3 * 3;
        int prevBoxRow = prevRow / 3 * 3;

        boardGraphics.setClip(0, 0, 240, 320);

        for (int k = 0; k < 9; k++)
        {
            if (moveDirY != 0 && (k < boxCol || k >= boxCol + 3))
            {
                drawCellValue(boardGraphics, k, row, true);
                drawCellValue(boardGraphics, k, prevRow, false);
            }

            if (moveDirX != 0 && (k < boxRow || k >= boxRow + 3))
            {
                drawCellValue(boardGraphics, col, k, true);
                drawCellValue(boardGraphics, prevCol, k, false);
            }

            if (boxCol != prevBoxCol || boxRow != prevBoxRow)
            {
                int cellCol     = boxCol + k % 3;
                int cellRow     = boxRow + k / 3;
                int prevCellCol = prevBoxCol + k % 3;
                int prevCellRow = prevBoxRow + k / 3;

                if (cellCol != col || cellRow != row)
                {
                    drawCellValue(boardGraphics, cellCol, cellRow, true);
                }

                if (prevCellCol != col && prevCellRow != row)
                {
                    drawCellValue(boardGraphics, prevCellCol, prevCellRow, false);
                }
            }
        }

        if (difficulty == 4)
        {
            boolean onDiagonal     = col == row;
            boolean onAntiDiagonal = col + row == 8;

            for (int k = 0; k < 9; k++)
            {
                if (k != col && k != row && (k / 3 != col / 3 || k / 3 != row / 3))
                {
                    drawCellValue(boardGraphics, k, k, onDiagonal);
                }

                if (k != col && 8 - k != row && (k / 3 != col / 3 || (8 - k) / 3 != row / 3))
                {
                    drawCellValue(boardGraphics, k, 8 - k, onAntiDiagonal);
                }

                if (onDiagonal || onAntiDiagonal)
                {
                    drawCellValue(boardGraphics, 4, 4, true);
                }
            }
        }
    }

    final void clearPendingInput()
    {
        if (!textFinished && pressedKeys != 0)
        {
            pressedKeys  = 0;
            textFinished = true;
        }
    }

    final void drawLoadingGrid()
    {
        currentGraphics.setColor(palette[18]);
        currentGraphics.fillRect(0, 0, 240, 320);
        currentGraphics.setColor(2205126);

        if (screenStep == 10)
        {
            numberFont.setPalette(4, 0);
        }

        for (int i = 0; i < 9; i++)
        {
            currentGraphics.fillRect(colX[3 + i % 3], rowY[3 + i / 3], 23, 23);
        }

        drawSoftKeys(currentGraphics, null, texts[108]);

        if (screenStep > 0)
        {
            for (int i = 1; i <= screenStep / 10; i++)
            {
                currentGraphics.setColor(palette[16]);
                currentGraphics.fillRect(colX[3 + (i - 1) % 3], rowY[3 + (i - 1) / 3], 23, 23);
                numberFont.setCurrentPalette(0);
                numberFont.drawText(currentGraphics, String.valueOf(i), colX[3 + (i - 1) % 3] + 1 + 11,
                                    rowY[3 + (i - 1) / 3] + 11, 3);
            }
        }

        if (screenStep == 90)
        {
            numberFont.setPalette(4, -1);
        }
    }

    final void drawBand(int i, int j, int k)
    {
        currentGraphics.setColor(k);
        currentGraphics.fillRect(0, i + 1, 240, j - 1);
        currentGraphics.setColor(palette[0]);
        currentGraphics.drawLine(0, i, 240, i);
        currentGraphics.drawLine(0, i + j, 240, i + j);
    }

    final void drawMessagePanel(Image image, String s, int anchor, int panel)
    {
        currentGraphics.setClip(0, 0, 240, 320);

        boolean showAll = false;
        int bandY    = panel == layoutHint && cursorY > 3 ? 24 : 163;
        int animY    = panel == layoutHint && cursorY > 3 ? 22 : 161;
        int textY    = panel == layoutHint && cursorY > 3 ? 31 : 170;
        int boxY     = panel == layoutTutorial ? 172 : 42;
        int boxX     = panel == layoutTutorialRight ? 84 : 1;
        int iconFrame = panel == layoutTutorialRight ? 66 : 43;
        int iconX    = panel == layoutTutorialRight ? 121 : 151;
        int iconY    = panel == layoutTutorialRight ? 142 : 114;

        if (message != null)
        {
            showAll = animTick * 5 >= message.length();
        }

        if (animTick == 0 && image != null)
        {
            currentGraphics.drawImage(image, 0, 0, 20);
        }

        if (panel != layoutHint && (animTick != 0 || panel < layoutTutorial))
        {
            if (animTick == 0)
            {
                drawHeaderFooter(1);
            }
        }
        else
        {
            drawHeaderFooter(0);

            if (panel == layoutHint)
            {
                textFont.drawText(currentGraphics, texts[181], 3, 298, 6);
                drawSoftKeys(currentGraphics, texts[103], null);
            }
        }

        if (animTick == 0)
        {
            if (panel < layoutTutorial)
            {
                if (panel == layoutHint)
                {
                    overlayAnim.setAnimation(1 + anchor * 2);
                }
                else
                {
                    overlayAnim.setAnimation(anchor * 2);
                }
            }
            else
            {
                overlayAnim.setAnimation(6);
            }

            overlayAnim.setOrigin(246, animY);
            overlayAnim.looping = true;
        }

        if ((animTick == 0 || panel == layoutHint) && panel < layoutConfirm && s != null)
        {
            drawBand(bandY, 112, 2205126);

            if (panel == layoutMenu)
            {
                currentGraphics.setColor(palette[16]);
                currentGraphics.fillRect(0, 193 + menuIndex * 18, 204, 18);
            }

            textFont.setCurrentPalette(0);
            textFont.drawText(currentGraphics, s, 8, textY, 20);

            if (screen == 12 && difficulty <= 4)
            {
                textFont.setCurrentPalette(8);
                textFont.drawText(currentGraphics,
                                  new StringBuffer().append(text(66)).append(":^^").append("^^").append(text(68))
                                  .append(":^^").append("^^").append(text(70)).append(":^^").toString(), 8, 170, 20);
                textFont.setCurrentPalette(0);
            }
        }

        if (message != null)
        {
            currentGraphics.setColor(16777215);
            currentGraphics.fillRoundRect(boxX + 1, boxY + 1, 150, 100, 8, 8);
            currentGraphics.setColor(0);
            currentGraphics.drawRoundRect(boxX, boxY, 150, 100, 8, 8);
            iconSprites.drawFrame(currentGraphics, iconFrame, iconX + boxX - 1, iconY + boxY - 42);

            // A key press while the text types out shows it at once
            if (message != null && textFinished && animTick * 5 < message.length())
            {
                animTick = message.length() / 5;
                showAll  = true;
            }

            textFinished = animTick >= message.length() / 5;
            messageFont.drawText(currentGraphics, showAll ? message : message.substring(0, animTick * 5),
                                 9 + boxX - 1, 50 + boxY - 42, 20);

            if (animTick == message.length() / 5)
            {
                overlayAnim.setAnimation(1 + anchor * 2);
                overlayAnim.setOrigin(246, animY);
                overlayAnim.looping = true;
            }

            if (showAll && (animTick & 0xf) > 7 && difficulty == 5 && tutorialStep < 47 && screen != 13)
            {
                iconSprites.drawFrame(currentGraphics, 3, boxX + 127, boxY + 58);
            }
        }

        animTick++;
        overlayAnim.draw(0, 0, 0, true);
    }

    final void drawBackground(Graphics g)
    {
        try
        {
            if (bgImage == null)
            {
                bgImage = loadImage(bgIndex, 0);
            }
        }
        catch (Exception exception)
        {
        }

        g.drawImage(bgImage, 0, 0, 20);
        drawPattern(g, lineGrid);
    }

    final void redrawAll()
    {
        if (boardImage != null && !rebuildBoard)
        {
            if (subMode == 3 && gameMode == 7)
            {
                boolean finishing = screen == 8;

                if (puzzle.working[cursorX][cursorY] == puzzle.solution[cursorX][cursorY])
                {
                    drawCell(boardGraphics, cursorX, cursorY, 1, finishing);
                    DancingSudoku.setRepeated(cursorX, cursorY, false);
                }
                else if (puzzle.working[cursorX][cursorY] > 0)
                {
                    drawCell(boardGraphics, cursorX, cursorY, 5, false);
                    DancingSudoku.setRepeated(cursorX, cursorY, true);
                }
            }

            for (int k = 0; k < puzzle.updateCount; k++)
            {
                int col   = puzzle.updateList[k] % 9;
                int row   = puzzle.updateList[k] / 9;
                int state = 2;

                if (puzzle.board[col][row] > 0)
                {
                    state = 1;
                }
                else if ((DancingSudoku.repeatedBits[puzzle.updateList[k] / 32] & 1 << puzzle.updateList[k] % 32) != 0
                         && difficulty != 3)
                {
                    state = 5;
                }

                drawCellAt(boardGraphics, col, row, state);
            }

            puzzle.updateCount = 0;

            if (lastPlacedValue != -10000 && (inputMode != 4 || lastPlacedValue < 0))
            {
                drawCellCandidates(lastPlacedX, lastPlacedY);

                if (inputMode == 3 && gameMode == 8)
                {
                    inputMode = 4;
                }
            }

            lastPlacedValue = -10000;

            int count = puzzle.blinkCount;

            for (int k = 0; k < count; k++)
            {
                if (difficulty == 3)
                {
                    puzzle.blinkList[k * 2 + 1] = 0;
                }
                else
                {
                    int phase = puzzle.blinkList[k * 2 + 1] % 7;
                    int col   = puzzle.blinkList[k * 2] % 9;
                    int row   = puzzle.blinkList[k * 2] / 9;

                    if (plainCells)
                    {
                        drawCell(boardGraphics, col, row, phase < 4 ? 0 : 5, true);
                    }
                    else
                    {
                        drawCell(boardGraphics, col, row, phase < 4 ? 2 + phase : 5 - (phase - 3), true);
                    }

                    puzzle.blinkList[k * 2 + 1]--;
                }

                if (puzzle.blinkList[k * 2 + 1] == 0)
                {
                    puzzle.updateList[puzzle.updateCount++] = puzzle.blinkList[k * 2];
                    puzzle.removeBlink(k);
                }
            }

            currentGraphics.setClip(0, 0, 240, 320);
            currentGraphics.drawImage(boardImage, 0, 0, 20);

            if (subMode == 1)
            {
                message = null;
                drawMessagePanel(boardImage, new StringBuffer().append(text(75)).append(hintText).toString(),
                                 poseTeach, layoutHint);
            }

            if (refreshHint && showHints && markerAllowed)
            {
                puzzle.findBestCell();
                refreshHint = false;
                blinkTick   = 0;
            }

            if (puzzle.bestCell != -1 && showHints && subMode == 0 && markerAllowed)
            {
                int col = puzzle.bestCell / 9;
                int row = puzzle.bestCell % 9;

                if (col != cursorX || row != cursorY || gameMode != 8 && inputMode == 4)
                {
                    currentGraphics.setClip(0, 0, 240, 320);
                    int glowColors[] = { 16382185, 13950691, 11519709, 9088727 };
                    currentGraphics.setColor(11519709);
                    currentGraphics.drawRect(colX[col] + 1, rowY[row] + 1, 20, 20);
                    currentGraphics.drawRect(colX[col] + 2, rowY[row] + 2, 18, 18);
                }
            }
            return;
        }

        try
        {
            rebuildBoard = false;

            if (boardImage == null)
            {
                boardImage = Image.createImage(240, 320);
            }

            boardGraphics = boardImage.getGraphics();
            drawBackground(boardGraphics);

            if (difficulty != 5 && difficulty != 7)
            {
                iconSprites.drawFrame(boardGraphics, 32, 155, 13);
            }

            drawAllCells(false);

            if (gameMode != 10 || difficulty != 5)
            {
                drawCrossHighlight(cursorX, cursorY, true);
            }

            boardGraphics.setClip(0, 0, 240, 320);
        }
        catch (Exception exception)
        {
            new StringBuffer().append("Error loadImage: bg_").append(bgIndex).append(1).append(exception).toString();
        }
    }

    final void drawSelectionBox(int i, int j)
    {
        if (!highlightEnabled)
        {
            return;
        }

        currentGraphics.setColor(colorPalette[bgIndex]);
        currentGraphics.drawRect(i - 1, boardY - 1, 24, 220);
        currentGraphics.drawRect(boardX - 1, j - 1, 220, 24);
        currentGraphics.drawLine(i - 1, boardY - 2, i + 23, boardY - 2);
        currentGraphics.drawLine(i - 1, boardY + 219 + 1, i + 23, boardY + 219 + 1);
        currentGraphics.drawLine(boardX - 2, j - 1, boardX - 2, j + 23);
        currentGraphics.drawLine(boardX + 219 + 1, j - 1, boardX + 219 + 1, j + 23);
        currentGraphics.drawLine(i - 2, boardY - 1, i - 2, boardY + 219 - 1);
        currentGraphics.drawLine(i + 23 + 1, boardY - 1, i + 23 + 1, boardY + 219 - 1);
        currentGraphics.drawLine(boardX - 1, j - 2, boardX + 219 - 1, j - 2);
        currentGraphics.drawLine(boardX - 1, j + 23 + 1, boardX + 219 - 1, j + 23 + 1);

        if (difficulty == 4 && (cursorX == cursorY || cursorX + cursorY == 8))
        {
            for (int k = 0; k < 9; k++)
            {
                if (cursorX == cursorY)
                {
                    currentGraphics.drawRect(colX[k] - 2, rowY[k] - 2, 26, 26);
                    currentGraphics.drawRect(colX[k] - 1, rowY[k] - 1, 24, 24);
                }

                if (cursorX + cursorY == 8)
                {
                    currentGraphics.drawRect(colX[k] - 2, rowY[8 - k] - 2, 26, 26);
                    currentGraphics.drawRect(colX[k] - 1, rowY[8 - k] - 1, 24, 24);
                }
            }
        }
    }

    final void drawSelectedCell()
    {
        short cellX = colX[cursorX];
        short cellY = rowY[cursorY];

        if (inputMode != 4 && puzzle.working[cursorX][cursorY] > 0 || subMode == 2 && phaseTimer % 7L < 4L && phaseTimer > 0L)
        {
            if (gridStyle != 1 && gridStyle != 4)
            {
                currentGraphics.setClip(cellX, cellY, 23, 23);
                currentGraphics.drawImage(bgImage, 0, 0, 20);
            }
            else
            {
                currentGraphics.setColor(16777215);
                currentGraphics.setClip(cellX, cellY, 23, 23);
                currentGraphics.fillRect(cellX, cellY, 23, 23);
            }

            if (!lineGrid)
            {
                currentGraphics.drawImage(patternImage, colX[cursorX / 3 * 3] - 2, rowY[cursorY / 3 * 3] - 2, 20);
            }
        }
        else if (subMode == 2)
        {
            drawCell(currentGraphics, cursorX, cursorY, 1, true);
        }

        if (subMode == 3)
        {
            currentGraphics.setClip(cellX - 2, cellY - 2, 25, 25);
            currentGraphics.drawImage(boardImage, -1, -1, 20);
            currentGraphics.setClip(0, 0, 240, 320);
            numberFont.setCurrentPalette(8);

            if (puzzle.working[cursorX][cursorY] > 0)
            {
                numberFont.drawText(currentGraphics, String.valueOf(puzzle.working[cursorX][cursorY]), cellX + 11 - 1 + 1,
                                    cellY + 11 - 1, 3);
            }
        }
        else
        {
            currentGraphics.setClip(0, 0, 240, 320);

            if (subMode != 1)
            {
                drawSelectionBox(boardCursor.originX, boardCursor.originY);
            }

            if (subMode != 2)
            {
                boardCursor.draw(0, 0, 0, true);
            }

            if (gameMode == 2)
            {
                if (moveDirX != 0)
                {
                    iconSprites.drawFrame(currentGraphics, moveDirX > 0 ? 2 : 4, boardCursor.originX, boardCursor.originY);
                }

                if (moveDirY != 0)
                {
                    iconSprites.drawFrame(currentGraphics, moveDirY > 0 ? 3 : 1, boardCursor.originX, boardCursor.originY);
                }
            }
        }

        currentGraphics.setClip(boardX, boardY, 221, 221);

        if (entryStyle == 2 && gameMode == 3 && selectedDigit != 0)
        {
            currentGraphics.setClip(0, 0, 240, 320);
            noteFont.drawText(currentGraphics, String.valueOf(selectedDigit), cellX + 24, cellY - 7, 17);
        }

        if (puzzle.bestCell != -1 && showHints && subMode == 0 && markerAllowed)
        {
            int col = puzzle.bestCell / 9;
            int row = puzzle.bestCell % 9;

            if (col != cursorX || row != cursorY || gameMode != 8 && inputMode == 4)
            {
                currentGraphics.setClip(0, 0, 240, 320);
                blinkTick++;
            }
        }
    }

    final void drawResultScreen()
    {
        subtitle = "";

        if (animTick == 0)
        {
            for (int i = 0; i < (menuTable[currentMenu] & 0xff); i++)
            {
                subtitle = new StringBuffer().append(subtitle).append(text(menuTable[currentMenu + i + 1] & 0xff))
                    .append("^^").toString();
            }

            if (messageCode == -1)
            {
                message = texts[132];
            }
            else if (messageCode == -2)
            {
                message = texts[150];
            }
            else
            {
                message = text(71 + menuIndex);
            }

            subtitle = new StringBuffer().append("^").append(texts[70]).append(": ").append(score).append("^^")
                .append(subtitle).append(text(69)).append(": ").append(menuIndex == 2 ? 10 : (menuIndex + 1) * 2)
                .toString();
        }

        drawMessagePanel(boardImage, subtitle, currentMenu == 19 ? poseInfo : poseAsk, layoutMenu);
        drawSoftKeys(currentGraphics, texts[103], texts[102]);
    }

    final void drawPauseMenu()
    {
        if (popupScale <= 4)
        {
            dirty = true;
        }

        if (dirty)
        {
            if (needsFullRedraw)
            {
                currentGraphics.setClip(0, 0, 240, 320);
                currentGraphics.drawImage(bgImage, 0, 0, 20);
                currentGraphics.setClip(colX[0] - 3, rowY[0] - 3, colX[8] + 23 + 6 - colX[0], rowY[8] + 23 + 6 - rowY[0]);
                currentGraphics.drawImage(boardImage, 0, 0, 20);
            }

            computeItemCount();

            int width      = minInt(60 * popupScale, 240);
            int height     = minInt(80 * popupScale, 320);
            int clipWidth  = maxInt(0, width);
            int clipHeight = maxInt(0, height);

            currentGraphics.setClip(120 - clipWidth / 2, 160 - clipHeight / 2, clipWidth, clipHeight);
            currentGraphics.setColor(palette[18]);
            currentGraphics.fillRect(33, 69, 172, 174);
            currentGraphics.setColor(palette[16]);
            currentGraphics.drawRect(33, 69, 172, 174);
            currentGraphics.drawRect(34, 70, 170, 172);
            currentGraphics.drawLine(34, 96, 204, 96);

            int titleIndex;

            if (currentMenu == 52)
            {
                titleIndex = 45;
            }
            else
            {
                titleIndex = 43;
            }

            textFont.drawText(currentGraphics, texts[titleIndex], 120, 78, 17);

            for (int i = 0; i < itemCount; i++)
            {
                int item = i;

                if (currentMenu == 12)
                {
                    if (i >= 1 && difficulty == 5)
                    {
                        item = i + 2;
                    }
                    else if (i >= 2 && difficulty == 6)
                    {
                        item = i + 1;
                    }
                }

                if (item < 6)
                {
                    String label;

                    if ((label = texts[menuTable[currentMenu + item + 1] & 0xff]).equals(texts[134]))
                    {
                        label = new StringBuffer().append(label).append(": ").append(soundOn ? texts[135] : texts[136]).toString();
                    }

                    if (menuIndex == item)
                    {
                        currentGraphics.setColor(palette[16]);
                        currentGraphics.fillRect(34, 110 + i * 20, 172, 20);
                    }

                    textFont.drawText(currentGraphics, label, 120, 115 + i * 20, 17);
                }
            }

            if (needsFullRedraw)
            {
                currentGraphics.setClip(0, 0, 240, 320);

                if (inGame)
                {
                    String s;

                    switch (difficulty)
                    {
                        case 5:
                            s = texts[106];
                            break;

                        case 6:
                            s = texts[87];
                            break;

                        case 7:
                        case 8:
                            s = texts[172];
                            break;

                        default:
                            s = new StringBuffer().append(texts[159]).append(": ").append(puzzle.puzzleIndex).toString();
                            break;
                    }

                    hudFont.drawText(currentGraphics, s, 120, 18, 17);
                }

                drawSoftKeys(currentGraphics, texts[103], texts[102]);
                needsFullRedraw = false;
            }

            dirty = false;
        }
    }

    final void drawTutorialCells(int c0, int r0, int c1, int r1, int value, boolean blink, int mode)
    {
        if (mode > demoFlash)
        {
            drawRegionFrame(0, 0, 2, 2, 16711680);
        }

        if (mode > demoPlain && mode != demoSolveNoFrame)
        {
            drawRegionFrame(c0, r0, c1, r1, mode == demoFlash ? 16711680 : 65280);
        }

        for (int col = c0; col <= c1; col++)
        {
            for (int row = r0; row <= r1; row++)
            {
                if (mode <= demoFlash)
                {
                    if ((frameCounter & 0xfL) > 7L && blink)
                    {
                        drawCell(currentGraphics, col, row, 0, true);
                    }
                    else
                    {
                        puzzle.working[col][row] = (short) (byte) puzzle.solution[col][row];
                        drawCell(currentGraphics, col, row, puzzle.board[col][row] > 0 ? 1 : 2, true);
                        puzzle.working[col][row] = (short) (byte) puzzle.board[col][row];
                    }
                }
                else if (mode >= demoSolve && (col >= 3 || row >= 3) && puzzle.board[col][row] == value)
                {
                    drawCell(currentGraphics, col, row, (frameCounter & 0xfL) <= 7L && blink ? 0 : 1, true);
                }
            }
        }

        for (int col = 0; col < 3; col++)
        {
            for (int row = 0; row < 3; row++)
            {
                if (mode >= demoSolve && col >= c0 && col <= c1 && row >= r0 && row <= r1 && puzzle.working[col][row] == 0
                    && puzzle.solution[col][row] != value)
                {
                    if (blink)
                    {
                        drawCrossedCell(col, row, value, true);
                    }
                    else
                    {
                        drawCrossedCell(col, row, value, false);
                    }
                }
            }
        }
    }

    final void drawRegionFrame(int c0, int r0, int c1, int r1, int color)
    {
        short x = colX[c0];
        short y = rowY[r0];
        int width  = 23 * (c1 - c0 + 1) + 1 * (c1 - c0) + 2 * ((c1 - c0) / 3);
        int height = 23 * (r1 - r0 + 1) + 1 * (r1 - r0) + 2 * ((r1 - r0) / 3);

        currentGraphics.setColor(color);
        currentGraphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        currentGraphics.drawRoundRect(x - 3, y - 3, width + 5, height + 5, 2, 2);
    }

    final void drawTutorial()
    {
        if (tutorialStep == 3 || tutorialStep == 12)
        {
            currentGraphics.setClip(0, 0, 240, 320);
            currentGraphics.drawImage(boardImage, 0, 0, 20);

            if (tutorialStep == 12)
            {
                drawTutorialCells(0, 0, 8, 8, 0, false, demoPlain);
            }

            currentGraphics.setClip(0, 0, 240, 320);
            drawHeaderFooter(0);
        }

        if (tutorialStep > 15 && tutorialStep <= 36)
        {
            drawRegionFrame(0, 0, 2, 2, 16711680);
        }

        if (gameMode == 10)
        {
            switch (tutorialStep)
            {
                case 8:
                    drawTutorialCells(0, 0, 8, 0, 0, true, demoFlash);
                    break;

                case 9:
                    drawTutorialCells(0, 0, 0, 8, 0, true, demoFlash);
                    break;

                case 10:
                    drawTutorialCells(0, 0, 2, 2, 0, true, demoFlash);
                    break;

                case 15:
                    if ((frameCounter & 0xfL) > 7L)
                    {
                        currentGraphics.setClip(colX[0] - 4, rowY[0] - 4, colX[3], rowY[3]);
                        currentGraphics.drawImage(boardImage, 0, 0, 20);
                        currentGraphics.setClip(0, 0, 240, 320);
                        break;
                    }

                    drawRegionFrame(0, 0, 2, 2, 16711680);
                    break;

                case 19:
                    drawTutorialCells(0, 0, 8, 1, 1, true, demoSolve);
                    break;

                case 20:
                    drawTutorialCells(1, 0, 1, 8, 1, true, demoSolve);
                    break;

                case 21:
                    drawTutorialCells(0, 0, 8, 1, 1, true, demoSolveNoFrame);
                    drawTutorialCells(1, 0, 1, 8, 1, true, demoSolveNoFrame);
                    break;

                case 22:
                    drawTutorialCells(0, 0, 8, 1, 1, false, demoSolveNoFrame);
                    drawTutorialCells(1, 0, 1, 8, 1, false, demoSolveNoFrame);

                    if (animTick == 0)
                    {
                        currentGraphics.setClip(0, 0, 240, 320);
                        currentGraphics.drawImage(boardImage, 0, 0, 20);
                        drawHeaderFooter(0);
                        animTick = 1000;
                    }

                    drawCell(currentGraphics, 2, 2, (frameCounter & 0xfL) > 7L ? 2 : 0, true);
                    break;

                case 25:
                    drawTutorialCells(0, 0, 0, 8, 2, true, demoSolve);
                    break;

                case 26:
                    drawTutorialCells(0, 0, 0, 8, 2, false, demoSolveNoFrame);
                    drawCell(currentGraphics, 1, 2, (frameCounter & 0xfL) > 7L ? 2 : 0, true);
                    break;

                case 28:
                    drawTutorialCells(0, 0, 8, 0, 9, true, demoSolve);
                    break;

                case 29:
                    currentGraphics.setClip(colX[0] - 4, rowY[0] - 4, 253, 69);
                    currentGraphics.drawImage(boardImage, 0, 0, 20);
                    currentGraphics.setClip(0, 0, 240, 320);
                    drawTutorialCells(0, 0, 8, 0, 9, false, demoSolveNoFrame);
                    drawCell(currentGraphics, 0, 1, (frameCounter & 0xfL) > 7L ? 2 : 0, true);
                    break;

                default:
                    break;
            }
        }

        if (tutorialStep != 3 && tutorialStep != 12 && message != null)
        {
            drawMessagePanel(boardImage, null, poseTeach,
                             tutorialStep != 9 && tutorialStep != 20 && tutorialStep != 25 && tutorialStep != 26
                             ? layoutTutorial : layoutTutorialRight);
        }
    }

    final void drawCrossedCell(int col, int row, int value, boolean blink)
    {
        puzzle.working[col][row] = (short) (byte) value;
        drawCell(currentGraphics, col, row, puzzle.board[col][row] > 0 ? 1 : 2, true);
        puzzle.working[col][row] = (short) (byte) puzzle.board[col][row];

        if ((frameCounter & 0xfL) > 7L || !blink)
        {
            short x = colX[col];
            short y = rowY[row];
            currentGraphics.setColor(16711680);
            currentGraphics.drawLine(x + 21, y + 1, x + 1, y + 21);
            currentGraphics.drawLine(x + 1, y + 1, x + 21, y + 21);
        }
    }

    private static final void drawParticles(Graphics g)
    {
        Random rng = new Random();

        if (!particlesInit)
        {
            particleX     = new int[100];
            particleY     = new int[100];
            particleSpeed = new int[100];
            particleDrift = new int[100];
            particleFlag  = new byte[100];

            for (int j = 0; j < 100; j++)
            {
                particleX[j]     = randomBelow(100) * 240 / 100;
                particleY[j]     = rng.nextInt() % 100 * -60 / 100;
                particleSpeed[j] = 3 + randomBelow(100) * 3 / 100;
                particleDrift[j] = 1 + rng.nextInt() % 100 * 4 / 100;
                particleDrift[j] = rng.nextInt() % 2;
                particleFlag[j]  = (byte) (rng.nextInt() % 2);
            }

            particlesInit = true;
            return;
        }

        if (particlesMoving)
        {
            if (windTimer > 1)
            {
                windTimer--;
            }
            else
            {
                windTimer = 2 + rng.nextInt() % 8;
                windDir   = rng.nextInt() % 2;

                while (windDir == 0)
                {
                    windDir = rng.nextInt() % 2;
                }
            }
        }

        for (int k = 0; k < 100; k++)
        {
            if (particlesMoving)
            {
                particleX[k] = (particleX[k] + particleDrift[k] + windDir + 240) % 240;
                particleY[k] = (particleY[k] + particleSpeed[k]) % 320;
            }

            g.setColor(randomBelow(255), randomBelow(255), randomBelow(255));
            g.fillRect(particleX[k], particleY[k], 5, 5);
        }
    }

    final void drawCredits()
    {
        if (!creditsInit)
        {
            loadAboutImage();
            creditIndex = -1;
            creditCount = 12;
            creditsInit = true;
            creditTimer = 0L;
        }

        if (creditTimer == 0L)
        {
            creditTimer = 55L;
            creditIndex++;
            creditsLaidOut = false;

            if (creditIndex % creditCount == 0)
            {
                creditTimer = 50L;
            }
        }

        int page = creditIndex % creditCount;
        String s = texts[page + 137];

        if (page == 0)
        {
            currentGraphics.setClip(0, 0, 240, 320);
            currentGraphics.drawImage(aboutImage, 0, 0, 20);
            textFont.drawTextCentered(currentGraphics, s, 120, 76, 17);
            creditTimer -= 1L;
            return;
        }

        boolean rightAligned;
        drawCreditLine(s, (rightAligned = (page & 1) == 0) ? 230 : 10, rightAligned ? 270 : 30, rightAligned);
    }

    final void drawCreditLine(String s, int x, int y, boolean rightAligned)
    {
        String line = s.substring(0, s.length() - 1);
        int wordStart = 0;
        int farthest  = 0;
        int dir       = rightAligned ? -1 : 1;

        if (!creditsLaidOut)
        {
            glyphChars   = new char[200];
            glyphX       = new int[200];
            glyphY       = new int[200];
            glyphCurrentX = new int[200];

            int wordCount = 0;
            lineBreaks[0] = 0;

            for (int k = 0; k < line.length(); k++)
            {
                if (line.charAt(k) == '^')
                {
                    if (line.charAt(k - 1) != '^')
                    {
                        lineBreaks[++wordCount] = k;
                    }

                    if (line.charAt(k + 1) != '^')
                    {
                        lineBreaks[++wordCount] = k + 1;
                    }

                    if (rightAligned)
                    {
                        y -= textFont.lineSpacing + (textFont.glyphWidths[0] & 0xff);
                    }
                }
            }

            lineBreaks[++wordCount] = line.length();
            glyphCount = 0;

            int word = 0;

            for (int k = 0; k < line.length(); k++)
            {
                char c;

                if ((c = line.charAt(k)) == '^')
                {
                    y += textFont.lineSpacing + (textFont.glyphWidths[0] & 0xff);
                    wordStart = k + 1;

                    if (line.charAt(k + 1) != '^')
                    {
                        word++;
                    }
                }
                else if (c != ' ')
                {
                    textFont.measure(line.substring(lineBreaks[2 * word], lineBreaks[2 * word + 1]));
                    int wordWidth = SpriteSheet.lastTextWidth;
                    textFont.measure(line.substring(wordStart, k));

                    glyphX[glyphCount]     = x + (rightAligned ? SpriteSheet.lastTextWidth - wordWidth : SpriteSheet.lastTextWidth);
                    glyphY[glyphCount]     = y;
                    glyphChars[glyphCount] = c;
                    // Each glyph starts off screen and flies in
                    glyphCurrentX[glyphCount] = dir * 190 * 2 * (1 + randomBelow(3)) + glyphX[glyphCount];

                    if ((glyphCurrentX[glyphCount] - farthest) * dir > 0)
                    {
                        farthest  = glyphCurrentX[glyphCount];
                        leadGlyph = glyphCount;
                    }

                    glyphCount++;
                }
            }

            creditsLaidOut = true;
            return;
        }

        currentGraphics.setClip(0, 0, 240, 320);
        currentGraphics.drawImage(aboutImage, 0, 0, 20);
        scrollCreditLine(line, x, y, rightAligned);
    }

    final void scrollCreditLine(String s, int x, int y, boolean rightAligned)
    {
        int k = rightAligned ? -30 : 30;
        int l = rightAligned ? -1 : 1;

        if ((glyphCurrentX[leadGlyph] - glyphX[leadGlyph] + 7 * k) * l <= 0)
        {
            creditTimer -= 1L;
        }
        else
        {
            lastActivity = elapsedMillis;
        }

        for (int i = 0; i < glyphCount; i++)
        {
            int drawX = rightAligned ? minInt(glyphCurrentX[i], glyphX[i]) : maxInt(glyphCurrentX[i], glyphX[i]);
            String glyph = (glyphCurrentX[i] - glyphX[i] + 7 * k) * l > 0 ? String.valueOf(randomBelow(10))
                : String.valueOf(glyphChars[i]);

            textFont.drawText(currentGraphics, glyph, drawX, glyphY[i], 20);
            glyphCurrentX[i] = rightAligned ? minInt(glyphCurrentX[i] - k, glyphX[i] - 7 * k)
                : maxInt(glyphCurrentX[i] - k, glyphX[i] - 7 * k);
        }
    }

    final void drawHeaderFooter(int i)
    {
        currentGraphics.setColor(palette[18]);
        currentGraphics.fillRect(0, 0, 240, 40);
        currentGraphics.fillRect(0, 275, 240, 45);
        currentGraphics.setColor(16777215);
        currentGraphics.drawLine(0, 40, 240, 40);
        currentGraphics.drawLine(0, 275, 240, 275);

        if (showHud && screen == 7)
        {
            drawFooter(currentGraphics);
        }
    }

    final void drawPattern(Graphics g, boolean gridLines)
    {
        if (gridLines)
        {
            drawGridLines(g);
            return;
        }

        if (patternImage == null)
        {
            patternImage = loadImage(2, 3);
        }

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                g.drawImage(patternImage, colX[i * 3] - 2, rowY[j * 3] - 2, 20);
            }
        }
    }

    final void loadSounds()
    {
        try
        {
            for (int i = 0; i < 10; i++)
            {
                byte data[] = readResource(i, 1);
                soundStreams[i] = new ByteArrayInputStream(data);
            }

            System.gc();
            return;
        }
        catch (Exception exception)
        {
            exception.getMessage();
            return;
        }
    }

    static final int randomBelow(int i)
    {
        int value;
        int positive;

        return (positive = (value = random.nextInt()) >= 0 ? value : -value) % i;
    }

    static final int minInt(int i, int j)
    {
        if (i <= j)
        {
            return i;
        }

        return j;
    }

    static final int maxInt(int i, int j)
    {
        if (i >= j)
        {
            return i;
        }

        return j;
    }

    static final void waitMillis(long l, String s)
    {
        long start = System.currentTimeMillis();

        while (System.currentTimeMillis() - start < l)
        {
            Thread.yield();
        }
    }

    /**
     * Debug output of the sound thread; the level is not used.
     */
    static final void log(int level, String s)
    {
        System.out.println(s);
    }
}
