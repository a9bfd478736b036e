import java.util.Random;

public final class PlayState {
  /**
   * Compared with currentTeam() to choose attacking or defending tip text in drawTip, and whether
   * a completed run in updateRunning plays the sound.
   */
  public static int ballSide = 0;
  /**
   * Top of the current help panel; drawMessage sets it to the panel's row minus 20, so -1 for the
   * key list and 43 for every other panel.
   */
  public static int messageY = 0;
  /**
   * Index 0 is empty so entries 1 to 9 line up with the numbered rows drawn by drawMessage;
   * entries 2 and 5 carry the same label.
   */
  public static final String[] shotNames = {"", "LATE CUT", "DEFENCE", "HOOK", "SQ DRV", "DEFENCE", "SWEEP", "COVER ",
      "STR DRV", "ON DRV"};
  /**
   * Per-frame copy of shotNames that drawMessage may reorder for the mirrored side.
   */
  public static String[] shotLabels = new String[shotNames.length];
  public static boolean messageHidden = false;
  public static boolean showMessage = true;
  public static int drawCounter = 0;
  /**
   * -1 means no panel; 0 to 7 select a panel in drawMessage.
   */
  public static int messageType = -1;
  /**
   * Set by requestTip and cleared by drawTip, so each request repaints the tip screen exactly
   * once.
   */
  public static boolean redrawPending;
  public static int messageIndex = 0;
  /**
   * Shared scratch text reused by the score banner, the press prompt, updateMessage and
   * drawRunCounter; whichever draws last leaves its text here.
   */
  public static String message = "";
  public static int messageStyle;
  /**
   * The want flags are set during the swing in updateBatting; batting state 3 turns the chosen one
   * into the matching press flag, which drawScore shows as a prompt until it has scrolled off.
   */
  public static boolean wantDefend = false;
  public static boolean wantAttack = false;
  public static boolean pressDefend = false;
  public static boolean pressAttack = false;
  /**
   * Horizontal position and frame count shared by the score banner and the press prompt: 128 puts
   * text just past the right edge, and each scrolling frame subtracts 20.
   */
  public static int messageX = 128;
  public static int messageFrames = 0;
  public static boolean messageActive = false;
  public static boolean messageDone = false;
  public static int messageWait = 0;
  /**
   * Last score pair the banner has shown; drawScore starts a banner whenever the live scores
   * differ from these and adopts the live scores once the banner has left the screen.
   */
  public static int lastHome = 0;
  public static int lastAway = 0;
  public static boolean scoreShowing = false;
  public static int lastHalf = 0;
  public static boolean cameraOn = false;
  public static boolean initialised = false;
  /**
   * Five points drawn by drawMarkers in four copies reflected through x 462 and y 462 as 924 - v,
   * so (189, 373) also appears at (735, 373), (189, 551) and (735, 551).
   */
  public static final int[] markerX = {189, 199, 232, 282, 343};
  public static final int[] markerY = {373, 310, 253, 212, 191};
  // sine values for 0..90 degrees in 16.16 fixed point
  private static final int[] arcTable = {0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625,
      14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752,
      30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852,
      44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963,
      55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328,
      62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446,
      65496, 65526, 65536};
  /**
   * Scratch rectangle (left, top, width, height) that canIntercept refills on every call.
   */
  public static int[] zoneRect = {0, 0, 0, 0};
  /**
   * Offset from the batsman sprite to the point used to pick the deflection quadrant, indexed by
   * Game.pitchZones[matchIndex][ownSide].
   */
  public static int[] markerDx = {6, 1};
  public static int[] markerDy = {-11, -10};
  /**
   * Point lists and paddings read only by setupLayout, which reduces them to fieldLeft, fieldTop,
   * fieldWidth and fieldHeight and then drops them.
   */
  public static int[][] ballPositions;
  public static int[][] ballPositionsY;
  public static int[][] padX;
  public static int[][] padY;
  public static int[] minX;
  public static int[] minY;
  public static int[] sizeX;
  public static int[] sizeY;
  public static int fieldLeft = 0;
  public static int fieldTop = 0;
  public static int fieldWidth = 0;
  public static int fieldHeight = 0;
  /**
   * Cleared by checkCircle once a low ball passes radius 393; while it stays true updateFlight
   * keeps relaunching the ball after each bounce, and move's snap-to-target test needs it false.
   */
  public static boolean firstTouch = true;
  /**
   * Roles 4 and 8 get separate handling: they are avoided when a cell lists another role, chosen
   * on purpose in planPass sub-state 3, and allowed a late kick in batting state 3. Their stepMax
   * is 5, so the distance band is 5 / 8 = 0 wide and aimDistance is always exactly 0.
   */
  public static final int[] specialRoles = {4, 8};
  /**
   * Column indexes into each playerTable row: [0] holds a stat added to the planPass hold-back
   * threshold and [1] the number of role triples that follow.
   */
  public static int statIndex = 0;
  public static int countIndex = 1;
  /**
   * 30 rows, one per grid cell chosen by predictZone (6 columns by 5 rows, cell = column + 6 *
   * row). Each row is {stat, n, then n triples of roleIndex, xBias, zBias}, with the first triple
   * at playerStart.
   */
  public static int[][] playerTable = new int[30][];
  /**
   * For each roleIndex, one [min, max] angle pair in degrees per pitch side; applyKick draws
   * aimAngle from it and folds results above 360 back by 360.
   */
  public static final int[][][] zoneRanges = {{{0, 0}, {0, 0}}, {{195, 250}, {290, 345}}, {{295, 345}, {210, 250}},
      {{150, 195}, {345, 390}}, {{60, 100}, {60, 100}}, {{110, 150}, {30, 70}}, {{70, 110}, {70, 110}},
      {{30, 70}, {110, 150}}, {{60, 100}, {60, 100}}, {{330, 390}, {150, 210}}};
  /**
   * maxRange and minRange bound aimPower, stepMax and stepMin bound aimDistance, per roleIndex;
   * applyKick slices each span into equal bands and picks a band from the role's biases.
   */
  public static final int[] maxRange = {100, 75, 100, 100, 25, 75, 100, 95, 35, 100};
  public static final int[] minRange = {10, 30, 50, 55, 10, 60, 50, 60, 20, 55};
  /**
   * Per roleIndex slack subtracted, together with hitRadius, from reachMax[2] to decide when
   * ticksSince is late enough for the batsman to swing.
   */
  public static final int[] reachMargin = {0, 6, 4, 4, 7, 4, 6, 5, 6, 5};
  public static final int[] stepMax = {55, 70, 85, 85, 5, 85, 85, 85, 5, 60};
  public static final int[] stepMin = {0, 0, 30, 0, 0, 0, 0, 0, 0, 0};
  /**
   * Percent chances read by planPass: row = sub-state 0 to 4, column = tier 0 to 2. Rows 0 and 3
   * get extra terms (player stat and bonusT, or penaltyI) before the roll is compared.
   */
  public static final int[][] tackleChance = {{-10, -5, 0}, {65, 80, 90}, {30, 40, 50}, {60, 55, 50}, {75, 85, 90},
      {0, -10, -20}, {30, 20, 10}, {-20, -30, -30}, {5, 10, 15}};
  /**
   * For each roleIndex, the zones that count as a clean connection; applyKick treats a zone
   * outside this row as a miss under some conditions.
   */
  public static final int[][] passTable = {{0, 0, 0, 0, 0}, {-1, -1, 6, -1, -1}, {-1, -1, 3, -1, -1},
      {-1, -1, 3, -1, -1}, {4, 4, 5, 5, 6}, {-1, -1, 3, -1, -1}, {-1, -1, 5, -1, -1}, {-1, -1, 4, -1, -1},
      {4, 5, 6, 6, 7}, {-1, -1, 4, -1, -1}};
  /**
   * Per roleIndex animation frame numbers: the AI swing applies the kick from frame hitRadius - 2
   * on and sends its signal at frame hitRadius - 1.
   */
  public static byte[] hitRadius = {0, 5, 3, 4, 5, 3, 5, 4, 5, 5};
  /**
   * Per roleIndex five ordered zones or frame numbers: [2] is the middle one that sets fullCover,
   * [0] splits facing left from right on a miss, and [4] is the latest animation frame at which a
   * human swing can still connect.
   */
  public static final int[][] kickTargets = {{0, 0, 0, 0, 0}, {5, 5, 6, 6, 7}, {2, 3, 3, 4, 4}, {4, 4, 5, 5, 6},
      {4, 4, 5, 5, 6}, {2, 2, 3, 3, 4}, {4, 4, 5, 5, 6}, {2, 2, 3, 3, 4}, {4, 5, 6, 6, 7}, {3, 4, 4, 5, 5}};
  public static byte[] sideSwap = {0, 1, 4, 2, 3, 8, 9, 5, 6, 7};
  /**
   * Seeded from the clock, so each run gives a different sequence.
   */
  public static Random rng = new Random(System.currentTimeMillis());
  public static int aimAngle = 0;
  public static int aimDistance = 0;
  public static int aimPower = 0;
  public static int aimHeight = 0;
  public static int state = 0;
  public static int roleIndex = 0;
  public static boolean readyToMove = true;
  public static boolean swinging = false;
  public static boolean kickStarted = false;
  public static int animIndex = 0;
  public static int zBias = 0;
  public static int xBias = 0;
  public static boolean isKicking = false;
  public static boolean passDone = false;
  public static boolean stopped = false;
  public static boolean passed = false;
  public static boolean pendingAction = false;
  public static boolean ballLoose = false;
  public static boolean ballOut = false;
  public static boolean lostBall = false;
  public static boolean aiControlled = false;
  public static boolean inPlay = false;
  /**
   * First triple slot in a playerTable row: countIndex + 1 = 2.
   */
  public static final int playerStart = countIndex + 1;
  /**
   * 0, 1 or 2, set by updateTier from the side's table value and the difficulty; it selects the
   * tackleChance column and how often applyKick downgrades a human middle-zone hit.
   */
  public static int tier = 2;
  public static int targetZone = 0;
  public static boolean hasPassed = false;
  public static boolean wantsShot = false;
  public static boolean fullCover = false;
  public static int phaseIndex = 0;
  public static boolean noTarget = false;
  public static int bonusT = 0;
  public static int bonusS = 0;
  public static int penaltyH = 0;
  public static int penaltyI = 0;
  public static int lastRole = 100;
  public static int roleRepeats = 0;
  public static int subState = 0;
  public static int shotTries = 0;
  private static int aimBias = 0;
  private static int keeperCount = 0;
  private static boolean fired = false;
  private static int aimBase = 0;
  public static int spriteX = 63;
  public static int spriteY = 30;
  public static boolean freshSwitch = true;
  public static boolean aimSet = false;
  public static boolean canStrike = true;
  public static boolean stopPending = false;
  public static boolean passReady = false;
  public static boolean facingRight = false;
  private static boolean kickTriggered = false;
  public static int shiftX = 0;
  public static int shiftY = 0;
  public static int animAction = 0;
  private static boolean choiceMade = false;
  private static int passRoll;
  /**
   * Grid cells for which planPass sub-state 0 may decide to hold back (noTarget) instead of
   * choosing a shot.
   */
  private static int[] passRoles = {0, 6, 12, 18, 24, 5, 11, 17, 23, 29, 1, 4, 7, 10};
  private static int swapOffset = 0;
  /**
   * Runner phase read by updateRunning: 0 start a run, 1 running, 2 waiting at an end, 3 turn
   * back, 4 start the next run.
   */
  public static int phase = 2;
  /**
   * Completed runs this play; its parity tells which end (y 425 or 515) the runners left from.
   */
  public static int rally = 0;
  public static boolean goingBack = false;
  public static boolean kickoffDone = false;
  private static boolean overHalf = false;
  public static boolean forceRun = false;
  public static int ballDist = 0;
  public static int screenY1 = 0;
  public static int screenX2 = 0;
  public static int screenX1 = 0;
  public static int screenY2 = 0;
  public static int spriteLeft = 0;
  public static int spriteRight = 0;
  /**
   * Length of one run in world units: the runners travel between y 425 and 515, 90 apart.
   */
  public static int maxDist = 90;
  /**
   * Point that throwBack aims the return at and that runner distance estimates measure the ball
   * from.
   */
  public static int goalX = 460;
  public static int goalY = 405;
  public static int threshold = 0;
  public static boolean waiting = false;
  public static int distanceA = 0;
  public static boolean kicked = false;
  public static boolean shown = true;
  public static boolean pending = false;
  public static int flashCount = 0;
  public static long tick = 0L;
  public static boolean flashing = true;
  public static int ticksSince = 0;
  /**
   * Step counts used to time the swing: predictHeights fills reachLow, predictCrossings fills
   * reachHigh as its own step plus reachLow, and updateBatting compares ticksSince with
   * reachMax[2].
   */
  public static int[] reachMax = new int[3];
  public static int[] reachLow = new int[3];
  public static int[] reachHigh = new int[3];
  public static int[] reachDist = new int[2];
  public int lastBallHeight = 0;
  private int startX = 0;
  private int startY = 0;
  private int targetX = 0;
  private int targetY = 0;
  private int curveOffHeight = 0;
  private int curveZ = 0;
  private int curveLength = 0;
  /**
   * Offsets from startX/startY in 14-bit fixed point; move adds pathDx and pathDy each step and
   * shifts right by 14 to get whole units.
   */
  private int curX = startX;
  private int curY = startY;
  private int ballHeight = 0;
  private int curZ = 0;
  private int pathDx = 0;
  private int pathDy = 0;
  /**
   * Vertical arc rates from setupPath: riseSpeed shrinks by riseDecel in the first half of a path
   * and grows by fallDecel in the second, so curZ climbs and then falls.
   */
  private int riseSpeed = 0;
  private int fallSpeed = 0;
  public int pathLength = 0;
  private int riseDecel = 0;
  private int fallDecel = 0;
  public static int initialAngle = 0;
  private static int kickDistance = 0;
  public static int kickPower = 0;
  private int pathIndex = 0;
  /**
   * Aim mode (1, 2 or 3) that setAimOffset reads to turn a lane 0..4 into an offset; mode 3 also
   * gives the ball side spin in throwIn.
   */
  public static int lastAim = -1;
  public static int aimOffset = -1;
  /**
   * Steps the ball advances per frame in move; updateRunnerSpeed sets it from kickPower and
   * predictHeights sets 4. updateRunning divides by bestRunner + 1, so -1 must not reach it there.
   */
  public static int bestRunner = -1;
  public static boolean sideSpin = false;
  public static boolean inFlight = false;
  public static boolean isPassing = false;
  public static boolean ballArrived = false;
  public static boolean goalScored = false;
  public static boolean foulCalled = false;
  public static boolean bounced = false;
  public static boolean ballStopped = false;
  private static boolean canCatch = true;
  public static boolean fastPass = false;
  public static int spareCount = 0;
  public static int spareScale = 1;
  public static int launchX = 0;
  public static int launchY = 0;
  public static int spareOffset = 0;
  private static int simX = 0;
  private static int simY = 0;
  private static int simZ = 0;
  /**
   * Grid cell chosen by predictZone, 0..29 as column + 6 * row, or -1 when the ball crossed no
   * cell.
   */
  public static int pickedRole = -1;
  public static boolean inGoalArea = false;
  /**
   * Set while the ball is thrown back; computeTarget then returns the stored target unchanged and
   * heightFor uses its low factors.
   */
  public static boolean lastPass = false;
  private static boolean skipMark = false;
  /**
   * 0..2 from updateBowlerTier and an index into speedBonus, so a lower bowlerSkill gives a larger
   * bonus in buildTaskRanks.
   */
  public static int kickType = 0;
  private static int prevKickType = 0;
  private static int[] speedBonus = {0, 10, 15};
  private static int sideIndex = Game.currentBowler;
  private static int lastSideIdx = 0;
  /**
   * Six rows of ten task weights, chosen by formationFor; buildTaskRanks copies a row into
   * taskCounts and accumulates it.
   */
  private static int[][] formations = {{10, 3, 4, 13, 15, 5, 15, 10, 2, 20}, {10, 10, 5, 20, 15, 5, 20, 10, 2, 3},
      {7, 5, 4, 20, 12, 8, 20, 16, 3, 5}, {10, 30, 8, 10, 25, 5, 5, 5, 1, 1},
      {15, 20, 15, 15, 20, 3, 5, 5, 1, 1}, {5, 35, 10, 10, 30, 0, 5, 5, 0, 0}};
  /**
   * Maps team order entries to the taskCounts slots that gain 5 when the bowler changes.
   */
  private static int[] planIndex = {5, 2, 1, 0, 3, 6, 7, 8};
  private static int[] taskCounts = new int[10];
  private static int[] playerTaskRanks = new int[10];
  private static int lastFormation = -1;
  private static boolean mirrorPending = false;
  private static boolean mirrored = false;
  private static boolean mirrorForced = false;
  private static int prevSide = 0;
  private static int curSide = 0;
  private static int curKey = 0;
  private static int prevKey = 0;
  private static boolean forceRebuild = false;
  public static boolean needsRoles = false;
  public static int backCount = 0;
  public static int fwdCount = 0;
  public static int midCount = 0;
  /**
   * Outfield indices, counted in rolesTable order with the code-3 entry left out, grouped by role
   * code 0, 1 and 2 and sorted by ascending skill.
   */
  public static int[] backIdx;
  public static int[] midIdx;
  public static int[] fwdIdx;
  public static int keeperIndex = 0;
  public static int bowlerSlot = 0;
  public static int bowlerSkill = 0;
  public static int bowlerTier = 0;
  /**
   * Per-over outfield index and the role code it came from; built by buildBowlingOrder and read by
   * updateBowler with over = clock / 6.
   */
  public static int[] bowlingOrder;
  public static int[] bowlingRoles;
  private static boolean pursuing = false;
  private static boolean hasChased = false;
  private static boolean chasing = false;
  private static boolean ballNear = false;
  private static boolean nearby = false;
  private static boolean inRange = false;
  private static boolean ballOnSpot = false;
  public static boolean moving = false;
  public static boolean stepDone = false;
  private static int prevRole = -1;
  public static boolean aiPass = false;
  public static boolean quickPass = false;
  public static boolean inSequence = false;
  /**
   * Per-instance fielder state 0..8 that drawFielders and updateFielder act on: 1 running, 2
   * pick-up, 3 throw, 4 catch, 5 dive, 6 slide, 7 start player 14 running, 0 standing.
   */
  private int playerState = -1;
  private int selectedRole = 0;
  public static boolean chaseFlag = false;
  public static boolean keepFlag = false;
  public static int[][] spawnTable;
  public static boolean passing = false;
  public static int passX = 0;
  public static int passY = 0;
  private static boolean ballTaken = false;
  private static int tickCount = 0;
  public static int shadowOffset = 0;
  private static int ballCarrier = -1;
  /**
   * 0..30, raised by drawMeter and the pick-up; throwBack turns it into throw power.
   */
  public static int catchProgress = 0;
  private static int ballOffX = 0;
  private static int ballOffY = 0;
  /**
   * Index into Game.players of the current chaser; fielders are 5 and up, and player 14 has its
   * own branches throughout.
   */
  public static int activePlayer = 0;
  public static boolean shootPending = false;
  public static boolean shotReady = true;
  public static boolean keeperRunning = false;
  public int role = -1;
  public int posX = 0;
  public int posY = 0;
  public Sprite sprite;
  /**
   * Ground position of the ball, shared by all instances; for the ball instance posY is this y
   * minus ballHeight, while x matches.
   */
  private static int ballWorldX = 0;
  private static int ballWorldY = 0;
  /**
   * Current landing point, updated by launch and predictLanding; fielders run to it and
   * pickNearest measures from it.
   */
  public static int aimX;
  public static int aimY;
  public int playerAction = 0;
  public int offsetX = 0;
  public int offsetStep = 0;
  public static boolean ballMoving = false;

  /**
   * Only records the panel; drawMessage paints it while showMessage is true.
   */
  public static void startMessage(int type) {
    messageType = type;
    messageHidden = false;
  }

  private static void drawMessage() {
    if (!isIdle() && (lastHome != Game.homeScores[Game.matchIndex] || lastAway != Game.awayScores[Game.matchIndex])) {
      return;
    }
    // Counts frames that reach the panel code, even when no panel is drawn.
    drawCounter++;
    int lines = 0;
    Game.smallFont.mode = 2;
    // When hidden or switched off, messageType is reset to -1 at the end, so unhiding later draws
    // nothing until startMessage picks a panel again.
    if (showMessage && !messageHidden) {
      switch (messageType) {
        case 0:
          messageY = 19;
          messageY -= 20;
          drawBanner(messageY);
          // Refilled from shotNames on each draw so the side swap below always starts from the
          // original order and is never undone by a second swap on the next frame.
          System.arraycopy(shotNames, 0, shotLabels, 0, shotNames.length);
          // mirror the shot labels for the other batting side
          if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 1) {
            // Only the first and third entry of each group of three trade places (1/3, 4/6, 7/9);
            // entries 2, 5 and 8 keep their label.
            shotLabels[1] = shotNames[3];
            shotLabels[3] = shotNames[1];
            shotLabels[4] = shotNames[6];
            shotLabels[6] = shotNames[4];
            shotLabels[7] = shotNames[9];
            shotLabels[9] = shotNames[7];
          }
          // Row i sits at messageY + 8 * i plus 8 for every extra line that earlier labels wrapped
          // onto; if label 3 wraps once, row 4 moves from messageY + 32 to messageY + 40. The
          // number is drawn at x 2 and the label at x 16.
          for (int i = 1; i <= 9; i++) {
            drawWrappedWords(i + ":", 2, messageY + 8 * i + lines * 8, 53);
            lines += drawWrappedWords(shotLabels[i], 16, messageY + 8 * i + lines * 8, 53);
          }
          break;
        case 1: {
          messageY = 63;
          messageY -= 20;
          drawBanner(messageY);
          drawWrappedWords(Game.strings[303] + ":", 2, messageY + 8, 53);
          // first and then second keep a running total of wrapped lines so each following line
          // starts below everything drawn so far.
          int first = drawWrappedWords(shotNames[2], 16, messageY + 8, 53);
          drawWrappedWords(Game.strings[304] + ":", 2, messageY + 16 + first * 8, 53);
          int second = first + drawWrappedWords(Game.strings[295], 16, messageY + 16 + first * 8, 53);
          drawWrappedWords(Game.strings[305] + ":", 2, messageY + 24 + second * 8, 53);
          drawWrappedWords(shotNames[5], 16, messageY + 24 + second * 8, 53);
          return;
        }
        case 2: {
          // Panel 2 stays blank while shown is set.
          if (shown) {
            return;
          }
          messageY = 63;
          messageY -= 20;
          drawBanner(messageY);
          drawWrappedWords(Game.strings[306] + ":", 2, messageY + 8, 53);
          int first = drawWrappedWords(Game.strings[296], 16, messageY + 8, 53);
          drawWrappedWords(Game.strings[307] + ":", 2, messageY + 16 + first * 8, 53);
          drawWrappedWords(Game.strings[297], 16, messageY + 16 + first * 8, 53);
          return;
        }
        case 3:
          messageY = 63;
          messageY -= 20;
          drawBanner(messageY);
          drawWrappedWords(Game.strings[298], 2, messageY + 8, 53);
          return;
        case 4:
          messageY = 63;
          messageY -= 20;
          drawBanner(messageY);
          drawWrappedWords(Game.strings[299], 2, messageY + 8, 53);
          return;
        case 5:
          messageY = 63;
          messageY -= 20;
          drawBanner(messageY);
          drawWrappedWords(Game.strings[300], 2, messageY + 8, 53);
          return;
        case 6:
          messageY = 63;
          messageY -= 20;
          drawBanner(messageY);
          drawWrappedWords(Game.strings[301], 2, messageY + 8, 53);
          return;
        case 7:
          // Panel 7 is not drawn at all while Game.returnThrown is set.
          if (Game.returnThrown) {
            return;
          }
          messageY = 63;
          messageY -= 20;
          drawBanner(messageY);
          if (Game.returnThrown) {
            drawWrappedWords(Game.strings[308], 2, messageY + 8, 53);
            return;
          }
          drawWrappedWords(Game.strings[302], 2, messageY + 8, 53);
          break;
        default:
          break;
      }
      return;
    }
    messageType = -1;
  }

  /**
   * Hides the current panel and forgets its type; startMessage must be called again to show one.
   */
  public static void stopMessage() {
    messageHidden = true;
    messageType = -1;
  }

  // draws the text word by word and returns how many extra lines were needed
  private static int drawWrappedWords(String text, int x, int y, int width) {
    // Words are split on single spaces, so consecutive spaces give empty words. A word that would
    // overflow the width moves to a new line and is retried through i--; a word that starts a line
    // is drawn there even when it overflows. Single digits and the
    // characters / * # are drawn in font mode 1, everything else in mode 2.
    int count = 1;
    // One slot per space plus one, so n spaces always give n + 1 words, some possibly empty.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == ' ') {
        count++;
      }
    }
    String[] words = new String[count];
    words[0] = "";
    int word = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == ' ') {
        word++;
        words[word] = "";
      } else {
        words[word] = words[word] + text.charAt(i);
      }
    }
    int lineWidth = 0;
    int lineY = y;
    int drawX = 0;
    int extraLines = 0;
    // lineWidth counts from 0 at x, but the overflow test compares it with width + x.
    int limit = width + x;
    for (int i = 0; i < words.length; i++) {
      if ((lineWidth += Game.smallFont.measure(words[i]) + Game.smallFont.measure("A")) > limit && drawX != 0) {
        extraLines++;
        lineY += 8;
        lineWidth = 0;
        drawX = 0;
        i--;
      } else {
        if (words[i].length() == 1) {
          int digit;
          if ((digit = words[i].charAt(0) - '0') >= 0 && digit <= 9) {
            Game.smallFont.mode = 1;
          } else if (words[i].charAt(0) != '/' && words[i].charAt(0) != '*' && words[i].charAt(0) != '#') {
            Game.smallFont.mode = 2;
          } else {
            Game.smallFont.mode = 1;
          }
        } else {
          Game.smallFont.mode = 2;
        }
        Game.smallFont.drawText(Game.graphics, words[i], x + drawX, lineY);
        // The next word starts where this word and its gap ended.
        drawX = lineWidth;
      }
    }
    // 0 when all text fits on the first line; callers multiply the count by 8 to place what
    // follows.
    return extraLines;
  }

  /**
   * Tile 4 of the UI sheet, drawn at the left edge as the panel background.
   */
  private static void drawBanner(int y) {
    Game.ui.drawTile(Game.graphics, 4, 0, y, 0, 0, 0);
  }

  /**
   * Shows a full-screen tip once per requestTip: a random entry from the attack list (strings
   * 153..160) or the defence list (162..170), chosen by whether currentTeam() equals ballSide, is
   * sent to Game.setAnnouncement, then the 128 by 128 area is cleared and the heading and tip are
   * drawn.
   */
  public static void drawTip() {
    String[] attackText = {Game.strings[153], Game.strings[154], Game.strings[155], Game.strings[156],
        Game.strings[157], Game.strings[158], Game.strings[159], Game.strings[160]};
    String[] defText = {Game.strings[162], Game.strings[163], Game.strings[164], Game.strings[165],
        Game.strings[166], Game.strings[167], Game.strings[168], Game.strings[169], Game.strings[170]};
    if (redrawPending) {
      if (currentTeam() == ballSide) {
        // The chosen index is kept in messageIndex so the same text is both announced and drawn
        // below.
        messageIndex = randomInt(attackText.length);
        Game.setAnnouncement(attackText[messageIndex]);
      } else {
        messageIndex = randomInt(defText.length);
        Game.setAnnouncement(defText[messageIndex]);
      }
      Game.graphics.setColor(0xEDEDED);
      Game.graphics.fillRect(0, 0, 128, 128);
      Game.textFont.mode = 1;
      Game.textFont.drawText(Game.graphics, Game.strings[350], 39, 90);
      if (currentTeam() == ballSide) {
        Game.smallFont.mode = 1;
        Game.drawText(Game.graphics, attackText[messageIndex], 5, 32, true, Game.smallFont);
      } else {
        Game.smallFont.mode = 1;
        Game.drawText(Game.graphics, defText[messageIndex], 5, 32, true, Game.smallFont);
      }
      // Clearing here makes later calls do nothing until the next requestTip.
      redrawPending = false;
    }
  }

  public static void requestTip() {
    redrawPending = true;
  }

  /**
   * True when neither the score banner nor a press prompt is on screen; drawMessage uses it to
   * defer the help panel.
   */
  public static boolean isIdle() {
    if (!scoreShowing && !messageActive) {
      return true;
    }
    return false;
  }

  /**
   * Ends any banner at once and adopts the live score, so drawScore will not start a banner for
   * changes made before this call.
   */
  public static void resetScore() {
    scoreShowing = false;
    messageX = 128;
    messageFrames = 0;
    lastHome = Game.homeScores[Game.matchIndex];
    lastAway = Game.awayScores[Game.matchIndex];
    messageActive = false;
  }

  /**
   * Pads with spaces on the chosen side up to len; longer strings come back unchanged.
   * padText("7", 3, true) gives "  7".
   */
  private static String padText(String str, int len, boolean padLeft) {
    while (str.length() < len) {
      if (padLeft) {
        str = " " + str;
        continue;
      }
      str = str + " ";
    }
    return str;
  }

  /**
   * Draws each character in its own cell as wide as "8" in ballFont, so digits line up whatever
   * their own width; spaces draw nothing but still take a cell. Text is fixed at y 44.
   */
  private static void drawSpaced(String text, int x) {
    int offset = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != ' ') {
        Game.ballFont.drawText(Game.graphics, "" + text.charAt(i), x + offset, 44);
      }
      offset += Game.ballFont.measure("8");
    }
  }

  /**
   * Stores string 214 in message on every call and, while the ball is loose but not out and
   * Game.stepFlag is set, counts 15 calls before setting messageDone; resetPlay clears both
   * counters.
   */
  private static void updateMessage() {
    Game.smallFont.mode = 1;
    message = Game.strings[214];
    if (ballLoose && !messageDone && !ballOut && Game.stepFlag) {
      if (messageWait < 15) {
        messageWait++;
        return;
      }
      messageDone = true;
    }
  }

  /**
   * Draws the animated score banner, then the press prompt. A banner starts whenever the live
   * scores differ from lastHome and lastAway: it slides in from x 128 by 20 a frame, holds centred
   * for 45 frames (20 with the old score, 25 blinking the changed side), then slides out with the
   * new score. While it runs no prompt is drawn.
   */
  public static void drawScore() {
    Game.textFont.mode = 1;
    // With lastHome 7 and lastAway 3 the text is "  7 - 3 ", eight cells: home right-aligned in
    // three, away left-aligned in two.
    if (lastHome != Game.homeScores[Game.matchIndex] || lastAway != Game.awayScores[Game.matchIndex]) {
      scoreShowing = true;
      message = padText("" + lastHome, 3, true) + " - " + padText("" + lastAway, 2, false);
      // The hold starts the first frame the banner's right edge is at or left of 84; from then
      // messageX is reset to the centred position each frame, so the test keeps passing until 45
      // frames have gone.
      if (Game.ballFont.measure(message) + messageX <= 84 && messageFrames < 45) {
        tick += 1L;
        if (messageFrames < 20) {
          message = padText("" + lastHome, 3, true) + " - " + padText("" + lastAway, 2, false);
          // Centred: eight cells of digit width w start at 64 - 4w.
          drawSpaced(message, 64 - (message.length() * Game.ballFont.measure("8") >> 1));
        } else if (messageFrames < 45) {
          // blink the changed part of the score
          if (tick % 2L != 0L) {
            if (lastHome != Game.homeScores[Game.matchIndex]) {
              message = padText("", 3, true) + " - ";
            } else {
              message = padText("" + Game.homeScores[Game.matchIndex], 3, true) + " - ";
            }
            if (lastAway != Game.awayScores[Game.matchIndex]) {
              message = message + padText("", 2, false);
            } else {
              message = message + padText("" + Game.awayScores[Game.matchIndex], 2, false);
            }
          } else {
            message = padText("" + Game.homeScores[Game.matchIndex], 3, true) + " - "
                + padText("" + Game.awayScores[Game.matchIndex], 2, false);
          }
          drawSpaced(message, 64 - (message.length() * Game.ballFont.measure("8") >> 1));
        }
        messageFrames++;
        messageX = 64 - (message.length() * Game.ballFont.measure("8") >> 1);
      } else {
        // Before the hold ends this is the slide-in with the old score; after 45 frames it is the
        // slide-out with the new one.
        if (messageFrames < 45) {
          message = padText("" + lastHome, 3, true) + " - " + padText("" + lastAway, 2, false);
        } else {
          message = padText("" + Game.homeScores[Game.matchIndex], 3, true) + " - "
              + padText("" + Game.awayScores[Game.matchIndex], 2, false);
        }
        drawSpaced(message, messageX);
        messageX -= 20;
      }
      // Once the whole banner is left of x 0 it ends and the live score becomes the last shown, so
      // the next change starts a fresh banner.
      if (message.length() * Game.ballFont.measure("8") + messageX < 0) {
        scoreShowing = false;
        messageX = 128;
        messageFrames = 0;
        lastHome = Game.homeScores[Game.matchIndex];
        lastAway = Game.awayScores[Game.matchIndex];
      }
    }
    if (scoreShowing) {
      return;
    }
    // stopPending drops any prompt before it is drawn.
    if (stopPending) {
      messageActive = false;
      pressAttack = false;
      pressDefend = false;
      wantsShot = false;
    }
    Game.textFont.mode = 2;
    // A prompt appears only when no kick is pending, the ball is above the batsman (y below
    // spriteY but not the -5 reset value) or a swing is under way, and one of the press flags is
    // set.
    if (!pendingAction && (getBallY() < spriteY && getBallY() != -5 || swinging)
        && (pressDefend || pressAttack || wantsShot)) {
      message = "";
      // wantsShot wins except in batting state 2; defend wins over attack; AI-controlled batting
      // never shows the defend or attack prompt.
      if (wantsShot && state != 2) {
        messageStyle = 211;
      } else if (!aiControlled && pressDefend) {
        messageStyle = 213;
      } else if (!aiControlled && pressAttack) {
        messageStyle = 212;
      }
      if (wantsShot && state != 2 || !aiControlled && pressDefend || !aiControlled && pressAttack) {
        messageActive = true;
        message = Game.strings[messageStyle];
        // The hold window is 40 wide (right edge at 44..84) and the text moves 20 a frame, so the
        // sliding edge always lands in it. The prompt then stays centred for 25 frames.
        if (Game.ballFont.measure(message) + messageX >= 44 && Game.ballFont.measure(message) + messageX <= 84
            && messageFrames < 25) {
          tick += 1L;
          Game.textFont.mode = 1;
          Game.ballFont.drawText(Game.graphics, message, 128 - Game.ballFont.measure(message) >> 1, 44);
          // The shot prompt gets a second line at y 64 naming the side facingRight points to.
          if (messageStyle == 211) {
            if (facingRight) {
              Game.ballFont.drawText(Game.graphics, Game.strings[213],
                  128 - Game.ballFont.measure(Game.strings[213]) >> 1, 64);
            } else {
              Game.ballFont.drawText(Game.graphics, Game.strings[212],
                  128 - Game.ballFont.measure(Game.strings[212]) >> 1, 64);
            }
          }
          messageFrames++;
        } else {
          Game.textFont.mode = 1;
          Game.ballFont.drawText(Game.graphics, message, messageX, 44);
          if (messageStyle == 211) {
            if (facingRight) {
              Game.ballFont.drawText(Game.graphics, Game.strings[213],
                  messageX + (Game.ballFont.measure(message) >> 1) - (Game.ballFont.measure(Game.strings[213]) >> 1), 64);
            } else {
              Game.ballFont.drawText(Game.graphics, Game.strings[212],
                  messageX + (Game.ballFont.measure(message) >> 1) - (Game.ballFont.measure(Game.strings[212]) >> 1), 64);
            }
          }
          // After the 25 hold frames the prompt resumes sliding left from the messageX it had when
          // the hold began.
          messageX -= 20;
        }
        // When the prompt is fully off screen every press flag is cleared, which also stops it
        // being drawn next frame.
        if (Game.ballFont.measure(message) + messageX < 0) {
          messageActive = false;
          pressAttack = false;
          pressDefend = false;
          wantsShot = false;
        }
      }
    }
  }

  /**
   * Per-frame entry point. The role fixed at construction picks the work: ball flight for 0, the
   * fielder chase for 1, the batsman state machine for 4 and the runners for 5; other roles only
   * reach the block below.
   */
  public final void update() {
    switch (role) {
      case 0:
        // The ball is painted only while Game.kickPending is set, but it is moved every frame.
        if (Game.kickPending) {
          drawBall();
        }
        if (fastPass) {
          updateRunnerSpeed();
        }
        updateFlight();
        break;
      case 1:
        updateFielder();
        break;
      case 4:
        updateBatting();
        break;
      case 5:
        updateRunning();
        break;
      default:
        break;
    }
    // initialised is static and nothing in this class clears it, so this block runs once, on the
    // first update of any instance: panel, Game.refresh, message counter, then Game.clearFlags.
    if (!initialised) {
      initialised = true;
      drawMessage();
      Game.refresh();
      updateMessage();
      Game.clearFlags();
    }
  }

  /**
   * Paints the five markers in each of the four reflected quadrants in a muted green; drawMarker
   * drops any outside the view.
   */
  public static void drawMarkers() {
    Game.graphics.setColor(0x95AD74);
    for (int i = 0; i < markerX.length; i++) {
      drawMarker(markerX[i], markerY[i]);
    }
    for (int i = 0; i < markerX.length; i++) {
      drawMarker(924 - markerX[i], markerY[i]);
    }
    for (int i = 0; i < markerX.length; i++) {
      drawMarker(markerX[i], 924 - markerY[i]);
    }
    for (int i = 0; i < markerX.length; i++) {
      drawMarker(924 - markerX[i], 924 - markerY[i]);
    }
  }

  private static void drawMarker(int x, int y) {
    // World to view by subtracting the camera. The test accepts x up to 128 inclusive but y only
    // up to 127.
    int screenX = x - Game.cameraX;
    int screenY = y - Game.cameraY;
    if (screenX >= 0 && screenX <= 128 && screenY >= 0 && screenY < 128) {
      Game.graphics.fillRect(screenX, screenY, 2, 2);
    }
  }

  /**
   * Linear search; a missing value gives 0, the same as a match in the first slot.
   */
  private static int indexOf(int[] values, int value) {
    int index = 0;
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        index = i;
        break;
      }
    }
    return index;
  }

  public static boolean contains(int[] values, int value) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Edges are inclusive: width w covers the columns left through left + w.
   */
  public static boolean inRect(int left, int top, int w, int h, int x, int y) {
    if (x >= left && x <= left + w && y >= top && y <= top + h) {
      return true;
    }
    return false;
  }

  /**
   * Returns 0..limit-1. Math.abs(Integer.MIN_VALUE) stays negative, so the remainder is passed
   * through abs again; a limit of 0 throws inside and the catch returns 0.
   */
  public static int randomInt(int limit) {
    try {
      int value;
      if ((value = Math.abs(Math.abs(rng.nextInt()) % limit)) > limit) {
        value = 0;
      }
      return value;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Inclusive at both ends: randomRange(15, 20) gives one of six values. If max - min + 1 is 0 the
   * division throws and min is returned.
   */
  public static int randomRange(int min, int max) {
    try {
      return min + Math.abs(Math.abs(rng.nextInt()) % (max - min + 1));
    } catch (Exception e) {
      return min;
    }
  }

  /**
   * Height from the 16.16 sine of angle: speed² · sin / 20, kept only above 1, scaled to 5% or 20%
   * for a return (lastBallHeight below 210 or not) or 45% otherwise, capped at 85. Example
   * heightFor(4, 60): 3600 · 4571 / 20 = 822780, integer part 12, 45% of 12 is 5.
   */
  private int heightFor(int angle, int speed) {
    int lift = speed * speed * sinFixed(angle) / 20;
    int height;
    if ((height = lift >> 16) <= 1) {
      height = 0;
    }
    int result;
    if (lastPass) {
      if (lastBallHeight < 210) {
        result = height * 5 / 100;
      } else {
        result = height * 20 / 100;
      }
    } else {
      result = height * 45 / 100;
    }
    if (result > 85) {
      result = 85;
    }
    return result;
  }

  /**
   * Sine in 16.16 from the 91-entry quarter table: 0..89 read directly, 90..179 at 180 - a,
   * 180..269 negated at a - 180, 270..360 negated at 360 - a. Angles over 360 are reduced first,
   * so 390 becomes 30. sinFixed(150) is arcTable[30], 32767, about 0.5.
   */
  private static int sinFixed(int angle) {
    if (angle > 360) {
      angle -= 360 * (angle / 360);
    }
    int a;
    if ((a = angle & 0x1ff) < 90) {
      if (a >= 0 && a <= 90) {
        return arcTable[a];
      }
    } else if (a < 180) {
      if (180 - a >= 0 && 180 - a <= 90) {
        return arcTable[180 - a];
      }
    } else if (a < 270 && a - 180 >= 0 && a - 180 <= 90) {
      return -arcTable[a - 180];
    }
    if (360 - a >= 0 && 360 - a <= 90) {
      return -arcTable[360 - a];
    }
    return arcTable[90];
  }

  /**
   * Cosine with the same table and ranges: 0..89 read at 90 - a, 90..179 negated at a - 90,
   * 180..269 negated at 270 - a, 270..360 read at a - 270. cosFixed(120) is -arcTable[30], -32767.
   */
  private static int cosFixed(int angle) {
    if (angle > 360) {
      angle -= 360 * (angle / 360);
    }
    int a;
    if ((a = angle & 0x1ff) < 90) {
      if (90 - a >= 0 && 90 - a <= 90) {
        return arcTable[90 - a];
      }
    } else if (a < 180) {
      if (a - 90 >= 0 && a - 90 <= 90) {
        return -arcTable[a - 90];
      }
    } else if (a < 270 && 270 - a >= 0 && 270 - a <= 90) {
      return -arcTable[270 - a];
    }
    if (a - 270 >= 0 && a - 270 <= 90) {
      return arcTable[a - 270];
    }
    return arcTable[0];
  }

  /**
   * Integer square root rounded down, built bit pair by bit pair from 2^28 downward, for any
   * non-negative int: isqrt(24) is 4, isqrt(25) is 5.
   */
  private static int isqrt(int n) {
    int res = 0;
    for (int one = 268435456; one != 0; one >>= 2) {
      int trial = res + one;
      res >>= 1;
      if (trial <= n) {
        n -= trial;
        res += one;
      }
    }
    return res;
  }

  /**
   * Done in long arithmetic so the squared distances cannot overflow; a point on the rim counts as
   * inside.
   */
  public static boolean inCircle(int x1, int y1, int x2, int y2, int radius) {
    long px = x1;
    long py = y1;
    long cx = x2;
    long cy = y2;
    long r = radius;
    if ((px - cx) * (px - cx) + (py - cy) * (py - cy) - r * r <= 0L) {
      return true;
    }
    return false;
  }

  /**
   * Distance rounded down; the squares are int, so each coordinate gap must stay below about
   * 32000. (0, 0) to (3, 4) gives 5.
   */
  private static int distanceBetween(int x1, int y1, int x2, int y2) {
    return isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
  }

  /**
   * range · cos(angle) in whole units; scaleX(180, 10) is -10.
   */
  public static int scaleX(long angle, int range) {
    return range * cosFixed((int) angle) >> 16;
  }

  public static int scaleY(long angle, int range) {
    return range * sinFixed((int) angle) >> 16;
  }

  /**
   * True when the ball is in the strike box (x 43..85, y spriteY - 10 .. spriteY + 18, edges
   * included) and the ball instance is lower than 28.
   */
  private static boolean canIntercept() {
    zoneRect[0] = 43;
    zoneRect[1] = -10 + spriteY;
    zoneRect[2] = 42;
    zoneRect[3] = 28;
    if (inRect(zoneRect[0], zoneRect[1], zoneRect[2], zoneRect[3], getBallX(), getBallY())
        && Game.players[0].ballHeight < zoneRect[3]) {
      return true;
    }
    return false;
  }

  /**
   * Loads the frames, then computes the box covering every point list plus its padding into
   * fieldLeft, fieldTop, fieldWidth and fieldHeight. All input and scratch arrays are nulled at
   * the end, so they must be assigned again before another call.
   */
  public static void setupLayout(Sprite sprite, int frame) {
    sprite.loadFrames(frame);
    minX = new int[ballPositions.length];
    minY = new int[ballPositions.length];
    sizeX = new int[ballPositions.length];
    sizeY = new int[ballPositions.length];
    for (int i = 0; i < ballPositions.length; i++) {
      minX[i] = minOf(ballPositions[i]);
      minY[i] = minOf(ballPositionsY[i]);
      int maxX = ballPositions[i][0] + padX[i][0];
      int maxY = ballPositionsY[i][0] + padY[i][0];
      for (int j = 0; j < ballPositions[i].length; j++) {
        if (maxX < ballPositions[i][j] + padX[i][j]) {
          maxX = ballPositions[i][j] + padX[i][j];
        }
        if (maxY < ballPositionsY[i][j] + padY[i][j]) {
          maxY = ballPositionsY[i][j] + padY[i][j];
        }
      }
      sizeX[i] = maxX - minX[i];
      sizeY[i] = maxY - minY[i];
    }
    fieldLeft = minOf(minX);
    fieldTop = minOf(minY);
    int right = minX[0] + sizeX[0];
    int bottom = minY[0] + sizeY[0];
    for (int i = 0; i < minX.length; i++) {
      if (right < minX[i] + sizeX[i]) {
        right = minX[i] + sizeX[i];
      }
      if (bottom < minY[i] + sizeY[i]) {
        bottom = minY[i] + sizeY[i];
      }
    }
    fieldWidth = right - fieldLeft;
    fieldHeight = bottom - fieldTop;
    ballPositions = null;
    ballPositionsY = null;
    padX = null;
    padY = null;
    minX = null;
    minY = null;
    sizeX = null;
    sizeY = null;
  }

  /**
   * Smallest entry, or 0 for an empty array.
   */
  private static int minOf(int[] values) {
    int min = 0;
    if (values.length != 0) {
      min = values[0];
      for (int j = 0; j < values.length; j++) {
        if (min > values[j]) {
          min = values[j];
        }
      }
    }
    return min;
  }

  /**
   * True when the ball is inside the wicket box placed at (61, 13), with its left and top edges
   * moved out by 2 and its size grown by 2, so its right and bottom edges stay where they were.
   */
  private static boolean isCovered() {
    if (inRect(61 + Pitch.wicketRect[0] - 2, 13 + Pitch.wicketRect[1] - 2, Pitch.wicketRect[2] + 2,
        Pitch.wicketRect[3] + 2, getBallX(), getBallY())) {
      return true;
    }
    return false;
  }

  /**
   * Boundary test against radius 375 around (462, 462), skipped while player 14 is the chaser.
   * After any bounce ballStopped is set and catching is off; crossing the circle after a bounce
   * starts action 2 and sets goalScored, crossing before any bounce starts action 1 and sets
   * foulCalled. A ball at height 0 is first lifted to 2.
   */
  public static void checkBoundary() {
    if (activePlayer == 14) {
      return;
    }
    int ballX = ballWorldX;
    int ballY = ballWorldY;
    if (bounced) {
      ballStopped = true;
      canCatch = false;
    }
    // stopped suppresses both outcomes.
    if (!inCircle(ballX, ballY, 462, 462, 375) && !stopped) {
      if (Game.players[0].ballHeight == 0) {
        Game.players[0].setHeight(2);
      }
      if (ballStopped) {
        goalScored = true;
        Game.startAction(2);
        Game.nudge(4, 1);
        return;
      }
      foulCalled = true;
      Game.startAction(1);
      Game.nudge(6, 2);
    }
  }

  /**
   * Once per play (guarded by passed), when the ball is in play inside the band y 23..31 outside
   * the wicket columns (x below 47 or above 74 on side 0, below 53 or above 80 on side 1) with no
   * swing or kick started, action 0 and status (1, 0) are started. Nothing happens while the ball
   * is loose or lost.
   */
  private static void checkKeeperRoll() {
    if (!ballLoose && !lostBall) {
      if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
        if (inPlay && ballWorldY < 32 && (ballWorldX < 47 || ballWorldX > 74) && !kickStarted && !swinging
            && ballWorldY > 22 && !passed) {
          passed = true;
          Game.startAction(0);
          Game.setStatus(1, 0);
          return;
        }
      } else if (inPlay && ballWorldY < 32 && (ballWorldX < 53 || ballWorldX > 80) && !kickStarted && !swinging
          && ballWorldY > 22 && !passed) {
        passed = true;
        Game.startAction(0);
        Game.setStatus(1, 0);
      }
      return;
    }
  }

  /**
   * Returns every per-delivery batting and prompt flag to its start value and puts the batsman
   * back at (63, 30) in state 0; ball path state is left to resetBall and planner memory to
   * resetBias.
   */
  public static void resetPlay() {
    kickTriggered = false;
    aimSet = false;
    freshSwitch = true;
    Game.setPieceB = false;
    Game.swingFlag = false;
    inPlay = false;
    roleIndex = 0;
    readyToMove = true;
    swinging = false;
    kickStarted = false;
    isKicking = false;
    passDone = false;
    stopped = false;
    pendingAction = false;
    lostBall = false;
    spriteX = 63;
    spriteY = 30;
    swapOffset = 0;
    hasPassed = false;
    wantsShot = false;
    fullCover = false;
    phaseIndex = 0;
    noTarget = false;
    readyToMove = true;
    targetZone = 0;
    aimBias = 0;
    fired = false;
    Game.setPieceA = false;
    aimBase = 0;
    goalScored = false;
    foulCalled = false;
    wantDefend = false;
    wantAttack = false;
    pressDefend = false;
    pressAttack = false;
    messageX = 128;
    messageFrames = 0;
    messageActive = false;
    messageWait = 0;
    messageDone = false;
    passReady = false;
    setState(0);
    Game.stepFlag = false;
  }

  /**
   * False only when none of the four swing, pending, kicking or passDone flags is set.
   */
  public static boolean isBallBusy() {
    if (!swinging && !pendingAction && !isKicking && !passDone) {
      return false;
    }
    return true;
  }

  /**
   * Draws the idle stance (frame 1, or 14 on side 1) and, for a human batsman, a marker tile at
   * the batsman, 7 further left on side 1. animIndex is overwritten here, so selectAnimation must
   * run after this when a shot frame is needed.
   */
  private void drawBatsman() {
    if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
      animIndex = 1;
      if (!aiControlled) {
        Game.markerSprites.drawTile(Game.graphics, 5, shiftX + spriteX, shiftY + spriteY, 0, 0, 0);
      }
    } else {
      animIndex = 14;
      if (!aiControlled) {
        Game.markerSprites.drawTile(Game.graphics, 5, shiftX + spriteX - 7, shiftY + spriteY, 0, 0, 0);
      }
    }
    sprite.drawFrame(animIndex, Game.graphics, spriteX, spriteY + Game.scoreOffset, true);
  }

  public static void setState(int st) {
    state = st;
  }

  public static int getState() {
    return state;
  }

  /**
   * Finds roleIndex among the triples of the cell findTarget returns and copies that triple's
   * xBias and zBias. Row {stat, 2, 3,1,0, 6,0,1} with roleIndex 6 gives xBias 0 and zBias 1.
   * Returns false, biases untouched, when there is no cell or no match.
   */
  private static boolean findRunner() {
    int target;
    if ((target = findTarget()) == -1) {
      return false;
    }
    int count = playerTable[target][countIndex];
    boolean found = false;
    for (int i = 0; i < count; i++) {
      int start = countIndex + 1;
      if (playerTable[target][start + 3 * i] == roleIndex) {
        zBias = playerTable[target][start + 3 * i + 2];
        xBias = playerTable[target][start + 3 * i + 1];
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Turns a contact zone into a shot: sets targetZone and fullCover, then either records a miss
   * (passReady, facingRight, readyToMove) or draws aimDistance, aimAngle, aimPower and aimHeight
   * and sets kickStarted. For roleIndex 0 nothing happens past targetZone.
   */
  private static void applyKick(int reachZone) {
    if (!aiControlled && !fired) {
      int luck;
      // A human's middle-zone hit is pushed to zone [1] on a roll above 80 at tier 1 (19 in 100)
      // or above 60 at tier 0 (39 in 100); tier 2 is never downgraded.
      if ((luck = randomInt(100)) > 80 && reachZone == kickTargets[roleIndex][2] && tier == 1) {
        reachZone = kickTargets[roleIndex][1];
      } else if (luck > 60 && reachZone == kickTargets[roleIndex][2] && tier == 0) {
        reachZone = kickTargets[roleIndex][1];
      }
    }
    if (reachZone == kickTargets[roleIndex][2]) {
      fullCover = true;
    }
    targetZone = reachZone;
    if (roleIndex != 0) {
      int luck = randomInt(100);
      // A miss when: difficulty 2, human, not fired and the zone is not in passTable; or not fired
      // and the zone is not one of the role's kickTargets; or fired, not in passTable and a roll
      // under 60. Facing is set by comparing the zone with kickTargets[0].
      if (!fired && Game.difficulty == 2 && !aiControlled && !contains(passTable[roleIndex], reachZone)
          || !contains(kickTargets[roleIndex], reachZone) && !fired
          || fired && !contains(passTable[roleIndex], reachZone) && luck < 60) {
        readyToMove = true;
        if (reachZone < kickTargets[roleIndex][0]) {
          facingRight = false;
        } else {
          facingRight = true;
        }
        passReady = true;
        return;
      }
      // On difficulty 2 a human's zone is replaced by a random one of the role's five.
      if (Game.difficulty == 2 && !aiControlled && !fired) {
        reachZone = kickTargets[roleIndex][randomInt(kickTargets[roleIndex].length)];
      }
      pressDefend = false;
      // Distance: the span stepMax - stepMin is cut into 3 + 5 = 8 bands and band (zone index +
      // zBias) is used; fired swings use index 2. Example roleIndex 3: span 85, band width 10,
      // index 2 with zBias 0 gives aimDistance 20..30.
      int div = 3 + kickTargets[roleIndex].length;
      int step = indexOf(kickTargets[roleIndex], reachZone);
      if (fired) {
        step = 2;
      }
      int stepLen = (stepMax[roleIndex] - stepMin[roleIndex]) / div;
      int slot = step + zBias;
      int low;
      aimDistance = randomRange(low = stepMin[roleIndex] + stepLen * slot, low + stepLen);
      int side = Game.pitchZones[Game.matchIndex][Game.ownSide];
      // 70% of the time the angle stays 15 inside each end of the role's range; roleIndex 3 on
      // side 0 then uses 165..180 instead of 150..195.
      if (randomInt(100) < 70) {
        aimAngle = randomRange(zoneRanges[roleIndex][side][0] + 15, zoneRanges[roleIndex][side][1] - 15);
      } else {
        aimAngle = randomRange(zoneRanges[roleIndex][side][0], zoneRanges[roleIndex][side][1]);
      }
      aimAngle = aimAngle > 360 ? aimAngle - 360 : aimAngle;
      // Power has six bands, so indexes 3 and 4 are folded back to 0 and 1.
      if (step >= 3) {
        step -= 3;
      }
      // Example roleIndex 3 with aimBase 0: (100 - 55) / 6 = 7 per band; index 2 and xBias 0 give
      // 69..76, plus aimBias. aimBase 10 from state 6 both widens the bands and raises their
      // start.
      int powerLen = (maxRange[roleIndex] - minRange[roleIndex] + aimBase) / 6;
      int powerSlot = step + xBias;
      int base;
      aimPower = randomRange(base = aimBase + minRange[roleIndex] + powerLen * powerSlot, base + powerLen) + aimBias;
      // Lower grid rows give a lower arc: row 0 gives 26, row 4 gives 6.
      aimHeight = 26 - pickedRole / 6 * 5;
      kickStarted = true;
      readyToMove = false;
    }
  }

  /**
   * Maps the side's table value to tier: 10 or more gives 2, 5..9 gives 1, below 5 gives 0. AI
   * batting is raised to at least 1 on difficulty 1 and forced to 2 on difficulty 2.
   */
  public static void updateTier() {
    byte value;
    if ((value = Game.tierTable[Game.matchIndex][Game.ownSide]) >= 10) {
      tier = 2;
    } else if (value <= 10 && value >= 5) {
      tier = 1;
    } else {
      tier = 0;
    }
    if (Game.difficulty == 1 && aiControlled && tier == 0) {
      tier = 1;
    }
    if (Game.difficulty == 2 && aiControlled) {
      tier = 2;
    }
  }

  /**
   * Sets the shot animation (animIndex) and kick meter action (animAction) for roleIndex on pitch
   * side 0 or 1; side 1 adds 13 to animIndex, and roles 4 and 8 leave animAction as it was.
   * Example roleIndex 3 on side 1: animIndex 21, animAction 11.
   */
  private static void selectAnimation() {
    switch (roleIndex) {
      case 1:
        animIndex = 5;
        if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
          animAction = 1;
          break;
        }
        animAction = 8;
        break;
      case 2:
        animIndex = 7;
        if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
          animAction = 3;
          break;
        }
        animAction = 10;
        break;
      case 3:
        animIndex = 8;
        if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
          animAction = 4;
          break;
        }
        animAction = 11;
        break;
      case 4:
        animIndex = 0;
        break;
      case 5:
        animIndex = 2;
        if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
          animAction = 0;
          break;
        }
        animAction = 7;
        break;
      case 6:
        animIndex = 9;
        if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
          animAction = 5;
          break;
        }
        animAction = 12;
        break;
      case 7:
        animIndex = 6;
        if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
          animAction = 2;
          break;
        }
        animAction = 9;
        break;
      case 8:
        animIndex = 4;
        break;
      case 9:
        animIndex = 10;
        if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
          animAction = 6;
          break;
        }
        animAction = 13;
        break;
      default:
        break;
    }
    if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 1) {
      animIndex = 13 + animIndex;
    }
  }

  /**
   * Batsman state machine, one step per frame: 0 waits, 1 prepares a shot, 2 plays the human
   * swing, 3 holds after it, 4 plays an AI swing, 5 plans an AI shot, 6 waits for a set piece
   * before a fired swing, 7 picks a random role. After the switch it checks bat contact and the
   * ball reaching the wicket box, then checkKeeperRoll.
   */
  private void updateBatting() {
    // A reset requested elsewhere is applied only once Game.ready is also set.
    if (Game.needsReset && Game.ready) {
      Game.resetKick();
      Game.needsReset = false;
    }
    Game.drawFlag = true;
    // Board frame 0 once the ball is lost, frame 1 otherwise.
    if (lostBall) {
      Game.scoreBoard.drawFrame(0, Game.graphics, 61, 13 + Game.scoreOffset, false);
    } else {
      Game.scoreBoard.drawFrame(1, Game.graphics, 61, 13 + Game.scoreOffset, true);
    }
    switch (state) {
      case 0:
        readyToMove = true;
        drawBatsman();
        break;
      case 1:
        // A kick already started skips straight to the hold state.
        if (kickStarted) {
          sprite.drawAt(animIndex, Game.graphics, spriteX, spriteY + Game.scoreOffset);
          setState(3);
          return;
        }
        updateTier();
        drawBatsman();
        selectAnimation();
        Game.kickMeter.rewind(animAction);
        sprite.advance(animIndex);
        // More than 330 ms since Game.lastKickTime sends normal roles to the fired path (state 6,
        // aimBase 10). Otherwise the swing starts at once when no set piece is pending, and roles
        // 4 and 8 always start at once; with setPieceA set and under 330 ms the state stays 1.
        if (System.currentTimeMillis() - Game.lastKickTime > 330L && !contains(specialRoles, roleIndex)) {
          setState(6);
          aimBase = 10;
        } else if (!Game.setPieceA || contains(specialRoles, roleIndex)) {
          setState(2);
          aimBase = 0;
        }
        sprite.rewind(animIndex);
        break;
      case 2:
        if (fired) {
          Game.kickMeter.drawPart(animAction, Game.graphics, 0, Game.kickMeter.frameCount(animAction), spriteX,
              spriteY + Game.scoreOffset, false);
          sprite.drawPart(animIndex, Game.graphics, 0, sprite.frameCount(animIndex) - 1, spriteX,
              spriteY + Game.scoreOffset, false);
        } else {
          sprite.animate(animIndex, Game.graphics, spriteX, spriteY + Game.scoreOffset);
        }
        // Contact needs the ball in play and in the strike box, no kick yet, a matching role in
        // the target cell, and a swing frame no later than kickTargets[roleIndex][4]. A fired
        // swing may connect only once, held by kickTriggered.
        if (!fired && inPlay && canIntercept() && !kickStarted && findRunner()
            && sprite.frameOf(animIndex) <= kickTargets[roleIndex][4]
            || inPlay && canIntercept() && !kickStarted && findRunner()
            && sprite.frameOf(animIndex) <= kickTargets[roleIndex][4] && fired && !kickTriggered) {
          kickTriggered = true;
          // The current animation frame is used as the contact zone.
          targetZone = sprite.frameOf(animIndex);
          // 80% of the time the cell's zBias is dropped, so the distance band follows the zone
          // alone.
          if (randomInt(100) < 80) {
            zBias = 0;
          }
          applyKick(targetZone);
          readyToMove = false;
          wantAttack = false;
          wantDefend = false;
          // setPieceB keeps the kick signals to one per play; resetPlay clears it.
          if (kickStarted && !Game.setPieceB) {
            Game.setPieceB = true;
            Game.signalA = true;
            if (fired) {
              Game.signalB = true;
            }
          }
        } else {
          readyToMove = true;
          // No contact: attack before the ball is in play, defend during a swing, otherwise attack
          // when the ball's y is greater than the batsman's and defend when it is smaller.
          if (!inPlay) {
            wantAttack = true;
          } else if (swinging) {
            wantDefend = true;
          } else if (getBallY() > spriteY && getBallY() > 0) {
            wantAttack = true;
          } else if (getBallY() < spriteY && getBallY() > 0) {
            wantDefend = true;
          }
        }
        if (sprite.frameOf(animIndex) == sprite.frameCount(animIndex) - 1) {
          setState(3);
        }
        break;
      case 3:
        // A miss recorded by applyKick becomes a shot prompt.
        if (passReady && !kickStarted) {
          wantsShot = true;
        }
        if (getBallY() < spriteY || swinging) {
          if (wantDefend) {
            pressDefend = true;
          } else if (wantAttack) {
            pressAttack = true;
          }
        }
        // fired lasts only until the hold state, so the next swing starts unfired.
        fired = false;
        sprite.drawAt(animIndex, Game.graphics, spriteX, spriteY + Game.scoreOffset);
        // Roles 4 and 8 let a human still connect late, once ticksSince passes reachMax[2] -
        // hitRadius - reachMargin; the kick then uses the role's last zone.
        if (!aiControlled && contains(specialRoles, roleIndex) && inPlay && canIntercept() && !kickStarted) {
          readyToMove = false;
          if (findRunner() && ticksSince > reachMax[2] - hitRadius[roleIndex] - reachMargin[roleIndex]) {
            applyKick(kickTargets[roleIndex][kickTargets[roleIndex].length - 1]);
            break;
          }
          readyToMove = true;
        }
        break;
      case 4:
        // First AI phase: pick targetZone (fullCover forces index 2; otherwise 35% index 0, 35%
        // index 1, 15% index 3, 15% index 4), read the cell's biases, then wait until ticksSince
        // is 3 past the human threshold before starting the animation.
        if (phaseIndex == 0 && !noTarget) {
          if (fullCover) {
            targetZone = kickTargets[roleIndex][2];
          } else {
            int plan;
            if ((plan = randomInt(100)) < 35) {
              targetZone = kickTargets[roleIndex][0];
            } else if (plan < 70) {
              targetZone = kickTargets[roleIndex][1];
            } else if (plan < 85) {
              targetZone = kickTargets[roleIndex][3];
            } else if (plan < 100) {
              targetZone = kickTargets[roleIndex][4];
            }
          }
          if (pickedRole != -1) {
            for (int i = 0; i < playerTable[pickedRole][countIndex]; i++) {
              if (playerTable[pickedRole][playerStart + 3 * i] == roleIndex) {
                zBias = playerTable[pickedRole][playerStart + 3 * i + 2];
                xBias = playerTable[pickedRole][playerStart + 3 * i + 1];
                break;
              }
            }
          }
          if (randomInt(100) < 80) {
            zBias = 0;
          }
          if (ticksSince > reachMax[2] - reachMargin[roleIndex] - hitRadius[roleIndex] + 3) {
            drawBatsman();
            phaseIndex = 1;
            selectAnimation();
            sprite.placeAt(animIndex, spriteX, spriteY);
            return;
          }
          drawBatsman();
          return;
        }
        // Second phase with no planned miss or prompt: the kick is applied from frame hitRadius -
        // 2, and keeperCount counts consecutive kicks with role 4 or 8 for updateBias.
        if (!hasPassed && !wantsShot) {
          if (!hasPassed && !wantsShot) {
            if (sprite.frameOf(animIndex) >= hitRadius[roleIndex] - 2 && !kickStarted) {
              if (contains(specialRoles, roleIndex)) {
                keeperCount++;
              } else {
                keeperCount = 0;
              }
              shotTries = 0;
              applyKick(targetZone);
            }
            if (sprite.frameOf(animIndex) == hitRadius[roleIndex] - 1 && kickStarted && !Game.setPieceB) {
              Game.signalA = true;
              Game.setPieceB = true;
            }
            if (sprite.frameOf(animIndex) == sprite.frameCount(animIndex) - 1) {
              setState(3);
            }
            sprite.animate(animIndex, Game.graphics, spriteX, spriteY);
          }
          break;
        }
        // Planned miss or shot prompt: the animation runs out with no kick.
        readyToMove = true;
        kickStarted = false;
        sprite.animate(animIndex, Game.graphics, spriteX, spriteY);
        if (sprite.isDone(animIndex)) {
          setState(3);
        }
        break;
      case 5:
        spriteX = 63;
        spriteY = 30;
        drawBatsman();
        // Needs the ball in play and a grid cell from predictZone; planPass always leaves the
        // batsman in state 4, so planning happens once per delivery.
        if (inPlay && !kickStarted && pickedRole != -1) {
          updateBias();
          subState = 0;
          updateTier();
          pickedRole = findTarget();
          aiControlled = true;
          planPass();
        }
        break;
      case 6:
        // Once the set piece has cleared and the animation is at frame 0, the swing is marked
        // fired and restarted in state 2.
        if (!Game.setPieceA && sprite.frameOf(animIndex) == 0) {
          fired = true;
          sprite.drawAt(animIndex, Game.graphics, spriteX, spriteY + Game.scoreOffset);
          sprite.advance(animIndex);
          sprite.rewind(animIndex);
          setState(2);
          break;
        }
        sprite.drawPart(animIndex, Game.graphics, 0, 0, spriteX, spriteY + Game.scoreOffset, false);
        break;
      case 7: {
        drawBatsman();
        int target;
        if ((target = findTarget()) == -1) {
          noTarget = true;
          return;
        }
        // Chooses a role from the target cell, avoiding roles 4 and 8 whenever the cell lists any
        // other; the do-while rerolls until it gets one.
        boolean hasOther = false;
        int[] roles = new int[playerTable[target][countIndex]];
        for (int i = 0; i < playerTable[target][countIndex]; i++) {
          roles[i] = playerTable[target][playerStart + 3 * i];
          if (!contains(specialRoles, roles[i])) {
            hasOther = true;
          }
        }
        if (hasOther) {
          do {
            roleIndex = roles[randomInt(roles.length)];
          } while (contains(specialRoles, roleIndex));
        } else {
          roleIndex = roles[randomInt(roles.length)];
        }
        setState(1);
        break;
      }
      default:
        break;
    }
    // Bat contact is tested only when the batsman may move, the ball is in play with y under 64,
    // and no swing or kick is running. A ball with y under 13 ends the frame here, skipping
    // checkKeeperRoll.
    if (readyToMove && inPlay && ballWorldY < 64 && !swinging && !isKicking && !kickStarted && !passDone) {
      if (sprite.canReach(animIndex, spriteX, spriteY, getBallX(), getBallY()) && !swinging && !kickStarted) {
        if (getBallY() < 13) {
          return;
        }
        // Skipped only when an AI batsman has both wantsShot and hasPassed set.
        if (!aiControlled || !wantsShot || !aiControlled || !hasPassed) {
          // Contact with a ball predicted to reach the wicket box ends the play through action 3.
          if (!ballLoose && inGoalArea) {
            passDone = true;
            Game.setSide(2, Game.ownSide);
            Game.startAction(3);
          }
          swinging = true;
          kickStarted = false;
          int markX;
          int markY;
          // The deflection angle depends on the ball's quadrant around the reference point
          // (batsman plus markerDx/markerDy): right and below 0..30, left and below 150..180, left
          // and above 180..260, right and above 280..350. Ties go to the first matching test.
          if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0) {
            markX = markerDx[0] + spriteX;
            markY = markerDy[0] + spriteY;
          } else {
            markX = markerDx[1] + spriteX;
            markY = markerDy[1] + spriteY;
          }
          int angle = 0;
          if (Game.players[0].posX >= markX && Game.players[0].posY >= markY) {
            angle = randomRange(0, 30);
          } else if (Game.players[0].posX <= markX && Game.players[0].posY >= markY) {
            angle = randomRange(150, 180);
          } else if (Game.players[0].posX <= markX && Game.players[0].posY <= markY) {
            angle = randomRange(180, 260);
          } else if (Game.players[0].posX >= markX && Game.players[0].posY <= markY) {
            angle = randomRange(280, 350);
          }
          int speed = randomRange(15, 20);
          int power = randomRange(20, 25);
          // Same height rule as applyKick: 26 minus 5 per grid row.
          Game.players[0].launch(26 - pickedRole / 6 * 5, angle, speed, power);
          // A ball that has reached y above 80 is put back to y 70.
          if (ballWorldY > 80) {
            ballWorldY = 70;
          }
          Game.playSound(5);
        }
      } else if (inGoalArea && getBallY() < 13 + Pitch.wicketRect[3]) {
        // No contact and the ball has reached the wicket box: a predicted hit that is not loose
        // ends the play with action 4; a loose ball only marks lostBall.
        if (!ballLoose && inGoalArea && isCovered()) {
          isKicking = true;
          lostBall = true;
          Game.setSide(1, Game.ownSide);
          Game.startAction(4);
        } else if (ballLoose && inGoalArea) {
          lostBall = true;
        }
        kickStarted = false;
      }
    }
    checkKeeperRoll();
    // True while a kick has started but the play has not resolved; drawScore hides prompts while
    // it is set.
    pendingAction = kickStarted && !isKicking && !passDone;
  }

  /**
   * Grid cell used for the batsman's lookups. On side 1 the column is mirrored within its row: p
   * becomes p + 5 - 2 * (p mod 6), so 7 becomes 10. For a human, the first call after resetPlay
   * also shifts by swapOffset, giving -1 if that leaves the row; freshSwitch is cleared on every
   * call.
   */
  private static int findTarget() {
    int target = pickedRole;
    if (Game.pitchZones[Game.matchIndex][Game.ownSide] == 1 && pickedRole != -1) {
      target = pickedRole + 5 - 2 * (pickedRole % 6);
    }
    if (!aiControlled && freshSwitch) {
      int column;
      if ((column = pickedRole % 6 + swapOffset) >= 0 && column < 6) {
        target += swapOffset;
      } else {
        target = -1;
      }
    }
    freshSwitch = false;
    return target;
  }

  /**
   * Team index for the human side: with humanFirst or game mode 2, myTeam or teamTotal - myTeam
   * when swapped; otherwise teamTotal when swapped, else teamIndex.
   */
  public static int currentTeam() {
    if (Game.humanFirst) {
      if (!Game.swapTeams) {
        return Game.myTeam;
      }
      return Game.teamTotal - Game.myTeam;
    }
    if (Game.gameMode == 2) {
      if (!Game.swapTeams) {
        return Game.myTeam;
      }
      return Game.teamTotal - Game.myTeam;
    }
    if (Game.swapTeams) {
      return Game.teamTotal;
    }
    return Game.teamIndex;
  }

  /**
   * AI shot planner: runs sub-states until one sets choiceMade, always ending in batting state 4.
   * Sub-state 0 may hold back (noTarget) and stop, else goes to 3; 3 may pick role 4 or 8 and go
   * to 4, a shot-prompt roll, else to 9; 9 picks another role and goes to 1; 1 either rolls
   * fullCover in 2 or makes a shot prompt. Every path ends within five sub-states.
   */
  private void planPass() {
    choiceMade = false;
    do {
      drawBatsman();
      switch (subState) {
        case 0:
          passRoll = randomInt(100);
          // Hold back when the roll is at least chance + stat + bonusT and the cell is in
          // passRoles. With tier 2, stat 40 and bonusT 0, rolls 40..99 hold back.
          if (tackleChance[0][tier] + playerTable[pickedRole][statIndex] + bonusT <= passRoll
              && contains(passRoles, pickedRole)) {
            noTarget = true;
            shotTries++;
            setState(4);
            choiceMade = true;
            break;
          }
          noTarget = false;
          subState = 3;
          break;
        case 1:
          passRoll = randomInt(100);
          if (tackleChance[1][tier] + bonusS >= passRoll) {
            wantsShot = false;
            subState = 2;
            break;
          }
          wantsShot = true;
          setState(4);
          shotTries++;
          choiceMade = true;
          break;
        case 2:
          passRoll = randomInt(100);
          if (tackleChance[2][tier] >= passRoll) {
            fullCover = true;
          } else {
            fullCover = false;
          }
          setState(4);
          choiceMade = true;
          break;
        case 3: {
          boolean found = false;
          passRoll = randomInt(100);
          if (tackleChance[3][tier] + penaltyI >= passRoll) {
            int target = 100;
            // Scans the cell's triples for role 4 or 8; the first found wins, and a cell without
            // one goes to sub-state 9.
            for (int i = 0; i < playerTable[pickedRole][countIndex]; i++) {
              int start = countIndex + 1;
              for (int k = 0; k < specialRoles.length; k++) {
                if (playerTable[pickedRole][start + 3 * i] == specialRoles[k]) {
                  target = specialRoles[k];
                  found = true;
                  shotTries++;
                  break;
                }
              }
              if (found) {
                roleIndex = target;
                subState = 4;
                break;
              }
              subState = 9;
            }
            break;
          }
          subState = 9;
          break;
        }
        case 4:
          passRoll = randomInt(100);
          if (tackleChance[4][tier] >= passRoll) {
            wantsShot = false;
          } else {
            shotTries++;
            wantsShot = true;
          }
          setState(4);
          choiceMade = true;
          break;
        case 9: {
          boolean hasOther = false;
          int[] roles = new int[playerTable[pickedRole][countIndex]];
          for (int i = 0; i < playerTable[pickedRole][countIndex]; i++) {
            roles[i] = playerTable[pickedRole][playerStart + 3 * i];
            if (!contains(specialRoles, roles[i])) {
              hasOther = true;
            }
          }
          if (hasOther) {
            do {
              roleIndex = roles[randomInt(roles.length)];
            } while (contains(specialRoles, roleIndex));
          } else {
            roleIndex = roles[randomInt(roles.length)];
          }
          subState = 1;
          break;
        }
        default:
          break;
      }
    } while (!choiceMade);
  }

  /**
   * Adjusts planner bonuses before each AI plan. Repeating the same cell raises bonusS and bonusT
   * by 15 and lowers penaltyI; scores and fatigue move penaltyH; later steps then override
   * penaltyI in turn, so the order of the steps decides the result.
   */
  private static void updateBias() {
    penaltyH = 0;
    if (lastRole == pickedRole) {
      roleRepeats++;
    } else {
      lastRole = pickedRole;
      roleRepeats = 0;
    }
    if (roleRepeats >= 1) {
      bonusS = 15;
      bonusT = 15;
      penaltyI -= 10;
    } else {
      bonusS = 0;
      bonusT = 0;
      penaltyI = 0;
    }
    if (Game.homeScores[Game.matchIndex] > 50) {
      penaltyH -= 10;
    }
    if (Game.homeScores[Game.matchIndex] < 50 || Game.awayScores[Game.matchIndex] > 5) {
      penaltyH += 10;
    }
    if (45 <= Game.fatigue[Game.matchIndex][Game.ownSide] && 50 >= Game.fatigue[Game.matchIndex][Game.ownSide]
        || 95 <= Game.fatigue[Game.matchIndex][Game.ownSide] && 100 >= Game.fatigue[Game.matchIndex][Game.ownSide]) {
      penaltyH += 10;
    }
    // Runs after the repeat step: unless role 4 or 8 was kicked more than once in a row, penaltyI
    // and bonusS are reset here, undoing the repeat adjustment to them while bonusT keeps it.
    if (keeperCount > 1) {
      penaltyI -= 100;
    } else {
      penaltyI = 0;
      bonusS = 0;
    }
    // Rate test on clockTable: with a clock value and no score yet in the other match, a rate
    // under 5 per 6 lowers penaltyI (20 after 30 gives 20 * 6 / 30 = 4, so -10). Otherwise the gap
    // to the other match per 6 remaining units, remaining being playerCount * 6 - clock, is
    // compared with 5.
    if (Game.clockTable[Game.matchIndex] != 0 && Game.homeScores[Game.otherMatch] == 0) {
      if (Game.homeScores[Game.matchIndex] * 6 / Game.clockTable[Game.matchIndex] < 5) {
        penaltyI -= 10;
      } else {
        penaltyI = 0;
      }
    } else {
      if ((Game.homeScores[Game.otherMatch] - Game.homeScores[Game.matchIndex]) * 6
          / (Game.playerCount * 6 - Game.clockTable[Game.matchIndex]) > 5) {
        penaltyI -= 10;
      } else {
        penaltyI = 0;
      }
    }
    // Fewer than 10 units left lowers penaltyI by 10 and clears bonusT.
    if (Game.playerCount * 6 - Game.clockTable[Game.matchIndex] < 10) {
      penaltyI -= 10;
      bonusT = 0;
    }
  }

  /**
   * Clears all planner memory; lastRole 100 can never equal a cell index 0..29, so the next plan
   * is never counted as a repeat.
   */
  public static void resetBias() {
    bonusT = 0;
    bonusS = 0;
    penaltyH = 0;
    penaltyI = 0;
    lastRole = 100;
    roleRepeats = 0;
    subState = 0;
    shotTries = 0;
    aimBias = 0;
    keeperCount = 0;
  }

  /**
   * Exchanges Game.ownSide and Game.otherSide, so everything indexed by ownSide then reads the
   * other side.
   */
  public static void swapSides() {
    byte side = Game.ownSide;
    Game.ownSide = Game.otherSide;
    Game.otherSide = side;
  }

  /**
   * Puts the runners back at y 425 heading for 515, in waiting phase 2, with no runs and no
   * pending turn-back.
   */
  public final void resetRunning() {
    setPhase(2);
    rally = 0;
    posX = 462;
    posY = 425;
    goingBack = false;
    moveTo(462, 515);
    kickoffDone = false;
    waiting = false;
    distanceA = 0;
    flashCount = 0;
    tick = 0L;
    kicked = false;
    pending = false;
  }

  public static void setPhase(int value) {
    phase = value;
  }

  public static int getPhase() {
    return phase;
  }

  /**
   * Runner state machine plus drawing. Phase 2 waits at an end until distanceA exceeds maxDist / 4
   * and then moves to 0; 0 starts the first run or sends the next one through 4; 1 moves player 2
   * toward the far end, may turn back through 3, and on arrival counts a run and swaps ends.
   */
  private void updateRunning() {
    switch (phase) {
      case 0:
        if (!kickoffDone) {
          sprite.advance(0);
          sprite.advance(1);
          sprite.advance(2);
          sprite.advance(3);
          posX = 462;
          posY = 425;
          moveTo(462, 515);
          spriteLeft = 1;
          spriteRight = 3;
          kickoffDone = true;
          setPhase(1);
        } else {
          setPhase(4);
        }
        goingBack = false;
        // After 4 runs no further run starts; shootPending is raised instead.
        if (rally >= 4) {
          setPhase(2);
          shootPending = true;
        }
        break;
      case 1:
        // Mid-run turn-back: when the ball's distance to the goal point divided by bestRunner + 1
        // is under a quarter of the remaining distance, and more than half the run (45) remains,
        // phase 3 sends the runners back.
        if (kicked && !goingBack && (forceRun || shown && !pending)) {
          int dist;
          threshold = (dist = distanceBetween(posX, posY, targetX, targetY)) / 4;
          distanceA = distanceBetween(Game.players[0].posX, Game.players[0].posY, goalX, goalY) / (bestRunner + 1);
          if (distanceA < threshold && maxDist >> 1 < dist) {
            setPhase(3);
          }
        }
        // overHalf once more than 77 of the 90 units lie behind; player 2 then moves 5 steps a
        // frame instead of 4.
        if (rally % 2 == 0) {
          if (posY - 425 > 77) {
            overHalf = true;
          } else {
            overHalf = false;
          }
        } else if (515 - posY > 77) {
          overHalf = true;
        } else {
          overHalf = false;
        }
        if (goingBack) {
          // Turning back: the target is the end this run started from; reaching it returns to
          // waiting without counting a run.
          if (posY != 515 && rally % 2 != 0 || posY != 425 && rally % 2 == 0) {
            if (overHalf) {
              Game.players[2].move(5);
              if (rally % 2 == 0) {
                spriteLeft = 2;
                spriteRight = 0;
                break;
              }
              spriteLeft = 0;
              spriteRight = 2;
              break;
            }
            Game.players[2].move(4);
            if (rally % 2 == 0) {
              spriteLeft = 2;
              spriteRight = 0;
              break;
            }
            spriteLeft = 0;
            spriteRight = 2;
            break;
          }
          setPhase(2);
          waiting = false;
          break;
        }
        if (posY != 515 && rally % 2 == 0 || posY != 425 && rally % 2 != 0) {
          if (overHalf) {
            Game.players[2].move(5);
            if (rally % 2 == 0) {
              spriteLeft = 0;
              spriteRight = 2;
              break;
            }
            spriteLeft = 2;
            spriteRight = 0;
            break;
          }
          Game.players[2].move(4);
          if (rally % 2 == 0) {
            spriteLeft = 0;
            spriteRight = 2;
            break;
          }
          spriteLeft = 2;
          spriteRight = 0;
          break;
        }
        // Reached the far end: count the run, play the sound for the ball side's team, restart the
        // flash and set the next leg to start from this end.
        rally++;
        if (currentTeam() == ballSide) {
          Game.playSound(-1);
          System.out.println("PLAYING CHEER SOUND");
        }
        flashing = true;
        if (rally % 2 != 0) {
          posX = 462;
          posY = 515;
          moveTo(462, 425);
        } else {
          posX = 462;
          posY = 425;
          moveTo(462, 515);
        }
        setPhase(2);
        waiting = false;
        break;
      case 2:
        if (rally % 2 == 0) {
          spriteLeft = 1;
          spriteRight = 3;
        } else {
          spriteLeft = 3;
          spriteRight = 1;
        }
        // waiting makes this a single check per stop until a later phase clears it; shown and
        // pending also gate it unless forceRun is set.
        if (!forceRun && (!shown || pending) || waiting) {
          break;
        }
        threshold = maxDist / 4;
        // distanceA estimates the fielding side's delay: ball to goal / 15 plus chaser to ball / 4
        // in the usual case; on the first run after a long hit, twice ballDist / 15 plus chaser to
        // landing point / 4; a short hit (ballDist within maxDist) gives 0, so no run starts.
        if (bestRunner == 0) {
          distanceA = distanceBetween(Game.players[0].posX, Game.players[0].posY, goalX, goalY) / 15
              + distanceBetween(Game.players[activePlayer].posX, Game.players[activePlayer].posY, Game.players[0].posX,
                  Game.players[0].posY) / 4;
        } else if (rally == 0 && ballDist > maxDist) {
          distanceA = 2 * (ballDist / 15)
              + distanceBetween(Game.players[activePlayer].posX, Game.players[activePlayer].posY, aimX, aimY) / 4;
        } else if (ballDist > maxDist) {
          distanceA = distanceBetween(Game.players[0].posX, Game.players[0].posY, goalX, goalY) / 15
              + distanceBetween(Game.players[activePlayer].posX, Game.players[activePlayer].posY, Game.players[0].posX,
                  Game.players[0].posY) / 4;
        } else {
          distanceA = 0;
        }
        // threshold is 90 / 4 = 22, so a run starts when the estimate exceeds 22 and throwBack has
        // not yet set kicked.
        if (threshold < distanceA && !kicked) {
          setPhase(0);
        }
        waiting = true;
        break;
      case 3:
        goingBack = true;
        if (rally % 2 != 0) {
          moveTo(462, 515);
        } else {
          moveTo(462, 425);
        }
        setPhase(1);
        break;
      case 4:
        if (rally % 2 != 0) {
          moveTo(462, 425);
        } else {
          moveTo(462, 515);
        }
        setPhase(1);
        break;
      default:
        break;
    }
    // Two figures share posY: one is drawn at world x 480, y posY, the other at x 462, y 515 -
    // (posY - 425) = 940 - posY; with one at 445 the other is at 495, and they pass at 470. Each
    // is drawn only when strictly inside the 128 view.
    screenX1 = 462 - Game.cameraX;
    screenY1 = 480 - Game.cameraX;
    screenX2 = posY - Game.cameraY;
    screenY2 = 515 - (posY - 425) - Game.cameraY;
    if (screenY1 > 0 && screenY1 < 128 && screenX2 > 0 && screenX2 < 128) {
      sprite.drawFrame(spriteLeft, Game.graphics, screenY1, screenX2, true);
    }
    if (screenX1 > 0 && screenX1 < 128 && screenY2 > 0 && screenY2 < 128) {
      sprite.drawFrame(spriteRight, Game.graphics, screenX1, screenY2, true);
    }
    drawRunCounter();
  }

  /**
   * Draws the run strip and count. Marker offsets are lead = (posY - 425) / 3 + 1 and trail = 31 -
   * (posY - 425) / 3: at 425 they are 1 and 31, at 515 31 and 1, so the two markers trade places
   * over a run. For 6 calls after a run the strip uses tile 4 and shows only on even ticks;
   * afterwards tile 2 stays on.
   */
  private void drawRunCounter() {
    // A posY of 0 is replaced by 409 before the markers are placed, giving lead -4.
    if (posY == 0) {
      posY = 409;
    }
    int lead = (posY - 425) / (maxDist / 25);
    int trail = 25 - lead + 3;
    lead++;
    trail += 3;
    tick += 1L;
    if (flashCount < 6 && flashing) {
      if (tick % 2L == 0L) {
        Game.markerSprites.drawTile(Game.graphics, 4, 2, 2, 0, 0, 0);
        Game.markerSprites.drawTile(Game.graphics, 3, 6, 2 + lead, 0, 0, 0);
        Game.markerSprites.drawTile(Game.graphics, 3, 15, 2 + trail, 0, 0, 0);
      }
    } else {
      Game.markerSprites.drawTile(Game.graphics, 2, 2, 2, 0, 0, 0);
      Game.markerSprites.drawTile(Game.graphics, 3, 6, 2 + lead, 0, 0, 0);
      Game.markerSprites.drawTile(Game.graphics, 3, 15, 2 + trail, 0, 0, 0);
    }
    // A goal or foul ends counting: runs go back to 0, flashing stops and an AI side returns to
    // waiting.
    if (foulCalled || goalScored) {
      if (aiControlled) {
        setPhase(2);
      }
      rally = 0;
      flashing = false;
    }
    // String 296 follows a count of 1, string 185 any other count.
    if (rally == 1) {
      message = " " + Game.strings[296];
    } else {
      message = " " + Game.strings[185];
    }
    if (flashCount < 6 && flashing) {
      Game.smallFont.mode = 1;
      if (tick % 2L == 0L) {
        Game.smallFont.drawText(Game.graphics, rally + message, 40, 12);
      }
      flashCount++;
      return;
    }
    flashCount = 0;
    flashing = false;
    Game.smallFont.mode = 2;
    Game.smallFont.drawText(Game.graphics, rally + message, 40, 12);
  }

  /**
   * Parks the ball at (-5, -5), the value drawScore treats as no ball, and clears every flight
   * flag; throwIn calls it first.
   */
  public final void resetBall() {
    startY = -5;
    startX = -5;
    posY = -5;
    posX = -5;
    ballWorldY = -5;
    ballWorldX = -5;
    curZ = 0;
    ballHeight = 0;
    curY = 0;
    curX = 0;
    pathIndex = 0;
    bestRunner = -1;
    aimOffset = -1;
    isPassing = false;
    inFlight = false;
    sideSpin = false;
    cameraOn = false;
    firstTouch = true;
    bounced = false;
    ballStopped = false;
    canCatch = true;
    fastPass = false;
    passed = false;
    lostBall = false;
    skipMark = false;
  }

  // records how many steps it takes for the ball to pass each crease line
  public final void predictHeights(int x, int y) {
    // lastPass false makes heightFor use its 45% factor, so the default peak is 42 + 5 = 47.
    lastPass = false;
    int fromX = launchX;
    int fromY = launchY + 20;
    pathIndex = 0;
    simZ = 0;
    simY = 0;
    simX = 0;
    offsetStep = 0;
    offsetX = 0;
    bestRunner = 4;
    for (int i = 0; i < 3; i++) {
      reachLow[i] = 0;
    }
    if (lastAim == 3) {
      setAimOffset(aimOffset);
    }
    int peak;
    // Aim modes 1 and 3 keep a flat 42.
    if (lastAim != 1 && lastAim != 3) {
      peak = 42 + heightFor(4, 60);
    } else {
      peak = 42;
    }
    // The path starts 20 below the launch point and runs to (x, y).
    setupPath(fromX, x, fromY, y, 42, peak, 0);
    int half = pathLength >> 1;
    // Each step rewrites all three entries: the step index when the simulated y is no greater than
    // crease line k, else pathLength; the values left are those of the last step simulated.
    while (pathIndex < pathLength) {
      simX += pathDx;
      simY += pathDy;
      // The first step adds half the rise at once; later steps fall at half rate.
      if (pathIndex < 1) {
        simZ += half * riseSpeed >> 1;
        riseSpeed -= half * riseDecel;
        pathIndex *= half;
      } else {
        simZ -= riseSpeed >> 1;
        riseSpeed += fallDecel >> 1;
      }
      if (fromY + (simY >> 14) <= Pitch.creaseLines[0]) {
        reachLow[0] = pathIndex;
      } else {
        reachLow[0] = pathLength;
      }
      if (fromY + (simY >> 14) <= Pitch.creaseLines[1]) {
        reachLow[1] = pathIndex;
      } else {
        reachLow[1] = pathLength;
      }
      if (fromY + (simY >> 14) <= Pitch.creaseLines[2]) {
        reachLow[2] = pathIndex;
      } else {
        reachLow[2] = pathLength;
      }
      if (pathIndex >= pathLength - 1) {
        break;
      }
      pathIndex++;
    }
  }

  // simulates the ball to find which grid zone it crosses
  public final void predictZone(int fromX, int fromY, int aim, int speed, int height) {
    // Simulates a delivery from (fromX, fromY) to the wicket box, setting pickedRole to the grid
    // cell where it crosses y 28 and inGoalArea when its end point lands in the box. Aim mode 3
    // turns the aim by -16, -8, 0, 8 or 16 for lanes 0..4.
    setAimOffset(aimOffset);
    int tipX = 0;
    int tipY = 0;
    int tipZ = 0;
    pickedRole = -1;
    inGoalArea = false;
    simX = fromX;
    simY = fromY;
    simZ = 0;
    pathIndex = 0;
    if (lastAim == 3) {
      if (aimOffset == 0) {
        aim -= 16;
      } else if (aimOffset == 1) {
        aim -= 8;
      } else if (aimOffset == 2) {
        aim += 0;
      } else if (aimOffset == 3) {
        aim += 8;
      } else if (aimOffset == 4) {
        aim += 16;
      }
    }
    // The aim also gains aimOffset plus the start's shift from launchX, and speed is doubled for
    // this preview.
    int landX = computeTarget(fromX, fromY, aim + (aimOffset + fromX - launchX), speed << 1, height)[0];
    // The path heads for y 14 - (58 - fromY) / 4 with peak 26 - (58 - fromY) / 2; from fromY 58
    // that is y 14 with peak 26.
    setupPath(simX, landX, simY, 14 - (58 - fromY >> 2), 0, 26 - (58 - fromY >> 1), 0);
    int half = pathLength >> 1;
    // Steps until the simulated y reaches the bottom of the wicket box, 13 plus its height.
    while (fromY + (simY >> 14) > 13 + Pitch.wicketRect[3]) {
      simX += pathDx;
      simY += pathDy;
      if (pathIndex < half) {
        simZ += riseSpeed;
        riseSpeed -= riseDecel;
      } else {
        simZ -= riseSpeed;
        riseSpeed += fallDecel;
      }
      pathIndex++;
      // The crossing is kept only when a step lands exactly on y 28; otherwise tip stays 0 and the
      // crossing is read at the start point.
      if (fromY + (simY >> 14) == 28) {
        tipX = simX;
        tipY = simY;
        tipZ = simZ;
      }
    }
    simX = fromX + (simX >> 14);
    simY = fromY + (simY >> 14);
    simZ >>= 14;
    int endX = simX;
    int endY = simY - simZ;
    // End point with height taken off y: inside x 61..61 + width and y 8 .. box bottom sets
    // inGoalArea; outside that x range it keeps the false set at the start.
    if (endX >= 61 && endX <= 61 + Pitch.wicketRect[2]) {
      if (endY >= 8 && endY <= 13 + Pitch.wicketRect[3]) {
        inGoalArea = true;
      } else {
        inGoalArea = false;
      }
    }
    int crossX = fromX + (tipX >> 14);
    int crossY = fromY + (tipY >> 14) - (tipZ >> 14);
    // Grid of 6 by 5 cells, each 6 wide from x 48 and 5 high from y 2, upper edges inclusive: a
    // crossing at (60, 10) is column 1, row 1, cell 7.
    for (int col = 0; col < 6; col++) {
      if (crossX > 48 + 6 * col && crossX <= 48 + 6 * col + 6) {
        for (int row = 0; row < 5; row++) {
          if (crossY > 2 + 5 * row && crossY <= 2 + 5 * row + 5) {
            pickedRole = col + row * 6;
          }
        }
      }
    }
    // -1 means no cell; findTarget then has no row to look up.
    if (pickedRole < 0) {
      pickedRole = -1;
    }
    aimSet = true;
    pathIndex = 0;
  }

  public final void predictCrossings(int fromX, int fromY, int aim, int speed, int height) {
    setAimOffset(aimOffset);
    simX = fromX;
    simY = fromY;
    simZ = 0;
    pathIndex = 0;
    for (int i = 0; i < 3; i++) {
      reachHigh[i] = 0;
    }
    if (lastAim == 3) {
      if (aimOffset == 0) {
        aim -= 16;
      } else if (aimOffset == 1) {
        aim -= 8;
      } else if (aimOffset == 2) {
        aim += 0;
      } else if (aimOffset == 3) {
        aim += 8;
      } else if (aimOffset == 4) {
        aim += 16;
      }
    }
    int landX = computeTarget(fromX, fromY, aim + (aimOffset + fromX - launchX), speed << 1, height)[0];
    setupPath(simX, landX, simY, 14 - (58 - fromY >> 2), 0, 26 - (58 - fromY >> 1), 0);
    while (pathIndex < pathLength - 1) {
      simX += pathDx;
      simY += pathDy;
      pathIndex++;
      if (fromY + (simY >> 14) == Pitch.creaseLines[0] - 3) {
        reachDist[0] = fromX + (simX >> 14);
      }
      if (fromY + (simY >> 14) == Pitch.creaseLines[1] - 3) {
        reachDist[1] = fromX + (simX >> 14);
      }
      if (fromY + (simY >> 14) == Pitch.creaseLines[0]) {
        reachHigh[0] = pathIndex;
      }
      if (fromY + (simY >> 14) == Pitch.creaseLines[1]) {
        reachHigh[1] = pathIndex;
      }
      if (fromY + (simY >> 14) == Pitch.creaseLines[2]) {
        reachHigh[2] = pathIndex;
      }
    }
    for (int i = 0; i < 3; i++) {
      reachHigh[i] = reachHigh[i] + reachLow[i];
    }
  }

  /**
   * Turns lane 0..4 into aimOffset for aim mode 1 (-6..6 in steps of 3), mode 2 (-14..14 in steps
   * of 7) and mode 3 (lane kept as 0..4); other lanes or modes leave aimOffset as it was.
   */
  public static void setAimOffset(int lane) {
    if (lastAim == 1) {
      if (lane == 0) {
        aimOffset = -6;
        return;
      }
      if (lane == 1) {
        aimOffset = -3;
        return;
      }
      if (lane == 2) {
        aimOffset = 0;
        return;
      }
      if (lane == 3) {
        aimOffset = 3;
        return;
      }
      if (lane == 4) {
        aimOffset = 6;
        return;
      }
    } else if (lastAim == 2) {
      if (lane == 0) {
        aimOffset = -14;
        return;
      }
      if (lane == 1) {
        aimOffset = -7;
        return;
      }
      if (lane == 2) {
        aimOffset = 0;
        return;
      }
      if (lane == 3) {
        aimOffset = 7;
        return;
      }
      if (lane == 4) {
        aimOffset = 14;
        return;
      }
    } else if (lastAim == 3) {
      if (lane == 0) {
        aimOffset = 0;
        return;
      }
      if (lane == 1) {
        aimOffset = 1;
        return;
      }
      if (lane == 2) {
        aimOffset = 2;
        return;
      }
      if (lane == 3) {
        aimOffset = 3;
        return;
      }
      if (lane == 4) {
        aimOffset = 4;
      }
    }
  }

  /**
   * Starts a flight from the ball's ground position, or the preset start when passing, toward the
   * point computeTarget gives. The peak is a fixed arc after a pass bounce (skipMark), the given
   * height in mode 1 (inFlight), or height plus heightFor otherwise; aimX, aimY and playerAction
   * follow the new target.
   */
  public final void launch(int height, int angle, int speed, int power) {
    ballMoving = true;
    if (!isPassing) {
      startX = ballWorldX;
      startY = ballWorldY;
    }
    curveOffHeight = height;
    curveLength = 0;
    initialAngle = angle;
    kickDistance = speed;
    kickPower = power;
    curX = startX;
    curY = startY;
    pathIndex = 0;
    curZ = 0;
    ballArrived = false;
    int[] landing = computeTarget(startX, startY, initialAngle, kickDistance, kickPower);
    targetX = landing[0];
    targetY = landing[1];
    if (skipMark) {
      skipMark = false;
      curveZ = 26 - (58 - startY >> 1);
      targetY = 14 - (58 - startY >> 2);
    } else if (inFlight) {
      curveZ = curveOffHeight;
    } else {
      curveZ = curveOffHeight + heightFor(speed, kickPower);
    }
    aimX = targetX;
    aimY = targetY;
    playerAction = directionIndex(startX, startY, targetX, targetY);
    setupPath(startX, targetX, startY, targetY, curveOffHeight, curveZ, curveLength);
  }

  private void drawBall() {
    Game.graphics.setColor(17, 34, 17);
    int x;
    int y;
    if (cameraOn) {
      x = ballWorldX - Game.cameraX;
      y = ballWorldY - Game.cameraY;
    } else {
      x = ballWorldX;
      y = ballWorldY;
      ticksSince++;
    }
    Game.graphics.setColor(17, 34, 17);
    Game.graphics.drawLine(x, y + 3, x + 2, y + 3);
    Game.graphics.setColor(255, 255, 255);
    if (cameraOn) {
      Game.graphics.fillRect(posX - Game.cameraX, posY - Game.cameraY, 3, 3);
      return;
    }
    Game.graphics.fillRect(posX, posY, 3, 3);
  }

  /**
   * Moves the ball by bestRunner steps; when power is spent or the target is reached it snaps
   * there. On landing it bounces: distance drops to 60%, and power halves if that cut exceeds 15,
   * else loses 10%; while power stays above 1 and no goal or foul is called it relaunches.
   * Distance 40 becomes 24 (cut 16) and halves power; 20 becomes 12 and keeps 90%.
   */
  private void updateFlight() {
    if (!ballMoving) {
      return;
    }
    if (kickPower > 1 && (posX != targetX || posY != targetY)) {
      Game.players[0].move(bestRunner);
    } else {
      ballArrived = true;
      ballWorldX = posX = targetX;
      ballWorldY = posY = targetY;
    }
    // the ball reached its landing point: bounce with less speed
    if (pathIndex == pathLength - 1 || ballArrived) {
      if (lastPass) {
        lastPass = false;
      }
      startX = ballWorldX;
      startY = ballWorldY;
      curZ = 0;
      ballHeight = 0;
      curY = 0;
      curX = 0;
      bounced = true;
      // Side spin turns the angle by lane on the first bounce only, then is dropped.
      if (sideSpin) {
        if (aimOffset == 0) {
          initialAngle -= 16;
        } else if (aimOffset == 1) {
          initialAngle -= 8;
        } else if (aimOffset == 2) {
          initialAngle += 0;
        } else if (aimOffset == 3) {
          initialAngle += 8;
        } else if (aimOffset == 4) {
          initialAngle += 16;
        }
        sideSpin = false;
      }
      inFlight = false;
      // After a pass lands, the next launch uses the fixed arc and twice the distance.
      if (isPassing) {
        isPassing = false;
        skipMark = true;
        initialAngle += aimOffset;
        kickDistance <<= 1;
        kickPower = kickPower;
      } else {
        initialAngle += 0;
        int before = kickDistance;
        kickDistance = kickDistance * 6 / 10;
        if (before - kickDistance > 15) {
          kickPower /= 2;
        } else {
          kickPower = kickPower * 9 / 10;
        }
      }
      if (kickPower > 1 && firstTouch && !goalScored && !foulCalled) {
        launch(ballHeight, initialAngle, kickDistance, kickPower);
      }
      pathIndex = 0;
      offsetX = 0;
      offsetStep = 0;
    }
  }

  /**
   * Steps per frame for the ball: 8 + power * 4 / 100 + 2 normally, or 8 + power * 8 / 100 + 4 for
   * a fast pass in half 1 before the ball stops, capped at 15. A fast pass with distance at most 1
   * and height at most 2 rolls at power / 4. Power 60 gives 14 normally and 16, capped to 15, when
   * fast.
   */
  private static void updateRunnerSpeed() {
    if (fastPass && Game.half == 1 && !ballStopped) {
      bestRunner = 8 + (kickPower * 8 / 100 + 4);
    } else {
      bestRunner = 8 + (kickPower * 4 / 100 + 2);
    }
    if (bestRunner > 15) {
      bestRunner = 15;
    }
    if (fastPass && kickDistance <= 1 && Game.players[0].ballHeight <= 2) {
      bestRunner = kickPower / 4;
    }
  }

  /**
   * Sums the lift values, in whole units, over the bounce sequence updateFlight produces (distance
   * times 0.6, power halved or times 0.9) until power is 1 or less. computeTarget turns this lift
   * into the landing offset, so the sum is the total travel over all bounces. Power drops on every
   * pass, so the loop ends.
   */
  public static int totalBounce(int speed, int power) {
    int total = 0;
    while (power > 1) {
      int lift;
      if (speed <= 1) {
        lift = (power << 1) / 5 << 16;
      } else if (bounced && fastPass) {
        lift = power * power * sinFixed(speed << 1) / 6;
      } else {
        lift = power * power * sinFixed(speed << 1) / 10;
      }
      int before = speed;
      int reduced = speed * 6 / 10;
      int nextPower;
      if (before - reduced > 15) {
        nextPower = power / 2;
      } else {
        nextPower = power * 9 / 10;
      }
      speed = reduced;
      power = nextPower;
      total += lift >> 16;
    }
    return total;
  }

  /**
   * Slows the ball to 60% in every path rate and in height, cuts power by 30% when distance is 3
   * or more, then moves the landing point to where the slowed path now ends.
   */
  public final void dampen() {
    curZ = curZ * 6 / 10;
    pathDx = pathDx * 6 / 10;
    pathDy = pathDy * 6 / 10;
    riseDecel = riseDecel * 6 / 10;
    fallDecel = fallDecel * 6 / 10;
    riseSpeed = riseSpeed * 6 / 10;
    curveOffHeight = curveOffHeight * 6 / 10;
    if (kickDistance >= 3) {
      kickPower = kickPower * 7 / 10;
    }
    predictLanding(pathIndex, pathLength);
  }

  /**
   * Walks the remaining steps with the current deltas from the current offset and stores the end
   * as both target and aim point; the do-while always takes at least one step.
   */
  private void predictLanding(int step, int length) {
    int dx = curX;
    int dy = curY;
    int x;
    int y;
    do {
      dx += pathDx;
      dy += pathDy;
      x = startX + (dx >> 14);
      y = startY + (dy >> 14);
      step++;
    } while (step < length - 1);
    targetX = x;
    aimX = x;
    targetY = y;
    aimY = y;
  }

  /**
   * Landing point for a launch. For a fresh kick lift = power² · sin(2 · speed) / 10 (/ 6 after a
   * bounce on a fast pass; 2 · power / 5 for speed at most 1); its integer part times cos and sin
   * of angle gives the offset. Example power 40, speed 30, angle 0: 1600 · 56755 / 10 = 9080800,
   * integer part 138, offset (138, 0). power² · 65536 must fit in an int, so power can be at most
   * 181.
   */
  private int[] computeTarget(int fromX, int fromY, int angle, int speed, int power) {
    int[] result = new int[2];
    int landX;
    int landY;
    // When passing or returning, the stored target is reused and lastBallHeight becomes the
    // straight distance to it; with lastPass the target is returned as is, otherwise it is added
    // to the start point.
    if (!isPassing && !lastPass) {
      int lift;
      if (speed <= 1) {
        lift = (power << 1) / 5 << 16;
      } else if (bounced && fastPass) {
        lift = power * power * sinFixed(speed << 1) / 6;
      } else {
        lift = power * power * sinFixed(speed << 1) / 10;
      }
      lastBallHeight = lift;
      int speedX = (lift >> 16) * cosFixed(angle);
      int speedY = (lift >> 16) * sinFixed(angle);
      landX = Math.abs(speedX) >> 16;
      landY = Math.abs(speedY) >> 16;
      if (speedX < 0) {
        landX = 0 - landX;
      }
      if (speedY < 0) {
        landY = 0 - landY;
      }
    } else {
      landX = targetX;
      landY = targetY;
      lastBallHeight = distanceBetween(fromX, fromY, landX, landY);
    }
    if (lastPass) {
      result[0] = landX;
      result[1] = landY;
    } else {
      result[0] = fromX + landX;
      result[1] = fromY + landY;
    }
    return result;
  }

  /**
   * Past radius 393 a ground ball (height under 2) loses all power, and a ball under height 10
   * clears firstTouch so updateFlight stops relaunching it.
   */
  public final void checkCircle() {
    int ballX = ballWorldX;
    int ballY = ballWorldY;
    if (!inCircle(ballX, ballY, 462, 462, 393)) {
      if (ballHeight < 2) {
        kickPower = 0;
      }
      if (firstTouch && ballHeight < 10) {
        if (inCircle(ballX, ballY, 462, 462, 400)) {
          firstTouch = false;
        }
        firstTouch = false;
      }
    }
  }

  /**
   * Builds cumulative weights for ten fielding tasks and returns the shared playerTaskRanks array,
   * overwritten on the next call. taskCounts persists between calls and is refilled from
   * formations only when the formation or kickType changes or the clock is a multiple of 12.
   * Formation 0 with kickType 0 gives ranks 10, 13, 17, 30, 45, 50, 65, 75, 77, 97.
   */
  public final int[] buildTaskRanks(int overs, int wickets, int skip) {
    sideIndex = Game.currentBowler;
    int total = 0;
    int bonus = speedBonus[kickType];
    int formation = formationFor(overs, wickets);
    if (Game.clockTable[Game.matchIndex] / 6 % 2 == 0 && Game.clockTable[Game.matchIndex] % 6 == 0) {
      forceRebuild = true;
    }
    if (lastFormation != formation || kickType != prevKickType || forceRebuild) {
      for (int i = 0; i < 10; i++) {
        taskCounts[i] = formations[formation][i];
      }
      // The bonus is split between slots 1 and 4 (15 becomes 7 and 8) and the same total is then
      // taken back one at a time, round robin, from other slots above 1, so the sum is unchanged.
      taskCounts[1] += bonus >> 1;
      taskCounts[4] += bonus - (bonus >> 1);
      int j = 0;
      while (bonus != 0) {
        if (j != 1 && j != 4 && taskCounts[j] > 1) {
          taskCounts[j]--;
          bonus--;
        }
        if (++j == 10) {
          j = 0;
        }
      }
      forceRebuild = false;
    }
    int j = 0;
    // skip at 0 or above halves that slot and hands the removed amount back one by one to other
    // slots above 1; this stays in taskCounts, so repeated calls keep moving weight.
    if (skip >= 0) {
      int half = taskCounts[skip] >> 1;
      taskCounts[skip] -= half;
      while (half != 0) {
        if (j != skip && taskCounts[j] > 1) {
          taskCounts[j]++;
          half--;
        }
        if (++j == 10) {
          j = 0;
        }
      }
    }
    // On a bowler change the two slots named by the team orders gain 5 each and 10 is taken from
    // the rest, again keeping the sum.
    if (lastSideIdx != sideIndex) {
      taskCounts[planIndex[Game.teamOrder1[sideIndex]]] += 5;
      taskCounts[planIndex[Game.teamOrder2[sideIndex]]] += 5;
      int leftOvers = 10;
      int k = 0;
      while (leftOvers != 0) {
        if (k != planIndex[Game.teamOrder1[sideIndex]] && k != planIndex[Game.teamOrder2[sideIndex]]
            && taskCounts[k] > 1) {
          taskCounts[k]--;
          leftOvers--;
        }
        if (++k == 10) {
          k = 0;
        }
      }
    }
    curKey = Game.sideState();
    curSide = Game.pitchZones[Game.matchIndex][Game.ownSide];
    // A change of side state or pitch side arms a mirror; the slot pairs below are swapped at most
    // once per arming.
    if (curKey != prevKey || curSide != prevSide) {
      mirrorPending = true;
    }
    // If the new combination is one that does not call for mirroring while the counts are already
    // mirrored, mirrorForced makes the swap below run and put them back.
    if (mirrorPending && (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0
        && (Game.sideState() == 0 || Game.sideState() == 3)
        || Game.pitchZones[Game.matchIndex][Game.ownSide] == 1 && (Game.sideState() == 2 || Game.sideState() == 1))
        && mirrored) {
      mirrorForced = true;
    }
    // mirror the off and leg side counts
    if (mirrorPending && (Game.pitchZones[Game.matchIndex][Game.ownSide] == 0
        && (Game.sideState() == 2 || Game.sideState() == 1)
        || Game.pitchZones[Game.matchIndex][Game.ownSide] == 1 && (Game.sideState() == 0 || Game.sideState() == 3)
        || mirrorForced)) {
      int swap = taskCounts[0];
      taskCounts[0] = taskCounts[2];
      taskCounts[2] = swap;
      swap = taskCounts[3];
      taskCounts[3] = taskCounts[5];
      taskCounts[5] = swap;
      swap = taskCounts[6];
      taskCounts[6] = taskCounts[8];
      taskCounts[8] = swap;
      mirrorPending = false;
      mirrored = true;
      mirrorForced = false;
    }
    // Running totals: entry i is the sum of slots 0 through i.
    for (int i = 0; i < 10; i++) {
      total += taskCounts[i];
      playerTaskRanks[i] = total;
    }
    lastFormation = formation;
    prevKickType = kickType;
    lastSideIdx = sideIndex;
    prevKey = curKey;
    prevSide = curSide;
    return playerTaskRanks;
  }

  /**
   * Formation from overs and wickets: 0..4 overs give 0, 1 or 2 by wickets (0, 1, more); 5..15
   * give 3 for fewer than 2 wickets, else 4; anything else, negatives included, gives 5.
   */
  private static int formationFor(int overs, int wickets) {
    int formation;
    if (overs >= 0 && overs <= 4) {
      if (wickets == 0) {
        formation = 0;
      } else if (wickets == 1) {
        formation = 1;
      } else {
        formation = 2;
      }
    } else if (overs >= 5 && overs <= 15) {
      if (wickets != 0 && wickets != 1) {
        formation = 4;
      } else {
        formation = 3;
      }
    } else {
      formation = 5;
    }
    return formation;
  }

  /**
   * Counts role codes 0, 1 and 2 among the other match's eleven players, then builds the sorted
   * index lists.
   */
  private static void countRoles() {
    midCount = 0;
    fwdCount = 0;
    backCount = 0;
    for (int i = 0; i < 11; i++) {
      if (Game.rolesTable[Game.otherMatch][i] == 0) {
        backCount++;
      } else if (Game.rolesTable[Game.otherMatch][i] == 1) {
        midCount++;
      } else if (Game.rolesTable[Game.otherMatch][i] == 2) {
        fwdCount++;
      }
    }
    sortRoles();
  }

  /**
   * Indices are positions among the players other than the code-3 one, whose real index goes to
   * keeperIndex.
   */
  private static void sortRoles() {
    int backPos = 0;
    int fwdPos = 0;
    int midPos = 0;
    int outfield = 0;
    backIdx = new int[backCount];
    midIdx = new int[midCount];
    fwdIdx = new int[fwdCount];
    for (int i = 0; i < 11; i++) {
      if (Game.rolesTable[Game.otherMatch][i] == 3) {
        keeperIndex = i;
      } else {
        if (Game.rolesTable[Game.otherMatch][i] == 0) {
          backIdx[backPos] = outfield;
          backPos++;
        } else if (Game.rolesTable[Game.otherMatch][i] == 1) {
          midIdx[midPos] = outfield;
          midPos++;
        } else if (Game.rolesTable[Game.otherMatch][i] == 2) {
          fwdIdx[fwdPos] = outfield;
          fwdPos++;
        }
        outfield++;
      }
    }
    backIdx = sortBySkill(backIdx);
    midIdx = sortBySkill(midIdx);
    fwdIdx = sortBySkill(fwdIdx);
  }

  private static int[] sortBySkill(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      for (int j = i + 1; j < indices.length; j++) {
        // skip over the keeper's slot in the skill table
        int shiftJ;
        // The stored indices count players with the keeper left out. Adding 1 from the keeper's
        // slot on reads the skill of the right player.
        if (indices[j] >= keeperIndex) {
          shiftJ = 1;
        } else {
          shiftJ = 0;
        }
        int shiftI;
        if (indices[i] >= keeperIndex) {
          shiftI = 1;
        } else {
          shiftI = 0;
        }
        // Swaps when the later entry has lower skill, so each list ends ascending, lowest skill
        // first.
        if (Game.skillTable[Game.otherMatch][indices[j] + shiftJ]
            < Game.skillTable[Game.otherMatch][indices[i] + shiftI]) {
          int temp = indices[j];
          indices[j] = indices[i];
          indices[i] = temp;
        }
      }
    }
    return indices;
  }

  /**
   * Rebuilds the bowling order when needsRoles is set, then takes the entry for the current over
   * (clock / 6). Any failure, including an over past the end of the order, sets slot 5.
   */
  public static void updateBowler() {
    try {
      if (needsRoles) {
        countRoles();
        needsRoles = false;
        buildBowlingOrder();
      }
      int over = Game.clockTable[Game.matchIndex] / 6;
      bowlerSlot = bowlingOrder[over];
      return;
    } catch (Exception e) {
      bowlerSlot = 5;
      return;
    }
  }

  public static void updateBowlerTier() {
    // The slot counts outfield players only, so slots at or past keeperIndex skip one to reach the
    // skill entry. Skill above 10 gives tier 0, 5..10 tier 1, lower tier 2, and kickType copies
    // it.
    bowlerSkill = Game.skillTable[Game.otherMatch][bowlerSlot >= keeperIndex ? bowlerSlot + 1 : bowlerSlot];
    if (bowlerSkill > 10) {
      bowlerTier = 0;
    } else if (bowlerSkill <= 10 && bowlerSkill >= 5) {
      bowlerTier = 1;
    } else {
      bowlerTier = 2;
    }
    kickType = bowlerTier;
  }

  /**
   * Order of length playerCount (4, 6, 8, else 10): first the openers from backIdx, then the
   * middle slots alternating midIdx and fwdIdx (each cycling 0, 1), then backIdx again from 0. For
   * 6: back0, back1, mid0, fwd0, mid1, back0. backIdx must cover both back sections; a shortfall
   * throws, which updateBowler catches.
   */
  private static void buildBowlingOrder() {
    int openers;
    int middle;
    if (Game.playerCount == 4) {
      openers = 1;
      middle = 2;
      bowlingOrder = new int[4];
      bowlingRoles = new int[4];
    } else if (Game.playerCount == 6) {
      openers = 2;
      middle = 3;
      bowlingOrder = new int[6];
      bowlingRoles = new int[6];
    } else if (Game.playerCount == 8) {
      openers = 2;
      middle = 4;
      bowlingOrder = new int[8];
      bowlingRoles = new int[8];
    } else {
      openers = 2;
      middle = 6;
      bowlingOrder = new int[10];
      bowlingRoles = new int[10];
    }
    for (int i = 0; i < openers; i++) {
      bowlingOrder[i] = backIdx[i];
      bowlingRoles[i] = 0;
    }
    int fwd = 0;
    int mid = 0;
    int turn = 0;
    for (int i = openers; i < openers + middle; i++) {
      if (mid < midIdx.length) {
        if (turn == 0) {
          bowlingOrder[i] = midIdx[mid];
          bowlingRoles[i] = 1;
          if (mid == 1) {
            mid = 0;
          } else {
            mid++;
          }
        }
      } else {
        turn++;
      }
      if (fwd < fwdIdx.length && turn == 1) {
        bowlingOrder[i] = fwdIdx[fwd];
        bowlingRoles[i] = 2;
        if (fwd == 1) {
          fwd = 0;
        } else {
          fwd++;
        }
      }
      if (turn == 1) {
        turn = 0;
      } else {
        turn++;
      }
    }
    int back = 0;
    for (int i = openers + middle; i < Game.playerCount; i++) {
      bowlingOrder[i] = backIdx[back];
      bowlingRoles[i] = 0;
      back++;
    }
  }

  /**
   * Starts a delivery from the launch point. Because isPassing is set, computeTarget returns the
   * launch point plus (x, y), so x and y act as offsets, and the angle is aim + x. Aim mode 3 adds
   * side spin, mode 1 a fixed-height flight, and ticksSince restarts for the swing timing.
   */
  public final void throwIn(int x, int y, int height, int aim, int speed, int power) {
    ticksSince = 0;
    resetBall();
    aimOffset = Game.aimLane;
    setAimOffset(aimOffset);
    offsetX = 0;
    offsetStep = 0;
    startX = launchX;
    startY = launchY;
    targetX = x;
    targetY = y;
    curZ = height;
    if (lastAim == 3) {
      sideSpin = true;
    } else if (lastAim == 1 || lastAim == 3) {
      inFlight = true;
    }
    int angle = aim + x;
    isPassing = true;
    ballArrived = false;
    lastPass = false;
    launch(height, angle, speed, power);
  }

  /**
   * Per-frame logic for the chaser while moving is set: it appoints the nearest fielder, lets
   * fielders other than 14 try a dive or slide, waits until the chaser reaches the landing point,
   * then chooses between a catch (state 4), a pick-up (state 2) or standing, with player 14 taking
   * its own branches.
   */
  private static void updateChase() {
    if (!moving) {
      return;
    }
    // Whenever pursuit has lapsed the nearest fielder to the aim point is appointed and stepDone
    // makes updateFielder rebuild its path.
    if (!pursuing || activePlayer < 0) {
      hasChased = false;
      chasing = false;
      pickNearest();
      stepDone = true;
    }
    if (activePlayer == 14 && lastPass) {
      ballOnSpot = keeperOnBall();
      if (getBallY() < 5) {
        ballOnSpot = true;
      }
      if (ballOnSpot && chaseFlag) {
        chasing = true;
        shootPending = true;
      }
    } else if (lastPass && ballArrived) {
      shootPending = true;
    }
    // A chaser outside the 373 radius gives up and the previous chaser stands.
    if (!isActiveInField()) {
      stepDone = false;
      moving = false;
      setFielderState(prevRole, 0);
      return;
    }
    if (activePlayer != 14) {
      if (tryDive()) {
        return;
      }
      if (trySlide()) {
        return;
      }
    }
    if (getBallY() < 5) {
      aiPass = false;
    }
    // Until the chaser is within 2 of its target, the catch test below is skipped.
    if (!hasChased) {
      hasChased = reachedTarget();
    } else if (chasing || chaseFlag) {
      // Catch: the ball must be below height 22 and catchable, player 14 always qualifying. Others
      // catch when the clock's milliseconds mod 100 are 95 or less, 96 chances in 100, and a loose
      // ball is picked up (state 2) instead.
      if ((canCatch || activePlayer == 14) && Game.players[0].ballHeight < 22) {
        aiPass = false;
        boolean catchIt = false;
        if (System.currentTimeMillis() % 100L <= 95L) {
          catchIt = true;
        }
        if (activePlayer == 14) {
          catchIt = true;
        }
        if (activePlayer == 14 && phase == 1) {
          shotReady = true;
          setFielderState(activePlayer, 7);
          return;
        }
        if (activePlayer == 14) {
          setFielderState(activePlayer, 4);
        } else if (catchIt) {
          if (!ballLoose) {
            setFielderState(activePlayer, 4);
          } else {
            aiPass = false;
            setFielderState(activePlayer, 2);
          }
        }
        if (catchIt) {
          moving = false;
        }
        return;
      }
      // A return throw in flight is left alone.
      if (passing) {
        return;
      }
      if (activePlayer != 14) {
        // Control mode 0 hands the ball to the fielder at once and starts the pick-up; other modes
        // start the pick-up and stamp lastActionTime.
        if (Game.controlMode == 0) {
          moving = false;
          Game.setOwner(Game.players[0], true);
          if (!foulCalled && !goalScored && Game.players[activePlayer].playerState != 2) {
            setFielderState(activePlayer, 2);
            System.out.println("Picking up the ball #1");
          }
        } else if (Game.players[activePlayer].playerState != 2 && Game.players[activePlayer].playerState != 3) {
          if (Game.players[activePlayer].playerState != 2) {
            setFielderState(activePlayer, 2);
            System.out.println("Picking up the ball #2");
          }
          Game.lastActionTime = System.currentTimeMillis();
        }
      }
    }
    if (!chasing) {
      chasing = isNearBall();
    }
    if (activePlayer == 14) {
      ballOnSpot = keeperOnBall();
      if (getBallY() < 5) {
        ballOnSpot = true;
      }
      if (ballOnSpot) {
        chasing = true;
      }
    }
    // Close to the ball: nearby (ball airborne 1..22 with aiPass or inSequence) ends the chase
    // with a catch or pick-up; inRange (near otherwise) stops the ball and picks up; neither sends
    // the chaser to stand, unless the ball is at least as far out as the chaser, in which case
    // pursuit restarts.
    if (chasing) {
      checkReach();
      if (nearby) {
        moving = false;
        ballMoving = false;
        Game.kickPending = false;
        if (activePlayer == 14) {
          ballArrived = true;
          setFielderState(14, 4);
          moving = false;
          ballMoving = false;
          inSequence = false;
          Game.kickPending = false;
          kickPower = 0;
          return;
        }
        if (!foulCalled && !goalScored) {
          if (aiPass && !ballLoose) {
            setFielderState(activePlayer, 4);
            System.out.println("Catching up the ball #1");
            return;
          }
          if (Game.players[activePlayer].playerState != 2) {
            aiPass = false;
            setFielderState(activePlayer, 2);
            System.out.println("Picking up the ball #3");
            return;
          }
        }
      } else if (inRange) {
        ballMoving = false;
        Game.kickPending = false;
        if (activePlayer == 14) {
          ballArrived = true;
          shootPending = true;
          ballArrived = true;
          Game.kickPending = false;
          setFielderState(14, 0);
          moving = false;
          inSequence = false;
          return;
        }
        if (Game.controlMode != 0) {
          if (Game.players[activePlayer].playerState != 2 && Game.players[activePlayer].playerState != 3) {
            setFielderState(activePlayer, 2);
            Game.lastActionTime = System.currentTimeMillis();
          }
          Game.showNotice();
          return;
        }
        moving = false;
        Game.setOwner(Game.players[0], true);
        if (!foulCalled && !goalScored && Game.players[activePlayer].playerState != 2
            && Game.players[activePlayer].playerState != 3) {
          setFielderState(activePlayer, 2);
          return;
        }
      } else {
        if (activePlayer != 14) {
          ballNear = isCloserToCentre();
          if (ballNear) {
            pursuing = false;
            return;
          }
        }
        setFielderState(activePlayer, 0);
      }
      return;
    }
    // Not yet close: a chaser that has reached its target stands and rechecks reach; otherwise it
    // keeps running (state 1).
    if (hasChased) {
      setFielderState(activePlayer, 0);
      checkReach();
    } else {
      setFielderState(activePlayer, 1);
    }
    ballOnSpot = keeperOnBall();
    if (ballOnSpot) {
      aiPass = false;
    }
    // A grounded ball, or a different earlier chaser while the ball is at least as far out, ends
    // pursuit so the next frame appoints again; both are skipped during a throw sequence.
    if (ballOnSpot && !inSequence) {
      pursuing = false;
      return;
    }
    ballNear = isCloserToCentre();
    if (ballNear && prevRole != activePlayer && !inSequence) {
      pursuing = false;
      setFielderState(prevRole, 0);
      return;
    }
  }

  /**
   * True when the chaser is no farther from the centre (462, 462) than the ball plus 5.
   */
  private static boolean isCloserToCentre() {
    boolean closer = false;
    int dBall = distanceBetween(462, 462, getBallX(), getBallY());
    if (distanceBetween(462, 462, Game.players[activePlayer].posX, Game.players[activePlayer].posY) < dBall + 5) {
      closer = true;
    }
    return closer;
  }

  private static boolean isActiveInField() {
    return inField(Game.players[activePlayer].posX, Game.players[activePlayer].posY);
  }

  /**
   * Inside the 373 radius around (462, 462), edge included.
   */
  public static boolean inField(int x, int y) {
    boolean inside = true;
    if (distanceFromGoal(x, y) > 373) {
      inside = false;
    }
    return inside;
  }

  /**
   * Within 2 of the pass point while a throw is on, otherwise of the landing point.
   */
  private static boolean reachedTarget() {
    boolean reached = false;
    int dist;
    if (passing) {
      dist = distanceBetween(Game.players[activePlayer].posX, Game.players[activePlayer].posY, passX, passY);
    } else {
      dist = distanceBetween(Game.players[activePlayer].posX, Game.players[activePlayer].posY, aimX, aimY);
    }
    if (dist <= 2) {
      reached = true;
    }
    return reached;
  }

  private static int distanceTo(int index, int x, int y) {
    return distanceBetween(Game.players[index].posX, Game.players[index].posY, x, y);
  }

  public static int distanceFromGoal(int x, int y) {
    return distanceBetween(462, 462, x, y);
  }

  /**
   * Sets nearby and inRange from the ball's drawn height: for the ball instance posY is the ground
   * y minus its height, so the gap is that height. Always returns false; callers read the flags.
   */
  private static boolean checkReach() {
    int gap = Math.abs(Game.players[0].posY - getBallY());
    nearby = false;
    inRange = false;
    if (gap <= 22 && gap > 0) {
      nearby = true;
    }
    if (!aiPass && !inSequence) {
      nearby = false;
      inRange = true;
    }
    if (!isNearBall()) {
      nearby = false;
      inRange = false;
    }
    return false;
  }

  /**
   * For the ball instance the drawn and ground positions match only at height 0, so this means the
   * ball is on the ground.
   */
  private static boolean keeperOnBall() {
    int x = Game.players[0].posX;
    int y = Game.players[0].posY;
    int ballX = getBallX();
    int ballY = getBallY();
    boolean onSpot = false;
    if (x == ballX && y == ballY) {
      onSpot = true;
    }
    return onSpot;
  }

  /**
   * Dive for a chaser that has not reached its target, with the ball above height 10 and no throw
   * on: the pass point must be 16..27 away, the fielder not within 50 of the 375 ring, and the
   * ball's direction index not dirA + 3, + 4 or + 5 (mod 8); then a clock roll of 50 or less (51
   * in 100) starts state 5 and sets chaseFlag.
   */
  private static boolean tryDive() {
    if (hasChased) {
      return false;
    }
    if (passing) {
      return false;
    }
    int height = Game.players[0].ballHeight;
    if (!ballOnSpot && height > 10) {
      boolean dive = false;
      int dist;
      if ((dist = distanceTo(activePlayer, passX, passY)) > 15 && dist < 28) {
        dive = true;
      }
      if (Math.abs(375 - distanceTo(activePlayer, 462, 462)) < 50) {
        return false;
      }
      int dirA = directionIndex(Game.players[activePlayer].posX, Game.players[activePlayer].posY, passX, passY);
      int dirB = directionIndex(Game.players[0].posX, Game.players[0].posY, passX, passY);
      int start = (dirA + 2) % 8;
      for (int i = 1; i <= 3; i++) {
        if (dirB == (start + i) % 8) {
          return false;
        }
      }
      if (dive) {
        boolean roll = false;
        long now = System.currentTimeMillis() % 100L;
        if (now <= 50L) {
          roll = true;
        } else if (now <= 30L) {
          roll = true;
        }
        dive = roll;
      }
      if (dive) {
        setFielderState(activePlayer, 5);
        moving = false;
        if (!keepFlag) {
          if (!chaseFlag) {
            Game.lastActionTime = System.currentTimeMillis();
          }
          chaseFlag = true;
        }
      }
      return dive;
    }
    return false;
  }

  /**
   * Slide for a chaser before its target while power is at least 5 and the ball at most height 10:
   * the ball must be 16..27 away, with the same ring and direction tests as tryDive; a clock roll
   * of 45 or less (46 in 100) starts state 6 and sets chaseFlag.
   */
  private static boolean trySlide() {
    if (hasChased) {
      return false;
    }
    if (kickPower < 5) {
      return false;
    }
    if (Game.players[0].ballHeight > 10) {
      return false;
    }
    boolean slide = false;
    int dist;
    if ((dist = distanceTo(activePlayer, getBallX(), getBallY())) > 15 && dist < 28) {
      slide = true;
    }
    if (Math.abs(375 - distanceTo(activePlayer, 462, 462)) < 50) {
      return false;
    }
    int dirA = directionIndex(Game.players[activePlayer].posX, Game.players[activePlayer].posY, passX, passY);
    int dirB = directionIndex(Game.players[0].posX, Game.players[0].posY, passX, passY);
    int start = (dirA + 2) % 8;
    for (int i = 1; i <= 3; i++) {
      if (dirB == (start + i) % 8) {
        return false;
      }
    }
    if (slide) {
      boolean roll = false;
      long now = System.currentTimeMillis() % 100L;
      if (now <= 45L) {
        roll = true;
      } else if (now <= 20L) {
        roll = true;
      }
      slide = roll;
    }
    if (slide) {
      setFielderState(activePlayer, 6);
      moving = false;
      if (!keepFlag) {
        if (!chaseFlag) {
          Game.lastActionTime = System.currentTimeMillis();
        }
        chaseFlag = true;
      }
    }
    return slide;
  }

  /**
   * Within 7 of the ball, or 20 during a throw. The first time this holds with the ball below
   * height 22, chaseFlag is set and lastActionTime stamped, and nearby is marked when the height
   * is above 2.
   */
  private static boolean isNearBall() {
    int reach = 7;
    if (passing) {
      reach = 20;
    }
    boolean near = false;
    if (distanceTo(activePlayer, getBallX(), getBallY()) <= reach) {
      near = true;
      int gap;
      if (!keepFlag && !chaseFlag && (gap = Game.players[0].posY - getBallY()) <= 22) {
        if (gap > 2) {
          nearby = true;
        }
        Game.lastActionTime = System.currentTimeMillis();
        chaseFlag = true;
      }
    }
    return near;
  }

  /**
   * Only slots 5..15 are accepted; anything else leaves the instance unchanged.
   */
  public final void spawn(int slot) {
    if (slot >= 5 && slot <= 15) {
      this.selectedRole = slot;
      resetFielder();
      return;
    }
  }

  /**
   * Clears all shared chase state and places this fielder from its spawnTable row (selectedRole -
   * 5): columns 0 and 1 are the position, 3 the facing and 4 the starting state.
   */
  public final void resetFielder() {
    sprite.clear();
    ballOffX = 0;
    ballOffY = 0;
    chaseFlag = false;
    keepFlag = false;
    ballCarrier = -1;
    lastPass = false;
    catchProgress = 0;
    tickCount = 0;
    passX = 0;
    passY = 0;
    passing = false;
    pursuing = false;
    hasChased = false;
    chasing = false;
    ballNear = false;
    nearby = false;
    inRange = false;
    ballOnSpot = false;
    moving = false;
    stepDone = false;
    prevRole = -1;
    posX = spawnTable[selectedRole - 5][0];
    posY = spawnTable[selectedRole - 5][1];
    playerAction = spawnTable[selectedRole - 5][3];
    playerState = spawnTable[selectedRole - 5][4];
    ballTaken = false;
    inSequence = false;
  }

  // animation frame for a player state and facing direction
  public static int frameFor(int playerState, int action) {
    // Seven frames per facing: facings 1..8 start at 28, 35, 42, 49, 0, 7, 14, 21, and the state
    // adds 1 for state 0, 0 for state 1 and n for states 2..6. State 4 always faces the centre.
    // State 2 facing 3 gives 42 + 2 = 44; a facing outside 1..8 uses base 0.
    int face = 0;
    if (playerState == 4) {
      action = centreDirection(Game.players[activePlayer].posX, Game.players[activePlayer].posY);
    }
    switch (--action) {
      case 0:
        face = 28;
        break;
      case 1:
        face = 35;
        break;
      case 2:
        face = 42;
        break;
      case 3:
        face = 49;
        break;
      case 4:
        face = 0;
        break;
      case 5:
        face = 7;
        break;
      case 6:
        face = 14;
        break;
      case 7:
        face = 21;
        break;
      default:
        break;
    }
    switch (playerState) {
      case 0:
        face++;
        break;
      case 2:
        face += 2;
        break;
      case 3:
        face += 3;
        break;
      case 4:
        face += 4;
        break;
      case 5:
        face += 5;
        break;
      case 6:
        face += 6;
        break;
      default:
        break;
    }
    return face;
  }

  // one of eight compass directions (1..8) from the target to the origin
  public static int directionIndex(int fromX, int fromY, int toX, int toY) {
    // Slope in hundredths of dy / dx, split at 40 and 236, gives eight sectors; dx 0 counts as 1.
    // From (10, 0) to (0, 0) gives 5, from (0, 0) to (10, 0) gives 1. A slope of exactly plus or
    // minus 40 or 236 matches no range and gives 3.
    int dx = fromX - toX;
    int dy = fromY - toY;
    int scaled = dy * 100;
    if (dx == 0) {
      dx = 1;
    }
    int slope = scaled / dx;
    int dir;
    if (dx < 0) {
      if (slope < -236) {
        dir = 7;
      } else if (slope > -236 && slope < -40) {
        dir = 8;
      } else if (slope > -40 && slope < 40) {
        dir = 1;
      } else if (slope > 40 && slope < 236) {
        dir = 2;
      } else {
        dir = 3;
      }
    } else if (slope > 236) {
      dir = 7;
    } else if (slope < 236 && slope > 40) {
      dir = 6;
    } else if (slope < 40 && slope > -40) {
      dir = 5;
    } else if (slope < -40 && slope > -236) {
      dir = 4;
    } else {
      dir = 3;
    }
    return dir;
  }

  /**
   * Values outside 0..8 are ignored.
   */
  private void setPlayerState(int value) {
    if (value <= 8 && value >= 0) {
      this.playerState = value;
      return;
    }
  }

  /**
   * Only fielders 5..15 and states 0..8 are applied; any other call does nothing, so an index of
   * -1 is ignored.
   */
  private static void setFielderState(int index, int value) {
    if (index <= 15 && index >= 5) {
      if (value <= 8 && value >= 0) {
        Game.players[index].setPlayerState(value);
        return;
      }
      return;
    }
  }

  private static void setFielderAction(int index, int value) {
    if (index <= 15 && index >= 5) {
      if (value <= 8 && value >= 0) {
        Game.players[index].setPlayerAction(value);
        return;
      }
      return;
    }
  }

  private void setPlayerAction(int value) {
    if (value <= 8 && value >= 0) {
      this.playerAction = value;
      return;
    }
  }

  /**
   * Facing toward the point (612, 550), used for the pick-up animation.
   */
  private int directionToCorner() {
    return directionIndex(612, 550, posX, posY);
  }

  private int directionToCentre() {
    return centreDirection(posX, posY);
  }

  /**
   * Same sectors as directionIndex; equals directionIndex(x, y, 462, 462) except when x is 462.
   */
  public static int centreDirection(int ballX, int ballY) {
    int dx = 462 - ballX;
    int dy = 462 - ballY;
    int scaled = dy * 100;
    if (dx == 0) {
      dx = 1;
    }
    int slope = scaled / dx;
    int dir;
    if (dx > 0) {
      if (slope < -236) {
        dir = 7;
      } else if (slope > -236 && slope < -40) {
        dir = 8;
      } else if (slope > -40 && slope < 40) {
        dir = 1;
      } else if (slope > 40 && slope < 236) {
        dir = 2;
      } else {
        dir = 3;
      }
    } else if (slope > 236) {
      dir = 7;
    } else if (slope < 236 && slope > 40) {
      dir = 6;
    } else if (slope < 40 && slope > -40) {
      dir = 5;
    } else if (slope < -40 && slope > -236) {
      dir = 4;
    } else {
      dir = 3;
    }
    return dir;
  }

  /**
   * Draws every fielder from index 5 up with its state's animation and drives the pick-up and
   * throw from here. Nothing is drawn while Game.half equals lastHalf. A chase with chaseFlag set
   * and no action for over 3 seconds outside runner phase 1 raises shootPending.
   */
  public static void drawFielders() {
    if (Game.half == lastHalf) {
      return;
    }
    if (System.currentTimeMillis() - Game.lastActionTime > 3000L && chaseFlag && getPhase() != 1) {
      shootPending = true;
    }
    for (int i = 5; i < Game.players.length; i++) {
      int x = Game.players[i].posX - Game.cameraX;
      int y = Game.players[i].posY - Game.cameraY;
      // In stage 7 the chaser gets an icon: the carried-ball icon shifted by ballOffX/ballOffY
      // once it holds the ball, else a marker; while carrying with the ball within 75 of player 14
      // outside runner phase 1, shootPending is raised.
      if (i == activePlayer && Game.stage == 7) {
        if (ballTaken) {
          if (chaseFlag || activePlayer == 14) {
            Game.iconSprite.paint(Game.graphics, 22, 0, x + ballOffX, ballOffY + y - shadowOffset, 0, 0, 0);
            if (distanceBetween(Game.players[14].posX, Game.players[14].posY, Game.players[0].posX,
                Game.players[0].posY) < 75 && getPhase() != 1 && !keepFlag) {
              shootPending = true;
            }
          }
        } else {
          Game.iconSprite.paint(Game.graphics, 22, 1, x, y - shadowOffset, 0, 0, 0);
        }
      }
      if (x >= -15 && x <= 128 && y > -15 && y <= 128) {
        drawMeter(i, x, y);
        // Standing fielders turn to face the centre.
        if (Game.players[i].playerState == 0) {
          int facing = centreDirection(Game.players[i].posX, Game.players[i].posY);
          Game.players[i].setPlayerAction(facing);
        }
        int frame = frameFor(Game.players[i].playerState, Game.players[i].playerAction);
        int action = Game.players[i].playerAction;
        // Pick-up (state 2), drawn facing player 14: when the animation ends and the flag and
        // stage test holds, the chaser moves to the throw state, catchProgress gains 6 and
        // keepFlag replaces chaseFlag.
        if (Game.players[i].playerState == 2) {
          int facing = directionIndex(Game.players[i].posX, Game.players[i].posY, Game.players[14].posX,
              Game.players[14].posY);
          Game.players[i].drawAction(frame, x, y, false, facing);
          boolean done;
          if (done = Game.players[i].getSprite(facing).isDone(frame)) {
            if ((Game.flags & 0x20020) != 0 && Game.stage == 7 || Game.stage == 5) {
              Game.lastActionTime = System.currentTimeMillis();
              setFielderState(activePlayer, 3);
              Game.players[i].getSprite(facing).rewind(frame);
              catchProgress += 6;
              keepFlag = true;
              chaseFlag = false;
            } else if (System.currentTimeMillis() - Game.lastActionTime > 3000L && chaseFlag) {
              shootPending = true;
            }
          } else if (done) {
            setFielderState(activePlayer, 0);
          }
        } else if (Game.players[i].playerState == 3) {
          // Throw (state 3): other control modes only draw the pose; mode 0 plays it and at frame
          // 2 calls throwBack on the ball once (guarded by inSequence) from the fielder's position
          // plus a per-facing offset, facing 1 adding (30, 0).
          if (Game.controlMode != 0) {
            int facing = directionIndex(Game.players[i].posX, Game.players[i].posY, Game.players[14].posX,
                Game.players[14].posY);
            Game.players[i].setPlayerAction(facing);
            ballTaken = true;
            int current = Game.players[i].playerAction;
            int throwFrame = frameFor(Game.players[i].playerState, current);
            Game.players[i].getSprite(current).drawAt(throwFrame, Game.graphics, x, y);
          } else {
            int facing = directionIndex(Game.players[i].posX, Game.players[i].posY, Game.players[14].posX,
                Game.players[14].posY);
            Game.players[i].setPlayerAction(facing);
            ballTaken = true;
            int current = Game.players[i].playerAction;
            int throwFrame = frameFor(Game.players[i].playerState, Game.players[i].playerAction);
            Game.players[i].drawAction(throwFrame, x, y, false, current);
            if (i >= 0) {
              int kickFrame = Game.players[i].getSprite(current).frameOf(throwFrame);
              int[] throwX = {30, 20, 0, -20, -30, -20, 0, 20};
              int[] throwY = {0, 10, 20, 10, 0, -20, -30, -20};
              tickCount++;
              // Early throw frames keep the ball still.
              if (kickFrame <= 3 && !inSequence) {
                Game.kickPending = false;
                ballMoving = false;
              }
              // release the throw on the second frame
              if (tickCount >= 0 && kickFrame == 2 && Game.controlMode == 0) {
                if (!inSequence) {
                  if (!foulCalled && !goalScored) {
                    Game.players[0].throwBack(Game.players[activePlayer].posX + throwX[current - 1],
                        Game.players[activePlayer].posY + throwY[current - 1]);
                    Game.players[0].update();
                  }
                  pursuing = false;
                  moving = true;
                  inSequence = true;
                  ballMoving = true;
                  ballTaken = false;
                }
                // tickCount counts throw frames; after 6 the fielder stands.
                if (tickCount > 6) {
                  Game.players[i].getSprite(current).repeat(throwFrame);
                  Game.players[i].getSprite(current).rewind(throwFrame);
                  setFielderState(i, 0);
                }
              }
            }
          }
        } else {
          Game.players[i].drawAction(frame, x, y, true, action);
        }
      }
    }
  }

  /**
   * Any exception from the sprite is swallowed, so a bad frame draws nothing.
   */
  private void drawAction(int frame, int x, int y, boolean show, int action) {
    try {
      getSprite(action).drawFrame(frame, Game.graphics, x, y, show);
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Returns the single sprite whatever the facing.
   */
  public final Sprite getSprite(int action) {
    return this.sprite;
  }

  /**
   * Meter above the carrier (not player 14, not in stage 5): a 30-wide black box with a
   * green-to-red gradient, covered in black from catchProgress - 1, so the visible part grows with
   * catchProgress. Once above 0 it gains 7 a frame up to 30; at 6 the black starts at left + 5 and
   * is 24 wide.
   */
  private static void drawMeter(int index, int x, int y) {
    if (Game.stage != 5 && index != 14) {
      if (keepFlag && activePlayer != 14 && index == ballCarrier) {
        int left = x - 15;
        int top = y - (shadowOffset + 3 + 5);
        if (catchProgress >= 30) {
          catchProgress = 30;
        } else {
          catchProgress %= 30;
        }
        Game.graphics.setColor(0);
        Game.graphics.fillRect(left, top, 30, 5);
        gradientH(left + 1, top + 1, 28, 2, 0xFF00FF00, 0xFFFF0000);
        Game.graphics.setColor(0);
        Game.graphics.fillRect(left + catchProgress - 1, top + 1, 30 - catchProgress, 3);
        if (catchProgress > 0) {
          catchProgress += 7;
          if (catchProgress > 30) {
            catchProgress = 30;
          }
        }
      }
      return;
    }
  }

  /**
   * Appoints the fielder nearest the aim point; player 14 takes part only during a throw sequence,
   * and a previous chaser still running is stopped. With no candidate activePlayer becomes -1 and
   * nothing more happens; otherwise the new chaser starts running (state 1) toward the aim point.
   */
  private static void pickNearest() {
    int minDistance = Integer.MAX_VALUE;
    int nearest = -1;
    prevRole = activePlayer;
    for (int i = 5; i < Game.players.length; i++) {
      int distance;
      if ((i != 14 || inSequence) && (distance = distanceTo(i, aimX, aimY)) < minDistance) {
        minDistance = distance;
        nearest = i;
      }
    }
    if (activePlayer != nearest && Game.players[activePlayer].playerState == 1) {
      setFielderState(activePlayer, 0);
    }
    activePlayer = nearest;
    if (activePlayer < 5) {
      return;
    }
    setFielderState(activePlayer, 1);
    int dir;
    if ((dir = directionIndex(Game.players[activePlayer].posX, Game.players[activePlayer].posY, aimX, aimY)) == 0) {
      dir++;
    }
    Game.players[activePlayer].setPlayerAction(dir);
    pursuing = true;
  }

  /**
   * Per-frame work for the active fielder by state: 1 runs to the aim point (player 14 walks
   * toward the goal point while keeperRunning), 2 picks up, 3 holds the ball, 4 catches and then
   * starts action 7 or 8, 5 dives, 6 slides carrying the ball, 7 starts player 14 running. Nothing
   * runs once a goal or foul is called.
   */
  private void updateFielder() {
    if (!goalScored && !foulCalled) {
      if (moving) {
        updateChase();
      }
      if (activePlayer < 0) {
        return;
      }
      switch (Game.players[activePlayer].playerState) {
        case 0:
          return;
        case 1:
          // stepDone is set when a new chaser is appointed, so the path toward the aim point is
          // rebuilt once.
          if (stepDone) {
            Game.players[activePlayer].moveTo(aimX, aimY);
            stepDone = false;
          }
          if (isActiveInField() && activePlayer != 14) {
            Game.players[activePlayer].move(4);
          } else {
            setFielderState(activePlayer, 0);
          }
          // Player 14 switches to catching once within 5 of the goal point in x.
          if (activePlayer == 14 && !shotReady && keeperRunning) {
            int dir = directionIndex(Game.players[activePlayer].posX, Game.players[activePlayer].posY, goalX, goalY);
            setFielderAction(activePlayer, dir);
            if (Math.abs(Game.players[activePlayer].posX - goalX) <= 5) {
              setFielderState(14, 4);
              keeperRunning = false;
            }
            ballMoving = false;
            Game.kickPending = false;
            return;
          }
          break;
        case 2: {
          ballTaken = true;
          int facing = Game.players[activePlayer].directionToCorner();
          int frame = frameFor(2, facing);
          if (Game.players[activePlayer].getSprite(facing).isDone(frame) && Game.controlMode == 0) {
            moving = false;
            return;
          }
          break;
        }
        case 3:
          ballTaken = true;
          keepFlag = true;
          ballCarrier = activePlayer;
          chaseFlag = false;
          if (Game.controlMode != 0) {
            Game.showNotice();
            return;
          }
          if (quickPass) {
            moving = false;
            return;
          }
          break;
        case 4: {
          ballTaken = true;
          // Player 14 faces the opposite way: +4 mod 8, so centre facing 5 becomes 1.
          int toCentre = directionToCentre();
          if (activePlayer == 14) {
            toCentre += 4;
          }
          setFielderAction(activePlayer, toCentre % 8);
          int frame = frameFor(4, this.playerAction);
          Sprite playerSprite = getSprite(this.playerAction);
          int current = playerSprite.frameOf(frame);
          int ticks = playerSprite.tickOf(frame);
          // From frame 2 on, the catch completes: the first catch (tickCount 0) of a ball that is
          // not loose starts action 7; after a throw, in runner phase 1, action 8 with a pending
          // shot.
          if (current > 1) {
            shootPending = true;
            if (tickCount == 0 && !ballLoose) {
              Game.setSide(4, Game.ownSide);
              Game.startAction(7);
            } else if (getPhase() == 1 && tickCount != 0) {
              Game.setSide(3, Game.ownSide);
              Game.startAction(8);
              Game.pendingShot = true;
            }
            playerSprite.rewind(frame);
            ballMoving = true;
            return;
          }
          if (current <= 0 && ticks <= 0) {
            break;
          }
          ballMoving = false;
          Game.kickPending = false;
          return;
        }
        case 5: {
          kickPower = 0;
          ballMoving = false;
          ballTaken = true;
          Sprite playerSprite = getSprite(this.playerAction);
          int frame = frameFor(5, this.playerAction);
          int current;
          // Dive: past frame 2 the ball stops; at the last frame the fielder lands at the sprite's
          // move offset and turns to catching, facing player 14.
          if ((current = playerSprite.frameOf(frame)) > 2) {
            ballMoving = false;
            Game.kickPending = false;
            aiPass = false;
            if (current == playerSprite.endFrame(frame)) {
              if (playerSprite.isDone(frame)) {
                posX += playerSprite.moveX(frame);
                posY += playerSprite.moveY(frame);
                playerSprite.rewind(frame);
                int dir = directionIndex(posX, posY, Game.players[14].posX, Game.players[14].posY);
                setFielderState(activePlayer, 4);
                setFielderAction(activePlayer, dir);
                shootPending = true;
                return;
              }
              playerSprite.repeat(frame);
              return;
            }
          }
          break;
        }
        case 6: {
          kickPower = 0;
          Sprite playerSprite = getSprite(this.playerAction);
          int frame = frameFor(6, this.playerAction);
          int current = playerSprite.frameOf(frame);
          int action = this.playerAction;
          try {
            // Slide: the ball follows the fielder at the per-facing, per-frame offset; a missing
            // table entry leaves the previous offset.
            ballOffX = Game.offsetX[action - 1][current];
            ballOffY = Game.offsetY[action - 1][current];
            if (current > 0) {
              Game.players[0].setX(posX + ballOffX);
              Game.players[0].setY(posY + ballOffY);
            }
          } catch (Exception e) {
          }
          ballMoving = false;
          Game.kickPending = false;
          ballTaken = true;
          if (current > 2) {
            ballMoving = false;
            Game.kickPending = false;
            aiPass = false;
            if (current == playerSprite.endFrame(frame)) {
              // The slide ends in the throw state facing the centre, with the ball placed at the
              // last offset (column 7).
              if (playerSprite.isDone(frame) && ((Game.flags & 0x20020) != 0 && Game.stage == 7 || Game.stage == 5)) {
                Game.lastActionTime = System.currentTimeMillis();
                catchProgress += 6;
                try {
                  posX += Game.offsetX[action - 1][7];
                  posY += Game.offsetY[action - 1][7];
                  Game.players[0].setX(posX);
                  Game.players[0].setY(posY);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                playerSprite.rewind(frame);
                int toCentre = directionToCentre();
                setFielderState(activePlayer, 3);
                setFielderAction(activePlayer, toCentre);
                ballOffX = 0;
                ballOffY = 0;
                return;
              }
              playerSprite.repeat(frame);
              return;
            }
          }
          break;
        }
        case 7:
          // shotReady makes this a single step: the first frame in state 7 starts player 14
          // running; later frames do nothing.
          if (shotReady) {
            shotReady = false;
            Game.kickPending = false;
            ballMoving = false;
            moving = false;
            stepDone = false;
            setFielderState(14, 1);
            keeperRunning = true;
          }
          break;
        default:
          break;
      }
      return;
    }
  }

  /**
   * Roles 6 and up leave the instance with role -1 and no sprite, so update does nothing for it.
   */
  public PlayState(int role, Sprite sprite) {
    if (role >= 6) {
      return;
    }
    this.role = role;
    this.sprite = sprite;
  }

  /**
   * Called on the ball: places it at the release point and throws it back toward the goal point,
   * with the reverse of the delivery angle and power 60 + 2 * catchProgress (120 at a full meter);
   * player 14's x is moved to the landing x. targetX/targetY must be set before launch because
   * lastPass makes computeTarget return them unchanged. With player 14 as chaser only kicked is
   * set.
   */
  private void throwBack(int x, int y) {
    kicked = true;
    if (activePlayer == 14) {
      return;
    }
    setX(x);
    setY(y);
    int angle = (initialAngle + 180) % 360;
    int power = 60 + (catchProgress << 1);
    // scaleX and scaleY with range 1 move the point at most 1 from the goal point.
    int landX = goalX + scaleX(angle, 1);
    int landY = goalY + scaleY(angle, 1);
    Game.players[14].setX(landX);
    fired = false;
    fullCover = false;
    canCatch = true;
    passing = true;
    passX = Game.players[14].posX;
    passY = Game.players[14].posY;
    Game.returnThrown = true;
    Game.setOwner(Game.players[0], true);
    if (quickPass) {
      targetX = 460;
      targetY = 405;
    } else {
      targetX = landX;
      targetY = landY;
    }
    ballStopped = true;
    lastPass = true;
    updateRunnerSpeed();
    launch(20, angle, 15, power);
    updateFlight();
    ballMoving = true;
    Game.kickPending = true;
  }

  /**
   * Advances this instance along its path. The ball uses bestRunner steps with a height arc; a
   * fielder outside the field stops; an instance already at its target either ends its path (ball)
   * or re-aims at the pass or aim point (fielder). The drawn position is then the ground position
   * plus side drift, minus height in y.
   */
  private void move(int steps) {
    if (role == 0) {
      steps = bestRunner;
    }
    int half = pathLength >> 1;
    if (role == 1 && !inField(posX, posY)) {
      moving = false;
      setFielderState(selectedRole, 0);
      return;
    }
    if (posX != targetX || posY != targetY) {
      for (int i = 0; i < steps; i++) {
        curX += pathDx;
        curY += pathDy;
        if (role == 0 && ballMoving) {
          // Normal flights rise over the first half of the path and fall after; side-spin and
          // mode-1 flights take half the rise in one jump on the first step and then fall at half
          // rate.
          if (!inFlight && !sideSpin) {
            if (pathIndex < half) {
              curZ += riseSpeed;
              riseSpeed -= riseDecel;
            } else {
              curZ -= riseSpeed;
              riseSpeed += fallDecel;
            }
          } else if (pathIndex < 1) {
            curZ = 0;
            curZ += half * riseSpeed >> 1;
            riseSpeed -= half * riseDecel;
            pathIndex *= half;
          } else {
            curZ -= riseSpeed >> 1;
            riseSpeed += fallDecel >> 1;
          }
        }
        if (pathIndex >= pathLength - 1) {
          break;
        }
        pathIndex++;
      }
    } else if (role == 0) {
      pathIndex = pathLength - 1;
    } else if (role == 1) {
      int activeState;
      if ((activeState = Game.players[activePlayer].playerState) == 1 || activeState == 0) {
        pickNearest();
      }
      if (passing) {
        moveTo(passX, passY);
      } else {
        moveTo(aimX, aimY);
      }
    }
    if (role == 0) {
      // drift the ball sideways for a spinning delivery
      if (sideSpin) {
        if (offsetStep < pathLength / (steps << 1)) {
          offsetStep++;
          if (aimOffset != 0 && aimOffset != 4) {
            if ((aimOffset == 1 || aimOffset == 3) && offsetStep % 5 == 0) {
              if (aimOffset != 1) {
                offsetX--;
              } else {
                offsetX++;
              }
            }
          } else if (offsetStep % 3 == 0) {
            if (aimOffset != 0) {
              offsetX--;
            } else {
              offsetX++;
            }
          }
        } else {
          offsetStep++;
          if (aimOffset == 0 || aimOffset == 4) {
            if (offsetStep % 3 == 0) {
              if (aimOffset == 0) {
                offsetX--;
              } else {
                offsetX++;
              }
            }
          } else if ((aimOffset == 1 || aimOffset == 3) && offsetStep % 5 == 0) {
            if (aimOffset == 1) {
              offsetX--;
            } else {
              offsetX++;
            }
          }
        }
      }
      ballWorldX = startX + (curX >> 14) + offsetX;
      ballWorldY = startY + (curY >> 14);
    }
    posX = startX + (curX >> 14) + offsetX;
    ballHeight = (curZ >> 14) + curveOffHeight;
    if (ballHeight < 0) {
      ballHeight = 0;
    }
    // y is lifted by the height so the drawn ball rises while ballWorldY stays on the ground.
    posY = startY + (curY >> 14) - ballHeight;
    if (isPassing && !inPlay) {
      inPlay = true;
    }
    if (role == 0) {
      // After a goal or foul the ball jumps to its target once it is low after a bounce, or
      // outside radius 425 in half 1.
      if ((foulCalled || goalScored)
          && (!firstTouch && ballHeight <= 5 || !inCircle(ballWorldX, ballWorldY, 462, 462, 425) && Game.half == 1)) {
        posX = targetX;
        posY = targetY;
      }
      // The ball passing y 52 while Game.pointer lies within x 53..77 and y 55..63 marks it out
      // and loose once, starting action 5.
      if (ballWorldY <= 52 && !ballLoose && !passed && !ballOut && Game.pointerX >= 53 && Game.pointerX <= 77
          && Game.pointerY >= 55 && Game.pointerY <= 63) {
        ballOut = true;
        ballLoose = true;
        Game.startAction(5);
        Game.setStatus(1, 1);
      }
    }
    int activeState;
    // When the ball has arrived and the chaser is standing or running, a fresh nearest fielder is
    // appointed.
    if (role == 1 && ballArrived && ((activeState = Game.players[activePlayer].playerState) == 1 || activeState == 0)) {
      pickNearest();
    }
  }

  /**
   * Straight, flat path from the current position to (x, y).
   */
  public final void moveTo(int x, int y) {
    startX = curX = posX;
    startY = curY = posY;
    this.targetX = x;
    this.targetY = y;
    pathIndex = 0;
    setupPath(posX, this.targetX, posY, this.targetY, 0, 0, 0);
  }

  // fixed point (14 bit) step sizes for a path from one point to another with a height arc
  private void setupPath(int fromX, int toX, int fromY, int toY, int startZ, int peakZ, int endZ) {
    // The step count is the largest of the x gap, y gap and arc length (rise + drop); each step
    // moves x and y by their share in 14-bit fixed point. The peak is doubled from startZ because
    // the rise rate falls linearly to 0 at mid-path, covering half the area. Example (0, 0) to
    // (100, 40) with peak 10: 100 steps, pathDx 16384, pathDy 6553, riseSpeed 6553, riseDecel 131;
    // 50 steps sum to 167175, height 10.
    int fall = 2 * endZ - startZ;
    int peak = peakZ + (peakZ - startZ);
    int dx = Math.abs(toX - fromX);
    int dy = Math.abs(toY - fromY);
    int rise = Math.abs(peak - startZ);
    int drop = Math.abs(peak - fall);
    int arc = rise + drop;
    if (dx >= dy && dx >= arc && dx > 2) {
      pathLength = dx;
      pathDx = (dx << 14) / dx;
      pathDy = (dy << 14) / dx;
      riseSpeed = (rise << 14) / (dx >> 1);
      fallSpeed = (drop << 14) / (dx >> 1);
    } else if (dy >= dx && dy >= arc && dy > 2) {
      pathLength = dy;
      pathDx = (dx << 14) / dy;
      pathDy = (dy << 14) / dy;
      riseSpeed = (rise << 14) / (dy >> 1);
      fallSpeed = (drop << 14) / (dy >> 1);
    } else if (arc >= dx && arc >= dy && arc > 2) {
      pathLength = arc;
      pathDx = (dx << 14) / arc;
      pathDy = (dy << 14) / arc;
      riseSpeed = (rise << 14) / (arc >> 1);
      fallSpeed = (drop << 14) / (arc >> 1);
    } else if (dx <= 2 && dx >= 0 && dy <= 2 && dy >= 0 && arc <= 2 && arc >= 0) {
      // All three gaps under 3: a zero-length path, forced to one step below so the rate division
      // never divides by 0.
      pathLength = 0;
      pathDx = 0;
      pathDy = 0;
      riseSpeed = 0;
      fallSpeed = 0;
    }
    if (pathLength <= 0) {
      pathLength = 1;
    }
    riseDecel = 2 * riseSpeed / pathLength;
    fallDecel = 2 * fallSpeed / pathLength;
    // Negated for moves toward smaller x or y with a gap of 2 or more.
    if (toX < fromX && dx >= 2) {
      pathDx = 0 - pathDx;
    }
    if (toY < fromY && dy >= 2) {
      pathDy = 0 - pathDy;
    }
    // A fast pass whose gaps are all exactly 1 counts as arrived.
    if (dx < 2 && dx > 0 && dy < 2 && dy > 0 && arc < 2 && arc > 0 && fastPass) {
      ballArrived = true;
    }
  }

  /**
   * Sets curZ so the next move reports this height, since ballHeight = (curZ >> 14) +
   * curveOffHeight.
   */
  private void setHeight(int height) {
    curZ = height - curveOffHeight;
    curZ <<= 14;
  }

  public static int getBallX() {
    return ballWorldX;
  }

  public static int getBallY() {
    return ballWorldY;
  }

  /**
   * Moves the ball's ground position and path origin together and clears the x offset, so the next
   * move starts from here.
   */
  public final void setBallX(int x) {
    ballWorldX = x;
    startX = x;
    curX = 0;
  }

  public final void setBallY(int y) {
    ballWorldY = y;
    startY = y;
    curY = 0;
  }

  /**
   * For the ball this also moves the shared ground position; ballHeight falls back to the flight's
   * base height.
   */
  public final void setX(int x) {
    this.posX = x;
    if (role == 0) {
      ballWorldX = x;
    }
    startX = x;
    ballHeight = curveOffHeight;
  }

  public final void setY(int y) {
    this.posY = y;
    startY = y;
    if (role == 0) {
      ballWorldY = y;
    }
  }

  public static int getKickDistance() {
    return kickDistance;
  }

  /**
   * Mixes two RGB colours channel by channel, alpha/256 of from and (255 - alpha)/256 of to,
   * clamping alpha above 255; the result is opaque. blend(0xFF0000, 0x00FF00, 128) gives red 127
   * and green 126.
   */
  private static int blend(int from, int to, int alpha) {
    if (alpha > 255) {
      alpha = 255;
    }
    return 0xff000000 | ((from >> 16 & 0xff) * alpha >> 8) + ((to >> 16 & 0xff) * (255 - alpha) >> 8) << 16
        | ((from >> 8 & 0xff) * alpha >> 8) + ((to >> 8 & 0xff) * (255 - alpha) >> 8) << 8
        | ((from & 0xff) * alpha >> 8) + ((to & 0xff) * (255 - alpha) >> 8);
  }

  /**
   * Vertical lines left to right, starting at startColor and blending toward endColor at the right
   * edge.
   */
  private static void gradientH(int x, int y, int width, int height, int startColor, int endColor) {
    for (int i = 0; i < width; i++) {
      int column = i + x;
      int color = blend(endColor, startColor, i * 255 / width);
      Game.graphics.setColor(color);
      Game.graphics.drawLine(column, y, column, y + height);
    }
  }

  /**
   * Same as gradientH with horizontal lines, top to bottom.
   */
  public static void gradientV(int x, int y, int width, int height, int startColor, int endColor) {
    for (int i = 0; i < height; i++) {
      int row = i + y;
      int color = blend(endColor, startColor, i * 255 / height);
      Game.graphics.setColor(color);
      Game.graphics.drawLine(x, row, x + width, row);
    }
  }
}
