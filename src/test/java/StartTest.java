import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest {
    @Test
    public void midletShowsTheGameScreenAndRunsItsThread() throws Exception {
        Game.start();
        assertTrue(Display.getDisplay(NET_Lizard.instance).getCurrent() instanceof GameScreen);
        assertTrue(((Thread) Game.get("gameThread")).isAlive());
    }
}
