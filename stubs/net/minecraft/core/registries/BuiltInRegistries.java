// Stand-in for Minecraft's BuiltInRegistries (no registry serves the game): the block registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(ResourceLocation.parse("air"));

    static {
        // Blocks registers every block here as it loads; reading one of its fields loads it, so
        // the registry is filled before its first lookup.
        Block air = Blocks.AIR;
    }

    private BuiltInRegistries() {
    }
}
