package timing;

/** The system clock, shared by every rate limiter. */
public final class SystemTimeProvider {
    public static final SystemTimeProvider INSTANCE = new SystemTimeProvider();
}
