package media.ts;

import android.support.v4.media.session.t_2;

public final class Eac3Reader implements ElementaryStreamReader {
    public final t_2 captions;
    public final boolean allowNonIdrKeyframes;
    public final boolean detectAccessUnits;

    public Eac3Reader(t_2 captions, boolean allowNonIdrKeyframes, boolean detectAccessUnits) {
        this.captions = captions;
        this.allowNonIdrKeyframes = allowNonIdrKeyframes;
        this.detectAccessUnits = detectAccessUnits;
    }
}
