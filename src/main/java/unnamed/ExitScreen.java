package unnamed;

import javax.microedition.lcdui.Graphics;

public class ExitScreen extends Actor {
    public boolean exitRequested = false;

    public ExitScreen(int kind, int team, int index) {
        super(kind, team, index);
    }

    /**
     * The index comes from the current level's entries for this team. Commands go to the VM of
     * the "game_exit" scene, first 10005 with the screen position, then 10010.
     */
    public static ExitScreen createExitScreen(String name, int screenX, int screenY, int team) {
        ExitScreen exitUnit = new ExitScreen(99, team, GameWorld.currentLevel.tileIds[team]);
        exitUnit.setName(name);
        exitUnit.commandSink = Scene.findByName("game_exit").getVm();
        exitUnit.sendCommand(10005, new int[]{screenX, screenY});
        exitUnit.sendCommand(10010, null);
        return exitUnit;
    }

    @Override
    public void updateEffects() {
        super.updateEffects();
        this.motion.update();
    }

    @Override
    public void drawBody(Graphics g, int originX, int originY) {
        // The body from motion is drawn between the two passes, with true before it and false
        // after.
        draw(g, originX, originY, true);
        this.motion.draw(g, originX, originY);
        draw(g, originX, originY, false);
    }

    /**
     * Never moves.
     */
    @Override
    public boolean canMove() {
        return false;
    }
}
