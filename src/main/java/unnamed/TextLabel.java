/*
 * Draws a text element inside an optional banded frame and tiled icon border, clipped to its inner
 * area and placed by an alignment code. Text is measured with the outline font or NetTask.font, or
 * through drawRichLines when wrapping, and the width is compared with the inner width to set
 * overflowing. While scrolling is on and the text overflows, each onActivate moves scrollOffset,
 * either in a loop or back and forth, and draw shifts the text by that offset. The Selectable
 * methods map to the scrolling flag and the scroll speed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextLabel extends Element implements Paintable, Selectable {
    public String text;
    public boolean outlined;
    public int textColor;
    public int outlineColor;
    public int alignment;
    public int[] frames;
    public SpriteSheet icon;
    public int iconIndex;
    public boolean scrolling;
    /**
     * True when textWidth exceeds the inner width; recomputed by setBounds and setText.
     */
    public boolean overflowing;
    public int textWidth;
    public int scrollSpeed;
    public boolean wrapping;
    /**
     * Horizontal pixel shift added to the text x in every alignment; negative values move the text
     * left.
     */
    public int scrollOffset;
    public boolean scrollingBack;
    public boolean loop;
    
    public TextLabel(Scene scene, int type, int[] values, String tag) {
        super(scene, type, values, tag);
        scrollSpeed = 3;
        this.loop = true;
    }

    /**
     * The frames array is copied, but the icon sheet is shared with this label.
     */
    public Element duplicate(Scene scene) {
        TextLabel copy = new TextLabel(scene, 0, this.cloneValues(), this.tag);
        this.copyTo(copy);
        copy.text = text;
        copy.outlined = outlined;
        copy.textColor = textColor;
        copy.outlineColor = outlineColor;
        copy.alignment = alignment;
        copy.icon = icon;
        copy.iconIndex = iconIndex;
        copy.scrolling = scrolling;
        copy.overflowing = overflowing;
        copy.textWidth = textWidth;
        copy.scrollSpeed = scrollSpeed;
        copy.wrapping = wrapping;
        copy.scrollOffset = scrollOffset;
        copy.scrollingBack = scrollingBack;
        copy.loop = loop;
        if (this.frames != null) {
            copy.frames = new int[this.frames.length];
            System.arraycopy(this.frames, 0, copy.frames, 0, copy.frames.length);
        }
        return copy;
    }
    
    public void configure(String textContent, boolean drawOutline, int textColor, int outlineColor, int alignment) {
        this.text = textContent;
        this.outlined = drawOutline;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        this.alignment = alignment;
        this.measureText();
    }
    
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        this.checkOverflow();
    }
    
    /**
     * Inner width is values[5] minus the side insets values[9] and values[11]; e.g. 100 - 4 - 4 =
     * 92, so text 120 pixels wide overflows.
     */
    private void checkOverflow() {
        if (this.values[5] - this.values[9] - this.values[11] < textWidth) {
            this.overflowing = true;
        } else {
            this.overflowing = false;
        }
    }
    
    public void setIcon(int[] marginBorder, String iconSrc, int iconIndex) {
        this.frames = marginBorder;
        if (iconSrc != null) {
            // Sets the icon index only when a source is given; with null the previous icon is
            // kept.
            this.icon = (SpriteSheet) GameUtil.getObjectSetting(iconSrc);
            this.iconIndex = iconIndex;
        }
    }
    
    public String getText() {
        return this.text;
    }
    
    public void setText(String text) {
        this.text = text;
        // Wrapping text is measured through setWrapping, other text through measureText, before
        // overflow is checked again.
        if (wrapping) {
            this.setWrapping(wrapping);
        } else {
            this.measureText();
        }
        this.checkOverflow();
    }
    
    /**
     * Line height goes to values[16] and width to values[14] and textWidth, from the font that
     * draw will use for the same outlined setting.
     */
    private void measureText() {
        if (outlined) {
            this.values[16] = GameUtil.fontLineHeight();
            this.values[14] = GameUtil.stringPixelWidth(text);
        } else {
            this.values[16] = NetTask.font.getHeight();
            this.values[14] = NetTask.font.stringWidth(text);
        }
        this.textWidth = this.values[14];
    }
    
    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
        if (text != null) {
            // drawRichLines is called with no Graphics, and its return value is taken as the text
            // width; values[16] is not updated here.
            this.values[14] = GameUtil.drawRichLines(null, this.text, 0, 0, 0, 0, true, 0);
            this.textWidth = this.values[14];
        }
    }
    
    public void draw() {
        if (this.frames != null) {
            GameUtil.drawBandedBox(NetTask.screenGraphics, this.values[7], this.values[8], this.values[5], this.values[6], this.frames);
        }
        if (this.icon != null) {
            GameUtil.tileBorder(NetTask.screenGraphics, this.values[7], this.values[8], this.values[5], this.values[6], this.icon, this.iconIndex);
        }
        if (this.text != null) {
            // values[31] and values[32] are added to every position and to the clip.
            int pX = this.values[31], pY = this.values[32];
            int drawWidth = this.values[5] - this.values[9] - this.values[11];
            int drawHeight = this.values[6] - this.values[10] - this.values[12];
            int alignFlag = this.alignment;
            int textX, textY;

            switch (this.alignment) {
                case 3:
                    // centred both ways; drawn as top | hcenter
                    alignFlag = Graphics.TOP | Graphics.HCENTER;
                    textX = pX + this.values[7] + this.values[9] + this.scrollOffset + (drawWidth/2);
                    // With drawHeight 30 and a 12 pixel font, the text starts (30 - 12) / 2 = 9
                    // pixels below the inner top.
                    textY = pY + this.values[8] + this.values[10] + (drawHeight - NetTask.font.getHeight())/2;
                    break;
                
                case 17:
                    textX = pX + this.values[7] + this.values[9] + this.scrollOffset + (drawWidth/2);
                    textY = pY + this.values[8] + this.values[10];
                    break;
                
                case 6:
                    // left and centred vertically; drawn as top | left, centred as in case 3
                    alignFlag = Graphics.TOP | Graphics.LEFT;
                    textX = pX + this.values[7] + this.values[9] + this.scrollOffset;
                    textY = pY + this.values[8] + this.values[10] + (drawHeight - NetTask.font.getHeight())/2;
                    break;
                    
                default:
                    textX = pX + this.values[7] + this.values[9] + this.scrollOffset;
                    textY = pY + this.values[8] + this.values[10];
                    break;
            }
            // The clip matches the inner area, so scrolled or long text is cut at the insets.
            NetTask.screenGraphics.setClip(this.values[31] + this.values[7] + this.values[9], this.values[32] + this.values[8] + this.values[10], drawWidth, drawHeight);
            
            if (this.wrapping) {
                GameUtil.drawRichLines(NetTask.screenGraphics, this.text, textX, textY, textColor, outlineColor, this.outlined, alignFlag);
            } else {
                if (outlined) {
                    GameUtil.drawStringOutlinedInside(NetTask.screenGraphics, this.text, textX, textY, textColor, outlineColor, alignFlag);
                } else {
                    NetTask.screenGraphics.setColor(this.textColor);
                    NetTask.screenGraphics.drawString(this.text, textX, textY, alignFlag);
                }
            }
            
            // The clip is reset to the full screen, not to the clip that was set before.
            NetTask.screenGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
    }
    
    /**
     * Scrolling advances one step per call, and only while scrolling is on and the text overflows.
     */
    public void onActivate() {
        if (this.scrolling && this.overflowing) {
            this.stepScroll();
        }
    }
    
    /**
     * Looping moves the text left by scrollSpeed; non-looping text moves left to a limit, then
     * back right past 5 pixels, then left again.
     */
    private void stepScroll() {
        if (this.scrollingBack) {
            if (this.scrollOffset > 5) {
                this.scrollingBack = false;
            } else this.scrollOffset += this.scrollSpeed;
        } else if (!loop && this.scrollOffset < this.values[5] - this.textWidth - this.values[9] - this.values[11] - 5) {
            this.scrollingBack = true;
        } else {
            this.scrollOffset -= this.scrollSpeed;
            // Once the text is fully off the left edge it restarts at the inner width; e.g. with
            // width 120 and speed 3, an offset of -123 jumps to 92.
            if (this.scrollOffset + this.textWidth < 0 && loop) {
                this.scrollOffset = this.values[5] - this.values[9] - this.values[11];
            }
        }
    }
    
    /**
     * Reports true only while the label is actually scrolling, so a label that fits reads as
     * unselected even with scrolling set.
     */
    public boolean isSelected() {
        return this.scrolling && this.overflowing;
    }
    
    public void setSelected(boolean scrolling) {
        this.scrolling = scrolling;
        if (!scrolling) {
            this.resetScroll();
        }
    }
    
    /**
     * The Selectable index is used as the scroll speed in pixels per step.
     */
    public void setIndex(int index) {
        this.scrollSpeed = index;
    }
    
    public void resetScroll() {
        this.scrollOffset = 0;
    }
    
    public void setLoop(boolean loop) {
        this.loop = loop;
    }
    
    public void setScrollPercent(int percent) {
        // 0x64 is 100, so 50 percent of a 92 pixel inner width gives an offset of 46.
        this.scrollOffset = (this.values[5] - this.values[9] - this.values[11]) * percent / 0x64;
    }
    
    public void setScrollPosition(int pos) {
        this.scrollOffset = pos;
    }
    
    public int getScrollOffset() {
        return this.scrollOffset;
    }
}
