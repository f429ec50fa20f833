package unnamed;

/**
 * Elements that draw themselves natively.
 */
public interface Paintable {
    void draw();
}
