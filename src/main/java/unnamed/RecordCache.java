/*
 * Keeps a key-to-record index over a fixed number of numbered record stores (slots), each allowed
 * up to maxSize bytes, and persists that index in a separate info record. Subclasses supply the
 * storage primitives: whole-record reads and writes, per-slot append, read, remove and clear, plus
 * open and flush. loadIndex must run first to rebuild entries and the per-slot counters. put
 * places data by first fit or by evicting a slot, get reads it back or falls back to
 * Engine.bundle, and save writes the index only after put has marked it dirty. put, get, save,
 * loadIndex and deleteAll are synchronized; keys, getFlags, markStale, contains and reload are
 * not.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class RecordCache {

    /**
     * Maps each key to its CacheEntry: slot, offset within that slot, caller value and stale flag.
     */
    private Hashtable entries;
    public String[] recordNames;
    private String infoName;
    private byte slotCount;
    private int maxSize;
    /**
     * Bytes counted against maxSize for each slot; findSlot decides where new data fits from this.
     */
    private int[] slotUsed;
    /**
     * Raised together with slotUsed on every put but lowered by the length of each replaced
     * record; slotUsed minus this is what pickEvictSlot ranks.
     */
    private int[] slotWasted;
    /**
     * When set, replacing a key also removes the old record and frees its length from slotUsed;
     * otherwise those bytes stay counted.
     */
    private boolean trackSlots;
    private boolean dirty;

    public RecordCache(byte approxSlotCount, int maxSlotSize, String baseName, boolean trackUsage) {
        slotCount = approxSlotCount;
        maxSize = maxSlotSize;
        trackSlots = trackUsage;
        dirty = false;
        entries = new Hashtable();
        recordNames = new String[approxSlotCount];
        infoName = new StringBuffer().append(baseName).append("info").toString();
        slotUsed = new int[approxSlotCount];
        slotWasted = new int[approxSlotCount];

        // Slot names are baseName plus a 1-based index zero-padded to the digit count of
        // slotCount. For example, 12 slots on base "img" give img01 to img12, since "00001" keeps
        // its last 2 characters.
        int digits = String.valueOf(approxSlotCount).length();
        for (int i = 0; i < approxSlotCount; i++) {
            recordNames[i] = baseName;
            slotUsed[i] = 0;
            slotWasted[i] = 0;
            String padded = new StringBuffer().append("0000").append(i + 1).toString();
            StringBuffer sb = new StringBuffer();
            recordNames[i] = sb.append(recordNames[i]).append(padded.substring(padded.length() - digits)).toString();
        }
    }

    /**
     * Deletes the info record and every slot store; the in-memory entries and counters are left
     * unchanged.
     */
    public synchronized void deleteAll() {
        GameUtil.deleteRecordStore(infoName);
        for (int i = 0; i < slotCount; i++) {
            GameUtil.deleteRecordStore(recordNames[i]);
        }
    }

    /**
     * Returns true only when the saved index came from another Engine.getVersion() and its stores
     * were deleted. A missing, malformed or current index returns false. Entries and counters are
     * reset first, so a read error leaves an empty or partly read index.
     */
    public synchronized boolean loadIndex() {
        boolean ok = false;
        entries.clear();
        for (int i = 0; i < slotCount; i++) {
            slotUsed[i] = 0;
            slotWasted[i] = 0;
        }
        openStore();
        byte[] data = readRecord(infoName);
        if (data != null) {
            int declaredLen = (int) Packet.readUnsigned(data, 0, 4);

            // The first 4 bytes hold the whole record length including themselves, as save writes
            // it. A mismatch, such as a truncated write, discards all stores.
            if(declaredLen != data.length){
                deleteAll();
            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream(data, 4, data.length - 4);
                DataInputStream dis = new DataInputStream(bis);
                try {
                    String savedVersion = GameUtil.readUtfString(dis);
                    if (!Engine.getVersion().equals(savedVersion)) {
                        GameUtil.deleteRecordStore(infoName);
                        for (int i = 0; i < slotCount; i++) {
                            GameUtil.deleteRecordStore(recordNames[i]);
                        }
                        ok = true;
                    } else {
                        for (int i = 0; i < slotCount; i++) {
                            slotUsed[i] = dis.readInt();
                            slotWasted[i] = dis.readInt();
                        }
                        // Entries follow the per-slot counters in the order save writes them: key,
                        // slot byte, offset, value.
                        int count = dis.readInt();
                        for (int i = 0; i < count; i++) {
                            CacheEntry entry = new CacheEntry();
                            entry.key = GameUtil.readUtfString(dis);
                            entry.slot = dis.readByte();
                            entry.offset = dis.readInt();
                            entry.value = dis.readInt();
                            entries.put(entry.key, entry);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try { if (dis != null) dis.close(); } catch (Exception ignored) { }
                }
            }
        }
        dirty = false;
        return ok;
    }

    /**
     * Writes version, counters, entry count and entries, then prefixes the 4-byte total length;
     * for example, a 96-byte body gives a 100-byte record starting with 100. forceFlush also calls
     * flushStore. Exceptions while writing are caught here and not reported.
     */
    public synchronized void save(boolean forceFlush) {
        if (!dirty) return;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(Engine.getVersion());
            for (int i = 0; i < slotCount; i++) {
                dos.writeInt(slotUsed[i]);
                dos.writeInt(slotWasted[i]);
            }
            dos.writeInt(entries.size());

            Enumeration entryValues = entries.elements();

            while (entryValues.hasMoreElements()) {
                CacheEntry entry = (CacheEntry) entryValues.nextElement();
                dos.writeUTF(entry.key);
                dos.writeByte(entry.slot);
                dos.writeInt(entry.offset);
                dos.writeInt(entry.value);
            }
            byte[] saveData = bos.toByteArray();
            // add file length header
            byte[] withHr = new byte[saveData.length+4];
            System.arraycopy(saveData, 0, withHr, 4, saveData.length);
            Packet.writeUnsigned(withHr.length, withHr,0,4);
            writeRecord(infoName, withHr);
            if (forceFlush) flushStore();
        } catch (Exception ignored) {
        } finally {
            try { if (dos != null) dos.close(); } catch (Exception ignored) { }
        }
        dirty = false;
    }

    /**
     * Data larger than maxSize is ignored, with no change to the index. Otherwise the key takes
     * the first slot with room or, failing that, the slot pickEvictSlot chooses, whose store is
     * cleared and whose entries are all dropped first.
     */
    public synchronized void put(String key, byte[] data, int value) {
        if (data.length > maxSize) return;

        CacheEntry entry = (CacheEntry) entries.get(key);
        if (entry != null) {
            // the counters give back the length of the record being replaced, read from its slot
            byte[] old = readSlot(recordNames[entry.slot], entry.offset);
            int oldLength = old != null ? old.length : 0;
            slotWasted[entry.slot] -= oldLength;

            if (trackSlots) {
                slotUsed[entry.slot] -= oldLength;
                removeRecord(recordNames[entry.slot], entry.offset);
            }
        } else {
            entry = new CacheEntry();
            entry.key = key;
        }
        // The stale flag is reset because fresh data is being stored for the key.
        entry.slot = findSlot(data.length);
        entry.value = value;
        entry.stale = false;
        if (entry.slot < 0) {
            entry.slot = pickEvictSlot();
            clearRecord(recordNames[entry.slot]);
            evictSlot(entry.slot);
        }
        slotUsed[entry.slot] += data.length;
        slotWasted[entry.slot] += data.length;
        entry.offset = appendRecord(recordNames[entry.slot], data);
        if (entry.offset >= 0) {
            entries.put(key, entry);
        } else {
            entries.remove(key);
        }
        dirty = true;
    }

    /**
     * Stale or unknown keys, and slot reads returning null, fall back to the copy in
     * Engine.bundle, which indexes its entries with a leading slash.
     */
    public synchronized byte[] get(String key) {
        byte[] data = null;
        CacheEntry entry = (CacheEntry) entries.get(key);
        if (entry != null) {
            if (!entry.stale) {
                data = readSlot(recordNames[entry.slot], entry.offset);
            }
        }
        if (data == null) {
            data = Engine.bundle.getEntry("/" + key);
        }
        return data;
    }

    public Vector keys() {
        Vector result = new Vector();
        Enumeration keysEnum = entries.keys();
        while (keysEnum.hasMoreElements()) {
            result.addElement((String) keysEnum.nextElement());
        }
        return result;
    }

    public int getFlags(String key) {
        CacheEntry entry = (CacheEntry) entries.get(key);
        return entry != null ? entry.value : 0;
    }

    /**
     * Keeps the entry and its value, but get skips the slot read until the key is put again.
     */
    public void markStale(String key) {
        CacheEntry entry = (CacheEntry) entries.get(key);
        if (entry != null) {
            entry.stale = true;
        }
    }

    public boolean contains(String key) {
        return entries.get(key) != null;
    }

    /**
     * First fit, returning the lowest slot with room or -1 when none fits. For example, maxSize
     * 1000, slotUsed {950, 200} and 100 bytes gives slot 1.
     */
    private byte findSlot(int dataSize) {
        byte found = -1;
        for (int i = 0; i < slotCount; i++) {
            if (slotUsed[i] + dataSize <= maxSize) {
                found = (byte) i;
                return found;
            }
        }
        return found;
    }

    /**
     * Picks the slot with the largest slotUsed minus slotWasted; for example, {900-600, 800-800}
     * gives slot 0. Ties keep the lower slot, and slot 0 is returned when no difference is
     * positive.
     */
    private byte pickEvictSlot() {
        byte best = 0;
        int bestWaste = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slotUsed[i] - slotWasted[i] > bestWaste) {
                bestWaste = slotUsed[i] - slotWasted[i];
                best = (byte) i;
            }
        }
        return best;
    }

    /**
     * Copies every entry not in the slot into a new table, then zeroes that slot's counters;
     * clearing the store itself is left to the caller.
     */
    private void evictSlot(int slotIndex) {
        Hashtable newEntries = new Hashtable();
        Enumeration entryValues = entries.elements();
        while (entryValues.hasMoreElements()) {
            CacheEntry entry = (CacheEntry) entryValues.nextElement();
            if (entry.slot != slotIndex) {
                newEntries.put(entry.key, entry);
            }
        }
        entries = newEntries;
        slotUsed[slotIndex] = 0;
        slotWasted[slotIndex] = 0;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Deletes every store, then loadIndex rebuilds the index from whatever readRecord returns
     * afterwards.
     */
    public void reload() {
        GameUtil.deleteRecordStore(infoName);
        for (int i = 0; i < slotCount; i++) {
            GameUtil.deleteRecordStore(recordNames[i]);
        }
        loadIndex();
    }

    /**
     * loadIndex treats a null result as having no saved index.
     */
    public abstract byte[] readRecord(String name);

    public abstract void writeRecord(String name, byte[] data);

    public abstract byte[] readSlot(String name, int offset);

    /**
     * The returned offset is stored in the entry; a negative value makes put drop the key from the
     * index.
     */
    public abstract int appendRecord(String name, byte[] data);

    public abstract void removeRecord(String name, int offset);

    public abstract void clearRecord(String name);

    public abstract void openStore();

    public abstract void flushStore();
}
