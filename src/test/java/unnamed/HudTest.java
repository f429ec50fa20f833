package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J13: the HUD (GameWorld.hud on game_panel) and chat. */
public class HudTest {
    @Before
    public void setUp() {
        ActorsTest.world();
    }

    @After
    public void tearDown() {
        ActorsTest.noWorld();
    }

    /** A blank sheet of 15 frames of 8x8 (ApngDecoder container, readme-sprites.md). */
    static byte[] sheet() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(1);
        d.writeInt(png.size());
        d.write(png.toByteArray());
        d.writeShort(15);
        for (int i = 0; i < 15; i++) {
            d.writeInt(i * 8 << 16);
            d.writeInt(8 << 16 | 8);
        }
        return out.toByteArray();
    }

    /** Whether a pixel of the rectangle is red (text drawn in 0xff0000 over white). */
    static boolean red(Image img, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] >> 16 & 0xff) > 0xc0 && (rgb[i] & 0xffff) < 0x4040) {
                return true;
            }
        }
        return false;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** J13: commands reach game_panel; a script's HUD entries paint and its chat carries the account. */
    @Test
    public void hudShowsAndChatCarriesAccount() throws Exception {
        GameBoard hud = GameWorld.hud;
        Config.resources.put("hud.png", sheet(), 0);
        // two countdowns already at 0 remove themselves while they are painted, ahead of the other
        // entries; the second still fires in the same pass
        ScriptSupport.put("hudfx", "set s (hudsheet \"hud.png\")\ncountdown 5 s 0 10 10 20 (timer 0) 43\n"
            + "countdown 5 s 0 10 10 20 (timer 0) 42\n"
            + "set box (messagebox 0 280 240 40 5 0 0xff0000ff)\nset tk (ticker 0 264 240 16 5 0 0xff00ff00)\n"
            + "message box \"hello\" 0xffffff 5\ntickertext tk \"news\" 0xffffff 5\nbanner s 0 0xffff00 \"Win\" 5\n"
            + "counter s 1 s 0 12 5\nhudstate 3\nsetting \"account\" \"guest\"\nsay \"hello all\"\n");
        Scene.load("hudfx", (byte) 0, true);
        hud.update();
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.fillRect(0, 0, 240, 320);
        hud.paint(g, 0, 10);
        assertEquals(15060, ActorsTest.get("game_panel", 0));
        assertArrayEquals(new int[]{42}, (int[]) ActorsTest.arg("game_panel"));
        int h = NetTask.fontHeight + 2;
        assertEquals(0x0000ff, pixel(screen, 230, 318));
        // banner above the counter, both opening with a white box right-aligned above the ticker
        assertEquals(0xffffff, pixel(screen, 239, 264 - h - 1));
        assertEquals(0xffffff, pixel(screen, 239, 263));
        assertEquals(0, pixel(screen, 0, 263 - 2 * h));

        Packet p = ActorsTest.sent(0);
        assertEquals(191, p.type);
        assertEquals("guest", p.readString());
        assertEquals("hello all", p.readString());
    }

    /** While the message box shows text, docked text and docked sprites sit above it; a plain sprite stays put. */
    @Test
    public void dockedEntriesAboveMessageBox() throws Exception {
        GameBoard hud = GameWorld.hud;
        ScriptSupport.put("dock", "ticker 0 264 240 16 5 0 0\nset box (messagebox 0 280 240 40 5 0 0)\n"
            + "message box \"hello\" 0xffffff 5\nhudstate 3\n");
        Scene.load("dock", (byte) 0, true);
        int s = hud.addSpriteSheet(new SpriteSheet(sheet()));
        assertEquals(100, hud.getSpriteBounds(hud.addSprite(5, s, 0, 10, 100, 0, 20))[1]);
        assertEquals(60, hud.getSpriteBounds(hud.addDockedSprite(5, s, 0, 10, 100, 0, 20))[1]);
        hud.addText("dock", 0, 0, 0, 36, 0, 1, 0xff0000, 0, 5);
        hud.update();
        Image screen = Image.createImage(240, 320);
        hud.paint(screen.getGraphics(), 0, 10);
        assertTrue(red(screen, 0, 280 - NetTask.font.getHeight(), 60, NetTask.font.getHeight()));
    }

    /** J13: a chat line (189) whose text holds a 4-byte UTF-8 character reads as "" instead of hanging. */
    @Test(timeout = 10000)
    public void chatWithFourByteCharacterReads() throws Exception {
        byte[] text = "hi \uD83D\uDE00".getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(189);
        d.writeUTF("guest");
        d.writeShort(text.length);
        d.write(text);
        ActorsTest.deliver(new Packet(out.toByteArray()));
        assertEquals(189, ActorsTest.get("game_world", 0));
        Packet chat = (Packet) ActorsTest.arg("game_world");
        assertEquals("guest", chat.readString());
        assertEquals("", chat.readString());
    }
}
