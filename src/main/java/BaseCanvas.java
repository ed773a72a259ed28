import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Full-screen canvas base of GameScreen: translucent fills, key remapping and the design size.
public abstract class BaseCanvas extends Canvas {
    // Largest ARGB buffer used by fillAlphaRect, in pixels.
    private static final int STRIP_PIXELS = 4096;

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    // Blends rgb at alpha 0..255 over the rectangle, clipped to the current clip. The rectangle
    // is drawn in strips of rows, so the buffer holds at most STRIP_PIXELS pixels.
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (alpha <= 0) {
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        int x0 = Math.max(x, g.getClipX());
        int y0 = Math.max(y, g.getClipY());
        int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        w = x1 - x0;
        h = y1 - y0;
        int rows = STRIP_PIXELS / w;
        if (rows < 1) {
            rows = 1;
        }
        if (rows > h) {
            rows = h;
        }
        int[] buffer = new int[w * rows];
        int argb = (alpha << 24) | (rgb & 0xFFFFFF);
        for (int i = buffer.length - 1; i >= 0; i--) {
            buffer[i] = argb;
        }
        for (int row = y0; row < y1; row += rows) {
            int n = Math.min(rows, y1 - row);
            g.drawRGB(buffer, 0, w, x0, row, w, n, true);
        }
    }

    // Maps a device key code onto the codes the game switches on: -1 up, -2 down, -3 left,
    // -4 right, -5 fire, -6 left soft, -7 right soft; digits, '#' and '*' are kept.
    public int mapKeyCode(int keyCode) {
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
            return keyCode;
        }
        switch (keyCode) {
            case -6: case -21: case 21: case -202: case 57345:
                return -6;
            case -7: case -22: case 22: case -203: case 57346:
                return -7;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return keyCode;
        }
        switch (action) {
            case UP: return -1;
            case DOWN: return -2;
            case LEFT: return -3;
            case RIGHT: return -4;
            case FIRE: return -5;
        }
        return keyCode;
    }

    // The portrait size the layout was made for.
    public int getDesignWidth() {
        return 240;
    }

    public int getDesignHeight() {
        return 320;
    }
}
