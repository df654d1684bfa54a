package loader;

/** A keyed value built by its owner: kind 0 a Long, kind 1 a Boolean. */
public final class KeyedValue {
    public final Object owner;
    public final String key;
    public final Object value;
    public final int kind;

    public KeyedValue(Object owner, String key, Object value, int kind) {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.kind = kind;
    }
}
