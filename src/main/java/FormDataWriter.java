import java.util.Vector;

// The <ucf type= value=> values of a page, sent with its forms.
final class FormDataWriter {
    // each value: { type, value }
    Vector values = new Vector();

    final void addValue(String type, String value) {
        this.values.addElement(new String[] { type, value == null ? "" : value });
    }
}
