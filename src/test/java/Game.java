import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;

/** Starts the MIDlet in MicroEmulator's headless host, as the README does, and drives it by keys. */
final class Game {
    static GameScreen screen;

    static GameScreen start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", "NET_Lizard.jad", "--resizableDevice", "240", "320", "NET_Lizard"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the game screen", new Check() {
            public String toString() { return NET_Lizard.instance == null ? "no midlet" : String.valueOf(Display.getDisplay(NET_Lizard.instance).getCurrent()); }
            public boolean ok() {
                return NET_Lizard.instance != null
                        && Display.getDisplay(NET_Lizard.instance).getCurrent() instanceof GameScreen;
            }
        });
        screen = (GameScreen) Display.getDisplay(NET_Lizard.instance).getCurrent();
        return screen;
    }

    /** Starts the game and answers the sound prompt, which leads to the main menu. */
    static GameScreen toMenu() throws Exception {
        start();
        waitFor("the sound prompt", new Check() {
            public boolean ok() {
                return GameScreen.screenState == 3;
            }
        });
        press(-5);
        waitForMenu();
        return screen;
    }

    static void waitForMenu() throws Exception {
        waitFor("the main menu", new Check() {
            public boolean ok() throws Exception {
                return GameScreen.inMainMenu && GameScreen.screenState == 1 && get("actionTable") != null;
            }
        });
    }

    static void press(int key) throws Exception {
        screen.keyPressed(key);
        Thread.sleep(60);
        screen.keyReleased(key);
        Thread.sleep(200);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " " + check);
            }
            Thread.sleep(50);
        }
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(screen, args);
    }
}
