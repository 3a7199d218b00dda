/**
 * Mutable record holding label, text, kind, value and item data plus four references to other
 * Token objects; the constructor gives every field a starting value.
 */
public final class Token {
    short lastIndex, nextIndex;
    Token prev, next, parent, child;

    String label, text;
    byte kind, flags;
    Object value;
    Object[] items;
    int count;
    boolean visible;
    short startPos, endPos, width, height;

    public Token() {
        // Short and byte fields start at -1 rather than the default 0; count starts at 0 and
        // visible at true.
        this.lastIndex = this.nextIndex = -1;
        this.prev = this.next = this.parent = this.child = null;

        this.label = this.text = null;
        this.kind = this.flags = -1;
        this.value = null;
        this.items = null;

        this.count = 0;

        this.visible = true;

        this.startPos = this.endPos = this.width = this.height = -1;
    }
}
