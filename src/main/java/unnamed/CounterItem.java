/*
 * Keeps per-element counters for a scene element. Outside code sets hits and timer, onActivate
 * adds one to steps, and reset zeroes all three while leaving selection and level unchanged.
 * duplicate builds a matching copy for another scene.
 */
package unnamed;

public class CounterItem extends Element implements Selectable {
    public int hits;
    public int steps;
    public boolean selected;
    public int timer;
    public int level;
    public Container owner;

    public CounterItem(Scene scene, int type, int[] values, String tag) {
        super(scene, type, values, tag);
    }

    /**
     * The copy is built with type 0 and cloned values, then copyTo runs. Only hits, steps,
     * selection and level are copied here, so timer and owner are not carried over by this method.
     */
    public Element duplicate(Scene scene) {
        CounterItem cl = new CounterItem(scene, 0, cloneValues(), this.tag);
        copyTo(cl);
        cl.hits = this.hits;
        cl.steps = this.steps;
        cl.selected = this.selected;
        cl.level = this.level;
        return cl;
    }

    public void reset() {
        hits = 0;
        steps = 0;
        timer = 0;
    }

    public void setLevel(int value) {
        this.level = value;
    }

    public int getTimer() {
        return this.timer;
    }

    public void setTimer(int t) {
        this.timer = t;
    }

    public int getHits() {
        return this.hits;
    }

    public void setHits(int count) {
        this.hits = count;
    }

    public int getSteps() {
        return this.steps;
    }

    public void onActivate() {
        this.steps++;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean on) {
        this.selected = on;
    }

    public void setIndex(int idx) {
    }
}
