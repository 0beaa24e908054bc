final class Actor {
    public static final int[] defaultStats = { 34, 96, 0, 0, 3 };
    public int speed;
    int offsetX;
    int offsetY;
    int flags;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading;
    public int health2;
    Actor nextActor;
    static Actor current;
    public int posX;
    public int posY;
    public int layer;
    public int animFrame3;
    public Sprite sprite;
    public Actor target2;
    public int attackCooldown2;
    public int[] heights;
    public int moveDirX;
    public int blockedCount;
    public int clampX;
    static int[] scoreTable;
    public static int mode;
    public static Actor focusUnit;
    public static int mode2;
    static int actionDelay;
    int idleTicks;
    int animFrame2;
    public int eatenCount;
    int baseElevation;
    public int anchorX;
    public int anchorY;
    public int aimAngle;
    int baseY;
    int moveSpeed;
    int itemCount;
    int homeTimer;
    int deathFrame;
    int gemCount;
    int offsetPhase;
    int progress;
    int coinCount;
    public static int actionMode;
    public int animFrame;
    public int animDir;
    public int axis;
    public int baseY2;
    public int attackKind;
    public int actionState;
    public static int frightCount;
    public int aggroTimer;
    public int focusTimer;
    public static boolean eatMode;
    public int distance2;
    public static int NO_TARGET;
    public static int NO_ANIMATION;
    static boolean autoMode;
    public static int pathLength;
    int idleTicks2;
    int chainIndex;
    boolean dying;

    /**
     * Chase variant of pickFrame. It uses the same quarter-ratio test on facing state[1], giving
     * 83 when ahead and 91 or 99 for either side. It then adds 2 for state[3] 4 or 5, 4 for 6, and
     * 6 for 7. The frame stays 35 when there is no target.
     */
    private void pickChaseFrame() {
        this.animFrame = 35;
        if (this.target2 != null) {
            final int dx = this.target2.posX - this.posX;
            final int dy = this.target2.posY - this.posY;
            switch (this.state[1]) {
                case 0: {
                    if (Utils.abs(dy) < Utils.abs(dx >> 2)) {
                        this.animFrame = 83;
                        break;
                    }
                    if (dy > 0) {
                        this.animFrame = 91;
                        break;
                    }
                    this.animFrame = 99;
                    break;
                }
                case 1: {
                    if (Utils.abs(dx) < Utils.abs(dy >> 2)) {
                        this.animFrame = 83;
                        break;
                    }
                    if (dx > 0) {
                        this.animFrame = 91;
                        break;
                    }
                    this.animFrame = 99;
                    break;
                }
                case 2: {
                    if (Utils.abs(dy) < Utils.abs(dx >> 2)) {
                        this.animFrame = 83;
                        break;
                    }
                    if (dy > 0) {
                        this.animFrame = 99;
                        break;
                    }
                    this.animFrame = 91;
                    break;
                }
                case 3: {
                    if (Utils.abs(dx) < Utils.abs(dy >> 2)) {
                        this.animFrame = 83;
                        break;
                    }
                    if (dx > 0) {
                        this.animFrame = 99;
                        break;
                    }
                    this.animFrame = 91;
                    break;
                }
            }
        }
        if (this.state[3] == 4 || this.state[3] == 5) {
            this.animFrame += 2;
        } else if (this.state[3] == 6) {
            this.animFrame += 4;
        } else if (this.state[3] == 7) {
            this.animFrame += 6;
        }
    }

    private void pickFrame() {
        if (this.state[0] == 4 && this.state[14] != 0) {
            this.pickChaseFrame();
            return;
        }
        this.animFrame = 35;
        this.animDir = 1;
        if (this.target2 != null) {
            final int dx = this.target2.posX - this.posX;
            final int dy = this.target2.posY - this.posY;
            if (this.attackKind == -1) {
                this.faceUnit(this.target2);
            }
            switch (this.state[1]) {
                case 0: {
                    // The target counts as straight ahead when |dy| is under a quarter of |dx|.
                    // Example: dx = 40 and dy = 8 give 8 < 10, so frame 35. Facings 1 and 3 swap
                    // the roles of dx and dy, and facings 2 and 3 swap which side gets 51 and
                    // which gets 67.
                    if (Utils.abs(dy) < Utils.abs(dx >> 2)) {
                        this.animFrame = 35;
                        break;
                    }
                    if (dy > 0) {
                        this.animFrame = 51;
                        break;
                    }
                    this.animFrame = 67;
                    break;
                }
                case 1: {
                    if (Utils.abs(dx) < Utils.abs(dy >> 2)) {
                        this.animFrame = 35;
                        break;
                    }
                    if (dx > 0) {
                        this.animFrame = 51;
                        break;
                    }
                    this.animFrame = 67;
                    break;
                }
                case 2: {
                    if (Utils.abs(dy) < Utils.abs(dx >> 2)) {
                        this.animFrame = 35;
                        break;
                    }
                    if (dy > 0) {
                        this.animFrame = 67;
                        break;
                    }
                    this.animFrame = 51;
                    break;
                }
                case 3: {
                    if (Utils.abs(dx) < Utils.abs(dy >> 2)) {
                        this.animFrame = 35;
                        break;
                    }
                    if (dx > 0) {
                        this.animFrame = 67;
                        break;
                    }
                    this.animFrame = 51;
                    break;
                }
            }
        }
        if (this.state[3] < 9) {
            // Each state[3] step shifts the frame by two, so the base and variant pairs never
            // overlap. Example: state[3] = 3 and frame 51 give 55. A state[3] of 0 lowers the
            // frame by 2, and 9 or above leaves it unshifted.
            this.animFrame += (this.state[3] - 1) * 2;
        }
        // The player drops one frame to the lowered variant in three cases: while power is active,
        // during the first half of the idle window from stat 4 (except types 3, 4 and 5), or in
        // action mode 8.
        if (this == Game.player && (Game.powerActive || (this.idleTicks < Game.getStat(this.state[3], 4) / 2 && this.state[3] != 4 && this.state[3] != 5 && this.state[3] != 3) || actionMode == 8)) {
            --this.animFrame;
        }
    }

    private void updatePowerFade() {
        // Acts only while power is active. With no uses left in the upper half, power ends at once
        // and idleTicks is reset.
        if (Game.powerActive) {
            // upper 16 bits hold a count, lower 16 bits the current level
            if ((Game.powerGauges[toBaseType(this.state[3])] & ~0xFFFF) != 0x0) {
                Game.powerGauges[toBaseType(this.state[3])] &= ~0xFFFF;
                if (this.idleTicks <= Game.getStat(this.state[3], 5)) {
                    // The level ramps linearly with idleTicks, and the early return keeps power
                    // active. Example: stat 7 = 100, stat 5 = 50 and idleTicks = 25 give level 50.
                    Game.powerGauges[toBaseType(this.state[3])] |= Game.getStat(this.state[3], 7) * this.idleTicks / Game.getStat(this.state[3], 5);
                    return;
                }
                // Subtraction binds tighter than the shift, so this is ((gauge >> 16) - 1) << 16.
                // It spends one use and clears the level bits before the full level is OR-ed back
                // in. Example: 0x00030000 becomes 0x00020000.
                Game.powerGauges[toBaseType(this.state[3])] = (Game.powerGauges[toBaseType(this.state[3])] >> 16) - 1 << 16;
                Game.powerGauges[toBaseType(this.state[3])] |= Game.getStat(this.state[3], 7);
            }
            // Reached when the ramp is over or no uses remained. Both cases end power and restart
            // the idle count.
            Game.powerActive = false;
            this.idleTicks = 0;
        }
    }

    /**
     * Timers restart only when the pick changes. focusUnit is static, so all actors share it, and
     * it is picked only for state[3] 3 or 5.
     */
    private void refreshTargets() {
        final Actor oldTarget = this.target2;
        this.target2 = pickTarget(this, false);
        if (oldTarget != this.target2) {
            this.aggroTimer = 0;
            if (this.target2 != null) {
                this.target2.resetAlphaTimer();
            }
        }
        if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
            final Actor oldFocus = Actor.focusUnit;
            Actor.focusUnit = pickTarget(this, true);
            if (oldFocus != Actor.focusUnit) {
                this.focusTimer = 0;
                if (Actor.focusUnit != null) {
                    Actor.focusUnit.resetAlphaTimer();
                }
            }
        }
    }

    /**
     * Per-tick player control. attackKind -1 means free movement; any other value lets actionState
     * choose the attached behaviour. The method ends with the range check that drops the target.
     */
    private void updateMovement2() {
        if (this.state[3] == 0 || this.state[3] >= 8) {
            this.setState(0);
            return;
        }
        this.attackCooldown2 = 0;
        Game.playerIdle = false;
        final int[] delta = { 0, 0 };
        // Key 6 drops the target and switches to state 11 before any other input is read.
        if (Utils.isKeyPressed(6)) {
            this.target2 = null;
            this.setState(11);
            return;
        }
        // Frame 18 is a turnaround that waits for the sprite to finish. It then steps 16 px back
        // along moveDirX, drops 16 px if blockedCount is positive, and restores the saved layer.
        if (this.animFrame == 18) {
            if (this.sprite.isFinished()) {
                // Adding 2 modulo 4 turns the facing around: 0 and 2 swap, and 1 and 3 swap.
                this.state[1] = (byte) (this.state[1] + 2 & 3);
                this.posX -= Utils.toFixed(this.moveDirX * 16);
                if (this.blockedCount > 0) {
                    this.posY += Utils.toFixed(16);
                }
                this.layer = this.baseElevation;
                this.baseElevation = -1;
                this.updateView();
                this.setState(2);
                this.actionState = 13;
            }
            return;
        }
        if (Utils.isKeyReleased(11) || Utils.isKeyReleased(5)) {
            // Clears flag bits 3 and 4 (0x18) when either key is released.
            this.flags &= 0xFFFFFFE7;
        }
        if (this.attackKind == -1) {
            this.recordTrail(Game.player);
            this.pickFrame();
            this.animDir = 1;
            if ((Utils.isKeyDown(11) || Utils.isKeyDown(5)) && !Game.powerActive) {
                // Starts a 30-tick window, counted down below after release. During it the aiming
                // frame is kept instead of frame 0.
                Actor.NO_ANIMATION = 30;
                ++this.aggroTimer;
                ++this.focusTimer;
                this.refreshTargets();
                if (this.target2 == null || this.target2.stats[0] <= 0) {
                    this.setState(4);
                    return;
                }
                this.updateBehavior();
                this.computeMoveTarget(this.getDirectionTo(this.target2.posX, this.target2.posY));
                this.centerCamera();
            }
            else {
                this.readInput(delta);
                if (delta[0] == 0 && delta[1] == 0) {
                    Game.playerIdle = true;
                    if (Actor.autoMode) {
                        this.target2 = pickTarget(this, false);
                        this.aggroTimer = 0;
                        if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                            Actor.focusUnit = pickTarget(this, true);
                            this.focusTimer = 0;
                        }
                        Game.retargetDelay = 8;
                    }
                    if (Actor.NO_ANIMATION > 0) {
                        // Power is forced on only for this frame choice, so pickFrame returns the
                        // lowered variant. The flag is restored so no game logic sees the change.
                        final boolean saved = Game.powerActive;
                        Game.powerActive = true;
                        this.pickFrame();
                        this.animDir = -1;
                        Game.powerActive = saved;
                        --Actor.NO_ANIMATION;
                    }
                    else {
                        this.animFrame = 0;
                    }
                    // -1 marks the timers as stopped. The held-key branches restart them at 0.
                    this.aggroTimer = -1;
                    this.focusTimer = -1;
                    Actor.NO_TARGET = -1;
                    Actor.autoMode = false;
                    this.aimAngle = -1;
                }
                else {
                    Actor.NO_ANIMATION = -1;
                    this.animFrame = 167;
                    this.animDir = -1;
                    this.tryMove(delta[0], delta[1]);
                    // The move may have put the actor into an attached state by setting
                    // attackKind. Camera follow is skipped for that tick.
                    if (this.attackKind != -1) {
                        this.updateView();
                        return;
                    }
                    Game.updateCamera(Utils.fromFixed(this.posX), Utils.fromFixed(this.posY), delta[0], delta[1]);
                    if (!Actor.autoMode) {
                        Actor.autoMode = true;
                    }
                }
                if (Utils.isKeyDown(11) || Utils.isKeyDown(5)) {
                    if (this.target2 == null) {
                        this.target2 = pickTarget(this, false);
                        this.aggroTimer = 0;
                        if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                            Actor.focusUnit = pickTarget(this, true);
                            this.focusTimer = 0;
                        }
                    }
                    else if (Actor.focusUnit == null && (this.state[3] == 3 || this.state[3] == 5)) {
                        Actor.focusUnit = pickTarget(this, true);
                        this.focusTimer = 0;
                    }
                    if (this.target2 != null) {
                        this.updateBehavior();
                        this.computeMoveTarget(this.getDirectionTo(this.target2.posX, this.target2.posY));
                    }
                }
                else {
                    this.updateView();
                }
            }
        }
        else {
            switch (this.actionState) {
                case 14: {
                    this.applyVelocity();
                    break;
                }
                case 13: {
                    this.updateSprite2();
                    break;
                }
                case 12: {
                    // Frames 19 and 20 hold the release until the animation changes.
                    if (this.animFrame != 19 && this.animFrame != 20 && this.sprite.isFinished()) {
                        if (this.baseY2 == 1) {
                            this.layer = this.baseElevation;
                        }
                        this.actionState = 0;
                        this.attackKind = -1;
                        Game.retargetDelay = 8;
                        this.animFrame = 0;
                        this.state[1] = (byte) (this.state[1] + 2 & 3);
                    }
                    this.updateView();
                    break;
                }
                case 0: {
                    this.refreshTargets();
                    if (this.target2 != null) {
                        boolean stop = false;
                        // The actor must stay on the facing side of both the target and the focus
                        // unit. baseY2 1 needs a smaller posY, 0 a larger posX, 3 a larger posY
                        // and 2 a smaller posX. Otherwise it lets go.
                        switch (this.baseY2) {
                            case 1: {
                                if (this.posY < this.target2.posY && (Actor.focusUnit == null || this.posY < Actor.focusUnit.posY)) {
                                    break;
                                }
                                stop = true;
                                break;
                            }
                            case 0: {
                                if (this.posX > this.target2.posX && (Actor.focusUnit == null || this.posX > Actor.focusUnit.posX)) {
                                    break;
                                }
                                stop = true;
                                break;
                            }
                            case 3: {
                                if (this.posY > this.target2.posY && (Actor.focusUnit == null || this.posY > Actor.focusUnit.posY)) {
                                    break;
                                }
                                stop = true;
                                break;
                            }
                            case 2: {
                                if (this.posX < this.target2.posX && (Actor.focusUnit == null || this.posX < Actor.focusUnit.posX)) {
                                    break;
                                }
                                stop = true;
                                break;
                            }
                        }
                        if (stop) {
                            this.aggroTimer = -1;
                            this.focusTimer = -1;
                            this.attackKind = -1;
                            Game.retargetDelay = 8;
                            // Moves 8 px back against the direction of the horizontal attaching
                            // step.
                            if (this.baseY2 == 2) {
                                this.posX -= Utils.toFixed(16) / 2;
                            }
                            if (this.baseY2 == 0) {
                                this.posX += Utils.toFixed(16) / 2;
                            }
                            return;
                        }
                    }
                    readRawDirection(delta);
                    if (Utils.isKeyDown(11) || Utils.isKeyDown(5)) {
                        if (this.target2 == null) {
                            this.target2 = pickTarget(this, false);
                            this.aggroTimer = 0;
                            if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                                Actor.focusUnit = pickTarget(this, true);
                                this.focusTimer = 0;
                            }
                            this.aggroTimer = 0;
                            this.focusTimer = 0;
                            this.attackKind = -1;
                            if (this.baseY2 == 2) {
                                this.posX -= Utils.toFixed(16) / 2;
                            }
                            if (this.baseY2 == 0) {
                                this.posX += Utils.toFixed(16) / 2;
                            }
                            return;
                        }
                        if (Utils.isKeyPressed(11) || Utils.isKeyPressed(5)) {
                            this.aggroTimer = 0;
                            this.focusTimer = 0;
                        }
                        // Attached with a kind other than 0 and outside eat mode, the actor is
                        // pointed one unit toward the target: on x when axis is 0, on y otherwise.
                        if (this.attackKind != 0 && !Actor.eatMode) {
                            delta[0] = 0;
                            delta[1] = 0;
                            // delta was zeroed just above, so handleBlock is given the actor's own
                            // tile and a zero direction.
                            this.handleBlock(TileMap.getTileIndex(0, Utils.fromFixed(this.posX) + delta[0] * 8, Utils.fromFixed(this.posY) + delta[1] * 8), delta[0], delta[1]);
                            if (!Actor.eatMode) {
                                if (this.axis == 0) {
                                    delta[0] = (this.target2.posX - this.posX < 0) ? -1 : 1;
                                }
                                else {
                                    delta[1] = (this.target2.posY - this.posY < 0) ? -1 : 1;
                                }
                            }
                            this.aggroTimer = -1;
                            this.focusTimer = -1;
                        }
                        else {
                            ++this.aggroTimer;
                            ++this.focusTimer;
                            // These values are the frames pickFrame produces when facing a target:
                            // 35, 51, 67 and their one-lower variants, shifted by (state[3] - 1) *
                            // 2. Retargeting therefore only happens while already in an aiming
                            // frame. Frame 17 passes this test but is excluded just below.
                            if (this.animFrame == 34 + (this.state[3] - 1) * 2 || this.animFrame == 35 + (this.state[3] - 1) * 2 || this.animFrame == 66 + (this.state[3] - 1) * 2 || this.animFrame == 67 + (this.state[3] - 1) * 2 || this.animFrame == 50 + (this.state[3] - 1) * 2 || this.animFrame == 51 + (this.state[3] - 1) * 2 || this.animFrame == 17) {
                                if (this.animFrame != 17) {
                                    if (this.target2 == null) {
                                        this.target2 = pickTarget(this, false);
                                        this.aggroTimer = 0;
                                        if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                                            Actor.focusUnit = pickTarget(this, true);
                                            this.focusTimer = 0;
                                        }
                                    }
                                    else if (Actor.focusUnit == null && (this.state[3] == 3 || this.state[3] == 5)) {
                                        Actor.focusUnit = pickTarget(this, true);
                                        this.focusTimer = 0;
                                    }
                                    if (this.target2 != null) {
                                        this.pickFrame();
                                        this.animDir = 1;
                                        this.updateBehavior();
                                        this.computeMoveTarget(this.getDirectionTo(this.target2.posX, this.target2.posY));
                                        this.centerCamera();
                                        return;
                                    }
                                }
                            }
                            this.updateView();
                            return;
                        }
                    }
                    else if (this.attackKind != 0 && Actor.eatMode && this.aggroTimer > 0) {
                        this.animDir = 1;
                        if (!this.sprite.isFinished()) {
                            this.updateView();
                            return;
                        }
                        this.aggroTimer = -1;
                        this.focusTimer = -1;
                        Game.retargetDelay = 8;
                    }
                    // -1 means no attached side; otherwise the facing follows that side.
                    if (this.baseY2 != -1) {
                        this.state[1] = (byte)this.baseY2;
                    }
                    if (delta[0] != 0 || delta[1] != 0) {
                        this.move(delta);
                        Actor.autoMode = true;
                    }
                    else {
                        if (Actor.autoMode) {
                            this.target2 = pickTarget(this, false);
                            this.aggroTimer = 0;
                            if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                                Actor.focusUnit = pickTarget(this, true);
                                this.focusTimer = 0;
                            }
                        }
                        Actor.autoMode = false;
                        Actor.frightCount = 0;
                        if (this.baseY2 != -1) {
                            this.state[1] = (byte)this.baseY2;
                        }
                        // Steps transitional frames toward a rest frame one tick at a time: 14 to
                        // 13 to 12, 11 to 9, and 10 to 8. Any other frame jumps straight to 12 or
                        // 8, depending on attackKind.
                        if (this.animFrame == 13 || this.animFrame == 14) {
                            --this.animFrame;
                        }
                        else if (this.animFrame == 10 || this.animFrame == 11) {
                            this.animFrame -= 2;
                        }
                        else if (this.animFrame != 12 && this.animFrame != 8 && this.animFrame != 9) {
                            this.animFrame = (this.attackKind == 0) ? 12 : 8;
                        }
                    }
                    if (this.target2 != null) {
                        this.computeMoveTarget(this.getDirectionTo(this.target2.posX, this.target2.posY));
                    }
                    else {
                        this.computeMoveTarget(Actor.NO_TARGET);
                    }
                    this.updateView();
                    break;
                }
            }
            // With neither a target nor a focus unit left, the actor detaches the same way as a
            // stop above.
            if (this.target2 == null && Actor.focusUnit == null) {
                this.aggroTimer = -1;
                this.focusTimer = -1;
                this.attackKind = -1;
                Game.retargetDelay = 8;
                if (this.baseY2 == 2) {
                    this.posX -= Utils.toFixed(16) / 2;
                }
                if (this.baseY2 == 0) {
                    this.posX += Utils.toFixed(16) / 2;
                }
                return;
            }
            if (this.target2 != null) {
                this.computeMoveTarget(this.getDirectionTo(this.target2.posX, this.target2.posY));
            }
            else {
                Game.updateCamera(Utils.fromFixed(this.posX), Utils.fromFixed(this.posY), delta[0], delta[1]);
            }
            this.centerCamera();
        }
        // While event type 41 or 1 is running, the range check and the target drop are skipped.
        if (Game.eventIndex >= 0 && (Game.eventType == 41 || Game.eventType == 1)) {
            return;
        }
        if (this.target2 == null) {
            this.setState(4);
            this.target2 = null;
            this.distance2 = 0;
            return;
        }
        // distance2 is stored on every pass. The limit is converted to fixed point before the
        // comparison.
        if ((this.distance2 = this.approxDistanceToUnit(this.target2)) > Utils.toFixed(Utils.getMaxRange())) {
            Game.retargetDelay = 8;
            Game.updateCamera(Utils.fromFixed(this.posX), Utils.fromFixed(this.posY), delta[0], delta[1]);
            this.centerCamera();
            this.setState(4);
            this.target2 = null;
        }
        else {
            Game.outOfRangeTimer = 0;
        }
    }

    private void onDeath() {
        this.stopMoving();
        Game.onActorFinished();
    }

    private void onCaught() {
        this.updateSprite2();
        Game.onActorFinished();
    }

    private void onRespawn() {
        this.slideToTarget();
        this.animFrame = 1;
        this.animDir = -1;
        this.updateView();
    }

    /**
     * Decides whether a one-tile step from tile index pos may attach to a taller tile. It returns
     * true only after snapToTile has already moved the actor. Diagonal steps, a missing target and
     * steps away from the target are all refused.
     */
    private boolean tryStep(final int pos, final int dx, final int dy) {
        if (dx != 0 && dy != 0) {
            return false;
        }
        if (this.target2 == null) {
            return false;
        }
        final int scx = (this.target2.posX - this.posX < 0) ? -1 : 1;
        final int scy = (this.target2.posY - this.posY < 0) ? -1 : 1;
        if (scx == -dx || scy == -dy) {
            return false;
        }
        // Within 10 px of the target on one axis, further steps toward it along that axis are
        // refused.
        if (Utils.abs(Utils.fromFixed(this.target2.posY - this.posY)) < 10 && scy == dy) {
            return false;
        }
        if (Utils.abs(Utils.fromFixed(this.target2.posX - this.posX)) < 10 && scx == dx) {
            return false;
        }
        int playerPos;
        if (dx != 0 && dy == 0) {
            playerPos = pos + dx;
            // Masking out bits 5 to 7 leaves the elevation. A side step must start on the actor's
            // own layer.
            if ((Game.getTile(0, pos) & ~0xE0) != this.layer) {
                return false;
            }
        }
        else if (dy < 0) {
            // Upward steps look three rows above. Downward steps look two rows above when the row
            // above carries flag 0x40, and otherwise use the start tile.
            playerPos = pos - TileMap.getWidth() * 3;
        }
        else if ((Game.getTile(0, pos - TileMap.getWidth()) & 0x40) != 0x0) {
            playerPos = pos - TileMap.getWidth() * 2;
        }
        else {
            playerPos = pos;
        }
        if (playerPos >= 0) {
            int playerTile = Game.getTile(0, playerPos);
            int playerElev = playerTile & ~0xE0;
            // The target tile must stand at least two above the actor's layer, and the step is
            // allowed only while no cooldown is running.
            if (playerElev - 2 >= this.layer && this.attackCooldown2 == 0) {
                this.snapToTile(pos, dx, dy, playerElev, playerPos, playerTile);
                // Flag 0x40 on the tile cancels a side attach. False is returned even though the
                // actor has already been snapped.
                if ((playerTile & 0x40) == 0x40 && (this.baseY2 == 2 || this.baseY2 == 0)) {
                    this.baseY2 = -1;
                    this.attackKind = -1;
                    return false;
                }
                return true;
            }
            else if (dy != 0) {
                int playerPos2;
                if (dy < 0) {
                    playerPos2 = pos - TileMap.getWidth() * 2;
                }
                else if ((Game.getTile(0, pos - TileMap.getWidth()) & 0x40) != 0x0) {
                    playerPos2 = pos - TileMap.getWidth();
                }
                else {
                    playerPos2 = pos;
                }
                playerTile = Game.getTile(0, playerPos2);
                playerElev = (playerTile & ~0xE0);
                if (playerPos2 >= 0 && playerElev - 2 >= this.layer && this.attackCooldown2 == 0) {
                    this.snapToTile(pos, dx, dy, playerElev, playerPos2, playerTile);
                    if ((playerTile & 0x40) == 0x40 && (this.baseY2 == 2 || this.baseY2 == 0)) {
                        this.baseY2 = -1;
                        this.attackKind = -1;
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * pos is a row-major tile index and tiles are 16 px. Example: width 10, pos 25 and dx 1 give
     * col 5 and row 2, so posX = 80 + 7 + 7 = 94 px and posY = 39 px, both stored in fixed point.
     */
    private void snapToTile(final int pos, final int dx, final int dy, final int playerElev, final int playerPos, final int playerTile) {
        final int row = pos / TileMap.getWidth();
        final int col = pos - row * TileMap.getWidth();
        if (dx != 0 && dy == 0) {
            this.posX = Utils.toFixed(col * 16 + 7);
            this.posY = Utils.toFixed(row * 16 + 7);
            this.posX += Utils.toFixed(dx * 7);
        }
        else if (dy < 0) {
            this.posX = Utils.toFixed(col * 16 + 7);
            this.posY = Utils.toFixed(row * 16 + 5);
        }
        else {
            this.posX = Utils.toFixed(col * 16 + 7);
            this.posY = Utils.toFixed(row * 16 + 15);
        }
        // attackKind 0 means the tile stands exactly two above the layer. A side step also checks
        // the tile two rows above in the neighbouring column. Anything else gives 1.
        if (playerElev - 2 == this.layer) {
            this.attackKind = 0;
        }
        else if (dx != 0) {
            final int secondary2 = Game.getTile(0, pos + dx - (TileMap.getWidth() << 1));
            final int secondaryElev2 = secondary2 & ~0xE0;
            if (secondaryElev2 - 2 == this.layer) {
                this.attackKind = 0;
            }
            else {
                this.attackKind = 1;
            }
        }
        else {
            this.attackKind = 1;
        }
        Actor.pathLength = 4;
    }

    /**
     * Maps a step to an attached side: +x gives 2, -x gives 0, +y gives 1 and -y gives 3. axis is
     * 1 for side steps. The side becomes the facing, and keys are reset so held input doesn't
     * carry over.
     */
    private void setDirection(final int dx, final int dy) {
        if (dx != 0) {
            this.axis = 1;
            if (dx > 0) {
                this.baseY2 = 2;
            }
            else {
                this.baseY2 = 0;
            }
        }
        else {
            this.axis = 0;
            if (dy > 0) {
                this.baseY2 = 1;
            }
            else {
                this.baseY2 = 3;
            }
        }
        if (this.attackKind == 0) {
            this.animFrame = 12;
        }
        else {
            this.animFrame = 8;
        }
        this.animDir = -1;
        this.actionState = 0;
        this.state[1] = (byte)this.baseY2;
        Actor.eatMode = false;
        Utils.resetKeys();
    }

    static {
        Actor.scoreTable = new int[8];
        Actor.mode = 0;
        Actor.focusUnit = null;
        Actor.mode2 = 0;
        Actor.actionMode = 0;
        Actor.eatMode = false;
        // A NO_TARGET of -1 is passed to computeMoveTarget when there is no target. A NO_ANIMATION
        // of -1 means no countdown is running.
        Actor.NO_TARGET = -1;
        Actor.NO_ANIMATION = -1;
        Actor.autoMode = false;
    }
}
