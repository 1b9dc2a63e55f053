/*
 * Shows two logo sheets stacked and centered on a white screen, fades them in one after the other,
 * then hands over to the main menu. initLayout loads the sheets, makes the first run step and lays
 * them out. After that, run and paint drive each other: run raises alpha and requests a repaint,
 * and paint queues run again with callSerially while alpha is above zero. alpha is progress on a
 * 0..1000 scale, where 1 means not started and 0 means finished.
 */
package torneza;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtil;
import unnamed.SppSheet;
import unnamed.WrappedText;

public final class SplashScreen extends Canvas implements Runnable {
    private Midlet midlet;
    private SppSheet[] frames;
    /**
     * The 4500 ms the splash stays up are counted from construction, not from initLayout.
     */
    private long startTime = System.currentTimeMillis();
    private long lastFrameTime;
    private int alpha = 1;

    private int[] frameX = new int[2];
    private int[] frameY = new int[2];
    private WrappedText loadingText;

    public SplashScreen(Midlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public final void initLayout() {
        frames = new SppSheet[] { new SppSheet(GameUtil.openResourceStream(GameUtil.getFontSize(), "gs-logo", ".spp")),
                                  new SppSheet(GameUtil.openResourceStream(GameUtil.getFontSize(), "nomoc-logo", ".spp")) };
        // Only before any fade step: the first run happens here on the calling thread, and later
        // steps come from paint through callSerially.
        if (alpha == 1) {
            this.lastFrameTime = System.currentTimeMillis();
            run();
        }
        // Each logo takes 5/4 of its frame height, leaving a quarter as a gap below it. For
        // example, heights 40 and 60 sum to 50+75=125, so on a 325-pixel screen the block starts
        // at y=100 and the logos sit at 100 and 150.
        int ry = 0;
        for (int i = 0; i < frames.length; i++) {
            SppSheet frame = frames[i];
            frameX[i] = (getWidth() - frame.getFrameWidth()) / 2;
            ry += 5 * frame.getFrameHeight() / 4;
        }

        ry = (getHeight() - ry) / 2;
        for (int i = 0; i < frames.length; i++) {
            SppSheet frame = frames[i];
            frameY[i] = ry;
            ry += 5 * frame.getFrameHeight() / 4;
        }

        loadingText = new WrappedText("ЗАГРУЗКА...", GameUtil.getPadding());
        loadingText.wrap(getWidth(), GameUtil.getSmallFont(), false);

        repaint();
    }

    protected final void paint(Graphics g) {
        try {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (this.frames != null) {
                for (int i = 0; i < frames.length; i++) {
                    int a;
                    if (i == 0) {
                        // The first logo fades at double rate and is opaque once alpha reaches
                        // 500. The second stays at 1 until then and covers 500..1000, so alpha 750
                        // gives 1000 and 500.
                        a = alpha << 1;
                        if (a > 1000) a = 1000;
                    }
                    else {
                        a = alpha > 500? ((alpha - 500) << 1) : 1;
                    }
                    Image img = null;
                    // Here the fade is applied by hand. The frame is taken fully opaque, and each
                    // pixel with any alpha gets the level scaled to 0..255 with its RGB kept.
                    // Fully transparent pixels stay zero, and a new image is built with alpha
                    // processing on.
                    if (GameUtil.isNativeInputAvailable()) {
                        img = frames[i].getFrame(0, 0, false, 1000);
                        int[] pixels = new int[img.getWidth() * img.getHeight()];
                        img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
                        int p = 0;
                        a = a * 255 / 1000;
                        for (int y = 0; y < img.getHeight(); y++) {
                            for (int x = 0; x < img.getWidth(); x++) {
                                int pixel = pixels[p];
                                if ((pixel & 0xff000000) != 0) {
                                    pixels[p++] = (a << 24) | (pixel & 0xffffff);
                                }
                                else {
                                    pixels[p++] = 0;
                                }
                            }
                        }
                        img = Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
                    }
                    else {
                        img = frames[i].getFrame(0, 0, false, a);
                    }
                    g.drawImage(img, frameX[i], frameY[i], Graphics.LEFT | Graphics.TOP);
                }
            }
            else if (loadingText != null) {
                // Reached only after finish has cleared the logos.
                int y = (getHeight() - loadingText.getHeight()) / 2;
                int x = (getWidth() - loadingText.getWidth()) / 2;
                loadingText.draw(g, x, y, WrappedText.CENTER, 1, 1);
            }

            if (alpha > 0) {
                Display.getDisplay(midlet).callSerially(this);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            finish();
        }
    }

    public final void run() {
        try {
            Display display = Display.getDisplay(midlet);
            long timeLeft;
            // Real fading needs at least 256 alpha levels; with fewer, the logos appear fully at
            // once.
            if (display.numAlphaLevels() >= 256) {
                long now = System.currentTimeMillis();
                timeLeft = 4500L - (now - startTime);
                if (timeLeft > 0) {
                    if (alpha < 1000) {
                        int dt = (int) (now - lastFrameTime);
                        // The step grows with elapsed time and with alpha itself. With 30 ms
                        // elapsed, delta is 3, which adds 3 at alpha 1 but 3+3*10/2=18 at alpha
                        // 600, so the fade speeds up.
                        int delta = 1 + dt / 15;
                        alpha += delta + delta * (alpha / 60) / 2;
                        if (alpha > 1000) alpha = 1000;
                        this.lastFrameTime = now;
                        repaint();
                        return;
                    }
                    else {
                        try {
                            Thread.sleep(timeLeft);
                        } catch (InterruptedException e) { }
                        finish();
                        return;
                    }
                }
                else {
                    finish();
                }
            }
            else {
                // First pass without alpha support: jump to full opacity. The paint that follows
                // queues the second pass below.
                if (alpha == 1) {
                    alpha = 1000;
                    repaint();
                }
                else {
                    // no fading without alpha support: stop repainting and wait out the rest of the splash time
                    alpha = 0;
                    long now = System.currentTimeMillis();
                    timeLeft = 4500L - (now - startTime);
                    try {
                        Thread.sleep(timeLeft);
                    } catch (InterruptedException e) { }
                    finish();
                    return;
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
            finish();
        }
    }

    /**
     * Clearing frames and alpha stops the logo drawing and the callSerially loop before control
     * passes to a new TorneZa's main menu. The error paths in paint and run end here too.
     */
    private void finish() {
        this.frames = null;
        alpha = 0;
        new TorneZa().showMainMenu();
    }
}
