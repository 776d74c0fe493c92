/*
 * Handles stylus and key input for a game canvas that is also a Runnable and a media
 * PlayerListener, and holds the static state its screens share. checkScreenZone reads the stored
 * drag position, the stylus flag, the event code and the time since the last accepted hold. It
 * tests them against fixed pixel zones chosen by the current menu id in menu mode, or by the game
 * state otherwise; on the language screen it also commits the choice. getKeyMask turns key codes
 * into bit flags held in s_keyPressed, and getKeyNum recovers a digit from those bits. Menu ids
 * are derived from each other, so their order matters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class cGame 
extends GameCanvas
implements Runnable, PlayerListener
  {	
  	/**
  	 * Stylus coordinates in screen pixels; every zone test compares them against fixed bounds with
  	 * strict inequalities, so y > 110 && y < 129 accepts 111 through 128.
  	 */
  	public int xDraggedPos;
	public int yDraggedPos;
	public boolean isStylusOn;
	/**
	 * Time in milliseconds of the last accepted throttled stylus event; throttled zones require
	 * more than 500 ms (250 ms in one case) to have passed since it and then reset it, so a held
	 * stylus fires at most about twice a second.
	 */
	public long timeStylusHolded;
	/**
	 * Set when a scroll zone fires in the main-style menus; while it is true, the event 0
	 * selection zone in those menus is refused.
	 */
	public boolean _bScrollingInMainMenu;

	/**
	 * Menu ids are chained offsets, so resizing one menu shifts every id built on it; HINT_MENU is
	 * INGAME_MENU + 7 and MODE_MENU is INGAME_MENU + 11.
	 */
	static final int INGAME_MENU = 8 + cGame.MAIN_MENU_COUNT + 1;
	static final int HINT_MENU = cGame.INGAME_MENU + 6 + 1;
	static final int MODE_MENU = cGame.HINT_MENU + 3 + 1;
	static final int CUSTOM_MENU = cGame.MODE_MENU + 5 + 1;
	static final int SCORE_MENU = cGame.CONTROL_LIST + 3 + 1;
	static final int OPTION_MENU = cGame.SCORE_LIST + 5 + 1;
	static final int INGAME_OPTION_MENU = cGame.OPTION_MENU + 8 + 1;
	static final int CONTROL_MENU = cGame.INGAME_OPTION_MENU + 6 + 1;
	static final int FONT_MENU = cGame.CONTROL_MENU + 1 + 1;
	static final int SKIN_MENU = cGame.FONT_LIST + 6 + 1;
	static final int MANUELSKIN_MENU = cGame.SKIN_MENU + 2 + 1;
	static final int GRID_MENU = cGame.SOLVE_MENU + 1;
	static final int HIGHLIGHT_MENU = cGame.GRID_LIST + 6 + 1;
	static final int HIGHLIGHT_LIST = cGame.HIGHLIGHT_MENU + 1 + 1;
	static final int EASYCELL_MENU = cGame.HIGHLIGHT_LIST + 2 + 1;

	static int m_iCurrentMenu;
	static int m_iMenuCursor;
	boolean m_bUpdatePage;
	int m_iCurItem;
	static int s_iControlState;

	// e is the stylus event code; returns true when the stylus is inside the zone that handles it
  	public final boolean checkScreenZone(boolean check_menu, int e)
  		{
  			// With no stylus contact nothing can match, so stale drag coordinates never trigger a
  			// zone.
  			if(!isStylusOn)
  				return false;
  			// Debounce window in milliseconds, shared by all held-stylus zones below.
  			final int dt = 500;

  			// In menu mode only event 5 is tested, and none of these zones are throttled or touch
  			// timeStylusHolded.
  			if(check_menu)//处理菜单的事件！				
  			{
  				if((m_iCurrentMenu == HINT_MENU) && yDraggedPos > 190 && yDraggedPos < 250 && 
  						e==5 )//hint menu
  					return true;
  				if((m_iCurrentMenu == INGAME_MENU) && yDraggedPos > 110 && yDraggedPos < 230 &&
  						e==5)//ingame menu
  					return true;
  				if(m_iCurrentMenu == INGAME_OPTION_MENU)
  				{
  					// In game modes 5 and 6 the in-game option zone ends at y 209 instead of 229.
  					if(s_iGameMode == 5 || s_iGameMode == 6)
  					{
	  				if((m_iCurrentMenu == INGAME_OPTION_MENU) && yDraggedPos > 110 && yDraggedPos < 210 &&
		  					e==5)
		  					return true;		  				
  					}
  					else 
  					{
	  				if((m_iCurrentMenu == INGAME_OPTION_MENU) && yDraggedPos > 110 && yDraggedPos < 230 &&  //all other modes
		  					e==5)
		  					return true;
  					}
  				}
  				if(s_iGameState == 20)
  				{
  					// The list is more_games_count rows of 50 px starting below y 80, e.g. 3 urls
  					// give y 81..229; -1 turns the zone off.
  					if(more_games_count!=-1 && m_iCurItem == 5 && yDraggedPos > 80 && yDraggedPos < 80+more_games_count*50 && xDraggedPos > 32 && xDraggedPos < 208 &&	e==5)
  						return true;
  				}
  				return false;
  			}
  			else
  			{
  				// Outside menu mode the zone depends on the game state; states without a case
  				// reach the final false.
  				switch(s_iGameState)
  				{

  				// Six language rows, each 20 px, start at y 110. A held tap (event 2) commits the
  				// row's language only when m_iMenuCursor already equals the row index: it stores
  				// the index, saves record 0, reloads strings and moves to state 4. Otherwise the
  				// cursor is set to the row index minus one; a tap at y 151..168 sets it to 1.
  				// Every matched row returns true and flags the page for redraw.
  				case 3:
  				{
  					if(yDraggedPos > 110 && yDraggedPos < 129 && 
	  				  	System.currentTimeMillis()-timeStylusHolded>dt && e==2)
	  				{
	  					m_bUpdatePage = true;
	  					System.out.println("ENGLISH");
	  					if (m_iMenuCursor == 0)
	  					{
							m_iLanguage=0;
							recordSave(0);
							loadString(m_iLanguage);
		  					setGameState(4);
	  					}
	  					else m_iMenuCursor = -1;
	  					return true;	  					
	  				}
  					else if(yDraggedPos > 130 && yDraggedPos < 149 &&
	  				  			System.currentTimeMillis()-timeStylusHolded>dt && e==2)
	  				{
  						m_bUpdatePage = true;
  						System.out.println("GERMAN");
	  					if (m_iMenuCursor == 1)
	  					{
	  						m_iLanguage=1;
							recordSave(0);
							loadString(m_iLanguage);
	  						setGameState(4);
		  					
	  					}
	  					else m_iMenuCursor = 0;
	  					return true;	  					
	  				}
  					else if(yDraggedPos > 150 && yDraggedPos < 169 &&
	  				  			System.currentTimeMillis()-timeStylusHolded>dt && e==2)
	  				{
		  					System.out.println("FRENCH");
		  					m_bUpdatePage = true;
	  					if (m_iMenuCursor == 2)
	  					{
	  						m_iLanguage=2;
							recordSave(0);
							loadString(m_iLanguage);
		  					setGameState(4);
		  					
	  					}
	  					else m_iMenuCursor = 1;
	  					return true;	  					
	  				}
  					else if(yDraggedPos > 170 && yDraggedPos < 189 &&
	  				  			System.currentTimeMillis()-timeStylusHolded>dt && e==2)
	  				{
	  					m_bUpdatePage = true;
	  					if (m_iMenuCursor == 3)
		  					{
		  						m_iLanguage=3;
								recordSave(0);
								loadString(m_iLanguage);
			  					setGameState(4);
		  				
		  					}
	  					else m_iMenuCursor = 2;
	  					return true;	  					
	  				}
  					else if(yDraggedPos > 190 && yDraggedPos < 209 &&
	  				  			System.currentTimeMillis()-timeStylusHolded>dt && e==2)
	  				{
	  					System.out.println("PORTUGUICE");
	  					m_bUpdatePage = true;
	  					if (m_iMenuCursor == 4)
	  					{
	  						m_iLanguage=4;
							recordSave(0);
							loadString(m_iLanguage);
		  					setGameState(4);
		  					
	  					}
	  					else m_iMenuCursor = 3;
	  					return true;	  					
	  				}
  					else if(yDraggedPos > 210 && yDraggedPos < 229 &&
	  				  			System.currentTimeMillis()-timeStylusHolded>dt && e==2)
	  				{
	  					System.out.println("SPANISH");
	  					m_bUpdatePage = true;
	  					if (m_iMenuCursor == 5)
	  					{
	  						m_iLanguage=5;
							recordSave(0);
							loadString(m_iLanguage);
		  					setGameState(4);
		  				
	  					}
	  					else m_iMenuCursor = 4;
	  					return true;	  					
	  				}
  					else return false;
  				}
  				case 5:
	  				{	  					
	  				// Scroll zones: event 2 at y 261..285 and event 1 at y 215..239 set the scroll
	  				// flag and restart the hold timer. Event 0 at y 241..259 uses half the window
	  				// (250 ms) and is refused while scrolling.
	  				if((m_iCurrentMenu == 8) 
	  					||(m_iCurrentMenu == MODE_MENU) ||(m_iCurrentMenu == OPTION_MENU) 
	  					||(m_iCurrentMenu == SCORE_MENU) ||(m_iCurrentMenu == SKIN_MENU) 
	  					||(m_iCurrentMenu == CUSTOM_MENU)||(m_iCurrentMenu == 1 ))

	  				{
	  					if(yDraggedPos > 260 && yDraggedPos < 286 && 
	  					  	System.currentTimeMillis()-timeStylusHolded>dt && e==2)
	  					{
	  						_bScrollingInMainMenu=true;
	  						timeStylusHolded=System.currentTimeMillis();
	  						return true;	  					
	  					}
  					else if(yDraggedPos > 214 && yDraggedPos < 240 && 
	  					  	System.currentTimeMillis()-timeStylusHolded>dt && e==1)
	  					{
	  						_bScrollingInMainMenu=true;
	  						timeStylusHolded=System.currentTimeMillis();
	  						return true;	  					
	  					}
	  					else if(yDraggedPos > 240 && yDraggedPos < 260 && 
	  					  	System.currentTimeMillis()-timeStylusHolded>dt/2 && e==0 && !_bScrollingInMainMenu)
	  					{
	  						timeStylusHolded=System.currentTimeMillis();
	  						return true;	  					
	  					}
	  				}
	  					
	  				

	  				// Side arrows at the top of these menus: event 4 at x 191..214 and event 3 at
	  				// x 26..49, both at y 61..79 and throttled. SCORE_MENU is also in the earlier
	  				// group, so its arrows are reached only after its scroll zones miss.
	  				if((m_iCurrentMenu == EASYCELL_MENU) //other menu(clue,control,highlight)
	  					||(m_iCurrentMenu == HIGHLIGHT_MENU)
	  					|| (m_iCurrentMenu== CONTROL_MENU)
	  					||(m_iCurrentMenu== HIGHLIGHT_LIST)
	  					||(m_iCurrentMenu == SCORE_MENU)) 					
	  				{
	  					if(yDraggedPos > 60 && yDraggedPos < 80 &&  xDraggedPos > 190 && xDraggedPos < 215 &&	  					  			
	  						System.currentTimeMillis()-timeStylusHolded>dt && e==4)
	  					{
	  						timeStylusHolded=System.currentTimeMillis();
	  						return true;
	  					}
	  					else if(yDraggedPos > 60 && yDraggedPos < 80 &&  xDraggedPos > 25 && xDraggedPos < 50 &&
	  					  			System.currentTimeMillis()-timeStylusHolded>dt && e==3)
	  					{
	  						timeStylusHolded=System.currentTimeMillis();
	  						return true;
	  					}
	  				}
	  				
	  				// Same arrow pair as above, placed at y 281..299 for these menus.
	  				if((m_iCurrentMenu ==FONT_MENU ) //other menu(font,grid,skin)
	  					||(m_iCurrentMenu == MANUELSKIN_MENU)
	  					|| (m_iCurrentMenu== GRID_MENU))
	  				{					
						if(yDraggedPos > 280 && yDraggedPos < 300 &&  xDraggedPos > 190 && xDraggedPos < 215 &&	  					  			
		  					System.currentTimeMillis()-timeStylusHolded>dt && e ==4)
						{
							timeStylusHolded=System.currentTimeMillis();
							return true;
						}
					else if(yDraggedPos > 280 && yDraggedPos < 300 && 
							xDraggedPos > 25 && xDraggedPos < 50 &&
	  					  			System.currentTimeMillis()-timeStylusHolded>dt && e==3)
					{
						timeStylusHolded=System.currentTimeMillis();
						return true;
					}
	  				}
	  				if((m_iCurrentMenu == INGAME_MENU) && yDraggedPos > 110 && yDraggedPos < 230 &&  
	  				  							  			
		  					 e==5)//ingame menu
		  					return true;

	  					break;
	  				}
  				// Board area is x 14..226, y 46..259. Event 0 there counts only when
  				// s_iControlState is 10 and is throttled; event 5 there always counts.
  				case 7:
	  				{
  						System.out.println("bbbbbbbbbbbb");  					
  					if(yDraggedPos > 45 && yDraggedPos < 260 && xDraggedPos > 13 && xDraggedPos < 227 &&
  							s_iControlState == 10&&
	  					    e==0 &&
	  					 System.currentTimeMillis()-timeStylusHolded>dt)
		  				{
		  					timeStylusHolded=System.currentTimeMillis();
		  					return true;
		  				}
  					if(yDraggedPos > 45 && yDraggedPos < 260 && xDraggedPos > 13 && xDraggedPos < 227 &&
		  				e==5 )//modes menu
		  					return true;
  					// Bottom buttons at y 281..299: event 6 on the left and event 7 on the right
  					// are not throttled, while event 8 in the middle is.
  					if(yDraggedPos > 280 && yDraggedPos < 300 && xDraggedPos > 35 && xDraggedPos < 80 &&	  					  			
		  					e==6)
						return true;
					else if(yDraggedPos > 280 && yDraggedPos < 300 && xDraggedPos > 165 && xDraggedPos < 210 &&
	  					  			e==7)
					{
						return true;
						
					}
					else if(yDraggedPos > 280 && yDraggedPos < 300 && xDraggedPos > 100 && xDraggedPos < 145 &&
	  					  			System.currentTimeMillis()-timeStylusHolded>dt && e==8)
					{
						timeStylusHolded=System.currentTimeMillis();
							return true;
					}
  				break;
  				}
  			    // isStylusOn is already true here, so any event 0 in this state is accepted
  			    // wherever the stylus is.
  			    case 8:
  			    {
  			    	if(isStylusOn && e==0)
  			    		return true;
  			    	break;
  			    }
  				case 10:
	  				{
  					// Without braces, each else if binds to the inner zone test, so both arrows
  					// are checked only when the current menu is in the listed group; the font,
  					// grid and skin group below works the same way.
  					if((m_iCurrentMenu == EASYCELL_MENU) //other menu(clue,control,highlight)
  					||(m_iCurrentMenu == HIGHLIGHT_MENU)
  					|| (m_iCurrentMenu== CONTROL_MENU)
  					||(m_iCurrentMenu== HIGHLIGHT_LIST))
	  					if(yDraggedPos > 60 && yDraggedPos < 80 &&  xDraggedPos > 190 && xDraggedPos < 215 &&	  					  			
	  					System.currentTimeMillis()-timeStylusHolded>dt && e==4)
	  					{
	  						timeStylusHolded=System.currentTimeMillis();
	  						return true;
	  					}
	  				else if(yDraggedPos > 60 && yDraggedPos < 80 &&  xDraggedPos > 25 && xDraggedPos < 50 &&
	  					  			System.currentTimeMillis()-timeStylusHolded>dt && e==3)
	  				{
	  					timeStylusHolded=System.currentTimeMillis();
	  					return true;
	  				}
	  				if((m_iCurrentMenu == FONT_MENU) //other menu(font,grid,skin)
	  					||(m_iCurrentMenu == MANUELSKIN_MENU)
	  					|| (m_iCurrentMenu== GRID_MENU))
	  					if(yDraggedPos > 280 && yDraggedPos < 300 &&  xDraggedPos > 190 && xDraggedPos < 215 &&	  					  			
		  					System.currentTimeMillis()-timeStylusHolded>dt && e ==4)
						{
							timeStylusHolded=System.currentTimeMillis();
							return true;
						}
					else if(yDraggedPos > 280 && yDraggedPos < 300 && 
							xDraggedPos > 25 && xDraggedPos < 50 &&
	  					  			System.currentTimeMillis()-timeStylusHolded>dt && e==3)
					{
						timeStylusHolded=System.currentTimeMillis();
						return true;
					}

	  					break;
	  				}
  				case 20:
  					// Event 0 in the centre box x 66..174, y 136..174 counts only while m_iCurItem
  					// is below 5. Events 3 and 4 use the screen edges (x < 30 and x > 210) in the
  					// same band and are throttled.
  					if(m_iCurItem<5 && yDraggedPos > 135 && yDraggedPos < 175 &&  xDraggedPos > 65 && xDraggedPos < 175 && 		  				  			
		  				e==0 )//ad tips menu
  					{
  					  System.out.println("this is GS_AD in the KEY_INPUT");
  			  				return true;
  					}
  					else if(yDraggedPos > 135 && yDraggedPos < 175 && xDraggedPos < 30 && 
	  					System.currentTimeMillis()-timeStylusHolded>dt&&e==3)
					{
						timeStylusHolded=System.currentTimeMillis();
						return true;
					}
					else if(yDraggedPos > 135 && yDraggedPos < 175 && xDraggedPos > 210 && 
	  				System.currentTimeMillis()-timeStylusHolded>dt && e==4)
					{
						timeStylusHolded=System.currentTimeMillis();
						return true;
					}
  					break;
  				default:
  					break;
  				}
  			}
  			return  false;
  		}
  	/**
  	 * Bit set of the pressed keys, built from getKeyMask results; getKeyNum reads the digit bits
  	 * from it.
  	 */
  	static int s_keyPressed = 0;
  	
 	/**
 	 * Maps a key code to one bit flag, and several codes share a bit so they act alike. Unknown
 	 * codes give 0, which adds no bit.
 	 */
 	private final int getKeyMask(int keyCode)
 	{
 		switch(keyCode)
 		{
 		case -1:
 			return 1;
 		case -2:
 			return 1 << 1;
 		case 97:
 		case 113://Q
 		case 122:
 		case 119:
 		case 44:
 		case 115:
 		case 121:
 			return 1 << 19;
 		case 48://0
 		case 32:
 			return 1 << 16;
 		case 101:
 		case 49://1
 		case 114:
 			return 1 << 7;
 		case 117:
 		case 51://3
 		case 105:
 			return 1 << 9;
 		case 55://7
 		case 99:
 		case 120:
 			return 1 << 13;
 		case 46:
 		case 109:
 		case 57:
 		case 110:
 			return 1 << 15;
 		case -5:
 			return 1 << 4;
 		// In game state 7 this code yields no bit; elsewhere it shares bit 20 with the codes
 		// below.
 		case -11:
 			if(s_iGameState == 7) return 0;
 			return 1 << 20;
 		case -8:
 		case 13: 
 		case 108:
 		case 111:
 		case 112:
 			return 1 << 20;
 		case 35://#
 		case -4:
 			return 1 << 18;
 		case 42://*
 		case -3:
 			return 1 << 17;
 	    default:
 		   return 0;
 		}
 	}

 	/**
 	 * Returns the position of the highest digit bit. Masking with 0xFF80 keeps bits 7 to 15,
 	 * dividing by 128 moves them to bits 0 to 8, and the loop counts shifts until none remain. Key
 	 * 1 sets bit 7, giving 1 after one shift; key 3 sets bit 9, so digitBits is 4 and the result
 	 * is 3. Key 0 uses bit 16, outside the mask, so it reads as 0, the same as no digit.
 	 */
 	final byte getKeyNum()
 	{
 		int digitBits = (s_keyPressed & 0xFF80) / 128;
 		int keyNum = 0;
 		while(digitBits != 0)
	{
 			digitBits = digitBits>>1;
 			keyNum++;
 		}
		return (byte)keyNum;
 	}

	static boolean itIsFromIgp = false;

	static boolean s_bSoundStarted = true;
	static int s_iGameState, s_iPreGameState;
	static int s_iGameMode = 1;
	static int s_loadingReserve[];

	int m_iLoadStep, m_iTutorialStep;

	static Sudoku m_level = new Sudoku();
	
	static Graphics s_g;
	static Image s_mapBuffer;
	static Graphics s_bg;
	Image m_bgPic;
	Image m_bgAbout;
	static int m_iUnlockCode = 0x7F;
	static int m_iUnlockBg;
	static int m_iUnlockLevel;
	
	int m_iGridsPlayed[];
	int m_iGridsFinished[];
	int m_iBestTime[];
	int m_iTotalTime[];
	int m_iTotalSolveTime[];
	int m_iHintUsed[];
	int m_iCorrectedRate[];

	byte m_bControlMode;
	byte m_bGridStyle;
	byte m_bCurrentFont;
	byte m_bSelectedBg;
	
	static ASprite s_spr_font_mid;    
	static ASprite s_spr_font_interface;
	static ASprite s_spr_font_babe;	
	static ASprite s_spr_font_babe2; 
	static ASprite s_spr_font_sm;
    static ASprite s_spr_font_bold;

	static ASprite s_spr_icon;
	static ASpriteInstance s_spri_icon;
	static ASprite s_spr_babe;
	static ASpriteInstance s_spri_babe;
	String m_sInfo;
	String m_sWords;
	static boolean m_bUpdateBg;
	
	static boolean m_bSoundOn;
	static boolean m_bHighlightOn;
	static boolean m_isCluesOn = false;
	static boolean m_isEnableClueOn;
	static boolean m_bEnableHint;
	static boolean m_bEnableDraft;
	static boolean m_bEnablePause;

	static boolean m_bIsFirstRun;
	static boolean m_bIsInGame;
	static boolean m_bMoreGamesVisited;
	static int m_iHintInvalidType;

	static int m_iLanguage;
	
    /**
     * Row count of the list tested in menu mode at game state 20; -1 turns that zone off.
     */
    public int more_games_count;
    static String[] m_sUrls = {"URL-PSOL", "URL-LMNS", "URL-NYN", "URL-DOGZ", "URL-PHBJ", "URL-WH", "URL-BS",
            "URL-BRAIN", "URL-OPERATOR"};
}
