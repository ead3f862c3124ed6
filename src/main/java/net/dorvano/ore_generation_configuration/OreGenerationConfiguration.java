/*
 * Mod entry point: the constructor loads the ore generation config from disk and, when the global
 * settings ask for it, logs a one-line count of areas, rules, warnings and errors. It then hooks
 * the runtime's chunk, tick, login and command handlers onto the NeoForge game bus.
 */
package net.dorvano.ore_generation_configuration;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(OreGenerationConfiguration.MOD_ID)
public final class OreGenerationConfiguration {
    public static final String MOD_ID = "ore_generation_configuration";
    public static final Logger LOGGER = LogUtils.getLogger();

    public OreGenerationConfiguration(IEventBus modEventBus) {
        OreGenerationConfig.LoadedConfig config = OreGenerationConfig.loadFromDisk();
        if (config.global().printStartupSummary()) {
            LOGGER.info(
                    "Loaded Ore Generation Configuration: {} areas, {} rules, {} warnings, {} errors",
                    config.areasByName().size(),
                    config.rules().size(),
                    config.diagnostics().warnings().size(),
                    config.diagnostics().errors().size()
            );
        }

        // Registering the class rather than an instance subscribes its static @SubscribeEvent
        // methods.
        NeoForge.EVENT_BUS.register(OreGenerationRuntime.class);
    }
}
