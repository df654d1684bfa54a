/*
 * Checks that the response body reports the length and source it was given and parses its content
 * type on each call. The type and subtype come out lowercased and quoted parameters lose their
 * quotes. A missing header, one with no subtype, or a parameter with no value gives null.
 */
package http;

import static org.junit.Assert.*;

import io.SourceBuffer;
import java.util.Map;
import net.MediaType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealResponseBodyTest {
    @Test
    public void givesLengthSourceAndParsedType() {
        SourceBuffer source = new SourceBuffer();
        RealResponseBody body = new RealResponseBody("Text/Plain; charset=utf-8; q=\"a b\"", 12, source);
        assertEquals(12, body.contentLength());
        assertSame(source, body.source());
        MediaType type = body.contentType();
        // A new MediaType is parsed on every call, so two calls yield different instances.
        assertNotSame(type, body.contentType());
        assertEquals("text", type.type);
        assertEquals("plain", type.subtype);
        assertEquals("utf-8", type.charset());
        assertEquals(Map.of("charset", "utf-8", "q", "a b"), type.parameters);
        assertNull(new RealResponseBody(null, 0, source).contentType());
        assertNull(new RealResponseBody("text", 0, source).contentType());
        assertNull(new RealResponseBody("text/plain; charset", 0, source).contentType());
    }
}
