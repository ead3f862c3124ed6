// Stand-in for Minecraft's RandomSource (no registry serves the game): a seeded java.util.Random.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource create(long seed) {
        return new RandomSource(new Random(seed));
    }

    public double nextDouble() {
        return this.random.nextDouble();
    }

    public int nextInt(int bound) {
        return this.random.nextInt(bound);
    }
}
