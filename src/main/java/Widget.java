// A widget owner; paints the widget elements (-120) of its page.
class Widget extends Sprite2 {
    void refresh() {
        WebClient.app.refreshScreen();
    }

    static void paint(GraphicsPainter gp, ImageCache item, int index, AppController app) {
        gp.setColor(app.colors[40]);
        gp.drawFrame(item.shortBufA[index], item.intBufA[index], item.shortBufB[index], item.intBufB[index]);
    }
}
