package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tordetix.sanguo.SanguoMIDlet;

import standin.GameServer;

/**
 * Entering the world (J8) from the MIDlet's start, and moving and targeting in it (J9): ResourceLoader
 * requests 4-7 with a level made here, then the loop (Config.tick) with keys, walls, borders and targets.
 * The level: 480x480, 16-pixel cells; a wall column at x 320-335 for y < 320; a closed pocket in
 * the top right cell; a blocking 16x16 object standing at (280, 260).
 */
public class WorldTest {
    @BeforeClass
    public static void setUpClass() {
        Emu.init();
        ScriptSupport.put("game_world", "use game_role game_netplayer\n");
        ScriptSupport.put("game_panel", "");
        ScriptSupport.put("game_role", "");
        ScriptSupport.put("game_netplayer", "");
        Engine.screenWidth = 240;
        Engine.screenHeight = 320;
        SanguoMIDlet.started = true;
        Engine.engine = Engine.loader = Engine.reader = Engine.commands = new Engine();
        Engine.engine.resourceLoader = new ResourceLoader();
    }

    @AfterClass
    public static void tearDownClass() {
        GameWorld.resetState();
        GameWorld.hud = null;
        Config.gameWorld = null;
    }

    @Before
    public void enter() throws Exception {
        GameWorld.resetState();
        NetTask.clearKeys();
        request(4);
        Packet role = new Packet(101);
        role.writeInt(7);
        role.writeString("hero");
        role.writeByte((byte) 0);
        role.writeInt(20);
        role.writeInt(20);
        role.writeInt(0);
        role.writeInt(0);
        role.finish();
        GameWorld.instance.setProperty("game_role_create", role);
        // PlayerRole.create resets the loader, so request 5 is never reported done
        Engine.engine.resourceLoader.enqueue((byte) 5, null, null);
        for (int i = 0; i < 1000 && GameWorld.selection == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull("player", GameWorld.selection);
        Packet spawn = new Packet(195);
        spawn.writeInt(0);
        spawn.writeInt(-1);
        spawn.writeInt(280);
        spawn.writeInt(200);
        spawn.finish();
        spawn.rewind();
        Engine.reader.packet = spawn;
        GameWorld.instance.handleMessages();
        GameWorld.saveData = level();
        request(6);
        request(7);
        // what the game_role script does: the player collides
        GameWorld.selection.setSolid(true);
    }

    private static void request(int type) throws Exception {
        ResourceLoader loader = Engine.engine.resourceLoader;
        int id = loader.enqueue((byte) type, null, null);
        for (int i = 0; i < 1000 && !loader.isDone(id); i++) {
            Thread.sleep(10);
        }
        assertTrue("request " + type, loader.isDone(id));
    }

    private static byte[] level() throws Exception {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        m.writeByte(0);
        name(m, "Test|x");
        m.writeShort(480);
        m.writeShort(480);
        m.writeByte(2);
        int[][] table = {{1, 1, 0, 0}, {2, 1, 16, 16}};
        for (int i = 0; i < 2; i++) {
            m.writeShort(table[i][0]);
            m.writeShort(table[i][1]);
            m.writeShort(0);
            m.writeInt(0);
            name(m, "t");
            m.writeShort(table[i][2]);
            m.writeShort(table[i][3]);
        }
        m.writeByte(4);
        m.writeByte(0);
        byte[][] grid = new byte[30][30];
        for (int row = 0; row < 20; row++) {
            grid[row][20] = 1;
        }
        grid[0][28] = grid[1][28] = grid[1][29] = 1;
        for (int row = 0; row < 30; row++) {
            m.write(grid[row]);
        }
        for (int layer = 0; layer < 3; layer++) {
            m.writeByte(2);
            m.writeByte(0);
            m.writeShort(layer == 1 ? 1 : 0);
            if (layer == 1) {
                m.writeShort(2);
                m.writeShort(280);
                m.writeShort(260);
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(3);
        out.writeShort(16);
        out.writeShort(16);
        out.writeShort(16);
        out.writeShort(16);
        out.writeByte(0);
        out.writeByte(1);
        out.writeInt(map.size());
        out.write(map.toByteArray());
        return all.toByteArray();
    }

    private static void name(DataOutputStream out, String s) throws Exception {
        out.writeByte(s.length());
        out.writeChars(s);
    }

    // holds a key for some ticks, then releases it
    private static void hold(int gameKey) {
        NetTask.pressKey(gameKey);
        for (int i = 0; i < 40; i++) {
            Config.tick();
        }
        NetTask.releaseKey(gameKey);
        Config.tick();
        Config.tick();
    }

    /** Fire in main until main has closed, the other actors are placed and the HUD shows. */
    private static void enterByFire(Config canvas) throws Exception {
        for (int i = 0; i < 100 && Scene.findByName("main") == null; i++) {
            Thread.sleep(50);
        }
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        for (int i = 0; i < 200 && (Scene.findByName("main") != null || GameWorld.getUnit(2001) == null
                || GameWorld.getUnit(2001).motion.getX() == -1000 || GameWorld.hud.state != 3); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * J8 as the program joins it: the MIDlet starts main, fire logs in to the stand-in server and
     * enters. After the server is lost and back, entering again gives one player, the level and the
     * other actors; the map, the player at the centre and the HUD are drawn, in NetTask.font.
     */
    @Test
    public void entersWorldAndDraws() throws Exception {
        GameWorld.resetState(); // not the hand-made world of enter()
        GameWorld.hud = null;
        GameServer server = new GameServer(0, "stubs/world/world.properties");
        server.start();
        int port = server.getPort();
        Config.resources = new FileStore((byte) 8, 65536, "res", true);
        ScriptSupport.put("main", new String(Files.readAllBytes(Paths.get("example/main.txt")), "UTF-8")
                .replace(":7000", ":" + port));
        Config.resources.save(true);
        SanguoMIDlet.started = false;
        SanguoMIDlet midlet = Emu.startMIDlet();
        enterByFire(midlet.canvas);
        server.stop();
        for (int i = 0; i < 100 && Scene.findByName("main") == null; i++) {
            Thread.sleep(50);
        }
        server = new GameServer(port, "stubs/world/world.properties");
        server.start();
        enterByFire(midlet.canvas);
        Thread loop = SanguoMIDlet.gameThread;
        SanguoMIDlet.exitGame();
        loop.join(10000);
        server.stop();
        setUpClass(); // the loader of the J9 tests

        int players = 0;
        for (int i = 0; i < GameWorld.actors.size(); i++) {
            players += GameWorld.actors.elementAt(i) instanceof PlayerRole ? 1 : 0;
        }
        assertEquals(1, players);
        assertEquals(240, GameWorld.selection.motion.getX());
        assertEquals(200, GameWorld.getUnit(2001).motion.getX());
        int w = Config.screenWidth, h = Config.screenHeight;
        Image screen = Image.createImage(w, h);
        Graphics g = screen.getGraphics();
        midlet.canvas.paint(g);
        assertSame(NetTask.font, g.getFont());
        int[] px = new int[w * h];
        screen.getRGB(px, 0, w, 0, 0, w, h);
        assertEquals(0x3a6b35, px[2 * w + 2] & 0xffffff);
        assertEquals(0x3060ff, px[(h / 2 - 12) * w + w / 2] & 0xffffff);
        // the HUD's location label, white at the left of the lower half
        boolean label = false;
        for (int i = h / 2 * w; i < px.length; i++) {
            label |= (px[i] & 0xffffff) == 0xffffff && i % w < 60;
        }
        assertTrue(label);
    }

    @Test
    public void keysMoveAndBlockingStops() {
        PlayerRole p = GameWorld.selection;
        p.actionInterval = 0; // no time gap between move packets
        NetTask.connectionTask = new NetworkConnection(null, (byte) 0);
        NetworkConnection.outbox.removeAllElements();
        hold(2); // down: the object's top edge is y 244
        assertEquals(280, p.motion.getX());
        assertEquals(244, p.motion.getY());
        Packet move = (Packet) NetworkConnection.outbox.lastElement();
        NetTask.connectionTask = null;
        NetworkConnection.outbox.removeAllElements();
        move.finish();
        move.rewind();
        move.readInt();
        assertEquals(105, move.type);
        assertEquals(280, move.readShort());
        assertEquals(244, move.readShort());
        hold(4); // right: the wall starts at x 320, the hit box reaches 3 right of x
        assertEquals(316, p.motion.getX());
        assertEquals(316 - 120, GameWorld.viewX);
        p.motion.setPosition(20, 400);
        hold(3); // left: the level border
        assertEquals(4, p.motion.getX());
        assertEquals(400, p.motion.getY());
    }

    /** J9: a script's # cycles the targets in reach, * routes round the wall to the target. */
    @Test
    public void keysCycleTargetsAndWalkToOne() {
        ScriptSupport.put("keys", "on 1\n set p (player)\n if (key 21)\n  nexttarget p\n end\n"
            + " if (key 22)\n  routeto p 0 -1 (target p)\n end\nend\n");
        Scene.load("keys", (byte) 0, true);
        PlayerRole p = GameWorld.selection;
        Actor near = target(10, 300, 200);
        Actor far = target(11, 360, 200);
        hold(35);
        assertSame(near, p.target);
        hold(35);
        assertSame(far, p.target);
        hold(42);
        boolean below = false;
        for (int i = 0; i < p.waypoints.size(); i++) {
            below |= ((short[]) p.waypoints.elementAt(i))[1] >= 320;
        }
        assertTrue(below);
        short[] end = (short[]) p.waypoints.lastElement();
        assertEquals(360 << 16 | 200, end[0] << 16 | end[1]);
    }

    private static Actor target(int id, int x, int y) {
        Dialog d = Dialog.create(id, id);
        d.motion.setPosition(x, y);
        d.motion.setSelectedIndex(0);
        GameWorld.addActor(d);
        return d;
    }
}
