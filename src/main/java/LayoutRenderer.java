/*
 * Turns a stream of style and content calls into a laid-out page inside an ImageCache. The page
 * holds per-element parallel arrays (type, position, size, row), a row table, text and slot
 * tables, and a byte stream of per-element records. Every call is recorded as an item in the
 * script vector, and once initLayout has run it is also placed at once and published, so a partly
 * built page can already be shown. Placement flows left to right on rows of the layout width,
 * wrapping words and boxes, and closeRow commits each row. refresh replays the script into a
 * scratch cache (layout) and render swaps those arrays into the page, keeping the view steady
 * around an anchor element.
 */
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Writes the page layout into an ImageCache as NavigationController reads it. What is placed (text, images,
// controls, breaks, blocks, rules) is kept as items in the page's script (vectorA), with the style of the
// moment, so the page can be laid out again (layout, render).
public final class LayoutRenderer {
    /**
     * Left and right margin in pixels; x starts each row here and the usable right edge is width -
     * indent.
     */
    static int indent = 2;
    /**
     * Pixels added below each row on top of its height in closeRow.
     */
    static int rowGap = 1;

    /**
     * Item tags for the script; place compares them by identity (==), so only items built with
     * these very instances are recognised.
     */
    private static final Integer TEXT = new Integer(0), IMAGE = new Integer(1), CONTROL = new Integer(2), BREAK = new Integer(3),
            BLOCK = new Integer(4), RULE = new Integer(5), GAP = new Integer(6), ANCHOR = new Integer(7);

    int defaultBgColor = 0;
    /**
     * Running total of characters passed to addText.
     */
    int pendingBytes = 0;
    /**
     * Layout width in pixels; create replaces it with the page's view width when one applies.
     */
    int width = AppController.contentWidth;

    /**
     * source is the page being built and the one render updates; page is where elements are
     * written: the same object during live layout, a scratch ImageCache during layout().
     */
    private ImageCache source;
    private ImageCache page;
    /**
     * Items are Object[] whose first cell is a tag; initLayout shares this vector as
     * source.vectorA so refresh can replay it.
     */
    private Vector script;
    /**
     * Writes element records into page.outStream; each element keeps the offset of its record in
     * intBufD.
     */
    private DataOutputStream out;
    /**
     * True between begin and finish; while set, emit places items as they arrive.
     */
    private boolean started;

    /**
     * Font stack: fonts[depth] is the current font and fonts[0] the app font; setFontSize,
     * startStyle and setBlockStyle push, endStyle pops.
     */
    private int[] fonts = new int[32];
    private int depth = 0;
    /**
     * Current text colour; 0xA1FFFFFF is the default, which addText swaps for 0xA2FFFFFF on links.
     */
    private int color = 0xA1FFFFFF;
    /**
     * Stack of {bg, blockColor} pairs saved by beginBlock and restored by endBlock.
     */
    private Vector blocks = new Vector();
    private int bg = 0xBBFFFFFF;
    /**
     * Colour in force when the innermost block began; resetFont returns color to it.
     */
    private int blockColor = 0xA1FFFFFF;

    /**
     * Row cursor: x is the next free pixel, rowTop the row's y, rowFirst its first element, rowBg
     * its background, rowRight its right extent; rows and count are rows and elements made so far,
     * finished counts complete elements, and open is a text element still being filled, or -1.
     */
    private int x, rowTop, rowHeight, rowFirst, rowBg, rowRight, rows, count, finished, open = -1;
    /**
     * centered: the row is shifted in closeRow; space: whitespace is pending before the next word
     * or box; content: the row holds at least one element.
     */
    private boolean centered, space, content;

    private LayoutRenderer(ImageCache page) {
        // Both start as the same page; begin points page elsewhere only when layout() builds a
        // scratch copy.
        this.source = this.page = page;
        this.fonts[0] = WebClient.app.font;
    }

    public static LayoutRenderer create(ImageCache page, boolean fresh) {
        LayoutRenderer renderer = new LayoutRenderer(page);
        // With fresh false the page's existing script is reused, so a relayout sees everything
        // recorded and later emits append to it.
        renderer.script = fresh || page.vectorA == null ? new Vector() : page.vectorA;
        // When the page carries its own view size, or nextId is 1023, the width follows the view
        // instead of the content width.
        if (page.nextId == 1023 || page.viewSize != null) {
            renderer.width = page.viewSize != null ? page.viewSize[0] : AppController.viewWidth;
        }
        return renderer;
    }

    // lays a finished page out again, e.g. once its images are known
    public static void refresh(ImageCache page) {
        // Status bit 1 is set by release, so only pages whose build has ended are laid out again;
        // layout must run before render, which takes its arrays from the scratch copy.
        if (page != null && StringUtil.hasFlag(page.status, 1) && page.vectorA != null) {
            LayoutRenderer renderer = create(page, false);
            renderer.layout();
            renderer.render();
        }
    }

    public final void initLayout(int bufferSize, int slots) {
        // Element records go to outStream; outStream2, a quarter the size, takes the link records
        // written by link().
        this.source.outStream = new ByteStream(bufferSize);
        this.source.outStream2 = new ByteStream(bufferSize >> 2);
        this.source.vectorA = this.script;
        // Eight element slots are reserved per requested slot; ensure doubles the arrays when more
        // are needed.
        this.begin(this.source, slots * 8);
    }

    public final void flushLayout() {
        this.publish();
    }

    /**
     * Resets a target cache to an empty layout and opens the first row at y 2.
     */
    private void begin(ImageCache target, int slots) {
        this.page = target;
        this.out = new DataOutputStream(target.outStream);
        target.ensureSlots(slots);
        target.colorIndex = new short[slots];
        target.pivotWidths = new short[slots];
        target.pivotHeights = new int[slots];
        target.growArrays(16);
        target.rowColors = new int[16];
        target.texts = new Vector();
        // Slot 0 is a placeholder, so a text element with slot index 0 has no line table; lastSlot
        // counts up from it.
        target.slotValues = new Object[] { new int[0], null };
        target.lastSlot = 0;
        target.font = this.fonts[0];
        target.minCapacity = 0;
        target.sizeCount = 0;
        // Counters restart, so a replay numbers elements from 0 in script order.
        this.rows = this.count = this.finished = 0;
        this.open = -1;
        this.rowTop = 2;
        this.openRow();
        this.started = true;
    }

    public final void layout() {
        ImageCache scratch = new ImageCache();
        // The scratch stream starts at the size of the last output, or 512 bytes, and the element
        // arrays at the last element count plus 8.
        scratch.outStream = new ByteStream(this.source.outData == null ? 512 : this.source.outData.length);
        this.begin(scratch, this.source.sizeCount + 8);
        for (int i = 0; i < this.script.size(); ++i) {
            // place, not emit, so the script is not appended to while it is replayed.
            this.place((Object[]) this.script.elementAt(i));
        }
        this.finish();
    }

    /**
     * Copies the scratch arrays and the bytes of its output stream into source, under the source's
     * lock. It notes the anchor element's y (layoutAnchor, else mode) before the swap and moves
     * both scroll positions by its change afterwards: an anchor moving from y 300 to 340 with
     * scrollY 250 gives 290, clamped at 0.
     */
    public final void render() {
        ImageCache from = this.page;
        ImageCache to = this.source;
        synchronized (to) {
            int anchor = to.layoutAnchor >= 0 ? to.layoutAnchor : to.mode;
            // Multi-line text stores its y negated, hence Math.abs.
            int before = anchor >= 0 && anchor < to.sizeCount ? Math.abs(to.intBufA[anchor]) : -1;
            // The element count is cleared before the arrays change and restored only at the end,
            // so it never counts past the arrays in place.
            to.sizeCount = 0;
            to.byteBufA = from.byteBufA;
            to.byteBufB = from.byteBufB;
            to.shortBufA = from.shortBufA;
            to.intBufA = from.intBufA;
            to.shortBufB = from.shortBufB;
            to.intBufB = from.intBufB;
            to.intBufD = from.intBufD;
            to.shortBufE = from.shortBufE;
            to.colorIndex = from.colorIndex;
            to.pivotWidths = from.pivotWidths;
            to.pivotHeights = from.pivotHeights;
            to.texts = from.texts;
            to.slotValues = from.slotValues;
            to.offsetsA = from.offsetsA;
            to.offsetsB = from.offsetsB;
            to.offsetsC = from.offsetsC;
            to.rowColors = from.rowColors;
            to.minCapacity = from.minCapacity;
            to.height = from.height;
            to.viewSize = from.viewSize != null ? from.viewSize : to.viewSize;
            to.outStream = null;
            // The scratch output becomes the page's record bytes that intBufD offsets point into.
            to.outData = from.outStream.toByteArray();
            to.pivotX = to.pivotY = -1;
            to.repaintFlags |= 2;
            to.sizeCount = from.sizeCount;
            // anchor is checked again since the new layout may hold fewer elements.
            if (before >= 0 && anchor < to.sizeCount) {
                int moved = Math.abs(to.intBufA[anchor]) - before;
                to.targetScrollY = Math.max(0, to.targetScrollY + moved);
                to.scrollY = Math.max(0, to.scrollY + moved);
            }
        }
    }

    public final void release() {
        // Calling release twice, or before initLayout, does nothing.
        if (!this.started) {
            return;
        }
        this.finish();
        // Marks the page complete, which refresh requires.
        this.source.status |= 1;
    }

    private void finish() {
        // A row with content is committed so its elements get a row entry; an empty one is
        // dropped.
        if (this.content) {
            this.closeRow();
        }
        this.publish();
        this.started = false;
    }

    // ---- style state

    public final void setTitle(byte[] title) {
        // A second title is appended byte by byte to the first; a null argument clears the title.
        if (this.source.title != null && title != null) {
            byte[] joined = new byte[this.source.title.length + title.length];
            System.arraycopy(this.source.title, 0, joined, 0, this.source.title.length);
            System.arraycopy(title, 0, joined, this.source.title.length, title.length);
            title = joined;
        }
        this.source.title = title;
    }

    public final void setTextColor(int color) {
        this.color = color;
    }

    public final void setFontSize(int size) {
        // Clears both size bits, keeps style and face, and pushes the result; each push needs a
        // matching endStyle.
        this.push((this.font() & ~(Font.SIZE_SMALL | Font.SIZE_LARGE)) | size);
    }

    public final void startStyle(int style) {
        this.push(this.font() | style);
    }

    public final void setBlockStyle(int heading, int size) {
        // heading 1 also adds bold.
        this.push((this.font() & ~(Font.SIZE_SMALL | Font.SIZE_LARGE)) | size | (heading == 1 ? Font.STYLE_BOLD : 0));
    }

    public final void endStyle() {
        // The base font at depth 0 is never popped.
        if (this.depth > 0) {
            --this.depth;
        }
    }

    public final void resetFont() {
        // Restores only the text colour, to the one in force when the current block began; the
        // font stack is left as is.
        this.color = this.blockColor;
    }

    private void push(int font) {
        // At the top of the 32-entry stack further pushes are dropped.
        if (this.depth < this.fonts.length - 1) {
            this.fonts[++this.depth] = font;
        }
    }

    private int font() {
        return this.fonts[this.depth];
    }

    public final void beginBlock(boolean breakLine, boolean b) {
        // Saves the outer background and block colour; the BLOCK item with the unchanged
        // background just ends the current row.
        this.blocks.addElement(new int[] { this.bg, this.blockColor });
        this.blockColor = this.color;
        this.emit(new Object[] { BLOCK, new Integer(this.bg) });
    }

    public final void setBackgroundColor(int color, boolean b) {
        // 0 is ignored and leaves the current background.
        if (color != 0) {
            this.bg = color;
            this.emit(new Object[] { BLOCK, new Integer(color) });
        }
    }

    public final void endBlock(boolean breakLine) {
        // With nothing saved the background stays as it is, but a BLOCK item still ends the row.
        if (!this.blocks.isEmpty()) {
            int[] saved = (int[]) this.blocks.lastElement();
            this.blocks.removeElementAt(this.blocks.size() - 1);
            this.bg = saved[0];
            this.blockColor = saved[1];
        }
        this.emit(new Object[] { BLOCK, new Integer(this.bg) });
    }

    public final void newLine() {
        // The font travels with the break so an empty line can still take that font's height.
        this.emit(new Object[] { BREAK, new Integer(this.font()) });
    }

    public final void beginTable() {
        this.newLine();
    }

    public final void beginRow() {
        this.emit(new Object[] { BLOCK, new Integer(this.bg) });
    }

    public final void beginCell() {
        // A cell boundary adds 6 pixels of space unless at the start of a row.
        this.emit(new Object[] { GAP });
    }

    public final void endCell() {
        // Whitespace pending at the end of a cell is not carried into the next.
        this.space = false;
    }

    public final void endTable() {
        this.emit(new Object[] { BLOCK, new Integer(this.bg) });
    }

    public final void setBorder(int width, int style, int color) {
        // Zero or negative widths add nothing; a colour of -1 also falls back to grey 0x808080.
        if (width > 0) {
            // 65793: no colour came from the style rules
            this.emit(new Object[] { RULE, new int[] { width, style, color == 65793 || color == -1 ? 0x808080 : color } });
        }
    }

    public final void addAnchor(String name) {
        // The anchor's y is taken when the item is placed, so a relayout records the new position.
        this.emit(new Object[] { ANCHOR, name });
    }

    // ---- content

    public final void addText(char[] text, int linkIndex, int align) {
        this.pendingBytes += text.length;
        int shown = this.color;
        // Only link text still in the default colour gets the link default.
        if (linkIndex != -1 && shown == 0xA1FFFFFF) {
            shown = 0xA2FFFFFF;
        }
        // Font and colour are captured now, so later style changes do not touch this run.
        this.emit(new Object[] { TEXT, text, new int[] { this.font(), shown, linkIndex, align } });
    }

    public final int startLink(int a, int b, boolean c, boolean d, byte target, byte[] url) {
        return this.link(target, url);
    }

    public final int beginTag(int a, boolean b, boolean c, byte target, byte[] tag) {
        return this.link(target, tag);
    }

    /**
     * Appends a link record to outStream2: an int, a short and a byte all 0, the target byte, the
     * decoded URL and an empty string in modified UTF-8. Returns the record's start offset, which
     * callers use as the link index. Write errors are swallowed.
     */
    private int link(byte target, byte[] url) {
        ByteStream stream = this.source.outStream2;
        int offset = stream.size();
        try {
            DataOutputStream data = new DataOutputStream(stream);
            data.writeInt(0);
            data.writeShort(0);
            data.writeByte(0);
            data.writeByte(target);
            data.writeUTF(StringUtil.decode(url));
            data.writeUTF("");
        } catch (Exception e) {
        }
        return offset;
    }

    public final void addImage(byte[] src, int width, int height, boolean centered, int linkIndex, byte[] alt) {
        int key = this.imageKey(StringUtil.decode(src));
        // Cells in order: type 6, or 4 with sub 6 for a link; image key; declared width and height
        // negated; centred flag; link; no form entry (-1).
        this.emit(new Object[] { IMAGE, StringUtil.decode(alt), new int[] { linkIndex == -1 ? 6 : 4, linkIndex == -1 ? 0 : 6, key, -width, -height, centered ? 1 : 0, linkIndex, -1 } });
    }

    /**
     * Gives each call a new key into indexArray, mapping it to an image slot in images and
     * imageData; a URL seen before reuses its slot, so one entry serves all its uses. The tables
     * are created on the first call.
     */
    private int imageKey(String url) {
        ImageCache p = this.source;
        if (p.extraVector == null) {
            p.extraVector = new Vector();
            p.images = new Vector();
            p.imageData = new Vector();
            p.indexArray = new short[8];
            p.indexArrayB = new short[8];
        }
        int slot = p.images.size();
        for (int k = 0; k < p.extraVector.size(); ++k) {
            if (url.equals(p.extraVector.elementAt(k))) {
                slot = p.indexArray[k];
                break;
            }
        }
        // A new URL adds an empty slot to both vectors.
        if (slot == p.images.size()) {
            p.images.addElement(null);
            p.imageData.addElement(null);
        }
        int key = p.offsetCount;
        p.appendShort(slot);
        p.indexArray[key] = (short) slot;
        p.extraVector.addElement(url);
        return key;
    }

    public final int startForm(byte[] action, byte[] enctype, byte[] charset, byte method, byte b) {
        // The form is an entry with code 0: method as kind, action as name, charset as value,
        // enctype as params; its group is its own pendingList index, which its controls receive as
        // formIndex.
        ListEntry form = this.entry((byte) 0, method, -1, action, charset);
        form.params = enctype;
        form.group = this.source.pendingList.size() - 1;
        return form.group;
    }

    /**
     * Appends a new entry to source.pendingList; null name or value become empty arrays,
     * labelBytes shares the value array, and initial and current share one empty selection until
     * replaced.
     */
    private ListEntry entry(byte code, byte kind, int group, byte[] name, byte[] value) {
        ImageCache p = this.source;
        if (p.pendingList == null) {
            p.pendingList = new Vector();
        }
        ListEntry entry = new ListEntry();
        entry.code = code;
        entry.kind = kind;
        entry.group = group;
        entry.typeBytes = name == null ? new byte[0] : name;
        entry.value = value == null ? new byte[0] : value;
        entry.labelBytes = entry.value;
        entry.label = StringUtil.decode(entry.value);
        entry.initial = entry.current = new short[0];
        entry.params = new byte[8];
        p.pendingList.addElement(entry);
        return entry;
    }

    private void control(ListEntry entry, int w, int h) {
        // The entry was just appended, so size - 1 is its pendingList index.
        this.emit(new Object[] { CONTROL, entry, new int[] { this.source.pendingList.size() - 1, w, h } });
    }

    private int fieldHeight() {
        return StringUtil.lineHeight(this.font()) + 6;
    }

    /**
     * Two thirds of the usable width, at least 80 and at most the usable width: width 240 gives
     * 157, 100 gives 80, 60 gives 56.
     */
    private int fieldWidth() {
        int full = this.width - 2 * indent;
        return Math.min(full, Math.max(80, full * 2 / 3));
    }

    public final void addTextField(byte[] name, byte[] value, byte[] id, int a, int b, int maxLength, int subType, int formIndex, int c, boolean d, boolean e, boolean f) {
        String fieldName = StringUtil.decode(name);
        // These two names make a full-width field of kind -120 on a row of its own, with its value
        // as params and no length setup.
        boolean special = "ext:uip".equals(fieldName) || "keyword".equals(fieldName);
        ListEntry entry = this.entry((byte) 12, (byte) (special ? -120 : subType), formIndex, name, value);
        if (special) {
            entry.params = entry.value;
            this.control(entry, this.width, StringUtil.lineHeight(this.font()) + 14);
            return;
        }
        // Missing or huge limits become 4096; the limit is stored big-endian in params[2] and
        // params[3].
        if (maxLength <= 0 || maxLength > 32000) {
            maxLength = 4096;
        }
        entry.params[0] = (byte) (subType == 18 ? 3 : 1);
        entry.params[2] = (byte) (maxLength >> 8);
        entry.params[3] = (byte) maxLength;
        int h = this.fieldHeight();
        // subType 18 spans the usable width with room for three lines: a field height of 20 gives
        // 3 * 16 + 4 = 52.
        this.control(entry, subType == 18 ? this.width - 2 * indent : this.fieldWidth(), subType == 18 ? 3 * (h - 4) + 4 : h);
    }

    public final void addCheckbox(byte[] name, byte[] value, int formIndex, boolean checked, int kind, byte[] id, boolean a, boolean b) {
        // An empty value submits as "on"; the box takes the size of app image 20, or 12 by 12
        // without it.
        ListEntry entry = this.entry((byte) 12, (byte) kind, formIndex, name, value == null || value.length == 0 ? StringUtil.toBytes("on") : value);
        entry.checked = entry.defaultState = checked;
        Image icon = WebClient.app.loadImage(20);
        this.control(entry, icon == null ? 12 : icon.getWidth(), icon == null ? 12 : icon.getHeight());
    }

    public final void addButton(byte[] name, byte[] value, int formIndex, int kind, Object x, byte[] id) {
        ListEntry entry = this.entry((byte) 12, (byte) kind, formIndex, name, value);
        // caption keeps the given value, even blank; label falls back to labels entry 27 for kind
        // 5, else 26, and the width fits whichever text shows plus 16.
        entry.caption = entry.label;
        if (StringUtil.isBlank(entry.label)) {
            entry.label = WebClient.labels[kind == 5 ? 27 : 26];
        }
        String caption = StringUtil.isBlank(entry.caption) ? entry.label : entry.caption;
        this.control(entry, StringUtil.fontWidth(this.font(), caption) + 16, this.fieldHeight());
    }

    public final void addFileField(byte[] name, int formIndex, byte[] id) {
        ListEntry entry = this.entry((byte) 12, (byte) 6, formIndex, name, null);
        this.control(entry, this.fieldWidth(), this.fieldHeight());
    }

    public final void addHiddenField(byte[] name, byte[] value, int formIndex, byte[] id) {
        // Hidden fields only join pendingList; nothing is placed.
        this.entry((byte) 12, (byte) 7, formIndex, name, value);
    }

    public final void addImageField(int formIndex, byte[] name, byte[] id, byte[] url, byte[] alt, int width, int height, boolean b) {
        ListEntry entry = this.entry((byte) 12, (byte) 8, formIndex, name, null);
        int key = this.imageKey(StringUtil.decode(url));
        // Unlike addImage, the declared size stays positive and the last cell holds the entry's
        // index.
        this.emit(new Object[] { IMAGE, StringUtil.decode(alt), new int[] { 12, 8, key, width, height, 0, -1, this.source.pendingList.indexOf(entry) } });
    }

    public final void addSelect(byte[] name, byte[] id, boolean multiple, boolean b, int formIndex, int c, byte d, Vector options, int maxWidth) {
        ListEntry entry = this.entry((byte) 12, (byte) 14, formIndex, name, null);
        entry.options = options == null ? new Vector() : options;
        int n = entry.options.size();
        entry.params[0] = (byte) (multiple ? 1 : 0);
        // At least one cell, so a single select with no options still has current[0].
        entry.current = new short[Math.max(1, n)];
        int w = 40;
        // Walks options from last to first, so in a single select the lowest selected index is
        // written last and wins; a multiple select gets a 1 per selected option.
        for (int i = n - 1; i >= 0; --i) {
            Object[] option = (Object[]) entry.options.elementAt(i);
            if (((Boolean) option[2]).booleanValue()) {
                if (multiple) {
                    entry.current[i] = 1;
                } else {
                    entry.current[0] = (short) i;
                }
            }
            // Widest option text plus 34 pixels, at least 40.
            w = Math.max(w, StringUtil.fontWidth(this.font(), (String) option[0]) + 34);
        }
        // initial keeps its own copy of the starting selection.
        entry.initial = new short[entry.current.length];
        System.arraycopy(entry.current, 0, entry.initial, 0, entry.current.length);
        // Capped at maxWidth or 60, whichever is larger: widest text 100 gives w 134, and maxWidth
        // 0 caps it at 60.
        this.control(entry, Math.min(w, Math.max(maxWidth, 60)), this.fieldHeight());
    }

    // a row of an option list page: kind 30, or 31 with a check box
    public final void addListRow(String caption, boolean check, boolean checked) {
        ListEntry entry = this.entry((byte) 12, (byte) (check ? 31 : 30), -1, null, null);
        entry.options = new Vector();
        entry.options.addElement(new Object[] { caption, new Boolean(checked) });
        // Full usable width, at least 20 high; place gives each such row a line of its own.
        this.control(entry, this.width - 2 * indent, Math.max(this.fieldHeight(), 20));
    }

    // ---- flow

    private void emit(Object[] item) {
        // Items are recorded even before initLayout; once started each is also placed and the
        // counts published, so readers see the page grow item by item.
        this.script.addElement(item);
        if (this.started) {
            this.place(item);
            this.publish();
        }
    }

    private void place(Object[] item) {
        Object op = item[0];
        if (op == TEXT) {
            int[] a = (int[]) item[2];
            this.placeText((char[]) item[1], a[0], a[1], a[2], a[3]);
        } else if (op == IMAGE) {
            this.placeImage((String) item[1], (int[]) item[2]);
        } else if (op == CONTROL) {
            int[] a = (int[]) item[2];
            ListEntry entry = (ListEntry) item[1];
            // These kinds start on a fresh row; all but 18 also end it, so nothing shares their
            // line.
            if (entry.kind == -120 || entry.kind == 30 || entry.kind == 31 || entry.kind == 18) {
                this.breakRow();
            }
            int e = this.box(a[1], a[2]);
            // Controls are type 12 elements whose entry cell holds the pendingList index.
            this.element(e, 12, entry.kind, -1, a[0]);
            if (entry.kind == -120 || entry.kind == 30 || entry.kind == 31) {
                this.closeRow();
            }
        } else if (op == BREAK) {
            // An empty row takes the break font's line height so blank lines keep their size.
            if (!this.content) {
                this.rowHeight = StringUtil.lineHeight(((Integer) item[1]).intValue());
            }
            this.closeRow();
        } else if (op == BLOCK) {
            // The new background applies from the next row; the current row keeps the colour it
            // started with.
            this.breakRow();
            this.bg = ((Integer) item[1]).intValue();
        } else if (op == RULE) {
            int[] a = (int[]) item[1];
            this.breakRow();
            // The rule's width, style and colour form its record; it sits one pixel below the
            // previous row, spans the width from the margin with the rule width as thickness, and
            // adds a pixel under it.
            int offset = this.page.outStream.size();
            this.writeInts(a, 3);
            this.rowTop += 1;
            int e = this.box(this.width, a[0]);
            this.element(e, 27, 0, offset, -1);
            this.rowHeight += 1;
            this.closeRow();
        } else if (op == GAP) {
            if (this.x > indent) {
                this.x += 6;
            }
            this.space = false;
        } else if (op == ANCHOR) {
            // Maps "#name" to the y of the row being filled, stored in source even during a
            // scratch layout.
            this.source.resources.put("#" + item[1], new Integer(this.rowTop));
        }
    }

    /**
     * Splits text into words at any char up to space and places them on rows. A word run stays one
     * element across wraps, each wrap recording the char count so far in ends; centred text (align
     * 1) instead closes the element at each wrap so closeRow can shift every line. A word wider
     * than the row is cut to what fits, at least one char.
     */
    private void placeText(char[] text, int font, int color, int link, int align) {
        int lh = StringUtil.lineHeight(font);
        int sw = StringUtil.charWidth(font, ' ');
        int right = this.width - indent;
        StringBuffer chars = new StringBuffer();
        int[] ends = new int[8];
        int lines = 0, firstHeight = -1, startX = 0, startY = 0, e = -1;
        int i = 0;
        while (i < text.length) {
            if (text[i] <= ' ') {
                this.space = true;
                ++i;
                continue;
            }
            int j = i;
            while (j < text.length && text[j] > ' ') {
                ++j;
            }
            int ww = StringUtil.charsRangeWidth(font, text, i, j - i);
            // A pending space counts only after something on the row; at the row start it is
            // dropped.
            int gap = this.space && this.x > indent ? sw : 0;
            // Wraps only when the row is not empty, so an overlong word still starts at the
            // margin.
            if (this.x + gap + ww > right && this.x > indent) {
                if (e != -1 && align == 1) {
                    this.textElement(e, chars, null, 0, startX, startY, lh, font, color, link);
                    chars.setLength(0);
                    e = -1;
                } else if (e != -1) {
                    // Grows a step early so a cell is left for the final end added after the loop.
                    if (lines == ends.length - 1) {
                        int[] grown = new int[ends.length * 2];
                        System.arraycopy(ends, 0, grown, 0, lines);
                        ends = grown;
                    }
                    ends[lines++] = chars.length();
                    if (firstHeight == -1) {
                        // First line's height, which may exceed the line height when taller boxes
                        // share that row.
                        firstHeight = Math.max(this.rowHeight, lh);
                    }
                    this.rowHeight = Math.max(this.rowHeight, lh);
                }
                this.closeRow();
                // A wrapped element continues on the new row, so the row is marked as holding it.
                if (e != -1) {
                    this.rowFirst = e;
                    this.content = true;
                }
                gap = 0;
            }
            int fit = j;
            // Shrinks to the longest prefix that fits but keeps one char so the loop advances.
            while (this.x + gap + StringUtil.charsRangeWidth(font, text, i, fit - i) > right && fit - i > 1) {
                --fit;
            }
            // Its number is reserved and held in open so publish leaves it out until written.
            if (e == -1) {
                e = this.count++;
                this.open = e;
                startX = this.x + gap;
                startY = this.rowTop;
                this.started(e);
                lines = 0;
                firstHeight = -1;
            } else if (gap > 0) {
                // Words inside one element are joined by a single space whatever whitespace was
                // between them.
                chars.append(' ');
            }
            chars.append(text, i, fit - i);
            this.x += gap + StringUtil.charsRangeWidth(font, text, i, fit - i);
            this.rowRight = Math.max(this.rowRight, this.x);
            this.rowHeight = Math.max(this.rowHeight, lh);
            this.centered |= align == 1;
            this.space = false;
            if (fit < j) {
                // A cut word pushes x past the right edge so its rest wraps.
                this.x = right + 1;
            }
            i = fit;
        }
        if (e != -1) {
            // slot holds a count of the cells after it, each line's end in the joined text, then
            // the first line's height, or -1 when equal to the line height: lines ending at 12 and
            // 20 chars give {3, 12, 20, h}.
            if (lines > 0) {
                ends[lines++] = chars.length();
                int[] slot = new int[lines + 2];
                slot[0] = lines + 1;
                System.arraycopy(ends, 0, slot, 1, lines);
                slot[lines + 1] = firstHeight == lh ? -1 : firstHeight;
                this.textElement(e, chars, slot, lines, startX, startY, lh, font, color, link);
            } else {
                this.textElement(e, chars, null, 0, startX, startY, lh, font, color, link);
            }
        }
    }

    /**
     * Writes the record (link if any, colour twice, font, text index, slot index), adds the text
     * to texts and fills the element. Single-line text stores its box; multi-line text stores
     * start x, start y, end x and end row top all negated, with colorIndex set to the row where it
     * began.
     */
    private void textElement(int e, StringBuffer chars, int[] slot, int lines, int x, int y, int lh, int font, int color, int link) {
        ImageCache p = this.page;
        char[] value = StringUtil.toCharArray(chars);
        int offset = p.outStream.size();
        int slotIndex = 0;
        if (slot != null) {
            // lastSlot is the last slot in use
            slotIndex = ++p.lastSlot;
            // Slots start at 1 after the placeholder; the table doubles when full.
            if (slotIndex == p.slotValues.length) {
                Object[] grown = new Object[slotIndex * 2];
                System.arraycopy(p.slotValues, 0, grown, 0, slotIndex);
                p.slotValues = grown;
            }
            p.slotValues[slotIndex] = slot;
        }
        try {
            if (link != -1) {
                this.out.writeInt(link);
            }
            this.out.writeInt(color);
            this.out.writeInt(color);
            this.out.writeInt(font);
            this.out.writeInt(p.texts.size());
            this.out.writeShort(slotIndex);
        } catch (Exception ex) {
        }
        p.texts.addElement(value);
        this.ensure(e);
        if (slot == null) {
            this.element(e, link == -1 ? 0 : 4, 0, offset, -1);
            p.shortBufA[e] = (short) x;
            p.intBufA[e] = y;
            p.shortBufB[e] = (short) StringUtil.charsWidth(font, value);
            p.intBufB[e] = lh;
        } else {
            this.element(e, link == -1 ? 0 : 4, 0, offset, -1);
            p.shortBufA[e] = (short) -x;
            p.intBufA[e] = -y;
            p.shortBufB[e] = (short) -this.x;
            p.intBufB[e] = -this.rowTop;
            p.colorIndex[e] = (short) this.rowOf(y);
        }
        this.open = -1;
        // Completing the element ends the hold taken in placeText.
        this.finished = this.count;
    }

    /**
     * Sizes come from the decoded image when there is one, decoding stored bytes on demand; else
     * from positive declared sizes; else a placeholder as wide as the alt text in the title font
     * plus 20 (20 without alt), capped at the usable width, and max(line height + 4, 20) high.
     */
    private void placeImage(String alt, int[] a) {
        ImageCache p = this.source;
        int slot = p.indexArray[a[2]];
        int w = a[3], h = a[4], realW = -1, realH = -1;
        Image image = (Image) p.images.elementAt(slot);
        byte[] data = (byte[]) p.imageData.elementAt(slot);
        if (image == null && data != null) {
            try {
                // A decode failure leaves image null and falls back to the sizes.
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }
        }
        if (image != null) {
            w = realW = image.getWidth();
            h = realH = image.getHeight();
        } else if (w <= 0 || h <= 0) {
            int lh = StringUtil.lineHeight(this.font());
            w = Math.min(this.width - 2 * indent, StringUtil.isBlank(alt) ? 20 : StringUtil.fontWidth(WebClient.app.titleFont, alt) + 20);
            h = Math.max(lh + 4, 20);
        }
        int offset = this.page.outStream.size();
        try {
            // Linked images (type 4) put the link first, as text records do.
            if (a[0] == 4) {
                this.out.writeInt(a[6]);
            }
            this.out.writeInt(a[2]);
            this.out.writeUTF(alt);
        } catch (Exception e) {
        }
        if (a[5] == 1) {
            this.centered = true;
        }
        int e = this.box(w, h);
        this.element(e, a[0], a[1], offset, a[7]);
        // Set after element(), which resets both to -1; they stay -1 when no image was decoded.
        this.page.pivotWidths[e] = (short) realW;
        this.page.pivotHeights[e] = realH;
    }

    // places a box on the row, breaking the row when it does not fit
    private int box(int w, int h) {
        // A pending space adds one space width; an overflowing box starts a new row unless it is
        // first on its row, and each box advances x by its width plus one.
        if (this.space && this.x > indent) {
            this.x += StringUtil.charWidth(this.font(), ' ');
        }
        if (this.x + w > this.width - indent && this.x > indent) {
            this.closeRow();
        }
        int e = this.count++;
        this.started(e);
        this.ensure(e);
        this.page.shortBufA[e] = (short) this.x;
        this.page.intBufA[e] = this.rowTop;
        this.page.shortBufB[e] = (short) w;
        this.page.intBufB[e] = h;
        this.x += w + 1;
        this.rowRight = Math.max(this.rowRight, this.x);
        this.rowHeight = Math.max(this.rowHeight, h);
        this.space = false;
        this.finished = this.count;
        return e;
    }

    private void started(int e) {
        // The first element of a row fixes the row's first index and background.
        if (!this.content) {
            this.content = true;
            this.rowFirst = e;
            this.rowBg = this.bg;
        }
    }

    private void element(int e, int type, int sub, int offset, int entry) {
        ImageCache p = this.page;
        this.ensure(e);
        p.byteBufA[e] = (byte) type;
        p.byteBufB[e] = (byte) sub;
        p.intBufD[e] = offset;
        p.shortBufE[e] = (short) entry;
        // Each element records the row it was placed on.
        p.colorIndex[e] = (short) this.rows;
        p.pivotWidths[e] = -1;
        p.pivotHeights[e] = -1;
        p.sizeMarker = (short) e;
    }

    private void ensure(int e) {
        ImageCache p = this.page;
        // Elements are numbered one at a time, so one doubling makes e fit.
        if (e < p.byteBufA.length) {
            return;
        }
        int size = p.byteBufA.length * 2;
        p.ensureSlots(size);
        p.colorIndex = (short[]) grow(p.colorIndex, new short[size]);
        p.pivotWidths = (short[]) grow(p.pivotWidths, new short[size]);
        p.pivotHeights = (int[]) grow(p.pivotHeights, new int[size]);
    }

    private static Object grow(Object from, Object to) {
        // Copies the whole old array; the target must be at least as long.
        System.arraycopy(from, 0, to, 0, from instanceof short[] ? ((short[]) from).length : ((int[]) from).length);
        return to;
    }

    private void writeInts(int[] values, int n) {
        try {
            for (int i = 0; i < n; ++i) {
                this.out.writeInt(values[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Latest row whose top is at or above y: with tops {2, 20, 38}, y 25 gives row 1, and a y
     * above every row gives 0.
     */
    private int rowOf(int y) {
        ImageCache p = this.page;
        for (int r = this.rows - 1; r >= 0; --r) {
            if (p.offsetsA[r] <= y) {
                return r;
            }
        }
        return 0;
    }

    private void breakRow() {
        if (this.content) {
            this.closeRow();
        }
    }

    private void openRow() {
        this.x = indent;
        this.rowHeight = 0;
        this.rowRight = indent;
        this.rowFirst = -1;
        this.content = false;
        this.centered = false;
        this.space = false;
    }

    private void closeRow() {
        ImageCache p = this.page;
        if (this.centered) {
            // Shifts by half the free width: width 240 and rowRight 100 give (238 - 100) / 2 = 69.
            // Only elements with positive width starting at this row's top move, so multi-line
            // text stays put.
            int shift = (this.width - indent - this.rowRight) / 2;
            for (int e = this.rowFirst; shift > 0 && e >= 0 && e < this.count; ++e) {
                if (p.shortBufB[e] > 0 && p.intBufA[e] == this.rowTop) {
                    p.shortBufA[e] += shift;
                }
            }
        }
        int r = this.rows;
        // Keeps room for r + 1, which receives the next row's top.
        if (r + 2 > p.offsetsA.length) {
            p.growArrays(p.offsetsA.length * 2);
            p.rowColors = (int[]) grow(p.rowColors, new int[p.offsetsA.length]);
        }
        p.offsetsA[r] = this.rowTop;
        // An empty row points at the last element, or 0 when none exist.
        p.offsetsC[r] = (short) (this.rowFirst >= 0 ? this.rowFirst : Math.max(0, this.count - 1));
        // A row with content keeps the background it started with; an empty row takes the current
        // one.
        p.rowColors[r] = this.content ? this.rowBg : this.bg;
        // Even an empty row advances 1 pixel plus the gap.
        this.rowTop += Math.max(this.rowHeight, 1) + rowGap;
        p.offsetsA[r + 1] = this.rowTop;
        this.rows = r + 1;
        this.openRow();
    }

    private void publish() {
        ImageCache p = this.page;
        // Counts go to page; an element still being filled is excluded by using open as the count,
        // so readers see only complete elements.
        p.height = this.rowTop;
        p.minCapacity = (short) this.rows;
        p.sizeCount = (short) (this.open >= 0 ? this.open : this.finished);
    }
}
