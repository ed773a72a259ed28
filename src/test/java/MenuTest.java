/*
 * Brings the game to its main menu and checks that each root item has a non-empty label from row 1
 * of the text table, then that the options record from this first start loads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startReachesTheMainMenuWithLabelsFromTheStringTable() throws Exception {
        Game.toMenu();
        String[][] table = (String[][]) Game.get("textTable");
        assertSame(table[1], Game.get("labelTexts"));
        byte[][] menu = (byte[][]) Game.get("actionTable");
        byte[] root = menu[0];
        assertTrue(root[2] > 0);
        for (int i = 0; i < root[2]; i++) {
            // Each root entry from index 4 names a menu row, whose byte 1 indexes its label.
            byte[] item = menu[root[4 + i]];
            assertFalse(table[1][item[1]].length() == 0);
        }
        // The options written on this first run are read back as a later start reads them.
        assertTrue(FrameTimer.exists("NLGDASH_opt"));
        assertEquals(Boolean.TRUE, Game.call("loadState", new Class<?>[] {byte.class}, (byte) 0));
    }
}
