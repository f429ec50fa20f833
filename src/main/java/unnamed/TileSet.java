/*
 * Extends a sprite sheet with a cell type and weight per frame, read from its trailing bytes, and
 * picks a frame at random by weight for a given table row. buildGroups must run after construction
 * and before pickFrame, since groups is only filled there.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class TileSet extends SpriteSheet {
    // pairs of {cell type, transform}
    public static final int[][] TABLE;

    static {
        // TABLE has 16 rows, and pickFrame uses its index argument as the row. A row whose type is
        // -1 yields frame -1 with that row's transform.
        TABLE = new int[][]
                {
                        {-1, 0},
                        {5, 0},
                        {5, 2},
                        {2, 0},
                        {5, 1},
                        {3, 0},
                        {4, 2},
                        {1, 0},
                        {5, 3},
                        {4, 0},
                        {3, 2},
                        {1, 2},
                        {2, 1},
                        {1, 1},
                        {1, 3},
                        {0, 0},
                };
    }

    public short[] weights;
    public short[] cellTypes;
    public int[][] groups; // frame indices grouped by cell type

    public TileSet(byte[] pngWithTmetadata)
            throws Exception {
        super( pngWithTmetadata);

        int numSprites = this.getFrameCount();

        // trailing 4 bytes per frame: cell type and weight
        ByteArrayInputStream bais = new ByteArrayInputStream(pngWithTmetadata, pngWithTmetadata.length - (4 * numSprites), 4 * numSprites);
        DataInputStream dis = new DataInputStream(bais);
        cellTypes = new short[numSprites];
        weights = new short[numSprites];
        for (int i = 0; i < numSprites; i++) {
            this.cellTypes[i] = dis.readShort();
            this.weights[i] = dis.readShort();
        }
    }

    /**
     * Only cell types 0 to 5 get groups, so frames with any other type are never picked.
     */
    public void buildGroups() {

        int numTypes = 6;
        groups = new int[numTypes][];
        int numCells = cellTypes.length;
        for (int i = 0; i < numTypes; i++) {
            int[] temp = new int[numCells];
            int count = 0;
            for (int j = 0; j < numCells; j++) {
                if (cellTypes[j] == i) {
                    temp[count++] = j;
                }
            }
            groups[i] = new int[count];
            System.arraycopy(temp, 0, groups[i], 0, count);
        }


    }

    /**
     * Weights are read as unsigned. For example, group {3, 7, 9} with weights {10, 0, 30} and a
     * draw of 25 subtracts to 15, 15, -15 and picks frame 9. An empty group falls back to group 0,
     * and a zero total weight gives -1.
     */
    private int pickWeighted(LcgRandom rng, int type) {
        if (type == -1) {
            return -1;
        }
        int[] group = this.groups[type];
        if (group.length == 0) {
            group = this.groups[0];
        }

        int total = 0;
        for (int i = 0; i < group.length; i++) {
            total += this.weights[group[i]] & 0xFFFF;
        }
        if (total == 0) {
            return -1;
        }
        int remaining = rng.nextInt(total);
        for (int i = 0; i < group.length; i++) {
            remaining -= this.weights[group[i]] & 0xFFFF;
            if (remaining < 0) {
                return group[i];
            }
        }
        return -1;
    }

    public int[] pickFrame(LcgRandom rng, int index) {
        int frame = pickWeighted(rng, TABLE[index][0]);
        return new int[]{frame, TABLE[index][1]};
    }
}
