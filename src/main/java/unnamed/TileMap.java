package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of the current level. A cell value and an object id both name the tile table entry with
 * that id: flag bit 0 blocks movement, paramA and paramB are an object's width and height, and
 * an object stands at (x, y) by its bottom centre. Cells are drawn from the tile sets when the
 * level has format 1 and the loader has tile sets, else as rectangles filled by cell value.
 * Objects are drawn as rectangles.
 */
public class TileMap {
    public static boolean spritesEnabled = true;
    public static boolean animEnabled = true;
    // [0] is the mini map shift: the mini map is the level size >> levelConfig[0].
    public static int[] levelConfig = new int[1];
    public static boolean firstLoad;

    private static final int[] COLORS = {0x3a6b35, 0x8a7a4a, 0x35508a, 0x6b6b35};

    public boolean dirty;
    public int halfTileWidth;
    public int halfTileHeight;

    private MapData level;
    private TileSet[] tileSets;
    private int[][] cells;
    private int tileWidth;
    private int tileHeight;
    private Hashtable entries = new Hashtable();
    // The board queue is drawn under the top object layer, the other one over it.
    private Vector boardCommands = new Vector();
    private Vector topCommands = new Vector();
    private Image ground;
    private int groundX;
    private int groundY;
    private int[] miniSize;

    /**
     * Takes the cell size and tile sets from level.tileset here, because loadLevel drops the
     * loader right after.
     */
    public TileMap(MapData level) {
        this.level = level;
        if (level.tileMode == 0) {
            this.tileWidth = level.tileset.tileWidth;
            this.tileHeight = level.tileset.tileHeight;
        } else {
            this.tileWidth = level.tileset.altTileWidth;
            this.tileHeight = level.tileset.altTileHeight;
        }
        this.halfTileWidth = this.tileWidth / 2;
        this.halfTileHeight = this.tileHeight / 2;
        this.tileSets = level.tileset.tileSets;
        if (level.tileMode == 1 && this.tileSets.length > 0) {
            this.cells = level.buildCells(this.tileSets);
        }
        for (int i = 0; i < level.tileIds.length; i++) {
            this.entries.put(new Integer(level.tileIds[i]), new Integer(i));
        }
        computeMiniMap();
    }

    public static void loadConfig(Packet p) {
        levelConfig = p.readIntArray();
        if (GameWorld.board != null) {
            GameWorld.board.computeMiniMap();
        }
    }

    // Returns the tile table index for an id, or -1.
    private int entryOf(int id) {
        Integer i = (Integer) this.entries.get(new Integer(id));
        return i == null ? -1 : i.intValue();
    }

    private boolean isBlocking(int id) {
        int i = entryOf(id);
        return i >= 0 && (this.level.tileFlags[i] & 1) != 0;
    }

    /**
     * Draws the ground that update cached, shifted by how far the view moved since (rebuilt here
     * when it moved more than a cell), then the middle layer and the actors by y, the board
     * commands, the top layer and the top commands.
     */
    public void paint(Graphics g, int viewX, int viewY) {
        if (this.ground == null || Math.abs(this.groundX - viewX) > this.tileWidth || Math.abs(this.groundY - viewY) > this.tileHeight) {
            update(viewX, viewY);
        }
        g.drawImage(this.ground, this.groundX - this.tileWidth - viewX, this.groundY - this.tileHeight - viewY, Graphics.TOP | Graphics.LEFT);

        // Actors sorted by y (insertion sort), merged with the middle layer, which MapData sorted.
        Vector actors = GameWorld.actors;
        Actor[] sorted = new Actor[actors.size()];
        for (int i = 0; i < sorted.length; i++) {
            Actor a = (Actor) actors.elementAt(i);
            int j = i;
            for (; j > 0 && sorted[j - 1].motion.getY() > a.motion.getY(); j--) {
                sorted[j] = sorted[j - 1];
            }
            sorted[j] = a;
        }
        short[][] mid = this.level.layerMid;
        int next = 0;
        for (int i = 0; i < sorted.length; i++) {
            int start = next;
            while (next < mid[0].length && mid[2][next] <= sorted[i].motion.getY()) {
                next++;
            }
            drawObjects(g, mid, start, next, viewX, viewY);
            sorted[i].drawBody(g, viewX, viewY);
        }
        drawObjects(g, mid, next, mid[0].length, viewX, viewY);
        flush(g, this.boardCommands);
        drawObjects(g, this.level.layerTop, 0, this.level.layerTop[0].length, viewX, viewY);
        flush(g, this.topCommands);
    }

    // A packed cell holds up to three slots of (set << 7 | transform << 5 | frame + 1).
    private void drawCell(Graphics g, int row, int col, int x, int y) {
        if (this.cells == null) {
            int value = this.level.cellGrid[row][col] & 255;
            g.setColor(isBlocking(value) ? 0x505050 : COLORS[value & 3]);
            g.fillRect(x, y, this.tileWidth, this.tileHeight);
            return;
        }
        int cell = this.cells[row][col];
        int[] slots = {cell >>> 22, cell >> 11 & 2047, cell & 2047};
        for (int i = 0; i < 3; i++) {
            if ((slots[i] & 31) != 0) {
                this.tileSets[slots[i] >> 7].drawFrame(g, (slots[i] & 31) - 1, x, y, slots[i] >> 5 & 3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawObjects(Graphics g, short[][] layer, int from, int to, int viewX, int viewY) {
        if (!spritesEnabled) {
            return;
        }
        for (int i = from; i < to; i++) {
            int e = entryOf(layer[0][i]);
            if (e >= 0) {
                int w = this.level.tileParamA[e];
                int h = this.level.tileParamB[e];
                g.setColor((this.level.tileFlags[e] & 1) != 0 ? 0x8a5a2a : 0xc0a060);
                g.fillRect(layer[1][i] - w / 2 - viewX, layer[2][i] - h - viewY, w, h);
            }
        }
    }

    private void flush(Graphics g, Vector commands) {
        for (int i = 0; i < commands.size(); i++) {
            Object[] c = (Object[]) commands.elementAt(i);
            int[] v = (int[]) c[1];
            if (c[0] instanceof SpriteSheet) {
                ((SpriteSheet) c[0]).drawFrame(g, v[0], v[1], v[2], 0, v[3]);
            } else if (c[0] instanceof String) {
                if (v[5] == 1) {
                    GameUtil.drawStringOutlinedInside(g, (String) c[0], v[0], v[1], v[2], v[3], v[4]);
                } else {
                    g.setColor(v[2]);
                    GameUtil.drawStringAt(g, (String) c[0], v[0], v[1], v[4]);
                }
            } else if (c[0] instanceof RenderItem) {
                RenderItem item = (RenderItem) c[0];
                item.draw(g, v[0], v[1], item.number, item.imageId, item.rise, item.ticks * 100 / item.duration, item.ticks);
            } else if (animEnabled) {
                ((AnimationState) c[0]).drawAt(g, v[0], v[1]);
            }
        }
        commands.removeAllElements();
    }

    /**
     * Redraws the cached ground (cells and the base layer) when the view has moved more than a
     * cell or dirty is set. The cache reaches one cell past each screen edge, so paint can shift it by the view's
     * movement until the next update.
     */
    public void update(int viewX, int viewY) {
        if (this.ground == null) {
            this.ground = Image.createImage(Engine.screenWidth + 2 * this.tileWidth, Engine.screenHeight + 2 * this.tileHeight);
        } else if (!this.dirty && Math.abs(this.groundX - viewX) <= this.tileWidth && Math.abs(this.groundY - viewY) <= this.tileHeight) {
            return;
        }
        int left = viewX - this.tileWidth;
        int top = viewY - this.tileHeight;
        Graphics g = this.ground.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, this.ground.getWidth(), this.ground.getHeight());
        byte[][] grid = this.level.cellGrid;
        for (int row = Math.max(0, top / this.tileHeight); row < grid.length && row * this.tileHeight < top + this.ground.getHeight(); row++) {
            for (int col = Math.max(0, left / this.tileWidth); col < grid[row].length && col * this.tileWidth < left + this.ground.getWidth(); col++) {
                drawCell(g, row, col, col * this.tileWidth - left, row * this.tileHeight - top);
            }
        }
        drawObjects(g, this.level.layerBase, 0, this.level.layerBase[0].length, left, top);
        this.groundX = viewX;
        this.groundY = viewY;
        this.dirty = false;
    }

    /**
     * Breadth-first search on the half-tile grid, 4 directions. Returns the cells from start to
     * end inclusive, or null when the end is off the grid or blocked, or cannot be reached.
     */
    public short[][] findPath(int sx, int sy, int ex, int ey) {
        int gw = this.level.width / this.halfTileWidth;
        int gh = this.level.height / this.halfTileHeight;
        if (sx < 0 || sy < 0 || sx >= gw || sy >= gh || !isFree(ex, ey, gw, gh)) {
            return null;
        }
        int[] from = new int[gw * gh];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int[] queue = new int[gw * gh];
        int head = 0;
        int tail = 0;
        int end = ey * gw + ex;
        from[sy * gw + sx] = sy * gw + sx;
        queue[tail++] = sy * gw + sx;
        while (head < tail && from[end] < 0) {
            int cell = queue[head++];
            for (int dir = 0; dir < 4; dir++) {
                int nx = cell % gw + GameUtil.dirDyScaled((byte) 0, dir, 1);
                int ny = cell / gw + GameUtil.dirDyScaled((byte) 1, dir, 1);
                if (isFree(nx, ny, gw, gh) && from[ny * gw + nx] < 0) {
                    from[ny * gw + nx] = cell;
                    queue[tail++] = ny * gw + nx;
                }
            }
        }
        if (from[end] < 0) {
            return null;
        }
        int n = 1;
        for (int cell = end; from[cell] != cell; cell = from[cell]) {
            n++;
        }
        short[][] path = new short[n][2];
        for (int cell = end; n > 0; cell = from[cell]) {
            n--;
            path[n][0] = (short) (cell % gw);
            path[n][1] = (short) (cell / gw);
        }
        return path;
    }

    private boolean isFree(int x, int y, int gw, int gh) {
        return x >= 0 && y >= 0 && x < gw && y < gh
                && isWalkable(x * this.halfTileWidth + this.halfTileWidth / 2, y * this.halfTileHeight + this.halfTileHeight / 2);
    }

    public boolean isWalkable(int x, int y) {
        return x >= 0 && y >= 0 && x < this.level.width && y < this.level.height
                && !hitsCell(x, y, 1, 1) && !hitsObject(x, y, 1, 1);
    }

    private boolean hitsCell(int x, int y, int w, int h) {
        byte[][] grid = this.level.cellGrid;
        for (int row = Math.max(0, y / this.tileHeight); row <= (y + h - 1) / this.tileHeight && row < grid.length; row++) {
            for (int col = Math.max(0, x / this.tileWidth); col <= (x + w - 1) / this.tileWidth && col < grid[row].length; col++) {
                if (isBlocking(grid[row][col] & 255)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hitsObject(int x, int y, int w, int h) {
        short[][][] layers = {this.level.layerBase, this.level.layerMid, this.level.layerTop};
        for (int l = 0; l < 3; l++) {
            short[][] layer = layers[l];
            for (int i = 0; i < layer[0].length; i++) {
                int e = entryOf(layer[0][i]);
                if (e >= 0 && (this.level.tileFlags[e] & 1) != 0) {
                    int ow = this.level.tileParamA[e];
                    int oh = this.level.tileParamB[e];
                    if (GameUtil.rectsIntersect(x, y, w, h, layer[1][i] - ow / 2, layer[2][i] - oh, ow, oh)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Free steps (at most limit) for the box (x2, y2, w, h) moving in dir against blocked cells.
     */
    public int sweepDistance(int x, int y, int w, int h, int dir, int maxStep, int x2, int y2, int limit) {
        for (int step = 1; step <= limit; step++) {
            if (hitsCell(x2 + GameUtil.dirDyScaled((byte) 0, dir, step), y2 + GameUtil.dirDyScaled((byte) 1, dir, step), w, h)) {
                return step - 1;
            }
        }
        return limit;
    }

    /**
     * The same sweep against the blocking objects of the three layers.
     */
    public int sweepDistanceList(int x, int y, int w, int h, int dir, int maxStep, int x2, int y2, int limit) {
        for (int step = 1; step <= limit; step++) {
            if (hitsObject(x2 + GameUtil.dirDyScaled((byte) 0, dir, step), y2 + GameUtil.dirDyScaled((byte) 1, dir, step), w, h)) {
                return step - 1;
            }
        }
        return limit;
    }

    public void computeMiniMap() {
        this.miniSize = new int[] {this.level.width >> levelConfig[0], this.level.height >> levelConfig[0]};
    }

    public int[] getMiniSize() {
        return this.miniSize;
    }

    private Vector queue(boolean board) {
        return board ? this.boardCommands : this.topCommands;
    }

    public void addSpriteCommand(SpriteSheet sheet, int frame, int x, int y, int anchor, boolean flag) {
        queue(flag).addElement(new Object[] {sheet, new int[] {frame, x, y, anchor}});
    }

    public void addTextCommand(String t, int x, int y, int color, int outline, int anchor, boolean outlined, boolean flag) {
        queue(flag).addElement(new Object[] {t, new int[] {x, y, color, outline, anchor, outlined ? 1 : 0}});
    }

    public void addBarCommand(RenderItem item, int x, int y, boolean flag) {
        queue(flag).addElement(new Object[] {item, new int[] {x, y}});
    }

    public void addEffectCommand(AnimationState a, int x, int y, boolean flag) {
        queue(flag).addElement(new Object[] {a, new int[] {x, y}});
    }

    /**
     * Targets are other actors of status 1 or 3 that are not stationary, share the player's layer
     * and lie within range of the player, nearest first.
     */
    private Vector candidates(int range) {
        Vector found = new Vector();
        int[] dist = new int[GameWorld.actors.size()];
        for (int i = 0; i < GameWorld.actors.size(); i++) {
            Actor a = (Actor) GameWorld.actors.elementAt(i);
            int d = distanceTo(a);
            if (d >= 0 && d <= range) {
                int j = found.size();
                for (; j > 0 && dist[j - 1] > d; j--) {
                    dist[j] = dist[j - 1];
                }
                dist[j] = d;
                found.insertElementAt(a, j);
            }
        }
        return found;
    }

    // Distance from the player, or -1 when a is not a possible target.
    private int distanceTo(Actor a) {
        PlayerRole p = GameWorld.selection;
        if (a == null || a == p || a.stationary || (a.getStatus() != 1 && a.getStatus() != 3)
                || a.motion.getSelectedIndex() != p.motion.getSelectedIndex()) {
            return -1;
        }
        return GameUtil.distanceBetween(p.motion.getX(), p.motion.getY(), a.motion.getX(), a.motion.getY());
    }

    /**
     * The automatic pick looks within PlayerRole.attackRange, a pick after direction input
     * within PlayerRole.detectRange.
     */
    public Actor pickActor(boolean auto) {
        Vector found = candidates(auto ? PlayerRole.attackRange : PlayerRole.detectRange);
        return found.size() > 0 ? (Actor) found.elementAt(0) : null;
    }

    /**
     * The candidate after current in nearest-first order, wrapping round; the nearest one when
     * current is not a candidate.
     */
    public Actor nextActor(Actor current) {
        Vector found = candidates(PlayerRole.detectRange);
        if (found.size() == 0) {
            return null;
        }
        return (Actor) found.elementAt((found.indexOf(current) + 1) % found.size());
    }

    public Actor isActorUsable(Actor a) {
        int d = distanceTo(a);
        return d >= 0 && d <= PlayerRole.detectRange ? a : null;
    }
}
