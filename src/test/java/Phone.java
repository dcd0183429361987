import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, as the phone does, and reaches its classes through the
 * MIDlet's class loader (the emulator loads them, so their statics are not the test's).
 */
final class Phone {
   static MIDlet midlet;

   static void start() throws Exception {
      Headless.main(new String[]{"--appclasspath", "target/classes", "GloftSVP", "--propertiesjad", "slots.jad"});
      for (int i = 0; i < 100 && !running(); ++i) {
         Thread.sleep(100);
      }

      midlet = MIDletBridge.getCurrentMIDlet();
   }

   static boolean running() {
      MIDlet current = MIDletBridge.getCurrentMIDlet();
      return current != null && current.getClass().getName().equals("GloftSVP");
   }

   static Class<?> type(String name) throws Exception {
      return Class.forName(name, true, midlet.getClass().getClassLoader());
   }

   private static Field field(Object owner, String name) throws Exception {
      Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   // A field of a class (owner is its name) or of an object
   static Object get(Object owner, String name) throws Exception {
      return field(owner, name).get(owner instanceof String ? null : owner);
   }

   static int getInt(Object owner, String name) throws Exception {
      return ((Number) get(owner, name)).intValue();
   }

   static void set(Object owner, String name, Object value) throws Exception {
      field(owner, name).set(owner instanceof String ? null : owner, value);
   }

   static Object call(Object owner, String name, Object... args) throws Exception {
      Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
      for (Method m : c.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(owner instanceof String ? null : owner, args);
         }
      }

      throw new NoSuchMethodException(name);
   }

   static Object game() throws Exception {
      return get("GameScreen", "game");
   }

   // Presses a key on the game's canvas, as the phone does, and gives the game time to take it
   static void key(int code) throws Exception {
      Object screen = Display.getDisplay(midlet).getCurrent();
      Method m = screen.getClass().getDeclaredMethod("keyPressed", int.class);
      m.setAccessible(true);
      m.invoke(screen, code);
      waitFor(() -> !(Boolean) get("GameScreen", "inputPending"));
      Thread.sleep(500);
   }

   // Waits (at most fifteen seconds) until the condition holds and says whether it does
   static boolean waitFor(Callable<Boolean> condition) throws Exception {
      for (int i = 0; i < 150; ++i) {
         if (condition.call()) {
            return true;
         }

         Thread.sleep(100);
      }

      return false;
   }

   // Waits until the number in the field reaches at least min
   static void until(Object owner, String name, int min) throws Exception {
      waitFor(() -> getInt(owner, name) >= min);
   }

   static void keys(int... codes) throws Exception {
      for (int code : codes) {
         key(code);
      }
   }

   // Waits until GameScreen is in state s and says so
   static boolean waitState(int s) throws Exception {
      return waitFor(() -> getInt("GameScreen", "state") == s);
   }

   // Waits for state s, then for the six frames in which its menu takes no keys
   static boolean reach(int s) throws Exception {
      boolean reached = waitState(s);
      until("GameScreen", "frame", 6);
      return reached;
   }

   // Opens the play menu with the left soft key and waits until it takes keys
   static void playMenu() throws Exception {
      key(-6);
      until(game(), "menuLayout", 0);
      until(game(), "menuFrame", 6);
   }

   static boolean waitMode(int m) throws Exception {
      return waitFor(() -> {
         Object game = game();
         return game != null && getInt(game, "mode") == m;
      });
   }

   // From the start to the main menu: sound question answered yes, then "press 5"
   static void toMainMenu() throws Exception {
      start();
      reach(4);
      keys(-1, -5);
      waitState(14);
      Thread.sleep(300);
      key(53);
      reach(5);
   }

   // Turns the main menu's wheel to the item with text id item and chooses it
   static void choose(int item) throws Exception {
      until("GameScreen", "frame", 6); // a menu takes keys from its sixth frame on
      int[] layout = ((int[][]) get("GameScreen", "menuLayouts"))[(Boolean) get("GameScreen", "saveDirty") ? 2 : 1];
      for (int i = 0; i < 12 && layout[getInt("GameScreen", "mainMenuCursor") + 2] != item; ++i) {
         key(-2);
      }

      key(-5);
   }

   // Presses 5 and waits until the spin it starts has stopped the reels
   static void spin() throws Exception {
      Object game = game();
      int spins = getInt(game, "totalSpins");
      key(53);
      waitFor(() -> getInt(game, "totalSpins") != spins && getInt(game, "mode") != 105);
      Thread.sleep(200);
   }

   // Every reel's strip holds only the given symbol
   static void strips(int a, int b, int c) throws Exception {
      byte[][] reels = (byte[][]) get("GameModel", "reelData");
      int[] symbols = {a, b, c};
      for (int r = 0; r < 3; ++r) {
         java.util.Arrays.fill(reels[r], (byte) symbols[r]);
      }
   }

   static String text(int id) throws Exception {
      return new String(((byte[][]) get("GameScreen", "textData"))[id]);
   }
}
