/*
 * A ResponseBody over an existing SourceBuffer that stores the raw Content-Type string and a
 * length as given. contentType parses the string on each call, and a missing or unparseable value
 * gives null.
 */
package http;

import io.BufferedSource;
import io.SourceBuffer;

import net.MediaType;
import net.ResponseBody;

import parsing.MediaTypeParser;

public final class RealResponseBody extends ResponseBody {
    public final String contentType;
    /**
     * Returned as given; it is not checked against the bytes in source.
     */
    public final long contentLength;
    public final SourceBuffer source;

    public RealResponseBody(String contentTypeString, long contentLength, SourceBuffer source) {
        this.contentType = contentTypeString;
        this.contentLength = contentLength;
        this.source = source;
    }

    @Override
    public final long contentLength() {
        return this.contentLength;
    }

    @Override
    public final MediaType contentType() {
        // Parsed again on every call; the result is not cached.
        MediaType value;
        String contentTypeString = this.contentType;
        if (contentTypeString != null) {
            try {
                value = MediaTypeParser.parse(contentTypeString);
            } catch (IllegalArgumentException e) {
                // A content type that cannot be parsed gives no media type.
                value = null;
            }
        } else {
            value = null;
        }
        return value;
    }

    @Override
    public final BufferedSource source() {
        // Every call returns the same SourceBuffer instance rather than a new one.
        return this.source;
    }
}
