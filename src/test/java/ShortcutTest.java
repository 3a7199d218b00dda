/*
 * Tests the key shortcut screen, reached through the main menu with simulated keys. bind() selects
 * an action and presses a key to assign it. The tests cover a binding that survives a restart and
 * works, Cancel versus Save and Reset as seen through KeyShortcutMenu.defaultKeyFor, and items run
 * from the main menu and from the popup menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShortcutTest extends BrowserTest {
    /** Main menu, up to Key Shortcuts (third from the end), and choose it. */
    private static void shortcutScreen() {
        Phone.key(-6);
        // Three upward moves from the top reach the item third from the end, which must open a
        // KeyShortcutMenu.
        Phone.keys(-1, -1, -1, -5);
        assertTrue(Phone.current() instanceof KeyShortcutMenu);
    }

    /** On the shortcut screen: select the action at this index and press a key. */
    private static void bind(int index, int key) {
        // One downward move per index, then the key press assigns that key to the selected action.
        for (int i = 0; i < index; i++) {
            Phone.key(-2);
        }
        Phone.key(key);
    }

    @Test
    public void aSwappedBindingIsSavedAndWorksAfterARestart() {
        server.page("/p", "P", "<p>p</p>");
        shortcutScreen();
        // Action 10 is bound to '0' and saved. After the restart, '0' reloads /p and '*' returns
        // to the start page.
        bind(10, '0');
        Phone.command("Save");
        Phone.restart();
        open("/p");
        Phone.key('0');
        waitLoaded();
        // Two fetches of /p: the open and the reload triggered by '0'.
        assertEquals(2, server.to("/p").size());
        Phone.key('*');
        assertEquals("WebClient", title());
    }

    @Test
    public void cancelKeepsTheSavedBindingsAndResetRestoresTheDefaults() {
        shortcutScreen();
        bind(10, '0');
        Phone.command("Save");
        // Waits until the browser screen is current again before opening the shortcut screen a
        // second time.
        Phone.waitFor("the browser", new Phone.Condition() {
            public boolean ok() {
                return Phone.current() == Phone.app();
            }
        });
        shortcutScreen();
        bind(1, '2');
        Phone.command("Cancel");
        // The swap saved earlier is kept ('0' maps to '*'), and the cancelled '2' binding for
        // action 1 was dropped ('1' is still '1').
        assertEquals('*', KeyShortcutMenu.defaultKeyFor('0', false));
        assertEquals('1', KeyShortcutMenu.defaultKeyFor('1', false));
        shortcutScreen();
        Phone.command("Reset");
        Phone.command("Cancel");
        // Reset takes effect even though Cancel follows: '0' and '*' are their own defaults again.
        assertEquals('0', KeyShortcutMenu.defaultKeyFor('0', false));
        assertEquals('*', KeyShortcutMenu.defaultKeyFor('*', false));
    }

    @Test
    public void theMainMenuAndTheShortcutMenuRunTheirItems() {
        server.page("/m", "Menu page", "<p><a href=\"/n\">next</a></p>");
        server.page("/n", "N", "<p>n</p>");
        open("/m");
        Phone.key(-6);
        // Seven downward moves choose the item that adds a bookmark, leaving rootPage.state at 0.
        Phone.keys(-2, -2, -2, -2, -2, -2, -2, -5);
        assertEquals(1, BrowserConfig.bookmarks.size());
        assertEquals(0, nav().rootPage.state);
        Phone.key(-2);
        // '1' opens the popup menu for the focused link; choosing its first item follows the link
        // to /n.
        Phone.key('1');
        assertSame(Phone.app().popupLink, nav().popupPage);
        assertEquals(1, nav().popupPage.state);
        Phone.key(-5);
        waitLoaded();
        assertEquals("N", title());
    }
}
