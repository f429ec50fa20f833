package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The levels held in the save data. The container is big-endian:
 * int index; short tileWidth, tileHeight (cells of format 0 grids); short altTileWidth,
 * altTileHeight (cells of format 1 grids); ubyte n, then n tile sets as {int length, TileSet
 * bytes}; ubyte m, then m levels as {int length, MapData stream}.
 */
public class LevelLoader {
    public int index;
    public int tileWidth;
    public int tileHeight;
    public int altTileWidth;
    public int altTileHeight;
    public TileSet[] tileSets;
    private byte[][] levels;

    public LevelLoader(byte[] saveData) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData));
        this.index = in.readInt();
        this.tileWidth = in.readShort();
        this.tileHeight = in.readShort();
        this.altTileWidth = in.readShort();
        this.altTileHeight = in.readShort();
        this.tileSets = new TileSet[in.readUnsignedByte()];
        for (int i = 0; i < this.tileSets.length; i++) {
            this.tileSets[i] = new TileSet(readBlock(in));
        }
        this.levels = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < this.levels.length; i++) {
            this.levels[i] = readBlock(in);
        }
    }

    private static byte[] readBlock(DataInputStream in) throws Exception {
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    public MapData getLevel(int i) throws Exception {
        MapData level = new MapData(this);
        level.load(new DataInputStream(new ByteArrayInputStream(this.levels[i])));
        return level;
    }
}
