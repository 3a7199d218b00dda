/*
 * Checks that CSS from style attributes, style blocks and linked sheets reaches the laid-out page.
 * Each check opens a page served by the local server, finds a text element by how its text starts,
 * and reads values from that element's record. Colours and font flags come from the record in
 * outData. Horizontal position comes from shortBufA, and background colour comes from rowColors
 * through colorIndex.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class CssTest extends BrowserTest {
    /** The element whose text starts with this, its record being { colour, colour, font, text, slot }. */
    static int find(String text) {
        ImageCache p = page();
        // The page's streams are flushed before outData is read at the record offsets below.
        p.flushStreams();
        for (int i = 0; i < p.sizeCount; i++) {
            // Only type 0 elements are tried. In the record { colour, colour, font, text, slot },
            // each field is 4 bytes, so the text index sits at offset 12, the first colour at 0
            // and the font at 8.
            if (p.byteBufA[i] == 0 && new String((char[]) p.texts.elementAt(StringUtil.readInt(p.outData, p.intBufD[i] + 12))).startsWith(text)) {
                return i;
            }
        }
        // fail throws, so the return of -1 only satisfies the compiler.
        fail("no text " + text);
        return -1;
    }

    static int record(int e, int offset) {
        return StringUtil.readInt(page().outData, page().intBufD[e] + offset);
    }

    @Test
    public void styleAttributesBlocksAndLinkedSheetsReachTheLayout() {
        server.answer("/s.css", 200, "text/css", "#box { color: #123456 }".getBytes(), null);
        server.answer("/styled", 200, "application/xhtml+xml", (Server.XHTML + "<head><title>Styled</title><style>h1 { text-align: center; color: #ff0000 }"
                + " .note { font-size: large }</style><link rel=\"stylesheet\" type=\"text/css\" href=\"/s.css\"/>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"/missing.css\"/></head><body><h1>Title</h1>"
                + "<p style=\"color: #00ff00; background-color: #0000ff\">green on blue</p><p class=\"note\">big note</p>"
                + "<div id=\"box\">boxed</div><div align=\"center\">middle</div><p>after</p></body></html>").getBytes(), null);
        open("/styled");
        ImageCache p = page();
        int title = find("Title");
        assertEquals(0xff0000, record(title, 0));
        // The heading counts as centred when it starts more than 10 past LayoutRenderer.indent.
        assertTrue("centred", p.shortBufA[title] > LayoutRenderer.indent + 10);
        int green = find("green");
        assertEquals(0x00ff00, record(green, 0));
        // The background colour is found by looking up the element's colorIndex in rowColors.
        assertEquals(0x0000ff, p.rowColors[p.colorIndex[green]]);
        // Masking with SIZE_LARGE tests just that flag, whatever other bits the font word holds.
        assertEquals(Font.SIZE_LARGE, record(find("big"), 8) & Font.SIZE_LARGE);
        assertEquals(0x123456, record(find("boxed"), 0));
        assertTrue("centred", p.shortBufA[find("middle")] > LayoutRenderer.indent + 10);
        // The paragraph after the centred div is back near the indent, so align="center" ends
        // where its div ends.
        assertTrue("the centring ends with its block", p.shortBufA[find("after")] < LayoutRenderer.indent + 10);
    }
}
