/*
 * MIDlet entry point that keeps one AppController in a static field and holds the English UI
 * strings as numbered static arrays. startApp creates the controller only when none exists and
 * makes it current on the display, so a resume reuses it. destroyApp stops and drops the
 * controller, and exit runs destroyApp before notifyDestroyed. The string tables are sparse: the
 * static block fills only some slots of the fixed-size arrays.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class WebClient extends MIDlet {
    /**
     * Shared with other classes as WebClient.app; it is null before startApp and after destroyApp.
     */
    static AppController app;

    // the main menu, in AppController.menuEvents order
    static String[] texts = { "Start Page", "Enter URL", "Search", "Back", "Forward", "Refresh", "Bookmarks", "Add Bookmark",
            "Open in Background", "Switch Tabs", "Previous Tab", "Close Tab", "Copy", "Page Info.", "Clear History", "Page top/Bottom",
            "No Images/Standard Mode", "Toggle Fullscreen", "Switch Theme", "Save Image", "Open Preloaded Link", "File Manager",
            "Download Manager", "Basic Settings", "Key Shortcuts", "Exit", "Rotate Screen" };
    /**
     * Read by fixed index, with 102 slots, of which only some are filled below.
     */
    static String[] labels = new String[102];
    static String[] messages = { "Reset", "Bookmarks", "Downloads", "Shortcut keys saved." };
    static String[] messageTexts = { "Only XHTML Mobile Profile pages can be shown.", "The server answered ", "The address could not be reached: ",
            "Saved to ", "Bookmark added.", "There is no image to save.", "No page is preloaded.", "Copied.", "Address: ", "Size: ",
            "The operation could not be completed." };
    static String[] errorTexts = { "An error occurred.", "Not enough memory.", "The connection failed.", "The file could not be written.",
            "The file could not be read." };
    /**
     * Of these fixed-size tables, only slots 25, 28 and 32 of confirmTexts are filled, and the
     * others mostly stay null.
     */
    static String[] confirmTexts = new String[33];
    static String[] promptTexts = new String[41];
    static String[] statusTexts = new String[26];
    static String[] statusLabels = new String[13];
    static String[] commandLabels = new String[10];

    static {
        // Any index not assigned in this block stays null, so readers of these arrays can get
        // null.
        String[] l = labels;
        l[0] = "Menu";
        l[1] = "Back";
        l[2] = "Save";
        l[3] = "Stop";
        l[4] = "Close";
        l[5] = "Select";
        l[6] = "OK";
        l[7] = "Cancel";
        l[8] = "Yes";
        l[9] = "Next";
        l[10] = "Search";
        l[11] = "Address";
        l[12] = "Settings";
        l[13] = "Storage space is low.";
        l[14] = "Submit";
        l[15] = "Clear";
        l[16] = "Cut";
        l[17] = "Copy";
        l[18] = "Continue?";
        l[19] = "Paste";
        l[20] = "..";
        l[21] = "Open";
        l[22] = "Image";
        l[23] = "Images";
        l[24] = "Smooth scrolling";
        l[25] = "Preload next page";
        l[26] = "Submit";
        l[27] = "Reset";
        l[28] = "Night theme";
        l[29] = "Rotate the other way";
        l[30] = "Save the file?";
        l[31] = "Files";
        l[32] = "Message";
        l[33] = "Search address";
        l[34] = "Statistics address";
        l[35] = "Download folder";
        l[49] = "Are you sure?";
        l[51] = "Browse";
        l[73] = "Are you sure?";
        l[94] = "Are you sure?";
        l[95] = "View";
        l[101] = "Edit text";
        confirmTexts[25] = "Go back?";
        confirmTexts[28] = "Delete this bookmark?";
        confirmTexts[32] = "Show the page information?";
        promptTexts[39] = "Are you sure?";
        promptTexts[40] = "Save the file?";
        statusTexts[25] = "Done";
        statusLabels[12] = "Loading...";
        commandLabels[9] = "Select";
    }

    protected final void startApp() {
        // startApp can run again after a pause, so the guard keeps a single controller.
        if (app == null) {
            app = new AppController(this);
        }
        Display.getDisplay(this).setCurrent(app);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (app != null) {
            app.stop();
            // Cleared so that a later startApp builds a fresh controller.
            app = null;
        }
    }

    final void exit() {
        // Stops the controller before the MIDlet reports itself destroyed.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
