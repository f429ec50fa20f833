/*
 * Sprite is one on-screen game object: a set of named AnimationState children drawn at a shared
 * position, stacked text labels, floating effects, and movement either by per-tick speed stepping
 * with collision sliding or by the timed Mover interpolation. Each tick, update() moves the
 * sprite, advances every child's frame, ages active effects and releases at most one queued
 * effect. Each frame, draw() shifts world coordinates by the camera, draws children, text and
 * effects in a set order, and consumes one path-step offset. The cached bounds array is cleared
 * when children are played or solidity changes, and computeBounds rebuilds it lazily on the next
 * read.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Children in draw order; childrenByName holds the same objects keyed by name, and every add
     * or remove updates both.
     */
    private Vector children;
    private Hashtable childrenByName;
    /**
     * World x of the anchor point; the constructor sets it to -1000 until setPosition or movement
     * changes it.
     */
    private int posX;
    private int posY;
    /**
     * Direction index passed to the GameUtil direction helpers; moveAlongPath handles values 0 to
     * 3 and leaves any other value without a perpendicular slide.
     */
    private byte facing;
    private byte frame;
    /**
     * Set to the same value as facing whenever a move recomputes direction.
     */
    private byte layer;
    private short speed;
    /**
     * Percent added to 100 to scale speed: 0 means normal, 100 doubles it, and computeStep skips
     * its timing term at -100 or below.
     */
    private short speedPercent;
    private boolean active;
    private boolean visible;
    /**
     * update() moves the sprite only when this is true and either active is set or the mover is
     * running.
     */
    private boolean updating;
    /**
     * When true, speed stepping asks GameWorld.resolveMove how far the hit box may go instead of
     * moving freely.
     */
    private boolean solid;
    /**
     * Cached {minX, minY, width, height} relative to posX and posY, merged from enabled children's
     * current frames; null means it must be rebuilt before use.
     */
    private int[] bounds;
    /**
     * Each entry is Object[]{String text, Integer color, SpriteSheet icon, int[] packed icon
     * frames}, drawn bottom-up in insertion order.
     */
    private Vector textItems;
    /**
     * Six settings read by drawText and draw: [0] anchor mode, [1] extra gap between lines, [2]
     * text style, [3] and [4] x and y offsets, [5] draw order against the children.
     */
    private int[] textLayout;
    private boolean showText;
    /**
     * Vertical extent of the last drawn label stack above the bounds top; drawText writes it.
     */
    private int textHeight;
    /**
     * Effects being aged and drawn; update and drawEffects both replace this Vector with a
     * filtered copy instead of removing in place.
     */
    private Vector effects;
    /**
     * Waiting effects as Object[]{RenderItem, Integer cooldown}; only the head entry counts down.
     */
    private Vector pendingEffects;
    /**
     * Each entry is int[]{dir, range, speed, progress}, where draw() advances progress once per
     * drawn frame.
     */
    private Vector pathSteps;
    private int selectedIndex;
    private int tag;
    private int stepsMoved;
    /**
     * Leftover motion in hundredths of a unit, carried between ticks so fractional speeds still
     * add up to whole steps.
     */
    private int stepRemainder;
    /**
     * Recomputed on every update from the children's hasPendingEvent results, and read by isBusy.
     */
    private boolean childrenBusy;

    public Mover mover = new Mover();

    public int getTag() {
        return this.tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * The actor is stored as the mover's target, whose stationary flag blocks every move request
     * and every animation change made through playFirstChild.
     */
    public Sprite(Actor unit) {
        this.children = new Vector();
        this.childrenByName = new Hashtable();
        this.posX = -1000;
        this.textItems = new Vector();
        this.textLayout = new int[6];
        this.effects = new Vector();
        this.pendingEffects = new Vector();
        this.pathSteps = new Vector();
        this.selectedIndex = -1;
        this.tag = -1;
        this.mover.target = unit;
    }

    public byte getFacing() {
        return this.facing;
    }

    public int getX() {
        return this.posX;
    }

    public int getY() {
        return this.posY;
    }

    public int getSpeed() {
        return this.speed;
    }

    public void setSpeed(int speed) {
        this.speed = (short) speed;
    }

    public int getSpeedPercent() {
        return this.speedPercent;
    }

    public void setSpeedPercent(int pct) {
        // Stored as a short, so values outside the short range wrap.
        this.speedPercent = (short) pct;
        if (pct <= -100) {
            pct = -99;
        }
    }

    public void setShowText(boolean show) {
        this.showText = show;
    }

    public AnimationState getChild(String name) {
        return (AnimationState) this.childrenByName.get(name);
    }

    /**
     * A child whose name is already present is ignored, so the first child added under a name
     * stays.
     */
    public void addChild(AnimationState child) {
        if (!this.childrenByName.containsKey(child.getName())) {
            this.children.addElement(child);
            this.childrenByName.put(child.getName(), child);
        }
    }

    /**
     * Removes the name from the map and only the first list entry with that name.
     */
    public void removeChild(String name) {
        this.childrenByName.remove(name);
        int idx = -1, count = this.children.size();
        for (int i = 0; i < count; i++) {
            if (((AnimationState) this.children.elementAt(i)).getName().equals(name)) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            this.children.removeElementAt(idx);
        }
    }

    /**
     * The order comes from the Hashtable's keys, not from the children's draw order.
     */
    public Vector getChildNames() {
        Vector result = new Vector();
        Enumeration keys = this.childrenByName.keys();
        while (keys.hasMoreElements()) {
            result.addElement(keys.nextElement());
        }
        return result;
    }

    /**
     * Returns the child's isOverLimit result, not its active flag; unknown names give false.
     */
    public boolean isChildActive(String name) {
        AnimationState state = (AnimationState) this.childrenByName.get(name);
        if (state != null) {
            return state.isOverLimit();
        }
        return false;
    }

    /**
     * Returns the first child in draw order that is enabled but not active, or null when none
     * matches.
     */
    public AnimationState findIdleChild() {
        AnimationState found = null;
        for (int i = 0; i < this.children.size(); i++) {
            AnimationState child = (AnimationState) this.children.elementAt(i);
            if (child.isEnabled() && !child.isActive()) {
                found = child;
                break;
            }
        }
        return found;
    }

    public void enableChild(String name) {
        AnimationState state = (AnimationState) this.childrenByName.get(name);
        if (state != null) {
            state.setEnabled(true);
        }
    }

    public void disableChild(String name) {
        AnimationState state = (AnimationState) this.childrenByName.get(name);
        if (state != null) {
            state.setEnabled(false);
        }
    }

    public void selectChild(String name) {
        AnimationState state = (AnimationState) this.childrenByName.get(name);
        if (state != null) {
            state.setActive(true);
        }
    }

    public void setChildLevel(String name, int level) {
        AnimationState state = (AnimationState) this.childrenByName.get(name);
        if (state != null) {
            state.setHeight(level);
        }
    }

    /**
     * Exchange sort, ascending by getHeight, so lower children are drawn first and end up
     * underneath. Example: heights [3,1,2] become [1,3,2] on the first pass and [1,2,3] on the
     * second. Equal heights are never swapped, but earlier swaps can still reorder them.
     */
    public void sortChildren() {
        int count = this.children.size();
        for (int i = 0; i < count - 1; i++) {
            AnimationState a = (AnimationState) this.children.elementAt(i);
            for (int j = i + 1; j < count; j++) {
                AnimationState b = (AnimationState) this.children.elementAt(j);
                if (a.getHeight() > b.getHeight()) {
                    this.children.setElementAt(a, j);
                    this.children.setElementAt(b, i);
                    a = b;
                }
            }
        }
    }

    public boolean hasChild(String name) {
        return this.childrenByName.get(name) != null;
    }

    /**
     * With all set, every child gets the same play call and name is ignored. param is cast to
     * AnimationListener, so it must be null or a listener.
     */
    public void setChildState(String name, int loopCount, int frameStart, int frameEnd, Object param, boolean all) {
        if (all) {
            int count = this.children.size();
            for (int i = 0; i < count; i++) {
                ((AnimationState) this.children.elementAt(i)).play(loopCount, frameStart, frameEnd, (AnimationListener) param);
            }
        } else {
            AnimationState state = (AnimationState) this.childrenByName.get(name);
            if (state != null) {
                state.play(loopCount, frameStart, frameEnd, (AnimationListener) param);
            }
        }
        // New frames can change the children's extents, so the cached bounds are dropped.
        this.bounds = null;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Returns {facing, x, y}, where the offset for each axis scales the cached bounds width or
     * height by steps through GameUtil.dirDxScaled.
     */
    public int[] positionAfterSteps(int steps) {
        if (this.bounds == null) {
            computeBounds();
        }
        int newX = this.posX + GameUtil.dirDxScaled((byte) 0, this.facing, this.bounds[2]) * steps;
        int newY = this.posY + GameUtil.dirDxScaled((byte) 1, this.facing, this.bounds[3]) * steps;
        return new int[]{this.facing, newX, newY};
    }

    public void setFacing(int facing) {
        this.facing = (byte) facing;
    }

    public int getLayer() {
        return this.layer;
    }

    public void setLayer(int layer) {
        this.layer = (byte) layer;
    }

    public int getFrame() {
        return this.frame;
    }

    public void setFrame(int frame) {
        this.frame = (byte) frame;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setSolid(boolean solid) {
        this.solid = solid;
        // Solidity changes how the hit box is used, so the bounds cache is rebuilt on next use.
        this.bounds = null;
    }

    public void setTextLayout(int[] layout) {
        this.textLayout = layout;
    }

    /**
     * Later items are drawn above earlier ones, and the offsets array is read as packed icon
     * frames, background in the high half and foreground in the low half.
     */
    public void addTextItem(String text, int color, SpriteSheet icon, int[] offsets) {
        this.textItems.addElement(new Object[]{text, new Integer(color), icon, offsets});
    }

    public void clearTextItems() {
        this.textItems.removeAllElements();
    }

    public int getTextHeight() {
        return this.textHeight;
    }

    /**
     * Only a child already registered under name is changed; other names leave the sprite as it
     * is.
     */
    public void updateChild(String name, int flags, int flipX, int flipY, int timeout) {
        AnimationState tmp = new AnimationState(name);
        AnimationState state = (AnimationState) this.childrenByName.get(name);
        if (state != null) {
            state.setFrameCell(flags, flipX, flipY, timeout);
        }
    }

    /**
     * Adds text as a layer on the named child; unknown names are ignored.
     */
    public void setChildText(String name, String text) {
        AnimationState state = (AnimationState) this.childrenByName.get(name);
        if (state != null) {
            state.addLayer(text);
        }
    }

    /**
     * duration is the tick count that ends the effect, drawEffects routes the item by placement,
     * and delay is the number of ticks to wait before it starts aging.
     */
    public void addEffect(byte type, String text, int number, int img, int rise, int duration, int placement, int delay) {
        // Type 0 keeps only the number and any other type keeps only the text.
        RenderItem item = new RenderItem();
        item.type = type;
        if (item.type == 0) {
            item.number = number;
        } else {
            item.text = text;
        }
        item.imageId = img;
        item.rise = rise;
        item.duration = duration;
        item.placement = placement;
        item.delay = delay;
        queueEffect(item);
    }

    public void addTimedEffect(byte type, String text, int number, int img, int dirX, int driftTicks, int driftStep, int holdTicks, int lifetime, int riseStep, int placement, int delay) {
        RenderItem item = new RenderItem();
        item.type = type;
        if (item.type == 0) {
            item.number = number;
        } else {
            item.text = text;
        }
        item.dirX = dirX;
        item.imageId = img;
        item.driftTicks = driftTicks;
        item.driftStep = driftStep;
        item.holdTicks = holdTicks;
        item.riseTicks = lifetime;
        item.riseStep = riseStep;
        item.placement = placement;
        item.timed = true;
        // duration is the total tick count that ends the effect: the drift, lifetime and hold
        // phases added together. For example, driftTicks 4, lifetime 5 and holdTicks 3 give 12.
        item.duration = driftTicks + lifetime + holdTicks;
        item.delay = delay;
        queueEffect(item);
    }

    /**
     * An item equal by RenderItem.equals to one already active or waiting is dropped. Accepted
     * items wait Engine.effectDelay updates: the cooldown is decremented before the check, so a
     * delay of 3 releases the item on the third update, and 0 or 1 releases it on the first.
     */
    private void queueEffect(RenderItem item) {
        boolean duplicate = false;
        int count = this.effects.size();
        for (int i = 0; i < count; i++) {
            if (((RenderItem) this.effects.elementAt(i)).equals(item)) {
                duplicate = true;
                break;
            }
        }
        int pendingCount = this.pendingEffects.size();
        for (int j = 0; j < pendingCount; j++) {
            if (((RenderItem) ((Object[]) this.pendingEffects.elementAt(j))[0]).equals(item)) {
                duplicate = true;
                break;
            }
        }
        if (!duplicate) {
            this.pendingEffects.addElement(new Object[]{item, new Integer(Engine.effectDelay)});
        }
    }

    /**
     * The progress slot starts at 0 and draw() removes the step once progress reaches range.
     */
    public void addPathStep(int dir, int range, int speed) {
        this.pathSteps.addElement(new int[]{dir, range, speed, 0});
    }

    /**
     * queueOnBoard sends the label to GameWorld.board as commands instead of drawing it with g,
     * and behindBoard is passed to those commands; with showText off nothing is drawn and
     * textHeight becomes 0.
     */
    private void drawText(Graphics g, int screenX, int screenY, boolean queueOnBoard, boolean behindBoard) {
        if (this.showText) {
            int itemCount = this.textItems.size();
            int cx = screenX;
            int cy = screenY;
            // Mode 0 centres x over the bounds and starts at the bounds top; mode 1 uses only the
            // offsets; mode 2 uses the x offset and the bounds top. Any other mode starts at the
            // raw screen point.
            switch (this.textLayout[0]) {
                case 0: {
                    if (this.bounds == null) {
                        computeBounds();
                    }
                    // Example: screenX 100, bounds x -10 and width 20, offset 0 give cx 100 - 10 +
                    // 10 = 100, the middle of the drawn area.
                    cx = screenX + this.bounds[2] / 2 + this.bounds[0] + this.textLayout[3];
                    cy = screenY + this.bounds[1] + this.textLayout[4];
                    break;
                }
                case 1: {
                    cx = screenX + this.textLayout[3];
                    cy = screenY + this.textLayout[4];
                    break;
                }
                case 2: {
                    if (this.bounds == null) {
                        computeBounds();
                    }
                    cx = screenX + this.textLayout[3];
                    cy = screenY + this.bounds[1] + this.textLayout[4];
                    break;
                }
            }
            for (int i = 0; i < itemCount; i++) {
                Object[] entry = (Object[]) this.textItems.elementAt(i);
                String text = (String) entry[0];
                int color = ((Integer) entry[1]).intValue();
                SpriteSheet icon = (SpriteSheet) entry[2];
                int[] iconFrames = (int[]) entry[3];
                // The text is centred on cx by subtracting half its width in the shared font.
                int textX = cx - NetTask.font.stringWidth(text) / 2;
                int lineH = NetTask.fontHeight;
                if (icon != null) {
                    // Each entry packs a background frame in the high 16 bits and a foreground frame in the low 16 bits
                    for (int k = 0; k < iconFrames.length; k++) {
                        // The arithmetic shift keeps the sign, so a packed value with its top bit
                        // set gives a negative bg and the background frame is skipped.
                        int bg = iconFrames[k] >> 16;
                        int fg = iconFrames[k] & 0xFFFF;
                        // Each icon moves the start left by its own width, so icons line up to the
                        // left of the text, the first one nearest it.
                        textX -= icon.getFrameWidth(fg);
                        // The line height becomes the larger of the font height and the last
                        // icon's height.
                        lineH = Math.max(NetTask.fontHeight, icon.getFrameHeight(fg));
                        if (queueOnBoard) {
                            if (bg >= 0) {
                                GameWorld.board.addSpriteCommand(icon, bg, textX, cy - lineH / 2, Graphics.VCENTER | Graphics.LEFT, behindBoard);
                            }
                            GameWorld.board.addSpriteCommand(icon, fg, textX, cy - lineH / 2, Graphics.VCENTER | Graphics.LEFT, behindBoard);
                        } else {
                            if (bg >= 0) {
                                icon.drawFrame(g, bg, textX, cy - lineH / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                            }
                            icon.drawFrame(g, fg, textX, cy - lineH / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                    // Restoring the centred start keeps the text itself centred, with the icons to
                    // its left.
                    textX = cx - NetTask.font.stringWidth(text) / 2;
                }
                // Style 0 draws outlined text and style 1 plain coloured text; other values draw
                // no text but still move up a line.
                switch (this.textLayout[2]) {
                    case 0: {
                        if (queueOnBoard) {
                            // The anchor makes cy the bottom edge of the line.
                            GameWorld.board.addTextCommand(text, textX, cy, color, 0, Graphics.BOTTOM | Graphics.LEFT, true, behindBoard);
                            break;
                        }
                        GameUtil.drawStringOutlinedInside(g, text, textX, cy, color, 0, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    case 1: {
                        if (queueOnBoard) {
                            GameWorld.board.addTextCommand(text, textX, cy, color, 0, Graphics.BOTTOM | Graphics.LEFT, false, behindBoard);
                            break;
                        }
                        g.setColor(color);
                        GameUtil.drawStringAt(g, text, textX, cy, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                }
                // Moves up for the next, earlier-added-above item by the line height plus the
                // configured gap.
                cy -= lineH + this.textLayout[1];
            }
            if (this.bounds == null) {
                computeBounds();
            }
            // Example: screenY 100, bounds top -40 and a final cy of 30 give textHeight 100 - 40 -
            // 30 = 30.
            this.textHeight = screenY + this.bounds[1] - cy;
        } else {
            this.textHeight = 0;
        }
    }

    /**
     * Only items that are drawn and have reached duration are dropped; every other item goes into
     * remaining, which replaces the list at the end.
     */
    private void drawEffects(Graphics g, int screenX, int screenY, boolean queueOnBoard) {
        int count = this.effects.size();
        Vector remaining = new Vector();
        for (int i = 0; i < count; i++) {
            RenderItem item = (RenderItem) this.effects.elementAt(i);
            int ex = screenX;
            int ey = screenY;
            // This is run twice per draw. The first pass (queueOnBoard true) only handles items of
            // placement 2, before the children are drawn. The second pass draws everything else on
            // top and keeps the placement 2 items for the next draw. Items still delayed are never
            // drawn.
            if (item.delay > 0) {
                remaining.addElement(item);
            } else if (queueOnBoard != (item.placement == 2)) {
                remaining.addElement(item);
            } else {
                // Placements 0 and 3 are handed to the board as bar commands, differing only in
                // the final flag.
                if (item.placement == 0) {
                    GameWorld.board.addBarCommand(item, ex, ey, false);
                } else if (item.placement == 3) {
                    GameWorld.board.addBarCommand(item, ex, ey, true);
                } else if (item.timed) {
                    // This is a three-phase effect driven by the tick count. Up to driftTicks ticks
                    // it drifts by driftStep per tick, dirX scaling the horizontal part. Then it
                    // holds still for holdTicks ticks. After that it rises by riseStep per tick.
                    if (item.ticks <= item.driftTicks) {
                        // Example: driftStep 2, dirX -1, ticks 3 draw at (ex - 6, ey - 6); dirX
                        // only changes the horizontal drift.
                        item.draw(g, ex + item.driftStep * item.ticks * item.dirX, ey - item.driftStep * item.ticks, item.number, item.imageId, 0, 0, 0);
                    } else if (item.ticks - item.driftTicks < item.holdTicks) {
                        item.draw(g, ex + item.driftStep * item.driftTicks * item.dirX, ey - item.driftStep * item.driftTicks, item.number, item.imageId, 0, 0, 0);
                    } else {
                        // Ticks since the hold ended; each one lifts the item by riseStep above
                        // its drifted position.
                        int progress = item.ticks - item.driftTicks - item.holdTicks;
                        item.draw(g, ex + item.driftStep * item.driftTicks * item.dirX, ey - item.driftStep * item.driftTicks - item.riseStep * progress, item.number, item.imageId, 0, 0, 0);
                    }
                } else {
                    // ticks*100/duration is the percent done, so duration must not be 0 for items
                    // reaching this call.
                    item.draw(g, ex, ey, item.number, item.imageId, item.rise, item.ticks * 100 / item.duration, item.ticks);
                }
                // An item drops out after the draw in which its ticks reach duration, even if
                // its lifetime in milliseconds has not yet passed.
                if (item.ticks < item.duration) {
                    remaining.addElement(item);
                }
            }
        }
        this.effects = remaining;
    }

    /**
     * Screen position is world position minus the camera point, and nothing is drawn while visible
     * is false.
     */
    public void draw(Graphics g, int screenX, int screenY) {
        if (this.visible) {
            int baseX = this.posX - screenX;
            int baseY = this.posY - screenY;
            int animX = baseX;
            int animY = baseY;
            // Only the children take the path offset; text and effects stay at the base point.
            // Progress moves with draws, not updates, so a step with range 3 offsets three drawn
            // frames, at progress 0, 1 and 2, and is then removed.
            if (this.pathSteps.size() > 0) {
                int[] step = (int[]) this.pathSteps.firstElement();
                animX = baseX + GameUtil.quadDirDelta((byte) 0, step[0], step[3]) * step[2];
                animY = baseY + GameUtil.quadDirDelta((byte) 1, step[0], step[3]) * step[2];
                step[3]++;
                if (step[3] >= step[1]) {
                    this.pathSteps.removeElementAt(0);
                }
            }
            // Mode 2 draws the label directly before the children so they cover it.
            if (this.textLayout[5] == 2) {
                drawText(g, baseX, baseY, false, false);
            }
            // First effect pass: placement 2 items go out before the children.
            drawEffects(g, baseX, baseY, true);
            int count = this.children.size();
            for (int i = 0; i < count; i++) {
                ((AnimationState) this.children.elementAt(i)).drawAt(g, animX, animY);
            }
            // Mode 1 draws directly over the children, mode 0 queues in front on the board, and
            // every other value, including 2, queues behind on the board.
            if (this.textLayout[5] == 1) {
                drawText(g, baseX, baseY, false, false);
            } else if (this.textLayout[5] == 0) {
                drawText(g, baseX, baseY, true, false);
            } else {
                drawText(g, baseX, baseY, true, true);
            }
            // Second pass: every drawable item of any other placement, on top of everything.
            drawEffects(g, baseX, baseY, false);
        }
    }

    /**
     * Mover timing takes precedence: while it runs, speed stepping and collision sliding are
     * skipped. Child frames and effects advance on every call, even when updating is false.
     */
    public void update() {
        if (this.updating && (this.active || this.mover.running)) {
            if (this.mover.running) {
                this.mover.advance();
            } else {
                advanceMotion();
                moveAlongPath();
            }
        }
        // Reset before the loop so isBusy reflects only this tick's children.
        this.childrenBusy = false;
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            AnimationState child = (AnimationState) this.children.elementAt(i);
            child.advanceFrame();
            if (child.hasPendingEvent()) {
                this.childrenBusy = true;
            }
        }
        int effectCount = this.effects.size();
        if (effectCount > 0) {
            Vector remaining = new Vector();
            // Sampled once so every effect in this tick is judged against the same time.
            long now = System.currentTimeMillis();
            for (int i = 0; i < effectCount; i++) {
                RenderItem item = (RenderItem) this.effects.elementAt(i);
                // While delay is positive, an effect only counts down its delay and does not age.
                // After that, ticks counts up, and the item is dropped once its wall-clock age
                // reaches Engine.effectLifetime.
                if (item.delay > 0) {
                    item.delay--;
                    remaining.addElement(item);
                } else {
                    item.ticks++;
                    // timestamp is set when the item leaves the pending queue, so ticks spent
                    // counting down delay also use up Engine.effectLifetime.
                    if (now - item.timestamp < Engine.effectLifetime) {
                        remaining.addElement(item);
                    }
                }
            }
            this.effects = remaining;
        }
        // Only the head entry counts down, so queued effects come out one at a time, each waiting
        // its own cooldown after the previous one.
        if (this.pendingEffects.size() > 0) {
            Object[] entry = (Object[]) this.pendingEffects.firstElement();
            int cooldown = ((Integer) entry[1]).intValue();
            cooldown--;
            if (cooldown <= 0) {
                this.pendingEffects.removeElementAt(0);
                RenderItem item = (RenderItem) entry[0];
                // Starts the wall-clock lifetime that update compares against
                // Engine.effectLifetime.
                item.timestamp = System.currentTimeMillis();
                this.effects.addElement(item);
            } else {
                entry[1] = new Integer(cooldown);
            }
        }
    }

    /**
     * True while any child has a pending event or any effect is active; effects still waiting in
     * the pending queue are not counted.
     */
    public boolean isBusy() {
        return this.childrenBusy || this.effects.size() != 0;
    }

    /**
     * Reuses the fresh array from getBounds. The box is centred on posX, its top is 4 above posY
     * and its height is 4. Example: position (50, 60) without fullWidth gives {46, 56, 8, 4}; with
     * fullWidth and bounds width 20 it gives {40, 56, 20, 4}.
     */
    public int[] getHitBox(boolean fullWidth) {
        int[] b = getBounds();
        int w = 8;
        int h = 8;
        if (fullWidth) {
            w = b[2];
        }
        b[0] = this.posX - w / 2;
        b[1] = this.posY - h / 2;
        b[2] = w;
        b[3] = h / 2;
        return b;
    }

    /**
     * A new array each call, so callers may change it without touching the cache.
     */
    public int[] getBounds() {
        int[] result = new int[4];
        if (this.bounds == null) {
            computeBounds();
        }
        result[0] = this.bounds[0] + this.posX;
        result[1] = this.bounds[1] + this.posY;
        result[2] = this.bounds[2];
        result[3] = this.bounds[3];
        return result;
    }

    /**
     * Fixed point in hundredths. Example: speed 30, speedPercent 0, speedScale 10 add 30 per tick,
     * so ticks four, eight and so on move one step and the remainder carries. The reached position
     * is applied by moveAlongPath.
     */
    private void advanceMotion() {
        this.stepRemainder += this.speed * (100 + this.speedPercent) * Engine.speedScale / 1000;
        this.stepsMoved = this.stepRemainder / 100;
        this.stepRemainder -= this.stepsMoved * 100;
        Engine.redrawNeeded = true;
    }

    /**
     * Starts from extreme sentinels so the first merge replaces them, then turns the max corner
     * into width and height. With no enabled child the sentinels stay and the int subtraction
     * wraps, giving width and height of 1.
     */
    private void computeBounds() {
        this.bounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            AnimationState child = (AnimationState) this.children.elementAt(i);
            if (child.isEnabled()) {
                GameUtil.mergeBounds(this.bounds, child.getCurrentFrameData());
            }
        }
        this.bounds[2] = this.bounds[2] - this.bounds[0];
        this.bounds[3] = this.bounds[3] - this.bounds[1];
    }

    /**
     * Non-solid sprites move the full stepsMoved along facing. Solid ones move only as far as
     * resolveMove allows and, when fully blocked, try to slide sideways.
     */
    private void moveAlongPath() {
        int savedX = this.posX;
        int savedY = this.posY;
        if (this.solid) {
            if (this.bounds == null) {
                computeBounds();
            }
            // Collision uses the small 8-wide hit box centred on the anchor, not the full drawn
            // bounds.
            int[] hb = getHitBox(false);
            int x = hb[0];
            int y = hb[1];
            int width = hb[2];
            int height = hb[3];
            // The returned count is the number of steps the box can move along facing; a nonzero
            // count moves exactly that far.
            int freeSteps = GameWorld.resolveMove(
                    GameUtil.dirDyScaled((byte) 0, this.facing, this.stepsMoved) + x,
                    GameUtil.dirDyScaled((byte) 1, this.facing, this.stepsMoved) + y,
                    width, height, this.facing, this.stepsMoved, x, y
            );
            if (freeSteps == 0) {
                // Blocked straight ahead: probe both perpendicular directions and slide toward the freer one
                for (int i = 1; i <= Engine.maxProbeSteps; i += Engine.probeStep) {
                    byte diagA = this.facing;
                    byte diagB = this.facing;
                    // Each round tests a longer sideways reach. Example: stepsMoved 4 with
                    // probeStep 2 tests distances 4, 12, 20 and so on up to Engine.maxProbeSteps
                    // rounds.
                    int stepDist = this.stepsMoved * i;
                    switch (this.facing) {
                        case 0:
                        case 3:
                            diagA = 2;
                            break;
                        case 1:
                        case 2:
                            diagA = 3;
                            break;
                    }
                    int reachA = GameWorld.resolveMove(
                            GameUtil.dirDyScaled((byte) 0, diagA, stepDist) + x,
                            GameUtil.dirDyScaled((byte) 1, diagA, stepDist) + y,
                            width, height, diagA, stepDist, x, y
                    );
                    switch (this.facing) {
                        case 0:
                        case 3:
                            diagB = 1;
                            break;
                        case 1:
                        case 2:
                            diagB = 0;
                            break;
                    }
                    int reachB = GameWorld.resolveMove(
                            GameUtil.dirDyScaled((byte) 0, diagB, stepDist) + x,
                            GameUtil.dirDyScaled((byte) 1, diagB, stepDist) + y,
                            width, height, diagB, stepDist, x, y
                    );
                    // When one side reaches further, the sprite slides that way by at most half of
                    // stepsMoved and stops. Example: stepsMoved 5 and reach 9 give a slide of 2.
                    if (reachA != reachB) {
                        if (reachA > reachB) {
                            nudge(diagA, Math.min(reachA, this.stepsMoved >> 1));
                        } else {
                            nudge(diagB, Math.min(reachB, this.stepsMoved >> 1));
                        }
                        return;
                    }
                    // Both sides equally blocked at zero ends the attempt; equal nonzero reaches
                    // try a longer distance in the next round.
                    if (reachA == 0) {
                        return;
                    }
                }
            } else {
                nudge(this.facing, freeSteps);
            }
        } else {
            nudge(this.facing, this.stepsMoved);
        }
    }

    /**
     * Moves posX and posY by the GameUtil.dirDyScaled offsets for dir and steps, with no collision
     * check.
     */
    private void nudge(int dir, int steps) {
        this.posX += GameUtil.dirDyScaled((byte) 0, dir, steps);
        this.posY += GameUtil.dirDyScaled((byte) 1, dir, steps);
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int idx) {
        this.selectedIndex = idx;
    }

    /**
     * Does nothing without children or for a stationary target. Otherwise every child gets a play
     * call, because all is true and the name is ignored, with startFrame as the first argument.
     * Setting settled stops Mover.advance from recomputing direction on later ticks.
     */
    private void playFirstChild(int startFrame) {
        if (this.children.size() == 0 || this.mover.target.stationary) {
            return;
        }
        AnimationState child = (AnimationState) this.children.firstElement();
        if (child != null) {
            setChildState(child.getName(), startFrame, 0, -1, null, true);
            this.mover.settled = true;
        }
    }

    /**
     * A plain straight move with no turning and no packed target.
     */
    public void moveTo(int targetX, int targetY, int animOffset, int stopOffset, int moveSpeed, Actor unit) {
        moveToWithOptions(targetX, targetY, animOffset, stopOffset, false, 0, 0, moveSpeed, unit, false, -1);
    }

    /**
     * With sameAngle, no packed target and a positive turn radius, the target is treated as moving
     * along angle and the sprite chases it in two legs. Otherwise one straight leg is set up. Both
     * paths then set direction and start the walk animation.
     */
    public void moveToWithOptions(int targetX, int targetY, int animOffset, int stopOffset,
                                  boolean sameAngle, int angle, int elapsedMs, int moveSpeed,
                                  Actor unit, boolean turning, int targetPacked) {
        if (this.mover.target.stationary) {
            return;
        }
        if (sameAngle && targetPacked < 0 && Engine.turnRadius > 0) {
            // The target is projected forward for the time since elapsedMs. Example: 500 ms of lag
            // at speed 40 gives travel 20 along angle; the cosDeg and sinDeg results are divided
            // by 10000.
            int lag = NetTask.getElapsed() - elapsedMs;
            int tx = targetX;
            int ty = targetY;
            int r = Engine.turnRadius;
            if (lag > 0) {
                int travel = lag * moveSpeed / 1000;
                tx += (int) ((long) travel * GameUtil.cosDeg(angle) / 10000L);
                ty += (int) ((long) travel * GameUtil.sinDeg(angle) / 10000L);
            }
            int dist = GameUtil.distanceBetween(this.posX, this.posY, tx, ty);
            // Already at the projected target: one leg straight to the point turnRadius ahead
            // along angle.
            if (dist == 0) {
                this.mover.startX = this.posX;
                this.mover.startY = this.posY;
                this.mover.endX = tx + (int) ((long) r * GameUtil.cosDeg(angle) / 10000L);
                this.mover.endY = ty + (int) ((long) r * GameUtil.sinDeg(angle) / 10000L);
                this.mover.speed = moveSpeed;
                this.mover.pending = false;
            } else {
                // Example: dist 100 with the larger of the speeds 50 gives appTime 2000 ms; at
                // moveSpeed 40 the target moves 80 along angle in that time, and appSpeed is set
                // so the sprite reaches that point in the same 2000 ms.
                int appTime = dist * 1000 / Math.max(this.mover.speed, moveSpeed);
                int appTravel = moveSpeed * appTime / 1000;
                int approachX = tx + (int) ((long) appTravel * GameUtil.cosDeg(angle) / 10000L);
                int approachY = ty + (int) ((long) appTravel * GameUtil.sinDeg(angle) / 10000L);
                int appSpeed = GameUtil.distanceBetween(this.posX, this.posY, approachX, approachY) * 1000 / appTime;
                this.mover.startX = this.posX;
                this.mover.startY = this.posY;
                this.mover.endX = approachX;
                this.mover.endY = approachY;
                this.mover.speed = appSpeed;
                // The second leg, started by finish when pending is set, ends turnRadius along
                // angle from the projected target and runs at moveSpeed.
                this.mover.finalX = tx + (int) ((long) r * GameUtil.cosDeg(angle) / 10000L);
                this.mover.finalY = ty + (int) ((long) r * GameUtil.sinDeg(angle) / 10000L);
                this.mover.initialSpeed = moveSpeed;
                this.mover.pending = true;
            }
        } else {
            this.mover.startX = this.posX;
            this.mover.startY = this.posY;
            // A value of 0 or below means no packed target, and targetX and targetY are used.
            // Example: 0x00640032 gives endX 100 and endY 50.
            if (targetPacked > 0) {
                // Packed target: x in the high 16 bits, y in the low 16 bits
                this.mover.endX = targetPacked >> 16 & 0xFFFF;
                this.mover.endY = targetPacked & 0xFFFF;
            } else {
                this.mover.endX = targetX;
                this.mover.endY = targetY;
            }
            this.mover.speed = moveSpeed;
            this.mover.pending = false;
        }
        if (turning) {
            this.mover.turning = true;
            // Negative angles are raised by whole turns before the modulo. Example: -30 becomes
            // 330; -360 becomes 360, then 0.
            if (angle < 0) {
                angle += (-angle / 360 + 1) * 360;
            }
            this.mover.angle = angle % 360;
        } else {
            this.mover.turning = false;
        }
        this.mover.unit = unit;
        this.mover.animBase = animOffset;
        // In the chase case the stop animation uses the same base as the walk animation.
        if (sameAngle && targetPacked < 0) {
            this.mover.stopBase = animOffset;
        } else {
            this.mover.stopBase = stopOffset;
        }
        this.mover.settled = false;
        this.mover.running = true;
        // Starts the timing and returns {facing, frame} toward the end point, or the current pair
        // when the distance is 0.
        int[] facing = this.mover.computeStep();
        setFacing(facing[0]);
        setLayer(facing[0]);
        setFrame(facing[1]);
        // canMove picks whether the facing or the frame value is added to the animation base.
        if (this.mover.unit.canMove()) {
            playFirstChild(animOffset + this.facing);
        } else {
            playFirstChild(animOffset + this.frame);
        }
    }

    /**
     * Time-based straight-line movement driven by NetTask.getElapsed. When pending is set, finish
     * starts a second leg to finalX and finalY at initialSpeed instead of stopping.
     */
    public class Mover {

        public Actor target;

        public int startX;
        public int startY;
        public int endX;
        public int endY;
        public int startTime;
        public int endTime;
        public int speed;
        public int totalDist;
        public boolean pending;
        public int finalX;
        public int finalY;
        public int initialSpeed;
        public boolean turning;
        public int angle;
        public boolean running;
        public Actor unit;
        public int animBase;
        public int stopBase;
        public boolean settled;

        private final Sprite sprite;

        {
            // Keeps the outer sprite so the static accessors can read and write its private
            // fields.
            sprite = Sprite.this;
            pending = false;
            turning = false;
        }

        /**
         * Resets startTime and endTime only when there is distance to cover. endTime adds
         * totalDist * 100000 / (speed * (100 + speedPercent)). Example: distance 200, speed 40,
         * speedPercent 0 give 5000; speedPercent 100 gives 2500. A speed of 0 or speedPercent at
         * or below -100 leaves endTime at startTime.
         */
        public int[] computeStep() {
            int[] result = {Sprite.readFacing(sprite), Sprite.readFrame(sprite)};
            this.totalDist = GameUtil.distanceBetween(this.startX, this.startY, this.endX, this.endY);
            if (this.totalDist > 0) {
                this.startTime = NetTask.getElapsed();
                this.endTime = this.startTime;
                if (this.speed != 0 && Sprite.readSpeedPercent(sprite) > -100) {
                    this.endTime += (int) (this.totalDist * 100000L / (this.speed * (100 + Sprite.readSpeedPercent(sprite))));
                }
                result = GameUtil.directionBetween(Sprite.readFacing(sprite), Sprite.readFrame(sprite),
                        this.startX, this.startY, this.endX, this.endY);
            }
            return result;
        }

        /**
         * Position is elapsed * speed / 1000 along the line, which ignores speedPercent. Once the
         * time passes endTime, or the target becomes stationary, the sprite snaps to the end point
         * and finish(true) runs.
         */
        public void advance() {
            if (NetTask.getElapsed() <= this.endTime && !this.target.stationary) {
                if (Sprite.readX(sprite) != this.endX || Sprite.readY(sprite) != this.endY) {
                    int elapsed = NetTask.getElapsed() - this.startTime;
                    int dx = this.endX - this.startX;
                    int dy = this.endY - this.startY;
                    int travelled = elapsed * this.speed / 1000;
                    int newX, newY;
                    // Guards the division below when start and end were the same point.
                    if (this.totalDist == 0) {
                        newX = this.endX;
                        newY = this.endY;
                    } else {
                        newX = this.startX + travelled * dx / this.totalDist;
                        newY = this.startY + travelled * dy / this.totalDist;
                    }
                    Sprite.writeX(sprite, newX);
                    Sprite.writeY(sprite, newY);
                    // Direction is recomputed only until playFirstChild sets settled.
                    if (!sprite.mover.settled) {
                        int[] facing = GameUtil.directionBetween(Sprite.readFacing(sprite), Sprite.readFrame(sprite),
                                Sprite.readX(sprite), Sprite.readY(sprite), this.endX, this.endY);
                        sprite.setFacing(facing[0]);
                        sprite.setLayer(facing[0]);
                        sprite.setFrame(facing[1]);
                        if (this.unit.canMove()) {
                            sprite.playFirstChild(this.animBase + Sprite.readFacing(sprite));
                        } else {
                            sprite.playFirstChild(this.animBase + Sprite.readFrame(sprite));
                        }
                    }
                }
            } else {
                Sprite.writeX(sprite, this.endX);
                Sprite.writeY(sprite, this.endY);
                finish(true);
            }
        }

        /**
         * With pending set, it begins the second leg from the current position and leaves running
         * true. Otherwise it stops, faces along angle when turning, and with showIdle and a unit
         * plays the stop animation at stopBase.
         */
        public void finish(boolean showIdle) {
            if (this.pending) {
                this.startX = Sprite.readX(sprite);
                this.startY = Sprite.readY(sprite);
                this.endX = this.finalX;
                this.endY = this.finalY;
                this.speed = this.initialSpeed;
                this.pending = false;
                this.running = true;
                int[] facing = computeStep();
                sprite.setFacing(facing[0]);
                sprite.setLayer(facing[0]);
                sprite.setFrame(facing[1]);
                if (this.unit.canMove()) {
                    sprite.playFirstChild(this.animBase + Sprite.readFacing(sprite));
                } else {
                    sprite.playFirstChild(this.animBase + Sprite.readFrame(sprite));
                }
            } else {
                this.running = false;
                if (this.turning) {
                    // Faces a point turnRadius away along the stored angle, so the final facing
                    // matches angle and not the direction of the last leg.
                    int endX = Sprite.readX(sprite) + (int) ((long) Engine.turnRadius * GameUtil.cosDeg(this.angle) / 10000L);
                    int endY = Sprite.readY(sprite) + (int) ((long) Engine.turnRadius * GameUtil.sinDeg(this.angle) / 10000L);
                    int[] facing = GameUtil.directionBetween(Sprite.readFacing(sprite), Sprite.readFrame(sprite),
                            Sprite.readX(sprite), Sprite.readY(sprite), endX, endY);
                    sprite.setFacing(facing[0]);
                    sprite.setLayer(facing[0]);
                    sprite.setFrame(facing[1]);
                }
                if (showIdle && this.unit != null) {
                    if (this.unit.canMove()) {
                        sprite.playFirstChild(this.stopBase + Sprite.readFacing(sprite));
                    } else {
                        sprite.playFirstChild(this.stopBase + Sprite.readFrame(sprite));
                    }
                }
            }
        }
    }

    /**
     * Static accessors the Mover uses to read and write the outer sprite's private fields.
     */
    public static byte readFacing(Sprite sprite) {
        return sprite.facing;
    }

    public static byte readFrame(Sprite sprite) {
        return sprite.frame;
    }

    public static short readSpeedPercent(Sprite sprite) {
        return sprite.speedPercent;
    }

    /**
     * Returns the written value, so a caller can use it inside an expression.
     */
    public static int writeX(Sprite sprite, int x) {
        sprite.posX = x;
        return x;
    }

    public static int writeY(Sprite sprite, int y) {
        sprite.posY = y;
        return y;
    }

    public static int readX(Sprite sprite) {
        return sprite.posX;
    }

    public static int readY(Sprite sprite) {
        return sprite.posY;
    }
}
