/*
 * Parses one map from a stream and turns its coarse grid of set indices into packed tile cells.
 * load reads a header, a table of entries, a grid of one byte per cell (plain, or with a seed and
 * base set) and three sorted object layers, in that order. buildCells then lays the base set over
 * every cell and, for each other set, picks tiles from a neighbour mask built by expandMask,
 * stacking up to three tiles per cell with mergeCell. Each set's random source restarts from the
 * same seed.
 */
package unnamed;

import java.io.DataInputStream;

public class MapData {
    public LevelLoader tileset;
    public int layerType;
    public String mapName;
    public int width;
    public int height;
    public short[] tileIds;
    public short[] tileFlags;
    public short[] tileAttrs;
    public int[] tileOffsets;
    public String[] tileNames;
    public short[] tileParamA;
    public short[] tileParamB;
    public int tileMode;
    public byte[][] cellGrid;
    public int seed;
    public int tilesetIndex;
    public short[][] layerBase;
    public short[][] layerMid;
    public short[][] layerTop;

    public MapData(LevelLoader tileset) {
        this.tileset = tileset;
    }

    /**
     * The stream is read strictly in sequence; a wrong marker byte throws IllegalArgumentException
     * and leaves the fields only partly filled.
     */
    public void load(DataInputStream stream) throws Exception {
        this.layerType = stream.readByte();
        this.mapName = GameUtil.readLongString(stream);
        this.width = stream.readShort();
        this.height = stream.readShort();
        // The entry count is an unsigned byte, so the table holds 0 to 255 entries.
        int count = stream.readByte() & 255;
        this.tileIds = new short[count];
        this.tileFlags = new short[count];
        this.tileAttrs = new short[count];
        this.tileOffsets = new int[count];
        this.tileNames = new String[count];
        this.tileParamA = new short[count];
        this.tileParamB = new short[count];

        for(int i = 0; i < count; ++i) {
            this.tileIds[i] = stream.readShort();
            this.tileFlags[i] = stream.readShort();
            this.tileAttrs[i] = stream.readShort();
            this.tileOffsets[i] = stream.readInt();
            this.tileNames[i] = GameUtil.readLongString(stream);
            this.tileParamA[i] = stream.readShort();
            this.tileParamB[i] = stream.readShort();
        }

        // A marker of 4 must precede the grid; format 0 sizes cells by tileWidth and tileHeight,
        // format 1 also carries a seed and base set index and sizes cells by the alt tile size.
        if (stream.readByte() != 4) {
            throw new IllegalArgumentException();
        } else {
            byte format = stream.readByte();
            int columns;
            int rows;
            if (format == 0) {
                this.tileMode = 0;
                // One byte per whole cell, read row by row; e.g. a 320x240 map with 16-pixel cells
                // gives 15 rows of 20 bytes, and integer division drops any partial cell.
                columns = this.width / this.tileset.tileWidth;
                rows = this.height / this.tileset.tileHeight;
                this.cellGrid = new byte[rows][columns];

                for(int row = 0; row < rows; ++row) {
                    stream.readFully(this.cellGrid[row]);
                }
            } else {
                if (format != 1) {
                    throw new IllegalArgumentException();
                }

                this.tileMode = 1;
                this.seed = stream.readInt();
                this.tilesetIndex = stream.readByte();
                columns = this.width / this.tileset.altTileWidth;
                rows = this.height / this.tileset.altTileHeight;
                this.cellGrid = new byte[rows][columns];

                for(int row = 0; row < rows; ++row) {
                    stream.readFully(this.cellGrid[row]);
                }
            }

            // Each layer is preceded by a marker of 2 and one skipped byte; the first layer goes
            // to layerBase, the second to layerMid, the third to layerTop.
            for(int layer = 0; layer < 3; ++layer) {
                byte marker = stream.readByte();
                stream.skipBytes(1);
                if (marker != 2) {
                    throw new IllegalArgumentException();
                }

                short[][] triples = this.readTriples(stream);
                if (layer == 0) {
                    this.layerBase = triples;
                } else if (layer == 1) {
                    this.layerMid = triples;
                } else {
                    this.layerTop = triples;
                }
            }

        }
    }

    // Reads (id, x, y) triples, sorts them by y then x, and returns them column-wise
    // with a fourth row of zeros.
    private short[][] readTriples(DataInputStream stream) throws Exception {
        // The count is a signed short read straight from the stream.
        short count = stream.readShort();
        short[][] triples = new short[count][3];

        int i;
        for(i = 0; i < count; ++i) {
            triples[i][0] = stream.readShort();
            triples[i][1] = stream.readShort();
            triples[i][2] = stream.readShort();
        }

        // The pairwise exchange sort orders by the third value, then the second: e.g.
        // (7,5,2),(3,1,2),(9,0,1) becomes (9,0,1),(3,1,2),(7,5,2).
        for(i = 0; i < count - 1; ++i) {
            for(int j = i + 1; j < count; ++j) {
                if (triples[i][2] > triples[j][2] || triples[i][2] == triples[j][2] && triples[i][1] > triples[j][1]) {
                    short[] swap = triples[i];
                    triples[i] = triples[j];
                    triples[j] = swap;
                }
            }
        }

        // After the transpose, columns[f][k] holds field f of the k-th sorted entry.
        short[][] columns = new short[4][count];

        for(int k = 0; k < count; ++k) {
            columns[0][k] = triples[k][0];
            columns[1][k] = triples[k][1];
            columns[2][k] = triples[k][2];
            columns[3][k] = 0;
        }

        return columns;
    }

    /**
     * Needs at least one grid row, since the column count comes from cellGrid[0]; the result has
     * one int per grid cell.
     */
    public int[][] buildCells(TileSet[] tileSets) {
        int rows = this.cellGrid.length;
        int columns = this.cellGrid[0].length;
        int[][] cells = new int[rows][columns];
        if (this.tilesetIndex != -1) {
            LcgRandom random = new LcgRandom(this.seed);
            TileSet base = tileSets[this.tilesetIndex];
            base.buildGroups();

            for(int row = 0; row < rows; ++row) {
                for(int col = 0; col < columns; ++col) {
                    // The base pass asks for a fully covered tile (mask 15) for every cell and
                    // writes it into the top slot; a frame of -1 means nothing fits and the cell
                    // stays 0.
                    int[] frame = base.pickFrame(random, 15);
                    if (frame[0] != -1) {
                        cells[row][col] = this.packCell(this.tilesetIndex, frame[0], frame[1]) << 22;
                    }
                }
            }
        }

        for(int set = 0; set < tileSets.length; ++set) {
            if (set != this.tilesetIndex) {
                LcgRandom random = new LcgRandom(this.seed);
                // The mask is padded by one cell on every side, hence the row + 1 and col + 1
                // lookups.
                byte[][] mask = expandMask(this.cellGrid, set);
                TileSet tiles = tileSets[set];
                tiles.buildGroups();

                for(int row = 0; row < rows; ++row) {
                    for(int col = 0; col < columns; ++col) {
                        int[] frame = tiles.pickFrame(random, mask[row + 1][col + 1]);
                        if (frame[0] != -1) {
                            // A cell fully inside this set's area is overwritten with this set's
                            // tile, dropping anything stacked before; a partly covered cell gets
                            // the tile stacked on top through mergeCell.
                            if (mask[row + 1][col + 1] == 15) {
                                cells[row][col] = this.packCell(set, frame[0], frame[1]) << 22;
                            } else {
                                cells[row][col] = this.mergeCell(cells[row][col], this.packCell(set, frame[0], frame[1]));
                            }
                        }
                    }
                }

                // The groups built for this set are released once its pass ends.
                tiles.groups = null;
            }
        }

        return cells;
    }

    // Packs tile set index, variant and frame number + 1 into one cell value.
    private int packCell(int set, int frame, int variant) {
        // E.g. set 2, frame 4, variant 1: 2<<7 = 256, 1<<5 = 32, 4 + 1 = 5, giving 293; storing
        // frame plus one keeps a placed tile non-zero for a frame of 0, which mergeCell needs to
        // tell used slots from free ones.
        return set << 7 | variant << 5 | frame + 1;
    }

    // Stacks a packed cell into the next free slot (bits 22-31, 11-21, 0-10).
    private int mergeCell(int cell, int packed) {
        // The top slot is 10 bits and the other two are 11; e.g. merging 130 into 293<<22 gives
        // 293<<22 | 130<<11, and once both upper slots are used the new tile replaces whatever sat
        // in the lowest slot.
        int first = cell >> 22 & 1023;
        if (first == 0) {
            return packed << 22;
        } else {
            int second = cell >> 11 & 2047;
            if (second == 0) {
                return first << 22 | packed << 11;
            } else {
                return first << 22 | second << 11 | packed;
            }
        }
    }

    // Builds a grid of edge codes: corners and borders get partial masks, the inside 15.
    public static byte[][] createMask(int width, int height) {
        // Values combine four bits, 1 top-left, 2 top-right, 4 bottom-left and 8 bottom-right, so
        // a 3x3 grid reads 1 3 2 / 5 15 10 / 4 12 8; with a width or height of 1, the top row and
        // left column checks win.
        byte[][] mask = new byte[height][width];

        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                if (y == 0) {
                    if (x == 0) {
                        mask[y][x] = 1;
                    } else if (x == width - 1) {
                        mask[y][x] = 2;
                    } else {
                        mask[y][x] = 3;
                    }
                } else if (y == height - 1) {
                    if (x == 0) {
                        mask[y][x] = 4;
                    } else if (x == width - 1) {
                        mask[y][x] = 8;
                    } else {
                        mask[y][x] = 12;
                    }
                } else if (x == 0) {
                    mask[y][x] = 5;
                } else if (x == width - 1) {
                    mask[y][x] = 10;
                } else {
                    mask[y][x] = 15;
                }
            }
        }

        return mask;
    }

    // Marks every cell with the given value and its neighbours in a grid padded by one cell.
    public static byte[][] expandMask(byte[][] grid, int value) {
        // Each matching cell ORs the 3x3 stamp onto itself and its eight padded neighbours, so a
        // cell ringed by matches reaches 15 while cells at a patch's edge keep partial codes; e.g.
        // a lone match gives 15 at its own spot and 1 to 12 around it.
        int rows = grid.length;
        int columns = grid[0].length;
        byte[][] expanded = new byte[rows + 2][columns + 2];
        byte[][] stamp = createMask(3, 3);

        for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < columns; ++col) {
                if (grid[row][col] == value) {
                    expanded[row][col] = (byte)(expanded[row][col] | stamp[0][0]);
                    expanded[row][col + 1] = (byte)(expanded[row][col + 1] | stamp[0][1]);
                    expanded[row][col + 2] = (byte)(expanded[row][col + 2] | stamp[0][2]);
                    expanded[row + 1][col] = (byte)(expanded[row + 1][col] | stamp[1][0]);
                    expanded[row + 1][col + 1] = (byte)(expanded[row + 1][col + 1] | stamp[1][1]);
                    expanded[row + 1][col + 2] = (byte)(expanded[row + 1][col + 2] | stamp[1][2]);
                    expanded[row + 2][col] = (byte)(expanded[row + 2][col] | stamp[2][0]);
                    expanded[row + 2][col + 1] = (byte)(expanded[row + 2][col + 1] | stamp[2][1]);
                    expanded[row + 2][col + 2] = (byte)(expanded[row + 2][col + 2] | stamp[2][2]);
                }
            }
        }

        return expanded;
    }
}
