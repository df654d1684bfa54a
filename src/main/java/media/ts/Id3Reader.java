/*
 * An elementary stream reader that stores its language, pid and maximum header size as given at
 * construction.
 */
package media.ts;

public final class Id3Reader implements ElementaryStreamReader {
    public final String language;
    public final int pid;
    public final int maxHeaderSize;

    public Id3Reader(String language, int pid, int maxHeaderSize) {
        this.language = language;
        this.pid = pid;
        this.maxHeaderSize = maxHeaderSize;
    }
}
