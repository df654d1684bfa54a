/*
 * Five log severities, declared from DEBUG up to FATAL.
 */
package media.util;

public enum LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    FATAL
}
