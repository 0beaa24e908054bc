import javax.microedition.lcdui.Image;

final class Actor {
    public static final int[] defaultStats = {34, 96, 0, 0, 3};
    public int lastX = 0;
    int status = 0;
    int counter = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int elapsed = 0;
    public Actor target;
    public static Actor[] allUnits;
    public int tag;
    Actor nextActor;
    Actor prevActor;
    Actor parentActor;
    Actor childActor;
    static Actor firstActor;
    static Actor lastActor = null;
    static boolean paused = false;
    public int posX;
    public int posY;
    public int layer;
    int[] bounds;
    public int kind;
    public int level;
    public Sprite sprite;
    public Actor target2;
    public int attackCooldown2;
    public short typeId;
    public int[] cornerX;
    public int[] cornerY;
    public int[] cornerHeights;
    public int[] heights;
    public int actionPhase;
    public int dx;
    public int dy;
    public int clampX;
    public int clampY;
    public int hits;
    static int[] scoreTable = new int[8];
    public static short[] collisionTable;
    public int homeX;
    public int homeY;
    public static int combatPhase = 0;
    public int slotIndex = -1;
    byte[] subState = new byte[3];
    public static int baseStepX = MathUtil.toFixed(26);
    public static int baseStepY = MathUtil.toFixed(22);
    public int bodyFlags;
    public static Actor focusUnit = null;
    public static int mode2 = 0;
    public static boolean dirtyFlag = false;
    static int[] spawnArgs = new int[3];
    static int[] launchArgs = new int[3];
    static int[] mapRowC = new int[3];
    static int[] mapRowD = new int[3];
    static int[] armorCounts = new int[3];
    public static int lastDx;
    public static int lastDy;
    public boolean isSmall = false;
    public int actionTicks;
    int idleTicks = 0;
    int baseElevation;
    public int cooldown;
    public static boolean bridgeFound;
    public static boolean onLedge;
    int baseY;
    int gemCount;
    int progress;
    int blockCounter = -1;
    static short[] stepTable;
    public static int actionMode = 0;
    public int animFrame;
    public int rating;
    public int axis;
    public int baseY2;
    public int attackKind;
    public int actionState;
    public static int activeSlot = -1;
    public int targetTicks;
    public int computeStepPath;
    static final int layoutG = MathUtil.toFixed(100);
    public byte aiMode;
    public static int frameStride = 3;
    static int chaseAccum;
    Actor altTarget;
    int markX;
    int markY;
    public int[] boxFrames;
    public static Image[] frames = new Image[3];
    public static byte[] buffer;

    /**
     * Draws at screen coordinates: world position in pixels minus the view origin. Menus and
     * actionMode 6 draw nothing, but the frame index and repeat count are still reset.
     */
    private void drawActor() {
        sprite.frame.setIndex(0);
        sprite.frame.repeatCount = -1;
        if (Game.inMenu || actionMode == 6) {
            return;
        }

        if (Game.debugView) {
            setAnimFrame(this, 29, state[1], -1);
        }
        sprite.setPosition(MathUtil.toPixels(posX) - TileMap.getViewX(0),
                MathUtil.toPixels(posY) - TileMap.getViewY(0));
        sprite.frame.setIndex(0);

        boolean reachable;
        if ((reachable = canReach(this)) && layer != -1 && actionMode != 3) {
            // show the last frame; the very first call only raises the flag
            sprite.frame.setIndex(sprite.frame.frameCount - 1);
            if (!dirtyFlag) {
                dirtyFlag = true;
                return;
            }
        }

        if ((flags & 1024) == 1024 && !isSmall) {
            if (idleTicks > 1000) {
                // -1025 is ~1024, so only that flag is cleared, after more than 1000 idle ticks.
                flags &= -1025;
                Game.hudMode = 1;
            } else {
                setAnimFrame(this, 29, state[1], 1);
            }
        }

        if (animFrame != 18 && actionMode != 2 && (actionMode != 5 || actionState != 12) && !reachable
                || stateOf(this) == 5) {
            int offsetX = 0;
            if (actionMode == 7 && aiMode == 3) {
                if (target.posX < posX) {
                    offsetX = -buffer[(aiMode + 1) * frameStride + 2];
                } else {
                    offsetX = buffer[(aiMode + 1) * frameStride + 2];
                }
            }

            if (actionMode == 3) {
                int rise;
                // Below progress toFixed(128), the full rise is used. From there it scales by
                // progress / toFixed(256); progress toFixed(192) with a rise of 8 gives 6.
                if (progress < MathUtil.toFixed(128)) {
                    rise = layer - baseElevation;
                } else {
                    rise = progress * (layer - baseElevation) / MathUtil.toFixed(256);
                }
                int size;
                // A rise of 6 or more draws size 2, 1 to 5 draws size 1, and 0 or less draws size
                // 0.
                if (rise >= 6) {
                    size = 2;
                } else if (rise >= 1) {
                    size = 1;
                } else {
                    size = 0;
                }

                if (bridgeFound) {
                    drawSpriteAt(MathUtil.toPixels(posX) - TileMap.getViewX(0) + offsetX,
                            baseY + gemCount - TileMap.getViewY(0), this, size);
                } else if (onLedge) {
                    int floor = Game.cellFlags(0, TileMap.cellIndexAt(0, MathUtil.toPixels(posX),
                            MathUtil.toPixels(posY))) & -225;
                    // The drop is kept between 0 and 6 levels, and each level lowers the sprite 8
                    // pixels, so the deepest drop is 48.
                    if (floor > layer) {
                        floor = layer;
                    }

                    int drop = layer - floor;
                    if (drop > 6) {
                        drop = 6;
                    }

                    int drawY = MathUtil.toPixels(posY) + drop * 16 / 2;
                    int dropSize;
                    if (drop >= 6) {
                        dropSize = 2;
                    } else if (drop >= 1) {
                        dropSize = 1;
                    } else {
                        dropSize = 0;
                    }

                    drawSpriteAt(MathUtil.toPixels(posX) - TileMap.getViewX(0) + offsetX,
                            drawY - TileMap.getViewY(0), this, dropSize);
                } else {
                    drawSpriteAt(MathUtil.toPixels(posX) - TileMap.getViewX(0) + offsetX,
                            MathUtil.toPixels(posY) - TileMap.getViewY(0), this, size);
                }
            } else if (attackKind != -1) {
                if (animFrame != 18 && actionMode != 2) {
                    // baseY2 0 shifts the drawing 8 px right, 2 shifts it 8 px left, and 3 leaves
                    // it in place. Any other value draws nothing.
                    if (baseY2 == 0) {
                        drawSelection(MathUtil.toPixels(posX) + 8 - TileMap.getViewX(0) + offsetX,
                                MathUtil.toPixels(posY) - TileMap.getViewY(0), this);
                    } else if (baseY2 == 2) {
                        drawSelection(MathUtil.toPixels(posX) - 8 - TileMap.getViewX(0) + offsetX,
                                MathUtil.toPixels(posY) - TileMap.getViewY(0), this);
                    } else if (baseY2 == 3) {
                        drawSelection(MathUtil.toPixels(posX) - TileMap.getViewX(0) + offsetX,
                                MathUtil.toPixels(posY) - TileMap.getViewY(0), this);
                    }
                }
            } else {
                drawSelection(MathUtil.toPixels(posX) - TileMap.getViewX(0) + offsetX,
                        MathUtil.toPixels(posY) - TileMap.getViewY(0), this);
            }
        }

        if (reachable && layer != -1) {
            drawHighlight(posX, posY, 8, 16777215, 3937113, false);
        }

        sprite.flush();
        if (actionMode == 11 && altTarget.state[0] == 3 && chaseAccum >= MathUtil.toFixed(50)) {
            showText(MathUtil.getText(141));
        }

        if (attackKind != -1 && axis == 1 && actionState == 0) {
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }

        initParts();
        if ((baseY2 != 2 && baseY2 != 0 || attackKind != 0 || actionMode != 5) && !reachable) {
            Frame frame = sprite.frame;
            if (sprite.frameIndex != -1) {
                drawOverlay(frame);
            }
        }

        if (paused) {
            // 16711680 is 0xFF0000. This draws a 5-pixel cross at the sprite origin.
            MathUtil.setColor(16711680);
            MathUtil.drawLine(sprite.x + 2, sprite.y, sprite.x - 2, sprite.y);
            MathUtil.drawLine(sprite.x, sprite.y + 2, sprite.x, sprite.y - 2);
        }

        updateParticles();
        drawParticles();
    }

    private void computeFrameBounds(int frameIndex) {
        // If there is no sheet for this kind, bounds is left untouched. bounds needs six entries:
        // edges 0 to 3, then width and height. All six end in fixed-point.
        if (Game.spriteSheets[kind] == null) {
            return;
        }

        Game.spriteSheets[kind].getFrameBox(bounds, frameIndex, MathUtil.toPixels(posX), MathUtil.toPixels(posY), 0);
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
        bounds[0] = MathUtil.toFixed(bounds[0]);
        bounds[1] = MathUtil.toFixed(bounds[1]);
        bounds[4] = MathUtil.toFixed(bounds[4]);
        bounds[5] = MathUtil.toFixed(bounds[5]);
        bounds[2] = MathUtil.toFixed(bounds[2]);
        bounds[3] = MathUtil.toFixed(bounds[3]);
    }

    private void computeHitBox(int frameIndex, int part, boolean enlarge) {
        // A negative frame leaves bounds as it was.
        if (frameIndex < 0) {
            return;
        }

        sprite.frame.computeBox(bounds, frameIndex, part, MathUtil.toPixels(posX), MathUtil.toPixels(posY), 0);
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
        if (enlarge) {
            // grow the box by half, keeping it centred
            bounds[0] -= bounds[4] >> 2;
            bounds[1] -= bounds[5] >> 2;
            bounds[4] += bounds[4] >> 1;
            bounds[5] += bounds[5] >> 1;
            bounds[2] = bounds[0] + bounds[4];
            bounds[3] = bounds[1] + bounds[5];
        }

        bounds[0] = MathUtil.toFixed(bounds[0]);
        bounds[1] = MathUtil.toFixed(bounds[1]);
        bounds[4] = MathUtil.toFixed(bounds[4]);
        bounds[5] = MathUtil.toFixed(bounds[5]);
        bounds[2] = MathUtil.toFixed(bounds[2]);
        bounds[3] = MathUtil.toFixed(bounds[3]);
    }

    public final boolean isUnblocked() {
        int cellFlags = Game.cellFlags(0, TileMap.cellIndexAt(0, MathUtil.toPixels(posX),
                MathUtil.toPixels(posY)));
        int height = cellFlags & -225;
        // Returns false only on a bit-64 cell whose height is at or below the actor's layer.
        if ((cellFlags & 64) != 0 && layer >= height) {
            return false;
        }

        return true;
    }

    private static void pickUpItem(Actor item) {
        // All item fields are read before release2, which runs last.
        boolean marked = (item.flags & 2048) != 0;
        Game.playSound(item.typeId, item.stats[9], marked);
        Game.effects.play(14, 1);
        Game.cameraTargetX = MathUtil.toPixels(item.posX);
        Game.cameraTargetY = MathUtil.toPixels(item.posY);
        if (item.hits > -1) {
            Game.spawnDeathEffect(item);
        }

        item.release2();
    }

    /**
     * Moves one step by (moveX, moveY), each -1, 0 or 1, checking cell heights, nearby actors and
     * map units. When blocked it puts the actor back at homeX/homeY, not at the pre-step position,
     * and may retry in another direction.
     */
    private void tryMove(int moveX, int moveY) {
        // attackCooldown2 counts nested retries. At 3 it is cleared and the move is dropped, which
        // bounds the recursion below.
        if (attackCooldown2 >= 3) {
            attackCooldown2 = 0;
            return;
        }

        int cell = TileMap.cellIndexAt(0, MathUtil.toPixels(posX), MathUtil.toPixels(posY));
        int cellFlags = Game.cellFlags(0, cell);
        int startX = homeX;
        int startY = homeY;
        bodyFlags = cellFlags;
        int stepPxX;
        int stepPxY;
        if (moveX != 0 && moveY != 0) {
            stepPxX = MathUtil.toPixels(MathUtil.fixMul(baseStepX, MathUtil.fixOf(32)) * MathUtil.unitScale);
            stepPxY = MathUtil.toPixels(MathUtil.fixMul(baseStepY, MathUtil.fixOf2(32)) * MathUtil.unitScale);
        } else {
            stepPxX = MathUtil.toPixels(baseStepX * MathUtil.unitScale);
            stepPxY = MathUtil.toPixels(baseStepY * MathUtil.unitScale);
        }

        copyParts();
        posX += moveX * (attackCooldown2 > 0 ? stepPxX >> 1 : stepPxX);
        posY += moveY * (attackCooldown2 > 0 ? stepPxY >> 1 : stepPxY);
        if (bounds[0] < 0) {
            posX -= bounds[0];
        }

        if (bounds[1] < 0) {
            posY -= bounds[1];
        }

        int mapWidth = MathUtil.toFixed(TileMap.getWidth(0));
        int mapHeight = MathUtil.toFixed(TileMap.getHeight(0));
        if (bounds[2] > mapWidth) {
            posX -= bounds[2] - mapWidth;
        }

        if (bounds[3] > mapHeight) {
            posY -= bounds[3] - mapHeight;
        }

        initParts();
        // The probe point lies half the box extent ahead. cornerHeights[0] and heights[0] act as
        // box width and height, as the overlap tests below add them to cornerX[0] and cornerY[0].
        int probeX = MathUtil.wrapSum(posX, moveX * cornerHeights[0] >> 1);
        int probeY = MathUtil.wrapSum(posY, moveY * heights[0] >> 1);
        // The probe must lie inside the map and at least 32 pixels below its top edge.
        boolean outOfMap = !(MathUtil.toPixels(probeX) >= 0 && MathUtil.toPixels(probeY) - 32 >= 0
                && MathUtil.toPixels(probeX) < TileMap.getWidth(0) && MathUtil.toPixels(probeY) < TileMap.getHeight(0));
        // three probe points ahead of the actor
        if (moveX != 0 && moveY == 0) {
            // Horizontal move: all three points share the leading x, at the actor's y, cornerY[0]
            // and cornerY[0] + heights[0].
            int edgeX = MathUtil.wrapSum(posX, moveX * cornerHeights[0] >> 1);
            mapRowD[0] = edgeX;
            mapRowD[1] = edgeX;
            mapRowD[2] = edgeX;
            armorCounts[0] = posY;
            armorCounts[1] = cornerY[0];
            armorCounts[2] = MathUtil.wrapSum(cornerY[0], heights[0]);
        } else if (moveX == 0 && moveY != 0) {
            // Vertical move: all three points share the leading y, at the actor's x, cornerX[0]
            // and cornerX[0] + cornerHeights[0].
            int edgeY = MathUtil.wrapSum(posY, moveY * heights[0] >> 1);
            armorCounts[0] = edgeY;
            armorCounts[1] = edgeY;
            armorCounts[2] = edgeY;
            mapRowD[0] = posX;
            mapRowD[1] = cornerX[0];
            mapRowD[2] = MathUtil.wrapSum(cornerX[0], cornerHeights[0]);
        } else {
            // Diagonal move: point 0 is the leading corner, point 1 lies ahead only in y, and
            // point 2 lies ahead only in x.
            mapRowD[0] = MathUtil.wrapSum(posX, moveX * cornerHeights[0] >> 1);
            armorCounts[0] = MathUtil.wrapSum(posY, moveY * heights[0] >> 1);
            mapRowD[1] = posX;
            armorCounts[1] = armorCounts[0];
            mapRowD[2] = mapRowD[0];
            armorCounts[2] = posY;
        }

        // These static arrays are shared, and each nested tryMove call overwrites them. A caller
        // must read them before recursing, as the retry below does while building its arguments.
        spawnArgs[0] = TileMap.cellIndexAt(0, MathUtil.toPixels(mapRowD[0]), MathUtil.toPixels(armorCounts[0]));
        spawnArgs[1] = TileMap.cellIndexAt(0, MathUtil.toPixels(mapRowD[1]), MathUtil.toPixels(armorCounts[1]));
        spawnArgs[2] = TileMap.cellIndexAt(0, MathUtil.toPixels(mapRowD[2]), MathUtil.toPixels(armorCounts[2]));
        launchArgs[0] = Game.cellFlags(0, spawnArgs[0]);
        launchArgs[1] = Game.cellFlags(0, spawnArgs[1]);
        launchArgs[2] = Game.cellFlags(0, spawnArgs[2]);
        // & -225 clears bits 32, 64 and 128 (224), leaving the cell height. Bit 64 is tested
        // separately as its own flag.
        mapRowC[0] = launchArgs[0] & -225;
        mapRowC[1] = launchArgs[1] & -225;
        mapRowC[2] = launchArgs[2] & -225;
        if (tryRegionHere()) {
            if (Game.heldItem != -1) {
                Game.needRedraw = true;
                Game.pendingMessage = 30;
                Game.showMessage(Game.pendingMessage);
            } else {
                Game.needRedraw = true;
                Game.pendingMessage = 31;
                Game.showMessage(Game.pendingMessage);
            }
        }

        int hereFlags;
        boolean blockedA;
        boolean blockedB;
        boolean blockedC;
        // Blocking rules per probe point. If the current cell has bit 64 and the actor is below
        // its height, the point is open when its height equals layer, or when it has bit 64 and
        // the actor did not start on a bit-64 cell at its own layer. If the actor is at or above a
        // bit-64 cell, the point is open only at equal height. Otherwise it is open when it has
        // bit 64 or is at equal height.
        if (((hereFlags = Game.cellFlags(0, TileMap.cellIndexAt(0, MathUtil.toPixels(posX), MathUtil.toPixels(posY)))) & 64) != 0) {
            if (layer < (hereFlags & -225)) {
                boolean onBridge = (bodyFlags & 64) != 0 && (bodyFlags & -225) == layer;
                blockedA = !((launchArgs[0] & 64) != 0 && !onBridge || layer == mapRowC[0]);
                blockedB = !((launchArgs[1] & 64) != 0 && !onBridge || layer == mapRowC[1]);
                blockedC = !((launchArgs[2] & 64) != 0 && !onBridge || layer == mapRowC[2]);
            } else {
                blockedA = mapRowC[0] != layer;
                blockedB = mapRowC[1] != layer;
                blockedC = mapRowC[2] != layer;
            }
        } else {
            blockedA = (launchArgs[0] & 64) == 0 && layer != mapRowC[0];
            blockedB = (launchArgs[1] & 64) == 0 && layer != mapRowC[1];
            blockedC = (launchArgs[2] & 64) == 0 && layer != mapRowC[2];
        }

        if (blockedA || blockedB || blockedC || outOfMap) {
            // A block is final only when leaving the map or when a height step exceeds one level.
            // The upper bound is tested on all three points, the lower bound on point 0 only.
            // Layer -1 skips the height test. A one-level step falls through and takes point 0's
            // height.
            if ((mapRowC[0] > layer + 1 || mapRowC[1] > layer + 1 || mapRowC[2] > layer + 1 || mapRowC[0] < layer - 1)
                    && layer != -1 || outOfMap) {
                if (actionMode == 5) {
                    if (((launchArgs[0] & 64) == 0 && (launchArgs[1] & 64) == 0 && (launchArgs[2] & 64) == 0 || moveX == 0)
                            && canSlideSprite(cell, moveX, moveY)) {
                        setDirection(moveX, moveY);
                        return;
                    }
                } else if (Game.alertLevel > 0 && (Game.stage == 41 || Game.stage == 1)) {
                    target2 = pickTarget(this, false);
                    targetTicks = 0;
                    if (target2 != null && (state[3] == 3 || state[3] == 5)) {
                        focusUnit = pickTarget(this, true);
                        computeStepPath = 0;
                    }
                }

                if (trySwapWithAlly()) {
                    Game.setPlayerMode((byte) 5, (byte) 1);
                    return;
                }

                // Only straight moves try tryMoveSprite. A diagonal move or a failed attempt
                // clears blockCounter.
                if (MathUtil.abs(moveX) != MathUtil.abs(moveY) && tryMoveSprite(cell, moveX, moveY)) {
                    if (blockCounter == -1) {
                        return;
                    }
                } else {
                    blockCounter = -1;
                }

                // Only a first attempt (attackCooldown2 == 0) can enter state 2. While cooldown is
                // not -1, the actor is only put back.
                if (tryPlaceSprite(cell, moveX, moveY) && attackCooldown2 == 0) {
                    if (cooldown == -1) {
                        this.dx = moveX;
                        this.dy = moveY;
                        setState(2);
                        attackKind = 0;
                        actionState = 13;
                        return;
                    }

                    posX = startX;
                    posY = startY;
                    return;
                }

                cooldown = -1;
                int triedX = posX;
                int triedY = posY;
                posX = startX;
                posY = startY;
                if (attackCooldown2 < 3 && blockCounter == -1) {
                    ++attackCooldown2;
                    // retry towards a free probe point
                    int corner;
                    // Aim at probe point 1 if it was open, otherwise at point 2. Each axis takes
                    // the sign of the difference from the rejected position; a point further left
                    // at the same y gives (-1, 0).
                    if (!blockedB) {
                        corner = 1;
                    } else {
                        corner = 2;
                    }

                    tryMove(mapRowD[corner] - triedX > 0 ? 1 : mapRowD[corner] - triedX == 0 ? 0 : -1,
                            armorCounts[corner] - triedY > 0 ? 1 : armorCounts[corner] - triedY == 0 ? 0 : -1);
                }

                return;
            }

            // A one-level step up or down takes the height of the leading point.
            layer = mapRowC[0];
        }

        cooldown = -1;
        Actor other = firstActor;
        while (other != null) {
            // next is saved before the body runs, since the body may call release2 on other.
            Actor next = other.nextActor;
            if (other != Game.player && approxDistanceToUnit(other) <= MathUtil.toFixed(110)
                    && MathUtil.abs(layer - other.layer) < 2) {
                // Actors with state[0] 7 are collected on overlap, using the same steps as
                // pickUpItem. In stage 8, collecting the selected actor also clears the selection.
                if (other.state[0] == 7) {
                    computeBounds(this);
                    computeBounds(other);
                    if (separateActors(this, other, false)) {
                        boolean marked = (other.flags & 2048) != 0;
                        Game.playSound(other.typeId, other.stats[9], marked);
                        Game.effects.play(14, 1);
                        Game.cameraTargetX = MathUtil.toPixels(other.posX);
                        Game.cameraTargetY = MathUtil.toPixels(other.posY);
                        if (other.hits > -1) {
                            Game.spawnDeathEffect(other);
                        }

                        other.release2();
                        if (Game.stage == 8 && Game.selectedActor == other) {
                            Game.selectedActor = null;
                            Game.clearSelection();
                        }
                    }
                } else if (other.state[0] != 5 && other.state[0] != 4) {
                    if ((other.state[0] == 2 || other.state[0] == 3 ||
                            other.state[0] == 6 && (other.flags & 3) == 3) &&
                            MathUtil.abs(other.layer - layer) < 2) {
                        // State 6 actors count as obstacles only when flag bits 1 and 2 are both
                        // set, and their bounds are rebuilt first.
                        if (other.state[0] == 6 && (other.flags & 3) == 3) {
                            other.resetBounds();
                            other.refreshParts();
                        }

                        computeBounds(this);
                        if (separateActors(this, other, true)) {
                            // actionPhase rises by two per blocked push, once here and once in the
                            // test below. Starting from 0, the push therefore begins on the fourth
                            // consecutive blocked step: 2, 4, 6, then 8 >= 7.
                            other.actionPhase++;
                            posX = startX;
                            posY = startY;
                            if (++other.actionPhase >= 7) {
                                this.dx = moveX;
                                this.dy = moveY;
                                if (probeAhead(other, 0)) {
                                    setState(1);
                                    other.actionPhase = 0;
                                    return;
                                }

                                posX = startX;
                                posY = startY;
                            }

                            return;
                        }

                        // A step with no overlap resets the push counter.
                        other.actionPhase = 0;
                    }
                } else if (probeX <= other.cornerX[0] + other.cornerHeights[0] && probeX >= other.cornerX[0]
                        && probeY <= other.cornerY[0] + other.heights[0] && probeY >= other.cornerY[0]
                        && other.state[6] != 2 && other.state[6] != 43) {
                    posX = startX;
                    posY = startY;
                    if (other.state[0] == 4 && other.state[6] == 0 && (other.flags & 32) != 32) {
                        other.setAction((byte) 45, this);
                        Game.soundPlayer.play(3, 1);
                        other.actionTicks = 0;
                    }

                    if (Game.alertLevel != -1 && Game.stage == 13 && !Game.inputLocked && other == Game.selectedActor) {
                        Game.moveView();
                    }

                    if (attackCooldown2 < 2) {
                        ++attackCooldown2;
                        // turn and try sideways
                        if (moveX != 0 && moveY != 0) {
                            moveY = 0;
                        } else if (moveX != 0) {
                            moveY = moveX;
                            moveX = 0;
                        } else if (moveY != 0) {
                            moveX = -moveY;
                            moveY = 0;
                        }

                        tryMove(moveX, moveY);
                    }

                    return;
                }

                other = next;
                continue;
            }

            other = other.nextActor;
        }

        int slot;
        if ((slot = TileMap.findSlot(posX, posY)) >= 0 && allUnits != null) {
            Actor unit = allUnits[slot];
            while (unit != null) {
                // Flag-256 units with a negative layer are skipped.
                if ((unit.flags & 256) == 256 && unit.layer < 0) {
                    unit = unit.nextActor;
                    continue;
                }

                // A same-layer flag-256 unit that overlaps ends the move where the actor now
                // stands, with no return to homeX/homeY.
                if (layer == unit.layer && (unit.flags & 256) == 256 && separateActors(this, unit, true)) {
                    return;
                }

                // The test uses boxFrames 0 and 4 as the x range and 1 and 5 as the y range, in
                // pixels converted to fixed-point. The move continues only if tryLaunch returns
                // true.
                if (probeX >= MathUtil.toFixed(unit.boxFrames[0]) && probeX <= MathUtil.toFixed(unit.boxFrames[4])
                        && probeY >= MathUtil.toFixed(unit.boxFrames[1]) && probeY <= MathUtil.toFixed(unit.boxFrames[5])
                        && MathUtil.abs(layer - unit.layer) <= 2 && !unit.tryLaunch(this)) {
                    posX = startX;
                    posY = startY;
                    if (attackCooldown2 < 2) {
                        ++attackCooldown2;
                        // Unlike the actor case above, (1, 1) and (-1, -1) fall to the x branch
                        // and turn to (0, 1) or (0, -1). (1, -1) keeps its x and becomes (1, 0).
                        if (moveX != 0 && moveY != 0 && moveX != moveY) {
                            moveY = 0;
                        } else if (moveX != 0) {
                            moveY = moveX;
                            moveX = 0;
                        } else if (moveY != 0) {
                            moveX = -moveY;
                            moveY = 0;
                        }

                        tryMove(moveX, moveY);
                    }

                    return;
                }

                unit = unit.nextActor;
            }
        }

        Game.moveCamera(MathUtil.toPixels(posX), MathUtil.toPixels(posY), moveX, moveY);
        // Reached only when the step stands.
        lastDx = moveX;
        lastDy = moveY;
        lastX = baseStepX;
    }

    private void slideToTarget() {
        int startX = posX;
        int startY = posY;
        // Each call slides 1.5 times the base step, so 16 px becomes 24, toward clampX/clampY. An
        // axis stops once it reaches its clamp, so it can overshoot by up to one step.
        int stepX = MathUtil.toPixels(baseStepX * MathUtil.unitScale) * 24 / 16;
        int stepY = MathUtil.toPixels(baseStepY * MathUtil.unitScale) * 24 / 16;
        if (dx > 0 && posX < clampX || dx < 0 && posX > clampX) {
            posX += dx * stepX;
        }

        if (dy > 0 && posY < clampY || dy < 0 && posY > clampY) {
            posY += dy * stepY;
        }

        Game.moveCamera(MathUtil.toPixels(posX), MathUtil.toPixels(posY), dx, dy);
        // When neither axis moved, the slide is over: the animation resets and the state returns
        // to activeSlot.
        if (startX == posX && startY == posY) {
            if ((MathUtil.debugMask & 1) == 0) {
            }

            setAnimFrame(this, 0, state[1], -1);
            setState(activeSlot);
        }
    }

    /**
     * Steps 8 px at a time along dx, dy until the actor no longer overlaps other, for at most 25
     * steps (200 px). That spot and the one a step beyond must both be free of higher bit-64
     * cells, isBlocked and findTarget hits. clampX/clampY record the first spot.
     */
    private boolean probeAhead(Actor other, int depth) {
        if (depth >= 25) {
            return false;
        }
        int stepX = MathUtil.toFixed(8);
        int stepY = MathUtil.toFixed(8);
        int savedX = posX;
        int savedY = posY;
        int savedLayer = layer;
        int startFlags = Game.cellFlags(0, TileMap.cellIndexAt(0, MathUtil.toPixels(posX),
                MathUtil.toPixels(posY)));

        int tries = 0;
        while (tries < 25) {
            posX += dx * stepX;
            posY += dy * stepY;
            computeBounds(this);
            if (separateActors(this, other, false)) {
                tries++;
                continue;
            }

            int flagsHere;
            if (((flagsHere = Game.cellFlags(0, TileMap.cellIndexAt(0,
                    MathUtil.toPixels(posX), MathUtil.toPixels(posY)))) & 64) != 0 && (startFlags & 64) != 0
                    && (flagsHere & -225) > (startFlags & -225) || isBlocked(this, false)) {
                // The false returns here leave posX and posY moved. The caller in tryMove puts the
                // actor back at its start.
                return false;
            }

            if (findTarget(this, firstActor, false, false) != null) {
                return false;
            }

            clampX = posX;
            clampY = posY;
            posX += dx * stepX;
            posY += dy * stepY;
            if ((flagsHere & 64) != 0 && (startFlags & 64) != 0 && (flagsHere & -225) > (startFlags & -225)
                    || isBlocked(this, false)) {
                return false;
            }

            if (findTarget(this, firstActor, false, false) != null) {
                return false;
            }

            // On success, position and layer are restored, and only clampX/clampY change.
            posX = savedX;
            posY = savedY;
            layer = savedLayer;
            return true;
        }

        posX = savedX;
        posY = savedY;
        layer = savedLayer;
        return false;
    }
}
