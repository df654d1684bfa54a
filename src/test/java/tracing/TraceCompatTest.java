/*
 * Checks that truncate returns a 123-char name as the same instance and cuts a 200-char name to
 * 124 chars plus "...". It also checks that beginSection opens the NFC-normalized name.
 */
package tracing;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TraceCompatTest {
    @Test
    public void cutsLongNamesAndOpensNormalizedSection() {
        String a123 = "a".repeat(123);
        assertSame(a123, TraceCompat.truncate(a123));
        assertEquals("a".repeat(124) + "...", TraceCompat.truncate("a".repeat(200)));
        TraceCompat.beginSection("cafe\u0301");
        assertEquals("caf\u00e9", ShadowTrace.getCurrentSections().peek());
    }
}
