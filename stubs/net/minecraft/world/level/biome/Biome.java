// Stand-in for Minecraft's Biome (no registry serves the game): biomes are only known here by
// their holders' keys and tags.
package net.minecraft.world.level.biome;

public final class Biome {
    private Biome() {
    }
}
