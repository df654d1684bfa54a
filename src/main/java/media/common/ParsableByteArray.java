/*
 * Reads bytes front to back from one array: every read or skip moves position forward by the bytes
 * used, and bytesLeft is the array length minus position.
 */
package media.common;

import java.nio.charset.Charset;

/** Bytes read front to back from a position. */
public final class ParsableByteArray {
    public byte[] data;
    public int position;

    public ParsableByteArray(int size) {
        this(new byte[size]);
    }

    public ParsableByteArray(byte[] data) {
        this.data = data;
    }

    public int bytesLeft() {
        return data.length - position;
    }

    public int readUnsignedByte() {
        // Masking with 0xFF gives a value from 0 to 255, e.g. byte -1 reads as 255.
        return data[position++] & 0xFF;
    }

    public String readString(int length, Charset charset) {
        String s = new String(data, position, length, charset);
        position += length;
        return s;
    }

    public void skipBytes(int count) {
        position += count;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
