// Stand-in for Minecraft's ServerChunkCache (no registry serves the game): the chunks a level
// has loaded, by their long key.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Collection;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ServerChunkCache {
    private final Long2ObjectMap<ChunkAccess> chunks = new Long2ObjectLinkedOpenHashMap<>();

    public boolean hasChunk(int x, int z) {
        return this.chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /**
     * Returns null for a chunk that is not loaded.
     */
    public ChunkAccess getChunkNow(int x, int z) {
        return this.chunks.get(ChunkPos.asLong(x, z));
    }

    /**
     * Loads a freshly generated chunk in place of whatever was loaded at its position.
     */
    public void addChunk(ChunkAccess chunk) {
        this.chunks.put(chunk.getPos().toLong(), chunk);
    }

    public Collection<ChunkAccess> getLoadedChunks() {
        return this.chunks.values();
    }
}
