final class Actor {

    public static final int[] DEFAULTS = {34, 96, 0, 0, 3};
    public int speed = 0;
    int offsetX = 0;
    int offsetY = 0;
    int flags = 0;
    /*
     * 1 - facing (0 right, 1 up, 2 left, 3 down)
     * 2 - goal cell
     * 4 - waypoint index
     * 5 - waypoint table
     * 6 - current action
     * 7 - previous action
     * 8 - drop type
     * 16 - path step
     */
    final byte[] state = new byte[19];
    /* 0 - health */
    final short[] stats = new short[10];
    int stateCounter = 0;
    public Actor target;
    static int[] rectBuf = new int[4];
    Actor nextActor;
    Actor prevActor;
    static Actor current = null;
    public int posX;
    public int posY;
    public int layer;
    int[] pathData;
    public Sprite sprite;
    public Actor target2;
    public short typeId;
    int[] cooldowns = new int[4];
    public static short[] stepTable;
    public static int combatPhase = 0;
    public static Actor focusUnit = null;
    static int[] spawnArgs = new int[3];
    static int[] armorCounts = new int[3];
    public static int globalCounter;
    public static boolean cursorBlocked = false;
    public static boolean attackLocked = false;
    public boolean attackPending;
    public boolean isSmall = false;
    public int baseHeight = -1;
    public int cooldown;
    public int burnTimer;
    public int aggression;
    public int abilityId = -1;
    int idleTimer;
    int idleTimer2;
    public boolean canAttack = false;
    public int attackMode = 0;
    public int targetX;
    public int targetY;
    int idleTicks = 0;
    int actionTimer = 0;
    int animFrame2;
    static Sprite defaultAnim = new Sprite();
    public int animDir;
    int moveTimer;
    int attackTimer;
    public int scoreValue;
    public int bonusValue = 0;
    int cooldown2;
    int chainIndex;
    static Actor chainHead;
    int spawnDelay;
    int hitTimer;
    public byte aiState;
    public byte aiMode;
    public static int frameStride = 3;
    public static byte[] byteBuffer = new byte[6];
    public int attackCooldown;
    public static int[][] particles;
    static Sprite cachedAnimA;
    public static byte[] knockbackTable;

    // Targets a waypoint of a table placed on another tile, with a small random offset
    private void setTargetWithOffset(int tileIndex, int table, int waypoint) {
        targetX = waypointX(table, waypoint) + MathUtil.toFixed(TileMap.tileX(tileIndex));
        targetY = waypointY(table, waypoint) + MathUtil.toFixed(TileMap.tileY(tileIndex));
        // Up to 16 units of jitter on each axis, so units heading to the same waypoint do not all
        // aim at one point.
        targetX += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        targetY += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        state[4] = (byte) waypoint;
        state[5] = (byte) table;
        faceToward(targetX, targetY);
        setAnimFrame(this, 166, state[1], -1);
    }

    public final void setPositionFromView(int x, int y) {
        posX = Game.screenToWorldX(-x, -y);
        // Both view coordinates are negated before conversion.
        posY = Game.screenToWorldY(-x, -y);
    }

    // Picks the nearest waypoint of the current tile (or of a neighbouring tile that has one)
    private void updateGoalTile() {
        if (Game.waypointTables == null) {
            return;
        }
        int localX = MathUtil.fromFixed(posX - tileOriginX());
        int localY = MathUtil.fromFixed(posY - tileOriginY());
        // Positions off the map leave the goal untouched.
        if (TileMap.cellIndex(posX, posY) >= 0 && TileMap.cellIndex(posX, posY) < TileMap.cells.length) {
            int table = TileMap.tileTypeAt(posX, posY);
            int cell = TileMap.cellIndex(posX, posY);
            int best = -1;
            // Any real Manhattan distance is below this, so the first waypoint wins the first
            // comparison.
            int bestDist = 268435455;
            if (Game.waypointTables[table] == null) {
                // Offsets follow the facing order: right, up, left, down. Up is one row back.
                int[] neighbours = {1, -TileMap.width, -1, TileMap.width};
                for (int dir = 0; dir < 4; dir++) {
                    int next;
                    if ((next = cell + neighbours[dir]) >= 0 && next < TileMap.cellCount) {
                        // The low 5 bits of a tile cell select its waypoint table.
                        int nextTable = TileMap.cells[next] & 0x1f;
                        // A horizontal step (even dir) must stay in the same row, so stepping
                        // right from the last column or left from the first does not wrap onto
                        // another row. Vertical steps only need the range check.
                        if (((dir & 1) == 1 || cell / TileMap.width == next / TileMap.width) && next >= 0 && next < TileMap.cellCount && Game.waypointTables[nextTable] != null) {
                            table = nextTable;
                            break;
                        }
                    }
                }
                if (Game.waypointTables[table] == null) {
                    return;
                }
            }
            short[] points = Game.waypointTables[table];
            // Each waypoint takes 5 shorts: x and y in the same unscaled units as localX first,
            // and the exit mask at index 4. The test is strict, so ties keep the earlier waypoint.
            for (int k = 0; k < points.length / 5; k++) {
                int dx = points[k * 5 + 0] - localX;
                int dy = points[k * 5 + 1] - localY;
                int dist;
                if ((dist = MathUtil.abs(dx) + MathUtil.abs(dy)) < bestDist) {
                    bestDist = dist;
                    best = k;
                }
            }
            place(table, best);
            return;
        }
    }

    private int tileOriginX() {
        // Integer division snaps down to the tile grid. For example, with tileSize 32 an unscaled
        // x of 70 gives origin 64, returned in fixed point.
        return MathUtil.toFixed(MathUtil.fromFixed(posX) / TileMap.tileSize * TileMap.tileSize);
    }

    private int tileOriginY() {
        return MathUtil.toFixed(MathUtil.fromFixed(posY) / TileMap.tileSize * TileMap.tileSize);
    }

    public final void setGoalCell(int cell) {
        state[2] = (byte) cell;
        // Path progress restarts for the new goal.
        state[16] = 0;
    }

    // Idle/patrol update: walks between waypoints and pauses now and then
    private void tick2()
    {
        if (!canSeeTarget())
        {
            // The shared active count drops only for units with attackCooldown -1, and never goes
            // below zero.
            if (attackCooldown == -1 && --Game.activeCount < 0)
            {
                Game.activeCount = 0;
            }
            release2();
            return;
        }
        resolveMove(false);
        if (!isSmall)
        {
            // Above walk speed the run animation 167 plays, at any other positive speed the walk
            // animation 166, otherwise the idle frame.
            if (speed > Game.walkSpeed)
            {
                setAnimFrame(this, 167, (byte) (state[1] & 3), -1);
            }
            else if (speed > 0)
            {
                setAnimFrame(this, 166, (byte) (state[1] & 3), -1);
            }
            else
            {
                setAnimFrame(this, 0, (byte) (state[1] & 3), -1);
            }
        }
        // The decisions below run only once idleTicks reaches 200. idleTicks is zeroed at the end
        // of a full pass, so another pass waits until it is back at 200.
        if (idleTicks < 200) return;
        flags &= ~0x40;
        if (state[6] != 44)
        {
            if (Game.waypointTables == null) return;
            // This is checked only on even frames. Short-circuit order means engaging wins over
            // pursuing, pursuing over investigating, and any success ends this tick.
            if (Game.isVisible(this) && (MathUtil.frameCount & 0x1) == 0x0 && (tryEngage() || tryPursue() || tryInvestigate())) return;
        }
        if (cooldown > 0) cooldown -= MathUtil.deltaTime;
        // pausing
        if (animFrame2 > 0)
        {
            // The offsets are saved and put back, so whatever takeDamage does to them is undone
            // before steering.
            int tempOffsetX = offsetX;
            int tempOffsetY = offsetY;
            takeDamage(stats[6]);
            offsetX = tempOffsetX;
            offsetY = tempOffsetY;
            steerToward();
            if (animFrame2 > 0) animFrame2 -= MathUtil.deltaTime;
            setAnimFrame(this, 0, state[1], animDir);
            if (animFrame2 > 0) return;
            animFrame2 = 0;
            setAnimFrame(this, 0, state[1], -1);
        }
        else
        {
            actionTimer += MathUtil.deltaTime;
        }
        // Once more than 100000 of delta time has built up without a pause, each pass has a 15 in
        // 100 chance to start one. For example, a roll of 10 gives 2000 of pause time.
        if (actionTimer > 100000)
        {
            if (MathUtil.randomRange(0, 100) < 15)
            {
                animFrame2 = MathUtil.randomRange(2, 60) * 200;
                actionTimer = 0;
                speed = 0;
                updateVelocity();
                setAnimFrame(this, 0, state[1], -1);
                return;
            }
        }
        if (speed > 0)
        {
            byte oldDir = state[1];
            steerToward();
            // A turn while moving restarts the run animation in the new facing.
            if (oldDir != state[1] && speed > 0)
            {
                setAnimFrame(this, 0xA7, state[1], -1);
            }
        }
        if (isPastTarget())
        {
            int cellIdx = state[5];
            // A missing waypoint table stops the unit in place and turns off canAttack.
            if (Game.waypointTables.length <= cellIdx || Game.waypointTables[cellIdx] == null)
            {
                setAnimFrame(this, 0, state[1], animDir);
                canAttack = false;
                return;
            }
            // Entry 4 of the waypoint's 5 is read below, so the whole record must lie inside the
            // table.
            if (cellIdx < 0 || cellIdx >= Game.waypointTables.length ||
                state[4] < 0 || state[4] * 5 + 4 >= Game.waypointTables[cellIdx].length)
            {
                setAnimFrame(this, 0, state[1], animDir);
                canAttack = false;
                return;
            }
            int mask = Game.waypointTables[cellIdx][state[4] * 5 + 4] & 0xFF;
            // pick an exit direction, preferring not to turn back
            int exitDir = -1;
            // Mask bits 0 to 3 mark open exits in facing order. Each open exit is recorded. The
            // loop then moves on to a later one about half the time, and always moves on past the
            // reverse of the current facing. So the reverse is still chosen when it is the last
            // open bit, and exitDir stays -1 when the mask is empty.
            for (int bit = 0; bit < 4; bit++)
            {
                if ((mask >> bit & 0x1) != 0x1) continue;
                exitDir = bit;
                if (MathUtil.randomRange(0, 100) <= 50) continue;
                if (exitDir == (state[1] + 2 & 0x3)) continue;
                break;
            }
            byte baseCell = getTableByte(cellIdx, state[4], exitDir);
            byte crossTile = -1;
            if (baseCell == -1)
            {
                // next tile
                short neighbour;
                // findNeighbour packs the tile index into the high byte and the waypoint index
                // into the low byte. -1 means there is no way on.
                if ((neighbour = findNeighbour(cellIdx, state[4], state[1])) != -1)
                {
                    crossTile = (byte) (neighbour >>> 8);
                    baseCell = (byte) (neighbour & 255);
                    cellIdx = TileMap.cells[crossTile] & 31;
                }
                else if (baseCell == -1)
                {
                    // At a dead end the unit stops and pauses for a random multiple of 500.
                    animFrame2 = MathUtil.randomRange(1, 30) * 500;
                    speed = 0;
                    updateVelocity();
                    return;
                }
            }
            if (crossTile == -1)
            {
                place(cellIdx, baseCell);
            }
            else
            {
                setTargetWithOffset(crossTile, cellIdx, baseCell);
            }
            // Turning back, or finding no exit inside the same tile, also starts a pause.
            if ((exitDir == -1 || exitDir == (state[1] + 2 & 0x3)) && crossTile == -1)
            {
                animFrame2 = MathUtil.randomRange(1, 30) * 500;
                idleTicks = 0;
                speed = 0;
                updateVelocity();
            }
        }
        // Offsets are kept across heal the same way as around takeDamage above.
        int tempOffsetX = offsetX;
        int tempOffsetY = offsetY;
        heal(stats[7]);
        offsetX = tempOffsetX;
        offsetY = tempOffsetY;
        steerToward();
        idleTicks = 0;

    }
    private boolean isPastTarget()
    {
        // The waypoint counts as reached 16 units early, and only along the facing axis. Up means
        // decreasing y. A facing outside 0 to 3 never counts as reached.
        int margin = MathUtil.toFixed(16);
        switch(state[1])
        {
            case 0:
                if (posX > targetX - margin) return true;
                break;
            case 1:
                if (posY < targetY + margin) return true;
                break;
            case 2:
                if (posX < targetX + margin) return true;
                break;
            case 3:
                if (posY > targetY - margin) return true;
                break;
        }
        return false;
    }
    private void faceTarget()
    {
        faceToward(target.posX, target.posY);
    }
    private void faceUnit(Actor li)
    {
        faceToward(li.posX, li.posY);
    }
    private void faceToward(int x, int y)
    {
        int dy = y - posY;
        int dx = x - posX;
        // Equal distances on both axes pick a vertical facing. When both are zero the facing is
        // kept.
        if (MathUtil.abs(dy) < MathUtil.abs(dx))
        {
            if (dx < 0)
            {
                state[1] = 2;
                return;
            }
            if (dx > 0)
            {
                state[1] = 0;
                return;
            }
        }
        else
        {
            if (dy < 0)
            {
                state[1] = 1;
                return;
            }
            if (dy > 0)
            {
                state[1] = 3;
            }
        }
        return;
    }
    // Low byte of code is the effect, the next byte its amount
    private void applyEffect(int code, Actor fromActor)
    {
        switch (code & 0xFF) {
            case 1:
                setAction((byte) 2, fromActor);
                return;
            case 2:
                // This acts only during action 2. The new action comes from the amount byte, and
                // nothing changes when tryMoveTo fails.
                if (state[6] != 2) return;
                if (tryMoveTo(fromActor, false))
                {
                    setAction((byte) (code >> 8), fromActor);
                    return;
                }
                break;
            case 6:
                if (isSmall) return;
                if (state[6] < 47 && state[6] != 44 && (flags & 0x20000) != 131072 && (flags & 0x20) != 32)
                {
                    if (state[6] == 18)
                    {
                        if (Game.player.state[3] != 2)
                        {
                            state[2] = -1;
                            fireAttack();
                        }
                        else
                        {
                            speed = 0;
                            updateVelocity();
                        }
                    }
                    else
                    {
                        assignTarget(fromActor, 33, 2);
                    }
                }
                // Damage applies only while health is positive and flag 0x40000000 is clear.
                if (stats[0] > 0 && (flags & 0x40000000) != 1073741824)
                {
                    // Damage is bits 8 to 15 of the code, so at most 255 per hit.
                    int damage = code >> 8 & 0xFF;
                    if ((flags & 0x20000) != 131072)
                    {
                        attackMode = 2;
                    }
                    hitTimer = -10000;
                    stats[0] -= damage;
                    if (Game.targetDropType != -1 && Game.targetDropType == state[8] && state[6] != 44 && (flags & 0x20000) != 131072)
                    {
                        actOn(12, fromActor);
                        attackPending = false;
                        if (state[6] != 15 && (flags & 0x80000000) != Integer.MIN_VALUE)
                        {
                            if ((flags & 0x20) == 32)
                            {
                                assignTarget(fromActor, 26, 1);
                            }
                            else
                            {
                                setAction((byte) 9, fromActor);
                                if (fromActor == Game.player && Game.objectiveIndex >= 0)
                                {
                                    assignTarget(fromActor, 33, 2);
                                }
                            }
                        }
                    }
                    setAnimFrame(this, 28, state[1], 1);
                    // Health is clamped at zero, flag 0x400 marks the unit down, and death
                    // animation 29 replaces the hit animation. No hit effect is spawned in that
                    // case.
                    if (stats[0] <= 0)
                    {
                        stats[0] = 0;
                        flags |= 0x400;
                        setAnimFrame(this, 29, state[1], -1);
                        idleTicks = 0;
                        return;
                    }
                    Game.spawnEffect(posX, posY, 2, 0, -1, -1);
                    return;
                }
                break;
            case 7:
                die();
                return;
            case 9:
                if ((flags & 0x40000000) == 1073741824) return;
                if (state[6] == 43) return;
                if (state[6] == 2) return;
                if (state[6] == 42) return;
                stats[0] -= code >> 8 & 0xFF;
                if (stats[0] <= 0) stats[0] = 0;
                if (state[6] == 18)
                {
                    fireAttack();
                    state[2] = -1;
                }
                // With alertActive, action 7 is taken with no target. Otherwise only units without
                // flag 0x20 that are in action 0 with state[3] at 0 react to the attacker.
                if (Game.alertActive && state[6] == 0)
                {
                    setAction((byte) 7, null);
                }
                else if ((flags & 0x20) == 0 && state[6] == 0 && state[3] == 0)
                {
                    setAction((byte) 7, fromActor);
                }
                // targetX and targetY become the attacker's position, or the unit's own position
                // when there is no attacker.
                if (fromActor == null)
                {
                    targetX = posX;
                    targetY = posY;
                    return;
                }
                targetX = fromActor.posX;
                targetY = fromActor.posY;
                return;
            case 11:
                // fromActor is dereferenced at once, so this effect needs an attacker.
                if ((fromActor.flags & 0x40000000) == 1073741824)
                {
                    return;
                }
                computeDirection(fromActor, false);
                if (fromActor == Game.player) onPlayerCollision();
                if (Game.harmlessMode && state[6] != 44)
                {
                    // Effect 9 with amount 0 runs the reaction without lowering health.
                    applyEffect(9, fromActor);
                }
                else if (MathUtil.abs(fromActor.offsetX) + MathUtil.abs(fromActor.offsetY) > MathUtil.toFixed(2000 / Game.speedScale))
                {
                    // fast impact takes all remaining health
                    applyEffect(9 | stats[0] << 8, fromActor);
                }
                else
                {
                    // 0xA09 is effect 9 with an amount of 10.
                    applyEffect(0xA09, fromActor);
                }
                // The unit goes down only on the first impact, since flag 0x400 stays set
                // afterwards.
                if ((flags & 0x400) == 0)
                {
                    flags &= ~0x18;
                    flags |= 0x400;
                    idleTicks = 0;
                    if (state[2] >= 0)
                    {
                        state[2] = -1;
                        if (state[6] == 0)
                            setAction(state[3] != 0 && typeId < 2 ? (byte) 8 : (byte) 7, fromActor);
                    }
                }
                // Integer division turns any facing from 0 to 3 into 0, so the hit animation plays
                // facing right.
                state[1] /= 4;
                setAnimFrame(this, 28, state[1], -1);
                return;
            case 12:
            {
                // Nothing drops unless there is a drop type or state[3] is at least 1.
                if (state[8] < 0 && state[3] < 1) break;

                Game.spawnParams[11] = 0;
                Game.spawnParams[0] = 7;

                Game.spawnParams[2] = MathUtil.fromFixed(posX);
                Game.spawnParams[3] = MathUtil.fromFixed(posY);
                Game.spawnParams[10] = -1;
                Game.spawnParams[4] = 0;
                Game.spawnParams[5] = 0;
                Actor bo;
                (bo = obtain(Game.spawnParams)).flags = 0;
                bo.stats[9] = 1;

                // state[3] takes priority: a value of n gives type n - 1. Otherwise the drop type
                // is used.
                bo.typeId =
                        (state[3] >= 1 ?
                                (short) (byte) (state[3] - 1) :
                                (short) state[8]
                        );

                // move the drop off a tile of another layer (up to twice)
                bo.posY += MathUtil.toFixed(20);
                if ((Game.tileInfo(0, TileMap.tileAt(0, MathUtil.fromFixed(bo.posX), MathUtil.fromFixed(bo.posY))) & ~0xe0) != layer)
                {
                    bo.posY -= MathUtil.toFixed(20);
                    if ((Game.tileInfo(0, TileMap.tileAt(0, MathUtil.fromFixed(bo.posX), MathUtil.fromFixed(bo.posY))) & ~0xe0) != layer)
                    {
                        bo.posY -= MathUtil.toFixed(20);
                    }
                }
                bo.layer = layer;
                bo.state[6] = 0;
                bo.abilityId = -1;
                bo.flags = 0;
                bo.offsetX = 0;
                bo.offsetY = 0;
                bo.speed = 0;
                bo.state[1] = 0;
                // Drop type 1 is turned into 11, which gets the larger random amount.
                if (state[8] == 1) state[8] = 11;
                if (state[8] == 11)
                    bo.stats[9] = (short) MathUtil.randomRange(5, 30);
                else
                    bo.stats[9] = (short) MathUtil.randomRange(1, 5);

                bo.refreshSprite();

                if (Game.targetDropType == state[8] && Game.targetDropType != -1)
                {
                    bo.flags |= 0x800;
                    Game.trackActor(bo);
                }
                bo.state[6] = 0;
                // Cleared so a later call drops nothing unless state[3] is at least 1.
                state[8] = -1;
                break;
            }
            case 13:
                if (state[2] != -1 || state[4] != -1)
                {
                    setHealth(0);
                    if (state[2] >= 0) state[2] = -1;
                }
                if (stats[0] > 0 && (flags & 0x40000000) != 1073741824)
                {
                    if ((flags & 0x20) == 32 && Game.alertLevel == 0 && fromActor == Game.player)
                    {
                        raiseAlert();
                    }
                    attackMode = 2;
                    stats[0] -= code >> 8 & 0xFF;
                    if (Game.targetDropType != -1 && Game.targetDropType == state[8])
                    {
                        actOn(12, fromActor);
                        attackPending = false;
                        if (state[6] != 15 && (flags & 0x80000000) != Integer.MIN_VALUE)
                        {
                            setAction((byte) 9, fromActor);
                        }
                    }
                    else if (state[6] < 47)
                    {
                        if (state[6] == 18)
                        {
                            state[2] = -1;
                            fireAttack();
                        }
                        if (abilityId != -1)
                        {
                            setAction((byte) this.abilityId, fromActor);
                            aggression = 100;
                        }
                        else if (aggression < MathUtil.randomRange(0, 100) && (flags & 0x800) != 2048 && chainIndex != 1
                                && (state[6] < 26 || state[6] > 41) || (flags & 0x80000000) == Integer.MIN_VALUE)
                        {
                            setAction((byte) 7, fromActor);
                        }
                        else
                        {
                            setAction((byte) 9, fromActor);
                        }
                    }
                    if (stats[0] <= 0)
                    {
                        stats[0] = 0;
                        attackMode = 4;
                        flags |= 0x400;
                        setAnimFrame(this, 29, state[1], -1);
                        idleTicks = 0;
                    }
                    else if ((flags & 0x400) != 1024)
                    {
                        setAnimFrame(this, 28, state[1], -1);
                    }
                    else if ((flags & 0x80000000) != Integer.MIN_VALUE)
                    {
                        setAnimFrame(this, 33, state[1], 1);
                    }
                    // knockback in the attacker's facing direction
                    if (fromActor == Game.player && fromActor.aiMode < 3)
                    {
                        // The push is one unit along the sign of the attacker's x step for its
                        // facing. stepTable holds 8 entries per facing.
                        posX += MathUtil.toFixed(1) * (stepTable[fromActor.state[1] * 4 * 2] > 0 ? 1 : (stepTable[fromActor.state[1] * 4 * 2] == 0 ? 0 : -1));
                    }
                    // aiMode 2 gets both the one-unit push and the frame change.
                    if (fromActor == Game.player && fromActor.aiMode >= 2)
                    {
                        if ((stepTable[fromActor.state[1] * 4 * 2] > 0 ? 1 : (stepTable[fromActor.state[1] * 4 * 2] == 0 ? 0 : -1)) > 0)
                        {
                            sprite.setFrame(0);
                        }
                        else
                        {
                            sprite.setFrame(2);
                        }
                    }
                    if (fromActor == Game.player && fromActor.aiMode == 3)
                    {
                        // aiMode 3 is pushed instead by half the knockbackTable entry.
                        posX += MathUtil.toFixed(knockbackTable[(fromActor.aiMode + 1) * frameStride + 2] / 2)
                                * (stepTable[fromActor.state[1] * 4 * 2] > 0 ? 1 : (stepTable[fromActor.state[1] * 4 * 2] == 0 ? 0 : -1));
                    }
                    computeBounds(this);
                    // keep the attacker from overlapping this unit
                    if (tryMove(this, true))
                    {
                        // When tryMove returns true, the attacker is set 24 units to its own side
                        // of this unit.
                        if (fromActor.posX >= posX)
                        {
                            fromActor.posX = posX + MathUtil.toFixed(24);
                        }
                        else
                        {
                            fromActor.posX = posX - MathUtil.toFixed(24);
                        }
                    }
                    // target is dereferenced here, so this path needs target set.
                    target.canReachFocus();
                    return;
                }
                break;
            case 14:
                assignTarget(fromActor, 33, 2);
                return;
            default:
                break;
        }
    }
    private void die()
    {
        // Flag 0x20000000 keeps the unit at 1 health instead of dying.
        if ((flags & 0x20000000) == 536870912)
        {
            stats[0] = 1;
            return;
        }
        // Units with flag 0x20000 explode and are released instead of going through the normal
        // death.
        if ((flags & 0x20000) == 131072)
        {
            if (this == Game.player.target2) target2 = null;
            if (this == focusUnit) focusUnit = null;
            Game.spawnExplosion(posX, posY, 8);
            Game.damageArea(posX, posY, 60, 4900, (Actor) null);
            release2();
            return;
        }
        // With invulnerableAllies, a unit with flag 0x20 gets back 100 health and starts action 7
        // against the player.
        if (Game.invulnerableAllies && ((flags & 0x20) == 32))
        {
            stats[0] = 100;
            setAction((byte) 7, Game.player);
            return;
        }
        if (stats[0] <= 0 && (this == Game.player.target2 || this == focusUnit) && ((flags & 0x800) != 2048))
        {
            recordHit((flags & 0x20) == 32);
        }
        if (this == chainHead)
        {
            chainHead = null;
        }
        if (Game.objectiveIndex >= 0 &&
                (state[6] == 3 || state[6] == 42 || state[6] == 43 || ((flags & 0x800000) == 8388608) || ((flags & 0x1000) == 4096) ||
                        ((flags & 0x20000000) == 536870912)))
        {
            Game.objectiveLost();
        }
        baseHeight = layer;
        actOn(12, null);
        Game.notifyEvent(this, 7);
        state[0] = 6;
        idleTicks = 0;
        cooldown2 = 3000;

        // keep only the persistent type bits
        flags = 0x401 | (flags & 0x20) | (flags & 0x80000000) | (flags & 0x20000000) | (flags & 0x20000);
        stats[0] = 0;
        offsetX = 0;
        offsetY = 0;
        speed = 0;
        updateVelocity();
        setAnimFrame(this, 29, state[1], -1);
    }
    public final void setAction(byte action, Actor enemy)
    {
        // Units with flag 0x20000 ignore the requested action and always take action 9 against the
        // player.
        if ((flags & 0x20000) == 131072)
        {
            state[6] = 9;
            target = Game.player;
            return;
        }
        // Action 44 is never left through this method.
        if (state[6] == 44) return;
        // With flag 0x80000000 set, action 9 becomes 7.
        if ((flags & 0x80000000) == -2147483648 && action == 9)
        {
            action = 7;
        }
        // Counters and abilityId reset only when the action actually changes. The old action is
        // kept in state[7].
        if (state[6] != action)
        {
            if (sprite != null) sprite.setFrame(0);
            chainIndex = 0;
            state[7] = state[6];
            state[6] = action;
            target = enemy;
            idleTicks = 0;
            actionTimer = 0;
            abilityId = -1;
        }
        // This runs even when the action is unchanged. Asking for action 0 again re-picks the
        // nearest waypoint, unless both low flag bits are set.
        if (state[6] == 0 && (flags & 3) != 3)
        {
            updateGoalTile();
        }
    }
    private void returnHome()
    {
        // && binds tighter than ||. Beyond 102400 (320 squared) the unit gives up unless gameState
        // is 48 and flag 0x800 is set. Beyond 204800 it always gives up and goes back to walking
        // its patrol.
        if (distanceSqToPoint(targetX, targetY) > 102400 &&
                (Game.gameState == 48 &&
                        ((flags & 0x800) == 2048)) == false ||
                distanceSqToPoint(targetX, targetY) > 204800)
        {
            setAction((byte) 0, null);
            speed = Game.walkSpeed;
            updateVelocity();
            setAnimFrame(this, 0xA7, state[1], -1);
            resetPath();
            return;
        }
        // Otherwise the unit keeps running toward the player.
        faceTowardPlayer();
        if (speed != Game.runSpeed)
        {
            speed = Game.runSpeed;
        }
        updateVelocity();
        setAnimFrame(this, 0xA7, state[1], -1);
    }

}
