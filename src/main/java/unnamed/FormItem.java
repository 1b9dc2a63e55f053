/*
 * Base class for the rows a Form shows. The Form attaches the item, asks measureHeight for its
 * height at a given width, sets its final width and height, calls arrange, then calls drawItem
 * every frame with the visible part. By default an item is focusable, lets focus move away,
 * ignores keys, and does nothing on update, activation or decoration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FormItem {
    protected Form form;
    private int width;
    private int height;
    private BitmapFont font;
    private boolean selected = false;
    private int padding = 0;
    private int offset = 0;

    abstract int measureHeight(int availableWidth);

    final void attach(Form form) {
        this.form = form;
    }

    public final int getItemWidth() {
        return this.width;
    }

    public final int getItemHeight() {
        return this.height;
    }

    boolean isFocusable() {
        return true;
    }

    /**
     * top is the number of rows hidden above the view, and height is the number of rows visible.
     */
    abstract void drawItem(Graphics g, int top, int height);

    final void setWidth(int width) {
        this.width = width;
    }

    final void setHeight(int height) {
        this.height = height;
    }

    public final BitmapFont getFont() {
        return this.font;
    }

    public final void setFont(BitmapFont font, boolean redraw) {
        this.font = font;
    }

    abstract void arrange();

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean handleKey(int key, long now) {
        return false;
    }

    boolean handleKeyRelease(int key) {
        return false;
    }

    void update(long now) {
    }

    void onActivate() {
    }

    public final int getOffset() {
        return this.offset;
    }

    public final void resetOffset(int unused) {
        this.offset = 0;
    }

    /**
     * Returning false keeps focus on this item when up or down is pressed.
     */
    boolean allowsFocusMove() {
        return true;
    }

    void paintDecor(Graphics g) {
    }
}
