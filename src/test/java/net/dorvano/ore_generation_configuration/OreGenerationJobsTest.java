/*
 * These tests drive each job of the mod through TestHost as the game would. They cover writing and
 * loading the default files at startup, moving legacy files, replacing ores when a chunk loads or
 * on later level ticks, the reload commands, notices to joining players, and stopping after
 * repeated chunk failures. Each test reconfigures through the shared TestHost, so a test starts
 * from the files it writes.
 */
package net.dorvano.ore_generation_configuration;

import static net.dorvano.ore_generation_configuration.TestHost.CONFIG_DIR;
import static net.dorvano.ore_generation_configuration.TestHost.SEED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.junit.jupiter.api.Test;

/**
 * One test for each job of the mod, driven as the host drives it.
 */
final class OreGenerationJobsTest {
    /**
     * With keep_chance 0, every copper ore in the overworld is replaced, and the whitelist keeps
     * the rule out of other dimensions.
     */
    private static final String COPPER_RULE = "[{\"id\": \"copper\", \"blocks\": \"minecraft:copper_ore\", \"dimension_whitelist\": \"minecraft:overworld\", \"keep_chance\": 0}]";
    /**
     * The reload command sends this as a second line whenever the loaded config has warnings or
     * errors.
     */
    private static final String ISSUES_NOTICE = "Ore Generation Configuration has validation issues. Check latest.log.";

    @Test
    void startWritesTheDefaultFilesAndLoadsThem() {
        // STARTUP_CONFIG and STARTUP_FILES are captured once when TestHost first loads, so this
        // checks the defaults the mod wrote itself. The counts match the reload feedback asserted
        // further down.
        assertEquals(List.of("areas.json", "global.json", "ores.json"), TestHost.STARTUP_FILES);
        assertEquals(9, TestHost.STARTUP_CONFIG.areasByName().size());
        assertEquals(6, TestHost.STARTUP_CONFIG.rules().size());
        assertEquals(3, TestHost.STARTUP_CONFIG.diagnostics().warnings().size());
        assertEquals(List.of(), TestHost.STARTUP_CONFIG.diagnostics().errors());
    }

    @Test
    void legacyFilesAreMovedButNeverOverAnExistingFile() throws IOException {
        TestHost.reset();
        Files.writeString(CONFIG_DIR.resolve("area.json"), "[{\"name\": \"legacy\"}]");
        Files.writeString(CONFIG_DIR.resolve("ore.json"), "[{\"id\": \"legacy\", \"blocks\": \"minecraft:iron_ore\"}]");
        Files.writeString(CONFIG_DIR.resolve("ores.json"), "[]");

        OreGenerationConfig.LoadedConfig config = TestHost.reload();

        // The legacy area list was moved into place and loaded, and its old file is gone.
        assertEquals(Set.of("legacy"), config.areasByName().keySet());
        assertFalse(Files.exists(CONFIG_DIR.resolve("area.json")));
        // ores.json already existed, so its empty list is what loads and ore.json stays where it
        // was.
        assertEquals(List.of(), config.rules());
        assertTrue(Files.exists(CONFIG_DIR.resolve("ore.json")));
    }

    @Test
    void newChunkHasItsMatchingOresReplacedStraightAway() {
        TestHost.configure(null, null, COPPER_RULE);
        ServerLevel overworld = new ServerLevel(Level.OVERWORLD, SEED);
        ChunkAccess chunk = TestHost.chunk(overworld, 0, 0, Blocks.STONE);
        chunk.setBlockState(new BlockPos(1, 5, 1), Blocks.COPPER_ORE.defaultBlockState(), false);
        chunk.setBlockState(new BlockPos(3, 5, 3), Blocks.IRON_ORE.defaultBlockState(), false);
        // Clearing the unsaved flag first makes the later check show that the mod itself marked
        // the chunk as changed.
        chunk.setUnsaved(false);

        TestHost.load(overworld, chunk);

        // The copper is already stone when load returns, without any tick. The iron matches no
        // rule and stays.
        assertEquals(Blocks.STONE.defaultBlockState(), overworld.getBlockState(new BlockPos(1, 5, 1)));
        assertEquals(Blocks.IRON_ORE.defaultBlockState(), overworld.getBlockState(new BlockPos(3, 5, 3)));
        assertTrue(chunk.isUnsaved());
        ServerLevel nether = new ServerLevel(Level.NETHER, SEED);
        // In the nether the overworld-only whitelist applies, so the copper stays.
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), TestHost.generate(nether, 0, Blocks.NETHERRACK, Blocks.COPPER_ORE));
    }

    @Test
    void queuedChunksAreDoneOverLevelTicks() {
        // Turning off direct writes sends loaded chunks to a queue, and chunks_per_tick 1 limits
        // each tick to one chunk.
        TestHost.configure("{\"direct_chunk_writes\": false, \"chunks_per_tick\": 1}", null, COPPER_RULE);
        ServerLevel level = new ServerLevel(Level.OVERWORLD, SEED);
        BlockPos first = new BlockPos(1, 5, 1);
        BlockPos second = new BlockPos(17, 5, 1);
        // Both ores are still in place just after loading, because the work only waits in the
        // queue.
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), TestHost.generate(level, 0, Blocks.STONE, Blocks.COPPER_ORE));
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), TestHost.generate(level, 1, Blocks.STONE, Blocks.COPPER_ORE));

        // The first tick handles chunk 0, which was queued first, and leaves chunk 1, holding (17,
        // 5, 1), for the next tick.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        assertEquals(Blocks.STONE.defaultBlockState(), level.getBlockState(first));
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), level.getBlockState(second));

        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        assertEquals(Blocks.STONE.defaultBlockState(), level.getBlockState(second));
    }

    @Test
    void reloadCommandsRereadTheFilesForOperatorsOnly() throws Exception {
        TestHost.configure(null, null, null);
        // Permission level 2 is enough for both command names.
        assertEquals(
                List.of("Reloaded Ore Generation Configuration: 9 areas, 6 rules, 3 warnings, 0 errors.", ISSUES_NOTICE),
                TestHost.run("ogc reload", 2)
        );

        Files.writeString(CONFIG_DIR.resolve("ores.json"), "[]");
        // Emptying ores.json takes the warnings from 3 to 0 while the areas stay at 9, so all
        // three default warnings come from the ore rules. With no issues, the notice line is not
        // sent.
        assertEquals(
                List.of("Reloaded Ore Generation Configuration: 9 areas, 0 rules, 0 warnings, 0 errors."),
                TestHost.run("ore_generation_configuration reload", 2)
        );
        // At permission level 1 the requirement fails, and the dispatcher reports an unknown
        // command.
        assertThrows(CommandSyntaxException.class, () -> TestHost.run("ogc reload", 1));
        assertThrows(CommandSyntaxException.class, () -> TestHost.run("ore_generation_configuration reload", 1));
    }

    @Test
    void joiningPlayersAreToldOfConfigIssuesOnly() {
        TestHost.configure(null, null, null);
        // Only a config with warnings or errors produces a message to a joining player.
        assertEquals(List.of("Ore Generation Configuration loaded with 3 warnings and 0 errors. Check latest.log."), login());

        TestHost.configure(null, null, "[]");
        assertEquals(List.of(), login());
    }

    @Test
    void processingStopsAfterTenFailedChunksUntilReload() {
        TestHost.configure(null, null, COPPER_RULE);
        // This level throws on every biome lookup, so every chunk it loads fails inside the mod.
        ServerLevel failing = new ServerLevel(Level.OVERWORLD, SEED) {
            @Override
            public Holder<Biome> getBiome(BlockPos pos) {
                throw new IllegalStateException("biome lookup failed");
            }
        };
        ServerLevel level = new ServerLevel(Level.OVERWORLD, SEED);
        // Nine failures in a row, on chunks 0 to 8.
        for (int chunkX = 0; chunkX < 9; chunkX++) {
            TestHost.generate(failing, chunkX, Blocks.STONE, Blocks.COPPER_ORE);
        }
        // After nine failures, a chunk on a separate level is still processed, so the count of
        // failures is not kept per level.
        assertEquals(Blocks.STONE.defaultBlockState(), TestHost.generate(level, 0, Blocks.STONE, Blocks.COPPER_ORE));

        // The tenth failure stops all processing: chunk 1 on the healthy level keeps its copper.
        TestHost.generate(failing, 9, Blocks.STONE, Blocks.COPPER_ORE);
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), TestHost.generate(level, 1, Blocks.STONE, Blocks.COPPER_ORE));

        // Reloading clears the stop, and chunk 2 is processed again.
        TestHost.reload();
        assertEquals(Blocks.STONE.defaultBlockState(), TestHost.generate(level, 2, Blocks.STONE, Blocks.COPPER_ORE));
    }

    private static List<String> login() {
        List<String> shown = new ArrayList<>();
        // The player stub passes every message it receives to this callback, so the list holds
        // exactly what the login handler sent.
        Player player = new Player(new ServerLevel(Level.OVERWORLD, SEED), message -> shown.add(message.getString()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return shown;
    }
}
