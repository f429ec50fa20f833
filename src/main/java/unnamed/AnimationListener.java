package unnamed;

/**
 * Told when an animation ends.
 */
public interface AnimationListener {
    void onEvent(int eventId, int uid);
}
