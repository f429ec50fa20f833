/*
 * Wraps another Actor's idle sprite as a standalone icon actor. create copies that sprite into the
 * icon's own motion, fixes it on one frame and routes commands to the "game_icon" scene's VM.
 * Callers then place the icon, may clip it, and either paint the kept sprite at frame 0 or draw
 * the whole motion. updateEffects advances the motion only while animating is set, removal drops
 * the icon's counter from GameWorld.activeEffects, and canMove defers to the source actor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IconWidget extends Actor {
    /**
     * Holds x, y, width and height of the clip; null means drawing is not clipped.
     */
    private int[] clipRect;
    private AnimationState sprite;
    private boolean animating;
    private Actor source;
    private static final GameUtil codec = new GameUtil();

    public IconWidget(int type, int id) {
        super(type, id, -2);
    }

    /**
     * Returns null unless source has a motion with an idle child; otherwise the icon gets a fresh
     * id from the shared counter and a copy of that child, set to the given frame, enabled and
     * placed at 0,0.
     */
    public static IconWidget create(Actor source, int frame) {
        if (source != null && source.motion != null && source.motion.findIdleChild() != null) {
            IconWidget icon = new IconWidget(100, codec.nextCounter());
            icon.commandSink = Scene.findByName("game_icon").getVm();
            icon.setName(source.getName());
            icon.source = source;
            icon.animating = true;
            icon.sprite = source.motion.findIdleChild();
            icon.motion.addChild(icon.sprite.copy());
            icon.motion.setChildState(icon.sprite.getName(), frame, 0, -1, null, true);
            icon.motion.enableChild(icon.sprite.getName());
            icon.motion.setPosition(0, 0);
            return icon;
        } else {
            return null;
        }
    }

    public void onRemoved() {
        GameWorld.activeEffects.remove(new Integer(this.getCount()));
    }

    public void setPosition(int x, int y) {
        this.motion.setPosition(x, y);
    }

    public void setClip(int x, int y, int width, int height) {
        this.clipRect = new int[]{x, y, width, height};
    }

    /**
     * The flag goes straight to setShowText, so true shows the text items.
     */
    public void setEnabled(boolean paused) {
        this.setShowText(paused);
    }

    public void setFrame(int frame) {
        this.motion.setChildState(this.sprite.getName(), frame, 0, -1, null, true);
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public int getId() {
        return this.getCount();
    }

    public Actor getSource() {
        return this.source;
    }

    public void updateEffects() {
        if (this.animating) {
            this.motion.update();
        }

    }

    public void paintSprite(Graphics graphics, int x, int y) {
        if (this.clipRect != null) {
            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        }

        // Draws the child taken from the source, not the copy held in motion; the clip is then
        // reset to the full screen so later drawing is not cut off.
        this.sprite.drawAtFrame(graphics, 0, x, y);
        if (this.clipRect != null) {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }

    }

    public void drawBody(Graphics graphics, int x, int y) {
        if (this.clipRect != null) {
            int[] border = this.motion.getBounds();
            // The clip is shifted by the motion's bounds origin, so clipRect is measured from the
            // drawn body.
            graphics.setClip(this.clipRect[0] + border[0], this.clipRect[1] + border[1], this.clipRect[2], this.clipRect[3]);
        }

        this.motion.draw(graphics, x, y);
        if (this.clipRect != null) {
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }

    }

    public boolean canMove() {
        return this.source.canMove();
    }
}
