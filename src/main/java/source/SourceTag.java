package source;

/**
 * The player's identity token. getCachedBytes compares it by identity with the tag given to
 * CacheStore.setCurrent, so it needs no state.
 */
public final class SourceTag {
}
