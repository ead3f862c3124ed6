// Stand-in for FML's ModList (no registry serves NeoForge): the ids of the mods the host loaded.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static ModList current = new ModList(Set.of());

    private final Set<String> loadedIds;

    private ModList(Set<String> loadedIds) {
        this.loadedIds = loadedIds;
    }

    public static ModList get() {
        return current;
    }

    /**
     * Called by the host once it knows which mods it loads, before it constructs them.
     */
    public static void setLoadedMods(Collection<String> ids) {
        current = new ModList(Set.copyOf(ids));
    }

    public boolean isLoaded(String id) {
        return this.loadedIds.contains(id);
    }
}
