/**
 * A plain holder with a single mutable name field and no behavior.
 */
final class Descriptor {
    String name;
}
