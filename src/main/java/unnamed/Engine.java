package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Engine-wide state, plus the one object reached as Engine.engine / loader / reader / commands: it
 * holds the ResourceLoader and the packet being dispatched, loads sheets and sets, and takes the
 * server's commands.
 */
public class Engine {
    public static int screenWidth;
    public static int screenHeight;
    public static int tickCounter;
    public static boolean redrawNeeded;
    // milliseconds per tick; the loop waits this long between ticks
    public static int speedScale = 100;
    public static int speed;
    public static int effectDelay = 0;
    public static int effectLifetime = 1000;
    public static int maxProbeSteps = 3;
    public static int probeStep = 1;
    public static int turnRadius = 16;
    public static int frameThreshold = 64;
    public static int drawCalls;
    public static int[] cheatCodes = new int[]{Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0};
    public static int cheatIndex;
    public static boolean debugModel;
    public static int normalInterval = 500;
    public static int fastInterval = 200;
    public static int leashRange = 160;
    public static int idleTimeout = 3000;
    public static int idleThreshold = 1000;
    public static int moveThreshold = 8;
    public static int loadMode = 0;
    public static ParticleEmitter activeEmitter;
    public static PackArchive assets;
    public static PackArchive bundle;
    public static Engine engine;
    public static Engine loader;
    public static Engine reader;
    public static Engine commands;
    // the MIDlet-Version property, read at start-up
    static String version = "";

    public ResourceLoader resourceLoader;
    public Packet packet;
    // names asked from the server, delivered once its data is in the record cache
    private Vector waiting = new Vector();
    // the connection the waiting names were last asked on while there was a world
    private NetworkConnection askedOn;

    public static String getVersion() {
        return version;
    }

    /**
     * Sheet bytes come from the record cache or the bundle. A shared sheet is kept as the setting
     * of its name, where widgets look sheets up, and is built only once. Missing or bad data gives
     * null.
     */
    public SpriteSheet loadSprite(String name, boolean shared) {
        Object sheet = shared ? GameUtil.getObjectSetting(name) : null;
        if (sheet == null) {
            try {
                sheet = new SpriteSheet(Config.settings.get(name));
            } catch (Exception e) {
                return null;
            }
            if (shared) {
                GameUtil.setSetting(name, sheet);
            }
        }
        return (SpriteSheet) sheet;
    }

    /**
     * A sheet (name ending in ".png") is built by the loader thread and reaches ResourceCache through
     * onValueLoaded; any other name is a sprite set and goes to onBytesLoaded at once. A name the
     * record cache and bundle lack is asked from the server (packet 188 with the name); its answer
     * (187) lands in the record cache and deliverWaiting completes the request. A scene ("x.etf")
     * goes to Scene.onEtfLoaded.
     */
    public void requestLoad(String name) {
        byte[] data = Config.resources.get(name);
        if (data == null) {
            waiting.addElement(name);
            Packet p = new Packet(188);
            try {
                p.writeString(name);
            } catch (Exception e) {}
            NetTask.send(p);
        } else if (name.endsWith(".etf")) {
            Scene.onEtfLoaded(name.substring(0, name.length() - 4), data);
        } else if (name.endsWith(".png")) {
            resourceLoader.enqueue((byte) 100, name, data);
        } else {
            ResourceCache.onBytesLoaded(name, data);
        }
    }

    /**
     * Called once per tick by the loop. Names asked while there was no connection, or on one that
     * is gone, are asked again once a new connection is there, with a world to take the answers.
     */
    void deliverWaiting() {
        NetworkConnection c = Config.world() != null ? NetTask.connectionTask : null;
        boolean ask = c != null && c != askedOn;
        askedOn = c;
        for (int i = waiting.size() - 1; i >= 0; i--) {
            String name = (String) waiting.elementAt(i);
            if (ask || Config.resources.contains(name)) {
                waiting.removeElementAt(i);
                requestLoad(name);
            }
        }
    }

    /**
     * Packet 189 is handed to game_world's script as GameCommand 189 with the packet, and consumed
     * like the packets the other native handlers take.
     */
    public void handleCommand(Packet p) {
        p.closed = true;
        GameWorld.instance.postCommand(189, p);
    }

    /**
     * Auto mode is the player's auto fight.
     */
    public void setAutoMode(boolean on) {
        if (GameWorld.selection != null) {
            GameWorld.selection.setAutoFight(on);
        }
    }
}
