/*
 * Draws a 9x9 number-grid game on a 240x304 canvas, partly straight to screenGraphics and partly
 * into an off-screen buffer reached through offGraphics. Shared static state (gameMode, gameState,
 * controlState, overlayState, cursorX/cursorY, charIndex, board) decides what each paint method
 * draws. Cell geometry comes from cellX/cellY, so those arrays must be filled before any cell is
 * painted. Cells are painted along the chain paintCellState, paintCell, then paintCellMarks or
 * paintCandidate, and the highlight methods use that same chain to repaint the cells related to
 * the cursor. paintDialog advances charIndex once per call, revealing speech text five characters
 * per frame, and a skip request through the dirty flag shows the rest at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	// State[Mode] >>
	public boolean active = true; 
	private static boolean gc;
	private static boolean[] s_keyPressed = new boolean[] { false, false, false, false };
	/**
	 * Key bitmask read by handleSkipKey, which clears it to 0 once it has been consumed.
	 */
	public static int s_keyAnyPressed = 0;
	public static int gameState;
	/**
	 * Values tested here: 3 moves the middle and right command labels left, 4 adds the two
	 * diagonals to highlighting, 5 gates the command bar and timer on subState, and 6 and 7 use
	 * fixed command labels.
	 */
	public static int gameMode = 1;

	public static long elapsedTime;
	public static Board board = new Board();
	/**
	 * When cursorStyle % 3 == 2, paintCell shows the background image instead of palette colour 0
	 * for cell kinds 0 and 2.
	 */
	public byte cursorStyle;
	public static int controlState;
	/**
	 * paintStage and drawCommandBar test this against 21, 33-34, 37, 42 and 47.
	 */
	public int subState;
	public static int overlayState;
	/**
	 * Offset into strings from index 56, used for the scrolling text when subState is 34.
	 */
	public byte lineIndex;
	/**
	 * A value of 2 puts a space between the key symbol and the colon in every command label, for
	 * example "0 :" instead of "0:".
	 */
	public static int labelStyle;
	/**
	 * The last cursor step; highlightShifted subtracts cursorDirX and cursorDirY modulo 9 to find
	 * the previous cell.
	 */
	public byte cursorDirX;
	public byte cursorDirY;
	public static boolean awaitingInput;
	public static boolean autoFill;
	public static boolean needsRepaint;
	public boolean ready;
	/**
	 * Skip flag: handleSkipKey sets it, and paintDialog uses it and then resets it to whether the
	 * reveal has reached the end.
	 */
	public boolean dirty;
	/**
	 * While false, paintCell redraws frameImage over the 3x3 box of every repainted cell; it is
	 * also passed to drawBackground.
	 */
	public boolean gridLinesOnly;
	public String[] strings;
	public int[] counters;
	/**
	 * paintNumberPad reveals cursorDelay / 10 digits, so 35 shows 1, 2 and 3.
	 */
	public int cursorDelay;
	public static int menuCursor;
	public static int cursorX;
	public static int cursorY;
	public int inputMode;
	public int undoState;
	public int blinkTimer;
	public String speechText;
	/**
	 * Dialog kinds compared with paintDialog's last argument: prompt and menu draw their text in a
	 * band, and the speech kinds skip it, with 4 and 5 moving the speech bubble.
	 */
	public static int dialogPrompt = 1;
	public static int dialogMenu = 2;
	public static int dialogSpeech = 3;
	public static int dialogSpeechLow = 4;
	public static int dialogSpeechRight = 5;
	// << state

	// Draw >>
	public static final int[] palette = new int[] { 16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388 };
	/**
	 * Widths of the ten grid lines; the 3-pixel ones at indices 0, 3, 6 and 9 border the 3x3
	 * boxes.
	 */
	public static final int[] lineWidths = new int[] { 3, 1, 1, 3, 1, 1, 3, 1, 1, 3 };
	public static Graphics screenGraphics;
	public static Image bufferImage;
	public static Graphics offGraphics;
	public Image backImage;
	public int imageIndex;
	/**
	 * Frame counter shared by the dialog text reveal and the scrolling text in paintStage.
	 */
	public static int charIndex;
	public TextRenderer currentFont;
	public static TextRenderer digitFont;
	public static TextRenderer textRenderer;
	public static TextRenderer bigFont;
	public static TextRenderer hintFont;
	public static TextRenderer labelFont;
	public static TextRenderer menuLayer;
	public static DialogBox dialogBox;
	/**
	 * Pixel top-left of each column and row; every cell is 23x23.
	 */
	public short[] cellX;
	public short[] cellY;
	public Image frameImage;

	/**
	 * Builds up to three key labels (left "*:", middle "#:", right "0:"), draws them along the
	 * bottom bar, then puts an icon frame next to each one.
	 */
	public final void drawCommandBar() {
		String[] labels = new String[3];

		// In mode 5 the command bar stays hidden until subState reaches 42.
		if (GameScreen.gameMode == 5 && this.subState < 42) {
			return;
		}
		if (GameScreen.bufferImage != null) {
			// The buffer's Graphics is fetched again on every call, and nothing is drawn while
			// bufferImage is null.
			GameScreen.offGraphics = GameScreen.bufferImage.getGraphics();
			if (GameScreen.gameMode == 6) {
				// In mode 6 the left slot holds plain text from strings[104] and has no icon.
				labels[0] = this.strings[104];
				labels[1] = null;
				labels[2] = new StringBuffer().append("0").append((GameScreen.labelStyle == 2) ? " " : "").append(":").toString();
			}
			else if (GameScreen.gameMode == 7) {
				labels[0] = new StringBuffer().append("*").append((GameScreen.labelStyle == 2) ? " " : "").append(": ").append(this.strings[175]).toString();
				labels[1] = null;
				labels[2] = new StringBuffer().append("0").append((GameScreen.labelStyle == 2) ? " " : "").append(":").toString();
			}
			else {
				// The left label appears only while awaitingInput is set and the middle one only
				// with autoFill; a null label is skipped by drawCommandLabels.
				if (GameScreen.awaitingInput) {
					labels[0] = new StringBuffer().append("*").append((GameScreen.labelStyle == 2) ? " " : "").append(":").toString();

				}
				if (GameScreen.autoFill) {

					labels[1] = new StringBuffer().append("#").append((GameScreen.labelStyle == 2) ? " " : "").append(":").toString();
				}
				labels[2] = new StringBuffer().append("0").append((GameScreen.labelStyle == 2) ? " " : "").append(":").toString();
			}
			if (GameScreen.gameMode == 5 && this.subState < 42) {
				labels[2] = null;
			}
			this.drawCommandLabels(labels[0], labels[1], labels[2], true);

			// Mode 6 starts at index 2, so only the right label gets an icon there.
			for (int i = GameScreen.gameMode == 6 ? 2 : 0; i < 3; i++) {
				if (labels[i] != null) {
					boolean equals = false;
					if (GameScreen.labelStyle == 2) {
						equals = true;
					}
					// The icon is chosen by rebuilding each label string and comparing text, so in
					// mode 7 the left label "*: ..." matches none of them and gets no icon.
					if (labels[i].equals(new StringBuffer().append("*").append((equals) ? " " : "").append(":").toString())) {
						GameScreen.menuLayer.drawFrame(GameScreen.offGraphics, 68, 66, 271);
					}
					else if (labels[i].equals(new StringBuffer().append("#").append((equals) ? " " : "").append(":").toString())) {
						// The icon's x is the label's x plus 30: 95 in mode 3 and 131 otherwise;
						// inputMode == 4 selects frame 69 instead of 71.
						GameScreen.menuLayer.drawFrame(GameScreen.offGraphics, (this.inputMode == 4) ? 69 : 71, 30 + (GameScreen.gameMode == 3 ? 65 : 101), 271);
					}
					else if (labels[i].equals(new StringBuffer().append("0").append((equals) ? " " : "").append(":").toString())) {
						GameScreen.menuLayer.drawFrame(GameScreen.offGraphics, 70, 30 + (GameScreen.gameMode == 3 ? 138 : 166), 271);
					}
				}
			}

		}
	}

	/**
	 * Erases the bottom strip by copying y 260..304 back from backImage, then draws the three
	 * labels; a null label is left blank.
	 */
	public final void drawCommandLabels(String s, String s2, String s3, boolean b) {
		GameScreen.offGraphics.setClip(0, 260, 240, 44);
		GameScreen.offGraphics.drawImage(this.backImage, 0, 0, 20);
		// Brings the clip back to the full screen so later drawing is not confined to the strip.
		GameScreen.offGraphics.setClip(0, 0, 240, 304);
		if (s != null) {
			GameScreen.labelFont.drawString(GameScreen.offGraphics, s, 36, 271, 20);
		}
		if (s2 != null) {
			// In gameState 8 the middle label sits at x 120 and the last argument becomes 17
			// instead of 20.
			GameScreen.labelFont.drawString(GameScreen.offGraphics, s2, (GameScreen.gameState == 8) ? 120 : ((GameScreen.gameMode == 3) ? 65 : 101), 271, 16 | ((GameScreen.gameState == 8) ? 1 : 4));
		}
		if (s3 != null) {
			GameScreen.labelFont.drawString(GameScreen.offGraphics, s3, (GameScreen.gameMode == 3) ? 138 : 166, 271, 20);
		}
		if (b) {
			this.drawBarFrame(GameScreen.offGraphics);
		}
	}

	public final void drawBarFrame(Graphics g) {
		g.setClip(0, 0, 240, 304);
		GameScreen.menuLayer.drawFrame(g, 35, 15, 302);
	}

	/**
	 * Draws per-frame extras straight onto the screen: a blinking cell marker, scrolling bar text,
	 * the blink of controlState 3, the timer and a bonus icon.
	 */
	public final void paintStage() {
		GameScreen.screenGraphics.setClip(0, 0, 240, 304);
		if (this.subState == 21 || (this.subState >= 33 && this.subState <= 34)) {
			// Bits 0-3 of elapsedTime above 7 pick frame 33, so the marker switches frames every 8
			// ticks; subState 21 places it at cellX[2]/cellY[2], otherwise at index 0.
			GameScreen.menuLayer.drawFrame(GameScreen.screenGraphics, (GameScreen.elapsedTime & 0xFL) > 7L ? 33 : 34, this.cellX[(this.subState == 21) ? 2 : 0], this.cellY[(this.subState == 21) ? 2 : 0]);
		}
		if (this.subState == 34 || this.subState == 37) {
			GameScreen.screenGraphics.setClip(10, 0, 220, 304);
			// subState 34 shows only the part of its line before the first '^'.
			String substring = (this.subState == 34) ? this.strings[56 + this.lineIndex].substring(0, this.strings[56 + this.lineIndex].indexOf('^')) : this.strings[157];
			GameScreen.labelFont.measure(substring);
			// long text scrolls across the bar, short text is centred
			int n = 120 - TextRenderer.textWidth / 2;
			if (TextRenderer.textWidth > 220) {
				// Text wider than 220 scrolls: with width 300, charIndex becoming 10 gives 230 -
				// (5*6 % 540) = 200, so it moves 6 pixels every two frames and wraps after 540.
				n = 230 - (++GameScreen.charIndex >> 1) * 6 % (240 + TextRenderer.textWidth);
			}
			GameScreen.labelFont.drawString(GameScreen.screenGraphics, substring, n, 276, 20);
			GameScreen.labelFont.setColorIndex(0);
			GameScreen.screenGraphics.setClip(0, 0, 240, 304);
			this.drawBarFrame(GameScreen.offGraphics);
		}
		switch (GameScreen.controlState) {
			case 3: {
				// At blinkTimer 39 the bar is cleared and strings[60] is drawn on it, and at 20
				// the bar is cleared again.
				if (this.blinkTimer == 39) {
					GameScreen.offGraphics.setClip(0, 0, 240, 304);
					this.drawCommandLabels(null, null, null, false);
					GameScreen.labelFont.drawString(GameScreen.offGraphics, this.strings[60], 8, 276, 20);
					break;
				}
				if (this.blinkTimer == 20) {
					this.drawCommandLabels(null, null, null, false);
					break;
				}
				break;
			}
		}
		// The timer is hidden during overlayState 9 and controlState 1, and in mode 5 unless
		// gameState is 8 or subState is past 47.
		if (GameScreen.overlayState != 9 && (GameScreen.gameMode != 5 || GameScreen.gameState == 8 || this.subState > 47) && GameScreen.controlState != 1) {
			this.drawTimer();
		}
		if (this.undoState != 0 && GameScreen.gameState == 7 && GameScreen.controlState != 1 && GameScreen.overlayState != 9) {
			GameScreen.menuLayer.drawFrame(GameScreen.screenGraphics, (this.undoState == 1) ? 72 : 73, 228, 280);
		}
	}

	/**
	 * In active mode colour 8 is always used; otherwise highlighted cells (b true) get 8 and the
	 * rest get 14.
	 */
	public final void paintCellMarks(Graphics g, int n, int n2, boolean b) {
		if (this.active) {
			this.paintCandidate(g, n, n2, 8);
			return;
		}
		this.paintCandidate(g, n, n2, b ? 8 : 14);
	}

	/**
	 * Sets the digit colour before the empty-cell check, so the font keeps that colour even when a
	 * value of 0 or less draws nothing.
	 */
	public final void paintCandidate(Graphics g, int n, int n2, int n3) {
		GameScreen.digitFont.setColorIndex(n3);
		if (GameScreen.board.cells[n][n2] <= 0) {
			return;
		}
		GameScreen.digitFont.drawString(g, String.valueOf(GameScreen.board.cells[n][n2]), 1 + this.cellX[n] + 11, this.cellY[n2] + 11, 3);
	}

	// draws the four corner numbers of a cell with a negative board value
	public final void paintCornerCounts(int n, int n2) {
		// Runs only for cells with a negative board value; it clears the cell with kind 0 and lays
		// out the nonzero clues as a 2x2 grid at offsets (7,3), (16,3), (7,12) and (16,12).
		int clue0 = GameScreen.board.getClue(n, n2, 0);
		final int clue1 = GameScreen.board.getClue(n, n2, 1);
		final int clue2 = GameScreen.board.getClue(n, n2, 2);
		final int clue3 = GameScreen.board.getClue(n, n2, 3);
		final short n3 = this.cellX[n];
		final short n4 = this.cellY[n2];
		GameScreen.offGraphics.setColor(16711680);
		this.paintCell(GameScreen.offGraphics, n, n2, 0, false);
		if (clue0 != 0) {
			GameScreen.hintFont.drawString(GameScreen.offGraphics, String.valueOf(clue0), n3 + 7, n4 + 3, 17);
		}
		if (clue1 != 0) {
			GameScreen.hintFont.drawString(GameScreen.offGraphics, String.valueOf(clue1), n3 + 16, n4 + 3, 17);
		}
		if (clue2 != 0) {
			GameScreen.hintFont.drawString(GameScreen.offGraphics, String.valueOf(clue2), n3 + 7, n4 + 9 + 3, 17);
		}
		if (clue3 != 0) {
			GameScreen.hintFont.drawString(GameScreen.offGraphics, String.valueOf(clue3), n3 + 16, n4 + 9 + 3, 17);
		}
		// paintCell leaves a 23x23 clip behind, so the full-screen clip is restored here.
		GameScreen.offGraphics.setClip(0, 0, 240, 304);
	}

	public final void paintGridLines(Graphics g) {
		final int color = g.getColor();
		g.setColor(0);
		int n3 = 7;
		int n2 = 34;
		for (int i = 0; i < 10; ++i) {
			g.fillRect(7, n2, 225, GameScreen.lineWidths[i]);
			g.fillRect(n3, 34, GameScreen.lineWidths[i], 225);
			// Each step is 23 plus the line width; summed over nine cells this is 222, and the
			// closing 3-pixel line makes the 225-pixel span drawn above.
			n3 += 22 + 1 + GameScreen.lineWidths[i];
			n2 += 22 + 1 + GameScreen.lineWidths[i];
		}
		g.setColor(color);
	}

	/**
	 * n3 is the cell kind; outside active mode it maps 1 to palette 2, 0 and 2 to palette 0, 5 to
	 * 1, 3 to 5 and 4 to 6, and an unknown kind keeps the background.
	 */
	public final void paintCell(Graphics g, int n, int n2, int n3, boolean b) {
		int n4 = -1;
		// Mode 3 treats kind 5 as kind 2, so such cells get palette 0 and digit colour 8.
		if (GameScreen.gameMode == 3 && n3 == 5) {
			n3 = 2;
		}
		if (this.active) {
			n4 = -1;
		}
		else {
			switch (n3) {
				case 1: {
					n4 = 2;
					break;
				}
				case 2:
				case 0: {
					n4 = ((this.cursorStyle % 3 != 2) ? 0 : -1);
					break;
				}
				case 5: {
					n4 = 1;
					break;
				}
				case 3: {
					n4 = 5;
					break;
				}
				case 4: {
					n4 = 6;
					break;
				}
			}
		}
		// This initial value is never drawn: while n4 stays -1 the background image is copied
		// instead.
		int densityRgb = -2030043137;
		if (n4 != -1) {
			densityRgb = GameScreen.palette[n4];
		}
		// Clipping to the cell lets the full-screen drawImage restore just this cell.
		g.setClip(this.cellX[n], this.cellY[n2], 23, 23);
		if (n4 == -1) {
			g.drawImage(this.backImage, 0, 0, 20);
		}
		else {
			g.setColor(densityRgb);
			g.fillRect(this.cellX[n], this.cellY[n2], 23, 23);
		}
		if (!this.gridLinesOnly) {
			// Column 5 gives n / 3 * 3 = 3, so the frame is placed 2 pixels before the top-left of
			// the cell's box.
			g.drawImage(this.frameImage, this.cellX[n / 3 * 3] - 2, this.cellY[n2 / 3 * 3] - 2, 20);
		}
		// Kind 0 never shows a digit; in active mode kind 5 gets colour 10, kind 1 gets 9 and the
		// rest get 8.
		if (GameScreen.board.cells[n][n2] > 0 && n3 != 0) {
			if (this.active) {
				int n5 = 8;
				switch (n3) {
					case 5: {
						n5 = 10;
						break;
					}
					case 1: {
						n5 = 9;
						break;
					}
				}
				this.paintCandidate(g, n, n2, n5);
				return;
			}
			this.paintCellMarks(g, n, n2, b);
		}
	}

	/**
	 * b is true when the cell shares a row, column or 3x3 box with the cursor; in mode 4 it is
	 * also true when both lie on the same diagonal, for example the cursor at (4,4) and the cell
	 * (2,6).
	 */
	public final void paintCellState(Graphics g, int n, int n2, int n3) {
		if (GameScreen.board.cells[n][n2] < 0) {
			this.paintCornerCounts(n, n2);
			return;
		}
		boolean b = n == GameScreen.cursorX || n2 == GameScreen.cursorY || (n / 3 == GameScreen.cursorX / 3 && n2 / 3 == GameScreen.cursorY / 3);
		if (GameScreen.gameMode == 4) {
			b |= ((n == n2 && GameScreen.cursorX == GameScreen.cursorY) || (n + n2 == 8 && GameScreen.cursorX + GameScreen.cursorY == 8));
		}
		this.paintCell(g, n, n2, n3, b);
	}

	/**
	 * Repaints the digits of the row, column and box of (n,n2) with highlight b; the box pass also
	 * covers the cell itself.
	 */
	public final void highlightRelated(int n, int n2, boolean b) {
		if (this.active) {
			return;
		}
		GameScreen.offGraphics.setClip(0, 0, 240, 304);
		for (int i = 0; i < 9; ++i) {
			if (n != i) {
				this.paintCellMarks(GameScreen.offGraphics, i, n2, b);
			}
			if (n2 != i) {
				this.paintCellMarks(GameScreen.offGraphics, n, i, b);
			}
			this.paintCellMarks(GameScreen.offGraphics, n / 3 * 3 + i % 3, n2 / 3 * 3 + i / 3, b);
			if (GameScreen.gameMode == 4) {
				// The diagonals are repainted when the cell lies on one, or always when b is
				// false, so that an earlier highlight is cleared.
				if (n == n2 || !b) {
					this.paintCellMarks(GameScreen.offGraphics, i, i, b);
				}
				if (n + n2 == 8 || !b) {
					this.paintCellMarks(GameScreen.offGraphics, i, 8 - i, b);
				}
			}
		}
	}

	/**
	 * After a cursor move, repaints the new lines highlighted and the old lines plain, leaving out
	 * cells that fall inside the current box.
	 */
	public final void highlightShifted(int n, int n2) {
		if (this.active) {
			return;
		}
		if (this.cursorDirX == 0 && this.cursorDirY == 0) {
			return;
		}
		// The previous position wraps: n = 0 with cursorDirX = 1 gives (0 + 9 - 1) % 9 = 8.
		final int n3 = (n + 9 - this.cursorDirX) % 9;
		final int n4 = (n2 + 9 - this.cursorDirY) % 9;
		final int n5 = n / 3 * 3;
		final int n6 = n2 / 3 * 3;
		final int n7 = n3 / 3 * 3;
		final int n8 = n4 / 3 * 3;
		GameScreen.offGraphics.setClip(0, 0, 240, 304);
		for (int i = 0; i < 9; ++i) {
			if (this.cursorDirY != 0 && (i < n5 || i >= n5 + 3)) {
				this.paintCellMarks(GameScreen.offGraphics, i, n2, true);
				this.paintCellMarks(GameScreen.offGraphics, i, n4, false);
			}
			if (this.cursorDirX != 0 && (i < n6 || i >= n6 + 3)) {
				this.paintCellMarks(GameScreen.offGraphics, n, i, true);
				this.paintCellMarks(GameScreen.offGraphics, n3, i, false);
			}
			// The boxes are repainted only when the move crossed into another 3x3 box.
			if (n5 != n7 || n6 != n8) {
				final int n9 = n5 + i % 3;
				final int n10 = n6 + i / 3;
				final int n11 = n7 + i % 3;
				final int n12 = n8 + i / 3;
				if (n9 != n || n10 != n2) {
					this.paintCellMarks(GameScreen.offGraphics, n9, n10, true);
				}
				if (n11 != n && n12 != n2) {
					this.paintCellMarks(GameScreen.offGraphics, n11, n12, false);
				}
			}
		}
		if (GameScreen.gameMode == 4) {
			final boolean b = n == n2;
			final boolean b2 = n + n2 == 8;
			for (int j = 0; j < 9; ++j) {
				if (j != n && j != n2 && (j / 3 != n / 3 || j / 3 != n2 / 3)) {
					this.paintCellMarks(GameScreen.offGraphics, j, j, b);
				}
				if (j != n && 8 - j != n2 && (j / 3 != n / 3 || (8 - j) / 3 != n2 / 3)) {
					this.paintCellMarks(GameScreen.offGraphics, j, 8 - j, b2);
				}
				if (b || b2) {
					// The centre (4,4) lies on both diagonals, so it stays highlighted while the
					// cell is on either one.
					this.paintCellMarks(GameScreen.offGraphics, 4, 4, true);
				}
			}
		}
	}

	/**
	 * Turns a pending key into a skip request by setting dirty and clearing s_keyAnyPressed; it
	 * does nothing while dirty is already set.
	 */
	public final void handleSkipKey() {
		System.out.println("pressSetBabeStop");
		if (GameScreen.gameMode == 5) {
			System.out.print(new StringBuffer().append("tutorialmode m_bSkipSpeak=").append(this.dirty).append("s_keyPressed=").append(GameScreen.s_keyAnyPressed).toString());
			// In mode 5 only bit 0x100000 counts, while other modes accept any key.
			if (!this.dirty && (GameScreen.s_keyAnyPressed & 0x100000) != 0x0) {
				System.out.println("sKIPPING1");
				GameScreen.s_keyAnyPressed = 0;
				this.dirty = true;
			}
		}
		else if (!this.dirty && GameScreen.s_keyAnyPressed != 0) {
			System.out.println("sKIPPING2");
			GameScreen.s_keyAnyPressed = 0;
			this.dirty = true;
		}
	}

	/**
	 * Fills the screen and draws a 3x3 pad over the centre box (columns and rows 3-5).
	 */
	public final void paintNumberPad() {
		GameScreen.screenGraphics.setColor(GameScreen.palette[18]);
		GameScreen.screenGraphics.fillRect(0, 0, 240, 304);
		GameScreen.screenGraphics.setColor(2205126);
		// At cursorDelay 10 the digit font's palette entry 4 is set to 0, and at 90 it is set to
		// -1.
		if (this.cursorDelay == 10) {
			GameScreen.digitFont.setPaletteColor(4, 0);
		}
		for (int i = 0; i < 9; ++i) {
			GameScreen.screenGraphics.fillRect(this.cellX[3 + i % 3], this.cellY[3 + i / 3], 23, 23);
		}
		this.drawSoftKeys(GameScreen.screenGraphics, null, this.strings[108]);
		if (this.cursorDelay > 0) {
			for (int j = 1; j <= this.cursorDelay / 10; ++j) {
				GameScreen.screenGraphics.setColor(GameScreen.palette[16]);
				// Digit j sits at column 3 + (j-1) % 3 and row 3 + (j-1) / 3, so digit 4 starts
				// the second row.
				GameScreen.screenGraphics.fillRect(this.cellX[3 + (j - 1) % 3], this.cellY[3 + (j - 1) / 3], 23, 23);
				GameScreen.digitFont.setColorIndex(0);
				GameScreen.digitFont.drawString(GameScreen.screenGraphics, String.valueOf(j), this.cellX[3 + (j - 1) % 3] + 1 + 11, this.cellY[3 + (j - 1) / 3] + 11, 3);
			}
		}
		if (this.cursorDelay == 90) {
			GameScreen.digitFont.setPaletteColor(4, -1);
		}
	}

	/**
	 * Fills a full-width band height - 1 pixels tall, with lines in palette colour 0 at y top and
	 * top + height.
	 */
	public final void paintBand(int top, int height, int color) {
		GameScreen.screenGraphics.setColor(color);
		GameScreen.screenGraphics.fillRect(0, top + 1, 240, height - 1);
		GameScreen.screenGraphics.setColor(GameScreen.palette[0]);
		GameScreen.screenGraphics.drawLine(0, top, 240, top);
		GameScreen.screenGraphics.drawLine(0, top + height, 240, top + height);
	}

	/**
	 * n selects the dialogBox image pair (2n or 2n + 1) and n2 is the dialog kind; most drawing
	 * happens only on the first frame, when charIndex is 0.
	 */
	public final void paintDialog(Image image, String s, int n, int n2) {
		GameScreen.screenGraphics.setClip(0, 0, 240, 304);
		int n3 = 0;
		// A prompt shown while cursorY > 3 moves its band and text near the top of the screen.
		final int n4 = (n2 == GameScreen.dialogPrompt && GameScreen.cursorY > 3) ? 6 : 152;
		final int n5 = (n2 == GameScreen.dialogPrompt && GameScreen.cursorY > 3) ? 4 : 150;
		final int n6 = (n2 == GameScreen.dialogPrompt && GameScreen.cursorY > 3) ? 14 : 160;
		final int n7 = (n2 == GameScreen.dialogSpeechLow) ? 161 : 40;
		final int n8 = (n2 == GameScreen.dialogSpeechRight) ? 84 : 1;
		final int n9 = (n2 == GameScreen.dialogSpeechRight) ? 66 : 43;
		final int n10 = (n2 == GameScreen.dialogSpeechRight) ? 121 : 151;
		final int n11 = (n2 == GameScreen.dialogSpeechRight) ? 140 : 101;
		if (this.speechText != null) {
			// Full-text flag: with a 23-character text, charIndex 5 gives 25 >= 23.
			n3 = ((GameScreen.charIndex * 5 >= this.speechText.length()) ? 1 : 0);
		}
		if (GameScreen.charIndex == 0 && image != null) {
			GameScreen.screenGraphics.drawImage(image, 0, 0, 20);
		}
		if (n2 == GameScreen.dialogPrompt || (GameScreen.charIndex == 0 && n2 >= GameScreen.dialogSpeechLow)) {
			this.drawHeader(0);
			if (n2 == GameScreen.dialogPrompt) {
				GameScreen.textRenderer.drawString(GameScreen.screenGraphics, this.strings[181], 3, 279, 4 + 2);
				this.drawSoftKeys(GameScreen.screenGraphics, this.strings[103], null);
			}
		}
		else if (GameScreen.charIndex == 0) {
			this.drawHeader(1);
		}
		if (GameScreen.charIndex == 0) {
			if (n2 < GameScreen.dialogSpeechLow) {
				if (n2 == GameScreen.dialogPrompt) {
					GameScreen.dialogBox.setImage(1 + n * 2);
				}
				else {
					GameScreen.dialogBox.setImage(0 + n * 2);
				}
			}
			else {
				GameScreen.dialogBox.setImage(6);
			}
			GameScreen.dialogBox.setPosition(246, n5);
			GameScreen.dialogBox.visible = true;
		}
		if ((GameScreen.charIndex == 0 || n2 == GameScreen.dialogPrompt) && n2 < GameScreen.dialogSpeech && s != null) {
			this.paintBand(n4, 112, 2205126);
			if (n2 == GameScreen.dialogMenu) {
				GameScreen.screenGraphics.setColor(GameScreen.palette[16]);
				// The menu highlight row sits at y 183 + 18 * menuCursor.
				GameScreen.screenGraphics.fillRect(0, 8 + 175 + 0 + GameScreen.menuCursor * (3 * 6), 204, 18);
			}
			GameScreen.textRenderer.setColorIndex(0);
			GameScreen.textRenderer.drawString(GameScreen.screenGraphics, s, 8, n6, 20);
			if (GameScreen.gameState == 12 && GameScreen.gameMode <= 4) {
				GameScreen.textRenderer.setColorIndex(2 + 4 + 2);
				GameScreen.textRenderer.drawString(GameScreen.screenGraphics, new StringBuffer().append(this.getString(66)).append(":^^").append("^^").append(this.getString(68)).append(":^^").append("^^").append(this.getString(70)).append(":^^").toString(), 8, 160, 20);
				GameScreen.textRenderer.setColorIndex(0);
			}
		}
		if (this.speechText != null) {
			GameScreen.screenGraphics.setColor(16777215);
			GameScreen.screenGraphics.fillRoundRect(n8 + 1, n7 + 1, 150, 100, 8, 8);
			GameScreen.screenGraphics.setColor(0);
			GameScreen.screenGraphics.drawRoundRect(n8, n7, 150, 100, 8, 8);
			GameScreen.menuLayer.drawFrame(GameScreen.screenGraphics, n9, n10 + n8 - 1, n11 + n7 - 40);
			// a skip request shows the whole text at once
			if (this.speechText != null && this.dirty && GameScreen.charIndex * 5 < this.speechText.length()) {
				GameScreen.charIndex = this.speechText.length() / 5;
				n3 = 1;
			}
			// For 23 characters, dirty becomes true at charIndex 4 while 20 characters show, and
			// the next frame shows them all.
			this.dirty = (GameScreen.charIndex >= this.speechText.length() / 5);
			GameScreen.bigFont.drawString(GameScreen.screenGraphics, (n3 != 0) ? this.speechText : this.speechText.substring(0, GameScreen.charIndex * 5), n8 + (8 + 1) - 1, n7 + 50 - 40, 20);
			if (GameScreen.charIndex == this.speechText.length() / 5) {
				GameScreen.dialogBox.setImage(1 + n * 2);
				GameScreen.dialogBox.setPosition(246, n5);
				GameScreen.dialogBox.visible = true;
			}
			// In mode 5, outside game states 10, 12 and 13, a finished text gets an indicator that
			// blinks every 8 frames through charIndex bits 0-3.
			if (n3 != 0 && (GameScreen.charIndex & 0xF) > 7 && GameScreen.gameState != 13 && GameScreen.gameState != 12 && GameScreen.gameState != 10 && GameScreen.gameMode == 5) {
				GameScreen.menuLayer.drawFrame(GameScreen.screenGraphics, 3, n8 + 129, n7 + 60);
			}
		}
		// One increment per call, so each call is one frame of the reveal.
		++GameScreen.charIndex;
		GameScreen.dialogBox.animate(0, 0, 0, true);
	}

	/**
	 * Creates backImage from imageIndex once; if creation throws, the exception is dropped and
	 * backImage stays null.
	 */
	public final void paintScreen(Graphics g) {
		try {
			if (this.backImage == null) {
				this.backImage = this.createImage(this.imageIndex, 0);
			}
		}
		catch (Exception ex) {}
		g.drawImage(this.backImage, 0, 0, 20);
		this.drawBackground(g, this.gridLinesOnly);
	}
}
