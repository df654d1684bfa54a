package media.holder;

import media.format.Format;

/** Receives the format when a read returns one. */
public final class FormatHolder {
    public Format format;
}
