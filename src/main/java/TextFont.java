import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: one glyph sheet image ("fnt" + id, PNG) plus a metrics resource ("/fm" + id).
 *
 * Metrics format (UTF-8 text, lines starting with '#' are comments, numbers separated by
 * blanks or line breaks):
 *   header: cellHeight descent charSpacing lineGap
 *   then one line per glyph: unicode x y width   (all decimal; the glyph is the rectangle
 *   x, y, width, cellHeight of the sheet; glyphs sorted by code is not required)
 * Several fonts may share one metrics file when their sheets use the same layout.
 */
public class TextFont {
    /** Glyph sheet; null when it failed to load or was released. */
    Image image;
    /** Glyph table: code, x, y, width for each glyph, sorted by code; null when not loaded. */
    int[] metrics;
    /** Cell height (height of one text line, without the gap). */
    int height;
    /** Pixels between two lines. */
    int lineGap;
    /** Pixels added after every glyph (the trailing one is included in stringWidth). */
    int charSpacing;
    /** Pixels of the cell below the baseline. */
    int descent;
    /** Vertical offset added to the glyphs when drawing (per screen size adjustment). */
    int baseline;

    /** Never throws, never returns null: image and/or metrics stay null on failure. */
    static TextFont load(String imageId, String metricsId) {
        TextFont f = new TextFont();
        try {
            f.image = FrameTimer.loadImage("fnt" + imageId);
        } catch (Throwable t) {
            f.image = null;
        }
        try {
            f.parseMetrics(FrameTimer.resources.readBytes("/fm" + metricsId, -1));
        } catch (Throwable t) {
            f.metrics = null;
        }
        return f;
    }

    private void parseMetrics(byte[] data) {
        if (data == null) {
            return;
        }
        int[] nums = new int[data.length / 2 + 4];
        int count = 0;
        int i = 0;
        int n = data.length;
        while (i < n) {
            // each line: a comment or blank separated numbers
            if (data[i] == '#') {
                while (i < n && data[i] != '\n') {
                    i++;
                }
                continue;
            }
            int c = data[i];
            if (c == '-' || (c >= '0' && c <= '9')) {
                boolean neg = c == '-';
                if (neg) {
                    i++;
                }
                int v = 0;
                while (i < n && data[i] >= '0' && data[i] <= '9') {
                    v = v * 10 + (data[i] - '0');
                    i++;
                }
                nums[count++] = neg ? -v : v;
                // skip to the next separator
                while (i < n && data[i] > ' ') {
                    i++;
                }
                continue;
            }
            i++;
        }
        if (count < 8 || ((count - 4) & 3) != 0 || nums[0] <= 0) {
            return;
        }
        height = nums[0];
        descent = nums[1];
        charSpacing = nums[2];
        lineGap = nums[3];
        int[] m = new int[count - 4];
        System.arraycopy(nums, 4, m, 0, m.length);
        // insertion sort of the 4-int records by code
        for (int a = 4; a < m.length; a += 4) {
            for (int b = a; b > 0 && m[b - 4] > m[b]; b -= 4) {
                for (int k = 0; k < 4; k++) {
                    int t = m[b + k];
                    m[b + k] = m[b - 4 + k];
                    m[b - 4 + k] = t;
                }
            }
        }
        metrics = m;
    }

    /** Offset of the glyph record of c in metrics, or -1. */
    private int find(int c) {
        int[] m = metrics;
        if (m == null) {
            return -1;
        }
        int lo = 0;
        int hi = (m.length >> 2) - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int v = m[mid << 2];
            if (v == c) {
                return mid << 2;
            }
            if (v < c) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    /** Glyph record for c, trying the other letter case; -1 means "draw as a space". */
    private int glyph(char c) {
        int g = find(c);
        if (g < 0) {
            int o = c;
            if (c >= 'a' && c <= 'z' || c >= 0x430 && c <= 0x44F) {
                o = c - 32;
            } else if (c >= 'A' && c <= 'Z' || c >= 0x410 && c <= 0x42F) {
                o = c + 32;
            } else if (c == 0x401) {
                o = 0x451;
            } else if (c == 0x451) {
                o = 0x401;
            }
            if (o != c) {
                g = find(o);
            }
        }
        return g;
    }

    private int spaceWidth() {
        int g = find(' ');
        return g >= 0 ? metrics[g + 3] : height >> 2;
    }

    int getHeight() {
        return height;
    }

    int charWidth(char c) {
        int g = glyph(c);
        return (g >= 0 ? metrics[g + 3] : spaceWidth()) + charSpacing;
    }

    /** Width in pixels, including charSpacing after every glyph (the last one too). */
    int stringWidth(String s) {
        if (s == null || metrics == null) {
            return 0;
        }
        int w = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** Draws one line; anchor as in Graphics (0 = TOP|LEFT), VCENTER allowed. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (g == null || s == null || metrics == null || image == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= height - descent;
        }
        y += baseline;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int right = cx + cw;
        if (y < cy + ch && y + height > cy) {
            int[] m = metrics;
            int n = s.length();
            for (int i = 0; i < n && x < right; i++) {
                int gl = glyph(s.charAt(i));
                int w;
                if (gl >= 0) {
                    w = m[gl + 3];
                    if (x + w > cx && m[gl] != ' ') {
                        g.setClip(cx, cy, cw, ch);
                        g.clipRect(x, y, w, height);
                        g.drawImage(image, x - m[gl + 1], y - m[gl + 2], Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    w = spaceWidth();
                }
                x += w + charSpacing;
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
