/*
 * Checks that the MIDlet first shows the splash screen, which lasts at least 4500 ms from launch.
 * It then gives way to a two-item main menu whose first item is "Начать тест".
 */
package torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import unnamed.Button;
import unnamed.Form;

public class StartTest {
    @Test
    public void splashFadesThenMainMenuOpens() {
        Phone.launch();
        assertTrue(Phone.firstScreen() instanceof SplashScreen);
        Displayable menu = Phone.waitFor(Form.class, 9000);
        // Measured from Phone.startTime, taken just before the emulator starts, so it spans the
        // whole splash.
        long shown = System.currentTimeMillis() - Phone.startTime();
        assertTrue("splash lasted " + shown + " ms", shown >= 4500);
        Object[] items = (Object[]) Phone.field(menu, "items");
        assertEquals(2, items.length);
        assertEquals("Начать тест", Phone.field(items[0], "label"));
        assertTrue(items[1] instanceof Button);
    }
}
