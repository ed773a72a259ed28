import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    /** A paid start with a saved game to continue, so the options hold "reset progress" (item 25). */
    @Test
    public void optionsResetProgressAndExitByKeysAndTouch() throws Exception {
        DeviceInfo.setPaid(true);
        Game.start();
        Game.waitFor("the sound prompt", () -> GameScreen.screenState == 3);
        call("saveState", (byte) 3);
        Game.press(-5);
        Game.waitForMenu();
        boolean[] won = (boolean[]) Game.get("levelCompleted");
        won[4] = true;

        tapItem(5);                                   // Options
        expectRow(1);
        moveTo(8, 56);                                // volume 100: right stays, left lowers by 10
        Game.press(-4);
        Game.press(-3);
        assertEquals(90, GameScreen.volume);
        assertEquals(9, menu()[8][2]);                // its label index: "90%" shows at once
        moveTo(9, -2);                                // vibration off
        Game.press(53);
        Game.waitFor("vibration off", () -> !GameScreen.vibrationActive && menu()[9][2] == 1);

        moveTo(25, 56);                               // reset progress, then "no"
        Game.press(-5);
        expectRow(23);
        moveTo(24, -2);
        Game.press(-5);
        expectRow(1);
        assertTrue(FrameTimer.exists("NLGDASH_con") && won[4]);
        moveTo(25, 50);                               // reset progress, then "yes"
        Game.press(-6);
        expectRow(23);
        Game.press(-5);
        Game.waitFor("the options without item 25", () -> row() == 1 && indexIn(1, 25) < 0);
        assertFalse(FrameTimer.exists("NLGDASH_con") || won[4]);
        assertEquals(Boolean.TRUE, call("loadState", (byte) 0));
        assertFalse(GameScreen.vibrationActive);
        assertEquals(90, GameScreen.volume);

        Game.screen.pointerPressed(230, 310);         // a tap on the right soft key: back to the root
        Thread.sleep(60);
        Game.screen.pointerReleased(230, 310);
        expectRow(0);                                 // then exit: "no", "yes"
        moveTo(7, -1);
        Game.press(-5);
        expectRow(3);
        moveTo(44, -2);
        Game.press(53);
        expectRow(0);
        Game.press(-7);                               // back on the root asks to exit too
        expectRow(3);
        Game.press(-5);
        Game.waitFor("the end of the game thread", () -> !((Thread) Game.get("gameThread")).isAlive());
    }

    static byte[][] menu() throws Exception {
        return (byte[][]) Game.get("actionTable");
    }

    static int row() throws Exception {
        return (Byte) Game.get("menuRow");
    }

    static void expectRow(final int r) throws Exception {
        Game.waitFor("menu row " + r, () -> row() == r);
    }

    static Object call(String name, byte arg) throws Exception {
        return Game.call(name, new Class<?>[] {byte.class}, arg);
    }

    /** Position of item id in menu row r, or -1. */
    static int indexIn(int r, int id) throws Exception {
        byte[] list = menu()[r];
        for (int i = 0; i < list[2]; i++) {
            if (list[4 + i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the highlight onto item id of the current row with one key (up or down, 2 or 8). */
    static void moveTo(int id, int key) throws Exception {
        int target = indexIn(row(), id);
        assertTrue("item " + id + " in row " + row(), target >= 0);
        for (int i = 0; i < 12 && (Byte) Game.get("currentStep") != target; i++) {
            Game.press(key);
        }
        assertEquals(target, (byte) (Byte) Game.get("currentStep"));
    }

    /** Taps the middle of item id of the current row. */
    static void tapItem(int id) throws Exception {
        int height = (Integer) Game.get("menuItemHeight");
        int index = indexIn(row(), id) - (Byte) Game.get("firstVisibleIndex");
        int y = (Integer) Game.get("listY") + index * (height + (Integer) Game.get("menuItemGap")) + (height >> 1);
        Game.screen.pointerPressed(120, y);
        Thread.sleep(60);
        Game.screen.pointerReleased(120, y);
        Thread.sleep(300);
    }
}
