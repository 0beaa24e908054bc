/**
 * Animation player on a sheet (Frame): the current animation and its step, the screen position,
 * the mirror transform and the play time. Every method also works on a sprite without a sheet.
 */
public class Sprite {

    /** The sheet this sprite draws from; null until a sheet is given. */
    public Frame frame;

    /** Index of the current animation in the sheet, -1 = none. */
    public int animation = -1;

    /** Step (0..n-1) shown inside the current animation, -1 = none. */
    public int frameIndex = -1;

    /** Draw position in screen pixels (the sheet origin). */
    public int x;
    public int y;

    /** Sheet draw flags from setMirror: bit 1 = flip x, bit 2 = flip y. */
    public int transform;

    /** Value last given to setMirror (MIDP numbering: 0 none, 2 mirrored). */
    private int mirror;

    /** Milliseconds spent in the current step. */
    private int time;

    /** Loop count given to setAnimation (-1 = forever) and the passes still to play. */
    private int loops;
    private int loopsLeft;

    /** The animation has played all its passes and stays on its last step. */
    private boolean finished = true;

    /** Alpha/fade value; not used for drawing. */
    private int alpha;

    /** An empty sprite: no sheet, no animation. */
    public Sprite() {
    }

    /** A sprite on sheet f at pixel (x, y), no animation until setAnimation. */
    public Sprite(Frame f, int x, int y) {
        frame = f;
        this.x = x;
        this.y = y;
    }

    /** Sets the mirror (0 none, 2 flip x, 1 flip y, 3 both) and the sheet flags from it. */
    public void setMirror(int m) {
        mirror = m;
        // Bit 2 of m (mirrored) becomes sheet flag 1 (flip x), and bit 1 becomes flag 2 (flip y).
        // For example, m 2 gives 1, m 1 gives 2 and m 3 gives 3.
        transform = ((m & 2) != 0 ? 1 : 0) | ((m & 1) != 0 ? 2 : 0);
    }

    /** The value last given to setMirror. */
    public int getOrientation() {
        return mirror;
    }

    /** Switches to sheet f; a different sheet drops the animation. Position and mirror stay. */
    public void setSheet(Frame f) {
        if (f == frame) {
            return;
        }
        frame = f;
        animation = -1;
        frameIndex = -1;
        time = 0;
        finished = true;
    }

    /**
     * Plays animation anim, loops times (-1, or 0, = forever). It restarts only when anim differs
     * from the current one or the current one is finished; otherwise it keeps running with the
     * new loop count.
     */
    public void setAnimation(int anim, int loops) {
        if (loops <= 0) {
            // Zero and negative counts both become -1, which advance treats as looping forever
            // through its loopsLeft < 0 branch.
            loops = -1;
        }
        if (anim != animation || finished) {
            animation = anim;
            frameIndex = 0;
            time = 0;
            // A negative anim means no animation, so the sprite counts as finished at once.
            finished = anim < 0;
            if (frame == null && loops > 0) {
                // nothing to play without a sheet
                finished = true;
            }
        }
        // The loop count is reset even when the animation keeps running, so the count of passes
        // starts over from the current step.
        this.loops = loops;
        loopsLeft = loops;
    }

    /** Advances the animation by ms milliseconds. */
    public void advance(int ms) {
        if (frame == null || animation < 0 || finished || frameIndex < 0) {
            return;
        }
        time += ms;
        int steps = frame.getFrameCount(animation);
        int d;
        // One call can pass several steps, and time keeps the remainder. For example, with 100 ms
        // steps and ms 250, it moves two steps and leaves time at 50.
        while (time >= (d = frame.duration(animation, frameIndex))) {
            time -= d;
            if (frameIndex + 1 < steps) {
                frameIndex++;
            } else if (loopsLeft < 0) {
                frameIndex = 0;
            } else if (loopsLeft > 1) {
                loopsLeft--;
                frameIndex = 0;
            } else {
                loopsLeft = 0;
                // frameIndex stays on the last step, so draw keeps showing it after the end.
                finished = true;
                time = 0;
                return;
            }
        }
    }

    /** Paints the current step at (x, y) with transform into MathUtil.graphics. */
    public void draw() {
        if (frame == null || animation < 0) {
            return;
        }
        frame.drawAnimated(MathUtil.graphics, animation, frameIndex, x, y, transform, 0, 0);
    }

    /** True when the animation has played all its passes, or there is none. */
    public boolean isFinished() {
        return finished || animation < 0;
    }

    /** Places the sprite at screen pixel (px, py). */
    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /** Number of steps of the current animation; 1 when there is none. */
    public int getFrameCount() {
        if (frame == null || animation < 0) {
            return 1;
        }
        return frame.getFrameCount(animation);
    }

    /** frameIndex while an animation is set, else -1. */
    public int currentStep() {
        return animation >= 0 ? frameIndex : -1;
    }

    /** Resets the play state and the mirror; sheet and position are kept. */
    public void clear() {
        animation = -1;
        frameIndex = -1;
        time = 0;
        loops = -1;
        loopsLeft = -1;
        finished = true;
        mirror = 0;
        transform = 0;
    }

    /** Stores an alpha/fade value. */
    public void setAlpha(int a) {
        alpha = a;
    }

    /** Puts the current animation at ms milliseconds after its start. */
    public void setPlayTime(int ms) {
        if (frame == null || animation < 0) {
            return;
        }
        frameIndex = 0;
        time = 0;
        // The play restarts from step 0 with the full loop count, so an ms longer than one pass
        // uses up passes and can finish the animation.
        loopsLeft = loops;
        finished = false;
        if (ms > 0) {
            advance(ms);
        }
    }
}
