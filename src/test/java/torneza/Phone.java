package torneza;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Form;
import unnamed.GameUtil;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless device, in this JVM, and gives it
 * keys through the emulator's event queue, as the phone's keypad does.
 */
public final class Phone {
    // Keys of MicroEmulator's default device.
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2;

    private static long startTime;
    private static Displayable firstScreen;

    /** Starts the MIDlet once; the system class loader lets tests share GameUtil's statics. */
    public static synchronized void launch() {
        if (startTime == 0) {
            System.setProperty("java.awt.headless", "true");
            startTime = System.currentTimeMillis();
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "torneza.Midlet" });
            firstScreen = waitFor(Displayable.class, 5000);
        }
    }

    /** Starts the MIDlet and waits until the splash has handed over to the main menu. */
    public static void start() {
        launch();
        waitFor(Form.class, 9000);
    }

    public static long startTime() {
        return startTime;
    }

    /** What the MIDlet made current on its first start. */
    public static Displayable firstScreen() {
        return firstScreen;
    }

    public static Displayable current() {
        return GameUtil.getMidlet() == null ? null : Display.getDisplay(GameUtil.getMidlet()).getCurrent();
    }

    /** Waits until a displayable of the class is current and returns it. */
    public static Displayable waitFor(Class type, long timeout) {
        waitUntil(() -> type.isInstance(current()), timeout, "no " + type.getName());
        return current();
    }

    /** Waits until the current displayable is another one than before. */
    public static Displayable waitForNext(Displayable before, long timeout) {
        waitUntil(() -> current() != before, timeout, "still " + before);
        return current();
    }

    /** Polls the condition until it holds; fails with the message after the timeout. */
    public static void waitUntil(BooleanSupplier condition, long timeout, String failure) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(failure + " after " + timeout + " ms, current " + current());
            }
            pause(5);
        }
    }

    /** Presses and releases a key, as a tap on the keypad. */
    public static void key(int code) {
        press(code);
        pause(50);
        release(code);
        pause(150);
    }

    public static void press(int code) {
        display().keyPressed(code);
    }

    public static void release(int code) {
        display().keyReleased(code);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameUtil.getMidlet()).getDisplayAccess();
    }

    /** Runs the code on the emulator's event thread, where the game's own code runs, and waits for it. */
    public static void onEventThread(Runnable code) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Display.getDisplay(GameUtil.getMidlet()).callSerially(() -> {
            try {
                code.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Error ? (Error) e.getCause() : new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Shows the main menu as the splash does when it ends, and returns it. */
    public static Displayable menu() {
        final Displayable before = current();
        onEventThread(() -> new TorneZa().showMainMenu());
        return waitForNext(before, 3000);
    }

    /** Reads a private field: the forms keep their items and texts to themselves. */
    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
