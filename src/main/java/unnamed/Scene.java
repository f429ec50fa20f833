/*
 * Keeps the ordered registry of script scenes, each owning a Channel that runs its code, and
 * routes ticks, packets and painting through them. Numbered events go both to the channel (fire)
 * and to the scene's Units (processElements): 0 after start, 1 per tick, 2 per packet, 3 for
 * cleanup, 4 for paint and 5 before a channel stops. load, instantiate and onEtfLoaded create
 * scenes, either synchronously from resources or asynchronously through the "game_world" scene's
 * LoadEtf* scripts. Scenes later in the registry count as higher: dispatch, ticking and
 * hit-testing scan from the end. close only marks a scene; tickAll releases marked type 1 scenes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Scene {
    /**
     * Scenes keyed by their Integer id; the reverse scans below treat later entries as on top.
     */
    private static OrderedMap scenes = new OrderedMap();
    /**
     * -1 means no async load is pending and tickAll ticks scenes; 1 means loads listed in
     * loadTimes (name to start time in ms) are pending and ticking is suspended.
     */
    public static byte loadState = -1;
    /* loadEtf */private static Hashtable loadTimes = new Hashtable();
    
    private static Hashtable sharedObjects = new Hashtable();
    /**
     * Name to already decompressed code, filled by instantiate for names in Config.preloaded, so
     * load can skip the resource and gunzip step.
     */
    private static Hashtable dataCache = new Hashtable();
    
    /**
     * 0 is ticked and fires paint without the background or elements; 1 is ticked with crash
     * handling, cleanup, painting and release; 2 is created for dependencies and is never fired,
     * ticked, painted or sent packets.
     */
    private byte type = 0;
    private String name;
    private Integer id;
    private static GameUtil idGenerator = new GameUtil();
    private boolean loaded;
    public static int gameWorldId;
    
    public Channel vm;
    private OrderedMap elements = new OrderedMap();
    
    private boolean background;
    private boolean destroyed;
    private boolean persistent;
    /**
     * HUD message box bottom saved when a type 1 scene opens; close restores it only when it is
     * positive, so the initial -1000 means nothing to restore.
     */
    private int savedBoxBottom = -1000;
    
    /**
     * Global object lookup by id; each scene also lists the ids it added in ownedObjects so
     * clearOthers and release can remove just its own entries.
     */
    private static Hashtable objectsById = new Hashtable();
    private Hashtable ownedObjects = new Hashtable();
    
    /**
     * Stops every scene's channel and empties all registries, including Channel.registry;
     * sharedObjects is left as it is.
     */
    public static void clearAll() {
        Object[] scnsArr = scenes.getValues();
        int i;
        if (scnsArr != null) {
            for (i = 0; i < scnsArr.length; i++) {
                ((Scene) scnsArr[i]).ownedObjects.clear();
                ((Scene) scnsArr[i]).vm.stop();
            }
        }
        loadTimes.clear();
        scenes.clear();
        dataCache.clear();
       
        Channel.registry.clear();
        objectsById.clear();
    }
    
    /**
     * Keeps every scene whose name equals name, even if several share it; the others lose their
     * global object entries, are stopped and unregistered.
     */
    public static void clearOthers(String name) {
        Object[] scnsArr = scenes.getValues();
        int i;
        Scene scn;
        if (scnsArr != null) {
            for (i = 0; i < scnsArr.length; i++) {
                scn = ((Scene) scnsArr[i]);
                if (!name.equals(scn.name)) {
                    for (Enumeration e = scn.ownedObjects.keys(); e.hasMoreElements();) {
                        objectsById.remove(e.nextElement());
                    }
                    scn.ownedObjects.clear();
                    scn.vm.stop();
                    scenes.remove(scn.id);
                }
            }
        }
        loadTimes.clear();
        dataCache.clear();
    }
    
    public void addObject(Element object) {
        if (object != null) {
            // values[29] is the object id; adding a second object with the same id replaces the
            // first in both tables.
            Integer oid = new Integer(object.values[29]);
            objectsById.put(oid, object);
            ownedObjects.put(oid, object);
        }
    }
    
    public void removeObject(Element object) {
        if (object != null) {
            Integer oid = new Integer(object.values[29]);
            objectsById.remove(oid);
            ownedObjects.remove(oid);
        }        
    }
    
    public byte getType() {
        return this.type;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * New units start inactive; applyElement skips them for tick, cleanup and paint until activate
     * is called.
     */
    public Unit createElement(int eleType, int[] data, boolean selectable, String tag) {
        Unit u = new Unit(this, eleType, data, selectable, tag);
        elements.put(u, u);
        u.active = false;
        return u;
    }
    
    public void removeElement(Unit u) {
        elements.remove(u);
        u.dispose();
    }
    
    public void deactivate(Unit u) {
        u.active = false;
    }
    
    public void attach(Container parent, Element child) {
        parent.addChild(child);
    }
    
    public void attachAt(Container parent, Element child, int pos) {
        parent.insertChild(child, pos);
    }
    
    public void detach(Container parent, Element child) {
        parent.removeChild(child);
    }
    
    /**
     * Removing then re-putting the unit moves it to the end of the element order, where the
     * reverse scans in processElements and findFocusedElement reach it first.
     */
    public void activate(Unit u) {
        elements.remove(u);
        elements.put(u, u);
        u.active = true;
    }
    
    public OrderedMap getElements() {
        return this.elements;
    }
    
    /**
     * Kinds 1 to 4 pick tickHandler, packetHandler, keyHandler or paintHandler; others are ignored.
     */
    public void setHandler(int kind, Unit e, String handler) {
        switch (kind) {
            case 1:
                e.tickHandler = handler;
                break;
            case 2:
                e.packetHandler = handler;
                break;
            case 3:
                e.keyHandler = handler;
                break;
            case 4:
                e.paintHandler = handler;
                break;
        }
    }
    
    public void clearHandler(int kind, Unit e) {
        switch (kind) {
            case 1:
                e.tickHandler = null;
                break;
            case 2:
                e.packetHandler = null;
                break;
            case 3:
                e.keyHandler = null;
                break;
            case 4:
                e.paintHandler = null;
                break;
        }
    }
    
    /**
     * Finds the lowest element that still gets the event, then applies the event from there to the
     * top. For example with [A, B, C], where C is selectable and B is not selectable and has
     * values[20] non-zero, the scan stops at B, so B and C receive the event and A does not.
     */
    public void processElements(int eventKind) {
        int size = elements.size();
        if (size > 0) {
            Object[] elmArr = elements.getValues();
            Unit e;
            int i = 0;
            // Walking down from the top, the scan passes over elements that are selectable or have
            // values[20] equal to 0 and stops at the first that is neither; for packet events (2)
            // it stops only at a null entry.
            for (i = elements.size() - 1; i >= 0; i--) {
                e = ((Unit) elements.getValues()[i]);
                if (e != null) {
                    if (eventKind == 2 || (e.isSelectable() || e.values[20] == 0)) {
                    }
                    else break;
                }
                else break;
            }
            // If nothing stopped the scan, i ends at -1 and every element is processed.
            if (i < 0) i = 0;
            // Cleanup runs top-down, and any active dirty element resets NetTask.keyPressed to 0.
            if (eventKind == 3) {
                for (int j = size-1; j >= i; j--) {
                    e = (Unit) elmArr[j];
                    this.applyElement(e, eventKind);
                    if (e.active && e.dirty) {
                        NetTask.keyPressed = 0L;
                    }
                }
            }
            else {
                // All other events run bottom-up, so higher elements act last.
                for (int j = i; j < size; j++) {
                    this.applyElement((Unit) elmArr[j], eventKind);
                }
            }
        }
    }
    
    private void applyElement(Unit e, int event) {
        // Tick (1), cleanup (3) and paint (4) reach only active units; packet (2) and any other
        // event also reach inactive ones.
        if (e != null && !((event == 4 || event == 3 || event == 1) && !e.active)) {
            e.refresh(event, this.vm.screen);
        }
    }
    
    /**
     * Unregisters and re-registers the last scene with this name, which moves it to the top of the
     * order rather than removing it.
     */
    public static void removeScene(String name) {
        Scene scn = findLastByName(name);
        if (scn == null) {
            return;
        }
        unregisterScene(scn.id);
        registerScene(scn);
    }
    
    private static void registerScene(Scene scn) {
        scenes.put(scn.id, scn);
    }
    
    private static void unregisterScene(Integer sceneId) {
        scenes.remove(sceneId);
    }
    
    /**
     * Destroyed scenes, and scenes whose channel was cleared by release, get no tick.
     */
    private void tickLogic() {
        if (destroyed) {
            return;
        }
        if (this.vm == null) {
            return;
        }
        this.processElements(1);
        this.vm.fire(1);
    }
    
    /**
     * While an async load is pending, drops load entries older than 60 seconds and checks whether
     * loading has finished instead of ticking. Otherwise, type 0 scenes get a tick and type 1
     * scenes get a tick, a cleanup pass when nothing persistent lies above them, and a release
     * once closed.
     */
    public static void tickAll() {
        if (loadState == 1) {
            Enumeration keys = loadTimes.keys();
            Hashtable timesCpy = new Hashtable();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                Long t = (Long) loadTimes.get(name);
                // An entry started 61,000 ms ago is dropped; one started 59,000 ms ago is kept and
                // still blocks loadState from returning to -1.
                if (System.currentTimeMillis() - t.longValue() < 60000L) {
                    timesCpy.put(name, t);
                }
            }
            loadTimes = timesCpy;
            notifyLoadFinished();
            return;
        }
        
        int size = scenes.size();
        
        if (loadState != -1 || size <= 0) {
            return;
        }
        
        Scene scn; int i = 0;
        // Values are fetched again on each step because release can unregister a scene during the
        // loop; walking downward leaves the lower, not yet visited indices in place.
        for (i = size - 1; i >= 0; i--) {
            scn = (Scene) scenes.getValues()[i];
            switch (scn.type) {
                case 0:
                    scn.tickLogic();
                    break;
                case 1:
                    
                    try {
                        scn.tickLogic();
                    } catch (Exception e) {
                        // An exception in a type 1 scene closes it, and the release below removes
                        // it in the same pass.
                        scn.close();
                    }
                    
                    // A persistent type 1 scene above this one keeps it from running cleanup
                    // (event 3), so only the highest one acts on keys.
                    if (isTopmost(scn.name)) {
                        try {
                            scn.tickCleanup();
                        } catch (Exception e) {
                            scn.close();
                        }
                        if (scn.isPersistent()) {
                            NetTask.keyPressed = 0L;
                        }
                    }
                    
                    if (scn.isDestroyed()) {
                        scn.release();
                    }
                    
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * True when no type 1 persistent scene is registered after the last scene with this name;
     * false if that scene is not in the registry.
     */
    private static boolean isTopmost(String name) {
        Scene scn = findLastByName(name);
        int size = scenes.size();
        int index = scenes.indexOf(scn.id);
        if (index >= 0) {
            for (int i = index + 1; i < size; i++) {
                scn = (Scene) scenes.getValues()[i];
                if (scn.type == 1 && scn.isPersistent()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Stores the value for the script to take back by key, then loads the scene of that name as
     * type 1; returns its id, or 0 when the load is pending or failed.
     */
    public static int storeObject(String key, Object value) {
        sharedObjects.put(key, value);
        return load(key, (byte) 1, true);
    }
    
    public static Object takeObject(String key) {
        return sharedObjects.remove(key);
    }
    
    public void tickCleanup() {
        if (destroyed) {
            return;
        }
        if (this.vm == null) {
            return;
        }
        this.processElements(3);
        this.vm.fire(3);
    }
    
    /**
     * Calls a named script function in the first scene registered under this scene's name and
     * returns its result, or -1 when that scene or its channel is missing.
     */
    public int callScript(String name, Object[] params) {
        Scene scn = findByName(this.name);
        Channel targetVm = scn == null ? null : scn.vm;
        if (targetVm == null) {
            return -1;
        }
        int result;
        // Calls into a channel are made while holding its lock, as at the other invoke sites.
        synchronized (targetVm) {
            int[] p = null;
            if (params != null) {
                p = new int[params.length];
                for (int i = 0; i < params.length; i++) {
                    // Integer arguments pass as their value; any other object is passed as the
                    // index the channel gives it through toIndex.
                    if (params[i] instanceof Integer) {
                        p[i] = ((Integer) params[i]).intValue();
                    } else {
                        p[i] = targetVm.toIndex(params[i]);
                    }
                }
            }
            result = targetVm.invoke(name, p);
        }
        return result;
    }
    
    public static Scene findById(int sceneId) {
        return (Scene) scenes.get(new Integer(sceneId));
    }
    
    /**
     * Returns the first match in registration order; findLastByName returns the last.
     */
    public static Scene findByName(String name) {
        Object[] scnsArr = scenes.getValues();
        for (int i = 0; i < scnsArr.length; i++) {
            if (((Scene) scnsArr[i]).name.equals(name)) {
                return (Scene) scnsArr[i];
            }
        }
        return null;
    }
    
    public static Scene findLastByName(String name) {
        Object[] arr = scenes.getValues();
        Scene last = null;
        
        for (int i = 0; i < arr.length; i++) {
            if (((Scene) arr[i]).name.equals(name)) {
                last = (Scene) arr[i];
            }
        }
        return last;
    }
    
    public Channel getVm() {
        return this.vm;
    }
    
    /**
     * Type 1 scenes start persistent. The code is loaded and the channel started before the id is
     * taken from the counter, so a failure here leaves no id used and nothing registered.
     */
    private Scene(String name, byte[] code, byte[] ivms, byte type) throws Exception {
        this.name = name;
        this.type = type;
        if (type == 1) {
            persistent = true;
        }
        vm = new Channel(this);

        vm.loadCode(code);
        vm.start();

        id = new Integer(idGenerator.nextCounter());
        loaded = true;
        if ("game_world".equals(this.name)) {
            gameWorldId = this.id.intValue();
        }
    }
    
    /**
     * Returns the new scene id, or 0 when the load is pending, the resource is missing,
     * instantiation threw, or the type is neither 0 nor 1.
     */
    public static int load(String key, byte type, boolean shared) {
        Scene s = findByName(key);
        // A loaded scene with the same name is closed and released first, so loading again
        // replaces it.
        if (s != null && s.loaded) {
            s.close();
            s.release();
        }
        // Cached bytes are already decompressed, unlike the resource bytes gunzipped below.
        byte[] data = (byte[]) dataCache.get(key);
        int sceneId = 0;
        byte[] gzippedData;
        
        // Without cached bytes, type 0 loads only from a local resource. Type 1 falls back to
        // an async load when the resource is absent: the time is recorded, and only the first
        // pending load sets loadState to 1 and calls LoadEtfStart in game_world. onEtfLoaded
        // completes it.
        if (data == null) {
            gzippedData = Config.resources.get(key + ".etf");
            switch (type) {
                case 0:
                    if (gzippedData != null) {
                        try {
                            sceneId = instantiate(key, GameUtil.gunzip(gzippedData), (byte) 0);
                        } catch (Exception e) {}
                    }
                    break;
                case 1:
                    if (gzippedData != null) {
                        try {
                            sceneId = instantiate(key, GameUtil.gunzip(gzippedData), (byte) 1);
                        } catch (Exception e) {}
                        break;
                    }
                    Config.resources.markStale(key + ".etf");
                    loadTimes.put(key, new Long(System.currentTimeMillis()));
                    if (loadState == -1) {
                        loadState = 1;
                        Channel gv = Scene.findByName("game_world").getVm();
                        synchronized (gv) {
                            gv.invoke("LoadEtfStart", new int[]{gv.toIndex(key)});
                        }
                    }
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    try {
                        sceneId = instantiate(key, data, (byte) 0);
                    } catch (Exception e) {}
                    break;
                case 1:
                    try {
                        sceneId = instantiate(key, data, (byte) 1);
                    } catch (Exception e) {}
                    break;
                default:
                    break;
            }
        }
        
        return sceneId;
    }
    
    /**
     * Completes an async type 1 load: it instantiates the scene and reports its name index and id
     * to game_world through LoadEtfEnd1. The loadTimes entry is removed even when instantiation
     * throws, so a failed load cannot keep loading open.
     */
    public static void onEtfLoaded(String name, byte[] etfData) {
        try {
            int eid = instantiate(name, GameUtil.gunzip(etfData), (byte) 1);
            Scene g = Scene.findByName("game_world");
            if (g != null) {
                Channel gv = g.getVm();
                synchronized(gv) {
                    gv.invoke("LoadEtfEnd1", new int[]{gv.toIndex(name), eid});
                }
            }
        } catch (Exception e) {}
        loadTimes.remove(name);
        notifyLoadFinished();
    }
    
    /**
     * Only when no load remains pending does it reset loadState to -1 and call LoadEtfEnd in
     * game_world.
     */
    private static void notifyLoadFinished() {
        if (loadTimes.size() == 0) {
            loadState = -1;
            Channel v = Scene.findByName("game_world").getVm();
            synchronized (v) {
                v.invoke("LoadEtfEnd", null);
            }
        }
    }
    
    /**
     * Instantiates missing dependencies first, so they are registered before the scene that needs
     * them; the dependent scene then gets event 0 unless it is type 2.
     */
    private static int instantiate(String name, byte[] code, byte type) throws Exception {
        if (Config.preloaded.containsKey(name)) {
            dataCache.put(name, code);
        }
        
        // A channel without a scene is used just to parse the source and read its dependency
        // names.
        Channel t = new Channel(null);
        t.loadSource(code);
        for (int i = 0; i < t.dependencies.length; i++) {
            String depName = t.dependencies[i];
            // Dependencies are loaded from resources as type 2, recursively, and only when no
            // scene of that name exists yet.
            if (Scene.findByName(depName) == null) {
                instantiate(depName, GameUtil.gunzip(Config.resources.get(depName + ".etf")), (byte) 2);
            }
        }
        
        Scene scn = new Scene(name, code, null, type);
        
        if (type != 2) {
            scn.vm.fire(0);
        }
        
        if (type == 1) {
            // A newly built scene has background false, so a type 1 scene saves the HUD box bottom
            // and, if it is positive, moves the box to the screen height while the scene is open.
            if (GameWorld.hud != null && !scn.background) {
                scn.savedBoxBottom = GameWorld.hud.getMessageBoxBottom();
                if (scn.savedBoxBottom > 0) {
                    GameWorld.hud.setMessageBoxBottom(Config.screenHeight);
                }
            }
        }
        
        registerScene(scn);
        if (type == 1) {
            NetTask.setKey(32);
        }
        
        return scn.id;
    }
    
    /**
     * Unlike release, this fires 5 and stops the last scene with the name without notifying
     * game_world or removing its objects from the global lookup.
     */
    public static void destroy(String name) {
        Scene scn = findLastByName(name);
        if (scn == null) {
            return;
        }
        scn.vm.fire(5);
        scn.vm.stop();
        scenes.remove(scn.id);
    }
    
    /**
     * Offers the packet to scenes from the top down, first to the channel and then to the
     * elements, and stops as soon as either closes the packet. Type 2 and destroyed scenes are
     * skipped.
     */
    public static void dispatchEvent(Packet p) {
        Scene s;
        Object[] arr = scenes.getValues();
        if (arr != null) {
            for (int i = arr.length - 1; i >= 0; i--) {
                s = (Scene) arr[i];
                if (s.type != 2 && !s.destroyed) {
                    // Rewinding lets each scene read the packet from the start.
                    p.rewind();
                    s.vm.fire(2);
                    if (p.closed) return;
                    
                    s.processElements(2);
                    if (p.closed) return;
                }
            }
        }
    }
    
    /**
     * A scene not flagged as background first fills the screen with the bevel box, hiding
     * everything painted below it.
     */
    public void paint(Graphics g) {        
        if (destroyed) {
            return;
        }
        if (!this.background) {
            paintBackground(g);
        }
        if (this.vm == null) {
            return;
        }
        this.vm.fire(4);
        this.processElements(4);
    }
    
    /**
     * Finds the highest type 1 scene not flagged as background and paints from it upward. For
     * example with [world(0), menu(1), popup(1, background)] painting starts at menu, so world is
     * not painted; with no such scene everything is painted.
     */
    public static void paintAll(Graphics g, int offX, int offY) {
        int size = scenes.size();
        Scene scn = null; int i = 0;
        for (i = size - 1; i >= 0; i--) {
            scn = (Scene) scenes.getValues()[i];
            if (scn != null) {
                if (!scn.isBackground() && scn.type == 1) {
                    break;
                }
            } else {
                break;
            }
        }
        if (i < 0) i = 0;
        for (int j = i; j < size; j++) {
            scn = (Scene) scenes.getValues()[j];
            // Type 1 scenes get the full paint; type 0 scenes only fire event 4; type 2 scenes
            // draw nothing.
            if (scn.type == 1) {
                scn.paint(g);
            } else if (scn.type == 0) {
                scn.vm.fire(4);
            }
        }
    }
    
    public static void paintBackground(Graphics g) {
        GameUtil.drawBevelBoxDefault(g, 0, 0, Config.screenWidth, Config.screenHeight);
    }
    
    /**
     * Closes type 1 scenes in registration order. With exclusive 1 it stops on reaching scene,
     * so only scenes registered before it close; otherwise scene closes too.
     */
    public static void suspendOthers(Scene scene, int exclusive) {
        Object[] arr = scenes.getValues();
        Scene s;
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.length; i++) {
            s = (Scene) arr[i];
            if (s.getType() == 1) {
                if (exclusive == 1 && s == scene) {
                    return;
                }
                s.close();
            }
        }
    }
    
    public static void closeByName(String name) {
        Scene target = findByName(name);
        if (target != null) {
            target.close();
        }
    }
    
    public static void closeById(int sceneId) {
        Scene target = (Scene) scenes.get(new Integer(sceneId));
        if (target != null) {
            target.close();
        }
    }
    
    /**
     * Only marks the scene; tickAll releases destroyed type 1 scenes. The HUD box is restored here
     * if it was moved when the scene opened.
     */
    public void close() {
        destroyed = true;
        if (this.type == 1 && GameWorld.hud != null && !background && savedBoxBottom > 0) {
            GameWorld.hud.setMessageBoxBottom(savedBoxBottom);
        }
    }
    
    public boolean isDestroyed() {
        return destroyed;
    }
    
    public boolean isBackground() {
        return this.background;
    }
    
    /**
     * False if any type 1 scene is not flagged as background, or, when includePersistent is true,
     * if any type 1 scene is persistent.
     */
    public static boolean isAllIdle(boolean includePersistent) {
        Object[] arr = scenes.getValues();
        Scene s;
        if (arr == null) {
            return true;
        }
        for (int i = 0; i < arr.length; i++) {
            s = (Scene) arr[i];
            if (s.type == 1 && (!s.isBackground() || (includePersistent && s.isPersistent()))) {
                return false;
            }
        }
        return true;
    }
    
    public void setBackground(boolean background) {
        this.background = background;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
    
    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
    
    /**
     * Clearing vm makes later calls return at once, so release runs only once per scene. It
     * reports the id, the channel's indexes for the game world scene and this scene's name, and
     * the type through VMGameDestroyNotify.
     */
    public void release() {
        int itemId;
        Scene g;
        if (this.vm == null) {
            return;
        }
        this.vm.fire(5);
        this.vm.stop();
        this.vm = null;
        unregisterScene(id);
        g = Scene.findById(gameWorldId);
        if (g != null) {
            Channel v = g.getVm();
            synchronized (v) {
                v.invoke("VMGameDestroyNotify", new int[]{id.intValue(), v.toIndex(g), v.toIndex(name), type});
            }
            // Owned objects leave the global lookup only when the game world scene was found.
            for (Enumeration itArr = ownedObjects.keys(); itArr.hasMoreElements();) {
                itemId = ((Integer) itArr.nextElement()).intValue();
                objectsById.remove(new Integer(itemId));
            }
            ownedObjects.clear();
        }
    }
    
    public static OrderedMap getScenes() {
        return scenes;
    }
    
    public static int nextId() {
        return idGenerator.nextCounter();
    }
    
    /**
     * Name of the highest registered type 1 scene, or null if none exists.
     */
    public static String getTopmostName() {
        Scene s = null;
        for (int i = scenes.size() - 1; i >= 0; i--) {
            s = (Scene) scenes.getValues()[i];
            if (s.type == 1) {
                return s.name;
            }
        }
        return null;
    }
    
    /**
     * First active unit met scanning scenes from the top and elements from the top within each.
     */
    public static Unit findFocusedElement() {
        Scene s;
        Unit unit1;
        Object[] scnArr = scenes.getValues();
        int i = 0, j = 0;
        for (i = scnArr.length - 1; i >= 0; i--) {
            s = (Scene) scnArr[i];
            if (s.elements != null && s.elements.size() > 0) {
                Object[] elArr = s.elements.getValues();
                for (j = elArr.length - 1; j >= 0; j--) {
                    unit1 = (Unit) elArr[j];
                    if (unit1.active) {
                        return unit1;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the highest active unit whose rectangle (values[7], values[8], values[5], values[6])
     * passes the hit test for the point; an active dirty unit is returned even when the point
     * misses it.
     */
    public static Unit findElementAt(int screenX, int screenY) {
        Scene s;
        Unit unit1;
        Object[] scnArr = scenes.getValues();
        int i = 0, j = 0;
        for (i = scnArr.length - 1; i >= 0; i--) {
            s = (Scene) scnArr[i];
            if (s.elements != null && s.elements.size() > 0) {
                Object[] elArr = s.elements.getValues();
                for (j = elArr.length - 1; j >= 0; j--) {
                    unit1 = (Unit) elArr[j];
                    if (unit1.active) {
                        if (GameUtil.rectsIntersectLoose(unit1.values[7], unit1.values[8], 
                                unit1.values[5], unit1.values[6], screenX, screenY)) {
                            return unit1;
                        } else if (unit1.dirty) {
                            return unit1;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * The search is made inside the focused unit, not inside the unit under the point.
     */
    public static Element findObjectAt(int screenX, int screenY) {
        return Scene.findObjectIn(Scene.findFocusedElement(), screenX, screenY);
    }
    
    public static Element findObjectIn(Unit u, int screenX, int screenY) {
        if (u != null) {
            return u.findChildAt(screenX, screenY);
        }
        return null;
    }
    
    public static Element findObjectById(int oid) {
        return (Element) objectsById.get(new Integer(oid));
    }
}
