package io;

/** A Source read through a buffer; the type ResponseBody.source returns. */
public interface BufferedSource extends Source {
}
