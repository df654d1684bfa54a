package app.transport;

/** A destination that TransportRuntime.createFactory builds a factory for. */
public interface Destination {
}
