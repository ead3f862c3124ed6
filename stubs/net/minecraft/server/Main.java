// Stand-in for the dedicated server (no registry serves the game): it does the host's part for the
// mod and no more. It constructs the mod, makes the three dimensions, posts the game's events and
// reads console lines, with run/ as its game directory.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.dorvano.ore_generation_configuration.OreGenerationConfiguration;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class Main {
    private static final long DEFAULT_SEED = 12345L;
    private static final int SURFACE_Y = 64;
    private static final int ORES_PER_KIND = 24;
    /**
     * Each ore with the form it takes inside deepslate.
     */
    private static final Block[][] ORES = {
            {Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE},
            {Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE},
            {Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE},
            {Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE},
            {Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE},
            {Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE}
    };

    private Main() {
    }

    /**
     * A number among the arguments is the world seed; every other argument is the id of another
     * installed mod.
     */
    public static void main(String[] args) throws IOException {
        long seed = DEFAULT_SEED;
        List<String> mods = new ArrayList<>(List.of(OreGenerationConfiguration.MOD_ID));
        // The real server reads its seed from server.properties and its mods from the mods folder,
        // not from command-line arguments.
        for (String argument : args) {
            try {
                seed = Long.parseLong(argument);
            } catch (NumberFormatException exception) {
                mods.add(argument);
            }
        }
        ModList.setLoadedMods(mods);
        new OreGenerationConfiguration(BusBuilder.builder().build());

        Map<String, ServerLevel> levels = new LinkedHashMap<>();
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension.location().toString(), new ServerLevel(dimension, seed));
        }
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        System.out.println("Server started with seed " + seed + " and mods " + mods);

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.strip().equals("stop"); line = console.readLine()) {
            String[] words = line.strip().split(" +");
            try {
                switch (words[0]) {
                    case "" -> {
                    }
                    case "generate" -> generate(Objects.requireNonNull(levels.get(words[1]), "unknown dimension " + words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    case "tick" -> tick(levels, words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    case "login" -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(
                            new Player(levels.get("minecraft:overworld"), message -> System.out.println("[" + words[1] + "] " + message.getString()))
                    ));
                    default -> dispatcher.execute(line, new CommandSourceStack(4, message -> System.out.println(message.getString())));
                }
            } catch (CommandSyntaxException | RuntimeException exception) {
                System.out.println("Error: " + exception.getMessage());
            }
        }
    }

    /**
     * Fills the chunk with the dimension's base stone up to the surface, scatters the ores in it
     * from the seed and the chunk position, then hands it to the mod as a new chunk. As in the
     * game, the level hands the chunk out only once its load event is over.
     */
    private static void generate(ServerLevel level, int chunkX, int chunkZ) {
        // Chunks come only from generate console lines and hold only base stone and scattered
        // ores, where the game generates full terrain around players.
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(chunkX, chunkZ), level);
        ChunkPos pos = chunk.getPos();
        for (int y = level.getMinBuildHeight(); y < SURFACE_Y; y++) {
            BlockState base = baseStone(level, y).defaultBlockState();
            for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
                for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                    chunk.setBlockState(new BlockPos(x, y, z), base, false);
                }
            }
        }

        RandomSource random = RandomSource.create(level.getSeed() ^ pos.toLong() * 341873128712L);
        for (Block[] ore : ORES) {
            for (int count = 0; count < ORES_PER_KIND; count++) {
                int y = level.getMinBuildHeight() + random.nextInt(SURFACE_Y - level.getMinBuildHeight());
                BlockPos orePos = new BlockPos(pos.getMinBlockX() + random.nextInt(16), y, pos.getMinBlockZ() + random.nextInt(16));
                chunk.setBlockState(orePos, ore[baseStone(level, y) == Blocks.DEEPSLATE ? 1 : 0].defaultBlockState(), false);
            }
        }

        System.out.println(level.dimension().location() + " " + pos + " before: " + oreCounts(chunk));
        // Every chunk is posted as new, even at a position loaded before; the game posts a chunk
        // read back from its save as not new.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk, true));
        level.getChunkSource().addChunk(chunk);
        System.out.println(level.dimension().location() + " " + pos + " after: " + oreCounts(chunk));
    }

    private static Block baseStone(ServerLevel level, int y) {
        if (level.dimension().equals(Level.NETHER)) {
            return Blocks.NETHERRACK;
        }
        if (level.dimension().equals(Level.END)) {
            return Blocks.END_STONE;
        }
        return y < 0 ? Blocks.DEEPSLATE : Blocks.STONE;
    }

    private static void tick(Map<String, ServerLevel> levels, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            for (ServerLevel level : levels.values()) {
                // Only the Post tick event is posted here, while NeoForge posts a Pre and a Post
                // event around each level tick.
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            }
        }
        for (ServerLevel level : levels.values()) {
            for (ChunkAccess chunk : level.getChunkSource().getLoadedChunks()) {
                System.out.println(level.dimension().location() + " " + chunk.getPos() + ": " + oreCounts(chunk));
            }
        }
    }

    private static Map<String, Integer> oreCounts(ChunkAccess chunk) {
        Map<String, Integer> counts = new TreeMap<>();
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            LevelChunkSection section = chunk.getSection(index);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        String id = BuiltInRegistries.BLOCK.getKey(section.getBlockState(x, y, z).getBlock()).toString();
                        if (id.endsWith("_ore")) {
                            counts.merge(id, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        return counts;
    }
}
