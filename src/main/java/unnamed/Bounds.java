/*
 * Mutable holder of a rectangle's edges, width, height, and visible and enabled flags; nothing
 * keeps width and height in step with the edges.
 */
package unnamed;

public class Bounds {
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int width;
   public int height;
   public boolean visible;
   public boolean enabled;

   public Bounds() {
   }
}
