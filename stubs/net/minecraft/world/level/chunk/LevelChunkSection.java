// Stand-in for Minecraft's LevelChunkSection (no registry serves the game): 16x16x16 block
// states, air at first.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];

    public LevelChunkSection() {
        Arrays.fill(this.states, Blocks.AIR.defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return this.states[index(x, y, z)];
    }

    /**
     * Returns the state that was there before.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        // useLocks is ignored, unlike Minecraft, which then locks the container.
        BlockState previous = this.states[index(x, y, z)];
        this.states[index(x, y, z)] = state;
        return previous;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return Arrays.stream(this.states).anyMatch(predicate);
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }
}
