package app.transport;

import android.support.v4.media.session.t_2;

/** The backend a transport sends to and the extras that backend reads. */
public final class TransportContext {
    public final String backendName;
    public final byte[] extras;

    public TransportContext(String backendName, byte[] extras) {
        this.backendName = backendName;
        this.extras = extras;
    }

    public static t_2 builder() {
        return new t_2(0);
    }
}
