/*
 * Holds drawable frames as images plus one packed long per frame: source x in bits 48-63 (top two
 * bits an image index), y in 32-47, width in 16-31 and height in 0-15. The grid constructor slices
 * one image into equal cells. The byte constructors treat a plain PNG as one frame and pass other
 * data to ApngDecoder, copying its frames and rectangles when decode succeeds. drawFrame shifts
 * the position by the anchor and draws the region with the given transform, or defers to the
 * decoder when it was kept.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    public Image[] frames;
    public int frameCount;
    public long[] frameRects;
    public ApngDecoder decoder;

    /**
     * rows and cols divide the image size with integer division, so leftover pixels past the last
     * full cell are never drawn; a 50-pixel-wide sheet with 3 columns gives 16-pixel frames.
     */
    public SpriteSheet(String name, int rows, int cols) {
        byte[] gfx = Engine.assets.getEntry(name);
        Image tmp = Image.createImage(gfx, 0, gfx.length);
        setupFrames(tmp, tmp.getWidth() / cols, tmp.getHeight() / rows, rows, cols);
    }

    /**
     * Frames run row by row. With 4 columns of 16 by 16 cells, frame 5 sits at column 1, row 1, so
     * x = 16 and y = 16.
     */
    private void setupFrames(Image sheet, int fw, int fh, int rows, int cols) {
        frames = new Image[] { sheet };
        frameCount = cols * rows;
        frameRects = new long[frameCount];
        long linearId;
        long col;
        long row;
        long fwl = fw;
        long fhl = fh;
        for(int i = 0; i < frameCount;i++){
            linearId = i;
            col = (linearId%cols)*fwl;
            row = (linearId/cols)*fhl;
            frameRects[i]=(col<<48) | (row<<32) | (fwl<<16) | fhl;
        }
    }

    private void loadFrames(ApngDecoder dec) {
        this.frames = dec.getFrames();
        int[] src = dec.getRects();
        frameCount = src.length >> 1;
        this.frameRects = new long[frameCount];
        // each frame: (x << 16 | y), then (w << 16 | h)
        long x;
        long y;
        long w;
        long h;

        for (int ix = 0; ix < frameCount; ix++) {
            x = (src[ix << 1]>>16) & 0xFFFFL;
            y = src[ix << 1] & 0xFFFFL;
            w = (src[(ix << 1) + 1]>>16) & 0xFFFFL;
            h = src[(ix << 1) + 1]&0xFFFFL;
            frameRects[ix] = (x << 48) | (y << 32) | (w << 16) | h;
        }
    }

    public SpriteSheet(String name)
            throws IOException {

        tryInit(Engine.assets.getEntry(name));
    }
    public SpriteSheet(byte[] data)
            throws IOException {

        tryInit(data);
    }
    private  void tryInit(byte[] data) throws IOException{
        // When decode() returns false, the decoder is kept, and drawFrame, getFrameCount and the
        // size getters read from it instead of frameRects.
        if(data[0]!=-119 || data[1]!= 80 || data[2]!=78 || data[3]!=71) { // not a PNG signature
            decoder = new ApngDecoder(new ByteArrayInputStream(data));
            if (decoder.decode()) {
                loadFrames(decoder);
                decoder = null;
            }
        } else { // plain PNG
            Image ft = Image.createImage(data, 0, data.length);

            setupFrames(ft, ft.getWidth(), ft.getHeight(), 1, 1);
        }
    }

    public void drawFrame(Graphics g, int index, int x, int y, int flip) {
        drawFrame(g, index, x, y, flip, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, int index, int x, int y) {
        drawFrame(g, index, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }




    public void drawFrame(Graphics g, int index, int x, int y, int flip, int anchor) {
        int tx = x;
        int ty = y;
        if(this.decoder!=null){
            Engine.drawCalls++;
            this.decoder.draw(g, index, tx, ty, flip, anchor);
            return;
        }

        // The image index selects frames[sm]. Grid sheets fill only frames[0], so their x must
        // stay below 16384 to keep those bits zero.
        long encodedFrameData = frameRects[index];
        short packedSpriteSheetPos = (short) (encodedFrameData>>48);
        int i = packedSpriteSheetPos; // top 2 bits: image index, low 14 bits: source x
        int sm = (i>>14) & 0x3;
        int sx = i & 0x3FFF;


        int sy = (short) (encodedFrameData >> 32);
        int sw = (short) (encodedFrameData >> 16);
        int sh = (short) encodedFrameData;
        // Converts the anchor into a top-left position. For example, HCENTER|BOTTOM with a 20 by
        // 30 frame at (100, 100) draws from (90, 70).
        if (flip < 4) {// 0 1 2 3
            if ((anchor & Graphics.HCENTER) > 0) {
                tx -= sw / 2;
            } else if ((anchor & Graphics.RIGHT) > 0) {
                tx -= sw;
            }

            if ((anchor & Graphics.VCENTER) > 0) {
                ty -= sh / 2;
            } else if ((anchor & Graphics.BOTTOM) > 0) {
                ty -= sh;
            }
        } else {
            // transforms 4..7 swap width and height
            if ((anchor & Graphics.HCENTER) > 0) {
                tx -= sh / 2;
            } else if ((anchor & Graphics.RIGHT) > 0) {
                tx -= sh;
            }
            if ((anchor & Graphics.VCENTER) > 0) {
                ty -= sw / 2;
            } else if ((anchor & Graphics.BOTTOM) > 0) {
                ty -= sw;
            }
        }

        drawRegion(g,frames[sm],index, sx, sy, sw, sh, flip, tx, ty);

    }

    public int getFrameCount() {

        return this.decoder!=null?this.decoder.getFrameCount():frameCount;
    }

    public int getFrameWidth(int index) {
        return this.decoder!=null?this.decoder.getFrameWidth(index):(int) ((frameRects[index]>>16) & 0xFFFFL);
    }

    public int getFrameHeight(int index) {
        return this.decoder!=null?this.decoder.getFrameHeight(index):(int) (frameRects[index] & 0xFFFFL);
    }

    public void drawRegion(Graphics g, Image spriteSheet, int frame, int x, int y, int w, int h, int flip, int tx, int ty) {
        Engine.drawCalls++;
        g.drawRegion(spriteSheet, x, y, w, h, flip, tx, ty, Graphics.TOP | Graphics.LEFT);
    }
}
