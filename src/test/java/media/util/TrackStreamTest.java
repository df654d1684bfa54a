/*
 * Exercises TrackStream in the roles its constructors set up: a sample stream over one queue of a
 * SampleQueueSet, a growable long list, a reader factory that also parses caption formats, a
 * variable-length integer reader, and an object serializer with depth and cycle limits. Each test
 * builds its own inputs by hand and asserts the exact return codes, sizes and output shapes.
 */
package media.util;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.atomic.AtomicIntegerArray;
import media.decoder.DecoderInputBuffer;
import media.error.LoadException;
import media.extractor.ExtractorInput;
import media.format.Format;
import media.format.FormatBuilder;
import media.holder.FormatHolder;
import media.sample.SampleQueue;
import media.sample.SampleStream;
import media.source.SampleQueueEntry;
import media.source.SampleQueueSet;
import media.streaminfo.EsInfo;
import media.ts.*;
import org.junit.Test;

public class TrackStreamTest {
    @Test
    public void sampleStreamReadsItsQueueUntilClosed() throws Exception {
        SampleQueueSet set = new SampleQueueSet();
        SampleQueue waiting = new SampleQueue();
        waiting.append(0, new byte[] {9});
        SampleQueue q = new SampleQueue();
        Format f = new Format(new FormatBuilder());
        q.format(f);
        for (int t = 0; t < 3; t++) q.append(t * 10, new byte[] {(byte) t});
        // Queue 0's entry is flagged true and that stream is not ready even though it holds a
        // sample. Queue 1 is flagged false and is the one read below.
        set.queues.add(new SampleQueueEntry(waiting, true));
        set.queues.add(new SampleQueueEntry(q, false));
        assertFalse(new TrackStream(0, set).isReady());
        SampleStream s = new TrackStream(1, set);
        DecoderInputBuffer b = new DecoderInputBuffer();
        FormatHolder h = new FormatHolder();
        assertTrue(s.isReady());
        // -5 is the format-read code: the first read hands over the queue's format in the holder
        // before any sample is returned.
        assertEquals(-5, s.readData(b, h, 0));
        assertSame(f, h.format);
        // -4 is a sample read; the buffer receives the first sample, whose byte is 0.
        assertEquals(-4, s.readData(b, h, 0));
        assertEquals(0, b.data[0]);
        // The samples sit at 0, 10 and 20. After the one at 0 has been read, skipping to 15 passes
        // only the one at 10, so the skip returns 1 and the next read gives time 20.
        assertEquals(1, s.skipData(15));
        assertEquals(-4, s.readData(b, h, 0));
        assertEquals(20, b.timeUs);
        // -3 means there is nothing to read, because the queue is drained.
        assertEquals(-3, s.readData(b, h, 0));
        // No error has been set yet, so this call returns normally.
        s.maybeThrowError();
        set.error = new LoadException("boom");
        try {
            s.maybeThrowError();
            fail();
        } catch (LoadException e) {
            // The set's stored exception object itself is rethrown, not a wrapper around it.
            assertSame(set.error, e);
        }
        q.append(30, new byte[1]);
        // Once the set is closed, a newly appended sample is neither read nor skipped, and the
        // stream reports not ready.
        set.closed = true;
        assertEquals(-3, s.readData(b, h, 0));
        assertEquals(-3, s.skipData(99));
        assertFalse(s.isReady());
    }

    @Test
    public void longListGrowsAndChecksBounds() {
        // With the (int, byte) constructor the instance is a long list. After 33 adds the backing
        // array has 64 slots.
        TrackStream l = new TrackStream(2, (byte) 0);
        for (int i = 0; i < 33; i++) l.addLong(i);
        assertEquals(64, ((long[]) l.data).length);
        assertEquals(32, l.getLong(32));
        // The capacity is 32. Adding 30 fits. Adding 50 more needs 80, which is more than doubling
        // to 64 would give, so the array becomes exactly 80.
        TrackStream m = new TrackStream(32, 2);
        m.addLongs(new long[30]);
        m.addLongs(new long[50]);
        assertEquals(80, ((long[]) m.data).length);
        assertEquals(80, m.size);
        try {
            // Valid indices run from 0 to size-1, and the exception message reports both the index
            // and the size.
            m.getLong(80);
            fail();
        } catch (IndexOutOfBoundsException e) {
            assertEquals("Invalid index 80, size is 80", e.getMessage());
        }
    }

    @Test
    public void readerFactoryPicksReadersAndCaptionFormats() {
        byte[] d = {0x0A, 1, 0, (byte) 0x86, 13, 2, 'e', 'n', 'g', 0x05, 0, 0, 'f', 'r', 'a', (byte) 0x83, 0x40, 0};
        EsInfo es = new EsInfo(7, "eng", List.of("sub"), d);
        TrackStream f = new TrackStream(new ArrayList<>(), 0);
        // With flags 0 the caption formats come from the descriptor bytes. The first is 608 on
        // channel 1 with no init data; the second is 708 with id fra, channel 3 and one init-data
        // entry.
        List<Format> caps = f.parseCaptionFormats(es);
        assertEquals(2, caps.size());
        Format a = caps.get(0), c = caps.get(1);
        assertEquals("application/cea-608", a.sampleMimeType);
        assertEquals(1, a.accessibilityChannel);
        assertNull(a.initializationData);
        assertEquals("fra", c.id);
        assertEquals("application/cea-708", c.sampleMimeType);
        assertEquals(3, c.accessibilityChannel);
        assertArrayEquals(new byte[] {1}, (byte[]) c.initializationData.get(0));
        List<Format> stored = List.of(a);
        // With flag 32 the descriptors are ignored, and the list given to the constructor is
        // returned as the very same instance.
        assertSame(stored, new TrackStream(stored, 32).parseCaptionFormats(es));

        // Readers come wrapped in a WrappedReader, and this one takes its pid and language from
        // the EsInfo.
        AdtsReader adts = (AdtsReader) ((WrappedReader) f.createStreamReader(15, es)).reader;
        assertEquals(7, adts.pid);
        assertEquals("eng", adts.language);
        // Stream type 128 gets a passthrough reader whose spec carries both caption formats parsed
        // above.
        assertEquals(2, ((PassthroughReader) ((WrappedReader) f.createStreamReader(128, es)).reader).spec.formats.size());
        assertEquals(List.of("sub"), ((PesSectionReader) ((WrappedReader) f.createStreamReader(89, es)).reader).descriptors);
        assertEquals(1, ((PesVideoReader) ((WrappedReader) f.createStreamReader(172, es)).reader).kind);
        assertEquals(5408, ((Id3Reader) ((WrappedReader) f.createStreamReader(139, es)).reader).maxHeaderSize);
        // Flags 9 turn on both allowNonIdrKeyframes and detectAccessUnits in the reader made for
        // type 27.
        Eac3Reader h264 = (Eac3Reader) ((WrappedReader) new TrackStream(caps, 9).createStreamReader(27, es)).reader;
        assertTrue(h264.allowNonIdrKeyframes && h264.detectAccessUnits);
        // Type 134 is returned unwrapped, as a section reader for application/x-scte35.
        assertEquals("application/x-scte35", ((SectionMetadataReader) f.createStreamReader(134, es)).spec.mimeType);
        // Type 130 yields no reader unless flag 64 is set; with that flag it yields a wrapped
        // Id3Reader.
        assertNull(f.createStreamReader(130, es));
        assertTrue(((WrappedReader) new TrackStream(caps, 64).createStreamReader(130, es)).reader instanceof Id3Reader);
        // With flags 2|4|16, each of types 15, 17, 27 and 134 yields null, and so does the unknown
        // type 999.
        TrackStream off = new TrackStream(caps, 2 | 4 | 16);
        for (int t : new int[] {15, 17, 27, 134, 999}) assertNull(off.createStreamReader(t, es));
    }

    @Test
    public void varintReadsValueAndCountsBytes() {
        byte[] src = {0x41, 5, 1, 1, 2, 3, 4, 5, 6, 7, 0};
        int[] pos = {0};
        // The fake input copies straight from src and advances pos, and it always returns true.
        ExtractorInput in = (t, o, n, end) -> {
            System.arraycopy(src, pos[0], t, o, n);
            pos[0] += n;
            return true;
        };
        TrackStream v = new TrackStream(0, (byte) 0);
        // The first two reads consume 10 bytes between them, which size reports. That leaves only
        // the final 0 byte, which reads as Long.MIN_VALUE.
        assertEquals(261, v.readVarint(in));
        assertEquals(0x01020304050607L, v.readVarint(in));
        assertEquals(10, v.size);
        assertEquals(Long.MIN_VALUE, v.readVarint(in));
    }

    /**
     * next lets a node point to itself for the cycle check. The transient t and static s are
     * expected to be left out of the serialized map.
     */
    static class Node {
        Node next;
        int v = 1;
        transient int t = 2;
        static int s = 3;
    }

    @Test
    public void serializerGivesPlainValuesAndGuardsCyclesAndDepth() {
        List<String> log = new ArrayList<>();
        Logger lg = new Logger() {
            public void log(LogLevel l, String m, Object... a) { log.add(m); }
            public void logException(LogLevel l, String m, Throwable t) { log.add(m); }
        };
        // With the (int, int) constructor the instance is a serializer. Its depth limit cuts the
        // four-level nested list further down at the third level.
        TrackStream s = new TrackStream(3, 0);
        Node n = new Node();
        n.next = n;
        Object plain = new Object();
        Map<String, Object> in = new HashMap<>();
        in.put("z", null);
        in.put("c", 'x');
        in.put("l", Locale.US);
        in.put("e", LogLevel.INFO);
        in.put("ai", new AtomicIntegerArray(new int[] {1, 2}));
        in.put("a", new Object[] {1, "s"});
        in.put("set", Set.of(true));
        in.put("cal", new GregorianCalendar(2024, 1, 3, 4, 5, 6));
        in.put("n", n);
        in.put("o", plain);
        Map<String, Object> out = (Map<String, Object>) s.serialize(lg, in);
        // A null value keeps its key in the output map.
        assertTrue(out.containsKey("z") && out.get("z") == null);
        assertEquals("x", out.get("c"));
        assertEquals("en_US", out.get("l"));
        assertEquals("INFO", out.get("e"));
        assertEquals(List.of(1, 2), out.get("ai"));
        assertEquals(List.of(1, "s"), out.get("a"));
        assertEquals(List.of(true), out.get("set"));
        // The calendar becomes a map of its fields. month is 1 as passed to GregorianCalendar,
        // whose months count from 0.
        assertEquals(Map.of("year", 2024, "month", 1, "dayOfMonth", 3, "hourOfDay", 4, "minute", 5, "second", 6),
                out.get("cal"));
        // The self-reference in next is replaced by the node's toString, and t and s are absent
        // from the map.
        assertEquals(Map.of("v", 1, "next", n.toString()), out.get("n"));
        assertEquals(plain.toString(), out.get("o"));
        assertTrue(log.contains("Cyclic reference detected. Calling toString() on object."));
        // Of the four nested lists, three stay lists, and the innermost one, past the depth limit,
        // becomes its toString, "[1]".
        assertEquals(List.of(List.of(List.of("[1]"))), s.serialize(lg, List.of(List.of(List.of(List.of(1))))));
        assertTrue(log.contains("Max depth exceeded. Calling toString() on object."));
        assertEquals(List.of(1, 2), s.serialize(lg, new int[] {1, 2}));
        assertEquals(Map.of("b", List.of((byte) 7)), s.serialize(lg, Map.of("b", new byte[] {7})));
        // A collection whose iterator throws serializes to null and logs the throwing sub-path
        // message.
        assertNull(s.serialize(lg, new AbstractCollection<Object>() {
            public Iterator<Object> iterator() { throw new IllegalStateException(); }
            public int size() { return 1; }
        }));
        assertTrue(log.contains("Not serializing object due to throwing sub-path."));
        // The set that tracks visited objects for cycle detection is empty again once the calls
        // return.
        assertTrue(((Set) s.data).isEmpty());
    }
}
