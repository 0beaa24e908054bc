import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor {
    public static final int[] defaultStats = { 34, 96, 0, 0, 3 };
    public int speed = 0;
    int offsetX = 0;
    int offsetY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    public Actor target;
    public static Actor[] allUnits;
    static int[] rectBuf = new int[4];
    Actor nextActor;
    Actor nextNode;
    static Actor current = null;
    public int posX;
    public int posY;
    public int layer;
    public int animId;
    public int kind;
    public int animFrame3;
    public Sprite sprite;
    public int score;
    public int ammo;
    public static int lastIndex = -1;
    static int bufCount;
    static int bufCursor;
    public int delayCounter;
    public static int[] boxH = new int[3];
    public static Actor focusUnit = null;
    static int[] spawnArgs = new int[3];
    static int[] launchArgs = new int[3];
    static int[] mapRowD = new int[3];
    static Actor playerUnit = null;
    boolean stand;
    static int playerState;
    public static int actionMode = 0;
    public int attackKind;
    public int actionState;
    boolean blocked3;
    int pathTarget;
    int chainWidth;
    static int shortRange = MathUtil.toFixed(40);
    static final int mediumRange = MathUtil.toFixed(80);
    static final int longRange = MathUtil.toFixed(100);
    public static int frameStride = 3;
    public static int idleTicks3;
    public static int waveCount;
    public static int waveTotal;
    public int attackCooldown;
    static final int radiusLarge = MathUtil.toFixed(128);
    static final int radiusSmall = MathUtil.toFixed(20);
    static final int radiusMedium = MathUtil.toFixed(60);
    int savedAngle;
    public int[] attackOffsets;
    public static int aimX2;
    public static int aimY2;
    static int contactX;
    static int contactY;
    public static Image[] frames = new Image[3];
    public static int imageCount;
    // each particle: x, y, x speed, y speed, x offset, y offset, ground y
    public static int[][] particles;
    public int lastPathTile;
    public int bounceCount;
    public int tileMaxX;
    public int tileMaxY;
    public Actor chained;
    public static int anchorX2;
    public static int anchorY2;
    public static int anchorDir;
    static final int baseRadius = MathUtil.toFixed(50);
    static final int closeRange = MathUtil.toFixed(99);
    static int animTime = 0;
    static int orbitRadius = baseRadius;
    static int orbitSlot = -1;
    static int orbitX = -1;
    static int orbitY = -1;
    static int clock;
    static Sprite animA;
    static Sprite animB;
    static Sprite cachedAnimC;
    int idleTicks4;
    Actor partner;
    int scanX;
    int scanY;
    int blinkPhase2;
    int launchStart;
    int savedFlags;
    static byte[] orbitOffsets;
    
    public static void loadSprites() {
        clearSprites();
        // 108 = 9 * 12 ints, enough for the largest frame; the 8x11 and 7x10 frames read only the
        // first 88 and 70.
        final int[] array = new int[108];
        final Image image;
        final Graphics graphics = (image = Image.createImage(18, 12)).getGraphics();
        drawSpriteAt(image, graphics, array, 18, 12);
        Actor.frames[0] = Image.createRGBImage(array, 9, 12, true);
        drawSpriteAt(image, graphics, array, 16, 11);
        Actor.frames[1] = Image.createRGBImage(array, 8, 11, true);
        drawSpriteAt(image, graphics, array, 14, 10);
        Actor.frames[2] = Image.createRGBImage(array, 7, 10, true);
    }
    
    private static void clearSprites() {
        Actor.frames[0] = null;
        Actor.frames[1] = null;
        Actor.frames[2] = null;
    }
    
    private static void drawSelection(final int n, final int n2, final Actor actor) {
        drawSelectionMarker(n, n2, actor, 0);
    }
    
    private static void drawSelectionMarker(final int n, final int n2, final Actor actor, final int n3) {
        if (actor.sprite.animation < 0) {
            return;
        }
        final int n4 = n - Actor.frames[n3].getWidth();
        final int n5 = n2 - Actor.frames[n3].getHeight() / 2;
        final Frame frameSet;
        final int index = (frameSet = actor.sprite.frameSet).frameIndex(actor.sprite.animation, actor.sprite.frame);
        final int[] points = frameSet.points(index);
        int n6 = -1;
        if (points != null && frameSet == Game.frameSets[15]) {
            for (int i = 0; i + 1 < points.length; i += 2) {
                if (points[i + 1] == 0) {
                    n6 = points[i];
                    break;
                }
            }
        }
        // The marker is skipped when a frame of set 15 has a point with y 0 and x 0 or more.
        // Otherwise the frame is drawn left of n and a second copy with transform 2 starts at n,
        // both centred on n2.
        if (n6 < 0) {
            MathUtil.drawRegion(Actor.frames[n3], 0, 0, Actor.frames[n3].getWidth(), Actor.frames[n3].getHeight(), 0, n4, n5, 20);
            MathUtil.drawRegion(Actor.frames[n3], 0, 0, Actor.frames[n3].getWidth(), Actor.frames[n3].getHeight(), 2, n, n5, 20);
        }
    }
    
    private void initParticles() {
        this.lastPathTile = -1;
        Actor.imageCount = 0;
        Actor.particles = new int[20][];
    }
    
    private boolean addParticle(final int n, final int n2, final int n3, final int n4) {
        if (Actor.particles == null) {
            return false;
        }
        // particles is a ring of 20 slots, and once it is full the oldest slot is reused. false is
        // returned only before initParticles has allocated it.
        if (Actor.imageCount >= Actor.particles.length) {
            Actor.imageCount %= Actor.particles.length;
        }
        if (Actor.particles[Actor.imageCount] == null) {
            Actor.particles[Actor.imageCount] = new int[7];
        }
        Actor.particles[Actor.imageCount][0] = n;
        Actor.particles[Actor.imageCount][1] = n2;
        Actor.particles[Actor.imageCount][2] = MathUtil.random(256, 512);
        Actor.particles[Actor.imageCount][3] = MathUtil.random(512, 700);
        // Both speeds are negated so a particle starts moving left and up; 256 is added to the y
        // speed on each update.
        Actor.particles[Actor.imageCount][2] = -Actor.particles[Actor.imageCount][2];
        Actor.particles[Actor.imageCount][3] = -Actor.particles[Actor.imageCount][3];
        Actor.particles[Actor.imageCount][4] = n - MathUtil.fromFixed(this.posX);
        Actor.particles[Actor.imageCount][5] = n2 - MathUtil.fromFixed(this.posY);
        Actor.particles[Actor.imageCount][6] = n3;
        // Direction 2 mirrors the particle about the unit: x becomes 2 * unitX - x and the x speed
        // flips. With the unit at 100 and the point at 110, x becomes 90.
        if (n4 == 2) {
            Actor.particles[Actor.imageCount][0] -= 2 * Actor.particles[Actor.imageCount][4];
            Actor.particles[Actor.imageCount][2] = -Actor.particles[Actor.imageCount][2];
        }
        Actor.imageCount++;
        return true;
    }
    
    private void updateParticles() {
        if (Actor.actionMode == 4 || Actor.actionMode == 5) {
            final Frame frameSet = this.sprite.frameSet;
            final int index = frameSet.frameIndex(this.sprite.animation, this.sprite.frame);
            final int[] points;
            // lastPathTile keeps one frame index from spawning a particle on every tick. Point 1
            // is the spawn spot, and the y of point 0 becomes the ground line.
            if ((points = frameSet.points(index)) != null && points.length >= 4 && index != this.lastPathTile) {
                this.lastPathTile = index;
                for (int n = 0; n < points.length; ++n) {
                    if ((n & 0x1) == 0x0) {
                        points[n] += MathUtil.fromFixed(this.posX);
                    }
                    else {
                        points[n] += MathUtil.fromFixed(this.posY);
                    }
                }
                this.addParticle(points[2], points[3], points[1], this.state[1]);
            }
            else if (points == null || points.length < 4) {
                this.lastPathTile = -1;
            }
        }
        // particles must have been allocated by initParticles, because this loop does not check it
        // for null.
        for (int n5 = 0; n5 < Actor.particles.length; ++n5) {
            if (Actor.particles[n5] != null) {
                final int n6 = Actor.particles[n5][2];
                final int n7 = Actor.particles[n5][3];
                Actor.particles[n5][0] += MathUtil.fromFixed(n6);
                Actor.particles[n5][1] += MathUtil.fromFixed(n7);
                Actor.particles[n5][3] += 256;
                // bounce on the ground and drop the particle once it has slowed down
                if (Actor.particles[n5][1] >= Actor.particles[n5][6]) {
                    Actor.particles[n5][1] = Actor.particles[n5][6];
                    // Landing at y speed 1200 leaves -400, within 512, so the particle is dropped;
                    // 1800 leaves -600 and it bounces again.
                    Actor.particles[n5][3] = -Actor.particles[n5][3] / 3;
                    if (MathUtil.abs(Actor.particles[n5][3]) <= 512) {
                        removeParticle(n5);
                    }
                }
            }
        }
    }
    
    private static void drawParticles() {
        MathUtil.graphics.setColor(16691489);
        for (int i = 0; i < Actor.particles.length; ++i) {
            if (Actor.particles[i] != null) {
                final int n = Actor.particles[i][0] - 1 - TileMap.scrollX(0);
                final int n2 = Actor.particles[i][1] - 1 - TileMap.scrollY(0);
                // Alternating a 2x1 and a 1x2 rect on even and odd frames makes each particle
                // flicker around its point.
                if ((MathUtil.frameCounter & 0x1) == 0x0) {
                    MathUtil.graphics.fillRect(n, n2, 2, 1);
                }
                else {
                    MathUtil.graphics.fillRect(n, n2, 1, 2);
                }
            }
        }
    }
    
    private static void removeParticle(final int n) {
        if (Actor.particles == null) {
            return;
        }
        if (Actor.particles[n] != null) {
            Actor.particles[n] = null;
        }
    }
    
    private void fillHitBox(final int[] array) {
        fillBox(array, false);
    }
    
    private void fillBox(final int[] array, final boolean b) {
        final Frame lookupFrame = Game.frameSets[33];
        final int animFrame = this.animFrame3;
        final int[] offsets;
        // The output holds four x, y corners in 8 entries; when the frame has no points it is left
        // unchanged.
        if ((offsets = lookupFrame.points(animFrame)) == null) {
            return;
        }
        if (!b && animFrame == 59) {
            lookupFrame.transformPoints(array, animFrame, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0);
            // build the four corners from the two opposite ones
            final int right = array[2];
            final int bottom = array[3];
            array[2] = array[0];
            array[3] = bottom;
            array[4] = right;
            array[5] = bottom;
            array[6] = right;
            array[7] = array[1];
            return;
        }
        array[0] = MathUtil.fromFixed(this.posX) + offsets[0];
        array[1] = MathUtil.fromFixed(this.posY) + offsets[1];
        array[2] = MathUtil.fromFixed(this.posX) + offsets[2];
        array[3] = MathUtil.fromFixed(this.posY) + offsets[3];
        array[4] = MathUtil.fromFixed(this.posX) + offsets[4];
        array[5] = MathUtil.fromFixed(this.posY) + offsets[5];
        array[6] = MathUtil.fromFixed(this.posX) + offsets[6];
        array[7] = MathUtil.fromFixed(this.posY) + offsets[7];
    }
    
    private void updateState(final Actor actor) {
        switch (actor.bounceCount) {
            case 1: {
                this.alignToTrack(actor);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void alignToTrack(final Actor actor) {
        this.fillBox(this.attackOffsets, true);
        // n is the side opposite state[1] and n2 is the index of its corner in the 8-entry buffer.
        // The offsets n2 - 2, n2 - 1, n2 + 1 and n2 + 4 stay within 0..7 for the sides that use
        // them.
        final int n = this.state[1] + 2 & 0x3;
        final int b_3 = MathUtil.fromFixed(actor.posX);
        final int b_4 = MathUtil.fromFixed(actor.posY);
        final int n2 = (this.state[1] + 2 & 0x3) * 2;
        if (n == 0 || n == 2) {
            if (n == 0) {
                if (b_3 > this.attackOffsets[n2]) {
                    actor.bounceCount = 2;
                    // stats[4] takes the box side length along the track, cast to short;
                    // checkRange frees the actor after twice this distance.
                    this.stats[4] = (short)(this.attackOffsets[n2] - this.attackOffsets[n2 + 4]);
                }
            }
            else if (b_3 < this.attackOffsets[n2]) {
                actor.bounceCount = 2;
                this.stats[4] = (short)(this.attackOffsets[n2 - 2] - this.attackOffsets[n2]);
            }
            if (actor.bounceCount == 2) {
                actor.heading = MathUtil.toFixed(roundAngleByte(actor.state[1]));
            }
        }
        else if (n == 1) {
            if (b_4 < this.attackOffsets[n2 + 1]) {
                actor.bounceCount = 2;
                this.stats[4] = (short)(this.attackOffsets[n2 - 1] - this.attackOffsets[n2 + 1]);
            }
        }
        else if (b_4 > this.attackOffsets[n2 + 1]) {
            actor.bounceCount = 2;
            this.stats[4] = (short)(this.attackOffsets[n2 + 1] - this.attackOffsets[n2 - 1]);
        }
        // Once the actor passes the box edge it is let go. bounceCount 2 stops updateState from
        // aligning it again, and blocked3 makes canCapture refuse it.
        if (actor.bounceCount == 2) {
            actor.onDetach();
            actor.blocked3 = true;
            Game.vibrate(250);
        }
        this.fillHitBox(this.attackOffsets);
    }
    
    private boolean canCapture(final Actor actor) {
        if (actor != Actor.playerUnit) {
            return false;
        }
        if (Actor.playerState == 2) {
            return false;
        }
        if (actor.blocked3) {
            return false;
        }
        if (actor.bounceCount == 1) {
            return true;
        }
        int n;
        int n2;
        // animation & 0xF is one of 16 directions, and state[1] * 4 puts this unit's side on the
        // same scale. Only a gap of 6 to 10 steps, roughly opposite, is accepted: side 1 gives 4,
        // and direction 12 gives a gap of 8, so it passes.
        if ((n2 = MathUtil.abs((n = (actor.sprite.animation & 0xF)) - this.state[1] * 4)) < 6 || n2 > 10) {
            return false;
        }
        // Turns the actor toward the side: side 1 gives 1 * 4 + 8 = 12, and side 2 gives 16 & 0xF
        // = 0.
        actor.state[1] = (byte)(this.state[1] * 4 + 8 & 0xF);
        final int b_3 = MathUtil.fromFixed(actor.posX);
        final int b_4 = MathUtil.fromFixed(actor.posY);
        final int n3 = b_3 + MathUtil.fromFixed(MathUtil.fromFixed(actor.stats[8] / 2) * MathUtil.cos(MathUtil.fromFixed(actor.heading)));
        final int n4 = b_4 + MathUtil.fromFixed(MathUtil.fromFixed(actor.stats[8] / 2) * MathUtil.sin(MathUtil.fromFixed(actor.heading)));
        final int n5 = this.state[1] * 2;
        this.fillBox(this.attackOffsets, true);
        // Tests the segment from the actor to half of stats[8] ahead against side state[1] of the
        // box. The & 0x7 wraps the corner index, so side 3 joins corners 3 and 0 (entries 6, 7, 0,
        // 1).
        if (MathUtil.intersects(b_3, b_4, n3, n4, this.attackOffsets[n5 + 0 & 0x7], this.attackOffsets[n5 + 1 & 0x7], this.attackOffsets[n5 + 2 & 0x7], this.attackOffsets[n5 + 3 & 0x7]) == 1) {
            // Sides 0 and 2 nudge the direction one step, wrapped to 0..15: side 2 goes from 0 to
            // 1 and side 0 from 8 to 7.
            if (this.state[1] == 0 || this.state[1] == 2) {
                if (this.state[1] == 0) {
                    actor.state[1]--;
                }
                else {
                    actor.state[1]++;
                }
                actor.state[1] &= 0xF;
            }
            actor.heading = MathUtil.toFixed(roundAngleByte(actor.state[1]));
            actor.refreshSprite();
            actor.bounceCount = 1;
            actor.chained = this;
            actor.savedAngle = actor.heading;
            actor.onAttach();
            return true;
        }
        // With true, fillBox skips the frame 59 case, so on a miss fillHitBox puts the usual
        // hit-box form back.
        this.fillHitBox(this.attackOffsets);
        return false;
    }
    
    private boolean checkZoneTrigger(final Actor actor) {
        if (this.tileMaxY >= 0) {
            if (Game.zones == null || Game.zones[this.tileMaxX] == null) {
                return false;
            }
            // Each zone takes 5 shorts: x, y, width, height and one not read here. The test is
            // half-open, so x = left + width is outside.
            final int n = this.tileMaxY * 5;
            final short n2 = Game.zones[this.tileMaxX][n + 0];
            final short n3 = Game.zones[this.tileMaxX][n + 1];
            final short n4 = Game.zones[this.tileMaxX][n + 2];
            final short n5 = Game.zones[this.tileMaxX][n + 3];
            final int b_3 = MathUtil.fromFixed(actor.posX);
            final int b_4 = MathUtil.fromFixed(actor.posY);
            if (b_3 >= n2 && b_4 >= n3 && b_3 < n2 + n4 && b_4 < n3 + n5) {
                // An event of type 66 for this chained actor is ended before the bonus check.
                if (Game.eventId != -1 && Game.eventType == 66 && actor.chained == Game.eventActor) {
                    Game.endEvent();
                }
                // While any event is running, the zone still counts as reached but gives no bonus.
                if (Game.eventId == -1) {
                    // Each zone gives its 8000 bonus once per stage through bit pathTarget of
                    // zoneFlags. Java masks int shift counts to 5 bits, so pathTarget must stay in
                    // 0..31 or it shares a bit.
                    if ((Game.zoneFlags[Game.stageIndex] >> this.pathTarget & 0x1) == 0x1) {
                        actor.chained = null;
                        return false;
                    }
                    Game.addScore(8000);
                    Game.showBonus(8000, 0);
                    Game.zoneFlags[Game.stageIndex] |= 1 << this.pathTarget;
                    ++Game.zonesCleared;
                    Game.playSound(2, -1, false);
                }
                actor.chained = null;
                return true;
            }
            actor.chained = null;
        }
        return false;
    }
    
    private void checkRange() {
        // The unit is freed (bounceCount 0) once it moves more than twice stats[4] pixels past the
        // anchor in anchorDir. For example, stats[4] 30 frees it after 60 pixels.
        final int n = this.stats[4] * 2;
        if (Actor.anchorDir == 0 || Actor.anchorDir == 2) {
            if (Actor.anchorDir == 0) {
                if (MathUtil.fromFixed(this.posX) - Actor.anchorX2 > n) {
                    this.bounceCount = 0;
                    return;
                }
            }
            else if (Actor.anchorX2 - MathUtil.fromFixed(this.posX) > n) {
                this.bounceCount = 0;
                return;
            }
        }
        else if (Actor.anchorDir == 1) {
            if (Actor.anchorY2 - MathUtil.fromFixed(this.posY) > n) {
                this.bounceCount = 0;
                return;
            }
        }
        else if (MathUtil.fromFixed(this.posY) - Actor.anchorY2 > n) {
            this.bounceCount = 0;
        }
    }
    
    private boolean isPathClear(final int n, final int n2) {
        final int n3 = TileMap.layerInfo[0][2] * TileMap.tileScale;
        initLine(TileMap.toColumn(MathUtil.fromFixed(this.posX), n3), TileMap.toRow(0, MathUtil.fromFixed(this.posY)), TileMap.toColumn(MathUtil.fromFixed(n), n3), TileMap.toRow(0, MathUtil.fromFixed(n2)), n3);
        while (stepPath()) {
            // Bits 5 to 7 of the tile value are ignored. A tile up to one level above this unit's
            // layer passes and any higher one blocks; because the test is signed, lower tiles
            // never block.
            if ((Game.tileAt(0, getCurrentValue()) & 0xFFFFFF1F) - this.layer > 1) {
                return false;
            }
        }
        return true;
    }
    
    // picks a reachable spot on a ring around the player, walks there, then attacks
    private void chooseTarget() {
        // orbitX and orbitY both -1 mean no ring point is chosen yet.
        if (Actor.orbitX == -1 && Actor.orbitY == -1) {
            int n = MathUtil.random(0, Actor.orbitOffsets.length / 2);
            if (Actor.orbitSlot != -1) {
                n = Actor.orbitSlot;
            }
            int slot = n;
            do {
                Actor.orbitX = Game.player.posX + Actor.orbitOffsets[slot * 2] * Actor.orbitRadius;
                Actor.orbitY = Game.player.posY + Actor.orbitOffsets[slot * 2 + 1] * Actor.orbitRadius;
                if (++slot >= Actor.orbitOffsets.length / 2) {
                    slot = 0;
                }
                if (this.isPathClear(Actor.orbitX, Actor.orbitY)) {
                    break;
                }
            } while (n != slot);
            // If no slot has a clear path, the radius is halved and the search runs again on the
            // next call. Arriving resets it to baseRadius.
            if (n == slot) {
                Actor.orbitX = -1;
                Actor.orbitY = -1;
                Actor.orbitRadius /= 2;
                return;
            }
            Actor.orbitSlot = slot;
        }
        else {
            if (Actor.orbitSlot != -1) {
                Actor.orbitX = Game.player.posX + Actor.orbitOffsets[Actor.orbitSlot * 2] * Actor.orbitRadius;
                Actor.orbitY = Game.player.posY + Actor.orbitOffsets[Actor.orbitSlot * 2 + 1] * Actor.orbitRadius;
            }
            final int approxMagnitude = approxMagnitude(Actor.orbitX - this.posX, Actor.orbitY - this.posY);
            final int approxMagnitude2 = approxMagnitude(Game.player.posX - this.posX, Game.player.posY - this.posY);
            // Walking ends on arrival within 32 units, or once chainWidth reaches 4000.
            if (approxMagnitude > MathUtil.toFixed(32) && this.chainWidth < 4000) {
                this.moveTo2(Actor.orbitX, Actor.orbitY);
                return;
            }
            this.chainWidth = 0;
            Actor.orbitRadius = Actor.baseRadius;
            // At closeRange or further the attack is action 50; nearer, it is action 49.
            if (Actor.closeRange <= approxMagnitude2) {
                this.setAction((byte)50, Game.player);
                return;
            }
            this.setAction((byte)49, Game.player);
        }
    }
    
    private void waitAtTarget() {
        this.speed = 0;
        this.updateVelocity();
        this.faceToward(Game.player.posX, Game.player.posY);
        this.takeTurn(false);
        // Holds still facing the player until chainWidth reaches 1500, then drops the ring point
        // and switches to action 48.
        if (this.chainWidth < 1500) {
            return;
        }
        Actor.orbitX = -1;
        Actor.orbitY = -1;
        this.chainWidth = 0;
        this.setAction((byte)48, Game.player);
    }
    
    private void chaseTarget3() {
        this.speed = 0;
        this.updateVelocity();
        this.faceToward(Game.player.posX, Game.player.posY);
        setAnimFrame(this, 0, this.state[1], -1);
        if (this.chainWidth < 800) {
            return;
        }
        this.chainWidth = 0;
        // animTime is static, so all units share the limit of 3 shots per approach, and each shot
        // waits for chainWidth 800.
        if (Actor.animTime >= 3) {
            Actor.orbitX = -1;
            Actor.orbitY = -1;
            Actor.animTime = 0;
            this.chainWidth = 0;
            this.setAction((byte)48, Game.player);
            return;
        }
        // A player nearer than closeRange ends the firing and forces a new ring point.
        if (Actor.closeRange > approxMagnitude(Game.player.posX - this.posX, Game.player.posY - this.posY)) {
            Actor.orbitX = -1;
            Actor.orbitY = -1;
            Actor.animTime = 0;
            this.chainWidth = 0;
            this.setAction((byte)48, Game.player);
            return;
        }
        Game.fireAt(Game.player.posX - this.posX, Game.player.posY - this.posY, this);
        ++Actor.animTime;
    }
    
    static void initAnimations() {
        // These three sprites are created once and shared by every launcher that switches to them,
        // so their animation state is common.
        if (Actor.animA == null) {
            (Actor.animA = new Sprite(Game.frameSets[1], 0, 0)).setAnimation(1, -1);
        }
        if (Actor.animB == null) {
            (Actor.animB = new Sprite(Game.frameSets[1], 0, 0)).setAnimation(3, -1);
        }
        if (Actor.cachedAnimC == null) {
            (Actor.cachedAnimC = new Sprite(Game.frameSets[1], 0, 0)).setAnimation(2, -1);
        }
    }
    
    static void advanceClock() {
        Actor.clock += MathUtil.deltaTime;
    }
    
    private void resetLaunch() {
        this.idleTicks4 = 0;
    }
    
    private Actor spawnUnit() {
        Game.spawnParams[0] = 5;
        Game.spawnParams[11] = -1;
        Game.spawnParams[4] = this.kind - 29;
        Game.spawnParams[8] = (this.flags & 0x3);
        Game.spawnParams[5] = -1;
        if (this.sprite != null) {
            Game.spawnParams[5] = this.sprite.animation;
        }
        Game.spawnParams[6] = this.animFrame3;
        Game.spawnParams[7] = 0;
        final Actor obtain;
        (obtain = obtain(Game.spawnParams)).posX = this.posX;
        obtain.posY = this.posY;
        obtain.layer = this.layer;
        // The unit starts with blink period 300 and scanX 0, so its first updateTimer loads the
        // period.
        obtain.scanY = 300;
        obtain.scanX = 0;
        obtain.blinkPhase2 = 0;
        obtain.partner = this;
        this.partner = obtain;
        Game.spawnParams[11] = 0;
        return obtain;
    }
    
    private boolean tryLaunch(final Actor actor) {
        if (this.animId != 2 && this.animId != 5 && this.animId != 3 && this.animId != 4 && this.animId != 6 && this.animId != 7) {
            return false;
        }
        // Once launched, the unit acts as solid: actors in state 2 or 3 are pushed back by aimX2,
        // aimY2 and true is returned without new effects.
        if (this.idleTicks4 == 1) {
            if (actor.state[0] == 2 || actor.state[0] == 3) {
                actor.posX -= Actor.aimX2;
                actor.posY -= Actor.aimY2;
            }
            return true;
        }
        if (actor.state[0] != 2 && actor.state[0] != 3) {
            return false;
        }
        Game.spawnEffect(MathUtil.toFixed(Actor.contactX), MathUtil.toFixed(Actor.contactY), 16, 0, 0, -1);
        Game.emitDebris(MathUtil.toFixed(Actor.contactX), MathUtil.toFixed(Actor.contactY), 4);
        if (this.animId != 2 && this.animId != 5) {
            if (this.animId == 3) {
                Game.emitDebris(this.posX, this.posY, 1024);
                Game.emitDebris(this.posX, this.posY, 2048);
            }
            else if (this.animId == 4) {
                this.spawnUnit().faceActor(actor);
                this.sprite = Actor.animB;
            }
            else if (this.animId == 6) {
                Game.emitDebris(this.posX, this.posY, 2048);
                this.sprite = Actor.cachedAnimC;
            }
            else if (this.animId == 7) {
                this.spawnUnit().faceActor(actor);
                this.sprite = Actor.cachedAnimC;
            }
        }
        else {
            this.spawnUnit().faceActor(actor);
            this.sprite = Actor.animA;
        }
        this.idleTicks4 = 1;
        // flags are saved before 0x400 is set so that checkLaunchTimeout can restore them.
        this.savedFlags = this.flags;
        this.flags |= 0x400;
        this.launchStart = Actor.clock;
        return true;
    }
    
    private void checkLaunchTimeout() {
        if (this.animId != 2 && this.animId != 5 && this.animId != 3 && this.animId != 4 && this.animId != 6 && this.animId != 7) {
            return;
        }
        if (this.idleTicks4 != 1) {
            return;
        }
        // Resets only after 16000 clock units and while off screen. The int difference stays
        // correct across a clock overflow.
        if (Actor.clock - this.launchStart >= 16000 && !this.checkVisible()) {
            this.flags = this.savedFlags;
            this.idleTicks4 = 0;
            this.sprite = null;
        }
    }
    
    // blinks with a shrinking period and removes itself when the period runs out
    private void updateTimer() {
        if (this.animId != -1) {
            return;
        }
        if (this.blinkPhase2 == 0 && this.scanY > 0) {
            insertIntoDrawOrder(this);
        }
        if (this.scanX > 0) {
            this.scanX -= MathUtil.deltaTime;
            if (this.scanX <= 0) {
                if (this.blinkPhase2 == 0) {
                    // Only leaving the drawn phase halves the period, so from 300 the phases last
                    // 300, 150, 150, 75, 75, 37, 37 and so on down to 1, 1. The next halving gives
                    // 0 and ends the unit below.
                    this.scanY /= 2;
                }
                this.blinkPhase2 ^= 1;
                this.scanX = this.scanY;
            }
        }
        else {
            this.scanX = this.scanY;
        }
        if (this.scanY <= 0) {
            // partner is set by spawnUnit; the launcher's link back to this unit is cleared before
            // release2.
            this.partner.partner = null;
            this.release2();
        }
    }
    
    private boolean isLaunching() {
        return this.idleTicks4 == 1 && this.animId == 3;
    }
}
