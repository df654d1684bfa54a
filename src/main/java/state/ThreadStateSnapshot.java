package state;

/** Accumulator of ContextOperations' last fold kind; that fold only passes it along. */
public final class ThreadStateSnapshot {
}
