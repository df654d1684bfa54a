package auth;

/** A failed token fetch, with a plain code the caller can switch on. */
public final class AuthException extends Exception {
    public final String code;

    public AuthException(String code, String message) {
        super(message);
        this.code = code;
    }
}
