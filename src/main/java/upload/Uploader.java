package upload;

/** Uploads stored events to their backend. */
public final class Uploader {
}
