/**
 * Game entity with a position, a four-vertex hit-box and the collision
 * handling between entities. Entities are linked into lists through
 * {@code nextActor}.
 */
final class Actor {

  public static final int[] defaultStats = { 34, 96, 0, 0, 3 };

  public int speed = 0;
  int offsetX = 0;
  int offsetY = 0;
  /** Behaviour bitmask. */
  int flags = 0;
  /** Per-actor state bytes; slot 0 holds the kind of actor. */
  final byte[] state = new byte[19];
  final short[] stats = new short[10];
  int heading = 0;
  public int health2;
  /** Next actor in the list this actor belongs to. */
  Actor nextActor;
  Actor nextNode;
  /** Head of the actor list. */
  static Actor firstActor;
  static Actor current = null;
  /** Fixed-point X position. */
  public int posX;
  /** Fixed-point Y position. */
  public int posY;
  public int layer;
  public int kind;
  public int animFrame3;
  public Sprite sprite;
  public short typeId;
  public int count;
  public int[] cornerY;
  public int actionPhase;
  public int moveDirX;
  public int blockedCount;
  public int delayCounter;
  /** X position restored by {@link #snapToHome}. */
  public int homeX;
  /** Y position restored by {@link #snapToHome}. */
  public int homeY;
  public static final int[] PERCENT_TABLE = new int[3];
  public static final int[] baseY3 = new int[3];
  public static int[] ANGLE_TABLE = new int[3];
  public static int[] boxH = new int[3];
  public Actor blockedBy;
  static int[] spawnArgs = new int[3];
  static int[] armorCounts = new int[3];
  static Actor playerUnit = null;
  public static short[][] speedTable;
  /**
   * Row of speedTable read for the speed thresholds in resolveCombat, so speedTable needs more
   * rows than the highest level used.
   */
  int level = 3;

  boolean attacking = false;
  public boolean attackPending;
  public boolean isSmall = false;
  public int baseHeight = -1;
  int idleTicks = 0;
  public static int actionMode = 0;

  static boolean autoMode = false;
  boolean blocked3;
  int speedDivisor;

  static final int attackRange2 = MathUtil.toFixed(420);
  static int SCREEN_Y = MathUtil.toFixed(380);

  Actor altTarget;
  public int ghostTimer;
  /** Hit-box vertices as interleaved (x, y) pairs. */
  public int[] attackOffsets;
  /** Hit-box edges as interleaved (dx, dy) pairs. */
  public int[] bonusVals;
  /** Lower end of the last projection range. */
  static int effectXBase = 0;
  /** Upper end of the last projection range. */
  static int effectYBase = 0;
  /** Set while a separation test finds an overlap. */
  public boolean colliding = false;
  public boolean blockedAhead = false;
  public boolean blockedByTarget = false;
  public int hpPool = 0;
  public int deathTimer = 0;
  /** Last separation push, X component. */
  public static int aimX2;
  /** Last separation push, Y component. */
  public static int aimY2;
  /** Number of entries stored in {@link #entries}. */
  public static int entryCount;
  /** Records of four ints each. */
  public static int[] entries = new int[16];
  static int inputCount;
  static int inputMask;
  public static byte[] buffer2;

  /**
   * Fills {@code out} with the four (x, y) corners of the given frame of the
   * actor's sprite, placed at the actor's position and mirrored as the frame's
   * flip flags ask.
   */
  private static void fillCorners(Actor actor, int i1, int[] out) {
    Sprite sprite;
    Frame frame;
    // When the frame has no data, out is left as it was, so attackOffsets keeps the previous
    // frame's corners.
    int g1 = (frame = (sprite = actor.sprite).frame).findFrame(i1, 0);
    int[] frameData;
    if ((frameData = frame.frameData(g1)) == null) {
      return;
    }
    int pad1 = 0;
    int pad2 = 0;
    short cell = frame.frameIds[sprite.frameIndex];
    int offX = frame.widthOf(cell);
    int offY = frame.heightOf(cell);
    out[0] = MathUtil.toPixels(actor.posX) + frameData[4] + offX;
    out[1] = MathUtil.toPixels(actor.posY) + frameData[5] + offY;
    out[2] = MathUtil.toPixels(actor.posX) + frameData[6] + offX;
    out[3] = MathUtil.toPixels(actor.posY) + frameData[7] + offY;
    out[4] = MathUtil.toPixels(actor.posX) + frameData[8] + offX;
    out[5] = MathUtil.toPixels(actor.posY) + frameData[9] + offY;
    out[6] = MathUtil.toPixels(actor.posX) + frameData[10] + offX;
    out[7] = MathUtil.toPixels(actor.posY) + frameData[11] + offY;
    // A horizontal flip negates the x offsets in frameData and swaps the vertex pairs 0↔1 and 2↔3.
    // Mirroring reverses the winding of the polygon, and the swap restores it, so the edges from
    // computeEdges keep the same turning direction.
    if ((frame.flipFlags[cell] & 1) == 1) {
      frameData[4] = -frameData[4];
      frameData[6] = -frameData[6];
      frameData[8] = -frameData[8];
      frameData[10] = -frameData[10];
      out[2] = MathUtil.toPixels(actor.posX) + frameData[4] + offX;
      out[3] = MathUtil.toPixels(actor.posY) + frameData[5] + offY;
      out[0] = MathUtil.toPixels(actor.posX) + frameData[6] + offX;
      out[1] = MathUtil.toPixels(actor.posY) + frameData[7] + offY;
      out[6] = MathUtil.toPixels(actor.posX) + frameData[8] + offX;
      out[7] = MathUtil.toPixels(actor.posY) + frameData[9] + offY;
      out[4] = MathUtil.toPixels(actor.posX) + frameData[10] + offX;
      out[5] = MathUtil.toPixels(actor.posY) + frameData[11] + offY;
    }
    if ((frame.flipFlags[cell] & 2) == 2) {
      frameData[5] = -frameData[5];
      frameData[7] = -frameData[7];
      frameData[9] = -frameData[9];
      frameData[11] = -frameData[11];
    }
  }

  /**
   * Refreshes the actor's hit-box vertices in {@link #attackOffsets} and its
   * edges in {@link #bonusVals}.
   */
  public static void computeBounds(Actor actor) {
    if (actor.state[0] == 2 || actor.state[0] == 3) {
      int d1 = actor.sprite.frameIndex;
      copyHistory(actor);
      fillCorners(actor, d1, actor.attackOffsets);
    } else if ((actor.flags & 256) == 256 && actor.state[0] == 5) {
      actor.fillHitBox(actor.attackOffsets);
    } else {
      actor.computeBox();
      // computeBox leaves the box in slot 0 of the static arrays, as fixed-point x, y, width and
      // height. The vertices are (x, y), (x+w, y), (x+w, y+h), (x, y+h).
      actor.attackOffsets[0] = MathUtil.toPixels(PERCENT_TABLE[0]);
      actor.attackOffsets[1] = MathUtil.toPixels(baseY3[0]);
      actor.attackOffsets[2] = MathUtil.toPixels(PERCENT_TABLE[0] + ANGLE_TABLE[0]);
      actor.attackOffsets[3] = MathUtil.toPixels(baseY3[0]);
      actor.attackOffsets[4] = MathUtil.toPixels(PERCENT_TABLE[0] + ANGLE_TABLE[0]);
      actor.attackOffsets[5] = MathUtil.toPixels(baseY3[0] + boxH[0]);
      actor.attackOffsets[6] = MathUtil.toPixels(PERCENT_TABLE[0]);
      actor.attackOffsets[7] = MathUtil.toPixels(baseY3[0] + boxH[0]);
    }
    // Edges are derived from the vertices, so this call must follow any change to attackOffsets.
    computeEdges(actor);
  }

  /**
   * Stores each hit-box edge as a (dx, dy) delta in {@link #bonusVals}; the
   * last edge closes the polygon back to the first vertex.
   */
  private static void computeEdges(Actor actor) {
    // bonusVals must be as long as attackOffsets. Example: corners (0,0),(10,0),(10,5),(0,5) give
    // edges (10,0),(0,5),(−10,0),(0,−5).
    for (int i1 = 0; i1 < actor.attackOffsets.length; i1 += 2) {
      if (i1 + 2 < actor.attackOffsets.length) {
        actor.bonusVals[i1] = actor.attackOffsets[i1 + 2] - actor.attackOffsets[i1];
        actor.bonusVals[i1 + 1] = actor.attackOffsets[i1 + 3] - actor.attackOffsets[i1 + 1];
      } else {
        actor.bonusVals[i1] = actor.attackOffsets[0] - actor.attackOffsets[i1];
        actor.bonusVals[i1 + 1] = actor.attackOffsets[1] - actor.attackOffsets[i1 + 1];
      }
    }
  }

  /**
   * Projects the actor's hit-box onto the axis given as a two-element array.
   */
  private static void projectPoint(int[] point, Actor actor) {
    projectRangeOf(point[0], point[1], actor);
  }

  /**
   * Sets {@link #effectXBase} and {@link #effectYBase} to the range spanned by
   * {@code dot(x1, y1, 0, 0)} and {@code dot(x2, y2, x1, y1)}.
   */
  private static void projectRange(int x1, int y1, int x2, int y2) {
    int a1;
    effectXBase = a1 = MathUtil.dot(x1, y1, 0, 0);
    effectYBase = a1;
    int a2;
    if ((a2 = MathUtil.dot(x2, y2, x1, y1)) < effectXBase) {
      effectXBase = a2;
    } else if (a2 > effectYBase) {
      effectYBase = a2;
    }
  }

  /**
   * Projects the vertices of {@link Game#viewBox} onto the axis (x1, y1),
   * leaving the minimum in {@link #effectXBase} and the maximum in
   * {@link #effectYBase}.
   */
  private static void projectRangeFixed(int x1, int y1) {
    int a1;
    // The view box is stored in pixels and is converted to fixed point to match the axis.
    effectXBase = a1 = MathUtil.dot(x1, y1, MathUtil.toFixed(Game.viewBox[0]), MathUtil.toFixed(Game.viewBox[1]));
    effectYBase = a1;
    for (int i3 = 0; i3 < Game.viewBox.length; i3 += 2) {
      int a2;
      if ((a2 = MathUtil.dot(MathUtil.toFixed(Game.viewBox[i3]), MathUtil.toFixed(Game.viewBox[i3 + 1]), x1, y1)) < effectXBase) {
        effectXBase = a2;
      } else if (a2 > effectYBase) {
        effectYBase = a2;
      }
    }
  }

  /**
   * Projects the actor's hit-box vertices onto the axis (x1, y1), leaving the
   * minimum in {@link #effectXBase} and the maximum in {@link #effectYBase}.
   */
  private static void projectRangeOf(int x1, int y1, Actor actor) {
    int a1;
    effectXBase = a1 = MathUtil.dot(x1, y1, MathUtil.toFixed(actor.attackOffsets[0]), MathUtil.toFixed(actor.attackOffsets[1]));
    effectYBase = a1;
    for (int i3 = 0; i3 < actor.attackOffsets.length; i3 += 2) {
      int a2;
      if ((a2 = MathUtil.dot(MathUtil.toFixed(actor.attackOffsets[i3]), MathUtil.toFixed(actor.attackOffsets[i3 + 1]), x1, y1)) < effectXBase) {
        effectXBase = a2;
      } else if (a2 > effectYBase) {
        effectYBase = a2;
      }
    }
  }

  /**
   * Gap between the projection ranges [i1, i2] and [i3, i4]: positive when
   * they do not overlap, otherwise the negated overlap depth.
   */
  private static int overlapGap(int i1, int i2, int i3, int i4) {
    // Example: [0, 10] against [6, 20] gives 6 − 10 = −4, an overlap of 4. [12, 20] against [0,
    // 10] gives 12 − 10 = 2, a gap of 2.
    if (i1 < i3) {
      return i3 - i2;
    }
    return i1 - i4;
  }

  /** Separates the two actors with movement enabled. */
  private static boolean pushApart(Actor actor, Actor other) {
    return separateActors(actor, other, true);
  }

  /**
   * Separating-axis test of the actor's hit-box against the view box. On
   * overlap the smallest push is recorded and, if {@code z1}, applied to the
   * actor's position.
   *
   * @return false if a separating axis was found, true otherwise.
   */
  private static boolean separateFromMap(Actor actor, int i1, int i2, boolean z1) {
    // colliding starts true, and only the separating-axis return clears it. Every overlap
    // therefore leaves it true.
    actor.colliding = true;

    int[] push = { 0, 0 };

    // Edge vector for the current axis.
    int[] edge = { 0, 0 };

    // Axis to test.
    int[] axis = { 0, 0 };

    // Lowest overlap found
    int best = 0x0fffffff;

    // Axes 0..3 are normals of the actor's edges, 4..7 of the map box's.
    for (int i = 0; i < 8; ++i) {

      if (i < 4) {
        // Only the first four edges are read, so every hit-box must have exactly four vertices
        // (eight ints).
        edge[0] = actor.bonusVals[i * 2];
        edge[1] = actor.bonusVals[i * 2 + 1];
      } else {
        edge[0] = Game.mapBox[(i - 4) * 2];
        edge[1] = Game.mapBox[(i - 4) * 2 + 1];
      }
      axis[0] = MathUtil.toFixed(-edge[1]); // normal of the edge
      axis[1] = MathUtil.toFixed(edge[0]);
      int f;
      // A zero-length edge gives a zero scale; that axis is skipped so the divide below never
      // divides by zero.
      if ((f = MathUtil.normScale(axis[0], axis[1])) != 0) {
        axis[0] = MathUtil.divide(axis[0], f);
        axis[1] = MathUtil.divide(axis[1], f);

        // Project A
        projectPoint(axis, actor);
        int df1 = effectXBase;
        int dg1 = effectYBase;

        // Project B
        projectRangeFixed(axis[0], axis[1]);
        int gap;
        if ((gap = overlapGap(df1, dg1, effectXBase, effectYBase)) > 0) {
          actor.colliding = false;
          return false;
        }

        int absGap;
        if ((absGap = MathUtil.abs(gap)) < best) {
          best = absGap; // The axis with the SMALLEST overlap gives the push.
          // The sign of the projection of (actor − (i1, i2)) onto the axis picks the push
          // direction, so the actor is always pushed away from the point (i1, i2).
          final int dir = MathUtil.dot(actor.posX - i1, actor.posY - i2, axis[0], axis[1]);
          if (dir < 0) {
            // The push is 256 fixed-point units longer than the overlap, so the actor ends up
            // clear of the box and not on its edge. Between two actors, by contrast, the push
            // equals the overlap exactly.
            push[0] = -MathUtil.scaleBy(axis[0], best + 256);
            push[1] = -MathUtil.scaleBy(axis[1], best + 256);
          } else {
            push[0] = MathUtil.scaleBy(axis[0], best + 256);
            push[1] = MathUtil.scaleBy(axis[1], best + 256);
          }
          // hpPool and deathTimer hold the push turned a quarter turn, as (push y, -push x);
          // adjustPush reads them back in that form.
          actor.hpPool = push[1];
          actor.deathTimer = -push[0];
          aimX2 = push[0];
          aimY2 = push[1];
        }
      } else {
        axis[0] = 0;
        axis[1] = 0;
      }
    }

    alignHulls(actor.attackOffsets, Game.viewBox);

    if (z1) {
      actor.posX += push[0];
      actor.posY += push[1];
    }

    return true;
  }

  /**
   * Separating-axis test of two actors' hit-boxes. On overlap the smallest
   * push is recorded on both actors and, if {@code z1} and the kinds allow
   * it, applied to the first actor's position.
   *
   * @return false if a separating axis was found, true otherwise.
   */
  private static boolean separateActors(Actor actor, Actor other, boolean z1) {
    actor.colliding = true;

    int[] push = { 0, 0 };

    // Edge vector for the current axis.
    int[] edge = { 0, 0 };

    // Axis to test.
    int[] axis = { 0, 0 };

    // Lowest overlap found
    int best = 0x0fffffff;

    // Axes 0..3 are normals of the actor's edges, 4..7 of the other's.
    for (int i = 0; i < 8; ++i) {

      if (i < 4) {
        edge[0] = actor.bonusVals[i * 2];
        edge[1] = actor.bonusVals[i * 2 + 1];
      } else {
        edge[0] = other.bonusVals[(i - 4) * 2];
        edge[1] = other.bonusVals[(i - 4) * 2 + 1];
      }
      axis[0] = MathUtil.toFixed(-edge[1]); // normal of the edge
      axis[1] = MathUtil.toFixed(edge[0]);
      int f;
      if ((f = MathUtil.normScale(axis[0], axis[1])) != 0) {
        axis[0] = MathUtil.divide(axis[0], f);
        axis[1] = MathUtil.divide(axis[1], f);

        // Project A
        projectPoint(axis, actor);
        int df1 = effectXBase;
        int dg1 = effectYBase;

        // Project B
        projectPoint(axis, other);
        int gap;
        if ((gap = overlapGap(df1, dg1, effectXBase, effectYBase)) > 0) {
          actor.colliding = false;
          return false;
        }

        int absGap;
        if ((absGap = MathUtil.abs(gap)) < best) {
          best = absGap; // The axis with the SMALLEST overlap gives the push.
          final int dir = MathUtil.dot(actor.posX - other.posX, actor.posY - other.posY, axis[0], axis[1]);
          if (dir < 0) {
            push[0] = -MathUtil.scaleBy(axis[0], best);
            push[1] = -MathUtil.scaleBy(axis[1], best);
          } else {
            push[0] = MathUtil.scaleBy(axis[0], best);
            push[1] = MathUtil.scaleBy(axis[1], best);
          }
          actor.hpPool = push[1];
          actor.deathTimer = -push[0];
          // The other actor records the opposite quarter-turned push, (-push y, push x).
          other.hpPool = -push[1];
          other.deathTimer = push[0];
          aimX2 = push[0];
          aimY2 = push[1];
        }
      } else {
        axis[0] = 0;
        axis[1] = 0;
      }
    }

    copyBounds(actor, other);

    if (z1) {
      // Against a kind-5 actor with flag 256, a kind-2/3 actor with blocked3 set reports no
      // collision. If isBlockedBy holds, the collision is reported without moving the actor.
      if (other.state[0] == 5 && (other.flags & 256) == 256) {
        if ((actor.state[0] == 2 || actor.state[0] == 3) && actor.blocked3) {
          return false;
        } else if (other.isBlockedBy(actor)) {
          return true;
        }
      }
      // Kind-7 actors never move the actor. A kind-2/3 actor is also never pushed by kind-1 or
      // kind-4 actors.
      if (other.state[0] != 7) {
        if (!((actor.state[0] == 2 || actor.state[0] == 3) && (other.state[0] == 1 || other.state[0] == 4))) {
          actor.posX += push[0];
          actor.posY += push[1];
        }
      }
    }

    return true;
  }

  /**
   * Whether {@code actor} may collide with {@code other}.
   */
  private static boolean canInteract(Actor actor, Actor other) {
    if (actor == other) {
      return false;
    }
    // The test is not symmetric: most rules look only at other. Layers must be within 2 of each
    // other, unless other has layer −1 or is kind 7. Kind 7 interacts only with the hero, kind 4
    // never with kind 4, and kinds 1 and 4 never with each other. Flags 1024 and 0x40000000 on
    // other exclude it.
    if ((actor.isUnblocked() == other.isUnblocked()) && ((other.flags & 1024) != 1024) && other.state[0] != 6
            && ((MathUtil.abs(actor.layer - other.layer) <= 2) || (other.layer == -1) || other.state[0] == 7)
            && !(other.state[0] == 4 && other.state[6] == 2) && !(other.state[0] == 4 && other.state[6] == 43) && !(actor.state[0] == 4 && actor.state[6] == 42 && other == Game.hero)
            && !(other.state[0] == 4 && other.state[6] == 42 && actor == Game.hero) && !(other.state[0] == 1 && actionMode == 6) && !(other.state[0] == 1 && actionMode == 1)
            && !(other.state[0] == 4 && actor.state[0] == 4) && ((other.flags & 0x40000000) != 0x40000000) && !(other.state[0] == 7 && actor != Game.hero)
            && !(actor.state[0] == 1 && other.state[0] == 4) && !(actor.state[0] == 4 && other.state[0] == 1)) {
      return true;
    }
    return false;
  }

  private static void followTarget(Actor actor, Actor blocker) {
    // An actor whose typeId matches the current event and that carries flag 0x800 sends this actor
    // to act on the hero.
    if (Game.eventId == blocker.typeId && (blocker.flags & 0x800) != 0) {
      actor.state[8] = (byte) blocker.typeId;
      actor.setAction((byte) 7, Game.hero);
      actor.attackPending = true;
      actor.blockedBy = blocker;
      blocker.release2();
    }

    // The id is stored plus one, so typeId 0 gives 1; only ids up to 9 fit this rule.
    if (blocker.typeId <= 9) {
      actor.state[3] = (byte) (blocker.typeId + 1);
      actor.blockedBy = blocker;
      blocker.release2();
    }
  }

  /**
   * Tests {@code actor} against the actors that follow {@code other} in its
   * list and resolves the collisions found. Returns the first actor hit when
   * {@code z2} is false, else the last one, or null if none was hit.
   */
  private static Actor findTarget(Actor actor, Actor other, boolean z1, boolean z2) {

    if (other == null) {
      return null;
    }

    // These kinds take no part in actor collisions. Their collision flags are cleared so no stale
    // result remains.
    if ((actor.state[0] == 4 && actor.state[6] == 2) || (actor.state[0] == 1 && actionMode == 6) || actor.state[0] == 7 || actor.state[0] == 5) {
      actor.colliding = false;
      actor.blockedAhead = false;
      actor.blockedByTarget = false;
      return null;
    }

    actor.blockedAhead = false;

    int fixedOne = MathUtil.toFixed(0x01);
    // Heading unit vector from the angle byte in state[1], scaled to fixed point and divided by
    // the tile size.
    int cellX = MathUtil.toFixed(MathUtil.cosOf(roundAngleByte(actor.state[1]))) / Game.tileSize;
    int cellY = MathUtil.toFixed(MathUtil.sinOf(roundAngleByte(actor.state[1]))) / Game.tileSize;

    Actor origin = other;
    // Scanning starts after other, so other itself is never tested. canReachFocus passes
    // firstActor, which excludes the list head.
    Actor scan = other.nextActor;
    Actor found = null;

    computeBounds(actor);

    entryCount = 0;

    while (scan != null) {
      Actor cur = scan;
      scan = cur.nextActor;
      if (canInteract(actor, cur)) {
        if (actor.approxDistanceToUnit(cur) <= MathUtil.toFixed(110)) {
          if ((actor.state[0] == 3) && actor.approxDistanceToUnit(cur) <= MathUtil.toFixed(120)) {
            if ((cur.state[0] != 2 && cur.state[0] != 3)
                    || (sideOfLine(actor.posX, actor.posY, cellX, cellY, fixedOne, cur.attackOffsets[0],
                            cur.attackOffsets[1], MathUtil.toFixed(16)) != 0
                    && sideOfLine(actor.posX, actor.posY, cellX, cellY, fixedOne, cur.attackOffsets[2],
                            cur.attackOffsets[3], MathUtil.toFixed(16)) != 0
                    && sideOfLine(actor.posX, actor.posY, cellX, cellY, fixedOne, cur.attackOffsets[4],
                            cur.attackOffsets[5], MathUtil.toFixed(16)) != 0
                    && sideOfLine(actor.posX, actor.posY, cellX, cellY, fixedOne, cur.attackOffsets[6],
                            cur.attackOffsets[7], MathUtil.toFixed(16)) != 0
                    && sideOfLine(actor.posX, actor.posY, cellX, cellY, fixedOne, cur.posX, cur.posY,
                            MathUtil.toFixed(16)) != 0)
                    || orientAt(actor.posX, actor.posY, cellX, cellY, cur.posX, cur.posY) <= 0) {
              if ((cur.state[0] == 4 || cur == Game.hero)
                      && sideOfLine(actor.posX, actor.posY, cellX, cellY, fixedOne, cur.posX, cur.posY,
                              MathUtil.toFixed(24)) == 0
                      && orientAt(actor.posX, actor.posY, cellX, cellY, cur.posX, cur.posY) > 0) {
                // blockedByTarget is sticky within a scan: once set, it stays set. It becomes true
                // only when the hero is the actor ahead.
                actor.blockedByTarget = actor.blockedByTarget ? true : (cur == Game.hero);
                actor.blockedAhead = true;
              }
            } else {
              actor.blockedAhead = true;
            }
          }
          // It is cleared again only when the hero is being tested and nothing blocks the way
          // ahead.
          if (actor.blockedByTarget && !actor.blockedAhead) {
            if (cur == Game.hero) {
              actor.blockedByTarget = false;
            }
          }

          computeBounds(cur);

          // SAT collision resolve
          if ((!(cur.state[0] == 7)) ? separateActors(actor, cur, z1) : separateActors(actor, cur, false)) {
            // item collection
            if (cur.state[0] == 7) {
              if (z1) {
                if (actor.state[0] == 4) {
                  followTarget(actor, cur);
                } else if (actor.state[0] == 1 || (actor.state[0] == 2 && actor == Game.hero)) {
                  pickUpItem(cur);
                }
              }
              continue;
            }

            // With z1 false, overlaps are only reported. There is no combat or movement, and flag
            // 0x200000 marks the actor as having hit something.
            if (!z1) {
              if (!z2) {
                actor.flags |= 0x200000;
                return cur;
              } else {
                continue;
              }
            }
          } else {
            continue;
          }

          if (actor.colliding) {

            if (actor.state[0] == 2 || actor.state[0] == 3) {
              if ((Game.eventKind == 57) && (Game.eventTarget == cur)) {
                if (actor == Game.hero) {
                  Game.eventScore += 4;
                }
              }
              if ((cur.state[0] == 2 || cur.state[0] == 3)) {
                resolveCollision(actor, cur);
                actor.idleTicks = 0;
                if (Game.eventSlot != -1) {
                  if (Game.eventKind == 13) {
                    if (!Game.eventDone && actor == Game.hero && cur == Game.eventTarget) {
                      Game.resetEvent();
                    }
                  }
                  if (Game.eventKind == 62) {
                    if (actor == Game.hero) {
                      Game.eventScore += 3;
                    }
                  }
                }
              } else {
                if (z1) {
                  resolveCombat(actor, cur);
                }
                actor.hpPool = 0;
                cur.hpPool = 0;
                if (Game.eventSlot != -1 && Game.eventKind == 62 && actor == Game.hero) {
                  Game.eventScore += 3;
                  if (cur.state[0] == 4) {
                    Game.eventScore += 5;
                  }
                }
              }
            } else if (actor.state[0] == 1) {
              if (z1 && cur.state[0] != 4) {
                if ((cur.state[0] == 2 || cur.state[0] == 3)) {
                }
              }
            } else {
              // Actors of kinds other than 1, 2 and 3 stop on contact: their push is cleared and
              // the blocker recorded. A hero or kind-3 actor that hit them is then resolved as the
              // attacker.
              actor.hpPool = 0;
              actor.deathTimer = 0;
              actor.blockedBy = cur;
              actor.flags |= 0x200000;
              if ((cur.state[0] == 2 && cur == Game.hero) || cur.state[0] == 3) {
                resolveCombat(cur, actor);
                actor.hpPool = 0;
                cur.hpPool = 0;
                if (Game.eventSlot != -1 && Game.eventKind == 62 && cur == Game.hero) {
                  Game.eventScore += 3;
                  if (actor.state[0] == 4) {
                    Game.eventScore += 5;
                  }
                }
              }
            }
          }

          // With z2 false the first hit is returned. Otherwise scanning continues and the last hit
          // is returned.
          if (!z2) {
            actor.flags |= 0x200000;
            return cur;
          }

          // remember the last actor hit
          found = cur;
        }
      }
    }

    if (found != null) {
      actor.flags |= 0x200000;
    }

    return found;
  }

  private boolean canReachFocus() {
    if (findTarget(this, firstActor, true, true) != null) {
      return true;
    }
    return false;
  }

  private static void resetToHome(Actor actor, int i1, int i2, int i3) {
    snapToHome(actor);
  }

  private static void snapToHome(Actor actor) {
    actor.posX = actor.homeX;
    actor.posY = actor.homeY;
    // The layer returns to baseHeight together with the position, so updatePlane starts again from
    // the home tile.
    actor.layer = actor.baseHeight;
  }

  /**
   * Applies the effects of {@code actor} running into {@code other}, which
   * depend on the kind of {@code other} and on the actor's speed.
   */
  private static void resolveCombat(Actor actor, Actor other) {
    // The hero's altTarget never triggers combat against the hero.
    if (other == Game.hero && actor == other.altTarget) {
      return;
    }

    actor.delayCounter = 0;

    if (other.state[0] == 7) {
      return;
    }

    if ((other.state[0] == 4 ||
            other.state[0] == 1) ||
            other.state[0] == 6) {
      // A motionless actor does not affect kind-1 or kind-4 actors.
      if (other.state[0] != 6 && actor.speed == 0) {
        return;
      }
      // Kind-6 actors, and others with flag 0x400, only start the actor's ghost timer, and not
      // while the game is frozen.
      if (other.state[0] != 6 && (other.flags & 0x00000400) == 0) {
        if ((other.flags & 0x100) == 0 || other.state[0] == 4) {
          other.actOn(11, actor);
          if (actor == playerUnit && other.stats[0] < 1) {
            Game.gainReward(1);
          } else if (other == Game.hero && other.stats[0] < 1) {
            Game.gainBonus(1);
          }
          // speedTable[level][2] is the speed threshold. At or above it the target turns to face
          // the actor; strictly above it an effect spawns.
          if (actor.speed >= speedTable[actor.level][2]) {
            other.faceActor(actor);
          }
        }
        if (actor.speed > speedTable[actor.level][2]) {
          int i1 = other.state[1];
          // Small targets get a quarter of the state[1] value as the effect parameter.
          if (other.isSmall) {
            i1 /= 4;
          }
          Game.spawnEffect(other.posX, other.posY, 2, 0, 0, i1);
        }
      } else {
        if (!Game.frozen) {
          actor.ghostTimer = 1400;
        }
      }
      return;
    }

    if (actor.speed > speedTable[actor.level][2]) {
      Game.spawnDust(other.posX, other.posY, 4);
    }

    if (other.state[0] != 4 && other.state[0] != 1) {
      actor.adjustPush();
    }
  }

  /**
   * Recomputes the push stored in {@link #hpPool} and {@link #deathTimer}
   * from its direction and the ranges spanned along it and across it.
   */
  private void adjustPush() {
    int nx;
    int ny;
    int scale;
    if ((scale = MathUtil.normScale(hpPool, deathTimer)) != 0) {
      nx = MathUtil.divide(hpPool, scale);
      ny = MathUtil.divide(deathTimer, scale);
    } else {
      nx = 0;
      ny = 0;
    }

    // Each projectRange call spans the two dot values of this axis, so its width measures
    // (offsetX, offsetY) along that axis. A zero push leaves both axes zero and the result zero.
    projectRange(nx, ny, offsetX, offsetY);
    int i1 = effectYBase - effectXBase;
    int d1 = MathUtil.scaleBy(nx, i1);
    int d2 = MathUtil.scaleBy(ny, i1);
    // (i3, i4) = (−ny, nx) is the push direction turned a quarter turn; the new push combines the
    // widths along both axes.
    int i2 = nx;
    int i3 = -ny;
    int i4 = i2;
    projectRange(i3, i4, offsetX, offsetY);
    int i5 = effectYBase - effectXBase;
    int i6 = -MathUtil.scaleBy(i3, i5);
    int i7 = -MathUtil.scaleBy(i4, i5);

    hpPool = i6 + d1;
    deathTimer = i7 + d2;

    delayCounter = 0;
  }

  /**
   * Updates the actor's layer from the tile flags at its current and home
   * positions, unless those flags forbid the change.
   */
  private static void updatePlane(Actor actor) {
    int h1 = Game.lookupFlags(0,
            TileMap.tileIndex(0, MathUtil.toPixels(actor.posX), MathUtil.toPixels(actor.posY)));
    int h2 = Game.lookupFlags(0,
            TileMap.tileIndex(0, MathUtil.toPixels(actor.homeX), MathUtil.toPixels(actor.homeY)));
    // Bits 5–7 are masked off, leaving the height; bit 0x40 marks a tile. Example: flags 0x43 give
    // height 3 with the bit set.
    int i1 = h1 & ~0xe0;
    int i2;
    // The layer keeps its value when the home tile's height differs from baseHeight on a 0x40
    // tile. It also keeps its value when climbing above baseHeight across tiles that differ in the
    // 0x40 bit.
    if ((i2 = h2 & ~0xe0) != actor.baseHeight && (h1 & 0x40) != 0) {
      return;
    } else if (i1 > actor.baseHeight && (h1 & 0x40) != (h2 & 0x40)) {
      return;
    }
    actor.layer = i1;
  }

  private static void moveBy(Actor actor, int i1, int i2) {
    actor.posX += i1;
    actor.posY += i2;
    // The layer is updated before the bounds, so the hit-box is built for the new position and
    // layer.
    updatePlane(actor);
    computeBounds(actor);
  }

  /** Sums the third and fourth values of the stored entries. */
  private static void sumEntries() {
    inputCount = 0;
    inputMask = 0;
    // Each record takes four ints, so the loop covers entryCount × 4 slots.
    int i1 = entryCount << 2;
    for (int i2 = 0; i2 < i1; i2 += 4) {
      inputCount += entries[i2 + 2];
      inputMask += entries[i2 + 3];
    }
  }

  /** Appends one entry unless {@link #entries} is full. */
  private static void addEntry(int i1, int i2, int i3, int i4) {
    // Capacity is entries.length / 4, which is four records. Further entries are dropped silently.
    if (entryCount >= entries.length / 4) {
      return;
    }
    int i5 = entryCount << 2;
    entries[i5 + 0] = i1;
    entries[i5 + 1] = i2;
    entries[i5 + 2] = i3;
    entries[i5 + 3] = i4;
    entryCount++;
  }
}
