import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor {

    public static final int[] defaultStats = {34, 96, 0, 0, 3};

    public int speed = 0;

    int offsetX = 0;
    int offsetY = 0;

    int flags = 0;

    /**
     * state[0] selects the collision mode in tryMove, state[1] is the facing as one of 16
     * directions, and state[17] is the speed band from updateLevel.
     */
    final byte[] state = new byte[19];

    final short[] stats = new short[10];

    int heading = 0;

    public static Actor[] allUnits;

    public int variant;

    static int[] cellIndex = new int[9];

    Actor nextActor;
    Actor prevActor;
    Actor linkedActor;
    Actor targetActor;

    static Actor lastActor;
    static Actor currentActor = null;

    public int posX;
    public int posY;
    public int layer;

    public SpriteAnim sprite;

    public short typeCode;

    public int[] route;
    public int[] routeData;

    public int tick;
    public int range;
    public int step;

    public static short[] regionCodes;

    public static int activeCount = 0;
    public static int globalMode = 0;

    int level = 3;

    int waitTicks = 0;

    static short[] frameCodes;

    public int alertCount = 0;

    int depth;

    int savedAngle;

    int inputX;
    int inputY;

    int histTick;

    public Actor blockedBy;

    static final int[] scratchCounts = new int[4];

    public int bodyFlags;

    public static short[][] speedTable;

    boolean attacking = false;

    int attackPower;

    int baseElevation;

    public int computeStepPath;

    boolean blocked3;

    int attackTimer2;

    static int SCREEN_Y = MathUtil.toFixed(380);
    static int SCREEN_WIDTH = MathUtil.toFixed(340);
    static int SCREEN_HEIGHT = MathUtil.toFixed(180);

    public int[] attackOffsets;

    public boolean colliding = false;

    public int hpPool = 0;

    public int deathTimer = 0;

    public static int entryCount;
    /**
     * Holds contact records of four ints each, and advanceUnit reads the first two as map
     * coordinates. 16 ints hold four records.
     */
    public static int[] entries = new int[16];

    static int inputCount;
    static int inputMask;

    static int contactX;
    static int contactY;

    static int[] inputHistory = new int[16];

    boolean dying;

    static int[] moveDelta = {0, 0};

    static int[] actionCooldowns = new int[4];

    public int bounceCount;

    public static byte[] buffer;

    /**
     * Resolves a blocked move from the contacts searchPath left in entries and entryCount: an
     * optional attack, impact effects, a one-notch turn with damage on a single contact, speed
     * decay, a push-out, then fallback positions.
     */
    private static void advanceUnit(Actor actor) {

        if (actor.state[0] == 3 && (actor.flags & 0x800) != 0x800 &&
            (actor.flags & 0x20) != 0x20)
            actor.startAttack();

        actor.savedAngle = actor.heading;

        // Effects need a speed at or above the level's third threshold, whereas resolveCollision
        // and tryMoveRect require strictly above it.
        if (MathUtil.abs(actor.speed) >= speedTable[actor.level][2]) {

            // spawn an effect at each contact point.
            int i = entryCount * 4;
            for (int k = 0; k < i; k += 4)
                Game.spawnEffect(MathUtil.toFixed(entries[k + 0]), MathUtil.toFixed(entries[k + 1]), 4);

        }

        sumEntries();

        if (entryCount == 1) {

            // single contact: rotate the facing by one step and take bounce damage.

            int spriteValue = roundAngleByte(actor.sprite.frameIndex & 0x0F);
            int targetAngle = MathUtil.toInt(tileDistance(inputCount, inputMask));

            int n;

            // Wraps the difference into half a turn either way on a 256-step circle. Example:
            // target 10 and facing 250 give n = -240, which becomes (240 - 256) * -1 = 16.
            if (MathUtil.abs(n = targetAngle - spriteValue) >= 128)
                n = (MathUtil.abs(n) - (128 << 1)) * ((n > 0) ? 1 : ((n == 0) ? 0 : -1));

            int debugVal1 = MathUtil.cosFixed(MathUtil.toInt(actor.heading)) * 128;
            int debugVal2 = MathUtil.sinFixed(MathUtil.toInt(actor.heading)) * 128;

            if (actor.state[17] == -1 || orientAt(MathUtil.toInt(actor.posX),
                MathUtil.toInt(actor.posY),
                debugVal1,
                debugVal2,
                contactX, contactY) < 0)
                n = -n;

            int newTableLookup = MathUtil.toInt(actor.speed * levelTable[actor.level][8]) * 70 / 100;

            int turn;

            // Turns above a quarter (64) have 64 taken off, so turn stays within 0..64. For
            // example, n = 96 gives 32, which is half the damage of n = 64.
            if ((turn = MathUtil.abs(n)) > 64)
                turn -= 64;

            actor.takeDamage2(MathUtil.toInt(newTableLookup * turn * 100 / 64));

            // A contact at exactly a quarter turn is square-on, so the facing is left as it is and
            // only the damage applies.
            if (MathUtil.abs(n) != 64) {

                int v = n;

                // Steps the 16-direction facing one notch against the sign of n and wraps it into
                // 0..15. The heading is then rebuilt from that notch so the two agree.
                actor.state[1] -= (v > 0) ? 1 : ((v == 0) ? 0 : -1);
                actor.state[1] &= 15;
                actor.heading = MathUtil.toFixed(roundAngleByte(actor.state[1]));

                actor.refreshSprite();
                computeBounds(actor);

                // After the turn, a free position ends the update here, since false from tryMove
                // means nothing blocks.
                if (!tryMove(actor, false))
                    return;

            }

        }

        // Speed keeps three quarters per contact pass, e.g. 100 becomes 75. Integer division also
        // moves a negative speed toward zero.
        actor.speed -= actor.speed / 4;

        sumEntries();

        // Pushes the actor out by the offsets sumEntries left in inputCount and inputMask.
        actor.posX = actor.posX + inputCount;
        actor.posY = actor.posY + inputMask;

        computeBounds(actor);

        // While still blocked, the heading is restored from histTick, then the push is undone,
        // then the actor falls back to inputX/inputY one axis at a time. The axis that moved
        // further goes back first, keeping the slide along the other. The update ends as soon as
        // tryMove reports no block.
        if (tryMove(actor, false)) {

            actor.heading = actor.histTick;
            actor.state[1] = ((byte) quantizeAngle(MathUtil.toInt(actor.heading)));

            actor.refreshSprite();
            computeBounds(actor);

            if (!tryMove(actor, false))
                return;

            actor.posX = actor.posX - inputCount;
            actor.posY = actor.posY - inputMask;

            computeBounds(actor);

            if (!tryMove(actor, false))
                return;

            /*
            try sliding along one axis.
            */

            int df, dg;

            df = actor.posX - actor.inputX;
            dg = actor.posY - actor.inputY;

            if (MathUtil.abs(df) > MathUtil.abs(dg)) {

                actor.posX = actor.inputX;

                computeBounds(actor);

                if (!tryMove(actor, false))
                    return;

                actor.posY = actor.inputY;

            } else if (MathUtil.abs(df) < MathUtil.abs(dg)) {

                actor.posY = actor.inputY;

                computeBounds(actor);

                if (!tryMove(actor, false))
                    return;

                actor.posX = actor.inputX;

            } else {

                actor.posX = actor.inputX;
                actor.posY = actor.inputY;

            }

        }
    }

    /**
     * Sets state[17] to a speed band for the current level. It scans speedTable[level] from the
     * last index down to 1, and the first threshold the speed reaches gives that index minus one.
     * If none is reached, the band stays at length - 2, and a negative speed gives -1.
     */
    private void updateLevel() {

        // A coasting actor already marked -1 keeps that band.
        if (dying && state[17] == -1)
            return;

        if (speed >= 0) {

            state[17] = ((byte) (speedTable[level].length - 2));
            for (int k = speedTable[level].length - 1; k > 0; k--) {

                if (speed >= speedTable[level][k]) {
                    state[17] = ((byte) (k - 1));
                    break;
                }

            }

            // Any forward motion reports at least band 1, so band 0 is left only for a speed of
            // zero.
            if (state[17] == 0 && speed > 0)
                state[17] = 1;


        } else state[17] = -1;

    }

    private static void copyBounds(Actor actor, Actor other) {
        collectIntersections(actor.attackOffsets, other.attackOffsets);
    }

    /**
     * Intersects every edge of first with every edge of second, each polygon closed from its last
     * vertex back to its first. The result goes to contactX/contactY: -1,-1 with no hit, the point
     * itself for one, the midpoint for two, the average otherwise. For example, hits (10,20) and
     * (30,40) give (20,30).
     */
    private static void collectIntersections(int[] first, int[] second) {
        // this one will find intersections between 2 polygons.

        int count = 0;

        for (int i = 0; i < first.length; i += 2) {

            int x1 = first[i];
            int y1 = first[i + 1];

            int x2, y2;

            if ((i + 2) < first.length) {

                x2 = first[i + 2];
                y2 = first[i + 3];

            } else {

                x2 = first[0];
                y2 = first[1];

            }

            for (int j = 0; j < second.length; j += 2) {

                int x3 = second[j];
                int y3 = second[j + 1];

                int x4, y4;

                if ((j + 2) < first.length) {

                    x4 = second[j + 2];
                    y4 = second[j + 3];

                } else {

                    x4 = second[0];
                    y4 = second[1];

                }

                int collideLine = MathUtil.segmentIntersect(x2, y2, x1, y1, x4, y4, x3, y3);

                if (collideLine == 1) {

                    // inputHistory holds 16 ints, so at most eight hit points fit.
                    inputHistory[count] = MathUtil.interX;
                    inputHistory[count + 1] = MathUtil.interY;

                    count += 2;

                }

            }

        }

        if (count == 0) {

            contactX = -1;
            contactY = -1;

        } else if (count == 2) {

            contactX = inputHistory[0];
            contactY = inputHistory[1];

        } else if (count == 4) {

            contactX = inputHistory[0] + (inputHistory[2] - inputHistory[0]) / 2;
            contactY = inputHistory[1] + (inputHistory[3] - inputHistory[1]) / 2;

        } else {

            contactX = 0;
            contactY = 0;

            for (int i = 0; i < count; i += 2) {

                contactX += inputHistory[i];
                contactY += inputHistory[i + 1];

            }

            int i = count / 2;

            contactX /= i;
            contactY /= i;

        }
    }

    /**
     * For the player, a positive speed while in the reversing band is flipped negative. Other
     * actors lose a sixteenth of their speed per step while coasting, e.g. 160 becomes 150. They
     * stop once speed is below 16, because the loss rounds to 0.
     */
    private void stepMovement() {

        // Cleared before moveAndCollide, so only a value set during this step skips the coasting
        // branch.
        dying = false;

        moveAndCollide();

        if (Game.player == this) {

            updateMovement3();

            if (state[17] == -1 && speed > 0)
                speed = -speed;

            if (Game.menuOpen || Game.dialogOpen)
                return;

            Game.drawCursor(MathUtil.toInt(posX), MathUtil.toInt(posY), 0, 0);
            Game.flushDraw();

        } else if (!dying) {

            if (blocked3) {

                advancePath();
                return;

            }

            int aa = speed / 16;

            dying = true;

            speed -= aa;

            if (aa <= 0 || speed <= 0) {

                dying = false;
                speed = 0;

            }

            offsetX = ((speed * MathUtil.cosFixed(MathUtil.toInt(histTick))) / Game.timeScale);
            offsetY = ((speed * MathUtil.sinFixed(MathUtil.toInt(histTick))) / Game.timeScale);

        }

    }

    /**
     * Both actors get flag 0x200000. Above the speed threshold they also get effects, knockback
     * and equal damage from their relative motion. After that, both share one speed and one
     * direction.
     */
    private static void resolveCollision(Actor actor, Actor other) {

        actor.flags |= 0x200000;
        other.flags |= 0x200000;

        if (actor.speed > speedTable[actor.level][2] || other.speed > speedTable[other.level][2]) {

            Game.spawnEffect(MathUtil.toFixed(contactX),
                MathUtil.toFixed(contactY),
                4);

            if ((actor.flags & 0x20) == 0x20 &&
                other == Game.player)
                actor.setAction((byte) 9, Game.player);

            if ((other.flags & 0x20) == 0x20 &&
                actor == Game.player)
                other.setAction((byte) 9, Game.player);

            if (actor == Game.player && (other.flags & 0x20) == 0x20 &&
                Game.phase == 0)
                raiseAlert();

            Game.applyKnockback(actor, contactX, contactY);
            Game.applyKnockback(other, contactX, contactY);

            int f1x = 2 * actor.offsetX;
            int f1y = 2 * actor.offsetY;
            int f2x = 2 * other.offsetX;
            int f2y = 2 * other.offsetY;

            f1x -= f2x;
            f1y -= f2y;


            int v = f1x;
            int v2 = f1y;

            int n = MathUtil.toInt(MathUtil.toInt(v) * MathUtil.toInt(v) +
                MathUtil.toInt(v2) * MathUtil.toInt(v2));

            n = (n * (60)) / (100);

            actor.takeDamage2(n);
            other.takeDamage2(n);

        }

        short v = levelTable[actor.level][6];
        short v2 = levelTable[other.level][6];

        int lx = MathUtil.abs(actor.speed);
        int ax = MathUtil.abs(other.speed);

        // Shared speed is weighted by levelTable column 6. Example: weights 2 and 3 with speeds
        // 100 and 50 give (200 + 150) / 5 = 70, and the next line gives 28 + 42 = 70, so both move
        // at 70.
        int mt = v + v2;
        int mv = v * lx + v2 * ax;

        // If both weights are zero, mv is zero as well, so this guard also keeps mt from being a
        // zero divisor.
        if (mv != 0) {

            int lyy;
            mv = (lyy = mv / mt);

            mv = mv * v / mt + (lyy) * v2 / mt;

            actor.speed = mv;
            other.speed = mv;

            int f1x = actor.offsetX + other.offsetX;
            int f1y = actor.offsetY + other.offsetY;
            int fff = tileDistance(f1x, f1y);

            other.histTick = fff;
            actor.histTick = fff;

            int actorSide = sideOfLine(MathUtil.toInt(actor.posX), MathUtil.toInt(actor.posY), f1x, f1y, 4096, contactX, contactY, 12);

            // A moving player keeps its heading. Other actors, or a stopped player, turn by mv
            // according to their side of the contact.
            if (actor != Game.player || actor.speed == 0) {

                if (actorSide < 0)
                    actor.heading += mv;
                else if (actorSide > 0)
                    actor.heading -= mv;

            }

            int otherSide = sideOfLine(MathUtil.toInt(other.posX), MathUtil.toInt(other.posY), f1x, f1y, 4096, contactX, contactY, 12);

            if (other != Game.player || other.speed == 0) {

                if (otherSide < 0)
                    other.heading += mv;
                else if (otherSide > 0)
                    other.heading -= mv;

            }

            // Heading is a fixed-point angle with 256 steps per turn, and the mask wraps it after
            // the turn.
            actor.heading = actor.heading & (MathUtil.toFixed(256) - 1);
            other.heading = other.heading & (MathUtil.toFixed(256) - 1);

            actor.state[1] = ((byte) quantizeAngle(MathUtil.toInt(actor.heading)));
            other.state[1] = ((byte) quantizeAngle(MathUtil.toInt(other.heading)));

            actor.refreshSprite();
            other.refreshSprite();

            other.dying = true;
            actor.dying = true;

            actor.offsetX = ((actor.speed * MathUtil.cosFixed(MathUtil.toInt(actor.histTick))) / Game.timeScale);
            actor.offsetY = ((actor.speed * MathUtil.sinFixed(MathUtil.toInt(actor.histTick))) / Game.timeScale);

            other.offsetX = ((other.speed * MathUtil.cosFixed(MathUtil.toInt(other.histTick))) / Game.timeScale);
            other.offsetY = ((other.speed * MathUtil.sinFixed(MathUtil.toInt(other.histTick))) / Game.timeScale);

        }
    }

    /**
     * Returns true when the actor is blocked, checking the four corners in the first eight ints of
     * attackOffsets against the map and level bounds. States 2 and 3 use height class 3; on a
     * blocked corner they stop checking and go on to the rectangle search. Other states return
     * true at once.
     */
    private static boolean tryMove(Actor actor, boolean tryFindSlidingAngle) {

        int layerOrLevel = actor.layer;

        moveDelta[0] = 0;
        moveDelta[1] = 0;

        actor.colliding = false;

        int ll = 0;
        int mm = 0;

        for (int k = 0; k < 4; k++)
            scratchCounts[k] = 0;

        for (int k = 0; k < 4; k++) {

            int mx = actor.attackOffsets[(k * 2)];
            int my = actor.attackOffsets[(k * 2) + 1];

            if ((actor.blocked3 && Game.isBlocked(ll,
                mx, my,
                layerOrLevel,
                actor.state[0] == 2 ||
                    actor.state[0] == 3 ? 3 : 2)) ||
                ((!actor.blocked3 && Game.isBlocked(ll,
                    mx, my,
                    layerOrLevel,
                    actor.state[0] == 2 ||
                        actor.state[0] == 3 ? 3 : 2,
                    actor.bodyFlags)) ||
                    mx < 0 || my < 0 || mx >= TileMap.levelWidth(ll) || my >= TileMap.levelHeight(ll))) {

                if (actor == Game.player && actor.tryInteractAt(MathUtil.toFixed(mx), MathUtil.toFixed(my))) {

                    Game.triggerEvent((byte) 5, (byte) 1);
                    // A player corner that triggers an interaction reports no block, so the move
                    // is not undone.
                    return false;

                }

                if (actor == Game.player && actor.tryRegionAt(MathUtil.toFixed(mx), MathUtil.toFixed(my))) {

                    if (Game.pendingItem != -1) {

                        Game.showHint = true;
                        Game.hintCode = 30;
                        Game.showMessage(Game.hintCode);

                    } else {

                        Game.showHint = true;
                        Game.hintCode = 31;
                        Game.showMessage(Game.hintCode);

                    }

                }


                if (actor.state[0] == 4 &&
                    tryFindSlidingAngle) {
                    actor.blockedBy = actor;
                    actor.flags |= 0x200000;
                }

                if (actor.state[0] != 2 &&
                    actor.state[0] != 3) {
                    actor.colliding = true;

                    if (tryFindSlidingAngle)
                        resetToHome(actor, mx, my, k);

                    return true;
                } else break;

            }

        }

        // States other than 2 and 3 are checked only against other units.
        if (actor.state[0] != 2 &&
            actor.state[0] != 3)
            return actor.colliding | checkUnitCollisions(actor);

        return actor.colliding | searchPath(actor, tryFindSlidingAngle);

    }

    /**
     * Pads the corners' bounding box by 16 each way and passes it to Game.markRegion, with
     * actionCooldowns as the output. searchPath reads that array as the start cell x and y plus
     * width and height in cells. Min starts at 0x0FFFFFFF and max at 0, so coordinates are taken
     * as non-negative.
     */
    private static void computeBounds2(Actor actor) {

        int minY = 0x0FFFFFFF;
        int minX = 0x0FFFFFFF;

        int maxY = 0;
        int maxX = 0;

        computeBounds(actor);
        computeEdges(actor);

        for (int k = 0; k < 4; k++) {

            if (minX > actor.attackOffsets[(k * 2)])
                minX = actor.attackOffsets[(k * 2)];

            if (minY > actor.attackOffsets[(k * 2) + 1])
                minY = actor.attackOffsets[(k * 2) + 1];

            if (maxX < actor.attackOffsets[(k * 2)])
                maxX = actor.attackOffsets[(k * 2)];

            if (maxY < actor.attackOffsets[(k * 2) + 1])
                maxY = actor.attackOffsets[(k * 2) + 1];

        }

        int aaa = 16;

        Game.markRegion(minX - aaa,
            minY - aaa,
            maxX + aaa,
            maxY + aaa,
            actionCooldowns);

    }

    /**
     * Scratch space for searchPath holding rectangles of four ints (x1, y1, x2, y2), 32 in all
     * including four border walls. A first int of -1 marks a free or merged slot.
     */
    static int[] lookupTable = new int[128];

    /**
     * Stores the rectangle corners in order in Game.polyPoints and each edge in Game.edgeVectors,
     * the last edge closing back to the first. The actor is then pushed out against the rectangle
     * through its midpoint.
     */
    private static boolean tryMoveRect(Actor actor,
                                       boolean tryFindSlidingAngle,
                                       int xx, int yy, int xx1, int yy2) {

        boolean flag = false;

        Game.polyPoints[0] = xx;
        Game.polyPoints[1] = yy;
        Game.polyPoints[2] = xx1;
        Game.polyPoints[3] = yy;
        Game.polyPoints[4] = xx1;
        Game.polyPoints[5] = yy2;
        Game.polyPoints[6] = xx;
        Game.polyPoints[7] = yy2;

        // get the line vectors.

        int ll = 0;

        for (int k = 0; k < Game.polyPoints.length; k += 2) {

            if ((k + 2) < Game.polyPoints.length) {

                Game.edgeVectors[k] = Game.polyPoints[k + 2] - Game.polyPoints[k];
                Game.edgeVectors[k + 1] = Game.polyPoints[k + 3] - Game.polyPoints[k + 1];

            } else {

                Game.edgeVectors[k] = Game.polyPoints[0] - Game.polyPoints[k];
                Game.edgeVectors[k + 1] = Game.polyPoints[1] - Game.polyPoints[k + 1];

            }

        }

        int midX = xx + (xx1 - xx) / 2;
        int midY = yy + (yy2 - yy) / 2;

        if (separateFromMap(actor,
            MathUtil.toFixed(midX),
            MathUtil.toFixed(midY),
            tryFindSlidingAngle)) {

            flag = true;

            // searchPath passes false, so from there only the block test runs.
            if (tryFindSlidingAngle) {

                if (actor.speed > speedTable[actor.level][2]) {

                    Game.spawnEffect(MathUtil.toFixed(contactX),
                        MathUtil.toFixed(contactY),
                        4);

                    Game.applyKnockback(actor, contactX, contactY);

                }

                computeBounds(actor);
                computeEdges(actor);

            }

        }

        return flag;

    }

    /**
     * Gathers blocking map cells around the actor as rectangles, merges and extends them, and
     * tests the actor against each one. Up to four contacts are recorded.
     */
    private static boolean searchPath(Actor actor, boolean tryFindSlidingAngle) {

        if (actor.bounceCount == 1)
            return false;

        // find all the intersecting rects.

        boolean flag2 = actor.isUnblocked();

        int tile_w = TileMap.tileSize[0][2];
        int tile_h = TileMap.tileSize[0][3];

        int cellWidth = 16;
        int cellHeight = 16;

        int w = (TileMap.tileSize[0][2] * TileMap.mapWidth);
        int h = (TileMap.tileSize[0][3] * TileMap.mapHeight) * w;

        boolean flag = false;

        computeBounds2(actor);

        int count = 0;

        for (int k = 0; k < lookupTable.length; k++)
            lookupTable[k] = -1;

        int prev_x1 = 0, prev_y1 = 0;
        int prev_x2 = 0, prev_y2 = 0;

        // Four walls, three cells (48) thick, sit just past the left, top, right and bottom level
        // edges and keep the actor inside.
        lookupTable[count] = -(cellWidth * 3);
        lookupTable[count + 1] = 0;
        lookupTable[count + 2] = 0;
        lookupTable[count + 3] = TileMap.levelHeight(0);

        count += 4;

        lookupTable[count] = 0;
        lookupTable[count + 1] = -(cellHeight * 3);
        lookupTable[count + 2] = TileMap.levelWidth(0);
        lookupTable[count + 3] = 0;

        count += 4;

        lookupTable[count] = TileMap.levelWidth(0) - 1;
        lookupTable[count + 1] = 0;
        lookupTable[count + 2] = TileMap.levelWidth(0) + (cellWidth * 3);
        lookupTable[count + 3] = TileMap.levelHeight(0);
        count += 4;

        lookupTable[count] = 0;
        lookupTable[count + 1] = TileMap.levelHeight(0) - 1;
        lookupTable[count + 2] = TileMap.levelWidth(0);
        lookupTable[count + 3] = TileMap.levelHeight(0) + (cellHeight * 3);
        count += 4;

        // A cell blocks when its height (low 5 bits of its flags) differs from the actor's layer
        // by more than this tolerance. The exception is bit 0x40 set while isUnblocked returned
        // true.
        int ytt = 1;

        if (actor.attackTimer2 == 1 || actor.blocked3 || actor.bounceCount == 1)
            ytt = 2;

        int yt;

        for (int yy = 0; yy < actionCooldowns[3]; yy++) {

            yt = (actionCooldowns[1] + yy) * w + actionCooldowns[0];

            int minX = -1;
            int minY = -1;

            int maxX = 0;
            int maxY = 0;

            // Each row turns a run of blocking cells into one rectangle, closed at the first free
            // cell or at the end of the row.
            for (int xx = 0; xx < actionCooldowns[2] && yt < h; xx++, yt++) {

                int xPos = (actionCooldowns[0] + xx) * cellWidth;
                int yPos = (actionCooldowns[1] + yy) * cellHeight;

                int t_mx = (actionCooldowns[0] + xx) / tile_w;
                int t_my = (actionCooldowns[1] + yy) / tile_h;

                if (t_mx + (t_my * TileMap.mapWidth) < 0 ||
                    (t_mx + (t_my * TileMap.mapWidth)) >= TileMap.tiles.length) {

                    continue;

                }

                int tmt = (TileMap.tiles[t_mx + (t_my * TileMap.mapWidth)] & 0x1F);
                int tmt2;

                if (MathUtil.abs(((tmt2 = Game.tileFlags(tmt, yt) & 0xFF) & ~0xE0) - actor.layer) > ytt &&
                    (((tmt2) & 0x40) == 0 || !flag2)) {

                    if (minX == -1) {

                        minX = xPos;
                        minY = yPos;

                    }

                    if (maxX < xPos + cellWidth)
                        maxX = xPos + cellWidth;

                    if (maxY < yPos + cellHeight)
                        maxY = yPos + cellHeight;

                } else {

                    if (minX != -1) {

                        lookupTable[count] = minX;
                        lookupTable[count + 1] = minY;
                        lookupTable[count + 2] = maxX;
                        lookupTable[count + 3] = maxY;
                        count += (2 << 1);

                        minX = -1;
                        minY = -1;

                        maxX = 0;
                        maxY = 0;

                    }

                }

            }

            if (minX != -1) {

                lookupTable[count] = minX;
                lookupTable[count + 1] = minY;
                lookupTable[count + 2] = maxX;
                lookupTable[count + 3] = maxY;
                count += (2 << 1);

                minX = -1;
                minY = -1;

                maxX = 0;
                maxY = 0;

            }

        }

        // merge vertically adjacent rects that share the same horizontal span.

        for (int k = 0; k < count; k += (2 << 1)) {

            if (lookupTable[k] != -1) {

                for (int l = 0; l < count; l += (2 << 1)) {

                    if (l != k && lookupTable[l] != -1 &&
                        lookupTable[l] == lookupTable[k] &&
                        lookupTable[k + 2] == lookupTable[l + 2]) {

                        if (lookupTable[k + 3] == lookupTable[l + 1]) {

                            // l is appended to k.
                            lookupTable[k + 3] = lookupTable[l + 3];
                            lookupTable[l] = -1;
                            k = 0;
                            break;

                        } else if (lookupTable[l + 3] == lookupTable[k + 1]) {

                            // k is appended to l.
                            lookupTable[l + 3] = lookupTable[k + 3];
                            lookupTable[k] = -1;
                            k = 0;
                            break;

                        }

                    }

                }

            }

        }

        // Rectangles touching the scanned border are stretched three cells further so the push-out
        // is not cut short there.
        int x4 = actionCooldowns[0] * cellWidth;
        int y4 = actionCooldowns[1] * cellHeight;

        int x5 = x4 + actionCooldowns[2] * cellWidth;
        int y5 = y4 + actionCooldowns[3] * cellHeight;

        for (int k = 0; k < count; k += (2 << 1)) {

            if (lookupTable[k] != -1) {

                // extend rects that touch the edge of the scanned area outward.

                if (lookupTable[k] == x4)
                    lookupTable[k] -= cellWidth * 3;

                if (lookupTable[k + 1] == y4)
                    lookupTable[k + 1] -= cellHeight * 3;

                if (lookupTable[k + 2] == x5)
                    lookupTable[k + 2] += cellWidth * 3;

                if (lookupTable[k + 3] == y5)
                    lookupTable[k + 3] += cellHeight * 3;

            }

        }

        entryCount = 0;

        for (int k = 0; k < count; k += (2 << 1)) {

            if (lookupTable[k] == -1)
                continue;

            if (tryMoveRect(actor, false, lookupTable[k], lookupTable[k + 1], lookupTable[k + 2], lookupTable[k + 3])) {

                flag = true;

                if (entryCount < 4) {

                    // A contact on a sprite that blocks at this layer ends the search with no
                    // block. On a first pass (bounceCount 0) it also sets blocked3.
                    if (actor.blocksSprite(TileMap.spriteAt(0, contactX, contactY),
                        actor.layer)) {

                        if (actor.bounceCount == 0)
                            actor.blocked3 = true;

                        return false;

                    } else addEntry(contactX, contactY, aimX2, aimY2);

                }

            }

        }

        if (checkUnitCollisions(actor))
            flag = true;

        if (flag && tryFindSlidingAngle)
            advanceUnit(actor);

        return flag;

    }

    public static int aimX2;
    public static int aimY2;

    /**
     * Tests the actor against units in the four cells from setScanBox, following each chain
     * through nextActor. Units are passed over if they are more than 110 away, more than two
     * layers apart (unless at layer -1), or flagged 0x100 at a negative layer.
     */
    private static boolean checkUnitCollisions(Actor actor) {

        if (allUnits == null)
            return false;

        boolean flag = false;

        setScanBox(MathUtil.toInt(actor.posX),
            MathUtil.toInt(actor.posY),
            48,
            48);

        Actor other = null;

        for (int g = 0; g < 4; g++) {

            if (cellIndex[g] > -1 && cellIndex[g] < allUnits.length) {

                other = allUnits[cellIndex[g]];

                while (other != null) {

                    if (actor.approxDistanceToUnit(other) > MathUtil.toFixed(110) ||
                        (MathUtil.abs(actor.layer - other.layer) > 2 &&
                            other.layer != -1)) {

                        actor.colliding = false;
                        other = other.nextActor;

                        continue;

                    }

                    if ((other.flags & 0x100) == 0x100 &&
                        other.layer < 0) {

                        actor.colliding = false;
                        other = other.nextActor;

                        continue;

                    }

                    boolean separated;

                    if ((separated = separate(actor, other)) && actor.colliding) {

                        if (actor.state[0] == 2 || actor.state[0] == 3) {

                            // Bouncing off a 0x100 unit ends the whole scan with no block and
                            // stores the heading in savedAngle.
                            if (actor.bounceCount > 0 && (other.flags & 0x100) == 0x100) {

                                actor.savedAngle = actor.heading;

                                if (Game.activeSlot != -1 && Game.currentKey == 62 && actor == Game.player)
                                    Game.scoreBonus += 10;

                                return false;

                            }

                            if (Game.activeSlot != -1 && Game.currentKey == 62 && actor == Game.player)
                                Game.scoreBonus += 3;

                            // A unit that launches the actor adds no contact and does not count as
                            // a block.
                            if (!other.tryLaunch(actor)) {

                                addEntry(contactX, contactY, aimX2, aimY2);

                            } else {

                                other = other.nextActor;
                                continue;

                            }

                            flag = true;

                        } else {

                            // In other states, a unit that does not launch the actor becomes
                            // blockedBy, and hpPool and deathTimer are cleared.
                            if (!other.tryLaunch(actor)) {

                                actor.hpPool = 0;
                                actor.deathTimer = 0;
                                actor.blockedBy = other;

                                actor.flags |= 0x200000;

                            }

                            flag = true;

                        }

                    }

                    other = other.nextActor;

                }

            }

        }

        return flag;

    }

    /**
     * Builds a shadow mask from the left half of sprite. Every pixel other than opaque white
     * becomes black at alpha 0x88, and opaque white becomes fully transparent. buffer must hold at
     * least w / 2 * h ints.
     */
    private static void buildShadowMask(Image sprite, Graphics gg, int[] buffer, int w, int h) {

        gg.setColor(0);
        gg.fillArc(0, 0, w, h, 0, 360);

        sprite.getRGB(buffer, 0, w / 2, 0, 0, w / 2, h);

        for (int k = 0; k < buffer.length; k++) {

            if (buffer[k] != -1)
                buffer[k] = 0x88000000;
            else buffer[k] = 0x00FFFFFF;

        }

    }

}
