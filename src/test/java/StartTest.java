/*
 * Checks start-up and the main-menu screens outside play: what loading leaves in memory, the
 * stored sound choice, music and effects, the About, Help and Statistics pages and the exit
 * question. Setup answers yes to sound and reaches the main menu; tests run in name order on one
 * emulator, and each returns to state 5 except the last, which ends the MIDlet. Page screens are
 * read through dialogPos and dialogStart on the screen object that GloftSVP holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start through GloftSVP and the main menu's screens outside play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.toMainMenu();
   }

   @Test
   public void a_startLoadsAndKeepsTheSoundChoice() throws Exception {
      assertEquals(5, Phone.getInt("GameScreen", "state"));
      assertNotNull(((Object[]) Phone.get("GameScreen", "soundStreams"))[11]);
      // soundStreams[11] and sprites[4] are set by the time the main menu shows.
      assertNotNull(((Object[]) Phone.get("GameModel", "sprites"))[4]);
      // "Yes" to the sound question is in the record store SSK
      Phone.set("GameScreen", "musicOn", false);
      Phone.call("GameScreen", "saveOrLoadSettings", false);
      assertTrue((Boolean) Phone.get("GameScreen", "musicOn"));
      // The wheel turns
      Phone.key(-2);
      assertEquals(1, Phone.getInt("GameScreen", "mainMenuCursor"));
      Phone.key(-1);
      assertEquals(0, Phone.getInt("GameScreen", "mainMenuCursor"));
   }

   @Test
   public void b_musicRequestReachesThePlayer() throws Exception {
      Object before = Phone.get("GameScreen", "currentPlayer");
      Phone.call("GameScreen", "playMusic", 5);
      Thread.sleep(1000);
      // LoaderThread sets pendingIndex back to −1 once it has taken the request and made a new
      // player.
      assertEquals(-1, Phone.getInt("LoaderThread", "pendingIndex"));
      assertNotSame(before, Phone.get("GameScreen", "currentPlayer"));
      assertTrue((Boolean) Phone.call("GameScreen", "isSoundPlaying"));
      // A sound effect closes the player before it
      Object music = Phone.get("GameScreen", "currentPlayer");
      Phone.call("GameScreen", "playSound", 1);
      assertEquals(Player.CLOSED, ((Player) music).getState());
   }

   @Test
   public void c_soundOffAndOnFromTheMainMenu() throws Exception {
      Phone.choose(19);
      // Choosing the sound item switches musicOn off, and the music stops within a second.
      assertFalse((Boolean) Phone.get("GameScreen", "musicOn"));
      Thread.sleep(1000);
      assertFalse((Boolean) Phone.call("GameScreen", "isSoundPlaying"));
      // -4 switches the sound back on from the same screen.
      Phone.key(-4);
      assertTrue((Boolean) Phone.get("GameScreen", "musicOn"));
      Thread.sleep(1000);
      assertTrue((Boolean) Phone.call("GameScreen", "isSoundPlaying"));
   }

   @Test
   public void d_aboutHasElevenPagesAndTheVersion() throws Exception {
      Phone.choose(22);
      assertTrue(Phone.waitState(11));
      assertTrue(Phone.text(30).contains("Version 1.0.3"));
      // Twelve presses for eleven pages: dialogPos stops at the last page, 10, and extra presses
      // do nothing.
      for (int i = 0; i < 12; ++i) {
         Phone.key(-6);
      }

      assertEquals(10, Phone.getInt(Phone.get("GloftSVP", "screen"), "dialogPos"));
      assertEquals(40, Phone.getInt(Phone.get("GloftSVP", "screen"), "dialogStart"));
      Phone.key(-7);
      assertTrue(Phone.waitState(5));
   }

   @Test
   public void e_helpHasSevenPages() throws Exception {
      Phone.choose(20);
      assertTrue(Phone.waitState(10));
      // Eight presses for seven pages, so the last page's dialogStart, 48, is reached.
      for (int i = 0; i < 8; ++i) {
         Phone.key(-6);
      }

      assertEquals(48, Phone.getInt(Phone.get("GloftSVP", "screen"), "dialogStart"));
      Phone.key(-7);
      assertTrue(Phone.waitState(5));
   }

   @Test
   public void f_statisticsHasAPageAMachine() throws Exception {
      Phone.choose(9);
      assertTrue(Phone.waitState(12));
      for (int i = 0; i < 4; ++i) {
         Phone.key(-6);
      }

      // dialogPos stops at 2, the third page, one page for each machine.
      assertEquals(2, Phone.getInt(Phone.get("GloftSVP", "screen"), "dialogPos"));
      Phone.key(-7);
      assertTrue(Phone.waitState(5));
   }

   @Test
   public void g_exitAsksThenEndsTheMidlet() throws Exception {
      Phone.choose(6);
      assertTrue(Phone.waitState(13));
      assertEquals(195, Phone.getInt("GameScreen", "confirmText"));
      // -4 then -5 answers no, which returns to the main menu with the MIDlet still running.
      Phone.keys(-4, -5); // no
      assertTrue(Phone.waitState(5));
      assertTrue(Phone.running());
      Phone.choose(6);
      assertTrue(Phone.waitState(13));
      Phone.key(-5); // yes
      Thread.sleep(1000);
      // Yes ends the MIDlet within a second, so the emulator no longer reports GloftSVP as
      // current.
      assertFalse(Phone.running());
   }
}
