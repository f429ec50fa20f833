package unnamed;

/**
 * The world that holds the actors.
 */
public interface GameHost {
}
