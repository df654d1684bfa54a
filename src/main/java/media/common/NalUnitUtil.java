package media.common;

public final class NalUnitUtil {
    /** No bytes. */
    public static final byte[] defaultData = new byte[0];

    private NalUnitUtil() {
    }
}
