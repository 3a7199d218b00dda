/*
 * Starts the MIDlet with a new record store folder and no web server, then checks the start page.
 * It checks the page title, the types of its two boxes, the focus moving between them, and that
 * choosing Exit from the main menu ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        // Each test gets a new folder from TemporaryFolder, so no stored records carry over
        // between tests.
        Phone.start(tmp.newFolder("rms"), null);
    }

    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void startPageShowsItsBoxesTheFocusMovesAndMenuExitEnds() {
        NavigationController nav = Phone.app().currentNavigation();
        ImageCache page = nav.getCurrentItem();
        assertEquals("WebClient", StringUtil.decode(page.title));
        // shortBufE holds indexes into pendingList; the two entries it points at are the start
        // page's boxes.
        assertEquals("ext:uip", StringUtil.decode(((ListEntry) page.pendingList.elementAt(page.shortBufE[0])).typeBytes));
        assertEquals("keyword", StringUtil.decode(((ListEntry) page.pendingList.elementAt(page.shortBufE[1])).typeBytes));
        assertEquals(-120, page.byteBufB[0]);
        assertEquals(-120, page.byteBufB[1]);
        assertEquals(0, page.byteBufA[2]);
        assertEquals(Phone.app().homeCommand, nav.getLeftCommand());
        Phone.key(-2);
        assertEquals(0, page.mode);
        Phone.key(-2);
        assertEquals(1, page.mode);
        Phone.key(-6);
        // The menu key sets rootPage.state to 1. Two upward moves and a press then choose the exit
        // item.
        assertEquals(1, nav.rootPage.state);
        Phone.key(-1);
        Phone.key(-1);
        Phone.press(-5);
        // The MIDlet does not end within the key press, so the test polls until it is destroyed.
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean ok() {
                return Phone.destroyed();
            }
        });
    }
}
