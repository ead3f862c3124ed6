/*
 * These tests show what happens to a matched ore. They cover the seeded keep roll, the auto,
 * nothing and weighted replacements, the unsafe skip setting, dry runs, and positions tracked in
 * VeinSavedData. Whole layers of 256 ores come from the layers helper and are read back with
 * layer, while single ores go through TestHost.generate.
 */
package net.dorvano.ore_generation_configuration;

import static net.dorvano.ore_generation_configuration.TestHost.SEED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorvano.regenerating_ore_veins.VeinSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.junit.jupiter.api.Test;

/**
 * The keep roll, the replacement modes, and the positions that are left alone.
 */
final class OreGenerationReplacementTest {
    /**
     * This rule sets no replacement, so it shows the default behaviour: auto, as the test below
     * checks.
     */
    private static final String ANY_ORE_RULE = "[{\"id\": \"any\", \"blocks\": [\"minecraft:copper_ore\", \"minecraft:deepslate_iron_ore\"], \"keep_chance\": 0}]";

    @Test
    void keepChanceKeepsASeededShare() {
        TestHost.configure(null, null, "["
                + "{\"id\": \"none\", \"blocks\": \"minecraft:copper_ore\", \"keep_chance\": 0},"
                + "{\"id\": \"all\", \"blocks\": \"minecraft:gold_ore\", \"keep_chance\": 1},"
                + "{\"id\": \"half\", \"blocks\": \"minecraft:iron_ore\", \"keep_chance\": 0.5}]");

        ServerLevel level = layers(SEED, Blocks.COPPER_ORE, Blocks.GOLD_ORE, Blocks.IRON_ORE);
        // Each layer holds 16 × 16 = 256 blocks. Keep chance 0 removes every copper ore, and keep
        // chance 1 keeps every gold ore.
        assertEquals(0, Collections.frequency(layer(level, 0), Blocks.COPPER_ORE.defaultBlockState()));
        assertEquals(256, Collections.frequency(layer(level, 1), Blocks.GOLD_ORE.defaultBlockState()));
        List<BlockState> iron = layer(level, 2);
        int keptIron = Collections.frequency(iron, Blocks.IRON_ORE.defaultBlockState());
        // For keep chance 0.5 the expected count is 128, and the test accepts anything from 97 to
        // 159.
        assertTrue(keptIron > 96 && keptIron < 160, "kept " + keptIron + " of 256");
        // Building the same chunk again with the same seed gives the same iron layout, while
        // another seed gives a different one, so the roll depends on the world seed and not on a
        // fresh random source.
        assertEquals(iron, layer(layers(SEED, Blocks.COPPER_ORE, Blocks.GOLD_ORE, Blocks.IRON_ORE), 2));
        assertNotEquals(iron, layer(layers(987654321L, Blocks.COPPER_ORE, Blocks.GOLD_ORE, Blocks.IRON_ORE), 2));
    }

    @Test
    void autoTakesANeighbouringStoneElseTheFallbackForTheOreOrDimension() {
        TestHost.configure(null, null, ANY_ORE_RULE);
        ServerLevel overworld = new ServerLevel(Level.OVERWORLD, SEED);

        // chunk fills y 0 to 15 with the base block, so the ore at y 5 is surrounded on all sides
        // by that block. Granite around it gives granite.
        assertEquals(Blocks.GRANITE.defaultBlockState(), TestHost.generate(overworld, 0, Blocks.GRANITE, Blocks.COPPER_ORE));
        // With only air around it, the choice falls back to a block for the ore: deepslate for
        // deepslate iron ore, then stone for copper in the overworld.
        assertEquals(Blocks.DEEPSLATE.defaultBlockState(), TestHost.generate(overworld, 1, Blocks.AIR, Blocks.DEEPSLATE_IRON_ORE));
        assertEquals(Blocks.STONE.defaultBlockState(), TestHost.generate(overworld, 2, Blocks.AIR, Blocks.COPPER_ORE));
        // The dimension supplies the fallback elsewhere: netherrack in the nether, end stone in
        // the End.
        assertEquals(Blocks.NETHERRACK.defaultBlockState(),
                TestHost.generate(new ServerLevel(Level.NETHER, SEED), 0, Blocks.AIR, Blocks.COPPER_ORE));
        assertEquals(Blocks.END_STONE.defaultBlockState(),
                TestHost.generate(new ServerLevel(Level.END, SEED), 0, Blocks.AIR, Blocks.COPPER_ORE));
    }

    @Test
    void nothingWritesAirThroughTheLevelUnlessUnsafeSwapsAreSkipped() {
        String ores = "[{\"id\": \"gone\", \"blocks\": \"minecraft:copper_ore\", \"keep_chance\": 0, \"replacement\": \"nothing\"}]";
        ServerLevel level = new ServerLevel(Level.OVERWORLD, SEED);

        TestHost.configure(null, null, ores);
        // Air is not written into the chunk while it loads: the copper is still there when load
        // returns, and it turns to air only after the next level tick.
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), TestHost.generate(level, 0, Blocks.STONE, Blocks.COPPER_ORE));
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        assertEquals(Blocks.AIR.defaultBlockState(), level.getBlockState(new BlockPos(1, 5, 1)));

        TestHost.configure("{\"unsafe_replacement_behavior\": \"skip\"}", null, ores);
        // With unsafe swaps set to skip, the copper in chunk 1 is still in place after loading.
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), TestHost.generate(level, 1, Blocks.STONE, Blocks.COPPER_ORE));
    }

    @Test
    void weightedListKeepsEachWeightOnItsOwnBlock() {
        OreGenerationConfig.LoadedConfig config = TestHost.configure(null, null, "[{\"id\": \"weighted\", \"blocks\": \"minecraft:iron_ore\", \"keep_chance\": 0,"
                + " \"replacement\": [\"minecraft:granite\", \"minecraft:no_such_block\", \"minecraft:diorite\"], \"weight\": [1, 50, 5]}]");

        // The unknown block is dropped together with its weight of 50, leaving granite 1 and
        // diorite 5.
        assertEquals(List.of(
                new OreGenerationConfig.ReplacementChoice(Blocks.GRANITE.defaultBlockState(), 1),
                new OreGenerationConfig.ReplacementChoice(Blocks.DIORITE.defaultBlockState(), 5)
        ), config.rules().getFirst().replacement().choices());
        List<BlockState> outcome = layer(layers(SEED, Blocks.IRON_ORE), 0);
        int granite = Collections.frequency(outcome, Blocks.GRANITE.defaultBlockState());
        assertEquals(256, granite + Collections.frequency(outcome, Blocks.DIORITE.defaultBlockState()));
        // Every iron ore becomes granite or diorite. Granite is expected about 256 / 6 ≈ 43 times,
        // and the test accepts 21 to 69.
        assertTrue(granite > 20 && granite < 70, granite + " granite of 256");
    }

    @Test
    void dryRunAndTrackedVeinPositionsLeaveOresInPlace() {
        ServerLevel level = new ServerLevel(Level.OVERWORLD, SEED);
        TestHost.configure("{\"dry_run\": true}", null, ANY_ORE_RULE);
        // With dry_run set, a matching ore is left in place.
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), TestHost.generate(level, 0, Blocks.STONE, Blocks.COPPER_ORE));

        TestHost.configure(null, null, ANY_ORE_RULE);
        // (17, 5, 1) is exactly where generate places the ore in chunk 1, so tracking that
        // position protects only that ore.
        VeinSavedData.get(level).track(new BlockPos(17, 5, 1), Blocks.COPPER_ORE.defaultBlockState());
        assertEquals(Blocks.COPPER_ORE.defaultBlockState(), TestHost.generate(level, 1, Blocks.STONE, Blocks.COPPER_ORE));
        // The same rule without dry run still replaces the untracked ore in chunk 2.
        assertEquals(Blocks.STONE.defaultBlockState(), TestHost.generate(level, 2, Blocks.STONE, Blocks.COPPER_ORE));
    }

    /**
     * Loads a stone chunk in which layer i, at y 5 + i, is all of the i-th ore.
     */
    private static ServerLevel layers(long seed, Block... ores) {
        ServerLevel level = new ServerLevel(Level.OVERWORLD, seed);
        ChunkAccess chunk = TestHost.chunk(level, 0, 0, Blocks.STONE);
        for (int layer = 0; layer < ores.length; layer++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Layer i sits at y 5 + i, inside the stone band from y 0 to 15.
                    chunk.setBlockState(new BlockPos(x, 5 + layer, z), ores[layer].defaultBlockState(), false);
                }
            }
        }
        // The ores are placed before the load event, so the mod sees them in the new chunk.
        TestHost.load(level, chunk);
        return level;
    }

    private static List<BlockState> layer(ServerLevel level, int layer) {
        // The states are read in a fixed x-then-z order, so lists from different levels compare
        // position by position.
        List<BlockState> states = new ArrayList<>();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                states.add(level.getBlockState(new BlockPos(x, 5 + layer, z)));
            }
        }
        return states;
    }
}
