import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's 240x320 screen and its frame loop. Each frame is drawn into an off-screen image
 * through MathUtil.graphics and then shown; key presses and releases go to MathUtil as game key
 * codes.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Milliseconds a frame should take: 25 frames per second. */
    private static final int FRAME_MS = 40;

    /** Milliseconds the end phase (player dead or arrested) runs before the level starts again. */
    private static final int END_MS = 3000;

    /** Cleared by GameMidlet.destroyApp to end the loop. */
    volatile boolean running = true;

    private final Image buffer = Image.createImage(MathUtil.screenWidth(), MathUtil.screenHeight());

    private final Graphics screen = buffer.getGraphics();

    GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        try {
            load();
            while (running) {
                long start = System.currentTimeMillis();
                frame();
                repaint();
                // This blocks until paint has copied the buffer, so the next frame never draws
                // into the image while it is being shown.
                serviceRepaints();
                long left = FRAME_MS - (System.currentTimeMillis() - start);
                // Sleep at least 1 ms even after an overrun, so key events and paints still get a
                // turn; a 55 ms frame gives left = -15 and a 1 ms sleep.
                Thread.sleep(left > 1 ? left : 1);
            }
        } catch (Exception e) {
            // The loop stops at the first error; its trace tells where.
            e.printStackTrace();
        }
    }

    /** Loads the level, the sheets and the player. */
    void load() throws java.io.IOException {
        MathUtil.graphics = screen;
        Game.loadLevel(0);
    }

    /**
     * One frame: the level loaded again once the end phase has run or a door has named an area,
     * clock and keys, the props' launch clock, every actor, the camera, then the map, the actors,
     * the effect pool and the player's target bar drawn.
     */
    void frame() throws Exception {
        // In the end phase, level 0 is loaded again once endTimer reaches END_MS; otherwise an
        // area is loaded only when a door has set nextArea to something other than -1.
        if (Game.endPhase > 0 ? Game.endTimer >= END_MS : Game.nextArea != -1) {
            Game.loadLevel(Game.endPhase > 0 ? 0 : Game.nextArea);
        }
        MathUtil.tick();
        Actor.advanceClock();
        // The drawing wrappers in MathUtil draw through this field, so every frame points it at
        // the off-screen buffer.
        MathUtil.graphics = screen;
        // Drawing code can narrow the clip with MathUtil.setClip, so each frame starts from the
        // whole screen again.
        screen.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        Actor.updateActors(-1);
        Game.updateCamera();
        Game.drawMap(screen);
        Actor.drawByType(-1);
        Actor.updateEffects();
        if (Game.player.target2 != null) {
            Game.player.target2.drawTargetBrackets(Game.player);
        }
        Actor.drawFootprints();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode);
        if (key != 0) {
            MathUtil.pressKey(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = gameKey(keyCode);
        if (key != 0) {
            MathUtil.releaseKey(key);
        }
    }

    /**
     * The game key code of a device key: 7..15 keypad 1..9, 17 '*', 19 '#', 6 a soft key,
     * 1..5 up, down, left, right, fire by game action; 0 for any other key.
     */
    private int gameKey(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // Keypad '5' gives 11 and '9' gives 15.
            return keyCode - KEY_NUM1 + 7;
        }
        if (keyCode == KEY_STAR) {
            return 17;
        }
        if (keyCode == KEY_POUND) {
            return 19;
        }
        // The soft keys have no MIDP constant; -6 and -7 are the left and right soft keys of
        // MicroEmulator and most phones.
        if (keyCode == -6 || keyCode == -7) {
            return 6;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }
}
