package media.streaminfo;

import java.util.List;

/** One elementary stream of a program map: its pid, language, parsed descriptors and descriptor bytes. */
public final class EsInfo {
    public final String language;
    public final List descriptors;
    public final byte[] data;
    private final int pid;

    public EsInfo(int pid, String language, List descriptors, byte[] data) {
        this.pid = pid;
        this.language = language;
        this.descriptors = descriptors;
        this.data = data;
    }

    public int getPid() {
        return pid;
    }
}
