package unnamed;

/**
 * This is a plain holder whose public fields are set directly by callers.
 */
public class SpriteInfo {

    public String name;
    public byte kind;
    public int start;
    public int length;
    public boolean visible;
}
