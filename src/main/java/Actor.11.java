/**
 * Game actor: a unit with a position, movement and a per-tick
 * action state machine.
 */
final class Actor {
    public static final int[] defaultStats = { 34, 96, 0, 0, 3 };

    /** Current movement speed. */
    public int speed = 0;

    /** X offset of the per-frame step. */
    int offsetX = 0;

    /** Y offset of the per-frame step. */
    int offsetY = 0;

    /** Bit flags. */
    int flags = 0;

    /** Byte state block; [1] is the facing direction, [6] the current action. */
    final byte[] state = new byte[19];

    /** Stat block. */
    final short[] stats = new short[10];

    int heading = 0;

    /** Current target. */
    public Actor target;

    public static Actor[] allUnits;

    public int health2;

    Actor nextActor;

    static Actor firstActor;

    static Actor activeActor = null;

    /** Position (fixed point). */
    public int posX;
    public int posY;

    public int layer;

    public int animId;

    public int kind;

    public int level;

    /** Sprite held by this actor. */
    public Sprite sprite;

    public Actor target2;

    public int[] cornerX;
    public int[] cornerY;

    public int[] heights;

    public int blockedCount;

    public int blockCount;

    static int baseCount;

    /**
     * Holds pairs of x and y step parts indexed by facing*2. The facing runs 0 to 15 during a
     * push-back.
     */
    public static short[] stepTable;

    /** Position saved before a move, restored when the move is blocked. */
    public int homeX;

    public int homeY;

    public static int combatPhase = 0;
    public int lastX = -1;
    public static int frameCounter = 0;

    public Actor blockedBy;

    byte boxFrames[] = new byte[3];

    public static Actor focusUnit = null;
    static int[] spawnArgs = new int[3];
    static int[] armorCounts = new int[3];
    public static int stepCounter;
    public static short[][] speedTable;

    /** Row of {@link #speedTable} used for this actor. */
    int level2 = 3;

    int cooldownTicks = 0;

    boolean blocked2;

    /** Timer for action 16. */
    public int comboCount;

    /** True while a push-back movement is running. */
    public boolean isSmall = false;

    /** Layer saved before a move (-1 = unset). */
    public int baseHeight = -1;

    /**
     * Outside actions 21, 22 and 45 each tick lowers this by MathUtil.stepTable; those three
     * actions raise it instead.
     */
    public int cooldown;
    /**
     * Counts the completed cycles of action 22; seven cycles end the action.
     */
    public int burnTimer;
    /**
     * Set when an action 22 cycle rolls over; the next positive cooldown tick runs
     * performIdleAction once.
     */
    public boolean flip;
    public int aggression;

    public int abilityId = -1;

    int idleTimer, attackTimer;
    int chargeSteps = 0;

    int climbTicks;

    public int attackMode = 0;
    public int targetX, targetY;

    /**
     * The state machine passes its gate once this reaches 200.
     */
    int idleTicks = 0;

    int actionTimer = 0;

    /** Delay before the action runs; {@link #frameIndex} counts toward it. */
    int animFrame2;
    int frameIndex;

    /** Divisor by which the speed decays each step. */
    public int eatenCount;

    public int anchorX;
    public int anchorY;
    static short[] collisionTable;
    public int animFrame;
    int aimX, aimY;

    Actor ally;

    int speedDivisor;

    /**
     * Hit counter for action 44, packed into bits 8 and up of the actOn code.
     */
    int actionRange;

    static int accel;

    static int fleeThreshold;

    static int chaseRange2;

    public byte aiState;

    public byte aiMode;

    public static int damageTaken;

    public static int buttonState;

    public int attackCooldown;

    /**
     * -1 means unset; action 47 resets both before action 48.
     */
    static int nextCellB = -1, nextCellC = -1;

    // ------------------------------------------------------------------
    // Per-tick state machine.
    // ------------------------------------------------------------------

    /** Per-tick driver for the action held in {@code state[6]}. */
    private void runStateMachine() {
        // Action 42 switches to action 43, and nothing here runs while state[6] holds 43.
        if (state[6] == 43)
            return;
        // Losing sight releases the actor and lowers Game.accel by one per tick, floored at 0.
        if (!canSeeTarget()) {
            release2();
            if (--Game.accel < 0)
                Game.accel = 0;
            return;
        }
        // Action 2 glues the actor to its target every tick, before the cooldown, the idle gate
        // and the switch run.
        if (state[6] == 2) {
            if (target != null) {
                posX = target.posX;
                posY = target.posY;
                layer = target.layer;
            }
            return;
        }
        if (state[6] == 16) {
            speed = 0;
            updateVelocity();
            initParts();
            // comboCount is the timer for action 16; each tick removes a quarter of
            // MathUtil.stepTable.
            comboCount -= (MathUtil.stepTable / 4);
            if (target == Game.player && (getAnimFrame(this)) == 160 && sprite.currentFrame > 0) {
                int co = Game.runSpeed / Game.speedDivisor * MathUtil.stepTable;
                // Position and layer are saved so tryMove can restore them when the shove is
                // blocked.
                homeX = posX;
                homeY = posY;
                baseHeight = layer;
                // target.state[1] is a 4-way facing. Times 4 maps it to the 16-way index, and
                // times 2 picks the x entry of that pair, so facing 2 reads stepTable[16].
                posX += MathUtil.fromFixed(Actor.stepTable
                        [target.state[1]
                         *
                         4
                         *
                         2] * co);
                computeBounds(this);
                tryMove(this, true);
                target.canReachFocus();
            }
            // The hit pose is held while animation 161 plays or animation 160 has finished;
            // otherwise the timer runs down.
            if (
                    getAnimFrame(this) != 161
                            &&
                            (
                                    getAnimFrame
                                            (
                                                    this
                                            )
                                            !=
                                            160
                                            ||
                                            !sprite
                                                    .isFinished()
                            )) {
                // 0x400 equals 1024, so this tests the push-back bit.
                if ((flags & 0x400) == 1024)
                    setAnimFrame(this, 29, state[1], -1);
                if (comboCount <= 0) {
                    flags &= ~0x400;
                    setAnimFrame(this, 0, state[1], -1);
                    comboCount = 0;
                    if (
                            target == Game.player && target
                                    .aiMode == 5
                    ) {
                        target.aiState = 0;
                        target.aiMode = 0;
                    }
                    // state[7] values of 47 and above resume that action; lower values fall back
                    // to action 46.
                    if (
                            state[7]
                            < 47
                    )
                        setAction((byte) 46, target);
                    else
                        setAction(
                                state[7], target);
                    comboCount = 0;
                }
            } else {
                flags |= 0x400;
                setAnimFrame(this, 29, state[1], -1);
                updateHitReaction();
            }
            return;
        }
        // Actions 21, 22 and 45 count cooldown upward themselves, so they are left out of the
        // per-tick decrement.
        if (state[6] != 22 && state[6] != 21 && state[6] != 45)
            cooldown -= MathUtil.stepTable;
        // Only actions 7, 16, 17 and 47 and above may run without a target.
        if (
                target == null && state[6] != 7 && state[6] != 16 && state[6] != 17 && state [6] < 47
                        ) {
            setAction((byte) 0, null);
            flags &= ~0x800000;
            return;
        }
        if (speed != 0)
            moveAndCollide();
        // Uses walk animation 166 above zero speed and run animation 167 above Game.fleeThreshold.
        // This is skipped for actions 44 and 23 and during a push-back.
        if (state[6] != 44 && state[6] != 23 && !isSmall) {
            if (speed > Game.fleeThreshold)
                setAnimFrame
                        (
                                this, 167,
                                state[1], -1
                        );
            else
                if


                (
                        speed > 0
                )
                    setAnimFrame(
                            this, 166,
                            state[1], -1);
        }
        // The switch runs only once idleTicks reaches 200. Reaching the end of the method or the
        // default branch resets it to 0; early returns inside the switch keep it.
        if (idleTicks < 200) {
            flags &= ~(0x8 | 0x10);
            return;
        }
        baseCount++;
        if (target != null) {
            // A target on the leader, or an escorted unit the player targets, is redirected to the
            // player.
            if (target == Game.leader)
                target = Game.player;
            else
                if ((target.state[0] == 4 && Game.escortMode && Game.player.target2 == target))
                    target = Game.player;
            followTarget();
        }
        // Accumulated idle ticks advance frameIndex toward the animFrame2 delay. Once it is
        // reached, both reset and flag 0x200 clears.
        frameIndex += idleTicks;
        if (animFrame2 > 0) {
            takeDamage(stats[6]);
            if (frameIndex < animFrame2)
                return;
            animFrame2 = 0;
            frameIndex = 0;
            flags &= ~0x200;
        }
        switch (state[6]) {
            case 2:
                if
                (target.state[0] != 3 && target
                        .state[0] != 2) {
                    actOn(2, null);
                    setAction((byte) 0, null);
                } else {
                    posX = target.posX;
                    posY = target.posY;
                }
                break;
            case 3:
                target = Game.player;
                int ls1;
                // 1024 is 32 squared, so this means within 32 units but not at the same spot.
                if ((ls1 =
                     distanceSqToUnit(target)) > 0 && ls1
                        <
                        1024) {
                    int cm = speed - 0;
                    if (cm >= 0) {
                        takeDamage(cm);
                        setAnimFrame
                                (
                                        this, 0, state[1],
                                        -1
                                );
                    }
                } else {
                    heal(stats[6]);
                    if


                    (
                            speed
                                    <=
                                    Game.runSpeed
                    )
                        setAnimFrame(
                                this,
                                166, state[1],
                                -1
                        );
                    else
                        setAnimFrame
                                (

                                        this, 167
                                        ,
                                        state[1], -1
                                );
                }
                targetX = target.posX;
                targetY = target.posY;
                steerToward();
                break;
            case 7:
                returnHome();
                break;
            case 8:
                if (state[3] <= 0) {
                    setAction((byte) 7, target);
                    return;
                }
                faceTarget();
                // 10000 is 100 squared. Beyond that distance the actor gives up unless flag 0x800
                // holds it.
                if (
                        distanceSqToUnit
                                (
                                        target
                                ) > 10000
                ) {
                    if
                    (
                            (flags & 0x800) == 0
                    ) {
                        setAction((byte) 0, null);
                        return;
                    }
                } else
                    takeTurn(false);
                break;
            case 9:
                // 0x20000 equals 131072.
                if ((flags & 0x20000) == 131072) {
                    target = Game.player;
                    if (separateActors(this, target, false)) {
                        speed = 0;
                        setAnimFrame(this, 0, state[1], -1);
                        die();
                    } else {
                        actionRange = 0;
                        heal(Game.chaseSpeed / 4);
                        if (speed > Game.chaseSpeed)
                            speed = Game.chaseSpeed;
                        setAnimFrame(this, 166, state[1], -1);
                    }
                    targetX = Game.player.posX;
                    targetY = Game.player.posY;
                    steerToward();
                    return;
                }
                if ((flags & 0x20) == 0 || Game.combatPhase > 3) {
                    if (state[3] <= 0 && (flags & 0x20) == 0) {
                        if ((flags & 0x800) != 0 && blockCount > 0) {
                            assignTarget(target, 40, 1);
                            return;
                        }
                        if ((Game.gameMode != 41 && Game.gameMode != 1 || (flags & 0x800) == 0)
                                && aggression < MathUtil.random(0, 100)) {
                            setAction((byte) 7, target);
                            return;
                        }
                        assignTarget(target, 40, 1);
                        return;
                    }
                    if ((flags & 0x20) == 0 || state[3] > 0) {
                        assignTarget(target, 26, 1);
                        break;
                    }
                }
                if (target.stats[0] > 0 && ((flags & 0x20) == 0 || Game.combatPhase != 0 && !Game.alertMode)) {
                    int cd = distanceSqToUnit(target);
                    // 2500, 3600 and 6400 are 50, 60 and 80 squared.
                    if ((target.flags & 3) != 3 && Game.combatPhase > 3 || cd > 2500 || target.stats[0] <= 0) {
                        targetX = target.posX;
                        targetY = target.posY;
                        steerToward();
                        if (!Game.inputLocked && (target.flags & 3) < 3 && (flags & 0x20) == 0
                                && Game.combatPhase > 2 && cd <= 3600) {
                            takeDamage(stats[6]);
                            takeTurn(false);
                            return;
                        }
                        if (cd > 6400) {
                            if (speed != Game.runSpeed)
                                speed = Game.runSpeed;
                            break;
                        }
                        heal(Game.speedDivisor);
                        break;
                    }
                    takeDamage(stats[6]);
                    // A target on the same or the next layer that is in sight but not reachable
                    // makes the player answer. The player uses action 10 when both of its low flag
                    // bits are set, and 15 otherwise.
                    if (!Game.inputLocked && (flags & 0x20) != 0
                            && MathUtil.abs(layer - target.layer) < 2
                            && hasLineOfSight(MathUtil.fromFixed(target.posX), MathUtil.fromFixed(target.posY))
                            && !canReach(this)) {
                        target = Game.player;
                        if ((target.flags & 3) == 3) {
                            target.actOn(10, this);
                            return;
                        }
                        target.actOn(15, this);
                    }
                    return;
                }
                if (Game.combatActive)
                    Game.endCombat();
                setAction((byte) 0, null);
                chooseRandomAction();
                return;
            case 15:
                if (
                        target.stats[0] > 0 && ((
                                                        flags & 0x20
                                                ) == 0 || Game
                                                        .combatPhase != 0 && !Game.alertMode)
                ) {
                    int cd = distanceSqToUnit(target);
                    faceTarget();
                    // 6400 is 80 squared. Beyond it the actor switches to Game.runSpeed, updating
                    // velocity only when the speed actually changed.
                    if (cd > 6400) {
                        if (speed != Game.runSpeed) {
                            speed =
                                    Game.runSpeed;
                            updateVelocity();
                            setAnimFrame
                                    (

                                            this, 167
                                            ,
                                            state[1], -1
                                    );
                        }
                    } else {
                        heal(Game.speedDivisor);
                        updateVelocity();
                        setAnimFrame(this,
                                167,
                                state[1],
                                -1);
                    }
                } else {
                    setAction((byte) 9, Game.player);
                    return;
                }
                break;
            case 17:
                if



                        (
                                (flags & 0x800) == 0 &&
                                        trySwapWithAlly()
                ) return;

                speed = 0;
                updateVelocity();
                setAnimFrame(this, 0, state[1], -1);
                break;
            case 21:
                if
                (
                        !Game.isEngaged(this)
                ) {
                    faceToward(targetX, targetY);
                    setAction((byte) 0, null);
                    return;
                }
                if


                (
                        trySwapWithAlly()
                ) return;

                speed = 0;
                updateVelocity();
                faceToward(target.posX, target.posY);
                cooldown += MathUtil.stepTable;
                // Ends when the target is 70 units away or more, or once cooldown has climbed to
                // 2500.
                if



                (
                        approxDistanceToPoint(
                                target.posX,
                                target.posY
                        ) >= MathUtil.toFixed
                                (
                                        70

                                ) || cooldown
                        >= 2500
                ) {
                    faceToward(targetX, targetY);
                    setAction((byte) 0, null);
                }
                setAnimFrame(this, 0, state[1], -1);
                break;
            case 22:
                if
                (!Game.isEngaged(this)) {
                    faceToward(target.targetX, target.targetY);
                    setAction((byte) 0, null);
                    if (target != null) {
                        target.setAction((byte) 0, null);
                        target.faceToward(target.targetX, target.targetY);
                    }
                    return;
                }
                if
                (
                        trySwapWithAlly()
                ) return;

                if


                (

                        target != null && (
                                target.stats[0] <= 0
                                        ||
                                        target.state[0] == 6
                        )
                ) {
                    setAction((byte) 7, null);
                    return;
                }
                // Both actors must hold the same action. A mismatch drops this one to action 0,
                // but the tick still finishes.
                if
                (
                        target.state[6] != state
                                [6]
                )
                    setAction((byte) 0, null);
                speed = 0;
                updateVelocity();
                if

                (
                        target != null
                ) {
                    // Dividing the 16-way bearing by 4 gives the 4-way facing.
                    state[1] = (byte) (getDirectionTo(target.posX, target.posY) / 4);
                    setAnimFrame(
                            this,
                            0
                            ,
                            state[1], -1
                    );
                }
                // Seven cycles end the exchange for both actors with a cooldown of 8000, which
                // later ticks count down.
                if


                (
                        burnTimer >= 7
                ) {
                    if (target != null && Game.player != target) {
                        target.faceToward(target .targetX, target .targetY);
                        target.setAction((byte) 0, null);
                        target.cooldown = 8000;
                    }
                    faceToward(targetX, targetY);
                    setAction((byte) 0, null);
                    cooldown = 8000;
                    return;
                }
                // In one cycle, cooldown climbs from -500 to 500. The rollover sets flip and
                // counts a cycle, and the next positive tick runs performIdleAction once. The
                // first cycle starts without flip.
                cooldown += MathUtil.stepTable;
                if (cooldown > 0) {
                    if (flip) {
                        performIdleAction();
                        flip = false;
                    }
                    if (cooldown >= 500) {
                        cooldown = -500;
                        flip = true;
                        burnTimer++;
                    }
                }
                break;
            case 23:
                if (((animFrame == 23 || animFrame == 22) && isPastLimit(anchorX, anchorY))) {
                    speed = 0;
                    updateVelocity();
                }
                if (sprite.isFinished()) {
                    if (target == Game.player) {
                        setAction((byte) 45, target);
                        Game.tracker.record(3, 1);
                    } else {
                        setAction((byte) 0, null);
                    }
                }
                break;
            case 24:
                if (
                        target != null && target .stats
                                [0] > 0
                ) {
                    if
                    (target
                                    .state[0] != 3 && target
                            != Game.player) {
                        moveTo2(target.posX, target.posY);
                        if

                        (
                                (
                                        flags & 0x200000
                                ) == 2097152 && blockedBy == ally
                        ) {
                            // Row-major cell index: pixel x 100 and y 70, with 32-pixel cells and
                            // 10 cells per row, give 3 + 2*10 = 23.
                            int cellIndex =

                                    MathUtil.fromFixed(posX) / TileMap
                                            .cellWidth + MathUtil.fromFixed(posY) /
                                            TileMap.cellHeight * TileMap.cellsPerRow;
                            if
                            (Game.cellPoints[cellIndex] !=
                                    null) {
                                int pickBest = 0;
                                // Each point takes seven entries, so length / 7 is the point
                                // count.
                                int pickTarget = Game.cellPoints[cellIndex].length / 7;
                                int qq = MathUtil.random(

                                        0, 4
                                );
                                // 0x0FFFFFFF is the starting best distance. Points at distance 0
                                // are skipped, so the pick is the nearest point other than the
                                // current spot.
                                int eval = 268435455;
                                int pk = -1;
                                for (int m =

                                     0; m < pickTarget; m++) {
                                    int dist;
                                    if ((dist =
                                                 distanceSqToPoint
                                                         (

                                                                 getCellCoord(cellIndex, m),
                                                                 getCellCoord
                                                                         (

                                                                                 cellIndex,
                                                                                 m
                                                                         )
                                                         ))
                                            < eval
                                                    && dist
                                            > 0) {
                                        eval = dist;
                                        pk =
                                                m;
                                    }
                                }
                                int pick = pk;
                                target.state[0] = 3;
                                setAction((byte) 2, target);
                                target.setTarget
                                        (cellIndex,
                                                pick, qq
                                                , 0);
                                target.state[15] = (byte) getDirectionTo
                                        ((getCellCoord(cellIndex, pick)),
                                                (getCellCoord(cellIndex, pick)));
                                target.setAction((byte) 13, null);
                                // target.speed is set directly to 2050, and updateVelocity applies
                                // it.
                                target.speed = 2050;
                                target.updateVelocity();
                            } else
                                setAction((byte) 0, null);
                        }
                    } else {
                        setAction((byte) 0, null);

                        return;
                    }
                } else {
                    setAction
                            (
                                    (byte) 0, null);
                    return;
                }
                break;
            case 42:
                // Arrives within 16 units, or after actionTimer reaches 4000, and then switches to
                // action 43, which this method skips.
                if



                        (
                                approxDistanceToUnit
                                        (
                                                target
                                        ) <=
                                        MathUtil.toFixed
                                                (
                                                        16
                                                ) || actionTimer
                                        >= 4000
                ) {
                    setAnimFrame
                            (
                                    this, 0, state [1],
                                    -1
                            );
                    setAction((byte) 43, null);
                }
                // Half of Game.baseSpeed, computed by shifting.
                speed = Game.baseSpeed >> 1;
                steerToward();
                break;
            case 44:
                target = Game.player;
                boolean cq =

                        approxDistanceToUnit(target) <
                                MathUtil.toFixed
                                        (
                                                320
                                        );
                // The bearing shifted right by 2 and masked to 2 bits gives the 4-way facing; 13
                // gives 3.
                state[1] = (byte) (
                        getDirectionTo(target.posX, target.posY) >> 2 & 3);
                if (
                        separateActors(this, target, false) || !cq) {
                    if (cq) {
                        // The low byte 6 is the action, and bits 8 and up carry the hit count
                        // taken before the increment. A count of 0 gives 6 | 1<<8 = 262, and the
                        // next call gives 518.
                        int u5 = 6 | (1 + actionRange++) << 8;
                        target.actOn(u5, this);
                        if


                        (
                                target
                                        .state[0] == 1
                        )
                            Game.spawnEffect(
                                    posX,
                                    posY
                                    , 2,
                                    0, 0,
                                    MathUtil.random
                                            (
                                                    0
                                                    ,
                                                    4
                                            )
                            );
                        else
                            Game.spawnParticles
                                    (posX,
                                            posY - MathUtil.toFixed(32), 4
                                    );
                    }
                    speed = 0;
                    setAnimFrame(this, 0, state[1], -1);
                } else {
                    actionRange = 0;
                    heal(Game.approachSpeed / 4);
                    if (speed> Game.approachSpeed)
                        speed = Game.approachSpeed;
                    setAnimFrame(this, 166, state[1], -1);
                }
                updateVelocity();
                break;
            case 45:
                target = Game.player;
                state[1] = (byte) (getDirectionTo(target.posX, target.posY) >> 2 & 3);
                setAnimFrame(this, 0, state[1], -1);
                speed = 0;
                updateVelocity();
                cooldown += MathUtil.stepTable;
                // Waits until cooldown reaches 250 or the engagement ends.
                if

                ((
                         cooldown < 250
                 )
                        &&
                        Game.isEngaged(this))
                    break;

                setAction((byte) 0, null);
                cooldown = 0;
                break;
            case 46:
                // The wait shrinks as blockCount grows: 1000 at 0, 250 at 3. The +1 keeps a
                // blockCount of 0 from dividing by zero.
                if (actionTimer >= 1000 / (blockCount + 1)) {
                    actionTimer = 0;
                    if ((flags &
                            0x20) == 32) {
                        setAction((byte) 9, Game.player);
                        break;
                    }
                    // Unless flag 0x80000000 is set, the actor attacks when aggression beats a
                    // roll of 10 to 100 or flag 0x800 is set. Otherwise it takes action 7.
                    if

                    (
                            (flags & 0x80000000) != 0x80000000
                                    && (aggression >= MathUtil.random(10, 100) || (flags & 0x800) == 2048)
                    ) {
                        if

                        (
                                state[3] == 0
                        ) {
                            assignTarget(Game.player, 40, 1);
                        } else {
                            assignTarget(Game.player, 26, 1);
                        }
                    } else {
                        setAction((byte) 7, Game.player);
                    }
                }
                break;
            case 47:
                // Both cell markers start unset (-1) before action 48 picks a target.
                nextCellC = -1;
                nextCellB = -1;
                setAction((byte) 48, Game.player);
                break;
            case 48:
                chooseTarget();
                break;
            case 49:
                waitAtTarget();
                break;
            case 50:
                chaseTarget3();
                break;
            default:
                if

                ((
                         target.state[0] != 6
                 )
                        && (target.stats[0] > 0)
                ) {


                    runBehavior();
                    break;
                }
                setAction((byte) 0, null);
                idleTicks = 0;
                return;
        }
        // A dead target, or one whose state[0] is 6, drops the actor back to action 0.
        if (target != null && (target.stats[0] <= 0 || target.state[0] == 6)) {
            setAction((byte) 0, null);
        }
        idleTicks = 0;
    }

    /** Turns away from the given point and starts a push-back movement. */
    public final void faceTowards(int verticesX, int verticesY) {
        // A push-back that is already running is not restarted.
        if (isSmall)
            return;
        flags |= 0x400;
        isSmall = true;
        state[1] = (byte) getDirectionTo(verticesX, verticesY);
        // Adding 8 and masking to 0..15 turns the bearing around: 3 becomes 11, and 12 becomes 4.
        state[1] = (byte) ((state[1] + 8) & 0xf);
        if (sprite != null)
            setAnimFrame(this,
                    29,
                    state[1],
                    -1
            );
        speed = Game.baseSpeed * 3;
        // Layer -1 means unset. It is then read from the tile under the actor, with bits 5 to 7
        // cleared.
        if (layer == -1)
            layer = (Game.tileInfo(0, TileMap
                    .tileAt(0,
                            MathUtil.fromFixed(posX),
                            MathUtil.fromFixed(posY))) & 0xffffff1f);
        // applyStep decays the speed by one eighth per step.
        eatenCount = 8;
    }

    /** Returns the bearing value for the given offsets. */
    static int tileDistance(int a, int c) {
        return computeBearing(a, c);
    }

    /**
     * Rounds the bearing of the given offsets to the nearest of
     * 16 facing directions.
     */
    private static int quantizeDirection(int x, int y) {
        // fromFixed turns the bearing into whole units, 16 per facing step.
        int i = MathUtil.fromFixed(tileDistance (
                x, y
        ));
        int lo;
        int hi = i / 16 + 1;
        // Picks the nearer multiple of 16, and a tie keeps the lower one: 44 rounds to 48, and 40
        // rounds to 32.
        if
        ((
                MathUtil.abs(hi * 16 -
                        i
                ) < MathUtil.abs((lo = i / 16) *
                        16 - i)
        ))
            lo = hi * 16;
        else
            lo *= 16;
        // The result is negated and wrapped into 0..15: 48 gives -3 & 15 = 13, and 32 gives 14.
        return -lo / 16 & 0xf;
    }

    /** Turns away from {@code u} and starts a push-back movement. */
    private void faceActor(Actor u) {
        if (isSmall)
            return;
        flags |= 0x400;
        isSmall = true;
        // The offsets run from u to this actor, so the facing points away from u.
        byte dxd = (byte) (quantizeDirection(posX - u.posX, posY - u.posY));
        state[1] = (byte) dxd;
        if (state[0] != 5 && state[0] != 2 && state[0] != 3)
            if

            ((
                     (
                             flags
                                     & 0x80000000
                     )
                             ==
                             0x80000000 ||

                             (flags & 0x20000000) == 0x20000000
                             || (flags & 0x20000) == 131072
             )
            )
                dxd = (byte) hashSlot(
                        dxd, 16);
        // States 5, 2 and 3 keep their current animation. Flagged actors get pose 0 or 29; the
        // others start the 30-31-32 chain that applyStep advances.
        if (sprite != null) {
            if (state[0] != 5 && state[0] != 2 && state[0] != 3) {
                if ((flags & 0x20000000) == 0x20000000 || (flags & 0x20000) == 131072) {
                    setAnimFrame(this, 0, (byte) dxd, -1);
                } else if ((flags & 0x80000000) == 0x80000000)
                    setAnimFrame
                            (
                                    this, 29, (
                                            byte) dxd,
                                    -1);
                else
                    setAnimFrame
                            (
                                    this, 30, (
                                            byte) dxd,
                                    1);
            }
        }
        // In state 5, a push from a unit in state 2 or 3 scales with that unit's speed against the
        // last entry of its speedTable row. At that maximum the result is Game.runSpeed*6, and at
        // half it is runSpeed*3. Actors in states 2 and 3 keep their own speed.
        if (state[0] == 5) {
            if (u.state[0] == 2

                    ||

                    u.state[0] == 3) {
                short[] corner0 = Actor.speedTable[u.level2];
                speed = u.speed * Game.runSpeed * 6 / corner0[corner0.length - 1];
            } else
                speed = Game.runSpeed * 6;
        } else if (state[0] == 2 || state[0] == 3) {
        } else
            speed = Game.runSpeed * 3;
        if (layer == -1)
            layer = (Game.tileInfo(0, TileMap
                    .tileAt(0,
                            MathUtil.fromFixed(posX),
                            MathUtil.fromFixed(posY))) & 0xffffff1f);
        eatenCount = 8;
    }

    /**
     * Advances one step: moves along {@link #offsetX}/{@link #offsetY},
     * decays the speed, undoes the move when it is blocked, and ends
     * the movement once the speed has run out.
     */
    private void applyStep() {
        // Animation 30 gives way to 31 once finished. This happens only for actors in state 4 or 1
        // without any of the three flag bits.
        if (state[0] == 4 || state[0] == 1) {
            if (
                    (flags & 0x80000000) != 0x80000000 &&
                            (flags & 0x20000000) != 0x20000000
                            && (flags & 0x20000) != 131072 && getAnimFrame(this) == 30 && sprite
                            .isFinished()
            ) {
                setAnimFrame(this,
                        31,
                        state[1],
                        1
                );
            }
        }
        // Indexes state[1]*2 and state[1]*2+1 pick the x and y parts for one of 16 facings. speed
        // / speedDivisor truncates first, so any speed below speedDivisor moves nothing. Speed 100
        // with divisor 32 gives a factor of 3.
        offsetX = Actor.stepTable[state[1] * 2] * (speed / Game.speedDivisor);
        offsetY = Actor.stepTable[
                state[1] *
                        2 + 1
                ] *
                (speed / Game.speedDivisor);
        // The pixel step is scaled by 24/16 after truncation: a step of 10 becomes 15, and a step
        // of 1 stays 1.
        posX += MathUtil.fromFixed(offsetX * Game.timeScale) * 24 / 16;
        posY += MathUtil.fromFixed(offsetY * Game.timeScale) * 24 / 16;
        updatePlane(this);
        // Each step removes one eatenCount-th of the speed, so 800 with eatenCount 8 becomes 700.
        // Once speed falls below eatenCount the subtraction is zero, and the stop test below ends
        // the slide. A zero divisor stops the actor at once.
        if (eatenCount != 0)
            speed -=
                    speed /
                            eatenCount;
        else
            speed =

                    0;
        // With no animation the actor still moves, but it skips the action hook, collision and
        // stop handling.
        if (animId == -1)
            return;
        initParts();
        if (state[0] == 1)
            applyAction(265, null);
        else if (state[0] == 4)
            actOn(265, null);
        computeBounds(this);
        // tryMove returning false means the spot is free. The move is kept only if it also climbs
        // at most one layer above baseHeight; otherwise position and layer go back to the saved
        // home values.
        if
        (
                (layer - baseHeight <= 1 && !tryMove(this, false))
        ) {
            int ls2;
            // Tiles with bit 0x40 set leave the layer unchanged. Other tiles supply the layer with
            // bits 5 to 7 (mask 0xe0) cleared.
            if
            (((ls2 =
                    Game.tileInfo(
                            0, TileMap
                                    .tileAt
                                            (
                                                    0,
                                                    MathUtil.fromFixed
                                                            (
                                                                    posX
                                                            ),
                                                    MathUtil.fromFixed
                                                            (
                                                                    posY
                                                            )
                                            )
                    )) & 0x40) ==
                    0)
                layer = ls2 &

                        0xffffff1f;
        } else {
            posX = homeX;
            posY = homeY;
            layer = baseHeight;
            // On a bounce the speed halves. Actors outside states 5, 2 and 3 also take the
            // opposite of the 16 facings, so 3 becomes 11.
            speed /= 2;
            if (state[0] != 5 && state[0] != 2 && state[0] != 3)
                state[1] = (byte) ((state[1] + 8) % 16);
        }
        // The slide continues while half the speed is still at least MathUtil.minSpeed.
        if
        (
                !(speed ==

                        0 || speed /
                        2 < MathUtil.minSpeed)
        ) {
            if
            (
                    Game.player == this && !Game.inputLocked && !Game.cameraLocked
            ) {
                Game.centerCamera(
                        (
                                MathUtil.fromFixed(posX)
                        ),
                        (
                                MathUtil.fromFixed(posY)
                        ), 0, 0);
                Game.refreshView();
            }
            // Sprite positions are screen pixels: the world pixel minus TileMap.viewX(0) and
            // viewY(0).
            if (sprite != null)
                if
                ((
                        sprite.animationId != -1
                ))
                    sprite.setPosition((MathUtil.fromFixed(posX)) - (TileMap
                                    .viewX(0)),
                            (MathUtil.fromFixed(posY)) -
                                    (TileMap.viewY(0)));
            // The modulo never sees a zero divisor: this branch needs a nonzero speed, and
            // eatenCount 0 already forced speed to 0 above. Every eatenCount*4 frames the divisor
            // drops by one, down to 2, so the slide decays faster. At 8 that is every 32 frames.
            if

            ((
                     MathUtil
                             .frameCount %
                             (
                                     eatenCount * 4
                             )
                             == 0
             )
                    && eatenCount > 2)
                eatenCount--;
        } else {
            speed = 0;
            idleTicks = 0;
            if (Game.player == this && !Game.inputLocked) {
                Game.cameraDelay = 8;
                Game.centerCamera
                        (
                                (MathUtil.fromFixed(posX)),
                                (MathUtil.fromFixed(posY)), 0, 0);
            }
            if
            ((sprite != null) && state[0] != 5 && state[0]
                    != 2 && state[0] != 3) {
                if


                ((
                         flags & 0x80000000) != 0x80000000
                        && (
                                 flags & 0x20000000
                ) != 0x20000000
                        && (
                                flags & 0x20000
                ) != 131072) {
                    // This is the landing chain for unflagged actors. Animation 30 turns into 31
                    // above once finished, 31 turns into 32 here, and 32 turns into 0 once
                    // finished while the actor is alive.
                    if
                    ((getAnimFrame(this))
                            ==
                            31) {
                        setAnimFrame
                                (

                                        this, 32,
                                        state[1], 1
                                );
                        // Returning here keeps isSmall, flag 0x400 and the 16-way facing until
                        // animation 32 finishes. A later step at zero speed comes back through
                        // this branch.
                        return;
                    }
                    if
                    ((getAnimFrame(this))
                            ==
                            32) {
                        if
                        (

                                !
                                        sprite.isFinished()
                        )

                            return;
                        if
                        (
                                stats[0] > 0
                        )

                            setAnimFrame(this, 0, state[1], -1);
                    }
                } else

                    if (
                            stats[0] > 0
                    )

                        setAnimFrame(this, 0, state[1], -1);
            }
            // Converts the 16-way push facing back to the 4-way facing used elsewhere; 11 becomes
            // 2.
            if ((state[0] != 5 && state[0] != 2 && state[0] != 3)) {
                state[1] = (byte)
                        (state[1] /
                                4);
            }
            isSmall = false;
            if ((state[0] != 5 && state[0] != 2 && state[0] != 3)) {
                state[1] = (byte)
                        hashSlot(
                                state[1], 4);
                if
                ((
                        state[1] >= 4
                ))

                    state[1] /= 4;
            }
            // Clearing this bit together with isSmall ends the push-back, so faceTowards and
            // faceActor accept a new one.
            flags &= ~0x400;
        }
    }

    /**
     * Picks a cardinal facing toward the player, preferring the axis with
     * the larger offset and a direction that {@code tryStep} allows.
     */
    private void faceTowardPlayer() {
        // Facing codes are 0 toward negative x, 2 toward positive x, 3 toward negative y and 1
        // toward positive y.
        int dx = Game.player.posX - posX;
        int dy = Game.player.posY - posY;

        // Equal offsets go to the vertical branch.
        if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
            if (dx < 0) {
                if
                (tryStep(0)) {
                    state[1] = 0;
                    return;
                }
            }
            if



            (dx > 0)
                if
                (tryStep(2)) {
                    state[1] = 2;
                    return;
                }
            if (dy < 0) {


                if (tryStep(3)) {
                    state[1] = 3;
                    return;
                }
            }
            // This fallback is set without calling tryStep, so a facing is always assigned.
            state[1] = 1;
        } else {
            if



            (dy < 0) {
                if
                (tryStep(3)) {
                    state[1] = 3;
                    return;
                }
            }
            if (dy > 0) {
                if
                (tryStep(1)) {
                    state[1] = 1;
                    return;
                }
            }
            if (dx < 0)
                if
                (tryStep(0)) {
                    state[1] = 0;
                    return;
                }
            // This fallback is set without calling tryStep, so a facing is always assigned.
            state[1] = 2;
        }
    }
}
