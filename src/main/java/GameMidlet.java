import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Root MIDlet — hosts the {@link MusicSettingCanvas} and manages its lifecycle.
 */
public class GameMidlet extends MIDlet {

    /** Root canvas that drives the game loop. */
    private MusicSettingCanvas canvas;

    /** Singleton reference to this MIDlet for cross-screen access. */
    public static GameMidlet gm;

    public GameMidlet() {
        // Static handle so any screen can call exit() without being passed this MIDlet.
        gm = this;
    }

    /**
     * Initializes and shows the root canvas.
     */
    public void startApp() {
        // startApp runs again after every pause, so the canvas is built only once and later calls
        // just restart it.
        if (canvas == null) {
            canvas = new MusicSettingCanvas(Display.getDisplay(this));
        }
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Cleanly shuts down the game.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
