/** One declaration value: trimmed, without !important, lower-case unless it holds a url(). */
final class CssValue {
    final String text;

    CssValue(String text) {
        this.text = text;
    }
}
