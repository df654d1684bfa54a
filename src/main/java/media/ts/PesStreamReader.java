/*
 * An elementary stream reader that stores the language, pid and container MIME type it is created
 * with and defines no behavior.
 */
package media.ts;

public final class PesStreamReader implements ElementaryStreamReader {
    public final String language;
    public final int pid;
    public final String containerMimeType;

    public PesStreamReader(String language, int pid, String containerMimeType) {
        this.language = language;
        this.pid = pid;
        this.containerMimeType = containerMimeType;
    }
}
