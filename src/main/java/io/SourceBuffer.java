package io;

/** The buffer a RealResponseBody is built with and returns as its source. */
public class SourceBuffer implements BufferedSource {
}
