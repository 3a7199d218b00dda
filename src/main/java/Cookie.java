/**
 * Holds one cookie's attributes; toString gives its "name=value;" pair.
 */
final class Cookie {
    String domain, path, name, value;
    long expires, maxAgeExpires;

    public final String toString() {
        return this.name + "=" + this.value + ";";
    }
}
