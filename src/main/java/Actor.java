import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game entity with a position, movement, collision boxes and sprite state.
 */
final class Actor {
    /**
     * 34, 96 and 3 match the per-variant strides setAnimFrame uses for groups 0, 1 and 4.
     */
    public static final int[] FACING_FRAME_STRIDES = {34, 96, 0, 0, 3};
    /** Current movement speed. */
    public int speed = 0;
    /**
     * Velocity components, derived from speed and heading each movement step.
     */
    int offsetX = 0;
    /** Y offset of the per-frame step. */
    int offsetY = 0;
    /** Bitfield of actor flags. */
    int flags = 0;
    /**
     * Per-actor state bytes. Among others:
     *   [0]  state-machine mode (6 after {@link #explodeIntoWreck()})
     *   [1]  facing direction 0-3
     *        (0-15, one of 16 directions, for actors that turn in 16 steps)
     *   [2]  script slot; -1 = none
     *   [3]  weapon slot (0-10)
     *   [4]  block index set by {@link #headToWaypoint(int, int)}
     *   [5]  table row set by {@link #headToWaypoint(int, int)}
     *   [6]  current action
     *   [7]  previous action
     *   [8]  carried item type, or -1 for none
     *   [17] speed stage
     */
    final byte[] state = new byte[19];
    /** Per-actor stats; [0] is the current health, [1] the maximum. */
    final short[] stats = new short[10];
    /**
     * Fixed-point movement heading.
     */
    int heading = 0;
    /** Current target. */
    public Actor target;
    public static Actor[] cellActorLists;
    public int paletteIndex;
    static int[] rectBuf = new int[4];
    /**
     * Holds up to 9 cell indices for the 3 by 3 block; -1 marks an empty slot.
     */
    static int[] cellIndex = new int[9];
    /** Next actor in the list this actor belongs to. */
    Actor nextActor;
    Actor prevActor;
    Actor nextFreeActor;
    Actor prevInDrawOrder;
    Actor nextInDrawOrder;
    /** Head of the global actor list. */
    static Actor firstActor;
    static Actor drawOrderHead;
    static Actor freeActorHead = null;
    static boolean debugDrawOrigin = false;
    /**
     * Fixed-point world position.
     */
    public int posX;
    /** Fixed-point Y position. */
    public int posY;
    /**
     * Height layer compared against the map cells.
     */
    public int layer;
    public int animId;
    int[] bounds;
    int[] coveredTileArea;
    /** Actor type; indexes Game.frames. */
    public int kind;
    /** Frame drawn from the sprite sheet when the actor has no sprite. */
    public int sheetFrame;
    // object references / data lists
    /** Sprite of this actor */
    public Sprite sprite;
    // second target (used in attack logic)
    public Actor target2;
    public int moveRetryDepth;
    public short typeId;
    public int boxPartCount;
    public int[] cornerX;
    public int[] cornerY;
    public int[] ownBoxWidths;
    public int[] ownBoxHeights;
    public int actionPhase;
    // heading x
    public int moveDirX;
    // heading y
    public int moveDirY;
    // misc
    public int slideTargetX;
    // indexes / counters / flags
    public int slideTargetY;
    public int releaseMark;
    public static int lastIndex = -1;
    public int placedRecordIndex;
    public int savedAlertLevel;
    public int cooldown3;
    static int visibleCount;
    static int baseCount;
    static int allocatedActorCount;
    static int bufCount;
    static int cellActorsVisited;
    static int[] allocatedByType = new int[8];
    public int delayCounter;
    int bracketSize;
    // Shot damage dealt to this actor (takeTurn), kept apart from the static alertHitTotal, the
    // wanted level's hit count.
    int shotDamage;
    int[] fixedSpriteBounds = new int[4];
    public static int hitboxFillColor = 1342177280;
    /**
     * Holds pairs of x and y step parts indexed by facing*2. The facing runs 0 to 15 during a
     * push-back.
     */
    public static short[] stepTable;
    public static short[] lookupTable2;
    /** Position saved before a move, restored when the move is blocked. */
    public int homeX;
    /** Y position restored when the actor ends up blocked */
    public int homeY;
    // Collision boxes: left, top, width and height per box.
    public static final int[] boxLefts = new int[3];
    public static final int[] boxTops = new int[3];
    // number of collision boxes in use
    public static int boxCountInUse = 0;
    public static int combatPhase = 0;
    public static int[] boxWidths = new int[3];
    public static int[] boxH = new int[3];
    /**
     * Position at the start of the last movement step (-1 until set).
     */
    public int lastX = -1;
    public int lastY = -1;
    /**
     * Heading at the end of the last movement step.
     */
    public static int lastStepHeading = 0;
    public static final int[] otherBoxLefts = new int[4];
    public static final int[] otherBoxTops = new int[4];
    public Actor blockedBy;
    byte[] boxLayers = new byte[3];
    static final int[] cornerPushes = new int[4];
    /**
     * The base step lengths are stored in fixed point.
     */
    public static int baseStepX = MathUtil.toFixed(26);
    public static int baseStepY = MathUtil.toFixed(22);
    public int bodyFlags;
    public boolean aimingCursor = false;
    public static Actor focusUnit = null;
    public static Actor cursor = null;
    public static int tickProgress = 0;
    public static boolean redrawPlayerLast = false;
    static int[] probeTiles = new int[3];
    static int[] probeTileFlags = new int[3];
    static int[] probeHeights = new int[3];
    static int[] probePointX = new int[3];
    static int[] probePointY = new int[3];
    public static int lastDx;
    public static int lastDy;
    public static boolean directShotAtTarget = false;
    public static boolean directShotAtFocus = false;
    static Actor playerUnit = null;
    static int brakeHeldTime;
    static int animTime;
    static Actor hoverActor;
    public static short[][] speedTable;
    public static short[][] accelTable;
    /**
     * Row of speedTable read for the speed thresholds in resolveCombat, so speedTable needs more
     * rows than the highest level used.
     */
    int level = 3;
    /**
     * Turn rate for the current step.
     */
    int turnRate = 0;
    static boolean accelKeyHeld;
    /**
     * Set when advanceStageDown brings the speed down to zero.
     */
    boolean brakeStopped = false;
    int hitTimer = 0;
    boolean blocked;
    boolean detouring;
    int spawnCell;
    int spawnEntryOffset;
    boolean clearPathResult;
    public int chaseThrottle;
    public boolean attackPending;
    boolean isDying;
    int detourTurnStep;
    public boolean tookQuestItem;
    /** Timer for action 16. */
    public int knockdownTimer;
    /** True while a push-back movement is running. */
    public boolean pushBackActive = false;
    /** Layer restored together with homeX and homeY */
    public int baseHeight = -1;
    /**
     * Outside actions 21, 22 and 45 each tick lowers this by MathUtil.frameTime; those three
     * actions raise it instead.
     */
    public int cooldown;
    /**
     * Counts the completed cycles of action 22; seven cycles end the action.
     */
    public int exchangeCycles;
    /**
     * Set when an action 22 cycle rolls over; the next positive cooldown tick runs
     * chooseRandomAction once.
     */
    public boolean idleActionDue;
    public int aggression;
    public int abilityId = -1;
    int jumpDriftRate;
    int jumpDriftSign;
    boolean jumping = false;
    int jumpStep = 0;
    int respawnTimer;
    public boolean aiActive = false;
    public int hitFlashTicks = 0;
    public int targetX;
    public int targetY;
    /**
     * The state machine passes its gate once this reaches 200.
     */
    int idleTicks = 0;
    int actionTimer = 0;
    /** Delay before the action runs; {@link #frameIndex} counts toward it. */
    int animFrame2;
    int frameIndex;
    // Turn order tried when picking a new exit: straight, then the sides, then back
    static final int[] DIRECTION_TABLE = {0, -1, 1, 2, 0, 1, -1, 2, 1, -1, 0, 2, -1, 1, 0, 2};
    /** Divisor by which the speed decays each step. */
    public int eatenCount;
    static Sprite sharedSprite = new Sprite();
    public int frameTimer;
    boolean isMoving = false;
    int ledgeAnimFrame;
    // layer reached by the current move, -1 while climbing
    int baseElevation;
    // interpolated position x
    int climbViewX;
    // interpolated position y
    int climbViewY;
    // move destination x
    public int anchorX;
    // move destination y
    public int anchorY;
    public boolean isAggro;
    public int climbHoldCount;
    public static boolean dropJumpPlanned;
    public static boolean gapJumpPlanned;
    /** Tile-centre X the current move starts from. */
    int arcStartX;
    /** Tile-centre Y the current move starts from. */
    int arcStartY;
    int arcMidX;
    int arcMidY;
    int arcLift;
    int arcTravelX;
    int arcTravelY;
    int arcEndHeight;
    int progress;
    int arcRate;
    /**
     * -1 means no drop delay is being counted. checkBlocked resets it to -1 after each drop it
     * lets through.
     */
    int blockCounter = -1;
    static int carExitState;
    static short[] markerPoints;
    static int markerCoordCount;
    static boolean drawAllMarkers;
    public static int actionMode = 0;
    /** Animation frame */
    public int animFrame;
    /** Animation direction */
    public int animDir;
    // 0=horizontal, 1=vertical
    public int axis;
    public int attachSide;
    public int attachKind;
    public int actionState;
    public static int previousActionMode = -1;
    public static int sameDirectionHoldTime;
    public int aggroTimer;
    public int focusAimTime;
    public static boolean atWallEnd = false;
    public int targetDistance;
    public static boolean wasDiagonalInput = false;
    int footprintWriteIndex = 0;
    // Footprint trail: groups of four entries (x, y, time stamp, frame).
    public long[] footprintTrail = new long[24];
    int lastFootprintCell;
    // -1 means shootInAimDirection uses the facing-based case.
    public static int aimDirectionCode = -1;
    // A aimPoseTicks of -1 means no countdown is running.
    public static int aimPoseTicks = -1;
    static boolean wasMoving = false;
    public static int pathLength;
    /** Ring colours by health: red, yellow, green. */
    public static final int[] barColors = {16711680, 16776960, 65280};
    /**
     * Pool of animated effect sprites.
     */
    private static Sprite[] spritePool = new Sprite[32];
    /**
     * Bit flags tracking which effects are active.
     */
    private static int spritePoolBusyMask;
    /**
     * 96 * 96 = 9216 entries, the off-screen buffer that drawVehicleShadow renders into.
     */
    static int[] pixelBuffer = new int[9216];
    boolean isAirborne;
    int[] hitboxQuadCorners = new int[8];
    int hitboxQuadOffsetX;
    int pathTarget;
    int boxMode;
    int moveState;
    // shake countdown
    public int shakeTicks;
    // shake amplitude (X)
    public int shakeAmpX;
    // shake amplitude (Y)
    public int shakeAmpY;
    // 0 = searching for a slope segment, 1 = following it
    int slopeMode;
    int boundLeft;
    int boundTop;
    int boundRight;
    int boundBottom;
    int slopeStartX;
    int slopeOffsetY;
    int slopeGradient;
    int dashCheckSteps = 8;
    static boolean debugPaths = false;
    int flightGroundY;
    int flightBaseHeight;
    int flightOriginX;
    int flightOriginY;
    int flightControlX;
    int flightControlY;
    int flightLift;
    int flightTravelX;
    int flightTravelY;
    int flightEndZ;
    int airHeight;
    int flightClock;
    int flightClockRate;
    int landingFacing;
    int flightMode;
    public static int maxSpeed = 342;
    public int spawnX;
    public int spawnY;
    public static int FAST_CHASE_SPEED = 400;
    public int bonus = 0;
    static boolean blinkPhase;
    static int blinkTimer;
    int waitCountdown;
    int retryDirection;
    /** Actor found by findClosestItem */
    Actor focusTarget;
    Actor ally;
    int pathTableIndex;
    int pathEntryOffset;
    int pathEntryX;
    int pathEntryY;
    int chainIndex;
    static Actor chainHead;
    int chainLen;
    int stateShotCount;
    /**
     * Hit counter for action 44, packed into bits 8 and up of the actOn code.
     */
    int stateHitTotal;
    int stateElapsed;
    static int lineErrorIncrease;
    static int lineErrorDecrease;
    static int lineMajorStep;
    static int lineMinorStep;
    static int linePos;
    static int lineError;
    static int lineStepsLeft;
    // distance to the nearest walker found
    static int bestDistance;
    int searchPointX = 0;
    int searchPointY = 0;
    static final int PURSUIT_RANGE = MathUtil.toFixed(420);
    static int CHASE_NEAR_RANGE = MathUtil.toFixed(380);
    static int SEARCH_RADIUS_MAX = MathUtil.toFixed(340);
    static int SEARCH_RADIUS_MIN = MathUtil.toFixed(180);
    static int searchSlackRange = MathUtil.toFixed(40);
    static final int RANGE_CLOSE = MathUtil.toFixed(80);
    static final int RANGE_NEAR = MathUtil.toFixed(100);
    /** AI state selecting the step run by updateMeleeCombo */
    public byte aiState;
    /** Current combo step */
    public byte comboStep;
    /** Set when an attack input arrives while the strike is shown */
    public boolean attackQueued;
    /** Stride between the entries of buffer */
    public static int frameStride = 3;
    /** Ticks since the alert level last changed */
    public static int alertQuietTime;
    /** Hit counts per alert phase */
    public static byte[] phaseHitCounts = new byte[6];
    /** Total of recorded hits */
    public static int alertHitTotal;
    /** Special hit counts per alert phase */
    public static byte[] phaseSpecialHitCounts = new byte[6];
    /** Total of recorded special hits */
    public static int alertSpecialHitTotal;
    public int scriptId;
    public boolean isPromoted;
    /** Range within which pickVehicleToEnter looks for a target */
    static final int sightRange = MathUtil.toFixed(128);
    static final int CHASE_FILL_RATE_SLOW = MathUtil.toFixed(20);
    static final int CHASE_FILL_RATE = MathUtil.toFixed(60);
    /** Gauge filled by fillEntryGauge */
    static int chaseAccum;
    /** Target picked by pickVehicleToEnter */
    Actor altTarget;
    static int controlTimer;
    int savedAngle;
    int lastTurn;
    /**
     * Drift components added to the velocity in the last movement step.
     */
    int driftX;
    int driftY;
    int controlState;
    public static final int BLAST_A_SHAKE_ALONG = MathUtil.toFixed(4);
    public static final int BLAST_A_SHAKE_ACROSS = MathUtil.toFixed(1) / 2;
    public static final int BLAST_B_SHAKE_ALONG = MathUtil.toFixed(2);
    public static final int BLAST_B_SHAKE_ACROSS = MathUtil.toFixed(1) / 3;
    /**
     * Ticks during which the trail is drawn in the highlight colour.
     */
    public int ghostTimer;
    public int momentum;
    public int controlDir;
    public int maxMomentum;
    /**
     * Bit mask that blocks decelerate (1), accelerate (2), advanceStageUp (4) and advanceStageDown (8).
     */
    public static int controlLockMask;
    /**
     * Ticks until controlLockMask is cleared.
     */
    public static int controlLockTime;
    /**
     * Pending turn direction and the direction it aims for.
     */
    public static int pendingTurnDir;
    public static int pendingTurnTarget;
    /**
     * Surface id under the actor at the last check (-1 until set).
     */
    public static int lastSurface;
    /**
     * Ticks during which steering is frozen.
     */
    public static int steerFreezeTime;
    /**
     * Steering input multiplier.
     */
    public static int steeringInput;
    /**
     * Trail colour.
     */
    public int trailColor;
    /**
     * Shake amplitudes, remaining and total duration, phase and current offsets.
     */
    int kickAmplitudeX;
    int kickAmplitudeY;
    int kickTimeLeft;
    int kickDuration;
    int kickPhase;
    int kickOffsetX;
    int kickOffsetY;
    /** Hit-box vertices as interleaved (x, y) pairs. */
    public int[] hitboxVertices;
    public int[] savedHitboxVertices;
    /** Hit-box edges as interleaved (dx, dy) pairs. */
    public int[] hitboxEdges;
    /** Lower end of the last projection range. */
    static int projectionMin = 0;
    /** Upper end of the last projection range. */
    static int projectionMax = 0;
    /** Set while a separation test finds an overlap. */
    public boolean colliding = false;
    public boolean blockedAhead = false;
    public boolean blockedByHero = false;
    public int contactTangentX = 0;
    public int contactTangentY = 0;
    /** Last separation push, X component. */
    public static int separationPushX;
    /** Last separation push, Y component. */
    public static int separationPushY;
    int tickStartX;
    int tickStartY;
    /** Number of entries stored in {@link #entries}. */
    public static int entryCount;
    /**
     * Holds contact records of four ints each, and bounceOffContacts reads the first two as map
     * coordinates. 16 ints hold four records.
     */
    public static int[] entries = new int[16];
    static int contactPushSumX;
    static int contactPushSumY;
    static int contactX;
    static int contactY;
    static int[] contactPoints = new int[16];
    int pendingShiftX;
    int pendingShiftY;
    boolean dying;
    int travelHeading;
    static int[] lastTouch = {0, 0};
    static int[] actionCooldowns = new int[4];
    /**
     * Scratch space for collideWithMapCells holding rectangles of four ints (x1, y1, x2, y2), 32 in all
     * including four border walls. A first int of -1 marks a free or merged slot.
     */
    static int[] pathRects = new int[128];
    public static Image[] overlayImages = new Image[3];
    public static int particleWriteIndex;
    // each particle: x, y, x speed, y speed, x offset, y offset, ground y
    public static int[][] dustParticles;
    public int lastParticleFrame;
    public int bounceCount;
    public int landingZoneSet;
    public int landingZoneIndex;
    public int glowColor;
    public Actor chained;
    public static int releaseAnchorX;
    public static int releaseAnchorY;
    public static int releaseAnchorDir;
    static final int ORBIT_BASE_RADIUS = MathUtil.toFixed(50);
    static final int ORBIT_CLOSE_RANGE = MathUtil.toFixed(99);
    static int orbitShotCount = 0;
    static int orbitRadius = ORBIT_BASE_RADIUS;
    static int orbitSlot = -1;
    /**
     * -1 means unset; action 47 resets both before action 48.
     */
    static int orbitPointX = -1;
    static int orbitPointY = -1;
    static int effectClock;
    static Sprite shockSprite;
    static Sprite dustSprite;
    static Sprite cachedAnimC;
    int breakState;
    Actor linkedPartner;
    int blinkCountdown;
    int blinkPeriod;
    int blinkHidden;
    int breakTime;
    int flagsBeforeBreak;
    /** Per combo step: strike delay, hit bonus and advance distance */
    public static byte[] comboSteps;
    static final short[][] levelTable = {{1800, 8000, 600, 10, 0, 2048, 1800, 50, 3},
            {1800, 8000, 600, 10, 0, 2048, 1400, 75, 2}, {1700, 8000, 800, 10, 0, 2048, 1200, 75, 2},
            {1700, 7500, 500, 10, 0, 2048, 3800, 35, 4}, {1400, 7900, 700, 10, 0, 2048, 1000, 95, 2},
            {1400, 7900, 700, 10, 0, 2048, 1000, 95, 2}, {1600, 8000, 550, 10, 0, 2048, 1400, 60, 3},
            {1900, 8200, 800, 10, 0, 2048, 3800, 35, 5}, {1500, 7800, 1250, 10, -1, 2048, 200, 85, 1},
            {2200, 8000, 2000, 10, 0, 2048, 400, 85, 1}, {1300, 7900, 650, 10, 0, 2048, 1000, 80, 4},
            {1000, 7000, 150, 10, 0, 2048, 3400, 50, 2}};
    /**
     * Surface transition table, indexed by currentSurface * 5 + lastSurface.
     */
    public static byte[] surfaceTransitions;
    /**
     * Trail colour per surface id.
     */
    public static int[] surfaceTrailColors;
    /**
     * Three tuning values per level: turn divisor, drift divisor, thrust cap.
     */
    public static int[] speedPresets = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};
    static byte[] orbitOffsets;
    /** Amount taken from alertHitTotal per phase when no hits were recorded */
    public static byte[] hitDecayByPhase;
    /** Amount taken from alertSpecialHitTotal per phase when no hits were recorded */
    public static byte[] specialHitDecayByPhase;

    /**
     * Used when none of flags 0x80000000, 0x20000000 or 0x20000 is set; then animCode picks a
     * sheet group and a frame index.
     */
    public static void setAnimFrame(final Actor actor, final int animCode, byte variant, final int ticks) {
        // Small actors use a quarter of the variant, so 7 becomes 1.
        if (actor.pushBackActive) {
            variant /= 4;
        }
        if ((actor.flags & 0x80000000) != 0x80000000 && (actor.flags & 0x20000000) != 0x20000000
                && (actor.flags & 0x20000) != 0x20000) {
            int tmpX = 0;
            int tmpY = 0;
            int code = animCode;
            // With state[0] at 4, code 0 becomes 168, which lands in group 4 at index 2 + variant
            // * 3.
            if (actor.state[0] == 4 && (code == 0 || code == 0)) {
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
            if (actor.kind != 14 + group) {
                actor.kind = 14 + group;
                actor.sprite.setSheet(Game.frames[14 + group]);
                if (group != 2) {
                    actor.sprite.setMirror(0);
                }
            }
            actor.sprite.setAnimation(index, ticks);
            return;
        }
        // With any of the three flags set, the action sheets 19 to 21 are used.
        setActionAnim(actor, animCode, variant, ticks);
    }

    /**
     * Turns the current frame back into an animCode. It matches setAnimFrame only while state[1]
     * holds the variant last used.
     */
    public static int getAnimFrame(final Actor actor) {
        if ((actor.flags & 0x80000000) != 0x80000000 && (actor.flags & 0x20000000) != 0x20000000
                && (actor.flags & 0x20000) != 0x20000) {
            final int sheetGroup = actor.kind - 14;
            final int animIndex = actor.sprite.animation;
            int facingVariant = actor.state[1];
            if (actor.pushBackActive) {
                facingVariant = actor.state[1] / 4;
            }
            int code;
            switch (sheetGroup) {
                case 0:
                    code = animIndex - facingVariant * 34;
                    return code;
                case 1:
                    code = animIndex - facingVariant * 96;
                    code += 34;
                    return code;
                case 2:
                    code = animIndex + 130;
                    return code;
                case 3:
                    code = animIndex + 165 - facingVariant;
                    return code;
                case 4:
                    code = animIndex + 166 - facingVariant * 3;
                    return code;
                // Kinds outside 14 to 18 give -1.
                default:
                    return -1;
            }
        }
        return getActionCode(actor);
    }

    /**
     * Action frames come in blocks of 5 per variant, or 3 when flag 0x20000000 or 0x20000 is set.
     */
    private static void setActionAnim(final Actor actor, final int animCode, final byte variant, final int ticks) {
        int actionOffset = 0;
        if (actor.kind != 19 && actor.kind != 20 && actor.kind != 21) {
            actor.kind = 19;
            actor.sprite.setSheet(Game.frames[19]);
            actor.sprite.setMirror(0);
        }
        switch (animCode) {
            case 0:
                actionOffset = 0;
                break;
            case 28:
            case 33:
                // Offsets 3 and 4 exist only in the 5-frame layout; the 3-frame layout maps these
                // codes to 0.
                if ((actor.flags & 0x20000000) != 0x20000000 && (actor.flags & 0x20000) != 0x20000) {
                    actionOffset = 3;
                    break;
                }
                actionOffset = 0;
                break;
            case 29:
                if ((actor.flags & 0x20000000) != 0x20000000 && (actor.flags & 0x20000) != 0x20000) {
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
        if ((actor.flags & 0x20000000) != 0x20000000 && (actor.flags & 0x20000) != 0x20000) {
            actor.sprite.setAnimation(5 * variant + actionOffset, ticks);
            return;
        }
        actor.sprite.setAnimation(3 * variant + actionOffset, ticks);
    }

    private static int getActionCode(final Actor actor) {
        int index = actor.sprite.animation;
        // The variant's block is taken off: 5 frames each, or 3 with flag 0x20000000 or 0x20000.
        if (actor.state[1] != 0) {
            index -= actor.state[1] * ((actor.flags & 0x20000000) != 0x20000000 && (actor.flags & 0x20000) != 0x20000 ? 5 : 3);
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
    static void releaseAllButPlayerAndPartner() {
        clearSelections();
        for (Actor actor = firstActor; actor != null; actor = actor.nextActor) {
            if (actor != Game.player && actor != Game.partnerUnit) {
                actor.returnToPool();
            }
        }
        // unlinkPooledActors must run while current still heads its chain.
        unlinkPooledActors();
        freeActorHead = null;
        cellActorLists = null;
        firstActor = null;
        drawOrderHead = null;
        MathUtil.collectGarbage();
    }

    static void clearAll() {
        clearSelections();
        for (Actor actor = firstActor; actor != null; actor = actor.nextActor) {
            actor.returnToPool();
        }
        freeActorHead = null;
        cellActorLists = null;
        firstActor = null;
        drawOrderHead = null;
    }

    /**
     * Pushes actor on the front of the main list; prevActor is the back link. An actor with either
     * link set is left alone.
     */
    static void addActor(final Actor actor) {
        if (actor.prevActor == null && actor.nextActor == null) {
            actor.nextActor = firstActor;
            if (firstActor != null) {
                firstActor.prevActor = actor;
            }
            firstActor = actor;
        }
    }

    /**
     * Fills rectBuf with the actor's screen rectangle and counts it in visibleCount when it is on
     * screen.
     */
    private boolean checkVisible() {
        final int screenX = MathUtil.fromFixed(posX) - TileMap.getScrollX(0);
        final int screenY = MathUtil.fromFixed(posY) - TileMap.getScrollY(0);
        if (sprite == null) {
            // Kinds 46 and 31 without a sprite never count as visible.
            if (kind == 46 || kind == 31) {
                return false;
            }
            // A missing sheet or a zero-size frame is treated as off screen, so getFrameBounds is not
            // reached.
            if (Game.frames[kind] == null || Game.frames[kind].frameSize(sheetFrame) == 0) {
                return false;
            }
            Game.frames[kind].getFrameBounds(rectBuf, sheetFrame, screenX, screenY, flags);
        } else {
            int animationIndex = sprite.animation;
            int frameInAnimation = sprite.frameIndex;
            // A frame of -1 is measured as frame 0.
            if (animationIndex == -1) {
                animationIndex = 0;
            }
            if (frameInAnimation == -1) {
                frameInAnimation = 0;
            }
            sprite.frame.getAnimBounds(rectBuf, animationIndex, frameInAnimation, screenX, screenY, 0);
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
        node.prevActor = null;
        for (Actor cur = head; cur != null; cur = cur.nextActor) {
            if (node.posY < cur.posY) {
                boolean insertedFirst = false;
                node.prevActor = cur.prevActor;
                if (node.prevActor != null) {
                    node.prevActor.nextActor = node;
                } else {
                    insertedFirst = true;
                }
                node.nextActor = cur;
                cur.prevActor = node;
                return insertedFirst;
            }
            node.prevActor = cur;
        }
        if (node.prevActor != null) {
            node.prevActor.nextActor = node;
            return false;
        }
        return true;
    }

    private static void insertIntoDrawOrder(final Actor actor) {
        // Links are cleared first so an invisible actor leaves with none. prevInDrawOrder is the previous
        // node, nextInDrawOrder the next, and drawOrderHead the first.
        actor.nextInDrawOrder = null;
        actor.prevInDrawOrder = null;
        if (!actor.checkVisible()) {
            return;
        }
        // Draw-list rule: actor is linked just before the first other that passes the test below,
        // otherwise at the tail. It never goes before a layer -129 node unless it is -129 itself,
        // or before a node more than one layer below it. It never goes before a state-7 node
        // within one layer unless it is state 7 too. When actor is the player and actionMode is 1,
        // it never goes before a state 2 or 3 node. Past those, it goes first when it is state 2
        // or 3 meeting the player in mode 1, when it is not isAirborne but other is, when its
        // bounceCount is 0 and other's is not, or when it has flag 0x400 and other lacks it. With
        // equal 0x400 bits, it goes first when its layer is more than 2 lower or its posY is
        // smaller.
        for (Actor other = drawOrderHead; other != null; other = other.nextInDrawOrder) {
            if (other == actor) {
                return;
            }
            // actor goes in front of other when it is placed before it in the draw order
            if ((other.state[0] != 2 && other.state[0] != 3 || actor != Game.player || actionMode != 1)
                    && (other.layer != -129 || actor.layer == -129) && actor.layer - other.layer <= 1
                    && (MathUtil.abs(actor.layer - other.layer) >= 2 || other.state[0] != 7 || actor.state[0] == 7) && ((actor.state[0] == 2
                    || actor.state[0] == 3) && other == Game.player && actionMode == 1 || !actor.isAirborne && other.isAirborne
                    || actor.bounceCount == 0 && other.bounceCount > 0 || (actor.flags & 0x400) > (other.flags & 0x400)
                    || (actor.flags & 0x400) == (other.flags & 0x400) && actor.layer + 2 < other.layer
                    || (actor.flags & 0x400) == (other.flags & 0x400) && actor.posY < other.posY)) {
                // actor takes over other's previous link and becomes the head when other was
                // first.
                actor.prevInDrawOrder = other.prevInDrawOrder;
                if (actor.prevInDrawOrder != null) {
                    actor.prevInDrawOrder.nextInDrawOrder = actor;
                } else {
                    drawOrderHead = actor;
                }
                actor.nextInDrawOrder = other;
                other.prevInDrawOrder = actor;
                return;
            }
            // After a full walk with no match, prevInDrawOrder holds the tail.
            actor.prevInDrawOrder = other;
        }
        // Append after the tail, or become the only node when the list was empty.
        if (actor.prevInDrawOrder != null) {
            actor.prevInDrawOrder.nextInDrawOrder = actor;
            return;
        }
        drawOrderHead = actor;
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
        // cellX and cellY give pixel positions, so one tile step back gives the block's top-left
        // cell.
        int blockLeft = TileMap.cellX(cell = TileMap.cellIndexOf(Game.player.posX, Game.player.posY)) - TileMap.cellWidth;
        int blockTop = TileMap.cellY(cell) - TileMap.cellHeight;
        int cellLeft = blockLeft;
        int cellTop = blockTop;
        int mapW = TileMap.cols * TileMap.cellWidth;
        int mapH = TileMap.rows * TileMap.cellHeight;
        int found = 0;
        for (int r = 0; r < 3; r++) {
            if (cellTop >= 0 && cellTop < mapH) {
                for (int c = 0; c < 3; c++) {
                    if (cellLeft < 0 || cellLeft >= mapW) {
                        cellLeft += TileMap.cellWidth;
                    } else {
                        // A cell is kept only when it overlaps the window from 240 before to 480
                        // past tileOriginX(0), and from 320 before to 640 past tileOriginY(0).
                        if (MathUtil.rectOverlaps(cellLeft, cellTop, cellLeft + TileMap.cellWidth, cellTop + TileMap.cellHeight,
                                TileMap.getScrollX(0) - 240, TileMap.getScrollY(0) - 320,
                                TileMap.getScrollX(0) + 480, TileMap.getScrollY(0) + 640)) {
                            // cellIndexOf takes fixed-point coordinates, so the pixel position is
                            // converted back.
                            cellIndex[found++] = TileMap.cellIndexOf(MathUtil.toFixed(cellLeft), MathUtil.toFixed(cellTop));
                        }
                        cellLeft += TileMap.cellWidth;
                    }
                }
                cellLeft = blockLeft;
                cellTop += TileMap.cellHeight;
            } else {
                cellTop += TileMap.cellHeight;
            }
        }
    }

    /**
     * Stores the cells under the four corners of a w by h box centred on cx, cy in cellIndex 0 to
     * 3. When cellActorLists is null, cellIndex keeps its previous values.
     */
    public static void collectCellsInRect(final int cx, final int cy, final int w, final int h) {
        if (cellActorLists == null) {
            return;
        }
        final int left = cx - w / 2;
        final int top = cy - h / 2;
        cellIndex[0] = TileMap.cellIndexOf(MathUtil.toFixed(left), MathUtil.toFixed(top));
        // The -1 keeps the far edge inside the box. At cx = cy = 100 and w = h = 20, the corners
        // are 90 and 109.
        cellIndex[1] = TileMap.cellIndexOf(MathUtil.toFixed(left + w - 1), MathUtil.toFixed(top));
        cellIndex[2] = TileMap.cellIndexOf(MathUtil.toFixed(left), MathUtil.toFixed(top + h - 1));
        cellIndex[3] = TileMap.cellIndexOf(MathUtil.toFixed(left + w - 1), MathUtil.toFixed(top + h - 1));
        // Repeated and out-of-range cells become -1, so a box inside one cell leaves only slot 0.
        for (int slot = 0; slot < 3; slot++) {
            if (cellIndex[slot] >= cellActorLists.length) {
                cellIndex[slot] = -1;
            } else {
                for (int otherSlot = slot + 1; otherSlot < 4; otherSlot++) {
                    if (cellIndex[otherSlot] >= 0 && cellIndex[otherSlot] < TileMap.cellCount) {
                        if (cellIndex[slot] == cellIndex[otherSlot]) {
                            cellIndex[otherSlot] = -1;
                        }
                    } else {
                        cellIndex[otherSlot] = -1;
                    }
                }
            }
        }
    }

    /**
     * Removes each node of the current chain from the main list. Nodes with neither link are
     * skipped.
     */
    static void unlinkPooledActors() {
        for (Actor node = freeActorHead; node != null; node = node.nextFreeActor) {
            if (node.prevActor != null || node.nextActor != null) {
                if (node.prevActor != null) {
                    node.prevActor.nextActor = node.nextActor;
                } else {
                    firstActor = node.nextActor;
                }
                if (node.nextActor != null) {
                    node.nextActor.prevActor = node.prevActor;
                }
                node.nextActor = null;
                node.prevActor = null;
            }
        }
    }

    static void updateActors(final int filter) throws Exception {
        // Actors chained from current through nextFreeActor are cut out of the main list first, so this
        // frame's tick and draw passes over firstActor skip them.
        unlinkPooledActors();
        animTime += MathUtil.frameTime;
        updateAlert();
        Game.frameDelta = MathUtil.frameTime;
        Actor actor = firstActor;
        drawOrderHead = null;
        while (actor != null) {
            // The successor is read before tickActor runs, so the walk uses actor's link as it stood
            // before actor updated.
            Actor next = actor.nextActor;
            // stats[0] of -1 keeps an actor out of both the tick and the draw pass.
            if (actor.stats[0] == -1) {
                actor = next;
                continue;
            }
            // A negative filter ticks every actor; otherwise only actors whose state[0] equals it.
            if (filter < 0 || actor.state[0] == filter) {
                actor.tickActor();
            }
            actor = next;
        }
        for (Actor actorB = firstActor; actorB != null; actorB = actorB.nextActor) {
            // While paused, only actors in the player's cell are drawn; a state-5 actor with
            // animId -1 is never drawn.
            if (actorB.stats[0] != -1 && (!Game.isPaused() || TileMap.cellIndexOf(Game.player.posX, Game.player.posY) == TileMap.cellIndexOf(actorB.posX, actorB.posY))
                    && (actorB.state[0] != 5 || actorB.animId != -1)) {
                insertIntoDrawOrder(actorB);
            }
        }
        collectCells();
        if (cellActorLists != null) {
            for (int slot = 0; slot < cellIndex.length; ++slot) {
                // While paused, only the cell holding the player is drawn; slots at -1 or past
                // cellActorLists are skipped.
                if (cellIndex[slot] != -1 && cellIndex[slot] < cellActorLists.length && (!Game.isPaused() || TileMap.cellIndexOf(Game.player.posX, Game.player.posY) == cellIndex[slot])) {
                    Actor cur;
                    for (cur = cellActorLists[cellIndex[slot]]; cur != null; cur = cur.nextActor) {
                        // A unit with flag 0x100 and a negative layer is neither drawn nor
                        // advanced here.
                        if ((cur.flags & 0x100) == 0x100 && cur.layer < 0) {
                            continue;
                        }
                        insertIntoDrawOrder(cur);
                        cellActorsVisited++;
                        // Only units that got a draw-list neighbour advance their animation.
                        if ((cur.prevInDrawOrder != null || cur.nextInDrawOrder != null) && cur.sprite != null) {
                            cur.sprite.advance(MathUtil.frameTime);
                        }
                        cur.restoreBrokenProp();
                    }
                }
            }
        }
        // Spawning from spawnPoints is skipped while the focus entry reports state 2.
        if (Game.spawnPoints != null && (Game.eventIndex < 0 || Game.getState(Game.eventIndex) != 2)) {
            for (int slot = 0; slot < cellIndex.length; slot++) {
                short[] list;
                if (cellIndex[slot] == -1 || (list = Game.spawnPoints[cellIndex[slot]]) == null) {
                    continue;
                }
                // each entry holds 7 values: x, y, type, -, param, -, spawned flag
                for (int k = 0; k < list.length; k += 7) {
                    final int dist;
                    // Only entries within one tile width of the player, in whole pixels, that have
                    // not spawned are used; entries at 0,0 never spawn.
                    if ((dist = approxMagnitude(list[k + 0] - MathUtil.fromFixed(Game.player.posX), list[k + 1] - MathUtil.fromFixed(Game.player.posY))) < TileMap.cellWidth
                            && list[k + 6] == 0 && (list[k + 0] != 0 || list[k + 1] != 0)) {
                        final Actor spawned;
                        // An actor that would already be on screen is released at once and the
                        // entry keeps flag 0, so it is tried again on a later frame.
                        if ((spawned = Game.spawnActor(list[k + 0], list[k + 1], list[k + 2], 2, list[k + 4])).checkVisible()) {
                            spawned.returnToPool();
                        } else {
                            spawned.spawnCell = cellIndex[slot];
                            spawned.spawnEntryOffset = k;
                            // Flag 1 stops this entry spawning again; spawnCell and
                            // spawnEntryOffset record the cell and the entry offset.
                            list[k + 6] = 1;
                        }
                    }
                }
            }
        }
        // visibleCount restarts from baseCount; checkVisible adds to it as actors pass the screen
        // test.
        cellActorsVisited = 0;
        visibleCount = baseCount;
    }

    static void drawByType(int type) {
        redrawPlayerLast = false;
        tickBlink();
        Actor batchStart = drawOrderHead;
        Actor unit = drawOrderHead;
        while (unit != null) {
            // A negative type draws every actor; otherwise only actors whose state[0] equals it.
            // Order follows the nextInDrawOrder links.
            if (type < 0 || unit.state[0] == type) {
                // Consecutive actors on the same layer are batched; a batch is flushed when the
                // layer changes, and the last one after the loop.
                if (unit.layer != batchStart.layer) {
                    Game.flushActor(batchStart);
                    batchStart = unit;
                }
                unit.drawSelf();
            }
            unit = unit.nextInDrawOrder;
        }
        Game.flushActor(batchStart);
        // redrawPlayerLast is cleared at the start and may be set by the updates above; the player's
        // update then runs again after all others.
        if (redrawPlayerLast) {
            Game.player.drawSelf();
        }
        if (Game.screenMode == 16) {
            if ((Game.player.flags & 0x2000) != 0) {
                // The circle radius grows with holdTimer: at 750 it is scaled(50), at 1500
                // scaled(100).
                Game.drawCircle(MathUtil.toFixed(100 * Game.holdTimer / 1500), MathUtil.fromFixed(Game.player.posX)
                        - TileMap.getScrollX(0), MathUtil.fromFixed(Game.player.posY) - TileMap.getScrollY(0), 16711680, 241);
                Game.player.flags &= ~8192;
            } else {
                if (actionMode != 11 && !Game.holding && !Game.holdingAlt) {
                    Game.holdTimer = 0;
                }
                Game.player.flags &= ~4;
            }
        }
        Game.player.drawTargetMarker();
        if (actionMode == 8 || actionMode == 9) {
            Game.tickCount++;
            cursor.drawSelectionMarker(16, Game.tickCount);
        } else {
            Actor nearestVehicle;
            if (Game.player != playerUnit && !Game.menuOpen && actionMode != 11 && !Game.frozen && Game.pendingAction == -1
                    && Game.message == "" && (nearestVehicle = Game.player.findNearestVehicle(sightRange)) != null) {
                Frame symbol = Game.frames[47];
                // Wrapping the global frame counter by the frame count makes the marker loop.
                int frameIndex = MathUtil.frameCounter % symbol.getFrameCount(0);
                symbol.drawAnimated(MathUtil.graphics, 0, frameIndex, nearestVehicle.sprite.x, nearestVehicle.sprite.y, 0, 0, 0);
            }
        }
        if (debugPaths) {
            debugPaths = false;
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
        if (spawnCell != -1 && Game.spawnPoints != null && Game.spawnPoints[spawnCell] != null
                && spawnEntryOffset < Game.spawnPoints[spawnCell].length) {
            Game.spawnPoints[spawnCell][spawnEntryOffset + 6] = 0;
        }
        if (state[0] == 7 && placedRecordIndex != -1) {
            int cellX = MathUtil.fromFixed(posX) / (TileMap.cellWidthInTiles(0) * 16);
            int cellY = MathUtil.fromFixed(posY) / (TileMap.cellHeightInTiles(0) * 16);
            int cellIdx = cellY * TileMap.cols + cellX;
            int slot = placedRecordIndex * 8;
            if (Game.placedObjects[cellIdx][slot + 7] == 1) {
                Game.placedObjects[cellIdx][slot + 7] = 0;
            }
        }
        spawnCell = -1;
        stats[0] = -1;
        releaseMark = -1;
        clearLinks();
    }

    public final void returnToPool() {
        // A released actor has stats[0] == -1, so a second release returns here; pushing it twice
        // would link the pool node to itself.
        if (stats[0] == -1) {
            return;
        }
        detachFromGrid();
        // The free pool is a singly linked stack through nextFreeActor with current as its head; obtain
        // pops from the same head.
        nextFreeActor = freeActorHead;
        freeActorHead = this;
    }

    // Reuses a pooled actor when one is free, otherwise creates a new one.
    public static Actor obtain(int[] args) {
        Actor unit;
        if (freeActorHead == null) {
            unit = new Actor();
            allocatedActorCount++;
            // Only fresh allocations are counted, per type, and only for types 1 to 7; reused
            // actors are not tallied again.
            if (args[0] > 0 && args[0] < allocatedByType.length) {
                allocatedByType[args[0]]++;
            }
        } else {
            unit = freeActorHead;
            // Popping clears nextFreeActor so the reused actor keeps no link into the rest of the pool.
            freeActorHead = freeActorHead.nextFreeActor;
            unit.nextFreeActor = null;
        }
        // configure resets the per-use fields, since a pooled actor still carries the state of its
        // previous use.
        unit.configure(args);
        if (unit.state[0] == 1) {
            unit.initParticles();
        }
        return unit;
    }

    private void configure(int[] args) {
        spawnCell = -1;
        flightMode = 0;
        altTarget = null;
        idleTicks = 0;
        isDying = false;
        dying = false;
        animId = 0;
        moveRetryDepth = 0;
        state[3] = 0;
        spawnCell = -1;
        lastX = -1;
        lastY = -1;
        pendingShiftX = 0;
        pendingShiftY = 0;
        blockCounter = -1;
        typeId = 0;
        cooldown3 = 0;
        delayCounter = 0;
        state[14] = 0;
        flags = 0;
        state[6] = 0;
        releaseMark = 0;
        aggression = 0;
        target2 = null;
        animDir = -1;
        chaseThrottle = 0;
        offsetY = 0;
        offsetX = 0;
        speed = 0;
        nextInDrawOrder = null;
        prevInDrawOrder = null;
        bounceCount = 0;
        savedAlertLevel = 0;
        placedRecordIndex = -1;
        chained = null;
        isAirborne = false;
        pushBackActive = false;
        scriptId = -1;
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
            ownBoxWidths = new int[3];
            ownBoxHeights = new int[3];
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
        if (coveredTileArea == null) {
            coveredTileArea = new int[4];
        }
        for (int k = 0; k < coveredTileArea.length; k++) {
            coveredTileArea[k] = -1;
        }
        axis = -1;
        attachSide = -1;
        attachKind = -1;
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
            initVehicle(args);
            break;
        case 4:
            initPedestrian(args);
            break;
        case 5:
        case 7:
            flags = args[8];
            boxPartCount = 1;
            kind += 29;
            animId = args[11];
            posX = MathUtil.toFixed(posX);
            posY = MathUtil.toFixed(posY);
            // Without a frame set for this kind the actor skips bounds computation and is put in
            // no list.
            if (Game.frames[kind] == null) {
                return;
            }
            if (args[5] != -1) {
                if (sprite == null) {
                    sprite = new Sprite();
                }
                sprite.setSheet(Game.frames[kind]);
                sprite.setPosition(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
                sprite.setAnimation(args[5], -1);
                if ((args[6] & 128) != 0) {
                    computeHitBox(sprite.animation, sprite.frameIndex, false);
                }
                // Bit 128 of the layer argument only requests a hit box; -129 clears that bit so
                // the rest is the layer.
                layer = args[6] & -129;
            } else {
                sheetFrame = args[6];
                if ((args[7] & 128) != 0) {
                    computeFrameBounds(sheetFrame);
                }
                layer = args[7] & -129;
            }
            if (state[0] == 7) {
                // -225 clears bits 0x20, 0x40 and 0x80 of the tile flags and keeps the rest as the
                // layer.
                layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) & -225;
            }
            if (state[0] == 7 || (state[0] == 5 && flags != 0)) {
                computeBounds();
                copyParts();
                updateHitPolygon(this);
            }
            // A negative layer is marked with flag 1024.
            if (layer < 0) {
                flags = flags | 1024;
            }
            state[6] = 0;
            abilityId = -1;
            if (state[0] == 5) {
                clearBrokenState();
            }
            break;
        default:
            break;
        }
        updateHitPolygon(this);
        if (state[0] == 5 && animId != -1) {
            int cell = TileMap.cellIndexOf(posX, posY);
            if (cellActorLists == null) {
                cellActorLists = new Actor[TileMap.cellCount];
            }
            // When insertSorted reports true this actor becomes the head of its cell's list; the
            // cell table is sized to TileMap.cellCount on first use.
            if (insertSorted(cellActorLists[cell], this)) {
                cellActorLists[cell] = this;
                return;
            }
        } else {
            addActor(this);
        }
    }

    final void drawSelf() {
        if (Game.menuOpen && (state[0] == 2 || state[0] == 3 || state[0] == 4))
            Game.clipToSelection();
        updateKick();
        // kickOffsetX and kickOffsetY shift the position only while drawing; the saved position is
        // written back after the switch so the offset never accumulates.
        int savedX = posX, savedY = posY;
        posX += kickOffsetX;
        posY += kickOffsetY;
        switch (state[0]) {
        case 0:
            return;
        case 1:
            drawHeroOnFoot();
            break;
        case 2:
        case 3:
            drawVehicle();
            break;
        case 4:
            drawPedestrian();
            break;
        case 7:
            drawPickup();
            break;
        default:
            if (state[0] == 5 && isBrokenAndHidden())
                break;
            updateSprite();
            if (blinkHidden == 0) {
                drawTrafficLights(this);
            }
            break;
        }
        posX = savedX;
        posY = savedY;
        if (Game.menuOpen && (state[0] == 2 || state[0] == 3 || state[0] == 4))
            Game.endSelectionClip(this);
    }

    private void drawPickup() {
        drawPedestrian();
    }

    public final void tickActor() {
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
        bodyFlags = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY)));
        idleTicks += MathUtil.frameTime;
        actionTimer += MathUtil.frameTime;
        stateElapsed += MathUtil.frameTime;
        tickStartX = posX;
        tickStartY = posY;
        travelHeading = heading;
        // Types 2 and 3 freeze their animation while standing still; all other sprites advance
        // every tick.
        if (sprite != null && ((state[0] != 2 && state[0] != 3) || speed != 0)) {
            sprite.advance(MathUtil.frameTime);
        }
        if (hitFlashTicks > 0) {
            hitFlashTicks--;
        }
        shake();
        // A dying actor only runs stepMovement and skips all behaviour, including the player's
        // hold timer.
        if (dying) {
            stepMovement();
            return;
        }
        if (pushBackActive) {
            applyStep();
            if (state[0] == 5) {
                updateVanishingCopy();
            }
            return;
        }
        switch (state[0]) {
        case 1:
            updatePlayerControl();
            updateHitPolygon(this);
            break;
        case 2:
            updateVehicle();
            break;
        case 3:
            updateAi();
            break;
        case 4:
            thinkPedestrian();
            updateHitPolygon(this);
            break;
        case 5:
            updateVanishingCopy();
            break;
        case 6:
            tickCooldown();
            updateHitPolygon(this);
            break;
        default:
            break;
        }
        if (Game.player == this) {
            Game.holdTimer += MathUtil.frameTime;
        }
        // clearColliding runs only on ticks where the actor is not moving.
        if (speed == 0) {
            clearColliding();
        }
    }

    public final int approxDistanceToUnit(Actor other) {
        return approxDistanceToPoint(other.posX, other.posY);
    }

    public final int distanceSqToUnit(Actor other) {
        // The squares overflow int once either difference exceeds 46340.
        int dx = MathUtil.fromFixed(other.posX - posX);
        int dy = MathUtil.fromFixed(other.posY - posY);
        return dx * dx + dy * dy;
    }

    public final int distanceSqToPoint(int x, int y) {
        int dx = MathUtil.fromFixed(x - posX);
        int dy = MathUtil.fromFixed(y - posY);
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

    private int[] computeSpriteBoundsFixed() {

        // Bounds come from the pending frame first, then the whole animation, then the single
        // frame; the four values are then scaled in place. The shared scratch array is returned
        // and is overwritten by the next call.
        if (sprite.frame != null) {
            if (sprite.currentStep() >= 0) {
                sprite.frame.getAnimBounds(fixedSpriteBounds, sprite.animation, sprite.frameIndex, sprite.x, sprite.y,
                        sprite.transform);
            } else if (sprite.animation >= 0) {
                sprite.frame.animationBounds(fixedSpriteBounds, sprite.animation, sprite.x, sprite.y, 0);
            } else if (sprite.frameIndex >= 0) {
                sprite.frame.getFrameBounds(fixedSpriteBounds, sprite.frameIndex, sprite.x, sprite.y, 0);
            }
        }
        fixedSpriteBounds[0] = MathUtil.toFixed(fixedSpriteBounds[0]);
        fixedSpriteBounds[1] = MathUtil.toFixed(fixedSpriteBounds[1]);
        fixedSpriteBounds[2] = MathUtil.toFixed(fixedSpriteBounds[2]);
        fixedSpriteBounds[3] = MathUtil.toFixed(fixedSpriteBounds[3]);
        return fixedSpriteBounds;
    }

    private void drawCorners(int size) {
        int healthColorIndex = 0;
        // Markers sit 39 pixels above the position for type 4 and 15 for all others.
        int yOff = state[0] == 4 ? 39 : 15;
        if (state[0] != 2) {
            // healthColorIndex is clamped below to a valid index into barColors; type 2 always uses index 0.
            healthColorIndex = MathUtil.fromFixed(MathUtil.divide(MathUtil.toFixed(stats[0]), MathUtil.toFixed(13))) - 1;
        }
        if (healthColorIndex < 0) {
            healthColorIndex = 0;
        }
        if (healthColorIndex >= barColors.length) {
            healthColorIndex = barColors.length - 1;
        }
        // While hitFlashTicks is positive, fill and outline both use this colour, because it is not
        // reset to 0 below.
        if (hitFlashTicks <= 0) {
            MathUtil.setColor(barColors[healthColorIndex]);
        } else {
            MathUtil.setColor(16777215);
        }
        // Left, right and top markers, each 4 pixels deep, placed half of size from the centre.
        MathUtil.fillTriangle(MathUtil.fromFixed(posX) - (size >> 1) - TileMap.getScrollX(0), MathUtil.fromFixed(posY)
                - TileMap.getScrollY(0) - yOff, MathUtil.fromFixed(posX) - (size >> 1) - TileMap.getScrollX(0) - 4,
                MathUtil.fromFixed(posY) - TileMap.getScrollY(0) - 4 - yOff, MathUtil.fromFixed(posX) - (size >> 1)
                        - TileMap.getScrollX(0) - 4, MathUtil.fromFixed(posY) - TileMap.getScrollY(0) + 4 - yOff);
        MathUtil.fillTriangle(MathUtil.fromFixed(posX) + (size >> 1) - TileMap.getScrollX(0), MathUtil.fromFixed(posY)
                - TileMap.getScrollY(0) - yOff, MathUtil.fromFixed(posX) + (size >> 1) - TileMap.getScrollX(0) + 4,
                MathUtil.fromFixed(posY) - TileMap.getScrollY(0) - 4 - yOff, MathUtil.fromFixed(posX) + (size >> 1)
                        - TileMap.getScrollX(0) + 4, MathUtil.fromFixed(posY) - TileMap.getScrollY(0) + 4 - yOff);
        MathUtil.fillTriangle(MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - (size >> 1)
                - TileMap.getScrollY(0) - yOff, MathUtil.fromFixed(posX) - TileMap.getScrollX(0) + 4,
                MathUtil.fromFixed(posY) - (size >> 1) - TileMap.getScrollY(0) - 4 - yOff, MathUtil.fromFixed(posX)
                        - TileMap.getScrollX(0) - 4, MathUtil.fromFixed(posY) - (size >> 1) - TileMap.getScrollY(0) - 4
                        - yOff);
        if (hitFlashTicks <= 0) {
            MathUtil.setColor(0);
        }
        drawTriangle(MathUtil.fromFixed(posX) - (size >> 1) - TileMap.getScrollX(0), MathUtil.fromFixed(posY)
                - TileMap.getScrollY(0) - yOff, MathUtil.fromFixed(posX) - (size >> 1) - TileMap.getScrollX(0) - 4,
                MathUtil.fromFixed(posY) - TileMap.getScrollY(0) - 4 - yOff, MathUtil.fromFixed(posX) - (size >> 1)
                        - TileMap.getScrollX(0) - 4, MathUtil.fromFixed(posY) - TileMap.getScrollY(0) + 4 - yOff);
        drawTriangle(MathUtil.fromFixed(posX) + (size >> 1) - TileMap.getScrollX(0), MathUtil.fromFixed(posY)
                - TileMap.getScrollY(0) - yOff, MathUtil.fromFixed(posX) + (size >> 1) - TileMap.getScrollX(0) + 4,
                MathUtil.fromFixed(posY) - TileMap.getScrollY(0) - 4 - yOff, MathUtil.fromFixed(posX) + (size >> 1)
                        - TileMap.getScrollX(0) + 4, MathUtil.fromFixed(posY) - TileMap.getScrollY(0) + 4 - yOff);
        drawTriangle(MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - (size >> 1)
                - TileMap.getScrollY(0) - yOff, MathUtil.fromFixed(posX) - TileMap.getScrollX(0) + 4,
                MathUtil.fromFixed(posY) - (size >> 1) - TileMap.getScrollY(0) - 4 - yOff, MathUtil.fromFixed(posX)
                        - TileMap.getScrollX(0) - 4, MathUtil.fromFixed(posY) - (size >> 1) - TileMap.getScrollY(0) - 4
                        - yOff);
    }

    private void widenTargetBrackets() {
        bracketSize = 75;
    }

    public final void drawTargetBrackets(Actor other) {
        // Actors that fail these checks clear other.target2 instead of drawing; the cursor returns
        // without clearing it.
        if (this != playerUnit && state[0] != 6 && state[0] != 0 && stats[0] != -1 && state[0] != 1 && !Game.frozen) {
            if (this == cursor) {
                return;
            }

            if (hitFlashTicks > 0) {
                if (other.state[3] != 1 && (other.state[3] != 3 || target2 == focusUnit)) {
                    if (other.state[3] == 3 && target2 == focusUnit) {
                        bracketSize = 34;
                    } else if (other.state[3] == 2) {
                        bracketSize = 30;
                    } else if (other.state[3] == 4 || other.state[3] == 5 || other.state[3] == 6) {
                        // Width grows with the other actor's aggroTimer but is capped at 42.
                        bracketSize = 30 + other.aggroTimer;
                        bracketSize = MathUtil.min(42, bracketSize);
                    } else if (other.state[3] == 7) {
                        bracketSize = 42;
                    } else {
                        bracketSize = 26;
                    }
                } else {
                    bracketSize = 31;
                }
            } else if ((bracketSize - 26) / 2 > 0) {
                bracketSize -= (bracketSize - 26) / 2;
            } else {
                bracketSize = 26;
            }
            drawCorners(bracketSize);
            if (state[0] == 6) {
                Game.player.target2 = null;
                return;
            }

            return;
        }
        other.target2 = null;
    }

    private void copyParts() {
        for (int k = 0; k < boxPartCount; k++) {
            cornerX[k] = boxLefts[k];
            cornerY[k] = boxTops[k];
            ownBoxWidths[k] = boxWidths[k];
            ownBoxHeights[k] = boxH[k];
        }
    }

    private void initParts() {
        boxCountInUse = 1;
        ownBoxWidths[0] = MathUtil.toFixed(14);
        ownBoxHeights[0] = MathUtil.toFixed(14);
        cornerX[0] = MathUtil.centerOffset(posX, ownBoxWidths[0] >> 1);
        cornerY[0] = MathUtil.centerOffset(posY, ownBoxHeights[0] >> 1);
    }

    public final void setup(byte type, int x, int y, int action, int flagBits, int topSpeed, int acceleration, int hitPoints,
            int scriptSlot) {
        state[0] = type;
        // The speed passes through a signed byte, so 200 is stored as -56; stats[0] starts as a
        // copy of it.
        stats[1] = (short) (byte) hitPoints;
        state[14] = (byte) action;
        posX = MathUtil.toFixed(x);
        posY = MathUtil.toFixed(y);
        flags = flagBits;
        stats[0] = stats[1];
        state[2] = (byte) scriptSlot;
        if ((flagBits & 3) == 2) {
            state[16] = -1;
        } else if (state[2] >= 0) {
            state[16] = 0;
        }
        stats[7] = (short) topSpeed;

        stats[6] = (short) acceleration;

        if ((flags & 3) == 3) {
            if (state[2] >= 0) {
                state[16] = 0;
                // A direction entry with negative indices refers to a tile corner, looked up with
                // the indices negated.
                byte routeElement = Game.routes[state[2]][0];
                byte routeSegment = Game.routes[state[2]][1];
                int dxA, dyA;
                if (routeElement >= 0 && routeSegment >= 0) {
                    dxA = roadElementX(routeSegment, routeElement) - posX;
                    dyA = roadElementY(routeSegment, routeElement) - posY;
                } else {
                    dxA = Game.nodeX(-routeSegment, -routeElement) - posX;
                    dyA = Game.nodeY(-routeSegment, -routeElement) - posY;
                }
                // The dominant axis picks state[15]: 0 or 8 horizontally, 12 or 4 vertically;
                // shifting right by 2 gives direction 0, 2, 3 or 1.
                if (MathUtil.abs(dxA) > MathUtil.abs(dyA)) {
                    state[15] = (dxA > 0) ? (byte) 0 : (byte) 8;
                } else
                    state[15] = (dyA > 0) ? (byte) 12 : (byte) 4;
                int dirIdx = state[15] >> 2;
                int span = 0;
                // XOR with 2 swaps 0 with 2 and 1 with 3, selecting the opposite direction; each
                // segmentData word packs two signed 16-bit spans.
                switch (dirIdx ^ 0x2) {
                case 0:
                    span = MathUtil.abs(
                            (short) (Game.segmentData[routeSegment][routeElement * 7 + 2] >> 16 & 0xFFFF));
                    break;
                case 1:
                    span = MathUtil.abs(
                            (short) (Game.segmentData[routeSegment][routeElement * 7 + 2] & 0xFFFF));
                    break;
                case 2:
                    span = MathUtil.abs(
                            (short) (Game.segmentData[routeSegment][routeElement * 7 + 3] >> 16 & 0xFFFF));
                    break;
                case 3:
                    span = MathUtil.abs(
                            (short) (Game.segmentData[routeSegment][routeElement * 7 + 3] & 0xFFFF));
                    break;
                }
                int half=span >> 1;
                // The half span is at least 1, so setLaneTarget never receives 0.
                if((half)==0){ half=1;}
                setLaneTarget(routeSegment, routeElement, dirIdx ^ 0x2, half);
            }
            resetHitPoints();
            // This branch, actions 32 to 41 and the frame switches below use sprite without a
            // check, so it must be set before setup is called.
            sprite.setAnimation(0, -1);
            refreshSprite();
        } else if (action == 42) {
            // 536875008 includes bit 0x20000000, which is checked below and switches to frame set
            // 20; action 43's 131072 likewise selects frame set 21.
            flags |= 536875008;
            paletteIndex = 0;
            state[14] = 0;
        } else if (action == 31) {
            flags |= 32;
            paletteIndex = 0;
            state[14] = 0;
        } else if (action == 43) {
            flags |= 131072;
            paletteIndex = 0;
            state[14] = 0;
        } else {
            if (action < 40) {
                state[14] = 1;
                paletteIndex = 0;
                if (action >= 32) {
                    // The sign bit goes with frame set 19.
                    flags |= 0x80000000;
                    state[14] = (byte) (Game.typeOffsets[action] - 1);
                    // Actions 32 to 39 map to paletteIndex values 1 to 8.
                    paletteIndex = (byte) (action - 32 + 1);
                    sprite.setSheet(Game.frames[19]);
                    kind = 19;
                    state[8] = 11;
                }
            } else if (action == 40) {
                Game.countUnit(this);
            } else if (action == 41) {
                flags |= 0x80000000;
                sprite.setSheet(Game.frames[19]);
                kind = 19;
                Game.countUnit(this);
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
            sprite.setSheet(Game.frames[20]);
            kind = 20;
            setAnimFrame(this, 0, state[1], -1);
        } else if ((flags & 131072) == 131072) {
            state[3] = 0;
            state[8] = 11;
            sprite.setSheet(Game.frames[21]);
            kind = 21;
            setAnimFrame(this, 0, state[1], -1);
        }

        if (type != 4) {
            refreshSprite();
        } else {
            typeId = 0;
            setAnimFrame(this, typeId, state[1], -1);
        }

        layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) & -225;
        updateHitPolygon(this);
    }

    public final void setAimTarget(Actor unit) {
        target2 = unit;
        target = unit;
    }

	public final void setFacing(byte dir)
	{
		// Only state[0] equal to 2 keeps the full value; other states store it divided by 4, so 12
		// becomes 3.
		state[1] = dir;

		if(state[0] != 2)
			state[1] = (byte)(dir /4);
	}

	// Tests whether a step of 8 in the given direction would be free.
	private boolean tryStep(int dir)
	{
		int stepY, stepX;
		if(dir == 2 || dir == 0){
			stepY = 0;
			stepX = (dir == 2? -8 : 8);
		} else {
			stepX = 0;
			stepY = dir == 1? -8: 8;

		}

		int savedX = posX;
		int savedY = posY;

		// Direction 0 and 2 move posX by +8 and -8 pixels, 1 and 3 move posY by -8 and +8.
		posX += MathUtil.toFixed(stepX);
		posY += MathUtil.toFixed(stepY);

		computeBounds();
		copyParts();

		// The position is always restored; true means attemptMove(false) and resolveCollision both
		// returned false.
		if(!attemptMove(false) && !resolveCollision(firstActor, true, false))
		{
			posX = savedX;
			posY = savedY;

			computeBounds();
			copyParts();

			return true;
		}

		posX = savedX;
		posY = savedY;

		return false;
	}

	public final void setSpeed(int speed)
	{
		this.speed = speed;
		turnRate = 0;
		updateVelocity();
	}

	final void updateVelocity()
	{
		if((flags & 0x3) == 3 && (this != Game.player || !Game.freeMove))
		{
			// speed / speedDivisor is integer division, so a speed below the divisor gives zero
			// velocity; speed 250 with divisor 100 gives a factor of 2.
			offsetX = stepTable[state[1] * 2]
					* (speed / Game.speedDivisor);

			offsetY = stepTable[state[1] * 2 + 1]
					* (speed / Game.speedDivisor);
		}
		else
		{
			int dir;
			if(state[1] >= 4)
			{
				offsetX = stepTable[state[1] * 2]
						* (speed / Game.speedDivisor);
				offsetY = stepTable[state[1] * 2 + 1]
						* (speed / Game.speedDivisor);
			}
			else
			{

				// Below 4 the facing is a four-way value, multiplied by 4 to reach the matching
				// 16-direction entry; facing 1 reads the pair at 8 and 9.
				offsetX = stepTable[state[1] * 4 * 2] * (speed / Game.speedDivisor);
				offsetY = stepTable[state[1] * 4 * 2 + 1] * (speed / Game.speedDivisor);

			}

			// These movement types steer towards the target point.
			if(state[2] >= 0 && Game.scripts.length > state[2] && Game.scripts[state[2]].length > state[16] + 0 &&  (Game.scripts[state[2]][state[16] + 0] == 5 || Game.scripts[state[2]][state[16] + 0] == 3
					|| Game.scripts[state[2]][state[16] + 0] == 7 || Game.scripts[state[2]][state[16] + 0] == 20 || Game.scripts[state[2]][state[16] + 0] == 4)){

				dir = getDirectionTo(targetX, targetY);

				offsetX = stepTable[dir * 2]
						* (speed / Game.speedDivisor);

				offsetY = stepTable[dir * 2 + 1]
						* (speed / Game.speedDivisor);

				return;
			}

		}

	}

	private void applyMovement()
	{
		int ox = offsetX;
		int oy = offsetY;

		// Fixed-point velocity times frameDelta, in pixels, scaled by 24/16; a pixel value of 10
		// becomes 15.
		int stepX = (MathUtil.fromFixed(ox * MathUtil.frameTime) * 24) / 16;
		int stepY = (MathUtil.fromFixed(oy * MathUtil.frameTime) * 24) / 16;

		// pending extra displacement, used once
		if(pendingShiftX != 0 || pendingShiftY != 0)
		{

			int extraX = (MathUtil.fromFixed(pendingShiftX * MathUtil.frameTime) * 24) / 16;
			int extraY = (MathUtil.fromFixed(pendingShiftY * MathUtil.frameTime) * 24) / 16;
			// When the scaled pending move rounds to zero or exceeds what is pending, the whole
			// pending value is used, so it is applied once without overshoot.
			if(extraX == 0 || MathUtil.abs(pendingShiftX) - MathUtil.abs(extraX) < 0)
				extraX = pendingShiftX;
			if(extraY == 0 || MathUtil.abs(pendingShiftY)- MathUtil.abs(extraY) < 0)
				extraY = pendingShiftY;

			stepX += extraX;
			stepY += extraY;

			pendingShiftX = 0;
			pendingShiftY = 0;
		}

		moveBy(this, stepX, stepY);

		if(playerUnit == this)
			if((offsetX != 0 || offsetY != 0))
				Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
	}

	private void moveAndCollide()
	{
		resolveMove(true);
	}

	private void resolveMove(boolean tryAlt)
	{
		computeBounds();
		copyParts();

		applyMovement();

		computeBounds();
		copyParts();
		updateHitPolygon(this);


		if(!isAirborne)
		{
			int savedX = posX;
			int savedY = posY;

			flags &= (~0x200000);

			// Actor contact is checked before the map; a hit with altTarget or target stops here
			// with the blocked flag set and no map retries.
			if(this == Game.player) if(altTarget != null) if(separateActors(this,altTarget, false)){
				flags |= 0x200000;
				blockedBy = altTarget;
				return;
			}

			if(state[0] == 4 && (flags & 0x800) == 0x800) if(target != null) if(separateActors(this, target,false) ){
				collideWithWorld(this, true);

				flags |= 0x200000;
				blockedBy = target;
				return;
			}

			// A rise of more than 1 over baseHeight, or in state 4 a drop of more than 1, counts
			// as blocked just like collideWithWorld or resolveActorCollisions returning true.
			if((state[0] == 4 && layer - baseHeight < -1) || layer - baseHeight > 1 || collideWithWorld(this, true) || resolveActorCollisions())
			{
				if(tryAlt && state[0] != 2 && state[0] != 3)
				{
					// retry with only the y movement kept
					posX = homeX;
					posY = savedY;
					updatePlane(this);
					updateHitPolygon(this);

					if((state[0] == 4 && layer - baseHeight < -1) || layer - baseHeight > 1 || collideWithWorld(this, true) || resolveActorCollisions())
					{
						// retry with only the x movement kept
						posX = savedX;

						posY = homeY;
						updatePlane(this);
						updateHitPolygon(this);

						if((state[0] == 4 && layer - baseHeight < -1) || layer - baseHeight > 1 || collideWithWorld(this, true) || resolveActorCollisions())
						{
							// Both retries failed: x returns to homeX, y keeps homeY from the
							// second retry, and the layer is reset.
							posX = homeX;
							layer = baseHeight;

							flags |= 0x200000;
						}
					}
				}
				else{

					// Without retries, only a height failure moves the actor back; other blocks
					// just set the flag.
					if((state[0] == 4 && layer - baseHeight < -1) || (layer - baseHeight > 1))
					{
						posX = homeX;
						posY = homeY;
						layer = baseHeight;
					}
					flags |= 0x200000;
				}
			}
		}

		// A chained actor is updated instead of checkRange, never both.
		if(chained != null){
			chained.updateRampRide(this); return; }
		if(bounceCount == 3)
			checkRange();
	}

	private void changeDirection(int delta, boolean force, int turnMode)
	{
		if(!force && speed == 0)
			return;

		state[1] += delta;
		// The mask wraps the byte facing to 4, 8 or 16 directions, so turning back from 0 gives 3
		// in mode 1; heading uses 256 units per circle, facing 1 in mode 1 giving 192. Mode 0
		// neither wraps nor sets heading.
		switch(turnMode & 0x3)
		{
			case 1:
				state[1] &= 0x3;
				heading = MathUtil.toFixed( 64 * (4 - state[1]));
				break;
			case 2:
				state[1] &= 0x7;
				heading = MathUtil.toFixed( 32 * (8 - state[1]));
				break;
			case 3:
				state[1] &= 0xF;
				heading = MathUtil.toFixed( 16 * (16 - state[1]));
				break;

		}
		updateVelocity();

		// Four-way turns leave the sprite as it is.
		if((turnMode & 0x3) != 1)
		{
			refreshSprite();
		}
	}

	private void turnClockwise(boolean force, int turnMode)
	{
		changeDirection(1, force, turnMode);
	}

	private void turnCounterClockwise(boolean force, int turnMode)
	{
		changeDirection(-1, force, turnMode);
	}

	// Picks one of 16 directions towards the target point and the turn needed to face it.
	private void computeFacing()
	{
		int dxT = targetX - posX;
		int dyT = targetY - posY;

		// Ten times this frame's pixel step at stats[7]; the * 16 / 16 leaves it unchanged.
		int threshold = ((MathUtil.fromFixed(stats[7] * MathUtil.frameTime) * 16) / 16) * 10;

		// Within the threshold the result snaps to direction 0, 4, 8 or 12 and state[3] is left as
		// it was.
		if(MathUtil.abs(dyT) <= threshold)
		{
			if( dxT > 0)
			{
				state[15] = 0;
			}
			else
				state[15] = 8;
		}
		else if(MathUtil.abs(dxT) <= threshold )
		{

			if( dyT > 0)
			{
				state[15] = (byte)(12);
			}
			else
				state[15] = 4;
		}

		else
		{

			int slope = MathUtil.abs(MathUtil.toFixed(dxT) / dyT);

			int stepsFromAxis = 0;

			if(slope < MathUtil.slopeLow)
				stepsFromAxis = 3;
			else if(slope < MathUtil.slopeHigh)
				stepsFromAxis = 2;
			else if(slope < (MathUtil.slopeHigh *3) / 2)
				stepsFromAxis = 1;

			byte dir;

			// dir is 0 to 3 steps away from direction 0 or 8, then placed in its quadrant; with dx
			// and dy both positive, 1 becomes 15.
			dir = (byte)stepsFromAxis;

			if(dxT > 0)
			{
				if(dyT > 0)
					dir =  (byte)(16 - dir);
			}
			else if( dyT > 0)
			{
				dir = (byte) (8  + dir);
			}
			else
				dir =  (byte)(8 - dir);

			state[15] = (byte)(dir & 0xF);

			// Turn sign towards dir, taken before the mask, flipped when turning the other way
			// round is shorter.
			state[3] = (byte)(dir - state[1] > 0? 1: (dir - state[1] ==0? 0: -1)) ;
			if(MathUtil.abs(dir - state[1]) > MathUtil.abs(dir + 16 - state[1])
					|| MathUtil.abs(dir - state[1]) > MathUtil.abs(dir - 16 - state[1]))
				state[3] = (byte)-(state[3]);
		}
	}

	public final void followTarget()
	{
		if(target == null)
			return;

		targetX = target.posX;
		targetY = target.posY;
	}

	public final void takeDamage(int amount)
	{
		if(speed <= 0)
			return;

		// at most 700 per hit
		speed -= amount > 700? 700 : amount;


		if(speed <= 0)
		{

			speed = 0;
			if(state[0] != 3 && state[0] != 2)
			{
				if((  MathUtil.frameCounter & 0x1) == 0)
					setAnimFrame(this, 0, state[1], -1);
				else
					setAnimFrame(this, 0, state[1], -1);

			}
			else {
				refreshSprite();
			}
		}
		if(!dying && state[0] != 4 )
		{
			updateVelocity();
		}
	}

	public final void heal(int amount)
	{
		if( (flags & 0x18) != 0 )
			return;

		int oldSpeed = speed;

		if(state[0] == 1)
		{
			// In state 1 speed halts at walkSpeed when crossing it, then ignores heals until
			// idleTicks reaches 1200; with threshold 500, speed 450 healed by 100 stops at 500.
			if(speed == Game.walkSpeed && idleTicks < 60 * 20)
				return;

			speed += amount > stats[6]? stats[6] : amount;

			if(oldSpeed < Game.walkSpeed && speed >= Game.walkSpeed)
			{
				speed = Game.walkSpeed;
				idleTicks = 0;
			}
			else if(speed > stats[7])
				speed = stats[7];
		}
		else
		{
			speed += amount > stats[6]? stats[6] : amount;
			if(speed > stats[7])
				speed = stats[7];
		}

		if(speed == oldSpeed)
			return;

		if((flags & 0x18) != 0)
		{
			flags &= ~(0x18);

			if(state[0] == 4 || state[0] == 1)
			{
				setAnimFrame(this, 0, state[1], animDir);
			}
			else
				refreshSprite();
		}
		else if(oldSpeed == 0)
		{
			// Rising from 0 plays frame 167 in states 1 and 4.
			if(speed >0)
			{
				if(state[0] == 4 || state[0] == 1)
					setAnimFrame(this, 167, state[1], -1);
				else
					refreshSprite();
			}
		}

		if(!dying && state[0] != 4 )
		{

			updateVelocity();
		}
	}

	public final void setDirection(int dir)
	{

		if(state[1] == dir)
			return;


		state[1] = (byte)dir;

		// 16 steps on a 256-unit circle; facing 4 gives 192, facing 0 gives 256.
		heading = MathUtil.toFixed(256 - (16 * state[1]));

		if(speed > 0)
			updateVelocity();
		refreshSprite();
	}

	private boolean isPastLimit(int limitX, int limitY){

		// Groups 16 directions into quarters 0, 4, 8 and 12, each testing one axis against its
		// limit; any other value returns false.
		switch(state[1] & ~3)
		{
			case 0:
				if(posX > limitX)
					return true;
				break;
			case 4:
				if(posY < limitY)
					return true;
				break;

			case 8:
				if(posX < limitX)
					return true;
				break;
			case 12:
				if(posY > limitY)
					return true;
				break;
		}

		return false;
	}

	public final void refreshSprite()
	{
		int frameIndex = -1;
		// Low two bits: 0 shows typeId, 1 and 2 leave the sprite alone, 3 picks a frame from the
		// facing.
		switch(flags & 0x3)
		{
			case 0:
				frameIndex = typeId;
				break;
			case 1:
				return;
			case 3:
			{
				int id;
				if(state[0] == 6)
					id = 16 + (state[1] >> 1);
				else
				{
					int dir = state[1];
					if(!attackPending)
					{
						// The player unit shows controlDir instead of its facing while flag
						// 0x400000, controlState 1 or controlTimer is active.
						dir = playerUnit != this || ((flags & 0x400000) != 0x400000 && controlState != 1 && controlTimer == 0)? state[1] : controlDir;
						id = chaseThrottle + (dir & 0xF);
					}
					else
						id = sprite.animation - typeId;

					if( slopeMode != 0 && slopeGradient != 0){

						int d = (dir + 1 & 0xF);

						if(playerUnit != this || ((flags & 0x400000) != 0x400000 && controlState != 1 && controlTimer == 0))
						{
							d -= state[1];

							id += d;

							if(id < 0)
								id = 15 - id;
						}
						else {

							d -= controlDir;
							id += d;

							if(id < 0){
								id = 15 - id;
							}
						}
					}
				}

				frameIndex = id + typeId;

				break;
			}
		}

		if(frameIndex < 0)
			return;

		sprite.setAnimation(frameIndex, -1);
	}

	public final void syncView()
	{
		int savedX = posX;
		int savedY = posY;

		sprite.x = MathUtil.fromFixed(posX);
		sprite.y = MathUtil.fromFixed(posY);

		posX = savedX;
		posY = savedY;

		int spriteBounds[] = computeSpriteBoundsFixed();

		// Offset from the position to the scratch box corner and the box size, truncated to short.
		stats[2] = (short)(posX - spriteBounds[0]);
		stats[3] = (short)(posY - spriteBounds[1]);
		stats[4] = (short)(spriteBounds[2] - spriteBounds[0]);
		stats[5] = (short)(spriteBounds[3] - spriteBounds[1]);

		// Sprite coordinates become screen-relative only after the stats are taken.
		sprite.x -= TileMap.getScrollX(0);

		sprite.y -= TileMap.getScrollY(0);
		if(Game.screenOffsetOn) {
			sprite.x -= Game.screenOffsetX;
			sprite.y -= Game.screenOffsetY;
		}

	}

	// Sets up the collision boxes for the current state.
	final void computeBounds()
	{
		// All box tables are static and shared by every actor, so they describe only the actor
		// that last called this; collision tests must follow it with no other actor's call in
		// between.
		combatPhase = stats[9] / 2;
		flags &= ~(0xC0000);
		if(state[0] == 1 || state[0] == 4 || state[0] == 7)
		{

			boxWidths[0] = Game.defaultBoxWidth;

			boxH[0] = Game.defaultBoxHeight;
			boxCountInUse = 1;

			// The default box is centred on the position.
			boxLefts[0] = posX - boxWidths[0] / 2;

			boxTops[0] = posY - Game.defaultBoxHeight / 2;


			if(((state[0] == 1 || state[0] == 4) && (flags & 0x400) == 0x400 ))
			{

				if(sprite == null)
					Game.frames[kind].getFrameBounds(bounds, sheetFrame,  MathUtil.fromFixed(posX),  MathUtil.fromFixed(posY), 0);
				else
					Game.frames[kind].getAnimBounds(bounds, sprite.animation, sprite.frameIndex,  MathUtil.fromFixed(posX),  MathUtil.fromFixed(posY), 0);

				// Sprite bounds are in pixels and are converted to fixed point here.
				boxWidths[0] = (MathUtil.toFixed(bounds[2] - bounds[0]));
				boxH[0] = (MathUtil.toFixed(bounds[3] - bounds[1]));

				boxLefts[0] = (MathUtil.toFixed(bounds[0]));
				boxTops[0] = (MathUtil.toFixed(bounds[1]));
			}
		}
		else if(state[0] == 5)
		{
			boxCountInUse = 1;

			if(kind == 46 || kind == 31)
				;
			else {

				if(Game.frames[kind] != null)
					if(sprite == null)
						Game.frames[kind].getFrameBounds(bounds, sheetFrame,  MathUtil.fromFixed(posX),  MathUtil.fromFixed(posY), 0);
					else
						Game.frames[kind].getAnimBounds(bounds, sprite.animation, sprite.frameIndex,  MathUtil.fromFixed(posX),  MathUtil.fromFixed(posY), 0);


				// Flags 0x10 to 0x80 pick which sides come from the sprite: 0x10 none, 0x20 width,
				// 0x40 height, 0x80 both; with none set there is no box.
				if((flags & 0x10) != 0)
				{
					boxH[0] = Game.defaultBoxHeight;
					boxWidths[0] = Game.defaultBoxWidth;
					boxLefts[0] = posX - boxWidths[0] / 2;
					boxTops[0]= posY - boxH[0] / 2;
				}
				else if((flags & 0x20) != 0)
				{
					boxH[0] = Game.defaultBoxHeight;
					boxWidths[0]= (MathUtil.toFixed(bounds[2] - bounds[0]));

					boxLefts[0] = MathUtil.toFixed(bounds[0]);
					boxTops[0] = posY - boxH[0] / 2;
				}
				else if((flags & 0x40) != 0)
				{

					boxH[0] = MathUtil.toFixed(bounds[3] - bounds[1]);
					boxWidths[0] = Game.defaultBoxWidth;

					boxLefts[0] = posX - boxWidths[0] / 2;
					boxTops[0] = MathUtil.toFixed(bounds[1]);
				}
				else if((flags & 0x80) != 0)
				{
					boxWidths[0]= (MathUtil.toFixed(bounds[2] - bounds[0]));
					boxH[0] = MathUtil.toFixed(bounds[3] - bounds[1]);


					boxLefts[0] = MathUtil.toFixed(bounds[0]);
					boxTops[0] = MathUtil.toFixed(bounds[1]);
				}
				else {

					boxCountInUse = 0;
					combatPhase = 0;
					boxWidths[0] = 0;
					boxH[0] = 0;
				}
			}
		}
		else
		{
			boxCountInUse = 0;
			combatPhase = 0;
			boxWidths[0] = 0;
			boxH[0] = 0;

			copyParts();
		}
	}

	final boolean attemptMove(boolean slideOutOfBlock)
	{
		boolean moved;

		return moved = collideAndSlide(slideOutOfBlock);
	}

	// Tests the corners of each collision box against the map and slides the actor out of blocked tiles.
	private boolean collideAndSlide(boolean slideOutOfBlock)
	{
		int slideValueX = 0;
		int slideValueY = 0;

		int slideDeltaX = 0;
		int slideDeltaY = 0;

		boolean collisionDetected = false;
		int rotationAngle = 0;

		for(int part = 0; part < boxCountInUse; part++)
		{

			for(int i = 0; i < 4; i++)
				cornerPushes[i] = 0;
			int boxOffsetX = boxLefts[part] - boxLefts[0];
			int boxOffsetY = boxTops[part] - boxTops[0];

			for( int j = 0; j < 4; j++)
			{

				// Corner j: bit 0 picks the right edge, bit 1 the bottom edge, so 0 is top-left, 1
				// top-right, 2 bottom-left, 3 bottom-right.
				int x = boxLefts[part] + (j & 0x1) * boxWidths[part];
				int y = boxTops[part] + (j >> 1) * boxH[part];

				// a half box only tests the corners on the side it moves towards
				if(boxMode == 1 && ((speed > 0 && state[1] < 8 && j > 1) || (speed > 0 && state[1] > 8 && j < 2)))
					continue;

				int collideHeight;

				// Boxes of a multi-box actor test their own height from boxLayers; a single box
				// uses layer.
				if(boxCountInUse > 1)
					collideHeight = boxLayers[part];
				else
					collideHeight = layer;

				// Corners outside the map count as blocked like solid tiles.
				if(Game.isBlocked(0, MathUtil.fromFixed(x),MathUtil.fromFixed(y), collideHeight, state[0] == 2 || state[0] == 3? 3 : 2) || (x < 0 || y < 0) || (MathUtil.fromFixed(x) >= TileMap.getWidth(0) || MathUtil.fromFixed(y) >= TileMap.getHeight(0))){

					{
						// Interaction and region hits return false, so the caller treats the move
						// as free; the scene switch is already set up here.
						if(tryPortalAt(x, y))
						{

							Game.centerOn(posX, posY);
							Game.sceneFlipped = !Game.sceneFlipped;
							Game.transitionState = 3;

							TileMap.invalidate();

							MathUtil.resetTimer();

							return false;
						}
						if(tryDoorAt(x, y))
							return false;

						flags |=  0x200000;
						collisionDetected = true;


						// Without ground move, the first blocked corner answers true and nothing
						// is slid.
						if(!slideOutOfBlock)
						{
							blockedBy = null;
							return true;
						}

						if(x < 0)
							x += MathUtil.toFixed(16);
						if(y < 0)
							y += MathUtil.toFixed(16);

						// Pixel push from the corner to the edge of its 16-pixel tile; a right
						// corner at pixel 37 gives a = -5 + 0 - 1 = -6, moving it to pixel 31,
						// just outside the tile.
						int a = -(MathUtil.fromFixed(x) % 16) + 16 * (1 - j % 2) - 1;
						int b = -(MathUtil.fromFixed(y) % 16) + 16 * (1 - j / 2) - 1;

						// two blocked corners on one side cancel that side's correction
						if(cornerPushes[2 + j % 2] != 0)
						{
							cornerPushes[2 + j % 2] = 0;
						}
						else
							cornerPushes[2 + j % 2] = b;

						// Indices 0 and 1 hold the x push of the top and bottom rows, 2 and 3 the
						// y push of the left and right columns; two blocked corners in one row
						// mean a wall along that row, so only y corrects it.
						if(cornerPushes[j / 2] != 0)
						{
							cornerPushes[j / 2] = 0;
						}
						else
							cornerPushes[j / 2] = a;

						int sign = speed < 0 ? -1 : 1;

						if(j / 2 == 0)
						{
							rotationAngle += boxOffsetX * sign / 2;
						}
						else
							rotationAngle -= boxOffsetX * sign / 2;

						if(j % 2 == 0)
							rotationAngle -= boxOffsetY * sign / 2;
						else
							rotationAngle += boxOffsetY * sign / 2;
					}
				}
			}


			// Only the first box with a hit is resolved; on each axis the larger of the two
			// candidate pushes wins.
			if(collisionDetected)
			{
				if(MathUtil.abs(cornerPushes[0]) > MathUtil.abs(cornerPushes[1]))
					slideDeltaX = cornerPushes[0];
				else
					slideDeltaX = cornerPushes[1];

				if(MathUtil.abs(cornerPushes[2]) > MathUtil.abs(cornerPushes[3]))
					slideDeltaY = cornerPushes[2];
				else
					slideDeltaY = cornerPushes[3];

				slideValueX = MathUtil.abs(slideDeltaX);
				slideValueY = MathUtil.abs(slideDeltaY);
				break;
			}
		}


		if(collisionDetected)
		{
			if(slideDeltaX != 0 || slideDeltaY != 0)
			{
				if(slideDeltaX != 0)
					flags |= 0x40000;
				if(slideDeltaY != 0)
					flags |= 0x80000;

				// The axis with the smaller push is applied in full and the other moves by the
				// same amount in its own direction; with x -6 and y 10, posX moves -6 and posY +6
				// pixels, and only offsetX is cleared.
				if((slideDeltaX != 0 && slideValueX <= slideValueY) || slideDeltaY == 0)
				{
					posX += MathUtil.toFixed(slideDeltaX);

					posY += MathUtil.toFixed(slideValueX) * (slideDeltaY > 0 ? 1 : (slideDeltaY == 0 ? 0 : -1));

					offsetX = 0;
				}
				else
				{
					posY += MathUtil.toFixed(slideDeltaY);
					posX += MathUtil.toFixed(slideValueY) * (slideDeltaX > 0 ? 1 : (slideDeltaX == 0 ? 0 : -1));
					offsetY = 0;
				}
			}

			// Heading restarts from lastStepHeading; box offsets are taken relative to box 0, so only
			// actors with more than one box get turned.
			heading = lastStepHeading;

			if(rotationAngle != 0)
			{
				turnRate = speed * (rotationAngle < 0 ? -1 : 1);
				heading += turnRate;
				refreshSprite();

				// turnRate keeps a fifth of the turn amount.
				turnRate /= (90 / 18);
			}

			flags |= 0x200000;
			blockedBy = null;
			return true;
		}

		flags &= ~(0x200000);
		return false;
	}

  // Tests the hit points of this actor against other (and, when checkAll is set, the actors
  // chained after it) and reacts to every contact: bouncing, damage and pickups.
  private boolean resolveCollision(Actor other, final boolean checkAll, final boolean respond)
  {
    if (other == null)
      return false;
    // A three-point probe on an actor with no speed, velocity or spin has nothing to resolve.
    if (boxCountInUse == 3 && this.speed == 0 && this.offsetX == 0 && this.offsetY == 0 && turnRate == 0)
      return false;
    boolean hitSolid = false;
    while (other != null)
    {
      // A state 6 actor without both low flag bits ends the whole walk with false, even when
      // checkAll is set.
      if (other.state[0] == 6 && (other.flags & 3) != 3)
        return false;
      if (other != this && (MathUtil.abs(layer - other.layer) <= 2 || other.layer == -1))
      {
        // This is a cheap distance reject before the box tests, with the same reach on both axes.
        int rangeX = 4 * MathUtil.toFixed(16);
        int rangeY = 4 * MathUtil.toFixed(16);
        if (MathUtil.abs(posX - other.posX) <= rangeX && MathUtil.abs(posY - other.posY) <= rangeY)
        {
          int boxCount;
          int otherBoxHeight;
          int otherBoxWidth;
          if ((other.flags & 3) == 3)
          {
            // three boxes laid out along the other actor's facing
            boxCount = 3;
            short size;
            // The side boxes sit one third of stats[8] ahead of and behind the centre along the
            // other actor's direction, which steps 16 angle units per state[1].
            int sideBoxOffsetX = MathUtil.fromFixed((size = other.stats[8]) * MathUtil.cos(256 - other.state[1] * 16) / 3);
            int sideBoxOffsetY = MathUtil.fromFixed(size * MathUtil.sin(256 - other.state[1] * 16) / 3);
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
            otherBoxHeight = halfH * 2;
            otherBoxWidth = halfW * 2;
            otherBoxLefts[0] = other.posX - halfW;
            otherBoxTops[0] = other.posY - halfH;
            otherBoxLefts[1] = other.posX + sideBoxOffsetX - halfW;
            otherBoxTops[1] = other.posY + sideBoxOffsetY - halfH;
            otherBoxLefts[2] = other.posX - sideBoxOffsetX - halfW;
            otherBoxTops[2] = other.posY - sideBoxOffsetY - halfH;
          }
          else
          {
            // A projectile owned by this actor and marked state[6] == 2 never collides with it.
            if ((flags & 3) == 3 && other.state[6] == 2 && other.target == this)
            {
              if (checkAll)
              {
                other = other.nextActor;
                continue;
              }
              other = null;
              continue;
            }
            otherBoxTops[0] = other.posY - other.stats[3];
            otherBoxHeight = other.stats[5];
            otherBoxLefts[0] = other.posX - other.stats[2];
            otherBoxWidth = other.stats[4];
            // Actors in states 1, 4 and 5 use their first stored box instead of the stats offsets.
            if (other.state[0] == 4 || other.state[0] == 1 || other.state[0] == 5)
            {
              otherBoxHeight = other.ownBoxWidths[0];
              otherBoxWidth = other.ownBoxHeights[0];
              otherBoxLefts[0] = other.cornerX[0];
              otherBoxTops[0] = other.cornerY[0];
            }
            boxCount = 1;
          }
          // Every hit point uses the size of the first hit box.
          for (int p = boxCountInUse - 1; p >= 0; p--)
          {
            int left = boxLefts[p];
            int top = boxTops[p];
            int right = left + boxWidths[0];
            int bottom = top + Actor.boxH[0];
            for (int q = boxCount - 1; q >= 0; q--)
            {
              // Edges are inclusive, so boxes that only touch count as contact. overlaps() does
              // not count touching.
              if (otherBoxLefts[q] <= right && otherBoxLefts[q] + otherBoxWidth >= left && otherBoxTops[q] <= bottom && otherBoxTops[q] + otherBoxHeight >= top)
              {
                if (respond && boxCountInUse == 3 && other.state[0] == 3)
                  other.actOn((byte) 12, this);
                this.blockedBy = other;
                if (boxCountInUse == 3 && other.state[0] != 7)
                  hitSolid = true;
                // Solid contact is the default. Only when this actor is in state 1 or 4, or is the
                // player in state 2, does a state 7 actor take the pickup branch below instead.
                if (state[0] != 1 && state[0] != 4 && (state[0] != 2 || Game.player != this) || other.state[0] != 7)
                {
                  // A single point against a three-box actor only marks and reports the contact,
                  // with no physics.
                  if (boxCountInUse == 1 && boxCount == 3)
                  {
                    flags |= 0x200000;
                    this.blockedBy = other;
                    return true;
                  }
                  // A probe without response stops at the first contact, except a three-point hit
                  // on a state 7 actor, which falls through.
                  if (!respond && (boxCountInUse != 3 || other.state[0] != 7))
                  {
                    this.blockedBy = other;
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
                    if (this.speed > speedTable[level][2] || other.speed > speedTable[level][2])
                      Game.spawnEffect((left + otherBoxLefts[q] + otherBoxWidth) / 2, (top + otherBoxTops[q] + otherBoxHeight) / 2, 4);
                    int dx = boxLefts[p] - otherBoxLefts[0];
                    int dy = otherBoxTops[0] - boxTops[p];
                    // When this actor moves away from the box on an axis, the lever arm on that
                    // axis is cut to a quarter before the torque is formed.
                    if ((otherBoxLefts[q] - boxLefts[p]) * this.offsetX < 0)
                      dx /= 4;
                    if ((otherBoxTops[q] - boxTops[p]) * this.offsetY < 0)
                      dy /= 4;
                    int avgSize = (other.stats[8] + stats[8]) / 2;
                    int impact;
                    int myMagnitude = (impact = MathUtil.abs(this.offsetX) + MathUtil.abs(this.offsetY)) + 1;
                    if (state[0] == 2)
                      impact *= 2;
                    int torque = (this.offsetY * dx + this.offsetX * dy) / avgSize;
                    if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0)
                    {
                      other.turnRate = torque;
                      if ((other.flags & 4) != 0)
                        other.turnRate /= 4;
                      if (state[0] == 2)
                      {
                        turnRate = -other.turnRate << 1;
                        heading += turnRate;
                        refreshSprite();
                        turnRate /= 5;
                      }
                    }
                    int otherMagnitude = MathUtil.abs(other.offsetX) + MathUtil.abs(other.offsetY) + 1;
                    int myMass = MathUtil.fromFixed(MathUtil.fromFixed(myMagnitude));
                    int otherMass = MathUtil.fromFixed(MathUtil.fromFixed(otherMagnitude));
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
                      if ((otherBoxLefts[0] - boxLefts[0]) * this.offsetX > 0)
                      {
                        // Mixes a share-weighted momentum average with this actor's own velocity,
                        // weighted by torque. Both actors end with the same velX. Example: velX
                        // 10, other.velX 0, equal shares, torque 0, impact 10 gives (0 + 1000/200
                        // * 11) / 11 = 5.
                        int blended = (this.offsetX * MathUtil.abs(torque)
                            + (other.offsetX * otherShare + this.offsetX * myShare) / (otherShare + myShare) * (impact + 1 - MathUtil.abs(torque)))
                            / (impact + 1);
                        other.offsetX = blended;
                        this.offsetX = blended;
                      }
                    }
                    else
                    {
                      this.offsetX = 0;
                      other.offsetX = 0;
                    }
                    if ((other.flags & 0x80000) == 0 && (flags & 0x80000) == 0)
                    {
                      if ((otherBoxTops[0] - boxTops[0]) * this.offsetY > 0)
                      {
                        int blended = (this.offsetY * MathUtil.abs(torque)
                            + (other.offsetY * otherShare + this.offsetY * myShare) / (otherShare + myShare) * (impact + 1 - MathUtil.abs(torque)))
                            / (impact + 1);
                        other.offsetY = blended;
                        this.offsetY = blended;
                      }
                    }
                    else
                    {
                      this.offsetY = 0;
                      other.offsetY = 0;
                    }
                    int oldOtherSpeed = other.speed;
                    // Speed becomes the velocity projected on the facing direction. The change in
                    // speed, divided by speedTable[0][6], is the damage.
                    other.speed = MathUtil.fromFixed(MathUtil.fromFixed(other.offsetY * MathUtil.sin(256 - other.state[1] * 16)
                        + other.offsetX * MathUtil.cos(256 - other.state[1] * 16))) * Game.speedScale;
                    if ((other.flags & 3) == 3)
                      other.takeDamage(MathUtil.abs((other.speed - oldOtherSpeed) * 1 / speedTable[0][6]));
                    int oldSpeed = this.speed;
                    this.speed = MathUtil.fromFixed(MathUtil.fromFixed(this.offsetY * MathUtil.sin(256 - state[1] * 16) + this.offsetX * MathUtil.cos(256 - state[1] * 16)))
                        * Game.speedScale;
                    if ((flags & 3) == 3)
                      takeDamage(MathUtil.abs((this.speed - oldSpeed) * 1 / speedTable[0][6]));
                    if (state[0] == 2)
                    {
                      // The gear index in state[17] drops until its table speed no longer exceeds
                      // the new speed, and never goes below 0.
                      if (state[17] > 0)
                      {
                        while (state[17] > 0 && speedTable[level][state[17]] > this.speed)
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
                    if (otherBoxLefts[q] >= left)
                      overlapX = -(otherBoxLefts[q] - right);
                    else
                      overlapX = -(otherBoxLefts[q] + otherBoxWidth - left);
                    int overlapY;
                    if (otherBoxTops[q] >= top)
                      overlapY = -(otherBoxTops[q] - bottom);
                    else
                      overlapY = -(otherBoxTops[q] + otherBoxHeight - top);
                    int absX = MathUtil.abs(overlapX);
                    int absY = MathUtil.abs(overlapY);
                    if (absX <= absY)
                      pushApart(other, overlapX, absX * (overlapY < 0 ? -1 : 1), otherShare, myShare);
                    else
                      pushApart(other, absY * (overlapX < 0 ? -1 : 1), overlapY, otherShare, myShare);
                    // Without checkAll, the first resolved box ends the call.
                    if (!checkAll)
                      return true;
                  }
                  else if (boxCountInUse == 3 && (other.state[0] == 4 || other.state[0] == 1 || other.state[0] == 5))
                  {
                    // A state 5 actor ends the call even when checkAll is set.
                    if (other.state[0] == 5)
                      return hitSolid;
                    if ((other.flags & 0x400) == 0 && ((other.flags & 0x100) == 0 || other.state[0] == 4))
                    {
                      other.actOn(11, this);
                      if (this.speed >= speedTable[level][2])
                        other.knockBackFrom(this);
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
                    if (Game.questItemType == other.typeId && (other.flags & 0x800) != 0)
                    {
                      state[8] = (byte) other.typeId;
                      actOn((byte) 7, Game.player);
                      tookQuestItem = true;
                    }
                  }
                  else
                  {
                    boolean important = (other.flags & 0x800) != 0;
                    Game.collectItem(other.typeId, other.stats[9], important);
                    if (important)
                    {
                      if (Game.questItemType != -1)
                        state[8] = (byte) other.typeId;
                      else
                        state[8] = -1;
                      if (Game.eventType == 8)
                      {
                        Game.eventActor = null;
                        Game.clearSelection();
                      }
                    }
                    if (other.placedRecordIndex > -1)
                      Game.markCollected(other);
                  }
                  // The item is removed in both branches, even when a state 4 actor did not take
                  // it.
                  other.returnToPool();
                  return true;
                }
              }
            }
          }
        }
        if (checkAll)
        {
          other = other.nextActor;
          continue;
        }
        other = null;
        continue;
      }
      // A skipped candidate ends a single-actor check with false.
      if (!checkAll)
        return false;
      other = other.nextActor;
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
    Actor.carExitState = 0;
    Game.actorsChanged = true;
    stats[1] = 100;
    sprite = new Sprite(Game.frames[kind],posX,posY);
    Actor.resetCounters();
    // The sprite is built with the raw coordinates before they are converted to fixed point.
    posX = MathUtil.toFixed(posX);
    posY = MathUtil.toFixed(posY);
    boxPartCount = 1;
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
    if(this.aimingCursor) return;
    final int pixelX = MathUtil.fromFixed(posX);
    final int pixelY = MathUtil.fromFixed(posY);
    final int x = pixelX - TileMap.getScrollX(0);
    final int y = pixelY - TileMap.getScrollY(0);
    // Red and blue follow the shade, and green is always full. For example, shade 5 gives
    // 0x32FF32.
    MathUtil.setColor((shade*10&0xFF)<<16 | 0xFF00 | shade * 10 & 0xFF);
    MathUtil.drawLine(x-size,y-size,x-size/2,y-size);
    MathUtil.drawLine(x-size,y-size,x-size,y-size/2);
    MathUtil.drawLine(x-size,y+size,x-size/2,y+size);
    MathUtil.drawLine(x-size,y+size,x-size,y+size/2);
    MathUtil.drawLine(x+size,y-size,x+size/2,y-size);
    MathUtil.drawLine(x+size,y-size,x+size,y-size/2);
    MathUtil.drawLine(x+size,y+size,x+size/2,y+size);
    MathUtil.drawLine(x+size,y+size,x+size,y+size/2);
  }

  public final void render(final Frame frame, final int margin)
  {
    int mirror = 0;
    if(sprite.getOrientation() == 2) mirror = 1;
    frame.getAnimBounds(bounds,sprite.animation,sprite.frameIndex,MathUtil.fromFixed(posX),MathUtil.fromFixed(posY),mirror);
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
    this.coveredTileArea[0] = -1;
    Game.queryArea(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], this.coveredTileArea);
    if (this.coveredTileArea[0] != -1) {
      int sortY = MathUtil.fromFixed(this.posY);
      // Attacking actors sort by the lowest attack point, so the attack draws above what it
      // overlaps.
      if (this.state[0] == 2 || this.state[0] == 3) {
        Actor.updateHitPolygon(this);
        for (int i = 0; i < this.hitboxVertices.length; i += 2) {
          if (this.hitboxVertices[i + 1] > sortY) {
            sortY = this.hitboxVertices[i + 1];
          }
        }
      }
      Game.queueDraw(this, MathUtil.graphics, this.coveredTileArea, this.layer, sortY / 16);
    }
  }

  // True when the corners and the centre of the actor's bounds all lie on tiles above its
  // layer and at least one of them carries the 0x40 flag.
  private static boolean canReach(final Actor actor)
  {
    if(actor == Actor.cursor) return false;
    if (actor.sprite == null || !actor.isUnblocked())
    {
      return false;
    }
    final Frame frame = actor.sprite.frame;
    if (actor.sprite.animation == -1 || actor.sprite.frameIndex == -1)
    {
      return false;
    }
    actor.render(frame,0);

    boolean anyBridgeTile = false;
    // Masking off 0xe0 leaves the tile height. A height of 15, or one not above the actor's layer,
    // fails the sample.
    final int topLeft = Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[0], actor.bounds[1])) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[0], actor.bounds[1])) & 0x40) != 0) anyBridgeTile = true;
    if (topLeft <= actor.layer || topLeft == 15) return false;

    final int topRight = Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[2], actor.bounds[1])) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[2], actor.bounds[1])) & 0x40) != 0) anyBridgeTile = true;
    if (topRight <= actor.layer || topRight == 15) return false;

    final int bottomRight = Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[2], actor.bounds[3])) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[2], actor.bounds[3])) & 0x40) != 0) anyBridgeTile = true;
    if (bottomRight <= actor.layer || bottomRight == 15) return false;

    final int bottomLeft = Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[0], actor.bounds[3])) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, actor.bounds[0], actor.bounds[3])) & 0x40) != 0) anyBridgeTile = true;
    if (bottomLeft <= actor.layer || bottomLeft == 15) return false;

    final int midX = actor.bounds[0]+(actor.bounds[2]-actor.bounds[0])/2;
    final int midY = actor.bounds[1]+(actor.bounds[3]-actor.bounds[1])/2;

    final int middle = Game.tileFlags(0, TileMap.tileAt(0, midX, midY)) & ~0xe0;
    if ((Game.tileFlags(0, TileMap.tileAt(0, midX, midY)) & 0x40) != 0) anyBridgeTile = true;
    if (middle <= actor.layer || middle == 15) return false;

    if(anyBridgeTile) return true;
    return false;
  }

  private boolean hasClearPath(final Actor a)
  {
    if(isAirborne) return false;
    Frame frame;
    if((frame = this.sprite.frame) == null) return false;
    final short frameId = frame.sequenceFrames[this.sprite.animation];
    int[] points;
    // The pairs at indices 4 to 11 are used, so at least 12 values are required. The points come
    // from frame 0 of the sequence, while the flips come from sequenceFrames.
    if((points = frame.getPoints(frame.frameIndex(this.sprite.animation, 0) & 0xFF)) == null) return false;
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

    int corner1 = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX) + points[4], MathUtil.fromFixed(this.posY) + points[5])) & ~0xe0;
    if(corner1 <= (a.layer+1)) return false;
    int corner2 = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX) + points[6], MathUtil.fromFixed(this.posY) + points[7])) & ~0xe0;
    if(corner2 <= (a.layer+1)) return false;
    int corner3 = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX) + points[8], MathUtil.fromFixed(this.posY) + points[9])) & ~0xe0;
    if(corner3 <= (a.layer+1)) return false;
    int corner4 = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX) + points[10], MathUtil.fromFixed(this.posY) + points[11])) & ~0xe0;
    if(corner4 <= (a.layer+1)) return false;
    int centre = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
    if(centre <= (a.layer+1)) return false;
    // The path fails when either pair of adjacent samples differs in height by exactly one.
    if(MathUtil.abs(corner2 - corner1) != 1 && MathUtil.abs(corner4 - corner3) != 1) return true;
    return false;
  }

  private static void drawArrow(final int x, final int y, final int r, final int fillColor, final int outlineColor, final boolean pointsUp)
  {
    final int screenX = MathUtil.fromFixed(x) - TileMap.getScrollX(0);
    // The arrow bobs by 0 to 3 pixels with the frame counter.
    final int screenY = MathUtil.fromFixed(y) - TileMap.getScrollY(0) + (MathUtil.frameCounter & 0x3);
    // When b is set, the apex points up. Otherwise it points down.
    if (pointsUp) {
      MathUtil.setColor(fillColor);
      MathUtil.fillTriangle(screenX - r, screenY, screenX + r, screenY, screenX, screenY - r);
      MathUtil.setColor(outlineColor);
      drawTriangle(screenX - r, screenY, screenX + r, screenY, screenX, screenY - r);
      return;
    }
    MathUtil.setColor(fillColor);
    MathUtil.fillTriangle(screenX - r, screenY, screenX + r, screenY, screenX, screenY + r);
    MathUtil.setColor(outlineColor);
    drawTriangle(screenX - r, screenY, screenX + r, screenY, screenX, screenY + r);
  }

    /**
     * Draws at screen coordinates: world position in pixels minus the view origin. Menus and
     * actionMode 6 draw nothing, but the frame index and repeat count are still reset.
     */
    private void drawHeroOnFoot() {
        sprite.frame.setPalette(0);
        sprite.frame.tintIndex = -1;
        if (Game.menuOpen || actionMode == 6) {
            return;
        }

        if (Game.debugView) {
            setAnimFrame(this, 29, state[1], -1);
        }
        sprite.setPosition(MathUtil.fromFixed(posX) - TileMap.getScrollX(0),
                MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
        sprite.frame.setPalette(0);

        boolean reachable;
        if ((reachable = canReach(this)) && layer != -1 && actionMode != 3) {
            // show the last frame; the very first call only raises the flag
            sprite.frame.setPalette(sprite.frame.paletteCount - 1);
            if (!redrawPlayerLast) {
                redrawPlayerLast = true;
                return;
            }
        }

        if ((flags & 1024) == 1024 && !pushBackActive) {
            if (idleTicks > 1000) {
                // -1025 is ~1024, so only that flag is cleared, after more than 1000 idle ticks.
                flags &= -1025;
                Game.hudMode = 1;
            } else {
                setAnimFrame(this, 29, state[1], 1);
            }
        }

        if (animFrame != 18 && actionMode != 2 && (actionMode != 5 || actionState != 12) && !reachable
                || getAnimFrame(this) == 5) {
            int shadowOffsetX = 0;
            if (actionMode == 7 && comboStep == 3) {
                if (target.posX < posX) {
                    shadowOffsetX = -comboSteps[(comboStep + 1) * frameStride + 2];
                } else {
                    shadowOffsetX = comboSteps[(comboStep + 1) * frameStride + 2];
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

                if (dropJumpPlanned) {
                    drawShadowOfSize(MathUtil.fromFixed(posX) - TileMap.getScrollX(0) + shadowOffsetX,
                            arcStartY + arcTravelY - TileMap.getScrollY(0), this, size);
                } else if (gapJumpPlanned) {
                    int floor = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX),
                            MathUtil.fromFixed(posY))) & -225;
                    // The drop is kept between 0 and 6 levels, and each level lowers the sprite 8
                    // pixels, so the deepest drop is 48.
                    if (floor > layer) {
                        floor = layer;
                    }

                    int drop = layer - floor;
                    if (drop > 6) {
                        drop = 6;
                    }

                    int drawY = MathUtil.fromFixed(posY) + drop * 16 / 2;
                    int dropSize;
                    if (drop >= 6) {
                        dropSize = 2;
                    } else if (drop >= 1) {
                        dropSize = 1;
                    } else {
                        dropSize = 0;
                    }

                    drawShadowOfSize(MathUtil.fromFixed(posX) - TileMap.getScrollX(0) + shadowOffsetX,
                            drawY - TileMap.getScrollY(0), this, dropSize);
                } else {
                    drawShadowOfSize(MathUtil.fromFixed(posX) - TileMap.getScrollX(0) + shadowOffsetX,
                            MathUtil.fromFixed(posY) - TileMap.getScrollY(0), this, size);
                }
            } else if (attachKind != -1) {
                if (animFrame != 18 && actionMode != 2) {
                    // attachSide 0 shifts the drawing 8 px right, 2 shifts it 8 px left, and 3 leaves
                    // it in place. Any other value draws nothing.
                    if (attachSide == 0) {
                        drawFullShadow(MathUtil.fromFixed(posX) + 8 - TileMap.getScrollX(0) + shadowOffsetX,
                                MathUtil.fromFixed(posY) - TileMap.getScrollY(0), this);
                    } else if (attachSide == 2) {
                        drawFullShadow(MathUtil.fromFixed(posX) - 8 - TileMap.getScrollX(0) + shadowOffsetX,
                                MathUtil.fromFixed(posY) - TileMap.getScrollY(0), this);
                    } else if (attachSide == 3) {
                        drawFullShadow(MathUtil.fromFixed(posX) - TileMap.getScrollX(0) + shadowOffsetX,
                                MathUtil.fromFixed(posY) - TileMap.getScrollY(0), this);
                    }
                }
            } else {
                drawFullShadow(MathUtil.fromFixed(posX) - TileMap.getScrollX(0) + shadowOffsetX,
                        MathUtil.fromFixed(posY) - TileMap.getScrollY(0), this);
            }
        }

        if (reachable && layer != -1) {
            drawArrow(posX, posY, 8, 16777215, 3937113, false);
        }

        sprite.draw();
        if (actionMode == 11 && altTarget.state[0] == 3 && chaseAccum >= MathUtil.toFixed(50)) {
            showSpeech(MathUtil.getText(141));
        }

        if (attachKind != -1 && axis == 1 && actionState == 0) {
            MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }

        initParts();
        if ((attachSide != 2 && attachSide != 0 || attachKind != 0 || actionMode != 5) && !reachable) {
            Frame frame = sprite.frame;
            if (sprite.frameIndex != -1) {
                findTarget(frame);
            }
        }

        if (debugDrawOrigin) {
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
        if (Game.frames[kind] == null) {
            return;
        }

        Game.frames[kind].getFrameBounds(bounds, frameIndex, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0);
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

        sprite.frame.getAnimBounds(bounds, frameIndex, part, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0);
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
        int cellFlags = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX),
                MathUtil.fromFixed(posY)));
        int height = cellFlags & -225;
        // Returns false only on a bit-64 cell whose height is at or below the actor's layer.
        if ((cellFlags & 64) != 0 && layer >= height) {
            return false;
        }

        return true;
    }

    private static void pickUpItem(Actor item) {
        // All item fields are read before returnToPool, which runs last.
        boolean questItem = (item.flags & 2048) != 0;
        Game.collectItem(item.typeId, item.stats[9], questItem);
        Game.effects.setAnimation(14, 1);
        Game.cameraTargetX = MathUtil.fromFixed(item.posX);
        Game.cameraTargetY = MathUtil.fromFixed(item.posY);
        if (item.placedRecordIndex > -1) {
            Game.markCollected(item);
        }

        item.returnToPool();
    }

    /**
     * Moves one step by (moveX, moveY), each -1, 0 or 1, checking cell heights, nearby actors and
     * map units. When blocked it puts the actor back at homeX/homeY, not at the pre-step position,
     * and may retry in another direction.
     */
    private void tryMove(int moveX, int moveY) {
        // moveRetryDepth counts nested retries. At 3 it is cleared and the move is dropped, which
        // bounds the recursion below.
        if (moveRetryDepth >= 3) {
            moveRetryDepth = 0;
            return;
        }

        int cell = TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
        int cellFlags = Game.tileFlags(0, cell);
        int startX = homeX;
        int startY = homeY;
        bodyFlags = cellFlags;
        int stepPxX;
        int stepPxY;
        if (moveX != 0 && moveY != 0) {
            stepPxX = MathUtil.fromFixed(MathUtil.fixMul(baseStepX, MathUtil.cos(32)) * MathUtil.frameTime);
            stepPxY = MathUtil.fromFixed(MathUtil.fixMul(baseStepY, MathUtil.sin(32)) * MathUtil.frameTime);
        } else {
            stepPxX = MathUtil.fromFixed(baseStepX * MathUtil.frameTime);
            stepPxY = MathUtil.fromFixed(baseStepY * MathUtil.frameTime);
        }

        copyParts();
        posX += moveX * (moveRetryDepth > 0 ? stepPxX >> 1 : stepPxX);
        posY += moveY * (moveRetryDepth > 0 ? stepPxY >> 1 : stepPxY);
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
        // The probe point lies half the box extent ahead. ownBoxWidths[0] and heights[0] act as
        // box width and height, as the overlap tests below add them to cornerX[0] and cornerY[0].
        int probeX = MathUtil.wrapSum(posX, moveX * ownBoxWidths[0] >> 1);
        int probeY = MathUtil.wrapSum(posY, moveY * ownBoxHeights[0] >> 1);
        // The probe must lie inside the map and at least 32 pixels below its top edge.
        boolean outOfMap = !(MathUtil.fromFixed(probeX) >= 0 && MathUtil.fromFixed(probeY) - 32 >= 0
                && MathUtil.fromFixed(probeX) < TileMap.getWidth(0) && MathUtil.fromFixed(probeY) < TileMap.getHeight(0));
        // three probe points ahead of the actor
        if (moveX != 0 && moveY == 0) {
            // Horizontal move: all three points share the leading x, at the actor's y, cornerY[0]
            // and cornerY[0] + heights[0].
            int edgeX = MathUtil.wrapSum(posX, moveX * ownBoxWidths[0] >> 1);
            probePointX[0] = edgeX;
            probePointX[1] = edgeX;
            probePointX[2] = edgeX;
            probePointY[0] = posY;
            probePointY[1] = cornerY[0];
            probePointY[2] = MathUtil.wrapSum(cornerY[0], ownBoxHeights[0]);
        } else if (moveX == 0 && moveY != 0) {
            // Vertical move: all three points share the leading y, at the actor's x, cornerX[0]
            // and cornerX[0] + ownBoxWidths[0].
            int edgeY = MathUtil.wrapSum(posY, moveY * ownBoxHeights[0] >> 1);
            probePointY[0] = edgeY;
            probePointY[1] = edgeY;
            probePointY[2] = edgeY;
            probePointX[0] = posX;
            probePointX[1] = cornerX[0];
            probePointX[2] = MathUtil.wrapSum(cornerX[0], ownBoxWidths[0]);
        } else {
            // Diagonal move: point 0 is the leading corner, point 1 lies ahead only in y, and
            // point 2 lies ahead only in x.
            probePointX[0] = MathUtil.wrapSum(posX, moveX * ownBoxWidths[0] >> 1);
            probePointY[0] = MathUtil.wrapSum(posY, moveY * ownBoxHeights[0] >> 1);
            probePointX[1] = posX;
            probePointY[1] = probePointY[0];
            probePointX[2] = probePointX[0];
            probePointY[2] = posY;
        }

        // These static arrays are shared, and each nested tryMove call overwrites them. A caller
        // must read them before recursing, as the retry below does while building its arguments.
        probeTiles[0] = TileMap.tileAt(0, MathUtil.fromFixed(probePointX[0]), MathUtil.fromFixed(probePointY[0]));
        probeTiles[1] = TileMap.tileAt(0, MathUtil.fromFixed(probePointX[1]), MathUtil.fromFixed(probePointY[1]));
        probeTiles[2] = TileMap.tileAt(0, MathUtil.fromFixed(probePointX[2]), MathUtil.fromFixed(probePointY[2]));
        probeTileFlags[0] = Game.tileFlags(0, probeTiles[0]);
        probeTileFlags[1] = Game.tileFlags(0, probeTiles[1]);
        probeTileFlags[2] = Game.tileFlags(0, probeTiles[2]);
        // & -225 clears bits 32, 64 and 128 (224), leaving the cell height. Bit 64 is tested
        // separately as its own flag.
        probeHeights[0] = probeTileFlags[0] & -225;
        probeHeights[1] = probeTileFlags[1] & -225;
        probeHeights[2] = probeTileFlags[2] & -225;
        if (tryDoorHere()) {
            if (Game.heldItem != -1) {
                Game.showHint = true;
                Game.pendingMessage = 30;
                Game.showMessage(Game.pendingMessage);
            } else {
                Game.showHint = true;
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
        if (((hereFlags = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY)))) & 64) != 0) {
            if (layer < (hereFlags & -225)) {
                boolean onBridge = (bodyFlags & 64) != 0 && (bodyFlags & -225) == layer;
                blockedA = !((probeTileFlags[0] & 64) != 0 && !onBridge || layer == probeHeights[0]);
                blockedB = !((probeTileFlags[1] & 64) != 0 && !onBridge || layer == probeHeights[1]);
                blockedC = !((probeTileFlags[2] & 64) != 0 && !onBridge || layer == probeHeights[2]);
            } else {
                blockedA = probeHeights[0] != layer;
                blockedB = probeHeights[1] != layer;
                blockedC = probeHeights[2] != layer;
            }
        } else {
            blockedA = (probeTileFlags[0] & 64) == 0 && layer != probeHeights[0];
            blockedB = (probeTileFlags[1] & 64) == 0 && layer != probeHeights[1];
            blockedC = (probeTileFlags[2] & 64) == 0 && layer != probeHeights[2];
        }

        if (blockedA || blockedB || blockedC || outOfMap) {
            // A block is final only when leaving the map or when a height step exceeds one level.
            // The upper bound is tested on all three points, the lower bound on point 0 only.
            // Layer -1 skips the height test. A one-level step falls through and takes point 0's
            // height.
            if ((probeHeights[0] > layer + 1 || probeHeights[1] > layer + 1 || probeHeights[2] > layer + 1 || probeHeights[0] < layer - 1)
                    && layer != -1 || outOfMap) {
                if (actionMode == 5) {
                    if (((probeTileFlags[0] & 64) == 0 && (probeTileFlags[1] & 64) == 0 && (probeTileFlags[2] & 64) == 0 || moveX == 0)
                            && tryTakeCover(cell, moveX, moveY)) {
                        setCoverSide(moveX, moveY);
                        return;
                    }
                } else if (Game.eventIndex > 0 && (Game.eventType == 41 || Game.eventType == 1)) {
                    target2 = pickTarget(this, false);
                    aggroTimer = 0;
                    if (target2 != null && (state[3] == 3 || state[3] == 5)) {
                        focusUnit = pickTarget(this, true);
                        focusAimTime = 0;
                    }
                }

                // A blocked step inside a portal rectangle asks Game for the warp.
                if (tryPortalHere()) {
                    Game.triggerEvent((byte) 5, (byte) 1);
                    return;
                }

                // Only straight moves try tryMove. A diagonal move or a failed attempt
                // clears blockCounter.
                if (MathUtil.abs(moveX) != MathUtil.abs(moveY) && tryMove(cell, moveX, moveY)) {
                    if (blockCounter == -1) {
                        return;
                    }
                } else {
                    blockCounter = -1;
                }

                // Only a first attempt (moveRetryDepth == 0) can enter state 2. While cooldown is
                // not -1, the actor is only put back.
                if (planMove(cell, moveX, moveY) && moveRetryDepth == 0) {
                    if (climbHoldCount == -1) {
                        this.moveDirX = moveX;
                        this.moveDirY = moveY;
                        setState(2);
                        attachKind = 0;
                        actionState = 13;
                        return;
                    }

                    posX = startX;
                    posY = startY;
                    return;
                }

                climbHoldCount = -1;
                int triedX = posX;
                int triedY = posY;
                posX = startX;
                posY = startY;
                if (moveRetryDepth < 3 && blockCounter == -1) {
                    ++moveRetryDepth;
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

                    tryMove(probePointX[corner] - triedX > 0 ? 1 : probePointX[corner] - triedX == 0 ? 0 : -1,
                            probePointY[corner] - triedY > 0 ? 1 : probePointY[corner] - triedY == 0 ? 0 : -1);
                }

                return;
            }

            // A one-level step up or down takes the height of the leading point.
            layer = probeHeights[0];
        }

        climbHoldCount = -1;
        Actor other = firstActor;
        while (other != null) {
            // next is saved before the body runs, since the body may call returnToPool on other.
            Actor next = other.nextActor;
            if (other != Game.player && approxDistanceToUnit(other) <= MathUtil.toFixed(110)
                    && MathUtil.abs(layer - other.layer) < 2) {
                // Actors with state[0] 7 are collected on overlap, using the same steps as
                // pickUpItem. In stage 8, collecting the selected actor also clears the selection.
                if (other.state[0] == 7) {
                    updateHitPolygon(this);
                    updateHitPolygon(other);
                    if (separateActors(this, other, false)) {
                        boolean questItem = (other.flags & 2048) != 0;
                        Game.collectItem(other.typeId, other.stats[9], questItem);
                        Game.effects.setAnimation(14, 1);
                        Game.cameraTargetX = MathUtil.fromFixed(other.posX);
                        Game.cameraTargetY = MathUtil.fromFixed(other.posY);
                        if (other.placedRecordIndex > -1) {
                            Game.markCollected(other);
                        }

                        other.returnToPool();
                        if (Game.eventType == 8 && Game.eventActor == other) {
                            Game.eventActor = null;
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
                            other.computeBounds();
                            other.copyParts();
                        }

                        updateHitPolygon(this);
                        if (separateActors(this, other, true)) {
                            // actionPhase rises by two per blocked push, once here and once in the
                            // test below. Starting from 0, the push therefore begins on the fourth
                            // consecutive blocked step: 2, 4, 6, then 8 >= 7.
                            other.actionPhase++;
                            posX = startX;
                            posY = startY;
                            if (++other.actionPhase >= 7) {
                                this.moveDirX = moveX;
                                this.moveDirY = moveY;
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
                } else if (probeX <= other.cornerX[0] + other.ownBoxWidths[0] && probeX >= other.cornerX[0]
                        && probeY <= other.cornerY[0] + other.ownBoxHeights[0] && probeY >= other.cornerY[0]
                        && other.state[6] != 2 && other.state[6] != 43) {
                    posX = startX;
                    posY = startY;
                    if (other.state[0] == 4 && other.state[6] == 0 && (other.flags & 32) != 32) {
                        other.setAction((byte) 45, this);
                        Game.tracker.setAnimation(3, 1);
                        other.cooldown = 0;
                    }

                    if (Game.eventIndex != -1 && Game.eventType == 13 && !Game.inputLocked && other == Game.eventActor) {
                        Game.trigger();
                    }

                    if (moveRetryDepth < 2) {
                        ++moveRetryDepth;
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

        int currentCell;
        if ((currentCell = TileMap.cellIndexOf(posX, posY)) >= 0 && cellActorLists != null) {
            Actor unit = cellActorLists[currentCell];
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

                // The test uses hitboxVertices 0 and 4 as the x range and 1 and 5 as the y range, in
                // pixels converted to fixed-point. The move continues only if tryBreakOnImpact returns
                // true.
                if (probeX >= MathUtil.toFixed(unit.hitboxVertices[0]) && probeX <= MathUtil.toFixed(unit.hitboxVertices[4])
                        && probeY >= MathUtil.toFixed(unit.hitboxVertices[1]) && probeY <= MathUtil.toFixed(unit.hitboxVertices[5])
                        && MathUtil.abs(layer - unit.layer) <= 2 && !unit.tryBreakOnImpact(this)) {
                    posX = startX;
                    posY = startY;
                    if (moveRetryDepth < 2) {
                        ++moveRetryDepth;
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

        Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), moveX, moveY);
        // Reached only when the step stands.
        lastDx = moveX;
        lastDy = moveY;
        speed = baseStepX;
    }

    private void slideToTarget() {
        int startX = posX;
        int startY = posY;
        // Each call slides 1.5 times the base step, so 16 px becomes 24, toward slideTargetX/slideTargetY. An
        // axis stops once it reaches its clamp, so it can overshoot by up to one step.
        int stepX = MathUtil.fromFixed(baseStepX * MathUtil.frameTime) * 24 / 16;
        int stepY = MathUtil.fromFixed(baseStepY * MathUtil.frameTime) * 24 / 16;
        if (moveDirX > 0 && posX < slideTargetX || moveDirX < 0 && posX > slideTargetX) {
            posX += moveDirX * stepX;
        }

        if (moveDirY > 0 && posY < slideTargetY || moveDirY < 0 && posY > slideTargetY) {
            posY += moveDirY * stepY;
        }

        Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), moveDirX, moveDirY);
        // When neither axis moved, the slide is over: the animation resets and the state returns
        // to previousActionMode.
        if (startX == posX && startY == posY) {
            if ((MathUtil.debugMask & 1) == 0) {
            }

            setAnimFrame(this, 0, state[1], -1);
            setState(previousActionMode);
        }
    }

    /**
     * Steps 8 px at a time along dx, dy until the actor no longer overlaps other, for at most 25
     * steps (200 px). That spot and the one a step beyond must both be free of higher bit-64
     * cells, isBlocked and collideWithActors hits. slideTargetX/slideTargetY record the first spot.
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
        int startFlags = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX),
                MathUtil.fromFixed(posY)));

        int tries = 0;
        while (tries < 25) {
            posX += moveDirX * stepX;
            posY += moveDirY * stepY;
            updateHitPolygon(this);
            if (separateActors(this, other, false)) {
                tries++;
                continue;
            }

            int flagsHere;
            if (((flagsHere = Game.tileFlags(0, TileMap.tileAt(0,
                    MathUtil.fromFixed(posX), MathUtil.fromFixed(posY)))) & 64) != 0 && (startFlags & 64) != 0
                    && (flagsHere & -225) > (startFlags & -225) || collideWithWorld(this, false)) {
                // The false returns here leave posX and posY moved. The caller in tryMove puts the
                // actor back at its start.
                return false;
            }

            if (collideWithActors(this, firstActor, false, false) != null) {
                return false;
            }

            slideTargetX = posX;
            slideTargetY = posY;
            posX += moveDirX * stepX;
            posY += moveDirY * stepY;
            if (((flagsHere = Game.tileFlags(0, TileMap.tileAt(0,
                    MathUtil.fromFixed(posX), MathUtil.fromFixed(posY)))) & 64) != 0 && (startFlags & 64) != 0
                    && (flagsHere & -225) > (startFlags & -225) || collideWithWorld(this, false)) {
                return false;
            }

            if (collideWithActors(this, firstActor, false, false) != null) {
                return false;
            }

            // On success, position and layer are restored, and only slideTargetX/slideTargetY change.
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

    /**
     * Returns the chosen candidate without storing it. With b set, it picks a focus unit other
     * than the hero's main target and falls back to that target if none qualifies. Ranking runs in
     * this order, each rule applying only when the earlier ones tie: mark flag 0x800, then
     * state[6] in 26..32, then flag 0x20 while fireStock is positive, then higher state[3], then
     * state[0] other than 2 and 3 at equal level. Otherwise the candidate nearest the hero wins.
     */
    private static Actor pickTarget(final Actor actor, final boolean pickFocus) {
        // Type 0 never keeps an earlier pick, and below it only considers candidates within one
        // layer that have a clear path.
        if (actor.state[3] == 0) {
            actor.target2 = null;
        }
        Actor bestPick = actor.target2;
        if (pickFocus) {
            bestPick = Actor.focusUnit;
        }
        // A pick that is dead, small, in state[0] 6 or state[6] 2 is dropped, and the field it
        // came from is cleared as well.
        if (bestPick != null && (bestPick.state[0] == 6 || bestPick.stats[0] <= 0 || bestPick.pushBackActive || bestPick.state[6] == 2)) {
            bestPick = null;
            if (pickFocus) {
                Actor.focusUnit = null;
            }
            else {
                actor.target2 = null;
            }
        }
        final int actorX = actor.posX;
        final int actorY = actor.posY;
        // Facing comes from state[1]; in state[0] 2 it is stored four times larger.
        int actorFacing = actor.state[1];
        if (actor.state[0] == 2) {
            actorFacing = actor.state[1] / 4;
        }
        int bestPickDistance;
        // n is the distance a candidate must beat; with no pick it starts from a random span.
        if (bestPick != null) {
            bestPickDistance = actor.approxDistanceToUnit(bestPick);
        }
        else {
            bestPickDistance = MathUtil.toFixed(MathUtil.screenHeight());
        }
        for (Actor candidateActor = Actor.firstActor; candidateActor != null; candidateActor = candidateActor.nextActor) {
            if (candidateActor != Game.player && candidateActor != Game.partnerUnit && candidateActor.state[0] != 6 && candidateActor.state[0] != 5 && candidateActor.state[0] != 7
                    && (!pickFocus || candidateActor != Game.player.target2) && candidateActor.state[6] != 3 && candidateActor.state[6] != 2 && candidateActor.state[6] != 43
                    && candidateActor.state[6] != 42 && !candidateActor.pushBackActive && ((candidateActor.flags & 0x20) != 0x20 || candidateActor.state[6] != 7)
                    && (candidateActor.flags & 0x800000) != 0x800000 && (candidateActor.flags & 0x1000) != 0x1000 && (candidateActor.flags & 0x400) != 0x400
                    && (candidateActor.flags & 0x40000000) != 0x40000000
                    && (actor.state[3] != 0 || MathUtil.abs(actor.layer - candidateActor.layer) <= 1 && actor.checkPath(MathUtil.fromFixed(candidateActor.posX), MathUtil.fromFixed(candidateActor.posY)))) {
                // only candidates on the facing side, unless the action mode ignores direction
                if (actorFacing == 2 && candidateActor.posX < actorX || actorFacing == 1 && candidateActor.posY < actorY || actorFacing == 0 && candidateActor.posX > actorX
                        || actorFacing == 3 && candidateActor.posY > actorY || Actor.actionMode == 7 || Actor.actionMode == 5 || Actor.actionMode == 6) {
                    // Candidates are compared by their distance to the hero, not to this actor.
                    final int distance = candidateActor.approxDistanceToUnit(Game.player);
                    boolean typeUp = false;
                    boolean levelUp = false;
                    boolean fireUp = false;
                    boolean rangeUp = false;
                    boolean markUp = false;
                    if (bestPick != null) {
                        typeUp = (bestPick.state[0] == 2 || bestPick.state[0] == 3) && candidateActor.state[0] != 2 && candidateActor.state[0] != 3;
                        levelUp = bestPick.state[3] < candidateActor.state[3];
                        markUp = (bestPick.flags & 0x800) == 0 && (candidateActor.flags & 0x800) != 0;
                        fireUp = (bestPick.flags & 0x20) == 0 && (candidateActor.flags & 0x20) != 0 && Game.fireStock > 0;
                        rangeUp = (bestPick.state[6] < 26 || bestPick.state[6] > 32) && candidateActor.state[6] >= 26 && candidateActor.state[6] <= 32;
                    }
                    // a candidate that outranks the current pick replaces it outright
                    if (actor.state[3] != 0 && Game.isClear(candidateActor.posX, candidateActor.posY) && bestPick != null && (markUp
                            || rangeUp && (bestPick.flags & 0x800) == (candidateActor.flags & 0x800) || fireUp
                            && (bestPick.flags & 0x800) == (candidateActor.flags & 0x800) && (bestPick.state[6] < 26 || bestPick.state[6] > 32)
                            && (candidateActor.state[6] < 26 || candidateActor.state[6] > 32) || levelUp
                            && (bestPick.flags & 0x800) == (candidateActor.flags & 0x800) && (bestPick.flags & 0x20) == (candidateActor.flags & 0x20)
                            && (bestPick.state[6] < 26 || bestPick.state[6] > 32) && (candidateActor.state[6] < 26 || candidateActor.state[6] > 32) || typeUp
                            && (bestPick.flags & 0x800) == (candidateActor.flags & 0x800) && (bestPick.flags & 0x20) == (candidateActor.flags & 0x20)
                            && (bestPick.state[6] < 26 || bestPick.state[6] > 32) && (candidateActor.state[6] < 26 || candidateActor.state[6] > 32)
                            && bestPick.state[3] == candidateActor.state[3])) {
                        bestPickDistance = distance;
                        bestPick = candidateActor;
                    }
                    else {
                        if (bestPick != null) {
                            final boolean markDown = (candidateActor.flags & 0x800) == 0 && (bestPick.flags & 0x800) != 0;
                            final boolean fireDown = (candidateActor.flags & 0x20) == 0 && (bestPick.flags & 0x20) != 0 && Game.fireStock > 0;
                            final boolean levelDown = candidateActor.state[3] < bestPick.state[3];
                            final boolean typeDown = (candidateActor.state[0] == 2 || candidateActor.state[0] == 3) && bestPick.state[0] != 2 && bestPick.state[0] != 3;
                            final boolean rangeDown = (candidateActor.state[6] < 26 || candidateActor.state[6] > 32) && bestPick.state[6] >= 26 && bestPick.state[6] <= 32;
                            // the current pick outranks this candidate
                            if (markDown || rangeDown && (bestPick.flags & 0x800) == (candidateActor.flags & 0x800) || fireDown
                                    && (bestPick.flags & 0x800) == (candidateActor.flags & 0x800) && (bestPick.state[6] < 26 || bestPick.state[6] > 32)
                                    && (candidateActor.state[6] < 26 || candidateActor.state[6] > 32) || levelDown && (bestPick.flags & 0x800) == (candidateActor.flags & 0x800)
                                    && (bestPick.flags & 0x20) == (candidateActor.flags & 0x20) && (bestPick.state[6] < 26 || bestPick.state[6] > 32)
                                    && (candidateActor.state[6] < 26 || candidateActor.state[6] > 32) || typeDown
                                    && (bestPick.flags & 0x800) == (candidateActor.flags & 0x800) && (bestPick.flags & 0x20) == (candidateActor.flags & 0x20)
                                    && (bestPick.state[6] < 26 || bestPick.state[6] > 32) && (candidateActor.state[6] < 26 || candidateActor.state[6] > 32)
                                    && bestPick.state[3] == candidateActor.state[3]) {
                                continue;
                            }
                        }
                        // A candidate at distance 0 from the hero is never taken on distance.
                        if (distance > 0 && distance < bestPickDistance && Game.isClear(candidateActor.posX, candidateActor.posY)) {
                            bestPickDistance = distance;
                            bestPick = candidateActor;
                        }
                    }
                }
            }
        }
        if (pickFocus) {
            if (bestPick == null) {
                bestPick = Game.player.target2;
            }
        }
        else if (bestPick != null && Game.player.state[0] == 1 && Actor.actionMode == 5
                && ((Game.player.attachKind == -1 && !Actor.wasMoving) || (Game.player.flags & 0x18) == 0x18)) {
            Game.player.faceUnit(bestPick);
        }
        return bestPick;
    }

    /**
     * Works only outside combat and raises the alert at most once per call, for the first 0x20
     * actor that Game.isOnScreen accepts.
     */
    private static void checkAlertTrigger() {
        if (Game.alertLevel != 0) {
            return;
        }
        for (Actor actor = Actor.firstActor; actor != null; actor = actor.nextActor) {
            if ((actor.flags & 0x20) == 0x20 && Game.isOnScreen(actor)) {
                raiseAlert();
                return;
            }
        }
    }

    /**
     * n is a row-major cell index: with 40 columns, index 85 is row 2, column 5. The point is
     * random inside that 16-pixel cell, and showImpact takes the column-based x before the
     * row-based y.
     */
    private void shootIntoCell(final int tileIndex) {
        final int tileRow = tileIndex / TileMap.getColumns();
        final int tileColumn = tileIndex - tileRow * TileMap.getColumns();
        final int impactY = MathUtil.toFixed(tileRow * 16 + MathUtil.randomRange(0, 16));
        final int impactX = MathUtil.toFixed(tileColumn * 16 + MathUtil.randomRange(0, 16));
        Game.cellBlocked = false;
        // 0xFFFFFF1F clears bits 5 to 7, as ~0xE0 does in the scans, so only a base code of 0xF
        // marks the cell blocked.
        if ((Game.tileFlags(0, tileIndex) & 0xFFFFFF1F) == 0xF) {
            Game.cellBlocked = true;
        }
        if (this.state[3] == 8 || this.state[3] == 9) {
            final int power = Game.weaponStat(this.state[3], 3);
            final int shotCount;
            if ((shotCount = Game.weaponStat(this.state[3], 1)) > 0) {
                Game.shoot(impactX, impactY, power, shotCount, this);
            }
            Game.showImpact(impactX, impactY, 8);
            Game.playSound(1, 5, true);
        }
        else if (Game.cellBlocked) {
            Game.showImpact(impactX, impactY, 320);
        }
        else {
            Game.showImpact(impactX, impactY, 1);
        }
    }

    private void shootInAimDirection() {
        if (this.state[3] < 1) {
            return;
        }
        int aimX = -1;
        int aimY = -1;
        int aimDir = this.state[1] * 4;
        if (Actor.aimDirectionCode != -1) {
            aimDir = Actor.aimDirectionCode;
        }
        boolean beforeFirstWall = true;
        // One 16-pixel tile in fixed point; the scans step by whole tiles.
        final int fixed = MathUtil.toFixed(16);
        // Game.scanCount and Game.scanHits are shared counters. Every case assumes they are zero
        // on entry and resets them before leaving.
        Game.cellBlocked = false;
        // state[1] times four is always a multiple of four, so cases 2, 6, 10 and 14 are reached
        // only when aimDirectionCode overrides it. Any other value leaves both coordinates at -1, and the
        // move below is still queued with them.
        switch (aimDir) {
            case 12: {
                aimX = this.posX;
                final int limit = Game.viewTop + MathUtil.toFixed(MathUtil.screenHeight()) - 2560;
                // Stops at the limit or at the first tile whose code, bits 5 to 7 ignored, exceeds
                // 4.
                for (int k = 1; this.posY + fixed * k <= limit
                        && (Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY + fixed * k))) & ~0xE0) <= 4; ++k) {
                    ++Game.scanCount;
                }
                aimY = this.posY + fixed * Game.scanCount;
                Game.scanCount = 0;
                break;
            }
            case 14: {
                aimX = Game.viewLeft + MathUtil.toFixed(MathUtil.screenWidth()) - 2560;
                aimY = Game.viewTop + MathUtil.toFixed(MathUtil.screenHeight()) - 2560;
                break;
            }
            case 10: {
                aimX = Game.viewLeft + 2560;
                aimY = Game.viewTop + MathUtil.toFixed(MathUtil.screenHeight()) - 2560;
                break;
            }
            case 8: {
                aimX = Game.viewLeft + 2560;
                aimY = this.posY;
                final int baseLayer = this.layer;
                for (int k = 1; this.posX - fixed * k >= aimX; ++k) {
                    if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX - fixed * k), MathUtil.fromFixed(this.posY))) & ~0xE0) - baseLayer > 2) {
                        Game.scanHits = 1;
                        break;
                    }
                    ++Game.scanCount;
                }
                if (Game.scanCount != 0) {
                    Game.cellBlocked = true;
                    Game.scanDir = 7;
                }
                // cellBlocked survives only when at least one clear tile was passed and a tile
                // more than two layers above this actor was hit. n ends at the clear run, so a hit
                // on the first tile leaves it at the actor.
                if (Game.scanHits == 0) {
                    Game.cellBlocked = false;
                }
                aimX = this.posX - fixed * Game.scanCount;
                // step back in tenths of a tile until the height step is found
                int k = 1;
                // At most nine tenth-tile steps; if no point at least two layers higher is found,
                // n ends nine tenths of a tile beyond the clear run.
                while (k < 10 && Game.cellBlocked) {
                    aimX = this.posX - fixed * Game.scanCount - k++ * fixed / 10;
                    if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(aimX), MathUtil.fromFixed(this.posY))) & ~0xE0) - baseLayer >= 2) {
                        break;
                    }
                }
                Game.scanHits = 0;
                Game.scanCount = 0;
                break;
            }
            case 6: {
                aimX = Game.viewLeft + 2560;
                aimY = Game.viewTop + 2560;
                break;
            }
            case 4: {
                aimX = this.posX;
                final int limit = Game.viewTop + 2560;
                // Every 0xF tile in range adds to scanCount, while scanHits counts only the clear
                // tiles before the first one, because b stays false after that.
                for (int k = 1; this.posY - fixed * k >= limit; ++k) {
                    if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY - fixed * k))) & ~0xE0) == 0xF) {
                        ++Game.scanCount;
                        beforeFirstWall = false;
                    }
                    if (beforeFirstWall) {
                        ++Game.scanHits;
                    }
                }
                if (Game.scanCount > 2) {
                    Game.scanCount = 2;
                }
                aimY = this.posY - fixed * (Game.scanCount + Game.scanHits);
                final int tileCode = Game.terrainAt(0, MathUtil.fromFixed(aimX), MathUtil.fromFixed(aimY));
                // Example: three clear tiles, then four 0xF tiles, give scanHits 3 and scanCount
                // capped at 2, so aimY is five tiles up. If that cell's code is not 5 to 7, aimY falls
                // back to three tiles up and the move is not marked blocked.
                if (Game.scanHits != 0 && Game.scanCount != 0) {
                    Game.cellBlocked = true;
                    if (tileCode >= 5 && tileCode <= 7) {
                        Game.scanDir = tileCode - 5;
                    }
                    else {
                        Game.scanDir = 0;
                        Game.cellBlocked = false;
                        aimY += fixed * Game.scanCount;
                    }
                }
                Game.scanCount = 0;
                Game.scanHits = 0;
                break;
            }
            case 2: {
                aimX = Game.viewLeft + MathUtil.toFixed(MathUtil.screenWidth()) - 2560;
                aimY = Game.viewTop + 2560;
                break;
            }
            case 0: {
                final int limit = Game.viewLeft + MathUtil.toFixed(MathUtil.screenWidth()) - 2560;
                aimY = this.posY;
                final int baseLayer = this.layer;
                for (int k = 1; this.posX + fixed * k <= limit; ++k) {
                    if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX + fixed * k), MathUtil.fromFixed(this.posY))) & ~0xE0) - baseLayer > 2) {
                        Game.scanHits = 1;
                        break;
                    }
                    ++Game.scanCount;
                }
                if (Game.scanCount != 0) {
                    Game.cellBlocked = true;
                    Game.scanDir = 8;
                }
                // Same rule as the leftward scan: blocked only after clear tiles followed by a
                // hit.
                if (Game.scanHits == 0) {
                    Game.cellBlocked = false;
                }
                aimX = this.posX + fixed * Game.scanCount;
                // step forward in tenths of a tile until the height step is found
                int k = 1;
                while (k < 10 && Game.cellBlocked) {
                    aimX = this.posX + fixed * Game.scanCount + k++ * fixed / 10;
                    if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(aimX), MathUtil.fromFixed(this.posY))) & ~0xE0) - baseLayer >= 2) {
                        break;
                    }
                }
                Game.scanHits = 0;
                Game.scanCount = 0;
                break;
            }
            default:
                break;
        }
        // Types 8 and 9 fire only when table column 1 is positive, but they always queue the
        // kind-8 move and the effect. A cell left blocked by the scan uses move kind 320.
        if (this.state[3] == 8 || this.state[3] == 9) {
            final int power = Game.weaponStat(this.state[3], 3);
            final int shotCount;
            if ((shotCount = Game.weaponStat(this.state[3], 1)) > 0) {
                Game.shoot(aimX, aimY, power, shotCount, this);
            }
            Game.showImpact(aimX, aimY, 8);
            Game.playSound(1, 5, true);
        }
        else if (Game.cellBlocked) {
            Game.showImpact(aimX, aimY, 320);
        }
        else {
            Game.showImpact(aimX, aimY, 1);
        }
        Game.refreshAction(this.state[3]);
    }

    /**
     * Runs one action tick. directShotAtTarget and directShotAtFocus are statics: set on an acting tick,
     * they are read on later waiting ticks and cleared only when the wait ends.
     */
    private void updateWeaponFire() {
        if (Game.reloading) {
            if (this.state[0] != 2) {
                // 0xFFFFFFE7 clears the 0x18 bits that the acting path sets; a paused actor
                // outside state[0] 2 does nothing more.
                this.flags &= 0xFFFFFFE7;
                return;
            }
        }
        // Waiting while idleTicks is within column 4 of the table for this type.
        if (this.idleTicks <= Game.weaponStat(this.state[3], 4)) {
            if (this.target2 != null && this.target2.stats[0] > 0 && this.target2.state[0] == 4) {
                this.flags &= 0xFFFFFFE7;
                // A direct attack on an earlier acting tick lets a target in state 4 be finished
                // here with setSpeed(0).
                if (Actor.directShotAtTarget) {
                    if (!this.target2.pushBackActive && this.target2.state[0] == 4 && this.state[0] == 1) {
                        this.animDir = -1;
                        setAnimFrame(this.target2, 0, this.target2.state[1], -1);
                    }
                    if (this.target2.state[0] == 4) {
                        this.target2.setSpeed(0);
                    }
                }
                if ((this.state[3] == 3 || this.state[3] == 5) && Actor.focusUnit != null && Actor.focusUnit != this.target2 && Actor.directShotAtFocus) {
                    if (!Actor.focusUnit.pushBackActive && Actor.focusUnit.state[0] == 4 && this.state[0] == 1) {
                        this.animDir = -1;
                        setAnimFrame(Actor.focusUnit, 0, Actor.focusUnit.state[1], -1);
                    }
                    if (Actor.focusUnit.state[0] == 4) {
                        Actor.focusUnit.setSpeed(0);
                    }
                }
            }
            return;
        }
        if (this.state[0] == 1) {
            setAnimFrame(this, this.animFrame, this.state[1], this.animDir);
        }
        Actor.directShotAtTarget = false;
        Actor.directShotAtFocus = false;
        this.idleTicks = 0;
        int ammo = Game.weaponAmmo[toBaseType(this.state[3])];
        if (this.state[3] != 0 && this.state[0] != 2
                && (Game.eventIndex < 0 || Game.forcedSlot == 0 || Game.eventType != 41 && Game.eventType != 1 && Game.eventType != 59 || this.state[3] != Game.forcedSlot - 1)
                && (Game.eventIndex < 0 || Game.eventType != 27 && Game.eventType != 58)) {
            if (ammo <= 0) {
                return;
            }
            // Types 3 and 5 spend two charges per action, others one. A cooldown of 3 leaves 1 for
            // type 3 and 2 for type 1.
            if (this.state[3] == 3 || this.state[3] == 5) {
                ammo -= 2;
            }
            else {
                --ammo;
            }
            // Exhausted types other than 8 and 9 fall back to type 0. With n negative the tick
            // ends after that; with n zero it continues as type 0.
            if (ammo <= 0 && this.state[3] != 8 && this.state[3] != 9) {
                if (Game.eventIndex != -1 && (Game.eventType == 27 || Game.eventType == 58 || Game.eventType == 37)) {
                    Game.slotRanDry();
                }
                Game.weaponAmmo[toBaseType(this.state[3])] = 0;
                this.setState(0);
                this.state[3] = 0;
            }
            if (ammo < 0) {
                return;
            }
            // When the reset above ran, state[3] is already 0, so the slot written is that of type
            // 0.
            Game.weaponAmmo[toBaseType(this.state[3])] = ammo;
            // The reload starts when the low 16 bits are zero but high bits remain, as with
            // 0x10000; a plain 0 does not reload. updatePowerFade refills the magazine.
            if ((ammo & 0xFFFF) == 0x0 && (ammo & 0xFFFF0000) != 0x0) {
                Game.reloading = true;
            }
        }
        if ((this.flags & 0x18) != 0x18) {
            this.flags |= 0x18;
        }
        if (this == Game.player && this.target2 != null && (this.target2.flags & 0x800) != 0x800) {
            checkAlertTrigger();
        }
        if (this.target2 == null) {
            if (Game.autoPlay) {
                if (Game.dragTarget != null && Game.dragTarget.state[0] == 4) {
                    Game.showImpact(MathUtil.toFixed(TileMap.getScrollX(0) + Game.viewX + Game.viewWidth / 2), MathUtil.toFixed(TileMap.getScrollY(0) + Game.viewY + Game.viewHeight / 2), 2);
                }
                else {
                    Game.showImpact(MathUtil.toFixed(TileMap.getScrollX(0) + Game.viewX + Game.viewWidth / 2), MathUtil.toFixed(TileMap.getScrollY(0) + Game.viewY + Game.viewHeight / 2), 1);
                }
                if (Game.dragTarget != null) {
                    Game.dragTarget.setSpeed(0);
                    Game.dragTarget.actOn(7, null);
                }
                Game.refreshAction(this.state[3]);
                return;
            }
            this.shootInAimDirection();
            return;
        }
        else {
            Game.refreshAction(this.state[3]);
            // Attack directly when the path to a point 32 above the target is clear or the target
            // is within 32. The layer rules must also hold: a reachable target must not be lower,
            // and if this actor is reachable the target must not be higher. attachKind 0 with
            // actionState 0 qualifies on its own.
            Actor.directShotAtTarget = (((this.checkPath(MathUtil.fromFixed(this.target2.posX), MathUtil.fromFixed(this.target2.posY) - 32) || this.approxDistanceToUnit(this.target2) < MathUtil.toFixed(32)) && (!canReach(this.target2) || this.target2.layer >= this.layer) && (!canReach(this) || this.target2.layer <= this.layer)) || (this.attachKind != -1 && this.actionState == 0 && this.attachKind == 0));
            if (this.state[3] >= 8) {
                Actor.directShotAtTarget = true;
            }
            if (!Actor.directShotAtTarget) {
                this.shootInAimDirection();
            }
            else {
                this.attackTarget(this.target2);
            }
            // Only types 3 and 5 act a second time: at focusUnit when one is set, otherwise again
            // at target2.
            if (this.state[3] != 3 && this.state[3] != 5) {
                return;
            }
            if (Actor.focusUnit != null) {
                Actor.directShotAtFocus = (((this.checkPath(MathUtil.fromFixed(Actor.focusUnit.posX), MathUtil.fromFixed(Actor.focusUnit.posY) - 32) || this.approxDistanceToUnit(Actor.focusUnit) < MathUtil.toFixed(32)) && (!canReach(Actor.focusUnit) || Actor.focusUnit.layer >= this.layer) && (!canReach(this) || Actor.focusUnit.layer <= this.layer)) || (this.attachKind != -1 && this.actionState == 0 && this.attachKind == 0));
                if (!Actor.directShotAtFocus) {
                    this.shootInAimDirection();
                }
                else {
                    this.attackTarget(Actor.focusUnit);
                }
            }
            else if (!Actor.directShotAtTarget) {
                this.shootInAimDirection();
            }
            else {
                this.attackTarget(this.target2);
            }
            Game.refreshAction(this.state[3]);
            return;
        }
    }

    /**
     * Resolves one hit on target. A zero distance does nothing.
     */
    private void attackTarget(final Actor target) {
        final int distanceSq;
        if ((distanceSq = this.distanceSqToUnit(target)) <= 0) {
            return;
        }
        // A wider spread is requested only for a focus unit that is not the main target.
        final int excessRange = this.calcRange(target == Actor.focusUnit && target != this.target2);
        final int hitRoll = MathUtil.randomRange(100 - excessRange, 100);
        // far targets may be missed; the shot lands somewhere near them
        if (excessRange != 0 && this.state[3] < 8 && distanceSq > 30 * 30 && hitRoll < Game.weaponStat(this.state[3], 8)) {
            if (this.state[3] > 0) {
                Game.showImpact(target.posX + MathUtil.toFixed(MathUtil.randomRange(-32, 33)), target.posY + MathUtil.toFixed(MathUtil.randomRange(-32, 33)), 1);
            }
            return;
        }
        final int dx = this.posX - target.posX;
        final int dy = this.posY - target.posY;
        int hitPower = Game.weaponStat(this.state[3], 3);
        if (target.state[0] == 4) {
            // Targets in state 4 take 15 extra power at close range and 6 more while an attack is
            // pending.
            if (distanceSq < 30 * 30) {
                hitPower += 15;
            }
            if (Game.heldObject != null) {
                hitPower += 6;
            }
        }
        else if (target.state[0] == 2 || target.state[0] == 3) {
            int pushX = 0;
            int pushY = 0;
            // The target is pushed 8 pixels away from the attacker along the longer axis; ties use
            // the y axis.
            if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
                pushX = -(dx < 0 ? -1 : 1) * MathUtil.toFixed(8);
            }
            else {
                pushY = -(dy < 0 ? -1 : 1) * MathUtil.toFixed(8);
            }
            Game.showImpact(target.posX + pushX, target.posY + pushY, 1);
        }
        if (this.state[3] == 8) {
            final int shotCount = Game.weaponStat(this.state[3], 1);
            Game.showImpact(target.posX, target.posY, 8);
            Game.playSound(1, 5, true);
            // The shot scatters toward the attacker's side by the product of two rolls, and is
            // credited to Actor.cursor.
            Game.shoot(target.posX + (dx < 0 ? -1 : 1) * MathUtil.toFixed(MathUtil.randomRange(1, 4) * MathUtil.randomRange(1, 4)), target.posY + (dy < 0 ? -1 : 1) * MathUtil.toFixed(MathUtil.randomRange(1, 4) * MathUtil.randomRange(1, 4)), hitPower, shotCount, Actor.cursor);
        }
        else if (this.state[3] == 9) {
            Game.shootAt(target.posX - this.posX, target.posY - this.posY, this);
        }
        else {
            // Power goes in bits 8 to 15 and code 6 in the low byte, so power 20 gives 0x1406.
            // Only the low 8 bits of power survive: 300 becomes 44.
            target.actOn((hitPower & 0xFF) << 8 | 0x6, this);
        }
        if (target != null && target.stats[0] < 1 && this.state[3] != 8 && this.state[3] != 9) {
            // A kill by types below 8 scores kind 2 for a 0x20 target, else kind 0.
            if ((target.flags & 0x20) == 0x20) {
                Game.scoreKill(2);
                return;
            }
            Game.scoreKill(0);
        }
    }

    /**
     * Dispatches on state[0]; states other than 1 to 4 ignore the call.
     */
    public final void actOn(final int event, final Actor source) {
        switch (this.state[0]) {
            case 1: {
                this.handleHeroEvent(event, source);
                break;
            }
            case 2: {
                if (this == Actor.playerUnit) {
                    this.handlePlayerCarEvent(event, source);
                    break;
                }
                this.handleEvent(event, source);
                break;
            }
            case 3: {
                this.handleEvent(event, source);
                break;
            }
            case 4: {
                this.handlePedestrianEvent(event, source);
                break;
            }
            default: {}
        }
    }

    /*
     * 地图上的角色/单位。
     *
     * <p>state 数组保存运行时状态（动作、朝向、当前槽位等），
     * stats 数组保存属性（[0] 为 HP）。</p>
     */
    private void handleHeroEvent(int event, Actor source) {
        switch (event & 0xff) {
            case 4:
                updateWeaponFire();
                // An empty current slot is swapped out unless a challenge pins this slot as its
                // forced slot, or the challenge type is 27 or 58.
                if (Game.weaponAmmo[toBaseType(state[3])] <= 0 && state[3] != 0
                        && (Game.eventIndex < 0 || Game.forcedSlot == 0 || Game.eventType != 41 && Game.eventType != 1 && Game.eventType != 59 || state[3] != Game.forcedSlot - 1)
                        && (Game.eventIndex < 0 || Game.eventType != 27 && Game.eventType != 58)) {
                    cycleSlot();
                    // The cursor is recentred only when the slot that was switched to is 8 or 9.
                    if (state[3] != 8 && state[3] != 9) {
                        break;
                    }
                    placeCursorAhead();
                    return;
                }
                break;
            case 6:
            case 13:
                { // 受到伤害
                    // A type-6 hit is ignored entirely in action mode 5 on level 15.
                    if ((event & 0xff) == 6 && actionMode == 5 && actionState == 15) {
                        return;
                    }
                    // A type-13 hit interrupts any action mode except 0, 2, 3 and 11.
                    if (actionMode != 0 && actionMode != 3 && actionMode != 2 && (event & 0xff) == 13 && actionMode != 11) {
                        setState(0);
                    }
                    // Bits 8–15 of the event carry the amount and the low byte the event type. For
                    // example, 2569 = 0x0A09 is type 9 with 10 points.
                    int damage = event >> 8 & 0xff;
                    if ((event & 0xff) == 6) {
                        damage = MathUtil.fromFixed(damage * 140);
                    }
                    // 护盾先吸收伤害
                    if ((event & 0xff) == 6 && Game.shield > 0) {
                        Game.shield -= damage;
                        if (Game.shield < 0) {
                            // Whatever the shield could not absorb carries through to HP. If the
                            // shield held, nothing reaches HP.
                            damage = -Game.shield;
                        } else {
                            damage = 0;
                        }
                    }
                    stats[0] -= damage;
                    if ((event & 0xff) == 13) {
                        setAnimFrame(this, 28, state[1], 1);
                        idleTicks = 0;
                    }
                    if (Game.questItemType == state[8]) {
                        actOn(12, source);
                    }
                    // In god mode HP is refilled to 100 and the actor lives on; otherwise it is
                    // clamped at 0 before the death animation and the death action.
                    if (stats[0] <= 0) {
                        if (Game.godMode) {
                            stats[0] = 100;
                            return;
                        } else {
                            stats[0] = 0;
                        }
                        setAnimFrame(this, 29, state[1], -1);
                        actOn(7, source);
                        return;
                    }
                    if ((event & 0xff) == 13) {
                        setAnimFrame(this, 28, state[1], 1);
                    }
                    // The actor strikes back only when idle, holding a slot other than 0, 8 or 9,
                    // and not showing frame 167.
                    if (actionMode == 0 && state[3] > 0 && state[3] != 9 && state[3] != 8 && Game.canRetaliate(source) && getAnimFrame(this) != 167) {
                        target2 = source;
                        faceUnit(target2);
                        setState(5);
                    }
                    Game.spawnEffect(posX, posY, 2, 0, 0, -1);
                    return;
                }
            case 7: // 死亡
                // Death is handled once: later death events return here until playerDead is
                // cleared.
                if (Game.playerDead) {
                    return;
                }
                Game.focusRow = -1;
                Game.focusColumn = -1;
                MathUtil.resetInput();
                if (actionMode == 11) {
                    clearTarget();
                }
                Game.playerDead = true;
                Game.pendingAction = -1;
                Game.setPointer(-1, -1, false);
                Game.message = "";
                Game.dialogId = -1;
                speed = 0;
                flags = 1;
                stats[0] = 0;
                Game.comboCount = 0;
                updateVelocity();
                setAnimFrame(this, 29, state[1], -1);
                if (source != null) {
                    Game.partnerUnit = source;
                }
                Game.endTimer = 0;
                Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
                Game.endPhase = 1;
                Game.playSound(0, 4, true);
                return;
            case 9:
                stats[0] -= event >>> 8 & 0xff;
                if (actionMode != 0 && actionMode != 6) {
                    setState(0);
                    setAnimFrame(this, 29, state[1], -1);
                }
                if (stats[0] <= 0) {
                    if (Game.godMode) {
                        stats[0] = 100;
                        return;
                    }
                    stats[0] = 0;
                    // state[1] is a 16-step facing in 0–15. Dividing by 4 folds it into a quarter
                    // in 0–3.
                    state[1] /= 4;
                    setAnimFrame(this, 29, state[1], -1);
                    actOn(7, source);
                    return;
                }
                break;
            case 10:
                MathUtil.resetInput();
                Game.focusRow = -1;
                Game.focusColumn = -1;
                Game.exitReached = true;
                Game.setPointer(-1, -1, false);
                Game.message = "";
                Game.dialogId = -1;
                speed = 0;
                flags = 1;
                flags |= 0x400;
                Game.endTimer = 0;
                Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
                Game.endPhase = 1;
                Game.exiting = true;
                blinkTimer = 0;
                setAnimFrame(this, 29, state[1], -1);
                Game.playSound(0, 4, true);
                return;
            case 11:
                if (actionMode == 11) {
                    clearTarget();
                }
                computeKnockbackFrom(source, false);
                state[1] /= 4;
                // 低 8 位为 9：扣 10 点血
                handleHeroEvent(2569, source);
                // The hit effect is spawned only when the source moves faster than toFixed(2000 /
                // speedScale) and flag 0x400 is not already set.
                if ((flags & 0x400) == 0 && MathUtil.abs(source.offsetX) + MathUtil.abs(source.offsetY) > MathUtil.toFixed(2000 / Game.speedScale)) {
                    int pushX = (posX - source.posX < 0 ? -1 : 1) * MathUtil.toFixed(8);
                    int pushY = (posY - source.posY < 0 ? -1 : 1) * MathUtil.toFixed(8);
                    byte dir = state[1];
                    Game.spawnEffect(posX + pushX, posY + pushY, 2, 0, 0, dir);
                }
                speed = 0;
                // Of the old flags only bit 0x100 survives. Bit 2 is set, and 0x400 is added on
                // the next line.
                flags = 2 | flags & 0x100;
                flags |= 0x400;
                Game.heldObject = null;
                Game.holding = false;
                setAnimFrame(this, 29, (byte) (state[1] & 3), -1);
                break;
            case 12:
                { // 掉落物品
                    // There is nothing to drop when no item is carried (state[8] < 0) and the slot
                    // is 0.
                    if (state[8] < 0 && state[3] < 1) {
                        break;
                    }
                    Game.spawnParams[11] = 0;
                    Game.spawnParams[0] = 7;
                    Game.spawnParams[2] = MathUtil.fromFixed(posX);
                    Game.spawnParams[3] = MathUtil.fromFixed(posY);
                    Game.spawnParams[10] = -1;
                    Game.spawnParams[4] = 0;
                    Game.spawnParams[5] = 0;
                    Actor drop;
                    (drop = obtain(Game.spawnParams)).flags = 0;
                    drop.stats[9] = 1;
                    // A held slot takes priority over the carried item as the dropped type.
                    drop.typeId = state[3] >= 1 ? (short) state[3] : (short) state[8];
                    drop.posY += MathUtil.toFixed(20);
                    // The 20-unit downward shift is undone when the tile's layer, with bits 0xe0
                    // masked off, differs from the actor's layer.
                    if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) & ~0xe0) != layer) {
                        drop.posY -= MathUtil.toFixed(20);
                    }
                    drop.offsetX = 0;
                    drop.offsetY = 0;
                    drop.speed = 0;
                    drop.state[1] = 0;
                    drop.refreshSprite();
                    if (Game.questItemType == state[8]) {
                        drop.flags |= 0x800;
                        Game.trackItem(drop);
                    }
                    // The carried item is cleared so the same item is not dropped twice.
                    state[8] = -1;
                    return;
                }
            case 15:
                // The first call only arms flag 4 and restarts the idle clock. Once holdTimer
                // reaches 1500, event 10 fires and flag 0x2000 is cleared.
                if ((flags & 4) != 4) {
                    flags |= 4;
                    Game.holdTimer = 0;
                } else if (Game.holdTimer >= 1500) {
                    actOn(10, source);
                    flags &= ~0x2000;
                    return;
                }
                flags |= 0x2000;
                return;
            default:
                break;
        }
    }

    private void handlePlayerCarEvent(int event, Actor source) {
        switch (event & 0xff) {
            case 2:
                flags &= ~8;
                flags &= ~4;
                if (!Game.partnerUnit.tryMoveTo(Game.player, true)) {
                    return;
                }
                break;
            case 3:
                source.flags |= 0x100000;
                if (state[6] != 11) {
                    setAction((byte) 11, source);
                }
                break;
            case 6:
                damageVehicle(event >> 8 & 0xff);
                return;
            case 7:
                if (this == Game.player) {
                    ejectPlayerFromCar(posX, posY);
                    Game.player.state[1] = (byte) (Game.player.state[1] & 3);
                    if (Game.pendingReset) {
                        Game.player.setState(0);
                        Game.pendingReset = false;
                    }
                    Game.player.actOn(7, source);
                }
                explodeIntoWreck();
                return;
            case 9:
                if (Game.markerImmune) {
                    return;
                }
                damageVehicle(event >> 8 & 0xff);
                return;
            case 10:
                // The idle timeout applies only while state[17] is below 3. Otherwise the event
                // just sets 0x2000.
                if (state[17] < 3) {
                    if ((flags & 4) != 4) {
                        flags |= 4;
                        Game.holdTimer = 0;
                    } else if (Game.holdTimer >= 1500) {
                        // Event 2 goes to this actor and event 10 to the player.
                        actOn(2, source);
                        Game.player.actOn(10, source);
                        flags &= ~0x2000;
                        return;
                    }
                }
                flags |= 0x2000;
                return;
            default:
                break;
        }
    }

    private int calcDamageFalloffRange() {
        int base = MathUtil.fromFixed(this.targetDistance);
        if (this.actionState == 16) {
            base -= 60;
        }
        int remaining;
        // The result is clamped to 0, so callers never get a negative range.
        if ((remaining = base - this.aggroTimer / 100 - Game.weaponStat(this.state[3], 2)) < 0) {
            return 0;
        }
        return remaining;
    }

    private int calcRange(boolean forFocusUnit) {
        int base = MathUtil.fromFixed(this.targetDistance);
        if (this.actionState == 16) {
            base -= 60;
        }
        int range;
        if (forFocusUnit) {
            range = base - this.focusAimTime;
        } else {
            range = base - this.aggroTimer;
        }
        int remaining;
        // Like calcDamageFalloffRange, the result never goes below 0.
        if ((remaining = range - Game.weaponStat(this.state[3], 2)) < 0) {
            return 0;
        }
        return remaining;
    }

    private boolean checkDoorAt(int worldX, int worldY) {
        if (Game.doorRects == null || Game.eventIndex != -1) return false;
        // Tile coordinates past the right or bottom edge are clamped to the last column or row.
        // Anything still outside the cell array is rejected below.
        int cellColumn = MathUtil.fromFixed(worldX) / (TileMap.cellWidthInTiles(0) * 16);
        int cellRow = MathUtil.fromFixed(worldY) / (TileMap.cellHeightInTiles(0) * 16);
        if (cellColumn >= TileMap.cols) cellColumn = TileMap.cols - 1;
        if (cellRow >= TileMap.rows) cellRow = TileMap.rows - 1;
        int cellNumber = cellRow * TileMap.cols + cellColumn;
        if (cellNumber < 0 || cellNumber >= TileMap.cells.length) return false;
        // The low 5 bits of a cell select which door table applies to that tile.
        int cellType = TileMap.cells[cellNumber] & 0x1f;

        if (Game.doorRects[cellType] == null) return false;
        // Each door record is seven shorts: x, y, quarter direction, next area, width, height, and
        // a tile index filter where -1 matches any tile.
        for (int i = 0; i < Game.doorRects[cellType].length / 7; i++) {
            int doorLeft = MathUtil.toFixed(Game.doorRects[cellType][i * 7 + 0]) + MathUtil.toFixed(TileMap.cellX(cellNumber));
            int doorTop = MathUtil.toFixed(Game.doorRects[cellType][i * 7 + 1]) + MathUtil.toFixed(TileMap.cellY(cellNumber));
            int doorWidth = MathUtil.toFixed(Game.doorRects[cellType][i * 7 + 4]);
            int doorHeight = MathUtil.toFixed(Game.doorRects[cellType][i * 7 + 5]);
            short doorDir = Game.doorRects[cellType][i * 7 + 2];
            short cellFilter = Game.doorRects[cellType][i * 7 + 6];
            if (cellFilter != -1 && cellFilter != cellNumber) continue;
            if (!Game.exiting) {
                if (worldX <= doorLeft + doorWidth && worldX >= doorLeft && worldY <= doorTop + doorHeight && worldY >= doorTop) {
                    // A door direction doorDir times 4 is compared on the 16-step facing and accepts
                    // one step either side. For example, doorDir = 1 accepts facings 3, 4 and 5.
                    if (doorDir * 4 == this.state[1] || doorDir * 4 == (this.state[1] + 15 & 0xF) || doorDir * 4 == (this.state[1] + 1 & 0xF)) {
                        Game.nextArea = Game.doorRects[cellType][i * 7 + 3];
                        // The actor is turned to face the opposite way: adding 8 of 16 steps is a
                        // half turn.
                        this.state[1] = (byte) ((doorDir * 4 + 8) & 0xF);
                        this.speed = 0;
                        this.state[17] = 0;
                        this.heading = MathUtil.toFixed(roundAngleByte(this.state[1]));
                        clearMotion();
                        // The actor is moved 16 units on each axis along the sign of the new
                        // facing's step, not its length.
                        this.posX += (Actor.stepTable[this.state[1] * 2] > 0 ? 1
                                : Actor.stepTable[this.state[1] * 2] == 0 ? 0 : -1)
                                * MathUtil.toFixed(16);
                        this.posY += (Actor.stepTable[this.state[1] * 2 + 1] > 0 ? 1
                                : Actor.stepTable[this.state[1] * 2 + 1] == 0 ? 0 : -1)
                                * MathUtil.toFixed(16);
                        refreshSprite();
                        return true;
                    }
                }
            } else {
                // In exit mode the actor's own position is tested, and doorDir is compared to the
                // facing without the times-4 scaling.
                if (this.posX <= doorLeft + doorWidth && this.posX >= doorLeft && this.posY <= doorTop + doorHeight && this.posY >= doorTop) {
                    if (doorDir == this.state[1] || (this.state[0] == 2 && doorDir - this.state[1] <= 3)) {
                        Game.nextArea = Game.doorRects[cellType][i * 7 + 3];
                        clearMotion();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean tryDoorAt(int worldX, int worldY) {
        return checkDoorAt(worldX, worldY);
    }

    private boolean tryDoorHere() {
        return checkDoorAt(this.posX, this.posY);
    }

    private boolean tryPortalAt(int worldX, int worldY) {
        return checkPortalAt(worldX, worldY);
    }

    private boolean checkPortalAt(int worldX, int worldY) {
        if (Game.portalRects == null) return false;
        int cellColumn = MathUtil.fromFixed(worldX) / (TileMap.cellWidthInTiles(0) * 16);
        int cellRow = MathUtil.fromFixed(worldY) / (TileMap.cellHeightInTiles(0) * 16);
        if (cellColumn >= TileMap.cols) cellColumn = TileMap.cols - 1;
        if (cellRow >= TileMap.rows) cellRow = TileMap.rows - 1;
        int cellNumber = cellRow * TileMap.cols + cellColumn;
        if (cellNumber < 0 || cellNumber >= TileMap.cells.length) return false;
        int cellType = TileMap.cells[cellNumber] & 0x1f;

        if (Game.portalRects[cellType] == null) return false;
        // Each portal record is nine shorts: x, y, quarter direction, target tile index, target
        // record index, an enable byte (low byte 0 skips it), width, height, and a value that must
        // be nonzero unless exiting.
        for (int i = 0; i < Game.portalRects[cellType].length / 9; i++) {
            int portalLeft = MathUtil.toFixed(Game.portalRects[cellType][i * 9 + 0]) + MathUtil.toFixed(TileMap.cellX(cellNumber));
            int portalTop = MathUtil.toFixed(Game.portalRects[cellType][i * 9 + 1]) + MathUtil.toFixed(TileMap.cellY(cellNumber));
            int portalWidth = MathUtil.toFixed(Game.portalRects[cellType][i * 9 + 6]);
            int portalHeight = MathUtil.toFixed(Game.portalRects[cellType][i * 9 + 7]);
            int rT = MathUtil.toFixed(Game.portalRects[cellType][i * 9 + 8]);
            short portalDir = Game.portalRects[cellType][i * 9 + 2];
            // When not exiting, a record is skipped if the actor is outside it or faces neither
            // toward nor away from its direction within one step. When exiting, it is skipped
            // unless the facing equals portalDir, or state[0] is 2 and portalDir - facing is at most 3.
            if (rT == 0 && !Game.exiting
                    || worldX > portalLeft + portalWidth || worldX < portalLeft || worldY > portalTop + portalHeight || worldY < portalTop
                    || (portalDir * 4 != this.state[1]
                            && portalDir * 4 != (this.state[1] + 15 & 0xF)
                            && portalDir * 4 != (this.state[1] + 1 & 0xF)
                            || Game.exiting)
                    && (portalDir * 4 != (this.state[1] + 8 & 0xF)
                            && portalDir * 4 != (this.state[1] + 8 + 15 & 0xF)
                            && portalDir * 4 != (this.state[1] + 1 + 8 & 0xF)
                            || Game.exiting)
                    && (portalDir != this.state[1] && (this.state[0] != 2 || portalDir - this.state[1] > 3)
                            || !Game.exiting)
                    || (Game.portalRects[cellType][i * 9 + 5] & 0xFF) == 0) continue;
            short targetRecord = Game.portalRects[cellType][i * 9 + 4];
            short targetCell = Game.portalRects[cellType][i * 9 + 3];
            // The target's table comes from the low 5 bits of the target tile's cell, not the
            // current one, so a portal can lead into a tile of a different kind.
            int targetCellType = TileMap.cells[targetCell] & 0x1f;
            this.targetX = MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 0]
                            + Game.portalRects[targetCellType][targetRecord * 9 + 6] / 2)
                            + MathUtil.toFixed(TileMap.cellX(targetCell));
            this.targetY = MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 1]
                            + Game.portalRects[targetCellType][targetRecord * 9 + 7] / 2)
                            + MathUtil.toFixed(TileMap.cellY(targetCell));
            // Arrival faces away from the target portal: (portalDir + 2) & 3, so quarter 1 gives 3 and
            // quarter 3 gives 1.
            this.state[15] = (byte) (Game.portalRects[targetCellType][targetRecord * 9 + 2] + 2 & 3);
            this.state[17] = 0;
            if (!Game.exiting) {
                switch (this.state[15]) {
                    case 0:
                        // Outside exit mode the landing point is pushed two portal widths or
                        // heights past the target's centre in the arrival quarter.
                        this.targetX += MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 6] * 2);
                        break;
                    case 1:
                        this.targetY -= MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 7] * 2);
                        break;
                    case 2:
                        this.targetX -= MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 6] * 2);
                        break;
                    case 3:
                        this.targetY += MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 7] * 2);
                        break;
                    default:
                        break;
                }
                // From here state[15] holds the 16-step form of the arrival quarter: 0, 4, 8 or
                // 12.
                this.state[15] *= 4;
            } else {
                switch (this.state[15]) {
                    case 0:
                        // During an exit the push is only half a width or height from the centre.
                        this.targetX += MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 6] / 2);
                        break;
                    case 1:
                        this.targetY -= MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 7] / 2);
                        break;
                    case 2:
                        this.targetX -= MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 6] / 2);
                        break;
                    case 3:
                        this.targetY += MathUtil.toFixed(Game.portalRects[targetCellType][targetRecord * 9 + 7] / 2);
                        break;
                    default:
                        break;
                }
            }
            // 背向入口进入时停下
            if ((portalDir * 4 == (this.state[1] + 8 & 0xF)
                    || portalDir * 4 == (this.state[1] + 8 + 15 & 0xF)
                    || portalDir * 4 == (this.state[1] + 1 + 8 & 0xF)) && !Game.exiting) {
                this.speed = 0;
                updateVelocity();
            }
            clearMotion();
            return true;
        }
        return false;
    }

    private boolean tryPortalHere() {
        return checkPortalAt(this.posX, this.posY);
    }

    /**
     * Input signs map to even 16-step codes: right 0, up-right 2, up 4, up-left 6, left 8,
     * down-left 10, down 12, down-right 14. No input gives -1.
     */
    public static int getDirectionCode() {
        int[] dir = new int[]{0, 0};
        readRawDirection(dir);
        if (dir[0] < 0) {
            if (dir[1] > 0) return 10;
            if (dir[1] < 0) return 6;
            return 8;
        } else if (dir[0] > 0) {
            if (dir[1] > 0) return 14;
            if (dir[1] < 0) return 2;
            return 0;
        } else {
            if (dir[1] > 0) return 12;
            if (dir[1] < 0) return 4;
            return -1;
        }
    }

    private void updateAimCursor() {
        if (this.aimingCursor) {
            // After 900 idle ticks control is released, and the slot falls back to 0 if it is
            // empty and not a pinned forced slot.
            if (this.idleTicks >= 900) {
                this.target2 = null;
                setState(0);
                Game.releaseControl(this);
                aimingCursor = false;
                if ((Game.eventIndex < 0 || Game.forcedSlot == 0
                        || (Game.eventType != 41 && Game.eventType != 1
                              && Game.eventType != 59)
                        || this.state[3] != Game.forcedSlot - 1)
                        && Game.weaponAmmo[toBaseType(this.state[3])] <= 0) {
                    this.state[3] = 0;
                }
            }
            return;
        }
        int dir = getDirectionCode();
        if (dir >= 0) {
            // stepTable holds an x,y pair per direction, so a code is doubled to index it.
            int angleIdx = dir * 2;
            int stepX = MathUtil.fromFixed(stepTable[angleIdx]
                    * Game.cursorSpeed * MathUtil.frameTime / Game.speedScale);
            int stepY = MathUtil.fromFixed(stepTable[angleIdx + 1]
                    * Game.cursorSpeed * MathUtil.frameTime / Game.speedScale);
            cursor.posX += stepX;
            cursor.posY += stepY;
            // 光标不能离玩家太远
            if (MathUtil.abs(MathUtil.fromFixed(
                            cursor.posX - Game.player.posX)) > Game
                            .weaponStat(Game.player.state[3], 0))
                cursor.posX -= stepX;
            if (MathUtil.abs(MathUtil.fromFixed(
                            cursor.posY - Game.player.posY)) > Game
                            .weaponStat(Game.player.state[3], 0))
                cursor.posY -= stepY;
            // The cursor is kept 16 pixels inside the map on every side.
            if (cursor.posX < MathUtil.toFixed(16))
                cursor.posX = MathUtil.toFixed(16);
            if (cursor.posX > MathUtil
                    .toFixed(TileMap.getWidth(0) - 16))
                cursor.posX = MathUtil
                        .toFixed(TileMap.getWidth(0) - 16);
            if (cursor.posY < MathUtil.toFixed(16))
                cursor.posY = MathUtil.toFixed(16);
            if (cursor.posY > MathUtil
                    .toFixed(TileMap.getHeight(0) - 16))
                cursor.posY = MathUtil
                        .toFixed(TileMap.getHeight(0) - 16);
            Game.scrollTo(MathUtil.fromFixed(cursor.posX), MathUtil.fromFixed(cursor.posY), 0, 0);
            if (!this.pushBackActive) {
                this.faceToward(cursor.posX, cursor.posY);
                pickFrame();
                setAnimFrame(this, this.animFrame, this.state[1], this.animDir);
            }
        }
        // Bits 0x10 and 0x08 are cleared together, then only 0x08 is set again.
        Game.player.flags &= ~0x18;
        Game.player.flags |= 8;
        if (!MathUtil.isKeyPressed(11) && !MathUtil.isKeyPressed(5)) {
            if (MathUtil.isKeyPressed(6)) {
                this.flags &= ~0x18;
                this.target2 = null;
                this.setState(0);
                Game.releaseControl(this);
            }
        } else {
            this.actOn(4, cursor);
            this.target2 = cursor;
            // Slots 0 and 9 cannot aim, so control is handed back straight away.
            if (this.state[3] == 9 || this.state[3] == 0) {
                this.target2 = null;
                this.setState(0);
                Game.releaseControl(this);
                return;
            }
            this.idleTicks = 0;
            this.aimingCursor = true;
            if (!this.pushBackActive) {
                faceToward(cursor.posX, cursor.posY);
                pickFrame();
                this.animFrame++;
                this.animDir = 1;
                setAnimFrame(this, this.animFrame, this.state[1], this.animDir);
            }
        }
    }

    private static void placeCursorAhead() {
        cursor.posX = Game.player.posX;
        cursor.posY = Game.player.posY;
        // Below 4 the facing is four-way and times 4 gives its 16-step code, as in updateVelocity.
        int dir = Game.player.state[1] < 4 ? Game.player.state[1] * 4 : Game.player.state[1];
        cursor.posX += stepTable[dir * 2] * 92;
        cursor.posY += stepTable[dir * 2 + 1] * 92;
        Game.player.target2 = cursor;
        Game.player.setAimTarget(cursor);
    }

    public static void resetTicks() { tickProgress = 0; }

    /** 低位计数到 255 为止；达到阈值的项在第 24 位起置位。 */
    public static void advanceTicks() {
        // The count is capped at 255. Reaching a threshold sets bit 24 + i once and never clears
        // it, so at most eight thresholds fit in the int.
        if ((tickProgress & 0xFFFF) < 255) tickProgress++;
        for (int i = 0; i < Game.tickThresholds.length; i++)
            if ((tickProgress & 0xFF) >= Game.tickThresholds[i] && (tickProgress & (1 << (i + 24))) == 0)
                tickProgress |= (1 << (i + 24));
    }

    private static boolean canAdvance() { return true; }

    public static void setWeaponClips(int type, int requestedMagazines) {
        // Types 2 and 3 share pool 1, and type 5 shares pool 4.
        if (type == 2 || type == 3) type = 1;
        if (type == 5) type = 4;
        int magazines = MathUtil.min(Game.weaponStat(type, 6), requestedMagazines);
        // Packs (val - 1) into the high 16 bits and stat 7 into the low 16. For example, val 3 and
        // stat 10 give (2 << 16) | 10 = 131082.
        Game.weaponAmmo[type] = ((magazines - 1) << 16) | Game.weaponStat(type, 7);
    }

    public final void cycleSlot() {
        // While a forced-slot challenge of type 41, 1 or 59 is active, the slot cannot change.
        if (Game.eventIndex != -1 && Game.forcedSlot != 0
                && (Game.eventType == 41 || Game.eventType == 1 || Game.eventType == 59)) return;
        // The slot wraps through 0–10 and skips empty slots. Slot 0 always ends the loop, so it
        // stops within 11 steps even with no ammo anywhere.
        do {
            this.state[3] = (byte) ((this.state[3] + 1) % 11);
        } while (Game.weaponAmmo[toBaseType(this.state[3])] <= 0
                && this.state[3] != 0 || !canAdvance());
    }

    final void landAtPortalTarget() {
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.state[1] = this.state[15];
        if (this.state[0] != 1) {
            // The heading is re-derived from the new facing byte, so heading and state[1] agree
            // before any move is dispatched.
            this.heading = MathUtil.toFixed(roundAngleByte(this.state[1]));
            this.state[17] = 1;
            // This steps speed down at most twice, and the second step only if the first left it
            // positive.
            if (this.speed > 0) {
                this.changeSpeedStage(-1);
                if (this.speed > 0) {
                    this.changeSpeedStage(-1);
                }
            }
            this.turnRate = 0;
            this.hitTimer = 0;
            this.savedAngle = this.heading;
            this.updateVelocity();
            this.refreshSprite();
        }
        // The pending facing and target are marked unused with -1 after being applied, so the same
        // move is not consumed twice.
        this.state[15] = -1;
        this.targetY = -1;
        this.targetX = -1;
        // The tile flags are masked with ~0xe0, so bits 5 to 7 of the low byte never reach layer.
        this.layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
        Game.centerOn(this.posX, this.posY);
        Game.sceneFlipped = !Game.sceneFlipped;
        TileMap.invalidate();
        Game.transitionState = 3;
        MathUtil.resetInput();
        this.flags &= ~0x200000;
    }

    /**
     * Any direction that is not positive, including 0, steps down.
     */
    private void changeSpeedStage(int direction) {
        if (direction > 0) {
            this.advanceStageUp();
            return;
        }
        this.advanceStageDown();
    }

    /**
     * A chain of 0 stops momentum and resets turnRate. A non-zero chain opposite in sign to the
     * current momentum first zeroes momentum and snaps the heading to the sprite's current
     * animation, so reversing never carries speed over.
     */
    private void setMoveDirection(int steerDirection) {
        steeringInput = steerDirection;
        if (steerDirection == 0) {
            if (this.momentum == 0) {
                return;
            }
            if (this.momentum > 0) {
            }
            this.momentum = 0;
            this.turnRate = 0;
            return;
        }
        if (this.momentum != 0 && (this.momentum > 0 ? 1 : this.momentum == 0 ? 0 : -1) != (steerDirection > 0 ? 1 : steerDirection == 0 ? 0 : -1)) {
            this.momentum = 0;
            this.state[1] = (byte) this.getAnimIndex(this.sprite.animation);
            this.heading = MathUtil.toFixed(roundAngleByte(this.state[1]));
        }
        // While bounceCount is 1, the momentum reset above still happens but no acceleration or
        // deceleration is applied.
        if (this.bounceCount != 1) {
            if (steerDirection < 0) {
                this.decreaseTurnMomentum();
            }
            if (steerDirection > 0) {
                this.increaseTurnMomentum();
            }
        }
    }

    private void driveOrStop() {
        // The player unit takes its driving step (updateDriving, which ends by syncing the
        // view). Other units recompute velocity and then move by speed along state[1], scaled
        // down by Game.speedDivisor.
        if (playerUnit == this) {
            this.updateDriving();
            return;
        }
        this.speed = 0;
        this.updateVelocity();
        this.offsetX = this.speed * MathUtil.cos(roundAngleByte(this.state[1])) / Game.speedDivisor;
        this.offsetY = this.speed * MathUtil.sin(roundAngleByte(this.state[1])) / Game.speedDivisor;
        this.moveAndCollide();
    }

    /**
     * Unit setup. values[6] supplies the initial facing. posX and posY arrive in pixels and are
     * converted to fixed point after the sprite is built with the pixel values.
     */
    private void initVehicle(int[] values) {
        this.clearMotion();
        this.detouring = true;
        this.spawnEntryOffset = -1;
        this.spawnCell = -1;
        this.isPromoted = false;
        lastSurface = -1;
        // maxMomentum is read from levelTable with the level held before level is overwritten
        // below.
        this.maxMomentum = levelTable[this.level][0];
        this.momentum = 0;
        this.state[2] = -1;
        this.state[18] = -1;
        this.flags |= 3;
        // After the remapping below, kind always ends as 22, 25 or 26. That is why the switch
        // further down lists only those three.
        this.kind += 20;
        if (this.kind == 24 || this.kind == 28) {
            this.kind = (byte) (MathUtil.randomRange(0, 2) > 0 ? 26 : 22);
        }
        if (this.kind == 23 || this.kind == 27) {
            --this.kind;
        }
        // The level is set to -1 here so that only the out-of-range branches or the switch below
        // assign it. The values 0 and 11 from those branches survive the 25 case.
        this.level = -1;
        if (this.kind < 22) {
            this.kind = 25;
            this.paletteIndex = 2;
            this.level = 0;
            this.flags |= 0x20;
        } else if (this.kind > 28) {
            this.kind = 25;
            this.paletteIndex = 3;
            this.level = 11;
            this.typeId = 32;
        }
        this.sprite = new Sprite(Game.frames[this.kind], this.posX, this.posY);
        this.posX = MathUtil.toFixed(this.posX);
        this.posY = MathUtil.toFixed(this.posY);
        this.layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
        this.state[1] = 0;
        this.sprite.setAnimation(this.state[1], -1);
        this.boxPartCount = 3;
        this.syncView();
        this.copyParts();
        this.stats[8] = this.stats[4];
        // stats[9] is 30% of stats[5] in integer arithmetic, e.g. 205 gives 61.
        this.stats[9] = (short)(this.stats[5] * 3 / 10);
        this.stats[7] = 3300;
        this.stats[6] = 500;
        this.speed = 0;
        this.state[1] = (byte) values[6];
        // Facing steps are 16 units apart on a 256-unit circle, counted down from 256, e.g.
        // state[1] = 4 gives 192.
        this.heading = MathUtil.toFixed(256 - this.state[1] * 16);
        this.sprite.setAnimation(this.state[1], -1);
        this.computeBounds();
        switch (this.kind) {
            case 22: {
                this.level = 3;
                break;
            }
            case 25: {
                if (this.level == 0 || this.level == 11) break;
                this.level = 1;
                break;
            }
            case 26: {
                this.level = 4;
                break;
            }
        }
        this.resetHitPoints();
        if (this.state[0] == 3 && Game.gameMode == 4) {
            this.setAction((byte) 17, null);
        }
        this.aggression = MathUtil.randomRange(0, 100);
        // The paletteIndex overrides run in this order: flag 0x20 forces 2, level 11 forces 3, and the
        // last check may force 1 together with typeId 16. A later rule wins.
        if (this.state[0] == 3 && this.sprite.frame.paletteCount > 2) {
            this.paletteIndex = MathUtil.randomRange(0, this.sprite.frame.paletteCount - 1);
        } else {
            this.paletteIndex = 0;
        }
        if (this.level == 1 && this.paletteIndex == 2 && (this.flags & 0x20) != 32) {
            this.paletteIndex += MathUtil.randomRange(-1, 2);
        }
        if ((this.flags & 0x20) == 32) {
            this.paletteIndex = 2;
        }
        if (this.level == 11) {
            this.paletteIndex = 3;
        }
        if (this.level == 1 && (this.flags & 0x20) != 32 && (this.paletteIndex == 1 || MathUtil.randomRange(0, 6) < 1)) {
            this.paletteIndex = 1;
            this.typeId = 16;
        }
        controlTimer = 0;
        this.controlState = 0;
        this.savedAngle = this.heading;
        this.lastTurn = 0;
        this.driftY = 0;
        this.driftX = 0;
    }

    private void drawVehicle() {
        this.copyParts();
        boolean playerPathClear = false;
        this.clearPathResult = false;
        // A non-player unit with a clear path is not drawn at all. The player's first such frame
        // only sets redrawPlayerLast and returns.
        if (playerUnit == this) {
            playerPathClear = this.clearPathResult = this.hasClearPath(this);
        } else if (this.clearPathResult = this.hasClearPath(this)) {
            return;
        }
        if (playerUnit == this && this.clearPathResult && !redrawPlayerLast) {
            redrawPlayerLast = true;
            return;
        }
        // Animation and tick are skipped only for the player while it has a clear path and a valid
        // layer.
        if (playerUnit != this || !playerPathClear || this.layer == -1) {
            if (!this.isAirborne) {
                this.buildVehicleShadow();
            }
            this.drawVehicleShadow();
        }
        if (Game.eventIndex != -1 && Game.eventType == 58 && Game.skillActive && Game.eventActor == this && this.overlapsRect(MathUtil.toFixed(TileMap.getScrollX(0) + Game.selectX), MathUtil.toFixed(TileMap.getScrollY(0) + Game.selectY), MathUtil.toFixed(TileMap.getScrollX(0) + Game.selectX + Game.selectWidth), MathUtil.toFixed(TileMap.getScrollY(0) + Game.selectY + Game.selectHeight))) {
            Game.targetInRect = true;
        }
        this.sprite.frame.setPalette(this.paletteIndex);
        int lastPalette;
        // In that same hidden-player state, the last palette replaces the paletteIndex palette.
        if (playerUnit == this && playerPathClear && this.layer != -1 && (lastPalette = this.sprite.frame.paletteCount - 1) > 0) {
            this.sprite.frame.setPalette(lastPalette);
        }
        this.sprite.draw();
        if ((this.flags & 0x20) == 32) {
            Frame effectFrame = Game.frames[62];
            int effectAnimation;
            int effectFrameIndex;
            if (this.state[6] == 9 || this.state[6] == 20 || this.state[6] == 14) {
                effectAnimation = this.sprite.animation;
                effectFrameIndex = MathUtil.frameCounter % effectFrame.getFrameCount(this.sprite.animation);
            } else {
                effectAnimation = this.sprite.animation + 16;
                effectFrameIndex = 0;
            }
            effectFrame.drawAnimated(MathUtil.graphics, effectAnimation, effectFrameIndex, this.sprite.x, this.sprite.y, 0, 0, 0);
        }
        // The low-health marker shows at or below a quarter of stats[1], e.g. 50 of 200. A
        // stats[0] of -1 is excluded.
        if (this.stats[0] <= 25 * this.stats[1] / 100 && this.stats[0] != -1) {
            Frame effectFrame = Game.frames[55];
            int idx = MathUtil.frameCounter % effectFrame.getFrameCount(this.sprite.animation - this.typeId);
            effectFrame.drawAnimated(MathUtil.graphics, this.sprite.animation - this.typeId, idx, this.sprite.x, this.sprite.y, 0, 0, 0);
        }
        if (Game.eventIndex != -1 && (Game.eventType == 61 || Game.eventType == 9) && Game.eventActor == this || this.state[0] == 2 && (Game.eventType == 4 || Game.eventType == 62) && (Game.modeFlags & 2) == 2 && Game.highlightOn && (this.flags & 0x800) == 0x800 && (!Game.autoAim || Game.autoAim && (this.flags & 0x4000) == 0x4000) || (this.flags & 0x180000) == 0x180000 && this.speed == 0 && Game.highlightOn) {
            Frame effectFrame = Game.frames[47];
            int idx = MathUtil.frameCounter % effectFrame.getFrameCount(0);
            effectFrame.drawAnimated(MathUtil.graphics, 0, idx, this.sprite.x, this.sprite.y, 0, 0, 0);
        } else if (this.speed != 0) {
            this.flags &= ~0x180000;
        }
        Frame frame;
        int sheetFrameIndex = (frame = this.sprite.frame).frameIndex(this.sprite.animation, this.sprite.frameIndex);
        int tmp2 = 0;
        int tmp3 = 0;
        int tmp4 = 0;
        int tmp5 = 0;
        // Only the hero keeps both 0x18 bits set together. Any other unit has them cleared here.
        if (this != Game.player && (this.flags & 0x18) == 24) {
            this.flags &= ~0x18;
        }
        // The hero's target marker is drawn on even frames only, so it blinks.
        if (this == Game.player && (this.flags & 0x18) == 24 && this.target2 != null && (MathUtil.frameCounter & 1) == 0) {
            Frame vehicleSheet;
            int facingFrame = (vehicleSheet = this.sprite.frame).frameIndex(this.state[1], 0) & 0xFF;
            int[] pts = vehicleSheet.getPoints(facingFrame);
            short frameId = vehicleSheet.sequenceFrames[this.sprite.animation];
            int offX = vehicleSheet.getOffsetX(frameId);
            int offY = vehicleSheet.getOffsetY(frameId);
            int markerPoint = 12;
            int dirX = MathUtil.toFixed(MathUtil.cos(256 - 16 * this.state[1])) / Game.speedDivisor;
            int dirY = MathUtil.toFixed(MathUtil.sin(256 - 16 * this.state[1])) / Game.speedDivisor;
            int targetSide;
            // Pick the marker point on the side of the facing line where the target stands
            if ((targetSide = sideOfLine(this.posX, this.posY, dirX, dirY, MathUtil.toFixed(1), this.target2.posX, this.target2.posY, 1) > 0 ? 1 : 0) != 0) {
                // Flip bit 1 mirrors the point horizontally and flip bit 2 mirrors it vertically.
                // The code below applies the same rule to both axes.
                if ((vehicleSheet.flipFlags[frameId] & 1) == 1) {
                    markerPoint = 14;
                }
            } else if ((vehicleSheet.flipFlags[frameId] & 1) != 1) {
                markerPoint = 14;
            }
            int x1;
            if ((vehicleSheet.flipFlags[frameId] & 1) != 1) {
                x1 = this.sprite.x + pts[markerPoint] + offX;
            } else {
                x1 = this.sprite.x - pts[markerPoint] + offX;
            }
            int y1;
            if ((vehicleSheet.flipFlags[frameId] & 2) != 2) {
                y1 = this.sprite.y + pts[markerPoint + 1] + offY;
            } else {
                y1 = this.sprite.y - pts[markerPoint + 1] + offY;
            }
            // Sixteen facings share eight icons, two per icon. An index of 8 or more wraps to 0.
            int iconIdx = this.state[1] / 2;
            if (this.target2 != null) {
                iconIdx = this.getDirectionTo(this.target2.posX, this.target2.posY) / 2;
            }
            if (iconIdx >= 8) {
                iconIdx = 0;
            }
            Game.frames[15].setPalette(0);
            Game.frames[15].drawFrame(MathUtil.graphics, 504 + iconIdx, x1, y1, 0, 0, 0);
        }
        if (playerUnit == this && !Game.isBusy()) {
            this.drawTyreTrail(playerUnit);
        }
        // The main sprite is not rendered while the player has a clear path.
        if (!playerPathClear) {
            this.queueVehicleOcclusion(frame, sheetFrameIndex);
        }
    }

    private void drawTyreTrail(Actor other) {
        int terrainType;
        // A trail is left only on terrain 2 or 3, or always when Game.alwaysTrail is set, and only
        // above the speed threshold for the unit's level.
        if (((terrainType = Game.terrainAt(0, MathUtil.fromFixed(other.posX), MathUtil.fromFixed(other.posY))) == 2 || terrainType == 3 || Game.alwaysTrail) && other.speed > speedTable[other.level][2]) {
            Frame frame;
            int facingFrame = (frame = other.sprite.frame).frameIndex(other.state[1], 0) & 0xFF;
            int[] pts = frame.getPoints(facingFrame);
            int tmp2 = 0;
            int tmp3 = 0;
            int tmp4 = 0;
            int tmp5 = 0;
            int tmp6 = 0;
            int tmp7 = 0;
            short frameId = frame.sequenceFrames[this.sprite.animation];
            int offX = frame.getOffsetX(frameId);
            int offY = frame.getOffsetY(frameId);
            int x1;
            int x2;
            // Points 16/17 and 18/19 give the two trail ends, mirrored by the flip bits.
            if ((frame.flipFlags[frameId] & 1) != 1) {
                x1 = this.sprite.x + pts[16] + offX;
                x2 = this.sprite.x + pts[18] + offX;
            } else {
                x1 = this.sprite.x - pts[16] + offX;
                x2 = this.sprite.x - pts[18] + offX;
            }
            int y1;
            int y2;
            if ((frame.flipFlags[frameId] & 2) != 2) {
                y1 = this.sprite.y + pts[17] + offY;
                y2 = this.sprite.y + pts[19] + offY;
            } else {
                y1 = this.sprite.y - pts[17] + offY;
                y2 = this.sprite.y - pts[19] + offY;
            }
            // No trail is added for facings 4 and 12.
            if (!this.blocked && other.state[1] != 4 && other.state[1] != 12) {
                if (terrainType == 2) {
                    Game.frames[61].setPalette(1);
                } else {
                    Game.frames[61].setPalette(0);
                }
                Game.trail.setAnimation(other.state[1] + 15, 1);
                Game.trail.setPosition(x1, y1);
                Game.trail.draw();
                Game.trail.setPosition(x2, y2);
                Game.trail.draw();
                Game.trail.advance(MathUtil.frameTime);
            }
        }
    }

    private void handleDrivingInput() {
        // A positive frozen countdown suspends all player input handling.
        if (Game.frozen && Game.frozenTicks > 0) {
            return;
        }
        if (!this.isAirborne && this.flightMode == 0 && this.bounceCount != 1 && !Game.menuOpen && Game.dialogId == -1 && (Game.eventIndex < 0 || Game.eventType != 20 && Game.eventType != 74)) {
            if (this.state[17] >= 3 && (this.flags & 4) == 4) {
                this.flags &= ~4;
            }
            if (this.stats[0] < 0) {
                this.driveOrStop();
                if (this.actionTimer > 0) {
                    freeEffect(this.state[18]);
                    this.state[18] = -1;
                    this.state[12] = -1;
                    this.actOn(7, null);
                }
                return;
            }
            if (Game.suspended) {
                if (Game.suspendMode == 2) {
                    this.moveAndCollide();
                }
                return;
            }
            accelKeyHeld = false;
            if (MathUtil.getLastKey() != -1 && MathUtil.isKeyReleased(6)) {
                carExitState = 0;
            }
            // If the cursor cannot move to the hero, the input is left unreset and the method
            // returns.
            if (MathUtil.isKeyPressed(6)) {
                Game.partnerUnit.state[1] = 0;
                if (!Game.partnerUnit.tryMoveTo(Game.player, true)) {
                    return;
                }
                MathUtil.resetInput();
                Game.player.target2 = null;
                return;
            }
            this.updatePowerFade();
            // The inner branch repeats the state[3] test, so in practice targeting always runs
            // when the key is held. With no target found, the 0x18 bits are cleared.
            if (this.state[3] == 4 && !Game.frozen && (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5))) {
                if (Game.eventIndex != -1 && Game.skillCharges != 0 && this.state[3] != 4) {
                    this.flags &= ~0x18;
                } else {
                    this.state[3] = 4;
                    this.target2 = null;
                    this.target2 = pickTarget(this, false);
                    this.aggroTimer = 0;
                    if (this.target2 != null) {
                        this.updateWeaponFire();
                    } else {
                        this.flags &= ~0x18;
                    }
                }
            } else {
                this.flags &= ~0x18;
            }
            // Key priority: 4/12 accelerate, then 3/10 decelerate, then presses of 7 and 9 choose
            // a sector, then held 1/8 step up and 2/14 step down. Each of the first four acts only
            // while the unit is moving.
            if (!this.isAirborne) {
                if (!MathUtil.isKeyDown(4) && !MathUtil.isKeyDown(12)) {
                    if (!MathUtil.isKeyDown(3) && !MathUtil.isKeyDown(10)) {
                        if (MathUtil.isKeyPressed(7)) {
                            if (this.speed != 0) {
                                this.startLeftTurn();
                                return;
                            }
                        } else if (MathUtil.isKeyPressed(9)) {
                            if (this.speed != 0) {
                                this.startRightTurn();
                                return;
                            }
                        } else {
                            if (!MathUtil.isKeyDown(1) && !MathUtil.isKeyDown(8)) {
                                if (!MathUtil.isKeyDown(2) && !MathUtil.isKeyDown(14)) {
                                    this.brakeStopped = false;
                                    brakeHeldTime = 0;
                                } else {
                                    pendingTurnDir = 0;
                                    if (!this.brakeStopped) {
                                        this.changeSpeedStage(-1);
                                    }
                                    if (this.speed > 0) {
                                        // brakeHeldTime accumulates frame time only while 2/14 is
                                        // held and the unit moves. Releasing both key pairs resets
                                        // it.
                                        brakeHeldTime += MathUtil.frameTime;
                                    }
                                }
                            } else {
                                pendingTurnDir = 0;
                                if (!this.brakeStopped) {
                                    if (this.speed == 0 && playerUnit == this) {
                                        this.startWheelspinMarks(playerUnit);
                                    }
                                    accelKeyHeld = true;
                                    this.changeSpeedStage(1);
                                }
                            }
                            this.setMoveDirection(0);
                        }
                    } else if (this.speed != 0) {
                        pendingTurnDir = 0;
                        this.setMoveDirection(-1);
                        return;
                    }
                } else if (this.speed != 0) {
                    pendingTurnDir = 0;
                    this.setMoveDirection(1);
                    return;
                }
            }
            return;
        }
    }

    private void startWheelspinMarks(Actor other) {
        int terrainType;
        // The shield spot uses points 4 to 7 and is placed only on terrain 0 or 1.
        if ((terrainType = Game.terrainAt(0, MathUtil.fromFixed(other.posX), MathUtil.fromFixed(other.posY))) == 0 || terrainType == 1) {
            Frame frame;
            int facingFrame = (frame = other.sprite.frame).frameIndex(other.state[1], 0) & 0xFF;
            int[] pts = frame.getPoints(facingFrame);
            int tmp2 = 0;
            int tmp3 = 0;
            short frameId = frame.sequenceFrames[this.sprite.animation];
            int offX = frame.getOffsetX(frameId);
            int offY = frame.getOffsetY(frameId);
            if ((frame.flipFlags[frameId] & 1) != 1) {
                Game.shieldX1 = this.sprite.x + pts[4] + offX;
                Game.shieldX2 = this.sprite.x + pts[6] + offX;
            } else {
                Game.shieldX1 = this.sprite.x - pts[4] + offX;
                Game.shieldX2 = this.sprite.x - pts[6] + offX;
            }
            if ((frame.flipFlags[frameId] & 2) != 2) {
                Game.shieldY1 = this.sprite.y + pts[5] + offY;
                Game.shieldY2 = this.sprite.y + pts[7] + offY;
            } else {
                Game.shieldY1 = this.sprite.y - pts[5] + offY;
                Game.shieldY2 = this.sprite.y - pts[7] + offY;
            }
            Game.shieldEffect.setAnimation(1, 1);
        }
    }

    /**
     * Per-tick order: the isAirborne movement path first, then the timed 0x200000 pause, release
     * when not visible, then the behaviour choice. A unit with no health ends in the death action.
     */
    private void updateAi() {
        if (this.isAirborne) {
            this.updateVehicle();
            if (!this.isAirborne && (this.flags & 0x20) != 32) {
                this.actOn(7, this);
            }
            return;
        }
        if ((this.flags & 0x200000) != 0 && this.stats[0] > 0) {
            if (this.delayCounter > 0) {
                --this.delayCounter;
            }
            if (this.delayCounter <= 0) {
                this.flags &= ~0x200000;
                this.delayCounter = 0;
            }
            this.moveAndCollide();
            this.refreshSprite();
            return;
        }
        if (!this.isVisible()) {
            // Only units with scriptId -1 count toward Game.unitCount, which is kept from
            // going below zero.
            if (this.scriptId == -1 && --Game.unitCount < 0) {
                Game.unitCount = 0;
            }
            this.returnToPool();
            return;
        }
        if (this.stats[0] > 0) {
            // Priority for a living unit: a pending state[6] action, then alert pursuit of the
            // hero for 0x20 units, then a queued strike, and otherwise action 13.
            if (this.state[6] != 0 && (this.state[6] == 12 || this.state[2] < 0)) {
                this.thinkVehicle();
                return;
            }
            if (Game.alertLevel >= 2 && (this.flags & 0x20) == 32) {
                this.setAction((byte) 9, Game.player);
                return;
            }
            if (this.state[15] != -1 && this.state[4] != -1) {
                this.tickBehavior();
                return;
            }
            this.setAction((byte) 13, null);
            return;
        }
        this.driveOrStop();
        freeEffect(this.state[18]);
        this.state[18] = -1;
        this.state[12] = -1;
        this.actOn(7, null);
    }

    private void clearCounters() {
        this.driftY = 0;
        this.driftX = 0;
        this.lastTurn = 0;
        this.savedAngle = this.heading;
        this.turnRate = 0;
        this.maxMomentum = 0;
        this.momentum = 0;
        this.pendingShiftX = 0;
        this.pendingShiftY = 0;
        steeringInput = 0;
        pendingTurnDir = 0;
    }

    public final void clearMotion() {
        this.speed = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.clearCounters();
    }

    private void updateVehicle() {
        if (this == Game.player && this.state[2] == -1 && Game.suspended) {
            return;
        }
        // A non-hero, non-hover unit farther than the view range from the hero is released unless
        // it has flag 0x800.
        if (this != Game.player && hoverActor != this && approxMagnitude(MathUtil.fromFixed(Game.player.posX - this.posX), MathUtil.fromFixed(Game.player.posY - this.posY)) > TileMap.cellWidth && (this.flags & 0x800) != 0x800) {
            this.returnToPool();
            return;
        }
        if (this.layer == -1) {
            this.layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
        }
        // A unit at or below a quarter of stats[1] loses 3 health each time idleTicks exceeds
        // 1000. idleTicks then restarts from zero.
        if (this.stats[0] > 0 && this.stats[0] <= 25 * this.stats[1] / 100 && this.idleTicks > 1000) {
            this.idleTicks = 0;
            this.stats[0] -= 3;
        }
        if (this.state[18] >= 0) {
            placeEffect(this.state[18], this);
        }
        if (this.stats[0] <= 0) {
            freeEffect(this.state[18]);
            this.state[18] = -1;
            this.state[12] = -1;
            this.actOn(7, null);
            if (this.state[0] == 2) {
                Game.eventFlags |= 2;
            }
            return;
        }
        // A far-away unit is also released when it has no ammo marker or has moved off its spawn
        // point. Each spawn row stores x at the column offset and y at the next one. On release,
        // offset 6 of that row is cleared so the spawn can be reused.
        if (approxMagnitude(MathUtil.fromFixed(this.posX - Game.player.posX), MathUtil.fromFixed(this.posY - Game.player.posY)) > TileMap.cellWidth && (this.releaseMark == -1 || this.spawnCell != -1 && this.spawnCell < Game.spawnPoints.length && Game.spawnPoints[this.spawnCell] != null && this.spawnEntryOffset < Game.spawnPoints[this.spawnCell].length && (Game.spawnPoints[this.spawnCell][this.spawnEntryOffset + 0] != MathUtil.fromFixed(this.posX) || Game.spawnPoints[this.spawnCell][this.spawnEntryOffset + 1] != MathUtil.fromFixed(this.posY))) && ((this.flags & 0x800) != 0x800 || Game.eventIndex == -1) && (this.scriptId == -1 || Game.alertLevel != 5) && this != hoverActor) {
            if (this.spawnCell != -1) {
                Game.spawnPoints[this.spawnCell][this.spawnEntryOffset + 6] = 0;
            }
            this.returnToPool();
            return;
        }
        if (this.hitTimer > 0) {
            this.hitTimer -= MathUtil.frameTime;
        }
        if (Game.suspended && Game.message == "") {
            if (playerUnit == this && Game.suspendMode == 2) {
                this.applyMovement();
            }
            return;
        }
        if (this.layer == -1) {
            this.layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xe0;
        }
        if (playerUnit == this) {
            if (carExitState == 2) {
                if (this.speed > 0) {
                    this.changeSpeedStage(-1);
                } else if (Game.partnerUnit.tryMoveTo(this, true)) {
                    carExitState = 0;
                }
            } else {
                this.handleDrivingInput();
            }
            this.driveOrStop();
            updateHitPolygon(this);
            // Push the unit back inside the map wherever one of its corners sticks out
            for (int corner = 0; corner < 4; ++corner) {
                int vertexX = this.hitboxVertices[corner * 2];
                int vertexY = this.hitboxVertices[corner * 2 + 1];
                if (vertexX <= 0) {
                    this.posX -= MathUtil.toFixed(vertexX - 1);
                }
                if (vertexY <= 0) {
                    this.posY -= MathUtil.toFixed(vertexY - 1);
                }
                if (vertexX >= TileMap.getWidth(0)) {
                    this.posX -= MathUtil.toFixed(vertexX - TileMap.getWidth(0) + 1);
                }
                if (vertexY >= TileMap.getHeight(0)) {
                    this.posY -= MathUtil.toFixed(vertexY - TileMap.getHeight(0) + 1);
                }
            }
            // The camera follows only after the clamp, so it never shows the unit outside the map.
            Game.updateCamera();
        } else {
            this.driveOrStop();
        }
        if (this.isAirborne) {
            this.advanceMove();
        }
        this.refreshSprite();
    }

    public final void damageVehicle(int damage) {
        if (Game.frozen) {
            return;
        }
        // A hit that lands while Game.frozen is set is dropped entirely, so no state below
        // changes.
        int scaled;
        if ((scaled = Game.eventIndex >= 0 && Game.eventType == 41 && this == Game.eventActor ? 1 : 0) != 0) {
            damage = MathUtil.fromFixed(damage * Game.damageScale);
        }
        // levelTable[level][7] acts as a percentage: damage 40 at a value of 50 loses 20 points.
        // The fixed-point round trip truncates back to whole points.
        int hpLoss = MathUtil.fromFixed(MathUtil.toFixed(damage * levelTable[this.level][7]) / 100);
        // A unit with state[0] == 2 at or below a quarter of stats[1] takes only 30% of the loss,
        // e.g. 20 becomes 6.
        if (this.stats[0] <= 25 * this.stats[1] / 100 && this.state[0] == 2) {
            hpLoss = hpLoss * 30 / 100;
        }
        // idleTicks is reset only on the hit that takes health from positive to zero or below.
        if (this.stats[0] > 0 && this.stats[0] - hpLoss <= 0) {
            this.idleTicks = 0;
        }
        this.stats[0] -= hpLoss;
        if (this.stats[0] <= 0) {
            if (this == playerUnit) {
                Game.onPlayerDown();
            }
            // Health is clamped at zero, so stats[0] <= 0 checks elsewhere see 0 rather than a
            // negative value.
            this.stats[0] = 0;
            // The first lethal hit starts the state[12] sequence with a zero timer. Later hits on
            // a downed unit add 50 per point of loss to actionTimer.
            if (this.state[12] < 0) {
                this.state[12] = 0;
                this.actionTimer = 0;
            } else {
                this.actionTimer += 50 * hpLoss;
            }
        } else if (this.state[18] < 0 && this.stats[0] <= 45 * this.stats[1] / 100) {
            this.state[18] = allocEffect(this);
        }
        if ((this.flags & 0x800) != 0 && this.state[2] != 0 && this.state[6] == 7 && this.stats[0] < 20) {
            for (int repeat = 0; repeat < 2; ++repeat) {
                this.state[0] = 3;
                this.actOn(2, null);
            }
        }
    }

    // Actor.java — a single unit on the map: its state, stats, sprite, drawing and per-tick AI.
    //
    // Live actors form a singly-linked list: firstActor is the head and each actor points to the
    // next one through nextActor.
    //
    /** When this is the player unit, hands its position over to the pending actor and turns that actor around. */
    private void ejectPlayerFromCar(int sourceX, int sourceY) {
        if (Game.replayMode)
            return;
        if (this != playerUnit)
            return;
        Game.inputLocked = true;
        Game.clearSelection();
        Game.vibrate(250);
        Actor partner;
        if ((partner = Game.partnerUnit) != null) {
            Game.player = partner;
            // Clearing playerUnit makes any further call a no-op until another unit becomes the
            // player unit.
            playerUnit = null;
            partner.homeX = partner.posX = this.posX;
            partner.homeY = partner.posY = this.posY;
            partner.baseHeight = partner.layer = this.layer;
            partner.setState(0);
            partner.sprite.setPosition(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
            this.state[0] = 2;
            // 2 * posX - sourceX mirrors the given point through this actor's position, so the
            // new actor faces away from it. E.g. posX 10 and sourceX 14 give 6.
            partner.knockBackFromPoint(-(sourceX - this.posX) + this.posX, -(sourceY - this.posY)
                    + this.posY);
        }
        // Set even when there is no pending actor.
        this.state[17] = 1;
        hoverActor = this;
    }

    /** Sends an actor to this actor's position, reusing one already aimed at it or spawning a new one. */
    private void ejectDriver(int sourceX, int sourceY) {
        // 0x800 and 2048 are the same bit, so in replay mode only actors carrying it skip.
        if (Game.replayMode && (flags & 0x800) == 0x800)
            return;
        Actor aim = null;
        Actor pedestrian;
        // Reuses the first actor in state 4 with action 2 already aimed at this one. Action 0 with
        // a null target drops that aim.
        for (pedestrian = firstActor; pedestrian != null; pedestrian = pedestrian.nextActor) {
            if (pedestrian.state[0] != 4 || pedestrian.state[6] != 2)
                continue;
            if (pedestrian.target == this) {
                aim = pedestrian;
                pedestrian.setAction((byte) 0, null);
                break;
            }
        }
        if (aim == null) {
            // Bit 32 of this actor is passed on to the spawn. Such spawns are also given action 9
            // against the focus actor, and only new spawns raise occupantsOut.
            aim = Game.spawnActor(this.posX, this.posY, (this.flags & 32) != 0, true, -1);
            aim.aiActive = true;
            if ((this.flags & 32) == 32) {
                aim.setAction((byte) 9, Game.player);
            }
            Game.occupantsOut++;
        }
        aim.sprite
                .setPosition(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
        aim.layer = this.layer;
        // drivenCount never goes below zero.
        if (--Game.drivenCount < 0) {
            Game.drivenCount = 0;
        }
        this.state[0] = 2;
        // Same mirroring as in ejectPlayerFromCar: the sent actor faces away from (sourceX, sourceY).
        aim.knockBackFromPoint(-(sourceX - this.posX) + this.posX, -(sourceY - this.posY)
                + this.posY);
        this.state[17] = 1;
    }

    /** Clears the actor's links, health and timers and switches it to state 6. */
    public final void explodeIntoWreck() {
        // When this is the focus actor, Game.partnerUnit must be set.
        if (this == Game.player) {
            Game.partnerUnit.setState(0);
        }
        if (Game.eventIndex >= 0
                && ((this.flags & 8388608) == 8388608 || (this.flags & 16384) == 16384)) {
            Game.objectiveLost();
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
            Actor other = firstActor;
            while (other != null) {
                if (other.state[6] != 2 || other.target != this) {
                    other = other.nextActor;
                    continue;
                }
                other.tryMoveTo(this, false);
                other.setAction(other.state[7], Game.player);
                other = other.nextActor;
            }
        }
        this.state[12] = 0;
        this.sprite.clear();
        this.sprite.setSheet(Game.frames[55]);
        this.sprite.setAnimation(16 + (this.state[1] >> 1), 1);
        this.idleTicks = 0;
        this.actionTimer = 0;
        this.state[0] = 6;
        this.waitCountdown = 0;
        this.stats[0] = 0;
        offsetX = 0;
        offsetY = 0;
        this.speed = 0;
        // thinkPedestrian() keeps an actor carrying flag 1024 idle until idleTicks exceeds 1000.
        this.flags |= 1024;
        Game.playSound(1, 5, true);
        this.speed = 0;
        this.actionTimer = 0;
        Game.spawnEffect(this.posX, this.posY, 576);
        Game.damageArea(this.posX, this.posY, 25, 26666, this);
    }

    /** 2-arg render dispatch variant (second arg unused). */
    private void queueVehicleOcclusion(Frame frame, int sheetFrameIndex) {
        findTarget(frame);
    }

    /** Initialises the actor from spawn data: sprite or static frame, health and bounds. */
    private void initPedestrian(int[] spawnArgs) {
        this.abilityId = -1;
        this.chainIndex = 0;
        this.retryDirection = -1;
        this.aggression = 0;
        this.attachKind = -1;
        this.aggroTimer = 0;
        MathUtil.randomRange(124, 165);
        this.attackPending = false;
        this.boxPartCount = 1;
        // Shifts kind by 14 to index Game.frames, so init must run only once per actor.
        this.kind += 14;
        // Spawn coordinates are converted with MathUtil.toFixed into posX/posY units.
        this.posX = MathUtil.toFixed(this.posX);
        this.posY = MathUtil.toFixed(this.posY);
        short[] stats = this.stats;
        this.stats[0] = 40;
        stats[1] = 40;
        // Clears the two low flag bits that updateSprite tests with (flags & 3).
        this.flags &= ~3;
        // spawnArgs[5] == -1 means no animation, and the static frame spawnArgs[6] is drawn instead.
        if (spawnArgs[5] != -1) {
            this.sprite = new Sprite(Game.frames[this.kind], MathUtil.fromFixed(this.posX),
                    MathUtil.fromFixed(this.posY));
            this.sprite.setAnimation(spawnArgs[5], -1);
            setAnimFrame(this, 0, this.state[1], this.animDir);
            computeHitBox(this.sprite.animation, this.sprite.frameIndex, false);
        } else {
            this.sheetFrame = spawnArgs[6];
            computeFrameBounds(this.sheetFrame);
        }
        // Top sits 7 scaled units above posY, height is 16 scaled and bottom = top + height.
        // bounds must already hold at least six entries.
        this.bounds[1] = this.posY - MathUtil.toFixed(7);
        this.bounds[5] = MathUtil.toFixed(16);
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
                this.sprite.frame.setPalette(0);
                this.sprite.frame.tintIndex = -1;
                // The sign bit forces the tint on. Otherwise the tint applies unless 0x20000000 or
                // 0x20000 is set.
                if ((this.flags & 0x80000000) == 0x80000000) {
                    this.sprite.frame.tintIndex = this.state[14];
                    this.sprite.frame.setPalette(this.paletteIndex);
                } else if ((this.flags & 0x20000000) != 0x20000000
                        && (this.flags & 0x20000) != 0x20000) {
                    this.sprite.frame.setPalette(this.paletteIndex);
                    this.sprite.frame.tintIndex = this.state[14];
                } else {
                    this.sprite.frame.setPalette(0);
                    this.sprite.frame.tintIndex = -1;
                }
            }
            if (Game.screenOffsetOn) {
                this.sprite.setPosition(
                        MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0) - Game.screenOffsetX,
                        MathUtil.fromFixed(this.posY) - TileMap.getScrollY(0) - Game.screenOffsetY);
            } else {
                this.sprite.setPosition(
                        MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0),
                        MathUtil.fromFixed(this.posY) - TileMap.getScrollY(0));
            }
            if (this.state[0] == 5 && this.animId == 1) {
                int randVal;
                // Only on rolls above 98, and only from indices outside 5-8, adding 4 plays the
                // alternate animation (3 to 7, 4 to 8). The next check returns 7 and 8 to 3 and 4
                // once they finish.
                if ((randVal = MathUtil.randomRange(0, 100)) > 98
                        && this.sprite.animation != 5 && this.sprite.animation != 6
                        && this.sprite.animation != 7 && this.sprite.animation != 8) {
                    this.sprite.setAnimation(this.sprite.animation + 4, 1);
                }
                if ((this.sprite.animation == 7 || this.sprite.animation == 8)
                        && this.sprite.isFinished()) {
                    this.sprite.setAnimation(this.sprite.animation - 4, -1);
                }
                // Within 90 scaled units of the focus actor a charge starts. Drift rate 4-8 and
                // direction are rolled only on the first tick; negative direction plays animation
                // 6, positive plays 5.
                if (this.approxDistanceToUnit(Game.player) < MathUtil.toFixed(90)) {
                    if (!this.jumping) {
                        this.jumpDriftRate = MathUtil.randomRange(4, 8);
                        this.jumpDriftSign = MathUtil.randomRange(-2, 3);
                        if (this.jumpDriftSign < 0) {
                            this.jumpDriftSign = -1;
                            this.sprite.setAnimation(6, -1);
                        } else {
                            this.jumpDriftSign = 1;
                            this.sprite.setAnimation(5, -1);
                        }
                    }
                    this.jumping = true;
                }
                if (this.jumping) {
                    // Jump arc: sideways drift plus a parabola over jumpStep.
                    this.sprite.setPosition(
                            MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0)
                                    + this.jumpDriftSign * this.jumpDriftRate * this.jumpStep,
                            (MathUtil.fromFixed(this.posY) - TileMap.getScrollY(0))
                                    - this.jumpStep * this.jumpStep / 2);
                    // Grows each drawn frame while charging. At step 10 with rate 6 and direction
                    // 1 the sprite sits 60 px right and 50 px up.
                    this.jumpStep++;
                }
            }
            // During the first 40 charge steps the sprite advances only while respawnTimer is 0.
            if (this.state[0] == 5 && this.animId == 1 && this.jumpStep < 40) {
                if (this.respawnTimer == 0) {
                    this.sprite.draw();
                }
            } else {
                if (this.state[0] == 6 && (this.flags & 1) == 1) {
                    if (this.state[1] != 0 && this.state[1] != 2) {
                        // sharedSprite is one shared static sprite reused for every actor's
                        // particle, so every setting it needs is set again here. Facings 1 and 3
                        // pick animation 0, while 0 and 2 pick 1.
                        sharedSprite.setAnimation(0, 1);
                    } else {
                        sharedSprite.setAnimation(1, 1);
                    }
                    sharedSprite.setAlpha(0);
                    sharedSprite.setPosition(this.sprite.x, this.sprite.y);
                    sharedSprite.setPlayTime(3000 - this.waitCountdown);
                    // No particle when silenced, over tiles with bit 0x40, or for kinds 22, 25 and
                    // 26.
                    if (!Game.silenced
                            && ((Game.tileFlags(0, TileMap.tileAt(0,
                                    MathUtil.fromFixed(this.posX),
                                    MathUtil.fromFixed(this.posY))) & 0x40) == 0x0)
                            && this.kind != 22 && this.kind != 25 && this.kind != 26) {
                        Game.spawnParticle(sharedSprite.frame, sharedSprite.animation,
                                sharedSprite.frameIndex, this.posX, this.posY, 0);
                    }
                }
                this.sprite.draw();
            }
            // After 50 steps the charge ends once the focus actor is beyond maxReach less one tile
            // height. respawnTimer and the next animation are then re-rolled.
            if (this.jumpStep >= 50
                    && this.approxDistanceToUnit(Game.player)
                            + MathUtil.toFixed(TileMap.cellHeightInTiles(0)) > MathUtil
                                .toFixed(Game.maxReach)) {
                this.jumping = false;
                this.jumpStep = 0;
                this.respawnTimer = MathUtil.randomRange(0, 2);
                this.sprite.setAnimation(3 + MathUtil.randomRange(0, 2), -1);
            }
            // State 6 with flag bit 0 is drawn here and skips the rest.
            if (this.state[0] == 6 && (this.flags & 1) == 1) {
                Frame frame = this.sprite.frame;
                int arg = 0;
                findTarget(frame);
                return;
            }
        } else if (Game.screenOffsetOn) {
            int screenX = MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0) - Game.screenOffsetX;
            int screenY = MathUtil.fromFixed(this.posY) - TileMap.getScrollY(0) - Game.screenOffsetY;
            if (this.state[0] == 5
                    && (this.animId == 2 || this.animId == 5)) {
                // The overlay is drawn before the static frame (true) and after it (false),
                // bracketing it.
                Game.drawOverlayFor(Game.overlayBuffer, this, screenX, screenY, true);
            }
            // Static frames go to overlayBuffer when scrolled, MathUtil.graphics otherwise.
            Game.frames[this.kind].drawFrame(Game.overlayBuffer, this.sheetFrame,
                    screenX, screenY, this.flags);
            if (this.state[0] == 5
                    && (this.animId == 2 || this.animId == 5)) {
                Game.drawOverlayFor(Game.overlayBuffer, this, screenX, screenY, false);
                return;
            }
        } else {
            int screenX = MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0);
            int screenY = MathUtil.fromFixed(this.posY) - TileMap.getScrollY(0);
            if (this.state[0] == 5
                    && (this.animId == 2 || this.animId == 5)) {
                Game.drawOverlayFor(MathUtil.graphics, this, screenX, screenY, true);
            }
            Game.frames[this.kind].drawFrame(MathUtil.graphics, this.sheetFrame,
                    screenX, screenY, this.flags);
            if (this.state[0] == 5
                    && (this.animId == 2 || this.animId == 5)) {
                Game.drawOverlayFor(MathUtil.graphics, this, screenX, screenY, false);
            }
        }
    }

    /**
     * Draws the actor together with its range cone, target and health rings, selection
     * marker and speech.
     */
    private void drawPedestrian() {
        if (canReach(this))
            return;
        try {
            if (this.state[6] == 2 || this.state[6] == 43)
                return;
            int screenX = MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0);
            int screenY = MathUtil.fromFixed(this.posY) - TileMap.getScrollY(0);
            int bodyWidth = MathUtil.fromFixed(this.ownBoxWidths[0]);
            int bodyHeight = MathUtil.fromFixed(this.ownBoxHeights[0]);
            // The range cone shows for actions 18 and 19 or a pending ability. Facings 0 and 2
            // open right and left, 1 and 3 up and down: an oval 120 px across around the actor,
            // two edges and a base line across the body.
            if (this.state[6] == 18 || this.state[6] == 19
                    || this.abilityId != -1) {
                MathUtil.setColor(0xFF);
                int coneLen = MathUtil.fromFixed(MathUtil.fixMul(MathUtil.toFixed(0x3C),
                        MathUtil.sin(0x38)));
                int coneSpread = MathUtil.fromFixed(
                        MathUtil.fixMul(MathUtil.toFixed(0x78), MathUtil.cos(0x38)));
                switch (this.state[1]) {
                    case 0:
                        MathUtil.drawArc(screenX - 0x3C, screenY - 0x3C, 0x78, 0x78,
                                0x151, 0x2D);
                        MathUtil.drawLine(screenX, screenY + MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenX + coneLen - 2
                                , screenY + coneSpread + 1);
                        MathUtil.drawLine(screenX, screenY - MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenX + coneLen - 3
                                , screenY - coneSpread);
                        MathUtil.drawLine(screenX, screenY - MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenX, screenY + MathUtil.fromFixed(this.ownBoxWidths[0] / 2));
                        break;
                    case 1:
                        MathUtil.drawArc(screenX - 0x3C, screenY - 0x3C, 0x78, 0x78,
                                0x43, 0x2D);
                        MathUtil.drawLine(screenX - MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenY, screenX - coneSpread
                                , screenY - coneLen + 3);
                        MathUtil.drawLine(screenX + MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenY, screenX + coneSpread + 1
                                , screenY - coneLen + 3);
                        MathUtil.drawLine(screenX - MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenY, screenX + MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenY);
                        break;
                    case 2:
                        MathUtil.drawArc(screenX - 0x3C, screenY - 0x3C, 0x78, 0x78,
                                0x9D, 0x2D);
                        MathUtil.drawLine(screenX, screenY + MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenX - coneLen + 3
                                , screenY + coneSpread + 1);
                        MathUtil.drawLine(screenX, screenY - MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenX - coneLen + 4
                                , screenY - coneSpread - 2);
                        MathUtil.drawLine(screenX, screenY - MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenX, screenY + MathUtil.fromFixed(this.ownBoxWidths[0] / 2));
                        break;
                    case 3:
                        MathUtil.drawArc(screenX - 0x3C, screenY - 0x3C, 0x78, 0x78,
                                0xF7, 0x2D);
                        MathUtil.drawLine(screenX - MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenY, screenX - coneSpread
                                , screenY + coneLen - 2);
                        MathUtil.drawLine(screenX + MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenY, screenX + coneSpread
                                , screenY + coneLen - 2);
                        MathUtil.drawLine(screenX - MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenY, screenX + MathUtil.fromFixed(this.ownBoxWidths[0] / 2)
                                , screenY);
                        break;
                    default:
                        break;
                }
            }
            // Centres rings on the actor. The scroll offset is applied only from here on, after
            // the cone.
            int ringLeft = screenX - (bodyWidth >> 1);
            if (Game.screenOffsetOn) {
                ringLeft -= Game.screenOffsetX;
                screenY -= Game.screenOffsetY;
            }
            // Targeting ring only on levels 41, 1, 57 and 37, with flag 2048 set and 8388608 and
            // 4096 clear. It is drawn at y-1, y and y+1 to thicken it.
            if (Game.eventIndex >= 0 && (this.flags & 2048) == 2048
                    && (this.flags & 8388608) != 8388608
                    && (this.flags & 4096) != 4096
                    && (Game.eventType == 41 || Game.eventType == 1
                            || Game.eventType == 57 || Game.eventType == 37)) {
                MathUtil.setColor(11141120);
                MathUtil.drawArc(ringLeft, screenY + 1, bodyWidth,
                        (bodyHeight << 1) / 3, 0, 360);
                MathUtil.setColor(16711680);
                MathUtil.drawArc(ringLeft, screenY - 1, bodyWidth,
                        (bodyHeight << 1) / 3, 0, 360);
                MathUtil.drawArc(ringLeft, screenY, bodyWidth,
                        (bodyHeight << 1) / 3, 0, 360);
            }
            if (actionMode == 7
                    && Game.player.target == this) {
                int healthColorIndex;
                // The barColors index is clamped to 0-2 so any health picks a valid colour.
                // hitFlashTicks > 0 overrides it with white.
                if ((healthColorIndex = MathUtil.fromFixed(MathUtil.divide(
                        MathUtil.toFixed(this.stats[0]), MathUtil.toFixed(this.stats[1] / 3)))
                        - 1) < 0) {
                    healthColorIndex = 0;
                }
                if (healthColorIndex >= barColors.length) {
                    healthColorIndex = barColors.length - 1;
                }
                MathUtil.setColor(barColors[healthColorIndex]);
                if (this.hitFlashTicks > 0) {
                    MathUtil.setColor(0xFFFFFF);
                }
                MathUtil.drawArc(ringLeft, screenY, bodyWidth,
                        (bodyHeight << 1) / 3, 0, 360);
                MathUtil.drawArc(ringLeft, screenY - 1, bodyWidth,
                        (bodyHeight << 1) / 3 + 2, 0, 360);
                // The second pair of ovals, in black or white, outlines the coloured ring.
                MathUtil.setColor(0x0);
                if (this.hitFlashTicks > 0) {
                    MathUtil.setColor(0xFFFFFF);
                }
                MathUtil.drawArc(ringLeft, screenY - 2, bodyWidth,
                        (bodyHeight << 1) / 3 + 4, 0, 360);
                MathUtil.drawArc(ringLeft, screenY + 1, bodyWidth,
                        (bodyHeight << 1) / 3 - 2, 0, 360);
            }
            if (this.state[0] == 4) {
                // On level 58 while scrolled, the hovered target sets Game.hasHover when
                // isPastLimit holds for the visible view rectangle in scaled units.
                if (Game.eventIndex != -1 && Game.eventType == 58
                        && Game.screenOffsetOn
                        && Game.hoverTarget == this && this.overlapsRect(
                                MathUtil.toFixed(TileMap.getScrollX(0) + Game.screenOffsetX),
                                MathUtil.toFixed(TileMap.getScrollY(0) + Game.screenOffsetY),
                                MathUtil.toFixed(
                                        TileMap.getScrollX(0) + Game.screenOffsetX + Game.viewWidth),
                                MathUtil.toFixed(
                                        TileMap.getScrollY(0) + Game.screenOffsetY + Game.viewHeight))) {
                    Game.hasHover = true;
                }
                // The marker shows when no script runs, or when the current script frame
                // (state[16]) is in range and is not 17 or 18. Animation frame 5 alone also
                // suffices, because && binds tighter than ||.
                if (this.state[2] == -1
                        || this.state[2] >= 0
                                && this.state[16] >= 0
                                && this.state[16] + 0 < Game.scripts[this.state[2]].length
                                && Game.scripts[this.state[2]][this.state[16] + 0] != 17
                                && Game.scripts[this.state[2]][this.state[16] + 0] != 18 ||
                        getAnimFrame(this) == 5) {
                    if (Game.screenOffsetOn) {
                        drawFullShadow(MathUtil.fromFixed(this.posX)
                                - TileMap.getScrollX(0) - Game.screenOffsetX,
                                MathUtil.fromFixed(this.posY)
                                        - TileMap.getScrollY(0) - Game.screenOffsetY, this);
                    } else {
                        drawFullShadow(MathUtil.fromFixed(this.posX)
                                - TileMap.getScrollX(0), MathUtil.fromFixed(this.posY)
                                - TileMap.getScrollY(0), this);
                    }
                }
            }
            updateSprite();
            Frame spriteSheet = this.sprite == null ? null : this.sprite.frame;
            if (this.sprite != null && this.sprite.animation != -1) {
                findTarget(spriteSheet);
            }
            // Marker triangle with its apex 47 px and base 55 px above posY, 8 px wide. It is
            // filled yellow, then outlined black, only when unscrolled with an attack pending and
            // a slot selected.
            if (!Game.screenOffsetOn && this.attackPending
                    && Game.selectedSlot != -1) {
                MathUtil.setColor(0xFFFF00);
                MathUtil.fillTriangle(
                        MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0),
                        MathUtil.fromFixed(this.posY) - 8 - TileMap.getScrollY(0) - 0x27,
                        MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0) + 4,
                        MathUtil.fromFixed(this.posY) - 8 - TileMap.getScrollY(0) - 8 - 0x27,
                        MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0) - 4,
                        MathUtil.fromFixed(this.posY) - 8 - TileMap.getScrollY(0) - 8 - 0x27);
                MathUtil.setColor(0x0);
                drawTriangle(
                        MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0),
                        MathUtil.fromFixed(this.posY) - 8 - TileMap.getScrollY(0) - 0x27,
                        MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0) + 4,
                        MathUtil.fromFixed(this.posY) - 8 - TileMap.getScrollY(0) - 8 - 0x27,
                        MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0) - 4,
                        MathUtil.fromFixed(this.posY) - 8 - TileMap.getScrollY(0) - 8 - 0x27);
            }
            if (this.state[0] == 4
                    && (this.state[6] == 22 && this.cooldown > 0
                            || this.state[6] == 45)) {
                openMenu();
            }
            // Speech only for flag-32 actors while not invulnerable and alertLevel is positive.
            if ((this.flags & 32) != 32 || Game.invulnerable
                    || Game.alertLevel <= 0) {
                return;
            }
            // Action 28 speaks once alertLevel passes 3. Otherwise action 9 speaks when the focus
            // actor has flag 8192 and Game.holdTimer is at most 750.
            if (this.state[6] != 28 || Game.alertLevel <= 3) {
                if (this.state[6] == 9
                        && (Game.player.flags & 8192) != 0
                        && Game.holdTimer <= 750) {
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
    private void thinkPedestrian() {
        try {
            if (this.state[6] == 44) {
                this.aiActive = true;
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
                // savedAlertLevel takes the current turn phase before pursueIfWanted runs.
                this.savedAlertLevel = Game.alertLevel;
                if (this.pursueIfWanted()) {
                    return;
                }
            }
            if (this.stats[0] <= 0) {
                this.die();
                return;
            }
            if (this.hitFlashTicks > 0) {
                return;
            }
            if (this.state[6] == 18 && this.isTargetNear()) {
                this.fireAttack();
                return;
            }
            // When the focus actor is in aiState 4 and aims at this one, this actor stops and
            // walks to it.
            if (actionMode == 7
                    && Game.player.aiState == 4
                    && this == Game.player.target) {
                this.speed = 0;
                this.updateVelocity();
                this.faceToward(Game.player.posX, Game.player.posY);
                setAnimFrame(this, 0, this.state[1], -1);
                return;
            }
            // Released when not engaged, ammo is -1 and no target index is set.
            if (!Game.isEngaged(this) && this.releaseMark == -1
                    && Game.eventIndex == -1) {
                this.returnToPool();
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
                this.idleUpdate();
                return;
            }
            if (this.state[2] >= 0) {
                this.actOnScript();
                return;
            }
            if (this.aiActive) {
                Actor self = this;
                this.recordTrail(self);
                // Every actor in the list, not only this one, gets its own abilityId as its action
                // and has it cleared.
                if (this.abilityId != -1 && this.isTargetNear()) {
                    Actor listedActor = firstActor;
                    while (listedActor != null) {
                        listedActor.setAction((byte) listedActor.abilityId, Game.player);
                        listedActor.abilityId = -1;
                        listedActor = listedActor.nextActor;
                    }
                    return;
                }
                // In action 0, actors without flag 32 run walkPatrol. Flag-32 actors try to retreat
                // first, and run the state machine instead when the retreat succeeds.
                if (this.state[6] == 0) {
                    if ((this.flags & 32) != 32
                            || ((this.flags & 32) == 32 && !this.pursueIfWanted())) {
                        this.walkPatrol();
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
     * Finds the closest block of the neighbouring tile in direction stepDirection (0-3) that lies on
     * that side of block waypointIndex of table row tableRow. Returns (tile << 8 | block) or -1.
     */
    private short findNeighbour(int tableRow,
                                         int waypointIndex,
                                         int stepDirection) {
        // Tile offset per direction, indexed like Actor.stepTable below: 0 steps +1, 1 steps one row
        // up, 2 steps -1, 3 steps one row down.
        int[] neighbors = new int[] { 1, -TileMap.cols, -1,
                                      TileMap.cols };
        int bestIndex = -1;
        short waypointX = Game.waypointTables[tableRow][waypointIndex * 5 + 0];
        short waypointY = Game.waypointTables[tableRow][waypointIndex * 5 + 1];
        int curTile = TileMap.cellIndexOf(posX, posY);
        int targetTile = curTile + neighbors[stepDirection];
        // Only the sign of the direction entry is used, so the shift is exactly one cell (or none)
        // whatever its size. It moves the source block's coordinates into the neighbour tile's
        // frame.
        int cellShiftX = (Actor.stepTable[stepDirection * 4 * 2] > 0 ? 1
                : (Actor.stepTable[stepDirection * 4 * 2] == 0) ? 0 : -1) * TileMap.cellWidth;
        int cellShiftY = (Actor.stepTable[stepDirection * 4 * 2 + 1] > 0 ? 1
                : (Actor.stepTable[stepDirection * 4 * 2 + 1] == 0) ? 0 : -1) * TileMap.cellHeight;
        // Horizontal steps (directions 0 and 2 add ±1) must stay in the same tile row, or stepping
        // off one edge would wrap onto the far end of the next row. Vertical steps only need the
        // bounds check below.
        if ((stepDirection & 1) == 1 || curTile / TileMap.cols == targetTile / TileMap.cols) {
            if (targetTile >= 0 && targetTile < TileMap.cellCount) {
                // The low five bits of the grid entry select the table row, 0-31. A row with no
                // blocks gives -1.
                int neighbourTable = TileMap.cells[targetTile] & 0x1F;
                if (Game.waypointTables[neighbourTable] == null) {
                    return -1;
                }
                // Only blocks closer than 75 table units (Manhattan distance) qualify. On a tie
                // the earlier block wins because the comparison is strict.
                int bestDistance = 75;
                for (int i = 0; i < Game.waypointTables[neighbourTable].length; i += 5) {
                    int distX = Game.waypointTables[neighbourTable][i + 0]
                            - (waypointX - cellShiftX);
                    int distY = Game.waypointTables[neighbourTable][i + 1]
                            - (waypointY - cellShiftY);
                    // A candidate must lie on the direction's side on both axes. Where the
                    // direction has a zero component, the offset on that axis must be exactly
                    // zero.
                    if ((distX > 0 ? 1 : ((distX == 0) ? 0 : -1)) == (Actor.stepTable[stepDirection
                            * 4 * 2] > 0 ? 1 : ((Actor.stepTable[stepDirection * 4 * 2] == 0) ? 0 : -1))
                            && (distY > 0 ? 1 : ((distY == 0) ? 0 : -1)) == (Actor.stepTable[stepDirection
                                    * 4 * 2 + 1] > 0 ? 1
                                            : ((Actor.stepTable[stepDirection * 4 * 2 + 1] == 0) ? 0 : -1))
                            && (distX = MathUtil.abs(distX) + MathUtil.abs(distY)) < bestDistance) {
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

    /** Returns the scaled X coordinate of block waypointIndex in table row tableRow. */
    public static int getWaypointX(int tableRow,
            int waypointIndex) {
        return MathUtil.toFixed(Game.waypointTables[tableRow][waypointIndex
                * 5 + 0]);
    }

    /** Returns the scaled Y coordinate of block waypointIndex in table row tableRow. */
    public static int getWaypointY(int tableRow,
            int waypointIndex) {
        return MathUtil.toFixed(Game.waypointTables[tableRow][waypointIndex
                * 5 + 1]);
    }

    /**
     * Returns byte dir of the block's packed data: bytes 0-1 come from column 2 of the block's
     * entry, bytes 2-3 from column 3.
     */
    public static byte getTableByte(int tableRow, int waypointIndex, int dir) {
        // Each block entry is 5 shorts, and columns 2 and 3 each pack two bytes, low byte first.
        // E.g. column 2 = 0x1234 gives 0x34 for dir 0 and 0x12 for dir 1. The mask drops
        // sign-extended bits of negative shorts.
        return dir < 2 ? (byte) (Game.waypointTables[tableRow][waypointIndex * 5 + 2] >>> dir * 8 & 0xFF)
                : (byte) (Game.waypointTables[tableRow][waypointIndex * 5 + 3]
                        >>> (dir - 2) * 8 & 0xFF);
    }

    /** Picks a randomized target point in block mode of table row tableRow and walks there. */
    public final void headToWaypoint(int tableRow, int waypointIndex) {
        // The target is the block position plus the map origin, then jittered by up to 16 scaled
        // units per axis.
        this.targetX = getWaypointX(tableRow, waypointIndex) + tileOriginX();
        this.targetY = getWaypointY(tableRow, waypointIndex) + tileOriginY();
        this.targetX += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        this.targetY += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        // Stored as bytes, so values outside -128..127 wrap.
        this.state[4] = (byte) waypointIndex;
        this.state[5] = (byte) tableRow;
        faceToward(this.targetX, this.targetY);
        setAnimFrame(this, 166, this.state[1], -1);
    }

    // Targets a waypoint of a table placed on another tile, with a small random offset
    private void setTargetWithOffset(int tileIndex, int table, int waypoint) {
        targetX = getWaypointX(table, waypoint) + MathUtil.toFixed(TileMap.cellX(tileIndex));
        targetY = getWaypointY(table, waypoint) + MathUtil.toFixed(TileMap.cellY(tileIndex));
        // Up to 16 units of jitter on each axis, so units heading to the same waypoint do not all
        // aim at one point.
        targetX += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        targetY += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        state[4] = (byte) waypoint;
        state[5] = (byte) table;
        faceToward(targetX, targetY);
        setAnimFrame(this, 166, state[1], -1);
    }

    public final void placeAtRouteNode(int x, int y) {
        posX = Game.nodeX(-x, -y);
        // Both view coordinates are negated before conversion.
        posY = Game.nodeY(-x, -y);
    }

    // Picks the nearest waypoint of the current tile (or of a neighbouring tile that has one)
    private void headToNearestWaypoint() {
        if (Game.waypointTables == null) {
            return;
        }
        int localX = MathUtil.fromFixed(posX - tileOriginX());
        int localY = MathUtil.fromFixed(posY - tileOriginY());
        // Positions off the map leave the goal untouched.
        if (TileMap.cellIndexOf(posX, posY) >= 0 && TileMap.cellIndexOf(posX, posY) < TileMap.cells.length) {
            int table = TileMap.tileTypeAt(posX, posY);
            int cell = TileMap.cellIndexOf(posX, posY);
            int best = -1;
            // Any real Manhattan distance is below this, so the first waypoint wins the first
            // comparison.
            int bestDist = 268435455;
            if (Game.waypointTables[table] == null) {
                // Offsets follow the facing order: right, up, left, down. Up is one row back.
                int[] neighbours = {1, -TileMap.cols, -1, TileMap.cols};
                for (int dir = 0; dir < 4; dir++) {
                    int next;
                    if ((next = cell + neighbours[dir]) >= 0 && next < TileMap.cellCount) {
                        // The low 5 bits of a tile cell select its waypoint table.
                        int nextTable = TileMap.cells[next] & 0x1f;
                        // A horizontal step (even dir) must stay in the same row, so stepping
                        // right from the last column or left from the first does not wrap onto
                        // another row. Vertical steps only need the range check.
                        if (((dir & 1) == 1 || cell / TileMap.cols == next / TileMap.cols) && next >= 0 && next < TileMap.cellCount && Game.waypointTables[nextTable] != null) {
                            table = nextTable;
                            break;
                        }
                    }
                }
                if (Game.waypointTables[table] == null) {
                    return;
                }
            }
            short[] points = Game.waypointTables[table];
            // Each waypoint takes 5 shorts: x and y in the same unscaled units as localX first,
            // and the exit mask at index 4. The test is strict, so ties keep the earlier waypoint.
            for (int k = 0; k < points.length / 5; k++) {
                int dx = points[k * 5 + 0] - localX;
                int dy = points[k * 5 + 1] - localY;
                int dist;
                if ((dist = MathUtil.abs(dx) + MathUtil.abs(dy)) < bestDist) {
                    bestDist = dist;
                    best = k;
                }
            }
            headToWaypoint(table, best);
            return;
        }
    }

    private int tileOriginX() {
        // Integer division snaps down to the tile grid. For example, with cellWidth 32 an unscaled
        // x of 70 gives origin 64, returned in fixed point.
        return MathUtil.toFixed(MathUtil.fromFixed(posX) / TileMap.cellWidth * TileMap.cellWidth);
    }

    private int tileOriginY() {
        return MathUtil.toFixed(MathUtil.fromFixed(posY) / TileMap.cellWidth * TileMap.cellWidth);
    }

    public final void setGoalCell(int scriptSlot) {
        state[2] = (byte) scriptSlot;
        // Path progress restarts for the new goal.
        state[16] = 0;
    }

    // Idle/patrol update: walks between waypoints and pauses now and then
    private void walkPatrol()
    {
        if (!canSeeTarget())
        {
            // The shared active count drops only for units with scriptId -1, and never goes
            // below zero.
            if (scriptId == -1 && --Game.activeCount < 0)
            {
                Game.activeCount = 0;
            }
            returnToPool();
            return;
        }
        resolveMove(false);
        if (!pushBackActive)
        {
            // Above walk speed the run animation 167 plays, at any other positive speed the walk
            // animation 166, otherwise the idle frame.
            if (speed > Game.walkSpeed)
            {
                setAnimFrame(this, 167, (byte) (state[1] & 3), -1);
            }
            else if (speed > 0)
            {
                setAnimFrame(this, 166, (byte) (state[1] & 3), -1);
            }
            else
            {
                setAnimFrame(this, 0, (byte) (state[1] & 3), -1);
            }
        }
        // The decisions below run only once idleTicks reaches 200. idleTicks is zeroed at the end
        // of a full pass, so another pass waits until it is back at 200.
        if (idleTicks < 200) return;
        flags &= ~0x40;
        if (state[6] != 44)
        {
            if (Game.waypointTables == null) return;
            // This is checked only on even frames. Short-circuit order means engaging wins over
            // pursuing, pursuing over investigating, and any success ends this tick.
            if (Game.isOnScreen(this) && (MathUtil.frameCounter & 0x1) == 0x0 && (tryAmbush() || trySwapWithAlly() || tryAttackNearby())) return;
        }
        if (cooldown > 0) cooldown -= MathUtil.frameTime;
        // pausing
        if (animFrame2 > 0)
        {
            // The offsets are saved and put back, so whatever takeDamage does to them is undone
            // before steering.
            int tempOffsetX = offsetX;
            int tempOffsetY = offsetY;
            takeDamage(stats[6]);
            offsetX = tempOffsetX;
            offsetY = tempOffsetY;
            steerToward();
            if (animFrame2 > 0) animFrame2 -= MathUtil.frameTime;
            setAnimFrame(this, 0, state[1], animDir);
            if (animFrame2 > 0) return;
            animFrame2 = 0;
            setAnimFrame(this, 0, state[1], -1);
        }
        else
        {
            actionTimer += MathUtil.frameTime;
        }
        // Once more than 100000 of delta time has built up without a pause, each pass has a 15 in
        // 100 chance to start one. For example, a roll of 10 gives 2000 of pause time.
        if (actionTimer > 100000)
        {
            if (MathUtil.randomRange(0, 100) < 15)
            {
                animFrame2 = MathUtil.randomRange(2, 60) * 200;
                actionTimer = 0;
                speed = 0;
                updateVelocity();
                setAnimFrame(this, 0, state[1], -1);
                return;
            }
        }
        if (speed > 0)
        {
            byte oldDir = state[1];
            steerToward();
            // A turn while moving restarts the run animation in the new facing.
            if (oldDir != state[1] && speed > 0)
            {
                setAnimFrame(this, 0xA7, state[1], -1);
            }
        }
        if (isPastTarget())
        {
            int tableRow = state[5];
            // A missing waypoint table stops the unit in place and turns off aiActive.
            if (Game.waypointTables.length <= tableRow || Game.waypointTables[tableRow] == null)
            {
                setAnimFrame(this, 0, state[1], animDir);
                aiActive = false;
                return;
            }
            // Entry 4 of the waypoint's 5 is read below, so the whole record must lie inside the
            // table.
            if (tableRow < 0 || tableRow >= Game.waypointTables.length ||
                state[4] < 0 || state[4] * 5 + 4 >= Game.waypointTables[tableRow].length)
            {
                setAnimFrame(this, 0, state[1], animDir);
                aiActive = false;
                return;
            }
            int exitMask = Game.waypointTables[tableRow][state[4] * 5 + 4] & 0xFF;
            // pick an exit direction, preferring not to turn back
            int exitDir = -1;
            // Mask bits 0 to 3 mark open exits in facing order. Each open exit is recorded. The
            // loop then moves on to a later one about half the time, and always moves on past the
            // reverse of the current facing. So the reverse is still chosen when it is the last
            // open bit, and exitDir stays -1 when the mask is empty.
            for (int bit = 0; bit < 4; bit++)
            {
                if ((exitMask >> bit & 0x1) != 0x1) continue;
                exitDir = bit;
                if (MathUtil.randomRange(0, 100) <= 50) continue;
                if (exitDir == (state[1] + 2 & 0x3)) continue;
                break;
            }
            byte nextWaypoint = getTableByte(tableRow, state[4], exitDir);
            byte nextTile = -1;
            if (nextWaypoint == -1)
            {
                // next tile
                short neighbour;
                // findNeighbour packs the tile index into the high byte and the waypoint index
                // into the low byte. -1 means there is no way on.
                if ((neighbour = findNeighbour(tableRow, state[4], state[1])) != -1)
                {
                    nextTile = (byte) (neighbour >>> 8);
                    nextWaypoint = (byte) (neighbour & 255);
                    tableRow = TileMap.cells[nextTile] & 31;
                }
                else if (nextWaypoint == -1)
                {
                    // At a dead end the unit stops and pauses for a random multiple of 500.
                    animFrame2 = MathUtil.randomRange(1, 30) * 500;
                    speed = 0;
                    updateVelocity();
                    return;
                }
            }
            if (nextTile == -1)
            {
                headToWaypoint(tableRow, nextWaypoint);
            }
            else
            {
                setTargetWithOffset(nextTile, tableRow, nextWaypoint);
            }
            // Turning back, or finding no exit inside the same tile, also starts a pause.
            if ((exitDir == -1 || exitDir == (state[1] + 2 & 0x3)) && nextTile == -1)
            {
                animFrame2 = MathUtil.randomRange(1, 30) * 500;
                idleTicks = 0;
                speed = 0;
                updateVelocity();
            }
        }
        // Offsets are kept across heal the same way as around takeDamage above.
        int tempOffsetX = offsetX;
        int tempOffsetY = offsetY;
        heal(stats[7]);
        offsetX = tempOffsetX;
        offsetY = tempOffsetY;
        steerToward();
        idleTicks = 0;

    }
    private boolean isPastTarget()
    {
        // The waypoint counts as reached 16 units early, and only along the facing axis. Up means
        // decreasing y. A facing outside 0 to 3 never counts as reached.
        int margin = MathUtil.toFixed(16);
        switch(state[1])
        {
            case 0:
                if (posX > targetX - margin) return true;
                break;
            case 1:
                if (posY < targetY + margin) return true;
                break;
            case 2:
                if (posX < targetX + margin) return true;
                break;
            case 3:
                if (posY > targetY - margin) return true;
                break;
        }
        return false;
    }
    private void faceTarget()
    {
        faceToward(target.posX, target.posY);
    }
    private void faceUnit(Actor other)
    {
        faceToward(other.posX, other.posY);
    }
    private void faceToward(int x, int y)
    {
        int dy = y - posY;
        int dx = x - posX;
        // Equal distances on both axes pick a vertical facing. When both are zero the facing is
        // kept.
        if (MathUtil.abs(dy) < MathUtil.abs(dx))
        {
            if (dx < 0)
            {
                state[1] = 2;
                return;
            }
            if (dx > 0)
            {
                state[1] = 0;
                return;
            }
        }
        else
        {
            if (dy < 0)
            {
                state[1] = 1;
                return;
            }
            if (dy > 0)
            {
                state[1] = 3;
            }
        }
        return;
    }
    // Low byte of code is the effect, the next byte its amount
    private void handlePedestrianEvent(int code, Actor fromActor)
    {
        switch (code & 0xFF) {
            case 1:
                setAction((byte) 2, fromActor);
                return;
            case 2:
                // This acts only during action 2. The new action comes from the amount byte, and
                // nothing changes when tryMoveTo fails.
                if (state[6] != 2) return;
                if (tryMoveTo(fromActor, false))
                {
                    setAction((byte) (code >> 8), fromActor);
                    return;
                }
                break;
            case 6:
                if (pushBackActive) return;
                if (state[6] < 47 && state[6] != 44 && (flags & 0x20000) != 0x20000 && (flags & 0x20) != 32)
                {
                    if (state[6] == 18)
                    {
                        if (Game.player.state[3] != 2)
                        {
                            state[2] = -1;
                            fireAttack();
                        }
                        else
                        {
                            speed = 0;
                            updateVelocity();
                        }
                    }
                    else
                    {
                        assignTarget(fromActor, 33, 2);
                    }
                }
                // Damage applies only while health is positive and flag 0x40000000 is clear.
                if (stats[0] > 0 && (flags & 0x40000000) != 0x40000000)
                {
                    // Damage is bits 8 to 15 of the code, so at most 255 per hit.
                    int damage = code >> 8 & 0xFF;
                    if ((flags & 0x20000) != 0x20000)
                    {
                        hitFlashTicks = 2;
                    }
                    stateElapsed = -10000;
                    stats[0] -= damage;
                    if (Game.questItemType != -1 && Game.questItemType == state[8] && state[6] != 44 && (flags & 0x20000) != 0x20000)
                    {
                        actOn(12, fromActor);
                        attackPending = false;
                        if (state[6] != 15 && (flags & 0x80000000) != 0x80000000)
                        {
                            if ((flags & 0x20) == 32)
                            {
                                assignTarget(fromActor, 26, 1);
                            }
                            else
                            {
                                setAction((byte) 9, fromActor);
                                if (fromActor == Game.player && Game.eventIndex >= 0)
                                {
                                    assignTarget(fromActor, 33, 2);
                                }
                            }
                        }
                    }
                    setAnimFrame(this, 28, state[1], 1);
                    // Health is clamped at zero, flag 0x400 marks the unit down, and death
                    // animation 29 replaces the hit animation. No hit effect is spawned in that
                    // case.
                    if (stats[0] <= 0)
                    {
                        stats[0] = 0;
                        flags |= 0x400;
                        setAnimFrame(this, 29, state[1], -1);
                        idleTicks = 0;
                        return;
                    }
                    Game.spawnEffect(posX, posY, 2, 0, -1, -1);
                    return;
                }
                break;
            case 7:
                die();
                return;
            case 9:
                if ((flags & 0x40000000) == 0x40000000) return;
                if (state[6] == 43) return;
                if (state[6] == 2) return;
                if (state[6] == 42) return;
                stats[0] -= code >> 8 & 0xFF;
                if (stats[0] <= 0) stats[0] = 0;
                if (state[6] == 18)
                {
                    fireAttack();
                    state[2] = -1;
                }
                // With alertActive, action 7 is taken with no target. Otherwise only units without
                // flag 0x20 that are in action 0 with state[3] at 0 react to the attacker.
                if (Game.alertActive && state[6] == 0)
                {
                    setAction((byte) 7, null);
                }
                else if ((flags & 0x20) == 0 && state[6] == 0 && state[3] == 0)
                {
                    setAction((byte) 7, fromActor);
                }
                // targetX and targetY become the attacker's position, or the unit's own position
                // when there is no attacker.
                if (fromActor == null)
                {
                    targetX = posX;
                    targetY = posY;
                    return;
                }
                targetX = fromActor.posX;
                targetY = fromActor.posY;
                return;
            case 11:
                // fromActor is dereferenced at once, so this effect needs an attacker.
                if ((fromActor.flags & 0x40000000) == 0x40000000)
                {
                    return;
                }
                computeKnockbackFrom(fromActor, false);
                if (fromActor == Game.player) onPlayerCollision();
                if (Game.harmlessMode && state[6] != 44)
                {
                    // Effect 9 with amount 0 runs the reaction without lowering health.
                    handlePedestrianEvent(9, fromActor);
                }
                else if (MathUtil.abs(fromActor.offsetX) + MathUtil.abs(fromActor.offsetY) > MathUtil.toFixed(2000 / Game.speedScale))
                {
                    // fast impact takes all remaining health
                    handlePedestrianEvent(9 | stats[0] << 8, fromActor);
                }
                else
                {
                    // 0xA09 is effect 9 with an amount of 10.
                    handlePedestrianEvent(0xA09, fromActor);
                }
                // The unit goes down only on the first impact, since flag 0x400 stays set
                // afterwards.
                if ((flags & 0x400) == 0)
                {
                    flags &= ~0x18;
                    flags |= 0x400;
                    idleTicks = 0;
                    if (state[2] >= 0)
                    {
                        state[2] = -1;
                        if (state[6] == 0)
                            setAction(state[3] != 0 && typeId < 2 ? (byte) 8 : (byte) 7, fromActor);
                    }
                }
                // Integer division turns any facing from 0 to 3 into 0, so the hit animation plays
                // facing right.
                state[1] /= 4;
                setAnimFrame(this, 28, state[1], -1);
                return;
            case 12:
            {
                // Nothing drops unless there is a drop type or state[3] is at least 1.
                if (state[8] < 0 && state[3] < 1) break;

                Game.spawnParams[11] = 0;
                Game.spawnParams[0] = 7;

                Game.spawnParams[2] = MathUtil.fromFixed(posX);
                Game.spawnParams[3] = MathUtil.fromFixed(posY);
                Game.spawnParams[10] = -1;
                Game.spawnParams[4] = 0;
                Game.spawnParams[5] = 0;
                Actor droppedItem;
                (droppedItem = obtain(Game.spawnParams)).flags = 0;
                droppedItem.stats[9] = 1;

                // state[3] takes priority: a value of n gives type n - 1. Otherwise the drop type
                // is used.
                droppedItem.typeId =
                        (state[3] >= 1 ?
                                (short) (byte) (state[3] - 1) :
                                (short) state[8]
                        );

                // move the drop off a tile of another layer (up to twice)
                droppedItem.posY += MathUtil.toFixed(20);
                if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(droppedItem.posX), MathUtil.fromFixed(droppedItem.posY))) & ~0xe0) != layer)
                {
                    droppedItem.posY -= MathUtil.toFixed(20);
                    if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(droppedItem.posX), MathUtil.fromFixed(droppedItem.posY))) & ~0xe0) != layer)
                    {
                        droppedItem.posY -= MathUtil.toFixed(20);
                    }
                }
                droppedItem.layer = layer;
                droppedItem.state[6] = 0;
                droppedItem.abilityId = -1;
                droppedItem.flags = 0;
                droppedItem.offsetX = 0;
                droppedItem.offsetY = 0;
                droppedItem.speed = 0;
                droppedItem.state[1] = 0;
                // Drop type 1 is turned into 11, which gets the larger random amount.
                if (state[8] == 1) state[8] = 11;
                if (state[8] == 11)
                    droppedItem.stats[9] = (short) MathUtil.randomRange(5, 30);
                else
                    droppedItem.stats[9] = (short) MathUtil.randomRange(1, 5);

                droppedItem.refreshSprite();

                if (Game.questItemType == state[8] && Game.questItemType != -1)
                {
                    droppedItem.flags |= 0x800;
                    Game.trackItem(droppedItem);
                }
                droppedItem.state[6] = 0;
                // Cleared so a later call drops nothing unless state[3] is at least 1.
                state[8] = -1;
                break;
            }
            case 13:
                if (state[2] != -1 || state[4] != -1)
                {
                    setSpeed(0);
                    if (state[2] >= 0) state[2] = -1;
                }
                if (stats[0] > 0 && (flags & 0x40000000) != 0x40000000)
                {
                    if ((flags & 0x20) == 32 && Game.alertLevel == 0 && fromActor == Game.player)
                    {
                        raiseAlert();
                    }
                    hitFlashTicks = 2;
                    stats[0] -= code >> 8 & 0xFF;
                    if (Game.questItemType != -1 && Game.questItemType == state[8])
                    {
                        actOn(12, fromActor);
                        attackPending = false;
                        if (state[6] != 15 && (flags & 0x80000000) != 0x80000000)
                        {
                            setAction((byte) 9, fromActor);
                        }
                    }
                    else if (state[6] < 47)
                    {
                        if (state[6] == 18)
                        {
                            state[2] = -1;
                            fireAttack();
                        }
                        if (abilityId != -1)
                        {
                            setAction((byte) this.abilityId, fromActor);
                            aggression = 100;
                        }
                        else if (aggression < MathUtil.randomRange(0, 100) && (flags & 0x800) != 0x800 && chainIndex != 1
                                && (state[6] < 26 || state[6] > 41) || (flags & 0x80000000) == 0x80000000)
                        {
                            setAction((byte) 7, fromActor);
                        }
                        else
                        {
                            setAction((byte) 9, fromActor);
                        }
                    }
                    if (stats[0] <= 0)
                    {
                        stats[0] = 0;
                        hitFlashTicks = 4;
                        flags |= 0x400;
                        setAnimFrame(this, 29, state[1], -1);
                        idleTicks = 0;
                    }
                    else if ((flags & 0x400) != 0x400)
                    {
                        setAnimFrame(this, 28, state[1], -1);
                    }
                    else if ((flags & 0x80000000) != 0x80000000)
                    {
                        setAnimFrame(this, 33, state[1], 1);
                    }
                    // knockback in the attacker's facing direction
                    if (fromActor == Game.player && fromActor.comboStep < 3)
                    {
                        // The push is one unit along the sign of the attacker's x step for its
                        // facing. stepTable holds 8 entries per facing.
                        posX += MathUtil.toFixed(1) * (stepTable[fromActor.state[1] * 4 * 2] > 0 ? 1 : (stepTable[fromActor.state[1] * 4 * 2] == 0 ? 0 : -1));
                    }
                    // comboStep 2 gets both the one-unit push and the frame change.
                    if (fromActor == Game.player && fromActor.comboStep >= 2)
                    {
                        if ((stepTable[fromActor.state[1] * 4 * 2] > 0 ? 1 : (stepTable[fromActor.state[1] * 4 * 2] == 0 ? 0 : -1)) > 0)
                        {
                            sprite.setMirror(0);
                        }
                        else
                        {
                            sprite.setMirror(2);
                        }
                    }
                    if (fromActor == Game.player && fromActor.comboStep == 3)
                    {
                        // comboStep 3 is pushed instead by half the comboSteps entry.
                        posX += MathUtil.toFixed(comboSteps[(fromActor.comboStep + 1) * frameStride + 2] / 2)
                                * (stepTable[fromActor.state[1] * 4 * 2] > 0 ? 1 : (stepTable[fromActor.state[1] * 4 * 2] == 0 ? 0 : -1));
                    }
                    updateHitPolygon(this);
                    // keep the attacker from overlapping this unit
                    if (collideWithWorld(this, true))
                    {
                        // When collideWithWorld returns true, the attacker is set 24 units to its own side
                        // of this unit.
                        if (fromActor.posX >= posX)
                        {
                            fromActor.posX = posX + MathUtil.toFixed(24);
                        }
                        else
                        {
                            fromActor.posX = posX - MathUtil.toFixed(24);
                        }
                    }
                    // target is dereferenced here, so this path needs target set.
                    target.resolveActorCollisions();
                    return;
                }
                break;
            case 14:
                assignTarget(fromActor, 33, 2);
                return;
            default:
                break;
        }
    }
    private void die()
    {
        // Flag 0x20000000 keeps the unit at 1 health instead of dying.
        if ((flags & 0x20000000) == 0x20000000)
        {
            stats[0] = 1;
            return;
        }
        // Units with flag 0x20000 explode and are released instead of going through the normal
        // death.
        if ((flags & 0x20000) == 0x20000)
        {
            if (this == Game.player.target2) Game.player.target2 = null;
            if (this == focusUnit) focusUnit = null;
            Game.spawnEffect(posX, posY, 8);
            Game.damageArea(posX, posY, 60, 4900, (Actor) null);
            returnToPool();
            return;
        }
        // With invulnerableAllies, a unit with flag 0x20 gets back 100 health and starts action 7
        // against the player.
        if (Game.invulnerableAllies && ((flags & 0x20) == 32))
        {
            stats[0] = 100;
            setAction((byte) 7, Game.player);
            return;
        }
        if (stats[0] <= 0 && (this == Game.player.target2 || this == focusUnit) && ((flags & 0x800) != 0x800))
        {
            recordHit((flags & 0x20) == 32);
        }
        if (this == chainHead)
        {
            chainHead = null;
        }
        if (Game.eventIndex >= 0 &&
                (state[6] == 3 || state[6] == 42 || state[6] == 43 || ((flags & 0x800000) == 0x800000) || ((flags & 0x1000) == 0x1000) ||
                        ((flags & 0x20000000) == 0x20000000)))
        {
            Game.objectiveLost();
        }
        baseHeight = layer;
        actOn(12, null);
        Game.notifyEvent(this, 7);
        state[0] = 6;
        idleTicks = 0;
        waitCountdown = 3000;

        // keep only the persistent type bits
        flags = 0x401 | (flags & 0x20) | (flags & 0x80000000) | (flags & 0x20000000) | (flags & 0x20000);
        stats[0] = 0;
        offsetX = 0;
        offsetY = 0;
        speed = 0;
        updateVelocity();
        setAnimFrame(this, 29, state[1], -1);
    }
    public final void setAction(byte action, Actor enemy)
    {
        // Units with flag 0x20000 ignore the requested action and always take action 9 against the
        // player.
        if ((flags & 0x20000) == 0x20000)
        {
            state[6] = 9;
            target = Game.player;
            return;
        }
        // Action 44 is never left through this method.
        if (state[6] == 44) return;
        // With flag 0x80000000 set, action 9 becomes 7.
        if ((flags & 0x80000000) == -2147483648 && action == 9)
        {
            action = 7;
        }
        // Counters and abilityId reset only when the action actually changes. The old action is
        // kept in state[7].
        if (state[6] != action)
        {
            if (sprite != null) sprite.setMirror(0);
            chainIndex = 0;
            state[7] = state[6];
            state[6] = action;
            target = enemy;
            idleTicks = 0;
            actionTimer = 0;
            abilityId = -1;
        }
        // This runs even when the action is unchanged. Asking for action 0 again re-picks the
        // nearest waypoint, unless both low flag bits are set.
        if (state[6] == 0 && (flags & 3) != 3)
        {
            headToNearestWaypoint();
        }
    }
    private void fleeFromPlayer()
    {
        // && binds tighter than ||. Beyond 102400 (320 squared) the unit gives up unless eventType
        // is 48 and flag 0x800 is set. Beyond 204800 it always gives up and goes back to walking
        // its patrol.
        if (distanceSqToPoint(targetX, targetY) > 102400 &&
                (Game.eventType == 48 &&
                        ((flags & 0x800) == 0x800)) == false ||
                distanceSqToPoint(targetX, targetY) > 204800)
        {
            setAction((byte) 0, null);
            speed = Game.walkSpeed;
            updateVelocity();
            setAnimFrame(this, 0xA7, state[1], -1);
            resetPath();
            return;
        }
        // Otherwise the unit keeps running toward the player.
        faceAwayFromPlayer();
        if (speed != Game.runSpeed)
        {
            speed = Game.runSpeed;
        }
        updateVelocity();
        setAnimFrame(this, 0xA7, state[1], -1);
    }


    /**
     * The player ran this unit down: the run-over counts toward the wanted level like any other
     * crime, and the impact takes speed off the player.
     */
    private void onPlayerCollision() {
        recordHit((flags & 0x20) == 32);
        Game.player.takeDamage(Game.player.speed / 2);
    }

    /*
     * Game actor: a unit with a position, movement and a per-tick
     * action state machine.
     */
    // ------------------------------------------------------------------
    // Per-tick state machine.
    // ------------------------------------------------------------------

    /** Per-tick driver for the action held in {@code state[6]}. */
    private void runStateMachine() {
        // Action 42 switches to action 43, and nothing here runs while state[6] holds 43.
        if (state[6] == 43)
            return;
        // Losing sight releases the actor and lowers Game.occupantsOut by one per tick, floored at 0.
        if (!canSeeTarget()) {
            returnToPool();
            if (--Game.occupantsOut < 0)
                Game.occupantsOut = 0;
            return;
        }
        // Action 2 glues the actor to its target every tick, before the cooldown, the idle gate
        // and the switch run.
        if (state[6] == 2) {
            if (target != null) {
                posX = target.posX;
                posY = target.posY;
                layer = target.layer;
            }
            return;
        }
        if (state[6] == 16) {
            speed = 0;
            updateVelocity();
            initParts();
            // knockdownTimer is the timer for action 16; each tick removes a quarter of
            // MathUtil.frameTime.
            knockdownTimer -= (MathUtil.frameTime / 4);
            if (target == Game.player && (getAnimFrame(this)) == 160 && sprite.frameIndex > 0) {
                int shoveStep = Game.runSpeed / Game.speedDivisor * MathUtil.frameTime;
                // Position and layer are saved so collideWithWorld can restore them when the shove is
                // blocked.
                homeX = posX;
                homeY = posY;
                baseHeight = layer;
                // target.state[1] is a 4-way facing. Times 4 maps it to the 16-way index, and
                // times 2 picks the x entry of that pair, so facing 2 reads stepTable[16].
                posX += MathUtil.fromFixed(Actor.stepTable
                        [target.state[1]
                         *
                         4
                         *
                         2] * shoveStep);
                updateHitPolygon(this);
                collideWithWorld(this, true);
                target.resolveActorCollisions();
            }
            // The hit pose is held while animation 161 plays or animation 160 has finished;
            // otherwise the timer runs down.
            if (
                    getAnimFrame(this) != 161
                            &&
                            (
                                    getAnimFrame
                                            (
                                                    this
                                            )
                                            !=
                                            160
                                            ||
                                            !sprite
                                                    .isFinished()
                            )) {
                // 0x400 equals 1024, so this tests the push-back bit.
                if ((flags & 0x400) == 0x400)
                    setAnimFrame(this, 29, state[1], -1);
                if (knockdownTimer <= 0) {
                    flags &= ~0x400;
                    setAnimFrame(this, 0, state[1], -1);
                    knockdownTimer = 0;
                    if (
                            target == Game.player && target
                                    .comboStep == 5
                    ) {
                        target.aiState = 0;
                        target.comboStep = 0;
                    }
                    // state[7] values of 47 and above resume that action; lower values fall back
                    // to action 46.
                    if (
                            state[7]
                            < 47
                    )
                        setAction((byte) 46, target);
                    else
                        setAction(
                                state[7], target);
                    knockdownTimer = 0;
                }
            } else {
                flags |= 0x400;
                setAnimFrame(this, 29, state[1], -1);
                updateHitReaction();
            }
            return;
        }
        // Actions 21, 22 and 45 count cooldown upward themselves, so they are left out of the
        // per-tick decrement.
        if (state[6] != 22 && state[6] != 21 && state[6] != 45)
            cooldown -= MathUtil.frameTime;
        // Only actions 7, 16, 17 and 47 and above may run without a target.
        if (
                target == null && state[6] != 7 && state[6] != 16 && state[6] != 17 && state [6] < 47
                        ) {
            setAction((byte) 0, null);
            flags &= ~0x800000;
            return;
        }
        if (speed != 0)
            moveAndCollide();
        // Uses walk animation 166 above zero speed and run animation 167 above Game.walkSpeed.
        // This is skipped for actions 44 and 23 and during a push-back.
        if (state[6] != 44 && state[6] != 23 && !pushBackActive) {
            if (speed > Game.walkSpeed)
                setAnimFrame
                        (
                                this, 167,
                                state[1], -1
                        );
            else
                if


                (
                        speed > 0
                )
                    setAnimFrame(
                            this, 166,
                            state[1], -1);
        }
        // The switch runs only once idleTicks reaches 200. Reaching the end of the method or the
        // default branch resets it to 0; early returns inside the switch keep it.
        if (idleTicks < 200) {
            flags &= ~(0x8 | 0x10);
            return;
        }
        baseCount++;
        if (target != null) {
            // A target on the leader, or an escorted unit the player targets, is redirected to the
            // player.
            if (target == Game.partnerUnit)
                target = Game.player;
            else
                if ((target.state[0] == 4 && Game.escortMode && Game.player.target2 == target))
                    target = Game.player;
            followTarget();
        }
        // Accumulated idle ticks advance frameIndex toward the animFrame2 delay. Once it is
        // reached, both reset and flag 0x200 clears.
        frameIndex += idleTicks;
        if (animFrame2 > 0) {
            takeDamage(stats[6]);
            if (frameIndex < animFrame2)
                return;
            animFrame2 = 0;
            frameIndex = 0;
            flags &= ~0x200;
        }
        switch (state[6]) {
            case 2:
                if
                (target.state[0] != 3 && target
                        .state[0] != 2) {
                    actOn(2, null);
                    setAction((byte) 0, null);
                } else {
                    posX = target.posX;
                    posY = target.posY;
                }
                break;
            case 3:
                target = Game.player;
                int playerDistSq;
                // 1024 is 32 squared, so this means within 32 units but not at the same spot.
                if ((playerDistSq =
                     distanceSqToUnit(target)) > 0 && playerDistSq
                        <
                        1024) {
                    int currentSpeed = speed - 0;
                    if (currentSpeed >= 0) {
                        takeDamage(currentSpeed);
                        setAnimFrame
                                (
                                        this, 0, state[1],
                                        -1
                                );
                    }
                } else {
                    heal(stats[6]);
                    if


                    (
                            speed
                                    <=
                                    Game.runSpeed
                    )
                        setAnimFrame(
                                this,
                                166, state[1],
                                -1
                        );
                    else
                        setAnimFrame
                                (

                                        this, 167
                                        ,
                                        state[1], -1
                                );
                }
                targetX = target.posX;
                targetY = target.posY;
                steerToward();
                break;
            case 7:
                fleeFromPlayer();
                break;
            case 8:
                if (state[3] <= 0) {
                    setAction((byte) 7, target);
                    return;
                }
                faceTarget();
                // 10000 is 100 squared. Beyond that distance the actor gives up unless flag 0x800
                // holds it.
                if (
                        distanceSqToUnit
                                (
                                        target
                                ) > 10000
                ) {
                    if
                    (
                            (flags & 0x800) == 0
                    ) {
                        setAction((byte) 0, null);
                        return;
                    }
                } else
                    takeTurn(false);
                break;
            case 9:
                // 0x20000 equals 131072.
                if ((flags & 0x20000) == 0x20000) {
                    target = Game.player;
                    if (separateActors(this, target, false)) {
                        speed = 0;
                        setAnimFrame(this, 0, state[1], -1);
                        die();
                    } else {
                        stateHitTotal = 0;
                        heal(Game.chaseSpeed / 4);
                        if (speed > Game.chaseSpeed)
                            speed = Game.chaseSpeed;
                        setAnimFrame(this, 166, state[1], -1);
                    }
                    targetX = Game.player.posX;
                    targetY = Game.player.posY;
                    steerToward();
                    return;
                }
                if ((flags & 0x20) == 0 || Game.alertLevel > 3) {
                    if (state[3] <= 0 && (flags & 0x20) == 0) {
                        if ((flags & 0x800) != 0 && savedAlertLevel > 0) {
                            assignTarget(target, 40, 1);
                            return;
                        }
                        if ((Game.gameMode != 41 && Game.gameMode != 1 || (flags & 0x800) == 0)
                                && aggression < MathUtil.randomRange(0, 100)) {
                            setAction((byte) 7, target);
                            return;
                        }
                        assignTarget(target, 40, 1);
                        return;
                    }
                    if ((flags & 0x20) == 0 || state[3] > 0) {
                        assignTarget(target, 26, 1);
                        break;
                    }
                }
                if (target.stats[0] > 0 && ((flags & 0x20) == 0 || Game.alertLevel != 0 && !Game.alertMode)) {
                    int targetDistSq = distanceSqToUnit(target);
                    // 2500, 3600 and 6400 are 50, 60 and 80 squared.
                    if ((target.flags & 3) != 3 && Game.alertLevel > 3 || targetDistSq > 2500 || target.stats[0] <= 0) {
                        targetX = target.posX;
                        targetY = target.posY;
                        steerToward();
                        if (!Game.inputLocked && (target.flags & 3) < 3 && (flags & 0x20) == 0
                                && Game.alertLevel > 2 && targetDistSq <= 3600) {
                            takeDamage(stats[6]);
                            takeTurn(false);
                            return;
                        }
                        if (targetDistSq > 6400) {
                            if (speed != Game.runSpeed)
                                speed = Game.runSpeed;
                            break;
                        }
                        heal(Game.speedDivisor);
                        break;
                    }
                    takeDamage(stats[6]);
                    // A target on the same or the next layer that is in sight but not reachable
                    // makes the player answer. The player uses action 10 when both of its low flag
                    // bits are set, and 15 otherwise.
                    if (!Game.inputLocked && (flags & 0x20) != 0
                            && MathUtil.abs(layer - target.layer) < 2
                            && checkLineOfSight(MathUtil.fromFixed(target.posX), MathUtil.fromFixed(target.posY))
                            && !canReach(this)) {
                        target = Game.player;
                        if ((target.flags & 3) == 3) {
                            target.actOn(10, this);
                            return;
                        }
                        target.actOn(15, this);
                    }
                    return;
                }
                if (Game.combatActive)
                    Game.endCombat();
                setAction((byte) 0, null);
                chooseRandomAction();
                return;
            case 15:
                if (
                        target.stats[0] > 0 && ((
                                                        flags & 0x20
                                                ) == 0 || Game
                                                        .alertLevel != 0 && !Game.alertMode)
                ) {
                    int targetDistSq = distanceSqToUnit(target);
                    faceTarget();
                    // 6400 is 80 squared. Beyond it the actor switches to Game.runSpeed, updating
                    // velocity only when the speed actually changed.
                    if (targetDistSq > 6400) {
                        if (speed != Game.runSpeed) {
                            speed =
                                    Game.runSpeed;
                            updateVelocity();
                            setAnimFrame
                                    (

                                            this, 167
                                            ,
                                            state[1], -1
                                    );
                        }
                    } else {
                        heal(Game.speedDivisor);
                        updateVelocity();
                        setAnimFrame(this,
                                167,
                                state[1],
                                -1);
                    }
                } else {
                    setAction((byte) 9, Game.player);
                    return;
                }
                break;
            case 17:
                if



                        (
                                (flags & 0x800) == 0 &&
                                        trySwapWithAlly()
                ) return;

                speed = 0;
                updateVelocity();
                setAnimFrame(this, 0, state[1], -1);
                break;
            case 21:
                if
                (
                        !Game.isEngaged(this)
                ) {
                    faceToward(targetX, targetY);
                    setAction((byte) 0, null);
                    return;
                }
                if


                (
                        trySwapWithAlly()
                ) return;

                speed = 0;
                updateVelocity();
                faceToward(target.posX, target.posY);
                cooldown += MathUtil.frameTime;
                // Ends when the target is 70 units away or more, or once cooldown has climbed to
                // 2500.
                if



                (
                        approxDistanceToPoint(
                                target.posX,
                                target.posY
                        ) >= MathUtil.toFixed
                                (
                                        70

                                ) || cooldown
                        >= 2500
                ) {
                    faceToward(targetX, targetY);
                    setAction((byte) 0, null);
                }
                setAnimFrame(this, 0, state[1], -1);
                break;
            case 22:
                if
                (!Game.isEngaged(this)) {
                    faceToward(target.targetX, target.targetY);
                    setAction((byte) 0, null);
                    if (target != null) {
                        target.setAction((byte) 0, null);
                        target.faceToward(target.targetX, target.targetY);
                    }
                    return;
                }
                if
                (
                        trySwapWithAlly()
                ) return;

                if


                (

                        target != null && (
                                target.stats[0] <= 0
                                        ||
                                        target.state[0] == 6
                        )
                ) {
                    setAction((byte) 7, null);
                    return;
                }
                // Both actors must hold the same action. A mismatch drops this one to action 0,
                // but the tick still finishes.
                if
                (
                        target.state[6] != state
                                [6]
                )
                    setAction((byte) 0, null);
                speed = 0;
                updateVelocity();
                if

                (
                        target != null
                ) {
                    // Dividing the 16-way bearing by 4 gives the 4-way facing.
                    state[1] = (byte) (getDirectionTo(target.posX, target.posY) / 4);
                    setAnimFrame(
                            this,
                            0
                            ,
                            state[1], -1
                    );
                }
                // Seven cycles end the exchange for both actors with a cooldown of 8000, which
                // later ticks count down.
                if


                (
                        exchangeCycles >= 7
                ) {
                    if (target != null && Game.player != target) {
                        target.faceToward(target .targetX, target .targetY);
                        target.setAction((byte) 0, null);
                        target.cooldown = 8000;
                    }
                    faceToward(targetX, targetY);
                    setAction((byte) 0, null);
                    cooldown = 8000;
                    return;
                }
                // In one cycle, cooldown climbs from -500 to 500. The rollover sets flip and
                // counts a cycle, and the next positive tick runs chooseRandomAction once. The
                // first cycle starts without flip.
                cooldown += MathUtil.frameTime;
                if (cooldown > 0) {
                    if (idleActionDue) {
                        chooseRandomAction();
                        idleActionDue = false;
                    }
                    if (cooldown >= 500) {
                        cooldown = -500;
                        idleActionDue = true;
                        exchangeCycles++;
                    }
                }
                break;
            case 23:
                if (((animFrame == 23 || animFrame == 22) && isPastLimit(anchorX, anchorY))) {
                    speed = 0;
                    updateVelocity();
                }
                if (sprite.isFinished()) {
                    if (target == Game.player) {
                        setAction((byte) 45, target);
                        Game.tracker.setAnimation(3, 1);
                    } else {
                        setAction((byte) 0, null);
                    }
                }
                break;
            case 24:
                if (
                        target != null && target .stats
                                [0] > 0
                ) {
                    if
                    (target
                                    .state[0] != 3 && target
                            != Game.player) {
                        walkTowardPoint(target.posX, target.posY);
                        if

                        (
                                (
                                        flags & 0x200000
                                ) == 2097152 && blockedBy == ally
                        ) {
                            // Row-major cell index: pixel x 100 and y 70, with 32-pixel cells and
                            // 10 cells per row, give 3 + 2*10 = 23.
                            int cellIndex =

                                    MathUtil.fromFixed(posX) / TileMap
                                            .cellWidth + MathUtil.fromFixed(posY) /
                                            TileMap.cellHeight * TileMap.cols;
                            if
                            (Game.segmentData[cellIndex] !=
                                    null) {
                                int pickBest = 0;
                                // Each point takes seven entries, so length / 7 is the point
                                // count.
                                int pointCount = Game.segmentData[cellIndex].length / 7;
                                int randomSide = MathUtil.randomRange(

                                        0, 4
                                );
                                // 0x0FFFFFFF is the starting best distance. Points at distance 0
                                // are skipped, so the pick is the nearest point other than the
                                // current spot.
                                int bestDistSq = 268435455;
                                int nearestPoint = -1;
                                for (int m =

                                     0; m < pointCount; m++) {
                                    int dist;
                                    if ((dist =
                                                 distanceSqToPoint
                                                         (

                                                                 roadElementX(cellIndex, m),
                                                                 roadElementY
                                                                         (

                                                                                 cellIndex,
                                                                                 m
                                                                         )
                                                         ))
                                            < bestDistSq
                                                    && dist
                                            > 0) {
                                        bestDistSq = dist;
                                        nearestPoint =
                                                m;
                                    }
                                }
                                int pick = nearestPoint;
                                target.state[0] = 3;
                                setAction((byte) 2, target);
                                target.setLaneTarget
                                        (cellIndex,
                                                pick, randomSide
                                                , 0);
                                target.state[15] = (byte) getDirectionTo
                                        ((roadElementX(cellIndex, pick)),
                                                (roadElementY(cellIndex, pick)));
                                target.setAction((byte) 13, null);
                                // target.speed is set directly to 2050, and updateVelocity applies
                                // it.
                                target.speed = 2050;
                                target.updateVelocity();
                            } else
                                setAction((byte) 0, null);
                        }
                    } else {
                        setAction((byte) 0, null);

                        return;
                    }
                } else {
                    setAction
                            (
                                    (byte) 0, null);
                    return;
                }
                break;
            case 42:
                // Arrives within 16 units, or after actionTimer reaches 4000, and then switches to
                // action 43, which this method skips.
                if



                        (
                                approxDistanceToUnit
                                        (
                                                target
                                        ) <=
                                        MathUtil.toFixed
                                                (
                                                        16
                                                ) || actionTimer
                                        >= 4000
                ) {
                    setAnimFrame
                            (
                                    this, 0, state [1],
                                    -1
                            );
                    setAction((byte) 43, null);
                }
                // Half of Game.baseSpeed, computed by shifting.
                speed = Game.baseSpeed >> 1;
                steerToward();
                break;
            case 44:
                target = Game.player;
                boolean playerInRange =

                        approxDistanceToUnit(target) <
                                MathUtil.toFixed
                                        (
                                                320
                                        );
                // The bearing shifted right by 2 and masked to 2 bits gives the 4-way facing; 13
                // gives 3.
                state[1] = (byte) (
                        getDirectionTo(target.posX, target.posY) >> 2 & 3);
                if (
                        separateActors(this, target, false) || !playerInRange) {
                    if (playerInRange) {
                        // The low byte 6 is the action, and bits 8 and up carry the hit count
                        // taken before the increment. A count of 0 gives 6 | 1<<8 = 262, and the
                        // next call gives 518.
                        int hitCode = 6 | (1 + stateHitTotal++) << 8;
                        target.actOn(hitCode, this);
                        if


                        (
                                target
                                        .state[0] == 1
                        )
                            Game.spawnEffect(
                                    posX,
                                    posY
                                    , 2,
                                    0, 0,
                                    MathUtil.randomRange
                                            (
                                                    0
                                                    ,
                                                    4
                                            )
                            );
                        else
                            Game.spawnEffect
                                    (posX,
                                            posY - MathUtil.toFixed(32), 4
                                    );
                    }
                    speed = 0;
                    setAnimFrame(this, 0, state[1], -1);
                } else {
                    stateHitTotal = 0;
                    heal(Game.approachSpeed / 4);
                    if (speed> Game.approachSpeed)
                        speed = Game.approachSpeed;
                    setAnimFrame(this, 166, state[1], -1);
                }
                updateVelocity();
                break;
            case 45:
                target = Game.player;
                state[1] = (byte) (getDirectionTo(target.posX, target.posY) >> 2 & 3);
                setAnimFrame(this, 0, state[1], -1);
                speed = 0;
                updateVelocity();
                cooldown += MathUtil.frameTime;
                // Waits until cooldown reaches 250 or the engagement ends.
                if

                ((
                         cooldown < 250
                 )
                        &&
                        Game.isEngaged(this))
                    break;

                setAction((byte) 0, null);
                cooldown = 0;
                break;
            case 46:
                // The wait shrinks as savedAlertLevel grows: 1000 at 0, 250 at 3. The +1 keeps a
                // savedAlertLevel of 0 from dividing by zero.
                if (actionTimer >= 1000 / (savedAlertLevel + 1)) {
                    actionTimer = 0;
                    if ((flags &
                            0x20) == 32) {
                        setAction((byte) 9, Game.player);
                        break;
                    }
                    // Unless flag 0x80000000 is set, the actor attacks when aggression beats a
                    // roll of 10 to 100 or flag 0x800 is set. Otherwise it takes action 7.
                    if

                    (
                            (flags & 0x80000000) != 0x80000000
                                    && (aggression >= MathUtil.randomRange(10, 100) || (flags & 0x800) == 0x800)
                    ) {
                        if

                        (
                                state[3] == 0
                        ) {
                            assignTarget(Game.player, 40, 1);
                        } else {
                            assignTarget(Game.player, 26, 1);
                        }
                    } else {
                        setAction((byte) 7, Game.player);
                    }
                }
                break;
            case 47:
                // Both cell markers start unset (-1) before action 48 picks a target.
                orbitPointY = -1;
                orbitPointX = -1;
                setAction((byte) 48, Game.player);
                break;
            case 48:
                walkToOrbitPoint();
                break;
            case 49:
                waitAtTarget();
                break;
            case 50:
                shootFromOrbitPoint();
                break;
            default:
                if

                ((
                         target.state[0] != 6
                 )
                        && (target.stats[0] > 0)
                ) {


                    runBehavior();
                    break;
                }
                setAction((byte) 0, null);
                idleTicks = 0;
                return;
        }
        // A dead target, or one whose state[0] is 6, drops the actor back to action 0.
        if (target != null && (target.stats[0] <= 0 || target.state[0] == 6)) {
            setAction((byte) 0, null);
        }
        idleTicks = 0;
    }

    /** Turns away from the given point and starts a push-back movement. */
    public final void knockBackFromPoint(int pointX, int pointY) {
        // A push-back that is already running is not restarted.
        if (pushBackActive)
            return;
        flags |= 0x400;
        pushBackActive = true;
        state[1] = (byte) getDirectionTo(pointX, pointY);
        // Adding 8 and masking to 0..15 turns the bearing around: 3 becomes 11, and 12 becomes 4.
        state[1] = (byte) ((state[1] + 8) & 0xf);
        if (sprite != null)
            setAnimFrame(this,
                    29,
                    state[1],
                    -1
            );
        speed = Game.baseSpeed * 3;
        // Layer -1 means unset. It is then read from the tile under the actor, with bits 5 to 7
        // cleared.
        if (layer == -1)
            layer = (Game.tileFlags(0, TileMap
                    .tileAt(0,
                            MathUtil.fromFixed(posX),
                            MathUtil.fromFixed(posY))) & 0xffffff1f);
        // applyStep decays the speed by one eighth per step.
        eatenCount = 8;
    }

    /** Returns the bearing value for the given offsets. */
    static int bearingOf(int deltaX, int deltaY) {
        return computeAngle(deltaX, deltaY);
    }

    /**
     * Rounds the bearing of the given offsets to the nearest of
     * 16 facing directions.
     */
    private static int quantizeDirection(int x, int y) {
        // fromFixed turns the bearing into whole units, 16 per facing step.
        int bearingUnits = MathUtil.fromFixed(bearingOf (
                x, y
        ));
        int lo;
        int hi = bearingUnits / 16 + 1;
        // Picks the nearer multiple of 16, and a tie keeps the lower one: 44 rounds to 48, and 40
        // rounds to 32.
        if
        ((
                MathUtil.abs(hi * 16 -
                        bearingUnits
                ) < MathUtil.abs((lo = bearingUnits / 16) *
                        16 - bearingUnits)
        ))
            lo = hi * 16;
        else
            lo *= 16;
        // The result is negated and wrapped into 0..15: 48 gives -3 & 15 = 13, and 32 gives 14.
        return -lo / 16 & 0xf;
    }

    /** Turns away from {@code u} and starts a push-back movement. */
    private void knockBackFrom(Actor pusher) {
        if (pushBackActive)
            return;
        flags |= 0x400;
        pushBackActive = true;
        // The offsets run from u to this actor, so the facing points away from u.
        byte pushFacing = (byte) (quantizeDirection(posX - pusher.posX, posY - pusher.posY));
        state[1] = pushFacing;
        if (state[0] != 5 && state[0] != 2 && state[0] != 3)
            if

            ((
                     (
                             flags
                                     & 0x80000000
                     )
                             ==
                             0x80000000 ||

                             (flags & 0x20000000) == 0x20000000
                             || (flags & 0x20000) == 0x20000
             )
            )
                pushFacing = (byte) hashSlot(
                        pushFacing, 16);
        // States 5, 2 and 3 keep their current animation. Flagged actors get pose 0 or 29; the
        // others start the 30-31-32 chain that applyStep advances.
        if (sprite != null) {
            if (state[0] != 5 && state[0] != 2 && state[0] != 3) {
                if ((flags & 0x20000000) == 0x20000000 || (flags & 0x20000) == 0x20000) {
                    setAnimFrame(this, 0, pushFacing, -1);
                } else if ((flags & 0x80000000) == 0x80000000)
                    setAnimFrame
                            (
                                    this, 29,
                                            pushFacing,
                                    -1);
                else
                    setAnimFrame
                            (
                                    this, 30,
                                            pushFacing,
                                    1);
            }
        }
        // In state 5, a push from a unit in state 2 or 3 scales with that unit's speed against the
        // last entry of its speedTable row. At that maximum the result is Game.runSpeed*6, and at
        // half it is runSpeed*3. Actors in states 2 and 3 keep their own speed.
        if (state[0] == 5) {
            if (pusher.state[0] == 2

                    ||

                    pusher.state[0] == 3) {
                short[] speedRow = Actor.speedTable[pusher.level];
                speed = pusher.speed * Game.runSpeed * 6 / speedRow[speedRow.length - 1];
            } else
                speed = Game.runSpeed * 6;
        } else if (state[0] == 2 || state[0] == 3) {
        } else
            speed = Game.runSpeed * 3;
        if (layer == -1)
            layer = (Game.tileFlags(0, TileMap
                    .tileAt(0,
                            MathUtil.fromFixed(posX),
                            MathUtil.fromFixed(posY))) & 0xffffff1f);
        eatenCount = 8;
    }

    /**
     * Advances one step: moves along {@link #offsetX}/{@link #offsetY},
     * decays the speed, undoes the move when it is blocked, and ends
     * the movement once the speed has run out.
     */
    private void applyStep() {
        // Animation 30 gives way to 31 once finished. This happens only for actors in state 4 or 1
        // without any of the three flag bits.
        if (state[0] == 4 || state[0] == 1) {
            if (
                    (flags & 0x80000000) != 0x80000000 &&
                            (flags & 0x20000000) != 0x20000000
                            && (flags & 0x20000) != 0x20000 && getAnimFrame(this) == 30 && sprite
                            .isFinished()
            ) {
                setAnimFrame(this,
                        31,
                        state[1],
                        1
                );
            }
        }
        // Indexes state[1]*2 and state[1]*2+1 pick the x and y parts for one of 16 facings. speed
        // / speedDivisor truncates first, so any speed below speedDivisor moves nothing. Speed 100
        // with divisor 32 gives a factor of 3.
        offsetX = Actor.stepTable[state[1] * 2] * (speed / Game.speedDivisor);
        offsetY = Actor.stepTable[
                state[1] *
                        2 + 1
                ] *
                (speed / Game.speedDivisor);
        // The pixel step is scaled by 24/16 after truncation: a step of 10 becomes 15, and a step
        // of 1 stays 1.
        posX += MathUtil.fromFixed(offsetX * Game.frameDelta) * 24 / 16;
        posY += MathUtil.fromFixed(offsetY * Game.frameDelta) * 24 / 16;
        updatePlane(this);
        // Each step removes one eatenCount-th of the speed, so 800 with eatenCount 8 becomes 700.
        // Once speed falls below eatenCount the subtraction is zero, and the stop test below ends
        // the slide. A zero divisor stops the actor at once.
        if (eatenCount != 0)
            speed -=
                    speed /
                            eatenCount;
        else
            speed =

                    0;
        // With no animation the actor still moves, but it skips the action hook, collision and
        // stop handling.
        if (animId == -1)
            return;
        initParts();
        if (state[0] == 1)
            handleHeroEvent(265, null);
        else if (state[0] == 4)
            actOn(265, null);
        updateHitPolygon(this);
        // collideWithWorld returning false means the spot is free. The move is kept only if it also climbs
        // at most one layer above baseHeight; otherwise position and layer go back to the saved
        // home values.
        if
        (
                (layer - baseHeight <= 1 && !collideWithWorld(this, false))
        ) {
            int groundFlags;
            // Tiles with bit 0x40 set leave the layer unchanged. Other tiles supply the layer with
            // bits 5 to 7 (mask 0xe0) cleared.
            if
            (((groundFlags =
                    Game.tileFlags(
                            0, TileMap
                                    .tileAt
                                            (
                                                    0,
                                                    MathUtil.fromFixed
                                                            (
                                                                    posX
                                                            ),
                                                    MathUtil.fromFixed
                                                            (
                                                                    posY
                                                            )
                                            )
                    )) & 0x40) ==
                    0)
                layer = groundFlags &

                        0xffffff1f;
        } else {
            posX = homeX;
            posY = homeY;
            layer = baseHeight;
            // On a bounce the speed halves. Actors outside states 5, 2 and 3 also take the
            // opposite of the 16 facings, so 3 becomes 11.
            speed /= 2;
            if (state[0] != 5 && state[0] != 2 && state[0] != 3)
                state[1] = (byte) ((state[1] + 8) % 16);
        }
        // The slide continues while half the speed is still at least MathUtil.minSpeed.
        if
        (
                !(speed ==

                        0 || speed /
                        2 < MathUtil.minSpeed)
        ) {
            if
            (
                    Game.player == this && !Game.inputLocked && !Game.cameraLocked
            ) {
                Game.scrollTo(
                        (
                                MathUtil.fromFixed(posX)
                        ),
                        (
                                MathUtil.fromFixed(posY)
                        ), 0, 0);
                Game.updateCamera();
            }
            // Sprite positions are screen pixels: the world pixel minus TileMap.getScrollX(0) and
            // getScrollY(0).
            if (sprite != null)
                if
                ((
                        sprite.animation != -1
                ))
                    sprite.setPosition((MathUtil.fromFixed(posX)) - (TileMap
                                    .getScrollX(0)),
                            (MathUtil.fromFixed(posY)) -
                                    (TileMap.getScrollY(0)));
            // The modulo never sees a zero divisor: this branch needs a nonzero speed, and
            // eatenCount 0 already forced speed to 0 above. Every eatenCount*4 frames the divisor
            // drops by one, down to 2, so the slide decays faster. At 8 that is every 32 frames.
            if

            ((
                     MathUtil
                             .frameCounter %
                             (
                                     eatenCount * 4
                             )
                             == 0
             )
                    && eatenCount > 2)
                eatenCount--;
        } else {
            speed = 0;
            idleTicks = 0;
            if (Game.player == this && !Game.inputLocked) {
                Game.cameraDelay = 8;
                Game.scrollTo
                        (
                                (MathUtil.fromFixed(posX)),
                                (MathUtil.fromFixed(posY)), 0, 0);
            }
            if
            ((sprite != null) && state[0] != 5 && state[0]
                    != 2 && state[0] != 3) {
                if


                ((
                         flags & 0x80000000) != 0x80000000
                        && (
                                 flags & 0x20000000
                ) != 0x20000000
                        && (
                                flags & 0x20000
                ) != 131072) {
                    // This is the landing chain for unflagged actors. Animation 30 turns into 31
                    // above once finished, 31 turns into 32 here, and 32 turns into 0 once
                    // finished while the actor is alive.
                    if
                    ((getAnimFrame(this))
                            ==
                            31) {
                        setAnimFrame
                                (

                                        this, 32,
                                        state[1], 1
                                );
                        // Returning here keeps pushBackActive, flag 0x400 and the 16-way facing until
                        // animation 32 finishes. A later step at zero speed comes back through
                        // this branch.
                        return;
                    }
                    if
                    ((getAnimFrame(this))
                            ==
                            32) {
                        if
                        (

                                !
                                        sprite.isFinished()
                        )

                            return;
                        if
                        (
                                stats[0] > 0
                        )

                            setAnimFrame(this, 0, state[1], -1);
                    }
                } else

                    if (
                            stats[0] > 0
                    )

                        setAnimFrame(this, 0, state[1], -1);
            }
            // Converts the 16-way push facing back to the 4-way facing used elsewhere; 11 becomes
            // 2.
            if ((state[0] != 5 && state[0] != 2 && state[0] != 3)) {
                state[1] = (byte)
                        (state[1] /
                                4);
            }
            pushBackActive = false;
            if ((state[0] != 5 && state[0] != 2 && state[0] != 3)) {
                state[1] = (byte)
                        hashSlot(
                                state[1], 4);
                if
                ((
                        state[1] >= 4
                ))

                    state[1] /= 4;
            }
            // Clearing this bit together with pushBackActive ends the push-back, so knockBackFromPoint and
            // knockBackFrom accept a new one.
            flags &= ~0x400;
        }
    }

    /**
     * Picks a cardinal facing toward the player, preferring the axis with
     * the larger offset and a direction that {@code tryStep} allows.
     */
    private void faceAwayFromPlayer() {
        // Facing codes are 0 toward negative x, 2 toward positive x, 3 toward negative y and 1
        // toward positive y.
        int dx = Game.player.posX - posX;
        int dy = Game.player.posY - posY;

        // Equal offsets go to the vertical branch.
        if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
            if (dx < 0) {
                if
                (tryStep(0)) {
                    state[1] = 0;
                    return;
                }
            }
            if



            (dx > 0)
                if
                (tryStep(2)) {
                    state[1] = 2;
                    return;
                }
            if (dy < 0) {


                if (tryStep(3)) {
                    state[1] = 3;
                    return;
                }
            }
            // This fallback is set without calling tryStep, so a facing is always assigned.
            state[1] = 1;
        } else {
            if



            (dy < 0) {
                if
                (tryStep(3)) {
                    state[1] = 3;
                    return;
                }
            }
            if (dy > 0) {
                if
                (tryStep(1)) {
                    state[1] = 1;
                    return;
                }
            }
            if (dx < 0)
                if
                (tryStep(0)) {
                    state[1] = 0;
                    return;
                }
            // This fallback is set without calling tryStep, so a facing is always assigned.
            state[1] = 2;
        }
    }


    /**
     * Starts the knock-down of action 16: the unit stops where it fell and stays down at least
     * as long as a thrown target (800), before the timer above lets it get up.
     */
    private void updateHitReaction() {
        setSpeed(0);
        if (knockdownTimer < 800)
            knockdownTimer = 800;
    }

    // Game actor: position, movement, combat and simple AI.
	// =========================================================================
	// takeTurn — major turn logic
	// =========================================================================
	private void takeTurn(boolean firstPass) {
		if (Game.paused || Game.dialogOpen) {
			return;
		}

		// Make the player engage this actor when it is within sight range
		if (target == Game.player && Actor.actionMode == 0) {
			if (getAnimFrame(Game.player) == 0 && Game.player.state[3] > 0 && Game.player.state[3] != 9 && Game.player.state[3] != 8) {
				targetDistance = approxDistanceToUnit(target);
				// Both sides are in fixed point here, while isVisible compares whole pixels.
				if (targetDistance <= MathUtil.toFixed(MathUtil.screenHeight())) {
					Game.player.target2 = this;
					Game.player.faceUnit(Game.player.target2);
					Game.player.setState(5);
				}
			}
		}

		// Moving actors skip their attack turn
		if (speed > 0) {
			aggroTimer = 0;
			return;
		}

		// The unit's stat 4 sets how long actionTimer must run between attacks.
		if (actionTimer < Game.weaponStat(state[3], 4)) {
			return;
		}
		actionTimer = 0;
		faceTarget();

		target2 = target;

		pickFrame();
		setAnimFrame(this, animFrame, state[1], -1);

		if (target != null) {
			// Increment idle timer and recompute distance
			aggroTimer += MathUtil.frameTime;
			targetDistance = approxMagnitude(target.posX - posX, target.posY - posY);

			boolean inSight = hasSightOf(target);

			// This reads as !inSight || (canReach && target is lower) || !checkVisible(), because
			// && binds tighter than ||. Any of the three skips the attack.
			if (!inSight || canReach(target) && target.layer < layer || !checkVisible()) {
				// Player in another region: no action
				if (target == Game.player && Game.isRegionLocked() && TileMap.cellIndexOf(target.posX, target.posY) != TileMap.cellIndexOf(posX, posY)) {
					return;
				}
				shootIntoCell(currentLineCell());
				return;
			} else {
				// Turn the player along the larger axis of the offset
				if (target == Game.player) {
					int dx = target.posX - posX;
					int dy = target.posY - posY;
					// Ties go to the vertical axis. With no offset at all, the facing is left
					// unchanged.
					if (MathUtil.abs(dx) <= MathUtil.abs(dy)) {
						if (dy > 0) { Game.setPlayerFacing(2); }
						if (dy < 0) { Game.setPlayerFacing(3); }
					} else {
						if (dx > 0) { Game.setPlayerFacing(0); }
						if (dx < 0) { Game.setPlayerFacing(1); }
					}
				}

				// Damage amount, never negative
				int dmgRaw = Game.weaponStat(state[3], 3);
				// Only the low 8 bits of the stat count, so a stored 300 acts as 44. Example: stat
				// 40 with calcDamageFalloffRange() of 96 deals 40 - 96/16 = 34.
				int dmg = (dmgRaw & 0xFF) - calcDamageFalloffRange() / 16;
				if (dmg < 0) dmg = 0;

				target.shotDamage += dmg;

				Game.refreshAction(state[3]);

				stateShotCount++;
				// With action mode 5 and the player in action state 16, a roll of 75 or below
				// cancels the hit.
				if (target == Game.player && Actor.actionMode == 5 && target.actionState == 16) {
					// random chance to cancel the damage
					if (75 >= MathUtil.randomRange(0, 100)) { dmg = 0; }
				}

				// stateHitTotal adds up the damage after the cancel roll. actOn gets the hit as code
				// 6 in the low byte with the damage shifted left by 8: 34 damage sends 6 | 34 << 8
				// = 8710.
				stateHitTotal += dmg;

				// Send combat callback to target
				target.actOn(6 | dmg << 8, this);

				// Player defeated
				if (target == Game.player && target.stats[0] < 1) {
					Game.endGame(0);
				}
			}
		}
	}

	// =========================================================================
	// isVisible / canSeeTarget — visibility + region proximity
	// =========================================================================

	/**
	 * Returns true if this actor is close enough to the player, always visible
	 * (flags bit 11 or scripted), or, for scripted actors in game mode 5, inside the map.
	 */
	private boolean isVisible() {
		if (scriptId != -1 && Game.gameMode == 5) {
			if (posX >= 0 && posY >= 0) {
				if (posX < MathUtil.toFixed(TileMap.getWidth(0)) && posY < MathUtil.toFixed(TileMap.getHeight(0))) {
					return true;
				}
			}
			return false;
		}
		// Flag bit 2048 (1<<11) = force visible; scripted actors too
		if ((flags & 2048) != 0 || Game.isEngaged(this)) {
			return true;
		}
		// Standard: within the view radius
		int radius = TileMap.cellWidth;
		// The distance is measured in whole pixels against the view width.
		int dx = MathUtil.fromFixed(posX - Game.player.posX);
		int dy = MathUtil.fromFixed(posY - Game.player.posY);
		if (approxMagnitude(dx, dy) <= radius) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if this actor is in the player's sight: full sight range in front
	 * of the player, half the view width behind.
	 */
	private boolean canSeeTarget() {
		if (scriptId != -1 && Game.gameMode == 5) {
			if (posX >= 0 && posY >= 0) {
				if (posX < MathUtil.toFixed(TileMap.getWidth(0)) && posY < MathUtil.toFixed(TileMap.getHeight(0))) {
					return true;
				}
			}
			return false;
		}
		if ((flags & 2048) != 0 || Game.isEngaged(this)) {
			return true;
		}
		if (posX >= 0 && posY >= 0 && posX < MathUtil.toFixed(TileMap.getWidth(0)) && posY < MathUtil.toFixed(TileMap.getHeight(0))) {
			int sightRange = MathUtil.screenHeight();
			int rearRange = TileMap.cellWidth / 2;
			int dx = MathUtil.fromFixed(posX - Game.player.posX);
			int dy = MathUtil.fromFixed(posY - Game.player.posY);
			int dist = approxMagnitude(dx, dy);
			// Player's facing direction as a vector
			int facingCos = MathUtil.toFixed(MathUtil.cos(256 - 16 * Game.player.state[1] * 4)) / Game.speedDivisor;
			// The facing angle is 256 minus 64 per facing step, so facing 0 uses 256 and facing 1
			// uses 192.
			int facingSin = MathUtil.toFixed(MathUtil.sin(256 - 16 * Game.player.state[1] * 4)) / Game.speedDivisor;
			int dot = orientAt(Game.player.posX, Game.player.posY, facingCos, facingSin, posX, posY);
			// A positive orientAt result lies in front of the player (on the side his facing
			// points to).
			if (dot > 0) {
				// Front — full range
				if (dist <= sightRange) {
					return true;
				}
			} else {
				// Behind — reduced range
				if (dist <= rearRange) {
					return true;
				}
			}
		}
		return false;
	}

	// =========================================================================
	// tryAmbush — start action 21 against a nearby player
	// =========================================================================

	/**
	 * Starts action 21 against the player when the player is within 70 and a
	 * random roll succeeds, unless another actor is already in action 22.
	 */
	private boolean tryAmbush() {
		// Skip bosses/pinned/uncollidables
		if (
			(flags & 0x80000000) == 0x80000000 ||
			(flags & 0x20000000) == 0x20000000 ||
			(flags & 0x20000)    == 0x20000
		) {
			return false;
		}

		// Cooldown gate
		if (cooldown > 0) {
			return false;
		}

		// No ambush while any actor is in action 22
		for (Actor other = firstActor; other != null; other = other.nextActor) {
			if (other.state[6] == 22) {
				return false;
			}
		}

		// Player within 70 and a low roll
		if (approxDistanceToPoint(Game.player.posX, Game.player.posY) < MathUtil.toFixed(70) && MathUtil.randomRange(0, 100) < 5) {
			setAction((byte) 21, Game.player);
			speed = 0;
			updateVelocity();
			cooldown = 0;
			return true;
		}

		return false;
	}

	// =========================================================================
	// trySwapWithAlly — swap positions with another friendly
	// =========================================================================

	/**
	 * Looks for a friendly actor (state[0] == 4, same layer, within 80) and on a
	 * random roll puts both into action 22 with each other.
	 */
	private boolean trySwapWithAlly() {
		// Skip if this actor has flag 0x20000
		if ((flags & 0x20000) == 0x20000) {
			return false;
		}

		// An actor already in action 22 blocks a new swap
		boolean busy = false;
		for (Actor other = firstActor; other != null; other = other.nextActor) {
			if (other.state[6] == 22) {
				busy = true;
				break;
			}
		}

		// Look for friendly ally on same layer within 80
		for (Actor partnerActor = firstActor; partnerActor != null && (flags & 0x20) == 0; partnerActor = partnerActor.nextActor) {
			// The loop condition tests this actor's own 0x20 flag, so with that bit set no partner
			// is searched at all.
			if ((partnerActor.state[0] == 4 || partnerActor.state[0] == 3 || playerUnit == partnerActor) && partnerActor != this && (playerUnit != null || partnerActor != Game.player)) {
				// The swap needs a roll of 0..7 and no actor already in action 22.
				if (layer == partnerActor.layer && (partnerActor.flags & 0x20) != 0x20) {
					// Friendly found — roll swap chance
					if (
						partnerActor.state[0] == 4 && partnerActor.state[6] == 0 && partnerActor.cooldown <= 0 && state[6] == 0 && cooldown <= 0 && approxDistanceToPoint(partnerActor.posX, partnerActor.posY) < MathUtil.toFixed(80) && partnerActor.state[2] < 0 && partnerActor.aiActive && MathUtil.randomRange(0, 100) * 2 < 15 && !busy
					) {
						// Put both actors into action 22 with each other
						setAction((byte) 22, partnerActor);
						partnerActor.setAction((byte) 22, this);
						speed = 0;
						partnerActor.speed = 0;
						updateVelocity();
						partnerActor.updateVelocity();

						// Reset action cooldowns
						cooldown = 0;
						exchangeCycles = 0;
						idleActionDue = false;
						// The partner gets cooldown -500 and flip true, while this actor gets 0
						// and false.
						partnerActor.cooldown = -500;
						partnerActor.exchangeCycles = 0;
						partnerActor.idleActionDue = true;

						// Nudge positions when very close
						if (approxDistanceToPoint(partnerActor.posX, partnerActor.posY) < MathUtil.toFixed(16)) {
							// This actor moves 8 pixels along its facing and the partner moves 8
							// the other way.
							switch (state[1]) {
								case 0:
									posX += MathUtil.toFixed(8);
									partnerActor.posX -= MathUtil.toFixed(8);
									break;
								case 1:
									posY += MathUtil.toFixed(8);
									partnerActor.posY -= MathUtil.toFixed(8);
									break;
								case 2:
									posX -= MathUtil.toFixed(8);
									partnerActor.posX += MathUtil.toFixed(8);
									break;
								case 3:
									posY -= MathUtil.toFixed(8);
									partnerActor.posY += MathUtil.toFixed(8);
									break;
							}
						}

						partnerActor.faceTarget();
						faceTarget();
						setAnimFrame(partnerActor, 0, state[1], -1);
						setAnimFrame(this, 0, state[1], -1);

						Game.emote.setAnimation(1, 1);
						return true;
					}
				}
			}
		}
		return false;
	}

	// =========================================================================
	// tryAttackNearby — opportunistic attack on any actor within 70
	// =========================================================================

	/**
	 * If any other actor with state[0] == 4 is within 70 and the roll succeeds,
	 * starts action 9 against it.
	 */
	private boolean tryAttackNearby() {
		// Skip bosses/pinned/uncollidables
		if (
			(flags & 0x80000000) == 0x80000000 ||
			(flags & 0x20000000) == 0x20000000 ||
			(flags & 0x20000)    == 0x20000
		) {
			return false;
		}

		for (Actor other = firstActor; other != null; other = other.nextActor) {
			if (other.state[0] != 4) { continue; }
			if (other == this)       { continue; }
			if (other == Game.player) { continue; }

			// Both actors with flag bit 5 are skipped
			if ((flags & 0x20) == 0x20 && (other.flags & 0x20) == 0x20) {
				continue;
			}

			// Skip if other has flag 2048
			if ((other.flags & 2048) != 0) {
				continue;
			}

			int roll = MathUtil.randomRange(0, 100);
			// A target already in action 9, or 26 and up, has its roll doubled, so only a base
			// roll of 0 passes.
			if (other.state[6] == 9 || other.state[6] >= 26) {
				roll *= 2;
			}

			if (approxDistanceToPoint(other.posX, other.posY) < MathUtil.toFixed(70) && roll < 2) {
				setAction((byte) 9, other);
				return true;
			}
		}
		return false;
	}

	// =========================================================================
	// showSpeech(String) — show text above this actor
	// =========================================================================

	/**
	 * Shows the text in text box 2 above this actor's sprite.
	 */
	private void showSpeech(String text) {
		Game.textBoxes[2].setStyle(1);
		Game.textBoxes[2].show(MathUtil.font, text, sprite.x, sprite.y - 64, 3);
	}

	// =========================================================================
	// openMenu — update the emote shown over this actor
	// =========================================================================

	/**
	 * Moves the emote to this actor and updates it; when it has finished,
	 * a new one is chosen at random.
	 */
	private void openMenu() {
		Game.emote.setPosition(sprite.x, sprite.y);
		Game.emote.draw();
		if (Game.emote.isFinished() && state[6] != 45) {
			chooseRandomAction();
		} else {
			Game.emote.advance(MathUtil.frameTime);
		}
	}

	/**
	 * Picks emote 1..3 with weights {70, 0, 30}; flagged actors use {60, 25, 15}.
	 */
	private void chooseRandomAction() {
		byte[] weights = { 70, 0, 30 };

		// Flagged actors have a different weight set
		if (
			(flags & 0x80000000) == 0x80000000 ||
			(flags & 0x20000000) == 0x20000000 ||
			(flags & 0x20000)    == 0x20000
		) {
			weights[0] = 60;
			weights[1] = 25;
			weights[2] = 15;
		}

		// Roll 0..100 and walk the cumulative range
		int roll = MathUtil.randomRange(0, 101);
		int choice = -1;
		int sum = 0;
		// The running sums are 70, 70 and 100, so the zero-weight entry can never be picked with
		// the default set. The flagged set maps 0..60 to 0, 61..85 to 1 and 86..100 to 2.
		for (int i = 0; i < weights.length; i++) {
			sum += weights[i];
			if (roll <= sum) {
				choice = i;
				break;
			}
		}
		// If the roll is above the total of 100, choice stays -1 and emote 0 is shown.
		Game.emote.setAnimation(1 + choice, 1);
	}

	// =========================================================================
	// tickCooldown — count down, then release the actor
	// =========================================================================

	private void tickCooldown() {
		if (waitCountdown > 0) {
			waitCountdown -= MathUtil.frameTime;
		}
		if (waitCountdown <= 0) {
			if ((flags & 0x800) != 0x800) {
				// Flag values 0 and 3 count as allies, and 1 and 2 count as enemies. A set 0x800
				// bit skips both counters.
				if ((flags & 3) == 3 || (flags & 3) == 0) {
					// Scripted actors return before returnToPool, so this method never releases them.
					if (Game.isEngaged(this)) {
						return;
					}
					Game.alliesLeft--;
					// The counters never go below zero.
					if (Game.alliesLeft < 0) {
						Game.alliesLeft = 0;
					}
				} else {
					if (Game.isEngaged(this)) {
						return;
					}
					Game.enemiesLeft--;
					if (Game.enemiesLeft < 0) {
						Game.enemiesLeft = 0;
					}
				}
			}
			returnToPool();
		}
	}

	// =========================================================================
	// startMove — set up velocity for a climb or drop
	// =========================================================================

	private void startMove() {
		// A horizontal drop also gets a downward component of the same size, so moveDirX -1
		// becomes moveDirY 1 and the diagonal path is used.
		if (baseElevation != -1 && moveDirX != 0 && moveDirY == 0) {
			moveDirY = MathUtil.abs(moveDirX);
		}

		if (moveDirX != 0 && moveDirY != 0) {
			// Diagonal: scale both components
			offsetX = MathUtil.fixMul(baseStepX >> 1, MathUtil.cos(32)) << 1;
			offsetY = MathUtil.fixMul(baseStepY, MathUtil.sin(32)) << 1;
		} else {
			offsetX = baseStepX >> 1;
			offsetY = baseStepY * 3;
		}

		// While climbing (-1), the interpolated position starts from the current position.
		if (baseElevation == -1) {
			climbViewX = posX;
			climbViewY = posY;
		}

		// The magnitudes are computed unsigned, so the signs of the move come only from moveDirX
		// and moveDirY. With both at zero, the velocity is zero.
		offsetX *= moveDirX;
		offsetY *= moveDirY;
		animFrame = ledgeAnimFrame;
		animDir = 1;
	}

	// =========================================================================
	// updateSprite2 — drive one tick of sprite interpolation
	// =========================================================================

	private void updateSprite2() {
		if (sprite.isFinished()) {
			// Sprite has reached its destination — stop interpolation
			if (baseElevation == -1) {
				applyMoveTarget();
				if (this == Game.player) {
					Game.cameraMode = 8;
					Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), moveDirX, moveDirY);
					Game.updateCamera();
				}
				// Update sprite anchor to follow the actor
				sprite.setPosition(MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
				return;
			}
			applyMoveTarget();
			if (this == Game.player) {
				Game.cameraMode = 8;
				Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), moveDirX, moveDirY);
				Game.updateCamera();
			}
			sprite.setPosition(MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
			return;
		}

		// Sprite still in transit — interpolate toward target
		if (baseElevation == -1) {
			// The delta is divided before it is multiplied, so the truncation happens per frame.
			// Example: a delta of 100 over 8 frames gives 12 per frame, and frame 4 is at +48.
			climbViewX = posX + sprite.frameIndex * ((anchorX - posX) / sprite.getFrameCount());
			climbViewY = posY + sprite.frameIndex * ((anchorY - posY) / sprite.getFrameCount());
			if (this == Game.player) {
				Game.cameraMode = 8;
				Game.scrollTo(MathUtil.fromFixed(climbViewX), MathUtil.fromFixed(climbViewY), moveDirX, moveDirY);
				Game.updateCamera();
			}
			sprite.setPosition(MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
		}

		sprite.setPosition(MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
	}

	// =========================================================================
	// applyMoveTarget — commit position after interpolation completes
	// =========================================================================

	private void applyMoveTarget() {
		if (baseElevation != -1) {
			layer = baseElevation;
		}
		posX = anchorX;
		posY = anchorY;
		isMoving = false;

		if (this == Game.player) {
			actionState = 0;
			attachKind = -1;
			// Slots 2 and 3 fall back to slot 0
			if (Actor.previousActionMode == 2 || Actor.previousActionMode == 3) {
				Actor.previousActionMode = 0;
			}
			setState(Actor.previousActionMode);
		}

		// When no layer is set, it is read from the tile under the new position.
		if (layer == -1) {
			// The mask 0xFFFFFF1F clears bits 5 to 7 of the tile value: 0x45 becomes 0x05.
			layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) & 0xFFFFFF1F;
		}
	}

	// =========================================================================
	// planMove — probe for a climb up or a step down from the given tile
	// =========================================================================

	private boolean planMove(int tile, int dx, int dy) {
		if (Actor.actionMode == 7) {
			return false;
		}
		if (canReach(this)) {
			return false;
		}

		int fallback = -1;

		// Only a single direction is allowed (vertical OR horizontal)
		if (dx != 0 && dy != 0) {
			return false;
		}

		anchorX = posX;
		anchorY = posY;
		ledgeAnimFrame = 2;

		int climbTile;
		// Tile indices are row-major. A horizontal climb targets one column over and two rows up.
		// Example: with 20 columns, tile 105 and dx 1 give 66 (row 3, col 6), so the anchor is at
		// pixel (104, 56).
		if (dx != 0 && dy == 0) {
			// Horizontal jump
			climbTile = tile + dx - (TileMap.getColumns() << 1);
			if ((Game.tileFlags(0, tile) & 0xFFFFFF1F) != layer) {
				return false;
			}
		} else if (dy < 0) {
			// Upward jump with fallback
			climbTile = tile - TileMap.getColumns() * 3;
			// If the cell three rows up does not fit, the cell two rows up is tried next.
			fallback = tile - (TileMap.getColumns() << 1);
		} else {
			// Downward: check the cell above before committing
			if ((Game.tileFlags(0, tile - TileMap.getColumns()) & 0x40) != 0) {
				climbTile = tile - TileMap.getColumns();
			} else {
				climbTile = tile;
			}
		}

		int total = TileMap.getColumns() * TileMap.getRows();

		// --- Primary candidate ---
		if (climbTile >= 0 && climbTile < total) {
			int tileType = Game.tileFlags(0, climbTile) & 0xFFFFFF1F;
			int row = climbTile / TileMap.getColumns();
			anchorX = MathUtil.toFixed((climbTile - row * TileMap.getColumns()) * 16 + 8);
			anchorY = MathUtil.toFixed(row * 16 + 8);

			// A climb target must be exactly 2 layers above the current layer.
			if (tileType - 2 == layer && moveRetryDepth == 0) {
				// The player holds the direction for a few calls before the climb starts. climbHoldCount
				// counts up to 4 here and to 8 for the fallback, and the method returns true while
				// it waits.
				if (this == Game.player && 4 > climbHoldCount) {
					climbHoldCount++;
					return true;
				}
				climbHoldCount = -1;

				// Compute destination from tile index
				int row2 = tile / TileMap.getColumns();
				int col = tile - row2 * TileMap.getColumns();
				if (dx != 0 && dy == 0) {
					posX = MathUtil.toFixed(col * 16 + (dx < 0 ? 16 : 0));
					posY = MathUtil.toFixed(row2 * 16 + 16 / 2 - 1);
				} else if (dy < 0) {
					posX = MathUtil.toFixed(col * 16 + 16 / 2 - 1);
					posY = MathUtil.toFixed(row2 * 16 + 16 / 2 - 3);
				} else {
					posX = MathUtil.toFixed(col * 16 + 16 / 2 - 1);
					if ((Game.tileFlags(0, tile - TileMap.getColumns()) & 0x40) != 0) {
						posY = MathUtil.toFixed(row2 * 16 + 12 - 1);
					} else {
						posY = MathUtil.toFixed(row2 * 16 + 16 + 12 - 1);
					}
				}
				layer = tileType;
				baseElevation = -1;
				this.moveDirX = dx;
				this.moveDirY = dy;
				return true;
			}
		}

		// --- Upward fallback ---
		if (dy < 0 && fallback >= 0 && fallback < total) {
			int tileType = Game.tileFlags(0, fallback) & 0xFFFFFF1F;
			int row = fallback / TileMap.getColumns();
			anchorX = MathUtil.toFixed((fallback - row * TileMap.getColumns()) * 16 + 8);
			anchorY = MathUtil.toFixed(row * 16 + 8);

			if (tileType - 2 == layer && moveRetryDepth == 0) {
				if (this == Game.player && 8 > climbHoldCount) {
					climbHoldCount++;
					return true;
				}
				climbHoldCount = -1;

				// Compute destination from tile index
				int row2 = tile / TileMap.getColumns();
				posX = MathUtil.toFixed((tile - row2 * TileMap.getColumns()) * 16 + 16 / 2 - 1);
				posY = MathUtil.toFixed(row2 * 16 + 16 / 2 - 3);
				layer = tileType;
				baseElevation = -1;
				this.moveDirX = dx;
				this.moveDirY = dy;
				return true;
			}
		}

		// Final fallback: step down
		ledgeAnimFrame = 3;
		// A step down needs a target exactly 2 layers below the current layer. baseElevation then
		// holds that layer and is applied when the move finishes.
		anchorX = posX;

		int dropTile;
		if (dx != 0 && dy == 0) {
			// Horizontal step — bounds-check against map width
			if (
				(dx < 0 && MathUtil.fromFixed(posX) / 16 == 0) || (dx > 0 && TileMap.cols * TileMap.cellWidth / 16 == MathUtil.fromFixed(posX) / 16)
			) {
				return false;
			}
			// A horizontal step moves 10 pixels across and lands two rows down.
			int row2 = (dropTile = tile + dx + (TileMap.getColumns() << 1)) / TileMap.getColumns();
			anchorX = posX + dx * MathUtil.toFixed(10);
			anchorY = MathUtil.toFixed(16 * row2 + 16 / 2);
		} else if (dy > 0) {
			// Downward step
			int row2 = (dropTile = tile + TileMap.getColumns() * 3) / TileMap.getColumns();
			anchorY = MathUtil.toFixed(16 * row2 + 16 / 2);
		} else {
			// Upward step
			dropTile = tile - TileMap.getColumns();
			anchorY = posY;
		}

		// Validate and commit the fallback target
		if (dropTile >= 0 && dropTile < total) {
			int tileType = Game.tileFlags(0, dropTile) & 0xFFFFFF1F;
			if (tileType + 2 == layer && moveRetryDepth == 0) {
				baseElevation = tileType;
				climbHoldCount = -1;
				return true;
			}
		}

		return false;
	}

	// =========================================================================
	// tryMove — guarded entry to searchMove
	// =========================================================================

	/**
	 * Runs searchMove unless the action mode is 7.
	 */
	private boolean tryMove(int cell, int dx, int dy) {
		if (Actor.actionMode == 7) {
			return false;
		}
		return searchMove(cell, dx, dy);
	}

	/** Wrapper that delegates to stepMove() */
	private void updateMove() {
		stepMove();
	}

	// =========================================================================
	// searchMove — probe over 6/3 tile-distance radii
	// =========================================================================

	private boolean searchMove(int cell, int dx, int dy) {
		if (moveRetryDepth > 0) {
			return false;
		}

		// Single-direction only (snap to facing axis)
		if (dx != 0 && dy != 0) {
			// Diagonal input keeps only the axis of the facing: right or left keeps x, down or up
			// keeps y.
			if (state[1] == 2 || state[1] == 0) {
				dy = 0;
			} else {
				dx = 0;
			}
		}

		dropJumpPlanned = false;
		gapJumpPlanned = false;

		int cols = TileMap.cols * TileMap.cellWidth / 16;
		int col = MathUtil.fromFixed(posX) / 16;
		int row = MathUtil.fromFixed(posY) / 16;
		int mapW = cols;
		int mapH = TileMap.rows * TileMap.cellHeight / 16;
		int dx0 = dx;
		int dy0 = dy;
		int signX = (dx > 0) ? 1 : (dx == 0) ? 0 : -1;
		int signY = (dy > 0) ? 1 : (dy == 0) ? 0 : -1;
		int cellAtPos = TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
		int baseCell = cellAtPos;

		// Straight-line 6-step or diagonal 3-step scan
		int bestStep = -1;
		int bestLayer = -1;
		boolean sawLower = false;
		int maxSteps = 6;

		if (signX != 0 && signY != 0) {
			// diagonal — shorter scan
			maxSteps = 3;
		}

		int layer0 = this.layer;

		// --- Initial climb probe ---
		if (dx0 == 0 && planMove(cell, dx0, dy0)) {
			// A successful planMove still returns false from here.
			return false;
		}

		// --- Forward scan: find a way back to the same layer or a lower layer ---
		for (int step = 1; step <= maxSteps + 1; step++) {
			// The scan checks up to maxSteps + 1 cells. Its row stride is the map width in tiles,
			// so cellIdx matches TileMap.tileAt only when cols equals the level's column count.
			int cellIdx = baseCell + step * signX + step * signY * cols;
			if (
				col + step * signX >= 0 && col + step * signX < mapW && row + step * signY >= 0 && row + step * signY < mapH
			) {
				int tileLayer = Game.tileFlags(0, cellIdx) & 0xFFFFFF1F;
				if (tileLayer < layer0) {
					sawLower = true;
				}
				if (tileLayer == layer0 && sawLower) {
					// Same layer again after a lower gap — commit to this route
					setupMoveTo(step * signX, step * signY, step);
					baseElevation = layer0;
					gapJumpPlanned = true;
					return true;
				}
				// Layer 15 counts as passable only when the scan moves vertically. Any layer at or
				// below the start also continues the scan, and anything higher ends it.
				if (
					tileLayer <= layer0 || (tileLayer == 15 && (tileLayer != 15 || signY != 0))
				) {
					// Only vertical scans record a drop target, and layers of 15 or more are never
					// chosen. Because bestLayer only moves up, the highest layer below layer0
					// wins.
					if (tileLayer < layer0) {
						if (tileLayer <= bestLayer || signX != 0 || tileLayer >= 15) {
							// no score update
						} else {
							bestStep = step;
							bestLayer = tileLayer;
						}
					}
					continue;
				}
				break;
			}
		}

		// --- Planner fallback ---
		if (planMove(cell, dx0, dy0)) {
			return false;
		}

		if (bestStep == -1 || bestLayer == -1) {
			// --- Horizontal jump probe (dy==0 only) ---
			if (signY == 0) {
				int startCol = MathUtil.fromFixed(posX) / 16;
				int startRow = MathUtil.fromFixed(posY) / 16;
				// k is the drop height being tested. The landing cell is k+1 rows down and k-1
				// columns across, capped at 7 rows and 5 columns from k = 7 on. Example: k = 3
				// looks 4 rows down and 2 columns across.
				for (int k = 2; k < 15; k++) {
					int landingCol = startCol + (k - 1) * signX;
					int landingRow = startRow + k;
					if (
						col + signX * (k - 1) >= 0 && col + signX * (k - 1) < mapW && row + (k + 1) >= 0 && row + (k + 1) < mapH
					) {
						int landingCell = baseCell + (k + 1) * cols + signX * (k - 1);
						if (k > 6) {
							landingCell = baseCell + 7 * cols + signX * 5;
							landingCol = startCol + 5 * signX;
							landingRow = startRow + 6;
						}
						int landingLayer = Game.tileFlags(0, landingCell) & 0xFFFFFF1F;
						// The landing layer must be exactly k below the start, so the jump
						// distance matches the drop.
						if (landingLayer + k == layer0) {
							// Check arc is clear — sample points along it
							int offX = MathUtil.fromFixed(posX) - startCol * 16;
							int offY = MathUtil.fromFixed(posY) - startRow * 16;
							int diffX = landingCol * 16 + offX + 8 - MathUtil.fromFixed(posX);
							int diffY = landingRow * 16 + offY + 8 - MathUtil.fromFixed(posY);
							int halfX = diffX / 2;
							int halfY = diffY / 2;
							int range = k * 16;
							int t = 32;
							boolean blocked = false;
							while (t < MathUtil.arcEnd) {
								MathUtil.computeArc(0, 0, 0, halfX, halfY, range, diffX, diffY, 0, t);
								int sampleX = posX + MathUtil.toFixed(MathUtil.arcX);
								int sampleY = posY + MathUtil.toFixed(MathUtil.arcY - MathUtil.arcZ);
								int sampleLayer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(sampleX), MathUtil.fromFixed(sampleY))) & 0xFFFFFF1F;
								// The arc is blocked by any sample that lands on the start layer,
								// or on a higher layer other than 15.
								if (sampleLayer > layer0 && sampleLayer != 15 || sampleLayer == layer0) {
									blocked = true;
									break;
								}
								t += 32;
							}
							if (!blocked) {
								if (checkBlocked(layer0, landingLayer)) {
									arcStartX = MathUtil.fromFixed(posX);
									arcStartY = MathUtil.fromFixed(posY);
									arcTravelX = diffX;
									arcTravelY = diffY;
									arcEndHeight = 0;
									arcMidX = halfX;
									arcMidY = halfY;
									arcLift = range;
									arcRate = 128;
									beginJump();
									if (layer0 - landingLayer >= 6) {
										setDamageLevel(layer0 - landingLayer);
									}
									baseElevation = landingLayer;
									dropJumpPlanned = true;
								}
								// This returns true even when checkBlocked holds the jump back and
								// nothing is set up. The probe then runs again on later calls
								// until the counter lets the drop through.
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		// --- Lower layer found ---
		if (checkBlocked(layer0, bestLayer)) {
			setupMoveTo(bestStep * signX, bestStep * signY, bestStep);
			if (layer0 - bestLayer >= 6) {
				setDamageLevel(layer0 - bestLayer);
			}
			if (signY < 0) {
				this.layer = bestLayer;
			}
			arcRate *= 2;
			baseElevation = bestLayer;
		}
		return true;
	}

	// =========================================================================
	// checkBlocked — delay drops of 4 or more layers
	// =========================================================================

	private boolean checkBlocked(int from, int to) {
		// A drop of 4 or more layers only passes after repeated calls. For a drop of 4 the counter
		// goes -1,0,1,2,3 over five false returns, then resets and passes on the sixth. One
		// counter is shared by every target this actor probes.
		if (from - to >= 4) {
			// Count up until the counter reaches the drop height
			if (blockCounter < from - to) {
				// The counter is not reset on a false return, so a partly counted delay carries
				// over to the next probe.
				blockCounter++;
				return false;
			}
			blockCounter = -1;
		}
		return true;
	}

	/**
	 * Starts a tile-stepped move from the centre of the current 16-pixel tile. A pixel X of 37
	 * gives tile 2, so arcStartX is 40; a step of x = 2 tiles puts the destination 32 pixels further
	 * on.
	 */
	private void setupMoveTo(int x, int y, int stepCount) {
		int startCol = MathUtil.fromFixed(posX) / 16;
		int startRow = MathUtil.fromFixed(posY) / 16;
		arcStartX = startCol * 16 + 8;
		arcStartY = startRow * 16 + 8;
		arcTravelX = x * 16;
		arcTravelY = y * 16;
		arcEndHeight = 0;
		if ((x > 0 ? 1 : (x == 0 ? 0 : -1)) == 0) {
			arcTravelX = 0;
			arcRate = 96;
		}
		if ((y > 0 ? 1 : (y == 0 ? 0 : -1)) == 0) {
			arcTravelY = 0;
			arcRate = 128;
		}
		// Half the travel on each axis, passed to MathUtil.computeArc with the full travel, progress and
		// rate.
		arcMidX = arcTravelX / 2;
		arcMidY = arcTravelY / 2;
		// The duration term is halved when y is 0. A speed of 6 gives 48, or 24 for a purely
		// horizontal move.
		arcLift = ((stepCount / 2) * 16);
		if ((y > 0 ? 1 : (y == 0 ? 0 : -1)) == 0) {
			arcLift /= 2;
		} else {
			if ((y > 0 ? 1 : (y == 0 ? 0 : -1)) > 0) {
				arcRate = 128;
			}
		}
		beginJump();
	}

	private void beginJump() {
		progress = 0;
		eatenCount = 0;
		animFrame = 4;
		animDir = 1;
		setState(3);
	}

	private void setDamageLevel(int dropHeight) {
		// The result is the number of levels above 5. to = 8 gives 3.
		eatenCount = dropHeight - 6 + 1;
	}

	private void stepMove() {
		MathUtil.computeArc(0, 0, 0, arcMidX, arcMidY, arcLift, arcTravelX, arcTravelY,
				arcEndHeight, MathUtil.fromFixed(progress));
		posX = MathUtil.toFixed(arcStartX + MathUtil.arcX);
		posY = MathUtil.toFixed(arcStartY + MathUtil.arcY - MathUtil.arcZ);
		if (dropJumpPlanned) {
			// progress runs from 0 to toFixed(256). When dropJumpPlanned is set, the rate is halved on
			// the frame where this step would reach or pass the end.
			if (progress < MathUtil.toFixed(256)
					&& progress + arcRate * MathUtil.frameTime >= MathUtil.toFixed(256)) {
				arcRate /= 2;
			}
		}
		Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
		if (progress <= MathUtil.toFixed(256)) {
			progress += arcRate * MathUtil.frameTime;
			// A zero rate would leave progress stuck, so the move ends at once.
			if (arcRate == 0) {
				progress = MathUtil.toFixed(256);
			}
			if (progress >= MathUtil.toFixed(256)) {
				// Move finished: snap to the destination
				progress = MathUtil.toFixed(256);
				posX = MathUtil.toFixed(arcStartX + arcTravelX);
				posY = MathUtil.toFixed(arcStartY + arcTravelY);
				layer = baseElevation;
				if (getAnimFrame(this) == 3) {
					isAggro = false;
					if (previousActionMode == 2 || previousActionMode == 3) {
						previousActionMode = 0;
					}
					setState(previousActionMode);
					return;
				} else {
					if (getAnimFrame(this) == 5) {
						if (sprite.isFinished()) {
							isAggro = false;
							if (previousActionMode == 2
									|| previousActionMode == 3) {
								previousActionMode = 0;
							}
							setState(previousActionMode);
						}
						return;
					} else {
						// A move that ends with experience above zero is a fall. It costs 15 hit
						// points per level: experience 3 removes 45.
						if (eatenCount <= 0) {
							setAnimFrame(this, 5, state[1], 1);
							return;
						} else {
							flags |= 1024;
							setAnimFrame(this, 29, state[1], 1);
							stats[0] -= eatenCount * 15;
							Game.vibrate(250);
							layer = baseElevation;
							if (stats[0] <= 0) {
								stats[0] = 0;
								if (state[0] != 1) {
									die();
								} else {
									setAnimFrame(this, 29, state[1], -1);
									actOn(7, this);
									Game.playSound(2);
								}
							}
							// The negative idle count sets how long the stunned frame 28 is held.
							// updatePlayerControl releases it only once idleTicks reaches 500, so experience
							// 2 waits 1500 ticks longer than experience 0.
							idleTicks = -500 * eatenCount;
							isAggro = false;
							if (this == Game.player) {
								if (previousActionMode == 2
										|| previousActionMode == 3) {
									previousActionMode = 0;
								}
								setState(previousActionMode);
							}
						}
					}
				}
			}
		}
	}

	private void computeKnockbackFrom(Actor other, boolean offsetOnly) {
		int dx = this.posX - other.posX;
		int dy = this.posY - other.posY;
		// Pushes each difference 16 pixels further away from the other actor, so two actors at the
		// same point still get a direction.
		int ex = dx + MathUtil.toFixed(16 * (dx < 0 ? -1 : 1));
		int ey = dy + MathUtil.toFixed(16 * (dy < 0 ? -1 : 1));
		// The Manhattan distance plus 1 never reaches zero, so the divisions below cannot divide
		// by zero.
		int dist = MathUtil.fromFixed(MathUtil.abs(ey) + MathUtil.abs(ex)) + 1;
		this.offsetX = 32 * (ex / dist);
		this.offsetY = 32 * (ey / dist);
		if (offsetOnly)
			return;
		this.offsetX += MathUtil.abs(other.offsetY)
				* (MathUtil.fromFixed(ex) + (ex < 0 ? -1 : 1)) / (2 * dist);
		this.offsetY += MathUtil.abs(other.offsetX)
				* (MathUtil.fromFixed(ey) + (ey < 0 ? -1 : 1)) / (2 * dist);
		// Facing index after the wrap below: pushed down gives 12, up gives 4, right gives 0 and
		// left gives 8.
		state[1] = 0;
		if (offsetY > 0) {
			state[1] = -4;
		} else if (offsetY < 0) {
			state[1] = 4;
		} else if (offsetX > 0) {
			state[1] /= 2;
		} else if (offsetX < 0) {
			state[1] = (byte) (8 - state[1] / 2);
		}
		if (state[1] < 0) {
			state[1] += 16;
		}
		// The other actor keeps 80% of its push per call: an offset of 100 becomes 80.
		other.offsetX = other.offsetX * 8 / 10;
		other.offsetY = other.offsetY * 8 / 10;
	}

	private boolean tryMoveTo(Actor target, boolean useSecondAnchor) {
		if (Game.paused)
			return false;
		// An actor in state 1 cannot attach to a target that is still moving. stance 2 records
		// that refusal.
		if (state[0] == 1) {
			if (target.speed > 0) {
				carExitState = 2;
				return false;
			}
		}
		carExitState = 0;
		// Attaching to the player places the ghost probe beside playerUnit first. The player is
		// released only if that spot is free.
		if (target == Game.player) {
			if (state[0] == 1) {
				if (Game.partnerUnit == null)
					return true;
				Game.partnerUnit.homeX = playerUnit.posX;
				Game.partnerUnit.homeY = playerUnit.posY;
				Game.partnerUnit.baseHeight = playerUnit.baseHeight;
				Game.partnerUnit.layer = playerUnit.layer;
				Game.partnerUnit.bodyFlags = playerUnit.bodyFlags;
				Frame f = playerUnit.sprite.frame;
				int pointFrame = f.frameIndex(playerUnit.sprite.animation, 0);
				int[] rect;
				if ((rect = f.getPoints(pointFrame)) == null)
					return false;
				short frameRecord = f.sequenceFrames[playerUnit.sprite.animation];
				int frameOffsetX = f.getOffsetX(frameRecord);
				int frameOffsetY = f.getOffsetY(frameRecord);
				// Rect holds two anchor points, (0,1) and (2,3), relative to the frame. Adding the
				// frame size moves them into sprite space.
				rect[0] += frameOffsetX;
				rect[1] += frameOffsetY;
				rect[2] += frameOffsetX;
				rect[3] += frameOffsetY;
				// Mirrored frame: swap the side
				if ((f.flipFlags[frameRecord] & 1) == 1) {
					rect[0] = -rect[0];
					rect[2] = -rect[2];
					useSecondAnchor = !useSecondAnchor;
				}
				if (!useSecondAnchor) {
					Game.partnerUnit.posX = playerUnit.posX + MathUtil.toFixed(rect[0]);
					Game.partnerUnit.posY = playerUnit.posY + MathUtil.toFixed(rect[1]);
				} else {
					Game.partnerUnit.posX = playerUnit.posX + MathUtil.toFixed(rect[2]);
					Game.partnerUnit.posY = playerUnit.posY + MathUtil.toFixed(rect[3]);
				}
				actionMode = 0;
				updateHitPolygon(Game.partnerUnit);
				Game.partnerUnit.layer = Game.player.layer;
				Actor blocker = collideWithActors(Game.partnerUnit, firstActor, true, true);
				// One side counts as blocked if the map rejects it or another actor that is not
				// the player stands there. If both sides are blocked, the actor stays in mode 6
				// and the attach fails.
				if (collideWithWorld(Game.partnerUnit, true)
						|| (blocker != null && blocker != Game.player)) {
					// Try the other side
					if (useSecondAnchor) {
						Game.partnerUnit.posX = playerUnit.posX + MathUtil.toFixed(rect[0]);
						Game.partnerUnit.posY = playerUnit.posY + MathUtil.toFixed(rect[1]);
					} else {
						Game.partnerUnit.posX = playerUnit.posX + MathUtil.toFixed(rect[2]);
						Game.partnerUnit.posY = playerUnit.posY + MathUtil.toFixed(rect[3]);
					}
					updateHitPolygon(Game.partnerUnit);
					blocker = collideWithActors(Game.partnerUnit, firstActor, true, true);
					if (collideWithWorld(Game.partnerUnit, true)
							|| (blocker != null && blocker != Game.player)) {
						actionMode = 6;
						return false;
					}
				}
				actionMode = 6;
				Game.partnerUnit.setState(0);
				Game.player.layer = playerUnit.layer;
				Game.player.sprite.setPosition(
						MathUtil.fromFixed(Game.player.posX) - TileMap.getScrollX(0),
						MathUtil.fromFixed(Game.player.posY) - TileMap.getScrollY(0));
				if (Game.eventIndex >= 0) {
					Actor other = firstActor;
					while (other != null) {
						if (other.state[6] == 2
								&& other.target == playerUnit
								&& (other.flags & 4096) == 4096) {
							other.tryMoveTo(playerUnit, false);
							other.setAction((byte) 3, Game.player);
						}
						other = other.nextActor;
					}
				}
				// Clears bits 21 and 22 (0x600000) of the released unit, then zeroes its motion
				// before the unit is dropped.
				playerUnit.flags &= ~6291456;
				playerUnit.offsetY = playerUnit.offsetX = playerUnit.speed = 0;
				playerUnit.updateVelocity();
				playerUnit = null;
				Game.partnerUnit = null;
				target2 = null;
				Game.cameraFree = true;
				Game.cursorDelay = 500;
				Game.cursorStep = -1;
				Game.snapCamera();
				return true;
			}
		}
		Frame f = target.sprite.frame;
		int pointFrame = f.frameIndex(target.sprite.animation, target.sprite.frameIndex);
		int[] rect;
		if ((rect = f.getPoints(pointFrame)) == null)
			return false;
		short frameRecord = f.sequenceFrames[target.sprite.animation];
		int frameOffsetX = f.getOffsetX(frameRecord);
		int frameOffsetY = f.getOffsetY(frameRecord);
		rect[0] += frameOffsetX;
		rect[1] += frameOffsetY;
		rect[2] += frameOffsetX;
		rect[3] += frameOffsetY;
		if ((f.flipFlags[frameRecord] & 1) == 1) {
			rect[0] = -rect[0];
			rect[2] = -rect[2];
			useSecondAnchor = !useSecondAnchor;
		}
		if (!useSecondAnchor) {
			posX = target.posX + MathUtil.toFixed(rect[0]);
			posY = target.posY + MathUtil.toFixed(rect[1]);
		} else {
			posX = target.posX + MathUtil.toFixed(rect[2]);
			posY = target.posY + MathUtil.toFixed(rect[3]);
		}
		int standLayer;
		int tileFlags = Game.tileFlags(0,
				TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY)));
		// Bits 5 to 7 are masked off to leave the tile height. Bit 6 makes the tile count as the
		// target's own layer.
		standLayer = tileFlags & ~0xe0;
		if ((tileFlags & 64) != 0) {
			standLayer = target.layer;
		}
		// The chosen side is higher than the target, so the other anchor is tried. The attach
		// fails if both are higher.
		if (standLayer > target.layer) {
			if (useSecondAnchor) {
				posX = target.posX + MathUtil.toFixed(rect[0]);
				posY = target.posY + MathUtil.toFixed(rect[1]);
			} else {
				posX = target.posX + MathUtil.toFixed(rect[2]);
				posY = target.posY + MathUtil.toFixed(rect[3]);
			}
			int otherFlags = Game.tileFlags(0,
					TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY)));
			standLayer = otherFlags & ~0xe0;
			if ((otherFlags & 64) != 0) {
				standLayer = target.layer;
			}
			if (standLayer > target.layer) {
				return false;
			}
		}
		sprite.setPosition(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
		layer = target.layer;
		target2 = null;
		speed = stats[7];
		return true;
	}

	private void ejectOccupants() {
		Actor follower = null;
		Actor other = firstActor;
		while (other != null) {
			// Followers that are attached to this actor are reattached and given their stored
			// action. A new actor is spawned only when there are none.
			if (other.state[6] == 2 && other.target == this) {
				other.tryMoveTo(this, false);
				follower = other;
				other.setAction(other.state[7], Game.player);
			}
			other = other.nextActor;
		}
		if (follower == null) {
			Actor actor;
			if ((flags & 32) != 0) {
				actor = Game.spawnActor(posX, posY, true, -1);
				actor.setAction((byte) 9, Game.player);
			} else {
				actor = Game.spawnActor(posX, posY,
						(flags & 32) != 0, true, -1);
				actor.setAction((byte) 7, Game.player);
			}

			actor.aiActive = true;
			Game.occupantsOut++;
			actor.tryMoveTo(this, false);
			actor.speed = 0;
			actor.updateVelocity();
			actor.layer = this.layer;
		}
		state[0] = 2;
		// drivenCount never drops below zero.
		--Game.drivenCount;
		if (Game.drivenCount < 0) {
			Game.drivenCount = 0;
		}
	}

	private void handleEvent(int event, Actor caller) {
		// The low byte is the event type. For type 9 the next byte is the damage amount.
		switch (event & 255) {
		default:
			break;
		case 7:
			if ((flags & 2048) != 0 && Game.eventType != 3) {
				if (Game.eventIndex != -1 && Game.eventType == 9)
					Game.trigger();
				Game.notifyEvent(this, event);
			}
			explodeIntoWreck();
			break;
		case 9:
			if (Game.frozen)
				break;
			damageVehicle(event >> 8 & 255);
			break;
		case 6:
			damageVehicle(MathUtil.fromFixed(728 * event) >> 8 & 255);
			hitFlashTicks = 2;
			if ((Game.eventIndex != -1 && Game.eventType == 13)
					&& !Game.menuOpen && caller == Game.player && this == Game.eventActor) {
				Game.trigger();
			}
			// Only an actor in state 3 with no follower role, no 2048 flag and no script starts an
			// attack when hit.
			if (state[0] == 3 && state[6] == 0
					&& (flags & 2048) == 0 && state[2] == -1) {
				ejectOccupants();
				break;
			}
			if ((flags & 2048) != 0) {
				Game.notifyEvent(this, event);
				break;
			}
			break;
		}
	}

	/**
	 * Approximates the angle of the vector (x, y), scaled to the fixed-point
	 * full circle.
	 */
	private static int computeAngle(int x, int y) {
		// Adding 1 keeps both denominators above zero, even for the vector (0, 0).
		int dist = MathUtil.abs(y) + 1;
		int angle;
		if (x >= 0) {
			angle = 201 - 201 * (x - dist) / (x + dist);
		} else {
			angle = 603 - 201 * (x + dist) / (dist - x);
		}

		// A negative y mirrors the angle. The mask then wraps negative results into the range
		// below toFixed(256), which holds only while toFixed(256) is a power of two.
		if (y < 0) {
			angle = -angle;
		}

		return angle * MathUtil.toFixed(128) / 804 & MathUtil.toFixed(256) - 1;
	}

	/**
	 * Draws a small black marker at each point of the collision table.
	 */
	private static void drawMarkers() {
		// The table stores x,y pairs, so n advances twice per marker. A count of 96 draws 48
		// markers.
		int count = drawAllMarkers ? 96 : markerCoordCount;
		for (int n = 0; n < count; ++n) {
			short x = markerPoints[n];
			short y = markerPoints[++n];
			MathUtil.graphics.setColor(0);
			MathUtil.graphics.fillRect(x - 2 - TileMap.getScrollX(0),
					y - 2 - TileMap.getScrollY(0), 4, 4);
		}
	}

	/**
	 * Collapses variants onto a shared type: 2 and 3 become 1, 5 becomes 4, and everything else is
	 * unchanged. It is used to index Game.weaponAmmo.
	 */
	public static int toBaseType(int weaponType) {
		if (weaponType == 2 || weaponType == 3) {
			weaponType = 1;
		}
		if (weaponType == 5) {
			weaponType = 4;
		}
		return weaponType;
	}

	private void updatePlayerControl() {
		// While loading or saving, the actor is only placed and does not think.
		if (!Game.loading && !Game.saving) {
			// The 1024 flag is set by a damaging fall. Such actors skip input and wait out the
			// stunned frame below.
			if ((flags & 1024) != 1024 && !pushBackActive
					&& (getAnimFrame(this) != 28 || actionMode == 3)) {
				if (getAnimFrame(this) == 5) {
					if (sprite.isFinished()) {
						isAggro = false;
						if (previousActionMode == 2
								|| previousActionMode == 3) {
							previousActionMode = 0;
						}
						setState(previousActionMode);
						findSlopeSegment();
					}
					Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
					Game.updateCamera();
					sprite.setPosition(
							MathUtil.fromFixed(posX) - TileMap.getScrollX(0),
							MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
					return;
				}
				if (actionMode != 5) {
					attachSide = -1;
					directShotAtTarget = false;
					directShotAtFocus = false;
				}
				if (Game.scripted) {
					if (actionMode != 0
							&& actionMode != 6) {
						setState(0);
						setAnimFrame(this, 0, state[1], -1);
					}
					if (state[2] >= 0) {
						// state[16] is the cursor into this actor's script row. Each entry's first
						// value is the opcode and the next is its argument.
						if (state[16] >= 0
								&& state[16] < Game.scripts[state[2]].length) {
							if (Game.scripts[state[2]][state[16]
									+ 0] == 5) {
								// stepTable has 8 shorts per facing, and the first two are the X
								// and Y step.
								offsetX = stepTable[state[1]
										* 4 * 2]
										* (speed / Game.speedDivisor);
								offsetY = stepTable[state[1]
										* 4 * 2 + 1]
										* (speed / Game.speedDivisor);
								setAnimFrame(this, 167, state[1], -1);
							}
							if (Game.scripts[state[2]][state[16]
									+ 0] == 3
									|| Game.scripts[state[2]][state[16]
											+ 0] == 4) {
								setAnimFrame(this, 166, state[1], -1);
							}
							if (Game.scripts[state[2]][state[16]
									+ 0] == 2) {
								// Opcode 2 sets the facing to the argument divided by 4.
								state[1] = (byte) (Game.scripts[state[2]][state[16]
										+ 1] / 4);
								setAnimFrame(this, 0, state[1], -1);
								advanceScript();
							}
						}
						actOnScript();
					} else {
						setAnimFrame(this, 0, state[1], -1);
					}
					sprite.setPosition(
							MathUtil.fromFixed(posX) - TileMap.getScrollX(0),
							MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
					return;
				}
				updatePowerFade();
				if (Game.pendingAction == -1 && !Game.inputLocked
						&& (Game.eventIndex < 0 || Game.eventType != 20 && Game.eventType != 74)) {
					if (actionMode != 6 && Game.player != this) {
						setState(0);
						Game.player = this;
					}
					// A press of key 17 or 19 outside mode 3 and the listed menu items cycles the
					// slot instead of running the mode handler.
					if (!MathUtil.isKeyPressed(17) && !MathUtil.isKeyPressed(19) || actionMode == 3
							|| Game.eventIndex != -1
									&& (Game.eventType == 27 || Game.eventType == 58 || Game.eventType == 37)) {
						if (Game.eventIndex >= 0
								&& (Game.eventType == 41 || Game.eventType == 1)
								&& state[3] >= 3 && state[3] < 8) {
							target2 = pickTarget(this, false);
							if (target2 != null && (state[3] == 3 || state[3] == 5)) {
								focusUnit = pickTarget(this, true);
							}
						}
						state[2] = -1;
						speed = 0;
						if (actionMode == 0) {
							processInput();
							return;
						}
						if (actionMode == 1) {
							updateSlidePastActor();
							return;
						}
						if (actionMode == 2) {
							updateClimbOrDrop();
							return;
						}
						if (actionMode == 3) {
							updateJumpArc();
							return;
						}
						if (actionMode == 4) {
							handleAttackInput();
							return;
						}
						if (actionMode == 5) {
							updateLockedOnMode();
							return;
						}
						if (actionMode == 11) {
							updateVehicleEntry();
							return;
						}
						if (actionMode == 6) {
							return;
						}
						if (actionMode == 7) {
							updateMeleeCombo();
							centerCamera();
							return;
						}
						// Modes 8 and 9 fall through to aiming at the cursor. Mode 9 holds the
						// standing frame.
						if (actionMode != 8 && actionMode != 9) {
							if (actionMode == 10) {
								if (Game.selectionLocked) {
									if (Game.eventIndex != -1 && Game.eventType == 58) {
										Game.updateSelection();
									}
									return;
								}
								Game.updateSelection();
								if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
									if (Game.eventIndex != -1 && Game.eventType == 37) {
										Game.confirmTrigger();
										return;
									}
									Game.slotUses--;
									actOn(4, Game.slotTarget);
									Game.vibrate(250);
								}
								if (Game.eventIndex != -1
										&& (Game.eventType == 27 || Game.eventType == 58 || Game.eventType == 37)) {
									return;
								}
								if (state[3] != 10
										|| Game.weaponAmmo[toBaseType(state[3])] <= 0
										|| MathUtil.isKeyPressed(6)) {
									if ((Game.eventIndex < 0 || Game.forcedSlot == 0
											|| Game.eventType != 41 && Game.eventType != 1 && Game.eventType != 59
											|| state[3] != Game.forcedSlot - 1)
											&& Game.weaponAmmo[toBaseType(state[3])] <= 0) {
										cycleSlot();
									}
									setState(0);
								}
							}
							return;
						}
						updateAimCursor();
						if (!pushBackActive) {
							faceToward(cursor.posX, cursor.posY);
							if (actionMode == 9) {
								setAnimFrame(this, 0, state[1], -1);
							} else {
								pickChaseFrame();
							}
						}
						centerCamera();
						return;
					}
					cycleSlot();
					if (actionMode != 6
							&& actionMode != 5
							&& actionMode != 4) {
						setState(0);
					}
					return;
				}
				centerCamera();
				return;
			}
			if (getAnimFrame(this) == 28
					&& idleTicks >= 500) {
				idleTicks = 0;
				setAnimFrame(this, 0, state[1], -1);
			}
			Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
			Game.updateCamera();
			return;
		}

		Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
	}

    /*
     * Actors are chained from firstActor through nextActor, and loops walk that chain until null.
     */
	public final void setState(int newMode) {
		if(newMode == actionMode) return;
		// chaseAccum is kept only when mode 11 moves on to 11 or 6.
		if((actionMode == 0xb) && ((newMode != 0xb) && (newMode != 0x6)))
			chaseAccum = 0;
		if(Game.isBusy() && (newMode == 0xa)) return;
		sprite.setMirror(0);
		// previousActionMode keeps the mode being left; the cases below read it.
		previousActionMode = actionMode;
		Game.cursorActive = false;
		Game.cameraFree = true;
		Game.cursorDelay = 500;
		Game.cursorStep = 0xffffffff;
		switch(newMode) {
			case 0:
				target = null;
				if((previousActionMode == 4) || (previousActionMode == 5)) {
					Game.cursorOnTarget = false;
					Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
					Game.centerOn(posX, posY);
					Game.snapCamera();
				} else
				if(previousActionMode == 6) {
					// Facing times four gives the 16-step code, and adding 8 turns it around. For
					// example, facing 1 (code 4) gives 12.
					int dirIndex = ((state[1] * 4) + 8) & 0xf;
					if((target2 != null) && (target2.stats[0] > 0)) {
						Game.cameraMode = 8;
						if(!Game.autoAim && !pushBackActive) leadCameraTowardAim(dirIndex);
						target2.flags &= ~0x2004;
					} else {
						Game.cameraMode = 8;
						Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
						Game.cursorReset = 1;
					}
					state[1] &= 3;
					target2 = null;
				}
				if(Game.partnerUnit == this) {
					Game.player = this;
					// A facing stored as a 16-step code is reduced back to one of the four facings
					// 0..3.
					if(state[1] >= 4) state[1] /= 4;
				}
				if((MathUtil.frameCounter & 1) == 0) {}
				animFrame = 0;
				state[1] &= 3;
				animDir = -1;
				break;
			case 7:
				resetMeleeCombo();
				break;
			case 1:
				break;
			case 3:
				Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
				break;
			case 2:
				startMove();
				break;
			case 5:
				// This returns before actionMode changes, yet the sprite frame, previousActionMode and
				// cursor fields above are already reset.
				if(state[3] == 0) return;
				attachKind = -1;
				if(previousActionMode == 4) leadCameraTowardAim(0);
				break;
			case 4:
				Game.cameraMode = 8;
				break;
			case 8:
			case 9:
				placeCursorAhead();
				aimingCursor = false;
				break;
			case 10:
				Game.menuOpen = true;
				Game.openRangeMarker((MathUtil.screenWidth() - 48) / 2, (MathUtil.screenHeight() - 48) / 2, 100, 100,
						Game.weaponStat(state[3], 5), Game.weaponStat(state[3], 4));
				break;
			case 11:
				if((previousActionMode == 4) || (previousActionMode == 5)) {
					Game.cameraMode = 8;
					Game.cursorOnTarget = false;
					Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
				}
				pickVehicleToEnter();
				// Returns before actionMode is assigned and before the range marker or animation
				// updates below.
				return;
			case 6:
				if((target2 = altTarget) != null) {
					if((target2.state[0] == 2) || (target2.state[0] == 3)) {
						actionMode = 6;
						playerUnit = target2;
						Game.partnerUnit = Game.player;
						Game.player = playerUnit;
						hoverActor = playerUnit;
						Game.cameraMode = 1;
						Game.centerOn(playerUnit.posX, playerUnit.posY);
						Game.snapCamera();
						MathUtil.resetInput();
						Game.cameraFree = false;
						Game.targetLocked = true;
						Game.cursorDelay = 500;
						Game.cursorStep = 1;
						Game.applyView(Game.viewIndex);
						if(Game.eventIndex >= 0) {
							Actor listedActor = firstActor;
							// During a script, every actor with state[6] == 3 is pointed at the
							// new target.
							for(; listedActor != null; listedActor = listedActor.nextActor)
								if(listedActor.state[6] == 3) listedActor.setAction((byte)2, target2);
						}
						playerUnit.turnRate = 0;
						playerUnit.momentum = 0;
						// A state[3] of 4 is applied when weaponAmmo[4] is positive and there is
						// no script, the turn count is zero, or this actor already has 4.
						if((Game.weaponAmmo[4] > 0) && ((Game.eventIndex == -1) || (Game.forcedSlot == 0) || (state[3] == 4)))
							playerUnit.state[3] = 4;
						break;
					}
				}
				return;
			default:
				return;
		}
		// Must run before actionMode is overwritten, since it tests the mode being left.
		if((actionMode == 10) && (actionMode != newMode)) Game.closeRangeMarker();
		// Going back to mode 0 from 4 or 5 skips the animation refresh.
		if((newMode != 0) || ((previousActionMode != 4) && (previousActionMode != 5)))
			setAnimFrame(this, animFrame, state[1], animDir);
		actionMode = newMode;
	}
	
	private void updateView() {
		setAnimFrame(this, animFrame, state[1], animDir);
		if(this == Game.player) centerCamera();
	}
	
	private void centerCamera() {
		Game.updateCamera();
		sprite.setPosition(MathUtil.fromFixed(posX) - TileMap.getScrollX(0),
				MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
	}
	
	private void readKeyDirection(int[] dir) {
		if(MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) {
			dir[0] = -1;
			state[1] = 2;
		}
		if(MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) {
			dir[0] = 1;
			state[1] = 0;
		}
		// Later checks override earlier ones: down beats up, and up beats right and left.
		if(MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) {
			dir[1] = -1;
			state[1] = 1;
		}
		if(MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
			dir[1] = 1;
			state[1] = 3;
		}
		if(MathUtil.isKeyDown(7)) {
			dir[0] = -1;
			dir[1] = -1;
			state[1] = 1;
		}
		if(MathUtil.isKeyDown(9)) {
			dir[0] = 1;
			dir[1] = -1;
			state[1] = 1;
		}
		if(MathUtil.isKeyDown(13)) {
			dir[0] = -1;
			dir[1] = 1;
			state[1] = 3;
		}
		if(MathUtil.isKeyDown(15)) {
			dir[0] = 1;
			dir[1] = 1;
			state[1] = 3;
		}
		// When a diagonal key is first held (wasDiagonalInput still false), the facing is flipped to the
		// horizontal side. While it stays held, the vertical facing from the first pass stands.
		// For example, key 7 gives 2 on the first call and 1 after that.
		if(MathUtil.isKeyDown(7)) {
			dir[0] = -1;
			dir[1] = -1;
			if(wasDiagonalInput) {
			} else
				if(state[1] == 1) state[1] = 2;
				else state[1] = 1;
		}
		if(MathUtil.isKeyDown(9)) {
			dir[0] = 1;
			dir[1] = -1;
			if(wasDiagonalInput) {
			} else
				if(state[1] == 1) state[1] = 0;
				else state[1] = 1;
		}
		if(MathUtil.isKeyDown(13)) {
			dir[0] = -1;
			dir[1] = 1;
			if(wasDiagonalInput) {
			} else
				if(state[1] == 3) state[1] = 2;
				else state[1] = 3;
		}
		if(MathUtil.isKeyDown(15)) {
			dir[0] = 1;
			dir[1] = 1;
			if(wasDiagonalInput) {
			} else
				if(state[1] == 3) state[1] = 0;
				else state[1] = 3;
		}
		// Records whether this call saw a diagonal, which the toggles above read on the next call.
		if((dir[0] != 0) && (dir[1] != 0)) wasDiagonalInput = true;
		else wasDiagonalInput = false;
	}
	
	private static void readRawDirection(int[] dir) {
		dir[1] = 0;
		dir[0] = 0;
		// Diagonal keys 7, 9, 13 and 15 are ignored here; right overrides left, and down overrides
		// up.
		if(MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) dir[0] = -1;
		if(MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) dir[0] = 1;
		if(MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) dir[1] = -1;
		if(MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) dir[1] = 1;
	}
	
	private void directionFromFacing(int[] dir) {
		// Sets only the axis of the facing, leaving the other entry unchanged.
		if(state[1] == 2) dir[0] = -1;
		if(state[1] == 0) dir[0] = 1;
		if(state[1] == 1) dir[1] = -1;
		if(state[1] == 3) dir[1] = 1;
	}
	
	private void processInput() {
		moveRetryDepth = 0;
		aimDirectionCode = -1;
		// -25 is ~24 and clears bits 0x08 and 0x10.
		flags &= -25;
		int[] dir = new int[] {0, 0};
		readKeyDirection(dir);
		if(MathUtil.isKeyPressed(6) && !Game.menuOpen) {
			setState(11);
			return;
		}
		if((MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) && (state[3] == 0) &&
				((Game.eventIndex == -1) || ((Game.eventType != 0x1b) && (Game.eventType != 0x3a) &&
						(Game.eventType != 0x25)))) {
			target2 = pickTarget(this, false);
			setState(7);
			updateMeleeCombo();
			return;
		}
		// Acts only when no direction is held.
		if((MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) && (dir[0] == 0) && (dir[1] == 0)) {
			if(state[3] == 0x8) {
				setState(8);
				setAnimFrame(this, 0, state[1], -1);
				return;
			}
			if(state[3] == 0x9) {
				setState(9);
				setAnimFrame(this, 0, state[1], -1);
				return;
			}
			if(state[3] == 0xa) {
				setState(10);
				setAnimFrame(this, 0, state[1], -1);
				return;
			}
			target2 = pickTarget(this, false);
			if((target2 != null) && ((state[3] == 3) || (state[3] == 5)))
				focusUnit = pickTarget(this, true);
			if(target2 != null) target2.widenTargetBrackets();
			if(focusUnit != null) focusUnit.widenTargetBrackets();
			if(state[3] != 0)
				if((target2 != null) || ((Game.eventIndex > 0) && ((Game.eventType == 0x29) || (Game.eventType == 1)))) setState(5);
				else setState(4);
		}
		if((dir[0] == 0) && (dir[1] == 0)) {
			if((animFrame != 0) && (animFrame != 0)) {
				animFrame = 0;
				animDir = -1;
				if((MathUtil.frameCounter & 1) == 0) {
					animFrame = 0;
					animDir = 1;
				}
			}
			if((animFrame == 0) && sprite.isFinished()) {
				animDir = -1;
				animFrame = 0;
			}
			climbHoldCount = -1;
			speed = 0;
		} else {
			animFrame = 167;
			animDir = -1;
			tryMove(dir[0], dir[1]);
			Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
		}
		updateView();
		recordTrail(Game.player);
	}
	
	private void recordTrail(Actor unit) {
		Frame frame = unit.sprite.frame;
		if(unit.sprite.animation == -1) return;
		if(unit.sprite.frameIndex == -1) return;
		int cellId = frame.frameIndex(unit.sprite.animation, unit.sprite.frameIndex);
		int[] footOffset = frame.getPoints(cellId);
		// Trail and marker work happens only when the animation cell changes; expiry below runs on
		// every call.
		if(lastFootprintCell != cellId) {
			if((footOffset != null) && (frame == Game.frames[18]) &&
					((Game.terrainAt(0, MathUtil.fromFixed(unit.posX), MathUtil.fromFixed(unit.posY)) == 2) ||
							(Game.terrainAt(0, MathUtil.fromFixed(unit.posX), MathUtil.fromFixed(unit.posY)) == 3) ||
							Game.alwaysTrail)) {
				if(Game.terrainAt(0, MathUtil.fromFixed(unit.posX), MathUtil.fromFixed(unit.posY)) == 2) {
					// Each entry's time stamp is nudged forward by one before a new entry is
					// written; a zero stamp means the slot is empty and is left alone.
					for(int k = 0; k < 24; k += 4)
						if(footprintTrail[k + 2] != 0L) footprintTrail[k + 2] += 1L;
					// footprintWriteIndex is the write position and always lands on a multiple of four;
					// after the sixth entry it reaches 24 and wraps to 0, so the oldest entry is
					// overwritten.
					footprintTrail[(footprintWriteIndex++)] = MathUtil.fromFixed(unit.posX + MathUtil.toFixed(footOffset[0]));
					footprintTrail[(footprintWriteIndex++)] = MathUtil.fromFixed(unit.posY + MathUtil.toFixed(footOffset[1]));
					footprintTrail[(footprintWriteIndex++)] = System.currentTimeMillis();
					if((unit.state[1] != 1) && (unit.state[1] != 3)) footprintTrail[(footprintWriteIndex++)] = 0L;
					else footprintTrail[(footprintWriteIndex++)] = 4L;
					if(footprintWriteIndex >= 23) footprintWriteIndex = 0;
				}
				if((unit == Game.player) &&
						((Game.terrainAt(0, MathUtil.fromFixed(unit.posX), MathUtil.fromFixed(unit.posY)) == 3) || Game.alwaysTrail)) {
					Game.markerPos[0] = MathUtil.fromFixed(unit.posX + MathUtil.toFixed(footOffset[0]));
					Game.markerPos[1] = MathUtil.fromFixed(unit.posY + MathUtil.toFixed(footOffset[1]));
				}
			}
			lastFootprintCell = cellId;
		}
		// Entries older than 7000 ms are emptied.
		for(int k = 0; k < 24; k += 4)
			if(System.currentTimeMillis() - footprintTrail[k + 2] >= 7000L)
				footprintTrail[k + 2] = 0L;
	}
	
	public static void drawFootprints() {
		Actor unit = firstActor;
		for(; unit != null; unit = unit.nextActor) {
			// Only actors whose state[0] is 1 or 4 are drawn, except those with state[6] of 2,
			// 0x2a or 0x2b.
			if(((unit.state[0] != 4) && (unit.state[0] != 1)) ||
					(unit.state[6] == 0x2b) || (unit.state[6] == 0x2a) ||
					(unit.state[6] == 2))
				continue;
			// Zero in markerPos means no marker, so a marker whose x or y is exactly 0 is never
			// drawn.
			if((unit == Game.player) && (Game.markerPos[0] != 0) && (Game.markerPos[1] != 0) && !Game.isBusy()) {
				Game.frames[0x3d].setPalette(0);
				if(unit.state[1] == 2) Game.marker.setAnimation(10, 1);
				else
					if(unit.state[1] == 0) Game.marker.setAnimation(9, 1);
					else Game.marker.setAnimation(11, 1);
				Game.marker.setPosition(Game.markerPos[0] - TileMap.getScrollX(0), Game.markerPos[1] - TileMap.getScrollY(0));
				Game.marker.draw();
				Game.marker.advance(MathUtil.frameTime);
				// The marker plays once and is then cleared.
				if(Game.marker.isFinished()) {
					Game.markerPos[0] = 0;
					Game.markerPos[1] = 0;
				}
			}
			for(int k = 0; k < 24; k += 4) {
				if(unit.footprintTrail[k + 2] == 0L) continue;
				long elapsed = System.currentTimeMillis() - unit.footprintTrail[k + 2];
				// The frame steps with age: up to 1400 ms gives frame 0 or 4, 1750 gives 1 or 5,
				// 2333 gives 2 or 6, and 3500 gives 3 or 7. Past 3500 ms the last frame stays
				// until recordTrail clears the stamp at 7000 ms.
				if(elapsed <= 1400L) {
					if(unit.footprintTrail[k + 3] >= 4L) unit.footprintTrail[k + 3] = 4L;
					else
						unit.footprintTrail[k + 3] = 0L;
				} else
					if(elapsed <= 1750L) {
						if(unit.footprintTrail[k + 3] >= 4L) unit.footprintTrail[k + 3] = 5L;
						else
							unit.footprintTrail[k + 3] = 1L;
					} else
						if(elapsed <= 2333L) {
							if(unit.footprintTrail[k + 3] >= 4L) unit.footprintTrail[k + 3] = 6L;
							else
								unit.footprintTrail[k + 3] = 2L;
						} else
							if(elapsed <= 3500L) {
								if(unit.footprintTrail[k + 3] >= 4L) unit.footprintTrail[k + 3] = 7L;
								else
									unit.footprintTrail[k + 3] = 3L;
							}
				if((unit.footprintTrail[k + 1] - TileMap.getScrollY(0)) <= 0L) continue;
				if((unit.footprintTrail[k + 1] - TileMap.getScrollY(0)) >= Game.viewHeight) continue;
				if((unit.footprintTrail[k] - TileMap.getScrollX(0)) <= 0L) continue;
				if((unit.footprintTrail[k] - TileMap.getScrollX(0)) >= Game.viewWidth) continue;
				if((Game.tileFlags(0, TileMap.tileAt(0, (int) unit.footprintTrail[k],
						(int) unit.footprintTrail[k + 1])) & 0x40) != 0) continue;
				Game.frames[0x46].drawFrame(MathUtil.graphics,
						(int) unit.footprintTrail[k + 3],
						(int) unit.footprintTrail[k] - TileMap.getScrollX(0),
						(int) unit.footprintTrail[k + 1] - TileMap.getScrollY(0), 0);
			}
		}
	}
	
	private void handleAttackInput() {
		// A state[3] of 0 or 8 and above leaves this mode at once.
		if((state[3] == 0) || (state[3] >= 8)) {
			setState(0);
			return;
		}
		if(MathUtil.isKeyReleased(11) || MathUtil.isKeyReleased(5)) flags &= -25;
		if(MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) {
			target2 = pickTarget(this, false);
			if(target2 != null) target2.widenTargetBrackets();
			if((target2 != null) && ((state[3] == 3) || (state[3] == 5))) {
				focusUnit = pickTarget(this, true);
				if(focusUnit != null) focusUnit.widenTargetBrackets();
			}
			if((target2 != null) && (target2.state[0] != 6) && (target2.stats[0] > 0))
				setState(5);
		}
		if(MathUtil.isKeyPressed(6)) {
			target2 = null;
			setState(11);
			return;
		}
		if(MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) ||
				MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14))
			setState(0);
		if(!MathUtil.isKeyDown(11) && !MathUtil.isKeyDown(5)) {
			if(aimPoseTicks > 0) {
				// reloading is forced on only for this pickFrame call, then restored.
				boolean savedFlag = Game.reloading;
				Game.reloading = true;
				pickFrame();
				Game.reloading = savedFlag;
				setAnimFrame(this, animFrame, state[1], animDir);
				aimPoseTicks--;
			} else {
				animDir = -1;
				setAnimFrame(this, 0, state[1], animDir);
			}
			Game.dragY = 0;
			Game.dragX = 0;
			if(aimDirectionCode != -1) {
				leadCameraTowardAim(aimDirectionCode);
				centerCamera();
			}
			return;
		}
		// Holding the key keeps this at 30, so after release the aim pose plays on for up to 30
		// more calls.
		aimPoseTicks = 30;
		if(aimDirectionCode != -1) {
			pickFrame();
			updateWeaponFire();
			animFrame = 35;
			int angle = state[1] * 4;
			if(state[1] >= 4) angle = state[1];
			// angle is the facing as a 16-step code: state[1]*4, or the raw value once it is 4 or
			// more. An equal aim keeps frame 35. An aim 1..2 steps above gives 67, and any other
			// gap gives 0x33. For example, facing 0 with aimDirectionCode 2 gives 67, and with
			// aimDirectionCode 4 gives 0x33.
			if((aimDirectionCode - angle) > 2) animFrame = 0x33;
			else
				if(aimDirectionCode > angle) animFrame = 67;
				else
					if(aimDirectionCode != angle) animFrame = 0x33;
			// Each state[3] value shifts the frame by two. For example, state[3] = 3 adds 4.
			animFrame += (state[3] - 1) * 2;
			if((this == Game.player) &&
					(Game.reloading || (idleTicks < (Game.weaponStat(state[3], 4) / 2)) &&
							(state[3] != 4) && (state[3] != 5) && (state[3] != 3) || (actionMode == 8)))
				animFrame--;
			setAnimFrame(this, animFrame, state[1], animDir);
			leadCameraTowardAim(aimDirectionCode);
		} else {
			pickFrame();
			updateWeaponFire();
			int angle = state[1];
			if(state[1] < 4) angle *= 4;
			leadCameraTowardAim(angle);
		}
		centerCamera();
	}
	
	private void leadCameraTowardAim(int directionCode) {
		int cameraX = MathUtil.fromFixed(posX);
		int cameraY = MathUtil.fromFixed(posY);
		int dirX = 0;
		int dirY = 0;
		int leadDistanceX = MathUtil.screenWidth() / 3;
		int leadDistanceY = MathUtil.screenHeight() / 4;
		Game.cursorOnTarget = false;
		if(target2 == null) {
			// Codes are even values 0..14, in steps of 45 degrees counterclockwise from right. An
			// odd code acts like the even code below it, and a code of 16 or more leaves the
			// cursor on the actor.
			switch (directionCode / 2) {
				case 0:
					cameraX += leadDistanceX;
					dirX = 1;
					break;
				case 1:
					cameraX += leadDistanceX;
					cameraY -= leadDistanceY;
					dirX = 1;
					dirY = -1;
					break;
				case 2:
					cameraY -= leadDistanceY;
					dirY = -1;
					break;
				case 3:
					cameraX -= leadDistanceX;
					cameraY -= leadDistanceY;
					dirX = -1;
					dirY = -1;
					break;
				case 4:
					cameraX -= leadDistanceX;
					dirX = -1;
					break;
				case 5:
					cameraX -= leadDistanceX;
					cameraY += leadDistanceY;
					dirX = -1;
					dirY = 1;
					break;
				case 6:
					cameraY += leadDistanceY;
					dirY = 1;
					break;
				case 7:
					cameraX += leadDistanceX;
					cameraY += leadDistanceY;
					dirX = 1;
					dirY = 1;
					break;
			}
		} else {
			int deltaX = target2.posX - posX;
			int deltaY = target2.posY - posY;
			// For an off-screen target, the cursor rests on the actor and cursorOnTarget is set
			// instead.
			if(!Game.isOnScreen(target2)) {
				Game.cursorOnTarget = true;
				Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
				return;
			}
			int pad = 0;
			int targetDirection = getDirectionTo(target2.posX, target2.posY);
			// The offset is the pixel distance scaled by 2*leadDistanceX/width and capped at a third of
			// the screen. For example, on a 240-wide screen leadDistanceX is 80, so dx = 60 gives 40, and
			// dx = 150 gives 100, which is capped to 80.
			int offX = MathUtil.screenWidth() / 3 <
					MathUtil.abs(2 * MathUtil.fromFixed(deltaX) * leadDistanceX / MathUtil.screenWidth()) ?
					MathUtil.screenWidth() / 3 : MathUtil.abs(2 * MathUtil.fromFixed(deltaX) * leadDistanceX /
							MathUtil.screenWidth());
			int offY = MathUtil.screenHeight() / 4 <
					MathUtil.abs(2 * MathUtil.fromFixed(deltaY) * leadDistanceY / MathUtil.screenHeight()) ?
					MathUtil.screenHeight() / 4 : MathUtil.abs(2 * MathUtil.fromFixed(deltaY) * leadDistanceY /
							MathUtil.screenHeight());
			// getDirectionTo gives a direction code, not a distance. Values 3..6 are treated as
			// up, 7..10 as left, 11..14 as down, and anything else as right.
			int band;
			if((targetDirection <= 6) && (targetDirection > 2)) band = 1;
			else
				if((targetDirection <= 10) && (targetDirection > 6)) band = 2;
				else
					if((targetDirection <= 14) && (targetDirection > 10)) band = 3;
					else band = 0;
			switch (band) {
				case 0:
					// Inside a band, the move is straight if the minor axis is under a quarter of
					// the major one; otherwise it is diagonal by sign. The ratio holds in fixed
					// point because both deltas share the same scale.
					if(MathUtil.abs(deltaY) < MathUtil.abs(deltaX >> 2)) {
						cameraX += offX;
						dirX = 1;
						aimDirectionCode = 0;
					} else
						if(deltaY < 0) {
							cameraX += offX;
							cameraY -= offY;
							dirX = 1;
							dirY = -1;
							aimDirectionCode = 2;
						} else {
							cameraX += offX;
							cameraY += offY;
							dirX = 1;
							dirY = 1;
							aimDirectionCode = 14;
						}
					break;
				case 1:
					if(MathUtil.abs(deltaX) < MathUtil.abs(deltaY >> 2)) {
						cameraY -= offY;
						dirY = -1;
						aimDirectionCode = 4;
					} else
						if(deltaX > 0) {
							cameraX += offX;
							cameraY -= offY;
							dirX = 1;
							dirY = -1;
							aimDirectionCode = 2;
						} else {
							cameraX -= offX;
							cameraY -= offY;
							dirX = -1;
							dirY = -1;
							aimDirectionCode = 6;
						}
					break;
				case 2:
					if(MathUtil.abs(deltaY) < MathUtil.abs(deltaX >> 2)) {
						cameraX -= offX;
						dirX = -1;
						aimDirectionCode = 8;
					} else
						if(deltaY < 0) {
							cameraX -= offX;
							cameraY -= offY;
							dirX = -1;
							dirY = -1;
							aimDirectionCode = 6;
						} else {
							cameraX -= offX;
							cameraY += offY;
							dirX = -1;
							dirY = 1;
							aimDirectionCode = 10;
						}
					break;
				case 3:
					if(MathUtil.abs(deltaX) < MathUtil.abs(deltaY >> 2)) {
						cameraY += offY;
						dirY = 1;
						aimDirectionCode = 12;
					} else
						if(deltaX > 0) {
							cameraX += offX;
							cameraY += offY;
							dirX = 1;
							dirY = 1;
							aimDirectionCode = 14;
						} else {
							cameraX -= offX;
							cameraY += offY;
							dirX = -1;
							dirY = 1;
							aimDirectionCode = 10;
						}
					break;
			}
		}
		Game.scrollTo(cameraX, cameraY, dirX, dirY);
		Game.snapCamera();
	}
	

    /**
     * Chase variant of pickFrame. It uses the same quarter-ratio test on facing state[1], giving
     * 83 when ahead and 91 or 99 for either side. It then adds 2 for state[3] 4 or 5, 4 for 6, and
     * 6 for 7. The frame stays 35 when there is no target.
     */
    private void pickChaseFrame() {
        this.animFrame = 35;
        if (this.target2 != null) {
            final int dx = this.target2.posX - this.posX;
            final int dy = this.target2.posY - this.posY;
            switch (this.state[1]) {
                case 0: {
                    if (MathUtil.abs(dy) < MathUtil.abs(dx >> 2)) {
                        this.animFrame = 83;
                        break;
                    }
                    if (dy > 0) {
                        this.animFrame = 91;
                        break;
                    }
                    this.animFrame = 99;
                    break;
                }
                case 1: {
                    if (MathUtil.abs(dx) < MathUtil.abs(dy >> 2)) {
                        this.animFrame = 83;
                        break;
                    }
                    if (dx > 0) {
                        this.animFrame = 91;
                        break;
                    }
                    this.animFrame = 99;
                    break;
                }
                case 2: {
                    if (MathUtil.abs(dy) < MathUtil.abs(dx >> 2)) {
                        this.animFrame = 83;
                        break;
                    }
                    if (dy > 0) {
                        this.animFrame = 99;
                        break;
                    }
                    this.animFrame = 91;
                    break;
                }
                case 3: {
                    if (MathUtil.abs(dx) < MathUtil.abs(dy >> 2)) {
                        this.animFrame = 83;
                        break;
                    }
                    if (dx > 0) {
                        this.animFrame = 99;
                        break;
                    }
                    this.animFrame = 91;
                    break;
                }
            }
        }
        if (this.state[3] == 4 || this.state[3] == 5) {
            this.animFrame += 2;
        } else if (this.state[3] == 6) {
            this.animFrame += 4;
        } else if (this.state[3] == 7) {
            this.animFrame += 6;
        }
    }

    private void pickFrame() {
        if (this.state[0] == 4 && this.state[14] != 0) {
            this.pickChaseFrame();
            return;
        }
        this.animFrame = 35;
        this.animDir = 1;
        if (this.target2 != null) {
            final int dx = this.target2.posX - this.posX;
            final int dy = this.target2.posY - this.posY;
            if (this.attachKind == -1) {
                this.faceUnit(this.target2);
            }
            switch (this.state[1]) {
                case 0: {
                    // The target counts as straight ahead when |dy| is under a quarter of |dx|.
                    // Example: dx = 40 and dy = 8 give 8 < 10, so frame 35. Facings 1 and 3 swap
                    // the roles of dx and dy, and facings 2 and 3 swap which side gets 51 and
                    // which gets 67.
                    if (MathUtil.abs(dy) < MathUtil.abs(dx >> 2)) {
                        this.animFrame = 35;
                        break;
                    }
                    if (dy > 0) {
                        this.animFrame = 51;
                        break;
                    }
                    this.animFrame = 67;
                    break;
                }
                case 1: {
                    if (MathUtil.abs(dx) < MathUtil.abs(dy >> 2)) {
                        this.animFrame = 35;
                        break;
                    }
                    if (dx > 0) {
                        this.animFrame = 51;
                        break;
                    }
                    this.animFrame = 67;
                    break;
                }
                case 2: {
                    if (MathUtil.abs(dy) < MathUtil.abs(dx >> 2)) {
                        this.animFrame = 35;
                        break;
                    }
                    if (dy > 0) {
                        this.animFrame = 67;
                        break;
                    }
                    this.animFrame = 51;
                    break;
                }
                case 3: {
                    if (MathUtil.abs(dx) < MathUtil.abs(dy >> 2)) {
                        this.animFrame = 35;
                        break;
                    }
                    if (dx > 0) {
                        this.animFrame = 67;
                        break;
                    }
                    this.animFrame = 51;
                    break;
                }
            }
        }
        if (this.state[3] < 9) {
            // Each state[3] step shifts the frame by two, so the base and variant pairs never
            // overlap. Example: state[3] = 3 and frame 51 give 55. A state[3] of 0 lowers the
            // frame by 2, and 9 or above leaves it unshifted.
            this.animFrame += (this.state[3] - 1) * 2;
        }
        // The player drops one frame to the lowered variant in three cases: while power is active,
        // during the first half of the idle window from stat 4 (except types 3, 4 and 5), or in
        // action mode 8.
        if (this == Game.player && (Game.reloading || (this.idleTicks < Game.weaponStat(this.state[3], 4) / 2 && this.state[3] != 4 && this.state[3] != 5 && this.state[3] != 3) || actionMode == 8)) {
            --this.animFrame;
        }
    }

    private void updatePowerFade() {
        // Acts only while power is active. With no uses left in the upper half, power ends at once
        // and idleTicks is reset.
        if (Game.reloading) {
            // upper 16 bits hold a count, lower 16 bits the current level
            if ((Game.weaponAmmo[toBaseType(this.state[3])] & ~0xFFFF) != 0x0) {
                Game.weaponAmmo[toBaseType(this.state[3])] &= ~0xFFFF;
                if (this.idleTicks <= Game.weaponStat(this.state[3], 5)) {
                    // The level ramps linearly with idleTicks, and the early return keeps power
                    // active. Example: stat 7 = 100, stat 5 = 50 and idleTicks = 25 give level 50.
                    Game.weaponAmmo[toBaseType(this.state[3])] |= Game.weaponStat(this.state[3], 7) * this.idleTicks / Game.weaponStat(this.state[3], 5);
                    return;
                }
                // Subtraction binds tighter than the shift, so this is ((gauge >> 16) - 1) << 16.
                // It spends one use and clears the level bits before the full level is OR-ed back
                // in. Example: 0x00030000 becomes 0x00020000.
                Game.weaponAmmo[toBaseType(this.state[3])] = (Game.weaponAmmo[toBaseType(this.state[3])] >> 16) - 1 << 16;
                Game.weaponAmmo[toBaseType(this.state[3])] |= Game.weaponStat(this.state[3], 7);
            }
            // Reached when the ramp is over or no uses remained. Both cases end power and restart
            // the idle count.
            Game.reloading = false;
            this.idleTicks = 0;
        }
    }

    /**
     * Timers restart only when the pick changes. focusUnit is static, so all actors share it, and
     * it is picked only for state[3] 3 or 5.
     */
    private void refreshTargets() {
        final Actor oldTarget = this.target2;
        this.target2 = pickTarget(this, false);
        if (oldTarget != this.target2) {
            this.aggroTimer = 0;
            if (this.target2 != null) {
                this.target2.widenTargetBrackets();
            }
        }
        if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
            final Actor oldFocus = Actor.focusUnit;
            Actor.focusUnit = pickTarget(this, true);
            if (oldFocus != Actor.focusUnit) {
                this.focusAimTime = 0;
                if (Actor.focusUnit != null) {
                    Actor.focusUnit.widenTargetBrackets();
                }
            }
        }
    }

    /**
     * Per-tick player control. attachKind -1 means free movement; any other value lets actionState
     * choose the attached behaviour. The method ends with the range check that drops the target.
     */
    private void updateLockedOnMode() {
        if (this.state[3] == 0 || this.state[3] >= 8) {
            this.setState(0);
            return;
        }
        this.moveRetryDepth = 0;
        Game.playerIdle = false;
        final int[] delta = { 0, 0 };
        // Key 6 drops the target and switches to state 11 before any other input is read.
        if (MathUtil.isKeyPressed(6)) {
            this.target2 = null;
            this.setState(11);
            return;
        }
        // Frame 18 is a turnaround that waits for the sprite to finish. It then steps 16 px back
        // along moveDirX, drops 16 px if moveDirY is positive, and restores the saved layer.
        if (this.animFrame == 18) {
            if (this.sprite.isFinished()) {
                // Adding 2 modulo 4 turns the facing around: 0 and 2 swap, and 1 and 3 swap.
                this.state[1] = (byte) (this.state[1] + 2 & 3);
                this.posX -= MathUtil.toFixed(this.moveDirX * 16);
                if (this.moveDirY > 0) {
                    this.posY += MathUtil.toFixed(16);
                }
                this.layer = this.baseElevation;
                this.baseElevation = -1;
                this.updateView();
                this.setState(2);
                this.actionState = 13;
            }
            return;
        }
        if (MathUtil.isKeyReleased(11) || MathUtil.isKeyReleased(5)) {
            // Clears flag bits 3 and 4 (0x18) when either key is released.
            this.flags &= 0xFFFFFFE7;
        }
        if (this.attachKind == -1) {
            this.recordTrail(Game.player);
            this.pickFrame();
            this.animDir = 1;
            if ((MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) && !Game.reloading) {
                // Starts a 30-tick window, counted down below after release. During it the aiming
                // frame is kept instead of frame 0.
                Actor.aimPoseTicks = 30;
                ++this.aggroTimer;
                ++this.focusAimTime;
                this.refreshTargets();
                if (this.target2 == null || this.target2.stats[0] <= 0) {
                    this.setState(4);
                    return;
                }
                this.updateWeaponFire();
                this.leadCameraTowardAim(this.getDirectionTo(this.target2.posX, this.target2.posY));
                this.centerCamera();
            }
            else {
                this.readKeyDirection(delta);
                if (delta[0] == 0 && delta[1] == 0) {
                    Game.playerIdle = true;
                    if (Actor.wasMoving) {
                        this.target2 = pickTarget(this, false);
                        this.aggroTimer = 0;
                        if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                            Actor.focusUnit = pickTarget(this, true);
                            this.focusAimTime = 0;
                        }
                        Game.cameraDelay = 8;
                    }
                    if (Actor.aimPoseTicks > 0) {
                        // Power is forced on only for this frame choice, so pickFrame returns the
                        // lowered variant. The flag is restored so no game logic sees the change.
                        final boolean saved = Game.reloading;
                        Game.reloading = true;
                        this.pickFrame();
                        this.animDir = -1;
                        Game.reloading = saved;
                        --Actor.aimPoseTicks;
                    }
                    else {
                        this.animFrame = 0;
                    }
                    // -1 marks the timers as stopped. The held-key branches restart them at 0.
                    this.aggroTimer = -1;
                    this.focusAimTime = -1;
                    Actor.aimDirectionCode = -1;
                    Actor.wasMoving = false;
                    this.climbHoldCount = -1;
                }
                else {
                    Actor.aimPoseTicks = -1;
                    this.animFrame = 167;
                    this.animDir = -1;
                    this.tryMove(delta[0], delta[1]);
                    // The move may have put the actor into an attached state by setting
                    // attachKind. Camera follow is skipped for that tick.
                    if (this.attachKind != -1) {
                        this.updateView();
                        return;
                    }
                    Game.scrollTo(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), delta[0], delta[1]);
                    if (!Actor.wasMoving) {
                        Actor.wasMoving = true;
                    }
                }
                if (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) {
                    if (this.target2 == null) {
                        this.target2 = pickTarget(this, false);
                        this.aggroTimer = 0;
                        if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                            Actor.focusUnit = pickTarget(this, true);
                            this.focusAimTime = 0;
                        }
                    }
                    else if (Actor.focusUnit == null && (this.state[3] == 3 || this.state[3] == 5)) {
                        Actor.focusUnit = pickTarget(this, true);
                        this.focusAimTime = 0;
                    }
                    if (this.target2 != null) {
                        this.updateWeaponFire();
                        this.leadCameraTowardAim(this.getDirectionTo(this.target2.posX, this.target2.posY));
                    }
                }
                else {
                    this.updateView();
                }
            }
        }
        else {
            switch (this.actionState) {
                case 14: {
                    this.applyVelocity();
                    break;
                }
                case 13: {
                    this.updateSprite2();
                    break;
                }
                case 12: {
                    // Frames 19 and 20 hold the release until the animation changes.
                    if (this.animFrame != 19 && this.animFrame != 20 && this.sprite.isFinished()) {
                        if (this.attachSide == 1) {
                            this.layer = this.baseElevation;
                        }
                        this.actionState = 0;
                        this.attachKind = -1;
                        Game.cameraDelay = 8;
                        this.animFrame = 0;
                        this.state[1] = (byte) (this.state[1] + 2 & 3);
                    }
                    this.updateView();
                    break;
                }
                case 0: {
                    this.refreshTargets();
                    if (this.target2 != null) {
                        boolean stop = false;
                        // The actor must stay on the facing side of both the target and the focus
                        // unit. attachSide 1 needs a smaller posY, 0 a larger posX, 3 a larger posY
                        // and 2 a smaller posX. Otherwise it lets go.
                        switch (this.attachSide) {
                            case 1: {
                                if (this.posY < this.target2.posY && (Actor.focusUnit == null || this.posY < Actor.focusUnit.posY)) {
                                    break;
                                }
                                stop = true;
                                break;
                            }
                            case 0: {
                                if (this.posX > this.target2.posX && (Actor.focusUnit == null || this.posX > Actor.focusUnit.posX)) {
                                    break;
                                }
                                stop = true;
                                break;
                            }
                            case 3: {
                                if (this.posY > this.target2.posY && (Actor.focusUnit == null || this.posY > Actor.focusUnit.posY)) {
                                    break;
                                }
                                stop = true;
                                break;
                            }
                            case 2: {
                                if (this.posX < this.target2.posX && (Actor.focusUnit == null || this.posX < Actor.focusUnit.posX)) {
                                    break;
                                }
                                stop = true;
                                break;
                            }
                        }
                        if (stop) {
                            this.aggroTimer = -1;
                            this.focusAimTime = -1;
                            this.attachKind = -1;
                            Game.cameraDelay = 8;
                            // Moves 8 px back against the direction of the horizontal attaching
                            // step.
                            if (this.attachSide == 2) {
                                this.posX -= MathUtil.toFixed(16) / 2;
                            }
                            if (this.attachSide == 0) {
                                this.posX += MathUtil.toFixed(16) / 2;
                            }
                            return;
                        }
                    }
                    readRawDirection(delta);
                    if (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) {
                        if (this.target2 == null) {
                            this.target2 = pickTarget(this, false);
                            this.aggroTimer = 0;
                            if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                                Actor.focusUnit = pickTarget(this, true);
                                this.focusAimTime = 0;
                            }
                            this.aggroTimer = 0;
                            this.focusAimTime = 0;
                            this.attachKind = -1;
                            if (this.attachSide == 2) {
                                this.posX -= MathUtil.toFixed(16) / 2;
                            }
                            if (this.attachSide == 0) {
                                this.posX += MathUtil.toFixed(16) / 2;
                            }
                            return;
                        }
                        if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
                            this.aggroTimer = 0;
                            this.focusAimTime = 0;
                        }
                        // Attached with a kind other than 0 and outside eat mode, the actor is
                        // pointed one unit toward the target: on x when axis is 0, on y otherwise.
                        if (this.attachKind != 0 && !Actor.atWallEnd) {
                            delta[0] = 0;
                            delta[1] = 0;
                            // delta was zeroed just above, so handleBlock is given the actor's own
                            // tile and a zero direction.
                            this.handleBlock(TileMap.tileAt(0, MathUtil.fromFixed(this.posX) + delta[0] * 8, MathUtil.fromFixed(this.posY) + delta[1] * 8), delta[0], delta[1]);
                            if (!Actor.atWallEnd) {
                                if (this.axis == 0) {
                                    delta[0] = (this.target2.posX - this.posX < 0) ? -1 : 1;
                                }
                                else {
                                    delta[1] = (this.target2.posY - this.posY < 0) ? -1 : 1;
                                }
                            }
                            this.aggroTimer = -1;
                            this.focusAimTime = -1;
                        }
                        else {
                            ++this.aggroTimer;
                            ++this.focusAimTime;
                            // These values are the frames pickFrame produces when facing a target:
                            // 35, 51, 67 and their one-lower variants, shifted by (state[3] - 1) *
                            // 2. Retargeting therefore only happens while already in an aiming
                            // frame. Frame 17 passes this test but is excluded just below.
                            if (this.animFrame == 34 + (this.state[3] - 1) * 2 || this.animFrame == 35 + (this.state[3] - 1) * 2 || this.animFrame == 66 + (this.state[3] - 1) * 2 || this.animFrame == 67 + (this.state[3] - 1) * 2 || this.animFrame == 50 + (this.state[3] - 1) * 2 || this.animFrame == 51 + (this.state[3] - 1) * 2 || this.animFrame == 17) {
                                if (this.animFrame != 17) {
                                    if (this.target2 == null) {
                                        this.target2 = pickTarget(this, false);
                                        this.aggroTimer = 0;
                                        if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                                            Actor.focusUnit = pickTarget(this, true);
                                            this.focusAimTime = 0;
                                        }
                                    }
                                    else if (Actor.focusUnit == null && (this.state[3] == 3 || this.state[3] == 5)) {
                                        Actor.focusUnit = pickTarget(this, true);
                                        this.focusAimTime = 0;
                                    }
                                    if (this.target2 != null) {
                                        this.pickFrame();
                                        this.animDir = 1;
                                        this.updateWeaponFire();
                                        this.leadCameraTowardAim(this.getDirectionTo(this.target2.posX, this.target2.posY));
                                        this.centerCamera();
                                        return;
                                    }
                                }
                            }
                            this.updateView();
                            return;
                        }
                    }
                    else if (this.attachKind != 0 && Actor.atWallEnd && this.aggroTimer > 0) {
                        this.animDir = 1;
                        if (!this.sprite.isFinished()) {
                            this.updateView();
                            return;
                        }
                        this.aggroTimer = -1;
                        this.focusAimTime = -1;
                        Game.cameraDelay = 8;
                    }
                    // -1 means no attached side; otherwise the facing follows that side.
                    if (this.attachSide != -1) {
                        this.state[1] = (byte)this.attachSide;
                    }
                    if (delta[0] != 0 || delta[1] != 0) {
                        this.moveAlongCover(delta);
                        Actor.wasMoving = true;
                    }
                    else {
                        if (Actor.wasMoving) {
                            this.target2 = pickTarget(this, false);
                            this.aggroTimer = 0;
                            if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
                                Actor.focusUnit = pickTarget(this, true);
                                this.focusAimTime = 0;
                            }
                        }
                        Actor.wasMoving = false;
                        Actor.sameDirectionHoldTime = 0;
                        if (this.attachSide != -1) {
                            this.state[1] = (byte)this.attachSide;
                        }
                        // Steps transitional frames toward a rest frame one tick at a time: 14 to
                        // 13 to 12, 11 to 9, and 10 to 8. Any other frame jumps straight to 12 or
                        // 8, depending on attachKind.
                        if (this.animFrame == 13 || this.animFrame == 14) {
                            --this.animFrame;
                        }
                        else if (this.animFrame == 10 || this.animFrame == 11) {
                            this.animFrame -= 2;
                        }
                        else if (this.animFrame != 12 && this.animFrame != 8 && this.animFrame != 9) {
                            this.animFrame = (this.attachKind == 0) ? 12 : 8;
                        }
                    }
                    if (this.target2 != null) {
                        this.leadCameraTowardAim(this.getDirectionTo(this.target2.posX, this.target2.posY));
                    }
                    else {
                        this.leadCameraTowardAim(Actor.aimDirectionCode);
                    }
                    this.updateView();
                    break;
                }
            }
            // With neither a target nor a focus unit left, the actor detaches the same way as a
            // stop above.
            if (this.target2 == null && Actor.focusUnit == null) {
                this.aggroTimer = -1;
                this.focusAimTime = -1;
                this.attachKind = -1;
                Game.cameraDelay = 8;
                if (this.attachSide == 2) {
                    this.posX -= MathUtil.toFixed(16) / 2;
                }
                if (this.attachSide == 0) {
                    this.posX += MathUtil.toFixed(16) / 2;
                }
                return;
            }
            if (this.target2 != null) {
                this.leadCameraTowardAim(this.getDirectionTo(this.target2.posX, this.target2.posY));
            }
            else {
                Game.scrollTo(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), delta[0], delta[1]);
            }
            this.centerCamera();
        }
        // While event type 41 or 1 is running, the range check and the target drop are skipped.
        if (Game.eventIndex >= 0 && (Game.eventType == 41 || Game.eventType == 1)) {
            return;
        }
        if (this.target2 == null) {
            this.setState(4);
            this.target2 = null;
            this.targetDistance = 0;
            return;
        }
        // targetDistance is stored on every pass. The limit is converted to fixed point before the
        // comparison.
        if ((this.targetDistance = this.approxDistanceToUnit(this.target2)) > MathUtil.toFixed(MathUtil.screenHeight())) {
            Game.cameraDelay = 8;
            Game.scrollTo(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), delta[0], delta[1]);
            this.centerCamera();
            this.setState(4);
            this.target2 = null;
        }
        else {
            Game.outOfRangeTimer = 0;
        }
    }

    private void updateJumpArc() {
        this.stepMove();
        Game.updateCamera();
    }

    private void updateClimbOrDrop() {
        this.updateSprite2();
        Game.updateCamera();
    }

    private void updateSlidePastActor() {
        this.slideToTarget();
        this.animFrame = 1;
        this.animDir = -1;
        this.updateView();
    }

    /**
     * Decides whether a one-tile step from tile index pos may attach to a taller tile. It returns
     * true only after snapToTile has already moved the actor. Diagonal steps, a missing target and
     * steps away from the target are all refused.
     */
    private boolean tryTakeCover(final int tileIndex, final int dx, final int dy) {
        if (dx != 0 && dy != 0) {
            return false;
        }
        if (this.target2 == null) {
            return false;
        }
        final int targetSignX = (this.target2.posX - this.posX < 0) ? -1 : 1;
        final int targetSignY = (this.target2.posY - this.posY < 0) ? -1 : 1;
        if (targetSignX == -dx || targetSignY == -dy) {
            return false;
        }
        // Within 10 px of the target on one axis, further steps toward it along that axis are
        // refused.
        if (MathUtil.abs(MathUtil.fromFixed(this.target2.posY - this.posY)) < 10 && targetSignY == dy) {
            return false;
        }
        if (MathUtil.abs(MathUtil.fromFixed(this.target2.posX - this.posX)) < 10 && targetSignX == dx) {
            return false;
        }
        int coverTile;
        if (dx != 0 && dy == 0) {
            coverTile = tileIndex + dx;
            // Masking out bits 5 to 7 leaves the elevation. A side step must start on the actor's
            // own layer.
            if ((Game.tileFlags(0, tileIndex) & ~0xE0) != this.layer) {
                return false;
            }
        }
        else if (dy < 0) {
            // Upward steps look three rows above. Downward steps look two rows above when the row
            // above carries flag 0x40, and otherwise use the start tile.
            coverTile = tileIndex - TileMap.getColumns() * 3;
        }
        else if ((Game.tileFlags(0, tileIndex - TileMap.getColumns()) & 0x40) != 0x0) {
            coverTile = tileIndex - TileMap.getColumns() * 2;
        }
        else {
            coverTile = tileIndex;
        }
        if (coverTile >= 0) {
            int coverTileFlags = Game.tileFlags(0, coverTile);
            int coverHeight = coverTileFlags & ~0xE0;
            // The target tile must stand at least two above the actor's layer, and the step is
            // allowed only while no cooldown is running.
            if (coverHeight - 2 >= this.layer && this.moveRetryDepth == 0) {
                this.snapToTile(tileIndex, dx, dy, coverHeight, coverTile, coverTileFlags);
                // Flag 0x40 on the tile cancels a side attach. False is returned even though the
                // actor has already been snapped.
                if ((coverTileFlags & 0x40) == 0x40 && (this.attachSide == 2 || this.attachSide == 0)) {
                    this.attachSide = -1;
                    this.attachKind = -1;
                    return false;
                }
                return true;
            }
            else if (dy != 0) {
                int fallbackCoverTile;
                if (dy < 0) {
                    fallbackCoverTile = tileIndex - TileMap.getColumns() * 2;
                }
                else if ((Game.tileFlags(0, tileIndex - TileMap.getColumns()) & 0x40) != 0x0) {
                    fallbackCoverTile = tileIndex - TileMap.getColumns();
                }
                else {
                    fallbackCoverTile = tileIndex;
                }
                coverTileFlags = Game.tileFlags(0, fallbackCoverTile);
                coverHeight = (coverTileFlags & ~0xE0);
                if (fallbackCoverTile >= 0 && coverHeight - 2 >= this.layer && this.moveRetryDepth == 0) {
                    this.snapToTile(tileIndex, dx, dy, coverHeight, fallbackCoverTile, coverTileFlags);
                    if ((coverTileFlags & 0x40) == 0x40 && (this.attachSide == 2 || this.attachSide == 0)) {
                        this.attachSide = -1;
                        this.attachKind = -1;
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * pos is a row-major tile index and tiles are 16 px. Example: width 10, pos 25 and dx 1 give
     * col 5 and row 2, so posX = 80 + 7 + 7 = 94 px and posY = 39 px, both stored in fixed point.
     */
    private void snapToTile(final int tileIndex, final int dx, final int dy, final int coverHeight, final int coverTile, final int coverTileFlags) {
        final int row = tileIndex / TileMap.getColumns();
        final int col = tileIndex - row * TileMap.getColumns();
        if (dx != 0 && dy == 0) {
            this.posX = MathUtil.toFixed(col * 16 + 7);
            this.posY = MathUtil.toFixed(row * 16 + 7);
            this.posX += MathUtil.toFixed(dx * 7);
        }
        else if (dy < 0) {
            this.posX = MathUtil.toFixed(col * 16 + 7);
            this.posY = MathUtil.toFixed(row * 16 + 5);
        }
        else {
            this.posX = MathUtil.toFixed(col * 16 + 7);
            this.posY = MathUtil.toFixed(row * 16 + 15);
        }
        // attachKind 0 means the tile stands exactly two above the layer. A side step also checks
        // the tile two rows above in the neighbouring column. Anything else gives 1.
        if (coverHeight - 2 == this.layer) {
            this.attachKind = 0;
        }
        else if (dx != 0) {
            final int sideTileFlags = Game.tileFlags(0, tileIndex + dx - (TileMap.getColumns() << 1));
            final int sideTileHeight = sideTileFlags & ~0xE0;
            if (sideTileHeight - 2 == this.layer) {
                this.attachKind = 0;
            }
            else {
                this.attachKind = 1;
            }
        }
        else {
            this.attachKind = 1;
        }
        Actor.pathLength = 4;
    }

    /**
     * Maps a step to an attached side: +x gives 2, -x gives 0, +y gives 1 and -y gives 3. axis is
     * 1 for side steps. The side becomes the facing, and keys are reset so held input doesn't
     * carry over.
     */
    private void setCoverSide(final int dx, final int dy) {
        if (dx != 0) {
            this.axis = 1;
            if (dx > 0) {
                this.attachSide = 2;
            }
            else {
                this.attachSide = 0;
            }
        }
        else {
            this.axis = 0;
            if (dy > 0) {
                this.attachSide = 1;
            }
            else {
                this.attachSide = 3;
            }
        }
        if (this.attachKind == 0) {
            this.animFrame = 12;
        }
        else {
            this.animFrame = 8;
        }
        this.animDir = -1;
        this.actionState = 0;
        this.state[1] = (byte)this.attachSide;
        Actor.atWallEnd = false;
        MathUtil.resetInput();
    }

    private void moveAlongCover(int[] moveDir) {
        // When pathLength is 0, holding the same direction as the last recorded one must build up
        // 400 frameTime units before the move repeats. Any other direction resets the count and
        // moves at once.
        if (pathLength == 0) {
            if (moveDir[0] != lastDx || moveDir[1] != lastDy) {
                sameDirectionHoldTime = 0;
            } else {
                sameDirectionHoldTime += MathUtil.frameTime;
                if (sameDirectionHoldTime < 400) return;
                sameDirectionHoldTime = 0;
            }
        }
        int oldX = posX;
        int oldY = posY;
        if (axis == 1 && moveDir[1] != 0) {
            moveDir[0] = 0;
            posY += MathUtil.fromFixed((baseStepY >> 1) * MathUtil.frameTime) * moveDir[1];
            // Masking with ~0xe0 clears bits 0x20, 0x40 and 0x80, leaving the height. Bit 0x40 is
            // tested separately as a ramp flag.
            int verticalAheadHeight = Game.tileFlags(0, TileMap.tileAt(0,MathUtil.fromFixed(posX), MathUtil.fromFixed(posY) + 8)) & ~0xe0;
            if (attachSide == 0) {
                if (moveDir[1] < 0) {
                    animFrame = attachKind == 0 ? 14 : 11;
                    verticalAheadHeight = Game.tileFlags(0,TileMap.tileAt(0,MathUtil.fromFixed(posX), MathUtil.fromFixed(posY) - 8)) & ~0xe0;
                } else {
                    animFrame = attachKind == 0 ? 13 : 10;
                }
            } else if (moveDir[1] > 0) {

                animFrame = attachKind == 0 ? 14 : 11;
                verticalAheadHeight = Game.tileFlags(0,TileMap.tileAt(0,MathUtil.fromFixed(posX)-8, MathUtil.fromFixed(posY))) & ~0xe0;
            } else {
                animFrame = attachKind == 0 ? 13 : 10;
                verticalAheadHeight = Game.tileFlags(0, TileMap.tileAt(0,MathUtil.fromFixed(posX)-8, MathUtil.fromFixed(posY)-8)) & ~0xe0;
            }
            // A rise of two or more height units blocks the step and undoes the move; a one-unit
            // difference is climbed.
            if (verticalAheadHeight >= this.layer + 2) {
                this.posY = oldY;
                return;
            }
        }
        if (axis == 0 && moveDir[0] != 0) {
            moveDir[1] = 0;
            // While atWallEnd is set, holding key 11 or 5 stops horizontal travel but the checks
            // below still run.
            if (!atWallEnd || !MathUtil.isKeyDown(11) && !MathUtil.isKeyDown(5)) {
                // attachKind 1 moves at baseStepX/2, twice the baseStepX/4 rate of the other
                // kinds.
                if (attachKind == 1) {
                    this.posX += MathUtil.fromFixed(baseStepX / 2 * MathUtil.frameTime) * moveDir[0];
                } else {
                    this.posX += MathUtil.fromFixed((baseStepX >> 2) * MathUtil.frameTime) * moveDir[0];
                }
            }
            boolean onRamp = false;
            int referenceHeight = this.layer;
            int rightTileFlags = Game.tileFlags(0,TileMap.tileAt(0,MathUtil.fromFixed(this.posX) + 8, MathUtil.fromFixed(this.posY)));
            int originHeight = Game.tileFlags(0,TileMap.tileAt(0,MathUtil.fromFixed(oldX), MathUtil.fromFixed(oldY))) & ~0xe0;
            int aheadHeight = rightTileFlags & ~0xe0;
            if ((rightTileFlags & 0x40) == 0x40) {
                onRamp = true;
            }
            boolean isUnblocked = isUnblocked();
            if (this.attachSide == 1) {
                if (moveDir[0] < 0) {
                    animFrame = attachKind == 0 ? 14 : 10;
                    int leftTileFlags = Game.tileFlags(0,TileMap.tileAt(0,MathUtil.fromFixed(this.posX)-8, MathUtil.fromFixed(this.posY)));
                    onRamp = (leftTileFlags & 0x40) == 0x40;
                    aheadHeight = leftTileFlags & ~0xe0;
                } else {
                    animFrame = attachKind == 0 ? 13 : 11;
                }

                // On a ramp, the rise is measured from the tile the actor came from, or from the
                // ramp tile itself, instead of from its own layer.
                if (onRamp && isUnblocked) {
                    referenceHeight = originHeight;
                } else if (onRamp) {
                    referenceHeight = aheadHeight;
                }
            } else if (moveDir[0] > 0) {
                animFrame = attachKind == 0 ? 14 : 10;
            } else {
                animFrame = attachKind == 0 ? 13 : 11;
                aheadHeight = Game.tileFlags(0,TileMap.tileAt(0,MathUtil.fromFixed(this.posX)-8, MathUtil.fromFixed(this.posY))) & ~0xe0;
            }
            if (aheadHeight >= referenceHeight + 2) {
                this.posX = oldX;
                return;
            }
        }
        int sideBeforeBlock = this.attachSide;
        // Probe the tile 8 pixels ahead in the direction of travel.
        handleBlock( TileMap.tileAt(0,MathUtil.fromFixed(this.posX) + moveDir[0] * 8, MathUtil.fromFixed(this.posY) + moveDir[1] * 8),
                moveDir[0], moveDir[1]);
        // After handleBlock sets pathLength 5, and unless key 11 or 5 is held, shift x by +7 or -8
        // pixels depending on attachSide before the move. Then cancel the attack and start an 8-step
        // cooldown.
        if (pathLength == 5 && !MathUtil.isKeyDown(11) && !MathUtil.isKeyDown(5)) {
            if (axis == 1) {
                this.posX += sideBeforeBlock != 2 ? MathUtil.toFixed(7) : -MathUtil.toFixed(8);
            }
            attachKind = -1;
            Game.cameraDelay = 8;
        }
    }

    private void applyVelocity() {
        posX += MathUtil.fromFixed(offsetX * MathUtil.frameTime);
        posY += MathUtil.fromFixed(offsetY * MathUtil.frameTime);
        if (target2 != null) {
            int targetDirection = getDirectionTo(target2.posX, target2.posY);
            leadCameraTowardAim(targetDirection);
        } else {
            Game.scrollTo( MathUtil.fromFixed(posX),MathUtil.fromFixed(posY),0, 0);
        }
        sprite.setPosition( MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
        // Overshoot test: the anchor has been passed once the sign of the remaining distance
        // matches the sign of the velocity on both axes. A zero difference or zero velocity counts
        // as positive.
        if (((posX - anchorX < 0) ? -1 : 1) == ((offsetX < 0) ? -1 : 1)
                && ((posY - anchorY < 0) ? -1 : 1) == ((offsetY < 0) ? -1 : 1)) {
            actionState = 0;
            if (offsetY != 0 && attachKind == 0) {
                posX += (attachSide == 2) ? MathUtil.toFixed(7) : -MathUtil.toFixed(8);
            }
            sprite.setPosition( MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
        } else {
            // Not yet past the anchor; still treat it as reached when it is within one frame's
            // step on both axes.
            if (MathUtil.abs(posX - anchorX) <= MathUtil.abs( MathUtil.fromFixed(offsetX * MathUtil.frameTime))
                    && MathUtil.abs(posY - anchorY) <= MathUtil.abs( MathUtil.fromFixed(offsetY * MathUtil.frameTime))) {
                if (offsetY != 0 && attachKind == 0) {
                    posX += (attachSide == 2) ? MathUtil.toFixed(7) : -MathUtil.toFixed(8);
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
            // half-tile x shift of 8 pixels) when attachSide is on the matching side.
            if (axis != 0) {
                if (dx < 0) {
                    if (attachSide == 2) {
                        pathLength = 5;
                        posX -= MathUtil.toFixed(16) / 2;
                        return;
                    } else if (!MathUtil.isKeyDown(3) && MathUtil.isKeyDown(10)) {
                        return;
                    }
                } else if (attachSide == 0) {
                    pathLength = 5;
                    posX += MathUtil.toFixed(16) / 2;
                }
                return;
            } else if (attachSide == 3) {
                // Subtracting getColumns() steps the index one row up, and adding it one row
                // down, as below.
                index -= TileMap.getColumns();
            }
        } else if (dx == 0 && dy != 0) {
            if (axis == 1) {
                if (dy < 0) {
                    index -= TileMap.getColumns();
                }
                if (attachSide == 2) {
                    index++;
                } else {
                    index--;
                }
            } else {
                if (dy < 0) {
                    if (attachSide == 1) {
                        pathLength = 5;
                        return;
                    } else if (!MathUtil.isKeyDown(1) && MathUtil.isKeyDown(8)) {
                        return;
                    }
                } else if (attachSide == 3) {
                    pathLength = 5;
                }
                return;
            }
        } else {
            return;
        }
        int blockTileFlags = Game.tileFlags(0, index);
        int height = blockTileFlags & ~0xe0;
        // The 0x40 ramp flag only lets the actor through when attachSide is 2 or 0.
        boolean ramp = (blockTileFlags & 0x40) == 0x40 && (attachSide == 2 || attachSide == 0);
        // Wall ahead: pathLength becomes 4, and the tile beyond it decides whether atWallEnd allows
        // passing.
        if (height - 2 >= layer && !ramp) {
            pathLength = 4;
            if (dx < 0) {
                index--;
            } else if (dx > 0) {
                index++;
            } else if (dy < 0) {
                index -= TileMap.getColumns();
            } else if (dy > 0) {
                index += TileMap.getColumns();
            }
            if ((Game.tileFlags(0,index) & ~0xe0) - 2 >= layer) {
                atWallEnd = false;
                return;
            }
            atWallEnd = true;
            lastDx = dx;
            lastDy = dy;
            sameDirectionHoldTime = 0;
            if (dy < 0) {
                return;
            }
        } else if (pathLength == 0) {
            pathLength = 5;
        } else {
            atWallEnd = true;
            pathLength = 0;
            lastDx = dx;
            lastDy = dy;
            sameDirectionHoldTime = 0;
        }
    }
    static void initEffects() {
        for (int i = 0; i < 32; i++) {
            spritePool[i] = new Sprite();
            spritePool[i].setSheet(Game.frames[55]);
            spritePool[i].setAnimation(24, 1);
        }
        spritePoolBusyMask = 0;
    }

    static void releaseEffects() {
        for (int i = 0; i < 32; i++) {
            spritePool[i] = null;
        }
        // Clearing the mask keeps updateEffects from touching the nulled slots.
        spritePoolBusyMask = 0;
        MathUtil.collectGarbage();
    }

    static void updateEffects() {
        for (int i = 0; i < 32; i++) {
            // Each bit of spritePoolBusyMask marks one busy slot of spritePool, so the pool cannot grow
            // past the 32 bits of an int.
            if ((spritePoolBusyMask & (1 << i)) != 0) {
                int x = spritePool[i].x;
                int y = spritePool[i].y;
                // Sprite x/y hold world fixed-point coordinates. They become screen pixels only
                // for draw and are restored afterwards so the stored position stays in world
                // space.
                spritePool[i].x =  MathUtil.fromFixed(x) - TileMap.getScrollX(0);
                spritePool[i].y =  MathUtil.fromFixed(y) - TileMap.getScrollY(0);
                spritePool[i].draw();
                spritePool[i].x = x;
                spritePool[i].y = y;
                spritePool[i].advance(MathUtil.frameTime);
            }
        }
    }

    private static void placeEffect(int slotIndex, Actor actor) {
        // Only a finished animation is moved and restarted; a running one keeps its place.
        if (spritePool[slotIndex].isFinished()) {
            spritePool[slotIndex].x = actor.posX + MathUtil.fromFixed(actor.stats[8] / 3) * MathUtil.cos(MathUtil.fromFixed(actor.heading));
            spritePool[slotIndex].y = actor.posY + MathUtil.fromFixed(actor.stats[8] / 3) * MathUtil.sin(MathUtil.fromFixed(actor.heading));
            spritePool[slotIndex].setAnimation(24, 1);
        }
    }

    /**
     * Needs initEffects first, since the slots are null otherwise. Returns the first free slot, or
     * -1 when all 32 are busy; the effect starts a third of stats[8] ahead along heading.
     */
    public static byte allocEffect(Actor actor) {
        for (byte slotIndex = 0; slotIndex < 32; slotIndex = (byte) (slotIndex + 1)) {
            if ((spritePoolBusyMask & (1 << slotIndex)) == 0) {
                spritePool[slotIndex].x = actor.posX + MathUtil.fromFixed(actor.stats[8] / 3) * MathUtil.cos(MathUtil.fromFixed(actor.heading));
                spritePool[slotIndex].y = actor.posY + MathUtil.fromFixed(actor.stats[8] / 3) * MathUtil.sin(MathUtil.fromFixed(actor.heading));
                spritePoolBusyMask |= 1 << slotIndex;
                return slotIndex;
            }
        }
        return -1;
    }

    public static void freeEffect(int slotIndex) {
        // Only the busy bit is cleared; the sprite stays in the pool for reuse.
        spritePoolBusyMask &= ~(1 << slotIndex);
    }

    private void tick() {
        drawVehicleShadow();
    }
    private void shake() {
        if(shakeTicks>0)
        {
            // Amplitude scales with the remaining count plus 10, e.g. shakeAmpX 256 and health 5
            // give a range of ±3840, which is about ±15 after >>8. The effect stops once health
            // reaches 0.
            int amplitudeX = shakeAmpX*(shakeTicks+10);
            int amplitudeY = shakeAmpY*(shakeTicks+10);
            int shakeX = MathUtil.randomRange(-amplitudeX, amplitudeX)>>8;
            int shakeY = MathUtil.randomRange(-amplitudeY, amplitudeY)>>8;

            posX+=shakeX;
            posY+=shakeY;

            shakeTicks--;
        }
    }
    private short[] getTileShapes() {

        int cellPixelWidth = TileMap.getWidth(0) / TileMap.cols;
        int cellPixelHeight = TileMap.getHeight(0) / TileMap.rows;

        int x = MathUtil.fromFixed(posX);
        int y = MathUtil.fromFixed(posY);
        // Row-major cell index, with each cell mapWidth/cols pixels wide.
        int tile = x / cellPixelWidth + (y / cellPixelHeight * TileMap.cols);

        if (tile < 0 || tile >= TileMap.cells.length) {
            return null;
        }

        int type = TileMap.cells[tile];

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
    private void setupSlope(int startX, int startY, int startW, int startH, int endX, int endY, int endW, int endH) {
        this.slopeStartX = startX;
        slopeOffsetY = 0;
        if (endX - startX == 0) {
            slopeGradient = 0;
        } else {
            // Slope in fixed point, dy per unit of dx. A vertical segment gets slope 0, which also
            // avoids dividing by zero.
            slopeGradient = MathUtil.toFixed(endY - startY) / (endX - startX);
        }
        int startTile = TileMap.tileAt(0,startX + (startW / 2), startY + (startH / 2));
        int endTile = TileMap.tileAt(0,endX + (endW / 2), endY + (endH / 2));
        if ((Game.tileFlags(0,startTile) & ~0xe0) > (Game.tileFlags(0,endTile) & ~0xe0)) {
            // Speed changes by a third depending on which end is higher, e.g. 30 becomes 40 or 20.
            speed += speed / 3;
        } else {
            speed -= speed / 3;
        }
        // Vertical offset along the slope at the current x; followSlope later replaces it with the
        // new value.
        slopeOffsetY = MathUtil.fromFixed((posX - MathUtil.toFixed(this.slopeStartX)) * slopeGradient);
    }
    private void findSlopeUnderActor() {
        slopeGradient = 0;
        short[] shapes;
        if ((shapes = getTileShapes()) == null) {
            return;
        }
        int x = MathUtil.fromFixed(posX);
        int y = MathUtil.fromFixed(posY);

        int cellPixelWidth = TileMap.getWidth(0) / TileMap.cols;
        int cellPixelHeight = TileMap.getHeight(0) / TileMap.rows;

        // Shape coordinates are relative to the origin of the cell holding the actor.
        int baseX = (x / cellPixelWidth) * cellPixelWidth;
        int baseY = (y / cellPixelHeight) * cellPixelHeight;

        // each shape is five shorts: x, y, width, height, index of the linked shape
        for (int i = 0; i < shapes.length; i += 5) {

            int x1 = baseX + shapes[i + 0];
            int y1 = baseY + shapes[i + 1];
            short w = shapes[i + 2];
            short h = shapes[i + 3];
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

            slopeMode = 1;

            // The fifth short is a record number, not an offset; times 5 gives the start of the
            // linked record.
            int linkedRecord = shapes[i + 4] * 5;

            int nx1 = baseX + shapes[linkedRecord + 0];
            int ny1 = baseY + shapes[linkedRecord + 1];
            short nw = shapes[linkedRecord + 2];
            short nh = shapes[linkedRecord + 3];
            int nx2 = nx1 + nw;
            int ny2 = ny1 + nh;

            // The bounds are the box spanning this shape and its linked shape, so followSlope keeps
            // the segment across both.
            if (x1 > nx1) {
                boundLeft = nx1;
                boundRight = x2;
            } else {
                boundLeft = x1;
                boundRight = nx2;
            }

            if (y1 > ny1) {
                boundTop = ny1;
                boundBottom = y2;
            } else {
                boundTop = y1;
                boundBottom = ny2;
            }

            setupSlope(x1, y1, w, h, nx1, ny1, nw, nh);

            return;
        }
    }
    private int getAnimIndex(int index) {
        int frameIndex = index & 0xF;
        // reverse
        if (slopeMode != 0 && slopeGradient != 0) {
            // Steps one frame back within 16 frames, so 0 wraps to 15.
            frameIndex = (frameIndex - 1) & 0xF;
        }
        return frameIndex;
    }
    private void followSlope() {
        int x = MathUtil.fromFixed(posX);
        int y = MathUtil.fromFixed(posY);
        // Leaving the segment's bounds switches back to searching on the next update.
        if (x < boundLeft) {
            slopeMode = 0;
            return;
        }
        if (x >= boundRight) {
            slopeMode = 0;
            return;
        }
        if (y < boundTop) {
            slopeMode = 0;
            return;
        }
        if (y >= boundBottom) {
            slopeMode = 0;
            return;
        }

        // Take back the previous slope offset before adding the new one, so posY only changes by
        // the difference and keeps any other movement applied since the last frame.
        posY -= slopeOffsetY;
        slopeOffsetY = MathUtil.fromFixed((posX - MathUtil.toFixed(slopeStartX)) * slopeGradient);


        posY += slopeOffsetY;


    }
    private void updateSlope() {
        if (isAirborne) {
            return;
        }
        if (Game.tileShapes == null) {
            return;
        }

        switch (slopeMode) {
            case 0: // look for a slope
                findSlopeUnderActor();
                break;
            case 1: // follow the slope
                followSlope();
                break;
        }
    }
    private void runPath() {
        updateSlope();
    }
    private void findSlopeSegment() {
        short[] shapes;
        if ((shapes = getTileShapes()) == null) {
            return;
        }
        int x = MathUtil.fromFixed(posX);
        int y = MathUtil.fromFixed(posY);

        int cellPixelWidth = TileMap.getWidth(0) / TileMap.cols;
        int cellPixelHeight = TileMap.getHeight(0) / TileMap.rows;

        int baseX = (x / cellPixelWidth) * cellPixelWidth;
        int baseY = (y / cellPixelHeight) * cellPixelHeight;

        // each shape is five shorts: x, y, width, height, index of the linked shape
        for (int i = 0; i < shapes.length; i += 5) {

            int x1 = baseX + shapes[i + 0];
            int y1 = baseY + shapes[i + 1];
            int x2 = shapes[i + 2] + x1;
            int y2 = shapes[i + 3] + y1;
            int linkedRecord = shapes[i + 4] * 5;

            int nx1 = baseX + shapes[linkedRecord + 0];
            int ny1 = baseY + shapes[linkedRecord + 1];
            int nx2 = shapes[linkedRecord + 2] + nx1;
            int ny2 = shapes[linkedRecord + 3] + ny1;

            if (x1 > nx1) {
                boundLeft = nx1;
                boundRight = x2;
            } else {
                boundLeft = x1;
                boundRight = nx2;
            }

            if (y1 > ny1) {
                boundTop = ny1;
                boundBottom = y2;
            } else {
                boundTop = y1;
                boundBottom = ny2;
            }

            if (x < boundLeft || x >= boundRight || y < boundTop || y >= boundBottom) {
                continue;
            }

            setupSlope(x1, y1, shapes[i + 2], shapes[i + 3], nx1, ny1, shapes[linkedRecord + 2], shapes[linkedRecord + 3]);
            slopeMode = 1;
            return;
        }
    }
    public static int roadElementX(int segment, int element) {
        // segmentData holds 7 ints per cell: x and y first, then two packed extent words. The low 16
        // bits of these are read for X and the high 16 bits for Y.
        return MathUtil.toFixed(Game.segmentData[segment][element * 7 + 0]);
    }

    public static int roadElementY(int segment, int element) {
        return MathUtil.toFixed(Game.segmentData[segment][element * 7 + 1]);
    }
    private boolean hasReachedRoadTarget() {
        if (Game.routeMode) {
            // A path index of -1, or a step past the end of the path, counts as blocked.
            if (state[2] == -1 || state[16] >= Game.routes[state[2]].length) {
                return true;
            }
            byte element = Game.routes[state[2]][state[16] + 0];
            byte segment = Game.routes[state[2]][state[16] + 1];
            int x = roadElementX(segment, element);
            int y = roadElementY(segment, element);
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
    public static int getAnchorX(int segment, int element, int side, int actorSize, int lane) {
        int result = roadElementX(segment, element);
        int w1 = MathUtil.abs((short)((Game.segmentData[segment][element * 7 + 2] & 0xffff)));
        int w2 = MathUtil.abs((short)((Game.segmentData[segment][element * 7 + 3] & 0xffff)));
        int w = (w1 > w2) ? w1 : w2;
        switch (side) {
            case 0:
                // Sides 0 and 2 clear half the actor size, half the scaled extent and a further 16
                // pixels.
                int val = result + MathUtil.toFixed(actorSize>>1) + MathUtil.toFixed((Game.cellScale * w)/2);
                result = val + MathUtil.toFixed(16);
                break;
            case 1:
                // Sides 1 and 3 offset to the centre of slot number counter, e.g. cellScale 20 and
                // counter 3 give 50 pixels.
                result -= MathUtil.toFixed(((lane - 1) * Game.cellScale) + Game.cellScale / 2);
                break;
            case 2:
                int val2 = result - MathUtil.toFixed(actorSize>>1) - MathUtil.toFixed((Game.cellScale * w)/2);
                result = val2 - MathUtil.toFixed(16);
                break;
            case 3:
                result += MathUtil.toFixed(((lane - 1) * Game.cellScale) + Game.cellScale / 2);
                break;
        }
        return result;
    }
    public static int getAnchorY(int segment, int element, int side, int actorSize, int lane) {
        int result = roadElementY(segment, element);
        int w1 = MathUtil.abs((short)((Game.segmentData[segment][element * 7 + 2] >> 16)));
        int w2 = MathUtil.abs((short)((Game.segmentData[segment][element * 7 + 3] >> 16)));
        int w = (w1 > w2) ? w1 : w2;
        switch (side) {
            case 0:
                result -= MathUtil.toFixed(((lane - 1) * Game.cellScale) + Game.cellScale / 2);
                break;
            case 1:
                result = result - MathUtil.toFixed(actorSize>>1) - MathUtil.toFixed((Game.cellScale * w)/2) - MathUtil.toFixed(16);
                break;
            case 2:
                result += MathUtil.toFixed(((lane - 1) * Game.cellScale) + Game.cellScale / 2);
                break;
            case 3:
                result = result + MathUtil.toFixed(actorSize>>1) + MathUtil.toFixed((Game.cellScale * w)/2) + MathUtil.toFixed(16);
                break;
        }
        return result;
    }
    public static short linkedElementOnSide(int segment, int element, int side) {
        short result = 0;
        switch (side) {
            case 0:
                result = (short)(Game.segmentData[segment][element * 7 + 5] >>> 16);
                break;
            case 1:
                result = (short)(Game.segmentData[segment][element * 7 + 5] & 0xFFFF);
                break;
            case 2:
                result = (short)(Game.segmentData[segment][element * 7 + 6] >>> 16);
                break;
            case 3:
                result = (short)(Game.segmentData[segment][element * 7 + 6] & 0xFFFF);
                break;
        }
        if (result == 0xFFFF) {
            result = -1;
        }
        return result;
    }
    public final void setLaneTarget(int segment, int element, int side, int lane) {
        if (lane > 0) {
            // A positive size is replaced by a random slot number from randomRange(1, size + 1).
            lane = MathUtil.randomRange(1, lane + 1);
        }
        int elementX = 0;
        int elementY = 0;
        // When state[1] equals state[15], both sentinels become -1 and state[3] is cleared.
        if (state[1] == state[15]) {
            // end
            animFrame2 = -1;
            frameIndex = -1;
            state[3] = 0;
        } else {
            if (segment >= 0 && element >= 0) {
                elementX = roadElementX(segment, element);
                elementY = roadElementY(segment, element);
            } else {
                // Negative row and col select a cell through Game.nodeX and nodeY with the
                // indices negated.
                elementX = Game.nodeX(-segment, -element);
                elementY = Game.nodeY(-segment, -element);
            }

            {
                int dir = (state[15]) >> 2;
                // state[1]>>2 picks one of four approach groups; state[3] records the direction
                // sign, -1 or 1.
                switch ((state[1]) >> 2) {
                    case 0:
                        if (dir == 3) {
                            animFrame2 = elementX - MathUtil.toFixed((((lane - 1) * Game.cellScale) + Game.cellScale / 2)) - (stats[4] / 2);
                            state[3] = -1;
                        } else {
                            animFrame2 = elementX + MathUtil.toFixed((((lane - 1) * Game.cellScale) + Game.cellScale / 2)) - (stats[4] / 2);
                            state[3] = 1;
                        }
                        frameIndex = elementY;
                        break;
                    case 1:
                        animFrame2 = elementX;
                        if (dir == 0) {
                            frameIndex = elementY + MathUtil.toFixed((((lane - 1) * Game.cellScale) + Game.cellScale / 2)) + (stats[5] / 2);
                            state[3] = -1;
                        } else {
                            frameIndex = elementY - MathUtil.toFixed((((lane - 1) * Game.cellScale) + Game.cellScale / 2)) + (stats[5] / 3);
                            state[3] = 1;
                        }
                        break;
                    case 2:
                        if (dir == 1) {
                            animFrame2 = elementX + MathUtil.toFixed((((lane - 1) * Game.cellScale) + Game.cellScale / 2)) + (stats[4] / 2);
                            state[3] = -1;
                        } else {
                            animFrame2 = elementX - MathUtil.toFixed((((lane - 1) * Game.cellScale) + Game.cellScale / 2)) + (stats[4] / 3);
                            state[3] = 1;
                        }
                        frameIndex = elementY;
                        break;
                    case 3:
                        animFrame2 = elementX;
                        if (dir == 2) {
                            frameIndex = elementY - MathUtil.toFixed((((lane - 1) * Game.cellScale) + Game.cellScale / 2)) - (stats[5] / 2);
                            state[3] = -1;
                        } else {
                            frameIndex = elementY + MathUtil.toFixed((((lane - 1) * Game.cellScale) + Game.cellScale / 2)) - (stats[5] / 3);
                            state[3] = 1;
                        }
                        break;
                }
            }
        }

        if (segment >= 0 && element >= 0) {
            targetX = getAnchorX(segment, element, side, MathUtil.fromFixed(stats[4]), lane);
            targetY = getAnchorY(segment, element, side, MathUtil.fromFixed(stats[5]), lane);

            // col and row are stored only for table cells, not for the negated form.
            state[4] = (byte) element;
            state[5] = (byte) segment;

        } else {
            targetX = Game.nodeX(-segment, -element);
            targetY = Game.nodeY(-segment, -element);
        }
    }

    public final void setPosition(final int segment, final int element, final int side, final int lane) {
        this.posX = getAnchorX(segment, element, side, MathUtil.fromFixed(this.stats[4]), lane);
        this.posY = getAnchorY(segment, element, side, MathUtil.fromFixed(this.stats[5]), lane);
        // & -225 clears bits 0x20, 0x40 and 0x80 of the tile value, and what remains is used as
        // the layer.
        this.layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & -225;
    }

    private boolean tryDriveOffLedge(final int tileIndex, final int heightLimit) {
        if (this.isAirborne) {
            return false;
        }
        if (this.speed <= 0) {
            return false;
        }
        final int tileValue = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY)));
        if ((tileValue & 0x40) != 0x0 && this.isUnblocked()) {
            return false;
        }
        int checks = 0;
        if (this.state[1] > 9 && this.state[1] < 15) {
            // Every tile before the last must read exactly 15 unless it is already below
            // heightLimit. Such a tile dashes at once with power (step + 6) * 16, so step 2 gives
            // 128. The default dash runs only when the last tile is below heightLimit.
            for (int step = 0; step <= this.dashCheckSteps; ++step) {
                final int stepHeight;
                // Each step moves one whole row along the map (cellWidthInTiles(0) times cols entries).
                // The -225 mask keeps the sign, so a negative tile value still fails here.
                if ((stepHeight = (Game.tileFlags(0, tileIndex + step * (TileMap.cellWidthInTiles(0) * TileMap.cols)) & -225)) < 0) {
                    return false;
                }
                if (step < this.dashCheckSteps) {
                    if (stepHeight < heightLimit) {
                        this.startLedgeJump(step + 6);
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
            this.startLedgeJumpAtSpeed();
            return true;
        }
        if (this.speed < Actor.accelTable[this.level][3]) {
            return false;
        }
        final int dx = contactX - MathUtil.fromFixed(this.posX);
        final int dy = contactY - MathUtil.fromFixed(this.posY);
        // The probe is pushed 8 pixels past the contact point along each axis, in the sign of the
        // gap. dx 5 becomes 13, -5 becomes -13, and 0 stays 0.
        final int reachX = dx + 8 * ((dx > 0) ? 1 : ((dx == 0) ? 0 : -1));
        final int targetHeight;
        // A dash needs the probed tile at least 3 below heightLimit, and a negative tile value
        // never qualifies.
        if ((targetHeight = (Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX) + reachX, MathUtil.fromFixed(this.posY) + (dy + 8 * ((dy > 0) ? 1 : ((dy == 0) ? 0 : -1)))))) & -225) < heightLimit - 2 && targetHeight >= 0) {
            this.startLedgeJumpAtSpeed();
            return true;
        }
        return false;
    }

    private void startLedgeJumpAtSpeed() {
        this.startLedgeJump(-1);
    }

    private void startLedgeJump(final int steps) {
        // flightMode is nonzero while a dash or fall is under way, so a second start is ignored.
        if (this.flightMode != 0) {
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
        int velX = MathUtil.fromFixed(power * MathUtil.cos(angle));
        int velY = MathUtil.fromFixed(power * MathUtil.sin(angle));
        // Past angle 128 the vertical speed is tripled, and a small negative result is pushed to
        // -maxSpeed. For example, -100 becomes -300, then -342.
        if (angle > 128) {
            velY *= 3;
            if (velY > -Actor.maxSpeed && velY < 0) {
                velY = -Actor.maxSpeed;
            }
        }
        // flightOriginX and flightOriginY keep the launch origin that advanceMove adds the trajectory to,
        // and flightTravelX and flightTravelY keep the full velocity.
        this.flightGroundY = this.posY;
        this.flightBaseHeight = 0;
        this.flightOriginX = this.posX;
        this.flightOriginY = this.posY;
        this.flightTravelX = velX;
        this.flightTravelY = velY;
        // With flightBaseHeight at 0, the height in advanceMove starts at layer * 16 plus arcZ.
        this.flightEndZ = -this.layer * 16;
        this.flightControlX = velX / 3;
        this.flightControlY = velY / 3;
        this.flightLift = 0;
        this.flightClock = 0;
        this.flightClockRate = MathUtil.toFixed(160);
        // landingFacing keeps the current facing so settleLanding can restore it. flightMode 1 marks a
        // dash.
        this.landingFacing = (this.sprite.animation & 0xF);
        this.flightMode = 1;
    }

    private void beginFall() {
        if (Game.eventIndex != -1 && Game.eventType == 62 && this == Game.player) {
            Game.eventScore += 5;
        }
        this.flightGroundY = this.posY;
        // flightMode 2 marks a fall. settleLanding lets a fall land level with the ground and
        // searches for a ledge only in this mode.
        this.flightBaseHeight = this.layer * 16;
        this.flightMode = 2;
    }

    private void beginLaunch() {
        final int base = this.speed * 384 / Actor.speedTable[6][6];
        int power;
        // Launch power adds the chained actor's glowColor and has a floor of 96. At a speed equal
        // to speedTable[6][6] the base alone is 384.
        if ((power = base + this.chained.glowColor) < 96) {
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
        final int velX = MathUtil.fromFixed(power * MathUtil.cos(angle));
        final int velY = MathUtil.fromFixed(power * MathUtil.sin(angle));
        this.flightOriginX = this.posX;
        this.flightOriginY = this.posY;
        this.flightTravelX = velX;
        this.flightTravelY = velY;
        this.flightEndZ = -32 - this.flightBaseHeight;
        // A launch moves two thirds of each velocity, where a dash moves one third. For example,
        // velX 90 gives flightControlX 60 here and 30 in dash.
        this.flightControlX = velX - velX / 3;
        this.flightControlY = velY - velY / 3;
        this.flightLift = lift;
        this.flightClock = 0;
        this.flightClockRate = MathUtil.toFixed(60);
        // The facing after landing follows the sign of x first, then y: 0 for +x, 8 for -x, 12 for
        // +y, otherwise 4.
        if (velX > 0) {
            this.landingFacing = 0;
        }
        else if (velX < 0) {
            this.landingFacing = 8;
        }
        else if (velY > 0) {
            this.landingFacing = 12;
        }
        else {
            this.landingFacing = 4;
        }
        // isAirborne stays set for the whole flight, and tryDriveOffLedge refuses to start another while
        // it is.
        this.isAirborne = true;
    }

    private void advanceMove() {
        this.clearCounters();
        MathUtil.computeArc(0, 0, 0, this.flightControlX, this.flightControlY, this.flightLift, this.flightTravelX, this.flightTravelY, this.flightEndZ, MathUtil.fromFixed(this.flightClock));
        this.posX = this.flightOriginX + MathUtil.toFixed(MathUtil.arcX);
        // arcZ lifts the drawn position. flightGroundY, set below, keeps the ground point without that
        // lift, and the tile lookups under the actor use it.
        this.posY = this.flightOriginY + MathUtil.toFixed(MathUtil.arcY / 2 - MathUtil.arcZ);
        // airHeight is the height in pixels, and layer follows it in steps of 16, so 70 gives layer
        // 4.
        this.airHeight = MathUtil.arcZ - this.flightEndZ + this.flightBaseHeight;
        this.layer = this.airHeight / 16;
        if (this.flightMode == 2 && this.state[1] != 12 && this.state[1] != 8 && this.state[1] != 7 && this.state[1] != 0 && this.state[1] != 1) {
            this.layer -= this.chained.layer;
        }
        this.flightGroundY = this.flightOriginY + MathUtil.toFixed(MathUtil.arcY / 2 - this.flightEndZ);
        if (this == Game.player) {
            Game.scrollTo(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0, 0);
        }
        this.syncView();
        this.refreshSprite();
        this.buildAirborneVehicleShadow();
        this.settleLanding();
    }

    private void settleLanding() {
        final int groundIndex = TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.flightGroundY));
        final int bodyIndex = TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
        int groundLayer;
        final int groundHeight = (groundLayer = Game.tileFlags(0, groundIndex) & -225) * 16;
        updateHitPolygon(this);
        if (this.chained != null) {
            final int angle = roundAngleByte((this.chained.state[1] + 2 & 0x3) * 4);
            if (this.flightMode == 2 && (angle == 0 || angle == 128)) {
                final int rowStep = TileMap.getWidth(0) / 16;
                int index = groundIndex;
                // Walk up the rows towards the body to find a ledge to land on
                for (int i = 0; index > -1 && index >= bodyIndex && i < 8; ++i) {
                    if ((groundLayer = (Game.tileFlags(0, index) & -225)) < 14 && this.layer <= groundLayer) {
                        this.posY -= MathUtil.toFixed(i * 16);
                        this.layer = groundLayer;
                        this.isAirborne = false;
                        break;
                    }
                    index -= rowStep;
                }
            }
        }
        if (this.isAirborne) {
            // The actor lands when no move is possible and its height has reached the ground. A
            // dash must be strictly below groundHeight, while a fall may be level with it.
            // Otherwise the flight clock flightClock advances, capped at MathUtil.arcEnd, and reaching
            // the cap also ends the flight.
            if (!collideWithWorld(this, false) && ((this.flightMode == 1 && this.airHeight < groundHeight) || (this.flightMode == 2 && this.airHeight <= groundHeight))) {
                this.layer = groundLayer;
                this.isAirborne = false;
            }
            else if (this.flightClock < MathUtil.toFixed(MathUtil.arcEnd)) {
                this.flightClock += MathUtil.fromFixed(this.flightClockRate * MathUtil.frameTime);
                if (this.flightClock > MathUtil.toFixed(MathUtil.arcEnd)) {
                    this.flightClock = MathUtil.toFixed(MathUtil.arcEnd);
                }
            }
            else {
                this.isAirborne = false;
                this.layer = groundLayer;
                this.isAirborne = false;
            }
        }
        if (!this.isAirborne) {
            // On landing, clear the flight mode, release the chained actor, face the saved
            // direction and look up the path again.
            this.flightMode = 0;
            if (this.chained != null) {
                this.chained.checkZoneTrigger(this);
            }
            this.bounceCount = 0;
            this.state[1] = (byte)this.landingFacing;
            this.heading = MathUtil.toFixed(roundAngleByte(this.state[1]));
            this.refreshSprite();
            this.findSlopeSegment();
        }
    }

    private void buildVehicleShadow() {
        fillCorners(this, this.sprite.animation, this.hitboxQuadCorners);
        for (int i = 0; i < this.hitboxQuadCorners.length; i += 2) {
            this.hitboxQuadCorners[i + 0] = MathUtil.toFixed(this.hitboxQuadCorners[i + 0]) - this.posX;
            this.hitboxQuadCorners[i + 1] = MathUtil.toFixed(this.hitboxQuadCorners[i + 1]) - this.posY;
        }
        this.hitboxQuadOffsetX = -MathUtil.toFixed(6);
        this.pathTarget = MathUtil.toFixed(6);
    }

    private void buildAirborneVehicleShadow() {
        final int groundIndex = TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.flightGroundY));
        int scale;
        // The hitbox shrinks with height above the ground: scale is (distance - ground layer * 16)
        // / 32, at least 1. For example, distance 160 over layer 2 gives 4, a quarter of the size.
        if ((scale = (this.airHeight - (Game.tileFlags(0, groundIndex) & -225) * 16) / 32) < 1) {
            scale = 1;
        }
        final byte direction = this.state[1];
        // Corners are taken with the facing saved in landingFacing. state[1] and the sprite are then
        // restored, so only hitboxQuadCorners change.
        this.state[1] = (byte)this.landingFacing;
        this.refreshSprite();
        fillCorners(this, this.sprite.animation, this.hitboxQuadCorners);
        this.state[1] = direction;
        this.refreshSprite();
        for (int i = 0; i < this.hitboxQuadCorners.length; i += 2) {
            this.hitboxQuadCorners[i + 0] = (MathUtil.toFixed(this.hitboxQuadCorners[i + 0]) - this.posX) / scale;
            this.hitboxQuadCorners[i + 1] = (MathUtil.toFixed(this.hitboxQuadCorners[i + 1]) - this.posY) / scale;
        }
        this.hitboxQuadOffsetX = -MathUtil.toFixed(6);
        this.pathTarget = MathUtil.toFixed(6);
    }

    private void drawVehicleShadow() {
        int baseY = this.posY;
        if (this.isAirborne) {
            final int groundIndex = TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.flightGroundY));
            final int rise = (Game.tileFlags(0, groundIndex) & -225) * 16 - this.flightBaseHeight;
            // In flight the base line follows the ground under the actor but is never placed above
            // posY.
            if ((baseY = this.flightGroundY - MathUtil.toFixed(rise)) < this.posY) {
                baseY = this.posY;
            }
        }
        final int originX = this.hitboxQuadOffsetX + this.posX;
        final int originY = this.pathTarget + baseY;
        int x0;
        int y0;
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        if (Game.screenOffsetOn) {
            x0 = MathUtil.fromFixed(originX + this.hitboxQuadCorners[0]) - TileMap.getScrollX(0) - Game.screenOffsetX;
            y0 = MathUtil.fromFixed(originY + this.hitboxQuadCorners[1]) - TileMap.getScrollY(0) - Game.screenOffsetY;
            x1 = MathUtil.fromFixed(originX + this.hitboxQuadCorners[2]) - TileMap.getScrollX(0) - Game.screenOffsetX;
            y1 = MathUtil.fromFixed(originY + this.hitboxQuadCorners[3]) - TileMap.getScrollY(0) - Game.screenOffsetY;
            x2 = MathUtil.fromFixed(originX + this.hitboxQuadCorners[4]) - TileMap.getScrollX(0) - Game.screenOffsetX;
            y2 = MathUtil.fromFixed(originY + this.hitboxQuadCorners[5]) - TileMap.getScrollY(0) - Game.screenOffsetY;
            x3 = MathUtil.fromFixed(originX + this.hitboxQuadCorners[6]) - TileMap.getScrollX(0) - Game.screenOffsetX;
            y3 = MathUtil.fromFixed(originY + this.hitboxQuadCorners[7]) - TileMap.getScrollY(0) - Game.screenOffsetY;
        }
        else {
            x0 = MathUtil.fromFixed(originX + this.hitboxQuadCorners[0]) - TileMap.getScrollX(0);
            y0 = MathUtil.fromFixed(originY + this.hitboxQuadCorners[1]) - TileMap.getScrollY(0);
            x1 = MathUtil.fromFixed(originX + this.hitboxQuadCorners[2]) - TileMap.getScrollX(0);
            y1 = MathUtil.fromFixed(originY + this.hitboxQuadCorners[3]) - TileMap.getScrollY(0);
            x2 = MathUtil.fromFixed(originX + this.hitboxQuadCorners[4]) - TileMap.getScrollX(0);
            y2 = MathUtil.fromFixed(originY + this.hitboxQuadCorners[5]) - TileMap.getScrollY(0);
            x3 = MathUtil.fromFixed(originX + this.hitboxQuadCorners[6]) - TileMap.getScrollX(0);
            y3 = MathUtil.fromFixed(originY + this.hitboxQuadCorners[7]) - TileMap.getScrollY(0);
        }
        final int minX = Math.min(Math.min(x0, x1), Math.min(x2, x3));
        final int maxX = Math.max(Math.max(x0, x1), Math.max(x2, x3));
        final int minY = Math.min(Math.min(y0, y1), Math.min(y2, y3));
        final int maxY = Math.max(Math.max(y0, y1), Math.max(y2, y3));
        // Render the quad as two triangles into the off-screen buffer, then blit it
        Game.bindBuffer(Actor.pixelBuffer, 96, 96);
        Game.clearBuffer();
        // Triangles 0-1-2 and 2-3-0 share the 0-2 diagonal and together cover the quad, drawn
        // relative to its bounding box corner.
        Game.fillTriangle(x0 - minX, y0 - minY, x1 - minX, y1 - minY, x2 - minX, y2 - minY, hitboxFillColor);
        Game.fillTriangle(x2 - minX, y2 - minY, x3 - minX, y3 - minY, x0 - minX, y0 - minY, hitboxFillColor);
        MathUtil.setClip(minX, minY, maxX - minX, maxY - minY);
        Game.blitBuffer(0, minX, minY, 96, 96, true);
        // Restore the full 240 by 320 clip after the blit.
        MathUtil.graphics.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
    }

    private void tickBehavior() {
        this.followSegments();
    }

    private static boolean isHidden() {
        return false;
    }

    private void followSegments() {
        if (Game.segmentData == null) {
            return;
        }
        if (this.state[6] == 14 && Game.routeMode && Game.routeDelay > 0) {
            return;
        }
        if (this.state[6] == 14 && Game.routeMode) {
            int routeSlot = 0;
            // This actor must be listed in routeActors, because the scan stops only on a match.
            while (Game.routeActors[routeSlot] != this) {
                ++routeSlot;
            }
            Game.routeProgress[routeSlot] = this.state[16];
            // Only actors behind the route leader are pulled forward, to 4 entries short of
            // routeFront, and are then placed on that route point directly.
            if (routeSlot > Game.routeLeader && Game.routeProgress[routeSlot] < Game.routeFront - 4) {
                // Move a lagging actor up to just behind the front
                Game.routeProgress[routeSlot] = (byte)(Game.routeFront - 4);
                this.state[16] = Game.routeProgress[routeSlot];
                // Route entries are (element, segment) byte pairs. When either is negative the
                // pair names a node, looked up with both negated.
                final byte element = Game.routes[this.state[2]][this.state[16] + 0];
                final byte segment = Game.routes[this.state[2]][this.state[16] + 1];
                int deltaX;
                int deltaY;
                if (element >= 0 && segment >= 0) {
                    deltaX = roadElementX(segment, element) - this.posX;
                    deltaY = roadElementY(segment, element) - this.posY;
                }
                else {
                    deltaX = Game.nodeX(-segment, -element) - this.posX;
                    deltaY = Game.nodeY(-segment, -element) - this.posY;
                }
                // The larger axis of the gap picks the direction code: 0 for +x, 8 for -x, 12 for
                // +y, otherwise 4. side is that code / 4.
                if (MathUtil.abs(deltaX) > MathUtil.abs(deltaY)) {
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
                        extent = MathUtil.abs((short)(Game.segmentData[segment][element * 7 + 2] >> 16 & 0xFFFF));
                        break;
                    }
                    case 1: {
                        extent = MathUtil.abs((short)(Game.segmentData[segment][element * 7 + 2] & 0xFFFF));
                        break;
                    }
                    case 2: {
                        extent = MathUtil.abs((short)(Game.segmentData[segment][element * 7 + 3] >> 16 & 0xFFFF));
                        break;
                    }
                    case 3: {
                        extent = MathUtil.abs((short)(Game.segmentData[segment][element * 7 + 3] & 0xFFFF));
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
                this.setLaneTarget(segment, element, side ^ 0x2, half);
                // 133 leaves idleTicks below the 200 that forces a new decision.
                this.idleTicks = 133;
                return;
            }
        }
        if (this.blockedAhead && this.state[6] != 7 && (!Game.routeMode || (this.flags & 0x800) != 0x800)) {
            this.takeDamage(61439);
            this.updateVelocity();
            if (this.speed == 0) {
                this.resolveActorCollisions();
            }
        }
        if (this.state[6] != 7) {
            this.moveAndCollide();
        }
        if ((this.blockedAhead && this.state[6] != 7) || (this.state[6] == 14 && !Game.routeMode)) {
            return;
        }
        if ((Game.routeMode && this.hasReachedRoadTarget()) || this.idleTicks >= 200) {
            if (this.state[2] == -1 && isHidden()) {
                return;
            }
            if (Game.routeMode && this.state[2] != -1) {
                Game.advanceRoute(this);
            }
            if (this.hasReachedRoadTarget()) {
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
                    int turnOrder = 0;
                    // row picks one of the four turn orders. It is 2 when the first draw is below
                    // 25, plus one when the second draw exceeds 50.
                    if (MathUtil.randomRange(0, 100) < 25) {
                        turnOrder = 2;
                    }
                    if (MathUtil.randomRange(0, 100) > 50) {
                        ++turnOrder;
                    }
                    int tries = 0;
                    int side;
                    // Pick the first open exit in the chosen turn order
                    do {
                        // side is facing / 4 plus the offset, wrapped into 0..3. For example,
                        // facing 0 with -1 gives 3, and facing 12 with +2 gives 1. Word 4 holds
                        // two exit bits per side. After four tries the last side is used even if
                        // it is closed.
                        if ((side = this.state[1] / 4 + DIRECTION_TABLE[turnOrder * 4 + tries++]) < 0) {
                            side += 4;
                        }
                        else {
                            side &= 0x3;
                        }
                    } while ((exits & 3 << side * 2) == 0 && tries < 4);
                    final short packedLink;
                    // The high byte of the tile value is the neighbour segment and the low byte is
                    // the element. A high byte of 0xFF reads as -1, meaning there is nowhere to
                    // go.
                    final byte targetSegment = (byte)((packedLink = linkedElementOnSide(segment, this.state[4], side)) >>> 8);
                    final short targetElement = (short)(packedLink & 0xFF);
                    if (targetSegment == -1) {
                        return;
                    }
                    this.state[15] = (byte)(side << 2);
                    int extent = 0;
                    switch (side ^ 0x2) {
                        case 0: {
                            extent = MathUtil.abs((short)(Game.segmentData[targetSegment][targetElement * 7 + 2] >> 16 & 0xFFFF));
                            break;
                        }
                        case 1: {
                            extent = MathUtil.abs((short)(Game.segmentData[targetSegment][targetElement * 7 + 2] & 0xFFFF));
                            break;
                        }
                        case 2: {
                            extent = MathUtil.abs((short)(Game.segmentData[targetSegment][targetElement * 7 + 3] >> 16 & 0xFFFF));
                            break;
                        }
                        case 3: {
                            extent = MathUtil.abs((short)(Game.segmentData[targetSegment][targetElement * 7 + 3] & 0xFFFF));
                            break;
                        }
                    }
                    int half;
                    if ((half = extent >> 1) == 0) {
                        half = 1;
                    }
                    this.setLaneTarget(targetSegment, targetElement, side ^ 0x2, half);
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
                        deltaX = roadElementX(targetSegment, element) - this.posX;
                        deltaY = roadElementY(targetSegment, element) - this.posY;
                    }
                    else {
                        deltaX = Game.nodeX(-targetSegment, -element) - this.posX;
                        deltaY = Game.nodeY(-targetSegment, -element) - this.posY;
                    }
                    if (MathUtil.abs(deltaX) > MathUtil.abs(deltaY)) {
                        this.state[15] = (deltaX > 0) ? (byte)0 : (byte)8;
                    }
                    else {
                        this.state[15] = (deltaY > 0) ? (byte)12 : (byte)4;
                    }
                    final int side = this.state[15] >> 2;
                    int extent = 0;
                    switch (side ^ 0x2) {
                        case 0: {
                            extent = MathUtil.abs((short)(Game.segmentData[targetSegment][element * 7 + 2] >> 16 & 0xFFFF));
                            break;
                        }
                        case 1: {
                            extent = MathUtil.abs((short)(Game.segmentData[targetSegment][element * 7 + 2] & 0xFFFF));
                            break;
                        }
                        case 2: {
                            extent = MathUtil.abs((short)(Game.segmentData[targetSegment][element * 7 + 3] >> 16 & 0xFFFF));
                            break;
                        }
                        case 3: {
                            extent = MathUtil.abs((short)(Game.segmentData[targetSegment][element * 7 + 3] & 0xFFFF));
                            break;
                        }
                    }
                    int half;
                    if ((half = extent >> 1) == 0) {
                        half = 1;
                    }
                    this.setLaneTarget(targetSegment, element, side ^ 0x2, half);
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
                this.steerOntoTargetLine();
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

    private void thinkVehicle() {
        // (flags & 0x800) == 0x800 is the same test as the bit being set. States 7 and 9 are left
        // to their own cases below.
        if (blockedAhead && state[6] != 9 && state[6] != 7 && !(Game.alertedIgnoreBlock && (flags & 0x800) == 0x800)) {
            takeDamage(61439);
            updateVelocity();
            if (this.speed == 0) {
                resolveActorCollisions();
            }
        }

        if (state[6] == 12)
            driveOrStop();
        else
            moveAndCollide();

        // Below 100 idle ticks only movement runs. The behaviour switch is skipped entirely.
        if (idleTicks < 100)
            return;

        // A blocked actor takes no decisions unless it is in state 7.
        if (!(blockedAhead && state[6] != 7))
        {
            if ((Game.playerHidden || Game.playerProtected) && target == Game.player) {
                setAction((byte) 0, null);
            } else {
                switch (state[6]) {
                    case 7:
                        if (target == null) {
                            setAction((byte) 13, null);
                        } else {
                            if (this.speed == 0) {
                                this.speed = speedTable[this.level][4];
                                updateVelocity();
                                refreshSprite();
                            }
                            approachTarget();
                        }
                        break;
                    case 9:
                        if ((flags & 32) == 32 && Game.alertLevel <= 0) {
                            setAction((byte) 13, null);
                        } else {
                            chaseTarget();
                        }
                        break;
                    case 11:
                        // Fires only on the frame in which actionTimer crosses 500 (it is >= 500
                        // now and was < 500 one frameTime ago), and then only on a roll of at
                        // least 95.
                        if ((flags & 0x800) == 0 && actionTimer >= 500 && (actionTimer - MathUtil.frameTime) < 500 && MathUtil.randomRange(0, 100) >= 95) {
                            this.speed = 2050;
                            updateVelocity();
                            setAction((byte) 13, null);
                        } else {
                            takeDamage(speed);
                        }
                        break;
                    case 12:
                        // Both axis offsets must be within two move steps and at least 500 idle
                        // ticks must have passed before the path counts as finished.
                        if (MathUtil.abs(offsetX) <= 2 * MathUtil.minSpeed && MathUtil.abs(offsetY) <= 2 * MathUtil.minSpeed && idleTicks >= 500) {
                            if (state[2] == -1) {
                                if (state[7] == 9 && target == null)
                                    target = Game.player;

                                if (state[7] == 9 && target != null && target.state[0] == 2) {
                                    // The squared distance is compared, so 6400 means a range of
                                    // 80 units.
                                    if (distanceSqToUnit(target) < 6400) {
                                        actOn(2, target);
                                    } else {
                                        setAction(state[7], target);
                                    }
                                } else {
                                    setAction((byte) 13, null);
                                }
                            } else {
                                setAction(state[7], null);
                                if (state[7] == 9 || state[7] == 7) {
                                    actOn(2, target);
                                }
                            }
                        }
                        break;
                    case 13:
                        if ((flags & 0x200000) != 0) {
                            takeDamage(MathUtil.minSpeed);
                            flags &= ~0x200000;
                        } else {
                            if (actionTimer > 125) {
                                computeFacing();
                                if (this.state[15] != this.state[1]) {
                                    if (this.state[3] > 0)
                                        turnClockwise(false, flags);
                                    else
                                        turnCounterClockwise(false, flags);
                                    alignSpeed(true);
                                } else {
                                    alignSpeed(false);
                                    steerOntoTargetLine();
                                }
                                actionTimer = 0;
                            }
                            // The squared distance is compared with stats[8] squared, which needs
                            // no square root. The actor only stops while state[1] is a multiple of
                            // 4.
                            if (distanceSqToPoint(targetX, targetY) < (MathUtil.fromFixed(stats[8]) * MathUtil.fromFixed(stats[8])) && (state[1] & 0x3) == 0)
                                setAction((byte) 0, null);
                        }
                        break;
                    case 17:
                        this.speed = 0;
                        updateVelocity();
                        refreshSprite();
                        if (Game.alertLevel >= 3 && (flags & 0x20) != 0) {
                            if (Game.eventIndex >= 0) {
                                flags |= 0x800;

                            }
                            setAction((byte) 9, Game.player);
                        }
                        break;
                    case 25:
                        if (hasReachedRoadTarget()) {
                            this.speed = 0;
                            updateVelocity();
                            restoreElevation();
                            this.state[0] = 3;
                            Game.returnedCount += 1;
                            targetX = spawnX;
                            targetY = spawnY;
                            setAction((byte) 0, null);
                        } else {
                            this.speed = 2050;
                            updateVelocity();
                            if (this.state[15] == this.state[1])
                                steerOntoTargetLine();
                            else if (actionTimer > 250) {
                                computeFacing();
                                if (this.state[3] < 0)
                                    turnClockwise(false, flags);
                                else
                                    turnCounterClockwise(false, flags);
                                actionTimer = 0;
                            }
                        }
                        break;
                }

            }
        }
    }

    /**
     * forward passes the exact gap to 1000, so speed 1400 gives takeDamage(400) and 600 gives
     * heal(400). Otherwise speed is only ever raised, up to 2050, or 3300 when state[0] is 3, and
     * is never lowered.
     */
    private void alignSpeed(boolean forward) {
        if(forward) {
            if (this.speed > 1000) {
                takeDamage(this.speed - 1000);
            } else if (this.speed < 1000) {
                heal(1000 - this.speed);
            }
        } else {
            int limit = 2050;
            if (this.state[0] == 3)
                limit = 3300;


            if (this.speed < limit) {
                heal(limit - this.speed);
            }
        }
    }

    /**
     * Acts only when state[1] is a multiple of 4. For 0 and 8 only offsetY is corrected, and for 4
     * and 12 only offsetX. Inside alignTolerance the offset is zeroed so the actor does not jitter
     * around the line.
     */
    private void steerOntoTargetLine() {
        if ((this.state[1] & 0x3) != 0)
            return;

        int delta;
        if ((this.state[1] & 0x4) == 0) {
            if (MathUtil.abs(delta = targetY - this.posY) <= Game.alignTolerance)
                offsetY = 0;
            else
                offsetY = Game.alignStep * (delta < 0 ? -1 : 1);
            
        } else {
            if (MathUtil.abs(delta = targetX - this.posX) <= Game.alignTolerance)
                offsetX = 0;
            else {
                offsetX = Game.alignStep * (delta < 0 ? -1 : 1);
            }
        }
    }

    /**
     * Masking with b - 1 acts as a modulo only when b is a positive power of two; then the result
     * is always in 0..b-1. For a = 5, b = 8: (5 + 4) & 7 = 1.
     */
    private static int hashSlot(int a, int b) {
        return ((a + b / 2) & (b - 1));
    }

    // Sign of the cross product tells on which side of the segment the point lies.
    private static int orient(int x, int y, int dx, int dy, int px, int py) {
        // Both products are in fixed point and are scaled back separately before subtracting. Only
        // the sign of the result is used by callers.
        int endX = x + dx;
        int endY = y + dy;
        return MathUtil.fromFixed(((x - endX) * (py - endY))) - MathUtil.fromFixed(((y - endY) * (px - endX)));
    }

    /**
     * Builds a segment perpendicular to (dx, dy) through (x, y), from (x + dy, y - dx) to (x - dy,
     * y + dx). The sign of the result separates points on one side of that crossing line from
     * points on the other.
     */
    static int orientAt(int x, int y, int dx, int dy, int px, int py) {
        return orient(x + dy, y - dx, -(dy << 1), dx << 1, px, py);
    }

    /**
     * Returns -1 or 1 when the point lies outside a corridor around the line through (x1, y1)
     * along (dx, dy), and 0 when it lies inside. directionLength divides, so it must never be 0.
     */
    private static int sideOfLine(int x1, int y1, int dx, int dy, int directionLength, int px, int py, int radius) {
        // The perpendicular shift is (radius / 2) / directionLength applied to (-dy, dx). When dx, dy carry a
        // factor of directionLength, as the offsets passed from chaseTarget do, the corridor half-width stays
        // near radius / 2 whatever the speed.
        int shiftScale = MathUtil.toFixed(radius >> 1) / directionLength;
        int shiftX = -MathUtil.fromFixed((dy * shiftScale));
        int shiftY = MathUtil.fromFixed((dx * shiftScale));
        if (orient(x1 - shiftX, y1 - shiftY, dx, dy, px, py) >= 0)
            return -1;

        if (orient(x1 + shiftX, y1 + shiftY, dx, dy, px, py) < 0)
            return 1;

        return 0;

    }

    private void chaseTarget() {
        target = Game.player;
        if (Game.alertLevel == 0) {
            setAction((byte) 13, null);
            return;
        }

        int speed = this.speed;
        int offsetX = this.offsetX;
        int offsetY = this.offsetY;

        int multiplier = 0;

        // A stopped actor would pass rot = 0 to sideOfLine. A unit speed and offsets taken from
        // the current 16-step heading give it a direction to test against.
        if (this.speed == 0) {
            speed = MathUtil.toFixed(1);
            offsetX = MathUtil.toFixed(MathUtil.cos(256 - 16 * this.state[1])) / Game.speedDivisor;
            offsetY = MathUtil.toFixed(MathUtil.sin(256 - 16 * this.state[1])) / Game.speedDivisor;
        }

        // A state[17] of -1 reverses the probe direction, so every side test below runs against
        // the flipped heading.
        if (state[17] == -1) {
            offsetX = -offsetX;
            offsetY = -offsetY;
        }

        int distance = approxDistanceToUnit(target);
        // Stops when the target is not moving or time is frozen and distance / 10 <= 3600, that
        // is, distance up to 36009. It does not return, so steering below still runs this frame.
        if ((target.speed == 0 || (target.offsetX == 0 && target.offsetY == 0) || Game.frozen) && (distance / 10 <= 3600)) {
            this.speed = 0;
            updateVelocity();
            refreshSprite();
            if (blocked) {
                restoreElevation();
                state[0] = 3;
                blocked = false;
            }
        }

        int turnDelta;
        // Re-planning is throttled to once per 250 time units. Between re-plans, changeSpeedStage
        // reuses the multiplier stored last time.
        if (actionTimer > 250) {
            if (orientAt(posX, posY, offsetX, offsetY, target.posX, target.posY) <= 0) {
                // In this branch the aim point leads the target by 256 ticks of its velocity (<<
                // 8). The other branch leads by only 4 ticks (<< 2).
                targetX = target.posX + (target.offsetX << 8);
                targetY = target.posY + (target.offsetY << 8);
                if (state[17] != -1 && this.speed >= FAST_CHASE_SPEED) {
                    turnDelta = -sideOfLine(posX, posY, offsetX, offsetY, speed, targetX, targetY, MathUtil.toFixed(32));
                } else {
                    turnDelta = sideOfLine(posX, posY, offsetX, offsetY, speed, targetX, targetY, MathUtil.toFixed(32));

                }
                this.chaseThrottle = -1;

            } else {
                targetX = target.posX + (target.offsetX << 2);
                targetY = target.posY + (target.offsetY << 2);
                turnDelta = -sideOfLine(this.posX, this.posY, offsetX, offsetY, speed, this.targetX, this.targetY, MathUtil.toFixed(32));
                this.chaseThrottle = 1;
            }
            this.state[1] += turnDelta;
            // state[1] wraps to one of 16 headings. The heading angle is 256 - 16 * state[1], so
            // state[1] = 4 gives 192, the same mapping used for cos and sin above.
            this.state[1] &= 0xF;
            this.heading = MathUtil.toFixed(256 - this.state[1] * 16);
            this.actionTimer = 0;
        }
        changeSpeedStage(this.chaseThrottle);
        updateVelocity();
        refreshSprite();
    }

    // Toggles the blink phase every 8000 time units.
    public static void tickBlink() {
        blinkTimer += MathUtil.frameTime;
        if (blinkTimer >= 8000) {
            blinkPhase = !blinkPhase;
            // The timer is reset rather than reduced, so any overshoot past 8000 is dropped.
            blinkTimer = 0;
        }
    }

    private static void drawTrafficLights(Actor actor) {
        if (actor.state[0] != 5 || actor.animId != 5)
            return;

        Frame frame;
        int[] parts = (frame = Game.frames[actor.kind]).getPoints(actor.sheetFrame);
        int scrollLayerX = 0;
        int scrollLayerY = 0;
        // Frames 3, 21 and 28 use the opposite phase, so the two frame groups alternate.
        boolean lightPhase = blinkPhase;

        if (actor.sheetFrame == 3 || actor.sheetFrame == 21 || actor.sheetFrame == 28) {
            lightPhase = !lightPhase;
        }

        // The first four entries are skipped, and the rest are read as (x, y) pairs.
        for (int p = 4; p < parts.length; p += 2) {
            if (parts[p + 1] == 86) {
                parts[p + 1] = -170;
            }
            int px = MathUtil.fromFixed(actor.posX) + parts[p];
            int py = MathUtil.fromFixed(actor.posY) + parts[p + 1];

            // Flag bit 1 mirrors part offsets on X and flag bit 2 mirrors them on Y.
            if ((actor.flags & 1) == 1) {
                px = MathUtil.fromFixed(actor.posX) - parts[p];
            }

            if ((actor.flags & 2) == 2) {
                py = MathUtil.fromFixed(actor.posY) - parts[p + 1];
            }

            int screenX = px - TileMap.getScrollX(scrollLayerX);
            int screenY = py - TileMap.getScrollY(scrollLayerY);

            int lightFrame = 22;
            if (actor.sheetFrame == 3 || actor.sheetFrame == 21 || actor.sheetFrame == 28) {
                lightFrame = 25;
            }

            // In the visible phase the last 1000 units of the 8000-unit cycle use the next layer
            // up, and the rest use layer + 2.
            if (!lightPhase) {
                if (blinkTimer > 7000)
                    lightFrame += 1;
                else
                    lightFrame += 2;
            }
            frame.drawFrame(MathUtil.graphics, lightFrame, screenX, screenY, actor.flags);
        }
    }

    /**
     * state[2] is the script index, and -1 means no script. state[16] is the byte offset of the
     * current command, and -1 means not yet started. The offset moves on by the length of the
     * current opcode.
     */
    final void advanceScript() {
        if (state[2] == -1)
            return;

        if (state[16] == -1) {
            state[16] = 0;
        } else {
            state[16] += Game.commandLengths[Game.scripts[state[2]][state[16] + 0]];
        }

        runScript();
    }

    final void runScript() {
        if (state[2] == -1)
            return;

        if (state[16] == -1) {
            state[16] = 0;
        }

        // Commands that set no destination leave -1 here.
        targetX = -1;
        targetY = -1;

        // Running past the end of the script halts all motion.
        if (state[16] >= Game.scripts[state[2]].length) {
            this.speed = 0;
            this.offsetY = 0;
            this.offsetX = 0;
            return;
        }

        byte[] seq;
        byte arg = (seq = Game.scripts[state[2]])[state[16] + 1];

        switch (seq[state[16] + 0]) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 20:
                byte cellArg;
                // When both bytes are negative they are negated cell and slot indices. Otherwise
                // they pick an object, and the actor aims at the object's centre.
                if ((cellArg = seq[state[16] + 1 + 1]) < 0 && arg < 0) {
                    int tile = TileMap.cells[-cellArg] & 0x1F;

                    targetX = getWaypointX(tile, -arg) + MathUtil.toFixed(TileMap.cellX(-cellArg));
                    targetY = getWaypointY(tile, -arg) + MathUtil.toFixed(TileMap.cellY(-cellArg));

                    state[4] = (byte) -arg;
                    state[5] = (byte) tile;

                } else {
                    int tile = TileMap.cells[cellArg] & 0x1F;
                    // With no layer for that cell the command does nothing, and targetX and
                    // targetY stay -1.
                    if (Game.targetObjects[TileMap.cells[cellArg] & 0x1F] == null) {
                        return;
                    }
                    targetX = Game.objectX(cellArg, arg) + MathUtil.toFixed(Game.objectWidth(cellArg, arg) / 2);
                    targetY = Game.objectY(cellArg, arg) + MathUtil.toFixed(Game.objectHeight(cellArg, arg) / 2);

                    state[4] = arg;
                    state[5] = (byte) tile;
                }
                faceToward(targetX, targetY);
                if (seq[state[16] + 0] == 5) {
                    setAnimFrame(this, 167, state[1], -1);
                } else if (seq[state[16] + 0] == 3 || seq[state[16] + 0] == 4) {
                    setAnimFrame(this, 166, state[1], -1);
                } else if (seq[state[16] + 0] == 20) {
                    setAnimFrame(this, 166, (byte) ((state[1] + 2) & 0x3), -1);
                } else {
                    setAnimFrame(this, 1, state[1], -1);
                }

                break;
            case 8:// wait
                // The value is counted down by frameTime in actOnScript, so arg 3 waits 3000 time
                // units.
                this.waitCountdown = arg * 1000;
                this.idleTicks = 0;
                setSpeed(0);
                break;
            case 12:
            case 15:
                this.target = Game.findActor(4, arg);
                if (target == null) {
                    target = Game.findActor(-1, arg);
                }
                setAction((byte) 9, this.target);
                break;
            case 16: {
                byte loopCount = seq[state[16] + 1 + 2];
                byte start = seq[state[16] + 1 + 1];
                setSpeed(0);
                this.kind = 14 + arg;
                sprite.setSheet(Game.frames[14 + arg]);
                // arg indexes FACING_FRAME_STRIDES, so it must be 0..4. Example: arg 1, state[1] 2 and
                // start 5 give 5 + 96 * 2 = 197.
                int animationIndex = start + FACING_FRAME_STRIDES[arg] * state[1];
                sprite.setMirror(0);
                sprite.setAnimation(animationIndex, loopCount);
                break;
            }
            case 19:
                setAction(arg, Game.player);
                aiActive = true;
                advanceScript();
                if (arg == 9)
                    break;
                return;
            case 21:
                this.target = Game.findActor(2, arg);
                if (target == null) {
                    target = Game.findActor(-1, arg);
                }
                this.waitCountdown = 10000;
                break;
            default:
                break;
        }

    }

    /**
     * Commands are evaluated only after 200 idle ticks or once stopped. Until then the actor just
     * keeps moving.
     */
    private void actOnScript() {
        if (idleTicks >= 200 || speed == 0) {
            idleTicks = 0;

            int dist;
            if (state[6] == 7 || state[6] == 8) {
                dist = distanceSqToUnit(Game.player);
                // dist > 0 ignores a coincident player. In state 7 the player must be within 80
                // units, in state 8 within 100, and either one drops the script.
                if (dist > 0 &&
                        ((state[6] == 7 && dist < 6400) || ((state[6] == 8) && dist < 10000))) {
                    state[2] = -1;
                    return;
                }
            }

            // This reads Game.scripts[state[2]], so state[2] must name a script here.
            if (state[16] < Game.scripts[state[2]].length) {
                byte[] seq;
                byte arg = (seq = Game.scripts[state[2]])[state[16] + 1];

                switch (seq[state[16] + 0]) {
                    default:
                        break;
                    case 2:
                        state[1] = (byte) (arg / 4);
                        setAnimFrame(this, 0, state[1], -1);
                        advanceScript();
                        return;
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 20:
                        moveAndCollide();

                        if (seq[state[16] + 0] == 5) {
                            setAnimFrame(this, 167, state[1], -1);
                            setSpeed(Game.runSpeed);

                        } else {
                            setAnimFrame(this, 166, state[1], -1);
                            setSpeed((short) Game.walkSpeed);
                        }

                        if (seq[state[16] + 0] == 7) {
                            flags |= 0x10000000;
                        }

                        if (seq[state[16] + 0] == 4) {
                            flags |= 0x10000;
                        }

                        if (isPastTarget()) {
                            this.flags &= ~0x10000000;
                            if (seq[state[16] + 0] == 20) {
                                state[1] = (byte) ((state[1] + 2) & 0x3);
                            }
                            setAnimFrame(this, 0, (byte) (state[1] % 4), -1);
                            advanceScript();
                        }
                        break;
                    case 6:
                        this.state[1] = this.state[4];
                        this.target = null;
                        moveAndCollide();
                        break;
                    case 8:
                        waitCountdown -= MathUtil.frameTime;
                        if (waitCountdown <= 0) {
                            advanceScript();
                            return;
                        }
                        break;
                    case 10:
                        // Jumps to command number arg by replaying advanceScript from the start, so
                        // arg 2 lands on the third command. Each step also runs that command's
                        // setup in runScript.
                        state[16] = 0;
                        for (int n = 0; n < arg; ++n) {
                            advanceScript();
                        }
                        break;
                    case 11:
                        if (Game.scriptLooping && (flags & 0x800) != 0) {
                            Game.raiseAlarm();
                            return;
                        } else {
                            returnToPool();
                            advanceScript();
                            return;
                        }
                    case 12:
                        if (this.target == null || this.target.stats[0] <= 0) {
                            setAction((byte) 0, Game.player);
                            advanceScript();
                            return;
                        }

                        faceTarget();
                        int distanceSq;
                        // 2500 is 50 units squared. A distance of 0 is treated like a far target.
                        if ((distanceSq = distanceSqToUnit(this.target)) <= 0 || distanceSq >= 2500) {

                            if (speed > Game.runSpeed) {
                                setAnimFrame(this, 167, state[1], -1);
                            } else {
                                heal(stats[6]);
                                setAnimFrame(this, 166, state[1], -1);
                            }
                            aggroTimer = 0;
                        } else {

                            if (this.speed >= 0) {
                                takeDamage(speed - 0);
                                this.takeTurn(false);
                            }
                        }
                        updateVelocity();
                        break;
                    case 13:
                        actOn(1, Game.findActor(-1, arg));
                        advanceScript();
                        break;
                    case 14: {
                        if (arg == 1) {
                            this.flags |= 0x40000000;
                            stats[0] = 1;
                            state[1] = 0;
                            setAnimFrame(this, 29, state[1], -1);
                        } else {
                            this.flags &= ~0x40000000;
                        }
                        advanceScript();
                        break;
                    }
                    case 15:
                        if (target != null) target.actOn(7, null);
                        advanceScript();
                        return;
                    case 16:
                        if (this.sprite.isFinished()) {
                            advanceScript();
                        }
                        break;
                    case 17:
                        stepMove();
                        if (!isAggro) advanceScript();
                        break;
                    case 18:
                        updateSprite2();
                        if (!isMoving) {
                            advanceScript();
                        }
                        break;
                    case 21:
                        if (this.waitCountdown > 0) {
                            waitCountdown -= MathUtil.frameTime;
                        }
                        if (waitCountdown <= 0) {
                            target = null;
                            this.speed = 0;
                            this.updateVelocity();
                            advanceScript();
                            return;
                        } else {
                            if (this.target == null || this.target.state[0] == 6) {
                                target = null;
                                this.speed = 0;
                                this.updateVelocity();
                                advanceScript();
                                return;
                            }
                            walkTowardPoint(target.posX, target.posY);

                            dist = MathUtil.fromFixed(approxMagnitude((target.posX - this.posX), (target.posY - this.posY)));

                            // && binds tighter than ||. The command ends either when the actor is
                            // blocked by the target itself, or when it is within 48 units.
                            if (((flags & 0x200000) == 0x200000) && blockedBy == target || dist <= 48) {
                                target = null;
                                this.speed = 0;
                                this.updateVelocity();
                                advanceScript();
                            }
                        }
                        break;
                }

            } else {
                if (Game.scriptLooping) {
                    // Shift binds looser than +, so this is state[1] >> 2. state[1] = 9 restarts
                    // script 2.
                    state[2] = (byte) (0 + (state[1]) >> 2);
                    state[16] = 0;
                    Game.resetScript(this, -1);
                } else {
                    state[2] = -1;
                }
            }
            // (flags & 0x18) == 24 needs both bits set on the player.
            if (state[6] == 18 &&
                    (isTargetNear() || (
                            (Game.player.state[3] != 2) &&
                                    (Game.player.flags & 0x18) == 24 &&
                                    approxDistanceToUnit(Game.player) <= Game.sightRange))) {
                fireAttack();
            }
            idleTicks = 0;
        } else {
            moveAndCollide();
        }
    }

    /**
     * Every probe saves position and layer, runs resolveMove, then restores them. Only the
     * 0x200000 flag and the direction survive a probe.
     */
    private void steerToward() {
        int startY, startX, startLayer;
        startY = this.posY;
        startX = this.posX;
        startLayer = this.layer;
        int speed = 0;

        if (this.detouring || (flags & 0x200000) == 0x200000) {
            if ((flags & 0x200000) == 0x200000) {
                // First re-tests the last detour direction. The loop then steps back by
                // detourTurnStep, up to 4 quarter turns, while the probe stays blocked.
                this.state[1] += this.detourTurnStep;
                this.state[1] &= 3;

                this.updateVelocity();
                updateHitPolygon(this);
                this.resolveMove(false);

                this.posX = startX;
                this.posY = startY;
                this.layer = startLayer;
            }

            this.detouring = false;

            for (int k = 0; k < 4 && (flags & 0x200000) == 0x200000; ++k) {
                this.detouring = true;
                this.state[1] -= this.detourTurnStep;
                this.state[1] &= 3;

                this.updateVelocity();
                updateHitPolygon(this);
                this.resolveMove(false);

                this.posX = startX;
                this.posY = startY;
                this.layer = startLayer;
            }

            // detouring ends true whenever at least one turn was tried, and the last tried direction
            // is kept. It is false only when the first probe was clear.
            if (this.detouring)
                return;
        }

        byte dir = this.state[1];
        int savedHeading = this.heading;
        int savedOffsetX = this.offsetX;
        int savedOffsetY = this.offsetY;

        this.heading = MathUtil.fromFixed(bearingOf(targetX - posX, targetY - posY));
        this.offsetX = MathUtil.cos(this.heading) * (this.speed / Game.speedDivisor);
        this.offsetY = MathUtil.sin(this.heading) * (this.speed / Game.speedDivisor);

        // Picks the dominant axis: 0 for +X, 2 for -X, 3 for +Y and 1 for -Y. A tie goes to the Y
        // branch.
        if (MathUtil.abs(offsetX) > MathUtil.abs(offsetY)) {
            if (offsetX > 0) {
                state[1] = 0;
            } else {
                state[1] = 2;
            }
        } else {
            if (offsetY > 0) {
                state[1] = 3;
            } else {
                state[1] = 1;
            }
        }
        this.resolveMove(false);
        posX = startX;
        posY = startY;
        this.layer = startLayer;

        // Still blocked when aimed straight at the target, so the previous heading and offsets are
        // restored.
        if ((flags & 0x200000) == 0x200000) {
            heading = savedHeading;
            this.state[1] = dir;
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
            this.detouring = true;
            return;
        }

        // A roll of 0 becomes -1 so the next detour never turns by 0.
        this.detourTurnStep = MathUtil.randomRange(0, 2);
        if (detourTurnStep == 0)
            this.detourTurnStep = -1;
    }

    /**
     * Any exact tie in |dx| and |dy| goes to the Y test, and a player on the same spot gives dir
     * -1, which never matches. Facing the player sets target even when it is out of range.
     */
    private boolean isTargetNear() {
        if (hoverActor != null) {
            if (60 >= MathUtil.fromFixed(approxDistanceToUnit(hoverActor)) && hasSightOf(hoverActor)) {
                return true;
            }
        }

        int dy = Game.player.posY - posY;
        int dx = Game.player.posX - posX;
        int dir = -1;

        // Direction in which the player lies
        if (MathUtil.abs(dy) < MathUtil.abs(dx)) {
            if (dx < 0) {
                dir = 2;
            } else if (dx > 0) {
                dir = 0;
            }
        } else if (dy < 0) {
            dir = 1;
        } else if (dy > 0) {
            dir = 3;
        }

        if (dir == this.state[1]) {
            target = Game.player;
            if (60 >= MathUtil.fromFixed(approxDistanceToUnit(Game.player)) && hasSightOf(target)) {
                return true;
            }
        }

        return false;
    }

    /**
     * abilityId is used once. Afterwards the default action 9 applies again.
     */
    private void fireAttack() {
        state[2] = -1;
        aiActive = true;
        aggression = 100;
        if (abilityId != -1) {
            setAction((byte) abilityId, Game.player);
        } else {
            setAction((byte) 9, Game.player);
        }
        if (Game.eventIndex != -1 && Game.alarmEnabled) {
            Game.raiseAlarm();
        }
        abilityId = -1;
    }

    private void idleUpdate() {
        if (speed != 0) {
            moveAndCollide();
        }
        idleBehavior();
    }

    // Sets up the incremental line stepping state between two grid points.
    private static void initLine(int x0, int y0, int x1, int y1, int stride) {
        // Bresenham setup on a flat grid where a cell index is x + y * stride. lineMajorStep is
        // the major-axis step and lineMinorStep the minor-axis step, each ±1 or ±stride. A tie in
        // length goes to the Y-major branch.
        int dx = x1 - x0;
        int dy = y1 - y0;
        if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
            if (dx < 0) {
                lineErrorDecrease = -dx;
                lineMajorStep = -1;
            } else {
                lineErrorDecrease = dx;
                lineMajorStep = 1;
            }
            if (dy < 0) {
                lineErrorIncrease = -dy;
                lineMinorStep = -stride;
            } else {
                lineErrorIncrease = dy;
                lineMinorStep = stride;
            }
        } else {
            if (dy < 0) {
                lineErrorDecrease = -dy;
                lineMajorStep = -stride;
            } else {
                lineErrorDecrease = dy;
                lineMajorStep = stride;
            }
            if (dx < 0) {
                lineErrorIncrease = -dx;
                lineMinorStep = -1;
            } else {
                lineErrorIncrease = dx;
                lineMinorStep = 1;
            }
        }
        // Example: (0,0) to (4,1) with stride 10 gives lineErrorIncrease 2, lineErrorDecrease 8, lineError -2,
        // lineStepsLeft 4, linePos 0, lineMajorStep 1 and lineMinorStep 10.
        lineErrorIncrease <<= 1;
        lineError = lineErrorIncrease - lineErrorDecrease;
        lineStepsLeft = lineErrorDecrease;
        lineErrorDecrease <<= 1;
        linePos = x0 + y0 * stride;
    }


    /**
     * Pursuit step of action 7: the goal point follows the target, and every 125 time units the
     * actor turns one step toward it, as action 13 does for a fixed point.
     */
    private void approachTarget() {
        followTarget();
        if (actionTimer > 125) {
            computeFacing();
            if (this.state[15] != this.state[1]) {
                if (this.state[3] > 0)
                    turnClockwise(false, flags);
                else
                    turnCounterClockwise(false, flags);
                alignSpeed(true);
            } else {
                alignSpeed(false);
                steerOntoTargetLine();
            }
            actionTimer = 0;
        }
    }

    /** Puts the actor back on the height of the ground it stands on when its trip ends. */
    private void restoreElevation() {
        layer = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) & 0x1F;
    }

    /** Action 19 watches its cone: once it sees its target it gives chase. */
    private void idleBehavior() {
        if (target != null && hasSightOf(target))
            setAction((byte) 9, target);
    }

    // advances the traced line by one step; false once all steps are done
    private static boolean stepLine() {
        // Pre-decrement: a trace started with lineStepsLeft = N yields N - 1 steps, and one started
        // with lineStepsLeft <= 1 yields none, so the caller's loop treats that line as clear.
        if (--lineStepsLeft < 1) return false;
        // lineError is an error term. Once it is non-negative it is reduced by lineErrorDecrease and
        // linePos takes the extra lineMinorStep step. Every step then adds lineErrorIncrease to the error and
        // lineMajorStep to the position.
        if (lineError > -1) {
            lineError -= lineErrorDecrease;
            linePos += lineMinorStep;
        }
        lineError += lineErrorIncrease;
        linePos += lineMajorStep;
        return true;
    }

    private static int currentLineCell() {
        return linePos;
    }

    private void assignTarget(Actor target, int newState, int chain) {
        // An actor already in a chain keeps its current target.
        if (chainIndex > 0) return;
        if ((flags & 0x20) == 32) chain = 1;
        switchActionKeepingTarget(newState);
        this.target = target;
        // -1 means no path table is held. The bounds check in engage relies on this.
        pathTableIndex = -1;
        this.chainIndex = chain;
    }

    private void resetPath() {
        chainIndex = 0;
        // -1 means no retry direction is pending; see approachCoverSpot.
        retryDirection = -1;
    }

    private void setPathPosition(int tileType, int index) {
        this.pathTableIndex = tileType;
        this.pathEntryOffset = index;
    }

    /**
     * Switch to a new behavior state, keeping the previous one in state[7]
     * and clearing the per-state counters.
     */
    private void switchActionKeepingTarget(int newState) {
        // Re-entering the current state is a no-op. state[7] thus keeps the real previous state,
        // which followLeader returns to, and the per-state counters are not reset every tick.
        if (state[6] == newState) return;
        state[7] = state[6];
        state[6] = (byte) newState;
        stateHitTotal = 0;
        stateShotCount = 0;
        chainLen = 0;
        stateElapsed = 0;
    }

    // === Path/navigation helpers ===

    /**
     * Pick the nearest free path entry of the current tile whose direction leads
     * toward the target, and store it as the path position.
     */
    private boolean findNearestCoverSpot() {

        if (Game.pathTables == null) return false;

        // Tile size in pixels is the layer size divided by the grid. posX and posY are fixed
        // point, so they are converted before dividing.
        int tileW = TileMap.getWidth(0) / TileMap.cols;
        int tileH = TileMap.getHeight(0) / TileMap.rows;
        int tileCol = MathUtil.fromFixed(posX) / tileW;
        int tileRow = MathUtil.fromFixed(posY) / tileH;
        int tileIndex = tileCol + tileRow * TileMap.cols;
        // Only the low 5 bits index pathTables, so tileType is 0-31.
        int tileType = (int)(TileMap.cells[tileIndex]) & 0x1F;


        short[] tableRow;
        if ((tableRow = Game.pathTables[tileType]) == null) return false;

        int bestIndex = -1, bestCost = 0;
        int baseX = tileCol * tileW;
        int baseY = tileRow * tileH;

        // search path data entries in groups of 5:
        // [offsetX, offsetY, taken flag, direction, alternate direction]
        int k = 0;
        while (k < tableRow.length) {
            // While an entry is held (attachKind != -1), that same entry is skipped so a different
            // one is chosen.
            if (attachKind != -1 && tileType == pathTableIndex && k == pathEntryOffset) {
                k += 5; continue;
            }
            int entryStart = k;
            short offX = tableRow[k++], offY = tableRow[k++];
            short takenFlag = tableRow[k++];
            // The trailing k++ skips the alternate direction, keeping k on 5-short boundaries.
            short dirCode = tableRow[k++]; k++;

            // A positive taken flag means the entry is in use. occupyCoverSpot sets it to 1, and
            // leaving the entry sets it back to 0.
            if (takenFlag > 0) continue;
            int cx = offX + baseX, cy = offY + baseY;
            int cost;

            if (!canMoveTowards(dirCode, MathUtil.toFixed(cx), MathUtil.toFixed(cy),
                    target.posX, target.posY))
                continue;

            // cost is in pixels. Entries 400 or more away are ignored.
            if ((cost = approxMagnitude(cx - MathUtil.fromFixed(posX), cy - MathUtil.fromFixed(posY))) >= 400) continue;

            // With an entry already held, candidates nearer to the target than the actor itself
            // are dropped.
            if (attachKind != -1) {
                int currentCost, newCost;
                currentCost = approxMagnitude(target.posX - posX, target.posY - posY);
                if ((newCost = approxMagnitude(target.posX - MathUtil.toFixed(cx), target.posY - MathUtil.toFixed(cy))) < currentCost)
                    continue;
            }

            // Strict less-than keeps the earliest entry on ties.
            if (bestIndex != -1 && cost >= bestCost) continue;

            bestIndex = entryStart;
            bestCost = cost;
            // pathEntryX and pathEntryY hold the entry in pixels, not fixed point.
            pathEntryX = cx;
            pathEntryY = cy;
        }

        if (bestIndex == -1) return false;
        setPathPosition(tileType, bestIndex);
        return true;
    }

    /**
     * Get direction from this actor to target position (0-15 range).
     * Converts the delta to a direction using quantizeDirection.
     */
    final int getDirectionTo(int tx, int ty) {
        return directionBetween(posX, posY, tx, ty);
    }

    /**
     * Static direction calculation between two fixed-point positions.
     */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        // & 0xF keeps 16 directions. Callers take (d >> 2) & 3 for four, so 9 becomes 2.
        return quantizeDirection(x2 - x1, y2 - y1) & 0xF;
    }

    // === Movement helpers ===

    /**
     * Set target position and start moving.
     */
    private void walkTowardPoint(int tx, int ty) {
        this.targetX = tx;
        this.targetY = ty;
        this.speed = Game.walkSpeed;
        if (offsetX == 0 && offsetY == 0)
            updateVelocity();
        steerToward();
        setAnimFrame(this, 167, state[1], 1);
    }

    /**
     * Check if moving in a direction from position (x,y) would step away from target.
     * Returns true if the movement is valid (toward target or neutral).
     */
    private static boolean canMoveTowards(int dir, int x, int y, int tx, int ty) {
        // Direction codes: 0 = +x, 1 = -y, 2 = -x, 3 = +y, as in takeCoverAtSpot.
        int stepX, stepY;
        if (dir == 2 || dir == 0) { // horizontal direction
            stepY = 0;
            stepX = (dir == 2) ? -1 : 1;
        } else { // vertical direction
            stepX = 0;
            stepY = (dir == 1) ? -1 : 1;
        }

        int dx = tx - x;
        int dy = ty - y;
        // A zero delta counts as positive, so a negative step is rejected when the target is level
        // on that axis.
        int sdx = dx < 0 ? -1 : 1;
        int sdy = dy < 0 ? -1 : 1;

        if (sdx == -stepX || sdy == -stepY) return false;
        // A step along an axis where the target is under 10 pixels away is rejected. For example,
        // code 2 fails with the target 5 pixels to the left and passes at 50.
        if (MathUtil.abs(MathUtil.fromFixed(dx)) < 10 && sdx == stepX) return false;
        if (MathUtil.abs(MathUtil.fromFixed(dy)) < 10 && sdy == stepY) return false;
        return true;
    }

    // === Line-of-sight and path checking ===

    /**
     * Check if path to target has no blocking tiles.
     */
    private boolean canReachTarget() {
        return checkPath(
                MathUtil.fromFixed(target.posX),
                MathUtil.fromFixed(target.posY)
        );
    }

    /**
     * Core path check: trace line from actor to (tx, ty) checking for blocking tiles.
     * Blocked where a tile rises more than the allowed levels above the actor's layer
     * while staying below the height limit.
     */
    private boolean checkPath(int tx, int ty) {
        int span = TileMap.layerInfo[0][2] * TileMap.cols;
        // The trace starts 32 pixels above the actor's position. Both ends are shifted with the
        // same span.
        initLine(TileMap.toColumn(MathUtil.fromFixed(posX), span),
                TileMap.toRow(0, MathUtil.fromFixed(posY) - 32),
                TileMap.toColumn(tx, span),
                TileMap.toRow(0, ty), span);

        int maxHeightDelta = 2;
        int maxHeight = 15;

        // target with attack kind 0: stricter limits, trace shifted by its direction
        if (target != null && target.attachKind == 0 && (flags & 0x18) != 24) {
            maxHeightDelta = 1;
            maxHeight = 16;

            // The end point moves 16 pixels only when the actor is on that side of the target. For
            // case 0, the actor must be to its right.
            switch (target.attachSide) {
                case 0: if (posX > target.posX)
                    initLine(TileMap.toColumn(MathUtil.fromFixed(posX), span),
                            TileMap.toRow(0, MathUtil.fromFixed(posY) - 32),
                            TileMap.toColumn(tx + 16, span),
                            TileMap.toRow(0, ty), span);
                    break;
                case 1: if (posY < target.posY)
                    initLine(TileMap.toColumn(MathUtil.fromFixed(posX), span),
                            TileMap.toRow(0, MathUtil.fromFixed(posY) - 32),
                            TileMap.toColumn(tx, span),
                            TileMap.toRow(0, ty - 16), span);
                    break;
                case 2: if (posX < target.posX)
                    initLine(TileMap.toColumn(MathUtil.fromFixed(posX), span),
                            TileMap.toRow(0, MathUtil.fromFixed(posY) - 32),
                            TileMap.toColumn(tx - 16, span),
                            TileMap.toRow(0, ty), span);
                    break;
                case 3: if (posY > target.posY)
                    initLine(TileMap.toColumn(MathUtil.fromFixed(posX), span),
                            TileMap.toRow(0, MathUtil.fromFixed(posY) - 32),
                            TileMap.toColumn(tx, span),
                            TileMap.toRow(0, ty + 16), span);
                    break;
            }
        }

        while (stepLine()) {
            // The 0xFFFFFF1F mask clears bits 5-7, so flag bits such as 0x40 never count as
            // height.
            int cellHeight = Game.tileFlags(0, currentLineCell()) & 0xFFFFFF1F;
            // Only a cell more than maxHeightDelta above the actor's layer and below maxHeight
            // blocks. With layer 3 and the default limits, a cell of 6 blocks, 5 does not, and 15
            // never does.
            if (cellHeight - layer > maxHeightDelta && cellHeight < maxHeight) return false;
        }
        return true;
    }

    /**
     * Line of sight check to a tile position.
     * Returns false if a tile without bit 0x40 rises too far above the actor (up to height 15).
     */
    private boolean checkLineOfSight(int tx, int ty) {
        int span = TileMap.layerInfo[0][2] * TileMap.cols;
        initLine(TileMap.toColumn(MathUtil.fromFixed(posX), span),
                TileMap.toRow(0, MathUtil.fromFixed(posY)),
                TileMap.toColumn(tx, span),
                TileMap.toRow(0, ty), span);

        int maxHeightDelta = 2;
        // Flag 0x20 tightens the limit only while alertLevel is at most 3.
        if ((flags & 0x20) == 32 && Game.alertLevel <= 3)
            maxHeightDelta = 1;

        while (stepLine()) {
            int cellHeight = Game.tileFlags(0, currentLineCell()) & 0xFFFFFF1F;
            boolean notBlocking = (Game.tileFlags(0, currentLineCell()) & 0x40) == 0;
            // Cells with bit 0x40 never block here, whatever their height. Height 15 still counts
            // as blocking, unlike checkPath's limit.
            if (cellHeight - layer > maxHeightDelta && cellHeight <= 15 && notBlocking) return false;
        }
        return true;
    }

    /**
     * Check if this actor has line of sight to the given actor.
     * Uses the same ray-casting as checkPath but returns true if no blocking tiles.
     */
    private boolean hasSightOf(Actor unit) {
        int span = TileMap.layerInfo[0][2] * TileMap.cols;
        if (unit == null) return false;

        int unitX = MathUtil.fromFixed(unit.posX);
        // Aims 16 pixels above the unit. Here a cell equal to maxHeight still blocks, unlike in
        // checkPath.
        int unitY = MathUtil.fromFixed(unit.posY) - 16;
        initLine(
                TileMap.toColumn(MathUtil.fromFixed(posX), span),
                TileMap.toRow(0, MathUtil.fromFixed(posY) - 32),
                TileMap.toColumn(unitX, span),
                TileMap.toRow(0, unitY), span);

        int maxHeightDelta = 2;
        int maxHeight = 15;
        if (target != null && target == Game.player &&
                target.attachKind == 0 && (flags & 0x18) != 24) {
            maxHeightDelta = 1;
            maxHeight = 16;
        }

        while (stepLine()) {
            int cellHeight = Game.tileFlags(0, currentLineCell()) & 0xFFFFFF1F;
            if (cellHeight - layer > maxHeightDelta && cellHeight <= maxHeight)
                return false;
        }
        return true;
    }

    // === Path-following movement ===

    /**
     * Follow pre-calculated waypoint path from tile path data.
     * Uses the path step at pathEntryOffset+3 as movement direction.
     */
    private void takeCoverAtSpot() {
        target = target2 = target;

        short[] tableRow = Game.pathTables[pathTableIndex];
        state[1] = (byte) tableRow[pathEntryOffset + 3];
        updateVelocity();
        this.moveRetryDepth = 0;

        int dx = 0, dy = 0;
        switch (state[1]) {
            case 0: dx = 1; break;
            case 1: dy = -1; break;
            case 2: dx = -1; break;
            case 3: dy = 1; break;
        }
        // Moving down (code 3) first shifts the actor 16 pixels down before stepping.
        if (state[1] == 3) posY += MathUtil.toFixed(16);

        tryTakeCover(TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY)), dx, dy);
        setCoverSide(dx, dy);
        // The animation uses the opposite of the path direction: (d + 2) & 3 maps 0 to 2 and 1 to
        // 3.
        setAnimFrame(this, animFrame, (byte) ((state[1] + 2) & 3), 1);
    }

    /**
     * Leave the current path entry: clears the attack kind, steps 16 pixels
     * off the entry and frees it.
     */
    private void leaveCoverSpot() {

        attachKind = -1;
        short code; int dx, dy;
        // This mapping is the reverse of canMoveTowards (code 2 gives +x, code 1 gives +y), so the
        // actor backs 16 pixels off against the entry's direction.
        if ((code = Game.pathTables[pathTableIndex][pathEntryOffset + 3]) == 2 || code == 0) {
            dy = 0;dx = code == 2 ? 1 : -1;
        } else {
            dx = 0;dy = code == 1 ? 1 : -1;
        }

        posX += MathUtil.toFixed(16 * dx);
        posY += MathUtil.toFixed(16 * dy);
        // Clearing the taken flag lets findNearestCoverSpot offer the entry again.
        Game.pathTables[pathTableIndex][pathEntryOffset + 2] = 0;
    }

    // === Enemy targeting ===

    /**
     * Search for the nearest enemy of a specific type in the entity list.
     * Searches entities with state[0]==7 and state[8] in [firstItemType, endItemType).
     */
    private Actor findClosestItem(int firstItemType, int endItemType) {
        Actor found = null;
        for (Actor walker = firstActor; walker != null; walker = walker.nextActor) {
            if (walker.state[0] != 7) continue;
            if (walker.state[8] < firstItemType || walker.state[8] >= endItemType) continue;
            int dist = approxMagnitude(walker.posX - posX, walker.posY - posY);
            // bestDistance is static and shared. The first match is always taken, so its old value
            // does not matter, but afterwards it holds this search's result.
            if (found == null || dist < bestDistance) {
                bestDistance = dist;
                found = walker;
            }
        }
        return found;
    }

    // === State transitions ===

    /**
     * Stop moving and reset the animation.
     */
    private void stopMoving() {
        setAnimFrame(this, 0, state[1], -1);
        speed = 0;
        updateVelocity();
    }

    private void followLeader() {
        // Return to the stored previous state once the leader is in state 6 or 3, or is the
        // player.
        if (focusTarget.state[0] == 6 || focusTarget.state[0] == 3 || focusTarget == Game.player)
            switchActionKeepingTarget(state[7]);
        else {
            walkTowardPoint(focusTarget.posX, focusTarget.posY);
            // With flag 0x200000, reaching the leader puts it in state 3 and gives it action 9
            // against this actor's target.
            if ((flags & 0x200000) == 0x200000 && blockedBy == focusTarget) {
                setAction((byte) 2, focusTarget);
                focusTarget.state[0] = 3;
                focusTarget.setAction((byte) 9, target);
            }
        }
    }

    // === Main AI run function ===

/**
 * Main AI dispatch: runs the behavior for the current state in state[6].
 */
private void runBehavior() {

    // flagged actors always target the player
    if (Game.eventIndex >= 0 && (flags & 0x800) == 0x800) {
        target = Game.player;
    }
        // States outside 26-41 do nothing here.
        switch (state[6]) {
            case 26: approachPlayer(); break;
            case 27: pursueOnFoot(); break;
            case 28: searchLastSeen(); break;
            case 29: holdPositionFacingTarget(); break;
            case 30: returnToPath(); break;
            case 31: approachCoverSpot(); break;
            case 32: occupyCoverSpot(); break;
            case 33: seekTarget(); break;
            case 34: approachFocus(); break;
            case 35: resumeFollow(); break;
            case 36: checkChaseRange(); break;
            case 37: engage(); break;
            case 38: holdPositionOrSearch(); break;
            case 39: followLeader(); break;
            case 40: punchTarget(); break;
            case 41: pauseFacingTarget(); break;
        }

}

    // --- State behavior methods ---

    private void approachPlayer() {
        int dist;
        if ((dist = approxMagnitude(Game.player.posX - posX, Game.player.posY - posY)) >= PURSUIT_RANGE)
            return;
        else {
            target = target;
            switchActionKeepingTarget(27);
        }
    }

    private void retryChase() {
         holdPositionOrSearch();
    }

    private void pursueOnFoot() {
        int dist;
        // CHASE_NEAR_RANGE is toFixed(380), compared directly with a fixed-point distance.
        if ((dist = approxMagnitude(target.posX - posX, target.posY - posY)) < CHASE_NEAR_RANGE) {
            if (state[3] == 0) {
                // searchPointX and pending keep the target's last position in fixed point for states 40
                // and 28.
                this.searchPointX = target.posX;
                this.searchPointY = target.posY;
                switchActionKeepingTarget(40);
            } else
               holdPositionOrSearch();
        } else
            walkTowardPoint(target.posX, target.posY);
    }

    private void searchLastSeen() {
        int dist = approxMagnitude(searchPointX - posX, searchPointY - posY);

        // extra arrival slack from the stats once savedAlertLevel reaches 2
        int slack = 0;
        // For example, stats[0] = 40 and stats[1] = 100 give 60% of searchSlackRange. Equal stats give
        // no slack.
        if (moveDirY >= 2) slack = (stats[1] - stats[0]) * searchSlackRange / (stats[1]);

        // A negative aggroTimer is set by holdPositionOrSearch right after a waypoint is chosen, so the first
        // tick only starts moving to it.
        if (aggroTimer < 0) {
            aggroTimer = 0;
            walkTowardPoint(searchPointX, searchPointY);
            return;
        }

        chooseWaypoint();
        walkTowardPoint(searchPointX, searchPointY);
        // Arrival means being within a quarter of the search radius plus slack.
        if (dist < (getSearchRadius() / 4) + slack) {
            stopMoving();
            aggroTimer = 0;
            holdPositionOrSearch();
        }
    }

    private void holdPositionFacingTarget() {
        this.speed = 0;
        this.updateVelocity();
        if (attachKind == -1) {
            state[1] = (byte) ((getDirectionTo(target.posX, target.posY) >> 2) & 3);
            takeTurn(false);
            holdPositionOrSearch();
            return;
        }
        state[1] = (byte) ((getDirectionTo(target.posX, target.posY) >> 2) & 3);
        takeTurn(false);
        engage();
        if (!(canReachTarget() || findNearestCoverSpot()))
            switchActionKeepingTarget(38);
    }

    private void returnToPath() {
        if (canReachTarget()) {
            chainHead = null;
            holdPositionOrSearch();
            return;
        }
        // Keeps walking to the entry while an offset is pending or before moving starts. Zero
        // offsets with non-zero speed fall through to state 38.
        if (this.offsetX != 0 || this.offsetY != 0 || this.speed == 0) {
            walkTowardPoint(MathUtil.toFixed(pathEntryX), MathUtil.toFixed(pathEntryY));
            return;
        }
        switchActionKeepingTarget(38);
    }

    private void occupyCoverSpot() {
        if ((flags & 0x200000) != 0) {
            // Marks the entry taken so other actors' findNearestCoverSpot skips it.
            Game.pathTables[pathTableIndex][pathEntryOffset + 2] = 1;
            stopMoving();
            takeCoverAtSpot();
            if (chainIndex != 1) {
                int dist;
                // The target is dropped when beyond PURSUIT_RANGE or in state 6. With chainIndex 1
                // the actor engages instead.
                if ((dist = approxMagnitude(target.posX - posX, target.posY - posY)) > PURSUIT_RANGE || target.state[0] == 6) {
                    setAction((byte) 0, null);
                    resetPath();
                }
            } else
                engage();
        }
    }

    /*
     * Walk to the chosen path entry; on arrival snap onto it and switch to state 32,
     * when stuck pick another direction from the entry.
     */
    private void approachCoverSpot() {
        int dist;
        // The entry is in pixels, so the position is converted first. Within 16 pixels the actor
        // snaps exactly onto it.
        if ((dist = approxMagnitude(pathEntryX - MathUtil.fromFixed(posX), pathEntryY - MathUtil.fromFixed(posY))) <= 16) {
            // arrived at the tile target
            retryDirection = -1;
            posX = MathUtil.toFixed(pathEntryX);
            posY = MathUtil.toFixed(pathEntryY);
            state[1] = (byte) Game.pathTables[pathTableIndex][pathEntryOffset + 3];
            updateVelocity();
            refreshSprite();
            switchActionKeepingTarget(32);
            return;
        } else if (offsetX == 0 && offsetY == 0 && speed != 0) {
            // stuck while moving: pick a new direction from the path entry
            retryDirection = state[1];
            short[] tableRow;
            short entryDirection = (tableRow = Game.pathTables[pathTableIndex])[pathEntryOffset + 3];
            short alternateDirection = tableRow[pathEntryOffset + 4];

            // Moving vertically onto a vertical entry, or horizontally onto a horizontal one,
            // takes the alternate direction. Otherwise the actor turns opposite the entry's
            // direction.
            if (state[1] == 1 || state[1] == 3) {
                if (entryDirection == 1 || entryDirection == 3) {
                    state[1] = (byte) alternateDirection;
                } else {
                    state[1] = (byte) ((entryDirection + 2) & 3);
                }
            } else if (entryDirection == 2 || entryDirection == 0) {
                state[1] = (byte) alternateDirection;
            } else {
                state[1] = (byte) ((entryDirection + 2) & 3);
            }
            if (!findNearestCoverSpot()) {
                switchActionKeepingTarget(38);
                return;
            }
        } else {
            if (retryDirection == -1) {
                // set target then continue moving
               walkTowardPoint(MathUtil.toFixed(pathEntryX), MathUtil.toFixed(pathEntryY));
                return;
            }
            // The stored direction is retried each tick until a step succeeds.
            if (tryStep(retryDirection)) {
                state[1] = (byte) retryDirection;
                retryDirection = -1;
            }

        }
        setAnimFrame(this, 166, state[1], -1);
        speed = Game.walkSpeed;
        updateVelocity();

    }

    private void holdPositionOrSearch() {
        // With no target, the behavior ends with action 0.
        if (target == null) {
            setAction((byte) 0, null);
            return;
        }
        byte prev = state[6];
        switchActionKeepingTarget(29);
        if (prev != state[6]) aggroTimer = 0;

        // After aggroTimer reaches 200 + 100 × savedAlertLevel, there is a random chance to switch to
        // searching (state 28); entering state 29 from another state starts it from 0. Setting
        // aggroTimer to -1 tells searchLastSeen a fresh waypoint was chosen.
        if (aggroTimer >= 200 + 100 * moveDirY && MathUtil.randomRange(0, 100) <= 80) {
            chooseWaypoint();
            switchActionKeepingTarget(28);
            waitCountdown = 2000;
            aggroTimer = -1;
            return;
        }
    }

    private void engage() {
        // A player in state 2 stops pursuit.
        if (Game.player.state[0] == 2) {
            switchActionKeepingTarget(38);
            return;
        }
        if (attachKind != -1) {
            if (target != null) {
                int dist;
                if ((dist = approxMagnitude(target.posX - posX, target.posY - posY)) < RANGE_NEAR)
                    switchActionKeepingTarget(33);
                else {
                    short[] tableRow;
                    // If the held entry's direction no longer leads toward the target, the entry
                    // is released and the actor backs off 16 pixels before retrying.
                    if (!canMoveTowards((tableRow = Game.pathTables[pathTableIndex])[pathEntryOffset + 3], MathUtil.toFixed(pathEntryX), MathUtil.toFixed(pathEntryY), target.posX, target.posY)) {
                        leaveCoverSpot();
                        retryChase();
                    } else
                        switchActionKeepingTarget(29);
                }
            } else
                setAction((byte) 13, null);
            return;
        }
        // pathTableIndex is -1 after assignTarget, and the bounds check keeps that from indexing
        // pathTables.
        if (pathTableIndex >= 0 && pathTableIndex < Game.pathTables.length)
            Game.pathTables[pathTableIndex][pathEntryOffset + 2] = 0;
        if (!findNearestCoverSpot()) switchActionKeepingTarget(38);
        else switchActionKeepingTarget(31);
    }

    // search radius shrinks as savedAlertLevel rises, down to SEARCH_RADIUS_MIN
    private int getSearchRadius() {
        if (moveDirY > 4) return SEARCH_RADIUS_MIN;
        // The radius falls linearly from SEARCH_RADIUS_MAX at savedAlertLevel 0 to SEARCH_RADIUS_MIN at 4. In
        // pixels that is 340, 300, 260, 220, 180.
        return SEARCH_RADIUS_MAX - ((SEARCH_RADIUS_MAX - SEARCH_RADIUS_MIN) * moveDirY / 4);
    }

    private void chooseWaypoint() {
        int spread = 0;
        int radius = getSearchRadius();
        // (attachSide + 2) & 3 is the side opposite the target's direction. The point lands radius/4
        // to radius/2 out on that axis and within ±radius/2 across it.
        if (target.state[0] == 1 && actionMode == 5 && target.attachKind != -1) {
            switch ((target.attachSide + 2) & 3) {
                case 0: searchPointX = target.posX + MathUtil.randomRange(radius / 4, radius / 2);
                       searchPointY = target.posY + MathUtil.randomRange(-radius / 2, radius / 2);
                    return;
                case 1: searchPointX = target.posX + MathUtil.randomRange(-radius / 2, radius / 2);
                       searchPointY = target.posY - MathUtil.randomRange(radius / 4, radius / 2);
                    return;
                case 2: searchPointX = target.posX - MathUtil.randomRange(radius / 4, radius / 2);
                       searchPointY = target.posY + + MathUtil.randomRange(-radius / 2, radius / 2);
                    return;
                case 3: searchPointX = target.posX + MathUtil.randomRange(-radius / 2, radius / 2);
                       searchPointY = target.posY + MathUtil.randomRange(radius / 4, radius / 2);
                    return;
            }

        }
        // Otherwise the point lands on the actor's side of the target. The offset is radius/8 to
        // radius/4 or radius/6 to radius/3, depending on axis and side.
        if (target.posX - posX < 0) searchPointX = target.posX + MathUtil.randomRange(radius / 8, radius / 4);
        else searchPointX =  target.posX - MathUtil.randomRange(radius / 6, radius / 3);
        if (target.posY - posY < 0) searchPointY = target.posY + MathUtil.randomRange(radius / 6, radius / 3);
        else searchPointY = target.posY - MathUtil.randomRange(radius / 8, radius / 4);

        // If the tile there is more than 2 above the actor's layer, the target's own position is
        // used instead.
        if (MathUtil.abs(Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(searchPointX), MathUtil.fromFixed(searchPointY))) & 0xFFFFFF1F) - layer > 2) {
            searchPointX = target.posX;
            searchPointY = target.posY;
        }
    }

    private void punchTarget() {
        if (Game.paused) return;
        if (target.state[0] == 2 || target.state[0] == 3) {
            setAction((byte) 7, target);
            return;
        }
        int dist;
        sprite.setMirror(0);
        // Beyond 30 pixels, the actor walks to a random point within ±15 pixels of the target
        // instead of attacking.
        if ((dist = approxMagnitude(target.posX - posX, target.posY - posY)) > MathUtil.toFixed(30)) {
            searchPointX =target.posX + MathUtil.randomRange(-MathUtil.toFixed(30) / 2, MathUtil.toFixed(30) / 2);
            searchPointY = target.posY + MathUtil.randomRange(-MathUtil.toFixed(30) / 2, MathUtil.toFixed(30) / 2);
            walkTowardPoint(searchPointX, searchPointY);

            return;
    }
        // Mirror mode 2 is used when the actor is to the right of the target.
        if (posX > target.posX) sprite.setMirror(2);
        else sprite.setMirror(0);

        // Frame 133 repeats until the layers are within 1, then moves to 134. At the end of 134,
        // the hit lands only within 30 pixels, with a layer difference under 2 and a clear path.
        // After 135 the actor repositions.
        switch (getAnimFrame(this)) {

            case 133:
                if (sprite.isFinished()) {
                    if (MathUtil.abs(target.layer - layer) <= 1) setAnimFrame(this, 134, state[1], 1);
                    else setAnimFrame(this, 133, state[1], 1);
                }
                break;
            case 134:
                if (sprite.isFinished()) {
                    setAnimFrame(this, 135, state[1], 1);
                    if (dist <= MathUtil.toFixed(30) && MathUtil.abs(layer - target.layer) < 2) {
                        if (canReachTarget())
                            target.actOn(525, this);
                    }
                }
                break;
            case 135:
                if (sprite.isFinished()) {
                    setAnimFrame(this, 0, state[1], 1);
                    searchPointX = target.posX + MathUtil.randomRange(-MathUtil.toFixed(30) / 2, MathUtil.toFixed(30) / 2);
                    searchPointY = target.posY + MathUtil.randomRange(-MathUtil.toFixed(30) / 2, MathUtil.toFixed(30) / 2);
                    walkTowardPoint(searchPointX, searchPointY);
                }
                break;
            default:
                speed = 0;
                updateVelocity();
                setAnimFrame(this, 133, state[1], 1);
                break;
        }
        collideWithWorld(this, true);

    }

    private void resetMeleeCombo() {
        aiState = 0;
        comboStep = 0;
        if (state[1] == 2) {
            sprite.setMirror(2);
        }
    }

    /** Idle step: picks a target and starts a strike, a dash or an approach */
    private void thinkIdle() {
        comboStep = 0;

        // Any of these keys held cancels the AI, puts the actor back in state 0 and skips the
        // effect at the end of this method.
        if (MathUtil.isKeyDown(6) || MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10) || MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12) || MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8) || MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
            sprite.setMirror(0);
            setState(0);
            return;
        } else {
            // Keys 11 and 5 are checked together everywhere as the attack input. Without either
            // held, the actor only idles (a key that is up has a keyCounts of 0).
            if (!MathUtil.isKeyDown(11) && !MathUtil.isKeyDown(5) && MathUtil.keyCounts[11] + MathUtil.keyCounts[5] < 10) {
                setAnimFrame(this, 133, state[1], -1);
            } else {
                // A new target is chosen when the current one is this actor, missing, dead or in
                // state 6.
                if (target == this || target == null || target.stats[0] <= 0 || (target.state[0] == 6)) {
                    target = pickTarget(this, false);
                }
                if (target == null) {
                    // With no target, only the first frame of a press strikes at the air; the
                    // nested updateMeleeCombo runs that strike in the same tick.
                    if (MathUtil.keyCounts[11] + MathUtil.keyCounts[5] > 1) {
                        setAnimFrame(this, 133, state[1], -1);
                    } else {
                        aiState = 1;

                        animFrame = 134;
                        animDir = 1;
                        setAnimFrame(this, animFrame, state[1], animDir);

                        idleTicks = 0;
                        updateMeleeCombo();
                    }
                } else {
                    // Targets more than two layers above, or in state 2 or 3, are dropped, and the
                    // strike goes at the air.
                    if (target.layer > layer + 2 || target.state[0] == 2 || (target.state[0] == 3)) {
                        target = null;
                        aiState = 1;

                        animFrame = 134;
                        animDir = 1;
                        setAnimFrame(this, animFrame, state[1], animDir);

                        idleTicks = 0;
                        updateMeleeCombo();
                        return;
                    }
                    faceTarget();
                    int dist;
                    // Up to 30 the actor strikes; from 31 to 70 it dashes; beyond that it walks
                    // toward the target only once the key is held for 10 frames or more.
                    if ((dist = MathUtil.fromFixed(approxDistanceToUnit(target))) <= 30) {
                        if (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) {
                            aiState = 1;
                            // A knocked-down target, flag 1024, is met with step 5 instead of step
                            // 0.
                            if ((target.flags & 0x400) == 0x400) {
                                comboStep = 5;
                                animFrame = 149;
                            } else {
                                animFrame = 134;
                            }
                            setAnimFrame(this, animFrame, state[1], 1);

                            idleTicks = 0;
                            // The actor is placed just beside the target on its own side, and
                            // stays at homeX if that spot is blocked.
                            if (target.posX < posX) {
                                sprite.setMirror(2);
                                posX = target.posX + MathUtil.toFixed(24);
                                if (Game.isBlocked(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), layer, 2)) {
                                    posX = homeX;
                                }
                            } else {
                                sprite.setMirror(0);
                                posX = target.posX - MathUtil.toFixed(24);
                                if (Game.isBlocked(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), layer, 2)) {
                                    posX = homeX;
                                }
                            }
                            // Bits 5 to 7 of the tile flags are masked off before the layer is
                            // compared. The actor snaps to the target's row only when the tile
                            // below that row is on the actor's layer; otherwise the attack is
                            // dropped and the actor returns to idle.
                            if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(target.posY) + 1)) & ~224) == layer) {
                                posY = target.posY + MathUtil.toFixed(1);
                            } else {
                                aiState = 0;

                                animFrame = 0;
                                animDir = -1;
                                setAnimFrame(this, animFrame, state[1], animDir);
                            }
                        }
                    } else if (dist <= 70) {
                        if (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) {
                            aiState = 4;

                            animFrame = 130;
                            animDir = 1;
                            idleTicks = 0;
                            setAnimFrame(this, 130, state[1], animDir);
                            if (target.posX < posX) {
                                sprite.setMirror(2);
                            } else {
                                sprite.setMirror(0);
                            }
                        }
                    } else if (MathUtil.keyCounts[11] + MathUtil.keyCounts[5] >= 10) {
                        aiState = 6;

                        animFrame = 167;
                        animDir = -1;
                        setAnimFrame(this, 167, state[1], animDir);
                        updateMeleeCombo();
                    } else {
                        target = null;
                        aiState = 1;

                        animFrame = 134;
                        animDir = 1;
                        setAnimFrame(this, animFrame, state[1], animDir);

                        idleTicks = 0;
                        updateMeleeCombo();
                    }
                }
            }
            Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
        }
    }

    /** Lands the strike once its delay has passed, then shows the follow-through */
    private void performStrike() {
        // While the animation plays, idleTicks is held at 0 so the strike delay counts from the
        // end of the animation. The target is held in its hit reaction meanwhile.
        if (!sprite.isFinished()) {
            idleTicks = 0;
            if (target != null && target.stats[0] > 0) {
                target.faceToward(posX, posY);
                target.setAction((byte) 16, this);
                target.aiActive = true;
            }
        }
        // buffer holds frameStride entries per combo step: the strike delay, the hit bonus and the
        // advance distance. With frameStride 3, step 2 reads entries 6, 7 and 8.
        if (idleTicks >= comboSteps[comboStep * frameStride]) {
            if (target == null || target.stats[0] <= 0) {
                int stepDirection = 1;
                if (state[1] == 2)
                    stepDirection = -1;
                tryMove(stepDirection, 0);
            } else {
                int savedX = posX;
                updateHitPolygon(this);
                int nextStepAdvance = 0;
                // Step 3 widens the collision box by the next step's advance, buffer[14] with
                // frameStride 3, on the side of the target. The block further down subtracts the
                // same amount, so the two must stay paired.
                if (comboStep == 3) {
                    if (target.posX < posX) {
                        nextStepAdvance = -comboSteps[(comboStep + 1) * frameStride + 2];
                    } else {
                        nextStepAdvance = comboSteps[(comboStep + 1) * frameStride + 2];
                    }
                    hitboxVertices[0] += nextStepAdvance;
                    hitboxVertices[2] += nextStepAdvance;
                    hitboxVertices[4] += nextStepAdvance;
                    hitboxVertices[6] += nextStepAdvance;
                }
                if (collideWithWorld(this, true)) {
                    posX = savedX;
                    if (comboStep == 3) {
                        posX = posX - MathUtil.toFixed(nextStepAdvance);
                    }
                }
                if (comboStep == 3) {
                    hitboxVertices[0] -= nextStepAdvance;
                    hitboxVertices[2] -= nextStepAdvance;
                    hitboxVertices[4] -= nextStepAdvance;
                    hitboxVertices[6] -= nextStepAdvance;
                }
                resolveActorCollisions();
                Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
                sprite.setPosition(MathUtil.fromFixed(posX) - TileMap.getScrollX(0), MathUtil.fromFixed(posY) - TileMap.getScrollY(0));
                // Targets with both flag 1 and flag 2 set take no damage from the blow.
                if ((target.flags & (1 | 2)) != (1 | 2)) {
                    // Hit code 13 carries the low byte of Game.comboDamage in bits 8 to 15.
                    target.actOn(13 | (Game.comboDamage&255)<<8, this);
                    int effectOffsetX = 0;
                    int effectOffsetY = 0;
                    if (comboStep < 5) {
                        if (target != null) {
                            // Offset the effect towards the side the blow came from
                            effectOffsetX = (posX - target.posX < 0 ? -1 : 1) * MathUtil.toFixed(8);
                            effectOffsetY = -MathUtil.toFixed(32);
                        }
                    }
                    if (target != null) {
                        Game.spawnEffect(target.posX + effectOffsetX, target.posY + effectOffsetY, 16, 0, 0, -1);
                    }
                }
                if (comboStep == 0) {
                    target.knockdownTimer = 0;
                }
                // Each step adds its hit bonus plus 100; for example a bonus of 5 adds 105. Step 0
                // starts the count from zero.
                target.knockdownTimer += comboSteps[(comboStep) * frameStride + 1] + 100;
                if (target != null && target.stats[0] > 0) {
                    target.setAction((byte) 16, this);
                    // Step 4 always knocks down. Steps 2 and above knock down targets whose sign
                    // bit, 0x80000000, is set. checkAlertTrigger runs only while flag 2048 is clear.
                    if (comboStep == 4 || (target.flags & -0x80000000) == -0x80000000 && comboStep >= 2) {
                        target.flags |= 1024;
                        if ((target.flags & 2048) != 2048) {
                            checkAlertTrigger();
                        }
                    }
                    idleTicks = 0;
                    target.aiActive = true;
                }
            }
            aiState = 2;

            attackQueued = false;
            // Each combo step owns three frames, 134 + 3 * step to 136 + 3 * step; for example
            // step 5 uses 149 to 151.
            animFrame = comboStep * 3 + 134 + 1;
            animDir = 1;
            idleTicks = 0;
            setAnimFrame(this, animFrame, state[1], animDir);

            if (target != null) {
                int reactionFrame;
                if (comboStep < 3) {
                    if (comboStep == 0) {
                        reactionFrame = 28;
                    } else if ((target.flags & -0x80000000) == -0x80000000) {
                        reactionFrame = 28;
                    } else {
                        reactionFrame = 28;
                    }
                } else {
                    // Steps 3 and above play reaction frame 157 + (step - 2) * 2, so step 3 gives
                    // 159 and step 5 gives 163.
                    reactionFrame = 157 + (comboStep - 2) * 2;
                }
                if ((target.flags & 1024) != 1024 && comboStep <= 5) {
                    setAnimFrame(target, reactionFrame, target.state[1], 1);
                    // The sign of the target's stepTable entry picks its facing. The common
                    // reaction frame 28 always faces direction 0.
                    if (stepTable[target.state[1] * 4 * 2] < 0 || reactionFrame == 28) {
                        target.sprite.setMirror(0);
                        return;
                    }
                    target.sprite.setMirror(2);
                }
            }
        }
    }

    /** Waits for the strike animation to end, remembering any attack input meanwhile */
    private void prepareAttack() {
        // Input during the animation is latched, so the combo continues even if the key is
        // released before the next step.
        if (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5)) {
            attackQueued = true;
        }
        if (sprite.isFinished()) {
            aiState = 3;
            idleTicks = 0;
        }
    }

    /** Chains the next combo step while attacks come in, otherwise winds the combo down */
    private void advanceCombat() {
        if (MathUtil.isKeyDown(11) || MathUtil.isKeyDown(5) || attackQueued) {
            if (target == null || target.stats[0] <= 0) {
                aiState = 0;
                comboStep = 0;
                return;
            }
            // The step rises freely below 5 and up to 7 only from the knockdown frames 149 to 151.
            if ((animFrame >= 149 && animFrame < 152 && comboStep < 7) || comboStep < 5) {
                comboStep++;
            }
            if ((animFrame >= 149 && animFrame < 154 && comboStep < 7) || comboStep < 5) {
                if ((target.flags & -0x80000000) == -0x80000000) {
                    // A knocked-down target with the sign bit set jumps the combo straight to step
                    // 5.
                    if ((target.flags & 1024) == 1024 && target.stats[0] > 0 && comboStep < 5) {
                        comboStep = 5;
                    }
                }
                aiState = 1;
                animFrame = comboStep * 3 + 134;
                animDir = 1;
                idleTicks = 0;
                setAnimFrame(this, animFrame, state[1], animDir);
                if (target.posX < posX) {
                    posX = posX - MathUtil.toFixed(comboSteps[comboStep * frameStride + 2]);
                    sprite.setMirror(2);
                } else {
                    posX = posX + MathUtil.toFixed(comboSteps[comboStep * frameStride + 2]);
                    sprite.setMirror(0);
                }

                Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
                return;
            }
        }
        int frame = animFrame;
        // These are the last frames of steps 0 to 6; the combo ends once the animation on one of
        // them finishes.
        if (frame == 136 || frame == 139 || frame == 142 || frame == 145 || frame == 148 || frame == 151 || frame == 154) {
            if (sprite.isFinished()) {
                idleTicks = 0;
                comboStep = 0;
                aiState = 0;
                return;
            }
        } else if (comboStep >= 5 || idleTicks >= comboSteps[comboStep * frameStride + 1]) {
            animFrame++;
            setAnimFrame(this, animFrame, state[1], 1);

            if (target != null && target.stats[0] > 0) {
                target.setAction((byte) 16, this);
                target.aiActive = true;
            }
        }
    }

    /** Dashes at the target and knocks it back */
    private void dashStrike() {
        if (getAnimFrame(this) == 132 && sprite.isFinished()) {
            aiState = 0;
            if (target != null && (Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(target.posY) + 1)) & ~224) == layer) {
                posY = target.posY + MathUtil.toFixed(1);
            }
            return;
        }
        if (getAnimFrame(this) == 130) {
            idleTicks = 0;
            if (sprite.isFinished()) {
                // Lock onto the target's position and split the way into 250 steps
                anchorX = target.posX;
                anchorY = target.posY;
                // The way to the locked position is split into 250 parts with integer division,
                // which truncates toward zero. A distance of 1000 gives a step of 4; any distance
                // under 250 gives no movement on that axis.
                offsetX = (anchorX - posX) / 250;
                offsetY = (anchorY - posY) / 250;
                idleTicks = 0;
                setAnimFrame(this, 131, state[1], 1);
                return;
            }
        } else if (idleTicks >= 250) {
            if (target != null && target.stats[0] > 0 && MathUtil.fromFixed(approxDistanceToUnit(target)) < 60) {
                if ((target.flags & (1 | 2)) != (1 | 2)) {
                    target.actOn(13 | (Game.dashDamage & 255)<<8, this);
                    int effectOffsetX = (posX - target.posX < 0 ? -1 : 1) * MathUtil.toFixed(8);
                    int effectOffsetY = -MathUtil.toFixed(32);
                    Game.spawnEffect(target.posX + effectOffsetX, target.posY + effectOffsetY, 16, 0, 0, -1);
                }
                target.knockdownTimer = 800;
                if (target.stats[0] > 0) {
                    int savedX = target.posX;
                    // The side of the dash, taken from the sign of offsetX, decides on which side
                    // of the actor the target is set down.
                    if (offsetX < 0) {
                        target.posX = posX - MathUtil.toFixed(24);
                    } else {
                        target.posX = posX + MathUtil.toFixed(24);
                    }
                    updateHitPolygon(target);
                    if (collideWithWorld(target, true)) {
                        target.posX = savedX;
                    }
                    target.resolveActorCollisions();
                    target.setAction((byte) 16, this);
                    idleTicks = 0;
                    target.aiActive = true;
                }
            }

            setAnimFrame(this, 132, state[1], 1);
            return;
        }
        if (getAnimFrame(this) == 131) {
            posX += offsetX * MathUtil.frameTime;
            posY += offsetY * MathUtil.frameTime;
            updateHitPolygon(this);
            Actor hit;
            // The dash ends on touching any actor other than the target, or on any collision.
            if ((hit = collideWithActors(this, firstActor, true, false)) == null || hit == target) {
                if (collideWithWorld(this, true)) {
                    aiState = 0;
                }
            } else {
                aiState = 0;
            }
        }
        Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
    }

    /** Walks towards a distant target until it is close enough for a dash */
    private void walkIntoDashRange() {
        int dist;
        sprite.setMirror(0);
        // A fresh press cancels the walk at once.
        if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
            aiState = 0;
            animFrame = 0;
            animDir = -1;
            setAnimFrame(this, animFrame, state[1], 1);
            return;
        }
        if (target == null || target.stats[0] <= 0) {
            aiState = 0;
            animFrame = 0;
            animDir = -1;
            setAnimFrame(this, animFrame, state[1], animDir);
            return;
        }
        // Within 70 the actor switches to the dash, and the nested updateMeleeCombo starts it in the same
        // tick.
        if ((dist = MathUtil.fromFixed(approxDistanceToUnit(target))) <= 70) {
            aiState = 4;
            animFrame = 130;
            animDir = 1;
            idleTicks = 0;
            setAnimFrame(this, 130, state[1], 1);
            if (target.posX < posX) {
                sprite.setMirror(2);
            } else {
                sprite.setMirror(0);
            }
            if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(target.posY) + 1)) & ~224) == layer) {
                posY = target.posY + MathUtil.toFixed(1);
            } else {
                aiState = 0;
                animFrame = 0;
                animDir = -1;
                setAnimFrame(this, animFrame, state[1], -1);
            }
            updateMeleeCombo();
        } else {
            int[] offsets = {0, 0};
            animFrame = 167;
            animDir = -1;
            faceTarget();
            directionFromFacing(offsets);
            tryMove(offsets[0], offsets[1]);
            setAnimFrame(this, animFrame, state[1], animDir);
        }
    }

    /** Runs the step for the current AI state */
    private void updateMeleeCombo() {

        if (target != null) {
            // The direction is divided by 4 with no mask, while wander also masks the result to 0
            // to 3.
            state[1] = (byte) ((getDirectionTo(target.posX, target.posY)) / 4);
            if ((target.flags & 32) == 32 && target.state[6] == 7) {
                target = null;
                aiState = 0;
            }
        }
        // There is no step for state 5; any state without a case only runs the checks below.
        switch (aiState) {
            case 0:
                thinkIdle();
                break;
            case 1:
                performStrike();
                break;
            case 2:
                prepareAttack();
                break;
            case 3:
                advanceCombat();
                break;
            case 4:
                dashStrike();
                break;
            case 6:
                walkIntoDashRange();
                break;
        }
        // During the strike states the actor keeps to the target's row, and losing the common
        // layer cancels the attack.
        if (target != null && (aiState == 1 || aiState == 2 || aiState == 3)) {
            if ((Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(target.posY) + 1)) & ~224) == layer) {
                posY = target.posY + MathUtil.toFixed(1);
            } else {
                aiState = 0;
                animFrame = 0;
                animDir = -1;
                setAnimFrame(this, animFrame, state[1], -1);
            }
        }
        // Any collision puts the actor back at homeX, homeY and baseHeight, and the target is
        // treated the same way.
        updateHitPolygon(this);
        if (collideWithWorld(this, false)) {
            posX = homeX;
            posY = homeY;
            layer = baseHeight;
            Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
        }
        if (target != null && collideWithWorld(target, false)) {
            target.posX = target.homeX;
            target.posY = target.homeY;
            target.layer = target.baseHeight;
        }
    }

    /** Chooses the next state depending on the distance to the target */
    private void seekTarget() {
        int distanceToTarget;
        if ((distanceToTarget = approxMagnitude(target.posX - posX, target.posY - posY)) < PURSUIT_RANGE) {
            if (state[3] == 0) {
                focusTarget = findClosestItem(0, 9);
                if (focusTarget != null && bestDistance < RANGE_CLOSE) {
                    switchActionKeepingTarget(34);
                } else {
                    // An attachKind of -1 leaves the path step in place.
                    if (attachKind != -1) {
                        leaveCoverSpot();
                    }
                    switchActionKeepingTarget(35);
                }
            } else if (findNearestCoverSpot()) {
                switchActionKeepingTarget(31);
            } else {
                switchActionKeepingTarget(36);
            }
        } else {
            setAction((byte) 0, null);
        }
    }

    /** Moves directly towards the focus target */
    private void approachFocus() {
        int approach;
        // Arriving close, or state[3] turning nonzero, ends the approach.
        if ((approach = approxMagnitude(focusTarget.posX - posX, focusTarget.posY - posY)) < MathUtil.toFixed(16) || state[3] != 0) {
            state[6] = 33;
            switchActionKeepingTarget(41);
            actionTimer = 0;
        } else {
            walkTowardPoint(focusTarget.posX, focusTarget.posY);
        }
    }

    private void resumeFollow() {
        fleeFromPlayer();
    }

    /** Checks whether the target is still within range */
    private void checkChaseRange() {
        int distanceToTarget;
        // A target out of range or in state 6 ends the chase and resets the path.
        if ((distanceToTarget = approxMagnitude(target.posX - posX, target.posY - posY)) > PURSUIT_RANGE || target.state[0] == 6) {
            switchActionKeepingTarget(7);
            resetPath();
        } else {
            if (stateElapsed < 0) {
                if (findNearestCoverSpot()) {
                    switchActionKeepingTarget(31);
                } else {
                    switchActionKeepingTarget(41);
                    actionTimer = 0;
                }
            } else {
                fleeFromPlayer();
            }
        }
    }

    private void pauseFacingTarget() {
        if (state[3] == 0) {
            switchActionKeepingTarget(33);
        } else {
            // Within a chain width of 800 the actor stops and turns to the target; otherwise it
            // returns to the state kept in state[7].
            if (stateElapsed <= 800) {
                speed = 0;
                updateVelocity();
                // The result is masked to 0 to 3; for example direction 13 gives 3.
                state[1] = (byte) ((getDirectionTo(target.posX, target.posY) >> 2) & 3);
                takeTurn(false);
            }
            else
                switchActionKeepingTarget(state[7]);
        }
    }

    /** Resets the alert counters */
    public static void resetCounters() {
        alertQuietTime = 0;
        Game.alertLevel = 0;
        alertSpecialHitTotal = 0;
        alertHitTotal = 0;
        Game.aimFlag = -1;
        // Both per-phase arrays are cleared through the length of phaseHitCounts, so they must keep
        // the same length.
        for (int idx = 0; idx < phaseHitCounts.length; idx++) {
            phaseSpecialHitCounts[idx] = phaseHitCounts[idx] = 0;
        }
    }

    /** Raises the alert level by one */
    private static void raiseAlert () {
        // Phase 5 is the ceiling.
        if (Game.alertLevel == 5) {
            return;
        }
        setCombatPhase(Game.alertLevel + 1);
    }

    /** Lowers the alert level by one and takes back the recorded hits */
    public static void lowerAlert (boolean boss) {
        // Without boss, phases 4 and 5 never go down here.
        if ((Game.alertLevel > 3) && !boss) {
            return;
        }
        if (Game.alertLevel > 4) {
            // In phase 5 this leaves alertHitTotal at exactly 8 whatever it held, since x - (x - 8)
            // is always removed; for example 30 becomes 8.
            alertHitTotal -= (alertHitTotal - 8);
        } else {
            if (phaseHitCounts[Game.alertLevel] > 0) {
                alertHitTotal -= phaseHitCounts[Game.alertLevel];
            } else {
                alertHitTotal -= hitDecayByPhase[Game.alertLevel];
            }
        }
        if (alertHitTotal <= 0) {
            alertHitTotal = 0;
        }

        // The hit totals are clamped at zero and the phase never drops below 0.
        if (Game.alertLevel > 4) {
            alertSpecialHitTotal -= (alertSpecialHitTotal - 10);
        } else {
            // Special hits are taken back whenever the phase recorded any hit at all, so
            // specialHitDecayByPhase applies only to a phase with no hits of either kind.
            if (phaseHitCounts[Game.alertLevel] > 0) {
                alertSpecialHitTotal -= phaseSpecialHitCounts[Game.alertLevel];
            } else {
                alertSpecialHitTotal -= specialHitDecayByPhase[Game.alertLevel];
            }
        }
        if (alertSpecialHitTotal <= 0) {
            alertSpecialHitTotal = 0;
        }

        Game.alertLevel--;
        if (Game.alertLevel < 0) {
            Game.alertLevel = 0;
        }

        alertQuietTime = 0;
    }

    /** Raises the alert level to the given phase; lower phases are ignored */
    public static void setCombatPhase (int phase) {
        if (phase < Game.alertLevel) {
            return;
        }
        // aimFlag is reset only on a real rise, not when the same phase is set again.
        if (phase > Game.alertLevel) {
            Game.aimFlag = 0;
        }
        // phase indexes six-entry arrays, so it must lie in 0 to 5. The counters of the entered
        // phase are cleared even when the phase stays the same.
        phaseSpecialHitCounts[phase] = phaseHitCounts[phase] = 0;

        Game.alertLevel = phase;

        alertQuietTime = 0;
    }

    /** Lowers the alert level once no flagged actor has been visible for long enough */
    private static void updateAlert () {
        if (Game.finished) {
            Game.alertLevel = 0;
            return;
        }
        alertQuietTime = alertQuietTime + MathUtil.frameTime;
        // The warning is raised once and cleared only when the alert actually drops.
        if (alertQuietTime > 25000 && !Game.timeoutWarned) {
            Game.timeoutWarned = true;
        }
        // Combat mode is on for phases 4 and 5.
        if (Game.alertLevel <= 3) {
            Game.inCombatMode = false;
        } else {
            Game.inCombatMode = true;
        }
        // While a flag-32 actor is visible, combat mode stays on and the timer is held near 30000,
        // so the alert cannot drop. lowerAlert resets the timer, so each further drop waits
        // another 30000.
        for (Actor ac = firstActor; ac != null; ac = ac.nextActor) {
            if ((ac.flags & 32) == 32 && Game.isOnScreen(ac)) {
                if (alertQuietTime >= 30000) {
                    alertQuietTime -= MathUtil.frameTime;
                }
                Game.inCombatMode = true;
                return;
            }
        }
        if (alertQuietTime < 30000) {
            return;
        }
        Game.timeoutWarned = false;
        lowerAlert(false);
    }

    /** Records a hit and raises the alert level when a threshold is reached */
    private static void recordHit (boolean special) {
        phaseHitCounts[Game.alertLevel]++;
        alertHitTotal++;

        if (special) {
            phaseSpecialHitCounts[Game.alertLevel]++;
            alertSpecialHitTotal++;
        }
        int oldPhase = Game.alertLevel;

        // Total hits raise the phase at 4, 8, 13, 19 and 25; setCombatPhase ignores lower values,
        // so these can only raise it. Only one rule acts per hit: a rise from the totals skips the
        // special-hit rule and the per-phase rule below.
        if (alertHitTotal >= 25) {
            setCombatPhase(5);
        } else
            if (alertHitTotal >= 10 + 9) {
            setCombatPhase(4);
        } else
            if (alertHitTotal >= 5 + 8) {
            setCombatPhase(3);
        } else
            if (alertHitTotal >= 8) {
            setCombatPhase(2);
        } else
            if (alertHitTotal >= 4) {
            setCombatPhase(1);
        }
        if (oldPhase != Game.alertLevel) {
            return;
        }

        if (alertSpecialHitTotal >= 10) {
            setCombatPhase(5);
        } else
            if (alertSpecialHitTotal >= 7) {
            setCombatPhase(4);
        } else
            if (alertSpecialHitTotal >= 5) {
            setCombatPhase(3);
        } else
            if (alertSpecialHitTotal >= 3) {
            setCombatPhase(2);
        } else
            if (alertSpecialHitTotal >= 1) {
            setCombatPhase(1);
        }

        if (oldPhase != Game.alertLevel) {
            return;
        }

        // Without a total-based rise, hits counted inside the current phase move it up: 5 in phase
        // 1, 6 in phase 2, 7 in phase 3, 8 in phase 4. The counter of the new phase starts from
        // zero.
        if (Game.alertLevel == 1) {
            if (phaseHitCounts[Game.alertLevel] >= 5) {
                setCombatPhase(2);
                return;
            }
        }

        if (Game.alertLevel == 2) {
            if (phaseHitCounts[Game.alertLevel] >= 6) {
                setCombatPhase(3);
                return;
            }
        }

        if (Game.alertLevel == 3) {
            if (phaseHitCounts[Game.alertLevel] >= 7) {
                setCombatPhase(4);
                return;
            }
        }

        if (Game.alertLevel == 4) {
            if (phaseHitCounts[Game.alertLevel] >= 8) {
                setCombatPhase(5);
                return;
            }
        }
    }

    private boolean pursueIfWanted() {
        // At phase 0 nothing is done and false is returned.
        if (Game.alertLevel==0) return false;
        setAction((byte) 9, Game.player);
        return true;
    }

    /**
     * Finds the nearest live target within range on about the same layer.
     * With auto-aim active only marked actors are taken.
     */
    final Actor findNearestVehicle(int maxRange) {
        int bestGap = maxRange;
        Actor found = null;
        int markedOnly = 0;
        // Marked-only targeting applies only to the player, with one of the listed kinds selected
        // and auto-aim on. Kinds 9, 79 and 49 need no mode flag 2.
        if (Game.eventIndex != -1) {
            if (Game.eventType == 4 || Game.eventType== 62 || Game.eventType == 13 || Game.eventType == 9 || Game.eventType == 59 || Game.eventType == 49 || Game.eventType == 41 || Game.eventType == 1 || Game.eventType == 79) {
                if ((Game.modeFlags & 2) == 2 || Game.eventType == 9 || Game.eventType == 79 || Game.eventType == 49) {
                    if (Game.autoAim) {
                        markedOnly = 1;
                    }
                }
            }
        }
        if (this != Game.player) {
            markedOnly = 0;
        }
        Actor ac = firstActor;
        for (; ac != null; ac = ac.nextActor) {
            // Only live actors in state 2 or 3, without flag 4 and less than two layers apart,
            // with line of sight, are considered.
            if (ac.state[0] == 2 || ac.state[0] == 3) {
                if ((ac.flags & 4) != 4) {
                    if (ac.stats[0] > 0) {
                        if (MathUtil.abs(ac.layer - layer) < 2) {
                            if (checkLineOfSight(MathUtil.fromFixed(ac.posX), MathUtil.fromFixed(ac.posY))) {
                                int gap = approxMagnitude(ac.posX - posX, ac.posY - posY);
                                // With kind 61 selected, the focused unit wins as soon as it is in
                                // sight and within range.
                                if (Game.eventType == 61 && gap <= maxRange && ac == Game.eventActor) {
                                    return ac;
                                }
                                // A gap of 0 is skipped, and a gap equal to maxRange is never
                                // taken. On a tie, the actor earlier in the list wins.
                                if (gap > 0 && gap < bestGap) {
                                    if (markedOnly == 0 || (ac.flags & 16384) == 16384) {
                                        bestGap = gap;
                                        found = ac;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /** Picks a target in sight and starts filling the chase gauge */
    private void pickVehicleToEnter() {
        altTarget = findNearestVehicle(sightRange);
        if (altTarget == null) {
            return;
        }
        // Input is cleared only when a target was found. A flag-32 target raises the alert from
        // phase 0 to 1.
        actionMode = 11;
        chaseAccum = 0;
        MathUtil.resetInput();
        if ((altTarget.flags & 32) == 32) {
            if (Game.alertLevel == 0) {
                raiseAlert();
            }
        }
    }

    /** Fills the chase gauge and calls takeOverVehicle once it is full */
    private void fillEntryGauge() {
        if (altTarget.state[0] == 3) {
            // Boosted targets fill the gauge 1.5 times as fast; for example 40 frame ticks count
            // as 60.
            chaseAccum += MathUtil.fromFixed(CHASE_FILL_RATE_SLOW * MathUtil.frameTime);
        } else if (altTarget.isPromoted) {
            chaseAccum += MathUtil.fromFixed(CHASE_FILL_RATE * (MathUtil.frameTime + MathUtil.frameTime / 2));
        } else {
            chaseAccum += MathUtil.fromFixed(CHASE_FILL_RATE * MathUtil.frameTime);
        }
        // The gauge is left full, so every later call also reaches it and calls takeOverVehicle
        // again.
        if (chaseAccum >= MathUtil.toFixed(100)) {
            chaseAccum = MathUtil.toFixed(100);
            takeOverVehicle();
        }
    }

    // Game entity: position, speed, steering, trail drawing and surface effects.
    /**
     * Follows altTarget each tick: walks toward it while it is out of reach and drops it when it gets too far.
     */
    private void updateVehicleEntry() {
        if (altTarget == null) {
            clearTarget();
            return;
        }
        // Anything queued ends the follow, and a target in state 3 is reset to action 0.
        if (MathUtil.queuedCount() > 0) {
            setState(0);
            chaseAccum = 0;
            if (altTarget.state[0] == 3) {
                altTarget.setAction((byte) 0, null);
            }
            return;
        }
        if (altTarget.state[0] == 6) {
            altTarget = null;
            clearTarget();
            return;
        }
        int dist = approxMagnitude(altTarget.posX - this.posX, altTarget.posY - this.posY);
        if (altTarget.speed > 0) {
            if (dist >= sightRange * 2) {
                clearTarget();
                return;
            }
            // While the target moves, it is dropped for action 7 unless game state 61 has it as
            // the guard target.
            if (altTarget.state[6] == 7 && (Game.eventType != 61 || altTarget != Game.eventActor)) {
                clearTarget();
                return;
            }
        }
        if (dist > sightRange) {
            clearTarget();
            return;
        }
        // Walks toward the target at 48 or more while separateActors returns false.
        if (dist >= MathUtil.toFixed(48) && !separateActors(this, altTarget, false)) {
            chaseAccum = 0;
            int vehicleX = altTarget.posX;
            int vehicleY = altTarget.posY;
            speed = stats[7];
            final int bearingToVehicle = bearingOf(vehicleX - this.posX, vehicleY - this.posY);
            this.heading = MathUtil.fromFixed(bearingToVehicle);
            this.offsetX = MathUtil.cos(this.heading) * (speed / Game.speedDivisor);
            this.offsetY = MathUtil.sin(this.heading) * (speed / Game.speedDivisor);
            // quantizeAngle gives 0 to 15, so this stores only 0 to 3.
            this.state[1] = (byte) (quantizeAngle(this.heading) / 4);
            moveAndCollide();
            setAnimFrame(this, 167, state[1], -1);
            centerCamera();
            Game.scrollTo(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0, 0);
            return;
        }
        // A state-3 target not already in action 17, 9 or 7 reacts by aggression. At 95 or more it
        // takes action 9 at the player, from 2 to 94 action 17. Below 2 it takes action 7 at the
        // player and its aggression is rerolled between its value and 95.
        if (altTarget.state[0] == 3) {
            if (altTarget.state[6] != 17 && altTarget.state[6] != 9 && altTarget.state[6] != 7) {
                if (altTarget.aggression >= 95) {
                    altTarget.setAction((byte) 9, Game.player);
                } else {
                    if (altTarget.aggression >= 2) {
                        altTarget.setAction((byte) 17, null);
                    } else {
                        altTarget.setAction((byte) 7, Game.player);
                        altTarget.aggression = MathUtil.randomRange(altTarget.aggression, 95);
                    }
                }
            }
        }
        setAnimFrame(this, 0, state[1], -1);
        fillEntryGauge();
    }

    /**
     * Lets go of altTarget and resets its state.
     */
    public final void takeOverVehicle() {
        chaseAccum = 0;
        this.altTarget.setSpeed(0);
        this.altTarget.state[17] = 0;
        this.altTarget.updateVelocity();
        if (this.altTarget.state[0] == 3) {
            checkAlertTrigger();
        }

        if (this.altTarget.state[0] == 3) {
            this.altTarget.state[0] = 2;
            // drivenCount never drops below zero here.
            Game.drivenCount--;
            if (Game.drivenCount < 0) {
                Game.drivenCount = 0;
            }
            this.altTarget.ejectDriver(this.posX, this.posY);
        }
        // roundCounter is rerolled only the first time a target is released.
        if (!this.altTarget.isPromoted) {
            Game.roundCounter = MathUtil.randomRange(0, 2);
        }

        this.altTarget.isPromoted = true;
        // Clears bits 0x400000 and 0x200000; the first makes controlDir count as the direction.
        this.altTarget.flags &= (0xFFFFFFFF ^ 0x600000);
        this.altTarget.chaseThrottle = 0;
        this.altTarget.state[2] = -1;

        this.setState(6);
        this.altTarget.findSlopeSegment();
        // altTarget is cleared last, since every line above reads through it.
        this.altTarget = null;
    }

    private void clearTarget() {
        setState(0);
        chaseAccum = 0;
        altTarget = null;
    }

    // Draws the marker under this actor while chaseAccum runs; yellow when the target's state is 3, green otherwise.
    private void drawTargetMarker() {
        if (Actor.chaseAccum <= 0) {
            return;
        }

        // World position to screen position: the integer part minus the tile origin.
        int screenX = MathUtil.fromFixed(this.posX) - TileMap.getScrollX(0);
        int screenY = MathUtil.fromFixed(this.posY) - TileMap.getScrollY(0);

        int yellow;
        int circleStyle;
        if (this.altTarget.state[0] == 3) {
            yellow = 0x00FFFF00; // yellow
            circleStyle = 240;
        } else {
            yellow = 0x0000FF00; // green
            circleStyle = 239;
        }
        Game.drawCircle(Actor.chaseAccum, screenX, screenY, yellow, circleStyle);
    }

    // Overwrites the player's level presets; values that are not positive are left unchanged.
    private static void setSpeedPreset(int presetA, int presetB, int presetC) {
        if (presetA > 0) {
            // speedPresets is static, so this changes the tuning of every actor on the player's
            // level.
            Actor.speedPresets[(Game.player.level * 3) + 0] = presetA;
        }
        if (presetB > 0) {
            Actor.speedPresets[(Game.player.level * 3) + 1] = presetB;
        }
        if (presetC > 0) {
            Actor.speedPresets[(Game.player.level * 3) + 2] = presetC;
        }
    }

    private int computeThrust() {
        int thrust = Actor.levelTable[this.level][0];

        // Thrust is half again the level base plus the drift size over 724, ANDed with
        // toFixed(256) - 1, then capped by the level's preset. With a base of 1000 and no drift
        // this gives 1500. Reversing leaves two thirds of that, 1000.
        thrust = (thrust * 3 / 2 + MathUtil.toFixed(MathUtil.abs(this.driftX + this.driftY)) / 724)
            & (MathUtil.toFixed(256) - 1);
        if (Actor.speedPresets[(this.level * 3) + 2] < thrust) {
            thrust = Actor.speedPresets[(this.level * 3) + 2];
        }

        if (this.state[17] == -1) {
            thrust = thrust * 2 / 3;
        }

        return thrust;
    }

    private int computeDrag() {
        int interpolatedDrag = Actor.levelTable[this.level][2];
        int minDecel = Actor.levelTable[this.level][3];
        int tableSpeed = Actor.speedTable[this.level][6];
        if (this.speed < 0) {
            tableSpeed = Actor.speedTable[this.level][0];
        }
        // Drag falls linearly from levelTable[level][2] at the top table speed to
        // levelTable[level][3] at zero speed. With 100 and 40, a table speed of 600 and speed 300,
        // the interpolated part is 60 / 2 = 30, so the drag is 70. The table speed must not be
        // zero.
        interpolatedDrag = (interpolatedDrag - (MathUtil.fromFixed(MathUtil.toFixed(tableSpeed - this.speed) / tableSpeed * (interpolatedDrag - minDecel))));
        return interpolatedDrag;
    }

    // Lowers momentum by the drag step, clamped at -maxMomentum, and derives the turn rate from it.
    private void decreaseTurnMomentum() {
        // Zero speed returns early, because turnRate below divides by speed.
        if (this.speed == 0) {
            return;
        }
        if ((Actor.controlLockMask & 0x1) == 0x1) {
            return;
        }

        this.momentum -= this.computeDrag();
        this.maxMomentum = this.computeThrust();

        if (this.momentum <= -this.maxMomentum) {
            this.momentum = -this.maxMomentum;
        }

        this.turnRate = 4 * MathUtil.toFixed(this.momentum) / this.speed;
    }

    // Raises momentum by the drag step, clamped at maxMomentum, and derives the turn rate from it.
    private void increaseTurnMomentum() {
        // Zero speed returns early, because turnRate below divides by speed.
        if (this.speed == 0) {
            return;
        }
        if ((Actor.controlLockMask & 0x2) == 0x2) {
            return;
        }

        this.momentum += this.computeDrag();
        this.maxMomentum = this.computeThrust();

        if (this.momentum >= this.maxMomentum) {
            this.momentum = this.maxMomentum;
        }

        this.turnRate = 4 * MathUtil.toFixed(this.momentum) / this.speed;
    }

    /**
     * Raises the speed toward the current stage of the speed table; the step comes from the
     * difference between neighbouring stages and the level's acceleration table.
     */
    private void advanceStageUp() {
        if ((Actor.controlLockMask & 0x4) == 0x4) {
            return;
        }

        // Going up never uses stage 0; it is moved to 1 first. So i is 2 or more, except when
        // reversing (stage -1, i = 0).
        if (state[17] == 0) {
            state[17] = 1;
        }

        int reverseStep, accelStep;
        int i = state[17] + 1;
        reverseStep = accelStep = 0;

        if (i > 1) {
            int diff = Actor.speedTable[level][i] - Actor.speedTable[level][i - 1];
            diff *= MathUtil.frameTime;
            accelStep = diff / Actor.accelTable[level][i];
        } else {
            accelStep = 0;
            int diff = accelStep - Actor.speedTable[level][i];
            diff *= MathUtil.frameTime;
            reverseStep = diff / -Actor.accelTable[level][i];
        }

        // Reversing uses the i = 0 step, speedTable[level][0] * frameDelta over
        // accelTable[level][0]. Once speed reaches speedTable[level][1], the stage becomes 0.
        if (state[17] == -1) {
            speed += MathUtil.fromFixed(reverseStep * Game.slowScale);
            if (speed >= Actor.speedTable[level][i + 1]) {
                speed = Actor.speedTable[level][i + 1];
                state[17] = 0;
            }
        } else {
            speed += MathUtil.fromFixed(accelStep * Game.fastScale);
            if (speed >= Actor.speedTable[level][i]) {
                // At a stage's target speed, the stage climbs only while it is below 5 and
                // accelKeyHeld is set. Otherwise speed is held at the target. Stage 5 reads index
                // 6, the highest one used here.
                if ((state[17] < 5) && (Actor.accelKeyHeld)) {
                    state[17]++;
                } else {
                    speed = Actor.speedTable[level][i];
                }
            }
        }
    }

    // Lowers the speed stage by stage until it meets the tier floor or hits zero.
    private void advanceStageDown() {
        if ((Actor.controlLockMask & 0x8) == 0x8) {
            return;
        }

        int decelStep, reverseStep;
        int i;
        int startSpeed = speed;
        // Stage 0 becomes -1 first, so state[17] is never 0 in the test below. Stage -1
        // (reversing) takes the else branch.
        if (state[17] == 0) {
            state[17] = -1;
        }
        i = state[17] + 1;
        decelStep = reverseStep = 0;

        if (i > 1) {
            int diff = Actor.speedTable[level][i] - Actor.speedTable[level][i - 1];
            diff *= MathUtil.frameTime;
            decelStep = diff / Actor.accelTable[level][i];
        } else {
            int diff = 0 - Actor.speedTable[level][i];
            diff *= MathUtil.frameTime;
            reverseStep = diff / Actor.accelTable[level][i];
        }

        if ((state[17] != -1) && ((state[17] != 0) || (speed != 0))) {
            if ((Actor.carExitState == 2) && (Actor.playerUnit == this)) {
                // The player unit in stance 2 loses speed twice as fast.
                speed -= 2 * MathUtil.fromFixed(decelStep * Game.slowScale);
            } else {
                speed -= MathUtil.fromFixed(decelStep * Game.slowScale);
            }
            if (speed < 0) {
                speed = 0;
            }
            // Reaching the lower stage's speed drops one stage.
            if ((i >= 1) && (speed <= Actor.speedTable[level][i - 1])) {
                speed = Actor.speedTable[level][i - 1];
                state[17]--;
            }
            if ((startSpeed > 0) && (speed <= 0)) {
                brakeStopped = true;
            }
        } else {
            speed += MathUtil.fromFixed(reverseStep * Game.fastScale);
            // Reversing moves speed by the stage-0 step, bounded so it never goes below
            // speedTable[level][0].
            if (speed <= Actor.speedTable[level][0]) {
                speed = Actor.speedTable[level][0];
            }
            state[17] = -1;
        }
    }

    /**
     * Quantizes the provided angle into one of 16 direction buckets.
     *
     * @param angle heading byte [0..255]
     * @return bucketed heading [0..15]
     */
    private static int quantizeAngle(int angle) {
        int angleApproxChoice, angleInv, upDistance, downDistance;
        // Buckets run the opposite way round to the byte. 16 goes to bucket 15, 64 to 12, and 0 to
        // 16 & 0xF = 0.
        angleInv = (256 - angle) / 16 & 0xF;

        angleApproxChoice = MathUtil.fromFixed(MathUtil.toFixed(angleInv));
        upDistance = MathUtil.toFixed(angleInv) - MathUtil.toFixed(angleApproxChoice);
        downDistance = MathUtil.toFixed(angleApproxChoice + 1) - MathUtil.toFixed(angleInv);
        if (upDistance > downDistance) {
            angleApproxChoice += 1;
        }

        return angleApproxChoice & 0xF;
    }

    /**
     * Rounds the raw bucket index into a 0-255 heading byte.
     *
     * @param angle direction bucket [0..15]
     * @return rounded heading
     */
    public static int roundAngleByte(int angle) {
        int angleApproxChoice, angleInv, upDistance, downDistance;
        angleInv = -MathUtil.toFixed((angle * 16 - 256 & 0xFF));

        angleApproxChoice = MathUtil.fromFixed(angleInv);
        upDistance = angleInv - MathUtil.toFixed(angleApproxChoice);
        downDistance = MathUtil.toFixed(angleApproxChoice + 1) - angleInv;
        if (upDistance > downDistance) {
            angleApproxChoice += 1;
        }
        return angleApproxChoice & 0xFF;
    }

    /**
     * Movement step: falls while above layer 13, otherwise steers, updates speed and heading,
     * adds the turn drift and runs the per-step updates.
     */
    private void updateDriving() {
        int step, speedLocal, turn;
        // Above layer 13 the actor only falls. Each step adds to posY, rereads the layer from the
        // cell with bits 0xE0 cleared, and lands once the layer is below 14. lastX and lastY are
        // not updated while falling.
        if (!this.isAirborne && this.layer > 13) {
            this.posY += MathUtil.fromFixed(700 * 24 * MathUtil.frameTime);
            this.layer = Game.tileFlags(0,
                TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~0xE0;
            Game.scrollTo(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0, 0);
            if (this.layer < 14) {
                collideWithWorld(this, true);
            }
            return;
        }

        // Saved before anything moves; drawTrail draws from here to the new position.
        this.lastX = this.posX;
        this.lastY = this.posY;

        // Pending turn toward pendingTurnTarget; the step ends once that direction is reached.
        if (Actor.pendingTurnDir != 0) {
            if ((this.flags & 0x400000) == 0x400000 && this.controlDir == Actor.pendingTurnTarget) {
                Actor.pendingTurnDir = 0;
                return;
            }
            if (this.state[1] == Actor.pendingTurnTarget) {
                Actor.pendingTurnDir = 0;
                return;
            }
            this.setMoveDirection(Actor.pendingTurnDir);
        }

        this.updateSpeedBand();
        // The turn rate is thrust times the steering multiplier. Reversing flips its sign and
        // multiplies it by four.
        this.turnRate = (this.computeThrust() * Actor.steeringInput);

        if (this.state[17] == -1) {
            this.turnRate *= -4;
        }
        step = this.turnRate * MathUtil.frameTime / Game.speedDivisor;
        // While steerFreezeTime runs, steering is frozen, and the direction bucket below stays
        // unchanged.
        if (Actor.steerFreezeTime > 0) {
            Actor.steerFreezeTime -= MathUtil.frameTime;
            step = 0;
        }

        {
            // Turning costs speed: speed is scaled by the cosine of half the step but kept above
            // half the stage-2 speed. With speedTable[level][2] = 400 the floor is 201. An actor
            // at or below 200 keeps its speed and gets half the turn rate instead.
            final int cosHalfStep = MathUtil.cos(MathUtil.fromFixed(step / 2));
            speedLocal = MathUtil.fromFixed(this.speed * cosHalfStep);
            int speedFloor = Actor.speedTable[this.level][2] / 2;
            if (this.speed > speedFloor) {
                this.speed = speedLocal > speedFloor + 1 ? speedLocal : speedFloor + 1;
                // Once turning drags the speed down to the current stage's table value, the stage
                // drops by one. Reversing (stage -1) skips this.
                if (this.state[17] >= 0 && this.speed <= Actor.speedTable[this.level][this.state[17]]) {
                    this.speed = Actor.speedTable[this.level][this.state[17]];
                    this.state[17]--;
                }
            } else {
                this.turnRate /= 2;
                // A step frozen to 0 above stays 0.
                if (step != 0) {
                    step = this.turnRate * MathUtil.frameTime / Game.speedDivisor;
                }
            }
        }

        // bounceCount 1 keeps the heading fixed for this step.
        if (this.bounceCount != 1) {
            this.heading += step;
            this.heading = this.heading & (MathUtil.toFixed(256) - 1);
        }

        if (Actor.steerFreezeTime < 1) {
            this.state[1] = (byte) (quantizeAngle(MathUtil.fromFixed(this.heading)) & 0x0F);
        }

        this.turnRate = 0;
        speedLocal = this.speed;
        // Every argument is -1, so nothing is written.
        setSpeedPreset(-1, -1, -1);

        if (Actor.steeringInput == 0 && !this.dying) {
            // Without steering input, and unless dying, the heading snaps back to the byte of its
            // 16-direction bucket.
            this.heading = MathUtil.toFixed(roundAngleByte(quantizeAngle(MathUtil.fromFixed(this.heading))));
        }

        // Brings the turn into the half circle. With heading at byte 10 and savedAngle at byte 250
        // the raw difference is -240. Its size is at least 128, so it becomes (240 - 256) * -1 =
        // 16, a short turn the other way.
        turn = this.heading - this.savedAngle;
        if (MathUtil.abs(turn) >= MathUtil.toFixed(128)) {
            turn = (MathUtil.abs(turn) - MathUtil.toFixed(256))
                * (turn > 0 ? 1 : turn == 0 ? 0 : -1);
        }
        if (this.state[17] == -1) {
            turn = -turn;
        }

        final int presetBase = this.level * 3;

        // lastTurn keeps the half-circle turn for drawTrail, which draws once its size passes
        // toFixed(40).
        this.lastTurn = turn;
        // A zero divisor, from zero speed or a zero preset, would make the division below fail. In
        // that case savedAngle snaps to the heading, so no drift builds up.
        final int turnDivisor = MathUtil.fromFixed(speedLocal * Actor.speedPresets[presetBase + 0]);
        if (turnDivisor == 0) {
            step = 0;
            turn = 0;
            this.savedAngle = this.heading;
        } else {
            step = MathUtil.frameTime * MathUtil.toFixed(turn) / turnDivisor;
        }
        this.savedAngle += step;
        {
            this.savedAngle = (this.savedAngle & (MathUtil.toFixed(256) - 1));
            int heading = this.heading;

            // Velocity is the heading component plus a sideways drift along savedAngle. The drift
            // grows with speed and with the size of the turn, and is divided by the level's drift
            // divisor. It is kept in driftX and driftY because computeThrust adds it back.
            this.offsetX = speedLocal * MathUtil.cos(MathUtil.fromFixed(heading)) / Game.speedDivisor;
            this.offsetY = speedLocal * MathUtil.sin(MathUtil.fromFixed(heading)) / Game.speedDivisor;

            heading = this.savedAngle;
            int driftOffsetX = MathUtil.fromFixed(MathUtil.cos(MathUtil.fromFixed(heading)) * MathUtil.fromFixed(speedLocal
                * MathUtil.abs(turn) / 2) / Actor.speedPresets[presetBase
                + 1]);
            int driftOffsetY = MathUtil.fromFixed(MathUtil.sin(MathUtil.fromFixed(heading)) * MathUtil.fromFixed(speedLocal
                * MathUtil.abs(turn) / 2) / Actor.speedPresets[presetBase
                + 1]);

            this.driftX = driftOffsetX;
            this.driftY = driftOffsetY;
            this.offsetX += driftOffsetX;
            this.offsetY += driftOffsetY;
        }

        // Order matters. checkSurface reads the surface before moveAndCollide moves the actor.
        // drawTrail runs after the move, so the trail spans lastX/lastY to the new position.
        this.refreshSprite();
        updateHitPolygon(this);
        this.checkSurface();
        this.updateSlope();
        this.moveAndCollide();
        this.syncView();

        this.drawTrail();
        decayMask();

        Actor.lastStepHeading = this.heading;
    }

    // Draws two trail segments from the last position to the current one while turning hard or
    // while one of the trail triggers is active.
    private void drawTrail() {
        // The two angles are the previous and the current heading, each shifted by toFixed(32)
        // toward the sign of steeringInput. With steeringInput 0 the headings are used as they are.
        int currentTrailAngle = this.heading + (Actor.steeringInput > 0 ? 1 : Actor.steeringInput == 0 ? 0 : -1)
            * MathUtil.toFixed(32);
        int previousTrailAngle = Actor.lastStepHeading + (Actor.steeringInput > 0 ? 1 : Actor.steeringInput == 0 ? 0 : -1)
            * MathUtil.toFixed(32);

        if (this.lastX != -1 && this.lastY != -1) {
            // Any one trigger draws the trail: a turn past toFixed(40), tickCount 400 or more,
            // ghostTimer between 1 and 1000 in full detail, or stance 2.
            if ((MathUtil.abs(this.lastTurn) > MathUtil.toFixed(40)) || (Actor.brakeHeldTime >= 400)
                || (!Game.lowDetail && (this.ghostTimer > 0 && this.ghostTimer <= 1000))
                || (Actor.carExitState == 2)) {

                final int prevCos = MathUtil.cos(MathUtil.fromFixed(previousTrailAngle));
                final int prevSin = MathUtil.sin(MathUtil.fromFixed(previousTrailAngle));
                final int curCos = MathUtil.cos(MathUtil.fromFixed(currentTrailAngle));
                final int curSin = MathUtil.sin(MathUtil.fromFixed(currentTrailAngle));

                // Rotates the offset (stats[8], stats[9]) by each angle at a third of its length.
                // previousMirroredOffsetX to currentMirroredOffsetY use the mirrored offset (stats[8], -stats[9]), which gives one segment
                // on each side of the path.
                final int previousOffsetX = MathUtil.fromFixed((this.stats[8] * prevCos - this.stats[9] * prevSin) / 3);
                final int previousOffsetY = MathUtil.fromFixed((this.stats[9] * prevCos + this.stats[8] * prevSin) / 3);
                final int currentOffsetX = MathUtil.fromFixed((this.stats[8] * curCos - this.stats[9] * curSin) / 3);
                final int currentOffsetY = MathUtil.fromFixed((this.stats[9] * curCos + this.stats[8] * curSin) / 3);

                final int previousMirroredOffsetX = MathUtil.fromFixed((this.stats[8] * prevCos + this.stats[9] * prevSin) / 3);
                final int previousMirroredOffsetY = MathUtil.fromFixed((-this.stats[9] * prevCos + this.stats[8] * prevSin) / 3);
                final int currentMirroredOffsetX = MathUtil.fromFixed((this.stats[8] * curCos + this.stats[9] * curSin) / 3);
                final int currentMirroredOffsetY = MathUtil.fromFixed((-this.stats[9] * curCos + this.stats[8] * curSin) / 3);

                final int trailStartX = this.lastX;
                final int trailStartY = this.lastY;
                final int trailEndX = this.posX;
                final int trailEndY = this.posY;
                int segmentColor = this.trailColor;

                if (!Game.lowDetail && this.ghostTimer > 0) {
                    segmentColor = 14423556;
                    this.ghostTimer -= MathUtil.frameTime;
                }

                // The HUD offset follows the screen position of the first segment's start.
                if (Actor.brakeHeldTime >= 400 || this.blocked) {
                    Game.hudOffsetX = MathUtil
                        .fromFixed((trailStartX - previousMirroredOffsetX))
                        - TileMap.getScrollX(0);
                    Game.hudOffsetY = MathUtil
                        .fromFixed((trailStartY - previousMirroredOffsetY))
                        - TileMap.getScrollY(0);
                }

                {
                    final int startX = trailStartX - previousMirroredOffsetX;
                    final int startY = trailStartY - previousMirroredOffsetY;
                    final int endX = trailEndX - currentMirroredOffsetX;
                    final int endY = trailEndY - currentMirroredOffsetY;

                    final int startHeight = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(startX), MathUtil.fromFixed(startY))) & ~0xE0;
                    final int endHeight = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(endX), MathUtil.fromFixed(endY))) & ~0xE0;

                    // A segment is drawn only when both of its ends lie on cells no higher than
                    // the actor's layer.
                    if (startHeight <= this.layer && endHeight <= this.layer) {
                        Game.drawSegment(startX, startY, endX, endY, 3, segmentColor);
                    }
                }

                {
                    final int startX = trailStartX - previousOffsetX;
                    final int startY = trailStartY - previousOffsetY;
                    final int endX = trailEndX - currentOffsetX;
                    final int endY = trailEndY - currentOffsetY;

                    final int startHeight = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(startX), MathUtil.fromFixed(startY))) & ~0xE0;
                    final int endHeight = Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(endX), MathUtil.fromFixed(endY))) & ~0xE0;

                    if (startHeight <= this.layer && endHeight <= this.layer) {
                        Game.drawSegment(startX, startY, endX, endY, 3, segmentColor);
                    }
                }
            }
        }

        // Above 1000 the timer counts down without drawing, so the highlight shows only once the
        // timer is at or below 1000.
        if (this.ghostTimer > 0 && this.ghostTimer > 1000) {
            this.ghostTimer -= MathUtil.frameTime;
        }

        Actor.lastStepHeading = this.heading;
    }

    // Sets the control mask for the given number of ticks: 1 blocks all, 2 blocks all except the given
    // bits and the stage changes, 3 uses the mask as given.
    private static void setFlagMask(int duration, int mode, int mask) {
        switch (mode) {
            case 1:
                Actor.controlLockMask = 0xFF;
                break;
            case 2:
                Actor.controlLockMask = (~(mask | (0x4 | 0x8))) & 0xFF;
                break;
            case 3:
                Actor.controlLockMask = mask;
                break;
            default:
                break;
        }
        // controlLockTime is set even for an unknown mode, which leaves the mask as it was.
        Actor.controlLockTime = duration;
    }

    /**
     * Counts controlLockTime down and clears controlLockMask when it runs out.
     */
    private static void decayMask() {
        if (Actor.controlLockTime > 0) {
            Actor.controlLockTime -= MathUtil.frameTime;
            if (Actor.controlLockTime <= 0) {
                Actor.controlLockMask = 0;
            }
        }
    }

    /**
     * Aims a turn in direction -1: four buckets past the nearest cardinal bucket, or two past a diagonal.
     */
    private void startLeftTurn() {
        int angle = quantizeAngle(MathUtil.fromFixed(this.heading));
        int lowerCardinal = (angle / 4) * 4;
        int upperCardinal = lowerCardinal + 4;

        // Diagonal buckets sit exactly between two cardinals, so they take the two-bucket step
        // instead of a tie. Bucket 5 rounds to 4 and aims at 8, bucket 7 rounds to 8 and aims at
        // 12, and bucket 2 aims at 4.
        if (angle != 2 && angle != 6 && angle != 10 && angle != 14) {
            Actor.pendingTurnTarget = (((angle - lowerCardinal) > (upperCardinal - angle)) ? upperCardinal : lowerCardinal) + 4 & 0xF;
            Actor.pendingTurnDir = -1;
            return;
        }
        Actor.pendingTurnTarget = angle + 2 & 0xF;
        Actor.pendingTurnDir = -1;
    }

    /**
     * Aims a turn in direction 1: four buckets before the nearest cardinal bucket, or two before a diagonal.
     */
    private void startRightTurn() {
        int angle = quantizeAngle(MathUtil.fromFixed(this.heading));
        int lowerCardinal = (angle / 4) * 4;
        int upperCardinal = lowerCardinal + 4;

        // Bucket 5 aims at 0, bucket 7 at 4, and bucket 2 at 0. The & 0xF wraps below zero, so
        // bucket 1 aims at 12.
        if ((angle != 2) && (angle != 6) && (angle != 10) && (angle != 14)) {
            Actor.pendingTurnTarget = (((angle - lowerCardinal) > (upperCardinal - angle)) ? upperCardinal : lowerCardinal) - 4 & 0xF;
            Actor.pendingTurnDir = 1;
            return;
        }
        Actor.pendingTurnTarget = angle - 2 & 0xF;
        Actor.pendingTurnDir = 1;
    }

    /**
     * Tracks the surface under the actor, takes its trail colour and triggers a blast when the
     * transition table says so.
     */
    private void checkSurface() {
        // No surface checks run while a shake is active.
        if (this.kickTimeLeft > 0) {
            return;
        }
        // The first check only records the surface, so no transition fires on it.
        if (Actor.lastSurface == -1) {
            Actor.lastSurface = Game.terrainAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
            return;
        }

        final int currentSurface = Game.terrainAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
        // surfaceTrailColors must cover every surface id. The colour is refreshed on every call, whether
        // the surface changed or not.
        this.trailColor = Actor.surfaceTrailColors[currentSurface];

        if (Actor.lastSurface != currentSurface) {
            final int transition = (currentSurface * 5) + Actor.lastSurface;
            // An out-of-range index returns before lastSurface is updated, so the next step compares
            // against the same old surface again.
            if (transition >= Actor.surfaceTransitions.length) {
                return;
            }
            switch (Actor.surfaceTransitions[transition]) {
                case 1:
                    this.bumpHard();
                    break;
                case 2:
                    this.bumpSoft();
                    break;
                default:
                    break;
            }
            Actor.lastSurface = currentSurface;
        }
    }

    /**
     * Starts a decaying shake with the given amplitudes and duration.
     */
    private void startKick(int amplitudeX, int amplitudeY, int shakeDuration) {
        this.kickAmplitudeX = amplitudeX;
        this.kickAmplitudeY = amplitudeY;
        // kickDuration keeps the total duration as the divisor for updateKick; kickTimeLeft counts
        // what remains.
        this.kickDuration = shakeDuration;
        this.kickTimeLeft = shakeDuration;
        this.kickPhase = MathUtil.randomRange(0, 256);
    }

    /**
     * Advances the shake: offsets shrink with the remaining duration.
     */
    private void updateKick() {
        if (this.kickTimeLeft <= 0) {
            return;
        }
        // Offsets are the amplitude times the cos or sin of the phase, scaled by remaining over
        // total duration, so halfway through they are half size. The phase steps by 81 modulo 256
        // each tick.
        this.kickOffsetX = (MathUtil.fromFixed(MathUtil.cos(this.kickPhase) * this.kickAmplitudeX) * this.kickTimeLeft / this.kickDuration);
        this.kickOffsetY = (MathUtil.fromFixed(MathUtil.sin(-this.kickPhase & 0xff) * this.kickAmplitudeY) * this.kickTimeLeft / this.kickDuration);
        this.kickPhase += 81;
        this.kickPhase = this.kickPhase & 0xff;
        this.kickTimeLeft -= MathUtil.frameTime;
    }

    /**
     * Splits the two amplitudes by the current direction, starts the shake and spawns two effects
     * beside the actor.
     */
    private void startBumpShake(int alongAmplitude, int acrossAmplitude) {
        int amplitudeX;
        int amplitudeY;

        // Splits the amplitude by direction bucket. Buckets 0 and 8 keep (alongAmplitude, acrossAmplitude), and 4 and 12
        // swap them. The rest share alongAmplitude: 3/4 and 1/4, half each on the diagonals, or 1/4 and 3/4.
        switch (this.state[1]) {
            case 0:
            case 8:
                amplitudeX = alongAmplitude;
                amplitudeY = acrossAmplitude;
                break;
            case 1:
            case 9:
            case 7:
            case 15:
                amplitudeX = alongAmplitude * 3 / 4;
                amplitudeY = alongAmplitude * 1 / 4;
                break;
            case 2:
            case 10:
            case 6:
            case 14:
                amplitudeY = alongAmplitude / 2;
                amplitudeX = alongAmplitude / 2;
                break;
            case 3:
            case 11:
            case 5:
            case 13:
                amplitudeX = alongAmplitude * 1 / 4;
                amplitudeY = alongAmplitude * 3 / 4;
                break;
            default:
                amplitudeX = acrossAmplitude;
                amplitudeY = alongAmplitude;
                break;
        }
        // The shake duration grows with speed relative to speedTable[level][6], on top of a base
        // of 225.
        this.startKick(amplitudeX,
            amplitudeY,
            225 + MathUtil.toFixed((MathUtil.fromFixed(275 * this.speed) / Actor.speedTable[this.level][6])));
        this.computeBounds();
        Game.spawnEffect(Actor.boxLefts[0] + Actor.boxWidths[0] + MathUtil.toFixed(8),
            Actor.boxTops[1],
            68);
        Game.spawnEffect(Actor.boxLefts[0] - MathUtil.toFixed(8),
            Actor.boxTops[1],
            68);

    }

    private void bumpHard() {
        this.startBumpShake(Actor.BLAST_A_SHAKE_ALONG, Actor.BLAST_A_SHAKE_ACROSS);
        // Mode 1 blocks all controls for 100 ticks.
        Actor.setFlagMask(100, 1, 0);

    }

    private void bumpSoft() {
        this.startBumpShake(Actor.BLAST_B_SHAKE_ALONG, Actor.BLAST_B_SHAKE_ACROSS);
        // Mode 1 blocks all controls for 80 ticks.
        Actor.setFlagMask(80, 1, 0);
    }

    /**
     * Sets the first two stats to 150.
     */
    private void resetHitPoints() {
        this.stats[1] = this.stats[0] = 150;
    }

    /**
     * Allocates the eight-slot arrays on first use; savedHitboxVertices only in state 2 or 3.
     */
    private void ensureHistory() {
        if (this.hitboxVertices == null) {
            this.hitboxVertices = new int[8];
        }
        if (this.hitboxEdges == null) {
            this.hitboxEdges = new int[8];
        }
        if (((this.state[0] == 2) || (this.state[0] == 3)) && (this.savedHitboxVertices == null)) {
            this.savedHitboxVertices = new int[8];
        }
    }

    private void clearColliding() {
        this.colliding = false;
    }

    /**
     * Copies the eight hitboxVertices entries into savedHitboxVertices.
     */
    private static void copyHistory(Actor actor) {
        for (int slot = 0; slot < 8; slot++) {
            // savedHitboxVertices must already exist; ensureHistory creates it only in state 2 or 3.
            actor.savedHitboxVertices[slot] = actor.hitboxVertices[slot];
        }
    }

  /**
   * Fills {@code out} with the four (x, y) corners of the given frame of the
   * actor's sprite, placed at the actor's position and mirrored as the frame's
   * flip flags ask.
   */
  private static void fillCorners(Actor actor, int animationIndex, int[] out) {
    Sprite sprite;
    Frame frame;
    // When the frame has no data, out is left as it was, so hitboxVertices keeps the previous
    // frame's corners.
    int sheetFrameId = (frame = (sprite = actor.sprite).frame).frameIndex(animationIndex, 0);
    int[] frameData;
    if ((frameData = frame.getPoints(sheetFrameId)) == null) {
      return;
    }
    int pad1 = 0;
    int pad2 = 0;
    short firstRecord = frame.sequenceFrames[sprite.animation];
    int offX = frame.getOffsetX(firstRecord);
    int offY = frame.getOffsetY(firstRecord);
    out[0] = MathUtil.fromFixed(actor.posX) + frameData[4] + offX;
    out[1] = MathUtil.fromFixed(actor.posY) + frameData[5] + offY;
    out[2] = MathUtil.fromFixed(actor.posX) + frameData[6] + offX;
    out[3] = MathUtil.fromFixed(actor.posY) + frameData[7] + offY;
    out[4] = MathUtil.fromFixed(actor.posX) + frameData[8] + offX;
    out[5] = MathUtil.fromFixed(actor.posY) + frameData[9] + offY;
    out[6] = MathUtil.fromFixed(actor.posX) + frameData[10] + offX;
    out[7] = MathUtil.fromFixed(actor.posY) + frameData[11] + offY;
    // A horizontal flip negates the x offsets in frameData and swaps the vertex pairs 0↔1 and 2↔3.
    // Mirroring reverses the winding of the polygon, and the swap restores it, so the edges from
    // computeEdges keep the same turning direction.
    if ((frame.flipFlags[firstRecord] & 1) == 1) {
      frameData[4] = -frameData[4];
      frameData[6] = -frameData[6];
      frameData[8] = -frameData[8];
      frameData[10] = -frameData[10];
      out[2] = MathUtil.fromFixed(actor.posX) + frameData[4] + offX;
      out[3] = MathUtil.fromFixed(actor.posY) + frameData[5] + offY;
      out[0] = MathUtil.fromFixed(actor.posX) + frameData[6] + offX;
      out[1] = MathUtil.fromFixed(actor.posY) + frameData[7] + offY;
      out[6] = MathUtil.fromFixed(actor.posX) + frameData[8] + offX;
      out[7] = MathUtil.fromFixed(actor.posY) + frameData[9] + offY;
      out[4] = MathUtil.fromFixed(actor.posX) + frameData[10] + offX;
      out[5] = MathUtil.fromFixed(actor.posY) + frameData[11] + offY;
    }
    // A vertical flip negates the y offsets and swaps the pairs 0↔3 and 1↔2 the same way; after
    // both flips the vertices run the other way round, which the separating-axis tests ignore.
    if ((frame.flipFlags[firstRecord] & 2) == 2) {
      frameData[5] = -frameData[5];
      frameData[7] = -frameData[7];
      frameData[9] = -frameData[9];
      frameData[11] = -frameData[11];
      out[6] = MathUtil.fromFixed(actor.posX) + frameData[4] + offX;
      out[7] = MathUtil.fromFixed(actor.posY) + frameData[5] + offY;
      out[4] = MathUtil.fromFixed(actor.posX) + frameData[6] + offX;
      out[5] = MathUtil.fromFixed(actor.posY) + frameData[7] + offY;
      out[2] = MathUtil.fromFixed(actor.posX) + frameData[8] + offX;
      out[3] = MathUtil.fromFixed(actor.posY) + frameData[9] + offY;
      out[0] = MathUtil.fromFixed(actor.posX) + frameData[10] + offX;
      out[1] = MathUtil.fromFixed(actor.posY) + frameData[11] + offY;
    }
  }

  /**
   * Refreshes the actor's hit-box vertices in {@link #hitboxVertices} and its
   * edges in {@link #hitboxEdges}.
   */
  public static void updateHitPolygon(Actor actor) {
    if (actor.state[0] == 2 || actor.state[0] == 3) {
      int animationIndex = actor.sprite.animation;
      copyHistory(actor);
      fillCorners(actor, animationIndex, actor.hitboxVertices);
    } else if ((actor.flags & 256) == 256 && actor.state[0] == 5) {
      actor.fillHitBox(actor.hitboxVertices);
    } else {
      actor.computeBounds();
      // computeBounds leaves the box in slot 0 of the static arrays, as fixed-point x, y, width and
      // height. The vertices are (x, y), (x+w, y), (x+w, y+h), (x, y+h).
      actor.hitboxVertices[0] = MathUtil.fromFixed(boxLefts[0]);
      actor.hitboxVertices[1] = MathUtil.fromFixed(boxTops[0]);
      actor.hitboxVertices[2] = MathUtil.fromFixed(boxLefts[0] + boxWidths[0]);
      actor.hitboxVertices[3] = MathUtil.fromFixed(boxTops[0]);
      actor.hitboxVertices[4] = MathUtil.fromFixed(boxLefts[0] + boxWidths[0]);
      actor.hitboxVertices[5] = MathUtil.fromFixed(boxTops[0] + boxH[0]);
      actor.hitboxVertices[6] = MathUtil.fromFixed(boxLefts[0]);
      actor.hitboxVertices[7] = MathUtil.fromFixed(boxTops[0] + boxH[0]);
    }
    // Edges are derived from the vertices, so this call must follow any change to hitboxVertices.
    computeEdges(actor);
  }

  /**
   * Stores each hit-box edge as a (dx, dy) delta in {@link #hitboxEdges}; the
   * last edge closes the polygon back to the first vertex.
   */
  private static void computeEdges(Actor actor) {
    // hitboxEdges must be as long as hitboxVertices. Example: corners (0,0),(10,0),(10,5),(0,5) give
    // edges (10,0),(0,5),(−10,0),(0,−5).
    for (int i1 = 0; i1 < actor.hitboxVertices.length; i1 += 2) {
      if (i1 + 2 < actor.hitboxVertices.length) {
        actor.hitboxEdges[i1] = actor.hitboxVertices[i1 + 2] - actor.hitboxVertices[i1];
        actor.hitboxEdges[i1 + 1] = actor.hitboxVertices[i1 + 3] - actor.hitboxVertices[i1 + 1];
      } else {
        actor.hitboxEdges[i1] = actor.hitboxVertices[0] - actor.hitboxVertices[i1];
        actor.hitboxEdges[i1 + 1] = actor.hitboxVertices[1] - actor.hitboxVertices[i1 + 1];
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
   * Sets {@link #projectionMin} and {@link #projectionMax} to the range spanned by
   * {@code dot(x1, y1, 0, 0)} and {@code dot(x2, y2, x1, y1)}.
   */
  private static void projectRange(int x1, int y1, int x2, int y2) {
    int firstProjection;
    projectionMin = firstProjection = MathUtil.dot(x1, y1, 0, 0);
    projectionMax = firstProjection;
    int secondProjection;
    if ((secondProjection = MathUtil.dot(x2, y2, x1, y1)) < projectionMin) {
      projectionMin = secondProjection;
    } else if (secondProjection > projectionMax) {
      projectionMax = secondProjection;
    }
  }

  /**
   * Projects the vertices of {@link Game#polyPoints} onto the axis (x1, y1),
   * leaving the minimum in {@link #projectionMin} and the maximum in
   * {@link #projectionMax}.
   */
  private static void projectRangeFixed(int x1, int y1) {
    int firstProjection;
    // The view box is stored in pixels and is converted to fixed point to match the axis.
    projectionMin = firstProjection = MathUtil.dot(x1, y1, MathUtil.toFixed(Game.polyPoints[0]), MathUtil.toFixed(Game.polyPoints[1]));
    projectionMax = firstProjection;
    for (int i3 = 0; i3 < Game.polyPoints.length; i3 += 2) {
      int projection;
      if ((projection = MathUtil.dot(MathUtil.toFixed(Game.polyPoints[i3]), MathUtil.toFixed(Game.polyPoints[i3 + 1]), x1, y1)) < projectionMin) {
        projectionMin = projection;
      } else if (projection > projectionMax) {
        projectionMax = projection;
      }
    }
  }

  /**
   * Projects the actor's hit-box vertices onto the axis (x1, y1), leaving the
   * minimum in {@link #projectionMin} and the maximum in {@link #projectionMax}.
   */
  private static void projectRangeOf(int x1, int y1, Actor actor) {
    int firstProjection;
    projectionMin = firstProjection = MathUtil.dot(x1, y1, MathUtil.toFixed(actor.hitboxVertices[0]), MathUtil.toFixed(actor.hitboxVertices[1]));
    projectionMax = firstProjection;
    for (int i3 = 0; i3 < actor.hitboxVertices.length; i3 += 2) {
      int projection;
      if ((projection = MathUtil.dot(MathUtil.toFixed(actor.hitboxVertices[i3]), MathUtil.toFixed(actor.hitboxVertices[i3 + 1]), x1, y1)) < projectionMin) {
        projectionMin = projection;
      } else if (projection > projectionMax) {
        projectionMax = projection;
      }
    }
  }

  /**
   * Gap between the projection ranges [firstMin, firstMax] and [secondMin, secondMax]: positive when
   * they do not overlap, otherwise the negated overlap depth.
   */
  private static int overlapGap(int firstMin, int firstMax, int secondMin, int secondMax) {
    // Example: [0, 10] against [6, 20] gives 6 − 10 = −4, an overlap of 4. [12, 20] against [0,
    // 10] gives 12 − 10 = 2, a gap of 2.
    if (firstMin < secondMin) {
      return secondMin - firstMax;
    }
    return firstMin - secondMax;
  }

  /** Separates the two actors with movement enabled. */
  private static boolean pushApart(Actor actor, Actor other) {
    return separateActors(actor, other, true);
  }

  /**
   * Separating-axis test of the actor's hit-box against the view box. On
   * overlap the smallest push is recorded and, if {@code applyPush}, applied to the
   * actor's position.
   *
   * @return false if a separating axis was found, true otherwise.
   */
  private static boolean separateFromMap(Actor actor, int boxCenterX, int boxCenterY, boolean applyPush) {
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
        edge[0] = actor.hitboxEdges[i * 2];
        edge[1] = actor.hitboxEdges[i * 2 + 1];
      } else {
        edge[0] = Game.edgeVectors[(i - 4) * 2];
        edge[1] = Game.edgeVectors[(i - 4) * 2 + 1];
      }
      axis[0] = MathUtil.toFixed(-edge[1]); // normal of the edge
      axis[1] = MathUtil.toFixed(edge[0]);
      int axisLength;
      // A zero-length edge gives a zero scale; that axis is skipped so the divide below never
      // divides by zero.
      if ((axisLength = MathUtil.normScale(axis[0], axis[1])) != 0) {
        axis[0] = MathUtil.divide(axis[0], axisLength);
        axis[1] = MathUtil.divide(axis[1], axisLength);

        // Project A
        projectPoint(axis, actor);
        int actorMin = projectionMin;
        int actorMax = projectionMax;

        // Project B
        projectRangeFixed(axis[0], axis[1]);
        int gap;
        if ((gap = overlapGap(actorMin, actorMax, projectionMin, projectionMax)) > 0) {
          actor.colliding = false;
          return false;
        }

        int absGap;
        if ((absGap = MathUtil.abs(gap)) < best) {
          best = absGap; // The axis with the SMALLEST overlap gives the push.
          // The sign of the projection of (actor − (boxCenterX, boxCenterY)) onto the axis picks the push
          // direction, so the actor is always pushed away from the point (boxCenterX, boxCenterY).
          final int dir = MathUtil.dot(actor.posX - boxCenterX, actor.posY - boxCenterY, axis[0], axis[1]);
          if (dir < 0) {
            // The push is 256 fixed-point units longer than the overlap, so the actor ends up
            // clear of the box and not on its edge. Between two actors, by contrast, the push
            // equals the overlap exactly.
            push[0] = -MathUtil.fixMul(axis[0], best + 256);
            push[1] = -MathUtil.fixMul(axis[1], best + 256);
          } else {
            push[0] = MathUtil.fixMul(axis[0], best + 256);
            push[1] = MathUtil.fixMul(axis[1], best + 256);
          }
          // contactTangentX and contactTangentY hold the push turned a quarter turn, as (push y, -push x);
          // adjustPush reads them back in that form.
          actor.contactTangentX = push[1];
          actor.contactTangentY = -push[0];
          separationPushX = push[0];
          separationPushY = push[1];
        }
      } else {
        axis[0] = 0;
        axis[1] = 0;
      }
    }

    collectIntersections(actor.hitboxVertices, Game.polyPoints);

    if (applyPush) {
      actor.posX += push[0];
      actor.posY += push[1];
    }

    return true;
  }

  /**
   * Separating-axis test of two actors' hit-boxes. On overlap the smallest
   * push is recorded on both actors and, if {@code applyPush} and the kinds allow
   * it, applied to the first actor's position.
   *
   * @return false if a separating axis was found, true otherwise.
   */
  private static boolean separateActors(Actor actor, Actor other, boolean applyPush) {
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
        edge[0] = actor.hitboxEdges[i * 2];
        edge[1] = actor.hitboxEdges[i * 2 + 1];
      } else {
        edge[0] = other.hitboxEdges[(i - 4) * 2];
        edge[1] = other.hitboxEdges[(i - 4) * 2 + 1];
      }
      axis[0] = MathUtil.toFixed(-edge[1]); // normal of the edge
      axis[1] = MathUtil.toFixed(edge[0]);
      int axisLength;
      if ((axisLength = MathUtil.normScale(axis[0], axis[1])) != 0) {
        axis[0] = MathUtil.divide(axis[0], axisLength);
        axis[1] = MathUtil.divide(axis[1], axisLength);

        // Project A
        projectPoint(axis, actor);
        int actorMin = projectionMin;
        int actorMax = projectionMax;

        // Project B
        projectPoint(axis, other);
        int gap;
        if ((gap = overlapGap(actorMin, actorMax, projectionMin, projectionMax)) > 0) {
          actor.colliding = false;
          return false;
        }

        int absGap;
        if ((absGap = MathUtil.abs(gap)) < best) {
          best = absGap; // The axis with the SMALLEST overlap gives the push.
          final int dir = MathUtil.dot(actor.posX - other.posX, actor.posY - other.posY, axis[0], axis[1]);
          if (dir < 0) {
            push[0] = -MathUtil.fixMul(axis[0], best);
            push[1] = -MathUtil.fixMul(axis[1], best);
          } else {
            push[0] = MathUtil.fixMul(axis[0], best);
            push[1] = MathUtil.fixMul(axis[1], best);
          }
          actor.contactTangentX = push[1];
          actor.contactTangentY = -push[0];
          // The other actor records the opposite quarter-turned push, (-push y, push x).
          other.contactTangentX = -push[1];
          other.contactTangentY = push[0];
          separationPushX = push[0];
          separationPushY = push[1];
        }
      } else {
        axis[0] = 0;
        axis[1] = 0;
      }
    }

    findContactPoint(actor, other);

    if (applyPush) {
      // Against a kind-5 actor with flag 256, a kind-2/3 actor with isAirborne set reports no
      // collision. If canCapture holds, the collision is reported without moving the actor.
      if (other.state[0] == 5 && (other.flags & 256) == 256) {
        if ((actor.state[0] == 2 || actor.state[0] == 3) && actor.isAirborne) {
          return false;
        } else if (other.canCapture(actor)) {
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
            && !(other.state[0] == 4 && other.state[6] == 2) && !(other.state[0] == 4 && other.state[6] == 43) && !(actor.state[0] == 4 && actor.state[6] == 42 && other == Game.player)
            && !(other.state[0] == 4 && other.state[6] == 42 && actor == Game.player) && !(other.state[0] == 1 && actionMode == 6) && !(other.state[0] == 1 && actionMode == 1)
            && !(other.state[0] == 4 && actor.state[0] == 4) && ((other.flags & 0x40000000) != 0x40000000) && !(other.state[0] == 7 && actor != Game.player)
            && !(actor.state[0] == 1 && other.state[0] == 4) && !(actor.state[0] == 4 && other.state[0] == 1)) {
      return true;
    }
    return false;
  }

  private static void pickUpItemAsPedestrian(Actor actor, Actor blocker) {
    // An actor whose typeId matches the current event and that carries flag 0x800 sends this actor
    // to act on the hero.
    if (Game.questItemType == blocker.typeId && (blocker.flags & 0x800) != 0) {
      actor.state[8] = (byte) blocker.typeId;
      actor.setAction((byte) 7, Game.player);
      actor.tookQuestItem = true;
      actor.blockedBy = blocker;
      blocker.returnToPool();
    }

    // The id is stored plus one, so typeId 0 gives 1; only ids up to 9 fit this rule.
    if (blocker.typeId <= 9) {
      actor.state[3] = (byte) (blocker.typeId + 1);
      actor.blockedBy = blocker;
      blocker.returnToPool();
    }
  }

  /**
   * Tests {@code actor} against the actors that follow {@code other} in its
   * list and resolves the collisions found. Returns the first actor hit when
   * {@code returnLast} is false, else the last one, or null if none was hit.
   */
  private static Actor collideWithActors(Actor actor, Actor other, boolean resolveContacts, boolean returnLast) {

    if (other == null) {
      return null;
    }

    // These kinds take no part in actor collisions. Their collision flags are cleared so no stale
    // result remains.
    if ((actor.state[0] == 4 && actor.state[6] == 2) || (actor.state[0] == 1 && actionMode == 6) || actor.state[0] == 7 || actor.state[0] == 5) {
      actor.colliding = false;
      actor.blockedAhead = false;
      actor.blockedByHero = false;
      return null;
    }

    actor.blockedAhead = false;

    int fixedOne = MathUtil.toFixed(0x01);
    // Heading unit vector from the angle byte in state[1], scaled to fixed point and divided by
    // the tile size.
    int headingX = MathUtil.toFixed(MathUtil.cos(roundAngleByte(actor.state[1]))) / Game.speedDivisor;
    int headingY = MathUtil.toFixed(MathUtil.sin(roundAngleByte(actor.state[1]))) / Game.speedDivisor;

    Actor origin = other;
    // Scanning starts at other itself: callers pass firstActor, and the list head (the newest
    // actor) must be tested like the rest.
    Actor scan = other;
    Actor found = null;

    updateHitPolygon(actor);

    entryCount = 0;

    while (scan != null) {
      Actor cur = scan;
      scan = cur.nextActor;
      if (canInteract(actor, cur)) {
        if (actor.approxDistanceToUnit(cur) <= MathUtil.toFixed(110)) {
          if ((actor.state[0] == 3) && actor.approxDistanceToUnit(cur) <= MathUtil.toFixed(120)) {
            if ((cur.state[0] != 2 && cur.state[0] != 3)
                    || (sideOfLine(actor.posX, actor.posY, headingX, headingY, fixedOne, cur.hitboxVertices[0],
                            cur.hitboxVertices[1], MathUtil.toFixed(16)) != 0
                    && sideOfLine(actor.posX, actor.posY, headingX, headingY, fixedOne, cur.hitboxVertices[2],
                            cur.hitboxVertices[3], MathUtil.toFixed(16)) != 0
                    && sideOfLine(actor.posX, actor.posY, headingX, headingY, fixedOne, cur.hitboxVertices[4],
                            cur.hitboxVertices[5], MathUtil.toFixed(16)) != 0
                    && sideOfLine(actor.posX, actor.posY, headingX, headingY, fixedOne, cur.hitboxVertices[6],
                            cur.hitboxVertices[7], MathUtil.toFixed(16)) != 0
                    && sideOfLine(actor.posX, actor.posY, headingX, headingY, fixedOne, cur.posX, cur.posY,
                            MathUtil.toFixed(16)) != 0)
                    || orientAt(actor.posX, actor.posY, headingX, headingY, cur.posX, cur.posY) <= 0) {
              if ((cur.state[0] == 4 || cur == Game.player)
                      && sideOfLine(actor.posX, actor.posY, headingX, headingY, fixedOne, cur.posX, cur.posY,
                              MathUtil.toFixed(24)) == 0
                      && orientAt(actor.posX, actor.posY, headingX, headingY, cur.posX, cur.posY) > 0) {
                // blockedByHero is sticky within a scan: once set, it stays set. It becomes true
                // only when the hero is the actor ahead.
                actor.blockedByHero = actor.blockedByHero ? true : (cur == Game.player);
                actor.blockedAhead = true;
              }
            } else {
              actor.blockedAhead = true;
            }
          }
          // It is cleared again only when the hero is being tested and nothing blocks the way
          // ahead.
          if (actor.blockedByHero && !actor.blockedAhead) {
            if (cur == Game.player) {
              actor.blockedByHero = false;
            }
          }

          updateHitPolygon(cur);

          // SAT collision resolve
          if ((!(cur.state[0] == 7)) ? separateActors(actor, cur, resolveContacts) : separateActors(actor, cur, false)) {
            // item collection
            if (cur.state[0] == 7) {
              if (resolveContacts) {
                if (actor.state[0] == 4) {
                  pickUpItemAsPedestrian(actor, cur);
                } else if (actor.state[0] == 1 || (actor.state[0] == 2 && actor == Game.player)) {
                  pickUpItem(cur);
                }
              }
              continue;
            }

            // With resolveContacts false, overlaps are only reported. There is no combat or movement, and flag
            // 0x200000 marks the actor as having hit something.
            if (!resolveContacts) {
              if (!returnLast) {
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
              if ((Game.eventType == 57) && (Game.eventActor == cur)) {
                if (actor == Game.player) {
                  Game.eventScore += 4;
                }
              }
              if ((cur.state[0] == 2 || cur.state[0] == 3)) {
                resolveCollision(actor, cur);
                actor.idleTicks = 0;
                if (Game.eventIndex != -1) {
                  if (Game.eventType == 13) {
                    if (!Game.eventDone && actor == Game.player && cur == Game.eventActor) {
                      Game.trigger();
                    }
                  }
                  if (Game.eventType == 62) {
                    if (actor == Game.player) {
                      Game.eventScore += 3;
                    }
                  }
                }
              } else {
                if (resolveContacts) {
                  resolveCombat(actor, cur);
                }
                actor.contactTangentX = 0;
                cur.contactTangentX = 0;
                if (Game.eventIndex != -1 && Game.eventType == 62 && actor == Game.player) {
                  Game.eventScore += 3;
                  if (cur.state[0] == 4) {
                    Game.eventScore += 5;
                  }
                }
              }
            } else if (actor.state[0] == 1) {
              if (resolveContacts && cur.state[0] != 4) {
                if ((cur.state[0] == 2 || cur.state[0] == 3)) {
                }
              }
            } else {
              // Actors of kinds other than 1, 2 and 3 stop on contact: their push is cleared and
              // the blocker recorded. A hero or kind-3 actor that hit them is then resolved as the
              // attacker.
              actor.contactTangentX = 0;
              actor.contactTangentY = 0;
              actor.blockedBy = cur;
              actor.flags |= 0x200000;
              if ((cur.state[0] == 2 && cur == Game.player) || cur.state[0] == 3) {
                resolveCombat(cur, actor);
                actor.contactTangentX = 0;
                cur.contactTangentX = 0;
                if (Game.eventIndex != -1 && Game.eventType == 62 && cur == Game.player) {
                  Game.eventScore += 3;
                  if (actor.state[0] == 4) {
                    Game.eventScore += 5;
                  }
                }
              }
            }
          }

          // With returnLast false the first hit is returned. Otherwise scanning continues and the last hit
          // is returned.
          if (!returnLast) {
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

  private boolean resolveActorCollisions() {
    if (collideWithActors(this, firstActor, true, true) != null) {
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
    if (other == Game.player && actor == other.altTarget) {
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
          } else if (other == Game.player && other.stats[0] < 1) {
            Game.endGame(1);
          }
          // speedTable[level][2] is the speed threshold. At or above it the target turns to face
          // the actor; strictly above it an effect spawns.
          if (actor.speed >= speedTable[actor.level][2]) {
            other.knockBackFrom(actor);
          }
        }
        if (actor.speed > speedTable[actor.level][2]) {
          int effectDirection = other.state[1];
          // Small targets get a quarter of the state[1] value as the effect parameter.
          if (other.pushBackActive) {
            effectDirection /= 4;
          }
          Game.spawnEffect(other.posX, other.posY, 2, 0, 0, effectDirection);
        }
      } else {
        if (!Game.frozen) {
          actor.ghostTimer = 1400;
        }
      }
      return;
    }

    if (actor.speed > speedTable[actor.level][2]) {
      Game.spawnEffect(other.posX, other.posY, 4);
    }

    if (other.state[0] != 4 && other.state[0] != 1) {
      actor.adjustPush();
    }
  }

  /**
   * Recomputes the push stored in {@link #contactTangentX} and {@link #contactTangentY}
   * from its direction and the ranges spanned along it and across it.
   */
  private void adjustPush() {
    int nx;
    int ny;
    int scale;
    if ((scale = MathUtil.normScale(contactTangentX, contactTangentY)) != 0) {
      nx = MathUtil.divide(contactTangentX, scale);
      ny = MathUtil.divide(contactTangentY, scale);
    } else {
      nx = 0;
      ny = 0;
    }

    // Each projectRange call spans the two dot values of this axis, so its width measures
    // (offsetX, offsetY) along that axis. A zero push leaves both axes zero and the result zero.
    projectRange(nx, ny, offsetX, offsetY);
    int alongWidth = projectionMax - projectionMin;
    int alongPushX = MathUtil.fixMul(nx, alongWidth);
    int alongPushY = MathUtil.fixMul(ny, alongWidth);
    // (acrossAxisX, acrossAxisY) = (−ny, nx) is the push direction turned a quarter turn; the new push combines the
    // widths along both axes.
    int normalX = nx;
    int acrossAxisX = -ny;
    int acrossAxisY = normalX;
    projectRange(acrossAxisX, acrossAxisY, offsetX, offsetY);
    int acrossWidth = projectionMax - projectionMin;
    int acrossPushX = -MathUtil.fixMul(acrossAxisX, acrossWidth);
    int acrossPushY = -MathUtil.fixMul(acrossAxisY, acrossWidth);

    contactTangentX = acrossPushX + alongPushX;
    contactTangentY = acrossPushY + alongPushY;

    delayCounter = 0;
  }

  /**
   * Updates the actor's layer from the tile flags at its current and home
   * positions, unless those flags forbid the change.
   */
  private static void updatePlane(Actor actor) {
    int currentFlags = Game.tileFlags(0,
            TileMap.tileAt(0, MathUtil.fromFixed(actor.posX), MathUtil.fromFixed(actor.posY)));
    int homeFlags = Game.tileFlags(0,
            TileMap.tileAt(0, MathUtil.fromFixed(actor.homeX), MathUtil.fromFixed(actor.homeY)));
    // Bits 5–7 are masked off, leaving the height; bit 0x40 marks a tile. Example: flags 0x43 give
    // height 3 with the bit set.
    int currentHeight = currentFlags & ~0xe0;
    int homeHeight;
    // The layer keeps its value when the home tile's height differs from baseHeight on a 0x40
    // tile. It also keeps its value when climbing above baseHeight across tiles that differ in the
    // 0x40 bit.
    if ((homeHeight = homeFlags & ~0xe0) != actor.baseHeight && (currentFlags & 0x40) != 0) {
      return;
    } else if (currentHeight > actor.baseHeight && (currentFlags & 0x40) != (homeFlags & 0x40)) {
      return;
    }
    actor.layer = currentHeight;
  }

  private static void moveBy(Actor actor, int dx, int dy) {
    actor.posX += dx;
    actor.posY += dy;
    // The layer is updated before the bounds, so the hit-box is built for the new position and
    // layer.
    updatePlane(actor);
    updateHitPolygon(actor);
  }

  /** Sums the third and fourth values of the stored entries. */
  private static void sumEntries() {
    contactPushSumX = 0;
    contactPushSumY = 0;
    // Each record takes four ints, so the loop covers entryCount × 4 slots.
    int slotCount = entryCount << 2;
    for (int i2 = 0; i2 < slotCount; i2 += 4) {
      contactPushSumX += entries[i2 + 2];
      contactPushSumY += entries[i2 + 3];
    }
  }

  /** Appends one entry unless {@link #entries} is full. */
  private static void addEntry(int contactPointX, int contactPointY, int pushX, int pushY) {
    // Capacity is entries.length / 4, which is four records. Further entries are dropped silently.
    if (entryCount >= entries.length / 4) {
      return;
    }
    int recordStart = entryCount << 2;
    entries[recordStart + 0] = contactPointX;
    entries[recordStart + 1] = contactPointY;
    entries[recordStart + 2] = pushX;
    entries[recordStart + 3] = pushY;
    entryCount++;
  }

    /**
     * Resolves a blocked move from the contacts collideWithMapCells left in entries and entryCount: an
     * optional attack, impact effects, a one-notch turn with damage on a single contact, speed
     * decay, a push-out, then fallback positions.
     */
    private static void bounceOffContacts(Actor actor) {

        if (actor.state[0] == 3 && (actor.flags & 0x800) != 0x800 &&
            (actor.flags & 0x20) != 0x20)
            actor.ejectOccupants();

        actor.savedAngle = actor.heading;

        // Effects need a speed at or above the level's third threshold, whereas resolveCollision
        // and tryMoveRect require strictly above it.
        if (MathUtil.abs(actor.speed) >= speedTable[actor.level][2]) {

            // spawn an effect at each contact point.
            int slotCount = entryCount * 4;
            for (int k = 0; k < slotCount; k += 4)
                Game.spawnEffect(MathUtil.toFixed(entries[k + 0]), MathUtil.toFixed(entries[k + 1]), 4);

        }

        sumEntries();

        if (entryCount == 1) {

            // single contact: rotate the facing by one step and take bounce damage.

            int facingAngle = roundAngleByte(actor.sprite.animation & 0x0F);
            int targetAngle = MathUtil.fromFixed(bearingOf(contactPushSumX, contactPushSumY));

            int angleDifference;

            // Wraps the difference into half a turn either way on a 256-step circle. Example:
            // target 10 and facing 250 give n = -240, which becomes (240 - 256) * -1 = 16.
            if (MathUtil.abs(angleDifference = targetAngle - facingAngle) >= 128)
                angleDifference = (MathUtil.abs(angleDifference) - (128 << 1)) * ((angleDifference > 0) ? 1 : ((angleDifference == 0) ? 0 : -1));

            int headingX = MathUtil.cos(MathUtil.fromFixed(actor.heading)) * 128;
            int headingY = MathUtil.sin(MathUtil.fromFixed(actor.heading)) * 128;

            if (actor.state[17] == -1 || orientAt(MathUtil.fromFixed(actor.posX),
                MathUtil.fromFixed(actor.posY),
                headingX,
                headingY,
                contactX, contactY) < 0)
                angleDifference = -angleDifference;

            int damageBase = MathUtil.fromFixed(MathUtil.abs(actor.speed) * levelTable[actor.level][8]) * 70 / 100;

            int turn;

            // Turns above a quarter (64) have 64 taken off, so turn stays within 0..64. For
            // example, n = 96 gives 32, which is half the damage of n = 64.
            if ((turn = MathUtil.abs(angleDifference)) > 64)
                turn -= 64;

            actor.damageVehicle(MathUtil.fromFixed(damageBase * turn * 100 / 64));

            // A contact at exactly a quarter turn is square-on, so the facing is left as it is and
            // only the damage applies.
            if (MathUtil.abs(angleDifference) != 64) {

                int v = angleDifference;

                // Steps the 16-direction facing one notch against the sign of n and wraps it into
                // 0..15. The heading is then rebuilt from that notch so the two agree.
                actor.state[1] -= (v > 0) ? 1 : ((v == 0) ? 0 : -1);
                actor.state[1] &= 15;
                actor.heading = MathUtil.toFixed(roundAngleByte(actor.state[1]));

                actor.refreshSprite();
                updateHitPolygon(actor);

                // After the turn, a free position ends the update here, since false from collideWithWorld
                // means nothing blocks.
                if (!collideWithWorld(actor, false))
                    return;

            }

        }

        // Speed keeps three quarters per contact pass, e.g. 100 becomes 75. Integer division also
        // moves a negative speed toward zero.
        actor.speed -= actor.speed / 4;

        sumEntries();

        // Pushes the actor out by the offsets sumEntries left in contactPushSumX and contactPushSumY.
        actor.posX = actor.posX + contactPushSumX;
        actor.posY = actor.posY + contactPushSumY;

        updateHitPolygon(actor);

        // While still blocked, the heading is restored from travelHeading, then the push is undone,
        // then the actor falls back to tickStartX/tickStartY one axis at a time. The axis that moved
        // further goes back first, keeping the slide along the other. The update ends as soon as
        // collideWithWorld reports no block.
        if (collideWithWorld(actor, false)) {

            actor.heading = actor.travelHeading;
            actor.state[1] = ((byte) quantizeAngle(MathUtil.fromFixed(actor.heading)));

            actor.refreshSprite();
            updateHitPolygon(actor);

            if (!collideWithWorld(actor, false))
                return;

            actor.posX = actor.posX - contactPushSumX;
            actor.posY = actor.posY - contactPushSumY;

            updateHitPolygon(actor);

            if (!collideWithWorld(actor, false))
                return;

            /*
            try sliding along one axis.
            */

            int movedX, movedY;

            movedX = actor.posX - actor.tickStartX;
            movedY = actor.posY - actor.tickStartY;

            if (MathUtil.abs(movedX) > MathUtil.abs(movedY)) {

                actor.posX = actor.tickStartX;

                updateHitPolygon(actor);

                if (!collideWithWorld(actor, false))
                    return;

                actor.posY = actor.tickStartY;

            } else if (MathUtil.abs(movedX) < MathUtil.abs(movedY)) {

                actor.posY = actor.tickStartY;

                updateHitPolygon(actor);

                if (!collideWithWorld(actor, false))
                    return;

                actor.posX = actor.tickStartX;

            } else {

                actor.posX = actor.tickStartX;
                actor.posY = actor.tickStartY;

            }

        }
    }

    /**
     * Sets state[17] to a speed band for the current level. It scans speedTable[level] from the
     * last index down to 1, and the first threshold the speed reaches gives that index minus one.
     * If none is reached, the band stays at length - 2, and a negative speed gives -1.
     */
    private void updateSpeedBand() {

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

    private static void findContactPoint(Actor actor, Actor other) {
        collectIntersections(actor.hitboxVertices, other.hitboxVertices);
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

                    // contactPoints holds 16 ints, so at most eight hit points fit.
                    contactPoints[count] = MathUtil.interX;
                    contactPoints[count + 1] = MathUtil.interY;

                    count += 2;

                }

            }

        }

        if (count == 0) {

            contactX = -1;
            contactY = -1;

        } else if (count == 2) {

            contactX = contactPoints[0];
            contactY = contactPoints[1];

        } else if (count == 4) {

            contactX = contactPoints[0] + (contactPoints[2] - contactPoints[0]) / 2;
            contactY = contactPoints[1] + (contactPoints[3] - contactPoints[1]) / 2;

        } else {

            contactX = 0;
            contactY = 0;

            for (int i = 0; i < count; i += 2) {

                contactX += contactPoints[i];
                contactY += contactPoints[i + 1];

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

            updateVehicle();

            if (state[17] == -1 && speed > 0)
                speed = -speed;

            if (Game.menuOpen || Game.dialogOpen)
                return;

            Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
            Game.updateCamera();

        } else if (!dying) {

            if (isAirborne) {

                driveOrStop();
                return;

            }

            int speedLoss = speed / 16;

            dying = true;

            speed -= speedLoss;

            if (speedLoss <= 0 || speed <= 0) {

                dying = false;
                speed = 0;

            }

            offsetX = ((speed * MathUtil.cos(MathUtil.fromFixed(travelHeading))) / Game.speedDivisor);
            offsetY = ((speed * MathUtil.sin(MathUtil.fromFixed(travelHeading))) / Game.speedDivisor);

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
                Game.alertLevel == 0)
                raiseAlert();

            Game.applyKnockback(actor, contactX, contactY);
            Game.applyKnockback(other, contactX, contactY);

            int f1x = 2 * actor.offsetX;
            int f1y = 2 * actor.offsetY;
            int otherVelocityX = 2 * other.offsetX;
            int otherVelocityY = 2 * other.offsetY;

            f1x -= otherVelocityX;
            f1y -= otherVelocityY;


            int v = f1x;
            int v2 = f1y;

            int impactDamage = MathUtil.fromFixed(MathUtil.fromFixed(v) * MathUtil.fromFixed(v) +
                MathUtil.fromFixed(v2) * MathUtil.fromFixed(v2));

            impactDamage = (impactDamage * (60)) / (100);

            actor.damageVehicle(impactDamage);
            other.damageVehicle(impactDamage);

        }

        short v = levelTable[actor.level][6];
        short v2 = levelTable[other.level][6];

        int actorSpeed = MathUtil.abs(actor.speed);
        int otherSpeed = MathUtil.abs(other.speed);

        // Shared speed is weighted by levelTable column 6. Example: weights 2 and 3 with speeds
        // 100 and 50 give (200 + 150) / 5 = 70, and the next line gives 28 + 42 = 70, so both move
        // at 70.
        int totalWeight = v + v2;
        int sharedSpeed = v * actorSpeed + v2 * otherSpeed;

        // If both weights are zero, sharedSpeed is zero as well, so this guard also keeps totalWeight from being a
        // zero divisor.
        if (sharedSpeed != 0) {

            int averageSpeed;
            sharedSpeed = (averageSpeed = sharedSpeed / totalWeight);

            sharedSpeed = sharedSpeed * v / totalWeight + (averageSpeed) * v2 / totalWeight;

            actor.speed = sharedSpeed;
            other.speed = sharedSpeed;

            int f1x = actor.offsetX + other.offsetX;
            int f1y = actor.offsetY + other.offsetY;
            int sharedHeading = bearingOf(f1x, f1y);

            other.travelHeading = sharedHeading;
            actor.travelHeading = sharedHeading;

            int actorSide = sideOfLine(MathUtil.fromFixed(actor.posX), MathUtil.fromFixed(actor.posY), f1x, f1y, 4096, contactX, contactY, 12);

            // A moving player keeps its heading. Other actors, or a stopped player, turn by sharedSpeed
            // according to their side of the contact.
            if (actor != Game.player || actor.speed == 0) {

                if (actorSide < 0)
                    actor.heading += sharedSpeed;
                else if (actorSide > 0)
                    actor.heading -= sharedSpeed;

            }

            int otherSide = sideOfLine(MathUtil.fromFixed(other.posX), MathUtil.fromFixed(other.posY), f1x, f1y, 4096, contactX, contactY, 12);

            if (other != Game.player || other.speed == 0) {

                if (otherSide < 0)
                    other.heading += sharedSpeed;
                else if (otherSide > 0)
                    other.heading -= sharedSpeed;

            }

            // Heading is a fixed-point angle with 256 steps per turn, and the mask wraps it after
            // the turn.
            actor.heading = actor.heading & (MathUtil.toFixed(256) - 1);
            other.heading = other.heading & (MathUtil.toFixed(256) - 1);

            actor.state[1] = ((byte) quantizeAngle(MathUtil.fromFixed(actor.heading)));
            other.state[1] = ((byte) quantizeAngle(MathUtil.fromFixed(other.heading)));

            actor.refreshSprite();
            other.refreshSprite();

            other.dying = true;
            actor.dying = true;

            actor.offsetX = ((actor.speed * MathUtil.cos(MathUtil.fromFixed(actor.travelHeading))) / Game.speedDivisor);
            actor.offsetY = ((actor.speed * MathUtil.sin(MathUtil.fromFixed(actor.travelHeading))) / Game.speedDivisor);

            other.offsetX = ((other.speed * MathUtil.cos(MathUtil.fromFixed(other.travelHeading))) / Game.speedDivisor);
            other.offsetY = ((other.speed * MathUtil.sin(MathUtil.fromFixed(other.travelHeading))) / Game.speedDivisor);

        }
    }

    /**
     * Returns true when the actor is blocked, checking the four corners in the first eight ints of
     * hitboxVertices against the map and level bounds. States 2 and 3 use height class 3; on a
     * blocked corner they stop checking and go on to the rectangle search. Other states return
     * true at once.
     */
    private static boolean collideWithWorld(Actor actor, boolean tryFindSlidingAngle) {

        int layerOrLevel = actor.layer;

        lastTouch[0] = 0;
        lastTouch[1] = 0;

        actor.colliding = false;

        int mapLayer = 0;
        int mm = 0;

        for (int k = 0; k < 4; k++)
            cornerPushes[k] = 0;

        for (int k = 0; k < 4; k++) {

            int vertexX = actor.hitboxVertices[(k * 2)];
            int vertexY = actor.hitboxVertices[(k * 2) + 1];

            if ((actor.isAirborne && Game.isBlocked(mapLayer,
                vertexX, vertexY,
                layerOrLevel,
                actor.state[0] == 2 ||
                    actor.state[0] == 3 ? 3 : 2)) ||
                ((!actor.isAirborne && Game.isBlocked(mapLayer,
                    vertexX, vertexY,
                    layerOrLevel,
                    actor.state[0] == 2 ||
                        actor.state[0] == 3 ? 3 : 2,
                    actor.bodyFlags)) ||
                    vertexX < 0 || vertexY < 0 || vertexX >= TileMap.getWidth(mapLayer) || vertexY >= TileMap.getHeight(mapLayer))) {

                if (actor == Game.player && actor.tryPortalAt(MathUtil.toFixed(vertexX), MathUtil.toFixed(vertexY))) {

                    Game.triggerEvent((byte) 5, (byte) 1);
                    // A player corner that triggers an interaction reports no block, so the move
                    // is not undone.
                    return false;

                }

                if (actor == Game.player && actor.tryDoorAt(MathUtil.toFixed(vertexX), MathUtil.toFixed(vertexY))) {

                    if (Game.heldItem != -1) {

                        Game.showHint = true;
                        Game.pendingMessage = 30;
                        Game.showMessage(Game.pendingMessage);

                    } else {

                        Game.showHint = true;
                        Game.pendingMessage = 31;
                        Game.showMessage(Game.pendingMessage);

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
                        resetToHome(actor, vertexX, vertexY, k);

                    return true;
                } else break;

            }

        }

        // States other than 2 and 3 are checked only against other units.
        if (actor.state[0] != 2 &&
            actor.state[0] != 3)
            return actor.colliding | checkUnitCollisions(actor);

        return actor.colliding | collideWithMapCells(actor, tryFindSlidingAngle);

    }

    /**
     * Pads the corners' bounding box by 16 each way and passes it to Game.queryArea, with
     * actionCooldowns as the output. collideWithMapCells reads that array as the start cell x and y plus
     * width and height in cells. Min starts at 0x0FFFFFFF and max at 0, so coordinates are taken
     * as non-negative.
     */
    private static void queryCellsAroundHitbox(Actor actor) {

        int minY = 0x0FFFFFFF;
        int minX = 0x0FFFFFFF;

        int maxY = 0;
        int maxX = 0;

        updateHitPolygon(actor);
        computeEdges(actor);

        for (int k = 0; k < 4; k++) {

            if (minX > actor.hitboxVertices[(k * 2)])
                minX = actor.hitboxVertices[(k * 2)];

            if (minY > actor.hitboxVertices[(k * 2) + 1])
                minY = actor.hitboxVertices[(k * 2) + 1];

            if (maxX < actor.hitboxVertices[(k * 2)])
                maxX = actor.hitboxVertices[(k * 2)];

            if (maxY < actor.hitboxVertices[(k * 2) + 1])
                maxY = actor.hitboxVertices[(k * 2) + 1];

        }

        int padding = 16;

        Game.queryArea(minX - padding,
            minY - padding,
            maxX + padding,
            maxY + padding,
            actionCooldowns);

    }

    /**
     * Stores the rectangle corners in order in Game.polyPoints and each edge in Game.edgeVectors,
     * the last edge closing back to the first. The actor is then pushed out against the rectangle
     * through its midpoint.
     */
    private static boolean tryMoveRect(Actor actor,
                                       boolean tryFindSlidingAngle,
                                       int left, int top, int right, int bottom) {

        boolean overlapped = false;

        Game.polyPoints[0] = left;
        Game.polyPoints[1] = top;
        Game.polyPoints[2] = right;
        Game.polyPoints[3] = top;
        Game.polyPoints[4] = right;
        Game.polyPoints[5] = bottom;
        Game.polyPoints[6] = left;
        Game.polyPoints[7] = bottom;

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

        int midX = left + (right - left) / 2;
        int midY = top + (bottom - top) / 2;

        if (separateFromMap(actor,
            MathUtil.toFixed(midX),
            MathUtil.toFixed(midY),
            tryFindSlidingAngle)) {

            overlapped = true;

            // collideWithMapCells passes false, so from there only the block test runs.
            if (tryFindSlidingAngle) {

                if (actor.speed > speedTable[actor.level][2]) {

                    Game.spawnEffect(MathUtil.toFixed(contactX),
                        MathUtil.toFixed(contactY),
                        4);

                    Game.applyKnockback(actor, contactX, contactY);

                }

                updateHitPolygon(actor);
                computeEdges(actor);

            }

        }

        return overlapped;

    }

    /**
     * Gathers blocking map cells around the actor as rectangles, merges and extends them, and
     * tests the actor against each one. Up to four contacts are recorded.
     */
    private static boolean collideWithMapCells(Actor actor, boolean tryFindSlidingAngle) {

        if (actor.bounceCount == 1)
            return false;

        // find all the intersecting rects.

        boolean unblocked = actor.isUnblocked();

        int tile_w = TileMap.layerInfo[0][2];
        int tile_h = TileMap.layerInfo[0][3];

        int cellWidth = 16;
        int cellHeight = 16;

        int cellsPerRow = (TileMap.layerInfo[0][2] * TileMap.cols);
        int cellCount = (TileMap.layerInfo[0][3] * TileMap.rows) * cellsPerRow;

        boolean collided = false;

        queryCellsAroundHitbox(actor);

        int count = 0;

        for (int k = 0; k < pathRects.length; k++)
            pathRects[k] = -1;

        int prev_x1 = 0, prev_y1 = 0;
        int prev_x2 = 0, prev_y2 = 0;

        // Four walls, three cells (48) thick, sit just past the left, top, right and bottom level
        // edges and keep the actor inside.
        pathRects[count] = -(cellWidth * 3);
        pathRects[count + 1] = 0;
        pathRects[count + 2] = 0;
        pathRects[count + 3] = TileMap.getHeight(0);

        count += 4;

        pathRects[count] = 0;
        pathRects[count + 1] = -(cellHeight * 3);
        pathRects[count + 2] = TileMap.getWidth(0);
        pathRects[count + 3] = 0;

        count += 4;

        pathRects[count] = TileMap.getWidth(0) - 1;
        pathRects[count + 1] = 0;
        pathRects[count + 2] = TileMap.getWidth(0) + (cellWidth * 3);
        pathRects[count + 3] = TileMap.getHeight(0);
        count += 4;

        pathRects[count] = 0;
        pathRects[count + 1] = TileMap.getHeight(0) - 1;
        pathRects[count + 2] = TileMap.getWidth(0);
        pathRects[count + 3] = TileMap.getHeight(0) + (cellHeight * 3);
        count += 4;

        // A cell blocks when its height (low 5 bits of its flags) differs from the actor's layer
        // by more than this tolerance. The exception is bit 0x40 set while isUnblocked returned
        // true.
        int heightTolerance = 1;

        if (actor.slopeMode == 1 || actor.isAirborne || actor.bounceCount == 1)
            heightTolerance = 2;

        int gridIndex;

        for (int yy = 0; yy < actionCooldowns[3]; yy++) {

            gridIndex = (actionCooldowns[1] + yy) * cellsPerRow + actionCooldowns[0];

            int minX = -1;
            int minY = -1;

            int maxX = 0;
            int maxY = 0;

            // Each row turns a run of blocking cells into one rectangle, closed at the first free
            // cell or at the end of the row.
            for (int xx = 0; xx < actionCooldowns[2] && gridIndex < cellCount; xx++, gridIndex++) {

                int xPos = (actionCooldowns[0] + xx) * cellWidth;
                int yPos = (actionCooldowns[1] + yy) * cellHeight;

                int tileColumn = (actionCooldowns[0] + xx) / tile_w;
                int tileRow = (actionCooldowns[1] + yy) / tile_h;

                if (tileColumn + (tileRow * TileMap.cols) < 0 ||
                    (tileColumn + (tileRow * TileMap.cols)) >= TileMap.cells.length) {

                    continue;

                }

                int tileType = (TileMap.cells[tileColumn + (tileRow * TileMap.cols)] & 0x1F);
                int cellFlags;

                if (MathUtil.abs(((cellFlags = Game.tileFlags(tileType, gridIndex) & 0xFF) & ~0xE0) - actor.layer) > heightTolerance &&
                    (((cellFlags) & 0x40) == 0 || !unblocked)) {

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

                        pathRects[count] = minX;
                        pathRects[count + 1] = minY;
                        pathRects[count + 2] = maxX;
                        pathRects[count + 3] = maxY;
                        count += (2 << 1);

                        minX = -1;
                        minY = -1;

                        maxX = 0;
                        maxY = 0;

                    }

                }

            }

            if (minX != -1) {

                pathRects[count] = minX;
                pathRects[count + 1] = minY;
                pathRects[count + 2] = maxX;
                pathRects[count + 3] = maxY;
                count += (2 << 1);

                minX = -1;
                minY = -1;

                maxX = 0;
                maxY = 0;

            }

        }

        // merge vertically adjacent rects that share the same horizontal span.

        for (int k = 0; k < count; k += (2 << 1)) {

            if (pathRects[k] != -1) {

                for (int l = 0; l < count; l += (2 << 1)) {

                    if (l != k && pathRects[l] != -1 &&
                        pathRects[l] == pathRects[k] &&
                        pathRects[k + 2] == pathRects[l + 2]) {

                        if (pathRects[k + 3] == pathRects[l + 1]) {

                            // l is appended to k.
                            pathRects[k + 3] = pathRects[l + 3];
                            pathRects[l] = -1;
                            k = 0;
                            break;

                        } else if (pathRects[l + 3] == pathRects[k + 1]) {

                            // k is appended to l.
                            pathRects[l + 3] = pathRects[k + 3];
                            pathRects[k] = -1;
                            k = 0;
                            break;

                        }

                    }

                }

            }

        }

        // Rectangles touching the scanned border are stretched three cells further so the push-out
        // is not cut short there.
        int scanLeft = actionCooldowns[0] * cellWidth;
        int scanTop = actionCooldowns[1] * cellHeight;

        int scanRight = scanLeft + actionCooldowns[2] * cellWidth;
        int scanBottom = scanTop + actionCooldowns[3] * cellHeight;

        for (int k = 0; k < count; k += (2 << 1)) {

            if (pathRects[k] != -1) {

                // extend rects that touch the edge of the scanned area outward.

                if (pathRects[k] == scanLeft)
                    pathRects[k] -= cellWidth * 3;

                if (pathRects[k + 1] == scanTop)
                    pathRects[k + 1] -= cellHeight * 3;

                if (pathRects[k + 2] == scanRight)
                    pathRects[k + 2] += cellWidth * 3;

                if (pathRects[k + 3] == scanBottom)
                    pathRects[k + 3] += cellHeight * 3;

            }

        }

        entryCount = 0;

        for (int k = 0; k < count; k += (2 << 1)) {

            if (pathRects[k] == -1)
                continue;

            if (tryMoveRect(actor, false, pathRects[k], pathRects[k + 1], pathRects[k + 2], pathRects[k + 3])) {

                collided = true;

                if (entryCount < 4) {

                    // A contact on a sprite that blocks at this layer ends the search with no
                    // block. On a first pass (bounceCount 0) it also sets isAirborne.
                    if (actor.tryDriveOffLedge(TileMap.tileAt(0, contactX, contactY),
                        actor.layer)) {

                        if (actor.bounceCount == 0)
                            actor.isAirborne = true;

                        return false;

                    } else addEntry(contactX, contactY, separationPushX, separationPushY);

                }

            }

        }

        if (checkUnitCollisions(actor))
            collided = true;

        if (collided && tryFindSlidingAngle)
            bounceOffContacts(actor);

        return collided;

    }

    /**
     * Tests the actor against units in the four cells from collectCellsInRect, following each chain
     * through nextActor. Units are passed over if they are more than 110 away, more than two
     * layers apart (unless at layer -1), or flagged 0x100 at a negative layer.
     */
    private static boolean checkUnitCollisions(Actor actor) {

        if (cellActorLists == null)
            return false;

        boolean collided = false;

        collectCellsInRect(MathUtil.fromFixed(actor.posX),
            MathUtil.fromFixed(actor.posY),
            48,
            48);

        Actor other = null;

        for (int g = 0; g < 4; g++) {

            if (cellIndex[g] > -1 && cellIndex[g] < cellActorLists.length) {

                other = cellActorLists[cellIndex[g]];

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

                    boolean overlapping;

                    if ((overlapping = pushApart(actor, other)) && actor.colliding) {

                        if (actor.state[0] == 2 || actor.state[0] == 3) {

                            // Bouncing off a 0x100 unit ends the whole scan with no block and
                            // stores the heading in savedAngle.
                            if (actor.bounceCount > 0 && (other.flags & 0x100) == 0x100) {

                                actor.savedAngle = actor.heading;

                                if (Game.eventIndex != -1 && Game.eventType == 62 && actor == Game.player)
                                    Game.eventScore += 10;

                                return false;

                            }

                            if (Game.eventIndex != -1 && Game.eventType == 62 && actor == Game.player)
                                Game.eventScore += 3;

                            // A unit that launches the actor adds no contact and does not count as
                            // a block.
                            if (!other.tryBreakOnImpact(actor)) {

                                addEntry(contactX, contactY, separationPushX, separationPushY);

                            } else {

                                other = other.nextActor;
                                continue;

                            }

                            collided = true;

                        } else {

                            // In other states, a unit that does not launch the actor becomes
                            // blockedBy, and contactTangentX and contactTangentY are cleared.
                            if (!other.tryBreakOnImpact(actor)) {

                                actor.contactTangentX = 0;
                                actor.contactTangentY = 0;
                                actor.blockedBy = other;

                                actor.flags |= 0x200000;

                            }

                            collided = true;

                        }

                    }

                    other = other.nextActor;

                }

            }

        }

        return collided;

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

    public static void buildShadowImages() {
        clearShadowImages();
        // 108 = 9 * 12 ints, enough for the largest frame; the 8x11 and 7x10 frames read only the
        // first 88 and 70.
        final int[] array = new int[108];
        final Image image;
        final Graphics graphics = (image = Image.createImage(18, 12)).getGraphics();
        buildShadowMask(image, graphics, array, 18, 12);
        Actor.overlayImages[0] = Image.createRGBImage(array, 9, 12, true);
        buildShadowMask(image, graphics, array, 16, 11);
        Actor.overlayImages[1] = Image.createRGBImage(array, 8, 11, true);
        buildShadowMask(image, graphics, array, 14, 10);
        Actor.overlayImages[2] = Image.createRGBImage(array, 7, 10, true);
    }
    
    private static void clearShadowImages() {
        Actor.overlayImages[0] = null;
        Actor.overlayImages[1] = null;
        Actor.overlayImages[2] = null;
    }
    
    private static void drawFullShadow(final int centerX, final int centerY, final Actor actor) {
        drawShadowOfSize(centerX, centerY, actor, 0);
    }
    
    private static void drawShadowOfSize(final int centerX, final int centerY, final Actor actor, final int sizeIndex) {
        if (actor.sprite.animation < 0) {
            return;
        }
        final int leftX = centerX - Actor.overlayImages[sizeIndex].getWidth();
        final int topY = centerY - Actor.overlayImages[sizeIndex].getHeight() / 2;
        final Frame frameSet;
        final int sheetFrameId = (frameSet = actor.sprite.frame).frameIndex(actor.sprite.animation, actor.sprite.frameIndex);
        final int[] points = frameSet.getPoints(sheetFrameId);
        int zeroYPointX = -1;
        if (points != null && frameSet == Game.frames[15]) {
            for (int i = 0; i + 1 < points.length; i += 2) {
                if (points[i + 1] == 0) {
                    zeroYPointX = points[i];
                    break;
                }
            }
        }
        // The marker is skipped when a frame of set 15 has a point with y 0 and x 0 or more.
        // Otherwise the frame is drawn left of n and a second copy with transform 2 starts at n,
        // both centred on centerY.
        if (zeroYPointX < 0) {
            MathUtil.drawRegion(Actor.overlayImages[sizeIndex], 0, 0, Actor.overlayImages[sizeIndex].getWidth(), Actor.overlayImages[sizeIndex].getHeight(), 0, leftX, topY, 20);
            MathUtil.drawRegion(Actor.overlayImages[sizeIndex], 0, 0, Actor.overlayImages[sizeIndex].getWidth(), Actor.overlayImages[sizeIndex].getHeight(), 2, centerX, topY, 20);
        }
    }
    
    private void initParticles() {
        this.lastParticleFrame = -1;
        Actor.particleWriteIndex = 0;
        Actor.dustParticles = new int[20][];
    }
    
    private boolean addParticle(final int pointX, final int pointY, final int groundY, final int direction) {
        if (Actor.dustParticles == null) {
            return false;
        }
        // particles is a ring of 20 slots, and once it is full the oldest slot is reused. false is
        // returned only before initParticles has allocated it.
        if (Actor.particleWriteIndex >= Actor.dustParticles.length) {
            Actor.particleWriteIndex %= Actor.dustParticles.length;
        }
        if (Actor.dustParticles[Actor.particleWriteIndex] == null) {
            Actor.dustParticles[Actor.particleWriteIndex] = new int[7];
        }
        Actor.dustParticles[Actor.particleWriteIndex][0] = pointX;
        Actor.dustParticles[Actor.particleWriteIndex][1] = pointY;
        Actor.dustParticles[Actor.particleWriteIndex][2] = MathUtil.randomRange(256, 512);
        Actor.dustParticles[Actor.particleWriteIndex][3] = MathUtil.randomRange(512, 700);
        // Both speeds are negated so a particle starts moving left and up; 256 is added to the y
        // speed on each update.
        Actor.dustParticles[Actor.particleWriteIndex][2] = -Actor.dustParticles[Actor.particleWriteIndex][2];
        Actor.dustParticles[Actor.particleWriteIndex][3] = -Actor.dustParticles[Actor.particleWriteIndex][3];
        Actor.dustParticles[Actor.particleWriteIndex][4] = pointX - MathUtil.fromFixed(this.posX);
        Actor.dustParticles[Actor.particleWriteIndex][5] = pointY - MathUtil.fromFixed(this.posY);
        Actor.dustParticles[Actor.particleWriteIndex][6] = groundY;
        // Direction 2 mirrors the particle about the unit: x becomes 2 * unitX - x and the x speed
        // flips. With the unit at 100 and the point at 110, x becomes 90.
        if (direction == 2) {
            Actor.dustParticles[Actor.particleWriteIndex][0] -= 2 * Actor.dustParticles[Actor.particleWriteIndex][4];
            Actor.dustParticles[Actor.particleWriteIndex][2] = -Actor.dustParticles[Actor.particleWriteIndex][2];
        }
        Actor.particleWriteIndex++;
        return true;
    }
    
    private void updateParticles() {
        if (Actor.actionMode == 4 || Actor.actionMode == 5) {
            final Frame frameSet = this.sprite.frame;
            final int index = frameSet.frameIndex(this.sprite.animation, this.sprite.frameIndex);
            final int[] points;
            // lastParticleFrame keeps one frame index from spawning a particle on every tick. Point 1
            // is the spawn spot, and the y of point 0 becomes the ground line.
            if ((points = frameSet.getPoints(index)) != null && points.length >= 4 && index != this.lastParticleFrame) {
                this.lastParticleFrame = index;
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
                this.lastParticleFrame = -1;
            }
        }
        // particles must have been allocated by initParticles, because this loop does not check it
        // for null.
        for (int slot = 0; slot < Actor.dustParticles.length; ++slot) {
            if (Actor.dustParticles[slot] != null) {
                final int velocityX = Actor.dustParticles[slot][2];
                final int velocityY = Actor.dustParticles[slot][3];
                Actor.dustParticles[slot][0] += MathUtil.fromFixed(velocityX);
                Actor.dustParticles[slot][1] += MathUtil.fromFixed(velocityY);
                Actor.dustParticles[slot][3] += 256;
                // bounce on the ground and drop the particle once it has slowed down
                if (Actor.dustParticles[slot][1] >= Actor.dustParticles[slot][6]) {
                    Actor.dustParticles[slot][1] = Actor.dustParticles[slot][6];
                    // Landing at y speed 1200 leaves -400, within 512, so the particle is dropped;
                    // 1800 leaves -600 and it bounces again.
                    Actor.dustParticles[slot][3] = -Actor.dustParticles[slot][3] / 3;
                    if (MathUtil.abs(Actor.dustParticles[slot][3]) <= 512) {
                        removeParticle(slot);
                    }
                }
            }
        }
    }
    
    private static void drawParticles() {
        MathUtil.graphics.setColor(16691489);
        for (int i = 0; i < Actor.dustParticles.length; ++i) {
            if (Actor.dustParticles[i] != null) {
                final int screenX = Actor.dustParticles[i][0] - 1 - TileMap.getScrollX(0);
                final int screenY = Actor.dustParticles[i][1] - 1 - TileMap.getScrollY(0);
                // Alternating a 2x1 and a 1x2 rect on even and odd frames makes each particle
                // flicker around its point.
                if ((MathUtil.frameCounter & 0x1) == 0x0) {
                    MathUtil.graphics.fillRect(screenX, screenY, 2, 1);
                }
                else {
                    MathUtil.graphics.fillRect(screenX, screenY, 1, 2);
                }
            }
        }
    }
    
    private static void removeParticle(final int slot) {
        if (Actor.dustParticles == null) {
            return;
        }
        if (Actor.dustParticles[slot] != null) {
            Actor.dustParticles[slot] = null;
        }
    }
    
    private void fillHitBox(final int[] array) {
        fillBox(array, false);
    }
    
    private void fillBox(final int[] outCorners, final boolean pointsOnly) {
        final Frame lookupFrame = Game.frames[33];
        final int sheetFrameId = this.sheetFrame;
        final int[] offsets;
        // The output holds four x, y corners in 8 entries; when the frame has no points it is left
        // unchanged.
        if ((offsets = lookupFrame.getPoints(sheetFrameId)) == null) {
            return;
        }
        if (!pointsOnly && sheetFrameId == 59) {
            lookupFrame.getFrameBounds(outCorners, sheetFrameId, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0);
            // build the four corners from the two opposite ones
            final int right = outCorners[2];
            final int bottom = outCorners[3];
            outCorners[2] = outCorners[0];
            outCorners[3] = bottom;
            outCorners[4] = right;
            outCorners[5] = bottom;
            outCorners[6] = right;
            outCorners[7] = outCorners[1];
            return;
        }
        outCorners[0] = MathUtil.fromFixed(this.posX) + offsets[0];
        outCorners[1] = MathUtil.fromFixed(this.posY) + offsets[1];
        outCorners[2] = MathUtil.fromFixed(this.posX) + offsets[2];
        outCorners[3] = MathUtil.fromFixed(this.posY) + offsets[3];
        outCorners[4] = MathUtil.fromFixed(this.posX) + offsets[4];
        outCorners[5] = MathUtil.fromFixed(this.posY) + offsets[5];
        outCorners[6] = MathUtil.fromFixed(this.posX) + offsets[6];
        outCorners[7] = MathUtil.fromFixed(this.posY) + offsets[7];
    }
    
    private void updateRampRide(final Actor actor) {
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
        this.fillBox(this.hitboxVertices, true);
        // n is the side opposite state[1] and cornerIndex is the index of its corner in the 8-entry buffer.
        // The offsets cornerIndex - 2, cornerIndex - 1, cornerIndex + 1 and cornerIndex + 4 stay within 0..7 for the sides that use
        // them.
        final int oppositeSide = this.state[1] + 2 & 0x3;
        final int actorX = MathUtil.fromFixed(actor.posX);
        final int actorY = MathUtil.fromFixed(actor.posY);
        final int cornerIndex = (this.state[1] + 2 & 0x3) * 2;
        if (oppositeSide == 0 || oppositeSide == 2) {
            if (oppositeSide == 0) {
                if (actorX > this.hitboxVertices[cornerIndex]) {
                    actor.bounceCount = 2;
                    // stats[4] takes the box side length along the track, cast to short;
                    // checkRange frees the actor after twice this distance.
                    this.stats[4] = (short)(this.hitboxVertices[cornerIndex] - this.hitboxVertices[cornerIndex + 4]);
                }
            }
            else if (actorX < this.hitboxVertices[cornerIndex]) {
                actor.bounceCount = 2;
                this.stats[4] = (short)(this.hitboxVertices[cornerIndex - 2] - this.hitboxVertices[cornerIndex]);
            }
            if (actor.bounceCount == 2) {
                actor.heading = MathUtil.toFixed(roundAngleByte(actor.state[1]));
            }
        }
        else if (oppositeSide == 1) {
            if (actorY < this.hitboxVertices[cornerIndex + 1]) {
                actor.bounceCount = 2;
                this.stats[4] = (short)(this.hitboxVertices[cornerIndex - 1] - this.hitboxVertices[cornerIndex + 1]);
            }
        }
        else if (actorY > this.hitboxVertices[cornerIndex + 1]) {
            actor.bounceCount = 2;
            this.stats[4] = (short)(this.hitboxVertices[cornerIndex + 1] - this.hitboxVertices[cornerIndex - 1]);
        }
        // Once the actor passes the box edge it is let go. bounceCount 2 stops updateRampRide from
        // aligning it again, and isAirborne makes canCapture refuse it.
        if (actor.bounceCount == 2) {
            actor.beginLaunch();
            actor.isAirborne = true;
            Game.vibrate(250);
        }
        this.fillHitBox(this.hitboxVertices);
    }
    
    private boolean canCapture(final Actor actor) {
        if (actor != Actor.playerUnit) {
            return false;
        }
        if (Actor.carExitState == 2) {
            return false;
        }
        if (actor.isAirborne) {
            return false;
        }
        if (actor.bounceCount == 1) {
            return true;
        }
        int actorDirection;
        int directionGap;
        // animation & 0xF is one of 16 directions, and state[1] * 4 puts this unit's side on the
        // same scale. Only a gap of 6 to 10 steps, roughly opposite, is accepted: side 1 gives 4,
        // and direction 12 gives a gap of 8, so it passes.
        if ((directionGap = MathUtil.abs((actorDirection = (actor.sprite.animation & 0xF)) - this.state[1] * 4)) < 6 || directionGap > 10) {
            return false;
        }
        // Turns the actor toward the side: side 1 gives 1 * 4 + 8 = 12, and side 2 gives 16 & 0xF
        // = 0.
        actor.state[1] = (byte)(this.state[1] * 4 + 8 & 0xF);
        final int actorX = MathUtil.fromFixed(actor.posX);
        final int actorY = MathUtil.fromFixed(actor.posY);
        final int aheadX = actorX + MathUtil.fromFixed(MathUtil.fromFixed(actor.stats[8] / 2) * MathUtil.cos(MathUtil.fromFixed(actor.heading)));
        final int aheadY = actorY + MathUtil.fromFixed(MathUtil.fromFixed(actor.stats[8] / 2) * MathUtil.sin(MathUtil.fromFixed(actor.heading)));
        final int sideStart = this.state[1] * 2;
        this.fillBox(this.hitboxVertices, true);
        // Tests the segment from the actor to half of stats[8] ahead against side state[1] of the
        // box. The & 0x7 wraps the corner index, so side 3 joins corners 3 and 0 (entries 6, 7, 0,
        // 1).
        if (MathUtil.segmentIntersect(actorX, actorY, aheadX, aheadY, this.hitboxVertices[sideStart + 0 & 0x7], this.hitboxVertices[sideStart + 1 & 0x7], this.hitboxVertices[sideStart + 2 & 0x7], this.hitboxVertices[sideStart + 3 & 0x7]) == 1) {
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
            actor.beginFall();
            return true;
        }
        // With true, fillBox skips the frame 59 case, so on a miss fillHitBox puts the usual
        // hit-box form back.
        this.fillHitBox(this.hitboxVertices);
        return false;
    }
    
    private boolean checkZoneTrigger(final Actor actor) {
        if (this.landingZoneIndex >= 0) {
            if (Game.zones == null || Game.zones[this.landingZoneSet] == null) {
                return false;
            }
            // Each zone takes 5 shorts: x, y, width, height and one not read here. The test is
            // half-open, so x = left + width is outside.
            final int zoneStart = this.landingZoneIndex * 5;
            final short zoneLeft = Game.zones[this.landingZoneSet][zoneStart + 0];
            final short zoneTop = Game.zones[this.landingZoneSet][zoneStart + 1];
            final short zoneWidth = Game.zones[this.landingZoneSet][zoneStart + 2];
            final short zoneHeight = Game.zones[this.landingZoneSet][zoneStart + 3];
            final int actorX = MathUtil.fromFixed(actor.posX);
            final int actorY = MathUtil.fromFixed(actor.posY);
            if (actorX >= zoneLeft && actorY >= zoneTop && actorX < zoneLeft + zoneWidth && actorY < zoneTop + zoneHeight) {
                // An event of type 66 for this chained actor is ended before the bonus check.
                if (Game.eventIndex != -1 && Game.eventType == 66 && actor.chained == Game.eventActor) {
                    Game.trigger();
                }
                // While any event is running, the zone still counts as reached but gives no bonus.
                if (Game.eventIndex == -1) {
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
        // anchor in releaseAnchorDir. For example, stats[4] 30 frees it after 60 pixels.
        final int releaseDistance = this.stats[4] * 2;
        if (Actor.releaseAnchorDir == 0 || Actor.releaseAnchorDir == 2) {
            if (Actor.releaseAnchorDir == 0) {
                if (MathUtil.fromFixed(this.posX) - Actor.releaseAnchorX > releaseDistance) {
                    this.bounceCount = 0;
                    return;
                }
            }
            else if (Actor.releaseAnchorX - MathUtil.fromFixed(this.posX) > releaseDistance) {
                this.bounceCount = 0;
                return;
            }
        }
        else if (Actor.releaseAnchorDir == 1) {
            if (Actor.releaseAnchorY - MathUtil.fromFixed(this.posY) > releaseDistance) {
                this.bounceCount = 0;
                return;
            }
        }
        else if (MathUtil.fromFixed(this.posY) - Actor.releaseAnchorY > releaseDistance) {
            this.bounceCount = 0;
        }
    }
    
    private boolean isPathClear(final int pointX, final int pointY) {
        final int rowStride = TileMap.layerInfo[0][2] * TileMap.cols;
        initLine(TileMap.toColumn(MathUtil.fromFixed(this.posX), rowStride), TileMap.toRow(0, MathUtil.fromFixed(this.posY)), TileMap.toColumn(MathUtil.fromFixed(pointX), rowStride), TileMap.toRow(0, MathUtil.fromFixed(pointY)), rowStride);
        while (stepLine()) {
            // Bits 5 to 7 of the tile value are ignored. A tile up to one level above this unit's
            // layer passes and any higher one blocks; because the test is signed, lower tiles
            // never block.
            if ((Game.tileFlags(0, currentLineCell()) & 0xFFFFFF1F) - this.layer > 1) {
                return false;
            }
        }
        return true;
    }
    
    // picks a reachable spot on a ring around the player, walks there, then attacks
    private void walkToOrbitPoint() {
        // orbitPointX and orbitPointY both -1 mean no ring point is chosen yet.
        if (Actor.orbitPointX == -1 && Actor.orbitPointY == -1) {
            int startSlot = MathUtil.randomRange(0, Actor.orbitOffsets.length / 2);
            if (Actor.orbitSlot != -1) {
                startSlot = Actor.orbitSlot;
            }
            int slot = startSlot;
            do {
                Actor.orbitPointX = Game.player.posX + Actor.orbitOffsets[slot * 2] * Actor.orbitRadius;
                Actor.orbitPointY = Game.player.posY + Actor.orbitOffsets[slot * 2 + 1] * Actor.orbitRadius;
                if (++slot >= Actor.orbitOffsets.length / 2) {
                    slot = 0;
                }
                if (this.isPathClear(Actor.orbitPointX, Actor.orbitPointY)) {
                    break;
                }
            } while (startSlot != slot);
            // If no slot has a clear path, the radius is halved and the search runs again on the
            // next call. Arriving resets it to ORBIT_BASE_RADIUS.
            if (startSlot == slot) {
                Actor.orbitPointX = -1;
                Actor.orbitPointY = -1;
                Actor.orbitRadius /= 2;
                return;
            }
            Actor.orbitSlot = slot;
        }
        else {
            if (Actor.orbitSlot != -1) {
                Actor.orbitPointX = Game.player.posX + Actor.orbitOffsets[Actor.orbitSlot * 2] * Actor.orbitRadius;
                Actor.orbitPointY = Game.player.posY + Actor.orbitOffsets[Actor.orbitSlot * 2 + 1] * Actor.orbitRadius;
            }
            final int approxMagnitude = approxMagnitude(Actor.orbitPointX - this.posX, Actor.orbitPointY - this.posY);
            final int distanceToPlayer = approxMagnitude(Game.player.posX - this.posX, Game.player.posY - this.posY);
            // Walking ends on arrival within 32 units, or once stateElapsed reaches 4000.
            if (approxMagnitude > MathUtil.toFixed(32) && this.stateElapsed < 4000) {
                this.walkTowardPoint(Actor.orbitPointX, Actor.orbitPointY);
                return;
            }
            this.stateElapsed = 0;
            Actor.orbitRadius = Actor.ORBIT_BASE_RADIUS;
            // At ORBIT_CLOSE_RANGE or further the attack is action 50; nearer, it is action 49.
            if (Actor.ORBIT_CLOSE_RANGE <= distanceToPlayer) {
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
        // Holds still facing the player until stateElapsed reaches 1500, then drops the ring point
        // and switches to action 48.
        if (this.stateElapsed < 1500) {
            return;
        }
        Actor.orbitPointX = -1;
        Actor.orbitPointY = -1;
        this.stateElapsed = 0;
        this.setAction((byte)48, Game.player);
    }
    
    private void shootFromOrbitPoint() {
        this.speed = 0;
        this.updateVelocity();
        this.faceToward(Game.player.posX, Game.player.posY);
        setAnimFrame(this, 0, this.state[1], -1);
        if (this.stateElapsed < 800) {
            return;
        }
        this.stateElapsed = 0;
        // animTime is static, so all units share the limit of 3 shots per approach, and each shot
        // waits for stateElapsed 800.
        if (Actor.orbitShotCount >= 3) {
            Actor.orbitPointX = -1;
            Actor.orbitPointY = -1;
            Actor.orbitShotCount = 0;
            this.stateElapsed = 0;
            this.setAction((byte)48, Game.player);
            return;
        }
        // A player nearer than ORBIT_CLOSE_RANGE ends the firing and forces a new ring point.
        if (Actor.ORBIT_CLOSE_RANGE > approxMagnitude(Game.player.posX - this.posX, Game.player.posY - this.posY)) {
            Actor.orbitPointX = -1;
            Actor.orbitPointY = -1;
            Actor.orbitShotCount = 0;
            this.stateElapsed = 0;
            this.setAction((byte)48, Game.player);
            return;
        }
        Game.shootAt(Game.player.posX - this.posX, Game.player.posY - this.posY, this);
        ++Actor.orbitShotCount;
    }
    
    static void initAnimations() {
        // These three sprites are created once and shared by every launcher that switches to them,
        // so their animation state is common.
        if (Actor.shockSprite == null) {
            (Actor.shockSprite = new Sprite(Game.frames[1], 0, 0)).setAnimation(1, -1);
        }
        if (Actor.dustSprite == null) {
            (Actor.dustSprite = new Sprite(Game.frames[1], 0, 0)).setAnimation(3, -1);
        }
        if (Actor.cachedAnimC == null) {
            (Actor.cachedAnimC = new Sprite(Game.frames[1], 0, 0)).setAnimation(2, -1);
        }
    }
    
    static void advanceClock() {
        Actor.effectClock += MathUtil.frameTime;
    }
    
    private void clearBrokenState() {
        this.breakState = 0;
    }
    
    private Actor spawnVanishingCopy() {
        Game.spawnParams[0] = 5;
        Game.spawnParams[11] = -1;
        Game.spawnParams[4] = this.kind - 29;
        Game.spawnParams[8] = (this.flags & 0x3);
        Game.spawnParams[5] = -1;
        if (this.sprite != null) {
            Game.spawnParams[5] = this.sprite.animation;
        }
        Game.spawnParams[6] = this.sheetFrame;
        Game.spawnParams[7] = 0;
        final Actor obtain;
        (obtain = obtain(Game.spawnParams)).posX = this.posX;
        obtain.posY = this.posY;
        obtain.layer = this.layer;
        // The unit starts with blink period 300 and blinkCountdown 0, so its first updateVanishingCopy loads the
        // period.
        obtain.blinkPeriod = 300;
        obtain.blinkCountdown = 0;
        obtain.blinkHidden = 0;
        obtain.linkedPartner = this;
        this.linkedPartner = obtain;
        Game.spawnParams[11] = 0;
        return obtain;
    }
    
    private boolean tryBreakOnImpact(final Actor actor) {
        if (this.animId != 2 && this.animId != 5 && this.animId != 3 && this.animId != 4 && this.animId != 6 && this.animId != 7) {
            return false;
        }
        // Once launched, the unit acts as solid: actors in state 2 or 3 are pushed back by separationPushX,
        // separationPushY and true is returned without new effects.
        if (this.breakState == 1) {
            if (actor.state[0] == 2 || actor.state[0] == 3) {
                actor.posX -= Actor.separationPushX;
                actor.posY -= Actor.separationPushY;
            }
            return true;
        }
        if (actor.state[0] != 2 && actor.state[0] != 3) {
            return false;
        }
        Game.spawnEffect(MathUtil.toFixed(Actor.contactX), MathUtil.toFixed(Actor.contactY), 16, 0, 0, -1);
        Game.spawnEffect(MathUtil.toFixed(Actor.contactX), MathUtil.toFixed(Actor.contactY), 4);
        if (this.animId != 2 && this.animId != 5) {
            if (this.animId == 3) {
                Game.spawnEffect(this.posX, this.posY, 1024);
                Game.spawnEffect(this.posX, this.posY, 2048);
            }
            else if (this.animId == 4) {
                this.spawnVanishingCopy().knockBackFrom(actor);
                this.sprite = Actor.dustSprite;
            }
            else if (this.animId == 6) {
                Game.spawnEffect(this.posX, this.posY, 2048);
                this.sprite = Actor.cachedAnimC;
            }
            else if (this.animId == 7) {
                this.spawnVanishingCopy().knockBackFrom(actor);
                this.sprite = Actor.cachedAnimC;
            }
        }
        else {
            this.spawnVanishingCopy().knockBackFrom(actor);
            this.sprite = Actor.shockSprite;
        }
        this.breakState = 1;
        // flags are saved before 0x400 is set so that restoreBrokenProp can restore them.
        this.flagsBeforeBreak = this.flags;
        this.flags |= 0x400;
        this.breakTime = Actor.effectClock;
        return true;
    }
    
    private void restoreBrokenProp() {
        if (this.animId != 2 && this.animId != 5 && this.animId != 3 && this.animId != 4 && this.animId != 6 && this.animId != 7) {
            return;
        }
        if (this.breakState != 1) {
            return;
        }
        // Resets only after 16000 clock units and while off screen. The int difference stays
        // correct across a clock overflow.
        if (Actor.effectClock - this.breakTime >= 16000 && !this.checkVisible()) {
            this.flags = this.flagsBeforeBreak;
            this.breakState = 0;
            this.sprite = null;
        }
    }
    
    // blinks with a shrinking period and removes itself when the period runs out
    private void updateVanishingCopy() {
        if (this.animId != -1) {
            return;
        }
        if (this.blinkHidden == 0 && this.blinkPeriod > 0) {
            insertIntoDrawOrder(this);
        }
        if (this.blinkCountdown > 0) {
            this.blinkCountdown -= MathUtil.frameTime;
            if (this.blinkCountdown <= 0) {
                if (this.blinkHidden == 0) {
                    // Only leaving the drawn phase halves the period, so from 300 the phases last
                    // 300, 150, 150, 75, 75, 37, 37 and so on down to 1, 1. The next halving gives
                    // 0 and ends the unit below.
                    this.blinkPeriod /= 2;
                }
                this.blinkHidden ^= 1;
                this.blinkCountdown = this.blinkPeriod;
            }
        }
        else {
            this.blinkCountdown = this.blinkPeriod;
        }
        if (this.blinkPeriod <= 0) {
            // partner is set by spawnVanishingCopy; the launcher's link back to this unit is cleared before
            // returnToPool.
            this.linkedPartner.linkedPartner = null;
            this.returnToPool();
        }
    }
    
    private boolean isBrokenAndHidden() {
        return this.breakState == 1 && this.animId == 3;
    }
}
