package io;

/** A stream of bytes to read; Call's signatures name it, nothing calls its members. */
public interface Source {
}
