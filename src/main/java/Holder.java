/**
 * Mutable holder for a string, an index starting at -1, a count and a payload.
 */
public final class Holder {
    public String value;
    public int index = -1;
    public int count = 0;
    public Object payload = null;

    public Holder(final String value) {
        this.value = value;
    }
}
