/*
 * Builds one static ValueHolder at class load, mapping each listed model class to its encoder
 * singleton and supplying FallbackEncoder for other types. The decoder map never gains an entry,
 * so it reaches ValueHolder empty.
 */
package app.transport;

import encoding.FallbackEncoder;

import java.util.HashMap;

public abstract class SerializerRegistry {
    public static final ValueHolder registry;

    static {
        HashMap encoders = new HashMap();
        HashMap decoders = new HashMap();
        encoders.put(SerializerRegistry.class, RegistryEncoder.INSTANCE);
        decoders.remove(SerializerRegistry.class);
        encoders.put(model.Batch.class, BatchEncoder.INSTANCE);
        decoders.remove(model.Batch.class);
        encoders.put(model.Message.class, MessageEncoder.INSTANCE);
        decoders.remove(model.Message.class);
        encoders.put(model.Entry.class, EntryEncoder.INSTANCE);
        decoders.remove(model.Entry.class);
        encoders.put(model.Info.class, InfoEncoder.INSTANCE);
        decoders.remove(model.Info.class);
        encoders.put(model.Details.class, DetailsEncoder.INSTANCE);
        decoders.remove(model.Details.class);
        encoders.put(model.Status.class, StatusEncoder.INSTANCE);
        decoders.remove(model.Status.class);
        // Both maps are copied into new HashMaps, so the holder does not share the local maps.
        registry = new ValueHolder(new HashMap(encoders), new HashMap(decoders), FallbackEncoder.INSTANCE, 23);
    }
}
