// Stand-in for the outside trial/licence overlay module (trial check, purchase, overlay paint and keys); not the real module.
import javax.microedition.lcdui.Graphics;

public class DeviceInfo {
    static GameScreen canvas;
    static TextFont font;
    // The paid state; false (trial) unless a test sets it through setPaid.
    private static boolean paid;

    static void init(GameScreen c, TextFont f) {
        canvas = c;
        font = f;
    }

    // Trial, unpaid, by default.
    static boolean isTrial() {
        return !paid;
    }

    // The purchase entry point. This stand-in is a store that answers unpaid: it returns the
    // paid state, which stays false.
    static boolean buy() {
        System.out.println("DeviceInfo: purchase asked; the stand-in store answers " + (paid ? "paid" : "unpaid"));
        return paid;
    }

    // For tests only: only a test's own call may set it.
    static void setPaid(boolean value) {
        paid = value;
    }

    static boolean shouldExit() {
        return false;
    }

    static boolean onMenuState(boolean inMainMenu) {
        return false;
    }

    static boolean isSuspended() {
        return false;
    }

    static boolean isBusy() {
        return false;
    }

    static boolean hasExtraItem() {
        return false;
    }

    static boolean supportsPause() {
        return false;
    }

    static boolean draw(Graphics g) {
        return false;
    }

    static boolean handleKeyPressed(int keyCode) {
        return false;
    }

    static boolean handleKeyReleased() {
        return false;
    }
}
