/**
 * An actor in the game world, including the player.
 */
final class Actor {
    public static final int[] initValues = {34, 96, 0, 0, 3};
    public int speed = 0;
    /** Per-tick horizontal step while dashing at the target */
    int offsetX = 0;
    /** Per-tick vertical step while dashing at the target */
    int offsetY = 0;
    /** Bitfield of actor flags */
    int flags = 0;
    /** State bytes; entry 1 holds the facing direction */
    final byte[] state = new byte[19];
    /** Stats; entry 0 must be positive for the actor to count as alive */
    final short[] stats = new short[10];
    int heading = 0;
    /** Reference to the current attack target */
    public Actor target;
    public int health2;
    /** Next actor in the linked list of all actors */
    Actor nextActor;
    /** Head of the actor linked list */
    static Actor firstActor;
    static Actor current = null;
    /** World X position */
    public int posX;
    /** World Y position */
    public int posY;
    /** Current layer */
    public int layer;
    public int kind;
    /** Sprite of this actor */
    public Sprite sprite;
    public short typeId;
    public int[] heights;
    public int ammo;
    static int baseCount;
    static int cellTotal;
    public static short[] stepTable;
    /** X position restored when the actor ends up blocked */
    public int homeX;
    /** Y position restored when the actor ends up blocked */
    public int homeY;
    public static int combatPhase = 0;
    public static final int[] candidateX = new int[4];
    static final int[] scratchCounts = new int[4];
    public static Actor focusUnit = null;
    static int[] spawnArgs = new int[3];
    public static int scriptPointer;
    int levelIndex = 0;
    boolean blocked2;
    /** Hit counter raised by each strike */
    public int comboCount;
    /** Layer restored together with homeX and homeY */
    public int baseHeight = -1;
    public int abilityId = -1;
    int attackTimer;
    public boolean canAttack = false;
    /** Timer of the current AI step */
    int idleTicks = 0;
    int actionTimer = 0;
    /** Target X position locked in at the start of a dash */
    public int anchorX;
    /** Target Y position locked in at the start of a dash */
    public int anchorY;
    public static int actionMode = 0;
    /** Animation frame */
    public int animFrame;
    /** Animation direction */
    public int animDir;
    public int attackKind;
    public int health;
    public int pursuitTicks;
    int rangeMin;
    int fontId;
    int dodgeTicks;
    int distance;
    int alignMode;
    int colorIndex;
    int bounceTimer;
    int fadeMax;
    public static int maxSpeed = 342;
    public int spawnX;
    public int spawnY;
    public static int CHASE_RANGE = 400;
    public int bonus = 0;
    static int blinkTimer;
    int cooldown2;
    int aggroRange;
    /** Actor found by findClosestWalker */
    Actor focusTarget;
    int chainWidth;
    static int bestDistance;
    static final int attackRange2 = Engine.randomUpTo(420);
    static final int hitRadius = Engine.randomUpTo(80);
    /** AI state selecting the step run by updateAi3 */
    public byte aiState;
    /** Current combo step */
    public byte aiMode;
    /** Set when an attack input arrives while the strike is shown */
    public boolean isFacingLeft;
    /** Stride between the entries of buffer */
    public static int frameStride = 3;
    /** Ticks since the alert level last changed */
    public static int idleTicks3;
    /** Hit counts per alert phase */
    public static byte[] byteBuffer = new byte[6];
    /** Total of recorded hits */
    public static int damageTaken;
    /** Special hit counts per alert phase */
    public static byte[] SCRIPT_ARGS = new byte[6];
    /** Total of recorded special hits */
    public static int buttonState;
    /** Range within which acquireTarget looks for a target */
    static final int sightRange = Engine.randomUpTo(128);
    static final int chaseSpeed = Engine.randomUpTo(20);
    static final int barHeight = Engine.randomUpTo(60);
    /** Gauge filled by accumulateChase */
    static int chaseAccum;
    /** Target picked by acquireTarget */
    Actor altTarget;
    public int[] attackOffsets;
    /** Per combo step: strike delay, hit bonus and advance distance */
    public static byte[] buffer;
    /** Amount taken from damageTaken per phase when no hits were recorded */
    public static byte[] buffer2;
    /** Amount taken from buttonState per phase when no hits were recorded */
    public static byte[] decayRates2;

    /** Idle step: picks a target and starts a strike, a dash or an approach */
    private void thinkIdle() {
        aiMode = 0;

        // Any of these keys held cancels the AI, puts the actor back in state 0 and skips the
        // effect at the end of this method.
        if (Engine.isKeyHeld(6) || Engine.isKeyHeld(3) || Engine.isKeyHeld(10) || Engine.isKeyHeld(4) || Engine.isKeyHeld(12) || Engine.isKeyHeld(1) || Engine.isKeyHeld(8) || Engine.isKeyHeld(2) || Engine.isKeyHeld(14)) {
            sprite.setDirection(0);
            setState(0);
            return;
        } else {
            // Keys 11 and 5 are checked together everywhere as the attack input. Without either
            // held and with fewer than 10 presses counted, the actor only idles.
            if (!Engine.isKeyHeld(11) && !Engine.isKeyHeld(5) && Engine.keyCounts[11] + Engine.keyCounts[5] < 10) {
                setAnimFrame(this, 133, state[1], -1);
            } else {
                // A new target is chosen when the current one is this actor, missing, dead or in
                // state 6.
                if (target == this || target == null || target.stats[0] <= 0 || (target.state[0] == 6)) {
                    target = pickTarget(this, false);
                }
                if (target == null) {
                    // With no target, one or no press strikes at the air; the nested updateAi3
                    // runs that strike in the same tick.
                    if (Engine.keyCounts[11] + Engine.keyCounts[5] > 1) {
                        setAnimFrame(this, 133, state[1], -1);
                    } else {
                        aiState = 1;

                        animFrame = 134;
                        animDir = 1;
                        setAnimFrame(this, animFrame, state[1], animDir);

                        idleTicks = 0;
                        updateAi3();
                    }
                } else {
                    // Targets more than two layers above, or in state 2 or 3, are dropped, and the
                    // strike goes at the air.
                    if (target.layer > layer + 2 || target.state[0] == 2 || (target.state[0] == 3)) {
                        target = null;
                        aiState = 1;

                        animFrame = 134;
                        animDir = 1;
                        setAnimFrame(this, animFrame, state[1], animDir);

                        idleTicks = 0;
                        updateAi3();
                        return;
                    }
                    faceTarget();
                    int dist;
                    // Up to 30 the actor strikes; from 31 to 70 it dashes; beyond that it walks
                    // toward the target only after 10 or more presses.
                    if ((dist = Engine.toTile(approxDistanceToUnit(target))) <= 30) {
                        if (Engine.isKeyHeld(11) || Engine.isKeyHeld(5)) {
                            aiState = 1;
                            // A knocked-down target, flag 1024, is met with step 5 instead of step
                            // 0.
                            if ((target.flags & 0x400) == 1024) {
                                aiMode = 5;
                                animFrame = 149;
                            } else {
                                animFrame = 134;
                            }
                            setAnimFrame(this, animFrame, state[1], 1);

                            idleTicks = 0;
                            // The actor is placed just beside the target on its own side, and
                            // stays at homeX if that spot is blocked.
                            if (target.posX < posX) {
                                sprite.setDirection(2);
                                posX = target.posX + Engine.randomUpTo(24);
                                if (Game.isBlocked(0, Engine.toTile(posX), Engine.toTile(posY), layer, 2)) {
                                    posX = homeX;
                                }
                            } else {
                                sprite.setDirection(0);
                                posX = target.posX - Engine.randomUpTo(24);
                                if (Game.isBlocked(0, Engine.toTile(posX), Engine.toTile(posY), layer, 2)) {
                                    posX = homeX;
                                }
                            }
                            // Bits 5 to 7 of the tile flags are masked off before the layer is
                            // compared. The actor snaps to the target's row only when the tile
                            // below that row is on the actor's layer; otherwise the attack is
                            // dropped and the actor returns to idle.
                            if ((Game.tileFlags(0, TileMap.cellAt(0, Engine.toTile(posX), Engine.toTile(target.posY) + 1)) & ~224) == layer) {
                                posY = target.posY + Engine.randomUpTo(1);
                            } else {
                                aiState = 0;

                                animFrame = 0;
                                animDir = -1;
                                setAnimFrame(this, animFrame, state[1], animDir);
                            }
                        }
                    } else if (dist <= 70) {
                        if (Engine.isKeyHeld(11) || Engine.isKeyHeld(5)) {
                            aiState = 4;

                            animFrame = 130;
                            animDir = 1;
                            idleTicks = 0;
                            setAnimFrame(this, 130, state[1], animDir);
                            if (target.posX < posX) {
                                sprite.setDirection(2);
                            } else {
                                sprite.setDirection(0);
                            }
                        }
                    } else if (Engine.keyCounts[11] + Engine.keyCounts[5] >= 10) {
                        aiState = 6;

                        animFrame = 167;
                        animDir = -1;
                        setAnimFrame(this, 167, state[1], animDir);
                        updateAi3();
                    } else {
                        target = null;
                        aiState = 1;

                        animFrame = 134;
                        animDir = 1;
                        setAnimFrame(this, animFrame, state[1], animDir);

                        idleTicks = 0;
                        updateAi3();
                    }
                }
            }
            Game.spawnEffect(Engine.toTile(posX), Engine.toTile(posY), 0, 0);
        }
    }

    /** Lands the strike once its delay has passed, then shows the follow-through */
    private void performStrike() {
        // While the animation plays, idleTicks is held at 0 so the strike delay counts from the
        // end of the animation. The target is held in its hit reaction meanwhile.
        if (!sprite.isFinished()) {
            idleTicks = 0;
            if (target != null && target.stats[0] > 0) {
                target.faceToward(posX, posY);
                target.actOn((byte) 16, this);
                target.canAttack = true;
            }
        }
        // buffer holds frameStride entries per combo step: the strike delay, the hit bonus and the
        // advance distance. With frameStride 3, step 2 reads entries 6, 7 and 8.
        if (idleTicks >= buffer[aiMode * frameStride]) {
            if (target == null || target.stats[0] <= 0) {
                int sgn = 1;
                if (state[1] == 2)
                    sgn = -1;
                tryMove(sgn, 0);
            } else {
                int savedX = posX;
                computeBounds(this);
                int amount = 0;
                // Step 3 widens the collision box by the next step's advance, buffer[14] with
                // frameStride 3, on the side of the target. The block further down subtracts the
                // same amount, so the two must stay paired.
                if (aiMode == 3) {
                    if (target.posX < posX) {
                        amount = -buffer[(aiMode + 1) * frameStride + 2];
                    } else {
                        amount = buffer[(aiMode + 1) * frameStride + 2];
                    }
                    attackOffsets[0] += amount;
                    attackOffsets[2] += amount;
                    attackOffsets[4] += amount;
                    attackOffsets[6] += amount;
                }
                if (isColliding(this, true)) {
                    posX = savedX;
                    if (aiMode == 3) {
                        posX = posX - Engine.randomUpTo(amount);
                    }
                }
                if (aiMode == 3) {
                    attackOffsets[0] -= amount;
                    attackOffsets[2] -= amount;
                    attackOffsets[4] -= amount;
                    attackOffsets[6] -= amount;
                }
                canReachFocus();
                Game.spawnEffect(Engine.toTile(posX), Engine.toTile(posY), 0, 0);
                sprite.setPosition(Engine.toTile(posX) - TileMap.getScrollX(0), Engine.toTile(posY) - TileMap.getScrollY(0));
                // Targets with both flag 1 and flag 2 set take no damage from the blow.
                if ((target.flags & (1 | 2)) != (1 | 2)) {
                    // Hit code 13 carries the low byte of Game.hintA in bits 8 to 15.
                    target.receiveHit(13 | (Game.hintA&255)<<8, this);
                    int spreadX = 0;
                    int spreadY = 0;
                    if (aiMode < 5) {
                        if (target != null) {
                            // Offset the effect towards the side the blow came from
                            spreadX = (posX - target.posX < 0 ? -1 : 1) * Engine.randomUpTo(8);
                            spreadY = -Engine.randomUpTo(32);
                        }
                    }
                    if (target != null) {
                        Game.spawnEffect(target.posX + spreadX, target.posY + spreadY, 16, 0, 0, -1);
                    }
                }
                if (aiMode == 0) {
                    target.comboCount = 0;
                }
                // Each step adds its hit bonus plus 100; for example a bonus of 5 adds 105. Step 0
                // starts the count from zero.
                target.comboCount += buffer[(aiMode) * frameStride + 1] + 100;
                if (target != null && target.stats[0] > 0) {
                    target.actOn((byte) 16, this);
                    // Step 4 always knocks down. Steps 2 and above knock down targets whose sign
                    // bit, 0x80000000, is set. applyKnockdown runs only while flag 2048 is clear.
                    if (aiMode == 4 || (target.flags & -0x80000000) == -0x80000000 && aiMode >= 2) {
                        target.flags |= 1024;
                        if ((target.flags & 2048) != 2048) {
                            applyKnockdown();
                        }
                    }
                    idleTicks = 0;
                    target.canAttack = true;
                }
            }
            aiState = 2;

            isFacingLeft = false;
            // Each combo step owns three frames, 134 + 3 * step to 136 + 3 * step; for example
            // step 5 uses 149 to 151.
            animFrame = aiMode * 3 + 134 + 1;
            animDir = 1;
            idleTicks = 0;
            setAnimFrame(this, animFrame, state[1], animDir);

            if (target != null) {
                int attackAnim;
                if (aiMode < 3) {
                    if (aiMode == 0) {
                        attackAnim = 28;
                    } else if ((target.flags & -0x80000000) == -0x80000000) {
                        attackAnim = 28;
                    } else {
                        attackAnim = 28;
                    }
                } else {
                    // Steps 3 and above play reaction frame 157 + (step - 2) * 2, so step 3 gives
                    // 159 and step 5 gives 163.
                    attackAnim = 157 + (aiMode - 2) * 2;
                }
                if ((target.flags & 1024) != 1024 && aiMode <= 5) {
                    setAnimFrame(target, attackAnim, target.state[1], 1);
                    // The sign of the target's stepTable entry picks its facing. The common
                    // reaction frame 28 always faces direction 0.
                    if (stepTable[target.state[1] * 4 * 2] < 0 || attackAnim == 28) {
                        target.sprite.setDirection(0);
                        return;
                    }
                    target.sprite.setDirection(2);
                }
            }
        }
    }

    /** Waits for the strike animation to end, remembering any attack input meanwhile */
    private void prepareAttack() {
        // Input during the animation is latched, so the combo continues even if the key is
        // released before the next step.
        if (Engine.isKeyHeld(11) || Engine.isKeyHeld(5)) {
            isFacingLeft = true;
        }
        if (sprite.isFinished()) {
            aiState = 3;
            idleTicks = 0;
        }
    }

    /** Chains the next combo step while attacks come in, otherwise winds the combo down */
    private void advanceCombat() {
        if (Engine.isKeyHeld(11) || Engine.isKeyHeld(5) || isFacingLeft) {
            if (target == null || target.stats[0] <= 0) {
                aiState = 0;
                aiMode = 0;
                return;
            }
            // The step rises freely below 5 and up to 7 only from the knockdown frames 149 to 151.
            if ((animFrame >= 149 && animFrame < 152 && aiMode < 7) || aiMode < 5) {
                aiMode++;
            }
            if ((animFrame >= 149 && animFrame < 154 && aiMode < 7) || aiMode < 5) {
                if ((target.flags & -0x80000000) == -0x80000000) {
                    // A knocked-down target with the sign bit set jumps the combo straight to step
                    // 5.
                    if ((target.flags & 1024) == 1024 && target.stats[0] > 0 && aiMode < 5) {
                        aiMode = 5;
                    }
                }
                aiState = 1;
                animFrame = aiMode * 3 + 134;
                animDir = 1;
                idleTicks = 0;
                setAnimFrame(this, animFrame, state[1], animDir);
                if (target.posX < posX) {
                    posX = posX - Engine.randomUpTo(buffer[aiMode * frameStride + 2]);
                    sprite.setDirection(2);
                } else {
                    posX = posX + Engine.randomUpTo(buffer[aiMode * frameStride + 2]);
                    sprite.setDirection(0);
                }

                Game.spawnEffect(Engine.toTile(posX), Engine.toTile(posY), 0, 0);
                return;
            }
        }
        int frame = animFrame;
        // These are the last frames of steps 0 to 6; the combo ends once the animation on one of
        // them finishes.
        if (frame == 136 || frame == 139 || frame == 142 || frame == 145 || frame == 148 || frame == 151 || frame == 154) {
            if (sprite.isFinished()) {
                idleTicks = 0;
                aiMode = 0;
                aiState = 0;
                return;
            }
        } else if (aiMode >= 5 || idleTicks >= buffer[aiMode * frameStride + 1]) {
            animFrame++;
            setAnimFrame(this, animFrame, state[1], 1);

            if (target != null && target.stats[0] > 0) {
                target.actOn((byte) 16, this);
                target.canAttack = true;
            }
        }
    }

    /** Dashes at the target and knocks it back */
    private void thinkChase() {
        if (getAnimFrame(this) == 132 && sprite.isFinished()) {
            aiState = 0;
            if (target != null && (Game.tileFlags(0, TileMap.cellAt(0, Engine.toTile(posX), Engine.toTile(target.posY) + 1)) & ~224) == layer) {
                posY = target.posY + Engine.randomUpTo(1);
            }
            return;
        }
        if (getAnimFrame(this) == 130) {
            idleTicks = 0;
            if (sprite.isFinished()) {
                // Lock onto the target's position and split the way into 250 steps
                anchorX = target.posX;
                anchorY = target.posY;
                // The way to the locked position is split into 250 parts with integer division,
                // which truncates toward zero. A distance of 1000 gives a step of 4; any distance
                // under 250 gives no movement on that axis.
                offsetX = (anchorX - posX) / 250;
                offsetY = (anchorY - posY) / 250;
                idleTicks = 0;
                setAnimFrame(this, 131, state[1], 1);
                return;
            }
        } else if (idleTicks >= 250) {
            if (target != null && target.stats[0] > 0 && Engine.toTile(approxDistanceToUnit(target)) < 60) {
                if ((target.flags & (1 | 2)) != (1 | 2)) {
                    target.receiveHit(13 | (Game.hintB & 255)<<8, this);
                    int spreadX = (posX - target.posX < 0 ? -1 : 1) * Engine.randomUpTo(8);
                    int spreadY = -Engine.randomUpTo(32);
                    Game.spawnEffect(target.posX + spreadX, target.posY + spreadY, 16, 0, 0, -1);
                }
                target.comboCount = 800;
                if (target.stats[0] > 0) {
                    int savedX = target.posX;
                    // The side of the dash, taken from the sign of offsetX, decides on which side
                    // of the actor the target is set down.
                    if (offsetX < 0) {
                        target.posX = posX - Engine.randomUpTo(24);
                    } else {
                        target.posX = posX + Engine.randomUpTo(24);
                    }
                    computeBounds(target);
                    if (isColliding(target, true)) {
                        target.posX = savedX;
                    }
                    target.canReachFocus();
                    target.actOn((byte) 16, this);
                    idleTicks = 0;
                    target.canAttack = true;
                }
            }

            setAnimFrame(this, 132, state[1], 1);
            return;
        }
        if (getAnimFrame(this) == 131) {
            posX += offsetX * Engine.frameTicks;
            posY += offsetY * Engine.frameTicks;
            computeBounds(this);
            Actor hit;
            // The dash ends on touching any actor other than the target, or on any collision.
            if ((hit = pickTargetHit(this, firstActor, true, false)) == null || hit == target) {
                if (isColliding(this, true)) {
                    aiState = 0;
                }
            } else {
                aiState = 0;
            }
        }
        Game.spawnEffect(Engine.toTile(posX), Engine.toTile(posY), 0, 0);
    }

    /** Walks towards a distant target until it is close enough for a dash */
    private void thinkRetreat() {
        int dist;
        sprite.setDirection(0);
        // A fresh press cancels the walk at once.
        if (Engine.isPressed(11) || Engine.isPressed(5)) {
            aiState = 0;
            animFrame = 0;
            animDir = -1;
            setAnimFrame(this, animFrame, state[1], 1);
            return;
        }
        if (target == null || target.stats[0] <= 0) {
            aiState = 0;
            animFrame = 0;
            animDir = -1;
            setAnimFrame(this, animFrame, state[1], animDir);
            return;
        }
        // Within 70 the actor switches to the dash, and the nested updateAi3 starts it in the same
        // tick.
        if ((dist = Engine.toTile(approxDistanceToUnit(target))) <= 70) {
            aiState = 4;
            animFrame = 130;
            animDir = 1;
            idleTicks = 0;
            setAnimFrame(this, 130, state[1], 1);
            if (target.posX < posX) {
                sprite.setDirection(2);
            } else {
                sprite.setDirection(0);
            }
            if ((Game.tileFlags(0, TileMap.cellAt(0, Engine.toTile(posX), Engine.toTile(target.posY) + 1)) & ~224) == layer) {
                posY = target.posY + Engine.randomUpTo(1);
            } else {
                aiState = 0;
                animFrame = 0;
                animDir = -1;
                setAnimFrame(this, animFrame, state[1], -1);
            }
            updateAi3();
        } else {
            int[] offsets = {0, 0};
            animFrame = 167;
            animDir = -1;
            faceTarget();
            directionFromFacing(offsets);
            tryMove(offsets[0], offsets[1]);
            setAnimFrame(this, animFrame, state[1], animDir);
        }
    }

    /** Runs the step for the current AI state */
    private void updateAi3() {

        if (target != null) {
            // The direction is divided by 4 with no mask, while wander also masks the result to 0
            // to 3.
            state[1] = (byte) ((getDirectionTo(target.posX, target.posY)) / 4);
            if ((target.flags & 32) == 32 && target.state[6] == 7) {
                target = null;
                aiState = 0;
            }
        }
        // There is no step for state 5; any state without a case only runs the checks below.
        switch (aiState) {
            case 0:
                thinkIdle();
                break;
            case 1:
                performStrike();
                break;
            case 2:
                prepareAttack();
                break;
            case 3:
                advanceCombat();
                break;
            case 4:
                thinkChase();
                break;
            case 6:
                thinkRetreat();
                break;
        }
        // During the strike states the actor keeps to the target's row, and losing the common
        // layer cancels the attack.
        if (target != null && (aiState == 1 || aiState == 2 || aiState == 3)) {
            if ((Game.tileFlags(0, TileMap.cellAt(0, Engine.toTile(posX), Engine.toTile(target.posY) + 1)) & ~224) == layer) {
                posY = target.posY + Engine.randomUpTo(1);
            } else {
                aiState = 0;
                animFrame = 0;
                animDir = -1;
                setAnimFrame(this, animFrame, state[1], -1);
            }
        }
        // Any collision puts the actor back at homeX, homeY and baseHeight, and the target is
        // treated the same way.
        computeBounds(this);
        if (isColliding(this, false)) {
            posX = homeX;
            posY = homeY;
            layer = baseHeight;
            Game.spawnEffect(Engine.toTile(posX), Engine.toTile(posY), 0, 0);
        }
        if (target != null && isColliding(target, false)) {
            target.posX = target.homeX;
            target.posY = target.homeY;
            target.layer = target.baseHeight;
        }
    }

    /** Chooses the next state depending on the distance to the target */
    private void seekTarget() {
        int approach;
        if ((approach = approxMagnitude(target.posX - posX, target.posY - posY)) < attackRange2) {
            if (state[3] == 0) {
                focusTarget = findClosestWalker(0, 9);
                if (focusTarget != null && bestDistance < hitRadius) {
                    setState2(34);
                } else {
                    // An attackKind of -1 leaves the path step in place.
                    if (attackKind != -1) {
                        clearPathStep();
                    }
                    setState2(35);
                }
            } else if (findNearestTile()) {
                setState2(31);
            } else {
                setState2(36);
            }
        } else {
            actOn((byte) 0, null);
        }
    }

    /** Moves directly towards the focus target */
    private void approachFocus() {
        int approach;
        // Arriving close, or state[3] turning nonzero, ends the approach.
        if ((approach = approxMagnitude(focusTarget.posX - posX, focusTarget.posY - posY)) < Engine.randomUpTo(16) || state[3] != 0) {
            state[6] = 33;
            setState2(41);
            actionTimer = 0;
        } else {
            moveTo2(focusTarget.posX, focusTarget.posY);
        }
    }

    private void resumeFollow() {
        returnHome();
    }

    /** Checks whether the target is still within range */
    private void checkChaseRange() {
        int approach;
        // A target out of range or in state 6 ends the chase and resets the path.
        if ((approach = approxMagnitude(target.posX - posX, target.posY - posY)) > attackRange2 || target.state[0] == 6) {
            setState2(7);
            resetPath();
        } else {
            if (chainWidth < 0) {
                if (findNearestTile()) {
                    setState2(31);
                } else {
                    setState2(41);
                    actionTimer = 0;
                }
            } else {
                returnHome();
            }
        }
    }

    private void wander() {
        if (state[3] == 0) {
            setState2(33);
        } else {
            // Within a chain width of 800 the actor stops and turns to the target; otherwise it
            // returns to the state kept in state[7].
            if (chainWidth <= 800) {
                speed = 0;
                updateVelocity();
                // The result is masked to 0 to 3; for example direction 13 gives 3.
                state[1] = (byte) ((getDirectionTo(target.posX, target.posY) >> 2) & 3);
                takeTurn(false);
            }
            else
                setState2(state[7]);
        }
    }

    /** Resets the alert counters */
    public static void resetCounters() {
        idleTicks3 = 0;
        Game.combatPhase = 0;
        buttonState = 0;
        damageTaken = 0;
        Game.aimFlag = -1;
        // Both per-phase arrays are cleared through the length of byteBuffer, so they must keep
        // the same length.
        for (int idx = 0; idx < byteBuffer.length; idx++) {
            SCRIPT_ARGS[idx] = byteBuffer[idx] = 0;
        }
    }

    /** Raises the alert level by one */
    private static void raiseAlert () {
        // Phase 5 is the ceiling.
        if (Game.combatPhase == 5) {
            return;
        }
        setCombatPhase(Game.combatPhase + 1);
    }

    /** Lowers the alert level by one and takes back the recorded hits */
    public static void lowerAlert (boolean boss) {
        // Without boss, phases 4 and 5 never go down here.
        if ((Game.combatPhase > 3) && !boss) {
            return;
        }
        if (Game.combatPhase > 4) {
            // In phase 5 this leaves damageTaken at exactly 8 whatever it held, since x - (x - 8)
            // is always removed; for example 30 becomes 8.
            damageTaken -= (damageTaken - 8);
        } else {
            if (byteBuffer[Game.combatPhase] > 0) {
                damageTaken -= byteBuffer[Game.combatPhase];
            } else {
                damageTaken -= buffer2[Game.combatPhase];
            }
        }
        if (damageTaken <= 0) {
            damageTaken = 0;
        }

        // The hit totals are clamped at zero and the phase never drops below 0.
        if (Game.combatPhase > 4) {
            buttonState -= (damageTaken - 10);
        } else {
            // Special hits are taken back whenever the phase recorded any hit at all, so
            // decayRates2 applies only to a phase with no hits of either kind.
            if (byteBuffer[Game.combatPhase] > 0) {
                buttonState -= SCRIPT_ARGS[Game.combatPhase];
            } else {
                buttonState -= decayRates2[Game.combatPhase];
            }
        }
        if (buttonState <= 0) {
            buttonState = 0;
        }

        Game.combatPhase--;
        if (Game.combatPhase < 0) {
            Game.combatPhase = 0;
        }

        idleTicks3 = 0;
    }

    /** Raises the alert level to the given phase; lower phases are ignored */
    public static void setCombatPhase (int phase) {
        if (phase < Game.combatPhase) {
            return;
        }
        // aimFlag is reset only on a real rise, not when the same phase is set again.
        if (phase > Game.combatPhase) {
            Game.aimFlag = 0;
        }
        // phase indexes six-entry arrays, so it must lie in 0 to 5. The counters of the entered
        // phase are cleared even when the phase stays the same.
        SCRIPT_ARGS[phase] = byteBuffer[phase] = 0;

        Game.combatPhase = phase;

        idleTicks3 = 0;
    }

    /** Lowers the alert level once no flagged actor has been visible for long enough */
    private static void updateAlert () {
        if (Game.finished) {
            Game.combatPhase = 0;
            return;
        }
        idleTicks3 = idleTicks3 + Engine.frameTicks;
        // The warning is raised once and cleared only when the alert actually drops.
        if (idleTicks3 > 25000 && !Game.timeoutWarned) {
            Game.timeoutWarned = true;
        }
        // Combat mode is on for phases 4 and 5.
        if (Game.combatPhase <= 3) {
            Game.inCombatMode = false;
        } else {
            Game.inCombatMode = true;
        }
        // While a flag-32 actor is visible, combat mode stays on and the timer is held near 30000,
        // so the alert cannot drop. lowerAlert resets the timer, so each further drop waits
        // another 30000.
        for (Actor ac = firstActor; ac != null; ac = ac.nextActor) {
            if ((ac.flags & 32) == 32 && Game.isVisibleUnit(ac)) {
                if (idleTicks3 >= 30000) {
                    idleTicks3 -= Engine.frameTicks;
                }
                Game.inCombatMode = true;
                return;
            }
        }
        if (idleTicks3 < 30000) {
            return;
        }
        Game.timeoutWarned = false;
        lowerAlert(false);
    }

    /** Records a hit and raises the alert level when a threshold is reached */
    private static void recordHit (boolean special) {
        byteBuffer[Game.combatPhase]++;
        damageTaken++;

        if (special) {
            SCRIPT_ARGS[Game.combatPhase]++;
            buttonState++;
        }
        int oldPhase = Game.combatPhase;

        // Total hits raise the phase at 4, 8, 13, 19 and 25; setCombatPhase ignores lower values,
        // so these can only raise it. Only one rule acts per hit: a rise from the totals skips the
        // special-hit rule and the per-phase rule below.
        if (damageTaken >= 25) {
            setCombatPhase(5);
        } else
            if (damageTaken >= 10 + 9) {
            setCombatPhase(4);
        } else
            if (damageTaken >= 5 + 8) {
            setCombatPhase(3);
        } else
            if (damageTaken >= 8) {
            setCombatPhase(2);
        } else
            if (damageTaken >= 4) {
            setCombatPhase(1);
        }
        if (oldPhase != Game.combatPhase) {
            return;
        }

        if (buttonState >= 10) {
            setCombatPhase(5);
        } else
            if (buttonState >= 7) {
            setCombatPhase(4);
        } else
            if (buttonState >= 5) {
            setCombatPhase(3);
        } else
            if (buttonState >= 3) {
            setCombatPhase(2);
        } else
            if (buttonState >= 1) {
            setCombatPhase(1);
        }

        if (oldPhase != Game.combatPhase) {
            return;
        }

        // Without a total-based rise, hits counted inside the current phase move it up: 5 in phase
        // 1, 6 in phase 2, 7 in phase 3, 8 in phase 4. The counter of the new phase starts from
        // zero.
        if (Game.combatPhase == 1) {
            if (byteBuffer[Game.combatPhase] >= 5) {
                setCombatPhase(2);
                return;
            }
        }

        if (Game.combatPhase == 2) {
            if (byteBuffer[Game.combatPhase] >= 6) {
                setCombatPhase(3);
                return;
            }
        }

        if (Game.combatPhase == 3) {
            if (byteBuffer[Game.combatPhase] >= 7) {
                setCombatPhase(4);
                return;
            }
        }

        if (Game.combatPhase == 4) {
            if (byteBuffer[Game.combatPhase] >= 8) {
                setCombatPhase(5);
                return;
            }
        }
    }

    private boolean tryRetreat() {
        // At phase 0 nothing is done and false is returned.
        if (Game.combatPhase==0) return false;
        actOn((byte) 9, Game.player);
        return true;
    }


    /**
     * Finds the nearest live target within range on about the same layer.
     * With auto-aim active only marked actors are taken.
     */
    final Actor findNearestTarget(int maxRange) {
        int bestGap = maxRange;
        Actor found = null;
        int charged = 0;
        // Marked-only targeting applies only to the player, with one of the listed kinds selected
        // and auto-aim on. Kinds 9, 79 and 49 need no mode flag 2.
        if (Game.selectedSlot != -1) {
            if (Game.selectedKind == 4 || Game.selectedKind== 62 || Game.selectedKind == 13 || Game.selectedKind == 9 || Game.selectedKind == 59 || Game.selectedKind == 49 || Game.selectedKind == 41 || Game.selectedKind == 1 || Game.selectedKind == 79) {
                if ((Game.modeFlags & 2) == 2 || Game.selectedKind == 9 || Game.selectedKind == 79 || Game.selectedKind == 49) {
                    if (Game.autoAim) {
                        charged = 1;
                    }
                }
            }
        }
        if (this != Game.player) {
            charged = 0;
        }
        Actor ac = firstActor;
        for (; ac != null; ac = ac.nextActor) {
            // Only live actors in state 2 or 3, without flag 4 and less than two layers apart,
            // with line of sight, are considered.
            if (ac.state[0] == 2 || ac.state[0] == 3) {
                if ((ac.flags & 4) != 4) {
                    if (ac.stats[0] > 0) {
                        if (Engine.absValue(ac.layer - layer) < 2) {
                            if (checkLineOfSight(Engine.toTile(ac.posX), Engine.toTile(ac.posY))) {
                                int gap = approxMagnitude(ac.posX - posX, ac.posY - posY);
                                // With kind 61 selected, the focused unit wins as soon as it is in
                                // sight and within range.
                                if (Game.selectedKind == 61 && gap <= maxRange && ac == Game.focusedUnit) {
                                    return ac;
                                }
                                // A gap of 0 is skipped, and a gap equal to maxRange is never
                                // taken. On a tie, the actor earlier in the list wins.
                                if (gap > 0 && gap < bestGap) {
                                    if (charged == 0 || (ac.flags & 16384) == 16384) {
                                        bestGap = gap;
                                        found = ac;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /** Picks a target in sight and starts filling the chase gauge */
    private void acquireTarget() {
        altTarget = findNearestTarget(sightRange);
        if (altTarget == null) {
            return;
        }
        // Input is cleared only when a target was found. A flag-32 target raises the alert from
        // phase 0 to 1.
        actionMode = 11;
        chaseAccum = 0;
        Engine.clearInput();
        if ((altTarget.flags & 32) == 32) {
            if (Game.combatPhase == 0) {
                raiseAlert();
            }
        }
    }

    /** Fills the chase gauge and calls onChaseComplete once it is full */
    private void accumulateChase() {
        if (altTarget.state[0] == 3) {
            // Boosted targets fill the gauge 1.5 times as fast; for example 40 frame ticks count
            // as 60.
            chaseAccum += Engine.toTile(chaseSpeed * Engine.frameTicks);
        } else if (altTarget.speedBoosted) {
            chaseAccum += Engine.toTile(barHeight * (Engine.frameTicks + Engine.frameTicks / 2));
        } else {
            chaseAccum += Engine.toTile(barHeight * Engine.frameTicks);
        }
        // The gauge is left full, so every later call also reaches it and calls onChaseComplete
        // again.
        if (chaseAccum >= Engine.randomUpTo(100)) {
            chaseAccum = Engine.randomUpTo(100);
            onChaseComplete();
        }
    }

}
