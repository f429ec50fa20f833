/*
 * Wraps an Actor around an animation named by a file number with the suffix ".ctn", and drives it
 * by numbered commands to a script channel. create binds the item to the first scene named
 * "game_npc" and sends 10005; loadFile and the first drawBody send 10010. getSize and canMove both
 * read the animation under the current fileName.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FileItem extends Actor {
    /**
     * Set by create or loadFile, e.g. file number 7 gives "7.ctn"; while it is null, getSize
     * returns 0 and canMove returns false.
     */
    private String fileName;
    public int fileNumber;
    public boolean flagged;
    public boolean initialized;

    public FileItem(int itemType, int weight, int unused) {
        super(itemType, weight, unused);
        this.fileNumber = -2;
        this.flagged = false;
        this.initialized = false;
    }
    
    public static FileItem create(byte slot, int weight, int unused, int fileNumber) {
        FileItem item = new FileItem(slot, weight, unused);
        // Every later sendCommand from this item goes to the channel of the first registered scene
        // named "game_npc".
        item.commandSink = Scene.findByName("game_npc").getVm();
        item.sendCommand(10005, new Integer(unused));
        // Only the name is set here; the fileNumber field keeps -2 until setFileNumber is called.
        item.fileName = String.valueOf(fileNumber) + ".ctn";
        return item;
    }
    
    public void loadFile(int fileNumber) {
        fileName = String.valueOf(fileNumber) + ".ctn";
        sendCommand(10010, null);
    }
    
    public void setActive(boolean active) {
        super.setActive(active);
        // Command 10100 is sent only when this item is the current selection target.
        if (GameWorld.selection.target == this) {
            sendCommand(10100, new Integer(1));
        }
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public void reload(int fileNumber) {
        loadFile(fileNumber);
    }
    
    public void setFileNumber(int fileNumber) {
        this.fileNumber = fileNumber;
    }
    
    public int getFileNumber() {
        return fileNumber;
    }
    
    public int getSize() {
        if (fileName != null) {
            return getAnimation(fileName).getFrameCount();
        }
        return 0;
    }
    
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    
    public void drawBody(Graphics g, int offX, int offY) {
        // The first draw sends 10010 once, so the load command reaches the channel even if
        // loadFile was never called.
        if (!initialized) {
            sendCommand(10010, null);
            initialized = true;
        }
        // The body is drawn in two passes with the motion layer between them.
        draw(g, offX, offY, true);
        motion.draw(g, offX, offY);
        draw(g, offX, offY, false);
    }
    
    public void updateEffects() {
        super.updateEffects();
        this.motion.update();
    }

    public boolean canMove() {
        if (fileName != null) {
            return hasAnimation(fileName);
        }
        return false;
    }
}
