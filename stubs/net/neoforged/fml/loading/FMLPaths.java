// Stand-in for FML's FMLPaths (no registry serves NeoForge): folders under the game directory,
// which is run/ unless the host names another.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        FMLPaths.gameDir = gameDir;
    }

    public Path get() {
        return gameDir.resolve(this.relative).toAbsolutePath();
    }
}
