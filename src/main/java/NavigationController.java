/*
 * Keeps one navigation level of the browser screen: an ordered list of loaded pages (ImageCache
 * items) with a selected index, two soft-key commands, an optional popup page, a modal options
 * box, and the pointer, key and painting work for the selected page. Input arrives through
 * onPointerPressed, onPointerReleased, onPointerDragged and dispatchCommand. Each tries an
 * attached dialog, a repeating item's handler, an open page or popup, or the options box before it
 * moves focus, scrolls or sends a numeric event to AppController. Scrolling only changes
 * targetScrollY; paintScrollBar later moves scrollY toward it and paints the rows chosen by
 * computeRange, storing pivot rows for the next search. Levels link as parent and child through
 * setChildWindow, and dispose releases the items and unlinks both directions. Repaint requests and
 * changes to an open page's commands happen only while this level is app.currentNavigation().
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Instances form a chain of levels through parentWindow and childWindow, and the constructor's
 * mode sets the starting commands.
 */
public final class NavigationController {

	/**
	 * Shared application controller; dispose sets it to null, after which repaint and markDirty
	 * return without doing anything.
	 */
	private AppController app   		= null;
	/**
	 * Page returned by getActivePage unless the resolved selected item is repeating; mode 0 copies
	 * app.rootPage and setDialog replaces it with the dialog's page.
	 */
	Page rootPage        		= null;
	
	/**
	 * Parent and child levels, set together by setChildWindow; dispose disposes the child and
	 * clears the parent's link to this level.
	 */
	NavigationController parentWindow   = null;
	NavigationController childWindow = null;
	/**
	 * Soft-key commands of this level itself; resolveLeftCommand and resolveRightCommand return
	 * the handler's commands instead while the selected item is repeating and state is not 1.
	 */
	private Command leftCommand  		= null;
	private Command rightCommand 		= null;
	/**
	 * Popup opened by showPopup; while its state is 1 it receives key presses and pointer presses
	 * before the page content does.
	 */
	Page popupPage          		= null;
	
	/**
	 * Loaded items in navigation order; insertItem caps its length and dispose sets it to null.
	 */
	Vector items;
	/**
	 * Preloaded items by name, used only when BrowserConfig.preloadMode is not 0; putNamedItem
	 * resets and clears the map once it holds more than one entry.
	 */
	private Hashtable namedItems = new Hashtable();
	
	/**
	 * Index into items of the shown item, or -1 when there is none; findIndex returns -1 for any
	 * step while it is -1.
	 */
	int selectedIndex                   = -1;
	
	/**
	 * Load task in progress; it is told to finishLoad when setTask replaces it, when setState
	 * switches to 0, and on dispose.
	 */
	PageLoadTask pendingTask = null;
	/**
	 * Loading state: setState handles 0, 1 and 3, isModal is true for 1 and 3, isModalOnly only
	 * for 1, and dispose leaves it at 2.
	 */
	private byte state            = 0;
	
	/**
	 * Set by the constructor; any value above 0 makes isBusy and isDialogMode true and canNavigate
	 * false.
	 */
	byte mode                   = 0;
	/**
	 * Text and progress shown in the bottom bar while state is 1; progressTotal starts at 1
	 * because paintBottomBar divides by it.
	 */
	String title       = null;
	int progressDone             = 0;
	private int progressTotal        = 1;
	
	/**
	 * When set, dispatchCommand and handleSoftKey pass input to it instead of this level, except
	 * while inputState is 1.
	 */
	Sprite2 dialog = null;
	/**
	 * Extra data carried with this level; in this class it is only cleared by dispose.
	 */
	Object context = null;
	byte[] data = null;
	
	/**
	 * Snapshots of the outgoing and incoming pages for the slide animation; hasSlide is true while
	 * either one exists.
	 */
	private Image slideLeftImage  = null;
	private Image slideRightImage = null;
	/**
	 * Current horizontal shift of the slide, stepped by paintSlide, and its direction, 1 or -1.
	 */
	private short slideOffset    = 0;
	private byte slideDirection      = 0;
	
	/**
	 * Set in onPointerPressed when the press went to an open page or popup; onPointerReleased then
	 * ignores the release.
	 */
	private boolean pressedOnItem     = false;
	private boolean pressedOnCommand  = false;
	/**
	 * scrollBarDrag means the press landed on the scroll thumb; scrolling means later drags move
	 * the content.
	 */
	private boolean scrollBarDrag        = false;
	private boolean scrolling            = false;

	/**
	 * Press position and last seen pointer position; drags compute their movement from lastX and
	 * lastY.
	 */
	private int pressX                = 0;
	private int pressY                = 0;
	/**
	 * Static, so all levels share it; a release more than 800 ms after it counts as a long tap.
	 */
	private static long lastPressTime = 0L;
	private int lastX             = 0;
	private int lastY             = 0;
	/**
	 * Thumb length last returned by paintFrame, used to turn thumb drags into content scroll
	 * distances.
	 */
	private int thumbHeight               = 0;
	/**
	 * Becomes true once the pointer has moved more than 20 pixels from the press in either
	 * direction.
	 */
	private boolean dragged             = false;
	
	/**
	 * Event replayed through app.sendEvent when the options box opened by startDialog is answered
	 * with the ok command.
	 */
	private byte savedOp     = -1;
	private byte savedArg    = -1;
	private Object savedObject = null;
	
	/**
	 * Event replayed on the yes command; startDialog resets it to -1 and null.
	 */
	private byte savedOp2     = -1;
	private byte savedArg2    = -1;
	private Object savedObject2 = null;
	
	/**
	 * Confirmation progress: startDialog moves 0 to 1 when it shows the options; the ok command
	 * sets 2, cancel and yes set 0, and startDialog called in state 2 resets it to 0 and returns
	 * false.
	 */
	private byte inputState = 0;
	
	/**
	 * 1 while the options box in modalPage is shown; pointer, key and soft-key handling then go to
	 * that box.
	 */
	public byte modalState 		= 0;
	/**
	 * Item built for the options box; startModal sets its nextId to 1023, which scrollBy and
	 * scrollList use to measure it against the view area instead of the content area.
	 */
	private ImageCache modalPage  = null;
	private String text = null;
	/**
	 * Soft-key commands shown while modalState is 1, chosen by the type passed to startModal.
	 */
	private Command modalLeft     = null;
	private Command modalRight    = null;

	/**
	 * Push-button colors: indexes 0 to 6 serve the light theme and 7 to 13 theme 3, in the order
	 * four gradient stops, inner outline, frame, text.
	 */
	private static int[] palette = {15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654,
			2303275, 2369068, 2763827, 3487552, 5921634};


	/**
	 * Leaves app, items and the commands null, so methods that read items or app need one of the
	 * other constructors.
	 */
	public NavigationController () {}
	
	/**
	 * Starts in mode 0.
	 */
	public NavigationController(AppController app) {
		this(app, (byte)0);
	}
	
	/**
	 * Commands are set before any item exists, so setCommands cannot delegate to a handler, and in
	 * updateCommands a null right command stays null because findIndex sees no selection. Mode 0
	 * also takes the app's root page; modes other than 0, 1 and 9 start with both commands null.
	 */
	public NavigationController(AppController app, byte mode) {
		this.app = app;
		this.mode = mode;
		items = new Vector();
		switch(mode) {
		case 0:
			this.rootPage = app.rootPage;
			setCommands(app.homeCommand, null);
			return;
		case 1:
			setCommands(app.confirmCommand, app.closeCommand);
			return;
		case 9:
			setCommands(app.menuCommand, app.closeCommand);
			break;
		default:
			break;
		}
	}	
		
	/**
	 * Does nothing when preloading is off. Once the map holds two entries it is reset and cleared
	 * first, so it never holds more than two; putting a name already present while one entry is
	 * held replaces that item without resetting it.
	 */
	public final void putNamedItem(ImageCache item, String name) {
		if (BrowserConfig.preloadMode == 0) return;
		if (namedItems.size() > 1) {
			clearNamedItems();
		}
		namedItems.put(name, item);
	}
	
	/**
	 * Looks the item up by name; when that fails and a title is given, it scans for an entry whose
	 * name field equals the title, and the last match the enumeration yields wins. The entry is
	 * removed but not reset, so the caller takes it over; null comes back when preloading is off
	 * or nothing matches.
	 */
	public final ImageCache removeItem(String name, String title) {
		if (BrowserConfig.preloadMode == 0) return null;
		Object item = namedItems.get(name);
		if (item == null && title != null) {
			Enumeration keys = namedItems.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				ImageCache candidate = (ImageCache)namedItems.get(key);
				if (title.equals(candidate.name)) {
					name = key;
					item = candidate;
				}
			}
		}
		if (item != null) {
			namedItems.remove(name);
			return (ImageCache)item;
		}
		return null;
	}
	
	/**
	 * Requires a non-null dialog, whose root page becomes this level's root page.
	 */
	public final void setDialog(Sprite2 dialog) {
		this.dialog = dialog;
		this.rootPage = (this.dialog.rootPage);
	}
	
	public final void setRootPage(Page page) {
		this.rootPage = page;
	}
	
	/**
	 * A repeating item carries its own handler, whose root page then takes the place of this
	 * level's.
	 */
	public final Page getActivePage() {
		ImageCache item = resolveItem(this.getSelectedItem());
		if (item == null || !item.isRepeating()) {
			return this.rootPage;
		}
		return item.handler.rootPage;
	}
	
	/**
	 * While the options box is shown its commands take precedence over the page's.
	 */
	public final Command getLeftCommand() {
		if (this.modalState != 1) {
			return this.resolveLeftCommand();
		}
		return modalLeft;
	}
	
	public final Command getRightCommand() {
		if (this.modalState != 1) {
			return this.resolveRightCommand();
		}
		return modalRight;
	}
	
	/**
	 * The handler's command is used for a repeating item unless state is 1, where this level's own
	 * command, such as the back command set by setState(1), has to stay visible.
	 */
	public final Command resolveLeftCommand() {
		ImageCache item = resolveItem(this.getSelectedItem());
		if (item != null && item.isRepeating() && !isModalOnly()) {
			return item.handler.leftCommand;
		}
		return leftCommand;
	}
	
	/**
	 * Same rule as resolveLeftCommand, for the right soft key.
	 */
	public final Command resolveRightCommand() {
		ImageCache item = resolveItem(this.getSelectedItem());
		if (item != null && item.isRepeating() && !isModalOnly()) {
			return item.handler.rightCommand;
		}
		return rightCommand;
	}
	
	/**
	 * Recurses down the child chain: for A with child B whose child is C, A returns C, B returns
	 * C, and C returns null.
	 */
	public final NavigationController getInnermostChild() {
		if (this.childWindow != null) {
			NavigationController innermost = this.childWindow.getInnermostChild();
			if (innermost == null) {
				return this.childWindow;
			}
			return innermost;
		}
		return null;
	}
	
	private boolean hasParent() {
		return this.parentWindow != null;
	}
	
	/**
	 * A null argument is ignored, and linking a level to itself throws, rethrown unchecked through
	 * rethrow.
	 */
	public final void setChildWindow(NavigationController win) {
		try {
			if (win != null) {
				if (win == this) {
					throw new Exception("error handle for setting sub win");
				}
				this.childWindow = (win);
				win.parentWindow = this;
			}
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * progressTotal must not be 0, since paintBottomBar divides the bar width by it.
	 */
	public final void setTitleProgress(String title, int progressDone, int progressTotal) {
		this.progressDone = progressDone;
		this.progressTotal = progressTotal;
		this.title = title;
	}
	
	/**
	 * Repeating the current state changes nothing. States 0 and 3 put home on the left and clear
	 * the title, writing the commands to the open page when one is shown and to this level
	 * otherwise; state 1 puts back on the right and restarts progress at 0 of 1. Only a switch to
	 * 0 ends the pending task.
	 */
	public final void setState(int state) {
		if (this.state == state) {
			return;
		}
		this.state = (byte)state;
		switch (state) {
		case 0:
		case 3:
			if (!this.applyPopupCommands(this.app.homeCommand, null)) {
				this.setCommands(this.app.homeCommand, null);
			}
			this.title = null;
			break;
		case 1:
			this.setCommands(null, this.app.backCommand);
			this.progressDone = 0;
			this.progressTotal = 1;
			break;
		default:
			break;
		}
		if (this.pendingTask != null && state == 0) {
			this.pendingTask.finishLoad();
			this.pendingTask = null;
		}
	}
	
	/**
	 * Acts only on the current level: the root page wins if it is open (state 1), else the popup;
	 * returns false when neither is open so the caller can set the commands on this level.
	 */
	private final boolean applyPopupCommands(Command leftCmd, Command rightCmd) {
		boolean applied = false;
		if (this.rootPage != null && this.rootPage.state == 1 && this == this.app.currentNavigation()) {
			this.rootPage.leftCommand = (leftCmd);
			this.rootPage.rightCommand = (rightCmd);
			applied = true;
		} else if (this.popupPage != null && this.popupPage.state == 1 && this == this.app.currentNavigation()) {
			this.popupPage.leftCommand = (leftCmd);
			this.popupPage.rightCommand = (rightCmd);
			applied = true;
		}
		return applied;
	}
	
	/**
	 * Re-resolves both commands and applies them again, which also recomputes the right command in
	 * updateCommands.
	 */
	public final void refreshCommands() {
		Command leftCmd  = this.resolveLeftCommand();
		Command rightCmd = this.resolveRightCommand();
		this.setCommands(leftCmd, rightCmd);
	}
	
	/**
	 * For a repeating item outside state 1 the handler receives the commands; otherwise they go to
	 * any open page and to this level's fields.
	 */
	public final void setCommands(Command leftCmd, Command rightCmd) {
		ImageCache item = resolveItem(this.getSelectedItem());
		if (item != null && item.isRepeating() && !isModalOnly()) {
			item.handler.setCommands(leftCmd, rightCmd);
			return;
		}
		this.applyPopupCommands(leftCmd, rightCmd);
		this.updateCommands(leftCmd, rightCmd);
	}
	
	/**
	 * A missing or empty-placeholder right command is replaced: the open command when the selected
	 * item has a tab bar, the empty command when a previous item can be reached, else null. An
	 * open command in mode 0 next to home is recomputed the same way. Example: selection 2 with
	 * item 1 not flagged gives emptyCommand.
	 */
	public final void updateCommands(Command leftCmd, Command rightCmd) {
		this.leftCommand  = leftCmd;
		this.rightCommand = rightCmd;
		if (this.rightCommand == null || this.rightCommand == this.app.emptyCommand || (this.rightCommand == this.app.openCommand && this.mode == 0 && leftCmd == this.app.homeCommand)) {
			ImageCache item = this.getSelectedItem();
			if (item != null && item.hasTabBar()) {
				this.rightCommand = this.app.openCommand;
				return;
			}
			if (this.findIndex(-1, true) != -1) {
				this.rightCommand = this.app.emptyCommand;
				return;
			}
			this.rightCommand = null;
		}
	}
	
	/**
	 * Setting the same task again leaves it running; a different task ends the old one first.
	 */
	public final void setTask(PageLoadTask task) {
		if (this.pendingTask != null && task != this.pendingTask) {
			this.pendingTask.finishLoad();
		}
		this.pendingTask = task;
	}

	/**
	 * Appends without the slide animation.
	 */
	public final void addItem(ImageCache item) {
		this.insertItem(item, false);
	}
	
	/**
	 * Null items and items with a negative pendingFlag are ignored. Items after the selection are
	 * reset and removed first, then the oldest item when the list has reached the limit
	 * (getMaxItems() plus 1, or 3 in dialog mode), and the new item is appended and selected.
	 * Example with limit 3, items A, B, C and C selected: A is removed, the selection clamps to 1,
	 * then D is appended and selected at index 2.
	 */
	public final void insertItem(ImageCache item, boolean animate) {
		if (item == null || item.pendingFlag < 0) return;
		int limit = StringUtil.getMaxItems() + 1;
		if (isDialogMode()) {
			limit = 3;
		}
		processItems(-1, 8, this.selectedIndex + 1, -1, true);
		if (this.items.size() == limit) {
			processItems(-1, 8, 0, 1, true);
		}
		// The slide is prepared before the item is appended, so its right-hand snapshot finds no
		// next item when the selection is last, and paintSlide fills that half with the background
		// color.
		if (animate) {
			this.showSlide(1);
		}
		this.items.addElement(item);
		this.moveSelection(this.items.size() - 1);
	}
	
	/**
	 * Returns null for a missing or empty list, a negative index, or an index past the end, whose
	 * Vector exception is caught.
	 */
	private ImageCache itemAt(int i) {
		try {
			if (this.items == null || this.items.isEmpty() || i < 0) {
				return null;
			}
			return (ImageCache)this.items.elementAt(i);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Replaces in place; the index must already exist in the Vector.
	 */
	public final void setItemAt(int i, ImageCache item) {
		this.items.setElementAt(item, i);
	}
	
	/**
	 * Each preloaded item is reset before the map is cleared.
	 */
	public final void clearNamedItems() {
		if (this.namedItems == null || this.namedItems.isEmpty()) {
			return;
		}
		Enumeration e = this.namedItems.elements();
		while (e.hasMoreElements()) {
			ImageCache item = (ImageCache)e.nextElement();
			item.reset(false);
		}
		this.namedItems.clear();
	}
	
	/**
	 * Drops the slide snapshots first, then works forward from the oldest item and stops once
	 * AppController reports enough memory.
	 */
	public final boolean releaseItems(int memoryLevel, int action) {
		this.slideLeftImage = null;
		this.slideRightImage = null;
		return this.processItems(memoryLevel, action, 0, -1, false);
	}
	
	/**
	 * action is one flag: 1 releases images, 2 releases vector data and flushes caches, 4 resets
	 * an item and marks it for reloading, 8 resets and removes it. Items whose releaseFlags
	 * already hold the action are skipped, and so is the selected item for any action but 1 when
	 * this level is modal or current, or for actions 4 and 8. endIndex -1 means the end of the
	 * list; the result is true only when the loop stopped early because memory sufficed.
	 */
	public final boolean processItems(int memoryLevel, int action, int startIndex, int endIndex, boolean processAll) {
		boolean handled        = false;
		int endIdx = (endIndex == -1) ? this.items.size() : endIndex;
		for (int i = startIndex; i < endIdx; ++i) {
			ImageCache item = this.itemAt(i);
			if (item == null || StringUtil.hasFlag(item.releaseFlags, action)) {
				continue;
			}
			if (action != 1 && (this.isModal() || this.isCurrent() || action == 4 || action == 8) && i == this.selectedIndex) {
				continue;
			}
			switch (action) {
			case 1:
				item.releaseImages(false);
				break;
			case 2:
				item.releaseVectors(false);
				StringUtil.flushCaches();
				break;
			case 4:
				// An item already marked with status bit 2 is not reset again; status bit 2 is
				// what navigateTo later checks to reopen the item.
				if (!StringUtil.hasFlag(item.releaseFlags, 4) && StringUtil.hasFlag(item.status, 2)) {
					break;
				}
				item.reset(false);
				item.status |= 2;
				item.releaseFlags |= 4;
				break;
			case 8:
				item.reset(false);
				break;
			default:
				break;
			}
			// stop as soon as enough memory has been released
			if (!processAll && (handled = !AppController.needsMoreMemory(memoryLevel))) {
				// The item at which the loop stops has been processed but is left out of the
				// removal below, because endIdx becomes its index.
				endIdx = i;
				break;
			}
		}
		// Removal runs backwards so lower indices stay valid while elements go; the selected index
		// is skipped and the selection is only clamped to the new last index. Example: items A, B,
		// C with B selected collapse to B alone at index 0.
		if (action == 8) {
			for (int i = endIdx - 1; i >= startIndex; --i) {
				if (i == this.selectedIndex) {
					continue;
				}
				this.items.removeElementAt(i);
			}
			this.selectedIndex = ((this.selectedIndex > this.items.size() - 1) ? (this.items.size() - 1) : this.selectedIndex);
		}
		return handled;
	}
	
	/**
	 * Action 1 never skips the selected item, so images of every item are released.
	 */
	public final void clearAll() {
		this.processItems(-1, 1, 0, -1, true);
	}
	
	/**
	 * Resets and removes every item except the selected one, which is left as the only item.
	 */
	public final void collapseAll() {
		this.processItems(-1, 8, 0, -1, true);
	}
	
	/**
	 * True while the selected page's scroll animation has not reached its target.
	 */
	public final boolean hasChangedItem() {
		ImageCache item = resolveItem(this.getSelectedItem());
		return item != null && item.scrollY != item.targetScrollY;
	}
	
	/**
	 * Only the current level animates, and under critical memory the app frees memory instead.
	 * Direction 1 snapshots the current page on the left and the next item on the right; -1
	 * snapshots the previous item on the left and the current page on the right. Each field is
	 * nulled before rendering so the old image can be collected before the new allocation, and
	 * running out of memory drops both.
	 */
	private final void showSlide(int direction) {
		if (this != this.app.currentNavigation()) {
			return;
		}
		if (AppController.isMemoryCritical(-1)) {
			this.app.freeMemory();
			return;
		}
		try {
			int leftOffset = direction;
			int rightOffset = 0;
			if (direction == 1) {
				leftOffset = 0;
				rightOffset = 1;
			}
			else if (direction == -1) {
				leftOffset = -1;
				rightOffset = 0;
			}
			this.slideLeftImage = null;
			this.slideLeftImage = this.renderSlide(leftOffset);
			this.slideRightImage = null;
			this.slideRightImage = this.renderSlide(rightOffset);
			this.slideOffset     = 0;
			this.slideDirection  = (byte)direction;
		}
		catch (OutOfMemoryError e) {
			this.slideLeftImage = null;
			this.slideRightImage = null;
			this.app.freeMemory();
		}
	}
	
	public final boolean hasSlide() {
		return this.slideLeftImage != null || this.slideRightImage != null;
	}
	
	/**
	 * Each call advances one of three frames: the shift becomes step, then screen width minus
	 * step, then the full width, where step is a sixteenth of the width or 3 when that is 0.
	 * Example with width 240 and direction 1: offsets -15, -225, -240. At the full width the
	 * snapshots are dropped and the selected page is marked for a full repaint; every frame adds
	 * dirty flags 30.
	 */
	public final void paintSlide(GraphicsPainter gp) {
		if (!this.hasSlide()) {
			return;
		}
		int slideStep = ((AppController.screenWidth >> 4 == 0) ? 3 : (AppController.screenWidth >> 4));
		if (this.slideOffset == 0) {
			this.slideOffset = (short)(-(slideStep * this.slideDirection));
		}
		else if (Math.abs(this.slideOffset) == slideStep) {
			this.slideOffset = (short)(-((AppController.screenWidth - slideStep) * this.slideDirection));
		}
		else {
			this.slideOffset = (short)(-(AppController.screenWidth * this.slideDirection));
		}
		if (Math.abs(this.slideOffset) <= AppController.screenWidth) {
			int offset = this.slideOffset;
			int top    = AppController.contentTop;
			// Sliding back starts one screen further left, so offsets 15, 225, 240 become -225,
			// -15, 0 and the left snapshot ends up covering the screen.
			if (this.slideDirection == -1) {
				offset -= AppController.screenWidth;
			}
			// The left snapshot is skipped once fully off screen on the left and the right one
			// once pushed fully off to the right; a missing snapshot is painted as plain
			// background.
			if (offset != -AppController.screenWidth) {
				if (this.slideLeftImage != null) {
					gp.graphics.drawImage(this.slideLeftImage, offset, top, 20);
				}
				else {
					gp.graphics.setColor(AppController.backgroundColor);
					gp.graphics.fillRect(offset, top, AppController.contentWidth, AppController.contentHeight);
				}
			}
			if (offset != 0) {
				if (this.slideRightImage != null) {
					gp.graphics.drawImage(this.slideRightImage, offset + AppController.screenWidth, top, 20);
				}
				else {
					gp.graphics.setColor(AppController.backgroundColor);
					gp.graphics.fillRect(offset + AppController.screenWidth, top, AppController.contentWidth, AppController.contentHeight);
				}
			}
		}
		if (Math.abs(this.slideOffset) == AppController.screenWidth) {
			this.slideRightImage = null;
			this.slideLeftImage  = null;
			resolveItem(this.getSelectedItem()).repaintFlags |= 2;
		}
		this.app.dirtyFlags |= 30;
	}
	
	/**
	 * Offset 0 renders the current page and other values the neighbor found without the flag
	 * check, returning null when there is none. The translation mirrors the on-screen position
	 * including bounds and scroll, images are not loaded, and a page showing a tab bar also gets
	 * its tab strip.
	 */
	private Image renderSlide(int offset) {
		byte index = 0;
		ImageCache item;
		if (offset == 0) {
			item = resolveItem(this.getSelectedItem());
		}
		else {
			index = this.findIndex(offset, false);
			item = resolveItem(this.itemAt(index));
		}
		if (item == null) {
			return null;
		}
		Image image = Image.createImage(AppController.screenWidth, AppController.contentHeight);
		GraphicsPainter gp = new GraphicsPainter(image.getGraphics());
		int tx  = 0;
		int ty  = -item.scrollY;
		if (item.bounds != null) {
			tx  += item.bounds[0];
			ty  += item.bounds[1];
		}
		gp.translate(tx, ty);
		this.paintItemRows(gp, item, true, 0, 0, AppController.contentWidth, AppController.contentHeight, false);
		this.paintScrollTrack(gp, item, 0, AppController.contentHeight);
		if (item.showsTabBar()) {
			this.paintItemsRaw(gp, ((offset == 0) ? this.getSelectedItem() : this.itemAt(index)), 0, 0, AppController.screenWidth, AppController.titleBarHeight + 2);
		}
		return image;
	}
	
	/**
	 * Dialog-mode levels refuse navigation.
	 */
	public final boolean navigate(byte offset) {
		if (this.isBusy()) {
			return false;
		}
		return this.navigateTo(offset, true);
	}
	
	/**
	 * Returns false when no reachable item lies at the offset. The slide and the target item are
	 * computed before moveSelection because both are relative to the old selection. A target whose
	 * status has bit 2, as set when processItems action 4 reset it, is reopened through the app;
	 * otherwise only the commands are refreshed.
	 */
	public final boolean navigateTo(byte offset, boolean refresh) {
		byte index = this.findIndex(offset, true);
		if (index == -1) return false;
		this.showSlide(offset);
		ImageCache item = this.itemAtOffset(offset);
		this.moveSelection(index);
		this.repaint(30);
		if (item != null && StringUtil.hasFlag(item.status, 2)) {
			this.app.openItem(item);
		} 
		else {
			this.refreshCommands();
		}
		return true;
	}
	
	/**
	 * Tabs are marked dirty only when more than one level is on the navigation stack and this one
	 * is current; any exception there is ignored.
	 */
	private void moveSelection(int index) {
		this.selectedIndex = index;
		try {
			if (this.app.navStack.size() > 1 && this.isCurrent()) {
				AppController.markTabsDirty();
			}
		}
		catch (Exception ex) {
		}
	}
	
	private final boolean isCurrent() {
		return this.app.currentNavigation() == this;
	}
	
	public final byte findNext(int offset) {
		return this.findIndex(offset, true);
	}
	
	/**
	 * Steps from the selection: -1 from the first item and 1 from the last fail, while other
	 * overshoots jump to the opposite end, e.g. size 4, selection 1 and offset 5 give index 0.
	 * With checkFlags an item whose flagBits has bit 1 cannot be entered. The result is returned
	 * as a byte.
	 */
	private byte findIndex(int offset, boolean checkFlags) {
		int size = this.items.size();
		if (this.selectedIndex == -1) {
			return -1;
		}
		if (this.selectedIndex == 0 && offset == -1) {
			return -1;
		}
		if (this.selectedIndex == size - 1 && offset == 1) {
			return -1;
		}
		int off = this.selectedIndex;
		off += offset;
		if (off > size - 1) {
			off = 0;
		}
		if (off < 0) {
			off = size - 1;
		}
		ImageCache item = this.itemAt(off);
		if (item != null) {
			if (checkFlags && StringUtil.hasFlag(item.flagBits, 1)) {
				return -1;
			}
			return (byte)off;
		}
		return -1;
	}
	
	/**
	 * Compares by identity and returns -1 when the item is absent.
	 */
	public final int indexOf(ImageCache item) {
		int size = this.items.size();
		for (int i = 0; i < size; ++i) {
			if (this.itemAt(i) == item) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The task is finished first and the thread yields so the loader can react before the items
	 * are reset. Afterwards state is 2 and the lists and app are null, so methods that read items
	 * or app must not be called on it again. The child is disposed recursively, and the parent's
	 * selected page is marked for a full repaint before the link is cut.
	 */
	public final void dispose() {
		if (this.pendingTask != null) {
			this.pendingTask.finishLoad();
			Thread.yield();
		}
		this.pendingTask = null;
		int size = this.items.size();
		for (int i = 0; i < size; ++i) {
			ImageCache item = this.itemAt(i);
			if (item != null) {
				item.reset(false);
			}
		}
		this.items.removeAllElements();
		this.clearNamedItems();
		this.app      			= null;
		this.rootPage 			= null;
		this.popupPage 			= null;
		this.leftCommand  		= null;
		this.rightCommand 		= null;
		this.items	            = null;
		this.namedItems 		= null;
		this.title 				= null;
		this.state 				= 2;
		if (this.childWindow != null) {
			this.childWindow.dispose();
			this.childWindow = null;
		}
		if (this.parentWindow != null && this.parentWindow.childWindow != null) {
			ImageCache item = resolveItem(this.parentWindow.getSelectedItem());
			if (item != null) {
				item.repaintFlags |= 2;
			}
			this.parentWindow.childWindow = null;
			this.parentWindow = null;
		}
		this.context = null;
		this.data = null;
		StringUtil.flushCaches();
	}
	
	/**
	 * Unlike getSelectedItem, returns the visible frame when the selection is a tab container.
	 */
	public final ImageCache getCurrentItem() {
		return resolveItem(this.getSelectedItem());
	}
	
	/**
	 * Resolved item at the offset, or null; any error is swallowed.
	 */
	private ImageCache itemAtOffset(byte offset) {
		ImageCache value = null;
		try {
			value = this.itemAt(this.findIndex(offset, true));
			value = resolveItem(value);
			return value;
		}
		catch (Exception ex2) {
			return value;
		}
		catch (Throwable t) {
			return value;
		}
	}
	
	/**
	 * True for a page whose pendingFlag is 1 outside a modal state; a missing page ends in the
	 * caught exception and gives false.
	 */
	public final boolean isFocusable() {
		try {
			ImageCache item = this.getCurrentItem();
			if (item.pendingFlag == 1 && !this.isModal()) {
				return true;
			}
			return false;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Raw list entry at the selection, which for a tab container is the container itself.
	 */
	public final ImageCache getSelectedItem() {
		ImageCache candidate = null;
		try {
			candidate = this.itemAt(this.selectedIndex);
		}
		catch (Exception ex) {
		}
		return candidate;
	}
	
	public final ImageCache getSelectedPage() {
		return resolveItem(this.getSelectedItem());
	}
	
	/**
	 * An item whose ownerFlags equals 1 and that has frames is a tab container: the page is
	 * element 2 of the frame entry chosen by mask, with an out-of-range mask falling back to frame
	 * 0, e.g. mask 7 with 3 frames gives frame 0. Element 1 of an entry is the tab icon drawn by
	 * paintItemsRaw; other items come back unchanged.
	 */
	private static ImageCache resolveItem(ImageCache item) {
		if (item != null && item.frames != null && !item.frames.isEmpty() && item.ownerFlags == 1) {
			byte part = item.mask;
			if (part < 0 || part >= item.frames.size()) {
				part = 0;
			}
			Object[] entry = (Object[])item.frames.elementAt(part);
			return (ImageCache)entry[2];
		}
		return item;
	}
	
	/**
	 * Resets all drag state and records the press. While the options box is shown, only a press
	 * inside the view area starts scrolling. Otherwise an open popup, then an open active page,
	 * then app.consumeTouch take the press; only after that does a press inside the content area
	 * reach the scroll bar or a row.
	 */
	public final void onPointerPressed(int x, int y) {
		lastPressTime  = System.currentTimeMillis();
		this.dragged = false;
		this.scrollBarDrag  = false;
		this.scrolling      = false;
		this.pressedOnItem     = false;
		this.pressedOnCommand  = false;
		this.pressX         = x;
		this.lastX          = x;
		this.pressY         = y;
		this.lastY          = y;
		if (this.modalState == 1) {
			if (StringUtil.inRect(x, y, AppController.viewX, AppController.viewY, AppController.viewWidth, AppController.viewHeight)) {
				this.scrolling = true;
			}
			return;
		}
		if (this.popupPage != null && this.popupPage.state == 1) {
			this.pressedOnCommand = true;
			this.popupPage.onPointerPressed(x, y);
			this.repaint(30);
			return;
		}
		Page page = this.getActivePage();
		if (page != null && page.state == 1) {
			this.pressedOnItem = true;
			page.onPointerPressed(x, y);
			this.repaint(30);
			return;
		}
		if (this.app.consumeTouch(x, y, 0)) {
			return;
		}
		if (y > AppController.contentTop && y < AppController.contentTop + AppController.contentHeight) {
			int localY = y;
			int localX = x;
			ImageCache item = this.getCurrentItem();
			if (item == null) {
				return;
			}
			short itemY = (item.bounds != null) ? item.bounds[1] : 0;
			// Presses in the last scrollBarWidth plus 8 pixels, below the item's top offset,
			// belong to the scroll bar.
			if (localY > AppController.contentTop + itemY && localX > AppController.screenWidth - this.app.scrollBarWidth - 8) {
				// press on the scroll bar: page up, page down or grab the thumb
				ImageCache current = this.getCurrentItem();
				// The thumb is measured as in paintFrame. Example: track 300, page 900 and scrollY
				// 300 give a 100 pixel thumb starting 100 pixels down; presses above it page up
				// (2), below it page down (5), and on it start a thumb drag.
				if (current.height > AppController.contentHeight && this.app.scrollBarWidth > 0) {
					int barY = AppController.contentTop + (current.bounds == null ? 0 : current.bounds[1]);
					int realHeight = AppController.contentHeight - (barY - AppController.contentTop);
					int dragBarHeight = realHeight * realHeight / current.height;
					if (dragBarHeight < 10) {
						dragBarHeight = 10;
					}
					int dragY = current.scrollY * (realHeight - dragBarHeight) / (current.height - realHeight);
					if (localY <= barY + dragY) {
						this.scrollList(2, current);
						return;
					}
					if (localY >= barY + dragY + dragBarHeight) {
						this.scrollList(5, current);
						return;
					}
					if (localY >= barY + dragY && localY < barY + dragY + dragBarHeight) {
						this.scrollBarDrag = true;
					}
				}
				return;
			}
			this.scrolling = true;
			if (item.bounds != null) {
				localX -= item.bounds[0];
				localY -= item.bounds[1];
			}
			// The row position is converted to page coordinates by removing the content top and
			// adding the scroll. A focusable row takes the focus, a non-focusable one clears it to
			// -1, and a miss changes nothing.
			int i = this.hitTest(item, localX, localY - AppController.contentTop + item.scrollY);
			if (i != -1) {
				if (StringUtil.isFocusable(item.byteBufA[i], item.byteBufB[i])) {
					if (item.mode != i) {
						item.mode = (short)i;
					}
				}
				else {
					item.mode = -1;
				}
				this.markDirty();
			}
		}
	}
	
	/**
	 * Releases outside the tab band, or on a child level, repaint the whole screen. While the
	 * options box is shown, a tap in the view area goes to its rows, offset by targetScrollY, and
	 * a tap in the soft-key band goes to the labels.
	 */
	public final void onPointerReleased(int x, int y) {
		if (y >= AppController.tabBand[1] || y <= AppController.tabBand[0] || this.app.currentNavigation().hasParent()) {
			this.app.repaintAll();
		}
		this.scrolling = false;
		if (this.modalState == 1) {
			if (StringUtil.inRect(x, y, AppController.viewX, AppController.viewY, AppController.viewWidth, AppController.viewHeight)) {
				int localX = x;
				int localY = y;
				if (this.modalPage.bounds != null) {
					localX = x - this.modalPage.bounds[0];
					localY = y - (this.modalPage.bounds[1] - this.modalPage.targetScrollY);
				}
				this.tapItem(this.modalPage, localX, localY, false);
			}
			if (y > AppController.softKeyBand[0] && y < AppController.softKeyBand[1]) {
				this.handleEdgeTap(x, y);
			}
			this.dragged = false;
			this.repaint(30);
			return;
		}
		// Presses handed to a page or popup keep their release for themselves.
		if (this.pressedOnItem || this.pressedOnCommand) {
			return;
		}
		// A swipe is a horizontal move of more than a quarter of the width with at most 40 pixels
		// of vertical drift; rightward sends key 55, leftward key 57. Example: width 240, dx 70
		// and dy 10 send 55. Pages with nextId -9 pan on drag instead and take no swipe.
		int dx = x - this.pressX;
		int dy = Math.abs(y - this.pressY);
		byte swipeKey = (byte)((dx > 0) ? 55 : 57);
		if (Math.abs(dx) > AppController.screenWidth >> 2  && dy <= 40) {
			if (this.app.consumeTouch(x, y, 2)) {
				return;
			}
			if (this.app.currentNavigation().getCurrentItem().nextId != -9) {
				this.dispatchCommand(swipeKey, 0);
			}
			return;
		}
		// Anything else has to end near the press to count as a tap.
		if (!StringUtil.isNear(x, y, this.pressX, this.pressY)) {
			return;
		}
		if (y < AppController.contentTop) {
			if (this.app.consumeTouch(x, y, 2)) {
				return;
			}
			// Taps on the tab band select a tab only on a level without a parent.
			if (y < AppController.tabBand[1] && y > AppController.tabBand[0] && !this.app.currentNavigation().hasParent()) {
				this.app.selectTabAt(x);
			}
		}
		else if (y > AppController.contentTop && y < AppController.contentTop + AppController.contentHeight) {
			if (this.app.consumeTouch(x, y, 2)) {
				return;
			}
			if (x <= AppController.screenWidth && y >= AppController.contentTop && y <= AppController.contentTop + AppController.contentHeight) {
				ImageCache item = this.getCurrentItem();
				ImageCache selected = this.getSelectedItem();
				if (item != null) {
					// In a page whose ownerFlags has bit 1 the top titleBarHeight rows are its tab
					// strip: taps within 10 pixels of either edge step one tab, otherwise five
					// slots span the width minus 24 starting at x 12, the middle slot taking the
					// remainder. Example width 240: slots 43, 43, 44, 43 and 43 pixels wide.
					if (StringUtil.hasFlag(selected.ownerFlags, 1) && y < AppController.contentTop + AppController.titleBarHeight) {
						if (!this.isModal() && selected.frames != null && !this.isModal()) {
							if (x < 10) {
								this.moveSelectionCmd(selected, -1);
								this.repaint(30);
							}
							else if (x <= AppController.screenWidth - 10) {
								int tabWidth = (AppController.screenWidth - 24) / 5;
								int middleTabWidth = tabWidth + (AppController.screenWidth - 24) % 5;
								int rx = 12;
								for (int i = 0; i < 5; ++i) {
									int rw = (i == 2) ? middleTabWidth : tabWidth;
									if (x >= rx && x < rx + rw) {
										// Slot i shows the tab i positions after the first visible
										// tab (defaultMode) in app.navOrder, so it is chosen only
										// when that position exists and the frame exists.
										for (int j = 0; j < this.app.navOrder.length; ++j) {
											if (this.app.navOrder[j] == selected.defaultMode) {
												if (j + i < this.app.navOrder.length && this.app.navOrder[j + i] < selected.frames.size()) {
													this.selectIndex(selected, this.app.navOrder[j + i]);
													this.repaint(30);
												}
												this.dragged = false;
												return;
											}
										}
										this.dragged = false;
										return;
									}
									rx += rw;
								}
								this.dragged = false;
								return;
							}
							else {
								this.moveSelectionCmd(selected, 1);
								this.repaint(30);
							}
						}
					} 
					else if (x <= AppController.screenWidth - this.app.scrollBarWidth) {
						int localX = x;
						int localY = y;
						if (item.bounds != null) {
							localX -= item.bounds[0];
							localY -= item.bounds[1];
						}
						int contentY = localY - AppController.contentTop + item.scrollY;
						selected.tabFocus = 0;
						// A long tap comes more than 800 ms after the press without a drag; it
						// focuses but does not activate, and then sends event 102.
						boolean longTap = System.currentTimeMillis() - lastPressTime > 800L && !this.dragged;
						this.tapItem(item, localX, contentY, longTap);
						if (longTap) {
							this.app.sendEvent((byte)102);
						}
						this.markDirty();
					}
				}
			}
		}
		else if (y > AppController.softKeyBand[0] && y < AppController.softKeyBand[1]) {
			this.handleEdgeTap(x, y);
		}
		this.dragged = false;
	}
	
	/**
	 * While the options box is shown its content moves with the finger: moving up 20 pixels
	 * scrolls its page down 20.
	 */
	public final void onPointerDragged(int x, int y) {
		if (this.modalState == 1) {
			if (this.scrolling) {
				int direction = (y - this.lastY < 0) ? 1 : 0;
				int absDelta = Math.abs(y - this.lastY);
				this.scrollBy(this.modalPage, absDelta * ((direction != 0) ? 1 : -1));
			}
			this.lastX = x;
			this.lastY = y;
			this.repaint(30);
			return;
		}
		// Once set, dragged stays true until the next release or press clears it.
		this.dragged = this.dragged || Math.abs(x - this.pressX) > 20 || Math.abs(y - this.pressY) > 20;
		ImageCache item = this.getCurrentItem();
		// Thumb drags scale the finger movement by the ratio of scroll range to free track: page
		// 900, content 300 and thumb 100 turn 10 pixels into 10*600/200 = 30. Moving the thumb
		// down scrolls down, so the sign follows dy here instead of being reversed.
		if (this.scrollBarDrag) {
			int dy = y - this.lastY;
			if (dy == 0) {
				return;
			}
			if (item.height <= AppController.contentHeight) {
				return;
			}
			int direction = (dy > 0) ? 1 : 0;
			int absDelta = Math.abs(dy);
			int realDelta = absDelta * (item.height - AppController.contentHeight) / (AppController.contentHeight - this.thumbHeight);
			this.scrollBy(item, realDelta * ((direction != 0) ? 1 : -1));
		}
		else if (this.scrolling) {
			int dy = y - this.lastY;
			int direction = (dy < 0) ? 1 : 0;
			int absDelta = Math.abs(dy);
			this.scrollBy(item, absDelta * ((direction != 0) ? 1 : -1));
			if (item.nextId == -9) {
				int dx = x - this.lastX;
				if (item.bounds == null) {
					item.bounds = new short[2];
				}
				item.bounds[0] += dx;
			}
		}
		this.markDirty();
		this.lastX = x;
		this.lastY = y;
	}
	
	/**
	 * True in loading states 1 and 3.
	 */
	public final boolean isModal() {
		return this.state == 1 || this.state == 3;
	}
	
	private boolean isModalOnly() {
		return this.state == 1;
	}
	
	/**
	 * A first tap on a focusable row only focuses it; tapping the focused row again activates it
	 * through key 8 unless the tap was long.
	 */
	private final void tapItem(ImageCache item, int x, int y, boolean longTap) {
		int index = this.hitTest(item, x, y);
		if (index != -1 && StringUtil.isFocusable(item.byteBufA[index], item.byteBufB[index])) {
			if (item.mode != index) {
				item.mode = (short)index;
				return;
			}
			if (!longTap) {
				this.dispatchCommand(8, 0);
			}
		}
	}
	
	/**
	 * Returns -1 below the page's end and searches only the visible element range. A positive
	 * rectangle returns at once. For wrapped text the stored start and end corners are negated and
	 * a negative shortBufE gives the indent of continuation lines: middle lines match past the
	 * indent, the first line from its start x, the last line up to its end x, and a later wrapped
	 * element overrides an earlier match.
	 */
	private final int hitTest(ImageCache item, int x, int y) {
		int index = -1;
		if (y > item.height) {
			return -1;
		}
		short[] range = this.visibleRange(item);
		short start = range[2];
		short end = range[3];
		for (int i = start; i <= end; ++i) {
			short left = item.shortBufA[i];
			int top   = item.intBufA[i];
			short width = item.shortBufB[i];
			int height = item.intBufB[i];
			if (width > 0 && height > 0) {
				if (StringUtil.inRect(x, y, left, top, width, height)) {
					return i;
				}
			}
			else if (width != 0 && height != 0) {
				// negative bounds describe text that wraps over several lines
				int lineHeight = StringUtil.lineHeight(item.font);
				int startX = -left;
				int startY = -top;
				int endX = -width;
				int endY = -height;
				int indent = 0;
				if (item.shortBufE[i] < 0) {
					startX += indent = -item.shortBufE[i];
					endX += -item.shortBufE[i];
				}
				if (y <= endY + lineHeight && y >= startY) {
					if (y >= startY - lineHeight && y <= endY && x > indent) {
						index = i;
					}
					if (y >= startY && y <= startY + lineHeight && x >= startX) {
						index = i;
					}
					if (y >= endY && y <= endY + lineHeight && x <= endX && x > indent) {
						index = i;
					}
				}
			}
		}
		return index;
	}
	
	/**
	 * Right-half taps within the right label's width plus 2 of the right edge send -7; left-half
	 * taps within the left label's width plus 2 send -6, which processCommand turns into soft-key
	 * commands.
	 */
	private void handleEdgeTap(int x, int y) {
		if (y < AppController.softKeyBand[0] && y > AppController.softKeyBand[1]) {
			return;
		}
		if (x > AppController.screenWidth >> 1) {
			Command rightCmd = this.getRightCommand();
			if (rightCmd != null) {
				int cmdLen = StringUtil.fontWidth(this.app.font, rightCmd.getLabel());
				if (x > AppController.screenWidth - cmdLen - 2) {
					this.dispatchCommand(-7, 0);
				}
			}
			return;
		}
		Command leftCmd = this.getLeftCommand();
		if (leftCmd != null && x < StringUtil.fontWidth(this.app.font, leftCmd.getLabel()) + 2) {
			this.dispatchCommand(-6, 0);
		}
	}
	
	public final void dispatchKey(int key) {
		this.dispatchCommand(key, 0);
	}
	
	/**
	 * An attached dialog or a repeating page's handler gets the key unless the options box is
	 * waiting for an answer. The second argument reaches processCommand: 1 selects geometric focus
	 * movement and 2 lets key -11 send event 12.
	 */
	public final void dispatchCommand(int key, int isSoftKey) {
		ImageCache item = this.getCurrentItem();
		if (this.dialog != null && this.inputState != 1) {
			this.dialog.handleKey(key);
			return;
		}
		if (item != null && item.isRepeating() && this.inputState != 1) { 
			item.handler.handleKey(key);
			return;
		}
		this.processCommand(key, isSoftKey);
	}
	
	/**
	 * Skips the dialog and handler routing.
	 */
	public final void dispatchKeyOnly(int key) {
		this.processCommand(key, 0);
	}
	
	/**
	 * Keys act on the options box page while it is shown and on the current page otherwise; an
	 * open active page or popup takes the key before either.
	 */
	private void processCommand(int key, int designByHard) {
		ImageCache item = (this.modalState == 1) ? this.modalPage : this.getCurrentItem();
		Page active = this.getActivePage();
		if (active != null && active.state == 1) {
			active.handleKey(key);
			return;
		}
		if (this.popupPage != null && this.popupPage.state == 1) {
			this.popupPage.handleKey(key);
			return;
		}
		// While the options box is shown only the focus, scroll, soft-key and activation keys get
		// through.
		if (this.modalState == 1 && key != 1 && key != 6 && key != 2 && key != 5 && key != -6 && key != -7 && key != 8 && key != 50 && key != 52 && key != 53 && key != 54 && key != 56) {
			return;
		}
		switch (key) {
		// The codes from -1021 to -1001 map to app events or actions; several act only when
		// canNavigate allows and otherwise do nothing.
		case -1021:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)62);
				return;
			}
			break;
		case -1020:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)61);
				this.app.refreshScreen();
				return;
			}
			break;
		case -1019:
			this.app.sendEvent((byte)37);
			return;
		case -1018:
			this.app.sendEvent((byte)53);
			return;
		case -1017:
			this.app.sendEvent((byte)45);
			return;
		case -1016:
			this.app.sendEvent((byte)34);
			return;
		case -1015:
			this.app.sendEvent((byte)33);
			return;
		case -1014:
			// Acts only when the left command is the home command of the app or of the dialog.
			if (this.leftCommand != this.app.homeCommand && (this.dialog == null || this.leftCommand != this.dialog.homeCommand)) {
				break;
			}
			this.handleSoftKey(this.leftCommand);
			return;
		case -1013:
			this.app.sendEvent((byte)(-100));
			return;
		case -1012:
			if (this.canNavigate(false)) {
				this.app.toggleFullscreen();
				return;
			}
			break;
		case -1011:
			if (this.canNavigate(false)) {
				this.app.toggleImages();
				return;
			}
			break;
		case -1010:
			this.scrollToEnd(item);
			this.app.refreshScreen();
			return;
		case -1009:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)30);
				return;
			}
			break;
		case -1008:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)44);
				return;
			}
			break;
		case -1007:
			this.app.sendEvent((byte)24);
			return;
		case -1006:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)5);
				return;
			}
			break;
		case -1005:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)13);
				return;
			}
			break;
		case -1004:
			this.app.sendEvent((byte)22);
			return;
		case -1003:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)4);
				return;
			}
			break;
		case -1002:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)28);
				return;
			}
			break;
		case -1001:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)2);
				return;
			}
			break;
		case -11:
			if (this.getRightCommand() == this.app.emptyCommand && designByHard == 2) {
				this.app.sendEvent((byte)12);
				return;
			}
			break;
		case -8:
			this.app.sendEvent((byte)24);
			return;
		case -7:
			this.handleSoftKey(this.getRightCommand());
			return;
		case -6:
			this.handleSoftKey(this.getLeftCommand());
			return;
		case 1:
		case 6:
		case 50:
		case 56: {
			// move the focus to the previous or next focusable element
			int dir = (key != 1 && key != 50) ? 1 : -1;
			int target = item.mode;
			boolean wrapped = false;
			boolean jumped = false;
			int steps = 0;
			// Height of the page area below its top offset, used as the visible window.
			int max = AppController.contentHeight - ((item.bounds == null) ? 0 : item.bounds[1]);
			// Moving up from the top of a non-wrapping page while more than one level is open
			// leaves the page through event 8 when no earlier row takes the focus.
			boolean leaveAtTop = !item.wrapsSelection() && item.scrollY == 0 && this.app.navStack.size() > 1 && dir == -1;
			boolean multipleWindows = this.app.navStack.size() > 1;
			ImageCache tabs = null;
			boolean tabsFocusable = false;
			// tabFocus 1 means the container's tab strip holds the focus instead of a row.
			if (item.showsTabBar()) {
				tabs = this.getSelectedItem();
				tabsFocusable = tabs.hasTabBar() && tabs.canScrollTabs();
			}
			navigation: {
				try {
					StringUtil.pause(5L);
					if (tabsFocusable) {
						// With no row focused, moving down first focuses the tab strip; on a
						// single level, moving up while the strip is focused goes nowhere.
						if (tabs.tabFocus == 0 && target == -1 && dir == 1) {
							tabs.tabFocus = 1;
							break navigation;
						}
						if (!multipleWindows && tabs.tabFocus == 1 && target == -1 && dir == -1) {
							break navigation;
						}
					}
					// The search skips the element it starts on while steps is 0; starting from an
					// edge row sets steps to 1 so that row itself can win.
					if (target < 0 && (!tabsFocusable || tabs.tabFocus != 1 || dir != -1)) {
						steps = 1;
						target = (dir == 1) ? 0 : (item.sizeCount - 1);
					}
					do {
						search: {
							if (item.sizeCount != 0 && target != -1) {
								int top = Math.abs(item.intBufA[target]);
								int bottom = (item.intBufA[target] > 0) ? (item.intBufA[target] + item.intBufB[target]) : Math.abs(item.intBufB[target]);
								// A target scrolled out of view is abandoned: the search restarts
								// at the first element at or below the window top when moving
								// down, or the last one whose bottom fits when moving up.
								if ((bottom < item.scrollY || top > item.scrollY + max) && !wrapped) {
									steps = 1;
									if (dir == 1) {
										for (int i = 0; i < item.sizeCount; ++i) {
											if (Math.abs(item.intBufA[i]) >= item.scrollY && (target == -1 || target < i || Math.abs(item.intBufA[i]) < top)) {
												target = i;
												break;
											}
										}
									}
									else {
										for (int i = item.sizeCount - 1; i >= 0; --i) {
											int limit = item.intBufB[i];
											if (limit < 0) {
												limit = 0;
											}
											if (Math.abs(item.intBufA[i]) + limit <= item.scrollY + max && (target == -1 || target > i || Math.abs(item.intBufA[i]) > top)) {
												target = i;
												break;
											}
										}
									}
								}
								int focusEdge = 0;
								int focusX    = 0;
								// In geometric mode (1) the reference is the bottom of the focused
								// element when moving down or its top when moving up, plus its
								// left edge, using absolute values for wrapped text.
								if (item.sizeCount != 0 && designByHard == 1 && item.mode >= 0) {
									int focusY = item.intBufA[item.mode];
									if (focusY > 0) {
										if (dir == 1) {
											focusEdge = focusY + item.intBufB[item.mode];
										}
										else {
											focusEdge = focusY;
										}
										focusX = item.shortBufA[item.mode];
									}
									else {
										if (dir == 1) {
											focusEdge = Math.abs(item.intBufB[item.mode]);
										}
										else {
											focusEdge = Math.abs(focusY);
										}
										focusX = Math.abs(item.shortBufA[item.mode]);
									}
								}
								int bestTarget = -1;
								int bestEdge = -1;
								int bestDistance = -1;
								while (target >= 0 && target <= item.sizeCount - 1) {
									if (item.sizeCount != 0) {
										byte itype = item.byteBufA[target];
										byte istate = item.byteBufB[target];
										short ix = item.shortBufA[target];
										int iy = item.intBufA[target];
										short iw = item.shortBufB[target];
										int ih = item.intBufB[target];
										// Candidates must be focusable with nonzero size; in mode
										// 0, or after wrapping, the first one wins.
										if (steps++ >= 1 && StringUtil.isFocusable(itype, istate) && iw != 0 && ih != 0) {
											if (designByHard == 0 || wrapped) {
												break search;
											}
											int absX = Math.abs(ix);
											if (dir == 1) {
												int edge = Math.abs(iy);
												// Among candidates past the reference edge the
												// nearest line wins, and within it the element whose
												// left edge is closest: under 5 pixels away is taken
												// at once, and the search ends when the line changes
												// or the distance stops shrinking. Example: focus at
												// x 100, next line with elements at x 10 and 95,
												// then a new line: x 95 wins.
												if (edge >= focusEdge) {
													if (edge != bestEdge && bestEdge != -1) {
														target = bestTarget;
														break search;
													}
													int distance = Math.abs(absX - focusX);
													if (distance < 5) {
														break search;
													}
													if (distance >= bestDistance && bestDistance != -1) {
														target = bestTarget;
														break search;
													}
													bestDistance = distance;
													bestEdge = edge;
													bestTarget = target;
												}
											}
											else {
												int edge = (iy > 0) ? (iy + ih) : Math.abs(ih);
												if (edge < focusEdge) {
													if (edge != bestEdge && bestEdge != -1) {
														target = bestTarget;
														break search;
													}
													int distance = Math.abs(absX - focusX);
													if (distance < 5) {
														break search;
													}
													if (distance >= bestDistance && bestDistance != -1) {
														target = bestTarget;
														break search;
													}
													bestDistance = distance;
													bestEdge = edge;
													bestTarget = target;
												}
											}
										}
										target += dir;
									}
								}
								// A search that ran off the end still uses its best candidate in
								// geometric mode.
								if (bestTarget != -1 && target != bestTarget && designByHard == 1) {
									target = bestTarget;
								}
							}
						}
						wrapped = false;
						// A found row takes the focus away from the tab strip.
						if (target >= 0 && target <= item.sizeCount - 1) {
							if (tabsFocusable) {
								tabs.tabFocus = 0;
							}
						}
						else {
							// Past the start with a tab strip the focus moves to the strip. Past
							// either end otherwise the page is left (leaveAtTop), scrolled by a
							// quarter window, or, for wrapping pages, jumped to its other end and
							// searched once more from the wrapped index, e.g. 10 becomes 0 and -1
							// becomes 9 with 10 elements.
							if (tabsFocusable && dir == -1) {
								if (item.mode != -1) {
									tabs.tabFocus = 1;
									item.mode = -1;
									item.prevMode = -1;
									break navigation;
								}
								if (multipleWindows && item.mode == -1) {
									tabs.tabFocus = 0;
								}
								else if (!multipleWindows && item.mode == -1) {
									tabs.tabFocus = 1;
								}
							}
							if (leaveAtTop && item != this.modalPage) {
								item.prevMode = -1;
								item.mode = -1;
								this.app.sendEvent((byte)8, false);
								break navigation;
							}
							if (!item.wrapsSelection()) {
								this.scrollBy(item, (max >> 2) * dir);
								break navigation;
							}
							this.scrollToEnd(item);
							wrapped = true;
							target = (target + item.sizeCount) % item.sizeCount;
							item.mode = (short)target;
							jumped = true;
						}
					} while (wrapped);
					// After a wrap the focus is set directly when focusable. Otherwise a target
					// wholly outside the window behind the direction of travel is scrolled to its
					// top, a target with both ends outside is approached a quarter window at a
					// time without taking focus, and a partly visible one is nudged a quarter
					// window and focused.
					if (jumped) {
						if (StringUtil.isFocusable(item.byteBufA[target], item.byteBufB[target])) {
							item.mode = (short)target;
						}
					} else {
						int rowT    = Math.abs(item.intBufA[target]);
						int limitT  = item.intBufA[target] + item.intBufB[target];
						if (limitT < 0) {
							limitT   = Math.abs(item.intBufB[target]);
						}
						boolean scrolled = false;
						if (dir == 1 && rowT < item.scrollY && limitT < item.scrollY) {
							this.scrollTo(item, rowT);
							scrolled  = true;
						}
						if (dir == -1 && rowT > item.scrollY + max && limitT > item.scrollY + max) {
							this.scrollTo(item, rowT);
							scrolled  = true;
						}
						if (!scrolled && (rowT < item.scrollY || rowT >= item.scrollY + max) && (limitT < item.scrollY || limitT >= item.scrollY + max)) {
							this.scrollBy(item, (max >> 2) * dir);
						}
						else {
							if (!scrolled && (rowT < item.scrollY || rowT >= item.scrollY + max || limitT < item.scrollY || limitT >= item.scrollY + max)) {
								this.scrollBy(item, (max >> 2) * dir);
							}
							if (StringUtil.isFocusable(item.byteBufA[target], item.byteBufB[target])) {
								item.mode = (short)target;
							}
						}
					}
				}
				catch (Exception ex3) {
				}
			}
			this.markDirty();
			return;
		}
		case 2:
		case 5:
		case 52:
		case 54: {
			ImageCache selected = this.getSelectedItem();
			// Pages with nextId -9 pan sideways by an eighth of the content width per key, e.g. 30
			// pixels at width 240; keys 2 and 52 shift the content right, 5 and 54 left.
			if (item.nextId == -9) {
				int off = (AppController.contentWidth >> 3) * ((key != 2 && key != 52) ? 1 : -1);
				if (item.bounds == null) {
					item.bounds = new short[2];
				}
				item.bounds[0] -= off;
				this.markDirty();
				return;
			} 
			// With the tab strip focused these keys change tab instead, except in a modal state;
			// otherwise they page the content, keys 2 and 52 upwards.
			if (selected.tabFocus == 1 && item.showsTabBar()) {
				if (!this.isModal()) {
					this.moveSelectionCmd(selected, (key != 5 && key != 54) ? -1 : 1);
					return;
				}
				break;
			} 
			this.scrollList(key, item);
			return;
		}
		case 8:
		case 53: {
			short row = item.mode;
			// Activation acts only on a focused element that is at least partly in view.
			if (isSelectionVisible(item)) {
				byte type   = item.byteBufA[row];
				byte state  = item.byteBufB[row];
				switch (type) {
				case 4: {
					// Links: the fields are URL, target byte and extra object from readFields. An
					// unvisited link (state 0) gets 13639824 written into its record through
					// writeValue, a color value paintItemCell leaves unchanged. Unsupported URLs
					// send event 102 instead of opening.
					Object[] fields = this.readFieldsOf(item);
					String url = (String)fields[0];
					byte target = ((Byte)fields[1]).byteValue();
					if (state == 0) {
						writeValue(item, item.mode, 13639824);
					}
					if (url != null && !UrlUtil.isSupported(url)) {
						this.app.sendEvent((byte)102);
						break;
					}
					this.app.openLinkTo(this, url, null, target, fields[2]);
					break;
				}
				case 12:
					// Form controls, chosen by subtype.
					switch (state) {
					case -121:
						this.app.showEditor();
						break;
					case -120:
						this.openUrl(item);
						break;
					case 0:
					case 1:
					case 18:
						this.openTextBox(item);
						break;
					case 2: {
						short idx = item.shortBufE[item.mode];
						ListEntry entry = (ListEntry)item.pendingList.elementAt(idx);
						// Check box: flips, and for an actionable entry submits the form at once.
						entry.checked = !entry.checked;
						if (entry.actionable) {
							this.app.submitForm(null, item, item.pendingFlag);
						}
						this.markDirty();
						break;
					}
					case 3: {
						short idx = item.shortBufE[item.mode];
						ListEntry entry = (ListEntry)item.pendingList.elementAt(idx);
						// Radio button: checking one unchecks every other radio entry in the same
						// group with equal type bytes; one already checked stays as it is.
						if (!entry.checked) {
							entry.checked = true;
							int size = item.pendingList.size();
							for (int i = 0; i < size; ++i) {
								ListEntry other = (ListEntry)item.pendingList.elementAt(i);
								if (other.code == 12 && other.kind == 3 && i != idx && other.group == entry.group && StringUtil.isSameValue(entry.typeBytes, other.typeBytes)) {
									other.checked = false;
								}
							}
							if (entry.actionable) {
								this.app.submitForm(null, item, item.pendingFlag);
							}
							this.markDirty();
						}
						break;
					}
					case 4:
					case 5:
					case 8:
					case 9: {
						byte sub = item.byteBufB[item.mode];
						// Subtypes 4, 8 and 9 submit the form; 5 restores its group to the initial
						// values.
						if (sub != 4 && sub != 28 && sub != 9 && sub != 8) {
							if (sub == 5) {
								resetSiblings(item);
								this.repaint(30);
							}
							break;
						}
						this.app.submitForm(null, item, item.pendingFlag);
						break;
					}
					case 6:
						this.app.chooseFile();
						break;
					case 14: {
						short idx = item.shortBufE[item.mode];
						ListEntry entry = (ListEntry)item.pendingList.elementAt(idx);
						this.app.showEntry(entry);
						break;
					}
					case 30:
						this.app.sendEvent((byte)99, (byte)(-128), this.getCurrentItem());
						break;
					case 31: {
						short idx = item.shortBufE[item.mode];
						ListEntry entry = (ListEntry)item.pendingList.elementAt(idx);
						Object[] option = (Object[])entry.options.elementAt(0);
						// Flips the check flag of the option's first choice.
						option[1] = new Boolean(!((Boolean)option[1]).booleanValue());
						this.markDirty();
						break;
					}
					default:
						break;
					}
					break;
				case 44:
					this.toggleCheck(item);
					break;
				default:
					break;
				}
			}
			return;
		}
		case 35:
			this.app.sendEvent((byte)120);
			break;
		case 42:
			if (this.canNavigate(false)) {
				this.app.sendEvent((byte)14);
				return;
			}
			break;
		case 48:
			if (this.canNavigate(false)) {
				this.goBack();
				return;
			}
			break;
		case 49:
			this.app.sendEvent((byte)102);
			return;
		case 51:
			if (!this.isBusy()) {
				this.app.sendEvent((byte)21);
				return;
			}
			break;
		case 55:
			// Swipe keys test the raw selected item rather than its visible frame.
			if (this.canNavigate(true)) {
				this.app.sendEvent((byte)12);
				return;
			}
			break;
		case 57:
			if (this.canNavigate(true)) {
				this.app.sendEvent((byte)11);
				return;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Ignores null; a dialog or repeating handler gets the command unless the options box is shown
	 * or awaiting an answer.
	 */
	private void handleSoftKey(Command cmd) {
		if (cmd == null) {
			return;
		}
		ImageCache item = this.getCurrentItem();
		if (this.dialog != null && this.inputState != 1 && this.modalState != 1) {
			this.dialog.handleCommand(cmd);
			return;
		}
		if (item != null && item.isRepeating() && this.inputState != 1 && this.modalState != 1) {
			item.handler.handleCommand(cmd);
			return;
		}
		this.onCommand(cmd);
	}
	
	/**
	 * Commands are matched by identity against the app's shared instances. ok, cancel and yes
	 * answer the options box; every other command runs its action, and commands not listed send
	 * their code as an event unless it is -1 or -128.
	 */
	public final void onCommand(Command cmd) {
		Page active = this.getActivePage();
		if (cmd != this.app.okCommand && cmd != this.app.cancelCommand && cmd != this.app.yesCommand) {
			if (active != null && cmd == this.app.homeCommand) {
				active.attach(this);
			}
			else if (cmd == this.app.endCommand) {
				this.app.sendEvent((byte)12);
				this.setCommands(this.app.homeCommand, null);
			}
			else if (cmd == this.app.closeCommand) {
				// The reference is kept because dispose clears this.app when the current level is
				// this one.
				AppController app = this.app;
				this.app.currentNavigation().dispose();
				app.refreshScreen();
			}
			else if (cmd == this.app.backCommand) {
				this.setState(0);
			}
			else if (cmd == this.app.menuCommand) {
				this.app.sendEvent((byte)99, (byte)(-128), this.getCurrentItem());
			}
			else if (cmd == this.app.confirmCommand) {
				// Confirm sends event 100 with the current page, shows a status text and closes
				// the current level.
				this.app.sendEvent((byte)100, (byte)(-128), this.getCurrentItem());
				this.app.setStatus(WebClient.statusTexts[25]);
				AppController app = this.app;
				this.app.currentNavigation().dispose();
				app.refreshScreen();
			}
			else if (cmd == this.app.openCommand) {
				this.moveSelectionCmd(this.getSelectedItem(), 1);
			}
			else if (cmd == this.app.helpCommand) {
				this.app.showHelp();
			}
			else if (cmd == this.app.reloadCommand) {
				AppController app = this.app;
				this.app.currentNavigation().dispose();
				app.refreshScreen();
			}
			else if (cmd == this.app.searchCommand) {
				this.app.sendEvent((byte)(-126), (byte)6, null);
			}
			else if (cmd == this.app.bookmarkCommand) {
				this.app.sendEvent((byte)(-126), (byte)2, null);
			}
			else if (cmd.code != -1 && cmd.code != -128) {
				this.app.sendEvent((byte)cmd.code);
			}
			this.repaint(30);
			return;
		}
		// ok sets inputState 2 so the next startDialog call lets the action through, then replays
		// the saved event; yes replays the second saved event. All three close the box and forget
		// the first saved event.
		if (cmd == this.app.okCommand) {
			this.inputState = 2;
			this.app.sendEvent(this.savedOp, this.savedArg, this.savedObject);
		}
		else if (cmd == this.app.cancelCommand) {
			this.inputState = 0;
		}
		else if (cmd == this.app.yesCommand) {
			this.inputState = 0;
			this.app.sendEvent(this.savedOp2, this.savedArg2, this.savedObject2);
		}
		this.modalState = 0;
		this.savedOp = -1;
		this.savedArg = -1;
		this.savedObject = null;
		this.repaint(30);
	}
	
	public final void goBack() {
		this.app.sendEvent((byte)1);
	}
	
	/**
	 * Looks up the shown frame (mask) in app.navOrder and takes the entry step positions further,
	 * wrapping around the array. When that frame does not exist it takes the entry step times
	 * total-1 positions back from the current one instead.
	 */
	private void moveSelectionCmd(ImageCache item, int step) {
		ImageCache target = (item == null) ? this.getSelectedItem() : item;
		byte index = 0;
		int length = this.app.navOrder.length;
		for (int i = 0; i < length; ++i) {
			if (this.app.navOrder[i] == target.mask) {
				index = this.app.navOrder[(i + step + length) % length];
				int total = target.frames.size();
				if (index > total - 1) {
					index = this.app.navOrder[i + -(step * (total - 1))];
				}
				break;
			}
		}
		this.selectIndex(target, index);
		this.repaint(30);
	}
	
	/**
	 * Shows the frame, starts loading its link overlay and refreshes the commands for the new
	 * page.
	 */
	public final void selectIndex(ImageCache item, int index) {
		this.setIndex(item, index);
		this.openLink(resolveItem(this.getSelectedItem()));
		this.refreshCommands();
	}
	
	/**
	 * Ignores a missing container or a frame past the end. With more than five tabs, defaultMode
	 * is the first of five visible tabs in navOrder and moves so the chosen tab stays among them:
	 * before the window it becomes the first, more than 4 positions after the start it becomes the
	 * fifth. Example: window starting at position 2, choosing position 8 moves the start to
	 * position 4.
	 */
	public final void setIndex(ImageCache item, int i) {
		if (item == null || i > item.frames.size() - 1) {
			return;
		}
		item.mask = (byte) i;
		byte defaultMode = item.defaultMode;
		if (defaultMode < 0 || !item.canScrollTabs() || item.frames.size() <= 5) {
			return;
		}				
		int length = this.app.navOrder.length;
		int x = -1;
		int y = -1;
		for (int j = 0; j < length; ++j) {
			if (this.app.navOrder[j] == i) {
				y = j;
			}
			else if (this.app.navOrder[j] == defaultMode) {
				x = j;
			}
			if (x != -1 && y != -1) {
				break;
			}
		}												
		if (y < x) {
			item.defaultMode = this.app.navOrder[y];
			return;
		}
		if (y - 4 > x) {
			item.defaultMode = this.app.navOrder[y - 4];
		}
	}
	
	/**
	 * Null means the visible frame of the selection. Only the first overlay URL is requested, with
	 * the "t:slp:" prefix added.
	 */
	public final void openLink(ImageCache item) {
		if (item == null) {
			item = resolveItem(this.getSelectedItem());
		}
		if (item.overlays == null || item.overlays.size() == 0) {
			return;
		}
		String url = (String)item.overlays.elementAt(0);
		this.app.openLinkTo(this, "t:slp:" + url, null, 0, item);
	}
	
	/**
	 * On the first call the event is saved and the options box shown, returning true so the caller
	 * waits. After the ok answer inputState is 2, and the call made then resets it to 0 and
	 * returns false so the caller continues. While the box waits (1), calls return false and
	 * change nothing.
	 */
	public final boolean startDialog(byte cmd, byte arg, Object data) {
		boolean value = false;
		if (this.inputState == 0) {
			this.savedOp  = cmd;
			this.savedArg = arg;
			this.savedObject = data;
			this.savedOp2  = -1;
			this.savedArg2 = -1;
			this.savedObject2 = null;
		}
		int style = 0;
		if (cmd == -110) {
			style = -110;
		}
		if (this.inputState == 0) {
			value = true;
			this.inputState = 1;
			String[] buttons = this.dialogLabels(cmd, arg);
			this.showOptions(buttons, 0, style);
		}
		else if (this.inputState == 2) {
			this.inputState = 0;
		}
		return value;
	}
	
	/**
	 * Button labels for the options box by event code; -110 and unknown -120 arguments give null.
	 */
	private final String[] dialogLabels(int cmd, int arg) {
		String[] parts = null;
		switch (cmd) {
		case -127: {
			// The second label is added when the parsed storage setting is below 5120 or cannot be
			// parsed, since the flag starts true.
			boolean lowStorage = true;
			try {
				lowStorage = (BrowserConfig.parseSetting(BrowserConfig.settings[3]) < 5120);
			}
			catch (Exception ex) {}
			parts = new String[lowStorage ? 2 : 1];
			if (this.app.pageTask != null && ((FormSprite)this.app.pageTask.view).hasWideLayout()) {
				parts[0] = WebClient.promptTexts[40];
			}
			else {
				parts[0] = WebClient.labels[30];
			}
			if (lowStorage) {
				parts[1] = WebClient.labels[13];
			}
			break;
		}
		case -122:
			parts = new String[] { WebClient.promptTexts[39] };
			break;
		case -120:
			switch (arg) {
			case 4:
				parts = new String[] { WebClient.confirmTexts[28] };
				return parts;
			case 12:
				parts = new String[] { WebClient.confirmTexts[25] };
				return parts;
			case 33:
				parts = new String[] { WebClient.confirmTexts[32] };
				return parts;
			default:
				return parts;
			}
		case -110:
			break;
		case 49:
			parts = new String[] { WebClient.labels[73] };
			break;
		case 52:
			parts = new String[] { WebClient.labels[94] };
			break;
		case 60:
			parts = new String[] { WebClient.labels[18] };
			break;
		default:
			parts = new String[] { WebClient.labels[49] };
			break;
		}
		return parts;
	}
	
	/**
	 * Known codes pick a matching text and others the general one; the box gets only a cancel
	 * command.
	 */
	public final void showMessage(int code) {
		String text = null;
		switch (code) {
		case 2:
			text = WebClient.errorTexts[1];
			break;
		case 4:
			text = WebClient.errorTexts[2];
			break;
		case 8:
			text = WebClient.errorTexts[3];
			break;
		case 16:
			text = WebClient.errorTexts[4];
			break;
		case 32:
			text = WebClient.messageTexts[10];
			break;
		default:
			text = WebClient.errorTexts[0];
			break;
		}
		String[] parts = { text };
		this.showOptions(parts, 1, 1);
	}
	
	/**
	 * state is not read; the box is shown the same way as in showMessage.
	 */
	public final void showMessageParts(String[] parts, int state) {
		this.showOptions(parts, 1, 1);
	}
	
	/**
	 * Ignored while a box is shown; a previous box item is reset before the new one replaces it.
	 */
	public final void showOptions(String[] parts, int type, int style) {
		if (this.modalState == 1) {
			return;
		}
		ImageCache item = new ImageCache();
		this.app.createOptions(item, parts, style);
		if (this.modalPage != null) {
			this.modalPage.reset(false);
			this.modalPage = null;
		}
		this.startModal(item, type);
	}
	
	/**
	 * The box height is the page height raised to a quarter of the full screen height and capped
	 * at the view height. Example: view 280, full 320 and a page 50 tall give 80. Types 0, 1 and 2
	 * set the box commands; any other type keeps the previous ones.
	 */
	public final void startModal(ImageCache item, int type) {
		item.nextId = 1023;
		this.modalPage = item;
		this.modalState = 1;
		int height = AppController.viewHeight;
		if (item.height < AppController.viewHeight) {
			int nHeight = item.height;
			if (item.height < AppController.fullHeight >> 2) {
				nHeight = AppController.fullHeight >> 2;
			}
			if (nHeight > AppController.viewHeight) {
				nHeight = AppController.viewHeight;
			}
			height = nHeight;
		}
		item.setBounds(AppController.viewX, AppController.viewY);
		item.viewSize = new short[] { (short)AppController.viewWidth, (short)height };
		switch (type) {
		case 0:
			this.modalLeft    = this.app.okCommand;
			this.modalRight   = this.app.cancelCommand;
			return;
		case 1:
			this.modalLeft    = null;
			this.modalRight   = this.app.cancelCommand;			
			return;
		case 2:
			this.modalLeft    = this.app.okCommand;
			this.modalRight   = this.app.yesCommand;
			break;
		default:
			break;
		}
	}
	
	/**
	 * The item is only dereferenced when mode is 0 and the state is not modal.
	 */
	private final boolean canNavigate(boolean current) {
		boolean value = true;
		ImageCache item = current ? this.getSelectedItem() : this.getCurrentItem();
		if (this.mode > 0 || this.isModal() || item.isPaused() || this.modalState == 1) {
			value = false;
		}
		return value;
	}
	
	private final boolean isBusy() {
		return this.mode > 0;
	}
	
	/**
	 * Only mode 0 pages without flag bit 2 refresh; widget handlers refresh themselves and other
	 * pages get the popup for their focus.
	 */
	public final void onRefresh() {
		ImageCache item = this.getCurrentItem();
		if (this.mode != 0) {
			return;
		}
		if (item == null || StringUtil.hasFlag(item.flagBits, 2)) {
			return;
		}
		if (item.handler instanceof Widget) {
			((Widget)item.handler).refresh();
		}
		else {
			this.showPopupFor(item, null);
		}
		this.repaint(30);
	}
	
	public final void showPopupFor(ImageCache item, Page page) {
		this.showPopup(item, page, -1, -1);
	}
	
	/**
	 * An open popup is dismissed first. The default anchor is centered horizontally for Page.width
	 * and at five eighths of the full height, e.g. 200 for height 320; explicit coordinates
	 * replace it, and a visible focus overrides both with the middle of the focused element. A
	 * given page is used as is; otherwise the popup kind follows the focused element: button, link
	 * text or plain text.
	 */
	public final void showPopup(ImageCache item, Page page, int px, int py) {
		if (this.popupPage != null) {
			this.popupPage.dismiss();
		}
		boolean selectionVisible = (item == null) ? false : isSelectionVisible(item);
		int dx;
		int dy;
		if (px == -1 && py == -1) {
			dx = (AppController.contentWidth - Page.width >> 1);
			dy = (AppController.fullHeight >> 1) + (AppController.fullHeight >> 3);
		}
		else {
			dx = px;
			dy = py;
		}
		if (selectionVisible) {
			short sel = item.mode;
			short x = item.shortBufA[sel];
			int y = item.intBufA[sel];
			short w = item.shortBufB[sel];
			int absX = Math.abs(x);
			int absY = Math.abs(y);
			dx = absX + ((w > 0) ? (w >> 1) : 0);
			dy = absY - item.scrollY + AppController.contentTop;
		}
		if (page != null) {
			this.popupPage = page;
		}
		else if (selectionVisible) {
			short sel = item.mode;
			byte type = item.byteBufA[sel];
			byte state = item.byteBufB[sel];
			if (StringUtil.isButtonType(type, state)) {
				this.popupPage = this.app.popupDefault;
			}
			else if (StringUtil.isLinkText(type, state)) {
				this.popupPage = this.app.popupLink;
			}
			else {
				this.popupPage = this.app.popupText;
			}
		}
		else {
			this.popupPage = this.app.popupText;
		}
		this.popupPage.posX = dx;
		this.popupPage.posY = dy;
		this.popupPage.attach(this);
	}
	
	/**
	 * The focused element counts as visible when it spans the whole window or either vertical end
	 * lies inside it; wrapped elements store negated coordinates, so absolute values are compared.
	 */
	private static boolean isSelectionVisible(ImageCache item) {
		short selected = item.mode;
		if (selected < 0 || selected > item.sizeCount) {
			return false;
		}
		int y1     = Math.abs(item.intBufA[selected]);
		int y2     = (item.intBufB[selected] < 0) ? Math.abs(item.intBufB[selected]) : (y1 + item.intBufB[selected]);
		int top    = item.scrollY;
		int bottom = item.scrollY + AppController.contentHeight;
		return (y1 <= top && y2 >= bottom) || (y1 >= top && y1 <= bottom) || (y2 >= top && y2 <= bottom);
	}
	
	/**
	 * Flips the token between kind 0 and 1; in a modal state tokens with flags 0 do not change.
	 * The page is laid out again with the focused element as anchor, then the target scroll is
	 * clamped to the new height, e.g. height 500 with a 300 pixel window limits it to 200.
	 */
	private void toggleCheck(ImageCache item) {
		short idx   = item.shortBufE[item.mode];
		Token token = (Token)item.events.elementAt(idx);
		if (token.flags == 0 && this.isModal()) {
			return;
		}
		if (token.kind == 0) {
			token.kind = 1;
		}
		else {
			token.kind = 0;
		}
		short savedAnchor = item.layoutAnchor;
		item.layoutAnchor = item.mode;
		try {
			LayoutRenderer renderer = LayoutRenderer.create(item, false);
			renderer.layout();
			renderer.render();
		}
		catch (Exception ex) {
		}
		int rh = AppController.contentHeight - ((item.bounds != null) ? item.bounds[1] : (short)0);
		item.layoutAnchor = savedAnchor;
		item.repaintFlags |= 2;
		if (item.targetScrollY + rh > item.height) {
			item.targetScrollY = item.height - rh;
		}
		if (item.targetScrollY < 0) {
			item.targetScrollY = 0;
		}
		this.markDirty();
	}
			
	/**
	 * Only the literal types "ext:uip" and "keyword" send events; decoding errors are ignored.
	 */
	private void openUrl(ImageCache item) {
		short idx    = item.shortBufE[item.mode];
		ListEntry entry = (ListEntry)item.pendingList.elementAt(idx);
		final String type;
		try {
			type = StringUtil.decode(entry.typeBytes);
			if (type.equals("ext:uip")) {
				this.app.sendEvent((byte)2);
				return;
			}
			if (type.equals("keyword")) {
				this.app.sendEvent((byte)5);
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Restores the entries of the focused entry's group, scanning from the index equal to the
	 * group number to the end: values, checked state and label are reset from their initial
	 * copies.
	 */
	private static void resetSiblings(ImageCache item) {
		int idx      = item.shortBufE[item.mode];
		ListEntry entry = (ListEntry)item.pendingList.elementAt(idx);
		int group = entry.group;
		int endIdx  = item.pendingList.size();
		for (int j = group; j < endIdx; ++j) {
			ListEntry other = (ListEntry)item.pendingList.elementAt(j);
			if (other.group == group) {
				try {
					System.arraycopy(other.initial, 0, other.current, 0, other.current.length);
					other.checked = other.defaultState;
					other.label = StringUtil.decode(other.labelBytes);
				}
				catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * The search starts after the focused element when it is in the visible range, else at the
	 * first visible element, and runs forward without wrapping. Only link text is searched,
	 * case-sensitively, and the first hit is focused and scrolled to its top.
	 */
	public final void findText(String text) {
		ImageCache item = this.getCurrentItem();
		short[] range = this.visibleRange(item);
		int start     = (item.mode == -1 || item.mode > range[3] || item.mode < range[2]) ? range[2] : (item.mode + 1);
		if (start >= item.sizeCount || start < 0) {
			return;
		}
		for (int x = start; x < item.sizeCount; ++x) {
			String value = this.getItemText(item, x, 0);
			if (value != null && value.indexOf(text) != -1) {
				item.mode = (short)x;
				item.prevMode = item.mode;
				this.scrollTo(item, Math.abs(item.intBufA[x]));
				return;
			}
		}
	}
	
	public final String getAllText(ImageCache item) {
		return this.collectText(item, 2);
	}
	
	public final String getFirstLine(ImageCache item) {
		return this.collectText(item, 1);
	}
	
	public final String getPlainText(ImageCache item) {
		return this.collectText(item, 0);
	}
	
	/**
	 * Type 0 collects the focused element's link text, 1 the text of the visible range and 2 the
	 * text of all elements. A null page falls back to the current one; errors keep what was
	 * collected so far, and running out of memory gives null.
	 */
	private final String collectText(ImageCache item, int type) {
		if (item == null) {
			item = this.getCurrentItem();
		}
		int selType = (type == 0) ? 0 : 2;
		short start = 0;
		short end = 0;
		if (type == 0) {
			start = (end = item.mode);
		} 
		else if (type == 1) {
			short[] range = this.visibleRange(item);
			start = range[2];
			end = range[3];
		} 
		else if (type == 2) {
			end = item.sizeCount;
		}
		StringBuffer sb = new StringBuffer();
		String content = null;
		try {
			for (int x = start; x <= end; ++x) {
				String text = this.getItemText(item, x, selType);
				if (text != null) {
					sb.append(text);
				}
			}
			content = sb.toString();
		}
		catch (Exception ex) {
			content = sb.toString();
		}
		catch (OutOfMemoryError e) {
			content = null;
		}
		return content;
	}
	
	/**
	 * allow 0 accepts link text, 1 text and 2 both. The text index sits 12 bytes into the
	 * element's record, 16 for link text, and selects a char array of item.texts.
	 */
	private String getItemText(ImageCache item, int index, int allow) {
		ImageCache target = (item == null) ? this.getCurrentItem() : item;
		if (target == null || index == -1 || index >= target.sizeCount) {
			return null;
		}
		byte tag   = target.byteBufA[index];
		byte state = target.byteBufB[index];
		if ((allow == 0 && !StringUtil.isLinkText(tag, state)) || (allow == 1 && !StringUtil.isTextType(tag)) || (allow == 2 && !StringUtil.isTextOrLinkText(tag, state))) {
			return null;
		}
		int pos  = target.intBufD[index];
		try {
			if (StringUtil.isLinkText(tag, state)) {
				pos  += 4;
			}
			pos  += 12;
			int textIndex = StringUtil.readInt(target.outData, pos);
			char[] data = (char[])item.texts.elementAt(textIndex);
			return new String(data, 0, data.length);
		}
		catch (Throwable t) {
			return null;
		}
	}
	
	public final byte[] getBytesAt(ImageCache item, int index) {
		return (byte[])readValue(item, index, 1);
	}
	
	public final String getStringAt(ImageCache item, int index) {
		return (String)readValue(item, index, 0);
	}
	
	/**
	 * Only image-like elements have a value: type 4 subtype 6, type 6, and type 12 subtype 8.
	 * Streams are flushed first so outData is current; type 1 returns the bytes from imageData
	 * through indexArray, type 0 the string of extraVector at the key itself.
	 */
	private static Object readValue(ImageCache item, int index, int type) {
		if (index == -1) {
			return null;
		}
		if ((item.byteBufA[index] == 4 && item.byteBufB[index] == 6) || item.byteBufA[index] == 6 || (item.byteBufA[index] == 12 && item.byteBufB[index] == 8)) {
			int pos   = item.intBufD[index];
			try {
				item.flushStreams();
				if (item.byteBufA[index] == 4) {
					pos += 4;
				}
				int key = StringUtil.readInt(item.outData, pos);
				short id = item.indexArray[key];
				if (type == 1) {
					return (byte[])item.imageData.elementAt(id);
				}
				if (type == 0) {
					return (String)item.extraVector.elementAt(key);
				}
			}
			catch (Exception ex) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Only link elements (type 4) have fields. The record points into outData2, where after 7
	 * bytes come the target byte and two strings, each a short length followed by its characters.
	 * Returns url, target and extra; a read failure leaves the remaining slots null.
	 */
	public static Object[] readFields(ImageCache item, int index) {
		if (index == -1) {
			return null;
		}
		if (item.byteBufA[index] != 4) {
			return null;
		}
		Object[] array   = new Object[3];
		int pos     = item.intBufD[index];
		try {
			item.flushStreams();
			int offset = StringUtil.readInt(item.outData, pos);
			offset += 7;
			byte target = item.outData2[offset];
			offset++;
			int len    = StringUtil.readShort(item.outData2, offset);
			offset += 2;
			StringBuffer buf    = new StringBuffer(len);
			StringUtil.readChars(item.outData2, offset, len, buf, 0);
			array[0] = buf.toString();
			buf.setLength(0);
			int next = offset + len;
			int len2 = StringUtil.readShort(item.outData2, next);
			next += 2;
			StringUtil.readChars(item.outData2, next, len2, buf, 0);
			array[2] = buf.toString();
			array[1] = new Byte(target);
			buf.setLength(0);
		}
		catch (Exception ie2) {
		}
		return array;
	}
	
	/**
	 * Writes the int 4 bytes into the element's record for type 4 or state 0 elements; errors are
	 * ignored.
	 */
	public static void writeValue(ImageCache item, int index, int value) {
		try {
			if (index != -1) {
				byte type   = item.byteBufA[index];
				byte state  = item.byteBufB[index];
				if (type == 4 || state == 0) {
					int pos     = item.intBufD[index];
					pos += 4;
					if (item.outData != null) {
						StringUtil.writeInt(item.outData, pos, value);
					}
				}
			}
		}
		catch (Exception ex) {
		}
	}
	
	public final Object[] readFieldsOf(ImageCache item) {
		return readFields(item, item.mode);
	}
	
	/**
	 * Stores edited text as the label of the focused form entry.
	 */
	public final void setFieldText(String text) {
		ImageCache item = this.getCurrentItem();
		short idx = item.mode;
		short entryIndex = item.shortBufE[idx];
		ListEntry entry = (ListEntry)item.pendingList.elementAt(entryIndex);
		entry.label = text;
	}
	
	/**
	 * Actionable entries submit the form instead of opening an editor. The maximum size is the
	 * big-endian short in params 2 and 3, e.g. bytes 1 and 0 give 256, raised to the label length
	 * plus 2048 when the label is longer and forced to 2000 on platform type 4. Constraint flags
	 * come from params 4 to 7, with extra bits for "ext:num" entries and subtype 1.
	 */
	private final void openTextBox(ImageCache item) {
		short idx    = item.shortBufE[item.mode];
		ListEntry entry = (ListEntry)item.pendingList.elementAt(idx);
		if (entry.actionable) {
			this.app.submitForm(null, item, item.pendingFlag);
			return;
		}
		String type = null;
		try {
			type = StringUtil.decode(entry.typeBytes);
		}
		catch (Exception ex) {
		}
		String label = entry.label;
		int size   = ((entry.params[2] & 255) << 8) + (entry.params[3] & 255);
		if (label.length() > size) {
			size = label.length() + 2048;
		}
		int flags = 0;
		if ("ext:num".equals(type)) {
			flags = 2 | 1;
		}
		flags |= StringUtil.readInt(entry.params, 4);
		if (item.byteBufB[item.mode] == 1) {
			flags |= 65536;
		}
		if (StringUtil.platformType == 4) {
			size = 2000;
		}
		TextBox box = null;
		try {
			box = new TextBox(WebClient.labels[101], label, size, flags);
		}
		catch (IllegalArgumentException ex2) {
			if ((flags & 0x2) != 0x0) {
				StringBuffer buf = new StringBuffer(label);
				for (int i = 0; i < buf.length(); ++i) {
					if (buf.charAt(i) < '0' || buf.charAt(i) > '9') {
						buf.deleteCharAt(i);
						--i;
					}
				}
				String filtered = buf.toString();
				box = new TextBox(WebClient.labels[101], filtered, size, flags);
			}
		}
		if (box == null) {
			this.showMessage(32);
			return;
		}
		box.addCommand(this.app.submitCommand);
		box.addCommand(this.app.clearCommand);
		box.addCommand(this.app.cutCommand);
		box.addCommand(this.app.copyCommand);
		box.addCommand(this.app.pasteCommand);
		// The app becomes the command listener and the text box replaces the screen.
		box.setCommandListener(this.app);
		this.app.display.setCurrent(box);
	}
	
	private void scrollList(int type, ImageCache item) {
		int saved = item.targetScrollY;
		int h;
		int h2;
		if (item.nextId == 1023) {
			h = AppController.viewHeight;
			h2 = StringUtil.lineHeight(this.app.font);
		}
		else {
			h = AppController.contentHeight;
			h2 = ((item.bounds != null) ? (int)item.bounds[1] : 0);
		}
		int max = (h - h2) - (StringUtil.lineHeight(this.app.font) + LayoutRenderer.rowGap + 1);
		this.scrollBy(item, max * ((type != 2 && type != 52) ? 1 : -1));
		if (saved != item.targetScrollY) {
			this.markDirty();
			return;
		}
		if (saved == item.targetScrollY) {
			int visible = ((item.nextId != 1023) ? (AppController.contentHeight - ((item.bounds == null) ? (short)0 : item.bounds[1])) : (AppController.viewHeight - (AppController.viewY - AppController.viewTop)));
			if (saved == 0 || saved == item.height - visible) {
				if (type == 2 || type == 52) {
					for (int i = 0; i < item.sizeCount; ++i) {
						if (StringUtil.isFocusable(item.byteBufA[i], item.byteBufB[i]) && item.shortBufB[i] != 0) {
							item.prevMode = item.mode = (short)i;
							this.markDirty();
							return;
						}
					}
					return;
				}
				for (int i = item.sizeCount - 1; i >= 0; --i) {
					if (StringUtil.isFocusable(item.byteBufA[i], item.byteBufB[i]) && item.shortBufB[i] != 0) {
						item.prevMode = item.mode = (short)i;
						this.markDirty();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Pages that fit do nothing. At or past half the scroll range it goes to the top, otherwise to
	 * the bottom; a 900 pixel page with 300 pixels of content puts that midpoint at 300.
	 */
	private void scrollToEnd(ImageCache item) {
		if (item.height <= AppController.contentHeight) {
			return;
		}
		boolean top = item.scrollY >= item.height - AppController.contentHeight >> 1;
		if (top) {
			this.scrollTo(item, 0);
		}
		else {
			int rh = item.height;
			if (item.bounds != null) {
				rh = rh - AppController.contentHeight + item.bounds[1];
			}
			else {
				rh -= AppController.contentHeight;
			}
			this.scrollTo(item, rh);
		}
	}
	
	public final void scrollTo(ImageCache item, int value) {
		this.scrollBy(item, value - item.scrollY);
	}
	
	/**
	 * A pending jump target is cancelled for pages with elements. The target is clamped to at most
	 * height minus window and then to at least 0, so a page shorter than its window stays at 0;
	 * for the options box page (nextId 1023) the window is the view area.
	 */
	public final void scrollBy(ImageCache item, int diff) {
		if (item != null && item.sizeCount != 0) {
			item.jumpTarget = -1;
		}
		item.targetScrollY += diff;
		int rh = (item.nextId != 1023) ? (AppController.contentHeight - ((item.bounds == null) ? (short)0 : item.bounds[1])) : (AppController.viewHeight - (AppController.viewY - AppController.viewTop));
		int limit = item.height - rh;
		if (item.targetScrollY > limit) {
			item.targetScrollY = limit;
		}
		if (item.targetScrollY < 0) {
			item.targetScrollY = 0;
		}
	}
	
	private final short[] visibleRange(ImageCache item) {
		int h = AppController.contentHeight - ((item.bounds == null) ? (short)0 : item.bounds[1]);
		return this.computeRange(item, h);
	}
	
	/**
	 * Returns first row, last row, first element and last element for a window of rh pixels from
	 * scrollY; offsetsA holds row tops and offsetsC the first element of each row.
	 */
	private final short[] computeRange(ImageCache item, int rh) {
		short[] array = null;
		try {
			array = new short[4];
			short size = item.sizeCount;
			short rowCount  = item.minCapacity;
			int first  = 0;
			int bound  = rowCount;
			int top    = item.scrollY;
			int bottom   = item.scrollY + rh;
			int firstRow = -1;
			int lastRow = -1;
			int diff   = item.scrollY - item.pivotOffset;
			// start the search near the rows found during the previous paint
			if (item.pivotX != -1 && item.pivotY != -1) {
				// The search window is moved from the pivot rows by an estimate of rows per
				// screen: with rh 300 and line height 13 that is 20, so after scrolling down from
				// pivots 40 and 60 rows 50 to 80 are searched.
				int offset = rh / (StringUtil.lineHeight(this.app.font) + 2);
				if (diff > 0) {
					first = item.pivotX + (offset >> 1);
					bound = item.pivotY + offset;
				}
				else if (diff < 0) {
					first = item.pivotX - offset;
					bound = item.pivotY - (offset >> 1);
				}
				else if (diff == 0) {
					first = item.pivotX;
					bound = item.pivotY;
				}
				if (first < 0) {
					first = 0;
				}
				if (bound > rowCount - 1) {
					bound = rowCount - 1;
				}
			}
			for (int x = first; x < bound; ++x) {
				if (firstRow == -1 && item.offsetsA[x] <= top && item.offsetsA[x + 1] >= top) {
					firstRow = x;
				}
				// The final row has no following top, so it is taken as the last row when nothing
				// matched earlier.
				if (x != rowCount - 1) {
					if (lastRow == -1 && item.offsetsA[x] <= bottom && item.offsetsA[x + 1] >= bottom) {
						lastRow = x + 1;
					}
				}
				else if (lastRow == -1) {
					lastRow = x;
				}
				if (firstRow != -1 && lastRow != -1) {
					break;
				}
			}
			// Missing matches fall back to row 0 and the final row, and the last element is the
			// final element when the last row is the final row. An exception returns the array as
			// filled so far.
			array[0] = (short)((firstRow < 0) ? 0 : firstRow);
			array[1] = (short)((lastRow < 0) ? (rowCount - 1) : lastRow);
			array[2] = ((item.offsetsC[array[0]] < 0) ? (short)0 : item.offsetsC[array[0]]);
			array[3] = (short)((array[1] >= rowCount - 1) ? (size - 1) : (int)item.offsetsC[lastRow]);
			array[3] = ((array[3] < 0) ? ((short)(size - 1)) : array[3]);
			return array;
		}
		catch (Exception ie) {
		}
		return array;
	}
	
	/**
	 * The track starts at the page's top offset below the content top.
	 */
	public final void paintCurrentPage(GraphicsPainter gp) {
		ImageCache item = resolveItem(this.getSelectedItem());
		int y = AppController.contentTop + ((item.bounds != null) ? item.bounds[1] : (short)0);
		this.paintScrollTrack(gp, item, y, AppController.contentHeight - (y - AppController.contentTop));
	}
	
	/**
	 * Pages with flag bit 8 get no track. A page showing a tab bar that is shorter than the track
	 * is measured as the track height, which yields a full-length thumb; the thumb length is kept
	 * in thumbHeight for drags.
	 */
	private void paintScrollTrack(GraphicsPainter gp, ImageCache item, int y, int height) {
		if (item == null) {
			item = resolveItem(this.getSelectedItem());
		}
		if (item == null || StringUtil.hasFlag(item.flagBits, 8)) {
			return;
		}
		int totalHeight = (item.height < height && item.showsTabBar()) ? height : item.height;
		// -1140850689 marks an unset color
		int color = (this.app.theme == 3) ? this.app.colors[18] : ((-1140850689 == item.bgColor) ? AppController.backgroundColor : item.bgColor);
		this.thumbHeight = paintFrame(gp, AppController.screenWidth - this.app.scrollBarWidth, y, this.app.scrollBarWidth, height, totalHeight, height, item.scrollY, this.app, color);
	}
	
	/**
	 * Thumb length is window over content times track, at least 10, and its position is
	 * proportional to the scroll: track 300, content 900 and scroll 300 give length 100 at offset
	 * 100. With no width or content shorter than the window only the background is filled and 0 is
	 * returned.
	 */
	public static int paintFrame(GraphicsPainter gp, int x, int y, int width, int height, int itemHeight, int windowHeight, int scrollY, AppController app, int color) {
		if (width > 0 && itemHeight >= windowHeight) {
			int right = x + width;
			int hlen = windowHeight * height / itemHeight;
			if (hlen < 10) {
				hlen = 10;
			}
			int thumbY = scrollY * (height - hlen) / ((itemHeight - windowHeight == 0) ? 1 : (itemHeight - windowHeight));
			gp.save();
			gp.setColor(color);
			gp.graphics.fillRect(x, y, width, height);
			int thumbColor = app.colors[14];
			int top = y + thumbY;
			gp.setColor(thumbColor);
			gp.graphics.fillRect(x, top + 2, width, hlen - 4);
			gp.graphics.drawLine(x + 1, top + 1, right - 2, top + 1);
			gp.graphics.drawLine(x + 1, top + hlen - 2, right - 2, top + hlen - 2);
			gp.restore();
			return hlen;
		}
		gp.setColor(color);
		gp.graphics.fillRect(x, y, width, height);
		return 0;
	}
	
	/**
	 * Nothing is drawn without a page or without a title area. An icon, if any, comes first after
	 * a left margin of 4 plus one glyph width; the title is decoded, falls back to app.untitled
	 * when blank, and is clipped with "....".
	 */
	public final void paintTitle(GraphicsPainter gp) {
		ImageCache item;
		if ((item = this.getCurrentItem()) == null || AppController.contentTop == 0) {
			return;
		}
		String text = null;
		int pos = 4 + StringUtil.charWidth(this.app.font, '\u987e');
		int tx = pos;
		int rh = AppController.titleBand[1] - AppController.titleBand[0];
		if (item.icon != null) {
			int iconWidth = item.icon.getWidth();
			int iconHeight = item.icon.getHeight();
			int iconY = (iconHeight >= rh) ? 0 : (rh - iconHeight >> 1);
			gp.graphics.setClip(pos, -2, iconWidth + 1, rh);
			gp.graphics.drawImage(item.icon, pos, iconY, 20);
			tx = pos + (iconWidth + 1);
		}
		int textWidth = AppController.screenWidth - pos - tx;
		gp.graphics.setClip(tx, -2, AppController.screenWidth - tx, rh);
		try {
			if (item.title != null) {
				text = StringUtil.decode(item.title);
			}
		}
		catch (Exception ex) {
		}
		if (StringUtil.isBlank(text)) {
			text = this.app.untitled;
		}
		gp.save();
		gp.setColor(this.app.colors[6]);
		gp.setFont(StringUtil.fontFor(this.app.font));
		gp.drawText(StringUtil.clipText(text, textWidth, this.app.font, "...."), tx, 0, textWidth, AppController.titleBand[1] - AppController.titleBand[0] - 2, 1, 2, false);
		gp.restore();
	}
	
	/**
	 * Only an open active page is painted, clipped to title and content.
	 */
	public final void paintPopup(GraphicsPainter gp) {
		Page page = this.getActivePage();
		if (page == null) {
			return;
		}
		if (page.state != 1) {
			return;
		}
		gp.graphics.setClip(0, 0, AppController.screenWidth, AppController.contentHeight + AppController.contentTop);
		gp.save();
		gp.setFont(StringUtil.fontFor(this.app.font));				
		page.paint(gp);
		gp.restore();
	}
	
	/**
	 * Same as paintPopup, for the popup page.
	 */
	public final void paintPopupChild(GraphicsPainter gp) {
		if (this.popupPage == null || this.popupPage.state == 0) {
			return;
		}
		Page page = this.popupPage;
		if (page.state != 1) {
			return;
		}
		gp.graphics.setClip(0, 0, AppController.screenWidth, AppController.contentHeight + AppController.contentTop);
		gp.save();
		gp.setFont(StringUtil.fontFor(this.app.font));
		page.paint(gp);
		gp.restore();
	}
	
	/**
	 * A boxed focused element gets its focus frame when computeVisibility returns 0 for it.
	 */
	public final void paintItemsSelection(GraphicsPainter gp) {
		ImageCache item = this.getCurrentItem();
		short mode = item.mode;
		if (mode == -1) {
			return;
		}
		byte type  = item.byteBufA[mode];
		byte subType = item.byteBufB[mode];
		short x   = item.shortBufA[mode];
		int y   = item.intBufA[mode];
		short w  = item.shortBufB[mode];
		int h  = item.intBufB[mode];
		int rh  = AppController.contentHeight - ((item.bounds == null) ? 0 : item.bounds[1]);
		if (StringUtil.isBoxedType(type, subType) && StringUtil.computeVisibility(item, mode, StringUtil.lineHeight(item.font), rh) == 0) {
			gp.save();
			boolean dark = this.app.theme == 3;
			int color = dark ? this.app.colors[18] : item.rowColors[item.colorIndex[mode]];
			this.paintItemBorder(gp, x, y, w, h, type, subType, color, true);
			gp.restore();
		}
	}
	
	/**
	 * On touch screens non-button elements are first filled with a translucent tile, 32 pixels
	 * square on screens at least 240 wide and 16 otherwise, built once into imageCache[8]; errors
	 * there are ignored. The outline leaves out the corners, and buttons get a white inner frame.
	 */
	private void paintItemBorder(GraphicsPainter gp, int x, int y, int w, int h, int type, int subType, int color, boolean border) {
		int[] colors = new int[] { this.app.colors[8], this.app.colors[9], this.app.colors[10] };
		int fillSize = (AppController.screenWidth >= 240) ? 32 : 16;
		try {
			if (AppController.hasTouch() && !StringUtil.isButtonType(type, subType)) {
				Image image = null;
				if (this.app.imageCache[8] == null) {
					Image tile = Image.createImage(fillSize, fillSize);
					Graphics g = tile.getGraphics();
					g.setColor(colors[0]);
					g.fillRect(0, 0, tile.getWidth(), tile.getHeight());
					image = StringUtil.translucentCopy(100, tile);
					this.app.imageCache[8] = image;
				}
				else {
					image = this.app.imageCache[8];
				}
				if (image != null) {
					gp.beginClip();
					gp.clipRect(x + 1, y + 1, w - 2, h - 2);
					for (int yy = y + 1; yy < y + 1 + h - 2; yy += image.getHeight()) {
						for (int xx = x + 1; xx < x + 1 + w - 2; xx += image.getWidth()) {
							gp.drawImage(image, xx, yy, 20);
						}
					}
					gp.endClip();
				}
			}
		}
		catch (Error ex2) {
		}
		if (border) {
			gp.setColor(color);
			gp.drawRect(x, y, w - 1, h - 1);
		}
		gp.setColor(colors[2]);
		gp.drawLine(x + 1, y, x + w - 2, y);
		gp.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
		gp.drawLine(x, y + 1, x, y + h - 2);
		gp.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		if (StringUtil.isButtonType(type, subType)) {
			gp.setColor(16777215);
		}
		gp.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
	
	/**
	 * In screen mode 2 the bar is drawn only in a modal state without the options box, over the
	 * bottom of the content. The shared clock text is rebuilt at most once a minute, and while a
	 * page or popup is open the left label becomes commandLabels[9].
	 */
	public final void paintBottomBar(GraphicsPainter gp) {		
		int y     = AppController.softKeyBand[0] - 2;
		int width   = AppController.screenWidth;
		int height  = AppController.softKeyBand[1] - AppController.softKeyBand[0];
		if (this.app.screenMode == 2) {
			if (!this.isModal() || this.modalState != 0) {
				return;
			}
			int barHeight = StringUtil.lineHeight(this.app.titleFont) + 2;
			y = AppController.contentTop + AppController.contentHeight - barHeight;
			width    = AppController.screenWidth;
			height = barHeight;
			gp.setColor(this.app.colors[38]);
			gp.graphics.fillRect(0, y, width, height);
		}
		gp.graphics.setClip(0, y, width, height);
		gp.save();
		gp.setColor(this.app.colors[7]);
		gp.setFont(StringUtil.fontFor((this.app.screenMode != 0 && this.app.screenMode != 4) ? this.app.titleFont : this.app.font));
		String leftText  = null;
		String rightText = null;
		int clipRight = width;
		long now   = System.currentTimeMillis();
		if (!this.isModalOnly()) {
			if (now - StringUtil.lastClockUpdate > 60000L) {
				StringUtil.lastClockUpdate = now;
				StringUtil.clockText = StringUtil.formatTime(0, 0);
			}
			gp.drawText(StringUtil.clockText, 2, y, width - 2, height, 2, 2, false);
		}
		Command left   = this.getLeftCommand();
		Command right  = this.getRightCommand();
		if (left != null) {
			leftText = left.getLabel();
		}
		if (right != null) {
			rightText = right.getLabel();
		}
		if (!this.isModalOnly() && this.getActivePage() != null && this.getActivePage().state == 1 || (this.popupPage != null && this.popupPage.state == 1)) {
			leftText = WebClient.commandLabels[9];
		}
		// In state 1 the left side shows the title or a status text, plus a timer icon while the
		// task has a timer, over a progress bar.
		if (this.modalState != 1 && this.isModalOnly()) {
			if (StringUtil.isNotBlank(this.title)) {
				leftText = this.title;
			}
			if (StringUtil.isBlank(leftText)) {
				leftText = WebClient.statusLabels[12];
			}
			String timerIcon = "";
			if (this.pendingTask != null && this.pendingTask.hasTimer()) {
				timerIcon = new String(this.app.getKeywordIconData());
			}
			leftText += timerIcon;
		}
		// In state 1 the progress area stops before the right label.
		if (rightText != null && this.isModalOnly()) {
			clipRight -= StringUtil.fontWidth(this.app.font, rightText) + 5;
		}
		int paintHeight   = height + 2;
		// Both gradients are cached in imageCache[7] and imageCache[4] and rebuilt when the size
		// changes. The progress clip is the width times done over total, e.g. 200*3/4 = 150.
		if (this.isModalOnly() && this.modalState != 1) {
			// progress bar behind the loading text
			gp.beginClip();
			Image background;
			if (this.app.imageCache[7] != null && this.app.imageCache[7].getHeight() == paintHeight && this.app.imageCache[7].getWidth() == clipRight) {
				background = this.app.imageCache[7];
			}
			else {
				background = this.app.imageCache[7] = Image.createImage(clipRight, paintHeight);
				GraphicsPainter painter = new GraphicsPainter(background.getGraphics());
				painter.paintGradient(new int[] { this.app.colors[119], this.app.colors[120], this.app.colors[121], this.app.colors[122], this.app.colors[123], this.app.colors[124] }, 0, 0, clipRight, paintHeight, false);
				painter.setColor(this.app.colors[118]);
				painter.drawRect(0, 0, clipRight, paintHeight);
			}
			Image progress;
			if (this.app.imageCache[4] != null && this.app.imageCache[4].getHeight() == height && this.app.imageCache[4].getWidth() == clipRight) {
				progress = this.app.imageCache[4];
			}
			else {
				this.app.imageCache[4] = null;
				progress = this.app.imageCache[4] = Image.createImage(clipRight, height);
				new GraphicsPainter(progress.getGraphics()).paintGradient(new int[] { this.app.colors[19], this.app.colors[20], this.app.colors[126], this.app.colors[127], this.app.colors[128], this.app.colors[129] }, 0, 0, clipRight, height, false);
			}
			gp.graphics.setClip(0, y, clipRight, paintHeight + 2);
			gp.graphics.drawImage(background, 0, y, 20);
			gp.graphics.setClip(0, y, clipRight * this.progressDone / this.progressTotal, paintHeight + 1);
			gp.graphics.drawImage(progress, 0, y + 1, 20);
			if (leftText != null) {
				gp.setColor(this.app.colors[125]);
				gp.drawText(leftText, 2, y, clipRight - 2, height, 1, 2, false);
			}
			gp.endClip();
			gp.setColor(this.app.colors[7]);
		}
		else if (leftText != null) {
			int leftWidth = width - 2;
			if (rightText != null) {
				leftWidth -= StringUtil.fontWidth(this.app.font, rightText);
			}
			gp.drawText(leftText, 2, y, leftWidth, height, 1, 2, false);
		}
		if (rightText != null) {
			gp.drawText(rightText, 2, y, width - 4, height, 3, 2, false);
		}
		gp.restore();
	}
	
	/**
	 * Repaints the title only in a modal state.
	 */
	public final void repaintTitle() {
		if (this.isModal()) {
			this.repaint(8);
		}
	}
	
	public final void onIdle() {
		this.repaint(30);
	}
	
	/**
	 * Only the current level adds dirty flags and repaints.
	 */
	private void repaint(int dirtyFlags) {
		if (this.app == null) return;
		if (this.app.currentNavigation() == this) {
			this.app.dirtyFlags |= dirtyFlags;
			this.app.repaintNow();
		}
	}
	
	public final void flushRepaints() {
		if (this.app != null) {
			this.app.serviceRepaints();
		}
	}
	
	public final void markDirty() {
		if (this.app == null) {
			return;
		}
		if (this.app.currentNavigation() == this) {
			this.repaint(2);
		}
	}
	
	/**
	 * The box height is the view height or the page's view size plus header, whichever is larger,
	 * and scrolling jumps straight to the target. The title defaults to labels[32]. A page taller
	 * than the view gets a triangle marker: view 280 with a 20 pixel header and a 520 pixel page
	 * scrolled 130 put it 130 pixels down.
	 */
	public final void paintModalBox(GraphicsPainter gp) {
		if (this.modalState != 1) return;
		if (this.modalPage == null) return;
		ImageCache item   = this.modalPage;
		int itemBarHeight = AppController.viewY - AppController.viewTop;
		int y             = AppController.viewHeight;
		if (item.height < AppController.viewHeight && item.viewSize != null) {
			int h = item.viewSize[1] + itemBarHeight;
			y = ((h > AppController.viewHeight) ? h : AppController.viewHeight);
		}
		int clipHeight = y - itemBarHeight;
		gp.graphics.setClip(AppController.viewX, AppController.viewTop, AppController.viewWidth, y);
		item.scrollY = item.targetScrollY;
		gp.translate(AppController.viewX, -item.scrollY + AppController.viewY);
		this.paintItemRows(gp, item, true, AppController.viewX, AppController.viewY, AppController.viewWidth, clipHeight, true);
		String title = null;
		try {
			if (item.title != null) {
				title = StringUtil.decode(item.title);
			}
			else {
				title = WebClient.labels[32];
			}
		}
		catch (Exception ex) {
		}
		this.app.paintHeader(gp, AppController.viewWidth, itemBarHeight, AppController.viewX, AppController.viewTop, false);
		int titleX = AppController.viewX + 4;
		gp.setColor(this.app.colors[6]);
		gp.setFont(StringUtil.fontFor(this.app.titleFont));
		gp.drawText(title, titleX, AppController.viewTop + (StringUtil.lineHeight(this.app.titleFont) - itemBarHeight >> 1), AppController.viewWidth - 8, itemBarHeight, 1, 3, false);
		if (item.height > AppController.viewHeight) {
			int realHeight = AppController.viewHeight - itemBarHeight;
			int barY = item.scrollY * realHeight / (item.height - realHeight);
			gp.setColor(6908265);
			int x = AppController.viewX + AppController.viewWidth - 2;
			int markerY = AppController.viewY + barY;
			gp.graphics.fillTriangle(x - 2, markerY, x + 1, markerY + 3, x + 1, markerY - 3);
		}
	}
	
	/**
	 * Only pages with a tab bar are drawn; a painting error ends quietly and the clip is restored.
	 */
	public final void paintItemsList(GraphicsPainter gp) {
		ImageCache item;
		if ((item = this.getSelectedItem()) == null || !item.hasTabBar()) {
			return;
		}
		gp.save();
		gp.beginClip();
		try {
			this.paintItemsRaw(gp, item, 0, AppController.contentTop, AppController.screenWidth, AppController.titleBarHeight + 2);
		}
		catch (Exception ex2) {
			return;
		}
		finally {
			gp.endClip();
			gp.restore();
		}
	}
	
	/**
	 * The bar background is built once into imageCache[9] at the first size asked for and reused
	 * afterwards. Five slots are laid out as in the tap handling; the slot of the shown frame
	 * (mask) gets a raised tab, in focused colors when the strip has focus, and each slot shows
	 * its frame's icon.
	 */
	private final void paintItemsRaw(GraphicsPainter gp, ImageCache item, int x, int y, int width, int height) {
		int[] barGradient = {
				this.app.colors[25], this.app.colors[26], this.app.colors[82], this.app.colors[83],
				this.app.colors[84], this.app.colors[85], this.app.colors[86], this.app.colors[87],
				this.app.colors[88], this.app.colors[89]
		};
		int[] tabGradient = {
				this.app.colors[90], this.app.colors[91], this.app.colors[92], this.app.colors[93],
				this.app.colors[94], this.app.colors[95], this.app.colors[96], this.app.colors[97],
				this.app.colors[98], this.app.colors[99]
		};
		int[] tabEdges = { this.app.colors[135], this.app.colors[136] };
		int[] focusedTabGradient = {
				this.app.colors[137], this.app.colors[138], this.app.colors[139], this.app.colors[140],
				this.app.colors[141], this.app.colors[142], this.app.colors[143], this.app.colors[144]
		};
		int[] focusedTabEdges = { this.app.colors[145], this.app.colors[146] };
		int arrowColor = this.app.colors[21];
		if (this.app.imageCache[9] == null) {
			Image barImage = Image.createImage(width, height);
			GraphicsPainter gp2 = new GraphicsPainter(barImage.getGraphics());
			gp2.paintGradient(barGradient, 0, 0, width, height, false);
			Image line = this.app.loadImage(33);
			if (line != null) {
				int lw = line.getWidth();
				int lc = width / lw + width % lw + 1;
				int lx = 0;
				for (int i = 0; i < lc; ++i) {
					gp2.graphics.drawImage(line, lx, height - 2, 36);
					lx += lw;
				}
			}
			gp2.setColor(this.app.colors[133]);
			gp2.graphics.drawLine(0, height - 2, width - 1, height - 2);
			gp2.setColor(this.app.colors[134]);
			gp2.graphics.drawLine(0, height - 1, width - 1, height - 1);
			this.app.imageCache[9] = barImage;
		}
		gp.graphics.drawImage(this.app.imageCache[9], x, y, 20);
		int tabX = x + 12;
		int dy = y + 2;
		int tabsWidth = width - 24;
		int dh = height - 3;
		int aw = tabsWidth / 5;
		int bw = aw + tabsWidth % 5;
		if (item.frames != null) {
			int num = item.frames.size();
			int xx = tabX;
			// Starting from defaultMode 3, for example, the slots show tabs 3, 1, 0, 2, 4.
			int tab = item.defaultMode;
			for (int c = 0; c < 5; ++c) {
				int cw = (2 == c) ? bw : aw;
				if (item.mask == tab) {
					boolean focused = item.tabFocus == 1;
					gp.paintGradient(focused ? focusedTabGradient : tabGradient, xx + 1, dy + 1, cw - 2, dh - 1, false);
					gp.setColor(focused ? focusedTabEdges[0] : tabEdges[0]);
					gp.graphics.drawLine(xx + 1, dy + 1, xx + cw - 2, dy + 1);
					gp.graphics.drawLine(xx + 1, dy + 1, xx + 1, dy + dh - 1);
					gp.graphics.drawLine(xx + cw - 2, dy + 1, xx + cw - 2, dy + dh - 1);
					gp.setColor(focused ? focusedTabEdges[1] : tabEdges[1]);
					gp.graphics.drawLine(xx + 2, dy, xx + cw - 3, dy);
					gp.graphics.drawLine(xx + 2, dy, xx, dy + 2);
					gp.graphics.drawLine(xx + cw - 3, dy, xx + cw - 1, dy + 2);
					gp.graphics.drawLine(xx, dy + 2, xx, dy + dh - 1);
					gp.graphics.drawLine(xx + cw - 1, dy + 2, xx + cw - 1, dy + dh - 1);
				}
				if (tab < num) {
					Object[] entry = (Object[])item.frames.elementAt(tab);
					if (entry[1] != null) {
						Image icon = (Image)entry[1];
						int iy = dy + (Math.max(dh - icon.getHeight(), 0) >> 1);
						int ix = xx + (Math.max(cw - icon.getWidth(), 0) >> 1);
						gp.graphics.drawImage(icon, ix, iy, 20);
					}
				}
				xx += ((2 == c) ? bw : aw);
				// tabs are ordered alternately around the first one
				if ((tab & 1) == 1 && tab != 1) {
					tab -= 2;
				}
				else if (tab == 1) {
					tab = 0;
				}
				else {
					tab += 2;
				}
			}
		}
		gp.setColor(arrowColor);
		int leftX = x + 4;
		int midY = y + (height >> 1);
		int rightX = x + width - 4;
		gp.graphics.fillTriangle(leftX, midY, leftX + 4, midY - 4, leftX + 4, midY + 4);
		gp.graphics.fillTriangle(rightX, midY, rightX - 4, midY - 4, rightX - 4, midY + 4);
	}
	
	/**
	 * Returns true when there is no page. A full repaint is used unless the focus just moved
	 * between two elements with scrolling settled and no full repaint flagged; then only those two
	 * are redrawn. A target more than a screen away is approached to within one screen at once;
	 * smooth scrolling then moves half the remaining distance, plus a quarter when the last paint
	 * took over 100 ms, at least 6 pixels, e.g. 50 of 100 with fast paints.
	 */
	public final boolean paintScrollBar(GraphicsPainter gp) {
		if (this.getSelectedItem() == null) {
			return true;
		}
		ImageCache item = resolveItem(this.getSelectedItem());
		if (item == null) {
			return true;
		}
		boolean fullRepaint = (item.targetScrollY != item.scrollY || item.mode == item.prevMode || item.mode == -1 || item.prevMode == -1 || item.nextId == -9 || this.mode == 7 || StringUtil.hasFlag(item.repaintFlags, 2));
		if (fullRepaint) {
			item.repaintFlags = (byte)StringUtil.clearFlag(item.repaintFlags, 2);
		}
		int delta = item.targetScrollY - item.scrollY;
		int dir = (delta < 0) ? -1 : 1;
		int height        = AppController.contentHeight;
		if (Math.abs(delta) > height) {
			item.scrollY = item.targetScrollY - height * dir;
			delta = item.targetScrollY - item.scrollY;
		}
		int seg = Math.abs(delta);
		int step = Math.max((seg >> 1) + ((this.app.paintTime > 100) ? (seg >> 2) : 0), 6);
		// animate towards the target position unless the user is dragging
		if (!this.scrolling && BrowserConfig.smoothScroll && Math.abs(seg) > 6 && (this.app.paintTime <= 200 || Math.abs(seg) > height >> 1)) {
			item.scrollY += step * dir;
		}
		else {
			item.scrollY = item.targetScrollY;
		}
		int x   = 0;
		int y   = -item.scrollY + AppController.contentTop;
		if (item.bounds != null) {
			x   += item.bounds[0];
			y   += item.bounds[1];
		}
		gp.translate(x, y);
		try {
			this.paintItemRows(gp, item, fullRepaint, 0, AppController.contentTop, (item.viewSize != null) ? Math.max(item.viewSize[0], AppController.contentWidth) : AppController.contentWidth, AppController.contentHeight, true);
		}
		catch (Throwable thr) {
			return fullRepaint;
		}
		finally {
			if (item != null) {
				item.prevMode = item.mode;
			}
			if (item != null && item.scrollY != item.targetScrollY && BrowserConfig.smoothScroll) {
				this.markDirty();
			}
			this.app.updateStatus();
		}
		return fullRepaint;
	}
	
	/**
	 * Without layout data only the background is filled. The computed rows are stored as pivots
	 * for the next range search.
	 */
	private final void paintItemRows(GraphicsPainter gp, ImageCache item, boolean fullRepaint, int startX, int startY, int clipWidth, int clipHeight, boolean loadImages) {
		item.flushStreams();
		if (item.outData == null) {
			try {
				gp.graphics.setColor(AppController.backgroundColor);
				gp.graphics.fillRect(startX, startY, clipWidth, clipHeight);
				return;
			}
			catch (Exception ignored) {
				return;
			}
		}
		boolean dark = (this.app.theme == 3);
		int color = -1140850689 != item.bgColor && !dark ? item.bgColor : AppController.backgroundColor;
		if (fullRepaint) {
			gp.setColor(color);
			gp.graphics.fillRect(startX, startY, clipWidth, clipHeight);
		}
		gp.setColor(0);
		gp.setFont((StringUtil.fontFor(item.font) != null) ? StringUtil.fontFor(item.font) : StringUtil.fontFor(this.app.font));
		gp.setStyle(0);
		short[] range = this.computeRange(item, clipHeight);
		item.pivotOffset = item.scrollY;
		short startRow   = item.pivotX = range[0];
		short endRow     = item.pivotY = range[1];
		short startIndex = range[2];
		short endIndex   = range[3];
		gp.save();
		if (fullRepaint) {
			// Row background colors are filled on full repaints, except in theme 3.
			for (int i = startRow; !dark && i <= endRow; ++i) {
				int rowColor = item.rowColors[i];
				if (rowColor != -1140850689) {
					int end = (i == item.minCapacity - 1) ? item.height : item.offsetsA[i + 1];
					gp.setColor(rowColor);
					gp.fillRect(0, item.offsetsA[i], clipWidth, end - item.offsetsA[i]);
				}
			}
		}
		gp.restore();
		int lineHeight = gp.graphics.getFont().getHeight();
		for (int j = startIndex; j <= endIndex; ++j) {
			int visibility = StringUtil.computeVisibility(item, j, lineHeight, clipHeight);
			if (visibility == -1 || visibility == 2) {
				continue;
			}
			// On partial repaints only the focused and previously focused elements are drawn, the
			// old focus first cleared to its row color.
			if (!fullRepaint && item.mode != j && item.prevMode != j) {
				continue;
			}
			if (!fullRepaint && item.prevMode == j && item.prevMode != -1 && item.shortBufA[j] > 0 && item.intBufA[j] > 0 && item.shortBufB[j] > 0 && item.intBufB[j] > 0) {
				int cellColor = item.rowColors[item.colorIndex[j]];
				if (cellColor == -1140850689 || dark) {
					cellColor = AppController.backgroundColor;
				}
				gp.setColor(cellColor);
				gp.fillRect(item.shortBufA[j], item.intBufA[j], item.shortBufB[j], item.intBufB[j]);
			}
			try {
				// Elements with x at or below 0, the wrapped text, skip this visibility check and
				// test their own lines.
				if (item.shortBufA[j] <= 0 || StringUtil.isVisible(item.shortBufA[j] + gp.offsetX, item.intBufA[j] + gp.offsetY, item.shortBufB[j], item.intBufB[j], 0, AppController.contentTop, AppController.contentWidth, AppController.contentHeight)) {
					byte type = item.byteBufA[j];
					byte subType = item.byteBufB[j];
					switch (type) {
					case -124:
					case -123:
					case -122:
						if (this.dialog != null && this.dialog instanceof FormSprite) {
							((FormSprite)this.dialog).paintElement(type, gp, item, j);
						}
						break;
					case -121:
						ElementPainter.paint(gp, item, j, this.app.colors[10], this.app);
						break;
					case -120:
						Widget.paint(gp, item, j, this.app);
						break;
					case 0:
						paintItemCell(j, item, gp, this.app);
						break;
					case 4:
						if (subType == 0) {
							paintItemCell(j, item, gp, this.app);
							break;
						}
						if (subType == 6) {
							this.paintItemImage(j, item, gp, loadImages);
						}
						break;
					case 6:
						this.paintItemImage(j, item, gp, loadImages);
						break;
					case 12: {
						if (subType == 7) {
							break;
						}
						short entryIndex = item.shortBufE[j];
						ListEntry entry = (ListEntry)item.pendingList.elementAt(entryIndex);
						switch (subType) {
						case -121:
						case 6:
							this.paintTextButton(j, entry.label, item, gp);
							continue;
						case -120:
							this.paintLinkItem(j, entry, item, gp);
							continue;
						case 0:
						case 1: {
							// single line text field; subtype 1 is a password field
							String value = entry.label;
							gp.save();
							short x = item.shortBufA[j];
							int y = item.intBufA[j];
							short w = item.shortBufB[j];
							int h = item.intBufB[j];
							gp.setColor(this.app.colors[44]);
							gp.fillRect(x + 1, y + 1, w - 2, h - 2);
							if (value != null && value.length() > 0) {
								gp.setColor(this.app.colors[43]);
								int fit = StringUtil.fitText(value, w - 10, item.font);
								String shown;
								if (subType != 1) {
									if (fit != value.length()) {
										shown = StringUtil.withEllipsis(value.substring(0, fit), "..");
									}
									else {
										shown = value;
									}
								}
								else {
									shown = "*********";
								}
								gp.setFontIndex(item.font);
								gp.drawTextIn(shown, x + 5, y, w - 10, h, 1, 2);
							}
							gp.setColor(this.app.colors[40]);
							gp.drawFrame(x, y, w, h);
							gp.restore();
							continue;
						}
						case 2: {
							boolean darkIcons = this.app.theme == 3;
							gp.drawImage(entry.checked ? this.app.loadImage(darkIcons ? 41 : 21) : this.app.loadImage(darkIcons ? 40 : 20), item.shortBufA[j], item.intBufA[j], 0);
							continue;
						}
						case 3: {
							boolean darkIcons = this.app.theme == 3;
							gp.drawImage(entry.checked ? this.app.loadImage(darkIcons ? 39 : 19) : this.app.loadImage(darkIcons ? 38 : 18), item.shortBufA[j], item.intBufA[j], 0);
							continue;
						}
						case 8:
							this.paintItemImage(j, item, gp, loadImages);
							continue;
						case 14: {
							// drop down choice
							gp.save();
							String value = null;
							// The selected choice is shown only when params[0] is 0 and the
							// current index is in range.
							if (entry.params[0] == 0 && entry.current[0] >= 0 && entry.current[0] < entry.options.size()) {
								Object[] option = (Object[])entry.options.elementAt(entry.current[0]);
								value = (String)option[0];
							}
							short x = item.shortBufA[j];
							int y = item.intBufA[j];
							short w = item.shortBufB[j];
							int h = item.intBufB[j];
							int right = x + w;
							int bottom = y + h;
							int buttonX = right - 20;
							int[] colors;
							if (this.app.theme == 3) {
								colors = new int[] { 2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321, 5066844 };
							}
							else {
								colors = new int[] { 16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 0, 5855577 };
							}
							gp.setColor(colors[0]);
							gp.fillRect(x + 1, y + 1, w - 2, h - 2);
							gp.setColor(colors[1]);
							gp.drawFrame(x, y, w, h);
							gp.drawLine(buttonX, y, buttonX, y + h - 1);
							gp.paintGradient(new int[] { colors[2], colors[3], colors[4], colors[5] }, buttonX + 1, y + 1, 18, h - 2, true);
							gp.setColor(colors[6]);
							gp.drawRect(buttonX + 1, y + 1, 17, h - 3);
							gp.setColor(colors[7]);
							int cx = buttonX + (right - buttonX >> 1);
							int cy = y + (bottom - y >> 1);
							// The triangle goes to the raw Graphics, so the painter's offset is
							// added by hand.
							gp.graphics.fillTriangle(cx + gp.offsetX, cy + 2 + gp.offsetY, cx - 4 + gp.offsetX, cy - 2 + gp.offsetY, cx + 4 + gp.offsetX, cy - 2 + gp.offsetY);
							if (value != null && value.length() > 0) {
								int fit = StringUtil.fitText(value, buttonX - x - 10, item.font);
								String shown;
								if (fit != value.length()) {
									shown = StringUtil.withEllipsis(value.substring(0, fit), "..");
								}
								else {
									shown = value;
								}
								gp.setColor(colors[8]);
								gp.setFontIndex(item.font);
								gp.drawTextIn(shown, x + 5, y, buttonX - x - 10, h, 1, 2);
							}
							gp.restore();
							continue;
						}
						case 18: {
							// multi line text area
							String value = entry.label;
							// params[0] gives the line count; each line gets an equal share of the
							// height, and text is wrapped until it ends or the lines run out.
							byte lines = entry.params[0];
							gp.save();
							short x = item.shortBufA[j];
							int y = item.intBufA[j];
							short w = item.shortBufB[j];
							int h = item.intBufB[j];
							int bottom = item.intBufA[j] + item.intBufB[j];
							gp.setColor(this.app.colors[44]);
							gp.fillRect(x + 1, y + 1, w - 2, h - 2);
							if (value != null && value.length() > 0) {
								gp.setColor(this.app.colors[43]);
								int lineY = y;
								int lineH = h / lines;
								String rest = value;
								for (int l = 0; l < lines && lineY <= bottom; l++) {
									int fit = StringUtil.fitLine(rest, w - 5, null, item.font, true);
									String line = rest.substring(0, fit);
									gp.setFontIndex(item.font);
									gp.drawTextIn(line, x + 5, lineY, w - 5, lineH, 1, 2);
									if (fit == rest.length()) {
										break;
									}
									lineY += lineH;
									rest = rest.substring(fit, rest.length());
								}
							}
							gp.setColor(this.app.colors[40]);
							gp.drawRoundFrame(x, y, w, h, true);
							gp.restore();
							continue;
						}
						case 30:
						case 31: {
							// list option; subtype 31 also shows a check box
							gp.save();
							// The highlight covers the caption area of the focused option; subtype
							// 31 entries draw a box showing their first choice's flag.
							ListEntry option = (ListEntry)item.pendingList.elementAt(item.shortBufE[j]);
							boolean selected = j == item.mode;
							int boxWidth = (option.kind == 31) ? 18 : 0;
							int boxHeight = (option.kind == 31) ? 18 : 0;
							short x = item.shortBufA[j];
							int y = item.intBufA[j];
							short w = item.shortBufB[j];
							int h = item.intBufB[j];
							int boxY = y + (h - boxHeight >> 1);
							Object[] first = (Object[])option.options.elementAt(0);
							String caption = (String)first[0];
							int highlight = this.app.colors[10];
							if (selected) {
								gp.setColor(highlight);
								gp.fillRect(x + boxWidth + 2, y, w - boxWidth - 2, h);
							}
							if (option.kind == 31) {
								gp.drawImage(((Boolean)first[1]).booleanValue() ? this.app.loadImage(21) : this.app.loadImage(20), x, boxY, 20);
							}
							if (selected) {
								gp.setColor(this.app.colors[11]);
							}
							else {
								gp.setColor(this.app.colors[48]);
							}
							gp.drawText(caption, x + boxWidth + 4, y, w - boxWidth - 6, h, 1, 2, true);
							gp.restore();
							continue;
						}
						default: {
							// push button
							String caption = StringUtil.isBlank(entry.caption) ? entry.label : entry.caption;
							gp.save();
							short x = item.shortBufA[j];
							int y = item.intBufA[j];
							short w = item.shortBufB[j];
							int h = item.intBufB[j];
							boolean darkButton = this.app.theme == 3;
							gp.paintGradient(darkButton ? new int[] { palette[7], palette[8], palette[9], palette[10] } : new int[] { palette[0], palette[1], palette[2], palette[3] }, x + 1, y + 1, w - 3, h - 2, true);
							gp.setColor(darkButton ? palette[11] : palette[4]);
							gp.drawRect(x + 1, y + 1, w - 3, h - 3);
							gp.setColor(darkButton ? palette[12] : palette[5]);
							gp.drawFrame(x, y, w, h);
							if (StringUtil.isNotBlank(caption)) {
								gp.setColor(darkButton ? palette[13] : palette[6]);
								gp.drawTextIn(caption, x, y, w, h, 2, 2);
							}
							gp.restore();
							continue;
						}
						}
					}
					case 27: {
						// horizontal rule
						gp.save();
						// The record holds the line count, a style where 1 maps to painter style 0
						// and other values to 1, and the color; the lines are stacked one pixel
						// apart across the element width.
						int pos = item.intBufD[j];
						int count = StringUtil.readInt(item.outData, pos);
						pos += 4;
						int style = StringUtil.readInt(item.outData, pos);
						pos += 4;
						gp.setColor(StringUtil.readInt(item.outData, pos));
						for (int k = 0; k < count; k++) {
							gp.setStyle(style == 1 ? 0 : 1);
							gp.drawLine(0, item.intBufA[j] + k, item.shortBufB[j], item.intBufA[j] + k);
						}
						gp.restore();
						break;
					}
					case 44:
						this.paintEntry(j, item, gp);
						break;
					default:
						gp.drawRect(item.shortBufA[j], item.intBufA[j], item.shortBufB[j], item.intBufB[j]);
						break;
					}
				}
			}
			catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Reads the element's record: color (4 bytes later for link text), font style 8 bytes on, the
	 * text index, then a short slot of line breaks. 13639824, and 260985 on pages with pendingFlag
	 * 1, keep their color; one marker value or non-link text in theme 3 becomes app color 47,
	 * another marker value or link text in theme 3 becomes app color 48.
	 */
	private static final void paintItemCell(int index, ImageCache item, GraphicsPainter gp, AppController app) {
		char[] str = null;
		try {
			int pos = item.intBufD[index];
			boolean dark  = app.theme == 3;
			boolean checked    = StringUtil.isLinkText(item.byteBufA[index], item.byteBufB[index]);
			if (checked) {
				pos += 4;
			}
			int textColor = StringUtil.readInt(item.outData, pos);
			if ((textColor != 260985 || item.pendingFlag != 1) && textColor != 13639824) {
				if (textColor != -1577058305 && (!dark || checked)) {
					if (textColor == -1560281089 || (dark && checked)) {
						textColor = app.colors[48];
					}
				}
				else {
					textColor = app.colors[47];
				}
			}
			pos += 8;
			int style = StringUtil.readInt(item.outData, pos);
			pos += 4;
			boolean focused = index == item.mode;
			boolean wasFocused = index == item.prevMode;
			int textIndex = StringUtil.readInt(item.outData, pos);
			pos += 4;
			if (item.texts != null && textIndex >= 0 && textIndex < item.texts.size()) {
				str = (char[])item.texts.elementAt(textIndex);
			}
			int value = StringUtil.readShort(item.outData, pos);
			// line break offsets of the text
			int[] lineBreaks   = (value < item.slotValues.length && value >= 0) ? ((int[])item.slotValues[value]) : null;
			if (lineBreaks == null) {
				return;
			}
			Font font = gp.graphics.getFont();
			int h = StringUtil.lineHeight(style);
			if (StringUtil.fontFor(style) != null) {
				gp.setFont(StringUtil.fontFor(style));
				h = StringUtil.fontFor(style).getHeight();
			}
			int backColor = focused ? app.colors[12] : item.rowColors[item.colorIndex[index]];
			if (backColor == -1140850689 || (!focused && dark)) {
				backColor = AppController.backgroundColor;
			}
			// Single-line text is drawn at its position only when visible; focus or former focus
			// paints a background box under it.
			if (lineBreaks.length <= 1) {
				boolean visible = StringUtil.isVisible(item.shortBufA[index] + gp.offsetX, item.intBufA[index] + gp.offsetY, 1, StringUtil.lineHeight(style), 0, AppController.contentTop, AppController.contentWidth, AppController.contentHeight);
				if (focused || wasFocused) {
					gp.setColor(backColor);
					gp.fillRect(item.shortBufA[index] - 1, item.intBufA[index], StringUtil.charsWidth(style, str) + 2, h);
					if (focused) {
						textColor = app.colors[11];
					}
				}
				gp.setColor(textColor);
				if (visible) {
					gp.drawChars(str, 0, str.length, item.shortBufA[index], item.intBufA[index], 20);
				}
			}
			else {
				// Wrapped text starts at its negated position; lineBreaks[0] bounds the loop,
				// entries from 1 are break offsets, and the last entry is the first line's height.
				// Later lines start at the layout indent, spaced by line height plus row gap.
				gp.setColor(textColor);
				int start     = 0;
				if (item.shortBufE[index] < 0) {
					start   = -item.shortBufE[index] - 1;
				}
				int x = -item.shortBufA[index] + start;
				int y   = -item.intBufA[index];
				int firstLineHeight   = lineBreaks[lineBreaks.length - 1];
				int lineStart      = 0;
				for (int k = 1; k < lineBreaks[0]; ++k) {
					boolean lineVisible = StringUtil.isVisible(x + gp.offsetX, y + gp.offsetY, 1, StringUtil.lineHeight(style), 0, AppController.contentTop, AppController.contentWidth, AppController.contentHeight);
					if ((focused || wasFocused) && lineVisible) {
						gp.setColor(backColor);
						gp.fillRect(x - 1, y, StringUtil.charsRangeWidth(style, str, lineStart, lineBreaks[k] - lineStart) + 2, h);
						if (focused) {
							textColor = app.colors[11];
						}
						gp.setColor(textColor);
					}
					if (lineVisible) {
						gp.drawChars(str, lineStart, lineBreaks[k] - lineStart, x, y, 20);
					}
					lineStart   = lineBreaks[k];
					x = LayoutRenderer.indent + start;
					if (firstLineHeight != -1) {
						y   += firstLineHeight + LayoutRenderer.rowGap;
						firstLineHeight = -1;
					}
					else {
						y += StringUtil.lineHeight(style) + LayoutRenderer.rowGap;
					}
				}
			}
			if (StringUtil.fontFor(style) != null) {
				gp.setFont(font);
			}
		}
		catch (Exception ace) {
			return;
		}
	}
	
	/**
	 * The image slot is used only when the element's size still matches pivotWidths and
	 * pivotHeights. loadMode 2 loads nothing, 1 asks the app to fetch on fast devices with a known
	 * platform, 0 decodes stored data at once; loading happens only while scrolling is settled and
	 * nothing is cached, and font size 2 permits only mode 0.
	 */
	private final void paintItemImage(int index, ImageCache item, GraphicsPainter gp, boolean loadImages) {
		gp.save();
		try {
			int pos = item.intBufD[index];
			if (item.byteBufA[index] == 4) {
				pos += 4;
			}
			int key  = StringUtil.readInt(item.outData, pos);
			pos += 4;
			short slot = item.indexArray[key];
			int x  = item.shortBufA[index];
			int y  = item.intBufA[index];
			int w  = item.shortBufB[index];
			int h  = item.intBufB[index];
			Image image = null;
			String url = null;
			boolean loaded = false;
			if (slot >= 0 && slot < item.images.size() && w == item.pivotWidths[index] && h == item.pivotHeights[index]) {
				try {
					url = this.getStringAt(item, index);
					int loadMode = loadImages ? ((!AppController.isSlowDevice() && StringUtil.platformType != -1) ? 1 : 0) : 2;
					Image cached = this.app.loadCached(url);
					if (cached == null) {
						cached = (Image)item.images.elementAt(slot);
					}
					if (loadMode != 2 && item.targetScrollY == item.scrollY && (this.app.fontSize != 2 || loadMode == 0) && cached == null) {
						if (item.imageData.elementAt(slot) == null) {
							image = null;
						}
						else {
							if (loadMode == 0) {
								cached = item.getImage(slot);
							}
							else {
								this.app.requestImage(item, url, slot);
							}
							image = cached;
						}
					}
					else {
						image = cached;
					}
					loaded = item.imageData.elementAt(slot) != null;
				}
				catch (Exception ex) {
				}
			}
			// Elements whose URL is the literal "ext:li:25" get a white fill outside theme 3, as
			// if hovered.
			boolean marker = "ext:li:25".equals(url);
			boolean hover = item.prevMode == index || item.mode == index || marker;
			boolean dark = this.app.theme == 3;
			if (hover && !dark) {
				int hoverColor = marker ? 16777215 : item.rowColors[item.colorIndex[index]];
				if (hoverColor == -1140850689) {
					hoverColor = AppController.backgroundColor;
				}
				gp.setColor(hoverColor);
				gp.fillRect(x, y, w, h);
			}
			if (image != null && image != StringUtil.placeholderImage && w > 0 && h > 0) {
				gp.drawImage(image, x, y, 20);
				// An image wider than the content, focused on a mode 0 level with pendingFlag 1
				// and not panning, gets a labelled badge in its corner.
				if (w > AppController.contentWidth - LayoutRenderer.indent && item.nextId != -9 && item.pendingFlag == 1 && index == item.mode && this.mode == 0) {
					gp.beginClip();
					gp.clipRect(x, y, w, h);
					String imgTxt = WebClient.labels[95];
					gp.setColor(this.app.colors[10]);
					StringUtil.loadFont(0);
					gp.fillRect(x + 3, y + 3, StringUtil.fontWidth(0, imgTxt) + 2, StringUtil.lineHeight(0) + 4);
					gp.setColor(16777215);
					gp.setFontIndex(0);
					gp.drawString(imgTxt, x + 4, y + 4, 20);
					gp.endClip();
				}
			}
			else if (w > 0 && h > 0) {
				// placeholder frame with the alternative text
				int borderColor = dark ? 3033970 : 13684944;
				int textColor = dark ? 3033970 : 0;
				Object[] entry = StringUtil.readEntry(item.outData, pos);
				String alt = (String)entry[0];
				String label = StringUtil.isBlank(alt) ? WebClient.labels[22] : alt;
				// Without a drawable image, loaded data gives a plain grey box; otherwise a frame
				// with the alternative text (labels[22] when blank) and an icon when the label
				// leaves room for it.
				if (loaded) {
					gp.setColor(14474460);
					gp.fillRect(x, y, w, h);
				}
				else {
					gp.setColor(borderColor);
					gp.drawLine(x + 1, y, x + w - 2, y);
					gp.drawLine(x, y + 1, x, y + h - 2);
					gp.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
					gp.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
					gp.setColor(textColor);
					gp.setFontIndex(0);
					Image icon;
					if (!StringUtil.isBlank(label) && w <= StringUtil.fontWidth(this.app.titleFont, label) + 16) {
						icon = null;
					}
					else {
						icon = this.app.loadImage(this.isModal() && this.pendingTask != null && this.pendingTask.loadingPage == this.getCurrentItem() ? 31 : 32);
					}
					if (icon != null) {
						gp.beginClip();
						gp.clipRect(x, y, w - 2, h - 2);
						x++;
						y++;
						gp.drawImage(icon, x, y, 20);
						gp.endClip();
						x += icon.getWidth();
						w -= icon.getWidth() + 1;
					}
					gp.drawTextIn(label, x + 1, y, w - 3, h - 2, 1, 1);
				}
			}
		}
		catch (Exception ex2) {
			return;
		}
		finally {
			gp.restore();
		}
	}
	
	/**
	 * Draws a full-width row with a button inset by 4: "ext:uip" and "keyword" entries get their
	 * own icon and label, others show the decoded params, shortened with "..".
	 */
	private final void paintLinkItem(int index, ListEntry entry, ImageCache item, GraphicsPainter gp) {
		if (index == -1 || entry == null || item == null || gp == null) {
			return;
		}
		gp.save();
		try {
			int y  = item.intBufA[index];
			int rw  = AppController.contentWidth;
			int rh   = item.intBufB[index];
			int buttonW    = rw - 8;
			int buttonH    = rh - 8;
			int buttonY = y + (rh + 2) / 2 - 1 - buttonH / 2;
			boolean focused = item.mode == index;
			String label = null;
			Image icon = null;
			String type = StringUtil.decode(entry.typeBytes);
			String from = StringUtil.decode(entry.params);
			if (type.equals("ext:uip")) {
				icon = this.app.loadImage(13);
				label = AppController.uipLabel;
			}
			else if (type.equals("keyword")) {
				Image keywordIcon = this.app.getKeywordIcon();
				icon = (keywordIcon != null && this.app.focusIndex != -1) ? keywordIcon : this.app.loadImage(11);
				label = AppController.keywordLabel;
			}
			int[] colors = {
					this.app.colors[74], this.app.colors[75], this.app.colors[76],
					focused ? this.app.colors[77] : this.app.colors[78]
			};
			gp.paintGradient(new int[] { colors[0], colors[1] }, 0, y - 1, rw, rh + 2, true);
			int textX = paintLinkButton(gp, icon, 4, buttonY, buttonW, buttonH, colors[2]);
			if (focused) {
				this.paintItemBorder(gp, 1, buttonY - 1 - 2, buttonW + 6, buttonH + 2 + 4, item.byteBufA[index], item.byteBufB[index], 16777215, false);
			}
			if (label == null || label.length() <= 0) {
				label = from;
			}
			int fit = StringUtil.fitText(label, rw - 10, item.font);
			String text;
			if (fit != label.length()) {
				text = StringUtil.withEllipsis(label.substring(0, fit), "..");
			}
			else {
				text = label;
			}
			gp.setColor(colors[3]);
			gp.setFontIndex(item.font);
			gp.drawTextIn(text, textX, buttonY, buttonW - textX, buttonH, 1, 2);
		}
		catch (Exception ex2) {
		}
	}
	
	/**
	 * Fills and bevels the button at x 4 and returns where text starts: 9 without an icon, or the
	 * icon width plus 14, e.g. 30 for a 16 pixel icon.
	 */
	private static int paintLinkButton(GraphicsPainter gp, Image icon, int x, int y, int w, int h, int color) {
		gp.save();
		gp.setColor(color);
		gp.fillRect(4, y, w, h);
		int iconEnd = 4;
		try {
			if (icon != null) {
				gp.beginClip();
				gp.clipRect(4, y, w, h);
				gp.drawImage(icon, 9, y + (h - icon.getHeight() >> 1), 20);
				iconEnd = 4 + (icon.getWidth() + 5);
				gp.endClip();
			}
		}
		catch (Exception ex2) {
		}
		gp.drawBevel(4, y, w, h, new int[] { WebClient.app.colors[40] }, new int[] { WebClient.app.colors[42] }, true);
		gp.restore();
		return iconEnd + 5;
	}
	
	/**
	 * A field with a button at its right end sized to the width of labels[51] plus 4; the text is
	 * clipped to the part left of the divider.
	 */
	private final void paintTextButton(int index, String text, ImageCache item, GraphicsPainter gp) {
		gp.save();
		try {
			short x  = item.shortBufA[index];
			int y  = item.intBufA[index];
			int right = item.shortBufA[index] + item.shortBufB[index];
			short w = item.shortBufB[index];
			int h = item.intBufB[index];
			String label = WebClient.labels[51];
			int buttonW = gp.graphics.getFont().stringWidth(label) + 4;
			int buttonX = right - buttonW;
			int dividerX = buttonX - 1;
			gp.setColor(this.app.colors[44]);
			gp.fillRect(x + 1, y + 1, w - 2, h - 2);
			gp.setColor(this.app.colors[40]);
			gp.drawFrame(x, y, w, h);
			gp.drawLine(dividerX, y, dividerX, y + h - 1);
			if (text != null) {
				gp.setColor(this.app.colors[43]);
				gp.drawTextIn(text, x + 1, y, dividerX - x - 1, h, 1, 2);
			}
			boolean dark = this.app.theme == 3;
			gp.paintGradient(dark ? new int[] { palette[7], palette[8], palette[9], palette[10] } : new int[] { palette[0], palette[1], palette[2], palette[3] }, buttonX, y + 1, buttonW - 2, h - 2, true);
			gp.setColor(dark ? palette[11] : palette[4]);
			gp.drawRect(buttonX, y + 1, buttonW - 2, h - 3);
			gp.setColor(dark ? palette[13] : palette[6]);
			gp.drawTextIn(label, buttonX, y, buttonW, h, 2, 2);
		}
		catch (Exception ex2) {
			return;
		}
		finally {
			gp.restore();
		}
	}
	
	/**
	 * Tokens with flags 1 get an underline, a focus fill and an expander icon by kind; others get
	 * an icon by kind before the text and, when focused, a frame around that icon. The text width
	 * leaves room for "  .." and the expander.
	 */
	private final void paintEntry(int index, ImageCache item, GraphicsPainter gp) {
		if (index == -1 || item == null || gp == null) {
			return;
		}
		gp.save();
		try {
			short x  = item.shortBufA[index];
			int y  = item.intBufA[index];
			short w  = item.shortBufB[index];
			int h  = item.intBufB[index];
			int sx    = x + 2;
			int sy    = y + 2;
			int sw  = w - 4;
			int sh  = h - 5;
			boolean focused = item.mode == index;
			short i = item.shortBufE[index];
			Token token = (Token)item.events.elementAt(i);
			int[] colors = {
					this.app.colors[22], this.app.colors[23],
					this.app.colors[24], ((token.flags == 1) ? (focused ? this.app.colors[79] : this.app.colors[80]) : this.app.colors[81])
			};
			if (token.flags == 1) {
				gp.setStyle(1);
				gp.setColor(colors[1]);
				gp.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
				gp.setStyle(0);
				if (focused) {
					gp.setColor(colors[2]);
					gp.fillRect(sx, sy + 1, sw, sh - 2);
					gp.drawLine(sx + 1, sy, sx + sw - 2, sy);
					gp.drawLine(sx + 1, sy + sh - 1, sx + sw - 2, sy + sh - 1);
				}
			}
			gp.setColor(colors[3]);
			boolean dark = this.app.theme == 3;
			Image expander = (token.kind == 0) ? this.app.loadImage(dark ? 43 : 17) : this.app.loadImage(dark ? 42 : 16);
			int expanderW = (expander == null) ? 0 : expander.getWidth();
			int expanderH = (expander == null) ? 0 : expander.getHeight();
			int font = item.font;
			int textW = w - StringUtil.fontWidth(font, "  ..") - expanderW;
			int iconW = 0;
			int iconH = 0;
			int iconX = 0;
			int iconY = 0;
			if (token != null) {
				String text;
				int ox = x;
				int ow = w;
				if (token.flags == 1) {
					text = token.label;
				}
				else {
					text = token.label;
					Image icon = (token.kind == 0) ? this.app.loadImage(15) : this.app.loadImage(14);
					if (icon != null) {
						iconW = icon.getWidth();
						iconH = icon.getHeight();
						iconX = x + 1;
						iconY = y + (h - iconH >> 1);
						ox = x + (iconW + 2);
						ow = w - (iconW + 2);
						gp.drawImage(icon, iconX, iconY, 20);
					}
				}
				if (text != null) {
					gp.drawTextIn(StringUtil.clipText(text, textW, font, null), ox + expanderW + 10, y, ow - 8, h, 1, 2);
				}
			}
			if (token.flags == 1 && expander != null) {
				gp.drawImage(expander, x + 4, y + (h - expanderH >> 1), 20);
			}
			if (focused && token.flags != 1) {
				this.paintItemBorder(gp, iconX, iconY, iconW, iconH, -1, -1, 16777215, true);
			}
		}
		catch (Exception ex2) {
			return;
		}
		finally {
			gp.restore();
		}
	}
	
	/**
	 * Same test as isBusy.
	 */
	private boolean isDialogMode() {
		return this.mode > 0;
	}
	
	public final boolean isDialogModeOut() {
		return this.isDialogMode();
	}
	
	/**
	 * Records the scroll position of a page with elements for flushScroll.
	 */
	public static void markScroll(ImageCache item) {
		if (item != null && item.sizeCount != 0) {
			item.jumpTarget = item.scrollY;
		}
	}
	
	/**
	 * Adds the recorded value to the target scroll rather than seeking to it, then clears it; a
	 * recorded 0 does nothing.
	 */
	public final void flushScroll(ImageCache item) {
		if (item != null && item.jumpTarget > 0) {
			this.scrollBy(item, item.jumpTarget);
			this.app.refreshScreen();
			item.jumpTarget = -1;
		}
	}

	/**
	 * The unchecked cast lets a checked Throwable leave without a throws clause; the return type
	 * only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
