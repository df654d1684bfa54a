package web;

/** An HTTP request as http.Call writes it; nothing calls its members. */
public class Request {
}
