// Stand-in for Minecraft's SectionPos (no registry serves the game).
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }
}
