package connection;

/** The connection an http.Call is carried over; nothing calls its members. */
public interface Connection {
}
