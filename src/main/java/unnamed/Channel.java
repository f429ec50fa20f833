package unnamed;

import java.util.Hashtable;

/**
 * SKELETON: the script VM of a scene.
 */
public class Channel {
    public static Hashtable registry = new Hashtable();
    public String[] dependencies;
    public boolean screen;

    public Channel(Scene owner) {
    }

    public void loadSource(byte[] data) {
    }

    public void loadCode(byte[] data) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void fire(int event) {
    }

    public int invoke(String name, int[] args) {
        return 0;
    }

    public int evaluate(int index, int[] args) {
        return 0;
    }

    public int toIndex(Object o) {
        return 0;
    }

    public int toId(int handle) {
        return handle;
    }

    public Object find(int handle) {
        return null;
    }

    public void remove(int handle) {
    }

    public void onComplete(int ok) {
    }
}
