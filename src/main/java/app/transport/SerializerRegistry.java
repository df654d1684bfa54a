package app.transport;

import encoding.FallbackEncoder;

import java.util.HashMap;

public abstract class SerializerRegistry {
    public static final ValueHolder registry;

    static {
        // Each model class gets an encoder, and each put is paired with a remove from decoders, so
        // no class is registered in both.
        HashMap encoders_ = new HashMap();
        HashMap decoders_ = new HashMap();
        encoders_.put(SerializerRegistry.class, RegistryEncoder.INSTANCE);
        decoders_.remove(SerializerRegistry.class);
        encoders_.put(model.Batch.class, BatchEncoder.INSTANCE);
        decoders_.remove(model.Batch.class);
        encoders_.put(model.Message.class, MessageEncoder.INSTANCE);
        decoders_.remove(model.Message.class);
        encoders_.put(model.Entry.class, EntryEncoder.INSTANCE);
        decoders_.remove(model.Entry.class);
        encoders_.put(model.Info.class, CacheEntry.INSTANCE);
        decoders_.remove(model.Info.class);
        encoders_.put(model.Details.class, DetailsEncoder.INSTANCE);
        decoders_.remove(model.Details.class);
        encoders_.put(model.Status.class, LengthSupplier.INSTANCE);
        decoders_.remove(model.Status.class);
        // Both maps are copied before being handed over. Nothing is ever put into decoders, so it
        // is empty here.
        registry = new ValueHolder(new HashMap(encoders_), new HashMap(decoders_), FallbackEncoder.INSTANCE, 23);
    }
}
