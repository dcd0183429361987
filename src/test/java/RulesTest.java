/*
 * Checks the rules that play depends on by calling GameModel and GameScreen methods directly
 * through Phone's reflection, after the emulator has reached the main menu. model() builds a fresh
 * GameModel and runs two loadSteps to load the first machine's data; grid() then writes a known
 * 3×3 layout of symbols, so payLines and countBonus can be checked against exact sums. The other
 * tests cover level ups and unlocks, the session and settings records, the confirm question and
 * text measurement. The session test puts GameScreen's nextState and game back when it is done, so
 * later code sees no model.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, run on the game's own classes inside the emulator. */
public class RulesTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.toMainMenu();
   }

   // A model of the first machine with its data loaded, as state 6 makes it
   static Object model() throws Exception {
      java.lang.reflect.Constructor<?> make = Phone.type("GameModel").getDeclaredConstructor();
      make.setAccessible(true);
      Object model = make.newInstance();
      Phone.call(model, "loadStep", 0, 0, 0);
      Phone.call(model, "loadStep", 0, 0, 5);
      return model;
   }

   /**
    * rows is given row by row, as it looks on screen, while reelGrid is indexed [reel][row], so
    * the loop transposes: rows[0][2] goes to grid[2][0].
    */
   static void grid(Object model, int[][] rows) throws Exception {
      int[][] grid = (int[][]) Phone.get(model, "reelGrid");
      for (int row = 0; row < 3; ++row) {
         for (int r = 0; r < 3; ++r) {
            grid[r][row] = rows[row][r];
         }
      }
   }

   @Test
   public void linesPayRowsAndDiagonalsOnly() throws Exception {
      Object model = model();
      grid(model, new int[][]{{6, 1, 2}, {3, 6, 3}, {0, 4, 6}}); // a diagonal of sevens (20)
      assertEquals(20, Phone.call(model, "payLines"));
      // lineGrid uses the same [reel][row] order and marks only the cells of paying lines; [1][0]
      // lies off the diagonal.
      boolean[][] marked = (boolean[][]) Phone.get(model, "lineGrid");
      assertTrue(marked[0][0] && marked[1][1] && marked[2][2] && !marked[1][0]);
      // 1 sits at top left, in the middle and at top right: three matching cells that form no row
      // or diagonal.
      grid(model, new int[][]{{1, 2, 1}, {3, 1, 3}, {0, 4, 5}}); // a V is no line
      assertEquals(0, Phone.call(model, "payLines"));
      grid(model, new int[][]{{7, 7, 7}, {0, 0, 0}, {2, 2, 2}}); // bonus symbols pay nothing on a line
      // The top row of 7s adds nothing, the middle row of 0s pays 2 and the bottom row of 2s pays
      // 4.
      assertEquals(2 + 4, Phone.call(model, "payLines"));
      assertEquals(3, Phone.call(model, "countBonus"));
      grid(model, new int[][]{{7, 1, 2}, {3, 7, 3}, {0, 4, 5}});
      // Two 7s that share no line still count 2, so countBonus counts cells that hold a 7, not
      // lines.
      assertEquals(2, Phone.call(model, "countBonus"));
   }

   @Test
   public void levelsOpenPlayersAndMachinesOnceEach() throws Exception {
      Object model = model();
      // 49 experience stays at level 1, so endRound goes straight back to mode 100 with no notice.
      Phone.set(model, "experience", 49);
      Phone.call(model, "endRound");
      assertEquals(1, Phone.getInt(model, "level"));
      assertEquals(100, Phone.getInt(model, "mode"));
      Phone.set(model, "experience", 100); // level 3: a player and a machine
      Phone.call(model, "endRound");
      assertEquals(3, Phone.getInt(model, "level"));
      boolean[] players = (boolean[]) Phone.get("GameScreen", "playerUnlocked");
      boolean[] machines = (boolean[]) Phone.get("GameScreen", "machineUnlocked");
      // Only index 1 of each list opens at level 3; index 2 stays locked.
      assertTrue(players[1] && machines[1] && !players[2] && !machines[2]);
      // Mode 90 shows the unlock notice, with message 65 as its text.
      assertEquals(90, Phone.getInt(model, "mode"));
      assertEquals(65, Phone.getInt(model, "message"));
      // The unlocks stay in the record store SSK
      players[1] = machines[1] = false;
      Phone.call("GameScreen", "saveOrLoadSettings", false);
      assertTrue(players[1] && machines[1]);
      Phone.call(model, "leaveInfo");
      // After leaveInfo ends the notice, a second endRound at the same level shows nothing.
      Phone.call(model, "endRound");
      assertEquals(100, Phone.getInt(model, "mode")); // each told once
   }

   @Test
   public void sessionRecordRoundTrip() throws Exception {
      Object saved = model();
      Phone.set(saved, "experience", 123);
      Phone.set(saved, "credits", 4321);
      Phone.set(saved, "bonusCount", 3);
      Phone.set(saved, "level", 4);
      Phone.set(saved, "playTime", 98765L);
      ((boolean[]) Phone.get(saved, "unlocked"))[2] = true;
      ((int[]) Phone.get(saved, "stats"))[16] = 9;
      Phone.set("GameScreen", "game", saved);
      // true writes GameScreen's current model into the session record and false reads it into the
      // model set just before.
      Phone.call("GameScreen", "saveOrLoadSession", true);
      Object loaded = model();
      Phone.set("GameScreen", "game", loaded);
      Phone.call("GameScreen", "saveOrLoadSession", false);
      assertEquals(123, Phone.getInt(loaded, "experience"));
      assertEquals(4321, Phone.getInt(loaded, "credits"));
      assertEquals(3, Phone.getInt(loaded, "bonusCount"));
      // playTime is a long and survives the round trip whole.
      assertEquals(98765L, Phone.get(loaded, "playTime"));
      assertTrue(((boolean[]) Phone.get(loaded, "unlocked"))[2]);
      assertEquals(9, ((int[]) Phone.get(loaded, "stats"))[16]);
      // Going on at another machine keeps the new model's level and bonus games
      Object next = model();
      // With nextState 8 a load takes the saved credits but leaves the new model's bonusCount at
      // 0.
      Phone.set("GameScreen", "nextState", 8);
      Phone.set("GameScreen", "game", next);
      Phone.call("GameScreen", "saveOrLoadSession", false);
      assertEquals(4321, Phone.getInt(next, "credits"));
      assertEquals(0, Phone.getInt(next, "bonusCount"));
      // Restores both statics so GameScreen holds no model after this test.
      Phone.set("GameScreen", "nextState", 0);
      Phone.set("GameScreen", "game", null);
   }

   @Test
   public void confirmAnswers() throws Exception {
      Phone.call("GameModel", "resetConfirm");
      // inputCode 20 leaves the question open.
      Phone.set("GameScreen", "inputCode", 20);
      assertFalse((Boolean) Phone.call("GameModel", "isConfirmDone"));
      Phone.set("GameScreen", "inputCode", 3); // to "no"
      Phone.call("GameModel", "isConfirmDone");
      // After 3 moved the choice to no, inputCode 4 ends the question with confirmAccepted false.
      Phone.set("GameScreen", "inputCode", 4);
      assertTrue((Boolean) Phone.call("GameModel", "isConfirmDone"));
      assertFalse((Boolean) Phone.get("GameModel", "confirmAccepted"));
      Phone.call("GameModel", "resetConfirm");
      Phone.set("GameScreen", "inputCode", 5); // the right soft key refuses
      assertTrue((Boolean) Phone.call("GameModel", "isConfirmDone"));
      assertFalse((Boolean) Phone.get("GameModel", "confirmAccepted"));
   }

   @Test
   public void textEndsAtByte125AndBreaksLines() throws Exception {
      Object font = Phone.get("GameScreen", "fontSprite");
      // The bytes that formatDigits makes for 305 must measure as wide as "305" in the font.
      byte[] digits = (byte[]) Phone.call("GameScreen", "formatDigits", 305, 10, -1, 0);
      assertEquals(Phone.call(font, "getTextWidth", "305".getBytes(), 0), Phone.call(font, "getTextWidth", digits, 0));
      // Text with a line break measures as its widest line: "30\n3050" is as wide as "3050".
      assertEquals(Phone.call(font, "getTextWidth", "3050".getBytes(), 0), Phone.call(font, "getTextWidth", "30\n3050".getBytes(), 0));
      // One line's height is fontInfo[0] plus the font's line gap.
      int line = ((byte[]) Phone.get(font, "fontInfo"))[0] + (Integer) Phone.call(font, "getLineGap");
      int one = (Integer) Phone.call(font, "getTextTop", "3".getBytes(), 80);
      int three = (Integer) Phone.call(font, "getTextTop", "3\n3\n3".getBytes(), 80);
      // Two more lines move the top up by exactly one line height, which is what centring the text
      // on 80 gives.
      assertEquals(line, one - three);
   }
}
