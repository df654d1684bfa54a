package values;

/** A shared preset chosen by kind. Only kind 9 is built. */
public final class Preset {
    public final int kind;

    public Preset(int kind) {
        this.kind = kind;
    }
}
