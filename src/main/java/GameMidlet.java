import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// GameMidlet: entry point for the J2ME game.
// Extends J2ME's MIDlet lifecycle manager.
public class GameMidlet extends MIDlet {

    // Singleton instance of this MIDlet, accessible statically for screen quits
    public static GameMidlet instance;
    // Shared GameScreen instance — created once, reused on app restart
    public static GameScreen screen = null;

    public GameMidlet()
    {
        // Set before startApp runs, so that quit() and the Display lookup have a MIDlet reference.
        instance = this;
        // Load the logo image; failures are ignored
        try { GameScreen.logo = Image.createImage("/l.png"); } catch (Throwable t) {}
    }

    // Called by J2ME runtime when the MIDlet is launched or brought to foreground
    public void startApp() {
        // The screen is static, so a relaunch reuses the existing screen and its state.
        if (screen == null) screen = new GameScreen();  // Create GameScreen only once
        Display.getDisplay(instance).setCurrent(screen); // Set GameScreen as the current display
    }

    // Called when MIDlet is paused (not used in this game)
    public void pauseApp() {}

    // Called when MIDlet should destroy itself — lets the screen shut down
    public void destroyApp(boolean bln) {
        if (screen != null) screen.stopMusic();
    }

    // Helper to gracefully exit the application
    public static void quit()
    {
        // notifyDestroyed does not call destroyApp, so call it first to stop the music before the
        // runtime is told the MIDlet has ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
