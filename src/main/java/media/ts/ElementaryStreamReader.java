package media.ts;

/** A reader for one elementary stream of a transport stream, as the reader factory hands it out. */
public interface ElementaryStreamReader {
}
