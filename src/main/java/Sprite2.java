// An owner that takes the keys and soft keys of a page or a window (ImageCache.setHandler,
// NavigationController.setDialog).
class Sprite2 {
    Page rootPage;
    Command leftCommand, rightCommand, homeCommand;
    ImageCache imageCache;

    void setCommands(Command left, Command right) {
        this.leftCommand = left;
        this.rightCommand = right;
    }

    void handleKey(int key) {
        if (key == -6 || key == -7) {
            this.handleCommand(key == -6 ? this.leftCommand : this.rightCommand);
        }
    }

    void handleCommand(Command command) {
        if (command != null && command.code != -1 && command.code != -128) {
            WebClient.app.sendEvent((byte) command.code);
        }
    }
}
