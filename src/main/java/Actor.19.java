final class Actor {

    public static final int[] defaultStats = {34, 96, 0, 0, 3};

    public int posX, posY;             // fixed-point position
    public int speed = 0;
    int offsetX = 0;
    int offsetY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int counter = 0;
    public static Actor[] actors;
    Actor nextActor;
    static Actor firstActor;
    static Actor selected = null;
    public int layer;
    public Sprite sprite;
    public Actor target2;
    public int attackCooldown2;
    public int[] heights;

    public int score;
    public int ammo;
    public int blockCount;
    static int[] scoreTable = new int[8];
    public static int[] boxH = new int[3];

    public static final int[] candidateX = new int[4];
    public static final int[] candidateY = new int[4];

    public Actor blockedBy;
    public static Actor marked = null;
    boolean blocked;
    boolean blocked2;

    public int targetX;
    public int targetY;

    public static int actionMode = 0;
    public int animFrame;
    public int attackKind;
    public int aggroTimer;
    int aimX;
    public int health;
    public Actor target;
    public int shakeAmpX;
    public int pursuitTicks;
    int attackTimer2;
    int boundLeft;
    int aimY;
    int boundRight;
    int boundBottom;
    int lastDistance;
    int adjust;
    int alertTimer;
    int attackSteps = 8;

    int bodyType;
    int lastTileX;
    int lastTileY;
    int menuScroll;
    int moveDx;
    int cooldownCount;
    int fadeMax;
    int waitCounter;
    public static int maxSpeed = 342;
    public int spawnX;
    public int spawnY;
    public static int CHASE_RANGE = 400;
    int cooldown2;
    int aggroRange;
    Actor leader;
    int chargeTimer;
    int pathCol;
    int blinkTimer2;
    int idleTicks2;
    int chainIndex;
    static Actor chainHead;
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
    static int bestDistance;            // distance to the nearest walker found

    int hudX;
    int pending;
    static final int attackRange2 = MathUtil.toFixed(420);
    static int SCREEN_Y = MathUtil.toFixed(380);
    static int SCREEN_WIDTH = MathUtil.toFixed(340);
    static int SCREEN_HEIGHT = MathUtil.toFixed(180);
    static int flankRange = MathUtil.toFixed(40);
    static final int layoutG = MathUtil.toFixed(100);
    public byte aiState;
    public byte aiMode;
    public static byte[] SCRIPT_ARGS = new byte[6];

    public static byte[] sharedBuffer;
    static Sprite cachedAnimC;

    // advances the traced line by one step; false once all steps are done
    private static boolean stepAnimation() {
        // Pre-decrement: a trace started with framesLeft = N yields N - 1 steps, and one started
        // with framesLeft <= 1 yields none, so the caller's loop treats that line as clear.
        if (--framesLeft < 1) return false;
        // angleValue is an error term. Once it is non-negative it is reduced by ammoBank and
        // linePos takes the extra chaseRange2 step. Every step then adds accel to the error and
        // fleeThreshold to the position.
        if (angleValue > -1) {
            angleValue -= ammoBank;
            linePos += chaseRange2;
        }
        angleValue += accel;
        linePos += fleeThreshold;
        return true;
    }

    private static int getCurrentValue() {
        return linePos;
    }

    private void assignTarget(Actor target, int newState, int chain) {
        // An actor already in a chain keeps its current target.
        if (chainIndex > 0) return;
        if ((flags & 0x20) == 32) chain = 1;
        setState2(newState);
        this.target = target;
        // -1 means no path table is held. The bounds check in engage relies on this.
        chargeTimer = -1;
        this.chainIndex = chain;
    }

    private void resetPath() {
        chainIndex = 0;
        // -1 means no retry direction is pending; see approachTile.
        aggroRange = -1;
    }

    private void setPathPosition(int tileType, int index) {
        this.chargeTimer = tileType;
        this.pathCol = index;
    }

    /**
     * Switch to a new behavior state, keeping the previous one in state[7]
     * and clearing the per-state counters.
     */
    private void setState2(int newState) {
        // Re-entering the current state is a no-op. state[7] thus keeps the real previous state,
        // which followLeader returns to, and the per-state counters are not reset every tick.
        if (state[6] == newState) return;
        state[7] = state[6];
        state[6] = (byte) newState;
        actionRange = 0;
        speedDivisor = 0;
        chainLen = 0;
        chainWidth = 0;
    }

    // === Path/navigation helpers ===

    /**
     * Pick the nearest free path entry of the current tile whose direction leads
     * toward the target, and store it as the path position.
     */
    private boolean findNearestTile() {

        if (Game.pathTables == null) return false;

        // Tile size in pixels is the layer size divided by the grid. posX and posY are fixed
        // point, so they are converted before dividing.
        int tileW = TileMap.pixelWidth(0) / TileMap.columns;
        int tileH = TileMap.pixelHeight(0) / TileMap.rows;
        int tileCol = MathUtil.fromFixed(posX) / tileW;
        int tileRow = MathUtil.fromFixed(posY) / tileH;
        int tileIndex = tileCol + tileRow * TileMap.columns;
        // Only the low 5 bits index pathTables, so tileType is 0-31.
        int tileType = (int)(TileMap.tiles[tileIndex]) & 0x1F;


        short[] tableRow;
        if ((tableRow = Game.pathTables[tileType]) == null) return false;

        int bestIndex = -1, bestCost = 0;
        int baseX = tileCol * tileW;
        int baseY = tileRow * tileH;

        // search path data entries in groups of 5:
        // [offsetX, offsetY, taken flag, direction, alternate direction]
        int k = 0;
        while (k < tableRow.length) {
            // While an entry is held (attackKind != -1), that same entry is skipped so a different
            // one is chosen.
            if (attackKind != -1 && tileType == chargeTimer && k == pathCol) {
                k += 5; continue;
            }
            int entryStart = k;
            short offX = tableRow[k++], offY = tableRow[k++];
            short skipFlag = tableRow[k++];
            // The trailing k++ skips the alternate direction, keeping k on 5-short boundaries.
            short dirCode = tableRow[k++]; k++;

            // A positive taken flag means the entry is in use. handleRecruit sets it to 1, and
            // leaving the entry sets it back to 0.
            if (skipFlag > 0) continue;
            int cx = offX + baseX, cy = offY + baseY;
            int cost;

            if (!canMoveTowards(dirCode, MathUtil.toFixed(cx), MathUtil.toFixed(cy),
                    target.posX, target.posY))
                continue;

            // cost is in pixels. Entries 400 or more away are ignored.
            if ((cost = approxMagnitude(cx - MathUtil.fromFixed(posX), cy - MathUtil.fromFixed(posY))) >= 400) continue;

            // With an entry already held, candidates nearer to the target than the actor itself
            // are dropped.
            if (attackKind != -1) {
                int currentCost, newCost;
                currentCost = approxMagnitude(target.posX - posX, target.posY - posY);
                if ((newCost = approxMagnitude(target.posX - MathUtil.toFixed(cx), target.posY - MathUtil.toFixed(cy))) < currentCost)
                    continue;
            }

            // Strict less-than keeps the earliest entry on ties.
            if (bestIndex != -1 && cost >= bestCost) continue;

            bestIndex = entryStart;
            bestCost = cost;
            // blinkTimer2 and idleTicks2 hold the entry in pixels, not fixed point.
            blinkTimer2 = cx;
            idleTicks2 = cy;
        }

        if (bestIndex == -1) return false;
        setPathPosition(tileType, bestIndex);
        return true;
    }

    /**
     * Get direction from this actor to target position (0-15 range).
     * Converts the delta to a direction using quantizeDirection.
     */
    final int getDirectionTo(int tx, int ty) {
        return directionBetween(posX, posY, tx, ty);
    }

    /**
     * Static direction calculation between two fixed-point positions.
     */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        // & 0xF keeps 16 directions. Callers take (d >> 2) & 3 for four, so 9 becomes 2.
        return quantizeDirection(x2 - x1, y2 - y1) & 0xF;
    }

    // === Movement helpers ===

    /**
     * Set target position and start moving.
     */
    private void moveTo2(int tx, int ty) {
        this.targetX = tx;
        this.targetY = ty;
        this.speed = Game.phaseTicks;
        if (offsetX == 0 && offsetY == 0)
            updateVelocity();
        steerToward();
        setAnimFrame(this, 167, state[1], 1);
    }

    /**
     * Check if moving in a direction from position (x,y) would step away from target.
     * Returns true if the movement is valid (toward target or neutral).
     */
    private static boolean canMoveTowards(int dir, int x, int y, int tx, int ty) {
        // Direction codes: 0 = +x, 1 = -y, 2 = -x, 3 = +y, as in followPath2.
        int stepX, stepY;
        if (dir == 2 || dir == 0) { // horizontal direction
            stepY = 0;
            stepX = (dir == 2) ? -1 : 1;
        } else { // vertical direction
            stepX = 0;
            stepY = (dir == 1) ? -1 : 1;
        }

        int dx = tx - x;
        int dy = ty - y;
        // A zero delta counts as positive, so a negative step is rejected when the target is level
        // on that axis.
        int sdx = dx < 0 ? -1 : 1;
        int sdy = dy < 0 ? -1 : 1;

        if (sdx == -stepX || sdy == -stepY) return false;
        // A step along an axis where the target is under 10 pixels away is rejected. For example,
        // code 2 fails with the target 5 pixels to the left and passes at 50.
        if (MathUtil.abs(MathUtil.fromFixed(dx)) < 10 && sdx == stepX) return false;
        if (MathUtil.abs(MathUtil.fromFixed(dy)) < 10 && sdy == stepY) return false;
        return true;
    }

    // === Line-of-sight and path checking ===

    /**
     * Check if path to target has no blocking tiles.
     */
    private boolean canReachTarget() {
        return checkPath(
                MathUtil.fromFixed(target.posX),
                MathUtil.fromFixed(target.posY)
        );
    }

    /**
     * Core path check: trace line from actor to (tx, ty) checking for blocking tiles.
     * Blocked where a tile rises more than the allowed levels above the actor's layer
     * while staying below the height limit.
     */
    private boolean checkPath(int tx, int ty) {
        int span = TileMap.layerInfo[0][2] * TileMap.columns;
        // The trace starts 32 pixels above the actor's position. Both ends are shifted with the
        // same span.
        initLine(TileMap.shiftX(MathUtil.fromFixed(posX), span),
                TileMap.shiftY(0, MathUtil.fromFixed(posY) - 32),
                TileMap.shiftX(tx, span),
                TileMap.shiftY(0, ty), span);

        int maxHeightDelta = 2;
        int maxHeight = 15;

        // target with attack kind 0: stricter limits, trace shifted by its direction
        if (target != null && target.attackKind == 0 && (flags & 0x18) != 24) {
            maxHeightDelta = 1;
            maxHeight = 16;

            // The end point moves 16 pixels only when the actor is on that side of the target. For
            // case 0, the actor must be to its right.
            switch (target.baseY2) {
                case 0: if (posX > target.posX)
                    initLine(TileMap.shiftX(MathUtil.fromFixed(posX), span),
                            TileMap.shiftY(0, MathUtil.fromFixed(posY) - 32),
                            TileMap.shiftX(tx + 16, span),
                            TileMap.shiftY(0, ty), span);
                    break;
                case 1: if (posY < target.posY)
                    initLine(TileMap.shiftX(MathUtil.fromFixed(posX), span),
                            TileMap.shiftY(0, MathUtil.fromFixed(posY) - 32),
                            TileMap.shiftX(tx, span),
                            TileMap.shiftY(0, ty - 16), span);
                    break;
                case 2: if (posX < target.posX)
                    initLine(TileMap.shiftX(MathUtil.fromFixed(posX), span),
                            TileMap.shiftY(0, MathUtil.fromFixed(posY) - 32),
                            TileMap.shiftX(tx - 16, span),
                            TileMap.shiftY(0, ty), span);
                    break;
                case 3: if (posY > target.posY)
                    initLine(TileMap.shiftX(MathUtil.fromFixed(posX), span),
                            TileMap.shiftY(0, MathUtil.fromFixed(posY) - 32),
                            TileMap.shiftX(tx, span),
                            TileMap.shiftY(0, ty + 16), span);
                    break;
            }
        }

        while (stepAnimation()) {
            // The 0xFFFFFF1F mask clears bits 5-7, so flag bits such as 0x40 never count as
            // height.
            int cell = Game.sampleTile(0, getCurrentValue()) & 0xFFFFFF1F;
            // Only a cell more than maxHeightDelta above the actor's layer and below maxHeight
            // blocks. With layer 3 and the default limits, a cell of 6 blocks, 5 does not, and 15
            // never does.
            if (cell - layer > maxHeightDelta && cell < maxHeight) return false;
        }
        return true;
    }

    /**
     * Line of sight check to a tile position.
     * Returns false if a tile without bit 0x40 rises too far above the actor (up to height 15).
     */
    private boolean checkLineOfSight(int tx, int ty) {
        int span = TileMap.layerInfo[0][2] * TileMap.columns;
        initLine(TileMap.shiftX(MathUtil.fromFixed(posX), span),
                TileMap.shiftY(0, MathUtil.fromFixed(posY)),
                TileMap.shiftX(tx, span),
                TileMap.shiftY(0, ty), span);

        int maxHeightDelta = 2;
        // Flag 0x20 tightens the limit only while turnIndex is at most 3.
        if ((flags & 0x20) == 32 && Game.turnIndex <= 3)
            maxHeightDelta = 1;

        while (stepAnimation()) {
            int cellHeight = Game.sampleTile(0, getCurrentValue()) & 0xFFFFFF1F;
            boolean notBlocking = (Game.sampleTile(0, getCurrentValue()) & 0x40) == 0;
            // Cells with bit 0x40 never block here, whatever their height. Height 15 still counts
            // as blocking, unlike checkPath's limit.
            if (cellHeight - layer > maxHeightDelta && cellHeight <= 15 && notBlocking) return false;
        }
        return true;
    }

    /**
     * Check if this actor has line of sight to the given actor.
     * Uses the same ray-casting as checkPath but returns true if no blocking tiles.
     */
    private boolean hasSightOf(Actor unit) {
        int span = TileMap.layerInfo[0][2] * TileMap.columns;
        if (unit == null) return false;

        int unitX = MathUtil.fromFixed(unit.posX);
        // Aims 16 pixels above the unit. Here a cell equal to maxHeight still blocks, unlike in
        // checkPath.
        int unitY = MathUtil.fromFixed(unit.posY) - 16;
        initLine(
                TileMap.shiftX(MathUtil.fromFixed(posX), span),
                TileMap.shiftY(0, MathUtil.fromFixed(posY) - 32),
                TileMap.shiftX(unitX, span),
                TileMap.shiftY(0, unitY), span);

        int maxHeightDelta = 2;
        int maxHeight = 15;
        if (target != null && target == Game.player &&
                target.attackKind == 0 && (flags & 0x18) != 24) {
            maxHeightDelta = 1;
            maxHeight = 16;
        }

        while (stepAnimation()) {
            int cell = Game.sampleTile(0, getCurrentValue()) & 0xFFFFFF1F;
            if (cell - layer > maxHeightDelta && cell <= maxHeight)
                return false;
        }
        return true;
    }

    // === Path-following movement ===

    /**
     * Follow pre-calculated waypoint path from tile path data.
     * Uses the path step at pathCol+3 as movement direction.
     */
    private void followPath2() {
        target = target2 = target;

        short[] ss = Game.pathTables[chargeTimer];
        state[1] = (byte) ss[pathCol + 3];
        updateVelocity();
        this.attackCooldown2 = 0;

        int dx = 0, dy = 0;
        switch (state[1]) {
            case 0: dx = 1; break;
            case 1: dy = -1; break;
            case 2: dx = -1; break;
            case 3: dy = 1; break;
        }
        // Moving down (code 3) first shifts the actor 16 pixels down before stepping.
        if (state[1] == 3) posY += MathUtil.toFixed(16);

        tryStepFrom(TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY)), dx, dy);
        setDirection(dx, dy);
        // The animation uses the opposite of the path direction: (d + 2) & 3 maps 0 to 2 and 1 to
        // 3.
        setAnimFrame(this, animFrame, (byte) ((state[1] + 2) & 3), 1);
    }

    /**
     * Leave the current path entry: clears the attack kind, steps 16 pixels
     * off the entry and frees it.
     */
    private void clearPathStep() {

        attackKind = -1;
        short code; int dx, dy;
        // This mapping is the reverse of canMoveTowards (code 2 gives +x, code 1 gives +y), so the
        // actor backs 16 pixels off against the entry's direction.
        if ((code = Game.pathTables[chargeTimer][pathCol + 3]) == 2 || code == 0) {
            dy = 0;dx = code == 2 ? 1 : -1;
        } else {
            dx = 0;dy = code == 1 ? 1 : -1;
        }

        posX += MathUtil.toFixed(16 * dx);
        posY += MathUtil.toFixed(16 * dy);
        // Clearing the taken flag lets findNearestTile offer the entry again.
        Game.pathTables[chargeTimer][pathCol + 2] = 0;
    }

    // === Enemy targeting ===

    /**
     * Search for the nearest enemy of a specific type in the entity list.
     * Searches entities with state[0]==7 and state[8] in [typeLow, typeHigh).
     */
    private Actor findClosestWalker(int lo, int hi) {
        Actor found = null;
        for (Actor walker = firstActor; walker != null; walker = walker.nextActor) {
            if (walker.state[0] != 7) continue;
            if (walker.state[8] < lo || walker.state[8] >= hi) continue;
            int dist = approxMagnitude(walker.posX - posX, walker.posY - posY);
            // bestDistance is static and shared. The first match is always taken, so its old value
            // does not matter, but afterwards it holds this search's result.
            if (found == null || dist < bestDistance) {
                bestDistance = dist;
                found = walker;
            }
        }
        return found;
    }

    // === State transitions ===

    /**
     * Stop moving and reset the animation.
     */
    private void stopMoving2() {
        setAnimFrame(this, 0, state[1], -1);
        speed = 0;
        updateVelocity();
    }

    private void followLeader() {
        // Return to the stored previous state once the leader is in state 6 or 3, or is the
        // player.
        if (leader.state[0] == 6 || leader.state[0] == 3 || leader == Game.player)
            setState2(state[7]);
        else {
            moveTo2(leader.posX, leader.posY);
            // With flag 0x200000, reaching the leader puts it in state 3 and gives it action 9
            // against this actor's target.
            if ((flags & 0x200000) == 2097152 && blockedBy == leader) {
                setAction((byte) 2, leader);
                leader.state[0] = 3;
                leader.setAction((byte) 9, target);
            }
        }
    }

    // === Main AI run function ===

/**
 * Main AI dispatch: runs the behavior for the current state in state[6].
 */
private void runBehavior() {

    // flagged actors always target the player
    if (Game.mode >= 0 && (flags & 0x800) == 2048) {
        target = Game.player;
    }
        // States outside 26-41 do nothing here.
        switch (state[6]) {
            case 26: approachPlayer(); break;
            case 27: chaseTarget2(); break;
            case 28: searchLastSeen(); break;
            case 29: flankTarget(); break;
            case 30: returnToPath(); break;
            case 31: approachTile(); break;
            case 32: handleRecruit(); break;
            case 33: seekTarget(); break;
            case 34: approachFocus(); break;
            case 35: resumeFollow(); break;
            case 36: checkChaseRange(); break;
            case 37: engage(); break;
            case 38: wander2(); break;
            case 39: followLeader(); break;
            case 40: decideAction(); break;
            case 41: wander(); break;
        }

}

    // --- State behavior methods ---

    private void approachPlayer() {
        int dist;
        if ((dist = approxMagnitude(Game.player.posX - posX, Game.player.posY - posY)) >= attackRange2)
            return;
        else {
            target = target;
            setState2(27);
        }
    }

    private void retryChase() {
         wander2();
    }

    private void chaseTarget2() {
        int dist;
        // SCREEN_Y is toFixed(380), compared directly with a fixed-point distance.
        if ((dist = approxMagnitude(target.posX - posX, target.posY - posY)) < SCREEN_Y) {
            if (state[3] == 0) {
                // hudX and pending keep the target's last position in fixed point for states 40
                // and 28.
                this.hudX = target.posX;
                this.pending = target.posY;
                setState2(40);
            } else
               wander2();
        } else
            moveTo2(target.posX, target.posY);
    }

    private void searchLastSeen() {
        int dist = approxMagnitude(hudX - posX, pending - posY);

        // extra arrival slack from the stats once blockCount reaches 2
        int slack = 0;
        // For example, stats[0] = 40 and stats[1] = 100 give 60% of flankRange. Equal stats give
        // no slack.
        if (blockCount >= 2) slack = (stats[1] - stats[0]) * flankRange / (stats[1]);

        // A negative aggroTimer is set by wander2 right after a waypoint is chosen, so the first
        // tick only starts moving to it.
        if (aggroTimer < 0) {
            aggroTimer = 0;
            moveTo2(hudX, pending);
            return;
        }

        chooseWaypoint();
        moveTo2(hudX, pending);
        // Arrival means being within a quarter of the search radius plus slack.
        if (dist < (getSearchRadius() / 4) + slack) {
            stopMoving2();
            aggroTimer = 0;
            wander2();
        }
    }

    private void flankTarget() {
        this.speed = 0;
        this.updateVelocity();
        if (attackKind == -1) {
            state[1] = (byte) ((getDirectionTo(target.posX, target.posY) >> 2) & 3);
            takeTurn(false);
            wander2();
            return;
        }
        state[1] = (byte) ((getDirectionTo(target.posX, target.posY) >> 2) & 3);
        takeTurn(false);
        engage();
        if (!(canReachTarget() || findNearestTile()))
            setState2(38);
    }

    private void returnToPath() {
        if (canReachTarget()) {
            chainHead = null;
            wander2();
        }
        // Keeps walking to the entry while an offset is pending or before moving starts. Zero
        // offsets with non-zero speed fall through to state 38.
        if (this.offsetX != 0 || this.offsetY != 0 || this.speed == 0) {
            moveTo2(blinkTimer2, idleTicks2);
            return;
        }
        setState2(38);
    }

    private void handleRecruit() {
        if ((flags & 0x200000) != 0) {
            // Marks the entry taken so other actors' findNearestTile skips it.
            Game.pathTables[chargeTimer][pathCol + 2] = 1;
            stopMoving2();
            followPath2();
            if (chainIndex != 1) {
                int dist;
                // The target is dropped when beyond attackRange2 or in state 6. With chainIndex 1
                // the actor engages instead.
                if ((dist = approxMagnitude(target.posX - posX, target.posY - posY)) > attackRange2 || target.state[0] == 6) {
                    setAction((byte) 0, null);
                    resetPath();
                }
            } else
                engage();
        }
    }

    /*
     * Walk to the chosen path entry; on arrival snap onto it and switch to state 32,
     * when stuck pick another direction from the entry.
     */
    private void approachTile() {
        int dist;
        // The entry is in pixels, so the position is converted first. Within 16 pixels the actor
        // snaps exactly onto it.
        if ((dist = approxMagnitude(blinkTimer2 - MathUtil.fromFixed(posX), idleTicks2 - MathUtil.fromFixed(posY))) <= 16) {
            // arrived at the tile target
            aggroRange = -1;
            posX = MathUtil.toFixed(blinkTimer2);
            posY = MathUtil.toFixed(idleTicks2);
            state[1] = (byte) Game.pathTables[chargeTimer][pathCol + 3];
            updateVelocity();
            refreshSprite();
            setState2(32);
            return;
        } else if (offsetX == 0 && offsetY == 0 && speed != 0) {
            // stuck while moving: pick a new direction from the path entry
            aggroRange = state[1];
            short[] ss;
            short cur = (ss = Game.pathTables[chargeTimer])[pathCol + 3];
            short next = ss[pathCol + 4];

            // Moving vertically onto a vertical entry, or horizontally onto a horizontal one,
            // takes the alternate direction. Otherwise the actor turns opposite the entry's
            // direction.
            if (state[1] == 1 || state[1] == 3) {
                if (cur == 1 || cur == 3) {
                    state[1] = (byte) next;
                } else {
                    state[1] = (byte) ((cur + 2) & 3);
                }
            } else if (cur == 2 || cur == 0) {
                state[1] = (byte) next;
            } else {
                state[1] = (byte) ((cur + 2) & 3);
            }
            if (!findNearestTile()) {
                setState2(38);
                return;
            }
        } else {
            if (aggroRange == -1) {
                // set target then continue moving
               moveTo2(MathUtil.toFixed(blinkTimer2), MathUtil.toFixed(idleTicks2));
                return;
            }
            // The stored direction is retried each tick until a step succeeds.
            if (tryStep(aggroRange)) {
                state[1] = (byte) aggroRange;
                aggroRange = -1;
            }

        }
        setAnimFrame(this, 166, state[1], -1);
        speed = Game.phaseTicks;
        updateVelocity();

    }

    private void wander2() {
        // With no target, the behavior ends with action 0.
        if (target == null) {
            setAction((byte) 0, null);
            return;
        }
        byte prev = state[6];
        setState2(29);

        // After aggroTimer reaches 200 + 100 × blockCount, there is a random chance to switch to
        // searching (state 28). Setting aggroTimer to -1 tells searchLastSeen a fresh waypoint was
        // chosen.
        if (aggroTimer >= 200 + 100 * blockCount && MathUtil.randomRange(0, 100) <= 80) {
            chooseWaypoint();
            setState2(28);
            cooldown2 = 2000;
            aggroTimer = -1;
            return;
        }
        if (prev == 29 && prev != state[6]) aggroTimer = 0;
    }

    private void engage() {
        // A player in state 2 stops pursuit.
        if (Game.player.state[0] == 2) {
            setState2(38);
            return;
        }
        if (attackKind != -1) {
            if (target != null) {
                int dist;
                if ((dist = approxMagnitude(target.posX - posX, target.posY - posY)) < layoutG)
                    setState2(33);
                else {
                    short[] ss;
                    // If the held entry's direction no longer leads toward the target, the entry
                    // is released and the actor backs off 16 pixels before retrying.
                    if (!canMoveTowards((ss = Game.pathTables[chargeTimer])[pathCol + 3], MathUtil.toFixed(blinkTimer2), MathUtil.toFixed(idleTicks2), target.posX, target.posY)) {
                        clearPathStep();
                        retryChase();
                    } else
                        setState2(29);
                }
            } else
                setAction((byte) 13, null);
            return;
        }
        // chargeTimer is -1 after assignTarget, and the bounds check keeps that from indexing
        // pathTables.
        if (chargeTimer >= 0 && chargeTimer < Game.pathTables.length)
            Game.pathTables[chargeTimer][pathCol + 2] = 0;
        if (!findNearestTile()) setState2(38);
        else setState2(31);
    }

    // search radius shrinks as blockCount rises, down to SCREEN_HEIGHT
    private int getSearchRadius() {
        if (blockCount > 4) return SCREEN_HEIGHT;
        // The radius falls linearly from SCREEN_WIDTH at blockCount 0 to SCREEN_HEIGHT at 4. In
        // pixels that is 340, 300, 260, 220, 180.
        return SCREEN_WIDTH - ((SCREEN_WIDTH - SCREEN_HEIGHT) * blockCount / 4);
    }

    private void chooseWaypoint() {
        int spread = 0;
        int radius = getSearchRadius();
        // (baseY2 + 2) & 3 is the side opposite the target's direction. The point lands radius/4
        // to radius/2 out on that axis and within ±radius/2 across it.
        if (target.state[0] == 1 && actionMode == 5 && target.attackKind != -1) {
            switch ((target.baseY2 + 2) & 3) {
                case 0: hudX = target.posX + MathUtil.randomRange(radius / 4, radius / 2);
                       pending = target.posY + MathUtil.randomRange(-radius / 2, radius / 2);
                    return;
                case 1: hudX = target.posX + MathUtil.randomRange(-radius / 2, radius / 2);
                       pending = target.posY - MathUtil.randomRange(radius / 4, radius / 2);
                    return;
                case 2: hudX = target.posX - MathUtil.randomRange(radius / 4, radius / 2);
                       pending = target.posY + + MathUtil.randomRange(-radius / 2, radius / 2);
                    return;
                case 3: hudX = target.posX + MathUtil.randomRange(-radius / 2, radius / 2);
                       pending = target.posY + MathUtil.randomRange(radius / 4, radius / 2);
                    return;
            }

        }
        // Otherwise the point lands on the actor's side of the target. The offset is radius/8 to
        // radius/4 or radius/6 to radius/3, depending on axis and side.
        if (target.posX - posX < 0) hudX = target.posX + MathUtil.randomRange(radius / 8, radius / 4);
        else hudX =  target.posX - MathUtil.randomRange(radius / 6, radius / 3);
        if (target.posY - posY < 0) pending = target.posY + MathUtil.randomRange(radius / 6, radius / 3);
        else pending = target.posY - MathUtil.randomRange(radius / 8, radius / 4);

        // If the tile there is more than 2 above the actor's layer, the target's own position is
        // used instead.
        if (MathUtil.abs(Game.sampleTile(0, TileMap.tileAt(0, MathUtil.fromFixed(hudX), MathUtil.fromFixed(pending))) & 0xFFFFFF1F) - layer > 2) {
            hudX = target.posX;
            pending = target.posY;
        }
    }

    private void decideAction() {
        if (Game.paused) return;
        if (target.state[0] == 2 || target.state[0] == 3) {
            setAction((byte) 7, target);
            return;
        }
        int dist;
        sprite.setMirror(0);
        // Beyond 30 pixels, the actor walks to a random point within ±15 pixels of the target
        // instead of attacking.
        if ((dist = approxMagnitude(target.posX - posX, target.posY - posY)) > MathUtil.toFixed(30)) {
            hudX =target.posX + MathUtil.randomRange(-MathUtil.toFixed(30) / 2, MathUtil.toFixed(30) / 2);
            pending = target.posY + MathUtil.randomRange(-MathUtil.toFixed(30) / 2, MathUtil.toFixed(30) / 2);
            moveTo2(hudX, pending);

            return;
    }
        // Mirror mode 2 is used when the actor is to the right of the target.
        if (posX > target.posX) sprite.setMirror(2);
        else sprite.setMirror(0);

        // Frame 133 repeats until the layers are within 1, then moves to 134. At the end of 134,
        // the hit lands only within 30 pixels, with a layer difference under 2 and a clear path.
        // After 135 the actor repositions.
        switch (getAnimFrame(this)) {

            case 133:
                if (sprite.isDone()) {
                    if (MathUtil.abs(target.layer - layer) <= 1) setAnimFrame(this, 134, state[1], 1);
                    else setAnimFrame(this, 133, state[1], 1);
                }
                break;
            case 134:
                if (sprite.isDone()) {
                    setAnimFrame(this, 135, state[1], 1);
                    if (dist <= MathUtil.toFixed(30) && MathUtil.abs(layer - target.layer) < 2) {
                        if (canReachTarget())
                            target.actOn(525, this);
                    }
                }
                break;
            case 135:
                if (sprite.isDone()) {
                    setAnimFrame(this, 0, state[1], 1);
                    hudX = target.posX + MathUtil.randomRange(-MathUtil.toFixed(30) / 2, MathUtil.toFixed(30) / 2);
                    pending = target.posY + MathUtil.randomRange(-MathUtil.toFixed(30) / 2, MathUtil.toFixed(30) / 2);
                    moveTo2(hudX, pending);
                }
                break;
            default:
                speed = 0;
                updateVelocity();
                setAnimFrame(this, 133, state[1], 1);
                break;
        }
        tryMove(this, true);

    }

    private void resetFlags() {
        aiState = (byte) 0;
        aiMode = (byte) 0;
        if (state[1] == 2) {
            sprite.setMirror(2);
        }
    }
}
