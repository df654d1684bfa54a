package api;

import delivery.Transport;

/** Makes transports for the encodings it supports. */
public interface Factory {
    Transport newTransport(String name, Encoding encoding, Transformer transformer);
}
