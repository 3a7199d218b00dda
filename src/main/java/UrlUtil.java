/**
 * Resolves relative URLs against a base URL and tells which URLs the loader can open. resolveUrl
 * first strips a meta-refresh "url=" prefix and its quotes. It then splits the base with schemeEnd
 * and indexOfAny into scheme, authority, path and query or fragment, builds the new path and
 * normalises it with removeDots. indexOfAny returns the string length when nothing matches, so
 * every substring it feeds stays in range.
 */
final class UrlUtil {
    // rel against the document URL base; "scheme:..." URLs (also ext:, t:) come back unchanged
    static final String resolveUrl(String base, String rel) {
        if (rel == null) {
            return null;
        }
        rel = rel.trim();
        // meta refresh content may give " url=x" or "url='x'"
        if (rel.length() >= 4 && rel.substring(0, 4).equalsIgnoreCase("url=")) {
            rel = rel.substring(4).trim();
            // Quotes are removed only when the last character matches the first, so "'a.html'"
            // becomes a.html.
            if (rel.length() >= 2 && (rel.charAt(0) == '\'' || rel.charAt(0) == '"') && rel.endsWith(rel.substring(0, 1))) {
                rel = rel.substring(1, rel.length() - 1);
            }
        }
        if (rel.length() == 0 || base == null || schemeEnd(rel) > 0) {
            return rel;
        }
        int colon = schemeEnd(base);
        if (rel.startsWith("//")) {
            return base.substring(0, colon + 1) + rel;
        }
        int pathStart = colon + 1;
        if (base.startsWith("//", pathStart)) {
            pathStart = indexOfAny(base, "/?#", pathStart + 2);
        }
        int pathEnd = indexOfAny(base, "?#", pathStart);
        char c = rel.charAt(0);
        if (c == '#') {
            return base.substring(0, indexOfAny(base, "#", pathEnd)) + rel;
        }
        if (c == '?') {
            return base.substring(0, pathEnd) + rel;
        }
        if (c != '/') {
            String dir = base.substring(pathStart, pathEnd);
            dir = dir.substring(0, dir.lastIndexOf('/') + 1);
            rel = (dir.length() == 0 && pathStart > colon + 1 ? "/" : dir) + rel;
        }
        int q = indexOfAny(rel, "?#", 0);
        // Dot segments are removed only before any ? or #, so "/b/../d?x" becomes "/d?x".
        return base.substring(0, pathStart) + removeDots(rel.substring(0, q)) + rel.substring(q);
    }

    static final boolean isSupported(String url) {
        if (url == null) {
            return false;
        }
        // Lower-casing makes the prefix checks case-insensitive.
        url = url.toLowerCase();
        // the loader opens HTTP; "t:slp:" names an in-page frame over HTTP
        return url.startsWith("http:") || url.startsWith("https:") || url.startsWith("t:slp:http");
    }

    // index of the ':' ending a leading scheme, else -1
    private static final int schemeEnd(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':') {
                return i > 0 ? i : -1;
            }
            // A digit cannot start a scheme, and any other character outside letters, digits, '+',
            // '-' and '.' means there is no scheme, so "a/b:c" gives -1.
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' && i > 0 || c == '+' || c == '-' || c == '.')) {
                return -1;
            }
        }
        return -1;
    }

    private static final int indexOfAny(String s, String chars, int from) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        // No match yields the length, which callers use directly as an end index.
        return s.length();
    }

    // RFC 3986 remove_dot_segments
    private static final String removeDots(String in) {
        StringBuffer out = new StringBuffer();
        while (in.length() > 0) {
            if (in.startsWith("../")) {
                in = in.substring(3);
            } else if (in.startsWith("./") || in.startsWith("/./")) {
                in = in.substring(2);
            } else if (in.equals("/.")) {
                in = "/";
            } else if (in.startsWith("/../") || in.equals("/..")) {
                in = in.length() == 3 ? "/" : in.substring(3);
                // Drops the last output segment together with its slash: output "/a/b" and input
                // "/../c" leave "/a" and then "/a/c".
                out.setLength(Math.max(0, out.toString().lastIndexOf('/')));
            } else if (in.equals(".") || in.equals("..")) {
                in = "";
            } else {
                // The search starts at 1 so that the leading slash moves with its segment.
                int k = in.indexOf('/', 1);
                if (k == -1) {
                    k = in.length();
                }
                out.append(in.substring(0, k));
                in = in.substring(k);
            }
        }
        return out.toString();
    }
}
