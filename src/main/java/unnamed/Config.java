package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * SKELETON: the game canvas and main loop.
 */
public class Config extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static int defaultHeight;
    public static int outlineStyle;
    public static SpriteSheet digitSheet;
    public static int textFrameBase;
    public static int digitBase;
    public static int digitStride;
    public static int idleLimit;
    public static long playerTimeout;
    public static short[][] currentRoute;
    public static Hashtable preloaded = new Hashtable();
    public static GameWorld gameWorld;
    public static RecordCache settings;
    public static RecordCache resources;
    public static RecordCache resourceCache;

    public Config(Display display) {
    }

    public static String getAccountName() {
        return null;
    }

    public void run() {
    }

    protected void paint(Graphics g) {
    }
}
