/*
 * Holds the shared game world in static fields: the actor list and its two lookup tables, deferred
 * and expiring removals, effects, particles, the current level, the tile board, spawn values, the
 * view offset and the selected role. The instance methods serve as GameHost and wrap record
 * storage, settings and actor queries. The constructor registers the singleton, loads the
 * "game_world" scene, takes its channel and builds the HUD. Each frame, update removes idle queued
 * actors, advances the board, effects and particles, then polls input and the HUD; render then
 * paints at the offset set by updateView. handleMessages routes packets by type, and loadLevel
 * swaps level and board and places the selection from the spawn values.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld implements GameHost {
    /**
     * Set by the constructor and nulled by resetState.
     */
    public static GameWorld instance;

    /**
     * Built in the constructor; update and render call into it, so a GameWorld must be constructed
     * before the frame loop runs.
     */
    public static GameBoard hud;
    public static byte[] saveData = null;
    /**
     * Created by the constructor and nulled by resetState, so hasActor needs a constructed world.
     */
    public static OrderedMap registry;
    public static boolean soundEnabled = false;
    public static boolean musicEnabled = true;
    private Hashtable properties = new Hashtable();
    public Channel channel;
    /**
     * Keyed by the effect's count as an Integer; a second effect with the same count replaces the
     * first in the table.
     */
    public static Hashtable activeEffects = new Hashtable();
    public static Vector particles = new Vector();
    /**
     * Kept in step with actorsByPosition and actorsById by addActor and removeActor; sortUnits
     * reorders it in place.
     */
    public static Vector actors = new Vector();
    /**
     * processRemovals swaps in a new Vector each frame, so code must reach this through the field
     * rather than keep a reference.
     */
    public static Vector pendingRemovals = new Vector();
    /**
     * Entries are ticked each frame until their attacking flag clears, then disposed and dropped.
     */
    public static Vector expiringActors = new Vector();
    /**
     * addActor stores entries under GameUtil.makeKey(status, count).
     */
    public static Hashtable actorsByPosition = new Hashtable();
    public static Hashtable actorsById = new Hashtable();
    /**
     * Built lazily from the current level's size; loadLevel nulls it so the next lookup rebuilds
     * it for the new level.
     */
    public static int borderBounds[][] = null;
    public static LevelLoader levelLoader;
    public static MapData currentLevel;
    public static int levelIndex = -1;
    public static TileMap board;
    /**
     * Filled by setSpawnValues. loadLevel uses the low four bits of spawnX as the level index,
     * spawnY as the motion tag, and spawnZ and spawnFlags as the position.
     */
    public static int spawnX;
    public static int spawnY = -1;
    public static int spawnZ;
    public static int spawnFlags;
    /**
     * View offset computed by updateView and passed to board paint and update.
     */
    public static int viewX;
    public static int viewY;
    public static PlayerRole selection;

    /**
     * Looks up actorsByPosition with a key made from the two arguments, so they must match the
     * status and count the actor was stored under. The new effect is registered so update ticks
     * it. Returns null when no actor is found.
     */
    public IconWidget createEffectAt(int posX, int posY, int effectType) {
        Actor actor = (Actor) actorsByPosition.get(GameUtil.makeKey(posX, posY));
        if (actor != null) {
            IconWidget particle = IconWidget.create(actor, effectType);
            if (particle != null) {
                // Only non-null effects are registered, but a null one is still returned to the
                // caller.
                activeEffects.put(new Integer(particle.getCount()), particle);
            }
            return particle;
        }
        return null;
    }

    public void writeBuffer(InputManager record, int[] data) {
        record.write(data);
    }

    /**
     * Same as createEffectAt, but takes the actor directly. Returns null for a null actor or when
     * create yields nothing.
     */
    public IconWidget createEffect(Actor actor, int effectType) {
        if (actor != null) {
            IconWidget particle = IconWidget.create(actor, effectType);
            if (particle != null) {
                activeEffects.put(new Integer(particle.getCount()), particle);
            }
            return particle;
        }
        return null;
    }

    public void setSpritesEnabled(boolean enabled) {
        TileMap.spritesEnabled = enabled;
        if (board != null) {
            // The board is flagged for redraw only when it already exists.
            board.dirty = true;
        }
    }

    public void setSpeed(int speed) {
        Engine.speed = speed;
    }

    public void dispatchMessage(Packet packet) {
        // Finishing and then rewinding puts loadConfig at the start of the completed packet.
        packet.finish();
        packet.rewind();
        TileMap.loadConfig(packet);
    }

    public void setAnimEnabled(boolean enabled) {
        TileMap.animEnabled = enabled;
    }

    public void setDifficulty(int difficulty) {
        // The difficulty goes in slot 0 of levelConfig, and the mini map is recomputed at once
        // when a board exists.
        TileMap.levelConfig[0] = difficulty;
        if (board != null) {
            board.computeMiniMap();
        }
    }

    /**
     * Returns a new Vector of status-1 actors in list order. sortUnits keeps those in descending
     * startTime, as of its last run.
     */
    public Vector getPlayerActors() {
        Vector playerActors = new Vector();
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.getStatus() == 1) {
                playerActors.addElement(actor);
            }
        }
        return playerActors;
    }

    /**
     * Returns -1 when no target is set. Otherwise returns the absolute distance between selection
     * and target. Requires selection to be non-null.
     */
    public int getSelectionDistance() {
        if (selection.target == null) {
            return -1;
        }
        return Math.abs(
                GameUtil.distanceBetween(selection.motion.getX(), selection.motion.getY(), selection.target.motion.getX(),
                        selection.target.motion.getY()));
    }

    public void setSpawnPoint(int width, int height, int z, int flags) {
        setSpawnValues(width, height, z, flags);
    }

    /**
     * Makes the second actor a child of the first; does nothing if either id is not registered.
     */
    public void linkActors(int id1, int id2) {
        Actor a = getActorById(id1);
        Actor b = getActorById(id2);
        if (a != null && b != null) {
            a.addChild(b);
        }
    }

    /**
     * Detaches the selection from its parent only; it stays in the actor tables.
     */
    public void releaseSelection() {
        Actor parent = selection.parent;
        if (parent != null) {
            parent.removeChild(selection);
        }
    }

    public boolean hasSelectedTarget() {
        if (selection.target != null && selection.target.active) {
            return true;
        }
        return false;
    }

    public Vector getActors() {
        return actors;
    }

    /**
     * Returns the current level's layerType, or -1 before a level is loaded.
     */
    public int getLevelId() {
        if (currentLevel != null) {
            return currentLevel.layerType;
        }
        return -1;
    }

    public void saveActor(Actor actor) {
        InputManager.saveState(actor.getCount(), actor.getActorId());
    }

    /**
     * Removal is deferred: processRemovals removes the actor on a later frame, once it is idle.
     */
    public void queueRemoval(Actor actor) {
        markForRemoval(actor);
    }

    /**
     * Returns the text before the first '|', e.g. "Town|2" gives "Town"; a name without '|' is
     * returned whole, and no level gives "".
     */
    public String getLevelName() {
        String mapName;
        if (currentLevel != null) {
            mapName = currentLevel.mapName;
            int idx = mapName.indexOf('|');
            if (idx >= 0) {
                mapName = mapName.substring(0, idx);
            }
        } else {
            mapName = "";
        }
        return mapName;
    }

    /**
     * Counts the entries in the ticker payload Vector; returns 0 with no HUD or no payload.
     */
    public int getItemCount() {
        if (hud != null) {
            Vector v = (Vector) hud.ticker.payload;
            if (v == null) {
                return 0;
            } else {
                return v.size();
            }
        } else {
            return 0;
        }
    }

    /**
     * Like getItemCount, but counts the message box payload.
     */
    public int getOptionCount() {
        if (hud != null) {
            Vector v = (Vector) hud.messageBox.payload;
            if (v == null) {
                return 0;
            } else {
                return v.size();
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns -1 if either actor is null; otherwise the absolute distance between their motion
     * positions.
     */
    public int getDistance(Actor target, Actor actor) {
        if (target != null && actor != null) {
            return Math.abs(GameUtil.distanceBetween(
                    target.motion.getX(),
                    target.motion.getY(),
                    actor.motion.getX(),
                    actor.motion.getY()));
        } else {
            return -1;
        }
    }

    /**
     * Removes the actor with toId at once rather than deferring it; fromId is not read.
     * allowUnsafeRemove is false, so its position key is always dropped.
     */
    public void selectActor(int fromId, int toId, boolean playerTeam) {
        removeActor(getActorById(toId), playerTeam, false);
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    /**
     * Returns {0, 0} until a board exists.
     */
    public int[] getBoardSize() {
        int ret[] = null;
        if (board != null) {
            ret = board.getMiniSize();
        } else {
            ret = new int[] {0, 0};
        }
        return ret;
    }

    public boolean hasActor(int id) {
        return registry.get(new Integer(id)) != null;
    }

    /**
     * Reports 1 on success and -1 if InputManager throws anything; storeRecord follows the same
     * convention.
     */
    public int writeRecord(int recordId, int slot, int offset, int length, byte[] data) {
        try {
            InputManager.writeRecord(recordId, slot, offset, length, data);
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    public void clearRecord(int recordId, int slot, int offset, int length) {
        InputManager.clearRecord(recordId, slot, offset, length);
    }

    public void setRecordEntry(int recordId, int slot, int value) {
        InputManager.setRecordEntry(recordId, slot, value);
    }

    public int storeRecord(int recordId, byte[] data) {
        try {
            InputManager.storeRecord(recordId, data);
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    public void deleteRecord(int recordId, int offset, int length) {
        InputManager.deleteRecord(recordId, offset, length);
    }

    public String readString(int recordId, String delimiter) {
        return InputManager.readString(recordId, delimiter);
    }

    public void writeByte(int recordId, int value) {
        // Passes true to lookup. A null result turns writeByte into a no-op, and readByte into -1.
        InputManager record = InputManager.lookup(recordId, true);
        if (record != null) {
            record.setByte((byte) value);
        }
    }

    public int readByte(int recordId) {
        InputManager record = InputManager.lookup(recordId, true);
        if (record != null) {
            return record.getByte();
        }
        return -1;
    }

    public void flushStorage() {
        InputManager.flush();
    }

    /**
     * Splits key into lines, each naming a scene, and forwards to dispatchEvent.
     */
    public static Object broadcastEvent(int eventType, Object payload, String key, String target) {
        return dispatchEvent(eventType, payload, GameUtil.splitLines(key), target);
    }

    /**
     * Calls the target script in each named scene that exists, passing the event type boxed as an
     * Integer and then the payload. Names with no scene are skipped. Always returns null.
     */
    public static Object dispatchEvent(int eventType, Object payload, String[] key, String target) {
        for (int i = 0; i < key.length; i++) {
            Scene scene = Scene.findByName(key[i]);
            if (scene != null) {
                scene.callScript(target, new Object[] {new Integer(eventType), payload});
            }
        }
        return null;
    }

    /**
     * Returns count points interleaved as x, y, e.g. count 2 gives {x0, y0, x1, y1}. Each axis
     * adds randomRange(0, span) + minRange to the origin on its own, so points fill a square band
     * rather than a ring.
     */
    public int[] scatterPoints(int originX, int originY, int minRange, int maxRange, int count) {
        int result[] = new int[count * 2];
        int span = maxRange - minRange;
        for (int i = 0; i < count; i++) {
            result[i << 1] = (GameUtil.randomRange(0, span) + minRange + originX);
            result[(i << 1) + 1] = (GameUtil.randomRange(0, span) + minRange + originY);
        }
        return result;
    }

    public boolean isReady() {
        // Ready needs every scene idle, a board loaded and a selection set.
        return Scene.isAllIdle(true) && board != null && selection != null;
    }

    /**
     * Holds this world's lock and then the channel's lock. Before invoking the "GameCommand"
     * script, it converts the world and the text to channel indices.
     */
    public synchronized void postCommand(int option, Object text) {
        synchronized (channel) {
            int arg[] = new int[3];
            arg[0] = channel.toIndex(this);
            arg[1] = option;
            arg[2] = channel.toIndex(text);
            channel.invoke("GameCommand", arg);
        }
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Clears actor, level and effect state and drops the singleton. hud, saveData, spawn values,
     * view offset, sound flags and borderBounds are left as they are.
     */
    public static void resetState() {
        registry = null;
        levelLoader = null;
        levelIndex = -1;
        currentLevel = null;
        board = null;
        selection = null;
        actorsByPosition.clear();
        actorsById.clear();
        actors.removeAllElements();
        pendingRemovals.removeAllElements();
        expiringActors.removeAllElements();
        activeEffects.clear();
        particles.removeAllElements();
        GameUtil.packetCache.clear();
        instance = null;
    }

    /**
     * Centres the view on the selection, then clamps it to the level. Example: with a screen width
     * of 240, a level width of 1000 and the selection at x 900, 900 - 120 = 780 exceeds the limit
     * of 760, so viewX becomes 760. A level narrower than the screen, e.g. 200, gives a limit of
     * -40 and viewX of -20, which centres the map. The negative-limit checks come last so they
     * override the earlier clamp to 0.
     */
    public static void updateView() {
        if (selection == null || currentLevel == null) {
            return;
        }
        viewX = (short) (selection.motion.getX() - Engine.screenWidth / 2);
        viewY = (short) (selection.motion.getY() - Engine.screenHeight / 2);
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        // The values are masked to 16 bits and cast to short, so they wrap as signed shorts.
        short limitX = (short) (currentLevel.width - Engine.screenWidth & 0xffff);
        short limitY = (short) (currentLevel.height - Engine.screenHeight & 0xffff);
        if (viewX > limitX) {
            viewX = limitX;
        }
        if (viewY > limitY) {
            viewY = limitY;
        }
        if (limitX < 0) {
            viewX = (short) (limitX / 2);
        }
        if (limitY < 0) {
            viewY = (short) (limitY / 2);
        }
    }

    public GameWorld() {
        // The singleton and registry are set before the scene loads, so scene code run during
        // loading can reach them.
        GameWorld.instance = this;
        registry = new OrderedMap();
        Scene.load("game_world", (byte) 0, true);
        // Scene load must finish first, because the channel comes from the loaded scene's VM and
        // InputManager needs it.
        channel = Scene.findByName("game_world").getVm();
        InputManager.setChannel(channel);
        hud = new GameBoard();
        hud.initialize();
    }

    /**
     * Nothing is drawn, HUD included, until a board exists. Particles are painted after the board
     * so they appear over it.
     */
    public void render(Graphics g, int offset, int mapId) throws Exception {
        if (board != null) {
            board.paint(g, viewX, viewY);
            for (int i = 0; i < particles.size(); i++) {
                ((ExitScreen) particles.elementAt(i)).drawBody(g, viewX, viewY);
            }
            hud.paint(g, offset, mapId);
        }
    }

    public void update() {
        // Queued removals are handled first, so actors marked on the previous frame are gone
        // before anything ticks.
        processRemovals();
        // The player-actor reorder runs only on every tenth tick.
        if (Engine.tickCounter % 10 == 0) {
            sortUnits();
        }
        if (board != null) {
            board.update(viewX, viewY);
        }
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).updateEffects();
        }
        for (Enumeration keys = activeEffects.elements(); keys.hasMoreElements();) {
            ((IconWidget) keys.nextElement()).updateEffects();
        }
        for (int i = 0; i < particles.size(); i++) {
            ((ExitScreen) particles.elementAt(i)).updateEffects();
        }
        for (int i = 0; i < expiringActors.size(); i++) {
            Actor actor = (Actor) expiringActors.elementAt(i);
            actor.updateEffects();
            if (!actor.attacking) {
                actor.dispose();
                expiringActors.removeElementAt(i);
                // Decrementing after removeElementAt keeps the next element from being skipped.
                i--;
            }
        }
        InputManager.poll();
        hud.update();
    }

    public void handleMessages() {
        // Works on the packet currently held by Engine.reader; unknown types fall to default and
        // are ignored.
        Packet packet = Engine.reader.packet;
        switch (packet.type) {
            default:
                break;

            case -1:
                // Skips an int and a short to reach the error text.
                packet.readInt();
                packet.readShort();
                String message = packet.readString();
                System.out.println("Unhandled Error found by GameWorld java: " + message);
                break;

            case 104:
                // Rewinds and prints every byte as hex for inspection.
                packet.rewind();
                System.out.println("length=" + packet.data.length);
                for (int i = 0; i < packet.data.length; i++) {
                    System.out.print("0x" + Integer.toHexString(packet.data[i] & 0xff));
                    System.out.print(",");
                }
                System.out.println();
                break;

            case 134:
                GameUtil.handleActorPresence(packet);
                break;

            case 136:
                GameUtil.handleActorPresenceList(packet);
                break;

            case 115:
                GameUtil.handleActorUpdate(packet);
                break;

            case 114:
                GameUtil.handleActorRemoved(packet);
                break;

            case 192:
                GameUtil.handleUnitRemoved(packet);
                break;

            case 193:
                GameUtil.handleAttackEvent(packet);
                break;

            case 194:
                GameUtil.handleEffectEvent(packet);
                break;

            case 195:
                GameUtil.handleWorldUpdate(packet);
                break;

            case 189:
                Engine.commands.handleCommand(packet);
                break;

            case 190:
                Engine.commands.setAutoMode(true);
                break;

            case 186:
            case 297:
                // Both types share one handler; the flag is true only for type 297.
                boolean flag = packet.type == 297;
                GameUtil.handleInteraction(packet, flag);
                break;

            case 187:
                GameUtil.handleResourceData(packet);
                break;

            case 336:
                GameUtil.handleStateEvent(packet);
                break;
        }
    }

    /**
     * Limits a move of at most maxStep in direction dir by the map border, then by the tile board,
     * then by the board's list. Each stage receives the previous limit. If the gap from (x, y) to
     * the border rectangle is zero or negative, the gap is measured again from (x2, y2); otherwise
     * maxStep is used. A direction with no border rectangle starts from 0. Needs board and
     * currentLevel.
     */
    public static int resolveMove(int x, int y, int width, int height, int dir, int maxStep, int x2, int y2) {
        int a = maxStep;
        int borderEdge[] = getBorderBounds(dir);
        int borderSweep;
        if (borderEdge != null) {
            int sweep = GameUtil.edgeGap
                    (borderEdge[0], borderEdge[1], borderEdge[2], borderEdge[3],
                            x, y, width, height, dir);
            if (sweep <= 0) {
                borderSweep = GameUtil.edgeGap
                        (borderEdge[0], borderEdge[1], borderEdge[2], borderEdge[3],
                                x2, y2, width, height, dir);
            } else {
                borderSweep = a;
            }
        } else {
            borderSweep = 0;
        }
        int tileSweep;
        // Clamps the border result to [0, maxStep], e.g. 12 with maxStep 8 gives 8, and -3 gives
        // 0.
        if (borderSweep > maxStep) {
            tileSweep = maxStep;
        } else if (borderSweep < 0) {
            tileSweep = 0;
        } else {
            tileSweep = borderSweep;
        }
        a = board.sweepDistance(x, y, width, height, dir, maxStep, x2, y2, tileSweep);
        a = board.sweepDistanceList(x, y, width, height, dir, maxStep, x2, y2, a);
        return a;
    }

    /**
     * Returns the out-of-map rectangle for directions 0 to 3, and null for any other direction.
     * The rectangles are built once from currentLevel: 0 starts at row height - 1, 1 at column
     * width - 1, 2 ends at x 0 and 3 at y 0. The ±0x20000000 extents keep widths within int range;
     * for example, 0x1fffffff - (-0x20000000) = 0x3fffffff.
     */
    private static int[] getBorderBounds(int dir) {
        if (borderBounds == null) {
            borderBounds = new int[4][];
            borderBounds[0] = new int[] {
                    -0x20000000, currentLevel.height - 1,
                    0x1fffffff, 0x1fffffff
            };
            borderBounds[2] = new int[] {
                    -0x20000000, -0x20000000,
                    0, 0x1fffffff
            };
            borderBounds[1] = new int[] {
                    currentLevel.width - 1, -0x20000000,
                    0x1fffffff, 0x1fffffff
            };
            borderBounds[3] = new int[] {
                    -0x20000000, -0x20000000,
                    0x1fffffff, 0
            };
            for (int i = 0; i < borderBounds.length; i++) {
                // turn the far corner into width and height
                borderBounds[i][2] -= borderBounds[i][0];
                borderBounds[i][3] -= borderBounds[i][1];
            }
        }
        int borderEdge[] = null;
        switch (dir) {
            case 0:
            case 1:
            case 2:
            case 3:
                borderEdge = borderBounds[dir];
                break;

            default:
                break;
        }
        return borderEdge;
    }

    /**
     * Status-1 teammates survive and are flagged done. Others are removed. Status 3 and 5
     * actors are removed only when the bits above 12 of their count match the current layer, e.g.
     * count 0x3005 belongs to layer 3. loadLevel calls this before replacing currentLevel, so the
     * comparison uses the outgoing level.
     */
    public static void clearNonPersistent() {
        // Matches are collected first and removed afterwards, because removeActor edits the actors
        // Vector being scanned.
        Vector removals = new Vector();
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            byte status = a.getStatus();
            int id = a.getCount();
            if (status == 1) {
                // Status-1 actors are assumed to be Dialog instances; the cast fails otherwise.
                Dialog u = (Dialog) a;
                if (u.teammate) {
                    u.done = true;
                } else {
                    removals.addElement(a);
                }
            } else if (status == 3 || status == 5) {
                if (currentLevel != null && currentLevel.layerType == (id >> 12)) {
                    removals.addElement(a);
                }
            }
        }
        for (int i = 0; i < removals.size(); i++) {
            removeActor((Actor) removals.elementAt(i), false, false);
        }
        particles.removeAllElements();
        activeEffects.clear();
        // Requires a non-null selection.
        selection.dropTarget();
    }

    /**
     * Returns null for an unknown id and throws ClassCastException if the actor is another type;
     * getUnit works the same way.
     */
    public static FileItem getBuilding(int actorId) {
        return (FileItem) getActorById(actorId);
    }

    public static Dialog getUnit(int actorId) {
        return (Dialog) getActorById(actorId);
    }

    /**
     * Unknown ids are ignored. Known ones are queued and removed once idle.
     */
    public static void removeActorById(int id) {
        Actor a = getActorById(id);
        if (a != null) {
            markForRemoval(a);
        }
    }

    public static Actor getActorAt(int x, int y) {
        return (Actor) actorsByPosition.get(GameUtil.makeKey(x, y));
    }

    public static Actor getActorById(int actorId) {
        return (Actor) actorsById.get(new Integer(actorId));
    }

    public static void markForRemoval(Actor actor) {
        if (actor == null) {
            return;
        }
        pendingRemovals.addElement(actor);
    }

    /**
     * Detaches the actor from its parent and children, drops it from all three tables, clears it
     * as the selection's target and disposes it. Requires a non-null selection.
     */
    public static void removeActor(Actor actor, boolean isPlayerUnit, boolean allowUnsafeRemove) {
        if (actor == null) {
            return;
        }
        if (actor.parent != null) {
            actor.parent.removeChild(actor);
        }
        actor.removeAllChildren();
        // An entry keyed by status and count may be shared. If another actor in the list has the
        // same status and count as this one, the key is left in place. The scan is quadratic in
        // the actor count.
        if (allowUnsafeRemove) {
            int size = actors.size();
            boolean flag = true;
            boolean byType = false;
            // byType stops the outer scan as soon as one matching pair is found.
            for (int i = 0; i < size && !byType; i++) {
                Actor a = (Actor) actors.elementAt(i);
                for (int j = i + 1; j < size; j++) {
                    Actor b = (Actor) actors.elementAt(j);
                    if ((a == actor || b == actor) && a.getStatus() == b.getStatus() &&
                            a.getCount() == b.getCount()) {
                        flag = false;
                        byType = true;
                        break;
                    }
                }
            }
            if (flag) {
                actorsByPosition
                        .remove(GameUtil.makeKey(actor.getStatus(), actor.getCount()));
            }
        } else {
            actorsByPosition
                    .remove(GameUtil.makeKey(actor.getStatus(), actor.getCount()));
        }
        actors.removeElement(actor);
        actorsById.remove(new Integer(actor.getActorId()));
        if (selection.target == actor) {
            selection.dropTarget();
        }
        actor.dispose();
    }

    /**
     * Player actors are reordered only among their own slots; other actors keep their positions.
     * Example: start times 5, 9, 7 in player slots become 9, 7, 5.
     */
    public static void sortUnits() {
        Actor a = null;
        Dialog u = null;
        Dialog u2 = null;
        Actor a2 = null;
        // order player actors by descending start time
        for (int i = 0; i < actors.size() - 1; i++) {
            a = (Actor) actors.elementAt(i);
            a2 = null;
            if (a.getStatus() == 1) {
                u = (Dialog) a;
                u2 = null;
                for (int j = i + 1; j < actors.size(); j++) {
                    a2 = (Actor) actors.elementAt(j);
                    if (a2.getStatus() == 1) {
                        u2 = (Dialog) a2;
                        if (u2.startTime > u.startTime) {
                            actors.setElementAt(u2, i);
                            actors.setElementAt(u, j);
                            u = u2;
                        }
                    }
                }
            }
        }
    }

    public static void processRemovals() {
        // Each pending actor is checked once: idle actors are removed with the shared-key check,
        // and the rest move into a fresh Vector for the next frame.
        int count = pendingRemovals.size();
        Vector markRemove = new Vector();
        Vector markLater = new Vector();
        for (int i = 0; i < count; i++) {
            Actor a = (Actor) pendingRemovals.elementAt(i);
            if (a.isIdle()) {
                markRemove.addElement(a);
            } else {
                markLater.addElement(a);
            }
        }
        int remCount = markRemove.size();
        for (int i = 0; i < remCount; i++) {
            Actor a = (Actor) markRemove.elementAt(i);
            removeActor(a, false, true);
        }
        pendingRemovals = markLater;
    }

    /**
     * Registers the actor in the list and both tables. A later actor with the same key replaces
     * the earlier one in that table, but both stay in the list.
     */
    public static void addActor(Actor actor) {
        actors.addElement(actor);
        actorsByPosition.put(GameUtil.makeKey(actor.getStatus(), actor.getCount()), actor);
        actorsById.put(new Integer(actor.getActorId()), actor);
    }

    public static void queueMessage(Packet packet) {
        // Rewinds and reopens the finished packet, then queues it on NetTask.pendingRequests.
        packet.finish();
        packet.rewind();
        packet.closed = false;
        NetTask.pendingRequests.addElement(packet);
    }

    public static void loadLevel() {
        try {
            // board is nulled first, so render draws nothing while the level is swapped.
            board = null;
            clearNonPersistent();
            if (Engine.loadMode == 1) {
                ResourceCache.processDeferredRemovals();
            }
            // The low four bits of spawnX pick the level, e.g. 0x23 selects 3.
            currentLevel = levelLoader.getLevel(spawnX & 0xf);
            board = new TileMap(currentLevel);
            // The loader is dropped after use, so a new levelLoader must be set before each
            // loadLevel.
            levelLoader = null;
            currentLevel.tileset = null;
            selection.resetRoute();
            selection.motion.setSelectedIndex(currentLevel.layerType);
            selection.motion.setTag(spawnY);
            selection.dropTarget();
            selection.motion.setPosition(spawnZ, spawnFlags);
            // The border rectangles are rebuilt for the new level size on the next move.
            borderBounds = null;
            hud.state = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setSpawnValues(int x, int y, int w, int h) {
        spawnX = x;
        spawnY = y;
        spawnZ = w;
        spawnFlags = h;
    }
}
