package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * SKELETON: the map of the current level.
 */
public class TileMap {
    public static boolean spritesEnabled = true;
    public static boolean animEnabled = true;
    public static int[] levelConfig = new int[4];
    public static boolean firstLoad;

    public boolean dirty;
    public int halfTileWidth;
    public int halfTileHeight;

    public TileMap(MapData level) {
    }

    public static void loadConfig(Packet p) {
    }

    public void paint(Graphics g, int viewX, int viewY) {
    }

    public void update(int viewX, int viewY) {
    }

    public short[][] findPath(int sx, int sy, int ex, int ey) {
        return null;
    }

    public boolean isWalkable(int x, int y) {
        return true;
    }

    public int sweepDistance(int x, int y, int w, int h, int dir, int maxStep, int x2, int y2, int limit) {
        return limit;
    }

    public int sweepDistanceList(int x, int y, int w, int h, int dir, int maxStep, int x2, int y2, int limit) {
        return limit;
    }

    public void computeMiniMap() {
    }

    public int[] getMiniSize() {
        return new int[2];
    }

    public void addSpriteCommand(SpriteSheet sheet, int frame, int x, int y, int anchor, boolean flag) {
    }

    public void addTextCommand(String t, int x, int y, int color, int outline, int anchor, boolean outlined, boolean flag) {
    }

    public void addBarCommand(RenderItem item, int x, int y, boolean flag) {
    }

    public void addEffectCommand(AnimationState a, int x, int y, boolean flag) {
    }

    public Actor pickActor(boolean auto) {
        return null;
    }

    public Actor nextActor(Actor current) {
        return null;
    }

    public Actor isActorUsable(Actor a) {
        return a;
    }
}
