/*
 * Describes a floating number or text item; draw selects a drawing helper by type, and equals
 * matches text items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RenderItem {

    public byte type; // 0=image, 1=text, 2=text (flag set)
    public int imageId;
    public long timestamp;
    public String text;
    public int number;
    public int holdTicks;
    public int riseTicks;
    public int riseStep;
    public int rise;
    public int duration;
    public int placement;
    public int ticks;
    public int delay;
    public int dirX;
    public int driftTicks;
    public int driftStep;
    public boolean timed;

    /**
     * 绘制渲染项到指定的图形上下文中。
     */
    public void draw(Graphics g, int x, int y, int number, int height, int rise, int percent, int ticks) {
        // Type 0 draws the number argument, not the number field, as icons from imageId. Types 1
        // and 2 draw scrolled text and differ only in the last flag; any other type draws nothing.
        switch (this.type) {
            case 0: // 绘制图片
                GameUtil.drawNumberIcons(g, x, y, number, this.imageId, rise, percent, ticks);
                break;
            case 1: // 绘制文本
                GameUtil.drawScrolledText(g, x, y, this.text, this.imageId, rise, percent, ticks, false);
                break;
            case 2: // 绘制文本 (末参数为 true)
                GameUtil.drawScrolledText(g, x, y, this.text, this.imageId, rise, percent, ticks, true);
                break;
        }
    }

    /**
     * 比较两个渲染项是否相等
     * <p>
     * 相等条件: 类型相同且不为 0，文本相同，imageId 相同
     *
     * @param other 另一个渲染项
     * @return 如果两个渲染项相等返回 true
     */
    public boolean equals(Object other) {
        // The argument is cast without a check. An argument of type 0 is never equal, not even to
        // itself. Text items match when type, text and imageId agree, and an item whose own text
        // is null never matches.
        RenderItem that = (RenderItem) other;
        if (that.type != 0) {
            if (this.type == that.type &&
                    this.text != null &&
                    this.text.equals(that.text) &&
                    this.imageId == that.imageId) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

}
