import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsTheGameScreenAndRunsItsThread() throws Exception {
        GameScreen screen = Game.start();
        assertSame(screen, Display.getDisplay(NET_Lizard.instance).getCurrent());
        Thread thread = (Thread) Game.get("gameThread");
        assertTrue(thread.isAlive());
    }
}
