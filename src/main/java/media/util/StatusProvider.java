package media.util;

/** Reports the connection status to the cached envelope sender. */
public interface StatusProvider {
}
