package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and main loop. The constructor builds what nothing else builds; run loads the
 * first scene ("main") and ticks every Engine.speedScale ms until SanguoMIDlet.started is cleared,
 * skipping ticks while the canvas is hidden (NetTask.paused).
 */
public class Config extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static int defaultHeight;
    public static int outlineStyle = 1;
    public static SpriteSheet digitSheet;
    // digit sheet frames: 0-9 + - / ( ) per variant
    public static int textFrameBase = 0;
    public static int digitBase = 0;
    public static int digitStride = 15;
    public static int idleLimit = 100;
    public static long playerTimeout = 10000;
    public static short[][] currentRoute;
    public static Hashtable preloaded = new Hashtable();
    public static GameWorld gameWorld;
    public static RecordCache settings;
    public static RecordCache resources;
    public static RecordCache resourceCache;

    public Config(Display display) {
        screenWidth = Engine.screenWidth = getWidth();
        screenHeight = Engine.screenHeight = getHeight();
        defaultHeight = screenHeight;
        String version = SanguoMIDlet.instance.getAppProperty("MIDlet-Version");
        if (version != null) {
            Engine.version = version;
        }
        // The jar resource "/bundle.pak" holds the built-in resources and images.
        byte[] pack = GameUtil.readResourceBytes("bundle.pak");
        Engine.bundle = new PackArchive();
        try {
            if (pack != null) {
                Engine.bundle = new PackArchive(pack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Engine.assets = Engine.bundle;
        settings = resources = resourceCache = new FileStore((byte) 8, 65536, "res", true);
        settings.loadIndex();
        Engine.engine = Engine.loader = Engine.reader = Engine.commands = new Engine();
        Engine.engine.resourceLoader = new ResourceLoader();
        digitSheet = Engine.engine.loadSprite("digits.png", true);
    }

    /**
     * The account name the login scene stored as the setting "account".
     */
    public static String getAccountName() {
        return GameUtil.getStringSetting("account");
    }

    public void run() {
        Scene.load("main", (byte) 1, true);
        while (SanguoMIDlet.started) {
            long start = System.currentTimeMillis();
            // Painting first lets a tick that ends the run leave the loop at once. An exception
            // abandons only the rest of its tick.
            if (!NetTask.paused) {
                repaint();
                serviceRepaints();
                try {
                    tick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            long wait = Engine.speedScale - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * A world takes part once the loader has stored it in gameWorld, that is once it is fully
     * built, and until resetState drops it.
     */
    static GameWorld world() {
        GameWorld world = GameWorld.instance;
        return world != null && world == gameWorld ? world : null;
    }

    static void tick() {
        // The tick reads the keys as they are now. A key pressed and released since the last tick
        // is seen once, then its latch is dropped; held keys stay.
        // The canvas key callbacks change keyState on the event thread, under the same lock.
        synchronized (NetTask.class) {
            NetTask.keyPressed = NetTask.keyState;
            long held = NetTask.keyState & 0xAAAAAAAAAAAAAAAAL;
            NetTask.keyState = held | (held >>> 1);
        }
        // Native handlers first, then the scripts unless a handler consumed the packet. Packets
        // queued again during this pass wait for the next tick.
        GameWorld world = world();
        for (int n = NetTask.pendingRequests.size(); n > 0; n--) {
            Packet p = (Packet) NetTask.pendingRequests.elementAt(0);
            NetTask.pendingRequests.removeElementAt(0);
            Engine.reader.packet = p;
            if (world != null) {
                world.handleMessages();
            }
            if (!p.closed) {
                Scene.dispatchEvent(p);
            }
        }
        Engine.engine.deliverWaiting();
        ResourceCache.runCallbacks();
        Scene.tickAll();
        world = world();
        if (world != null) {
            world.update();
            GameWorld.updateView();
        }
        if (Engine.activeEmitter != null) {
            Engine.activeEmitter.update();
        }
        Engine.tickCounter++;
    }

    protected void paint(Graphics g) {
        NetTask.screenGraphics = g;
        // text is measured in NetTask.font, so it is drawn in it too
        g.setFont(NetTask.font);
        GameWorld world = world();
        if (world != null) {
            try {
                world.render(g, Integer.MIN_VALUE, Integer.MAX_VALUE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Scene.paintAll(g, 0, 0);
        if (Engine.activeEmitter != null) {
            Engine.activeEmitter.draw(g);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (NetTask.class) {
            NetTask.pressKey(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (NetTask.class) {
            NetTask.releaseKey(keyCode);
        }
    }

    protected void hideNotify() {
        NetTask.paused = true;
    }

    protected void showNotify() {
        NetTask.paused = false;
    }
}
