package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tordetix.sanguo.SanguoMIDlet;

import standin.GameServer;

/**
 * Start-up and the loop (J1), keys (J4), the loop's packet order, storage (J12). The MIDlet runs once,
 * in the first test; the later tests drive Config.tick themselves with the loop stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreTest {
    private static SanguoMIDlet midlet;
    private static int startTicks;

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    /** Starts the MIDlet with a "main" scene already in the record cache it builds at start-up. */
    private static void start() throws Exception {
        Engine.bundle = new PackArchive();
        FileStore store = new FileStore((byte) 8, 65536, "res", true);
        store.loadIndex();
        store.put("main.etf", ScriptSupport.gzip("var k\non 3\nset k (+ (key 0) (* 2 (key 4)))\nend\nfn seen\nreturn k\nend\n"
                + "fn net url\nconnect url 1\nend\n"), 0);
        store.save(true);
        NetTask.screenGraphics = null;
        startTicks = Engine.tickCounter;
        midlet = Emu.startMIDlet();
        waitTicks(startTicks + 3);
    }

    /** Waits up to 10 s until the loop's tick counter reaches count. */
    private static void waitTicks(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Engine.tickCounter < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("ticks", Engine.tickCounter >= count);
    }

    /** What the scene's script function "seen" returns. */
    private static int seen(String scene) {
        return Scene.findByName(scene).getVm().invoke("seen", null);
    }

    private static void exit() throws Exception {
        Thread loop = SanguoMIDlet.gameThread;
        SanguoMIDlet.exitGame();
        loop.join(10000);
    }

    private static Config canvas() throws Exception {
        if (midlet == null) {
            start();
            exit();
        }
        return midlet.canvas;
    }

    @Test
    public void j01StartRunPauseExit() throws Exception {
        GameServer server = new GameServer(0, "stubs/world/world.properties");
        server.start();
        start();
        Config canvas = midlet.canvas;
        assertSame(canvas, SanguoMIDlet.display.getCurrent());
        assertNotNull(Config.settings);
        assertNotNull(Engine.engine.resourceLoader);
        // start-up's digits.png comes from bundle.pak
        assertNotNull(Config.digitSheet);
        assertNotNull(Scene.findByName("main"));
        assertNotNull(NetTask.screenGraphics);

        // Hidden: no ticks. Shown and started again: the same objects, ticking again.
        canvas.hideNotify();
        Thread.sleep(2 * Engine.speedScale);
        int ticks = Engine.tickCounter;
        Thread.sleep(3 * Engine.speedScale);
        assertEquals(ticks, Engine.tickCounter);
        Engine engine = Engine.engine;
        midlet.startApp();
        canvas.showNotify();
        waitTicks(ticks + 1);
        assertSame(canvas, midlet.canvas);
        assertSame(engine, Engine.engine);

        // main's script opens the game connection; exiting closes it.
        Channel vm = Scene.findByName("main").getVm();
        vm.invoke("net", new int[]{vm.toIndex("socket://127.0.0.1:" + server.getPort())});
        for (int i = 0; i < 100 && NetTask.connectionTask == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(NetTask.connectionTask);
        exit();
        assertFalse(SanguoMIDlet.started);
        assertFalse(SanguoMIDlet.gameThread.isAlive());
        assertNull(NetTask.connectionTask);
        server.stop();
    }

    @Test
    public void j04Keys() throws Exception {
        Config canvas = canvas();
        NetTask.clearKeys();
        // main's event 3 consumes UP (-1, bit 0) and FIRE (-5, bit 4) and stores what it saw.
        canvas.keyPressed(-1);
        Config.tick();
        assertEquals(1, seen("main"));
        // Pressed and released between two ticks: seen once.
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        Config.tick();
        assertEquals(2, seen("main"));
        Config.tick();
        assertEquals(0, seen("main"));
        // A key nobody consumes stays while held, and its latch goes after the tick that saw it.
        canvas.keyPressed(50);
        Config.tick();
        assertEquals(3L << 26, NetTask.keyState);
        canvas.keyReleased(50);
        Config.tick();
        assertEquals(0L, NetTask.keyState);

        // The key sequence: all but the last key toggle varDebugModel, the last one toggles sending.
        Engine.cheatIndex = 0;
        boolean debug = Engine.debugModel;
        boolean sending = NetworkConnection.sendDisabled;
        for (int i = 0; i < Engine.cheatCodes.length - 1; i++) {
            canvas.keyPressed(Engine.cheatCodes[i]);
        }
        assertEquals(!debug, Engine.debugModel);
        assertEquals(Engine.debugModel ? 1 : 0, GameUtil.getIntSetting("varDebugModel"));
        canvas.keyPressed(Engine.cheatCodes[Engine.cheatCodes.length - 1]);
        assertEquals(!sending, NetworkConnection.sendDisabled);
        assertEquals(0, Engine.cheatIndex);
        NetworkConnection.sendDisabled = sending;
    }

    /** The world of the packet and storage tests, with empty game_world and game_panel scripts. */
    private static GameWorld world() throws Exception {
        canvas();
        if (Config.gameWorld == null) {
            ScriptSupport.put("game_world", "on 0\n sound 1\nend\n");
            ScriptSupport.put("game_panel", "");
            Config.gameWorld = new GameWorld();
        }
        return Config.gameWorld;
    }

    @Test
    public void j05PacketOrder() throws Exception {
        world();
        ScriptSupport.put("probe", "var t\non 2\nset t (ptype (packet))\nend\nfn seen\nreturn t\nend\n");
        Scene.load("probe", (byte) 0, true);
        // 500 has no native handler and reaches the script; 195 is taken by the world first.
        Packet other = new Packet(500);
        other.finish();
        Packet update = new Packet(195);
        update.writeInt(0x23);
        update.writeInt(4);
        update.writeInt(5);
        update.writeInt(6);
        update.finish();
        NetTask.enqueue(new Packet(other.data));
        NetTask.enqueue(new Packet(update.data));
        Config.tick();
        assertEquals(195, Engine.reader.packet.type);
        assertEquals(500, seen("probe"));
        assertEquals(0, NetTask.pendingRequests.size());
        Scene.destroy("probe");
    }

    /** J12, J14: resource data from the server (187) is in the record cache after a restart. */
    @Test
    public void j12ServerDataKeptAcrossRestart() throws Exception {
        world();
        start();
        Packet p = new Packet(187);
        p.writeString("x.bin");
        p.writeInt(3);
        p.writeByteArray(new byte[]{1, 2, 3});
        p.finish();
        NetTask.enqueue(new Packet(p.data));
        for (int i = 0; i < 100 && (!Config.resources.contains("x.bin") || Config.resources.isDirty()); i++) {
            Thread.sleep(50);
        }
        exit();
        start();
        assertArrayEquals(new byte[]{1, 2, 3}, Config.resources.get("x.bin"));
        assertEquals(3, Config.resources.getFlags("x.bin"));
        exit();
    }

    @Test
    public void j12Storage() throws Exception {
        // Records and a setting through a script; a missing record reads as none.
        world();
        ScriptSupport.put("rec", "fn Run\n record 5 \"abc;def\"\n writerecord 5 0 1 2 \"xy\"\n flushrecords\n cutrecord 5 0 4\n"
            + " unsetting \"k\"\n return (readrecord 5 \";\")\nend\nfn Missing\n return (readrecord 98 \";\")\nend\n");
        Scene.load("rec", (byte) 0, true);
        Channel vm = Scene.findByName("rec").getVm();
        GameUtil.setSetting("k", "v");
        assertEquals("def", vm.find(vm.invoke("Run", null)));
        assertEquals("axy;def", new String(GameUtil.loadTagged("rec5", (byte) 0), "UTF-8"));
        assertNull(GameUtil.getObjectSetting("k"));
        assertEquals(0, vm.invoke("Missing", null));
    }

    /** A key replaced by shorter data gives its slot the old length back, so a second key fits beside it. */
    @Test
    public void j12ReplacedKeyGivesBackItsRoom() throws Exception {
        Engine.bundle = new PackArchive();
        FileStore store = new FileStore((byte) 1, 100, "t12r", true);
        store.loadIndex();
        store.put("a", new byte[60], 0);
        store.put("a", new byte[10], 0);
        store.put("b", new byte[50], 0);
        assertTrue(store.contains("a"));
        assertEquals(50, store.get("b").length);
    }

    @Test
    public void j12VersionChangeWipesCache() throws Exception {
        Engine.bundle = new PackArchive();
        String version = Engine.version;
        FileStore store = new FileStore((byte) 2, 1000, "t12v", true);
        store.loadIndex();
        store.put("a", new byte[]{1}, 0);
        store.save(true);
        Engine.version = version + "-next";
        FileStore next = new FileStore((byte) 2, 1000, "t12v", true);
        assertTrue(next.loadIndex());
        assertNull(next.get("a"));
        Engine.version = version;
    }
}
