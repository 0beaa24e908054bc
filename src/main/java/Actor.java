import javax.microedition.lcdui.Image;

final class Actor {
    /**
     * 34, 96 and 3 match the per-variant strides setAnimFrame uses for groups 0, 1 and 4.
     */
    public static final int[] ANIM_GROUP_SIZES = {34, 96, 0, 0, 3};
    public int animFrame = 0;
    int animDir = 0;
    int velX = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    public Actor linkedActor;
    public static Actor[] allUnits;
    public int health;
    static int[] rectBuf = new int[4];
    /**
     * Holds up to 9 cell indices for the 3 by 3 block; -1 marks an empty slot.
     */
    static int[] cellIndex = new int[9];
    Actor nextActor;
    Actor guardUnit;
    Actor nextNode;
    Actor linkedA;
    Actor lastNode;
    static Actor firstActor;
    static Actor activeHead;
    static Actor current = null;
    static boolean paused = false;
    public int posX;
    public int posY;
    public int layer;
    public int animId;
    int[] bounds;
    int[] altSlots;
    public int kind;
    public int animFrame3;
    public Sprite sprite;
    public Actor ownerActor;
    public int count;
    public short typeId;
    public int actionPhase;
    public int[] cornerX;
    public int[] cornerY;
    public int[] cornerHeights;
    public int[] heights;
    public int velY;
    public int offsetX;
    public int offsetY;
    public int axis;
    public int baseY2;
    public int attackKind;
    public static int selectedIndex = -1;
    public int comboCount;
    public int actionState;
    public int pending;
    static int visibleCount;
    static int baseCount;
    static int cellTotal;
    static int bufCount;
    static int bufCursor;
    static int[] scoreTable = new int[8];
    public int health2;
    int stunTimer;
    int[] slotValues = new int[4];
    public static int fixedFlags = 1342177280;
    public static short[] stepTable;
    public static short[] lookupTable2;
    public int targetX;
    public int targetY;
    public static final int[] workVector = new int[3];
    public static final int[] auxVector = new int[3];
    public static int spawnCounter = 0;
    public static int killCounter = 0;
    public static int[] originVector = new int[3];
    public static int[] directionVector = new int[3];
    public int linkedIndex = -1;
    public int pathIndex = -1;
    public static int globalState = 0;
    public static final int[] clipRect = new int[4];
    public static final int[] boundsRect = new int[4];
    public Actor followTarget;
    byte[] colorBytes = new byte[3];
    static final int[] tempRect = new int[4];
    public static int walkSpeed = MathUtil.fixed(26);
    public static int runSpeed = MathUtil.fixed(22);
    public int pathStep;
    public boolean isMarked = false;
    public static Actor selectedActor = null;
    public static Actor hoveredActor = null;
    public static int selectionTimer = 0;
    public static boolean selectionLocked = false;
    static int[] startPoint = new int[3];
    static int[] endPoint = new int[3];
    static int[] midPoint = new int[3];
    static int[] deltaPoint = new int[3];
    static int[] resultPoint = new int[3];
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorVisible = false;
    public static boolean cursorMoved = false;
    static Actor lastSpawned = null;
    static int spawnTimer;
    static int animTime;
    static Actor focusActor;
    public static short[][] pathTable;
    public static short[][] waypointTable;
    int lives = 3;
    int hitCount = 0;
    static boolean dirtyFlag;
    boolean isHit = false;
    int hitTimer = 0;
    boolean facingLeft;
    boolean onGround;
    int lastRowIndex;
    int lastColIndex;
    boolean wasDrawn;
    public int score;
    public boolean isActive;
    boolean isDying;
    int deathTimer;
    public boolean isStunned;
    public int stunTime;
    public boolean isSmall = false;
    public int carriedIndex = -1;
    public int anchorX;
    public int anchorY;
    public boolean isCarrying;
    public int carryTime;
    public int ownerIndex = -1;
    int spawnX;
    int spawnY;
    boolean hasSpawned = false;
    int spawnDelay = 0;
    int respawnTimer;
    public boolean isSelected = false;
    public int selectTime = 0;
    public int destX;
    public int destY;
    int moveStepX = 0;
    int moveStepY = 0;
    int prevX;
    int prevY;
    static final int[] DIRECTION_TABLE = {0, -1, 1, 2, 0, 1, -1, 2, 1, -1, 0, 2, -1, 1, 0, 2};
    public int turnCounter;
    static Sprite sharedSprite = new Sprite();
    public int frameTimer;
    boolean isFlashing = false;
    int flashTimer;
    int flashColor;
    int shakeX;
    int shakeY;
    public int jumpHeight;
    public int jumpSpeed;
    public boolean isJumping;
    public int jumpTimer;
    public static boolean effectsEnabled;
    public static boolean hudVisible;
    int meleeRange;
    int meleeDamage;
    int rangedRange;
    int rangedDamage;
    int attackCooldown;
    int attackTimer;
    int defense;
    int armor;
    int regenRate;
    int regenTimer;
    int weaponIndex = -1;
    static int weaponCount;
    static short[] weaponTable;
    static int ammoCount;
    static boolean ammoLow;
    public static int actionMode = 0;
    public int statStrength;
    public int statAgility;
    public int statStamina;
    public int statLuck;
    public int statLevel;
    public int statExperience;
    public static int highlightIndex = -1;
    public static int highlightTimer;
    public int markerX;
    public int markerY;
    public static boolean markerShown = false;
    public int markerTime;
    public static boolean tutorialShown = false;
    int tutorialStep = 0;
    public long[] timestamps = new long[24];
    int timestampCount;
    public static int pendingSound = -1;
    public static int pendingMusic = -1;
    static boolean soundPending = false;
    public static int soundVolume;
    public static final int[] STATUS_COLORS = {16711680, 16776960, 65280};
    private static Sprite[] spritePool = new Sprite[32];
    private static int spritePoolSize;
    static int[] pixelBuffer = new int[9216];
    boolean blocked3;
    int[] neighborCells = new int[8];
    int moveTargetX;
    int moveTargetY;
    int moveTimer;
    int moveState;
    public int orbitRadius;
    public int orbitAngle;
    public int orbitSpeed;
    int pathX;
    int pathY;
    int pathTimer;
    int pathDir;
    int wanderX;
    int wanderY;
    int wanderTimer;
    int wanderDir;
    int wanderRange = 8;
    static boolean debugPaths = false;
    int scanX;
    int scanY;
    int scanRadius;
    int scanTimer;
    int alertLevel;
    int alertTimer;
    int searchX;
    int searchY;
    int searchTimer;
    int chaseTimer;
    int fleeTimer;
    int idleTimer;
    int patrolIndex;
    int patrolTimer;
    int patrolDir;
    public static int bottomLimit = 342;
    public int limitLeft;
    public int limitRight;
    public static int farLimit = 400;
    public int limitState = 0;
    static boolean limitsEnabled;
    static int alertTick;
    int pushX;
    int pushY;
    Actor pushSource;
    Actor pushTarget;
    int pushTimer;
    int pushForce;
    int pushDir;
    int knockX;
    int knockY;
    static Actor lastHitActor;
    int hitX;
    int hitY;
    int hitDir;
    int hitPower;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    int ropeLength = 0;
    int ropeState = 0;
    static final int RANGE_FAR = MathUtil.fixed(420);
    static int rangeLong = MathUtil.fixed(380);
    static int rangeMedium = MathUtil.fixed(340);
    static int rangeShort = MathUtil.fixed(180);
    static int rangeMelee = MathUtil.fixed(40);
    static final int RANGE_CLOSE = MathUtil.fixed(80);
    static final int RANGE_NEAR = MathUtil.fixed(100);
    public byte teamId;
    public byte squadId;
    public boolean isLeader;
    public static int maxSquadSize = 3;
    public static int squadCount;
    public static byte[] squadSlots = new byte[6];
    public static int reserveCount;
    public static byte[] reserveSlots = new byte[6];
    public static int reserveCursor;
    public int rank;
    public boolean isPromoted;
    static final int AIM_RANGE = MathUtil.fixed(128);
    static final int AIM_TOLERANCE = MathUtil.fixed(20);
    static final int AIM_SPREAD = MathUtil.fixed(60);
    static int aimTimer;
    Actor aimTarget;
    static int aimLock;
    int launchX;
    int launchY;
    int launchAngle;
    int launchPower;
    int launchTimer;
    public static final int LAUNCH_GRAVITY = MathUtil.fixed(4);
    public static final int LAUNCH_DRAG = MathUtil.fixed(1) / 2;
    public static final int LAUNCH_BOUNCE = MathUtil.fixed(2);
    public static final int LAUNCH_FRICTION = MathUtil.fixed(1) / 3;
    public int flightX;
    public int flightY;
    public int flightVelX;
    public int flightVelY;
    public static int launchCount;
    public static int landCount;
    public static int bestDistance;
    public static int lastDistance;
    public static int totalDistance;
    public static int flightTime;
    public static int maxHeight;
    public int flightHeight;
    int bounceX;
    int bounceY;
    int bounceTimer;
    int bounceDir;
    int rollTimer;
    int rollSpeed;
    int rollDir;
    public int[] trailX;
    public int[] trailY;
    public int[] trailTime;
    static int trailCount = 0;
    static int trailCursor = 0;
    public boolean hasLanded = false;
    public boolean hasBounced = false;
    public boolean hasRolled = false;
    public int landX = 0;
    public int landY = 0;
    public static int impactX;
    public static int impactY;
    int impactTimer;
    int impactPower;
    public static int impactCount;
    public static int[] impactList = new int[16];
    static int debrisCount;
    static int debrisCursor;
    static int debrisTimer;
    static int debrisSeed;
    static int[] debrisList = new int[16];
    int dustTimer;
    int dustDir;
    boolean isDusty;
    int dustCount;
    static int[] lastTouch = {0, 0};
    static int[] touchRect = new int[4];
    static int[] touchHistory = new int[128];
    public static Image[] overlayImages = new Image[3];
    public static int overlayIndex;
    public static int[][] overlayFrames;
    public int overlayTimer;
    public int bounceCount;
    public int glowLevel;
    public int glowTimer;
    public int glowColor;
    public Actor glowSource;
    public static int shockX;
    public static int shockY;
    public static int shockTimer;
    static final int SHOCK_RADIUS = MathUtil.fixed(50);
    static final int SHOCK_MAX = MathUtil.fixed(99);
    static int shockCount = 0;
    static int shockRadius = SHOCK_RADIUS;
    static int shockSourceIndex = -1;
    static int shockTargetIndex = -1;
    static int shockLinkIndex = -1;
    static int shockState;
    static Sprite shockSprite;
    static Sprite dustSprite;
    static Sprite trailSprite;
    int linkTimer;
    Actor linkedPartner;
    int linkX;
    int linkY;
    int linkDir;
    int linkLength;
    int linkState;
    public static byte[] levelData;
    static final short[][] UNIT_STATS = {{1800, 8000, 600, 10, 0, 2048, 1800, 50, 3},
            {1800, 8000, 600, 10, 0, 2048, 1400, 75, 2}, {1700, 8000, 800, 10, 0, 2048, 1200, 75, 2},
            {1700, 7500, 500, 10, 0, 2048, 3800, 35, 4}, {1400, 7900, 700, 10, 0, 2048, 1000, 95, 2},
            {1400, 7900, 700, 10, 0, 2048, 1000, 95, 2}, {1600, 8000, 550, 10, 0, 2048, 1400, 60, 3},
            {1900, 8200, 800, 10, 0, 2048, 3800, 35, 5}, {1500, 7800, 1250, 10, -1, 2048, 200, 85, 1},
            {2200, 8000, 2000, 10, 0, 2048, 400, 85, 1}, {1300, 7900, 650, 10, 0, 2048, 1000, 80, 4},
            {1000, 7000, 150, 10, 0, 2048, 3400, 50, 2}};
    public static byte[] unitFlags;
    public static int[] unitCosts;
    public static int[] unitLimits = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};
    static byte[] unitTypes;
    public static byte[] unitLevels;
    public static byte[] unitSkins;

    /**
     * Used when none of flags 0x80000000, 0x20000000 or 0x20000 is set; then animCode picks a
     * sheet group and a frame index.
     */
    public static void setAnimFrame(final Actor li, final int animCode, byte variant, final int ticks) {
        // Small actors use a quarter of the variant, so 7 becomes 1.
        if (li.isSmall) {
            variant /= 4;
        }
        if ((li.flags & 0x80000000) != Integer.MIN_VALUE && (li.flags & 0x20000000) != 536870912
                && (li.flags & 0x20000) != 131072) {
            int tmpX = 0;
            int tmpY = 0;
            int code = animCode;
            // With state[0] at 4, code 0 becomes 168, which lands in group 4 at index 2 + variant
            // * 3.
            if (li.state[0] == 4 && (code == 0 || code == 0)) {
                code = 168;
            }
            // map the animation code onto one of five sprite sheet groups
            int group;
            int index;
            // Group 1, code 40 at variant 2, gives index 6 + 2 * 96 = 198. Group 2 ignores the
            // variant.
            if (code < 34) {
                group = 0;
                index = code + variant * 34;
            } else if (code < 130) {
                group = 1;
                index = code - 34 + variant * 96;
            } else if (code < 165) {
                group = 2;
                index = code - 130;
            } else if (code < 166) {
                group = 3;
                index = code - 165 + variant;
            } else {
                group = 4;
                index = code - 166 + variant * 3;
            }
            // The sheet is swapped only when the group changes; group 2 keeps its sheet's start
            // frame.
            if (li.kind != 14 + group) {
                li.kind = 14 + group;
                li.sprite.setSheet(Game.spriteSheets[14 + group]);
                if (group != 2) {
                    li.sprite.setStart(0);
                }
            }
            li.sprite.setFrameAt(index, ticks);
            return;
        }
        // With any of the three flags set, the action sheets 19 to 21 are used.
        setActionAnim(li, animCode, variant, ticks);
    }

    /**
     * Turns the current frame back into an animCode. It matches setAnimFrame only while state[1]
     * holds the variant last used.
     */
    public static int getAnimFrame(final Actor li) {
        if ((li.flags & 0x80000000) != Integer.MIN_VALUE && (li.flags & 0x20000000) != 536870912
                && (li.flags & 0x20000) != 131072) {
            final int rel = li.kind - 14;
            final int v = li.sprite.frameX;
            int scale = li.state[1];
            if (li.isSmall) {
                scale = li.state[1] / 4;
            }
            int base;
            switch (rel) {
                case 0:
                    base = v - scale * 34;
                    return base;
                case 1:
                    base = v - scale * 96;
                    base += 34;
                    return base;
                case 2:
                    base = v + 130;
                    return base;
                case 3:
                    base = v + 165;
                    return base;
                case 4:
                    base = v + 166 - scale * 3;
                    return base;
                // Kinds outside 14 to 18 give -1.
                default:
                    return -1;
            }
        }
        return getActionCode(li);
    }

    /**
     * Action frames come in blocks of 5 per variant, or 3 when flag 0x20000000 or 0x20000 is set.
     */
    private static void setActionAnim(final Actor li, final int animCode, final byte variant, final int ticks) {
        int actionOffset = 0;
        if (li.kind != 19 && li.kind != 20 && li.kind != 21) {
            li.kind = 19;
            li.sprite.setSheet(Game.spriteSheets[19]);
            li.sprite.setStart(0);
        }
        switch (animCode) {
            case 0:
                actionOffset = 0;
                break;
            case 28:
            case 33:
                // Offsets 3 and 4 exist only in the 5-frame layout; the 3-frame layout maps these
                // codes to 0.
                if ((li.flags & 0x20000000) != 536870912 && (li.flags & 0x20000) != 131072) {
                    actionOffset = 3;
                    break;
                }
                actionOffset = 0;
                break;
            case 29:
                if ((li.flags & 0x20000000) != 536870912 && (li.flags & 0x20000) != 131072) {
                    actionOffset = 4;
                    break;
                }
                actionOffset = 0;
                break;
            case 166:
                actionOffset = 1;
                break;
            case 167:
                actionOffset = 2;
                break;
            // Unlisted codes use offset 0.
            default:
                break;
        }
        if ((li.flags & 0x20000000) != 536870912 && (li.flags & 0x20000) != 131072) {
            li.sprite.setFrameAt(5 * variant + actionOffset, ticks);
            return;
        }
        li.sprite.setFrameAt(3 * variant + actionOffset, ticks);
    }

    private static int getActionCode(final Actor li) {
        int index = li.sprite.frameX;
        // A zero state[1] skips the division, avoiding a divide by zero.
        if (li.state[1] != 0) {
            index /= li.state[1] * 5;
        }
        // Offsets 0 to 4 map back to codes 0, 166, 167, 28 and 29; anything else gives -1.
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 166;
            case 2:
                return 167;
            case 3:
                return 28;
            case 4:
                return 29;
            default:
                return -1;
        }
    }

    /**
     * Releases every actor but the player and the partner, then drops all lists and resets the
     * random generator.
     */
    static void updateAll() {
        clearSelections();
        for (Actor actor = firstActor; actor != null; actor = actor.nextActor) {
            if (actor != Game.player && actor != Game.partnerUnit) {
                actor.release2();
            }
        }
        // unlinkAll must run while current still heads its chain.
        unlinkAll();
        current = null;
        allUnits = null;
        firstActor = null;
        activeHead = null;
        MathUtil.resetRandom();
    }

    static void clearAll() {
        clearSelections();
        for (Actor actor = firstActor; actor != null; actor = actor.nextActor) {
            actor.release2();
        }
        current = null;
        allUnits = null;
        firstActor = null;
        activeHead = null;
    }

    /**
     * Pushes actor on the front of the main list; guardUnit is the back link. An actor with either
     * link set is left alone.
     */
    static void addActor(final Actor actor) {
        if (actor.guardUnit == null && actor.nextActor == null) {
            actor.nextActor = firstActor;
            if (firstActor != null) {
                firstActor.guardUnit = actor;
            }
            firstActor = actor;
        }
    }

    /**
     * Fills rectBuf with the actor's screen rectangle and counts it in visibleCount when it is on
     * screen.
     */
    private boolean checkVisible() {
        final int screenX = MathUtil.wholePart(posX) - TileMap.tileOriginX(0);
        final int screenY = MathUtil.wholePart(posY) - TileMap.tileOriginY(0);
        if (sprite == null) {
            // Kinds 46 and 31 without a sprite never count as visible.
            if (kind == 46 || kind == 31) {
                return false;
            }
            // A missing sheet or a zero-size frame is treated as off screen, so drawFrame is not
            // reached.
            if (Game.spriteSheets[kind] == null || Game.spriteSheets[kind].frameSize(animFrame3) == 0) {
                return false;
            }
            Game.spriteSheets[kind].drawFrame(rectBuf, animFrame3, screenX, screenY, flags);
        } else {
            int frameX = sprite.frameX;
            int frameY = sprite.frameY;
            // A frame of -1 is measured as frame 0.
            if (frameX == -1) {
                frameX = 0;
            }
            if (frameY == -1) {
                frameY = 0;
            }
            sprite.currentFrame.drawInto(rectBuf, frameX, frameY, screenX, screenY, 0);
        }
        // Needs a positive height and overlap with the 240 by 320 area widened by 32 on every
        // side.
        if (rectBuf[1] < rectBuf[3] && MathUtil.rectOverlaps(rectBuf[0], rectBuf[1], rectBuf[2], rectBuf[3], -32, -32, 272, 352)) {
            ++visibleCount;
            return true;
        }
        return false;
    }

    /**
     * Keeps the list ordered by ascending posY, with ties after existing nodes. Returns true when
     * node becomes the first node, including when head is null; the caller must then store node as
     * the head.
     */
    private static boolean insertSorted(final Actor head, final Actor node) {
        node.nextActor = null;
        node.guardUnit = null;
        for (Actor cur = head; cur != null; cur = cur.nextActor) {
            if (node.posY < cur.posY) {
                boolean insertedFirst = false;
                node.guardUnit = cur.guardUnit;
                if (node.guardUnit != null) {
                    node.guardUnit.nextActor = node;
                } else {
                    insertedFirst = true;
                }
                node.nextActor = cur;
                cur.guardUnit = node;
                return insertedFirst;
            }
            node.guardUnit = cur;
        }
        if (node.guardUnit != null) {
            node.guardUnit.nextActor = node;
            return false;
        }
        return true;
    }

    private static void insertIntoDrawOrder(final Actor actor) {
        // Links are cleared first so an invisible actor leaves with none. linkedA is the previous
        // node, lastNode the next, and activeHead the first.
        actor.lastNode = null;
        actor.linkedA = null;
        if (!actor.checkVisible()) {
            return;
        }
        // Draw-list rule: actor is linked just before the first other that passes the test below,
        // otherwise at the tail. It never goes before a layer -129 node unless it is -129 itself,
        // or before a node more than one layer below it. It never goes before a state-7 node
        // within one layer unless it is state 7 too. When actor is the player and actionMode is 1,
        // it never goes before a state 2 or 3 node. Past those, it goes first when it is state 2
        // or 3 meeting the player in mode 1, when it is not blocked3 but other is, when its
        // bounceCount is 0 and other's is not, or when it has flag 0x400 and other lacks it. With
        // equal 0x400 bits, it goes first when its layer is more than 2 lower or its posY is
        // smaller.
        for (Actor other = activeHead; other != null; other = other.lastNode) {
            if (other == actor) {
                return;
            }
            // actor goes in front of other when it is placed before it in the draw order
            if ((other.state[0] != 2 && other.state[0] != 3 || actor != Game.player || actionMode != 1)
                    && (other.layer != -129 || actor.layer == -129) && actor.layer - other.layer <= 1
                    && (MathUtil.absInt(actor.layer - other.layer) >= 2 || other.state[0] != 7 || actor.state[0] == 7) && ((actor.state[0] == 2
                    || actor.state[0] == 3) && other == Game.player && actionMode == 1 || !actor.blocked3 && other.blocked3
                    || actor.bounceCount == 0 && other.bounceCount > 0 || (actor.flags & 0x400) > (other.flags & 0x400)
                    || (actor.flags & 0x400) == (other.flags & 0x400) && actor.layer + 2 < other.layer
                    || (actor.flags & 0x400) == (other.flags & 0x400) && actor.posY < other.posY)) {
                // actor takes over other's previous link and becomes the head when other was
                // first.
                actor.linkedA = other.linkedA;
                if (actor.linkedA != null) {
                    actor.linkedA.lastNode = actor;
                } else {
                    activeHead = actor;
                }
                actor.lastNode = other;
                other.linkedA = actor;
                return;
            }
            // After a full walk with no match, linkedA holds the tail.
            actor.linkedA = other;
        }
        // Append after the tail, or become the only node when the list was empty.
        if (actor.linkedA != null) {
            actor.linkedA.lastNode = actor;
            return;
        }
        activeHead = actor;
    }

    /**
     * Fills cellIndex with up to 9 cells from the 3 by 3 block around the player's cell. Found
     * cells are packed from the front and the rest stay -1.
     */
    public static void collectCells() {
        for (int k = 0; k < cellIndex.length; k++) {
            cellIndex[k] = -1;
        }
        int cell;
        // colOf and rowOf give pixel positions, so one tile step back gives the block's top-left
        // cell.
        int startCol = TileMap.colOf(cell = TileMap.indexOf(Game.player.posX, Game.player.posY)) - TileMap.tileW;
        int startRow = TileMap.rowOf(cell) - TileMap.tileH;
        int col = startCol;
        int row = startRow;
        int mapW = TileMap.cols * TileMap.tileW;
        int mapH = TileMap.rows * TileMap.tileH;
        int found = 0;
        for (int r = 0; r < 3; r++) {
            if (row >= 0 && row < mapH) {
                for (int c = 0; c < 3; c++) {
                    if (col < 0 || col >= mapW) {
                        col += TileMap.tileW;
                    } else {
                        // A cell is kept only when it overlaps the window from 240 before to 480
                        // past tileOriginX(0), and from 320 before to 640 past tileOriginY(0).
                        if (MathUtil.rectOverlaps(col, row, col + TileMap.tileW, row + TileMap.tileH,
                                TileMap.tileOriginX(0) - 240, TileMap.tileOriginY(0) - 320,
                                TileMap.tileOriginX(0) + 480, TileMap.tileOriginY(0) + 640)) {
                            // indexOf takes fixed-point coordinates, so the pixel position is
                            // converted back.
                            cellIndex[found++] = TileMap.indexOf(MathUtil.fixed(col), MathUtil.fixed(row));
                        }
                        col += TileMap.tileW;
                    }
                }
                col = startCol;
                row += TileMap.tileH;
            } else {
                row += TileMap.tileH;
            }
        }
    }

    /**
     * Stores the cells under the four corners of a w by h box centred on cx, cy in cellIndex 0 to
     * 3. When allUnits is null, cellIndex keeps its previous values.
     */
    public static void collectCellsInRect(final int cx, final int cy, final int w, final int h) {
        if (allUnits == null) {
            return;
        }
        final int left = cx - w / 2;
        final int top = cy - h / 2;
        cellIndex[0] = TileMap.indexOf(MathUtil.fixed(left), MathUtil.fixed(top));
        // The -1 keeps the far edge inside the box. At cx = cy = 100 and w = h = 20, the corners
        // are 90 and 109.
        cellIndex[1] = TileMap.indexOf(MathUtil.fixed(left + w - 1), MathUtil.fixed(top));
        cellIndex[2] = TileMap.indexOf(MathUtil.fixed(left), MathUtil.fixed(top + h - 1));
        cellIndex[3] = TileMap.indexOf(MathUtil.fixed(left + w - 1), MathUtil.fixed(top + h - 1));
        // Repeated and out-of-range cells become -1, so a box inside one cell leaves only slot 0.
        for (int slot = 0; slot < 3; slot++) {
            if (cellIndex[slot] >= allUnits.length) {
                cellIndex[slot] = -1;
            } else {
                for (int other = slot + 1; other < 4; other++) {
                    if (cellIndex[other] >= 0 && cellIndex[other] < TileMap.cellCount) {
                        if (cellIndex[slot] == cellIndex[other]) {
                            cellIndex[other] = -1;
                        }
                    } else {
                        cellIndex[other] = -1;
                    }
                }
            }
        }
    }

    /**
     * Removes each node of the current chain from the main list. Nodes with neither link are
     * skipped.
     */
    static void unlinkAll() {
        for (Actor node = current; node != null; node = node.nextNode) {
            if (node.guardUnit != null || node.nextActor != null) {
                if (node.guardUnit != null) {
                    node.guardUnit.nextActor = node.nextActor;
                } else {
                    firstActor = node.nextActor;
                }
                if (node.nextActor != null) {
                    node.nextActor.guardUnit = node.guardUnit;
                }
                node.nextActor = null;
                node.guardUnit = null;
            }
        }
    }

    static void updateActors(final int filter) throws Exception {
        // Actors chained from current through nextNode are cut out of the main list first, so this
        // frame's tick and draw passes over firstActor skip them.
        unlinkAll();
        animTime += MathUtil.frameTicks;
        updateAlert();
        Game.frameDelta = MathUtil.frameTicks;
        Actor actor = firstActor;
        activeHead = null;
        while (actor != null) {
            // The successor is read before tick3 runs, so the walk uses actor's link as it stood
            // before actor updated.
            Actor next = actor.nextActor;
            // stats[0] of -1 keeps an actor out of both the tick and the draw pass.
            if (actor.stats[0] == -1) {
                actor = next;
                continue;
            }
            // A negative filter ticks every actor; otherwise only actors whose state[0] equals it.
            if (filter < 0 || actor.state[0] == filter) {
                actor.tick3();
            }
            actor = next;
        }
        for (Actor actorB = firstActor; actorB != null; actorB = actorB.nextActor) {
            // While paused, only actors in the player's cell are drawn; a state-5 actor with
            // animId -1 is never drawn.
            if (actorB.stats[0] != -1 && (!Game.isPaused() || TileMap.indexOf(Game.player.posX, Game.player.posY) == TileMap.indexOf(actorB.posX, actorB.posY))
                    && (actorB.state[0] != 5 || actorB.animId != -1)) {
                insertIntoDrawOrder(actorB);
            }
        }
        collectCells();
        if (allUnits != null) {
            for (int slot = 0; slot < cellIndex.length; ++slot) {
                // While paused, only the cell holding the player is drawn; slots at -1 or past
                // allUnits are skipped.
                if (cellIndex[slot] != -1 && cellIndex[slot] < allUnits.length && (!Game.isPaused() || TileMap.indexOf(Game.player.posX, Game.player.posY) == cellIndex[slot])) {
                    Actor cur;
                    for (cur = allUnits[cellIndex[slot]]; cur != null; cur = cur.nextActor) {
                        // A unit with flag 0x100 and a negative layer is neither drawn nor
                        // advanced here.
                        if ((cur.flags & 0x100) == 256 && cur.layer < 0) {
                            continue;
                        }
                        insertIntoDrawOrder(cur);
                        bufCursor++;
                        // Only units that got a draw-list neighbour advance their animation.
                        if ((cur.linkedA != null || cur.lastNode != null) && cur.sprite != null) {
                            cur.sprite.advance(MathUtil.frameTicks);
                        }
                        cur.checkLaunchTimeout();
                    }
                }
            }
        }
        // Spawning from shortLists is skipped while the focus entry reports state 2.
        if (Game.shortLists != null && (Game.focusIndex < 0 || Game.getState(Game.focusIndex) != 2)) {
            for (int slot = 0; slot < cellIndex.length; slot++) {
                short[] list;
                if (cellIndex[slot] == -1 || (list = Game.shortLists[cellIndex[slot]]) == null) {
                    continue;
                }
                // each entry holds 7 values: x, y, type, -, param, -, spawned flag
                for (int k = 0; k < list.length; k += 7) {
                    final int dist;
                    // Only entries within one tile width of the player, in whole pixels, that have
                    // not spawned are used; entries at 0,0 never spawn.
                    if ((dist = approxMagnitude(list[k + 0] - MathUtil.wholePart(Game.player.posX), list[k + 1] - MathUtil.wholePart(Game.player.posY))) < TileMap.tileW
                            && list[k + 6] == 0 && (list[k + 0] != 0 || list[k + 1] != 0)) {
                        final Actor spawned;
                        // An actor that would already be on screen is released at once and the
                        // entry keeps flag 0, so it is tried again on a later frame.
                        if ((spawned = Game.spawnActor(list[k + 0], list[k + 1], list[k + 2], 2, list[k + 4])).checkVisible()) {
                            spawned.release2();
                        } else {
                            spawned.lastRowIndex = cellIndex[slot];
                            spawned.lastColIndex = k;
                            // Flag 1 stops this entry spawning again; lastRowIndex and
                            // lastColIndex record the cell and the entry offset.
                            list[k + 6] = 1;
                        }
                    }
                }
            }
        }
        // visibleCount restarts from baseCount; checkVisible adds to it as actors pass the screen
        // test.
        bufCursor = 0;
        visibleCount = baseCount;
    }
}
