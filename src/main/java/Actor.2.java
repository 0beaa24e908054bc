final class Actor {
    public static final int[] defaultStats = {34, 96, 0, 0, 3};

    public int speed = 0;

    int offsetX = 0;

    int offsetY = 0;

    int flags = 0;

    final byte[] state = new byte[19];

    final short[] stats = new short[10];

    int heading = 0;

    public Actor target;

    public static Actor[] allUnits;

    public int health2;

    static int[] cellIndex = new int[9];

    Actor nextActor;

    Actor nextNode;

    Actor linkedA;

    Actor lastNode;

    static Actor activeHead;

    static Actor current = null;

    public int posX;

    public int posY;

    public int layer;

    public int animId;

    int[] bounds;

    int[] altSlots;

    public int kind;

    public int animFrame3;

    public Sprite sprite;

    public Actor target2;

    public int attackCooldown2;

    public short typeId;

    public int count;

    public int[] cornerX;

    public int[] cornerY;

    public int[] cornerHeights;

    public int[] heights;

    public int actionPhase;

    public int ammo;

    public int hits;

    public int blockCount;

    public int cooldown3;

    static int created;

    static int[] scoreTable = new int[8];

    public int effectTicks;

    int barWidth;

    int[] scratch = new int[4];

    public static int fixedFlags = 1342177280;

    public int homeX;

    public int homeY;

    public static final int[] PERCENT_TABLE = new int[3];

    public static final int[] savedCornerY = new int[3];

    public static int mode = 0;

    public static int combatPhase = 0;

    public static int[] ANGLE_TABLE = new int[3];

    public static int[] boxH = new int[3];

    public int lastX = -1;

    public int lastY = -1;

    public Actor blockedBy;

    public static int baseStepY = MathUtil.scaled(22);

    public int bodyFlags;

    public static Actor focusUnit = null;

    public static Actor cursor = null;

    public static boolean dirtyFlag = false;

    static int[] launchArgs = new int[3];

    static Actor playerUnit = null;

    int level = 3;

    int subState = 0;

    int lastRowIndex;

    int lastColIndex;

    public int ammoMax;

    boolean inPath;

    int moveStep;

    public int spriteTimer;

    public boolean isSmall = false;

    public int baseHeight = -1;

    public int thinkState;

    public int aggression;

    public int linkIndex = -1;

    int stepCounter;

    public int attackMode = 0;

    int idleTicks = 0;

    int elapsedTicks = 0;

    int anchorX;

    int anchorY;

    int blockCounter = -1;

    static int shakeLevel;

    public static int actionMode = 0;

    public int animDir;

    public int axis;

    public int baseY2;

    public int attackKind;

    public int actionState;

    public int aggroTimer;

    public static final int[] barColors = {16711680, 16776960, 65280};

    boolean blocked3;

    int bumpCount;

    static boolean debugMode = false;

    int pendingCount;

    Actor focusTarget;

    Actor ally;

    int selectionTick;

    static Actor chainHead;

    int chainWidth;

    static int kickCounter;

    static int timerBase;

    int historyHead = 0;

    int kickRemaining = 0;

    static int selectRange = MathUtil.scaled(180);

    static final int nearRange = MathUtil.scaled(80);

    public int cooldownTicks;

    static final int targetRange = MathUtil.scaled(128);

    static final int shortRange = MathUtil.scaled(60);

    Actor altTarget;

    int dropRange;

    int dropSeed;

    public int holdTime = 0;

    int inputX;

    int inputY;

    int histIndex;

    int histLen;

    boolean dying;

    int histTick;

    public int bounceCount;

    public Actor chained;

    int hideCount;

    static void drawByType(int type) {
        dirtyFlag = false;
        prepareFrame();
        Actor prev = activeHead;
        Actor unit = activeHead;
        while (unit != null) {
            // A negative type draws every actor; otherwise only actors whose state[0] equals it.
            // Order follows the lastNode links.
            if (type < 0 || unit.state[0] == type) {
                // Consecutive actors on the same layer are batched; a batch is flushed when the
                // layer changes, and the last one after the loop.
                if (unit.layer != prev.layer) {
                    Game.flushActor(prev);
                    prev = unit;
                }
                unit.update();
            }
            unit = unit.lastNode;
        }
        Game.flushActor(prev);
        // dirtyFlag is cleared at the start and may be set by the updates above; the player's
        // update then runs again after all others.
        if (dirtyFlag) {
            Game.player.update();
        }
        if (Game.screenMode == 16) {
            if ((Game.player.flags & 0x2000) != 0) {
                // The circle radius grows with holdTimer: at 750 it is scaled(50), at 1500
                // scaled(100).
                Game.drawCircle(MathUtil.scaled(100 * Game.holdTimer / 1500), MathUtil.abs(Game.player.posX)
                        - TileMap.tileOffsetX(0), MathUtil.abs(Game.player.posY) - TileMap.tileOffsetY(0), 16711680, 241);
                Game.player.flags &= ~8192;
            } else {
                if (actionMode != 11 && !Game.holding && !Game.holdingAlt) {
                    Game.holdTimer = 0;
                }
                Game.player.flags &= ~4;
            }
        }
        Game.player.drawSelectionMarker();
        if (actionMode == 8 || actionMode == 9) {
            Game.tickCount++;
            cursor.drawMarkers2(16, Game.tickCount);
        } else {
            Actor chosen;
            if (Game.player != playerUnit && !Game.inMenu && actionMode != 11 && !Game.frozen && Game.pendingAction == -1
                    && Game.pendingText == "" && (chosen = Game.player.findTarget(targetRange)) != null) {
                Frame symbol = Game.frames[47];
                // Wrapping the global frame counter by the frame count makes the marker loop.
                int frameIndex = MathUtil.frameCounter % symbol.frameCount(0);
                symbol.drawFrame(MathUtil.canvas, 0, frameIndex, chosen.sprite.x, chosen.sprite.y, 0, 0, 0);
            }
        }
        if (debugMode) {
            debugMode = false;
        }
    }

    private static void clearSelections() {
        focusUnit = null;
        cursor = null;
        chainHead = null;
    }

    private void clearLinks() {
        target2 = null;
        blockedBy = null;
        target = null;
        altTarget = null;
        focusTarget = null;
        ally = null;
    }

    private void detachFromGrid() {
        if (lastRowIndex != -1 && Game.slots != null && Game.slots[lastRowIndex] != null
                && lastColIndex < Game.slots[lastRowIndex].length) {
            Game.slots[lastRowIndex][lastColIndex + 6] = 0;
        }
        if (state[0] == 7 && hits != -1) {
            int cellX = MathUtil.abs(posX) / (TileMap.tileWidth(0) * 16);
            int cellY = MathUtil.abs(posY) / (TileMap.tileHeight(0) * 16);
            int cellIdx = cellY * TileMap.mapWidth + cellX;
            int slot = hits * 8;
            if (Game.tileFlags[cellIdx][slot + 7] == 1) {
                Game.tileFlags[cellIdx][slot + 7] = 0;
            }
        }
        lastRowIndex = -1;
        stats[0] = -1;
        ammo = -1;
        clearLinks();
    }

    public final void release2() {
        // A released actor has stats[0] == -1, so a second release returns here; pushing it twice
        // would link the pool node to itself.
        if (stats[0] == -1) {
            return;
        }
        detachFromGrid();
        // The free pool is a singly linked stack through nextNode with current as its head; obtain
        // pops from the same head.
        nextNode = current;
        current = this;
    }

    // Reuses a pooled actor when one is free, otherwise creates a new one.
    public static Actor obtain(int[] args) {
        Actor unit;
        if (current == null) {
            unit = new Actor();
            created++;
            // Only fresh allocations are counted, per type, and only for types 1 to 7; reused
            // actors are not tallied again.
            if (args[0] > 0 && args[0] < scoreTable.length) {
                scoreTable[args[0]]++;
            }
        } else {
            unit = current;
            // Popping clears nextNode so the reused actor keeps no link into the rest of the pool.
            current = current.nextNode;
            unit.nextNode = null;
        }
        // configure resets the per-use fields, since a pooled actor still carries the state of its
        // previous use.
        unit.configure(args);
        if (unit.state[0] == 1) {
            unit.hitRadiusInit();
        }
        return unit;
    }

    private void configure(int[] args) {
        lastRowIndex = -1;
        pendingCount = 0;
        altTarget = null;
        idleTicks = 0;
        inPath = false;
        dying = false;
        animId = 0;
        attackCooldown2 = 0;
        state[3] = 0;
        lastRowIndex = -1;
        lastX = -1;
        lastY = -1;
        histIndex = 0;
        histLen = 0;
        blockCounter = -1;
        typeId = 0;
        cooldown3 = 0;
        effectTicks = 0;
        state[14] = 0;
        flags = 0;
        state[6] = 0;
        ammo = 0;
        aggression = 0;
        target2 = null;
        animDir = -1;
        ammoMax = 0;
        offsetY = 0;
        offsetX = 0;
        speed = 0;
        lastNode = null;
        linkedA = null;
        bounceCount = 0;
        blockCount = 0;
        hits = -1;
        chained = null;
        blocked3 = false;
        isSmall = false;
        cooldownTicks = -1;
        sprite = null;
        kind = args[4];
        state[1] = 3;
        state[0] = (byte) args[0];
        // Type 0 stops here: position, bounds and list membership are not set, so such an actor is
        // never added to the active list.
        if (state[0] == 0) {
            return;
        }
        posX = args[2];
        posY = args[3];
        layer = args[10];
        stats[0] = 100;
        actionPhase = 0;
        // Part arrays are allocated once and kept across reuse; their length of 3 caps count.
        if (cornerX == null) {
            cornerX = new int[3];
            cornerY = new int[3];
            cornerHeights = new int[3];
            heights = new int[3];
        }
        state[2] = (byte) args[12];
        if ((flags & 3) == 1) {
            state[16] = -1;
        } else if (state[2] >= 0) {
            state[16] = 0;
        }
        if (bounds == null) {
            bounds = new int[6];
        }
        for (int k = 0; k < bounds.length; k++) {
            bounds[k] = -1;
        }
        if (altSlots == null) {
            altSlots = new int[4];
        }
        for (int k = 0; k < altSlots.length; k++) {
            altSlots[k] = -1;
        }
        axis = -1;
        baseY2 = -1;
        attackKind = -1;
        actionState = 0;
        ensureHistory();
        switch (state[0]) {
        case 1:
            initialize();
            break;
        // Type 3 sets level to 0 and then falls through to the type 2 setup.
        case 3:
            level = 0;
        case 2:
            initStance(args);
            break;
        case 4:
            init(args);
            break;
        case 5:
        case 7:
            flags = args[8];
            count = 1;
            kind += 29;
            animId = args[11];
            posX = MathUtil.scaled(posX);
            posY = MathUtil.scaled(posY);
            // Without a frame set for this kind the actor skips bounds computation and is put in
            // no list.
            if (Game.frames[kind] == null) {
                return;
            }
            if (args[5] != -1) {
                if (sprite == null) {
                    sprite = new Sprite();
                }
                sprite.setFrameSet(Game.frames[kind]);
                sprite.setPosition(MathUtil.abs(posX), MathUtil.abs(posY));
                sprite.setOffset(args[5], -1);
                if ((args[6] & 128) != 0) {
                    computeHitBox(sprite.animIndex, sprite.frameIndex, false);
                }
                // Bit 128 of the layer argument only requests a hit box; -129 clears that bit so
                // the rest is the layer.
                layer = args[6] & -129;
            } else {
                animFrame3 = args[6];
                if ((args[7] & 128) != 0) {
                    drawSprite2(animFrame3);
                }
                layer = args[7] & -129;
            }
            if (state[0] == 7) {
                // -225 clears bits 0x20, 0x40 and 0x80 of the tile flags and keeps the rest as the
                // layer.
                layer = Game.tileFlagsAt(0, TileMap.tileIndexAt(0, MathUtil.abs(posX), MathUtil.abs(posY))) & -225;
            }
            if (state[0] == 7 || (state[0] == 5 && flags != 0)) {
                measureParts();
                copyParts();
                computeBounds(this);
            }
            // A negative layer is marked with flag 1024.
            if (layer < 0) {
                flags = flags | 1024;
            }
            state[6] = 0;
            linkIndex = -1;
            if (state[0] == 5) {
                resetLaunch();
            }
            break;
        default:
            break;
        }
        computeBounds(this);
        if (state[0] == 5 && animId != -1) {
            int cell = TileMap.cellIndexOf(posX, posY);
            if (allUnits == null) {
                allUnits = new Actor[TileMap.cellCount];
            }
            // When insertSorted reports true this actor becomes the head of its cell's list; the
            // cell table is sized to TileMap.cellCount on first use.
            if (insertSorted(allUnits[cell], this)) {
                allUnits[cell] = this;
                return;
            }
        } else {
            addActor(this);
        }
    }

    final void update() {
        if (Game.inMenu && (state[0] == 2 || state[0] == 3 || state[0] == 4))
            Game.stopAll();
        updateKick();
        // dropRange and dropSeed shift the position only while drawing; the saved position is
        // written back after the switch so the offset never accumulates.
        int savedX = posX, savedY = posY;
        posX += dropRange;
        posY += dropSeed;
        switch (state[0]) {
        case 0:
            return;
        case 1:
            drawActor();
            break;
        case 2:
        case 3:
            drawUnit();
            break;
        case 4:
            drawOverlay();
            break;
        case 7:
            updateMoving();
            break;
        default:
            if (state[0] == 5 && isLaunching())
                break;
            updateSprite();
            if (hideCount == 0) {
                drawSprite(this);
            }
            break;
        }
        posX = savedX;
        posY = savedY;
        if (Game.inMenu && (state[0] == 2 || state[0] == 3 || state[0] == 4))
            Game.trackActor(this);
    }

    private void updateMoving() {
        drawOverlay();
    }

    public final void tick3() {
        // -2097153 is ~0x200000, so that flag bit lasts only one tick.
        flags &= -2097153;
        if (state[0] == 0) {
            return;
        }
        // Previous and home positions are captured before any movement in this tick so later code
        // can compare against them.
        lastX = posX;
        lastY = posY;
        homeX = posX;
        homeY = posY;
        baseHeight = layer;
        bodyFlags = Game.tileFlagsAt(0, TileMap.tileIndexAt(0, MathUtil.abs(posX), MathUtil.abs(posY)));
        idleTicks += MathUtil.frameTime;
        elapsedTicks += MathUtil.frameTime;
        chainWidth += MathUtil.frameTime;
        inputX = posX;
        inputY = posY;
        histTick = heading;
        // Types 2 and 3 freeze their animation while standing still; all other sprites advance
        // every tick.
        if (sprite != null && ((state[0] != 2 && state[0] != 3) || speed != 0)) {
            sprite.advance(MathUtil.frameTime);
        }
        if (attackMode > 0) {
            attackMode--;
        }
        shake();
        // A dying actor only runs stopSelection and skips all behaviour, including the player's
        // hold timer.
        if (dying) {
            stopSelection();
            return;
        }
        if (isSmall) {
            applyStep();
            if (state[0] == 5) {
                updateTimer();
            }
            return;
        }
        switch (state[0]) {
        case 1:
            updateAi2();
            computeBounds(this);
            break;
        case 2:
            updateMovement3();
            break;
        case 3:
            updateAi();
            break;
        case 4:
            think();
            computeBounds(this);
            break;
        case 5:
            updateTimer();
            break;
        case 6:
            tickCooldown();
            computeBounds(this);
            break;
        default:
            break;
        }
        if (Game.player == this) {
            Game.holdTimer += MathUtil.frameTime;
        }
        // updateKickRemaining runs only on ticks where the actor is not moving.
        if (speed == 0) {
            updateKickRemaining();
        }
    }

    public final int approxDistanceToUnit(Actor other) {
        return approxDistanceToPoint(other.posX, other.posY);
    }

    public final int distanceSqToUnit(Actor other) {
        // The squares overflow int once either difference exceeds 46340.
        int dx = MathUtil.abs(other.posX - posX);
        int dy = MathUtil.abs(other.posY - posY);
        return dx * dx + dy * dy;
    }

    public final int distanceSqToPoint(int x, int y) {
        int dx = MathUtil.abs(x - posX);
        int dy = MathUtil.abs(y - posY);
        return dx * dx + dy * dy;
    }

    public final int approxDistanceToPoint(int x, int y) {
        return approxMagnitude(x - posX, y - posY);
    }

    // Octagonal approximation of the vector length.
    public static int approxMagnitude(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        // The result is about max + 3/8 of min: (3, 4) gives 6 against a true 5, (100, 100) gives
        // 137 against 141.
        int min = x > y ? y : x;
        return x + y - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        MathUtil.drawLine(x1, y1, x2, y2);
        MathUtil.drawLine(x3, y3, x2, y2);
        MathUtil.drawLine(x1, y1, x3, y3);
    }

    private int[] buildScratchCoords() {

        // Bounds come from the pending frame first, then the whole animation, then the single
        // frame; the four values are then scaled in place. The shared scratch array is returned
        // and is overwritten by the next call.
        if (sprite.frames != null) {
            if (sprite.pendingIndex() >= 0) {
                sprite.frames.currentFrameBounds(scratch, sprite.animIndex, sprite.frameIndex, sprite.x, sprite.y,
                        sprite.transform);
            } else if (sprite.animIndex >= 0) {
                sprite.frames.animationBounds(scratch, sprite.animIndex, sprite.x, sprite.y, 0);
            } else if (sprite.frameIndex >= 0) {
                sprite.frames.frameBounds(scratch, sprite.frameIndex, sprite.x, sprite.y, 0);
            }
        }
        scratch[0] = MathUtil.scaled(scratch[0]);
        scratch[1] = MathUtil.scaled(scratch[1]);
        scratch[2] = MathUtil.scaled(scratch[2]);
        scratch[3] = MathUtil.scaled(scratch[3]);
        return scratch;
    }

    private void drawCorners(int size) {
        int tint = 0;
        // Markers sit 39 pixels above the position for type 4 and 15 for all others.
        int yOff = state[0] == 4 ? 39 : 15;
        if (state[0] != 2) {
            // tint is clamped below to a valid index into barColors; type 2 always uses index 0.
            tint = MathUtil.abs(MathUtil.max(MathUtil.scaled(stats[0]), MathUtil.scaled(13))) - 1;
        }
        if (tint < 0) {
            tint = 0;
        }
        if (tint >= barColors.length) {
            tint = barColors.length - 1;
        }
        // While attackMode is positive, fill and outline both use this colour, because it is not
        // reset to 0 below.
        if (attackMode <= 0) {
            MathUtil.setColor(barColors[tint]);
        } else {
            MathUtil.setColor(16777215);
        }
        // Left, right and top markers, each 4 pixels deep, placed half of size from the centre.
        MathUtil.drawTriangle(MathUtil.abs(posX) - (size >> 1) - TileMap.tileOffsetX(0), MathUtil.abs(posY)
                - TileMap.tileOffsetY(0) - yOff, MathUtil.abs(posX) - (size >> 1) - TileMap.tileOffsetX(0) - 4,
                MathUtil.abs(posY) - TileMap.tileOffsetY(0) - 4 - yOff, MathUtil.abs(posX) - (size >> 1)
                        - TileMap.tileOffsetX(0) - 4, MathUtil.abs(posY) - TileMap.tileOffsetY(0) + 4 - yOff);
        MathUtil.drawTriangle(MathUtil.abs(posX) + (size >> 1) - TileMap.tileOffsetX(0), MathUtil.abs(posY)
                - TileMap.tileOffsetY(0) - yOff, MathUtil.abs(posX) + (size >> 1) - TileMap.tileOffsetX(0) + 4,
                MathUtil.abs(posY) - TileMap.tileOffsetY(0) - 4 - yOff, MathUtil.abs(posX) + (size >> 1)
                        - TileMap.tileOffsetX(0) + 4, MathUtil.abs(posY) - TileMap.tileOffsetY(0) + 4 - yOff);
        MathUtil.drawTriangle(MathUtil.abs(posX) - TileMap.tileOffsetX(0), MathUtil.abs(posY) - (size >> 1)
                - TileMap.tileOffsetY(0) - yOff, MathUtil.abs(posX) - TileMap.tileOffsetX(0) + 4,
                MathUtil.abs(posY) - (size >> 1) - TileMap.tileOffsetY(0) - 4 - yOff, MathUtil.abs(posX)
                        - TileMap.tileOffsetX(0) - 4, MathUtil.abs(posY) - (size >> 1) - TileMap.tileOffsetY(0) - 4
                        - yOff);
        if (attackMode <= 0) {
            MathUtil.setColor(0);
        }
        drawTriangle(MathUtil.abs(posX) - (size >> 1) - TileMap.tileOffsetX(0), MathUtil.abs(posY)
                - TileMap.tileOffsetY(0) - yOff, MathUtil.abs(posX) - (size >> 1) - TileMap.tileOffsetX(0) - 4,
                MathUtil.abs(posY) - TileMap.tileOffsetY(0) - 4 - yOff, MathUtil.abs(posX) - (size >> 1)
                        - TileMap.tileOffsetX(0) - 4, MathUtil.abs(posY) - TileMap.tileOffsetY(0) + 4 - yOff);
        drawTriangle(MathUtil.abs(posX) + (size >> 1) - TileMap.tileOffsetX(0), MathUtil.abs(posY)
                - TileMap.tileOffsetY(0) - yOff, MathUtil.abs(posX) + (size >> 1) - TileMap.tileOffsetX(0) + 4,
                MathUtil.abs(posY) - TileMap.tileOffsetY(0) - 4 - yOff, MathUtil.abs(posX) + (size >> 1)
                        - TileMap.tileOffsetX(0) + 4, MathUtil.abs(posY) - TileMap.tileOffsetY(0) + 4 - yOff);
        drawTriangle(MathUtil.abs(posX) - TileMap.tileOffsetX(0), MathUtil.abs(posY) - (size >> 1)
                - TileMap.tileOffsetY(0) - yOff, MathUtil.abs(posX) - TileMap.tileOffsetX(0) + 4,
                MathUtil.abs(posY) - (size >> 1) - TileMap.tileOffsetY(0) - 4 - yOff, MathUtil.abs(posX)
                        - TileMap.tileOffsetX(0) - 4, MathUtil.abs(posY) - (size >> 1) - TileMap.tileOffsetY(0) - 4
                        - yOff);
    }

    private void resetAlphaTimer() {
        barWidth = 75;
    }

    public final void updateBarFor(Actor other) {
        // Actors that fail these checks clear other.target2 instead of drawing; the cursor returns
        // without clearing it.
        if (this != playerUnit && state[0] != 6 && state[0] != 0 && stats[0] != -1 && state[0] != 1 && !Game.frozen) {
            if (this == cursor) {
                return;
            }

            if (attackMode > 0) {
                if (other.state[3] != 1 && (other.state[3] != 3 || target2 == focusUnit)) {
                    if (other.state[3] == 3 && target2 == focusUnit) {
                        barWidth = 34;
                    } else if (other.state[3] == 2) {
                        barWidth = 30;
                    } else if (other.state[3] == 4 || other.state[3] == 5 || other.state[3] == 6) {
                        // Width grows with the other actor's aggroTimer but is capped at 42.
                        barWidth = 30 + other.aggroTimer;
                        barWidth = MathUtil.min(42, barWidth);
                    } else if (other.state[3] == 7) {
                        barWidth = 42;
                    } else {
                        barWidth = 26;
                    }
                } else {
                    barWidth = 31;
                }
            } else if ((barWidth - 26) / 2 > 0) {
                barWidth -= (barWidth - 26) / 2;
            } else {
                barWidth = 26;
            }
            drawCorners(barWidth);
            if (state[0] == 6) {
                Game.player.target2 = null;
                return;
            }

            return;
        }
        other.target2 = null;
    }

    private void copyParts() {
        for (int k = 0; k < count; k++) {
            cornerX[k] = PERCENT_TABLE[k];
            cornerY[k] = savedCornerY[k];
            cornerHeights[k] = ANGLE_TABLE[k];
            heights[k] = boxH[k];
        }
    }

    private void initParts() {
        mode = 1;
        cornerHeights[0] = MathUtil.scaled(14);
        heights[0] = MathUtil.scaled(14);
        cornerX[0] = MathUtil.centerOffset(posX, cornerHeights[0] >> 1);
        cornerY[0] = MathUtil.centerOffset(posY, heights[0] >> 1);
    }

    public final void setup(byte type, int x, int y, int action, int flagBits, int radiusA, int radiusB, int speedArg,
            int facing) {
        state[0] = type;
        // The speed passes through a signed byte, so 200 is stored as -56; stats[0] starts as a
        // copy of it.
        stats[1] = (short) (byte) speedArg;
        state[14] = (byte) action;
        posX = MathUtil.scaled(x);
        posY = MathUtil.scaled(y);
        flags = flagBits;
        stats[0] = stats[1];
        state[2] = (byte) facing;
        if ((flagBits & 3) == 2) {
            state[16] = -1;
        } else if (state[2] >= 0) {
            state[16] = 0;
        }
        stats[7] = (short) radiusA;

        stats[6] = (short) radiusB;

        if ((flags & 3) == 3) {
            if (state[2] >= 0) {
                state[16] = 0;
                // A direction entry with negative indices refers to a tile corner, looked up with
                // the indices negated.
                byte b1 = Game.dirTable[state[2]][0];
                byte b2 = Game.dirTable[state[2]][1];
                int dxA, dyA;
                if (b1 >= 0 && b2 >= 0) {
                    dxA = getTileX2(b2, b1) - posX;
                    dyA = getTileY2(b2, b1) - posY;
                } else {
                    dxA = Game.tileCornerX(-b2, -b1) - posX;
                    dyA = Game.tileCornerY(-b2, -b1) - posY;
                }
                // The dominant axis picks state[15]: 0 or 8 horizontally, 12 or 4 vertically;
                // shifting right by 2 gives direction 0, 2, 3 or 1.
                if (MathUtil.magnitude(dxA) > MathUtil.magnitude(dyA)) {
                    state[15] = (dxA > 0) ? (byte) 0 : (byte) 8;
                } else
                    state[15] = (dyA > 0) ? (byte) 12 : (byte) 4;
                int dirIdx = state[15] >> 2;
                int span = 0;
                // XOR with 2 swaps 0 with 2 and 1 with 3, selecting the opposite direction; each
                // edgeData word packs two signed 16-bit spans.
                switch (dirIdx ^ 0x2) {
                case 0:
                    span = MathUtil.magnitude(
                            (short) (Game.edgeData[b2][b1 * 7 + 2] >> 16 & 0xFFFF));
                    break;
                case 1:
                    span = MathUtil.magnitude(
                            (short) (Game.edgeData[b2][b1 * 7 + 2] & 0xFFFF));
                    break;
                case 2:
                    span = MathUtil.magnitude(
                            (short) (Game.edgeData[b2][b1 * 7 + 3] >> 16 & 0xFFFF));
                    break;
                case 3:
                    span = MathUtil.magnitude(
                            (short) (Game.edgeData[b2][b1 * 7 + 3] & 0xFFFF));
                    break;
                }
                int half=span >> 1;
                // The half span is at least 1, so setTarget never receives 0.
                if((half)==0){ half=1;}
                setTarget(b2, b1, dirIdx ^ 0x2, half);
            }
            resetTimers();
            // This branch, actions 32 to 41 and the frame switches below use sprite without a
            // check, so it must be set before setup is called.
            sprite.setOffset(0, -1);
            refreshAnimation();
        } else if (action == 42) {
            // 536875008 includes bit 0x20000000, which is checked below and switches to frame set
            // 20; action 43's 131072 likewise selects frame set 21.
            flags |= 536875008;
            health2 = 0;
            state[14] = 0;
        } else if (action == 31) {
            flags |= 32;
            health2 = 0;
            state[14] = 0;
        } else if (action == 43) {
            flags |= 131072;
            health2 = 0;
            state[14] = 0;
        } else {
            if (action < 40) {
                state[14] = 1;
                health2 = 0;
                if (action >= 32) {
                    // The sign bit goes with frame set 19.
                    flags |= Integer.MIN_VALUE;
                    state[14] = (byte) (Game.typeOffsets[action] - 1);
                    // Actions 32 to 39 map to health2 values 1 to 8.
                    health2 = (byte) (action - 32 + 1);
                    sprite.setFrameSet(Game.frames[19]);
                    kind = 19;
                    state[8] = 11;
                }
            } else if (action == 40) {
                Game.onSpawn(this);
            } else if (action == 41) {
                flags |= Integer.MIN_VALUE;
                sprite.setFrameSet(Game.frames[19]);
                kind = 19;
                Game.onHit(this);
                state[8] = 11;
            }
            if (action == 0 || action == 1 || action == 27) {
                flags |= 8392704;
            }
        }

        // These bits may also come in through flagBits, not only from actions 42 and 43.
        if ((flags & 536870912) == 536870912) {
            state[3] = 0;
            state[8] = 11;
            sprite.setFrameSet(Game.frames[20]);
            kind = 20;
            setAnimFrame(this, 0, state[1], -1);
        } else if ((flags & 131072) == 131072) {
            state[3] = 0;
            state[8] = 11;
            sprite.setFrameSet(Game.frames[21]);
            kind = 21;
            setAnimFrame(this, 0, state[1], -1);
        }

        if (type != 4) {
            resetAlphaTimer2();
        } else {
            typeId = 0;
            setAnimFrame(this, typeId, state[1], -1);
        }

        layer = Game.tileFlagsAt(0, TileMap.tileIndexAt(0, MathUtil.abs(posX), MathUtil.abs(posY))) & -225;
        computeBounds(this);
    }

    public final void setTarget2(Actor unit) {
        target2 = unit;
        target = unit;
    }
}
