package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Class used to store sprites in a specific format.
 *
 */
public class SpriteSet {

    private SpriteSheet[] frames;
    private int[] frameOps;
    private short[] frameStart;
    private byte[] frameCount;
    private int[] cellOps;
    private short[] cellStart;
    private byte[] cellCount;
    private String[] names;
    private boolean ready;
    private int[][] boundsCache = null;
    private byte format;
    
    /**
     * Constructor
     *
     * @param setFrames SpriteSheets
     *
     * @param data raw sprite data
     */
    public SpriteSet(SpriteSheet[] setFrames, byte[] data) {
        frames = setFrames;
        
        try {
            // The top two bits of the first byte pick the op layout; the stream is then read from
            // byte 0, so those bits are also the top of the frame-count short.
            format = (byte) ((data[0] >> 6) & 3);
            read(new DataInputStream(new ByteArrayInputStream(data)));
            
            // The bounds cache is built here only when sheets were supplied; otherwise setFrame
            // builds it once every slot is filled.
            if (ready) {
                initBoundsCache();
            }
        } catch (Exception ex) {
            // Bad data is only printed, leaving fields read so far in place and ready false if
            // reading stopped early.
            ex.printStackTrace();
        }
    }

    /**
     * Get names that are still missing from SpriteSheet
     *
     * @return names without a SpriteSheet
     */
    public String[] getMissingNames() {
        // Frames is indexed by name position, so it must be at least as long as names.
        Vector v = new Vector();
        
        for (int i = 0; i < names.length; i++) {
            if (frames[i] == null) {
                v.addElement(names[i]);
            }
        }
        
        String[] missing = new String[v.size()];
        v.copyInto(missing);
        
        return missing;
    }

    /**
     * Gets SpriteSet names
     *
     * @return frames names
     */
    public String[] getNames() {
        return names;
    }

    /**
     * Set one of the missing SpriteSheets
     *
     * @param name name to be set
     *
     * @param frame SpriteSheet
     */
    public void setFrame(String name, SpriteSheet frame) {
        // Only the first matching name whose slot is still empty is filled, so a duplicated name
        // needs one call per slot; an unknown name sets nothing.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                if (frames[i] == null) {
                    frames[i] = frame;
                    break;
                }
            }
        }
        
        // Ready is set only once no slot is null; the cache is then recreated, dropping earlier
        // entries.
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == null) {
                return;
            }
        }
        
        ready = true;
        initBoundsCache();
    }

    /**
     * Checks if all SpriteSheets are set
     *
     * @return true if all SpriteSheets are set
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * One lazily filled slot per cell, used by getCellBounds.
     */
    private void initBoundsCache() {
        boundsCache = new int[getCellCount()][];
    }

    /**
     * Reads a static byte array to initialize a {@link SpriteSet}
     *
     * @param in stream with data read
     *
     * @throws IOException
     */
    private void read(DataInputStream in) throws IOException {
        //frames
        frameStart = new short[in.readShort() & 16383];
        // The frame count is the low 14 bits of the first short, at most 16383.
        frameCount = new byte[frameStart.length];
        frameOps = readOps(in, frameStart, frameCount);
        
        //cells
        cellStart = new short[in.readByte() & 255];
        // The cell count is one unsigned byte, at most 255.
        cellCount = new byte[cellStart.length];
        cellOps = readOps(in, cellStart, cellCount);
        
        //names
        names = readStrings(in, true);
        
        // Supplied sheets count as resolved; otherwise each name gets an empty slot to be filled
        // through setFrame, and a set that names none has nothing to wait for.
        if (frames == null) {
            frames = new SpriteSheet[names.length];
            ready = names.length == 0;
        } else {
            ready = true;
        }

    }

    /**
     * The count is an unsigned byte (up to 255) when useByte is set, else an unsigned short (up to
     * 65535).
     */
    private String[] readStrings(DataInputStream in, boolean useByte) throws IOException {
        int count;
        
        if (useByte) {
            count = in.readByte() & 255;
        } else {
            count = in.readShort() & 65535;
        }
        
        String[] arr = new String[count];
        
        for (int i = 0; i < arr.length; i++) {
            arr[i] = GameUtil.readLongString(in);
        }
        
        return arr;
    }

    /**
     * Read each sprite array to an instance
     *
     * @param in stream with data read
     *
     * @throws IOException
     */
    private int[] readOps(DataInputStream in, short[] start, byte[] count) throws IOException {
        // Each entry is one unsigned byte count followed by that many ints, flattened into one
        // array. Counts 2, 0, 3 give starts 0, 2, 2 and a total of 5. Starts are shorts, so they
        // hold only while the running total stays at most 32767.
        int length = start.length;
        int[][] ops = new int[length][];
        int total = 0;
        
        for (int i = 0; i < length; i++) {
            int opCount = in.readByte() & 255;
            
            start[i] = (short) total;
            // This is stored as a signed byte and read back with & 255, giving 0..255.
            count[i] = (byte) opCount;
            
            ops[i] = new int[opCount];
            
            for (int j = 0; j < ops[i].length; j++) {
                ops[i][j] = in.readInt();
            }
            
            total += ops[i].length;
        }
        
        int[] opsArr = new int[total];
        
        for (int i = 0, pos = 0; i < length; i++) {
            System.arraycopy(ops[i], 0, opsArr, pos, ops[i].length);
            pos += ops[i].length;
        }
        
        return opsArr;
    }

    /**
     * Draws a frame to a specified position
     *
     * @param frame index of frame
     * @param xOffset x offset
     * @param yOffset y offset
     */
    public void drawFrame(Graphics g, int frame, int xOffset, int yOffset) {
        int i = frameStart[frame];
        int n = i + (frameCount[frame] & 255);
        
        while (i < n) {
            int op = frameOps[i];
            int id;
            int frm;
            int tra;
            int gap_x;
            int gap_y;
            
            if (format == 0) {
                // Format 0 uses all 32 bits: sheet 3, frame 8, transform 3, and x and y 9 bits
                // each, signed -256..255 (raw 510 becomes -2).
                id = (op >> 29) & 7;
                frm = (op >> 21) & 255;
                tra = (op >> 18) & 7;
                gap_x = (op >> 9) & 511;
                gap_x = gap_x > 255 ? gap_x - 512 : gap_x;
                gap_y = (op) & 511;
                gap_y = gap_y > 255 ? gap_y - 512 : gap_y;
            } else {
                if (format == 1) {
                    // Format 1 uses sheet 5, frame 8, transform 3, and x and y 8 bits each, signed
                    // -128..127.
                    id = (op >> 27) & 31;
                    frm = (op >> 19) & 255;
                    tra = (op >> 16) & 7;
                    gap_x = (op >> 8) & 255;
                    gap_x = gap_x > 127 ? gap_x - 256 : gap_x;
                    gap_y = (op) & 255;
                    gap_y = gap_y > 127 ? gap_y - 256 : gap_y;
                } else {
                    // Ops in formats 2 and 3 are skipped and draw nothing.
                    i++;
                    continue;
                }
            }
            
            frames[id].drawFrame(g, frm, xOffset + gap_x, yOffset + gap_y, tra);
            
            i++;
        }
        
    }

    /**
     * Draws a frame from a specified cell
     *
     * @param cell cell index
     * @param frame frame to be searched
     * @param xOffset x offset
     * @param yOffset y offset
     */
    public void drawCell(Graphics g, int cell, int frame, int xOffset, int yOffset) {
        int i = cellStart[cell];
        int n = i + (cellCount[cell] & 255);
        int pos = 0;
        
        while (i < n) {
            int op = cellOps[i];
            // The low 4 bits give how many consecutive frame indices this entry covers. With spans
            // 3 and 2, frame 4 falls in the second entry (pos 3). Frames past the total draw
            // nothing, and a span of 0 never matches.
            int size = op & 15;
            
            if (frame >= pos && frame < (pos + size)) {
                // The top 8 bits are a frame index, and x and y are 10-bit signed offsets
                // (-512..511).
                int id = (op >> 24) & 255;
                int gap_x = (op >> 14) & 1023;
                gap_x = gap_x > 511 ? gap_x - 1024 : gap_x;
                int gap_y = (op >> 4) & 1023;
                gap_y = gap_y > 511 ? gap_y - 1024 : gap_y;
                drawFrame(g, id, xOffset + gap_x, yOffset + gap_y);
                
                break;
            }
            
            pos += size;
            
            i++;
        }
        
    }

    /**
     * Draws a frame to a specified position, using remapped boxes
     *
     * @param frame index of frame
     * @param xOffset x offset
     * @param yOffset y offset
     */
    public void drawFrameMapped(Graphics g, int frame, int xOffset, int yOffset, int[][] mapping, SpriteSheet[] mappedFrames) {
        int i = frameStart[frame];
        int n = i + (frameCount[frame] & 255);
        
        while (i < n) {
            int op = frameOps[i];
            int id;
            int frm;
            int tra;
            int gap_x;
            int gap_y;
            if (format == 0) {
                id = (op >> 29) & 7;
                frm = (op >> 21) & 255;
                tra = (op >> 18) & 7;
                gap_x = (op >> 9) & 511;
                gap_x = gap_x > 255 ? gap_x - 512 : gap_x;
                gap_y = (op) & 511;
                gap_y = gap_y > 255 ? gap_y - 512 : gap_y;
            } else {
                if (format == 1) {
                    id = (op >> 27) & 31;
                    frm = (op >> 19) & 255;
                    tra = (op >> 16) & 7;
                    gap_x = (op >> 8) & 255;
                    gap_x = gap_x > 127 ? gap_x - 256 : gap_x;
                    gap_y = (op) & 255;
                    gap_y = gap_y > 127 ? gap_y - 256 : gap_y;
                } else {
                    i++;
                    continue;
                }
            }
            
            // A null mapping row draws the sheet unchanged. Otherwise the high 16 bits are a
            // signed replacement sheet index and the low 16 bits a signed frame offset.
            if (mapping[id] == null) {
                frames[id].drawFrame(g, frm, xOffset + gap_x, yOffset + gap_y, tra);
            } else {
                SpriteSheet sm = frames[id];
                short map_id = (short) (mapping[id][frm] >> 16);
                short map_frm = (short) (mapping[id][frm] & 65535);
                
                // A negative frame offset hides this part. A negative sheet index keeps the
                // original sheet, so 0xFFFF0003 draws the own sheet at frm + 3.
                if (map_frm >= 0) {
                    frm += map_frm;
                    
                    if (map_id >= 0) {
                        sm = mappedFrames[map_id];
                    }
                    
                    sm.drawFrame(g, frm, xOffset + gap_x, yOffset + gap_y, tra);
                }
            }
            
            i++;
        }
        
    }

    /**
     * Draws a frame from a specified cell, using remapped boxes
     *
     * @param cell cell index
     * @param frame frame to be searched
     * @param xOffset x offset
     * @param yOffset y offset
     */
    public void drawCellMapped(Graphics g, int cell, int frame, int xOffset, int yOffset, int[][] mapping, SpriteSheet[] mappedFrames) {
        int i = cellStart[cell];
        int n = i + (cellCount[cell] & 255);
        int pos = 0;
        
        while (i < n) {
            int op = cellOps[i];
            int size = op & 15;
            
            if (frame >= pos && frame < (pos + size)) {
                int id = (op >> 24) & 255;
                int gap_x = (op >> 14) & 1023;
                gap_x = gap_x > 511 ? gap_x - 1024 : gap_x;
                int gap_y = (op >> 4) & 1023;
                gap_y = gap_y > 511 ? gap_y - 1024 : gap_y;
                drawFrameMapped(g, id, xOffset + gap_x, yOffset + gap_y, mapping, mappedFrames);
                
                break;
            }
            
            pos += size;
            
            i++;
        }
        
    }

    /**
     * Gets a cell total width
     *
     * @param cell cell index
     *
     * @return total cell width
     */
    public int getCellWidth(int cell) {
        int i = cellStart[cell];
        int n = i + (cellCount[cell] & 255);
        int w = 0;
        
        while (i < n) {
            int op = cellOps[i];
            // This sums the 4-bit spans, i.e. how many frame indices drawCell accepts for this
            // cell.
            w += op & 15;
            
            i++;
        }
        
        return w;
    }

    /**
     * Gets cell count from {@link SpriteSet}
     *
     * @return number of cells on {@link SpriteSet}
     */
    public int getCellCount() {
        return cellStart.length;
    }

    /**
     * Obtains the cell bounding box defined by X, Y, width and height
     *
     * @param cell cell index
     *
     * @return array with boundaries
     */
    public int[] getCellBounds(int cell) {
        // This needs boundsCache, which exists only once the set is ready.
        if (boundsCache[cell] == null) {
            int[] x = computeCellBounds(cell);
            // Corners become x, y, width, height: [-4, -10, 12, 6] becomes [-4, -10, 16, 16].
            x[2] = x[2] - x[0];
            x[3] = x[3] - x[1];
            boundsCache[cell] = x;
        }

        // A copy is returned so callers cannot change the cached entry.
        int[] b = new int[4];
        System.arraycopy(boundsCache[cell], 0, b, 0, b.length);

        return b;
    }

    public int[] computeCellBounds(int cell) {
        int i = cellStart[cell];
        int n = i + (cellCount[cell] & 255);
        // The result is corner form (min x, min y, max x, max y). Every entry is merged whatever
        // its span, so it covers all frames of the cell.
        int[] bounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        
        while (i < n) {
            int op = cellOps[i];
            int id = (op >> 24) & 255;
            int[] aux = computeFrameBounds(id);
            int gap_x = (op >> 14) & 1023;
            gap_x = gap_x > 511 ? gap_x - 1024 : gap_x;
            int gap_y = (op >> 4) & 1023;
            gap_y = gap_y > 511 ? gap_y - 1024 : gap_y;
            aux[0] = aux[0] + gap_x;
            aux[1] = aux[1] + gap_y;
            aux[2] = aux[2] + gap_x;
            aux[3] = aux[3] + gap_y;
            GameUtil.mergeBounds(bounds, aux);
            
            i++;
        }
        
        return bounds;
    }

    private int[] computeFrameBounds(int frame) {
        int i = frameStart[frame];
        int n = i + (frameCount[frame] & 255);
        int[] bounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        
        while (i < n) {
            int op = frameOps[i];
            int id;
            int frm;
            int tra;
            int gap_x;
            int gap_y;
            
            if (format == 0) {
                id = (op >> 29) & 7;
                frm = (op >> 21) & 255;
                tra = (op >> 18) & 7;
                gap_x = (op >> 9) & 511;
                gap_x = gap_x > 255 ? gap_x - 512 : gap_x;
                gap_y = (op) & 511;
                gap_y = gap_y > 255 ? gap_y - 512 : gap_y;
            } else {
                if (format == 1) {
                    id = (op >> 27) & 31;
                    frm = (op >> 19) & 255;
                    tra = (op >> 16) & 7;
                    gap_x = (op >> 8) & 255;
                    gap_x = gap_x > 127 ? gap_x - 256 : gap_x;
                    gap_y = (op) & 255;
                    gap_y = gap_y > 127 ? gap_y - 256 : gap_y;
                } else {
                    i++;
                    continue;
                }
            }

            // The anchor is fixed to top-left, so none of the adjustments below change gap_x or
            // gap_y.
            int refPix = Graphics.TOP | Graphics.LEFT;
            int frameWidth = frames[id].getFrameWidth(frm);
            int frameHeight = frames[id].getFrameHeight(frm);
            
            // Transforms 4 and up swap width and height for the anchor offset and the extents.
            if (tra < 4) {
                if ((refPix & Graphics.HCENTER) > 0) {
                    gap_x = gap_x - (frameWidth / 2);
                } else if ((refPix & Graphics.RIGHT) > 0) {
                    gap_x = gap_x - frameWidth;
                }
                if ((refPix & Graphics.VCENTER) > 0) {
                    gap_y = gap_y - (frameHeight / 2);
                } else if ((refPix & Graphics.BOTTOM) > 0) {
                    gap_y = gap_y - frameHeight;
                }
            } else {
                if ((refPix & Graphics.HCENTER) > 0) {
                    gap_x = gap_x - (frameHeight / 2);
                } else if ((refPix & Graphics.RIGHT) > 0) {
                    gap_x = gap_x - frameHeight;
                }
                if ((refPix & Graphics.VCENTER) > 0) {
                    gap_y = gap_y - (frameWidth / 2);
                } else if ((refPix & Graphics.BOTTOM) > 0) {
                    gap_y = gap_y - frameWidth;
                }
            }
            
            bounds[0] = Math.min(bounds[0], gap_x);
            bounds[1] = Math.min(bounds[1], gap_y);
            bounds[2] = Math.max(bounds[2], gap_x + (tra < 4 ? frameWidth : frameHeight));
            bounds[3] = Math.max(bounds[3], gap_y + (tra < 4 ? frameHeight : frameWidth));
            
            i++;
        }
        
        return bounds;
    }

    /**
     * Gets the size of a frame
     *
     * @param frame index frame
     *
     * @return size of a frame
     */
    public int getFrameSize(int frame) {
        // This is the frame count of the sheet at that slot, which must not be null.
        return frames[frame].getFrameCount();
    }

    /**
     * Gets total number of {@link SpriteSheet} contained in a {@link SpriteSet}
     *
     * @return frames on {@link SpriteSet}
     */
    public int getFrameCount() {
        // This includes slots whose sheet is still missing.
        return frames.length;
    }
}
