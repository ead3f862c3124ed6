/*
 * These tests write global, area and ore JSON through TestHost.configure and check what the loader
 * makes of them. They cover the warning and error text, the global defaults used in place of bad
 * values, the order rules are sorted into, and the results of OreRule.matches. The matches helper
 * looks up a loaded rule by id and asks it about a position in one of three shared levels, passing
 * in that level's biome at the position.
 */
package net.dorvano.ore_generation_configuration;

import static net.dorvano.ore_generation_configuration.TestHost.SEED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Config diagnostics, rule order and the filters of OreRule.matches.
 */
final class OreGenerationConfigTest {
    /**
     * One level per dimension, all built with TestHost.SEED; the filter tests only read from them,
     * so they can be shared.
     */
    private static final ServerLevel OVERWORLD = new ServerLevel(Level.OVERWORLD, SEED);
    private static final ServerLevel NETHER = new ServerLevel(Level.NETHER, SEED);
    private static final ServerLevel END = new ServerLevel(Level.END, SEED);

    @Test
    void badGlobalValuesFallBackWithWarnings() {
        // Each key is bad in its own way: an object where a boolean is expected, a string that is
        // not a finite number, 65 when the range is 1 to 64, and an unknown mode name.
        OreGenerationConfig.LoadedConfig config = TestHost.configure(
                "{\"enabled\": {}, \"default_keep_chance\": \"NaN\", \"chunks_per_tick\": 65, \"unsafe_replacement_behavior\": \"sometimes\"}",
                null,
                "[]"
        );

        assertEquals(OreGenerationConfig.GlobalValues.defaults(), config.global());
        // The warnings do not follow key order in the JSON: the keep chance warning comes before
        // the enabled warning. An out-of-range chunks_per_tick falls back to 1 rather than being
        // clamped to 64.
        assertEquals(List.of(
                "Invalid finite number for global.default_keep_chance, using 1.0",
                "Invalid boolean for global.enabled, using true",
                "global.chunks_per_tick must be between 1 and 64, using 1",
                "Invalid value for global.unsafe_replacement_behavior, using auto. Supported values are auto, skip, and normal_updates."
        ), config.diagnostics().warnings());
    }

    @Test
    void badBlocksAndIdsAreReportedAndUnknownBlocksFailWhenAsked() {
        // Only minecraft:iron_ore survives in 'mixed'. The unknown, air and malformed entries each
        // produce one warning. "block" (singular) and a plain string for "blocks" are both
        // accepted, and generation_multiplier 0.5 is read as the keep chance.
        String ores = "[{\"id\": \"mixed\", \"blocks\": [\"minecraft:iron_ore\", \"create:zinc_ore\", \"minecraft:air\", \"Bad Id!\"],"
                + " \"priority\": \"high\", \"generation_multiplier\": 0.5},"
                + " {\"id\": \"only_air\", \"block\": \"minecraft:air\"},"
                + " {\"id\": \"Bad Id\", \"blocks\": \"minecraft:iron_ore\"}]";
        OreGenerationConfig.LoadedConfig config = TestHost.configure(null, null, ores);

        // 'Bad Id' is skipped before its blocks are checked, so it adds no block warnings.
        // 'only_air' loses its only block and is then dropped.
        assertEquals(List.of(
                "Ore rule 'mixed' references unknown block 'create:zinc_ore'",
                "Ore rule 'mixed' ignores minecraft:air as a target block",
                "ore.mixed.blocks has invalid resource location 'Bad Id!'",
                "Invalid integer for ore.mixed.priority, using 0",
                "Ore rule 'only_air' ignores minecraft:air as a target block",
                "Skipping ore rule 'only_air' because it has no valid blocks",
                "Skipping ore rule with invalid id 'Bad Id'"
        ), config.diagnostics().warnings());
        OreGenerationConfig.OreRule rule = config.rules().getFirst();
        assertEquals(List.of("mixed"), config.rules().stream().map(OreGenerationConfig.OreRule::id).toList());
        assertEquals(Set.of(Blocks.IRON_ORE), rule.blocks());
        assertEquals(0.5, rule.keepChance());

        // With fail_on_unknown_blocks set, the unknown-block message appears in errors instead.
        config = TestHost.configure("{\"fail_on_unknown_blocks\": true}", null, ores);
        assertEquals(List.of("Ore rule 'mixed' references unknown block 'create:zinc_ore'"), config.diagnostics().errors());
    }

    @Test
    void rulesAreOrderedByPriorityThenKeepChanceThenFileOrder() {
        // Every rule targets iron ore, so only priority, keep chance and position in the file
        // decide the order.
        OreGenerationConfig.LoadedConfig config = TestHost.configure(null, null, "["
                + "{\"id\": \"late\", \"blocks\": \"minecraft:iron_ore\", \"priority\": 5, \"keep_chance\": 0},"
                + "{\"id\": \"loose\", \"blocks\": \"minecraft:iron_ore\", \"priority\": 1, \"keep_chance\": 0.9},"
                + "{\"id\": \"strict_first\", \"blocks\": \"minecraft:iron_ore\", \"priority\": 1, \"keep_chance\": 0.1},"
                + "{\"id\": \"strict_second\", \"blocks\": \"minecraft:iron_ore\", \"priority\": 1, \"keep_chance\": 0.1},"
                + "{\"id\": \"off\", \"blocks\": \"minecraft:iron_ore\", \"enabled\": false}]");

        // 'off' sets no priority and sorts ahead of the priority 1 rules. Within priority 1, keep
        // chance 0.1 comes before 0.9, and the two 0.1 rules keep their file order. 'late'
        // (priority 5) comes last.
        assertEquals(List.of("off", "strict_first", "strict_second", "loose", "late"),
                config.rules().stream().map(OreGenerationConfig.OreRule::id).toList());
        // The per-block index keeps that order but leaves out the disabled rule.
        assertEquals(List.of("strict_first", "strict_second", "loose", "late"),
                config.rulesByBlock().get(Blocks.IRON_ORE).stream().map(OreGenerationConfig.OreRule::id).toList());
    }

    @Test
    void dimensionAndHeightFiltersApplyBlacklistFirst() {
        // 'dims' whitelists every minecraft dimension, which includes the nether, and also
        // blacklists the nether. 'band' gives min_y 10 and max_y -10, the wrong way round.
        OreGenerationConfig.LoadedConfig config = TestHost.configure(null, null, "["
                + "{\"id\": \"dims\", \"blocks\": \"minecraft:iron_ore\", \"dimension_whitelist\": \"minecraft:*\", \"dimension_blacklist\": \"minecraft:nether\"},"
                + "{\"id\": \"band\", \"blocks\": \"minecraft:iron_ore\", \"min_y\": 10, \"max_y\": -10}]");

        assertTrue(matches(config, "dims", OVERWORLD, 0, 0, 0));
        // The nether passes the whitelist, but the blacklist still rejects it.
        assertFalse(matches(config, "dims", NETHER, 0, 0, 0));
        // The band acts as -10 to 10: -10 matches, and 11 and -11 both fall outside.
        assertTrue(matches(config, "band", OVERWORLD, 0, -10, 0));
        assertFalse(matches(config, "band", OVERWORLD, 0, 11, 0));
        assertFalse(matches(config, "band", OVERWORLD, 0, -11, 0));
    }

    @Test
    void areaAndBiomeFiltersApplyBlacklistFirst() {
        // Each area is centred at y 0 with extent 10 per axis. Areas without a dimension are found
        // in the overworld, and nether_box is tied to the nether.
        String areas = "["
                + "{\"name\": \"box\", \"type\": \"box\", \"y\": 0, \"dimx\": 10, \"dimy\": 10, \"dimz\": 10},"
                + "{\"name\": \"ball\", \"type\": \"sphere\", \"y\": 0, \"dimx\": 10, \"dimy\": 10, \"dimz\": 10},"
                + "{\"name\": \"tube\", \"type\": \"cylinder\", \"y\": 0, \"dimx\": 10, \"dimy\": 2, \"dimz\": 10},"
                + "{\"name\": \"nether_box\", \"dimension\": \"minecraft:nether\", \"y\": 0, \"dimx\": 10, \"dimy\": 10, \"dimz\": 10}]";
        OreGenerationConfig.LoadedConfig config = TestHost.configure(null, areas, "["
                + "{\"id\": \"box\", \"blocks\": \"minecraft:iron_ore\", \"area_whitelist\": \"box\"},"
                + "{\"id\": \"ball\", \"blocks\": \"minecraft:iron_ore\", \"area_whitelist\": \"ball\"},"
                + "{\"id\": \"tube\", \"blocks\": \"minecraft:iron_ore\", \"area_whitelist\": \"tube\"},"
                + "{\"id\": \"ball_not_box\", \"blocks\": \"minecraft:iron_ore\", \"area_whitelist\": \"ball\", \"area_blacklist\": \"box\"},"
                + "{\"id\": \"in_nether\", \"blocks\": \"minecraft:iron_ore\", \"area_whitelist\": \"nether_box\"},"
                + "{\"id\": \"not_nether\", \"blocks\": \"minecraft:iron_ore\", \"biome_whitelist\": \"minecraft:*\", \"biome_blacklist\": \"#minecraft:is_nether\"},"
                + "{\"id\": \"plains\", \"blocks\": \"minecraft:iron_ore\", \"biome\": \"minecraft:plains\"}]");

        // (10, -10, 10) sits on the box's corner and matches, while x 11 does not, so the extents
        // reach 10 in each direction and the edges are included.
        assertTrue(matches(config, "box", OVERWORLD, 10, -10, 10));
        assertFalse(matches(config, "box", OVERWORLD, 11, 0, 0));
        // The sphere holds (7, 7, 0), at distance sqrt(98) ≈ 9.9, but not (8, 8, 0), at sqrt(128)
        // ≈ 11.3.
        assertTrue(matches(config, "ball", OVERWORLD, 7, 7, 0));
        assertFalse(matches(config, "ball", OVERWORLD, 8, 8, 0));
        // The cylinder's radius is 10 across x and z, and dimy 2 limits y: y 2 is inside and y 3
        // is outside.
        assertTrue(matches(config, "tube", OVERWORLD, 7, 2, 7));
        assertFalse(matches(config, "tube", OVERWORLD, 7, 3, 7));
        // (7, 7, 0) lies in both the ball and the box, and the box blacklist wins.
        assertFalse(matches(config, "ball_not_box", OVERWORLD, 7, 7, 0));
        assertTrue(matches(config, "in_nether", NETHER, 0, 0, 0));
        assertFalse(matches(config, "in_nether", OVERWORLD, 0, 0, 0));
        // The biome blacklist uses a tag, written with a leading #, to exclude the nether's biomes
        // while the wildcard whitelist admits every other minecraft biome.
        assertTrue(matches(config, "not_nether", OVERWORLD, 0, 0, 0));
        assertFalse(matches(config, "not_nether", NETHER, 0, 0, 0));
        assertTrue(matches(config, "plains", OVERWORLD, 0, 0, 0));
        assertFalse(matches(config, "plains", END, 0, 0, 0));
    }

    private static boolean matches(OreGenerationConfig.LoadedConfig config, String id, ServerLevel level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // orElseThrow fails the test if the loader dropped the rule with this id.
        OreGenerationConfig.OreRule rule = config.rules().stream().filter(candidate -> candidate.id().equals(id)).findFirst().orElseThrow();
        return rule.matches(level, pos, level.getBiome(pos));
    }
}
