package endpoint;

import api.Encoding;

import app.transport.Destination;

import java.util.HashSet;
import java.util.Set;

/** An endpoint URL and its API key (null when none). */
public final class EndpointConfig implements Destination {
    public static final Set ENCODINGS = new HashSet<>(Set.of(new Encoding("proto"), new Encoding("json")));
    public final String endpoint;
    public final String key;

    public EndpointConfig(String endpoint, String key) {
        this.endpoint = endpoint;
        this.key = key;
    }
}
