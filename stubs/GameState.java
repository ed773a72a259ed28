// Stand-in for the second outside overlay module (modal overlay paint and keys); not the real module.
import javax.microedition.lcdui.Graphics;

public class GameState {
    // 1 while the module's modal screen is up; the stand-in never shows one.
    static int state = 0;
    static GameScreen canvas;
    static TextFont font;

    static void init(GameScreen c, TextFont f) {
        canvas = c;
        font = f;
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
