/*
 * Keeps a UI element's geometry and state in an int array shared with the scene's vm, and keeps
 * the element registered with a Scene. The constructor fills default sizes, assigns a counter and
 * a vm id, and registers the element. The setters then write fixed slots of that array, and
 * setPosition recomputes the cached absolute coordinates from the parent chain. Enabling or
 * clipping marks the nearest Unit ancestor as pending, and setBounds can report the new rectangle
 * to the vm. Every use of manager.vm is wrapped in a lock on it.
 */
package unnamed;

public class Element {

    /**
     * Slots 3–4 hold relative x/y, 7–8 cached absolute x/y, 5–6 width/height, and 33 the vm id.
     * The constructor keeps the caller's array itself and writes into it.
     */
    public int[] values;
    public Container parent;
    public String tag;
    public boolean syncEnabled = true; //enabled by default
    public boolean hidden;
    public boolean locked;
    public boolean active = true; //defaults to true
    private boolean clipped;
    public int fullHeight;
    public int overflowHeight;
    public int[] padding;
    public int originX;
    public int originY;
    public boolean enabled = true;
    private static final GameUtil idGenerator = new GameUtil();
    public Scene manager;
    public int layer;

    /**
     * Shallow copy, so a duplicate gets its own slots instead of sharing this array.
     */
    public int[] cloneValues() {
        int[] copy = new int[values.length];

        System.arraycopy(values, 0, copy, 0, copy.length);
        return copy;
    }


    /**
     * Copies flags, layout fields and a fresh padding array but not values or manager; when this
     * padding is null, e keeps whatever padding it had.
     */
    public void copyTo(Element e) {
        e.active = this.active;
        e.parent = this.parent;
        e.tag = this.tag;
        e.hidden = this.hidden;
        e.clipped = this.clipped;
        e.locked = this.locked;
        e.syncEnabled = this.syncEnabled;
        e.originX = this.originX;
        e.originY = this.originY;
        e.enabled = this.enabled;
        e.layer = this.layer;
        if(this.padding != null){
            e.padding = new int[this.padding.length];
            System.arraycopy(this.padding,0,e.padding,0,e.padding.length);
        }
        e.fullHeight = this.fullHeight;
        e.overflowHeight = this.overflowHeight;

    }

    /**
     * Running the constructor re-registers the copy and overwrites slots 1, 29 and 33 of the
     * cloned array, then copyTo restores tag and flags.
     */
    public Element duplicate(Scene manager) {
        Element e = new Element(manager, 0, this.cloneValues(), "");
        copyTo(e);
        return e;
    }


    /**
     * Each of the count duplicates is registered with manager, though only its values array is
     * returned; a count of zero gives an empty array.
     */
    public static Object[] cloneMany(Scene manager, Element original,int count) {
        Object[] values = new Object[count];
        for (int i = 0; i < count; ++i) {
            values[i] = original.duplicate(manager).values;
        }
        return values;
    }


    public Element(Scene manager, int type, int[] dim, String tag) {
        values = dim;
        this.tag = tag;
        this.manager = manager;

        // A zero in slot 13 or 15 counts as unset and is replaced by the screen width or the
        // default height.
        if (dim[13] == 0) {
            dim[13] = Config.screenWidth;
        }
        if (dim[15] == 0) {
            dim[15] = Config.defaultHeight;
        }
        dim[29] = idGenerator.nextCounter();
        manager.addObject(this);


        values[1] = values[0];

        // The vm id is derived from the array only after registration and slot 29 are set.
        synchronized (manager.vm) {
            values[33] = manager.vm.toId(manager.vm.toIndex(values));
        }

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        markDirty();
    }

    public void setVisible(boolean isVisible) {
        hidden = !isVisible;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    /**
     * Moves the relative and cached absolute slots together, so they stay consistent without
     * walking the parents.
     */
    public void shift(int dx, int dy) {
        values[3] += dx;
        values[4] += dy;
        values[7] += dx;
        values[8] += dy;
    }

    /**
     * Recurses up the parents until one is a Unit, and returns null when there is none.
     */
    public Unit findRoot() {
        if (parent instanceof Unit) {
            return (Unit) parent;
        } else if (parent != null) {
            return parent.findRoot();
        }
        return null;

    }


    public void setPadding(int column, int row, int columnSpan, int rowSpan, int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
        padding = new int[8];
        padding[0] = column;
        padding[1] = row;
        padding[2] = columnSpan;
        padding[3] = rowSpan;
        padding[4]= topMargin;
        padding[5] = bottomMargin;
        padding[6] = leftMargin;
        padding[7] = rightMargin;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setSyncEnabled(boolean value) {
        syncEnabled = value;
    }

    public void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * Example: with a screen width of 800, x 700 and width 200 store a width of 100. Height is
     * never clamped, and the vm receives the clamped width.
     */
    public void setBounds(int x, int y, int width, int height) {

        setPosition(x, y);
        if (x + width > Config.screenWidth) {
            width = Config.screenWidth - x;
        }
        values[5] = width;
        values[6] = height;


       // The vm is notified only when syncing is on and slot 26 is nonzero.
       if (syncEnabled && values[26] != 0) {
            synchronized (manager.vm) {
                manager.vm.evaluate(values[26], new int[]{values[33], x, y, width, height});
            }
       }
    }

    public void setPosition(int x, int y) {
        values[3] = x;
        values[4] = y;
        // This has to run after slots 3–4 are written, because getAbsoluteX reads them.
        values[7] = getAbsoluteX();
        values[8] = getAbsoluteY();
    }

    /**
     * Unlike setBounds, this does no clamping and no vm notification.
     */
    public void setSize(int width, int height) {
        values[5] = width;
        values[6] = height;
    }

    public void setLimits(int contentWidth, int contentHeight) {
        values[14] = contentWidth;
        values[16] = contentHeight;
    }


    public void setInsets(int top, int bottom, int left, int right) {
        // The slot order is left 9, top 10, right 11, bottom 12, which differs from the parameter
        // order.
        values[10] = top;
        values[9] = left;
        values[11] = right;
        values[12] = bottom;
    }

    /**
     * Example: own x 5, parent x 10 and grandparent x 20 give 35.
     */
    public int getAbsoluteX() {
        int h = values[3];
        Element p = this.parent;
        while (p != null) {
            h += p.values[3];
            p = p.parent;

        }
        return h;

    }

    public int getAbsoluteY() {
        int h = values[4];
        Element p = this.parent;
        while (p != null) {
            h += p.values[4];
            p = p.parent;

        }
        return h;
    }

    public void setClipped(boolean clipped) {
        this.clipped = clipped;
        markDirty();
    }

    /**
     * A Unit flags itself; other elements flag their root, and nothing happens without a Unit
     * ancestor.
     */
    public void markDirty() {
        if (this instanceof Unit) {
            ((Unit) this).pending = true;
        } else {
            Unit root = findRoot();
            if (root != null) {
                root.pending = true;
            }
        }
    }

    public boolean isClipped() {
        return clipped;
    }

    public void removeFromManager() {
        synchronized (manager.vm) {
            // Removes the id only if the vm still finds it, so an element already gone is skipped.
            if (manager.vm.find(values[33]) != null) {
                manager.vm.remove(values[33]);
            }
        }

    }
}
