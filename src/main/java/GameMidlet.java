/*
 * Starts the game by creating one GameView and making it the current display, and calls
 * GameView.shutdown when the midlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private GameView canvas = null;
    private Display display = null;
    private boolean started = false;

    public GameMidlet() {
        display = Display.getDisplay(this);
    }

    public final void startApp() {
        // startApp runs again on resume after a pause, so the flag keeps the view from being
        // created twice.
        if (!started) {
            canvas = new GameView(this);
            display.setCurrent(canvas);
            started = true;
        }
    }

    public final void pauseApp() { }

    public final void destroyApp(boolean unconditional) { GameView.shutdown(); }
}
