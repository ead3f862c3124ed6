// Stand-in for the Regenerating Ore Veins mod's saved data, which the mod finds by reflection: per
// level, the ore positions that mod tracks.
package net.dorvano.regenerating_ore_veins;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class VeinSavedData {
    private static final Map<ServerLevel, VeinSavedData> BY_LEVEL = new HashMap<>();

    private final Map<BlockPos, BlockState> entries = new HashMap<>();

    private VeinSavedData() {
    }

    public static VeinSavedData get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, ignored -> new VeinSavedData());
    }

    /**
     * Returns the ore tracked at the position, or null.
     */
    public BlockState getEntry(BlockPos pos) {
        return this.entries.get(pos);
    }

    public void track(BlockPos pos, BlockState ore) {
        this.entries.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), ore);
    }
}
