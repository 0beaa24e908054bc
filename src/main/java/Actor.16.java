final class Actor {

    public static final int[] defaultStats = {34, 96, 0, 0, 3};
    public int speed = 0;
    // movement / velocity components (in fixed-point)
    int offsetX = 0;
    int offsetY = 0;
    // state + runtime variables
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    public Actor target;
    public int health2;
    Actor nextActor;
    Actor prevActor;

    public static Actor current = null;
    static boolean paused = false;
    public int posX, posY, layer;
    // object references / data lists
    public Sprite sprite;
    public Actor target2;
    public short typeId;

    public int[] cornerY;
    public int[] cornerHeights;
    public int[] heights;

    // misc
    public int clampX;
    // indexes / counters / flags
    public int score;
    public int ammo;
    public static int lastIndex = -1;
    public int hits;
    public static final int[] PERCENT_TABLE = new int[3];

    // cached fixed-point step values
    public static int baseStepX = MathUtil.toFixed(26), baseStepY = MathUtil.toFixed(22);

    public static int lastDx, lastDy;
    public int targetX, targetY;
    int animFrame2;
    int frameIndex;
    public int anchorX, anchorY;
    int coinCount;
    int blockCounter = -1;
    static int stance;
    static int levelRows;
    public static int actionMode = 0;
    public int animFrame;
    public int animDir;
    public int axis; // 0=horizontal, 1=vertical
    public int baseY2;
    public int attackKind;
    public int actionState;
    public static int frightCount;
    public static boolean eatMode = false;
    public int distance2;

    public static int pathLength;

    /**
     * Pool of animated effect sprites.
     */
    private static Sprite[] animCache = new Sprite[32];
    /**
     * Bit flags tracking which effects are active.
     */
    private static int cacheIndex;

    boolean blocked3;
    public int health; // shake countdown
    public int shakeAmpX; // shake amplitude (X)
    public int pursuitTicks; // shake amplitude (Y)
    int attackTimer2; // 0 = searching for a slope segment, 1 = following it
    int boundLeft, aimY, boundRight, boundBottom;
    int lastDistance, adjust;

    int alertTimer;
    private void motionState(int[] v3dmatrix1) {
        // When pathLength is 0, holding the same direction as the last recorded one must build up
        // 400 timeStep units before the move repeats. Any other direction resets the count and
        // moves at once.
        if (pathLength == 0) {
            if (v3dmatrix1[0] != lastDx || v3dmatrix1[1] != lastDy) {
                frightCount = 0;
            } else {
                frightCount += MathUtil.timeStep;
                if (frightCount < 400) return;
                frightCount = 0;
            }
        }
        int oldX = posX;
        int oldY = posY;
        if (axis == 1 && v3dmatrix1[1] != 0) {
            v3dmatrix1[0] = 0;
            posY += MathUtil.fromFixed((baseStepY >> 1) * MathUtil.timeStep) * v3dmatrix1[1];
            // Masking with ~0xe0 clears bits 0x20, 0x40 and 0x80, leaving the height. Bit 0x40 is
            // tested separately as a ramp flag.
            int layer3 = Game.lookupTile(0, TileMap.tileAt(0,MathUtil.fromFixed(posX), MathUtil.fromFixed(posY) + 8)) & ~0xe0;
            if (baseY2 == 0) {
                if (v3dmatrix1[1] < 0) {
                    animFrame = attackKind == 0 ? 14 : 11;
                    layer3 = Game.lookupTile(0,TileMap.tileAt(0,MathUtil.fromFixed(posX), MathUtil.fromFixed(posY) - 8)) & ~0xe0;
                } else {
                    animFrame = attackKind == 0 ? 13 : 10;
                }
            } else if (v3dmatrix1[1] > 0) {

                animFrame = attackKind == 0 ? 14 : 11;
                layer3 = Game.lookupTile(0,TileMap.tileAt(0,MathUtil.fromFixed(posX)-8, MathUtil.fromFixed(posY))) & ~0xe0;
            } else {
                animFrame = attackKind == 0 ? 13 : 10;
                layer3 = Game.lookupTile(0, TileMap.tileAt(0,MathUtil.fromFixed(posX)-8, MathUtil.fromFixed(posY)-8)) & ~0xe0;
            }
            // A rise of two or more height units blocks the step and undoes the move; a one-unit
            // difference is climbed.
            if (layer3 >= this.layer + 2) {
                this.posY = oldY;
                return;
            }
        }
        if (axis == 0 && v3dmatrix1[0] != 0) {
            v3dmatrix1[1] = 0;
            // While eatMode is set, holding key 11 or 5 stops horizontal travel but the checks
            // below still run.
            if (!eatMode || !MathUtil.isKeyHeld(11) && !MathUtil.isKeyHeld(5)) {
                // attackKind 1 moves at baseStepX/2, twice the baseStepX/4 rate of the other
                // kinds.
                if (attackKind == 1) {
                    this.posX += MathUtil.fromFixed(baseStepX / 2 * MathUtil.timeStep) * v3dmatrix1[0];
                } else {
                    this.posX += MathUtil.fromFixed((baseStepX >> 2) * MathUtil.timeStep) * v3dmatrix1[0];
                }
            }
            boolean z = false;
            int layer1 = this.layer;
            int layer11 = Game.lookupTile(0,TileMap.tileAt(0,MathUtil.fromFixed(this.posX) + 8, MathUtil.fromFixed(this.posY)));
            int layer2 = Game.lookupTile(0,TileMap.tileAt(0,MathUtil.fromFixed(oldX), MathUtil.fromFixed(oldY))) & ~0xe0;
            int layer1_ = layer11 & ~0xe0;
            if ((layer11 & 0x40) == 0x40) {
                z = true;
            }
            boolean isUnblocked = isUnblocked();
            if (this.baseY2 == 1) {
                if (v3dmatrix1[0] < 0) {
                    animFrame = attackKind == 0 ? 14 : 10;
                    int layer12 = Game.lookupTile(0,TileMap.tileAt(0,MathUtil.fromFixed(this.posX)-8, MathUtil.fromFixed(this.posY)));
                    z = (layer12 & 0x40) == 0x40;
                    layer1_ = layer12 & ~0xe0;
                } else {
                    animFrame = attackKind == 0 ? 13 : 11;
                }

                // On a ramp, the rise is measured from the tile the actor came from, or from the
                // ramp tile itself, instead of from its own layer.
                if (z && isUnblocked) {
                    layer1 = layer2;
                } else if (z) {
                    layer1 = layer1_;
                }
            } else if (v3dmatrix1[0] > 0) {
                animFrame = attackKind == 0 ? 14 : 10;
            } else {
                animFrame = attackKind == 0 ? 13 : 11;
                layer1_ = Game.lookupTile(0,TileMap.tileAt(0,MathUtil.fromFixed(this.posX)-8, MathUtil.fromFixed(this.posY))) & ~0xe0;
            }
            if (layer1_ >= layer1 + 2) {
                this.posX = oldX;
                return;
            }
        }
        int prevBaseY2 = this.baseY2;
        // Probe the tile 8 pixels ahead in the direction of travel.
        handleBlock( TileMap.tileAt(0,MathUtil.fromFixed(this.posX) + v3dmatrix1[0] * 8, MathUtil.fromFixed(this.posY) + v3dmatrix1[1] * 8),
                v3dmatrix1[0], v3dmatrix1[1]);
        // After handleBlock sets pathLength 5, and unless key 11 or 5 is held, shift x by +7 or -8
        // pixels depending on baseY2 before the move. Then cancel the attack and start an 8-step
        // cooldown.
        if (pathLength == 5 && !MathUtil.isKeyHeld(11) && !MathUtil.isKeyHeld(5)) {
            if (axis == 1) {
                this.posX += prevBaseY2 != 2 ? MathUtil.toFixed(7) : -MathUtil.toFixed(8);
            }
            attackKind = -1;
            Game.attackCooldown = 8;
        }
    }

    private void applyVelocity() {
        posX += MathUtil.fromFixed(offsetX * MathUtil.timeStep);
        posY += MathUtil.fromFixed(offsetY * MathUtil.timeStep);
        if (target2 != null) {
            int i = getDirectionTo(target2.posX, target2.posY);
            computeMoveTarget(i);
        } else {
            Game.updateCamera( MathUtil.fromFixed(posX),MathUtil.fromFixed(posY),0, 0);
        }
        sprite.setPosition( MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
        // Overshoot test: the anchor has been passed once the sign of the remaining distance
        // matches the sign of the velocity on both axes. A zero difference or zero velocity counts
        // as positive.
        if (((posX - anchorX < 0) ? -1 : 1) == ((offsetX < 0) ? -1 : 1)
                && ((posY - anchorY < 0) ? -1 : 1) == ((offsetY < 0) ? -1 : 1)) {
            actionState = 0;
            if (offsetY != 0 && attackKind == 0) {
                posX += (baseY2 == 2) ? MathUtil.toFixed(7) : -MathUtil.toFixed(8);
            }
            sprite.setPosition( MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
        } else {
            // Not yet past the anchor; still treat it as reached when it is within one frame's
            // step on both axes.
            if (MathUtil.abs(posX - anchorX) <= MathUtil.abs( MathUtil.fromFixed(offsetX * MathUtil.timeStep))
                    && MathUtil.abs(posY - anchorY) <= MathUtil.abs( MathUtil.fromFixed(offsetY * MathUtil.timeStep))) {
                if (offsetY != 0 && attackKind == 0) {
                    posX += (baseY2 == 2) ? MathUtil.toFixed(7) : -MathUtil.toFixed(8);
                }
                actionState = 0;
                sprite.setPosition( MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
            }
        }
    }
    private void handleBlock(int tileIndex, int dx, int dy) {
        int index = tileIndex;
        // Only pure horizontal or pure vertical moves are tested; diagonal or zero input leaves
        // every state unchanged.
        if (dx != 0 && dy == 0) {
            // A move across the actor's axis checks no tiles; it only sets pathLength 5 (with a
            // half-tile x shift of 8 pixels) when baseY2 is on the matching side.
            if (axis != 0) {
                if (dx < 0) {
                    if (baseY2 == 2) {
                        pathLength = 5;
                        posX -= MathUtil.toFixed(16) / 2;
                        return;
                    } else if (!MathUtil.isKeyHeld(3) && MathUtil.isKeyHeld(10)) {
                        return;
                    }
                } else if (baseY2 == 0) {
                    pathLength = 5;
                    posX += MathUtil.toFixed(16) / 2;
                }
                return;
            } else if (baseY2 == 3) {
                // Subtracting getTileSize() steps the index one row up, and adding it one row
                // down, as below.
                index -= TileMap.getTileSize();
            }
        } else if (dx == 0 && dy != 0) {
            if (axis == 1) {
                if (dy < 0) {
                    index -= TileMap.getTileSize();
                }
                if (baseY2 == 2) {
                    index++;
                } else {
                    index--;
                }
            } else {
                if (dy < 0) {
                    if (baseY2 == 1) {
                        pathLength = 5;
                        return;
                    } else if (!MathUtil.isKeyHeld(1) && MathUtil.isKeyHeld(8)) {
                        return;
                    }
                } else if (baseY2 == 3) {
                    pathLength = 5;
                }
                return;
            }
        } else {
            return;
        }
        int tile = Game.lookupTile(0, index);
        int height = tile & ~0xe0;
        // The 0x40 ramp flag only lets the actor through when baseY2 is 2 or 0.
        boolean ramp = (tile & 0x40) == 0x40 && (baseY2 == 2 || baseY2 == 0);
        // Wall ahead: pathLength becomes 4, and the tile beyond it decides whether eatMode allows
        // passing.
        if (height - 2 >= layer && !ramp) {
            pathLength = 4;
            if (dx < 0) {
                index--;
            } else if (dx > 0) {
                index++;
            } else if (dy < 0) {
                index -= TileMap.getTileSize();
            } else if (dy > 0) {
                index += TileMap.getTileSize();
            }
            if ((Game.lookupTile(0,index) & ~0xe0) - 2 >= layer) {
                eatMode = false;
                return;
            }
            eatMode = true;
            lastDx = dx;
            lastDy = dy;
            frightCount = 0;
            if (dy < 0) {
                return;
            }
        } else if (pathLength == 0) {
            pathLength = 5;
        } else {
            eatMode = true;
            pathLength = 0;
            lastDx = dx;
            lastDy = dy;
            frightCount = 0;
        }
    }
    static void initEffects() {
        for (int i = 0; i < 32; i++) {
            animCache[i] = new Sprite();
            animCache[i].setImage(Game.imageTable[55]);
            animCache[i].play(24, 1);
        }
        cacheIndex = 0;
    }

    static void releaseEffects() {
        for (int i = 0; i < 32; i++) {
            animCache[i] = null;
        }
        // Clearing the mask keeps updateEffects from touching the nulled slots.
        cacheIndex = 0;
        MathUtil.resetState();
    }

    static void updateEffects() {
        for (int i = 0; i < 32; i++) {
            // Each bit of cacheIndex marks one busy slot of animCache, so the pool cannot grow
            // past the 32 bits of an int.
            if ((cacheIndex & (1 << i)) != 0) {
                int x = animCache[i].x;
                int y = animCache[i].y;
                // Sprite x/y hold world fixed-point coordinates. They become screen pixels only
                // for draw and are restored afterwards so the stored position stays in world
                // space.
                animCache[i].x =  MathUtil.fromFixed(x) - TileMap.getScrollX(0);
                animCache[i].y =  MathUtil.fromFixed(y) - TileMap.getScrollY(0);
                animCache[i].draw();
                animCache[i].x = x;
                animCache[i].y = y;
                animCache[i].update(MathUtil.timeStep);
            }
        }
    }

    private static void placeEffect(int i, Actor actor) {
        // Only a finished animation is moved and restarted; a running one keeps its place.
        if (animCache[i].isFinished()) {
            animCache[i].x = actor.posX + MathUtil.fromFixed(actor.stats[8] / 3) * MathUtil.cosFixed(MathUtil.fromFixed(actor.heading));
            animCache[i].y = actor.posY + MathUtil.fromFixed(actor.stats[8] / 3) * MathUtil.sinFixed(MathUtil.fromFixed(actor.heading));
            animCache[i].play(24, 1);
        }
    }

    /**
     * Needs initEffects first, since the slots are null otherwise. Returns the first free slot, or
     * -1 when all 32 are busy; the effect starts a third of stats[8] ahead along heading.
     */
    public static byte allocEffect(Actor actor) {
        for (byte b = 0; b < 32; b = (byte) (b + 1)) {
            if ((cacheIndex & (1 << b)) == 0) {
                animCache[b].x = actor.posX + MathUtil.fromFixed(actor.stats[8] / 3) * MathUtil.cosFixed(MathUtil.fromFixed(actor.heading));
                animCache[b].y = actor.posY + MathUtil.fromFixed(actor.stats[8] / 3) * MathUtil.sinFixed(MathUtil.fromFixed(actor.heading));
                cacheIndex |= 1 << b;
                return b;
            }
        }
        return -1;
    }

    public static void freeEffect(int i) {
        // Only the busy bit is cleared; the sprite stays in the pool for reuse.
        cacheIndex &= ~(1 << i);
    }

    private void tick() {
        computeDistance2();
    }
    private void shake() {
        if(health>0)
        {
            // Amplitude scales with the remaining count plus 10, e.g. shakeAmpX 256 and health 5
            // give a range of ±3840, which is about ±15 after >>8. The effect stops once health
            // reaches 0.
            int sx = shakeAmpX*(health+10);
            int sy = pursuitTicks*(health+10);
            int shakeX = MathUtil.randomRange(-sx, sx)>>8;
            int shakeY = MathUtil.randomRange(-sy, sy)>>8;

            posX+=shakeX;
            posY+=shakeY;

            health--;
        }
    }
    private short[] getTileShapes() {

        int mw = TileMap.getMapWidth(0) / TileMap.cols;
        int mh = TileMap.getMapHeight(0) / TileMap.rows;

        int x = MathUtil.fromFixed(posX);
        int y = MathUtil.fromFixed(posY);
        // Row-major cell index, with each cell mapWidth/cols pixels wide.
        int tile = x / mw + (y / mh * TileMap.cols);

        if (tile < 0 || tile >= TileMap.tileData.length) {
            return null;
        }

        int type = TileMap.tileData[tile];

        // Keep the low five bits as the shape type, 0 to 31.
        type &= 0x1F; // 31

        if (Game.tileShapes == null) {
            return null;
        }

        if (type < 0 || type >= Game.tileShapes.length) {
            return null;
        }

        return Game.tileShapes[type];
    }
    private void setupPath(int startX, int startY, int startW, int startH, int endX, int endY, int endW, int endH) {
        this.lastDistance = startX;
        adjust = 0;
        if (endX - startX == 0) {
            alertTimer = 0;
        } else {
            // Slope in fixed point, dy per unit of dx. A vertical segment gets slope 0, which also
            // avoids dividing by zero.
            alertTimer = MathUtil.toFixed(endY - startY) / (endX - startX);
        }
        int startTile = TileMap.tileAt(0,startX + (startW / 2), startY + (startH / 2));
        int endTile = TileMap.tileAt(0,endX + (endW / 2), endY + (endH / 2));
        if ((Game.lookupTile(0,startTile) & ~0xe0) > (Game.lookupTile(0,endTile) & ~0xe0)) {
            // Speed changes by a third depending on which end is higher, e.g. 30 becomes 40 or 20.
            speed += speed / 3;
        } else {
            speed -= speed / 3;
        }
        // Vertical offset along the slope at the current x; followPath later replaces it with the
        // new value.
        adjust = MathUtil.fromFixed((posX - MathUtil.toFixed(this.lastDistance)) * alertTimer);
    }
    private void searchPath() {
        alertTimer = 0;
        short[] shapes;
        if ((shapes = getTileShapes()) == null) {
            return;
        }
        int x = MathUtil.fromFixed(posX);
        int y = MathUtil.fromFixed(posY);

        int tilesXn = TileMap.getMapWidth(0) / TileMap.cols;
        int tilesYn = TileMap.getMapHeight(0) / TileMap.rows;

        // Shape coordinates are relative to the origin of the cell holding the actor.
        int baseX = (x / tilesXn) * tilesXn;
        int baseY = (y / tilesYn) * tilesYn;

        // each shape is five shorts: x, y, width, height, index of the linked shape
        for (int i = 0; i < shapes.length; i += 5) {

            int x1 = baseX + shapes[i + 0];
            int y1 = baseY + shapes[i + 1];
            short w = (short) (shapes[i + 2]);
            short h = (short) (shapes[i + 3]);
            int x2 = x1 + w;
            int y2 = y1 + h;

            // The first shape containing the actor wins; later shapes are not examined.
            if (x < x1) {
                continue;
            }
            if (y < y1) {
                continue;
            }
            if (x >= x2) {
                continue;
            }
            if (y >= y2) {
                continue;
            }

            attackTimer2 = 1;

            // The fifth short is a record number, not an offset; times 5 gives the start of the
            // linked record.
            int n = shapes[i + 4] * 5;

            int nx1 = baseX + shapes[n + 0];
            int ny1 = baseY + shapes[n + 1];
            short nw = (short) (shapes[i + 2]);
            short nh = (short) (shapes[i + 3]);
            int nx2 = nx1 + nw;
            int ny2 = ny1 + nh;

            // The bounds are the box spanning this shape and its linked shape, so followPath keeps
            // the segment across both.
            if (x1 > nx1) {
                boundLeft = nx1;
                boundRight = x2;
            } else {
                boundLeft = x1;
                boundRight = nx2;
            }

            if (y1 > ny1) {
                aimY = ny1;
                boundBottom = y2;
            } else {
                aimY = y1;
                boundBottom = ny2;
            }

            setupPath(x1, y1, w, h, nx1, ny1, nw, nh);

            return;
        }
    }
    private int getAnimIndex(int index) {
        int frameIndex = index & 0xF;
        // reverse
        if (attackTimer2 != 0 && alertTimer != 0) {
            // Steps one frame back within 16 frames, so 0 wraps to 15.
            frameIndex = (frameIndex - 1) & 0xF;
        }
        return frameIndex;
    }
    private void followPath() {
        int x = MathUtil.fromFixed(posX);
        int y = MathUtil.fromFixed(posY);
        // Leaving the segment's bounds switches back to searching on the next update.
        if (x < boundLeft) {
            attackTimer2 = 0;
            return;
        }
        if (x >= boundRight) {
            attackTimer2 = 0;
            return;
        }
        if (y < aimY) {
            attackTimer2 = 0;
            return;
        }
        if (y >= boundBottom) {
            attackTimer2 = 0;
            return;
        }

        // Take back the previous slope offset before adding the new one, so posY only changes by
        // the difference and keeps any other movement applied since the last frame.
        posY -= adjust;
        adjust = MathUtil.fromFixed((posX - MathUtil.toFixed(lastDistance)) * alertTimer);


        posY += adjust;


    }
    private void updatePath() {
        if (blocked3) {
            return;
        }
        if (Game.tileShapes == null) {
            return;
        }

        switch (attackTimer2) {
            case 0: // SearchPath
                searchPath();
                break;
            case 1: // FollowPath
                followPath();
                break;
        }
    }
    private void runPath() {
        updatePath();
    }
    private void findPathSegment() {
        short[] shapes;
        if ((shapes = getTileShapes()) == null) {
            return;
        }
        int x = MathUtil.fromFixed(posX);
        int y = MathUtil.fromFixed(posY);

        int tilesXn = TileMap.getMapWidth(0) / TileMap.cols;
        int tilesYn = TileMap.getMapHeight(0) / TileMap.rows;

        int baseX = (x / tilesXn) * tilesXn;
        int baseY = (y / tilesYn) * tilesYn;

        // each shape is five shorts: x, y, width, height, index of the linked shape
        for (int i = 0; i < shapes.length; i += 5) {

            int x1 = baseX + shapes[i + 0];
            int y1 = baseY + shapes[i + 1];
            int x2 = (short) (shapes[i + 2]) + x1;
            int y2 = (short) (shapes[i + 3]) + y1;
            int n = shapes[i + 4] * 5;

            int nx1 = baseX + shapes[n + 0];
            int ny1 = baseY + shapes[n + 1];
            int nx2 = (short) (shapes[i + 2]) + nx1;
            int ny2 = (short) (shapes[i + 3]) + ny1;

            if (x1 > nx1) {
                boundLeft = nx1;
                boundRight = x2;
            } else {
                boundLeft = x1;
                boundRight = nx2;
            }

            if (y1 > ny1) {
                aimY = ny1;
                boundBottom = y2;
            } else {
                aimY = y1;
                boundBottom = ny2;
            }

            if (x < boundLeft || x >= boundRight || y < aimY || y >= boundBottom) {
                continue;
            }

            setupPath(x1, y1, (short) (shapes[i + 2]), (short) (shapes[i + 3]), nx1, ny1, (short) (shapes[i + 2]), (short) (shapes[i + 3]));
            attackTimer2 = 1;
            return;
        }
    }
    public static int getTileX2(int row, int col) {
        // cellTable holds 7 ints per cell: x and y first, then two packed extent words. The low 16
        // bits of these are read for X and the high 16 bits for Y.
        return MathUtil.toFixed(Game.cellTable[row][col * 7 + 0]);
    }

    public static int getTileY2(int row, int col) {
        return MathUtil.toFixed(Game.cellTable[row][col * 7 + 1]);
    }
    private boolean isBlockedAhead() {
        if (Game.pathMode) {
            // A path index of -1, or a step past the end of the path, counts as blocked.
            if (state[2] == -1 || state[16] >= Game.pathTable[state[2]].length) {
                return true;
            }
            byte col = Game.pathTable[state[2]][state[16] + 0];
            byte row = Game.pathTable[state[2]][state[16] + 1];
            int x = getTileX2(row, col);
            int y = getTileY2(row, col);
            // Tests a 160-pixel square centred on the waypoint, 80 pixels each side.
            x -= MathUtil.toFixed(5 * 16);
            y -= MathUtil.toFixed(5 * 16);
            int size = MathUtil.toFixed(10 * 16);
            return overlapsRect(x, y, x + size, y + size);
        }
        if (state[15] == -1) {
            return true;
        }
        // The *16/16 cancels, leaving 400/speedDivisor; speedDivisor must not be 0.
        int margin = 20 * 20 / Game.speedDivisor * 16 / 16;
        // Groups the 16 directions into four quarters, shifted by one: 15,0,1,2 give 0; 3 to 6
        // give 4; 7 to 10 give 8; 11 to 14 give 12. Each case reports blocked once the position is
        // within margin of the target on that side, or past it.
        switch ((state[15] + 1) & 0xf & ~(0x3)) {
            case 0:
                if (posX > targetX - margin) {
                    return true;
                }
                break;
            case 4:
                if (posY < targetY + margin) {
                    return true;
                }
                break;
            case 8:
                if (posX < targetX + margin) {
                    return true;
                }
                break;
            case 12:
                if (posY > targetY - margin) {
                    return true;
                }
                break;
        }
        return false;
    }
    public static int getAnchorX(int row, int col, int side, int size, int counter) {
        int result = getTileX2(row, col);
        int w1 = MathUtil.abs((short)((Game.cellTable[row][col * 7 + 2] & 0xffff)));
        int w2 = MathUtil.abs((short)((Game.cellTable[row][col * 7 + 3] & 0xffff)));
        int w = (w1 > w2) ? w1 : w2;
        switch (side) {
            case 0:
                // Sides 0 and 2 clear half the actor size, half the scaled extent and a further 16
                // pixels.
                int val = result + MathUtil.toFixed(size>>1) + MathUtil.toFixed((Game.cellScale * w)/2);
                result = val + MathUtil.toFixed(16);
                break;
            case 1:
                // Sides 1 and 3 offset to the centre of slot number counter, e.g. cellScale 20 and
                // counter 3 give 50 pixels.
                result -= MathUtil.toFixed(((counter - 1) * Game.cellScale) + Game.cellScale / 2);
                break;
            case 2:
                int val2 = result - MathUtil.toFixed(size>>1) - MathUtil.toFixed((Game.cellScale * w)/2);
                result = val2 - MathUtil.toFixed(16);
                break;
            case 3:
                result += MathUtil.toFixed(((counter - 1) * Game.cellScale) + Game.cellScale / 2);
                break;
        }
        return result;
    }
    public static int getAnchorY(int row, int col, int side, int size, int counter) {
        int result = getTileY2(row, col);
        int w1 = MathUtil.abs((short)((Game.cellTable[row][col * 7 + 2] >> 16)));
        int w2 = MathUtil.abs((short)((Game.cellTable[row][col * 7 + 3] >> 16)));
        int w = (w1 > w2) ? w1 : w2;
        switch (side) {
            case 0:
                result -= MathUtil.toFixed(((counter - 1) * Game.cellScale) + Game.cellScale / 2);
                break;
            case 1:
                result = result - MathUtil.toFixed(size>>1) - MathUtil.toFixed((Game.cellScale * w)/2) - MathUtil.toFixed(16);
                break;
            case 2:
                result += MathUtil.toFixed(((counter - 1) * Game.cellScale) + Game.cellScale / 2);
                break;
            case 3:
                result = result + MathUtil.toFixed(size>>1) + MathUtil.toFixed((Game.cellScale * w)/2) + MathUtil.toFixed(16);
                break;
        }
        return result;
    }
    public static short getTileValue(int row, int col, int type) {
        short result = 0;
        switch (type) {
            case 0:
                result = (short)(Game.cellTable[row][col * 7 + 5] >>> 16);
                break;
            case 1:
                result = (short)(Game.cellTable[row][col * 7 + 5] & 0xFFFF);
                break;
            case 2:
                result = (short)(Game.cellTable[row][col * 7 + 6] >>> 16);
                break;
            case 3:
                result = (short)(Game.cellTable[row][col * 7 + 6] & 0xFFFF);
                break;
        }
        if (result == 0xFFFF) {
            result = -1;
        }
        return result;
    }
    public final void setTarget(int row, int col, int side, int size) {
        if (size > 0) {
            // A positive size is replaced by a random slot number from randomRange(1, size + 1).
            size = MathUtil.randomRange(1, size + 1);
        }
        int ani_x = 0;
        int ani_y = 0;
        // When state[1] equals state[15], both sentinels become -1 and state[3] is cleared.
        if (state[1] == state[15]) {
            // end
            animFrame2 = -1;
            frameIndex = -1;
            state[3] = 0;
        } else {
            if (row >= 0 && col >= 0) {
                ani_x = getTileX2(row, col);
                ani_y = getTileY2(row, col);
            } else {
                // Negative row and col select a cell through Game.getCellX and getCellY with the
                // indices negated.
                ani_x = Game.getCellX(-row, -col);
                ani_y = Game.getCellY(-row, -col);
            }

            {
                int dir = (state[15]) >> 2;
                // state[1]>>2 picks one of four approach groups; state[3] records the direction
                // sign, -1 or 1.
                switch ((state[1]) >> 2) {
                    case 0:
                        if (dir == 3) {
                            animFrame2 = ani_x - MathUtil.toFixed((((size - 1) * Game.cellScale) + Game.cellScale / 2)) - (stats[4] / 2);
                            state[3] = -1;
                        } else {
                            animFrame2 = ani_x + MathUtil.toFixed((((size - 1) * Game.cellScale) + Game.cellScale / 2)) - (stats[4] / 2);
                            state[3] = 1;
                        }
                        frameIndex = ani_y;
                        break;
                    case 1:
                        animFrame2 = ani_x;
                        if (dir == 0) {
                            frameIndex = ani_y + MathUtil.toFixed((((size - 1) * Game.cellScale) + Game.cellScale / 2)) + (stats[5] / 2);
                            state[3] = -1;
                        } else {
                            frameIndex = ani_y - MathUtil.toFixed((((size - 1) * Game.cellScale) + Game.cellScale / 2)) + (stats[5] / 3);
                            state[3] = 1;
                        }
                        break;
                    case 2:
                        if (dir == 1) {
                            animFrame2 = ani_x + MathUtil.toFixed((((size - 1) * Game.cellScale) + Game.cellScale / 2)) + (stats[4] / 2);
                            state[3] = -1;
                        } else {
                            animFrame2 = ani_x - MathUtil.toFixed((((size - 1) * Game.cellScale) + Game.cellScale / 2)) + (stats[4] / 3);
                            state[3] = 1;
                        }
                        frameIndex = ani_y;
                        break;
                    case 3:
                        animFrame2 = ani_x;
                        if (dir == 2) {
                            frameIndex = ani_y - MathUtil.toFixed((((size - 1) * Game.cellScale) + Game.cellScale / 2)) - (stats[5] / 2);
                            state[3] = -1;
                        } else {
                            frameIndex = ani_y + MathUtil.toFixed((((size - 1) * Game.cellScale) + Game.cellScale / 2)) - (stats[5] / 3);
                            state[3] = 1;
                        }
                        break;
                }
            }
        }

        if (row >= 0 && col >= 0) {
            targetX = getAnchorX(row, col, side, MathUtil.fromFixed(stats[4]), size);
            targetY = getAnchorY(row, col, side, MathUtil.fromFixed(stats[5]), size);

            // col and row are stored only for table cells, not for the negated form.
            state[4] = (byte) col;
            state[5] = (byte) row;

        } else {
            targetX = Game.getCellX(-row, -col);
            targetY = Game.getCellY(-row, -col);
        }
    }

}
