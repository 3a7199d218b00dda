/*
 * Static helpers shared across the client: string tests and splitting, number and cookie-date
 * parsing, UTF-8 and form encoding, big-endian record access, element-type tests, a cache of
 * Fonts, text fitting and rectangle tests. Apart from the font cache, the methods keep no state
 * between calls. A few static fields hold shared values, among them a 1×1 placeholder image and
 * the file write that flushPending carries out.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class StringUtil {
    static int platformType;
    static long lastClockUpdate;
    static String clockText = "";
    /**
     * Stays null if the image cannot be created, because the static block swallows the error.
     */
    static Image placeholderImage;
    // deferred write done by CleanupThread: file URL and bytes
    static String pendingName;
    static byte[] pendingData;

    /**
     * One slot per 7-bit index from getFont, filled on first use.
     */
    private static final Font[] fonts = new Font[128];
    private static final String[] NEXT_WORDS = { "next", "more", "older", "continue", "\u00bb", ">>",
            "\u4e0b\u4e00\u9875", "\u4e0b\u9875", "\u540e\u9875", "\u4e0b\u4e00\u7ae0" };
    /**
     * Days before each month in a non-leap year: March is at index 2 with 31 + 28 = 59.
     */
    private static final int[] DAYS_BEFORE_MONTH = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

    static {
        try {
            placeholderImage = Image.createImage(1, 1);
        } catch (Throwable e) {
        }
    }

    // strings

    static final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    static final boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    static final boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    static final boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * Empty parts are kept: split("a,,b", ",") gives "a", "", "b". A null s counts as "", which
     * gives one empty part, and an empty separator returns s whole.
     */
    static final String[] split(String s, String sep) {
        if (s == null) {
            s = "";
        }
        if (sep == null || sep.length() == 0) {
            return new String[] { s };
        }
        Vector parts = new Vector();
        int i = 0, j;
        while ((j = s.indexOf(sep, i)) != -1) {
            parts.addElement(s.substring(i, j));
            i = j + sep.length();
        }
        parts.addElement(s.substring(i));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // optional sign and the leading digits: "100px" -> 100; 0 when there are none
    static final int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        int i = 0, n = 0, len = s.length();
        boolean neg = false;
        if (len > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
            neg = s.charAt(i++) == '-';
        }
        // Stops before the value could overflow: the largest n that is still multiplied is
        // 214748363, and 214748363 × 10 + 9 fits in an int. Any further digits are ignored.
        // "-12abc" gives -12.
        for (; i < len && Character.isDigit(s.charAt(i)) && n < 214748364; i++) {
            n = n * 10 + (s.charAt(i) - '0');
        }
        return neg ? -n : n;
    }

    // cookie dates ("Wdy, DD-Mon-YY[YY] HH:MM:SS GMT", "Wdy, DD Mon YYYY ...", asctime) -> ms UTC; 0 when unparsable
    static final long parseDate(String s) {
        try {
            int day = -1, mon = -1, year = -1, secs = 0;
            int i = 0, len = s.length();
            while (i < len) {
                int j = i;
                // Tokens are split at space, comma and hyphen, and a run of separators gives empty
                // tokens, which are skipped.
                while (j < len && " ,-".indexOf(s.charAt(j)) == -1) {
                    j++;
                }
                String t = s.substring(i, j);
                i = j + 1;
                if (t.length() == 0) {
                    continue;
                }
                // A time token gives seconds: "08:49:37" is (8 × 60 + 49) × 60 + 37 = 31777.
                // Missing parts count as 0.
                if (t.indexOf(':') > 0) {
                    String[] p = split(t, ":");
                    for (int k = 0; k < 3; k++) {
                        secs = secs * 60 + (k < p.length ? parseInt(p[k]) : 0);
                    }
                } else if (!Character.isDigit(t.charAt(0))) {
                    int m = t.length() >= 3 ? "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(t.substring(0, 3).toLowerCase()) : -1;
                    // Only a match on a three-letter boundary counts: "Mar" is found at 6, which
                    // gives month 2. A word such as "GMT" or "Sun" is not found and is ignored.
                    if (m >= 0 && m % 3 == 0) {
                        mon = m / 3;
                    }
                } else if (day < 0 && t.length() <= 2) {
                    day = parseInt(t);
                } else if (year < 0) {
                    year = parseInt(t);
                }
            }
            if (day < 1 || mon < 0 || year < 0) {
                return 0;
            }
            // Two-digit years below 70 are in the 2000s and the rest in the 1900s: 69 gives 2069
            // and 94 gives 1994.
            year += year < 70 ? 2000 : year < 100 ? 1900 : 0;
            // Days from 1970 to 1 January of the year, counting the leap days of the years before
            // it, plus the days into the year. For 1 March 1972 this is 730 + 59 = 789, and the
            // next lines add 1 for 29 February 1972, which gives 790.
            long days = (year - 1970) * 365L + (year - 1969) / 4 - (year - 1901) / 100 + (year - 1601) / 400
                    + DAYS_BEFORE_MONTH[mon] + day - 1;
            if (mon > 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
                days++;
            }
            long ms = (days * 86400L + secs) * 1000L;
            // a parsed date is never 0, so "expires=Thu, 01 Jan 1970 ..." still expires the cookie
            return ms > 0 ? ms : 1;
        } catch (Exception e) {
            return 0;
        }
    }

    static final String joinWith(String a, String sep, String b) {
        return a + sep + b;
    }

    static final byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is refused.
            return s.getBytes();
        }
    }

    static final char[] toCharArray(StringBuffer sb) {
        char[] c = new char[sb.length()];
        sb.getChars(0, c.length, c, 0);
        return c;
    }

    static final String decode(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(b.length);
        readChars(b, 0, b.length, sb, 0);
        return sb.toString();
    }

    static final byte[] encodeValue(String value, String charset) {
        if (value == null) {
            value = "";
        }
        // An unknown or unsupported charset falls back to UTF-8.
        if (charset != null && charset.length() > 0) {
            try {
                return value.getBytes(charset);
            } catch (Exception e) {
            }
        }
        return toBytes(value);
    }

    // form encoding: bytes in charset, unreserved characters kept, space as '+'
    static final String urlEncode(String value, String charset) {
        byte[] bytes = encodeValue(value, charset);
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; ++i) {
            int c = bytes[i] & 255;
            // "a b&" becomes "a+b%26". Characters outside ASCII are escaped by the bytes of the
            // charset: in UTF-8, "é" is C3 A9, which gives "%C3%A9".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    static final String withEllipsis(String s, String suffix) {
        return s + suffix;
    }

    // link texts that look like "next page" (HtmlPageParser keeps the lowest score)
    static final boolean isNextPageText(String s) {
        s = s.trim().toLowerCase();
        // Texts longer than 24 characters never count. Otherwise a lone ">" or any text containing
        // one of the listed words matches.
        if (s.length() > 24) {
            return false;
        }
        if (s.equals(">")) {
            return true;
        }
        for (int i = 0; i < NEXT_WORDS.length; i++) {
            if (s.indexOf(NEXT_WORDS[i]) != -1) {
                return true;
            }
        }
        return false;
    }

    static final int scoreText(String s) {
        s = s.trim().toLowerCase();
        // An exact "next", "next page" or the listed phrase scores 0, and any other text scores
        // its length.
        return s.equals("next") || s.equals("next page") || s.equals("\u4e0b\u4e00\u9875") ? 0 : s.length();
    }

    static final boolean isSameValue(byte[] a, byte[] b) {
        if (a == null || b == null) {
            // Two null arrays are equal; a null and a non-null array are not.
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    // binary records: big-endian, strings as UTF-8 (also reads the modified UTF-8 of writeUTF)

    static final int readInt(byte[] b, int off) {
        // The first byte is not masked, so its sign carries into the result: FF FF FF FE reads as
        // -2.
        return (b[off] << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8) | (b[off + 3] & 255);
    }

    // unsigned, like DataInputStream.readUnsignedShort
    static final int readShort(byte[] b, int off) {
        return ((b[off] & 255) << 8) | (b[off + 1] & 255);
    }

    static final void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    // appends the chars of len bytes at off to dst
    static final void readChars(byte[] b, int off, int len, StringBuffer dst, int mode) {
        int end = off + len;
        while (off < end) {
            // A lead byte of 0xC0 or more tells how many continuation bytes follow, 1 to 3, and
            // the mask keeps its payload bits. E2 82 AC gives 0x20AC, and the modified-UTF-8 zero
            // C0 80 gives 0. Lower bytes are taken as they are.
            int c = b[off++] & 255;
            if (c >= 0xC0) {
                int n = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
                c &= 0x3F >> n;
                while (n-- > 0 && off < end) {
                    c = (c << 6) | (b[off++] & 63);
                }
            }
            // Code points above 0xFFFF become a surrogate pair: 0x1F600 becomes D83D DE00.
            if (c >= 0x10000) {
                c -= 0x10000;
                dst.append((char) (0xD800 + (c >> 10)));
                c = 0xDC00 + (c & 0x3FF);
            }
            dst.append((char) c);
        }
    }

    // a writeUTF string: { String, Integer offset after it }
    static final Object[] readEntry(byte[] b, int off) {
        try {
            // A 2-byte unsigned length followed by that many bytes. If the read fails, the result
            // has only the empty string and no offset.
            int len = readShort(b, off);
            StringBuffer sb = new StringBuffer(len);
            readChars(b, off + 2, len, sb, 0);
            return new Object[] { sb.toString(), new Integer(off + 2 + len) };
        } catch (Exception e) {
            return new Object[] { "" };
        }
    }

    // arrays, flags, numbers

    static final void fillInts(int[] a, int v) {
        for (int i = a.length - 1; i >= 0; i--) {
            a[i] = v;
        }
    }

    static final void fillShorts(short[] a, short v) {
        for (int i = a.length - 1; i >= 0; i--) {
            a[i] = v;
        }
    }

    static final void fillBytes(byte[] a, byte v) {
        for (int i = a.length - 1; i >= 0; i--) {
            a[i] = v;
        }
    }

    // 999 = the built-in start page, never released
    static final int getCacheId(ImageCache c) {
        return c.nextId;
    }

    static final boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    static final int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    static final boolean isNonZero(int v) {
        return v != 0;
    }

    // geometry

    static final boolean inRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    static final boolean isNear(int x1, int y1, int x2, int y2) {
        // Within 15 pixels on both axes, ends included.
        return Math.abs(x1 - x2) <= 15 && Math.abs(y1 - y2) <= 15;
    }

    static final boolean isVisible(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        // Negative sizes count as their magnitudes. Rectangles that only touch at an edge do not
        // overlap.
        w = Math.abs(w);
        h = Math.abs(h);
        return x < cx + cw && x + w > cx && y < cy + ch && y + h > cy;
    }

    // element j against [scrollY, scrollY + viewHeight): -1 above, 2 below, 0 inside, 1 partly visible
    static final int computeVisibility(ImageCache item, int j, int lineHeight, int viewHeight) {
        // A negative height marks a record whose top is stored negated and whose bottom is -h plus
        // one lineHeight. A top of -100 with h -130 and a lineHeight of 20 covers 100..150, which
        // against scrollY 120 and a view 100 high is partly visible, 1.
        int top = item.intBufA[j], h = item.intBufB[j], bottom;
        if (h < 0) {
            top = -top;
            bottom = -h + lineHeight;
        } else {
            bottom = top + h;
        }
        int y = item.scrollY, end = y + viewHeight;
        if (top >= end) {
            return 2;
        }
        if (top < y && bottom <= y) {
            return -1;
        }
        return top >= y && bottom <= end ? 0 : 1;
    }

    // element types: type = byteBufA, sub = byteBufB

    static final boolean isFocusable(int type, int sub) {
        return type == 4 || (type == 12 && sub != 7) || type == 44;
    }

    // record = 4-byte link offset + text record
    static final boolean isLinkText(int type, int sub) {
        return type == 4 && sub == 0;
    }

    static final boolean isTextType(int type) {
        return type == 0 || type == 4;
    }

    static final boolean isTextOrLinkText(int type, int sub) {
        return type == 0 || (type == 4 && sub == 0);
    }

    static final boolean isButtonType(int type, int sub) {
        return type == 12 && (sub == 4 || sub == 5 || sub == 8 || sub == 9);
    }

    // gets a focus border
    static final boolean isBoxedType(int type, int sub) {
        return (type == 4 && sub == 6) || (type == 12 && sub != 7 && sub != -120 && sub != 30 && sub != 31);
    }

    // fonts: index = face | style | size (Font constants), negative = unset

    static final Font getFont(int i) {
        // Negative indexes use 0. The face is proportional when bit 64 is set, else monospace for
        // bit 32, else system. The style is the low three bits, and the size is large for bit 16,
        // else small for bit 8, else medium. So 81 = 64 | 16 | 1 is proportional, large and bold.
        i = i < 0 ? 0 : i & 127;
        Font f = fonts[i];
        if (f == null) {
            f = fonts[i] = Font.getFont((i & 64) != 0 ? 64 : i & 32, i & 7, (i & 16) != 0 ? 16 : i & 8);
        }
        return f;
    }

    static final Font fontFor(int i) {
        return i < 0 ? null : getFont(i);
    }

    static final void loadFont(int i) {
        getFont(i);
    }

    static final int lineHeight(int font) {
        return getFont(font).getHeight();
    }

    static final int fontWidth(int font, String s) {
        return s == null ? 0 : getFont(font).stringWidth(s);
    }

    static final int charWidth(int font, char c) {
        return getFont(font).charWidth(c);
    }

    static final int charsWidth(int font, char[] c) {
        return charsRangeWidth(font, c, 0, c.length);
    }

    static final int charsRangeWidth(int font, char[] c, int off, int len) {
        return getFont(font).charsWidth(c, off, len);
    }

    // number of leading chars of s that fit in maxWidth
    static final int fitText(String s, int maxWidth, int font) {
        Font f = getFont(font);
        int n = 0, w = 0, len = s.length();
        // Stops at the first character that would pass maxWidth: with characters 5 pixels wide and
        // a maxWidth of 12, 2 characters fit.
        while (n < len && (w += f.charWidth(s.charAt(n))) <= maxWidth) {
            n++;
        }
        return n;
    }

    // chars of s for one line (at least 1); with wordWrap breaks after a newline or the last space that fits
    static final int fitLine(String s, int maxWidth, Font unused, int font, boolean wordWrap) {
        // A newline inside the fitting part ends the line just after it. Otherwise, when not
        // everything fits, the line breaks after the last space at or before the first character
        // that does not fit: "hello world" with 8 fitting characters gives "hello ". A non-empty
        // string always gives at least 1, so callers that cut line by line always progress.
        int n = fitText(s, maxWidth, font), len = s.length();
        if (wordWrap) {
            int k = s.indexOf('\n');
            if (k != -1 && k < n) {
                return k + 1;
            }
            if (n < len && (k = s.lastIndexOf(' ', n)) != -1) {
                n = k + 1;
            }
        }
        return n < 1 && len > 0 ? 1 : n;
    }

    static final String clipText(String s, int maxWidth, int font, String ellipsis) {
        // Text that fits is returned as it is. Otherwise it keeps the characters that fit in the
        // width left after the ellipsis, default "..", and appends the ellipsis.
        if (s == null || fontWidth(font, s) <= maxWidth) {
            return s;
        }
        if (ellipsis == null) {
            ellipsis = "..";
        }
        return s.substring(0, fitText(s, maxWidth - fontWidth(font, ellipsis), font)) + ellipsis;
    }

    // runtime

    static final void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // history depth per window
    static final int getMaxItems() {
        return 10;
    }

    static final void flushCaches() {
        AppController.clearCaches();
    }

    // translucent copy of src with alpha = amount (0..255)
    static final Image translucentCopy(int amount, Image src) {
        try {
            int w = src.getWidth(), h = src.getHeight();
            int[] rgb = new int[w * h];
            src.getRGB(rgb, 0, w, 0, 0, w, h);
            // amount is clamped to 0..255 and replaces each pixel's alpha while its colour stays.
            // If anything fails, such as running out of memory, src is returned unchanged.
            int alpha = Math.max(0, Math.min(255, amount)) << 24;
            for (int i = rgb.length - 1; i >= 0; i--) {
                rgb[i] = (rgb[i] & 0xFFFFFF) | alpha;
            }
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Throwable e) {
            return src;
        }
    }

    // current local time "HH:MM"
    static final String formatTime(int a, int b) {
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        // Both parts are zero-padded: 9:05 gives "09:05".
        return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
    }

    // writes data to the file URL name and tells how it went; never throws
    static final void flushPending(String name, byte[] data) {
        // Nothing happens unless both arguments are set. The message is messageTexts[3] followed
        // by the name on success, or errorTexts[3] on failure, and it is shown only when the app
        // exists.
        if (name != null && data != null) {
            boolean saved = Dispatcher.write(name, data);
            if (WebClient.app != null) {
                WebClient.app.showText(saved ? WebClient.messageTexts[3] + name : WebClient.errorTexts[3]);
            }
        }
    }
}
