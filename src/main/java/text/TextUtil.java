package text;

import java.text.Normalizer;

public final class TextUtil {
    private TextUtil() {
    }

    /** The name in Unicode normalization form C, so equal names give equal trace sections. */
    public static String normalize(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFC);
    }
}
