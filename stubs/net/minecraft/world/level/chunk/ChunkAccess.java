// Stand-in for Minecraft's ChunkAccess (no registry serves the game): a chunk column of sections
// spanning its level's build height.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ChunkAccess {
    private final ChunkPos pos;
    private final Level level;
    private final LevelChunkSection[] sections;
    private boolean unsaved;

    public ChunkAccess(ChunkPos pos, Level level) {
        this.pos = pos;
        this.level = level;
        this.sections = new LevelChunkSection[(level.getMaxBuildHeight() - level.getMinBuildHeight()) >> 4];
        for (int index = 0; index < this.sections.length; index++) {
            this.sections[index] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    public int getSectionsCount() {
        return this.sections.length;
    }

    public LevelChunkSection getSection(int index) {
        return this.sections[index];
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + (this.level.getMinBuildHeight() >> 4);
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (this.level.getMinBuildHeight() >> 4);
    }

    /**
     * Returns the state that stood there, or null when the block already held this state.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        // isMoving is ignored here; Minecraft's LevelChunk passes it to the old and new blocks'
        // onRemove and onPlace and updates heightmaps, which this stub does not.
        BlockState previous = getSection(getSectionIndex(pos.getY())).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        if (previous == state) {
            return null;
        }
        this.unsaved = true;
        return previous;
    }

    public boolean isOutsideBuildHeight(int y) {
        return this.level.isOutsideBuildHeight(y);
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return this.unsaved;
    }
}
