final class Actor {
    public static final int[] defaultStats = {34, 96, 0, 0, 3};
    public int speed = 0;
    int offsetX = 0;
    int offsetY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    public static Actor[] allUnits;
    public int health2;
    static int[] rectBuf = new int[4];
    Actor nextActor;
    Actor guardUnit;
    static Actor current = null;
    static boolean paused = false;
    public int posX;
    public int posY;
    public int layer;
    public int kind;
    public int animFrame3;
    public Sprite sprite;
    public Actor target2;
    public short typeId;
    public int count;
    public int[] heights;
    public int actionPhase;
    public int moveDirX;
    public int blockedCount;
    public int score;
    public int ammo;
    public int delayCounter;
    public static short[] stepTable;
    public static int combatPhase = 0;
    public int lastY = -1;
    public static int frameCounter = 0;
    public static boolean dirtyFlag = false;
    static Actor playerUnit = null;
    static int actionDelay;
    static Actor hoverActor;
    public static short[][] speedTable;
    int level = 3;
    int levelIndex = 0;
    static boolean attackedFlag;
    boolean attacking = false;
    int cooldownTicks = 0;
    boolean blocked;
    boolean blocked2;
    int lastRowIndex;
    int lastColIndex;
    boolean active2;
    public int ammoMax;
    int attackPower;
    public int aggression;
    public int targetX;
    public int targetY;
    int idleTicks = 0;
    int actionTimer = 0;
    int itemCount;
    int blockCounter = -1;
    static int stance;
    public static int activeSlot = -1;
    public int aggroTimer;
    int pauseTicks = 0;
    public static int NO_TARGET = -1;
    static boolean autoMode = false;
    boolean blocked3;
    int alignMode;
    int fadeMax;
    int idleTicks2;
    int chainIndex;
    int chainLen;
    int speedDivisor;
    int actionRange;
    static int ammoBank;
    static int fleeThreshold;
    static int bestDistance;
    public int attackCooldown;
    public boolean chargeFlag;
    static int controlTimer;
    int savedAngle;
    int attackCount;
    int driftX;
    int dodgeCount;
    int controlState;
    public int momentum;
    public int maxMomentum;
    public static int bestLevel;
    public static int bestGold;
    public static int bestChain;
    int dropRange;
    int dropSeed;
    public int[] attackOffsets;
    static int effectXBase = 0;
    static int effectYBase = 0;
    public boolean blockedByTarget = false;
    int histIndex;
    int histLen;
    public int bounceCount;
    public static byte[] buffer2;

    final void prepareTurn() {
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.state[1] = this.state[15];
        if (this.state[0] != 1) {
            // The heading is re-derived from the new facing byte, so heading and state[1] agree
            // before any move is dispatched.
            this.heading = MathUtil.toFixed(roundAngleByte(this.state[1]));
            this.state[17] = 1;
            // This steps speed down at most twice, and the second step only if the first left it
            // positive.
            if (this.speed > 0) {
                this.dispatchMove(-1);
                if (this.speed > 0) {
                    this.dispatchMove(-1);
                }
            }
            this.levelIndex = 0;
            this.cooldownTicks = 0;
            this.savedAngle = this.heading;
            this.updateVelocity();
            this.refreshSprite();
        }
        // The pending facing and target are marked unused with -1 after being applied, so the same
        // move is not consumed twice.
        this.state[15] = -1;
        this.targetY = -1;
        this.targetX = -1;
        // The tile flags are masked with ~0xe0, so bits 5 to 7 of the low byte never reach layer.
        this.layer = Game.getTileFlags(0, TileMap.getTile(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
        Game.focusOn(this.posX, this.posY);
        Game.turnToggle = !Game.turnToggle;
        TileMap.refresh();
        Game.turnPhase = 3;
        MathUtil.resetInput();
        this.flags &= ~0x200000;
    }

    /**
     * Any direction that is not positive, including 0, steps down.
     */
    private void dispatchMove(int direction) {
        if (direction > 0) {
            this.advanceStageUp();
            return;
        }
        this.advanceStageDown();
    }

    /**
     * A chain of 0 stops momentum and resets levelIndex. A non-zero chain opposite in sign to the
     * current momentum first zeroes momentum and snaps the heading to the sprite's current
     * animation, so reversing never carries speed over.
     */
    private void setMoveDirection(int chain) {
        bestChain = chain;
        if (chain == 0) {
            if (this.momentum == 0) {
                return;
            }
            if (this.momentum > 0) {
            }
            this.momentum = 0;
            this.levelIndex = 0;
            return;
        }
        if (this.momentum != 0 && (this.momentum > 0 ? 1 : this.momentum == 0 ? 0 : -1) != (chain > 0 ? 1 : chain == 0 ? 0 : -1)) {
            this.momentum = 0;
            this.state[1] = (byte) this.getAnimIndex(this.sprite.anim);
            this.heading = MathUtil.toFixed(roundAngleByte(this.state[1]));
        }
        // While bounceCount is 1, the momentum reset above still happens but no acceleration or
        // deceleration is applied.
        if (this.bounceCount != 1) {
            if (chain < 0) {
                this.decelerate();
            }
            if (chain > 0) {
                this.accelerate();
            }
        }
    }

    private void advancePath() {
        // The player unit only syncs the view here. Other units recompute velocity and then move
        // by speed along state[1], scaled down by Game.trigScale.
        if (playerUnit == this) {
            this.syncView();
            return;
        }
        this.speed = 0;
        this.updateVelocity();
        this.offsetX = this.speed * MathUtil.cos(roundAngleByte(this.state[1])) / Game.trigScale;
        this.offsetY = this.speed * MathUtil.sin(roundAngleByte(this.state[1])) / Game.trigScale;
        this.moveAndCollide();
    }

    /**
     * Unit setup. values[6] supplies the initial facing. posX and posY arrive in pixels and are
     * converted to fixed point after the sprite is built with the pixel values.
     */
    private void initStance(int[] values) {
        this.clearMotion();
        this.blocked2 = true;
        this.lastColIndex = -1;
        this.lastRowIndex = -1;
        this.chargeFlag = false;
        bestGold = -1;
        // maxMomentum is read from levelTable with the level held before level is overwritten
        // below.
        this.maxMomentum = levelTable[this.level][0];
        this.momentum = 0;
        this.state[2] = -1;
        this.state[18] = -1;
        this.flags |= 3;
        // After the remapping below, kind always ends as 22, 25 or 26. That is why the switch
        // further down lists only those three.
        this.kind += 20;
        if (this.kind == 24 || this.kind == 28) {
            this.kind = (byte) (MathUtil.randomRange(0, 2) > 0 ? 26 : 22);
        }
        if (this.kind == 23 || this.kind == 27) {
            --this.kind;
        }
        // The level is set to -1 here so that only the out-of-range branches or the switch below
        // assign it. The values 0 and 11 from those branches survive the 25 case.
        this.level = -1;
        if (this.kind < 22) {
            this.kind = 25;
            this.health2 = 2;
            this.level = 0;
            this.flags |= 0x20;
        } else if (this.kind > 28) {
            this.kind = 25;
            this.health2 = 3;
            this.level = 11;
            this.typeId = 32;
        }
        this.sprite = new Sprite(Game.frames[this.kind], this.posX, this.posY);
        this.posX = MathUtil.toFixed(this.posX);
        this.posY = MathUtil.toFixed(this.posY);
        this.layer = Game.getTileFlags(0, TileMap.getTile(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
        this.state[1] = 0;
        this.sprite.setAnimation(this.state[1], -1);
        this.count = 3;
        this.advanceTicks();
        this.copyParts();
        this.stats[8] = this.stats[4];
        // stats[9] is 30% of stats[5] in integer arithmetic, e.g. 205 gives 61.
        this.stats[9] = (short)(this.stats[5] * 3 / 10);
        this.stats[7] = 3300;
        this.stats[6] = 500;
        this.speed = 0;
        this.state[1] = (byte) values[6];
        // Facing steps are 16 units apart on a 256-unit circle, counted down from 256, e.g.
        // state[1] = 4 gives 192.
        this.heading = MathUtil.toFixed(256 - this.state[1] * 16);
        this.sprite.setAnimation(this.state[1], -1);
        this.computeBounds();
        switch (this.kind) {
            case 22: {
                this.level = 3;
                break;
            }
            case 25: {
                if (this.level == 0 || this.level == 11) break;
                this.level = 1;
                break;
            }
            case 26: {
                this.level = 4;
                break;
            }
        }
        this.resetTimers();
        if (this.state[0] == 3 && Game.gameMode == 4) {
            this.setAction((byte) 17, null);
        }
        this.aggression = MathUtil.randomRange(0, 100);
        // The health2 overrides run in this order: flag 0x20 forces 2, level 11 forces 3, and the
        // last check may force 1 together with typeId 16. A later rule wins.
        if (this.state[0] == 3 && this.sprite.frame.paletteCount > 2) {
            this.health2 = MathUtil.randomRange(0, this.sprite.frame.paletteCount - 1);
        } else {
            this.health2 = 0;
        }
        if (this.level == 1 && this.health2 == 2 && (this.flags & 0x20) != 32) {
            this.health2 += MathUtil.randomRange(-1, 2);
        }
        if ((this.flags & 0x20) == 32) {
            this.health2 = 2;
        }
        if (this.level == 11) {
            this.health2 = 3;
        }
        if (this.level == 1 && (this.flags & 0x20) != 32 && (this.health2 == 1 || MathUtil.randomRange(0, 6) < 1)) {
            this.health2 = 1;
            this.typeId = 16;
        }
        controlTimer = 0;
        this.controlState = 0;
        this.savedAngle = this.heading;
        this.attackCount = 0;
        this.dodgeCount = 0;
        this.driftX = 0;
    }

    private void drawUnit() {
        this.copyParts();
        boolean wasTarget = false;
        this.active2 = false;
        // A non-player unit with a clear path is not drawn at all. The player's first such frame
        // only sets dirtyFlag and returns.
        if (playerUnit == this) {
            wasTarget = this.active2 = this.hasClearPath(this);
        } else if (this.active2 = this.hasClearPath(this)) {
            return;
        }
        if (playerUnit == this && this.active2 && !dirtyFlag) {
            dirtyFlag = true;
            return;
        }
        // Animation and tick are skipped only for the player while it has a clear path and a valid
        // layer.
        if (playerUnit != this || !wasTarget || this.layer == -1) {
            if (!this.blocked3) {
                this.stepAnimation();
            }
            this.tick();
        }
        if (Game.activeSkill != -1 && Game.skillType == 58 && Game.skillActive && Game.skillTarget == this && this.overlapsRect(MathUtil.toFixed(TileMap.getViewX(0) + Game.selectX), MathUtil.toFixed(TileMap.getViewY(0) + Game.selectY), MathUtil.toFixed(TileMap.getViewX(0) + Game.selectX + Game.selectWidth), MathUtil.toFixed(TileMap.getViewY(0) + Game.selectY + Game.selectHeight))) {
            Game.targetInRect = true;
        }
        this.sprite.frame.setPalette(this.health2);
        int lastFrame;
        // In that same hidden-player state, the last palette replaces the health2 palette.
        if (playerUnit == this && wasTarget && this.layer != -1 && (lastFrame = this.sprite.frame.paletteCount - 1) > 0) {
            this.sprite.frame.setPalette(lastFrame);
        }
        this.sprite.update();
        if ((this.flags & 0x20) == 32) {
            Frame effectFrame = Game.frames[62];
            int pivotX;
            int pivotIdx;
            if (this.state[6] == 9 || this.state[6] == 20 || this.state[6] == 14) {
                pivotX = this.sprite.anim;
                pivotIdx = MathUtil.frameCount % effectFrame.getFrameCount(this.sprite.anim);
            } else {
                pivotX = this.sprite.anim + 16;
                pivotIdx = 0;
            }
            effectFrame.drawAnimated(MathUtil.graphics, pivotX, pivotIdx, this.sprite.x, this.sprite.y, 0, 0, 0);
        }
        // The low-health marker shows at or below a quarter of stats[1], e.g. 50 of 200. A
        // stats[0] of -1 is excluded.
        if (this.stats[0] <= 25 * this.stats[1] / 100 && this.stats[0] != -1) {
            Frame effectFrame = Game.frames[55];
            int idx = MathUtil.frameCount % effectFrame.getFrameCount(this.sprite.anim - this.typeId);
            effectFrame.drawAnimated(MathUtil.graphics, this.sprite.anim - this.typeId, idx, this.sprite.x, this.sprite.y, 0, 0, 0);
        }
        if (Game.activeSkill != -1 && (Game.skillType == 61 || Game.skillType == 9) && Game.skillTarget == this || this.state[0] == 2 && (Game.skillType == 4 || Game.skillType == 62) && (Game.skillFlags & 2) == 2 && Game.highlightOn && (this.flags & 0x800) == 2048 && (!Game.highlightFilter || Game.highlightFilter && (this.flags & 0x4000) == 16384) || (this.flags & 0x180000) == 1572864 && this.speed == 0 && Game.highlightOn) {
            Frame effectFrame = Game.frames[47];
            int idx = MathUtil.frameCount % effectFrame.getFrameCount(0);
            effectFrame.drawAnimated(MathUtil.graphics, 0, idx, this.sprite.x, this.sprite.y, 0, 0, 0);
        } else if (this.speed != 0) {
            this.flags &= ~0x180000;
        }
        Frame frame;
        int frameTop = (frame = this.sprite.frame).resolveFrame(this.sprite.anim, this.sprite.frameIndex);
        int tmp2 = 0;
        int tmp3 = 0;
        int tmp4 = 0;
        int tmp5 = 0;
        // Only the hero keeps both 0x18 bits set together. Any other unit has them cleared here.
        if (this != Game.hero && (this.flags & 0x18) == 24) {
            this.flags &= ~0x18;
        }
        // The hero's target marker is drawn on even frames only, so it blinks.
        if (this == Game.hero && (this.flags & 0x18) == 24 && this.target2 != null && (MathUtil.frameCount & 1) == 0) {
            Frame animFrame;
            int animIdx = (animFrame = this.sprite.frame).resolveFrame(this.state[1], 0) & 0xFF;
            int[] pts = animFrame.getPoints(animIdx);
            short flipBits = animFrame.frameModules[this.sprite.anim];
            int offX = animFrame.getOffsetX(flipBits);
            int offY = animFrame.getOffsetY(flipBits);
            int pickIdx = 12;
            int dirX = MathUtil.toFixed(MathUtil.cos(256 - 16 * this.state[1])) / Game.trigScale;
            int dirY = MathUtil.toFixed(MathUtil.sin(256 - 16 * this.state[1])) / Game.trigScale;
            int hit;
            // Pick the marker point on the side of the facing line where the target stands
            if ((hit = this.sideOfLine(this.posX, this.posY, dirX, dirY, MathUtil.toFixed(1), this.target2.posX, this.target2.posY, 1) > 0 ? 1 : 0) != 0) {
                // Flip bit 1 mirrors the point horizontally and flip bit 2 mirrors it vertically.
                // The code below applies the same rule to both axes.
                if ((animFrame.flipFlags[flipBits] & 1) == 1) {
                    pickIdx = 14;
                }
            } else if ((animFrame.flipFlags[flipBits] & 1) != 1) {
                pickIdx = 14;
            }
            int x1;
            if ((animFrame.flipFlags[flipBits] & 1) != 1) {
                x1 = this.sprite.x + pts[pickIdx] + offX;
            } else {
                x1 = this.sprite.x - pts[pickIdx] + offX;
            }
            int y1;
            if ((animFrame.flipFlags[flipBits] & 2) != 2) {
                y1 = this.sprite.y + pts[pickIdx + 1] + offY;
            } else {
                y1 = this.sprite.y - pts[pickIdx + 1] + offY;
            }
            // Sixteen facings share eight icons, two per icon. An index of 8 or more wraps to 0.
            int iconIdx = this.state[1] / 2;
            if (this.target2 != null) {
                iconIdx = this.getDirectionTo(this.target2.posX, this.target2.posY) / 2;
            }
            if (iconIdx >= 8) {
                iconIdx = 0;
            }
            Game.frames[15].setPalette(0);
            Game.frames[15].drawFrame(MathUtil.graphics, 504 + iconIdx, x1, y1, 0, 0, 0);
        }
        if (playerUnit == this && !Game.isBusy()) {
            this.queueAttackEffect(playerUnit);
        }
        // The main sprite is not rendered while the player has a clear path.
        if (!wasTarget) {
            this.render2(frame, frameTop);
        }
    }

    private void queueAttackEffect(Actor other) {
        int hit;
        // A trail is left only on terrain 2 or 3, or always when Game.alwaysTrail is set, and only
        // above the speed threshold for the unit's level.
        if (((hit = Game.getTerrain(0, MathUtil.fromFixed(other.posX), MathUtil.fromFixed(other.posY))) == 2 || hit == 3 || Game.alwaysTrail) && other.speed > speedTable[other.level][2]) {
            Frame frame;
            int animIdx = (frame = other.sprite.frame).resolveFrame(other.state[1], 0) & 0xFF;
            int[] pts = frame.getPoints(animIdx);
            int tmp2 = 0;
            int tmp3 = 0;
            int tmp4 = 0;
            int tmp5 = 0;
            int tmp6 = 0;
            int tmp7 = 0;
            short flipBits = frame.frameModules[this.sprite.anim];
            int offX = frame.getOffsetX(flipBits);
            int offY = frame.getOffsetY(flipBits);
            int x1;
            int x2;
            // Points 16/17 and 18/19 give the two trail ends, mirrored by the flip bits.
            if ((frame.flipFlags[flipBits] & 1) != 1) {
                x1 = this.sprite.x + pts[16] + offX;
                x2 = this.sprite.x + pts[18] + offX;
            } else {
                x1 = this.sprite.x - pts[16] + offX;
                x2 = this.sprite.x - pts[18] + offX;
            }
            int y1;
            int y2;
            if ((frame.flipFlags[flipBits] & 2) != 2) {
                y1 = this.sprite.y + pts[17] + offY;
                y2 = this.sprite.y + pts[19] + offY;
            } else {
                y1 = this.sprite.y - pts[17] + offY;
                y2 = this.sprite.y - pts[19] + offY;
            }
            // No trail is added for facings 4 and 12.
            if (!this.blocked && other.state[1] != 4 && other.state[1] != 12) {
                if (hit == 2) {
                    Game.frames[61].setPalette(1);
                } else {
                    Game.frames[61].setPalette(0);
                }
                Game.trail.begin(other.state[1] + 15, 1);
                Game.trail.addPoint(x1, y1);
                Game.trail.commit();
                Game.trail.addPoint(x2, y2);
                Game.trail.commit();
                Game.trail.update(MathUtil.deltaTime);
            }
        }
    }

    private void updateAggro() {
        // A positive frozen countdown suspends all player input handling.
        if (Game.frozen && Game.frozenTicks > 0) {
            return;
        }
        if (!this.blocked3 && this.fadeMax == 0 && this.bounceCount != 1 && !Game.menuOpen && Game.dialogId == -1 && (Game.activeSkill < 0 || Game.skillType != 20 && Game.skillType != 74)) {
            if (this.state[17] >= 3 && (this.flags & 4) == 4) {
                this.flags &= ~4;
            }
            if (this.stats[0] < 0) {
                this.advancePath();
                if (this.actionTimer > 0) {
                    this.updateKills(this.state[18]);
                    this.state[18] = -1;
                    this.state[12] = -1;
                    this.actOn(7, null);
                }
                return;
            }
            if (Game.suspended) {
                if (Game.suspendMode == 2) {
                    this.moveAndCollide();
                }
                return;
            }
            attackedFlag = false;
            if (MathUtil.getLastKey() != -1 && MathUtil.wasKeyReleased(6)) {
                stance = 0;
            }
            // If the cursor cannot move to the hero, the input is left unreset and the method
            // returns.
            if (MathUtil.wasKeyPressed(6)) {
                Game.cursor.state[1] = 0;
                if (!Game.cursor.tryMoveTo(Game.hero, true)) {
                    return;
                }
                MathUtil.resetInput();
                Game.hero.target2 = null;
                return;
            }
            this.updatePowerFade();
            // The inner branch repeats the state[3] test, so in practice targeting always runs
            // when the key is held. With no target found, the 0x18 bits are cleared.
            if (this.state[3] == 4 && !Game.frozen && (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5))) {
                if (Game.activeSkill != -1 && Game.skillCharges != 0 && this.state[3] != 4) {
                    this.flags &= ~0x18;
                } else {
                    this.state[3] = 4;
                    this.target2 = null;
                    this.target2 = this.pickTarget(this, false);
                    this.aggroTimer = 0;
                    if (this.target2 != null) {
                        this.updateBehavior();
                    } else {
                        this.flags &= ~0x18;
                    }
                }
            } else {
                this.flags &= ~0x18;
            }
            // Key priority: 4/12 accelerate, then 3/10 decelerate, then presses of 7 and 9 choose
            // a sector, then held 1/8 step up and 2/14 step down. Each of the first four acts only
            // while the unit is moving.
            if (!this.blocked3) {
                if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                    if (!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)) {
                        if (MathUtil.wasKeyPressed(7)) {
                            if (this.speed != 0) {
                                this.chooseSectorDown();
                                return;
                            }
                        } else if (MathUtil.wasKeyPressed(9)) {
                            if (this.speed != 0) {
                                this.chooseSectorUp();
                                return;
                            }
                        } else {
                            if (!MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(8)) {
                                if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(14)) {
                                    this.attacking = false;
                                    actionDelay = 0;
                                } else {
                                    bestLevel = 0;
                                    if (!this.attacking) {
                                        this.dispatchMove(-1);
                                    }
                                    if (this.speed > 0) {
                                        // actionDelay accumulates frame time only while 2/14 is
                                        // held and the unit moves. Releasing both key pairs resets
                                        // it.
                                        actionDelay += MathUtil.deltaTime;
                                    }
                                }
                            } else {
                                bestLevel = 0;
                                if (!this.attacking) {
                                    if (this.speed == 0 && playerUnit == this) {
                                        this.setShieldSpot(playerUnit);
                                    }
                                    attackedFlag = true;
                                    this.dispatchMove(1);
                                }
                            }
                            this.setMoveDirection(0);
                        }
                    } else if (this.speed != 0) {
                        bestLevel = 0;
                        this.setMoveDirection(-1);
                        return;
                    }
                } else if (this.speed != 0) {
                    bestLevel = 0;
                    this.setMoveDirection(1);
                    return;
                }
            }
            return;
        }
    }

    private void setShieldSpot(Actor other) {
        int hit;
        // The shield spot uses points 4 to 7 and is placed only on terrain 0 or 1.
        if ((hit = Game.getTerrain(0, MathUtil.fromFixed(other.posX), MathUtil.fromFixed(other.posY))) == 0 || hit == 1) {
            Frame frame;
            int animIdx = (frame = other.sprite.frame).resolveFrame(other.state[1], 0) & 0xFF;
            int[] pts = frame.getPoints(animIdx);
            int tmp2 = 0;
            int tmp3 = 0;
            short flipBits = frame.frameModules[this.sprite.anim];
            int offX = frame.getOffsetX(flipBits);
            int offY = frame.getOffsetY(flipBits);
            if ((frame.flipFlags[flipBits] & 1) != 1) {
                Game.shieldX1 = this.sprite.x + pts[4] + offX;
                Game.shieldX2 = this.sprite.x + pts[6] + offX;
            } else {
                Game.shieldX1 = this.sprite.x - pts[4] - offX;
                Game.shieldX2 = this.sprite.x - pts[6] - offX;
            }
            if ((frame.flipFlags[flipBits] & 2) != 2) {
                Game.shieldY1 = this.sprite.y + pts[5] + offY;
                Game.shieldY2 = this.sprite.y + pts[7] + offY;
            } else {
                Game.shieldY1 = this.sprite.y - pts[5] - offY;
                Game.shieldY2 = this.sprite.y - pts[7] - offY;
            }
            Game.shieldEffect.start(1, 1);
        }
    }

    /**
     * Per-tick order: the blocked3 movement path first, then the timed 0x200000 pause, release
     * when not visible, then the behaviour choice. A unit with no health ends in the death action.
     */
    private void updateAi() {
        if (this.blocked3) {
            this.updateMovement3();
            if (!this.blocked3 && (this.flags & 0x20) != 32) {
                this.actOn(7, this);
            }
            return;
        }
        if ((this.flags & 0x200000) != 0 && this.stats[0] > 0) {
            if (this.delayCounter > 0) {
                --this.delayCounter;
            }
            if (this.delayCounter <= 0) {
                this.flags &= ~0x200000;
                this.delayCounter = 0;
            }
            this.moveAndCollide();
            this.refreshSprite();
            return;
        }
        if (!this.isVisible()) {
            // Only units with attackCooldown -1 count toward Game.unitCount, which is kept from
            // going below zero.
            if (this.attackCooldown == -1 && --Game.unitCount < 0) {
                Game.unitCount = 0;
            }
            this.release2();
            return;
        }
        if (this.stats[0] > 0) {
            // Priority for a living unit: a pending state[6] action, then alert pursuit of the
            // hero for 0x20 units, then a queued strike, and otherwise action 13.
            if (this.state[6] != 0 && (this.state[6] == 12 || this.state[2] < 0)) {
                this.think2();
                return;
            }
            if (Game.alertLevel >= 2 && (this.flags & 0x20) == 32) {
                this.setAction((byte) 9, Game.hero);
                return;
            }
            if (this.state[15] != -1 && this.state[4] != -1) {
                this.startStrike();
                return;
            }
            this.setAction((byte) 13, null);
            return;
        }
        this.advancePath();
        this.updateKills(this.state[18]);
        this.state[18] = -1;
        this.state[12] = -1;
        this.actOn(7, null);
    }

    private void clearCounters() {
        this.dodgeCount = 0;
        this.driftX = 0;
        this.attackCount = 0;
        this.savedAngle = this.heading;
        this.levelIndex = 0;
        this.maxMomentum = 0;
        this.momentum = 0;
        this.histIndex = 0;
        this.histLen = 0;
        bestChain = 0;
        bestLevel = 0;
    }

    public final void clearMotion() {
        this.speed = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.clearCounters();
    }

    private void updateMovement3() {
        if (this == Game.hero && this.state[2] == -1 && Game.suspended) {
            return;
        }
        // A non-hero, non-hover unit farther than the view range from the hero is released unless
        // it has flag 0x800.
        if (this != Game.hero && hoverActor != this && this.approxMagnitude(MathUtil.fromFixed(Game.hero.posX - this.posX), MathUtil.fromFixed(Game.hero.posY - this.posY)) > TileMap.viewRange && (this.flags & 0x800) != 2048) {
            this.release2();
            return;
        }
        if (this.layer == -1) {
            this.layer = Game.getTileFlags(0, TileMap.getTile(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
        }
        // A unit at or below a quarter of stats[1] loses 3 health each time idleTicks exceeds
        // 1000. idleTicks then restarts from zero.
        if (this.stats[0] > 0 && this.stats[0] <= 25 * this.stats[1] / 100 && this.idleTicks > 1000) {
            this.idleTicks = 0;
            this.stats[0] -= 3;
        }
        if (this.state[18] >= 0) {
            this.placeEffect(this.state[18], this);
        }
        if (this.stats[0] <= 0) {
            this.updateKills(this.state[18]);
            this.state[18] = -1;
            this.state[12] = -1;
            this.actOn(7, null);
            if (this.state[0] == 2) {
                Game.eventFlags |= 2;
            }
            return;
        }
        // A far-away unit is also released when it has no ammo marker or has moved off its spawn
        // point. Each spawn row stores x at the column offset and y at the next one. On release,
        // offset 6 of that row is cleared so the spawn can be reused.
        if (this.approxMagnitude(MathUtil.fromFixed(this.posX - Game.hero.posX), MathUtil.fromFixed(this.posY - Game.hero.posY)) > TileMap.viewRange && (this.ammo == -1 || this.lastRowIndex != -1 && this.lastRowIndex < Game.spawnPoints.length && Game.spawnPoints[this.lastRowIndex] != null && this.lastColIndex < Game.spawnPoints[this.lastRowIndex].length && (Game.spawnPoints[this.lastRowIndex][this.lastColIndex + 0] != MathUtil.fromFixed(this.posX) || Game.spawnPoints[this.lastRowIndex][this.lastColIndex + 1] != MathUtil.fromFixed(this.posY))) && ((this.flags & 0x800) != 2048 || Game.activeSkill == -1) && (this.attackCooldown == -1 || Game.alertLevel != 5) && this != hoverActor) {
            if (this.lastRowIndex != -1) {
                Game.spawnPoints[this.lastRowIndex][this.lastColIndex + 6] = 0;
            }
            this.release2();
            return;
        }
        if (this.cooldownTicks > 0) {
            this.cooldownTicks -= MathUtil.deltaTime;
        }
        if (Game.suspended && Game.message == "") {
            if (playerUnit == this && Game.suspendMode == 2) {
                this.applyMovement();
            }
            return;
        }
        if (this.layer == -1) {
            this.layer = Game.getTileFlags(0, TileMap.getTile(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
        }
        if (playerUnit == this) {
            if (stance == 2) {
                if (this.speed > 0) {
                    this.dispatchMove(-1);
                } else if (Game.cursor.tryMoveTo(this, true)) {
                    stance = 0;
                }
            } else {
                this.updateAggro();
            }
            this.advancePath();
            this.computeCorners(this);
            // Push the unit back inside the map wherever one of its corners sticks out
            for (int corner = 0; corner < 4; ++corner) {
                int cornerX = this.attackOffsets[corner * 2];
                int cornerY = this.attackOffsets[corner * 2 + 1];
                if (cornerX <= 0) {
                    this.posX -= MathUtil.toFixed(cornerX - 1);
                }
                if (cornerY <= 0) {
                    this.posY -= MathUtil.toFixed(cornerY - 1);
                }
                if (cornerX >= TileMap.getWidth(0)) {
                    this.posX -= MathUtil.toFixed(cornerX - TileMap.getWidth(0) + 1);
                }
                if (cornerY >= TileMap.getHeight(0)) {
                    this.posY -= MathUtil.toFixed(cornerY - TileMap.getHeight(0) + 1);
                }
            }
            // The camera follows only after the clamp, so it never shows the unit outside the map.
            Game.updateCamera();
        } else {
            this.advancePath();
        }
        if (this.blocked3) {
            this.pickActiveSlot();
        }
        this.refreshSprite();
    }

    public final void takeDamage2(int damage) {
        if (Game.frozen) {
            return;
        }
        // A hit that lands while Game.frozen is set is dropped entirely, so no state below
        // changes.
        int scaled;
        if ((scaled = Game.activeSkill >= 0 && Game.skillType == 41 && this == Game.skillTarget ? 1 : 0) != 0) {
            damage = MathUtil.fromFixed(damage * Game.damageScale);
        }
        // levelTable[level][7] acts as a percentage: damage 40 at a value of 50 loses 20 points.
        // The fixed-point round trip truncates back to whole points.
        int hpLoss = MathUtil.fromFixed(MathUtil.toFixed(damage * levelTable[this.level][7]) / 100);
        // A unit with state[0] == 2 at or below a quarter of stats[1] takes only 30% of the loss,
        // e.g. 20 becomes 6.
        if (this.stats[0] <= 25 * this.stats[1] / 100 && this.state[0] == 2) {
            hpLoss = hpLoss * 30 / 100;
        }
        // idleTicks is reset only on the hit that takes health from positive to zero or below.
        if (this.stats[0] > 0 && this.stats[0] - hpLoss <= 0) {
            this.idleTicks = 0;
        }
        this.stats[0] -= hpLoss;
        if (this.stats[0] <= 0) {
            if (this == playerUnit) {
                Game.onPlayerDown();
            }
            // Health is clamped at zero, so stats[0] <= 0 checks elsewhere see 0 rather than a
            // negative value.
            this.stats[0] = 0;
            // The first lethal hit starts the state[12] sequence with a zero timer. Later hits on
            // a downed unit add 50 per point of loss to actionTimer.
            if (this.state[12] < 0) {
                this.state[12] = 0;
                this.actionTimer = 0;
            } else {
                this.actionTimer += 50 * hpLoss;
            }
        } else if (this.state[18] < 0 && this.stats[0] <= 45 * this.stats[1] / 100) {
            this.state[18] = this.allocEffect(this);
        }
        if ((this.flags & 0x800) != 0 && this.state[2] != 0 && this.state[6] == 7 && this.stats[0] < 20) {
            for (int repeat = 0; repeat < 2; ++repeat) {
                this.state[0] = 3;
                this.actOn(2, null);
            }
        }
    }
}
