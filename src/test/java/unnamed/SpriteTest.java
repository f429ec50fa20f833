package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.tordetix.sanguo.SanguoMIDlet;

/** J11 sprite sets, sheets and animation ends, and the sheet formats they rest on. */
public class SpriteTest {
    /** Stands in for the actor's script VM; records the opcodes of the "GameCommand" calls. */
    static class Script extends Channel {
        Vector opcodes = new Vector();

        Script() {
            super(null);
        }

        public int invoke(String name, int[] args) {
            opcodes.addElement(new Integer(args[1]));
            return 0;
        }
    }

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

    /** A sprite set with one frame (frame 0 of the named sheet) and one cell showing it for `ticks` ticks. */
    static byte[] spriteSet(String sheet, int ticks) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(1);
        out.writeByte(1);
        out.writeInt(0);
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

    static Dialog actor(int id, Script script) {
        Dialog a = new Dialog(1, id, id);
        a.commandSink = script;
        return a;
    }

    /** Runs the main loop's callback step until the script has been told something, for up to 5 s. */
    static void waitForCommand(Script script) throws Exception {
        for (int i = 0; i < 100 && script.opcodes.size() == 0; i++) {
            Thread.sleep(50);
            ResourceCache.runCallbacks();
        }
    }

    @Test
    public void j11SetLoadsAndAnimationEndsWithItsEvent() throws Exception {
        bundle("hero", spriteSet("hero.png", 3));
        bundle("hero.png", container(png(32, 16), new int[]{0, 16 << 16 | 16, 16 << 16, 16 << 16 | 16}));
        Script script = new Script();
        Dialog hero = actor(1, script);
        ResourceCache.request(hero, "hero");
        waitForCommand(script);
        assertEquals(new Integer(10020), script.opcodes.elementAt(0));

        hero.removeAnimation("hero");
        hero.setAnimationState("hero", true);
        hero.playEffect("hero", 0, 1, 7);
        hero.motion.setVisible(true);
        int calls = Engine.drawCalls;
        Graphics g = Image.createImage(64, 64).getGraphics();
        hero.motion.draw(g, 0, 0);
        assertEquals(calls + 1, Engine.drawCalls);
        hero.motion.update();
        hero.motion.update();
        assertEquals(1, script.opcodes.size());
        hero.motion.update();
        hero.motion.update();
        assertEquals(2, script.opcodes.size()); // the 3rd tick ends the cell; the event fires once
        assertEquals(new Integer(7), script.opcodes.elementAt(1));

        // the loop's emitter: drawn and moved each tick, gone once its expiry time has passed
        Engine.screenWidth = Engine.screenHeight = 64;
        Engine.activeEmitter = new ParticleEmitter(0, 4, 5, 2, 50, 1, 0xffffff, 3, 2, NetTask.getElapsed() + 60000);
        Engine.activeEmitter.update();
        Engine.activeEmitter.draw(g);
        Engine.activeEmitter.setExpireTime(NetTask.getElapsed() - 1);
        Engine.activeEmitter.update();
        assertNull(Engine.activeEmitter);
    }

    @Test
    public void setWaitsForAMissingSheet() throws Exception {
        bundle("ghost", spriteSet("ghost.png", 1));
        Script script = new Script();
        ResourceCache.request(actor(2, script), "ghost");
        Thread.sleep(300);
        ResourceCache.runCallbacks();
        assertEquals(0, script.opcodes.size());
        // what the server's answer (187, GameUtil.handleResourceData) leaves, then the loop's delivery
        Config.resources.put("ghost.png", png(8, 8), 1);
        Engine.loader.deliverWaiting();
        waitForCommand(script);
        assertEquals(new Integer(10020), script.opcodes.elementAt(0));
    }

    @Test
    public void plainPngIsOneFrame() throws Exception {
        SpriteSheet s = new SpriteSheet(png(20, 10));
        assertEquals(1, s.getFrameCount());
        assertEquals(20, s.getFrameWidth(0));
        assertEquals(10, s.getFrameHeight(0));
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
        assertNotNull(broken.decoder);
        assertEquals(0, broken.getFrameCount());
    }
}
