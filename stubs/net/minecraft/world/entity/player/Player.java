// Stand-in for Minecraft's Player (no registry serves the game): the level it is in and what it
// is shown.
package net.minecraft.world.entity.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Player {
    private final Level level;
    private final Consumer<Component> messages;

    public Player(Level level, Consumer<Component> messages) {
        this.level = level;
        this.messages = messages;
    }

    public Level level() {
        return this.level;
    }

    /**
     * Ignores overlay, unlike the game.
     */
    public void displayClientMessage(Component message, boolean overlay) {
        this.messages.accept(message);
    }
}
