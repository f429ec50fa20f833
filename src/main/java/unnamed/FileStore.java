/*
 * Adapts RecordCache to record-store calls: each operation here forwards straight to a GameUtil
 * helper, and whole-record reads and writes use GameUtil's tagged load and save with tag 0.
 */
package unnamed;

public class FileStore extends RecordCache {
    public FileStore(byte slotCount, int maxSlotSize, String baseName, boolean trackUsage) {
        super(slotCount, maxSlotSize, baseName, trackUsage);
    }

    /**
     * Opening and flushing do nothing, because every other method goes straight to GameUtil and
     * keeps no state of its own.
     */
    public void openStore() {
    }

    public void flushStore() {
    }

    public void removeRecord(String name, int recordId) {
        GameUtil.deleteRecord(name, recordId);
    }

    public void clearRecord(String name) {
        GameUtil.deleteRecordStore(name);
    }

    public byte[] readSlot(String name, int recordId) {
        return GameUtil.getRecord(name, recordId);
    }

    public int appendRecord(String name, byte[] data) {
        return GameUtil.addRecord(name, data);
    }

    public byte[] readRecord(String name) {
        return GameUtil.loadTagged(name, (byte)0);
    }

    public void writeRecord(String name, byte[] data) {
        GameUtil.saveTagged(name, data, (byte)0);
    }
}
