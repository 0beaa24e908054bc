import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's Canvas, which loads the level and runs the frame loop on its own
 * thread.
 */
public class GameMidlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the game starts only once.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            // The loop runs on its own thread so that startApp returns and the event thread stays
            // free for keys and paint.
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // The loop checks this flag before each frame, so it ends after the current frame
            // finishes.
            canvas.running = false;
        }
    }
}
