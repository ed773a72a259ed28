import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Sound and vibration manager (MMAPI). Music: "/mm0", "/mm1", ... (or "/mm.mid"), played looped;
// effects: "/0", "/1", ..., played once; each in the first format present of EXTS.
// Every call is in try/catch, since phones throw on media calls.
public class Connection {
    static Object owner;
    static Player[] players;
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
            effects = createPlayers("/", "effect", false);
        } catch (Throwable e) {
            log("open failed: " + e);
        }
    }

    static void loadPlayers() {
        try {
            players = createPlayers("/mm", "music", true);
            if (players.length == 0) {
                Player p = createPlayer("/mm.mid", "audio/midi", "music 0", true);
                players = p == null ? new Player[0] : new Player[] {p};
            }
        } catch (Throwable e) {
            log("loadPlayers failed: " + e);
        }
    }

    static void playMusic(int track) {
        try {
            stopMusic();
            if (players == null) {
                loadPlayers();
            }
            if (players == null || players.length == 0) {
                return;
            }
            track = Math.abs(track % players.length);
            if (start(players[track], "music " + track)) {
                musicTrack = track;
            }
        } catch (Throwable e) {
            log("playMusic failed: " + e);
        }
    }

    static void playSound(int id) {
        try {
            if (effects == null && owner != null) {
                effects = createPlayers("/", "effect", false);
            }
            if (effects == null || id < 0 || id >= effects.length) {
                return;
            }
            Player p = effects[id];
            if (p == null) {
                return;
            }
            try {
                if (p.getState() == Player.STARTED) {
                    p.stop();
                }
                p.setMediaTime(0);
            } catch (Throwable ignored) {
            }
            start(p, "effect " + id);
        } catch (Throwable e) {
            log("playSound failed: " + e);
        }
    }

    static void stop(int id) {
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
        setVolume(players);
        setVolume(effects);
    }

    // Named after the callers' wish; it stops the music, since every caller wants silence.
    static void resumeAll() {
        stopMusic();
    }

    static void stopAll() {
        stopMusic();
        closeAll(players, "music");
        closeAll(effects, "effect");
        players = null;
        effects = null;
    }

    // Vibrates for ms milliseconds.
    static void play(int ms) {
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
    static void flush() {
        play(200);
    }

    private static Player[] createPlayers(String prefix, String kind, boolean music) {
        Player[] list = new Player[MAX_FILES];
        int n = 0;
        for (; n < MAX_FILES; n++) {
            int format = find(prefix + n);
            if (format < 0) {
                break;
            }
            list[n] = createPlayer(prefix + n + EXTS[format], TYPES[format], kind + " " + n, music);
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
            return (midlet != null ? midlet.getClass() : Connection.class).getResourceAsStream(name);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Player createPlayer(String name, String type, String label, boolean music) {
        InputStream in = resource(name);
        if (in == null) {
            return null;
        }
        try {
            Player p = Manager.createPlayer(in, type);
            if (music) {
                p.setLoopCount(-1);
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

    private static boolean start(Player p, String label) {
        if (p == null) {
            return false;
        }
        try {
            setVolume(p);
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
            if (p != null && p.getState() == Player.STARTED) {
                p.stop();
                log(label + " stopped");
            }
        } catch (Throwable e) {
            log(label + " stop failed: " + e);
        }
    }

    private static void stopMusic() {
        if (players != null && musicTrack >= 0 && musicTrack < players.length) {
            stop(players[musicTrack], "music " + musicTrack);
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

    private static void setVolume(Player[] list) {
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                setVolume(list[i]);
            }
        }
    }

    private static void setVolume(Player p) {
        try {
            if (p != null) {
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void log(String text) {
        System.out.println("Connection: " + text);
    }
}
