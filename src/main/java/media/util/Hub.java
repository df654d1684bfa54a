package media.util;

/** Sends envelopes on; handed in by the caller. */
public interface Hub {
    void captureEnvelope(byte[] envelope);
}
