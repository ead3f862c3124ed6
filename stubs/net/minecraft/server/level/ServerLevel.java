// Stand-in for Minecraft's ServerLevel (no registry serves the game): one dimension with its
// seed, its loaded chunks and a single biome, as the dimension's plainest world would have.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ServerLevel extends Level {
    private final long seed;
    private final Holder<Biome> biome;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    /**
     * The overworld builds from y -64 to 319, the other dimensions from 0 to 255; the overworld is
     * plains, the nether nether wastes and the end the end, each in its dimension's biome tag.
     */
    public ServerLevel(ResourceKey<Level> dimension, long seed) {
        super(dimension, false, dimension.equals(OVERWORLD) ? -64 : 0, dimension.equals(OVERWORLD) ? 320 : 256);
        this.seed = seed;
        String biome = dimension.equals(NETHER) ? "nether_wastes" : dimension.equals(END) ? "the_end" : "plains";
        String tag = dimension.equals(NETHER) ? "is_nether" : dimension.equals(END) ? "is_end" : "is_overworld";
        this.biome = new Holder.Reference<>(
                ResourceKey.create(Registries.BIOME, ResourceLocation.parse(biome)),
                Set.of(TagKey.create(Registries.BIOME, ResourceLocation.parse(tag)))
        );
    }

    public long getSeed() {
        return this.seed;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return this.biome;
    }

    public ServerChunkCache getChunkSource() {
        return this.chunkSource;
    }

    /**
     * Gives null for an unloaded chunk here; the game loads or generates it instead.
     */
    public ChunkAccess getChunk(int x, int z) {
        return this.chunkSource.getChunkNow(x, z);
    }

    /**
     * Here an unloaded chunk reads as air and refuses writes; the game would load it.
     */
    public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = this.chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null || isOutsideBuildHeight(pos.getY())) {
            return Blocks.AIR.defaultBlockState();
        }
        return chunk.getSection(chunk.getSectionIndex(pos.getY())).getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Writes into the chunk if the level hands it out; there are no clients or neighbours to
     * update. Returns whether the block changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        ChunkAccess chunk = this.chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && !isOutsideBuildHeight(pos.getY()) && chunk.setBlockState(pos, state, false) != null;
    }
}
