/*
 * Plays one game on the first machine through the emulator, pressing keys and reading or writing
 * the game's fields by reflection through Phone. The class setup goes from the start to the main
 * menu, starts play, pages through the three tutorial pages and keeps the round's model in the
 * static game field that all tests share. Tests run in name order and later ones depend on what
 * earlier ones left: the bet of 3 that a sets holds until g raises it to 10. Before each spin the
 * reel strips are filled with one symbol per reel, so the outcome is known in advance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on the first machine, as a user plays it: each test starts and ends in the round's idle phase. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /**
    * Reassigned in g and h, because leaving the machine drops the model and returning makes a new
    * one.
    */
   static Object game;

   @BeforeClass
   public static void play() throws Exception {
      Phone.toMainMenu();
      // The cursor is still on the first item after toMainMenu, so -5 chooses Play.
      Phone.key(-5); // Play
      assertTrue(Phone.waitState(2));
      game = Phone.game();
      // A first game shows how to play: three pages
      assertTrue(Phone.waitMode(90));
      // One press of 5 for each of the three tutorial pages.
      Phone.keys(53, 53, 53);
      assertTrue(Phone.waitMode(100));
      // Stays set for the rest of the class; h checks that Continue brings it back.
      assertTrue((Boolean) Phone.get(game, "tutorialSeen"));
   }

   @Test
   public void a_betAndLosingSpin() throws Exception {
      // Two presses of -1 must give a bet of 3, and g's seven more give 10, so b to f all spin at
      // 3.
      Phone.keys(-1, -1); // bet 3
      assertEquals(3, Phone.getInt(game, "betAmount"));
      // A different symbol on each reel means no row or diagonal can match, so the spin loses.
      Phone.strips(0, 1, 2);
      int credits = Phone.getInt(game, "credits");
      Phone.spin();
      assertEquals(100, Phone.getInt(game, "mode"));
      assertEquals(credits - 3, Phone.getInt(game, "credits"));
      assertEquals(0, Phone.getInt(game, "winAmount"));
      assertEquals(1, Phone.getInt(game, "totalLosses"));
      // After this single losing spin of 3, experience equals the bet.
      assertEquals(3, Phone.getInt(game, "experience"));
   }

   @Test
   public void b_winCollected() throws Exception {
      Phone.strips(0, 0, 0); // five lines of cherries, each paying 2
      int credits = Phone.getInt(game, "credits");
      Phone.spin();
      // The multiplier sums the lines: 5 lines × 2 = 10.
      assertEquals(10, Phone.getInt(game, "multiplier"));
      // The win is multiplier × bet: 10 × 3 = 30.
      assertEquals(30, Phone.getInt(game, "winAmount"));
      // subState 1 holds the win until it is collected; the 5 key collects it.
      assertEquals(1, Phone.getInt(game, "subState"));
      Phone.key(53);
      // The bet left at the spin and the win arrives only on collection: credits − 3 + 30.
      assertEquals(credits - 3 + 30, Phone.getInt(game, "credits"));
      assertEquals(30, Phone.getInt(game, "bestWin"));
      assertEquals(0, Phone.getInt(game, "subState"));
   }

   @Test
   public void c_doubleUpWonThenLost() throws Exception {
      Phone.strips(0, 0, 0);
      int credits = Phone.getInt(game, "credits");
      Phone.spin();
      // A seeded Random replaces the model's static one, and twin uses the same seed, so
      // twin.nextInt(2) predicts the card as long as the game also draws nextInt(2) once per
      // guess.
      Phone.set("GameModel", "random", new Random(7));
      Random twin = new Random(7);
      int card = twin.nextInt(2);
      Phone.key(card == 0 ? -3 : -4); // into the double-up with the right guess
      assertEquals(107, Phone.getInt(game, "mode"));
      // The first key entered the double-up; this one makes the guess that card predicts.
      Phone.key(card == 0 ? -3 : -4);
      Thread.sleep(1000);
      assertEquals(1, Phone.getInt(game, "doubleCount"));
      // One won double takes the pending win from 30 to 60.
      assertEquals(3 * 2 * 10, Phone.getInt(game, "pendingWin"));
      card = twin.nextInt(2);
      // The key opposite the predicted card always loses.
      Phone.key(card == 0 ? -4 : -3); // the wrong guess
      Thread.sleep(1000);
      assertEquals(100, Phone.getInt(game, "mode"));
      // A lost double drops the pending win, so only the bet is gone from credits.
      assertEquals(credits - 3, Phone.getInt(game, "credits"));
      assertEquals(0, Phone.getInt(game, "pendingWin"));
   }

   @Test
   public void d_bonusGames() throws Exception {
      // Symbol 7 is the bonus symbol; RulesTest shows it pays nothing on a line.
      Phone.strips(7, 7, 7);
      int credits = Phone.getInt(game, "credits");
      Phone.spin();
      assertTrue(Phone.waitMode(106));
      assertEquals(5, Phone.getInt(game, "bonusCount"));
      assertEquals(2, Phone.getInt(game, "bonusMode"));
      assertTrue((Boolean) Phone.get(game, "bonusPending"));
      // Leaving the machine with bonus games left asks first; no goes back to them
      Phone.playMenu();
      // -2 then -5 picks leave machine, as in g.
      Phone.keys(-2, -5);
      assertTrue(Phone.waitState(13));
      assertEquals(201, Phone.getInt("GameScreen", "confirmText"));
      // -4 moves the answer to no and -5 gives it.
      Phone.keys(-4, -5);
      assertTrue(Phone.waitState(2));
      // Answering no returns to the bonus games still waiting in mode 106.
      assertEquals(106, Phone.getInt(game, "mode"));
      Phone.key(53); // the banner
      // Cherries on every reel make each free spin win 30, as in b.
      Phone.strips(0, 0, 0);
      for (int i = 0; i < 5; ++i) {
         Phone.spin();
      }

      assertTrue(Phone.waitMode(100));
      assertEquals(0, Phone.getInt(game, "bonusCount"));
      assertEquals(0, Phone.getInt(game, "bonusMode"));
      // Free games: only the first spin was paid; each free game paid 3 * 10 at once
      assertEquals(credits - 3 + 5 * 30, Phone.getInt(game, "credits"));
      // stats[10] adds up the free games' wins: 5 × 30 = 150.
      assertEquals(150, ((int[]) Phone.get(game, "stats"))[10]);
   }

   @Test
   public void e_infoScreenReturnsToTheRound() throws Exception {
      Phone.strips(0, 0, 0);
      Phone.spin();
      // -4 takes the cherry win of 30 into the double-up, mode 107.
      Phone.key(-4); // double-up
      Phone.key(-7); // info
      assertEquals(118, Phone.getInt(game, "mode"));
      // The info screen stores the mode to return to in GameModel.activeState.
      assertEquals(107, Phone.getInt("GameModel", "activeState"));
      Phone.key(-7);
      assertEquals(107, Phone.getInt(game, "mode"));
      assertEquals(0, Phone.getInt(game, "subState"));
      int credits = Phone.getInt(game, "credits");
      // Nothing was guessed, so collecting adds the plain 30.
      Phone.key(53); // collect
      assertEquals(credits + 30, Phone.getInt(game, "credits"));
   }

   @Test
   public void f_playMenuAndPause() throws Exception {
      boolean music = (Boolean) Phone.get("GameScreen", "musicOn");
      Phone.playMenu(); // the play menu
      // Two -2 presses move to the sound item and -3 switches it.
      Phone.keys(-2, -2, -3); // sound
      assertEquals(!music, Phone.get("GameScreen", "musicOn"));
      // Two -1 presses go back to resume, which -5 chooses.
      Phone.keys(-1, -1, -5); // resume
      assertEquals(100, Phone.getInt(game, "mode"));
      // Hiding the screen pauses play: the menu opens, and back resumes
      Object screen = javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent();
      // Calls the canvas's hide and show handlers directly, as the emulator would when the screen
      // is covered and then shown again.
      Phone.call(screen, "hideNotify");
      Phone.call(screen, "showNotify");
      // The same waits as Phone.playMenu, but the pause opened the menu, so no key is pressed.
      Phone.until(game, "menuLayout", 0);
      Phone.until(game, "menuFrame", 6);
      Phone.key(-7);
      assertEquals(100, Phone.getInt(game, "mode"));
      Phone.strips(0, 1, 2);
      int credits = Phone.getInt(game, "credits");
      Phone.spin(); // play goes on
      assertEquals(credits - 3, Phone.getInt(game, "credits"));
   }

   @Test
   public void g_leaveMachineKeepsCredits() throws Exception {
      // Seven presses of -1 take the bet from 3 to 10.
      Phone.keys(-1, -1, -1, -1, -1, -1, -1); // bet 10
      Phone.strips(0, 1, 2);
      // Losing spins at 10 each until experience reaches level 2, giving up after ten spins.
      for (int i = 0; i < 10 && Phone.getInt(game, "level") < 2; ++i) {
         Phone.spin();
      }

      Phone.key(53); // the unlock's notice
      int credits = Phone.getInt(game, "credits");
      Phone.playMenu();
      Phone.keys(-2, -5); // leave machine
      // State 8 is the machine selection, which SelectionTest also reaches.
      assertTrue(Phone.reach(8));
      assertNull(Phone.game());
      // The cursor is on the first machine, so -5 goes back to it.
      Phone.key(-5); // the first machine again
      assertTrue(Phone.waitState(2));
      game = Phone.game();
      assertTrue(Phone.waitMode(100));
      assertEquals(credits, Phone.getInt(game, "credits"));
      // The level comes back with the session, not from a new start.
      assertEquals(2, Phone.getInt(game, "level")); // the level that play reached
   }

   @Test
   public void h_mainMenuSavesForContinue() throws Exception {
      int credits = Phone.getInt(game, "credits");
      int spins = Phone.getInt(game, "totalSpins");
      Phone.playMenu();
      // -1 from the first item goes to the last one, the main menu.
      Phone.keys(-1, -5); // main menu
      assertTrue(Phone.reach(5));
      // saveDirty makes choose read menuLayouts[2], the menu that opens with Continue.
      assertTrue((Boolean) Phone.get("GameScreen", "saveDirty"));
      Phone.key(-5); // Continue
      assertTrue(Phone.waitState(2));
      game = Phone.game();
      assertTrue(Phone.waitMode(100));
      assertEquals(credits, Phone.getInt(game, "credits"));
      assertEquals(spins, Phone.getInt(game, "totalSpins"));
      assertTrue((Boolean) Phone.get(game, "tutorialSeen"));
   }

   @Test
   public void i_outOfCreditsEndsPlay() throws Exception {
      // Credits equal to the bet leave nothing after one losing spin.
      Phone.set(game, "credits", Phone.getInt(game, "betAmount"));
      Phone.strips(0, 1, 2);
      Phone.spin();
      assertEquals(126, Phone.getInt(game, "mode"));
      Phone.key(53); // too soon: the end stays a second (twelve frames)
      assertEquals(126, Phone.getInt(game, "mode"));
      // Past the twelve frames the end screen holds, a press is taken.
      Phone.until(game, "timer", 13);
      Phone.key(53);
      assertTrue(Phone.waitState(5));
      // Play that ran out of credits leaves no session to continue.
      assertFalse((Boolean) Phone.get("GameScreen", "saveDirty"));
      int[][] stats = (int[][]) Phone.get("GameScreen", "playerStats");
      assertTrue(stats[0][0] > 500);
   }
}
