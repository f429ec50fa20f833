package unnamed;

/**
 * Holds an icon created from a unit and draws it below its own area
 * while enabled.
 */
public class SpriteHolder extends Element implements Paintable {
    /** Icon drawn while enabled. */
    public IconWidget sprite;
    public boolean focused;

    public SpriteHolder(Scene scene, int type, int[] values, String id) {
        super(scene, type, values, id);
    }

    @Override
    public Element duplicate(Scene targetScene) {
        SpriteHolder holder = new SpriteHolder(targetScene, 0, cloneValues(), this.tag);
        copyTo(holder);
        // The copy shares the same icon object.
        holder.sprite = this.sprite;
        holder.focused = this.focused;
        return holder;
    }

    public void setSpriteByKey(int px, int py, int id) {
        // A missing or null unit leaves the current icon unchanged. Any stored object that is not
        // a Actor fails the cast.
        Actor unit = (Actor) GameWorld.actorsByPosition.get(GameUtil.makeKey(px, py));
        setSprite(unit, id);
    }

    public void setSprite(Actor unit, int id) {
        if (unit == null) {
            return;
        }
        if (sprite != null) {
            // The old icon is unregistered first, so activeEffects holds only the current one. If
            // create returns null, the holder ends up with no icon.
            GameWorld.activeEffects.remove(new Integer(sprite.getCount()));
        }
        sprite = IconWidget.create(unit, id);
        if (sprite != null) {
            GameWorld.activeEffects.put(new Integer(sprite.getCount()), sprite);
            int[] bounds = sprite.motion.getBounds();
            // The icon's width and height become this element's size, which draw uses to place
            // the icon.
            this.values[5] = bounds[2];
            this.values[6] = bounds[3];
        }
    }

    public IconWidget getSprite() {
        return this.sprite;
    }

    public void setEnabled(boolean enabled) {
        this.focused = enabled;
        if (sprite != null) {
            sprite.motion.setVisible(enabled);
        }
    }

    public void draw() {
        if (focused && sprite != null) {
            // The icon is centred horizontally and sits at the bottom edge. For example, 10 + 20 +
            // 16/2 gives 38.
            sprite.setPosition(
                    this.values[31] + this.values[7] + this.values[5] / 2,
                    this.values[32] + this.values[8] + this.values[6]);
            sprite.drawBody(NetTask.screenGraphics, 0, 0);
        }
    }
}
