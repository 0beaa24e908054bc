final class Actor {
    public static final int[] defaultStats = { 34, 96, 0, 0, 3 };
    public static final int[] PERCENT_TABLE = new int[3];
    public static int[] ANGLE_TABLE = new int[3];
    public static int frameCounter = 0;
    public static int baseStepX = Engine.toFixed(26);
    public static Actor focusUnit = null;
    public static boolean attackLocked = false;
    public static short[][] speedTable;
    public static int NO_TARGET = -1;
    public static int NO_ANIMATION = -1;
    public static int pathLength;
    public static int CHASE_RANGE = 400;
    public static byte[] SCRIPT_ARGS = new byte[6];
    public boolean blockedAhead = false;

    private void think2() {
        // (flags & 0x800) == 2048 is the same test as the bit being set. States 7 and 9 are left
        // to their own cases below.
        if (blockedAhead && state[6] != 9 && state[6] != 7 && !(World.alertedIgnoreBlock && (flags & 0x800) == 2048)) {
            takeDamage(61439);
            updateVelocity();
            if (this.speed == 0) {
                canReachFocus();
            }
        }

        if (state[6] == 12)
            advancePath();
        else
            moveAndCollide();

        // Below 100 idle ticks only movement runs. The behaviour switch is skipped entirely.
        if (idleTicks < 100)
            return;

        // A blocked actor takes no decisions unless it is in state 7.
        if (!(blockedAhead && state[6] != 7))
        {
            if ((World.playerHidden || World.playerProtected) && target == World.player) {
                setAction((byte) 0, null);
            } else {
                switch (state[6]) {
                    case 7:
                        if (target == null) {
                            setAction((byte) 13, null);
                        } else {
                            if (this.speed == 0) {
                                this.speed = speedTable[this.level][4];
                                updateVelocity();
                                refreshSprite();
                            }
                            approachTarget();
                        }
                        break;
                    case 9:
                        if ((flags & 32) == 32 && World.alertLevel <= 0) {
                            setAction((byte) 13, null);
                        } else {
                            chaseTarget();
                        }
                        break;
                    case 11:
                        // Fires only on the frame in which actionTimer crosses 500 (it is >= 500
                        // now and was < 500 one frameTime ago), and then only on a roll of at
                        // least 95.
                        if ((flags & 0x800) == 0 && actionTimer >= 500 && (actionTimer - Engine.frameTime) < 500 && Engine.randomInt(0, 100) >= 95) {
                            this.speed = 2050;
                            updateVelocity();
                            setAction((byte) 13, null);
                        } else {
                            takeDamage(speed);
                        }
                        break;
                    case 12:
                        // Both axis offsets must be within two move steps and at least 500 idle
                        // ticks must have passed before the path counts as finished.
                        if (Engine.abs(offsetX) <= 2 * Engine.moveStep && Engine.abs(offsetY) <= 2 * Engine.moveStep && idleTicks >= 500) {
                            if (state[2] == -1) {
                                if (state[7] == 9 && target == null)
                                    target = World.player;

                                if (state[7] == 9 && target != null && target.state[0] == 2) {
                                    // The squared distance is compared, so 6400 means a range of
                                    // 80 units.
                                    if (distanceSqToUnit(target) < 6400) {
                                        actOn(2, target);
                                    } else {
                                        setAction(state[7], target);
                                    }
                                } else {
                                    setAction((byte) 13, null);
                                }
                            } else {
                                setAction(state[7], null);
                                if (state[7] == 9 || state[7] == 7) {
                                    actOn(2, target);
                                }
                            }
                        }
                        break;
                    case 13:
                        if ((flags & 0x200000) != 0) {
                            takeDamage(Engine.moveStep);
                            flags &= ~0x200000;
                        } else {
                            if (actionTimer > 125) {
                                computeFacing();
                                if (this.state[15] != this.state[1]) {
                                    if (this.state[3] > 0)
                                        turnClockwise(false, flags);
                                    else
                                        turnCounterClockwise(false, flags);
                                    alignSpeed(true);
                                } else {
                                    alignSpeed(false);
                                    faceTarget2();
                                }
                                actionTimer = 0;
                            }
                            // The squared distance is compared with stats[8] squared, which needs
                            // no square root. The actor only stops while state[1] is a multiple of
                            // 4.
                            if (distanceSqToPoint(targetX, targetY) < (Engine.fromFixed(stats[8]) * Engine.fromFixed(stats[8])) && (state[1] & 0x3) == 0)
                                setAction((byte) 0, null);
                        }
                        break;
                    case 17:
                        this.speed = 0;
                        updateVelocity();
                        refreshSprite();
                        if (World.alertLevel >= 3 && (flags & 0x20) != 0) {
                            if (World.alarmIndex >= 0) {
                                flags |= 0x800;

                            }
                            setAction((byte) 9, World.player);
                        }
                        break;
                    case 25:
                        if (hasReturned()) {
                            this.speed = 0;
                            updateVelocity();
                            restoreElevation();
                            this.state[0] = 3;
                            World.returnedCount += 1;
                            targetX = spawnX;
                            targetY = spawnY;
                            setAction((byte) 0, null);
                        } else {
                            this.speed = 2050;
                            updateVelocity();
                            if (this.state[15] == this.state[1])
                                faceTarget2();
                            else if (actionTimer > 250) {
                                computeFacing();
                                if (this.state[3] < 0)
                                    turnClockwise(false, flags);
                                else
                                    turnCounterClockwise(false, flags);
                                actionTimer = 0;
                            }
                        }
                        break;
                }

            }
        }
    }

    /**
     * forward passes the exact gap to 1000, so speed 1400 gives takeDamage(400) and 600 gives
     * heal(400). Otherwise speed is only ever raised, up to 2050, or 3300 when state[0] is 3, and
     * is never lowered.
     */
    private void alignSpeed(boolean forward) {
        if(forward) {
            if (this.speed > 1000) {
                takeDamage(this.speed - 1000);
            } else if (this.speed < 1000) {
                heal(1000 - this.speed);
            }
        } else {
            int limit = 2050;
            if (this.state[0] == 3)
                limit = 3300;


            if (this.speed < limit) {
                heal(limit - this.speed);
            }
        }
    }

    /**
     * Acts only when state[1] is a multiple of 4. For 0 and 8 only offsetY is corrected, and for 4
     * and 12 only offsetX. Inside alignTolerance the offset is zeroed so the actor does not jitter
     * around the line.
     */
    private void faceTarget2() {
        if ((this.state[1] & 0x3) != 0)
            return;

        int delta;
        if ((this.state[1] & 0x4) == 0) {
            if (Engine.abs(delta = targetY - this.posY) <= Physics.alignTolerance)
                offsetY = 0;
            else
                offsetY = Physics.alignStep * (delta < 0 ? -1 : 1);
            
        } else {
            if (Engine.abs(delta = targetX - this.posX) <= Physics.alignTolerance)
                offsetX = 0;
            else {
                offsetX = Physics.alignStep * (delta < 0 ? -1 : 1);
            }
        }
    }


    /**
     * Masking with b - 1 acts as a modulo only when b is a positive power of two; then the result
     * is always in 0..b-1. For a = 5, b = 8: (5 + 4) & 7 = 1.
     */
    private static int hashSlot(int a, int b) {
        return ((a + b / 2) & (b - 1));
    }

    // Sign of the cross product tells on which side of the segment the point lies.
    private static int orient(int x, int y, int dx, int dy, int px, int py) {
        // Both products are in fixed point and are scaled back separately before subtracting. Only
        // the sign of the result is used by callers.
        int ex = x + dx;
        int ey = y + dy;
        return Engine.fromFixed(((x - ex) * (py - ey))) - Engine.fromFixed(((y - ey) * (px - ex)));
    }

    /**
     * Builds a segment perpendicular to (dx, dy) through (x, y), from (x + dy, y - dx) to (x - dy,
     * y + dx). The sign of the result separates points on one side of that crossing line from
     * points on the other.
     */
    static int orientAt(int x, int y, int dx, int dy, int px, int py) {
        return orient(x + dy, y - dx, -(dy << 1), dx << 1, px, py);
    }

    /**
     * Returns -1 or 1 when the point lies outside a corridor around the line through (x1, y1)
     * along (dx, dy), and 0 when it lies inside. rot divides, so it must never be 0.
     */
    private static int sideOfLine(int x1, int y1, int dx, int dy, int rot, int px, int py, int radius) {
        // The perpendicular shift is (radius / 2) / rot applied to (-dy, dx). When dx, dy carry a
        // factor of rot, as the offsets passed from chaseTarget do, the corridor half-width stays
        // near radius / 2 whatever the speed.
        int sx = Engine.toFixed(radius >> 1) / rot;
        int ox = -Engine.fromFixed((dy * sx));
        int dyScaled = Engine.fromFixed((dx * sx));
        if (orient(x1 - ox, y1 - dyScaled, dx, dy, px, py) >= 0)
            return -1;

        if (orient(x1 + ox, y1 + dyScaled, dx, dy, px, py) < 0)
            return 1;

        return 0;

    }

    private void chaseTarget() {
        target = World.player;
        if (World.alertLevel == 0) {
            setAction((byte) 13, null);
            return;
        }

        int speed = this.speed;
        int offsetX = this.offsetX;
        int offsetY = this.offsetY;

        int multiplier = 0;

        // A stopped actor would pass rot = 0 to sideOfLine. A unit speed and offsets taken from
        // the current 16-step heading give it a direction to test against.
        if (this.speed == 0) {
            speed = Engine.toFixed(1);
            offsetX = Engine.toFixed(Engine.cos(256 - 16 * this.state[1])) / World.speedDivisor;
            offsetY = Engine.toFixed(Engine.sin(256 - 16 * this.state[1])) / World.speedDivisor;
        }

        // A state[17] of -1 reverses the probe direction, so every side test below runs against
        // the flipped heading.
        if (state[17] == -1) {
            offsetX = -offsetX;
            offsetY = -offsetY;
        }

        int distance = approxDistanceToUnit(target);
        // Stops when the target is not moving or time is frozen and distance / 10 <= 3600, that
        // is, distance up to 36009. It does not return, so steering below still runs this frame.
        if ((target.speed == 0 || (target.offsetX == 0 && target.offsetY == 0) || World.timeFrozen) && (distance / 10 <= 3600)) {
            this.speed = 0;
            updateVelocity();
            refreshSprite();
            if (blocked) {
                restoreElevation();
                state[0] = 3;
                blocked = false;
            }
        }

        int turnDelta;
        // Re-planning is throttled to once per 250 time units. Between re-plans, dispatchMove
        // reuses the multiplier stored last time.
        if (actionTimer > 250) {
            if (orientAt(posX, posY, offsetX, offsetY, target.posX, target.posY) <= 0) {
                // In this branch the aim point leads the target by 256 ticks of its velocity (<<
                // 8). The other branch leads by only 4 ticks (<< 2).
                targetX = target.posX + (target.offsetX << 8);
                targetY = target.posY + (target.offsetY << 8);
                if (state[17] != -1 && this.speed >= CHASE_RANGE) {
                    turnDelta = -sideOfLine(posX, posY, offsetX, offsetY, speed, targetX, targetY, Engine.toFixed(32));
                } else {
                    turnDelta = sideOfLine(posX, posY, offsetX, offsetY, speed, targetX, targetY, Engine.toFixed(32));

                }
                this.multiplier = -1;

            } else {
                targetX = target.posX + (target.offsetX << 2);
                targetY = target.posY + (target.offsetY << 2);
                turnDelta = -sideOfLine(this.posX, this.posY, offsetX, offsetY, speed, this.targetX, this.targetY, Engine.toFixed(32));
                this.multiplier = 1;
            }
            this.state[1] += turnDelta;
            // state[1] wraps to one of 16 headings. The heading angle is 256 - 16 * state[1], so
            // state[1] = 4 gives 192, the same mapping used for cos and sin above.
            this.state[1] &= 0xF;
            this.heading = Engine.toFixed(256 - this.state[1] * 16);
            this.actionTimer = 0;
        }
        dispatchMove(this.multiplier);
        updateVelocity();
        refreshSprite();
    }

    // Toggles the blink phase every 8000 time units.
    public static void tickBlink() {
        blinkTimer += Engine.frameTime;
        if (blinkTimer >= 8000) {
            blinkPhase = !blinkPhase;
            // The timer is reset rather than reduced, so any overshoot past 8000 is dropped.
            blinkTimer = 0;
        }
    }

    private static void drawSprite(Actor actor) {
        if (actor.state[0] != 5 || actor.animId != 5)
            return;

        Frame frame;
        int[] parts = (frame = World.frames[actor.kind]).partOffsets(actor.animFrame3);
        int offX = 0;
        int offY = 0;
        // Frames 3, 21 and 28 use the opposite phase, so the two frame groups alternate.
        boolean mirrored = blinkPhase;

        if (actor.animFrame3 == 3 || actor.animFrame3 == 21 || actor.animFrame3 == 28) {
            mirrored = !mirrored;
        }

        // The first four entries are skipped, and the rest are read as (x, y) pairs.
        for (int p = 4; p < parts.length; p += 2) {
            if (parts[p + 1] == 86) {
                parts[p + 1] = -170;
            }
            int px = Engine.fromFixed(actor.posX) + parts[p];
            int py = Engine.fromFixed(actor.posY) + parts[p + 1];

            // Flag bit 1 mirrors part offsets on X and flag bit 2 mirrors them on Y.
            if ((actor.flags & 1) == 1) {
                px = Engine.fromFixed(actor.posX) - parts[p];
            }

            if ((actor.flags & 2) == 2) {
                py = Engine.fromFixed(actor.posY) - parts[p + 1];
            }

            int ox = px - MapData.viewX(offX);
            int oy = py - MapData.viewY(offY);

            int layerIdx = 22;
            if (actor.animFrame3 == 3 || actor.animFrame3 == 21 || actor.animFrame3 == 28) {
                layerIdx = 25;
            }

            // In the visible phase the last 1000 units of the 8000-unit cycle use the next layer
            // up, and the rest use layer + 2.
            if (!mirrored) {
                if (blinkTimer > 7000)
                    layerIdx += 1;
                else
                    layerIdx += 2;
            }
            frame.drawPart(Engine.graphics, layerIdx, ox, oy, actor.flags);
        }
    }

    /**
     * state[2] is the script index, and -1 means no script. state[16] is the byte offset of the
     * current command, and -1 means not yet started. The offset moves on by the length of the
     * current opcode.
     */
    final void advanceFrame() {
        if (state[2] == -1)
            return;

        if (state[16] == -1) {
            state[16] = 0;
        } else {
            state[16] += World.commandLengths[World.scripts[state[2]][state[16] + 0]];
        }

        runScript();
    }

    final void runScript() {
        if (state[2] == -1)
            return;

        if (state[16] == -1) {
            state[16] = 0;
        }

        // Commands that set no destination leave -1 here.
        targetX = -1;
        targetY = -1;

        // Running past the end of the script halts all motion.
        if (state[16] >= World.scripts[state[2]].length) {
            this.speed = 0;
            this.offsetY = 0;
            this.offsetX = 0;
            return;
        }

        byte[] seq;
        byte arg = (seq = World.scripts[state[2]])[state[16] + 1];

        switch (seq[state[16] + 0]) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 20:
                byte p1;
                // When both bytes are negative they are negated cell and slot indices. Otherwise
                // they pick an object, and the actor aims at the object's centre.
                if ((p1 = seq[state[16] + 1 + 1]) < 0 && arg < 0) {
                    int tile = MapData.cellInfo[-p1] & 0x1F;

                    targetX = cellOriginX(tile, -arg) + Engine.toFixed(MapData.cellCenterX(-p1));
                    targetY = cellOriginY(tile, -arg) + Engine.toFixed(MapData.cellCenterY(-p1));

                    state[4] = (byte) -arg;
                    state[5] = (byte) tile;

                } else {
                    int tile = MapData.cellInfo[p1] & 0x1F;
                    // With no layer for that cell the command does nothing, and targetX and
                    // targetY stay -1.
                    if (World.layers[MapData.cellInfo[p1] & 0x1F] == null) {
                        return;
                    }
                    targetX = World.objectX(p1, arg) + Engine.toFixed(World.objectWidth(p1, arg) / 2);
                    targetY = World.objectY(p1, arg) + Engine.toFixed(World.objectHeight(p1, arg) / 2);

                    state[4] = arg;
                    state[5] = (byte) tile;
                }
                faceToward(targetX, targetY);
                if (seq[state[16] + 0] == 5) {
                    setAnimFrame(this, 167, state[1], -1);
                } else if (seq[state[16] + 0] == 3 || seq[state[16] + 0] == 4) {
                    setAnimFrame(this, 166, state[1], -1);
                } else if (seq[state[16] + 0] == 20) {
                    setAnimFrame(this, 166, (byte) ((state[1] + 2) & 0x3), -1);
                } else {
                    setAnimFrame(this, 1, state[1], -1);
                }

                break;
            case 8:// wait
                // The value is counted down by frameTime in actOnScript, so arg 3 waits 3000 time
                // units.
                this.cooldown2 = arg * 1000;
                this.idleTicks = 0;
                setHealth(0);
                break;
            case 12:
            case 15:
                this.target = World.findActor(4, arg);
                if (target == null) {
                    target = World.findActor(-1, arg);
                }
                setAction((byte) 9, this.target);
                break;
            case 16: {
                byte depth = seq[state[16] + 1 + 2];
                byte start = seq[state[16] + 1 + 1];
                setHealth(0);
                this.kind = 14 + arg;
                sprite.setFrames(World.frames[14 + arg]);
                // arg indexes defaultStats, so it must be 0..4. Example: arg 1, state[1] 2 and
                // start 5 give 5 + 96 * 2 = 197.
                int offset = start + defaultStats[arg] * state[1];
                sprite.setFrameIndex(0);
                sprite.playRange(offset, depth);
                break;
            }
            case 19:
                setAction(arg, World.player);
                canAttack = true;
                advanceFrame();
                if (arg == 9)
                    break;
                return;
            case 21:
                this.target = World.findActor(2, arg);
                if (target == null) {
                    target = World.findActor(-1, arg);
                }
                this.cooldown2 = 10000;
                break;
            default:
                break;
        }

    }

    /**
     * Commands are evaluated only after 200 idle ticks or once stopped. Until then the actor just
     * keeps moving.
     */
    private void actOnScript() {
        if (idleTicks >= 200 || speed == 0) {
            idleTicks = 0;

            int dist;
            if (state[6] == 7 || state[6] == 8) {
                dist = distanceSqToUnit(World.player);
                // dist > 0 ignores a coincident player. In state 7 the player must be within 80
                // units, in state 8 within 100, and either one drops the script.
                if (dist > 0 &&
                        ((state[6] == 7 && dist < 6400) || ((state[6] == 8) && dist < 10000))) {
                    state[2] = -1;
                    return;
                }
            }

            // This reads World.scripts[state[2]], so state[2] must name a script here.
            if (state[16] < World.scripts[state[2]].length) {
                byte[] seq;
                byte arg = (seq = World.scripts[state[2]])[state[16] + 1];

                switch (seq[state[16] + 0]) {
                    default:
                        break;
                    case 2:
                        state[1] = (byte) (arg / 4);
                        setAnimFrame(this, 0, state[1], -1);
                        advanceFrame();
                        return;
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 20:
                        moveAndCollide();

                        if (seq[state[16] + 0] == 5) {
                            setAnimFrame(this, 167, state[1], -1);
                            setHealth(World.runSpeed);

                        } else {
                            setAnimFrame(this, 166, state[1], -1);
                            setHealth((short) World.walkSpeed);
                        }

                        if (seq[state[16] + 0] == 7) {
                            flags |= 0x10000000;
                        }

                        if (seq[state[16] + 0] == 4) {
                            flags |= 0x10000;
                        }

                        if (isPastTarget()) {
                            this.flags &= ~0x10000000;
                            if (seq[state[16] + 0] == 20) {
                                state[1] = (byte) ((state[1] + 2) & 0x3);
                            }
                            setAnimFrame(this, 0, (byte) (state[1] % 4), -1);
                            advanceFrame();
                        }
                        break;
                    case 6:
                        this.state[1] = this.state[4];
                        this.target = null;
                        moveAndCollide();
                        break;
                    case 8:
                        cooldown2 -= Engine.frameTime;
                        if (cooldown2 <= 0) {
                            advanceFrame();
                            return;
                        }
                        break;
                    case 10:
                        // Jumps to command number arg by replaying advanceFrame from the start, so
                        // arg 2 lands on the third command. Each step also runs that command's
                        // setup in runScript.
                        state[16] = 0;
                        for (int n = 0; n < arg; ++n) {
                            advanceFrame();
                        }
                        break;
                    case 11:
                        if (World.scriptLooping && (flags & 0x800) != 0) {
                            World.raiseAlarm();
                            return;
                        } else {
                            release2();
                            advanceFrame();
                            return;
                        }
                    case 12:
                        if (this.target == null || this.target.stats[0] <= 0) {
                            setAction((byte) 0, World.player);
                            advanceFrame();
                            return;
                        }

                        trackTarget();
                        int d2;
                        // 2500 is 50 units squared. A distance of 0 is treated like a far target.
                        if ((d2 = distanceSqToUnit(this.target)) <= 0 || d2 >= 2500) {

                            if (speed > World.runSpeed) {
                                setAnimFrame(this, 167, state[1], -1);
                            } else {
                                heal(stats[6]);
                                setAnimFrame(this, 166, state[1], -1);
                            }
                            aggroTimer = 0;
                        } else {

                            if (this.speed >= 0) {
                                takeDamage(speed - 0);
                                this.takeTurn(false);
                            }
                        }
                        updateVelocity();
                        break;
                    case 13:
                        actOn(1, World.findActor(-1, arg));
                        advanceFrame();
                        break;
                    case 14: {
                        if (arg == 1) {
                            this.flags |= 0x40000000;
                            stats[0] = 1;
                            state[1] = 0;
                            setAnimFrame(this, 29, state[1], -1);
                        } else {
                            this.flags &= ~0x40000000;
                        }
                        advanceFrame();
                        break;
                    }
                    case 15:
                        if (target != null) target.actOn(7, null);
                        advanceFrame();
                        return;
                    case 16:
                        if (this.sprite.isFinished()) {
                            advanceFrame();
                        }
                        break;
                    case 17:
                        stopMoving();
                        if (!isAggro) advanceFrame();
                        break;
                    case 18:
                        updateSprite2();
                        if (!isMoving) {
                            advanceFrame();
                        }
                        break;
                    case 21:
                        if (this.cooldown2 > 0) {
                            cooldown2 -= Engine.frameTime;
                        }
                        if (cooldown2 <= 0) {
                            target = null;
                            this.speed = 0;
                            this.updateVelocity();
                            advanceFrame();
                            return;
                        } else {
                            if (this.target == null || this.target.state[0] == 6) {
                                target = null;
                                this.speed = 0;
                                this.updateVelocity();
                                advanceFrame();
                                return;
                            }
                            moveTo2(target.posX, target.posY);

                            dist = Engine.fromFixed(approxMagnitude((target.posX - this.posX), (target.posY - this.posY)));

                            // && binds tighter than ||. The command ends either when the actor is
                            // blocked by the target itself, or when it is within 48 units.
                            if (((flags & 0x200000) == 2097152) && blockedBy == target || dist <= 48) {
                                target = null;
                                this.speed = 0;
                                this.updateVelocity();
                                advanceFrame();
                            }
                        }
                        break;
                }

            } else {
                if (World.scriptLooping) {
                    // Shift binds looser than +, so this is state[1] >> 2. state[1] = 9 restarts
                    // script 2.
                    state[2] = (byte) (0 + (state[1]) >> 2);
                    state[16] = 0;
                    World.resetScript(this, -1);
                } else {
                    state[2] = -1;
                }
            }
            // (flags & 0x18) == 24 needs both bits set on the player.
            if (state[6] == 18 &&
                    (isTargetNear() || (
                            (World.player.state[3] != 2) &&
                                    (World.player.flags & 0x18) == 24 &&
                                    approxDistanceToUnit(World.player) <= World.sightRange))) {
                fireAttack();
            }
            idleTicks = 0;
        } else {
            moveAndCollide();
        }
    }

    /**
     * Every probe saves position and layer, runs resolveMove, then restores them. Only the
     * 0x200000 flag and the direction survive a probe.
     */
    private void steerToward() {
        int startY, startX, startH;
        startY = this.posY;
        startX = this.posX;
        startH = this.layer;
        int speed = 0;

        if (this.isSolid || (flags & 0x200000) == 2097152) {
            if ((flags & 0x200000) == 2097152) {
                // First re-tests the last detour direction. The loop then steps back by
                // attackPower, up to 4 quarter turns, while the probe stays blocked.
                this.state[1] += this.attackPower;
                this.state[1] &= 3;

                this.updateVelocity();
                this.computeBounds(this);
                this.resolveMove(false);

                this.posX = startX;
                this.posY = startY;
                this.layer = startH;
            }

            this.isSolid = false;

            for (int k = 0; k < 4 && (flags & 0x200000) == 2097152; ++k) {
                this.isSolid = true;
                this.state[1] -= this.attackPower;
                this.state[1] &= 3;

                this.updateVelocity();
                this.computeBounds(this);
                this.resolveMove(false);

                this.posX = startX;
                this.posY = startY;
                this.layer = startH;
            }

            // isSolid ends true whenever at least one turn was tried, and the last tried direction
            // is kept. It is false only when the first probe was clear.
            if (this.isSolid)
                return;
        }

        byte dir = this.state[1];
        int tempH = this.heading;
        int tempOffX = this.offsetX;
        int tempOffY = this.offsetY;

        this.heading = Engine.fromFixed(tileDistance(targetX - posX, targetY - posY));
        this.offsetX = Engine.cos(this.heading) * (this.speed / World.speedDivisor);
        this.offsetY = Engine.sin(this.heading) * (this.speed / World.speedDivisor);

        // Picks the dominant axis: 0 for +X, 2 for -X, 3 for +Y and 1 for -Y. A tie goes to the Y
        // branch.
        if (Engine.abs(offsetX) > Engine.abs(offsetY)) {
            if (offsetX > 0) {
                state[1] = (byte) 0;
            } else {
                state[1] = 2;
            }
        } else {
            if (offsetY > 0) {
                state[1] = 3;
            } else {
                state[1] = 1;
            }
        }
        this.resolveMove(false);
        posX = startX;
        posY = startY;
        this.layer = startH;

        // Still blocked when aimed straight at the target, so the previous heading and offsets are
        // restored.
        if ((flags & 0x200000) == 2097152) {
            heading = tempH;
            this.state[1] = dir;
            offsetX = tempOffX;
            offsetY = tempOffY;
            this.isSolid = true;
            return;
        }

        // A roll of 0 becomes -1 so the next detour never turns by 0.
        this.attackPower = Engine.randomInt(0, 2);
        if (attackPower == 0)
            this.attackPower = -1;
    }

    /**
     * Any exact tie in |dx| and |dy| goes to the Y test, and a player on the same spot gives dir
     * -1, which never matches. Facing the player sets target even when it is out of range.
     */
    private boolean isTargetNear() {
        if (hoverActor != null) {
            if (60 >= Engine.fromFixed(approxDistanceToUnit(hoverActor)) && hasSightOf(hoverActor)) {
                return true;
            }
        }

        int dy = World.player.posY - posY;
        int dx = World.player.posX - posX;
        int dir = -1;

        // Direction in which the player lies
        if (Engine.abs(dy) < Engine.abs(dx)) {
            if (dx < 0) {
                dir = 2;
            } else if (dx > 0) {
                dir = 0;
            }
        } else if (dy < 0) {
            dir = 1;
        } else if (dy > 0) {
            dir = 3;
        }

        if (dir == this.state[1]) {
            target = World.player;
            if (60 >= Engine.fromFixed(approxDistanceToUnit(World.player)) && hasSightOf(target)) {
                return true;
            }
        }

        return false;
    }

    /**
     * abilityId is used once. Afterwards the default action 9 applies again.
     */
    private void fireAttack() {
        state[2] = -1;
        canAttack = true;
        aggression = 100;
        if (abilityId != -1) {
            setAction((byte) abilityId, World.player);
        } else {
            setAction((byte) 9, World.player);
        }
        if (World.alarmIndex != -1 && World.alarmEnabled) {
            World.raiseAlarm();
        }
        abilityId = -1;
    }

    private void idleUpdate() {
        if (speed != 0) {
            moveAndCollide();
        }
        idleBehavior();
    }

    // Sets up the incremental line stepping state between two grid points.
    private static void initLine(int x0, int y0, int x1, int y1, int stride) {
        // Bresenham setup on a flat grid where a cell index is x + y * stride. fleeThreshold is
        // the major-axis step and chaseRange2 the minor-axis step, each ±1 or ±stride. A tie in
        // length goes to the Y-major branch.
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (Engine.abs(dx) > Engine.abs(dy)) {
            if (dx < 0) {
                ammoBank = -dx;
                fleeThreshold = -1;
            } else {
                ammoBank = dx;
                fleeThreshold = 1;
            }
            if (dy < 0) {
                accel = -dy;
                chaseRange2 = -stride;
            } else {
                accel = dy;
                chaseRange2 = stride;
            }
        } else {
            if (dy < 0) {
                ammoBank = -dy;
                fleeThreshold = -stride;
            } else {
                ammoBank = dy;
                fleeThreshold = stride;
            }
            if (dx < 0) {
                accel = -dx;
                chaseRange2 = -1;
            } else {
                accel = dx;
                chaseRange2 = 1;
            }
        }
        // Example: (0,0) to (4,1) with stride 10 gives accel 2, ammoBank 8, angleValue -2,
        // framesLeft 4, linePos 0, fleeThreshold 1 and chaseRange2 10.
        accel <<= 1;
        angleValue = accel - ammoBank;
        framesLeft = ammoBank;
        ammoBank <<= 1;
        linePos = x0 + y0 * stride;
    }

    int level = 3;
    int levelIndex = 0;
    boolean isSolid;
    public int multiplier = 0;
    int attackPower;

    public boolean attackPending;
    public int aggression;
    public int abilityId = -1;
    public boolean canAttack = false;

    public int targetX, targetY;
    int offsetX = 0, offsetY = 0;
    public int speed = 0;
    int flags = 0;
    int idleTicks = 0;
    int actionTimer = 0;
    int animFrame2;
    public int eatenCount;
    boolean isMoving = false;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int baseElevation;
    int heading = 0;
    public boolean isAggro;
    public int aggroTimer;
    int resetCount;


    public int hostilityTier, bonus;

    static boolean blinkPhase;
    static int blinkTimer;
    public int spawnY;
    int cooldown2;
    int actionPhase;
    public Actor target;
    boolean blocked;
    static int accel, ammoBank, fleeThreshold, chaseRange2, linePos, angleValue, framesLeft;
    Actor nextActor;
    Actor nextNode;
    Actor lastNode;
    static Actor current = null;
    public Actor blockedBy;
    static Actor hoverActor;
    public int spawnX;
    public int posX;
    public int posY, layer, animId;
    int zoneScale;
    public int kind, animFrame3;
    public Sprite sprite;
    public int attackCooldown2, level2;
    int[] bounds;
    static int[] rectBuf = new int[4];
    static int[] cellIndex = new int[9];
    static int visibleCount;
    int pathTarget, lastDistance, boxMode, pathStep;
    public int[] cornerX;
    static int[] spawnArgs = new int[3];

}
