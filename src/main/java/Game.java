import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game state around the actors: the level and its tables, the camera, spawning, effects and
 * the callbacks the actors make. Everything is static; loadLevel sets it up.
 */
final class Game {

    // ---- Actors the game keeps ----

    /** The actor the player controls (the hero on foot, or the vehicle he drives). */
    static Actor player;
    /** The hero kept aside while the player controls another unit. */
    static Actor partnerUnit;
    /** Target actor of the running challenge. */
    static Actor eventActor;
    /** Actor held/dragged by the player. */
    static Actor dragTarget;
    /** Object the player is holding; null = none. */
    static Object heldObject;
    /** Actor under the aiming cursor (the selection box of updateSelection, clipToSelection/endSelectionClip). */
    static Actor hoverTarget;
    /** Actor picked by the mode-10 selection box. */
    static Actor slotTarget;
    /** Actors of route (convoy/race) mode; index matches routeProgress. */
    static Actor[] routeActors;

    // ---- Challenge ----

    static int eventIndex = -1;
    static int eventType;
    static int gameMode;
    static int forcedSlot;
    static int modeFlags;
    static boolean skillActive;
    static int skillCharges;
    static int slotUses;
    static int eventScore;
    static boolean eventDone;
    static int eventFlags;
    static int questItemType = -1;

    // ---- Police and combat state ----

    static int alertLevel;
    static boolean inCombatMode;
    static boolean combatActive;
    static boolean timeoutWarned;
    static int aimFlag = -1;
    static boolean finished;
    static boolean alertMode;
    static boolean alertActive;
    static boolean alarmEnabled;
    static boolean escortMode;
    static boolean playerHidden;
    static boolean playerProtected;
    static boolean alertedIgnoreBlock;
    static int sightRange;
    static boolean invulnerable;
    static boolean invulnerableAllies;
    static boolean harmlessMode;
    static boolean godMode;
    static boolean markerImmune;
    static int shield;

    // ---- Camera and view ----

    static boolean sceneFlipped;
    static int transitionState;
    static int cameraMode;
    static int cameraDelay;
    static int cursorDelay;
    static boolean cameraFree = true;
    static int cursorStep = -1;
    static boolean cursorActive;
    static boolean cursorOnTarget;
    static int cursorReset;
    static boolean targetLocked;
    static boolean cameraLocked;
    static int dragX;
    static int dragY;
    static int viewIndex;
    static boolean screenOffsetOn;
    static int screenOffsetX;
    static int screenOffsetY;
    static int viewWidth = 240;
    static int viewHeight = 320;
    static int viewX;
    static int viewY;
    /** Fixed-point world x of the left edge of the visible view. */
    static int viewLeft;
    /** Fixed-point world y of the top edge of the visible view. */
    static int viewTop;
    static int cameraTargetX;
    static int cameraTargetY;

    // ---- Modes and UI ----

    static boolean menuOpen;
    static boolean dialogOpen;
    static boolean paused;
    static boolean inputLocked;
    static boolean frozen;
    static int frozenTicks;
    static boolean suspended;
    static int suspendMode;
    static boolean scripted;
    static boolean loading;
    static boolean saving;
    static boolean replayMode;
    static int pendingAction = -1;
    static int dialogId = -1;
    static int selectedSlot = -1;
    static String message = "";
    static int pendingMessage;
    static boolean showHint;
    static int heldItem = -1;
    static int hudMode;
    static boolean debugView;
    static int focusRow = -1;
    static int focusColumn = -1;
    static boolean selectionLocked;
    static int selectX;
    static int selectY;
    static int selectWidth;
    static int selectHeight;
    static boolean targetInRect;
    static boolean hasHover;
    static boolean highlightOn;
    static boolean autoAim;
    static boolean lowDetail;
    static boolean alwaysTrail;
    static int difficulty;
    static boolean playerReady;
    static boolean actorsChanged;
    static int specialCount;

    // ---- Level tables ----

    /** Placed object records per map cell, 8 ints each ([7] = 1 while present). */
    static int[][] placedObjects;
    /** Road elements per map cell, 7 ints each. */
    static int[][] segmentData;
    /** Routes: (element, segment) byte pairs; a negative pair names a node. */
    static byte[][] routes;
    static boolean routeMode;
    static int routeDelay;
    static byte[] routeProgress;
    static int routeLeader;
    static int routeFront;
    static int despawnMode;
    static boolean despawnLocked;
    static boolean despawnPaused;
    /** Pedestrian walk graph per cell type: 5 shorts per waypoint. */
    static short[][] waypointTables;
    /** Stand/park spots per cell type: 5 shorts each. */
    static short[][] pathTables;
    /** Slope/climb segments per cell type: 5 shorts each. */
    static short[][] tileShapes;
    static int cellScale;
    static short[][] doorRects;
    static short[][] portalRects;
    static int nextArea = -1;
    static boolean exiting;
    static boolean exitReached;
    static short[][] zones;
    static int[] zoneFlags;
    static int stageIndex;
    static int zonesCleared;
    static byte[][] scripts;
    static int[] commandLengths;
    static boolean scriptLooping;
    /** Script target objects per cell type (short[] of x, y, w, h per object). */
    static Object[] targetObjects;
    static int[] polyPoints = new int[8];
    static int[] edgeVectors = new int[8];
    static int defaultBoxWidth;
    static int defaultBoxHeight;
    static byte[] typeOffsets;
    /** Ambient spawn lists per map cell: 7 shorts per entry. */
    static short[][] spawnPoints;
    static int[] spawnParams = new int[13];

    // ---- Counters ----

    static int occupantsOut;
    static int drivenCount;
    static int unitCount;
    static int activeCount;
    static int alliesLeft;
    static int enemiesLeft;
    static int returnedCount;
    static int roundCounter;

    // ---- Weapons ----

    /** Packed ammo per base weapon slot: spare magazines << 16 | rounds left. */
    static int[] weaponAmmo = new int[11];
    /** Reloading: set when a magazine is emptied with spares left, cleared by the refill. */
    static boolean reloading;
    static int fireStock;
    static boolean autoPlay;
    static boolean cellBlocked;
    static int scanCount;
    static int scanHits;
    static int scanDir;
    static int damageScale = 256;
    /** Damage of the player's combo strike and of the dash strike (hit code 13). */
    static int comboDamage = 10;
    static int dashDamage = 15;
    static int comboCount;
    static int holdTimer;
    static boolean holding;
    static boolean holdingAlt;
    static int screenMode;
    static boolean playerDead;
    static boolean pendingReset;
    static int endPhase;
    static int endTimer;
    static int cursorSpeed;
    static int[] tickThresholds;
    static boolean playerIdle;
    static int outOfRangeTimer;
    static boolean freeMove;
    static boolean silenced;
    static int maxReach;

    // ---- Shared sprites and drawing ----

    static Sprite effects;
    static Sprite tracker;
    static Sprite shieldEffect;
    static int shieldX1;
    static int shieldY1;
    static int shieldX2;
    static int shieldY2;
    static int hudOffsetX;
    static int hudOffsetY;
    static Sprite trail;
    static Sprite emote;
    static TextBox[] textBoxes;
    static Frame[] frames;
    static Graphics overlayBuffer;
    static int tickCount;
    static Sprite marker;
    static int[] markerPos = new int[2];

    // ---- Speeds ----

    static int speedDivisor = 256;
    static int speedScale = 256;
    static int walkSpeed;
    static int runSpeed;
    static int baseSpeed;
    static int chaseSpeed;
    static int approachSpeed;
    static int fastScale;
    static int slowScale;
    static int alignStep;
    static int alignTolerance;
    static int frameDelta;

    // ---- Private state ----

    /** Tile legend per code: character, flags (height | 0x20/0x40/0x80 bits), terrain, colour. */
    private static char[] legendChars;
    private static int[] legendFlags;
    private static int[] legendTerrain;
    private static int[] legendColour;
    /** Legend code of every 16-px tile, row-major over the whole map. */
    private static byte[] tileCodes;
    /** Actor templates: class, kind, anim, arg6, arg7, flags, action, speedA, speedB, hp, animId, extra. */
    private static int[][] templates;
    /** Nodes named by negative route pairs: a, b, x, y (pixels). */
    private static int[] nodes;
    /** Weapon table, 9 columns per slot type. */
    private static int[] weapons;
    private static int civilianTemplate;
    private static int copTemplate;

    private static int score;
    private static int bonusPoints;
    private static int bonusTimer;
    private static int messageTimer;
    private static Actor trackedItem;
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static boolean pointerOn;
    private static int lastSound = -1;

    /** Camera centre in world pixels, where it is heading, and the shake. */
    private static int camX;
    private static int camY;
    private static int camTargetX;
    private static int camTargetY;
    private static int shakeTime;
    private static int lastCameraFrame = -1;
    private static final int LEAD = 40;

    /** Particles: fixed-point world position and velocity (per second), life in ms, colour, size. */
    private static final int MAX_PARTICLES = 64;
    private static final int[] partX = new int[MAX_PARTICLES];
    private static final int[] partY = new int[MAX_PARTICLES];
    private static final int[] partVX = new int[MAX_PARTICLES];
    private static final int[] partVY = new int[MAX_PARTICLES];
    private static final int[] partLife = new int[MAX_PARTICLES];
    private static final int[] partColour = new int[MAX_PARTICLES];
    private static final int[] partSize = new int[MAX_PARTICLES];
    private static int partNext;

    /** Sheet particles (spawnParticle): a fixed animation step shown for a while. */
    private static final int MAX_SHEET_PARTS = 8;
    private static final Frame[] sheetPartFrame = new Frame[MAX_SHEET_PARTS];
    private static final int[] sheetPartAnim = new int[MAX_SHEET_PARTS];
    private static final int[] sheetPartStep = new int[MAX_SHEET_PARTS];
    private static final int[] sheetPartX = new int[MAX_SHEET_PARTS];
    private static final int[] sheetPartY = new int[MAX_SHEET_PARTS];
    private static final int[] sheetPartLife = new int[MAX_SHEET_PARTS];
    private static int sheetPartNext;

    /** Tracers (shootAt): start and delta in fixed point, life in ms. */
    private static final int MAX_TRACERS = 8;
    private static final int[] tracerX = new int[MAX_TRACERS];
    private static final int[] tracerY = new int[MAX_TRACERS];
    private static final int[] tracerDX = new int[MAX_TRACERS];
    private static final int[] tracerDY = new int[MAX_TRACERS];
    private static final int[] tracerLife = new int[MAX_TRACERS];
    private static int tracerNext;
    private static final int TRACER_MS = 120;

    /** Skid marks (drawSegment), world pixels, kept in a ring and drawn with the map. */
    private static final int MAX_SKIDS = 96;
    private static final int[] skidX1 = new int[MAX_SKIDS];
    private static final int[] skidY1 = new int[MAX_SKIDS];
    private static final int[] skidX2 = new int[MAX_SKIDS];
    private static final int[] skidY2 = new int[MAX_SKIDS];
    private static final int[] skidWidth = new int[MAX_SKIDS];
    private static final int[] skidColour = new int[MAX_SKIDS];
    private static int skidNext;
    private static int skidCount;

    /** Occluding tile areas queued by queueDraw and painted over the actors by flushActor. */
    private static final int MAX_QUEUED = 24;
    private static final int[] queuedArea = new int[MAX_QUEUED * 6];
    private static final Graphics[] queuedGraphics = new Graphics[MAX_QUEUED];
    private static int queuedCount;

    /** The triangle buffer of bindBuffer/fillTriangle/blitBuffer. */
    private static int[] pixels;
    private static int pixelsWidth;
    private static int pixelsHeight;

    private Game() {
    }

    // =====================================================================================
    // Start
    // =====================================================================================

    /**
     * Loads the sheets, the level resource and its tables, sets up the map of the area (0 at the
     * start, or a door's area), spawns the player and the placed objects and puts the camera on
     * the player. The rest of the area's actors spawn from spawnPoints through
     * Actor.updateActors as the player comes near. It runs again for a door and after the end
     * phase: the actors of the last run are dropped and the end and exit flags cleared.
     */
    static void loadLevel(int area) throws IOException {
        // Set first and cleared only after the last step of the load.
        loading = true;
        // The sheets are read again on every load.
        frames = Frame.loadSheets();
        // Old actors are dropped only when a previous load created a player.
        if (player != null) {
            Actor.clearAll();
        }
        player = null;
        partnerUnit = null;
        eventActor = null;
        trackedItem = null;
        eventIndex = -1;
        alertLevel = 0;
        unitCount = 0;
        activeCount = 0;
        playerDead = false;
        pendingReset = false;
        endPhase = 0;
        endTimer = 0;
        exiting = false;
        exitReached = false;
        nextArea = -1;
        inputLocked = false;
        // The resets above must come before readLevel, which spawns the player and the placed
        // objects.
        readLevel(area);

        textBoxes = new TextBox[3];
        for (int i = 0; i < textBoxes.length; i++) {
            textBoxes[i] = new TextBox();
        }
        // All the shared effect sprites start on sheet 61.
        emote = new Sprite(frames[61], 0, 0);
        effects = new Sprite(frames[61], 0, 0);
        tracker = new Sprite(frames[61], 0, 0);
        marker = new Sprite(frames[61], 0, 0);
        trail = new Sprite(frames[61], 0, 0);
        shieldEffect = new Sprite(frames[61], 0, 0);
        overlayBuffer = MathUtil.graphics;

        Actor.buildShadowImages();
        Actor.initEffects();
        Actor.initAnimations();
        Actor.resetTicks();
        loading = false;
    }

    /**
     * Reads /level.txt: see the comments in that file for its sections. The map, spawns and
     * start of an area other than 0 come from that area's block at the end of the file.
     */
    private static void readLevel(int area) throws IOException {
        Tokens in = new Tokens("/level.txt");

        // Sections must come in this order; expect throws IOException naming the word expected and
        // the one found.
        in.expect("legend");
        int n = in.next();
        legendChars = new char[n];
        legendFlags = new int[n];
        legendTerrain = new int[n];
        legendColour = new int[n];
        for (int i = 0; i < n; i++) {
            // Only the first character of the legend word is used.
            legendChars[i] = in.word().charAt(0);
            legendFlags[i] = in.next();
            legendTerrain[i] = in.next();
            legendColour[i] = in.next();
        }
        // The legend must be read before the map, whose rows are matched against legendChars.
        readMap(in);

        in.expect("speeds");
        speedDivisor = in.next();
        speedScale = in.next();
        walkSpeed = in.next();
        runSpeed = in.next();
        baseSpeed = in.next();
        chaseSpeed = in.next();
        approachSpeed = in.next();
        fastScale = in.next();
        slowScale = in.next();
        alignStep = in.next();
        alignTolerance = in.next();
        cellScale = in.next();
        cursorSpeed = in.next();
        defaultBoxWidth = MathUtil.toFixed(in.next());
        defaultBoxHeight = MathUtil.toFixed(in.next());
        sightRange = MathUtil.toFixed(in.next());
        maxReach = in.next();
        difficulty = in.next();

        in.expect("gears");
        int levels = in.next();
        int gears = in.next();
        short[][] gearSpeeds = new short[levels][];
        short[][] gearTimes = new short[levels][];
        for (int i = 0; i < levels; i++) {
            gearSpeeds[i] = toShorts(in.ints(gears));
        }
        for (int i = 0; i < levels; i++) {
            gearTimes[i] = toShorts(in.ints(gears));
        }
        Actor.speedTable = gearSpeeds;
        Actor.accelTable = gearTimes;
        short[] steps = new short[32];
        // Pairs of (x, y) steps, with x at 2d and y at 2d + 1. Direction d uses angle 256 - 16d,
        // so the angle falls as d rises (d 4 uses 192).
        for (int d = 0; d < 16; d++) {
            steps[d * 2] = (short) MathUtil.cos(256 - 16 * d);
            steps[d * 2 + 1] = (short) MathUtil.sin(256 - 16 * d);
        }
        Actor.stepTable = steps;

        in.expect("surfaces");
        Actor.surfaceTrailColors = in.ints(in.next());
        in.expect("bumps");
        n = in.next();
        Actor.surfaceTransitions = new byte[n];
        for (int i = 0; i < n; i++) {
            Actor.surfaceTransitions[i] = (byte) in.next();
        }

        in.expect("combo");
        n = in.next();
        Actor.comboSteps = new byte[n * 3];
        for (int i = 0; i < n * 3; i++) {
            Actor.comboSteps[i] = (byte) in.next();
        }
        in.expect("orbit");
        n = in.next();
        Actor.orbitOffsets = new byte[n * 2];
        for (int i = 0; i < n * 2; i++) {
            Actor.orbitOffsets[i] = (byte) in.next();
        }

        in.expect("decay");
        n = in.next();
        Actor.hitDecayByPhase = new byte[n];
        Actor.specialHitDecayByPhase = new byte[n];
        for (int i = 0; i < n; i++) {
            Actor.hitDecayByPhase[i] = (byte) in.next();
        }
        for (int i = 0; i < n; i++) {
            Actor.specialHitDecayByPhase[i] = (byte) in.next();
        }

        in.expect("weapons");
        int slots = in.next();
        int columns = in.next();
        // Fixed stride of 9 per slot, so columns must not exceed 9, and columns the file leaves
        // out stay 0.
        weapons = new int[slots * 9];
        for (int s = 0; s < slots; s++) {
            for (int c = 0; c < columns; c++) {
                weapons[s * 9 + c] = in.next();
            }
        }
        // Replaces the default table with one entry per weapon slot of the level.
        weaponAmmo = new int[slots];

        in.expect("thresholds");
        tickThresholds = in.ints(in.next());

        in.expect("typeoffsets");
        // Action numbers must lie in 0..39; actions not listed keep offset 0.
        typeOffsets = new byte[40];
        n = in.next();
        for (int i = 0; i < n; i++) {
            int action = in.next();
            typeOffsets[action] = (byte) in.next();
        }

        in.expect("templates");
        n = in.next();
        templates = new int[n][];
        for (int i = 0; i < n; i++) {
            templates[i] = in.ints(12);
        }
        in.expect("occupants");
        civilianTemplate = in.next();
        copTemplate = in.next();

        readSpawns(in);

        in.expect("routes");
        n = in.next();
        routes = new byte[n][];
        for (int i = 0; i < n; i++) {
            // The count is of (element, segment) pairs, two bytes each.
            int len = in.next() * 2;
            routes[i] = new byte[len];
            for (int k = 0; k < len; k++) {
                routes[i][k] = (byte) in.next();
            }
        }
        in.expect("nodes");
        nodes = in.ints(in.next() * 4);

        in.expect("waypoints");
        // Indexed by cell type, the low 5 bits of a cell code, hence 32 entries. Types not listed
        // stay null.
        waypointTables = new short[32][];
        n = in.next();
        for (int i = 0; i < n; i++) {
            int type = in.next();
            int count = in.next();
            short[] table = new short[count * 5];
            for (int k = 0; k < count; k++) {
                table[k * 5 + 0] = (short) in.next();
                table[k * 5 + 1] = (short) in.next();
                int l0 = in.next() & 0xFF;
                int l1 = in.next() & 0xFF;
                int l2 = in.next() & 0xFF;
                int l3 = in.next() & 0xFF;
                // The four link bytes are packed two per short, low byte first: l0 3 and l1 5 give
                // 0x0503.
                table[k * 5 + 2] = (short) (l0 | l1 << 8);
                table[k * 5 + 3] = (short) (l2 | l3 << 8);
                table[k * 5 + 4] = (short) in.next();
            }
            waypointTables[type] = table;
        }

        in.expect("spots");
        pathTables = new short[32][];
        n = in.next();
        for (int i = 0; i < n; i++) {
            int type = in.next();
            int count = in.next();
            short[] table = new short[count * 5];
            for (int k = 0; k < count; k++) {
                table[k * 5 + 0] = (short) in.next();
                table[k * 5 + 1] = (short) in.next();
                // The file gives four numbers per spot; slot 2 is always 0.
                table[k * 5 + 2] = 0;
                table[k * 5 + 3] = (short) in.next();
                table[k * 5 + 4] = (short) in.next();
            }
            pathTables[type] = table;
        }

        doorRects = readTypeTable(in, "doors", 7);
        portalRects = readTypeTable(in, "portals", 9);
        tileShapes = readTypeTable(in, "shapes", 5);
        short[][] targets = readTypeTable(in, "targets", 4);
        // Types with no targets stay null.
        targetObjects = new Object[32];
        for (int i = 0; i < 32; i++) {
            targetObjects[i] = targets[i];
        }

        in.expect("zones");
        n = in.next();
        zones = new short[n][];
        for (int i = 0; i < n; i++) {
            int count = in.next();
            // Five shorts per zone entry come from four numbers in the file; the fifth stays 0.
            zones[i] = new short[count * 5];
            for (int k = 0; k < count; k++) {
                for (int j = 0; j < 4; j++) {
                    zones[i][k * 5 + j] = (short) in.next();
                }
            }
        }
        zoneFlags = new int[4];
        stageIndex = 0;
        zonesCleared = 0;

        in.expect("commands");
        commandLengths = in.ints(in.next());
        in.expect("scripts");
        n = in.next();
        scripts = new byte[n][];
        for (int i = 0; i < n; i++) {
            int len = in.next();
            scripts[i] = new byte[len];
            for (int k = 0; k < len; k++) {
                scripts[i][k] = (byte) in.next();
            }
        }

        in.expect("player");
        // Read even for a later area, to get past it in the file; the area block then replaces it.
        int[] start = in.ints(3);
        if (area > 0) {
            // Skips to that area's block, "area N".
            while (!in.word().equals("area") || in.next() != area) {
            }
            // The area's map replaces the first one, and readSpawns sizes its tables to the new
            // cell count.
            readMap(in);
            readSpawns(in);
            in.expect("player");
            start = in.ints(3);
        }
        // start holds x and y in pixels and the template index.
        spawnPlayer(start[0], start[1], templates[start[2]]);
        for (int cell = 0; cell < TileMap.cellCount; cell++) {
            int[] recs = placedObjects[cell];
            for (int k = 0; k < recs.length; k += 8) {
                if (recs[k + 7] == 1) {
                    Actor a = spawnActor(recs[k + 1], recs[k + 2], recs[k + 0], 0, recs[k + 3]);
                    // Record number within the cell's list; markCollected uses it to clear the
                    // record.
                    a.placedRecordIndex = k / 8;
                }
            }
        }
    }

    /** Reads an area's map: its size, cell codes and tile rows. */
    private static void readMap(Tokens in) throws IOException {
        in.expect("map");
        int cols = in.next();
        int rows = in.next();
        int cellW = in.next();
        int cellH = in.next();
        in.expect("cells");
        byte[] cells = new byte[cols * rows];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) in.next();
        }
        // setMap must run before the tile rows are read, since their column and row counts come
        // from TileMap.
        TileMap.setMap(cols, rows, cellW, cellH, cells);

        in.expect("tiles");
        int tileCols = TileMap.getColumns();
        int tileRows = TileMap.getRows();
        tileCodes = new byte[tileCols * tileRows];
        for (int r = 0; r < tileRows; r++) {
            // Each tile row is one word at least tileCols characters long. Characters not in the
            // legend give code 0.
            String line = in.word();
            for (int c = 0; c < tileCols; c++) {
                char ch = line.charAt(c);
                int code = 0;
                for (int k = 0; k < legendChars.length; k++) {
                    if (legendChars[k] == ch) {
                        code = k;
                        break;
                    }
                }
                tileCodes[r * tileCols + c] = (byte) code;
            }
        }
    }

    /** Reads an area's spawn lists, placed objects and road elements, per map cell. */
    private static void readSpawns(Tokens in) throws IOException {
        int cellCount = TileMap.cellCount;
        in.expect("spawns");
        int n = in.next();
        short[][] spawnLists = new short[cellCount][];
        for (int i = 0; i < n; i++) {
            int x = in.next();
            int y = in.next();
            int type = in.next();
            int param = in.next();
            int cell = TileMap.cellIndexOf(MathUtil.toFixed(x), MathUtil.toFixed(y));
            // Seven shorts per entry: x, y, type, 0, param, 0, 0. Lists keep file order through
            // appendShorts.
            short[] entry = {(short) x, (short) y, (short) type, 0, (short) param, 0, 0};
            spawnLists[cell] = appendShorts(spawnLists[cell], entry);
        }
        spawnPoints = spawnLists;

        in.expect("objects");
        n = in.next();
        placedObjects = new int[cellCount][];
        for (int i = 0; i < cellCount; i++) {
            placedObjects[i] = new int[0];
        }
        for (int i = 0; i < n; i++) {
            int type = in.next();
            int x = in.next();
            int y = in.next();
            int param = in.next();
            int cell = TileMap.cellIndexOf(MathUtil.toFixed(x), MathUtil.toFixed(y));
            int[] old = placedObjects[cell];
            int[] grown = new int[old.length + 8];
            System.arraycopy(old, 0, grown, 0, old.length);
            grown[old.length + 0] = type;
            grown[old.length + 1] = x;
            grown[old.length + 2] = y;
            grown[old.length + 3] = param;
            // Record [7] = 1 marks the object present; fields 4..6 stay 0.
            grown[old.length + 7] = 1;
            placedObjects[cell] = grown;
        }

        in.expect("segments");
        n = in.next();
        segmentData = new int[cellCount][];
        for (int i = 0; i < cellCount; i++) {
            segmentData[i] = new int[0];
        }
        for (int i = 0; i < n; i++) {
            int cell = in.next();
            int x = in.next();
            int y = in.next();
            int[] ext = in.ints(4);
            int exits = 0;
            int[] link = new int[4];
            for (int side = 0; side < 4; side++) {
                int seg = in.next();
                int el = in.next();
                if (seg < 0) {
                    link[side] = 0xFFFF;
                } else {
                    // A side's link puts the segment byte high and the element byte low. Example:
                    // seg 2, el 7 gives 0x0207; 0xFFFF marks no link.
                    link[side] = (seg & 0xFF) << 8 | (el & 0xFF);
                    // Two bits per side, with the lower one set for each existing link: side 0
                    // sets 1, side 1 sets 4, side 2 sets 16, side 3 sets 64.
                    exits |= 1 << side * 2;
                }
            }
            // Extents go two per word: ext[0] in the high half and ext[1] masked into the low
            // half, so a negative value cannot spill over. Links are packed the same way: sides 0
            // and 1 in word 5, sides 2 and 3 in word 6.
            int[] rec = {x, y, ext[0] << 16 | ext[1] & 0xFFFF, ext[2] << 16 | ext[3] & 0xFFFF, exits,
                    link[0] << 16 | link[1], link[2] << 16 | link[3]};
            int[] old = segmentData[cell];
            int[] grown = new int[old.length + 7];
            System.arraycopy(old, 0, grown, 0, old.length);
            System.arraycopy(rec, 0, grown, old.length, 7);
            segmentData[cell] = grown;
        }
    }

    private static short[][] readTypeTable(Tokens in, String name, int width) throws IOException {
        in.expect(name);
        short[][] table = new short[32][];
        int n = in.next();
        for (int i = 0; i < n; i++) {
            int type = in.next();
            int count = in.next();
            short[] row = new short[count * width];
            for (int k = 0; k < row.length; k++) {
                row[k] = (short) in.next();
            }
            table[type] = row;
        }
        return table;
    }

    private static short[] toShorts(int[] v) {
        short[] out = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (short) v[i];
        }
        return out;
    }

    private static short[] appendShorts(short[] old, short[] add) {
        if (old == null) {
            return add;
        }
        short[] grown = new short[old.length + add.length];
        System.arraycopy(old, 0, grown, 0, old.length);
        System.arraycopy(add, 0, grown, old.length, add.length);
        return grown;
    }

    private static void spawnPlayer(int x, int y, int[] t) {
        // Cleared before and after, so no value from one obtain call reaches the next.
        clearParams();
        spawnParams[0] = 1;
        spawnParams[2] = x;
        spawnParams[3] = y;
        spawnParams[4] = t[1];
        spawnParams[5] = t[2];
        spawnParams[6] = t[3];
        spawnParams[7] = t[4];
        spawnParams[8] = t[5];
        Actor p = Actor.obtain(spawnParams);
        clearParams();
        // Keeps only the height bits: ~0xE0 drops flag bits 0x20, 0x40 and 0x80.
        p.layer = tileFlags(0, TileMap.tileAt(0, x, y)) & ~0xE0;
        player = p;
        centerOn(p.posX, p.posY);
    }

    private static void clearParams() {
        for (int i = 0; i < spawnParams.length; i++) {
            spawnParams[i] = 0;
        }
        // Parameters 10 and 12 default to -1, all others to 0.
        spawnParams[10] = -1;
        spawnParams[12] = -1;
    }

    /** The level resource as a stream of tokens: integers (decimal or 0x hex) and words; # comments. */
    private static final class Tokens {
        private final byte[] data;
        private int pos;

        Tokens(String name) throws IOException {
            InputStream is = Game.class.getResourceAsStream(name);
            byte[] buf = new byte[4096];
            int len = 0;
            int r;
            // The read always asks for at least one byte, because a full buffer is doubled first
            // (4096 to 8192 and so on). A request of 0 bytes would return 0 and end the loop
            // before the stream does.
            while ((r = is.read(buf, len, buf.length - len)) > 0) {
                len += r;
                if (len == buf.length) {
                    byte[] grown = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, grown, 0, len);
                    buf = grown;
                }
            }
            is.close();
            data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
        }

        String word() throws IOException {
            while (pos < data.length) {
                // data holds signed bytes, so bytes of 0x80 and above are negative and count as
                // whitespace here and below.
                int c = data[pos];
                // A comment runs to the newline; the newline itself is skipped as whitespace on
                // the next pass.
                if (c == '#') {
                    while (pos < data.length && data[pos] != '\n') {
                        pos++;
                    }
                } else if (c <= ' ') {
                    pos++;
                } else {
                    break;
                }
            }
            if (pos >= data.length) {
                throw new IOException("level: unexpected end");
            }
            int start = pos;
            while (pos < data.length && data[pos] > ' ') {
                pos++;
            }
            return new String(data, start, pos - start);
        }

        int next() throws IOException {
            String w = word();
            if (w.startsWith("0x")) {
                return Integer.parseInt(w.substring(2), 16);
            }
            // Negative hex is read only in this form; other words go to parseInt.
            if (w.startsWith("-0x")) {
                return -Integer.parseInt(w.substring(3), 16);
            }
            return Integer.parseInt(w);
        }

        int[] ints(int n) throws IOException {
            int[] v = new int[n];
            for (int i = 0; i < n; i++) {
                v[i] = next();
            }
            return v;
        }

        void expect(String name) throws IOException {
            String w = word();
            if (!w.equals(name)) {
                throw new IOException("level: '" + name + "' expected, found '" + w + "'");
            }
        }
    }

    // =====================================================================================
    // Map queries
    // =====================================================================================

    /** Flags/height of 16-px tile index (from TileMap.tileAt); off the map a solid wall (15). */
    static int tileFlags(int layer, int index) {
        // Before a level is loaded, and off the map, a tile reads as 15, a wall.
        if (tileCodes == null || index < 0 || index >= tileCodes.length) {
            return 15;
        }
        return legendFlags[tileCodes[index]];
    }

    /** Tile at world pixel (x, y) blocks a mover standing at height level with the given class. */
    static boolean isBlocked(int layer, int x, int y, int height, int moverClass) {
        return isBlocked(layer, x, y, height, moverClass, 0);
    }

    /**
     * Tile at world pixel (x, y) blocks a mover at height level: walls (15), a step up of more than
     * one level (vehicles: any step up, class 3). A bridge/ramp tile (0x40) lets the mover through
     * at its own level, and a mover standing on a bridge (bodyFlags 0x40) passes other bridge tiles.
     */
    static boolean isBlocked(int layer, int x, int y, int height, int moverClass, int bodyFlags) {
        int t = tileFlags(layer, TileMap.tileAt(layer, x, y));
        int h = t & ~0xE0;
        if (h == 15) {
            return true;
        }
        // A bridge or ramp tile is passable up to one level above the mover, or at any height for
        // a mover already on a bridge. Example: at height 2, a bridge tile of height 3 passes, and
        // one of height 4 passes only from a bridge.
        if ((t & 0x40) != 0 && (h <= height + 1 || (bodyFlags & 0x40) != 0)) {
            return false;
        }
        // Vehicles are blocked by any step up, others by a step of two or more: at height 2, a
        // tile of 3 blocks only class 3.
        if (moverClass == 3) {
            return h > height;
        }
        return h > height + 1;
    }

    /** Terrain class at world pixel (x, y): 0/1 road, 2/3 soft ground, 5..7 ramps/ledges. */
    static int terrainAt(int layer, int x, int y) {
        if (tileCodes == null) {
            return 0;
        }
        // Unlike tileFlags there is no range check here, so the index from tileAt must lie inside
        // tileCodes.
        return legendTerrain[tileCodes[TileMap.tileAt(layer, x, y)]];
    }

    /**
     * World pixel rectangle to the 16-px tile range it covers inside the map and the view: out =
     * first column, first row, columns, rows; out[0] = -1 when nothing is covered.
     */
    static void queryArea(int x1, int y1, int x2, int y2, int[] out) {
        // The area is cut to the map and to the part of the world in the view.
        int left = Math.max(x1, Math.max(0, TileMap.getScrollX(0) + viewX));
        int top = Math.max(y1, Math.max(0, TileMap.getScrollY(0) + viewY));
        int right = Math.min(x2, Math.min(TileMap.getWidth(0), TileMap.getScrollX(0) + viewX + viewWidth));
        int bottom = Math.min(y2, Math.min(TileMap.getHeight(0), TileMap.getScrollY(0) + viewY + viewHeight));
        if (left >= right || top >= bottom) {
            out[0] = -1;
            return;
        }
        out[0] = left / 16;
        out[1] = top / 16;
        // Counts the tiles touched, with right and bottom exclusive. Example: pixels 20..49 give
        // column 1 and 3 columns (1 to 3).
        out[2] = (right - 1) / 16 - out[0] + 1;
        out[3] = (bottom - 1) / 16 - out[1] + 1;
    }

    /** Fixed-point x of the node a negative route pair names (called with the pair negated). */
    static int nodeX(int a, int b) {
        int i = findNode(a, b);
        // An unknown node gives 0.
        return i < 0 ? 0 : MathUtil.toFixed(nodes[i + 2]);
    }

    static int nodeY(int a, int b) {
        int i = findNode(a, b);
        return i < 0 ? 0 : MathUtil.toFixed(nodes[i + 3]);
    }

    private static int findNode(int a, int b) {
        // i + 3 < length also skips a trailing partial entry.
        for (int i = 0; i + 3 < nodes.length; i += 4) {
            if (nodes[i] == a && nodes[i + 1] == b) {
                return i;
            }
        }
        return -1;
    }

    /** Leader and front of route mode: the actor furthest along its route. */
    static void advanceRoute(Actor a) {
        if (routeActors == null || routeProgress == null) {
            return;
        }
        int best = -1;
        for (int i = 0; i < routeActors.length; i++) {
            // Progress values are signed bytes, and on a tie the lower index stays leader.
            // routeLeader and routeFront keep their old values when no route actor is set.
            if (routeActors[i] != null && (best < 0 || routeProgress[i] > routeProgress[best])) {
                best = i;
            }
        }
        if (best >= 0) {
            routeLeader = best;
            routeFront = routeProgress[best];
        }
    }

    /** Restarts an actor's script from its first command; arg >= 0 picks another script. */
    static void resetScript(Actor a, int arg) {
        if (arg >= 0) {
            a.state[2] = (byte) arg;
        }
        a.state[16] = 0;
    }

    private static short[] targetObject(int cell, int arg) {
        // The cell's type, the low 5 bits of its code, picks the table.
        short[] objs = (short[]) targetObjects[TileMap.cells[cell] & 0x1F];
        // Object arg needs all four of its values in the table.
        if (objs == null || arg * 4 + 3 >= objs.length) {
            return null;
        }
        return objs;
    }

    static int objectX(int cell, int arg) {
        short[] o = targetObject(cell, arg);
        return o == null ? 0 : MathUtil.toFixed(TileMap.cellX(cell) + o[arg * 4]);
    }

    static int objectY(int cell, int arg) {
        short[] o = targetObject(cell, arg);
        return o == null ? 0 : MathUtil.toFixed(TileMap.cellY(cell) + o[arg * 4 + 1]);
    }

    static int objectWidth(int cell, int arg) {
        short[] o = targetObject(cell, arg);
        return o == null ? 0 : o[arg * 4 + 2];
    }

    static int objectHeight(int cell, int arg) {
        short[] o = targetObject(cell, arg);
        return o == null ? 0 : o[arg * 4 + 3];
    }

    /** Live actor of state[0] type (-1 any) whose script id (scriptId) is arg. */
    static Actor findActor(int type, int arg) {
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // stats[0] of -1 marks an actor that is not live.
            if (a.stats[0] != -1 && (type == -1 || a.state[0] == type) && a.scriptId == arg) {
                return a;
            }
        }
        return null;
    }

    /** The actor's position lies inside the visible view. */
    static boolean isOnScreen(Actor a) {
        // Screen position relative to the scroll, compared with the view rectangle.
        int x = MathUtil.fromFixed(a.posX) - TileMap.getScrollX(0);
        int y = MathUtil.fromFixed(a.posY) - TileMap.getScrollY(0);
        return x >= viewX && x < viewX + viewWidth && y >= viewY && y < viewY + viewHeight;
    }

    /** Fixed-point world position is inside the view and not in a wall. */
    static boolean isClear(int fx, int fy) {
        int x = MathUtil.fromFixed(fx);
        int y = MathUtil.fromFixed(fy);
        int sx = x - TileMap.getScrollX(0);
        int sy = y - TileMap.getScrollY(0);
        if (sx < viewX || sx >= viewX + viewWidth || sy < viewY || sy >= viewY + viewHeight) {
            return false;
        }
        return (tileFlags(0, TileMap.tileAt(0, x, y)) & ~0xE0) != 15;
    }

    // =====================================================================================
    // Camera
    // =====================================================================================

    /** Camera target: world pixel (x, y) led by (dx, dy) in -1..1. */
    static void scrollTo(int x, int y, int dx, int dy) {
        // LEAD is 40 px per unit of dx or dy, so dx 1 puts the target 40 px ahead.
        camTargetX = x + dx * LEAD;
        camTargetY = y + dy * LEAD;
    }

    /**
     * Per-frame camera step: counts the camera and game timers down once a frame, eases the view
     * toward the target (snaps in camera mode 8 and 1), adds the drag and the shake and hands the
     * result to TileMap's scroll.
     */
    static void updateCamera() {
        // Timers and easing run once per frame even when updateCamera is called several times in
        // it; applyScroll runs on every call.
        if (lastCameraFrame != MathUtil.frameCounter) {
            lastCameraFrame = MathUtil.frameCounter;
            frameTimers();
            if (cameraDelay > 0) {
                cameraDelay--;
            } else if (!cameraLocked) {
                if (cameraMode == 8 || cameraMode == 1) {
                    camX = camTargetX;
                    camY = camTargetY;
                } else {
                    // Eases a quarter of the remaining gap per frame: a gap of 100 px closes by
                    // 25. Integer division leaves a gap under 4 px where it is.
                    camX += (camTargetX - camX) / 4;
                    camY += (camTargetY - camY) / 4;
                }
            }
        }
        applyScroll();
    }

    /** Camera at once onto the target (after control changes). */
    static void snapCamera() {
        camX = camTargetX;
        camY = camTargetY;
        applyScroll();
    }

    /** Camera at once onto a fixed-point world position. */
    static void centerOn(int fx, int fy) {
        camX = camTargetX = MathUtil.fromFixed(fx);
        camY = camTargetY = MathUtil.fromFixed(fy);
        applyScroll();
    }

    private static void applyScroll() {
        // When the map is smaller than the view, maxX is negative. The 0 clamp comes after it, so
        // the map then sticks to the top-left.
        int maxX = TileMap.getWidth(0) - viewWidth;
        int maxY = TileMap.getHeight(0) - viewHeight;
        int left = camX + dragX - viewWidth / 2;
        int top = camY + dragY - viewHeight / 2;
        if (left > maxX) {
            left = maxX;
        }
        if (left < 0) {
            left = 0;
        }
        if (top > maxY) {
            top = maxY;
        }
        if (top < 0) {
            top = 0;
        }
        // viewLeft and viewTop hold the clamped view without the shake.
        viewLeft = MathUtil.toFixed(left);
        viewTop = MathUtil.toFixed(top);
        int shakeX = 0;
        int shakeY = 0;
        if (shakeTime > 0) {
            shakeX = MathUtil.randomRange(-3, 4);
            shakeY = MathUtil.randomRange(-3, 4);
        }
        // The scroll is the world pixel shown at screen 0, so viewX is taken off to put left at
        // the view's own screen column.
        TileMap.setScroll(0, left - viewX + shakeX, top - viewY + shakeY);
    }

    /** Timers the game counts once a frame. */
    private static void frameTimers() {
        int ms = MathUtil.frameTime;
        if (shakeTime > 0) {
            shakeTime -= ms;
        }
        if (cursorDelay > 0) {
            cursorDelay -= ms;
        }
        if (routeDelay > 0) {
            routeDelay -= ms;
        }
        // frozenTicks counts frames; the other timers count milliseconds.
        if (frozenTicks > 0) {
            frozenTicks--;
        }
        // The message is cleared once its timer crosses 0.
        if (messageTimer > 0 && (messageTimer -= ms) <= 0) {
            message = "";
        }
        if (bonusTimer > 0) {
            bonusTimer -= ms;
        }
        outOfRangeTimer += ms;
        // The end phase locks the input, as a destroyed car's hand-over does (Actor.ejectPlayerFromCar): no
        // officer arrests the player again, which would start endTimer over.
        if (endPhase > 0) {
            endTimer += ms;
            inputLocked = true;
        }
        if (transitionState != 0) {
            // Kind 5 is a portal (triggerEvent(5, 1)): checkPortalAt left the landing in the
            // player's targetX/targetY and state[15], and landAtPortalTarget puts him there.
            if (transitionState == 5) {
                player.landAtPortalTarget();
            }
            // The map is invalidated and the transition cleared in the frame after triggerEvent
            // set it.
            TileMap.invalidate();
            transitionState = 0;
        }
    }

    /** View/HUD configuration i. */
    static void applyView(int i) {
        viewIndex = i;
        viewX = 0;
        viewY = 0;
        // Every view configuration uses the full screen from (0, 0).
        viewWidth = MathUtil.screenWidth();
        viewHeight = MathUtil.screenHeight();
    }

    // =====================================================================================
    // Modes, challenge callbacks, messages
    // =====================================================================================

    static boolean isPaused() {
        return paused;
    }

    static boolean isBusy() {
        return menuOpen || dialogOpen || paused || suspended || scripted || transitionState != 0
                || pendingAction != -1 || dialogId != -1;
    }

    /** Challenge entry i runs (2) or not (0). */
    static int getState(int i) {
        return i >= 0 && i == eventIndex ? 2 : 0;
    }

    static boolean isEngaged(Actor a) {
        return eventIndex != -1 && (a == eventActor || (a.flags & 0x800) != 0);
    }

    /** Combat is limited to the player's region while a guard challenge (61) runs. */
    static boolean isRegionLocked() {
        return eventIndex != -1 && eventType == 61;
    }

    static void trackItem(Actor a) {
        trackedItem = a;
    }

    /** The challenge goal was reached: score it and end the challenge. */
    static void trigger() {
        // eventDone guards against scoring twice; endEvent does not clear it.
        if (eventIndex == -1 || eventDone) {
            return;
        }
        eventDone = true;
        // 1000 points plus 100 per eventScore, so 3 gives 1300.
        addScore(1000 + eventScore * 100);
        showBonus(1000 + eventScore * 100, 0);
        endEvent();
    }

    static void confirmTrigger() {
        if (eventIndex != -1 && eventType == 37) {
            trigger();
        }
    }

    /** A challenge actor was lost: the challenge fails. */
    static void objectiveLost() {
        if (eventIndex == -1) {
            return;
        }
        endEvent();
    }

    private static void endEvent() {
        eventIndex = -1;
        eventActor = null;
        trackedItem = null;
        questItemType = -1;
        skillActive = false;
    }

    static void notifyEvent(Actor a, int code) {
        // Code 7 on the challenge target counts as success for type 9 and as failure for any other
        // type.
        if (code == 7 && eventIndex != -1 && a == eventActor) {
            if (eventType == 9) {
                trigger();
            } else {
                objectiveLost();
            }
        }
        if (code == 7 && a == trackedItem) {
            trackedItem = null;
        }
    }

    static void endCombat() {
        combatActive = false;
        inCombatMode = false;
    }

    /** A mission guard raised the alarm: the running mission fails, otherwise combat starts. */
    static void raiseAlarm() {
        if (eventIndex != -1) {
            objectiveLost();
        } else {
            combatActive = true;
        }
    }

    static void showMessage(int id) {
        message = MathUtil.getText(id);
        messageTimer = 3000;
    }

    /** A state change request; (5, 1) starts the area transition of a portal. */
    static void triggerEvent(byte kind, byte arg) {
        // Each call toggles sceneFlipped. frameTimers handles the kind in the next frame and sets
        // transitionState back to 0.
        transitionState = kind;
        sceneFlipped = !sceneFlipped;
    }

    static void setPointer(int x, int y, boolean on) {
        pointerX = x;
        pointerY = y;
        pointerOn = on;
    }

    static void clearSelection() {
        slotTarget = null;
        hoverTarget = null;
        hasHover = false;
        targetInRect = false;
    }

    /** Opens the mode-10 selection box at screen (x, y) of w by h with two weapon stats. */
    static void openRangeMarker(int x, int y, int w, int h, int statA, int statB) {
        menuOpen = true;
        selectX = x;
        selectY = y;
        selectWidth = w;
        selectHeight = h;
    }

    static void closeRangeMarker() {
        menuOpen = false;
        selectWidth = 0;
        selectHeight = 0;
        slotTarget = null;
    }

    /** Moves the selection box with the direction keys and picks the actor inside it. */
    static void updateSelection() {
        // A locked box still moves during challenge type 58.
        if (selectionLocked && eventType != 58) {
            return;
        }
        // Pixels moved this frame: cursorSpeed per second times frame ms / 1000, so 120 at 50 ms
        // gives 6.
        int step = cursorSpeed * MathUtil.frameTime / 1000;
        if (MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10)) {
            selectX -= step;
        }
        if (MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12)) {
            selectX += step;
        }
        if (MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8)) {
            selectY -= step;
        }
        if (MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14)) {
            selectY += step;
        }
        // Keeps the box inside the view; a box larger than the view is pinned at 0.
        selectX = Math.max(0, Math.min(selectX, viewWidth - selectWidth));
        selectY = Math.max(0, Math.min(selectY, viewHeight - selectHeight));
        slotTarget = null;
        int best = Integer.MAX_VALUE;
        int cx = selectX + selectWidth / 2;
        int cy = selectY + selectHeight / 2;
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            // Only actors with state[0] of 2..4, other than the player, can be picked.
            if (a == player || a.stats[0] == -1 || a.state[0] < 2 || a.state[0] > 4) {
                continue;
            }
            int sx = MathUtil.fromFixed(a.posX) - TileMap.getScrollX(0) - viewX;
            int sy = MathUtil.fromFixed(a.posY) - TileMap.getScrollY(0) - viewY;
            if (sx >= selectX && sx < selectX + selectWidth && sy >= selectY && sy < selectY + selectHeight) {
                // Picks the actor nearest the box centre by x + y distance; the first in the actor
                // list wins a tie.
                int d = MathUtil.abs(sx - cx) + MathUtil.abs(sy - cy);
                if (d < best) {
                    best = d;
                    slotTarget = a;
                }
            }
        }
    }

    static void addScore(int points) {
        score += points;
    }

    static void showBonus(int points, int style) {
        bonusPoints = points;
        bonusTimer = 1500;
    }

    /**
     * The player picked up an item: 12 health, 13 armour, 10 special, 1..9 weapon magazines of
     * that slot type, anything else money (score).
     */
    static void collectItem(short type, short value, boolean quest) {
        if (quest) {
            heldItem = type;
        }
        if (type == 12) {
            // Health is capped at 100.
            player.stats[0] = (short) Math.min(100, player.stats[0] + value);
        } else if (type == 13) {
            shield += value;
        } else if (type == 10) {
            if (specialCount > 0) {
                specialCount--;
            }
        } else if (type >= 1 && type < weaponAmmo.length && type < 10) {
            // Types 2 and 3 keep their ammo in base slot 1 and type 5 in slot 4; other types use
            // their own slot.
            int base = type == 2 || type == 3 ? 1 : type == 5 ? 4 : type;
            // Counts magazines: the spare ones in the high half, plus the loaded one when the slot
            // holds anything. Example: weaponAmmo[1] = 2 << 16 | 5 gives 3, and a value of 0 still
            // adds one, so 4 are set.
            int spare = weaponAmmo[base] > 0 ? (weaponAmmo[base] >> 16) + 1 : 0;
            Actor.setWeaponClips(type, spare + Math.max(1, value));
        } else {
            addScore(value * 10);
        }
    }

    /** Turns the player: 0 right, 1 left, 2 down, 3 up. */
    static void setPlayerFacing(int dir) {
        // Applies only while the player's state[0] is 1.
        if (player == null || player.state[0] != 1) {
            return;
        }
        // Facing codes: 0 right, 2 left, 3 down, 1 up.
        int facing = dir == 0 ? 0 : dir == 1 ? 2 : dir == 2 ? 3 : 1;
        player.state[1] = (byte) facing;
    }

    static void endGame(int cause) {
        playerDead = true;
        endPhase = 1;
        endTimer = 0;
    }

    static void onPlayerDown() {
        pendingReset = true;
    }

    static void gainReward(int n) {
        addScore(n * 100);
    }

    /** After a kill: 2 = a police officer, 0 = anyone else. */
    static void scoreKill(int kind) {
        // An officer is worth 50, anyone else 100.
        addScore(kind == 2 ? 50 : 100);
    }

    static void playSound(int id, int param, boolean force) {
        // A sound is taken only when forced or when none was taken yet.
        if (force || lastSound == -1) {
            lastSound = id;
        }
    }

    static void playSound(int id) {
        playSound(id, 1, false);
    }

    /** Shakes the view for ms milliseconds. */
    static void vibrate(int ms) {
        // The longer shake wins; shakes do not add up.
        if (ms > shakeTime) {
            shakeTime = ms;
        }
    }

    // =====================================================================================
    // Spawning
    // =====================================================================================

    /**
     * An actor of level template type at world pixel (x, y) from the pool; mode 2 = ambient (from
     * a spawn list, counted in unitCount/activeCount); param = route/script index (vehicles), id
     * (pedestrians; their script is the template's EXTRA), zone index (ramps) or item type (items).
     */
    static Actor spawnActor(int x, int y, int type, int mode, int param) {
        int[] t = templates[type];
        int cls = t[0];
        clearParams();
        spawnParams[0] = cls;
        spawnParams[2] = x;
        spawnParams[3] = y;
        spawnParams[4] = t[1];
        spawnParams[5] = t[2];
        spawnParams[6] = t[3];
        spawnParams[7] = t[4];
        spawnParams[8] = t[5];
        spawnParams[11] = t[10];
        Actor a = Actor.obtain(spawnParams);
        clearParams();
        switch (cls) {
            case 2:
            case 3:
            case 4: {
                // A pedestrian's script comes from its template (EXTRA), a vehicle's route from param.
                int script = cls == 4 ? t[11] : param;
                if (cls == 4) {
                    // A pedestrian carries cash (drop type 0; setup may make it 11) until it dies;
                    // a pooled actor would keep the -1 its last drop left (configure keeps state[8]).
                    a.state[8] = 0;
                }
                a.setup((byte) cls, x, y, t[6], t[5], t[7], t[8], t[9], script);
                if (cls == 4 && param >= 0) {
                    a.scriptId = param;
                }
                if (cls == 3) {
                    drivenCount++;
                    // state[2] below 0 after setup means no route, so the car is put on the
                    // nearest road element.
                    if (a.state[2] < 0) {
                        placeOnRoad(a);
                    }
                }
                if (mode == 2) {
                    if (cls == 4) {
                        // An ambient pedestrian acts at once and walks from its nearest waypoint.
                        a.aiActive = true;
                        a.setAction((byte) 0, null);
                        activeCount++;
                    } else {
                        unitCount++;
                    }
                }
                break;
            }
            case 5:
                // pathTarget is zone set * 8 + index, so set 2, index 3 gives 19.
                if (t[11] >= 0) {
                    a.landingZoneSet = t[11];
                    a.landingZoneIndex = param;
                    a.pathTarget = t[11] * 8 + param;
                } else {
                    a.landingZoneIndex = -1;
                }
                break;
            case 7:
                a.typeId = (short) param;
                a.stats[9] = (short) t[11];
                break;
            default:
                break;
        }
        return a;
    }

    /**
     * Puts an ambient car on the nearest road element of its cell and heads it there, as setup does
     * with a route's first pair: state[15] is the way to the element, and the target is the
     * element's side facing the car (followSegments then picks exits from there).
     */
    private static void placeOnRoad(Actor a) {
        int cell = TileMap.cellIndexOf(a.posX, a.posY);
        if (cell < 0 || segmentData[cell].length == 0) {
            return;
        }
        int[] row = segmentData[cell];
        int x = MathUtil.fromFixed(a.posX);
        int y = MathUtil.fromFixed(a.posY);
        int best = 0;
        int bestDist = Integer.MAX_VALUE;
        // Picks the nearest element by x + y distance; the first one wins a tie.
        for (int e = 0; e * 7 < row.length; e++) {
            int d = MathUtil.abs(row[e * 7] - x) + MathUtil.abs(row[e * 7 + 1] - y);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        int dx = row[best * 7] - x;
        int dy = row[best * 7 + 1] - y;
        if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
            // state[15] is one of the 16 stepTable directions, chosen by the larger of dx and dy:
            // 0 for dx > 0, 8 for dx < 0, 12 for dy > 0, 4 for dy < 0.
            a.state[15] = (byte) (dx > 0 ? 0 : 8);
        } else {
            a.state[15] = (byte) (dy > 0 ? 12 : 4);
        }
        // The target side faces the car, opposite to the way it travels: ways 0, 4, 8 and 12 give
        // sides 2, 3, 0 and 1.
        int side = (a.state[15] >> 2) ^ 2;
        // Extents: word 2 holds sides 0 (high half) and 1, word 3 sides 2 and 3.
        int half = MathUtil.abs((short) (row[best * 7 + 2 + (side >> 1)] >> ((side & 1) == 0 ? 16 : 0))) >> 1;
        // Half the absolute extent of that side, at least 1. Example: an extent of -10 gives 5.
        a.setLaneTarget(cell, best, side, half == 0 ? 1 : half);
    }

    /** A pedestrian (a police officer if cop) at fixed-point (x, y), e.g. leaving a car; id = script id. */
    static Actor spawnActor(int fx, int fy, boolean cop, boolean newUnit, int id) {
        // A new unit spawns with mode 0 and is not counted; otherwise mode 2 counts it as ambient.
        // param -1 leaves scriptId to the next line.
        Actor a = spawnActor(MathUtil.fromFixed(fx), MathUtil.fromFixed(fy), cop ? copTemplate : civilianTemplate,
                newUnit ? 0 : 2, -1);
        a.scriptId = id;
        return a;
    }

    static Actor spawnActor(int fx, int fy, boolean cop, int id) {
        return spawnActor(fx, fy, cop, true, id);
    }

    static void removeActor(Actor a) {
        a.returnToPool();
    }

    /** A placed object was collected: it must not come back. */
    static void markCollected(Actor a) {
        if (a.placedRecordIndex < 0) {
            return;
        }
        int cell = TileMap.cellIndexOf(a.posX, a.posY);
        // The cell comes from the current position; the check keeps the write inside that cell's
        // records.
        if (cell >= 0 && a.placedRecordIndex * 8 + 7 < placedObjects[cell].length) {
            placedObjects[cell][a.placedRecordIndex * 8 + 7] = 0;
        }
    }

    /** Counts a unit set up with action 40 or 41 among the allies (flags & 3 of 0 or 3) or enemies. */
    static void countUnit(Actor a) {
        int side = a.flags & 3;
        if (side == 0 || side == 3) {
            alliesLeft++;
        } else {
            enemiesLeft++;
        }
    }

    // =====================================================================================
    // Weapons, combat, effects
    // =====================================================================================

    /** Weapon table: slot type 0..10, column 0..8. */
    static int weaponStat(int type, int column) {
        return weapons[type * 9 + column];
    }

    /**
     * A weapon of slot type t was fired. Nothing to refresh: there is no ammo display, and the
     * reload (the reloading flag) is Actor's: updateWeaponFire starts it, updatePowerFade refills the magazine.
     */
    static void refreshAction(int type) {
    }

    /** A slot ran dry in a slot-item challenge: the challenge fails. */
    static void slotRanDry() {
        objectiveLost();
    }

    /** Heavy weapon hit at fixed-point (x, y): shots hits of power on actors within 24 px. */
    static void shoot(int fx, int fy, int power, int shots, Actor shooter) {
        // The test is a square of 24 px each way, not a circle.
        int r = MathUtil.toFixed(24);
        for (int s = 0; s < shots; s++) {
            for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
                if (a == shooter || a.stats[0] <= 0 || a.state[0] < 1 || a.state[0] > 4) {
                    continue;
                }
                if (MathUtil.abs(a.posX - fx) < r && MathUtil.abs(a.posY - fy) < r) {
                    // Hit code 6, with the power (low 8 bits) in the second byte.
                    a.actOn((power & 0xFF) << 8 | 6, shooter);
                }
            }
        }
        spawnEffect(fx, fy, 8);
    }

    /** A tracer from the shooter along the fixed-point delta. */
    static void shootAt(int dx, int dy, Actor shooter) {
        int i = tracerNext;
        // Eight tracers are kept in a ring, so a ninth overwrites the oldest.
        tracerNext = (tracerNext + 1) % MAX_TRACERS;
        tracerX[i] = shooter.posX;
        tracerY[i] = shooter.posY;
        tracerDX[i] = dx;
        tracerDY[i] = dy;
        tracerLife[i] = TRACER_MS;
    }

    /** A shot lands at fixed-point (x, y): 8 heavy (explosion), 320 a wall/ledge, else dust. */
    static void showImpact(int fx, int fy, int kind) {
        if (kind == 8) {
            spawnEffect(fx, fy, 8);
            vibrate(200);
        } else if (kind == 320) {
            spawnEffect(fx, fy, 1024);
        } else {
            spawnEffect(fx, fy, 4);
        }
    }

    /** The player may strike back by himself. */
    static boolean canRetaliate(Actor a) {
        return a != null && a.stats[0] > 0 && !frozen && !inputLocked && !dialogOpen && pendingAction == -1;
    }

    static void releaseControl(Actor a) {
        a.setState(0);
        cursorReset = 1;
    }

    /**
     * Explosion at fixed-point (x, y): actors within radius px take strength*(1 - d/radius)/100
     * damage (at most 255) and the view shakes.
     */
    static void damageArea(int fx, int fy, int radius, int strength, Actor source) {
        for (Actor a = Actor.firstActor; a != null; a = a.nextActor) {
            if (a == source || a.stats[0] <= 0 || a.state[0] < 1 || a.state[0] > 4) {
                continue;
            }
            // Distance in pixels, taken from pixel offsets.
            int d = Actor.approxMagnitude(MathUtil.fromFixed(a.posX - fx), MathUtil.fromFixed(a.posY - fy));
            if (d < radius) {
                // Example: strength 1000, radius 40, d 10 gives 1000 * 30 / 40 / 100 = 7. A result
                // of 0 deals nothing.
                int dmg = Math.min(255, strength * (radius - d) / radius / 100);
                if (dmg > 0) {
                    a.actOn(dmg << 8 | 6, source);
                }
            }
        }
        vibrate(300);
    }

    /** Crash reaction at contact pixel (cx, cy): the actor is pushed 2 px away, the view shakes for the player. */
    static void applyKnockback(Actor a, int cx, int cy) {
        int dx = MathUtil.fromFixed(a.posX) - cx;
        int dy = MathUtil.fromFixed(a.posY) - cy;
        // Moves 2 px away on each axis where the offset is not 0.
        a.posX += MathUtil.toFixed(dx > 0 ? 2 : dx < 0 ? -2 : 0);
        a.posY += MathUtil.toFixed(dy > 0 ? 2 : dy < 0 ? -2 : 0);
        if (a == player) {
            vibrate(150);
        }
    }

    /**
     * Particles at fixed-point (x, y) by bits of kind: 4 dust, 8 explosion, 64 smoke, 512 wreck
     * sparks, 1024 / 2048 debris pieces.
     */
    static void spawnEffect(int fx, int fy, int kind) {
        if ((kind & 4) != 0) {
            burst(fx, fy, 4, 0xB0A080, 2, 30, 300);
        }
        if ((kind & 8) != 0) {
            burst(fx, fy, 12, 0xFF8000, 3, 90, 500);
            burst(fx, fy, 6, 0xFFFF00, 2, 50, 300);
        }
        if ((kind & 64) != 0) {
            burst(fx, fy, 4, 0x404040, 4, 15, 900);
        }
        if ((kind & 512) != 0) {
            burst(fx, fy, 6, 0xFFD040, 1, 70, 250);
        }
        if ((kind & 1024) != 0) {
            burst(fx, fy, 5, 0x806040, 2, 60, 500);
        }
        if ((kind & 2048) != 0) {
            burst(fx, fy, 5, 0x505050, 3, 40, 700);
        }
    }

    /** An animated effect at fixed-point (x, y): type 2 hit spark, 16 strike spark; dir 0..3 or -1. */
    static void spawnEffect(int fx, int fy, int type, int p1, int p2, int dir) {
        int colour = type == 16 ? 0xFFFFFF : 0xFFFF40;
        int n = type == 16 ? 6 : 4;
        for (int i = 0; i < n; i++) {
            int vx = MathUtil.randomRange(-60, 61);
            int vy = MathUtil.randomRange(-60, 61);
            if (dir >= 0 && dir <= 3) {
                // dir * 8 picks pair 4 * dir of stepTable, every fourth direction. An entry of 256
                // adds the full 60 px/s.
                vx += Actor.stepTable[dir * 8] * 60 / 256;
                vy += Actor.stepTable[dir * 8 + 1] * 60 / 256;
            }
            // Velocity is in fixed-point pixels per second; life is 200 ms.
            addParticle(fx, fy, MathUtil.toFixed(vx), MathUtil.toFixed(vy), 200, colour, 2);
        }
    }

    /** A particle showing step of animation anim of sheet f at fixed-point (x, y) for a second. */
    static void spawnParticle(Frame f, int anim, int step, int fx, int fy, int flags) {
        int i = sheetPartNext;
        sheetPartNext = (sheetPartNext + 1) % MAX_SHEET_PARTS;
        sheetPartFrame[i] = f;
        sheetPartAnim[i] = anim;
        sheetPartStep[i] = step;
        sheetPartX[i] = fx;
        sheetPartY[i] = fy;
        sheetPartLife[i] = 1000;
    }

    private static void burst(int fx, int fy, int n, int colour, int size, int speed, int life) {
        for (int i = 0; i < n; i++) {
            int a = MathUtil.randomRange(0, 256);
            int v = MathUtil.randomRange(speed / 3, speed + 1);
            addParticle(fx, fy, MathUtil.cos(a) * v, MathUtil.sin(a) * v, life, colour, size);
        }
    }

    private static void addParticle(int fx, int fy, int vx, int vy, int life, int colour, int size) {
        int i = partNext;
        partNext = (partNext + 1) % MAX_PARTICLES;
        partX[i] = fx;
        partY[i] = fy;
        partVX[i] = vx;
        partVY[i] = vy;
        partLife[i] = life;
        partColour[i] = colour;
        partSize[i] = size;
    }

    // =====================================================================================
    // Drawing
    // =====================================================================================

    /**
     * Paints the visible part of the map (one colour per tile code, darker for higher tiles), the
     * skid marks, Game's particles and tracers, the tracked item arrow, the pointer and the
     * message/bonus lines. Advances Game's effects by the frame time.
     */
    static void drawMap(Graphics g) {
        // overlayBuffer follows the Graphics of the latest map draw.
        overlayBuffer = g;
        int sx = TileMap.getScrollX(0);
        int sy = TileMap.getScrollY(0);
        if (screenOffsetOn) {
            sx += screenOffsetX;
            sy += screenOffsetY;
        }
        g.setColor(0);
        g.fillRect(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        int cols = TileMap.getColumns();
        int rows = TileMap.getRows();
        int c0 = Math.max(0, sx / 16);
        int r0 = Math.max(0, sy / 16);
        int c1 = Math.min(cols - 1, (sx + viewX + viewWidth) / 16);
        int r1 = Math.min(rows - 1, (sy + viewY + viewHeight) / 16);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                g.setColor(tileColour(r * cols + c));
                g.fillRect(c * 16 - sx, r * 16 - sy, 16, 16);
            }
        }
        // Effects advance by the frame time inside drawing, so drawing the map twice in one frame
        // moves them twice.
        int ms = MathUtil.frameTime;
        for (int k = 0; k < skidCount; k++) {
            g.setColor(skidColour[k]);
            int x1 = skidX1[k] - sx;
            int y1 = skidY1[k] - sy;
            int x2 = skidX2[k] - sx;
            int y2 = skidY2[k] - sy;
            // A wide mark is drawn as parallel lines shifted in x: width 3 gives offsets -1, 0 and
            // 1.
            for (int w = 0; w < skidWidth[k]; w++) {
                int o = w - skidWidth[k] / 2;
                g.drawLine(x1 + o, y1, x2 + o, y2);
            }
        }
        for (int i = 0; i < MAX_SHEET_PARTS; i++) {
            if (sheetPartLife[i] > 0) {
                if (sheetPartFrame[i] != null) {
                    sheetPartFrame[i].drawAnimated(g, sheetPartAnim[i], sheetPartStep[i],
                            MathUtil.fromFixed(sheetPartX[i]) - sx,
                            MathUtil.fromFixed(sheetPartY[i]) - sy, 0, 0, 0);
                }
                // Life falls after drawing, so a part is still drawn in the frame its life runs
                // out.
                sheetPartLife[i] -= ms;
            }
        }
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (partLife[i] > 0) {
                // Fixed-point velocity per second times frame ms / 1000: at 50 ms a particle moves
                // a twentieth of its velocity.
                partX[i] += partVX[i] * ms / 1000;
                partY[i] += partVY[i] * ms / 1000;
                g.setColor(partColour[i]);
                g.fillRect(MathUtil.fromFixed(partX[i]) - sx, MathUtil.fromFixed(partY[i]) - sy, partSize[i], partSize[i]);
                partLife[i] -= ms;
            }
        }
        g.setColor(0xFFFFA0);
        for (int i = 0; i < MAX_TRACERS; i++) {
            if (tracerLife[i] > 0) {
                int t = TRACER_MS - tracerLife[i];
                // The delta is divided by TRACER_MS first, then multiplied by the elapsed ms, so
                // at 60 ms the tracer is halfway. The streak is an eighth of the delta long.
                int x = tracerX[i] + tracerDX[i] / TRACER_MS * t;
                int y = tracerY[i] + tracerDY[i] / TRACER_MS * t;
                int x2 = x + tracerDX[i] / 8;
                int y2 = y + tracerDY[i] / 8;
                g.drawLine(MathUtil.fromFixed(x) - sx, MathUtil.fromFixed(y) - sy, MathUtil.fromFixed(x2) - sx,
                        MathUtil.fromFixed(y2) - sy);
                tracerLife[i] -= ms;
            }
        }
        if (trackedItem != null) {
            // A tracked item that is no longer live is dropped here.
            if (trackedItem.stats[0] == -1) {
                trackedItem = null;
            } else {
                int x = MathUtil.fromFixed(trackedItem.posX) - sx;
                // Bobs by 0..3 px with the frame counter.
                int y = MathUtil.fromFixed(trackedItem.posY) - sy - 20 + (MathUtil.frameCounter & 3);
                g.setColor(0xFFFF00);
                g.fillTriangle(x - 5, y - 6, x + 5, y - 6, x, y);
            }
        }
        if (pointerOn) {
            g.setColor(0xFFFFFF);
            g.drawLine(pointerX - 4, pointerY, pointerX + 4, pointerY);
            g.drawLine(pointerX, pointerY - 4, pointerX, pointerY + 4);
        }
        if (menuOpen && selectWidth > 0) {
            g.setColor(0x00FF00);
            g.drawRect(viewX + selectX, viewY + selectY, selectWidth - 1, selectHeight - 1);
        }
        g.setFont(MathUtil.font);
        // Reference comparison: the message is cleared by assigning the literal "", which this
        // test recognises.
        if (message != "") {
            g.setColor(0xFFFFFF);
            // Fixed positions: x 120 centres the text on a 240-px wide screen.
            g.drawString(message, 120, 316, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (bonusTimer > 0) {
            g.setColor(0xFFFF00);
            g.drawString("+" + bonusPoints, 120, 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Fill colour of a tile: its legend colour, darkened by its height level. */
    private static int tileColour(int index) {
        int code = tileCodes[index];
        int c = legendColour[code];
        int h = legendFlags[code] & ~0xE0;
        // Height 0, and 14 and up, keep the legend colour; other heights darken it by h/16.
        // Example: h 4 turns a red of 255 into 191.
        if (h >= 14 || h == 0) {
            return c;
        }
        int r = (c >> 16 & 0xFF) * (16 - h) / 16;
        int gr = (c >> 8 & 0xFF) * (16 - h) / 16;
        int b = (c & 0xFF) * (16 - h) / 16;
        return r << 16 | gr << 8 | b;
    }

    /**
     * Queues the tiles (from queryArea) that may cover an actor at layer whose sort key (bottom
     * tile row) is key; flushActor paints the ones higher than the actor over it.
     */
    static void queueDraw(Actor a, Graphics g, int[] area, int layer, int key) {
        // When the queue is full, further areas are not queued and are not painted over their
        // actors.
        if (queuedCount >= MAX_QUEUED) {
            return;
        }
        int q = queuedCount * 6;
        queuedArea[q + 0] = area[0];
        queuedArea[q + 1] = area[1];
        queuedArea[q + 2] = area[2];
        queuedArea[q + 3] = area[3];
        queuedArea[q + 4] = layer;
        queuedArea[q + 5] = key;
        queuedGraphics[queuedCount] = g;
        queuedCount++;
    }

    /** Ends a batch of same-layer actors: paints the queued covering tiles over them. */
    static void flushActor(Actor last) {
        int sx = TileMap.getScrollX(0);
        int sy = TileMap.getScrollY(0);
        int cols = TileMap.getColumns();
        for (int q = 0; q < queuedCount; q++) {
            Graphics g = queuedGraphics[q];
            int p = q * 6;
            int layer = queuedArea[p + 4];
            int key = queuedArea[p + 5];
            for (int r = queuedArea[p + 1]; r < queuedArea[p + 1] + queuedArea[p + 3]; r++) {
                // Only rows at or below the actor's bottom row can cover it.
                if (r < key) {
                    continue;
                }
                for (int c = queuedArea[p + 0]; c < queuedArea[p + 0] + queuedArea[p + 2]; c++) {
                    int index = r * cols + c;
                    // Tiles more than one level above the actor's layer cover it, the same step
                    // isBlocked treats as a wall for walkers.
                    if ((tileFlags(0, index) & ~0xE0) > layer + 1) {
                        g.setColor(tileColour(index));
                        g.fillRect(c * 16 - sx, r * 16 - sy, 16, 16);
                    }
                }
            }
            // The Graphics reference is not kept past the flush.
            queuedGraphics[q] = null;
        }
        queuedCount = 0;
    }

    /** Shadow under a state-5 object before its frame; a marker above a marked one after it. */
    static void drawOverlayFor(Graphics g, Actor a, int x, int y, boolean before) {
        if (before) {
            g.setColor(0x202020);
            // A shadow ellipse 20 by 6, centred on (x, y).
            g.fillArc(x - 10, y - 3, 20, 6, 0, 360);
        } else if ((a.flags & 0x4000) != 0) {
            g.setColor(0xFFFF00);
            g.fillTriangle(x - 4, y - 30, x + 4, y - 30, x, y - 24);
        }
    }

    /** A ring of fixed-point radius at screen (x, y): style 239 filled, 240 thick, 241 thin. */
    static void drawCircle(int radius, int x, int y, int colour, int style) {
        Graphics g = MathUtil.graphics;
        int r = MathUtil.fromFixed(radius);
        g.setColor(colour);
        if (style == 239) {
            g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
        } else {
            g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
            if (style == 240) {
                // A second ring one pixel inside makes the thick style.
                g.drawArc(x - r + 1, y - r + 1, 2 * r - 2, 2 * r - 2, 0, 360);
            }
        }
    }

    /** A skid mark from fixed-point world (x1, y1) to (x2, y2); kept and drawn with the map. */
    static void drawSegment(int x1, int y1, int x2, int y2, int width, int colour) {
        int i = skidNext;
        skidNext = (skidNext + 1) % MAX_SKIDS;
        // The count grows to MAX_SKIDS; after that each new mark overwrites the oldest.
        if (skidCount < MAX_SKIDS) {
            skidCount++;
        }
        skidX1[i] = MathUtil.fromFixed(x1);
        skidY1[i] = MathUtil.fromFixed(y1);
        skidX2[i] = MathUtil.fromFixed(x2);
        skidY2[i] = MathUtil.fromFixed(y2);
        skidWidth[i] = width;
        skidColour[i] = colour;
    }

    static void bindBuffer(int[] buffer, int w, int h) {
        pixels = buffer;
        pixelsWidth = w;
        pixelsHeight = h;
    }

    static void clearBuffer() {
        for (int i = 0; i < pixelsWidth * pixelsHeight; i++) {
            pixels[i] = 0;
        }
    }

    /** Fills a triangle with ARGB colour into the bound buffer (scanlines, clipped). */
    static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int colour) {
        // Rows outside the buffer are not visited.
        int top = Math.max(0, Math.min(y0, Math.min(y1, y2)));
        int bottom = Math.min(pixelsHeight - 1, Math.max(y0, Math.max(y1, y2)));
        for (int y = top; y <= bottom; y++) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            // The three edges as (a, b) point pairs: 0-1, 1-2 and 2-0.
            int[] xs = {x0, y0, x1, y1, x1, y1, x2, y2, x2, y2, x0, y0};
            for (int e = 0; e < 12; e += 4) {
                int ax = xs[e];
                int ay = xs[e + 1];
                int bx = xs[e + 2];
                int by = xs[e + 3];
                // A horizontal edge counts only on its own row, which also avoids dividing by 0.
                if (ay == by) {
                    if (y == ay) {
                        left = Math.min(left, Math.min(ax, bx));
                        right = Math.max(right, Math.max(ax, bx));
                    }
                } else if ((y >= ay && y <= by) || (y >= by && y <= ay)) {
                    // x where the edge crosses row y, truncated toward 0.
                    int x = ax + (bx - ax) * (y - ay) / (by - ay);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            // A row that no edge crosses keeps left > right and fills nothing.
            left = Math.max(0, left);
            right = Math.min(pixelsWidth - 1, right);
            for (int x = left; x <= right; x++) {
                pixels[y * pixelsWidth + x] = colour;
            }
        }
    }

    /** Draws the bound buffer from offset at screen (x, y), w by h, with or without alpha. */
    static void blitBuffer(int offset, int x, int y, int w, int h, boolean alpha) {
        // Only the part inside the clip and the screen is drawn: the emulator's drawRGB does not clip.
        Graphics g = MathUtil.graphics;
        int left = Math.max(Math.max(x, g.getClipX()), 0);
        int top = Math.max(Math.max(y, g.getClipY()), 0);
        int right = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), MathUtil.screenWidth());
        int bottom = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), MathUtil.screenHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        // Moves the start past the rows and columns cut off: cutting 3 rows and 2 columns adds 3 *
        // pixelsWidth + 2.
        offset += (top - y) * pixelsWidth + (left - x);
        g.drawRGB(pixels, offset, pixelsWidth, left, top, right - left, bottom - top, alpha);
    }

    /** Before a vehicle/pedestrian is drawn while the selection box is open: clip to the box. */
    static void clipToSelection() {
        if (menuOpen && selectWidth > 0) {
            MathUtil.graphics.setClip(viewX + selectX, viewY + selectY, selectWidth, selectHeight);
        }
    }

    /** After it was drawn: full clip again; an actor inside the box becomes the hover target. */
    static void endSelectionClip(Actor a) {
        // Restores the full screen, not the clip in place before clipToSelection.
        MathUtil.graphics.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        if (!menuOpen) {
            return;
        }
        int x = MathUtil.fromFixed(a.posX) - TileMap.getScrollX(0) - viewX;
        int y = MathUtil.fromFixed(a.posY) - TileMap.getScrollY(0) - viewY;
        // The last drawn actor inside the box becomes the hover target.
        if (x >= selectX && x < selectX + selectWidth && y >= selectY && y < selectY + selectHeight) {
            hoverTarget = a;
        }
    }
}
