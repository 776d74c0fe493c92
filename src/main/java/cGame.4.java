/*
 * Keeps a 9x9 puzzle game running on a MIDP GameCanvas through a state machine, a staged resource
 * loader, a teardown routine and a byte-buffer save format. setGameState runs the entry work for
 * the new state while s_iGameState still holds the old one, so many branches act on where the game
 * is coming from. init does one group of loading per call, chosen by m_iLoadStep, and later steps
 * use sprites built by earlier ones. setRecordData writes preferences, per-mode statistics with
 * the unlock bits, and the current grid into fixed regions of one buffer. s_iGameMode chooses the
 * statistics slot and the region used for the grid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class cGame extends GameCanvas  implements PlayerListener, Runnable  {

		static int         m_iBabyFrame;

		private static boolean[]  s_bCheatcode = {
		false, false, false, false };

		/**
		 * Cleared together with m_iResFileCount and m_bResTemBuf in cleanUp.
		 */
		int[][]            m_iFileOffsets;
		int[]              m_iResFileCount;
		byte[][]           m_bResTemBuf;


		/**
		 * m_isContinueValid covers modes below 7 and m_bCustomContValid covers modes 7 and up.
		 * Both are set in setRecordData case 2 and cleared when a grid is finished in state 9.
		 */
		boolean m_isContinueValid, m_bCustomContValid;
		boolean m_isGridRect;

		static boolean s_bClearKey;

		/**
		 * Both this field and s_iPreGameState change only at the end of setGameState, so within
		 * its switch s_iGameState still holds the state being left.
		 */
		static int     s_iGameState;
		
		static int     s_iPreGameState;					// the previous
																		// game
																		// state

		static int     s_iGameMode    = 1;								// current

																		// game

		int        m_iLoadStep;

		String    STR_TEXT[];


		int        m_iTutorialStep;

		static Sudoku 			m_level=new Sudoku();

		static Graphics      s_g;

		static Image        s_mapBuffer;
		static Graphics      s_bg;

		Image          m_bgPic;
		Image          m_bgAbout;

		/**
		 * The low seven bits start set. The state 9 unlock loop sets bits 7 to 14, and state 6
		 * tests bits 13 (8192) and 14 (16384).
		 */
		static int        m_iUnlockCode=127;
		
		/**
		 * Set by the unlock loop in state 9. State 18 plays sound 4 only when one of these is
		 * nonzero.
		 */
		static int         m_iUnlockBg;
		static int        m_iUnlockLevel;
				 /**
				  * Per-mode statistics indexed by s_iGameMode. Only slots 0 to 4 are written to
				  * the save buffer.
				  */
				 int[]         m_iGridsPlayed;
				 int[]         m_iGridsFinished;
				 int[]         m_iBestTime;
				 int[]         m_iTotalTime;
				 int[]         m_iTotalSolveTime;
				 int[]         m_iHintUsed;
				 int[]         m_iCorrectedRate;


		byte       m_bControlMode;
		byte        m_bGridStyle;
		byte               m_bCurrentFont;
		byte               m_bSelectedBg;

		static  ASprite               s_spr_font_mid;
		static  ASprite               s_spr_font_interface;
		static ASprite               s_spr_font_babe;
		static ASprite            s_spr_font_babe2;
		static  ASprite                s_spr_font_sm;
		
		static  ASprite                s_spr_font_bold;
			static  ASprite               s_spr_icon;
		static  ASpriteInstance          s_spri_icon;
		static  ASprite                s_spr_babe;
		static   ASpriteInstance             s_spri_babe;
		
		
		ASprite            s_spr_logo;
		ASpriteInstance    s_spri_logo;

		String   m_sInfo, m_sWords;


		static boolean      m_bHighlightOn;
		static boolean      m_isCluesOn = false;
		static boolean               m_bEnableDraft;
		static boolean
		m_bIsInGame,
		m_bMoreGamesVisited;

		static int                   m_iLanguage;

		static String[]              m_sUrls = {
			"URL-PSOL", "URL-LMNS", "URL-NYN", "URL-DOGZ", "URL-PHBJ", "URL-WH", "URL-BS", "URL-BRAIN", "URL-OPERATOR" };

		/************menu menu****************/
		static final int             INGAME_MENU      = 8 + MAIN_MENU_COUNT + 2 -1;

		static int[]   M_MENU           =get_M_MENU();

		static int                   m_iCurrentMenu;
		static boolean               m_isMainMenu=true;
		boolean                      m_bUpdatePage, m_bUpdateMenu;

		/**
		 * Both are filled in load step 80 from m_level.readMatrix, at offsets 0 and 501.
		 */
		short[][]      m_iOptionGridSolution;
		short[][]      m_sOptionGridCurrent;/**user input grid**/
		

		// the current cursor position used when updating.
		static int                   s_iCursorX;
		static int                   s_iCursorY;

		/**
		 * Set in load step -10 and used as the origin of every entry in m_sCellPosX and
		 * m_sCellPosY.
		 */
		static int      m_iGridPosX;
		static int      m_iGridPosY;

		short              m_sCellPosX[], m_sCellPosY[];

		static int                   m_iHint				;			// the
																				// player
																				// hints.
		static int                   m_iHintType;

		// game time elapsed

		static long                  s_iTotalGameTime;	
		
		int            m_iCurrentHintUsed;
		// pairs of game mode and time limit in minutes (0 = no limit)
		static final int[]           UNLOCK_CONDITIONS =	new int[] {
			5, 0,
			0, 0,
			1, 15,
			2, 30,
			3, 45,
			4, 0,
			2, 0,
			3, 0 };
		/**
		 * Three ints saved with the level data in setRecordData case 2.
		 */
		int[]               m_iFirstEntryBits;

		int                   m_iEmptyCount;
		int                   m_iCorrectCount;

		int                m_iInputMode;

		boolean               m_bSkipSpeak;

		
		Image           m_imgBoardFrame;

		
		public static int[] CROSS_COLOR ={
				
				12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159,
				15576159, 14927682, 14869595, 10919935, 16050276, 14536535 };
		static int             m_iMenuFrame;
		private static int[]        s_snowX, s_snowY, s_snowSpeedY, s_snowSpeedX;

		private static byte[]       s_snowBulk;
		static char[]               m_cNumCharList;
		static int[]                m_iNumCharPosX, m_iNumCharPosY, m_iNumCurPosX;


		boolean            m_bInitAbout, m_bInitAboutPage;

		static int         s_iCurSoundID;
		/**
		 * Ten Player slots. cleanUp nulls this array.
		 */
		private static Player[]     s_sounds = new Player[10];


		/**
		 * Runs the entry work for newState, then clears m_bSkipSpeak and m_iBabyFrame and shifts
		 * the old state into s_iPreGameState. Two paths return before that shift: the case 6
		 * redirect, where the nested setGameState(17) does the shift itself, and case 14 when
		 * s_iGameMode is 14.
		 */
		final void setGameState(int newState)
		{    
			   System.out.println("222222222222222222222");
	    	switch (newState)
		    {
		    	case 5: 
		    		
			    System.out.println("lllllllllllllllllllll");
				
			    // When leaving a game, palette 1 of the interface font is rebuilt with colour id
			    // 20 before the in-game flag is cleared.
			    if ( m_bIsInGame)
		        {
		    		
		    		s_spr_font_interface.setPlatteColorId(1, 20);
		    		s_spr_font_interface.BuildCacheImages(1, 0, -1, -1);
		        }
		    	 m_bIsInGame=false;
				
		    	m_bUpdatePage = true;
		    	s_bClearKey=true;
		    	
				s_spr_font_interface.SetCurrentPalette(0);
		    	
				if(s_spr_logo!=null)
				{
					s_spr_logo=null;
					s_spri_logo=null;
					System.gc();
				}
					
		        // The background image is kept when coming from state 14, 15 or 17, and dropped
		        // otherwise.
		        if (s_iGameState != 15 && s_iGameState != 14
		        		&& s_iGameState != 17)
		            m_bgPic = null;
		        // State 16 cleared m_isMainMenu, so returning from it restores the flag.
		        if (s_iGameState == 16)
		            m_isMainMenu = true;
		        break;
		               
		    case 6: {
				  // This check runs only when coming from state 5. Because && binds tighter than
				  // ||, any one of the four conditions sends the game to state 17. Example: mode 2
				  // with m_isContinueValid true goes to state 17 with s_iPreGameState set to 5. If
				  // none holds, control falls into case 11.
				  if(s_iGameState == 5)
		    		{  
		    			  
		                if (m_isContinueValid && s_iGameMode <= 4 || m_bCustomContValid && s_iGameMode >= 7
		                        || s_iGameMode == 3 && (m_iUnlockCode & 8192) == 0
		                        || s_iGameMode == 4 && (m_iUnlockCode & 16384) == 0)
		            	{	         
		                    setGameState(17);
		                    return;
		                }
		            }
		            }
		            // falls through
		            case 11: {
		                if (m_iCurrentMenu != INGAME_MENU)
		                {
		                    System.out.println("33333333333333333333333");
		                    soundStop(s_iCurSoundID);
		                }
		                m_iLoadStep = 0;
		                m_iTutorialStep = 0;
		                break;
		            }
		            
		            case 7:{
		            	 System.out.println("ccccccccccccc");
		            	 m_isMainMenu = false;
		                  m_iCurrentMenu = -1;
		                  if (m_bgAbout != null)
		                  {
		                      m_bgAbout = null;
		                      System.gc();
		                  }
		               freeRes2Buf(3);
		               
		               freeRes2Buf(0);
		                 System.gc();
		                 drawBottomInfos();
		                 break;
		            }
		                    
		    // In mode 6 every cell is drawn and control state 1 is used. In other modes the focus
		    // cell is drawn at the old cursor position before the cursor is reset to 0,0 below.
		    case 8: 
		    	m_bEnableDraft = false;
		        m_iTutorialStep = 0;
		        m_iInputMode = 4;
		        if(s_iGameMode==6)
		        {
		            drawAllCells(true);
		            setControlState(1);
		        }
		        else
		        {
		            drawAllFocusCell(s_iCursorX,  s_iCursorY, false);
		            m_iHintType = 3;
		            setControlState(7);
		        }
		        s_iCursorX = s_iCursorY = 0;
		        drawBottomInfo(null, null, null, false);
		        break;        	

		    case 9: 
		    {
		       	// Integer division drops milliseconds, so 61999 ms counts as 61 s.
		       	int gameSeconds = (int) (s_iTotalGameTime/1000L);
		            // unlock the rewards earned by this game
		            for (int i = 0; i < UNLOCK_CONDITIONS.length / 2; i++)
		            {
		                // A pair's minutes limit of 0 means any time qualifies, and a reward bit
		                // already set is skipped. Example: mode 2 finished in 1200 s gives i=3
		                // from pair (2,30) because 1200 < 1800, which sets bit 10 and
		                // m_iUnlockBg=11. It also gives i=6 from pair (2,0), which sets bit 13 and
		                // m_iUnlockLevel = 6+8-13 = 1.
		                if (s_iGameMode == UNLOCK_CONDITIONS[2 * i] && (gameSeconds < UNLOCK_CONDITIONS[2 * i + 1] * 60 || UNLOCK_CONDITIONS[2 * i + 1] == 0)
		                        && (m_iUnlockCode & (1 << (i + 8 - 1))) == 0)
		                {
		                    m_iUnlockCode |= (1 << (i + 8 - 1));
		                    if (i < UNLOCK_CONDITIONS.length / 2 - 2)
		                        m_iUnlockBg = i + 8;
		                    else
		                        m_iUnlockLevel = i + 8 - 13;
		                }
		            }
		           
		            // Modes 5 and 6 get a fixed message and no statistics update.
		            if (s_iGameMode > 4 && s_iGameMode < 7)
		            {
		                m_sInfo = null;
		                m_sWords = STR_TEXT[156];
		            }
		            else
		            {
		                if (s_iGameMode < 7)
		                {
		                    // This test runs before the finished count is incremented, so the
		                    // first finish always records its time.
		                    if (gameSeconds < m_iBestTime[s_iGameMode] || m_iGridsFinished[s_iGameMode] == 0)
		                        m_iBestTime[s_iGameMode] = gameSeconds;
		                    m_iTotalTime[s_iGameMode] += gameSeconds;
		                    m_iTotalSolveTime[s_iGameMode] += gameSeconds;
		                    m_iGridsFinished[s_iGameMode]++;
		                    m_iHintUsed[s_iGameMode] += m_iCurrentHintUsed;
		                    // Keeps a running average of the percentage of empty cells filled
		                    // correctly. Example: old 80, count now 2, this game 10 of 20 correct
		                    // gives 50, so (80*1+50)/2 = 65. Integer division truncates. An
		                    // m_iEmptyCount of 0 leaves the average unchanged.
		                    if (m_iEmptyCount != 0)
		                        m_iCorrectedRate[s_iGameMode] = (m_iCorrectedRate[s_iGameMode] * (m_iGridsFinished[s_iGameMode] - 1) + m_iCorrectCount * 100
		                                / m_iEmptyCount)
		                                / m_iGridsFinished[s_iGameMode];
		                    m_isContinueValid = false;
		                }
		                else
		                    m_bCustomContValid = false;
		                m_level.m_iErrors = 0;
		               
		                // Joins the elapsed time, hints used and accuracy with "^^" separators.
		                // Accuracy shows 100 when no cells were empty.
		                m_sInfo = new StringBuffer().append("^^").append(getTimeString(s_iTotalGameTime/1000L)).append("^^")
		                        .append("^^")
		                        .append(m_iCurrentHintUsed).append("^^")
		                        .append("^^")
		                        .append(m_iEmptyCount != 0 ? m_iCorrectCount * 100 / m_iEmptyCount : 100).append("%")
		                        .toString();
		                // String 74 is followed by a string from ID 82 upward, picked by
		                // getRandomInt(5).
		                m_sWords = new StringBuffer().append(getStringByID(74)).append(getStringByID(82 + getRandomInt(5))).toString();
		                
		                
		            }
		            // Saves progress after the statistics and unlock bits have been updated. The
		            // break inside the following block keeps case 9 from falling into case 10.
		            recordSave(1);
		            {
		                if (s_spr_logo != null)
		                {
		                    s_spr_logo.freePaletteBuffer(0);
		                    s_spr_logo = null;
		                    s_spri_logo = null;
		                    System.gc();
		                }
		                break;
		                
		            }
		    }
		      case 10: 
		    	  
		    	System.out.println("pause state11111111111");
		    	
		        m_bUpdatePage = true;
		        m_bUpdateMenu = true;
		        
		    	break;

		    case 12: 
		    	 
		    	  System.out.println("aaaaaaaaaaaa");
			    m_isMainMenu = false;
		        m_iCurrentMenu = -1;
		        if (s_iGameMode == 6)
		        {
		            m_sWords = STR_TEXT[91];
		            m_sInfo = STR_TEXT[92];
		            break;
		        }
		        if (s_iGameMode == 7)
		        {
		            m_sWords = STR_TEXT[174];
		            m_sInfo = null;
		            break;
		        }
		        if (s_iGameMode == 4)
		        {
		            m_sWords = STR_TEXT[128];
		        }
		        else
		        {
		            // Puts a space and the grid id right after the first colon. Example: "A:B"
		            // with grid id 7 becomes "A: 7B".
		            int index = STR_TEXT[65].indexOf(":");
		            m_sWords = new StringBuffer().append(STR_TEXT[65].substring( 0, index + 1 )).append(" ").append(m_level.m_iGridId)
		                    .append( STR_TEXT[65].substring( index + 1 )).toString();
		        }
		        // 81 - m_iEmptyCount is the number of given cells on the 9x9 grid.
		        m_sInfo = new StringBuffer().append(getStringByID(66)).append(":^^").append(getStringByID(50 + s_iGameMode)).append("^^")
		                .append(getStringByID(68)).append(":^^").append(81 - m_iEmptyCount).append("^^").append(getStringByID(70)).append(":^^")
		                .append(m_iHint).toString(); 
		        
	    	  break;

		    case 16: 
		        m_bInitAbout = false;
		        m_bInitAboutPage = false;
		        m_isMainMenu = false;
		        soundStop(s_iCurSoundID);
		        break;
		    	
		    case 14: {
		    	System.out.println("qqqqqqqqqqqqqqqq");
		            // This branch leaves without changing state and without running the common
		            // tail.
		            if (s_iGameMode == 14)
		            	return;
		            else
					{
		            	// Preferences are saved only when m_iLoadStep is exactly 100.
		            	if (m_iLoadStep == 100)
		            		recordSave(0); 
					}
		            break;
		        }
		    case 17: 
		        m_bUpdatePage = true;
		        break;
		    
		    case 18: 
		    	m_isMainMenu = false;
		    	if (m_iUnlockBg == 0 && m_iUnlockLevel == 0)
		    		break;
		    	soundPlay(4);
		    	break;

		    case 19: 
		    	System.out.println("ZZZZZZZZZOOOOOOOOOOOOMMMMMMMMMMMMM");
		    	
		    // The menu animation restarts at frame 0 when coming from state 7 while in a game, or
		    // from state 20 otherwise. In every other case it starts at frame 5.
		    if (s_iGameState == (m_bIsInGame ? 7 : 20))
		  	{
		    	
		        m_iMenuFrame = 0;
		    
			}
		  	else
			{
				 m_iMenuFrame=5;
			}
		      
		     break;
		   
		   case 20:
		    	TestGame.AppCurrentState = 2;
		    	IGP.enterIGP("", m_iLanguage);
		    	soundStop(s_iCurSoundID);
		    	System.out.println("111111111111111111");
		        break;

		    default:
		        break;
		    }
			
			m_bSkipSpeak = false;
			m_iBabyFrame = 0;

			s_iPreGameState = s_iGameState;
			s_iGameState = newState;
		}

		/**
		 * The image is cached. A failed load leaves it null, so the next call tries again.
		 */
		final void loadAboutBg()
		{
			if ( m_bgAbout != null )  return;
			try
			{
				m_bgAbout = Image.createImage( "/about.png" );
			}
			catch( Exception e )
			{
			}
		}

		/**
		 * Maps the font id to sprite resource (id+5)%6, so font 0 loads resource 5 and font 1
		 * loads resource 0. The palette is resized to 5, but only palettes 0 to 3 get colour ids
		 * and cached images.
		 */
		final void selectFont(byte fontID)
		{

			m_bCurrentFont = fontID;
			s_spr_font_mid = null;
			s_spr_font_mid = new ASprite();
			LoadSprite(0 + (m_bCurrentFont + 6 - 1) % 6, s_spr_font_mid, 4);
			s_spr_font_mid.resizePlatte(5);
			s_spr_font_mid.setPlatteColorId(0, 14);
			s_spr_font_mid.setPlatteColorId(1, 8);
			s_spr_font_mid.setPlatteColorId(2, 9);
			s_spr_font_mid.setPlatteColorId(3, 10);
			for (int i = 0; i <= 3; ++i)
			{
				s_spr_font_mid.BuildCacheImages(i, 0, -1, -1);  
			}
		}
		
		
		/** *Load resource: each load step loads one group of resources
		
		 */
		final void init()  
		{
			// Each call does only the work for the current m_iLoadStep, and step values not listed
			// do nothing. Step 40 uses s_spr_font_interface from step -10, so step -10 must have
			// run first.
			switch (m_iLoadStep)
			{
			case -20:
				{
				LoadOffsets();
			    // A negative language index loads language 0.
			    int language=m_iLanguage<0?0:m_iLanguage;
			   
			    loadString(language);
			   loadRes2Buf(3);
		
			    s_spr_logo = new ASprite();
			    LoadSprite(0, s_spr_logo, 3);
			    s_spri_logo = new ASpriteInstance(s_spr_logo);
			    s_spri_logo.setAnim(0);
			    s_spri_logo.setPosition(120,160);
			    s_spri_logo.m_isNeedLoop = false;
			    
				break;
				}

			case -10:	
			    
				// cell positions of the board
				m_iGridPosX = 10;
				m_iGridPosY = 47;

				for( int i = 0; i < 9; ++i )
				{
					// Each cell is 24 px, plus 2 px after every 3x3 block. Example: i=4 gives
					// 96+2=98, so X=108 and Y=145. i=8 gives 196, so X=206. Both arrays need at
					// least 9 entries.
					final int d = i*24 + ( i / 3 )*2;
				
					m_sCellPosX[i] = ( short )(d + m_iGridPosX);
					m_sCellPosY[i] = ( short )(d + m_iGridPosY);
				}

				if (s_spr_icon == null)
				    {
					s_spr_icon = new ASprite();  
					LoadSprite(8, s_spr_icon, 3);
					s_spr_icon.BuildCacheImages(0, 0, -1, -1);	
					s_spri_icon = new ASpriteInstance(s_spr_icon);
				    }
				
			    if (s_spr_font_interface == null)
			    {
			    s_spr_font_interface = new ASprite();
			    LoadSprite(1, s_spr_font_interface, 3);
			    s_spr_font_interface.resizePlatte(2);
			    s_spr_font_interface.setPlatteColorId(0, 0);
			    s_spr_font_interface.setPlatteColorId(1, 20);
		            s_spr_font_interface.BuildCacheImages(0, 0, -1, -1);
			    }
			    break;

			case 10:
				{
				 // read the URLs from the application properties
		            for (int i = 0; i < m_sUrls.length; ++i)
		            {
		                // Each key is replaced in place by its property value, so after this step
		                // the array holds values and no longer holds keys.
		                m_sUrls[i] = GloftPSDK.s_midlet.getAppProperty(m_sUrls[i]);
		            }
		            // When the mid font already exists, control falls through to case 20, which
		            // does nothing.
		            if (s_spr_font_mid == null)
		            {
		            	selectFont(m_bCurrentFont);
		              
		                break;
		            }
				}

			case 20:
				break;
			case 30:
			    if ( null == s_spr_font_sm )
			    {
			    	s_spr_font_sm = new ASprite();
			        LoadSprite(5, s_spr_font_sm, 3);
			    }
	
			    // Palette 0 gets colour id 11 and palette 1 gets colour id 8. Only palette 0 is
			    // cached here.
			    if (null != s_spr_font_sm)
			    {
			    	s_spr_font_sm.resizePlatte(2);
			    	s_spr_font_sm.setPlatteColorId(1, 8);
			    	s_spr_font_sm.setPlatteColorId(0, 11);
			    	s_spr_font_sm.BuildCacheImages(0, 0, -1, -1);
			    }
	
			    break;
			case 40:
			    loadSound();
			    s_iCurSoundID = -1;
			    
			    // Builds the palette 1 image that step -10 set up with colour id 20.
			    s_spr_font_interface.BuildCacheImages(1, 0, -1, -1);
			    break;
			case 50:
	
			    if (s_spr_font_babe == null)
			    {
			    
			    	s_spr_font_babe = new ASprite();
			        LoadSprite(7, s_spr_font_babe, 3);
			        
			        // A second copy of sprite 7 whose palette 0 is set to colour id 0.
			        s_spr_font_babe2 = new ASprite();
			        LoadSprite(7, s_spr_font_babe2, 3);
			        s_spr_font_babe2.setPlatteColorId(0, 0);
			    }
			     break;
		     case 60:
			
			    if (s_spr_babe == null)
			    {
			        s_spr_babe = new ASprite();
			        LoadSprite(9, s_spr_babe, 3);
			     
			        s_spri_babe = new ASpriteInstance(s_spr_babe);
			    }
			    break;
	   case 70:
			
			    if (m_imgBoardFrame == null)
			        m_imgBoardFrame = LoadImg(2, 3);
			    break;
	
			case 80:
			    if (s_spr_font_bold == null)
			    {
			        s_spr_font_bold = new ASprite();
			        LoadSprite(6, s_spr_font_bold, 3);
			        s_spr_font_bold.BuildCacheImages(0, 0, -1, -1);
			        s_spr_font_bold._colume_spacing = -1;
			    }
			    if (m_iOptionGridSolution == null)
			    {
			        m_iOptionGridSolution = m_level.readMatrix(0, 0);
			        m_sOptionGridCurrent = m_level.readMatrix(501, 0);
			    }
			    
			    break;
			default:
			    break;
			}
		}
		
		/**
		 * Drops static and instance references, including m_level, M_MENU, s_sounds and
		 * CROSS_COLOR, then requests garbage collection. Shown methods that touch these fields
		 * would dereference null afterwards, so this call must come after all other use.
		 */
		final void cleanUp()
		
		{
			m_isGridRect = false;
			m_sCellPosX = null;
			m_sCellPosY = null;
			m_bResTemBuf  = null;
			m_iResFileCount = null;   
			m_iFileOffsets = null;
			STR_TEXT = null;
			m_iCorrectedRate = null;
			s_spr_font_interface = null;
			s_spr_font_mid = null;
			s_spr_icon = null;
			s_spr_font_sm = null;
			s_spri_icon = null;
			s_sounds = null;
			s_iCurSoundID = -1;
			
			    
			s_spr_font_babe = null;
			s_spr_font_babe2 = null;
			s_spr_babe = null;
			s_spri_babe = null;
			s_spr_font_bold = null;
			
			CROSS_COLOR =null;
		
			
            m_cNumCharList = null;
            m_iNumCharPosX = null;
            m_iNumCharPosY = null;
            m_iNumCurPosX = null;
             
            M_MENU = null;
            s_bCheatcode = null;
			s_snowBulk = null;
            s_snowSpeedX = null;
            s_snowSpeedY = null;
            s_snowX = null;
            s_snowY = null;

		
			
			s_mapBuffer = null;
			m_bgPic = null;
			s_bg = null;
			s_g = null;
			
			m_level=null;

			System.gc();
		}

		// write an integer into a byte array
		final int  writeInt2Buf( byte[] buf, int val, int idx )
		{
			buf[idx] = ( byte )( (val & 0xFF000000) >> 24 );
			buf[idx+1] = ( byte )( (val & 0x00FF0000) >> 16 );
			buf[idx+2] = ( byte )( (val & 0x0000FF00) >> 8 );
			buf[idx+3] = ( byte )( val & 0x000000FF );

			return  (idx + 4);
		}

		// read an integer from a byte array

		final int readIntfromBuf( byte[] buf, int idx )
		{
			// Each shifted byte is masked because bytes are signed. Example: {0,0,1,(byte)0xFF}
			// gives 256|255 = 511 instead of -1.
			return  (buf[idx] << 24 & 0xFF000000 | buf[idx+1] << 16 & 0x00FF0000 | buf[idx+2] << 8 & 0x0000FF00 | buf[idx+3] & 0x000000FF);
		}

		/**
		 * The buffer layout is preferences at 0–4, progress at 5–148, and level data at 149–441
		 * for modes below 7 or 442–734 for modes 7 and up. The grid block is 2 header bytes, 81×3
		 * cell bytes and 12 ints, which is 293 bytes, so it ends exactly where the custom region
		 * begins.
		 */
		final void setRecordData( byte[] buf, int fileType )
		{
			int c;
			int i;

			c = 0;
			switch( fileType )
			{
			case 0:
				// preferences: low nibbles hold control mode and grid style,
				// high nibbles hold the flags
				buf[c] = m_bControlMode;
				buf[c] &= 0x0F;
				buf[c] |= ( m_bMoreGamesVisited ? 0x01 : 0x00 ) << 4;
				
				
				buf[1] = m_bGridStyle;
				buf[1] &= 0x0F;
				buf[1] |= ( ( m_isCluesOn ? 0x01 : 0x00 ) +( m_bHighlightOn ? 0x02 : 0x00 ) ) << 4;
				
				
				buf[2] = m_bCurrentFont;
				
				buf[3] = m_bSelectedBg;
				// Stores the language plus one, so an index of -1 is saved as 0.
				buf[4] = (byte)( m_iLanguage + 1 );
				

			
				break;

				// game progress
			case 1: 
			{
				System.out.println("SAVEEEEEE  STATE");
				c = 5;
				if ( s_iGameMode >= 5 )
				{
					// Modes 5 and up skip the statistics block and write only the unlock code at
					// 145.
					c = 145;
				}
				else
				{
					// The loop's update expression writes the corrected rate last. Each of the
					// five modes gets 7 ints, which is 140 bytes, filling bytes 5 to 144.
					for( i = 0; i < 5; c = writeInt2Buf( buf, m_iCorrectedRate[i++], c ))
					{
						c = writeInt2Buf( buf, m_iGridsPlayed[i], c );
						c = writeInt2Buf( buf, m_iGridsFinished[i], c );

						c = writeInt2Buf( buf, m_iBestTime[i], c );
						c = writeInt2Buf( buf, m_iTotalTime[i], c );
						c = writeInt2Buf( buf, m_iTotalSolveTime[i], c );
						c = writeInt2Buf( buf, m_iHintUsed[i], c );
					}
				}

				c = writeInt2Buf( buf, m_iUnlockCode, c );
				break;
			}
			// current level data
			case 2:
			{
				// Besides writing the grid, this updates the continue flag for the mode group.
				boolean isContinueValid = m_level.m_iErrors > 0;
				
				if (s_iGameMode >= 7)
				{
					m_bCustomContValid = isContinueValid;
					c = 442;

				}
				else
				{
					m_isContinueValid = isContinueValid;					    
					c = 149;
				}

				
				buf[c++] = (byte) m_level.m_iErrors;
				buf[c++] = (byte) s_iGameMode;
				for( i = 0; i < 9; i++ )
				{
					for( int j = 0; j < 9; j++ )
					{								
					
						// bit 7 marks a cell that was empty in the original grid
						if (m_level.m_iSolution[i][j] > 0)
							buf[c] = (byte)(((m_level.m_iGrid[i][j] > 0?0:1) << 7) | (m_level.m_iSolution[i][j]));			            
						else             
						{                
								
								buf[c] = 0;
						}			            
						c++;
						
						// Stores the current cell value as two bytes, high byte first.
						buf[c++] = (byte)((m_level.m_iCurrentGrid[i][j]  & 0xFF00) >> 8);
						buf[c++] = (byte)((m_level.m_iCurrentGrid[i][j]  & 0x00FF));					   
					}
				}
				
				c = writeInt2Buf(buf, (int)(s_iTotalGameTime/1000L), c);
				c = writeInt2Buf(buf, m_iHint, c);
				c = writeInt2Buf(buf, m_iCurrentHintUsed, c);
			
				for (i = 0; i < 3; i++) {
					c = writeInt2Buf(buf, m_iFirstEntryBits[i], c);
				}															
				c = writeInt2Buf(buf, m_iCorrectCount, c);
				c = writeInt2Buf(buf, m_level.m_iGridId, c);	

				c = writeInt2Buf(buf, m_iEmptyCount, c);
				
				for (i = 0; i < 3; i++) {

					
					c = writeInt2Buf(buf, Sudoku.m_isRepeatedGrid[i], c);
				}
		
				break;
			}
			
			case 3:
			{
				// The three regions do not overlap, so one buffer holds progress, preferences and
				// the grid at once.
				setRecordData( buf, 1 );
				setRecordData( buf, 0 );
				setRecordData( buf, 2 );
				
				break;
			}
			default:
				break;
		}
	}

}
