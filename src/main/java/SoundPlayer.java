import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Sound and vibration manager (MMAPI). Music: "/mm0", "/mm1", ... (or "/mm.mid"), played looped;
// effects: "/0", "/1", ..., played once; each in the first format present of EXTS.
// Every call is in try/catch, since phones throw on media calls. Every player created, started,
// stopped and closed, each volume change and each vibration is written to the log ("SoundPlayer: ...").
// A player found CLOSED when it is to start is created anew: MicroEmulator's WAV players close
// themselves when they stop (and always report CLOSED), its MIDI players close at their end.
public class SoundPlayer {
    static Object owner;
    static Player[] musicPlayers;
    static Player[] effects;
    static int volume = 100;

    private static MIDlet midlet;
    private static Display display;
    private static int musicTrack = -1;

    private static final String[] EXTS = {".mid", ".amr", ".mp3", ".wav"};
    private static final String[] TYPES = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav"};
    private static final int MAX_FILES = 64;

    static void open(MIDlet m) {
        try {
            midlet = m;
            display = Display.getDisplay(m);
            owner = display;
            effects = createPlayers("/", "effect");
        } catch (Throwable e) {
            log("open failed: " + e);
        }
    }

    static void loadMusicPlayers() {
        try {
            musicPlayers = createPlayers("/mm", "music");
            if (musicPlayers.length == 0 && find("/mm") == 0) {
                musicPlayers = new Player[] {createPlayer("/mm.mid", "audio/midi", "music 0")};
            }
        } catch (Throwable e) {
            log("loadMusicPlayers failed: " + e);
        }
    }

    static void playMusic(int track) {
        try {
            stopMusic();
            if (musicPlayers == null) {
                loadMusicPlayers();
            }
            if (musicPlayers == null || musicPlayers.length == 0) {
                return;
            }
            track = Math.abs(track % musicPlayers.length);
            if (start(musicPlayers, track, "/mm", "music", true)) {
                musicTrack = track;
            }
        } catch (Throwable e) {
            log("playMusic failed: " + e);
        }
    }

    // Opening a sampled player can wait seconds for the line of the one before, so effects are
    // started on a thread of their own and the game's thread goes on.
    static void playSound(final int id) {
        new Thread() {
            public void run() {
                playSoundNow(id);
            }
        }.start();
    }

    private static synchronized void playSoundNow(int id) {
        try {
            if (effects == null && owner != null) {
                effects = createPlayers("/", "effect");
            }
            if (effects == null || id < 0 || id >= effects.length) {
                return;
            }
            Player p = effects[id];
            if (p != null) {
                try {
                    p.stop();
                    p.setMediaTime(0);
                } catch (Throwable ignored) {
                }
            }
            start(effects, id, "/", "effect", false);
        } catch (Throwable e) {
            log("playSound failed: " + e);
        }
    }

    static void stopSound(int id) {
        if (effects != null && id >= 0 && id < effects.length) {
            stop(effects[id], "effect " + id);
        }
    }

    static void applyVolume() {
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }
        int set = setVolume(musicPlayers) + setVolume(effects);
        log("volume " + volume + " (VolumeControl on " + set + " of " + (count(musicPlayers) + count(effects)) + " players)");
    }

    static void stopAll() {
        stopMusic();
        closeAll(musicPlayers, "music");
        closeAll(effects, "effect");
        musicPlayers = null;
        effects = null;
    }

    // Vibrates for ms milliseconds.
    static void vibrate(int ms) {
        try {
            Display d = display;
            if (d == null && NET_Lizard.instance != null) {
                d = Display.getDisplay(NET_Lizard.instance);
            }
            if (d != null) {
                boolean ok = d.vibrate(ms);
                log("vibrate " + ms + " ms" + (ok ? "" : " (not supported)"));
            }
        } catch (Throwable e) {
            log("vibrate failed: " + e);
        }
    }

    // A short sample vibration, when vibration is switched on.
    static void vibrateSample() {
        vibrate(200);
    }

    // One player for each numbered file prefix+0, prefix+1, ... up to the first missing number.
    private static Player[] createPlayers(String prefix, String kind) {
        Player[] list = new Player[MAX_FILES];
        int n = 0;
        for (; n < MAX_FILES; n++) {
            int format = find(prefix + n);
            if (format < 0) {
                break;
            }
            list[n] = createPlayer(prefix + n + EXTS[format], TYPES[format], kind + " " + n);
        }
        Player[] result = new Player[n];
        System.arraycopy(list, 0, result, 0, n);
        return result;
    }

    // The index of the first format in which the resource exists, or -1.
    private static int find(String name) {
        for (int i = 0; i < EXTS.length; i++) {
            InputStream in = resource(name + EXTS[i]);
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
                return i;
            }
        }
        return -1;
    }

    private static InputStream resource(String name) {
        try {
            return (midlet != null ? midlet.getClass() : SoundPlayer.class).getResourceAsStream(name);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Player createPlayer(String name, String type, String label) {
        InputStream in = resource(name);
        if (in == null) {
            return null;
        }
        try {
            Player p = Manager.createPlayer(in, type);
            if (p == null) {
                log(label + " failed (" + name + "): no player for " + type);
                return null;
            }
            p.realize();
            try {
                p.prefetch();
            } catch (Throwable ignored) {
            }
            setVolume(p);
            log(label + " created (" + name + ")");
            return p;
        } catch (Throwable e) {
            log(label + " failed (" + name + "): " + e);
            return null;
        }
    }

    // Starts list[i], first creating it anew from prefix+i when it is missing or closed. Music
    // loops without end.
    private static boolean start(Player[] list, int i, String prefix, String kind, boolean music) {
        String label = kind + " " + i;
        Player p = list[i];
        try {
            if (p == null || p.getState() == Player.CLOSED) {
                // Closing MicroEmulator's sampled player waits for its line, so the old one is let
                // go on a thread of its own and the game's thread goes on.
                final Player old = p;
                new Thread() {
                    public void run() {
                        close(old);
                    }
                }.start();
                int format = find(prefix + i);
                if (format < 0 && music && i == 0 && find("/mm") == 0) {
                    p = createPlayer("/mm.mid", "audio/midi", label);
                } else {
                    p = format < 0 ? null : createPlayer(prefix + i + EXTS[format], TYPES[format], label);
                }
                list[i] = p;
            }
            if (p == null) {
                return false;
            }
            setVolume(p);
            if (music) {
                try {
                    p.setLoopCount(-1);
                } catch (Throwable ignored) {
                }
            }
            p.start();
            log(label + " started");
            return true;
        } catch (Throwable e) {
            log(label + " start failed: " + e);
            return false;
        }
    }

    private static void stop(Player p, String label) {
        try {
            if (p != null) {
                p.stop();
                log(label + " stopped");
            }
        } catch (Throwable e) {
            log(label + " stop failed: " + e);
        }
    }

    private static void close(Player p) {
        try {
            if (p != null) {
                p.close();
            }
        } catch (Throwable ignored) {
        }
    }

    static void stopMusic() {
        if (musicPlayers != null && musicTrack >= 0 && musicTrack < musicPlayers.length) {
            stop(musicPlayers[musicTrack], "music " + musicTrack);
        }
        musicTrack = -1;
    }

    private static void closeAll(Player[] list, String kind) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                stop(list[i], kind + " " + i);
                try {
                    list[i].close();
                    log(kind + " " + i + " closed");
                } catch (Throwable e) {
                    log(kind + " " + i + " close failed: " + e);
                }
                list[i] = null;
            }
        }
    }

    private static int count(Player[] list) {
        int n = 0;
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] != null) {
                n++;
            }
        }
        return n;
    }

    // The number of the players whose level was set.
    private static int setVolume(Player[] list) {
        int n = 0;
        for (int i = 0; list != null && i < list.length; i++) {
            if (setVolume(list[i])) {
                n++;
            }
        }
        return n;
    }

    private static boolean setVolume(Player p) {
        try {
            if (p != null) {
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void log(String text) {
        System.out.println("SoundPlayer: " + text);
    }
}
