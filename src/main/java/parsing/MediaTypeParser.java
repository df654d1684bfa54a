/*
 * Turns a Content-Type value into a MediaType. It matches type "/" subtype at the start of the
 * text, then reads the rest one parameter at a time, each match starting where the last one ended.
 * Any text that neither pattern accepts throws IllegalArgumentException.
 */
package parsing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import net.MediaType;

/** Parses a Content-Type header value such as "text/plain; charset=utf-8". */
public final class MediaTypeParser {
    private MediaTypeParser() {
    }

    /** @throws IllegalArgumentException when the text is not a well-formed media type. */
    public static MediaType parse(String text) {
        Matcher typeSubtype = MediaType.PATTERN.matcher(text);
        // lookingAt anchors the match at the start but, unlike matches, lets parameter text follow
        // the subtype.
        if (!typeSubtype.lookingAt()) {
            throw new IllegalArgumentException("No subtype found for: \"" + text + '"');
        }
        String type = typeSubtype.group(1).toLowerCase(Locale.US);
        String subtype = typeSubtype.group(2).toLowerCase(Locale.US);
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher parameter = MediaType.PARAMETER.matcher(text);
        // All text after the subtype must be used up by parameter matches. For "text/plain;
        // charset=utf-8", one pass consumes "; charset=utf-8" and its end is text.length(), so the
        // loop stops.
        for (int s = typeSubtype.end(); s < text.length(); s = parameter.end()) {
            parameter.region(s, text.length());
            if (!parameter.lookingAt()) {
                throw new IllegalArgumentException("Parameter is not formatted correctly: \""
                        + text.substring(s) + "\" for: \"" + text + '"');
            }
            String name = parameter.group(1);
            if (name == null) {
                // The continue still runs the loop update, so s moves past the bare ";".
                continue; // an empty parameter, as in "text/plain;"
            }
            // Group 2 holds an unquoted value and group 3 a quoted one without its quotes. A name
            // given twice keeps its last value.
            String value = parameter.group(2) != null ? parameter.group(2) : parameter.group(3);
            parameters.put(name.toLowerCase(Locale.US), value);
        }
        return new MediaType(type, subtype, Collections.unmodifiableMap(parameters));
    }
}
