/*
 * Drives the player-controlled actor. create() binds its command sink to the "game_role" scene VM
 * and sends two setup commands. Each updateEffects call updates the motion, maps checked keys and
 * the skill mode to a facing action from 0 to 3, keeps a target in range, then calls
 * sendMoveIfNeeded. That method sends movement only when position, state or elapsed time warrant
 * it. All target changes pass through setTarget or dropTarget, which notify the HUD (15020) and
 * the actors involved (10100). The static battle parameters are shared by every instance and are
 * set through setBattleParams.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PlayerRole extends Actor {

    /**
     * Assign only through setTarget or dropTarget, so the HUD and both actors are told of the
     * change.
     */
    public Actor target;
    /**
     * While true, checkTargetRange asks the board for a new target on every call.
     */
    public boolean needsRetarget;

    public boolean autoFight;
    public boolean wasStopped;
    /**
     * Set by directional input; it makes pickNextTarget try board.pickActor(false) before stepping
     * to the next actor.
     */
    public boolean retargetPending;

    /**
     * Minimum milliseconds between movement sends in sendMoveIfNeeded; setAutoFight switches it
     * between the fast and normal engine intervals.
     */
    public int actionInterval;
    /**
     * The NetTask.elapsedMillis value of the last interaction or movement send.
     */
    private int lastTick;
    /**
     * -1 means none. Values 0, 2, 1 and 3 force actions 0, 2, 1 and 3 in updateEffects, but only
     * while aggressive is set.
     */
    private int skillMode;
    public final boolean alwaysActive;
    public final boolean locked;
    private boolean aggressive;
    private boolean autoTarget;
    private boolean autoSkill;
    /**
     * The x and y of the last movement send, taken from indices 1 and 2 of positionAfterSteps(0).
     */
    private int lastX;
    private int lastY;

    /**
     * These static fields are shared by every PlayerRole and are written only by setBattleParams.
     */
    public static int gridCellW = 32;
    public static int gridCellH = 16;
    public static int gridOffsetX = 0;
    public static int offsetY = 0;
    public static int padX = 0;
    public static int attackRange = 40;
    public static int hitRadius = 16;
    public static int detectRange = 120;
    public static int pauseTicks = 0;
    public static int idleTicks = 0;

    /**
     * Reached only through create().
     */
    private PlayerRole(int priority, int animType) {
        super(priority, animType, animType);
        skillMode = -1;
        alwaysActive = true;
        locked = false;
        aggressive = false;
        autoTarget = true;
        autoSkill = true;
    }

    /**
     * Sends command 10005 with the animation type, then 10010. needsRetarget starts true so the
     * first range check picks a target.
     */
    public static PlayerRole create(int animType, String name) {
        PlayerRole playerRole = new PlayerRole(0, animType);
        playerRole.setName(name);
        playerRole.commandSink = Scene.findByName("game_role").getVm();
        playerRole.sendCommand(10005, new Integer(animType));
        playerRole.sendCommand(10010, null);
        playerRole.needsRetarget = true;
        playerRole.dirty = true;
        playerRole.actionInterval = Engine.normalInterval;
        Engine.engine.resourceLoader.reset();
        return playerRole;
    }

    /**
     * Ignores unknown ids and itself, and never replaces a target that is still active.
     * needsRetarget is cleared only when the target is set.
     */
    public void selectTarget(int actorId) {
        Actor unit = GameWorld.getActorById(actorId);
        if (unit == null || unit == this) {
            return;
        }
        if (this.target != null && this.target.active) {
            return;
        }
        this.setTarget(unit);
        this.needsRetarget = false;
    }

    /**
     * With no board the target is cleared. When retargetPending is set, the board's
     * pickActor(false) candidate is used unless it equals the current target; in that case, and
     * when nothing is pending, the actor after the current one is taken. retargetPending is always
     * cleared.
     */
    public void pickNextTarget() {
        this.needsRetarget = false;
        if (GameWorld.board != null) {
            if (this.retargetPending) {
                Actor candidate = GameWorld.board.pickActor(false);
                if (candidate != this.target) {
                    this.setTarget(candidate);
                } else {
                    this.setTarget(GameWorld.board.nextActor(this.target));
                }
            } else {
                this.setTarget(GameWorld.board.nextActor(this.target));
            }
        } else {
            this.setTarget(null);
        }
        this.retargetPending = false;
    }

    public void setNeedsRetarget(boolean foundActors) {
        this.needsRetarget = foundActors;
    }

    /**
     * -1 without a target, as in the count and actor-id getters.
     */
    public int getTargetStatus() {
        if (this.target != null) {
            return this.target.getStatus();
        }
        return -1;
    }

    public int getTargetCount() {
        if (this.target != null) {
            return this.target.getCount();
        }
        return -1;
    }

    public String getTargetName() {
        if (this.target != null) {
            return this.target.getName();
        }
        return null;
    }

    public Actor getTarget() {
        return this.target;
    }

    public int getTargetActorId() {
        if (this.target != null) {
            return this.target.getActorId();
        }
        return -1;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isAutoTarget() {
        return this.autoTarget;
    }

    public void setAutoTarget(boolean enabled) {
        this.autoTarget = enabled;
    }

    public boolean isAutoSkill() {
        return this.autoSkill;
    }

    public void setAutoSkill(boolean enabled) {
        this.autoSkill = enabled;
    }

    public void setAutoFight(boolean autoFight) {
        this.autoFight = autoFight;
        if (this.autoFight) {
            this.actionInterval = Engine.fastInterval;
        } else {
            this.actionInterval = Engine.normalInterval;
        }
    }

    public void clearTarget() {
        this.dropTarget();
    }

    /**
     * When a board exists, its isActorUsable result replaces the lookup. Without one, the raw
     * lookup is used, and a missing id clears the target.
     */
    public void setTargetById(int actorId) {
        Actor unit = GameWorld.getActorById(actorId);
        if (GameWorld.board != null) {
            unit = GameWorld.board.isActorUsable(unit);
        }
        this.setTarget(unit);
    }

    public void setSkillMode(int mode) {
        this.skillMode = mode;
    }

    /**
     * Draws the actor's first pass, then the motion, then the second pass, so the motion sits
     * between the two layers.
     */
    public void drawBody(Graphics g, int x, int y) {
        this.draw(g, x, y, true);
        this.motion.draw(g, x, y);
        this.draw(g, x, y, false);
    }

    /**
     * Does nothing when the actor is already the target. The HUD gets {status, count} only for
     * status 1 or 3, so status 3 with count 7 sends {3, 7}; anything else, including null, sends
     * {-1, -1}. The old target gets 10100 with 0 and the new one 10100 with 1.
     */
    public void setTarget(Actor unit) {
        if (unit != this.target) {
            byte type = (byte) -1;
            int count = -1;
            if (unit != null) {
                switch (unit.getStatus()) {
                    case 1:
                    case 3:
                        type = (byte) unit.getStatus();
                        count = unit.getCount();
                        break;
                    default:
                        break;
                }
            }
            GameWorld.hud.sendCommand(15020, new int[]{type, count});
            if (this.target != null) {
                this.target.sendCommand(10100, new Integer(0));
            }
            if (unit != null) {
                unit.sendCommand(10100, new Integer(1));
            }
            this.target = unit;
        }
    }

    /**
     * While pathing or while Scene.loadState is not -1, input is skipped and only the motion's own
     * state is synced.
     */
    public void updateEffects() {
        super.updateEffects();
        this.motion.update();
        if (this.pathing || Scene.loadState != -1) {
            this.sendMoveIfNeeded(this.motion.isActive(), this.mirrored, this.motion.getFacing());
            return;
        }

        byte action = this.motion.getFacing();
        boolean moved = false;
        boolean mirror = this.mirrored;
        boolean wasFocused = this.focused;

        // The checks run in order and the first match wins: key 19 or skill mode 0, then key 1,
        // give action 0; key 15 or mode 2, then key 2, give 2; key 17 or mode 1, then key 3, give
        // 1; key 13 or mode 3, or key 0, give 3. Keys 19, 15, 17 and 13 and the skill mode count
        // only when aggressive is set.
        if (this.autoTarget) {
            if (!NetTask.consumeKey(19, false) && this.skillMode != 0 || !this.aggressive) {
                if (!NetTask.consumeKey(1, false)) {
                    if (!NetTask.consumeKey(15, false) && this.skillMode != 2 || !this.aggressive) {
                        if (!NetTask.consumeKey(2, false)) {
                            if (!NetTask.consumeKey(17, false) && this.skillMode != 1 || !this.aggressive) {
                                if (!NetTask.consumeKey(3, false)) {
                                    if ((NetTask.consumeKey(13, false) || this.skillMode == 3) && this.aggressive
                                            || NetTask.consumeKey(0, false)) {
                                        action = 3;
                                        moved = true;
                                    }
                                } else {
                                    action = 1;
                                    moved = true;
                                }
                            } else {
                                action = 1;
                                moved = true;
                            }
                        } else {
                            action = 2;
                            moved = true;
                        }
                    } else {
                        action = 2;
                        moved = true;
                    }
                } else {
                    action = 0;
                    moved = true;
                }
            } else {
                action = 0;
                moved = true;
            }
        }

        // Key 4, checked with a true flag, sends 10140 to the target when autoSkill is on.
        if (this.autoSkill && NetTask.consumeKey(4, true) && this.target != null) {
            this.target.sendCommand(10140, null);
        }

        if (moved) {
            this.retargetPending = true;
        }
        if (this.motion.isActive() || this.attacking) {
            this.checkTargetRange();
        }
        // targetRef is read before resetRoute, so 10121 carries the route that was held before the
        // reset.
        if (moved && this.attacking) {
            int[] path = this.targetRef;
            this.resetRoute();
            if (path != null) {
                this.sendCommand(10121, path);
            }
        }
        // Input that arrives while the motion is stopped sends 15040 to the HUD.
        if (moved && !this.motion.isActive() && this.autoTarget) {
            GameWorld.hud.sendCommand(15040, null);
        }
        this.sendMoveIfNeeded(moved, mirror, action);
        this.updateState(action, moved, mirror, wasFocused);
    }

    /**
     * A missing, self or stationary target sets needsRetarget, and a target beyond
     * Engine.leashRange is also dropped. needsRetarget is not cleared here, so each later call
     * picks again until selectTarget or pickNextTarget clears it.
     */
    public void checkTargetRange() {
        if (this.target == null || this.target == this || this.target.stationary) {
            this.needsRetarget = true;
        } else if (GameUtil.distanceBetween(this.target.motion.getX(), this.target.motion.getY(),
                this.motion.getX(), this.motion.getY()) > Engine.leashRange) {
            this.setTarget(null);
            this.needsRetarget = true;
        }

        if (this.needsRetarget) {
            Actor candidate = null;
            if (GameWorld.board != null) {
                candidate = GameWorld.board.pickActor(true);
            }
            this.setTarget(candidate);
        }
    }

    /**
     * The HUD and actor are notified only when a target existed, but needsRetarget is always set.
     */
    public void dropTarget() {
        if (this.target != null) {
            GameWorld.hud.sendCommand(15020, new int[]{-1, -1});
            this.target.sendCommand(10100, new Integer(0));
            this.target = null;
        }
        this.needsRetarget = true;
    }

    /**
     * Bit 0 of priority marks moving and bit 2 marks facing; the 0xFFFE and 0xFFFB masks also drop
     * bits above 15. A facing change sends an interaction at once and restarts the timer. For
     * example, with actionInterval 200 and 150 ms since the last send, nothing is sent unless the
     * player is selected and past idleTimeout, or has just stopped.
     */
    public void sendMoveIfNeeded(boolean moving, boolean facing, int action) {
        int send;

        int[] curr = this.motion.positionAfterSteps(0);
        int dx = Math.abs(curr[1] - this.lastX);
        int dy = Math.abs(curr[2] - this.lastY);

        send = 0;

        if (moving != this.motion.isActive()) {
            if (moving) {
                this.priority |= 1;
            } else {
                this.priority &= 0xFFFE;
            }
        }
        if (facing != this.mirrored) {
            if (facing) {
                this.priority |= 4;
            } else {
                this.priority &= 0xFFFB;
            }
            GameUtil.sendInteraction(action, curr[1], curr[2], facing);
            this.lastTick = NetTask.elapsedMillis();
        }

        if (this.selected && NetTask.elapsedMillis() - this.lastTick > Engine.idleTimeout) {
            send = 1;
        } else if ((dx <= Engine.moveThreshold && dy <= Engine.moveThreshold
                && NetTask.elapsedMillis() - this.lastTick <= Engine.idleThreshold
                && this.motion.isActive() == moving
                && this.motion.getFacing() == action)
                || NetTask.elapsedMillis() - this.lastTick <= this.actionInterval) {
            // no update needed
        } else {
            send = 1;
        }

        // wasStopped holds the moving value of the last send, so the first call after stopping
        // sends once.
        if (this.wasStopped && !moving) {
            send = 1;
        }

        if (send != 0) {
            this.wasStopped = moving;
            // With a parent, the send happens only on a walkable position, yet lastTick and the
            // last position still update.
            if (this.parent != null) {
                if (GameWorld.board.isWalkable(this.motion.getX(), this.motion.getY())) {
                    GameUtil.sendMovement(action, curr[1], curr[2], this.priority);
                }
            } else {
                GameUtil.sendMovement(action, curr[1], curr[2], this.priority);
            }
            InputManager.vibrate(2);
            this.lastTick = NetTask.elapsedMillis();
            this.lastX = curr[1];
            this.lastY = curr[2];
        }
    }

    public boolean canMove() {
        return true;
    }

    /**
     * An instance method that writes static fields, so it changes the values for every PlayerRole.
     */
    public void setBattleParams(int cellW, int cellH, int gridOffX, int offY, int pad,
            int attackR, int hitR, int detectR, int pause, int idle) {
        gridCellW = cellW;
        gridCellH = cellH;
        gridOffsetX = gridOffX;
        offsetY = offY;
        padX = pad;
        attackRange = attackR;
        hitRadius = hitR;
        detectRange = detectR;
        pauseTicks = pause;
        idleTicks = idle;
    }
}
