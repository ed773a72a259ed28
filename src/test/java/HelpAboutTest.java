/*
 * Checks the help and about dialogs by real key presses on a fresh game, and the cheat code
 * checker by filling the key history directly. The first test walks help scrolling, turns on
 * alternative controls, sees help's first label follow resource h1, then enters the about code
 * that opens all levels. The second calls checkCheatCode by reflection with five keys at a time
 * and watches which cheat flags it sets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpScrollsAndClosesAltControlsHelpAboutAndItsCodeByKeys() throws Exception {
        Game.toMenu();
        openFromRoot(12);                             // help: longer than its box, scrolls
        // Scrolling can only show when the text is taller than its box, so this guards the press
        // that follows.
        assertTrue(GameScreen.textLinesHeight > GameScreen.textHeight);
        final int top = GameScreen.textScrollPos >> 8;
        Game.press(-2);
        // The position is compared after a right shift by 8, so only a change in its upper bits
        // counts as scrolling.
        Game.waitFor("the help text scrolling", () -> (GameScreen.textScrollPos >> 8) > top);
        closeWith(-7);

        MainMenuTest.moveTo(5, 56);                   // options: alternative controls on
        Game.press(-5);
        MainMenuTest.expectRow(1);
        MainMenuTest.moveTo(37, 56);
        Game.press(53);
        Game.waitFor("alternative controls", () -> GameScreen.altControls);
        Game.press(-7);
        MainMenuTest.expectRow(0);
        openFromRoot(12);
        // With alternative controls on, help opens on the first line of resource h1, trimmed.
        assertEquals(firstLine(FrameTimer.resources.getText("h1")), GameScreen.labels[0]);
        closeWith(-6);

        openFromRoot(13);                             // about: '#', '8', two keys, '5'
        assertTrue(GameScreen.showingDialog);
        for (int key : new int[] {35, 56, 48, 48, 53}) {
            Game.press(key);
        }
        Game.waitFor("the menu again", () -> GameScreen.screenState == 1 && GameScreen.labels == null);
        assertTrue(GameScreen.allLevelsOpen);
        assertFalse(GameScreen.showingDialog);
    }

    /** checkCheatCode over the last five keys: right codes, wrong ones, partial ones. */
    @Test
    public void codeChecker() throws Exception {
        // The checker matches only while this flag is set, so it is forced on here and cleared in
        // finally together with the flags.
        GameScreen.showingDialog = true;
        try {
            boolean[] expected = {true, false, true, false};
            GameScreen.cheatFlags = new boolean[4];
            assertTrue(check(35, 56, 0, 0, 53));      // '8': flag 2
            assertTrue(check(35, 50, 35, 53, 53));    // '2': flag 0, whatever the two middle keys
            assertArrayEquals(expected, GameScreen.cheatFlags);

            assertFalse(check(35, 51, 48, 48, 53));   // '3' is no code digit
            assertFalse(check(42, 56, 48, 48, 53));   // '*' is not '#'
            assertFalse(check(35, 56, 48, 48, 54));   // '6' does not end a code
            assertFalse(check(0, 0, 35, 56, 48));     // partial: three keys of a code
            assertFalse(check(35, 57, 48, 48, 0));    // partial: the last key missing
            assertArrayEquals(expected, GameScreen.cheatFlags);

            GameScreen.showingDialog = false;         // only while the about dialog is up
            assertFalse(check(35, 57, 48, 48, 53));
            assertArrayEquals(expected, GameScreen.cheatFlags);
        } finally {
            GameScreen.showingDialog = false;
            GameScreen.cheatFlags = null;
        }
    }

    static boolean check(int... keys) throws Exception {
        // Overwrites the first five history slots; the order given is the order the checker sees.
        System.arraycopy(keys, 0, GameScreen.keyHistory, 0, 5);
        return (Boolean) Game.call("checkCheatCode", new Class<?>[0]);
    }

    static void openFromRoot(int item) throws Exception {
        MainMenuTest.moveTo(item, -2);
        Game.press(-5);
        Game.waitFor("the text dialog", () -> GameScreen.screenState == 10 && GameScreen.labels != null);
    }

    static void closeWith(int key) throws Exception {
        Game.press(key);
        Game.waitFor("the main menu", () -> GameScreen.screenState == 1 && GameScreen.labels == null);
        MainMenuTest.expectRow(0);
    }

    static String firstLine(String text) {
        int end = text.indexOf('\n');
        // Text with no line break is taken whole.
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
