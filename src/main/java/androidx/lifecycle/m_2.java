package androidx.lifecycle;

/** The owner an observer of a t_2 is registered for. */
public interface m_2 {
}
