import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers of the game: 8-bit fixed point maths, the byte-angle sine table, random numbers,
 * rectangle and segment tests, the arc of jumps and flights, the frame clock, the key state and
 * small drawing wrappers around the current Graphics.
 */
public class MathUtil {

    /** Quarter wave of the sine table: round(256 * sin(2 * pi * i / 256)) for i = 0..64. */
    private static final short[] SIN_QUARTER = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
        98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
        181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
        237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
        256
    };

    /** Highest game key code plus one (codes 1..19 are used). */
    private static final int KEY_CODES = 20;

    private static final Random random = new Random();

    /** Crossing point (pixels) of the last segmentIntersect that returned 1. */
    public static int interX;
    public static int interY;

    /** Point (pixels) of the last computeArc: ground offsets x, y and height z. */
    public static int arcX;
    public static int arcY;
    public static int arcZ;

    /** Phase at which a computeArc arc ends (t runs 0..arcEnd). */
    public static int arcEnd = 256;

    /** Milliseconds since the previous tick, clamped to 1..100. */
    public static int frameTime = 50;

    /** +1 every tick, never negative. */
    public static int frameCounter;

    /** Smallest meaningful speed step (speed units). */
    public static int minSpeed = 64;

    /** Fixed-point |dx/dy| bounds of the 16-direction quantising: tan 33.75 and tan 56.25 degrees. */
    public static int slopeLow = 171;
    public static int slopeHigh = 383;

    /** Debug option bits; 0 in a release build. */
    public static int debugMask;

    /** The Graphics drawn into this frame; set by the main loop. */
    public static Graphics graphics;

    /** Font of speech and text boxes. */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Frames each key code has been held down so far, counting the frame it went down; 0 while up. */
    public static int[] keyCounts = new int[KEY_CODES];

    /** Time of the previous tick, 0 before the first one. */
    private static long lastTick;

    /** Guards the key state shared with the event thread. */
    private static final Object keyLock = new Object();

    /** Key state as the events leave it (event thread side). */
    private static final boolean[] held = new boolean[KEY_CODES];
    private static final boolean[] pendingPress = new boolean[KEY_CODES];
    private static final boolean[] pendingRelease = new boolean[KEY_CODES];

    /** Key state of the current frame, taken at tick. */
    private static final boolean[] down = new boolean[KEY_CODES];
    private static final boolean[] pressed = new boolean[KEY_CODES];
    private static final boolean[] released = new boolean[KEY_CODES];

    private static int lastKey = -1;
    private static int queued;

    public static int toFixed(int x) {
        return x << 8;
    }

    public static int fromFixed(int x) {
        // The arithmetic shift rounds toward negative infinity, so fromFixed(-1) is -1, not 0.
        return x >> 8;
    }

    public static int abs(int x) {
        return x < 0 ? -x : x;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int fixMul(int a, int b) {
        // The long product keeps a * b from overflowing before the shift; fixMul(512, 384) is 768
        // (2 * 1.5 = 3).
        return (int) (((long) a * b) >> 8);
    }

    public static int divide(int a, int b) {
        if (b == 0) {
            return 0;
        }
        // divide(256, 512) is 128 (0.5). Division by zero gives 0 rather than throwing.
        return (int) (((long) a << 8) / b);
    }

    public static int dot(int ax, int ay, int bx, int by) {
        return (int) (((long) ax * bx + (long) ay * by) >> 8);
    }

    /** Length of the fixed-point vector (x, y), in fixed point. */
    public static int normScale(int x, int y) {
        long n = (long) x * x + (long) y * y;
        // Integer square root, bit by bit.
        long root = 0;
        long bit = 1L << 62;
        // Brings bit down to the highest power of four not above n; normScale(768, 1024) gives
        // 1280.
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    public static int centerOffset(int a, int b) {
        return a - b;
    }

    public static int wrapSum(int a, int b) {
        return a + b;
    }

    /** Sine of a byte angle (256 steps per turn), fixed point -256..256. */
    public static int sin(int a) {
        // A negative angle wraps into the turn: -64 & 255 is 192, which gives -256.
        a &= 255;
        if (a < 64) {
            return SIN_QUARTER[a];
        }
        if (a < 128) {
            // For angles 64..127 the index is 128 - a, which runs 64..1; index 64 is the reason
            // the table holds 65 entries. For example, sin(96) gives SIN_QUARTER[32], which is
            // 181.
            return SIN_QUARTER[128 - a];
        }
        if (a < 192) {
            return -SIN_QUARTER[a - 128];
        }
        return -SIN_QUARTER[256 - a];
    }

    public static int cos(int a) {
        // Cosine is the sine a quarter turn (64 steps) further on.
        return sin(a + 64);
    }

    /** Uniform random int in [lo, hi); lo when hi <= lo. */
    public static int randomRange(int lo, int hi) {
        // This guard is needed because nextInt throws on a bound of zero or less.
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo);
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        // Comparisons are strict, so x2 and y2 are exclusive, and rectangles that only share an
        // edge do not overlap.
        return ax1 < bx2 && bx1 < ax2 && ay1 < by2 && by1 < ay2;
    }

    /**
     * Segment (x1,y1)-(x2,y2) against segment (x3,y3)-(x4,y4): 1 when they cross, with the point in
     * interX/interY; 0 otherwise (parallel and collinear included).
     */
    public static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long dx1 = x2 - x1;
        long dy1 = y2 - y1;
        long dx2 = x4 - x3;
        long dy2 = y4 - y3;
        // A zero cross product means the segments are parallel or collinear.
        long d = dx1 * dy2 - dy1 * dx2;
        if (d == 0) {
            return 0;
        }
        long ex = x3 - x1;
        long ey = y3 - y1;
        long t = ex * dy2 - ey * dx2;
        long u = ex * dy1 - ey * dx1;
        // Flipping all three signs keeps d positive, so t and u can be range-checked against 0..d
        // directly.
        if (d < 0) {
            d = -d;
            t = -t;
            u = -u;
        }
        // t/d and u/d are the positions along each segment; endpoints (0 or d) count as crossing.
        if (t < 0 || t > d || u < 0 || u > d) {
            return 0;
        }
        // Integer division truncates toward zero, so the point can be up to a pixel short.
        interX = (int) (x1 + dx1 * t / d);
        interY = (int) (y1 + dy1 * t / d);
        return 1;
    }

    /**
     * Quadratic Bezier from P0 through control P1 to P2 at phase t of arcEnd; the point goes to
     * arcX, arcY, arcZ.
     */
    public static void computeArc(int x0, int y0, int z0, int x1, int y1, int z1,
            int x2, int y2, int z2, int t) {
        long s = arcEnd;
        long u = s - t;
        long a = u * u;
        long b = 2 * u * t;
        long c = (long) t * t;
        // The weights a + b + c always sum to s * s. With arcEnd 256 and t = 128 they are 1/4, 1/2
        // and 1/4; t = 0 gives P0 and t = arcEnd gives P2.
        long ss = s * s;
        arcX = (int) ((a * x0 + b * x1 + c * x2) / ss);
        arcY = (int) ((a * y0 + b * y1 + c * y2) / ss);
        arcZ = (int) ((a * z0 + b * z1 + c * z2) / ss);
    }

    /** Restarts the frame clock so the next frameTime leaves out the time spent until now. */
    public static void resetTimer() {
        // Call after a long load, so that time does not count as the next frame's frameTime.
        lastTick = System.currentTimeMillis();
    }

    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** Filled triangle in the current colour. */
    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    public static void drawRegion(Image img, int srcX, int srcY, int w, int h, int transform,
            int destX, int destY, int anchor) {
        graphics.drawRegion(img, srcX, srcY, w, h, transform, destX, destY, anchor);
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static int screenWidth() {
        return 240;
    }

    public static int screenHeight() {
        return 320;
    }

    /** The game's text table is not available: every id gives the empty string. */
    public static String getText(int id) {
        return "";
    }

    public static boolean isKeyDown(int code) {
        // code must be 0..19; any other value throws ArrayIndexOutOfBoundsException.
        return down[code];
    }

    public static boolean isKeyPressed(int code) {
        return pressed[code];
    }

    public static boolean isKeyReleased(int code) {
        return released[code];
    }

    /** Clears held, pressed and released keys, pending events, the last key and keyCounts. */
    public static void resetInput() {
        synchronized (keyLock) {
            for (int i = 0; i < KEY_CODES; i++) {
                held[i] = false;
                pendingPress[i] = false;
                pendingRelease[i] = false;
                down[i] = false;
                pressed[i] = false;
                released[i] = false;
                keyCounts[i] = 0;
            }
            lastKey = -1;
            queued = 0;
        }
    }

    public static int getLastKey() {
        return lastKey;
    }

    public static int queuedCount() {
        return queued;
    }

    /**
     * Once per frame before the actors update: measures frameTime, counts the frame and turns the
     * key events that arrived since the previous tick into this frame's key state.
     */
    public static void tick() {
        long now = System.currentTimeMillis();
        // The first tick has no previous time, so it assumes 50 ms.
        if (lastTick == 0) {
            frameTime = 50;
        } else {
            long dt = now - lastTick;
            // A 2 s stall gives 100, so movement scaled by frameTime cannot jump far after a
            // pause.
            frameTime = dt < 1 ? 1 : (dt > 100 ? 100 : (int) dt);
        }
        lastTick = now;
        // The mask keeps the counter non-negative after it wraps past Integer.MAX_VALUE.
        frameCounter = (frameCounter + 1) & 0x7FFFFFFF;
        synchronized (keyLock) {
            for (int i = 0; i < KEY_CODES; i++) {
                down[i] = held[i];
                // A key is counted as 1 on the first frame it is down.
                keyCounts[i] = down[i] ? keyCounts[i] + 1 : 0;
                // A press and release inside one frame leave pressed and released both true while
                // down is false, so a short tap is still seen.
                pressed[i] = pendingPress[i];
                released[i] = pendingRelease[i];
                pendingPress[i] = false;
                pendingRelease[i] = false;
            }
        }
    }

    /** A game key went down (from the Canvas, possibly on the event thread). */
    public static void pressKey(int gameKey) {
        // Codes outside 0..19 are dropped, so the arrays are never indexed out of range.
        if (gameKey < 0 || gameKey >= KEY_CODES) {
            return;
        }
        synchronized (keyLock) {
            held[gameKey] = true;
            pendingPress[gameKey] = true;
            lastKey = gameKey;
            // Only resetInput sets this back to 0.
            queued++;
        }
    }

    /** A game key went up (from the Canvas, possibly on the event thread). */
    public static void releaseKey(int gameKey) {
        if (gameKey < 0 || gameKey >= KEY_CODES) {
            return;
        }
        synchronized (keyLock) {
            held[gameKey] = false;
            pendingRelease[gameKey] = true;
        }
    }
}
