/*
 * Vector whose snapshot copies exactly elementCount live elements into a new array under the
 * vector's own lock, so the copy is consistent.
 */
package unnamed;

import java.util.Vector;

public class ObjectList extends Vector {
    private final OrderedMap owner;

    public ObjectList(OrderedMap owner) {
        super();
        this.owner = owner;
        return;
    }

    public synchronized Object[] snapshot() {
        Object[] copy = new Object[this.elementCount];
        System.arraycopy(this.elementData, 0, copy, 0, this.elementCount);
        return copy;
    }
}
