// Stand-in for Minecraft's FluidState (no registry serves the game): the stand-in blocks hold no
// fluid, so only the empty state exists.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
