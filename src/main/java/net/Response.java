package net;

/** An HTTP response as http.Call reads it; nothing calls its members. */
public class Response {
}
