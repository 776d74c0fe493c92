/*
 * Runs a 9x9 grid puzzle on a MIDP GameCanvas. loadScreen builds a game over several calls, one
 * stage per value of cursorDelay. After that, updateControlState runs as a state machine on the static
 * controlState: it reads the pressedKeys and heldKeys bitmasks and moves the cursor cell
 * cursorX/cursorY. Edits go through saveSelection, which records undo data, and then setCell,
 * which writes values or notes into the shared static Board. setControlState does each transition's
 * entry work before it records the new controlState. States 7 and 9 run the end-of-game check and
 * the cell-by-cell walk, state 10 steps a tutorial whose text updateHint picks, and drawBoard,
 * showCursor and drawTimer draw into offGraphics and screenGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Holds 24 packed int colour entries.
     */
    public static final int[] palette = new int[]{
        16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711,
        0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405,
        16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388
    };

    public static long elapsedTime;
    public static int charIndex;
    public boolean repaintPending;
    public boolean enabled = true;
    public TextRenderer menuLayer;
    public Cursor currentCursor;
    public TextRenderer gameLayer;
    public Cursor boardView;

    public static ImageCache assets;
    private static boolean canvasReady;
    private static int comboIndex = -1;
    public String[] strings;
    public int[][] boardCells;
    public int[] chunkCounts;
    public static int pressedKeys = 0;
    public static int heldKeys = 0;
    public static boolean redrawNeeded;

    public static int gameState;
    public static int difficulty = 1;

    /**
     * Selects which loadScreen stage runs; only 10, 20, 30, 40, 50 and 70 do any work.
     */
    public int cursorDelay;
    /**
     * Tutorial step. updateHint reads hintCodes only while this is 47 or below, and state 10 hands
     * back to normal play once it passes 47.
     */
    public int currentStep;
    public static Board board = new Board();

    public static Graphics screenGraphics;
    public static Image bufferImage;
    public static Graphics offGraphics;
    public Image backImage;

    /**
     * Bit n allows variant n in chooseDirection; 127 allows variants 0 to 6.
     */
    public static int unlockMask = 127;
    public int[] gamesStarted;
    public int[] totalHints;
    public int[] averageScores;
    public byte controlScheme;
    public byte delayTicks;

    public static TextRenderer textRenderer;
    public static TextRenderer bigFont;
    public static TextRenderer hintFont;
    public static TextRenderer labelFont;
    public static TextRenderer gridLayer;
    public static Cursor bannerMenu;
    public static TextRenderer backLayer;
    public static Cursor dialogBox;
    public String message;
    public static boolean confirmPressed;
    public static boolean boardActive;
    public static boolean awaitingInput;
    public static boolean autoFill;
    public static boolean autoPlay;
    public static boolean done;
    /**
     * Added to the chunk index that loadScreen stage 40 reads for the menu layer.
     */
    public static int labelStyle;
    public static int previousMenu;
    public int cursorPosition;

    public static boolean inGame = false;
    /**
     * Cursor column, kept in 0..8 by wrap-around arithmetic, and always used as the first index
     * into the board arrays.
     */
    public static int cursorX;
    public static int cursorY;
    public int animFrames;
    public byte deltaX;
    public byte deltaY;
    public int lastRow;
    public int lastCol;
    public int lastMoveScore;
    /**
     * Value shown by the digit spinner used when controlScheme is 2; kept in 0..9 and reset to 5 on
     * every entry to state 1.
     */
    public byte digit;
    /**
     * Pixel positions of the cursor for each column (cellX) and row (cellY); showCursor and the
     * slide in state 2 index them with cursorX and cursorY.
     */
    public short[] cellX;
    public short[] cellY;
    /**
     * Current state for updateControlState. It is written only at the end of setControlState, so a setControlState
     * call that returns early leaves whatever state its nested call set.
     */
    public static int controlState;
    public int variant;
    public static int bestScore;
    public static int subState;
    public static boolean hasKeysPressed;
    public static long elapsedMillis;
    public int hintsTaken;
    /**
     * A three-word bitset over the 81 cells, indexed by row*9+col; setCell uses it so each cell
     * adds to correctCount at most once.
     */
    public int[] enteredCells;
    public int remaining;
    public int correctCount;
    public boolean boardChanged2;
    public boolean boardChanged;
    public boolean bossMode;
    public boolean autoExitArmed;
    public boolean bossPhase;
    /**
     * Values 0 to 3 make setCell store notes through board.setNote; 4 makes it store values.
     */
    public int inputMode;
    public int undoState;
    /**
     * Together with undoY, holds the column and row that saveSelection recorded for undo.
     */
    public int undoX;
    public int undoY;
    public int undoValue;
    public int blinkTimer;
    public static long waitTicks;
    public static int STYLE_SMALL = 1;
    public static int alignTop = 0;
    public static int BUTTON_STYLE_ALT = 5;
    public boolean dirty;
    public long elapsedTicks;
    private static int[] flakeX;
    private static int[] flakeY;
    private static int[] flakeSpeed;
    private static int[] flakeDrift;
    private static byte[] bufferBytes;
    private static boolean flagPending = false;

    /**
     * Sets message for the current tutorial step from hintCodes and advances the step when the
     * player has done what it asks. An entry of -1 clears the message. Because of the 47 guard,
     * only hintCodes indices 0 to 47 are ever read.
     */
    public final void updateHint() {
        if (currentStep > 47) return;
        // low byte: string index, high byte: alternative string index
        int entry = hintCodes[currentStep];
        int firstStr = entry & 255;
        int secondStr = (entry & '\uff00') >> 8;
        if (entry == -1) {
            this.message = null;
        } else {
            this.message = this.strings[firstStr];
        }

        // Some steps also watch the cursor and control state. When the step's condition is met,
        // runCommand moves to a new step, and for steps 34 and 43 setControlState(10) then parks input
        // in tutorial mode.
        switch(currentStep) {
            case 33:
            case 36:
                if (this.controlScheme == 0) {
                    this.message = this.strings[secondStr];
                }
                break;
            case 34:
                if (controlState == 1 && cursorX == 0 && cursorY == 0) {
                    this.runCommand(currentStep + 1);
                    this.setControlState(10);
                }
                break;
            // Step 37 first pulls the cursor back to (0,0) in state 1 whenever it moved or a slide
            // is running. In state 10 it then branches: a wrong cell value goes to step 38, a
            // correct one jumps to step 40.
            case 37:
                if (cursorX != 0 || cursorY != 0 || controlState == 2) {
                    this.deltaY = 0;
                    this.deltaX = 0;
                    cursorY = 0;
                    cursorX = 0;
                    controlState = 1;
                }

                if (controlState == 10) {
                    if (board.cells[cursorX][cursorY] != board.solution[cursorX][cursorY]) {
                        this.runCommand(currentStep + 1);
                    } else {
                        this.runCommand(40);
                    }
                }
                break;
            case 38:
                // Step 38 returns to step 37 when a key is pressed while the cell under the cursor
                // still differs from the solution.
                if (pressedKeys != 0 && controlState == 10 && board.cells[cursorX][cursorY] != board.solution[cursorX][cursorY]) {
                    this.runCommand(37);
                }
                break;
            case 43:
                // Advances once the cursor leaves the top-left 3x3 block, meaning either
                // coordinate is above 2.
                if (controlState == 1 && (cursorX > 2 || cursorY > 2)) {
                    this.runCommand(currentStep + 1);
                    this.setControlState(10);
                }
        }

        // Undo is kept off throughout the tutorial steps before 44.
        if (currentStep < 44) {
            this.undoState = 0;
        }
    }

    /**
     * Picks variant, an index in 0..12. A positive delayTicks forces delayTicks-1. A finished game
     * with no delay forces 3. Otherwise a random pick is stepped forward until it differs from the
     * old value and its bit is set in unlockMask.
     */
    public final void chooseDirection() {
        if (done && delayTicks == 0) {
            variant = 3;
        } else if (delayTicks > 0) {
            variant = delayTicks - 1;
        } else {
            int prev = variant;
            variant = randomInt(13);
            // Example with unlockMask 127: if the previous variant was 4 and the pick is 9, bit 9
            // is clear, so the loop steps through 10, 11 and 12, whose bits are also clear, and
            // then wraps to 0, which is set and differs from 12, so it stops at 0.
            while (variant == prev || ((1 << variant) & unlockMask) == 0) {
                prev = variant;
                variant = (prev + 1) % 13;
            }

        }
    }

    /**
     * Performs only the stage named by cursorDelay, so one game setup takes several calls. Any
     * exception is caught and ignored, so a stage that fails part-way leaves its remaining fields
     * as they were.
     */
    public final void loadScreen(boolean newGame) {
        try {
            System.gc();
            switch(this.cursorDelay) {
                case 10:
                    boardView = null;
                    gameLayer = null;
                    // Stage 10 clears per-game state before a new board is generated or a saved
                    // one is loaded with loadGame(2).
                    this.resetGame();
                    this.unloadResource(3);
                    System.gc();
                    textRenderer.setRange(1, 8);
                    elapsedMillis = 0L;
                    if (newGame) {
                        if (difficulty != 5 && difficulty != 6) {
                            this.accessRecordStore(2);
                        }

                        board.generate(difficulty);
                        this.lastMoveScore = -10000;
                        this.hintsTaken = 0;
                        this.enteredCells[0] = 0;
                        this.enteredCells[1] = 0;
                        this.enteredCells[2] = 0;
                        this.correctCount = 0;
                        elapsedMillis = 0L;
                        this.remaining = board.score;
                        // Difficulties 1, 2, 3 and 5 set bestScore to 20, 10, 0 and 100; the
                        // default branch sets 40.
                        switch(difficulty) {
                            case 1:
                                bestScore = 20;
                                break;
                            case 2:
                                bestScore = 10;
                                break;
                            case 3:
                                bestScore = 0;
                                break;
                            case 5:
                                bestScore = 100;
                                break;
                            default:
                                bestScore = 40;
                                break;
                        }

                        // Difficulties up to 4 bump their counter in gamesStarted and then store it
                        // with accessRecordStore(3).
                        if (difficulty <= 4) {
                            this.gamesStarted[difficulty]++;
                            this.accessRecordStore(3);
                        }
                    } else {
                        this.loadGame(2);
                    }

                    this.boardChanged2 = true;
                    board.selectedValue = -1;
                    // Difficulties 3, 5, 6 and 7 start with boardActive false.
                    if (difficulty != 6 && difficulty != 3 && difficulty != 5 && difficulty != 7) {
                        boardActive = true;
                    } else {
                        boardActive = false;
                    }
                    break;
                case 20:
                    backLayer.setBounds(0, 0, -1, -1);
                    if (labelFont == null) {
                        labelFont = new TextRenderer();
                        this.readChunkInto(7, labelFont, 3);
                        labelFont.setBounds(0, 0, -1, -1);
                        labelFont.color = -1;
                    }
                    break;
                case 30:
                    bigFont.setBounds(0, 0, -1, -1);
                    textRenderer.setBounds(0, 0, -1, -1);
                    hintFont.setMode(8);
                    hintFont.setFrame(0);
                    break;
                case 40:
                    this.menuLayer = new TextRenderer();
                    // The menu layer's chunk index is offset by labelStyle.
                    this.readChunkInto(0 + labelStyle, this.menuLayer, 5);
                    this.menuLayer.setBounds(0, 0, -1, -1);
                    this.currentCursor = new Cursor(this.menuLayer);
                    this.currentCursor.setAnimation(0);
                    this.currentCursor.setPosition(120, 148);
                    this.currentCursor.loop = true;
                    break;
                case 50:
                    // Difficulty 5 starts the cursor at the centre cell (4,4) and goes straight to
                    // tutorial state 10. Difficulty 3 allows note toggling but does not wait for
                    // input, 6 and 7 wait for input without note toggling, and all others enable
                    // both.
                    if (difficulty == 5) {
                        cursorY = 4;
                        cursorX = 4;
                    } else {
                        cursorY = 0;
                        cursorX = 0;
                    }

                    if (difficulty == 5) {
                        awaitingInput = false;
                        autoFill = false;
                        this.setControlState(10);
                    } else if (difficulty != 6 && difficulty != 7) {
                        if (difficulty == 3) {
                            awaitingInput = false;
                            autoFill = true;
                        } else {
                            awaitingInput = true;
                            autoFill = true;
                        }
                    } else {
                        awaitingInput = true;
                        autoFill = false;
                    }

                    this.chooseDirection();
                    done = false;
                    this.backImage = null;
                    System.gc();
                    break;
                // Stage 70 frees resources again, draws a first frame and enters state 1, the
                // normal cursor state.
                case 70:
                    this.unloadResource(3);
                    System.gc();
                    this.renderFrame();
                    this.setControlState(1);
                    System.gc();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Drops the buffers and caches, empties the board and puts input back in value mode (inputMode
     * 4) before a game is built.
     */
    public final void resetGame() {
        this.bossPhase = false;
        this.bossMode = false;
        flagPending = false;
        autoPlay = true;
        this.undoState = 0;
        this.inputMode = 4;
        this.remaining = 0;
        bestScore = 0;
        waitTicks = 0L;
        previousMenu = 0;
        offGraphics = null;
        this.cursorPosition = -1;
        bufferImage = null;
        this.deltaY = 0;
        this.deltaX = 0;
        subState = 0;
        flakeX = null;
        flakeY = null;
        flakeSpeed = null;
        flakeDrift = null;
        bufferBytes = null;
        board.reset();
        System.gc();
    }

    /**
     * Writes value into cell (row, col). A negative value is also stored straight into
     * board.cells, which drawBoard then paints as corner counts. Callers clear a cell by passing 0
     * before writing a new value.
     */
    public final void setCell(int row, int col, int value) {
        this.lastMoveScore = value;
        this.lastRow = row;
        this.lastCol = col;
        if (value < 0) {
            board.cells[row][col] = (short)value;
        }

        if (this.inputMode == 4 && value != 0) {
            // Example: row 3, col 5 gives bit index 32, which is bit 0 of word 1. A correct value
            // counts only while that bit is still clear, and the bit is set for any nonzero value,
            // so a wrong first entry also stops a later correct entry in that cell from counting.
            int cellIndex = row * 9 + col;
            if (board.solution[row][col] == value && (this.enteredCells[cellIndex / 32] & 1 << cellIndex % 32) == 0) {
                ++this.correctCount;
            }

            this.enteredCells[cellIndex / 32] |= 1 << cellIndex % 32;
        }

        // Notes are written only while the cell holds no positive value; in every other case the
        // value path is used.
        if (this.inputMode != 4 && board.cells[row][col] <= 0) {
            board.setNote(row, col, value, this.inputMode);
        } else {
            board.setValue(this.lastRow, this.lastCol, value);
        }

        this.autoExitArmed = true;
        this.boardChanged = true;
    }

    /**
     * Puts the solution value into the cell and copies it into board.fixed, so the cell becomes
     * locked like a given.
     */
    public final void restoreCell(int row, int col) {
        this.setCell(row, col, (byte)board.solution[row][col]);
        board.fixed[row][col] = board.solution[row][col];
    }

    /**
     * Does the entry work for state and then stores it in controlState. Branches that hand off to
     * another setControlState call return first, so the nested call's state is the one that remains.
     */
    public final void setControlState(int state) {
        switch(state) {
            case 1:
                if (this.boardChanged) {
                    this.boardChanged = false;
                    this.boardChanged2 = true;
                }

                if (controlState == 8) {
                    if (difficulty == 5 && currentStep == 37 && board.cells[cursorX][cursorY] != 0) {
                        this.renderFrame();
                        this.setControlState(10);
                        return;
                    }

                    // Leaving state 8 copies the first of each pair in board.pending into
                    // board.history and commits that entry.
                    int count = board.pendingCount;

                    for(int i = 0; i < count; ++i) {
                        board.history[board.historyLength++] = board.pending[i * 2];
                        board.commitPending(i);
                    }
                } else if ((controlState == 7 && gameState != 8) || subState == 1) {
                    if (subState == 1) {
                        this.inputMode = 4;
                    }

                    this.drawCommandBar();
                }

                subState = 0;
                this.digit = 5;
                this.deltaY = 0;
                this.deltaX = 0;
                break;
            case 2:
                // In the difficulty 5 tutorial at steps 32 and 33, movement is cancelled and the
                // cursor is held at (0,0).
                if (difficulty == 5 && (currentStep == 33 || currentStep == 32)) {
                    cursorY = 0;
                    cursorX = 0;
                    this.deltaY = 0;
                    this.deltaX = 0;
                    return;
                }

                // Three ticks of sliding; updateControlState state 2 counts them down.
                this.animFrames = 3;
                break;
            case 3:
                if (difficulty == 5 && currentStep == 34) {
                    pressedKeys = 0;
                    this.runCommand(currentStep - 1);
                    this.setControlState(10);
                    return;
                }

                this.showCursor(this.controlScheme == 2 ? 12 : 16, true);
                break;
            case 7:
                this.deltaY = 0;
                this.deltaX = 0;
                this.animFrames = 1;
                this.inputMode = 4;
                break;
            case 8:
                // Restarts the timer that state 8 uses for its timeout.
                waitTicks = 0L;
                // In note modes 0 to 2, confirming an entry moves to the next note mode and
                // reopens the picker (state 3) rather than waiting.
                if (this.inputMode <= 2) {
                    ++this.inputMode;
                    this.setControlState(3);
                    return;
                }

                if (this.inputMode == 3) {
                    // The command bar is drawn as if in value mode, and note mode 3 is then
                    // restored.
                    this.inputMode = 4;
                    this.drawCommandBar();
                    this.inputMode = 3;
                }
                break;
            case 10:
                charIndex = 0;
        }

        controlState = state;
    }

    /**
     * Records the cursor cell and its current value so the edit can be undone. It does nothing in
     * note modes 1 to 3.
     */
    public final void saveSelection() {
        if (this.inputMode != 4 && this.inputMode != 0) return;

        this.undoState = 1;
        this.undoX = cursorX;
        this.undoY = cursorY;
        this.undoValue = board.cells[cursorX][cursorY];
    }

    /**
     * Runs one tick of input and animation for the current controlState. Several branches change
     * state and then call this method again, so the same key press is handled by the new state in
     * the same tick.
     */
    public final void updateControlState() {
        switch(controlState) {
            case 1:
                showCursor(0, true);
                this.inputMode = 4;
                autoPlay = true;
                // With note toggling on, key bit 262144 on an unlocked cell starts note mode 0 and
                // opens the picker. On a locked cell it only plays the rejection animation.
                if (autoFill && (pressedKeys & 262144) != 0) {
                    if (board.fixed[cursorX][cursorY] <= 0) {
                        this.inputMode = (this.inputMode + 1) % 5;
                        this.setControlState(3);
                    } else {
                        showCursor(11, true);
                        this.setControlState(8);
                    }

                    return;
                }

                // When controlScheme is 0, only bits 1, 2, 4 and 8 move the cursor; otherwise one
                // more bit is accepted for each direction. Moves wrap around, so going up from row
                // 0 gives (-1+9)%9 = 8.
                boolean flag = this.controlScheme == 0;
                if ((heldKeys & ((flag ? 0 : 256) | 1)) != 0) {
                    this.deltaY = -1;
                    cursorY = (--cursorY + 9) % 9;
                } else if ((heldKeys & ((flag ? 0 : 16384) | 2)) != 0) {
                    this.deltaY = 1;
                    cursorY = ++cursorY % 9;
                } else if ((heldKeys & ((flag ? 0 : 1024) | 4)) != 0) {
                    this.deltaX = -1;
                    cursorX = (--cursorX + 9) % 9;
                } else if ((heldKeys & ((flag ? 0 : 4096) | 8)) != 0) {
                    this.deltaX = 1;
                    cursorX = ++cursorX % 9;
                }

                // The mask 21775 is 15|256|16384|1024|4096, which is exactly all eight movement
                // bits.
                if ((heldKeys & (flag ? 15 : 21775)) != 0) {
                    this.setControlState(2);
                    return;
                }

                // Key bit 65536 clears an unlocked cell, saving undo data first, and then waits in
                // state 8.
                if ((pressedKeys & 65536) != 0) {
                    if (difficulty == 5 && currentStep == 34) {
                        pressedKeys = 0;
                        this.runCommand(currentStep - 1);
                        this.setControlState(10);
                        return;
                    }

                    if (board.fixed[cursorX][cursorY] <= 0) {
                        this.saveSelection();
                        showCursor(10, false);
                        this.setCell(cursorX, cursorY, 0);
                    } else {
                        showCursor(11, true);
                    }

                    this.setControlState(8);
                    return;
                }

                if (flag) {
                    // Only bits 7 to 16 (130944) go further here. When exactly one bit is set, the
                    // press is passed on to state 3 this tick.
                    if ((pressedKeys & 130944) == 0) {
                        return;
                    }

                    if (board.fixed[cursorX][cursorY] > 0) {
                        showCursor(11, true);
                        this.setControlState(8);
                        return;
                    }

                    // x & (x-1) is zero only when x has at most one bit set.
                    if ((pressedKeys & pressedKeys - 1) == 0) {
                        this.setControlState(3);
                        this.updateControlState();
                        return;
                    }
                } else if ((pressedKeys & 2064) != 0) {
                    // An empty cell that is not negatively fixed, or a cell equal to its fixed
                    // value, opens the picker after the lock check. Any other cell is cleared
                    // first and then the picker opens.
                    if (board.cells[cursorX][cursorY] == 0 && board.fixed[cursorX][cursorY] >= 0 || board.cells[cursorX][cursorY] == board.fixed[cursorX][cursorY]) {
                        if (board.fixed[cursorX][cursorY] > 0) {
                            showCursor(11, true);
                            this.setControlState(8);
                            return;
                        }

                        this.setControlState(3);
                        return;
                    }

                    this.saveSelection();
                    this.setCell(cursorX, cursorY, 0);
                    this.setControlState(3);
                    return;
                }
                break;
            case 2:
                // Example: starting from 3, the banner is drawn 14 pixels short of the target,
                // then 7 pixels short. At 0, setControlState(1) zeroes the deltas so it lands on the
                // cell.
                --this.animFrames;
                if (this.animFrames == 0) {
                    if (subState != 3) {
                        this.highlightShifted(cursorX, cursorY);
                    }

                    this.setControlState(1);
                }

                bannerMenu.setPosition(this.cellX[cursorX] - this.deltaX * 7 * this.animFrames, this.cellY[cursorY] - this.deltaY * 7 * this.animFrames);
                break;
            case 3:
                // In subState 1, key bit 1048576 returns to cursor state, but this tick's input is
                // still processed below.
                if (subState == 1 && (pressedKeys & 1048576) != 0) {
                    this.setControlState(1);
                }

                if ((pressedKeys & 262144) != 0 && autoFill) {
                    // Toggles between value mode 4 and note mode 0.
                    this.inputMode = this.inputMode == 4 ? 0 : 4;
                    if (this.inputMode == 4) {
                        this.setControlState(1);
                    } else {
                        showCursor(this.controlScheme == 2 ? 12 : 16, true);
                    }

                    return;
                }

                this.lastMoveScore = -10000;
                if (this.controlScheme != 2) {
                    if ((pressedKeys & '\uff80') != 0) {
                        // A single key bit from the 0xFF80 group picks the value from pressedDigit().
                        // A positive value is written after undo data is saved, and in note mode
                        // or when controlScheme is 0 the cell is cleared first.
                        if ((pressedKeys & pressedKeys - 1) == 0) {
                            byte value;
                            if ((value = this.pressedDigit()) > 0) {
                                this.saveSelection();
                                if (this.controlScheme == 0 || this.inputMode != 4) {
                                    this.setCell(cursorX, cursorY, 0);
                                }

                                this.setCell(cursorX, cursorY, value);
                                showCursor(9, false);
                                this.setControlState(8);
                                return;
                            }
                        }
                    } else if ((pressedKeys & 65536) != 0) {
                        if (this.controlScheme == 0 || this.inputMode != 4) {
                            this.saveSelection();
                            showCursor(10, false);
                            this.setCell(cursorX, cursorY, 0);
                        }

                        this.setControlState(8);
                        return;
                    }
                } else {
                    // The spinner picker used when controlScheme is 2: bits 1028 step down, because
                    // adding 9 is -1 mod 10, bits 4104 step up, and bits 2064 confirm.
                    if ((pressedKeys & 65536) != 0) {
                        this.inputMode = 4;
                        if (autoFill) {
                            this.setControlState(1);
                            this.drawCommandBar();
                        }
                    }

                    if ((pressedKeys & 1028) != 0) {
                        this.digit += 9;
                    }

                    if ((pressedKeys & 4104) != 0) {
                        ++this.digit;
                    }

                    // Example: 0 stepped down gives 9, and 9 stepped up gives 10 % 10 = 0.
                    this.digit = (byte)(this.digit % 10);
                    if ((pressedKeys & 2064) != 0) {
                        // Confirming 0 in value mode leaves the cell unchanged and returns to
                        // cursor state.
                        if (this.digit == 0 && this.inputMode >= 4) {
                            this.setControlState(1);
                            return;
                        } else {
                            this.saveSelection();
                            this.setCell(cursorX, cursorY, 0);
                            this.setCell(cursorX, cursorY, this.digit);
                            showCursor(9, false);
                            this.setControlState(8);
                            return;
                        }
                    }
                }
                break;
            case 7:
                // Walks the cursor over all 81 cells, two ticks per cell: on the tick where
                // animFrames is 0 the cursor advances and the counter is set to 2; on the tick
                // where it is 1, a correct and not yet locked cell is locked with restoreCell.
                // subState 2 pauses the walk and only counts waitTicks.
                if (subState == 2) {
                    ++waitTicks;
                    return;
                }

                if (this.animFrames == 1) {
                    if (board.cells[cursorX][cursorY] == board.solution[cursorX][cursorY] && board.fixed[cursorX][cursorY] == 0) {
                        this.restoreCell(cursorX, cursorY);
                    }
                } else if (this.animFrames == 0) {
                    // Column first, then the next row; when the row reaches 9 the walk is
                    // finished.
                    cursorX = ++cursorX % 9;
                    cursorY = cursorX == 0 ? cursorY + 1 : cursorY;
                    this.deltaX = 1;
                    this.animFrames = 2;
                    if (cursorY >= 9) {
                        cursorY = 0;
                        cursorX = 0;
                        if (gameState == 7) {
                            showCursor(0, true);
                            this.highlightRelated(0, 0, true);
                        }

                        // Finishing the walk on difficulty 7 turns the board into a normal
                        // difficulty 8 game and resets the progress counters.
                        if (difficulty == 7) {
                            difficulty = 8;
                            boardActive = true;
                            this.boardChanged2 = true;
                            this.hintsTaken = 0;
                            this.enteredCells[0] = 0;
                            this.enteredCells[1] = 0;
                            this.enteredCells[2] = 0;
                            this.correctCount = 0;
                            elapsedMillis = 0L;
                            this.remaining = board.score;
                            autoFill = true;
                            gridLayer.drawAt(offGraphics, 32, 155, 8);
                        }

                        this.setControlState(1);
                        if (gameState == 7) {
                            autoPlay = true;
                            awaitingInput = true;
                            autoFill = true;
                            this.drawCommandBar();
                        }
                    }
                }

                --this.animFrames;
                break;
            case 8:
                // After an entry, this state returns to cursor state once the banner animation has
                // finished and nothing is pending, or right away in note modes, unless subState is
                // 2.
                if ((bannerMenu.finished && board.pendingCount == 0) || this.inputMode != 4) {
                    if (subState != 2) {
                        this.setControlState(1);
                        return;
                    }
                }

                // The post-increment makes the timeout fire when waitTicks was 26, which is the
                // 27th tick after setControlState(8) reset it. A key press ends the wait early, except
                // at tutorial step 37, and is then handled again in cursor state.
                if ((pressedKeys != 0 && currentStep != 37) || waitTicks++ == 26L) {
                    this.setControlState(1);
                    if (pressedKeys != 0 && currentStep != 37) {
                        this.updateControlState();
                        return;
                    }
                }
                break;
            case 9:
                // End-of-game evaluation. flag marks difficulty 7.
                awaitingInput = false;
                autoPlay = false;
                flag = difficulty == 7;
                // A key press, or a difficulty 7 board with score 0, shows a dialog instead; key
                // bits 526352 close it and return to cursor state.
                if (hasKeysPressed || (flag && board.score == 0)) {
                    this.handleSkipKey();
                    if (flag && board.score == 0) {
                        this.message = this.strings[182];
                    } else {
                        this.message = flag ? this.strings[178] : this.strings[94];
                    }

                    this.paintDialog(bufferImage, this.strings[95], STYLE_SMALL, alignTop);
                    this.drawSoftKeys(screenGraphics, null, this.strings[102]);
                    if ((pressedKeys & 526352) != 0) {
                        awaitingInput = true;
                        this.setControlState(1);
                        return;
                    }
                    break;
                }

                this.undoState = 0;
                if (!bossPhase) {
                    // While bossPhase is false, isSolved is checked only once charIndex*5 has
                    // reached the message length. When it returns true, the method returns with
                    // inGame set.
                    if (charIndex * 5 >= this.message.length()) {
                        bossPhase = board.isSolved();
                    }

                    this.handleSkipKey();
                    this.message = this.strings[96];
                    this.paintDialog(bufferImage, this.strings[97], STYLE_SMALL, alignTop);
                    if (bossPhase) {
                        inGame = true;
                        this.dirty = false;
                        charIndex = 0;
                        return;
                    }
                    break;
                }

                if (charIndex == 0) {
                    this.renderFrame();
                }

                // Outside difficulty 7, one or more mistakes show a message, and confirming it
                // zeroes the score and calls setState(8).
                if (board.mistakes >= 1 && !flag) {
                    this.handleSkipKey();
                    this.message = this.strings[board.mistakes == 1 ? 155 : 98];
                    this.paintDialog(bufferImage, null, STYLE_SMALL, alignTop);
                    this.drawSoftKeys(screenGraphics, null, this.strings[102]);
                    this.drawOverlay(null, null, null, false);
                    if ((pressedKeys & 526352) != 0) {
                        board.score = 0;
                        this.setState(8);
                    }
                } else if (board.mistakes != 1 || !flag) {
                    this.message = this.strings[178];
                    if (board.mistakes > 1 && flag) {
                        this.message = this.strings[177];
                    } else if (board.mistakes == 0) {
                        this.message = this.strings[178];
                    }

                    this.handleSkipKey();
                    this.paintDialog(bufferImage, null, STYLE_SMALL, alignTop);
                    this.drawSoftKeys(screenGraphics, null, this.strings[102]);
                    if ((pressedKeys & 526352) != 0) {
                        bossPhase = false;
                        awaitingInput = true;
                        this.setControlState(1);
                    }
                } else {
                    cursorY = 0;
                    cursorX = 0;
                    subState = 3;
                    this.setControlState(7);
                }

                try {
                    // Blocks the calling thread for 1.5 seconds on the first pass after the solved
                    // result was found, and then clears inGame so this happens once.
                    if (inGame) {
                        Thread.sleep(1500L);
                    }

                    inGame = false;
                } catch (Exception e) {
                    System.out.println("eroare la thread.sleep");
                }

                return;
            case 10:
                // Tutorial steps 3 and 12 move on by themselves 3000 ms after elapsedTicks. Other
                // steps wait for key bit 1048576.
                if (currentStep == 3 || currentStep == 12) {
                    if (elapsedMillis - this.elapsedTicks >= 3000L) {
                        waitTicks = 0L;
                        this.runCommand(currentStep + 1);
                        this.dirty = false;
                        charIndex = 0;
                        redrawNeeded = true;
                    }
                    return;
                }

                if ((pressedKeys & 1048576) != 0) {
                    System.out.println("MOTHER FUCKERYRRRRRRRRRRRRRRRRRR!");
                    if (currentStep < 47) {
                        this.runCommand(currentStep + 1);
                        this.dirty = false;
                        charIndex = 0;
                        return;
                    }

                    // After the last step, currentStep goes above 47, which stops updateHint, and
                    // full play is enabled.
                    ++currentStep;
                    this.setControlState(1);
                    awaitingInput = true;
                    autoFill = true;
                    boardActive = true;
                    this.boardChanged2 = true;
                    this.drawCommandBar();
                    gridLayer.drawAt(offGraphics, 32, 155, 8);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints every cell into offGraphics. Locked cells use style 1. Positive entries use style 5
     * when their bit in Board.errorMask is set, except on difficulty 3, and style 2 otherwise.
     * Negative cells get corner counts, and empty unlocked cells use style 0. A cell with fixed
     * below 0 and value 0 is not painted.
     */
    public final void drawBoard(boolean redraw) {
        for(int x = 0; x < 9; ++x) {
            for(int y = 0; y < 9; ++y) {
                if (board.fixed[x][y] > 0) {
                    this.paintCell(offGraphics, x, y, 1, redraw);
                } else if (board.cells[x][y] > 0) {
                    if ((Board.errorMask[(y * 9 + x) / 32] & 1 << (y * 9 + x) % 32) != 0 && difficulty != 3) {
                        this.paintCell(offGraphics, x, y, 5, redraw);
                    } else {
                        this.paintCell(offGraphics, x, y, 2, redraw);
                    }
                } else if (board.cells[x][y] < 0) {
                    this.paintCornerCounts(x, y);
                } else if (board.fixed[x][y] == 0) {
                    this.paintCell(offGraphics, x, y, 0, redraw);
                }
            }
        }

    }

    /**
     * Plays the banner animation cell at the cursor, with keep making it loop. In note modes,
     * animation 9 is skipped, and 16 and 12 become 20+inputMode and 24+inputMode, so inputMode 2
     * turns 16 into 22.
     */
    public final void showCursor(int cell, boolean keep) {
        if (this.inputMode < 4) {
            if (cell == 9) {
                return;
            }

            if (cell == 16) {
                cell = 20 + this.inputMode;
            } else if (cell == 12) {
                cell = 24 + this.inputMode;
            }
        }

        // Animations 9, 11 and 10 each come with a sound. 9 picks between sounds 7 and 8 using
        // Board.lastEntryOk, with difficulty 3 always getting 8, and 10 returns early in note
        // modes without changing the animation.
        if (cell == 9) {
            playSound(Board.lastEntryOk && difficulty != 3 ? 7 : 8);
        } else if (cell == 11) {
            playSound(6);
        } else if (cell == 10) {
            if (this.inputMode != 4) {
                return;
            }

            playSound(9);
        }

        bannerMenu.loop = keep;
        bannerMenu.setAnimation(cell);
        bannerMenu.setPosition(this.cellX[cursorX], this.cellY[cursorY]);
    }

    /**
     * Per-tick timers for subState. 1 turns off autoPlay. 2 highlights the related cells and
     * returns to cursor state when waitTicks reaches 39. 3 counts blinkTimer down to 0 and
     * reloads it with 40, a cycle of 41 ticks.
     */
    public final void updateKeyTimer() {
        switch(subState) {
            case 1:
                autoPlay = false;
                break;
            case 2:
                if (waitTicks == 39L) {
                    this.highlightRelated(cursorX, cursorY, true);
                    this.setControlState(1);
                    return;
                }
                break;
            case 3:
                if (this.blinkTimer-- == 0) {
                    this.blinkTimer = 40;
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Anchor 20 is Graphics.TOP|LEFT. The clip is reset first so earlier clipping cannot cut off
     * the text, and the elapsed time is not shown on difficulty 7.
     */
    public final void drawTimer() {
        screenGraphics.setClip(0, 0, 240, 304);
        if (difficulty != 7) {
            labelFont.drawString(screenGraphics, this.formatTime(elapsedMillis / 1000L), 175, 13, 20);
        }

        labelFont.drawString(screenGraphics, this.strings[131] + ":" + board.score, 8, 13, 20);
    }


}
