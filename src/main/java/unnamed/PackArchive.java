/*
 * Parses an in-memory archive of named byte blobs: a name, a version, a count, the entry names,
 * then each entry's length-prefixed bytes in the same order. Names are indexed with a leading
 * slash, so getEntry("/a.png") finds an entry stored as "a.png", and any unknown path gives null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PackArchive {
    public String name;
    public int version;
    public String[] entryNames;
    public byte[][] entryData;
    public Hashtable entryIndex;

    public PackArchive() {
        this.name = "";
        this.entryNames = new String[0];
        this.entryData = new byte[0][];
        this.entryIndex = new Hashtable();
    }

    public PackArchive(byte[] data) throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        this.name = GameUtil.readLongString(stream);
        this.version = stream.readInt();
        // The count is a signed short; a repeated name makes the later entry's index replace the
        // earlier one in the table.
        short count = stream.readShort();
        this.entryNames = new String[count];
        this.entryIndex = new Hashtable();

        int i;
        for(i = 0; i < count; ++i) {
            this.entryNames[i] = GameUtil.readLongString(stream);
            // entries are looked up by their path with a leading slash
            this.entryIndex.put((new StringBuffer()).append("/").append(this.entryNames[i]).toString(), new Integer(i));
        }

        this.entryData = new byte[count][];

        for(i = 0; i < count; ++i) {
            int size = stream.readInt();
            byte[] entry = new byte[size];
            stream.readFully(entry);
            this.entryData[i] = entry;
        }

    }

    public byte[] getEntry(String path) {
        Integer index = (Integer)this.entryIndex.get(path);
        return index == null ? null : this.entryData[index.intValue()];
    }
}
