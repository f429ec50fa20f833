/*
 * Insertion-ordered map built from three parts: a Hashtable for key lookup, a Hashtable from each
 * key to its position, and two parallel lists holding keys and values in order. Every mutation
 * keeps the lists and the position table aligned and drops the cached array snapshots, which
 * getKeys and getValues rebuild lazily. Mutators and snapshot getters are synchronized; indexOf,
 * keyAt, valueAt, get and size are not.
 */
package unnamed;

import java.util.Hashtable;

public class OrderedMap {
    private Hashtable values;
    private Hashtable indices;
    private ObjectList keys;
    private ObjectList orderedValues;
    /**
     * Cached copies handed out by getKeys and getValues; null means stale. Until the next mutation
     * every caller of those getters receives the same array.
     */
    private Object[] keyArr;
    private Object[] valueArr;

    public OrderedMap() {
        this.values = new Hashtable();
        this.indices = new Hashtable();
        this.keys = new ObjectList(this);
        this.orderedValues = new ObjectList(this);
    }

    public synchronized void clear() {
        this.values.clear();
        this.indices.clear();
        this.keys.removeAllElements();
        this.orderedValues.removeAllElements();
        this.keyArr = null;
        this.valueArr = null;
    }

    /**
     * Removing first means re-putting an existing key moves it to the end instead of updating in
     * place: with keys [a, b, c], put(a, x) gives [b, c, a]. A null key or value makes Hashtable
     * throw NullPointerException.
     */
    public synchronized void put(Object key, Object value) {
        this.remove(key);
        this.keys.addElement(key);
        this.orderedValues.addElement(value);
        this.indices.put(key, new Integer(this.keys.size() - 1));
        this.values.put(key, value);
        this.keyArr = null;
        this.valueArr = null;
    }

    /**
     * Deleting an entry moves every later entry down one place in both lists, so each later key's
     * stored index must be rewritten; with keys [a, b, c], removing b changes c's index from 2 to
     * 1. An absent key changes nothing but still clears the snapshot caches.
     */
    public synchronized void remove(Object key) {
        Integer index = (Integer) this.indices.get(key);
        if(index != null) {
            this.keys.removeElementAt(index.intValue());
            this.orderedValues.removeElementAt(index.intValue());
            this.values.remove(key);
            this.indices.remove(key);
            // Shift the stored indices of the entries after the removed one
            int i = index.intValue();
            while(i < this.keys.size()) {
                this.indices.put(this.keys.elementAt(i), new Integer(i));
                i += 1;
            }
        }
        this.keyArr = null;
        this.valueArr = null;
    }

    /**
     * Returns the key's position in insertion order, or -1 when the key is absent.
     */
    public int indexOf(Object key) {
        Integer index = (Integer) this.indices.get(key);
        int result;
        if(index != null) {
            result = index.intValue();
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Valid positions run from 0 to size() - 1; any other index makes the Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public Object keyAt(int index) {
        return this.keys.elementAt(index);
    }

    public Object valueAt(int index) {
        return this.orderedValues.elementAt(index);
    }

    public int size() {
        return this.keys.size();
    }

    public Object get(Object key) {
        return this.values.get(key);
    }

    /**
     * Builds the array only when a mutation has cleared the cache; otherwise it returns the same
     * array as the last call, so changes a caller makes to it are seen by later callers.
     */
    public synchronized Object[] getKeys() {
        if(this.keyArr == null) {
            this.keyArr = this.keys.snapshot();
        }
        return this.keyArr;
    }

    public synchronized Object[] getValues() {
        if(this.valueArr == null) {
            this.valueArr = this.orderedValues.snapshot();
        }
        return this.valueArr;
    }
}
