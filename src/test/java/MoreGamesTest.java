import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** More games: its items and lists, back, and a link, which ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.toMainMenu();
   }

   /**
    * Polls at most 50 times, 100 ms apart, so it gives up after about five seconds and reports
    * whether screenState reached 1.
    */
   static boolean loaded() throws Exception {
      for (int i = 0; i < 50 && Phone.getInt("MenuScreen", "screenState") != 1; ++i) {
         Thread.sleep(100);
      }

      return Phone.getInt("MenuScreen", "screenState") == 1;
   }

   @Test
   public void a_moreGamesItemsListsAndBack() throws Exception {
      assertTrue((Boolean) Phone.get("MenuScreen", "dataLoaded"));
      Phone.choose(204);
      assertTrue(Phone.waitState(15));
      assertTrue(loaded());
      assertTrue((Boolean) Phone.get("GameScreen", "moreGamesSeen")); // the badge is gone
      assertTrue((Boolean) Phone.get("MenuScreen", "hasUrl"));
      Phone.key(-4);
      assertEquals(1, Phone.getInt("MenuScreen", "currentCategory"));
      Phone.key(-5); // no link here: nothing happens
      assertTrue(Phone.running());
      assertEquals(15, Phone.getInt("GameScreen", "state"));
      Phone.keys(-4, -4, -2);
      assertEquals(3, Phone.getInt("MenuScreen", "currentCategory"));
      assertEquals(1, Phone.getInt("MenuScreen", "subSelection"));
      // A text of seven lines is drawn whole: its seventh line has glyphs
      byte[] texts = (byte[]) Phone.get("MenuScreen", "textData");
      short[] ends = (short[]) Phone.get("MenuScreen", "textEndOffsets");
      // The string is 14 bytes, six "A" and newline pairs plus "A.", so it fits the 14 bytes
      // added; the new text's index is ends.length.
      byte[] moreTexts = Arrays.copyOf(texts, texts.length + 14);
      System.arraycopy("A\nA\nA\nA\nA\nA\nA.".getBytes(), 0, moreTexts, texts.length, 14);
      short[] moreEnds = Arrays.copyOf(ends, ends.length + 1);
      moreEnds[ends.length] = (short) moreTexts.length;
      Phone.set("MenuScreen", "textData", moreTexts);
      Phone.set("MenuScreen", "textEndOffsets", moreEnds);
      Image image = Image.createImage(128, 160);
      Graphics g = image.getGraphics();
      g.fillRect(0, 0, 128, 160); // black, under the white font
      Phone.call("MenuScreen", "drawText", ends.length, g, 64, 10, Graphics.TOP | Graphics.HCENTER);
      // Puts back the original tables so later drawing and test b see the real texts.
      Phone.set("MenuScreen", "textEndOffsets", ends);
      Phone.set("MenuScreen", "textData", texts);
      int space = Phone.getInt("MenuScreen", "SPACE_H");
      int line = Phone.getInt("MenuScreen", "maxCharHeight") + space;
      int[] seventh = new int[128 * line];
      image.getRGB(seventh, 0, 128, 0, 10 + space * 3 + 6 * line, 128, line);
      // Any pixel that differs from the band's first pixel shows that a glyph of the seventh line
      // was drawn.
      assertTrue(Arrays.stream(seventh).anyMatch(p -> p != seventh[0]));
      Phone.key(-7);
      assertTrue(Phone.waitState(5));
   }

   @Test
   public void b_moreGamesLinkEndsTheMidlet() throws Exception {
      Phone.choose(204);
      assertTrue(Phone.waitState(15));
      assertTrue(loaded());
      Phone.key(-3); // the last item, the operator's link
      assertEquals(6, Phone.getInt("MenuScreen", "currentCategory"));
      Phone.key(-5);
      // Gives the MIDlet a second to end before its state is checked.
      Thread.sleep(1000);
      assertEquals(0, Phone.getInt("GameScreen", "state"));
      assertNull(Phone.get("MenuScreen", "selectedText"));
      assertFalse(Phone.running());
   }
}
