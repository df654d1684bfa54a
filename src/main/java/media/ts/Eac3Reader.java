/*
 * An elementary stream reader that stores a captions ValueHolder and the allowNonIdrKeyframes and
 * detectAccessUnits settings, all fixed at construction, with no behavior of its own.
 */
package media.ts;

import app.transport.ValueHolder;

public final class Eac3Reader implements ElementaryStreamReader {
    public final ValueHolder captions;
    public final boolean allowNonIdrKeyframes;
    public final boolean detectAccessUnits;

    public Eac3Reader(ValueHolder captions, boolean allowNonIdrKeyframes, boolean detectAccessUnits) {
        this.captions = captions;
        this.allowNonIdrKeyframes = allowNonIdrKeyframes;
        this.detectAccessUnits = detectAccessUnits;
    }
}
