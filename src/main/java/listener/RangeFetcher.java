package listener;

import app.audio.stream.RequestControl;
import app.audio.stream.ResponseStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tasks.CloseAction;

/** Fetches byte ranges of audio over HTTP for the cache's fill tasks. */
public final class RangeFetcher {
    public final int kind;

    public RangeFetcher(int kind) {
        this.kind = kind;
    }

    /**
     * Requests bytes first..last (inclusive) of url. The stream's length is the whole resource's
     * length, taken from Content-Range, and its etag is the server's ETag or "".
     */
    public ResponseStream fetch(String url, long first, long last, String etag, RequestControl request)
            throws IOException {
        if (request.cancelled) throw new IOException("Audio request cancelled");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        CloseAction disconnect = new CloseAction(connection, 0);
        // Published before connecting, so cancelFill can end a blocked connect or read.
        request.disconnect = disconnect;
        // A cancel that ran before disconnect was set found nothing to close.
        if (request.cancelled) {
            connection.disconnect();
            throw new IOException("Audio request cancelled");
        }
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // A compressed body would not match the requested byte offsets.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Range", "bytes=" + first + "-" + last);
            int status = connection.getResponseCode();
            long total;
            InputStream body;
            if (status == 206) {
                String range = connection.getHeaderField("Content-Range");
                int slash = range == null ? -1 : range.lastIndexOf('/');
                String size = slash < 0 ? "*" : range.substring(slash + 1).trim();
                total = size.equals("*") ? -1L : Long.parseLong(size);
                body = connection.getInputStream();
            } else if (status == 200) {
                // The server ignored Range and sends the whole file, so the bytes before first are
                // skipped.
                total = connection.getContentLengthLong();
                body = connection.getInputStream();
                body.skipNBytes(first);
            } else {
                throw new IOException("Audio request failed with HTTP " + status);
            }
            String tag = connection.getHeaderField("ETag");
            return new ResponseStream(body, total, tag == null ? "" : tag, disconnect);
        } catch (IOException | RuntimeException e) {
            connection.disconnect();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }
}
