package androidx.lifecycle;

/** Observer of a t_2 value. */
public interface u_2 {
    void h(Object value);
}
