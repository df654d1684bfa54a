package media.util;

/** Writes messages at a level. */
public interface Logger {
    void log(LogLevel level, String message, Object... args);

    void logException(LogLevel level, String message, Throwable throwable);
}
