// Stand-in for Brigadier's CommandDispatcher, which no registry reached here serves: literal
// commands only, walked word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A root with the same literal replaces the old one here. Brigadier merges the new
        // children into the existing node.
        this.roots.put(command.getLiteral(), command);
    }

    /**
     * Each word must name a child of the previous node whose requirement the source meets, and
     * the last node must have a command; anything else is an unknown or incomplete command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Collection<LiteralArgumentBuilder<S>> candidates = this.roots.values();
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.strip().split(" +")) {
            node = candidates.stream()
                    .filter(candidate -> candidate.getLiteral().equals(word) && candidate.getRequirement().test(source))
                    .findFirst()
                    .orElseThrow(() -> new CommandSyntaxException("Unknown or incomplete command: " + input));
            candidates = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
