/*
 * An elementary stream reader that only stores the pid, language, container MIME type and
 * exposeId3 setting it is created with.
 */
package media.ts;

public final class AdtsReader implements ElementaryStreamReader {
    public final int pid;
    public final String language;
    public final String containerMimeType;
    public final boolean exposeId3;

    public AdtsReader(int pid, String language, String containerMimeType, boolean exposeId3) {
        this.pid = pid;
        this.language = language;
        this.containerMimeType = containerMimeType;
        this.exposeId3 = exposeId3;
    }
}
