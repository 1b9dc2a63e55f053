package torneza;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameUtil;

/**
 * The class the phone starts. The first start shows the splash screen, which opens the main menu.
 */
public final class Midlet extends MIDlet {
    private SplashScreen splash;

    protected final void startApp() {
        // A resume after pauseApp keeps the current screen.
        if (this.splash == null) {
            this.splash = new SplashScreen(this);
            GameUtil.init(this, this.splash);
            Display.getDisplay(this).setCurrent(this.splash);
            this.splash.initLayout();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
