// A form dialog owner; paints the dialog elements (-124..-122) of its page.
class FormSprite extends Sprite2 {
    boolean hasWideLayout() {
        return this.imageCache != null && this.imageCache.viewSize != null && this.imageCache.viewSize[0] > AppController.contentWidth;
    }

    void paintElement(byte type, GraphicsPainter gp, ImageCache item, int index) {
        gp.drawFrame(item.shortBufA[index], item.intBufA[index], item.shortBufB[index], item.intBufB[index]);
    }
}
