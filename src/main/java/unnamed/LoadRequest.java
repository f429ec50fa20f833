/*
 * Holds one ResourceLoader job: its kind, id, inputs, loaded output, completion flag and optional
 * callback target.
 */
package unnamed;

public class LoadRequest {
    public byte type;
    public boolean done;
    public int id;
    public String name;
    public byte[] data;
    public SpriteSheet result;
    public Object callback;
    public int param;
    private final ResourceLoader owner;

    public LoadRequest(ResourceLoader loader) {
        this.owner = loader;
    }
}
