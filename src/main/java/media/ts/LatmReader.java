/*
 * An elementary stream reader that keeps only the language and pid it is given.
 */
package media.ts;

public final class LatmReader implements ElementaryStreamReader {
    public final String language;
    public final int pid;

    public LatmReader(String language, int pid) {
        this.language = language;
        this.pid = pid;
    }
}
