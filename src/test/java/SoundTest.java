/*
 * Starts the game once, up to the main menu, with System.out copied into a log, and checks the
 * sound manager by finding its "SoundPlayer: " lines there. The tests run in name order on that
 * one start and share its state: the file probe, then volume steps in the options row with a
 * Recorder put in as music player 1, then an effect, a vibration, the music toggle, hiding and
 * finally exit, which closes every player. The helpers move the menu cursor by key presses and
 * repeat a press until a given check holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The sound manager's players as the game drives them; sound goes to ALSA's null device (pom.xml).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /**
     * Holds every printed byte since the last clearLog; the game's threads write it while the test
     * thread reads it, so every access locks on it.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The music player created and started by the time the main menu shows.
    static boolean atMenu;

    @BeforeClass
    public static void startToMenu() throws Exception {
        final PrintStream out = System.out;
        // Each byte still reaches the real output and is also kept in log; the true argument
        // flushes on each println.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        Game.start();
        // Screen state 3 is the sound prompt, and fire answers it.
        Game.waitFor("the sound prompt", new Game.Check() {
            public boolean ok() {
                return GameScreen.screenState == 3;
            }
        });
        Game.press(-5);
        Game.waitForMenu();
        // Checked here, at start, because later tests clear the log; the patterns allow any
        // one-digit player index and any /mm<digit>.wav file.
        atMenu = logged("music \\d created \\(/mm\\d\\.wav\\)") && logged("music \\d started");
    }

    @Test
    public void a_probeCountsTheNumberedSoundFilesInAnyFormat() throws Exception {
        Class<?>[] str = {String.class};
        // The prefix "/" finds six numbered files, "/mm" four, and a prefix that matches no file
        // gives 0.
        assertEquals(6, Game.call("countSoundFiles", str, "/"));
        assertEquals(4, Game.call("countSoundFiles", str, "/mm"));
        assertEquals(0, Game.call("countSoundFiles", str, "/nothing"));
        // The start-up probe: the effect count gates the effects, music tracks show the music item.
        assertEquals(6, GameScreen.soundEffectCount);
        assertTrue(GameScreen.hasMusicTracks && GameScreen.soundSupported);
        // Row 1 is the options row; byte 5 is its second item, the music toggle (33) that test c_
        // uses.
        byte[] options = ((byte[][]) Game.get("actionTable"))[1];
        assertEquals(33, options[5]);
    }

    @Test
    public void b_volumeStepsSetThePlayersLevelAndCrossingZeroStopsAndRestartsTheMusic() throws Exception {
        Recorder recorder = new Recorder();
        // The level that the volume steps give its VolumeControl can then be read back from the
        // recorder.
        SoundPlayer.musicPlayers[1] = recorder;
        // Item 5 opens the options, where item 8 is the volume.
        enter(5);
        moveTo(8);
        // From 100 each press of -3 lowers by 10, so the loop takes it down through 80 to 0.
        press(-3, volume(90));
        assertEquals(90, recorder.level);
        for (int v = 80; v >= 0; v -= 10) {
            press(-3, volume(v));
        }
        // A press at 0 changes nothing that a check could wait for, so it is pressed once and the
        // value read.
        Game.press(-3);
        assertEquals(0, SoundPlayer.volume);
        assertFalse(GameScreen.soundActive);
        awaitLog("music \\d stopped");
        // Cleared so that the "started" line found next comes from this restart, not from the
        // start at the menu.
        clearLog();
        press(-4, volume(10));
        assertEquals(10, recorder.level);
        assertTrue(GameScreen.soundActive);
        awaitLog("music \\d started");
        for (int v = 20; v <= 100; v += 10) {
            press(-4, volume(v));
        }
        // At 100 a further raise keeps the level at 100.
        Game.press(-4);
        assertEquals(100, recorder.level);
        leave();
    }

    @Test
    public void c_musicAtTheMenuAnEffectAVibrationMusicOffHidingAndExitClosingEveryPlayer() throws Exception {
        assertTrue(atMenu);
        // The effect that a level pick plays (playEffect(4)) reaches its player.
        Game.call("playEffect", new Class<?>[] {int.class}, 4);
        awaitLog("effect 4 started");
        // A tap on the screen asks for a vibration while the vibration option is on.
        assertTrue(GameScreen.vibrationActive);
        // A tap anywhere asks for a 36 ms vibration while vibration is on.
        Game.screen.pointerPressed(5, 5);
        Game.screen.pointerReleased(5, 5);
        awaitLog("vibrate 36 ms");
        enter(5);
        moveTo(33);
        // Each fire flips isLocked: i 0 turns the music on, i 1 off, i 2 on again; the log is
        // cleared before each press so each matched line is new.
        for (int i = 0; i < 3; i++) {
            final boolean on = i % 2 == 0;
            clearLog();
            press(-5, new Game.Check() {
                public boolean ok() {
                    return GameScreen.isLocked == on;
                }
            });
            awaitLog(on ? "music \\d started" : "music \\d stopped");
        }
        // Hiding the MIDlet stops the music.
        clearLog();
        // Called directly rather than by showing another screen; showNotify then undoes it before
        // leaving.
        Game.screen.hideNotify();
        awaitLog("music \\d stopped");
        Game.screen.showNotify();
        leave();
        // Item 7 opens the exit row, and firing its item 14 sets both player arrays to null.
        enter(7);
        moveTo(14);
        press(-5, new Game.Check() {
            public boolean ok() {
                return SoundPlayer.musicPlayers == null && SoundPlayer.effects == null;
            }
        });
        // Four music players and six effects, the counts the probe found for "/mm" and "/".
        for (int i = 0; i < 4; i++) {
            awaitLog("music " + i + " closed");
        }
        for (int i = 0; i < 6; i++) {
            awaitLog("effect " + i + " closed");
        }
    }

    // Moves the menu cursor onto the item.
    static void moveTo(int item) throws Exception {
        byte[][] table = (byte[][]) Game.get("actionTable");
        byte[] row = table[(Byte) Game.get("menuRow")];
        int index = -1;
        // No break: if an item appeared twice, the last position would be taken.
        for (int i = 4; i < row.length; i++) {
            if (row[i] == item) {
                index = i - 4;
            }
        }
        assertTrue("item " + item + " in the menu", index >= 0);
        // -1 moves up and -2 down, one step per press, until the cursor stands on the item.
        while ((Byte) Game.get("currentStep") != index) {
            Game.press((Byte) Game.get("currentStep") < index ? -2 : -1);
        }
    }

    // Selects the item, which opens another row of the menu.
    static void enter(int item) throws Exception {
        moveTo(item);
        // The row before the press; the menu counts as entered once menuRow differs from it.
        final Object row = Game.get("menuRow");
        press(-5, new Game.Check() {
            public boolean ok() throws Exception {
                return !row.equals(Game.get("menuRow"));
            }
        });
    }

    // Back to the main menu's row.
    static void leave() throws Exception {
        press(-7, new Game.Check() {
            public boolean ok() throws Exception {
                return ((Byte) Game.get("menuRow")) == 0;
            }
        });
    }

    // Presses the key until the game shows its effect (a press can be missed by a busy frame).
    static void press(int key, Game.Check done) throws Exception {
        // Up to five presses, each given one second for the check polled every 20 ms, before
        // failing.
        for (int i = 0; i < 5; i++) {
            Game.press(key);
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                if (done.ok()) {
                    return;
                }
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no effect of key " + key);
    }

    static Game.Check volume(final int level) {
        return new Game.Check() {
            public boolean ok() {
                return SoundPlayer.volume == level;
            }
        };
    }

    static void awaitLog(final String pattern) throws Exception {
        Game.waitFor(pattern, new Game.Check() {
            public boolean ok() {
                return logged(pattern);
            }
        });
    }

    static boolean logged(String pattern) {
        synchronized (log) {
            // The pattern is a regular expression found anywhere in the whole log, not only at a
            // line start.
            return java.util.regex.Pattern.compile("SoundPlayer: " + pattern).matcher(log.toString()).find();
        }
    }

    static void clearLog() {
        synchronized (log) {
            log.reset();
        }
    }

    // A player that records the level its VolumeControl is given.
    static class Recorder implements Player, VolumeControl {
        /**
         * Stays -1 until the game sets a level.
         */
        int level = -1;

        public int setLevel(int value) {
            level = value;
            return value;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }

        public Control getControl(String type) {
            // Asked for "VolumeControl", the player returns itself, so setLevel calls reach this
            // recorder; every other type gives null.
            return "VolumeControl".equals(type) ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public int getState() {
            // Always reports PREFETCHED, and start, stop and close do nothing.
            return PREFETCHED;
        }

        public void realize() {
        }

        public void prefetch() {
        }

        public void start() {
        }

        public void stop() {
        }

        public void deallocate() {
        }

        public void close() {
        }

        public long setMediaTime(long now) {
            return now;
        }

        public long getMediaTime() {
            return 0;
        }

        public long getDuration() {
            return 0;
        }

        public String getContentType() {
            return "audio/x-wav";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }
    }
}
