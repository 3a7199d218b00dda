import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts WebClient and a local web server for each test. */
public abstract class BrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // MicroEmulator keeps the first JSR-75 root for the whole JVM: one folder, emptied before each test
    static final File files = new File(System.getProperty("java.io.tmpdir"), "webclient-fs-" + System.nanoTime());
    Server server;
    File rms;

    @Before
    public void startBrowser() throws Exception {
        server = new Server();
        // Fresh per test, and removed by the TemporaryFolder rule afterwards.
        rms = tmp.newFolder("rms");
        // Clears what earlier tests left in the shared folder, then recreates the "c" folder
        // before the phone starts.
        delete(files);
        new File(files, "c").mkdirs();
        Phone.start(rms, files);
    }

    /**
     * Children go first because a directory is only deleted once empty. A missing file is ignored.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    @After
    public void stopBrowser() {
        Phone.stop();
        server.stop();
    }

    static NavigationController nav() {
        return Phone.app().currentNavigation();
    }

    static ImageCache page() {
        return nav().getCurrentItem();
    }

    /** Enter URL (#0), type the address, OK; waits until the load has ended. */
    void open(String path) {
        Phone.keys('#', '0');
        TextBox box = (TextBox) Phone.current();
        box.setString(server.url(path));
        Phone.command("OK");
        waitLoaded();
    }

    static void waitLoaded() {
        Phone.waitFor("the load to end", new Phone.Condition() {
            public boolean ok() {
                // The load has ended once no task is pending.
                return nav().pendingTask == null;
            }
        });
    }

    static String title() {
        return StringUtil.decode(page().title);
    }

    /** The text of the page's text and link elements, joined by spaces. */
    static String text() {
        ImageCache p = page();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.texts.size(); i++) {
            // Each entry is a char array.
            sb.append(new String((char[]) p.texts.elementAt(i))).append(' ');
        }
        return sb.toString();
    }

    /** Index of the first element of this type (and sub type, if not -1), or -1. */
    static int element(int type, int sub) {
        ImageCache p = page();
        for (int i = 0; i < p.sizeCount; i++) {
            if (p.byteBufA[i] == type && (sub == -1 || p.byteBufB[i] == sub)) {
                return i;
            }
        }
        return -1;
    }

    static String message() {
        NavigationController nav = nav();
        // Returns null when no message is up, "" when one is up with no current item, and
        // otherwise "shown".
        return nav.modalState == 1 ? nav.getCurrentItem() == null ? "" : "shown" : null;
    }

    /** Fails unless the screen shows what painting the browser afresh draws. */
    static void assertDrawn() {
        // The screen is captured before the redraw, which runs on the event thread, and compared
        // after it.
        int[] shown = Phone.screen();
        Phone.onEventThread(new Runnable() {
            public void run() {
                Phone.app().requestRedraw();
            }
        });
        assertArrayEquals(shown, Phone.screen());
    }

    static void assertMessage(boolean shown) {
        assertEquals(shown, nav().modalState == 1);
    }
}
