package unnamed;

/**
 * SKELETON: engine-wide state and the loaders reached through Engine.engine / loader / reader / commands.
 */
public class Engine {
    public static int screenWidth;
    public static int screenHeight;
    public static int tickCounter;
    public static boolean redrawNeeded;
    public static int speedScale;
    public static int speed;
    public static int effectDelay;
    public static int effectLifetime;
    public static int maxProbeSteps;
    public static int probeStep;
    public static int turnRadius;
    public static int frameThreshold;
    public static int drawCalls;
    public static int[] cheatCodes;
    public static int cheatIndex;
    public static boolean debugModel;
    public static int normalInterval;
    public static int fastInterval;
    public static int leashRange;
    public static int idleTimeout;
    public static int idleThreshold;
    public static int moveThreshold;
    public static int loadMode;
    public static ParticleEmitter activeEmitter;
    public static PackArchive assets;
    public static PackArchive bundle;
    public static Engine engine;
    public static Engine loader;
    public static Engine reader;
    public static Engine commands;

    public ResourceLoader resourceLoader;
    public Packet packet;

    public static String getVersion() {
        return null;
    }

    public SpriteSheet loadSprite(String name, boolean flag) {
        return null;
    }

    public void requestLoad(String name) {
    }

    public void handleCommand(Packet p) {
    }

    public void setAutoMode(boolean on) {
    }
}
