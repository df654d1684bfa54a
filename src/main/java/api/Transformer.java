package api;

/** Turns an event into the payload a transport sends. */
public interface Transformer {
}
