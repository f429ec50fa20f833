package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J10 other actors and J14 server data, through GameWorld.handleMessages as the main loop calls it. */
public class ActorsTest {
    // every scene keeps the last GameCommand and the last team-panel/status call; Get returns them
    static final String REC = "var op arg n last\n"
        + "fn GameCommand who o a\n set op o\n set arg a\n set n (+ n 1)\n if (== o 10140)\n  refresh (player) 1\n end\nend\n"
        + "fn RefreshTeamPanel p a id hm h mm m\n set last h\nend\n"
        + "fn UnitMoveForthChanged p a t id s old\n set last s\nend\n"
        + "fn Get i\n if (== i 0)\n  return op\n end\n if (== i 1)\n  return arg\n end\n if (== i 2)\n  return n\n end\n"
        + " return last\nend\n";

    /** A world as the game builds it (game_world, the HUD's game_panel, the player), sends kept in the outbox. */
    static void world() {
        Emu.init();
        ScriptSupport.setUp();
        Scene.clearAll();
        GameWorld.resetState();
        Config.screenWidth = 240;
        Config.screenHeight = 320;
        String[] names = {"game_world", "game_panel", "game_role", "game_netplayer", "game_npc", "game_exit"};
        for (int i = 0; i < names.length; i++) {
            ScriptSupport.put(names[i], REC);
        }
        Engine.engine = Engine.loader = Engine.reader = Engine.commands = new Engine();
        Engine.engine.resourceLoader = new ResourceLoader();
        new GameWorld();
        for (int i = 2; i < names.length; i++) {
            Scene.load(names[i], (byte) 0, true);
        }
        GameWorld.selection = PlayerRole.create(1, "me");
        GameWorld.addActor(GameWorld.selection);
        GameWorld.selection.motion.setSelectedIndex(0);
        NetTask.connectionTask = new NetworkConnection(null, (byte) 0);
        NetworkConnection.outbox.removeAllElements();
    }

    /** Builds a packet from a format of b(yte), s(hort), i(nt) fields. */
    static Packet pk(int type, String fmt, int... v) throws Exception {
        Packet p = new Packet(type);
        for (int i = 0; i < v.length; i++) {
            char c = fmt.charAt(i);
            if (c == 'b') {
                p.writeByte((byte) v[i]);
            } else if (c == 's') {
                p.writeShort((short) v[i]);
            } else {
                p.writeInt(v[i]);
            }
        }
        return p;
    }

    /** Hands a server packet to the world as the loop does (Engine.reader.packet, handleMessages). */
    static Packet deliver(Packet p) {
        p.finish();
        Packet in = new Packet(p.data);
        Engine.reader.packet = in;
        GameWorld.instance.handleMessages();
        return in;
    }

    static int get(String scene, int i) {
        return Scene.findByName(scene).getVm().invoke("Get", new int[]{i});
    }

    static Object arg(String scene) {
        return Scene.findByName(scene).getVm().find(get(scene, 1));
    }

    /** The i-th packet the client sent, positioned after its type. */
    static Packet sent(int i) {
        Packet p = (Packet) NetworkConnection.outbox.elementAt(i);
        p.finish();
        p.rewind();
        return p;
    }

    @Before
    public void setUp() {
        world();
    }

    @After
    public void tearDown() {
        noWorld();
    }

    /** Leaves no world behind: with a HUD lacking its message box, later type 1 scenes would not load. */
    static void noWorld() {
        NetTask.connectionTask = null;
        GameWorld.resetState();
        GameWorld.hud = null;
        Scene.clearAll();
    }

    /** J10: a net player and an NPC appear, move, are interacted with, hit, and leave. */
    @Test
    public void otherActorsAppearMoveAndLeave() throws Exception {
        assertTrue(deliver(pk(136, "bbiibiis", 2, 1, 500, 501, 3, 0x3005, 601, 12)).closed);
        Dialog unit = GameWorld.getUnit(501);
        FileItem npc = GameWorld.getBuilding(601);
        assertSame(Scene.findByName("game_netplayer").getVm(), unit.commandSink);
        assertSame(Scene.findByName("game_npc").getVm(), npc.commandSink);
        assertEquals("12.ctn", npc.getFileName());
        assertEquals(196, sent(0).type);
        assertEquals(501, sent(0).readInt());
        assertEquals(601, sent(1).readInt());

        // the unit is a teammate and the target: vitals refresh the team panel and tell the world
        GameWorld.selection.children.addElement(unit);
        GameWorld.selection.target = unit;
        deliver(pk(115, "bisssbibbbs", 0xF1, 501, 0, 100, 120, 0, 0, 50, 150, 80, 4));
        assertEquals(100, unit.motion.getX());
        assertEquals(150, unit.hp);
        assertEquals(150, get("game_panel", 3));
        assertEquals(14020, get("game_world", 0));
        assertEquals(4, get("game_world", 3));
        assertEquals(348, sent(2).type);
        deliver(pk(115, "bisssbibs", 0xD1, 501, 0, 140, 120, 0, 0, 50, 4));
        assertTrue(unit.motion.mover.running);
        assertEquals(140, unit.motion.mover.endX);

        // fire on the target: its script's refresh makes the player send 108; answer 297
        NetTask.keyPressed = 3 << 8;
        GameWorld.instance.update();
        assertEquals(108, sent(3).type);
        deliver(pk(297, "iii", 501, 7, 8));
        assertEquals(10061, get("game_netplayer", 0));
        assertArrayEquals(new int[]{1, 501, 7, 8, 0}, (int[]) arg("game_netplayer"));
        deliver(pk(193, "iiibbii", 501, 1, 2, 3, 4, 5, 6));
        assertEquals(10070, get("game_netplayer", 0));
        deliver(pk(194, "biii", 9, 601, 1, 2));
        assertEquals(10130, get("game_npc", 0));
        assertEquals(9, ((int[]) arg("game_npc"))[1]);

        // an exit made by a script, run by game_exit
        GameWorld.currentLevel = new MapData(null);
        GameWorld.currentLevel.tileIds = new short[]{40, 41};
        ScriptSupport.put("exits", "exitscreen \"Way\" 30 40 1\n");
        Scene.load("exits", (byte) 0, true);
        assertEquals(41, ((Actor) GameWorld.particles.elementAt(0)).getActorId());
        assertEquals(2, get("game_exit", 2));

        // the unit leaves sight and is disposed; the NPC is removed on the next removal pass
        deliver(pk(134, "bii", 0x81, 500, 501));
        assertNull(GameWorld.getActorById(501));
        assertEquals(10180, get("game_netplayer", 0));
        assertTrue(deliver(pk(114, "i", 601)).closed);
        GameWorld.processRemovals();
        assertNull(GameWorld.getActorById(601));
    }

    /** An update for an actor never announced creates it and asks for it (196) and, once, its detail (348). */
    @Test
    public void updateForUnknownActorRequestsDetail() throws Exception {
        deliver(pk(115, "bisss", 0x81, 777, 0, 30, 40));
        assertEquals(30, GameWorld.getUnit(777).motion.getX());
        assertEquals(196, sent(0).type);
        assertEquals(777, sent(0).readInt());
        assertEquals(348, sent(1).type);
        assertEquals(777, sent(1).readInt());
        deliver(pk(115, "bisss", 0x81, 777, 0, 30, 40));
        assertEquals(2, NetworkConnection.outbox.size());
    }

    /** Removal, unit removal and leaving for an actor the client does not know change nothing. */
    @Test
    public void removalOfAbsentActorIsIgnored() throws Exception {
        assertTrue(deliver(pk(114, "i", 999)).closed);
        assertFalse(deliver(pk(192, "i", 999)).closed);
        deliver(pk(134, "bii", 0x81, 1, 999));
        assertEquals(0, GameWorld.pendingRemovals.size());
        assertEquals(1, GameWorld.actors.size());
    }

    /**
     * A queued removal drops the actor's position entry while two other units share theirs; a lost
     * connection drops the queue, so a leaver queued then cannot remove the same id in the next world.
     */
    @Test
    public void queuedRemovalsKeepTheIndexes() throws Exception {
        deliver(pk(136, "bbiibiibiis", 3, 1, 500, 501, 1, 500, 502, 3, 0x3005, 601, 12));
        deliver(pk(114, "i", 601));
        GameWorld.instance.update();
        assertNull(GameWorld.getActorAt(3, 0x3005));

        deliver(pk(192, "i", 501));
        NetTask.release();
        world();
        deliver(pk(136, "bbii", 1, 1, 500, 501));
        GameWorld.instance.update();
        assertNotNull(GameWorld.getUnit(501));
    }

    /** J14: world update into the spawn values, state event to the actor, 189/190 (resource data: CoreTest). */
    @Test
    public void serverDataReachesItsHandlers() throws Exception {
        assertTrue(deliver(pk(195, "iiii", 0x21, -1, 240, 300)).closed);
        assertEquals(0x21, GameWorld.spawnX);
        assertEquals(300, GameWorld.spawnFlags);

        deliver(pk(134, "bii", 1, 500, 501));
        deliver(pk(336, "iissbs", 501, 1000, 10, 20, 2, 5));
        assertEquals(10150, get("game_netplayer", 0));
        assertArrayEquals(new int[]{1, 501, 1000, 5, 10, 20, 2}, (int[]) arg("game_netplayer"));

        Packet chat = new Packet(189);
        chat.writeString("guest");
        chat.writeString("hi");
        assertTrue(deliver(chat).closed);
        assertEquals(189, get("game_world", 0));
        deliver(new Packet(190));
        assertTrue(GameWorld.selection.autoFight);
    }
}
