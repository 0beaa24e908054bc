final class Actor {
    public static final int[] defaultStats = new int[]{34, 96, 0, 0, 3};
    int offsetX;
    int offsetY;
    int flags;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading;
    public Actor target;
    static int[] cellIndex;
    Actor nextActor;
    Actor nextNode;
    static Actor firstActor;
    static Actor current;
    public int posX;
    public int posY;
    public int layer;
    public Actor target2;
    public int count;
    public static int combatPhase;
    byte[] boxFrames = new byte[3];
    public static Actor focusUnit;
    public static Actor cursor;
    static int[] armorCounts;
    public static int alertRoll;
    public static int lastDy;
    public static boolean cursorBlocked;
    public static boolean attackLocked;
    static Actor playerUnit;
    static int actionDelay;
    public static short[][] speedTable;
    boolean blocked;
    boolean blocked2;
    public boolean isSmall;
    int idleTicks;
    public static int actionMode;
    public int animFrame;
    public int animDir;
    public int attackKind;
    public int actionState;
    public static int NO_TARGET;
    static boolean autoMode;
    public int bonus;
    static final int attackRange2;
    static int SCREEN_Y;
    static int SCREEN_WIDTH;
    static int SCREEN_HEIGHT;
    static int[] actionCooldowns;

    /**
     * Returns the chosen candidate without storing it. With b set, it picks a focus unit other
     * than the hero's main target and falls back to that target if none qualifies. Ranking runs in
     * this order, each rule applying only when the earlier ones tie: mark flag 0x800, then
     * state[6] in 26..32, then flag 0x20 while fireStock is positive, then higher state[3], then
     * state[0] other than 2 and 3 at equal level. Otherwise the candidate nearest the hero wins.
     */
    private static Actor pickTarget(final Actor actor, final boolean b) {
        // Type 0 never keeps an earlier pick, and below it only considers candidates within one
        // layer that have a clear path.
        if (actor.state[3] == 0) {
            actor.target2 = null;
        }
        Actor target2 = actor.target2;
        if (b) {
            target2 = Actor.focusUnit;
        }
        // A pick that is dead, small, in state[0] 6 or state[6] 2 is dropped, and the field it
        // came from is cleared as well.
        if (target2 != null && (target2.state[0] == 6 || target2.stats[0] <= 0 || target2.isSmall || target2.state[6] == 2)) {
            target2 = null;
            if (b) {
                Actor.focusUnit = null;
            }
            else {
                actor.target2 = null;
            }
        }
        final int posX = actor.posX;
        final int posY = actor.posY;
        // Facing comes from state[1]; in state[0] 2 it is stored four times larger.
        int i = actor.state[1];
        if (actor.state[0] == 2) {
            i = actor.state[1] / 4;
        }
        int n;
        // n is the distance a candidate must beat; with no pick it starts from a random span.
        if (target2 != null) {
            n = actor.approxDistanceToUnit(target2);
        }
        else {
            n = MathUtil.toFixed(MathUtil.randomSpanY());
        }
        for (Actor actor2 = Actor.firstActor; actor2 != null; actor2 = actor2.nextActor) {
            if (actor2 != Game.hero && actor2 != Game.sentinel && actor2.state[0] != 6 && actor2.state[0] != 5 && actor2.state[0] != 7
                    && (!b || actor2 != Game.hero.target2) && actor2.state[6] != 3 && actor2.state[6] != 2 && actor2.state[6] != 43
                    && actor2.state[6] != 42 && !actor2.isSmall && ((actor2.flags & 0x20) != 0x20 || actor2.state[6] != 7)
                    && (actor2.flags & 0x800000) != 0x800000 && (actor2.flags & 0x1000) != 0x1000 && (actor2.flags & 0x400) != 0x400
                    && (actor2.flags & 0x40000000) != 0x40000000
                    && (actor.state[3] != 0 || MathUtil.abs(actor.layer - actor2.layer) <= 1 && actor.checkPath(MathUtil.fromFixed(actor2.posX), MathUtil.fromFixed(actor2.posY)))) {
                // only candidates on the facing side, unless the action mode ignores direction
                if (i == 2 && actor2.posX < posX || i == 1 && actor2.posY < posY || i == 0 && actor2.posX > posX
                        || i == 3 && actor2.posY > posY || Actor.actionMode == 7 || Actor.actionMode == 5 || Actor.actionMode == 6) {
                    // Candidates are compared by their distance to the hero, not to this actor.
                    final int distance = actor2.approxDistanceToUnit(Game.hero);
                    boolean typeUp = false;
                    boolean levelUp = false;
                    boolean fireUp = false;
                    boolean rangeUp = false;
                    boolean markUp = false;
                    if (target2 != null) {
                        typeUp = (target2.state[0] == 2 || target2.state[0] == 3) && actor2.state[0] != 2 && actor2.state[0] != 3;
                        levelUp = target2.state[3] < actor2.state[3];
                        markUp = (target2.flags & 0x800) == 0 && (actor2.flags & 0x800) != 0;
                        fireUp = (target2.flags & 0x20) == 0 && (actor2.flags & 0x20) != 0 && Game.fireStock > 0;
                        rangeUp = (target2.state[6] < 26 || target2.state[6] > 32) && actor2.state[6] >= 26 && actor2.state[6] <= 32;
                    }
                    // a candidate that outranks the current pick replaces it outright
                    if (actor.state[3] != 0 && Game.isClear(actor2.posX, actor2.posY) && target2 != null && (markUp
                            || rangeUp && (target2.flags & 0x800) == (actor2.flags & 0x800) || fireUp
                            && (target2.flags & 0x800) == (actor2.flags & 0x800) && (target2.flags & 0x20) == (actor2.flags & 0x20) || levelUp
                            && (target2.flags & 0x800) == (actor2.flags & 0x800) && (target2.flags & 0x20) == (actor2.flags & 0x20)
                            && (target2.state[6] < 26 || target2.state[6] > 32) && (actor2.state[6] < 26 || actor2.state[6] > 32) || typeUp
                            && (target2.flags & 0x800) == (actor2.flags & 0x800) && (target2.flags & 0x20) == (actor2.flags & 0x20)
                            && (target2.state[6] < 26 || target2.state[6] > 32) && (actor2.state[6] < 26 || actor2.state[6] > 32)
                            && target2.state[3] == actor2.state[3])) {
                        n = distance;
                        target2 = actor2;
                    }
                    else {
                        if (target2 != null) {
                            final boolean markDown = (actor2.flags & 0x800) == 0 && (target2.flags & 0x800) != 0;
                            final boolean fireDown = (actor2.flags & 0x20) == 0 && (target2.flags & 0x20) != 0 && Game.fireStock > 0;
                            final boolean levelDown = actor2.state[3] < target2.state[3];
                            final boolean typeDown = (actor2.state[0] == 2 || actor2.state[0] == 3) && target2.state[0] != 2 && target2.state[0] != 3;
                            final boolean rangeDown = (actor2.state[6] < 26 || actor2.state[6] > 32) && target2.state[6] >= 26 && target2.state[6] <= 32;
                            // the current pick outranks this candidate
                            if (markDown || rangeDown && (target2.flags & 0x800) == (actor2.flags & 0x800) || fireDown
                                    && (target2.flags & 0x800) == (actor2.flags & 0x800) && (target2.flags & 0x20) == (actor2.flags & 0x20)
                                    || levelDown && (target2.flags & 0x800) == (actor2.flags & 0x800)
                                    && (target2.flags & 0x20) == (actor2.flags & 0x20) && (target2.state[6] < 26 || target2.state[6] > 32)
                                    && (actor2.state[6] < 26 || actor2.state[6] > 32) || typeDown
                                    && (target2.flags & 0x800) == (actor2.flags & 0x800) && (target2.flags & 0x20) == (actor2.flags & 0x20)
                                    && (target2.state[6] < 26 || target2.state[6] > 32) && (actor2.state[6] < 26 || actor2.state[6] > 32)
                                    && target2.state[3] == actor2.state[3]) {
                                continue;
                            }
                        }
                        // A candidate at distance 0 from the hero is never taken on distance.
                        if (distance > 0 && distance < n && Game.isClear(actor2.posX, actor2.posY)) {
                            n = distance;
                            target2 = actor2;
                        }
                    }
                }
            }
        }
        if (b) {
            if (target2 == null) {
                target2 = Game.hero.target2;
            }
        }
        else if (target2 != null && Game.hero.state[0] == 1 && Actor.actionMode == 5
                && ((Game.hero.attackKind == -1 && !Actor.autoMode) || (Game.hero.flags & 0x18) == 0x18)) {
            Game.hero.faceUnit(target2);
        }
        return target2;
    }

    /**
     * Works only outside combat and raises the alert at most once per call, for the first 0x20
     * actor that Game.isTargeting accepts.
     */
    private static void checkAlertTrigger() {
        if (Game.combatPhase != 0) {
            return;
        }
        for (Actor actor = Actor.firstActor; actor != null; actor = actor.nextActor) {
            if ((actor.flags & 0x20) == 0x20 && Game.isTargeting(actor)) {
                actorRaiseAlert();
                return;
            }
        }
    }

    /**
     * n is a row-major cell index: with 40 columns, index 85 is row 2, column 5. The point is
     * random inside that 16-pixel cell, and queueMove takes the column-based x before the
     * row-based y.
     */
    private void renderTile(final int n) {
        final int n4 = n / TileMap.columns();
        final int n5 = n - n4 * TileMap.columns();
        final int fixed = MathUtil.toFixed(n4 * 16 + MathUtil.randomInt(0, 16));
        final int fixed2 = MathUtil.toFixed(n5 * 16 + MathUtil.randomInt(0, 16));
        Game.cellBlocked = false;
        // 0xFFFFFF1F clears bits 5 to 7, as ~0xE0 does in the scans, so only a base code of 0xF
        // marks the cell blocked.
        if ((Game.tileAt(0, n) & 0xFFFFFF1F) == 0xF) {
            Game.cellBlocked = true;
        }
        if (this.state[3] == 8 || this.state[3] == 9) {
            final int power = Game.tableLookup(this.state[3], 3);
            final int tableLookup;
            if ((tableLookup = Game.tableLookup(this.state[3], 1)) > 0) {
                Game.shoot(fixed2, fixed, power, tableLookup, this);
            }
            Game.queueMove(fixed2, fixed, 8);
            Game.playEffect(1, 5, true);
        }
        else if (Game.cellBlocked) {
            Game.queueMove(fixed2, fixed, 320);
        }
        else {
            Game.queueMove(fixed2, fixed, 1);
        }
    }

    private void chooseAttackMove() {
        if (this.state[3] < 1) {
            return;
        }
        int n = -1;
        int n2 = -1;
        int n3 = this.state[1] * 4;
        if (Actor.NO_TARGET != -1) {
            n3 = Actor.NO_TARGET;
        }
        boolean b = true;
        // One 16-pixel tile in fixed point; the scans step by whole tiles.
        final int fixed = MathUtil.toFixed(16);
        // Game.scanCount and Game.scanHits are shared counters. Every case assumes they are zero
        // on entry and resets them before leaving.
        Game.cellBlocked = false;
        // state[1] times four is always a multiple of four, so cases 2, 6, 10 and 14 are reached
        // only when NO_TARGET overrides it. Any other value leaves both coordinates at -1, and the
        // move below is still queued with them.
        switch (n3) {
            case 12: {
                n = this.posX;
                final int limit = Game.targetY + MathUtil.toFixed(MathUtil.randomSpanY()) - 2560;
                // Stops at the limit or at the first tile whose code, bits 5 to 7 ignored, exceeds
                // 4.
                for (int k = 1; this.posY + fixed * k <= limit
                        && (Game.tileAt(0, TileMap.indexOf(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY + fixed * k))) & ~0xE0) <= 4; ++k) {
                    ++Game.scanCount;
                }
                n2 = this.posY + fixed * Game.scanCount;
                Game.scanCount = 0;
                break;
            }
            case 14: {
                n = Game.targetX + MathUtil.toFixed(MathUtil.randomSpanX()) - 2560;
                n2 = Game.targetY + MathUtil.toFixed(MathUtil.randomSpanY()) - 2560;
                break;
            }
            case 10: {
                n = Game.targetX + 2560;
                n2 = Game.targetY + MathUtil.toFixed(MathUtil.randomSpanY()) - 2560;
                break;
            }
            case 8: {
                n = Game.targetX + 2560;
                n2 = this.posY;
                final int baseLayer = this.layer;
                for (int k = 1; this.posX - fixed * k >= n; ++k) {
                    if ((Game.tileAt(0, TileMap.indexOf(0, MathUtil.fromFixed(this.posX - fixed * k), MathUtil.fromFixed(this.posY))) & ~0xE0) - baseLayer > 2) {
                        Game.scanHits = 1;
                        break;
                    }
                    ++Game.scanCount;
                }
                if (Game.scanCount != 0) {
                    Game.cellBlocked = true;
                    Game.scanDir = 7;
                }
                // cellBlocked survives only when at least one clear tile was passed and a tile
                // more than two layers above this actor was hit. Without a hit, n keeps the
                // target-based x.
                if (Game.scanHits == 0) {
                    Game.cellBlocked = false;
                }
                // step back in tenths of a tile until the height step is found
                int k = 1;
                // At most nine tenth-tile steps; if no point at least two layers higher is found,
                // n ends nine tenths of a tile beyond the clear run.
                while (k < 10 && Game.cellBlocked) {
                    n = this.posX - fixed * Game.scanCount - k++ * fixed / 10;
                    if ((Game.tileAt(0, TileMap.indexOf(0, MathUtil.fromFixed(n), MathUtil.fromFixed(this.posY))) & ~0xE0) - baseLayer >= 2) {
                        break;
                    }
                }
                Game.scanHits = 0;
                Game.scanCount = 0;
                break;
            }
            case 6: {
                n = Game.targetX + 2560;
                n2 = Game.targetY + 2560;
                break;
            }
            case 4: {
                n = this.posX;
                final int limit = Game.targetY + 2560;
                // Every 0xF tile in range adds to scanCount, while scanHits counts only the clear
                // tiles before the first one, because b stays false after that.
                for (int k = 1; this.posY - fixed * k >= limit; ++k) {
                    if ((Game.tileAt(0, TileMap.indexOf(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY - fixed * k))) & ~0xE0) == 0xF) {
                        ++Game.scanCount;
                        b = false;
                    }
                    if (b) {
                        ++Game.scanHits;
                    }
                }
                if (Game.scanCount > 2) {
                    Game.scanCount = 2;
                }
                n2 = this.posY - fixed * (Game.scanCount + Game.scanHits);
                final int tileCode = Game.tileCode(0, MathUtil.fromFixed(n), MathUtil.fromFixed(n2));
                // Example: three clear tiles, then four 0xF tiles, give scanHits 3 and scanCount
                // capped at 2, so n2 is five tiles up. If that cell's code is not 5 to 7, n2 falls
                // back to three tiles up and the move is not marked blocked.
                if (Game.scanHits != 0 && Game.scanCount != 0) {
                    Game.cellBlocked = true;
                    if (tileCode >= 5 && tileCode <= 7) {
                        Game.scanDir = tileCode - 5;
                    }
                    else {
                        Game.scanDir = 0;
                        Game.cellBlocked = false;
                        n2 += fixed * Game.scanCount;
                    }
                }
                Game.scanCount = 0;
                Game.scanHits = 0;
                break;
            }
            case 2: {
                n = Game.targetX + MathUtil.toFixed(MathUtil.randomSpanX()) - 2560;
                n2 = Game.targetY + 2560;
                break;
            }
            case 0: {
                final int limit = Game.targetX + MathUtil.toFixed(MathUtil.randomSpanX()) - 2560;
                n2 = this.posY;
                final int baseLayer = this.layer;
                for (int k = 1; this.posX + fixed * k <= limit; ++k) {
                    if ((Game.tileAt(0, TileMap.indexOf(0, MathUtil.fromFixed(this.posX + fixed * k), MathUtil.fromFixed(this.posY))) & ~0xE0) - baseLayer > 2) {
                        Game.scanHits = 1;
                        break;
                    }
                    ++Game.scanCount;
                }
                if (Game.scanCount != 0) {
                    Game.cellBlocked = true;
                    Game.scanDir = 8;
                }
                // Same rule as the leftward scan: blocked only after clear tiles followed by a
                // hit.
                if (Game.scanHits == 0) {
                    Game.cellBlocked = false;
                }
                n = this.posX + fixed * Game.scanCount;
                // step forward in tenths of a tile until the height step is found
                int k = 1;
                while (k < 10 && Game.cellBlocked) {
                    n = this.posX + fixed * Game.scanCount + k++ * fixed / 10;
                    if ((Game.tileAt(0, TileMap.indexOf(0, MathUtil.fromFixed(n), MathUtil.fromFixed(this.posY))) & ~0xE0) - baseLayer >= 2) {
                        break;
                    }
                }
                Game.scanHits = 0;
                Game.scanCount = 0;
                break;
            }
            default:
                break;
        }
        // Types 8 and 9 fire only when table column 1 is positive, but they always queue the
        // kind-8 move and the effect. A cell left blocked by the scan uses move kind 320.
        if (this.state[3] == 8 || this.state[3] == 9) {
            final int n6 = Game.tableLookup(this.state[3], 3);
            final int n7;
            if ((n7 = Game.tableLookup(this.state[3], 1)) > 0) {
                Game.shoot(n, n2, n6, n7, this);
            }
            Game.queueMove(n, n2, 8);
            Game.playEffect(1, 5, true);
        }
        else if (Game.cellBlocked) {
            Game.queueMove(n, n2, 320);
        }
        else {
            Game.queueMove(n, n2, 1);
        }
        Game.refreshAction(this.state[3]);
    }

    /**
     * Runs one action tick. cursorBlocked and attackLocked are statics: set on an acting tick,
     * they are read on later waiting ticks and cleared only when the wait ends.
     */
    private void updateBehavior() {
        if (Game.pauseFlag) {
            if (this.state[0] != 2) {
                // 0xFFFFFFE7 clears the 0x18 bits that the acting path sets; a paused actor
                // outside state[0] 2 does nothing more.
                this.flags &= 0xFFFFFFE7;
                return;
            }
        }
        // Waiting while idleTicks is within column 4 of the table for this type.
        if (this.idleTicks <= Game.tableLookup(this.state[3], 4)) {
            if (this.target2 != null && this.target2.stats[0] > 0 && this.target2.state[0] == 4) {
                this.flags &= 0xFFFFFFE7;
                // A direct attack on an earlier acting tick lets a target in state 4 be finished
                // here with setHealth(0).
                if (Actor.cursorBlocked) {
                    if (!this.target2.isSmall && this.target2.state[0] == 4 && this.state[0] == 1) {
                        this.animDir = -1;
                        actorSetFrameBlend(this.target2, 0, this.target2.state[1], -1);
                    }
                    if (this.target2.state[0] == 4) {
                        this.target2.setHealth(0);
                    }
                }
                if ((this.state[3] == 3 || this.state[3] == 5) && Actor.focusUnit != null && Actor.focusUnit != this.target2 && Actor.attackLocked) {
                    if (!Actor.focusUnit.isSmall && Actor.focusUnit.state[0] == 4 && this.state[0] == 1) {
                        this.animDir = -1;
                        actorSetFrameBlend(Actor.focusUnit, 0, Actor.focusUnit.state[1], -1);
                    }
                    if (Actor.focusUnit.state[0] == 4) {
                        Actor.focusUnit.setHealth(0);
                    }
                }
            }
            return;
        }
        if (this.state[0] == 1) {
            actorSetFrameBlend(this, this.animFrame, this.state[1], this.animDir);
        }
        Actor.cursorBlocked = false;
        Actor.attackLocked = false;
        this.idleTicks = 0;
        int n = Game.actionCooldowns[toBaseType(this.state[3])];
        if (this.state[3] != 0 && this.state[0] != 2
                && (Game.stageId < 0 || Game.stageIndex == 0 || Game.stageKind != 41 && Game.stageKind != 1 && Game.stageKind != 59 || this.state[3] != Game.stageIndex - 1)
                && (Game.stageId < 0 || Game.stageKind != 27 && Game.stageKind != 58)) {
            if (n <= 0) {
                return;
            }
            // Types 3 and 5 spend two charges per action, others one. A cooldown of 3 leaves 1 for
            // type 3 and 2 for type 1.
            if (this.state[3] == 3 || this.state[3] == 5) {
                n -= 2;
            }
            else {
                --n;
            }
            // Exhausted types other than 8 and 9 fall back to type 0. With n negative the tick
            // ends after that; with n zero it continues as type 0.
            if (n <= 0 && this.state[3] != 8 && this.state[3] != 9) {
                if (Game.stageId != -1 && (Game.stageKind == 27 || Game.stageKind == 58 || Game.stageKind == 37)) {
                    Game.resetEffect();
                }
                Game.actionCooldowns[toBaseType(this.state[3])] = 0;
                this.setState(0);
                this.state[3] = 0;
            }
            if (n < 0) {
                return;
            }
            // When the reset above ran, state[3] is already 0, so the slot written is that of type
            // 0.
            Game.actionCooldowns[toBaseType(this.state[3])] = n;
            // Pauses when the low 16 bits are zero but high bits remain, as with 0x10000; a plain
            // 0 does not pause.
            if ((n & 0xFFFF) == 0x0 && (n & 0xFFFF0000) != 0x0) {
                Game.pauseFlag = true;
            }
        }
        if ((this.flags & 0x18) != 0x18) {
            this.flags |= 0x18;
        }
        if (this == Game.hero && this.target2 != null && (this.target2.flags & 0x800) != 0x800) {
            checkAlertTrigger();
        }
        if (this.target2 == null) {
            if (Game.autoPlay) {
                if (Game.dragTarget != null && Game.dragTarget.state[0] == 4) {
                    Game.queueMove(MathUtil.toFixed(TileMap.originX(0) + Game.viewX + Game.viewWidth / 2), MathUtil.toFixed(TileMap.originY(0) + Game.viewY + Game.viewHeight / 2), 2);
                }
                else {
                    Game.queueMove(MathUtil.toFixed(TileMap.originX(0) + Game.viewX + Game.viewWidth / 2), MathUtil.toFixed(TileMap.originY(0) + Game.viewY + Game.viewHeight / 2), 1);
                }
                if (Game.dragTarget != null) {
                    Game.dragTarget.setHealth(0);
                    Game.dragTarget.actOn(7, null);
                }
                Game.refreshAction(this.state[3]);
                return;
            }
            this.chooseAttackMove();
            return;
        }
        else {
            Game.refreshAction(this.state[3]);
            // Attack directly when the path to a point 32 above the target is clear or the target
            // is within 32. The layer rules must also hold: a reachable target must not be lower,
            // and if this actor is reachable the target must not be higher. attackKind 0 with
            // actionState 0 qualifies on its own.
            Actor.cursorBlocked = (((this.checkPath(MathUtil.fromFixed(this.target2.posX), MathUtil.fromFixed(this.target2.posY) - 32) || this.approxDistanceToUnit(this.target2) < MathUtil.toFixed(32)) && (!canReach(this.target2) || this.target2.layer >= this.layer) && (!canReach(this) || this.target2.layer <= this.layer)) || (this.attackKind != -1 && this.actionState == 0 && this.attackKind == 0));
            if (this.state[3] >= 8) {
                Actor.cursorBlocked = true;
            }
            if (!Actor.cursorBlocked) {
                this.chooseAttackMove();
            }
            else {
                this.attackTarget(this.target2);
            }
            // Only types 3 and 5 act a second time: at focusUnit when one is set, otherwise again
            // at target2.
            if (this.state[3] != 3 && this.state[3] != 5) {
                return;
            }
            if (Actor.focusUnit != null) {
                Actor.attackLocked = (((this.checkPath(MathUtil.fromFixed(Actor.focusUnit.posX), MathUtil.fromFixed(Actor.focusUnit.posY) - 32) || this.approxDistanceToUnit(Actor.focusUnit) < MathUtil.toFixed(32)) && (!canReach(Actor.focusUnit) || Actor.focusUnit.layer >= this.layer) && (!canReach(this) || Actor.focusUnit.layer <= this.layer)) || (this.attackKind != -1 && this.actionState == 0 && this.attackKind == 0));
                if (!Actor.attackLocked) {
                    this.chooseAttackMove();
                }
                else {
                    this.attackTarget(Actor.focusUnit);
                }
            }
            else if (!Actor.cursorBlocked) {
                this.chooseAttackMove();
            }
            else {
                this.attackTarget(this.target2);
            }
            Game.refreshAction(this.state[3]);
            return;
        }
    }

    /**
     * Resolves one hit on target. A zero distance does nothing.
     */
    private void attackTarget(final Actor target) {
        final int distanceSqToUnit;
        if ((distanceSqToUnit = this.distanceSqToUnit(target)) <= 0) {
            return;
        }
        // A wider spread is requested only for a focus unit that is not the main target.
        final int calcRange = this.calcRange(target == Actor.focusUnit && target != this.target2);
        final int randomRange = MathUtil.randomInt(100 - calcRange, 100);
        // far targets may be missed; the shot lands somewhere near them
        if (calcRange != 0 && this.state[3] < 8 && distanceSqToUnit > 30 * 30 && randomRange < Game.tableLookup(this.state[3], 8)) {
            if (this.state[3] > 0) {
                Game.queueMove(target.posX + MathUtil.toFixed(MathUtil.randomInt(-32, 33)), target.posY + MathUtil.toFixed(MathUtil.randomInt(-32, 33)), 1);
            }
            return;
        }
        final int n = this.posX - target.posX;
        final int n2 = this.posY - target.posY;
        int n3 = Game.tableLookup(this.state[3], 3);
        if (target.state[0] == 4) {
            // Targets in state 4 take 15 extra power at close range and 6 more while an attack is
            // pending.
            if (distanceSqToUnit < 30 * 30) {
                n3 += 15;
            }
            if (Game.pendingAttack != null) {
                n3 += 6;
            }
        }
        else if (target.state[0] == 2 || target.state[0] == 3) {
            int n4 = 0;
            int n5 = 0;
            // The target is pushed 8 pixels away from the attacker along the longer axis; ties use
            // the y axis.
            if (MathUtil.abs(n) > MathUtil.abs(n2)) {
                n4 = -(n < 0 ? -1 : 1) * MathUtil.toFixed(8);
            }
            else {
                n5 = -(n2 < 0 ? -1 : 1) * MathUtil.toFixed(8);
            }
            Game.queueMove(target.posX + n4, target.posY + n5, 1);
        }
        if (this.state[3] == 8) {
            final int tableLookup = Game.tableLookup(this.state[3], 1);
            Game.queueMove(target.posX, target.posY, 8);
            Game.playEffect(1, 5, true);
            // The shot scatters toward the attacker's side by the product of two rolls, and is
            // credited to Actor.cursor.
            Game.shoot(target.posX + (n < 0 ? -1 : 1) * MathUtil.toFixed(MathUtil.randomInt(1, 4) * MathUtil.randomInt(1, 4)), target.posY + (n2 < 0 ? -1 : 1) * MathUtil.toFixed(MathUtil.randomInt(1, 4) * MathUtil.randomInt(1, 4)), n3, tableLookup, Actor.cursor);
        }
        else if (this.state[3] == 9) {
            Game.shootAt(target.posX - this.posX, target.posY - this.posY, this);
        }
        else {
            // Power goes in bits 8 to 15 and code 6 in the low byte, so power 20 gives 0x1406.
            // Only the low 8 bits of power survive: 300 becomes 44.
            target.actOn((n3 & 0xFF) << 8 | 0x6, this);
        }
        if (target != null && target.stats[0] < 1 && this.state[3] != 8 && this.state[3] != 9) {
            // A kill by types below 8 sets mode 2 for a 0x20 target, else mode 0.
            if ((target.flags & 0x20) == 0x20) {
                Game.setMode(2);
                return;
            }
            Game.setMode(0);
        }
    }

    /**
     * Dispatches on state[0]; states other than 1 to 4 ignore the call.
     */
    public final void actOn(final int n, final Actor actor) {
        switch (this.state[0]) {
            case 1: {
                this.applyAction(n, actor);
                break;
            }
            case 2: {
                if (this == Actor.playerUnit) {
                    this.applyEvent(n, actor);
                    break;
                }
                this.handleEvent(n, actor);
                break;
            }
            case 3: {
                this.handleEvent(n, actor);
                break;
            }
            case 4: {
                this.applyEffect(n, actor);
                break;
            }
            default: {}
        }
    }

    static {
        Actor.cellIndex = new int[9];
        Actor.current = null;
        Actor.combatPhase = 0;
        Actor.focusUnit = null;
        Actor.cursor = null;
        Actor.armorCounts = new int[3];
        Actor.cursorBlocked = false;
        Actor.attackLocked = false;
        Actor.playerUnit = null;
        Actor.actionMode = 0;
        // -1 means chooseAttackMove uses the facing-based case.
        Actor.NO_TARGET = -1;
        Actor.autoMode = false;
        attackRange2 = MathUtil.toFixed(420);
        Actor.SCREEN_Y = MathUtil.toFixed(380);
        Actor.SCREEN_WIDTH = MathUtil.toFixed(340);
        Actor.SCREEN_HEIGHT = MathUtil.toFixed(180);
        Actor.actionCooldowns = new int[4];
    }
}
