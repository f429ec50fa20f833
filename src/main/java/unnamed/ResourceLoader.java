/*
 * Runs a background worker that carries out queued load jobs. Callers on other threads enqueue
 * requests into pendingQueue and get an id. Each pass of run moves them into results, splits them
 * into immediate jobs (readyIds) and deferred record-cache jobs (callbackIds), runs at most one
 * immediate job, may then flush the deferred ones, and sleeps 80 ms. Callers poll isDone with the
 * id and collect with takeResult, which removes the entry. pendingQueue's lock guards enqueueing
 * and draining; readyIds' lock guards each worker pass and reset.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.util.Hashtable;
import java.util.Vector;

public class ResourceLoader implements Runnable {
    private GameUtil idCounter = new GameUtil();
    private Vector pendingQueue = new Vector();
    private Vector readyIds = new Vector();
    private Hashtable results = new Hashtable();
    private Vector callbackIds = new Vector();
    private Hashtable nameToId = new Hashtable();

    /**
     * The worker thread starts as soon as the loader is built and loops until the MIDlet's started
     * flag is cleared.
     */
    public ResourceLoader() {
        (new Thread(this)).start();
    }

    /**
     * Flushes any drained deferred jobs first, then forgets every drained job; holding readyIds
     * keeps this out of a worker pass, and requests still in pendingQueue are left alone.
     */
    public void reset() {
        synchronized(this.readyIds) {
            this.fireCallbacks();
            this.readyIds.removeAllElements();
            this.callbackIds.removeAllElements();
            this.nameToId.clear();
            this.results.clear();
        }
    }

    /**
     * Returns the bytes of a drained but not yet flushed put (type 110) for name, the latest one
     * if several share it, or null; nameToId is cleared whenever callbacks fire.
     */
    public byte[] getData(String name) {
        Integer id = (Integer)this.nameToId.get(name);
        return id != null ? ((LoadRequest)this.results.get(id)).data : null;
    }

    /**
     * Queues a deferred record-cache job: type 110 puts data under name with param, type 111 saves
     * with param 1 meaning true; no id is returned, and isDone(-2) reports whether drained
     * deferred jobs remain.
     */
    public void enqueueCallback(byte type, RecordCache callback, String name, byte[] data, int param) {
        synchronized(this.pendingQueue) {
            LoadRequest request = new LoadRequest(this);
            request.id = this.idCounter.nextCounter();
            request.type = type;
            request.done = false;
            request.name = name;
            request.data = data;
            request.callback = callback;
            request.param = param;
            this.pendingQueue.addElement(request);
        }
    }

    /**
     * Only type 100 keeps the supplied bytes; for other types data starts as null and the worker
     * fills it in where the type loads something.
     */
    public int enqueue(byte type, String name, byte[] data) {
        synchronized(this.pendingQueue) {
            LoadRequest request = new LoadRequest(this);
            request.id = this.idCounter.nextCounter();
            request.type = type;
            request.done = false;
            request.name = name;
            request.data = null;
            request.result = null;
            request.callback = null;
            switch(type) {
                case 100:
                    request.data = data;
            }

            this.pendingQueue.addElement(request);
            return request.id;
        }
    }

    /**
     * Non-negative ids are looked up among drained requests, so a job still in pendingQueue, or
     * one already removed from results, reads as not done; any negative id other than -2 gives
     * false.
     */
    public boolean isDone(int id) {
        if (id >= 0) {
            LoadRequest request = (LoadRequest)this.results.get(new Integer(id));
            if (request != null) {
                return request.done;
            }
        } else if (id == -2) {
            if (this.callbackIds.size() > 0) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the field that matches the type, bytes for 0 and the sprite for 1 and 2, as it
     * stands, so a job not yet run gives null; the entry is removed, so a second call also gives
     * null.
     */
    public Object takeResult(int id) {
        LoadRequest request = (LoadRequest)this.results.get(new Integer(id));
        if (request != null) {
            this.results.remove(new Integer(id));
            switch(request.type) {
                case 0:
                    return request.data;
                case 1:
                case 2:
                    return request.result;
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Every request is stored in results before the queue is emptied, so an id from enqueue
     * becomes visible to isDone only after this runs.
     */
    private void drainPending() {
        synchronized(this.pendingQueue) {
            for(int i = 0; i < this.pendingQueue.size(); ++i) {
                LoadRequest request = (LoadRequest)this.pendingQueue.elementAt(i);
                switch (request.type) {
                    // record cache callbacks are deferred until fireCallbacks
                    case 110:
                    case 111:
                        this.callbackIds.addElement(new Integer(request.id));
                        // Only puts are named, so getData can see their bytes until they are
                        // flushed.
                        if (request.type == 110) {
                            this.nameToId.put(request.name, new Integer(request.id));
                        }
                        break;
                    default:
                        this.readyIds.addElement(new Integer(request.id));
                        break;
                }

                this.results.put(new Integer(request.id), request);
            }

            this.pendingQueue.removeAllElements();
        }
    }

    public void run() {
        while(SanguoMIDlet.started) {
            try {
                synchronized(this.readyIds) {
                    LoadRequest request;
                    Scene world;
                    this.drainPending();
                    // One immediate job per pass; with the 80 ms sleep, n queued jobs need at
                    // least n passes.
                    if (this.readyIds.size() > 0) {
                        Integer id = (Integer)this.readyIds.firstElement();
                        this.readyIds.removeElementAt(0);
                        request = (LoadRequest)this.results.get(id);
                        int loadResult;
                        switch (request.type) {
                            case 0:
                                // Type 0 reads a setting's bytes; types 1 and 2 load a sprite and
                                // differ only in the flag passed to loadSprite.
                                request.data = Config.settings.get(request.name);
                                request.done = true;
                                break;
                            case 1:
                                request.result = Engine.engine.loadSprite(request.name, false);
                                request.done = true;
                                break;
                            case 2:
                                request.result = Engine.engine.loadSprite(request.name, true);
                                request.done = true;
                                break;
                            case 3:
                                // A scene the phone lacks is asked from the server; once it has
                                // landed, Engine.deliverWaiting hands it to Scene.onEtfLoaded.
                                if (Config.resources.get(request.name + ".etf") == null) {
                                    Engine.loader.requestLoad(request.name + ".etf");
                                    request.done = true;
                                    break;
                                }
                                // Otherwise the scene loads here, and the game world's VM, if
                                // there is one, is told through LoadEtfEnd1 with the name's index
                                // and the load result, under the VM's lock.
                                loadResult = Scene.load(request.name, (byte)0, true);
                                world = Scene.findByName("game_world");
                                if (world != null) {
                                    Channel vm = world.getVm();
                                    synchronized(vm) {
                                        vm.invoke("LoadEtfEnd1", new int[]{vm.toIndex(request.name), loadResult});
                                    }
                                }

                                request.done = true;
                                break;
                            case 4:
                                Config.gameWorld = new GameWorld();
                                request.done = true;
                                break;
                            case 5:
                                // The reads must follow the packet's layout: an int and a string
                                // for create, a facing byte, two ints for setTile, one for
                                // setControlled, one for priority.
                                Packet packet = (Packet)GameWorld.instance.getProperty("game_role_create");
                                GameWorld.instance.removeProperty("game_role_create");
                                packet.rewind();
                                PlayerRole role = PlayerRole.create(packet.readInt(), packet.readString());
                                role.facing = packet.readByte();
                                role.setTile(packet.readInt(), packet.readInt());
                                role.setControlled(packet.readInt());
                                role.motion.setFacing(role.getFacing());
                                role.priority = packet.readInt();
                                GameWorld.selection = role;
                                GameWorld.addActor(GameWorld.selection);
                                request.done = true;
                                break;
                            case 6:
                                try {
                                    // Blocks this worker, polling every 50 ms, until saveData
                                    // arrives, so no other job runs meanwhile; if building the
                                    // LevelLoader throws, the request stays not done.
                                    while(GameWorld.saveData == null) {
                                        Thread.sleep(50L);
                                    }

                                    GameWorld.levelLoader = new LevelLoader(GameWorld.saveData);
                                    GameWorld.levelIndex = GameWorld.levelLoader.index;
                                    TileMap.firstLoad = true;
                                    GameWorld.saveData = null;
                                    request.done = true;
                                    break;
                                } catch (Exception e) {
                                    break;
                                }
                            case 7:
                                GameWorld.loadLevel();
                                request.done = true;
                                break;
                            case 100:
                                // Type 100 builds a sprite sheet from the supplied bytes, hands it
                                // to ResourceCache and removes itself from results, so its id is
                                // no longer tracked.
                                request.result = new SpriteSheet(request.data);
                                ResourceCache.onValueLoaded(request.name, request.result);
                                this.results.remove(id);
                                request.done = true;
                        }
                    }

                    // Deferred callbacks run only while GameWorld.soundEnabled is set (the script's
                    // "sound" setting); otherwise they wait for a later pass or reset.
                    if (this.callbackIds.size() > 0 && GameWorld.soundEnabled) {
                        this.fireCallbacks();
                    }
                }

                // An exception in a pass is swallowed and the loop goes on; the job that threw has
                // already left readyIds, so it is not run again.
                Thread.sleep(80L);
            } catch (Exception e) {
            }
        }

    }

    private void fireCallbacks() {
        // Called only under the readyIds lock, from run and reset. Deferred jobs are applied to
        // their RecordCache in queue order, then settings are saved once for the batch, even when
        // there were none.
        int count = this.callbackIds.size();

        for(int i = 0; i < count; ++i) {
            Integer id = (Integer)this.callbackIds.elementAt(i);
            LoadRequest request = (LoadRequest)this.results.get(id);
            switch(request.type) {
                case 110:
                    ((RecordCache)request.callback).put(request.name, request.data, request.param);
                    this.results.remove(id);
                    request.done = true;
                    break;
                // A param of 1 becomes true; any other value becomes false.
                case 111:
                    ((RecordCache)request.callback).save(request.param == 1);
                    this.results.remove(id);
                    request.done = true;
            }
        }

        Config.settings.save(true);
        this.callbackIds.removeAllElements();
        this.nameToId.clear();
    }
}
