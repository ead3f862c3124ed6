// Stand-in for Minecraft's BlockState (no registry serves the game): air is empty, every other
// stand-in block is a plain solid cube with no block entity, fluid, light or random ticks.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean isAir() {
        return this.block == Blocks.AIR;
    }

    public boolean hasBlockEntity() {
        return false;
    }

    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    public int getLightEmission() {
        return 0;
    }

    public int getLightBlock(Level level, BlockPos pos) {
        return isAir() ? 0 : 15;
    }

    public boolean isRandomlyTicking() {
        return false;
    }

    public boolean blocksMotion() {
        return !isAir();
    }

    public boolean canOcclude() {
        return !isAir();
    }
}
