package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Records keyed by an int id for the game_world script. Each record is a byte buffer kept in the
 * record store "rec" plus its id: it is read on first lookup and written back by flush. Positions
 * are slot + offset; setByte and write append, getByte reads on from the start. Also the vibrate
 * and channel hooks the world calls.
 */
public class InputManager {
    private static Hashtable records = new Hashtable();
    private static Channel channel;
    private int id;
    private byte[] data = new byte[0];
    private int readPos;
    private boolean dirty;

    public static void vibrate(int ms) {
        if (NetTask.display != null) {
            NetTask.display.vibrate(ms);
        }
    }

    /**
     * Once a world tick: changed records are written back.
     */
    public static void poll() {
        flush();
    }

    public static void setChannel(Channel channel) {
        InputManager.channel = channel;
    }

    /**
     * Keeps an actor's count and id in record -1.
     */
    public static void saveState(int count, int actorId) {
        byte[] state = new byte[8];
        Packet.writeUnsigned(count, state, 0, 4);
        Packet.writeUnsigned(actorId, state, 4, 4);
        storeRecord(-1, state);
    }

    public static void writeRecord(int recordId, int slot, int offset, int length, byte[] data) {
        InputManager record = lookup(recordId, true);
        record.ensure(slot + offset + length);
        System.arraycopy(data, 0, record.data, slot + offset, length);
    }

    public static void clearRecord(int recordId, int slot, int offset, int length) {
        InputManager record = lookup(recordId, true);
        record.ensure(slot + offset + length);
        for (int i = 0; i < length; i++) {
            record.data[slot + offset + i] = 0;
        }
    }

    public static void setRecordEntry(int recordId, int slot, int value) {
        InputManager record = lookup(recordId, true);
        record.ensure(slot + 1);
        record.data[slot] = (byte) value;
    }

    public static void storeRecord(int recordId, byte[] data) {
        InputManager record = lookup(recordId, true);
        record.data = new byte[data.length];
        System.arraycopy(data, 0, record.data, 0, data.length);
        record.dirty = true;
    }

    /**
     * Cuts length bytes at offset out of the record.
     */
    public static void deleteRecord(int recordId, int offset, int length) {
        InputManager record = lookup(recordId, false);
        if (record != null) {
            byte[] rest = new byte[record.data.length - length];
            System.arraycopy(record.data, 0, rest, 0, offset);
            System.arraycopy(record.data, offset + length, rest, offset, rest.length - offset);
            record.data = rest;
            record.dirty = true;
        }
    }

    /**
     * The record's text (UTF-8) up to the first delimiter, or null when there is no record.
     */
    public static String readString(int recordId, String delimiter) {
        InputManager record = lookup(recordId, false);
        if (record == null) {
            return null;
        }
        String text;
        try {
            text = new String(record.data, "UTF-8");
        } catch (Exception e) {
            text = new String(record.data);
        }
        int end = text.indexOf(delimiter);
        return end < 0 ? text : text.substring(0, end);
    }

    /**
     * Returns null when the record is neither loaded nor stored and create is false.
     */
    public static InputManager lookup(int recordId, boolean create) {
        InputManager record = (InputManager) records.get(new Integer(recordId));
        if (record == null) {
            byte[] stored = GameUtil.loadTagged("rec" + recordId, (byte) 0);
            if (stored == null && !create) {
                return null;
            }
            record = new InputManager();
            record.id = recordId;
            if (stored != null) {
                record.data = stored;
            }
            records.put(new Integer(recordId), record);
        }
        return record;
    }

    public static void flush() {
        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            InputManager record = (InputManager) e.nextElement();
            if (record.dirty) {
                GameUtil.saveTagged("rec" + record.id, record.data, (byte) 0);
                record.dirty = false;
            }
        }
    }

    public void setByte(byte value) {
        ensure(data.length + 1);
        data[data.length - 1] = value;
    }

    /**
     * The next byte (0..255), or -1 past the end.
     */
    public int getByte() {
        return readPos < data.length ? data[readPos++] & 255 : -1;
    }

    public void write(int[] values) {
        int start = data.length;
        ensure(start + values.length);
        for (int i = 0; i < values.length; i++) {
            data[start + i] = (byte) values[i];
        }
    }

    private void ensure(int size) {
        if (data.length < size) {
            byte[] grown = new byte[size];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        dirty = true;
    }
}
