package media.ts;

import android.support.v4.media.session.t_2;

public final class VideoSeiReader implements ElementaryStreamReader {
    public final t_2 captions;

    public VideoSeiReader(t_2 captions) {
        this.captions = captions;
    }
}
