/*
 * Loads the mod's ore-generation settings from three JSON files in its config folder, after
 * creating default files and moving older file names to the current ones. loadFromDisk reads the
 * global values first, then the areas, then the ore rules, which need both the global values and
 * the area map. Every problem goes into one Diagnostics collector instead of stopping the load, so
 * a bad file, entry or field becomes a warning or error plus a fallback value. The result is
 * published as an immutable LoadedConfig in a volatile field that get() returns. At runtime
 * OreRule.matches tests a position against dimension, height, area and biome criteria, and
 * rulesByBlock groups the enabled rules by target block.
 */
package net.dorvano.ore_generation_configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public final class OreGenerationConfig {
    /**
     * Pretty printing only affects the default files written here, so they are readable when a
     * user opens them.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Area names and rule ids must be non-empty and use only lowercase letters, digits,
     * underscore, dot, slash or hyphen, so "Frontier_0" or "a:b" is rejected.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_./-]+");

    /**
     * These paths are resolved once, when the class is initialised, from the loader's config
     * directory.
     */
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("ore_generation_configuration");
    private static final Path AREA_PATH = CONFIG_DIR.resolve("areas.json");
    private static final Path ORE_PATH = CONFIG_DIR.resolve("ores.json");
    /**
     * The legacy names are only read by migrateLegacyConfigFile, which renames them to the current
     * names.
     */
    private static final Path LEGACY_AREA_PATH = CONFIG_DIR.resolve("area.json");
    private static final Path LEGACY_ORE_PATH = CONFIG_DIR.resolve("ore.json");
    private static final Path GLOBAL_PATH = CONFIG_DIR.resolve("global.json");

    /**
     * Volatile so a thread calling get() sees a fully built config after a reload. It starts as an
     * empty config with default global values, so get() before the first load never returns null.
     */
    private static volatile LoadedConfig cached = LoadedConfig.empty();

    private OreGenerationConfig() {
    }

    /**
     * Returns the last published snapshot without touching the disk; call loadFromDisk to refresh
     * it.
     */
    public static LoadedConfig get() {
        return cached;
    }

    public static LoadedConfig loadFromDisk() {
        // Runs first so missing files exist before reading; if creating them failed, the reads
        // below fail and record errors instead.
        ensureDefaults();

        Diagnostics diagnostics = new Diagnostics();
        GlobalValues global = readGlobal(diagnostics);
        Map<String, AreaDefinition> areas = readAreas(diagnostics);
        // Must come after readGlobal and readAreas, because rules use fail_on_unknown_blocks, the
        // default keep chance and the area map to resolve area names.
        List<OreRule> rules = readOreRules(global, areas, diagnostics);

        LoadedConfig loaded = new LoadedConfig(global, areas, rules, diagnostics.freeze());
        // Published before logging, so other threads already see the new config while the warnings
        // are being written.
        cached = loaded;

        logDiagnostics(loaded);
        logSableUnsafeReplacementBehavior(global);
        return loaded;
    }

    /**
     * Legacy files are migrated before the existence checks, so an old file is moved into place
     * instead of being hidden by a freshly written default. Any IOException stops the remaining
     * steps and is only logged.
     */
    public static void ensureDefaults() {
        try {
            Files.createDirectories(CONFIG_DIR);
            migrateLegacyConfigFile(LEGACY_AREA_PATH, AREA_PATH);
            migrateLegacyConfigFile(LEGACY_ORE_PATH, ORE_PATH);

            if (Files.notExists(GLOBAL_PATH)) {
                writeGlobalDefault();
            }
            if (Files.notExists(AREA_PATH)) {
                writeAreaDefault();
            }
            if (Files.notExists(ORE_PATH)) {
                writeOreDefault();
            }
        } catch (IOException exception) {
            OreGenerationConfiguration.LOGGER.error("Failed to initialise {}", CONFIG_DIR, exception);
        }
    }

    /**
     * Does nothing when the new file already exists, leaving the legacy file where it is, or when
     * there is no legacy file.
     */
    private static void migrateLegacyConfigFile(Path legacyPath, Path newPath) throws IOException {
        if (Files.exists(newPath) || Files.notExists(legacyPath)) {
            return;
        }
        Files.move(legacyPath, newPath);
        OreGenerationConfiguration.LOGGER.info("Migrated Ore Generation Configuration file {} to {}", legacyPath.getFileName(), newPath.getFileName());
    }

    private static GlobalValues readGlobal(Diagnostics diagnostics) {
        try (Reader reader = Files.newBufferedReader(GLOBAL_PATH)) {
            JsonObject object = GSON.fromJson(reader, JsonObject.class);
            // An empty file makes Gson return null, which is treated as an empty object so every
            // key uses its fallback.
            return parseGlobal(object == null ? new JsonObject() : object, diagnostics);
        } catch (IOException | JsonParseException exception) {
            diagnostics.error("Failed to read global.json: " + exception.getMessage());
            OreGenerationConfiguration.LOGGER.error("Failed to read {}", GLOBAL_PATH, exception);
            // On any read or parse failure the whole file falls back to defaults rather than
            // keeping the values parsed so far.
            return GlobalValues.defaults();
        }
    }

    private static Map<String, AreaDefinition> readAreas(Diagnostics diagnostics) {
        try (Reader reader = Files.newBufferedReader(AREA_PATH)) {
            JsonArray array = GSON.fromJson(reader, JsonArray.class);
            // An empty file yields no areas.
            if (array == null) {
                return Map.of();
            }
            Map<String, AreaDefinition> areas = new LinkedHashMap<>();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    diagnostics.warn("Skipping non-object entry in areas.json");
                    continue;
                }
                AreaDefinition area = parseArea(element.getAsJsonObject(), diagnostics);
                if (area != null) {
                    // The later entry replaces the earlier one, but the LinkedHashMap keeps the
                    // key at the position of its first insertion.
                    if (areas.containsKey(area.name())) {
                        diagnostics.warn("Duplicate area id '" + area.name() + "' replaced by later entry");
                    }
                    areas.put(area.name(), area);
                }
            }
            return areas;
        } catch (IOException | JsonParseException exception) {
            diagnostics.error("Failed to read areas.json: " + exception.getMessage());
            OreGenerationConfiguration.LOGGER.error("Failed to read {}", AREA_PATH, exception);
            return Map.of();
        }
    }

    private static List<OreRule> readOreRules(GlobalValues global, Map<String, AreaDefinition> areas, Diagnostics diagnostics) {
        try (Reader reader = Files.newBufferedReader(ORE_PATH)) {
            JsonArray array = GSON.fromJson(reader, JsonArray.class);
            if (array == null) {
                return List.of();
            }
            List<OreRule> rules = new ArrayList<>();
            // Counts object entries handed to parseOreRule, including ones it rejects, so stored
            // order values can have gaps; non-object entries do not consume a number.
            int order = 0;
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    diagnostics.warn("Skipping non-object entry in ores.json");
                    continue;
                }
                OreRule rule = parseOreRule(element.getAsJsonObject(), global, areas, diagnostics, order++);
                if (rule != null) {
                    rules.add(rule);
                }
            }
            // Ascending priority, then ascending keep chance, then file order. For example two
            // priority 10 rules with keep chances 0.25 and 0.0 end up with the 0.0 rule first.
            rules.sort(Comparator.comparingInt(OreRule::priority)
                    .thenComparingDouble(OreRule::keepChance)
                    .thenComparingInt(OreRule::order));
            return List.copyOf(rules);
        } catch (IOException | JsonParseException exception) {
            diagnostics.error("Failed to read ores.json: " + exception.getMessage());
            OreGenerationConfiguration.LOGGER.error("Failed to read {}", ORE_PATH, exception);
            return List.of();
        }
    }

    private static GlobalValues parseGlobal(JsonObject object, Diagnostics diagnostics) {
        // Clamped to the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        double defaultKeepChance = clampUnit(getDouble(object, "default_keep_chance", 1.0D, diagnostics, "global.default_keep_chance"));
        // Out-of-range values are later replaced by 1, not clamped, so 100 becomes 1 rather than
        // 64.
        int chunksPerTick = getInt(object, "chunks_per_tick", 1, diagnostics, "global.chunks_per_tick");
        // Arguments follow the GlobalValues component order. unsafe_replacement_behavior is read
        // with getString, which falls back to "auto" silently when the value is not a string.
        return new GlobalValues(
                getBoolean(object, "enabled", true, diagnostics, "global.enabled"),
                getBoolean(object, "debug_logging", false, diagnostics, "global.debug_logging"),
                getBoolean(object, "dry_run", false, diagnostics, "global.dry_run"),
                getBoolean(object, "fail_on_unknown_blocks", false, diagnostics, "global.fail_on_unknown_blocks"),
                getBoolean(object, "fail_on_unknown_biomes", false, diagnostics, "global.fail_on_unknown_biomes"),
                defaultKeepChance,
                getBoolean(object, "print_startup_summary", true, diagnostics, "global.print_startup_summary"),
                clampInt(chunksPerTick, 1, 64, 1, diagnostics, "global.chunks_per_tick"),
                getBoolean(object, "direct_chunk_writes", true, diagnostics, "global.direct_chunk_writes"),
                parseUnsafeReplacementBehavior(getString(object, "unsafe_replacement_behavior", "auto"), diagnostics)
        );
    }

    private static AreaDefinition parseArea(JsonObject object, Diagnostics diagnostics) {
        String name = getString(object, "name", "");
        // getString returns "" for a missing or non-primitive name, so such areas are skipped here
        // with a warning.
        if (name.isBlank() || !VALID_ID.matcher(name).matches()) {
            diagnostics.warn("Skipping area with invalid name '" + name + "'");
            return null;
        }

        // A missing type means box; the name is matched case-insensitively.
        AreaShape shape = AreaShape.fromName(getString(object, "type", "box"));
        if (shape == null) {
            diagnostics.warn("Skipping area '" + name + "' because its type is unsupported. Supported types are box, sphere, and cylinder.");
            return null;
        }

        // Extents below 1 are raised to 1, so 0 or -5 becomes 1. They act as half-extents: a box
        // with dimx 128 reaches 128 blocks either side of x.
        int dimX = Math.max(1, getInt(object, "dimx", 1, diagnostics, "area." + name + ".dimx"));
        int dimY = Math.max(1, getInt(object, "dimy", 1, diagnostics, "area." + name + ".dimy"));
        int dimZ = Math.max(1, getInt(object, "dimz", 1, diagnostics, "area." + name + ".dimz"));
        // A missing dimension key gives null, meaning the area applies in every dimension; a
        // present but invalid value falls back to the overworld inside parseDimension. The centre
        // y defaults to 128.
        return new AreaDefinition(
                name,
                shape,
                object.has("dimension") ? parseDimension(getString(object, "dimension", ""), diagnostics, "area." + name + ".dimension") : null,
                getInt(object, "x", 0, diagnostics, "area." + name + ".x"),
                getInt(object, "y", 128, diagnostics, "area." + name + ".y"),
                getInt(object, "z", 0, diagnostics, "area." + name + ".z"),
                dimX, dimY, dimZ
        );
    }

    private static OreRule parseOreRule(JsonObject object, GlobalValues global, Map<String, AreaDefinition> areas, Diagnostics diagnostics, int order) {
        String id = getString(object, "id", "");
        if (id.isBlank() || !VALID_ID.matcher(id).matches()) {
            diagnostics.warn("Skipping ore rule with invalid id '" + id + "'");
            return null;
        }

        // Unknown blocks only drop that entry; with fail_on_unknown_blocks they are recorded as
        // errors, but the rule is still built from its remaining blocks.
        Set<Block> blocks = parseBlocks(object, id, global, diagnostics);
        if (blocks.isEmpty()) {
            diagnostics.warn("Skipping ore rule '" + id + "' because it has no valid blocks");
            return null;
        }

        // These keys are not read at all; the rule continues with its blocks.
        if (object.has("placed_features") || object.has("placed_feature_ids")) {
            diagnostics.warn("Ore rule '" + id + "' uses placed_features, but that field has been removed. Target ores with blocks instead.");
        }

        // If keep_chance is absent, generation_multiplier is read in its place.
        double keepChance = object.has("keep_chance")
                ? getDouble(object, "keep_chance", global.defaultKeepChance(), diagnostics, "ore." + id + ".keep_chance")
                : getDouble(object, "generation_multiplier", global.defaultKeepChance(), diagnostics, "ore." + id + ".generation_multiplier");

        // Only keep_chance is clamped to 0 to 1 here; min_y and max_y default to the full int
        // range and may be given in either order because matches takes their min and max. For the
        // biome whitelist only the first present key among biome_whitelist, biomes and biome is
        // read.
        return new OreRule(
                id,
                order,
                getBoolean(object, "enabled", true, diagnostics, "ore." + id + ".enabled"),
                Set.copyOf(blocks),
                parseResourceCriteria(object.get("dimension_whitelist"), diagnostics, "ore." + id + ".dimension_whitelist"),
                parseResourceCriteria(object.get("dimension_blacklist"), diagnostics, "ore." + id + ".dimension_blacklist"),
                parseBiomes(firstPresent(object, "biome_whitelist", "biomes", "biome"), diagnostics, "ore." + id + ".biome_whitelist"),
                parseBiomes(firstPresent(object, "biome_blacklist", "biomes_blacklist"), diagnostics, "ore." + id + ".biome_blacklist"),
                parseAreaList(object.get("area_whitelist"), areas, diagnostics, "ore." + id + ".area_whitelist"),
                parseAreaList(object.get("area_blacklist"), areas, diagnostics, "ore." + id + ".area_blacklist"),
                getInt(object, "min_y", Integer.MIN_VALUE, diagnostics, "ore." + id + ".min_y"),
                getInt(object, "max_y", Integer.MAX_VALUE, diagnostics, "ore." + id + ".max_y"),
                clampUnit(keepChance),
                parseReplacement(object, id, diagnostics),
                getInt(object, "priority", 0, diagnostics, "ore." + id + ".priority")
        );
    }

    private static Set<Block> parseBlocks(JsonObject object, String id, GlobalValues global, Diagnostics diagnostics) {
        Set<Block> blocks = new LinkedHashSet<>();
        // When both keys exist, "blocks" wins and "block" is ignored.
        JsonElement element = firstPresent(object, "blocks", "block");
        if (element == null || element.isJsonNull()) {
            diagnostics.warn("Ore rule '" + id + "' has no blocks list");
            return blocks;
        }
        for (String value : stringList(element, diagnostics, "ore." + id + ".blocks")) {
            ResourceLocation location = parseLocation(value, diagnostics, "ore." + id + ".blocks");
            if (location == null) {
                continue;
            }
            // Unknown ids are detected with containsKey before any lookup.
            if (!BuiltInRegistries.BLOCK.containsKey(location)) {
                String message = "Ore rule '" + id + "' references unknown block '" + location + "'";
                if (global.failOnUnknownBlocks()) {
                    diagnostics.error(message);
                } else {
                    diagnostics.warn(message);
                }
                continue;
            }
            Block block = BuiltInRegistries.BLOCK.get(location);
            // Air is never a target, so a rule listing only air ends up with no blocks and is
            // skipped.
            if (block == Blocks.AIR) {
                diagnostics.warn("Ore rule '" + id + "' ignores minecraft:air as a target block");
                continue;
            }
            blocks.add(block);
        }
        return blocks;
    }

    private static Replacement parseReplacement(JsonObject object, String id, Diagnostics diagnostics) {
        JsonElement element = object.get("replacement");
        // A missing or null replacement means auto.
        if (element == null || element.isJsonNull()) {
            return Replacement.automatic();
        }
        // A single string may be "auto", "nothing" (both case-insensitive) or one block id; an
        // invalid id falls back to auto rather than dropping the rule.
        if (element.isJsonPrimitive()) {
            String value = element.getAsString();
            if ("auto".equalsIgnoreCase(value)) {
                return Replacement.automatic();
            }
            if ("nothing".equalsIgnoreCase(value)) {
                return Replacement.nothing();
            }
            ReplacementChoice choice = parseReplacementChoice(value, id, diagnostics);
            return choice == null ? Replacement.automatic() : Replacement.weighted(List.of(choice));
        }
        if (!element.isJsonArray()) {
            diagnostics.warn("Ore rule '" + id + "' replacement must be 'auto', 'nothing', a block id, or a list of block ids. Falling back to auto.");
            return Replacement.automatic();
        }

        // positions holds each valid entry's index in the original list so its weight can be
        // looked up there.
        List<BlockState> states = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        List<String> values = stringList(element, diagnostics, "ore." + id + ".replacement");
        for (int index = 0; index < values.size(); index++) {
            ReplacementChoice choice = parseReplacementChoice(values.get(index), id, diagnostics);
            if (choice != null) {
                states.add(choice.state());
                positions.add(index);
            }
        }
        if (states.isEmpty()) {
            diagnostics.warn("Ore rule '" + id + "' replacement list has no valid blocks. Falling back to auto.");
            return Replacement.automatic();
        }

        // Weights line up with the whole replacement list, so each valid block keeps the weight
        // written at its own position even when an invalid block comes before it.
        List<Integer> weights = parseWeights(object.get("weight"), values.size(), diagnostics, "ore." + id + ".weight");
        // For example replacement ["bad:block", "minecraft:stone"] with weight [3, 7] keeps only
        // stone, at position 1, so it gets weight 7.
        List<ReplacementChoice> choices = new ArrayList<>();
        for (int index = 0; index < states.size(); index++) {
            choices.add(new ReplacementChoice(states.get(index), weights.get(positions.get(index))));
        }
        return Replacement.weighted(choices);
    }

    private static ReplacementChoice parseReplacementChoice(String value, String id, Diagnostics diagnostics) {
        ResourceLocation location = parseLocation(value, diagnostics, "ore." + id + ".replacement");
        // Ids that fail to parse or are not registered blocks are rejected with a warning.
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
            diagnostics.warn("Ore rule '" + id + "' has invalid replacement block '" + value + "'");
            return null;
        }
        Block block = BuiltInRegistries.BLOCK.get(location);
        if (block == Blocks.AIR) {
            diagnostics.warn("Ore rule '" + id + "' replacement list ignores minecraft:air. Use replacement: \"nothing\" for air.");
            return null;
        }
        // Weight 1 is a placeholder: the list path rebuilds the choice with the parsed weight,
        // while the single-string path keeps 1.
        return new ReplacementChoice(block.defaultBlockState(), 1);
    }

    private static List<Integer> parseWeights(JsonElement element, int size, Diagnostics diagnostics, String context) {
        List<Integer> result = new ArrayList<>();
        // Prefilled with 1 so every replacement position has a weight even when the weight field
        // is missing or short.
        for (int index = 0; index < size; index++) {
            result.add(1);
        }
        if (element == null || element.isJsonNull()) {
            return result;
        }
        if (!element.isJsonArray()) {
            diagnostics.warn(context + " must be a list of integers, using weight 1 for every replacement");
            return result;
        }
        JsonArray array = element.getAsJsonArray();
        // Extra weights beyond the replacement list are ignored, and missing ones stay at 1.
        // Weights below 1 are raised to 1. For example, [0, 5] becomes [1, 5].
        for (int index = 0; index < Math.min(size, array.size()); index++) {
            try {
                // Entries that getAsInt cannot read, such as a string "x" or a nested object, are
                // caught and leave that position at 1.
                result.set(index, Math.max(1, array.get(index).getAsInt()));
            } catch (RuntimeException exception) {
                diagnostics.warn("Invalid replacement weight at " + context + "[" + index + "], using 1");
            }
        }
        return result;
    }

    private static List<AreaDefinition> parseAreaList(JsonElement element, Map<String, AreaDefinition> areas, Diagnostics diagnostics, String context) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        List<AreaDefinition> result = new ArrayList<>();
        // Unknown area names are warned about and dropped; if every name is unknown the list is
        // empty, and matches treats an empty whitelist as no area restriction.
        for (String areaName : stringList(element, diagnostics, context)) {
            AreaDefinition area = areas.get(areaName);
            if (area == null) {
                diagnostics.warn(context + " references unknown area '" + areaName + "'");
                continue;
            }
            result.add(area);
        }
        return result;
    }

    private static List<ResourceCriterion> parseResourceCriteria(JsonElement element, Diagnostics diagnostics, String context) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        List<ResourceCriterion> result = new ArrayList<>();
        // Invalid entries are dropped, so a dimension whitelist made only of invalid entries also
        // ends up empty and unrestricted.
        for (String value : stringList(element, diagnostics, context)) {
            ResourceCriterion criterion = parseResourceCriterion(value, diagnostics, context);
            if (criterion != null) {
                result.add(criterion);
            }
        }
        return result;
    }

    private static List<BiomeCriterion> parseBiomes(JsonElement element, Diagnostics diagnostics, String context) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        List<BiomeCriterion> result = new ArrayList<>();
        for (String value : stringList(element, diagnostics, context)) {
            // A leading "#" makes a biome tag criterion, "namespace:*" a namespace criterion, and
            // anything else an exact biome id.
            if (value.startsWith("#")) {
                ResourceLocation location = parseLocation(value.substring(1), diagnostics, context);
                if (location != null) {
                    result.add(BiomeCriterion.tag(location));
                }
                continue;
            }
            if (isNamespaceWildcard(value)) {
                // The namespace is validated by parsing "<namespace>:marker", so "MyMod:*" becomes
                // "mymod:marker" after lowercasing and yields namespace "mymod".
                ResourceLocation namespaceMarker = parseLocation(value.substring(0, value.length() - 2) + ":marker", diagnostics, context);
                if (namespaceMarker != null) {
                    result.add(BiomeCriterion.namespace(namespaceMarker.getNamespace()));
                }
                continue;
            }
            ResourceLocation location = parseLocation(value, diagnostics, context);
            if (location != null) {
                result.add(BiomeCriterion.exact(location));
            }
        }
        return result;
    }

    private static List<String> stringList(JsonElement element, Diagnostics diagnostics, String context) {
        List<String> result = new ArrayList<>();
        // Non-primitive entries are skipped; numbers and booleans are primitives and arrive as
        // their string form.
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) {
                if (entry.isJsonPrimitive()) {
                    result.add(entry.getAsString());
                } else {
                    diagnostics.warn(context + " contains a non-string entry");
                }
            }
        } else if (element.isJsonPrimitive()) {
            // A single string is treated as a one-element list.
            result.add(element.getAsString());
        } else {
            diagnostics.warn(context + " must be a string or list of strings");
        }
        return result;
    }

    /**
     * Returns the first key present even if its value is JSON null; callers then treat null as
     * absent and do not try the later keys.
     */
    private static JsonElement firstPresent(JsonObject object, String... keys) {
        for (String key : keys) {
            if (object.has(key)) {
                return object.get(key);
            }
        }
        return null;
    }

    private static ResourceKey<Level> parseDimension(String value, Diagnostics diagnostics, String context) {
        // "minecraft:nether" is aliased to "minecraft:the_nether"; the alias is checked before
        // lowercasing, so it only applies to that exact spelling.
        ResourceLocation location = parseLocation("minecraft:nether".equals(value) ? "minecraft:the_nether" : value, diagnostics, context);
        // An invalid dimension falls back to the overworld instead of dropping the area.
        return ResourceKey.create(Registries.DIMENSION, location == null ? Level.OVERWORLD.location() : location);
    }

    private static ResourceCriterion parseResourceCriterion(String value, Diagnostics diagnostics, String context) {
        if (isNamespaceWildcard(value)) {
            ResourceLocation namespaceMarker = parseLocation(value.substring(0, value.length() - 2) + ":marker", diagnostics, context);
            return namespaceMarker == null ? null : ResourceCriterion.namespace(namespaceMarker.getNamespace());
        }
        // Same nether alias as parseDimension, but an invalid value returns null and the criterion
        // is dropped.
        ResourceLocation location = parseLocation("minecraft:nether".equals(value) ? "minecraft:the_nether" : value, diagnostics, context);
        return location == null ? null : ResourceCriterion.exact(location);
    }

    private static boolean isNamespaceWildcard(String value) {
        // The length check excludes a bare ":*" with no namespace.
        return value.endsWith(":*") && value.length() > 2;
    }

    private static ResourceLocation parseLocation(String value, Diagnostics diagnostics, String context) {
        try {
            // Lowercased first, so "Minecraft:Stone" parses as "minecraft:stone"; a value without
            // a colon gets the default minecraft namespace.
            return ResourceLocation.parse(value.toLowerCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            diagnostics.warn(context + " has invalid resource location '" + value + "'");
            return null;
        }
    }

    private static String getString(JsonObject object, String key, String fallback) {
        try {
            // Unlike the other getters this records no warning; a non-primitive value quietly
            // yields the fallback.
            return object.has(key) ? object.get(key).getAsString() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback, Diagnostics diagnostics, String context) {
        if (!object.has(key)) {
            return fallback;
        }
        try {
            return object.get(key).getAsBoolean();
        } catch (RuntimeException exception) {
            diagnostics.warn("Invalid boolean for " + context + ", using " + fallback);
            return fallback;
        }
    }

    private static int getInt(JsonObject object, String key, int fallback, Diagnostics diagnostics, String context) {
        if (!object.has(key)) {
            return fallback;
        }
        try {
            long value = object.get(key).getAsLong();
            // Read as a long and saturated to the int range, so 3000000000 becomes
            // Integer.MAX_VALUE.
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
        } catch (RuntimeException exception) {
            diagnostics.warn("Invalid integer for " + context + ", using " + fallback);
            return fallback;
        }
    }

    private static double getDouble(JsonObject object, String key, double fallback, Diagnostics diagnostics, String context) {
        if (!object.has(key)) {
            return fallback;
        }
        try {
            double value = object.get(key).getAsDouble();
            // Non-finite values are rejected with a warning and replaced by the fallback.
            if (Double.isFinite(value)) {
                return value;
            }
            diagnostics.warn("Invalid finite number for " + context + ", using " + fallback);
            return fallback;
        } catch (RuntimeException exception) {
            diagnostics.warn("Invalid number for " + context + ", using " + fallback);
            return fallback;
        }
    }

    private static double clampUnit(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static int clampInt(int value, int min, int max, int fallback, Diagnostics diagnostics, String context) {
        // Out-of-range input is replaced by the fallback, not moved to the nearest bound.
        if (value < min || value > max) {
            diagnostics.warn(context + " must be between " + min + " and " + max + ", using " + fallback);
            return fallback;
        }
        return value;
    }

    private static UnsafeReplacementBehavior parseUnsafeReplacementBehavior(String value, Diagnostics diagnostics) {
        // Matched case-insensitively, so "SKIP" selects SKIP.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "auto" -> UnsafeReplacementBehavior.AUTO;
            case "skip" -> UnsafeReplacementBehavior.SKIP;
            case "normal_updates" -> UnsafeReplacementBehavior.NORMAL_UPDATES;
            default -> {
                diagnostics.warn("Invalid value for global.unsafe_replacement_behavior, using auto. Supported values are auto, skip, and normal_updates.");
                yield UnsafeReplacementBehavior.AUTO;
            }
        };
    }

    private static void logSableUnsafeReplacementBehavior(GlobalValues global) {
        // Logs only when the behavior is AUTO or SKIP and the mod checked by isSableLoaded is
        // present, since the message states that auto resolves to skip in that case.
        if (global.unsafeReplacementBehavior() == UnsafeReplacementBehavior.NORMAL_UPDATES || !isSableLoaded()) {
            return;
        }
        OreGenerationConfiguration.LOGGER.warn("[Ore Generation Configuration] Sable is installed and unsafe_replacement_behavior resolves to skip. OGC will avoid normal block updates for unsafe replacements, so replacements such as air, fluids, block entities, light-changing states, or non-solid states may be skipped. Set unsafe_replacement_behavior to normal_updates to force the old fallback behavior.");
    }

    private static boolean isSableLoaded() {
        try {
            // Any runtime exception from the mod list is treated as not loaded.
            return ModList.get().isLoaded("sable");
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * All warnings are logged before all errors, each in the order it was recorded.
     */
    private static void logDiagnostics(LoadedConfig config) {
        for (String warning : config.diagnostics().warnings()) {
            OreGenerationConfiguration.LOGGER.warn("[Ore Generation Configuration] {}", warning);
        }
        for (String error : config.diagnostics().errors()) {
            OreGenerationConfiguration.LOGGER.error("[Ore Generation Configuration] {}", error);
        }
    }

    private static void writeGlobalDefault() throws IOException {
        JsonObject object = new JsonObject();
        object.addProperty("enabled", true);
        object.addProperty("debug_logging", false);
        object.addProperty("dry_run", false);
        object.addProperty("fail_on_unknown_blocks", false);
        object.addProperty("fail_on_unknown_biomes", false);
        object.addProperty("default_keep_chance", 1.0D);
        object.addProperty("print_startup_summary", true);
        object.addProperty("chunks_per_tick", 1);
        object.addProperty("direct_chunk_writes", true);
        object.addProperty("unsafe_replacement_behavior", "auto");
        // Only called when the file is missing, so an existing user file is never overwritten.
        try (Writer writer = Files.newBufferedWriter(GLOBAL_PATH)) {
            GSON.toJson(object, writer);
        }
    }

    private static void writeAreaDefault() throws IOException {
        JsonArray array = new JsonArray();
        // Nine areas, frontier_0 to frontier_8, are written as overworld boxes centred at 0, 128,
        // 0, each using its value as both the x and z half-extent with a dimy of 256.
        int[] radii = {128, 224, 448, 768, 1152, 1600, 2304, 3072, 4096};
        for (int index = 0; index < radii.length; index++) {
            JsonObject area = new JsonObject();
            area.addProperty("dimension", "minecraft:overworld");
            area.addProperty("name", "frontier_" + index);
            area.addProperty("type", "box");
            area.addProperty("x", 0);
            area.addProperty("y", 128);
            area.addProperty("z", 0);
            area.addProperty("dimx", radii[index]);
            area.addProperty("dimy", 256);
            area.addProperty("dimz", radii[index]);
            array.add(area);
        }
        try (Writer writer = Files.newBufferedWriter(AREA_PATH)) {
            GSON.toJson(array, writer);
        }
    }

    private static void writeOreDefault() throws IOException {
        JsonArray array = new JsonArray();
        // Rules refer to areas by name, so renaming an area in areas.json leaves the rule's area
        // whitelist empty and therefore unrestricted. All keep chances are 0 except gold at 0.25,
        // and priorities rise from 10 to 70 in file order.
        array.add(defaultRule("deny_copper_in_starter_frontier", List.of("minecraft:copper_ore", "minecraft:deepslate_copper_ore"), List.of("frontier_0"), 0.0D, 10));
        array.add(defaultRule("deny_iron_before_frontier_2", List.of("minecraft:iron_ore", "minecraft:deepslate_iron_ore"), List.of("frontier_1"), 0.0D, 20));
        array.add(defaultRule("reduce_gold_before_frontier_3", List.of("minecraft:gold_ore", "minecraft:deepslate_gold_ore"), List.of("frontier_2"), 0.25D, 30));
        array.add(defaultRule("deny_diamond_before_frontier_5", List.of("minecraft:diamond_ore", "minecraft:deepslate_diamond_ore"), List.of("frontier_4"), 0.0D, 40));
        array.add(defaultRule("deny_redstone_before_frontier_4", List.of("minecraft:redstone_ore", "minecraft:deepslate_redstone_ore"), List.of("frontier_3"), 0.0D, 50));
        array.add(defaultRule("deny_lapis_before_frontier_4", List.of("minecraft:lapis_ore", "minecraft:deepslate_lapis_ore"), List.of("frontier_3"), 0.0D, 60));
        array.add(defaultRule("deny_create_zinc_before_frontier_2", List.of("create:zinc_ore", "create:deepslate_zinc_ore"), List.of("frontier_1"), 0.0D, 70));
        try (Writer writer = Files.newBufferedWriter(ORE_PATH)) {
            GSON.toJson(array, writer);
        }
    }

    private static JsonObject defaultRule(String id, List<String> blocks, List<String> areaWhitelist, double keepChance, int priority) {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("enabled", true);
        JsonArray blockArray = new JsonArray();
        blocks.forEach(blockArray::add);
        object.add("blocks", blockArray);
        JsonArray dimensions = new JsonArray();
        dimensions.add("minecraft:overworld");
        object.add("dimension_whitelist", dimensions);
        JsonArray areas = new JsonArray();
        areaWhitelist.forEach(areas::add);
        object.add("area_whitelist", areas);
        object.addProperty("keep_chance", keepChance);
        // Written explicitly even though a missing replacement also means auto.
        object.addProperty("replacement", "auto");
        object.addProperty("priority", priority);
        return object;
    }

    public record LoadedConfig(GlobalValues global, Map<String, AreaDefinition> areasByName, List<OreRule> rules, FrozenDiagnostics diagnostics) {
        /**
         * Copies into immutable collections; Map.copyOf does not keep the LinkedHashMap insertion
         * order and rejects nulls, so a null map throws here.
         */
        public LoadedConfig {
            areasByName = Map.copyOf(areasByName);
            rules = List.copyOf(rules);
            Objects.requireNonNull(global, "global");
            Objects.requireNonNull(diagnostics, "diagnostics");
        }

        public static LoadedConfig empty() {
            return new LoadedConfig(GlobalValues.defaults(), Map.of(), List.of(), new FrozenDiagnostics(List.of(), List.of()));
        }

        /**
         * True when at least one warning or error was recorded during the load.
         */
        public boolean hasIssues() {
            return !this.diagnostics.warnings().isEmpty() || !this.diagnostics.errors().isEmpty();
        }

        /**
         * Built fresh on every call. Each block's list follows the sorted rules order (priority,
         * keep chance, file order), and disabled rules are left out entirely.
         */
        public Map<Block, List<OreRule>> rulesByBlock() {
            Map<Block, List<OreRule>> result = new LinkedHashMap<>();
            for (OreRule rule : this.rules) {
                if (!rule.enabled()) {
                    continue;
                }
                for (Block block : rule.blocks()) {
                    result.computeIfAbsent(block, ignored -> new ArrayList<>()).add(rule);
                }
            }
            // The per-block lists become immutable, while the outer map stays a mutable
            // LinkedHashMap owned by the caller.
            result.replaceAll((ignored, rules) -> List.copyOf(rules));
            return result;
        }
    }

    public record GlobalValues(
            boolean enabled,
            boolean debugLogging,
            boolean dryRun,
            boolean failOnUnknownBlocks,
            boolean failOnUnknownBiomes,
            double defaultKeepChance,
            boolean printStartupSummary,
            int chunksPerTick,
            boolean directChunkWrites,
            UnsafeReplacementBehavior unsafeReplacementBehavior
    ) {
        public GlobalValues {
            // Only the behavior is null-checked; the other components are primitives.
            Objects.requireNonNull(unsafeReplacementBehavior, "unsafeReplacementBehavior");
        }

        public static GlobalValues defaults() {
            // Mirrors the values that writeGlobalDefault writes to global.json.
            return new GlobalValues(true, false, false, false, false, 1.0D, true, 1, true, UnsafeReplacementBehavior.AUTO);
        }
    }

    public enum UnsafeReplacementBehavior {
        AUTO,
        SKIP,
        NORMAL_UPDATES
    }

    public record AreaDefinition(String name, AreaShape shape, ResourceKey<Level> dimension, int x, int y, int z, int dimX, int dimY, int dimZ) {
        public boolean contains(Level level, BlockPos pos) {
            // A null dimension matches every level.
            if (this.dimension != null && !this.dimension.equals(level.dimension())) {
                return false;
            }
            // The area's x, y and z form its centre.
            return insideShape(pos, new BlockPos(this.x, this.y, this.z));
        }

        private boolean insideShape(BlockPos pos, BlockPos center) {
            int dx = Math.abs(pos.getX() - center.getX());
            int dy = Math.abs(pos.getY() - center.getY());
            int dz = Math.abs(pos.getZ() - center.getZ());
            return switch (this.shape) {
                // Bounds are inclusive, so dimX 128 covers dx from 0 to 128, a span of 257 blocks.
                case BOX -> dx <= this.dimX && dy <= this.dimY && dz <= this.dimZ;
                // An ellipsoid test. With all extents 10, an offset of (6, 0, 8) gives 0.36 + 0 +
                // 0.64 = 1.0, which is inside.
                case SPHERE -> normalizedSquared(dx, this.dimX) + normalizedSquared(dy, this.dimY) + normalizedSquared(dz, this.dimZ) <= 1.0D;
                // An ellipse in x and z with a vertical axis, limited in y by dimY as a box would
                // be.
                case CYLINDER -> normalizedSquared(dx, this.dimX) + normalizedSquared(dz, this.dimZ) <= 1.0D && dy <= this.dimY;
            };
        }

        private static double normalizedSquared(int distance, int radius) {
            // The radius is raised to at least 1 because the record can be built directly without
            // the parseArea check.
            double safeRadius = Math.max(1.0D, radius);
            double value = distance / safeRadius;
            return value * value;
        }
    }

    public enum AreaShape {
        BOX,
        SPHERE,
        CYLINDER;

        public static AreaShape fromName(String name) {
            // Returns null for unknown names; parseArea turns that into a skipped area.
            return switch (name.toLowerCase(Locale.ROOT)) {
                case "box" -> BOX;
                case "sphere" -> SPHERE;
                case "cylinder" -> CYLINDER;
                default -> null;
            };
        }
    }

    public record OreRule(
            String id,
            int order,
            boolean enabled,
            Set<Block> blocks,
            List<ResourceCriterion> dimensionWhitelist,
            List<ResourceCriterion> dimensionBlacklist,
            List<BiomeCriterion> biomeWhitelist,
            List<BiomeCriterion> biomeBlacklist,
            List<AreaDefinition> areaWhitelist,
            List<AreaDefinition> areaBlacklist,
            int minY,
            int maxY,
            double keepChance,
            Replacement replacement,
            int priority
    ) {
        /**
         * Checks run in a fixed order: dimension blacklist, dimension whitelist, height, area
         * blacklist, area whitelist, biome blacklist, biome whitelist. A blacklist hit always
         * rejects, and an empty whitelist means that criterion does not restrict.
         */
        public boolean matches(Level level, BlockPos pos, Holder<Biome> biome) {
            ResourceLocation dimensionId = level.dimension().location();
            if (this.dimensionBlacklist.stream().anyMatch(criterion -> criterion.matches(dimensionId))) {
                return false;
            }
            if (!this.dimensionWhitelist.isEmpty() && this.dimensionWhitelist.stream().noneMatch(criterion -> criterion.matches(dimensionId))) {
                return false;
            }
            // The bounds may be swapped in the file: min_y 64 with max_y 0 still accepts y from 0
            // to 64 inclusive.
            if (pos.getY() < Math.min(this.minY, this.maxY) || pos.getY() > Math.max(this.minY, this.maxY)) {
                return false;
            }
            for (AreaDefinition area : this.areaBlacklist) {
                if (area.contains(level, pos)) {
                    return false;
                }
            }
            if (!this.areaWhitelist.isEmpty() && this.areaWhitelist.stream().noneMatch(area -> area.contains(level, pos))) {
                return false;
            }
            for (BiomeCriterion criterion : this.biomeBlacklist) {
                if (criterion.matches(biome)) {
                    return false;
                }
            }
            return this.biomeWhitelist.isEmpty() || this.biomeWhitelist.stream().anyMatch(criterion -> criterion.matches(biome));
        }
    }

    public record ResourceCriterion(ResourceLocation exact, String namespace) {
        public static ResourceCriterion exact(ResourceLocation exact) {
            // Built this way, exactly one of exact and namespace is non-null, and matches uses
            // whichever is set.
            return new ResourceCriterion(Objects.requireNonNull(exact, "exact"), null);
        }

        public static ResourceCriterion namespace(String namespace) {
            return new ResourceCriterion(null, Objects.requireNonNull(namespace, "namespace"));
        }

        public boolean matches(ResourceLocation value) {
            if (this.exact != null) {
                return this.exact.equals(value);
            }
            // Compares only the namespace part, so "mymod" matches every id under mymod.
            return this.namespace.equals(value.getNamespace());
        }
    }

    /**
     * mode decides how the choices list is used; it is empty for AUTO and NOTHING, and description
     * is just the mode's label.
     */
    public record Replacement(ReplacementMode mode, List<ReplacementChoice> choices, String description) {
        public static Replacement automatic() {
            return new Replacement(ReplacementMode.AUTO, List.of(), "auto");
        }

        public static Replacement nothing() {
            return new Replacement(ReplacementMode.NOTHING, List.of(), "nothing");
        }

        public static Replacement weighted(List<ReplacementChoice> choices) {
            // The copy makes the stored choices immutable.
            return new Replacement(ReplacementMode.WEIGHTED, List.copyOf(choices), "weighted");
        }
    }

    public enum ReplacementMode {
        AUTO,
        NOTHING,
        WEIGHTED
    }

    /**
     * Weights coming from parseReplacement are at least 1.
     */
    public record ReplacementChoice(BlockState state, int weight) {
    }

    public record BiomeCriterion(ResourceLocation id, boolean tag, String namespace) {
        public static BiomeCriterion exact(ResourceLocation id) {
            return new BiomeCriterion(id, false, null);
        }

        public static BiomeCriterion tag(ResourceLocation id) {
            return new BiomeCriterion(id, true, null);
        }

        public static BiomeCriterion namespace(String namespace) {
            return new BiomeCriterion(null, false, namespace);
        }

        public boolean matches(Holder<Biome> biome) {
            // The tag flag takes priority, testing biome membership in the tag named by id.
            if (this.tag) {
                return biome.is(TagKey.create(Registries.BIOME, this.id));
            }
            // A biome holder without a registry key never matches an exact or namespace criterion.
            Optional<ResourceKey<Biome>> key = biome.unwrapKey();
            if (this.namespace != null) {
                return key.isPresent() && this.namespace.equals(key.get().location().getNamespace());
            }
            return key.isPresent() && key.get().location().equals(this.id);
        }
    }

    public record FrozenDiagnostics(List<String> warnings, List<String> errors) {
        public FrozenDiagnostics {
            // Copies so that later additions to the mutable Diagnostics lists cannot change this
            // snapshot.
            warnings = List.copyOf(warnings);
            errors = List.copyOf(errors);
        }
    }

    /**
     * A fresh collector is created for each loadFromDisk call, so diagnostics never carry over
     * between loads.
     */
    private static final class Diagnostics {
        private final List<String> warnings = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();

        private void warn(String warning) {
            this.warnings.add(warning);
        }

        private void error(String error) {
            this.errors.add(error);
        }

        /**
         * Freezing copies the current lists; anything recorded afterwards is not included.
         */
        private FrozenDiagnostics freeze() {
            return new FrozenDiagnostics(this.warnings, this.errors);
        }
    }
}
