import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the GameScreen on the first start and shows it; a start after a pause
 * resumes it.
 */
public final class GloftSVP extends MIDlet {
   static GloftSVP midlet;
   static GameScreen screen;

   public GloftSVP() {
      midlet = this;
   }

   protected final void startApp() {
      if (screen == null) {
         // The version's digits fill the "0.0.0" placeholder of the first About page.
         String version = this.getAppProperty("MIDlet-Version");
         if (version != null) {
            GameScreen.versionBytes = version.getBytes();
         }

         screen = new GameScreen();
      } else {
         GameScreen.requestShowNotify();
         screen.refreshFrame();
      }

      Display.getDisplay(this).setCurrent(screen);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
