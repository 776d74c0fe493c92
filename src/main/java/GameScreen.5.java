/*
 * Drives the screen for menus, info pages and in-game turns, drawing into the shared static
 * screenGraphics. Navigation state lives in targetScreen, menuCursor and the packed menuEntries
 * table: each screen id is a base index, its rows follow it, and a row keeps a string index in its
 * low byte. setMenu fills titleText2, messageBuffer, itemTexts and itemValues and sets
 * needsRedraw. renderScreen does a full repaint only while needsRedraw is set, then clears it and
 * adds per-frame effects. updateState runs one in-game frame, and runCommand moves a step script
 * forward through currentStep.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Values are 0xRRGGBB ints passed to Graphics.setColor; the code shown reads palette[16] for
     * separator lines and palette[18] for header, footer and band fills.
     */
    public static final int[] palette
            = {0xFFFFFF, 0xFF9D96, 0xCFDB99, 0xFF6C60, 0xA8E37A, 0xFFDFDC,
                0xFFBEB9, 0x7F7F7F, 0,
                0x638E29, 0xBD2800, 0xCDB0A8,
                0x1287FF, 0x77DD77,
                0x646665, 0x555555, 0xF78631,
                0x999999,
                0x106373, 0xB5C584, 0xDE0000, 0x249758, 0x106496,
                0xB7C864};

    /**
     * Frame counter used for blinking: the locked ranking text shows on 16 of every 24 ticks, and
     * the menu icon on 4 of every 8.
     */
    public static long elapsedTime;
    public boolean redrawAll, repaintPending, gridLinesOnly;
    public boolean active = true;
    public TextRenderer menuLayer, gameLayer;
    public Cursor boardView;

    private static boolean canvasReady;

    public String[] strings;

    /**
     * Bit mask of the keys held this frame; the code tests 0x101 and 0x4002 for menu sliding and
     * 0x100000 and 0x40000 in updateState, and any non-zero value resets the idle timer.
     */
    public static int pressedKeys = 0;
    public static int levelCount = 0;
    public static boolean redrawNeeded;
    public static int gameState;
    public static int difficulty = 1;
    public int currentStep;
    public static Board board = new Board();
    public static Graphics screenGraphics;
    public static Image bufferImage;
    public static Graphics offGraphics;
    public Image backImage, overlayImage;

    /**
     * Bit n unlocks ranking entry n, so 0x7F unlocks entries 0 to 6; bits 0x2000 and 0x4000 gate
     * menu rows 53 and 54.
     */
    public static int unlockMask = 0x7F;
    public int[] gamesStarted, gamesCompleted, bestTimesSec, totalTimes, timesForAverage, totalHints, averageScores;

    public byte cursorStyle, digitStyle, delayTicks;
    public static TextRenderer textRenderer, bigFont, hintFont, gridLayer;
    public static Cursor bannerMenu;
    public static boolean confirmPressed, showHint, showCursorBands, inputEnabled = false, awaitingInput, autoFill,
            done, gameRunning, controlsHidden;
    /**
     * Each screen id is a base index into menuEntries, and its rows sit in the entries that follow;
     * a base plus the row count plus one gives the next id. For example, SCREEN_HELP = MENU_LEVELS
     * + 6 + 1 leaves entries MENU_LEVELS+1 to MENU_LEVELS+6 for six rows.
     */
    public final static int MENU_SKILLS = 8 + menuRoot + 1, MENU_OPTIONS = MENU_SKILLS + 6 + 1, SCREEN_RESULTS = menuOffsetG + 3 + 1, SCREEN_LEVELS = menuOffsetP + 5 + 1, MENU_LEVELS = SCREEN_LEVELS + 8 + 1, SCREEN_HELP = MENU_LEVELS + 6 + 1, SCREEN_STAGE = SCREEN_HELP + 1 + 1, SCREEN_RANKING = menuConfirm + 2 + 1, SCREEN_DETAIL = menuPreviewBase + 1, SCREEN_CREDITS = menuAbout + 6 + 1, SCREEN_OPTIONS = menuExit + 2 + 1, SCREEN_PROMPT = SCREEN_OPTIONS + 1 + 1;
    public static int[] menuEntries = buildMenuTable();

    /**
     * menuItemCount is the row count of the current menu, used in paintMenu to wrap row indices.
     */
    public static int targetScreen, previousMenu, menuCursor, optionValue, menuItemCount;

    public boolean bannerLoaded;
    public String titleText2, messageBuffer;
    public String[] itemTexts, itemValues;
    public boolean needsRedraw, active2;
    /**
     * cursorPosition and lastSelectedIndex record the screen and item last applied by setMenu;
     * slideOffset is the pixel offset of the menu slide, halved every paint.
     */
    public int cursorPosition, lastSelectedIndex, slideOffset;
    /**
     * 9x9 grids that drawBoard shows in place of the live board.
     */
    public short[][] cellFlags, cellValues;
    public static int cursorX, cursorY;
    public short cellX[], cellY[];
    public static int controlState;
    public int stageImage;
    public static int subState;
    public static long elapsedMillis;
    public boolean bossMode, autoExitArmed;
    public int inputMode, undoState, undoX, undoY, undoValue;
    public static int BUTTON_STYLE_ALT = 5, LAYER_NONE = 0;
    public long elapsedTicks;
    /**
     * lastCheckTime is when a key was last seen, for the idle check; paintMenu reuses deltaTime as
     * the x position of a scrolling label.
     */
    public static long lastCheckTime, deltaTime;

    /**
     * Returns to the parent of targetScreen, or changes state directly for the two top menus, and
     * always forces a full repaint.
     */
    public final void goToMainMenu() {
        System.out.println("this is back to main menu" + targetScreen);

        // The off-screen Graphics is dropped when leaving the results, help or stage screens,
        // unless gameState is 10.
        if ((gameState != 10) && ((targetScreen == SCREEN_RESULTS) || (targetScreen == SCREEN_HELP) || (targetScreen == SCREEN_STAGE))) {
            offGraphics = null;
        }

        // Without profile data the levels screen is replaced by the prompt screen.
        if (targetScreen == SCREEN_LEVELS) {
            if (!Profile.hasData) {
                targetScreen = SCREEN_PROMPT;
            } else {
                targetScreen = SCREEN_LEVELS;
            }
        }

        // This runs after the levels check, so a results screen redirected here to SCREEN_LEVELS
        // is not sent on to the prompt in the same call.
        if (targetScreen == SCREEN_RESULTS && !Profile.hasData) {
            targetScreen = SCREEN_LEVELS;
        }

        // The two top menus have no parent entry; they leave by setState (19 or 7) and restart the
        // frame count.
        if (targetScreen != MENU_SKILLS && targetScreen != MENU_OPTIONS) {
            // the entry holds the parent screen in bits 8..15 and its cursor from bit 16 up
            if ((menuEntries[targetScreen] >> 8) != 0) {
                int parentScreen;

                // While a game is running, going back to the levels screen uses its MENU_LEVELS
                // variant.
                if ((parentScreen = (menuEntries[targetScreen] >> 8) & 0xff) == SCREEN_LEVELS && gameRunning) {
                    parentScreen = MENU_LEVELS;
                }

                // An entry of 0x030500 gives parent 5 and row 3. The row is set after enterScreen
                // so the restored position wins over whatever enterScreen leaves in menuCursor.
                int parentRow = menuEntries[targetScreen] >> 16;
                enterScreen(parentScreen);
                menuCursor = parentRow;
            }
        } else {
            if (targetScreen == MENU_SKILLS) {
                setState(19);
            } else {
                setState(7);
            }

            previousMenu = 0;
        }

        needsRedraw = true;
        active2 = true;
    }

    /**
     * Turns seconds into mm:ss; for example, 125 gives 2 minutes and 5 seconds, shown as "02:05".
     * From 60000 seconds (1000 minutes) up it shows "999+", except on the results screen.
     */
    public final String formatTime(long totalSeconds) {
        int minutes = (int) (totalSeconds / 60L), seconds = (int) (totalSeconds % 60L);

        if (minutes >= 1000 && targetScreen != SCREEN_RESULTS) {
            return "999+";
        }

        return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
    }

    /**
     * Loads the texts for the given screen and item. Calling again with the same pair does nothing,
     * and screen = -1 only records the pair and clears itemValues.
     */
    public final void setMenu(int screen, int item) {
        if (cursorPosition == screen && item == lastSelectedIndex) {
            return;
        }

        if (screen != -1) {
            // Text-page screens draw over overlayImage; renderScreen also uses this flag to put
            // the message at y 46 instead of 266.
            bannerLoaded = screen == SCREEN_HELP || screen == SCREEN_RESULTS || screen == SCREEN_CREDITS || screen == SCREEN_OPTIONS;

            if (screen == SCREEN_HELP) {
                titleText2 = strings[125];
                // Only items 0 to 2 set itemTexts; other items keep the itemTexts left from
                // before.
                messageBuffer = strings[109 + item];

                if (item == 0) {
                    itemTexts = new String[]{strings[56]};
                } else if (item == 1) {
                    itemTexts = new String[]{strings[57]};
                } else if (item == 2) {
                    itemTexts = new String[]{strings[58]};
                }
            }

            if (screen == SCREEN_RESULTS) {
                // Seven label rows (strings 112 to 118) pair one-to-one with the seven values
                // drawn in a right column.
                itemValues = new String[7];
                titleText2 = strings[62];
                messageBuffer = strings[50 + item];
                itemTexts = new String[]{strings[112], strings[113], strings[114], strings[115],
                    strings[116], strings[117], strings[118]};
                itemValues[0] = formatTime(totalTimes[item]);
                itemValues[1] = new StringBuffer().append(gamesStarted[item]).append("").toString();
                itemValues[2] = new StringBuffer().append(gamesCompleted[item]).append("").toString();

                // Average time is the total divided by the count, with a zero count giving 0;
                // timesForAverage 300 over gamesCompleted 4 gives 75, shown as "01:15".
                int seconds = gamesCompleted[item] > 0 ? timesForAverage[item] / gamesCompleted[item] : 0;
                itemValues[3] = formatTime(seconds);
                itemValues[4] = new StringBuffer().append(totalHints[item]).append("").toString();

                seconds = bestTimesSec[item];
                // A best time of 0 counts as no record and shows strings[107] instead of a time.
                itemValues[5] = seconds == 0 ? strings[107] : formatTime(seconds);
                itemValues[6] = new StringBuffer().append(averageScores[item]).append("%").toString();
            }

            if (screen == SCREEN_STAGE) {
                titleText2 = strings[123];
                // The item index becomes a letter: 0 gives 'A', and 2 gives 'C'.
                messageBuffer = new StringBuffer().append(strings[80]).append(' ').append((char) (65 + item)).toString();
                itemTexts = null;
            }

            if (screen == SCREEN_RANKING) {
                titleText2 = strings[105];

                // Ranking items are numbered in three groups: 0 to 3 become 1 to 4 with
                // strings[151], 4 to 10 become 1 to 7 with strings[152], and the rest start again
                // at 1 with strings[153]. For example, item 5 gives strings[152] followed by " 2".
                if (item + 1 <= 4) {
                    messageBuffer = new StringBuffer().append(strings[151]).append(" ").append(item + 1).toString();
                } else if (item + 1 <= 11) {
                    messageBuffer = new StringBuffer().append(strings[152]).append(" ").append(item + 1 - 4).toString();
                } else {
                    messageBuffer = new StringBuffer().append(strings[153]).append(" ").append(item + 1 - 11).toString();
                }

                itemTexts = null;
            }

            if (screen == SCREEN_DETAIL) {
                titleText2 = strings[124];
                messageBuffer = new StringBuffer().append(strings[127]).append(" ").append(item + 1).toString();
                itemTexts = null;
            }

            if (screen == SCREEN_PROMPT) {
                // The top byte of the selected row's entry is a base index; adding optionValue + 1
                // picks the entry whose value is the title's string index.
                titleText2 = strings[menuEntries[(menuEntries[targetScreen + menuCursor + 1] >> 24)
                        + optionValue + 1]];
            }

            if (screen == SCREEN_CREDITS || screen == SCREEN_OPTIONS) {
                titleText2 = screen == SCREEN_OPTIONS ? strings[197] : strings[183];
                messageBuffer = item == 0 ? strings[135] : strings[136];
                itemTexts = new String[1];
                // The single line is the string named by the low byte of the screen's first row
                // entry.
                itemTexts[0] = strings[menuEntries[targetScreen + 1] & 0xff];
            }
        }

        // Only the results screen keeps values, so the right-hand column is drawn there alone.
        if (screen != SCREEN_RESULTS) {
            itemValues = null;
        }

        cursorPosition = screen;
        lastSelectedIndex = item;
        needsRedraw = true;
        active2 = true;
    }

    /**
     * Full repaint while needsRedraw is set, then per-frame overlays: the locked-ranking blink and
     * the animated message row.
     */
    public final void renderScreen() {
        // True for a locked ranking entry: with unlockMask 0x7F, entry 7 tests bit 0x80, finds it
        // clear and is locked.
        boolean rankingLocked = ((1 << lastSelectedIndex) & unlockMask) == 0 && cursorPosition == SCREEN_RANKING;
        int messageY = bannerLoaded ? 46 : 266;

        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 240, 304);

            // Unlocked ranking, detail and stage screens show a full picture; text-page screens
            // show overlayImage instead.
            if ((cursorPosition == SCREEN_RANKING && !rankingLocked)
                    || cursorPosition == SCREEN_DETAIL || cursorPosition == SCREEN_STAGE) {
                // repaintPending makes the ranking picture reload even though one is already held.
                if ((cursorPosition == SCREEN_RANKING) && repaintPending) {
                    backImage = null;

                    loadResource(0);
                }

                // Any exception while loading or drawing the picture is swallowed, and the rest of
                // the repaint still runs.
                try {
                    if (backImage == null) {
                        chooseDirection();

                        // Detail and stage screens load stageImage, and ranking loads the picture
                        // numbered by the selected entry.
                        backImage = createImage(0
                                + (cursorPosition != SCREEN_RANKING ? stageImage : lastSelectedIndex), 0);
                        redrawNeeded = true;
                    }

                    System.gc();

                    if (cursorPosition == SCREEN_STAGE) {
                        // digitStyle is saved and put back so that loadDigitFont cannot leave it changed.
                        byte savedDigitStyle = digitStyle;

                        if (repaintPending) {
                            loadDigitFont((byte) lastSelectedIndex);
                        }

                        digitStyle = savedDigitStyle;
                    }

                    Thread.yield();
                    // The picture is clipped to the band y 33 to 257, between header and footer;
                    // anchor 20 is TOP|LEFT.
                    screenGraphics.setClip(0, 33, 240, 225);
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                    screenGraphics.setClip(0, 0, 240, 304);
                } catch (Exception e) {
                }
            } else if (bannerLoaded) {
                loadAboutImage();
                screenGraphics.setClip(0, 0, 240, 304);
                screenGraphics.drawImage(overlayImage, 0, 0, 20);
            }

            if (cursorPosition == SCREEN_STAGE) {
                drawBoard();
            } else if (cursorPosition == SCREEN_DETAIL) {
                drawBoard();
            } else if (itemTexts != null) {
                for (int row = 0; row < itemTexts.length; row++) {
                    // Rows start at y 80 and are 23 px apart; credits and options centre them at x
                    // 120, and other screens start them at x 10.
                    textRenderer.drawTextBlock(screenGraphics, itemTexts[row], cursorPosition != SCREEN_CREDITS
                            && cursorPosition != SCREEN_OPTIONS ? 10 : 120, 80 + row * 23, (cursorPosition != SCREEN_CREDITS
                            && cursorPosition != SCREEN_OPTIONS ? 4 : 1) | 0x10);

                    if (itemValues != null) {
                        // The value for each row is drawn at x 230 on the same line.
                        textRenderer.drawString(screenGraphics, itemValues[row], 230, 80 + row * 23, 24);
                    }
                }
            }

            screenGraphics.setClip(0, 0, 240, 304);

            // Screens other than text pages get the band background, then a filled header (y 0 to
            // 31) and footer (y 259 to 303) and the separator line at y 258.
            if (!bannerLoaded) {
                screenGraphics.setClip(0, 33, 240, 225);

                // The detail screen takes the background flag from its item (index above 2), the
                // same rule drawBoard uses for gridLinesOnly.
                drawBackground(screenGraphics, cursorPosition == SCREEN_DETAIL ? lastSelectedIndex > 2 : gridLinesOnly);

                // Only the last ranking entry (delayTicks - 1) gets the extra frame 67.
                if (lastSelectedIndex == delayTicks - 1 && cursorPosition == SCREEN_RANKING) {
                    gridLayer.drawFrame(screenGraphics, 67, 230, 249);
                }

                screenGraphics.setClip(0, 0, 240, 304);
                screenGraphics.setColor(palette[18]);
                screenGraphics.fillRect(0, 0, 240, 32);
                screenGraphics.fillRect(0, 259, 240, 45);
                screenGraphics.setColor(palette[16]);
                screenGraphics.setColor(palette[16]);
                screenGraphics.drawLine(0, 258, 241, 258);
            }

            screenGraphics.setColor(palette[16]);
            screenGraphics.drawLine(0, 32, 241, 32);
            textRenderer.drawString(screenGraphics, titleText2, 120, 10, 5);
            screenGraphics.setColor(0xffffff);
            // The left key label is hidden on the results screen and for a locked ranking entry.
            drawSoftKeys(screenGraphics, strings[103],
                    cursorPosition != SCREEN_RESULTS && !rankingLocked ? strings[102] : null);
            redrawNeeded = true;
            // Clearing these makes the next frames skip the full repaint until setMenu or
            // goToMainMenu sets needsRedraw again.
            needsRedraw = false;
            repaintPending = false;
        }

        // A locked entry repaints its band every frame, so the blinking text disappears cleanly.
        if (cursorPosition == SCREEN_RANKING && rankingLocked) {
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, 33, 240, 226);
            gridLayer.drawFrame(screenGraphics, 75, 109, 102);

            // Text shows on ticks 8 to 23 of every 24, which is on for 16 ticks and off for 8.
            if ((elapsedTime % 24L) > 7L) {
                textRenderer.drawTextBlock(screenGraphics, strings[154 + lastSelectedIndex], 120, 148, 17);
            }
        }

        if (messageBuffer != null) {
            textRenderer.drawString(screenGraphics, messageBuffer, 120, messageY, 17);
        }

        // The side patches at x 30 and x 187 are wiped each frame, with a fill or a piece of
        // overlayImage, before frame 60 + (elapsedTime % 6) / 2 draws; that frame cycles 60, 60,
        // 61, 61, 62, 62.
        if (messageBuffer != null) {
            if (!bannerLoaded) {
                screenGraphics.setColor(palette[18]);
                screenGraphics.fillRect(30, messageY, 20, 9);
                screenGraphics.fillRect(187, messageY, 20, 9);
            } else {
                screenGraphics.setClip(30, messageY, 20, 9);
                screenGraphics.drawImage(overlayImage, 0, 0, 20);
                screenGraphics.setClip(187, messageY, 20, 9);
                screenGraphics.drawImage(overlayImage, 0, 0, 20);
            }

            screenGraphics.setClip(0, 0, 240, 304);
            gridLayer.drawFrame(screenGraphics, 60 + (int) elapsedTime % 6 / 2, 120, messageY);
        }
    }

    /**
     * Labels equal to strings[102] or strings[103] draw as frames 78 or 76, and any other label
     * draws as text.
     */
    public final void drawSoftKeys(Graphics graphics, String rightLabel, String leftLabel) {
        textRenderer.setStyle(0);

        if (leftLabel != null) {
            if (leftLabel.equals(strings[102])) {
                gridLayer.drawFrame(graphics, 78, 16, 302);
            } else if (leftLabel.equals(strings[103])) {
                gridLayer.drawFrame(graphics, 76, 16, 302);
            } else {
                textRenderer.drawString(graphics, leftLabel, 2, 302, 36);
            }
        }

        if (rightLabel != null) {
            if (rightLabel.equals(strings[102])) {
                gridLayer.drawFrame(graphics, 78, 239, 304);

                return;
            }

            if (rightLabel.equals(strings[103])) {
                gridLayer.drawFrame(graphics, 76, 239, 304);

                return;
            }

            textRenderer.drawString(graphics, rightLabel, 238, 302, 40);
        }
    }

    /**
     * Draws the scrolling menu wheel; it loads backImage, gameLayer and boardView the first time
     * they are needed, then draws the rows of targetScreen around menuCursor.
     */
    public final void paintMenu() {
        // The banner cursor is set up only once, when its animation is not yet 18.
        if (bannerMenu.animation != 18) {
            bannerMenu.setAnimation(18);
            bannerMenu.visible = true;
            bannerMenu.setPosition(120, 227);
        }

        refreshMenu();

        try {
            if (needsRedraw) {
                if (backImage == null) {
                    backImage = createImage(3, 3);
                    System.gc();
                    redrawNeeded = true;
                }

                if (gameLayer == null) {
                    gameLayer = new TextRenderer();

                    readChunkInto(4, gameLayer, 3);
                    gameLayer.setRegion(0, 0, -1, -1);
                    gameLayer.setRegion(0, 0, -1, -1);
                    boardView = new Cursor(gameLayer);
                    boardView.setAnimation(0);
                    boardView.setPosition(120, 148);
                    boardView.visible = true;
                    System.gc();
                    redrawNeeded = true;
                }
            }
        } catch (Exception e) {
        }

        if (hintFont.state != 0) {
            hintFont.setStyle(11);
            hintFont.setRegion(0, 0, -1, -1);
            hintFont.setMode(1);
            redrawNeeded = true;
        }

        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.drawImage(backImage, 0, 0, 20);
        boardView.paint(0, 11, 0, true);
        // Menu rows are clipped to the band from y 208 to y 254.
        screenGraphics.setClip(0, 208, 240, 47);

        int highlightRow = menuCursor;

        // A slide starts only when none is running. Halving at the end of the paint takes 8
        // through 4, 2, 1 to 0, and -8 through -4, -2, -1 to 0, so a slide lasts four frames.
        if ((pressedKeys & 0x101) != 0 && slideOffset == 0) {
            slideOffset = -8;
        }

        if ((pressedKeys & 0x4002) != 0 && slideOffset == 0) {
            slideOffset = 8;
        }

        // While the offset is above 4 in size, the highlight moves to the row the slide heads
        // toward.
        if (slideOffset > 4) {
            highlightRow = menuCursor - 1;
        }

        if (slideOffset < -4) {
            highlightRow = menuCursor + 1;
        }

        // Three rows (-1 to 1) are drawn at rest and five (-2 to 2) while sliding, 16 px apart
        // around y 227.
        for (int rowOffset = slideOffset == 0 ? -1 : -2; rowOffset < (slideOffset == 0 ? 2 : 3); rowOffset++) {
            TextRenderer rowFont = rowOffset == highlightRow - menuCursor ? textRenderer : hintFont;

            if (rowOffset == highlightRow - menuCursor) {
                rowFont.setStyle(0);
            }

            // Adding menuItemCount keeps the index from going negative; with menuItemCount 5 and menuCursor 0,
            // row -1 maps to (−1 + 5 + 0) % 5 = 4, the last row.
            int labelId = menuEntries[targetScreen + 1 + (rowOffset + menuItemCount + menuCursor) % menuItemCount] & 0xff;
            String label = strings[labelId];

            // On the levels screen, row 134 shows strings[135] or strings[136] after it, chosen by
            // showHint.
            if (targetScreen == SCREEN_LEVELS && labelId == 134) {
                label = new StringBuffer().append(label).append(": ").append(showHint ? strings[135] : strings[136]).toString();
            }

            int labelX = 120;
            int labelY = 227 + slideOffset + rowOffset * 16;

            // halfWidth is half the label width, plus 34 when the icon is shown; at 119 or more,
            // the label counts as too wide for the band.
            if (labelId == 187) {
                int labelWidth = 0;
                int halfWidth = (labelWidth = textRenderer.stringWidth(strings[187])) >> 1;
                halfWidth += !controlsHidden ? 34 : 0;
                boolean tooWide = halfWidth >= 119;

                if (rowOffset == highlightRow - menuCursor) {
                    if (!controlsHidden && (int) (elapsedTime % 8L) < 4) {
                        // The blinking icon frame 81 goes at x 208 for a wide label, and just past
                        // the label's right end otherwise.
                        gridLayer.drawFrame(screenGraphics, 81, tooWide ? 208 : 120 + (labelWidth >> 1) + 3, -6 + labelY);
                    }

                    rowFont.setStyle(20);

                    // a label too wide for the band scrolls back and forth
                    if (tooWide) {
                        // The centre moves 3 px per frame, and awaitingInput serves as the
                        // direction (true means leftward). The label turns when its left edge
                        // reaches x 41 or its right edge reaches x 199, and drawing is clipped to
                        // x 35 to 204.
                        deltaTime += (long) ((awaitingInput ? -1 : 1) * 3);

                        if ((!awaitingInput && (deltaTime - (labelWidth >> 1)) >= 41L)
                                || (awaitingInput && (deltaTime + (labelWidth >> 1)) <= 199L)) {
                            awaitingInput = !awaitingInput;
                        }

                        labelX = (int) deltaTime;
                        screenGraphics.setClip(35, 208, 170, 47);
                    }
                } else {
                    // An unselected label resets to the centre, moving left, so the scroll starts
                    // fresh when it is selected.
                    deltaTime = 120L;
                    awaitingInput = true;
                }
            }

            rowFont.drawString(screenGraphics, label, labelX, labelY, 3);

            // Highlighted rows 53 and 54 get lock frame 74 while their unlock bit is clear.
            if ((rowOffset == highlightRow - menuCursor) && (((labelId == 53) && (0x2000 & unlockMask) == 0)
                    || ((labelId == 54) && (0x4000 & unlockMask) == 0))) {
                gridLayer.drawFrame(screenGraphics, 74, 37, -8 + labelY);
            }
        }

        textRenderer.setStyle(0);
        screenGraphics.setClip(0, 0, 240, 304);
        bannerMenu.paint(0, 0, 0, true);
        slideOffset /= 2;
        // Screen 8 shows no right key label.
        drawSoftKeys(screenGraphics, targetScreen == 8 ? null : strings[103], strings[102]);
        needsRedraw = false;
    }

    /**
     * Darkens backImage by drawing black lines on every second row, then draws a band with the
     * message and labels for the left and right keys at y 262.
     */
    public final void drawDialog(String text, String leftLabel, String rightLabel, int bandColor) {
        screenGraphics.setClip(0, 0, 240, 304);
        screenGraphics.drawImage(backImage, 0, 0, 20);
        screenGraphics.setColor(0);

        for (int y = 0; y <= 304; y += 2) {
            screenGraphics.drawLine(0, y, 240, y);
        }

        paintBand(152, 112, bandColor);

        if (text != null) {
            textRenderer.drawTextBlock(screenGraphics, text, 120, 160, 17);
        }

        if (leftLabel != null) {
            textRenderer.drawString(screenGraphics, leftLabel, 2, 262, 36);
        }

        if (rightLabel != null) {
            textRenderer.drawString(screenGraphics, rightLabel, 238, 262, 40);
        }
    }

    /**
     * Points board.cells at cellValues during the loop so paintCell draws this screen's grid, and
     * puts the live grid back afterward.
     */
    public final void drawBoard() {
        Graphics graphics = screenGraphics;
        short[][] liveCells = board.cells;
        board.cells = cellValues;
        graphics.setClip(0, 32, 240, 227);
        byte savedCursorStyle = cursorStyle;

        if (cursorPosition == SCREEN_DETAIL) {
            cursorStyle = (byte) lastSelectedIndex;
            gridLinesOnly = cursorStyle > 2;
            // For the detail screen, the cell style follows the item: index 4 gives gridLinesOnly true
            // and active false. The old style is restored after the loop.
            active = cursorStyle % 3 == 0;
        }

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                int cellStyle;

                // Style 0 is empty and 1 is a cell with a positive flag. Otherwise style 2 is
                // drawn only when the low 5 bits of the flag equal the value, and style 5 when
                // they differ. For example, value 3 with flag -29 gives 2, and a flag of 0 gives
                // 5.
                if (cellValues[x][y] > 0) {
                    if (cellFlags[x][y] > 0) {
                        cellStyle = 1;
                    } else if (cellValues[x][y] != (cellFlags[x][y] & 0x1f)) {
                        cellStyle = 5;
                    } else {
                        cellStyle = 2;
                    }
                } else {
                    cellStyle = 0;
                }

                paintCell(graphics, x, y, cellStyle, true);
            }
        }

        if (cursorPosition == SCREEN_DETAIL) {
            cursorStyle = savedCursorStyle;
            gridLinesOnly = cursorStyle > 2;
            active = cursorStyle % 3 == 0;
        }

        board.cells = liveCells;
    }

    /**
     * Runs one in-game frame: it handles either the swap-back key or normal input, then draws the
     * frame, stage and cursor, then checks for idle time.
     */
    public final void updateState() {
        System.out.println("s_iGameMode=" + difficulty
                + "s_iControlState=" + controlState);

        // Key bit 0x100000 acts only when undoState is non-zero and controlState is 1, 8, or 3 with
        // subState other than 1.
        if (((pressedKeys & 0x100000) != 0) && (undoState != 0)
                && ((controlState == 1) || ((controlState == 3) && (subState != 1)) || (controlState == 8))) {
            System.out.println("step1");

            // The command bar is redrawn only when autoFill is on and inputMode actually changes to
            // 4.
            if (autoFill && inputMode != 4) {
                inputMode = 4;
                drawCommandBar();
            }

            inputMode = 4;
            // The highlight moves from the old cursor cell to the stored cell (undoX, undoY).
            highlightRelated(cursorX, cursorY, false);
            cursorX = undoX;
            cursorY = undoY;
            highlightRelated(cursorX, cursorY, true);

            // The stored value goes back into that cell and the cell's current value becomes the
            // new undoValue, so pressing again swaps them back. A negative stored value first
            // clears the cell to 0.
            int storedValue = undoValue;
            int previousUndoState = undoState;
            undoValue = board.cells[cursorX][cursorY];
            undoState = 1;

            if (storedValue >= 0) {
                setCell(undoX, undoY, storedValue);
            } else {
                setCell(undoX, undoY, 0);
                setCell(undoX, undoY, storedValue);
            }

            // undoState becomes 1, or 2 if it was 1 before, and the next state is 1 for a negative
            // stored value and 8 otherwise.
            if (previousUndoState == 1) {
                undoState = 2;
            }

            setControlState(storedValue < 0 ? 1 : 8);
            showCursor(0, true);
        } else {
            System.out.println("step2");

            if (controlState == 10 && keyMap[currentStep] >= 0) {
                handleSkipKey();
            }

            handleInput();

            if (difficulty == 5) {
                updateHint();
            }

            updateKeyTimer();
        }

        if ((pressedKeys & 0x40000) != 0 && autoFill) {
            drawCommandBar();
        }

        // States 9 and 10 skip the frame and cursor drawing; the cursor is also hidden in state 1
        // while gameState is 8.
        if (controlState != 9 && controlState != 10) {
            renderFrame();
        }

        if (difficulty == 5 && controlState == 10) {
            drawTransitionStep();
        }

        paintStage();

        if (controlState != 9 && controlState != 10 && (controlState != 1 || gameState != 8)) {
            drawCursor();
        }

        // Whole seconds are compared, so the check needs at least 6000 ms without keys: 5999 ms
        // gives 5, which is not above 5. The record-store call then runs once, because
        // autoExitArmed is cleared.
        if (pressedKeys != 0) {
            System.out.println("step3");
            lastCheckTime = elapsedMillis;
        } else if ((((elapsedMillis - lastCheckTime) / 1000L) > 5L) && autoExitArmed) {
            lastCheckTime = elapsedMillis;
            accessRecordStore(2);
            autoExitArmed = false;
        }
    }

    /**
     * Runs the given step of a scripted sequence and records it as currentStep. Cases that pass to
     * another step return early, so currentStep becomes that step instead.
     */
    public final void runCommand(int step) {
        switch (step) {
            case 37:
                drawCommandLabels(null, null, null, true);
                setControlState(1);
                break;
            case 12:
                elapsedTicks = elapsedMillis;
                break;
            case 18:
            case 10:
                // Restores a strip 253 by 69 px from bufferImage, starting 4 px above and left of
                // the first cell.
                screenGraphics.setClip(cellX[0] - 4, cellY[0] - 4, 253, 69);
                screenGraphics.drawImage(bufferImage, 0, 0, 20);
                screenGraphics.setClip(0, 0, 240, 304);
                break;
            case 3:
                // Restores a 92 by 92 px block, repaints the whole 9x9 region and starts the step
                // timer.
                screenGraphics.setClip(cellX[0] - 4, cellY[0] - 4, 92, 92);
                screenGraphics.drawImage(bufferImage, 0, 0, 20);
                screenGraphics.setClip(0, 0, 240, 304);
                paintRegion(0, 0, 8, 8, 0, false, LAYER_NONE);
                elapsedTicks = elapsedMillis;
                break;
            // Each of these steps sets one fixed cell and paints it to the off-screen Graphics.
            case 22: // '\026'
                setCell(2, 2, 1);
                paintCell(offGraphics, 2, 2, 2, false);
                break;
            case 34:
                showCursor(0, true);
                highlightRelated(cursorX, cursorY, true);
                setControlState(1);
                break;
            // The first call sets bossMode; a later call with bossMode set passes on to step 42,
            // which has no case here and only records currentStep.
            case 41:
                if (bossMode) {
                    runCommand(42);
                    return;
                } else {
                    bossMode = true;
                }

                break;
            case 40:
                // Step 40 passes on to step 37 only when it directly follows step 39.
                if (currentStep == 39) {
                    runCommand(37);
                    return;
                }

                break;
            case 39:
                if (bossMode) {
                    runCommand(37);
                    return;
                } else {
                    bossMode = true;
                }

                break;
            case 26: // '\032'
                setCell(1, 2, 2);
                paintCell(offGraphics, 1, 2, 2, false);
                break;
            case 29: // '\035'
                setCell(0, 1, 9);
                paintCell(offGraphics, 0, 1, 2, false);
                break;
            case 43:
                drawCommandLabels(null, null, null, true);
                setControlState(1);
                break;
            // Resetting the clock also restarts the idle measure in updateState.
            case 47:
                elapsedMillis = 0L;
                break;
        }

        currentStep = step;
    }

}
