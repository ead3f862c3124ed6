// Stand-in for Minecraft's Registries (no registry serves the game): the registry keys the mod
// names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public final class Registries {
    private static final ResourceLocation ROOT = ResourceLocation.parse("root");
    public static final ResourceKey<Registry<Level>> DIMENSION = new ResourceKey<>(ROOT, ResourceLocation.parse("dimension"));
    public static final ResourceKey<Registry<Biome>> BIOME = new ResourceKey<>(ROOT, ResourceLocation.parse("worldgen/biome"));

    private Registries() {
    }
}
