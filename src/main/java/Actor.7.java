/**
 * 地图上的角色/单位。
 *
 * <p>state 数组保存运行时状态（动作、朝向、当前槽位等），
 * stats 数组保存属性（[0] 为 HP）。</p>
 */
final class Actor {
    public static final int[] defaultStats = {34, 96, 0, 0, 3};
    public int speed = 0;
    int offsetX = 0;
    int offsetY = 0;
    int flags = 0;
    /**
     * Index 1 is the facing in 16 steps (0–15, 4 per quarter). Index 3 is the slot (0–10). Index 8
     * is a carried item type, or -1 for none.
     */
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    Actor nextActor;
    Actor nextNode;
    Actor linkedA;
    Actor lastNode;
    static Actor sharedActor = null;
    public int posX;
    public int posY;
    public int layer;
    int[] altSlots;
    public Sprite sprite;
    public Actor target2;
    public int hpPool;
    public short typeId;
    public int actionCooldowns;
    public int[] cornerX;
    public int pathCol;
    public int row;
    public int layout;
    public int actionPhase;
    public static int lastIndex = -1;
    public static short[] stepTable;
    public static short[] lookupTable2;
    public int keypointIdx;
    public boolean active = false;
    public static Actor cursor = null;
    public static int mode2 = 0;
    public static boolean dirtyFlag = false;
    static int[] spawnArgs = new int[3];
    static int animTime;
    static int globalTimer;
    public static short[][] speedTable;
    public static short[][] accelTable;
    int mode = 3;
    boolean moving = false;
    boolean blocked;
    public boolean isSmall = false;
    public int targetX;
    public int targetY;
    int idleTicks = 0;
    public int anchorX;
    int anchorDir;
    public static int actionMode = 0;
    public int animFrame;
    public int animDir;
    public int level;
    public int aggroTimer;
    public int computeStepPath;
    public int distance2;
    public long[] keyBits = new long[24];
    private static Sprite[] animCache = new Sprite[32];
    int blockedCount;
    int actionState;
    int attackCooldowns;
    int score;
    static int exitTimer;
    public int waitTimer = 0;
    static int[] quadBuffer = new int[4];
    public static int[][] routeTable;
    public static int selectedId;
    static int dragState = 0;
    static int initValue = ((Actor) null).baseValue;

    private void handleEvent(int event, Actor source) {
        switch (event & 0xff) {
            case 4:
                updateBehavior();
                // An empty current slot is swapped out unless a challenge pins this slot as its
                // forced slot, or the challenge type is 27 or 58.
                if (Game.ammo[toBaseType(state[3])] <= 0 && state[3] != 0
                        && (Game.challengeIndex < 0 || Game.forcedSlot == 0 || Game.challengeType != 41 && Game.challengeType != 1 && Game.challengeType != 59 || state[3] != Game.forcedSlot - 1)
                        && (Game.challengeIndex < 0 || Game.challengeType != 27 && Game.challengeType != 58)) {
                    cycleSlot();
                    // The cursor is recentred only when the slot that was switched to is 8 or 9.
                    if (state[3] != 8 && state[3] != 9) {
                        break;
                    }
                    centerCursor();
                    return;
                }
                break;
            case 6:
            case 13:
                { // 受到伤害
                    // A type-6 hit is ignored entirely in action mode 5 on level 15.
                    if ((event & 0xff) == 6 && actionMode == 5 && level == 15) {
                        return;
                    }
                    // A type-13 hit interrupts any action mode except 0, 2, 3 and 11.
                    if (actionMode != 0 && actionMode != 3 && actionMode != 2 && (event & 0xff) == 13 && actionMode != 11) {
                        setState(0);
                    }
                    // Bits 8–15 of the event carry the amount and the low byte the event type. For
                    // example, 2569 = 0x0A09 is type 9 with 10 points.
                    int damage = event >> 8 & 0xff;
                    if ((event & 0xff) == 6) {
                        damage = MathUtil.fromFixed(damage * 140);
                    }
                    // 护盾先吸收伤害
                    if ((event & 0xff) == 6 && Game.shield > 0) {
                        Game.shield -= damage;
                        if (Game.shield < 0) {
                            // Whatever the shield could not absorb carries through to HP. If the
                            // shield held, nothing reaches HP.
                            damage = -Game.shield;
                        } else {
                            damage = 0;
                        }
                    }
                    stats[0] -= damage;
                    if ((event & 0xff) == 13) {
                        setAnimFrame(this, 28, state[1], 1);
                        idleTicks = 0;
                    }
                    if (Game.questItemType == state[8]) {
                        applyAction(12, source);
                    }
                    // HP is clamped at 0, or refilled to 100 in god mode, before the death
                    // animation and the death action.
                    if (stats[0] <= 0) {
                        if (Game.godMode) {
                            stats[0] = 100;
                        } else {
                            stats[0] = 0;
                        }
                        setAnimFrame(this, 29, state[1], -1);
                        applyAction(7, source);
                        return;
                    }
                    if ((event & 0xff) == 13) {
                        setAnimFrame(this, 28, state[1], 1);
                    }
                    // The actor strikes back only when idle, holding a slot other than 0, 8 or 9,
                    // and not showing frame 167.
                    if (actionMode == 0 && state[3] > 0 && state[3] != 9 && state[3] != 8 && Game.canRetaliate(source) && frameOf(this) != 167) {
                        target2 = source;
                        faceUnit(target2);
                        setState(5);
                    }
                    Game.spawnEffect(posX, posY, 2, 0, 0, -1);
                    return;
                }
            case 7: // 死亡
                // Death is handled once: later death events return here until playerDead is
                // cleared.
                if (Game.playerDead) {
                    return;
                }
                Game.focusRow = -1;
                Game.focusColumn = -1;
                Game.clearInput();
                if (actionMode == 11) {
                    clearTarget();
                }
                Game.playerDead = true;
                Game.pendingAction = -1;
                Game.setPointer(-1, -1, false);
                Game.statusText = "";
                Game.dialogId = -1;
                speed = 0;
                flags = 1;
                stats[0] = 0;
                Game.comboCount = 0;
                updateVelocity();
                setAnimFrame(this, 29, state[1], -1);
                if (source != null) {
                    Game.lastAttacker = source;
                }
                Game.endTimer = 0;
                Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
                Game.endPhase = 1;
                Game.changeScreen(0, 4, true);
                return;
            case 9:
                stats[0] -= event >>> 8 & 0xff;
                if (actionMode != 0 && actionMode != 6) {
                    setState(0);
                    setAnimFrame(this, 29, state[1], -1);
                }
                if (stats[0] <= 0) {
                    if (Game.godMode) {
                        stats[0] = 100;
                        return;
                    }
                    stats[0] = 0;
                    // state[1] is a 16-step facing in 0–15. Dividing by 4 folds it into a quarter
                    // in 0–3.
                    state[1] /= 4;
                    setAnimFrame(this, 29, state[1], -1);
                    applyAction(7, source);
                    return;
                }
                break;
            case 10:
                Game.clearInput();
                Game.focusRow = -1;
                Game.focusColumn = -1;
                Game.exitReached = true;
                Game.setPointer(-1, -1, false);
                Game.statusText = "";
                Game.dialogId = -1;
                speed = 0;
                flags = 1;
                flags |= 0x400;
                Game.endTimer = 0;
                Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
                Game.endPhase = 1;
                Game.exiting = true;
                exitTimer = 0;
                setAnimFrame(this, 29, state[1], -1);
                Game.changeScreen(0, 4, true);
                return;
            case 11:
                if (actionMode == 11) {
                    clearTarget();
                }
                computeDirection(source, false);
                state[1] /= 4;
                // 低 8 位为 9：扣 10 点血
                handleEvent(2569, source);
                // The hit effect is spawned only when the source moves faster than toFixed(2000 /
                // tickRate) and flag 0x400 is not already set.
                if ((flags & 0x400) == 0 && MathUtil.abs(source.offsetX) + MathUtil.abs(source.offsetY) > MathUtil.toFixed(2000 / Game.tickRate)) {
                    int pushX = (posX - source.posX < 0 ? -1 : 1) * MathUtil.toFixed(8);
                    int pushY = (posY - source.posY < 0 ? -1 : 1) * MathUtil.toFixed(8);
                    byte dir = state[1];
                    Game.spawnEffect(posX + pushX, posY + pushY, 2, 0, 0, dir);
                }
                speed = 0;
                // Of the old flags only bit 0x100 survives. Bit 2 is set, and 0x400 is added on
                // the next line.
                flags = 2 | flags & 0x100;
                flags |= 0x400;
                Game.heldObject = null;
                Game.holding = false;
                setAnimFrame(this, 29, (byte) (state[1] & 3), -1);
                break;
            case 12:
                { // 掉落物品
                    // There is nothing to drop when no item is carried (state[8] < 0) and the slot
                    // is 0.
                    if (state[8] < 0 && state[3] < 1) {
                        break;
                    }
                    Game.spawnParams[11] = 0;
                    Game.spawnParams[0] = 7;
                    Game.spawnParams[2] = MathUtil.fromFixed(posX);
                    Game.spawnParams[3] = MathUtil.fromFixed(posY);
                    Game.spawnParams[10] = -1;
                    Game.spawnParams[4] = 0;
                    Game.spawnParams[5] = 0;
                    Actor drop;
                    (drop = obtain(Game.spawnParams)).flags = 0;
                    drop.stats[9] = 1;
                    // A held slot takes priority over the carried item as the dropped type.
                    drop.typeId = state[3] >= 1 ? (short) state[3] : (short) state[8];
                    drop.posY += MathUtil.toFixed(20);
                    // The 20-unit downward shift is undone when the tile's layer, with bits 0xe0
                    // masked off, differs from the actor's layer.
                    if ((Game.layerAt(0, TileMap.tileIndexAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) & ~0xe0) != layer) {
                        drop.posY -= MathUtil.toFixed(20);
                    }
                    drop.offsetX = 0;
                    drop.offsetY = 0;
                    drop.speed = 0;
                    drop.state[1] = 0;
                    drop.refreshSprite();
                    if (Game.questItemType == state[8]) {
                        drop.flags |= 0x800;
                        Game.trackItem(drop);
                    }
                    // The carried item is cleared so the same item is not dropped twice.
                    state[8] = -1;
                    return;
                }
            case 15:
                // The first call only arms flag 4 and restarts the idle clock. Once idleTime
                // reaches 1500, event 10 fires and flag 0x2000 is cleared.
                if ((flags & 4) != 4) {
                    flags |= 4;
                    Game.idleTime = 0;
                } else if (Game.idleTime >= 1500) {
                    applyAction(10, source);
                    flags &= ~0x2000;
                    return;
                }
                flags |= 0x2000;
                return;
            default:
                break;
        }
    }

    private void handleMarkerEvent(int event, Actor source) {
        switch (event & 0xff) {
            case 2:
                flags &= ~8;
                flags &= ~4;
                if (!Game.lastAttacker.tryMoveTo(Game.player, true)) {
                    return;
                }
                break;
            case 3:
                source.flags |= 0x100000;
                if (state[6] != 11) {
                    startBehavior((byte) 11, source);
                }
                break;
            case 6:
                takeDamage(event >> 8 & 0xff);
                return;
            case 7:
                if (this == Game.player) {
                    select(posX, posY);
                    Game.player.state[1] = (byte) (Game.player.state[1] & 3);
                    if (Game.pendingReset) {
                        Game.player.setState(0);
                        Game.pendingReset = false;
                    }
                    Game.player.applyAction(7, source);
                }
                reset();
                return;
            case 9:
                if (Game.markerImmune) {
                    return;
                }
                takeDamage(event >> 8 & 0xff);
                return;
            case 10:
                // The idle timeout applies only while state[17] is below 3. Otherwise the event
                // just sets 0x2000.
                if (state[17] < 3) {
                    if ((flags & 4) != 4) {
                        flags |= 4;
                        Game.idleTime = 0;
                    } else if (Game.idleTime >= 1500) {
                        // Event 2 goes to this actor and event 10 to the player.
                        applyAction(2, source);
                        Game.player.applyAction(10, source);
                        flags &= ~0x2000;
                        return;
                    }
                }
                flags |= 0x2000;
                return;
            default:
                break;
        }
    }

    private int calcMoveRange() {
        int base = MathUtil.fromFixed(this.distance2);
        if (this.level == 16) {
            base -= MathUtil.toFixed(60);
        }
        int remaining;
        // The result is clamped to 0, so callers never get a negative range.
        if ((remaining = base - this.aggroTimer / 100 - Game.slotStat(this.state[3], 2)) < 0) {
            return 0;
        }
        return remaining;
    }

    private int calcRange(boolean useAlt) {
        int base = MathUtil.fromFixed(this.distance2);
        if (this.level == 16) {
            base -= 60;
        }
        int range;
        if (useAlt) {
            range = base - this.computeStepPath;
        } else {
            range = base - this.aggroTimer;
        }
        int remaining;
        // Like calcMoveRange, the result never goes below 0.
        if ((remaining = range - Game.slotStat(this.state[3], 2)) < 0) {
            return 0;
        }
        return remaining;
    }

    private boolean hitTestRegion(int worldX, int worldY) {
        if (Game.doorRects == null || Game.challengeIndex != -1) return false;
        // Tile coordinates past the right or bottom edge are clamped to the last column or row.
        // Anything still outside the cell array is rejected below.
        int tCol = MathUtil.fromFixed(worldX) / (TileMap.cellWidth(0) * 16);
        int tRow = MathUtil.fromFixed(worldY) / (TileMap.cellHeight(0) * 16);
        if (tCol >= TileMap.columns) tCol = TileMap.columns - 1;
        if (tRow >= TileMap.rows) tRow = TileMap.rows - 1;
        int tIdx = tRow * TileMap.columns + tCol;
        if (tIdx < 0 || tIdx >= TileMap.cells.length) return false;
        // The low 5 bits of a cell select which door table applies to that tile.
        int oid = TileMap.cells[tIdx] & 0x1f;

        if (Game.doorRects[oid] == null) return false;
        // Each door record is seven shorts: x, y, quarter direction, next area, width, height, and
        // a tile index filter where -1 matches any tile.
        for (int i = 0; i < Game.doorRects[oid].length / 7; i++) {
            int relX = MathUtil.toFixed(Game.doorRects[oid][i * 7 + 0]) + MathUtil.toFixed(TileMap.cellX(tIdx));
            int relY = MathUtil.toFixed(Game.doorRects[oid][i * 7 + 1]) + MathUtil.toFixed(TileMap.cellY(tIdx));
            int rW = MathUtil.toFixed(Game.doorRects[oid][i * 7 + 4]);
            int rH = MathUtil.toFixed(Game.doorRects[oid][i * 7 + 5]);
            short cd = Game.doorRects[oid][i * 7 + 2];
            short checkIdA = Game.doorRects[oid][i * 7 + 6];
            if (checkIdA != -1 && checkIdA != tIdx) continue;
            if (!Game.exiting) {
                if (worldX <= relX + rW && worldX >= relX && worldY <= relY + rH && worldY >= relY) {
                    // A door direction cd times 4 is compared on the 16-step facing and accepts
                    // one step either side. For example, cd = 1 accepts facings 3, 4 and 5.
                    if (cd * 4 == this.state[1] || cd * 4 == (this.state[1] + 15 & 0xF) || cd * 4 == (this.state[1] + 1 & 0xF)) {
                        Game.nextArea = Game.doorRects[oid][i * 7 + 3];
                        // The actor is turned to face the opposite way: adding 8 of 16 steps is a
                        // half turn.
                        this.state[1] = (byte) ((cd * 4 + 8) & 0xF);
                        this.speed = 0;
                        this.state[17] = 0;
                        this.heading = MathUtil.toFixed(roundAngleByte(this.state[1]));
                        clearMotion();
                        // The actor is moved 16 units on each axis along the sign of the new
                        // facing's step, not its length.
                        this.posX += (Actor.stepTable[this.state[1] * 2] > 0 ? 1
                                : Actor.stepTable[this.state[1] * 2] == 0 ? 0 : -1)
                                * MathUtil.toFixed(16);
                        this.posY += (Actor.stepTable[this.state[1] * 2 + 1] > 0 ? 1
                                : Actor.stepTable[this.state[1] * 2 + 1] == 0 ? 0 : -1)
                                * MathUtil.toFixed(16);
                        refreshSprite();
                        return true;
                    }
                }
            } else {
                // In exit mode the actor's own position is tested, and cd is compared to the
                // facing without the times-4 scaling.
                if (this.posX <= relX + rW && this.posX >= relX && this.posY <= relY + rH && this.posY >= relY) {
                    if (cd == this.state[1] || (this.state[0] == 2 && cd - this.state[1] <= 3)) {
                        Game.nextArea = Game.doorRects[oid][i * 7 + 3];
                        clearMotion();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean tryRegionAt(int worldX, int worldY) {
        return hitTestRegion(worldX, worldY);
    }

    private boolean tryRegionHere() {
        return hitTestRegion(this.posX, this.posY);
    }

    private boolean tryInteractAt(int worldX, int worldY) {
        return tryLinkAt(worldX, worldY);
    }

    private boolean tryLinkAt(int worldX, int worldY) {
        if (Game.portalRects == null) return false;
        int tCol = MathUtil.fromFixed(worldX) / (TileMap.cellWidth(0) * 16);
        int tRow = MathUtil.fromFixed(worldY) / (TileMap.cellHeight(0) * 16);
        if (tCol >= TileMap.columns) tCol = TileMap.columns - 1;
        if (tRow >= TileMap.rows) tRow = TileMap.rows - 1;
        int tIdx = tRow * TileMap.columns + tCol;
        if (tIdx < 0 || tIdx >= TileMap.cells.length) return false;
        int oId = TileMap.cells[tIdx] & 0x1f;

        if (Game.portalRects[oId] == null) return false;
        // Each portal record is nine shorts: x, y, quarter direction, target tile index, target
        // record index, an enable byte (low byte 0 skips it), width, height, and a value that must
        // be nonzero unless exiting.
        for (int i = 0; i < Game.portalRects[oId].length / 9; i++) {
            int relX = MathUtil.toFixed(Game.portalRects[oId][i * 9 + 0]) + MathUtil.toFixed(TileMap.cellX(tIdx));
            int relY = MathUtil.toFixed(Game.portalRects[oId][i * 9 + 1]) + MathUtil.toFixed(TileMap.cellY(tIdx));
            int rW = MathUtil.toFixed(Game.portalRects[oId][i * 9 + 6]);
            int rH = MathUtil.toFixed(Game.portalRects[oId][i * 9 + 7]);
            int rT = MathUtil.toFixed(Game.portalRects[oId][i * 9 + 8]);
            short cd = Game.portalRects[oId][i * 9 + 2];
            // When not exiting, a record is skipped if the actor is outside it or faces neither
            // toward nor away from its direction within one step. When exiting, it is skipped
            // unless the facing equals cd, or state[0] is 2 and cd - facing is at most 3.
            if (rT == 0 && !Game.exiting
                    || worldX > relX + rW || worldX < relX || worldY > relY + rH || worldY < relY
                    || (cd * 4 != this.state[1]
                            && cd * 4 != (this.state[1] + 15 & 0xF)
                            && cd * 4 != (this.state[1] + 1 & 0xF)
                            || Game.exiting)
                    && (cd * 4 != (this.state[1] + 8 & 0xF)
                            && cd * 4 != (this.state[1] + 8 + 15 & 0xF)
                            && cd * 4 != (this.state[1] + 1 + 8 & 0xF)
                            || Game.exiting)
                    && (cd != this.state[1] && (this.state[0] != 2 || cd - this.state[1] > 3)
                            || !Game.exiting)
                    || (Game.portalRects[oId][i * 9 + 5] & 0xFF) == 0) continue;
            short tgtIdx = Game.portalRects[oId][i * 9 + 4];
            short tgtId = Game.portalRects[oId][i * 9 + 3];
            // The target's table comes from the low 5 bits of the target tile's cell, not the
            // current one, so a portal can lead into a tile of a different kind.
            int tgtOId = TileMap.cells[tgtId] & 0x1f;
            this.targetX = MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 0]
                            + Game.portalRects[tgtOId][tgtIdx * 9 + 6] / 2)
                            + MathUtil.toFixed(TileMap.cellX(tgtId));
            this.targetY = MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 1]
                            + Game.portalRects[tgtOId][tgtIdx * 9 + 7] / 2)
                            + MathUtil.toFixed(TileMap.cellY(tgtId));
            // Arrival faces away from the target portal: (cd + 2) & 3, so quarter 1 gives 3 and
            // quarter 3 gives 1.
            this.state[15] = (byte) (Game.portalRects[tgtOId][tgtIdx * 9 + 2] + 2 & 3);
            this.state[17] = 0;
            if (!Game.exiting) {
                switch (this.state[15]) {
                    case 0:
                        // Outside exit mode the landing point is pushed two portal widths or
                        // heights past the target's centre in the arrival quarter.
                        this.targetX += MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 6] * 2);
                        break;
                    case 1:
                        this.targetY -= MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 7] * 2);
                        break;
                    case 2:
                        this.targetX -= MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 6] * 2);
                        break;
                    case 3:
                        this.targetY += MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 7] * 2);
                        break;
                    default:
                        break;
                }
                // From here state[15] holds the 16-step form of the arrival quarter: 0, 4, 8 or
                // 12.
                this.state[15] *= 4;
                switch (this.state[15]) {
                    case 0:
                        this.targetX += MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 6] * 2);
                        break;
                    case 1:
                        this.targetY -= MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 7] * 2);
                        break;
                    case 2:
                        this.targetX -= MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 6] * 2);
                        break;
                    case 3:
                        this.targetY += MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 7] * 2);
                        break;
                    default:
                        break;
                }
            } else {
                switch (this.state[15]) {
                    case 0:
                        // During an exit the push is only half a width or height from the centre.
                        this.targetX += MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 6] / 2);
                        break;
                    case 1:
                        this.targetY -= MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 7] / 2);
                        break;
                    case 2:
                        this.targetX -= MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 6] / 2);
                        break;
                    case 3:
                        this.targetY += MathUtil.toFixed(Game.portalRects[tgtOId][tgtIdx * 9 + 7] / 2);
                        break;
                    default:
                        break;
                }
            }
            // 背向入口进入时停下
            if ((cd * 4 == (this.state[1] + 8 & 0xF)
                    || cd * 4 == (this.state[1] + 8 + 15 & 0xF)
                    || cd * 4 == (this.state[1] + 1 + 8 & 0xF)) && !Game.exiting) {
                this.speed = 0;
                updateVelocity();
            }
            clearMotion();
            return true;
        }
        return false;
    }

    private boolean tryLinkHere() {
        return tryLinkAt(this.posX, this.posY);
    }

    /**
     * Input signs map to even 16-step codes: right 0, up-right 2, up 4, up-left 6, left 8,
     * down-left 10, down 12, down-right 14. No input gives -1.
     */
    public static int getDirectionCode() {
        int[] dir = new int[]{0, 0};
        readRawDirection(dir);
        if (dir[0] < 0) {
            if (dir[1] > 0) return 10;
            if (dir[1] < 0) return 6;
            return 8;
        } else if (dir[0] > 0) {
            if (dir[1] > 0) return 14;
            if (dir[1] < 0) return 2;
            return 0;
        } else {
            if (dir[1] > 0) return 12;
            if (dir[1] < 0) return 4;
            return -1;
        }
    }

    private void updateMovement() {
        if (this.active) {
            // After 900 idle ticks control is released, and the slot falls back to 0 if it is
            // empty and not a pinned forced slot.
            if (this.idleTicks >= 900) {
                this.target2 = null;
                setState(0);
                Game.releaseControl(this);
                active = false;
                if ((Game.challengeIndex < 0 || Game.forcedSlot == 0
                        || (Game.challengeType != 41 && Game.challengeType != 1
                              && Game.challengeType != 59)
                        || this.state[3] != Game.forcedSlot - 1)
                        && Game.ammo[toBaseType(this.state[3])] <= 0) {
                    this.state[3] = 0;
                }
            }
            return;
        }
        int dir = getDirectionCode();
        if (dir >= 0) {
            // stepTable holds an x,y pair per direction, so a code is doubled to index it.
            int angleIdx = dir * 2;
            int stepX = MathUtil.fromFixed(stepTable[angleIdx]
                    * Game.cursorSpeed * MathUtil.frameTime / Game.tickRate);
            int stepY = MathUtil.fromFixed(stepTable[angleIdx + 1]
                    * Game.cursorSpeed * MathUtil.frameTime / Game.tickRate);
            cursor.posX += stepX;
            cursor.posY += stepY;
            // 光标不能离玩家太远
            if (MathUtil.abs(MathUtil.fromFixed(
                            cursor.posX - Game.player.posX)) > Game
                            .slotStat(Game.player.state[3], 0))
                cursor.posX -= stepX;
            if (MathUtil.abs(MathUtil.fromFixed(
                            cursor.posY - Game.player.posY)) > Game
                            .slotStat(Game.player.state[3], 0))
                cursor.posY -= stepY;
            // The cursor is kept 16 pixels inside the map on every side.
            if (cursor.posX < MathUtil.toFixed(16))
                cursor.posX = MathUtil.toFixed(16);
            if (cursor.posX > MathUtil
                    .toFixed(TileMap.pixelWidth(0) - 16))
                cursor.posX = MathUtil
                        .toFixed(TileMap.pixelWidth(0) - 16);
            if (cursor.posY < MathUtil.toFixed(16))
                cursor.posY = MathUtil.toFixed(16);
            if (cursor.posY > MathUtil
                    .toFixed(TileMap.pixelHeight(0) - 16))
                cursor.posY = MathUtil
                        .toFixed(TileMap.pixelHeight(0) - 16);
            Game.scrollTo(MathUtil.fromFixed(cursor.posX), MathUtil.fromFixed(cursor.posY), 0, 0);
            if (!this.isSmall) {
                this.faceToward(cursor.posX, cursor.posY);
                pickFrame();
                setAnimFrame(this, this.animFrame, this.state[1], this.animDir);
            }
        }
        // Bits 0x10 and 0x08 are cleared together, then only 0x08 is set again.
        Game.player.flags &= ~0x18;
        Game.player.flags |= 8;
        if (!MathUtil.keyPressed(11) && !MathUtil.keyPressed(5)) {
            if (MathUtil.keyPressed(6)) {
                this.flags &= ~0x18;
                this.target2 = null;
                this.setState(0);
                Game.releaseControl(this);
            }
        } else {
            this.applyAction(4, cursor);
            this.target2 = cursor;
            // Slots 0 and 9 cannot aim, so control is handed back straight away.
            if (this.state[3] == 9 || this.state[3] == 0) {
                this.target2 = null;
                this.setState(0);
                Game.releaseControl(this);
                return;
            }
            this.idleTicks = 0;
            this.active = true;
            if (!this.isSmall) {
                faceToward(cursor.posX, cursor.posY);
                pickFrame();
                this.animFrame++;
                this.animDir = 1;
                setAnimFrame(this, this.animFrame, this.state[1], this.animDir);
            }
        }
    }

    private static void centerCursor() {
        cursor.posX = Game.player.posX;
        cursor.posY = Game.player.posY;
        cursor.posX += stepTable[Game.player.state[1] * 8] * 92;
        cursor.posY += stepTable[Game.player.state[1] * 8 + 1] * 92;
        Game.player.target2 = cursor;
        Game.player.setTarget(cursor);
    }

    public static void resetTicks() { mode2 = 0; }

    /** 低位计数到 255 为止；达到阈值的项在第 24 位起置位。 */
    public static void advanceTicks() {
        // The count is capped at 255. Reaching a threshold sets bit 24 + i once and never clears
        // it, so at most eight thresholds fit in the int.
        if ((mode2 & 0xFFFF) < 255) mode2++;
        for (int i = 0; i < Game.tickThresholds.length; i++)
            if ((mode2 & 0xFF) >= Game.tickThresholds[i] && (mode2 & (1 << (i + 24))) == 0)
                mode2 |= (1 << (i + 24));
    }

    private static boolean canAdvance() { return true; }

    public static void setResourceLimit(int type, int arg) {
        // Types 2 and 3 share pool 1, and type 5 shares pool 4.
        if (type == 2 || type == 3) type = 1;
        if (type == 5) type = 4;
        int val = MathUtil.limit(Game.slotStat(type, 6), arg);
        // Packs (val - 1) into the high 16 bits and stat 7 into the low 16. For example, val 3 and
        // stat 10 give (2 << 16) | 10 = 131082.
        Game.ammo[type] = ((val - 1) << 16) | Game.slotStat(type, 7);
    }

    public final void cycleSlot() {
        // While a forced-slot challenge of type 41, 1 or 59 is active, the slot cannot change.
        if (Game.challengeIndex != -1 && Game.forcedSlot != 0
                && (Game.challengeType == 41 || Game.challengeType == 1 || Game.challengeType == 59)) return;
        // The slot wraps through 0–10 and skips empty slots. Slot 0 always ends the loop, so it
        // stops within 11 steps even with no ammo anywhere.
        do {
            this.state[3] = (byte) ((this.state[3] + 1) % 11);
        } while (Game.ammo[toBaseType(this.state[3])] <= 0
                && this.state[3] != 0 || !canAdvance());
    }
}
