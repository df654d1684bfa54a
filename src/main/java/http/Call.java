/*
 * Declares the steps of one HTTP exchange: sending a request and getting a Sink for its body,
 * flushing and finishing, reading a response's length and Source, timeouts, the Connection, and
 * cancellation.
 */
package http;

import connection.Connection;

import web.Request;

import io.Sink;
import io.Source;

import net.Response;
import net.Timeout;

public interface Call {
    void sendRequest(Request request);

    void flush();

    void finish();

    void cancel();

    long contentLength(Response response);

    Source createSource(Response response);

    Sink createSink(Request request, long length);

    Timeout getTimeout(boolean flag);

    Connection getConnection();
}
