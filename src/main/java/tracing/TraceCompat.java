package tracing;

import android.os.Trace;

import text.TextUtil;

public abstract class TraceCompat implements AutoCloseable {

    // Names of 124 characters or more are cut and marked with "...".
    public static String truncate(final String name) {
        if (name.length() < 124) {
            return name;
        }
        // For example, a 200-character name becomes its first 124 characters plus "...", 127 in
        // all. A 123-character name is returned unchanged.
        return name.substring(0, 124) + "...";
    }

    public static void beginSection(String name) {

        // Trace.beginSection receives the truncated, normalized name.
        Trace.beginSection(TextUtil.normalize(truncate(name)));
    }
}
