/*
 * Runs a 128x160 slot-machine game's screens as one state machine on a Canvas. A game thread ticks
 * about every 83 ms, polls one input code and repaints synchronously. Paint then runs the handler
 * for the current state, which both draws and acts on that input. setState switches between the
 * loading, sound question, title, main menu, picker, help, stats, confirm and play screens, and
 * resets the frame counter that each handler uses for its first-frame setup. Settings and the
 * running session are kept as little-endian records in two record stores, read and written field
 * by field through one shared position.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas is also the Runnable of the game thread. Most fields are static, so every handler and
 * the static helpers share one set of screen state.
 */
final public class GameScreen extends Canvas implements Runnable {
   static int reservedValue;
   /**
    * Text id shown by the confirm dialog of state 13 and the state that dialog acts on. Both are
    * set only through showConfirm.
    */
   static int confirmText;
   static int confirmTarget;
   private Sprite[] selectionSprites;
   private Sprite[] machineSprites;
   private Sprite splashSprite;
   /**
    * Which of the three players and machines may be picked. Index 0 starts unlocked, and both
    * arrays are saved with the settings.
    */
   static boolean[] playerUnlocked = new boolean[]{true, false, false};
   static boolean[] machineUnlocked = new boolean[]{true, false, false};
   // Key sequences that toggle the hidden options on the main menu
   static int[] unlockCode = new int[]{9, 11, 13, 17, 19};
   static int[] cheatCode = new int[]{9, 12, 10, 10, 16};
   /**
    * Number of consecutive input codes matched so far against unlockCode and cheatCode. A wrong
    * code resets the count to 0, and the fifth match acts on the sequence.
    */
   static int unlockProgress;
   static int cheatProgress;
   /**
    * Toggled by cheatCode. While true, input 8 on the player or machine picker unlocks the
    * highlighted entry.
    */
   static boolean cheatActive;
   /**
    * Input code for the current tick, filled by pollInput from mapKey's result; 20 means nothing
    * was pressed.
    */
   static int inputCode;
   /**
    * State entered when the unload state 7 finishes. The value 8 also marks a return from a game:
    * the pickers then hide their bottom-right icon, and a session load skips its last three
    * fields.
    */
   static int nextState;
   /**
    * When true, state 6 restores the saved session into the new game before starting it.
    */
   static boolean resumeGame;
   static int[][] playerStats;
   /**
    * Selection read from the settings at start-up and used by the continue item.
    */
   static int savedPlayer;
   static int savedMachine;
   /**
    * True while choosing a player for a battle. The picker then ignores locks, and state 6 loads
    * with machine -1.
    */
   static boolean inBattle;
   /**
    * Whether a saved session exists. It selects main menu layout 2 with its extra item, and it
    * makes the new-game item ask for confirmation first.
    */
   static boolean saveDirty;
   /**
    * Set through requestShowNotify. refreshFrame runs showNotify for it before repainting.
    */
   static boolean pendingShow;
   public static byte[] versionBytes;
   static boolean musicOn;
   private static int previousState = 1;
   /**
    * Current screen state. 0 ends the run loop, and 1 to 15 each have a branch in paintState.
    */
   static int state = 1;
   /**
    * Holds a key from keyPressed until pollInput moves it into inputCode. While inputPending is
    * true, further presses are dropped.
    */
   private static int queuedInput;
   private static boolean inputPending;
   /**
    * Paint calls since the last setState. Handlers test 0 or 1 for their first-frame setup, and
    * use the count for blinking and for bobbing arrows.
    */
   private static int frame;
   /**
    * Set when the canvas was hidden or shown, so that the current handler repaints its full
    * background.
    */
   static boolean redrawNeeded;
   static boolean resetRequested;
   /**
    * Three 10-byte rows each, copied to and from the settings record.
    */
   static byte[][] slotNames;
   static byte[][] slotCodes;
   /**
    * Timing of the previous and current paint, used by paint to pad the frame rate.
    */
   static long frameStart;
   static long lastFrameStart;
   static long frameSleep;
   /**
    * Set by the title prompt after it starts music track 0, so that the main menu does not start
    * the same track again.
    */
   static boolean transitionPending;
   private static String settingsStoreName = "SSK";
   private static String sessionStoreName = "SSE";
   /**
    * Changed by one on each up or down key. Its parity decides which side the picture and name
    * take in the player picker.
    */
   static int menuScroll;
   /**
    * -1 until the sound question is answered, then 1 for its first item or 0 for its second.
    */
   static int menuResult;
   // Each layout: cached width, cached height, text ids of the items, then the soft key texts
   static int[][] menuLayouts = new int[][]{{0, 0, 2, 3, -1, 151}, {0, 0, 17, 16, 204, 18, 19, 9, 20, 22, 6, -1, 151},
         {0, 0, 21, 17, 16, 204, 18, 19, 9, 20, 22, 6, -1, 151}, {0, 0, 23, 24, 25, 1, -1},
         {0, 0, 12, 13, 14, 1, -1}, {0, 0, 8, 193, 19, 28, 1, -1}, {0, 0, 8, 141, 19, 28, 1, -1}};
   static GameModel game;
   static int questionCursor;
   static int mainMenuCursor;
   static int playerCursor;
   static int machineCursor;
   static int selectedMachine;
   static int selectedPlayer;
   static Sprite titleSprite;
   static Sprite fontSprite;
   static Sprite dialogSprite;
   static Sprite promptSprite;
   public static byte[][] textData;
   static Thread gameThread;
   /**
    * Two 15-byte output buffers for formatDigits, so two numbers can be formatted at once. Each
    * holds at most 14 digits plus the end mark.
    */
   static byte[][] digitBuffers;
   /**
    * Glyph codes indexed by digit value, so any radix up to 16 can be formatted.
    */
   static byte[] digits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
   static long lastRunTime = 0L;
   /**
    * Tells drawMenu to redraw its panel; drawMenu clears the flag after drawing.
    */
   static boolean needsRepaint = false;
   /**
    * Height of the last menu drawn. State 5 also uses it to place the arrows above and below the
    * menu.
    */
   static int menuHeight;
   /**
    * Shared byte cursor for writeInt and readInt. Each save or load resets it to 0 before its
    * first field.
    */
   static int recordPos;
   /**
    * Picker state: the number of entries, the highlighted entry and their unlock flags, set by
    * setupSelection and setSelection.
    */
   private int selectionCount;
   private int selectionCursor;
   /**
    * 1 shows the picker normally. Choosing a locked entry flips it to 0, which shows the locked
    * notice over the list.
    */
   static int toggleState;
   private boolean[] unlockedFlags;
   /**
    * Requests a full redraw of the picker list on the next drawSelection.
    */
   static boolean menuDirty;
   private boolean dialogDirty;
   /**
    * Paging state: the text id of the current page, the page index and the page count.
    */
   private int dialogStart;
   private int dialogPos;
   private int dialogCount;
   /**
    * Makes the sound question load the settings and initialize MenuScreen on its first visit only.
    */
   static boolean gameLoaded = false;
   public static boolean moreGamesSeen;
   /**
    * Screen y of the item 204 row. A wheel menu drawn without that row leaves it at -20, which
    * puts the badge off the screen.
    */
   public static int moreGamesY;
   static Sprite badgeSprite;
   /**
    * When true, the main menu does not redraw the splash each frame and skips the badge. It is
    * stored with the settings.
    */
   static boolean frameMode;
   /**
    * Twelve in-memory sound chunks, rewound before each play.
    */
   static ByteArrayInputStream[] soundStreams;
   static Player currentPlayer;
   static Thread soundThread;
   static LoaderThread soundPlayer;

   static {
      moreGamesSeen = false;
      frameMode = false;
   }

   /**
    * Loads the start-up resources on the constructing thread and only then starts the game thread.
    * The first paint therefore already has the title sprite, the text table and the settings. The
    * thread repaints until state becomes 0.
    */
   GameScreen() {
      this.selectionCount = 0;
      this.selectionCursor = 0;
      this.dialogDirty = true;
      initGame();
      gameThread = new Thread(this);
      gameThread.start();
      this.setFullScreenMode(true);
   }

   /**
    * Runs a pending showNotify on the calling thread, so a request made with requestShowNotify
    * takes effect before the next repaint.
    */
   public final void refreshFrame() {
      if (pendingShow) {
         pendingShow = false;
         this.showNotify();
      }

      this.repaint();
   }

   public static void requestShowNotify() {
      pendingShow = true;
   }

   /**
    * Stops the music and marks a full redraw when the canvas is hidden. During play (activeState
    * 100 or more, outside a battle) it also flags the HUD and asks the game to pause, except in
    * activeStates 126 and 128 or while the screen is in state 6.
    */
   protected final void hideNotify() {
      redrawNeeded = true;
      stopMusic();
      if (game != null && !inBattle && GameModel.activeState >= 100) {
         GameModel.hudDirty = true;
         if (GameModel.activeState != 126 && state != 6 && GameModel.activeState != 128) {
            game.pausePending = true;
         }
      }

   }

   /**
    * Marks a full redraw. For the paged states 10 to 12 it also sets dialogDirty, because those
    * states draw their page only when that flag is set.
    */
   protected final void showNotify() {
      redrawNeeded = true;
      if (state == 10 || state == 11 || state == 12) {
         this.dialogDirty = true;
      }

   }

   /**
    * Allocates the shared buffers, loads the title and badge sprites and reads the saved settings.
    * The text table is loaded after the settings, and exceptions from it or from the version
    * insert are swallowed. The first state is 3, the title screen.
    */
   private static void initGame() {
      slotNames = new byte[3][10];
      slotCodes = new byte[3][10];
      playerStats = new int[3][3];
      digitBuffers = new byte[2][15];
      clearInput();
      titleSprite = new Sprite();
      titleSprite.load(readResourceChunkHelper("/general", 2), 0);
      titleSprite.setRect(0, 0, -1, -1);
      badgeSprite = new Sprite();
      badgeSprite.load(readResourceChunkHelper("/iga", 0), 0);
      badgeSprite.setRect(0, 0, -1, -1);
      badgeSprite.finish();
      // The saved selection is loaded first so that savedPlayer and savedMachine can hold it for
      // "continue".
      saveOrLoadSettings(false);
      savedPlayer = selectedPlayer;
      savedMachine = selectedMachine;

      try {
         textData = loadTextTable("/text_SSMG.dat");
         insertVersion();
      } catch (Exception e) {
      }

      setState(3);
   }

   // Writes the version's digits over the first '0' placeholder of text entry 30
   private static void insertVersion() {
      int start;
      // If entry 30 holds no 48 byte, the scan runs past its end, and the exception leaves to the
      // try in initGame.
      for(start = 0; textData[30][start] != 48; ++start) {
      }

      // Only offsets 0, 2 and 4 from the placeholder are written; a missing or short versionBytes
      // leaves 48 at that spot.
      for(int i = 0; i < 5; i += 2) {
         try {
            textData[30][start + i] = versionBytes[i];
         } catch (Exception e) {
            textData[30][start + i] = 48;
         }
      }

   }

   // Formats a number into one of the digit buffers; 125 marks the end of the text
   static byte[] formatDigits(int value, int radix, int length, int buffer) {
      // A negative length asks for the natural digit count. For 305 in radix 10 the loop divides
      // 305, 30 and 3 and stops at 0, giving 3. A value of 0 counts as one digit, while a negative
      // value gives no digits and only the end mark.
      if (length < 0) {
         int rest = value;
         length = 0;
         while(rest >= 1) {
            rest /= radix;
            ++length;
         }

         if (value == 0) {
            length = 1;
         }
      }

      // The end mark goes after the digits, which are then filled right to left, so 305 puts 3, 0
      // and 5 at positions 0 to 2. A fixed length larger than needed pads with leading zero
      // digits; one that is too small drops the higher digits.
      digitBuffers[buffer][length] = 125;
      int pos = length;
      while(pos != 0) {
         digitBuffers[buffer][pos - 1] = digits[value % radix];
         --pos;
         value /= radix;
      }

      // The same array is returned on each call with a given buffer, so a later call overwrites
      // the earlier text.
      return digitBuffers[buffer];
   }

   /**
    * Game-thread loop. It yields until 83 ms have passed since the last tick, then reads one input
    * unless the model is busy (activeState 90 still takes input). It then repaints and waits in
    * serviceRepaints for paint to finish, so input and drawing stay on one tick. Once a handler
    * sets state 0, the loop ends and the application's destroyApp is called.
    */
   public final void run() {
      while(state != 0) {
         while(System.currentTimeMillis() - lastRunTime < 83L) {
            Thread.yield();
         }

         lastRunTime = System.currentTimeMillis();
         if (GameModel.busy == 0 || GameModel.activeState == 90) {
            pollInput();
         }

         this.repaint();
         this.serviceRepaints();
      }

      GloftSVP.midlet.destroyApp(true);
   }

   /**
    * Runs the handler for the current state. Each handler both draws and acts on inputCode. A
    * setState inside a handler changes which handler runs from the next paint on, with frame reset
    * to 0.
    */
   private void paintState(Graphics graphics) {
      switch(state) {
      case 0:
         return;
      case 1:
         // The loading screen loads one resource set per paint, so the progress bar can advance
         // between them.
         collectGarbage();
         if (redrawNeeded) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 160);
            titleSprite.drawFrame(graphics, 0, 128 - titleSprite.getFrameWidth(0) >> 1, 80 - titleSprite.getFrameHeight(0), 0, 0, 0);
            redrawNeeded = false;
            // After the canvas was hidden and shown, the bar is restored to the current step.
            if (frame > 0) {
               drawProgressBar(graphics, frame, 8);
            }
         }

         // Frames 0 to 7 each load one sprite set. Frame 8 loads the sounds and moves to state 4.
         switch(frame) {
         case 0:
            dialogSprite = new Sprite();
            dialogSprite.load(readResourceChunkHelper("/general", 1), 0);
            dialogSprite.setRect(0, 0, -1, -1);
            dialogSprite.setRect(1, 0, -1, -1);
            dialogSprite.setRect(3, 0, -1, -1);
            dialogSprite.setFrame(4);
            dialogSprite.finish();
            break;
         case 1:
            fontSprite = new Sprite();
            fontSprite.load(readResourceChunkHelper("/general", 0), 0);
            fontSprite.setRect(0, 0, -1, -1);
            fontSprite.setRect(2, 0, -1, -1);
            fontSprite.setFrame(4);
            fontSprite.finish();
            break;
         case 2:
            promptSprite = new Sprite();
            promptSprite.load(readResourceChunkHelper("/interface", 3), 0);
            promptSprite.setRect(0, 0, -1, -1);
            promptSprite.finish();
            break;
         case 3:
            GameModel.sprites = new Sprite[8];
            GameModel.sprites[0] = new Sprite();
            GameModel.sprites[0].load(readResourceChunkHelper("/interface", 1), 0);
            GameModel.sprites[0].setRect(0, 0, -1, -1);
            GameModel.sprites[0].finish();
            break;
         case 4:
            GameModel.sprites[2] = new Sprite();
            GameModel.sprites[2].load(readResourceChunkHelper("/interface", 0), 0);
            GameModel.sprites[2].setRect(0, 0, -1, -1);
            GameModel.sprites[2].finish();
            break;
         case 5:
            GameModel.sprites[3] = new Sprite();
            GameModel.sprites[3].load(readResourceChunkHelper("/interface", 2), 0);
            GameModel.sprites[3].setRect(0, 0, -1, -1);
            GameModel.sprites[3].finish();
            break;
         case 6:
            GameModel.sprites[4] = new Sprite();
            GameModel.sprites[4].load(readResourceChunkHelper("/machine", 0), 0);
            GameModel.sprites[4].setRect(0, 0, -1, -1);
            GameModel.sprites[4].finish();
            break;
         case 7:
            this.loadSprites();
            break;
         case 8:
            loadSounds();
            drawProgressBar(graphics, 8, 8);
            // setState resets frame to 0, and the ++frame below then makes it 1. This is why state
            // 4 tests frame == 1 for its first paint.
            setState(4);
            break;
         default:
            break;
         }

         drawProgressBar(graphics, frame, 8);
         ++frame;
         return;
      case 2:
         graphics.setClip(0, 0, 128, 160);
         game.drawScene(graphics);
         return;
      // The title screen draws once and moves straight into loading; its ++frame is undone by
      // setState.
      case 3:
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 128, 160);
         titleSprite.drawFrame(graphics, 0, 128 - titleSprite.getFrameWidth(0) >> 1, 80 - titleSprite.getFrameHeight(0), 0, 0, 0);
         ++frame;
         setState(1);
         return;
      case 4:
         // First paint or redraw: preselect the answer that matches the stored music setting and
         // clear the screen.
         if (frame == 1 || redrawNeeded) {
            if (musicOn) {
               questionCursor = 0;
            } else {
               questionCursor = 1;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            needsRepaint = true;
            redrawNeeded = false;
            // The settings are read again here and MenuScreen is initialized, on the first visit
            // only.
            if (!gameLoaded) {
               saveOrLoadSettings(false);
               MenuScreen.initialize();
               gameLoaded = true;
            }
         }

         ++frame;
         fontSprite.drawText(graphics, textData[7], 64, 45, 3);
         questionCursor = handleMenuKey(0, questionCursor, frame);
         drawMenu(graphics, 0, questionCursor, 80, fontSprite, false);
         fontSprite.drawText(graphics, textData[151], 1, 159, 36);
         // handleMenuKey sets menuResult: item 2 gives 1 and item 3 gives 0, so the first item
         // turns music on. The answer is saved, and the title prompt follows.
         if (menuResult != -1) {
            musicOn = menuResult != 0;
            saveOrLoadSettings(true);
            setState(14);
            return;
         }
         break;
      case 5: {
         // First paint of the main menu. Music track 0 starts unless the title prompt already
         // started it. Each picker cursor moves to the highest unlocked index, so with only index
         // 0 unlocked both start at 0.
         if (frame == 0 || redrawNeeded) {
            if (!transitionPending) {
               playMusic(0);
            }

            transitionPending = false;
            this.splashSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);

            for(int i = 0; i < 3; ++i) {
               if (playerUnlocked[i]) {
                  playerCursor = i;
               }
            }

            for(int i = 0; i < 3; ++i) {
               if (machineUnlocked[i]) {
                  machineCursor = i;
               }
            }

            inBattle = false;
            needsRepaint = true;
            clearInput();
            redrawNeeded = false;
         }

         ++frame;
         // Layout 2 adds item 21 at the top when a saved session exists.
         int menuIndex = 1;
         if (saveDirty) {
            menuIndex = 2;
         }

         // Only real inputs (codes below 20) advance the sequences, so ticks without a key neither
         // match nor reset them. unlockCode needs 9, 11, 13, 17 and 19 as five inputs in a row,
         // and the fifth match unlocks every player and machine.
         if (inputCode < 20) {
            if (inputCode == unlockCode[unlockProgress]) {
               ++unlockProgress;
            } else {
               unlockProgress = 0;
            }

            if (unlockProgress == 5) {
               for(int i = 0; i < 3; ++i) {
                  playerUnlocked[i] = true;
               }

               for(int i = 0; i < 3; ++i) {
                  machineUnlocked[i] = true;
               }

               unlockProgress = 0;
            }

            if (inputCode == cheatCode[cheatProgress]) {
               ++cheatProgress;
            } else {
               cheatProgress = 0;
            }

            if (cheatProgress == 5) {
               // cheatCode flips cheatActive, so entering it again turns it off.
               cheatActive = !cheatActive;
               cheatProgress = 0;
            }
         }

         // Unless frameMode is on, the splash is redrawn under the menu on every frame.
         if (!frameMode) {
            this.splashSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
         }

         mainMenuCursor = handleMenuKey(menuIndex, mainMenuCursor, frame);
         drawMenu(graphics, menuIndex, mainMenuCursor, 88, fontSprite, true);
         if (!frameMode) {
            graphics.setClip(0, 0, 128, 160);
            // The badge blinks five frames on and five off until the item 204 screen has been
            // opened once.
            if (frame % 10 >= 5 && !moreGamesSeen) {
               badgeSprite.drawFrame(graphics, 0, 128 - badgeSprite.getFrameWidth(0) - 12, moreGamesY - 3, 0, 0, 0);
            }

            needsRepaint = true;
         }

         // frame % 4 >> 1 runs 0, 0, 1, 1, so the arrows above and below the menu move by one
         // pixel every two frames.
         int arrowWidth = GameModel.sprites[2].getFrameWidth(11);
         int arrowHeight = GameModel.sprites[2].getFrameHeight(11);
         // Restore the background behind the animated arrows before redrawing them
         graphics.setClip(64 - (arrowWidth >> 1), 88 - (menuHeight + 15 >> 1) - 2 - arrowHeight + (frame % 4 >> 1), arrowWidth, arrowHeight);
         this.splashSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
         graphics.setClip(64 - (arrowWidth >> 1), 88 + (menuHeight + 15 >> 1) + 2 - (frame % 4 >> 1), arrowWidth, arrowHeight);
         this.splashSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
         graphics.setClip(0, 0, 128, 160);
         GameModel.sprites[2].drawFrame(graphics, 11, 64, 88 - (menuHeight + 15 >> 1) - 1 - (frame % 4 >> 1), 0, 0, 0);
         GameModel.sprites[2].drawFrame(graphics, 12, 64, 88 + (menuHeight + 15 >> 1) + 1 + (frame % 4 >> 1), 0, 0, 0);
         // If the key handling just switched to a loading state, the black loading screen replaces
         // this frame.
         drawLoadingScreen(graphics);
         return;
      }
      case 6:
         // First frame: the menu sprites are dropped and garbage is collected before the model is
         // created, freeing memory for the game's resources.
         if (frame == 0) {
            if (this.selectionSprites != null) {
               for(int i = 0; i <= 3; ++i) {
                  this.selectionSprites[i] = null;
               }
            }

            if (this.machineSprites != null) {
               for(int i = 0; i < 3; ++i) {
                  this.machineSprites[i] = null;
               }
            }

            this.selectionSprites = null;
            this.machineSprites = null;
            this.splashSprite = null;
            collectGarbage();
            game = new GameModel();
            drawProgressBar(graphics, 0, 8);
         }

         // Frames 0 to 8 run nine load steps; a battle passes machine -1.
         if (frame < 9) {
            game.loadStep(inBattle ? -1 : selectedMachine, selectedPlayer, frame);
         } else {
            // At frame 9, a resumed game has its saved session read into the new model. Its mode
            // and any pending bonus round are then restored.
            if (resumeGame) {
               saveOrLoadSession(false);
               game.setMode(100);
               game.redraw = true;
               game.timer = 0;
               if (game.bonusPending) {
                  game.setMode(106);
                  game.subState = 1;
                  game.bonusPending = false;
                  game.modeChanged = true;
               }

               if (game.bonusCount > 0) {
                  game.bonusMode = 2;
               }

               game.prepareRound();
               // The win is rebuilt from the bet. For bet 5, multiplier 3 and doubleCount 2 it is
               // 5 * 4 * 3 = 60; without doubling it is 5 * 3 = 15.
               if (game.doubleCount > 0) {
                  game.winAmount = game.betAmount * (game.doubleCount << 1) * game.multiplier;
               } else {
                  game.winAmount = game.betAmount * game.multiplier;
               }

               game.lastWin = game.pendingWin;
               game.pendingWin = 0;
               resumeGame = false;
            }

            // The model starts, and the screen switches to state 2, which draws the scene on every
            // paint.
            game.start();
            clearInput();
            setState(2);
         }

         if (redrawNeeded) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 160);
            redrawNeeded = false;
         }

         if (frame > 0) {
            drawProgressBar(graphics, frame, 8);
         }

         ++frame;
         return;
      case 7:
         // Unloading the game takes four paints. Frame 1 shows the loading screen, frame 2
         // releases the model and its tables, frame 3 reloads the menu sprites unless a new game
         // follows, and frame 4 enters nextState. The bar is skipped when nextState is 6, because
         // state 6 draws its own.
         ++frame;
         if (frame > 1 && nextState != 6) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 160);
            drawProgressBar(graphics, frame - 1, 3);
         }

         switch(frame) {
         case 1:
            drawLoadingScreen(graphics);
            return;
         case 2:
            GameModel.sprites[1] = null;
            GameModel.sprites[7] = null;
            GameModel.sprites[5] = null;
            GameModel.sprites[6] = null;
            GameModel.symbolData = null;
            GameModel.reelData = null;
            GameModel.payoutData = null;
            game.reelGrid = null;
            game.lineGrid = null;
            GameModel.lineData = null;
            game = null;
            collectGarbage();
            return;
         case 3:
            if (nextState != 6) {
               this.loadSprites();
            }

            collectGarbage();
            return;
         case 4:
            // setState sets frame to 0, so on a redraw only the full-bar branch below can run.
            setState(nextState);
            if (nextState == 6) {
               drawLoadingScreen(graphics);
            }

            if (redrawNeeded) {
               if (frame == 0 && nextState != 6) {
                  drawProgressBar(graphics, 3, 3);
               }

               if (frame > 1 && nextState != 6) {
                  drawProgressBar(graphics, frame - 1, 3);
               }

               redrawNeeded = false;
            }
            break;
         default:
            break;
         }

         return;
      case 8:
         // Machine picker on layout 4. The header shows the chosen player's picture.
         if (frame == 0 || redrawNeeded) {
            this.setupSelection(3, machineUnlocked);
            graphics.setColor(16777215);
            GameModel.drawPanel(graphics, -9, -4, 146, 32, true);
            this.selectionSprites[selectedPlayer].drawFrame(graphics, 2, -5, 26, 0, 0, 0);
            fontSprite.drawText(graphics, textData[154], 79, 6, 1);
            redrawNeeded = false;
         }

         ++frame;
         machineCursor = handleMenuKey(4, machineCursor, frame);
         this.setSelection(machineCursor);
         this.drawSelection(graphics, 4);
         drawLoadingScreen(graphics);
         return;
      case 9:
         // Player picker on layout 3. The header text differs for a battle.
         if (frame == 0 || redrawNeeded) {
            this.setupSelection(3, playerUnlocked);
            graphics.setColor(16777215);
            GameModel.drawPanel(graphics, -9, -4, 146, 32, true);
            if (inBattle) {
               fontSprite.drawText(graphics, textData[153], 64, 1, 1);
            } else {
               fontSprite.drawText(graphics, textData[152], 64, 13, 3);
            }

            redrawNeeded = false;
         }

         ++frame;
         playerCursor = handleMenuKey(3, playerCursor, frame);
         this.setSelection(playerCursor);
         this.drawSelection(graphics, 3);
         drawLoadingScreen(graphics);
         return;
      case 10:
         // Help pages use text ids 42 to 48, seven pages in all. The first page is drawn beside a
         // machine frame.
         if (frame == 0) {
            this.setupDialog(42, 48);
            clearInput();
            ++frame;
         }

         if (this.dialogDirty) {
            this.drawHeader(graphics, 41);
            if (this.dialogPos == 0) {
               this.drawDialogText(graphics, dialogSprite, 38, 4);
               GameModel.sprites[4].drawFrame(graphics, 62, 0, 5, 0, 0, 0);
            } else {
               this.drawDialogText(graphics, dialogSprite, 64, 1);
            }
         }

         // The next-page soft key (text 4) is shown until the last page.
         if (this.dialogPos < this.dialogCount - 1) {
            drawSoftKeys(graphics, 1, 4);
         } else {
            drawSoftKeys(graphics, 1, -1);
         }

         this.handleDialogKey();
         return;
      case 11:
         if (frame == 0) {
            // Paged text from ids 30 to 40, eleven pages.
            this.setupDialog(30, 40);
            clearInput();
            ++frame;
         }

         if (this.dialogDirty) {
            this.drawHeader(graphics, 29);
            this.drawDialogText(graphics, dialogSprite, 64, 1);
         }

         if (this.dialogPos < this.dialogCount - 1) {
            drawSoftKeys(graphics, 1, 4);
         } else {
            drawSoftKeys(graphics, 1, -1);
         }

         this.handleDialogKey();
         return;
      case 12:
         // Statistics pages, one for each index 0 to 2. Each page shows three playerStats values
         // under labels 23 to 25, with rows 23 pixels apart.
         if (frame == 0) {
            this.dialogCount = 3;
            clearInput();
            ++frame;
         }

         if (this.dialogDirty) {
            this.drawHeader(graphics, 9);
            GameModel.drawPanel(graphics, 3, 30, 122, 118, false);
            this.machineSprites[this.dialogPos].drawFrame(graphics, 2, 64, 45, 0, 0, 0);
            int y = 78;

            for(int i = 0; i < 3; ++i) {
               fontSprite.drawText(graphics, textData[23 + i], 13, y, 6);
               fontSprite.drawText(graphics, formatDigits(playerStats[this.dialogPos][i], 10, -1, 0), 115, y, 10);
               y += 23;
            }

            this.dialogDirty = false;
         }

         if (this.dialogPos < this.dialogCount - 1) {
            drawSoftKeys(graphics, 1, 4);
         } else {
            drawSoftKeys(graphics, 1, -1);
         }

         this.handleDialogKey();
         return;
      case 13:
         // Confirm dialog. Its first paint resets the confirm widget and draws what lies behind
         // it: the splash when there is no game, otherwise the game info or the scene.
         if (frame == 0 || redrawNeeded) {
            GameModel.resetConfirm();
            GameModel.confirmAccepted = false;
            GameModel.hudDirty = true;
            if (game == null) {
               this.splashSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            } else if (game.mode == 118) {
               game.drawInfo(graphics);
            } else {
               game.drawGame(graphics);
            }

            if (state != 2) {
               drawSoftKeys(graphics, -1, 151);
            }

            frame = 1;
            redrawNeeded = false;
         }

         // Accepting target 7 banks the win into credits and subtracts stats[10] at level 4 or
         // below. It then caps the result at 99999, so a total of 100010 becomes 99999. Next it
         // saves the session and the settings, and it unloads the game toward the machine picker.
         if (GameModel.isConfirmDone()) {
            if (GameModel.confirmAccepted) {
               if (confirmTarget == 7) {
                  if (game.mode == 107) {
                     game.credits += game.pendingWin;
                  } else {
                     game.credits += game.winAmount;
                  }

                  if (game.level <= 4) {
                     game.credits -= game.stats[10];
                  }

                  if (game.credits > 99999) {
                     game.credits = 99999;
                  }

                  resumeGame = true;
                  saveOrLoadSession(true);
                  saveOrLoadSettings(true);
                  nextState = 8;
               }

               // On accept, targets 6 and 9 start a game that resumes the saved session and clear
               // saveDirty. Any other target enters its own state, so target 0 ends the run loop.
               if (confirmTarget != 9 && confirmTarget != 6) {
                  setState(confirmTarget);
               } else {
                  setState(6);
                  resumeGame = true;
                  saveDirty = false;
               }
            } else if (confirmTarget != 9 && confirmTarget != 6) {
               if (confirmTarget == 7) {
                  setState(2);
                  game.subState = 0;
                  game.modeChanged = true;
               } else {
                  setState(5);
               }
            } else {
               mainMenuCursor = 0;
               setState(confirmTarget);
               clearSaveDirty();
            }

            drawLoadingScreen(graphics);
         }

         GameModel.drawConfirm(graphics, textData[confirmText], dialogSprite, 2, false);
         break;
      // Title prompt: text 207 blinks five frames on and five off, and input 15 or 4 opens the
      // main menu.
      case 14:
         if (frame == 0 || redrawNeeded) {
            playMusic(0);
            transitionPending = true;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 160);
            this.splashSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            redrawNeeded = false;
         }

         ++frame;
         if (frame % 10 < 5) {
            dialogSprite.drawText(graphics, textData[207], 64, 145, 33);
         } else {
            this.splashSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
         }

         if (inputCode != 15 && inputCode != 4) {
            break;
         }

         setState(5);
         return;
      case 15: {
         // MenuScreen runs here. Input codes are folded into its keys 1 to 6: pairs such as 0 and
         // 12 give the same key, and 4, 6 and 15 all give 5.
         MenuScreen.paint(graphics);
         int key = 0;
         switch(inputCode) {
         case 0:
         case 12:
            key = 1;
            break;
         case 1:
         case 18:
            key = 2;
            break;
         case 2:
         case 14:
            key = 3;
            break;
         case 3:
         case 16:
            key = 4;
            break;
         case 4:
         case 6:
         case 15:
            key = 5;
            break;
         case 5:
            key = 6;
            break;
         default:
            break;
         }

         // A true return leaves for the main menu. A chosen selectedText is passed to
         // platformRequest, and the application then exits through state 0.
         if (MenuScreen.handleKey(key)) {
            setState(5);
            return;
         }

         if (MenuScreen.selectedText != null) {
            try {
               GloftSVP.midlet.platformRequest(MenuScreen.selectedText);
            } catch (Exception e) {
            }

            MenuScreen.selectedText = null;
            state = 0;
            return;
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Pads paints to 66 ms apart by sleeping the remainder. If two paints finish 50 ms apart, the
    * second sleeps 16 ms. When free memory falls below 700000 bytes, it also requests a garbage
    * collection.
    */
   public final void paint(Graphics graphics) {
      this.paintState(graphics);
      frameStart = System.currentTimeMillis();
      frameSleep = 66L - (frameStart - lastFrameStart);
      lastFrameStart = frameStart;
      if (frameSleep > 0L) {
         try {
            Thread.sleep(frameSleep);
         } catch (Exception e) {
         }
      }

      if (Runtime.getRuntime().freeMemory() < 700000L) {
         System.gc();
      }

   }

   /**
    * Records the previous state for item 1 and resets frame, so the new state runs its first-frame
    * setup. For state 4 it also clears menuResult to -1.
    */
   public static void setState(int newState) {
      previousState = state;
      state = newState;
      switch(state) {
      case 4:
         menuResult = -1;
         break;
      default:
         break;
      }

      frame = 0;
   }

   /**
    * Applies this tick's input to menu layout menu and returns the new cursor. Most selections act
    * at once through setState, setMode or showConfirm. Keys are ignored until frame 6 of a state.
    * Items sit at layout indices 2 to length - 3, so layout 1, with 13 entries, has 9 items and
    * the cursor runs from 0 to 8, wrapping at both ends.
    */
   static int handleMenuKey(int menu, int cursor, int frameCount) {
      if (frameCount < 6) {
         return cursor;
      }

      int[] layout = menuLayouts[menu];
      int lastIndex = layout.length - 2;
      int itemCount = lastIndex - 2;
      keys:
      switch(inputCode) {
      case 0:
      case 12:
         if (cursor > 0) {
            --cursor;
            // Item 204 is stepped over while MenuScreen.dataLoaded is false, so the cursor never
            // rests on a hidden item.
            if (!MenuScreen.dataLoaded && layout[cursor + 2] == 204) {
               if (cursor > 0) {
                  --cursor;
               } else {
                  cursor = layout.length - 2 - 3;
               }
            }
         } else {
            // Wrapping upward lands on the last item, index length - 5, which is 8 for layout 1.
            cursor = layout.length - 2 - 3;
         }

         needsRepaint = true;
         --menuScroll;
         break;
      case 1:
      case 18:
         if (cursor < itemCount - 1) {
            ++cursor;
            if (!MenuScreen.dataLoaded && layout[cursor + 2] == 204) {
               if (cursor > 0) {
                  ++cursor;
               } else {
                  cursor = 0;
               }
            }
         } else {
            cursor = 0;
         }

         needsRepaint = true;
         ++menuScroll;
         break;
      case 2:
      case 3:
      case 14:
      case 16:
         // The side keys act only on item 19, toggling music just as selecting it does.
         if (layout[cursor + 2] == 19) {
            musicOn = !musicOn;
            if (!musicOn) {
               stopMusic();
               playMusic(3);
            } else if (state == 5) {
               playMusic(0);
            } else {
               playMusic(3);
            }

            needsRepaint = true;
         }
         break;
      case 4:
      case 6:
      case 15:
         // Selecting anything other than the music item stops the current track.
         if (layout[cursor + 2] != 19) {
            stopMusic();
         }

         switch(layout[cursor + 2]) {
         case 1:
            setState(previousState);
            break keys;
         case 2:
            menuResult = 1;
            break keys;
         case 3:
            menuResult = 0;
            break keys;
         case 6:
            showConfirm(0, 195);
            break keys;
         case 8:
            game.setMode(125);
            break keys;
         case 9:
            setState(12);
            break keys;
         case 12:
         case 13:
         case 14: {
            // Items 12 to 14 map to machines 0 to 2. A locked machine flips the locked notice
            // instead of starting a game.
            int machine = layout[cursor + 2] - 12;
            if (machineUnlocked[machine]) {
               selectedMachine = machine;
               setState(6);
               break keys;
            }

            toggleState = 1 - toggleState;
            menuDirty = true;
            break keys;
         }
         case 16:
            questionCursor = 0;
            // With a saved session, item 16 asks for confirmation first, with target 9.
            if (saveDirty) {
               showConfirm(9, 194);
               break keys;
            }

            setState(9);
            break keys;
         case 17:
            // Item 17 starts a new game with the picker cursors, or with random picks once player
            // 2 is unlocked. With a saved session it leaves this switch through a plain break and
            // runs the continue code below, as item 21 does.
            if (!saveDirty) {
               selectedPlayer = playerCursor;
               selectedMachine = machineCursor;
               if (playerUnlocked[2]) {
                  selectedPlayer = GameModel.randomInt(0, 3);
                  selectedMachine = GameModel.randomInt(0, 3);
               }

               resetRequested = true;
               setState(6);
               break keys;
            }
            break;
         case 18:
            questionCursor = 0;
            inBattle = true;
            setState(9);
            break keys;
         case 19:
            musicOn = !musicOn;
            if (!musicOn) {
               stopMusic();
               playMusic(3);
            } else if (state == 5) {
               playMusic(0);
            } else {
               playMusic(3);
            }

            needsRepaint = true;
            break keys;
         case 20:
            setState(10);
            break keys;
         case 21:
            break;
         case 22:
            setState(11);
            break keys;
         case 23:
         case 24:
         case 25: {
            // Items 23 to 25 map to players 0 to 2. In a battle, locked players can be picked and
            // go straight to loading.
            int player = layout[cursor + 2] - 23;
            if (!playerUnlocked[player] && !inBattle) {
               toggleState = 1 - toggleState;
               menuDirty = true;
               break keys;
            }

            selectedPlayer = player;
            if (!inBattle) {
               setState(8);
               break keys;
            }

            setState(6);
            break keys;
         }
         case 28:
            game.setMode(128);
            break keys;
         case 138:
            game.setMode(118);
            GameModel.hudDirty = false;
            break keys;
         case 141:
            if (game.mode == 118) {
               game.setMode(100);
               if (GameModel.activeState == 105 || GameModel.activeState == 106 || GameModel.activeState == 107) {
                  game.subState = game.savedSubState;
               }

               game.modeChanged = true;
               break keys;
            }

            game.leaveInfo();
            break keys;
         case 193:
            // With pending bonus rounds, cashing out asks first, with target 7. Otherwise the win
            // is banked, the session saved and the game unloaded. Both paths set nextState to 8,
            // so the machine picker follows.
            if (game.bonusCount > 0) {
               showConfirm(7, 201);
            } else {
               if (game.mode == 107) {
                  game.credits += game.pendingWin;
               } else {
                  game.credits += game.winAmount;
               }

               resumeGame = true;
               saveOrLoadSession(true);
               nextState = 8;
               setState(7);
            }

            nextState = 8;
            break keys;
         case 204:
            // Item 204 acts only once MenuScreen data is loaded. The badge is marked as seen and
            // saved before state 15 opens.
            if (MenuScreen.dataLoaded) {
               System.gc();
               moreGamesSeen = true;
               saveOrLoadSettings(true);
               setState(15);
               MenuScreen.setTitle("Cargando...");
            }
            break keys;
         default:
            break keys;
         }

         // Continue the saved game
         selectedPlayer = savedPlayer;
         selectedMachine = savedMachine;
         setState(6);
         resumeGame = true;
         break;
      case 5:
         // The right soft key acts as back only for layouts whose last entry is 1, which are
         // layouts 3 to 6. In play it opens mode 125. On the machine picker it returns to the
         // player picker unless nextState is 8. On the player picker it returns to the main menu.
         switch(layout[lastIndex]) {
         case 1:
            switch(state) {
            case 2:
               game.setMode(125);
               break;
            case 8:
            case 10:
               if (nextState != 8) {
                  setState(9);
               }
               break;
            case 9:
               setState(5);
               mainMenuCursor = 0;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 8:
         // Input 8 with cheatActive unlocks the entry under the cursor on the player or machine
         // picker.
         if (state == 9 && cheatActive) {
            playerUnlocked[cursor] = true;
            break;
         }

         if (state == 8 && cheatActive) {
            machineUnlocked[cursor] = true;
         }
         break;
      default:
         break;
      }

      return cursor;
   }

   /**
    * Draws menu layout menu centred on centerY when needsRepaint is set, and draws the soft keys
    * of layouts 1 and 2 on every call. A wheel menu shows three rows, the previous, current and
    * next items with wrap-around; otherwise every item is listed. Width and height are measured
    * once and cached in layout[0] and layout[1].
    */
   static void drawMenu(Graphics graphics, int menu, int cursor, int centerY, Sprite sprite, boolean wheel) {
      int[] layout = menuLayouts[menu];
      int end = layout.length - 2;
      int visibleEnd = wheel ? 5 : end;
      int width = layout[0];
      menuHeight = layout[1];
      // Line height comes from the low byte of the font's first info entry.
      int lineHeight = sprite.fontInfo[0] & 0xff;
      if (needsRepaint) {
         // Measure the menu once and cache the size in the layout
         if (width == 0 || menuHeight == 0) {
            menuHeight = 0;
            width = 0;

            for(int i = 2; i < end; ++i) {
               int textWidth = sprite.getTextWidth(textData[layout[i]], 0);
               // The width is that of the widest item text, capped at the 128-pixel screen.
               width = textWidth > 128 ? 128 : (textWidth > width ? textWidth : width);
            }

            // The height covers only the visible rows, which is three for a wheel. Three lines of
            // 10 pixels with a gap of 2 give 36.
            for(int i = 2; i < visibleEnd; ++i) {
               menuHeight += lineHeight + sprite.getLineGap();
            }

            layout[0] = width;
            layout[1] = menuHeight;
         }

         int panelWidth = width + (wheel ? 41 : 19);
         GameModel.drawPanel(graphics, 128 - panelWidth >> 1, centerY - (menuHeight + 15 >> 1), panelWidth, menuHeight + 15, false);
         // Rows are evenly spaced, and y starts at the centre of the first row. With height 36,
         // three rows and centerY 88, step is 12 and y starts at 88 + (12 - 36) / 2 = 76.
         int step = menuHeight / (visibleEnd - 2);
         int y = centerY + (step - menuHeight >> 1);
         int item = 2;
         cursor += 2;
         if (wheel) {
            // The wheel starts one item above the cursor. With cursor 0 in layout 1, the first row
            // wraps to the last item at index 10, and indices 2 and 3 follow.
            item = cursor - 1;
            visibleEnd = item + 3;
            moreGamesY = -20;
         }

         // A hidden item 204 at the start is replaced by the item before it.
         if (layout[item] == 204 && !MenuScreen.dataLoaded) {
            --item;
            --visibleEnd;
         }

         for(int row = item; row < visibleEnd; ++row) {
            // A hidden item 204 is passed over without using up a row, so the wheel still shows
            // three texts.
            if (layout[item] == 204 && !MenuScreen.dataLoaded) {
               ++item;
               --row;
            } else {
               if (item < 2) {
                  item += end - 2;
               } else if (item == end) {
                  item = 2;
               }

               // The highlight is three one-pixel lines above and below the row, plus a filled
               // band one line high.
               if (item == cursor) {
                  graphics.setColor(0);
                  graphics.fillRect(64 - (panelWidth >> 1) + 2, y - (lineHeight >> 1) - 3, panelWidth - 6, 1);
                  graphics.fillRect(64 - (panelWidth >> 1) + 2, y + (lineHeight >> 1) + 3, panelWidth - 6, 1);
                  graphics.setColor(15100674);
                  graphics.fillRect(64 - (panelWidth >> 1) + 2, y - (lineHeight >> 1) - 2, panelWidth - 6, 1);
                  graphics.fillRect(64 - (panelWidth >> 1) + 2, y + (lineHeight >> 1) + 2, panelWidth - 6, 1);
                  graphics.setColor(16742147);
                  graphics.fillRect(64 - (panelWidth >> 1) + 2, y - (lineHeight >> 1) - 1, panelWidth - 6, 1);
                  graphics.fillRect(64 - (panelWidth >> 1) + 2, y + (lineHeight >> 1) + 1, panelWidth - 6, 1);
                  graphics.setColor(16092984);
                  graphics.fillRect(64 - (panelWidth >> 1) + 2, y - (lineHeight >> 1), panelWidth - 6, lineHeight);
               }

               if (layout[item] == 204) {
                  if (MenuScreen.dataLoaded) {
                     moreGamesY = y;
                     sprite.setPalette(2);
                     sprite.drawText(graphics, textData[layout[item]], 63, y, 3);
                     sprite.setPalette(0);
                  }
               } else if (layout[item] == 19) {
                  // Item 19 shows the current music setting as text 10 or 11.
                  sprite.drawText(graphics, textData[musicOn ? 10 : 11], 64, y, 3);
               } else {
                  sprite.drawText(graphics, textData[layout[item]], 64, y, 3);
               }

               y += step;
               ++item;
            }
         }

         needsRepaint = false;
      }

      if (menu == 1 || menu == 2) {
         drawSoftKeys(graphics, layout[layout.length - 2], layout[layout.length - 1]);
      }

   }

   // Little-endian int at the current record position
   private static void writeInt(byte[] data, int value) {
      // For 300 the bytes written are 44, 1, 0 and 0, and recordPos advances by four.
      data[recordPos++] = (byte)(value & 0xff);
      data[recordPos++] = (byte)(value >>> 8 & 0xff);
      data[recordPos++] = (byte)(value >>> 16 & 0xff);
      data[recordPos++] = (byte)(value >>> 24 & 0xff);
   }

   /**
    * Reads the same four-byte little-endian layout back. Each byte is masked so that negative
    * bytes do not sign-extend: bytes 44, 1, 0 and 0 give 300.
    */
   private static int readInt(byte[] data) {
      return data[recordPos++] & 0xff | (data[recordPos++] & 0xff) << 8 | (data[recordPos++] & 0xff) << 16 | (data[recordPos++] & 0xff) << 24;
   }

   /**
    * Writes or reads the single settings record, creating the store if needed; a save overwrites
    * the first record found or adds one. The layout is: the music and saveDirty flags; the
    * selected player and machine as ints; for each of three slots, 10 name and code byte pairs and
    * a player unlock flag; for each of three slots, three stat ints and a machine unlock flag;
    * then frameMode and moreGamesSeen. That uses 114 of the 222 bytes allocated.
    */
   static void saveOrLoadSettings(boolean save) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(settingsStoreName, true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         if (save) {
            byte[] data = new byte[222];
            recordPos = 0;
            data[recordPos++] = musicOn ? (byte)1 : (byte)0;
            data[recordPos++] = saveDirty ? (byte)1 : (byte)0;
            writeInt(data, selectedPlayer);
            writeInt(data, selectedMachine);

            for(int i = 0; i < 3; ++i) {
               for(int k = 0; k < 10; ++k) {
                  data[recordPos++] = slotNames[i][k];
                  data[recordPos++] = slotCodes[i][k];
               }

               data[recordPos++] = playerUnlocked[i] ? (byte)1 : (byte)0;
            }

            for(int i = 0; i < 3; ++i) {
               for(int k = 0; k < 3; ++k) {
                  writeInt(data, playerStats[i][k]);
               }

               data[recordPos++] = machineUnlocked[i] ? (byte)1 : (byte)0;
            }

            data[recordPos++] = frameMode ? (byte)1 : (byte)0;
            data[recordPos++] = moreGamesSeen ? (byte)1 : (byte)0;
            if (records.hasNextElement()) {
               store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         } else if (records.hasNextElement()) {
            byte[] record = store.getRecord(records.nextRecordId());
            recordPos = 0;
            musicOn = record[recordPos++] != 0;
            saveDirty = record[recordPos++] != 0;
            selectedPlayer = readInt(record);
            selectedMachine = readInt(record);

            for(int i = 0; i < 3; ++i) {
               for(int k = 0; k < 10; ++k) {
                  slotNames[i][k] = record[recordPos++];
                  slotCodes[i][k] = record[recordPos++];
               }

               playerUnlocked[i] = record[recordPos++] != 0;
            }

            for(int i = 0; i < 3; ++i) {
               for(int k = 0; k < 3; ++k) {
                  playerStats[i][k] = readInt(record);
               }

               machineUnlocked[i] = record[recordPos++] != 0;
            }

            frameMode = record[recordPos++] != 0;
            moreGamesSeen = record[recordPos++] != 0;
         }

         records.destroy();
      } catch (Exception e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      collectGarbage();
   }

   /**
    * Writes or reads the session record of the current game, and touches nothing when game is
    * null. The record holds experience and round; an unlock and visited flag pair for each index
    * up to lastUnlock; the tutorial flag; nine ints of totals and money; 17 stats; and finally the
    * bonus flag, level and bonus count. A 4001-byte buffer holds it.
    */
   static void saveOrLoadSession(boolean save) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(sessionStoreName, true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         if (game != null) {
            if (save) {
               byte[] data = new byte[4001];
               recordPos = 0;
               writeInt(data, game.experience);
               writeInt(data, game.round);

               for(int i = 0; i <= game.lastUnlock; ++i) {
                  data[recordPos++] = game.unlocked[i] ? (byte)1 : (byte)0;
                  data[recordPos++] = game.visited[i] ? (byte)1 : (byte)0;
               }

               data[recordPos++] = game.tutorialSeen ? (byte)1 : (byte)0;
               writeInt(data, game.totalSpins);
               writeInt(data, game.totalWins);
               writeInt(data, game.totalLosses);
               writeInt(data, game.bestWin);
               writeInt(data, game.biggestBet);
               // playTime is stored as a 32-bit int.
               writeInt(data, (int)game.playTime);
               writeInt(data, game.credits);
               writeInt(data, game.highScore);
               writeInt(data, game.bonusPoints);

               for(int i = 0; i < 17; ++i) {
                  writeInt(data, game.stats[i]);
               }

               data[recordPos++] = game.bonusPending ? (byte)1 : (byte)0;
               writeInt(data, game.level);
               writeInt(data, game.bonusCount);
               if (records.hasNextElement()) {
                  store.setRecord(records.nextRecordId(), data, 0, data.length);
               } else {
                  store.addRecord(data, 0, data.length);
               }
            } else if (records.hasNextElement()) {
               byte[] record = store.getRecord(records.nextRecordId());
               recordPos = 0;
               game.experience = readInt(record);
               game.round = readInt(record);

               for(int i = 0; i <= game.lastUnlock; ++i) {
                  game.unlocked[i] = record[recordPos++] != 0;
                  game.visited[i] = record[recordPos++] != 0;
               }

               game.tutorialSeen = record[recordPos++] != 0;
               game.totalSpins = readInt(record);
               game.totalWins = readInt(record);
               game.totalLosses = readInt(record);
               game.bestWin = readInt(record);
               game.biggestBet = readInt(record);
               game.playTime = readInt(record);
               game.credits = readInt(record);
               game.highScore = readInt(record);
               game.bonusPoints = readInt(record);

               for(int i = 0; i < 17; ++i) {
                  game.stats[i] = readInt(record);
               }

               // When heading back to the machine picker (nextState 8), the last three fields are
               // not read, so the model keeps its own bonus flag, level and bonus count.
               if (nextState != 8) {
                  game.bonusPending = record[recordPos++] != 0;
                  game.level = readInt(record);
                  game.bonusCount = readInt(record);
               }
            }
         }

         records.destroy();
      } catch (Exception e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      collectGarbage();
   }

   /**
    * Returns the byte as a value from 0 to 255: -1 becomes 255, and 5 stays 5.
    */
   private static int toUnsigned(byte value) {
      return value + 256 & 0xff;
   }

   // Reads chunk number index from <name>.dd; the file starts with a count and a table of 8-byte offset/length entries
   static byte[] readResourceChunkHelper(String name, int index) {
      byte[] data = null;

      try {
         // Resolving through a String's class works because each name starts with '/', which makes
         // it an absolute resource path.
         DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name + ".dd"));
         // The first byte is the entry count, so the table is count * 8 bytes long. Entry 2, for
         // example, is table bytes 16 to 23: the offset in the first four and the length in the
         // last four, both little-endian.
         data = new byte[stream.read() << 3];
         stream.readFully(data);
         int offset = toUnsigned(data[index << 3]) + toUnsigned(data[(index << 3) + 1]) * 256 + toUnsigned(data[(index << 3) + 2]) * 256 * 256
               + toUnsigned(data[(index << 3) + 3]) * 256 * 256 * 256;
         int length = toUnsigned(data[(index << 3) + 4]) + toUnsigned(data[(index << 3) + 5]) * 256 + toUnsigned(data[(index << 3) + 6]) * 256 * 256
               + toUnsigned(data[(index << 3) + 7]) * 256 * 256 * 256;
         // The offset counts from the end of the table, since the stream is already past it.
         stream.skip(offset);
         data = new byte[length];
         stream.readFully(data);
         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Writes the settings only when the flag actually changes.
    */
   static void clearSaveDirty() {
      if (saveDirty) {
         saveDirty = false;
         saveOrLoadSettings(true);
      }

   }

   /**
    * Draws text 5 above an 80-pixel bar whose fill grows with done / total: 3 of 8 gives 80 * 3 /
    * 8 = 30 pixels. The outline and end caps are fixed between x 23 and 105.
    */
   private static void drawProgressBar(Graphics graphics, int done, int total) {
      dialogSprite.drawText(graphics, textData[5], 64, 135, 33);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(25, 142, 25 + 80 * done / total - 1, 142);
      graphics.setColor(107, 109, 255);
      graphics.drawRect(24, 141, 80 * done / total, 2);
      graphics.setColor(13, 44, 196);
      graphics.drawLine(23, 141, 23, 143);
      graphics.drawLine(105, 141, 105, 143);
      graphics.drawLine(24, 140, 104, 140);
      graphics.drawLine(24, 144, 104, 144);
      graphics.setColor(21, 37, 255);
      graphics.drawRect(24, 141, 0, 0);
      graphics.drawRect(24, 143, 0, 0);
      graphics.drawRect(25 + 80 * done / total - 1, 141, 0, 0);
      graphics.drawRect(25 + 80 * done / total - 1, 143, 0, 0);
   }

   /**
    * Lets a handler that has just switched to state 6 or 7 blank the screen and show an empty bar
    * in the same paint.
    */
   static void drawLoadingScreen(Graphics graphics) {
      if (state == 6 || state == 7) {
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 128, 160);
         drawProgressBar(graphics, 0, 10);
      }

   }

   /**
    * Opens the confirm dialog of state 13 with text id text. target is the state that state 13
    * acts on when the answer is accepted or declined.
    */
   private static void showConfirm(int target, int text) {
      confirmText = text;
      confirmTarget = target;
      setState(13);
   }

   /**
    * On a redraw after the canvas was hidden and shown, the cursor and the locked notice are kept.
    * Otherwise the picker restarts at entry 0 with the notice off.
    */
   private void setupSelection(int count, boolean[] flags) {
      this.selectionCount = count;
      if (!redrawNeeded) {
         this.selectionCursor = 0;
      }

      this.unlockedFlags = flags;
      menuDirty = true;
      if (!redrawNeeded) {
         toggleState = 1;
      }

   }

   /**
    * Draws the picker as three stacked panels, 39 pixels apart from y 40, showing the previous,
    * current and next entry with wrap-around. When the list is not being redrawn, or the notice is
    * shown, the arrow areas are first cleared to white so the bobbing arrows leave no trail.
    */
   private void drawSelection(Graphics graphics, int menu) {
      if (!menuDirty || toggleState == 0) {
         graphics.setColor(16777215);
         int arrowWidth = GameModel.sprites[2].getFrameWidth(11);
         int arrowHeight = GameModel.sprites[2].getFrameHeight(11);
         graphics.fillRect(64 - (arrowWidth >> 1), 79 - arrowHeight - 1, arrowWidth, arrowHeight + 1);
         graphics.fillRect(64 - (arrowWidth >> 1), 104, arrowWidth, arrowHeight + 1);
      }

      if (menuDirty) {
         menuDirty = false;
         graphics.setColor(16777215);
         graphics.fillRect(0, 26, 128, 134);
         // The rows start one entry before the cursor: for cursor 0 of 3 they show entries 2, 0
         // and 1.
         int item = this.selectionCursor - 1;

         for(int row = 0; row < 3; ++row) {
            int locked = 0;
            if (item < 0) {
               item += this.selectionCount;
            } else if (item == this.selectionCount) {
               item = 0;
            }

            if (!this.unlockedFlags[item] && !inBattle) {
               locked = 1;
            }

            if (item == this.selectionCursor) {
               GameModel.drawPanel(graphics, 4, 40 + row * 39, 120, 25, true);
            } else {
               GameModel.drawPanel(graphics, 4, 40 + row * 39, 120, 25, false);
            }

            if (menu == 3) {
               // The parity of menuScroll plus the row swaps the sides of the picture and the
               // name. Neighbouring rows alternate, and each cursor move flips them all.
               if ((menuScroll + row) % 2 == 0) {
                  this.selectionSprites[item].drawFrame(graphics, 1, 83, 40 + row * 39 + 12, 0, 0, 0);
                  if (locked == 1) {
                     this.selectionSprites[3].drawFrame(graphics, 1, 5, 40 + row * 39 + 12, 0, 0, 0);
                  }

                  fontSprite.drawText(graphics, textData[23 + item], 36, 40 + row * 39 + 12 - 1, 6);
               } else {
                  this.selectionSprites[item].drawFrame(graphics, 1, 4, 40 + row * 39 + 12, 0, 0, 0);
                  if (locked == 1) {
                     this.selectionSprites[3].drawFrame(graphics, 1, 88, 40 + row * 39 + 12, 0, 0, 0);
                  }

                  fontSprite.drawText(graphics, textData[23 + item], 96, 40 + row * 39 + 12 - 1, 10);
               }
            } else {
               this.machineSprites[item].drawFrame(graphics, 2, 64, 40 + row * 39 + 12, 0, 0, 0);
            }

            // On the machine picker, the lock overlay uses the entry's own frame of
            // selectionSprites[3].
            if (!inBattle && !this.unlockedFlags[item] && menu != 3) {
               this.selectionSprites[3].drawFrame(graphics, item, 0, 40 + row * 39 + 12, 0, 0, 0);
            }

            ++item;
         }

         // When toggleState is 0, text 182 (player picker) or 183 (machine picker) is shown over
         // the middle panel.
         if (toggleState == 0) {
            GameModel.drawPanel(graphics, 7, 84, 114, 15, false);
            dialogSprite.drawText(graphics, textData[state == 9 ? 182 : 183], 64, 91, 3);
         }
      }

      GameModel.sprites[2].drawFrame(graphics, 11, 64, 79 - (frame % 4 >> 1), 0, 0, 0);
      GameModel.sprites[2].drawFrame(graphics, 12, 64, 104 + (frame % 4 >> 1), 0, 0, 0);
      if (nextState != 8) {
         GameModel.sprites[2].drawFrame(graphics, 14, 116, 151, 0, 0, 0);
      }

      GameModel.sprites[2].drawFrame(graphics, 16, 0, 151, 0, 0, 0);
   }

   /**
    * Redraws the list only when the cursor has moved, and each move hides the locked notice again.
    */
   private void setSelection(int index) {
      if (index != this.selectionCursor) {
         this.selectionCursor = index;
         toggleState = 1;
         menuDirty = true;
      }

   }

   /**
    * Loads the splash, four selection sprites (index 3 serves as the lock overlay) and the three
    * machine sprites. State 6 releases them again before it loads a game.
    */
   private void loadSprites() {
      this.splashSprite = new Sprite();
      this.splashSprite.load(readResourceChunkHelper("/splash", 0), 0);
      this.splashSprite.setRect(0, 0, -1, -1);
      this.splashSprite.finish();
      this.selectionSprites = new Sprite[4];
      this.machineSprites = new Sprite[3];

      for(int i = 0; i <= 3; ++i) {
         this.selectionSprites[i] = new Sprite();
         this.selectionSprites[i].load(readResourceChunkHelper("/selection", i), 0);
         this.selectionSprites[i].setRect(0, 0, -1, -1);
         this.selectionSprites[i].finish();
      }

      for(int i = 0; i < 3; ++i) {
         this.machineSprites[i] = new Sprite();
         this.machineSprites[i].load(readResourceChunkHelper("/machine" + i, 0), 0);
         this.machineSprites[i].setRect(0, 0, -1, -1);
         this.machineSprites[i].finish();
      }

   }

   /**
    * Pages run from text id first to last, so 42 to 48 gives seven pages.
    */
   private void setupDialog(int first, int last) {
      this.dialogPos = 0;
      this.dialogStart = first;
      this.dialogCount = last - first + 1;
   }

   private void drawDialogText(Graphics graphics, Sprite sprite, int x, int anchor) {
      GameModel.drawPanel(graphics, 3, 30, 122, 118, false);
      sprite.drawText(graphics, textData[this.dialogStart], x, sprite.getTextTop(textData[this.dialogStart], 89), anchor);
      this.dialogDirty = false;
   }

   /**
    * Input 5 leaves for the main menu and resets the page. Input 6 advances one page by moving
    * dialogStart to the next text id, and does nothing on the last page.
    */
   private void handleDialogKey() {
      switch(inputCode) {
      case 5:
         this.dialogDirty = true;
         this.dialogPos = 0;
         redrawNeeded = false;
         setState(5);
         break;
      case 6:
         if (this.dialogPos < this.dialogCount - 1) {
            ++this.dialogPos;
            ++this.dialogStart;
            this.dialogDirty = true;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Repaints the splash and a title panel with text textIndex, the background of the paged
    * states.
    */
   private void drawHeader(Graphics graphics, int textIndex) {
      this.splashSprite.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
      GameModel.drawPanel(graphics, 3, 3, 122, 24, true);
      fontSprite.drawText(graphics, textData[textIndex], 64, 15, 3);
   }

   /**
    * Text ids for the two soft key labels, with -1 meaning none. leftText is drawn at the
    * bottom-left corner and rightText at the bottom-right.
    */
   private static void drawSoftKeys(Graphics graphics, int rightText, int leftText) {
      if (leftText != -1) {
         fontSprite.drawText(graphics, textData[leftText], 1, 159, 36);
      }

      if (rightText != -1) {
         fontSprite.drawText(graphics, textData[rightText], 127, 159, 40);
      }

   }

   /**
    * The right icon is frame 14, or else frame 15. The left icon is frame 16 in activeState 90;
    * otherwise it is frame 13, drawn only outside a battle.
    */
   public static void drawSoftKeyIcons(boolean showRight, boolean showAltRight, boolean showLeft, Graphics graphics) {
      if (showRight) {
         GameModel.sprites[2].drawFrame(graphics, 14, 116, 151, 0, 0, 0);
      } else if (showAltRight) {
         GameModel.sprites[2].drawFrame(graphics, 15, 116, 151, 0, 0, 0);
      }

      if (showLeft) {
         if (GameModel.activeState == 90) {
            GameModel.sprites[2].drawFrame(graphics, 16, 0, 151, 0, 0, 0);
            return;
         }

         if (!inBattle) {
            GameModel.sprites[2].drawFrame(graphics, 13, 0, 151, 0, 0, 0);
         }
      }

   }

   /**
    * Requests a collection and then sleeps 200 ms on the calling thread, so each call adds about
    * that much time to loading.
    */
   static void collectGarbage() {
      System.gc();

      try {
         Thread.sleep(200L);
      } catch (Exception e) {
      }

   }

   static boolean hasInput() {
      if (inputCode != 20) {
         return true;
      }

      return false;
   }

   /**
    * Drops the queued key and this tick's input, so a press made before a state change is not seen
    * by the next state.
    */
   static void clearInput() {
      inputPending = false;
      inputCode = 20;
   }

   /**
    * Yields 200 times, then moves a queued key into inputCode for this tick only. With nothing
    * queued, inputCode becomes 20.
    */
   private static void pollInput() {
      for(int i = 0; i < 200; ++i) {
         Thread.yield();
      }

      if (inputPending) {
         inputPending = false;
         inputCode = queuedInput;
         return;
      }

      inputCode = 20;
   }

   /**
    * Queues mapped keys only, and one at a time; presses that arrive before the next poll are
    * dropped.
    */
   protected final void keyPressed(int keyCode) {
      int key = mapKey(keyCode);
      if (key < 20 && !inputPending) {
         queuedInput = key;
         inputPending = true;
      }

   }

   // Maps device key codes to input codes; 20 means no input
   private static int mapKey(int keyCode) {
      switch(keyCode) {
      // Negative device key codes -1 to -7 map to 0 to 6.
      case -7:
         return 5;
      case -6:
         return 6;
      case -5:
         return 4;
      case -4:
         return 3;
      case -3:
         return 2;
      case -2:
         return 1;
      case -1:
         return 0;
      case 23:
         return 7;
      // The MIDP pound, star and 0 to 9 key codes map to 9, 8 and 10 to 19.
      case 35:
         return 9;
      case 42:
         return 8;
      case 48:
         return 10;
      case 49:
         return 11;
      case 50:
         return 12;
      case 51:
         return 13;
      case 52:
         return 14;
      case 53:
         return 15;
      case 54:
         return 16;
      case 55:
         return 17;
      case 56:
         return 18;
      case 57:
         return 19;
      default:
         return 20;
      }
   }

   // Text table: a 16-bit count followed by 16-bit length-prefixed entries
   private static byte[][] loadTextTable(String name) throws IOException {
      DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
      // The count and each length are little-endian: bytes 3 then 1 give 3 + 256 = 259.
      short count = (short)(stream.read() & 0xff | (stream.read() & 0xff) << 8);
      byte[][] table = new byte[count][];

      for(int i = 0; i < count; ++i) {
         short length = (short)(stream.read() & 0xff | (stream.read() & 0xff) << 8);
         table[i] = new byte[length];
         stream.readFully(table[i]);
      }

      stream.close();
      return table;
   }

   /**
    * Builds twelve in-memory streams from the sound chunks. An exception ends the loop and leaves
    * the remaining entries null, which playSound checks for. The sound thread starts either way.
    */
   private static void loadSounds() {
      soundStreams = new ByteArrayInputStream[12];
      int i = 0;

      try {
         for(; i < 12; ++i) {
            byte[] data = readResourceChunkHelper("/sound", i);
            soundStreams[i] = new ByteArrayInputStream(data);
         }
      } catch (Exception e) {
      }

      startSoundThread();
   }

   /**
    * Music requests go to the sound thread by track number.
    */
   static void playMusic(int track) {
      LoaderThread.request(track);
   }

   static void stopMusic() {
      LoaderThread.cancel();
   }

   /**
    * Returns -1 until loadSounds has started the sound thread.
    */
   static int getMusicState() {
      if (soundPlayer != null) {
         return LoaderThread.getActiveIndex();
      }

      return -1;
   }

   private static void startSoundThread() {
      soundPlayer = new LoaderThread();
      soundThread = new Thread(soundPlayer);
      soundThread.start();
   }

   /**
    * Plays sound index only while musicOn is set. It stops the music and any current sound,
    * rewinds the stream and starts a new MIDI player. Indexes outside 0 to 11, or without data,
    * are ignored.
    */
   static void playSound(int index) {
      if (musicOn && index >= 0 && index < 12 && soundStreams[index] != null) {
         try {
            stopMusic();
            stopSound();
            soundStreams[index].reset();
            currentPlayer = Manager.createPlayer(soundStreams[index], "audio/midi");
            currentPlayer.realize();
            currentPlayer.start();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Releases the current player. Any exception is swallowed, including the one thrown when no
    * player has been created yet.
    */
   static void stopSound() {
      try {
         currentPlayer.stop();
         currentPlayer.deallocate();
         currentPlayer.close();
      } catch (Exception e) {
      }

   }

   public static boolean isSoundPlaying() {
      if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
         return true;
      }

      return false;
   }
}
