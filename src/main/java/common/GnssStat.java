/*
 * Holds the satellite counts of one GNSS status: how many are Beidou and how many there are in
 * total.
 */
package common;

/** Satellites seen in one GNSS status. */
public class GnssStat {
    private final int beidou;
    private final int total;

    public GnssStat(int beidou, int total) {
        this.beidou = beidou;
        this.total = total;
    }

    public int countBeidou() {
        return beidou;
    }

    public int countTotal() {
        return total;
    }
}
