/*
 * Canvas (not full screen) that lists each browser action with the key bound to it and lets the
 * user rebind keys by swapping them. The bindings live in the static menuItems table, which
 * getNames, defaultKeyFor and getChars expose to the rest of the program by translating between
 * pressed keys, default keys and action ids. Pressing a key that some item owns swaps it with the
 * selected item's key, so keys are only exchanged between items; '#' starts a two-key code. OK
 * saves and reloads shortcuts, Help restores the defaults and saves them, and Cancel reloads the
 * stored settings and returns.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class KeyShortcutMenu extends Canvas implements CommandListener {
    private Display display;
    /**
     * Screen shown again on OK (with its message) or on Cancel; it also supplies the font index.
     */
    private AppController returnScreen;
    private int selectedIndex = 0;
    /**
     * Pixel offset of the first visible row; it is only ever set to selectedIndex * rowHeight, so
     * it stays a multiple of rowHeight, which the row arithmetic in pointerReleased and scrollPage
     * relies on.
     */
    private int scrollOffset = 0;
    private int fontIndex = 0;
    /**
     * Font line height plus one pixel.
     */
    private int rowHeight = 0;
    /**
     * Set after a lone '#'; the next key is then read as the second half of a two-key code.
     * keyPrefixTime lets a prefix older than 50 seconds expire.
     */
    private boolean keyPrefixPending = false;
    private long keyPrefixTime;


    // each entry: { action name, short[] { default key, assigned key } }
    public static Object[] menuItems = null;
    /**
     * Set by any drag event and cleared on release; pressY is where the touch began.
     */
    private boolean dragging = false;
    private int pressY = 0;
    /**
     * Size captured once in the constructor and used to fill the background.
     */
    private int canvasWidth;
    private int canvasHeight;

    public KeyShortcutMenu(Display display, AppController returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen;

        // Defaults are built before stored settings are loaded, and only on the first
        // construction; later menus reuse the same static table.
        if (menuItems == null) {
            buildItems();
            BrowserConfig.loadSettings();
        }

        this.fontIndex = this.returnScreen.font;
        this.rowHeight = StringUtil.lineHeight(this.fontIndex) + 1;
        this.setFullScreenMode(false);
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        this.addCommand(new Command(WebClient.labels[2], Command.OK, 1));
        this.addCommand(new Command(WebClient.messages[0], Command.HELP, 1));
        this.addCommand(new Command(WebClient.labels[7], Command.CANCEL, 2));
        this.setCommandListener(this);
    }

    public static void buildItems() {
        // Rebuilds the table from defaults, discarding any current assignments. Single keys start
        // with both codes equal; two-key entries pair a default code with a separate assigned
        // code, and -1111 means no key yet. With AppController.canRotate() false the table has 31
        // entries instead of 32, so the indices after "Rotate Screen" shift.
        Vector items = new Vector();

        // Single-key items
        items.addElement(new Object[]{"Start Page", new short[]{'0', '0'}});
        items.addElement(new Object[]{"Shortcut Menu", new short[]{'1', '1'}});
        items.addElement(new Object[]{"Move up", new short[]{'2', '2'}});
        items.addElement(new Object[]{"Switch Tabs", new short[]{'3', '3'}});
        items.addElement(new Object[]{"Page up/Left", new short[]{'4', '4'}});
        items.addElement(new Object[]{"Confirm", new short[]{'5', '5'}});
        items.addElement(new Object[]{"Page down/Right", new short[]{'6', '6'}});
        items.addElement(new Object[]{"Back", new short[]{'7', '7'}});
        items.addElement(new Object[]{"Move down", new short[]{'8', '8'}});
        items.addElement(new Object[]{"Forward", new short[]{'9', '9'}});
        items.addElement(new Object[]{"Refresh", new short[]{'*', '*'}});

        // Two-key combinations items
        items.addElement(new Object[]{"Enter URL", new short[]{-1001, -1048}});
        items.addElement(new Object[]{"Open in Background", new short[]{-1002, -1049}});
        items.addElement(new Object[]{"Bookmarks", new short[]{-1003, -1050}});
        items.addElement(new Object[]{"Previous Tab", new short[]{-1004, -1051}});
        items.addElement(new Object[]{"Add Bookmark", new short[]{-1005, -1052}});
        items.addElement(new Object[]{"Search", new short[]{-1006, -1053}});
        items.addElement(new Object[]{"Close Tab", new short[]{-1007, -1054}});
        items.addElement(new Object[]{"File Manager", new short[]{-1008, -1055}});
        items.addElement(new Object[]{"Copy", new short[]{-1009, -1056}});
        items.addElement(new Object[]{"Page top/Bottom", new short[]{-1010, -1057}});
        // -1042 stands for '#' then '*' (42), and -1035 for '#' then '#' (35).
        items.addElement(new Object[]{"No Images/Standard Mode", new short[]{-1011, -1042}});
        items.addElement(new Object[]{"Toggle Fullscreen", new short[]{-1012, -1035}});
        items.addElement(new Object[]{"Basic Settings", new short[]{-1013, -1111}});
        items.addElement(new Object[]{"Pop-up Menu", new short[]{-1014, -1111}});
        items.addElement(new Object[]{"Page Info.", new short[]{-1015, -1111}});
        items.addElement(new Object[]{"Clear History", new short[]{-1016, -1111}});
        items.addElement(new Object[]{"Download Manager", new short[]{-1017, -1111}});
        items.addElement(new Object[]{"Switch Theme", new short[]{-1018, -1111}});
        if (AppController.canRotate()) {
            items.addElement(new Object[]{"Rotate Screen", new short[]{-1019, -1111}});
        }
        items.addElement(new Object[]{"Save Image", new short[]{-1020, -1111}});
        items.addElement(new Object[]{"Open Preloaded Link", new short[]{-1021, -1111}});

        menuItems = new Object[items.size()];
        items.copyInto(menuItems);
        items.removeAllElements();
    } // buildItems

    private static void flushSettings() {
        // Nothing is saved while the table is unbuilt or empty; otherwise settings are written and
        // the app reloads its shortcut bindings.
        if (menuItems == null || menuItems.length <= 0) {
            return;
        }

        BrowserConfig.saveSettings();
        WebClient.app.reloadShortcuts();
    }

    public static void resetMenu() {
        // Restores the defaults and saves them at once.
        buildItems();
        flushSettings();
    }

    private static short assignedKeyAt(int index) {
        if (menuItems != null && menuItems.length > 0) {
            // -1111, the unassigned marker, is also returned for an out-of-range index or a
            // missing table.
            return index >= 0 && index <= menuItems.length - 1 ? ((short[]) ((Object[]) menuItems[index])[1])[1] : -1111;
        } else {
            return -1111;
        }
    }

    private static void setAssignedKeyAt(short code, int index) {
        // Out-of-range indices are ignored.
        if (menuItems != null && menuItems.length > 0) {
            if (index >= 0 && index <= menuItems.length - 1) {
                ((short[]) ((Object[]) menuItems[index])[1])[1] = code;
            }

        }
    }

    // -1111 means unassigned; codes below zero stand for '#' followed by the key -(code + 1000)
    private static char[] codeToChars(short keyCode) {
        if (keyCode == -1111) {
            return null;
        } else {
            // Example: -1048 gives {'#', '0'}, because -(-1048 + 1000) = 48; '*' gives {'*'}.
            return keyCode > 0 ? new char[]{(char) keyCode} : new char[]{'#', (char) (-(keyCode + 1000))};
        }
    }

    public static String getNames(short keyCode) {
        // Returns the name of the first item whose assigned key equals keyCode, or null.
        if (menuItems != null && menuItems.length > 0) {
            boolean found = false;
            int i;
            for (i = 0; i < menuItems.length; ++i) {
                if (keyCode == ((short[]) ((Object[]) menuItems[i])[1])[1]) {
                    found = true;
                    break;
                }
            }

            if (found) {
                return (String) ((Object[]) menuItems[i])[0];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static short defaultKeyFor(int keyCode, boolean isPound) {
        // A '#'-prefixed key is encoded as -key - 1000, the scheme codeToChars decodes. The item
        // assigned that code is found and its default key returned, so a rebinding is translated
        // back to the default key; -9999 means no item has it. With the defaults, '#' then '0'
        // gives -1048, finds "Enter URL" and returns -1001.
        short code = isPound ? (short) (-keyCode - 1000) : (short) keyCode;
        int i = 0;
        boolean found = false;
        for (; menuItems != null && i < menuItems.length; ++i) {
            if (assignedKeyAt(i) == code) {
                found = true;
                break;
            }
        }

        return found ? defaultKeyAt(i) : -9999;
    }

    private static short defaultKeyAt(int index) {
        if (menuItems != null && menuItems.length > 0) {
            return index >= 0 && index <= menuItems.length - 1 ? ((short[]) ((Object[]) menuItems[index])[1])[0] : -9999;
        } else {
            return -9999;
        }
    }

    // pairs of { default key, action id }
    private static short[][] actionKeys = new short[][]{{'0', 1}, {-1001, 2}, {-1003, 4}, {-1006, 5}, {'*', 14}, {'9', 11}, {'7', 12}, {-1005, 13}, {-1004, 22}, {-1007, 24}, {-1009, 30}, {-1015, 33}, {-1008, 44}, {-1017, 45}, {-1013, -100}, {'1', 102}, {'3', 21}};

    /**
     * Maps the action id to a default key through actionKeys, finds the item carrying that default
     * key, and returns its assigned key as characters. Returns null for an unknown id, for a
     * default key no item carries, or for an unassigned key. Example: id 2 gives -1001, that is
     * "Enter URL", which by default yields {'#', '0'}. Requires menuItems to be built.
     */
    public static char[] getChars(short actionId) {
        int i = 0;
        boolean found = false;
        short defaultKey = 0;
        for (i = 0; i < actionKeys.length; ++i) {
            if (actionId == actionKeys[i][1]) {
                found = true;
                defaultKey = actionKeys[i][0];
                break;
            }
        }

        if (!found) {
            return null;
        } else {
            found = false;
            int index;
            for (index = 0; index < menuItems.length; ++index) {
                if (defaultKeyAt(index) == defaultKey) {
                    found = true;
                    break;
                }
            }

            if (found) {
                char[] chars = codeToChars(assignedKeyAt(index));
                if (chars != null) {
                    return chars;
                }
            }

            return null;
        }
    }

    protected final void paint(Graphics graphics) {
        // Nothing is drawn until the table exists.
        if (menuItems == null) {
            return;
        }

        graphics.setColor(15660280);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

        for (int i = 0; i < menuItems.length; ++i) {
            int y = i * this.rowHeight;
            // Rows are laid out at i * rowHeight. Every row that starts above the visible bottom
            // is drawn, including rows scrolled off the top, which end at negative y.
            if (y - 1 < this.scrollOffset + this.getHeight()) {
                int x = 0;
                y -= this.scrollOffset;
                int width = this.canvasWidth;
                int height = this.rowHeight + 1;
                char[] chars = codeToChars(((short[]) ((Object[]) menuItems[i])[1])[1]);
                String str = (String) ((Object[]) menuItems[i])[0];
                x += 2;
                ++y;
                // The width of the text "State" sizes the key column. A single key gets one box
                // labelX - 3 wide, and a two-key code splits it: labelX 30 gives one 27-pixel box
                // or two 13-pixel boxes.
                int labelX = StringUtil.fontWidth(this.fontIndex, "State");
                // An unassigned key draws one box reading "Empty".
                int keyCount = chars != null ? chars.length : 1;
                if (i == this.selectedIndex) {
                    graphics.setColor(3105752);
                    graphics.fillRect(0, y - 2, width, height + 1);
                }

                for (int k = 0; k < keyCount; ++k) {
                    graphics.setColor(2764863);
                    int w;
                    if (keyCount < 2) {
                        w = labelX - 3;
                    } else {
                        w = (labelX - 2) / 2 - 1;
                    }

                    // Two overlapping rectangles, one narrower and one shorter, draw a box with
                    // clipped corners.
                    graphics.fillRect(x, y + 1, w, height - 5);
                    graphics.fillRect(x + 1, y, w - 2, height - 3);
                    graphics.setColor(16777215);
                    graphics.setFont(StringUtil.getFont(this.fontIndex));
                    if (chars == null) {
                        // Anchor 17 is HCENTER|TOP, which centres the character in its box.
                        graphics.drawString("Empty", x + w / 2, y, 17);
                    } else {
                        graphics.drawString(new String(chars, k, 1), x + w / 2, y, 17);
                    }

                    x += w + 1;
                }

                labelX += 5;
                if (i == this.selectedIndex) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(2764863);
                }

                // Anchor 20 is TOP|LEFT; the name starts five pixels past the key column.
                graphics.drawString(" " + str, labelX, y, 20);
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // OK saves the current bindings and shows a confirmation over the return screen.
        if (command.getCommandType() == Command.OK) {
            flushSettings();
            this.returnScreen.showMessage(WebClient.messages[3], this.returnScreen);
        } else {
            if (command.getCommandType() == Command.HELP) {
                // HELP restores the defaults, saves them and stays on this screen.
                buildItems();
                flushSettings();
                this.repaint();
                return;
            }

            if (command.getCommandType() == Command.CANCEL) {
                // CANCEL reloads the stored settings before returning.
                BrowserConfig.loadSettings();
                this.display.setCurrent(this.returnScreen);
            }
        }

    }

    protected final void keyPressed(int key) {
        // wasPending keeps the prefix state from before this key, because the branch below clears
        // the field.
        boolean wasPending = this.keyPrefixPending;
        long elapsed = System.currentTimeMillis() - this.keyPrefixTime;
        // A prefix older than 50 000 ms is forgotten; this also covers the first press, when
        // keyPrefixTime is still 0.
        if (elapsed > 50000L) {
            this.keyPrefixPending = false;
            wasPending = false;
        }

        // '#' starts a two-key combination
        if (!this.keyPrefixPending && key == '#') {
            this.keyPrefixPending = true;
            this.keyPrefixTime = System.currentTimeMillis();
        } else {
            // A second '#' while a prefix is pending is not a new prefix: it falls through and is
            // encoded as -35 - 1000 = -1035, the default assignment of "Toggle Fullscreen".
            this.keyPrefixPending = false;
            int act = key;
            // Negative device codes are turned into game actions for navigation. Positive codes
            // are compared directly with the action constants, so digit and character codes fall
            // through to rebinding.
            if (key <= 0) {
                act = this.getGameAction(key);
            }

            if (act == Canvas.DOWN) {
                this.moveSelection(1);
            } else if (act == Canvas.UP) {
                this.moveSelection(-1);
            } else if (act == Canvas.LEFT) {
                this.scrollPage(-1);
            } else if (act == Canvas.RIGHT) {
                this.scrollPage(1);
            } else if (key > 0) {
                int keyArg = key;
                if (wasPending) {
                    // '#' then key k is encoded as -k - 1000, the same scheme that codeToChars
                    // decodes.
                    keyArg = -key - 1000;
                }

                // Keys that no item owns are ignored, so rebinding can only exchange existing
                // codes.
                boolean found = false;
                int i;
                for (i = 0; i < menuItems.length; ++i) {
                    if (assignedKeyAt(i) == keyArg) {
                        found = true;
                        break;
                    }
                }

                // swap the pressed key's binding with the selected item's binding
                if (found && i != this.selectedIndex) {
                    int current = this.selectedIndex;
                    int target = i;
                    if (target >= 0 && target <= menuItems.length - 1 && current >= 0 && current <= menuItems.length - 1 && target != current) {
                        // Example: with "Refresh" ('*') selected, pressing '0' gives "Start Page"
                        // the '*' and "Refresh" the '0'.
                        short targetCode = assignedKeyAt(target);
                        setAssignedKeyAt(assignedKeyAt(current), target);
                        setAssignedKeyAt(targetCode, current);
                    }
                }
            }

            // Keeps the selected row visible: scroll up to it if it is above the view, or make it
            // the top row if its bottom lies below the view.
            if (this.selectedIndex * this.rowHeight < this.scrollOffset) {
                this.scrollOffset = this.selectedIndex * this.rowHeight;
            }

            if (this.selectedIndex * this.rowHeight + this.rowHeight > this.getHeight() + this.scrollOffset) {
                this.scrollOffset = this.selectedIndex * this.rowHeight;
            }

            this.repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        this.pressY = y;
    }

    protected final void pointerDragged(int x, int y) {
        this.dragging = true;
    }

    protected final void pointerReleased(int x, int y) {
        // A drag of more than 15 pixels pages instead of selecting: a downward drag goes forward a
        // page and an upward one goes back.
        if (this.dragging && Math.abs(y - this.pressY) > 15) {
            this.scrollPage(y - this.pressY > 1 ? 1 : -1);
        } else {
            // A tap selects the top visible row plus the tapped row: rowHeight 20, scrollOffset 40
            // and y 65 give 2 + 3 = 5. A row past the end is ignored.
            int row = this.scrollOffset / this.rowHeight + y / this.rowHeight;
            if (row > menuItems.length - 1) {
                return;
            }

            this.selectedIndex = row;

            // A negative row, from a touch above the canvas origin, wraps to the last item.
            if (this.selectedIndex < 0) {
                this.selectedIndex = menuItems.length - 1;
            }

            if (this.selectedIndex * this.rowHeight < this.scrollOffset) {
                this.scrollOffset = this.selectedIndex * this.rowHeight;
            }

            if (this.selectedIndex * this.rowHeight + this.rowHeight > this.getHeight() + this.scrollOffset) {
                this.scrollOffset = this.selectedIndex * this.rowHeight;
            }

            this.repaint();
        }

        this.dragging = false;
    }

    private void moveSelection(int direction) {
        // Steps one item, wrapping from first to last and back; any other direction does nothing.
        // The caller adjusts the scrolling.
        if (direction == -1) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = menuItems.length - 1;
                return;
            }
        } else if (direction == 1) {
            ++this.selectedIndex;
            if (this.selectedIndex > menuItems.length - 1) {
                this.selectedIndex = 0;
                return;
            }
        }
    }

    private void scrollPage(int direction) {
        if (direction == -1 || direction == 1) {
            // Jumps the selection a full page from the top visible row. Going back past the start
            // selects the first item of the last page: with 32 items, rowHeight 20 and height 200,
            // 640 / 200 = 3, 3 * 200 = 600, 600 / 20 = 30. Going forward past the end wraps to
            // item 0.
            int topRow = this.scrollOffset / this.rowHeight;
            int pageSize = this.getHeight() / this.rowHeight;
            this.selectedIndex = direction == -1 ? topRow - pageSize : topRow + pageSize;
            if (this.selectedIndex < 0) {
                this.selectedIndex = (menuItems.length * this.rowHeight / this.getHeight() * this.getHeight()) / this.rowHeight;
            } else if (this.selectedIndex > menuItems.length - 1) {
                this.selectedIndex = 0;
            }

            // Then scrolls as keyPressed does; forward from the top with 10 rows per page selects
            // item 10 and sets scrollOffset to 200.
            if (this.selectedIndex * this.rowHeight < this.scrollOffset) {
                this.scrollOffset = this.selectedIndex * this.rowHeight;
            }

            if (this.selectedIndex * this.rowHeight + this.rowHeight > this.scrollOffset + this.getHeight()) {
                this.scrollOffset = this.selectedIndex * this.rowHeight;
            }

            this.repaint();
        }
    }
}
