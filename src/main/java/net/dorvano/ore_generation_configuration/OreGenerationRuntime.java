/*
 * Rewrites ore blocks in newly generated server chunks according to the loaded rules. When direct
 * chunk writes are enabled, a new chunk is processed during its load event; otherwise its key is
 * queued per level, and each level tick drains up to chunksPerTick loaded chunks. For each
 * candidate block, processChunk finds the first rule that matches and rolls a position-seeded keep
 * chance. It then picks a replacement state and writes it into the section directly, writes it
 * through level.setBlock, or skips it, depending on safety checks and the configured unsafe
 * behaviour. Failures are counted in shared static state, and after a set number processing stops
 * until the reload command resets it.
 */
package net.dorvano.ore_generation_configuration;

import static net.dorvano.ore_generation_configuration.OreGenerationConfiguration.LOGGER;

import com.mojang.brigadier.context.CommandContext;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class OreGenerationRuntime {
    /**
     * Failure count at which handleProcessingException turns off all chunk processing until a
     * reload.
     */
    private static final int MAX_PROCESSING_FAILURES = 10;
    /**
     * After the first three failures, only every 64th failure is logged, e.g. failures 1, 2, 3,
     * 64, 128.
     */
    private static final int FAILURE_LOG_INTERVAL = 64;
    /**
     * Chunk keys waiting per level; the linked set keeps insertion order and drops duplicate keys,
     * so each new chunk is processed at most once and oldest first. Levels are held weakly, so the
     * levels of a stopped server and their queues can be freed.
     */
    private static final Map<ServerLevel, LongSet> PENDING_CHUNKS = new WeakHashMap<>();
    /**
     * Built once when the class loads. It holds reflective handles if the optional saved-data
     * class is present; otherwise its handles are null and its lookups do nothing.
     */
    private static final RegeneratingOreVeinsCompat REGENERATING_ORE_VEINS = RegeneratingOreVeinsCompat.create();
    /**
     * Checked once; it only changes what the AUTO unsafe behaviour resolves to in
     * shouldUseNormalUpdates.
     */
    private static final boolean SABLE_LOADED = isModLoaded("sable");
    /**
     * Shared across all levels and reset only by reloadCommand. Once the flag below is set, load
     * events return early and pending queues are cleared instead of processed.
     */
    private static int processingFailures;
    private static boolean processingDisabledAfterFailures;

    private OreGenerationRuntime() {
    }

    /**
     * Registers the same reload subcommand under a long and a short root literal, and both need
     * permission level 2.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("ore_generation_configuration")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("reload").executes(OreGenerationRuntime::reloadCommand)));
        event.getDispatcher().register(Commands.literal("ogc")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("reload").executes(OreGenerationRuntime::reloadCommand)));
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only chunks generated for the first time on the server side are touched; chunks read
        // back from disk are left as saved.
        if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        OreGenerationConfig.LoadedConfig config = OreGenerationConfig.get();
        if (!config.global().enabled() || config.rules().isEmpty()) {
            return;
        }
        if (processingDisabledAfterFailures) {
            return;
        }

        ChunkAccess chunk = event.getChunk();
        // With direct writes on, the chunk is handled during the load event itself, but for swaps
        // that need normal updates; otherwise it is queued and done in later level ticks.
        if (config.global().directChunkWrites()) {
            processLoadedChunk(level, chunk, config);
            return;
        }

        // A queued chunk waits until processPendingChunks runs on a later post-tick of the same
        // level.
        queueChunk(level, chunk.getPos());
    }

    /**
     * Creates the level's queue on first use; the long key packs the chunk's x and z.
     */
    private static void queueChunk(ServerLevel level, ChunkPos chunkPos) {
        PENDING_CHUNKS.computeIfAbsent(level, ignored -> new LongLinkedOpenHashSet()).add(chunkPos.toLong());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Runs for server levels only; client level ticks return above.
        processPendingChunks(level);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only the server-side login event sends the config issue notice.
        if (event.getEntity().level().isClientSide) {
            return;
        }

        sendConfigIssueMessage(event.getEntity());
    }

    /**
     * Reloads the config from disk and clears the failure counter and disable flag so processing
     * can resume. It reports the counts to the sender and, through the broadcast flag, to other
     * operators. The rule count becomes the command's result value.
     */
    private static int reloadCommand(CommandContext<CommandSourceStack> context) {
        OreGenerationConfig.LoadedConfig config = OreGenerationConfig.loadFromDisk();
        processingFailures = 0;
        processingDisabledAfterFailures = false;
        context.getSource().sendSuccess(() -> Component.literal(
                "Reloaded Ore Generation Configuration: "
                        + config.areasByName().size()
                        + " areas, "
                        + config.rules().size()
                        + " rules, "
                        + config.diagnostics().warnings().size()
                        + " warnings, "
                        + config.diagnostics().errors().size()
                        + " errors."
        ), true);
        if (config.hasIssues()) {
            context.getSource().sendFailure(Component.literal(
                    "Ore Generation Configuration has validation issues. Check latest.log."
            ));
        }
        return config.rules().size();
    }

    /**
     * Tells a joining player only when the current config has warnings or errors; a clean config
     * sends nothing.
     */
    private static void sendConfigIssueMessage(Player player) {
        OreGenerationConfig.LoadedConfig config = OreGenerationConfig.get();
        if (!config.hasIssues()) {
            return;
        }

        player.displayClientMessage(Component.literal(
                "Ore Generation Configuration loaded with "
                        + config.diagnostics().warnings().size()
                        + " warnings and "
                        + config.diagnostics().errors().size()
                        + " errors. Check latest.log."
        ), false);
    }

    /**
     * Drains part of one level's queue, reading the current config and its rule index once per
     * call. Chunks that are not loaded stay queued. Each attempted chunk counts toward the
     * per-tick limit, whether it succeeded or threw.
     */
    private static void processPendingChunks(ServerLevel level) {
        LongSet pending = PENDING_CHUNKS.get(level);
        if (pending == null || pending.isEmpty()) {
            return;
        }

        OreGenerationConfig.LoadedConfig config = OreGenerationConfig.get();
        if (!config.global().enabled() || config.rules().isEmpty()) {
            // With processing off or no rules, the queued chunks are dropped for good rather than
            // kept for later.
            pending.clear();
            return;
        }
        if (processingDisabledAfterFailures) {
            pending.clear();
            return;
        }

        Map<Block, List<OreGenerationConfig.OreRule>> rulesByBlock = config.rulesByBlock();
        List<Long> completed = new ArrayList<>();
        // Iterates over a copy so the set is not changed inside the loop; finished keys are
        // removed afterwards.
        long[] chunks = pending.toLongArray();
        // A configured value of zero or less still processes one chunk per tick.
        int chunksPerTick = Math.max(1, config.global().chunksPerTick());

        // The loop also stops as soon as a failure inside it disables processing.
        for (int index = 0; index < chunks.length && completed.size() < chunksPerTick && !processingDisabledAfterFailures; index++) {
            ChunkPos chunkPos = new ChunkPos(chunks[index]);
            // Chunks not currently loaded are skipped without being loaded, so they stay queued
            // for a later tick.
            if (!level.getChunkSource().hasChunk(chunkPos.x, chunkPos.z)) {
                continue;
            }

            try {
                ChunkAccess chunk = level.getChunk(chunkPos.x, chunkPos.z);
                ProcessResult result = processChunk(level, chunk, config, rulesByBlock, false);

                logProcessedChunk(level, chunkPos, config, result);
                completed.add(chunks[index]);
            } catch (RuntimeException exception) {
                handleProcessingException(level, chunkPos, exception);
                // A failing chunk is removed as well, so it is not retried every tick.
                completed.add(chunks[index]);
            }
        }

        for (long completedChunk : completed) {
            pending.remove(completedChunk);
        }
    }

    /**
     * Handles one chunk during its load event; exceptions are counted like queued failures instead
     * of escaping the event.
     */
    private static void processLoadedChunk(
            ServerLevel level,
            ChunkAccess chunk,
            OreGenerationConfig.LoadedConfig config
    ) {
        ChunkPos chunkPos = chunk.getPos();
        try {
            ProcessResult result = processChunk(level, chunk, config, config.rulesByBlock(), true);
            logProcessedChunk(level, chunkPos, config, result);
        } catch (RuntimeException exception) {
            handleProcessingException(level, chunkPos, exception);
        }
    }

    /**
     * Scans every block of the chunk section by section and applies the first matching rule to
     * each candidate. insideLoadEvent marks calls from the load event, where level.setBlock cannot
     * be used, so such writes are deferred by queuing the chunk again. Returns counts for debug
     * logging; in dry-run mode it only counts matches and writes nothing.
     */
    private static ProcessResult processChunk(
            ServerLevel level,
            ChunkAccess chunk,
            OreGenerationConfig.LoadedConfig config,
            Map<Block, List<OreGenerationConfig.OreRule>> rulesByBlock,
            boolean insideLoadEvent
    ) {
        int replaced = 0;
        int dryRunMatches = 0;
        int directWrites = 0;
        int fallbackWrites = 0;
        int skippedUnsafe = 0;
        boolean normalUpdatesDeferred = false;

        ChunkPos chunkPos = chunk.getPos();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Looked up once per chunk. It is null when the optional saved-data class is absent or
        // unusable, which makes every tracked-entry check false.
        Object regeneratingOreVeinsData = REGENERATING_ORE_VEINS.savedData(level);

        for (int sectionIndex = 0; sectionIndex < chunk.getSectionsCount(); sectionIndex++) {
            LevelChunkSection section = chunk.getSection(sectionIndex);
            // Sections that cannot contain any block with a rule are skipped without reading their
            // 4096 positions.
            if (!section.maybeHas(candidate -> rulesByBlock.containsKey(candidate.getBlock()))) {
                continue;
            }

            int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
            int sectionMinY = SectionPos.sectionToBlockCoord(sectionY);

            for (int localY = 0; localY < 16; localY++) {
                int y = sectionMinY + localY;
                // Rows of a section that lie outside the level's build height are skipped.
                if (level.isOutsideBuildHeight(y)) {
                    continue;
                }

                for (int localX = 0; localX < 16; localX++) {
                    int x = chunkPos.getMinBlockX() + localX;

                    for (int localZ = 0; localZ < 16; localZ++) {
                        int z = chunkPos.getMinBlockZ() + localZ;
                        BlockState state = section.getBlockState(localX, localY, localZ);
                        List<OreGenerationConfig.OreRule> rules = rulesByBlock.get(state.getBlock());
                        if (rules == null || rules.isEmpty()) {
                            continue;
                        }

                        pos.set(x, y, z);
                        // Positions tracked by the optional saved data are left unchanged.
                        if (REGENERATING_ORE_VEINS.hasTrackedEntry(regeneratingOreVeinsData, pos)) {
                            continue;
                        }

                        OreGenerationConfig.OreRule rule = firstMatchingRule(level, pos, rules);
                        // With no matching rule, or a keep roll that succeeds, the block stays as
                        // it is.
                        if (rule == null || shouldKeep(level.getSeed(), pos, rule.keepChance(), rule.id())) {
                            continue;
                        }

                        // Dry run counts the match before any replacement is computed.
                        if (config.global().dryRun()) {
                            dryRunMatches++;
                            continue;
                        }

                        BlockState replacement = replacementState(level, chunk, pos, state, rule.replacement(), rule.id());
                        // Nothing is written or counted when the chosen state equals the current
                        // one.
                        if (replacement.equals(state)) {
                            continue;
                        }

                        // Direct section writes skip neighbour updates, lighting and client sync,
                        // so they are used only for swaps that isDirectWriteSafe accepts.
                        // Everything else falls through to the configured unsafe behaviour.
                        if (config.global().directChunkWrites() && isDirectWriteSafe(level, pos, state, replacement)) {
                            section.setBlockState(localX, localY, localZ, replacement, false);
                            chunk.setUnsaved(true);
                            replaced++;
                            directWrites++;
                        } else if (shouldUseNormalUpdates(config) && insideLoadEvent) {
                            // The level hands out this chunk only once its load event is over, so
                            // setBlock here would wait on the chunk being finished; the chunk is
                            // queued below and the write is made in a later tick.
                            normalUpdatesDeferred = true;
                        } else if (shouldUseNormalUpdates(config)) {
                            // Block.UPDATE_CLIENTS sends the change to clients without neighbour
                            // updates; only a successful setBlock is counted.
                            if (level.setBlock(pos, replacement, Block.UPDATE_CLIENTS)) {
                                replaced++;
                                fallbackWrites++;
                            }
                        } else {
                            // With normal updates turned off, unsafe swaps are left in place and
                            // only counted.
                            skippedUnsafe++;
                        }
                    }
                }
            }
        }

        if (directWrites > 0) {
            chunk.setUnsaved(true);
        }
        // The whole chunk is queued again, so a later tick rescans it and makes the deferred
        // writes through setBlock.
        if (normalUpdatesDeferred) {
            queueChunk(level, chunkPos);
        }

        return new ProcessResult(replaced, dryRunMatches, directWrites, fallbackWrites, skippedUnsafe);
    }

    /**
     * Accepts a swap only when writing it straight into the section needs no follow-up work.
     * Neither side may have a block entity, be air, hold fluid or tick randomly. Light emission
     * and light blocking must match, and both states must block motion and occlude. A replacement
     * by air, for example, always fails.
     */
    private static boolean isDirectWriteSafe(ServerLevel level, BlockPos pos, BlockState original, BlockState replacement) {
        if (original.hasBlockEntity() || replacement.hasBlockEntity()) {
            return false;
        }
        if (original.isAir() || replacement.isAir()) {
            return false;
        }
        if (!original.getFluidState().isEmpty() || !replacement.getFluidState().isEmpty()) {
            return false;
        }
        if (original.getLightEmission() != replacement.getLightEmission()) {
            return false;
        }
        if (original.getLightBlock(level, pos) != replacement.getLightBlock(level, pos)) {
            return false;
        }
        if (original.isRandomlyTicking() || replacement.isRandomlyTicking()) {
            return false;
        }
        return original.blocksMotion() && replacement.blocksMotion() && original.canOcclude() && replacement.canOcclude();
    }

    /**
     * Maps the configured unsafe behaviour to whether setBlock fallback writes are used; AUTO uses
     * them unless the mod checked by SABLE_LOADED is present.
     */
    private static boolean shouldUseNormalUpdates(OreGenerationConfig.LoadedConfig config) {
        return switch (config.global().unsafeReplacementBehavior()) {
            case SKIP -> false;
            case NORMAL_UPDATES -> true;
            case AUTO -> !SABLE_LOADED;
        };
    }

    /**
     * Any runtime error while querying the mod list counts as not loaded.
     */
    private static boolean isModLoaded(String modId) {
        try {
            return ModList.get().isLoaded(modId);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private static void logProcessedChunk(
            ServerLevel level,
            ChunkPos chunkPos,
            OreGenerationConfig.LoadedConfig config,
            ProcessResult result
    ) {
        if (!config.global().debugLogging()) {
            return;
        }

        LOGGER.info(
                "Processed new chunk {} in {}: {} replacements ({} direct, {} fallback), {} unsafe skips, {} dry-run matches",
                chunkPos,
                level.dimension().location(),
                result.replaced(),
                result.directWrites(),
                result.fallbackWrites(),
                result.skippedUnsafe(),
                result.dryRunMatches()
        );
    }

    /**
     * Counts every failure across all levels in one shared counter.
     */
    private static void handleProcessingException(ServerLevel level, ChunkPos chunkPos, RuntimeException exception) {
        processingFailures++;
        // The exception is logged by its toString only, without a stack trace.
        if (processingFailures <= 3 || processingFailures % FAILURE_LOG_INTERVAL == 0) {
            LOGGER.warn(
                    "Failed to process new chunk {} in {} for Ore Generation Configuration (failure {}): {}",
                    chunkPos,
                    level.dimension().location(),
                    processingFailures,
                    exception.toString()
            );
        }

        // The flag check means disabling, clearing the queues and logging the error happen only on
        // the failure that first reaches the limit.
        if (processingFailures >= MAX_PROCESSING_FAILURES && !processingDisabledAfterFailures) {
            processingDisabledAfterFailures = true;
            // Clears the queues of every level, not only the failing one.
            PENDING_CHUNKS.clear();
            LOGGER.error(
                    "Ore Generation Configuration chunk processing disabled after {} failures. Fix the config or conflicting mod issue and run /ogc reload to re-enable processing.",
                    processingFailures
            );
        }
    }

    /**
     * Rules are tried in list order, so an earlier rule for the same block wins; the biome is
     * looked up once for all of them.
     */
    private static OreGenerationConfig.OreRule firstMatchingRule(
            ServerLevel level,
            BlockPos pos,
            List<OreGenerationConfig.OreRule> rules
    ) {
        Holder<Biome> biome = level.getBiome(pos);
        for (OreGenerationConfig.OreRule rule : rules) {
            if (rule.matches(level, pos, biome)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Decides whether a matching block survives, with the roll seeded from the world seed,
     * position and rule id, so the same world gives the same result each time. A chance at or
     * below 0 always replaces, and one at or above 1 always keeps. For example, 0.25 keeps a block
     * when its seeded nextDouble is below 0.25.
     */
    private static boolean shouldKeep(long seed, BlockPos pos, double keepChance, String ruleId) {
        if (keepChance <= 0.0) {
            return false;
        }
        if (keepChance >= 1.0) {
            return true;
        }

        RandomSource random = RandomSource.create(mixSeed(seed, pos, ruleId));
        return random.nextDouble() < keepChance;
    }

    /**
     * Builds a 31-multiplier string hash of the rule id from a fixed start value, then XORs it
     * with the world seed and each coordinate times its own large constant. The products use long
     * arithmetic and may wrap, which only changes the mix. Different rule ids therefore get
     * separate rolls at the same position.
     */
    private static long mixSeed(long seed, BlockPos pos, String ruleId) {
        long hash = 1125899906842597L;
        for (int i = 0; i < ruleId.length(); i++) {
            hash = 31L * hash + ruleId.charAt(i);
        }
        return seed
                ^ (pos.getX() * 341873128712L)
                ^ (pos.getY() * 42317861L)
                ^ (pos.getZ() * 132897987541L)
                ^ hash;
    }

    /**
     * Resolves a rule's replacement: NOTHING gives air and WEIGHTED gives a seeded weighted pick.
     * Any other mode copies a base-stone neighbour inside the chunk, or else chooses from the
     * original block's registry path and the dimension.
     */
    private static BlockState replacementState(
            ServerLevel level,
            ChunkAccess chunk,
            BlockPos pos,
            BlockState original,
            OreGenerationConfig.Replacement replacement,
            String ruleId
    ) {
        if (replacement.mode() == OreGenerationConfig.ReplacementMode.NOTHING) {
            return Blocks.AIR.defaultBlockState();
        }
        if (replacement.mode() == OreGenerationConfig.ReplacementMode.WEIGHTED) {
            return pickReplacement(level, pos, ruleId, replacement.choices());
        }

        BlockState surrounding = surroundingBaseStone(chunk, pos);
        if (surrounding != null) {
            return surrounding;
        }

        // Path checks run in this order, so a path holding both deepslate and nether gives
        // deepslate. A block in the Nether with no stone neighbour and no deepslate in its path
        // becomes netherrack.
        String path = BuiltInRegistries.BLOCK.getKey(original.getBlock()).getPath();
        if (path.contains("deepslate")) {
            return Blocks.DEEPSLATE.defaultBlockState();
        }
        if (path.contains("nether") || level.dimension().equals(Level.NETHER)) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        if (path.contains("end") || level.dimension().equals(Level.END)) {
            return Blocks.END_STONE.defaultBlockState();
        }
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Chooses one state with probability proportional to its weight. Appending a suffix to the
     * rule id keeps this seed apart from the keep roll. Weights below 1 count as 1; for example,
     * weights 3 and 0 give a total of 4, a draw of 0 to 2 picks the first choice and a draw of 3
     * picks the second.
     */
    private static BlockState pickReplacement(
            ServerLevel level,
            BlockPos pos,
            String ruleId,
            List<OreGenerationConfig.ReplacementChoice> choices
    ) {
        // An empty choice list falls back to stone.
        if (choices.isEmpty()) {
            return Blocks.STONE.defaultBlockState();
        }

        int totalWeight = 0;
        for (OreGenerationConfig.ReplacementChoice choice : choices) {
            totalWeight += Math.max(1, choice.weight());
        }

        RandomSource random = RandomSource.create(mixSeed(level.getSeed(), pos, ruleId + ":replacement"));
        int selected = random.nextInt(Math.max(1, totalWeight));
        int cursor = 0;
        for (OreGenerationConfig.ReplacementChoice choice : choices) {
            cursor += Math.max(1, choice.weight());
            if (selected < cursor) {
                return choice.state();
            }
        }

        return choices.getLast().state();
    }

    /**
     * Returns the first of the six neighbours, in Direction order, that is a base stone, reading
     * only this chunk's own sections. Neighbours across the chunk border or outside the build
     * height are skipped, and null means none qualified.
     */
    private static BlockState surroundingBaseStone(ChunkAccess chunk, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            if (neighborPos.getX() < chunk.getPos().getMinBlockX()
                    || neighborPos.getX() > chunk.getPos().getMaxBlockX()
                    || neighborPos.getZ() < chunk.getPos().getMinBlockZ()
                    || neighborPos.getZ() > chunk.getPos().getMaxBlockZ()
                    || chunk.isOutsideBuildHeight(neighborPos.getY())) {
                continue;
            }

            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(neighborPos.getY()));
            // Masking with 15 gives the local coordinate for negative positions too, e.g. x = -1
            // gives 15.
            BlockState neighbor = section.getBlockState(neighborPos.getX() & 15, neighborPos.getY() & 15, neighborPos.getZ() & 15);
            if (isBaseStone(neighbor)) {
                return neighbor;
            }
        }
        return null;
    }

    /**
     * The fixed set of states that count as host stone for replacements.
     */
    private static boolean isBaseStone(BlockState state) {
        return state.is(Blocks.STONE)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.GRANITE)
                || state.is(Blocks.DIORITE)
                || state.is(Blocks.ANDESITE)
                || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.BASALT)
                || state.is(Blocks.BLACKSTONE)
                || state.is(Blocks.END_STONE);
    }

    /**
     * Per-chunk counters; replaced is the sum of direct and fallback writes.
     */
    private record ProcessResult(
            int replaced,
            int dryRunMatches,
            int directWrites,
            int fallbackWrites,
            int skippedUnsafe
    ) {
    }

    /**
     * Reflective bridge to an optional mod's saved data, so this code runs whether or not that
     * class is on the classpath. After the first failed call it sets disabled, and later calls
     * return the neutral result for the rest of the run.
     */
    private static final class RegeneratingOreVeinsCompat {
        private static final String SAVED_DATA_CLASS = "net.dorvano.regenerating_ore_veins.VeinSavedData";
        private final Method getMethod;
        private final Method getEntryMethod;
        private boolean disabled;

        private RegeneratingOreVeinsCompat(Method getMethod, Method getEntryMethod) {
            this.getMethod = getMethod;
            this.getEntryMethod = getEntryMethod;
        }

        private static RegeneratingOreVeinsCompat create() {
            try {
                // Passing false loads the class without running its static initialisers.
                Class<?> savedDataClass = Class.forName(
                        SAVED_DATA_CLASS,
                        false,
                        OreGenerationRuntime.class.getClassLoader()
                );
                Method getMethod = savedDataClass.getMethod("get", ServerLevel.class);
                Method getEntryMethod = savedDataClass.getMethod("getEntry", BlockPos.class);
                LOGGER.info("Regenerating Ore Veins detected; skipping ROV-tracked ore positions during OGC processing.");
                return new RegeneratingOreVeinsCompat(getMethod, getEntryMethod);
            } catch (ReflectiveOperationException exception) {
                // A missing class or method leaves both handles null, which turns every lookup
                // into a no-op.
                return new RegeneratingOreVeinsCompat(null, null);
            }
        }

        private Object savedData(ServerLevel level) {
            if (disabled || getMethod == null || getEntryMethod == null) {
                return null;
            }

            try {
                // get is invoked as a static method that takes the level.
                return getMethod.invoke(null, level);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                disabled = true;
                LOGGER.warn("Failed to inspect Regenerating Ore Veins saved data. OGC will stop applying the ROV compatibility skip for this run.", exception);
                return null;
            }
        }

        private boolean hasTrackedEntry(Object savedData, BlockPos pos) {
            if (disabled || savedData == null || getEntryMethod == null) {
                return false;
            }

            try {
                // Any non-null entry counts as tracked.
                return getEntryMethod.invoke(savedData, pos) != null;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                disabled = true;
                LOGGER.warn("Failed to inspect Regenerating Ore Veins saved data. OGC will stop applying the ROV compatibility skip for this run.", exception);
                return false;
            }
        }
    }
}
