/*
 * A form item showing wrapped text with highlight markers and an optional image centered below it.
 * measureHeight wraps the text for a width and arrange rewraps it if the item width changed; both
 * must have run before drawItem, which draws only the lines inside the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Label extends FormItem {
    private String text;
    private WrappedText textBlock;
    private Image image;
    private int extraGap = 0;
    private int normalColor = 2;
    private int highlightColor = 2;
    private boolean centered = false;
    private boolean highlighted = false;

    public Label(String text, Image image, boolean centered, boolean highlighted) {
        this.centered = centered;
        this.highlighted = highlighted;
        this.text = text;
        this.image = image;
    }

    public Label(String text, Image image) {
        this(text, image, false, false);
    }

    final int measureHeight(int width) {
        layoutText(width);
        // The text gets a gap above and below; an image adds another gap plus its own height.
        int height = this.textBlock.getHeight() + (form.getItemGap() << 1);
        if (this.image != null) {
            height += form.getItemGap() + this.image.getHeight();
        }

        return height;
    }

    final void drawItem(Graphics g, int clipY, int clipHeight) {
        int span = getFont().getFrameHeight();
        int visibleStart = (clipY - form.getItemGap()) / span;
        int visibleEnd = (clipY + clipHeight - form.getItemGap()) / span;
        if (visibleEnd >= this.textBlock.lines.length) {
            visibleEnd = this.textBlock.lines.length - 1;
        }
        // Lines inside highlight markers get normalColor; the others get highlightColor when
        // highlighted is set, else 0.
        this.textBlock.drawLines(g, 0, form.getItemGap(), this.centered ? WrappedText.CENTER : WrappedText.LEFT,
                this.highlighted ? this.highlightColor : 0, this.normalColor,
                visibleStart, visibleEnd);

        if (image != null) {
            int y = (form.getItemGap() << 1) + this.textBlock.getHeight();
            int x = (getItemWidth() - image.getWidth()) / 2;

            if (y > clipY + clipHeight || y + this.image.getHeight() <= clipY) {
                // not visible
            }
            else {
                g.drawImage(this.image, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // Only non-centered labels, the focusable ones, draw a selection frame.
        if (isSelected() && !this.centered) {
            g.setColor(0xaaaaaa);
            int arcSize = 3 * GameUtil.getPadding() / 2;
            g.drawRoundRect(0, 0, getItemWidth() - 1, getItemHeight() - 1, arcSize, arcSize);
        }
    }

    final boolean isFocusable() {
        return !this.centered;
    }

    private void layoutText(int width) {
        this.textBlock = new WrappedText(this.text, form.getItemGap());
        this.textBlock.wrap(width, getFont(), true);
    }

    final void arrange() {
        if (this.textBlock.getWidth() != getItemWidth()) {
            layoutText(getItemWidth());
        }
    }
}
