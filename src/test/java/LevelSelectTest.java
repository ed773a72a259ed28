import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tests share one start of the game, in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest {
    static void waitForScreen(final int state) throws Exception {
        Game.waitFor("screen " + state, new Game.Check() {
            public boolean ok() {
                return GameScreen.screenState == state;
            }
        });
    }

    // The level selector, once its loop runs, so the next key reaches it.
    static void waitForSelector() throws Exception {
        waitForScreen(6);
        Game.waitInLoop("runLevelSelect");
    }

    // From a fresh start: the main menu's Play, then level 1, which opens under its first-play hint.
    // Returns once the hint's loop runs, so the next key reaches it.
    static void openFirstLevel() throws Exception {
        Game.toMenu();
        Game.press(-5);
        waitForSelector();
        Game.press(-5);
        waitForScreen(10);
        Game.waitInLoop("runScrollLoop");
    }

    static void waitForPlay() throws Exception {
        Game.waitFor("play", new Game.Check() {
            public boolean ok() throws Exception {
                // The play loop runs once the menu that started the level has left.
                return GameScreen.screenState == 2 && Boolean.TRUE.equals(Game.get("isPlaying"))
                        && !GameScreen.transitioning && !GameScreen.inMainMenu;
            }
        });
    }

    // True if the box holds a pixel of the colour (0xRRGGBB).
    static boolean has(Image image, int x, int y, int w, int h, int rgb) {
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, x, y, w, h);
        for (int i = 0; i < argb.length; i++) {
            if ((argb[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    // The box of cell `cell` on the page at rest.
    static boolean cellHas(Image image, int cell, int rgb) throws Exception {
        int x = GameScreen.cellX[0][cell];
        int y = GameScreen.cellY[0][cell] + (Integer) Game.get("cellOffsetY");
        return has(image, x - 22, y - 22, 44, 44, rgb);
    }

    @Test
    public void a_playOpensPagesOfLevelsWithLocksAndStartsOnlyAnOpenOne() throws Exception {
        Game.toMenu();
        Game.press(-5);
        waitForSelector();
        boolean[] open = (boolean[]) Game.get("levelOpen");
        assertTrue(open[0] && open[1] && open[2]);
        assertFalse(open[3]);
        Image image = Image.createImage(240, 320);
        Game.call("paintLevelSelect", new Class<?>[] {Graphics.class}, image.getGraphics());
        // Level 2: an open cell (selb0) with three empty stars (sels1); level 4: a locked cell (selb2)
        // with its lock (selb3); and the dot of the current page (selp1).
        assertTrue(cellHas(image, 1, 0x3C78C8) && cellHas(image, 1, 0xC850C8));
        assertTrue(cellHas(image, 3, 0x505050) && cellHas(image, 3, 0xA0823C));
        int dotsY = (Integer) Game.get("pageDotRowY") + ((Integer) Game.get("pageDotRowHeight") >> 1);
        assertTrue(has(image, 0, dotsY, 240, 1, 0x3CC8C8));
        // Right past the last cell of the row goes to the next page: level 10.
        Game.press(-4);
        Game.press(-4);
        Game.press(-4);
        assertEquals(1, GameScreen.currentPage);
        assertEquals(9, Game.call("getSelectedLevel", new Class<?>[0]));
        // Level 10 is locked: fire does nothing.
        Game.press(-5);
        Thread.sleep(300);
        assertEquals(6, GameScreen.screenState);
        // The right soft key cancels back to the main menu.
        Game.press(-7);
        Game.waitForMenu();
        // Again, on level 1: it starts.
        Game.press(-5);
        waitForSelector();
        assertEquals(0, GameScreen.currentPage);
        Game.press(-5);
        waitForPlay();
        assertEquals(0, GameScreen.currentIndex);
    }

    static void move(int dx, int dy) throws Exception {
        Game.set("swipeOffset", 0);
        Game.call("moveLevelCursor", new Class<?>[] {int.class, int.class}, dx, dy);
    }

    static int level() throws Exception {
        return (Integer) Game.call("getSelectedLevel", new Class<?>[0]);
    }

    @Test
    public void b_cursorMovesInThreeByThreePagesAndStopsAtTheLastLevel() throws Exception {
        GameScreen.currentPage = 0;
        GameScreen.selectedSlot = 2;
        // Right from the last column flips to the next page, same row, and starts a page-wide slide.
        move(1, 0);
        assertEquals(9, level());
        assertEquals(Game.get("pageWidth"), Game.get("swipeOffset"));
        move(0, 1);
        assertEquals(12, level());
        move(-1, 0);
        assertEquals(5, level());
        // Up and down stop at the top and bottom rows.
        move(0, -1);
        move(0, -1);
        assertEquals(2, level());
        // The last page holds levels 19 and 20: the cursor stays on them, and no page follows.
        GameScreen.currentPage = 2;
        GameScreen.selectedSlot = 0;
        move(0, 1);
        move(1, 0);
        move(1, 0);
        assertEquals(19, level());
        assertEquals(Boolean.FALSE, Game.call("tryFlipPage", new Class<?>[] {int.class}, 1));
        assertEquals(2, GameScreen.currentPage);
    }

    @Test
    public void c_levelsOpenThreeAtAStartAndTwoMoreWhenAtMostOneIsLeftAndAreSaved() throws Exception {
        boolean[] open = (boolean[]) Game.get("levelOpen");
        boolean[] done = (boolean[]) Game.get("levelCompleted");
        Game.call("resetProgress", new Class<?>[0]);
        done[0] = true;
        Game.call("openNextLevels", new Class<?>[0]);
        assertFalse(open[3]);
        done[1] = true;
        Game.call("openNextLevels", new Class<?>[0]);
        assertTrue(open[3] && open[4]);
        assertFalse(open[5]);
        Game.call("openNextLevels", new Class<?>[0]);
        assertFalse(open[5]);
        // The options record keeps which levels are open and which are done.
        Game.call("saveState", new Class<?>[] {byte.class}, (byte) 0);
        Game.call("resetProgress", new Class<?>[0]);
        Game.call("loadState", new Class<?>[] {byte.class}, (byte) 0);
        open = (boolean[]) Game.get("levelOpen");
        done = (boolean[]) Game.get("levelCompleted");
        assertTrue(open[4] && done[1]);
        assertFalse(open[5] || done[2]);
    }
}
