/*
 * Loads pages from the local server through the address box and checks the result. The checks
 * cover the title and text, link targets resolved against the page URL, line wrapping, decoding by
 * the charset of the content type, and cookies sent by path and domain. They also cover error
 * messages that keep the last page, meta refresh, and stopping a slow load. The domain cookie test
 * drives CookieManager directly, without the phone.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class LoadTest extends BrowserTest {
    @Test
    public void pageLoadsWithTitleWrappedTextAndLinks() {
        server.page("/a", "Page A", "<h1>Heading</h1><p>Some text long enough to wrap over several lines on this small phone screen.</p>"
                + "<p><a href=\"/b\">first</a> <a href=\"c\">second</a></p>");
        open("/a");
        assertEquals("Page A", title());
        assertTrue(text().contains("Some text long enough"));
        int link = element(4, 0);
        // The first link's "/b" and the second link's relative "c", both on "/a", resolve to the
        // server's "/b" and "/c".
        assertEquals(server.url("/b"), NavigationController.readFields(page(), link)[0]);
        assertEquals(server.url("/c"), NavigationController.readFields(page(), link + 1)[0]);
        int paragraph = element(0, -1) + 1;
        // The element after the first type 0 one is the paragraph. A negative intBufA with intBufB
        // below it is what the test takes as proof of wrapping.
        assertTrue("the paragraph wraps", page().intBufA[paragraph] < 0 && page().intBufB[paragraph] < page().intBufA[paragraph]);
        // With a page loaded and nothing pending, the right soft key holds the empty command.
        assertEquals(Phone.app().emptyCommand, nav().getRightCommand());
    }

    @Test
    public void theCharsetOfTheContentTypeDecodesThePage() throws Exception {
        server.answer("/latin", 200, "application/xhtml+xml; charset=iso-8859-1",
                (Server.XHTML + "<head><title>Caf\u00e9</title></head><body><p>ok</p></body></html>").getBytes("ISO-8859-1"), null);
        open("/latin");
        assertEquals("Caf\u00e9", title());
    }

    @Test
    public void cookiesGoBackWhereDomainAndPathMatch() {
        // The cookie carries HttpOnly and SameSite besides Path=/app, and still has to be stored.
        server.answer("/app/set", 200, "application/xhtml+xml", (Server.XHTML + "<body><p>set</p></body></html>").getBytes(), "Set-Cookie: id=42; Path=/app; HttpOnly; SameSite=Lax");
        server.page("/app/next", "Next", "<p>next</p>");
        server.page("/other", "Other", "<p>other</p>");
        open("/app/set");
        open("/app/next");
        open("/other");
        assertEquals("id=42", server.to("/app/next").get(0).cookie);
        // /other lies outside Path=/app, so that request has no Cookie header at all.
        assertNull(server.to("/other").get(0).cookie);
    }

    @Test
    public void aDomainCookieGoesToTheDomainAndItsSubdomains() {
        CookieManager cookies = new CookieManager();
        Vector set = new Vector();
        set.addElement(cookies.parseSetCookie("id=7; Domain=example.com", "www.example.com"));
        cookies.storeCookies(set);
        assertEquals("id=7", cookies.getCookieHeader("example.com", "/"));
        assertEquals("id=7", cookies.getCookieHeader("a.example.com", "/"));
        assertEquals("", cookies.getCookieHeader("example.org", "/"));
    }

    @Test
    public void refusedDocumentsAndFailedRequestsGiveAMessageAndKeepThePage() {
        server.page("/good", "Good", "<p>good</p>");
        server.answer("/plain", 200, "text/html", "<html><body><p>plain</p></body></html>".getBytes(), null);
        open("/good");
        open("/plain");
        // The text/html answer is refused with a message, and the page titled "Good" stays
        // current.
        assertMessage(true);
        assertEquals("Good", title());
        // The -7 soft key dismisses the message.
        Phone.key(-7);
        assertMessage(false);
        open("/missing");
        assertMessage(true);
        Phone.key(-7);
        // With the server stopped the request fails, which also gives a message and keeps the last
        // good page.
        server.stop();
        open("/good");
        assertMessage(true);
        assertEquals("Good", title());
    }

    @Test
    public void metaRefreshLoadsItsTarget() {
        server.page("/wait", "Wait", "<p>wait</p>");
        server.answer("/wait", 200, "application/xhtml+xml", (Server.XHTML
                + "<head><title>Wait</title><meta http-equiv=\"refresh\" content=\"1;url=/target\"/></head><body><p>wait</p></body></html>").getBytes(), null);
        server.page("/target", "Target", "<p>here</p>");
        open("/wait");
        // content="1;url=/target" asks for /target after one second. The test expects the target's
        // title and exactly one request to /target.
        assertEquals("Target", title());
        List<Server.Request> hits = server.to("/target");
        assertEquals(1, hits.size());
    }

    @Test
    public void stopEndsALoadInProgress() {
        server.page("/slow", "Slow", "<p>slow</p>");
        // Answers are held back by 2000 so the load is still running when stop is pressed.
        server.delay = 2000;
        // These steps are the same as open but without waitLoaded, so the load stays pending.
        Phone.keys('#', '0');
        ((javax.microedition.lcdui.TextBox) Phone.current()).setString(server.url("/slow"));
        Phone.command("OK");
        assertTrue(nav().isModal());
        // During the load the right soft key is the back command, and -7 fires it to stop.
        assertSame(Phone.app().backCommand, nav().getRightCommand());
        Phone.key(-7);
        assertFalse(nav().isModal());
        assertNull(nav().pendingTask);
        Phone.sleep(2500);
        // The 2500 sleep outlasts the delay. The title is still the start page's "WebClient", so
        // the late answer is not shown.
        assertEquals("WebClient", title());
    }
}
