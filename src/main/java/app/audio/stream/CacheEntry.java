package app.audio.stream;

/** Identity and known size of one cached audio entry; DiskCache stores it as the entry's meta. */
public final class CacheEntry {
    public final String key;
    public final String scope;
    public final String track;
    public final String stamp;
    public final String version;
    public final String quality;
    public final long duration;
    public volatile boolean isLong;
    /** -1 while the length is unknown. */
    public volatile long total = -1L;
    /** "" while the server's revision is unknown. */
    public volatile String etag = "";
    public volatile boolean complete;

    public CacheEntry(String key, String scope, String track, String stamp, String version,
                      String quality, long duration, boolean isLong) {
        this.key = key;
        this.scope = scope;
        this.track = track;
        this.stamp = stamp;
        this.version = version;
        this.quality = quality;
        this.duration = duration;
        this.isLong = isLong;
    }
}
