// Stand-in for Minecraft's defaulted registry (no registry serves the game): ids to values and
// back, with the default value for an unknown id.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();
    private final ResourceLocation defaultKey;

    public Registry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    /**
     * A duplicate key overwrites here; the game's registry throws.
     */
    public T register(ResourceLocation key, T value) {
        this.byKey.put(key, value);
        this.keys.put(value, key);
        return value;
    }

    public boolean containsKey(ResourceLocation key) {
        return this.byKey.containsKey(key);
    }

    public T get(ResourceLocation key) {
        return this.byKey.getOrDefault(key, this.byKey.get(this.defaultKey));
    }

    public ResourceLocation getKey(T value) {
        return this.keys.getOrDefault(value, this.defaultKey);
    }
}
