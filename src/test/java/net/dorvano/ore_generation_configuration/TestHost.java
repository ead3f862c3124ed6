package net.dorvano.ore_generation_configuration;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Does the host's part for the tests: constructs the mod once with target/test-game as the game
 * directory, registers its commands, and hands it chunks built block by block.
 */
final class TestHost {
    static final long SEED = 12345L;
    static final Path CONFIG_DIR;
    static final List<String> STARTUP_FILES;
    static final OreGenerationConfig.LoadedConfig STARTUP_CONFIG;
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    static {
        // Must run before CONFIGDIR is read and before the mod is built, so all files land under
        // target.
        FMLPaths.loadAbsolutePaths(Path.of("target", "test-game"));
        CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("ore_generation_configuration");
        // Empties the directory so the constructor writes and loads the defaults.
        reset();
        new OreGenerationConfiguration(BusBuilder.builder().build());
        STARTUP_CONFIG = OreGenerationConfig.get();
        try (Stream<Path> files = Files.list(CONFIG_DIR)) {
            STARTUP_FILES = files.map(path -> path.getFileName().toString()).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // Posted after construction so the mod's listener receives it.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
    }

    private TestHost() {
    }

    /**
     * Removes every config file, so the next load writes the defaults.
     */
    static void reset() {
        // Files.list throws when the directory is missing, hence the guard. Only plain files and
        // empty folders can be deleted.
        try (Stream<Path> files = Files.exists(CONFIG_DIR) ? Files.list(CONFIG_DIR) : Stream.empty()) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Writes the given files over the defaults (null keeps a default) and reloads them.
     */
    static OreGenerationConfig.LoadedConfig configure(String global, String areas, String ores) {
        // Clears files left by earlier tests. A null argument leaves its file absent, so the mod
        // writes that default.
        reset();
        try {
            Files.createDirectories(CONFIG_DIR);
            for (String[] file : new String[][] {{"global.json", global}, {"areas.json", areas}, {"ores.json", ores}}) {
                if (file[1] != null) {
                    Files.writeString(CONFIG_DIR.resolve(file[0]), file[1]);
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return reload();
    }

    static OreGenerationConfig.LoadedConfig reload() {
        try {
            // Permission 4 always passes the reload requirement, so a syntax exception here means
            // the command is broken.
            run("ogc reload", 4);
        } catch (CommandSyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return OreGenerationConfig.get();
    }

    /**
     * Returns the feedback the command gave.
     */
    static List<String> run(String command, int permissionLevel) throws CommandSyntaxException {
        List<String> feedback = new ArrayList<>();
        DISPATCHER.execute(command, new CommandSourceStack(permissionLevel, message -> feedback.add(message.getString())));
        return feedback;
    }

    /**
     * Builds a chunk whose blocks from y 0 to 15 are the base block and the rest air.
     */
    static ChunkAccess chunk(ServerLevel level, int chunkX, int chunkZ, Block base) {
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(chunkX, chunkZ), level);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Chunk coordinates become world positions: chunk 1 covers x 16 to 31.
                    chunk.setBlockState(new BlockPos(chunkX * 16 + x, y, chunkZ * 16 + z), base.defaultBlockState(), false);
                }
            }
        }
        return chunk;
    }

    /**
     * As in the game, the level hands the chunk out only once its load event is over.
     */
    static void load(ServerLevel level, ChunkAccess chunk) {
        // true marks the chunk as new. The level cannot see the chunk during the event, so the mod
        // must write to the chunk itself.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk, true));
        level.getChunkSource().addChunk(chunk);
    }

    /**
     * Hands the mod a new chunk of the base block with one ore in it and returns what stands in
     * the ore's place afterwards.
     */
    static BlockState generate(ServerLevel level, int chunkX, Block base, Block ore) {
        ChunkAccess chunk = chunk(level, chunkX, 0, base);
        // Local position 1, 5, 1. For chunk 2 that is x 33.
        BlockPos pos = new BlockPos(chunkX * 16 + 1, 5, 1);
        chunk.setBlockState(pos, ore.defaultBlockState(), false);
        load(level, chunk);
        return level.getBlockState(pos);
    }
}
