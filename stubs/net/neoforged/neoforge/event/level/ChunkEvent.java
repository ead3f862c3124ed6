// Stand-in for NeoForge's ChunkEvent (no registry serves NeoForge); the bus wants every event's
// superclasses abstract.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

/**
 * Extends Event directly and is not generic, unlike NeoForge's ChunkEvent, which extends
 * LevelEvent.
 */
public abstract class ChunkEvent extends Event {
    private final Level level;
    private final ChunkAccess chunk;

    protected ChunkEvent(Level level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public Level getLevel() {
        return this.level;
    }

    public ChunkAccess getChunk() {
        return this.chunk;
    }

    public static final class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(Level level, ChunkAccess chunk, boolean newChunk) {
            super(level, chunk);
            this.newChunk = newChunk;
        }

        public boolean isNewChunk() {
            return this.newChunk;
        }
    }
}
