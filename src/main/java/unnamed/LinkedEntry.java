package unnamed;

/**
 * An entry of the HUD (GameBoard) or of one of its templates. An instance keeps its template
 * entry in template and the template's id in templateId, which starts at -1; active starts false.
 * Most kinds keep x and y in width and height, the size in originX and originY, the layer in
 * offset, the anchor in level, the sheet or colour in timer and the frame in priority.
 */
public class LinkedEntry {

    public int id;
    public int templateId = -1;
    public byte kind;
    public boolean active = false;
    public int offset;
    public LinkedEntry template;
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
