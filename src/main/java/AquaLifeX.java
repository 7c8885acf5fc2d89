import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AquaLifeX extends MIDlet {
    private static GameCanvas screen;
    public static Display display;

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * notifyDestroyed ends the MIDlet directly; the platform does not then call destroyApp.
     */
    public final void exit() {
        notifyDestroyed();
    }

    protected final void pauseApp() {
    }

    /**
     * The platform calls this at launch and again on resuming after pauseApp, so each call shows a
     * newly built GameCanvas.
     */
    protected final void startApp() {
        screen = new GameCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(screen);
    }
}
