package unnamed;

/**
 * Objects advanced once per world tick.
 */
public interface Steppable {
}
