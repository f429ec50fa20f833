/*
 * Exercises the scene script engine end to end, with game_world loaded once as a recorder whose
 * Get function returns what the engine's callbacks stored in it. sceneScriptsRun covers a
 * dependency, events, calls by name and index, storeObject/take, and a scene missing from
 * resources that a local GameServer delivers. scriptPanel builds a panel from script and checks
 * layout, painting and key handling, while errorPaths drives a bare Channel through its failure
 * returns. All tests share static engine state, so sceneScriptsRun saves and restores what its
 * server run changes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tordetix.sanguo.SanguoMIDlet;

import standin.GameServer;

public class VmTest {
    // game_world records what the engine tells it; Get returns a recorded value
    static final String WORLD = "var start end1 id1 end destroyed dname dtype req\n"
        + "fn LoadEtfStart n\n sound 1\n set start n\n set req (request 3 n)\nend\n"
        + "fn LoadEtfEnd1 n id\n set end1 n\n set id1 id\nend\n"
        + "fn LoadEtfEnd\n set end (+ end 1)\nend\n"
        + "fn VMGameDestroyNotify id g n type\n set destroyed id\n set dname n\n set dtype type\nend\n"
        + "fn Get i\n if (== i 0)\n  return start\n end\n if (== i 1)\n  return end1\n end\n if (== i 2)\n  return id1\n end\n"
        + " if (== i 3)\n  return end\n end\n if (== i 4)\n  return destroyed\n end\n if (== i 5)\n  return dname\n end\n"
        + " if (== i 7)\n  return req\n end\n return dtype\nend\n";

    @BeforeClass
    public static void setUp() {
        // startWorld resets the scene stack and sets a 240x320 screen before loading WORLD, so
        // every test sees the same recorder.
        ScriptSupport.startWorld(WORLD);
    }

    /**
     * Index 0 gives start, 1 end1, 2 id1, 3 the end count, 4 the destroyed id, 5 dname and 7 the
     * request handle; any other index, such as 6, gives dtype.
     */
    private static int world(int i) {
        return Scene.findByName("game_world").getVm().invoke("Get", new int[]{i});
    }

    /**
     * Recorded names are held as object handles, so the integer from Get is turned back into the
     * object through the given VM's find.
     */
    private static Object world(Channel vm, int i) {
        return vm.find(world(i));
    }

    /** J2: dependencies, events, calls by name and index, async load, release, store/take. */
    @Test
    public void sceneScriptsRun() throws Exception {
        ScriptSupport.put("lib", "var base\nset base 10\nfn Twice x\n return (+ base (* x 2))\nend\n");
        ScriptSupport.put("scn", "use lib\nvar ticks got\n"
            + "on 0\n set got (take \"scn\")\nend\non 1\n set ticks (+ ticks 1)\nend\n"
            + "fn Calc x\n return (Twice x)\nend\nfn Ticks\n return ticks\nend\nfn Got\n return got\nend\n");
        // Storing "hello" under scn comes before any explicit load of scn, yet the scene exists
        // right after, and its on 0 handler reads the value back with take.
        int id = Scene.storeObject("scn", "hello");
        Scene scn = Scene.findByName("scn");
        assertTrue(id > 0);
        // lib is pulled in by scn's use line and reports type 2.
        assertEquals(2, Scene.findByName("lib").getType());
        Channel vm = scn.getVm();
        assertEquals("hello", vm.find(vm.invoke("Got", null)));
        // by name through Scene.callScript, into the dependency's VM; by index (Calc is the 1st)
        assertEquals(52, scn.callScript("Calc", new Object[]{new Integer(21)}));
        // Evaluation by index runs while holding the VM's lock; index 1 is Calc, so 10 + 1 * 2 =
        // 12.
        synchronized (vm) {
            assertEquals(12, vm.evaluate(1, new int[]{1}));
        }
        // One tick fires event 1 once, taking Ticks from 0 to 1.
        Scene.tickAll();
        assertEquals(1, vm.invoke("Ticks", null));

        // An absent scene: game_world's LoadEtfStart asks for it (ResourceLoader request 3, 188)
        // before the connection is there; once it is, the server's 187 lands and the loop runs it.
        File dir = Files.createTempDirectory("etf").toFile();
        Files.write(new File(dir, "later.etf").toPath(), ScriptSupport.gzip("fn F\n return 7\nend\n"));
        Files.write(new File(dir, "w").toPath(), "player=1,a,0,0,0,0,0,0\nresources=.\n".getBytes());
        GameServer server = new GameServer(0, new File(dir, "w").getPath());
        server.start();
        boolean was = SanguoMIDlet.started;
        SanguoMIDlet.started = true;
        Engine.engine = Engine.loader = Engine.reader = Engine.commands = new Engine();
        Engine.engine.resourceLoader = new ResourceLoader();
        ScriptSupport.put("game_panel", "on 0\n ticker 0 0 9 9 0 0 0\n messagebox 0 0 9 9 0 0 0\nend\n");
        Config.gameWorld = new GameWorld();
        // load returns 0 for a scene not in resources, and LoadEtfStart records the name and opens
        // request 3 for it.
        assertEquals(0, Scene.load("later", (byte) 1, true));
        Channel gv = Scene.findByName("game_world").getVm();
        assertEquals("later", world(gv, 0));
        // Waits up to 5 s (250 x 20 ms) for the request to finish before any connection exists.
        for (int i = 0; i < 250 && !Engine.engine.resourceLoader.isDone(world(7)); i++) {
            Thread.sleep(20);
        }
        // Each Config.tick gives the loop a chance to load the scene the server has delivered, for
        // up to 250 ticks.
        NetTask.startConnection("socket://127.0.0.1:" + server.getPort());
        for (int i = 0; i < 250 && Scene.findByName("later") == null; i++) {
            Config.tick();
            Thread.sleep(20);
        }
        NetTask.closeConnection();
        server.stop();
        // Shared static state goes back as it was so the later tests do not see the server run's
        // world.
        SanguoMIDlet.started = was;
        GameWorld.resetState();
        GameWorld.hud = null;
        assertEquals("later", world(gv, 1));
        assertEquals(Scene.findByName("later").callScript("F", null), 7);
        // LoadEtfEnd ran exactly once.
        assertEquals(1, world(3));

        Scene.closeByName("scn");
        Scene.tickAll();
        assertNull(Scene.findByName("scn"));
        // Closing scn notifies game_world on the next tick with the stored id, the scene name and
        // type 1.
        assertEquals(id, world(4));
        assertEquals("scn", world(gv, 5));
        assertEquals(1, world(6));
    }

    static final String PANEL = "var panel sized focused tp\n"
        + "on 0\n set panel (unit (ints 36) 1)\n put panel 3 10\n put panel 4 20\n put panel 7 10\n put panel 8 20\n put panel 34 @Back\n column panel 2 256\n"
        + " Label\n Label\n set tp (element 1 (ints 36))\n put tp 14 40\n text tp \"one two three four five six\"\n attach panel tp\n"
        + " layout panel\n activate panel\n handler 4 panel \"Paint\"\n focus panel (child panel 0)\nend\n"
        + "on 3\n if (key 1)\n  focus panel (child panel 1)\n  scroll tp 1\n end\nend\n"
        + "fn Label\n set v (ints 36)\n put v 23 @Focus\n put v 24 @Width\n put v 25 @Height\n label v\n"
        + " configure v \"x\" 0 0xFFFFFF 0 0\n attach panel v\nend\n"
        + "fn Width h max\n set sized (+ sized 1)\n return 50\nend\n"
        + "fn Height h w max\n return (+ w 10)\nend\n"
        + "fn Focus h lost\n if (not lost)\n  set focused h\n end\nend\n"
        + "fn Back h\n box h 0x0000FF\nend\n"
        + "fn Paint u items names ids flags n\n set i 0\n while (< i n)\n"
        + "  if (== (get flags i) 3)\n   draw (get items i)\n  else\n   calli (get ids i) (get names i)\n  end\n"
        + "  set i (+ i 1)\n end\nend\n"
        + "fn Get i\n if i\n  return focused\n end\n return sized\nend\n";

    /** J3: a script-built panel lays out through its size callbacks, paints, and keys move the focus and scroll text. */
    @Test
    public void scriptPanel() {
        ScriptSupport.put("panel", PANEL);
        Scene.load("panel", (byte) 1, true);
        Scene s = Scene.findByName("panel");
        Unit u = (Unit) s.getElements().getValues()[0];
        Element second = (Element) u.childAt(1);
        TextPanel tp = (TextPanel) u.childAt(2);
        assertTrue(tp.maxScroll > 0);
        assertEquals(0, tp.scrollOffset);
        // Width ran once for each of the two labels.
        assertEquals(2, s.getVm().invoke("Get", new int[]{0}));
        // Height returns w + 10, so a width of 50 gives 60; the second label starts at 20 + 60 + 2
        // = 82, with 2 being the column gap.
        assertEquals(60, second.values[6]);
        assertEquals(20 + 62, second.values[8]);
        assertEquals(u.values[5], 50);

        Image img = Image.createImage(240, 320);
        NetTask.screenGraphics = img.getGraphics();
        Scene.paintAll(img.getGraphics(), 0, 0);
        int[] px = new int[1];
        // The pixel at (30, 80) lies where Back painted its blue box.
        img.getRGB(px, 0, 1, 30, 80, 1, 1);
        assertEquals(0x0000FF, px[0] & 0xFFFFFF);

        assertEquals(((Element) u.childAt(0)).values[33], s.getVm().invoke("Get", new int[]{1}));
        // This key state meets the script's (key 1) test on event 3, which moves focus to the
        // second label and scrolls the text one step.
        NetTask.keyPressed = 3L << 2;
        Scene.tickAll();
        assertSame(second, u.focused);
        assertEquals(1, tp.scrollOffset);
        assertEquals(second.values[33], s.getVm().invoke("Get", new int[]{1}));
        Scene.closeByName("panel");
        Scene.tickAll();
    }

    /** The error paths the callers rely on: unknown function, null handle, identity, stopped VM. */
    @Test
    public void errorPaths() throws Exception {
        Channel vm = new Channel(null);
        vm.loadCode(("var n\non 1\n set n (+ n 1)\nend\nfn N\n return n\nend\n").getBytes("UTF-8"));
        vm.start();
        // An unknown name, index 0 and index 9 all give 0.
        assertEquals(0, vm.invoke("Missing", null));
        assertEquals(0, vm.evaluate(0, null));
        assertEquals(0, vm.evaluate(9, null));
        assertEquals(0, vm.toIndex(null));
        assertNull(vm.find(0));
        // Handles go by identity: the same String gets the same handle even in another Channel,
        // while an equal but distinct String gets a new one.
        String a = new String("a");
        int h = vm.toIndex(a);
        assertEquals(h, new Channel(null).toIndex(a));
        assertTrue(h != vm.toIndex(new String("a")));
        vm.remove(h);
        assertNull(vm.find(h));
        vm.fire(1);
        assertEquals(1, vm.invoke("N", null));
        // After stop, fire has no effect, and both invoke and toIndex give 0.
        vm.stop();
        vm.fire(1);
        assertEquals(0, vm.invoke("N", null));
        assertEquals(0, vm.toIndex(a));
    }
}
