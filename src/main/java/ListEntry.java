import java.util.Vector;

final class ListEntry {
    byte code, kind;
    int group;
    boolean checked, defaultState, actionable;
    // typeBytes is the control's name; value its submit value
    byte[] typeBytes, labelBytes, initial, current, params, value;
    String label, caption;
    Vector options;
}
