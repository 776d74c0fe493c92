/*
 * Plays the game end to end through GameHarness: keys go in as codes, the test waits on
 * RandomSource statics such as screen, currentMenu, gameMode and inputSettle, then checks fields
 * or record bytes. All tests share one running MIDlet, so state carries from job to job. job03
 * finishes a game that job10 later counts; job04 and job05 save a game that job06 continues; job08
 * saves a custom puzzle; job16 unlocks everything. Small helpers build on one another: choose
 * scrolls and confirms, newGame and saveAndQuit chain several chooses, and onGame changes the
 * game's state directly between frames.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, played through BaseMidlet as MicroEmulator runs it: keys go to the canvas, then
 * RandomSource's state and its record store are read back. The jobs run in order on one game, and
 * each ends on the main menu; the exit job comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    /**
     * Game keys are sent as these negative codes. Digit, '*' and '#' keys use their own character
     * codes, so '0' + d types digit d.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = '*', POUND = '#';

    @BeforeClass
    public static void start() throws Exception
    {
        GameHarness.start();
    }

    static RandomSource game()
    {
        return BaseMidlet.instance.canvas;
    }

    static void press(int... keys)
    {
        GameHarness.press(keys);
    }

    static void waitFor(java.util.function.BooleanSupplier condition)
    {
        GameHarness.waitFor(condition, 30000L);
    }

    static int item()
    {
        // Reads the text id of the highlighted item: the menu begins at currentMenu, its items
        // start one entry later, and & 0xff reads the byte as unsigned. On the main menu
        // (currentMenu 1) with menuIndex 0, this reads menuTable[2].
        return RandomSource.menuTable[RandomSource.currentMenu + RandomSource.menuIndex + 1] & 0xff;
    }

    /** Scrolls the current menu down to the item with this text id and confirms it. */
    static void choose(int itemId)
    {
        // Presses DOWN at most 12 times, each time only once input has settled, and then asserts
        // that the wanted item was reached, reporting the game state if it was not.
        for (int i = 0; i < 12 && item() != itemId; i++)
        {
            waitFor(() -> !RandomSource.inputSettle);
            press(DOWN);
        }
        assertEquals(GameHarness.state(), itemId, item());
        waitFor(() -> !RandomSource.inputSettle);
        press(FIRE);
    }

    /** Presses the key until the condition holds; a first press may only finish a typed text. */
    static void pressUntil(int key, java.util.function.BooleanSupplier condition)
    {
        // Gives up after 20 presses, then asserts the condition so the game state appears in the
        // failure message.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++)
        {
            press(key);
        }
        assertTrue(GameHarness.state(), condition.getAsBoolean());
    }

    /** Runs the change on the game's event thread, between two frames. */
    static void onGame(Runnable change)
    {
        // callSerially queues the change for the display's event thread, so it runs between frames
        // and cannot race the game loop. The two frames that follow let the change show before the
        // test goes on.
        Display.getDisplay(BaseMidlet.instance).callSerially(change);
        GameHarness.frames(2);
    }

    static void waitMainMenu()
    {
        // Screen 5 showing menu 1 is taken as the main menu; waiting for inputSettle to clear as
        // well means the next key press will be handled.
        waitFor(() -> RandomSource.screen == 5 && RandomSource.currentMenu == 1 && !RandomSource.inputSettle);
        GameHarness.frames(2);
    }

    static void waitMenu(int menu)
    {
        waitFor(() -> RandomSource.screen == 5 && RandomSource.currentMenu == menu && !RandomSource.inputSettle);
        GameHarness.frames(2);
    }

    /** Presses each key once the menu is shown and takes input again. */
    static void inMenu(int menu, int... keys)
    {
        for (int key : keys)
        {
            waitMenu(menu);
            press(key);
        }
    }

    /** '*' in the solver or a custom puzzle asks whether to solve or check; yes starts it. */
    static void solveOrCheck()
    {
        press(STAR);
        // The question is menu 89; left soft answers yes.
        waitFor(() -> RandomSource.currentMenu == 89);
        press(LEFT_SOFT);
    }

    static void waitPlay()
    {
        // Screen 7 with gameMode 1 is the play state the tests type into.
        waitFor(() -> RandomSource.screen == 7 && RandomSource.gameMode == 1);
    }

    /** Main menu, new game of a difficulty, past the intro panel into play. */
    static void newGame(int difficulty)
    {
        // Item 44 opens the new game menu, whose difficulty items are 50 + difficulty (53 is the
        // locked one in job02). An intro panel then shows as screen 12 or 17, and left soft is
        // pressed until play (screen 7) appears.
        choose(44);
        choose(50 + difficulty);
        waitFor(() -> RandomSource.screen == 12 || RandomSource.screen == 17);
        pressUntil(LEFT_SOFT, () -> RandomSource.screen == 7);
        waitPlay();
    }

    static void moveTo(int x, int y)
    {
        for (int i = 0; i < 30 && (RandomSource.cursorX != x || RandomSource.cursorY != y); i++)
        {
            // Each press fixes x first, then y, and the loop waits for gameMode to leave 2 before
            // the next step. At most 16 steps are ever needed, well under the cap of 30. The
            // assert joins both coordinates into x * 9 + y.
            press(RandomSource.cursorX < x ? RIGHT : RandomSource.cursorX > x ? LEFT : RandomSource.cursorY < y ? DOWN : UP);
            waitFor(() -> RandomSource.gameMode != 2);
        }
        assertEquals(GameHarness.state(), x * 9 + y, RandomSource.cursorX * 9 + RandomSource.cursorY);
    }

    static int[] firstEmpty()
    {
        // Scans row by row, so it returns the first empty cell in reading order. Only a working
        // value of 0 counts as empty, so cells holding notes are skipped. Returns null when no
        // cell is empty.
        for (int y = 0; y < 9; y++)
            for (int x = 0; x < 9; x++)
                if (RandomSource.puzzle.working[x][y] == 0)
                    return new int[] {x, y};
        return null;
    }

    /** Pause menu, save and quit, confirm: back on the main menu. */
    static void saveAndQuit()
    {
        // Left soft opens the pause menu (screen 10, menu 12); item 42 then leads to a
        // confirmation on screen 13.
        press(LEFT_SOFT);
        waitFor(() -> RandomSource.screen == 10 && RandomSource.currentMenu == 12);
        choose(42);
        waitFor(() -> RandomSource.screen == 13);
        press(LEFT_SOFT);
        waitMainMenu();
    }

    @Test
    public void job01StartShowsSplashSoundPromptThenMainMenu()
    {
        // Screen 4 is where the game first waits for input; the version comes from the jad that
        // GameHarness fills in.
        waitFor(() -> RandomSource.screen == 4);
        assertEquals("1.0.0", BaseMidlet.instance.getAppProperty("MIDlet-Version"));
        press(LEFT_SOFT);
        waitMainMenu();
        assertTrue(RandomSource.soundOn);
        assertNotNull(RandomSource.numberFont);
        assertEquals(0, RandomSource.menuIndex);
    }

    @Test
    public void job01bSpriteSheetsReadFromPacksAndTimeTheirAnimations()
    {
        RandomSource g = game();
        SpriteSheet whole = new SpriteSheet(), single = new SpriteSheet();
        // loadSprite reads entry 3 of pack 6 from inside the whole pack, while readResource hands
        // back that entry on its own. Both sheets must measure text the same way. "Menu" is the
        // wider line of "Left:^Menu", so its width sets the total.
        g.loadSprite(6, whole, 3);
        single.load(g.readResource(6, 3), 0);
        whole.measure("Left:^Menu");
        int width = SpriteSheet.lastTextWidth;
        assertTrue(width > 0);
        single.measure("Menu");
        assertEquals("widest line", width, SpriteSheet.lastTextWidth);
        // The HUD font is set to draw its letters one pixel closer.
        RandomSource.hudFont.measure("Menu");
        // Four characters, each one pixel narrower, give a width 4 less than the plain sheet's.
        assertEquals(width - 4, SpriteSheet.lastTextWidth);

        // The cursor animation holds each frame for its delay in ticks, then wraps and finishes.
        Animator cursor = new Animator(RandomSource.iconSprites);
        cursor.setAnimation(0);
        SpriteSheet icons = RandomSource.iconSprites;
        // Slot 1 of an animation frame's five values is its delay in ticks. After delay - 1
        // advances the animator is still on frame 0, and the next advance moves it to frame 1.
        int delay = icons.frameData[icons.animStartFrame[0] * 5 + 1];
        for (int i = 1; i < delay; i++)
            cursor.advanceFrame(true);
        assertEquals(0, cursor.frameIndex);
        cursor.advanceFrame(true);
        assertEquals(1, cursor.frameIndex);
        // delay times (frameCount - 1) further advances run through the remaining frames; the
        // animation then wraps back to frame 0 and is marked finished.
        for (int i = 0; i < delay * (icons.animFrameCount[0] - 1); i++)
            cursor.advanceFrame(true);
        assertTrue(cursor.finished);
        assertEquals(0, cursor.frameIndex);
    }

    @Test
    public void job02NewGameLocksExpertUntilEarnedThenStartsEasy()
    {
        // Item 53 is locked at first. It shows screen 17, FIRE returns to the menu, and right soft
        // backs out to the main menu before an easy game starts.
        choose(44);
        choose(53);
        waitFor(() -> RandomSource.screen == 17);
        press(FIRE);
        waitFor(() -> RandomSource.screen == 5);
        press(RIGHT_SOFT);
        waitMainMenu();
        newGame(0);
        assertEquals(0, RandomSource.difficulty);
        assertTrue(RandomSource.puzzle.unsolvedCount > 30);
        // startEmpty keeps the number of empty cells at the start, which the accuracy figure in
        // job03 divides by.
        assertEquals(RandomSource.puzzle.unsolvedCount, game().startEmpty);
    }

    @Test
    public void job03PlayEntersDigitsNotesUndoAutosaveAndFinishes()
    {
        DancingSudoku p = RandomSource.puzzle;
        int cell[] = firstEmpty();
        moveTo(cell[0], cell[1]);
        int answer = p.solution[cell[0]][cell[1]];
        int empty = p.unsolvedCount;
        // Digits are typed as characters: '0' + answer is the key for that digit.
        press('0' + answer);
        waitPlay();
        assertEquals(answer, p.working[cell[0]][cell[1]]);
        assertEquals(empty - 1, p.unsolvedCount);

        // A digit its row already holds is marked as a conflict, with the conflict sound; 0 clears it.
        assertEquals(8, SoundPlayer.requestedIndex);
        int other[] = firstEmpty();
        moveTo(other[0], other[1]);
        // Takes the last digit already placed in the row of the second cell, so typing it is sure
        // to repeat a digit in that row.
        int clash = 0;
        for (int x = 0; x < 9; x++)
            if (p.working[x][other[1]] > 0)
                clash = p.working[x][other[1]];
        press('0' + clash);
        waitPlay();
        assertTrue(p.isRepeated(other[0], other[1]));
        assertEquals(7, SoundPlayer.requestedIndex);
        press('0');
        waitPlay();
        assertEquals(0, p.working[other[0]][other[1]]);
        assertFalse(p.isRepeated(other[0], other[1]));

        // Notes: '#' then up to four digits, one per slot.
        press(POUND, '2', '4', '6', '8');
        waitPlay();
        assertTrue(p.working[other[0]][other[1]] < 0);
        assertEquals(2, p.extractDigit(other[0], other[1], 0));
        assertEquals(8, p.extractDigit(other[0], other[1], 3));

        // Undo and redo on the right soft key.
        press('0' + p.solution[other[0]][other[1]]);
        waitPlay();
        short placed = p.working[other[0]][other[1]];
        // The first right soft turns the placed digit back into the notes, and the second puts the
        // digit back.
        press(RIGHT_SOFT);
        waitPlay();
        assertTrue(p.working[other[0]][other[1]] < 0);
        press(RIGHT_SOFT);
        waitPlay();
        assertEquals(placed, p.working[other[0]][other[1]]);

        // Autosave once five idle seconds have passed.
        waitFor(() -> !game().savePending);
        // Byte 149 of the record holds unsolvedCount, so this checks that the autosave wrote the
        // current state.
        byte record[] = record();
        assertEquals((byte) p.unsolvedCount, record[149]);

        // Fill all but one cell, then type the last one.
        int last[] = new int[2];
        // Runs on the game thread, so no frame sees the grid half filled. The first scan keeps the
        // last mismatched cell in reading order, and the second fills every other mismatched cell,
        // leaving exactly one cell for the keypad.
        onGame(() -> {
            for (int y = 0; y < 9; y++)
                for (int x = 0; x < 9; x++)
                    if (p.working[x][y] != p.solution[x][y])
                    {
                        last[0] = x;
                        last[1] = y;
                    }
            for (int y = 0; y < 9; y++)
                for (int x = 0; x < 9; x++)
                    if (p.working[x][y] != p.solution[x][y] && (x != last[0] || y != last[1]))
                        p.setValue(x, y, p.solution[x][y]);
        });
        moveTo(last[0], last[1]);
        press('0' + p.solution[last[0]][last[1]]);
        waitFor(() -> RandomSource.screen == 8);
        waitFor(() -> RandomSource.gameMode == 1);
        press(FIRE);
        waitFor(() -> RandomSource.screen == 9);
        // The result text ends with the accuracy, correctPlacements * 100 / startEmpty rounded
        // down; for example, 40 of 45 gives 88%.
        assertTrue(game().subtitle, game().subtitle.endsWith("^^" + game().correctPlacements * 100 / game().startEmpty + "%"));
        assertEquals(1, game().gamesSolved[0]);
        // Screen 18 follows the result and shows the reward: background badge 9, with bit 8 of
        // unlockMask set.
        pressUntil(LEFT_SOFT, () -> RandomSource.screen == 18);
        assertEquals(9, RandomSource.newBackgroundBadge);
        assertTrue((RandomSource.unlockMask & 1 << 8) != 0);
        press(LEFT_SOFT);
        waitFor(() -> RandomSource.screen == 13);
        // Right soft on screen 13 leaves without saving, so gameSaved stays false.
        press(RIGHT_SOFT);
        waitMainMenu();
        assertFalse(game().gameSaved);
    }

    @Test
    public void job03bEntryStylesOpenTheCellFirst()
    {
        newGame(0);
        DancingSudoku p = RandomSource.puzzle;
        // Entry style 1 needs FIRE to open the cell first, so a digit typed without it leaves the
        // cell empty.
        onGame(() -> game().entryStyle = 1);
        int cell[] = firstEmpty();
        moveTo(cell[0], cell[1]);
        press('0' + p.solution[cell[0]][cell[1]]);
        assertEquals("digits alone do not enter in style 1", 0, p.working[cell[0]][cell[1]]);
        moveTo(cell[0], cell[1]);
        press(FIRE, '0' + p.solution[cell[0]][cell[1]]);
        waitPlay();
        assertEquals(p.solution[cell[0]][cell[1]], p.working[cell[0]][cell[1]]);

        // Entry style 2 opens a picker on FIRE. RIGHT steps selectedDigit towards the answer, at
        // most 10 times, and a second FIRE places it. The style is set back to 0 afterwards, so
        // later jobs can type digits directly.
        onGame(() -> game().entryStyle = 2);
        int next[] = firstEmpty();
        moveTo(next[0], next[1]);
        press(FIRE);
        for (int i = 0; i < 10 && game().selectedDigit != p.solution[next[0]][next[1]]; i++)
            press(RIGHT);
        press(FIRE);
        waitPlay();
        assertEquals(p.solution[next[0]][next[1]], p.working[next[0]][next[1]]);
        onGame(() -> game().entryStyle = 0);
        saveAndQuit();
    }

    static byte[] record()
    {
        try
        {
            // Wraps GameHarness.record, turning its checked exception into a test failure.
            return GameHarness.record();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void job04HintsCostPointsAndShowRevealOrCheck()
    {
        newGame(1);
        int cell[] = firstEmpty();
        moveTo(cell[0], cell[1]);
        // After newGame(1) the score starts at 20. '*' opens the hint menu (screen 10, menu 19),
        // and its first item shows a text hint as subMode 1.
        assertEquals(20, RandomSource.score);
        press(STAR);
        waitFor(() -> RandomSource.screen == 10 && RandomSource.currentMenu == 19);
        press(LEFT_SOFT);
        waitFor(() -> RandomSource.screen == 7 && RandomSource.subMode == 1);
        // The text hint costs 2 points, and its text contains the answer at the cursor.
        assertEquals(18, RandomSource.score);
        assertTrue(game().hintText, game().hintText.indexOf(String.valueOf(RandomSource.puzzle.solution[cell[0]][cell[1]])) >= 0);
        press(RIGHT_SOFT);
        waitPlay();

        // The second item costs 4 points and writes the answer into board at the cursor, which
        // makes that cell a clue.
        press(STAR, DOWN, LEFT_SOFT);
        waitFor(() -> RandomSource.subMode == 0 && RandomSource.gameMode == 1);
        assertEquals(14, RandomSource.score);
        int x = RandomSource.cursorX, y = RandomSource.cursorY;
        assertEquals(RandomSource.puzzle.solution[x][y], RandomSource.puzzle.board[x][y]);

        // The third item costs 10 points, which leaves 4. The same choice made again sets
        // messageCode to -2, and right soft dismisses that message.
        press(STAR, DOWN, DOWN, LEFT_SOFT);
        waitPlay();
        assertEquals(4, RandomSource.score);
        press(STAR);
        waitFor(() -> RandomSource.screen == 10);
        press(DOWN, DOWN, LEFT_SOFT);
        assertEquals(-2, RandomSource.messageCode);
        press(RIGHT_SOFT);
        waitPlay();
        saveAndQuit();
    }

    @Test
    public void job05PauseMenuResumesClearsStartsAnewAndSaves()
    {
        // Item 61 continues the game that job04 saved. Left soft on the first pause item resumes
        // play.
        choose(61);
        waitPlay();
        DancingSudoku p = RandomSource.puzzle;
        press(LEFT_SOFT);
        waitFor(() -> RandomSource.screen == 10 && RandomSource.currentMenu == 12);
        press(LEFT_SOFT);
        waitPlay();

        press(LEFT_SOFT);
        waitFor(() -> RandomSource.currentMenu == 12);
        // Item 154 is confirmed on screen 13; afterwards every working cell equals its board value
        // again.
        choose(154);
        waitFor(() -> RandomSource.screen == 13);
        press(LEFT_SOFT);
        waitPlay();
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                assertEquals(p.board[x][y], p.working[x][y]);

        boolean sound = RandomSource.soundOn;
        press(LEFT_SOFT);
        waitFor(() -> RandomSource.currentMenu == 12);
        // Item 134 flips soundOn.
        choose(134);
        assertEquals(!sound, RandomSource.soundOn);

        int index = p.puzzleIndex;
        // Item 129 starts another puzzle once confirmed; the intro panel (screen 12) appears and
        // puzzleIndex changes.
        choose(129);
        waitFor(() -> RandomSource.screen == 13);
        press(LEFT_SOFT);
        waitFor(() -> RandomSource.screen == 12);
        assertNotEquals(index, p.puzzleIndex);
        pressUntil(LEFT_SOFT, () -> RandomSource.screen == 7);
        waitPlay();
        saveAndQuit();
        assertTrue(game().gameSaved);
        // Byte 150 of the record is 1 once a game has been saved.
        assertEquals(1, record()[150]);
    }

    @Test
    public void job06ContinueRestoresTheSavedGame()
    {
        DancingSudoku p = RandomSource.puzzle;
        byte saved[] = record();
        // After job05 the main menu opens with item 61 highlighted, so a single FIRE continues the
        // saved game.
        assertEquals(61, RandomSource.menuTable[1 + RandomSource.menuIndex + 1] & 0xff);
        press(FIRE);
        waitPlay();
        assertEquals(saved[149], (byte) p.unsolvedCount);
        // puzzleIndex is stored with its high byte first at record bytes 422 to 425 (149 + 2 + 243
        // + 24 + 4 = 422).
        int index = (saved[149 + 2 + 243 + 24 + 4] & 0xff) << 24 | (saved[149 + 2 + 243 + 25 + 4] & 0xff) << 16
            | (saved[149 + 2 + 243 + 26 + 4] & 0xff) << 8 | saved[149 + 2 + 243 + 27 + 4] & 0xff;
        assertEquals(index, p.puzzleIndex);
        saveAndQuit();
    }

    @Test
    public void job07SolverSaysNoneOrSeveral()
    {
        // Item 87 opens the solver. Row y = 0 gets 1 to 8 and (8, 1) gets 9, so (8, 0) needs a 9
        // that its box already holds, and no answer exists.
        choose(87);
        waitFor(() -> RandomSource.screen == 12);
        pressUntil(LEFT_SOFT, () -> RandomSource.screen == 7);
        waitPlay();
        for (int x = 0; x < 8; x++)
        {
            moveTo(x, 0);
            press('1' + x);
            waitPlay();
        }
        moveTo(8, 1);
        press('9');
        waitPlay();
        solveOrCheck();
        waitFor(() -> game().solverDone);
        GameHarness.frames(2);
        assertEquals(0, RandomSource.puzzle.solveState);
        // texts[178] is the message the game shows after a solveState of 0.
        assertSame(game().texts[178], game().message);
        pressUntil(LEFT_SOFT, () -> RandomSource.gameMode == 1);

        // Clearing (8, 1) leaves many answers, so solveState becomes 2 and message becomes
        // texts[98]. The grid left in working still has to be a valid solution.
        moveTo(8, 1);
        press('0');
        waitPlay();
        solveOrCheck();
        waitFor(() -> game().solverDone);
        GameHarness.frames(2);
        assertEquals(2, RandomSource.puzzle.solveState);
        assertSame(game().texts[98], game().message);
        pressUntil(LEFT_SOFT, () -> RandomSource.screen == 8);
        assertTrue(EngineTest.validSolution(EngineTest.toInt(RandomSource.puzzle.working), false));
        press(FIRE);
        waitFor(() -> RandomSource.screen == 13);
        press(RIGHT_SOFT);
        waitMainMenu();
    }

    @Test
    public void job08CustomPuzzleIsVerifiedThenPlayedAndContinued()
    {
        DancingSudoku source = new DancingSudoku();
        source.generate(2);
        // Item 172 opens the custom puzzle menu (menu 29), and item 173 starts a new one at
        // difficulty 7. Columns 1 to 8 are filled on the game thread; column 0 is typed with keys,
        // so real input also takes part.
        choose(172);
        choose(173);
        waitFor(() -> RandomSource.screen == 12);
        pressUntil(LEFT_SOFT, () -> RandomSource.screen == 7);
        waitPlay();
        assertEquals(7, RandomSource.difficulty);
        DancingSudoku p = RandomSource.puzzle;
        onGame(() -> {
            for (int x = 1; x < 9; x++)
                for (int y = 0; y < 9; y++)
                    if (source.board[x][y] > 0)
                        p.setValue(x, y, source.board[x][y]);
        });
        for (int y = 0; y < 9; y++)
        {
            if (source.board[0][y] > 0)
            {
                moveTo(0, y);
                press('0' + source.board[0][y]);
                waitPlay();
            }
        }
        solveOrCheck();
        // A unique answer moves the puzzle from difficulty 7 to 8, and its solution must match the
        // generated one.
        waitFor(() -> RandomSource.difficulty == 8 && RandomSource.gameMode == 1);
        assertArrayEquals(source.solution, p.solution);
        saveAndQuit();
        assertTrue(game().customSaved);
        // Byte 443 of the record holds the saved custom puzzle's difficulty, and item 61 under
        // menu 29 continues it later.
        assertEquals(8, record()[443]);
        choose(172);
        waitFor(() -> RandomSource.currentMenu == 29);
        choose(61);
        waitPlay();
        assertEquals(8, RandomSource.difficulty);
        assertArrayEquals(source.solution, p.solution);
        saveAndQuit();
    }

    @Test
    public void job90OptionsAreChangedAndKept()
    {
        // The automatic background moves on from a locked draw, never back to the last one.
        java.util.Random random = RandomSource.random;
        int mask = RandomSource.unlockMask;
        onGame(() -> {
            RandomSource.unlockMask = 127;
            RandomSource.random = new java.util.Random() {
                public int nextInt()
                {
                    return 12;
                }
            };
            game().bgIndex = 0;
            game().pickBackground();
            RandomSource.random = random;
            RandomSource.unlockMask = mask;
        });
        assertEquals(1, game().bgIndex);

        // Item 45 opens the options. Each setting opens its own menu, where RIGHT moves the value
        // and left soft accepts it: entry style (64, menu 59), colour theme (63, menu 61),
        // highlight (183, menu 99), and background (90, menu 73, reached through item 88 and menu
        // 70).
        choose(45);
        waitMenu(44);
        choose(64);
        inMenu(59, RIGHT, LEFT_SOFT);
        waitMenu(44);
        assertEquals(1, game().entryStyle);
        choose(63);
        inMenu(61, RIGHT, RIGHT, LEFT_SOFT);
        waitMenu(44);
        assertEquals(2, game().colorTheme);
        choose(183);
        inMenu(99, RIGHT, LEFT_SOFT);
        waitMenu(44);
        assertTrue(RandomSource.highlightEnabled);
        choose(88);
        waitMenu(70);
        choose(90);
        inMenu(73, RIGHT, RIGHT, LEFT_SOFT);
        waitMenu(70);
        assertEquals(3, game().bgChoice);
        press(RIGHT_SOFT);
        waitMenu(44);
        byte record[] = record();
        // Record bytes 0, 2 and 3 hold entryStyle, colorTheme and bgChoice; bit 0x20 of byte 1 is
        // checked after highlight has been turned on.
        assertEquals(1, record[0]);
        assertEquals(0x20, record[1] & 0x20);
        assertEquals(2, record[2]);
        assertEquals(3, record[3]);
        press(RIGHT_SOFT);
        waitMainMenu();
    }

    @Test
    public void job10StatisticsShowAndKeepTheFinishedGame()
    {
        // Item 62 shows the statistics (menu 36). The "1" counts the easy game finished in job03,
        // and record byte 12 (5 + 4 + 3) keeps the same count.
        choose(62);
        waitFor(() -> RandomSource.currentMenu == 36);
        GameHarness.frames(2);
        assertEquals("1", game().optionValues[2]);
        byte record[] = record();
        assertEquals(1, record[5 + 4 + 3]);
        press(RIGHT_SOFT);
        waitMainMenu();
    }

    @Test
    public void job11CreditsShowTheVersion()
    {
        // Item 55 shows the credits on screen 16. The version text must contain the jad version,
        // and the test waits for creditIndex to reach 1.
        choose(55);
        waitFor(() -> RandomSource.screen == 16);
        assertTrue(game().texts[137].indexOf("1.0.0") >= 0);
        waitFor(() -> RandomSource.creditIndex == 1);
        press(RIGHT_SOFT);
        waitMainMenu();
    }

    @Test
    public void job12TutorialRunsItsStepsOnPuzzle500()
    {
        // Item 106 starts the tutorial in gameMode 10. Most steps go on with FIRE; steps 34, 37
        // and 43 need the cursor moved or a digit typed, and steps 3 and 12 are left to go on by
        // themselves. The loop stops once step 47 is past or after 200 rounds.
        choose(106);
        waitFor(() -> RandomSource.screen == 7 && RandomSource.gameMode == 10);
        RandomSource g = game();
        for (int i = 0; i < 200 && g.tutorialStep <= 47; i++)
        {
            if (g.tutorialStep == 34)
                moveTo(0, 0);
            else if (g.tutorialStep == 37 && RandomSource.gameMode == 1)
                press('0' + RandomSource.puzzle.solution[0][0]);
            else if (g.tutorialStep == 43 && RandomSource.gameMode == 1)
                moveTo(3, 0);
            else if (g.tutorialStep != 3 && g.tutorialStep != 12)
                press(FIRE);
            GameHarness.frames(2);
        }
        assertTrue(GameHarness.state(), g.tutorialStep > 47);
        // By the end, the tutorial has put 1 in (2, 2) and 3 in (0, 0).
        assertEquals(1, RandomSource.puzzle.working[2][2]);
        assertEquals(3, RandomSource.puzzle.working[0][0]);
        assertEquals(1, RandomSource.gameMode);
        // The status line leaves the HUD font in its own colour, not palette[0].
        assertEquals(RandomSource.hudFont.baseColor, RandomSource.hudFont.color);
        press(LEFT_SOFT);
        waitFor(() -> RandomSource.currentMenu == 12);
        choose(42);
        waitFor(() -> RandomSource.screen == 13);
        press(LEFT_SOFT);
        waitMainMenu();
    }

    @Test
    public void job13MoreGamesShowsThePanelAndBackReturns()
    {
        // Item 187 shows screen 20. UP, LEFT and FIRE keep that panel on screen, and only right
        // soft leaves it.
        choose(187);
        waitFor(() -> RandomSource.screen == 20);
        assertEquals("Loading...", AdPanel.message);
        press(UP, LEFT, FIRE);
        assertEquals(20, RandomSource.screen);
        press(RIGHT_SOFT);
        waitMainMenu();
    }

    @Test
    public void job15PauseWhenHiddenAndResume() throws Exception
    {
        choose(61);
        waitPlay();
        // pauseApp sets paused. On restore, startApp brings up the pause menu, and left soft goes
        // back to play.
        GameHarness.minimize();
        assertTrue(RandomSource.paused);
        GameHarness.restore();
        waitFor(() -> RandomSource.screen == 10 && RandomSource.currentMenu == 12 && !RandomSource.inputSettle);
        assertFalse(RandomSource.paused || RandomSource.hidden);
        press(LEFT_SOFT);
        waitPlay();
        saveAndQuit();
    }

    @Test
    public void job16CheatSequencesAfterPound()
    {
        int mask = RandomSource.unlockMask;
        assertNotEquals(65535, mask);
        // '#' followed by 997 on the main menu sets all 16 bits of unlockMask.
        press(POUND, '9', '9', '7');
        assertEquals(65535, RandomSource.unlockMask);

        choose(61);
        waitPlay();
        int score = RandomSource.score;
        // In play, '#' followed by 555666 adds 1000 to the score, and '#' followed by 13333
        // finishes the puzzle (screen 8).
        press(POUND, '5', '5', '5', '6', '6', '6');
        waitPlay();
        assertEquals(score + 1000, RandomSource.score);
        press(POUND, '1', '3', '3', '3', '3');
        waitFor(() -> RandomSource.screen == 8);
        waitFor(() -> RandomSource.gameMode == 1);
        press(FIRE);
        waitFor(() -> RandomSource.screen == 9);
        pressUntil(LEFT_SOFT, () -> RandomSource.screen != 9);
        waitFor(() -> RandomSource.screen == 13);
        press(RIGHT_SOFT);
        waitMainMenu();

        // Expert, now unlocked, has no hints.
        newGame(3);
        // '*' on an expert game stays on the play screen because hintAllowed is false.
        press(STAR);
        assertEquals(7, RandomSource.screen);
        assertFalse(RandomSource.hintAllowed);
        saveAndQuit();

        // A custom grid typed in full and finished leaves no empty cell to count accuracy by.
        DancingSudoku source = new DancingSudoku();
        source.generate(2);
        choose(172);
        waitFor(() -> RandomSource.currentMenu == 29);
        choose(173);
        waitFor(() -> RandomSource.screen == 17);
        pressUntil(LEFT_SOFT, () -> RandomSource.screen == 7);
        waitPlay();
        // The full solution is written on the game thread before the finish sequence is typed.
        onGame(() -> {
            for (int x = 0; x < 9; x++)
                for (int y = 0; y < 9; y++)
                    RandomSource.puzzle.setValue(x, y, source.solution[x][y]);
        });
        press(POUND, '1', '3', '3', '3', '3');
        waitFor(() -> RandomSource.screen == 8 && RandomSource.gameMode == 1);
        press(FIRE);
        waitFor(() -> RandomSource.screen == 9);
        assertTrue(game().subtitle, game().subtitle.endsWith("^^100%"));
        pressUntil(LEFT_SOFT, () -> RandomSource.screen != 9);
        waitFor(() -> RandomSource.screen == 13);
        press(RIGHT_SOFT);
        waitMainMenu();
    }

    @Test
    public void job99ExitPromptEndsTheMidlet()
    {
        // Item 46 asks on screen 15. Right soft returns to the main menu, and FIRE ends the
        // MIDlet, which clears BaseMidlet.instance.
        choose(46);
        waitFor(() -> RandomSource.screen == 15);
        press(RIGHT_SOFT);
        waitMainMenu();
        choose(46);
        waitFor(() -> RandomSource.screen == 15);
        press(FIRE);
        waitFor(() -> BaseMidlet.instance == null);
    }
}
