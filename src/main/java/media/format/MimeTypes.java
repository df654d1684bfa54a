package media.format;

import java.util.Locale;

public final class MimeTypes {
    private MimeTypes() {
    }

    /** MIME types compare case-insensitively, so they are kept in lower case. */
    public static String normalize(String mimeType) {
        return mimeType == null ? null : mimeType.trim().toLowerCase(Locale.ROOT);
    }
}
