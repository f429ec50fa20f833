/*
 * Keeps an ordered list of child elements and manages their tree, layout, scrolling, drawing, hit
 * testing and teardown. Adding or inserting a child adopts it: its parent and depth are set and
 * the container is marked dirty. layout() first runs measure(), which sizes and places children by
 * the layout type in layout[0]. It then runs arrange(), which aligns them by layout[3] and
 * recurses into nested containers. Scrolling goes through shiftChildren, which moves children,
 * flags those outside the box with setClipped, records the visible index range and refreshes the
 * cached absolute positions that findChildAt tests against. Script calls on manager.vm are always
 * made while holding that object's lock.
 */
package unnamed;

import java.util.Vector;

public class Container extends Element {
   /**
    * Index order drives layout placement, drawing order and hit-test priority; the methods here
    * cast each entry to Element.
    */
   public Vector children = new Vector();
   /**
    * When true, shiftChildren counts a child as visible on a plain overlap test, scrollToChild
    * also acts on a target that straddles an edge, and measureColumn checks overflow against
    * values[16] instead of the laid-out height.
    */
   public boolean vertical;
   /**
    * When set, collectChildMarks reports this container as a single type 1 entry instead of
    * descending into its children.
    */
   public boolean collapsed;
   /**
    * Set by measureColumn and arrangeGrid when not every child fits; it gates the side bar in hit
    * testing and in mark and paint collection.
    */
   public boolean overflowed;
   /**
    * Kept outside children; setBounds, setPosition and arrange place it by its level,
    * shiftChildren updates its hits, and measuring updates its timer.
    */
   public CounterItem sideBar;
   /**
    * Index range of the children currently in view, both -1 when none are; shiftChildren,
    * measureColumn and arrangeGrid recompute it, and the scroll methods read it.
    */
   public int firstVisible;
   public int lastVisible;
   // [0] layout type, [1] horizontal gap, [2] vertical gap, [3] alignment, [4] and [5] grid or cell sizes
   public int[] layout;
   /**
    * A single lock object shared by every Container; measureColumn holds it while resizing itself.
    */
   public static Object lock = new Object();

   public Container(Scene uiManager, int type, int[] initialValues, String text) {
      super(uiManager, type, initialValues, text);
      // Both indices start at -1, so scrollNext and scrollPrev do nothing until a layout or shift
      // sets them.
      this.firstVisible = this.lastVisible = -1;
      // A fresh array is all zeros, which means layout type 0 and alignment 0, so measure and
      // arrange only recurse until a setter is called.
      this.layout = new int[6];
      // With syncEnabled, measureRow and measureColumn resize the container to fit its children,
      // and arrange stretches children across row cells.
      this.syncEnabled = true;
   }

   public Element duplicate(Scene uiManager) {
      // The copy is built with type 0 and cloned values; copyTo then carries over the rest of this
      // element's state.
      Container copy = new Container(uiManager, 0, this.cloneValues(), null);
      this.copyTo(copy);
      return copy;
   }

   public Object[] childValues() {
      int count = this.children.size();
      Object[] result = new Object[count];

      for(int index = 0; index < count; ++index) {
         // Each slot holds the child's values array itself, not a copy, so writes through the
         // result change the child.
         result[index] = ((Element)this.children.elementAt(index)).values;
      }

      return result;
   }

   public Object[] toArray() {
      Object[] result = new Object[this.children.size()];
      // The result is a snapshot: later additions or removals do not change the returned array.
      this.children.copyInto(result);
      return result;
   }

   public Object valueAt(int index) {
      return ((Element)this.children.elementAt(index)).values;
   }

   public Object childAt(int index) {
      return this.children.elementAt(index);
   }

   public void addCopies(Element template, int count) {
      for(int index = 0; index < count; ++index) {
         Element copy = template.duplicate(this.manager);
         this.addChild(copy);
         // values[30] gets the copy's position within this batch, 0 to count-1, not its index in
         // children; it is written after addChild, so adopt still sees the template's value.
         copy.values[30] = index;
      }

   }

   public void moveToEnd(int index) {
      Element child = (Element)this.children.elementAt(index);
      // Re-adding goes through adopt again, so the depth is recomputed and the container is marked
      // dirty.
      this.children.removeElementAt(index);
      this.addChild(child);
   }

   public void moveToFront(int index) {
      Element child = (Element)this.children.elementAt(index);
      this.children.removeElementAt(index);
      this.insertChild(child, 0);
   }

   public void setSideBar(CounterItem bar) {
      this.sideBar = bar;
      // The bar gets a back reference, but it is not added to children, so drawChildren and the
      // layout passes do not treat it as a child.
      bar.owner = this;
   }

   public void addChildKeyed(Element child, int key) {
      this.addChild(child);
      // layer is the key arrangeBorder looks children up by: 0 north, 1 south, 2 west, 3 east and
      // 4 center.
      child.layer = key;
   }

   public void addChild(Element child) {
      this.children.addElement(child);
      this.adopt(child);
   }

   public void insertChild(Element child, int index) {
      this.children.insertElementAt(child, index);
      this.adopt(child);
   }

   public int indexOfChild(Element child) {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         // Identity test, so an equal but distinct element is not found.
         if (child == this.children.elementAt(index)) {
            return index;
         }
      }

      return -1;
   }

   private void adopt(Element child) {
      child.parent = this;
      // Depth is one more than the parent's values[17]; a parent at 2 gives 3. Only the adopted
      // child is updated, its own descendants keep their old depths.
      child.values[17] = this.values[17] + 1;
      this.markDirty();
   }

   public void shift(int dx, int dy) {
      super.shift(dx, dy);
      // Children are positioned relative to this container, so after the move only their cached
      // absolute positions need refreshing.
      this.refreshExtents();
   }

   /**
    * Shifts the children so target, reached from previous, comes into view. Acts only when target
    * is flagged by setClipped or, in a vertical container, straddles the top or bottom edge.
    * firstVisible and lastVisible must be valid indices here.
    */
   public void scrollToChild(Element previous, Element target) {
      if (previous != target) {
         boolean partlyVisible = false;
         int offset = 0;
         // values[4] is read as the target's y and values[6] as its height. The target straddles
         // the top when it starts above 0 and ends below it, or the bottom when it starts inside
         // and ends past the container height; height 100 with target y 90 and height 20 counts as
         // straddling.
         if (this.vertical && (target.values[4] < 0 && target.values[4] + target.values[6] > 0 || target.values[4] < this.values[6] && target.values[4] + target.values[6] > this.values[6])) {
            partlyVisible = true;
         }

         if (target.isClipped() || partlyVisible) {
            offset = 0;
            Element first = (Element)this.children.elementAt(this.firstVisible);
            Element last = (Element)this.children.elementAt(this.lastVisible);
            // For the first child, shifting by sideBar.hits makes shiftChildren subtract the same
            // amount, leaving hits at 0; without a side bar the offset stays 0.
            if (this.children.elementAt(0) == target) {
               if (this.sideBar != null) {
                  offset = this.sideBar.hits;
               }
            } else if (target == this.children.elementAt(this.children.size() - 1)) {
               // The two first.values[4] terms cancel, so the target's bottom lands on the last
               // visible child's bottom; last at y 80 height 20 and target at y 130 height 20 give
               // -50.
               offset = last.values[4] + last.values[6] - first.values[4] - target.values[4] - target.values[6] + ((Element)this.children.elementAt(this.firstVisible)).values[4];
            } else if (target.values[4] < previous.values[4]) {
               // Moving up, a straddling target is put at the top edge; otherwise it takes the
               // first visible child's place, so first at 10 and target at -30 give 40.
               if (partlyVisible) {
                  offset = -target.values[4];
               } else {
                  offset = -target.values[4] + first.values[4];
               }
            } else if (partlyVisible) {
               // Moving down, a straddling target's bottom is aligned with the container's bottom;
               // height 100 and target y 90 height 20 give -10.
               offset = -target.values[4] - target.values[6] + this.values[6];
            } else {
               // Otherwise the target's bottom goes to where the last visible child's bottom was.
               offset = last.values[4] + last.values[6];
               offset = -target.values[4] - target.values[6] + offset;
            }

            // Only vertical offsets are applied; shiftChildren then recomputes the clip flags and
            // the visible range.
            this.shiftChildren(0, offset);
         }

      }
   }

   public void scrollNext() {
      // Needs a known last visible child with at least one child after it.
      if (this.lastVisible > -1 && this.lastVisible + 1 < this.children.size()) {
         Element last = (Element)this.children.elementAt(this.lastVisible);
         Element next = (Element)this.children.elementAt(this.lastVisible + 1);
         // Shifts by the gap between the two tops so the next child lands where the last visible
         // one was; tops 80 and 100 give -20.
         int offset = last.values[4] - next.values[4];
         this.shiftChildren(0, offset);
      }

   }

   public void scrollPrev() {
      if (this.firstVisible > -1 && this.firstVisible > 0) {
         Element previous = (Element)this.children.elementAt(this.firstVisible - 1);
         Element first = (Element)this.children.elementAt(this.firstVisible);
         // The previous child takes the first visible child's place; tops 0 and -25 give 25.
         int offset = first.values[4] - previous.values[4];
         this.shiftChildren(0, offset);
      }

   }

   public void onChange() {
   }

   /**
    * Moves every child by dx, dy in the container's own coordinates, then finds which children
    * overlap the rectangle 0, 0, width, height. Overlapping children get setClipped(false), the
    * rest true. firstVisible is the first overlapping index and lastVisible the index before the
    * first non-overlapping child after it; both stay -1 if nothing overlaps.
    */
   public void shiftChildren(int dx, int dy) {
      // Both indices are reset so a stale range never survives a shift.
      this.firstVisible = this.lastVisible = -1;
      if (this.sideBar != null) {
         // hits moves opposite to dy; a shift of -20 raises it by 20.
         this.sideBar.hits -= dy;
      }

      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         // values[3] and values[4] are read as the current relative x and y, so each child moves
         // by exactly dx, dy.
         child.setPosition(child.values[3] + dx, child.values[4] + dy);
         boolean overlaps = false;
         // Vertical containers use the intersection test and others the containment test, both
         // against 0, 0, values[5], values[6].
         if (this.vertical) {
            overlaps = GameUtil.rectsIntersect(0, 0, this.values[5], this.values[6], child.values[3], child.values[4], child.values[5], child.values[6]);
         } else {
            overlaps = GameUtil.rectContains(0, 0, this.values[5], this.values[6], child.values[3], child.values[4], child.values[5], child.values[6]);
         }

         if (overlaps) {
            child.setClipped(false);
            if (this.firstVisible == -1) {
               this.firstVisible = index;
            }

            // If the visible run reaches the last child, no later non-overlapping child can close
            // it, so it closes here.
            if (index == count - 1 && this.lastVisible == -1) {
               this.lastVisible = index;
            }
         } else {
            child.setClipped(true);
            // Only the first non-overlapping child after the run closes it; later overlaps do not
            // reopen it. Overlaps false, true, true, false give firstVisible 1 and lastVisible 2.
            if (this.lastVisible == -1 && this.firstVisible != -1) {
               this.lastVisible = index - 1;
            }
         }
      }

      // Without this refresh, findChildAt would test the children at their old absolute positions.
      this.refreshExtents();
   }

   /**
    * Containers dispose their own subtree; other widgets run their values[22] script and release
    * the root's focus here. Either way the child leaves the manager afterwards.
    */
   public void removeChild(Element child) {
      // The child leaves children before teardown starts, so the teardown never reaches it through
      // this container.
      this.children.removeElement(child);
      if (child instanceof Container) {
         ((Container)child).dispose();
      } else {
         if (child.values[22] > 0) {
            synchronized(this.manager.vm) {
               // The script receives values[33] as its single argument.
               this.manager.vm.evaluate(child.values[22], new int[]{child.values[33]});
            }
         }

         Unit root = child.findRoot();
         // Focus is cleared only when the root's focused field is this exact child.
         if (root != null && root.focused == child) {
            root.focused = null;
         }
      }

      this.markDirty();
      child.removeFromManager();
      this.manager.removeObject(child);
   }

   public void clearAll() {
      Unit root = this.findRoot();
      // The children are disposed but this container stays attached and registered; only its side
      // bar is reset.
      this.disposeChildren(root);
      if (this.sideBar != null) {
         this.sideBar.reset();
      }

      this.markDirty();
   }

   public void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      this.refreshExtents();
      // Level 1 centres the bar horizontally and level 2 pins it to the right edge, both at full
      // height with values[14] as width; width 200 and bar width 10 give x 95 or 190. Other levels
      // leave the bar where it is.
      if (this.sideBar != null) {
         switch(this.sideBar.level) {
         case 1:
            this.sideBar.setBounds((this.values[5] - this.sideBar.values[14]) / 2, 0, this.sideBar.values[14], this.values[6]);
            break;
         case 2:
            this.sideBar.setBounds(this.values[5] - this.sideBar.values[14], 0, this.sideBar.values[14], this.values[6]);
         }
      }

   }

   public void setPosition(int x, int y) {
      super.setPosition(x, y);
      this.refreshExtents();
      if (this.sideBar != null) {
         switch(this.sideBar.level) {
         case 1:
            // Same placement as setBounds, but the bar keeps its current size.
            this.sideBar.setPosition((this.values[5] - this.sideBar.values[14]) / 2, 0);
            break;
         case 2:
            this.sideBar.setPosition(this.values[5] - this.sideBar.values[14], 0);
         }
      }

   }

   public void refreshExtents() {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         // values[7] and values[8] cache the absolute position; findChildAt tests against these
         // cached values rather than computing positions.
         child.values[7] = child.getAbsoluteX();
         child.values[8] = child.getAbsoluteY();
         if (child instanceof Container) {
            Container container = (Container)child;
            container.refreshExtents();
            // A nested container's bar is not in any children list, so its cache is refreshed
            // here; this container's own bar is refreshed only when a parent container runs this
            // pass.
            if (container.sideBar != null) {
               container.sideBar.values[7] = container.sideBar.getAbsoluteX();
               container.sideBar.values[8] = container.sideBar.getAbsoluteY();
            }
         }
      }

   }

   public void collectMarks(int kind, Vector targets, Vector ids, Vector types) {
      int count = this.children.size();
      if (count > 0) {
         for(int index = 0; index < count; ++index) {
            Element child = (Element)this.children.elementAt(index);
            // kind 1 collects values[18] paint ids, 2 collects values[21] references and 4
            // collects typed marks; any other kind adds nothing.
            switch(kind) {
            case 1:
               this.collectChildPaints(child, targets, ids);
               break;
            case 2:
               this.collectChildRefs(child, targets, ids);
               break;
            case 4:
               this.collectChildMarks(child, targets, ids, types);
            }
         }
      }

   }

   /**
    * Per child, in order: values[34], a type 3 entry for a Paintable, values[20], then a
    * type 1 entry for a collapsed container or else its descendants, the side bar's values[20]
    * when overflowing, and last values[35] as type 2. Disabled or setClipped-flagged children
    * are skipped along with their subtree.
    */
   private void collectChildMarks(Element child, Vector targets, Vector ids, Vector types) {
      if (child.enabled && !child.isClipped()) {
         if (child.values[34] > 0) {
            // The three vectors stay parallel: each entry adds one element to all three, so index
            // i in each describes the same item.
            targets.addElement(child);
            ids.addElement(new Integer(child.values[34]));
            types.addElement(new Integer(0));
         }

         if (child instanceof Paintable) {
            targets.addElement(child);
            ids.addElement(new Integer(0));
            types.addElement(new Integer(3));
         }

         if (child.values[20] > 0) {
            targets.addElement(child);
            ids.addElement(new Integer(child.values[20]));
            types.addElement(new Integer(0));
         }

         if (child instanceof Container) {
            Container container = (Container)child;
            if (container.collapsed) {
               targets.addElement(child);
               ids.addElement(new Integer(0));
               types.addElement(new Integer(1));
            } else {
               container.collectAllMarks(targets, ids, types);
            }

            // The bar's entry comes after the container's own children or its collapsed entry, and
            // only when the container overflowed.
            if (container.overflowed && container.sideBar != null && container.sideBar.values[20] > 0) {
               targets.addElement(container.sideBar);
               ids.addElement(new Integer(container.sideBar.values[20]));
               types.addElement(new Integer(0));
            }
         }

         if (child.values[35] > 0) {
            targets.addElement(child);
            ids.addElement(new Integer(child.values[35]));
            types.addElement(new Integer(2));
         }
      }

   }

   private void collectAllMarks(Vector targets, Vector ids, Vector types) {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         this.collectChildMarks(child, targets, ids, types);
      }

   }

   private void collectChildPaints(Element child, Vector targets, Vector ids) {
      if (child.enabled && !child.isClipped()) {
         // The walk has side effects: a selected Selectable is activated before its values[18] id
         // is recorded.
         if (child instanceof Selectable) {
            Selectable selectable = (Selectable)child;
            if (selectable.isSelected()) {
               selectable.onActivate();
            }
         }

         if (child.values[18] > 0) {
            targets.addElement(child);
            ids.addElement(new Integer(child.values[18]));
         }

         if (child instanceof Container) {
            Container container = (Container)child;
            container.collectAllPaints(targets, ids);
            // An overflowed container's bar is activated after the container's children are
            // walked; the bar's own ids are not collected.
            if (container.overflowed && container.sideBar != null) {
               container.sideBar.onActivate();
            }
         }
      }

   }

   private void collectAllPaints(Vector targets, Vector ids) {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         this.collectChildPaints(child, targets, ids);
      }

   }

   /**
    * References are collected from every descendant, whatever enabled or setClipped say.
    */
   private void collectChildRefs(Element child, Vector targets, Vector ids) {
      if (child.values[21] > 0) {
         // targets and ids stay parallel, one element each per reference.
         targets.addElement(child);
         ids.addElement(new Integer(child.values[21]));
      }

      if (child instanceof Container) {
         Container container = (Container)child;
         container.collectAllRefs(targets, ids);
      }

   }

   private void collectAllRefs(Vector targets, Vector ids) {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         this.collectChildRefs(child, targets, ids);
      }

   }

   public void dispose() {
      Unit root = this.findRoot();
      // The subtree is torn down first, so this container's values[22] script runs after its
      // children are gone.
      this.disposeChildren(root);
      if (this.values[22] > 0) {
         synchronized(this.manager.vm) {
            this.manager.vm.evaluate(this.values[22], new int[]{this.values[33]});
         }
      }

      if (root != null && root.focused == this) {
         root.focused = null;
      }

      // Leaving the manager comes last, after the script and the focus check.
      this.removeFromManager();
      this.manager.removeObject(this);
   }

   /**
    * Depth first: a nested container's children go before its side bar and before the container
    * itself. Each disposed widget runs its values[22] script with values[33], clears the root's
    * focus if it points at it, and leaves the manager.
    */
   private void disposeChildren(Unit root) {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         if (child instanceof Container) {
            Container container = (Container)child;
            // The recursion empties the nested container's children before its bar and the
            // container itself are handled.
            container.disposeChildren(root);
            if (container.sideBar != null) {
               if (container.sideBar.values[22] > 0) {
                  synchronized(this.manager.vm) {
                     this.manager.vm.evaluate(container.sideBar.values[22], new int[]{container.sideBar.values[33]});
                  }
               }

               if (root != null && root.focused == container.sideBar) {
                  root.focused = null;
               }

               container.sideBar.removeFromManager();
               this.manager.removeObject(container.sideBar);
            }
         }

         if (child.values[22] > 0) {
            synchronized(this.manager.vm) {
               this.manager.vm.evaluate(child.values[22], new int[]{child.values[33]});
            }
         }

         // The sprite is notified before its holder leaves the manager.
         if (child instanceof SpriteHolder && ((SpriteHolder)child).sprite != null) {
            ((SpriteHolder)child).sprite.onRemoved();
         }

         if (root != null && root.focused == child) {
            root.focused = null;
         }

         child.removeFromManager();
         this.manager.removeObject(child);
      }

      // The list is cleared only after the loop, so indices stay stable while it runs.
      this.children.removeAllElements();
   }

   public void setCollapsed(boolean collapsed) {
      this.collapsed = collapsed;
   }

   /**
    * Draws this container, then every descendant not flagged by setClipped, parents before
    * children.
    */
   public void drawTree() {
      // This container draws itself whenever it is Paintable, whatever its own clip flag says.
      if (this instanceof Paintable) {
         ((Paintable)this).draw();
      }

      this.drawChildren();
   }

   private void drawChildren() {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         // A flagged child hides its whole subtree; enabled is not consulted when drawing.
         if (!child.isClipped()) {
            if (child instanceof Paintable) {
               ((Paintable)child).draw();
            }

            if (child instanceof Container) {
               Container container = (Container)child;
               container.drawChildren();
            }
         }
      }

   }

   /**
    * Depth first in child order: an enabled nested container is searched before it is tested
    * itself, so the innermost hit wins. A widget is hit only if values[27] or values[28] is 1, it
    * is not flagged by setClipped, and its cached absolute rectangle from refreshExtents
    * contains the point.
    */
   public Element findChildAt(int x, int y) {
      Element found = null;
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         // A disabled container is not searched, but it can still be hit itself by the test below.
         if (child instanceof Container && child.enabled) {
            Container container = (Container)child;
            found = container.findChildAt(x, y);
            // The bar is tried only when nothing inside matched and the container overflowed; it
            // then wins over the container itself.
            if (found == null && container.overflowed && container.sideBar != null && (container.sideBar.values[27] == 1 || container.sideBar.values[28] == 1) && GameUtil.rectsIntersectLoose(container.sideBar.values[7], container.sideBar.values[8], container.sideBar.values[5], container.sideBar.values[6], x, y)) {
               return container.sideBar;
            }
         }

         // found is only set by the container branch, so this returns a nested hit.
         if (found != null) {
            return found;
         }

         // Reached when the nested search found nothing, so the child itself is tested next.
         if ((child.values[27] == 1 || child.values[28] == 1) && !child.isClipped() && GameUtil.rectsIntersectLoose(child.values[7], child.values[8], child.values[5], child.values[6], x, y)) {
            return child;
         }
      }

      return null;
   }

   public void setLayoutParams(int type, int hGap, int vGap, int align, int rowsOrWidth, int columnsOrHeight) {
      // measure handles types 0 for recursion, 1 row, 2 column, 4 table, 8 flow and 17 border;
      // setCenterLayout's 16 has no case there.
      this.layout[0] = type;
      this.layout[1] = hGap;
      this.layout[2] = vGap;
      this.layout[3] = align;
      this.layout[4] = rowsOrWidth;
      this.layout[5] = columnsOrHeight;
   }

   public void setRowLayout(int gap, int align) {
      // Only the type, gap and alignment entries change; the others keep their earlier values.
      this.layout[0] = 1;
      this.layout[1] = gap;
      this.layout[3] = align;
   }

   public void setColumnLayout(int gap, int align) {
      this.layout[0] = 2;
      this.layout[2] = gap;
      this.layout[3] = align;
   }

   public void setGridLayout(int rows, int columns) {
      this.layout[0] = 4;
      this.layout[4] = rows;
      this.layout[5] = columns;
   }

   public void setCenterLayout(int rows, int columns) {
      this.layout[0] = 16;
      this.layout[4] = rows;
      this.layout[5] = columns;
   }

   public void setFlowLayout(int hGap, int vGap, int cellWidth, int cellHeight) {
      this.layout[0] = 8;
      this.layout[1] = hGap;
      this.layout[2] = vGap;
      this.layout[4] = cellWidth;
      this.layout[5] = cellHeight;
      // Alignment 256 selects arrange's stretch case, which with type 8 only recurses into child
      // containers.
      this.layout[3] = 256;
   }

   public void setBorderLayout(int northGap, int southGap, int westGap, int eastGap) {
      this.layout[0] = 17;
      // layout[1] is the gap below north, layout[2] above south, layout[3] after west and
      // layout[4] before east; arrange also reads layout[3] as its alignment.
      this.layout[1] = northGap;
      this.layout[2] = southGap;
      this.layout[3] = westGap;
      this.layout[4] = eastGap;
   }

   private Element childByKey(int key) {
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         // The first child with the key wins; later duplicates are ignored and null means no such
         // child.
         if (child.layer == key) {
            return child;
         }
      }

      return null;
   }

   public void layout() {
      // arrange reads the sizes and positions that measure sets, so the two must run in this
      // order.
      this.measure();
      this.arrange();
   }

   public void arrange() {
      int count = this.children.size();
      // 0 only recurses, 256 stretches, 512 centres horizontally and 1024 centres vertically;
      // other values leave the children as they are.
      switch(this.layout[3]) {
      case 0:
         for(int index = 0; index < count; ++index) {
            Element child = (Element)this.children.elementAt(index);
            if (!child.hidden && child instanceof Container) {
               Container container = (Container)child;
               container.arrange();
            }
         }
         break;
      case 256:
         int cellWidth = 0;
         if (this.layout[0] == 1 && count > 0) {
            // Row cells share the inner width minus the gaps; width 100, insets 5 and 5, gap 10
            // and 3 children give (100 - 5 - 5 - 20) / 3 = 23.
            cellWidth = (this.values[5] - this.values[9] - this.values[11] - (count - 1) * this.layout[1]) / count;
         }

         for(int index = 0; index < count; ++index) {
            Element child = (Element)this.children.elementAt(index);
            if (!child.hidden) {
               if (this.layout[0] == 2) {
                  // In a column layout each child takes the full inner width and keeps its y and
                  // height.
                  child.setBounds(child.values[3], child.values[4], this.values[5] - this.values[9] - this.values[11], child.values[6]);
               } else if (this.layout[0] == 1) {
                  // Without sync the child keeps its width, centred in its cell; with sync it
                  // fills the cell, so index 1 above lands at x 5 + 33 = 38 with width 23.
                  int x = this.values[9] + (cellWidth + this.layout[1]) * index + (cellWidth - child.values[5]) / 2;
                  int width = child.values[5];
                  if (this.syncEnabled) {
                     x = this.values[9] + (cellWidth + this.layout[1]) * index;
                     width = cellWidth;
                  }

                  child.setBounds(x, child.values[4], width, child.values[6]);
               }

               if (child instanceof Container) {
                  Container container = (Container)child;
                  container.arrange();
               }
            }
         }
         break;
      case 512:
         for(int index = 0; index < count; ++index) {
            Element child = (Element)this.children.elementAt(index);
            if (!child.hidden) {
               // The centring offset is added to the child's current x rather than to the left
               // inset.
               child.setPosition(child.values[3] + (this.values[5] - this.values[9] - this.values[11] - child.values[5]) / 2, child.values[4]);
               if (child instanceof Container) {
                  Container container = (Container)child;
                  container.arrange();
               }
            }
         }
         break;
      case 1024:
         for(int index = 0; index < count; ++index) {
            Element child = (Element)this.children.elementAt(index);
            if (!child.hidden) {
               child.setPosition(child.values[3], child.values[4] + (this.values[6] - this.values[10] - this.values[12] - child.values[6]) / 2);
               if (child instanceof Container) {
                  Container container = (Container)child;
                  container.arrange();
               }
            }
         }
      }

      // The side bar is placed again by the same rule setBounds uses.
      if (this.sideBar != null) {
         switch(this.sideBar.level) {
         case 1:
            this.sideBar.setBounds((this.values[5] - this.sideBar.values[14]) / 2, 0, this.sideBar.values[14], this.values[6]);
            break;
         case 2:
            this.sideBar.setBounds(this.values[5] - this.sideBar.values[14], 0, this.sideBar.values[14], this.values[6]);
         }
      }

   }

   private void measure() {
      switch(this.layout[0]) {
      case 0:
         // Hidden children and non-container children are left alone for type 0.
         int count = this.children.size();

         for(int index = 0; index < count; ++index) {
            Element child = (Element)this.children.elementAt(index);
            if (!child.hidden && child instanceof Container) {
               Container container = (Container)child;
               container.measure();
            }
         }
         break;
      case 1:
         this.measureRow();
         break;
      case 2:
         this.measureColumn();
         break;
      case 4:
         this.measureTable();
         break;
      case 8:
         this.measureFlow();
         break;
      case 17:
         // Border layout measures and places its children in one pass.
         this.arrangeBorder();
      }

   }

   private int preferredWidth(Element child, int maxWidth) {
      int width;
      // A nonzero values[24] is a script id called with values[33] and values[13]; otherwise the
      // width is values[14] plus the left and right insets.
      if (child.values[24] != 0) {
         synchronized(this.manager.vm) {
            width = this.manager.vm.evaluate(child.values[24], new int[]{child.values[33], child.values[13]});
         }
      } else {
         width = child.values[14] + child.values[9] + child.values[11];
      }

      // A maxWidth of 0 or less means no cap; preferred 120 with max 100 gives 100.
      if (width > maxWidth && maxWidth > 0) {
         width = maxWidth;
      }

      return width;
   }

   private int preferredHeight(Element child, int width, int maxHeight) {
      int height;
      // A nonzero values[25] is a script id called with values[33], the chosen width and
      // values[15]; otherwise values[16] plus the top and bottom insets.
      if (child.values[25] != 0) {
         synchronized(this.manager.vm) {
            height = this.manager.vm.evaluate(child.values[25], new int[]{child.values[33], width, child.values[15]});
         }
      } else {
         height = child.values[16] + child.values[10] + child.values[12];
      }

      if (height > maxHeight && maxHeight > 0) {
         height = maxHeight;
      }

      return height;
   }

   private void measureRow() {
      int count = this.children.size();
      int x = this.values[9];
      int y = this.values[10];
      int totalWidth = 0;
      int maxHeight = 0;

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         if (!child.hidden) {
            // Nested containers are measured before their preferred size is read.
            if (child instanceof Container) {
               Container container = (Container)child;
               container.measure();
            }

            // Passing 0 as the maximum leaves both sizes uncapped.
            int width = this.preferredWidth(child, 0);
            int height = this.preferredHeight(child, width, 0);
            child.setBounds(x, y, width, height);
            x += width + this.layout[1];
            maxHeight = Math.max(maxHeight, height);
         }
      }

      if (this.syncEnabled) {
         // x started at the left inset, so totalWidth includes it; left inset 4, widths 30 and 40,
         // gap 5 give x 84 and totalWidth 79. Hidden children take neither space nor a gap.
         totalWidth = x - this.layout[1];
         this.setSize(totalWidth + this.values[11], maxHeight + this.values[10] + this.values[12]);
         this.setLimits(totalWidth - this.values[9], maxHeight - this.values[10]);
      }

   }

   /**
    * Stacks visible children top to bottom from the top-left inset with layout[2] between them.
    * Once a child crosses the maximum height values[15], it and every later child are flagged with
    * setClipped(true). firstVisible to lastVisible cover the children that fit, and the
    * container's own height is capped to that part.
    */
   private void measureColumn() {
      int count = this.children.size();
      int x = this.values[9];
      int y = this.values[10];
      int maxWidth = 0;
      // y position where the children first exceed the maximum height, 0 while they fit
      int overflowStart = 0;
      this.firstVisible = this.lastVisible = -1;
      boolean overflowing = false;

      int width;
      int height;
      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         // Every child is unflagged first, hidden ones included, so no flag from an earlier pass
         // remains.
         child.setClipped(false);
         if (!child.hidden) {
            if (child instanceof Container) {
               Container container = (Container)child;
               container.measure();
            }

            width = this.preferredWidth(child, 0);
            height = this.preferredHeight(child, width, 0);
            child.setBounds(x, y, width, height);
            // Overflow is tested only until it first occurs; after that overflowing stays true for
            // every later child.
            if (overflowStart == 0) {
               if (!this.vertical) {
                  // Non-vertical: the child's bottom plus the bottom inset against values[15]; max
                  // 100, inset 4, y 70, height 30 gives 104 and overflows. Vertical: the top plus
                  // values[16].
                  if (y + height + this.values[12] > this.values[15]) {
                     overflowing = true;
                  }
               } else if (y + child.values[16] > this.values[15]) {
                  overflowing = true;
               }
            }

            if (overflowing) {
               ((Element)this.children.elementAt(index)).setClipped(true);
            }

            if (overflowing && overflowStart == 0) {
               if (this.firstVisible == -1) {
                  this.firstVisible = 0;
               }

               if (this.lastVisible == -1) {
                  // lastVisible is the child just before the first overflowing one.
                  this.lastVisible = index - 1;
               }

               overflowStart = y;
            }

            y += height + this.layout[2];
            maxWidth = Math.max(maxWidth, width);
         }
      }

      // When nothing overflowed, the range covers every child.
      if (this.firstVisible == -1) {
         this.firstVisible = 0;
      }

      if (this.lastVisible == -1) {
         this.lastVisible = count - 1;
      }

      // fullHeight is the full stacked height including the bottom inset, before any capping; e.g.
      // top inset 4, children 20 and 30, gap 2, bottom inset 4 give y = 58 and fullHeight = 60.
      this.fullHeight = y - this.layout[2] + this.values[12];
      if (overflowStart > 0) {
         this.overflowed = true;
         // overflowHeight runs from the first overflowing child's top to the end, trailing gap included;
         // the side bar's timer receives it.
         this.overflowHeight = y - overflowStart;
         if (this.sideBar != null) {
            this.sideBar.timer = this.overflowHeight;
         }

         // y is rewound so the size below covers only the part that fits.
         y = overflowStart;
      } else {
         this.overflowed = false;
      }

      if (this.syncEnabled) {
         int contentHeight = y - this.layout[2];
         // The width is raised to the minimum values[14] first and only then capped at values[13].
         width = maxWidth + this.values[9] + this.values[11];
         if (width < this.values[14]) {
            width = this.values[14];
         } else if (width > this.values[13]) {
            width = this.values[13];
         }

         // The height, bottom inset included, is capped at values[15].
         if (contentHeight + this.values[12] > this.values[15]) {
            contentHeight = this.values[15] - this.values[12];
         }

         synchronized(lock) {
            this.setSize(width, contentHeight + this.values[12]);
         }

         this.setLimits(maxWidth - this.values[9], contentHeight - this.values[10]);
      }

   }

   private void measureTable() {
      // Rows in layout[4] and columns in layout[5] must both be positive, else nothing is placed.
      if (this.layout[4] > 0 && this.layout[5] > 0) {
         int left = this.values[9];
         int top = this.values[10];
         int width = this.values[5] - this.values[9] - this.values[11];
         int height = this.values[6] - this.values[10] - this.values[12];
         // Each cell gets an equal share with the gap between cells removed; inner width 100, gap
         // 10 and 3 columns give 110 / 3 - 10 = 26.
         int cellWidth = (width + this.layout[1]) / this.layout[5] - this.layout[1];
         int cellHeight = (height + this.layout[2]) / this.layout[4] - this.layout[2];
         this.arrangeGrid(left, top, width, height, cellWidth, cellHeight, this.layout[4], this.layout[5]);
      }

   }

   private void measureFlow() {
      int left = this.values[9];
      int top = this.values[10];
      int width = this.values[5] - this.values[9] - this.values[11];
      int height = this.values[6] - this.values[10] - this.values[12];
      // The added gap lets the last cell go without a trailing gap; width 100, gap 10 and cell 20
      // give 110 / 30 = 3 columns.
      int columns = (width + this.layout[1]) / (this.layout[4] + this.layout[1]);
      int rows = (height + this.layout[2]) / (this.layout[5] + this.layout[2]);
      this.arrangeGrid(left, top, width, height, this.layout[4], this.layout[5], rows, columns);
   }

   /**
    * Places children row by row into cells of cellWidth by cellHeight, each padded by half a gap
    * on each side, with the grid centered in the inner area. Children beyond rows * columns are
    * still positioned but flagged with setClipped(true).
    */
   private void arrangeGrid(int left, int top, int width, int height, int cellWidth, int cellHeight, int rows, int columns) {
      // Leftover space is split to centre the grid; width 100, cell 20, gap 10 and 3 columns leave
      // 10, so startX is left + 5.
      int spareX = width - (cellWidth + this.layout[1]) * columns;
      int startX = left + spareX / 2;
      width -= spareX;
      int spareY = height - (cellHeight + this.layout[2]) * rows;
      int startY = top + spareY / 2;
      height -= spareY;
      int count = this.children.size();
      // Rounded up so a partial last row is placed; 10 children in 3 columns give 4 rows.
      int rowCount = count / columns;
      if (count % columns > 0) {
         ++rowCount;
      }

      for(int row = 0; row < rowCount; ++row) {
         for(int column = 0; column < columns; ++column) {
            int index = row * columns + column;
            // Ends a partial last row early.
            if (index > count - 1) {
               break;
            }

            // Half a gap before each cell, so the first cell sits at startX + 5 with gap 10.
            int cellX = startX + column * (cellWidth + this.layout[1]) + this.layout[1] / 2;
            int cellY = startY + row * (cellHeight + this.layout[2]) + this.layout[2] / 2;
            Element child = (Element)this.children.elementAt(index);
            // A syncEnabled child fills its cell; any other keeps its size, centred in the cell.
            if (child.syncEnabled) {
               child.setBounds(cellX, cellY, cellWidth, cellHeight);
            } else {
               child.setBounds(cellX + (cellWidth - child.values[5]) / 2, cellY + (cellHeight - child.values[6]) / 2, child.values[5], child.values[6]);
            }
         }
      }

      int total = this.children.size();
      int visibleCount = columns * rows;
      if (visibleCount < total) {
         this.overflowed = true;
         // Height of the rows that do not fit; 10 children, 3 columns and 2 rows give 2 *
         // (cellHeight + gap).
         this.overflowHeight = (rowCount - rows) * (cellHeight + this.layout[2]);
         if (this.sideBar != null) {
            this.sideBar.timer = this.overflowHeight;
         }

         this.firstVisible = 0;
         this.lastVisible = visibleCount - 1;

         for(int index = visibleCount; index < total; ++index) {
            Element child = (Element)this.children.elementAt(index);
            child.setClipped(true);
         }
      } else {
         this.overflowed = false;
         if (this.sideBar != null) {
            this.sideBar.timer = 0;
         }

         this.firstVisible = 0;
         this.lastVisible = total - 1;

         for(int index = 0; index < total; ++index) {
            Element child = (Element)this.children.elementAt(index);
            child.setClipped(false);
         }
      }

   }

   public void arrangeByCells() {
      int left = this.values[9];
      int top = this.values[10];
      int width = this.values[5] - this.values[9] - this.values[11];
      int height = this.values[6] - this.values[10] - this.values[12];
      // layout[5] is the column count and layout[4] the row count; padding holds the column, row,
      // column span, row span, then top, bottom, left and right margins.
      int cellWidth = width / this.layout[5];
      int cellHeight = height / this.layout[4];
      int usedWidth = cellWidth * this.layout[5];
      // Width 103 in 4 columns gives cell 25, used 100 and remainder 3 + 1 = 4.
      int remainder = width % cellWidth;
      ++remainder;
      int count = this.children.size();

      for(int index = 0; index < count; ++index) {
         Element child = (Element)this.children.elementAt(index);
         // Children without padding are not placed.
         if (child.padding != null) {
            int childWidth = child.padding[2] * cellWidth - child.padding[6] - child.padding[7];
            int childHeight = child.padding[3] * cellHeight - child.padding[4] - child.padding[5];
            int x = left + child.padding[0] * cellWidth + child.padding[6];
            int y = top + child.padding[1] * cellHeight + child.padding[4];
            // A child whose span ends at the last column gets the remainder, so one spanning
            // columns 2 and 3 above grows by 4.
            if ((child.padding[0] + child.padding[2]) * cellWidth == usedWidth) {
               childWidth += remainder;
            }

            if (child.syncEnabled) {
               child.setBounds(x, y, childWidth, childHeight);
            } else {
               child.setBounds(x + (childWidth - child.values[5]) / 2, y + (childHeight - child.values[6]) / 2, child.values[5], child.values[6]);
            }
         }
      }

   }

   public void arrangeBorder() {
      int left = this.values[9];
      int top = this.values[10];
      int width = this.values[5] - this.values[9] - this.values[11];
      int height = this.values[6] - this.values[10] - this.values[12];
      // Keys come from the layer set by addChildKeyed.
      Element north = this.childByKey(0);
      Element south = this.childByKey(1);
      Element west = this.childByKey(2);
      Element east = this.childByKey(3);
      Element center = this.childByKey(4);
      int fullWidth = width;
      int sideHeight = height;
      if (north != null) {
         // The width is stored before measuring so a nested container measures against it.
         north.values[5] = width;
         if (north instanceof Container) {
            Container container = (Container)north;
            container.measure();
         }

         // The north height is its preferred height, capped by the remaining height.
         north.setBounds(left, top, width, this.preferredHeight(north, width, height));
         top += north.values[6] + this.layout[1];
         height -= north.values[6] + this.layout[1];
         sideHeight = height;
      }

      int size;
      if (south != null) {
         south.values[5] = width;
         if (south instanceof Container) {
            Container container = (Container)south;
            container.measure();
         }

         size = this.preferredHeight(south, width, height);
         // South is anchored to the bottom inset rather than stacked under north.
         south.setBounds(left, this.values[6] - size - this.values[12], width, size);
         height -= south.values[6] + this.layout[2];
         sideHeight = height;
      }

      if (west != null) {
         if (west instanceof Container) {
            Container container = (Container)west;
            container.measure();
         }

         size = this.preferredWidth(west, width);
         // sideHeight is 0 only when no vertical room is left; the side then uses its own
         // preferred height.
         if (sideHeight == 0) {
            sideHeight = this.preferredHeight(west, size, height);
         }

         west.setBounds(left, top, size, sideHeight);
         left += west.values[5] + this.layout[3];
         width -= west.values[5] + this.layout[3];
         fullWidth = width;
         sideHeight = height;
      }

      if (east != null) {
         if (east instanceof Container) {
            Container container = (Container)east;
            container.measure();
         }

         size = this.preferredWidth(east, width);
         if (sideHeight == 0) {
            sideHeight = this.preferredHeight(east, size, height);
         }

         // East is anchored to the right inset.
         east.setBounds(this.values[5] - size - this.values[11], top, size, sideHeight);
         width -= east.values[5] + this.layout[4];
      }

      if (center != null) {
         // Bounds are set before measuring so a nested container measures against the centre area,
         // then set again because measuring may resize it.
         center.setBounds(left, top, width, height);
         if (center instanceof Container) {
            Container container = (Container)center;
            container.measure();
         }

         center.setBounds(left, top, width, height);
      }

      // No width is left, so the minimum width is stored in values[14]: the wider of north and
      // south, or the side gaps plus the west, east and centre widths if larger. preferredWidth
      // reads that value for this container.
      if (width == 0) {
         size = 0;
         if (north != null) {
            size = north.values[5];
         }

         if (south != null && size < south.values[5]) {
            size = south.values[5];
         }

         int total = this.layout[3] + this.layout[4];
         if (west != null) {
            total += west.values[5];
         }

         if (east != null) {
            total += east.values[5];
         }

         if (center != null) {
            total += center.values[5];
         }

         if (size < total) {
            size = total;
         }

         this.values[14] = size;
      }

      // Likewise, the minimum height is stored in values[16]: the tallest of west, east and
      // centre, plus both gaps and the north and south heights.
      if (height == 0) {
         size = 0;
         if (west != null) {
            size = west.values[6];
         }

         if (east != null && size < east.values[6]) {
            size = east.values[6];
         }

         if (center != null && size < center.values[6]) {
            size = center.values[6];
         }

         size += this.layout[1] + this.layout[2];
         if (north != null) {
            size += north.values[6];
         }

         if (south != null) {
            size += south.values[6];
         }

         this.values[16] = size;
      }

   }
}
