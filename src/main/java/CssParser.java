/*
 * Parses a small subset of CSS into a table from normalised selector to declaration map, and
 * answers style queries against such tables. parseInto removes comments and HTML comment markers,
 * then parseRules splits the text into blocks, descends into @media blocks for screen, handheld or
 * all, and merges each comma-separated selector's declarations into what that selector already
 * had. Declarations are stored as CssValue objects, and shorthand and longhand properties clear
 * each other so the later one wins. The static lookups turn stored values into 0xRRGGBB colours,
 * MIDP font size constants and border arrays, and matchRules combines every rule matching an
 * element and its ancestor stacks, applying them in ascending specificity.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Small CSS subset. styles maps a selector (lower-case, single spaces, "a > b" kept as "a b")
 * to its declaration map (property name -> CssValue). The static methods accept null and never throw.
 */
final class CssParser {
    /**
     * NAMES and COLORS are parallel: the name at index i maps to the colour at the same index.
     */
    private static final String[] NAMES = {"black", "silver", "gray", "grey", "white", "maroon", "red", "purple",
            "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange"};
    private static final int[] COLORS = {0, 0xC0C0C0, 0x808080, 0x808080, 0xFFFFFF, 0x800000, 0xFF0000, 0x800080,
            0xFF00FF, 0x008000, 0x00FF00, 0x808000, 0xFFFF00, 0x000080, 0x0000FF, 0x008080, 0x00FFFF, 0xFFA500};
    // font-size units: below SMALL[i] hundredths is small, from LARGE[i] on large, medium between
    private static final String[] UNITS = {"px", "pt", "em", "ex", "%"};
    /**
     * Both are parallel to UNITS and in hundredths: 14px is 1400, at least 1200 and below 1600, so
     * medium; 12pt is 1200, so large.
     */
    private static final int[] SMALL = {1200, 900, 90, 180, 9000}, LARGE = {1600, 1200, 111, 221, 11001};
    /**
     * Suffixes indexed like the border columns: 0 width, 1 style, 2 colour.
     */
    private static final String[] PARTS = {"-width", "-style", "-color"};

    /**
     * Null until the first parseInto; the static lookups treat a null table as having no rules.
     */
    Hashtable styles;

    /**
     * Repeated calls add into the same table, so a later sheet overrides earlier declarations of
     * the same selector.
     */
    final void parseInto(String css) {
        if (this.styles == null) {
            this.styles = new Hashtable(60);
        }
        StringBuffer b = new StringBuffer(css.length());
        for (int i = 0; i < css.length(); ) {
            if (css.startsWith("/*", i)) {
                int end = css.indexOf("*/", i + 2);
                // An unterminated comment swallows the rest of the text.
                i = end < 0 ? css.length() : end + 2;
            } else if (css.startsWith("<!--", i) || css.startsWith("-->", i)) {
                i += css.charAt(i) == '<' ? 4 : 3;
            } else {
                b.append(css.charAt(i++));
                continue;
            }
            // A removed comment or marker becomes a space so the text on either side does not join
            // into one word.
            b.append(' ');
        }
        this.parseRules(b.toString());
    }

    private void parseRules(String css) {
        for (int pos = 0, open, semi, close; (open = css.indexOf('{', pos)) >= 0; pos = close + 1) {
            // A semicolon before the next brace ends a statement without a block; it is skipped by
            // moving pos past it.
            if ((semi = css.indexOf(';', pos)) >= 0 && semi < open) {
                close = semi; // @import, @charset or junk
                continue;
            }
            // Braces are counted so a nested @media block is taken whole; without a closing brace
            // the block runs to the end of the text.
            int depth = 0;
            for (close = open; close < css.length(); close++) {
                char c = css.charAt(close);
                if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    break;
                }
            }
            String sel = css.substring(pos, open).trim().toLowerCase(), body = css.substring(open + 1, close);
            if (sel.startsWith("@")) {
                // indexOf must exceed 0 because "@media" itself occupies position 0; other
                // at-rules and other media are dropped.
                if (sel.startsWith("@media") && (sel.indexOf("screen") > 0 || sel.indexOf("handheld") > 0 || sel.indexOf("all") > 0)) {
                    this.parseRules(body);
                }
                continue;
            }
            Hashtable decls = this.parseDeclarations(body);
            // Each comma-separated part gets its own entry; parts that normalise to "" are never
            // stored.
            for (int start = 0, comma; start <= sel.length(); start = comma + 1) {
                comma = sel.indexOf(',', start) < 0 ? sel.length() : sel.indexOf(',', start);
                String key = selector(sel.substring(start, comma));
                Hashtable rule = (Hashtable) this.styles.get(key);
                if (key.length() > 0 && rule == null) {
                    this.styles.put(key, rule = new Hashtable());
                }
                if (rule != null) {
                    merge(rule, decls);
                }
            }
        }
    }

    // Normalised selector, or "" for ones never matched (sibling combinators, universal selector)
    private static String selector(String s) {
        // Runs of white space and '>' collapse into one separator and leading or trailing ones
        // vanish, so " ul  > li " becomes "ul li".
        StringBuffer b = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+' || c == '~' || c == '*') {
                return "";
            } else if (c <= ' ' || c == '>') {
                space = true;
            } else {
                b.append(space && b.length() > 0 ? " " : "").append(c);
                space = false;
            }
        }
        return b.toString();
    }

    final Hashtable parseDeclarations(String style) {
        Hashtable h = new Hashtable();
        int n = style == null ? 0 : style.length(), start = 0, depth = 0;
        char quote = 0;
        // The loop runs one past the end with a virtual ';' so a final declaration without a
        // semicolon is still taken.
        for (int i = 0; i <= n; i++) {
            char c = i < n ? style.charAt(i) : ';';
            // Inside quotes everything waits for the closing quote; at the virtual end an open
            // quote is ignored so the last declaration still ends.
            if (quote != 0 && i < n) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(' || c == ')') {
                // Parenthesis depth keeps a ';' inside url(...) from splitting the declaration;
                // the depth never goes below 0.
                depth = Math.max(0, c == '(' ? depth + 1 : depth - 1);
            } else if (c == ';' && (depth == 0 || i == n)) {
                String s = n == 0 ? "" : style.substring(start, i);
                int colon = s.indexOf(':');
                start = i + 1;
                // Text without a colon gets an empty name and is skipped below.
                String name = colon > 0 ? s.substring(0, colon).trim().toLowerCase() : "", value = s.substring(colon + 1).trim();
                int bang = value.lastIndexOf('!');
                // "!important" is stripped and not tracked: "red !important" is stored as "red".
                if (bang >= 0 && value.substring(bang + 1).trim().equalsIgnoreCase("important")) {
                    value = value.substring(0, bang).trim();
                }
                if (name.length() > 0 && value.length() > 0) {
                    // Values are lower-cased unless they contain url(, so a URL keeps its case.
                    put(h, name, value.toLowerCase().indexOf("url(") < 0 ? value.toLowerCase() : value);
                }
            }
        }
        return h;
    }

    /**
     * For the font shorthand the first token that reads as a font size is also stored as
     * font-size, cut at '/': "bold 12px/1.5 arial" stores font-size "12px".
     */
    private static void put(Hashtable h, String name, String value) {
        clear(h, name);
        h.put(name, new CssValue(value));
        Vector t = tokens(name.equals("font") ? value : null);
        for (int i = 0; i < t.size(); i++) {
            String s = (String) t.elementAt(i);
            CssValue size = new CssValue(s.indexOf('/') > 0 ? s.substring(0, s.indexOf('/')) : s);
            if (parseFontSize(size) != -1) {
                h.put("font-size", size);
                break;
            }
        }
    }

    // Removes what a later declaration of name overrides (shorthand versus longhands)
    private static void clear(Hashtable h, String name) {
        // Each of the two removes the other; a length of 10 means the name is "background".
        if (name.equals("background") || name.equals("background-color")) {
            h.remove(name.length() == 10 ? "background-color" : "background");
        } else if (name.equals("font")) {
            h.remove("font-size");
        } else if (name.startsWith("border")) {
            Vector drop = new Vector();
            for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
                String k = (String) e.nextElement();
                if (k.length() > name.length() && k.startsWith("border")
                        && (name.length() == 6 || k.startsWith(name + "-") || k.endsWith(name.substring(6)))) {
                    drop.addElement(k);
                }
            }
            for (int i = 0; i < drop.size(); i++) {
                h.remove(drop.elementAt(i));
            }
        }
    }

    /**
     * All clears run before any copy, so clearing for an incoming shorthand cannot remove an
     * incoming longhand already copied.
     */
    private static void merge(Hashtable into, Hashtable from) {
        for (Enumeration e = from.keys(); e.hasMoreElements(); ) {
            clear(into, (String) e.nextElement());
        }
        for (Enumeration e = from.keys(); e.hasMoreElements(); ) {
            Object k = e.nextElement();
            into.put(k, from.get(k));
        }
    }

    // Tokens split at white space and commas outside parentheses
    private static Vector tokens(String s) {
        // Example: "a(b, c) d" gives "a(b, c)" and "d".
        Vector v = new Vector();
        int n = s == null ? 0 : s.length(), start = -1, depth = 0;
        for (int i = 0; i <= n; i++) {
            char c = i < n ? s.charAt(i) : ' ';
            depth = c == '(' ? depth + 1 : c == ')' && depth > 0 ? depth - 1 : depth;
            if ((depth == 0 || i == n) && (c <= ' ' || c == ',')) {
                if (start >= 0) {
                    v.addElement(s.substring(start, i));
                }
                start = -1;
            } else if (start < 0) {
                start = i;
            }
        }
        return v;
    }

    // Leading decimal number in hundredths, -1 without digits
    private static int number(String s) {
        // Digits before the point count 100 each, at most two fraction digits are kept and the
        // value stops growing past 10000000: "1.25em" gives 125, "." and "-5" give -1.
        int v = 0, div = 0, i = 0;
        for (char c; i < s.length() && ((c = s.charAt(i)) == '.' && div == 0 || c >= '0' && c <= '9'); i++) {
            if (c == '.') {
                div = 1;
            } else if (div == 0) {
                v = v < 10000000 ? v * 10 + (c - '0') * 100 : v;
            } else if (div < 100) {
                div *= 10;
                v += (c - '0') * 100 / div;
            }
        }
        return i > (div > 0 ? 1 : 0) ? v : -1;
    }

    private static Hashtable rule(String selector, Hashtable rules) {
        // Lookups lower-case the selector; a missing or non-table entry gives null.
        Object r = selector == null || rules == null ? null : rules.get(selector.toLowerCase());
        return r instanceof Hashtable ? (Hashtable) r : null;
    }

    /**
     * prop 1 reads color, prop 2 background-color then the background shorthand, prop 5 font-size;
     * any other prop gives -1.
     */
    static int findInt(String selector, Hashtable rules, int prop) {
        Hashtable d = rule(selector, rules);
        if (d == null) {
            return -1;
        } else if (prop == 2) {
            int c = parseColorObject(d.get("background-color"));
            return c != -1 ? c : parseColorObject(d.get("background"));
        }
        return prop == 1 ? parseColorObject(d.get("color")) : prop == 5 ? parseFontSize(d.get("font-size")) : -1;
    }

    /**
     * Classes are tried in attribute order and the first one giving a value wins.
     */
    static int findIntValue(String classAttr, Hashtable rules, int prop) {
        Vector t = tokens(classAttr);
        int v = -1;
        for (int i = 0; v == -1 && i < t.size(); i++) {
            v = findInt("." + t.elementAt(i), rules, prop);
        }
        return v;
    }

    static Object findObject(String selector, Hashtable rules, int prop) {
        Hashtable d = rule(selector, rules);
        // prop 3 gives the border array and prop 4 the text-align text; other props give null.
        Object v = d == null ? null : prop == 3 ? parseBorders(d) : prop == 4 ? d.get("text-align") : null;
        return v instanceof CssValue ? ((CssValue) v).text : v;
    }

    static Object findObjectValue(String classAttr, Hashtable rules, int prop) {
        Vector t = tokens(classAttr);
        Object v = null;
        for (int i = 0; v == null && i < t.size(); i++) {
            v = findObject("." + t.elementAt(i), rules, prop);
        }
        return v;
    }

    /**
     * Merged declarations of the rules whose last part is sel (each class of ".a b") and whose earlier parts match
     * ancestors from the stacks in order; more specific rules win. null if none.
     */
    static Hashtable matchRules(String sel, Stack idStack, Stack classStack, Stack tagStack, Hashtable rules) {
        if (sel == null || rules == null || sel.length() == 0) {
            return null;
        }
        sel = sel.toLowerCase();
        // A selector starting with '.' is a class list, so ".a b" gives candidates ".a" and ".b";
        // otherwise the selector itself is the only candidate.
        Vector cand = sel.startsWith(".") ? tokens(sel.substring(1)) : new Vector(), found = new Vector(), scores = new Vector();
        for (int i = 0; i < cand.size(); i++) {
            cand.setElementAt("." + cand.elementAt(i), i);
        }
        if (!sel.startsWith(".")) {
            cand.addElement(sel);
        }
        Hashtable[] anc = null;
        for (Enumeration e = rules.keys(); e.hasMoreElements(); ) {
            Object k = e.nextElement();
            String key = k instanceof String ? (String) k : "", last = null;
            for (int i = 0; last == null && i < cand.size(); i++) {
                String c = (String) cand.elementAt(i);
                int at = key.length() - c.length();
                // The candidate must be the whole key or its last space-separated part, so ".b"
                // matches "div .b" but not "p.b".
                last = key.endsWith(c) && (at == 0 || key.charAt(at - 1) == ' ') ? c : null;
            }
            if (last == null || !(rules.get(k) instanceof Hashtable)) {
                continue;
            }
            int score = weight(last), depth = tagStack == null ? 0 : tagStack.size();
            // Ancestor sets are built once, and only when some matching key has earlier parts;
            // index 0 is the bottom of each stack.
            if (anc == null && key.length() > last.length()) {
                anc = new Hashtable[depth]; // per ancestor: its "#id", ".cls" and tag
                for (int i = 0; i < depth; i++) {
                    String cls = at(classStack, i);
                    Vector t = tokens(cls.startsWith(".") ? cls.substring(1) : null);
                    anc[i] = new Hashtable();
                    anc[i].put(at(idStack, i), "");
                    anc[i].put(at(tagStack, i), "");
                    for (int j = 0; j < t.size(); j++) {
                        anc[i].put("." + t.elementAt(j), "");
                    }
                }
            }
            // earlier parts, innermost first, each against an ancestor further out
            for (int end = key.length() - last.length() - 1, start; end > 0 && depth >= 0; end = start - 1) {
                start = key.lastIndexOf(' ', end - 1) + 1;
                String part = key.substring(start, end);
                score += weight(part);
                // Each part moves depth down to the next ancestor containing it; when none does,
                // depth reaches -1 and the rule is dropped. Example: key "ul li .x" with tags
                // html, body, ul, li matches li at 3, ul at 2, scoring 10+1+1=12.
                while (--depth >= 0 && !matches(part, anc[depth])) {
                }
            }
            int i = 0;
            // A rule goes after every rule scoring less or equal, so equal scores keep key
            // enumeration order, which Hashtable leaves unspecified.
            while (depth >= 0 && i < scores.size() && ((Integer) scores.elementAt(i)).intValue() <= score) {
                i++;
            }
            if (depth >= 0) {
                found.insertElementAt(rules.get(k), i);
                scores.insertElementAt(new Integer(score), i);
            }
        }
        // Merging in ascending score order lets the most specific rule's properties override the
        // others.
        Hashtable h = found.size() == 0 ? null : new Hashtable();
        for (int i = 0; i < found.size(); i++) {
            merge(h, (Hashtable) found.elementAt(i));
        }
        return h;
    }

    private static String at(Stack s, int i) {
        Object o = s != null && i < s.size() ? s.elementAt(i) : null;
        // Out-of-range positions and non-String entries give "".
        return o instanceof String ? ((String) o).toLowerCase() : "";
    }

    private static int weight(String part) {
        // Each '#' adds 100, each '.' 10 and a leading tag 1: "ul.menu" weighs 11.
        int w = part.charAt(0) == '.' || part.charAt(0) == '#' ? 0 : 1;
        for (int i = 0; i < part.length(); i++) {
            w += part.charAt(i) == '#' ? 100 : part.charAt(i) == '.' ? 10 : 0;
        }
        return w;
    }

    // part is a compound such as "div", ".nav", "#top" or "ul.menu"
    private static boolean matches(String part, Hashtable simple) {
        // Splitting starts at index 1 so a leading '.' or '#' stays with its name: "ul.menu" needs
        // "ul" and ".menu" in the ancestor's set.
        for (int i = 1, start = 0; i <= part.length(); i++) {
            if (i == part.length() || part.charAt(i) == '.' || part.charAt(i) == '#') {
                if (!simple.containsKey(part.substring(start, i))) {
                    return false;
                }
                start = i;
            }
        }
        return true;
    }

    /** #rgb, #rrggbb (or rrggbb), rgb(r,g,b) and named colours to 0xRRGGBB; -1 if invalid. */
    static int parseColor(String s) {
        s = s == null ? "" : s.trim().toLowerCase();
        int open = s.indexOf('('), close = s.indexOf(')'), v = 0;
        if (s.startsWith("rgb")) {
            Vector t = open < 0 || close < open ? new Vector() : tokens(s.substring(open + 1, close));
            for (int i = 0; i < 3; i++) {
                String p = i < t.size() ? (String) t.elementAt(i) : "";
                int n = number(p);
                if (n < 0) {
                    return -1;
                }
                // Percentages scale to 255 and plain values cap at 255: "50%" gives 127, "300"
                // gives 255; a missing component gives -1.
                v = v << 8 | Math.min(p.endsWith("%") ? n * 255 / 10000 : n / 100, 255);
            }
            return v;
        }
        String hex = s.startsWith("#") ? s.substring(1) : s;
        // Only six digits, or three after '#', are read; each short digit is repeated, so "#f80"
        // gives 0xFF8800. A bad digit makes v -1, stopping the loop.
        for (int i = 0; v != -1 && i < hex.length() && (hex.length() == 6 || hex.length() == 3 && s.startsWith("#")); i++) {
            int d = Character.digit(hex.charAt(i), 16);
            v = d < 0 ? -1 : hex.length() == 3 ? v << 8 | d * 17 : v << 4 | d;
            if (i == hex.length() - 1 && v != -1) {
                return v;
            }
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(s)) {
                return COLORS[i];
            }
        }
        return -1;
    }

    /** Colour of a CssValue; for the background shorthand the first token that is a colour. */
    static int parseColorObject(Object v) {
        // Example: "url(x.png) #fff no-repeat" gives 0xFFFFFF.
        Vector t = tokens(v instanceof CssValue ? ((CssValue) v).text : null);
        int c = -1;
        for (int i = 0; c == -1 && i < t.size(); i++) {
            c = parseColor((String) t.elementAt(i));
        }
        return c;
    }

    /** MIDP size constant; -1 if absent or unknown. */
    static int parseFontSize(Object v) {
        String s = v instanceof CssValue ? ((CssValue) v).text.toLowerCase() : "";
        int n = number(s);
        // Keywords ending in "small" or "large" cover x-small and xx-large too.
        if (s.equals("smaller") || s.endsWith("small")) {
            return Font.SIZE_SMALL;
        } else if (s.equals("larger") || s.endsWith("large")) {
            return Font.SIZE_LARGE;
        } else if (s.equals("medium") || n < 0) {
            return n < 0 && s.equals("medium") ? Font.SIZE_MEDIUM : -1;
        }
        for (int i = 0; i < UNITS.length; i++) {
            if (s.endsWith(UNITS[i])) {
                // Example: "120%" is 12000, at least 11001, so large; "0.8em" is 80, below 90, so
                // small.
                return n < SMALL[i] ? Font.SIZE_SMALL : n >= LARGE[i] ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            }
        }
        // A bare 0 counts as small; any other unitless number is unknown.
        return n == 0 ? Font.SIZE_SMALL : -1;
    }

    /** {top, bottom} x {width, style (1 solid, 0 other), colour}, -1 where unspecified; null without border properties. */
    static int[][] parseBorders(Hashtable d) {
        int[][] b = {{-1, -1, -1}, {-1, -1, -1}};
        boolean found = false;
        // border is handled before border-top and border-bottom, so side-specific values override
        // the general one.
        for (int side = 0; d != null && side < 3; side++) {
            String base = side == 0 ? "border" : side == 1 ? "border-top" : "border-bottom";
            Object v = d.get(base);
            if (v instanceof CssValue) {
                found = true;
                // Each token goes to the first column it parses as: "1px solid #ccc" gives width
                // 1, style 1, colour 0xCCCCCC.
                int[] cell = {2, -2, -1}; // a shorthand resets to medium, none, current colour
                Vector t = tokens(((CssValue) v).text);
                for (int i = 0; i < t.size(); i++) {
                    for (int col = 0, x; col < 3; col++) {
                        if ((x = cell(col, (String) t.elementAt(i))) != -3) {
                            cell[col] = x;
                            break;
                        }
                    }
                }
                for (int col = 0; col < 3; col++) {
                    // The general border fills both rows, border-top only row 0, border-bottom
                    // only row 1.
                    b[0][col] = side != 2 ? cell[col] : b[0][col];
                    b[1][col] = side != 1 ? cell[col] : b[1][col];
                }
            }
            for (int col = 0; col < 3; col++) {
                v = d.get(base + PARTS[col]);
                Vector t = tokens(v instanceof CssValue ? ((CssValue) v).text : null);
                for (int row = 0; row < 2 && t.size() > 0; row++) {
                    found = true;
                    // With three or more values in a general longhand the bottom row takes the
                    // third, as in "1px 2px 3px" giving top 1 and bottom 3; otherwise the first
                    // value is used.
                    int x = cell(col, (String) t.elementAt(side == 0 && row == 1 && t.size() > 2 ? 2 : 0));
                    if (x != -3 && (side == 0 || side == row + 1)) {
                        b[row][col] = x;
                    }
                }
            }
        }
        for (int row = 0; row < 2; row++) {
            // Since a shorthand starts with style none, "border: 1px red" ends with width 0 and
            // style -1.
            if (b[row][1] == -2) { // style none: no line
                b[row][0] = 0;
                b[row][1] = -1;
            }
        }
        return found ? b : null;
    }

    // One border token read as width in px, style (-2 none) or colour; -3 if it is not one
    private static int cell(int col, String s) {
        if (col == 1) {
            // Named styles other than solid, none and hidden map to 0.
            return s.equals("solid") ? 1 : s.equals("none") || s.equals("hidden") ? -2
                    : " dotted dashed double groove ridge inset outset ".indexOf(" " + s + " ") >= 0 ? 0 : -3;
        } else if (col == 2) {
            int c = parseColor(s);
            return c == -1 ? -3 : c;
        }
        int n = s.equals("thin") ? 100 : s.equals("medium") ? 200 : s.equals("thick") ? 300 : number(s);
        n = s.endsWith("em") ? n * 16 : n;
        // em counts as 16 px; positive widths under 1px round up to 1 and others truncate: "0.5px"
        // gives 1, "2.7px" 2, "1em" 16, "thin" 1.
        return n < 0 ? -3 : n > 0 && n < 100 ? 1 : n / 100;
    }
}
