package unnamed;

/**
 * Objects drawn by the world or the HUD.
 */
public interface Renderable {
}
