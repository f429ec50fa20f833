/*
 * Network-player actor that create wires to the command sink of a scene found by name and tells
 * its player id. It is then drawn in layers around its motion. It leaves the world on a timeout,
 * or at once when its teammate flag is cleared after it is done. Commands are numeric codes passed
 * to sendCommand with an optional Integer argument.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Dialog extends Actor {
    public boolean ready2;
    public boolean teammate;
    public long startTime;

    public Dialog(int kind, int id, int playerId) {
        super(kind, id, playerId);
    }

    /**
     * Build through this factory rather than the constructor. Only here is commandSink set before
     * the two sendCommand calls, and only here is startTime set for the timeout in updateEffects.
     * A directly constructed instance keeps startTime at 0, so it times out on its first update
     * unless it is a teammate.
     */
    public static Dialog create(int id, int playerId) {
        Dialog dialog = new Dialog(1, id, playerId);
        dialog.commandSink = Scene.findByName("game_netplayer").getVm();
        dialog.sendCommand(10005, new Integer(playerId));
        dialog.sendCommand(10010, null);
        dialog.startTime = System.currentTimeMillis();
        return dialog;
    }

    /**
     * After the base state changes, sends command 10100 with argument 1, but only when this actor
     * is the current target of GameWorld.selection.
     */
    public void setActive(boolean active) {
        super.setActive(active);
        if(GameWorld.selection.target == this) {
            this.sendCommand(10100, new Integer(1));
        }
    }

    public boolean canMove() {
        return true;
    }

    /**
     * Clearing the flag on an actor already marked done removes it from the world at once. Setting
     * it, or clearing it while not done, only stores the value.
     */
    public void setTeammate(boolean teammate) {
        this.teammate = teammate;
        if(!this.teammate && this.done) {
            GameWorld.removeActor(this, false, false);
        }
    }

    public boolean isTeammate() {
        return this.teammate;
    }

    public boolean isReady2() {
        return this.ready2;
    }

    /**
     * Draws three layers in this order: the first draw pass with true, then the motion, then the
     * second draw pass with false over the motion.
     */
    public void drawBody(Graphics g, int x, int y) {
        this.draw(g, x, y, true);
        this.motion.draw(g, x, y);
        this.draw(g, x, y, false);
    }

    /**
     * Runs the base effects, advances the motion and lays out children before the timeout check.
     * The check compares wall-clock milliseconds, so a non-teammate created at time T is marked
     * once currentTimeMillis exceeds T plus Config.playerTimeout. It is marked again on each later
     * update while that holds.
     */
    public void updateEffects() {
        super.updateEffects();
        this.motion.update();
        this.layoutChildren();
        // Drop the unit once it has waited too long without being marked done
        if(!this.teammate && ((System.currentTimeMillis() - this.startTime) > Config.playerTimeout)) {
            GameWorld.markForRemoval(this);
        }
    }
}
