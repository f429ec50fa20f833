/*
 * Pseudo-random generator that steps a 48-bit state by multiply-and-add in next(n) and returns the
 * top n bits. nextInt turns 31 of those bits into a value in [0, n).
 */
package unnamed;

public class LcgRandom {
    private long seed;

    public LcgRandom() {
        this(System.currentTimeMillis());
    }

    public LcgRandom(long seed) {
        setSeed(seed);
    }

    public synchronized void setSeed(long seed) {
        this.seed = (seed ^ 25214903917L) & 281474976710655L;
    }

    public synchronized int next(int n) {
        this.seed = ((this.seed * 25214903917L) + 11) & 281474976710655L;
        return (int) (this.seed >>> (48 - n));
    }

    public int nextInt(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        // Powers of two scale the bits directly. Other values of n take a modulo and redraw when
        // the draw's last block would overflow, which keeps results uniform.
        if ((n & (-n)) == n) {
            return (int) ((((long) n) * ((long) next(31))) >> 31);
        }
        while (true) {
            int nextInt = next(31);
            int r = nextInt % n;
            if (nextInt - r + (n - 1) >= 0) {
                return r;
            }
        }
    }
}
