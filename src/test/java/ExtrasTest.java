/*
 * Drives trial mode, the site item, the skins item and the landscape rotation notice against one
 * game start made by the class setup. Each test therefore inherits the state the ones before it
 * leave, which is why JUnit runs them in name order. Menu content is read from the action table by
 * reflection through Game, keys go through SoundTest, and the emulator log is polled for printed
 * text. The helpers resize the emulated display and call the notice painter directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Trial mode, the site link, skins and the rotation notice, from the start with NET_Lizard.jad.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
    /**
     * Runs once for the class; no test here starts the game again, so every test works on this one
     * start.
     */
    @BeforeClass
    public static void startToMenu() throws Exception {
        SoundTest.startToMenu();
    }

    @Test
    public void a_trialHasTheBuyItemAndALevelPastTheThirdGoesToTheUnpaidPurchaseAndBackToTheMenu() throws Exception {
        assertTrue(GameScreen.isTrialMode);
        assertTrue(inRow(0, 27));
        // A level past the third, as the menu's play item loads it after the level select, which
        // dropped the menu's background.
        Game.set("backgroundImage", null);
        // Clearing the background first lets the later non-null check show that leaving the level
        // loaded it again.
        Game.set("isPlaying", true);
        Game.set("inMainMenu", false);
        Game.set("currentIndex", 3);
        // With trial mode on, loading index 3 must not start play: the asserts below expect play
        // off, the main menu up in screen state 1 and a background again.
        Game.call("loadAll", new Class<?>[0]);
        assertTrue(GameScreen.isTrialMode);
        assertFalse((Boolean) Game.get("isPlaying"));
        assertTrue(GameScreen.inMainMenu);
        assertEquals(1, GameScreen.screenState);
        assertTrue(Game.get("backgroundImage") != null);
        // The buy item hands the player to the purchase; here the store answers paid.
        DeviceInfo.setPaid(true);
        SoundTest.moveTo(27);
        SoundTest.press(-5, new Game.Check() {
            public boolean ok() {
                return !GameScreen.isTrialMode;
            }
        });
        // Put back to unpaid because the later tests run in the same game.
        DeviceInfo.setPaid(false);
    }

    @Test
    public void b_siteItemOpensTheJadAddressOrElseShowsItInAMessage() throws Exception {
        assertEquals("http://127.0.0.1:8080/", GameScreen.siteUrl);
        SoundTest.moveTo(28);
        // The first press goes to the real emulator, which logs the request it was asked to
        // handle.
        SoundTest.press(-5, printed("handle the following URL: http://127.0.0.1:8080/"));
        // Where the platform cannot open it, the message gives the address.
        Field field = org.microemu.MIDletBridge.class.getDeclaredField("emulator");
        field.setAccessible(true);
        final Object emulator = field.get(null);
        // The emulator behind MIDletBridge is swapped for a proxy whose platformRequest throws and
        // which passes every other call to the real one, so the game takes the path for a platform
        // that cannot open the address.
        field.set(null, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {org.microemu.MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            throw new SecurityException("no browser");
                        }
                        return method.invoke(emulator, args);
                    }
                }));
        try {
            String[][] texts = (String[][]) Game.get("textTable");
            // That path's message is text table entry 9,0 followed directly by the address.
            SoundTest.press(-5, printed("Menu message: " + texts[9][0] + "http://127.0.0.1:8080/"));
        } finally {
            // Restored in finally so a failed wait does not leave the later tests with the
            // throwing proxy.
            field.set(null, emulator);
        }
    }

    @Test
    public void c_skinsItemChoosesAnOpenSkinWhosePlayerImagesLoad() throws Exception {
        assertTrue(inRow(0, 20));
        // Two levels completed open the first two skins.
        boolean[] completed = (boolean[]) Game.get("levelCompleted");
        completed[0] = true;
        completed[1] = true;
        SoundTest.enter(20);
        SoundTest.moveTo(48);
        // After item 48 the menu stands in row 45; choosing item 47 there brings it back to row 0.
        Game.press(-5);
        assertEquals(45, ((Byte) Game.get("menuRow")).intValue());
        SoundTest.moveTo(47);
        SoundTest.press(-5, new Game.Check() {
            public boolean ok() throws Exception {
                return ((Byte) Game.get("menuRow")) == 0;
            }
        });
        // The stored choice is skin 1; loading unit images with it gives a first image whose
        // top-left pixel, alpha masked off, is 0xffdc00.
        assertEquals(1, Game.get("skinIndex"));
        Game.call("loadUnitImages", new Class<?>[0]);
        Image unit = ((Image[]) Game.get("unitImages"))[0];
        int[] pixel = new int[1];
        unit.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xffdc00, pixel[0] & 0xffffff);
    }

    @Test
    public void d_landscapeScreenShowsTheRotationNoticeAndPortraitTheGame() throws Exception {
        // A 320 by 240 display makes the painter report that it drew, fill the lines field, and
        // paint the given white at 5,5.
        resize(320, 240);
        Image image = Image.createImage(320, 240);
        assertTrue(notice(image.getGraphics()));
        assertTrue(((String[]) Game.get("lines")).length > 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        // Back in portrait the painter returns false.
        resize(240, 320);
        assertFalse(notice(Image.createImage(240, 320).getGraphics()));
    }

    /**
     * Scans the row of the action table from index 4 on; entries before index 4 are never
     * compared.
     */
    static boolean inRow(int row, int item) throws Exception {
        byte[] items = ((byte[][]) Game.get("actionTable"))[row];
        for (int i = 4; i < items.length; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a check for waitFor that searches SoundTest's log for the text, holding the log's
     * lock while it reads.
     */
    static Game.Check printed(final String text) {
        return new Game.Check() {
            public boolean ok() {
                synchronized (SoundTest.log) {
                    return SoundTest.log.toString().contains(text);
                }
            }
        };
    }

    // Resizes MicroEmulator's resizable device as its Resize dialog does.
    static void resize(final int width, final int height) throws Exception {
        org.microemu.device.impl.DeviceDisplayImpl display = (org.microemu.device.impl.DeviceDisplayImpl)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        // Setting the rectangle alone does not notify the MIDlet; sizeChanged on its display
        // access does, and the wait then holds until the game screen reports the new size.
        display.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, width, height));
        org.microemu.MIDletBridge.getMIDletAccess(NET_Lizard.instance).getDisplayAccess().sizeChanged();
        Game.waitFor("the screen " + width + "x" + height, new Game.Check() {
            public boolean ok() {
                return Game.screen.getWidth() == width && Game.screen.getHeight() == height;
            }
        });
    }

    /**
     * Calls the private painter with white and the first font; its boolean result says whether the
     * notice was drawn.
     */
    static boolean notice(Graphics g) throws Exception {
        return (Boolean) Game.call("drawOrientationNotice", new Class<?>[] {Graphics.class, int.class, TextFont.class},
                g, 0xffffff, GameScreen.fonts[0]);
    }
}
