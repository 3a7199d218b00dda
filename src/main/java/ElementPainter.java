// Paints the custom elements (-121) of a page.
final class ElementPainter {
    static void paint(GraphicsPainter gp, ImageCache item, int index, int color, AppController app) {
        gp.setColor(color);
        gp.drawFrame(item.shortBufA[index], item.intBufA[index], item.shortBufB[index], item.intBufB[index]);
    }
}
