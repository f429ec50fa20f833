package unnamed;

/**
 * SKELETON: int-keyed records kept in RMS, plus vibrate / poll / channel.
 */
public class InputManager {
    public static void vibrate(int ms) {
    }

    public static void poll() {
    }

    public static void setChannel(Channel channel) {
    }

    public static void saveState(int a, int b) {
    }

    public static void writeRecord(int recordId, int slot, int offset, int length, byte[] data) {
    }

    public static void clearRecord(int recordId, int slot, int offset, int length) {
    }

    public static void setRecordEntry(int recordId, int slot, int value) {
    }

    public static void storeRecord(int recordId, byte[] data) {
    }

    public static void deleteRecord(int recordId, int offset, int length) {
    }

    public static String readString(int recordId, String delimiter) {
        return null;
    }

    public static InputManager lookup(int recordId, boolean create) {
        return null;
    }

    public static void flush() {
    }

    public void setByte(byte value) {
    }

    public int getByte() {
        return 0;
    }

    public void write(int[] data) {
    }
}
