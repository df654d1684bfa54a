/*
 * An elementary stream reader that stores a pid, an int kind, a language and a container MIME
 * type, all set once at construction.
 */
package media.ts;

public final class PesVideoReader implements ElementaryStreamReader {
    public final int pid;
    public final int kind;
    public final String language;
    public final String containerMimeType;

    public PesVideoReader(int pid, int kind, String language, String containerMimeType) {
        this.pid = pid;
        this.kind = kind;
        this.language = language;
        this.containerMimeType = containerMimeType;
    }
}
