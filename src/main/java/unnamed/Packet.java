/*
 * Binary message with a 2-byte type header, built in one of two ways. The int constructors stream
 * typed fields into an in-memory DataOutputStream until finish turns them into the data array. The
 * byte-array constructor copies received bytes, and fields are read back with a cursor starting
 * just after the type. Integers are big-endian throughout, matching readUnsigned and
 * writeUnsigned, and arrays carry a count prefix, 4 bytes for byte arrays and 2 bytes for the
 * rest. openConnection separately opens an HTTP connection, optionally routed through a configured
 * proxy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Packet {
    public short type;
    public byte[] data;
    public boolean closed;
    /**
     * Sequence number written after the type by the sequenced constructor; it stays -1 otherwise,
     * including for packets parsed from bytes, which never read it back into this field.
     */
    public int sequence;
    public boolean pending;
    /**
     * Read cursor into data; each read advances it by the number of bytes consumed.
     */
    private int readPos;
    /**
     * Write-side buffer and stream; they are non-null only between a writing constructor and
     * finish.
     */
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    private static final GameUtil idGenerator;

    static {
        idGenerator = new GameUtil();
    }

    public Packet(int type) {
        this(type, false);
    }

    /**
     * Writes the type as the first two bytes. When withSequence is set, it then writes a sequence
     * number taken from the shared GameUtil counter as the next four. Any IOException raised here
     * is swallowed.
     */
    public Packet(int type, boolean withSequence) {
        this.sequence = -1;
        this.buffer = null;
        this.out = null;
        this.type = ((short) type);
        try {
            this.buffer = new ByteArrayOutputStream();
            this.out = new DataOutputStream(this.buffer);
            this.out.writeShort(type);
            if(withSequence) {
                this.sequence = Packet.idGenerator.nextCounter();
                this.out.writeInt(this.sequence);
            }
        } catch(IOException e) {
        }
    }

    /**
     * Copies the bytes so later changes to the caller's array do not affect this packet, then
     * decodes the type from the first two bytes and places the cursor after it. A sequenced
     * packet's four sequence bytes are not skipped, so the first readInt returns them. Fewer than
     * two bytes make readUnsigned throw ArrayIndexOutOfBoundsException.
     */
    public Packet(byte[] bytes) {
        this.sequence = -1;
        this.buffer = null;
        this.out = null;
        this.data = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.data, 0, bytes.length);
        this.type = ((short) Packet.readUnsigned(this.data, 0, 2));
        this.readPos = 2;
    }

    /**
     * Moves the cursor back to just after the type, so a sequenced packet is read again from its
     * sequence number.
     */
    public void rewind() {
        this.readPos = 2;
    }

    /**
     * Turns the written stream into data and drops the stream, so later write calls find out null.
     * A second call returns at once because buffer is already null. Rewriting the type into the
     * first two bytes repeats what the constructor wrote. Data stays null until this runs, and a
     * built packet's cursor starts at 0, so call rewind before reading it back.
     */
    public void finish() {
        if(this.buffer == null) {
            return;
        }
        try {
            this.out.flush();
            this.data = this.buffer.toByteArray();
            try {
                this.out.close();
            } catch(Exception closeError) {
            }
            this.buffer = null;
            this.out = null;
            Packet.writeUnsigned(this.type, this.data, 0, 2);
            return;
        } catch(Exception e) {
            try {
                this.out.close();
            } catch(Exception closeError) {
            }
            this.buffer = null;
            this.out = null;
            Packet.writeUnsigned(this.type, this.data, 0, 2);
            return;
        } catch(Throwable t) {
            try {
                this.out.close();
            } catch(Exception closeError) {
            }
            throw t;
        }
    }

    /**
     * Only a byte equal to 1 reads as true, and every other value reads as false; this matches the
     * 1 and 0 that DataOutputStream.writeBoolean writes.
     */
    public boolean readBoolean() {
        int pos = this.readPos;
        this.readPos = pos + 1;
        if(this.data[pos] == 1) {
            return true;
        }
        return false;
    }

    public byte readByte() {
        int pos = this.readPos;
        this.readPos = pos + 1;
        return this.data[pos];
    }

    /**
     * Masks with 255, so byte 0xF0 reads as 240 instead of -16.
     */
    public int readUnsignedByte() {
        int pos = this.readPos;
        this.readPos = pos + 1;
        return this.data[pos] & 255;
    }

    /**
     * Advances the cursor first, then decodes the two bytes just passed over. The cast keeps the
     * sign, so bytes FF FE read as -2.
     */
    public short readShort() {
        this.readPos = this.readPos + 2;
        return ((short) Packet.readUnsigned(this.data, this.readPos - 2, 2));
    }

    /**
     * Masking the signed short back to 16 bits turns -2 into 65534.
     */
    public int readUnsignedShort() {
        return this.readShort() & 65535;
    }

    /**
     * Reads four big-endian bytes; the long from readUnsigned is cast to int, so FF FF FF FF
     * becomes -1.
     */
    public int readInt() {
        this.readPos = this.readPos + 4;
        return ((int) Packet.readUnsigned(this.data, this.readPos - 4, 4));
    }

    /**
     * Overwrites the four bytes at the cursor with value in big-endian order without moving the
     * cursor, so a following readInt returns the patched value. It needs data to be filled and
     * four bytes available at the cursor.
     */
    public void patchInt(int value) {
        Packet.writeUnsigned(value, this.data, this.readPos, 4);
    }

    // High bit of the length clear: UTF string; set: 15-bit byte length followed by big-endian chars
    public String readString() {
        DataInputStream in = null;
        try {
            if((this.data[this.readPos] & 128) == 0) {
                in = new DataInputStream(new ByteArrayInputStream(this.data, this.readPos, this.data.length - this.readPos));
                this.readPos = ((int) (((long) this.readPos) + (((long) 2) + Packet.readUnsigned(this.data, this.readPos, 2))));
                return GameUtil.readUtfString(in);
            }
            int length = ((int) (Packet.readUnsigned(this.data, this.readPos, 2) & 32767));
            this.readPos = this.readPos + 2;
            char[] chars = new char[length / 2];
            int i = 0;
            while(i < chars.length) {
                chars[i] = ((char) (((this.data[this.readPos] & 255) << 8) | (this.data[this.readPos + 1] & 255)));
                this.readPos = this.readPos + 2;
                i += 1;
            }
            return new String(chars);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                in.close();
            } catch(Exception closeError) {
            }
        }
    }

    /**
     * The count is an unsigned 2-byte prefix, so at most 65535 elements, and each element then
     * takes one byte.
     */
    public boolean[] readBooleanArray() {
        int count = ((int) Packet.readUnsigned(this.data, this.readPos, 2));
        this.readPos = this.readPos + 2;
        boolean[] result = new boolean[count];
        int i = 0;
        while(i < count) {
            result[i] = this.readBoolean();
            i += 1;
        }
        return result;
    }

    /**
     * Unlike the other arrays, this one has a 4-byte count. The int cast turns a count of 2^31 or
     * more negative, and allocating the array then throws NegativeArraySizeException.
     */
    public byte[] readByteArray() {
        int count = ((int) Packet.readUnsigned(this.data, this.readPos, 4));
        this.readPos = this.readPos + 4;
        byte[] result = new byte[count];
        int i = 0;
        while(i < count) {
            result[i] = this.readByte();
            i += 1;
        }
        return result;
    }

    /**
     * Two-byte count, then two big-endian bytes per element.
     */
    public short[] readShortArray() {
        int count = ((int) Packet.readUnsigned(this.data, this.readPos, 2));
        this.readPos = this.readPos + 2;
        short[] result = new short[count];
        int i = 0;
        while(i < count) {
            result[i] = this.readShort();
            i += 1;
        }
        return result;
    }

    /**
     * Two-byte count, then four big-endian bytes per element.
     */
    public int[] readIntArray() {
        int count = ((int) Packet.readUnsigned(this.data, this.readPos, 2));
        this.readPos = this.readPos + 2;
        int[] result = new int[count];
        int i = 0;
        while(i < count) {
            result[i] = this.readInt();
            i += 1;
        }
        return result;
    }

    /**
     * Two-byte count, then each element in the readString format, so elements written by writeUTF
     * come back through the UTF branch.
     */
    public String[] readStringArray() {
        int count = ((int) Packet.readUnsigned(this.data, this.readPos, 2));
        this.readPos = this.readPos + 2;
        String[] result = new String[count];
        int i = 0;
        while(i < count) {
            result[i] = this.readString();
            i += 1;
        }
        return result;
    }

    public void writeBoolean(boolean value) throws IOException {
        this.out.writeBoolean(value);
    }

    public void writeByte(byte value) throws IOException {
        this.out.writeByte(value);
    }

    public void writeShort(short value) throws IOException {
        this.out.writeShort(value);
    }

    public void writeInt(int value) throws IOException {
        this.out.writeInt(value);
    }

    /**
     * A null value is written as an empty string, which readString returns as "". writeUTF
     * prefixes the encoded byte length and throws UTFDataFormatException when that exceeds 65535
     * bytes.
     */
    public void writeString(String value) throws IOException {
        DataOutputStream stream = this.out;
        if(value == null) {
            value = "";
        }

        stream.writeUTF(value);
    }

    /**
     * Pairs with readBooleanArray. writeShort keeps only the low 16 bits of the length, then each
     * value takes one byte.
     */
    public void writeBooleanArray(boolean[] values) throws IOException {
        this.out.writeShort(values.length);
        int i = 0;
        while(i < values.length) {
            this.out.writeBoolean(values[i]);
            i += 1;
        }
    }

    /**
     * Pairs with readByteArray: a 4-byte count followed by the raw bytes.
     */
    public void writeByteArray(byte[] values) throws IOException {
        this.out.writeInt(values.length);
        int i = 0;
        while(i < values.length) {
            this.out.writeByte(values[i]);
            i += 1;
        }
    }

    /**
     * Pairs with readShortArray: a 2-byte count, then two bytes per value.
     */
    public void writeShortArray(short[] values) throws IOException {
        this.out.writeShort(values.length);
        int i = 0;
        while(i < values.length) {
            this.out.writeShort(values[i]);
            i += 1;
        }
    }

    /**
     * Pairs with readIntArray: a 2-byte count, then four bytes per value.
     */
    public void writeIntArray(int[] values) throws IOException {
        this.out.writeShort(values.length);
        int i = 0;
        while(i < values.length) {
            this.out.writeInt(values[i]);
            i += 1;
        }
    }

    /**
     * Pairs with readStringArray. Elements go straight to writeUTF, without the null-to-empty
     * substitution that writeString does.
     */
    public void writeStringArray(String[] values) throws IOException {
        this.out.writeShort(values.length);
        int i = 0;
        while(i < values.length) {
            this.out.writeUTF(values[i]);
            i += 1;
        }
    }

    /**
     * Folds length bytes into a big-endian unsigned value: bytes 01 02 give (1 << 8) | 2 = 258.
     * With a length of at most 4 the result fits an int's bit pattern, and callers cast it back.
     */
    public static long readUnsigned(byte[] bytes, int offset, int length) {
        long result = 0;
        int i = 0;
        while(i < length) {
            result = (result << 8) | (((long) (bytes[offset + i] & 255)));
            i += 1;
        }
        return result;
    }

    /**
     * Stores the low length bytes of value in big-endian order, filling from the last position
     * backwards: value 258 with length 2 writes 01 then 02. Higher bytes of value are dropped, and
     * the arithmetic shift carries sign bits along for negative values.
     */
    public static void writeUnsigned(int value, byte[] bytes, int offset, int length) {
        length -= 1;
        while(length >= 0) {
            bytes[offset + length] = ((byte) (value & 255));
            value >>= 8;
            length -= 1;
        }
    }

    /**
     * When useProxy is set, the proxy address comes from a system property, or from a built-in
     * default when that property is unset. The first seven characters of the url are taken as the
     * scheme prefix, and the text from there to the next slash is treated as the host and replaced
     * by the proxy address. A url with no slash after position 7 is opened unchanged and without
     * the host header.
     */
    public static HttpConnection openConnection(String url, boolean useProxy) throws IOException {
        String proxy = null;
        if(useProxy) {
            // The handset's gateway (10.0.0.172:80) is replaced by the "sanguo.proxy" setting.
            proxy = System.getProperty("sanguo.proxy");
            if(proxy == null) {
                proxy = "127.0.0.1:80";
            }
        }
        String target = url;
        String host = null;
        // Sends the request to the proxy and passes the original host in X-Online-Host
        if(proxy != null) {
            int slash = url.indexOf('/', 7);
            if(slash >= 0) {
                target = new StringBuffer().append(url.substring(0, 7)).append(proxy).append(url.substring(slash)).toString();
                host = url.substring(7, slash);
            }
        }
        HttpConnection connection = ((HttpConnection) Connector.open(target));
        if(host != null) {
            connection.setRequestProperty("X-Online-Host", host);
        }
        return connection;
    }
}
