package unnamed;

/**
 * SKELETON: the levels held in the save data.
 */
public class LevelLoader {
    public int index;
    public int tileWidth;
    public int tileHeight;
    public int altTileWidth;
    public int altTileHeight;

    public LevelLoader(byte[] saveData) {
    }

    public MapData getLevel(int i) throws java.io.IOException {
        return null;
    }
}
