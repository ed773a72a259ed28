import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Utility class: frame pacing, math, images, record store, and (through the instance
 * {@link #resources}) jar resources, texts and word wrapping.
 */
public class FrameTimer {

    /** The service object (texts, wrapping, resource access). */
    public static final FrameTimer resources = new FrameTimer();

    // ---------------------------------------------------------------- frame pacing

    private static long frameStart;

    static void startFrame() {
        frameStart = System.currentTimeMillis();
    }

    /** Sleeps the rest of ms since the last startFrame(), at least 1 ms. */
    static void waitFrame(long ms) {
        long rest = ms - (System.currentTimeMillis() - frameStart);
        sleep(rest < 1 ? 1 : rest);
    }

    static void sleep(long ms) {
        if (ms <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void processEvents() {
        frameStart = System.currentTimeMillis();
        Thread.yield();
    }

    // ---------------------------------------------------------------- math

    private static final Random random = new Random();

    /** sin(degree) * 65536 for whole degrees 0..359. */
    static int[] sineTable = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            sineTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 65536.0 + 0.5);
        }
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Uniform random int in [lo, hi], hi inclusive. */
    static int randomInt(int lo, int hi) {
        if (hi < lo) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        int n = hi - lo + 1;
        if (n > 0) {
            return lo + random.nextInt(n);
        }
        int v;
        do {
            v = random.nextInt();
        } while (v < lo || v > hi);
        return v;
    }

    /** sin(degrees) * 256, any int degrees (negative ok). */
    static int sine(int degrees) {
        int d = degrees % 360;
        if (d < 0) {
            d += 360;
        }
        return (sineTable[d] + 128) >> 8;
    }

    // ---------------------------------------------------------------- packed strings

    /**
     * STAND-IN: this decodes nothing. The game's real decoder for its packed int[] names/texts
     * is not available and is not to be reproduced, so the packed value is only hashed into an
     * opaque key; the data files ship under these keys ("x" + a hex hash, e.g. the string table
     * or level files are named by the key of their packed name).
     */
    static String decodeString(int[] packed) {
        if (packed == null) {
            return "x0";
        }
        int h = 0x2F0B3A61;
        for (int i = 0; i < packed.length; i++) {
            h = (h ^ packed[i]) * 0x01000193;
            h ^= h >>> 15;
        }
        return "x" + Integer.toHexString(h);
    }

    // ---------------------------------------------------------------- images

    static Canvas canvas;
    static int screenWidth;
    static int screenHeight;

    static void setScreenSize(Canvas c, int w, int h) {
        canvas = c;
        screenWidth = w;
        screenHeight = h;
    }

    /** Loads a jar image; "/" and ".png" added when missing. Null when missing or unreadable. */
    static Image loadImage(String name) {
        if (name == null) {
            return null;
        }
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        if (name.indexOf('.', name.lastIndexOf('/')) < 0) {
            name = name + ".png";
        }
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The loaded background is used as it is. */
    static Image prepareImage(Image img) {
        return img;
    }

    /** A horizontally mirrored copy. */
    static Image transformImage(Image img) {
        if (img == null) {
            return null;
        }
        return Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR);
    }

    /** ARGB pixels of the region after the Sprite transform (the result is h x w for 90/270). */
    static int[] getPixels(Image img, int x, int y, int w, int h, int transform, boolean alpha) {
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, x, y, w, h);
        if (!alpha) {
            for (int i = src.length - 1; i >= 0; i--) {
                src[i] |= 0xFF000000;
            }
        }
        if (transform == Sprite.TRANS_NONE) {
            return src;
        }
        int[] dst = new int[w * h];
        boolean swap = (transform & 4) != 0;
        int dw = swap ? h : w;
        for (int sy = 0; sy < h; sy++) {
            for (int sx = 0; sx < w; sx++) {
                int dx;
                int dy;
                switch (transform) {
                    case Sprite.TRANS_MIRROR:
                        dx = w - 1 - sx;
                        dy = sy;
                        break;
                    case Sprite.TRANS_ROT180:
                        dx = w - 1 - sx;
                        dy = h - 1 - sy;
                        break;
                    case Sprite.TRANS_MIRROR_ROT180:
                        dx = sx;
                        dy = h - 1 - sy;
                        break;
                    case Sprite.TRANS_ROT90:
                        dx = h - 1 - sy;
                        dy = sx;
                        break;
                    case Sprite.TRANS_ROT270:
                        dx = sy;
                        dy = w - 1 - sx;
                        break;
                    case Sprite.TRANS_MIRROR_ROT90:
                        dx = h - 1 - sy;
                        dy = w - 1 - sx;
                        break;
                    case Sprite.TRANS_MIRROR_ROT270:
                        dx = sy;
                        dy = sx;
                        break;
                    default:
                        dx = sx;
                        dy = sy;
                }
                dst[dy * dw + dx] = src[sy * w + sx];
            }
        }
        return dst;
    }

    /**
     * The region (sx, sy, sw, sh) of src after Sprite transform `transform`, scaled to dw x dh
     * (nearest neighbour, alpha kept). b1 and b2 are accepted and ignored.
     */
    static Image scaleImage(Image src, int sx, int sy, int sw, int sh, int dw, int dh, int transform,
            boolean b1, boolean b2) {
        if (src == null || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) {
            return src;
        }
        int[] p = getPixels(src, sx, sy, sw, sh, transform, true);
        int tw = (transform & 4) != 0 ? sh : sw;
        int th = (transform & 4) != 0 ? sw : sh;
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            int row = (y * th / dh) * tw;
            int o = y * dw;
            for (int x = 0; x < dw; x++) {
                out[o + x] = p[row + x * tw / dw];
            }
        }
        return Image.createRGBImage(out, dw, dh, true);
    }

    /**
     * Draws text with font f at (cx, cy, anchor), clipped to the box. A selected text wider than
     * the box scrolls through it like a ticker.
     */
    static void drawTextBox(Graphics g, TextFont f, String text, int boxX, int boxY, int boxW, int boxH,
            boolean selected, int cx, int cy, int anchor) {
        if (g == null || f == null || text == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(boxX, boxY, boxW, boxH);
        int tw = f.stringWidth(text);
        if (selected && tw > boxW) {
            int period = tw + (boxW >> 1);
            int pos = (int) ((System.currentTimeMillis() / 40) % period);
            int a = (anchor & ~(Graphics.HCENTER | Graphics.RIGHT)) | Graphics.LEFT;
            f.drawString(g, text, boxX - pos, cy, a);
            f.drawString(g, text, boxX - pos + period, cy, a);
        } else {
            f.drawString(g, text, cx, cy, anchor);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ---------------------------------------------------------------- record store
    // One record per store. write() prepends every chunk, so the reads go front to back in the
    // reverse order of the writes; the bytes inside a chunk keep their order.
    // ints: 4 bytes big-endian, booleans: 1 byte. The key is ignored.

    private static byte[] readBuf;
    private static int readPos;
    private static byte[] writeBuf;

    private static int firstRecordId(RecordStore rs) throws Exception {
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        int id = e.hasNextElement() ? e.nextRecordId() : -1;
        e.destroy();
        return id;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Loads the store's record into the read buffer; false if missing, empty or unreadable. */
    static boolean openForRead(String store, int key) {
        readBuf = null;
        readPos = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            int id = firstRecordId(rs);
            if (id > 0) {
                readBuf = rs.getRecord(id);
            }
        } catch (Exception e) {
            readBuf = null;
        }
        closeStore(rs);
        return readBuf != null && readBuf.length > 0;
    }

    static boolean readBoolean() {
        if (readBuf == null || readPos >= readBuf.length) {
            return false;
        }
        return readBuf[readPos++] != 0;
    }

    /** Reads one int (4 bytes, as written by intToBytes); n is ignored. 0 on a short record. */
    static int readInt(int n) {
        if (readBuf == null || readPos + 4 > readBuf.length) {
            readPos = readBuf == null ? 0 : readBuf.length;
            return 0;
        }
        byte[] b = readBuf;
        int p = readPos;
        readPos += 4;
        return (b[p] << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }

    static int[] readIntArray(int count) {
        int[] a = new int[count < 0 ? 0 : count];
        for (int i = 0; i < a.length; i++) {
            a[i] = readInt(1);
        }
        return a;
    }

    static boolean[] readBooleanArray(int count) {
        boolean[] a = new boolean[count < 0 ? 0 : count];
        for (int i = 0; i < a.length; i++) {
            a[i] = readBoolean();
        }
        return a;
    }

    static void close() {
        readBuf = null;
        readPos = 0;
        writeBuf = null;
    }

    /** True if the store exists and holds a record. */
    static boolean exists(String store) {
        RecordStore rs = null;
        boolean found = false;
        try {
            rs = RecordStore.openRecordStore(store, false);
            found = rs.getNumRecords() > 0;
        } catch (Exception e) {
        }
        closeStore(rs);
        return found;
    }

    static void deleteStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    static void beginWrite(int key) {
        writeBuf = new byte[0];
    }

    /** Prepends a chunk to the write buffer. */
    static void write(byte[] chunk) {
        if (chunk == null) {
            return;
        }
        byte[] old = writeBuf == null ? new byte[0] : writeBuf;
        byte[] b = new byte[chunk.length + old.length];
        System.arraycopy(chunk, 0, b, 0, chunk.length);
        System.arraycopy(old, 0, b, chunk.length, old.length);
        writeBuf = b;
    }

    private static void putRecord(String store, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            int id = firstRecordId(rs);
            if (id > 0) {
                rs.setRecord(id, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        closeStore(rs);
    }

    /** Creates the store if needed and replaces its single record with the write buffer. */
    static void saveRecord(String store) {
        putRecord(store, writeBuf == null ? new byte[0] : writeBuf);
    }

    /** Creates the store with one empty record (a marker). */
    static void createRecord(String store) {
        putRecord(store, new byte[0]);
    }

    static byte[] intToBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static byte[] intsToBytes(int[] a) {
        int n = a == null ? 0 : a.length;
        byte[] b = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            System.arraycopy(intToBytes(a[i]), 0, b, i * 4, 4);
        }
        return b;
    }

    static byte[] boolToBytes(boolean v) {
        return new byte[] {(byte) (v ? 1 : 0)};
    }

    static byte[] boolsToBytes(boolean[] a) {
        int n = a == null ? 0 : a.length;
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (a[i] ? 1 : 0);
        }
        return b;
    }

    // ---------------------------------------------------------------- service object (instance)

    private static InputStream open(String res) {
        if (res == null) {
            return null;
        }
        if (!res.startsWith("/")) {
            res = "/" + res;
        }
        try {
            return FrameTimer.class.getResourceAsStream(res);
        } catch (Exception e) {
            return null;
        }
    }

    private static void closeStream(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    private static String utf8(byte[] b) {
        String s;
        try {
            s = new String(b, "UTF-8");
        } catch (Exception e) {
            s = new String(b);
        }
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
            s = s.substring(1);
        }
        return s;
    }

    /** Size in bytes of a jar resource, <= 0 when missing. Never throws. */
    int length(String res) {
        InputStream in = open(res);
        if (in == null) {
            return -1;
        }
        int total = 0;
        try {
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
            }
        } catch (Exception e) {
        }
        closeStream(in);
        return total;
    }

    /** The whole resource (len == -1) or its first len bytes; null when missing. */
    byte[] readBytes(String res, int len) {
        InputStream in = open(res);
        if (in == null) {
            return null;
        }
        byte[] result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int left = len < 0 ? Integer.MAX_VALUE : len;
            int n;
            while (left > 0 && (n = in.read(buf, 0, left < buf.length ? left : buf.length)) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
            result = out.toByteArray();
        } catch (Exception e) {
            result = null;
        }
        closeStream(in);
        return result;
    }

    /**
     * Text resource "/" + key + ".txt" (UTF-8) with every line break as "\r\n" and trailing line
     * breaks removed; null when missing.
     */
    String getText(String key) {
        if (key == null) {
            return null;
        }
        byte[] b = readBytes(key + ".txt", -1);
        if (b == null) {
            return null;
        }
        String s = utf8(b);
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' && (i == 0 || s.charAt(i - 1) != '\r')) {
                sb.append('\r');
            }
            sb.append(c);
        }
        int end = sb.length();
        while (end > 0 && (sb.charAt(end - 1) == '\n' || sb.charAt(end - 1) == '\r')) {
            end--;
        }
        sb.setLength(end);
        return sb.toString();
    }

    private static int width(TextFont f, String s) {
        return f == null ? 0 : f.stringWidth(s);
    }

    /**
     * Word wrap to lines no wider than maxWidth. "\r\n" (or a lone "\n") is a hard break, empty
     * lines are kept, a word wider than maxWidth is split by characters. flag is ignored.
     */
    String[] wrapText(String text, TextFont f, int maxWidth, boolean flag) {
        Vector lines = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        int len = text.length();
        while (start <= len) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            int pEnd = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            wrapParagraph(text.substring(start, pEnd), f, maxWidth, lines);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] r = new String[lines.size()];
        lines.copyInto(r);
        return r;
    }

    private static void wrapParagraph(String p, TextFont f, int maxWidth, Vector lines) {
        String line = "";
        int i = 0;
        int n = p.length();
        while (i < n) {
            int sp = p.indexOf(' ', i);
            if (sp < 0) {
                sp = n;
            }
            String word = p.substring(i, sp);
            i = sp + 1;
            String cand = line.length() == 0 ? word : line + " " + word;
            if (width(f, cand) <= maxWidth) {
                line = cand;
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            line = word;
            // split a word that is too wide on its own
            while (line.length() > 1 && width(f, line) > maxWidth) {
                int k = 1;
                while (k < line.length() && width(f, line.substring(0, k + 1)) <= maxWidth) {
                    k++;
                }
                lines.addElement(line.substring(0, k));
                line = line.substring(k);
            }
        }
        lines.addElement(line);
    }

    /**
     * The string table: UTF-8 lines "ROW.INDEX=text" ('#' lines and empty lines skipped; the two
     * characters backslash + n in text stand for "\r\n"). Rows 0..maxRow, each sized to its largest
     * index + 1, missing entries "". Null when missing or without any entry.
     */
    String[][] readStrings(String res) {
        byte[] b = readBytes(res, -1);
        if (b == null) {
            return null;
        }
        try {
            String s = utf8(b);
            Vector keys = new Vector();
            Vector vals = new Vector();
            int maxRow = -1;
            int start = 0;
            int len = s.length();
            while (start < len) {
                int nl = s.indexOf('\n', start);
                if (nl < 0) {
                    nl = len;
                }
                String line = s.substring(start, nl);
                start = nl + 1;
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                int eq = line.indexOf('=');
                int dot = line.indexOf('.');
                if (dot <= 0 || eq <= dot + 1) {
                    continue;
                }
                int row;
                int idx;
                try {
                    row = Integer.parseInt(line.substring(0, dot).trim());
                    idx = Integer.parseInt(line.substring(dot + 1, eq).trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (row < 0 || idx < 0) {
                    continue;
                }
                keys.addElement(new int[] {row, idx});
                vals.addElement(unescape(line.substring(eq + 1)));
                if (row > maxRow) {
                    maxRow = row;
                }
            }
            if (maxRow < 0) {
                return null;
            }
            int[] sizes = new int[maxRow + 1];
            for (int i = keys.size() - 1; i >= 0; i--) {
                int[] k = (int[]) keys.elementAt(i);
                if (k[1] + 1 > sizes[k[0]]) {
                    sizes[k[0]] = k[1] + 1;
                }
            }
            String[][] t = new String[maxRow + 1][];
            for (int r = 0; r <= maxRow; r++) {
                t[r] = new String[sizes[r]];
                for (int j = 0; j < sizes[r]; j++) {
                    t[r][j] = "";
                }
            }
            for (int i = 0; i < keys.size(); i++) {
                int[] k = (int[]) keys.elementAt(i);
                t[k[0]][k[1]] = (String) vals.elementAt(i);
            }
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    private static String unescape(String s) {
        int p = s.indexOf("\\n");
        if (p < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length() + 8);
        int from = 0;
        while (p >= 0) {
            sb.append(s.substring(from, p)).append("\r\n");
            from = p + 2;
            p = s.indexOf("\\n", from);
        }
        sb.append(s.substring(from));
        return sb.toString();
    }
}
