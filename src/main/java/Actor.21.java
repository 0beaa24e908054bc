// Game entity: position, speed, steering, trail drawing and surface effects.
final class Actor {
    public static final int[] INITIAL_VALUES = {34, 96, 0, 0, 3};

    public int speed = 0;
    /**
     * Velocity components, derived from speed and heading each movement step.
     */
    int offsetX = 0;
    int offsetY = 0;

    /**
     * Bit mask; 0x400000 makes controlDir count as the current direction while turning.
     */
    int flags = 0;
    /**
     * state[1] is the 16-step direction, state[17] the speed stage.
     */
    final byte[] state = new byte[19];
    final short[] stats = new short[10];

    /**
     * Fixed-point movement heading.
     */
    int heading = 0;

    public Actor target;
    public int mode;
    Actor nextActor;
    Actor nextNode;
    static Actor current = null;
    /**
     * Fixed-point world position.
     */
    public int posX;
    public int posY;
    /**
     * Height layer compared against the map cells.
     */
    public int layer;
    public int kind;
    public int gridIndex;
    public int frameSlot;
    public int columnSlot;
    public int[] cornerX;
    public int inputDir;
    public int inputSign;
    static int globalCounter;
    public static final int[] PERCENT_TABLE = new int[3];
    public static final int[] baseY3 = new int[3];
    public static int[] ANGLE_TABLE = new int[3];
    /**
     * Position at the start of the last movement step (-1 until set).
     */
    public int lastX = -1;
    public int lastY = -1;

    /**
     * Heading at the end of the last movement step.
     */
    public static int frameCounter = 0;
    public static int lastStep;
    static Actor playerUnit = null;
    static int tickCount;
    public static short[][] speedTable;
    public static short[][] accelTable;
    int level = 3;
    /**
     * Turn rate for the current step.
     */
    int levelIndex = 0;
    static boolean attackedFlag;
    /**
     * Set when advanceStageDown brings the speed down to zero.
     */
    boolean attacking = false;
    boolean blocked;
    public int ammoMax;
    public int aggression;
    public int anchorY;
    static int stance;
    public int animFrame;
    public int axis;
    boolean blocked3;
    int aggroRange;
    int chargeTimer;
    int pathCol;
    int blinkTimer2;
    int idleTicks2;
    int chainIndex;
    int chainLen;
    int speedDivisor;
    int actionRange;
    int chainWidth;
    static int accel;
    static int ammoBank;
    static int fleeThreshold;
    static int chaseRange2;
    static int linePos;
    static int angleValue;
    static int framesLeft;
    static int bestDistance;
    int hudX = 0;
    int pending = 0;
    static int SCREEN_WIDTH = MathUtil.toFixed(340);
    public boolean wasReleased;
    static final int sightRange = MathUtil.toFixed(128);
    /**
     * Duration passed to the marker drawn by drawTargetMarker.
     */
    static int chaseAccum;
    Actor altTarget;
    int savedAngle;
    int attackCount;
    /**
     * Drift components added to the velocity in the last movement step.
     */
    int driftX;
    int dodgeCount;
    public static final int maxPlayers = MathUtil.toFixed(4);
    public static final int halfStep = MathUtil.toFixed(1) / 2;
    public static final int chaseRange = MathUtil.toFixed(2);
    public static final int rangeD = MathUtil.toFixed(1) / 3;
    /**
     * Ticks during which the trail is drawn in the highlight colour.
     */
    public int ghostTimer;
    public int momentum;
    public int controlDir;
    public int maxMomentum;
    /**
     * Bit mask that blocks decelerate (1), accelerate (2), advanceStageUp (4) and advanceStageDown (8).
     */
    public static int bestScore;
    /**
     * Ticks until bestScore is cleared.
     */
    public static int bestTime;
    /**
     * Pending turn direction and the direction it aims for.
     */
    public static int bestLevel;
    public static int bestKills;
    /**
     * Surface id under the actor at the last check (-1 until set).
     */
    public static int bestGold;
    /**
     * Ticks during which steering is frozen.
     */
    public static int bestCombo;
    /**
     * Steering input multiplier.
     */
    public static int bestChain;
    /**
     * Trail colour.
     */
    public int hitBonus;
    /**
     * Shake amplitudes, remaining and total duration, phase and current offsets.
     */
    int kickX;
    int cameraTargetX;
    int cameraTargetY;
    int dropMax;
    int dropTick;
    int dropRange;
    int dropSeed;
    public int[] attackOffsets;
    public int[] bonusCols;
    public int[] bonusVals;
    public boolean colliding = false;
    boolean dying;
    public int bounceCount;
    static Sprite cachedAnimB;
    /**
     * Surface transition table, indexed by newSurface * 5 + oldSurface.
     */
    public static byte[] sharedBuffer;
    /**
     * Trail colour per surface id.
     */
    public static int[] spriteIndex;
    /**
     * Three tuning values per level: turn divisor, drift divisor, thrust cap.
     */
    public static int[] speedPresets = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};
    static byte[] pixelData;
    public static byte[] buffer2;

    /**
     * Follows altTarget each tick: walks toward it while it is out of reach and drops it when it gets too far.
     */
    private void updateHandshake() {
        // Anything queued ends the follow, and a target in state 3 is reset to action 0.
        if (MathUtil.queuedCount() > 0) {
            setState(0);
            chaseAccum = 0;
            if (altTarget.state[0] == 3) {
                altTarget.setAction((byte) 0, null);
            }
            return;
        }
        if (altTarget.state[0] == 6) {
            altTarget = null;
            clearTarget();
            return;
        }
        if (altTarget == null) {
            clearTarget();
        }
        int dist = approxMagnitude(altTarget.posX - this.posX, altTarget.posY - this.posY);
        if (altTarget.speed > 0) {
            if (dist >= sightRange * 2) {
                clearTarget();
                return;
            }
            // While the target moves, it is dropped for action 7 unless game state 61 has it as
            // the guard target.
            if (altTarget.state[6] == 7 && (Game.gameState != 61 || altTarget != Game.guardTarget)) {
                clearTarget();
                return;
            }
        }
        if (dist > sightRange) {
            clearTarget();
            return;
        }
        // Walks toward the target at 48 or more while separateActors returns false.
        if (dist >= MathUtil.toFixed(48) && !separateActors(this, altTarget, false)) {
            chaseAccum = 0;
            int roomArena = altTarget.posX;
            int targetY = altTarget.posY;
            speed = stats[7];
            final int toEntity = tileDistance(roomArena - this.posX, targetY - this.posY);
            this.heading = MathUtil.fromFixed(toEntity);
            this.offsetX = MathUtil.cosOf(this.heading) * (speed / Game.timeScale);
            this.offsetY = MathUtil.sinOf(this.heading) * (speed / Game.timeScale);
            // quantizeAngle gives 0 to 15, so this stores only 0 to 3.
            this.state[1] = (byte) (quantizeAngle(this.heading) / 4);
            moveAndCollide();
            setAnimFrame(this, 167, state[1], -1);
            centerCamera();
            Game.markTile(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0, 0);
            return;
        }
        // A state-3 target not already in action 17, 9 or 7 reacts by aggression. At 95 or more it
        // takes action 9 at the player, from 2 to 94 action 17. Below 2 it takes action 7 at the
        // player and its aggression is rerolled between its value and 95.
        if (altTarget.state[0] == 3) {
            if (altTarget.state[6] != 17 && altTarget.state[6] != 9 && altTarget.state[6] != 7) {
                if (altTarget.aggression >= 95) {
                    altTarget.setAction((byte) 9, Game.player);
                } else {
                    if (altTarget.aggression >= 2) {
                        altTarget.setAction((byte) 17, null);
                    } else {
                        altTarget.setAction((byte) 7, Game.player);
                        altTarget.aggression = MathUtil.randomRange(altTarget.aggression, 95);
                    }
                }
            }
        }
        setAnimFrame(this, 0, state[1], -1);
        accumulateChase();
    }

    /**
     * Lets go of altTarget and resets its state.
     */
    public final void release() {
        chaseAccum = 0;
        this.altTarget.setHealth(0);
        this.altTarget.state[17] = 0;
        this.altTarget.updateVelocity();
        if (this.altTarget.state[0] == 3) {
            clearStance();
        }

        if (this.altTarget.state[0] == 3) {
            this.altTarget.state[0] = 2;
            // ammoBank never drops below zero here.
            Game.ammoBank--;
            if (Game.ammoBank < 0) {
                Game.ammoBank = 0;
            }
            this.altTarget.moveTo(this.posX, this.posY);
        }
        // roundCounter is rerolled only the first time a target is released.
        if (!this.altTarget.wasReleased) {
            Game.roundCounter = MathUtil.randomRange(0, 2);
        }

        this.altTarget.wasReleased = true;
        // Clears bits 0x400000 and 0x200000; the first makes controlDir count as the direction.
        this.altTarget.flags &= (0xFFFFFFFF ^ 0x600000);
        this.altTarget.ammoMax = 0;
        this.altTarget.state[2] = -1;

        this.setState(6);
        this.altTarget.findPathSegment();
        // altTarget is cleared last, since every line above reads through it.
        this.altTarget = null;
    }

    private void clearTarget() {
        setState(0);
        chaseAccum = 0;
        altTarget = null;
    }

    // Draws the marker under this actor while chaseAccum runs; yellow when the target's state is 3, green otherwise.
    private void drawTargetMarker() {
        if (Actor.chaseAccum <= 0) {
            return;
        }

        // World position to screen position: the integer part minus the tile origin.
        int playerX = MathUtil.fromFixed(this.posX) - TileMap.tileOriginX(0);
        int playerY = MathUtil.fromFixed(this.posY) - TileMap.tileOriginY(0);

        int yellow;
        int red;
        if (this.altTarget.state[0] == 3) {
            yellow = 0x00FFFF00; // yellow
            red = 240;
        } else {
            yellow = 0x0000FF00; // green
            red = 239;
        }
        Game.drawMarker(Actor.chaseAccum, playerX, playerY, yellow, red);
    }

    // Overwrites the player's level presets; values that are not positive are left unchanged.
    private static void setSpeedPreset(int presetA, int presetB, int presetC) {
        if (presetA > 0) {
            // speedPresets is static, so this changes the tuning of every actor on the player's
            // level.
            Actor.speedPresets[(Game.player.level * 3) + 0] = presetA;
        }
        if (presetB > 0) {
            Actor.speedPresets[(Game.player.level * 3) + 1] = presetB;
        }
        if (presetC > 0) {
            Actor.speedPresets[(Game.player.level * 3) + 2] = presetC;
        }
    }

    private int computeThrust() {
        int arenaNumB = Actor.levelTable[this.level][0];

        // Thrust is half again the level base plus the drift size over 724, ANDed with
        // toFixed(256) - 1, then capped by the level's preset. With a base of 1000 and no drift
        // this gives 1500. Reversing leaves two thirds of that, 1000.
        arenaNumB = (arenaNumB * 3 / 2 + MathUtil.toFixed(MathUtil.absValue(this.driftX + this.dodgeCount)) / 724)
            & (MathUtil.toFixed(256) - 1);
        if (Actor.speedPresets[(this.level * 3) + 2] < arenaNumB) {
            arenaNumB = Actor.speedPresets[(this.level * 3) + 2];
        }

        if (this.state[17] == -1) {
            arenaNumB = arenaNumB * 2 / 3;
        }

        return arenaNumB;
    }

    private int computeDrag() {
        int scale = Actor.levelTable[this.level][2];
        int minDecel = Actor.levelTable[this.level][3];
        int scaleSpcl = Actor.speedTable[this.level][6];
        if (this.speed < 0) {
            scaleSpcl = Actor.speedTable[this.level][0];
        }
        // Drag falls linearly from levelTable[level][2] at the top table speed to
        // levelTable[level][3] at zero speed. With 100 and 40, a table speed of 600 and speed 300,
        // the interpolated part is 60 / 2 = 30, so the drag is 70. The table speed must not be
        // zero.
        scale = (scale - (MathUtil.fromFixed(MathUtil.toFixed(scaleSpcl - this.speed) / scaleSpcl * (scale - minDecel))));
        return scale;
    }

    // Lowers momentum by the drag step, clamped at -maxMomentum, and derives the turn rate from it.
    private void decelerate() {
        // Zero speed returns early, because levelIndex below divides by speed.
        if (this.speed == 0) {
            return;
        }
        if ((Actor.bestScore & 0x1) == 0x1) {
            return;
        }

        this.momentum -= this.computeDrag();
        this.maxMomentum = this.computeThrust();

        if (this.momentum <= -this.maxMomentum) {
            this.momentum = -this.maxMomentum;
        }

        this.levelIndex = 4 * MathUtil.toFixed(this.momentum) / this.speed;
    }

    // Raises momentum by the drag step, clamped at maxMomentum, and derives the turn rate from it.
    private void accelerate() {
        // Zero speed returns early, because levelIndex below divides by speed.
        if (this.speed == 0) {
            return;
        }
        if ((Actor.bestScore & 0x2) == 0x2) {
            return;
        }

        this.momentum += this.computeDrag();
        this.maxMomentum = this.computeThrust();

        if (this.momentum >= this.maxMomentum) {
            this.momentum = this.maxMomentum;
        }

        this.levelIndex = 4 * MathUtil.toFixed(this.momentum) / this.speed;
    }

    /**
     * Raises the speed toward the current stage of the speed table; the step comes from the
     * difference between neighbouring stages and the level's acceleration table.
     */
    private void advanceStageUp() {
        if ((Actor.bestScore & 0x4) == 0x4) {
            return;
        }

        // Going up never uses stage 0; it is moved to 1 first. So i is 2 or more, except when
        // reversing (stage -1, i = 0).
        if (state[17] == 0) {
            state[17] = 1;
        }

        int delta, curve;
        int i = state[17] + 1;
        delta = curve = 0;

        if (i > 1) {
            int diff = Actor.speedTable[level][i] - Actor.speedTable[level][i - 1];
            diff *= MathUtil.frameDelta;
            curve = diff / Actor.accelTable[level][i];
        } else {
            curve = 0;
            int diff = curve - Actor.speedTable[level][i];
            diff *= MathUtil.frameDelta;
            delta = diff / -Actor.accelTable[level][i];
        }

        // Reversing uses the i = 0 step, speedTable[level][0] * frameDelta over
        // accelTable[level][0]. Once speed reaches speedTable[level][1], the stage becomes 0.
        if (state[17] == -1) {
            speed += MathUtil.fromFixed(delta * Game.slowScale);
            if (speed >= Actor.speedTable[level][i + 1]) {
                speed = Actor.speedTable[level][i + 1];
                state[17] = 0;
            }
        } else {
            speed += MathUtil.fromFixed(curve * Game.fastScale);
            if (speed >= Actor.speedTable[level][i]) {
                // At a stage's target speed, the stage climbs only while it is below 5 and
                // attackedFlag is set. Otherwise speed is held at the target. Stage 5 reads index
                // 6, the highest one used here.
                if ((state[17] < 5) && (Actor.attackedFlag)) {
                    state[17]++;
                } else {
                    speed = Actor.speedTable[level][i];
                }
            }
        }
    }

    // Lowers the speed stage by stage until it meets the tier floor or hits zero.
    private void advanceStageDown() {
        if ((Actor.bestScore & 0x8) == 0x8) {
            return;
        }

        int deltaB, curveB;
        int i;
        int sp = speed;
        // Stage 0 becomes -1 first, so state[17] is never 0 in the test below. Stage -1
        // (reversing) takes the else branch.
        if (state[17] == 0) {
            state[17] = -1;
        }
        i = state[17] + 1;
        deltaB = curveB = 0;

        if (i > 1) {
            int diff = Actor.speedTable[level][i] - Actor.speedTable[level][i - 1];
            diff *= MathUtil.frameDelta;
            deltaB = diff / Actor.accelTable[level][i];
        } else {
            int diff = 0 - Actor.speedTable[level][i];
            diff *= MathUtil.frameDelta;
            curveB = diff / Actor.accelTable[level][i];
        }

        if ((state[17] != -1) && ((state[17] != 0) || (speed != 0))) {
            if ((Actor.stance == 2) && (Actor.playerUnit == this)) {
                // The player unit in stance 2 loses speed twice as fast.
                speed -= 2 * MathUtil.fromFixed(deltaB * Game.slowScale);
            } else {
                speed -= MathUtil.fromFixed(deltaB * Game.slowScale);
            }
            if (speed < 0) {
                speed = 0;
            }
            // Reaching the lower stage's speed drops one stage.
            if ((i >= 1) && (speed <= Actor.speedTable[level][i - 1])) {
                speed = Actor.speedTable[level][i - 1];
                state[17]--;
            }
            if ((sp > 0) && (speed <= 0)) {
                attacking = true;
            }
        } else {
            speed += MathUtil.fromFixed(curveB * Game.fastScale);
            // Reversing moves speed by the stage-0 step, bounded so it never goes below
            // speedTable[level][0].
            if (speed <= Actor.speedTable[level][0]) {
                speed = Actor.speedTable[level][0];
            }
            state[17] = -1;
        }
    }

    /**
     * Quantizes the provided angle into one of 16 direction buckets.
     *
     * @param angle heading byte [0..255]
     * @return bucketed heading [0..15]
     */
    private static int quantizeAngle(int angle) {
        int angleApproxChoice, angleInv, upDistance, downDistance;
        // Buckets run the opposite way round to the byte. 16 goes to bucket 15, 64 to 12, and 0 to
        // 16 & 0xF = 0.
        angleInv = (256 - angle) / 16 & 0xF;

        angleApproxChoice = MathUtil.fromFixed(MathUtil.toFixed(angleInv));
        upDistance = MathUtil.toFixed(angleInv) - MathUtil.toFixed(angleApproxChoice);
        downDistance = MathUtil.toFixed(angleApproxChoice + 1) - MathUtil.toFixed(angleInv);
        if (upDistance > downDistance) {
            angleApproxChoice += 1;
        }

        return angleApproxChoice & 0xF;
    }

    /**
     * Rounds the raw bucket index into a 0-255 heading byte.
     *
     * @param angle direction bucket [0..15]
     * @return rounded heading
     */
    public static int roundAngleByte(int angle) {
        int angleApproxChoice, angleInv, upDistance, downDistance;
        angleInv = -MathUtil.toFixed((angle * 16 - 256 & 0xFF));

        angleApproxChoice = MathUtil.fromFixed(angleInv);
        upDistance = angleInv - MathUtil.toFixed(angleApproxChoice);
        downDistance = MathUtil.toFixed(angleApproxChoice + 1) - angleInv;
        if (upDistance > downDistance) {
            angleApproxChoice += 1;
        }
        return angleApproxChoice & 0xFF;
    }

    /**
     * Movement step: falls while above layer 13, otherwise steers, updates speed and heading,
     * adds the turn drift and runs the per-step updates.
     */
    private void updateMovement4() {
        int step, speedLocal, turn;
        // Above layer 13 the actor only falls. Each step adds to posY, rereads the layer from the
        // cell with bits 0xE0 cleared, and lands once the layer is below 14. lastX and lastY are
        // not updated while falling.
        if (!this.blocked3 && this.layer > 13) {
            this.posY += MathUtil.fromFixed(700 * 24 * MathUtil.frameDelta);
            this.layer = Game.getCellValue(0,
                TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xE0;
            Game.markTile(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0, 0);
            if (this.layer < 14) {
                land(this, true);
            }
            return;
        }

        // Saved before anything moves; drawTrail draws from here to the new position.
        this.lastX = this.posX;
        this.lastY = this.posY;

        // Pending turn toward bestKills; the step ends once that direction is reached.
        if (Actor.bestLevel != 0) {
            if ((this.flags & 0x400000) == 0x400000 && this.controlDir == Actor.bestKills) {
                Actor.bestLevel = 0;
                return;
            }
            if (this.state[1] == Actor.bestKills) {
                Actor.bestLevel = 0;
                return;
            }
            this.setMoveDirection(Actor.bestLevel);
        }

        this.updateLevel();
        // The turn rate is thrust times the steering multiplier. Reversing flips its sign and
        // multiplies it by four.
        this.levelIndex = (this.computeThrust() * Actor.bestChain);

        if (this.state[17] == -1) {
            this.levelIndex *= -4;
        }
        step = this.levelIndex * MathUtil.frameDelta / Game.timeScale;
        // While bestCombo runs, steering is frozen, and the direction bucket below stays
        // unchanged.
        if (Actor.bestCombo > 0) {
            Actor.bestCombo -= MathUtil.frameDelta;
            step = 0;
        }

        {
            // Turning costs speed: speed is scaled by the cosine of half the step but kept above
            // half the stage-2 speed. With speedTable[level][2] = 400 the floor is 201. An actor
            // at or below 200 keeps its speed and gets half the turn rate instead.
            final int cosHalfStep = MathUtil.cosOf(MathUtil.fromFixed(step / 2));
            speedLocal = MathUtil.fromFixed(this.speed * cosHalfStep);
            int val1 = Actor.speedTable[this.level][2] / 2;
            if (this.speed > val1) {
                this.speed = speedLocal > val1 + 1 ? speedLocal : val1 + 1;
                // Once turning drags the speed down to the current stage's table value, the stage
                // drops by one. Reversing (stage -1) skips this.
                if (this.state[17] >= 0 && this.speed <= Actor.speedTable[this.level][this.state[17]]) {
                    this.speed = Actor.speedTable[this.level][this.state[17]];
                    this.state[17]--;
                }
            } else {
                this.levelIndex /= 2;
                step = this.levelIndex * MathUtil.frameDelta / Game.timeScale;
            }
        }

        // bounceCount 1 keeps the heading fixed for this step.
        if (this.bounceCount != 1) {
            this.heading += step;
            this.heading = this.heading & (MathUtil.toFixed(256) - 1);
        }

        if (Actor.bestCombo < 1) {
            this.state[1] = (byte) (quantizeAngle(MathUtil.fromFixed(this.heading)) & 0x0F);
        }

        this.levelIndex = 0;
        speedLocal = this.speed;
        // Every argument is -1, so nothing is written.
        setSpeedPreset(-1, -1, -1);

        if (Actor.bestChain == 0 && !this.dying) {
            // Without steering input, and unless dying, the heading snaps back to the byte of its
            // 16-direction bucket.
            this.heading = MathUtil.toFixed(roundAngleByte(quantizeAngle(MathUtil.fromFixed(this.heading))));
        }

        // Brings the turn into the half circle. With heading at byte 10 and savedAngle at byte 250
        // the raw difference is -240. Its size is at least 128, so it becomes (240 - 256) * -1 =
        // 16, a short turn the other way.
        turn = this.heading - this.savedAngle;
        if (MathUtil.absValue(turn) >= MathUtil.toFixed(128)) {
            turn = (MathUtil.absValue(turn) - MathUtil.toFixed(256))
                * (turn > 0 ? 1 : turn == 0 ? 0 : -1);
        }
        if (this.state[17] == -1) {
            turn = -turn;
        }

        final int presetBase = this.level * 3;

        // attackCount keeps the half-circle turn for drawTrail, which draws once its size passes
        // toFixed(40).
        this.attackCount = turn;
        // A zero divisor, from zero speed or a zero preset, would make the division below fail. In
        // that case savedAngle snaps to the heading, so no drift builds up.
        final int turnDivisor = MathUtil.fromFixed(speedLocal * Actor.speedPresets[presetBase + 0]);
        if (turnDivisor == 0) {
            step = 0;
            turn = 0;
            this.savedAngle = this.heading;
        } else {
            step = MathUtil.frameDelta * MathUtil.toFixed(turn) / turnDivisor;
        }
        this.savedAngle += step;
        {
            this.savedAngle = (this.savedAngle & (MathUtil.toFixed(256) - 1));
            int heading = this.heading;

            // Velocity is the heading component plus a sideways drift along savedAngle. The drift
            // grows with speed and with the size of the turn, and is divided by the level's drift
            // divisor. It is kept in driftX and dodgeCount because computeThrust adds it back.
            this.offsetX = speedLocal * MathUtil.cosOf(MathUtil.fromFixed(heading)) / Game.timeScale;
            this.offsetY = speedLocal * MathUtil.sinOf(MathUtil.fromFixed(heading)) / Game.timeScale;

            heading = this.savedAngle;
            int valxy1 = MathUtil.fromFixed(MathUtil.cosOf(MathUtil.fromFixed(heading)) * MathUtil.fromFixed(speedLocal
                * MathUtil.absValue(turn) / 2) / Actor.speedPresets[presetBase
                + 1]);
            int valxy2 = MathUtil.fromFixed(MathUtil.sinOf(MathUtil.fromFixed(heading)) * MathUtil.fromFixed(speedLocal
                * MathUtil.absValue(turn) / 2) / Actor.speedPresets[presetBase
                + 1]);

            this.driftX = valxy1;
            this.dodgeCount = valxy2;
            this.offsetX += valxy1;
            this.offsetY += valxy2;
        }

        // Order matters. checkSurface reads the surface before moveAndCollide moves the actor.
        // drawTrail runs after the move, so the trail spans lastX/lastY to the new position.
        this.refreshSprite();
        computeBounds(this);
        this.checkSurface();
        this.updatePath();
        this.moveAndCollide();
        this.syncView();

        this.drawTrail();
        decayMask();

        Actor.frameCounter = this.heading;
    }

    // Draws two trail segments from the last position to the current one while turning hard or
    // while one of the trail triggers is active.
    private void drawTrail() {
        // The two angles are the previous and the current heading, each shifted by toFixed(32)
        // toward the sign of bestChain. With bestChain 0 the headings are used as they are.
        int posRplusOff = this.heading + (Actor.bestChain > 0 ? 1 : Actor.bestChain == 0 ? 0 : -1)
            * MathUtil.toFixed(32);
        int posRMinusOff = Actor.frameCounter + (Actor.bestChain > 0 ? 1 : Actor.bestChain == 0 ? 0 : -1)
            * MathUtil.toFixed(32);

        if (this.lastX != -1 && this.lastY != -1) {
            // Any one trigger draws the trail: a turn past toFixed(40), tickCount 400 or more,
            // ghostTimer between 1 and 1000 in full detail, or stance 2.
            if ((MathUtil.absValue(this.attackCount) > MathUtil.toFixed(40)) || (Actor.tickCount >= 400)
                || (!Game.lowDetail && (this.ghostTimer > 0 && this.ghostTimer <= 1000))
                || (Actor.stance == 2)) {

                final int prevCos = MathUtil.cosOf(MathUtil.fromFixed(posRMinusOff));
                final int prevSin = MathUtil.sinOf(MathUtil.fromFixed(posRMinusOff));
                final int curCos = MathUtil.cosOf(MathUtil.fromFixed(posRplusOff));
                final int curSin = MathUtil.sinOf(MathUtil.fromFixed(posRplusOff));

                // Rotates the offset (stats[8], stats[9]) by each angle at a third of its length.
                // c6 to s8 use the mirrored offset (stats[8], -stats[9]), which gives one segment
                // on each side of the path.
                final int c2 = MathUtil.fromFixed((this.stats[8] * prevCos - this.stats[9] * prevSin) / 3);
                final int s2 = MathUtil.fromFixed((this.stats[9] * prevCos + this.stats[8] * prevSin) / 3);
                final int c4 = MathUtil.fromFixed((this.stats[8] * curCos - this.stats[9] * curSin) / 3);
                final int s4 = MathUtil.fromFixed((this.stats[9] * curCos + this.stats[8] * curSin) / 3);

                final int c6 = MathUtil.fromFixed((this.stats[8] * prevCos + this.stats[9] * prevSin) / 3);
                final int s6 = MathUtil.fromFixed((-this.stats[9] * prevCos + this.stats[8] * prevSin) / 3);
                final int c8 = MathUtil.fromFixed((this.stats[8] * curCos + this.stats[9] * curSin) / 3);
                final int s8 = MathUtil.fromFixed((-this.stats[9] * curCos + this.stats[8] * curSin) / 3);

                final int trailSX = this.lastX;
                final int trailSY = this.lastY;
                final int trailEX = this.posX;
                final int trailEY = this.posY;
                int trailCol1 = this.hitBonus;

                if (!Game.lowDetail && this.ghostTimer > 0) {
                    trailCol1 = 14423556;
                    this.ghostTimer -= MathUtil.frameDelta;
                }

                // The HUD offset follows the screen position of the first segment's start.
                if (Actor.tickCount >= 400 || this.blocked) {
                    Game.hudOffsetX = MathUtil
                        .fromFixed((trailSX - c6))
                        - TileMap.tileOriginX(0);
                    Game.hudOffsetY = MathUtil
                        .fromFixed((trailSY - s6))
                        - TileMap.tileOriginY(0);
                }

                {
                    final int startX = trailSX - c6;
                    final int startY = trailSY - s6;
                    final int endX = trailEX - c8;
                    final int endY = trailEY - s8;

                    final int startCell = Game.getCellValue(0, TileMap.tileAt(0, MathUtil.fromFixed(startX), MathUtil.fromFixed(startY))) & ~0xE0;
                    final int endCell = Game.getCellValue(0, TileMap.tileAt(0, MathUtil.fromFixed(endX), MathUtil.fromFixed(endY))) & ~0xE0;

                    // A segment is drawn only when both of its ends lie on cells no higher than
                    // the actor's layer.
                    if (startCell <= this.layer && endCell <= this.layer) {
                        Game.drawSegment(startX, startY, endX, endY, 3, trailCol1);
                    }
                }

                {
                    final int startX = trailSX - c2;
                    final int startY = trailSY - s2;
                    final int endX = trailEX - c4;
                    final int endY = trailEY - s4;

                    final int startCell = Game.getCellValue(0, TileMap.tileAt(0, MathUtil.fromFixed(startX), MathUtil.fromFixed(startY))) & ~0xE0;
                    final int endCell = Game.getCellValue(0, TileMap.tileAt(0, MathUtil.fromFixed(endX), MathUtil.fromFixed(endY))) & ~0xE0;

                    if (startCell <= this.layer && endCell <= this.layer) {
                        Game.drawSegment(startX, startY, endX, endY, 3, trailCol1);
                    }
                }
            }
        }

        // Above 1000 the timer counts down without drawing, so the highlight shows only once the
        // timer is at or below 1000.
        if (this.ghostTimer > 0 && this.ghostTimer > 1000) {
            this.ghostTimer -= MathUtil.frameDelta;
        }

        Actor.frameCounter = this.heading;
    }

    // Sets the control mask for the given number of ticks: 1 blocks all, 2 blocks all except the given
    // bits and the stage changes, 3 uses the mask as given.
    private static void setFlagMask(int duration, int mode, int mask) {
        switch (mode) {
            case 1:
                Actor.bestScore = 0xFF;
                break;
            case 2:
                Actor.bestScore = (~(mask | (0x4 | 0x8))) & 0xFF;
                break;
            case 3:
                Actor.bestScore = mask;
                break;
            default:
                break;
        }
        // bestTime is set even for an unknown mode, which leaves the mask as it was.
        Actor.bestTime = duration;
    }

    /**
     * Counts bestTime down and clears bestScore when it runs out.
     */
    private static void decayMask() {
        if (Actor.bestTime > 0) {
            Actor.bestTime -= MathUtil.frameDelta;
            if (Actor.bestTime <= 0) {
                Actor.bestScore = 0;
            }
        }
    }

    /**
     * Aims a turn in direction -1: four buckets past the nearest cardinal bucket, or two past a diagonal.
     */
    private void chooseSectorDown() {
        int angle = quantizeAngle(MathUtil.fromFixed(this.heading));
        int up = (angle / 4) * 4;
        int down = up + 4;

        // Diagonal buckets sit exactly between two cardinals, so they take the two-bucket step
        // instead of a tie. Bucket 5 rounds to 4 and aims at 8, bucket 7 rounds to 8 and aims at
        // 12, and bucket 2 aims at 4.
        if (angle != 2 && angle != 6 && angle != 10 && angle != 14) {
            Actor.bestKills = (((angle - up) > (down - angle)) ? down : up) + 4 & 0xF;
            Actor.bestLevel = -1;
            return;
        }
        Actor.bestKills = angle + 2 & 0xF;
        Actor.bestLevel = -1;
    }

    /**
     * Aims a turn in direction 1: four buckets before the nearest cardinal bucket, or two before a diagonal.
     */
    private void chooseSectorUp() {
        int angle = quantizeAngle(MathUtil.fromFixed(this.heading));
        int up = (angle / 4) * 4;
        int down = up + 4;

        // Bucket 5 aims at 0, bucket 7 at 4, and bucket 2 at 0. The & 0xF wraps below zero, so
        // bucket 1 aims at 12.
        if ((angle != 2) && (angle != 6) && (angle != 10) && (angle != 14)) {
            Actor.bestKills = (((angle - up) > (down - angle)) ? down : up) - 4 & 0xF;
            Actor.bestLevel = 1;
            return;
        }
        Actor.bestKills = angle - 2 & 0xF;
        Actor.bestLevel = 1;
    }

    /**
     * Tracks the surface under the actor, takes its trail colour and triggers a blast when the
     * transition table says so.
     */
    private void checkSurface() {
        // No surface checks run while a shake is active.
        if (this.cameraTargetY > 0) {
            return;
        }
        // The first check only records the surface, so no transition fires on it.
        if (Actor.bestGold == -1) {
            Actor.bestGold = Game.getSurface(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
            return;
        }

        final int surfaceB = Game.getSurface(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
        // spriteIndex must cover every surface id. The colour is refreshed on every call, whether
        // the surface changed or not.
        this.hitBonus = Actor.spriteIndex[surfaceB];

        if (Actor.bestGold != surfaceB) {
            final int transition = (surfaceB * 5) + Actor.bestGold;
            // An out-of-range index returns before bestGold is updated, so the next step compares
            // against the same old surface again.
            if (transition >= Actor.sharedBuffer.length) {
                return;
            }
            switch (Actor.sharedBuffer[transition]) {
                case 1:
                    this.blastA();
                    break;
                case 2:
                    this.blastB();
                    break;
                default:
                    break;
            }
            Actor.bestGold = surfaceB;
        }
    }

    /**
     * Starts a decaying shake with the given amplitudes and duration.
     */
    private void startKick(int c, int kb, int ob) {
        this.kickX = c;
        this.cameraTargetX = kb;
        // dropMax keeps the total duration as the divisor for updateKick; cameraTargetY counts
        // what remains.
        this.dropMax = ob;
        this.cameraTargetY = ob;
        this.dropTick = MathUtil.randomRange(0, 256);
    }

    /**
     * Advances the shake: offsets shrink with the remaining duration.
     */
    private void updateKick() {
        if (this.cameraTargetY <= 0) {
            return;
        }
        // Offsets are the amplitude times the cos or sin of the phase, scaled by remaining over
        // total duration, so halfway through they are half size. The phase steps by 81 modulo 256
        // each tick.
        this.dropRange = (MathUtil.fromFixed(MathUtil.cosOf(this.dropTick) * this.kickX) * this.cameraTargetY / this.dropMax);
        this.dropSeed = (MathUtil.fromFixed(MathUtil.sinOf(-this.dropTick & 0xff) * this.cameraTargetX) * this.cameraTargetY / this.dropMax);
        this.dropTick += 81;
        this.dropTick = this.dropTick & 0xff;
        this.cameraTargetY -= MathUtil.frameDelta;
    }

    /**
     * Splits the two amplitudes by the current direction, starts the shake and spawns two effects
     * beside the actor.
     */
    private void spawnBlast(int i1, int i2) {
        int c;
        int kb;

        // Splits the amplitude by direction bucket. Buckets 0 and 8 keep (i1, i2), and 4 and 12
        // swap them. The rest share i1: 3/4 and 1/4, half each on the diagonals, or 1/4 and 3/4.
        switch (this.state[1]) {
            case 0:
            case 8:
                c = i1;
                kb = i2;
                break;
            case 1:
            case 9:
            case 7:
            case 15:
                c = i1 * 3 / 4;
                kb = i1 * 1 / 4;
                break;
            case 2:
            case 10:
            case 6:
            case 14:
                kb = i1 / 2;
                c = i1 / 2;
                break;
            case 3:
            case 11:
            case 5:
            case 13:
                c = i1 * 1 / 4;
                kb = i1 * 3 / 4;
                break;
            default:
                c = i2;
                kb = i1;
                break;
        }
        // The shake duration grows with speed relative to speedTable[level][6], on top of a base
        // of 225.
        this.startKick(c,
            kb,
            225 + MathUtil.toFixed((MathUtil.fromFixed(275 * this.speed) / Actor.speedTable[this.level][6])));
        this.updateBounds();
        Game.spawnEffect(Actor.PERCENT_TABLE[0] + Actor.ANGLE_TABLE[0] + MathUtil.toFixed(8),
            Actor.baseY3[1],
            68);
        Game.spawnEffect(Actor.PERCENT_TABLE[0] - MathUtil.toFixed(8),
            Actor.baseY3[1],
            68);

    }

    private void blastA() {
        this.spawnBlast(Actor.maxPlayers, Actor.halfStep);
        // Mode 1 blocks all controls for 100 ticks.
        Actor.setFlagMask(100, 1, 0);

    }

    private void blastB() {
        this.spawnBlast(Actor.chaseRange, Actor.rangeD);
        // Mode 1 blocks all controls for 80 ticks.
        Actor.setFlagMask(80, 1, 0);
    }

    /**
     * Sets the first two stats to 150.
     */
    private void resetTimers() {
        this.stats[1] = this.stats[0] = 150;
    }

    /**
     * Allocates the eight-slot arrays on first use; bonusCols only in state 2 or 3.
     */
    private void ensureHistory() {
        if (this.attackOffsets == null) {
            this.attackOffsets = new int[8];
        }
        if (this.bonusVals == null) {
            this.bonusVals = new int[8];
        }
        if (((this.state[0] == 2) || (this.state[0] == 3)) && (this.bonusCols == null)) {
            this.bonusCols = new int[8];
        }
    }

    private void clearDirty() {
        this.colliding = false;
    }

    /**
     * Copies the eight attackOffsets entries into bonusCols.
     */
    private static void copyHistory(Actor actor) {
        for (int slot = 0; slot < 8; slot++) {
            // bonusCols must already exist; ensureHistory creates it only in state 2 or 3.
            actor.bonusCols[slot] = actor.attackOffsets[slot];
        }
    }
}
