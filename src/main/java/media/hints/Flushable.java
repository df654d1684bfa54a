package media.hints;

/** Marks a hint that waits for a flush. */
public interface Flushable {
}
