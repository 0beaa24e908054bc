import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game as GameMidlet does, without a window: a headless MicroEmulator device at
 * 240x320, the game's own GameCanvas loading the level, and its frame() called by the test,
 * with keys handed to the Canvas as the phone hands them.
 */
class GameHarness {
    /**
     * The MicroEmulator device is static state, set up once for all tests in the JVM.
     */
    private static boolean deviceReady;

    final GameCanvas canvas;

    GameHarness() throws Exception {
        initDevice();
        canvas = new GameCanvas();
        canvas.load();
    }

    private static synchronized void initDevice() {
        if (deviceReady) {
            return;
        }
        // Set before the J2SE device classes load AWT, which reads this property only once.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // The level and its images load from the test classpath.
            public java.io.InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // Sets the emulated screen to 240x320, the size the scroll checks in the tests assume.
        List<String> params = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320"));
        new Common(context).initParams(params, null, J2SEDevice.class);
        deviceReady = true;
    }

    /** Runs n frames about 20 ms apart, so the game clock moves as it does on the phone. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            canvas.frame();
            // The game times effects by the wall clock (footprints fade after seven seconds), so
            // frames need real time between them.
            Thread.sleep(20);
        }
    }

    /** Holds a keypad key (Canvas.KEY_NUM0..KEY_NUM9, KEY_STAR, KEY_POUND) for n frames. */
    void hold(int keyCode, int n) throws Exception {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        // One frame after the release, so the next key starts from a released state.
        frames(1);
    }

    /** Presses and releases a key, one frame each. */
    void tap(int keyCode) throws Exception {
        hold(keyCode, 1);
    }

    /** Walks the hero right along the pavement until the parked car (420, 364) is in reach. */
    void walkToCar() throws Exception {
        // Stops at x 330 or after 30 holds of 3 frames, whichever comes first.
        for (int i = 0; i < 30 && Game.player.posX < MathUtil.toFixed(330); i++) {
            hold(RIGHT, 3);
        }
    }

    /** Waits up to n frames until the player controls a vehicle. */
    void waitForCar(int n) throws Exception {
        for (int i = 0; i < n && Game.player.state[0] != 2; i++) {
            frames(1);
        }
    }

    /** From the start: the hero walks right to the parked car and takes it with the select key. */
    Actor enterParkedCar() throws Exception {
        walkToCar();
        // -6 is the select soft key code.
        tap(-6);
        waitForCar(150);
        org.junit.Assert.assertEquals(2, Game.player.state[0]);
        return Game.player;
    }

    /** The live actor of this type standing at world pixel (x, y), or null. */
    static Actor find(int type, int x, int y) {
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // A stats[0] of -1 marks an actor that is no longer live.
            if (a.stats[0] != -1 && a.state[0] == type && MathUtil.fromFixed(a.posX) == x
                    && MathUtil.fromFixed(a.posY) == y) {
                return a;
            }
        }
        return null;
    }

    /**
     * The live pedestrian of the level's spawn lists (state 4; not released, not the scripted
     * attacker of actions 47 and up) nearest world pixel (x, y), police (flag 0x20) or not.
     */
    static Actor person(boolean police, int x, int y) {
        Actor best = null;
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // stats[0] > 0 skips the dead; state[6] < 47 skips the scripted attacker in actions 47
            // and up.
            if (a.state[0] == 4 && a.stats[0] > 0 && a.state[6] < 47 && ((a.flags & 0x20) != 0) == police
                    && (best == null || a.approxDistanceToPoint(MathUtil.toFixed(x), MathUtil.toFixed(y))
                            < best.approxDistanceToPoint(MathUtil.toFixed(x), MathUtil.toFixed(y)))) {
                best = a;
            }
        }
        return best;
    }

    /** The live pedestrian nearest the player, police or not. */
    static Actor person(boolean police) {
        return person(police, MathUtil.fromFixed(Game.player.posX), MathUtil.fromFixed(Game.player.posY));
    }

    /** Holds the people about (state 4) still until struck: aiActive off. */
    static void holdPeopleStill() {
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a.state[0] == 4) {
                a.aiActive = false;
            }
        }
    }

    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;
}
