/*
 * Animates a screen-sized field of particles in one of two modes chosen by type: 0 moves line
 * streaks that leave expanding ellipse ripples, and 1 moves drifting filled squares. The
 * constructor and setters fill the particle rows through initParticles, randomizeSpeeds and
 * resetLifetimes. update moves every particle once and wraps it around the screen, while draw
 * paints the particles and also ages the ripples. Engine.screenWidth and Engine.screenHeight must
 * be positive before construction or growth, because nextInt rejects bounds below 1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ParticleEmitter {
    private int type;
    private int speed;
    private int spread;
    private int velocityY;
    private int color;
    private int capacity;
    private int lifetime;
    private int gravity;
    private int expireTime; // -1 = never expires, otherwise NetTask elapsed time after which the emitter is removed
    /**
     * One column per particle, with rows that mean different things per type. Type 0: rows 0-1 are
     * the streak start, 2-3 the streak end, 4 the fall per step, 5 the distance left before a
     * ripple, and 6 the draw flag. Type 1: rows 0-1 are the position, 2 the square size, 3 the
     * drift choice, 4 the fall per step, 5 the steps since the drift was picked, and 6 the
     * horizontal step.
     */
    private short[][] particles;
    private Vector ripples; // [x, y, viewX, viewY, maxTimer, timer]
    private int maxRipples; // max active rings
    private static final LcgRandom random = new LcgRandom(System.currentTimeMillis());

    public ParticleEmitter(int type, int gravity, int capacity, int speed, int spread, int velocityY, int color, int lifetime, int maxRipples, int expireTime) {
        this.ripples = new Vector();
        this.type = type;
        this.speed = speed;
        this.spread = spread;
        this.velocityY = velocityY;
        this.color = color;
        this.gravity = gravity;
        this.capacity = capacity;
        this.maxRipples = maxRipples;
        this.lifetime = lifetime;
        this.expireTime = expireTime;
        this.particles = new short[7][capacity];
        initParticles(0, capacity);
    }

    /**
     * Codes above 8 are ignored. Code 7 skips the setters, so a negative maxRipples is stored as
     * given, and then no ripple can ever be added.
     */
    public void setProperty(int property, int value) {
        switch (property) {
            case 0:
                setGravity(value);
                return;
            case 1:
                setCapacity(value);
                return;
            case 2:
                setSpeed(value);
                return;
            case 3:
                setSpread(value);
                return;
            case 4:
                setVelocityY(value);
                return;
            case 5:
                setColor(value);
                return;
            case 6:
                setLifetime(value);
                return;
            case 7:
                this.maxRipples = value;
                return;
            case 8:
                setExpireTime(value);
                return;
            default:
                return;
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Redraws every splash distance and drops all live ripples, so the new lifetime applies only
     * to ripples spawned after this call.
     */
    public void setLifetime(int lifetime) {
        if (lifetime < 0) {
            lifetime = 0;
        }
        this.lifetime = lifetime;
        resetLifetimes();
    }

    /**
     * No particle moves here. Type 0 uses gravity for the streak length at its next wrap, and type
     * 1 uses it for the square size at the next resetSize and in the drift period gravity*speed.
     */
    public void setGravity(int gravity) {
        if (gravity < 0) {
            gravity = 0;
        }
        this.gravity = gravity;
    }

    public void setSpeed(int speed) {
        if (speed < 0) {
            speed = 0;
        }
        this.speed = speed;
        randomizeSpeeds();
    }

    public void setSpread(int spread) {
        if (spread < 0) {
            spread = 0;
        }
        this.spread = spread;
        randomizeSpeeds();
    }

    /**
     * Growing copies each row into a longer array and resets only the new columns, for example 10
     * to 14 when going from 10 to 15. initParticles then re-randomizes speeds for every particle
     * and clears ripples. Shrinking, or passing the same size, keeps the first capacity columns
     * and leaves ripples alone.
     */
    public void setCapacity(int capacity) {
        if (capacity < 0) {
            capacity = 0;
        }
        if (capacity > this.capacity) {
            for (int i = 0; i < this.particles.length; i++) {
                short[] grown = new short[capacity];
                System.arraycopy(this.particles[i], 0, grown, 0, this.particles[i].length);
                this.particles[i] = grown;
            }
            int oldCapacity = this.capacity;
            this.capacity = capacity;
            initParticles(oldCapacity, this.capacity);
        } else {
            for (int i2 = 0; i2 < this.particles.length; i2++) {
                short[] shrunk = new short[capacity];
                System.arraycopy(this.particles[i2], 0, shrunk, 0, capacity);
                this.particles[i2] = shrunk;
            }
            this.capacity = capacity;
        }
    }

    /**
     * velocityY is added to x, as the streak drift in type 0 and as the base of row 6 in type 1.
     * Its sign picks which side edge wraps.
     */
    public void setVelocityY(int velocityY) {
        this.velocityY = velocityY;
    }

    public void draw(Graphics g) {
        switch (this.type) {
            case 0:
                g.setColor(this.color);
                for (int i2 = 0; i2 < this.capacity; i2++) {
                    if (this.particles[6][i2] == 1) {
                        g.drawLine(this.particles[0][i2], this.particles[1][i2], this.particles[2][i2], this.particles[3][i2]);
                    }
                }
                // Each draw call, not each update, adds one to every ripple timer, so ripples are
                // retired only while drawing continues. With lifetime 10, a ripple is kept for
                // timers 1 to 9, painted from timer 2, and dropped on the tenth draw.
                int size = this.ripples.size();
                Vector alive = new Vector();
                for (int i3 = 0; i3 < size; i3++) {
                    short[] ripple = (short[]) this.ripples.elementAt(i3);
                    ripple[5] = (short) (ripple[5] + 1);
                    if (ripple[5] < ripple[4]) {
                        alive.addElement(ripple);
                        if (ripple[5] >= 2) {
                            // The view position saved at spawn is added and the current one
                            // subtracted, so the ripple stays fixed in the world as the view
                            // scrolls. A ripple spawned at x 50 with viewX 100 draws at 30 once
                            // viewX is 120.
                            g.drawArc((ripple[0] + ripple[2]) - GameWorld.viewX, (ripple[1] + ripple[3]) - GameWorld.viewY, ripple[5], ripple[5] / 2, 0, 360);
                        }
                    }
                }
                this.ripples = alive;
                return;
            case 1:
                g.setColor(this.color);
                for (int i4 = 0; i4 < this.capacity; i4++) {
                    g.fillRect(this.particles[0][i4], this.particles[1][i4], this.particles[2][i4], this.particles[2][i4]);
                }
                return;
            default:
                return;
        }
    }

    public void update() {
        // Past expireTime, this step moves nothing and clears Engine.activeEmitter.
        if (this.expireTime != -1 && NetTask.getElapsed() > this.expireTime) {
            Engine.activeEmitter = null;
            return;
        }
        switch (this.type) {
            case 0:
                for (int i = 0; i < this.capacity; i++) {
                    boolean spawned = false;
                    // Start and end move together, x by velocityY and y by the particle's fall.
                    // The remaining splash distance shrinks by the same fall.
                    this.particles[0][i] += this.velocityY;
                    this.particles[1][i] += this.particles[4][i];
                    this.particles[2][i] += this.velocityY;
                    this.particles[3][i] += this.particles[4][i];
                    this.particles[5][i] -= this.particles[4][i];
                    // A streak that is drawn ripples at its end once its distance runs out. It
                    // then stays hidden until it wraps. If maxRipples ripples already exist, the
                    // streak stays drawn and retries on later steps.
                    if (this.particles[6][i] == 1 && this.particles[5][i] <= 0 && this.ripples.size() < this.maxRipples) {
                        this.particles[6][i] = 0;
                        short[] ripple = new short[6];
                        ripple[0] = this.particles[2][i];
                        ripple[1] = this.particles[3][i];
                        ripple[2] = (short) GameWorld.viewX;
                        ripple[3] = (short) GameWorld.viewY;
                        ripple[4] = (short) this.lifetime;
                        ripple[5] = 0;
                        this.ripples.addElement(ripple);
                        spawned = true;
                    }
                    // At most one edge wraps per step, and the bottom is checked first. The side
                    // check uses only the edge the drift heads toward. Wrapping subtracts the
                    // screen size, so y 325 on a 320-high screen becomes 5.
                    if (this.particles[1][i] > Engine.screenHeight) {
                        this.particles[1][i] -= Engine.screenHeight;
                        this.particles[6][i] = 1;
                        spawned = true;
                    } else if (this.velocityY >= 0 && this.particles[0][i] > Engine.screenWidth) {
                        this.particles[0][i] -= Engine.screenWidth;
                        this.particles[6][i] = 1;
                        spawned = true;
                    } else if (this.velocityY < 0 && this.particles[0][i] < 0) {
                        this.particles[0][i] += Engine.screenWidth;
                        this.particles[6][i] = 1;
                        spawned = true;
                    }
                    // The end is rebuilt from the start, and a new distance is drawn from the
                    // space below the end. An end at or below the bottom gets Short.MAX_VALUE
                    // instead, since nextInt needs a positive bound.
                    if (spawned) {
                        this.particles[2][i] = (short) (this.particles[0][i] + this.velocityY);
                        this.particles[3][i] = (short) (this.particles[1][i] + this.gravity);
                        if (Engine.screenHeight - this.particles[3][i] > 0) {
                            this.particles[5][i] = (short) random.nextInt(Engine.screenHeight - this.particles[3][i]);
                        } else {
                            this.particles[5][i] = Short.MAX_VALUE;
                        }
                    }
                }
                return;
            case 1:
                for (int i2 = 0; i2 < this.capacity; i2++) {
                    boolean resize = false;
                    // After more than gravity*speed steps, the drift is picked again. With gravity
                    // 4 and speed 2, that happens on the ninth step.
                    this.particles[5][i2]++;
                    if (this.particles[5][i2] > this.gravity * this.speed) {
                        randomizeVelocity(i2);
                    }
                    this.particles[0][i2] += this.particles[6][i2];
                    this.particles[1][i2] += this.particles[4][i2];
                    if (this.particles[1][i2] > Engine.screenHeight) {
                        this.particles[1][i2] -= Engine.screenHeight;
                        resize = true;
                    } else if (this.particles[6][i2] >= 0 && this.particles[0][i2] > Engine.screenWidth) {
                        this.particles[0][i2] -= Engine.screenWidth;
                        resize = true;
                    } else if (this.particles[6][i2] < 0 && this.particles[0][i2] < 0) {
                        this.particles[0][i2] += Engine.screenWidth;
                        resize = true;
                    }
                    // A square gets a new size and drift only after it crosses an edge.
                    if (resize) {
                        resetSize(i2);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Positions are reset only for columns lo to hi-1, but randomizeSpeeds then touches every
     * column and clears the ripples.
     */
    private void initParticles(int lo, int hi) {
        for (int i = lo; i < hi; i++) {
            resetParticle(i);
        }
        randomizeSpeeds();
    }

    /**
     * Type 0 starts each streak as drawn, with its end offset by (velocityY, gravity). Type 1 sets
     * the position only, and randomizeSpeeds later sets its size and drift.
     */
    private void resetParticle(int i) {
        switch (this.type) {
            case 0:
                this.particles[0][i] = (short) random.nextInt(Engine.screenWidth);
                this.particles[1][i] = (short) random.nextInt(Engine.screenHeight);
                this.particles[2][i] = (short) (this.particles[0][i] + this.velocityY);
                this.particles[3][i] = (short) (this.particles[1][i] + this.gravity);
                this.particles[6][i] = 1;
                return;
            case 1:
                this.particles[0][i] = (short) random.nextInt(Engine.screenWidth);
                this.particles[1][i] = (short) random.nextInt(Engine.screenHeight);
                return;
            default:
                return;
        }
    }

    /**
     * Size is gravity or gravity/2 with even odds, so gravity 5 gives 5 or 2. A new drift is
     * always picked as well.
     */
    private void resetSize(int i) {
        if (random.nextInt(2) == 0) {
            this.particles[2][i] = (short) this.gravity;
        } else {
            this.particles[2][i] = (short) (this.gravity / 2);
        }
        randomizeVelocity(i);
    }

    /**
     * Picks one of three drifts with even odds: velocityY itself, one step farther from zero, or
     * one step nearer. Velocity 2 gives 2, 3 or 1, and 0 gives 0, 1 or -1. The step counter is
     * also reset.
     */
    private void randomizeVelocity(int i) {
        this.particles[3][i] = (short) random.nextInt(3);
        this.particles[5][i] = 0;
        switch (this.particles[3][i]) {
            case 0:
                this.particles[6][i] = (short) this.velocityY;
                return;
            case 1:
                this.particles[6][i] = (short) (this.velocityY >= 0 ? this.velocityY + 1 : this.velocityY - 1);
                return;
            case 2:
                this.particles[6][i] = (short) (this.velocityY >= 0 ? this.velocityY - 1 : this.velocityY + 1);
                return;
            default:
                return;
        }
    }

    /**
     * Fall is speed plus an integer jitter of up to speed*spread/100. Speed 4 with spread 50 gives
     * 4 + nextInt(3), which is 4 to 6. Because the setters keep speed and spread at 0 or more, the
     * bound stays at least 1. Type 1 also redraws every size and drift here.
     */
    private void randomizeSpeeds() {
        switch (this.type) {
            case 0:
                for (int i = 0; i < this.capacity; i++) {
                    this.particles[4][i] = (short) (this.speed + random.nextInt((((this.speed * this.spread) / 100) + 1)));
                }
                break;
            case 1:
                for (int i2 = 0; i2 < this.capacity; i2++) {
                    this.particles[4][i2] = (short) (this.speed + random.nextInt((((this.speed * this.spread) / 100) + 1)));
                    resetSize(i2);
                }
                break;
        }
        resetLifetimes();
    }

    /**
     * In type 0, a distance lies in [0, screenHeight - end y): with height 320 and end y 300 it is
     * 0 to 19. Both types drop all ripples.
     */
    private void resetLifetimes() {
        switch (this.type) {
            case 0:
                for (int i = 0; i < this.capacity; i++) {
                    if (Engine.screenHeight - this.particles[3][i] > 0) {
                        this.particles[5][i] = (short) random.nextInt(Engine.screenHeight - this.particles[3][i]);
                    } else {
                        this.particles[5][i] = Short.MAX_VALUE;
                    }
                }
                this.ripples.removeAllElements();
                return;
            case 1:
                this.ripples.removeAllElements();
                return;
            default:
                return;
        }
    }
}
