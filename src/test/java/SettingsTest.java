/*
 * Drives the settings menus with simulated key presses and checks the resulting static state in
 * BrowserConfig and AppController. The tests cover a setting that survives a restart, fullscreen,
 * theme and rotation each switched and switched back, and page info, copy and paste, and clearing
 * history. menu(index) is also used by PreloadTest, and modalText() joins the texts of the open
 * modal page.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SettingsTest extends BrowserTest {
    /** Chooses the main menu item at this index. */
    static void menu(int index) {
        // Index 0 chooses the first item with no moves; each higher index adds one move between
        // opening the menu and choosing.
        Phone.key(-6);
        for (int i = 0; i < index; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    private static String modalText() {
        NavigationController nav = nav();
        // Fails early when no modal is up, before the reflective read.
        assertEquals(1, nav.modalState);
        StringBuffer sb = new StringBuffer();
        // modalPage is read by reflection. Its texts vector holds char arrays, each joined with a
        // trailing space.
        ImageCache box = (ImageCache) Phone.field(nav, "modalPage");
        for (int i = 0; i < box.texts.size(); i++) {
            sb.append(new String((char[]) box.texts.elementAt(i))).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void aChangedSettingIsKeptAfterARestart() {
        // menu(23) must set the navigation mode to 1 before the key presses that follow change the
        // setting.
        menu(23);
        assertEquals(1, nav().mode);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-6);
        // The key presses switched smoothScroll to false and returned the mode to 0.
        assertFalse(BrowserConfig.smoothScroll);
        assertEquals(0, nav().mode);
        // true is set in memory only, so the restart below shows whether false was saved.
        BrowserConfig.smoothScroll = true;
        Phone.restart();
        // After the restart the stored false is read back, proving the change was saved.
        assertFalse(BrowserConfig.smoothScroll);
        // Puts true back and saves it, so later tests start with the setting on.
        BrowserConfig.smoothScroll = true;
        BrowserConfig.saveSettings();
    }

    @Test
    public void fullscreenThemeAndRotationSwitchAndSwitchBack() {
        int top = AppController.contentTop;
        // Pressing '#' then '#' switches fullscreen on: content starts at 0 and uses the full
        // height. Pressing them again restores the old top.
        Phone.keys('#', '#');
        assertEquals(0, AppController.contentTop);
        assertEquals(AppController.fullHeight, AppController.contentHeight);
        Phone.keys('#', '#');
        assertEquals(top, AppController.contentTop);
        int background = AppController.backgroundColor;
        menu(18);
        // menu(18) gives theme 3 with a different background; choosing it again restores the
        // previous colour.
        assertEquals(3, Phone.app().theme);
        assertTrue(AppController.backgroundColor != background);
        menu(18);
        assertEquals(background, AppController.backgroundColor);
        int width = AppController.screenWidth;
        menu(26);
        int[] screen = Phone.screen();
        Image frame = (Image) Phone.field(KeyHandlingCanvas.class, "offscreenImage");
        int w = frame.getWidth(), h = frame.getHeight();
        // After rotation the full height equals the width before rotation, since the two
        // dimensions swap.
        assertEquals(AppController.fullHeight, width);
        int[] upright = new int[w * h], turned = new int[w * h];
        frame.getRGB(upright, 0, w, 0, 0, w, h);
        // This builds the expected screen by turning the w-by-h frame into an h-wide, w-tall
        // image. For example, with w=240 and h=320, turned pixel (0,0) takes upright row 319,
        // column 0, the bottom-left corner, which is a clockwise quarter turn.
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < h; x++) {
                turned[y * h + x] = upright[(h - 1 - x) * w + y];
            }
        }
        // The displayed pixels must equal the turned frame exactly.
        assertArrayEquals("the rotated frame fills the screen", turned, screen);
        menu(26);
        assertEquals(width, AppController.screenWidth);
    }

    @Test
    public void pageInfoCopyPasteAndClearHistory() {
        server.page("/one", "One", "<p>one</p>");
        server.page("/two", "Two", "<p><a href=\"/one\">copied words</a></p><form action=\"/one\"><input type=\"text\" name=\"t\"/></form>");
        open("/one");
        open("/two");
        menu(13);
        // The page info modal must show the address of the current page, /two.
        assertTrue(modalText().contains(server.url("/two")));
        Phone.key(-7);
        Phone.key(-2);
        Phone.keys('#', '8');
        Phone.key(-2);
        Phone.key(-5);
        Phone.command("Paste");
        // Paste fills the text box with the link text copied from /two.
        assertEquals("copied words", ((TextBox) Phone.current()).getString());
        Phone.command("OK");
        assertEquals(3, nav().items.size());
        Phone.keys('#', '0');
        Phone.command("Paste");
        assertTrue(((TextBox) Phone.current()).getString().contains("copied words"));
        Phone.command("Cancel");
        menu(14);
        assertEquals(1, nav().modalState);
        Phone.key(-6);
        // After clearing history only one item is left, and it is still the current page.
        assertEquals(1, nav().items.size());
        assertEquals("Two", title());
        assertNull(nav().getRightCommand());
    }
}
