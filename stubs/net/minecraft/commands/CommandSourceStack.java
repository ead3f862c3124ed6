// Stand-in for Minecraft's CommandSourceStack (no registry serves the game): who runs a command,
// at which permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(int permissionLevel, Consumer<Component> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return this.permissionLevel >= level;
    }

    /**
     * allowLogging is ignored; the game also tells operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        this.output.accept(message.get());
    }

    public void sendFailure(Component message) {
        this.output.accept(message);
    }
}
