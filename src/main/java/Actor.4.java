final class Actor
{
  public static final int[] BASE_VALUES = {34, 96, 0, 0, 3};
  public int speed = 0;
  int velX = 0;
  int velY = 0;
  int flags = 0;
  final byte[] state = new byte[19];
  final short[] stats = new short[10];
  int rotation = 0;
  public Actor owner;
  public int counter;
  Actor next;
  Actor previous;
  Actor nextNode;
  static Actor current = null;
  static boolean paused = false;
  public int posX;
  public int posY;
  public int layer;
  int[] bounds;
  int[] altSlots;
  public int kind;
  public Sprite sprite;
  public short typeId;
  public int count;
  public int[] boxX;
  public int[] boxY;
  public int[] boxHeight;
  public int[] boxWidth;
  public int points;
  public int slotIndex;
  static int frameTick;
  public static final int[] hitX = new int[3];
  public static final int[] hitY = new int[3];
  public static int hitPointCount = 0;
  public static int secondaryCount = 0;
  public static int[] hitWidth = new int[3];
  public static int[] hitHeight = new int[3];
  public static final int[] otherX = new int[4];
  public static final int[] otherY = new int[4];
  public Actor lastCollider;
  byte[] extraState = new byte[3];
  public static int defaultReach = Util.toFixed(22);
  public boolean hidden = false;
  public static Actor cursor = null;
  static int[] scratch = new int[3];
  public static short[][] speedTable;
  int tableRow = 3;
  int spin = 0;
  boolean changed = false;
  public boolean pickedUp;
  static int stance;
  public static int actionMode = 0;
  static boolean frozen = false;
  boolean blocked3;
  int bonus;
  public int[] attackOffsets;

  // Tests the hit points of this actor against other (and, when checkAll is set, the actors
  // chained after it) and reacts to every contact: bouncing, damage and pickups.
  private boolean resolveCollision(Actor other, final boolean checkAll, final boolean respond)
  {
    if (other == null)
      return false;
    // A three-point probe on an actor with no speed, velocity or spin has nothing to resolve.
    if (hitPointCount == 3 && this.speed == 0 && velX == 0 && velY == 0 && spin == 0)
      return false;
    boolean hitSolid = false;
    while (other != null)
    {
      // A state 6 actor without both low flag bits ends the whole walk with false, even when
      // checkAll is set.
      if (other.state[0] == 6 && (other.flags & 3) != 3)
        return false;
      if (other != this && (Util.abs(layer - other.layer) <= 2 || other.layer == -1))
      {
        // This is a cheap distance reject before the box tests, with the same reach on both axes.
        int rangeX = 4 * Util.toFixed(16);
        int rangeY = 4 * Util.toFixed(16);
        if (Util.abs(posX - other.posX) <= rangeX && Util.abs(posY - other.posY) <= rangeY)
        {
          int boxCount;
          int boxH;
          int boxW;
          if ((other.flags & 3) == 3)
          {
            // three boxes laid out along the other actor's facing
            boxCount = 3;
            short size;
            // The side boxes sit one third of stats[8] ahead of and behind the centre along the
            // other actor's direction, which steps 16 angle units per state[1].
            int offsetX = Util.fromFixed((size = other.stats[8]) * Util.cos(256 - other.state[1] * 16) / 3);
            int offsetY = Util.fromFixed(size * Util.sin(256 - other.state[1] * 16) / 3);
            int halfH;
            int halfW = halfH = other.stats[9] / 2;
            int facing;
            // This reads this actor's facing, not the other's. Facings 0 and 4 keep the full box,
            // 2 and 6 shrink both halves by one, 1 and 7 shrink only the height, and 3 and 5
            // shrink only the width.
            if ((facing = state[1] % 8) != 2 && facing != 6)
            {
              if (facing == 1 || facing == 7)
                halfH--;
              else if (facing == 3 || facing == 5)
                halfW--;
            }
            else
            {
              halfH--;
              halfW--;
            }
            boxH = halfH * 2;
            boxW = halfW * 2;
            otherX[0] = other.posX - halfW;
            otherY[0] = other.posY - halfH;
            otherX[1] = other.posX + offsetX - halfW;
            otherY[1] = other.posY + offsetY - halfH;
            otherX[2] = other.posX - offsetX - halfW;
            otherY[2] = other.posY - offsetY - halfH;
          }
          else
          {
            // A projectile owned by this actor and marked state[6] == 2 never collides with it.
            if ((flags & 3) == 3 && other.state[6] == 2 && other.owner == this)
            {
              if (checkAll)
              {
                other = other.next;
                continue;
              }
              other = null;
              continue;
            }
            otherY[0] = other.posY - other.stats[3];
            boxH = other.stats[5];
            otherX[0] = other.posX - other.stats[2];
            boxW = other.stats[4];
            // Actors in states 1, 4 and 5 use their first stored box instead of the stats offsets.
            if (other.state[0] == 4 || other.state[0] == 1 || other.state[0] == 5)
            {
              boxH = other.boxHeight[0];
              boxW = other.boxWidth[0];
              otherX[0] = other.boxX[0];
              otherY[0] = other.boxY[0];
            }
            boxCount = 1;
          }
          // Every hit point uses the size of the first hit box.
          for (int p = hitPointCount - 1; p >= 0; p--)
          {
            int left = hitX[p];
            int top = hitY[p];
            int right = left + hitWidth[0];
            int bottom = top + hitHeight[0];
            for (int q = boxCount - 1; q >= 0; q--)
            {
              // Edges are inclusive, so boxes that only touch count as contact. overlaps() does
              // not count touching.
              if (otherX[q] <= right && otherX[q] + boxW >= left && otherY[q] <= bottom && otherY[q] + boxH >= top)
              {
                if (respond && hitPointCount == 3 && other.state[0] == 3)
                  other.actOn((byte) 12, this);
                this.lastCollider = other;
                if (hitPointCount == 3 && other.state[0] != 7)
                  hitSolid = true;
                // Solid contact is the default. Only when this actor is in state 1 or 4, or is the
                // player in state 2, does a state 7 actor take the pickup branch below instead.
                if (state[0] != 1 && state[0] != 4 && (state[0] != 2 || Game.player != this) || other.state[0] != 7)
                {
                  // A single point against a three-box actor only marks and reports the contact,
                  // with no physics.
                  if (hitPointCount == 1 && boxCount == 3)
                  {
                    flags |= 0x200000;
                    this.lastCollider = other;
                    return true;
                  }
                  // A probe without response stops at the first contact, except a three-point hit
                  // on a state 7 actor, which falls through.
                  if (!respond && (hitPointCount != 3 || other.state[0] != 7))
                  {
                    this.lastCollider = other;
                    return true;
                  }
                  // Ties mark this actor, not the other.
                  if (this.speed >= other.speed)
                    flags |= 0x200000;
                  else
                    other.flags |= 0x200000;
                  if (state[0] == 3 && other.state[0] == 2 || other.state[0] == 3 && state[0] == 2)
                  {
                    other.flags |= 0x200000;
                    flags |= 0x200000;
                  }
                  if (boxCount == 3)
                  {
                    if (this.speed > speedTable[tableRow][2] || other.speed > speedTable[tableRow][2])
                      Game.spawnEffect((left + otherX[q] + boxW) / 2, (top + otherY[q] + boxH) / 2, 4);
                    int dx = hitX[p] - otherX[0];
                    int dy = otherY[0] - hitY[p];
                    // When this actor moves away from the box on an axis, the lever arm on that
                    // axis is cut to a quarter before the torque is formed.
                    if ((otherX[q] - hitX[p]) * velX < 0)
                      dx /= 4;
                    if ((otherY[q] - hitY[p]) * velY < 0)
                      dy /= 4;
                    int avgSize = (other.stats[8] + stats[8]) / 2;
                    int impact;
                    int myMagnitude = (impact = Util.abs(velX) + Util.abs(velY)) + 1;
                    if (state[0] == 2)
                      impact *= 2;
                    int torque = (velY * dx + velX * dy) / avgSize;
                    if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0)
                    {
                      other.spin = torque;
                      if ((other.flags & 4) != 0)
                        other.spin /= 4;
                      if (state[0] == 2)
                      {
                        spin = -other.spin << 1;
                        rotation += spin;
                        refreshSprite();
                        spin /= 5;
                      }
                    }
                    int otherMagnitude = Util.abs(other.velX) + Util.abs(other.velY) + 1;
                    int myMass = Util.fromFixed(Util.fromFixed(myMagnitude));
                    int otherMass = Util.fromFixed(Util.fromFixed(otherMagnitude));
                    if ((flags & 0x10000) != 0)
                      myMass = myMass * 4 / 2;
                    // Against a flag-4 actor, this actor's mass is cut by 1000 and the other's
                    // raised by 300, so the other's share dominates.
                    if ((other.flags & 4) != 0)
                    {
                      myMass /= 1000;
                      otherMass += 300;
                    }
                    // fromFixed twice can round a small magnitude to 0. The clamps keep the share
                    // divisions from dividing by zero.
                    if (myMass == 0)
                      myMass = 1;
                    if (otherMass == 0)
                      otherMass = 1;
                    // Shares are mass ratios in percent. For example, myMass 2 and otherMass 6
                    // give otherShare 300 and myShare 33.
                    int otherShare = otherMass * 100 / myMass;
                    int myShare = myMass * 100 / otherMass;
                    // Velocity is blended only while neither actor is locked on X (0x40000), and
                    // only when this actor moves toward the first box. A lock zeroes velX on both.
                    if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0)
                    {
                      if ((otherX[0] - hitX[0]) * velX > 0)
                      {
                        // Mixes a share-weighted momentum average with this actor's own velocity,
                        // weighted by torque. Both actors end with the same velX. Example: velX
                        // 10, other.velX 0, equal shares, torque 0, impact 10 gives (0 + 1000/200
                        // * 11) / 11 = 5.
                        int blended = (velX * Util.abs(torque)
                            + (other.velX * otherShare + velX * myShare) / (otherShare + myShare) * (impact + 1 - Util.abs(torque)))
                            / (impact + 1);
                        other.velX = blended;
                        velX = blended;
                      }
                    }
                    else
                    {
                      velX = 0;
                      other.velX = 0;
                    }
                    if ((other.flags & 0x80000) == 0 && (flags & 0x80000) == 0)
                    {
                      if ((otherY[0] - hitY[0]) * velY > 0)
                      {
                        int blended = (velY * Util.abs(torque)
                            + (other.velY * otherShare + velY * myShare) / (otherShare + myShare) * (impact + 1 - Util.abs(torque)))
                            / (impact + 1);
                        other.velY = blended;
                        velY = blended;
                      }
                    }
                    else
                    {
                      velY = 0;
                      other.velY = 0;
                    }
                    int oldOtherSpeed = other.speed;
                    // Speed becomes the velocity projected on the facing direction. The change in
                    // speed, divided by speedTable[0][6], is the damage.
                    other.speed = Util.fromFixed(Util.fromFixed(other.velY * Util.sin(256 - other.state[1] * 16)
                        + other.velX * Util.cos(256 - other.state[1] * 16))) * Game.speedScale;
                    if ((other.flags & 3) == 3)
                      other.takeDamage(Util.abs((other.speed - oldOtherSpeed) * 1 / speedTable[0][6]));
                    int oldSpeed = this.speed;
                    this.speed = Util.fromFixed(Util.fromFixed(velY * Util.sin(256 - state[1] * 16) + velX * Util.cos(256 - state[1] * 16)))
                        * Game.speedScale;
                    if ((flags & 3) == 3)
                      takeDamage(Util.abs((this.speed - oldSpeed) * 1 / speedTable[0][6]));
                    if (state[0] == 2)
                    {
                      // The gear index in state[17] drops until its table speed no longer exceeds
                      // the new speed, and never goes below 0.
                      if (state[17] > 0)
                      {
                        while (state[17] > 0 && speedTable[tableRow][state[17]] > this.speed)
                          state[17]--;
                      }
                      else if (state[17] < 0)
                      {
                        state[17] = 0;
                      }
                    }
                    int overlapX;
                    // Each overlap is the signed depth that separates the boxes on that axis. Both
                    // axes are pushed by the smaller depth, each keeping its own sign. For
                    // example, overlapX 3 and overlapY -8 give pushApart(3, -3).
                    if (otherX[q] >= left)
                      overlapX = -(otherX[q] - right);
                    else
                      overlapX = -(otherX[q] + boxW - left);
                    int overlapY;
                    if (otherY[q] >= top)
                      overlapY = -(otherY[q] - bottom);
                    else
                      overlapY = -(otherY[q] + boxH - top);
                    int absX = Util.abs(overlapX);
                    int absY = Util.abs(overlapY);
                    if (absX <= absY)
                      pushApart(other, overlapX, absX * (overlapY < 0 ? -1 : 1), otherShare, myShare);
                    else
                      pushApart(other, absY * (overlapX < 0 ? -1 : 1), overlapY, otherShare, myShare);
                    // Without checkAll, the first resolved box ends the call.
                    if (!checkAll)
                      return true;
                  }
                  else if (hitPointCount == 3 && (other.state[0] == 4 || other.state[0] == 1 || other.state[0] == 5))
                  {
                    // A state 5 actor ends the call even when checkAll is set.
                    if (other.state[0] == 5)
                      return hitSolid;
                    if ((other.flags & 0x400) == 0 && ((other.flags & 0x100) == 0 || other.state[0] == 4))
                    {
                      other.actOn(11, this);
                      if (this.speed >= speedTable[tableRow][2])
                        other.smash(this);
                    }
                    if (!checkAll)
                      return hitSolid;
                  }
                  // leave both loops
                  p = -1;
                  q = -1;
                }
                else if ((Game.playerReady || other.typeId == 10) && (other.typeId != 10 || Game.specialCount != 0)
                    && (other.typeId != 12 || Game.player.stats[0] != 100))
                {
                  if (state[0] == 4)
                  {
                    if (Game.targetItemType == other.typeId && (other.flags & 0x800) != 0)
                    {
                      state[8] = (byte) other.typeId;
                      actOn((byte) 7, Game.player);
                      pickedUp = true;
                    }
                  }
                  else
                  {
                    boolean important = (other.flags & 0x800) != 0;
                    Game.collectItem(other.typeId, other.stats[9], important);
                    if (important)
                    {
                      if (Game.targetItemType != -1)
                        state[8] = (byte) other.typeId;
                      else
                        state[8] = -1;
                      if (Game.mode == 8)
                      {
                        Game.dialog = null;
                        Game.refreshHud();
                      }
                    }
                    if (other.slotIndex > -1)
                      Game.freeSlot(other);
                  }
                  // The item is removed in both branches, even when a state 4 actor did not take
                  // it.
                  other.remove();
                  return true;
                }
              }
            }
          }
        }
        if (checkAll)
        {
          other = other.next;
          continue;
        }
        other = null;
        continue;
      }
      // A skipped candidate ends a single-actor check with false.
      if (!checkAll)
        return false;
      other = other.next;
    }
    return hitSolid;
  }

  // Moves the two actors apart by the given overlap, split by their shares; an actor locked
  // on an axis does not move on it and the other one takes the whole push.
  private void pushApart(final Actor other, final int dx, final int dy, final int otherShare, final int myShare)
  {
    // A locked actor never moves on its locked axis. This actor then takes the whole push and
    // inherits the lock. If only the other actor is locked, the unlocked axis moves neither actor.
    if ((other.flags & 0xc0000) != 0)
    {
      if ((other.flags & 0x40000) != 0)
      {
        posX -= dx;
        flags |= 0x40000;
      }
      if ((other.flags & 0x80000) != 0)
      {
        posY -= dy;
        flags |= 0x80000;
      }
    }
    else if ((flags & 0xc0000) != 0)
    {
      if ((flags & 0x40000) != 0)
        other.posX += dx;
      if ((flags & 0x80000) != 0)
        other.posY += dy;
    }
    else
    {
      // Integer division can drop part of the push. For example, dx 9 with shares 300 and 33 moves
      // the other actor by 8 and this one by 0.
      other.posX += dx * otherShare / (otherShare + myShare);
      other.posY += dy * otherShare / (otherShare + myShare);
      posX -= dx * myShare / (otherShare + myShare);
      posY -= dy * myShare / (otherShare + myShare);
    }
  }

  public final boolean overlapsRect(final int x1, final int y1, final int x2, final int y2)
  {
    final int left = this.posX - this.stats[2];
    final int top = this.posY - this.stats[3];
    final int right = left + this.stats[4];
    final int bottom = top + this.stats[5];
    // Strict comparisons, so rectangles that only share an edge do not overlap.
    return left < x2 && right > x1 && top < y2 && bottom > y1;
  }

  public final boolean overlaps(final Actor a)
  {
    // Only the argument's state[6] is checked, so a.overlaps(b) can differ from b.overlaps(a).
    if(a.state[6] == 2) return false;
    final int left = this.posX - this.stats[2];
    final int top = this.posY - this.stats[3];
    final int right = left + this.stats[4];
    final int bottom = top + this.stats[5];

    final int otherLeft = a.posX - a.stats[2];
    final int otherTop = a.posY - a.stats[3];
    final int otherRight = otherLeft + a.stats[4];
    final int otherBottom = otherTop + a.stats[5];

    return left < otherRight && right > otherLeft && top < otherBottom && bottom > otherTop;
  }

  private void initialize()
  {
    Actor.stance = 0;
    Game.actorsChanged = true;
    stats[1] = 100;
    sprite = new Sprite(Game.spriteSets[kind],posX,posY);
    Actor.resetCounters();
    // The sprite is built with the raw coordinates before they are converted to fixed point.
    posX = Util.toFixed(posX);
    posY = Util.toFixed(posY);
    count = 1;
    Actor.actionMode = 0;
    this.setState(0);
    state[3] = 0;
    Game.playerReady = true;
    this.typeId = 0;
    state[2] = -1;
    stats[7] = (short) Game.difficulty;
  }

  // Draws the four corner brackets around the actor.
  private void drawSelectionMarker(final int size, final int shade)
  {
    if(this.hidden) return;
    final int pixelX = Util.fromFixed(posX);
    final int pixelY = Util.fromFixed(posY);
    final int x = pixelX - TileMap.getScrollX(0);
    final int y = pixelY - TileMap.getScrollY(0);
    // Red and blue follow the shade, and green is always full. For example, shade 5 gives
    // 0x32FF32.
    Util.setColor((shade*10&0xFF)<<16 | 0xFF00 | shade * 10 & 0xFF);
    Util.drawLine(x-size,y-size,x-size/2,y-size);
    Util.drawLine(x-size,y-size,x-size,y-size/2);
    Util.drawLine(x-size,y+size,x-size/2,y+size);
    Util.drawLine(x-size,y+size,x-size,y+size/2);
    Util.drawLine(x+size,y-size,x+size/2,y-size);
    Util.drawLine(x+size,y-size,x+size,y-size/2);
    Util.drawLine(x+size,y+size,x+size/2,y+size);
    Util.drawLine(x+size,y+size,x+size,y+size/2);
  }

  public final void render(final Frame a, final int margin)
  {
    int mirror = 0;
    if(sprite.getOrientation() == 2) mirror = 1;
    a.getBounds(bounds,sprite.sequence,sprite.frameIndex,Util.fromFixed(posX),Util.fromFixed(posY),mirror);
    // The bounds array must already hold at least four entries. The margin widens it on every
    // side.
    bounds[0] -= margin;
    bounds[1] -= margin;
    bounds[2] += margin;
    bounds[3] += margin;
  }

  private void findTarget(final Frame frame)
  {
    this.render(frame, 4);
    // -1 marks an empty result, so the draw is queued only when queryArea fills a slot.
    this.altSlots[0] = -1;
    Game.queryArea(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], this.altSlots);
    if (this.altSlots[0] != -1) {
      int sortY = Util.fromFixed(this.posY);
      // Attacking actors sort by the lowest attack point, so the attack draws above what it
      // overlaps.
      if (this.state[0] == 2 || this.state[0] == 3) {
        Actor.computeBounds(this);
        for (int i = 0; i < this.attackOffsets.length; i += 2) {
          if (this.attackOffsets[i + 1] > sortY) {
            sortY = this.attackOffsets[i + 1];
          }
        }
      }
      Game.queueDraw(this, Util.screen, this.altSlots, this.layer, sortY / 16);
    }
  }

  // True when the corners and the centre of the actor's bounds all lie on tiles above its
  // layer and at least one of them carries the 0x40 flag.
  private static boolean canReach(final Actor actor)
  {
    if(actor == Actor.cursor) return false;
    if (!actor.isUnblocked())
    {
      return false;
    }
    final Frame frame = actor.sprite.data;
    if (actor.sprite.sequence == -1 || actor.sprite.frameIndex == -1)
    {
      return false;
    }
    actor.render(frame,0);

    boolean canreach = false;
    // Masking off 0xe0 leaves the tile height. A height of 15, or one not above the actor's layer,
    // fails the sample.
    final int topLeft = Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[0], actor.bounds[1])) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[0], actor.bounds[1])) & 0x40) != 0) canreach = true;
    if (topLeft <= actor.layer || topLeft == 15) return false;

    final int topRight = Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[2], actor.bounds[1])) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[2], actor.bounds[1])) & 0x40) != 0) canreach = true;
    if (topRight <= actor.layer || topRight == 15) return false;

    final int bottomRight = Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[2], actor.bounds[3])) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[2], actor.bounds[3])) & 0x40) != 0) canreach = true;
    if (bottomRight <= actor.layer || bottomRight == 15) return false;

    final int bottomLeft = Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[0], actor.bounds[3])) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[0], actor.bounds[3])) & 0x40) != 0) canreach = true;
    if (bottomLeft <= actor.layer || bottomLeft == 15) return false;

    final int midX = actor.bounds[0]+(actor.bounds[2]-actor.bounds[0])/2;
    final int midY = actor.bounds[1]+(actor.bounds[3]-actor.bounds[1])/2;

    final int middle = Game.tileFlags(0, TileMap.tileAt(0, midX, midY)) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, midX, midY)) & 0x40) != 0) canreach = true;
    if (middle <= actor.layer || middle == 15) return false;

    if(canreach) return true;
    return false;
  }

  private boolean hasClearPath(final Actor a)
  {
    if(blocked3) return false;
    Frame frame;
    if((frame = this.sprite.data) == null) return false;
    final short frameId = frame.sequenceFrames[this.sprite.sequence];
    int[] points;
    // The pairs at indices 4 to 11 are used, so at least 12 values are required. The points come
    // from frame 0 of the sequence, while the flips come from sequenceFrames.
    if((points = frame.getPoints(frame.getFrameId(this.sprite.sequence, 0) & 0xFF)) == null) return false;
    if(points.length < 12) return false;
    for (int i = 0; i < points.length; ++i) {
      // Each coordinate grows by 10/9 in place, so 9 becomes 10.
      points[i] = points[i] * 10 / 9;
    }
    // Bit 1 mirrors the x values and bit 2 mirrors the y values.
    if ((frame.flipFlags[frameId] & 0x1) == 0x1) {
      for (int j = 0; j < points.length; j += 2) {
        points[j] = -points[j];
      }
    }
    if ((frame.flipFlags[frameId] & 0x2) == 0x2) {
      for (int k = 1; k < points.length; k += 2) {
        points[k] = -points[k];
      }
    }

    int corner1 = Game.tileFlags(0, TileMap.tileAt(0, Util.fromFixed(this.posX) + points[4], Util.fromFixed(this.posY) + points[5])) & ~0xe0;
    if(corner1 <= (a.layer+1)) return false;
    int corner2 = Game.tileFlags(0, TileMap.tileAt(0, Util.fromFixed(this.posX) + points[6], Util.fromFixed(this.posY) + points[7])) & ~0xe0;
    if(corner2 <= (a.layer+1)) return false;
    int corner3 = Game.tileFlags(0, TileMap.tileAt(0, Util.fromFixed(this.posX) + points[8], Util.fromFixed(this.posY) + points[9])) & ~0xe0;
    if(corner3 <= (a.layer+1)) return false;
    int corner4 = Game.tileFlags(0, TileMap.tileAt(0, Util.fromFixed(this.posX) + points[10], Util.fromFixed(this.posY) + points[11])) & ~0xe0;
    if(corner4 <= (a.layer+1)) return false;
    int centre = Game.tileFlags(0, TileMap.tileAt(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY))) & ~0xe0;
    if(centre <= (a.layer+1)) return false;
    // The path fails when either pair of adjacent samples differs in height by exactly one.
    if(Util.abs(corner2 - corner1) != 1 && Util.abs(corner4 - corner3) != 1) return true;
    return false;
  }

  private static void drawArrow(final int x, final int y, final int r, final int fillColor, final int outlineColor, final boolean b)
  {
    final int screenX = Util.fromFixed(x) - TileMap.getScrollX(0);
    // The arrow bobs by 0 to 3 pixels with the frame counter.
    final int screenY = Util.fromFixed(y) - TileMap.getScrollY(0) + (Util.frameCounter & 0x3);
    // When b is set, the apex points up. Otherwise it points down.
    if (b) {
      Util.setColor(fillColor);
      Util.fillTriangle(screenX - r, screenY, screenX + r, screenY, screenX, screenY - r);
      Util.setColor(outlineColor);
      drawTriangle(screenX - r, screenY, screenX + r, screenY, screenX, screenY - r);
      return;
    }
    Util.setColor(fillColor);
    Util.fillTriangle(screenX - r, screenY, screenX + r, screenY, screenX, screenY + r);
    Util.setColor(outlineColor);
    drawTriangle(screenX - r, screenY, screenX + r, screenY, screenX, screenY + r);
  }
}
