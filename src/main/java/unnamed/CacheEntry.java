/*
 * Mutable holder of a key, slot, offset, value and stale flag, without behaviour.
 */
package unnamed;

public class CacheEntry {

    public String key;
    public byte slot;
    public int offset;
    public int value;
    public boolean stale;
}
