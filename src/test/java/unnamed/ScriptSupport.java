package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Test support: registers script text as the scene resource "name.etf" where Scene.load finds it.
 */
public class ScriptSupport {
    /** A record cache and an empty bundle when the test has none yet; call after Emu.init(). */
    public static void setUp() {
        if (Config.resources == null) {
            Config.resources = Config.settings = Config.resourceCache = new FileStore((byte) 4, 65536, "vmt", false);
        }
        if (Engine.bundle == null) {
            Engine.bundle = Engine.assets = new PackArchive();
        }
    }

    /** A fresh scene stack on a 240x320 screen with no HUD, and game_world loaded from the given script. */
    public static void startWorld(String gameWorld) {
        Emu.init();
        setUp();
        Scene.clearAll();
        Scene.loadState = -1;
        GameWorld.hud = null;
        Config.screenWidth = 240;
        Config.screenHeight = Config.defaultHeight = 320;
        put("game_world", gameWorld);
        Scene.load("game_world", (byte) 0, true);
    }

    /** Puts the gzipped source into Config.resources as name + ".etf". */
    public static void put(String name, String source) {
        setUp();
        Config.resources.put(name + ".etf", gzip(source), 0);
    }

    public static byte[] gzip(String source) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream z = new GZIPOutputStream(out);
            z.write(source.getBytes("UTF-8"));
            z.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
