package net;

import io.BufferedSource;

/** The body of an HTTP response: its length, its media type and the source of its bytes. */
public abstract class ResponseBody {
    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract BufferedSource source();
}
