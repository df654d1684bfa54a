/*
 * An elementary stream reader that adds no fields or methods.
 */
package media.ts;

public final class AuxReader implements ElementaryStreamReader {
}
