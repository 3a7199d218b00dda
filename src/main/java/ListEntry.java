import java.util.Vector;

final class ListEntry {
    byte code, kind;
    int group;
    boolean checked, defaultState, actionable;
    // typeBytes is the control's name; value its submit value
    byte[] typeBytes, labelBytes, params, value;
    // the selection: the chosen option of a select, or one flag per option when it is multiple
    short[] initial, current;
    String label, caption;
    Vector options;
}
