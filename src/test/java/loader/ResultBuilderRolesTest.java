/*
 * Tests three separate uses of ResultBuilder, each chosen by its constructor. One joins visited
 * ints with a separator, and one builds a flag set that locks once built. The last reports
 * key-event handling to a shared record, which forwards the event to its host only after all
 * expected reports say unhandled.
 */
package loader;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import data.KeyEventHost;
import flags.FlagSet;
import ints.IntCollection;
import java.util.ArrayList;
import java.util.List;
import keys.KeyEventRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultBuilderRolesTest {
    @Test
    public void joinsVisitedInts() {
        StringBuilder sb = new StringBuilder();
        // The lambda visits 4 and then 7, and the builder writes ", " only between values, giving
        // "4, 7".
        IntCollection ints = v -> {
            v.visitInt(null, 4);
            v.visitInt(null, 7);
        };
        ints.forEachInt(new ResultBuilder(sb));
        assertEquals("4, 7", sb.toString());
    }

    @Test
    public void flagSetBuilderWorksOnlyUntilBuilt() {
        ResultBuilder b = new ResultBuilder();
        b.add(3);
        b.add(9);
        FlagSet set = b.build();
        assertTrue(set.flags.get(3) && set.flags.get(9));
        assertFalse(set.flags.get(4));
        // After build, both add and a second build throw.
        assertThrows(IllegalStateException.class, () -> b.add(1));
        assertThrows(IllegalStateException.class, b::build);
    }

    @Test
    public void unhandledKeyEventGoesToHostAfterLastReport() {
        List<KeyEvent> got = new ArrayList<>();
        KeyEventHost host = got::add;
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // The record expects two reports, so the event can reach the host only after the second
        // one.
        KeyEventRecord record = new KeyEventRecord(host, event, 2);
        ResultBuilder first = new ResultBuilder(record);
        first.onKeyEventHandled(false);
        // Each builder may report only once; a second report from the same builder throws.
        assertThrows(IllegalStateException.class, () -> first.onKeyEventHandled(false));
        assertTrue(got.isEmpty());
        new ResultBuilder(record).onKeyEventHandled(false);
        assertEquals(List.of(event), got);

        record = new KeyEventRecord(host, event, 2);
        // One handled report is enough to keep the event from the host, even though the other
        // report says unhandled.
        new ResultBuilder(record).onKeyEventHandled(true);
        new ResultBuilder(record).onKeyEventHandled(false);
        assertEquals(1, got.size());
    }
}
