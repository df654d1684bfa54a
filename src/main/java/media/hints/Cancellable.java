package media.hints;

/** Marks a hint whose work may be cancelled. */
public interface Cancellable {
}
