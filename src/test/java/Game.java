/*
 * Runs the MIDlet inside MicroEmulator's headless host on a daemon thread and gives tests key
 * presses, polling waits and reflective access to GameScreen's private members. start must come
 * first, since get, set and call act on the screen it keeps in a static field; toMenu builds on
 * start to reach the main menu. Every wait goes through waitFor, which polls a Check every 50 ms
 * and, after 30 seconds, fails with the game thread's own stack so a hang shows where the game
 * stands.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Starts the MIDlet in MicroEmulator's headless host, as the README does, and drives it by keys. */
final class Game {
    static GameScreen screen;

    static GameScreen start() throws Exception {
        // Set before the host starts so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--propertiesjad", "NET_Lizard.jad", "--resizableDevice", "240", "320", "NET_Lizard"});
            }
        });
        // Daemon so the host thread does not keep the JVM alive once the tests end.
        host.setDaemon(true);
        host.start();
        // The screen is taken from the MIDlet: a Display asked for from this thread is not the MIDlet's.
        waitFor("the game thread", new Check() {
            public boolean ok() throws Exception {
                Thread thread = (Thread) field("gameThread").get(null);
                return thread != null && thread.isAlive();
            }
        });
        // The private screen field of the running MIDlet instance is read by reflection.
        Field shown = NET_Lizard.class.getDeclaredField("screen");
        shown.setAccessible(true);
        screen = (GameScreen) shown.get(NET_Lizard.instance);
        waitFor("the game screen shown", new Check() {
            public boolean ok() {
                return screen.isShown();
            }
        });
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
        // Waiting for the loop, not only for state 3, keeps the answering press from being lost,
        // as waitInLoop explains.
        waitInLoop("runConfirmScreen");
        press(-5);
        waitForMenu();
        return screen;
    }

    /**
     * Waits until the game thread sleeps inside the loop of the given screen method. A screen sets
     * screenState before it clears lastKey, so a key pressed on seeing the state alone can be lost.
     */
    static void waitInLoop(final String method) throws Exception {
        final Thread thread = (Thread) field("gameThread").get(null);
        waitFor("the game thread in " + method, new Check() {
            public boolean ok() {
                boolean sleeping = false;
                // Frames run from innermost outward, so a sleep frame is met before the first
                // GameScreen frame; that first GameScreen frame decides the result, and deeper
                // ones are never examined.
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().equals("java.lang.Thread") && frame.getMethodName().startsWith("sleep")) {
                        sleeping = true;
                    }
                    if (frame.getClassName().equals("GameScreen")) {
                        return sleeping && frame.getMethodName().equals(method);
                    }
                }
                return false;
            }
        });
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
        // These fixed sleeps are the only pacing; callers that need a press to land wait for the
        // screen's loop first, as toMenu does.
        Thread.sleep(150);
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
                Thread thread = (Thread) field("gameThread").get(null);
                AssertionError timeout = new AssertionError("timed out waiting for " + what + " (screen " + GameScreen.screenState
                        + ", menu row " + get("menuRow") + ", item " + get("currentStep") + "); the game thread is at:");
                timeout.setStackTrace(thread.getStackTrace());
                throw timeout;
            }
            Thread.sleep(50);
        }
    }

    static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Reads from the stored screen; for a static field Field.get ignores the instance, so statics
     * work too.
     */
    static Object get(String name) throws Exception {
        return field(name).get(screen);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    /**
     * Parameter types must match the declared ones exactly, primitives as int.class and the like,
     * because getDeclaredMethod does no widening.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(screen, args);
    }
}
