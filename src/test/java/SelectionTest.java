/*
 * Goes through the selection screens from the main menu by keys: player selection (state 9),
 * machine selection (state 8), the saved-session question (state 13), play (state 2) and back to
 * the main menu (state 5). Tests run in name order on one emulator and build on each other: c
 * leaves a session with 777 credits, d continues it and then discards it, and the unlocks that g's
 * cheats open stay open. Each test except g returns to the main menu, where the next one starts
 * with choose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, Play, the saved session's question, battle and the cheats, from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectionTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.toMainMenu();
   }

   /**
    * 0 right after a locked choice means the lock message is showing.
    */
   static int toggle() throws Exception {
      return Phone.getInt("GameScreen", "toggleState");
   }

   // From play to the main menu through the play menu's last item
   static void toMainMenu() throws Exception {
      // -1 from the play menu's first item wraps to its last.
      Phone.playMenu();
      Phone.keys(-1, -5);
      assertTrue(Phone.reach(5));
   }

   /**
    * Text id 16 leads to player selection; -5 takes the first player, which leads on to the
    * machines.
    */
   static void toMachineSelection() throws Exception {
      Phone.choose(16);
      assertTrue(Phone.reach(9));
      Phone.key(-5);
      assertTrue(Phone.reach(8));
   }

   @Test
   public void a_lockedPlayerAndBack() throws Exception {
      Phone.choose(16);
      assertTrue(Phone.reach(9));
      // The second player is locked at the start, so choosing it shows the message and stays in
      // state 9.
      Phone.keys(-2, -5);
      assertEquals(0, toggle()); // the lock message
      assertEquals(9, Phone.getInt("GameScreen", "state"));
      Phone.key(-7);
      assertTrue(Phone.waitState(5));
   }

   @Test
   public void b_lockedMachineAndBack() throws Exception {
      toMachineSelection();
      Phone.keys(-2, -5);
      assertEquals(0, toggle());
      Phone.key(-7);
      // Back from the machine screen's message goes to player selection, and a second back goes to
      // the main menu.
      assertTrue(Phone.reach(9));
      Phone.key(-7);
      assertTrue(Phone.waitState(5));
   }

   @Test
   public void c_newGameLoadsTheMachineAndLeavesASession() throws Exception {
      toMachineSelection();
      Phone.key(-5);
      assertTrue(Phone.waitState(2));
      assertTrue(Phone.waitMode(90));
      // Set during the tutorial, so d can tell the saved session from a fresh start.
      Phone.set(Phone.game(), "credits", 777);
      toMainMenu();
      assertTrue((Boolean) Phone.get("GameScreen", "saveDirty"));
   }

   @Test
   public void d_newGameAsksToContinueTheSession() throws Exception {
      // With a session waiting, the same menu item asks first instead of going to player
      // selection.
      Phone.choose(16);
      assertTrue(Phone.waitState(13));
      assertEquals(194, Phone.getInt("GameScreen", "confirmText"));
      Phone.key(-5); // yes: the saved game
      assertTrue(Phone.waitState(2));
      assertTrue(Phone.waitMode(100));
      assertEquals(777, Phone.getInt(Phone.game(), "credits"));
      toMainMenu();
      Phone.choose(16);
      assertTrue(Phone.waitState(13));
      Phone.keys(-4, -5); // no: player selection, and the session is gone
      assertTrue(Phone.reach(9));
      // No clears the saved session before player selection opens.
      assertFalse((Boolean) Phone.get("GameScreen", "saveDirty"));
      Phone.key(-7);
      assertTrue(Phone.waitState(5));
   }

   @Test
   public void e_playTakesTheLastChoice() throws Exception {
      // Play resets both choices to 0 in spite of the 2 written here and starts with 500 credits.
      Phone.set("GameScreen", "selectedPlayer", 2);
      Phone.choose(17);
      assertTrue(Phone.waitState(2));
      assertEquals(0, Phone.getInt("GameScreen", "selectedPlayer"));
      assertEquals(0, Phone.getInt("GameScreen", "selectedMachine"));
      assertEquals(500, Phone.getInt(Phone.game(), "credits"));
      assertTrue(Phone.waitMode(90));
      toMainMenu();
   }

   @Test
   public void f_battleEndsAfterTenSpins() throws Exception {
      Phone.choose(18);
      assertTrue(Phone.reach(9));
      // The third player is still locked, yet battle starts with it.
      Phone.keys(-2, -2, -5); // a locked player is allowed
      assertTrue(Phone.waitState(2));
      Object game = Phone.game();
      assertTrue(Phone.waitMode(100));
      assertEquals(100, Phone.getInt(game, "credits"));
      Phone.key(-6); // no play menu in battle
      // -6 opens nothing in battle, so menuLayout stays −1.
      assertEquals(-1, Phone.getInt(game, "menuLayout"));
      Phone.strips(0, 1, 2);

      for (int i = 0; i < 10; ++i) {
         Phone.spin();
      }

      assertTrue(Phone.waitMode(126));
      // Ten losing spins at 1 credit each: 100 − 10 = 90, and the round ends in mode 126 with
      // credits left.
      assertEquals(90, Phone.getInt(game, "credits"));
      Phone.until(game, "timer", 13);
      Phone.key(53);
      assertTrue(Phone.waitState(5));
   }

   @Test
   public void g_cheats() throws Exception {
      // Codes typed before the menu takes keys would be lost.
      Phone.until("GameScreen", "frame", 6);
      Phone.keys(35, 50, 48, 48, 54); // #2006: * opens the entry under the cursor
      assertTrue((Boolean) Phone.get("GameScreen", "cheatActive"));
      Phone.choose(18);
      assertTrue(Phone.reach(9));
      // -2 moves to the second player and 42 unlocks only that one.
      Phone.keys(-2, 42);
      boolean[] players = (boolean[]) Phone.get("GameScreen", "playerUnlocked");
      assertTrue(players[1]);
      assertFalse(players[2]);
      Phone.key(-7);
      assertTrue(Phone.reach(5));
      Phone.keys(35, 49, 51, 55, 57); // #1379: everything opens
      boolean[] machines = (boolean[]) Phone.get("GameScreen", "machineUnlocked");
      assertTrue(players[2] && machines[1] && machines[2]);
   }
}
