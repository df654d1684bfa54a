package media.decoder;

/** Receives one sample: its bytes and presentation time. */
public class DecoderInputBuffer {
    public byte[] data;
    public long timeUs;
}
