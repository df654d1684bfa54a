/*
 * Wraps an untyped data slot and an int slot whose meaning depends on the constructor used. Over a
 * SampleQueueSet with size as a queue index, it serves one track's samples. Over a long array it
 * is a growable list, and over a list of formats with size as a flag mask it builds
 * elementary-stream readers. Over an 8-byte scratch buffer it reads varints and counts the bytes
 * consumed, and over a HashSet with size as a depth limit it turns objects into lists, maps and
 * plain values. Methods cast data without checks, so each works only with the matching
 * construction.
 */
package media.util;

import app.transport.ValueHolder;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;
import media.common.ParsableByteArray;
import media.decoder.DecoderInputBuffer;
import media.error.LoadException;
import media.extractor.ExtractorInput;
import media.format.Format;
import media.format.FormatBuilder;
import media.format.MimeTypes;
import media.holder.FormatHolder;
import media.sample.SampleQueue;
import media.sample.SampleStream;
import media.serial.CalendarUtil;
import media.source.SampleQueueEntry;
import media.source.SampleQueueSet;
import media.spec.StreamFormatSpec;
import media.streaminfo.EsInfo;
import media.text.StringUtil;
import media.ts.AdtsReader;
import media.ts.AuxReader;
import media.ts.Eac3Reader;
import media.ts.ElementaryStreamReader;
import media.ts.Id3Reader;
import media.ts.LatmReader;
import media.ts.PassthroughReader;
import media.ts.PesSectionReader;
import media.ts.PesStreamReader;
import media.ts.PesVideoReader;
import media.ts.SectionMetadataReader;
import media.ts.VideoSeiReader;
import media.ts.VideoUserDataReader;
import media.ts.WrappedReader;

/**
 * Multi-purpose holder whose role depends on how it is constructed: a sample stream over one
 * queue, a growable list of longs, a stream reader factory, a varint reader or a reflective
 * serializer.
 */
public final class TrackStream implements SampleStream {
    /**
     * Stores both slots as given: with a SampleQueueSet the int picks the queue, and with a List
     * it is the flag mask read by hasFlag.
     */
    public TrackStream(int size, Object data) { this.size = size; this.data = data; }
    /**
     * Backing object of the current role; each method casts it to the type it expects, so a
     * mismatch raises ClassCastException.
     */
    public Object data;

    @Override
    public final void maybeThrowError() {
        // Throws any load error recorded on the queue set; rethrow lets the checked LoadException
        // escape without a throws clause, because its generic cast is erased.
        try {
            LoadException error = ((SampleQueueSet) data).error;
            if (error != null) {
                throw error;
            }
        } catch (Throwable t) {
            // rethrow always throws, so nothing is returned; the throw keyword only satisfies the
            // compiler.
            throw rethrow(t);
        }
    }

    @Override
    public int readData(DecoderInputBuffer buffer, FormatHolder formatHolder, int readFlags) {
        SampleQueueSet sampleQueues = ((SampleQueueSet) data);
        int queueIdx = size;
        // Once the set is closed, every read short-circuits with -3 without touching the queue.
        if (sampleQueues.closed) {
            return -3;
        }
        SampleQueueEntry entry = ((SampleQueueEntry) sampleQueues.queues.get(queueIdx));

        // The entry's upstreamFormatRequired flag is passed along so the queue decides whether
        // format information must be delivered.
        return entry.queue.read(buffer, formatHolder, readFlags, entry.upstreamFormatRequired);
    }

    @Override
    public int skipData(long positionUs) {
        SampleQueueSet sampleQueues = ((SampleQueueSet) data);
        int queueIdx = size;
        if (sampleQueues.closed) {
            return -3;
        }
        SampleQueueEntry entry = ((SampleQueueEntry) sampleQueues.queues.get(queueIdx));
        SampleQueue queue = entry.queue;
        // Counts the samples up to positionUs, then advances by exactly that count; both calls are
        // needed or the read position would not move.
        int skipCount = queue.skip(positionUs, entry.upstreamFormatRequired);
        queue.advance(skipCount);
        return skipCount;
    }

    @Override
    public boolean isReady() {
        SampleQueueSet sampleQueues = ((SampleQueueSet) data);
        int queueIdx = size;

        // A closed set is never ready, whatever samples are buffered.
        if (sampleQueues.closed) {
            return false;
        }

        SampleQueueEntry entry = ((SampleQueueEntry) sampleQueues.queues.get(queueIdx));
        return entry.queue.isReady(entry.upstreamFormatRequired);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Queue index, logical length of the long list, flag mask, running varint byte count, or
     * serialization depth limit, depending on the role.
     */
    public int size;

    public TrackStream(Object data, int size) {
        this.data = data;
        this.size = size;
    }

    public TrackStream(int kind, byte mode) {
        // Kind 2 builds a long list with capacity 32; any other kind builds an 8-byte scratch
        // buffer for readVarint.
        initWithKind(kind, mode);
    }

    private void initWithKind(int kind, byte mode) {
        switch (kind) {
            case 2:
                initWithCount(32, 2);
                break;
            default:
                data = new ParsableByteArray(8);
                break;
        }
    }

    public TrackStream(int count, int mode) {
        initWithCount(count, mode);
    }

    public TrackStream() {
    }

    private void initWithCount(int count, int mode) {
        // Mode 2 allocates a long array of capacity count and leaves size at zero as the list
        // length; any other mode creates the empty visiting set for serialize, with count as its
        // depth limit.
        switch (mode) {
            case 2:
                data = new long[count];
                break;
            default:
                data = new HashSet();
                this.size = count;
                break;
        }
    }

    public void addLong(long value) {
        long[] values = (long[]) data;
        // Doubles capacity when full, e.g. the 33rd value in a 32-slot array grows it to 64 before
        // storing at index 32.
        if (size == values.length) {
            data = Arrays.copyOf(values, size * 2);
        }
        ((long[]) data)[size++] = value;
    }

    public void addLongs(long[] longs) {
        final int newSize = size + longs.length;
        long[] values = (long[]) data;
        if (newSize > values.length) {
            // Grows to at least the needed size: with 30 of 32 slots used, adding 10 gives newSize
            // 40 and capacity max(64, 40) = 64.
            data = Arrays.copyOf(values, Math.max(values.length * 2, newSize));
        }
        System.arraycopy(longs, 0, (long[]) data, size, longs.length);
        size = newSize;
    }

    public long getLong(int index) {
        // Checks against the logical size, not the array length, so spare capacity past the last
        // added value is never returned.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
        }
        return ((long[]) data)[index];
    }

    public List parseCaptionFormats(EsInfo esInfo) {
        List formats = (List) data;
        // With flag 32 set, the preset list from data is returned and the descriptors are not
        // parsed.
        if (hasFlag(32)) {
            return formats;
        }
        // This local buffer shadows the data field for the rest of the method.
        ParsableByteArray data = new ParsableByteArray(((byte[]) esInfo.data));
        while (data.bytesLeft() > 0) {
            int descriptorTag = data.readUnsignedByte();
            int descriptorLength = data.readUnsignedByte();
            // Computed after reading tag and length, so it points just past this descriptor's
            // payload; seeking there skips unknown descriptors and any unread bytes.
            int nextDescriptorPosition = data.position + descriptorLength;
            if (descriptorTag == 0x86 /* caption_service_descriptor */) {
                // A caption descriptor replaces the list rather than adding to it, so a later
                // descriptor with the same tag discards the formats from an earlier one.
                formats = new ArrayList();
                // Only the low five bits count services, so at most 31 entries follow, each six
                // bytes: three language bytes, a service tag, a metadata byte and one skipped
                // byte.
                int numberOfServices = data.readUnsignedByte() & 0x1F;
                for (int i = 0; i < numberOfServices; i++) {
                    String language = data.readString(3, StandardCharsets.UTF_8);
                    int captionServiceTag = data.readUnsignedByte();
                    // Example: service tag 0x85 has the top bit set, so it maps to cea-708 with
                    // channel 0x85 & 0x3F = 5; tag 0x05 maps to cea-608 on channel 1.
                    boolean isDigital = (captionServiceTag & 0x80) != 0;
                    int accessibilityChannel;
                    String mimeType;
                    if (isDigital) {
                        mimeType = "application/cea-708";
                        accessibilityChannel = captionServiceTag & 0x3F;
                    } else {
                        mimeType = "application/cea-608";
                        accessibilityChannel = 1;
                    }
                    byte captionServiceMetadata = (byte) data.readUnsignedByte();
                    data.skipBytes(1);
                    List initData = null;
                    if (isDigital) {
                        // Digital services get one byte of initialization data: 1 when bit 0x40 of
                        // the metadata byte is set, else 0.
                        boolean isEasyReader = (captionServiceMetadata & 0x40) != 0;
                        initData = Collections.singletonList(isEasyReader ? new byte[] {1} : new byte[] {0});
                    }
                    FormatBuilder builder = new FormatBuilder();
                    builder.sampleMimeType = MimeTypes.normalize(mimeType);
                    // The three-byte language code is stored as the format id.
                    builder.id = language;
                    builder.accessibilityChannel = accessibilityChannel;
                    builder.initializationData = initData;
                    formats.add(new Format(builder));
                }
            }
            data.setPosition(nextDescriptorPosition);
        }
        // Without a caption descriptor, the preset list from data is returned unchanged.
        return formats;
    }

    public boolean hasFlag(int flag) {
        // With size 6, hasFlag(2) and hasFlag(4) are true and hasFlag(1) is false.
        return (flag & size) != 0;
    }

    public ElementaryStreamReader createStreamReader(int streamType, EsInfo esInfo) {
        String language = esInfo.language;

        // Unlisted stream types yield null, as do types switched off by a flag; caption formats
        // are parsed from esInfo on each call.
        switch (streamType) {
            case 2:
            case 128:
                return new WrappedReader(new PassthroughReader(
                        new StreamFormatSpec(parseCaptionFormats(esInfo)), "video/mp2t"));
            case 3:
            case 4:
                return new WrappedReader(new PesStreamReader(language, esInfo.getPid(), "video/mp2t"));
            case 15:
                // Flag 2 suppresses this type and type 17 below.
                if (hasFlag(2)) {
                    return null;
                }
                return new WrappedReader(new AdtsReader(esInfo.getPid(), language, "video/mp2t", false));
            case 16:
                return new WrappedReader(
                        new VideoUserDataReader(new StreamFormatSpec(parseCaptionFormats(esInfo))));
            case 17:
                if (hasFlag(2)) {
                    return null;
                }
                return new WrappedReader(
                        new LatmReader(language, esInfo.getPid()));
            case 21:
                return new WrappedReader(new PesSectionReader());
            case 27:
                // Flag 4 suppresses this type; flags 1 and 8 are passed to the reader as booleans.
                if (hasFlag(4)) {
                    return null;
                }
                return new WrappedReader(
                        new Eac3Reader(
                                new ValueHolder(parseCaptionFormats(esInfo)),
                                hasFlag(1),
                                hasFlag(8)));
            case 36:
                return new WrappedReader(new VideoSeiReader(new ValueHolder(parseCaptionFormats(esInfo))));
            case 45:
                return new WrappedReader(new AuxReader());
            case 89:
                return new WrappedReader(
                        new PesSectionReader((List) esInfo.descriptors));
            case 129:
            case 135:
                return new WrappedReader(
                        new PesVideoReader(
                                esInfo.getPid(), 0, language, "video/mp2t"));
            case 130:
                // Type 130 is handled only when flag 64 is set, and then it gets the same reader
                // as 136 and 138.
                if (!hasFlag(64)) {
                    return null;
                }
            // intended fallthrough
            case 136:
            case 138:
                return new WrappedReader(
                        new Id3Reader(language, esInfo.getPid(), 4096));
            case 139:
                return new WrappedReader(
                        new Id3Reader(language, esInfo.getPid(), 5408));
            case 134:
                // Flag 16 suppresses this type.
                if (hasFlag(16)) {
                    return null;
                }
                // Unlike most cases this reader is returned without a WrappedReader; type 257
                // below does the same.
                return new SectionMetadataReader(new StreamFormatSpec("application/x-scte35"));
            case 172:
                return new WrappedReader(
                        new PesVideoReader(
                                esInfo.getPid(),
                                1,
                                language,
                                "video/mp2t"));
            case 257:
                return new SectionMetadataReader(new StreamFormatSpec("application/vnd.dvb.ait"));
            default:
                return null;
        }
    }

    public HashMap serializeMap(Map map, Logger logger) {
        // Keys are stringified, so distinct keys with equal toString output overwrite one another
        // and the last visited wins. Values go through this instance's serialize and share its
        // cycle and depth tracking.
        HashMap result = new HashMap<>();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            if (value != null) {
                result.put(key.toString(), serialize(logger, value));
                continue;
            }
            // Null values are kept as null entries instead of being serialized.
            result.put(key.toString(), null);
        }
        return result;
    }

    /**
     * Reads a variable-length integer whose first byte encodes the number of following bytes.
     * Returns {@link Long#MIN_VALUE} if the first byte is zero.
     */
    public long readVarint(ExtractorInput input) {
        // A nonzero first byte has a set bit within eight positions, so at most seven extra bytes
        // follow and they fit in the scratch buffer behind it at offset 1.
        ParsableByteArray scratch = (ParsableByteArray) data;
        byte[] bytes = scratch.data;
        int i = 0;
        input.readFully(bytes, 0, 1, false);
        int firstByte = scratch.data[0] & 0xff;
        if (firstByte == 0) {
            return Long.MIN_VALUE;
        }
        int mask = 128;
        int extraBytes = 0;
        // The leading zero bits give the count of extra bytes, and the first set bit is a marker
        // cleared from the value. Example: 0x41 then 0x23 gives mask 0x40, one extra byte and
        // (0x01 << 8) + 0x23 = 291.
        while ((firstByte & mask) == 0) {
            mask >>= 1;
            extraBytes++;
        }
        long value = firstByte & ~mask;
        input.readFully(scratch.data, 1, extraBytes, false);
        // i is incremented before indexing, so positions 1 to extraBytes are read, shifting the
        // running value left one byte each time.
        while (i < extraBytes) {
            byte[] buffer = scratch.data;
            i++;
            value = (buffer[i] & 0xff) + (value << 8);
        }
        // size accumulates the total bytes consumed across calls, including the first byte.
        this.size = extraBytes + 1 + this.size;
        return value;
    }

    /**
     * Converts an object into plain values, lists and maps, guarding against cycles and a
     * maximum nesting depth.
     */
    public Object serialize(Logger logger, Object object) {
        // Holds the objects on the current recursion path, not every object ever seen.
        HashSet visiting = (HashSet) data;
        if (object == null) {
            return null;
        }
        // Plain types are returned or stringified before the visiting set is consulted, so they
        // never count toward cycles or depth.
        if (object instanceof Character) {
            return object.toString();
        }
        if (object instanceof Number) {
            return object;
        }
        if (object instanceof Boolean) {
            return object;
        }
        if (object instanceof String) {
            return object;
        }
        if (object instanceof Locale) {
            return object.toString();
        }
        boolean isAtomicArray = object instanceof AtomicIntegerArray;
        int i = 0;
        if (isAtomicArray) {
            AtomicIntegerArray array = (AtomicIntegerArray) object;
            int length = array.length();
            ArrayList list = new ArrayList<>(length);
            for (; i < length; i++) {
                list.add(Integer.valueOf(array.get(i)));
            }
            return list;
        }
        if (object instanceof AtomicBoolean) {
            return ((AtomicBoolean) object).get();
        }
        if (object instanceof URI) {
            return object.toString();
        }
        if (object instanceof InetAddress) {
            return object.toString();
        }
        if (object instanceof UUID) {
            return object.toString();
        }
        if (object instanceof Currency) {
            return object.toString();
        }
        if (object instanceof Calendar) {
            return CalendarUtil.toSerializable((Calendar) object);
        }
        if (object.getClass().isEnum()) {
            return object.toString();
        }
        // Membership uses equals and hashCode, so an equal object already on the path is also
        // treated as a cycle and stringified.
        boolean seen = visiting.contains(object);
        LogLevel level = LogLevel.INFO;
        if (seen) {
            logger.log(level, "Cyclic reference detected. Calling toString() on object.");
            return object.toString();
        }
        visiting.add(object);
        // size is the depth limit: with size 3, a fourth nested container makes the set hold four
        // entries, so it is removed again and stringified.
        if (visiting.size() > this.size) {
            visiting.remove(object);
            logger.log(level, "Max depth exceeded. Calling toString() on object.");
            return object.toString();
        }
        Object result;
        try {
            ArrayList list;
            if (object.getClass().isArray()) {
                list = new ArrayList<>();
                result = list;
                // Array reads primitive arrays too, boxing each element.
                int length = Array.getLength(object);
                for (; i < length; i++) {
                    list.add(serialize(logger, Array.get(object, i)));
                }
            } else if (object instanceof Collection) {
                Collection collection = (Collection) object;
                list = new ArrayList<>();
                result = list;
                for (Object item : collection) {
                    list.add(serialize(logger, item));
                }
            } else if (object instanceof Map) {
                // Maps go through serializeMap, which stringifies keys.
                result = serializeMap((Map) object, logger);
            } else {
                HashMap fields = serializeFields(logger, object);
                result = fields;
                // An object with no serializable declared fields falls back to its toString.
                if (fields.isEmpty()) {
                    result = object.toString();
                }
            }
        } catch (Exception e) {
            // A failure anywhere below drops this whole object to null rather than returning a
            // partial result.
            logger.logException(level, "Not serializing object due to throwing sub-path.", e);
            return null;
        } finally {
            // Removing in finally keeps the set equal to the current path, so an object shared by
            // two siblings is serialized twice rather than flagged as a cycle.
            visiting.remove(object);
        }
        return result;
    }

    public HashMap serializeFields(Logger logger, Object object) {
        // Only fields declared on the runtime class are read, not inherited ones, and static and
        // transient fields are skipped.
        Field[] declaredFields = object.getClass().getDeclaredFields();
        HashMap map = new HashMap<>();
        for (Field field : declaredFields) {
            if (!Modifier.isTransient(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                String name = field.getName();
                try {
                    // Access is opened just for this read; a field whose access or serialization
                    // throws is left out of the map and logged.
                    field.setAccessible(true);
                    map.put(name, serialize(logger, field.get(object)));
                    field.setAccessible(false);
                } catch (Exception e) {
                    String message = StringUtil.concat("Cannot access field ", name, ".");
                    Object[] args = new Object[0];
                    logger.log(LogLevel.INFO, message, args);
                }
            }
        }
        return map;
    }
}
