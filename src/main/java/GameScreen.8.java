/*
 * Draws a 9x9 board and its overlays onto a 240x304 canvas. renderFrame keeps an off-screen copy
 * of the board. It rebuilds that copy fully when it is missing or isSaving is set. Otherwise it
 * repaints only the cells queued in board.pendingCells or held by flash timers, then copies the
 * image to the screen. The cursor, viewport frame, menus, score dialog and scripted steps draw
 * straight onto screenGraphics over that copy, and several restore areas by re-blitting
 * offscreenImage. Most state is static and is shared through board, cursorX/cursorY and the
 * cellX/cellY pixel tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Colours are looked up only by position; the menu and help screens use entry 18 for the fill
	 * and entry 16 for lines and the highlighted row.
	 */
	public static final int[] palette = new int[]{
	         16777215, 16752022, 13622169, 16739424,
	         11068282, 16768988, 16760505, 8355711,
	         0, 6524457, 12396544, 13480104,
	         1214463, 7855479, 6579813, 5592405,
	         16221745, 10066329, 1074035, 11912580,
	         14548992, 2398040, 1074326, 12044388
	};
	/**
	 * Every blink here uses bit 3 of this value: (elapsedTime & 15) > 7 holds for 8 of every 16
	 * ticks.
	 */
	public static long elapsedTime;
	public static int charIndex;

	/**
	 * When true, the next renderFrame clears it and rebuilds the whole off-screen image.
	 */
	private static boolean isSaving = false;
	public boolean ready;
	public boolean visible;
	public boolean boxFrameHidden;
	public boolean simpleFlash = true;
	public SpriteFont mainFont;
	public static boolean suspended;

	private static boolean[] pendingFlags = new boolean[]{
            false, false, false, false
    };

	public String[] strings;
	public static final String[] resourceFiles = {"/bg.dat", "/sound.dat", "/text.dat", "/res.dat", "/font.dat",
			"/win.dat", "/ad.dat"};
	public static int gameState;
	public static int difficulty = 1;
	public int currentStep;
	/**
	 * Shared by all drawing code; its viewCells, state and solution arrays are indexed
	 * [column][row].
	 */
	public static Board board = new Board();
	public static Graphics screenGraphics;
	/**
	 * Created once in renderFrame and reused afterwards; other methods restore screen areas by
	 * re-blitting it.
	 */
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public Image backgroundImage;
	public int[] rgbData;
	public byte controlScheme;
	public byte selectionFill;
	public static SpriteFont digitFont;
	public static SpriteFont textRenderer;
	public static SpriteFont hintFont;
	public static SpriteFont labelFont;
	public static SpriteFont gridLayer;
	public static CursorFrame bannerMenu;
	public String titleText;
	public String message;
	public static boolean showHint;
	public static boolean showCursorBands;
	public static boolean inputEnabled = false;
	public static boolean boardActive;
	public static boolean dirty3;
	public static int menuIndex;
	/**
	 * menuEntries holds blocks made of one header (low byte = entry count) followed by entries (low
	 * byte = string key). Each block therefore starts one header plus the previous block's entries
	 * later, so the skills block follows MENU_GAME's header and 8 entries.
	 */
	public static final int MENU_SKILLS = 8 + MENU_GAME + 1;
	/**
	 * Follows the skills block's header and its 6 entries.
	 */
	public static final int MENU_OPTIONS = MENU_SKILLS + 6 + 1;
	public static final int MENU_LEVELS = MENU_MODES + 8 + 1;
	public static int[] menuEntries = buildMenuData();
	public static int targetScreen;
	public static int menuCursor;
	public static int menuItemCount;
	public boolean needsRedraw;
	public boolean firstOverlayDraw;
	public static int cursorX;
	public static int cursorY;
	public static int boardLeft;
	public static int boardTop;
	public byte cursorDirX;
	public byte cursorDirY;
	public int magnitude3;
	public int diffSquare;
	/**
	 * -10000 is a sentinel meaning no corner-count repaint is queued; renderFrame resets it to
	 * this value every incremental frame.
	 */
	public int counterhypotenuse;
	public byte digit;
	/**
	 * Pixel origin of each column (cellX) and each row (cellY); every cell is drawn in a 23x23 box
	 * from these.
	 */
	public short[] cellX;
	public short[] cellY;
	public static int controlState;
	public int colorIndex;
	public static int bestScore;
	public static int subState;
	public boolean pendingReset;
	/**
	 * renderFrame changes 3 to 4 once the corner counts are painted while controlState is 8.
	 */
	public int hasTimer;
	public String hintString;
	public static long blinkTimer;
	public static int dialogOptionsStyle = 1;
	public static int dialogResultStyle = 2;
	public static int dialogDefaultStyle = 3;
	public static int dialogTop = 1;
	public static int dialogCenter = 2;
	public static int dialogBottom = 4;
	public static int dialogLow = 5;
	public Image frameImage;
	/**
	 * Indexed by colorIndex to colour the viewport frame.
	 */
	public static int[] themeColors = {12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159,
			14927682, 14869595, 10919935, 16050276, 14536535};
	public static int animFrame;
	/**
	 * The order matters because paintRegion compares these with < and >: NONE < HINT < MARK <
	 * SELECT.
	 */
	public static int LAYER_NONE = 0;
	public static int LAYER_HINT = 1;
	public static int LAYER_MARK = 2;
	public static int LAYER_SELECT = 3;

	public final void renderFrame() {
		if (offscreenImage == null || isSaving) {
			// rebuild the whole off-screen board image
			try {
				isSaving = false;
				if (offscreenImage == null) {
					// Created only once; later rebuilds repaint into the same image.
					offscreenImage = Image.createImage(240, 304);
				}
				offscreenGraphics = offscreenImage.getGraphics();

				paintScreen(offscreenGraphics);
				if (difficulty != 5 && difficulty != 7) {
					gridLayer.drawLayer(offscreenGraphics, 32, 155, 8);
				}
				drawBoard(false);
				// Related-cell highlighting is skipped only when controlState is 10 and difficulty
				// is 5 together.
				if (controlState != 10 || difficulty != 5) {
					highlightRelated(cursorX, cursorY, true);
				}
				offscreenGraphics.setClip(0, 0, 240, 304);
			} catch (Exception e) {
			}
		} else {
			// The cursor cell's entry is checked against the solution. A match repaints it with
			// style 1 and clears its Board flag, a non-zero mismatch uses style 5 and sets the
			// flag, and an empty cell is left alone.
			if (subState == 3 && controlState == 7) {
                boolean flash = gameState == 8;
				if (board.viewCells[cursorX][cursorY] == board.solution[cursorX][cursorY]) {
					paintCell(offscreenGraphics, cursorX, cursorY, 1, flash);
					Board.setFlag(cursorX, cursorY, false);
				} else if (board.viewCells[cursorX][cursorY] > 0) {
					paintCell(offscreenGraphics, cursorX, cursorY, 5, false);
					Board.setFlag(cursorX, cursorY, true);
				}
			}

			for (int i = 0; i < board.pendingCount; i++) {
				// Pending entries are flat indices with column = index % 9 and row = index / 9, so
				// 40 is cell (4,4).
				int sx = board.pendingCells[i] % 9;
				int sy = board.pendingCells[i] / 9;
				int type = 2;
				// Given cells (state > 0) use style 1. Otherwise the cell uses style 5 when its
				// bit in Board.bitmask is set (word index/32, bit index%32, e.g. 40 → word 1, bit
				// 8) and difficulty is not 3, and style 2 in every other case.
				if (board.state[sx][sy] > 0) {
					type = 1;
				} else if ((Board.bitmask[board.pendingCells[i] / 32] & (1 << (board.pendingCells[i] % 32))) != 0
						&& difficulty != 3) {
					type = 5;
				}
                paintCellState(offscreenGraphics, sx, sy, type);
			}
			// The queue is cleared here, so cells that expired timers queue below are repainted on
			// the next frame.
			board.pendingCount = 0;

			// Corner counts are painted once per queued request; while hasTimer is 4, only
			// negative requests get through.
			if (counterhypotenuse != -10000 && (hasTimer != 4 || counterhypotenuse < 0)) {
				paintCornerCounts(magnitude3, diffSquare);
				if (hasTimer == 3 && controlState == 8) {
					hasTimer = 4;
				}
			}
			counterhypotenuse = -10000;

			// timers hold pairs of (cell index, remaining flash frames)
			int timerTotal = board.timerCount;
			for (int i = 0; i < timerTotal; i++) {
				// With difficulty 3 the flash is skipped: the counter is zeroed so the cell
				// expires in this same frame.
				if (difficulty == 3) {
					board.timers[i * 2 + 1] = 0;
				} else {
					// The remaining count mod 7 picks the flash phase. With simpleFlash, phases
					// 0-3 give style 0 and phases 4-6 give style 5; otherwise phases 0..6 map to
					// styles 2,3,4,5,4,3,2.
					int phase = board.timers[i * 2 + 1] % 7;
					int npx = board.timers[i * 2] % 9;
					int npy = board.timers[i * 2] / 9;
					if (simpleFlash) {
						paintCell(offscreenGraphics, npx, npy, phase < 4 ? 0 : 5, true);
					} else {
						paintCell(offscreenGraphics, npx, npy, phase < 4 ? 2 + phase : 5 - (phase - 3), true);
					}
					board.timers[i * 2 + 1]--;
				}

				// An expired cell is queued for a plain repaint on the next frame and its timer
				// pair is removed.
				if (board.timers[i * 2 + 1] == 0) {
					board.pendingCells[board.pendingCount++] = board.timers[i * 2];
					board.removeTimer(i);
				}
			}

			screenGraphics.setClip(0, 0, 240, 304);
			// The board is copied to the screen only at this point; the dialog and outlines below
			// draw over it.
			screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			if (subState == 1) {
				message = null;
				paintDialog(offscreenImage, localizedString(75) + hintString, dialogDefaultStyle, dialogTop);
			}

			// The reset waits until input is enabled and the board is active.
			if (pendingReset && inputEnabled && boardActive) {
				board.resetPending();
				pendingReset = false;
			}

			if (board.hoverIndex != -1 && inputEnabled && subState == 0 && boardActive) {
				// The hover index is split the other way round from pendingCells: index / 9 is
				// used as the column (with cellX and against cursorX) and index % 9 as the row.
				int cy = board.hoverIndex / 9;
				int cx = board.hoverIndex % 9;
				// The hover outline is hidden while it sits on the cursor, unless controlState is
				// not 8 while hasTimer is 4.
				if (cy != cursorX || cx != cursorY || controlState != 8 && hasTimer == 4) {
					screenGraphics.setClip(0, 0, 240, 304);
					screenGraphics.setColor(0xADD6E7);
					// Two nested rectangles are drawn, inset 1 and 2 pixels inside the 23-pixel
					// cell.
					screenGraphics.drawRect(cellX[cy] + 1, cellY[cx] + 1, 20, 20);
					screenGraphics.drawRect(cellX[cy] + 2, cellY[cx] + 2, 18, 18);
				}
			}
		}
	}

	/**
	 * Outlines the cursor's column band and row band across the board, where left and top are the
	 * cursor cell's pixel origin; nothing is drawn unless showCursorBands is true.
	 */
	public final void drawViewportFrame(int left, int top) {
		if (!showCursorBands) {
			return;
		}
		screenGraphics.setColor(themeColors[colorIndex]);
		// Nine cells span 219 pixels (see drawTileOutline), so these 220-pixel rectangles,
		// starting one pixel early, cover the whole board length.
		screenGraphics.drawRect(left - 1, boardTop - 1, 24, 220);
		screenGraphics.drawRect(boardLeft - 1, top - 1, 220, 24);
		screenGraphics.drawLine(left - 1, boardTop - 2, left + 23, boardTop - 2);
		screenGraphics.drawLine(left - 1, boardTop + 219 + 1, left + 23, boardTop + 219 + 1);
		screenGraphics.drawLine(boardLeft - 2, top - 1, boardLeft - 2, top + 23);
		screenGraphics.drawLine(boardLeft + 219 + 1, top - 1, boardLeft + 219 + 1, top + 23);
		screenGraphics.drawLine(left - 2, boardTop - 1, left - 2, boardTop + 219 - 1);
		screenGraphics.drawLine(left + 23 + 1, boardTop - 1, left + 23 + 1, boardTop + 219 - 1);
		screenGraphics.drawLine(boardLeft - 1, top - 2, boardLeft + 219 - 1, top - 2);
		screenGraphics.drawLine(boardLeft - 1, top + 23 + 1, boardLeft + 219 - 1, top + 23 + 1);

		// diagonal highlight when the cursor sits on a main diagonal
		if (difficulty == 4 && (cursorX == cursorY || cursorX + cursorY == 8)) {
			// The main diagonal is the cells (i,i) and the anti-diagonal the cells (i,8-i). For
			// example, cursor (2,6) sums to 8 and boxes only the anti-diagonal, while (4,4) boxes
			// both.
			for (int i = 0; i < 9; i++) {
				if (cursorX == cursorY) {
					screenGraphics.drawRect(cellX[i] - 2, cellY[i] - 2, 26, 26);
					screenGraphics.drawRect(cellX[i] - 1, cellY[i] - 1, 24, 24);
				}
				if (cursorX + cursorY == 8) {
					screenGraphics.drawRect(cellX[i] - 2, cellY[8 - i] - 2, 26, 26);
					screenGraphics.drawRect(cellX[i] - 1, cellY[8 - i] - 1, 24, 24);
				}
			}
		}
	}

	public final void drawCursor() {
		short cursorLeft = cellX[cursorX];
		short cursorTop = cellY[cursorY];
		// The cell is restored when the cursor is on a filled cell (unless hasTimer is 4), or
		// during the visible part of the subState 2 blink. That part is blinkTimer % 7 below 4
		// with blinkTimer positive, e.g. 10 % 7 = 3.
		if (hasTimer != 4 && board.viewCells[cursorX][cursorY] > 0 || (subState == 2 && blinkTimer % 7L < 4L && blinkTimer > 0L)) {
			// selectionFill values 1 and 4 use a plain white fill instead of the background image.
			if (selectionFill != 1 && selectionFill != 4) {
				screenGraphics.setClip(cursorLeft, cursorTop, 23, 23);
				screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.setClip(cursorLeft, cursorTop, 23, 23);
				screenGraphics.fillRect(cursorLeft, cursorTop, 23, 23);
			}

			if (!boxFrameHidden) {
				// The frame sits at the top-left cell of the cursor's 3x3 box: column 5 gives 5 /
				// 3 * 3 = 3.
				screenGraphics.drawImage(frameImage, cellX[cursorX / 3 * 3] - 2, cellY[cursorY / 3 * 3] - 2, Graphics.TOP | Graphics.LEFT);
			}
		} else if (subState == 2) {
			paintCell(screenGraphics, cursorX, cursorY, 1, true);
		}

		if (subState == 3) {
			// Copies the board image back around the cell, shifted by one pixel, and then redraws
			// the cell's digit centred.
			screenGraphics.setClip(cursorLeft - 2, cursorTop - 2, 25, 25);
			screenGraphics.drawImage(offscreenImage, -1, -1, Graphics.TOP | Graphics.LEFT);

			screenGraphics.setClip(0, 0, 240, 304);
			digitFont.setSize(8);

			if (board.viewCells[cursorX][cursorY] > 0) {
				digitFont.drawText(screenGraphics, String.valueOf(board.viewCells[cursorX][cursorY]), cursorLeft + 11, cursorTop + 10, Graphics.HCENTER | Graphics.VCENTER);
			}
		} else {
			screenGraphics.setClip(0, 0, 240, 304);
			if (subState != 1) {
				drawViewportFrame(bannerMenu.posX, bannerMenu.posY);
			}
			if (subState != 2) {
				bannerMenu.update(0, 0, 0, true);
			}
			// In controlState 2, arrow layers show the move direction: positive x uses layer 2 and
			// negative x layer 4, positive y uses layer 3 and negative y layer 1.
			if (controlState == 2) {
				if (cursorDirX != 0) {
					gridLayer.drawLayer(screenGraphics, cursorDirX > 0 ? 2 : 4, bannerMenu.posX, bannerMenu.posY);
				}
				if (cursorDirY != 0) {
					gridLayer.drawLayer(screenGraphics, cursorDirY > 0 ? 3 : 1, bannerMenu.posX, bannerMenu.posY);
				}
			}
		}
		screenGraphics.setClip(boardLeft, boardTop, 221, 221);

		// In controlScheme 2 the pending digit is drawn past the cell's top-right corner, with the
		// clip opened to the full screen.
		if (controlScheme == 2 && controlState == 3 && digit != 0) {
			screenGraphics.setClip(0, 0, 240, 304);
			hintFont.drawText(screenGraphics, String.valueOf(digit), cursorLeft + 24, cursorTop - 7, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * titleText is always emptied first; when charIndex is not 0 it stays empty and the dialog
	 * gets no body.
	 */
	public final void buildScoreText() {
		titleText = "";
		if (charIndex == 0) {

			// The header's low byte gives the entry count; each entry's low byte is a string key,
			// and the texts are joined with "^^".
			for (int i = 0; i < (menuEntries[targetScreen] & 0xFF); i++) {
				titleText = titleText + localizedString(menuEntries[targetScreen + i + 1] & 0xFF) + "^^";
			}

			if (menuIndex == -1) {
				message = strings[132];
			} else if (menuIndex == -2) {
				message = strings[150];
			} else {
				message = localizedString(71 + menuCursor);
			}

			// The last number is (menuCursor + 1) * 2 for cursor 0 or 1, giving 2 or 4, and 10 for
			// cursor 2.
			titleText = "^" + strings[70] + ": " + bestScore + "^^" + titleText + localizedString(69) + ": " + (menuCursor == 2 ? 10 : (menuCursor + 1) * 2);
		}
		paintDialog(offscreenImage, titleText, targetScreen == MENU_OPTIONS ? dialogOptionsStyle : dialogResultStyle, dialogCenter);
		drawSoftKeys(screenGraphics, strings[103], strings[102]);

	}

	/**
	 * Paints only when needsRedraw is set and then clears it, so the screen is drawn once per
	 * request.
	 */
	public final void drawHelpScreen() {
		if (needsRedraw) {
			refreshStrings();

			screenGraphics.setClip(0, 0, 240, 304);
			screenGraphics.setColor(palette[18]);
			screenGraphics.fillRect(0, 0, 240, 304);
			screenGraphics.setColor(palette[16]);
			screenGraphics.drawLine(0, 32, 240, 32);
			textRenderer.drawText(screenGraphics, strings[200], 5, 10, Graphics.TOP | Graphics.LEFT);

			for (int i = 0; i < menuItemCount; i++) {
				String label = strings[menuEntries[targetScreen + i + 1] & 0xFF];
				if (menuCursor == i) {
					// The colour is still palette[16] from the divider line; rows are 20 pixels
					// apart starting at y 99.
					screenGraphics.fillRect(0, 99 + i * 20, 240, 20);
				}
				textRenderer.drawText(screenGraphics, label, 120, 104 + i * 20, Graphics.TOP | Graphics.HCENTER);
			}
			drawSoftKeys(screenGraphics, null, strings[102]);
			needsRedraw = false;
		}
	}

	public final void drawMenuOverlay() {
		// During the first four animation frames the box is redrawn every frame so that it grows.
		if (animFrame <= 4) {
			needsRedraw = true;
		}
		if (needsRedraw) {
			// On the first draw the area behind the box is restored. With dirty3 that is the
			// background plus the board region from cell 0 to the far edge of cell 8 with a
			// 3-pixel margin; otherwise drawMenu repaints it.
			if (firstOverlayDraw) {
				if (dirty3) {
					screenGraphics.setClip(0, 0, 240, 304);
					screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					screenGraphics.setClip(cellX[0] - 3, cellY[0] - 3, cellX[8] + 23 + 6 - cellX[0], cellY[8] + 23 + 6 - cellY[0]);
					screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else {
					drawMenu(true);
				}
			}
			refreshStrings();

			// the menu box grows from the centre while it opens
			int viewW = minInt(60 * animFrame, 240);
			// For example, animFrame 2 gives a 120x152 clip centred on (120,148), i.e. x 60..180
			// and y 72..224. From animFrame 4 on, the clip covers the whole 240x304 screen.
			int viewH = minInt(76 * animFrame, 304);
			// maxInt keeps the clip size from going negative when animFrame is below zero.
			int clipW = maxInt(0, viewW);
			int clipH = maxInt(0, viewH);
			screenGraphics.setClip(120 - clipW / 2, 148 - clipH / 2, clipW, clipH);
			screenGraphics.setColor(palette[18]);
			screenGraphics.fillRect(33, 60, 172, 172);
			screenGraphics.setColor(palette[16]);
			screenGraphics.drawRect(33, 60, 172, 172);
			screenGraphics.drawRect(34, 61, 170, 170);
			screenGraphics.drawLine(34, 86, 204, 86);

			int titleKey;
			if (targetScreen == MENU_LEVELS) {
				titleKey = 45;
			} else if (targetScreen == 1) {
				titleKey = 200;
			} else {
				titleKey = 43;
			}

			textRenderer.drawText(screenGraphics, strings[titleKey], 120, 68, Graphics.TOP | Graphics.HCENTER);

			for (int i = 0; i < menuItemCount; i++) {
				int slot = i;
				// The skills menu hides entries by difficulty. With 5, rows from 1 on show slot
				// i+2, hiding entries 1 and 2; with 6, rows from 2 on show slot i+1, hiding entry
				// 2.
				if (targetScreen == MENU_SKILLS) {
					if (i >= 1 && difficulty == 5) {
						slot = i + 2;
					} else if (i >= 2 && difficulty == 6) {
						slot = i + 1;
					}
				}
				if (slot < 6) {
					String label = strings[menuEntries[targetScreen + slot + 1] & 0xFF];
					// The entry matching strings[134] gets its on/off text appended according to
					// showHint.
					if (label.equals(strings[134])) {
						label = label + ": " + (showHint ? strings[135] : strings[136]);
					}
					// menuCursor is compared with the slot but the bar is drawn at row i, so with
					// difficulty 5 cursor 3 highlights row 1.
					if (menuCursor == slot) {
						screenGraphics.setColor(palette[16]);
						screenGraphics.fillRect(34, 99 + i * 20, 172, 20);
					}
					textRenderer.drawText(screenGraphics, label, 120, 104 + i * 20, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (firstOverlayDraw) {
				screenGraphics.setClip(0, 0, 240, 304);
				if (dirty3) {
					String label;
					// The header label depends on difficulty; the default case shows board.count.
					switch (difficulty) {
						case 5:
							label = strings[106];
							break;
						case 6:
							label = strings[87];
							break;
						case 7:
						case 8:
							label = strings[172];
							break;
						default:
							label = strings[159] + ": " + board.count;
							break;
					}
					labelFont.drawText(screenGraphics, label, 120, 13, Graphics.TOP | Graphics.HCENTER);
				}
				drawSoftKeys(screenGraphics, strings[103], strings[102]);
				firstOverlayDraw = false;
			}
			needsRedraw = false;
		}
	}

	/**
	 * Highlights the inclusive cell range x1..x2, y1..y2 in the scripted steps; bright enables
	 * blinking and n is the value being traced.
	 */
	public final void paintRegion(int x1, int y1, int x2, int y2, int n, boolean bright, int overlayMode) {
		// MARK and SELECT also keep the top-left 3x3 box outlined in red.
		if (overlayMode > LAYER_HINT) {
			drawTileOutline(0, 0, 2, 2, 0xFF0000);
		}
		// HINT outlines the region in red, MARK in green, and SELECT not at all.
		if (overlayMode > LAYER_NONE && overlayMode != LAYER_SELECT) {
			drawTileOutline(x1, y1, x2, y2, overlayMode == LAYER_HINT ? 0xFF0000 : 0xFF00);
		}
		for (int x = x1; x <= x2; x++) {
			for (int y = y1; y <= y2; y++) {
				if (overlayMode <= LAYER_HINT) {
					// NONE and HINT blink to style 0 in the second half of each 16 ticks.
					// Otherwise the solution value is put into viewCells only for painting, and
					// viewCells is then reset from state.
					if ((elapsedTime & 15L) > 7L && bright) {
						paintCell(screenGraphics, x, y, 0, true);
					} else {
						board.viewCells[x][y] = (byte) board.solution[x][y];
						paintCell(screenGraphics, x, y, board.state[x][y] > 0 ? 1 : 2, true);
						board.viewCells[x][y] = (byte) board.state[x][y];
					}
				} else if (overlayMode >= LAYER_MARK && (x >= 3 || y >= 3) && board.state[x][y] == n) {
					paintCell(screenGraphics, x, y, (elapsedTime & 15L) <= 7L && bright ? 0 : 1, true);
				}
			}
		}
		// Inside the top-left box, empty cells in the region whose solution is not n get a red
		// cross, which blinks when bright is set.
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				if (overlayMode >= LAYER_MARK && x >= x1 && x <= x2 && y >= y1 && y <= y2 && board.viewCells[x][y] == 0 && board.solution[x][y] != n) {
					if (bright) {
						markCell(x, y, n, true);
					} else {
						markCell(x, y, n, false);
					}
				}
			}
		}
	}

	public final void drawTileOutline(int x1, int y1, int x2, int y2, int color) {
		short emptyX = cellX[x1];
		short emptyY = cellY[y1];
		// A span is 23 pixels per cell, 1 per gap and 2 more per box boundary: columns 0-2 give
		// 71, and 0-8 give 207 + 8 + 4 = 219.
		int w = 23 * ((x2 - x1) + 1) + 1 * (x2 - x1) + 2 * ((x2 - x1) / 3);
		int h = 23 * ((y2 - y1) + 1) + 1 * (y2 - y1) + 2 * ((y2 - y1) / 3);

		screenGraphics.setColor(color);
		// Draws a rectangle two pixels outside the span and a rounded one three pixels outside it.
		screenGraphics.drawRect(emptyX - 2, emptyY - 2, w + 3, h + 3);
		screenGraphics.drawRoundRect(emptyX - 3, emptyY - 3, w + 4, h + 4, 2, 2);
	}

	/**
	 * Draws the screen for scripted step currentStep; the per-step cases run only while
	 * controlState is 10.
	 */
	public final void drawTransitionStep() {
		// Steps 3 and 12 restore the whole screen from the board image, and step 12 also paints
		// the solution over every cell.
		if (currentStep == 3 || currentStep == 12) {
			screenGraphics.setClip(0, 0, 240, 304);
			screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (currentStep == 12) {
				paintRegion(0, 0, 8, 8, 0, false, LAYER_NONE);
			}
			screenGraphics.setClip(0, 0, 240, 304);
			drawHeader(0);

		}
		// Steps 16 to 36 keep the top-left box outlined.
		if (currentStep > 15 && currentStep <= 36) {
			drawTileOutline(0, 0, 2, 2, 0xFF0000);
		}
		if (controlState == 10) {
			switch (currentStep) {
				case 8:
					paintRegion(0, 0, 8, 0, 0, true, LAYER_HINT);
					break;
				case 9:
					paintRegion(0, 0, 0, 8, 0, true, LAYER_HINT);
					break;
				case 10:
					paintRegion(0, 0, 2, 2, 0, true, LAYER_HINT);
					break;
				case 15:
					// Step 15 blinks the box outline; in the bright half it restores the box area
					// from the board image instead.
					if ((elapsedTime & 15L) > 7L) {
						screenGraphics.setClip(cellX[0] - 4, cellY[0] - 4, cellX[3], cellY[3]);
						screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						screenGraphics.setClip(0, 0, 240, 304);
						break;
					}
					drawTileOutline(0, 0, 2, 2, 0xFF0000);
					break;
				case 19:
					paintRegion(0, 0, 8, 1, 1, true, LAYER_MARK);
					break;
				case 20:
					paintRegion(1, 0, 1, 8, 1, true, LAYER_MARK);
					break;
				case 21:
					paintRegion(0, 0, 8, 1, 1, true, LAYER_SELECT);
					paintRegion(1, 0, 1, 8, 1, true, LAYER_SELECT);
					break;
				case 22:
					paintRegion(0, 0, 8, 1, 1, false, LAYER_SELECT);
					paintRegion(1, 0, 1, 8, 1, false, LAYER_SELECT);
					if (charIndex == 0) {
						screenGraphics.setClip(0, 0, 240, 304);
						screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						drawHeader(0);
						// Setting charIndex to 1000 limits the full restore to the first frame of
						// step 22.
						charIndex = 1000;
					}
					paintCell(screenGraphics, 2, 2, (elapsedTime & 15L) > 7L ? 2 : 0, true);
					break;
				case 25:
					paintRegion(0, 0, 0, 8, 2, true, LAYER_MARK);
					break;
				case 26:
					paintRegion(0, 0, 0, 8, 2, false, LAYER_SELECT);
					paintCell(screenGraphics, 1, 2, (elapsedTime & 15L) > 7L ? 2 : 0, true);
					break;
				case 28:
					paintRegion(0, 0, 8, 0, 9, true, LAYER_MARK);
					break;
				case 29:
					screenGraphics.setClip(cellX[0] - 4, cellY[0] - 4, 253, 69);
					screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					screenGraphics.setClip(0, 0, 240, 304);
					paintRegion(0, 0, 8, 0, 9, false, LAYER_SELECT);
					paintCell(screenGraphics, 0, 1, (elapsedTime & 15L) > 7L ? 2 : 0, true);
					break;
				default:
					break;
			}
		}

		if (currentStep != 3 && currentStep != 12 && message != null) {
			// Steps 9, 20, 25 and 26, which each highlight a whole column, place the dialog with
			// dialogLow instead of dialogBottom.
			paintDialog(offscreenImage, null, dialogDefaultStyle, currentStep != 9 && currentStep != 20 && currentStep != 25 && currentStep != 26 ? dialogBottom : dialogLow);
			drawSoftKeys(screenGraphics, strings[102], null);
		}
	}

	/**
	 * Paints value into the cell in given or empty style without keeping it, then draws a red
	 * cross that is steady when flag is false and blinks when it is true.
	 */
	public final void markCell(int col, int row, int value, boolean flag) {
		board.viewCells[col][row] = (byte) value;
		paintCell(screenGraphics, col, row, board.state[col][row] > 0 ? 1 : 2, true);
		// After painting, viewCells is set back to the cell's state value.
		board.viewCells[col][row] = (byte) board.state[col][row];
		// blinking red cross over the cell
		if ((elapsedTime & 15L) > 7L || !flag) {
			short emptyX = cellX[col];
			short emptyY = cellY[row];
			screenGraphics.setColor(0xFF0000);
			screenGraphics.drawLine(emptyX + 21, emptyY + 1, emptyX + 1, emptyY + 21);
			screenGraphics.drawLine(emptyX + 1, emptyY + 1, emptyX + 21, emptyY + 21);
		}
	}
}
