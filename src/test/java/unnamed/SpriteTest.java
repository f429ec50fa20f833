package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tordetix.sanguo.SanguoMIDlet;

/** J11 sprite sets, sheets and animation ends, and the sheet formats they rest on. */
public class SpriteTest {
    // game_netplayer, the scene Dialog.create binds: counts the GameCommand calls and keeps the last opcode
    static final String REC = "var n op\nfn GameCommand who o a\n set n (+ n 1)\n set op o\nend\n"
        + "fn Get i\n if i\n  return op\n end\n return n\nend\n";

    @BeforeClass
    public static void setUp() {
        Emu.init();
        SanguoMIDlet.started = true;
        if (Engine.engine == null) {
            Engine.engine = Engine.loader = new Engine();
        }
        Engine.engine.resourceLoader = new ResourceLoader();
        if (Engine.bundle == null) {
            Engine.bundle = Engine.assets = new PackArchive();
        }
        if (Config.resources == null) {
            Config.settings = Config.resources = Config.resourceCache = new FileStore((byte) 4, 65536, "spt", false);
        }
        ScriptSupport.put("game_netplayer", REC);
        Scene.load("game_netplayer", (byte) 0, true);
    }

    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** ApngDecoder container: one atlas image, then the given rects (2 ints per frame). */
    static byte[] container(byte[] png, int[] rects) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(1);
        out.writeInt(png.length);
        out.write(png);
        out.writeShort(rects.length / 2);
        for (int i = 0; i < rects.length; i++) {
            out.writeInt(rects[i]);
        }
        return b.toByteArray();
    }

    /** A sprite set with one frame (one part, op, of the named sheet) and one cell showing it for `ticks` ticks. */
    static byte[] spriteSet(String sheet, int op, int ticks) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(1);
        out.writeByte(1);
        out.writeInt(op);
        out.writeByte(1);
        out.writeByte(1);
        out.writeInt(ticks);
        out.writeByte(1);
        out.writeByte(sheet.length());
        out.writeChars(sheet);
        return b.toByteArray();
    }

    static void bundle(String name, byte[] data) {
        PackArchive p = Engine.bundle;
        byte[][] grown = new byte[p.entryData.length + 1][];
        System.arraycopy(p.entryData, 0, grown, 0, p.entryData.length);
        grown[p.entryData.length] = data;
        p.entryData = grown;
        p.entryIndex.put("/" + name, new Integer(grown.length - 1));
    }

    /** 0 the number of GameCommand calls, 1 the last opcode. */
    static int rec(int i) {
        return Scene.findByName("game_netplayer").getVm().invoke("Get", new int[]{i});
    }

    /** Runs the main loop's callback step until the script has had more than n calls, for up to 10 s. */
    static void waitForCommand(int n) throws Exception {
        for (int i = 0; i < 200 && rec(0) == n; i++) {
            Thread.sleep(50);
            ResourceCache.runCallbacks();
        }
        assertEquals(n + 1, rec(0));
    }

    /** A requester that keeps the set it was called back with; all of them match each other in removeListener. */
    static class Got implements ScriptHandler {
        SpriteSet set;
        public byte getStatus() { return 9; }
        public int getCount() { return 0; }
        public void onMessage(String scope, SpriteSet action) { set = action; }
    }

    /** Requests a set and runs the loop's callback step until it is there, for up to 10 s. */
    static SpriteSet got(String name) throws Exception {
        Got g = new Got();
        ResourceCache.request(g, name);
        for (int i = 0; i < 200 && g.set == null; i++) {
            Thread.sleep(50);
            ResourceCache.runCallbacks();
        }
        assertNotNull(g.set);
        return g.set;
    }

    @Test
    public void cacheDropsAndReloads() throws Exception {
        // a set that names no sheet is ready as soon as its bytes are there
        bundle("blank", new byte[]{0, 1, 0, 1, 1, 0, 0, 0, 1, 0});
        got("blank");
        // removing a requester of a set still asked from the server
        Got far = new Got();
        ResourceCache.request(far, "far");
        ResourceCache.removeListener(far, "far", false);

        bundle("pal", spriteSet("pal.png", 0, 1));
        bundle("pal.png", png(8, 8));
        SpriteSet first = got("pal");
        // a level change drops what was queued once; the set asked again since stays
        ResourceCache.removeListener(new Got(), "pal", false);
        ResourceCache.processDeferredRemovals();
        SpriteSet second = got("pal");
        ResourceCache.processDeferredRemovals();
        assertTrue(second == got("pal"));
        assertTrue(first != second);
        // a null requester removes every listener, so the set is loaded afresh
        ResourceCache.removeListener(null, "pal", true);
        assertTrue(second != got("pal"));
    }

    @Test
    public void j11SetLoadsAndAnimationEndsWithItsEvent() throws Exception {
        bundle("hero", spriteSet("hero.png", 0, 3));
        bundle("hero.png", container(png(32, 16), new int[]{0, 16 << 16 | 16, 16 << 16, 16 << 16 | 16}));
        Dialog hero = Dialog.create(1, 1);
        int n = rec(0);
        ResourceCache.request(hero, "hero");
        waitForCommand(n);
        assertEquals(10020, rec(1));

        hero.attachAnimation("hero");
        hero.setAnimationState("hero", true);
        // a script plays the set once (event 7 at its end) and makes the loop's emitter
        ScriptSupport.put("fx", "fn Play a\n effect a \"hero\" 0 1 7\n emitterprop (emitter 1 4 20 2 50 1 0 3 0 -1) 5 0xff0000\nend\n");
        Scene.load("fx", (byte) 0, true);
        Channel fx = Scene.findByName("fx").getVm();
        Engine.screenWidth = Engine.screenHeight = 64;
        fx.invoke("Play", new int[]{fx.toIndex(hero)});
        hero.motion.setVisible(true);
        int calls = Engine.drawCalls;
        Image img = Image.createImage(64, 64);
        Graphics g = img.getGraphics();
        hero.motion.draw(g, 0, 0);
        assertEquals(calls + 1, Engine.drawCalls);
        hero.motion.update();
        hero.motion.update();
        assertEquals(n + 1, rec(0));
        hero.motion.update();
        hero.motion.update();
        assertEquals(n + 2, rec(0)); // the 3rd tick ends the cell; the event fires once
        assertEquals(7, rec(1));

        // the emitter draws in its colour and is gone once expired
        Engine.activeEmitter.draw(g);
        int[] rgb = new int[4096];
        img.getRGB(rgb, 0, 64, 0, 0, 64, 64);
        assertTrue(java.util.Arrays.toString(rgb).contains("-65536"));
        Engine.activeEmitter.setExpireTime(NetTask.getElapsed() - 1);
        Engine.activeEmitter.update();
        assertNull(Engine.activeEmitter);
    }

    @Test
    public void setWaitsForAMissingSheet() throws Exception {
        bundle("ghost", spriteSet("ghost.png", 0, 1));
        Dialog ghost = Dialog.create(2, 2);
        int n = rec(0);
        ResourceCache.request(ghost, "ghost");
        ResourceCache.runCallbacks();
        assertEquals(n, rec(0));
        // what the server's answer (187, GameUtil.handleResourceData) leaves, then the loop's delivery
        Config.resources.put("ghost.png", png(8, 8), 1);
        Engine.loader.deliverWaiting();
        waitForCommand(n);
        assertEquals(10020, rec(1));
    }

    @Test
    public void containerFramesAndFormatError() throws Exception {
        byte[] data = container(png(32, 16), new int[]{0, 16 << 16 | 16, 16 << 16, 8 << 16 | 4});
        byte[] tail = new byte[data.length + 8];
        System.arraycopy(data, 0, tail, 0, data.length);
        SpriteSheet s = new SpriteSheet(tail);
        assertEquals(2, s.getFrameCount());
        assertEquals(8, s.getFrameWidth(1));
        assertEquals(4, s.getFrameHeight(1));

        byte[] cut = new byte[data.length - 3];
        System.arraycopy(data, 0, cut, 0, cut.length);
        SpriteSheet broken = new SpriteSheet(cut);
        assertEquals(0, broken.getFrameCount());
    }

    @Test
    public void rotatedBoundsAndTileWeights() throws Exception {
        // a 16x8 frame drawn with transform 5 (rotated 90 degrees) covers 8x16
        SpriteSheet[] sheet = {new SpriteSheet(container(png(16, 8), new int[]{0, 16 << 16 | 8}))};
        SpriteSet set = new SpriteSet(sheet, spriteSet("r.png", 5 << 18, 1));
        assertEquals("[0, 0, 8, 16]", java.util.Arrays.toString(set.getCellBounds(0)));

        // two tiles of type 0 weighing 0 and 1: only the second is ever picked
        byte[] data = container(png(16, 16), new int[]{0, 16 << 16 | 16, 0, 16 << 16 | 16});
        byte[] tiles = new byte[data.length + 8];
        System.arraycopy(data, 0, tiles, 0, data.length);
        tiles[tiles.length - 1] = 1;
        TileSet t = new TileSet(tiles);
        t.buildGroups();
        assertEquals(1, t.pickFrame(new LcgRandom(1), 15)[0]);
    }

    @Test
    public void effectBehindTheSetAndSlowMove() throws Exception {
        int[] rects = new int[24];
        for (int i = 1; i < rects.length; i += 2) {
            rects[i] = 8 << 16 | 8;
        }
        Config.digitSheet = new SpriteSheet(container(png(8, 8), rects));
        Dialog d = Dialog.create(3, 3);
        d.motion.setVisible(true);
        // the number 5 ("+5", two digit frames) in the pass behind the set's children (routing 2)
        d.motion.addTimedEffect((byte) 0, null, 5, 0, 0, 5, 0, 0, 0, 0, 2, 0);
        d.motion.update();
        int calls = Engine.drawCalls;
        d.motion.draw(Image.createImage(64, 64).getGraphics(), 0, 0);
        assertEquals(calls + 2, Engine.drawCalls);

        // speed 1 at -50 percent: half a pixel per second
        d.setSpeedPercent(-50);
        d.motion.setPosition(0, 0);
        d.motion.moveTo(10, 0, 0, 0, 1, d);
        assertEquals(20000, d.motion.mover.endTime - d.motion.mover.startTime);
    }
}
