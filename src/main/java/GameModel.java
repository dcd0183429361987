import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The slot machine of one play, loaded for the machine and the player chosen.
 *
 * Rules:
 * - Three reels show three rows each. A spin (5) takes betAmount (1 to 10, up and down) from the
 *   credits, bonus games are free, and stops each reel at random on its strip.
 * - Each line (lineData: the row on each reel) that shows three equal symbols pays that symbol's
 *   payout (payoutData); multiplier is the sum, and winAmount = betAmount * multiplier.
 * - A win is collected (5) or doubled (left or right: red or black, mode 107): a card is drawn at
 *   random; a right guess raises doubleCount, winAmount = betAmount * (doubleCount << 1) *
 *   multiplier and pendingWin is that; a wrong guess loses the pendingWin at stake.
 * - Three bonus symbols anywhere give five bonus games (mode 106): free spins whose wins are paid
 *   at once; bonusMode is 2 while bonusCount remains; stats[10] holds what the series won.
 * - Each paid spin adds its bet to experience; level = 1 + experience / 50. Levels 2, 3, 4 and 5
 *   open player 2, machine 2, player 3 and machine 3 (unlocked[0..3]), each told once (visited).
 * - Out of credits, play ends (126). A battle (machine -1) is ten spins from 100 credits.
 * - stats: [0..7] lines paid by each symbol, [8] bonus games played, [9] doubles won, [10] the
 *   bonus series' win, [11] doubles lost, [12] credits bet, [13] credits won.
 *
 * Data chunk (chunk 2 of the machine's file; chunk 0 is its picture, 1 its symbols, 3 its cards):
 * symbol count S, S kinds (1: bonus), S payouts, strip length L, three strips of L symbols, line
 * count N, then N lines of three rows.
 */
final class GameModel {
   static int activeState;
   static int busy;
   static boolean hudDirty;
   static Sprite[] sprites;
   static byte[] symbolData;
   static byte[][] reelData;
   static byte[] payoutData;
   static byte[][] lineData;
   static boolean confirmAccepted;
   private static boolean confirmDone;
   private static int confirmCursor;
   private static Random random = new Random();

   int mode;
   int subState;
   int savedSubState;
   boolean modeChanged;
   boolean redraw;
   int timer;
   boolean pausePending;
   int credits = 500;
   int betAmount = 1;
   int multiplier;
   int winAmount;
   int doubleCount;
   int pendingWin;
   int lastWin;
   int bonusCount;
   int bonusMode;
   boolean bonusPending;
   int level = 1;
   int[] stats = new int[17];
   int experience;
   int round;
   int lastUnlock = 3;
   boolean[] unlocked = new boolean[4];
   boolean[] visited = new boolean[4];
   boolean tutorialSeen;
   int totalSpins;
   int totalWins;
   int totalLosses;
   int bestWin;
   int biggestBet;
   long playTime;
   int highScore;
   int bonusPoints;
   int[][] reelGrid;
   boolean[][] lineGrid;
   private int machine;
   private int player;
   private int menuLayout = -1;
   private int menuMode;
   private int menuCursor;
   private int menuFrame;
   private int message;
   private int notice;
   private int guess;
   private int card;
   private long lastTime;

   GameModel() {
      activeState = 0;
      busy = 0;
      // What the menus already open is not told again.
      for (int i = 0; i <= lastUnlock; ++i) {
         unlocked[i] = visited[i] = ((i & 1) == 0 ? GameScreen.playerUnlocked : GameScreen.machineUnlocked)[(i >> 1) + 1];
      }
   }

   private static Sprite loadSprite(String name, int chunk) {
      Sprite sprite = new Sprite();
      sprite.load(GameScreen.readResourceChunkHelper(name, chunk), 0);
      sprite.setRect(0, 0, -1, -1);
      sprite.finish();
      return sprite;
   }

   void loadStep(int machine, int player, int step) {
      String name = machine < 0 ? "/machine" : "/machine" + machine;
      switch (step) {
      case 0: {
         this.machine = machine;
         this.player = player;
         byte[] data = GameScreen.readResourceChunkHelper(name, 2);
         int count = data[0];
         symbolData = new byte[count];
         payoutData = new byte[count];
         System.arraycopy(data, 1, symbolData, 0, count);
         System.arraycopy(data, 1 + count, payoutData, 0, count);
         int pos = 1 + 2 * count;
         int length = data[pos++];
         reelData = new byte[3][length];
         for (int r = 0; r < 3; ++r, pos += length) {
            System.arraycopy(data, pos, reelData[r], 0, length);
         }

         lineData = new byte[data[pos++]][3];
         for (int l = 0; l < lineData.length; ++l, pos += 3) {
            System.arraycopy(data, pos, lineData[l], 0, 3);
         }
         break;
      }
      case 1:
         sprites[1] = loadSprite(name, 0);
         break;
      case 2:
         sprites[5] = loadSprite(name, 1);
         break;
      case 3:
         sprites[6] = loadSprite("/selection", player);
         break;
      case 4:
         sprites[7] = loadSprite(name, 3);
         break;
      case 5:
         reelGrid = new int[3][3];
         lineGrid = new boolean[3][3];
         for (int r = 0; r < 3; ++r) {
            stopReel(r, randomInt(0, reelData[r].length));
         }
         break;
      case 6:
         if (machine < 0) {
            credits = 100;
         }
         break;
      default:
         prepareRound();
         break;
      }
   }

   private void stopReel(int r, int stop) {
      for (int row = 0; row < 3; ++row) {
         reelGrid[r][row] = reelData[r][(stop + row) % reelData[r].length];
      }
   }

   void start() {
      lastTime = System.currentTimeMillis();
      if (machine >= 0) {
         level = 1 + experience / 50;
      }

      if (mode == 0) {
         if (!tutorialSeen && machine >= 0) {
            showMessage(54);
         } else {
            setMode(100);
         }
      }

      GameScreen.playMusic(3);
   }

   // 125 goes back to what the menu covered; 100 from the info screen goes back to the round's phase
   void setMode(int m) {
      if (m == 125) {
         m = menuMode;
      } else if (m == 100 && mode == 118) {
         m = activeState;
      }

      if (m == 118) {
         savedSubState = subState;
      } else {
         activeState = m;
      }

      menuLayout = -1;
      busy = 0;
      mode = m;
      timer = 0;
      modeChanged = true;
   }

   // A new round: nothing won yet, the bet no more than the credits
   void prepareRound() {
      multiplier = 0;
      winAmount = 0;
      doubleCount = 0;
      pendingWin = 0;
      if (betAmount > credits && credits > 0) {
         betAmount = credits;
      }

      if (lineGrid != null) {
         for (int r = 0; r < 3; ++r) {
            for (int row = 0; row < 3; ++row) {
               lineGrid[r][row] = false;
            }
         }
      }
   }

   private void showMessage(int text) {
      message = text;
      setMode(90);
      busy = 4;
   }

   // The how-to-play pages and the unlock notices end; play goes on
   void leaveInfo() {
      tutorialSeen = true;
      for (int i = 0; i <= lastUnlock; ++i) {
         visited[i] = unlocked[i];
      }

      setMode(100);
   }

   private boolean showNotice() {
      for (int i = 0; i <= lastUnlock; ++i) {
         if (unlocked[i] && !visited[i]) {
            notice = i;
            showMessage(65 + (i & 1));
            return true;
         }
      }

      return false;
   }

   private void openMenu() {
      if (!GameScreen.inBattle) {
         menuMode = mode;
         menuLayout = mode == 118 || mode == 90 ? 6 : 5;
         menuCursor = 0;
         menuFrame = 0;
         redraw = true;
      }
   }

   void drawScene(Graphics g) {
      long now = System.currentTimeMillis();
      playTime += now - lastTime;
      lastTime = now;
      ++timer;
      if (modeChanged) {
         modeChanged = false;
         menuLayout = -1;
         redraw = true;
      }

      if (pausePending && busy == 0) {
         pausePending = false;
         openMenu();
      }

      if (menuLayout < 0) {
         update();
      }

      if (redraw) {
         if (mode == 118) {
            drawInfo(g);
         } else {
            drawGame(g);
         }

         redraw = false;
         hudDirty = false;
         GameScreen.needsRepaint = true;
      } else if (hudDirty) {
         drawHud(g);
         hudDirty = false;
      }

      if (menuLayout >= 0) {
         menuCursor = GameScreen.handleMenuKey(menuLayout, menuCursor, ++menuFrame);
         if (menuLayout >= 0 && GameScreen.state == 2) {
            GameScreen.drawMenu(g, menuLayout, menuCursor, 80, GameScreen.fontSprite, false);
            GameScreen.drawSoftKeyIcons(true, false, false, g);
         }
      }
   }

   private void update() {
      int key = GameScreen.hasInput() ? GameScreen.inputCode : -1;
      boolean fire = key == 4 || key == 15;
      boolean left = key == 2 || key == 14;
      boolean right = key == 3 || key == 16;
      if (key == 6 && mode != 105 && mode < 126) {
         openMenu();
         key = -1;
         fire = left = right = false;
      }

      switch (mode) {
      case 90:
         if (busy > 0) {
            --busy;
            redraw = true;
         }

         if (fire) {
            if (message == 54 || message == 55) {
               showMessage(message + 1);
            } else {
               if (message == 56) {
                  tutorialSeen = true;
               } else {
                  visited[notice] = true;
               }

               if (!showNotice()) {
                  setMode(100);
               }
            }
         }
         break;
      case 100:
         if (subState == 1) {
            if (fire) {
               collect();
            } else if (left || right) {
               pendingWin = winAmount;
               setMode(107);
               subState = 0;
            }
         } else if (bonusCount > 0) {
            setMode(106);
            subState = bonusPending ? 0 : 1;
            bonusMode = 2;
         } else if (key == 0 || key == 12 || key == 1 || key == 18) {
            betAmount += key == 0 || key == 12 ? 1 : -1;
            betAmount = betAmount < 1 ? 1 : betAmount > 10 ? 10 : betAmount > credits ? credits : betAmount;
            hudDirty = true;
         } else if (fire && credits >= betAmount) {
            spin();
         }

         if (key == 5 && mode == 100) {
            setMode(118);
         }
         break;
      case 105:
         redraw = true;
         for (int r = 0; r < 3; ++r) {
            // Reel r turns until busy falls to (2 - r) * 4.
            if (busy > (2 - r) << 2) {
               stopReel(r, randomInt(0, reelData[r].length));
            }
         }

         if (--busy <= 0) {
            busy = 0;
            settleSpin();
         }
         break;
      case 106:
         if (subState == 0 && fire) {
            bonusPending = false;
            subState = 1;
            redraw = true;
         } else if (subState == 1 && fire) {
            spin();
         } else if (key == 5) {
            setMode(118);
         }
         break;
      case 107:
         if (subState == 1) {
            // The card shows while busy counts down, then the guess is settled.
            if (--busy <= 0) {
               busy = 0;
               if (card == guess) {
                  ++doubleCount;
                  ++stats[9];
                  winAmount = betAmount * (doubleCount << 1) * multiplier;
                  pendingWin = winAmount;
                  subState = 0;
                  GameScreen.playSound(5);
               } else {
                  ++stats[11];
                  ++totalLosses;
                  lastWin = 0;
                  GameScreen.playSound(6);
                  endRound();
               }
               redraw = true;
            }
         } else if (fire) {
            collect();
         } else if (left || right) {
            guess = left ? 0 : 1;
            card = randomInt(0, 2);
            subState = 1;
            busy = 6;
            redraw = true;
         } else if (key == 5) {
            setMode(118);
         }
         break;
      case 118:
         if (fire || key == 5) {
            setMode(100);
         }
         break;
      case 126:
         // The end shows for a second before 5 leaves it.
         if (fire && timer > 12) {
            if (!GameScreen.inBattle) {
               GameScreen.clearSaveDirty();
            }

            GameScreen.nextState = 5;
            GameScreen.setState(7);
         }
         break;
      case 128:
         credits += menuMode == 107 ? pendingWin : winAmount;
         prepareRound();
         GameScreen.saveOrLoadSession(true);
         GameScreen.saveDirty = true;
         GameScreen.savedPlayer = GameScreen.selectedPlayer;
         GameScreen.savedMachine = GameScreen.selectedMachine;
         GameScreen.saveOrLoadSettings(true);
         GameScreen.nextState = 5;
         GameScreen.setState(7);
         break;
      default:
         break;
      }

      if (key >= 0) {
         GameScreen.clearInput();
      }
   }

   private void spin() {
      if (bonusMode != 2) {
         credits -= betAmount;
         experience += betAmount;
         stats[12] += betAmount;
         biggestBet = betAmount > biggestBet ? betAmount : biggestBet;
         ++round;
      } else {
         ++stats[8];
      }

      ++totalSpins;
      prepareRound();
      setMode(105);
      busy = 12;
      GameScreen.playSound(1);
   }

   // The lines that show three equal symbols, marked in lineGrid; returns their payouts' sum
   int payLines() {
      int sum = 0;
      for (int l = 0; l < lineData.length; ++l) {
         int symbol = reelGrid[0][lineData[l][0]];
         if (symbol == reelGrid[1][lineData[l][1]] && symbol == reelGrid[2][lineData[l][2]] && payoutData[symbol] > 0) {
            sum += payoutData[symbol];
            ++stats[symbol];
            for (int r = 0; r < 3; ++r) {
               lineGrid[r][lineData[l][r]] = true;
            }
         }
      }

      return sum;
   }

   int countBonus() {
      int count = 0;
      for (int r = 0; r < 3; ++r) {
         for (int row = 0; row < 3; ++row) {
            count += symbolData[reelGrid[r][row]];
         }
      }

      return count;
   }

   private void settleSpin() {
      multiplier = payLines();
      winAmount = betAmount * multiplier;
      boolean freeGame = bonusMode == 2;
      if (freeGame && --bonusCount <= 0) {
         bonusCount = 0;
         bonusMode = 0;
      }

      if (countBonus() >= 3) {
         if (bonusCount == 0) {
            stats[10] = 0;
         }

         bonusCount += 5;
         bonusMode = 2;
         bonusPending = true;
         GameScreen.playSound(4);
      }

      if (winAmount > 0 && freeGame) {
         stats[10] += winAmount;
         bonusPoints += winAmount;
         collect();
      } else if (winAmount > 0) {
         setMode(100);
         subState = 1;
         GameScreen.playSound(2);
      } else {
         ++totalLosses;
         lastWin = 0;
         endRound();
      }
   }

   private void collect() {
      lastWin = mode == 107 ? pendingWin : winAmount;
      credits += lastWin;
      if (credits > 99999) {
         credits = 99999;
      }

      stats[13] += lastWin;
      bestWin = lastWin > bestWin ? lastWin : bestWin;
      ++totalWins;
      endRound();
   }

   // The round is over: progress, then a notice, the bonus games, the end of play or the next round
   private void endRound() {
      prepareRound();
      highScore = credits > highScore ? credits : highScore;
      boolean save = false;
      if (machine >= 0) {
         level = 1 + experience / 50;
         for (int i = 0; i <= lastUnlock; ++i) {
            if (level >= 2 + i && !unlocked[i]) {
               unlocked[i] = true;
               ((i & 1) == 0 ? GameScreen.playerUnlocked : GameScreen.machineUnlocked)[(i >> 1) + 1] = true;
               GameScreen.playSound(8);
               save = true;
            }
         }

         if (credits > GameScreen.playerStats[machine][player]) {
            GameScreen.playerStats[machine][player] = credits;
            save = true;
         }
      }

      if (save) {
         GameScreen.saveOrLoadSettings(true);
      }

      if (showNotice()) {
         return;
      } else if (bonusCount > 0) {
         setMode(106);
         subState = bonusPending ? 0 : 1;
      } else if (credits < 1 || GameScreen.inBattle && round >= 10) {
         setMode(126);
         GameScreen.playSound(7);
      } else {
         setMode(100);
         subState = 0;
      }
   }

   private static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
      GameScreen.fontSprite.drawText(g, GameScreen.formatDigits(value, 10, -1, 0), x, y, anchor);
   }

   private void drawHud(Graphics g) {
      g.setClip(0, 0, 128, 160);
      sprites[0].drawFrame(g, 0, 0, 0, 0, 0, 0);
      sprites[6].drawFrame(g, 1, 1, 12, 0, 0, 0);
      Sprite font = GameScreen.dialogSprite;
      font.drawText(g, GameScreen.textData[50], 26, 2, 20);
      drawNumber(g, credits, 26, 12, 20);
      font.drawText(g, GameScreen.textData[51], 80, 2, 20);
      drawNumber(g, betAmount, 80, 12, 20);
      font.drawText(g, GameScreen.textData[53], 126, 2, 24);
      drawNumber(g, level, 126, 12, 24);
   }

   void drawGame(Graphics g) {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      sprites[1].drawFrame(g, 0, 0, 0, 0, 0, 0);
      for (int r = 0; r < 3; ++r) {
         for (int row = 0; row < 3; ++row) {
            g.setColor(lineGrid[r][row] ? 0xfff060 : 0xffffff);
            g.fillRect(17 + r * 32, 33 + row * 32, 30, 30);
            sprites[5].drawFrame(g, reelGrid[r][row], 32 + r * 32, 48 + row * 32, 0, 0, 0);
         }
      }

      // Markers: the rows' lines on the left, the others on the right by the row they end on
      for (int l = 0; l < lineData.length; ++l) {
         sprites[3].drawFrame(g, l, l < 3 ? 8 : 120, 48 + lineData[l][l < 3 ? 0 : 2] * 32, 0, 0, 0);
      }

      drawHud(g);
      Sprite font = GameScreen.dialogSprite;
      byte[][] text = GameScreen.textData;
      if (mode == 100 && subState == 1) {
         font.drawText(g, text[52], 4, 132, 20);
         drawNumber(g, winAmount, 40, 132, 20);
         font.drawText(g, text[62], 64, 159, 33);
      } else if (mode == 100 || mode == 105 || mode == 106 && subState == 1) {
         if (bonusMode == 2) {
            // In a battle the spins left hold this line: the free games go on the next
            int y = GameScreen.inBattle ? 140 : 132;
            font.drawText(g, text[58], 4, y, 20);
            drawNumber(g, bonusCount, 124, y, 24);
         } else {
            font.drawText(g, text[52], 4, 132, 20);
            drawNumber(g, lastWin, 40, 132, 20);
         }

         if (mode != 105) {
            GameScreen.promptSprite.drawFrame(g, 0, 64, 159, 0, 0, 0);
         }

         if (GameScreen.inBattle) {
            font.drawText(g, text[69], 76, 132, 20);
            drawNumber(g, 10 - round, 124, 132, 24);
         }
      } else if (mode == 106) {
         drawPanel(g, 14, 60, 100, 40, true);
         font.drawText(g, text[57], 64, 74, 3);
         drawNumber(g, bonusCount, 64, 88, 3);
      } else if (mode == 107) {
         drawPanel(g, 14, 36, 100, 92, true);
         font.drawText(g, text[59], 64, 50, 3);
         sprites[7].drawFrame(g, subState == 1 ? 1 + card : 0, 64, 82, 0, 0, 0);
         font.drawText(g, text[52], 20, 114, 6);
         drawNumber(g, pendingWin, 108, 114, 10);
      } else if (mode == 90) {
         drawPanel(g, 6, 34 - busy * 20, 116, 96, true);
         font.drawText(g, text[message], 64, 82 - busy * 20, 3);
      } else if (mode == 126) {
         drawPanel(g, 14, 50, 100, 56, true);
         font.drawText(g, text[GameScreen.inBattle ? 64 : 63], 64, 66, 3);
         drawNumber(g, credits, 64, 88, 3);
      }

      GameScreen.drawSoftKeyIcons(false, mode == 100 || mode == 106 || mode == 107 && subState == 0, mode != 105 && mode < 126, g);
   }

   void drawInfo(Graphics g) {
      g.setClip(0, 0, 128, 160);
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      drawPanel(g, 3, 3, 122, 24, true);
      GameScreen.fontSprite.drawText(g, GameScreen.textData[67], 64, 15, 3);
      drawPanel(g, 3, 30, 122, 118, false);
      for (int s = 0; s < payoutData.length; ++s) {
         int x = 6 + (s & 1) * 56;
         int y = 33 + (s >> 1) * 28;
         sprites[5].drawFrame(g, s, x + 14, y + 14, 0, 0, 0);
         if (symbolData[s] == 1) {
            GameScreen.dialogSprite.drawText(g, GameScreen.textData[68], x + 30, y + 14, 6);
         } else {
            drawNumber(g, payoutData[s], x + 30, y + 14, 6);
         }
      }

      GameScreen.drawSoftKeyIcons(true, false, true, g);
   }

   static void drawPanel(Graphics g, int x, int y, int w, int h, boolean highlighted) {
      g.setColor(0x3c2008);
      g.fillRect(x, y, w, h);
      g.setColor(highlighted ? 0xf5c040 : 0xe8d8b0);
      g.fillRect(x + 2, y + 2, w - 4, h - 4);
   }

   static int randomInt(int min, int max) {
      return min + random.nextInt(max - min);
   }

   static void resetConfirm() {
      confirmDone = false;
      confirmCursor = 0;
   }

   // Takes this frame's key: a direction moves between the answers, 5 or the left soft key
   // chooses, the right soft key refuses
   static boolean isConfirmDone() {
      switch (GameScreen.inputCode) {
      case 0: case 1: case 2: case 3: case 12: case 14: case 16: case 18:
         confirmCursor = 1 - confirmCursor;
         break;
      case 4: case 6: case 15:
         confirmAccepted = confirmCursor == 0;
         confirmDone = true;
         break;
      case 5:
         confirmAccepted = false;
         confirmDone = true;
         break;
      default:
         break;
      }

      return confirmDone;
   }

   // The question and its two answers, texts answer and answer + 1; full clears the screen first
   static void drawConfirm(Graphics g, byte[] text, Sprite font, int answer, boolean full) {
      if (full) {
         g.setColor(0);
         g.fillRect(0, 0, 128, 160);
      }

      drawPanel(g, 6, 44, 116, 72, false);
      font.drawText(g, text, 64, 66, 3);
      for (int a = 0; a < 2; ++a) {
         drawPanel(g, 14 + a * 52, 90, 48, 18, confirmCursor == a);
         font.drawText(g, GameScreen.textData[answer + a], 38 + a * 52, 99, 3);
      }
   }
}
