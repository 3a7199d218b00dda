/*
 * LCDUI List that stores its list type and remembers the first command added as its default.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class CommandList extends List {
    public Command defaultCommand = null;
    public int listType = 0;

    public CommandList(String title, int listType) {
        super(title, listType);
        this.listType = listType;
    }

    public final void addCommand(Command command) {
        super.addCommand( command );

        // Only the first added command becomes the default; later additions never replace it.
        if (defaultCommand == null) {
            defaultCommand = command;
        }
    }
}
