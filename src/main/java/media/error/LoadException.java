package media.error;

/** A failure while loading samples, kept by the sample queue set for its streams to rethrow. */
public class LoadException extends Exception {
    public LoadException(String message) {
        super(message);
    }
}
