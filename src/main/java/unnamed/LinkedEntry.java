package unnamed;

/**
 * Node of a singly linked list through next. index starts at -1 and active starts false.
 */
public class LinkedEntry {

    public int id;
    public int index = -1;
    public byte kind;
    public boolean active = false;
    public int offset;
    public LinkedEntry next;
    public short originX;
    public short originY;
    public short width;
    public short height;
    public byte flags;
    public int startTick;
    public int endTick;
    public int timer;
    public byte level;
    public int priority;
    public Object payload;
    public Object extra;

    public LinkedEntry(int id, byte kind) {
        this.id = id;
        this.kind = kind;
    }

}
