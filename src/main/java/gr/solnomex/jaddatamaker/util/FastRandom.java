/*
 * A Random subclass whose 64-bit output comes from two long state words, both seeded from the
 * inherited generator's own sequence. nextLong returns their sum, then mixes the words with xor,
 * shift and rotate. nextInt keeps the low 32 bits, and the bounded forms reduce a non-negative
 * value modulo the bound.
 */
package gr.solnomex.jaddatamaker.util;

import java.util.Random;

public class FastRandom extends Random {
    private long s0, s1;

    public FastRandom(long seed) {
        super(seed);
        s0 = super.nextLong();
        s1 = super.nextLong();
    }

    @Override
    public long nextLong() {
        long result = s0 + s1;

        long prevs0 = s0;
        long prevs1 = s1;

        prevs1 ^= prevs0;
        s0 = Long.rotateLeft(prevs0, 55) ^ prevs1 ^ (prevs1 << 14);
        s1 = Long.rotateLeft(prevs1, 36);
        return result;
    }

    @Override
    public int nextInt() {
        return (int) nextLong();
    }

    @Override
    public long nextLong(long n) {
        if (n <= 0)
            throw new IllegalArgumentException("illegal bound " + n +
                    " (must be positive)");

        return (nextLong() >>> 1) % n;
    }

    @Override
    public int nextInt(int n) {
        if (n <= 0)
            throw new IllegalArgumentException("illegal bound " + n +
                    " (must be positive)");

        // The >>> 1 clears the sign bit before the modulo, so the result always lies in [0, n).
        return (nextInt() >>> 1) % n;
    }
}
