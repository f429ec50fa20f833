/*
 * Draws one positioned element in up to four layers, in this order: a banded box from the frame
 * array, a sprite frame centred in that box, a number anchored at its bottom-right corner, and a
 * bordered overlay box. Each layer appears only when its data is set. The box's x is values[31] +
 * values[7], its y is values[32] + values[8], and values[5] and values[6] are its width and
 * height. setSprite and setFont look up their SpriteSheets by name through
 * GameUtil.getObjectSetting. duplicate makes a new Icon on another Scene with the same settings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Icon extends Element implements Paintable {
	public int[] frame;
	public int overlayIndex;
	public boolean showOverlay;
	public int frameIndex, align, anchor;
	public SpriteSheet sheet;

	public int value, valueHeight, valueWidth, color, fontIndex;
	public SpriteSheet font;

	public Icon(Scene scene, int type, int[] values, String tag) {
		super(scene, type, values, tag);
	}

	public Element duplicate(Scene scene) {
		Icon copy = new Icon(scene, 0, cloneValues(), tag);

		copyTo(copy);
		
		// The frame array gets its own copy so that editing one Icon's border leaves the other
		// alone, while the sprite and font sheets stay shared.
		if (frame != null) {
			copy.frame = new int[frame.length];
			System.arraycopy(frame, 0, copy.frame, 0, copy.frame.length);
		}

		copy.sheet = sheet;
		copy.frameIndex = frameIndex;
		copy.anchor = anchor;
		copy.align = align;

		copy.font = font;
		copy.fontIndex = fontIndex;
		copy.color = color;
		copy.valueWidth = valueWidth;
		copy.valueHeight = valueHeight;
		copy.value = value;

		copy.overlayIndex = overlayIndex;
		copy.showOverlay = showOverlay;

		return copy;
	}

	public void setSprite(int[] border, String sheetName, int frameIndex, int anchor, int align) {
		frame = border;

		if (sheetName != null) {
			sheet = (SpriteSheet) GameUtil.getObjectSetting(sheetName);
			// The sheet must be assigned before setFrameIndex, which reads frame sizes from it; a
			// null sheetName keeps the previous sheet, frame index, anchor and align.
			setFrameIndex(frameIndex);
			this.anchor = anchor;
			this.align = align;
		}
	}

	public void setFont(String fontName, int fontIndex, int color,
			int valueWidth, int valueHeight) {
		font = (SpriteSheet) GameUtil.getObjectSetting(fontName);
		this.fontIndex = fontIndex;
		this.color = color;
		this.valueWidth = valueWidth;
		this.valueHeight = valueHeight;
	}

	public void setFrame(int[] frame) {
		this.frame = frame;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setFrameIndex(int index) {
		frameIndex = index;
		// A negative index hides the sprite, because draw checks frameIndex >= 0, and it leaves
		// the stored size unchanged.
		if (frameIndex >= 0) {
			// size the element to the selected sprite frame
			values[14] = sheet.getFrameWidth(frameIndex);
			values[16] = sheet.getFrameHeight(frameIndex);
		}
	}

	public void setOverlay(boolean flag, int overlayIndex) {
		showOverlay = flag;
		this.overlayIndex = overlayIndex;
	}

	// Paintable

	public void draw() {
		if (frame != null) {
			GameUtil.drawBandedBox(NetTask.screenGraphics, values[31] + values[7],
					values[32] + values[8], values[5], values[6], frame);
		}

		if (sheet != null && frameIndex >= 0) {
			sheet.drawFrame(NetTask.screenGraphics, frameIndex, values[31] + values[7] + values[5] / 2, values[32]
					+ values[8] + values[6] / 2, anchor, align);
		}

		if (font != null && fontIndex >= 0 && value > 0) {
			// The digits are anchored bottom-right, inset from the box corner, so with x 10, width
			// 40 and valueWidth 4 the text ends at 46; a zero or negative value draws nothing.
			GameUtil.drawDigitString(NetTask.screenGraphics, font, fontIndex, new Integer(value).toString(), values[31]
					+ values[7] + values[5] - valueWidth, values[32] + values[8] + values[6] - valueHeight, color,
					Graphics.BOTTOM | Graphics.RIGHT);
		}

		if (showOverlay)
			GameUtil.drawBorderedBox(NetTask.screenGraphics, overlayIndex, values[31] + values[7], values[32]
					+ values[8], values[5], values[6]);
	}
}
