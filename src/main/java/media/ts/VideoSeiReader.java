/*
 * An elementary stream reader that only keeps the captions ValueHolder passed to it.
 */
package media.ts;

import app.transport.ValueHolder;

public final class VideoSeiReader implements ElementaryStreamReader {
    public final ValueHolder captions;

    public VideoSeiReader(ValueHolder captions) {
        this.captions = captions;
    }
}
