package media.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The names of the integrations installed in this process. */
public final class IntegrationRegistry {
    private static final IntegrationRegistry INSTANCE = new IntegrationRegistry();
    public final Set<String> integrations = new CopyOnWriteArraySet<>();

    public static IntegrationRegistry getInstance() {
        return INSTANCE;
    }
}
