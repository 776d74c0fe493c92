/*
 * Implements a full-screen MIDP canvas that runs a small test menu and hands control to IGP when
 * the user launches it. Key events are turned into internal codes by getKeyMask and stored in
 * _currentKey. A background thread calls update, repaint and serviceRepaints in turn, so each
 * frame's state change is drawn before the next update. update moves through APP_INIT,
 * APP_MAINMENU and APP_IGP, and paint draws the menu or delegates to IGP.paintIGP according to the
 * same state. The loop ends when _appState becomes 0 or IGP sets URLPlatformRequest.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TestGame extends Canvas implements Runnable {
	static Graphics _g;
	static TestGame _theGame;
	// Application States
	static final int APP_INIT = 0;
	static final int APP_MAINMENU = 1;
	static final int APP_IGP = 2;
	static int AppCurrentState = APP_INIT;
	static int AppMainMenuCurrentCursor = 0;
	static int _appState = 1;
	public final static int KEY_NUM0 = 1;
	public final static int KEY_NUM1 = 2;
	public final static int KEY_NUM2 = 3;
	public final static int KEY_NUM3 = 4;
	public final static int KEY_NUM4 = 5;
	public final static int KEY_NUM5 = 6;
	public final static int KEY_NUM6 = 7;
	public final static int KEY_NUM7 = 8;
	public final static int KEY_NUM8 = 9;
	public final static int KEY_NUM9 = 10;
	public final static int KEY_STAR = 11;
	public final static int KEY_UP = 21;
	public final static int KEY_DOWN = 32;
	public final static int KEY_LEFT = 23;
	public final static int KEY_RIGHT = 24;
	public final static int KEY_FIRE = 25;
	public final static int KEY_SOFTL = 26;
	public static int _currentKey = 0;

	protected final void keyPressed(int keyCode) {
		// This takes the same class lock as the static synchronized update, so a key press cannot
		// overwrite _currentKey while a frame is being processed.
		synchronized (TestGame.class) {
			_currentKey = getKeyMask(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		int nKey = getKeyMask(keyCode);
		// This clears the released key's code bits from _currentKey. update already resets it to 0
		// after each frame.
		_currentKey &= (~nKey);
	}

	protected final void pointerReleased(int x, int y) {
		IGP.pointer_rx = x;
		IGP.pointer_ry = y;
	}

	public static final int getKeyMask(final int keyCode) {
		// The negative cases are device key codes for the directions, fire and soft keys, and both
		// -5 and -6 map to KEY_FIRE. Pound shares KEY_STAR. Any unlisted code gives 0, which
		// update treats as no key.
		switch (keyCode) {
			case -5:
			case -6:
				return KEY_FIRE;
			case -1:
				return KEY_UP;
			case -3:
				return KEY_LEFT;
			case -4:
				return KEY_RIGHT;
			case -2:
				return KEY_DOWN;
			case Canvas.KEY_STAR:
			case Canvas.KEY_POUND:
				return KEY_STAR;
			case Canvas.KEY_NUM0:
				return KEY_NUM0;
			case Canvas.KEY_NUM1:
				return KEY_NUM1;
			case Canvas.KEY_NUM2:
				return KEY_NUM2;
			case Canvas.KEY_NUM3:
				return KEY_NUM3;
			case Canvas.KEY_NUM4:
				return KEY_NUM4;
			case Canvas.KEY_NUM5:
				return KEY_NUM5;
			case Canvas.KEY_NUM6:
				return KEY_NUM6;
			case Canvas.KEY_NUM7:
				return KEY_NUM7;
			case Canvas.KEY_NUM8:
				return KEY_NUM8;
			case Canvas.KEY_NUM9:
				return KEY_NUM9;
			case -7:
				return KEY_SOFTL;
		}
		return 0;
	}

	public TestGame() {
		// set the game to fullscreen mode.
		setFullScreenMode(true);
		_theGame = this; 
		// The game thread starts as soon as the canvas exists. It drives run, and _theGame is set
		// first because run repaints through it.
		new Thread( this ).start();
	}

	static String[] APP_LANGS = { "EN", "DE", "FR", "IT", "PT", "SP", "BR" };
	static int AppCurrentLanguage = 0;

	final static void Sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}
	static boolean initialized = false; 
	// The entry point
	public final void run() {
		try {
			if (!initialized) {
				// One time initialization!
				initialized = true;
			}
			while (_appState != 0) {
				update();
				_theGame.repaint();
				// serviceRepaints blocks until paint has finished, so update and paint never
				// overlap.
				_theGame.serviceRepaints();
				// A pending platform request from IGP ends the loop for good, because _appState is
				// forced to 0.
				if (IGP.URLPlatformRequest != null) {
					_appState = 0;
					break;
				}
			}
			System.gc(); 
			Sleep(6);
		} catch (Exception e) {
		}
	};

	/**
	 * The method consumes the key stored since the last frame, and the last line resets
	 * _currentKey so a held key acts only once.
	 */
	public final static synchronized void update() {
		switch (AppCurrentState) {
			case APP_INIT: {
				AppCurrentState = APP_MAINMENU;
			}
				break;
			case APP_MAINMENU: {
				switch (_currentKey) {
					case KEY_UP:
					case KEY_NUM2: {
						if (IGP.IsAvailable) {
							AppMainMenuCurrentCursor++;
							// This keeps the cursor at 0 or 1. Going up from 1 gives 2 % 2 = 0,
							// and going down from 0 gives abs(-1 % 2) = 1. Without IGP the cursor
							// stays at 0.
							AppMainMenuCurrentCursor = Math.abs(AppMainMenuCurrentCursor % 2);
						}
					}
						break;
					case KEY_DOWN:
					case KEY_NUM8:
						if (IGP.IsAvailable) {
							AppMainMenuCurrentCursor--;
							AppMainMenuCurrentCursor = Math.abs(AppMainMenuCurrentCursor % 2);
						}
						break;
					case KEY_NUM6:
					case KEY_RIGHT:
					case KEY_NUM4:
					// All four horizontal keys advance the language forward, and only while the
					// LANG row is selected. From index 6 the next value is 7 % 7 = 0.
					case KEY_LEFT: {
						if (AppMainMenuCurrentCursor == 0) {
							AppCurrentLanguage++;
						}
						AppCurrentLanguage %= APP_LANGS.length;
					}
						break;
					case KEY_FIRE:
					case KEY_NUM5: {
						if (IGP.IsAvailable) {
							if (AppMainMenuCurrentCursor == 1) {
								AppCurrentState = APP_IGP;
								IGP.enterIGP("Loading..", AppCurrentLanguage);
							}
						}
					}
						break;
					case KEY_SOFTL:
						_appState = 0;
						break;
				}
				
				// the Orange catalog forces the French language
				if( IGP.bOrangeCatalog )
				{
					for( int langIndex=0;langIndex<APP_LANGS.length;langIndex++ )
					{
						if( APP_LANGS[langIndex].compareTo( "FR" ) == 0 )
						{
							AppCurrentLanguage = langIndex;
						}
					}
				}
			}
				break;
			case APP_IGP: {
				// translate the current key into the code passed to the IGP
				int key = 0;
				switch (_currentKey) {
					case KEY_UP:
						key = KEY_UP;
						break;
					case KEY_DOWN:
						key = KEY_DOWN;
						break;
					case KEY_LEFT:
						key = KEY_LEFT;
						break;
					case KEY_RIGHT:
						key = KEY_RIGHT;
						break;
					case KEY_FIRE:
						key = KEY_FIRE;
						break;
					case KEY_SOFTL:
						key = KEY_SOFTL;
						break;
					default: {
						if (_currentKey == KEY_STAR)
							key = KEY_STAR;
						else {
							if ((_currentKey >= KEY_NUM0) && (_currentKey <= KEY_NUM9))
								key = KEY_NUM0 + (_currentKey - KEY_NUM0);
						}
					}
						break;
				}
				// pointerKey .. Set by the canvas pointer..
				int pointerKey;
				// A nonzero pointer code from IGP replaces any key for this frame.
				if( (pointerKey=IGP.updatePointer( )) != 0 )
				{
					key = pointerKey;
				}
				
				// send key!
				// A true result returns to the main menu.
				if( IGP.updateIGP( key ) )
				{
					AppCurrentState = APP_MAINMENU;
				}
			}
				break;
		}
		_currentKey = 0;
	};

	public final void paint(Graphics g) {
		_g = g;
		// In APP_INIT nothing is drawn. That state lasts only until the first update.
		switch (AppCurrentState) {
			case APP_MAINMENU:
				drawMainMenu();
				break;
			case APP_IGP:
				IGP.paintIGP(g);
				break;
		}
	};

	public final void drawMainMenu() {
		// The layout assumes a 240x320 screen. The selected row is drawn in red and the other in
		// black.
		_g.setClip(0, 0, 240, 320);
		_g.setColor(0xffffff);
		_g.fillRect(0, 0, 240, 320);
		_g.setColor(0x000000);
		_g.drawString("MAIN MENU", 120, 0, Graphics.TOP | Graphics.HCENTER);
		int y = 80;
		int x = 20;
		if (AppMainMenuCurrentCursor == 0) {
			_g.setColor(0xff0000);
		} else {
			_g.setColor(0x000000);
		}
		_g.drawString("LANG : ", x, y, 0);
		_g.drawString(APP_LANGS[AppCurrentLanguage], x + 40, y, 0);

		if (IGP.IsAvailable) {
			y = 160;
			if (AppMainMenuCurrentCursor == 1) {
				_g.setColor(0xff0000);
			} else {
				_g.setColor(0x000000);
			}
			_g.drawString("LAUNCH IGP", x, y, 0);
		}

		// "EXIT" is drawn in the bottom-right corner and "SELECT" in the bottom-left, because
		// drawSoftKeys places its first argument on the right.
		drawSoftKeys("EXIT", "SELECT");
	}

	public final static void drawSoftKeys(final String right, final String left) {
		_g.setColor(0x000000);
		_g.drawString(left, 1, 319, Graphics.BOTTOM | Graphics.LEFT);

		_g.drawString(right, 239, 319, Graphics.BOTTOM | Graphics.RIGHT);

	}
}
