package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decoder for sprite data that is not a plain PNG (SpriteSheet hands over anything without the PNG
 * signature). Layout, big-endian:
 *   byte  image count n (1 to 4, so the data never starts like a PNG)
 *   n x { int length, then that many bytes of one PNG atlas image }
 *   short frame count f
 *   f x { int (x << 16 | y), int (w << 16 | h) }, the source rect of each frame; bits 14-15 of x
 *         give the atlas image, the low 14 bits the source x
 * Bytes after the last rect are not read (TileSet keeps its per-frame data there).
 */
public class ApngDecoder {
    private DataInputStream in;
    private Image[] frames;
    private int[] rects;

    public ApngDecoder(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * False when the data is short or an image is not a PNG; the decoder then holds no frame.
     */
    public boolean decode() {
        try {
            Image[] images = new Image[in.readUnsignedByte()];
            for (int i = 0; i < images.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                images[i] = Image.createImage(png, 0, png.length);
            }
            int[] r = new int[in.readUnsignedShort() << 1];
            for (int i = 0; i < r.length; i++) {
                r[i] = in.readInt();
            }
            frames = images;
            rects = r;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Image[] getFrames() {
        return frames;
    }

    public int[] getRects() {
        return rects;
    }

    /**
     * SpriteSheet keeps the decoder only when decode failed, so the calls below see no frame: a
     * sheet with broken data draws nothing and has no frames.
     */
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
