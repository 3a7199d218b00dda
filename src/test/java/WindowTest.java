/*
 * Tests multiple windows and the pages around them. Covered are a link opened in a background
 * window, switching and closing windows, stopping a window that is still loading its first page, a
 * bookmark kept across a restart, and the search box. Each test serves pages from the local
 * Server, drives the browser with key presses, and checks navStack, the shown title and the
 * requests the server recorded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class WindowTest extends BrowserTest {
    @Test
    public void aLinkOpensInTheBackgroundThenTheWindowsSwitchAndClose() {
        server.page("/home", "Home", "<p><a href=\"/other\">other</a></p>");
        server.page("/other", "Other", "<p>other</p>");
        open("/home");
        Phone.key(-2);
        Phone.keys('#', '1');
        Phone.waitFor("the background load", new Phone.Condition() {
            public boolean ok() {
                // The new window is element 1 of navStack; its pendingTask becomes null once the
                // background load has finished.
                return ((NavigationController) Phone.app().navStack.elementAt(1)).pendingTask == null;
            }
        });
        // Two windows now exist, but Home is still shown.
        assertEquals(2, Phone.app().navStack.size());
        assertEquals("Home", title());
        // '3' switches to the other window and '#' then '3' switches back.
        Phone.key('3');
        assertEquals("Other", title());
        Phone.keys('#', '3');
        assertEquals("Home", title());
        // '#' then '6' closes the current window, leaving the Other window shown.
        Phone.keys('#', '6');
        assertEquals(1, Phone.app().navStack.size());
        assertEquals("Other", title());
        // Closing the last window keeps it, so the count stays at 1.
        Phone.keys('#', '6');
        assertEquals(1, Phone.app().navStack.size());
    }

    @Test
    public void aWindowStillLoadingItsFirstPageCanBeStopped() {
        server.page("/home", "Home", "<p><a href=\"/other\">other</a></p>");
        server.page("/other", "Other", "<p>other</p>");
        open("/home");
        Phone.key(-2);
        // The 1500 ms delay keeps the new window loading when '3' switches to it, so it has no
        // items yet.
        server.delay = 1500;
        Phone.keys('#', '1');
        Phone.key('3');
        assertEquals(0, nav().items.size());
        Phone.waitFor("the switch", new Phone.Condition() {
            public boolean ok() {
                // Waits for the slide to finish before pressing the key that stops the load.
                return !nav().hasSlide();
            }
        });
        Phone.key(-7);
        // Stopping clears the pending task of the window.
        assertNull(nav().pendingTask);
    }

    @Test
    public void aBookmarkSurvivesARestartAndOpens() {
        server.page("/kept", "Kept page", "<p>kept</p>");
        open("/kept");
        // '#' then '4' saves a bookmark and '0' confirms; after the restart, '#' then '2' shows
        // the bookmark list.
        Phone.keys('#', '4');
        Phone.key('0');
        Phone.restart();
        Phone.keys('#', '2');
        // The first option of the first list entry carries the bookmark title as element 0.
        assertEquals("Kept page", ((Object[]) ((ListEntry) page().pendingList.elementAt(0)).options.elementAt(0))[0]);
        Phone.key(-2);
        Phone.key(-5);
        waitLoaded();
        assertEquals("Kept page", title());
        // Opening the bookmark fetches the page a second time.
        assertEquals(2, server.to("/kept").size());
    }

    @Test
    public void theSearchBoxSendsTheEncodedWordsToTheSearchAddress() {
        server.page("/find", "Results", "<p>results</p>");
        // The typed words are appended to settings[0]. For "mobile web & more", spaces become '+'
        // and '&' becomes %26.
        BrowserConfig.settings[0] = server.url("/find?q=");
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        ((TextBox) Phone.current()).setString("mobile web & more");
        Phone.command("OK");
        waitLoaded();
        assertEquals("Results", title());
        // The recorded uri keeps the query, so the full encoded search can be compared.
        assertEquals("/find?q=mobile+web+%26+more", server.to("/find").get(0).uri);
    }
}
