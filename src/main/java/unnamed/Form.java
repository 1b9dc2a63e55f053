/*
 * Shows a full-screen column of FormItems that scrolls vertically, under an optional title and
 * icon, with an optional soft-key bar below. The first show lays the items out. If they do not
 * fit, it adds a scrollbar and lays them out again, then makes the Canvas current. From then on
 * paint and run drive each other: paint ends by queueing run with callSerially, and run ends with
 * repaint, so each cycle is one frame. Up and down key events only set flags, which run consumes
 * to move focus or scroll, scaling step sizes by a measured frame rate; other keys go to the soft
 * key and then to the focused item.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Form extends Canvas implements Runnable {
    /**
     * Rows in display order; the constructor attaches each one to this form, and focusIndex, itemX
     * and itemY index the same positions.
     */
    private FormItem[] items;
    /**
     * True until the first show runs layout; later show calls skip layout and keep the existing
     * positions.
     */
    private boolean layoutPending = true;
    /**
     * Set by layout when the content is taller than the view; it gates the scrollbar, updateThumb
     * and the scrolling focus path in run.
     */
    private boolean scrollable = false;
    /**
     * When the content fits, layout shifts every item down by half the spare height.
     */
    private boolean centered = true;
    /**
     * Screen y where the bordered background starts: the title area height plus the icon box
     * height.
     */
    private int contentTop;
    private int footerHeight;
    private int contentWidth;
    private int contentHeight;
    /**
     * Height of the item area inside the border; items are clipped to it.
     */
    private int viewHeight;
    private int scrollbarX;
    private int scrollbarY;
    private int scrollbarWidth;
    /**
     * Scrollbar track length: viewHeight plus both borders, which is the height of the background
     * box.
     */
    private int viewportLength;
    private int thumbY;
    private int thumbHeight;
    private int itemGap = GameUtil.getPadding();
    /**
     * Item tops in content coordinates, measured inside the border; paint adds scrollPos to them.
     */
    private int[] itemY;
    private int[] itemX;
    /**
     * Whole-pixel scroll offset added to each itemY, zero or negative as content moves up; it is
     * always set as scrollPosFine divided by 1000.
     */
    private int scrollPos;
    // scroll position and target in thousandths of a pixel
    private int scrollPosFine;
    private int scrollTarget;
    private SoftKey overlay;
    /**
     * -1 means no item is focused; the constructor focuses item 0 when there are items.
     */
    private int focusIndex = -1;
    private int framesThisSecond;
    private int frameRateEstimateFine;
    /**
     * Nominal frames per second: step sizes are multiplied by it and divided by frameRateEstimate.
     */
    private int frameRate = 30;
    /**
     * A running estimate of frames actually drawn per second. run steers it, and the scroll steps
     * divide by it.
     */
    private int frameRateEstimate = (frameRate * 2) / 3;
    /**
     * Animated scroll step per frame in thousandths of a pixel, scaled to screen width: 9000, or 9
     * pixels, on a 240-pixel-wide screen.
     */
    private int animationStep = (getWidth() * 9000) / 240;
    /**
     * Milliseconds since the last focus or scroll move after which a held up or down key repeats.
     */
    private int holdDelay = 300;
    /**
     * Smallest thumb height: 60 pixels on a 240-pixel-wide screen.
     */
    private int minThumb = (getWidth() * 60) / 240;
    /**
     * Per-frame step in thousandths used when scrolling within a focused item taller than the
     * view; two thirds of animationStep, 6000 on a 240-pixel screen.
     */
    private int scrollStep = (2 * animationStep) / 3;
    private long now;
    private long lastRateCheck;
    private long lastInput;
    /**
     * Nonzero while a held key is stepping through a tall focusable item; run then repeats the
     * move every frame instead of waiting for holdDelay.
     */
    private int holdCount = 0;
    private BorderImage background;
    private BorderImage scrollTrack;
    private BorderImage scrollThumb;
    private int borderWidth;
    private int backgroundColor = 0xFFFFFF;
    private int titleColor = 1;
    private String title;
    private Image icon;
    private int iconBoxWidth;
    private int iconBoxHeight;
    private int iconX;
    private int iconY;
    private int titleWidth;
    private int titleAreaHeight;
    private int titleX;
    private int titleY;
    private BitmapFont font = GameUtil.getBigFont();
    private boolean showBackground = true;
    private String backgroundImageName = "wh_bord_1";
    private String scrollTrackImageName = "wh_bord";
    private String scrollThumbImageName = "wh_bord_sel";
    private boolean equalizeItemWidths = true;
    private boolean animating;
    /**
     * The held flags follow the physical key from press to release; the pending flags ask run to
     * make one move and are cleared once it is made.
     */
    private boolean upHeld = false;
    private boolean downHeld = false;
    private boolean upPending = false;
    private boolean downPending = false;

    /**
     * The overlay's canvas and each item's form are set before any layout, which asks both for
     * sizes. Every item gets the small font; the big font field is used only for the title.
     */
    public Form(FormItem[] items, String title, Image titleIcon, SoftKey softKey) {
        this.title = title;
        this.icon = titleIcon;
        setFullScreenMode(true);
        this.overlay = softKey;
        if (this.overlay != null) {
            this.overlay.setCanvas(this);
        }
        this.items = items;
        for (int i = 0; i < items.length; i++) {
            items[i].attach(this);
        }
        applyFont(GameUtil.getSmallFont(), false, true);
        if (items.length > 0) {
            setFocusIndex(0);
        }
    }

    /**
     * Takes effect only if called before the first show, since layout loads the images by these
     * names.
     */
    public final void setImageNames(String background, String scrollbar, String thumb) {
        this.backgroundImageName = background;
        this.scrollTrackImageName = scrollbar;
        this.scrollThumbImageName = thumb;
    }

    /**
     * Starts an animated scroll that puts the item before index at the top of the view, so one
     * item of context shows above the target; index 0 scrolls to the start. The offset is capped
     * so the view cannot pass the end of the content. Example: itemY 300 for the previous item,
     * contentHeight 500 and viewHeight 260 cap the offset at 240, giving scrollTarget -240000.
     * Does nothing until layout has found the form scrollable.
     */
    public final void scrollToItem(int index) {
        if (this.scrollable) {
            if (index > 0) {
                index--;
            }
            int y = this.itemY[index];
            int maxScroll = y;
            if (y > this.contentHeight - this.viewHeight) {
                maxScroll = this.contentHeight - this.viewHeight;
            }
            this.scrollTarget = -maxScroll * 1000;
            this.animating = true;
        }
    }

    /**
     * Gives every item the same font without asking it to redraw.
     */
    private void applyFont(BitmapFont font, boolean hasCursor, boolean reflow) {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].setFont(font, false);
        }
    }

    /**
     * Sizes the thumb as the fraction viewHeight/contentHeight of the track and places it in
     * proportion to the absolute scrollPos over the scrollable range contentHeight - viewHeight.
     * That range is positive whenever scrollable is set, the only case that calls this.
     */
    private void updateThumb() {
        // Example: track 300, view 260 and content 520 pass 300*260*1000/520 = 150000 to
        // divideRounded; a result below minThumb is raised to it.
        this.thumbHeight = GameUtil.divideRounded((this.viewportLength * this.viewHeight) * 1000 / this.contentHeight);
        if (this.thumbHeight < this.minThumb) {
            this.thumbHeight = this.minThumb;
        }
        // Example: with that track and a 150-high thumb, scrollPos -130 passes 130*150*1000/260 =
        // 75000.
        this.thumbY = GameUtil.divideRounded((Math.abs(this.scrollPos) * (this.viewportLength - this.thumbHeight) * 1000) / (this.contentHeight - this.viewHeight));
        if (this.thumbY < 0) {
            this.thumbY = 0;
        }
        if (this.thumbY + this.thumbHeight > this.viewportLength) {
            this.thumbY = this.viewportLength - this.thumbHeight;
        } else if (this.viewHeight - this.scrollPos >= this.contentHeight) {
            this.thumbY = this.viewportLength - this.thumbHeight;
        }
    }

    /**
     * Measures, sizes and stacks the items, then places the title, icon, footer and view. The
     * first run has no scrollbar. If the stack is taller than the view, layout calls itself with
     * forceScrollable, and the items are measured again at the width left after the scrollbar.
     */
    private void layout(boolean forceScrollable) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        int count = this.items.length;
        this.itemY = new int[count];
        this.itemX = new int[count];
        int y = this.itemGap;
        if (forceScrollable) {
            this.scrollTrack = new BorderImage(this.scrollTrackImageName);
            // The scrollbar is twice the track image's minimum size wide, and that width is taken
            // out of contentWidth below.
            this.scrollbarWidth = this.scrollTrack.getMinSize() * 2;
            this.scrollThumb = new BorderImage(this.scrollThumbImageName);
        } else {
            this.scrollbarWidth = 0;
            this.scrollTrack = null;
        }
        this.background = new BorderImage(this.backgroundImageName);
        this.borderWidth = this.background.getMinSize();
        this.contentHeight = this.itemGap;
        this.contentWidth = screenWidth - this.scrollbarWidth - this.borderWidth * 2;
        int[] heights = new int[count];
        int maxMeasured = 0;
        // First pass: each item's height at the full content width, plus the tallest Button height
        // when widths are equalized.
        for (int i = 0; i < count; i++) {
            FormItem item = this.items[i];
            int heightTarget = item.measureHeight(this.contentWidth);
            heights[i] = heightTarget;
            if (this.equalizeItemWidths && (item instanceof Button) && heightTarget > maxMeasured) {
                maxMeasured = heightTarget;
            }
        }
        // Second pass: finds the widest preferred Button width, so every Button gets the same box.
        int maxWidth = 0;
        if (this.equalizeItemWidths) {
            for (int i = 0; i < count; i++) {
                FormItem item = this.items[i];
                if (item instanceof Button) {
                    Button button = (Button) item;
                    int mw = button.preferredWidth();
                    if (mw > maxWidth) {
                        maxWidth = mw;
                    }
                }
            }
        }
        // Sizes must be set before arrange, and arrange must run before the item's size is read to
        // advance y. Each item is centered horizontally, with itemGap between items and above the
        // first.
        for (int i = 0; i < count; i++) {
            FormItem item = this.items[i];
            if (this.equalizeItemWidths && (item instanceof Button)) {
                item.setWidth(maxWidth);
                item.setHeight(maxMeasured);
            } else {
                item.setWidth(this.contentWidth);
                item.setHeight(heights[i]);
            }
            item.arrange();
            this.itemX[i] = (this.contentWidth - item.getItemWidth()) / 2;
            this.itemY[i] = y;
            y += item.getItemHeight() + this.itemGap;
        }
        // Example: gap 4 and heights 30 and 50 give item tops 4 and 38 and a contentHeight of 92.
        this.contentHeight = y;
        if (this.title != null) {
            this.titleAreaHeight = this.font.getFrameHeight() + this.itemGap;
            this.titleWidth = this.font.getStringWidth(this.title);
            this.titleX = (getWidth() - this.titleWidth) / 2;
            this.titleY = this.itemGap / 2;
        } else {
            this.titleY = 0;
            this.titleX = 0;
            this.titleWidth = 0;
            this.titleAreaHeight = 0;
        }
        if (this.icon != null) {
            this.iconBoxWidth = this.icon.getWidth() + this.itemGap * 2;
            this.iconBoxHeight = this.icon.getHeight() + this.itemGap;
            this.iconX = (getWidth() - this.iconBoxWidth) / 2;
            this.iconY = this.titleAreaHeight;
        }
        // iconBoxHeight keeps its default of zero when there is no icon.
        this.contentTop = this.titleAreaHeight + this.iconBoxHeight;
        if (this.overlay != null) {
            this.overlay.layout(getWidth());
            this.footerHeight = this.overlay.getHeight();
        } else {
            this.footerHeight = 0;
        }
        this.viewHeight = screenHeight - this.contentTop - this.footerHeight - this.borderWidth * 2;
        // The recursive call redoes the whole layout and clears layoutPending itself, so the outer
        // call returns at once.
        if (this.viewHeight < this.contentHeight) {
            if (!forceScrollable) {
                layout(true);
                return;
            }
            this.scrollable = true;
        } else if (this.centered) {
            // Example: viewHeight 300 and contentHeight 200 move every item down by 50.
            int offset = (this.viewHeight - this.contentHeight) / 2;
            for (int i = 0; i < count; i++) {
                this.itemY[i] += offset;
            }
        }
        this.viewportLength = this.viewHeight + this.borderWidth * 2;
        this.scrollbarX = getWidth() - this.scrollbarWidth;
        this.scrollbarY = this.contentTop;
        if (this.scrollable) {
            updateThumb();
        }
        this.layoutPending = false;
    }

    /**
     * Lays out, sizes the images and calls onActivate on each item only while layoutPending is
     * set, which is the first call. Every call resets the frame-rate measurement. The estimate
     * starts at five times frameRate, so early steps are small (9000*30/150 = 1800 thousandths on
     * a 240-pixel screen), and run lowers the estimate toward the rate actually drawn.
     */
    public final void show() {
        if (this.layoutPending) {
            layout(false);
            this.background.resize(this.contentWidth + this.borderWidth * 2, this.viewHeight + this.borderWidth * 2);
            if (this.scrollable) {
                this.scrollTrack.resize(this.scrollbarWidth, this.viewportLength);
                this.scrollThumb.rebuild(this.scrollbarWidth, this.thumbHeight, this.backgroundColor);
            }
            for (int i = 0; i < this.items.length; i++) {
                this.items[i].onActivate();
            }
        }
        long time = System.currentTimeMillis();
        this.now = time;
        this.lastRateCheck = time;
        this.frameRateEstimate = this.frameRate * 5;
        this.frameRateEstimateFine = this.frameRateEstimate * 1000;
        this.framesThisSecond = 0;
        // Making the Canvas current starts painting, and each paint queues the next run.
        Display.getDisplay(GameUtil.getMidlet()).setCurrent(this);
    }

    protected final void paint(Graphics g) {
        try {
            int screenWidth = getWidth();
            int screenHeight = getHeight();
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.showBackground) {
                // The bordered background box starts at contentTop and has the size set in show.
                this.background.draw(g, 0, this.contentTop, true);
            }
            if (this.title != null) {
                this.font.drawString(g, this.title, this.titleX, this.titleY, this.titleColor);
            }
            if (this.icon != null) {
                // The icon is inset by half a gap inside its box.
                g.drawImage(this.icon, this.iconX + this.itemGap / 2, this.iconY + this.itemGap / 2, Graphics.TOP | Graphics.LEFT);
            }
            // Moves the origin inside the border, so itemX, itemY and the clip below are in
            // content coordinates.
            g.translate(this.borderWidth, this.contentTop + this.borderWidth);
            for (int i = 0; i < this.items.length; i++) {
                FormItem item = this.items[i];
                int y = this.itemY[i] + this.scrollPos;
                int x = this.itemX[i];
                // Only items that overlap view rows 0 to viewHeight are drawn.
                if (y + item.getItemHeight() >= 0 && y < this.viewHeight) {
                    // setClip resets the clip for each item, since clipRect can only narrow it.
                    g.setClip(0, 0, this.contentWidth, this.viewHeight);
                    g.translate(x, y);
                    g.clipRect(0, 0, item.getItemWidth(), item.getItemHeight());
                    // drawItem receives how many of the item's rows are hidden above the view and
                    // how many are visible. Example: y -20, item height 60 and view 260 give top
                    // -20 and height 40, so the call is drawItem(g, 20, 40).
                    int top = y < 0 ? y : 0;
                    int height = item.getItemHeight() + top;
                    int overflow = (y + item.getItemHeight()) - this.viewHeight;
                    if (overflow > 0) {
                        height -= overflow;
                    }
                    item.drawItem(g, -top, height);
                    // Undoing the item offset puts the origin back at the content area for the
                    // next item.
                    g.translate(-x, -y);
                }
            }
            // Returns to absolute screen coordinates, whatever translation remains.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
            // The scrollbar, soft key and item decorations are drawn after the reset, so they are
            // unclipped and appear over the items.
            if (this.scrollable) {
                this.scrollTrack.draw(g, this.scrollbarX, this.scrollbarY, true);
                this.scrollThumb.draw(g, this.scrollbarX, this.scrollbarY + this.thumbY, true);
            }
            if (this.overlay != null) {
                this.overlay.paint(g);
            }
            for (int i = 0; i < this.items.length; i++) {
                this.items[i].paintDecor(g);
            }
        } catch (Throwable th) {
            System.err.println("Form repaint thread error");
            th.printStackTrace();
        }
        Display.getDisplay(GameUtil.getMidlet()).callSerially(this);
    }

    /**
     * One frame of logic. It updates the frame-rate estimate, then either advances an animated
     * scroll or consumes pending up and down moves, and re-arms held keys. Finally it updates the
     * items and the soft key and requests a repaint.
     */
    public final void run() {
        try {
            this.now = System.currentTimeMillis();
            // once per second, adjust towards the number of frames actually drawn
            if (this.now - this.lastRateCheck >= 1000) {
                this.lastRateCheck = this.now;
                if (this.framesThisSecond < 1) {
                    this.framesThisSecond = 1;
                }
                // Within 2 of the measured count, the estimate snaps to it. Otherwise it moves by
                // delta * 6000 / framesThisSecond thousandths. Example: estimate 150 and measured
                // 20 give delta 130, which takes 39000 off frameRateEstimateFine.
                int delta = this.frameRateEstimate - this.framesThisSecond;
                if (Math.abs(delta) < 2) {
                    this.frameRateEstimate = this.framesThisSecond;
                    this.frameRateEstimateFine = this.frameRateEstimate * 1000;
                } else {
                    int step = (delta * 6000) / this.framesThisSecond;
                    if (step == 0) {
                        step = delta > 0 ? 100 : -100;
                    }
                    this.frameRateEstimateFine -= step;
                    this.frameRateEstimate = GameUtil.divideRounded(this.frameRateEstimateFine);
                }
                // The floor of 8 keeps every scaled step at no more than frameRate/8 times its
                // base value.
                if (this.frameRateEstimate <= 8) {
                    this.frameRateEstimate = 8;
                    this.frameRateEstimateFine = this.frameRateEstimate * 1000;
                }
                this.framesThisSecond = 0;
            } else {
                // framesThisSecond counts run calls, one per painted frame.
                this.framesThisSecond++;
            }
            if (this.animating) {
                int distance = this.scrollTarget - this.scrollPosFine;
                // Example: animationStep 9000, frameRate 30 and an estimate of 15 give 18000
                // thousandths per frame, so the scroll keeps its speed in pixels per second when
                // fewer frames are drawn.
                int step = (this.animationStep * this.frameRate) / this.frameRateEstimate;
                if (step == 0) {
                    step = 10;
                }
                // Reaching the target ends the animation and drops any up or down presses made
                // during it.
                if (distance == 0) {
                    this.animating = false;
                    this.upPending = false;
                    this.downPending = false;
                } else if (distance > 0) {
                    this.scrollPosFine += step;
                    // Clamps so the last step lands exactly on the target instead of passing it.
                    if (this.scrollPosFine > this.scrollTarget) {
                        this.scrollPosFine = this.scrollTarget;
                    }
                } else {
                    this.scrollPosFine -= step;
                    if (this.scrollPosFine < this.scrollTarget) {
                        this.scrollPosFine = this.scrollTarget;
                    }
                }
                this.scrollPos = this.scrollPosFine / 1000;
            } else {
                if (this.scrollable) {
                    // A move is made only when exactly one direction is pending; the move methods
                    // clear the flag once their move is finished.
                    if (this.focusIndex >= 0 && this.upPending ^ this.downPending) {
                        if (this.upPending) {
                            moveFocusUp(false);
                        } else {
                            moveFocusDown(false);
                        }
                    }
                } else if (this.upPending ^ this.downPending) {
                    // Without scrolling, a pending key only moves focus by one item, unless the
                    // focused item refuses, and the flag is then cleared.
                    if (this.upPending) {
                        this.lastInput = this.now;
                        if (this.focusIndex > 0 && this.items[this.focusIndex].allowsFocusMove()) {
                            setFocusIndex(this.focusIndex - 1);
                        }
                        this.upPending = false;
                    } else if (this.downPending) {
                        this.lastInput = this.now;
                        if (this.focusIndex < this.items.length - 1 && this.items[this.focusIndex].allowsFocusMove()) {
                            setFocusIndex(this.focusIndex + 1);
                        }
                        this.downPending = false;
                    }
                }
                // A held key re-arms its pending flag once holdDelay ms have passed since the last
                // move, or on every frame while holdCount is set; up wins if both keys are held.
                long idle = this.now - this.lastInput;
                if (this.upHeld && (idle >= this.holdDelay || this.holdCount > 0)) {
                    this.upPending = true;
                } else if (this.downHeld && (idle >= this.holdDelay || this.holdCount > 0)) {
                    this.downPending = true;
                }
            }
            if (this.scrollable) {
                updateThumb();
            }
            for (int i = 0; i < this.items.length; i++) {
                this.items[i].update(this.now);
            }
            if (this.overlay != null) {
                this.overlay.update(this.now);
            }
        } catch (Throwable th) {
            System.err.println("Form run thread error");
            th.printStackTrace();
        }
        repaint();
    }

    /**
     * Up and down only set flags for run to act on in the next frame. Other keys go first to the
     * soft key and then to the focused item, stopping at the first that returns true.
     */
    protected final void keyPressed(int key) {
        if (GameUtil.isUpKey(key)) {
            this.upHeld = true;
            this.upPending = true;
            return;
        }
        if (GameUtil.isDownKey(key)) {
            this.downHeld = true;
            this.downPending = true;
            return;
        }
        if (this.overlay != null && this.overlay.press(key, this.now)) {
            return;
        }
        if (this.focusIndex >= 0 && this.focusIndex < this.items.length && this.items[this.focusIndex].handleKey(key, this.now)) {
            return;
        }
    }

    /**
     * Releasing up or down stops the repeat but leaves any pending move in place; other releases
     * go only to the focused item, not to the soft key.
     */
    protected final void keyReleased(int key) {
        if (GameUtil.isUpKey(key)) {
            this.upHeld = false;
            return;
        }
        if (GameUtil.isDownKey(key)) {
            this.downHeld = false;
            return;
        }
        if (this.focusIndex >= 0 && this.focusIndex < this.items.length && this.items[this.focusIndex].handleKeyRelease(key)) {
            return;
        }
    }

    /**
     * Moves the selected mark from the old item to the new one. Passing the current index does
     * nothing, and -1 deselects everything; callers pass -1 or a valid index.
     */
    public final void setFocusIndex(int newIndex) {
        if (newIndex != this.focusIndex) {
            if (this.focusIndex >= 0) {
                this.items[this.focusIndex].setSelected(false);
            }
            this.focusIndex = newIndex;
            if (this.focusIndex >= 0) {
                this.items[this.focusIndex].setSelected(true);
            }
        }
    }

    /**
     * Makes one up step while scrollable. If the gap above the focused item is off the top of the
     * view, a focusable item scrolls up by a scaled scrollStep, while a non-focusable one starts
     * an animation that brings that gap to the top; focus stays where it is. Otherwise focus moves
     * to the previous item and the method runs once more with wrapped set, so the new item may
     * scroll one step but focus cannot move twice.
     */
    private void moveFocusUp(boolean wrapped) {
        this.lastInput = this.now;
        FormItem item = this.items[this.focusIndex];
        int y = this.itemY[this.focusIndex];
        // Content y of the gap above the item; top + scrollPos is where that gap sits in the view.
        int top = y - this.itemGap;
        boolean canScroll = top + this.scrollPos < 0;
        if (item.isFocusable()) {
            if (canScroll) {
                // Setting holdCount makes a held key repeat every frame while it steps through the
                // item.
                if (this.holdCount == 0) {
                    this.holdCount = 1;
                }
                this.scrollPosFine += (this.scrollStep * this.frameRate) / this.frameRateEstimate;
                this.scrollPos = this.scrollPosFine / 1000;
                // Each pending press pays for one step.
                this.upPending = false;
                // Example: top 100, scrollPos -103 and a 6000 step give -97, which passes the
                // item's top, so scrollPos is set to -100 with the gap at the top of the view.
                if (top + this.scrollPos >= 0) {
                    this.scrollPos = -top;
                    this.scrollPosFine = this.scrollPos * 1000;
                    return;
                }
                return;
            }
            this.holdCount = 0;
        } else if (canScroll) {
            // Example: top 100, scrollPos -150 and scrollPosFine -150000 give scrollTarget
            // -100000, which brings the gap to the top of the view.
            this.scrollTarget = this.scrollPosFine - (top + this.scrollPos) * 1000;
            this.animating = true;
            return;
        }
        if (!wrapped && this.focusIndex > 0 && this.items[this.focusIndex].allowsFocusMove()) {
            setFocusIndex(this.focusIndex - 1);
            moveFocusUp(true);
        }
        this.upPending = false;
    }

    /**
     * Mirror of moveFocusUp for the lower edge. bottom is how far the item and the gap below it
     * reach past the bottom of the view, in content terms, and scrolling lowers scrollPos toward
     * -bottom.
     */
    private void moveFocusDown(boolean wrapped) {
        this.lastInput = this.now;
        FormItem item = this.items[this.focusIndex];
        int y = this.itemY[this.focusIndex];
        int bottom = y + item.getItemHeight() + this.itemGap - this.viewHeight;
        boolean canScroll = bottom + this.scrollPos > 0;
        if (item.isFocusable()) {
            if (canScroll) {
                if (this.holdCount == 0) {
                    this.holdCount = 1;
                }
                this.scrollPosFine -= (this.scrollStep * this.frameRate) / this.frameRateEstimate;
                this.scrollPos = this.scrollPosFine / 1000;
                this.downPending = false;
                // Example: bottom 200, scrollPos -197 and a 6000 step give -203, which passes the
                // limit, so scrollPos becomes -200.
                if (bottom + this.scrollPos <= 0) {
                    this.scrollPos = -bottom;
                    this.scrollPosFine = this.scrollPos * 1000;
                    return;
                }
                return;
            }
            this.holdCount = 0;
        } else if (canScroll) {
            this.scrollTarget = this.scrollPosFine - (bottom + this.scrollPos) * 1000;
            this.animating = true;
            return;
        }
        if (!wrapped && this.items[this.focusIndex].allowsFocusMove() && this.focusIndex < this.items.length - 1) {
            setFocusIndex(this.focusIndex + 1);
            moveFocusDown(true);
        }
        this.downPending = false;
    }

    /**
     * The spacing layout puts between items and above the first one.
     */
    public final int getItemGap() {
        return this.itemGap;
    }
}
