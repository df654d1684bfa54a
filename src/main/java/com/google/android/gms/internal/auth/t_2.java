package com.google.android.gms.internal.auth;

/** A keyed value built by its owner: kind 0 a Long, kind 1 a Boolean. */
public final class t_2 {
    public final Object owner;
    public final String key;
    public final Object value;
    public final int kind;

    public t_2(Object owner, String key, Object value, int kind) {
        this.owner = owner;
        this.key = key;
        this.value = value;
        this.kind = kind;
    }
}
