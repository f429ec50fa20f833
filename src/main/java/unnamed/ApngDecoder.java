package unnamed;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SKELETON: decoder for multi-frame sprite data.
 */
public class ApngDecoder {
    public ApngDecoder(InputStream in) {
    }

    public boolean decode() {
        return false;
    }

    public Image[] getFrames() {
        return null;
    }

    public int[] getRects() {
        return null;
    }

    public void draw(Graphics g, int index, int x, int y, int transform, int anchor) {
    }

    public int getFrameCount() {
        return 0;
    }

    public int getFrameWidth(int index) {
        return 0;
    }

    public int getFrameHeight(int index) {
        return 0;
    }
}
