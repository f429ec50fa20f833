package unnamed;

/**
 * Constant tables.
 */
public class Tables {
    /** Shell sort gaps, 3h+1, increasing from 1. */
    public static final int[] shellGaps = {1, 4, 13, 40, 121, 364, 1093, 3280, 9841, 29524, 88573,
            265720, 797161, 2391484, 7174453, 21523360, 64570081, 193710244};
}
