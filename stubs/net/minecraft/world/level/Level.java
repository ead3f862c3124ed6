// Stand-in for Minecraft's Level (no registry serves the game): a dimension and its build height.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("the_end"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int maxBuildHeight;

    /**
     * The build height runs from minBuildHeight up to, but not including, maxBuildHeight.
     */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minBuildHeight, int maxBuildHeight) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        // The build range is given directly here, while Minecraft's Level reads it from its
        // dimension type.
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = maxBuildHeight;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public int getMinBuildHeight() {
        return this.minBuildHeight;
    }

    public int getMaxBuildHeight() {
        return this.maxBuildHeight;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < this.minBuildHeight || y >= this.maxBuildHeight;
    }
}
