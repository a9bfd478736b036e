/*
 * Simulates one delivery: the ball's flight and bounces, the batter's stroke timing, the fielders'
 * chase and throw, and the batsmen running between the creases. One class serves several actors in
 * CricketCanvas.sceneActors, and draw chooses the work from each instance's state: 0 moves and
 * draws the ball, 1 drives fielders, 4 runs batting and 5 runs the running overlay. Nearly all
 * game state is static, so every actor reads and writes the same flags, ball position and active
 * fielder. computeTrajectory turns each flight into 14-bit fixed-point steps, advanceShot applies
 * them, and startShot with stepBall chains one flight into the next bounce. Batting runs as a
 * state machine on nextState, set through setState, and predictLanding chooses the track-table
 * zone that decideFieldingOutcome and findMatchingShot read.
 */
import java.util.Random;

public final class Collision {

    /**
     * Batting side for which the ball marker is drawn above the batter.
     */
    public static int shotState = 0;
    /**
     * If true, the ball is drawn with the camera offset applied.
     */
    public static boolean useCamera = false;
    /**
     * Set once the first draw has run.
     */
    public static boolean initialized = false;
    /**
     * X-coordinates of the boundary dots in one quarter of the ground.
     */
    public final static int[] xPositions = {189, 191, 199, 213, 232, 254, 282, 311, 343, 376};
    /**
     * Y-coordinates of the boundary dots in one quarter of the ground.
     */
    public final static int[] yPositions = {373, 341, 310, 281, 253, 231, 212, 199, 191, 188};
    /**
     * Sine of 0..90 degrees in 16.16 fixed point.
     */
    private final static int[] sineTable = {
        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986,
        9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
        18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606,
        26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753,
        34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243,
        42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929,
        48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683,
        54331, 54963, 55577, 56175, 56755, 57319, 57864, 58393,
        58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965,
        62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
        64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446,
        65496, 65526, 65536};
    /**
     * Rectangle (x, y, width, height) in which the ball can be hit.
     */
    public static int[] battingZone = {0, 0, 0, 0};
    /**
     * Horizontal offsets of the bat for right and left handed batters.
     */
    public static int[] zoneX = {0, 0};
    /**
     * Vertical offsets that pair with zoneX, indexed by batting hand. updateBatting adds them to
     * ballX and 24 to get the reference point for a ball that strikes the batter.
     */
    public static int[] zoneY = {0, 0};
    /**
     * If true, the ball may keep bouncing.
     */
    public static boolean canMove = true;
    /**
     * Base chances used when deciding the outcome of a delivery.
     */
    public static final int[] shotScores = {-10, 95, 50, 50, 98, -20, 10, -30, 15};
    /**
     * Shot types that get special treatment.
     */
    public static final int[] specialStates = {4, 8};
    /**
     * Column of a track-table row that decideFieldingOutcome's phase 0 adds to its bowled chance.
     */
    public static int batStage = 0;
    /**
     * Index of the entry count in a track table row.
     */
    public static int startIndex = 1;
    /**
     * Number of rows in the track table.
     */
    public static int trackLength = 30;
    /**
     * Shot combinations per fielding zone.
     */
    public static int[][] trackTable = new int[trackLength][];
    /**
     * These four tables are indexed by shot type and read only by executeShot. ballMinSpeed minus
     * ballBonus is split into power bands for aimDistance. ballMaxSpeed minus ballStep, plus a
     * random 20..60, is split into distance bands, and ballStep is also added to every distance as
     * a floor.
     */
    public final static int[] ballMinSpeed = {55, 70, 90, 90, 5, 95, 95, 95, 5, 85};
    public final static int[] ballBonus = {0, 0, 5, 0, 0, 0, 0, 0, 0, 0};
    public final static int[] ballMaxSpeed = {80, 90, 90, 95, 15, 95, 90, 95, 35, 90};
    public final static int[] ballStep = {10, 15, 20, 15, 10, 20, 10, 20, 10, 30};
    /**
     * Angle ranges [min, max] per shot type and batting hand.
     */
    public static final int[][][] sectorTable = {{{0, 0}, {0, 0}}, {{195, 250}, {290, 345}}, {{295, 345}, {210, 250}},
        {{150, 195}, {345, 390}}, {{60, 100}, {60, 100}}, {{110, 150}, {30, 70}}, {{70, 110}, {70, 110}},
        {{30, 70}, {110, 150}}, {{60, 100}, {60, 100}}, {{330, 390}, {150, 210}}};
    /**
     * Possible stroke frames per shot type.
     */
    public static final int[][] shotOptions = {{0, 0, 0, 0, 0}, {1, 2, 3, 4, 5}, {1, 2, 2, 3, 4}, {2, 3, 4, 5, 6}, {2, 3, 4, 5, 6},
        {1, 2, 3, 3, 4}, {2, 3, 4, 4, 5}, {2, 3, 3, 4, 5}, {0, 1, 2, 3, 4}, {3, 4, 5, 5, 6}};
    /**
     * Subtracted, together with frameTable, from zoneTimes[2] to decide how many ticks after
     * release a stroke may begin or a late strike may land.
     */
    public static final int[] zoneIndex = {0, 3, 2, 1, 0, 2, 1, 2, 4, 4};
    /**
     * Animation frame at which each shot type makes contact.
     */
    public static int[] frameTable = {0, 3, 1, 2, 3, 1, 2, 2, 2, 3};
    /**
     * Upper bound used for random rolls.
     */
    public static int maxRandom = 100;
    /**
     * Seeded from the clock, so rolls differ between runs. randomBelow and randomBetween mask its
     * output to 14 bits before taking a modulo.
     */
    public static Random rng = new Random(System.currentTimeMillis());
    /**
     * aimAngle, aimDistance, shotForce and shotHeight receive executeShot's rolls. shotHeight is 26 -
     * (selectedFielder / 6) * 5 with integer division, so zone 12 gives 26 - 10 = 16, and zone -1
     * gives 26.
     */
    public static int aimAngle = 0;
    public static int aimDistance = 0;
    public static int shotForce = 0;
    public static int shotHeight = 0;
    /**
     * Pending batting sub-state, read only by updateBatting. 0 shows the stance, 1 starts a user
     * stroke, 2 animates it, 3 holds the last frame, 4 plays the computer's stroke, 5 rolls the
     * outcome and 7 picks a shot type.
     */
    public static int nextState = 0;
    /**
     * Current shot type (0-9).
     */
    public static int shotType = 0;
    public static boolean isIdle = true;
    /**
     * hasBatted becomes true once the ball strikes the batter, which stops further collision
     * checks. ballInFlight is true while a stroke from executeShot is in play.
     */
    public static boolean hasBatted = false;
    public static boolean ballInFlight = false;
    /**
     * Stroke flag; CricketCanvas clears it when a batting delivery starts and nothing reads it.
     */
    public static boolean shotPlayed = false;
    public static int animFrame = 0;
    public static int shotSpeedBase = 0;
    public static int shotSpeedOffset = 0;
    public static boolean ballCaught = false;
    public static boolean isRunOut = false;
    public static boolean isWicketDown = false;
    /**
     * Recomputed at the end of every updateBatting. While true, drawScoreText suppresses the
     * MISSED and timing messages.
     */
    public static boolean isLocked = false;
    public static boolean isGameOver = false;
    public static boolean isMenuActive = false;
    public static boolean isDismissed = false;
    public static boolean isRunning = false;
    public static boolean isActive = false;
    /**
     * Initialised once, when the class loads and startIndex is 1, so it stays 2 even if startIndex
     * is later changed. It is the first shot-type column of a track-table row.
     */
    public final static int timeOffset = startIndex + 1;
    public static int bodyState = 0;
    /**
     * Stroke frame scheduled to be played next.
     */
    public static int queuedShot = 0;
    public static boolean isRunningAccel = false;
    public static boolean isMissed = false;
    public static boolean isBadShot = false;
    /**
     * 0 until batting state 4 has set up the computer stroke, then 1, so the setup and wait run
     * only once per delivery.
     */
    public static int shotPhase = 0;
    public static boolean isBowled = false;
    public static int ballCounter = 0;
    public static int zoneCounter = 0;
    public static int speedCounter = 0;
    /**
     * Step of decideFieldingOutcome (0, 1, 2, 3, 4 or 9). It is set to 0 before each decision and
     * carries over between loop passes.
     */
    public static int phase = 0;
    public static int attemptCount = 0;
    /**
     * frameCounter and waitTicks are added to the distance that executeShot rolls. resetScene
     * and resetCounters clear them.
     */
    private static int frameCounter = 0;
    private static int strikeCount = 0;
    private static int waitTicks = 0;
    /**
     * X-position of the batter on screen.
     */
    public static int ballX = 63;
    /**
     * resolveFielder adds ballDelay to the zone only while this is true and then clears it, so the
     * shift applies to the first lookup of each delivery.
     */
    public static boolean isFirstFrame = true;
    public static boolean isReady = true;
    public static boolean hasCaught = false;
    /**
     * Text shown on the HUD after an action.
     */
    public static String scoreText = "";
    /**
     * Timing flags: state 2 of updateBatting sets isEarly and isLate. State 3 turns isEarly into
     * tooLateFlag and isLate into tooEarlyFlag, each only while the other flag is clear, and
     * drawScoreText prints the result.
     */
    public static boolean isEarly = false;
    public static boolean isLate = false;
    public static boolean tooLateFlag = false;
    public static boolean tooEarlyFlag = false;
    /**
     * Left edge of the scrolling HUD text. It starts at the screen width, 128, and drawScoreText
     * moves it 20 pixels left per frame.
     */
    public static int textOffsetX = 128;
    public static int textFrames = 0;
    public static boolean isTextShown = false;
    public static int scoreRuns = 0;
    public static int scoreWickets = 0;
    public static boolean isScoreShown = false;
    public static boolean isMissedShown = false;
    public static boolean isFlashing = false;
    public static boolean isVisible = true;
    /**
     * Vibration option toggled in CricketCanvas's options menus; nothing vibrates.
     */
    public static boolean vibrationEnabled = false;
    public static int flashTimer = 0;
    /**
     * -1 means no hint set; drawFlashHints draws text only for mode 1 and resets this to -1 when
     * its time ends.
     */
    public static int flashMode = -1;
    private static boolean isTransition = false;
    public int rollDelay = 0;
    private static int ballDelay = 0;
    /**
     * Sub-state of updateRunning. 0 starts a run, 1 moves the runners, 2 waits at a crease and
     * decides the next run, and 3 and 4 set the target crease before returning to 1.
     */
    public static int gameMode = 2;
    public static int runCount = 0;
    public static boolean isRunAnimating = false;
    public static boolean batsmenRunning = false;
    /**
     * Run flag of the struck ball; CricketCanvas clears it at each stroke. Nothing reads it.
     */
    public static boolean runStarted = false;
    public static boolean isOut = false;
    /**
     * Run-out flag of the struck ball; CricketCanvas clears it at each stroke. Nothing reads it.
     */
    public static boolean runOut = false;
    public static int runsScored = 0;
    /**
     * Overthrow flag of the struck ball; CricketCanvas clears it at each stroke. Nothing reads it.
     */
    public static boolean overthrow = false;
    public int fieldX = 0;
    public int fieldY = 0;
    public int batX = 0;
    public int batY = 0;
    public int batFrame = 0;
    public int batFrameB = 0;
    /**
     * Equals the gap between the two crease y values, 437 - 363 = 74. updateRunning uses a quarter
     * of it (18) as the run threshold, and drawRunInfo divides it by 12 (6) to map the pitch onto
     * 12 cells.
     */
    public int pitchLength = 74;
    /**
     * Point where throwToKeeper places actor 14 and which running and fielding measure the ball
     * against. It is also the spawn point of fielder slot 14.
     */
    public static int pitchCenterX = 402;
    public static int pitchCenterY = 353;
    public int runThreshold = 0;
    public static boolean isBallReleased = false;
    public static int scoreMeter = 0;
    public static boolean isFielding = false;
    public static boolean canRun = true;
    public static boolean isRunCompleted = false;
    public static int runTimer = 0;
    /**
     * Shared blink counter: text drawn on even ticks only flashes at half the frame rate.
     */
    public static long frameTick = 0L;
    public static boolean showRunText = true;
    /**
     * Counts drawBall frames drawn without the camera, from release (startBatting sets it to 0).
     * Batting compares it with zoneTimes[2] to time strokes.
     */
    public static int elapsedTicks = 0;
    /**
     * Y values at which predictCrossings records the frame the ball reaches them; the third is
     * fixed at 80.
     */
    public static int[] checkpoints = {SpriteConstants.frameDimensions[0], SpriteConstants.frameDimensions[2], 80};
    /**
     * zoneTimes holds per-checkpoint timings read by batting. zoneOffsets is added to each
     * predicted frame, zoneFrames receives the results, and zoneXs holds the ball's x three pixels
     * before the first two checkpoints.
     */
    public static int[] zoneTimes = new int[3];
    public static int[] zoneOffsets = new int[3];
    public static int[] zoneFrames = new int[3];
    public static int[] zoneXs = new int[2];
    /**
     * Start of the current flight in world pixels. accumX and accumY hold the distance travelled
     * from it in 14-bit fixed point, so accum >> 14 gives whole pixels.
     */
    private int startX = 0;
    private int startY = 0;
    private int targetX2 = 0;
    private int targetY2 = 0;
    /**
     * baseHeight and targetHeight are the start and middle heights passed to computeTrajectory.
     * heightStep is the end height, which startShot sets to 0.
     */
    private int baseHeight = 0;
    private int targetHeight = 0;
    private int heightStep = 0;
    private int accumX = startX;
    private int accumY = startY;
    /**
     * Height in pixels, derived each step as (accumHeight >> 14) + baseHeight and clamped at 0.
     * accumHeight is the fixed-point height gained during the flight.
     */
    private int currentHeight = 0;
    private int accumHeight = 0;
    /**
     * Per-frame x and y steps in 14-bit fixed point, signed towards the target.
     */
    private int stepX = 0;
    private int stepY = 0;
    /**
     * accelX is the vertical speed, which drops by decelX each frame until the midpoint and then
     * grows by decelY on the way down.
     */
    private int accelX = 0;
    private int accelY = 0;
    public int totalFrames = 0;
    private int decelX = 0;
    private int decelY = 0;
    /**
     * Shared by all actors. stepBall scales these after each bounce, so they describe the next
     * flight, not only the current one.
     */
    public static int shotAngle = 0;
    private static int ballPower = 0;
    public static int shotPower = 0;
    private int frameIndex = 0;
    /**
     * Selects the mapping in setAimZone. Mode 3 also adds sideways drift and angle offsets per aim
     * zone.
     */
    public static int bowlerType = -1;
    public static int aimZone = -1;
    /**
     * Number of trajectory frames applied per advanceShot call. -1 after resetBall; updateRunning
     * divides by stepCount + 1.
     */
    public static int stepCount = -1;
    public static boolean isSideShot = false;
    public static boolean isTopShot = false;
    public static boolean isLofted = false;
    public static boolean isLanded = false;
    public static boolean isOutByField = false;
    public static boolean isRunOutFlag = false;
    /**
     * Boundary flag of the struck ball; CricketCanvas clears it at each stroke. Nothing reads it.
     */
    public static boolean boundaryHit = false;
    public static boolean isHitRecorded = false;
    /**
     * Bounces of the current ball: stepBall counts each one and resetBall clears them.
     */
    public static int ballBounces = 0;
    /**
     * True once CricketCanvas.advanceBall has counted this delivery; resetBall clears it.
     */
    public static boolean ballCounted = false;
    public static boolean isBowlingSetup = false;
    private static boolean isFirstStroke = true;
    public static boolean isSpin = false;
    public static int cursorX = 0;
    public static int cursorY = 2;
    public static int releaseOffsetX = 0;
    public static int releaseOffsetY = 0;
    /**
     * Bowling side chosen in CricketCanvas: 0 over the wicket, 1 around the wicket.
     */
    public static int aroundWicket = 0;
    /**
     * Bowler's hand as CricketCanvas stores it: 0 right, 2 left, so it adds to aroundWicket.
     */
    public static int bowlerHand = 0;
    /**
     * Current bowler's row in CricketCanvas's per-bowler tables.
     */
    public static int bowlerIndex = 0;
    /**
     * Scratch values for predictLanding and predictCrossings. They hold fixed-point offsets during
     * the simulation loop and pixels afterwards.
     */
    private static int aimX = 0;
    private static int aimY = 0;
    private static int aimZ = 0;
    /**
     * Holds a zone index 0..29 from predictLanding (column + row * 6), or -1 when the ball misses
     * the grid. It selects the track-table row and sets the height row used in shotHeight.
     */
    public static int selectedFielder = -1;
    /**
     * Set by predictLanding when the simulated delivery ends inside the batting rectangle. When
     * true, a ball striking the batter or passing him records a dismissal.
     */
    public static boolean isOnTrack = false;
    /**
     * True while a throw is in flight. computeTarget then treats targetX2/targetY2 as an absolute
     * point, and calcPower keeps 85% of the height instead of 45%.
     */
    public static boolean isCatch = false;
    private static boolean isPostHit = false;
    /**
     * Used for modifying fielder weights.
     */
    public static int difficultyIndex = 0;
    private static int lastDifficulty = 0;
    /**
     * Extra weight, per difficulty index, that computeFielderWeights moves onto entries 1 and 4.
     */
    private static int[] extraWeights = {0, 10, 15};
    /**
     * One row per pattern from classifyZone (0..5), ten weights each. The rows have different
     * totals.
     */
    private static int[][] fielderWeights = {
        {10, 3, 4, 13, 15, 5, 15, 10, 2, 20},
        {10, 10, 5, 20, 15, 5, 20, 10, 2, 3},
        {7, 5, 4, 20, 12, 8, 20, 16, 3, 5},
        {10, 30, 8, 10, 25, 5, 5, 5, 1, 1},
        {15, 20, 15, 15, 20, 3, 5, 5, 1, 1},
        {5, 35, 10, 10, 30, 0, 5, 5, 0, 0}
    };
    /**
     * computeFielderWeights keeps the working weights between calls and rebuilds them only when
     * the pattern, the difficulty or the over forces it. cumulativeWeights is the same array
     * object on every return.
     */
    private static int[] weights = new int[10];
    private static int[] cumulativeWeights = new int[10];
    /**
     * lastPattern, the swap flags and the remembered side and hand let computeFielderWeights
     * detect a change of batting side or hand and mirror the weights once.
     */
    private static int lastPattern = -1;
    private static boolean needsSwap = false;
    private static boolean hasSwapped = false;
    private static boolean forceSwap = false;
    private static int previousHand = 0;
    private static int currentHand = 0;
    private static int currentSide = 0;
    private static int previousSide = 0;
    /**
     * Forces the next computeFielderWeights call to rebuild the weights from the table.
     */
    private static boolean forceRebuild = false;
    public static int phase2 = 0;
    private static boolean isTargetSet = false;
    private static boolean isAimSet = false;
    private static boolean isNearTarget = false;
    private static boolean isFieldClose = false;
    private static boolean isFieldFar = false;
    private static boolean isFieldMid = false;
    private static boolean isFieldIdle = false;
    public static boolean isInteractive = false;
    public static boolean isRefreshing = false;
    /**
     * Fielder that was active before the last selectNearestFielder. It is told to stand (state 0)
     * when the chase hands over.
     */
    private static int lastFielder = -1;
    public static boolean isLowHealth = false;
    public static boolean isCamFocus = false;
    public static int endDelay = 2;
    /**
     * Set once the throw back has been launched. Until then selectNearestFielder skips actors 14
     * and 15, and drawFielders launches the throw only while it is false.
     */
    public static boolean hasBallCrossed = false;
    /**
     * Fielder animation state 0..6. 0 stands and faces the ball, 1 runs, 2 winds up, 3 throws, 4
     * plays the collect or catch animation, and 5 hands over to actor 14.
     */
    public int fielderState = -1;
    /**
     * Actor index 5..15 set by initFielder; the spawn row is fielderSpawnTable[fielderSlot - 5].
     */
    private int fielderSlot = 0;
    /**
     * Spawn data per fielder: x, y, unused, sprite frame, state.
     */
    public final static int[][] fielderSpawnTable = {
        {477, 71, 10, 1, 0},
        {736, 312, 10, 2, 0},
        {509, 220, 10, 3, 0},
        {526, 393, 10, 4, 0},
        {485, 479, 10, 4, 0},
        {592, 694, 10, 6, 0},
        {170, 208, 10, 6, 0},
        {58, 393, 10, 7, 0},
        {102, 571, 10, 8, 0},
        {402, 353, 10, 7, 0},
        {421, 435, 10, 8, 0}
    };
    /**
     * While locked, fielders run to and measure reach against targetLockX/targetLockY, actor 14's
     * position after throwToKeeper, instead of the ball's target.
     */
    public static boolean isTargetLocked = false;
    public static int targetLockX = 0;
    public static int targetLockY = 0;
    private static boolean isFielderVisible = false;
    /**
     * Frames since the throw animation started. resetFielder sets it to 0, and fielder state 4
     * records a different outcome when it is still 0.
     */
    private static int fieldCounter = 0;
    public static int fielderSpriteOffsetY = 0;
    /**
     * While true, drawFielders draws and grows the throw meter by 2 each frame.
     */
    public static boolean isPlayerHit = false;
    /**
     * Width of the throw meter drawn above the active fielder.
     */
    public static int meterValue = 0;
    /**
     * Index into CricketCanvas.sceneActors, or -1 when selectNearestFielder finds none. Actor 14
     * is the one throwToKeeper places at the return point near pitchCenter, and much of the
     * fielding logic treats it apart.
     */
    public static int activeFielder = 0;
    public static boolean isAnimReady = false;
    public static boolean isReadyToBowl = true;
    public static boolean isBatReady = false;
    /**
     * Actor role chosen by the constructor; it stays -1 for roles 6 and up, so draw does nothing
     * for such actors.
     */
    public int state = -1;
    public int posX = 0;
    public int posY = 0;
    public Sprite sprite;
    /**
     * Ground position of the ball (its shadow). The ball actor's posX/posY is the drawn position,
     * raised by currentHeight.
     */
    private static int ballPosX = 0;
    private static int ballPosY = 0;
    /**
     * End point of the ball's current flight, published by startShot and updateBallPosition; the
     * chasing fielder runs here.
     */
    public static int targetCenterX = 0;
    public static int targetCenterY = 0;
    /**
     * Direction 1..8 as returned by classifyDirection; computeFielderFrame turns it into a sprite
     * frame.
     */
    public int spriteFrame = 0;
    /**
     * Sideways pixel drift added to the ball's x during side-shot flights; stepBall and
     * startBatting clear it.
     */
    public int spinOffset = 0;
    public int spinCounter = 0;
    /**
     * When false, stepBall does nothing, which freezes the ball during catches and throws.
     */
    public static boolean isFlying = false;

    /**
     * Per-frame update; the work done depends on the actor's state.
     */
    public final void draw() {
        switch (state) {
            case 0:
                // Until the camera switches, the ball only moves without being drawn. stepBall
                // runs before isFlying is set, so a ball that was not flying starts moving on the
                // next frame. The early return also skips the initialized flag below.
                if (!CricketCanvas.cameraChanged) {
                    if (fieldCounter >= 0) {
                        stepBall();
                        isFlying = true;
                    }
                    if (fieldCounter > 0) {
                        CricketCanvas.cameraChanged = true;
                    }
                    return;
                }
                drawBall();
                // With spin the ball moves 6 trajectory frames per update, because stepBall passes
                // stepCount to advanceShot.
                if (isSpin) {
                    stepCount = 6;
                }
                stepBall();
                break;
            case 1:
                updateFielder();
                break;
            case 4:
                updateBatting();
                drawScoreText();
                break;
            case 5:
                updateRunning();
                break;
            default:
                break;
        }
        // Reached only after a full switch pass, never after state 0's early return.
        if (!initialized) {
            initialized = true;
        }
    }

    /**
     * Draws the boundary dots mirrored into all four quarters of the ground.
     */
    public final static void drawBoundaryDots() {
        // The four loops draw the stored quarter and its mirrors across x = 402, y = 402 and both
        // axes. For example, (189, 373) also appears at (615, 373), (189, 431) and (615, 431).
        CricketCanvas.backGraphics.setColor(0x95AD74);
        for (int i = 0; i < xPositions.length; i++) {
            plotDot(xPositions[i], yPositions[i]);
        }
        for (int i = 0; i < xPositions.length; i++) {
            plotDot(804 - xPositions[i], yPositions[i]);
        }
        for (int i = 0; i < xPositions.length; i++) {
            plotDot(xPositions[i], 804 - yPositions[i]);
        }
        for (int i = 0; i < xPositions.length; i++) {
            plotDot(804 - xPositions[i], 804 - yPositions[i]);
        }
    }

    /**
     * Draws one dot at the given world position if it is on screen.
     *
     * @param worldX World x-coordinate
     * @param worldY World y-coordinate
     */
    private static void plotDot(int worldX, int worldY) {
        // Converts to screen coordinates. The visible area is 128 by 160; the x test lets 128
        // through while y stops at 159.
        int screenX = worldX - CricketCanvas.cameraX;
        int screenY = worldY - CricketCanvas.cameraY;
        if (screenX >= 0 && screenX <= 128 && screenY >= 0 && screenY < 160) {
            CricketCanvas.backGraphics.fillRect(screenX, screenY, 2, 2);
        }
    }

    /**
     * Returns the index of the item passed in an array.
     *
     * @param array Array to be checked
     * @param value Item in the array
     * @return Index to the item if present, 0 otherwise
     */
    private static int indexOf(final int[] array, final int value) {
        // Returns 0 both for a match at index 0 and for no match, so executeShot calls contains
        // first.
        final int length = array.length;
        for (int i = 0; i < length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns true if the array contains the item passed, false otherwise.
     *
     * @param array Array to be checked
     * @param value Item in the array
     * @return Flag indicating the result
     */
    public final static boolean contains(final int[] array, final int value) {
        // Scans from the end; the order does not affect the result.
        for (int i = array.length - 1; i > -1; i--) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the point lies within the rectangle, edges included.
     *
     * @param leftX Left corner x-coordinate value
     * @param topY Top corner y-coordinate value
     * @param width Width of rectangle
     * @param height Height of rectangle
     * @param pointX Point's x-coordinate
     * @param pointY Point's y-coordinate
     * @return Flag indicating the result
     */
    public final static boolean isInsideRect(final int leftX, final int topY, final int width, final int height, final int pointX, final int pointY) {
        // Edges count, so the width 37 at x 45 covers x 45..82, which is 38 pixels.
        if (pointX >= leftX && pointX <= leftX + width && pointY >= topY && pointY <= topY + height) {
            return true;
        }
        return false;
    }

    /**
     * Returns a random value less than the specified upper bound.
     *
     * @param bound Bound
     * @return Random integer
     */
    public final static int randomBelow(final int bound) {
        // Masking to 0..16383 makes the value non-negative before the modulo, so the result lies
        // in 0..bound-1; bound must be positive. randomBelow(100) gives 0..99.
        return (rng.nextInt() & 0x3FFF) % bound;
    }

    /**
     * Returns a random value between min and max, both inclusive.
     *
     * @param min Minimum of output range
     * @param max Maximum of output range
     * @return Random integer between the min and max values
     */
    public final static int randomBetween(final int min, final int max) {
        // The + binds tighter than &, so the span is (max - min + 1) masked to 14 bits.
        // randomBetween(20, 60) returns 20 + r % 41, which is 20..60.
        return min + (rng.nextInt() & 0x3FFF) % (max - min + 1 & 0x3FFF);
    }

    /**
     * Calculates the extra height of a shot from its power and force. The result is
     * reduced to 85% while a catch is in progress, to 45% otherwise, and capped at 160.
     *
     * @param angle Power of the shot
     * @param force Force applied on ball
     * @return Resultant height
     */
    public final int calcPower(int angle, final int force) {
        int power;
        // Height is force² · sin(angle) / 20 in 16.16 fixed point, and anything at or below one
        // whole unit becomes 0. Example: force 20, angle 30 gives 400 · 32767 / 20 = 655340, and
        // >> 16 gives 9. force² · 65536 must fit in an int, which holds for force up to 181.
        if ((power = force * force * sin(angle) / 20) >> 16 <= 1) {
            power = 0;
        }
        int height = power >> 16;
        int result;
        // The 9 from the example becomes 9 · 45 / 100 = 4 in normal play, or 9 · 85 / 100 = 7
        // during a catch.
        if (isCatch) {
            result = height * 85 / 100;
        } else {
            result = height * 45 / 100;
        }
        if (result > 160) {
            result = 160;
        }
        return result;
    }

    /**
     * Provides the sine of the given angle in degrees as 16.16 fixed point.
     *
     * @param angle Angle value
     * @return Sine of the given angle
     */
    public final static int sin(int angle) {
        // Angles above 360 wrap; exactly 360 is kept and folds to -sineTable[0] = 0. The 0x1FF
        // mask leaves 0..360 unchanged.
        if (angle > 360) {
            angle %= 360;
        }
        int i;
        // Folds each quadrant onto the 0..90 table. sin(120) = sineTable[60], sin(200) =
        // -sineTable[20], sin(300) = -sineTable[60].
        if ((i = angle & 0x1FF) < 90) {
            return sineTable[i];
        }
        if (i < 180) {
            return sineTable[180 - i];
        }
        if (i < 270) {
            return -sineTable[i - 180];
        }
        return -sineTable[360 - i];
    }

    /**
     * Provides the cosine of the given angle in degrees as 16.16 fixed point.
     *
     * @param angle Angle value
     * @return Cosine of the given angle
     */
    public final static int cos(int angle) {
        if (angle > 360) {
            angle %= 360;
        }
        int i;
        // Same folding, shifted by a quarter turn. cos(0) = sineTable[90] = 65536, cos(120) =
        // -sineTable[30], cos(300) = sineTable[30].
        if ((i = angle & 0x1FF) < 90) {
            return sineTable[90 - i];
        }
        if (i < 180) {
            return -sineTable[i - 90];
        }
        if (i < 270) {
            return -sineTable[270 - i];
        }
        return sineTable[i - 270];
    }

    /**
     * Calculates the integer square root of a number.
     *
     * @param i Number whose square root is to be calculated
     * @return Square root value
     */
    public final static int sqrt(int i) {
        int res = 0;
        // Digit-by-digit square root. The starting bit is 2^28, the highest power of four tried,
        // and each pass settles one result bit. The result is the floor for any non-negative int:
        // sqrt(10) = 3 and sqrt(139129) = 373.
        for (int j = 268435456; j != 0; j >>= 2) {
            int resTmp = res + j;
            res >>= 1;
            if (resTmp <= i) {
                i -= resTmp;
                res += j;
            }
        }
        return res;
    }

    /**
     * Returns true if the two coordinates are within the specified radius.
     *
     * @param x1 X of point 1
     * @param y1 Y of point 1
     * @param x2 X of point 2
     * @param y2 Y of point 2
     * @param radius Radius value
     * @return Flag indicating the result
     */
    public final static boolean isWithinRadius(final int x1, final int y1, final int x2, final int y2, final int radius) {
        int dx;
        int dy;
        // Compares squared values to avoid a square root; the edge counts as inside.
        if ((dx = x2 - x1) * dx + (dy = y2 - y1) * dy <= radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * Returns the distance between two coordinates.
     *
     * @param x1 X of point 1
     * @param y1 Y of point 1
     * @param x2 X of point 2
     * @param y2 Y of point 2
     * @return Distance between the coordinates
     */
    public final static int distance(final int x1, final int y1, final int x2, final int y2) {
        int dx;
        int dy;
        // Floor of the Euclidean distance through sqrt, so (0, 0) to (3, 5) gives sqrt(34) = 5.
        return sqrt((dx = x1 - x2) * dx + (dy = y1 - y2) * dy);
    }

    /**
     * Scales coordinate by cos or sin of angle and drops the fraction. throwToKeeper uses a length
     * of 2, so the offsets lie in -2..2; the long angle is narrowed to int.
     */
    public final static int cosScaled(final long angle, final int coordinate) {
        return coordinate * cos((int) angle) >> 16;
    }

    public final static int sinScaled(final long angle, final int coordinate) {
        return coordinate * sin((int) angle) >> 16;
    }

    /**
     * Returns whether the ball is inside the batting zone and low enough to be hit.
     */
    public final static boolean isBatterInZone() {
        // The ball must be in x 45..82, y 14..34 on screen and below a height of 20.
        battingZone[0] = 45;
        battingZone[1] = 14;
        battingZone[2] = 37;
        battingZone[3] = 20;
        if (isInsideRect(battingZone[0], battingZone[1], battingZone[2], battingZone[3], CricketCanvas.sceneActors[0].getBallX(), CricketCanvas.sceneActors[0].getBallY())
                && CricketCanvas.sceneActors[0].currentHeight < battingZone[3]) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the ball has crossed the boundary and records a four or a six.
     */
    public final static void checkBoundary() {
        // Nothing is recorded while actor 14 is the active fielder, which is the case once the
        // ball has been returned towards it.
        if (activeFielder == 14) {
            return;
        }
        // isHitRecorded is set by stepBall after the first bounce. From then on a ball over the
        // boundary counts as four, and the first-stroke catch chance in updateFielding ends.
        if (isHitRecorded) {
            isBowlingSetup = true;
            isFirstStroke = false;
        }
        // The boundary is radius 375 around the ground centre (402, 402). isInRange uses the
        // slightly smaller 373 to keep fielders inside.
        if (!isWithinRadius(ballPosX, ballPosY, 402, 402, 375)) {
            // A ball lying flat at the boundary is raised to height 2 before the outcome is
            // recorded.
            if (CricketCanvas.sceneActors[0].currentHeight == 0) {
                CricketCanvas.sceneActors[0].setHeight(2);
            }
            // Four if the ball has bounced or has been thrown in (throwToKeeper also sets
            // isBowlingSetup). Otherwise it carried the boundary and counts as six.
            if (isBowlingSetup) {
                isOutByField = true;
                CricketCanvas.setPrompt(2);
                CricketCanvas.recordFieldingOutcome(4, 1);
                return;
            }
            isRunOutFlag = true;
            CricketCanvas.setPrompt(1);
            CricketCanvas.recordFieldingOutcome(6, 2);
        }
    }

    /**
     * Records the wicket when the ball reaches the stumps untouched.
     */
    private static void checkWicket() {
        if (isGameOver) {
            return;
        }
        // Fires once per delivery (isWicketDown) when the ball, in screen coordinates, is at y
        // 23..31 and x outside 48..79 while the batter has neither touched it nor hit a stroke,
        // and the delivery is active.
        if (isActive && ballPosY < 32 && (ballPosX < 48 || ballPosX > 79) && !ballInFlight && !hasBatted && ballPosY > 22 && !isWicketDown) {
            isWicketDown = true;
            CricketCanvas.setPrompt(0);
            CricketCanvas.recordBowlingOutcome(1, 0);
        }
    }

    /**
     * Resets the state used for one delivery.
     */
    public final static void resetScene() {
        // Clears the per-delivery batting and timing flags and puts batting back to the stance
        // (state 0). isScoreShown is set so the next score change is animated.
        isFirstFrame = true;
        CricketCanvas.bouncing = false;
        CricketCanvas.flashDone = false;
        isActive = false;
        shotType = 0;
        isIdle = true;
        hasBatted = false;
        ballInFlight = false;
        ballCaught = false;
        isRunOut = false;
        isWicketDown = false;
        isDismissed = false;
        ballX = 63;
        ballDelay = 0;
        isRunningAccel = false;
        isMissed = false;
        isBadShot = false;
        shotPhase = 0;
        isBowled = false;
        isIdle = true;
        queuedShot = 0;
        frameCounter = 0;
        waitTicks = 0;
        isOutByField = false;
        isRunOutFlag = false;
        isEarly = false;
        isLate = false;
        tooLateFlag = false;
        tooEarlyFlag = false;
        textOffsetX = 128;
        textFrames = 0;
        isTextShown = false;
        isScoreShown = true;
        hasCaught = false;
        setState(0);
    }

    /**
     * Draws the batter in the stance for the current batting hand.
     */
    public final void drawBatter() {
        // Hand 0 uses stance frame 1 and hand 1 uses frame 11. This is the same 10-frame offset
        // that selectShotFrame applies to strokes.
        if (CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot] == 0) {
            animFrame = 1;
        } else {
            animFrame = 11;
        }
        sprite.drawSequenceAtAnchor(animFrame, CricketCanvas.backGraphics, ballX, 24 + CricketCanvas.bounceOffset, true);
        // The marker appears only when the side given by getUserRole matches shotState.
        if (getUserRole() == shotState) {
            CricketCanvas.ballSprite.drawFrame(CricketCanvas.backGraphics, 4, ballX + 1, -2, 0, 0, 0);
        }
    }

    /**
     * Called on the batter when a delivery ends or the ball leaves the close-up. Nothing is left to
     * stop: the batter is not updated again until resetScene starts the next delivery.
     */
    public final void stop() {
    }

    public final static void setState(final int newState) {
        // Only records the request; updateBatting acts on it at its next switch.
        nextState = newState;
    }

    /**
     * Looks up the current shot type in the track table row of the fielding zone
     * and reads its speed values.
     *
     * @return True if the shot type was found
     */
    private boolean findMatchingShot() {
        int fielder;
        // resolveFielder also clears isFirstFrame, so the delivery-delay shift is spent even when
        // this lookup finds nothing.
        if ((fielder = resolveFielder()) == -1) {
            return false;
        }
        // Walks the triples after the count. For the row {x, 2, 1, 0, 1, 8, 2, 0} and shotType 8,
        // i = 1 reads type 8 at index 5, offset 2 and speed base 0.
        int count = trackTable[fielder][startIndex];
        boolean matchFound = false;
        for (int i = 0; i < count; i++) {
            int base = startIndex + 1;
            if (trackTable[fielder][base + 3 * i] == shotType) {
                shotSpeedBase = trackTable[fielder][base + 3 * i + 2];
                shotSpeedOffset = trackTable[fielder][base + 3 * i + 1];
                matchFound = true;
                break;
            }
        }
        return matchFound;
    }

    /**
     * Plays the given stroke frame and rolls the angle, power and distance of the shot.
     *
     * @param shot Stroke frame
     */
    public final static void executeShot(int shot) {
        if (!isRunning) {
            int roll;
            // In computer-controlled play a bad-shot frame may be replaced by the row's second
            // option. Rolls 81..99 (19%) allow it when bodyState is 1, and rolls 61..99 (39%) when
            // it is 0.
            if ((roll = randomBelow(100)) > 80 && shot == shotOptions[shotType][2] && bodyState == 1) {
                shot = shotOptions[shotType][1];
            } else if (roll > 60 && shot == shotOptions[shotType][2] && bodyState == 0) {
                shot = shotOptions[shotType][1];
            }
        }
        if (shot == shotOptions[shotType][2]) {
            isBadShot = true;
        }
        if (shotType != 0) {
            randomBelow(100);
            // A stroke frame that is not one of this shot type's options is a miss. hasCaught then
            // makes state 3 set isMissed if no ball is in flight.
            if (!contains(shotOptions[shotType], shot)) {
                isIdle = true;
                hasCaught = true;
                return;
            }
            // Rows have 5 options, so steps is 8. For shot type 2 the band is (90 - 5) / 8 = 10.
            // Option index 1 with speed base 2 is slot 3, so aimDistance is randomBetween(35, 45).
            int steps = 3 + shotOptions[shotType].length;
            int optionIndex = indexOf(shotOptions[shotType], shot);
            final int power = (ballMinSpeed[shotType] - ballBonus[shotType]) / steps;
            int powerSlot = optionIndex + shotSpeedBase;
            int powerMin;
            aimDistance = randomBetween(powerMin = ballBonus[shotType] + power * powerSlot, powerMin + power);
            // randomly choose the shot angle within the related angular range
            if (randomBelow(100) < 70) {
                // 70 in 100 rolls stay 15 degrees inside both sector edges. For shot type 1 and
                // hand 0 that is 210..235, against 195..250 for the rest.
                aimAngle = randomBetween(sectorTable[shotType][CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot]][0] + 15, sectorTable[shotType][CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot]][1] - 15);
            } else {
                aimAngle = randomBetween(sectorTable[shotType][CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot]][0], sectorTable[shotType][CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot]][1]);
            }
            // Brings angles up to 390 back into 0..360, so 390 becomes 30.
            aimAngle = aimAngle > 360 ? aimAngle - 360 : aimAngle;
            // Option indices 3 and 4 fold onto 0 and 1, so the distance slot adds 0..2 to the
            // zone's distance offset.
            if (optionIndex >= 3) {
                optionIndex -= 3;
            }
            // For shot type 2 with a mid roll of 40 the band is (90 - 20 + 40) / 6 = 18. Slot 1
            // then gives shotForce in 38..56 when waitTicks and frameCounter are 0.
            final int distance = (ballMaxSpeed[shotType] - ballStep[shotType] + randomBetween(20, 60)) / 6;
            int distanceSlot = optionIndex + shotSpeedOffset;
            int distanceMin;
            // randomly choose the distance
            shotForce = randomBetween(distanceMin = waitTicks + ballStep[shotType] + distance * distanceSlot, distanceMin + distance) + frameCounter;
            // Height row from the zone, with integer division: zones 0..5 give 26, zones 6..11 give
            // 21, and so on.
            shotHeight = 26 - selectedFielder / 6 * 5;
            ballInFlight = true;
            isIdle = false;
        }
    }

    public final static void resetBodyState() {
        bodyState = 0;
    }

    /**
     * Sets the stroke animation frame for the current shot type. Left handed
     * batters use the frames 10 further on.
     */
    public final static void selectShotFrame() {
        // Shot types without a case, such as 0, keep the previous animFrame.
        switch (shotType) {
            case 1:
                animFrame = 4;
                break;
            case 2:
                animFrame = 6;
                break;
            case 3:
                animFrame = 7;
                break;
            case 4:
                animFrame = 0;
                break;
            case 5:
                animFrame = 2;
                break;
            case 6:
                animFrame = 8;
                break;
            case 7:
                animFrame = 5;
                break;
            case 8:
                animFrame = 3;
                break;
            case 9:
                animFrame = 9;
                break;
            default:
                break;
        }
        // Left-handed frames sit 10 further on, so shot type 1 plays frame 14.
        if (CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot] == 1) {
            animFrame = 10 + animFrame;
        }
    }

    /**
     * Batting update: draws the batter, handles the stroke states and checks
     * whether the ball was hit or bowled the batter.
     */
    public final void updateBatting() {
        // Plays one of sounds 4, 5 or 6 once per request.
        if (CricketCanvas.redrawRequired) {
            CricketCanvas.playSound(4 + randomBelow(3));
            CricketCanvas.redrawRequired = false;
        }
        // Shows HUD frame 0 after a dismissal and frame 1 otherwise.
        if (isDismissed) {
            CricketCanvas.hudSprite.drawSequenceAtAnchor(0, CricketCanvas.backGraphics, 64, 14 + CricketCanvas.bounceOffset, false);
        } else {
            CricketCanvas.hudSprite.drawSequenceAtAnchor(1, CricketCanvas.backGraphics, 64, 14 + CricketCanvas.bounceOffset, true);
        }
        switch (nextState) {
            case 0:
                isMissedShown = false;
                isIdle = true;
                drawBatter();
                break;
            case 1:
                // A stroke already in play skips straight to holding the frame.
                if (ballInFlight) {
                    sprite.drawLastFrame(animFrame, CricketCanvas.backGraphics, ballX, 24 + CricketCanvas.bounceOffset);
                    setState(3);
                    return;
                }
                // Starts a new user stroke: sets the animation frame from the shot type, rewinds
                // it and moves to state 2. waitTicks is cleared so the stroke's distance starts
                // from the bare table values.
                resetBodyState();
                drawBatter();
                selectShotFrame();
                sprite.resetSequence(animFrame);
                setState(2);
                waitTicks = 0;
                sprite.rewind(animFrame);
                break;
            case 2:
                sprite.updateAnimation(animFrame, CricketCanvas.backGraphics, ballX, 24 + CricketCanvas.bounceOffset);
                // Contact needs an active delivery, the ball in the batting zone, nothing in
                // flight and the current shot type listed in the zone's row. The sprite's current
                // frame becomes the stroke option, so timing chooses power and distance.
                if (isActive && isBatterInZone() && !ballInFlight && findMatchingShot()) {
                    queuedShot = sprite.currSeqFrame[animFrame];
                    executeShot(queuedShot);
                    isIdle = false;
                    isLate = false;
                    isEarly = false;
                    // bouncing guards the flash so it is raised once per hit.
                    if (ballInFlight && !CricketCanvas.bouncing) {
                        CricketCanvas.bouncing = true;
                        CricketCanvas.flashPending = true;
                    }
                } else {
                    // No contact. A stroke before release counts as late and one after the ball
                    // reached the batter as early. Otherwise a ball lower on screen than y 24 is
                    // late and a ball between y 1 and 23 is early.
                    isIdle = true;
                    if (!isActive) {
                        isLate = true;
                    } else if (hasBatted) {
                        isEarly = true;
                    } else if (CricketCanvas.sceneActors[0].getBallY() > 24 && CricketCanvas.sceneActors[0].getBallY() > 0) {
                        isLate = true;
                    } else if (CricketCanvas.sceneActors[0].getBallY() < 24 && CricketCanvas.sceneActors[0].getBallY() > 0) {
                        isEarly = true;
                    }
                }
                // The last frame of the stroke moves to the hold state.
                if (sprite.currSeqFrame[animFrame] == sprite.getSequenceLength(animFrame) - 1) {
                    setState(3);
                }
                break;
            case 3:
                if (hasCaught && !ballInFlight) {
                    isMissed = true;
                }
                // Timing is judged once the ball has passed y 24 or struck the batter. A shown
                // MISSED clears both flags first.
                if (CricketCanvas.sceneActors[0].getBallY() < 24 || hasBatted) {
                    if (isMissedShown) {
                        tooLateFlag = false;
                        tooEarlyFlag = false;
                    }
                    if (isEarly) {
                        if (!tooEarlyFlag) {
                            tooLateFlag = true;
                        } else {
                            tooLateFlag = false;
                        }
                    } else if (isLate) {
                        if (!tooLateFlag) {
                            tooEarlyFlag = true;
                        } else {
                            tooEarlyFlag = false;
                        }
                    }
                }
                sprite.drawLastFrame(animFrame, CricketCanvas.backGraphics, ballX, 24 + CricketCanvas.bounceOffset);
                // Special shot types 4 and 8 can still land from the held frame after the wait
                // ends, using the row's last option. For type 4 the wait is zoneTimes[2] - 3 - 0
                // ticks, for type 8 zoneTimes[2] - 2 - 4.
                if (!isRunning && contains(specialStates, shotType) && isActive && isBatterInZone() && !ballInFlight) {
                    isIdle = false;
                    if (findMatchingShot() && elapsedTicks > zoneTimes[2] - frameTable[shotType] - zoneIndex[shotType]) {
                        executeShot(shotOptions[shotType][shotOptions[shotType].length - 1]);
                        break;
                    }
                    isIdle = true;
                }
                break;
            case 4:
                // Computer stroke. After a bad-shot roll it queues option 2, otherwise options 0,
                // 1, 3 or 4 with 25% each, since the roll is 0..99.
                if (shotPhase == 0 && !isBowled) {
                    if (isBadShot) {
                        queuedShot = shotOptions[shotType][2];
                    } else {
                        int roll;
                        if ((roll = randomBelow(maxRandom)) < 25) {
                            queuedShot = shotOptions[shotType][0];
                        } else if (roll < 50) {
                            queuedShot = shotOptions[shotType][1];
                        } else if (roll < 75) {
                            queuedShot = shotOptions[shotType][3];
                        } else if (roll < 100) {
                            queuedShot = shotOptions[shotType][4];
                        }
                    }
                    selectShotFrame();
                    // Reads row selectedFielder directly, without the hand mirroring or delay that
                    // resolveFielder applies.
                    if (selectedFielder != -1) {
                        for (int i = 0; i < trackTable[selectedFielder][startIndex]; i++) {
                            if (trackTable[selectedFielder][timeOffset + 3 * i] == shotType) {
                                shotSpeedBase = trackTable[selectedFielder][timeOffset + 3 * i + 2];
                                shotSpeedOffset = trackTable[selectedFielder][timeOffset + 3 * i + 1];
                                break;
                            }
                        }
                    }
                    // Holds the stance until the contact frame can meet the ball. With
                    // zoneTimes[2] = 40 and shot type 1 the limit is 40 - 3 - 3 - 1 = 33, so the
                    // stroke starts at elapsedTicks 34.
                    if (elapsedTicks <= zoneTimes[2] - frameTable[shotType] - zoneIndex[shotType] - 1) {
                        drawBatter();
                        return;
                    }
                    shotPhase = 1;
                    sprite.setAnchor(animFrame, ballX, 24);
                }
                if (!isRunningAccel && !isMissed) {
                    if (!isRunningAccel && !isMissed) {
                        // At the contact frame the queued stroke is played. strikeCount counts
                        // consecutive special shots, and attemptCount restarts.
                        if (sprite.currSeqFrame[animFrame] == frameTable[shotType] && !ballInFlight) {
                            if (contains(specialStates, shotType)) {
                                strikeCount++;
                            } else {
                                strikeCount = 0;
                            }
                            attemptCount = 0;
                            executeShot(queuedShot);
                        }
                        // One frame after contact the hit flash is raised once.
                        if (sprite.currSeqFrame[animFrame] == frameTable[shotType] + 1 && ballInFlight && !CricketCanvas.bouncing) {
                            CricketCanvas.flashPending = true;
                            CricketCanvas.bouncing = true;
                        }
                        if (sprite.currSeqFrame[animFrame] == sprite.getSequenceLength(animFrame) - 1) {
                            setState(3);
                        }
                        sprite.updateAnimation(animFrame, CricketCanvas.backGraphics, ballX, 24);
                    }
                    break;
                }
                // Bowled, missed or running strokes still animate but send nothing into flight;
                // the hold state follows when the animation ends.
                isIdle = true;
                ballInFlight = false;
                sprite.updateAnimation(animFrame, CricketCanvas.backGraphics, ballX, 24);
                if (sprite.isFinished(animFrame)) {
                    setState(3);
                }
                break;
            case 5:
                ballX = 63;
                drawBatter();
                // Rolls the outcome once per active delivery with a known zone.
                // decideFieldingOutcome always ends by moving batting to state 4.
                if (isActive && !ballInFlight && selectedFielder != -1) {
                    phase = 0;
                    resetBodyState();
                    selectedFielder = resolveFielder();
                    decideFieldingOutcome();
                }
                break;
            case 7: {
                drawBatter();
                final int fielder;
                // Without a zone the ball is treated as bowled and no shot type is chosen.
                if ((fielder = resolveFielder()) == -1) {
                    isBowled = true;
                    return;
                }
                boolean hasNonSpecial = false;
                final int[] rowShots = new int[trackTable[fielder][startIndex]];
                for (int i = 0; i < trackTable[fielder][startIndex]; i++) {
                    rowShots[i] = trackTable[fielder][timeOffset + 3 * i];
                    if (!contains(specialStates, rowShots[i])) {
                        hasNonSpecial = true;
                    }
                }
                // Picks a random shot type from the row, rerolling special types while the row
                // lists another type. The loop ends because at least one non-special entry exists.
                if (hasNonSpecial) {
                    do {
                        shotType = rowShots[randomBelow(rowShots.length)];
                    } while (contains(specialStates, shotType));
                } else {
                    shotType = rowShots[randomBelow(rowShots.length)];
                }
                setState(1);
                break;
            }
            default:
                break;
        }
        // The ball is tested against the batter only while the batter is idle and nothing has been
        // decided for this delivery.
        if (isIdle && isActive && ballPosY < 80 && !hasBatted && !ballCaught && !ballInFlight && !isRunOut) {
            if (sprite.collides(animFrame, ballX, 24, CricketCanvas.sceneActors[0].getBallX(), CricketCanvas.sceneActors[0].getBallY())
                    && !hasBatted && !ballInFlight && (isMissed || isRunningAccel || isBowled || !isRunning)) {
                // Contact above y 14 on screen is ignored.
                if (CricketCanvas.sceneActors[0].getBallY() < 14) {
                    return;
                }
                if (isRunning && !isRunningAccel && !isMissed) {
                    return;
                }
                // A ball on track that strikes the batter records batting outcome 2 with prompt 3,
                // unless the game is over.
                if (!isGameOver && isOnTrack) {
                    isRunOut = true;
                    CricketCanvas.advanceBall();
                    CricketCanvas.recordBattingOutcome(2, CricketCanvas.currentBatterSlot);
                    CricketCanvas.setPrompt(3);
                }
                // hasBatted stops further collision checks. The ball is then deflected on a new
                // flight.
                hasBatted = true;
                ballInFlight = false;
                int cx;
                int cy;
                if (CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot] == 0) {
                    cx = zoneX[0] + ballX;
                    cy = zoneY[0] + 24;
                } else {
                    cx = zoneX[1] + ballX;
                    cy = zoneY[1] + 24;
                }
                int angle = 0;
                if (CricketCanvas.sceneActors[0].posX >= cx && CricketCanvas.sceneActors[0].posY >= cy) {
                    angle = randomBetween(0, 30);
                } else if (CricketCanvas.sceneActors[0].posX <= cx && CricketCanvas.sceneActors[0].posY >= cy) {
                    angle = randomBetween(150, 180);
                } else if (CricketCanvas.sceneActors[0].posX <= cx && CricketCanvas.sceneActors[0].posY <= cy) {
                    angle = randomBetween(180, 260);
                } else if (CricketCanvas.sceneActors[0].posX >= cx && CricketCanvas.sceneActors[0].posY <= cy) {
                    angle = randomBetween(280, 350);
                }
                // The deflection takes the angle of the quarter it struck in and fresh rolls for
                // power 15..20 and force 20..25. Its height follows the zone row as in executeShot.
                int power = randomBetween(15, 20);
                int force = randomBetween(20, 25);
                CricketCanvas.sceneActors[0].startShot(26 - selectedFielder / 6 * 5, angle, power, force);
                if (ballPosY > 80) {
                    ballPosY = 70;
                }
                CricketCanvas.playSound(-1);
            } else if (isOnTrack && CricketCanvas.sceneActors[0].getBallY() < 14 + SpriteConstants.zeroPadding[3]) {
                if (!isGameOver && isOnTrack) {
                    ballCaught = true;
                    isDismissed = true;
                    CricketCanvas.advanceBall();
                    CricketCanvas.recordBattingOutcome(1, CricketCanvas.currentBatterSlot);
                    CricketCanvas.setPrompt(4);
                } else if (isGameOver && isOnTrack) {
                    isDismissed = true;
                }
                ballInFlight = false;
            }
        }
        // Checked every frame so an untouched ball reaching the stumps area is recorded even when
        // the batter state has moved on.
        checkWicket();
        isLocked = ballInFlight && !ballCaught && !isRunOut;
    }

    /**
     * Returns the track table row for the selected fielding zone, mirrored for
     * left handed batters and shifted by the ball delay on the first frame.
     *
     * @return Table index, or -1 if there is none
     */
    public final static int resolveFielder() {
        int fielder = selectedFielder;
        // Mirrors the column for left-handers within the same row, since column c becomes 5 - c.
        // Zone 13 (row 2, column 1) becomes 13 + 5 - 2 = 16 (column 4).
        if (CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot] == 1 && selectedFielder != -1) {
            fielder = selectedFielder + 5 - 2 * (selectedFielder % 6);
        }
        // On the first lookup of a delivery the zone moves by ballDelay columns. A shift that
        // would leave columns 0..5 gives -1. The column test uses the unmirrored zone.
        if (!isRunning && isFirstFrame) {
            int column;
            if ((column = selectedFielder % 6 + ballDelay) >= 0 && column < 6) {
                fielder += ballDelay;
            } else {
                fielder = -1;
            }
        }
        isFirstFrame = false;
        return fielder;
    }

    /**
     * Draws the scrolling score text and the MISSED, TOO LATE and TOO EARLY messages.
     */
    public final static void drawScoreText() {
        CricketCanvas.fontRenderer.setFrame(1);
        // Animates only when the snapshot in scoreRuns/scoreWickets differs from the live score,
        // and only in sub-states 44 and 53.
        if (isScoreShown && (scoreRuns != CricketCanvas.teamRuns[CricketCanvas.battingSide] || scoreWickets != CricketCanvas.wicketsLost[CricketCanvas.battingSide])
                && (CricketCanvas.currentSubState == 44 || CricketCanvas.currentSubState == 53)) {
            scoreText = "SCORE: " + scoreRuns + " / " + scoreWickets;
            // The text scrolls in from x 128 at 20 pixels per frame until its right edge reaches x
            // 44. It then shows the old score centred for 10 frames and blinks the new score for
            // 15 more. After 25 frames it scrolls out with the new score.
            if (CricketCanvas.fontRenderer.measureWidth(scoreText) + textOffsetX <= 44 && textFrames < 25) {
                frameTick += 1L;
                if (textFrames < 10) {
                    scoreText = "SCORE: " + scoreRuns + " / " + scoreWickets;
                    // The subtraction binds before >>, so the text is centred: a 60-pixel string
                    // starts at x 34.
                    CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, scoreText, 128 - CricketCanvas.fontRenderer.measureWidth(scoreText) >> 1, 96);
                } else if (textFrames < 25 && frameTick % 2L == 0L) {
                    scoreText = "SCORE: " + CricketCanvas.teamRuns[CricketCanvas.battingSide] + " / " + CricketCanvas.wicketsLost[CricketCanvas.battingSide];
                    CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, scoreText, 128 - CricketCanvas.fontRenderer.measureWidth(scoreText) >> 1, 96);
                }
                textFrames++;
            } else {
                if (textFrames < 25) {
                    scoreText = "SCORE: " + scoreRuns + " / " + scoreWickets;
                } else {
                    scoreText = "SCORE: " + CricketCanvas.teamRuns[CricketCanvas.battingSide] + " / " + CricketCanvas.wicketsLost[CricketCanvas.battingSide];
                }
                CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, scoreText, textOffsetX, 96);
                textOffsetX -= 20;
            }
        }
        CricketCanvas.fontRenderer.setFrame(0);
        // The timing message needs the batter view to be unlocked. The ball must be above y 24
        // without being at the off-screen value -5 that resetBall sets, or the batter must have
        // struck it.
        if (!isLocked && (CricketCanvas.sceneActors[0].getBallY() < 24 && CricketCanvas.sceneActors[0].getBallY() != -5 || hasBatted)
                && (tooLateFlag || tooEarlyFlag || isMissed)) {
            // A new message starts from empty text so an older one is not redrawn.
            if (!isTextShown) {
                scoreText = "";
            }
            // MISSED takes precedence but waits until the stroke animation (state 2) is over. TOO
            // LATE is chosen only on a message's first frame, while TOO EARLY is set every frame.
            if (isMissed && nextState != 2) {
                scoreText = "MISSED";
                isMissedShown = true;
            } else if (!isRunning && tooLateFlag) {
                if (!isTextShown) {
                    scoreText = "TOO LATE";
                }
            } else if (!isRunning && tooEarlyFlag) {
                scoreText = "TOO EARLY";
            }
            if (isMissed && nextState != 2 || !isRunning && tooLateFlag || !isRunning && tooEarlyFlag) {
                isTextShown = true;
                // The message scrolls in until its right edge lies in 44..84, then holds centred
                // for up to 25 frames. Once fully off the left edge the offset and counters reset
                // for the next message.
                if (CricketCanvas.fontRenderer.measureWidth(scoreText) + textOffsetX >= 44 && CricketCanvas.fontRenderer.measureWidth(scoreText) + textOffsetX <= 84 && textFrames < 25) {
                    frameTick += 1L;
                    CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, scoreText, 128 - CricketCanvas.fontRenderer.measureWidth(scoreText) >> 1, 96);
                    textFrames++;
                    return;
                }
                if (CricketCanvas.fontRenderer.measureWidth(scoreText) + textOffsetX < 0) {
                    isTextShown = false;
                    textOffsetX = 128;
                    textFrames = 0;
                    return;
                }
                textOffsetX -= 20;
                CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, scoreText, textOffsetX, 96);
            }
        }
    }

    public final static void setFlashMode(final int mode) {
        flashMode = mode;
    }

    /**
     * Shows the key hints of the current flash mode for a few frames.
     */
    public final static void drawFlashHints() {
        // Counting before the test means the hints show for 9 frames. Afterwards isFlashing blocks
        // them until resetInput.
        flashTimer++;
        CricketCanvas.fontRenderer.setFrame(0);
        if (flashTimer < 10 && isVisible && !isFlashing) {
            switch (flashMode) {
                case 1:
                    CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, "|2 : |" + CricketCanvas.menuStrings[61], 2, 45);
                    CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, "|5 : |" + CricketCanvas.menuStrings[68], 2, 53);
                    CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, "|8 : |" + CricketCanvas.menuStrings[61], 2, 61);
                    break;
                default:
                    break;
            }
            return;
        }
        flashTimer = 0;
        isFlashing = true;
        flashMode = -1;
    }

    public final static void resetInput() {
        isFlashing = false;
        flashTimer = 0;
    }

    public final static int getUserRole() {
        // In the second innings the side is secondSide - userSide.
        if (!CricketCanvas.isSecondInnings) {
            return CricketCanvas.userSide;
        }
        return CricketCanvas.secondSide - CricketCanvas.userSide;
    }

    /**
     * Rolls the outcome of a bowled delivery step by step until one is decided.
     */
    public final void decideFieldingOutcome() {
        // Repeats until a branch sets isTransition, so one call may roll several steps. Phase 0
        // rolls bowled, phase 3 may switch to a special shot, phase 9 picks a regular shot, phase
        // 1 rolls a miss, and phases 2 and 4 end the decision.
        isTransition = false;
        do {
            drawBatter();
            switch (phase) {
                case 0:
                    rollDelay = randomBelow(maxRandom);
                    // Bowled when the roll is at most -10 + the row's batStage value +
                    // ballCounter. A row value of 20 gives 10, so rolls 0..10 (11%) bowl.
                    if (shotScores[0] + trackTable[selectedFielder][batStage] + ballCounter < rollDelay) {
                        isBowled = false;
                        phase = 3;
                        break;
                    }
                    isBowled = true;
                    attemptCount++;
                    setState(4);
                    isTransition = true;
                    break;
                case 1:
                    rollDelay = randomBelow(maxRandom);
                    // Not missed for rolls up to 95 + zoneCounter, so with a counter of 0 rolls
                    // 96..99 (4%) miss.
                    if (shotScores[1] + zoneCounter >= rollDelay) {
                        isMissed = false;
                        phase = 2;
                        break;
                    }
                    isMissed = true;
                    setState(4);
                    attemptCount++;
                    isTransition = true;
                    break;
                case 2:
                    rollDelay = randomBelow(maxRandom);
                    // Rolls 0..50 (51%) mark the stroke as a bad shot, which batting state 4 turns
                    // into option 2.
                    if (shotScores[2] >= rollDelay) {
                        isBadShot = true;
                    } else {
                        isBadShot = false;
                    }
                    setState(4);
                    isTransition = true;
                    break;
                case 3: {
                    boolean specialFound = false;
                    rollDelay = randomBelow(maxRandom);
                    // Rolls up to 50 + speedCounter look for special type 4 or 8 in the row and
                    // take the first found. If the row has none, phase 9 follows. Rows need at
                    // least one entry, since an empty row leaves the phase unchanged.
                    if (shotScores[3] + speedCounter >= rollDelay) {
                        int chosenShot = 100;
                        for (int i = 0; i < trackTable[selectedFielder][startIndex]; i++) {
                            int base = startIndex + 1;
                            for (int j = 0; j < specialStates.length; j++) {
                                if (trackTable[selectedFielder][base + 3 * i] == specialStates[j]) {
                                    chosenShot = specialStates[j];
                                    specialFound = true;
                                    attemptCount++;
                                    break;
                                }
                            }
                            if (specialFound) {
                                shotType = chosenShot;
                                phase = 4;
                                break;
                            }
                            phase = 9;
                        }
                        break;
                    }
                    phase = 9;
                    break;
                }
                case 4:
                    rollDelay = randomBelow(maxRandom);
                    // A special shot connects for rolls 0..98, so only roll 99 misses.
                    if (shotScores[4] >= rollDelay) {
                        isMissed = false;
                    } else {
                        attemptCount++;
                        isMissed = true;
                    }
                    setState(4);
                    isTransition = true;
                    break;
                case 9: {
                    boolean hasNonSpecial = false;
                    int[] rowShots = new int[trackTable[selectedFielder][startIndex]];
                    for (int i = 0; i < trackTable[selectedFielder][startIndex]; i++) {
                        // Same choice as batting state 7. Special types are rerolled while the row
                        // offers another type, then phase 1 rolls for a miss.
                        rowShots[i] = trackTable[selectedFielder][timeOffset + 3 * i];
                        if (!contains(specialStates, rowShots[i])) {
                            hasNonSpecial = true;
                        }
                    }
                    if (hasNonSpecial) {
                        do {
                            shotType = rowShots[randomBelow(rowShots.length)];
                        } while (contains(specialStates, shotType));
                    } else {
                        shotType = rowShots[randomBelow(rowShots.length)];
                    }
                    phase = 1;
                    break;
                }
                default:
                    break;
            }
        } while (!isTransition);
    }

    /**
     * Resets the counters used when rolling delivery outcomes.
     */
    public final static void resetCounters() {
        // Also returns decideFieldingOutcome to phase 0.
        ballCounter = 0;
        zoneCounter = 0;
        speedCounter = 0;
        phase = 0;
        attemptCount = 0;
        frameCounter = 0;
        strikeCount = 0;
    }

    public final static void swapBatters() {
        final byte slot = CricketCanvas.currentBatterSlot;
        CricketCanvas.currentBatterSlot = CricketCanvas.lastBatterSlot;
        CricketCanvas.lastBatterSlot = slot;
    }

    /**
     * Records the runs taken, swaps the batters after an odd number of runs and
     * resets the running state.
     */
    public final void reset() {
        setGameMode(2);
        // An odd number of runs leaves the batsmen at opposite ends, so strike changes.
        if (runCount % 2 != 0) {
            swapBatters();
        }
        // Records the runs, then puts the runner back at crease y 363 heading to 437 for the next
        // ball.
        CricketCanvas.recordFieldingOutcome(runCount, 0);
        runCount = 0;
        posX = 421;
        posY = 363;
        isRunAnimating = false;
        setRunTarget(421, 437);
        batsmenRunning = false;
        isBallReleased = false;
        scoreMeter = 0;
        runTimer = 0;
        frameTick = 0L;
        isFielding = false;
        isRunCompleted = false;
    }

    public static final void setGameMode(final int mode) {
        gameMode = mode;
    }

    public static final int getGameMode() {
        return gameMode;
    }

    /**
     * Moves the batsmen between the wickets and decides whether another run is taken.
     */
    private void updateRunning() {
        switch (gameMode) {
            case 0:
                // The first entry of a sequence rewinds the four running animations and starts
                // from crease 363. Later entries go through mode 4 to aim at the next crease.
                if (!batsmenRunning) {
                    sprite.resetSequence(0);
                    sprite.resetSequence(1);
                    sprite.resetSequence(2);
                    sprite.resetSequence(3);
                    posX = 421;
                    posY = 363;
                    setRunTarget(421, 437);
                    batFrame = 1;
                    batFrameB = 3;
                    batsmenRunning = true;
                    setGameMode(1);
                } else {
                    setGameMode(4);
                }
                isRunAnimating = false;
                break;
            case 1:
                // During a forward run after the throw, the remaining distance h to the crease is
                // compared with how soon the ball reaches pitchCenter: its distance divided by
                // stepCount + 1. When the ball wins and more than half the pitch (37) is left,
                // mode 3 turns back. Example: h 60 gives a threshold of 15, and a ball 100 away at
                // 5 steps gives 16, so running continues.
                if (isFielding && !isRunAnimating && (isOut || canRun && !isRunCompleted)) {
                    int h = distance(posX, posY, targetX2, targetY2);
                    runThreshold = h / 4;
                    scoreMeter = distance(CricketCanvas.sceneActors[0].posX, CricketCanvas.sceneActors[0].posY, pitchCenterX, pitchCenterY) / (stepCount + 1);
                    if (scoreMeter < runThreshold && pitchLength >> 1 < h) {
                        setGameMode(3);
                    }
                }
                // While turning back the runners move 4 pixels per update towards their starting
                // crease, and no run is counted on arrival.
                if (isRunAnimating) {
                    if (posY != 437 && runCount % 2 != 0 || posY != 363 && runCount % 2 == 0) {
                        advanceShot(4);
                        if (runCount % 2 == 0) {
                            batFrame = 2;
                            batFrameB = 0;
                            break;
                        }
                        batFrame = 0;
                        batFrameB = 2;
                        break;
                    }
                    setGameMode(2);
                    isBallReleased = false;
                    break;
                }
                // Trajectory steps are one pixel on the y axis, so posY lands exactly on 363 or
                // 437 and these equality tests end the run. Even run counts head to 437 and odd
                // ones head back to 363.
                if (posY != 437 && runCount % 2 == 0 || posY != 363 && runCount % 2 != 0) {
                    advanceShot(4);
                    if (runCount % 2 == 0) {
                        batFrame = 0;
                        batFrameB = 2;
                        break;
                    }
                    batFrame = 2;
                    batFrameB = 0;
                    break;
                }
                // A completed run restarts the path from the crease just reached.
                runCount++;
                showRunText = true;
                if (runCount % 2 != 0) {
                    posX = 421;
                    posY = 437;
                    setRunTarget(421, 363);
                } else {
                    posX = 421;
                    posY = 363;
                    setRunTarget(421, 437);
                }
                setGameMode(2);
                isBallReleased = false;
                break;
            case 2:
                if (runCount % 2 == 0) {
                    batFrame = 1;
                    batFrameB = 3;
                } else {
                    batFrame = 3;
                    batFrameB = 1;
                }
                // Waits at the crease, deciding once per stop through isBallReleased. Nothing is
                // decided when running is not allowed or is finished, unless isOut is set.
                if (!isOut && (!canRun || isRunCompleted) || isBallReleased) {
                    break;
                }
                // Before the first run the measure uses runsScored over the step rate plus a fifth
                // of the fielder's distance to the ball's target. runThreshold keeps its previous
                // value.
                if (runCount == 0) {
                    scoreMeter = 2 * (runsScored / (stepCount + 1)) + distance(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY, targetCenterX, targetCenterY) / 5;
                } else {
                    // Later runs use a threshold of 74 / 4 = 18. The measure is the ball's steps
                    // to pitchCenter, plus a fifth of the fielder-to-ball distance while no throw
                    // is underway.
                    runThreshold = pitchLength / 4;
                    if (isFielding) {
                        scoreMeter = distance(CricketCanvas.sceneActors[0].posX, CricketCanvas.sceneActors[0].posY, pitchCenterX, pitchCenterY) / (stepCount + 1);
                    } else {
                        scoreMeter = distance(CricketCanvas.sceneActors[0].posX, CricketCanvas.sceneActors[0].posY, pitchCenterX, pitchCenterY) / (stepCount + 1)
                                + distance(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY, CricketCanvas.sceneActors[0].posX, CricketCanvas.sceneActors[0].posY) / 5;
                    }
                }
                // Another run starts when the measure exceeds the threshold.
                if (runThreshold < scoreMeter) {
                    setGameMode(0);
                }
                isBallReleased = true;
                break;
            case 3:
                isRunAnimating = true;
                if (runCount % 2 != 0) {
                    setRunTarget(421, 437);
                } else {
                    setRunTarget(421, 363);
                }
                setGameMode(1);
                break;
            case 4:
                if (runCount % 2 != 0) {
                    setRunTarget(421, 363);
                } else {
                    setRunTarget(421, 437);
                }
                setGameMode(1);
                break;
            default:
                break;
        }
        // The runners mirror each other: one is drawn at x 411 at posY and the other at x 421 at
        // 437 - (posY - 363). posY 380 puts the second at 420.
        batX = 421 - CricketCanvas.cameraX;
        fieldX = 411 - CricketCanvas.cameraX;
        fieldY = posY - CricketCanvas.cameraY;
        batY = 437 - (posY - 363) - CricketCanvas.cameraY;
        if (fieldX > 0 && fieldX < 128 && fieldY > 0 && fieldY < 160) {
            sprite.drawSequenceAtAnchor(batFrame, CricketCanvas.backGraphics, fieldX, fieldY, true);
        }
        if (batX > 0 && batX < 128 && batY > 0 && batY < 160) {
            sprite.drawSequenceAtAnchor(batFrameB, CricketCanvas.backGraphics, batX, batY, true);
        }
        drawRunInfo();
    }

    /**
     * Draws the pitch overview with both batsmen and the number of runs.
     */
    private void drawRunInfo() {
        if (posY == 0) {
            posY = 363;
        }
        // Maps the pitch onto 12 cells of 6 pixels: posY 400 gives l = 37 / 6 = 6 and k = 6. posY
        // 0 is treated as the crease at 363.
        int l = (posY - 363) / (pitchLength / 12);
        int k = 12 - l;
        CricketCanvas.fielderCamX = 5;
        CricketCanvas.fielderCamY = l;
        CricketCanvas.bowlerCamX = 10;
        CricketCanvas.bowlerCamY = k;
        frameTick += 1L;
        // For 6 frames after a run the overview blinks on even ticks, then stays steady.
        if (runTimer < 6 && showRunText) {
            if (frameTick % 2L == 0L) {
                CricketCanvas.ballSprite.drawFrame(CricketCanvas.backGraphics, 2, 2, 2, 0, 0, 0);
                CricketCanvas.ballSprite.drawFrame(CricketCanvas.backGraphics, 3, 5, 4 + l, 0, 0, 0);
                CricketCanvas.ballSprite.drawFrame(CricketCanvas.backGraphics, 3, 10, 4 + k, 0, 0, 0);
            }
        } else {
            CricketCanvas.ballSprite.drawFrame(CricketCanvas.backGraphics, 2, 2, 2, 0, 0, 0);
            CricketCanvas.ballSprite.drawFrame(CricketCanvas.backGraphics, 3, 5, 4 + l, 0, 0, 0);
            CricketCanvas.ballSprite.drawFrame(CricketCanvas.backGraphics, 3, 10, 4 + k, 0, 0, 0);
        }
        // After a boundary the run count is cleared and its flashing text stops.
        if (isRunOutFlag || isOutByField) {
            if (isRunning) {
                setGameMode(2);
            }
            runCount = 0;
            showRunText = false;
        }
        if (runTimer < 6 && showRunText) {
            if (frameTick % 2L == 0L) {
                CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, "|" + runCount + (runCount != 1 ? " RUNS" : " RUN"), 19, 2);
            }
            runTimer++;
            return;
        }
        runTimer = 0;
        showRunText = false;
        CricketCanvas.fontRenderer.drawText(CricketCanvas.backGraphics, "|" + runCount + (runCount != 1 ? " RUNS" : " RUN"), 19, 2);
    }

    /**
     * Puts the ball off screen and clears the shot state.
     */
    public final void resetBall() {
        // -5 places the ball off screen; drawScoreText uses that value to tell a reset ball from
        // one in play.
        startY = -5;
        startX = -5;
        posY = -5;
        posX = -5;
        ballPosY = -5;
        ballPosX = -5;
        accumHeight = 0;
        currentHeight = 0;
        accumY = 0;
        accumX = 0;
        frameIndex = 0;
        stepCount = -1;
        aimZone = -1;
        isLofted = false;
        isTopShot = false;
        isSideShot = false;
        useCamera = false;
        canMove = true;
        isHitRecorded = false;
        ballBounces = 0;
        ballCounted = false;
        isBowlingSetup = false;
        isFirstStroke = true;
        isSpin = false;
        isWicketDown = false;
        isDismissed = false;
        isPostHit = false;
    }

    /**
     * Simulates a delivery to find where it lands, whether it stays on the track
     * and which fielding zone it passes.
     */
    public final void predictLanding(int fromX, int fromY, int angle, int power, int force) {
        // Applies setAimZone to the stored aimZone; values outside 0..4 leave it as it is.
        setAimZone(aimZone);
        int ax = fromX;
        int ay = fromY;
        int sampleX = 0;
        int sampleY = 0;
        int sampleHeight = 0;
        selectedFielder = -1;
        isOnTrack = false;
        aimX = fromX;
        aimY = fromY;
        aimZ = 0;
        frameIndex = 0;
        // In side-drift mode the angle moves by -14, -8, 0, 8 or 14 for aim zones 0..4, as
        // stepBall does after the first flight.
        if (bowlerType == 3) {
            if (aimZone == 0) {
                angle -= 14;
            } else if (aimZone == 1) {
                angle -= 8;
            } else if (aimZone == 2) {
                angle += 0;
            } else if (aimZone == 3) {
                angle += 8;
            } else if (aimZone == 4) {
                angle += 14;
            }
        }
        int[] target;
        // The flight ends at y 14 - (58 - ay) / 4 and peaks at 26 - (58 - ay) / 2, using
        // arithmetic shifts. With ay 50 that is y 12 and a peak of 22.
        int landingX = (target = computeTarget(ax, ay, angle + (aimZone + fromX - releaseOffsetX), power << 1, force))[0];
        computeTrajectory(aimX, landingX, aimY, 14 - (58 - ay >> 2), 0, 26 - (58 - ay >> 1), 0);
        int half = totalFrames >> 1;
        // Simulates frame by frame until the ball reaches the batting line at y 14 +
        // zeroPadding[3]. Height rises for the first half of the frames and falls after.
        while (ay + (aimY >> 14) > 14 + SpriteConstants.zeroPadding[3]) {
            aimX += stepX;
            aimY += stepY;
            if (frameIndex < half) {
                aimZ += accelX;
                accelX -= decelX;
            } else {
                aimZ -= accelX;
                accelX += decelY;
            }
            frameIndex++;
            // Keeps the state at y 28 to find which zone the ball crosses there.
            if (ay + (aimY >> 14) == 28) {
                sampleX = aimX;
                sampleY = aimY;
                sampleHeight = aimZ;
            }
        }
        aimX = ax + (aimX >> 14);
        aimY = ay + (aimY >> 14);
        aimZ >>= 14;
        int landX = aimX;
        int landY = aimY - aimZ;
        // On track means the landing point, height removed, lies in x 64..64 + zeroPadding[2] and
        // y 9..14 + zeroPadding[3]; otherwise isOnTrack stays false.
        if (landX >= 64 && landX <= 64 + SpriteConstants.zeroPadding[2]) {
            if (landY >= 9 && landY <= 14 + SpriteConstants.zeroPadding[3]) {
                isOnTrack = true;
            } else {
                isOnTrack = false;
            }
        }
        int crossX = ax + (sampleX >> 14);
        int crossY = ay + (sampleY >> 14);
        int crossHeight = sampleHeight >> 14;
        int zoneXPos = crossX;
        int zoneYPos = crossY - crossHeight;
        // The grid has 6 columns of 6 pixels from x 46 and 5 rows of 5 pixels from y 3. A crossing
        // at (58, 14) is column 2 and row 2, so zone 2 + 2 * 6 = 14.
        for (int i = 0; i < 6; i++) {
            if (zoneXPos > 45 + 6 * i && zoneXPos <= 45 + 6 * i + 6) {
                for (int j = 0; j < 5; j++) {
                    if (zoneYPos > 2 + 5 * j && zoneYPos <= 2 + 5 * j + 5) {
                        selectedFielder = i + j * 6;
                    }
                }
            }
        }
        if (selectedFielder < 0) {
            selectedFielder = -1;
        }
        frameIndex = 0;
    }

    /**
     * Simulates a delivery and stores the frames at which it crosses the checkpoints.
     */
    public final void predictCrossings(int fromX, int fromY, int angle, int power, int force) {
        // Steps only in x and y, without height, up to the last frame.
        setAimZone(aimZone);
        int ax = fromX;
        int ay = fromY;
        aimX = fromX;
        aimY = fromY;
        aimZ = 0;
        frameIndex = 0;
        // Cleared first, so a checkpoint the ball never reaches keeps only its zoneOffsets value.
        for (int i = 0; i < 3; i++) {
            zoneFrames[i] = 0;
        }
        if (bowlerType == 3) {
            if (aimZone == 0) {
                angle -= 14;
            } else if (aimZone == 1) {
                angle -= 8;
            } else if (aimZone == 2) {
                angle += 0;
            } else if (aimZone == 3) {
                angle += 8;
            } else if (aimZone == 4) {
                angle += 14;
            }
        }
        int[] target;
        int landingX = (target = computeTarget(ax, ay, angle + (aimZone + fromX - releaseOffsetX), power << 1, force))[0];
        computeTrajectory(aimX, landingX, aimY, 14 - (58 - ay >> 2), 0, 26 - (58 - ay >> 1), 0);
        while (frameIndex < totalFrames - 1) {
            aimX += stepX;
            aimY += stepY;
            frameIndex++;
            // The first two checkpoints also record the ball's x three pixels before reaching
            // them.
            if (ay + (aimY >> 14) == checkpoints[0] - 3) {
                zoneXs[0] = ax + (aimX >> 14);
            }
            if (ay + (aimY >> 14) == checkpoints[1] - 3) {
                zoneXs[1] = ax + (aimX >> 14);
            }
            if (ay + (aimY >> 14) == checkpoints[0]) {
                zoneFrames[0] = frameIndex;
            }
            if (ay + (aimY >> 14) == checkpoints[1]) {
                zoneFrames[1] = frameIndex;
            }
            if (ay + (aimY >> 14) == checkpoints[2]) {
                zoneFrames[2] = frameIndex;
            }
        }
        for (int i = 0; i < 3; i++) {
            zoneFrames[i] = zoneFrames[i] + zoneOffsets[i];
        }
    }

    /**
     * Maps an aim selection (0-4) to the aim zone value of the current game mode.
     */
    public final void setAimZone(int targetsSelection) {
        // Mode 1 maps choices 0..4 to -5, -2, 0, 2, 5, mode 2 to -20..20 in steps of 10, and mode
        // 3 keeps 0..4 for the side-drift tables. Other modes or choices leave aimZone unchanged.
        if (bowlerType == 1) {
            if (targetsSelection == 0) {
                aimZone = -5;
                return;
            }
            if (targetsSelection == 1) {
                aimZone = -2;
                return;
            }
            if (targetsSelection == 2) {
                aimZone = 0;
                return;
            }
            if (targetsSelection == 3) {
                aimZone = 2;
                return;
            }
            if (targetsSelection == 4) {
                aimZone = 5;
                return;
            }
        } else if (bowlerType == 2) {
            if (targetsSelection == 0) {
                aimZone = -20;
                return;
            }
            if (targetsSelection == 1) {
                aimZone = -10;
                return;
            }
            if (targetsSelection == 2) {
                aimZone = 0;
                return;
            }
            if (targetsSelection == 3) {
                aimZone = 10;
                return;
            }
            if (targetsSelection == 4) {
                aimZone = 20;
                return;
            }
        } else if (bowlerType == 3) {
            if (targetsSelection == 0) {
                aimZone = 0;
                return;
            }
            if (targetsSelection == 1) {
                aimZone = 1;
                return;
            }
            if (targetsSelection == 2) {
                aimZone = 2;
                return;
            }
            if (targetsSelection == 3) {
                aimZone = 3;
                return;
            }
            if (targetsSelection == 4) {
                aimZone = 4;
            }
        }
    }

    /**
     * Starts a new ball flight from the current ball position.
     *
     * @param height Base height
     * @param angle Shot angle
     * @param power Ball power
     * @param force Shot force
     */
    public final void startShot(int height, int angle, int power, int force) {
        isFlying = true;
        // A lofted delivery keeps the start its caller set (startBatting uses releaseOffsetX/Y); every
        // other flight starts from the ball's ground position.
        if (!isLofted) {
            startX = ballPosX;
            startY = ballPosY;
        }
        baseHeight = height;
        heightStep = 0;
        shotAngle = angle;
        ballPower = power;
        shotPower = force;
        accumX = startX;
        accumY = startY;
        frameIndex = 0;
        accumHeight = 0;
        isLanded = false;
        int[] target = computeTarget(startX, startY, shotAngle, ballPower, shotPower);
        targetX2 = target[0];
        targetY2 = target[1];
        // The flight after the delivery lands aims at y 14 - (58 - startY) / 4 and peaks at 26 -
        // (58 - startY) / 2, so from startY 50 it reaches y 12 with a peak of 22.
        if (isPostHit) {
            isPostHit = false;
            targetHeight = 26 - (58 - startY >> 1);
            targetY2 = 14 - (58 - startY >> 2);
        } else if (isTopShot) {
            targetHeight = baseHeight;
        } else {
            targetHeight = baseHeight + calcPower(power, shotPower);
        }
        // Published so fielders run to where this flight ends.
        targetCenterX = targetX2;
        targetCenterY = targetY2;
        spriteFrame = classifyDirection(startX, startY, targetX2, targetY2);
        computeTrajectory(startX, targetX2, startY, targetY2, baseHeight, targetHeight, heightStep);
    }

    /**
     * Draws the ball's shadow and the ball.
     */
    public final void drawBall() {
        int x;
        int y;
        CricketCanvas.backGraphics.setColor(17, 34, 17);
        // Camera-relative in the ground view, screen coordinates in the batting view. elapsedTicks
        // advances only in the batting view.
        if (useCamera) {
            x = ballPosX - CricketCanvas.cameraX;
            y = ballPosY - CricketCanvas.cameraY;
        } else {
            x = ballPosX;
            y = ballPosY;
            elapsedTicks++;
        }
        CricketCanvas.backGraphics.setColor(17, 34, 17);
        CricketCanvas.backGraphics.drawLine(x, y + 3, x + 2, y + 3);
        CricketCanvas.backGraphics.setColor(255, 255, 255);
        if (useCamera) {
            int sx = posX - CricketCanvas.cameraX;
            int sy = posY - CricketCanvas.cameraY;
            CricketCanvas.backGraphics.fillRect(sx + 1, sy, 1, 3);
            CricketCanvas.backGraphics.fillRect(sx, sy + 1, 3, 1);
            return;
        }
        CricketCanvas.backGraphics.fillRect(posX + 1, posY, 1, 3);
        CricketCanvas.backGraphics.fillRect(posX, posY + 1, 3, 1);
    }

    /**
     * Moves the ball along its flight and starts the next bounce when it lands.
     */
    private void stepBall() {
        if (!isFlying) {
            return;
        }
        // The ball moves only while force remains above 1 and the target is unreached; otherwise
        // it snaps to the target.
        if (shotPower > 1 && (posX != targetX2 || posY != targetY2)) {
            advanceShot(stepCount);
        } else {
            isLanded = true;
            ballPosX = posX = targetX2;
            ballPosY = posY = targetY2;
        }
        // At the end of a flight the next bounce starts from the landing point with fresh
        // accumulators. isHitRecorded marks that at least one bounce has happened.
        if (frameIndex == totalFrames - 1 || isLanded) {
            if (isCatch) {
                isCatch = false;
            }
            startX = ballPosX;
            startY = ballPosY;
            accumHeight = 0;
            currentHeight = 0;
            accumY = 0;
            accumX = 0;
            isHitRecorded = true;
            // The side drift is applied once, to the first bounce's angle.
            if (isSideShot) {
                if (aimZone == 0) {
                    shotAngle -= 14;
                } else if (aimZone == 1) {
                    shotAngle -= 8;
                } else if (aimZone == 2) {
                    shotAngle += 0;
                } else if (aimZone == 3) {
                    shotAngle += 8;
                } else if (aimZone == 4) {
                    shotAngle += 14;
                }
                isSideShot = false;
            }
            isTopShot = false;
            // The delivery's landing turns into the post-hit flight: the angle shifts by aimZone
            // and ballPower doubles. Later bounces keep 60% of ballPower and 90% of force, so
            // force 20 falls to 18, 16, 14 and so on.
            if (isLofted) {
                isLofted = false;
                isPostHit = true;
                shotAngle += aimZone;
                ballPower <<= 1;
                shotPower = shotPower;
            } else {
                shotAngle += 0;
                ballPower = ballPower * 6 / 10;
                shotPower = shotPower * 9 / 10;
            }
            // Another bounce starts only while force remains above 1, the ball may move and no
            // boundary outcome was recorded. currentHeight was just set to 0, so the next flight
            // starts from the ground.
            if (shotPower > 1 && canMove && !isOutByField && !isRunOutFlag) {
                startShot(currentHeight, shotAngle, ballPower, shotPower);
                ballBounces++;
            }
            frameIndex = 0;
            spinOffset = 0;
            spinCounter = 0;
        }
    }

    /**
     * Sums the distance of all bounces of a shot.
     *
     * @param origin Unused
     * @param loft Shot angle
     * @param force Shot force
     * @return Total distance
     */
    public final static int totalDistance(int origin, int loft, int force) {
        int sum = 0;
        // Repeats stepBall's damping (60% loft, 90% force) and sums each flight's range until
        // force reaches 1. Force drops by at least 1 per pass, so the loop ends. With loft 0 each
        // flight rolls 2/3 of force, so force 10 adds 6 first.
        while (force > 1) {
            int range;
            if (loft <= 0) {
                range = (force << 1) / 3 << 16;
            } else {
                range = force * force * sin(loft << 1) / 10;
            }
            loft = loft * 6 / 10;
            force = force * 9 / 10;
            sum += range >> 16;
        }
        return sum;
    }

    /**
     * Slows the ball down and recomputes where it will stop.
     */
    public final void dampen() {
        // Cuts speeds and heights to 60% and force to 70% when ballPower is at least 3, then
        // recomputes the published target from the frames left.
        accumHeight = accumHeight * 6 / 10;
        stepX = stepX * 6 / 10;
        stepY = stepY * 6 / 10;
        decelX = decelX * 6 / 10;
        decelY = decelY * 6 / 10;
        accelX = accelX * 6 / 10;
        baseHeight = baseHeight * 6 / 10;
        if (ballPower >= 3) {
            shotPower = shotPower * 7 / 10;
        }
        updateBallPosition(frameIndex, totalFrames);
    }

    public final void updateBallPosition(final int frame, final int total) {
        int rx = accumX;
        int ry = accumY;
        int remaining;
        // With frames left the position is advanced by that many steps; on the last frame the
        // current ball position alone sets the target.
        if ((remaining = total - 1 - frame) > 0) {
            rx += stepX * remaining;
            ry += stepY * remaining;
        }
        targetCenterX = targetX2 = startX + (rx >> 14);
        targetCenterY = targetY2 = startY + (ry >> 14);
    }

    /**
     * Computes the landing point of a shot from its angle, loft and force.
     */
    public final int[] computeTarget(int fromX, int fromY, int angle, int loft, int force) {
        int[] pos = new int[2];
        int relativeX;
        int relativeY;
        // Flights on the ground use the range form force² · sin(2 · loft) / 10 in 16.16 fixed
        // point. A loft of 1 or less rolls 2/5 of force, and spin after a bounce divides by 6
        // instead of 10.
        if (!isLofted && !isCatch) {
            int power;
            if (loft <= 1) {
                power = (force << 1) / 5 << 16;
            } else if (isHitRecorded && isSpin) {
                power = force * force * sin(loft << 1) / 6;
            } else {
                power = force * force * sin(loft << 1) / 10;
            }
            // Takes magnitudes before the shift so negative offsets round towards zero like
            // positive ones. Example: force 20, loft 15 gives range 19, and angle 90 gives an
            // offset of (0, 19).
            int rawX = (power >> 16) * cos(angle);
            int rawY = (power >> 16) * sin(angle);
            relativeX = Math.abs(rawX) >> 16;
            relativeY = Math.abs(rawY) >> 16;
            if (rawX < 0) {
                relativeX = 0 - relativeX;
            }
            if (rawY < 0) {
                relativeY = 0 - relativeY;
            }
        } else {
            // Lofted and catch flights reuse the stored target. For a catch it is used as an
            // absolute point, otherwise as an offset from the start.
            relativeX = targetX2;
            relativeY = targetY2;
        }
        if (isCatch) {
            pos[0] = relativeX;
            pos[1] = relativeY;
        } else {
            pos[0] = fromX + relativeX;
            pos[1] = fromY + relativeY;
        }
        return pos;
    }

    /**
     * Stops the ball once it rolls low inside the ground.
     */
    public final void checkStop() {
        // Below height 2 the ball keeps no force, so stepBall ends the bounce chain.
        if (currentHeight < 2) {
            shotPower = 0;
        }
        if (canMove && currentHeight < 10 && isWithinRadius(ballPosX, ballPosY, 402, 402, 400)) {
            canMove = false;
        }
    }

    /**
     * Calculates cumulative fielder weights for the landing zone, the difficulty
     * and the batting hand.
     *
     * @param landingX Zone column value
     * @param landingY Zone row value
     * @param focusZone Weight index to halve, or negative for none
     * @return Array of cumulative weights for each fielder
     */
    public final int[] computeFielderWeights(int landingX, int landingY, int focusZone) {
        int sum = 0;
        // Difficulty 0, 1 or 2 moves 0, 10 or 15 weight points onto entries 1 and 4. The over test
        // forces a rebuild when oversFaced is a multiple of 12.
        int extraWeight = extraWeights[difficultyIndex];
        int pattern = classifyZone(landingX, landingY);
        if (CricketCanvas.oversFaced[CricketCanvas.battingSide] / 6 % 2 == 0 && CricketCanvas.oversFaced[CricketCanvas.battingSide] % 6 == 0) {
            forceRebuild = true;
        }
        // Rebuilds from the table row only when the pattern or difficulty changed or a rebuild is
        // forced. The extra points are split half to entry 1 and the rest to entry 4, so 15
        // becomes 7 and 8.
        if (lastPattern != pattern || difficultyIndex != lastDifficulty || forceRebuild) {
            for (int i = 0; i < 10; i++) {
                weights[i] = fielderWeights[pattern][i];
            }
            // speed shifts weight to 1 and 4
            weights[1] += extraWeight >> 1;
            weights[4] += extraWeight - (extraWeight >> 1);
            // normalize
            int i = 0;
            // Takes the same number of points back, one at a time in a round-robin over the other
            // entries that are still above 1, so the row total is unchanged.
            while (extraWeight != 0) {
                if (i != 1 && i != 4 && weights[i] > 1) {
                    weights[i]--;
                    extraWeight--;
                }
                if (++i == 10) {
                    i = 0;
                }
            }
            forceRebuild = false;
        }
        int i = 0;
        // A focus entry gives up half its weight, rounded down. The points go one at a time to
        // other entries above 1, again keeping the total.
        if (focusZone >= 0) {
            int shift = weights[focusZone] >> 1;
            weights[focusZone] -= shift;
            while (shift != 0) {
                if (i != focusZone && weights[i] > 1) {
                    weights[i]++;
                    shift--;
                }
                if (++i == 10) {
                    i = 0;
                }
            }
        }
        currentSide = CricketCanvas.getBowlerSide();
        currentHand = CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot];
        // A change of batting side or hand since the last call requests a mirror of the paired
        // entries.
        if (currentSide != previousSide || currentHand != previousHand) {
            needsSwap = true;
        }
        // After an earlier swap, hand 0 on side 0 or 3, or hand 1 on side 1 or 2, forces another
        // swap to undo it.
        if (needsSwap && (CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot] == 0 && (CricketCanvas.getBowlerSide() == 0 || CricketCanvas.getBowlerSide() == 3)
                || CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot] == 1 && (CricketCanvas.getBowlerSide() == 2 || CricketCanvas.getBowlerSide() == 1)) && hasSwapped) {
            forceSwap = true;
        }
        // Mirroring swaps entries 0 and 2, 3 and 5, and 6 and 8, leaving 1, 4, 7 and 9 in place.
        if (needsSwap && (CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot] == 0 && (CricketCanvas.getBowlerSide() == 2 || CricketCanvas.getBowlerSide() == 1)
                || CricketCanvas.playerBatHand[CricketCanvas.battingSide][CricketCanvas.currentBatterSlot] == 1 && (CricketCanvas.getBowlerSide() == 0 || CricketCanvas.getBowlerSide() == 3) || forceSwap)) {
            int tempVar;
            tempVar = weights[0];
            weights[0] = weights[2];
            weights[2] = tempVar;

            tempVar = weights[3];
            weights[3] = weights[5];
            weights[5] = tempVar;

            tempVar = weights[6];
            weights[6] = weights[8];
            weights[8] = tempVar;
            needsSwap = false;
            hasSwapped = true;
            forceSwap = false;
        }
        // cumulative
        for (int j = 0; j < 10; j++) {
            // Running totals, so weights 10, 3, 4 become 10, 13, 17. The returned array is
            // overwritten by the next call.
            sum += weights[j];
            cumulativeWeights[j] = sum;
        }
        lastPattern = pattern;
        lastDifficulty = difficultyIndex;
        previousSide = currentSide;
        previousHand = currentHand;
        return cumulativeWeights;
    }

    /**
     * Classifies a landing position into one of six weight patterns.
     */
    public final int classifyZone(int x, int y) {
        int zone;
        // Columns 0..4 split by row into patterns 0, 1 and 2. Columns 5..15 give 3 for rows 0 and
        // 1 and 4 otherwise, and any other column, including negatives, gives 5.
        if (x >= 0 && x <= 4) {
            if (y == 0) {
                zone = 0;
            } else if (y == 1) {
                zone = 1;
            } else {
                zone = 2;
            }
        } else if (x >= 5 && x <= 15) {
            if (y != 0 && y != 1) {
                zone = 4;
            } else {
                zone = 3;
            }
        } else {
            zone = 5;
        }
        return zone;
    }

    /**
     * Starts a delivery from the bowler's position.
     */
    public final void startBatting(int landingX, int landingY, int height, int angle, int power, int force) {
        // Starts the delivery clock and clears the previous ball before aiming with the bowler's
        // last pick.
        elapsedTicks = 0;
        resetBall();
        aimZone = CricketCanvas.lastSoundSelection;
        setAimZone(aimZone);
        spinOffset = 0;
        spinCounter = 0;
        // isLofted is set below, so computeTarget adds the stored landingX/landingY to the start.
        // They therefore act as offsets from releaseOffsetX/Y.
        startX = releaseOffsetX;
        startY = releaseOffsetY;
        targetX2 = landingX;
        targetY2 = landingY;
        accumHeight = height;
        // Mode 3 deliveries drift sideways and mode 1 deliveries fly flat.
        if (bowlerType == 3) {
            isSideShot = true;
        } else if (bowlerType == 1 || bowlerType == 3) {
            isTopShot = true;
        }
        int shotAngleValue = angle + landingX;
        isLofted = true;
        isLanded = false;
        isCatch = false;
        startShot(height, shotAngleValue, power, force);
    }

    /**
     * Drives the active fielder towards the ball and decides catches and throws.
     */
    public final static void updateFielding() {
        if (!isInteractive) {
            return;
        }
        // Without a target or an active fielder the nearest fielder is chosen; isRefreshing makes
        // updateFielder aim its run at the new target.
        if (!isTargetSet || activeFielder < 0) {
            isAimSet = false;
            isNearTarget = false;
            selectNearestFielder();
            isRefreshing = true;
        }
        // Actor 14 receiving a throw is done once the ball lies on the ground or is above y 5 on
        // screen.
        if (activeFielder == 14 && isCatch) {
            isFieldIdle = isBallAtRest();
            if (CricketCanvas.sceneActors[0].getBallY() < 5) {
                isFieldIdle = true;
            }
            if (isFieldIdle) {
                isNearTarget = true;
                isAnimReady = true;
            }
        } else if (isCatch && isLanded) {
            isAnimReady = true;
        }
        // A fielder outside the ground stops the chase, and the previous fielder goes back to
        // standing.
        if (!isFielderInRange()) {
            isRefreshing = false;
            isInteractive = false;
            setFielderStateAt(lastFielder, 0);
            return;
        }
        if (CricketCanvas.sceneActors[0].getBallY() < 5) {
            isLowHealth = false;
        }
        // Until the fielder arrives, only arrival is tested. After arriving with the ball close,
        // catch or throw is decided.
        if (!isAimSet) {
            isAimSet = hasReachedTarget();
        } else if (isNearTarget) {
            // A catch is possible before the first bounce, or at actor 14, while the ball is below
            // height 22. A fielder other than 14 holds it when the clock's last two digits are
            // 0..95 (96 in 100).
            if ((isFirstStroke || activeFielder == 14) && CricketCanvas.sceneActors[0].currentHeight < 22) {
                isLowHealth = false;
                boolean high = false;
                if (System.currentTimeMillis() % 100L <= 95L) {
                    high = true;
                }
                if (activeFielder == 14) {
                    high = true;
                }
                // Actor 14 taking the ball while the batsmen run switches to the hand-over state
                // 5.
                if (activeFielder == 14 && gameMode == 1) {
                    isReadyToBowl = true;
                    setFielderStateAt(activeFielder, 5);
                    return;
                }
                if (high || activeFielder == 14) {
                    setFielderStateAt(activeFielder, 4);
                }
                if (high) {
                    isInteractive = false;
                }
                return;
            }
            if (isTargetLocked) {
                return;
            }
            // Otherwise the fielder throws. In camera mode 0 the throw state starts at once and
            // the camera follows the ball; other modes first play the wind-up state 2.
            if (activeFielder != 14) {
                if (CricketCanvas.cameraMode == 0) {
                    isInteractive = false;
                    CricketCanvas.setCameraTarget(CricketCanvas.sceneActors[0], false, true);
                    setFielderStateAt(activeFielder, 3);
                } else if (CricketCanvas.sceneActors[activeFielder].fielderState != 2 && CricketCanvas.sceneActors[activeFielder].fielderState != 3) {
                    setFielderStateAt(activeFielder, 2);
                }
            }
        }
        if (!isNearTarget) {
            isNearTarget = isBallNearActiveFielder();
        }
        if (activeFielder == 14) {
            isFieldIdle = isBallAtRest();
            if (CricketCanvas.sceneActors[0].getBallY() < 5) {
                isFieldIdle = true;
            }
            if (isFieldIdle) {
                isNearTarget = true;
            }
        }
        // Actor 14 reaching the ball ends fielding: the ball lands and actor 14 stands.
        if (isNearTarget) {
            if (activeFielder == 14) {
                isAnimReady = true;
                isLanded = true;
                CricketCanvas.cameraChanged = false;
                setFielderStateAt(14, 0);
                isInteractive = false;
                hasBallCrossed = false;
                return;
            }
            // The checkCatchHeight bands decide a throw (far) or a pick-up (mid). Outside them the
            // fielder stands, or hands over when the ball is farther from the centre.
            checkCatchHeight();
            if (isFieldFar) {
                isInteractive = false;
                isFlying = false;
                CricketCanvas.cameraChanged = false;
                setFielderStateAt(activeFielder, 3);
                return;
            }
            if (isFieldMid) {
                isFlying = false;
                CricketCanvas.cameraChanged = false;
                if (activeFielder == 14) {
                    System.out.println("Chup banh 22222");
                    isLanded = true;
                    isAnimReady = true;
                    isLanded = true;
                    CricketCanvas.cameraChanged = false;
                    setFielderStateAt(14, 0);
                    isInteractive = false;
                    hasBallCrossed = false;
                    return;
                }
                if (CricketCanvas.cameraMode == 0) {
                    isInteractive = false;
                    CricketCanvas.setCameraTarget(CricketCanvas.sceneActors[0], false, true);
                    setFielderStateAt(activeFielder, 3);
                    return;
                }
                if (CricketCanvas.sceneActors[activeFielder].fielderState != 2 && CricketCanvas.sceneActors[activeFielder].fielderState != 3) {
                    setFielderStateAt(activeFielder, 2);
                    return;
                }
            } else {
                if (activeFielder != 14) {
                    isFieldClose = isBallNearFielder();
                    if (isFieldClose) {
                        isTargetSet = false;
                        return;
                    }
                }
                setFielderStateAt(activeFielder, 0);
            }
            return;
        }
        // Still chasing: the fielder stands once at the target, otherwise keeps running.
        if (isAimSet) {
            setFielderStateAt(activeFielder, 0);
        } else {
            setFielderStateAt(activeFielder, 1);
        }
        isFieldIdle = isBallAtRest();
        if (isFieldIdle) {
            isLowHealth = false;
        }
        // A ball that has stopped before the throw makes the next frame choose a fielder again.
        if (isFieldIdle && !hasBallCrossed) {
            isTargetSet = false;
            return;
        }
        isFieldClose = isBallNearFielder();
        // A fielder nearer the centre than the ball hands the chase back if another fielder was
        // active before.
        if (isFieldClose && lastFielder != activeFielder && !hasBallCrossed) {
            isTargetSet = false;
            setFielderStateAt(lastFielder, 0);
        }
    }

    /**
     * Returns true if the active fielder is closer to the pitch center than the ball.
     */
    private static boolean isBallNearFielder() {
        boolean r = false;
        int d = distance(402, 402, CricketCanvas.sceneActors[0].getBallX(), CricketCanvas.sceneActors[0].getBallY());
        // True when the fielder is within 5 pixels beyond the ball's distance from the ground
        // centre.
        if (distance(402, 402, CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY) < d + 5) {
            r = true;
        }
        return r;
    }

    public final static boolean isFielderInRange() {
        return isInRange(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY);
    }

    /**
     * Returns true if the given position lies inside the ground.
     *
     * @param locx X-coordinate
     * @param locy Y-coordinate
     * @return True if inside
     */
    public final static boolean isInRange(final int locx, final int locy) {
        // 139129 is 373 squared, so the test is radius 373 around (402, 402), inside the 375
        // boundary.
        if (sqDist(locx, locy) <= 139129) {
            return true;
        }
        return false;
    }

    /**
     * Returns the squared distance of the given position from the ground's center.
     *
     * @param locx X-coordinate
     * @param locy Y-coordinate
     * @return Squared distance
     */
    public final static int sqDist(final int locx, final int locy) {
        int dx;
        int dy;
        return (dx = locx - 402) * dx + (dy = locy - 402) * dy;
    }

    private static boolean hasReachedTarget() {
        boolean r = false;
        int dist;
        if (isTargetLocked) {
            dist = distance(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY, targetLockX, targetLockY);
        } else {
            dist = distance(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY, targetCenterX, targetCenterY);
        }
        // Arrival means within 2 pixels of the target, or of the locked point after a throw.
        if (dist <= 2) {
            r = true;
        }
        return r;
    }

    public final static int distanceToFielder(final int fielderId, final int x, final int y) {
        return distance(CricketCanvas.sceneActors[fielderId].posX, CricketCanvas.sceneActors[fielderId].posY, x, y);
    }

    /**
     * Sets the catch flags from the ball's height above the ground.
     */
    private static boolean checkCatchHeight() {
        // d is the ball actor's ground y minus its drawn y, its height. Values 10..22 set isFieldFar
        // and 0..9 set isFieldMid, and both are cleared when the ball is out of reach.
        final int d = CricketCanvas.sceneActors[0].getBallY() - CricketCanvas.sceneActors[0].posY;
        isFieldFar = false;
        isFieldMid = false;
        if (d <= 22 && d >= 10) {
            isFieldFar = true;
        } else if (d < 10 && d >= 0) {
            isFieldFar = false;
            isFieldMid = true;
        }
        if (!isBallNearActiveFielder()) {
            isFieldFar = false;
            isFieldMid = false;
        }
        return false;
    }

    /**
     * Returns true if the ball is on the ground at its shadow.
     */
    private static boolean isBallAtRest() {
        final int fx = CricketCanvas.sceneActors[0].posX;
        final int fy = CricketCanvas.sceneActors[0].posY;
        final int fbx = CricketCanvas.sceneActors[0].getBallX();
        final int fby = CricketCanvas.sceneActors[0].getBallY();
        boolean r = false;
        // The drawn and ground positions match only when currentHeight is 0, because both include
        // the same spin offset.
        if (fx == fbx && fy == fby) {
            r = true;
        }
        return r;
    }

    /**
     * Returns true if the ball is within reach of the active fielder.
     */
    public final static boolean isBallNearActiveFielder() {
        // Reach is 15 pixels, or 20 while the throw target is locked.
        int reach = 15;
        if (isTargetLocked) {
            reach = 20;
        }
        boolean r = false;
        if (distanceToFielder(activeFielder, CricketCanvas.sceneActors[0].getBallX(), CricketCanvas.sceneActors[0].getBallY()) <= reach) {
            r = true;
        }
        return r;
    }

    public final static void rollCamFocus() {
        // In canvas mode 7 the roll happens only within radius 187 of the centre. Clock digits
        // 0..40 (41 in 100) focus the camera.
        if (CricketCanvas.currentScreen == 7 && !isWithinRadius(ballPosX, ballPosY, 402, 402, 187)) {
            return;
        }
        final long clockDigits = System.currentTimeMillis() % 100L;
        if (clockDigits <= 40L) {
            isCamFocus = true;
            return;
        }
        if (clockDigits <= 20L) {
            isCamFocus = true;
            return;
        }
        isCamFocus = false;
    }

    public final void initFielder(final int slot) {
        // Slots 5..15 match the 11 spawn rows; any other slot leaves the fielder unset.
        if (slot >= 5 && slot <= 15) {
            fielderSlot = slot;
            resetFielder();
        }
    }

    /**
     * Resets the fielding flags and puts this fielder at its spawn position.
     */
    public final void resetFielder() {
        // The fielding flags are static, so resetting any fielder clears the shared chase state
        // for all.
        isCatch = false;
        fieldCounter = 0;
        targetLockX = 0;
        targetLockY = 0;
        isTargetLocked = false;
        isTargetSet = false;
        isAimSet = false;
        isNearTarget = false;
        isFieldClose = false;
        isFieldFar = false;
        isFieldMid = false;
        isFieldIdle = false;
        isInteractive = false;
        isRefreshing = false;
        lastFielder = -1;
        posX = fielderSpawnTable[fielderSlot - 5][0];
        posY = fielderSpawnTable[fielderSlot - 5][1];
        spriteFrame = fielderSpawnTable[fielderSlot - 5][3];
        fielderState = fielderSpawnTable[fielderSlot - 5][4];
        isFielderVisible = false;
        hasBallCrossed = false;
    }

    /**
     * Returns the animation index for a fielder state and direction.
     */
    private static int computeFielderFrame(int animState, int frameDir) {
        // State 4 faces the ground centre. Directions 1..8 map to frame blocks 20, 25, 30, 35, 0,
        // 5, 10, 15, and the state adds 1, 0, 2, 3 or 4. State 0 facing direction 1 gives frame
        // 21; direction 0 or above 8 uses block 0.
        int f = 0;
        if (animState == 4) {
            frameDir = directionToCenter(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY);
        }
        switch (--frameDir) {
            case 0:
                f = 20;
                break;
            case 1:
                f = 25;
                break;
            case 2:
                f = 30;
                break;
            case 3:
                f = 35;
                break;
            case 4:
                f = 0;
                break;
            case 5:
                f = 5;
                break;
            case 6:
                f = 10;
                break;
            case 7:
                f = 15;
                break;
            default:
                break;
        }
        switch (animState) {
            case 0:
                f++;
                break;
            case 2:
                f += 2;
                break;
            case 3:
                f += 3;
                break;
            case 4:
                f += 4;
                break;
            default:
                break;
        }
        return f;
    }

    /**
     * Returns the direction (1-8) from one point towards another.
     */
    public final static int classifyDirection(final int sx, final int sy, final int tx, final int ty) {
        // The slope is 100 · dy / dx, with dx 0 replaced by 1. From (0, 0), (-10, 0) gives 1, (10,
        // 0) gives 5, (0, -10) gives 3 and (0, 10) gives 7. Slopes of exactly ±40 or ±236 fall to
        // the final branch.
        int dx = sx - tx;
        final int dy = sy - ty;
        int slope = dy * 100;
        if (dx == 0) {
            dx = 1;
        }
        slope = slope / dx;
        int state;
        if (dx < 0) {
            if (slope < -236) {
                state = 7;
            } else if (slope > -236 && slope < -40) {
                state = 8;
            } else if (slope > -40 && slope < 40) {
                state = 1;
            } else if (slope > 40 && slope < 236) {
                state = 2;
            } else {
                state = 3;
            }
        } else if (slope > 236) {
            state = 7;
        } else if (slope < 236 && slope > 40) {
            state = 6;
        } else if (slope < 40 && slope > -40) {
            state = 5;
        } else if (slope < -40 && slope > -236) {
            state = 4;
        } else {
            state = 3;
        }
        return state;
    }

    public final void setFielderState(int newState) {
        // States outside 0..6 are ignored.
        if (newState <= 6 && newState >= 0) {
            fielderState = newState;
        }
    }

    public final static void setFielderStateAt(int actor, int newState) {
        // Only actors 5..15 are fielders, so -1 or the ball actor are ignored.
        if (actor <= 15 && actor >= 5) {
            if (newState <= 6 && newState >= 0) {
                CricketCanvas.sceneActors[actor].setFielderState(newState);
            }
        }
    }

    public final static void setFielderFrameAt(int actor, int frameDir) {
        if (actor <= 15 && actor >= 5) {
            if (frameDir <= 8 && frameDir >= 0) {
                CricketCanvas.sceneActors[actor].setSpriteFrame(frameDir);
            }
        }
    }

    public final void setSpriteFrame(int frameDir) {
        if (frameDir <= 8 && frameDir >= 0) {
            spriteFrame = frameDir;
        }
    }

    public final int directionFromCorner() {
        return classifyDirection(612, 550, posX, posY);
    }

    public final int directionToCenter() {
        return directionToCenter(posX, posY);
    }

    /**
     * Returns the direction (1-8) from the given position towards the ground's center.
     */
    public final static int directionToCenter(final int x, final int y) {
        // Same bands as classifyDirection, but dx is measured target minus source, so the branches
        // test dx > 0. From (302, 402) both give 1.
        int dx = 402 - x;
        final int dy = 402 - y;
        int val = dy * 100;
        if (dx == 0) {
            dx = 1;
        }
        val = val / dx;
        int targetDir;
        if (dx > 0) {
            if (val < -236) {
                targetDir = 7;
            } else if (val > -236 && val < -40) {
                targetDir = 8;
            } else if (val > -40 && val < 40) {
                targetDir = 1;
            } else if (val > 40 && val < 236) {
                targetDir = 2;
            } else {
                targetDir = 3;
            }
        } else if (val > 236) {
            targetDir = 7;
        } else if (val < 236 && val > 40) {
            targetDir = 6;
        } else if (val < 40 && val > -40) {
            targetDir = 5;
        } else if (val < -40 && val > -236) {
            targetDir = 4;
        } else {
            targetDir = 3;
        }
        return targetDir;
    }

    /**
     * Draws all fielders and the throw meter of the active fielder.
     */
    public final static void drawFielders() {
        // Nothing is drawn in view mode 0.
        if (CricketCanvas.viewMode == 0) {
            return;
        }
        for (int i = 5; i < CricketCanvas.sceneActors.length; i++) {
            final int scrx = CricketCanvas.sceneActors[i].posX - CricketCanvas.cameraX;
            final int scry = CricketCanvas.sceneActors[i].posY - CricketCanvas.cameraY;
            // In canvas mode 7 the active fielder gets a marker: part 21 frame 0 once its throw is
            // visible, frame 1 before. While isPlayerHit, a meter is drawn red below 10, cyan
            // below 20 and green after, growing by 2 each frame.
            if (i == activeFielder && CricketCanvas.currentScreen == 7) {
                if (isFielderVisible) {
                    CricketCanvas.batterSprite.paintPartClipped(CricketCanvas.backGraphics, 21, 0, scrx, scry - fielderSpriteOffsetY, 0, 0, 0);
                } else {
                    CricketCanvas.batterSprite.paintPartClipped(CricketCanvas.backGraphics, 21, 1, scrx, scry - fielderSpriteOffsetY, 0, 0, 0);
                }
                if (isPlayerHit) {
                    if (meterValue < 10) {
                        CricketCanvas.backGraphics.setColor(0xFF0000);
                    } else if (meterValue < 20) {
                        CricketCanvas.backGraphics.setColor(0x00FFFF);
                    } else {
                        CricketCanvas.backGraphics.setColor(0x00FF00);
                    }
                    CricketCanvas.backGraphics.fillRect(scrx + 1 - 15, scry - (fielderSpriteOffsetY + 3 + 5) + 1, meterValue - 2, 3);
                    meterValue += 2;
                }
            }
            // Fielders are drawn up to 15 pixels past the left and top edges so partly visible
            // sprites still appear.
            if (scrx >= -15 && scrx <= 128 && scry > -15 && scry <= 160) {
                // Only the active fielder turns to face the ball.
                if (CricketCanvas.sceneActors[i].fielderState == 0) {
                    int dir = classifyDirection(CricketCanvas.sceneActors[i].posX, CricketCanvas.sceneActors[i].posY, CricketCanvas.sceneActors[0].getBallX(), CricketCanvas.sceneActors[0].getBallY());
                    if (i == activeFielder) {
                        CricketCanvas.sceneActors[i].setSpriteFrame(dir);
                    }
                }
                final int f = computeFielderFrame(CricketCanvas.sceneActors[i].fielderState, CricketCanvas.sceneActors[i].spriteFrame);
                // The wind-up plays once, then the active fielder moves to the throw state.
                if (CricketCanvas.sceneActors[i].fielderState == 2) {
                    CricketCanvas.sceneActors[i].drawSprite(f, scrx, scry, false);
                    if (CricketCanvas.sceneActors[i].sprite.isFinished(f)) {
                        setFielderStateAt(activeFielder, 3);
                        CricketCanvas.sceneActors[i].sprite.rewind(f);
                    }
                } else if (CricketCanvas.sceneActors[i].fielderState == 3) {
                    // The thrower faces actor 14. Outside camera mode 0 the throw frame is only
                    // held.
                    if (CricketCanvas.cameraMode != 0) {
                        int dir = classifyDirection(CricketCanvas.sceneActors[i].posX, CricketCanvas.sceneActors[i].posY, CricketCanvas.sceneActors[14].posX, CricketCanvas.sceneActors[14].posY);
                        CricketCanvas.sceneActors[i].setSpriteFrame(dir);
                        isFielderVisible = true;
                        final int f2 = computeFielderFrame(CricketCanvas.sceneActors[i].fielderState, CricketCanvas.sceneActors[i].spriteFrame);
                        CricketCanvas.sceneActors[i].sprite.drawLastFrame(f2, CricketCanvas.backGraphics, scrx, scry);
                    } else {
                        int dir = classifyDirection(CricketCanvas.sceneActors[i].posX, CricketCanvas.sceneActors[i].posY, CricketCanvas.sceneActors[14].posX, CricketCanvas.sceneActors[14].posY);
                        CricketCanvas.sceneActors[i].setSpriteFrame(dir);
                        isFielderVisible = true;
                        final int f2 = computeFielderFrame(CricketCanvas.sceneActors[i].fielderState, CricketCanvas.sceneActors[i].spriteFrame);
                        CricketCanvas.sceneActors[i].drawSprite(f2, scrx, scry, false);
                        if (i >= 0) {
                            boolean anim = CricketCanvas.sceneActors[i].sprite.isFinished(f2);
                            fieldCounter++;
                            // On the first frame the throw is launched, the ball actor is stepped
                            // once, and hasBallCrossed is set so it is not launched again. When
                            // the animation ends the fielder stands and the chase resumes with
                            // actors 14 and 15 eligible.
                            if (fieldCounter >= 0 && CricketCanvas.cameraMode == 0) {
                                if (!hasBallCrossed) {
                                    rollCamFocus();
                                    CricketCanvas.sceneActors[0].throwToKeeper(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY);
                                    CricketCanvas.sceneActors[0].draw();
                                }
                                isFlying = false;
                                isInteractive = false;
                                CricketCanvas.cameraChanged = false;
                                if (anim) {
                                    CricketCanvas.sceneActors[i].sprite.stopAtEnd(f2);
                                    CricketCanvas.sceneActors[i].sprite.rewind(f2);
                                    setFielderStateAt(i, 0);
                                    isTargetSet = false;
                                    isInteractive = true;
                                    isFlying = true;
                                    isFielderVisible = false;
                                    CricketCanvas.cameraChanged = true;
                                }
                                hasBallCrossed = true;
                            } else {
                                CricketCanvas.cameraChanged = false;
                            }
                        }
                    }
                } else {
                    CricketCanvas.sceneActors[i].drawSprite(f, scrx, scry, true);
                }
            }
        }
    }

    public final void drawSprite(int frame, int lx, int ly, boolean camOffset) {
        // Any exception from drawing is swallowed, so that frame is skipped.
        try {
            sprite.drawSequenceAtAnchor(frame, CricketCanvas.backGraphics, lx, ly, camOffset);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Makes the fielder nearest to the ball's target the active one.
     */
    public final static void selectNearestFielder() {
        int mdist = Integer.MAX_VALUE;
        int fid = -1;
        lastFielder = activeFielder;
        for (int i = 5; i < CricketCanvas.sceneActors.length; i++) {
            int dist;
            // Strict less-than keeps the lowest index on ties. Actors 14 and 15 are skipped until
            // the throw has been made.
            if ((i != 14 && i != 15 || hasBallCrossed) && (dist = distanceToFielder(i, targetCenterX, targetCenterY)) < mdist) {
                mdist = dist;
                fid = i;
            }
        }
        activeFielder = fid;
        // With no candidate activeFielder is -1 and nothing else changes.
        if (activeFielder < 5) {
            return;
        }
        setFielderStateAt(activeFielder, 1);
        int dir;
        if ((dir = classifyDirection(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY, targetCenterX, targetCenterY)) == 0) {
            dir++;
        }
        CricketCanvas.sceneActors[activeFielder].setSpriteFrame(dir);
        isTargetSet = true;
    }

    /**
     * Fielding update for the active fielder's current state.
     */
    public final void updateFielder() {
        if (isInteractive) {
            updateFielding();
        }
        if (activeFielder < 0) {
            return;
        }
        switch (CricketCanvas.sceneActors[activeFielder].fielderState) {
            case 0:
                return;
            case 1:
                // On a refresh the run is re-aimed, then the fielder covers 5 trajectory frames
                // per update while inside the ground.
                if (isRefreshing) {
                    CricketCanvas.sceneActors[activeFielder].setRunTarget(targetCenterX, targetCenterY);
                    isRefreshing = false;
                }
                if (isFielderInRange() && activeFielder != 14) {
                    CricketCanvas.sceneActors[activeFielder].advanceShot(5);
                } else {
                    setFielderStateAt(activeFielder, 0);
                }
                // Actor 14 after the hand-over faces pitchCenter and, within 5 pixels of it
                // horizontally, starts state 4. The ball stays frozen meanwhile.
                if (activeFielder == 14 && !isReadyToBowl && isBatReady) {
                    int frameDir = classifyDirection(CricketCanvas.sceneActors[activeFielder].posX, CricketCanvas.sceneActors[activeFielder].posY, pitchCenterX, pitchCenterY);
                    setFielderFrameAt(activeFielder, frameDir);
                    if (Math.abs(CricketCanvas.sceneActors[activeFielder].posX - pitchCenterX) <= 5) {
                        setFielderStateAt(14, 4);
                        isBatReady = false;
                    }
                    isFlying = false;
                    CricketCanvas.cameraChanged = false;
                    return;
                }
                break;
            case 2: {
                isFielderVisible = true;
                final int f = computeFielderFrame(2, CricketCanvas.sceneActors[activeFielder].directionFromCorner());
                // In camera mode 0 the end of the wind-up ends interaction.
                if (CricketCanvas.sceneActors[activeFielder].sprite.isFinished(f) && CricketCanvas.cameraMode == 0) {
                    isInteractive = false;
                    return;
                }
                break;
            }
            case 3:
                isFielderVisible = true;
                // Outside camera mode 0 the throw state only moves the camera.
                if (CricketCanvas.cameraMode != 0) {
                    CricketCanvas.moveCamera();
                    return;
                }
                if (isCamFocus) {
                    isInteractive = false;
                    return;
                }
                break;
            case 4: {
                isFielderVisible = true;
                int frameDir = directionToCenter() % 8;
                setFielderFrameAt(activeFielder, frameDir);
                final int f = computeFielderFrame(4, spriteFrame);
                int current = sprite.currSeqFrame[f];
                int cycles = sprite.getCycleCount(f);
                // Past frame 1 of the animation the outcome is recorded once. Batting outcome 4 is
                // recorded before any throw (fieldCounter 0), and outcome 3 after a throw while
                // the batsmen run. The prompt is 5 after game over, else 7 or 8.
                if (current > 1) {
                    isAnimReady = true;
                    if (fieldCounter == 0) {
                        CricketCanvas.recordBattingOutcome(4, CricketCanvas.currentBatterSlot);
                        CricketCanvas.setPrompt(isGameOver ? 5 : 7);
                    } else if (getGameMode() == 1) {
                        CricketCanvas.recordBattingOutcome(3, CricketCanvas.currentBatterSlot);
                        CricketCanvas.setPrompt(isGameOver ? 5 : 8);
                    }
                    sprite.rewind(f);
                    isFlying = true;
                    return;
                }
                // Both counters at 0 means the animation has not started. Otherwise the ball
                // freezes, and altMenu opens unless bowling is ready.
                if (current <= 0 && cycles <= 0) {
                    break;
                }
                isFlying = false;
                CricketCanvas.cameraChanged = false;
                if (!isReadyToBowl) {
                    CricketCanvas.altMenu = true;
                    return;
                }
                break;
            }
            case 5:
                // The hand-over runs once per reset: actor 14 starts running and the ball is
                // frozen.
                if (isReadyToBowl) {
                    isReadyToBowl = false;
                    CricketCanvas.cameraChanged = false;
                    isFlying = false;
                    isInteractive = false;
                    isRefreshing = false;
                    setFielderStateAt(14, 1);
                    isBatReady = true;
                }
                break;
            default:
                break;
        }
    }

    public Collision(final int role, final Sprite actorSprite) {
        // Roles 6 and up leave state at -1 and sprite unset, so draw does nothing for them.
        if (role >= 6) {
            return;
        }
        state = role;
        sprite = actorSprite;
    }

    /**
     * Throws the ball from the given position back towards the keeper.
     */
    public final void throwToKeeper(final int px, final int py) {
        isFielding = true;
        // isFielding is set before the check, so running logic treats the throw as started even
        // when actor 14 holds the ball.
        if (activeFielder == 14) {
            return;
        }
        setPosX(px);
        setPosY(py);
        // The return point lies 2 pixels from pitchCenter along the reversed shot angle. Shot
        // angle 30 gives 210, offsets -2 and -1, and the point (400, 352).
        int returnAngle = (shotAngle + 180) % 360;
        int targetXw = pitchCenterX + cosScaled(returnAngle, 2);
        int targetYw = pitchCenterY + sinScaled(returnAngle, 2);
        int dx;
        int dy;
        if (isCamFocus) {
            dx = posX - 402;
            dy = getBallY() - 353;
        } else {
            dx = posX - targetXw;
            dy = getBallY() - targetYw;
        }
        CricketCanvas.sceneActors[14].setPosX(targetXw);
        CricketCanvas.sceneActors[14].setPosY(targetYw);
        // Force grows with the square root of the distance: a distance of 90 gives sqrt(1000) =
        // 31.
        int power = sqrt((sqrt(dx * dx + dy * dy) + 10) * 10);
        isBadShot = false;
        isFirstStroke = true;
        // The lock sends chasing fielders to actor 14's new position instead of the ball's target.
        isTargetLocked = true;
        targetLockX = CricketCanvas.sceneActors[14].posX;
        targetLockY = CricketCanvas.sceneActors[14].posY;
        CricketCanvas.setCameraTarget(CricketCanvas.sceneActors[0], false, true);
        if (isCamFocus) {
            targetX2 = 402;
            targetY2 = 353;
        } else {
            targetX2 = targetXw;
            targetY2 = targetYw;
        }
        // isBowlingSetup makes a later boundary count as four, and isCatch makes computeTarget use
        // targetX2/targetY2 as an absolute point.
        isBowlingSetup = true;
        isCatch = true;
        startShot(10, returnAngle, 15, power);
        isFlying = true;
    }

    /**
     * Moves this actor n steps along its trajectory and updates the ball position.
     */
    public final void advanceShot(int n) {
        stepCount = n;
        // half is the frame where the vertical motion reverses.
        int half = totalFrames >> 1;
        // A fielder outside the ground stops and stands.
        if (state == 1 && !isInRange(posX, posY)) {
            isInteractive = false;
            setFielderStateAt(fielderSlot, 0);
            return;
        }
        // Applies up to n frames but never steps past the last frame. Only a flying ball actor
        // integrates height; top and side shots use a flattened profile.
        if (posX != targetX2 || posY != targetY2) {
            for (int i = 0; i < stepCount; i++) {
                accumX += stepX;
                accumY += stepY;
                if (state == 0 && isFlying) {
                    if (!isTopShot && !isSideShot) {
                        if (frameIndex < half) {
                            accumHeight += accelX;
                            accelX -= decelX;
                        } else {
                            accumHeight -= accelX;
                            accelX += decelY;
                        }
                    } else if (frameIndex < 1) {
                        accumHeight = 0;
                        accumHeight += half * accelX >> 1;
                        accelX -= half * decelX;
                        frameIndex *= half;
                    } else {
                        accumHeight -= accelX >> 1;
                        accelX += decelY >> 1;
                    }
                }
                if (frameIndex >= totalFrames - 1) {
                    break;
                }
                frameIndex++;
            }
        } else if (state == 0) {
            frameIndex = totalFrames - 1;
        } else if (state == 1) {
            int actorState;
            if ((actorState = CricketCanvas.sceneActors[activeFielder].fielderState) == 1 || actorState == 0) {
                selectNearestFielder();
            }
            if (isTargetLocked) {
                setRunTarget(targetLockX, targetLockY);
            } else {
                setRunTarget(targetCenterX, targetCenterY);
            }
        }
        if (state == 0) {
            // Side shots drift by one pixel every 5 calls for zones 1 and 3 and every 3 calls for
            // zones 0 and 4. The drift reverses after totalFrames / (2 · stepCount) calls: 60
            // frames at 6 steps reverses after 5. Zone 2 does not drift.
            if (isSideShot) {
                // the ball drifts sideways in the first half of the flight and back in the second
                if (spinCounter < totalFrames / (stepCount << 1)) {
                    spinCounter++;
                    if (aimZone != 0 && aimZone != 4) {
                        if ((aimZone == 1 || aimZone == 3) && spinCounter % 5 == 0) {
                            if (aimZone == 1) {
                                spinOffset++;
                            } else {
                                spinOffset--;
                            }
                        }
                    } else if (spinCounter % 3 == 0) {
                        if (aimZone == 0) {
                            spinOffset++;
                        } else {
                            spinOffset--;
                        }
                    }
                } else {
                    spinCounter++;
                    if (aimZone != 0 && aimZone != 4) {
                        if ((aimZone == 1 || aimZone == 3) && spinCounter % 5 == 0) {
                            if (aimZone == 1) {
                                spinOffset--;
                            } else {
                                spinOffset++;
                            }
                        }
                    } else if (spinCounter % 3 == 0) {
                        if (aimZone == 0) {
                            spinOffset--;
                        } else {
                            spinOffset++;
                        }
                    }
                }
            }
            // The ground position follows the flight, including the drift.
            ballPosX = startX + (accumX >> 14) + spinOffset;
            ballPosY = startY + (accumY >> 14);
        }
        // The drawn position is the ground position raised by the height, which never goes below
        // 0.
        posX = startX + (accumX >> 14) + spinOffset;
        currentHeight = (accumHeight >> 14) + baseHeight;
        if (currentHeight < 0) {
            currentHeight = 0;
        }
        posY = startY + (accumY >> 14) - currentHeight;
        // The delivery counts as active from its first movement.
        if (isLofted && !isActive) {
            isActive = true;
        }
        // When the ball reaches y 27 or less while the canvas cursor is in x 50..74, y 55..63,
        // bowling outcome 1, 1 is recorded once, guarded by isMenuActive.
        if (ballPosY <= 27 && !isGameOver && !isWicketDown && !isMenuActive && CricketCanvas.cursorX >= 50 && CricketCanvas.cursorX <= 74 && CricketCanvas.cursorY >= 55 && CricketCanvas.cursorY <= 63) {
            isMenuActive = true;
            CricketCanvas.setPrompt(5);
            CricketCanvas.recordBowlingOutcome(1, 1);
        }
        int actorState;
        // A landed ball makes the active fielder re-choose when it is standing or running.
        if (state == 1 && isLanded && ((actorState = CricketCanvas.sceneActors[activeFielder].fielderState) == 1 || actorState == 0)) {
            selectNearestFielder();
        }
    }

    /**
     * Starts a straight run from the current position to the given target.
     */
    public final void setRunTarget(int tx, int ty) {
        // A run is a straight flight with zero heights, starting from the current position.
        startX = accumX = posX;
        startY = accumY = posY;
        targetX2 = tx;
        targetY2 = ty;
        frameIndex = 0;
        computeTrajectory(posX, targetX2, posY, targetY2, 0, 0, 0);
    }

    /**
     * Computes the per-frame steps (14-bit fixed point) of a flight from one point
     * to another with the given start, middle and end heights.
     */
    public final void computeTrajectory(int x1, int x2, int y1, int y2, int h1, int hMid, int h2) {
        // endHeight and peak extend the given heights so that hMid is the middle of the arc.
        // Frames follow the longest of dx, dy and the arc, so the leading axis moves one pixel (1
        // << 14) per frame. Example: dx 30, dy 10 and heights 0, 10, 0 give an arc of 40, 40
        // frames, stepX 12288, stepY 4096, accelX 16384 and decelX 819.
        int endHeight = 2 * h2 - h1;
        int peak = hMid + (hMid - h1);
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int rise = Math.abs(peak - h1);
        int fall = Math.abs(peak - endHeight);
        int arc = rise + fall;
        if (dx >= dy && dx >= arc && dx > 2) {
            totalFrames = dx;
            stepX = (dx << 14) / dx;
            stepY = (dy << 14) / dx;
            accelX = (rise << 14) / (dx >> 1);
            accelY = (fall << 14) / (dx >> 1);
        } else if (dy >= dx && dy >= arc && dy > 2) {
            totalFrames = dy;
            stepX = (dx << 14) / dy;
            stepY = (dy << 14) / dy;
            accelX = (rise << 14) / (dy >> 1);
            accelY = (fall << 14) / (dy >> 1);
        } else if (arc >= dx && arc >= dy && arc > 2) {
            totalFrames = arc;
            stepX = (dx << 14) / arc;
            stepY = (dy << 14) / arc;
            accelX = (rise << 14) / (arc >> 1);
            accelY = (fall << 14) / (arc >> 1);
        } else if (dx <= 2 && dx >= 0 && dy <= 2 && dy >= 0 && arc <= 2 && arc >= 0) {
            totalFrames = 0;
            stepX = 0;
            stepY = 0;
            accelX = 0;
            accelY = 0;
        }
        // At least one frame, so the divisions below never divide by zero.
        if (totalFrames <= 0) {
            totalFrames = 1;
        }
        decelX = 2 * accelX / totalFrames;
        decelY = 2 * accelY / totalFrames;
        // Signs are applied last, and only for differences of 2 pixels or more.
        if (x2 < x1 && dx >= 2) {
            stepX = 0 - stepX;
        }
        if (y2 < y1 && dy >= 2) {
            stepY = 0 - stepY;
        }
        // A spinning ball given a one-pixel move lands at once.
        if (dx < 2 && dx > 0 && dy < 2 && dy > 0 && arc < 2 && arc > 0 && isSpin) {
            isLanded = true;
        }
    }

    private void setHeight(int h) {
        // Converts a pixel height to the 14-bit fixed point used by accumHeight, less the base
        // height that advanceShot adds back.
        accumHeight = h - baseHeight;
        accumHeight <<= 14;
    }

    public final int getBallX() {
        return ballPosX;
    }

    public final int getBallY() {
        return ballPosY;
    }

    public final void setBallX(int x) {
        // Moves the flight origin to the new ground position and zeroes the offset, so the next
        // step starts there.
        ballPosX = x;
        startX = x;
        accumX = 0;
    }

    public final void setBallY(int y) {
        ballPosY = y;
        startY = y;
        accumY = 0;
    }

    public final void setPosX(int x) {
        posX = x;
        // The ball actor keeps its ground position in step, and the height drops back to the base.
        if (state == 0) {
            ballPosX = x;
        }
        startX = x;
        currentHeight = baseHeight;
    }

    public final void setPosY(int y) {
        posY = y;
        startY = y;
        if (state == 0) {
            ballPosY = y;
        }
    }

    public static final int getBallPower() {
        return ballPower;
    }
}
