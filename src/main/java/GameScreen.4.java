/*
 * Runs the main game canvas of a sudoku game, reads save flags from the "sudoku" record store, and
 * drives a menu system built from one packed int table. buildMenuTable fills menuEntries once at
 * class setup, using the MENU_ and SCREEN_ offsets declared above it. changeMenu switches
 * targetScreen to a new menu, keeps the old one in previousMenu as the back target, and sets the
 * starting cursor and option value. processMenuInput runs once per input pass: it calls
 * countMenuItems to find how many items are visible, then moves the cursor, cycles option values
 * and dispatches confirm or back keys from the current pressedKeys bits. Nearly all menu state is
 * held in static fields that these methods read and write in turn.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds the board view, the loaded strings and resources, and the menu and save state, all shared
 * between the menu methods below.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * Colours packed as 0xRRGGBB ints, indexed by position.
    */
   public static final int[] palette = new int[]{16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388};
   public static long startTime;
   public static int charIndex;
   public boolean hasContinueSave;
   public boolean hasSecondSave;
   public boolean repaintPending;
   public boolean gridLinesOnly;
   public boolean active = true;
   public TextRenderer menuLayer;
   public Cursor boardView;
   public static ImageCache assets;
   private static boolean[] actionPending = new boolean[4];
   private int[][] menuTable;
   private static int currentIndex_ = -1;
   public String[] strings;
   public int[][] boardCells;
   /**
    * Resource paths read from the application jar, one per data chunk.
    */
   public static final String[] dataFiles = new String[]{"/bg.dat", "/sound.dat", "/text.dat", "/res.dat", "/font.dat", "/win.dat", "/ad.dat"};
   public byte[][] chunkData;
   public static int pressedKeys = 0;
   /**
    * Numeric state code, where 5 is the state in which changeMenu shows menus SCREEN_LEVELS and 1.
    */
   public static int gameState;
   public static int difficulty = 1;
   public int cursorDelay;
   public static Board board = new Board();
   public Image backImage;
   public Image overlayImage;
   /**
    * Bit i set means option i may be committed on SCREEN_RANKING; 127 sets bits 0 to 6.
    */
   public static int unlockMask = 127;
   public int[] gamesStarted;
   public int[] totalHints;
   public byte controlScheme;
   public byte cursorStyle;
   public byte digitStyle;
   public byte delayTicks;
   public static TextRenderer bigFont;
   public static Cursor bannerMenu;
   public static boolean confirmPressed;
   public static boolean showHint;
   public static boolean showCursorBands;
   public static boolean inputEnabled = false;
   public static boolean boardActive;
   public static boolean awaitingInput;
   public static boolean autoFill;
   public static boolean autoPlay;
   public static boolean gameRunning;
   public static int menuIndex;
   public static int labelStyle;
   /**
    * Indexed by optionValue on SCREEN_PROMPT. Index 3 is skipped while cycling whenever its entry
    * is null, empty or "no".
    */
   public static String[] platformUrls = new String[]{"URL-PSOL", "URL-BBRK", "URL-NYN", "URL-BRAIN", "URL-OPERATOR"};
   public static boolean blinkEnabled = true;
   /**
    * Each menu constant is an offset into menuEntries: a header word at the offset, then one word
    * per item. Menu 8 holds MENU_ROOT items, so with 9 items the next menu starts at 8 + 9 + 1 =
    * 18; moreGamesEnabled adds one item, which makes it 10.
    */
   public static final int MENU_ROOT = GloftPSDK.moreGamesEnabled ? 10 : 9;
   /**
    * Each next offset is the previous offset plus its item count plus one header word, e.g.
    * MENU_OPTIONS = 18 + 6 + 1 = 25, where table[18] is 6.
    */
   public static final int MENU_SKILLS = MENU_ROOT + 8 + 1;
   public static final int MENU_OPTIONS = MENU_SKILLS + 6 + 1;
   public static final int MENU_HEIGHT = MENU_OPTIONS + 3 + 1;
   public static final int MENU_LEVELS = MENU_HEIGHT + 5 + 1;
   public static final int MENU_OFFSET_E = MENU_LEVELS + 2 + 1;
   public static final int SCREEN_RESULTS = MENU_OFFSET_E + 3 + 1;
   public static final int MENU_OFFSET_G = SCREEN_RESULTS + 1 + 1;
   public static final int SCREEN_LEVELS = MENU_OFFSET_G + 5 + 1;
   public static final int MENU_IN_GAME = SCREEN_LEVELS + 8 + 1;
   public static final int SCREEN_HELP = MENU_IN_GAME + 6 + 1;
   public static final int SCREEN_STAGE = SCREEN_HELP + 1 + 1;
   public static final int MENU_HINT = SCREEN_STAGE + 1 + 1;
   public static final int MENU_CONFIRM = MENU_HINT + 6 + 1;
   public static final int SCREEN_RANKING = MENU_CONFIRM + 2 + 1;
   public static final int MENU_OFFSET_O = SCREEN_RANKING + 1 + 1;
   public static final int MENU_OFFSET_P = MENU_OFFSET_O + 13 + 1;
   public static final int SCREEN_DETAIL = MENU_OFFSET_P + 1;
   public static final int MENU_ABOUT = SCREEN_DETAIL + 1 + 1;
   public static final int SCREEN_CREDITS = MENU_ABOUT + 6 + 1;
   public static final int MENU_EXIT = SCREEN_CREDITS + 1 + 1;
   public static final int SCREEN_OPTIONS = MENU_EXIT + 2 + 1;
   public static final int SCREEN_PROMPT = SCREEN_OPTIONS + 1 + 1;
   public static final int MENU_CREDITS = SCREEN_PROMPT + 1 + 1;
   public static final int MENU_BACK = MENU_CREDITS + 5 + 1;
   /**
    * Static fields are initialised in textual order, so this has to stay below the offsets it
    * packs into the table.
    */
   public static int[] menuEntries = buildMenuTable();
   /**
    * Offset of the menu now shown; every item lookup is menuEntries[targetScreen + menuCursor + 1].
    */
   public static int targetScreen;
   /**
    * The previous menu, to which confirm returns when the current header word is 0.
    */
   public static int previousMenu;
   /**
    * Zero-based index of the highlighted item; it wraps modulo menuItemCount.
    */
   public static int menuCursor;
   /**
    * Current value of the highlighted item's option list, cycled modulo the list length.
    */
   public static int optionValue;
   /**
    * Number of visible items, as last computed by countMenuItems.
    */
   public static int menuItemCount;
   public static boolean menuVisible = true;
   public boolean needsRedraw;
   public boolean paused;
   public int cursorPosition;
   public int lastSelectedIndex;
   public static int cursorX;
   public static int cursorY;
   public int animFrames;
   public short[] cellX;
   public short[] cellY;
   public static int controlState;
   public int selection;
   public static int bestScore;
   public static int hintChoice;
   public int hintsTaken;
   public boolean dirty2;
   public int subState;
   public int blinkTimer;
   public String hintText;
   public int flashTicks;
   public static long waitTicks;
   public boolean dirty;
   public static int menuDepth;
   public static int selectedCell;

   /**
    * Opens the first record of the "sudoku" store and turns two of its bytes into flags. A record
    * of 443 bytes or more is needed to read both; any exception just leaves the flags unchanged.
    */
   public final void loadRecordFlags() {
      RecordStore store = null;
      RecordEnumeration enumeration = null;
      try {
         // Passing true creates the store if it is missing, so a first run finds no record and
         // both flags stay false.
         store = RecordStore.openRecordStore("sudoku", true);
         enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.hasNextElement()) {
            byte[] record = store.getRecord(enumeration.nextRecordId());
            // A non-zero byte 149 allows the extra menu 8 item that countMenuItems otherwise
            // hides.
            if (record[149] != 0) {
               this.hasContinueSave = true;
            }

            // A non-zero byte 442 allows the extra MENU_LEVELS item and makes changeMenu start
            // that menu on item 1.
            if (record[442] != 0) {
               this.hasSecondSave = true;
            }
         }
      } catch (Exception ex) {
         return;
      } finally {
         // Runs on success and on the early return alike. If opening the store failed, store is
         // still null, and the resulting exception is only printed.
         try {
            store.closeRecordStore();
            enumeration.destroy();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Reads the first record of the store into the game through readSaveData with the given part,
    * but only if it has exactly 735 bytes.
    */
   public final void loadRecord(int part) {
      RecordStore store = null;
      RecordEnumeration enumeration = null;
      try {
         store = RecordStore.openRecordStore("sudoku", true);
         enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.hasNextElement()) {
            int nextRecordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(nextRecordId);
            // Any other length is never read. It is overwritten in place so that the next load
            // finds the expected size.
            if (record.length == 735) {
               this.readSaveData(record, part);
            } else {
               // Record has an unexpected size: replace it with a freshly written one
               byte[] data = new byte[735];
               this.writeSaveData(data, 3);
               // setRecord keeps the existing record id, so the store still has a single record
               // for the next enumeration to find.
               store.setRecord(nextRecordId, data, 0, 735);
            }
         }
      } catch (Exception ex) {
         return;
      } finally {
         try {
            store.closeRecordStore();
            enumeration.destroy();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   public final String getString(int index) {
      return this.strings[index];
   }

   // Each menu starts with its item count, followed by one entry per item packed as
   // action | target menu << 8 | argument << 16 | option list offset << 24
   public static final int[] buildMenuTable() {
      // Item words are decoded by processMenuInput. For example, entry 9 is 0x2c | MENU_HEIGHT <<
      // 8, which gives action 0x2c and jumps to MENU_HEIGHT on confirm. A header such as 2053 =
      // 0x805 gives a count of 5 from its low byte.
      int[] table = new int[]{0, 6 | SCREEN_LEVELS << 8 | 0, 201, 205, 202, 203, 206, 204, MENU_ROOT, 0x2c | MENU_HEIGHT << 8, 87, 0xac | MENU_LEVELS << 8, 0x2d | SCREEN_LEVELS << 8, 0x3e | SCREEN_RESULTS << 8, 55, 46, 106, 61, 6, 59, 154, 129, 0x2d | MENU_IN_GAME << 8, 134, 42, 3, 47, 48, 49, 2053, 50, 65587, 131124, 196661, 262198, 133122, 458925, 458813, 3, 56, 57, 58, 329729, 0x3e | MENU_OFFSET_G << 24, 5, 50, 51, 52, 53, 54, 264200, 463, 0x40 | SCREEN_HELP << 8, 0x3f | SCREEN_STAGE << 8, 0x7e | SCREEN_DETAIL << 8, 0xb7 | SCREEN_CREDITS << 8, 0xc5 | SCREEN_OPTIONS << 8, 0x58 | MENU_CONFIRM << 8, 134, 6 | MENU_SKILLS << 8 | 0x30000, 59, 0x40 | SCREEN_HELP << 8, 0x3f | SCREEN_STAGE << 8, 0x7e | SCREEN_DETAIL << 8, 0xb7 | SCREEN_CREDITS << 8, 0xc5 | SCREEN_OPTIONS << 8, 1 | SCREEN_LEVELS << 8 | 0x10000, 0x7d | MENU_OFFSET_E << 24, 1 | SCREEN_LEVELS << 8 | 0x20000, 0x7b | MENU_HINT << 24, 6, 80, 80, 80, 80, 80, 80, 2 | SCREEN_LEVELS << 8 | 0x60000, 89, 0x5a | SCREEN_RANKING << 8, 1 | MENU_CONFIRM << 8 | 0x10000, 0x69 | MENU_OFFSET_O << 24, 13, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1 | SCREEN_LEVELS << 8 | 0x30000, 0x7c | MENU_ABOUT << 24, 6, 127, 127, 127, 127, 127, 127, 1 | SCREEN_LEVELS << 8 | 0x40000, 0xc6 | MENU_EXIT << 24, 2, 135, 136, 1 | SCREEN_LEVELS << 8 | 0x50000, 0xc7 | MENU_EXIT << 24, 198657, 0xbb | MENU_CREDITS << 24, 5, 189, 190, 191, 194, 193, 2, 59, 42, 0, 0};
      // This table matches the other one except for one extra 0xbb | SCREEN_PROMPT << 8 item in
      // menu 8, which is why MENU_ROOT is one larger here and every later offset shifts by one.
      if (GloftPSDK.moreGamesEnabled) {
         int[] altTable = new int[]{0, 6 | SCREEN_LEVELS << 8 | 0, 201, 205, 202, 203, 206, 204, MENU_ROOT, 0x2c | MENU_HEIGHT << 8, 87, 0xac | MENU_LEVELS << 8, 0xbb | SCREEN_PROMPT << 8, 0x2d | SCREEN_LEVELS << 8, 0x3e | SCREEN_RESULTS << 8, 55, 46, 106, 61, 6, 59, 154, 129, 0x2d | MENU_IN_GAME << 8, 134, 42, 3, 47, 48, 49, 2053, 50, 65587, 131124, 196661, 262198, 133122, 458925, 458813, 3, 56, 57, 58, 329729, 0x3e | MENU_OFFSET_G << 24, 5, 50, 51, 52, 53, 54, 264200, 463, 0x40 | SCREEN_HELP << 8, 0x3f | SCREEN_STAGE << 8, 0x7e | SCREEN_DETAIL << 8, 0xb7 | SCREEN_CREDITS << 8, 0xc5 | SCREEN_OPTIONS << 8, 0x58 | MENU_CONFIRM << 8, 134, 6 | MENU_SKILLS << 8 | 0x30000, 59, 0x40 | SCREEN_HELP << 8, 0x3f | SCREEN_STAGE << 8, 0x7e | SCREEN_DETAIL << 8, 0xb7 | SCREEN_CREDITS << 8, 0xc5 | SCREEN_OPTIONS << 8, 1 | SCREEN_LEVELS << 8 | 0x10000, 0x7d | MENU_OFFSET_E << 24, 1 | SCREEN_LEVELS << 8 | 0x20000, 0x7b | MENU_HINT << 24, 6, 80, 80, 80, 80, 80, 80, 2 | SCREEN_LEVELS << 8 | 0x60000, 89, 0x5a | SCREEN_RANKING << 8, 1 | MENU_CONFIRM << 8 | 0x10000, 0x69 | MENU_OFFSET_O << 24, 13, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1 | SCREEN_LEVELS << 8 | 0x30000, 0x7c | MENU_ABOUT << 24, 6, 127, 127, 127, 127, 127, 127, 1 | SCREEN_LEVELS << 8 | 0x40000, 0xc6 | MENU_EXIT << 24, 2, 135, 136, 1 | SCREEN_LEVELS << 8 | 0x50000, 0xc7 | MENU_EXIT << 24, 198657, 0xbb | MENU_CREDITS << 24, 5, 189, 190, 191, 194, 193, 2, 59, 42, 0, 0};
         return altTable;
      } else {
         return table;
      }
   }

   /**
    * Makes menu the current menu and keeps the old one in previousMenu. It also sets the starting cursor
    * and option value, and flags a redraw for the next frame.
    */
   public final void changeMenu(int menu) {
      boolean wasMenuVisible = menuVisible;
      // Only menu 8, MENU_CONFIRM, MENU_HEIGHT, MENU_LEVELS, and SCREEN_LEVELS or 1 while
      // gameState is 5, count as visible menus.
      menuVisible = menu == 8 || (menu == SCREEN_LEVELS || menu == 1) && gameState == 5 || menu == MENU_CONFIRM || menu == MENU_HEIGHT || menu == MENU_LEVELS;
      if (!menuVisible && wasMenuVisible && !gameRunning) {
         playSound(5);
      }

      menuCursor = 0;
      // targetScreen still names the menu being left here, so the resource is dropped only when
      // leaving SCREEN_RANKING.
      if (targetScreen == SCREEN_RANKING) {
         this.unloadResource(0);
      }

      if (menu == SCREEN_HELP) {
         optionValue = this.controlScheme;
      } else if (menu == MENU_LEVELS && this.hasSecondSave) {
         menuCursor = 1;
      } else if (menu == SCREEN_RANKING) {
         // delayTicks keeps the ranking choice one-based, with 0 for none, so 0 and 1 both show
         // option 0.
         optionValue = this.delayTicks > 0 ? this.delayTicks - 1 : 0;
      } else if (menu == SCREEN_STAGE) {
         if (!gameRunning) {
            this.backImage = null;
         }

         optionValue = this.digitStyle;
      } else if (menu == MENU_OPTIONS) {
         menuIndex = 0;
      } else if (menu == 8 && this.hasContinueSave) {
         // Starts on the last item, e.g. cursor 8 when menu 8 has 9 items. That is the same item
         // countMenuItems hides when hasContinueSave is false.
         menuCursor = (menuEntries[8] & 255) - 1;
      } else if (menu == SCREEN_CREDITS) {
         optionValue = showCursorBands ? 0 : 1;
      } else if (menu == SCREEN_OPTIONS) {
         optionValue = inputEnabled ? 0 : 1;
      } else if (menu == 1) {
         // maxInt clamps a negative labelStyle to 0, so the cursor never starts at a negative
         // index.
         menuCursor = maxInt(labelStyle, 0);
      } else if (menu == SCREEN_DETAIL) {
         if (!gameRunning) {
            this.backImage = null;
         }

         optionValue = this.cursorStyle;
      } else {
         optionValue = 0;
      }

      // Entering or leaving MENU_BACK clears repaintPending, while the redraw flag below is still
      // set.
      this.repaintPending = menu != MENU_BACK && targetScreen != MENU_BACK;
      previousMenu = targetScreen;
      targetScreen = menu;
      this.needsRedraw = true;
   }

   /**
    * Returns the header's low-byte count minus one for each menu whose last item is hidden. The
    * result is stored in menuItemCount for the wrap arithmetic in processMenuInput.
    */
   public final int countMenuItems() {
      menuItemCount = menuEntries[targetScreen] & 255;
      // Removing one from the count hides the last item of the menu, because the cursor only
      // reaches indices below menuItemCount.
      if (!this.hasContinueSave && targetScreen == 8) {
         --menuItemCount;
      }

      if (!this.hasSecondSave && targetScreen == MENU_LEVELS) {
         --menuItemCount;
      }

      if (!boardActive && targetScreen == MENU_IN_GAME) {
         --menuItemCount;
      }

      return menuItemCount;
   }

   /**
    * Handles one input pass for the current menu: option cycling, cursor moves, then confirm or
    * back. The confirm and back keys are tested in separate else-if branches.
    */
   public final void processMenuInput() {
      countMenuItems();

      if (menuItemCount != 0) {
         // x & (x - 1) is 0 only when x has at most one bit set, so a pass with two or more keys
         // held does nothing.
         if ((pressedKeys & pressedKeys - 1) == 0) {
            // The top byte of the item word is the offset of its option list, and the header word
            // at that offset holds the list length.
            int optionIndex = menuEntries[targetScreen + menuCursor + 1] >> 24;
            int optionCount = optionIndex > 0 ? menuEntries[optionIndex] : 0;

            if (targetScreen == MENU_OPTIONS && (pressedKeys & 16643) != 0) {
               charIndex = 0;
               this.dirty = false;
            }

            // Only key bits that will change something on this menu set a redraw.
            if (optionCount > 0 && (pressedKeys & 5132) != 0 || optionCount == 0 && menuItemCount > 0 && (pressedKeys & 16643) != 0) {
               this.needsRedraw = true;
               this.repaintPending = targetScreen != MENU_BACK;
            }

            if (optionCount > 0) {
               if ((pressedKeys & 1028) != 0) {
                  // Adding optionCount - 1 steps back without going negative, e.g. with 5 options,
                  // 0 becomes 4.
                  optionValue = (optionValue + optionCount - 1) % optionCount;
                  // A second step skips option 3 when its URL entry is unusable, so it can never
                  // be shown or chosen.
                  if (optionValue == 3 && (platformUrls[optionValue] == null || platformUrls[optionValue].equals("") || platformUrls[optionValue].equals("no"))) {
                     optionValue = (optionValue + optionCount - 1) % optionCount;
                  }

                  // On these menus a new option value also sets state 14 with no delay, right
                  // after the value changes.
                  if (targetScreen == SCREEN_RANKING || targetScreen == SCREEN_STAGE || targetScreen == SCREEN_DETAIL || targetScreen == SCREEN_PROMPT) {
                     this.cursorDelay = 0;
                     this.setState(14);
                  }
               } else if ((pressedKeys & 4104) != 0) {
                  optionValue = (optionValue + 1) % optionCount;
                  if (optionValue == 3 && (platformUrls[optionValue] == null || platformUrls[optionValue].equals("") || platformUrls[optionValue].equals("no"))) {
                     optionValue = (optionValue + 1) % optionCount;
                  }

                  if (targetScreen == SCREEN_RANKING || targetScreen == SCREEN_STAGE || targetScreen == SCREEN_DETAIL || targetScreen == SCREEN_PROMPT) {
                     this.cursorDelay = 0;
                     this.setState(14);
                  }
               }
            }

            if ((pressedKeys & 257) != 0) {
               // On MENU_SKILLS, difficulty 5 skips items 1 and 2, and difficulty 6 skips item 2.
               // Moving up from 3 with difficulty 5 gives 3 - 2 = 1, then the wrap step gives 0.
               if (targetScreen == MENU_SKILLS) {
                  if (menuCursor == 3 && difficulty == 5) {
                     menuCursor -= 2;
                  } else if (menuCursor == 3 && difficulty == 6 || !this.hasContinueSave && targetScreen == 8 && menuCursor == 0) {
                     --menuCursor;
                  }
               }

               // Wraps upward, e.g. from 0 with 6 items to 5. menuIndex is reset on every move.
               menuCursor = (menuCursor + menuItemCount - 1) % menuItemCount;
               menuIndex = 0;
            } else if ((pressedKeys & 16386) != 0) {
               if (targetScreen == MENU_SKILLS) {
                  if (menuCursor == 0 && difficulty == 5) {
                     menuCursor += 2;
                  } else if (menuCursor == 1 && difficulty == 6 || !this.hasContinueSave && targetScreen == 8 && menuCursor == menuItemCount - 2) {
                     ++menuCursor;
                  }
               }

               System.out.println("m_iMenuCursor : " + menuCursor + " ; m_iCurrentMenu : " + targetScreen);
               menuCursor = (menuCursor + 1) % menuItemCount;
               menuIndex = 0;
            }

            if ((pressedKeys & 526352) != 0) {
               // A header word of 0 means the menu has no items, so confirm acts as back to the
               // menu saved in previousMenu.
               if (menuEntries[targetScreen] == 0) {
                  this.changeMenu(previousMenu);
               } else {
                  // Action, jump target and argument are unpacked from bytes 0, 1 and 2 of the
                  // selected item word.
                  int jumpMenu = (menuEntries[targetScreen + menuCursor + 1] & '\uff00') >> 8;
                  int targetArg = (menuEntries[targetScreen + menuCursor + 1] & 16711680) >> 16;
                  int itemAction = menuEntries[targetScreen + menuCursor + 1] & 255;
                  // A new choice on menu 1 is saved with accessRecordStore and the strings are
                  // reloaded before leaving. Choosing the current one only leaves.
                  if (targetScreen == 1) {
                     if (menuCursor != labelStyle) {
                        labelStyle = menuCursor;
                        this.accessRecordStore(0);
                        this.loadString(labelStyle);
                     }

                     this.goToMainMenu();
                  }

                  if (targetScreen == 8) {
                     if (itemAction == 61) {
                        difficulty = 1;
                        setState(11);
                     }

                     if (itemAction == 87) {
                        difficulty = 6;
                        setState(6);
                     }

                     if (itemAction == 106) {
                        difficulty = 5;
                        setState(6);
                     }

                     if (itemAction == 62) {
                        this.cursorPosition = -1;
                     } else if (itemAction == 55) {
                        setState(16);
                     } else if (itemAction == 46) {
                        setState(15);
                     } else if (itemAction == 187) {
                        stopSound(selectedCell);
                        System.out.println("STR_MORE_GAMES");
                        Portal.mode = 2;
                        PortalLauncher.open("", labelStyle);
                        this.setState(20);
                        menuVisible = false;
                        this.cursorDelay = 1;
                        this.setState(14);
                     }
                  }

                  if (targetScreen == MENU_HEIGHT) {
                     // The third byte of the item word becomes the difficulty directly, e.g.
                     // 0x30000 gives difficulty 3.
                     difficulty = targetArg;
                     setState(6);
                  }

                  if (targetScreen == MENU_LEVELS) {
                     if (itemAction == 173) {
                        difficulty = targetArg;
                        setState(6);
                     } else {
                        difficulty = 7;
                        setState(11);
                     }
                  }

                  // cursorPosition is reset to -1 for any confirm on these two menus, before the
                  // action is checked.
                  if (targetScreen == SCREEN_LEVELS || targetScreen == MENU_IN_GAME) {
                     this.cursorPosition = -1;
                     if (itemAction == 59) {
                        setState(19);
                     }

                     if (itemAction == 63 || itemAction == 126) {
                        this.cursorDelay = 1;
                        setState(14);
                     } else if (itemAction == 134) {
                        showHint = !showHint;
                        this.needsRedraw = true;
                        menuDepth = 0;
                        playSound(5);
                        stopSound(selectedCell);
                     }

                     // Shares the controlState 3 and subState 4 check with the SCREEN_HELP branch.
                     // Whenever both hold with controlScheme 0, it calls setControlState(1).
                     if (controlState == 3 && this.controlScheme == 0 && this.subState == 4) {
                        setControlState(1);
                     }
                  }

                  if (targetScreen == SCREEN_CREDITS) {
                     showCursorBands = optionValue == 0;
                     this.accessRecordStore(0);
                     this.goToMainMenu();
                     this.cursorDelay = 100;
                     this.setState(14);
                  }

                  if (targetScreen == SCREEN_OPTIONS) {
                     inputEnabled = optionValue == 0;
                     if (inputEnabled) {
                        this.dirty2 = true;
                     }

                     this.accessRecordStore(0);
                     this.goToMainMenu();
                     this.cursorDelay = 100;
                     this.setState(14);
                  }

                  if (targetScreen == MENU_SKILLS) {
                     if (itemAction == 59) {
                        setState(19);
                     } else if (itemAction == 42 || itemAction == 129 || itemAction == 154) {
                        setState(13);
                     } else if (itemAction == 134) {
                        showHint = !showHint;
                        this.needsRedraw = true;
                        playSound(5);
                     }
                  }

                  // Opens the chosen URL only when its entry is usable, then destroys the MIDlet.
                  // If the request throws, the MIDlet is not destroyed and blinkEnabled is
                  // cleared.
                  if (targetScreen == SCREEN_PROMPT && (pressedKeys & 526352) != 0 && platformUrls[optionValue] != null && !platformUrls[optionValue].equals("") && !platformUrls[optionValue].equals("no")) {
                     try {
                        ((MIDlet)GloftPSDK.midlet).platformRequest(platformUrls[optionValue]);
                        GloftPSDK.midlet.destroyApp(false);
                        System.out.println("platform request");
                     } catch (Exception ex) {
                        blinkEnabled = false;
                        System.out.println("Cannot start download...");
                        ex.printStackTrace();
                     }
                  }

                  if (targetScreen == SCREEN_HELP) {
                     this.controlScheme = (byte)optionValue;
                     this.goToMainMenu();
                     // The cost passed to showCursor depends on controlScheme only while
                     // controlState is 3. Option 0 costs 16, or calls setControlState(1) with a cost of
                     // 0 when subState is 4; option 1 costs 16, option 2 costs 12, and any other
                     // case costs 0.
                     int playCost = 0;
                     if (controlState == 3) {
                        switch(this.controlScheme) {
                           case 0:
                              if (controlState == 3) {
                                 if (this.subState == 4) {
                                    setControlState(1);
                                    break;
                                 }

                                 playCost = 16;
                              }
                              break;
                           case 1:
                              playCost = 16;
                              break;
                           case 2:
                              playCost = 12;
                        }
                     }

                     this.showCursor(playCost, true);
                     this.cursorDelay = 100;
                     this.setState(14);
                  }

                  if (targetScreen == SCREEN_STAGE) {
                     this.digitStyle = (byte)optionValue;
                     if (gameRunning) {
                        // While a game runs, the board is redrawn at once with the new digitStyle, and
                        // the related cells around the cursor are highlighted again unless
                        // controlState is 10.
                        this.drawBoard(false);
                        if (controlState != 10) {
                           this.highlightRelated(cursorX, cursorY, true);
                        }
                     }

                     this.goToMainMenu();
                     this.cursorDelay = 100;
                     this.setState(14);
                  }

                  if (targetScreen == MENU_CONFIRM) {
                     if (menuCursor == 0) {
                        this.delayTicks = 0;
                        this.accessRecordStore(0);
                        this.goToMainMenu();
                     } else {
                        this.cursorDelay = 1;
                        this.setState(14);
                     }
                  }

                  if (targetScreen == SCREEN_DETAIL) {
                     this.cursorStyle = (byte)optionValue;
                     this.gridLinesOnly = this.cursorStyle > 2;
                     this.active = this.cursorStyle % 3 == 0;
                     this.goToMainMenu();
                     this.cursorDelay = 100;
                     this.setState(14);
                  }

                  // The choice is committed only if bit lastSelectedIndex of unlockMask is set.
                  // Otherwise confirm does nothing here, apart from any jump.
                  if (targetScreen == SCREEN_RANKING && (1 << this.lastSelectedIndex & unlockMask) != 0) {
                     // Stored one-based so that 0 can mean no choice, e.g. option 2 is stored as 3
                     // and selection becomes 2.
                     this.delayTicks = (byte)(optionValue + 1);
                     this.selection = this.delayTicks - 1;
                     this.goToMainMenu();
                     this.cursorDelay = 100;
                     this.setState(14);
                     confirmPressed = true;
                  }

                  if (targetScreen == MENU_OPTIONS) {
                     // Costs are 2, 4 and 10 for items 0, 1 and 2, e.g. item 1 gives (1 + 1) * 2 =
                     // 4.
                     int playCost = menuCursor == 2 ? 10 : (menuCursor + 1) * 2;
                     // When the cost cannot be paid, nothing is charged and menuIndex is set to -2
                     // for the screen to show.
                     if (bestScore - playCost < 0) {
                        menuIndex = -2;
                        this.dirty = false;
                        charIndex = 0;
                        return;
                     }

                     // Item 0 is refused with menuIndex -1 when the cell under the cursor already
                     // holds a value, and in that case nothing is charged.
                     if (menuCursor == 0 && board.values[cursorX][cursorY] > 0) {
                        menuIndex = -1;
                        this.dirty = false;
                        charIndex = 0;
                        return;
                     }

                     bestScore -= playCost;
                     ++this.hintsTaken;
                     hintChoice = menuCursor + 1;
                     if (hintChoice == 2) {
                        waitTicks = 0L;
                        this.highlightRelated(cursorX, cursorY, false);

                        // Search from a random cell for the next empty one
                        int randomCell;
                        // The loop stops only on a cell whose value in the active grid is 0, so
                        // the board needs at least one such cell.
                        for(randomCell = randomInt(81); (board.mode == 0 ? board.values[randomCell % 9][randomCell / 9] : (int)board.altValues[randomCell % 9][randomCell / 9]) > 0; randomCell = (randomCell + 1) % 81) {
                        }

                        this.subState = 4;
                        // Cell numbers run row by row in 9s, e.g. 40 gives x = 4 and y = 4, and 17
                        // gives x = 8 and y = 1.
                        cursorX = randomCell % 9;
                        cursorY = randomCell / 9;
                        this.setCell(cursorX, cursorY, 0);
                        this.restoreCell(cursorX, cursorY);
                        bannerMenu.moveTo(this.cellX[cursorX], this.cellY[cursorY]);
                        setControlState(7);
                        this.showCursor(0, true);
                     } else {
                        this.flashTicks = 40;
                     }

                     if (hintChoice == 1) {
                        // candidates is indexed by digit 1 to 9, and a non-zero entry means the
                        // digit is listed in the hint.
                        byte[] candidates = board.getCandidates(cursorX, cursorY);
                        this.hintText = "";
                        int nonZeroCount = 0;

                        int digit;
                        for(digit = 1; digit <= 9; ++digit) {
                           if (candidates[digit] != 0) {
                              ++nonZeroCount;
                           }
                        }

                        if (nonZeroCount == 0) {
                           // When no candidate is set, the hint shows the solution digit for the
                           // cell.
                           this.hintText += board.solution[cursorX][cursorY];
                        } else {
                           int needsCommaCount = 0;

                           // Builds the list with strings[133] before the last digit. For 3 and 8
                           // it gives "3 " + strings[133] + " 8". For 2, 5 and 7 it gives "2, 5^^"
                           // + strings[133] + " 7".
                           for(digit = 1; digit <= 9; ++digit) {
                              if (candidates[digit] != 0) {
                                 ++needsCommaCount;
                                 if (needsCommaCount == nonZeroCount && nonZeroCount > 1) {
                                    if (nonZeroCount > 2) {
                                       this.hintText += "^^";
                                       this.hintText += this.strings[133];
                                    } else {
                                       this.hintText = this.hintText + " " + this.strings[133];
                                    }
                                 }

                                 if (needsCommaCount == 1) {
                                    this.hintText += digit;
                                 } else {
                                    this.hintText = this.hintText + (needsCommaCount == nonZeroCount ? " " : ", ") + digit;
                                 }
                              }
                           }
                        }

                        // The closing text is strings[76] for several digits and strings[180] for
                        // one or none.
                        if (nonZeroCount > 1) {
                           this.hintText += "^^" + this.strings[76];
                        } else {
                           this.hintText += "^^" + this.strings[180];
                        }

                        this.subState = 4;
                        // Returns right after this, so hint 1 never reaches the blinkTimer reset
                        // or the shared sound call below.
                        this.showCursor(this.controlScheme == 2 ? 12 : 16, true);
                        setControlState(3);
                        playSound(2);
                        this.setState(7);
                        return;
                     }

                     this.blinkTimer = 0;
                     if (hintChoice == 3) {
                        this.animFrames = 0;
                        this.highlightRelated(cursorX, cursorY, false);
                        cursorY = 0;
                        cursorX = 0;
                        autoPlay = false;
                        awaitingInput = false;
                        autoFill = false;
                        setControlState(7);
                        this.renderFrame();
                     }

                     // Plays sound hintChoice + 1, so choice 2 plays 3 and choice 3 plays 4.
                     // Choice 1 played 2 above before returning.
                     if (hintChoice > 0) {
                        playSound(2 + hintChoice - 1);
                     }

                     this.setState(7);
                  }

                  if (targetScreen == MENU_BACK) {
                     if (itemAction == 59) {
                        setState(19);
                     } else {
                        this.setState(5);
                        this.changeMenu(SCREEN_PROMPT);
                        this.goToMainMenu();
                        menuVisible = true;
                     }
                  }

                  // Runs after all the per-menu branches, so a non-zero jump byte sets the menu
                  // that is finally shown. Before that, changeMenu has stored the current menu in
                  // previousMenu.
                  if (jumpMenu != 0) {
                     this.changeMenu(jumpMenu);
                  }
               }
            } else if ((pressedKeys & 1048576) != 0) {
               // Back discards a SCREEN_STAGE choice that was never confirmed by applying the
               // stored digitStyle again.
               if (targetScreen == SCREEN_STAGE && this.digitStyle != optionValue) {
                  this.loadDigitFont(this.digitStyle);
               }

               // The back image is kept only for SCREEN_DETAIL and SCREEN_STAGE while a game is
               // running.
               if (targetScreen == SCREEN_RANKING || (targetScreen == SCREEN_DETAIL || targetScreen == SCREEN_STAGE) && !gameRunning) {
                  this.backImage = null;
               }

               // Drops the overlay and asks for a collection so its memory can be reclaimed before
               // the main menu loads.
               if (this.overlayImage != null) {
                  this.overlayImage = null;
                  System.gc();
               }

               this.goToMainMenu();
            }

         }
      }
   }
}
