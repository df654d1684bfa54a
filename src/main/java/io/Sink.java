package io;

/** A stream of bytes to write; Call's signatures name it, nothing calls its members. */
public interface Sink {
}
