/*
 * Moves between and within pages with keys and the pointer. The tests follow links, go through
 * history with 7, 9 and 0, jump with # 9, and follow an anchor link. They also tap, drag, and hold
 * the title bar, and reload a page that was released under memory pressure. settle waits for the
 * smooth scroll to reach its target, so each jump starts from rest.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NavigateTest extends BrowserTest {
    private void links() {
        server.page("/list", "List", "<p><a href=\"/one\">one</a></p><p><a href=\"two\">two</a></p>");
        server.page("/one", "One", "<p>one</p>");
        server.page("/two", "Two", "<p>two</p>");
        open("/list");
    }

    @Test
    public void keysFollowTheSecondLinkThenBackAndForward() {
        links();
        // Two -2 presses focus the second link, and fire follows it.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        waitLoaded();
        assertEquals("Two", title());
        // 7 goes back, 9 goes forward, and 0 returns to the start page titled "WebClient".
        Phone.key('7');
        assertEquals("List", title());
        Phone.key('9');
        assertEquals("Two", title());
        Phone.key('0');
        assertEquals("WebClient", title());
    }

    @Test
    public void poundNineJumpsToTheBottomAndBackAndALinkToAnAnchorScrollsToIt() {
        StringBuffer body = new StringBuffer("<p><a href=\"#end\">to the end</a></p>");
        for (int i = 0; i < 60; i++) {
            body.append("<p>line ").append(i).append("</p>");
        }
        server.page("/long", "Long", body.append("<p><a name=\"end\">end</a></p>").toString());
        open("/long");
        ImageCache p = page();
        Phone.key(-2);
        Phone.key(-5);
        // The anchor is on the same page, so it scrolls in place with no second request.
        assertEquals(1, server.to("/long").size());
        // The end anchor is at the bottom, so the target is the largest scroll: page height less
        // the content height.
        assertEquals(p.height - AppController.contentHeight, p.targetScrollY);
        settle(p);
        // # 9 toggles between top and bottom. The asserts show each jump from either end sends the
        // scroll to the other end.
        Phone.keys('#', '9');
        assertEquals(0, p.targetScrollY);
        settle(p);
        Phone.keys('#', '9');
        assertEquals(p.height - AppController.contentHeight, p.targetScrollY);
        settle(p);
        Phone.keys('#', '9');
        assertEquals(0, p.targetScrollY);
        // -4 from the top moves the scroll target down.
        Phone.key(-4);
        assertTrue(p.targetScrollY > 0);
    }

    @Test
    public void aTapOpensALinkAndADragScrolls() {
        links();
        ImageCache p = page();
        // The tap lands 2 pixels inside element 1. contentTop is added because layout y is counted
        // from the top of the content area. The tap focuses that link, so mode becomes 1.
        Phone.tap(p.shortBufA[1] + 2, p.intBufA[1] + AppController.contentTop + 2);
        assertEquals(1, p.mode);
        waitLoaded();
        assertEquals("Two", title());
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            body.append("<p>line ").append(i).append("</p>");
        }
        server.page("/long", "Long", body.toString());
        open("/long");
        // The drag goes from y 150 to 60 through the midpoint 105. A 90-pixel drag must move the
        // target at least 80.
        Phone.drag(50, 150, 50, 60);
        assertTrue(page().targetScrollY >= 80);
        // The press is held for one second on the title bar before release. These calls skip the
        // Phone helpers, so sync is called on its own afterwards.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(50, 5);
        Phone.sleep(1000);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(50, 5);
        Phone.sync();
        assertEquals("holding the title bar scrolls up", 0, page().targetScrollY);
        assertSame(Phone.app(), Phone.current());
        // A short tap on the same title bar opens the address TextBox.
        Phone.tap(50, 5);
        assertTrue(Phone.current() instanceof javax.microedition.lcdui.TextBox);
    }

    @Test
    public void aReleasedPageIsLoadedAgainWhenItComesBack() {
        links();
        Phone.key(-2);
        Phone.key(-5);
        waitLoaded();
        // The page just before the current one in the history.
        ImageCache list = (ImageCache) nav().items.elementAt(nav().selectedIndex - 1);
        Phone.app().onOutOfMemory();
        // Two out-of-memory calls leave the earlier page with status flag 2. Going back must then
        // fetch /list again, which makes two requests in all.
        Phone.app().onOutOfMemory();
        assertTrue(StringUtil.hasFlag(list.status, 2));
        Phone.key('7');
        waitLoaded();
        assertEquals("List", title());
        assertEquals(2, server.to("/list").size());
    }

    /** Waits for the smooth scroll to reach its target. */
    static void settle(final ImageCache p) {
        Phone.waitFor("the scroll to end", new Phone.Condition() {
            public boolean ok() {
                return p.scrollY == p.targetScrollY;
            }
        });
    }
}
