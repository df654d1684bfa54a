package media.hints;

/** A hint that can be waited on. */
public interface Awaitable {
    boolean await();
}
