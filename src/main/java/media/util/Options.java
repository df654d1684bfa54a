package media.util;

import java.util.concurrent.ExecutorService;

/** Where cached envelopes are kept, where to log, and the executor background work runs on. */
public final class Options {
    public final Logger logger;
    public final ExecutorService executor;
    private final String cacheDirPath;

    public Options(String cacheDirPath, Logger logger, ExecutorService executor) {
        this.cacheDirPath = cacheDirPath;
        this.logger = logger;
        this.executor = executor;
    }

    public String getCacheDirPath() {
        return this.cacheDirPath;
    }
}
