final class Actor {

    public static final int[] dims = new int[]{
        34,
        96,
        0,
        0,
        3,
    };

    public int speed = 0;
    int offsetX = 0;
    int offsetY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    static Actor current = null;
    public int posX;
    public int posY;
    public int layer;
    public int kind;
    public Sprite sprite;
    public short typeId;
    public int[] cornerY;
    public int[] cornerHeights;
    public int score;
    public static int fixedFlags = 1342177280;
    public static final int[] PERCENT_TABLE = new int[3];
    public static final int[] baseY3 = new int[3];
    public static int frameCounter = 0;
    static int[] spawnArgs = new int[3];
    public static short[][] speedTable;
    public static short[][] accelTable;
    int level = 3;
    boolean attacking = false;
    public int ammoMax;
    int idleTicks = 0;
    int animFrame2;
    int frameIndex;
    // Turn order tried when picking a new exit: straight, then the sides, then back
    static final int[] knightOffsets = new int[]{
        0, -1,  1,  2,
        0,  1, -1,  2,
        1, -1,  0,  2,
       -1,  1,  0,  2,
    };
    public int axis;
    public int baseY2;
    public int attackKind;
    public int actionState;
    public static int activeSlot = -1;
    public static int frightCount;
    public int aggroTimer;
    public int computeStepPath;
    public int distance2;
    int pauseTicks = 0;
    int resetCount;
    public static int NO_ANIMATION = -1;
    /**
     * 96 * 96 = 9216 entries, the off-screen buffer that drawHitbox renders into.
     */
    static int[] frameBuffer = new int[9216];
    boolean blocked3;
    int[] hitboxPoints = new int[8];
    int blockTimer;
    int aimX;
    int attackSteps = 8;
    int bodyType;
    int lastTileX;
    int lastTileY;
    int menuScroll;
    int moveDx;
    int moveDy;
    int cooldownCount;
    int rangeMin;
    int fontId;
    int dodgeTicks;
    int distance;
    int alignMode;
    int colorIndex;
    int bounceTimer;
    int fadeMax;
    public static int maxSpeed = 342;
    static boolean blinkPhase;
    static int blinkTimer;
    public boolean blockedAhead = false;
    static int contactX;
    static int contactY;
    public int bounceCount;
    public Actor chained;

    public final void setPosition(final int segment, final int element, final int side, final int extent) {
        this.posX = getAnchorX(segment, element, side, GameUtil.toInt(this.stats[4]), extent);
        this.posY = getAnchorY(segment, element, side, GameUtil.toInt(this.stats[5]), extent);
        // & -225 clears bits 0x20, 0x40 and 0x80 of the tile value, and what remains is used as
        // the layer.
        this.layer = Game.tileAt(0, TileMap.indexAt(0, GameUtil.toInt(this.posX), GameUtil.toInt(this.posY))) & -225;
    }

    private boolean checkStrike(final int tileIndex, final int heightLimit) {
        if (this.blocked3) {
            return false;
        }
        if (this.speed <= 0) {
            return false;
        }
        final int tileValue = Game.tileAt(0, TileMap.indexAt(0, GameUtil.toInt(this.posX), GameUtil.toInt(this.posY)));
        if ((tileValue & 0x40) != 0x0 && this.isUnblocked()) {
            return false;
        }
        int checks = 0;
        if (this.state[1] > 9 && this.state[1] < 15) {
            // Every tile before the last must read exactly 15 unless it is already below
            // heightLimit. Such a tile dashes at once with power (step + 6) * 16, so step 2 gives
            // 128. The default dash runs only when the last tile is below heightLimit.
            for (int step = 0; step <= this.attackSteps; ++step) {
                final int stepHeight;
                // Each step moves one whole row along the map (rowLength times rowScale entries).
                // The -225 mask keeps the sign, so a negative tile value still fails here.
                if ((stepHeight = (Game.tileAt(0, tileIndex + step * (TileMap.rowLength(0) * TileMap.rowScale)) & -225)) < 0) {
                    return false;
                }
                if (step < this.attackSteps) {
                    if (stepHeight < heightLimit) {
                        this.dash(step + 6);
                        return true;
                    }
                    if (stepHeight != 15) {
                        return false;
                    }
                }
                else {
                    if (stepHeight >= heightLimit) {
                        return false;
                    }
                    continue;
                }
            }
            this.dashDefault();
            return true;
        }
        if (this.speed < Actor.accelTable[this.level][3]) {
            return false;
        }
        final int dx = contactX - GameUtil.toInt(this.posX);
        final int dy = contactY - GameUtil.toInt(this.posY);
        // The probe is pushed 8 pixels past the contact point along each axis, in the sign of the
        // gap. dx 5 becomes 13, -5 becomes -13, and 0 stays 0.
        final int reachX = dx + 8 * ((dx > 0) ? 1 : ((dx == 0) ? 0 : -1));
        final int targetHeight;
        // A dash needs the probed tile at least 3 below heightLimit, and a negative tile value
        // never qualifies.
        if ((targetHeight = (Game.tileAt(0, TileMap.indexAt(0, GameUtil.toInt(this.posX) + reachX, GameUtil.toInt(this.posY) + (dy + 8 * ((dy > 0) ? 1 : ((dy == 0) ? 0 : -1)))))) & -225) < heightLimit - 2 && targetHeight >= 0) {
            this.dashDefault();
            return true;
        }
        return false;
    }

    private void dashDefault() {
        this.dash(-1);
    }

    private void dash(final int steps) {
        // fadeMax is nonzero while a dash or fall is under way, so a second start is ignored.
        if (this.fadeMax != 0) {
            return;
        }
        if (this.speed < Actor.accelTable[this.level][2]) {
            this.speed = Actor.accelTable[this.level][2];
        }
        int power;
        // Power scales with speed against speedTable[6][6]: at equal speed it is 192, with a floor
        // of 48. An explicit step count replaces it entirely.
        if ((power = this.speed * 192 / Actor.speedTable[6][6]) < 48) {
            power = 48;
        }
        if (steps != -1) {
            power = steps * 16;
        }
        final int angle = roundAngleByte(this.state[1]);
        int velX = GameUtil.toInt(power * GameUtil.cos(angle));
        int velY = GameUtil.toInt(power * GameUtil.sin(angle));
        // Past angle 128 the vertical speed is tripled, and a small negative result is pushed to
        // -maxSpeed. For example, -100 becomes -300, then -342.
        if (angle > 128) {
            velY *= 3;
            if (velY > -Actor.maxSpeed && velY < 0) {
                velY = -Actor.maxSpeed;
            }
        }
        // lastTileY and menuScroll keep the launch origin that advanceMove adds the trajectory to,
        // and rangeMin and fontId keep the full velocity.
        this.bodyType = this.posY;
        this.lastTileX = 0;
        this.lastTileY = this.posX;
        this.menuScroll = this.posY;
        this.rangeMin = velX;
        this.fontId = velY;
        // With lastTileX at 0, the height in advanceMove starts at layer * 16 plus trajZ.
        this.dodgeTicks = -this.layer * 16;
        this.moveDx = velX / 3;
        this.moveDy = velY / 3;
        this.cooldownCount = 0;
        this.alignMode = 0;
        this.colorIndex = GameUtil.toFixed(160);
        // bounceTimer keeps the current facing so settleLanding can restore it. fadeMax 1 marks a
        // dash.
        this.bounceTimer = (this.sprite.orientation & 0xF);
        this.fadeMax = 1;
    }

    private void beginFall() {
        if (Game.eventIndex != -1 && Game.eventType == 62 && this == Game.player) {
            Game.eventCounter += 5;
        }
        this.bodyType = this.posY;
        // fadeMax 2 marks a fall. settleLanding lets a fall land level with the ground and
        // searches for a ledge only in this mode.
        this.lastTileX = this.layer * 16;
        this.fadeMax = 2;
    }

    private void beginLaunch() {
        final int base = this.speed * 384 / Actor.speedTable[6][6];
        int power;
        // Launch power adds the chained actor's tileStride and has a floor of 96. At a speed equal
        // to speedTable[6][6] the base alone is 384.
        if ((power = base + this.chained.tileStride) < 96) {
            power = 96;
        }
        if (this.speed < Actor.accelTable[this.level][2]) {
            this.speed = Actor.accelTable[this.level][2];
        }
        int lift;
        if ((lift = this.speed * 192 / Actor.speedTable[6][6]) < 64) {
            lift = 64;
        }
        // Only the low two bits of chained.state[1], offset by 2, choose the angle, so the input
        // is always 0, 4, 8 or 12.
        final int angle = roundAngleByte((this.chained.state[1] + 2 & 0x3) * 4);
        if (angle > 128) {
            power *= 2;
        }
        final int velX = GameUtil.toInt(power * GameUtil.cos(angle));
        final int velY = GameUtil.toInt(power * GameUtil.sin(angle));
        this.lastTileY = this.posX;
        this.menuScroll = this.posY;
        this.rangeMin = velX;
        this.fontId = velY;
        this.dodgeTicks = -32 - this.lastTileX;
        // A launch moves two thirds of each velocity, where a dash moves one third. For example,
        // velX 90 gives moveDx 60 here and 30 in dash.
        this.moveDx = velX - velX / 3;
        this.moveDy = velY - velY / 3;
        this.cooldownCount = lift;
        this.alignMode = 0;
        this.colorIndex = GameUtil.toFixed(60);
        // The facing after landing follows the sign of x first, then y: 0 for +x, 8 for -x, 12 for
        // +y, otherwise 4.
        if (velX > 0) {
            this.bounceTimer = 0;
        }
        else if (velX < 0) {
            this.bounceTimer = 8;
        }
        else if (velY > 0) {
            this.bounceTimer = 12;
        }
        else {
            this.bounceTimer = 4;
        }
        // blocked3 stays set for the whole flight, and checkStrike refuses to start another while
        // it is.
        this.blocked3 = true;
    }

    private void advanceMove() {
        this.clearCounters();
        GameUtil.solveTrajectory(0, 0, 0, this.moveDx, this.moveDy, this.cooldownCount, this.rangeMin, this.fontId, this.dodgeTicks, GameUtil.toInt(this.alignMode));
        this.posX = this.lastTileY + GameUtil.toFixed(GameUtil.trajX);
        // trajZ lifts the drawn position. bodyType, set below, keeps the ground point without that
        // lift, and the tile lookups under the actor use it.
        this.posY = this.menuScroll + GameUtil.toFixed(GameUtil.trajY / 2 - GameUtil.trajZ);
        // distance is the height in pixels, and layer follows it in steps of 16, so 70 gives layer
        // 4.
        this.distance = GameUtil.trajZ - this.dodgeTicks + this.lastTileX;
        this.layer = this.distance / 16;
        if (this.fadeMax == 2 && this.state[1] != 12 && this.state[1] != 8 && this.state[1] != 7 && this.state[1] != 0 && this.state[1] != 1) {
            this.layer -= this.chained.layer;
        }
        this.bodyType = this.menuScroll + GameUtil.toFixed(GameUtil.trajY / 2 - this.dodgeTicks);
        if (this == Game.player) {
            Game.centerCamera(GameUtil.toInt(this.posX), GameUtil.toInt(this.posY), 0, 0);
        }
        this.syncView();
        this.refreshSprite();
        this.buildHitboxScaled();
        this.settleLanding();
    }

    private void settleLanding() {
        final int groundIndex = TileMap.indexAt(0, GameUtil.toInt(this.posX), GameUtil.toInt(this.bodyType));
        final int bodyIndex = TileMap.indexAt(0, GameUtil.toInt(this.posX), GameUtil.toInt(this.posY));
        int groundLayer;
        final int groundHeight = (groundLayer = Game.tileAt(0, groundIndex) & -225) * 16;
        computeBounds(this);
        if (this.chained != null) {
            final int angle = roundAngleByte((this.chained.state[1] + 2 & 0x3) * 4);
            if (this.fadeMax == 2 && (angle == 0 || angle == 128)) {
                final int rowStep = TileMap.pixelWidth(0) / 16;
                int index = groundIndex;
                // Walk up the rows towards the body to find a ledge to land on
                for (int i = 0; index > -1 && index <= bodyIndex && i < 8; ++i) {
                    if ((groundLayer = (Game.tileAt(0, index) & -225)) < 14 && this.layer <= groundLayer) {
                        this.posY -= GameUtil.toFixed(i * 16);
                        this.layer = groundLayer;
                        this.blocked3 = false;
                        break;
                    }
                    index -= rowStep;
                }
            }
        }
        if (this.blocked3) {
            // The actor lands when no move is possible and its height has reached the ground. A
            // dash must be strictly below groundHeight, while a fall may be level with it.
            // Otherwise the flight clock alignMode advances, capped at flightTime, and reaching
            // the cap also ends the flight.
            if (!tryMove(this, false) && ((this.fadeMax == 1 && this.distance < groundHeight) || (this.fadeMax == 2 && this.distance <= groundHeight))) {
                this.layer = groundLayer;
                this.blocked3 = false;
            }
            else if (this.alignMode < GameUtil.toFixed(GameUtil.flightTime)) {
                this.alignMode += GameUtil.toInt(this.colorIndex * GameUtil.frameDelta);
                if (this.alignMode > GameUtil.toFixed(GameUtil.flightTime)) {
                    this.alignMode = GameUtil.toFixed(GameUtil.flightTime);
                }
            }
            else {
                this.blocked3 = false;
                this.layer = groundLayer;
                this.blocked3 = false;
            }
        }
        if (!this.blocked3) {
            // On landing, clear the flight mode, release the chained actor, face the saved
            // direction and look up the path again.
            this.fadeMax = 0;
            if (this.chained != null) {
                this.chained.detach(this);
            }
            this.bounceCount = 0;
            this.state[1] = (byte)this.bounceTimer;
            this.heading = GameUtil.toFixed(roundAngleByte(this.state[1]));
            this.refreshSprite();
            this.findPathSegment();
        }
    }

    private void buildHitbox() {
        fillCorners(this, this.sprite.orientation, this.hitboxPoints);
        for (int i = 0; i < this.hitboxPoints.length; i += 2) {
            this.hitboxPoints[i + 0] = GameUtil.toFixed(this.hitboxPoints[i + 0]) - this.posX;
            this.hitboxPoints[i + 1] = GameUtil.toFixed(this.hitboxPoints[i + 1]) - this.posY;
        }
        this.blockTimer = -GameUtil.toFixed(6);
        this.aimX = GameUtil.toFixed(6);
    }

    private void buildHitboxScaled() {
        final int groundIndex = TileMap.indexAt(0, GameUtil.toInt(this.posX), GameUtil.toInt(this.bodyType));
        int scale;
        // The hitbox shrinks with height above the ground: scale is (distance - ground layer * 16)
        // / 32, at least 1. For example, distance 160 over layer 2 gives 4, a quarter of the size.
        if ((scale = (this.distance - (Game.tileAt(0, groundIndex) & -225) * 16) / 32) < 1) {
            scale = 1;
        }
        final byte direction = this.state[1];
        // Corners are taken with the facing saved in bounceTimer. state[1] and the sprite are then
        // restored, so only hitboxPoints change.
        this.state[1] = (byte)this.bounceTimer;
        this.refreshSprite();
        fillCorners(this, this.sprite.orientation, this.hitboxPoints);
        this.state[1] = direction;
        this.refreshSprite();
        for (int i = 0; i < this.hitboxPoints.length; i += 2) {
            this.hitboxPoints[i + 0] = (GameUtil.toFixed(this.hitboxPoints[i + 0]) - this.posX) / scale;
            this.hitboxPoints[i + 1] = (GameUtil.toFixed(this.hitboxPoints[i + 1]) - this.posY) / scale;
        }
        this.blockTimer = -GameUtil.toFixed(6);
        this.aimX = GameUtil.toFixed(6);
    }

    private void drawHitbox() {
        int baseY = this.posY;
        if (this.blocked3) {
            final int groundIndex = TileMap.indexAt(0, GameUtil.toInt(this.posX), GameUtil.toInt(this.bodyType));
            final int rise = (Game.tileAt(0, groundIndex) & -225) * 16 - this.lastTileX;
            // In flight the base line follows the ground under the actor but is never placed above
            // posY.
            if ((baseY = this.bodyType - GameUtil.toFixed(rise)) < this.posY) {
                baseY = this.posY;
            }
        }
        final int originX = this.blockTimer + this.posX;
        final int originY = this.aimX + baseY;
        int x0;
        int y0;
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        if (Game.screenOffsetOn) {
            x0 = GameUtil.toInt(originX + this.hitboxPoints[0]) - TileMap.scrollX(0) - Game.screenOffsetX;
            y0 = GameUtil.toInt(originY + this.hitboxPoints[1]) - TileMap.scrollY(0) - Game.screenOffsetY;
            x1 = GameUtil.toInt(originX + this.hitboxPoints[2]) - TileMap.scrollX(0) - Game.screenOffsetX;
            y1 = GameUtil.toInt(originY + this.hitboxPoints[3]) - TileMap.scrollY(0) - Game.screenOffsetY;
            x2 = GameUtil.toInt(originX + this.hitboxPoints[4]) - TileMap.scrollX(0) - Game.screenOffsetX;
            y2 = GameUtil.toInt(originY + this.hitboxPoints[5]) - TileMap.scrollY(0) - Game.screenOffsetY;
            x3 = GameUtil.toInt(originX + this.hitboxPoints[6]) - TileMap.scrollX(0) - Game.screenOffsetX;
            y3 = GameUtil.toInt(originY + this.hitboxPoints[7]) - TileMap.scrollY(0) - Game.screenOffsetY;
        }
        else {
            x0 = GameUtil.toInt(originX + this.hitboxPoints[0]) - TileMap.scrollX(0);
            y0 = GameUtil.toInt(originY + this.hitboxPoints[1]) - TileMap.scrollY(0);
            x1 = GameUtil.toInt(originX + this.hitboxPoints[2]) - TileMap.scrollX(0);
            y1 = GameUtil.toInt(originY + this.hitboxPoints[3]) - TileMap.scrollY(0);
            x2 = GameUtil.toInt(originX + this.hitboxPoints[4]) - TileMap.scrollX(0);
            y2 = GameUtil.toInt(originY + this.hitboxPoints[5]) - TileMap.scrollY(0);
            x3 = GameUtil.toInt(originX + this.hitboxPoints[6]) - TileMap.scrollX(0);
            y3 = GameUtil.toInt(originY + this.hitboxPoints[7]) - TileMap.scrollY(0);
        }
        final int minX = Math.min(Math.min(x0, x1), Math.min(x2, x3));
        final int maxX = Math.max(Math.max(x0, x1), Math.max(x2, x3));
        final int minY = Math.min(Math.min(y0, y1), Math.min(y2, y3));
        final int maxY = Math.max(Math.max(y0, y1), Math.max(y2, y3));
        // Render the quad as two triangles into the off-screen buffer, then blit it
        Game.bindBuffer(Actor.frameBuffer, 96, 96);
        Game.clearBuffer();
        // Triangles 0-1-2 and 2-3-0 share the 0-2 diagonal and together cover the quad, drawn
        // relative to its bounding box corner.
        Game.fillTriangle(x0 - minX, y0 - minY, x1 - minX, y1 - minY, x2 - minX, y2 - minY, fixedFlags);
        Game.fillTriangle(x2 - minX, y2 - minY, x3 - minX, y3 - minY, x0 - minX, y0 - minY, fixedFlags);
        GameUtil.setClipRect(minX, minY, maxX - minX, maxY - minY);
        Game.blitBuffer(0, minX, minY, 96, 96, true);
        // Restore the full 240 by 320 clip after the blit.
        GameUtil.graphics.setClip(0, 0, 240, 320);
    }

    private void tickBehavior() {
        this.updateBehavior();
    }

    private static boolean isHidden() {
        return false;
    }

    private void updateBehavior() {
        if (Game.segmentData == null) {
            return;
        }
        if (this.state[6] == 14 && Game.routeMode && Game.routeDelay > 0) {
            return;
        }
        if (this.state[6] == 14 && Game.routeMode) {
            int n = 0;
            // This actor must be listed in routeActors, because the scan stops only on a match.
            while (Game.routeActors[n] != this) {
                ++n;
            }
            Game.routeProgress[n] = this.state[16];
            // Only actors behind the route leader are pulled forward, to 4 entries short of
            // routeFront, and are then placed on that route point directly.
            if (n > Game.routeLeader && Game.routeProgress[n] < Game.routeFront - 4) {
                // Move a lagging actor up to just behind the front
                Game.routeProgress[n] = (byte)(Game.routeFront - 4);
                this.state[16] = Game.routeProgress[n];
                // Route entries are (element, segment) byte pairs. When either is negative the
                // pair names a node, looked up with both negated.
                final byte element = Game.routes[this.state[2]][this.state[16] + 0];
                final byte segment = Game.routes[this.state[2]][this.state[16] + 1];
                int deltaX;
                int deltaY;
                if (element >= 0 && segment >= 0) {
                    deltaX = getTileX2(segment, element) - this.posX;
                    deltaY = getTileY2(segment, element) - this.posY;
                }
                else {
                    deltaX = Game.nodeX(-segment, -element) - this.posX;
                    deltaY = Game.nodeY(-segment, -element) - this.posY;
                }
                // The larger axis of the gap picks the direction code: 0 for +x, 8 for -x, 12 for
                // +y, otherwise 4. side is that code / 4.
                if (GameUtil.abs(deltaX) > GameUtil.abs(deltaY)) {
                    this.state[15] = (deltaX > 0) ? (byte)0 : (byte)8;
                }
                else {
                    this.state[15] = (deltaY > 0) ? (byte)12 : (byte)4;
                }
                final int side = this.state[15] >> 2;
                int extent = 0;
                // Each element record has 7 ints, and words 2 and 3 pack signed 16-bit extents in
                // their halves. The extent read belongs to side ^ 2, the opposite side.
                switch (side ^ 0x2) {
                    case 0: {
                        extent = GameUtil.abs((short)(Game.segmentData[segment][element * 7 + 2] >> 16 & 0xFFFF));
                        break;
                    }
                    case 1: {
                        extent = GameUtil.abs((short)(Game.segmentData[segment][element * 7 + 2] & 0xFFFF));
                        break;
                    }
                    case 2: {
                        extent = GameUtil.abs((short)(Game.segmentData[segment][element * 7 + 3] >> 16 & 0xFFFF));
                        break;
                    }
                    case 3: {
                        extent = GameUtil.abs((short)(Game.segmentData[segment][element * 7 + 3] & 0xFFFF));
                        break;
                    }
                }
                int half;
                // Half the extent, at least 1, so an extent of 0 or 1 still gives a nonzero
                // offset.
                if ((half = extent >> 1) == 0) {
                    half = 1;
                }
                this.setPosition(segment, element, side, half);
                this.setTarget(segment, element, side ^ 0x2, half);
                // 133 leaves idleTicks below the 200 that forces a new decision.
                this.idleTicks = 133;
                return;
            }
        }
        if (this.blockedAhead && this.state[6] != 7 && (!Game.routeMode || (this.flags & 0x800) != 0x800)) {
            this.takeDamage(61439);
            this.updateVelocity();
            if (this.speed == 0) {
                this.canReachFocus();
            }
        }
        if (this.state[6] != 7) {
            this.moveAndCollide();
        }
        if ((this.blockedAhead && this.state[6] != 7) || (this.state[6] == 14 && !Game.routeMode)) {
            return;
        }
        if ((Game.routeMode && this.isBlockedAhead()) || this.idleTicks >= 200) {
            if (this.state[2] == -1 && isHidden()) {
                return;
            }
            if (Game.routeMode && this.state[2] != -1) {
                Game.advanceRoute(this);
            }
            if (this.isBlockedAhead()) {
                final byte segment;
                // An out-of-range segment or element switches to action 17 instead of indexing
                // past the tables.
                if ((segment = this.state[5]) >= Game.segmentData.length) {
                    this.setAction((byte)17, null);
                    return;
                }
                if (this.state[4] * 7 >= Game.segmentData[segment].length) {
                    this.setAction((byte)17, null);
                    return;
                }
                final short exitA = (short)(Game.segmentData[segment][this.state[4] * 7 + 2] & 0xFFFF);
                final short exitB = (short)(Game.segmentData[segment][this.state[4] * 7 + 3] & 0xFFFF);
                final short exitC = (short)(Game.segmentData[segment][this.state[4] * 7 + 2] >> 16);
                final short exitD = (short)(Game.segmentData[segment][this.state[4] * 7 + 3] >> 16);
                int blockedExit;
                // blockedExit is 0 only when all four extents are non-negative. In that case, with
                // despawning active and the remaining conditions met, the actor halts instead of
                // choosing an exit.
                if ((blockedExit = (exitA >= 0 && exitB >= 0 && exitC >= 0 && exitD >= 0) ? 0 : 1) == 0 && Game.despawnMode != 0 && !Game.despawnLocked && !Game.despawnPaused
                        && this.state[6] != 7 && (this.state[2] < 0 || (this.state[6] != 14 && this.state[6] != 9))
                        && ((this.flags & 0x800) == 0x0 || Game.eventType != 13) && (Actor.blinkPhase != ((this.state[1] & 0x4) == 0x0) || Actor.blinkTimer > 7200)) {
                    this.speed = 0;
                    this.updateVelocity();
                    return;
                }
                int nextSegment = 0;
                int nextElement = 0;
                int nextSide = 0;
                if (this.state[2] == -1 && Game.segmentData != null && Game.segmentData[segment] != null) {
                    final int exits = Game.segmentData[segment][this.state[4] * 7 + 4];
                    int row = 0;
                    // row picks one of the four turn orders. It is 2 when the first draw is below
                    // 25, plus one when the second draw exceeds 50.
                    if (GameUtil.randomRange(0, 100) < 25) {
                        row = 2;
                    }
                    if (GameUtil.randomRange(0, 100) > 50) {
                        ++row;
                    }
                    int tries = 0;
                    int side;
                    // Pick the first open exit in the chosen turn order
                    do {
                        // side is facing / 4 plus the offset, wrapped into 0..3. For example,
                        // facing 0 with -1 gives 3, and facing 12 with +2 gives 1. Word 4 holds
                        // two exit bits per side. After four tries the last side is used even if
                        // it is closed.
                        if ((side = this.state[1] / 4 + knightOffsets[row * 4 + tries++]) < 0) {
                            side += 4;
                        }
                        else {
                            side &= 0x3;
                        }
                    } while ((exits & 3 << side * 2) == 0 && tries < 4);
                    final short tileValue;
                    // The high byte of the tile value is the neighbour segment and the low byte is
                    // the element. A high byte of 0xFF reads as -1, meaning there is nowhere to
                    // go.
                    final byte targetSegment = (byte)((tileValue = getTileValue(segment, this.state[4], side)) >>> 8);
                    final short targetElement = (short)(tileValue & 0xFF);
                    if (targetSegment == -1) {
                        return;
                    }
                    this.state[15] = (byte)(side << 2);
                    int extent = 0;
                    switch (side ^ 0x2) {
                        case 0: {
                            extent = GameUtil.abs((short)(Game.segmentData[targetSegment][targetElement * 7 + 2] >> 16 & 0xFFFF));
                            break;
                        }
                        case 1: {
                            extent = GameUtil.abs((short)(Game.segmentData[targetSegment][targetElement * 7 + 2] & 0xFFFF));
                            break;
                        }
                        case 2: {
                            extent = GameUtil.abs((short)(Game.segmentData[targetSegment][targetElement * 7 + 3] >> 16 & 0xFFFF));
                            break;
                        }
                        case 3: {
                            extent = GameUtil.abs((short)(Game.segmentData[targetSegment][targetElement * 7 + 3] & 0xFFFF));
                            break;
                        }
                    }
                    int half;
                    if ((half = extent >> 1) == 0) {
                        half = 1;
                    }
                    this.setTarget(targetSegment, targetElement, side ^ 0x2, half);
                }
                else if (this.state[2] >= 0) {
                    if (this.state[16] < Game.routes[this.state[2]].length) {
                        // Route points come in pairs, so progress steps by 2.
                        this.state[16] += 2;
                    }
                    if (Game.routeMode) {
                        int index = 0;
                        while (Game.routeActors[index] != this) {
                            ++index;
                        }
                        Game.routeProgress[index] = this.state[16];
                    }
                    // At the end of the route, route mode slows the actor and marks it with
                    // state[0] = 4 and flag 0x4 once its speed is 0. Outside route mode the route
                    // is dropped.
                    if (this.state[16] >= Game.routes[this.state[2]].length) {
                        if (Game.routeMode) {
                            this.takeDamage(61439);
                            if (this.speed == 0) {
                                this.state[0] = 4;
                                this.flags |= 0x4;
                                return;
                            }
                        }
                        else {
                            this.state[2] = -1;
                            this.takeDamage(this.speed);
                        }
                        return;
                    }
                    final short element = (short)Game.routes[this.state[2]][this.state[16] + 0];
                    final byte targetSegment = Game.routes[this.state[2]][this.state[16] + 1];
                    int deltaX;
                    int deltaY;
                    if (element >= 0 && targetSegment >= 0) {
                        deltaX = getTileX2(targetSegment, element) - this.posX;
                        deltaY = getTileY2(targetSegment, element) - this.posY;
                    }
                    else {
                        deltaX = Game.nodeX(-targetSegment, -element) - this.posX;
                        deltaY = Game.nodeY(-targetSegment, -element) - this.posY;
                    }
                    if (GameUtil.abs(deltaX) > GameUtil.abs(deltaY)) {
                        this.state[15] = (deltaX > 0) ? (byte)0 : (byte)8;
                    }
                    else {
                        this.state[15] = (deltaY > 0) ? (byte)12 : (byte)4;
                    }
                    final int side = this.state[15] >> 2;
                    int extent = 0;
                    switch (side ^ 0x2) {
                        case 0: {
                            extent = GameUtil.abs((short)(Game.segmentData[targetSegment][element * 7 + 2] >> 16 & 0xFFFF));
                            break;
                        }
                        case 1: {
                            extent = GameUtil.abs((short)(Game.segmentData[targetSegment][element * 7 + 2] & 0xFFFF));
                            break;
                        }
                        case 2: {
                            extent = GameUtil.abs((short)(Game.segmentData[targetSegment][element * 7 + 3] >> 16 & 0xFFFF));
                            break;
                        }
                        case 3: {
                            extent = GameUtil.abs((short)(Game.segmentData[targetSegment][element * 7 + 3] & 0xFFFF));
                            break;
                        }
                    }
                    int half;
                    if ((half = extent >> 1) == 0) {
                        half = 1;
                    }
                    this.setTarget(targetSegment, element, side ^ 0x2, half);
                    this.idleTicks = 133;
                    return;
                }
            }
            else if (this.state[1] == this.state[15]) {
                // When facing the wanted direction, speed rises to 2050, or to stats[7] for the
                // event actor or a routed actor.
                short targetSpeed = 2050;
                if ((Game.eventIndex >= 0 && Game.eventType == 13 && this == Game.eventActor) || (Game.routeMode && this.state[2] >= 0)) {
                    targetSpeed = this.stats[7];
                }
                if (this.speed < targetSpeed) {
                    this.heal(targetSpeed - this.speed);
                    if (this.state[2] >= 0) {
                        this.updateVelocity();
                    }
                }
                this.faceTarget2();
            }
            else {
                // While turning, speed is kept between lower and upper. Below lower it is raised
                // by the gap to upper.
                int upper = 1000;
                int lower = 800;
                if (Game.routeMode && this.state[2] >= 0) {
                    upper = 1800;
                    lower = 1000;
                }
                if (this.speed > upper) {
                    this.takeDamage(this.speed - upper);
                }
                else if (this.speed < lower) {
                    this.heal(upper - this.speed);
                }
                // animFrame2 == -1 means the turn point was passed, so turn by the sign of
                // state[3].
                if (this.animFrame2 == -1) {
                    if (this.state[3] > 0) {
                        this.turnClockwise(false, this.flags);
                    }
                    else {
                        this.turnCounterClockwise(false, this.flags);
                    }
                    this.idleTicks = 66;
                    return;
                }
                // animFrame2 and frameIndex hold the turn point's x and y. The point counts as
                // passed once it is reached in the direction of travel: 0 is +x, 4 is -y, 8 is -x,
                // 12 is +y.
                switch (this.state[1]) {
                    case 0: {
                        if (this.posX >= this.animFrame2) {
                            this.animFrame2 = -1;
                        }
                        break;
                    }
                    case 4: {
                        if (this.posY <= this.frameIndex) {
                            this.animFrame2 = -1;
                        }
                        break;
                    }
                    case 8: {
                        if (this.posX <= this.animFrame2) {
                            this.animFrame2 = -1;
                        }
                        break;
                    }
                    case 12: {
                        if (this.posY >= this.frameIndex) {
                            this.animFrame2 = -1;
                        }
                        break;
                    }
                }
            }
            this.idleTicks = 0;
            return;
        }
    }
}
