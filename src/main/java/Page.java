// A menu drawn over the page: the main menu and the pop-up menus. Each item is a Command whose code is
// the event it sends, or a shortcut key (-1001..-1021) for actions that have no event.
final class Page {
    /**
     * Shared by every page. box() uses it as the menu's width and keeps posX far enough left that
     * a box of this width ends within screenWidth.
     */
    static int width;
    /**
     * 1 while the menu is open: attach sets it and dismiss sets it back to 0. dismiss does nothing
     * unless it is 1, so closing twice restores the soft keys only once.
     */
    byte state;
    // the window's soft keys, handed back when the page closes
    Command leftCommand, rightCommand;
    /**
     * -1 means no anchor: box() then puts the menu at the left edge and on the bottom of the
     * content area. dismiss resets both, so each opening starts unanchored unless the caller sets
     * them again.
     */
    int posX = -1, posY = -1;
    private Command[] items;
    private String[] hints;
    private int selected, top;
    private NavigationController nav;

    Page(Command[] items) {
        this.items = items;
        this.refreshHints();
    }

    // the key bound to each item, shown beside it
    final void refreshHints() {
        this.hints = new String[this.items.length];
        for (int i = 0; i < this.items.length; ++i) {
            // The lookup uses the command code cast to short. A null result means the item has no
            // key, and paint then draws no hint for it.
            char[] keys = KeyShortcutMenu.getChars((short) this.items[i].code);
            this.hints[i] = keys == null ? null : new String(keys);
        }
    }

    final void attach(NavigationController nav) {
        // Reattaching an open page first closes it, so the soft keys it saved go back to its old
        // controller before the new controller's keys are saved.
        if (this.state == 1) {
            this.dismiss();
        }
        this.nav = nav;
        this.leftCommand = nav.getLeftCommand();
        this.rightCommand = nav.getRightCommand();
        this.state = 1;
        this.selected = this.top = 0;
        // While the menu is open the left soft key is cleared and the right one becomes the app's
        // close command.
        nav.updateCommands(null, WebClient.app.closeCommand);
        WebClient.app.refreshScreen();
    }

    final void dismiss() {
        if (this.state != 1) {
            return;
        }
        this.state = 0;
        this.posX = this.posY = -1;
        if (this.nav != null) {
            this.nav.updateCommands(this.leftCommand, this.rightCommand);
        }
        WebClient.app.refreshScreen();
    }

    private void run() {
        // The item and the controller are read before dismiss, so the command runs after the
        // window's own soft keys are back in place.
        Command command = this.items[this.selected];
        NavigationController target = this.nav;
        this.dismiss();
        // Codes of -1000 and below (the shortcut keys) go through dispatchCommand with a 0
        // argument; every other code goes through onCommand with the Command itself.
        if (command.code <= -1000) {
            target.dispatchCommand(command.code, 0);
        } else {
            target.onCommand(command);
        }
    }

    final void handleKey(int key) {
        int n = this.items.length;
        switch (key) {
        case 1:
        case 50:
            // Adding n keeps the sum non-negative, so moving up wraps: with 5 items, up from 0
            // gives (0 + 5 - 1) % 5 = 4.
            this.selected = (this.selected + n - 1) % n;
            break;
        case 6:
        case 56:
            this.selected = (this.selected + 1) % n;
            break;
        case 2:
        case 52:
            // Paging moves by one screen of rows and stops at the first or last item instead of
            // wrapping.
            this.selected = Math.max(0, this.selected - this.visibleRows());
            break;
        case 5:
        case 54:
            this.selected = Math.min(n - 1, this.selected + this.visibleRows());
            break;
        case 8:
        case 53:
        // These keys run the selected item, and -7 or -8 close the menu. Both return at once,
        // because dismiss has already refreshed the screen; unknown keys return without a repaint.
        case -6:
            this.run();
            return;
        case -7:
        case -8:
            this.dismiss();
            return;
        default:
            return;
        }
        WebClient.app.refreshScreen();
    }

    final void onPointerPressed(int x, int y) {
        int[] box = this.box();
        // The hit area leaves out the 2-pixel border at the top and the bottom. The row is counted
        // from top: with a box at y 100 and rows 20 high, a tap at y 145 gives top + 2, capped at
        // the last item.
        if (StringUtil.inRect(x, y, box[0], box[1] + 2, box[2], box[3] - 4)) {
            this.selected = Math.min(this.items.length - 1, this.top + (y - box[1] - 2) / this.rowHeight());
            this.run();
        } else {
            this.dismiss();
        }
    }

    private int rowHeight() {
        return StringUtil.lineHeight(WebClient.app.font) + 6;
    }

    private int visibleRows() {
        // As many rows as fit in the content height less the 4-pixel border, never more than the
        // items and never fewer than 1.
        return Math.max(1, Math.min(this.items.length, (AppController.contentHeight - 4) / this.rowHeight()));
    }

    // x, y, width, height on the screen
    private int[] box() {
        int h = this.visibleRows() * this.rowHeight() + 4;
        int bottom = AppController.contentTop + AppController.contentHeight;
        int x = this.posX < 0 ? 0 : Math.max(0, Math.min(this.posX, AppController.screenWidth - width));
        // Anchored menus are moved up so they do not pass the bottom of the content area. The next
        // line stops the box from rising above contentTop when the menu is taller than the space.
        int y = this.posY < 0 ? bottom - h : Math.min(this.posY, bottom - h);
        return new int[] { x, Math.max(AppController.contentTop, y), width, h };
    }

    final void paint(GraphicsPainter gp) {
        int[] colors = WebClient.app.colors;
        int[] box = this.box();
        int rh = this.rowHeight();
        int n = this.visibleRows();
        // top is only adjusted here, so key handling changes just selected and the scroll follows
        // at the next paint.
        if (this.selected < this.top) {
            this.top = this.selected;
        } else if (this.selected >= this.top + n) {
            this.top = this.selected - n + 1;
        }
        gp.translate(0, 0);
        gp.setColor(colors[3]);
        gp.fillRect(box[0], box[1], box[2], box[3]);
        gp.setColor(colors[5]);
        gp.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
        for (int i = 0; i < n; ++i) {
            int k = this.top + i;
            int y = box[1] + 2 + i * rh;
            if (k == this.selected) {
                gp.setColor(colors[10]);
                gp.fillRect(box[0] + 2, y, box[2] - 4, rh);
            }
            gp.setColor(k == this.selected ? colors[11] : colors[4]);
            gp.drawText(this.items[k].getLabel(), box[0] + 6, y, box[2] - 12, rh, 1, 2, true);
            if (this.hints[k] != null) {
                gp.drawText(this.hints[k], box[0] + 6, y, box[2] - 12, rh, 3, 2, false);
            }
        }
    }
}
