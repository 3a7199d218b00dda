/**
 * An LCDUI command at priority 1 that carries an integer event code.
 */
public class Command extends javax.microedition.lcdui.Command {
    public int code;

    public Command(String label, int commandType, int code) {
        super(label, commandType, 1);
        this.code = code;
    }
}
