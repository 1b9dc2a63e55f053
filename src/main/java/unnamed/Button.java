/*
 * A form button with an optional icon, a wrapped label and an optional checkbox, drawn over a
 * skinned BorderImage and reporting its action id to a TorneZa listener. measureHeight lays out
 * icon and text for a width, and arrange centers them vertically once the item size is known.
 * onActivate fetches the normal, pressed, inactive and checkbox borders at that size, so it must
 * run before drawItem. A fire key press marks the button pressed, and update sends the command
 * once more than 500 ticks later.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import torneza.TorneZa;

public final class Button extends FormItem {
    private String label;
    private WrappedText textBlock;
    private TorneZa listener;

    private int textWidth, textHeight;
    private int iconAreaWidth, iconAreaHeight;
    private int contentX, contentY, textX, textY;
    private Image icon;
    private BorderImage normalBorder, pressedBorder, inactiveBorder;
    private String skinPrefix = "white_btn";

    private boolean fillCenter;
    private boolean pressed = false;
    private int actionId;
    private long pressTime;
    private int lastWidth;
    private int alignType = ALIGN_CENTER;
    public static int ALIGN_LEFT = 1, ALIGN_CENTER = 2;
    private int textAlign = WrappedText.CENTER;
    private int offsetX = 0, offsetY = 0;
    private boolean hasCheckbox = true;
    private BorderImage checkboxOff, checkboxOn;
    private int checkboxX, checkboxY, checkboxWidth, checkboxHeight;
    private boolean checked = false;
    private boolean actionFired = false;

    public Button(String label, Image icon, TorneZa listener, int actionId, boolean fillCenter, int align) {
        // This short form always makes a plain menu button: no icon, a filled center, no checkbox
        // and the menu_btn skin, whatever icon and fillCenter are passed.
        this(label, null, listener, actionId, true, align, false, "menu_btn");
    }

    public Button(String label, Image icon, TorneZa listener, int actionId, boolean fillCenter, int align,
                  boolean hasCheckbox, String skinPrefix) {
        this.actionId = actionId;
        this.hasCheckbox = hasCheckbox;

        this.label = label;
        this.icon = icon;
        this.listener = listener;
        this.fillCenter = fillCenter;
        this.alignType = align;

        this.skinPrefix = skinPrefix;
    }

    /**
     * Rewraps the label and stores the width so arrange can skip repeat work. The icon area is the
     * icon plus two gaps of width (four with no label) and three gaps of height. With gap 4, no
     * icon and a label wrapping to two 12-pixel lines, textHeight is 32 and the result 40.
     */
    final int measureHeight(int w) {
        this.lastWidth = w;
        if (this.icon != null) {
            iconAreaWidth = this.icon.getWidth() + (form.getItemGap() << 1);
            if (label == null) {
                iconAreaWidth += form.getItemGap() << 1;
            }
            iconAreaHeight = this.icon.getHeight() + (form.getItemGap() * 3);
        }
        else {
            iconAreaHeight = iconAreaWidth = 0;
        }

        if (this.label != null) {
            textWidth = w - iconAreaWidth;
            textBlock = new WrappedText(this.label, form.getItemGap());
            textBlock.wrap(textWidth, getFont(), false);
            if (this.alignType == ALIGN_LEFT) {
                this.contentX = 0;
                this.textAlign = WrappedText.LEFT;
            }
            else if (this.alignType == ALIGN_CENTER) {
                textBlock.applyPadding();
                textWidth = textBlock.getWidth();
                this.contentX = (w - (iconAreaWidth + textWidth)) / 2;
                this.textAlign = WrappedText.CENTER;
            }
            else {
                throw new IllegalArgumentException("Align type is not supported: " + this.alignType);
            }

            textHeight = textBlock.getHeight() + (form.getItemGap() << 1);
            textX = contentX + iconAreaWidth;
        }
        else {
            textHeight = textWidth = 0;
            if (this.alignType == ALIGN_LEFT) {
                this.contentX = 0;
            }
            else if (this.alignType == ALIGN_CENTER) {
                this.contentX = (w - iconAreaWidth) / 2;
            }
            else {
                throw new IllegalArgumentException("Align type is not supported: " + this.alignType);
            }
        }

        return Math.max(iconAreaHeight, textHeight) + (form.getItemGap() << 1);
    }

    public final int preferredWidth() {
        // The longest line plus eight gaps, raised to at least two thirds of the form width: with
        // a form of 240, a 60-pixel line and gap 4 give 92, which is raised to 160. The result is
        // then measured so the text block matches it.
        int width = this.textBlock != null? this.textBlock.getMaxLineWidth() + (form.getItemGap() << 3) : 0;
        int max = 2 * form.getWidth() / 3;
        if (width + iconAreaWidth < max) {
            width = max - iconAreaWidth;
        }

        measureHeight(iconAreaWidth + width);
        return iconAreaWidth + width;
    }

    final void drawItem(Graphics g, int clipY, int clipHeight) {
        // Unselected buttons always use the inactive border; all three come from onActivate.
        BorderImage border = isSelected()? (this.pressed? this.pressedBorder : this.normalBorder) : this.inactiveBorder;
        border.draw(g, 0, 0, this.fillCenter);

        // Pressed or checked content shifts one pixel right and down.
        int inc = this.pressed || this.checked ? 1 : 0;
        int color = 0;
        if (this.textBlock != null) {
            textBlock.draw(g, textX + inc, textY + form.getItemGap() + inc, textAlign, color, color);
        }

        if (this.icon != null) {
            int x = contentX + (form.getItemGap() << 1) + inc;
            int y = contentY + form.getItemGap() + inc;
            g.drawImage(this.icon, x, y, Graphics.LEFT | Graphics.TOP);
        }

        if (this.hasCheckbox) {
            BorderImage i = this.checked ? this.checkboxOn : this.checkboxOff;
            i.draw(g, this.checkboxX + inc, this.checkboxY + inc, true);
        }
    }

    final boolean isFocusable() {
        return false;
    }

    /**
     * An existing border for this skin, state and size is reused; otherwise a new one is loaded
     * and resize registers it in the cache.
     */
    private BorderImage getBorder(String state, int width, int height) {
        BorderImage r;
        state = this.skinPrefix + state;
        if ((r = BorderImage.find(BorderImage.cacheKey(state, width, height))) == null) {
            r = new BorderImage(state);
            r.resize(width, height);
        }

        return r;
    }

    final void arrange() {
        // Remeasures only when the width differs from the last measured one; vertical centering is
        // redone on every call.
        if (getItemWidth() != this.lastWidth) {
            measureHeight(getItemWidth());
        }
        contentY = (getItemHeight() - iconAreaHeight) / 2;
        textY = (getItemHeight() - textHeight) / 2;
    }

    final void onActivate() {
        this.normalBorder = getBorder("", getItemWidth(), getItemHeight());
        this.pressedBorder = getBorder("_pressed", getItemWidth(), getItemHeight());
        this.inactiveBorder = getBorder("_inactive", getItemWidth(), getItemHeight());

        if (this.hasCheckbox) {
            // The checkbox side is a tenth of the button width (24/240), so 200 gives 20. It is
            // then raised to the skins' minimum and fetched again at that size, and it sits 1.5
            // gaps in from the bottom-right corner.
            this.checkboxWidth = this.checkboxHeight = (getItemWidth() * 24 / 240);
            this.checkboxOff = getBorder("_checkbox", checkboxWidth, checkboxHeight);
            this.checkboxOn = getBorder("_checkbox_checked", checkboxWidth, checkboxHeight);
            // A checkbox below the skin's minimum size is rebuilt at the minimum.
            this.checkboxWidth = this.checkboxHeight = Math.max(this.checkboxWidth, Math.max(this.checkboxOff.getMinSize(), this.checkboxOn.getMinSize()));
            this.checkboxOff = getBorder("_checkbox", checkboxWidth, checkboxHeight);
            this.checkboxOn = getBorder("_checkbox_checked", checkboxWidth, checkboxHeight);
            this.checkboxX = getItemWidth() - this.checkboxWidth - (3 * form.getItemGap() / 2);
            this.checkboxY = getItemHeight() - this.checkboxHeight - (3 * form.getItemGap() / 2);
        }
    }

    public final boolean handleKey(int key, long ticks) {
        if (GameUtil.isFireKey(key)) {
            // Further fire presses while pressed are consumed but change nothing. Each new press
            // toggles the checkbox at once and rearms the action.
            if (!this.pressed) {
                this.pressed = true;
                this.pressTime = ticks;
                if (this.hasCheckbox) {
                    this.checked = !this.checked;
                }
                this.actionFired = false;
            }
            return true;
        }

        return false;
    }

    final void update(long ticks) {
        // Fires at most once per press. Only checkbox buttons clear pressed afterwards; the others
        // keep the pressed look and, through allowsFocusMove, keep the focus.
        if (this.pressed && (ticks - this.pressTime) > 500 && !this.actionFired) {
            if (this.listener != null) {
                this.listener.handleCommand(this.actionId);
            }

            this.actionFired = true;
            if (this.hasCheckbox) {
                this.pressed = false;
            }
        }
    }

    final boolean allowsFocusMove() {
        return !this.pressed;
    }
}
