/*
 * Two browser tests run against the local Server that BrowserTest provides. The first sets a
 * nonzero preloadMode, opens a page with three links, and checks three things: only the "Next
 * page" link is fetched ahead, the fetched page is kept in the navigation's namedItems, and
 * showing it makes no second request. The second test points settings[1] at /stats. It checks that
 * a refused upload (status 500) leaves AppController.totalBytesRead above zero, and that an
 * accepted one clears it and posts a "bytes=" body.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PreloadTest extends BrowserTest {
    @Test
    public void theNextPageLinkIsLoadedAheadAndOpenPreloadedLinkShowsIt() {
        // preloadMode is static and shared by every test in the run, so the finally block puts it
        // back to 0 even when an assertion fails.
        BrowserConfig.preloadMode = 1;
        try {
            server.page("/1", "Chapter 1", "<p><a href=\"/home\">Home</a> <a href=\"/2\">Next page</a> <a href=\"/about\">About us</a></p>");
            server.page("/2", "Chapter 2", "<p>two</p>");
            open("/1");
            Phone.waitFor("the preload", new Phone.Condition() {
                public boolean ok() {
                    // The page at /2 is never opened, so this one fetch can only come from the
                    // preload.
                    return server.to("/2").size() == 1;
                }
            });
            // Home and About us are never requested, so of the three links only the next-page link
            // was fetched ahead.
            assertEquals(0, server.to("/home").size() + server.to("/about").size());
            Phone.waitFor("the preloaded page", new Phone.Condition() {
                public boolean ok() {
                    // The private namedItems table is read by reflection. One entry means the
                    // preloaded page is stored and ready.
                    return ((java.util.Hashtable) Phone.field(nav(), "namedItems")).size() == 1;
                }
            });
            SettingsTest.menu(20);
            assertEquals("Chapter 2", title());
            // There is still exactly one request for /2 after Chapter 2 is shown, so it was
            // displayed from the preload rather than fetched again.
            assertEquals(1, server.to("/2").size());
        } finally {
            BrowserConfig.preloadMode = 0;
        }
    }

    @Test
    public void statisticsAreSentAndClearedOrKeptWhenRefused() {
        server.page("/p", "P", "<p>p</p>");
        // An empty body with status 500 makes the first statistics upload fail.
        server.answer("/stats", 500, "text/plain", new byte[0], null);
        BrowserConfig.settings[1] = server.url("/stats");
        // The record time is reset to 0 before each open, which the waits below rely on to see an
        // upload follow the page load.
        PageLoadTask.setLastRecordTime(0);
        open("/p");
        Phone.waitFor("the refused statistics", new Phone.Condition() {
            public boolean ok() {
                return server.to("/stats").size() == 1;
            }
        });
        Phone.waitFor("the sending to end", new Phone.Condition() {
            public boolean ok() {
                // This waits until the static sending flag is back to 0, so the refused upload has
                // fully finished before the counter is checked.
                return ((Byte) Phone.field(PageLoadTask.class, "sending")).byteValue() == 0;
            }
        });
        // The refused upload leaves the byte count in place.
        assertTrue(AppController.totalBytesRead > 0);
        server.answer("/stats", 200, "text/plain", new byte[0], null);
        PageLoadTask.setLastRecordTime(0);
        open("/p");
        Phone.waitFor("the statistics", new Phone.Condition() {
            public boolean ok() {
                // The second, accepted upload and the reset of the counter to 0 must both have
                // happened.
                return server.to("/stats").size() == 2 && AppController.totalBytesRead == 0;
            }
        });
        // The body must be "bytes=" followed by a positive count with no leading zero, such as
        // "bytes=2048"; "bytes=0" would not match.
        assertTrue(new String(server.to("/stats").get(1).body).matches("bytes=[1-9][0-9]*"));
    }
}
