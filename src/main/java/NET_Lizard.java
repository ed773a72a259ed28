import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game screen once and ends the app on quit or fatal errors.
public class NET_Lizard extends MIDlet {
    public static NET_Lizard instance;
    private GameScreen screen;

    public NET_Lizard() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            // GameScreen.start() makes the screen current and starts its thread; only once.
            screen = new GameScreen();
            screen.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stopAll();
    }

    public static void quit() {
        SoundPlayer.stopAll();
        if (instance != null) {
            instance.notifyDestroyed();
        }
    }

    // A failed splash: nothing else ends the app, so it quits.
    public static void reportError() {
        quit();
    }

    // The string table is missing: nothing else ends the app, so it quits.
    public static void reportMissingStrings() {
        quit();
    }
}
