/*
 * Tests form layout and the items' key rules by calling handleKey, update and press with made-up
 * timestamps, so delays are checked to the millisecond. These are the 500 ms wait before a command
 * and the 1200 ms multi-tap commit. laidOut shows a form on the event thread so that show lays it
 * out, then puts a menu in its place. The layout fields are read afterwards from the form that is
 * no longer current. Anything that draws or fires a command that changes the display goes through
 * Phone.onEventThread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import torneza.Phone;
import torneza.TorneZa;

/** Form layout and the items' key rules, driven with their own clock. */
public class FormRulesTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** Lays the form out as show does, then shows the menu again so that its frame loop stops. */
    private static Form laidOut(FormItem[] items) {
        // Titled, with null for the two remaining arguments, as the game's own forms use them.
        Form form = new Form(items, "Форма", null, null);
        Phone.onEventThread(form::show);
        // setCurrent only queues the change: wait for it, or the menu would come before the form
        Phone.waitUntil(() -> Phone.current() == form, 2000, "form not shown");
        Phone.menu();
        return form;
    }

    private static int number(Form form, String name) {
        return (Integer) Phone.field(form, name);
    }

    @Test
    public void tallFormScrollsAndScrollToItemStopsAtTheLastPage() {
        FormItem[] items = new FormItem[12];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Label("Строка " + i, null);
        }
        Form form = laidOut(items);
        assertEquals(Boolean.TRUE, Phone.field(form, "scrollable"));
        assertNotNull(Phone.field(form, "scrollTrack"));
        // On the 176-pixel screen, content width is the screen less the scrollbar and a border on
        // each side.
        assertEquals(176 - number(form, "scrollbarWidth") - 2 * number(form, "borderWidth"), number(form, "contentWidth"));
        form.scrollToItem(3);
        // scrollTarget is kept negative and times 1000. Asking for item 3 puts item 2's top at the
        // top of the view.
        assertEquals(-((int[]) Phone.field(form, "itemY"))[2] * 1000, number(form, "scrollTarget"));
        form.scrollToItem(11);
        // Item 11 would scroll past the end, so the target stops at content height minus view
        // height, the last full page.
        assertEquals(-(number(form, "contentHeight") - number(form, "viewHeight")) * 1000, number(form, "scrollTarget"));
    }

    @Test
    public void shortFormCentresItsItems() {
        Form form = laidOut(new FormItem[] { new Label("Одна строка", null) });
        assertEquals(Boolean.FALSE, Phone.field(form, "scrollable"));
        // A short form is centred: item 0 sits one item gap plus half the free height down. For
        // example, a view 40 taller than the content puts it at gap + 20.
        int offset = (number(form, "viewHeight") - number(form, "contentHeight")) / 2;
        assertEquals(form.getItemGap() + offset, ((int[]) Phone.field(form, "itemY"))[0]);

        // a picture that makes the label fill the view exactly: the form still shows
        int pictureHeight = number(form, "viewHeight") - number(form, "contentHeight") - form.getItemGap();
        Form exact = laidOut(new FormItem[] { new Label("Одна строка", Image.createImage(1, pictureHeight)) });
        assertEquals(Boolean.FALSE, Phone.field(exact, "scrollable"));
        assertEquals(number(exact, "viewHeight"), number(exact, "contentHeight"));
    }

    /** The first column of the item that holds dark ink, as the label draws itself. */
    private static int firstInkColumn(Label label) {
        // Draws the label into an off-screen image of the item's own size.
        Image image = Image.createImage(label.getItemWidth(), label.getItemHeight());
        Phone.onEventThread(() -> label.drawItem(image.getGraphics(), 0, label.getItemHeight()));
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // A blue channel below 0x80 counts as dark ink.
                if ((pixels[y * image.getWidth() + x] & 0xff) < 0x80) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void labelsDrawLeftAlignedUnlessCentred() {
        Label plain = new Label("Одна строка", null);
        // The extra true argument centres the label's text.
        Label centred = new Label("Одна строка", null, true, false);
        Form form = laidOut(new FormItem[] { plain, centred });
        int textWidth = GameUtil.getSmallFont().getStringWidth("Одна строка");
        // Plain text starts within two gaps of the left edge. Centred text starts no earlier than
        // half the spare width less one gap.
        assertTrue(firstInkColumn(plain) < 2 * form.getItemGap());
        assertTrue(firstInkColumn(centred) >= (centred.getItemWidth() - textWidth) / 2 - form.getItemGap());
    }

    @Test
    public void borderImageRebuiltSmallerDropsItsStripsAndOldCacheKey() {
        BorderImage border = new BorderImage("menu_btn");
        // resize files the border in the cache under its name and size.
        border.resize(100, 100);
        assertSame(border, BorderImage.find(BorderImage.cacheKey("menu_btn", 100, 100)));
        // no room between the 3-pixel corners
        border.resize(6, 6);
        // A smaller resize drops the old key and files the border under the new size.
        assertNull(BorderImage.find(BorderImage.cacheKey("menu_btn", 100, 100)));
        assertSame(border, BorderImage.find(BorderImage.cacheKey("menu_btn", 6, 6)));
        // Image.createImage fills white, so pixel (50, 0) staying white shows no strip was drawn
        // along the top beyond the 6-pixel frame.
        Image image = Image.createImage(100, 100);
        border.draw(image.getGraphics(), 0, 0, false);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 50, 0, 1, 1);
        assertEquals(0xffffffff, pixel[0]);
    }

    /**
     * Press, one update and release all at the given time, so the field runs on the test's clock,
     * not the wall clock.
     */
    private static void tap(TextInputField field, int key, long time) {
        field.handleKey(key, time);
        field.update(time);
        field.handleKeyRelease(key);
    }

    @Test
    public void textInputMultiTapCommitsEraseAndLengthLimit() {
        TextInputField field = new TextInputField("", null, 0, null, 0, 0);
        laidOut(new FormItem[] { field });
        // key 2 is А Б В Г 2: the sixth press is back at А
        for (int i = 0; i < 6; i++) {
            // Six taps 1 ms apart run А, Б, В, Г, 2 and back to А, all still pending.
            tap(field, '2', 1000 + i);
        }
        // The last tap was at 1005: at 1199 ms later nothing is committed, and at exactly 1200 ms
        // the pending А is.
        field.update(2204);
        assertEquals("", field.getText());
        field.update(2205);
        assertEquals("А", field.getText());
        // Key 3 starts a pending Д; tapping key 2 commits it and leaves А pending.
        tap(field, '3', 3000);
        tap(field, '2', 3100);
        assertEquals("АД", field.getText());
        // 4300 is 1200 ms after the tap at 3100, so the pending А is committed.
        field.update(4300);
        assertEquals("АДА", field.getText());
        // left moves the cursor before the last letter; erase takes the letter before the cursor
        tap(field, -3, 5000);
        tap(field, Phone.SOFT_RIGHT, 5100);
        assertEquals("АА", field.getText());
        assertTrue(GameUtil.isLeftKey(-3) && GameUtil.isRightKey(-4));
        // 105 taps would give more than 100 characters; the field stops at 100.
        for (int i = 0; i < 105; i++) {
            tap(field, '1', 6000 + i);
        }
        assertEquals(100, field.getText().length());
    }

    @Test
    public void buttonFiresOnceAfter500MsAndOnlyACheckboxReleases() {
        // A checkbox button with no handler: SELECT at 1000 checks it at once. It holds the focus
        // through 1500 and lets go at 1501, 500 ms after the press. A second press unchecks it.
        Button check = new Button("Да", null, null, 5, true, Button.ALIGN_CENTER, true, "white_btn");
        assertTrue(check.handleKey(Phone.SELECT, 1000));
        assertEquals(Boolean.TRUE, Phone.field(check, "checked"));
        check.update(1500);
        assertFalse(check.allowsFocusMove());
        check.update(1501);
        assertTrue(check.allowsFocusMove());
        check.handleKey(Phone.SELECT, 2000);
        assertEquals(Boolean.FALSE, Phone.field(check, "checked"));

        // command 4 of the game shows a new main menu
        Button menu = new Button("Меню", null, new TorneZa(), 4, true, Button.ALIGN_CENTER);
        Displayable before = Phone.current();
        menu.handleKey(Phone.SELECT, 1000);
        // At 499 ms nothing fires; at 500 ms the main menu is built.
        menu.update(1500);
        assertSame(before, Phone.current());
        // The form's frame loop runs update on the event thread.
        Phone.onEventThread(() -> menu.update(1501));
        Displayable after = Phone.waitForNext(before, 2000);
        // A later update fires nothing more, and a non-checkbox button keeps holding the focus
        // after firing.
        Phone.onEventThread(() -> menu.update(3000));
        Phone.pause(200);
        assertSame(after, Phone.current());
        assertFalse(menu.allowsFocusMove());
    }

    @Test
    public void softKeyFiresItsCommandOnceAfter500Ms() {
        final int[] fired = new int[2];
        // The handler stores each fired id in fired[0] onward and counts them in fired[1].
        SoftKey key = new SoftKey("Меню", 7, null, 0, id -> fired[fired[1]++] = id, GameUtil.getSmallFont(), null);
        // With only a left label, SOFT_RIGHT is not taken. SELECT is taken as the left key, and a
        // second press while one is pending is refused.
        assertFalse(key.press(Phone.SOFT_RIGHT, 1000));
        assertTrue(key.press(Phone.SELECT, 1000));
        assertFalse(key.press(Phone.SOFT_LEFT, 1100));
        key.update(1500);
        assertEquals(0, fired[1]);
        // It fires at 1501, 500 ms after the press, and not again at 3000, so the count stays 1
        // and the id is 7.
        key.update(1501);
        key.update(3000);
        assertEquals(1, fired[1]);
        assertEquals(7, fired[0]);

        final int[] rightFired = new int[1];
        // A key with only a right label answers SOFT_RIGHT and fires its id 500 ms later.
        SoftKey right = new SoftKey(null, 0, "Стереть", 9, id -> rightFired[0] = id, GameUtil.getSmallFont(), null);
        assertTrue(right.press(Phone.SOFT_RIGHT, 1000));
        right.update(1501);
        assertEquals(9, rightFired[0]);
    }
}
