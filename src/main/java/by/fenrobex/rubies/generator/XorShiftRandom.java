/*
 * Seeded xorshift generator; each nextLong shifts and xors the 64-bit state, so a seed always
 * yields the same sequence.
 */
package by.fenrobex.rubies.generator;

public class XorShiftRandom {

    private long seed;

    public XorShiftRandom(long seed) {
        this.seed = seed ^ 0x66211404;
    }

    /**
     * n must be positive; zero makes the modulo throw ArithmeticException.
     */
    public int nextInt(int n) {
        return (int) (abs(nextLong()) % n);
    }

    public long nextLong() {
        seed ^= (seed << 21);
        seed ^= (seed >>> 35);
        seed ^= (seed << 4);
        return seed;
    }

    private static long abs(long a) {
        return a < 0 ? -a : a;
    }
}
