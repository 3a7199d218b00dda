/*
 * A full-screen browser canvas that owns a stack of top-level NavigationController windows, each
 * able to hold a child window for lists and settings. It lays out the title, window strip, content
 * and soft-key bands, paints the current window each frame, and passes keys and pointer input to
 * that window. Numbered events from menus and keys arrive at sendEvent, which turns them into
 * loads, window switches, bookmarks, file lists, settings and downloads. Page loads all funnel
 * through load(), which starts a PageLoadTask; form submission and text boxes end there too. The
 * static layout fields are shared with other classes and are valid only after computeLayout has
 * run.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// The browser's canvas: the windows, their painting, keys, pointer and the events they send.
public class AppController extends KeyHandlingCanvas implements CommandListener, Dispatcher.Listener, Runnable {
    /**
     * Layout values written only by computeLayout and kept static so other classes can read them;
     * renderFrame recomputes them whenever the frame size changes.
     */
    static int screenWidth, contentTop, contentHeight, contentWidth, fullHeight, titleBarHeight;
    static int viewX, viewY, viewTop, viewWidth, viewHeight;
    /**
     * Each band holds a { top, bottom } pair of y coordinates, and viewBounds holds x, y, width
     * and height of the inner view area.
     */
    static int[] titleBand = new int[2], tabBand = new int[2], softKeyBand = new int[2], viewBounds = new int[4];
    static int backgroundColor = 0xFFFFFF;
    /**
     * maxWidth is the content width less an indent on each side, set by computeLayout.
     */
    static int maxWidth, pendingLimit = 1024;
    /**
     * lastPaintTime is stamped at the end of every renderFrame.
     */
    static long lastPaintTime, totalBytesRead;
    /**
     * scrollBy stores the page's target scroll position in currentOffset and stops the title-bar
     * scroll timer once it equals previousOffset.
     */
    static int previousOffset, currentOffset;
    static String uipLabel, keywordLabel;
    /**
     * Images keyed by their target object; setImage refuses the placeholder image, so a lookup for
     * a failed image returns null.
     */
    private static Hashtable imageTable = new Hashtable();
    /**
     * At most one timer at a time: consumeTouch cancels any running one before scheduling a new
     * one, and cancelScroll stops it and clears the field.
     */
    private static Timer scrollTimer;

    // the main menu: events, or shortcut keys for actions without one
    private static final int[] menuEvents = { 1, 2, 5, 12, 11, 14, 4, 13, 28, 21, 22, 24, 30, 33, 34, -1010, -1011, -1012, 53, 61, 62, 44, 45, -100, 6, 3, 37 };

    /**
     * 147 colours built by setPalette for the current theme and read by index throughout painting.
     */
    int[] colors;
    /**
     * Emptied by setPalette, so no image from the previous palette is kept.
     */
    Image[] imageCache = new Image[10];
    Display display;
    /**
     * theme 3 is the night palette and screenMode 2 hides the title and soft-key bands; font and
     * titleFont are Font size and style flags used as font indexes for measuring and drawing text.
     */
    int theme, screenMode, fontSize, focusIndex = -1, font = Font.SIZE_SMALL, titleFont = Font.SIZE_SMALL | Font.STYLE_BOLD;
    int scrollBarWidth, paintTime;
    byte[] navOrder = { 9, 7, 5, 3, 1, 0, 2, 4, 6, 8 };
    /**
     * The top-level windows in strip order; current indexes this vector, and with more than one
     * entry the strip of windows is shown.
     */
    Vector navStack = new Vector();
    PageLoadTask pageTask;
    Page rootPage, popupDefault, popupLink, popupText;
    String untitled = "WebClient";
    /**
     * okCommand, confirmCommand and submitCommand carry the same label but are separate objects,
     * because commandAction tells commands apart by identity.
     */
    Command homeCommand, confirmCommand, closeCommand, menuCommand, backCommand, emptyCommand, openCommand, okCommand, cancelCommand,
            yesCommand, endCommand, helpCommand, reloadCommand, searchCommand, bookmarkCommand, submitCommand, clearCommand, cutCommand, copyCommand, pasteCommand;

    private WebClient midlet;
    /**
     * Index of the window in navStack that has focus; currentNavigation clamps it in case the
     * stack has shrunk.
     */
    private int current;
    /**
     * hashPending is set by a lone '#' so that the next key is read as a '#' shortcut; stripFocus
     * means the left and right keys move between windows instead of going to the page.
     */
    private boolean hashPending, stripFocus;
    /**
     * The built-in page built by showStartPage; several events skip or handle it specially, since
     * it has no real address.
     */
    private ImageCache startPage;
    private TaskQueueThread taskQueue;
    private Hashtable icons = new Hashtable();
    private static final int LIST_BOOKMARKS = 1, LIST_FILES = 2, LIST_SETTINGS = 3;
    /**
     * The open option list of a form select and the entry it edits; commandAction recognises the
     * list by comparing the displayable with choices.
     */
    private CommandList choices;
    private ListEntry choiceEntry;
    /**
     * Address of the last page started by preload; event 62 looks the page up under this address.
     */
    private String preloaded;
    /**
     * File path of the image being saved, kept so that onSuccess can name it.
     */
    private String saving;
    /**
     * The address and search boxes, kept so that commandAction can tell which box was submitted;
     * both are cleared once a box closes.
     */
    private TextBox urlBox, searchBox;
    /**
     * Shared by the cut, copy and paste commands of every text box and by the copy event 30.
     */
    private String clipboard = "";
    private String status;
    /**
     * statusTime lets updateStatus drop the status after three seconds; pressTime lets
     * consumeTouch tell a tap from a hold.
     */
    private long statusTime, pressTime;

    AppController(WebClient midlet) {
        // Registered first, because the static services, hasTouch among them (called by
        // computeLayout), read WebClient.app.
        WebClient.app = this;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        // Settings must be loaded before theme and screenMode are copied from them just below.
        BrowserConfig.loadSettings();
        this.setFullScreenMode(true);
        this.theme = BrowserConfig.theme;
        this.screenMode = BrowserConfig.screenMode;
        // The palette depends on theme, so it is built only after theme has been set.
        this.setPalette();
        this.homeCommand = new Command(WebClient.labels[0], Command.SCREEN, -1);
        this.emptyCommand = new Command(WebClient.labels[1], Command.BACK, 12);
        this.backCommand = new Command(WebClient.labels[3], Command.STOP, -1);
        this.closeCommand = new Command(WebClient.labels[4], Command.BACK, -1);
        this.menuCommand = new Command(WebClient.labels[5], Command.SCREEN, -1);
        this.confirmCommand = new Command(WebClient.labels[6], Command.OK, -1);
        this.okCommand = new Command(WebClient.labels[6], Command.OK, -1);
        this.cancelCommand = new Command(WebClient.labels[7], Command.CANCEL, -1);
        this.yesCommand = new Command(WebClient.labels[8], Command.OK, -1);
        this.openCommand = new Command(WebClient.labels[9], Command.SCREEN, -1);
        this.submitCommand = new Command(WebClient.labels[6], Command.OK, -1);
        this.clearCommand = new Command(WebClient.labels[15], Command.SCREEN, -1);
        this.cutCommand = new Command(WebClient.labels[16], Command.SCREEN, -1);
        this.copyCommand = new Command(WebClient.labels[17], Command.SCREEN, -1);
        this.pasteCommand = new Command(WebClient.labels[19], Command.SCREEN, -1);
        // Run before any Page is built, because computeLayout sets Page.width and the other layout
        // statics.
        this.computeLayout();
        // canRotate always returns true here, so every entry is used; otherwise the last one, the
        // rotate event 37, would be left out.
        Command[] items = new Command[canRotate() ? menuEvents.length : menuEvents.length - 1];
        for (int i = 0; i < items.length; ++i) {
            // WebClient.texts is read in step with menuEvents, and each command's priority
            // argument carries its event code.
            items[i] = new Command(WebClient.texts[i], Command.SCREEN, menuEvents[i]);
        }
        this.rootPage = new Page(items);
        // The three pop-up menus: for text, for links, and a default one; the codes are looked up
        // in menuEvents by menu().
        this.popupText = new Page(this.menu(new int[] { 12, 11, 14, 30, 13, 33 }));
        this.popupLink = new Page(this.menu(new int[] { 7, 28, 30, 13 }));
        this.popupDefault = new Page(this.menu(new int[] { 7, 30, 12 }));
        // The queue thread is started here; requestImage later adds work to it and wakes it.
        this.taskQueue = new TaskQueueThread(this);
        this.taskQueue.start();
        // The first window goes onto the stack before the start page is built, because the page is
        // inserted into it.
        NavigationController nav = new NavigationController(this);
        this.navStack.addElement(nav);
        this.showStartPage(nav);
    }

    // a pop-up menu of main menu actions; 7 is Open, which activates the focused element
    private Command[] menu(int[] events) {
        // For each code, k is the code's position in menuEvents and gives its label in
        // WebClient.texts; every code other than 7 must appear in menuEvents. Code 7 skips the
        // search through the short-circuit and takes labels[21]. For example, code 14 stops at k =
        // 5 and gets texts[5].
        Command[] items = new Command[events.length];
        for (int i = 0; i < events.length; ++i) {
            int k = 0;
            while (events[i] != 7 && menuEvents[k] != events[i]) {
                ++k;
            }
            items[i] = new Command(events[i] == 7 ? WebClient.labels[21] : WebClient.texts[k], Command.SCREEN, events[i]);
        }
        return items;
    }

    /**
     * Ends the current window's pending load through finishLoad and stops any title-bar scrolling.
     */
    final void stop() {
        NavigationController nav = this.currentNavigation();
        if (nav != null && nav.pendingTask != null) {
            nav.pendingTask.finishLoad();
        }
        cancelScroll();
    }

    // ---- palette and layout

    private void setPalette() {
        // Only theme 3 selects the night table; every other theme value uses the day table.
        boolean night = this.theme == 3;
        // Slots named in neither a pair table nor a gradient keep the value 0, which is black.
        int[] c = new int[147];
        // pairs of { index, colour }, then the gradients
        int[] day = { 0, 0x3468A8, 1, 0x1E3F6E, 2, 0x1C2A3C, 3, 0xF6F6F6, 4, 0x202020, 5, 0x707070, 6, 0xFFFFFF, 7, 0xFFFFFF, 8, 0xD6E4FF, 9,
                0x8CA8E0, 10, 0x2F6FD0, 11, 0xFFFFFF, 12, 0x2F6FD0, 13, 0x2A4466, 14, 0x8A8A8A, 15, 0xFFFFFF, 16, 0xFFFFFF, 18, 0x505860, 21,
                0x404040, 22, 0xE0E0E0, 23, 0x808080, 24, 0xD6E4FF, 38, 0x1C2A3C, 40, 0x8A8A8A, 42, 0x505050, 43, 0x000000, 44, 0xFFFFFF, 47,
                0x000000, 48, 0x0033CC, 76, 0xFFFFFF, 77, 0x000000, 78, 0x606060, 79, 0x000000, 80, 0x303030, 81, 0x303030, 118, 0x404040,
                125, 0xFFFFFF, 133, 0x808080, 134, 0x404040, 135, 0xA0A0A0, 136, 0x606060, 145, 0x4070C0, 146, 0x204080 };
        int[] dark = { 0, 0x2A2E36, 1, 0x16181C, 2, 0x0E1014, 3, 0x23262C, 4, 0xD8D8D8, 5, 0x505860, 6, 0xE8E8E8, 7, 0xD0D0D0, 8, 0x303848, 9,
                0x405070, 10, 0x3A6EB8, 11, 0xFFFFFF, 12, 0x3A6EB8, 13, 0x1E2228, 14, 0x707880, 15, 0xE8E8E8, 16, 0xC0C0C0, 18, 0x303840, 21,
                0xA0A0A0, 22, 0x303030, 23, 0x707070, 24, 0x303848, 38, 0x0E1014, 40, 0x606870, 42, 0x202428, 43, 0xE0E0E0, 44, 0x23262C, 47,
                0xC8C8C8, 48, 0x7FA8F0, 76, 0x2A2E36, 77, 0xFFFFFF, 78, 0xA0A0A0, 79, 0xFFFFFF, 80, 0xC0C0C0, 81, 0xC0C0C0, 118, 0x101010,
                125, 0xFFFFFF, 133, 0x404040, 134, 0x101010, 135, 0x606060, 136, 0x303030, 145, 0x4070C0, 146, 0x204080 };
        int[] pairs = night ? dark : day;
        // Each table is a flat list of index and colour pairs, so the loop steps by two.
        for (int i = 0; i < pairs.length; i += 2) {
            c[pairs[i]] = pairs[i + 1];
        }
        // light and deep are the end colours shared by several of the gradients below.
        int light = night ? 0x3A3E46 : 0xF0F4FA;
        int deep = night ? 0x1A1C20 : 0xC8D4E4;
        gradient(c, new int[] { 25, 26, 82, 83, 84, 85, 86, 87, 88, 89 }, light, deep);
        gradient(c, new int[] { 90, 91, 92, 93, 94, 95, 96, 97, 98, 99 }, night ? 0x505866 : 0xFFFFFF, light);
        gradient(c, new int[] { 137, 138, 139, 140, 141, 142, 143, 144 }, night ? 0x4A78C0 : 0xC8DCFF, night ? 0x2A4878 : 0x8CB0F0);
        gradient(c, new int[] { 74, 75 }, light, deep);
        gradient(c, new int[] { 119, 120, 121, 122, 123, 124 }, night ? 0x404448 : 0x6A7280, night ? 0x181A1C : 0x2A3038);
        gradient(c, new int[] { 19, 20, 126, 127, 128, 129 }, 0x7FB2F0, 0x1F5CB0);
        this.colors = c;
        backgroundColor = night ? 0x16181C : 0xFFFFFF;
        for (int i = 0; i < this.imageCache.length; ++i) {
            this.imageCache[i] = null;
        }
    }

    /**
     * Fills the listed slots with an even blend from `from` to `to`, one channel at a time (blue
     * at shift 0, green at 8, red at 16). The first slot gets `from` and the last gets `to`, with
     * n = count - 1 steps. For example, a channel that goes from 0x10 to 0x30 over three slots
     * gives 0x10, 0x20 and 0x30. Integer division truncates each step toward the start value.
     */
    private static void gradient(int[] c, int[] indexes, int from, int to) {
        int n = indexes.length - 1;
        for (int i = 0; i <= n; ++i) {
            int rgb = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 255;
                int b = (to >> shift) & 255;
                rgb |= (a + (b - a) * i / n) << shift;
            }
            c[indexes[i]] = rgb;
        }
    }

    private void computeLayout() {
        int w = this.frameWidth();
        int h = this.frameHeight();
        // One bar is a line of the current font plus 4 pixels; the title, window-strip and
        // soft-key bands all use this height.
        int bar = StringUtil.lineHeight(this.font) + 4;
        // In screen mode 2 the title and soft-key bands have zero height, so the content fills the
        // frame.
        boolean full = this.screenMode == 2;
        screenWidth = w;
        fullHeight = h;
        titleBand[0] = 0;
        titleBand[1] = full ? 0 : bar;
        tabBand[0] = tabBand[1] = titleBand[1];
        // The window strip only takes space when the title is shown and more than one window is
        // open. For example, with h = 320, bar = 18 and two windows: title 0–18, strip 18–36,
        // content from 36 to 302 (height 266), soft keys 302–320.
        if (!full && this.navStack.size() > 1) {
            tabBand[1] += bar;
        }
        contentTop = tabBand[1];
        softKeyBand[0] = full ? h : h - bar;
        softKeyBand[1] = h;
        contentHeight = softKeyBand[0] - contentTop;
        // A touch screen gets a wider scroll bar, and the content width is the frame width less
        // that bar.
        this.scrollBarWidth = hasTouch() ? 6 : 4;
        contentWidth = w - this.scrollBarWidth;
        titleBarHeight = bar;
        maxWidth = contentWidth - 2 * LayoutRenderer.indent;
        // Pop-up page width is three quarters of the frame, at least 120 and at most the frame
        // less 8. For example, w = 240 gives 180, and w = 128 gives min(120, max(120, 96)) = 120.
        Page.width = Math.min(w - 8, Math.max(120, w * 3 / 4));
        viewX = 8;
        viewWidth = w - 16;
        viewTop = contentTop + 10;
        // The view's content starts one title-font line plus 6 pixels below its top edge.
        viewY = viewTop + StringUtil.lineHeight(this.titleFont) + 6;
        viewHeight = contentHeight - 20;
        viewBounds[0] = viewX;
        viewBounds[1] = viewTop;
        viewBounds[2] = viewWidth;
        viewBounds[3] = viewHeight;
    }

    // ---- static services

    // every MIDP 2.0 phone can: KeyHandlingCanvas draws the rotated frame with a game Sprite
    static boolean canRotate() {
        return true;
    }

    static boolean hasTouch() {
        // Returns false before the controller is registered, so it cannot be relied on during the
        // earliest start-up.
        return WebClient.app != null && WebClient.app.hasPointerEvents();
    }

    static boolean isSlowDevice() {
        // paintTime is measured by renderFrame, so a device counts as slow once a frame has taken
        // more than 200 ms.
        return WebClient.app != null && WebClient.app.paintTime > 200;
    }

    static boolean needsMoreMemory(int level) {
        // A negative level means the default threshold of 64 KiB free heap.
        return Runtime.getRuntime().freeMemory() < (level < 0 ? 65536 : level);
    }

    static boolean isMemoryCritical(int level) {
        // A negative level means the default threshold of 32 KiB free heap, half of
        // needsMoreMemory's.
        return Runtime.getRuntime().freeMemory() < (level < 0 ? 32768 : level);
    }

    static void markTabsDirty() {
        if (WebClient.app != null) {
            // Sets the same dirty bit that updateStatus sets, asking for a redraw of the bars.
            WebClient.app.dirtyFlags |= 8;
        }
    }

    /**
     * Scrolls the focused window's current page by dy pixels and records the resulting target
     * position. When that position matches previousOffset, the title-bar scroll timer stops; with
     * no window or page it does nothing.
     */
    static void scrollBy(AppController owner, int dy) {
        NavigationController nav = owner.currentNavigation();
        ImageCache item = nav == null ? null : nav.getCurrentItem();
        if (item == null) {
            return;
        }
        nav.scrollBy(item, dy);
        currentOffset = item.targetScrollY;
        if (currentOffset == previousOffset) {
            cancelScroll();
        }
    }

    private static void cancelScroll() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    static void setImage(Object target, Image image) {
        // Null targets, null images and the placeholder image are all ignored.
        if (target != null && image != null && image != StringUtil.placeholderImage) {
            imageTable.put(target, image);
        }
    }

    static void clearCaches() {
        imageTable.clear();
    }

    static void reportError(int code) {
        // Only error code 3 triggers freeMemory; every other code is ignored here.
        if (code == 3 && WebClient.app != null) {
            WebClient.app.freeMemory();
        }
    }

    // ---- windows

    final NavigationController currentNavigation() {
        if (this.navStack.isEmpty()) {
            return null;
        }
        // The Math.min clamp keeps the index inside the stack after windows have closed.
        NavigationController nav = (NavigationController) this.navStack.elementAt(Math.min(this.current, this.navStack.size() - 1));
        // Keys and painting go to the innermost child window, such as an open list or settings
        // window, when there is one.
        NavigationController child = nav.getInnermostChild();
        return child != null ? child : nav;
    }

    // ---- painting

    final void refreshScreen() {
        this.requestRedraw();
    }

    final void repaintAll() {
        this.requestRedraw();
    }

    final void repaintNow() {
        this.repaintIfDirty();
    }

    final void updateStatus() {
        // A status message shows for three seconds; after that it is cleared and the bars are
        // marked for redraw.
        if (this.status != null && System.currentTimeMillis() - this.statusTime > 3000L) {
            this.status = null;
            this.dirtyFlags |= 8;
        }
    }

    final void setStatus(String text) {
        this.status = text;
        this.statusTime = System.currentTimeMillis();
        this.refreshScreen();
    }

    /**
     * Paints one frame in a fixed order: background, title and status, window strip, page content,
     * pop-ups, modal box, then the soft-key band. It times the frame for isSlowDevice. Dirty flags
     * are cleared at the start, so any flag raised while painting triggers one more repaint at the
     * end.
     */
    protected void renderFrame(GraphicsPainter gp) {
        long start = System.currentTimeMillis();
        // A change in frame size, for example after rotation, recomputes the layout before
        // anything is drawn.
        if (this.frameWidth() != screenWidth || this.frameHeight() != fullHeight) {
            this.computeLayout();
        }
        this.dirtyFlags = 0;
        Graphics g = gp.graphics;
        NavigationController nav = this.currentNavigation();
        gp.translate(0, 0);
        g.setClip(0, 0, screenWidth, fullHeight);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, fullHeight);
        // With no window, only the background is painted.
        if (nav == null) {
            return;
        }
        // contentTop is 0 in screen mode 2, so the title, status and window strip are skipped
        // there.
        if (contentTop > 0) {
            gp.paintGradient(new int[] { this.colors[0], this.colors[1] }, 0, 0, screenWidth, titleBand[1], false);
            nav.paintTitle(gp);
            g.setClip(0, 0, screenWidth, fullHeight);
            if (this.status != null) {
                g.setColor(this.colors[1]);
                // The status box sits at the right end of the title bar and is as wide as the text
                // plus 8 pixels.
                int w = StringUtil.fontWidth(this.font, this.status) + 8;
                g.fillRect(screenWidth - w, 0, w, titleBand[1]);
                gp.setColor(this.colors[6]);
                gp.setFontIndex(this.font);
                gp.drawText(this.status, 0, 0, screenWidth - 4, titleBand[1], 3, 2, false);
            }
            this.paintWindows(gp);
        }
        ImageCache item = nav.getCurrentItem();
        g.setClip(0, contentTop, screenWidth, contentHeight);
        if (item != null) {
            // The page's monitor is held while its slide or its content, scroll bar and selection
            // are painted.
            synchronized (item) {
                if (nav.hasSlide()) {
                    nav.paintSlide(gp);
                } else {
                    // Bit 2 of repaintFlags is set on the page whenever it is painted normally.
                    item.repaintFlags |= 2;
                    nav.paintScrollBar(gp);
                    g.setClip(0, contentTop, screenWidth, contentHeight);
                    nav.paintItemsSelection(gp);
                    gp.translate(0, 0);
                    nav.paintCurrentPage(gp);
                    nav.paintItemsList(gp);
                }
            }
        }
        gp.translate(0, 0);
        nav.paintPopup(gp);
        nav.paintPopupChild(gp);
        gp.translate(0, 0);
        nav.paintModalBox(gp);
        gp.translate(0, 0);
        g.setClip(0, 0, screenWidth, fullHeight);
        // The soft-key band gets its fill colour only outside screen mode 2, where it has no
        // height anyway.
        if (this.screenMode != 2) {
            g.setColor(this.colors[2]);
            g.fillRect(0, softKeyBand[0], screenWidth, softKeyBand[1] - softKeyBand[0]);
        }
        nav.paintBottomBar(gp);
        lastPaintTime = System.currentTimeMillis();
        // Feeds isSlowDevice.
        this.paintTime = (int) (lastPaintTime - start);
        if (this.dirtyFlags != 0) {
            this.repaint();
        }
    }

    // the strip of open windows, between the title and the page
    private void paintWindows(GraphicsPainter gp) {
        int n = this.navStack.size();
        // Returns when the strip has no height or fewer than two windows are open.
        if (tabBand[1] <= tabBand[0] || n < 2) {
            return;
        }
        Graphics g = gp.graphics;
        int h = tabBand[1] - tabBand[0];
        g.setColor(this.colors[13]);
        g.fillRect(0, tabBand[0], screenWidth, h);
        // Each window gets an equal cell, so 240 pixels across 3 windows gives cells of 80 pixels;
        // the cell of the current window is filled, brighter while the strip has focus.
        int w = screenWidth / n;
        for (int i = 0; i < n; ++i) {
            ImageCache page = ((NavigationController) this.navStack.elementAt(i)).getCurrentItem();
            if (i == this.current) {
                g.setColor(this.stripFocus ? this.colors[10] : this.colors[1]);
                g.fillRect(i * w + 1, tabBand[0] + 1, w - 2, h - 2);
            }
            // A window with no page title shows the untitled label instead.
            String title = page == null || page.title == null ? this.untitled : StringUtil.decode(page.title);
            gp.setColor(this.colors[16]);
            gp.setFontIndex(this.font);
            gp.drawText(StringUtil.clipText(title, w - 6, this.font, null), i * w + 3, tabBand[0], w - 6, h, 1, 2, true);
        }
    }

    final void paintHeader(GraphicsPainter gp, int width, int height, int x, int y, boolean flag) {
        gp.translate(0, 0);
        // The gradient uses the same two title colours as the title bar.
        gp.paintGradient(new int[] { this.colors[0], this.colors[1] }, x, y, width, height, false);
        gp.setColor(this.colors[5]);
        // the box's clip, set by paintModalBox, is its whole height
        gp.drawRect(x, y, width - 1, gp.graphics.getClipHeight() - 1);
    }

    // ---- keys and pointer

    protected void onKeyDown(int key) {
        // Handles a pressed key in stages: the -10000 key code, then the window strip, then a '#'
        // prefix, and finally a shortcut lookup and dispatch to the focused window.
        NavigationController nav = this.currentNavigation();
        if (nav == null) {
            return;
        }
        // Key code -10000 sends event 12, which moves one step back in history.
        if (key == -10000) {
            this.sendEvent((byte) 12);
            return;
        }
        // While the strip has focus, left and right switch windows, and down or fire hands focus
        // back to the page.
        if (this.stripFocus && (key == LEFT || key == RIGHT || key == DOWN || key == FIRE)) {
            if (key == LEFT || key == RIGHT) {
                this.switchWindow(key == RIGHT ? 1 : -1);
            } else {
                this.stripFocus = false;
            }
            this.refreshScreen();
            return;
        }
        this.stripFocus = false;
        // A first '#' only arms the prefix; the next key is then looked up with hashPending true.
        // So '#' followed by '5' asks defaultKeyFor for '5' as a '#' shortcut.
        if (key == '#' && !this.hashPending) {
            this.hashPending = true;
            return;
        }
        short code = KeyShortcutMenu.defaultKeyFor(key, this.hashPending);
        this.hashPending = false;
        // -9999 from defaultKeyFor means there is no shortcut, so the raw key code goes to the
        // window.
        nav.dispatchCommand(code == -9999 ? key : code, 0);
        this.repaintIfDirty();
    }

    protected void onKeyRepeat(int key) {
        // Only the arrow keys and their digit equivalents 2, 8, 4 and 6 repeat, and not while a
        // '#' prefix waits.
        if (!this.hashPending && (key == UP || key == DOWN || key == LEFT || key == RIGHT || key == '2' || key == '8' || key == '4' || key == '6')) {
            this.onKeyDown(key);
        }
    }

    protected void onPointerPressed(int x, int y) {
        NavigationController nav = this.currentNavigation();
        if (nav != null) {
            nav.onPointerPressed(x, y);
        }
    }

    protected void onPointerReleased(int x, int y) {
        NavigationController nav = this.currentNavigation();
        if (nav != null) {
            nav.onPointerReleased(x, y);
        }
        // Releasing the pointer also stops any title-bar scroll started by consumeTouch.
        cancelScroll();
    }

    protected void onPointerDragged(int x, int y) {
        NavigationController nav = this.currentNavigation();
        if (nav != null) {
            nav.onPointerDragged(x, y);
        }
    }

    // the title bar: a tap enters an address, holding it scrolls the page up
    final boolean consumeTouch(int x, int y, int phase) {
        // Only touches inside the title band count, and there is no title band in screen mode 2
        // (contentTop is 0); returning false leaves the touch to the caller.
        if (y >= titleBand[1] || contentTop == 0) {
            return false;
        }
        // Phase 0 is the press: a timer then runs RefreshTask after 600 ms and every 200 ms after
        // that, for as long as the hold lasts.
        if (phase == 0) {
            cancelScroll();
            this.pressTime = System.currentTimeMillis();
            scrollTimer = new Timer();
            scrollTimer.schedule(new RefreshTask(this), 600L, 200L);
        } else if (System.currentTimeMillis() - this.pressTime < 600L) {
            cancelScroll();
            this.sendEvent((byte) 2);
        }
        return true;
    }

    final void selectTabAt(int x) {
        int n = this.navStack.size();
        if (n > 1) {
            // x * n / screenWidth is the index of the tapped cell, and the step from current to
            // that index goes to switchWindow. For example, x = 170 with 3 windows over 240 pixels
            // gives cell 2, so the step is 2 - current.
            this.switchWindow(x * n / screenWidth - this.current);
        }
    }

    // ---- events

    final void sendEvent(byte event) {
        this.sendEvent(event, (byte) 0, null);
    }

    final void sendEvent(byte event, boolean flag) {
        // Event 8 without the flag moves focus to the window strip instead of being dispatched.
        if (event == 8 && !flag) {
            this.stripFocus = true;
            this.refreshScreen();
            return;
        }
        this.sendEvent(event, (byte) 0, null);
    }

    /**
     * Carries out one numbered event against the focused window and its current page, then
     * refreshes the screen. Events 3, 6 and 33 return early and skip that refresh. Event 3 leaves
     * the app, event 6 shows another screen, and event 33 has already refreshed through showText.
     * Codes not listed fall through to a plain refresh.
     */
    final void sendEvent(byte event, byte arg, Object data) {
        NavigationController nav = this.currentNavigation();
        if (nav == null) {
            return;
        }
        ImageCache item = nav.getCurrentItem();
        switch (event) {
        case 1:
            // Event 1 shows the start page unless it is already the current page.
            if (item != this.startPage) {
                nav.insertItem(this.startPage, true);
            }
            break;
        case 2:
            this.urlBox = this.textBox(WebClient.labels[11], item == null || item == this.startPage || item.name == null ? "http://" : item.name);
            break;
        case 3:
            this.midlet.exit();
            return;
        case 5:
            this.searchBox = this.textBox(WebClient.labels[10], "");
            break;
        case 6:
            this.display.setCurrent(new KeyShortcutMenu(this.display, this));
            return;
        case 7:
            // Event 7 activates the focused element by dispatching command 8 to the window.
            nav.dispatchCommand(8, 0);
            break;
        case 11:
            nav.navigate((byte) 1);
            break;
        case 12:
            nav.navigate((byte) -1);
            break;
        case 14:
            // Event 14 reloads the current page; markScroll runs first, and the page itself is
            // passed as the one being replaced.
            if (item != null && item != this.startPage && item.name != null) {
                NavigationController.markScroll(item);
                this.load(nav, item.name, null, null, item);
            }
            break;
        case 102:
            nav.showPopupFor(item, null);
            break;
        case 4:
            this.openList((byte) 9, WebClient.messages[1], null, LIST_BOOKMARKS, null);
            break;
        case 13:
            if (item != null && item.name != null && item != this.startPage) {
                // A bookmark is stored as { title, or the address when there is no title, address
                // } and saved at once.
                BrowserConfig.bookmarks.addElement(new String[] { item.title == null ? item.name : StringUtil.decode(item.title), item.name });
                BrowserConfig.saveSettings();
                this.setStatus(WebClient.messageTexts[4]);
            }
            break;
        case 21:
        case 22:
            this.switchWindow(event == 21 ? 1 : -1);
            break;
        case 24:
            this.closeWindow(nav);
            break;
        // Event 28 opens the focused element's address in a new window behind the current one, so
        // current does not change. The layout is recomputed because the window strip may now need
        // space.
        case 28: {
            Object[] fields = item == null ? null : nav.readFieldsOf(item);
            if (fields != null && fields[0] != null && UrlUtil.isSupported((String) fields[0])) {
                NavigationController background = new NavigationController(this);
                this.navStack.addElement(background);
                this.computeLayout();
                this.load(background, (String) fields[0], null, null, null);
            }
            break;
        }
        case 30: {
            String text = item == null ? null : nav.getPlainText(item);
            // Copies the page's plain text, or its first line when that text is blank.
            this.clipboard = StringUtil.isBlank(text) ? (item == null ? "" : nav.getFirstLine(item)) : text;
            this.setStatus(WebClient.messageTexts[7]);
            break;
        }
        case 33:
            if (item != null) {
                this.showText((item.title == null ? this.untitled : StringUtil.decode(item.title)) + ". " + WebClient.messageTexts[8] + item.name + ". "
                        + WebClient.messageTexts[9] + Math.max(0, item.maxSize) + " B");
            }
            return;
        case 34:
            // Event 34 collapses the window and rebuilds its commands only when startDialog
            // returns false.
            if (!nav.startDialog(event, arg, data)) {
                nav.collapseAll();
                nav.refreshCommands();
            }
            break;
        case 37:
            // rotated is toggled, and relayout recomputes the bands and reflows every page of
            // every window.
            this.rotated = !this.rotated;
            this.relayout();
            break;
        case 44:
            this.openList((byte) 9, WebClient.labels[31], null, LIST_FILES, "");
            break;
        case 45:
            this.openList((byte) 9, WebClient.messages[2], null, LIST_FILES, this.downloadFolder());
            break;
        case 53:
            // Event 53 toggles between theme 0 and the night theme 3, rebuilds the palette and
            // saves the choice.
            this.theme = BrowserConfig.theme = this.theme == 3 ? 0 : 3;
            this.setPalette();
            BrowserConfig.saveSettings();
            break;
        case 61:
            this.saveImage(nav, item);
            break;
        case 62: {
            // Event 62 takes the page that preload stored under its address out of the window and
            // shows it; without one, a message is shown.
            ImageCache page = this.preloaded == null ? null : nav.removeItem(this.preloaded, null);
            if (page != null) {
                nav.insertItem(page, true);
            } else {
                this.showText(WebClient.messageTexts[6]);
            }
            break;
        }
        case 99:
            // Events 99 and 100 carry the list page or settings page they refer to in data.
            this.listChosen(nav, (ImageCache) data);
            break;
        case 100:
            this.applySettings((ImageCache) data);
            break;
        case -100:
            this.openSettings();
            break;
        case -120:
            // the bookmark chosen for deletion
            if (!nav.startDialog(event, arg, data)) {
                // The Integer in data is the bookmark's index; the list window is closed and a
                // fresh list is built, so that rows and indexes match again.
                BrowserConfig.bookmarks.removeElementAt(((Integer) data).intValue());
                BrowserConfig.saveSettings();
                nav.dispose();
                this.openList((byte) 9, WebClient.messages[1], null, LIST_BOOKMARKS, null);
            }
            break;
        case -127:
            // a download: { file url, bytes }, saved once confirmed
            if (!nav.startDialog(event, arg, data)) {
                Object[] file = (Object[]) data;
                // The name and bytes are handed over through StringUtil's static fields, which
                // run() and the thread it starts work from.
                StringUtil.pendingName = (String) file[0];
                StringUtil.pendingData = (byte[]) file[1];
                // written once the confirm box has closed, so that its message can show
                this.display.callSerially(this);
            }
            break;
        default:
            break;
        }
        this.refreshScreen();
    }

    private TextBox textBox(String title, String text) {
        // Capacity is at least 1024 characters, or more if the initial text is longer, so a long
        // address still fits.
        TextBox box = new TextBox(title, text, Math.max(1024, text.length()), TextField.ANY);
        box.addCommand(this.submitCommand);
        box.addCommand(this.cancelCommand);
        box.addCommand(this.clearCommand);
        box.addCommand(this.cutCommand);
        box.addCommand(this.copyCommand);
        box.addCommand(this.pasteCommand);
        box.setCommandListener(this);
        this.display.setCurrent(box);
        return box;
    }

    /**
     * Handles commands from the select option list and from every text box. For the list, OK
     * writes the choice back to the entry and any other command discards it. For a text box,
     * clear, cut, copy and paste act in place; any other command returns to the canvas, and submit
     * uses the text according to which box it came from.
     */
    public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        NavigationController nav = this.currentNavigation();
        if (d == this.choices) {
            ListEntry entry = this.choiceEntry;
            // Picking a row in an implicit list arrives as SELECT_COMMAND and is treated as the
            // list's default command.
            if (c == javax.microedition.lcdui.List.SELECT_COMMAND) {
                c = this.choices.defaultCommand;
            }
            for (int k = 0; c == this.okCommand && k < entry.options.size(); ++k) {
                // A multiple list stores 1 or 0 for each row in current; a single list stores the
                // selected index in current[0], the same value on every pass of the loop.
                if (entry.params[0] != 0) {
                    entry.current[k] = (short) (this.choices.isSelected(k) ? 1 : 0);
                } else {
                    entry.current[0] = (short) this.choices.getSelectedIndex();
                }
            }
            this.choices = null;
            this.display.setCurrent(this);
            this.refreshScreen();
            return;
        }
        if (d instanceof TextBox) {
            TextBox box = (TextBox) d;
            String text = box.getString();
            if (c == this.clearCommand) {
                box.setString("");
                return;
            } else if (c == this.copyCommand || c == this.cutCommand) {
                this.clipboard = text;
                if (c == this.cutCommand) {
                    box.setString("");
                }
                return;
            } else if (c == this.pasteCommand) {
                box.insert(this.clipboard, box.getCaretPosition());
                return;
            }
            // Any remaining command, submit or cancel, closes the box and returns to the canvas.
            this.display.setCurrent(this);
            if (c == this.submitCommand && nav != null) {
                if (box == this.urlBox) {
                    this.load(nav, text.indexOf("://") == -1 ? "http://" + text : text, null, null, null);
                } else if (box == this.searchBox) {
                    // The search address is settings[0] with the URL-encoded query appended.
                    this.load(nav, BrowserConfig.settings[0] + StringUtil.urlEncode(text, null), null, null, null);
                } else {
                    // A box that is neither the address box nor the search box is a form field
                    // editor, so its text goes back to the focused field.
                    nav.setFieldText(text);
                }
            }
            this.urlBox = this.searchBox = null;
            this.refreshScreen();
        }
    }

    final void showMessage(String text, Displayable next) {
        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(null, text, null, null);
        // The alert closes after 1.5 seconds, and the display then moves on to next.
        alert.setTimeout(1500);
        this.display.setCurrent(alert, next);
    }

    // a message box over the current window
    final void showText(String text) {
        NavigationController nav = this.currentNavigation();
        if (nav != null) {
            nav.showMessageParts(new String[] { text }, 0);
            this.refreshScreen();
        }
    }

    /**
     * Lays out each non-null part as its own line of text on item, at the width of the view; style
     * is not read here.
     */
    final void createOptions(ImageCache item, String[] parts, int style) {
        LayoutRenderer renderer = LayoutRenderer.create(item, true);
        renderer.width = viewWidth;
        renderer.initLayout(256, 4);
        for (int i = 0; parts != null && i < parts.length; ++i) {
            if (parts[i] != null) {
                renderer.addText(parts[i].toCharArray(), -1, 0);
                renderer.newLine();
            }
        }
        renderer.release();
    }

    // ---- pages

    private void showStartPage(NavigationController nav) {
        // Builds the start page from the bundled start.html resource, parsed into a new page that
        // is inserted into the first window without an animated step.
        ImageCache page = new ImageCache();
        page.nextId = 999;
        page.pendingFlag = 1;
        page.setName("about:start");
        LayoutRenderer renderer = LayoutRenderer.create(page, true);
        HtmlPageParser parser = new HtmlPageParser(this, null, page, nav, renderer);
        parser.baseUrl = page.name;
        parser.formData = new FormDataWriter();
        // Any failure while reading or parsing is swallowed, so start-up goes on with whatever the
        // parser produced.
        try {
            InputStream in = this.getClass().getResourceAsStream("/start.html");
            parser.parse(in);
            in.close();
        } catch (Exception e) {
        }
        parser.dispose();
        this.startPage = page;
        nav.insertItem(page, false);
    }

    // loads url into nav's history; replaces stands for a page of the history loaded again
    final void load(NavigationController nav, String url, byte[] body, String type, ImageCache replaces) {
        // Any "about:" address shows the built-in start page instead of loading.
        if (url.startsWith("about:")) {
            this.sendEvent((byte) 1);
            return;
        }
        // The task is attached to the window and the window is put in state 1, with the address
        // and zero progress in the title, before the task starts.
        PageLoadTask task = new PageLoadTask(this, nav, url, body, type, replaces);
        nav.setTask(task);
        nav.setState(1);
        nav.setTitleProgress(url, 0, 1);
        task.start();
        this.refreshScreen();
    }

    /**
     * Opens an address from a link in three ways, trying each in turn. An anchor on the page
     * already shown is scrolled to. A page the window already holds under that address is shown
     * again. Anything else is loaded. A null address does nothing.
     */
    final void openLinkTo(NavigationController nav, String url, Object unused, int target, Object extra) {
        ImageCache item = nav.getCurrentItem();
        if (url == null) {
            return;
        }
        if (url.startsWith("t:slp:")) {
            // The six-character "t:slp:" prefix is removed before the address is used.
            url = url.substring(6);
        }
        int hash = url.indexOf('#');
        // The part before '#' is compared with the current address minus its own fragment. For
        // example, "page#top" on "page#x" matches, and "#top" is then looked up among the page's
        // anchors.
        if (hash != -1 && item != null && item.name != null && url.substring(0, hash).equals(StringUtil.split(item.name, "#")[0])) {
            Object y = item.resources.get(url.substring(hash));
            if (y != null) {
                nav.scrollTo(item, ((Integer) y).intValue());
                this.refreshScreen();
            }
            // A same-page link returns here even when the anchor is not found, so nothing is
            // loaded.
            return;
        }
        // A page the window already holds under this address, for example one that preload
        // fetched, is reused instead of being fetched again.
        ImageCache ready = nav.removeItem(url, null);
        if (ready != null) {
            nav.insertItem(ready, true);
            this.refreshScreen();
            return;
        }
        this.load(nav, url, null, null, null);
    }

    // loads the link most like a "next page" ahead, kept by the window under its address
    final void preload(NavigationController nav, String url) {
        PageLoadTask task = new PageLoadTask(this, nav, url, null, null, null);
        // The task runs as a preload, and the address is remembered for event 62.
        task.preload = true;
        this.preloaded = url;
        task.start();
    }

    final void openItem(ImageCache item) {
        NavigationController nav = this.currentNavigation();
        // Reopening a page other than the start page reloads its descriptor's address in place of
        // the page.
        if (item == this.startPage) {
            // the built-in page is never released
            item.status &= ~2;
        } else if (nav != null && item != null && item.descriptor != null) {
            this.load(nav, item.descriptor.name, null, null, item);
        }
    }

    // ---- forms

    // submits the form of the focused control: GET, POST urlencoded or multipart
    final void submitForm(Object unused, ImageCache item, int flag) {
        // Collects the name and value pairs of the focused control's form and sends them. With a
        // multipart encoding they go as a multipart body, with form kind 1 as a urlencoded body,
        // and otherwise as a GET query that replaces the address's query.
        NavigationController nav = this.currentNavigation();
        if (nav == null || item == null || item.mode < 0 || item.pendingList == null) {
            return;
        }
        // The focused element is the trigger, and its group is the index of its form's entry in
        // pendingList; a negative group means the element is outside any form.
        ListEntry trigger = (ListEntry) item.pendingList.elementAt(item.shortBufE[item.mode]);
        int group = trigger.group;
        if (group < 0) {
            return;
        }
        ListEntry form = (ListEntry) item.pendingList.elementAt(group);
        // In the form entry, typeBytes holds the action, value the charset, and params the
        // encoding type; an empty charset falls back to the page's "charset" resource.
        String action = StringUtil.decode(form.typeBytes);
        String charset = StringUtil.decode(form.value);
        if (charset.length() == 0 && item.resources.get("charset") != null) {
            charset = (String) item.resources.get("charset");
        }
        Vector fields = new Vector();
        for (int j = group + 1; j < item.pendingList.size(); ++j) {
            ListEntry e = (ListEntry) item.pendingList.elementAt(j);
            String name = StringUtil.decode(e.typeBytes);
            // Only entries after the form entry, in its group, with code 12 and a non-empty name,
            // give fields.
            if (e.group != group || e.code != 12 || name.length() == 0) {
                continue;
            }
            switch (e.kind) {
            // Kinds 2 and 3 count only when checked, and kinds 4 and 9 only when they are the
            // trigger.
            case 2:
            case 3:
                if (e.checked) {
                    fields.addElement(new String[] { name, StringUtil.decode(e.value) });
                }
                break;
            case 4:
            case 9:
                if (e == trigger) {
                    fields.addElement(new String[] { name, StringUtil.decode(e.value) });
                }
                break;
            case 8:
                if (e == trigger) {
                    // Kind 8, when it is the trigger, sends name.x and name.y, both set to 0.
                    fields.addElement(new String[] { name + ".x", "0" });
                    fields.addElement(new String[] { name + ".y", "0" });
                }
                break;
            case 7:
                fields.addElement(new String[] { name, StringUtil.decode(e.value) });
                break;
            case 14:
                for (int k = 0; k < e.options.size(); ++k) {
                    // Kind 14: a single-choice entry sends the option at current[0], and a
                    // multiple one sends each option marked 1. An empty option value falls back to
                    // the option's text.
                    if (e.params[0] == 0 ? e.current[0] == k : e.current[k] == 1) {
                        Object[] option = (Object[]) e.options.elementAt(k);
                        String value = StringUtil.decode((byte[]) option[1]);
                        fields.addElement(new String[] { name, value.length() == 0 && option[0] != null ? (String) option[0] : value });
                    }
                }
                break;
            case 6:
                // the path of the picked file, the only value uploaded as a file
                fields.addElement(new String[] { name, e.label == null ? "" : e.label, "file" });
                break;
            case 0:
            case 1:
            case 18:
                fields.addElement(new String[] { name, e.label == null ? "" : e.label });
                break;
            default:
                break;
            }
        }
        // Extra pairs stored in the page's "ucf" writer are sent after the form's own fields.
        FormDataWriter ucf = (FormDataWriter) item.resources.get("ucf");
        for (int k = 0; ucf != null && k < ucf.values.size(); ++k) {
            fields.addElement(ucf.values.elementAt(k));
        }
        // An empty action posts back to the page's own address.
        String url = action.length() == 0 ? item.name : action;
        if (StringUtil.decode(form.params).toLowerCase().startsWith("multipart/form-data")) {
            String[] names = new String[fields.size()];
            String[] values = new String[fields.size()];
            boolean[] files = new boolean[fields.size()];
            for (int k = 0; k < names.length; ++k) {
                names[k] = ((String[]) fields.elementAt(k))[0];
                values[k] = ((String[]) fields.elementAt(k))[1];
                // A three-element field array marks a file upload.
                files[k] = ((String[]) fields.elementAt(k)).length > 2;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // A null result from writeMultipart aborts the submit with an error message.
            if (HtmlPageParser.writeMultipart(names, values, files, charset, out) == null) {
                this.showText(WebClient.errorTexts[4]);
                return;
            }
            this.load(nav, url, out.toByteArray(), "multipart/form-data; boundary=----------izQ290kHh6g3Yn2IeyJCoc", null);
            return;
        }
        // Builds name=value pairs joined by '&', each encoded in the form's charset.
        StringBuffer query = new StringBuffer();
        for (int k = 0; k < fields.size(); ++k) {
            String[] field = (String[]) fields.elementAt(k);
            query.append(k == 0 ? "" : "&").append(StringUtil.urlEncode(field[0], charset)).append('=').append(StringUtil.urlEncode(field[1], charset));
        }
        if (form.kind == 1) {
            this.load(nav, url, StringUtil.toBytes(query.toString()), "application/x-www-form-urlencoded", null);
        } else {
            // For a GET, the fragment is dropped and any existing query is replaced. For example,
            // "a/b?x=1#f" with query "q=2" gives "a/b?q=2".
            int hash = url.indexOf('#');
            url = hash == -1 ? url : url.substring(0, hash);
            int mark = url.indexOf('?');
            this.load(nav, (mark == -1 ? url + "?" : url.substring(0, mark + 1)) + query.toString(), null, null, null);
        }
    }

    private ListEntry focusedEntry() {
        NavigationController nav = this.currentNavigation();
        ImageCache item = nav == null ? null : nav.getCurrentItem();
        // The focused element is the entry at shortBufE[mode]; a negative mode means nothing is
        // focused.
        return item == null || item.mode < 0 || item.pendingList == null ? null : (ListEntry) item.pendingList.elementAt(item.shortBufE[item.mode]);
    }

    // the options of a <select>
    final void showEntry(ListEntry entry) {
        // A non-zero params[0] makes a multiple-choice list; each row is preselected from current,
        // as commandAction later writes it back.
        boolean multiple = entry.params[0] != 0;
        CommandList list = new CommandList(WebClient.labels[5], multiple ? javax.microedition.lcdui.List.MULTIPLE : javax.microedition.lcdui.List.IMPLICIT);
        for (int k = 0; k < entry.options.size(); ++k) {
            String text = (String) ((Object[]) entry.options.elementAt(k))[0];
            list.append(text == null ? "" : text, null);
            list.setSelectedIndex(k, multiple ? entry.current[k] == 1 : entry.current[0] == k);
        }
        list.addCommand(this.okCommand);
        list.addCommand(this.cancelCommand);
        list.setCommandListener(this);
        this.choices = list;
        this.choiceEntry = entry;
        this.display.setCurrent(list);
    }

    // the field and button element: its text in a text box
    final void showEditor() {
        ListEntry entry = this.focusedEntry();
        if (entry != null) {
            // Opens an ordinary text box; because it is neither the address nor the search box,
            // commandAction sends its text back to the focused field.
            this.textBox(WebClient.labels[101], entry.label == null ? "" : entry.label);
        }
    }

    // a file input: the user picks the file in the file list
    final void chooseFile() {
        ListEntry entry = this.focusedEntry();
        if (entry != null) {
            // The entry is passed as the target, so choosing a file in listChosen writes its path
            // into the entry's label.
            this.openList((byte) 9, WebClient.labels[31], entry, LIST_FILES, "");
        }
    }

    // ---- lists in a child window: bookmarks, files, settings

    private void openList(byte mode, String title, ListEntry target, int purpose, String folder) {
        NavigationController nav = this.currentNavigation();
        String[] names;
        String[] rows;
        try {
            if (purpose == LIST_BOOKMARKS) {
                // For bookmarks, names and rows are the same array of titles.
                names = rows = new String[BrowserConfig.bookmarks.size()];
                for (int i = 0; i < rows.length; ++i) {
                    rows[i] = ((String[]) BrowserConfig.bookmarks.elementAt(i))[0];
                }
            } else {
                names = this.listFolder(folder);
                rows = new String[names.length];
                for (int i = 0; i < names.length; ++i) {
                    rows[i] = names[i];
                    try {
                        // Files other than the ".." entry get their size appended; a file that
                        // cannot be opened keeps its plain name.
                        if (!names[i].endsWith("/") && !names[i].equals(WebClient.labels[20])) {
                            FileNodeBase node = FileNodeBase.open(folder + names[i], javax.microedition.io.Connector.READ);
                            try {
                                rows[i] = names[i] + " (" + node.fileSize() + " B)";
                            } finally {
                                node.close();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // A folder that cannot be listed shows an error instead of a list.
            this.showText(WebClient.errorTexts[4]);
            return;
        }
        ImageCache page = new ImageCache();
        page.pendingFlag = 1;
        // The page is titled with the folder, or with the given title for bookmarks and the root
        // list.
        page.title = StringUtil.toBytes(folder == null || folder.length() == 0 ? title : folder);
        LayoutRenderer renderer = LayoutRenderer.create(page, true);
        renderer.initLayout(256, 4);
        for (int i = 0; i < rows.length; ++i) {
            renderer.addListRow(rows[i], false, false);
        }
        renderer.release();
        Object[] context = { new Integer(purpose), folder, names, target };
        Object[] old = nav.context instanceof Object[] ? (Object[]) nav.context : null;
        if (old != null && ((Integer) old[0]).intValue() == purpose) {
            nav.getSelectedItem().reset(false);
            nav.setItemAt(0, page);
        } else {
            NavigationController window = new NavigationController(this, mode);
            window.insertItem(page, false);
            nav.setChildWindow(window);
            nav = window;
        }
        nav.context = context;
        nav.refreshCommands();
        this.requestRedraw();
    }

    // the names in a folder ("" lists the roots), with ".." first inside a folder
    private String[] listFolder(String folder) throws java.io.IOException {
        // An empty folder means the list of file-system roots, which has no ".." entry.
        if (folder.length() == 0) {
            return roots();
        }
        FileNodeBase node = FileNodeBase.open(folder, javax.microedition.io.Connector.READ);
        String[] entries;
        try {
            entries = node.listEntries();
        } finally {
            node.close();
        }
        // The ".." label goes first, so row 0 of a folder always leads up a level.
        String[] names = new String[entries.length + 1];
        names[0] = WebClient.labels[20];
        System.arraycopy(entries, 0, names, 1, entries.length);
        return names;
    }

    /**
     * Acts on the focused row of a list window using its context. A bookmark loads in the parent
     * window, ".." goes up a folder, a folder opens inside the list, and a file either fills the
     * target file input or has its row text shown.
     */
    private void listChosen(NavigationController nav, ImageCache page) {
        Object[] context = (Object[]) nav.context;
        if (context == null || page == null || page.mode < 0) {
            return;
        }
        int row = page.shortBufE[page.mode];
        String[] names = (String[]) context[2];
        String folder = (String) context[1];
        ListEntry target = (ListEntry) context[3];
        if (((Integer) context[0]).intValue() == LIST_BOOKMARKS) {
            nav.dispose();
            // The list window is disposed first, so currentNavigation then returns the window that
            // opened it.
            this.load(this.currentNavigation(), ((String[]) BrowserConfig.bookmarks.elementAt(row))[1], null, null, null);
        } else if (names[row].equals(WebClient.labels[20])) {
            String up = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
            this.openList((byte) 9, WebClient.labels[31], target, LIST_FILES, up.equals("file:///") ? "" : up);
        } else if (names[row].endsWith("/")) {
            this.openList((byte) 9, WebClient.labels[31], target, LIST_FILES, (folder.length() == 0 ? "file:///" : folder) + names[row]);
        } else if (target != null) {
            target.label = (folder + names[row]).substring(7);
            nav.dispose();
        } else {
            this.showText(folder + ((Object[]) ((ListEntry) page.pendingList.elementAt(row)).options.elementAt(0))[0]);
        }
    }

    /**
     * Builds the settings page in a new child window of mode 1: five check rows, then three
     * labelled text fields for settings[0] to settings[2]. applySettings reads the entries back by
     * position, so both methods must keep this order.
     */
    private void openSettings() {
        NavigationController nav = this.currentNavigation();
        ImageCache page = new ImageCache();
        page.pendingFlag = 1;
        page.title = StringUtil.toBytes(WebClient.labels[12]);
        LayoutRenderer renderer = LayoutRenderer.create(page, true);
        renderer.initLayout(256, 4);
        boolean[] flags = { BrowserConfig.displayMode != 0, BrowserConfig.smoothScroll, BrowserConfig.preloadMode != 0, this.theme == 3,
                BrowserConfig.rotationMode != 0 };
        int[] names = { 23, 24, 25, 28, 29 };
        for (int i = 0; i < flags.length; ++i) {
            renderer.addListRow(WebClient.labels[names[i]], true, flags[i]);
        }
        for (int i = 0; i < 3; ++i) {
            renderer.addText(WebClient.labels[33 + i].toCharArray(), -1, 0);
            renderer.newLine();
            renderer.addTextField(null, StringUtil.toBytes(BrowserConfig.settings[i]), null, 1, -1, 1024, 0, -1, -1, false, false, false);
            renderer.newLine();
        }
        renderer.release();
        NavigationController window = new NavigationController(this, (byte) 1);
        window.insertItem(page, false);
        window.context = new Object[] { new Integer(LIST_SETTINGS), null, null, null };
        nav.setChildWindow(window);
    }

    private void applySettings(ImageCache page) {
        // Needs all eight entries: five flags at positions 0 to 4, then three text fields at 5 to
        // 7.
        if (page == null || page.pendingList == null || page.pendingList.size() < 8) {
            return;
        }
        boolean[] flags = new boolean[5];
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = ((Boolean) ((Object[]) ((ListEntry) page.pendingList.elementAt(i)).options.elementAt(0))[1]).booleanValue();
        }
        BrowserConfig.displayMode = flags[0] ? 1 : 0;
        BrowserConfig.smoothScroll = flags[1];
        BrowserConfig.preloadMode = flags[2] ? 1 : 0;
        BrowserConfig.rotationMode = flags[4] ? 1 : 0;
        for (int i = 0; i < 3; ++i) {
            BrowserConfig.settings[i] = ((ListEntry) page.pendingList.elementAt(5 + i)).label;
        }
        // The palette is rebuilt only when the night-theme flag has actually changed.
        if ((this.theme == 3) != flags[3]) {
            this.theme = BrowserConfig.theme = flags[3] ? 3 : 0;
            this.setPalette();
        }
        BrowserConfig.saveSettings();
    }

    // ---- files

    // the download folder setting, else the first root
    final String downloadFolder() {
        // A blank setting falls back to the first file-system root; the result always ends with
        // '/'.
        String folder = BrowserConfig.settings[2];
        if (StringUtil.isBlank(folder)) {
            String[] roots = roots();
            folder = "file:///" + (roots.length == 0 ? "" : roots[0]);
        }
        return folder.endsWith("/") ? folder : folder + "/";
    }

    private static String[] roots() {
        String[] roots = FileNodeBase.forRoots().listRoots();
        for (int i = 0; i < roots.length; ++i) {
            roots[i] = roots[i].startsWith("/") ? roots[i].substring(1) : roots[i];
        }
        return roots;
    }

    // the last segment of an address, without its query, as a file name in the download folder
    private String fileIn(String url) {
        // For example, ".../pics/cat.jpg?s=2" gives "cat.jpg"; an address ending in '/' saves as
        // "download".
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query == -1 ? name : name.substring(0, query);
        return this.downloadFolder() + (name.length() == 0 ? "download" : name);
    }

    // an answer that is not a page: asks, then saves it into the download folder
    final void download(NavigationController nav, String url, byte[] data) {
        try {
            FileNodeBase node = FileNodeBase.open(this.downloadFolder(), javax.microedition.io.Connector.READ);
            try {
                BrowserConfig.settings[3] = String.valueOf(Math.min(node.availableSize(), Integer.MAX_VALUE));
            } finally {
                node.close();
            }
        } catch (Exception e) {
        }
        nav.startDialog((byte) -127, (byte) 0, new Object[] { this.fileIn(url), data });
        this.refreshScreen();
    }

    private void saveImage(NavigationController nav, ImageCache item) {
        // Takes the bytes of the focused element; with none, a message is shown instead.
        byte[] data = item == null || item.mode < 0 ? null : nav.getBytesAt(item, item.mode);
        if (data == null) {
            this.showText(WebClient.messageTexts[5]);
            return;
        }
        this.saving = this.fileIn(nav.getStringAt(item, item.mode));
        // The Dispatcher reports back to this object through onSuccess or onFailure.
        new Dispatcher(this.saving, data, this);
    }

    // the pending download goes to its file in the background
    public final void run() {
        // Reached through display.callSerially after a download is confirmed in sendEvent.
        new CleanupThread(this).start();
    }

    public final void onSuccess() {
        this.showText(WebClient.messageTexts[3] + this.saving);
    }

    public final void onFailure() {
        this.showText(WebClient.errorTexts[3]);
    }

    // ---- screen modes

    // Toggle Fullscreen
    final void toggleFullscreen() {
        // Toggles between screen mode 2 and mode 0, saves it, and recomputes the bands for the new
        // mode.
        this.screenMode = BrowserConfig.screenMode = this.screenMode == 2 ? 0 : 2;
        BrowserConfig.saveSettings();
        this.computeLayout();
        this.refreshScreen();
    }

    // No Images / Standard Mode: switches image loading and loads the page again
    final void toggleImages() {
        BrowserConfig.displayMode = BrowserConfig.displayMode == 0 ? 1 : 0;
        BrowserConfig.saveSettings();
        // Event 14 reloads the current page, so the new display mode takes effect.
        this.sendEvent((byte) 14);
    }

    // the keys of the shortcut list
    final void showHelp() {
        StringBuffer help = new StringBuffer();
        for (int i = 0; i < KeyShortcutMenu.menuItems.length; ++i) {
            Object[] action = (Object[]) KeyShortcutMenu.menuItems[i];
            short code = ((short[]) action[1])[1];
            // Code -1111 marks an action without a key. A positive code is shown as its character,
            // and a negative one as '#' plus the character of -(code + 1000). For example, -1053
            // gives 53, so "#5" is shown.
            if (code != -1111) {
                help.append(code > 0 ? String.valueOf((char) code) : "#" + (char) -(code + 1000)).append(' ').append(action[0]).append(". ");
            }
        }
        this.showText(help.toString());
    }

    /**
     * Recomputes the bands, then reflows every page held by every top-level window before the
     * screen is refreshed.
     */
    private void relayout() {
        this.computeLayout();
        for (int i = 0; i < this.navStack.size(); ++i) {
            java.util.Vector items = ((NavigationController) this.navStack.elementAt(i)).items;
            for (int k = 0; k < items.size(); ++k) {
                LayoutRenderer.refresh((ImageCache) items.elementAt(k));
            }
        }
        this.refreshScreen();
    }

    private void closeWindow(NavigationController nav) {
        // In a bookmark list with a focused row, closing asks to delete that bookmark (dialog -120
        // with its index) instead of closing the list; any other child window is disposed.
        if (nav.parentWindow != null) {
            Object[] context = nav.context instanceof Object[] ? (Object[]) nav.context : null;
            ImageCache page = nav.getCurrentItem();
            if (context != null && ((Integer) context[0]).intValue() == LIST_BOOKMARKS && page != null && page.mode >= 0) {
                nav.startDialog((byte) -120, (byte) 4, new Integer(page.shortBufE[page.mode]));
                return;
            }
            nav.dispose();
        } else if (this.navStack.size() > 1) {
            nav.dispose();
            this.navStack.removeElement(nav);
            this.current = Math.min(this.current, this.navStack.size() - 1);
            this.computeLayout();
        }
    }

    // ---- memory

    final void freeMemory() {
        // Clears every window's pages and the shared image table, then asks for a garbage
        // collection.
        for (int i = 0; i < this.navStack.size(); ++i) {
            ((NavigationController) this.navStack.elementAt(i)).clearAll();
        }
        clearCaches();
        System.gc();
    }

    final void onOutOfMemory() {
        this.freeMemory();
        // Goes one step further than freeMemory by also releasing items in every window, with -1
        // and 4 as arguments.
        for (int i = 0; i < this.navStack.size(); ++i) {
            ((NavigationController) this.navStack.elementAt(i)).releaseItems(-1, 4);
        }
        System.gc();
    }

    // ---- images and icons

    final Image loadImage(int index) {
        Object icon = this.icons.get(new Integer(index));
        if (icon == null) {
            try {
                // Icons are read from "/i<index>.png"; a failed load is cached as the placeholder,
                // so it is not tried again, and the method returns null for it.
                icon = Image.createImage("/i" + index + ".png");
            } catch (Exception e) {
                icon = StringUtil.placeholderImage;
            }
            this.icons.put(new Integer(index), icon);
        }
        return icon == StringUtil.placeholderImage ? null : (Image) icon;
    }

    final Image loadCached(String url) {
        return url == null ? null : (Image) imageTable.get(url);
    }

    final void requestImage(ImageCache page, String url, int slot) {
        // Under the queue's lock, an address that is already queued is not added a second time.
        // Each task is { slot, page, url }, and notify wakes the queue thread to process it.
        synchronized (this.taskQueue.lock) {
            for (int i = 0; i < this.taskQueue.pendingTasks.size(); ++i) {
                if (url.equals(((Object[]) this.taskQueue.pendingTasks.elementAt(i))[2])) {
                    return;
                }
            }
            this.taskQueue.pendingTasks.addElement(new Object[] { new Integer(slot), page, url });
            this.taskQueue.lock.notify();
        }
    }

    final void onImagesLoaded() {
        this.refreshScreen();
    }

    final char[] getKeywordIconData() {
        return new char[] { ' ', '\u231a' };
    }

    final Image getKeywordIcon() {
        return this.loadImage(11);
    }

    /**
     * Rebuilds the key hints of the main menu and of all three pop-up menus.
     */
    final void reloadShortcuts() {
        this.rootPage.refreshHints();
        this.popupText.refreshHints();
        this.popupLink.refreshHints();
        this.popupDefault.refreshHints();
    }

    private void switchWindow(int step) {
        int n = this.navStack.size();
        if (n > 0) {
            // The double modulo wraps in both directions. For example, current 0 with step -1
            // among 3 windows gives (-1 % 3 + 3) % 3 = 2.
            this.current = ((this.current + step) % n + n) % n;
        }
        this.refreshScreen();
    }
}
