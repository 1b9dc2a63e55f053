/*
 * Shows a fresh main menu and checks that DOWN and UP move the focus between its two buttons.
 * Selecting "Выход" first marks that button pressed and leaves the menu current. Only later does
 * its command run and end the MIDlet.
 */
package torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameUtil;

public class MenuTest {
    @Test
    public void arrowsMoveFocusAndExitEndsTheMidlet() {
        Phone.start();
        Displayable menu = Phone.menu();
        assertEquals(0, Phone.field(menu, "focusIndex"));
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.field(menu, "focusIndex"));
        Phone.key(Phone.UP);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.field(menu, "focusIndex"));
        Phone.key(Phone.SELECT);
        // The command runs 500 ms after the press.
        assertSame(menu, Phone.current());
        assertEquals(Boolean.TRUE, Phone.field(((Object[]) Phone.field(menu, "items"))[1], "pressed"));
        // 700 ms is past the 500 ms delay, so by now notifyDestroyed has run and the emulator has
        // dropped the MIDlet's context.
        Phone.pause(700);
        assertNull(MIDletBridge.getMIDletContext(GameUtil.getMidlet()));
    }
}
