/*
 * Holds playback state for one animation over a SpriteSet: the current frame index, a tick counter
 * within that frame, a play mode, a loop count and a listener. play() picks the frame and wraps
 * out-of-range values. advanceFrame() counts ticks up to the sheet's getCellWidth for the frame,
 * then wraps or holds according to the mode and notifies the listener once. A child from
 * createChild shares the sheet data and draws with its parent's frame and tick, and never advances
 * itself. setSheet must run before setFrameCell, because it allocates the per-frame cell mapping
 * that the draw calls receive along with the layers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimationState {

	/**
	 * Shared by all instances; each constructor call takes the next value of this counter as the
	 * instance's uid.
	 */
	private static GameUtil idGenerator = new GameUtil();

	private int uid;
	private SpriteSet sheet;
	private SpriteSheet[] layers;
	private int[][] frameCells;
	private AnimationState parent;

	private String name;

	private int frameIndex;
	private int tick;
	private int width;
	private int height;
	private int speed;

	private int playMode;
	private int loops;

	private boolean paused;
	private boolean finished;
	private boolean active;

	private AnimationListener eventListener;

	/**
	 * Starts with width 192, speed 1, height 0 and no sheet; drawing, advancing and play all
	 * dereference sheet, so setSheet must be called first.
	 */
	public AnimationState(String name) {
		this.name = name;
		this.parent = null;
		this.width = 192;
		this.speed = 1;
		this.uid = idGenerator.nextCounter();
	}

	/**
	 * The copy shares the same sheet, frameCells and layers references, so setFrameCell on one
	 * also changes the other's existing rows. The frame index is rounded down to a multiple of
	 * four, so 7 gives 4 and 9 gives 8. Mode, loops, listener and flags are not copied, so the
	 * copy starts disabled and draws nothing until setEnabled(true).
	 */
	public AnimationState copy() {
		AnimationState clone = new AnimationState(this.name);
		clone.tick = this.tick;
		clone.frameIndex = this.frameIndex / 4 * 4;
		clone.sheet = this.sheet;
		clone.frameCells = this.frameCells;
		clone.layers = this.layers;
		return clone;
	}

	/**
	 * The child takes its frame and tick from this instance in drawAt, and its own advanceFrame
	 * does nothing.
	 */
	public AnimationState createChild() {
		AnimationState child = this.copy();
		child.parent = this;
		return child;
	}

	public String getName() {
		return this.name;
	}

	public int getUid() {
		return this.uid;
	}

	public int getWidth() {
		return this.width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSpeed() {
		return this.speed;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return this.height;
	}

	public boolean isActive() {
		return this.paused;
	}

	public void setActive(boolean paused) {
		this.paused = paused;
	}

	/**
	 * This flag gates drawing, advancing and hasPendingEvent.
	 */
	public boolean isEnabled() {
		return this.active;
	}

	public void setEnabled(boolean active) {
		this.active = active;
	}

	/**
	 * Allocates one null row per sheet frame and discards any earlier mappings.
	 */
	public void setSheet(SpriteSet sheet) {
		this.sheet = sheet;
		this.frameCells = new int[sheet.getFrameCount()][];
	}

	/**
	 * A negative cell clears the whole row for the frame. Otherwise the row is created on first
	 * use with getFrameSize(frame) entries of -65536, which is high -1 and low 0. For example,
	 * high 2 and low 5 pack to 0x00020005, and low -1 is masked to 0xFFFF.
	 */
	public void setFrameCell(int frame, int cell, int high, int low) {
		if (cell < 0) {
			this.frameCells[frame] = null;
		} else {
			if (this.frameCells[frame] == null) {
				this.frameCells[frame] = new int[this.sheet.getFrameSize(frame)];
				int count = this.frameCells[frame].length;

				for (int i = 0; i < count; ++i) {
					this.frameCells[frame][i] = -65536;
				}
			}

			// high value in the upper 16 bits, low value in the lower 16 bits
			this.frameCells[frame][cell] = high << 16 | low & 0xFFFF;
		}
	}

	/**
	 * Rebuilds layers one element longer with the new sprite last, so the order of calls is the
	 * layer order.
	 */
	public void addLayer(String path) {
		SpriteSheet sprite = Engine.engine.loadSprite(path, true);
		Vector list = new Vector();
		int i;
		if (this.layers != null) {
			for (i = 0; i < this.layers.length; ++i) {
				list.addElement(this.layers[i]);
			}
		}

		list.addElement(sprite);
		this.layers = new SpriteSheet[list.size()];
		list.copyInto(this.layers);
	}

	public void drawAt(Graphics g, int x, int y) {
		if (this.active) {
			if (this.parent == null) {
				this.sheet.drawCellMapped(g, this.frameIndex, this.tick, x, y, this.frameCells, this.layers);
			} else {
				this.sheet.drawCellMapped(g, this.parent.frameIndex, this.parent.tick, x, y, this.frameCells,
						this.layers);
			}
		}
	}

	public void drawAtFrame(Graphics g, int frame, int x, int y) {
		if (this.active) {
			this.sheet.drawFrameMapped(g, frame, x, y, this.frameCells, this.layers);
		}
	}

	/**
	 * For example, with a cell width of 3 in mode 0 the tick goes 1, 2, then 3, which resets it to
	 * 0 and sets finished. Modes 1 and 2 step back one, so the tick stays on its last value; other
	 * modes leave it past the end. The listener gets loops as its event id only when loops > 0 and
	 * finished was still false. frameIndex never changes here.
	 */
	public void advanceFrame() {
		if (this.parent == null) {
			if (this.active) {
				++this.tick;
				if (this.tick >= this.sheet.getCellWidth(this.frameIndex)) {
					switch (this.playMode) {
					case 0:
						this.tick = 0;
						break;
					case 1:
					case 2:
						--this.tick;
						break;
					default:
						break;
					}

					if (this.loops > 0 && !this.finished) {
						this.notifyEvent(this.loops, this.eventListener);
					}

					this.finished = true;
				}

			}
		}
	}

	public boolean isOverLimit() {
		if (this.sheet.getCellCount() >= Engine.frameThreshold) {
			return true;
		}
		return false;
	}

	public int getFrameCount() {
		return this.sheet.getCellCount();
	}

	/**
	 * True while a non-zero mode with positive loops has not reached the end of its frame and the
	 * animation is enabled.
	 */
	public boolean hasPendingEvent() {

		if (this.playMode != 0 && this.loops > 0 && !this.finished && this.active) {
			return true;
		}
		return false;
	}

	public void notifyEvent(int eventId, AnimationListener listener) {
		listener.onEvent(eventId, this.uid);
	}

	/**
	 * The frame is reset only if it differs from the current one or loopCount >= 0. Replaying the
	 * same frame with a negative loopCount keeps tick and finished and only replaces the mode,
	 * loops and listener. Out-of-range frames wrap: -1 gives the last cell, and any index at or
	 * past the count gives 0.
	 */
	public void play(int frame, int mode, int loopCount, AnimationListener listener) {
		if (frame != this.frameIndex || loopCount >= 0) {
			if (frame < 0) {
				frame = this.sheet.getCellCount() - 1;
			} else if (frame >= this.sheet.getCellCount()) {
				frame = 0;
			}

			this.frameIndex = frame;
			this.tick = 0;
			this.finished = false;
		}

		this.playMode = mode;
		this.loops = loopCount;
		this.eventListener = listener;
	}

	public int[] getCurrentFrameData() {
		return this.sheet.computeCellBounds(this.frameIndex);
	}

	/**
	 * A negative frame means the current frame.
	 */
	public int[] getFrameData(int frame) {
		return frame < 0 ? this.sheet.getCellBounds(this.frameIndex) : this.sheet.getCellBounds(frame);
	}

	/**
	 * Two AnimationState objects are equal when their names match; any other object falls back to
	 * identity.
	 */
	public boolean equals(Object other) {
		if (other instanceof AnimationState) {
			if (((AnimationState) other).name.equals(this.name)) {
				return true;
			}
			return false;
		}

		return super.equals(other);
	}
}
