// Stand-in for Minecraft's Block (no registry serves the game): a block with its one state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public static final int UPDATE_CLIENTS = 2;

    private final BlockState defaultBlockState = new BlockState(this);

    public BlockState defaultBlockState() {
        return this.defaultBlockState;
    }
}
