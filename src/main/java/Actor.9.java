// Actor.java — a single unit on the map: its state, stats, sprite, drawing and per-tick AI.
//
// Live actors form a singly-linked list: firstActor is the head and each actor points to the
// next one through nextActor.
//
final class Actor {
    public static final int[] defaultStats = {0x22, 0x60, 0, 0, 3};
    public int speed = 0;
    int offsetX = 0;
    int offsetY = 0;
    /** Bitfield of actor flags. */public int flags = 0;
    /**
     * Per-actor state bytes. Among others:
     *   [0]  state-machine mode (6 after {@link #reset()})
     *   [1]  facing direction 0-3
     *   [2]  script slot; -1 = none
     *   [4]  block index set by {@link #place(int, int)}
     *   [5]  table row set by {@link #place(int, int)}
     *   [6]  current action
     */
    final byte[] state = new byte[19];
    /** Per-actor stats; [0] is the current health, [1] the maximum. */
    final short[] stats = new short[10];
    int heading = 0;
    /** Actor this unit is aimed at. */
    public Actor target;
    public int health2;
    /** Next actor in the global actor list. */
    Actor nextActor;
    /** Head of the global actor list. */
    static Actor firstActor;
    static Actor current = null;
    static boolean paused = false;
    /** X position; MathUtil.toPixels converts it to pixels. */public int posX;
    /** Y position; MathUtil.toPixels converts it to pixels. */public int posY;
    public int layer;
    public int animId;
    int[] bounds;
    /** Actor type; indexes Game.spriteSheets. */
    public int kind;
    /** Frame drawn from the sprite sheet when the actor has no sprite. */
    public int animFrame3;
    /** Current sprite animation object — owned per-actor. */public Sprite sprite;
    public Actor target2;
    public int attackCooldown2;
    public short typeId;
    public int count;
    public int[] cornerX;
    public int[] cornerHeights;
    public int[] heights;
    public int clampX;
    public int ammo;
    public int blockCount;
    public int homeX;
    public int homeY;
    public static int combatPhase = 0;
    public static int[] ANGLE_TABLE = new int[3];
    public int lastX = -1;
    byte[] boxFrames = new byte[3];
    static final int[] scratchCounts = new int[4];
    static int[] armorCounts = new int[3];
    public static boolean cursorBlocked = false;
    public static boolean attackLocked = false;
    static Actor playerUnit = null;
    static Actor hoverActor;
    boolean active2;
    public boolean attackPending;
    public int comboCount;
    public int baseHeight = -1;
    public int cooldown;
    public int aggression;
    public int abilityId = -1;
    int idleTimer;
    int attackTimer;
    boolean charging = false;
    int chargeSteps = 0;
    int climbTicks;
    public boolean canAttack = false;
    public int attackMode = 0;
    public int targetX;
    public int targetY;
    int idleTicks = 0;
    int actionTimer = 0;
    static Sprite defaultAnim = new Sprite();
    static short[] collisionTable;
    public static int actionMode = 0;
    public int animDir;
    public int attackKind;
    public int aggroTimer;
    /** Ring colours by health: red, yellow, green. */
    public static final int[] barColors = { 0xFF0000, 0xFFFF00, 0x00FF00 };
    int blockTimer;
    int pathTarget;
    int boxMode;
    int cooldown2;
    int aggroRange;
    int chainIndex;
    static int accel;
    static int ammoBank;
    public byte aiState;
    static Sprite cachedAnimA;

    /** When this is the player unit, hands its position over to the pending actor and turns that actor around. */
    private void select(int squaddie, int auxTile) {
        if (Game.replayMode)
            return;
        if (this != playerUnit)
            return;
        Game.inputLocked = true;
        Game.clearSelection();
        Game.playSound(250);
        Actor aim;
        if ((aim = Game.pendingActor) != null) {
            Game.focusActor = aim;
            // Clearing playerUnit makes any further call a no-op until another unit becomes the
            // player unit.
            playerUnit = null;
            aim.homeX = aim.posX = this.posX;
            aim.homeY = aim.posY = this.posY;
            aim.baseHeight = aim.layer = this.layer;
            aim.setState(0);
            aim.sprite.setPosition(MathUtil.toPixels(this.posX), MathUtil.toPixels(this.posY));
            this.state[0] = 2;
            // 2 * posX - squaddie mirrors the given point through this actor's position, so the
            // new actor faces away from it. E.g. posX 10 and squaddie 14 give 6.
            aim.faceTowards(-(squaddie - this.posX) + this.posX, -(auxTile - this.posY)
                    + this.posY);
        }
        // Set even when there is no pending actor.
        this.state[17] = 1;
        hoverActor = this;
    }

    /** Sends an actor to this actor's position, reusing one already aimed at it or spawning a new one. */
    private void moveTo(int squaddie, int auxTile) {
        // 0x800 and 2048 are the same bit, so in replay mode only actors carrying it skip.
        if (Game.replayMode && (flags & 0x800) == 2048)
            return;
        Actor aim = null;
        Actor icon;
        // Reuses the first actor in state 4 with action 2 already aimed at this one. Action 0 with
        // a null target drops that aim.
        for (icon = firstActor; icon != null; icon = icon.nextActor) {
            if (icon.state[0] != 4 || icon.state[6] != 2)
                continue;
            if (icon.target == this) {
                aim = icon;
                icon.setAction((byte) 0, null);
                break;
            }
        }
        if (aim == null) {
            // Bit 32 of this actor is passed on to the spawn. Such spawns are also given action 9
            // against the focus actor, and only new spawns raise spawnCount.
            aim = Game.spawnActor(this.posX, this.posY, (this.flags & 32) != 0, true, -1);
            aim.canAttack = true;
            if ((this.flags & 32) == 32) {
                aim.setAction((byte) 9, Game.focusActor);
            }
            Game.spawnCount++;
        }
        aim.sprite
                .setPosition(MathUtil.toPixels(this.posX), MathUtil.toPixels(this.posY));
        aim.layer = this.layer;
        // queuedCount never goes below zero.
        if (--Game.queuedCount < 0) {
            Game.queuedCount = 0;
        }
        this.state[0] = 2;
        // Same mirroring as in select: the sent actor faces away from (squaddie, auxTile).
        aim.faceTowards(-(squaddie - this.posX) + this.posX, -(auxTile - this.posY)
                + this.posY);
        this.state[17] = 1;
    }

    /** Clears the actor's links, health and timers and switches it to state 6. */
    public final void reset() {
        // When this is the focus actor, Game.pendingActor must be set.
        if (this == Game.focusActor) {
            Game.pendingActor.setState(0);
        }
        if (Game.targetIndex >= 0
                && ((this.flags & 8388608) == 8388608 || (this.flags & 16384) == 16384)) {
            Game.releaseTarget();
        }
        this.flags &= ~8388608;
        this.flags &= ~2048;
        // An odd facing drops to the even one below it (1 to 0, 3 to 2). The animation chosen
        // below is then 16 for facings 0-1 and 17 for 2-3.
        if ((this.state[1] & 1) == 1) {
            this.state[1] = (byte) (this.state[1] - 1);
        }
        // For an actor in state 3, every actor in action 2 aimed at it is sent back through
        // tryMoveTo. Each one's action is restored from its state[7], aimed at the focus actor.
        if (this.state[0] == 3) {
            Actor icon = firstActor;
            while (icon != null) {
                if (icon.state[6] != 2 || icon.target != this) {
                    icon = icon.nextActor;
                    continue;
                }
                icon.tryMoveTo(this, false);
                icon.setAction(icon.state[7], Game.focusActor);
                icon = icon.nextActor;
            }
        }
        this.state[12] = 0;
        this.sprite.clear();
        this.sprite.setSheet(Game.spriteSheets[55]);
        this.sprite.playAnim(16 + (this.state[1] >> 1), 1);
        this.idleTicks = 0;
        this.actionTimer = 0;
        this.state[0] = 6;
        this.cooldown2 = 0;
        this.stats[0] = 0;
        offsetX = 0;
        offsetY = 0;
        this.speed = 0;
        // think() keeps an actor carrying flag 1024 idle until idleTicks exceeds 1000.
        this.flags |= 1024;
        Game.setMode(1, 5, true);
        this.speed = 0;
        this.actionTimer = 0;
        Game.markArea(this.posX, this.posY, 576);
        Game.emitEvent(this.posX, this.posY, 25, 26666, this);
    }

    /** 2-arg render dispatch variant (second arg unused). */
    private void render2(Frame frame, int param) {
        drawSpriteFrame(frame);
    }

    /** Initialises the actor from spawn data: sprite or static frame, health and bounds. */
    private void init(int[] teamData) {
        this.abilityId = -1;
        this.chainIndex = 0;
        this.aggroRange = -1;
        this.aggression = 0;
        this.attackKind = -1;
        this.aggroTimer = 0;
        MathUtil.randRange(124, 165);
        this.attackPending = false;
        this.count = 1;
        // Shifts kind by 14 to index Game.spriteSheets, so init must run only once per actor.
        this.kind += 14;
        // Spawn coordinates are converted with MathUtil.scaled into posX/posY units.
        this.posX = MathUtil.scaled(this.posX);
        this.posY = MathUtil.scaled(this.posY);
        short[] stats = this.stats;
        this.stats[0] = 40;
        stats[1] = 40;
        // Clears the two low flag bits that updateSprite tests with (flags & 3).
        this.flags &= ~3;
        // teamData[5] == -1 means no animation, and the static frame teamData[6] is drawn instead.
        if (teamData[5] != -1) {
            this.sprite = new Sprite(Game.spriteSheets[this.kind], MathUtil.toPixels(this.posX),
                    MathUtil.toPixels(this.posY));
            this.sprite.playAnim(teamData[5], -1);
            setAnimFrame(this, 0, this.state[1], this.animDir);
            setAnimState(this.sprite.animIndex, this.sprite.animStep, false);
        } else {
            this.animFrame3 = teamData[6];
            setFrame(this.animFrame3);
        }
        // Top sits 7 scaled units above posY, height is 16 scaled and bottom = top + height.
        // bounds must already hold at least six entries.
        this.bounds[1] = this.posY - MathUtil.scaled(7);
        this.bounds[5] = MathUtil.scaled(16);
        this.bounds[3] = this.bounds[1] + this.bounds[5];
        this.typeId = 0;
        this.state[6] = 0;
        this.initParts();
        this.attackPending = false;
        this.state[2] = -1;
    }

    /**
     * Positions, tints and advances the actor's sprite, or draws its static sprite-sheet frame
     * when it has no sprite.
     */
    private void updateSprite() {
        if (this.sprite != null) {
            // The tint is recomputed only in state 4, or in state 6 with low flag bits equal to 1.
            // Otherwise the frame keeps its last tint.
            if (this.state[0] == 4 || (this.state[0] == 6 && (this.flags & 3) == 1)) {
                this.sprite.frame.setTint(0);
                this.sprite.frame.tintIndex = -1;
                // The sign bit forces the tint on. Otherwise the tint applies unless 0x20000000 or
                // 0x20000 is set.
                if ((this.flags & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    this.sprite.frame.tintIndex = this.state[14];
                    this.sprite.frame.setTint(this.health2);
                } else if ((this.flags & 0x20000000) != 0x20000000
                        && (this.flags & 0x20000) != 0x20000) {
                    this.sprite.frame.setTint(this.health2);
                    this.sprite.frame.tintIndex = this.state[14];
                } else {
                    this.sprite.frame.setTint(0);
                    this.sprite.frame.tintIndex = -1;
                }
            }
            if (Game.scrolled) {
                this.sprite.setPosition(
                        MathUtil.toPixels(this.posX) - TileMap.offsetX(0) - Game.scrollX,
                        MathUtil.toPixels(this.posY) - TileMap.offsetY(0) - Game.scrollY);
            } else {
                this.sprite.setPosition(
                        MathUtil.toPixels(this.posX) - TileMap.offsetX(0),
                        MathUtil.toPixels(this.posY) - TileMap.offsetY(0));
            }
            if (this.state[0] == 5 && this.animId == 1) {
                int randVal;
                // Only on rolls above 98, and only from indices outside 5-8, adding 4 plays the
                // alternate animation (3 to 7, 4 to 8). The next check returns 7 and 8 to 3 and 4
                // once they finish.
                if ((randVal = MathUtil.randRange(0, 100)) > 98
                        && this.sprite.animIndex != 5 && this.sprite.animIndex != 6
                        && this.sprite.animIndex != 7 && this.sprite.animIndex != 8) {
                    this.sprite.playAnim(this.sprite.animIndex + 4, 1);
                }
                if ((this.sprite.animIndex == 7 || this.sprite.animIndex == 8)
                        && this.sprite.isFinished()) {
                    this.sprite.playAnim(this.sprite.animIndex - 4, -1);
                }
                // Within 90 scaled units of the focus actor a charge starts. Drift rate 4-8 and
                // direction are rolled only on the first tick; negative direction plays animation
                // 6, positive plays 5.
                if (this.approxDistanceToUnit(Game.focusActor) < MathUtil.scaled(90)) {
                    if (!this.charging) {
                        this.idleTimer = MathUtil.randRange(4, 8);
                        this.attackTimer = MathUtil.randRange(-2, 3);
                        if (this.attackTimer < 0) {
                            this.attackTimer = -1;
                            this.sprite.playAnim(6, -1);
                        } else {
                            this.attackTimer = 1;
                            this.sprite.playAnim(5, -1);
                        }
                    }
                    this.charging = true;
                }
                if (this.charging) {
                    // Jump arc: sideways drift plus a parabola over chargeSteps.
                    this.sprite.setPosition(
                            MathUtil.toPixels(this.posX) - TileMap.offsetX(0)
                                    + this.attackTimer * this.idleTimer * this.chargeSteps,
                            (MathUtil.toPixels(this.posY) - TileMap.offsetY(0))
                                    - this.chargeSteps * this.chargeSteps / 2);
                    // Grows each drawn frame while charging. At step 10 with rate 6 and direction
                    // 1 the sprite sits 60 px right and 50 px up.
                    this.chargeSteps++;
                }
            }
            // During the first 40 charge steps the sprite advances only while climbTicks is 0.
            if (this.state[0] == 5 && this.animId == 1 && this.chargeSteps < 40) {
                if (this.climbTicks == 0) {
                    this.sprite.advance();
                }
            } else {
                if (this.state[0] == 6 && (this.flags & 1) == 1) {
                    if (this.state[1] != 0 && this.state[1] != 2) {
                        // defaultAnim is one shared static sprite reused for every actor's
                        // particle, so every setting it needs is set again here. Facings 1 and 3
                        // pick animation 0, while 0 and 2 pick 1.
                        defaultAnim.playAnim(0, 1);
                    } else {
                        defaultAnim.playAnim(1, 1);
                    }
                    defaultAnim.setAlpha(0);
                    defaultAnim.setPosition(this.sprite.posX, this.sprite.posY);
                    defaultAnim.setDuration(3000 - this.cooldown2);
                    // No particle when silenced, over tiles with bit 0x40, or for kinds 22, 25 and
                    // 26.
                    if (!Game.silenced
                            && ((Game.queryTile(0, TileMap.tileAt(0,
                                    MathUtil.toPixels(this.posX),
                                    MathUtil.toPixels(this.posY))) & 0x40) == 0x0)
                            && this.kind != 22 && this.kind != 25 && this.kind != 26) {
                        Game.spawnParticle(defaultAnim.frame, defaultAnim.animIndex,
                                defaultAnim.animStep, this.posX, this.posY, 0);
                    }
                }
                this.sprite.advance();
            }
            // After 50 steps the charge ends once the focus actor is beyond maxReach less one tile
            // height. climbTicks and the next animation are then re-rolled.
            if (this.chargeSteps >= 50
                    && this.approxDistanceToUnit(Game.focusActor)
                            + MathUtil.scaled(TileMap.tileHeight(0)) > MathUtil
                                .scaled(Game.maxReach)) {
                this.charging = false;
                this.chargeSteps = 0;
                this.climbTicks = MathUtil.randRange(0, 2);
                this.sprite.playAnim(3 + MathUtil.randRange(0, 2), -1);
            }
            // State 6 with flag bit 0 is drawn here and skips the rest.
            if (this.state[0] == 6 && (this.flags & 1) == 1) {
                Frame frame = this.sprite.frame;
                int arg = 0;
                drawSpriteFrame(frame);
                return;
            }
        } else if (Game.scrolled) {
            int screenX = MathUtil.toPixels(this.posX) - TileMap.offsetX(0) - Game.scrollX;
            int screenY = MathUtil.toPixels(this.posY) - TileMap.offsetY(0) - Game.scrollY;
            if (this.state[0] == 5
                    && (this.animId == 2 || this.animId == 5)) {
                // The overlay is drawn before the static frame (true) and after it (false),
                // bracketing it.
                Game.drawOverlayFor(Game.overlayBuffer, this, screenX, screenY, true);
            }
            // Static frames go to overlayBuffer when scrolled, screenBuffer otherwise.
            Game.spriteSheets[this.kind].drawFrame(Game.overlayBuffer, this.animFrame3,
                    screenX, screenY, this.flags);
            if (this.state[0] == 5
                    && (this.animId == 2 || this.animId == 5)) {
                Game.drawOverlayFor(Game.overlayBuffer, this, screenX, screenY, false);
                return;
            }
        } else {
            int screenX = MathUtil.toPixels(this.posX) - TileMap.offsetX(0);
            int screenY = MathUtil.toPixels(this.posY) - TileMap.offsetY(0);
            if (this.state[0] == 5
                    && (this.animId == 2 || this.animId == 5)) {
                Game.drawOverlayFor(MathUtil.screenBuffer, this, screenX, screenY, true);
            }
            Game.spriteSheets[this.kind].drawFrame(MathUtil.screenBuffer, this.animFrame3,
                    screenX, screenY, this.flags);
            if (this.state[0] == 5
                    && (this.animId == 2 || this.animId == 5)) {
                Game.drawOverlayFor(MathUtil.screenBuffer, this, screenX, screenY, false);
            }
        }
    }

    /**
     * Draws the actor together with its range cone, target and health rings, selection
     * marker and speech.
     */
    private void drawOverlay() {
        if (canReach(this))
            return;
        try {
            if (this.state[6] == 2 || this.state[6] == 43)
                return;
            int screenX = MathUtil.toPixels(this.posX) - TileMap.offsetX(0);
            int screenY = MathUtil.toPixels(this.posY) - TileMap.offsetY(0);
            int bodyWidth = MathUtil.toPixels(this.cornerHeights[0]);
            int bodyHeight = MathUtil.toPixels(this.heights[0]);
            // The range cone shows for actions 18 and 19 or a pending ability. Facings 0 and 2
            // open right and left, 1 and 3 up and down: an oval 120 px across around the actor,
            // two edges and a base line across the body.
            if (this.state[6] == 18 || this.state[6] == 19
                    || this.abilityId != -1) {
                MathUtil.setColor(0xFF);
                int coneLen = MathUtil.toPixels(MathUtil.max(MathUtil.scaled(0x3C),
                        MathUtil.sinOf(0x38)));
                int coneSpread = MathUtil.toPixels(
                        MathUtil.max(MathUtil.scaled(0x78), MathUtil.cosOf(0x38)));
                switch (this.state[1]) {
                    case 0:
                        MathUtil.drawOval(screenX - 0x3C, screenY - 0x3C, 0x78, 0x78,
                                0x151, 0x2D);
                        MathUtil.drawLine(screenX, screenY + MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenX + coneLen - 2
                                , screenY + coneSpread + 1);
                        MathUtil.drawLine(screenX, screenY - MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenX + coneLen - 3
                                , screenY - coneSpread);
                        MathUtil.drawLine(screenX, screenY - MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenX, screenY + MathUtil.toPixels(this.cornerHeights[0] / 2));
                        break;
                    case 1:
                        MathUtil.drawOval(screenX - 0x3C, screenY - 0x3C, 0x78, 0x78,
                                0x43, 0x2D);
                        MathUtil.drawLine(screenX - MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenY, screenX - coneSpread
                                , screenY - coneLen + 3);
                        MathUtil.drawLine(screenX + MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenY, screenX + coneSpread + 1
                                , screenY - coneLen + 3);
                        MathUtil.drawLine(screenX - MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenY, screenX + MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenY);
                        break;
                    case 2:
                        MathUtil.drawOval(screenX - 0x3C, screenY - 0x3C, 0x78, 0x78,
                                0x9D, 0x2D);
                        MathUtil.drawLine(screenX, screenY + MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenX - coneLen + 3
                                , screenY + coneSpread + 1);
                        MathUtil.drawLine(screenX, screenY - MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenX - coneLen + 4
                                , screenY - coneSpread - 2);
                        MathUtil.drawLine(screenX, screenY - MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenX, screenY + MathUtil.toPixels(this.cornerHeights[0] / 2));
                        break;
                    case 3:
                        MathUtil.drawOval(screenX - 0x3C, screenY - 0x3C, 0x78, 0x78,
                                0xF7, 0x2D);
                        MathUtil.drawLine(screenX - MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenY, screenX - coneSpread
                                , screenY + coneLen - 2);
                        MathUtil.drawLine(screenX + MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenY, screenX + coneSpread
                                , screenY + coneLen - 2);
                        MathUtil.drawLine(screenX - MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenY, screenX + MathUtil.toPixels(this.cornerHeights[0] / 2)
                                , screenY);
                        break;
                    default:
                        break;
                }
            }
            // Centres rings on the actor. The scroll offset is applied only from here on, after
            // the cone.
            int barX = screenX - (bodyWidth >> 1);
            if (Game.scrolled) {
                barX -= Game.scrollX;
                screenY -= Game.scrollY;
            }
            // Targeting ring only on levels 41, 1, 57 and 37, with flag 2048 set and 8388608 and
            // 4096 clear. It is drawn at y-1, y and y+1 to thicken it.
            if (Game.targetIndex >= 0 && (this.flags & 2048) == 2048
                    && (this.flags & 8388608) != 8388608
                    && (this.flags & 4096) != 4096
                    && (Game.levelId == 41 || Game.levelId == 1
                            || Game.levelId == 57 || Game.levelId == 37)) {
                MathUtil.setColor(11141120);
                MathUtil.drawOval(barX, screenY + 1, bodyWidth,
                        (bodyHeight << 1) / 3, 0, 360);
                MathUtil.setColor(16711680);
                MathUtil.drawOval(barX, screenY - 1, bodyWidth,
                        (bodyHeight << 1) / 3, 0, 360);
                MathUtil.drawOval(barX, screenY, bodyWidth,
                        (bodyHeight << 1) / 3, 0, 360);
            }
            if (actionMode == 7
                    && Game.focusActor.target == this) {
                int ringIdx;
                // The barColors index is clamped to 0-2 so any health picks a valid colour.
                // attackMode > 0 overrides it with white.
                if ((ringIdx = MathUtil.toPixels(MathUtil.min(
                        MathUtil.scaled(this.stats[0]), MathUtil.scaled(this.stats[1] / 3)))
                        - 1) < 0) {
                    ringIdx = 0;
                }
                if (ringIdx >= barColors.length) {
                    ringIdx = barColors.length - 1;
                }
                MathUtil.setColor(barColors[ringIdx]);
                if (this.attackMode > 0) {
                    MathUtil.setColor(0xFFFFFF);
                }
                MathUtil.drawOval(barX, screenY, bodyWidth,
                        (bodyHeight << 1) / 3, 0, 360);
                MathUtil.drawOval(barX, screenY - 1, bodyWidth,
                        (bodyHeight << 1) / 3 + 2, 0, 360);
                // The second pair of ovals, in black or white, outlines the coloured ring.
                MathUtil.setColor(0x0);
                if (this.attackMode > 0) {
                    MathUtil.setColor(0xFFFFFF);
                }
                MathUtil.drawOval(barX, screenY - 2, bodyWidth,
                        (bodyHeight << 1) / 3 + 4, 0, 360);
                MathUtil.drawOval(barX, screenY + 1, bodyWidth,
                        (bodyHeight << 1) / 3 - 2, 0, 360);
            }
            if (this.state[0] == 4) {
                // On level 58 while scrolled, the hovered target sets Game.hasHover when
                // isPastLimit holds for the visible view rectangle in scaled units.
                if (Game.targetIndex != -1 && Game.levelId == 58
                        && Game.scrolled
                        && Game.hoverTarget == this && this.isPastLimit(
                                MathUtil.scaled(TileMap.offsetX(0) + Game.scrollX),
                                MathUtil.scaled(TileMap.offsetY(0) + Game.scrollY),
                                MathUtil.scaled(
                                        TileMap.offsetX(0) + Game.scrollX + Game.viewWidth),
                                MathUtil.scaled(
                                        TileMap.offsetY(0) + Game.scrollY + Game.viewHeight))) {
                    Game.hasHover = true;
                }
                // The marker shows when no script runs, or when the current script frame
                // (state[16]) is in range and is not 17 or 18. Animation frame 5 alone also
                // suffices, because && binds tighter than ||.
                if (this.state[2] == -1
                        || this.state[2] >= 0
                                && this.state[16] >= 0
                                && this.state[16] + 0 < Game.frameTable[this.state[2]].length
                                && Game.frameTable[this.state[2]][this.state[16] + 0] != 17
                                && Game.frameTable[this.state[2]][this.state[16] + 0] != 18 ||
                        getAnimFrame(this) == 5) {
                    if (Game.scrolled) {
                        drawSelection(MathUtil.toPixels(this.posX)
                                - TileMap.offsetX(0) - Game.scrollX,
                                MathUtil.toPixels(this.posY)
                                        - TileMap.offsetY(0) - Game.scrollY, this);
                    } else {
                        drawSelection(MathUtil.toPixels(this.posX)
                                - TileMap.offsetX(0), MathUtil.toPixels(this.posY)
                                - TileMap.offsetY(0), this);
                    }
                }
            }
            updateSprite();
            Frame frameA0 = this.sprite.frame;
            if (this.sprite.animIndex != -1) {
                drawSpriteFrame(frameA0);
            }
            // Marker triangle with its apex 47 px and base 55 px above posY, 8 px wide. It is
            // filled yellow, then outlined black, only when unscrolled with an attack pending and
            // a slot selected.
            if (!Game.scrolled && this.attackPending
                    && Game.selectedSlot != -1) {
                MathUtil.setColor(0xFFFF00);
                MathUtil.drawTriangle(
                        MathUtil.toPixels(this.posX) - TileMap.offsetX(0),
                        MathUtil.toPixels(this.posY) - 8 - TileMap.offsetY(0) - 0x27,
                        MathUtil.toPixels(this.posX) - TileMap.offsetX(0) + 4,
                        MathUtil.toPixels(this.posY) - 8 - TileMap.offsetY(0) - 8 - 0x27,
                        MathUtil.toPixels(this.posX) - TileMap.offsetX(0) - 4,
                        MathUtil.toPixels(this.posY) - 8 - TileMap.offsetY(0) - 8 - 0x27);
                MathUtil.setColor(0x0);
                outlineTriangle(
                        MathUtil.toPixels(this.posX) - TileMap.offsetX(0),
                        MathUtil.toPixels(this.posY) - 8 - TileMap.offsetY(0) - 0x27,
                        MathUtil.toPixels(this.posX) - TileMap.offsetX(0) + 4,
                        MathUtil.toPixels(this.posY) - 8 - TileMap.offsetY(0) - 8 - 0x27,
                        MathUtil.toPixels(this.posX) - TileMap.offsetX(0) - 4,
                        MathUtil.toPixels(this.posY) - 8 - TileMap.offsetY(0) - 8 - 0x27);
            }
            if (this.state[0] == 4
                    && (this.state[6] == 22 && this.cooldown > 0
                            || this.state[6] == 45)) {
                openMenu();
            }
            // Speech only for flag-32 actors while not invulnerable and turnPhase is positive.
            if ((this.flags & 32) != 32 || Game.invulnerable
                    || Game.turnPhase <= 0) {
                return;
            }
            // Action 28 speaks once turnPhase passes 3. Otherwise action 9 speaks when the focus
            // actor has flag 8192 and hpPool is at most 750.
            if (this.state[6] != 28 || Game.turnPhase <= 3) {
                if (this.state[6] == 9
                        && (Game.focusActor.flags & 8192) != 0
                        && Game.hpPool <= 750) {
                    showSpeech("LAPD");
                }
                return;
            }
            showSpeech("LAPD");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Per-tick AI: picks the actor's next action from its health, state and flags. */
    private void think() {
        try {
            if (this.state[6] == 44) {
                this.canAttack = true;
            }
            // While a script plays animation frame 28 the actor waits. When the animation finishes
            // it returns to frame 0 for its facing.
            if (this.state[2] >= 0 && getAnimFrame(this) == 28) {
                if (this.sprite.isFinished()) {
                    setAnimFrame(this, 0, this.state[1], -1);
                }
                return;
            }
            // This retreat check runs before the health check, so a flag-32 actor in action 0 or
            // 13 can retreat even at zero health.
            if ((this.state[6] == 0 || this.state[6] == 13)
                    && (this.flags & 32) == 32) {
                // blockCount takes the current turn phase before tryRetreat runs.
                this.blockCount = Game.turnPhase;
                if (this.tryRetreat()) {
                    return;
                }
            }
            if (this.stats[0] <= 0) {
                this.die();
                return;
            }
            if (this.attackMode > 0) {
                return;
            }
            if (this.state[6] == 18 && this.isTargetNear()) {
                this.fireAttack();
                return;
            }
            // When the focus actor is in aiState 4 and aims at this one, this actor stops and
            // walks to it.
            if (actionMode == 7
                    && Game.focusActor.aiState == 4
                    && this == Game.focusActor.target) {
                this.speed = 0;
                this.updateVelocity();
                this.walkTo(Game.focusActor.posX, Game.focusActor.posY);
                setAnimFrame(this, 0, this.state[1], -1);
                return;
            }
            // Released when not engaged, ammo is -1 and no target index is set.
            if (!Game.isEngaged(this) && this.ammo == -1
                    && Game.targetIndex == -1) {
                this.release2();
                return;
            }
            // Bit 30 holds the actor in animation 29, but an assigned script still runs.
            if ((this.flags & 1073741824) != 0) {
                setAnimFrame(this, 29, this.state[1], this.animDir);
                if (this.state[2] >= 0) {
                    this.actOnScript();
                }
                return;
            }
            // Flag 1024, set by reset, holds the actor until idleTicks exceeds 1000, then clears.
            // Action 16 is exempt.
            if ((this.flags & 1024) != 0 && this.state[6] != 16) {
                if (this.idleTicks <= 1000 && this.stats[0] > 0) {
                    return;
                }
                if (this.stats[0] <= 0) {
                    if (this.state[6] == 15) {
                        Game.removeActor(this.target2);
                    }
                    this.actOn(7, null);
                    return;
                }
                this.flags &= ~1024;
                return;
            }
            if (this.state[6] == 19) {
                this.idleTick();
                return;
            }
            if (this.state[2] >= 0) {
                this.actOnScript();
                return;
            }
            if (this.canAttack) {
                Actor obj = this;
                this.recordTrail(obj);
                // Every actor in the list, not only this one, gets its own abilityId as its action
                // and has it cleared.
                if (this.abilityId != -1 && this.isTargetNear()) {
                    Actor icon = firstActor;
                    while (icon != null) {
                        icon.setAction((byte) icon.abilityId, Game.focusActor);
                        icon.abilityId = -1;
                        icon = icon.nextActor;
                    }
                    return;
                }
                // In action 0, actors without flag 32 run tick2. Flag-32 actors try to retreat
                // first, and run the state machine instead when the retreat succeeds.
                if (this.state[6] == 0) {
                    if ((this.flags & 32) != 32
                            || ((this.flags & 32) == 32 && !this.tryRetreat())) {
                        this.tick2();
                        return;
                    }
                }
                this.runStateMachine();
            } else {
                // Actors that cannot attack rebuild their parts every tick.
                this.initParts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the closest block of the neighbouring tile in direction expectedY (0-3) that lies on
     * that side of block auxTile of table row altitude. Returns (tile << 8 | block) or -1.
     */
    private short findNeighbour(int altitude,
                                         int auxTile,
                                         int expectedY) {
        // Tile offset per direction, indexed like Game.dirTable below: 0 steps +1, 1 steps one row
        // up, 2 steps -1, 3 steps one row down.
        int[] neighbors = new int[] { 1, -TileMap.tileStride, -1,
                                      TileMap.tileStride };
        int bestIndex = -1;
        short auxX = Game.actionTable[altitude][auxTile * 5 + 0];
        short auxY = Game.actionTable[altitude][auxTile * 5 + 1];
        int curTile = TileMap.cellIndexAt(posX, posY);
        int targetTile = curTile + neighbors[expectedY];
        // Only the sign of the direction entry is used, so the shift is exactly one cell (or none)
        // whatever its size. It moves the source block's coordinates into the neighbour tile's
        // frame.
        int speedAdjustX = (Game.dirTable[expectedY * 4 * 2] > 0 ? 1
                : (Game.dirTable[expectedY * 4 * 2] == 0) ? 0 : -1) * TileMap.cellWidth;
        int speedAdjustY = (Game.dirTable[expectedY * 4 * 2 + 1] > 0 ? 1
                : (Game.dirTable[expectedY * 4 * 2 + 1] == 0) ? 0 : -1) * TileMap.cellHeight;
        // Horizontal steps (directions 0 and 2 add ±1) must stay in the same tile row, or stepping
        // off one edge would wrap onto the far end of the next row. Vertical steps only need the
        // bounds check below.
        if ((expectedY & 1) == 1 || curTile / TileMap.tileStride == targetTile / TileMap.tileStride) {
            if (targetTile >= 0 && targetTile < TileMap.tileCount) {
                // The low five bits of the grid entry select the table row, 0-31. A row with no
                // blocks gives -1.
                int altitudeTargetTile = TileMap.tileGrid[targetTile] & 0x1F;
                if (Game.actionTable[altitudeTargetTile] == null) {
                    return -1;
                }
                // Only blocks closer than 75 table units (Manhattan distance) qualify. On a tie
                // the earlier block wins because the comparison is strict.
                int bestDistance = 75;
                for (int i = 0; i < Game.actionTable[altitudeTargetTile].length; i += 5) {
                    int distX = Game.actionTable[altitudeTargetTile][i + 0]
                            - (auxX - speedAdjustX);
                    int distY = Game.actionTable[altitudeTargetTile][i + 1]
                            - (auxY - speedAdjustY);
                    // A candidate must lie on the direction's side on both axes. Where the
                    // direction has a zero component, the offset on that axis must be exactly
                    // zero.
                    if ((distX > 0 ? 1 : ((distX == 0) ? 0 : -1)) == (Game.dirTable[expectedY
                            * 4 * 2] > 0 ? 1 : ((Game.dirTable[expectedY * 4 * 2] == 0) ? 0 : -1))
                            && (distY > 0 ? 1 : ((distY == 0) ? 0 : -1)) == (Game.dirTable[expectedY
                                    * 4 * 2 + 1] > 0 ? 1
                                            : ((Game.dirTable[expectedY * 4 * 2 + 1] == 0) ? 0 : -1))
                            && (distX = MathUtil.absVal(distX) + MathUtil.absVal(distY)) < bestDistance) {
                        bestDistance = distX;
                        bestIndex = i;
                    }
                }
                if (bestIndex >= 0) {
                    // Packs the tile into the upper byte and the block index into the low byte,
                    // e.g. tile 3, block 2 gives 0x0302. The cast keeps only 16 bits.
                    return (short) (bestIndex / 5 & 0xFF | targetTile << 8);
                }
            }
            return -1;
        }
        return -1;
    }

    /** Returns the scaled X coordinate of block auxTile in table row altitude. */
    public static int getTileX(int altitude,
            int auxTile) {
        return MathUtil.scaled(Game.actionTable[altitude][auxTile
                * 5 + 0]);
    }

    /** Returns the scaled Y coordinate of block auxTile in table row altitude. */
    public static int getTileY(int altitude,
            int auxTile) {
        return MathUtil.scaled(Game.actionTable[altitude][auxTile
                * 5 + 1]);
    }

    /**
     * Returns byte dir of the block's packed data: bytes 0-1 come from column 2 of the block's
     * entry, bytes 2-3 from column 3.
     */
    public static byte getTableByte(int altitude, int auxTile, int dir) {
        // Each block entry is 5 shorts, and columns 2 and 3 each pack two bytes, low byte first.
        // E.g. column 2 = 0x1234 gives 0x34 for dir 0 and 0x12 for dir 1. The mask drops
        // sign-extended bits of negative shorts.
        return dir < 2 ? (byte) (Game.actionTable[altitude][auxTile * 5 + 2] >>> dir * 8 & 0xFF)
                : (byte) (Game.actionTable[altitude][auxTile * 5 + 3]
                        >>> (dir - 2) * 8 & 0xFF);
    }

    /** Picks a randomized target point in block mode of table row goalNode and walks there. */
    public final void place(int goalNode, int mode) {
        // The target is the block position plus the map origin, then jittered by up to 16 scaled
        // units per axis.
        this.targetX = getTileX(goalNode, mode) + originX();
        this.targetY = getTileY(goalNode, mode) + originY();
        this.targetX += MathUtil.randRange(-MathUtil.scaled(16), MathUtil.scaled(16));
        this.targetY += MathUtil.randRange(-MathUtil.scaled(16), MathUtil.scaled(16));
        // Stored as bytes, so values outside -128..127 wrap.
        this.state[4] = (byte) mode;
        this.state[5] = (byte) goalNode;
        walkTo(this.targetX, this.targetY);
        setAnimFrame(this, 166, this.state[1], -1);
    }
}
