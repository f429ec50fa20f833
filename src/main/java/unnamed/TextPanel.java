/*
 * Shows wrapped, paged text inside a box laid out by Container's values array. Setting text or
 * bounds re-wraps it to the inner width and works out how many lines fit per page. That count
 * drives scrolling line by line (scrollNext, scrollPrev), paging with wrap-around (onChange) and
 * the sidebar's range. draw paints an optional banded frame and tiled border, then only the
 * visible lines; getPreferredWidth and getHeightFor measure the text for layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextPanel extends Container implements Paintable {
    public String text;
    public String[] lines;
    public int textColor;
    public boolean outlined;
    public int linesPerPage;
    public int lineCount;
    public int maxScroll;
    public int scrollOffset;
    public int pageIndex;
    public int pageCount;
    public int[] frameData;
    public SpriteSheet iconSprite;
    public int iconFrame;
    public int lineSpacing;

    public TextPanel(Scene scene, int type, int[] values, String tag) {
        super(scene, type, values, tag);
        // The font height is stored in values[16] once the base constructor has taken the values
        // array.
        values[16] = NetTask.font.getHeight();
    }

    /**
     * The lines and frameData arrays are copied element by element, so the duplicate does not
     * share them with this panel.
     */
    public Element duplicate(Scene scene) {
        TextPanel copy = new TextPanel(scene, 0, this.cloneValues(), this.tag);
        this.copyTo(copy);
        copy.text = this.text;
        copy.textColor = this.textColor;
        copy.outlined = this.outlined;
        copy.linesPerPage = this.linesPerPage;
        copy.lineCount = this.lineCount;
        copy.maxScroll = this.maxScroll;
        copy.scrollOffset = this.scrollOffset;
        copy.pageIndex = this.pageIndex;
        copy.pageCount = this.pageCount;
        copy.lineSpacing = this.lineSpacing;
        if (this.lines != null) {
            copy.lines = new String[this.lines.length];
            System.arraycopy(this.lines, 0, copy.lines, 0, copy.lines.length);
        }

        if (this.frameData != null) {
            copy.frameData = new int[this.frameData.length];
            System.arraycopy(this.frameData, 0, copy.frameData, 0, copy.frameData.length);
        }

        return copy;
    }

    /**
     * Unlike setText, this does not re-wrap, so lines keep their old content until the next
     * setText or setBounds.
     */
    public void setTextStyle(String text, int color, boolean outlined) {
        this.text = text;
        this.textColor = color;
        this.outlined = outlined;
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        this.rewrap();
    }

    /**
     * Takes effect in the line count at the next re-wrap; draw also uses it directly for the step
     * between lines.
     */
    public void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    public void setIcon(int[] frameData, String spriteName, int frame) {
        this.frameData = frameData;
        if (spriteName != null) {
            this.iconSprite = (SpriteSheet)GameUtil.getObjectSetting(spriteName);
            this.iconFrame = frame;
        }

    }

    public void setText(String text) {
        this.text = text;
        this.rewrap();
    }

    // Re-wraps the text to the current bounds and resets scrolling.
    private void rewrap() {
        this.scrollOffset = 0;
        this.pageIndex = 0;
        this.lines = GameUtil.formatLines(this.text, this.values[5] - this.values[9] - this.values[11], NetTask.font);
        this.lineCount = this.lines.length;
        // Inner height plus one spacing, divided by the line pitch, because the last line needs no
        // gap after it; e.g. inner height 100, font 14, spacing 2: (100 + 2) / 16 = 6 lines.
        this.linesPerPage = (this.values[6] - this.values[10] - this.values[12] + this.lineSpacing) / (NetTask.font.getHeight() + this.lineSpacing);
        if (this.linesPerPage > 0) {
            // Rounds up, so 13 lines at 6 per page give 3 pages; when not even one line fits,
            // pageCount falls back to 1.
            this.pageCount = (this.lineCount + this.linesPerPage - 1) / this.linesPerPage;
            this.overflowed = true;
        } else {
            this.pageCount = 1;
        }

        // Capping at the line count keeps maxScroll from going negative: 4 lines with room for 6
        // give maxScroll 0 rather than -2.
        if (this.linesPerPage > this.lineCount) {
            this.linesPerPage = this.lineCount;
        }

        this.maxScroll = this.lineCount - this.linesPerPage;
        if (this.sideBar != null) {
            this.sideBar.reset();
            // The sidebar's timer gets the scroll range in pixels, while the scroll methods set
            // its hits to the current offset in pixels.
            this.sideBar.timer = this.maxScroll * NetTask.font.getHeight();
        }

    }

    public String getText() {
        return this.text;
    }

    public void scrollNext() {
        ++this.scrollOffset;
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }

        if (this.sideBar != null) {
            this.sideBar.hits = this.scrollOffset * NetTask.font.getHeight();
        }

    }

    public void scrollPrev() {
        --this.scrollOffset;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

        if (this.sideBar != null) {
            this.sideBar.hits = this.scrollOffset * NetTask.font.getHeight();
        }

    }

    /**
     * Advances a whole page and wraps to the top once past the last line; e.g. 13 lines at 6 per
     * page step through offsets 0, 6 and 12, then back to 0.
     */
    public void onChange() {
        this.scrollOffset += this.linesPerPage;
        ++this.pageIndex;
        if (this.scrollOffset >= this.lineCount) {
            this.scrollOffset = 0;
            this.pageIndex = 0;
        }

        if (this.sideBar != null) {
            this.sideBar.hits = this.scrollOffset * NetTask.font.getHeight();
        }

    }

    public void draw() {
        if (this.frameData != null) {
            GameUtil.drawBandedBox(NetTask.screenGraphics, this.values[31] + this.values[7], this.values[32] + this.values[8], this.values[5], this.values[6], this.frameData);
        }

        if (this.iconSprite != null) {
            GameUtil.tileBorder(NetTask.screenGraphics, this.values[31] + this.values[7], this.values[32] + this.values[8], this.values[5], this.values[6], this.iconSprite, this.iconFrame);
        }

        // Draws from scrollOffset up to one page past it, capped at lineCount; each line sits one
        // font height plus spacing below the previous, starting one pixel below values[32] +
        // values[8] + values[10].
        int end = this.scrollOffset + this.linesPerPage;
        if (end >= this.lineCount) {
            end = this.lineCount;
        }

        NetTask.screenGraphics.setColor(this.textColor);
        int top = this.values[32] + this.values[8] + this.values[10] + 1;

        for(int line = this.scrollOffset; line < end; ++line) {
            GameUtil.drawRichLines(NetTask.screenGraphics, this.lines[line], this.values[31] + this.values[7] + this.values[9], top + (line - this.scrollOffset) * (NetTask.font.getHeight() + this.lineSpacing), this.textColor, 0, this.outlined, Graphics.TOP | Graphics.LEFT);
        }

    }

    public int getPreferredWidth() {
        // Wraps against values[13] less the horizontal insets, then adds those insets back to the
        // widest line.
        String[] wrapped = GameUtil.formatLines(this.text, this.values[13] - this.values[9] - this.values[11], NetTask.font);
        int width = GameUtil.maxStringWidth(wrapped, true);
        width = width + this.values[9] + this.values[11];
        return width;
    }

    /**
     * Height is n font heights plus n - 1 spacings plus top and bottom insets, capped at
     * values[15]; e.g. 3 lines, font 14, spacing 2, insets 4 and 4: 3 * 16 - 2 + 8 = 54.
     */
    public int getHeightFor(int width) {
        String[] wrapped = GameUtil.formatLines(this.text, width - this.values[9] - this.values[11], NetTask.font);
        int height = wrapped.length;
        height = (NetTask.font.getHeight() + this.lineSpacing) * height - this.lineSpacing + this.values[10] + this.values[12];
        if (height > this.values[15]) {
            height = this.values[15];
        }

        return height;
    }
}
