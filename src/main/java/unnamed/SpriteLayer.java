/*
 * Paints a scene element as a banded box from an index array, a tiled border from a sprite-sheet
 * frame, or both. setSource picks the sources, duplicate clones them, and draw paints whichever
 * are set.
 */
package unnamed;

public class SpriteLayer extends Container implements Paintable {

    public int[] indices;
    public SpriteSheet frame;
    public int frameIndex;

    public SpriteLayer(Scene aManager, int aId, int[] anArgs, String aName) {
        super(aManager, aId, anArgs, aName);
    }

    public Element duplicate(Scene aManager) {
        SpriteLayer l = new SpriteLayer(aManager, 0, cloneValues(), tag);
        copyTo(l);

        // The sheet is shared by reference, but indices get a fresh array, so later edits to one
        // layer's array leave the copy unchanged.
        l.frame = frame;
        l.frameIndex = frameIndex;

        if (indices != null) {
            l.indices = new int[indices.length];
            System.arraycopy(indices, 0, l.indices, 0, l.indices.length);
        }

        return l;
    }

    public void setSource(int[] someIndices, String aSetName, int aFrameIndex) {
        indices = someIndices;

        if (aSetName != null) {
            frame = (SpriteSheet) GameUtil.getObjectSetting(aSetName);
            frameIndex = aFrameIndex;

            // Stores twice the frame size, so an 8-pixel-wide frame gives 16.
            values[14] = frame.getFrameWidth(aFrameIndex) * 2;
            values[16] = frame.getFrameHeight(aFrameIndex) * 2;
        }
    }

    public void draw() {
        if (indices != null) {
            GameUtil.drawBandedBox(NetTask.screenGraphics, values[31] + values[7], values[32] + values[8], values[5], values[6], indices);
        }

        // Runs after the banded box, so the border is painted over it.
        if (frame != null) {
            GameUtil.tileBorder(NetTask.screenGraphics, values[31] + values[7], values[32] + values[8], values[5], values[6], frame, frameIndex);
        }
    }
}
