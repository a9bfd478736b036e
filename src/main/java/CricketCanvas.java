/*
 * Runs a whole cricket game on one MIDP Canvas. run paces frames at about 18 ms and queues itself
 * again through callSerially. paint turns the key callbacks' bits into per-frame pressed and held
 * masks, then dispatches on currentScreen and currentSubState to the loaders, menus, tournament
 * screens, batting (screen 5) and fielding (screen 7). Every screen draws into a 128x160 back
 * buffer, which paint copies out at the end of each frame. Almost all state is static and shared
 * with Collision, Sprite and SoundPlayer, so handlers hand over control by setting fields and
 * state numbers. The sixteen-team tournament in fixtureTable, the tallies and roundCursor persists
 * through saveGame and loadGame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * run is the frame tick. The constructor starts it once on a new thread, and each call then
 * schedules the next through callSerially on the display's event thread until exitRequested is
 * set.
 */
public final class CricketCanvas extends Canvas implements Runnable {

    /**
     * setScreen and setSubState copy the old value into previousScreen or previousSubState before
     * overwriting it, so the previous pair holds the last state left. nextScreen and nextSubState
     * hold where the match loader (sub-state 25) or the wipe transition (screen 14) goes once it
     * finishes.
     */
    public static int previousScreen    = -1;
    public static int previousSubState  = -1;
    public static int currentScreen     = -1;
    public static int currentSubState   = -1;
    public static int nextScreen        = -1;
    public static int nextSubState      = -1;

    /**
     * Action bits from mapKeyToAction. keyPressed and keyRepeated write keysDown, and keyReleased
     * fills keysReleased. paint then derives keysPressed (new this frame) and keysHeld once per
     * frame, so handlers test keysPressed for one-shot actions and see each press once.
     */
    public static int keysHeld          = 0;
    public static int keysPressed       = 0;
    public static int keysDown          = 0;
    public static int keysReleased      = 0;
    /**
     * While above zero, keyPressed and keyRepeated ignore input; run lowers it by one each frame.
     */
    public static int inputLockCount    = 0;
    public static int pendingKeyFlags   = 0;
    private static boolean inAnimation  = false;
    /**
     * Action of the key last pressed. Releases clear it and repeats do not refresh it.
     * handleDirectionKeys reads it instead of keysPressed, so a held direction moves the aim
     * cursor every frame.
     */
    private int lastKeyAction           = 0;

    /**
     * Side indices 0 and 1 into the per-side stat arrays. resetMatchState and the main menu set
     * side 0 batting, and the innings break (sub-state 64) swaps them.
     */
    public static int battingSide       = 0;
    public static int bowlingSide       = 1;
    /**
     * Holds a loadStringTable result only until its strings are copied out; it is then set back to
     * null.
     */
    public static String[] textTable;

    /**
     * Filled by loadLibrary and dropped by unloadLibrary. Each loader loads one library, builds
     * sprites from its entries by index, then unloads it, so one library is held at a time.
     */
    public static int libraryCount;
    public static int[] libraryOffsets;
    public static byte[][] libraryData;
    public static InputStream libraryStream;

    /**
     * Clock time when the current tournament began, or -1 when there is none; saved as the first
     * eight bytes of the record.
     */
    public static long  matchStartTime      = -1L;
    /**
     * Team id the user plays in the tournament, -1 before one is picked. Fixtures with this id are
     * played interactively and all others are simulated.
     */
    public static int   selectedPlayer      = -1;
    /**
     * Tournament stage 0..3, set by updateRoundPhase; it picks which teams the standings screen
     * (sub-state 79) lists.
     */
    public static int   phase               = 0;

    /**
     * True while the user's match is a tournament fixture, so that the result screen (sub-state
     * 66) records it into the tallies and moves roundCursor on. A quick match leaves it false.
     */
    public static boolean matchInProgress   = false;
    /**
     * Pairs of team ids: two entries per fixture and two fixtures (four entries) per round.
     * Entries 0..47 are the twelve group rounds, 48..103 the fourteen rounds of the eight-team
     * stage, 104..111 the two semi rounds and 112..115 the final round. -1 marks a stage whose
     * teams are not decided yet, and also the empty second fixture of each semi and final round.
     */
    public static int[] fixtureTable        = new int[116];
    /**
     * Index of the next fixture's first entry in fixtureTable, or -1 when no tournament exists. It
     * moves by 2 per fixture, so the round number is roundCursor / 4 + 1.
     */
    public static int roundCursor           = -1;
    /**
     * Round number 1..29 shown by the fixtures viewer (sub-state 71); -1 makes the viewer start at
     * the current round.
     */
    public static int selectedRound         = -1;
    /**
     * During the group phase the standings show seedOrder[0..7] when true and seedOrder[8..15]
     * when false.
     */
    public static boolean showFirstHalf     = true;
    /**
     * Tallies indexed by team id. teamPoints is recomputed as wins * 4 + ties * 2 + losses before
     * each use, and teamRunTotals breaks ties on points.
     */
    public static int[] teamPoints          = new int[16];
    public static int[] teamWins            = new int[16];
    public static int[] teamLosses          = new int[16];
    public static int[] teamTies            = new int[16];
    public static int[] teamRunTotals       = new int[16];
    /**
     * Permutation of team ids. Positions 0..3, 4..7, 8..11 and 12..15 form the four groups.
     * startNewTournament resets it to 0..15 and shuffles only within each half, so ids 0..7 fill
     * the first two groups and 8..15 the last two.
     */
    public static int[] seedOrder   = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};

    /**
     * Teams advancing from each stage, -1 until that stage is resolved: eight from the groups,
     * four from the second stage and two finalists.
     */
    public static int[] quarterSlots        = {-1,-1,-1,-1,-1,-1,-1,-1};
    public static int[] semiSlots           = {-1,-1,-1,-1};
    public static int[] finalSlots          = {-1,-1};

    /**
     * Frames the simulated fixture's progress bar has run. At 10 the fixture is settled and the
     * count restarts from 0.
     */
    public int ballCounter                  = 0;

    /**
     * Persisted flag. The first tournament to finish goes on to the about screen and sets it;
     * later ones return straight to the main menu.
     */
    private static boolean creditsShown = false;
    /**
     * While true, drawMatchOrAnimate leaves the last simulated result on screen until a second has
     * passed since resultPauseStart.
     */
    public static boolean resultPaused  = false;
    public static long resultPauseStart = -1L;

    /**
     * Score lines rebuilt by drawHeader each time it draws the score box.
     */
    private static String teamInfoLine      = "";
    private static String teamInfoDetail    = "";

    public static int infoBoxWidth  = 0;
    public static int infoBoxX      = 0;
    public static int infoLineY     = 0;
    public static int detailBoxX    = 0;
    public static int detailLineY   = 0;

    /**
     * Fixed side labels. They are compared with userSide and Collision.getUserRole to tell whether
     * the user's team plays side 0 or side 1.
     */
    public static int firstSide     = 0;
    public static int secondSide    = 1;
    /**
     * True once the first innings has ended. It changes how checkInningsEnd judges the end, and it
     * makes runLoadStep keep the stats.
     */
    public static boolean isSecondInnings   = false;

    /**
     * Set by checkInningsEnd and the cheat menu. The result screen (sub-state 66) chooses its
     * title, sound and margin wording from it.
     */
    public boolean bowlingSideWon   = false;

    public static boolean redrawRequired    = true;
    /**
     * Guards recordBattingOutcome so that one dismissal is recorded once. The wipe transition
     * clears it on its first frame, before the next delivery.
     */
    public static boolean recordBusy        = false;
    /**
     * Set when the second innings ends level after six overs; the result screen then shows a draw.
     */
    public static boolean matchDrawn        = false;
    /**
     * Set when an innings ends. The between-balls sub-states (43 and 47) then move on to the break
     * or the result screen.
     */
    private static boolean inningsOver      = false;

    /**
     * Six markers for the balls of the current over, drawn by drawOverBalls.
     */
    private static int[] overBalls;
    /**
     * Set whenever the markers are cleared. The fielding loop's sub-state 47 then sends the user
     * to bowler selection (sub-state 27) once and clears it, so a bowler is chosen for each over.
     */
    private static boolean overNeedsReset   = true;

    /**
     * Player data by loaded slot, eleven players per team, filled by loadTeamData. During a match
     * only the two playing teams are loaded, in slots 0 and 1. On the menus and tournament screens
     * all sixteen are loaded in id order, so there the slot equals the team id.
     */
    public static String[][] playerNames;
    public static byte[][] playerBatHand;
    public static byte[][] playerBowlStyle;

    /**
     * teamIds maps each loaded slot to its team id; teamNames and teamShortNames are indexed by
     * slot, like playerNames.
     */
    public static int[] teamIds;
    public static int teamCount;
    public static String[] teamNames;
    public static String[] teamShortNames;

    /**
     * Slots of the two batters at the crease. recordBattingOutcome replaces the one dismissed with
     * the next unused slot, and recordFieldingOutcome and advanceBall credit currentBatterSlot.
     */
    public static byte currentBatterSlot;
    public static byte lastBatterSlot;

    /**
     * Per-side, per-player counters [2][14], allocated fresh for each match by allocateStats.
     * Being bytes, each holds values up to 127.
     */
    public static byte[][] runsByBall;
    public static byte[][] fourCounts;
    public static byte[][] sixCounts;
    public static byte[][] ballsFaced;
    public static byte[][] batterOutcomes;
    public static byte[][] ballsBowled;
    public static byte[][] oversBowled;
    public static byte[][] wicketEvents;
    public static byte[][] boundaryEvents;
    public static byte[][] runsConceded;

    /**
     * Per-side totals: teamRuns in runs, oversFaced in balls (six to the over), and wicketsLost
     * and inningsRuns as bytes.
     */
    public static int[] teamRuns;
    public static byte[] oversFaced;
    public static byte[] wicketsLost;
    public static byte[] inningsRuns;

    /**
     * firstSide or secondSide. It is set from the side menu (sub-state 37) for tournament
     * fixtures, and to firstSide for a quick match. The loader puts the user's team in slot 0 when
     * it equals firstSide.
     */
    public static int userSide;
    /**
     * Once set, key 0 opens the cheat menu (sub-state 86) during a match; entering the code on the
     * main menu sets it.
     */
    public static boolean cheatsEnabled     = false;
    /**
     * How many code keys in a row have matched so far; any other press on the main menu sets it
     * back to 0.
     */
    private static int cheatProgress        = 0;
    /**
     * Action bits to press in order; by mapKeyToAction they are the 7, 7 and 9 keys.
     */
    private static int[] cheatCodeKeys      = {128, 128, 512};

    /**
     * Highlighted row of the cheat menu, reset to 0 after each choice.
     */
    public static int inningsMenuIndex      = 0;

    /**
     * Top-left corner of the 128x160 view in the 804x804 world of the top-down field view.
     */
    public static int cameraX               = 0;
    public static int cameraY               = 0;

    /**
     * World size set by setCameraBounds; updateCamera keeps the view strictly inside it.
     */
    private static int worldWidth           = 0;
    private static int worldHeight          = 0;

    /**
     * updateCamera does nothing until setCameraTarget sets this flag; resetCamera clears it.
     */
    private static boolean cameraActive     = false;
    /**
     * Actor the camera follows. When it is null, updateCamera follows Collision's predicted
     * landing point.
     */
    private static Collision cameraTarget   = null;
    /**
     * 0 for the close-up batting view, 1 for the top-down field view that follows the ball once it
     * leaves the close view.
     */
    public static int viewMode              = 0;
    public static int cameraMode            = 0;
    /**
     * Screen position where the followed point is kept. updateCamera sets cameraX to the focus
     * minus this offset, so (64, 80) centres the point.
     */
    private static int targetCameraX        = 0;
    private static int targetCameraY        = 0;
    /**
     * 0 follows the ball, 1 follows the active fielder, and 2 waits for sub-state 58 to switch
     * back to the ball.
     */
    private static int cameraState          = 0;
    /**
     * Active fielder index seen last frame; updateCameraTarget compares against it to notice a
     * change of fielder.
     */
    public static int lastPlayerIndex       = -1;
    /**
     * Set once the ball has entered the central box while another actor is followed. After that,
     * the ball leaving the box snaps the camera back to it.
     */
    private static boolean cameraLocked     = false;

    /**
     * Running byte position while saveGame writes the record or loadGame reads it.
     */
    private static int recordOffset         = 0;

    /**
     * drawFrame fills the screen white on one redraw when flashPending is set and flashDone is
     * not, then sets flashDone.
     */
    public static boolean flashPending      = false;
    public static boolean flashDone         = false;
    /**
     * Vertical shake added to the close-view drawing. While bouncing, updateBounce steps it
     * through -2, 2, -2 and back to 0.
     */
    public static int bounceOffset          = 0;
    public static int bounceStep            = 0;
    public static boolean bouncing          = false;
    /**
     * Centre of the radar minimap near the bottom-right corner.
     */
    public static int centerX               = 110;
    public static int centerY               = 140;
    /**
     * Radar diameter in pixels, set to 30 by drawRadar and used for its world-to-radar scale.
     */
    public static int ballWidth             = 0;
    public static int ballHeight            = 0;
    /**
     * Makes the next drawRadar recompute every dot instead of only the ball and the active
     * fielder.
     */
    private static boolean redrawTrail      = true;
    private static boolean followPlayer     = false;
    /**
     * Radar dots: entries 0..10 are the fielders in sceneActors[5..15], and entry 11 is the ball.
     */
    private static int[][] trailPoints;
    /**
     * Flips on each radar draw in the top view, so the active fielder's dot blinks.
     */
    public static boolean trailBlink        = false;
    private static boolean fieldRedraw      = false;
    /**
     * When set, drawCameraView plays the hud sequence once and marks the ball landed when it
     * finishes.
     */
    public static boolean altMenu           = false;
    private static boolean needsRedraw      = true;
    /**
     * Prompt shown over a black strip at the bottom. setPrompt starts it, and drawPrompt shows it
     * for 30 frames and then resets it.
     */
    public static int promptTimer           = 0;
    public static boolean promptActive      = false;
    public static int promptId              = -1;
    public static String promptText         = "";
    public static boolean promptShown       = false;
    /**
     * Width of the black wipe of the transition screen 14, grown by drawWipe.
     */
    public int wipeWidth                    = 0;

    /**
     * Picks the wipe end width in screen 14: 160 for types 4 and 5, 128 otherwise.
     */
    public int transitionType               = 0;

    /**
     * Actors of the match scene. Slot 0 comes from loadSceneActor(0), slots 1 and 2 from the "/bm"
     * and "/runn" libraries, and slots 5..15 are the eleven fielders built one per frame by
     * runLoadStep.
     */
    public static Collision[] sceneActors;
    private static int lineColor            = -1;
    private static int lineColorAlt         = -30929;

    /**
     * Match sprites built in runLoadStep step 11 and dropped by freeLoadedData. Only one of
     * batterSprite and bowlerSprite is built, picked by the user's role.
     */
    public static Sprite batterSprite;
    private int loadSlot                    = 0;
    public static Sprite bowlerSprite;
    public static Sprite ballSprite;
    public static Sprite hudSprite;
    public static Sprite batterAnimSprite;
    public static Sprite fielderSprite;
    /**
     * Progress 0..100 drawn by drawProgressBar; reaching 100 releases the intro sprite.
     */
    public static int loadPercent           = 0;
    /**
     * strings0 entries 0..128, followed by menu0 entries 1..75. Menu code adds menuStringBase
     * (128) to an id, so id n reads menu0 entry n: id 1 lands at index 129, the first appended
     * string.
     */
    public static String[] menuStrings;
    public static Sprite fontRenderer;
    public static int menuStringBase        = 0;

    /**
     * Number of teams in the info file, which also sizes its header of name lengths.
     */
    public static int teamLimit             = 16;

    /**
     * Name lengths read from the info file header: 16 team names, then 11 player names per team in
     * team order. They exist only during loadTeamData.
     */
    public static int[] recordSizes;

    /**
     * Highlighted row of the current menu; setupMenu resets it to 0.
     */
    private int menuCursor      = -1;
    private int menuX           = 0;
    private int menuY           = 0;
    private int menuValueX      = 0;
    private int menuTagX        = 0;
    private int menuRowSpacing  = 0;

    /**
     * Row ids: player indices in the bowler list (sub-state 27) and the batter list (28),
     * otherwise menu string ids offset by menuStringBase.
     */
    private int[] menuItems     = null;
    /**
     * Per-row option string ids, with {-1, ...} for a row without an option; menuSubValues chooses
     * which one shows.
     */
    private int[][] menuSubItems = null;
    private int[] menuSubValues;
    /**
     * Per-row tag string ids drawn at menuTagX; the bowler list uses them for bowling style.
     */
    private int[] menuItemTags  = null;
    private int[] menuItemFlags = null;
    /**
     * When false, handleMenuInput rebuilds the menu for the current sub-state on its next frame.
     */
    private boolean menuReady   = false;
    /**
     * Title string id, offset by menuStringBase like the rows.
     */
    private int menuTitleId     = 0;
    /**
     * Picks the right softkey caption: string id 21 when set, 23 otherwise.
     */
    public boolean menuHasSide  = false;
    /**
     * Row marked by the first fire press in the reorder list (sub-state 28), or -1 when none is
     * marked.
     */
    private int swapIndex       = -1;
    /**
     * Lines from the last drawWrappedText call.
     */
    public static String[] wrappedLines;
    /**
     * Menu background image, loaded on first use and dropped before a match loads so its memory
     * can be reclaimed.
     */
    private static Image menuBackground     = null;

    /**
     * Row the scrolling list keeps in view; it follows menuCursor.
     */
    public int menuFocus                    = 0;

    /**
     * True when a menu has more than five rows, so it scrolls in a five-row window with arrows.
     */
    public boolean menuScrollable           = true;
    public int visibleRows                  = 5;

    /**
     * Team under the selection arrows, 0..15.
     */
    public static int selectedTeam    = 0;
    /**
     * Team selection stage: 0 picks the user's team and 1 the opponent. Reaching 2 starts the
     * match and drops back to 0.
     */
    public static int selectStage     = 0;
    /**
     * Team ids of the user's team and the opponent for the current match.
     */
    public static int userTeamIndex   = 0;
    public static int opponentIndex   = 0;
    /**
     * Indexed by team id. All values are non-zero, which keeps the division in simulateFixture
     * defined, and they lie within the 0..10 range drawBar expects.
     */
    public static int[] teamStrengths = new int[]{
            9,8,8,6, 7,8,6,9, 4,5,5,3, 3,4,3,4
    };

    /**
     * Screen and sub-state that the pause menu, the options and the cheat menu return to.
     */
    private int savedScreen = -1;
    private int savedSubState = -1;

    /**
     * The fielding loop does nothing until this is set by the loader or by the over/around choice.
     */
    private static boolean gameLoaded = false;
    /**
     * Set when a match is launched from the tournament or from team selection; menu item 4 checks
     * it to choose between the loader and direct team selection. Cleared whenever a menu is
     * rebuilt.
     */
    private static boolean isTournament = false;

    /**
     * Player index of the bowler chosen last; the fielding loop bowls with this player.
     */
    public int lastBowlerPick = 0;
    /**
     * Overs bowled per player, counted at selection. Players at exactly 2 are left out of the
     * bowler list.
     */
    public int[] bowlerSelectCount = new int[11];
    /**
     * Rows hidden from the bowler list: the last bowler plus every player at two picks.
     */
    public int bowlerSelectedCount;
    /**
     * Player who bowled the last over, left out of the next selection; -1 before the first over.
     */
    public int lastSelectedBowler;

    /**
     * Intro image, and the 128x160 back buffer that every screen draws into through backGraphics.
     * paint copies the buffer out once per frame.
     */
    private static Sprite introSprite = null;
    private static Image backBuffer   = Image.createImage(128, 160);
    public static Graphics backGraphics = backBuffer.getGraphics();
    /**
     * Time run waits for before it requests the next repaint.
     */
    public static long frameDeadline  = 0L;

    /**
     * Lets a screen's sound or voice play once; screens clear it when they hand over.
     */
    private static boolean voicePlayed  = false;
    /**
     * When set, the next run call destroys the MIDlet instead of scheduling a frame.
     */
    public static boolean exitRequested = false;
    /**
     * True once a static screen has been drawn. Many draw routines skip work while it is set, so
     * clearing it forces a full redraw.
     */
    private static boolean screenDirty  = false;
    /**
     * Start time for the three-second timed screens (sub-states 64..66).
     */
    private static long lastInputTime   = System.currentTimeMillis();

    /**
     * Stage of the current delivery, stepped by updateBallAnimation: 52 run-up, 54 release, 55
     * finishing, 56 shot start, 57 close-view flight and 58 top-view play.
     */
    private static int batterSubState;
    public static boolean cameraChanged = true;
    private boolean trailHidden = true;

    /**
     * Aim cursor on the close-view pitch. moveCursor keeps it strictly between x 50 and 74 and y
     * 29 and 53; -100 keeps it off screen before the first delivery.
     */
    public static int cursorX = -100;
    public static int cursorY = -100;
    /**
     * Pitch point the ball is aimed at, taken from the cursor or scattered around it.
     */
    public static int targetX = -100;
    public static int targetY = -100;
    /**
     * Counters chooseOutcome uses to limit runs of extreme aim zones; they are cleared every
     * seventh delivery.
     */
    public int ballsSinceLast = 0;
    public int missStreak = 0;
    public int excessiveHit = 0;
    /**
     * Aim zone last set by updateAimZone.
     */
    public static int lastSoundSelection = -1;
    public boolean bowlPrompt = false;
    public int lastBowlerCategory = -1;
    /**
     * Table from Collision.computeFielderWeights that pickOutcome reads as cumulative: the first
     * entry at or above a 1..100 roll wins.
     */
    public int[] bowlAcc = new int[10];
    /**
     * Target area 0..9 picked by pickOutcome; chooseOutcome narrows the aim zone by it.
     */
    public int pickedOutcome = -1;

    /**
     * Position of the delivery animation, taken from SpriteConstants.framePositions.
     */
    public static int batterX = 0;
    public static int batterY = 0;
    public static int batterPos[] = new int[2];
    /**
     * Frame number the power meter waits for on the delivery animation before it draws;
     * getBatterPosition sets it to -7.
     */
    public static int bowlerFrameThreshold = 0;
    /**
     * Anchor of the meter sprite in the fielding loop; runLoadStep sets it to (2, 121), 7 pixels
     * above a 32-pixel range at the bottom.
     */
    public static int cursorAnchorX = 0;
    public static int cursorAnchorY = 0;
    public static int batterRangeY = 0;
    public Sprite fieldSprite = null;
    /**
     * Delivery animation sequence 0..3, chosen by setBatterAnimation.
     */
    public static int batterAnimId = 0;
    /**
     * Set once the power meter has been read for the delivery, so it is read only once.
     */
    private static boolean outcomeShown = false;

    /**
     * Positions of the two extra markers that drawFielderMarkers draws in the top view.
     */
    public static int bowlerCamX = 0;
    public static int bowlerCamY = 0;
    public static int fielderCamX = 0;
    public static int fielderCamY = 0;

    /**
     * Offsets of the ball frame from the delivery animation, one row per batterAnimId 0..3; x is
     * added and y subtracted.
     */
    public static int[][] fieldSpots = {
            {6,23},
            {30,23},
            {8,37},
            {70,37}
    };

    /**
     * About screen lines. aboutScroll is the first line shown and moves in pages of ten.
     */
    public static String[] aboutLines;
    public static int aboutScroll = 0;

    /**
     * Start time of the current screen; the intro waits until three seconds have passed.
     */
    public static long screenStartTime   = 0L;
    public static boolean soundEnabled = false;

    /**
     * Step of whichever loader is running; the splash screen reuses it to time its blinking
     * prompt.
     */
    public static int loadStep    = 0;
    public int[] markerOffsets = {22, 26, 24, 31};
    /**
     * Sprites built during start-up (the softkey icon) and during match loading (the stadium
     * pieces).
     */
    public static Sprite softkeySprite;
    public static Sprite stadiumSprite;
    /**
     * Splash image, loaded on leaving the sound prompt and dropped on leaving the splash.
     */
    public static Image splashImage = null;

    private static void setScreen(int newScreen) {
        previousScreen = currentScreen;
        currentScreen = newScreen;
    }

    private static void setSubState(int newSubState) {
        previousSubState = currentSubState;
        currentSubState = newSubState;
    }

    private static int getScreen() {
        return currentScreen;
    }

    private static int getSubState() {
        return currentSubState;
    }

    /**
     * Replaces keysDown with this key's bit instead of adding to it, so a second key pressed while
     * one is held takes over, and an unmapped key clears keysDown.
     */
    public final void keyPressed(int key) {
        if (inputLockCount > 0)
            return;

        keysDown = mapKeyToAction(key);
        lastKeyAction = keysDown;
    }

    /**
     * Refreshes keysDown like keyPressed, without touching lastKeyAction.
     */
    public final void keyRepeated(int key) {

        if (inputLockCount > 0) {
            return;
        }

        keysDown = mapKeyToAction(key);
    }

    /**
     * If paint has already seen the key held, its bit leaves keysDown at once. Otherwise the bit
     * goes into keysReleased, and paint counts one press before removing it, so a tap shorter than
     * a frame still registers. lastKeyAction is cleared either way.
     */
    public final void keyReleased(int key) {
        lastKeyAction = 0;

        int action = mapKeyToAction(key);
        if ((keysHeld & action) != 0) {
            keysDown &= ~action;
        } else {
            keysReleased |= action;
        }
        lastKeyAction = 0;
    }

    /**
     * Maps a key code to one action bit, ignoring its sign. The Canvas digit codes 48..57 give 1
     * << digit, so key 5 is 0x20; star and pound give 0x40000 and 0x80000, and the small codes
     * 1..7 give the rest. Handlers test pairs: 0x404 is key 2 or code 1, 0x900 key 8 or code 2,
     * 0x1010 key 4 or code 3, 0x2040 key 6 or code 4, and 0x20020 code 5 or key 5.
     */
    private static int mapKeyToAction(int keyCode) {
        int actionCode = Math.abs(keyCode);
        pendingKeyFlags = Math.abs(pendingKeyFlags);

        switch (actionCode) {
            case -5:
            case 5: return  0x20000;
            case 1: return  0x0400;
            case 2: return  0x0800;
            case 3: return  0x1000;
            case 4: return  0x2000;
            case 6: return  0x10000;
            case 7: return  0x8000;
            case 35: return  0x80000;
            case 42: return  0x40000;
            case 48: return  0x0001;
            case 49: return  0x0002;
            case 50: return  0x0004;
            case 51: return  0x0008;
            case 52: return  0x0010;
            case 53: return  0x0020;
            case 54: return  0x0040;
            case 55: return  0x0080;
            case 56: return  0x0100;
            case 57: return  0x0200;
            default:
                return 0;
        }
    }

    /**
     * Uses keysPressed, so each action fires once per press. Nothing fires while nextState is 2.
     */
    private void handleShotKeys() {
        // Key 5 or code 5 sets Collision state 7. Key 8 sets state 1 with shot type 8, and key 2
        // sets state 1 with shot type 4. The first match in that order wins, and a blocked fire
        // press does not fall through to the other keys.
        if (Collision.isVisible) {
            if ((keysPressed & (0x20020)) != 0) {
                if (Collision.nextState != 2) {
                    Collision.setState(7);
                    return;
                }
            }
            else if ((keysPressed & (0x100)) != 0) {
                if (Collision.nextState != 2) {
                    Collision.setState(1);
                    Collision.shotType = 8;
                    return;
                }
            }
            else if ((keysPressed & (0x4)) != 0 && Collision.nextState != 2) {
                Collision.setState(1);
                Collision.shotType = 4;
            }
        }
    }

    /**
     * Moves the aim cursor one step per frame while a direction is held, and only in the fielding
     * aim sub-state 51: key 4 or code 3 moves left, key 6 or code 4 right, key 8 or code 2 down,
     * and key 2 or code 1 up. The aim zone is reset to 2 on every call.
     */
    private void handleDirectionKeys() {

        if ((lastKeyAction & (0x1010)) != 0) {
            if (currentScreen == 7 && currentSubState == 51) {
                moveCursor(-1, 0);
            }

        } else if ((lastKeyAction & (0x2040)) != 0) {
            if (currentScreen == 7 && currentSubState == 51) {
                moveCursor(1, 0);
            }

        } else if ((lastKeyAction & (0x900)) != 0) {
            if (currentScreen == 7 && currentSubState == 51) {

                moveCursor(0, 1);
            }
        } else if ((lastKeyAction & (0x404)) != 0) {
            if (currentScreen == 7 && currentSubState == 51) {
                moveCursor(0, -1);
            }
        }
        Collision.aimZone = 2;
    }

    /**
     * Reads a string table resource: a little-endian 16-bit count, then for each string a 16-bit
     * length and that many bytes, each widened to a char 0..255. On any exception it returns what
     * was built so far: null if the count was never read, otherwise an array that may hold null
     * entries.
     */
    public static final String[] loadStringTable(String filename) {
        String builtStrings[] = null;
        try {
            InputStream is = filename.getClass().getResourceAsStream(filename);
            byte countBuf[] = new byte[2];
            is.read(countBuf);
            int msgCount = readShort(countBuf);
            builtStrings = new String[msgCount];
            for (int i = 0; i < msgCount; i++) {
                byte lenBuf[] = new byte[2];
                is.read(lenBuf);
                int currentLen = readShortAt(lenBuf, 0);
                byte[] strData = new byte[currentLen];
                is.read(strData);
                StringBuffer sb = new StringBuffer();
                sb.setLength(currentLen);
                for (int j = 0; j < currentLen; j++) {
                    sb.setCharAt(j, (char) (strData[j] & 0xff));
                }
                builtStrings[i] = sb.toString();
            }
            is.close();
        } catch (Exception e) {
        }
        return builtStrings;
    }

    /**
     * Little-endian 16-bit value from the first two bytes: {0x34, 0x12} gives 0x1234.
     */
    public static final int readShort(byte[] data) {
        return data[0] & 0xff | (data[1] & 0xff) << 8;
    }

    /**
     * Same as readShort, read at the given offset.
     */
    public static final int readShortAt(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    /**
     * Builds a sprite from one library entry with the flag set; createSpriteWithFlag passes it
     * through to Sprite.load.
     */
    private Sprite createSprite(int libraryEntry, int dataOffset, String charMap)
    {
        return createSpriteWithFlag(libraryEntry, dataOffset, charMap, true);
    }
    private Sprite createSpriteWithFlag(int libraryEntry, int dataOffset, String charMap, boolean doubleBuffer)
    {
        Sprite sprite = new Sprite(charMap);
        sprite.load(getLibraryEntry(libraryEntry), dataOffset, doubleBuffer);
        return sprite;
    }

    /**
     * Reads a whole library into memory: a little-endian 16-bit entry count, that many 32-bit
     * offsets, then the entries back to back. Entry i takes offsets[i+1] - offsets[i] bytes, so
     * the last offset only closes the entry before it and the last slot stays null, as do empty
     * entries. With offsets {0, 10, 25}, entry 0 gets 10 bytes, entry 1 gets 15 and entry 2 gets
     * none. Errors are swallowed and leave the tables partly filled.
     */
    public static final void loadLibrary(String path) {
        try {
            libraryStream = "".getClass().getResourceAsStream(path);
            int value = 0;
            libraryCount = libraryStream.read() & 0xff;

            value += (libraryStream.read() & 0xff) << 8;
            libraryCount += value;

            libraryOffsets = new int[libraryCount];
            for (int i = 0; i < libraryCount; i++) {
                value = libraryStream.read() & 0xff;
                value += ((libraryStream.read() & 0xff) << 8);
                value += ((libraryStream.read() & 0xff) << 16);
                value += ((libraryStream.read() & 0xff) << 24);
                libraryOffsets[i] = value;
            }
            libraryData = new byte[libraryCount][];
            for (int i = 0; i < libraryCount - 1; i++) {
                int size = libraryOffsets[i + 1] - libraryOffsets[i];
                if (size > 0) {
                    libraryData[i] = new byte[size];
                    libraryStream.read(libraryData[i]);
                }
            }
            libraryStream.close();
            libraryStream = null;
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Drops the tables; getLibraryEntry then throws until the next loadLibrary.
     */
    public static final void unloadLibrary() {
        libraryOffsets = null;
        libraryData = null;
        libraryCount = 0;
    }

    public static final byte[] getLibraryEntry(int entry) {
        return libraryData[entry];
    }

    /**
     * Releases one entry once its sprite is built, so it can be collected before the whole library
     * is dropped.
     */
    public static final void clearLibraryEntry(int entry) {
        libraryData[entry] = null;
    }

    /**
     * Draws the two softkey captions on the bottom line: leftId on the left and rightId
     * right-aligned, both as 1-based indices into menuStrings. A leftId of 36 draws the softkey
     * icon instead and skips the right caption.
     */
    private static void drawSoftkeys(int rightId, int leftId) {
        fontRenderer.setFrame(0);

        if (leftId != 36)
            fontRenderer.drawText(backGraphics, menuStrings[leftId - 1], 2, 151);

        if (leftId == 36) {
            softkeySprite.drawSequence(backGraphics, 0, 0, 2, 156, 0, 0, 0);
            return;
        }

        // The right caption ends two pixels from the right edge: x = 128 - width - 2.
        int xPos = 128 - fontRenderer.measureWidth(menuStrings[rightId - 1]) - 2;
        fontRenderer.drawText(backGraphics, menuStrings[rightId - 1], xPos, 151);
    }

    /**
     * Rounds hold four entries, so cursor 50 is in round 13.
     */
    private int getCurrentRoundNumber() {
        return (roundCursor >> 2) + 1;
    }

    /**
     * Index of the fixture the cursor is on: the round base when the cursor is a multiple of four,
     * otherwise the base plus 2. Cursor 50 gives 48 + 2 = 50, so for the even cursor values used
     * it equals roundCursor.
     */
    private int getFixtureIndex() {
        if (roundCursor % 4 == 0) {
            return  getFixtureBase();
        } else {
            return getFixtureBasePlusTwo();
        }
    }

    private int getFixtureBase() {
        return roundCursor >> 2 << 2;
    }

    private int getFixtureBasePlusTwo() {
        return (roundCursor >> 2 << 2)+2;
    }

    /**
     * First entry of a round: round 27 starts at 104, and getRoundSlotOffset gives its second
     * fixture at 106.
     */
    private int getRoundSlotBase(int round) {
        return (round - 1) * 4;
    }

    private int getRoundSlotOffset(int round) {
        return (round - 1) * 4 + 2;
    }

    /**
     * Starts a tournament, and the order matters. resetTournament sets the knockout slots to -1,
     * so the bracket, semi and final builders write -1 placeholders. The group fixtures come from
     * the freshly shuffled seedOrder, and the cursor is set to 0 last.
     */
    private void startNewTournament() {
        resetTournament();
        Date d = new Date();
        matchStartTime = d.getTime();

        shuffleRange(seedOrder, 0, 8);
        shuffleRange(seedOrder, 8, 16);
        initFirstRound();
        buildQuarterFinalBracket();
        fillSemifinalSlots();
        fillFinalSlots();
        roundCursor = 0;
    }

    /**
     * Shuffles arr[start..end) in place: each position swaps with one picked from itself onward by
     * Collision.randomBelow(end - i).
     */
    public final void shuffleRange(int[] arr, int start, int end) {
        for (int i = start; i < end; i++) {
            int j = i + Collision.randomBelow(end - i);
            swapEntries(arr, i, j);
        }
    }

    public final void swapEntries(int[] arr, int i, int j) {
        int temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }

    /**
     * Writes the 24 group fixtures into entries 0..47. Iteration i fills eight entries, which are
     * rounds 2i+1 (groups 1 and 2) and 2i+2 (groups 3 and 4), one fixture per group. The slot
     * pairs for i = 0..5 are (0,1), (0,2), (0,3), (1,2), (1,3) and (2,3), so within each group
     * every team meets each of the others once.
     */
    private void initFirstRound() {
        fixtureTable = new int[116];

        int[] group1 = {0, 1, 2, 3, 4, 5};
        shuffleRange(group1, 0, group1.length);
        int[] group2 = {0, 1, 2, 3, 4, 5};
        shuffleRange(group2, 0, group2.length);
        int[] group3 = {0, 1, 2, 3, 4, 5};
        shuffleRange(group3, 0, group3.length);
        int[] group4 = {0, 1, 2, 3, 4, 5};
        shuffleRange(group4, 0, group4.length);

        // six rounds of group matches, two fixtures per group of four
        for (int i = 0; i < 6; i++) {
            // Example: i = 3 writes entries 24..31. It pairs seedOrder[1] with seedOrder[2], then
            // seedOrder[5] with seedOrder[6], and so on for the other two groups.
            int step = (i * 8);
            fixtureTable[step]     = seedOrder[pickFirstSlot(group1, i)];
            fixtureTable[step + 1] = seedOrder[pickSecondSlot(group1, i)];
            fixtureTable[step + 2] = seedOrder[4 + pickFirstSlot(group2, i)];
            fixtureTable[step + 3] = seedOrder[4 + pickSecondSlot(group2, i)];
            fixtureTable[step + 4] = seedOrder[8 + pickFirstSlot(group3, i)];
            fixtureTable[step + 5] = seedOrder[8 + pickSecondSlot(group3, i)];
            fixtureTable[step + 6] = seedOrder[12 + pickFirstSlot(group4, i)];
            fixtureTable[step + 7] = seedOrder[12 + pickSecondSlot(group4, i)];
        }
    }

    /**
     * Writes every pairing a < b of the eight quarterSlots into entries 48..103, in the order
     * (0,1), (0,2) ... (6,7): 28 fixtures over 14 rounds. It is called at the start, when all
     * slots are -1 and so only placeholders are written, and again once resolveQuarterFinals has
     * filled the slots.
     */
    private void buildQuarterFinalBracket() {
        int fixtureIdx = 0;
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                if (a < b) {
                    fixtureTable[48 + fixtureIdx] = quarterSlots[a];
                    fixtureIdx++;
                    fixtureTable[48 + fixtureIdx] = quarterSlots[b];
                    fixtureIdx++;
                }
            }
        }
    }

    /**
     * Each semi round holds one fixture: the top two seeds at 104/105 and the next two at 108/109.
     * Entries 106..107 and 110..111 are left at -1, so the cursor steps over them.
     */
    private void fillSemifinalSlots() {
        fixtureTable[104] = semiSlots[0];
        fixtureTable[105] = semiSlots[1];
        fixtureTable[106] = -1;
        fixtureTable[107] = -1;
        fixtureTable[108] = semiSlots[2];
        fixtureTable[109] = semiSlots[3];
        fixtureTable[110] = -1;
        fixtureTable[111] = -1;
    }

    /**
     * The final is entries 112/113; 114/115 stay -1 and mark the end of the tournament.
     */
    private void fillFinalSlots() {
        fixtureTable[112] = finalSlots[0];
        fixtureTable[113] = finalSlots[1];
        fixtureTable[114] = -1;
        fixtureTable[115] = -1;
    }

    /**
     * Returns the slot within a group for round r; arr plays no part. Together with pickSecondSlot
     * it gives the six distinct pairings listed in initFirstRound.
     */
    private int pickFirstSlot(int[] arr, int r) {
        switch (r) {
            case 0: return 0;
            case 1: return 0;
            case 2: return 0;
            case 3: return 1;
            case 4: return 1;
            default: return 2;
        }
    }

    /**
     * Second slot of the round-r pairing; together with pickFirstSlot, round 0 gives (0,1) and
     * round 5 gives (2,3).
     */
    private int pickSecondSlot(int[] arr, int r) {
        switch (r) {
            case 1: return 2;
            case 2: return 3;
            case 3: return 2;
            case 4: return 3;
            case 5: return 3;
            default: return 1;
        }
    }

    /**
     * Ends the group stage. From each group of four seedOrder positions, the two best by points
     * and then by run total go to quarterSlots in pairs: group 1 to slots 0 and 1, and so on. If
     * the user's team is not among the eight, the tournament-end screen (screen 4, sub-state 85)
     * is selected. The qualifiers' tallies are then zeroed, so the second stage counts from
     * scratch.
     */
    private void resolveQuarterFinals() {
        int slot = 0;
        boolean userMatchPlayed = false;

        for (int m = 0; m < 16; m++) {
            teamPoints[seedOrder[m]] = (teamWins[seedOrder[m]] * 4) + (teamTies[seedOrder[m]] * 2) + (teamLosses[seedOrder[m]] * 1);
        }

        for (int q = 0; q < 4; q++) {
            int maxIdx = findBestSeedIndex(seedOrder, q * 4, (q * 4) + 4);
            int[] exclude = new int[]{ maxIdx };
            int maxIdx2 = findBestSeedExcluding(seedOrder, exclude, q * 4, (q * 4) + 4);

            int team1 = seedOrder[maxIdx];
            int team2 = seedOrder[maxIdx2];

            quarterSlots[slot] = team1; quarterSlots[slot + 1] = team2;

            if (team1 == selectedPlayer || selectedPlayer == team2) userMatchPlayed = true;

            slot = slot + 2;
        }

        if (!userMatchPlayed) {
            setScreen(4);
            setSubState(85);
        }
        clearRoundStats();
    }

    /**
     * Returns the position in arr (not the team id) of the best team in [start, end). More points
     * wins; on equal points a strictly higher run total wins, so a full tie keeps the earlier
     * position. Points {8, 10, 10, 4}, with run totals 200 and 250 for the two tens, give the
     * third position.
     */
    private int findBestSeedIndex(int[] arr, int start, int end) {
        int maxScore = Integer.MIN_VALUE;
        int maxIdx = 0;

        for (int r = start; r < end; r++) {
            if (teamPoints[arr[r]] == maxScore) {
                if (teamRunTotals[arr[r]] > teamRunTotals[arr[maxIdx]]) {
                    maxIdx = r;
                    maxScore = teamPoints[arr[r]];
                }
            } else if (teamPoints[arr[r]] > maxScore) {
                maxScore = teamPoints[arr[r]];
                maxIdx = r;
            }
        }
        return maxIdx;
    }

    /**
     * Same ranking, skipping the positions listed in exclude; -1 entries match no position.
     */
    private int findBestSeedExcluding(int[] arr, int[] exclude, int start, int end) {
        int maxScore = Integer.MIN_VALUE;
        int maxIdx = 0;

        for (int r = start; r < end; r++) {
            boolean skip = false;
            for (int e = 0; e < exclude.length; e++) {
                if (r == exclude[e]) { skip = true; break; }
            }

            if (!skip) {
                if (teamPoints[arr[r]] == maxScore) {
                    if (teamRunTotals[arr[r]] > teamRunTotals[arr[maxIdx]]) {
                        maxIdx = r;
                        maxScore = teamPoints[arr[r]];
                    }
                } else if (teamPoints[arr[r]] > maxScore) {
                    maxScore = teamPoints[arr[r]];
                    maxIdx = r;
                }
            }
        }
        return maxIdx;
    }

    /**
     * Zeroes all five tallies of the eight qualifiers, indexing by team id through quarterSlots.
     */
    private void clearRoundStats() {
        for (int i = 0; i < quarterSlots.length; i++) {
            teamWins[quarterSlots[i]] = 0;
            teamLosses[quarterSlots[i]] = 0;
            teamTies[quarterSlots[i]] = 0;
            teamPoints[quarterSlots[i]] = 0;
            teamRunTotals[quarterSlots[i]] = 0;
        }
    }

    /**
     * Ranks the eight second-stage teams by points and then run total, four times, excluding each
     * pick from the next, so semiSlots holds ranks 1 to 4. Ranks 1 and 2 meet in the first semi,
     * and 3 and 4 in the second. If the user's team is not among them, the tournament ends
     * (sub-state 85) and the tallies are kept; otherwise the semi-finalists' tallies are cleared.
     */
    private void resolveSemifinals() {
        for (int i = 0; i < quarterSlots.length; i++) {
            teamPoints[quarterSlots[i]] = (teamWins[quarterSlots[i]] * 4) + (teamTies[quarterSlots[i]] * 2) + (teamLosses[quarterSlots[i]] * 1);
        }

        int rank1Idx = findBestSeedIndex(quarterSlots, 0, quarterSlots.length);
        int[] exclude1 = new int[]{ rank1Idx, -1, -1, -1 };
        int rank2Idx = findBestSeedExcluding(quarterSlots, exclude1, 0, quarterSlots.length);
        exclude1[1] = rank2Idx;
        int rank3Idx = findBestSeedExcluding(quarterSlots, exclude1, 0, quarterSlots.length);
        exclude1[2] = rank3Idx;
        int rank4Idx = findBestSeedExcluding(quarterSlots, exclude1, 0, quarterSlots.length);

        semiSlots[0] = quarterSlots[rank1Idx];
        semiSlots[1] = quarterSlots[rank2Idx];
        semiSlots[2] = quarterSlots[rank3Idx];
        semiSlots[3] = quarterSlots[rank4Idx];

        if (semiSlots[0] != selectedPlayer && semiSlots[1] != selectedPlayer
                && semiSlots[2] != selectedPlayer && semiSlots[3] != selectedPlayer) {
            setScreen(4);
            setSubState(85);
            return;
        }
        clearSemiStats();
    }

    /**
     * Ends the tournament by showing the result screen, sub-state 85.
     */
    private void forceAdvance() {
        setScreen(4);
        setSubState(85);
    }

    /**
     * Picks one finalist from each semi: the first team if it has strictly more points, otherwise
     * the second. On equal points the user's team goes through if it played in that semi. Tallies
     * are then cleared for the final, and if the user did not reach it the result screen is shown.
     */
    private void resolveFinal() {
        for (int i = 0; i < semiSlots.length; i++) {
            teamPoints[semiSlots[i]] = (teamWins[semiSlots[i]] * 4) + (teamTies[semiSlots[i]] * 2) + (teamLosses[semiSlots[i]] * 1);
        }

        if (teamPoints[semiSlots[0]] > teamPoints[semiSlots[1]]) {
            finalSlots[0] = semiSlots[0];
        } else {
            finalSlots[0] = semiSlots[1];
        }
        if (teamPoints[semiSlots[0]] == teamPoints[semiSlots[1]]) {
            if (semiSlots[0] == selectedPlayer || semiSlots[1] == selectedPlayer) {
                if (semiSlots[0] == selectedPlayer) finalSlots[0] = semiSlots[0];
                else finalSlots[0] = semiSlots[1];
            }
        }

        if (teamPoints[semiSlots[2]] > teamPoints[semiSlots[3]]) {
            finalSlots[1] = semiSlots[2];
        } else {
            finalSlots[1] = semiSlots[3];
        }
        if (teamPoints[semiSlots[2]] == teamPoints[semiSlots[3]]) {
            if (semiSlots[2] == selectedPlayer || semiSlots[3] == selectedPlayer) {
                if (semiSlots[2] == selectedPlayer) finalSlots[1] = semiSlots[2];
                else finalSlots[1] = semiSlots[3];
            }
        }
        clearSemiStats();
        if (finalSlots[0] != selectedPlayer && finalSlots[1] != selectedPlayer) {
            setScreen(4);
            setSubState(85);
        }
    }

    /**
     * Zeroes the tallies of the four semi-finalists, by team id.
     */
    private void clearSemiStats() {
        for (int i = 0; i < semiSlots.length; i++) {
            teamWins[semiSlots[i]] = 0;
            teamLosses[semiSlots[i]] = 0;
            teamTies[semiSlots[i]] = 0;
            teamPoints[semiSlots[i]] = 0;
            teamRunTotals[semiSlots[i]] = 0;
        }
    }

    /**
     * Returns every tournament field to its no-tournament value, using new arrays rather than
     * clearing the old ones: roundCursor -1, all tallies 0, seedOrder back to 0..15 and every
     * knockout slot -1.
     */
    public final void resetTournament() {
        matchStartTime = -1L;
        phase = 0;
        matchInProgress = false;
        fixtureTable = new int[116];
        roundCursor = -1;
        selectedRound = -1;
        showFirstHalf = true;
        teamPoints   = new int[]{  0, 0, 0, 0, 0 , 0, 0, 0, 0, 0, 0 ,0,0,0,0,0 };
        teamWins     = new int[]{  0, 0, 0, 0, 0 , 0, 0, 0, 0, 0, 0 ,0,0,0,0,0 };
        teamLosses   = new int[]{  0, 0, 0, 0, 0 , 0, 0, 0, 0, 0, 0 ,0,0,0,0,0 };
        teamTies     = new int[]{  0, 0, 0, 0 , 0, 0, 0, 0, 0, 0, 0 ,0,0,0,0,0  };
        teamRunTotals     = new int[]{  0, 0, 0, 0 , 0, 0, 0, 0, 0, 0, 0 ,0,0,0,0,0  };
        seedOrder   = new int[]{  0, 1, 2, 3, 4 , 5, 6, 7, 8, 9, 10 ,11,12,13,14,15  };
        quarterSlots = new int[]{ -1, -1, -1, -1, -1, -1, -1, -1 };
        semiSlots = new int[]{    -1, -1, -1, -1 };
        finalSlots = new int[]{   -1, -1 };
    }

    /**
     * Per-frame handler of the tournament screens (screen 4), run by paint before
     * handleMatchInput. Each sub-state draws, reads keys and moves on by setting state numbers.
     */
    private void handleStateChange() {
        switch (currentSubState) {
            // New tournament after the team pick of sub-state 62; it is saved at once so a restart
            // resumes it.
            case 70:
                clearBackBuffer();
                startNewTournament();
                menuReady = false;
                setScreen(1);
                setSubState(41);
                saveGame();
                return;
            case 71:
                handleRoundMenu();
                return;
            // Both 72 and 74 play the fixture at the cursor, which is either the user's own match
            // or one animated simulation.
            case 72:
                drawMatchOrAnimate(true, false, false);
                return;
            case 74:
                drawMatchOrAnimate(false, false, true);
                drawSoftkeys(23, 23);
                return;
            // Standings for the current phase. Key 5, code 5 or code 6 flips between the two group
            // halves, and code 7 returns to the tournament menu.
            case 79:
                switch (phase) {
                    case 0:
                        if (showFirstHalf) {
                            drawTeamStatsTable(seedOrder, 0, 8);
                            drawSoftkeys(21, 8);
                        } else {
                            drawTeamStatsTable(seedOrder, 8, 16);
                            drawSoftkeys(21, 7);
                        }
                        if ((keysPressed & (0x30020)) !=  0) showFirstHalf = !showFirstHalf;
                        break;
                    case 1:
                        drawTeamStatsTable(quarterSlots, 0, 8);
                        drawSoftkeys(21, 23);
                        break;
                    case 2:
                        drawTeamStatsTable(semiSlots, 0, 4);
                        drawSoftkeys(21, 23);
                        break;
                    case 3:
                        drawTeamStatsTable(finalSlots, 0, 2);
                        drawSoftkeys(21, 23);
                        break;
                }
                if ((keysPressed & (0x8000)) !=  0) {
                    menuReady = false;
                    setScreen(1);
                    setSubState(41);
                    menuCursor = 3;
                    return;
                }
                break;
            case 80:
                handleConfirmAction(1, 36);
                return;
            case 81:
                handleConfirmAction(1, 36);
                return;
            case 82:
                handleConfirmAction(1, 41);
                return;
            // Confirmation before a new tournament replaces the saved one. Code 6 goes on to team
            // selection (sub-state 62); code 5, key 5 or code 7 goes back to the tournament menu.
            case 84:
                if (!screenDirty) {
                    clearBackBuffer();
                    fontRenderer.setFrame(1);
                    drawWrappedText(backGraphics, menuStrings[33], 0, 2, true);
                    fontRenderer.setFrame(0);
                    drawSoftkeys(4, 3);
                    screenDirty = true;
                }
                if ((keysPressed & (0x10000)) !=  0) {
                    setScreen(3);
                    setSubState(62);
                    menuReady = false;
                    screenDirty = false;
                    keysPressed = 0;
                    return;
                }
                if ((keysPressed & (0x28020)) !=  0) {
                    menuReady = false;
                    setScreen(1);
                    setSubState(40);
                    return;
                }
                break;
            // Tournament result, redrawn every frame. Code 6 ends the tournament (roundCursor -1),
            // saves, and goes through a freeing loader state to the main menu, or to the about
            // screen the first time.
            case 85: {
                String resultText;
                // A user's team not in finalSlots went out before the final (the slots are filled
                // once the semis are settled). finalSlots[0] wins only on strictly more points;
                // equal points go to finalSlots[1].
                if (finalSlots[0] == selectedPlayer || finalSlots[1] == selectedPlayer) {
                    int winner;
                    if (teamPoints[finalSlots[0]] > teamPoints[finalSlots[1]]) { winner = finalSlots[0]; }
                    else winner = finalSlots[1];

                    if (winner == selectedPlayer)
                        resultText = menuStrings[122];
                    else
                        resultText = menuStrings[123];

                } else
                    resultText = menuStrings[124];

                clearBackBuffer();
                fontRenderer.setFrame(1);
                drawWrappedText(backGraphics, resultText, 0, 2, true);
                fontRenderer.setFrame(0);
                drawSoftkeys(23, 22);

                if ((keysPressed & 0x10000) != 0) {
                    roundCursor = -1;
                    clearBackBuffer();
                    screenDirty = false;
                    menuReady = false;
                    // creditsShown is set here on the first finish, before saveGame stores it.
                    if (creditsShown) {
                        setScreen(0);
                        setSubState(10000);
                    } else {
                        menuReady = false;
                        drawWrappedText(backGraphics, "LOADING...", 0, 60, false);
                        setScreen(0);
                        setSubState(10001);
                        if (sceneActors != null) sceneActors[2].reset();
                        Collision.resetScene();
                        voicePlayed = false;
                        creditsShown = true;
                    }
                    saveGame();
                }
                screenDirty = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Plays the fixture at roundCursor. The user's fixture starts an interactive match through the
     * side menu (sub-state 37) and leaves the cursor for the result screen to advance. A -1 entry
     * means the next stage's teams are not known yet, so the finished stage is resolved and the
     * cursor placed. Any other fixture is simulated over ten frames, and its result is held on
     * screen for a second.
     */
    private void drawMatchOrAnimate(boolean nextMatchA, boolean nextMatchB, boolean autoSim) {

        if (resultPaused) {
            if (System.currentTimeMillis() - resultPauseStart > 1000L) {
                resultPaused = false;
            }
            return;
        }

        int fixtureIndex = getFixtureIndex();
        int team1Idx = fixtureTable[fixtureIndex];
        int team2Idx = fixtureTable[fixtureIndex + 1];

        // Points are recomputed for all sixteen teams on every call, so each stage reads current
        // values.
        for (int i = 0; i < 16; i++) {
            teamPoints[seedOrder[i]] = (teamWins[seedOrder[i]] * 4) + (teamTies[seedOrder[i]] * 2) + (teamLosses[seedOrder[i]] * 1);
        }
        if (team1Idx == selectedPlayer || selectedPlayer == team2Idx) {
            // the user's team plays this fixture
            isSecondInnings = false;
            inningsOver = false;
            matchInProgress = true;
            userTeamIndex = selectedPlayer;

            if (selectedPlayer == team1Idx) opponentIndex = team2Idx;
            else opponentIndex = team1Idx;

            // Fresh match set-up for the loader. roundCursor is not moved here; the result screen
            // (sub-state 66) adds 2 after the match.
            selectStage = 0;
            resetOverBalls();
            needsRedraw = true;
            screenDirty = false;
            loadStep = 0;
            isTournament = true;
            menuReady = false;

            setScreen(1);
            setSubState(37);

        } else {
            // Trace from the start: cursor 48 (round 13) finds a placeholder, so the groups are
            // resolved and the bracket rebuilt. Cursor 104 (round 27) resolves the semis, and 106
            // and 110, the empty halves of the semi rounds, are stepped over. Cursor 112 (round
            // 29) is still -1, so the last branch fills the final; after it is played, cursor 114
            // ends the tournament. Each branch returns, so the new fixture plays on a later frame.
            if (fixtureTable[fixtureIndex] == -1) {
                int roundNum = getCurrentRoundNumber();

                if (roundNum > 12 && roundNum < 27) {
                    resolveQuarterFinals();
                    buildQuarterFinalBracket();
                    roundCursor = 48;
                } else if (roundNum > 26 && roundNum < 29) {
                    if (roundCursor == 106 || roundCursor == 110) {
                        roundCursor += 2;
                        return;
                    }
                    resolveSemifinals();
                    fixtureTable[104] = semiSlots[0];
                    fixtureTable[105] = semiSlots[1];
                    fixtureTable[106] = -1;
                    fixtureTable[107] = -1;
                    fixtureTable[108] = semiSlots[2];
                    fixtureTable[109] = semiSlots[3];
                    fixtureTable[110] = -1;
                    fixtureTable[111] = -1;

                    System.out.println(teamShortNames[fixtureTable[104]] + " VS " + teamShortNames[fixtureTable[105]]);
                    System.out.println(teamShortNames[fixtureTable[108]] + " VS " + teamShortNames[fixtureTable[109]]);
                    roundCursor = 104;
                } else if (roundCursor == 114) {
                    System.out.println(". " + teamShortNames[finalSlots[0]] + " xxxxPoint: " + teamPoints[finalSlots[0]]);
                    System.out.println(". " + teamShortNames[finalSlots[1]] + " xxxxPoint: " + teamPoints[finalSlots[1]]);
                    forceAdvance();
                } else {
                    resolveFinal();
                    fixtureTable[112] = finalSlots[0];
                    fixtureTable[113] = finalSlots[1];
                    System.out.println(teamShortNames[fixtureTable[113]] + " VS " + teamShortNames[fixtureTable[112]]);
                }

                updateRoundPhase();
                return;
            }

            // Simulated fixture: the bar fills one tenth per frame. On the tenth frame the cursor
            // moves on, simulateFixture settles the result and the winner's name is shown. Team
            // ids index teamNames directly, which relies on all sixteen teams being loaded in id
            // order.
            drawImageBackground();
            fontRenderer.drawText(backGraphics, menuStrings[87], 10, 20);
            String fixtureText = teamShortNames[team1Idx] + "  VS  " + teamShortNames[team2Idx];

            fontRenderer.drawText(backGraphics, fixtureText, 10, 50);
            ballCounter++;
            drawBar(backGraphics, 40, 70, ballCounter);
            if (ballCounter >= 10) {
                ballCounter = 0; roundCursor += 2;
                int result = simulateFixture(team1Idx, team2Idx);
                if (result < 0) {
                    fontRenderer.drawText(backGraphics, "|" + teamNames[team2Idx] + " WIN", 10, 85);
                } else if (result > 0) {
                    fontRenderer.drawText(backGraphics, "|" + teamNames[team1Idx] + " WIN", 10, 85);
                } else {
                    fontRenderer.drawText(backGraphics, "|DRAW", 10, 85);
                }
                fontRenderer.setFrame(0);
                // Holds the result on screen: the next calls return early until a second has
                // passed.
                resultPauseStart = System.currentTimeMillis();
                resultPaused = true;
            }
        }
    }

    /**
     * Phase 0 is the group stage (cursor below 48), 1 the quarter stage, 2 the semis and 3 the
     * final. The phase picks which teams sub-state 79 lists, so a stage counts only once its slots
     * are filled; a cursor on a stage not yet drawn keeps the stage before.
     */
    private void updateRoundPhase() {
        if (roundCursor >= 48 && quarterSlots[0] != -1) phase = 1;
        if (roundCursor >= 104 && semiSlots[0] != -1) phase = 2;
        if (roundCursor >= 112 && finalSlots[0] != -1) phase = 3;
    }

    /**
     * Fixtures viewer. Left and right step through rounds 1..29, wrapping at both ends, and code 7
     * returns to the tournament menu. Undecided stages show question marks, rounds from 27 on show
     * one fixture, and the fixture holding the user's team is drawn in the highlight frame.
     */
    private void handleRoundMenu() {
        if (selectedRound == -1) {
            selectedRound = getCurrentRoundNumber();
        }

        if ((keysPressed & (0x1010)) != 0) {
            if (selectedRound <= 1) {selectedRound = 29;
            } else {selectedRound--;}

        } else if ((keysPressed & (0x2040)) != 0) {
            if (selectedRound >= 29) {
                selectedRound = 1;
            } else selectedRound++;

        } else if ((keysPressed & (0x8000)) !=  0) {
            menuReady = false;
            setScreen(1);
            setSubState(41);
            menuCursor = 2;
        }

        drawImageBackground();
        drawSoftkeys(21, 23);
        fontRenderer.setFrame(0);

        String phaseName = menuStrings[120];
        String roundText = menuStrings[116] + " " + selectedRound;
        String match1Team1 = ""; String match1Team2 = ""; String match2Team1 = ""; String match2Team2 = "";

        int idx1 = getRoundSlotBase(selectedRound);
        int idx2 = getRoundSlotOffset(selectedRound);

        // A placeholder base entry: second-stage rounds show both fixtures as "?", while semi and
        // final rounds show only the first.
        if (fixtureTable[idx1] == -1) {
            if (idx1 > 47 && idx1 < 103) {
                match1Team1 = "?"; match1Team2 = "?"; match2Team1 = "?"; match2Team2 = "?";
            } else if (idx1 == 104) {
                match1Team1 = "?"; match1Team2 = "?"; match2Team1 = ""; match2Team2 = "";
            } else if (idx1 == 108) {
                match1Team1 = "?"; match1Team2 = "?"; match2Team1 = ""; match2Team2 = "";
            } else if (idx1 == 112) {
                match1Team1 = "?"; match1Team2 = "?"; match2Team1 = ""; match2Team2 = "";
            }
        } else {
            System.out.println("_matches[index1+1] " + fixtureTable[idx1]);
            match1Team1 = teamShortNames[fixtureTable[idx1]].toUpperCase();
            match1Team2 = teamShortNames[fixtureTable[idx1+1]].toUpperCase();
            // Entries +2 of rounds 27..29 are the -1 gaps, so only rounds before entry 104 have a
            // second fixture.
            if (idx1 < 104) {
                match2Team1 = teamShortNames[fixtureTable[idx2]].toUpperCase();
                match2Team2 = teamShortNames[fixtureTable[idx2+1]].toUpperCase();
            }
        }

        fontRenderer.setFrame(1);

        // Centred: x = (128 - width) / 2.
        int phaseTextWidth = 128 - fontRenderer.measureWidth(phaseName);
        int phaseX = phaseTextWidth / 2;
        fontRenderer.drawText(backGraphics, phaseName, phaseX, 5);
        int roundTextWidth = 128 - fontRenderer.measureWidth(roundText);
        int roundX = roundTextWidth / 2;
        fontRenderer.drawText(backGraphics, roundText, roundX, 25);

        fontRenderer.drawSequenceAtAnchor(1, backGraphics, selectStage == 0 ?  28 : 32 , 28, true);
        fontRenderer.drawSequenceAtAnchor(0, backGraphics, selectStage == 0 ?  96 : 100 , 28, true);
        fontRenderer.drawText(backGraphics, "MATCH 1", 10, 40);
        if (idx1 < 104) fontRenderer.drawText(backGraphics, "MATCH 2", 10, 70);

        if (selectedPlayer != fixtureTable[idx1] && selectedPlayer != fixtureTable[idx1+1]) fontRenderer.setFrame(0);
        else fontRenderer.setFrame(1);

        fontRenderer.drawText(backGraphics, match1Team1 + " VS " + match1Team2, 10, 50);
        if (selectedPlayer != fixtureTable[idx2] && selectedPlayer != fixtureTable[idx2+1]) fontRenderer.setFrame(0);
        else fontRenderer.setFrame(1);
        if (match2Team1 != "") fontRenderer.drawText(backGraphics, match2Team1 + " VS " + match2Team2, 10, 80);
    }

    /**
     * Fixed display names by team id, used by the standings and independent of the info file.
     */
    public final String getTeamName(int teamIndex) {
        String teamNameText = "";
        switch (teamIndex) {
            case 15:
                teamNameText = "THE N.LANDS";
                break;

            case 14:
                teamNameText = "BERMUDA";
                break;

            case 13:
                teamNameText = "CANADA";
                break;

            case 12:
                teamNameText = "IRELAND";
                break;

            case 11:
                teamNameText = "SCOTLAND";
                break;

            case 10:
                teamNameText = "KENYA";
                break;

            case 9:
                teamNameText = "ZIMBABWE";
                break;

            case 8:
                teamNameText = "BANGLADESH";
                break;

            case 7:
                teamNameText = "ENGLAND";
                break;

            case 6:
                teamNameText = "W.INDIES";
                break;

            case 5:
                teamNameText = "S.LANKA";
                break;
            case 4:
                teamNameText = "INDIA";
                break;

            case 3:
                teamNameText = "PAKISTAN";
                break;
            case 2:
                teamNameText = "N.ZEALAND";
                break;
            case 1:
                teamNameText = "S.AFRICA";
                break;

            case 0:
                teamNameText = "AUSTRALIA";
                break;

        }
        return teamNameText;
    }

    /**
     * Standings rows for table[start..end). The panel is rows * 10 + 30 high and centred
     * vertically, so eight rows give height 110 at y 25, drawn 96 high. Points are recomputed for
     * each row before it is drawn, and the user's team uses the highlight frame.
     */
    private void drawTeamStatsTable(int[] table, int start, int end) {
        clearBackBuffer();
        int rowCount = end - start;
        int rowHeight = (rowCount * 10) + 30;
        int tableY = (160 - rowHeight) / 2;
        drawPanel(0, tableY, 128, rowHeight - 14);

        fontRenderer.setFrame(1);
        fontRenderer.measureWidth(menuStrings[109]);
        fontRenderer.setFrame(0);
        fontRenderer.drawText(backGraphics, menuStrings[114], 1, tableY + 5 - 1);
        fontRenderer.drawText(backGraphics, menuStrings[110], 67, tableY + 5 - 1);
        fontRenderer.drawText(backGraphics, menuStrings[111], 83, tableY + 5 - 1);
        fontRenderer.drawText(backGraphics, menuStrings[112], 99, tableY + 5 - 1);
        fontRenderer.drawText(backGraphics, menuStrings[113], 115, tableY + 5 - 1);

        for (int team = start; team < end; team++) {

            teamPoints[table[team]] = (teamWins[table[team]] * 4) + (teamTies[table[team]] * 2) + (teamLosses[table[team]] * 1);

            if (selectedPlayer == table[team]) fontRenderer.setFrame(1);
            else fontRenderer.setFrame(0);

            // Rows are 10 pixels apart below the header, the first at tableY + 15.
            int rowY = tableY + 7 + 10 + (10 * (team - start)) - 2;
            fontRenderer.drawText(backGraphics, getTeamName(table[team]), 1, rowY);
            fontRenderer.drawText(backGraphics, "" + teamWins[table[team]], 67, rowY);
            fontRenderer.drawText(backGraphics, "" + teamLosses[table[team]], 83, rowY);
            fontRenderer.drawText(backGraphics, "" + teamTies[table[team]], 99, rowY);
            fontRenderer.drawText(backGraphics, "" + teamPoints[table[team]], 115, rowY);
        }
    }

    /**
     * Brown panel with a light header band at y+2..y+10, bounded by lines at y+1 and y+11, and a
     * double line along the bottom.
     */
    private void drawPanel(int x, int y, int width, int height) {
        backGraphics.setColor(102, 34, 0);
        backGraphics.fillRect(x, y, width, height);
        backGraphics.setColor(203, 56, 0);
        backGraphics.fillRect(x, y + 1, width, 1);
        backGraphics.fillRect(x, y + 1 + 1 + 9, width, 1);
        backGraphics.fillRect(x, y + height - 1, width, 1);
        backGraphics.setColor(255, 175, 15);
        backGraphics.fillRect(x, y + 1 + 1, width, 9);
        backGraphics.fillRect(x, y + height - 2, width, 1);
    }

    /**
     * Drops the match sprites and actors, asks for garbage collection, then reloads all sixteen
     * teams so that the slot equals the team id again for the menus and tournament screens.
     */
    private void freeLoadedData() {
        batterSprite = null; bowlerSprite = null; hudSprite = null;
        try {  sceneActors[0] = null; sceneActors[2] = null; sceneActors[1] = null; } catch (Exception ex) {}
        batterAnimSprite = null; sceneActors = null; ballSprite = null;
        System.gc();
        int teamIndices[] = new int[teamLimit];
        for (int i = 0; i < teamLimit; i++) teamIndices[i] = i;
        loadTeamData(teamIndices, "/info");
    }

    /**
     * Draws the score box at the top right: short name with runs/wickets, then the overs line.
     * oversFaced counts balls, so 23 gives overs 3 and balls 5, shown as 3.5. Clears fieldRedraw.
     */
    private static void drawHeader() {
        fontRenderer.setFrame(0);
        infoBoxWidth = 49;
        infoBoxX = 128 - infoBoxWidth - 1;
        infoLineY = 2;
        detailBoxX = 128 - infoBoxWidth - 1;
        detailLineY = infoLineY + 9;
        teamInfoLine = "||" + teamShortNames[battingSide];
        if (teamInfoLine.length() == 2) teamInfoLine += "  |" + teamRuns[battingSide] + "/" + wicketsLost[battingSide];
        else
            teamInfoLine += " |" + teamRuns[battingSide] + "/" + wicketsLost[battingSide];

        int overs = oversFaced[battingSide] / 6;
        int balls = oversFaced[battingSide] % 6;
        teamInfoDetail = "||" + menuStrings[90] + " |" + overs + "." + balls;
        fontRenderer.drawText(backGraphics, teamInfoLine, infoBoxX + 1, infoLineY);
        fontRenderer.drawText(backGraphics, teamInfoDetail, detailBoxX + 1, detailLineY);

        fieldRedraw = false;
    }

    /**
     * Records a dismissal once per delivery, guarded by recordBusy. The outcome is stored for the
     * batter; if Collision.isGameOver is set, nothing else is counted. Otherwise the next batter
     * is one past the higher slot in use and replaces whichever slot is out: with batters 0 and 1,
     * slot 1 out makes lastBatterSlot 2, and slot 0 out makes currentBatterSlot 2. The wicket and
     * a ball for the bowler are then counted.
     */
    public static final void recordBattingOutcome(int outcome, int batterSlot) {
        if (recordBusy) return;
        recordBusy = true;
        batterOutcomes[battingSide][batterSlot] = (byte) outcome;
        if (Collision.isGameOver) return;
        Collision.resetScene();
        redrawRequired = true;
        int nextBatter = Math.max(currentBatterSlot, lastBatterSlot) + 1;
        if (lastBatterSlot == batterSlot) {
            lastBatterSlot = (byte) nextBatter;
        } else {
            currentBatterSlot = (byte) nextBatter;
        }
        wicketsLost[battingSide]++;
        ballsBowled[bowlingSide][Collision.bowlerIndex]++;
        recordBusy = true;
    }

    /**
     * Bowler-side tally for the current bowler: type 0 adds a wicket event and type 1 a boundary
     * event. The runs go to the bowler's conceded runs, the batting team's total and the bowling
     * side's inningsRuns. The overpowered delivery in fielding sub-state 49 calls it with one run
     * and type 1.
     */
    public static final void recordBowlingOutcome(int runs, int typeIndex) {
        switch (typeIndex) {
            case 0: wicketEvents[bowlingSide][Collision.bowlerIndex]++; break;
            case 1: boundaryEvents[bowlingSide][Collision.bowlerIndex]++; break;
        }
        runsConceded[bowlingSide][Collision.bowlerIndex] += runs;
        teamRuns[battingSide] += runs;
        inningsRuns[bowlingSide] += runs;
    }

    /**
     * Batter-side tally: type 1 counts a four and type 2 a six for currentBatterSlot. The runs go
     * to that batter, the team total and the bowler's conceded runs.
     */
    public static final void recordFieldingOutcome(int runs, int typeIndex) {
        switch (typeIndex) {
            case 1: fourCounts[battingSide][currentBatterSlot]++; break;
            case 2: sixCounts[battingSide][currentBatterSlot]++; break;
        }
        runsByBall[battingSide][currentBatterSlot] += runs;
        teamRuns[battingSide] += runs;
        runsConceded[bowlingSide][Collision.bowlerIndex] += runs;
    }

    /**
     * Counts a legal ball for the batter, the bowler and the side, but only while
     * currentBatterSlot is inside the 14-slot arrays. Setting Collision.ballCounted lets the
     * end-of-delivery paths skip counting the same ball again.
     */
    public static final void advanceBall() {
        if (currentBatterSlot < ballsFaced[battingSide].length) {
            ballsFaced[battingSide][currentBatterSlot]++;
            ballsBowled[bowlingSide][Collision.bowlerIndex]++;
            oversFaced[battingSide]++;
            Collision.ballCounted = true;
        }
    }

    /**
     * Overs are counted in balls, so 36 balls is 6 overs. The first innings ends at 10 wickets or
     * 6 overs and resets the batter slots to 0 and 1 for the other side. In the second innings,
     * level scores after 6 overs end the match as a draw, checked before anything else. Then
     * passing the first-innings total wins the chase, even on the last ball; otherwise 10 wickets
     * or 6 overs end it.
     */
    private void checkInningsEnd() {
        if (isSecondInnings) {
            if (oversFaced[battingSide] / 6 >= 6 && teamRuns[battingSide] == teamRuns[bowlingSide]) {
                matchDrawn = true;
                inningsOver = true;
                return;
            }
            matchDrawn = false;
            if (teamRuns[battingSide] > teamRuns[bowlingSide]) {
                inningsOver = true;
                if (Collision.getUserRole() == firstSide) bowlingSideWon = true;
                else bowlingSideWon = false;
                return;
            }
            if (wicketsLost[battingSide] >= 10) {
                inningsOver = true;
                if (Collision.getUserRole() == firstSide) bowlingSideWon = false;
                else bowlingSideWon = true;
                return;
            }
            if (oversFaced[battingSide] / 6 >= 6) {
                inningsOver = true;
                if (Collision.getUserRole() == firstSide) bowlingSideWon = false;
                else bowlingSideWon = true;
                return;
            }
        } else if (wicketsLost[battingSide] >= 10 || (oversFaced[battingSide] / 6) >= 6) {
            inningsOver = true;
            currentBatterSlot = 0;
            lastBatterSlot = 1;
        }
    }

    /**
     * overBalls holds the over's six markers, with -1 meaning empty. This variant marks the next
     * free one 0 without counting a ball, so an extra never ends the over (with all six markers
     * taken it is not shown). countLegalBall counts the ball through advanceBall and marks
     * it 1; the sixth ball of the over clears the markers and shows prompt 6.
     */
    private void markExtraBall() {
        if (Collision.isGameOver) return;
        for (int i = 0; i < overBalls.length; i++) {
            if (overBalls[i] <= -1) {
                overBalls[i] = 0;
                break;
            }
        }
        trailHidden = true;
    }

    private void countLegalBall() {
        if (Collision.isGameOver) return;
        advanceBall();
        // oversFaced already includes this ball, so balls 6, 12, 18 and so on close an over.
        // resetOverBalls also sets overNeedsReset, which sends the fielding loop to bowler
        // selection.
        if (oversFaced[battingSide] % 6 == 0) {
            resetOverBalls();
            setPrompt(6);
            return;
        }
        for (int i = 0; i < overBalls.length; i++) {
            if (overBalls[i] <= -1) {
                overBalls[i] = 1;
                break;
            }
        }
        trailHidden = true;
    }

    private void resetOverBalls() {
        overBalls = new int[]{ -1, -1, -1, -1, -1, -1 };
        overNeedsReset = true;
    }

    /**
     * Prepares a new match. It zeroes the current batting side's totals while the arrays exist,
     * then restores side 0 batting, the first-innings flags and batter slots 0 and 1. Finally it
     * resets the camera, the fielders and the over markers; errors from those resets are
     * swallowed.
     */
    private void resetMatchState() {
        if (teamRuns != null) {
            teamRuns[battingSide] = 0;
            wicketsLost[battingSide] = 0;
            oversFaced[battingSide] = 0;
        }
        inningsOver = false;
        gameLoaded = false;
        currentBatterSlot = 0;
        lastBatterSlot = 1;
        isSecondInnings = false;
        battingSide = 0;
        bowlingSide = 1;
        bowlingSideWon = false;
        batterSubState = 52;
        try {
            resetCamera();
            resetBatters();
            resetOverBalls();
        } catch (Exception ex) {}
    }

    /**
     * Settles a fixture without the user's team in one roll. threshold is team1's share of
     * combined strength. Rolls below it are team1 wins, rolls above it team2 wins, and a roll of
     * exactly threshold is a tie. Strengths 9 and 3 give 75, so team1 wins three times in four.
     * Returns 1, -1 or 0.
     */
    public final int simulateFixture(int team1, int team2) {
        int outcome = 0;
        resetMatchState();
        int roll = Collision.randomBelow(100);
        int threshold = teamStrengths[team1] * 100 / (teamStrengths[team1] + teamStrengths[team2]);
        if (roll < threshold) {
            teamWins[team1]++; teamLosses[team2]++; outcome = 1;
        } else if (roll > threshold) {
            teamLosses[team1]++; teamWins[team2]++; outcome = -1;
        } else {
            teamTies[team1]++; teamTies[team2]++;
        }
        return outcome;
    }

    /**
     * When the camera is following a fielder and the active fielder changes, switches to the ball
     * and keeps it at its current screen offset, so the view does not jump. The fielder index is
     * recorded on every call.
     */
    public static final void updateCameraTarget() {
        if (cameraState == 1 &&
                lastPlayerIndex != Collision.activeFielder) {
            int dx = sceneActors[0].posX - cameraX;
            int dy = sceneActors[0].getBallY() - cameraY;
            targetCameraX = dx;
            targetCameraY = dy;
            lastPlayerIndex = Collision.activeFielder;
            cameraTarget = sceneActors[0];
            cameraState = 0;
        }
        lastPlayerIndex = Collision.activeFielder;
    }

    /**
     * Places the camera and records the world size that bounds it.
     */
    private static void setCameraBounds(int x, int y, int w, int h) {
        cameraX = x;
        cameraY = y;
        worldWidth = w;
        worldHeight = h;
    }

    /**
     * Steps the focus offset toward the screen centre (64, 80) by at most 5 per axis per call: an
     * offset of 74 moves to 69 and then 64, while 67 moves straight to 64. When both steps are
     * zero, or either would take the view out of the world, the camera goes back to following the
     * ball at the centre.
     */
    public static final void moveCamera() {
        int deltaX;
        int deltaY;

        if ((64 - targetCameraX) / 5 == 0) deltaX = 64 - targetCameraX;
        else if (64 - targetCameraX < 0) deltaX = -5;
        else deltaX = 5;

        if ((80 - targetCameraY) / 5 == 0) deltaY = 80 - targetCameraY;
        else if (80 - targetCameraY < 0) deltaY = -5;
        else deltaY = 5;

        boolean moved = true;
        if (deltaX == 0 && deltaY == 0)
            moved = false;
        else {
            if (cameraX + deltaX > 0 && cameraX + deltaX + 128 < worldWidth)
                targetCameraX += deltaX;
            else  moved = false;
            if (cameraY + deltaY > 0 && cameraY + deltaY + 160 < worldHeight)
                targetCameraY += deltaY;
            else   moved = false;
        }

        if (!moved) {
            cameraMode = 0;
            cameraState = 0;
            setCameraTarget(sceneActors[0], false, true);
            cameraChanged = true;
        }
    }

    /**
     * While the camera follows something other than the ball and no running or catch is on,
     * watches the ball's screen position. Once the ball has been inside the box x 32..96, y
     * 40..120, the first frame it is outside snaps the camera back to the ball.
     */
    private static void returnCameraToBall() {

        if (cameraTarget == sceneActors[0] || cameraState == 0
                || Collision.batsmenRunning || Collision.isCatch) return;

        int ax = sceneActors[0].posX - cameraX;
        int ay = sceneActors[0].getBallY() - cameraY;
        boolean unlocked = false;

        if (isInRect(ax, ay, 32, 40, 64, 80))
            cameraLocked = true;
        else if (cameraLocked)
            unlocked = true;

        if (unlocked) snapCameraToBall();
    }

    /**
     * Points the camera at actor. forceFront centres it at (64, 80). Otherwise cameraState 1
     * offsets the view by the active fielder's sprite frame: (frame + 4) % 9, with 0 raised to 1,
     * picks one of eight offsets built from x 42, 64, 84 and y 53, 80, 106, so frame 3 gives mode
     * 7 and offset (64, 53). States 0 and 2 centre the point. cameraMode ends up holding the mode.
     */
    public static final void setCameraTarget(Collision actor, boolean snap, boolean forceFront) {
        cameraActive = true;
        cameraTarget = actor;
        Collision.useCamera = true;

        if (forceFront) {
            cameraMode = 0;
            targetCameraX = 64;
            targetCameraY = 80;
            return;
        }

        int mode = 0;
        switch (cameraState) {
            case 0:
                mode = -1;
                break;
            case 1:
                mode = (sceneActors[Collision.activeFielder].spriteFrame + 4) % 9;
                break;
            case 2:
                mode = -1;
                break;
        }

        if (mode == 0) mode++;
        switch (mode) {
            case 1:
                targetCameraX = 84; targetCameraY = 80;
                break;
            case 2:
                targetCameraX = 84; targetCameraY = 106;
                break;
            case 3:
                targetCameraX = 64; targetCameraY = 106;
                break;
            case 4:
                targetCameraX = 42; targetCameraY = 106;
                break;
            case 5:
                targetCameraX = 42; targetCameraY = 80;
                break;
            case 6:
                targetCameraX = 42; targetCameraY = 53;
                break;
            case 7:
                targetCameraX = 64; targetCameraY = 53;
                break;
            case 8:
                targetCameraX = 84; targetCameraY = 53;
                break;
            default:
                cameraMode = 0;
                targetCameraX = 64; targetCameraY = 80;
                break;

        }
        cameraMode = mode;
    }

    /**
     * After a shot in the fielding loop, decides whether the camera follows the ball or the
     * fielder. A shot with power over 40 counts as lofted, and positions are tested against radius
     * 187 around (402, 402), the centre of the 804-unit world. The ball's time is its frames over
     * stepCount; the fielder's is half its frames plus 5. For a lofted ball with both landing
     * point and fielder outside the circle, a faster fielder is followed and sent to the catch
     * point. With a slower fielder the target stays null, so updateCamera follows the landing
     * point until sub-state 58 turns state 2 into following the ball.
     */
    private static void chooseCameraTargetBall() {
        if (currentScreen != 7) {
            return;
        }

        boolean lofted = false;
        Collision target = null;

        if (Collision.getBallPower() > 40) {
            lofted = true;
        }

        boolean landingInside = Collision.isWithinRadius(Collision.targetCenterX, Collision.targetCenterY, 402, 402, 187);
        boolean fielderInside = Collision.isWithinRadius(sceneActors[Collision.activeFielder].posX, sceneActors[Collision.activeFielder].posY, 402, 402, 187);
        int ballTime = Integer.MAX_VALUE;

        if (Collision.stepCount > 0) {
            ballTime = sceneActors[0].totalFrames / Collision.stepCount;
        }

        int fielderTime = sceneActors[Collision.activeFielder].totalFrames >> 1;
        fielderTime = fielderTime + 5;

        if (lofted && !landingInside && !fielderInside) {
            if (fielderTime < ballTime) {
                cameraState = 1;
                target = sceneActors[Collision.activeFielder];
                Collision.isTargetLocked = true;

                // The catch point lies 15 units back from the landing point along the shot
                // direction (angle + 180). If it is out of range, the camera stays on the ball.
                if (Collision.isInRange(Collision.targetCenterX, Collision.targetCenterY)) {
                    Collision.targetLockX = Collision.targetCenterX + Collision.cosScaled(Collision.shotAngle + 180, 15);
                    Collision.targetLockY = Collision.targetCenterY + Collision.sinScaled(Collision.shotAngle + 180, 15);
                    sceneActors[Collision.activeFielder].setRunTarget(Collision.targetLockX, Collision.targetLockY);
                    Collision.isInteractive = true;
                } else {
                    cameraState = 0;
                    target = sceneActors[0];
                }
            } else {
                cameraState = 2;
            }
        } else {
            // For other shots a faster fielder still runs to the catch point, but the camera
            // follows the ball.
            if (fielderTime < ballTime
                    && Collision.isInRange(Collision.targetCenterX, Collision.targetCenterY)) {
                Collision.targetLockX = Collision.targetCenterX + Collision.cosScaled(Collision.shotAngle + 180, 15);
                Collision.targetLockY = Collision.targetCenterY + Collision.sinScaled(Collision.shotAngle + 180, 15);
                sceneActors[Collision.activeFielder].setRunTarget(Collision.targetLockX, Collision.targetLockY);
                Collision.isInteractive = true;
                Collision.isTargetLocked = true;
            }
            cameraState = 0;
            target = sceneActors[0];
        }

        boolean snapToBatter = true;
        int landingDist = Collision.sqDist(Collision.targetCenterX, Collision.targetCenterY);
        int fielderDist = Collision.sqDist(sceneActors[Collision.activeFielder].posX, sceneActors[Collision.activeFielder].posY);
        if (landingDist > fielderDist) {
            snapToBatter = false;
        }
        setCameraTarget(target, snapToBatter, false);
    }

    /**
     * Stops following and clears the lock. In the top view the camera returns to (338, 322), which
     * centres the 128x160 view on the world centre (402, 402).
     */
    private void resetCamera() {
        cameraActive = false;
        cameraLocked = false;
        lastPlayerIndex = -1;
        cameraTarget = null;
        cameraState = 0;
        if (sceneActors != null) {
            Collision.resetScene();
        }
        if (viewMode == 1) {
            cameraX = getPitchX();
            cameraY = getPitchY();
        }
    }

    /**
     * Follows the ball from its current screen position, so the view does not jump.
     */
    public static final void snapCameraToBall() {
        targetCameraX = sceneActors[0].posX - cameraX;
        targetCameraY = sceneActors[0].getBallY() - cameraY;
        cameraTarget = sceneActors[0];
        cameraState = 0;
    }

    /**
     * Moves the view so the followed point sits at the target offset, then draws the field view.
     * The point is the predicted landing point when there is no target, the actor's ball position
     * while its state is 0, and otherwise the actor's position. Each axis moves only while the
     * 128x160 view stays strictly inside the world: focus x 402 with offset 64 gives cameraX 338.
     */
    public final void updateCamera() {
        if (!cameraActive) return;
        int focusX;
        int focusY;
        if (cameraTarget == null) { focusX = Collision.targetCenterX; focusY = Collision.targetCenterY;
        } else if (cameraTarget.state == 0) { focusX = cameraTarget.getBallX(); focusY = cameraTarget.getBallY();
        } else { focusX = cameraTarget.posX; focusY = cameraTarget.posY; }
        int cx = focusX - targetCameraX;
        int cy = focusY - targetCameraY;
        if (cx > 0 && cx + 128 < worldWidth) cameraX = cx;
        if (cy > 0 && cy + 160 < worldHeight) cameraY = cy;
        drawCameraView();
    }

    /**
     * While the ball has bounced fewer than five times and no bowling set-up, running or catch is
     * on, switches to following the active fielder as soon as the fielder is off screen.
     */
    private static void followFielderOutOfView() {
        if (Collision.ballBounces < 5 && !Collision.isBowlingSetup && !Collision.batsmenRunning
                && !Collision.isCatch) {
            if (!isInRect(sceneActors[Collision.activeFielder].posX - cameraX,
                    sceneActors[Collision.activeFielder].posY - cameraY, 0, 0, 128, 160)) {
                cameraState = 1;
                setCameraTarget(sceneActors[Collision.activeFielder], false, false);
            }
        }
    }

    /**
     * Writes the whole tournament as one fixed-layout record: 8-byte start time, user team, 116
     * fixture entries, cursor, then wins, losses, ties and run totals (two bytes each, low byte
     * first) for 16 teams, 16 seeds, 8+4+2 knockout slots and the credits flag. That totals 237
     * bytes, so the last byte of the 238-byte buffer stays zero. loadGame reads the same fields in
     * the same order, so change both together.
     */
    public static final void saveGame() {
        byte[] record = new byte[238];
        recordOffset = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("GLoftCrick", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            System.arraycopy(longToBytes(matchStartTime), 0, record, recordOffset, 8);
            recordOffset += 8;
            record[recordOffset++] = encodeByte(selectedPlayer);
            for (int i = 0; i < fixtureTable.length; i++) {
                record[recordOffset++] = encodeByte(fixtureTable[i]);
            }
            record[recordOffset++] = encodeByte(roundCursor);
            for (int i = 0; i < teamWins.length; i++) {
                record[recordOffset++] = encodeByte(teamWins[i]);
            }
            for (int i = 0; i < teamLosses.length; i++) {
                record[recordOffset++] = encodeByte(teamLosses[i]);
            }
            for (int i = 0; i < teamTies.length; i++) {
                record[recordOffset++] = encodeByte(teamTies[i]);
            }
            for (int i = 0; i < teamRunTotals.length; i++) {
                record[recordOffset++] = (byte) teamRunTotals[i];
                record[recordOffset++] = (byte) (teamRunTotals[i] >> 8);
            }
            for (int i = 0; i < seedOrder.length; i++) {
                record[recordOffset++] = encodeByte(seedOrder[i]);
            }
            for (int i = 0; i < quarterSlots.length; i++) {
                record[recordOffset++] = encodeByte(quarterSlots[i]);
            }
            for (int i = 0; i < semiSlots.length; i++) {
                record[recordOffset++] = encodeByte(semiSlots[i]);
            }
            for (int i = 0; i < finalSlots.length; i++) {
                record[recordOffset++] = encodeByte(finalSlots[i]);
            }
            record[recordOffset++] = (byte) (creditsShown ? 1 : 0);
            // Only the first record is ever written or read, so the store holds one save, and
            // setRecord replaces it once it exists. Errors are swallowed, and a failure before
            // this point leaves the previous save as it was.
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the single save back into the existing arrays, in the order saveGame wrote it. With no
     * record every field keeps its value. Errors are swallowed, which can leave the fields partly
     * loaded.
     */
    public static final void loadGame() {
        recordOffset = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("GLoftCrick", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                byte[] timeBytes = new byte[8];
                System.arraycopy(record, 0, timeBytes, recordOffset, 8);
                matchStartTime = bytesToLong(timeBytes);
                recordOffset += 8;
                selectedPlayer = decodeByte(record[recordOffset++]);
                for (int i = 0; i < fixtureTable.length; i++) {
                    fixtureTable[i] = decodeByte(record[recordOffset++]);
                }
                roundCursor = decodeByte(record[recordOffset++]);
                for (int i = 0; i < teamWins.length; i++) {
                    teamWins[i] = decodeByte(record[recordOffset++]);
                }
                for (int i = 0; i < teamLosses.length; i++) {
                    teamLosses[i] = decodeByte(record[recordOffset++]);
                }
                for (int i = 0; i < teamTies.length; i++) {
                    teamTies[i] = decodeByte(record[recordOffset++]);
                }
                for (int i = 0; i < teamRunTotals.length; i++) {
                    teamRunTotals[i] = record[recordOffset++] & 0xff | (record[recordOffset++] & 0xff) << 8;
                }
                for (int i = 0; i < seedOrder.length; i++) {
                    seedOrder[i] = decodeByte(record[recordOffset++]);
                }
                for (int i = 0; i < quarterSlots.length; i++) {
                    quarterSlots[i] = decodeByte(record[recordOffset++]);
                }
                for (int i = 0; i < semiSlots.length; i++) {
                    semiSlots[i] = decodeByte(record[recordOffset++]);
                }
                for (int i = 0; i < finalSlots.length; i++) {
                    finalSlots[i] = decodeByte(record[recordOffset++]);
                }
                creditsShown = record[recordOffset++] != 0;
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // stores negative values as magnitude with the top bit set
    public static final byte encodeByte(int value) {
        // Round-trips values from -127 to 127: -1 becomes 0x81 and decodes back to -1. A value of
        // 128 or more sets the top bit and reads back negative.
        byte encoded;
        if (value < 0) {
            encoded = (byte) (-value & 0xff | 0x80);
        } else {
            encoded = (byte) value;
        }
        return encoded;
    }

    public static final int decodeByte(byte encoded) {
        int sign = (encoded & 0x80) >> 7;
        byte magnitude = (byte) (encoded & 0x7f);
        int value;
        if (sign == 1) {
            value = magnitude * -1;
        } else {
            value = magnitude;
        }
        return value;
    }

    /**
     * Little-endian: data[0] holds the low byte.
     */
    public static final byte[] longToBytes(long value) {
        byte[] data = new byte[8];
        data[0] = (byte) (value & 0xffL);
        data[1] = (byte) (value >> 8 & 0xffL);
        data[2] = (byte) (value >> 16 & 0xffL);
        data[3] = (byte) (value >> 24 & 0xffL);
        data[4] = (byte) (value >> 32 & 0xffL);
        data[5] = (byte) (value >> 40 & 0xffL);
        data[6] = (byte) (value >> 48 & 0xffL);
        data[7] = (byte) (value >> 56 & 0xffL);
        return data;
    }

    /**
     * Inverse of longToBytes. Each byte is masked to 0..255 before shifting, so sign bits do not
     * spread.
     */
    public static final long bytesToLong(byte[] data) {
        return (long) (data[0] & 0xff)
                + ((long) (data[1] & 0xff) << 8)
                + ((long) (data[2] & 0xff) << 16)
                + ((long) (data[3] & 0xff) << 24)
                + ((long) (data[4] & 0xff) << 32)
                + ((long) (data[5] & 0xff) << 40)
                + ((long) (data[6] & 0xff) << 48)
                + ((long) (data[7] & 0xff) << 56);
    }

    /**
     * One step per redraw while bouncing: the offset goes -2, 2, -2, then 0, and the bounce ends.
     */
    private void updateBounce() {
        if (bouncing) {
            bounceStep++;
            switch (bounceStep) {
                case 1:
                    bounceOffset -= 2;
                    return;
                case 2:
                    bounceOffset += 4;
                    return;
                case 3:
                    bounceOffset -= 4;
                    return;
                case 4:
                    bounceOffset = 0;
                    bouncing = false;
                    bounceStep = 0;
                    break;
            }
        }
    }

    /**
     * Puts the eleven fielders (actors 5..15) back in place and forces a full radar recompute and
     * a camera refresh.
     */
    private void resetBatters() {
        for (int i = 5; i < 16; i++) {
            sceneActors[i].resetFielder();
        }
        redrawTrail = true;
        altMenu = false;
        cameraChanged = true;
    }

    /**
     * Camera origin that centres the view on (402, 402): 402 - 64 = 338 here, and 402 - 80 = 322
     * in getPitchY.
     */
    private static int getPitchX() {
        return 338;
    }

    private static int getPitchY() {
        return 322;
    }

    /**
     * Radar: a 30-pixel disc at (centerX, centerY). World positions are scaled by (30 << 10) / 804
     * = 38 and shifted right by 10, so world 402 maps to 14 pixels from the disc's corner.
     * Fielders are single pixels; in the top view the ball is also drawn and the active fielder
     * blinks as a 3-pixel dot.
     */
    private void drawRadar(boolean flag) {
        if (!flag)
            return;

        ballWidth = 30;
        ballHeight = 30;

        backGraphics.setColor(95, 121, 70);
        backGraphics.fillArc(centerX - 15, centerY - 15, 30, 30, 0, 360);
        backGraphics.setColor(255, 211, 15);
        backGraphics.drawArc(centerX - 15, centerY - 15, 30, 30, 0, 360);
        backGraphics.setColor(0);
        backGraphics.drawArc(centerX - 15 + 1, centerY - 15 + 1, 28, 28, 0, 360);
        backGraphics.setColor(255, 211, 15);
        backGraphics.fillRect(centerX - 1, centerY - 4, 3, 9);
        backGraphics.setColor(0);
        backGraphics.fillRect(centerX - 1, centerY - 4 + 1, 1, 1);
        backGraphics.fillRect(centerX + 1, centerY - 4 + 1, 1, 1);
        backGraphics.fillRect(centerX - 1, centerY + 4 - 1, 1, 1);
        backGraphics.fillRect(centerX + 1, centerY + 4 - 1, 1, 1);

        int cx = centerX - (ballWidth >> 1);
        int cy = centerY - (ballHeight >> 1);

        // minimap: scale the 804-unit field down to the radar size
        if (redrawTrail) {
            trailPoints = new int[12][2];
            int scale = (ballWidth << 10) / 804;
            for (int i = 5; i < sceneActors.length; i++) {
                trailPoints[i - 5][0] = cx +
                        ((sceneActors[i].posX * scale) >> 10);
                trailPoints[i - 5][1] = cy +
                        ((sceneActors[i].posY * scale) >> 10);
            }
            trailPoints[11][0] = cx + ((sceneActors[0].getBallX() * scale) >> 10);
            trailPoints[11][1] = cy + ((sceneActors[0].getBallY() * scale) >> 10);

            redrawTrail = false;
            trailBlink = true;
        }
        // Between full recomputes, only the active fielder and the ball move, and only when
        // following a player or in the top view.
        if (followPlayer || viewMode == 1) {
            int scale = ((ballWidth << 10) / 804);
            if (Collision.activeFielder >= 5) {
                trailPoints[Collision.activeFielder - 5][0] =
                        cx + ((sceneActors[Collision.activeFielder].posX * scale) >> 10);
                trailPoints[Collision.activeFielder - 5][1] =
                        cy + ((sceneActors[Collision.activeFielder].posY * scale) >> 10);
            }
            trailPoints[11][0] =
                    cx + ((sceneActors[0].getBallX() * scale) >> 10);
            trailPoints[11][1] =
                    cy + ((sceneActors[0].getBallY() * scale) >> 10);
        }
        backGraphics.setColor(0, 0, 255);
        for (int i = 0; i < (trailPoints.length - 1); i++)
            backGraphics.drawLine(trailPoints[i][0], trailPoints[i][1], trailPoints[i][0], trailPoints[i][1]);

        if (viewMode == 0) return;

        backGraphics.setColor(-65536);
        backGraphics.fillArc(trailPoints[11][0], trailPoints[11][1], 1, 1, 0, 360);

        if (Collision.activeFielder >= 5) {
            if (trailBlink) backGraphics.setColor(0, 0, 255);
            else backGraphics.setColor(-10333311);
            trailBlink = !trailBlink;
            backGraphics.fillArc(trailPoints[Collision.activeFielder - 5][0], trailPoints[Collision.activeFielder - 5][1], 3, 3, 0, 360);
        }
    }

    /**
     * Draws the top-down field at the camera: the grass backdrop, the boundary circle of diameter
     * 750 centred on (402, 402), the boundary dots, two stadium pieces and the hud sequence at
     * fixed world points, then the radar, score box and prompt.
     */
    private void drawCameraView() {
        if (currentSubState < 17 || currentSubState >= 20)
            fieldRedraw = true;

        backGraphics.setClip(0, 0, 128, 160);
        drawCenteredBox(backGraphics, 128, 160, false);
        backGraphics.setColor(16777215);

        backGraphics.drawArc(27 - cameraX, 27 - cameraY, 750, 750, 0, 360);

        Collision.drawBoundaryDots();

        stadiumSprite.drawSequence(backGraphics, 0, 0, 399 - cameraX, 449 - cameraY, 0, 0, 0);
        stadiumSprite.drawSequence(backGraphics, 0, 1, 585 - cameraX, 390 - cameraY, 0, 0, 0);

        if (altMenu) {
            hudSprite.drawSequenceAtAnchor(0, backGraphics, 402 - cameraX, 353 - cameraY, false);
            if (hudSprite.isFinished(0)) {
                Collision.isLanded = true;
            }
        } else hudSprite.updateAnimation(1, backGraphics, 402 - cameraX, 353 - cameraY);

        if (!promptShown) drawRadar(true);
        drawHeader();

        // Negative offsets are replaced by the centre (64, 80).
        if (targetCameraX < 0 || targetCameraY < 0) {
            targetCameraX = 64;
            targetCameraY = 80;
        }
        drawPrompt();
    }

    /**
     * Close view only. When needsRedraw is set it redraws the pitch, overlays, radar and score
     * box, then clears the flag; each redraw also advances the bounce.
     */
    private void drawFrame() {
        if (viewMode != 0) {
            return;
        }

        if (needsRedraw) {
            updateBounce();
            if (flashPending && !flashDone) {
                backGraphics.setColor(16777215);
                backGraphics.fillRect(0, 0, 128, 160);
                flashPending = false;
                flashDone = true;
            } else {
                drawPitchBackdrop(backGraphics, 0, -2 + bounceOffset);
            }
            hudSprite.drawSequenceAtAnchor(1, backGraphics, 64, 92 + bounceOffset, true);

            backGraphics.setClip(0, 0, 128, 160);
            drawOverlays(true, true);
            if (!promptShown) drawRadar(true);
            if (fieldRedraw) drawHeader();
            needsRedraw = false;
        }

        backGraphics.setClip(0, 0, 128, 160);
    }

    /**
     * Starting a prompt that is already showing does not restart its 30-frame timer.
     */
    public static final void setPrompt(int promptType) {
        if (promptId == promptType && promptActive) {
            return;
        }
        promptActive = true;
        promptId = promptType;
        promptTimer = 0;
        System.out.println("Set new mess");
    }

    /**
     * Shows the active prompt for 30 frames, centred on a black strip at y 138..149. Prompts 0, 1,
     * 2 and 5 also play a voice once while voicePlayed is clear. After 30 frames, or with no
     * prompt, every prompt field is reset.
     */
    public static final void drawPrompt() {
        if (promptTimer >= 30 || !promptActive || promptId == -1) {
            promptShown = false;
            promptId = -1;
            promptTimer = 0;
            promptActive = false;
            return;
        }

        promptTimer++;
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 138, 128, 12);

        switch (promptId) {
            case 0:
                if (!voicePlayed) {
                    playSound(9);
                    voicePlayed = true;
                }
                promptText = menuStrings[51];
                break;

            case 1:
                if (!voicePlayed) {
                    playSound(7);
                    voicePlayed = true;
                }
                promptText = menuStrings[53];
                break;
            case 2:
                if (!voicePlayed) {
                    playSound(6);
                    voicePlayed = true;
                }
                promptText = menuStrings[52];
                break;
            case 3:
            case 4:
            case 7:
            case 8:
                promptText = menuStrings[49];
                break;
            case 5:
                if (!voicePlayed) {
                    playSound(8);
                    voicePlayed = true;
                }
                promptText = menuStrings[50];
                break;
            case 6:
                promptText = menuStrings[55];
                break;
        }
        promptShown = true;
        fontRenderer.setFrame(1);
        int promptWidth = fontRenderer.measureWidth(promptText);
        fontRenderer.drawText(backGraphics, promptText, (128 - promptWidth) >> 1, 141);
    }

    private boolean isPromptDone() {
        if (!promptActive) {
            return true;
        }
        return false;
    }

    /**
     * Draws once until screenDirty is cleared. Slot 0 holds the user's team when userSide equals
     * firstSide, so the user's team then goes top-left.
     */
    public static final void drawVsBanner(int bannerY) {
        if (!screenDirty) {
            bannerY = bannerY - 5;
            String teamName = teamNames[(userSide == firstSide ? 0 : 1)];
            fontRenderer.drawTextAnchored(backGraphics, "|" + teamName, 10, bannerY - 10, 0);
            fontRenderer.drawTextAnchored(backGraphics, "||VS", 64, bannerY, 1);

            teamName = teamNames[(userSide == firstSide ? 1 : 0)];
            fontRenderer.drawTextAnchored(backGraphics, "|" + teamName, 118, bannerY + 10, 8);
            screenDirty = true;
        }
    }

    /**
     * SoundPlayer is set up with eleven tracks; playSound accepts codes 0..10 only while sound is
     * enabled.
     */
    private void initSound() {
        SoundPlayer.init(11);
    }

    public static final void playSound(int soundCode) {
        if (soundCode >= 0 && soundCode < 11 && soundEnabled)
            SoundPlayer.queueTrack(soundCode);
    }
    public static final void stopSound() {
        SoundPlayer.stopMusic();
    }
    public static final void stopAllSounds() {
        stopSound();
    }

    /**
     * Without an anchor, draws the pitch backdrop offset by the camera so the pitch sits on the
     * world centre: camera (338, 322) gives offset (0, 16).
     */
    private static void drawCenteredBox(Graphics graphics, int boxWidth, int boxHeight, boolean hasAnchor) {
        if (!hasAnchor) {
            drawPitchBackdrop(graphics,
                    402 - cameraX - 64,
                    402 - cameraY - 80 + 16);
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Wipe type 1 grows by 55 pixels per frame: 55, 110, then 165. Screen 14 therefore finishes on
     * the fourth frame, whichever end width applies.
     */
    private void drawWipe(int wipeCountArg) {
        backGraphics.setColor(0);
        switch (wipeCountArg) {
            case 1:
                wipeWidth = wipeWidth < 128 ? wipeWidth + 62 - 7 : 128;
                backGraphics.fillRect(0, 0, wipeWidth, 160);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one scene actor, each from its own library, which is unloaded afterwards. Slots 1 and
     * 2 use the frame and image of the user's team when Collision.getUserRole equals firstSide,
     * and the opponent's otherwise. Slot 4 builds the delivery animation sprite for the other
     * team, like the fielders. Slot 3 builds nothing.
     */
    private void loadSceneActor(int slot) {
        Sprite sprite;
        switch (slot) {
            case 0:
                sceneActors[0] = new Collision(0, null);
                System.gc();
                return;
            case 1:
                loadLibrary("/bm");
                sprite = createSpriteWithFlag(0, 0, null, false);
                if (Collision.getUserRole() == firstSide) {
                    sprite.setFrame(userTeamIndex);
                    sprite.buildImage(userTeamIndex, 0, -1, -1);
                } else {
                    sprite.setFrame(opponentIndex);
                    sprite.buildImage(opponentIndex, 0, -1, -1);
                }
                sprite.clearBuffers();

                sceneActors[1] = new Collision(4, sprite);
                unloadLibrary();
                System.gc();
                return;
            case 2:
                loadLibrary("/runn");
                sprite = createSpriteWithFlag(0, 0, null, false);
                if (Collision.getUserRole() == firstSide) {
                    sprite.setFrame(userTeamIndex);
                    sprite.buildImage(userTeamIndex, 0, -1, -1);
                } else {
                    sprite.setFrame(opponentIndex);
                    sprite.buildImage(opponentIndex, 0, -1, -1);
                }
                sprite.clearBuffers();
                clearLibraryEntry(0);
                sceneActors[2] = new Collision(5, sprite);
                unloadLibrary();
                System.gc();
                return;
            case 4:
                loadLibrary("/bs");
                batterAnimSprite = createSpriteWithFlag(0, 0, null, false);
                if (Collision.getUserRole() == firstSide) {
                    batterAnimSprite.setFrame(opponentIndex);
                    batterAnimSprite.buildImage(opponentIndex, 0, -1, -1);
                } else {
                    batterAnimSprite.setFrame(userTeamIndex);
                    batterAnimSprite.buildImage(userTeamIndex, 0, -1, -1);
                }
                batterAnimSprite.clearBuffers();
                unloadLibrary();
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the loading bar at the bottom: a 50-pixel fill proportional to loadPercent, so 40
     * percent fills 20 pixels. The first call clears the screen; at 100 the intro sprite is
     * released and screenDirty is cleared for the next screen.
     */
    public static final void drawProgressBar() {

        if (!screenDirty) {  clearBackBuffer();   screenDirty = true;   }
        backGraphics.setColor(lineColorAlt);
        backGraphics.fillRect(39, 135, (loadPercent * 50) / 100, 1);
        backGraphics.setClip(0, 0, 128, 160);
        backGraphics.setColor(lineColor);
        backGraphics.drawRect(38, 134, 51, 2);
        if (loadPercent == 100) {
            introSprite = null;
            screenDirty = false;
        }
        drawSoftkeys(23, 23);
    }

    /**
     * Loads a match one step per frame so the progress bar can redraw between steps; loadPercent
     * is step * 100 / 13. Steps run 0, 1, 3, 5, then 10 eleven times (one fielder each), then 11,
     * 12 and 13, which hands over to nextScreen and nextSubState. A failing step 11 is retried on
     * the next frame.
     */
    private void runLoadStep() {
        try {
            loadPercent = 100 * loadStep / 13;
            switch (loadStep) {
                case 0:
                    Collision.resetInput();
                    menuBackground = null;
                    System.gc();

                    // The first innings loads only the two playing teams, with the user's team in
                    // slot 0 when userSide equals firstSide, and allocates fresh stats. The
                    // second innings keeps the stats and only drops the scene so it can be
                    // rebuilt.
                    if (!isSecondInnings) {
                        int filterArray[] = new int[2];

                        if (userSide == firstSide) {
                            filterArray[0] = userTeamIndex; filterArray[1] = opponentIndex;
                        } else {
                            filterArray[0] = opponentIndex; filterArray[1] = userTeamIndex;
                        }

                        loadTeamData(filterArray, "/info");
                        allocateStats();
                    } else {
                        batterSprite = null;
                        bowlerSprite = null;
                        hudSprite = null;
                        sceneActors = null;
                        ballSprite = null;
                        System.gc();
                    }

                    loadStep++;
                    break;
                case 1:
                    System.gc();
                    loadGridData("/grid.grid");

                    loadLibrary("/fild");

                    sceneActors = new Collision[16];
                    fieldSprite = createSpriteWithFlag(0, 0, null, false);

                    Collision.fielderSpriteOffsetY = 21;

                    // Fielders use the other team from the one actors 1 and 2 are built for.
                    if (Collision.getUserRole() == firstSide) {
                        fieldSprite.setFrame(opponentIndex);
                        fieldSprite.buildImage(opponentIndex, 0, -1, -1);
                    } else {
                        fieldSprite.setFrame(userTeamIndex);
                        fieldSprite.buildImage(userTeamIndex, 0, -1, -1);
                    }
                    fieldSprite.clearBuffers();

                    loadSlot = 0;
                    unloadLibrary();
                    loadStep = 3;
                    break;
                case 3:
                    System.gc();
                    setCameraBounds(0, 0, 804, 804);
                    resetCamera();
                    loadStep = 5;
                    break;
                case 5:
                    for (int i = 0; i < 5; i++)
                        loadSceneActor(i);
                    loadStep = 10;
                    break;
                case 10:
                    System.gc();
                    try {
                        // one fielder per frame; stepping back repeats this case
                        sceneActors[loadSlot + 5] = new Collision(1, fieldSprite);
                        sceneActors[loadSlot + 5].initFielder(loadSlot + 5);
                        if (loadSlot == 10) {
                            unloadLibrary();
                            System.gc();
                        } else {
                            loadSlot++;
                            loadStep--;
                            System.gc();
                        }
                    } catch (Exception e) {
                    }
                    loadStep++;
                    break;

                case 11:
                    try {
                        fieldSprite = null;
                        System.gc();

                        loadLibrary("/runn");
                        // The stadium pieces are entry 1 of "/runn", loaded again here after the
                        // actors released it.
                        stadiumSprite = createSpriteWithFlag(1, 0, null, true);

                        unloadLibrary();
                        loadLibrary("/h");

                        // Only one meter sprite is built. batterSprite, read by the fielding loop,
                        // is built when the user's role is secondSide; otherwise bowlerSprite,
                        // read by the batting loop, is built.
                        if (Collision.getUserRole() == secondSide) {
                            batterSprite = createSpriteWithFlag(0, 0, null, true);
                            batterRangeY = 32;
                            cursorAnchorX = 2;
                            cursorAnchorY = 160 - batterRangeY - 7;
                        } else {
                            bowlerSprite = createSprite(1, 0, null);
                        }

                        clearLibraryEntry(0);
                        clearLibraryEntry(1);
                        ballSprite = createSprite(2, 0, null);

                        clearLibraryEntry(2);

                        loadLibrary("/st");
                        hudSprite = createSprite(0, 0, null);

                        clearLibraryEntry(0);
                        loadStep = 12;
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 12:
                    System.gc();
                    unloadLibrary();
                    loadStep = 13;
                    break;
                case 13:
                    // Collision starts the screen with the current score.
                    Collision.scoreRuns = teamRuns[battingSide];
                    Collision.scoreWickets = wicketsLost[battingSide];
                    try {
                        unloadLibrary();
                        System.gc();
                        screenStartTime = System.currentTimeMillis();

                        if (isSecondInnings) { setScreen(nextScreen); setSubState(nextSubState); gameLoaded = true; }
                        else { setScreen(nextScreen); setSubState(nextSubState); gameLoaded = true; }

                        lastInputTime = System.currentTimeMillis();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Start-up loader, one step per frame during the intro. It loads all sixteen teams and the
     * string tables, the font, sound, the softkey sprite and the saved tournament, then moves to
     * the sound prompt through sub-state 22. loadPercent is set by hand for each step.
     */
    private void loadMenuStrings() {
        try {
            switch (loadStep) {
                case 0: {
                    int filterArray[] = new int[teamLimit];
                    for (int i = 0; i < teamLimit; i++) filterArray[i] = i;
                    loadTeamData(filterArray, "/info");

                    loadPercent = 0;
                    Vector menuStringsVec = new Vector();

                    textTable = loadStringTable("/strings0.str");
                    // Indices 0..128 here. drawSoftkeys and the prompts address this part
                    // directly as menuStrings[n].
                    for (int i = 0; i < 129; i++) menuStringsVec.addElement(textTable[i]);

                    // 128, so menuStrings[menuStringBase + n] is menu0 entry n.
                    menuStringBase = menuStringsVec.size() - 1;
                    textTable = loadStringTable("/menu0.str");
                    for (int i = 1; i < 76; i++) {
                        menuStringsVec.addElement(textTable[i]);
                    }

                    menuStrings = new String[menuStringsVec.size()];
                    menuStringsVec.copyInto(menuStrings);
                    textTable = null;
                    System.gc();
                    loadStep++;
                    break;
                }
                case 1:
                    loadPercent = 15; loadStep++;
                    break;
                case 2:
                    loadPercent = 30;
                    loadLibrary("/fn");
                    // Characters the font sprite can draw, passed to it as its character list.
                    String font = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:?!#|$*+-/,:;_[].\u00a3\u00a9@'";
                    fontRenderer = createSpriteWithFlag(0, 0, font, true);
                    unloadLibrary();

                    loadStep++;
                    break;
                case 3:
                    loadPercent = 40; loadStep++;
                    break;
                case 4:
                    loadPercent = 50; loadStep++;
                    break;
                case 5:
                    loadPercent = 80;
                    try {
                        initSound();
                    } catch (Exception e) {
                    }
                    loadStep++;
                    break;
                case 6:
                    loadPercent = 90;
                    unloadLibrary();
                    loadStep++;
                    break;
                case 7:
                    loadPercent = 95;
                    loadLibrary("/s");
                    softkeySprite = createSprite(1, 0, null);
                    unloadLibrary();
                    // Restores the saved tournament and its phase; a failure leaves the defaults
                    // in place.
                    try { loadGame(); updateRoundPhase(); } catch (Exception e) { e.printStackTrace();  }
                    loadStep++;
                    break;
                case 8:
                    loadPercent = 100;
                    setSubState(22);
                    screenStartTime = System.currentTimeMillis();
                    System.gc();
                    break;
                default:
                    break;
            }
        } catch (Exception e) { }
    }

    /**
     * Reads grid records into Collision.trackTable until the end of the stream. Each record is an
     * id byte, a count, then count packed bytes. Each packed byte gives a triple: the high nibble
     * + 1, bits 2..3 and bits 0..1, where 3 in either two-bit field means -1, so 0x5E gives (6,
     * -1, 2). Row i holds the id, the count and then the triples.
     */
    public final void loadGridData(String filename) {
        try {
            DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream(filename));
            int i = 0;
            int firstByte;
            while ((firstByte = dataStream.read()) != -1) {
                int count = dataStream.read();
                Collision.trackTable[i] = new int[2 + 3 * count];
                Collision.trackTable[i][0] = firstByte;
                Collision.trackTable[i][1] = count;
                for (int j = 0; j < count; j++) {
                    byte gridCode = (byte) dataStream.read();

                    Collision.trackTable[i][2 + 3 * j]     = (gridCode >> 4 & 0xf) + 1;
                    Collision.trackTable[i][2 + 3 * j + 1] = ((gridCode & 0xc) >> 2) == 3 ? -1 : (gridCode & 0xc) >> 2;
                    Collision.trackTable[i][2 + 3 * j + 2] = (gridCode & 3) == 3 ? -1 : gridCode & 3;
                }
                i++;
            }
            dataStream.close();
        } catch (Exception e) {}
    }

    /**
     * Loads the teams listed in teamIndices into slots 0, 1, ... in that order. The header of 192
     * name lengths (16 team names, then 11 player names per team) is read as signed bytes, so each
     * length is taken as 0..127. Each team is then read by loadTeamEntry, which reopens the file.
     */
    private static void loadTeamData(int teamIndices[], String filename) {
        InputStream ins = filename.getClass().getResourceAsStream(filename);
        teamCount = teamIndices.length;
        playerNames = new String[teamCount][11];
        playerBatHand = new byte[teamCount][11];
        playerBowlStyle = new byte[teamCount][11];
        teamIds = new int[teamCount];
        teamNames = new String[teamCount];
        teamShortNames = new String[teamCount];

        System.arraycopy(teamIndices, 0, teamIds, 0, teamCount);

        recordSizes = new int[teamLimit * 11 + teamLimit];
        try {
            for (int n = 0; n < recordSizes.length; n++) {
                recordSizes[n] = (byte) ins.read();
            }

            ins.close();
        } catch (IOException ex) {
        }
        for (int i = 0; i < teamCount; i++) {
            loadTeamEntry(teamIds[i], i, filename);
        }
        recordSizes = null;
    }

    /**
     * Seeks to one team's data: past the header, then past every earlier team's name, eleven
     * player names and eleven attribute bytes, since each team is stored as its name followed by
     * eleven (player name, attribute byte) pairs. Team 2 skips two team names, 22 player names and
     * 22 attribute bytes. Each attribute byte holds the bat hand in its low nibble and the bowling
     * style in its high nibble.
     */
    private static void loadTeamEntry(int teamId, int outputSlot, String filename) {
        try {
            InputStream ins = filename.getClass().getResourceAsStream(filename);
            ins.skip(teamLimit * 11 + teamLimit);

            int skipCount = 0;

            for (int i = 0; i < teamId; i++) {
                skipCount += recordSizes[i];
            }

            for (int i = teamLimit; i < teamId * 11 + teamLimit; i++) {
                skipCount += recordSizes[i];
            }

            ins.skip(skipCount + (teamId * 11));

            teamNames[outputSlot] = "";
            for (int i = 0; i < recordSizes[teamId]; i++) {
                teamNames[outputSlot] += (char) ins.read();
            }

            teamShortNames[outputSlot] = extractShortName(teamNames[outputSlot]);

            for (int i = 0; i < 11; i++) {
                playerNames[outputSlot][i] = "";

                for (int j = 0; j < recordSizes[(teamId * 11) + teamLimit + i]; j++) {
                    playerNames[outputSlot][i] += (char) ins.read();
                }
                byte attrs = (byte) ins.read();
                playerBatHand[outputSlot][i] = (byte) (attrs & 15);
                playerBowlStyle[outputSlot][i] = (byte) ((attrs >> 4) & 15);
            }

            ins.close();
        } catch (Exception ex) { System.out.println("error in getting data of team"); }
    }

    /**
     * Takes the first letter plus the letter after each space, or the first three letters of a
     * one-word name: "NEW ZEALAND" gives "NZ" and "KENYA" gives "KEN". Names need at least three
     * letters and no trailing space.
     */
    private static String extractShortName(String teamName) {
        String shortName = "";
        int wordCount = 0;

        for (int i = 0; i < teamName.length(); i++) {
            if (i == 0) {
                shortName += teamName.charAt(i);
            }

            if (teamName.charAt(i) == ' ') {
                wordCount++;
            }
        }

        if (wordCount > 0) {
            for (int i = 0; i < teamName.length(); i++) {
                if (teamName.charAt(i) == ' ') {
                    i++;
                    shortName += teamName.charAt(i);
                }
            }
        } else {
            shortName += teamName.charAt(1);
            shortName += teamName.charAt(2);
        }

        return shortName;
    }

    /**
     * Fresh per-match stats: 14 player slots per side and the per-side totals, with batters 0 and
     * 1 in.
     */
    private void allocateStats() {
        currentBatterSlot = 0;
        lastBatterSlot = 1;
        runsByBall = new byte[2][14];
        fourCounts = new byte[2][14];
        sixCounts = new byte[2][14];
        ballsFaced = new byte[2][14];
        batterOutcomes = new byte[2][14];
        ballsBowled = new byte[2][14];
        oversBowled = new byte[2][14];
        wicketEvents = new byte[2][14];
        boundaryEvents = new byte[2][14];
        runsConceded = new byte[2][14];
        teamRuns = new int[2];
        oversFaced = new byte[2];
        wicketsLost = new byte[2];
        inningsRuns = new byte[2];
    }

    /**
     * Exit confirmation. Key 5, code 5 or code 6 stops sound and exits on the next frame; code 7
     * returns to the menu that opened it, whose sub-state was left unchanged.
     */
    private void drawExitConfirm() {
        clearBackBuffer();
        fontRenderer.setFrame(1);
        drawWrappedText(backGraphics, menuStrings[26], 0, 50, true);
        fontRenderer.setFrame(0);
        drawSoftkeys(4, 3);
        screenDirty = true;

        if ((keysPressed & (0x30020)) !=  0) {
            wrappedLines = null;
            stopAllSounds();
            exitRequested = true;
            return;
        }
        if ((keysPressed & (0x8000)) !=  0) {
            wrappedLines = null;
            menuReady = false;
            setScreen(1);
        }
    }

    /**
     * Leave-match confirmation. Confirming draws a loading message and goes through sub-state
     * 10000, which frees the match and shows the main menu. Code 7 goes back to the pause menu
     * with previousScreen and previousSubState restored to the match, so the pause menu still
     * returns there.
     */
    private void drawLeaveMatchConfirm() {
        clearBackBuffer();
        fontRenderer.setFrame(1);
        drawWrappedText(backGraphics, menuStrings[32], 0, 50, true);
        fontRenderer.setFrame(0);
        drawSoftkeys(4, 3);
        screenDirty = true;

        if ((keysPressed & (0x30020)) !=  0) {
            menuReady = false;
            clearBackBuffer();
            drawSoftkeys(23, 23);
            drawWrappedText(backGraphics, "LOADING...", 0, 60, false);
            setScreen(0);
            setSubState(10000);
            sceneActors[2].reset();
            Collision.resetScene();
            cameraChanged = true;
            voicePlayed = false;
            return;
        }
        if ((keysPressed & (0x8000)) !=  0) {
            menuReady = false;
            setScreen(1);
            setSubState(35);
            previousScreen = savedScreen;
            previousSubState = savedSubState;
        }
    }

    /**
     * Runs the current menu. Its first frame only builds the menu and clears every key mask, so
     * the press that opened it does nothing more. Up and down wrap: with six rows and the cursor
     * on 0, up gives (0 + 6 - 1) % 6 = 5. In the bowler list (sub-state 27) the rows hidden by
     * bowlerSelectedCount are left out of the count.
     */
    private void handleMenuInput() {
        if (!menuReady) {
            backGraphics.setClip(0, 0, 128, 160);
            swapIndex = -1;
            setupMenu();
            menuFocus = menuCursor;
            isTournament = false;
            keysPressed = 0;
            keysHeld = 0;
            keysDown = 0;
            return;
        }

        int prevCursor = -1;
        int itemCount = menuItems.length;
        if (currentSubState == 27)  itemCount -= bowlerSelectedCount;

        if ((keysPressed & (0x404)) != 0) {
            prevCursor = menuCursor;
            menuCursor = (menuCursor + itemCount - 1) % itemCount;
            menuFocus = menuCursor;
        } else if ((keysPressed & (0x900)) != 0) {
            prevCursor = menuCursor;
            menuCursor = (menuCursor + 1) % itemCount;
            menuFocus = menuCursor;
        }

        switch (currentSubState) {
            case 26:
                drawMenuListWithValues(menuCursor, prevCursor);
                // Cheat code: the keys of cheatCodeKeys must come in order, and any other press
                // starts over.
                if (!cheatsEnabled) {
                    if (cheatProgress < cheatCodeKeys.length
                            && (keysPressed & cheatCodeKeys[cheatProgress]) != 0) {
                        cheatProgress++;
                        if (cheatProgress == cheatCodeKeys.length) {
                            cheatsEnabled = true;
                            System.out.println("cheats enable..");
                        }
                    } else if (keysPressed != 0) {
                        cheatProgress = 0;
                    }
                }
                break;
            case 27:
                drawMenuListWithTags(menuCursor, prevCursor);
                break;
            case 30:
                drawMenuListWithTags(menuCursor, prevCursor);
                break;
            case 33:
                drawMenuList(menuCursor, prevCursor);
                if ((keysPressed & (0x8000)) != 0) {
                    // Back returns to the main menu when the options were opened from it, or to
                    // the match saved in savedScreen.
                    if (savedScreen != 7 && 5 != savedScreen) {
                        menuReady = false;
                        screenDirty = false;
                        setScreen(1);
                        setSubState(26);
                        return;
                    }
                    needsRedraw = true;
                    setScreen(savedScreen);
                    setSubState(savedSubState);
                    return;
                }
                break;
            case 35:
                drawMenuListWithTags(menuCursor, prevCursor);
                break;
            case 36:
                drawMenuListWithTags(menuCursor, prevCursor);
                if ((keysPressed & (0x8000)) != 0) {
                    menuReady = false; screenDirty = false; setSubState(41);
                    return;
                }
                break;
            case 37:
                drawMenuListWithValues(menuCursor, prevCursor);
                // The highlighted row sets the user's side as the cursor moves, before any
                // confirm.
                if (menuCursor == 0) userSide = firstSide;
                else userSide = secondSide;
                break;
            case 40:
                drawMenuListWithValues(menuCursor, prevCursor);
                if ((keysPressed & (0x8000)) != 0) {
                    menuReady = false; screenDirty = false; setScreen(1); setSubState(26);
                    return;
                }
                break;
            case 41:
                drawMenuListWithValues(menuCursor, prevCursor);
                if ((keysPressed & (0x8000)) != 0) {
                    menuReady = false; screenDirty = false; setSubState(40);
                    return;
                }
                break;
            case 42:
                drawLeaveMatchConfirm();
                break;
            case 46:
                drawMenuListWithValues(menuCursor, prevCursor);
                break;
            default:
                break;
        }

        if ((keysPressed & (0x30020)) !=  0) {
            screenDirty = false;
            if (28 == currentSubState) {
                // first press marks an entry, second press swaps it with the cursor
                if (swapIndex == -1) {
                    swapIndex = menuCursor;
                    return;
                }
                int temp = menuItems[swapIndex];
                menuItems[swapIndex] = menuItems[menuCursor];
                menuItems[menuCursor] = temp;
                temp = menuSubItems[swapIndex][0];
                menuSubItems[swapIndex][0] = menuSubItems[menuCursor][0];
                menuSubItems[menuCursor][0] = temp;
                temp = menuItemFlags[swapIndex];
                menuItemFlags[swapIndex] = menuItemFlags[menuCursor];
                menuItemFlags[menuCursor] = temp;

                swapIndex = -1;
                return;
            }
            // Other menus run the highlighted row's action.
            if (!handleMenuAction(menuItems[menuCursor]) && 42 != currentSubState) {
                return;
            }
        }
    }

    /**
     * Handles the match screens that are not menus: the tournament team pick (62), the quick-match
     * team picks (63), the timed innings break (64), the timed screen 65, the timed result (66)
     * and the cheat menu (86).
     */
    private void handleMatchInput() {
        switch (currentSubState) {
            case 62:
                drawTeamSelect(false);
                if ((keysPressed & (0x1010)) != 0) {
                    // Left and right wrap through 0..15; up and down jump by eight, between the
                    // two rows of teams.
                    selectedTeam = (selectedTeam - 1 < 0) ? 15 : (selectedTeam - 1);
                    if (selectStage == 1 && selectedTeam == userTeamIndex) {
                        selectedTeam = (selectedTeam - 1 < 0) ? 15 : (selectedTeam - 1);
                        return;
                    }
                    break;
                }
                if ((keysPressed & (0x2040)) != 0) {
                    selectedTeam = (selectedTeam + 1 >= 16) ? 0 : (selectedTeam + 1);
                    if (selectStage == 1 && selectedTeam == userTeamIndex) {
                        selectedTeam = (selectedTeam + 1 >= 16) ? 0 : (selectedTeam + 1);
                        return;
                    }
                    break;
                }
                if ((keysPressed & (0x404)) != 0) {
                    selectedTeam = (selectedTeam >= 8) ? (selectedTeam - 8) : (selectedTeam + 8);
                    return;
                }
                if ((keysPressed & (0x900)) != 0) {
                    selectedTeam = (selectedTeam < 8) ? (selectedTeam + 8) : (selectedTeam - 8);
                    return;
                }
                // The chosen team becomes the user's tournament team, and a new tournament starts
                // (sub-state 70).
                if ((keysPressed & (0x30020)) !=  0) {
                    selectedPlayer = selectedTeam;
                    setScreen(4);
                    setSubState(70);
                    return;
                }
                break;
            case 63:
                drawTeamSelect(true);
                // Once both teams are chosen (stage 2), left and right do nothing. In stage 1 the
                // user's team is skipped; one extra step is enough since it is the only team
                // excluded.
                if ((keysPressed & (0x1010)) != 0) {
                    if (selectStage == 2) return;
                    selectedTeam = (selectedTeam - 1 < 0) ? 15 : (selectedTeam - 1);
                    if (selectStage == 1 && selectedTeam == userTeamIndex)
                        selectedTeam = (selectedTeam - 1 < 0) ? 15 : (selectedTeam - 1);
                    screenDirty = false;
                } else if ((keysPressed & (0x2040)) != 0) {
                    if (selectStage == 2) return;
                    selectedTeam = (selectedTeam + 1 >= 16) ? 0 : (selectedTeam + 1);
                    if (selectStage == 1 && selectedTeam == userTeamIndex)
                        selectedTeam = (selectedTeam + 1 >= 16) ? 0 : (selectedTeam + 1);
                    screenDirty = false;
                } else if ((keysPressed & (0x30020)) !=  0) {
                    // The first confirm keeps the user's team and moves the cursor to the first
                    // other team. The second confirm starts a quick match through the loader, with
                    // batting (screen 5, sub-state 43) next.
                    selectStage++;
                    if (selectStage == 1) {
                        userTeamIndex = selectedTeam;
                        if (userTeamIndex != 0) selectedTeam = 0;
                        else selectedTeam = 1;
                    } else if (selectStage == 2) {
                        opponentIndex = selectedTeam;
                        resetOverBalls();
                        userSide = firstSide;
                        isTournament = true;
                        selectStage = 0;
                        clearBackBuffer();
                        stopAllSounds();
                        loadStep = 0;
                        voicePlayed = false;
                        setScreen(0);
                        setSubState(25);
                        nextScreen = 5;
                        nextSubState = 43;
                        menuBackground = null;
                        menuReady = false;
                    }
                } else if ((keysPressed & (0x8000)) !=  0) {
                    selectStage = 0; screenDirty = false; menuReady = false; setScreen(1); setSubState(26);
                    return;
                }
                lastInputTime = System.currentTimeMillis();
                return;
            case 64:
                if (soundEnabled && !voicePlayed) { playSound(10); voicePlayed = true; }
                // After three seconds the sides swap and the second innings loads: a user who
                // played firstSide goes to the fielding loop, otherwise to batting.
                if (Math.abs(System.currentTimeMillis() - lastInputTime) >= 3000L) {
                    if (userSide == firstSide) { nextScreen = 7; nextSubState = 47; }
                    else { nextScreen = 5; nextSubState = 43; }
                    int tempTeam = battingSide; battingSide = bowlingSide; bowlingSide = tempTeam;
                    resetOverBalls();
                    resetSelection();
                    inningsOver = false;
                    loadStep = 0; setScreen(0); setSubState(25);
                    clearBackBuffer();
                    screenDirty = false;
                } else {
                    clearBackBuffer();
                    String teamText = teamShortNames[bowlingSide];
                    String needText = teamText + " NEED ";
                    // battingSide is still the first-innings side here, so the target is its total
                    // plus one: 45 runs gives "NEED 46 RUNS", and 0 runs gives the singular "1
                    // RUN".
                    String runsText = new Integer(teamRuns[battingSide] + 1).toString();
                    String targetText;
                    if (teamRuns[battingSide] == 0)
                        targetText = runsText + " RUN^TO WIN";
                    else
                        targetText = runsText + " RUNS^TO WIN";
                    String message = needText + targetText;
                    drawWrappedText(backGraphics, message, 0, 20, true);
                }
                drawSoftkeys(23, 23);
                return;
            case 65:
                if (Math.abs(System.currentTimeMillis() - lastInputTime) >= 3000L) {
                    inningsOver = false; loadStep = 0; setScreen(0); setSubState(25);
                } else {
                    int textX = (128 - fontRenderer.measureWidth(menuStrings[27])) >> 1;
                    fontRenderer.drawText(backGraphics, menuStrings[27], textX, 78);
                    textX = (128 - fontRenderer.measureWidth(menuStrings[28])) >> 1;
                    fontRenderer.drawText(backGraphics, menuStrings[28], textX, 109);
                }
                voicePlayed = false;
                return;
            case 66:
                if (Math.abs(System.currentTimeMillis() - lastInputTime) >= 3000L) {
                    // After three seconds, returns to the menus with all teams loaded. A
                    // tournament match credits each team's total to its run tally, records a win,
                    // loss or tie by comparing the two totals, moves the cursor past the fixture
                    // and saves.
                    freeLoadedData();
                    setScreen(1);
                    if (matchInProgress) {
                        int team1 = opponentIndex, team2 = userTeamIndex;
                        if (Collision.getUserRole() == secondSide) { team1 = userTeamIndex; team2 = opponentIndex; }

                        setSubState(41);
                        int filterArray[] = new int[16];
                        for (int i = 0; i < filterArray.length; i++) filterArray[i] = i;
                        loadTeamData(filterArray, "/info");

                        teamRunTotals[team1] += teamRuns[bowlingSide];
                        teamRunTotals[team2] += teamRuns[battingSide];

                        if (teamRuns[bowlingSide] > teamRuns[battingSide]) {
                            teamWins[team1]++; teamLosses[team2]++;
                        } else if (teamRuns[bowlingSide] < teamRuns[battingSide]) {
                            teamLosses[team1]++; teamWins[team2]++;
                        } else {
                            teamTies[team1]++; teamTies[team2]++;
                        }

                        roundCursor += 2;
                        saveGame();
                    } else {
                        setSubState(26);
                    }
                    menuReady = false; screenDirty = false; voicePlayed = false;
                } else {
                    String titleText;
                    String resultText;
                    if (matchDrawn) {
                        backGraphics.setColor(0, 0, 0);
                        backGraphics.fillRect(0, 0, 128, 160);
                        titleText = "THE GAME IS DRAWN";
                        String teamText = teamShortNames[battingSide];
                        String drewText = teamText + " DREW AGAINST ";
                        resultText = drewText + teamShortNames[bowlingSide];
                    } else if (bowlingSideWon) {
                        backGraphics.setColor(0, 0, 0);
                        backGraphics.fillRect(0, 0, 128, 160);
                        if (soundEnabled && !voicePlayed) { playSound(0); voicePlayed = true; }
                        titleText = menuStrings[41] + " ";
                        if (Collision.getUserRole() == secondSide) {
                            String teamText = teamShortNames[bowlingSide] + " ";
                            String wonText = teamText + menuStrings[43];
                            int margin = Math.abs(teamRuns[bowlingSide] - teamRuns[battingSide]);
                            if (margin == 1)
                                resultText = wonText + " " + margin + " RUN";
                            else
                                resultText = wonText + " " + margin + " RUNS";
                        } else {
                            String teamText = teamShortNames[battingSide] + " ";
                            String wonText = teamText + menuStrings[43];
                            int margin = Math.abs(10 - wicketsLost[battingSide]);
                            if (margin == 1)
                                resultText = wonText + " " + margin + " WICKET";
                            else
                                resultText = wonText + " " + margin + " WICKETS";
                        }
                    } else {
                        backGraphics.setColor(0, 0, 0);
                        backGraphics.fillRect(0, 0, 128, 160);
                        if (soundEnabled && !voicePlayed) { playSound(1); voicePlayed = true; }
                        titleText = menuStrings[42] + " ";
                        if (Collision.getUserRole() == secondSide) {
                            String teamText = teamShortNames[battingSide] + " ";
                            String wonText = teamText + menuStrings[43];
                            int margin = Math.abs(10 - wicketsLost[battingSide]);
                            if (margin == 1)
                                resultText = wonText + " " + margin + " WICKET";
                            else
                                resultText = wonText + " " + margin + " WICKETS";
                        } else {
                            String teamText = teamShortNames[bowlingSide] + " ";
                            String wonText = teamText + menuStrings[43];
                            int margin = Math.abs(teamRuns[bowlingSide] - teamRuns[battingSide]);
                            if (margin == 1)
                                resultText = wonText + " " + margin + " RUN";
                            else
                                resultText = wonText + " " + margin + " RUNS";
                        }
                    }
                    fontRenderer.setFrame(1);
                    int titleX = (128 - fontRenderer.measureWidth(titleText)) >> 1;
                    drawWrappedText(backGraphics, titleText, titleX, 20, false);
                    int resultX = (128 - fontRenderer.measureWidth(resultText)) >> 1;
                    drawWrappedText(backGraphics, resultText, resultX, 40, true);
                }
                drawSoftkeys(23, 23);
                break;
            case 86: {
                String[] items = {menuStrings[125], menuStrings[126], menuStrings[127], menuStrings[128], "INNING OVER"};
                for (int i = 0; i < items.length; i++) {
                    if (inningsMenuIndex != i) {
                        fontRenderer.setFrame(0); fontRenderer.drawText(backGraphics, items[i], 34, 50 + i * 12);
                    } else {
                        fontRenderer.setFrame(1); fontRenderer.drawText(backGraphics, items[i], 34, 50 + i * 12);
                    }
                }
                if ((keysPressed & (0x404)) != 0) { if (inningsMenuIndex > 0) inningsMenuIndex--;
                } else if ((keysPressed & (0x900)) != 0 && inningsMenuIndex < items.length - 1) { inningsMenuIndex++; }
                if ((keysPressed & (0x30020)) !=  0) {
                    switch (inningsMenuIndex) {
                        case 1:
                            isSecondInnings = true; bowlingSideWon = true; inningsOver = true;
                            break;
                        case 2:
                            isSecondInnings = true; bowlingSideWon = false; inningsOver = true;
                            teamRuns[battingSide]++;
                            break;
                        case 3:
                            recordBattingOutcome(0, currentBatterSlot);
                            break;
                        case 4:
                            inningsOver = true;
                            break;
                    }
                    inningsMenuIndex = 0;
                    setScreen(savedScreen);
                    setSubState(savedSubState);
                    needsRedraw = true;
                }
                return;
            }
            default:
                break;
        }
    }

    public static final void drawWrappedText(Graphics g, String text, int x, int y, boolean center) {

        wrappedLines = fontRenderer.wrapText(text, 128);
        fontRenderer.setFrame(1);
        int lineY;
        if (center) {
            if (wrappedLines.length % 2 == 1) {
                lineY = 80 - (((wrappedLines.length - 1) * 9) >> 1) - 3;
            } else {
                lineY = 80 - (wrappedLines.length * 9 >> 1);
            }
        } else {
            lineY = y;
        }
        for (int i = 0; i < wrappedLines.length; i++) {
            int lineWidth = fontRenderer.measureWidth(wrappedLines[i]);
            fontRenderer.drawText(g, wrappedLines[i], 128 - lineWidth >> 1, lineY);
            lineY += 9;
        }
    }

    private void drawImageBackground() {
        if (screenDirty) {
            return;
        }
        if (menuBackground == null)
            menuBackground = loadImage("/menu_bg.png");
        backGraphics.drawImage(menuBackground, 64, 80, 3);
    }

    private void drawMenuList(int cursor, int prevCursor) {

        if (!screenDirty) {
            drawImageBackground(); screenDirty = true;
        }
        String title = menuStrings[menuTitleId + menuStringBase];
        int titleX = 119 - fontRenderer.measureWidth(title);
        fontRenderer.setFrame(0);
        fontRenderer.drawText(backGraphics, title, titleX, 3);

        int startY = (160 - menuItems.length * 12) >> 1;
        for (int i = 0; i < menuItems.length; i++) {
            String rowValueText = "";
            String rowText;
            if (currentSubState == 27) {
                rowText = playerNames[bowlingSide][menuItems[i]];
            } else if (currentSubState == 28) {
                rowText = playerNames[battingSide][menuItems[i]];
            } else {
                rowText = menuStrings[menuItems[i] + menuStringBase];
                if (menuSubItems != null && menuSubItems[i][0] != -1) {
                    rowValueText = menuStrings[menuSubItems[i][menuSubValues[i]] + menuStringBase];
                }
            }
            fontRenderer.measureWidth(rowText);

            int rowX = menuX;
            int rowY = startY + i * 12;

            if (i == menuCursor) {
                fontRenderer.setFrame(1);
            } else {
                fontRenderer.setFrame(0);
            }
            fontRenderer.drawText(backGraphics, rowText, rowX, rowY);
            fontRenderer.drawText(backGraphics, rowValueText, 72, rowY);
        }

        if (menuHasSide) drawSoftkeys(21, 24);
        else drawSoftkeys(23, 24);
    }

    private void drawMenuListWithValues(int cursor, int prevCursor) {

        if (!screenDirty) {
            drawImageBackground(); screenDirty = true;
        }
        String title = menuStrings[menuTitleId + menuStringBase];
        int titleX = 119 - fontRenderer.measureWidth(title);
        fontRenderer.setFrame(0);
        fontRenderer.drawText(backGraphics, title, titleX, 3);

        int totalRows  = menuItems.length;
        int startY     = (160 - totalRows * 12) >> 1;

        for (int i = 0; i < totalRows; i++) {
            String rowText;
            if (currentSubState == 27) {
                rowText = playerNames[bowlingSide][menuItems[i]];
            } else if (currentSubState == 28) {
                rowText = playerNames[battingSide][menuItems[i]];
            } else {
                rowText = menuStrings[menuItems[i] + menuStringBase];
                if (menuSubItems != null && menuSubItems[i][0] != -1) {
                    rowText += "  " + menuStrings[menuSubItems[i][menuSubValues[i]] + menuStringBase];
                }
            }

            int rowX    = 119 - fontRenderer.measureWidth(rowText);
            int rowY    = startY + i * 12;
            if (i == menuCursor) { fontRenderer.setFrame(1);
            } else { fontRenderer.setFrame(0); }
            fontRenderer.drawText(backGraphics, rowText, rowX, rowY);
        }
        if (menuHasSide) drawSoftkeys(21, 24);
        else drawSoftkeys(23, 24);
    }

    private void drawMenuListWithTags(int cursor, int prevCursor) {
        drawPitchBackdrop(backGraphics, 0, -2);
        screenDirty = false;

        fontRenderer.setFrame(1);
        String title = menuStrings[menuTitleId + menuStringBase];
        int halfTitleW = fontRenderer.measureWidth(title) >> 1;
        drawWrappedText(backGraphics, title, 64 - halfTitleW, 2, false);

        int totalItems = menuItems.length;
        if (currentSubState == 27) { totalItems -= bowlerSelectedCount; }

        if (!screenDirty) {
            screenDirty = true;
            int startIndex = 0;
            int visible   = 5;

            // keep the focused row near the middle of a five-row window
            if (menuScrollable) {
                if (menuFocus > 1 && menuFocus < totalItems - 2) startIndex = menuFocus - 2;
                else if (menuFocus == totalItems - 2) startIndex  = menuFocus - 3;
                else if (menuFocus == totalItems - 1) startIndex  = menuFocus - 4;
            } else visible = totalItems;

            int i = 0;
            for (int slot = startIndex; slot < visible + startIndex; slot++) {
                String rowValueText     = "";
                String rowTagText       = "";
                String rowText;
                if (currentSubState == 27) {
                    rowText         = playerNames[bowlingSide][menuItems[slot]];
                } else if (currentSubState == 28) {
                    rowText         = playerNames[battingSide][menuItems[slot]];
                } else {
                    rowText         = menuStrings[menuItems[slot] + menuStringBase];
                }
                String upperText  = rowText.toUpperCase();

                if (menuSubItems != null && menuSubItems[slot][0] != -1)
                    rowValueText = menuStrings[menuSubItems[slot][menuSubValues[slot]] + menuStringBase];

                if (menuItemTags != null) { rowTagText = menuStrings[menuItemTags[slot] + menuStringBase]; }

                int textColor = (slot == menuCursor) ? 1 : 0;
                fontRenderer.setFrame(textColor);

                fontRenderer.measureWidth(upperText);

                int rowY   = menuY + i * 12;
                fontRenderer.drawText(backGraphics, upperText, menuX, rowY);

                if (currentSubState == 27) { menuValueX = 89;
                } else {  menuValueX = 72; }
                if (menuSubItems != null) { fontRenderer.drawText(backGraphics, rowValueText, menuValueX, rowY); }
                if (menuItemTags != null) { fontRenderer.drawText(backGraphics, rowTagText, menuTagX, rowY); }

                i++;
                if (slot + 1 >= totalItems) slot = -1;
                if (i >= visible) break;
            }
            if (menuHasSide) drawSoftkeys(21, 24);
            else drawSoftkeys(23, 24);
        } else if (prevCursor >= 0) {
            fontRenderer.setFrame(1);
            String itemText = menuStrings[menuItems[cursor] + menuStringBase];
            fontRenderer.measureWidth(itemText);
            int rowY = menuY + cursor * (3 + menuRowSpacing);
            fontRenderer.drawText(backGraphics, itemText, menuX, rowY);
            if (menuSubItems != null && menuSubItems[cursor][0] != -1) {
                String subItemText = menuStrings[menuSubItems[cursor][menuSubValues[cursor]] + menuStringBase];
                fontRenderer.drawText(backGraphics, subItemText, menuValueX, rowY);
            }
            if (menuItemTags != null) {
                String tagText = menuStrings[menuItemTags[cursor] + menuStringBase];
                fontRenderer.drawText(backGraphics, tagText, menuTagX, rowY);
            }
            fontRenderer.setFrame(0);
            String prevItemText = menuStrings[menuItems[prevCursor] + menuStringBase];
            fontRenderer.measureWidth(prevItemText);
            int prevRowY = menuY + prevCursor * (3 + menuRowSpacing);
            fontRenderer.drawText(backGraphics, prevItemText, menuX, prevRowY);
            if (menuSubItems != null) {
                String prevSubItemText = menuStrings[menuSubItems[prevCursor][menuSubValues[prevCursor]] + menuStringBase];
                fontRenderer.drawText(backGraphics, prevSubItemText, menuValueX, prevRowY);
            }
            if (menuItemTags != null) {
                String prevTagText = menuStrings[menuItemTags[prevCursor] + menuStringBase];
                fontRenderer.drawText(backGraphics, prevTagText, menuTagX, prevRowY);
            }
        }
        if (menuScrollable) {
            fontRenderer.drawSequenceAtAnchor(3, backGraphics, 61, 44, true);
            fontRenderer.drawSequenceAtAnchor(2, backGraphics, 61, 116, true);
        }
    }

    private void drawTeamSelect(boolean player2phase) {
        drawImageBackground();
        drawTitle("SELECT TEAM");

        fontRenderer.drawText(backGraphics, "|YOUR TEAM", (128 - fontRenderer.measureWidth("YOUR TEAM")) >> 1, 33);
        if (player2phase)
            fontRenderer.drawText(backGraphics, "|OPPONENT", (128 - fontRenderer.measureWidth("OPPONENT")) >> 1, 68);

        int selectedWidth = fontRenderer.measureWidth(teamNames[selectedTeam].toUpperCase());
        fontRenderer.drawSequenceAtAnchor(1, backGraphics, ((128 - selectedWidth) >> 1) - 5, selectStage == 0 ? 45 : 80, true);
        fontRenderer.drawSequenceAtAnchor(0, backGraphics, ((128 + selectedWidth) >> 1) + 5, selectStage == 0 ? 45 : 80, true);
        fontRenderer.setFrame(0);
        if (selectStage == 0) {
            fontRenderer.drawText(backGraphics, teamNames[selectedTeam].toUpperCase(), (128 - selectedWidth) >> 1, 42);
            drawBar(backGraphics, 49, 54, teamStrengths[selectedTeam]);
            if (player2phase) {
                drawBar(backGraphics, 49, 88, teamStrengths[opponentIndex]);
                fontRenderer.drawText(backGraphics, teamNames[opponentIndex].toUpperCase(), (128 - fontRenderer.measureWidth(teamNames[opponentIndex].toUpperCase())) >> 1, 77);
            }
        }
        if (selectStage == 1 && player2phase) {
            fontRenderer.drawText(backGraphics, teamNames[userTeamIndex].toUpperCase(), (128 - fontRenderer.measureWidth(teamNames[userTeamIndex].toUpperCase())) >> 1, 42);
            drawBar(backGraphics, 49, 54, teamStrengths[userTeamIndex]);
            drawBar(backGraphics, 49, 88, teamStrengths[selectedTeam]);
            fontRenderer.drawText(backGraphics, teamNames[selectedTeam].toUpperCase(), (128 - selectedWidth) >> 1, 77);
        }

        if (currentSubState == 62) { drawSoftkeys(23, 22); return; }
        drawSoftkeys(21, 22);
    }

    private static void drawBar(Graphics g, int x, int y, int value) {
        g.setColor(0x000000);
        g.fillRect(x, y, 30, 3);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 30, 3);

        int fillW = 30 * value / 10;
        g.setColor(0xFF0000);
        g.fillRect(x + 1, y + 1, fillW - 1, 2);
    }

    private void setupMenu() {
        menuReady = false;
        menuCursor = 0;
        menuHasSide = false;
        screenDirty = false;
        menuItems = null;
        menuSubItems = null;
        menuItemTags = null;
        menuItemFlags = null;

        switch (currentSubState) {
            case 26:
                menuItems          = new int[]{ 4, 5, 8, 9, 10, 11};
                battingSide = 0;
                bowlingSide = 1;
                menuRowSpacing     = 5;
                menuHasSide        = false;
                menuSubItems       = null;
                menuTitleId        = 1;
                savedScreen = -1;
                playSound(2);
                voicePlayed = true;
                redrawRequired = true;
                break;
            case 27: {
                menuItems          = new int[10];
                menuSubValues      = new int[10];
                menuSubItems       = new int[10][1];
                menuItemTags       = new int[10];
                menuItemFlags      = new int[10];
                int slot = 0;
                for (int i = 0; i <= 10; i++) {
                    if (54 != getBowlerStyle(i) && bowlerSelectCount[i] != 2 && lastSelectedBowler != i) {
                        menuItems[slot]        = i;
                        menuSubItems[slot][0]  = getHandStringId(i);
                        menuSubValues[slot]    = 0;
                        menuItemTags[slot]     = getBowlerStyle(i);
                        menuItemFlags[slot]    = 4;
                        slot++;
                    }
                }
                menuRowSpacing     = 5;
                menuValueX         = 89;
                menuTagX           = 97;
                menuTitleId        = 50;
                menuHasSide        = false;
                voicePlayed        = false;
                break;
            }
            case 30:
                viewMode = 0;
                menuItems          = new int[]{56, 57};
                menuRowSpacing     = 5;
                menuHasSide        = true;
                menuTitleId        = 50;
                break;
            case 33:
                menuItems          = new int[]{ 28, 45};
                menuRowSpacing     = 5;
                menuSubItems       = new int[][]{ {62,63}, {62,63}};
                menuSubValues      = new int[]{ 0,0,0};
                if (!soundEnabled)
                    menuSubValues[0] = 1;
                if (!Collision.vibrationEnabled)
                    menuSubValues[1] = 1;
                menuValueX         = 72;
                menuTitleId        = 27;
                menuHasSide        = true;
                break;
            case 35:
                if (previousScreen != 16) {
                    savedScreen = previousScreen;
                    savedSubState = previousSubState;
                }
                if (savedScreen == 7 && (savedSubState == 51 || savedSubState == 53)) {
                    menuItems          = new int[]{ 35, 36, 28, 45, 55, 11};
                    menuRowSpacing     = 6;
                    menuSubItems       = new int[][]{ { -1, -1},
                            { -1, -1},
                            { 62,63},
                            { 62,63},
                            { 57,56},
                            { -1, -1}};
                    menuSubValues      = new int[]{ 0,0,0, 0,0, 0};
                } else {
                    menuItems          = new int[]{ 35, 36, 28, 45, 11};
                    menuRowSpacing     = 6;
                    menuSubItems       = new int[][]{ { -1, -1},
                            { -1, -1},
                            { 62,63},
                            { 62,63},
                            { -1, -1}};
                    menuSubValues      = new int[]{ 0,0,0, 0,0};
                }
                if (!soundEnabled)
                    menuSubValues[2] = 1;
                if (!Collision.vibrationEnabled)
                    menuSubValues[3] = 1;
                menuSubValues[4] = Collision.aroundWicket;
                menuTitleId        = 34;
                menuRowSpacing     = 5;
                menuHasSide        = false;
                stopAllSounds();
                voicePlayed = false;
                break;
            case 37:
                menuItems          = new int[]{ 70, 71};
                menuTitleId        = 69;
                menuRowSpacing     = 5;
                break;
            case 40:
                if (roundCursor == -1) menuItems  = new int[]{ 19};
                else menuItems  = new int[]{ 20, 19};

                menuTitleId        = 18;
                menuRowSpacing     = 5;
                menuHasSide        = true;
                break;
            case 41:
                menuItems       = new int[] {22, 24, 73};
                menuTitleId     = 21;
                menuRowSpacing  = 5;
                menuHasSide     = true;
                break;
            default:
                break;
        }
        if (menuItems == null) return;
        menuX               = 1;
        menuY               = 80;

        menuScrollable     = menuItems.length > 5;
        visibleRows        = 5;
        if (!menuScrollable) visibleRows = menuItems.length;
        menuY = 80 - (visibleRows >> 1) * 12 - 4;

        menuReady           = true;
    }

    private int findMenuIndex(int itemId) {
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] == itemId) return i;
        }
        return 0;
    }

    private int getHandStringId(int index) {
        if (playerBatHand[bowlingSide][index] == 0) return 65;
        return 64;
    }

    private int getBowlerStyle(int index) {
        if (playerBowlStyle[bowlingSide][index] == 0)  return 51;
        if (playerBowlStyle[bowlingSide][index] == 2)  return 52;
        if (playerBowlStyle[bowlingSide][index] == 1)  return 53;
        return 54;
    }

    private boolean handleMenuAction(int itemId) {
        if (currentSubState == 27) {
            selectBowler(itemId);
            return true;
        }

        stopAllSounds();
        switch (itemId) {

            case 4:
                stopAllSounds();
                backGraphics.setClip(0, 0, 128, 160);
                clearBackBuffer();
                matchInProgress = false;
                loadStep = 0;
                resetMatchState();
                viewMode = 0;
                repaint();
                screenDirty = false;
                drawImageBackground();
                selectedTeam = 0;
                if (!isTournament) {
                    menuReady = false;
                    setScreen(3);
                    setSubState(63);
                    screenDirty = false;
                } else {
                    setScreen(0);
                    setSubState(25);
                    nextScreen = 3;
                    nextSubState = 63;
                }
                return false;
            case 5:
                stopAllSounds();
                clearBackBuffer();
                menuReady = false;
                setScreen(1);
                setSubState(40);
                break;
            case 8:
                needsRedraw = true;
                menuReady = false;
                setSubState(33);
                screenDirty = false;
                break;
            case 9:
                setScreen(9);
                screenDirty = false;
                break;
            case 10:
                setScreen(10);
                setSubState(0);
                screenDirty = false;
                break;
            case 11:
                setScreen(16);
                screenDirty = false;
                break;
            case 19:
                if (roundCursor == -1) {
                    clearBackBuffer();
                    nextScreen = 3;
                    nextSubState = 62;
                    menuReady = false;
                    setScreen(nextScreen);
                    setSubState(nextSubState);
                    break;
                }
                clearBackBuffer();
                setScreen(4);
                setSubState(84);
                break;
            case 20:
                menuReady = false;
                setScreen(1);
                setSubState(41);
                break;
            case 22:
                setScreen(4);
                setSubState(74);
                resetMatchState();
                break;
            case 24:
                setScreen(4);
                setSubState(71);
                break;
            case 28: {
                if (soundEnabled) soundEnabled = false;
                else soundEnabled = true;
                int sel = findMenuIndex(itemId);
                if (soundEnabled) {
                    playSound(3);
                    voicePlayed = true;
                    menuSubValues[sel] = 0;
                    break;
                }
                menuSubValues[sel] = 1;
                voicePlayed = false;
                stopAllSounds();
                soundEnabled = false;
                break;
            }
            case 35:
                needsRedraw = true;
                setScreen(savedScreen);
                setSubState(savedSubState);
                stopAllSounds();
                voicePlayed = false;
                break;
            case 36:
                stopAllSounds();
                menuReady = false;
                keysPressed = 0;
                setScreen(45);
                voicePlayed = false;
                break;
            case 45: {
                Collision.vibrationEnabled = !Collision.vibrationEnabled;
                int sel = findMenuIndex(itemId);
                menuSubValues[sel] = 0;
                if (!Collision.vibrationEnabled)  menuSubValues[sel] = 1;
                break;
            }
            case 55:
                Collision.aroundWicket = 1 - Collision.aroundWicket;
                menuSubValues[findMenuIndex(itemId)] = Collision.aroundWicket;
                break;
            case 56:
                setScreen(7);
                setSubState(47);
                needsRedraw = true;
                gameLoaded = true;
                Collision.aroundWicket = 0;
                break;
            case 57:
                setScreen(7);
                setSubState(47);
                needsRedraw = true;
                gameLoaded = true;
                Collision.aroundWicket = 1;
                break;
            case 70:
                clearBackBuffer();
                stopAllSounds();
                loadStep = 0;
                voicePlayed = false;
                setScreen(0);
                setSubState(25);
                nextScreen = 5;
                nextSubState = 43;
                menuBackground = null;
                break;
            case 71:
                clearBackBuffer();
                stopAllSounds();
                loadStep = 0;
                voicePlayed = false;
                setScreen(0);
                setSubState(25);
                nextScreen = 7;
                nextSubState = 47;
                resetSelection();
                menuBackground = null;
                break;
            case 73:
                updateRoundPhase();
                setScreen(4);
                setSubState(79);
                break;
            default:
                break;
        }

        return true;
    }

    private void resetSelection() {
        for (int i = 0; i < bowlerSelectCount.length; i++)
            bowlerSelectCount[i] = 0;
        lastSelectedBowler = -1;
        bowlerSelectedCount = 0;

        System.out.println("initBowlerSeclectedList..............");
    }

    private void countSelectedBowlers() {
        if (lastSelectedBowler > -1) {
            bowlerSelectedCount = 1;
            for (int i = 0; i < bowlerSelectCount.length; i++) {
                if (bowlerSelectCount[i] >= 2)
                    bowlerSelectedCount++;
            }
            System.out.println("_iBowlerSelectedCount: " + bowlerSelectedCount);
        }
    }

    private void selectBowler(int itemId) {
        this.lastBowlerPick = itemId;
        bowlerSelectCount[itemId]++;
        lastSelectedBowler = itemId;
        countSelectedBowlers();
        if (bowlerSelectCount[itemId] >= 2)
            bowlerSelectedCount--;

        if (playerBowlStyle[bowlingSide][itemId] == 0)  Collision.bowlerType = 1;
        else if (playerBowlStyle[bowlingSide][itemId] == 2) Collision.bowlerType = 3;
        else if (playerBowlStyle[bowlingSide][itemId] == 1) Collision.bowlerType = 2;

        if (playerBatHand[bowlingSide][itemId] == 0) Collision.bowlerHand = 0;
        else  Collision.bowlerHand = 2;

        Collision.aroundWicket = 0;

        needsRedraw = true;
        setScreen(7);
        setSubState(47);
        stopAllSounds();
        voicePlayed = false;
    }

    private void handleConfirmAction(int screen, int substate) {
        if ((keysPressed & (0x8000)) !=  0) {
            menuReady = false;
            setScreen(screen);
            setSubState(substate);
        }
    }

    private void drawSplash() {
        backGraphics.drawImage(splashImage, 64, 80, 3);
        if (loadStep++ < 15) {
            fontRenderer.setFrame(1);
            String confirmPrompt = menuStrings[4];
            fontRenderer.drawText(backGraphics, confirmPrompt, 64 - (fontRenderer.measureWidth(confirmPrompt) >> 1), 140);
        } else if (loadStep > 30) { loadStep = 0; }
        if ((keysPressed & (0xfbfff)) !=  0) {
            splashImage = null; setScreen(1); setSubState(26);
        }

        drawSoftkeys(23, 23);
    }

    private static void drawPitchBackdrop(Graphics g, int cx, int cy) {
        backGraphics.setColor(6797901);
        backGraphics.fillRect(0, 0, 128, 160);
        backGraphics.setColor(13483134);
        backGraphics.fillRect(45 + cx, 37 + cy - 16, 38, 85);

        fielderSprite.drawFrame(g, 0, cx + 64, cy + 80 - 16, 0, 0, 0);
        backGraphics.setColor(15790320);
        backGraphics.fillRect(46 + cx, 37 + cy + 2 - 16, 34, 1);
        backGraphics.fillRect(46 + cx, 37 + cy + 6 - 16, 34, 1);
        backGraphics.fillRect(46 + cx, 37 + cy + 75 - 16, 34, 1);
        backGraphics.fillRect(41 + cx, 37 + cy + 80 - 16, 46, 1);
    }

    public static final void drawOverlays(boolean showBatter, boolean showBowlBat) {
        if (showBatter) {
            if (getBowlerSide() != 0 && getBowlerSide() != 3)
                sceneActors[2].sprite.drawFrame(backGraphics, 8, 40, 90 + bounceOffset, 0, 0, 0);
            else
                sceneActors[2].sprite.drawFrame(backGraphics, 8, 78, 90 + bounceOffset, 0, 0, 0);
        }
        if (showBowlBat) {
            if (Collision.aroundWicket == 1 && Collision.bowlerType == 2) {
                stadiumSprite.drawSequence(backGraphics, 0, 2, 60, 104 + bounceOffset, 0, 0, 0);
                return;
            }
            stadiumSprite.drawSequence(backGraphics, 0, 2, 60, 94 + bounceOffset, 0, 0, 0);
        }
    }

    private void loadIntroSprite() {
        if (introSprite == null) {
            loadLibrary("/s");
            introSprite = createSprite(0, 0, null);
            clearLibraryEntry(0);
            unloadLibrary();
            loadLibrary("/g");
            fielderSprite = createSpriteWithFlag(0, 0, null, true);
            clearLibraryEntry(0);
            unloadLibrary();
            screenDirty = false;
        }
        if (!screenDirty) {
            clearBackBuffer();
            introSprite.drawFrame(backGraphics, 0, 64, 80, 0, 0, 0);
            screenDirty = true;
            drawProgressBar();
        }
    }

    private void drawSoundPrompt() {
        if (!screenDirty) {
            clearBackBuffer();
            fontRenderer.setFrame(1);
            drawWrappedText(backGraphics, menuStrings[25], 0, 50, true);

            fontRenderer.setFrame(0);
            drawSoftkeys(4, 3);
            screenDirty = true;
        }

        if ((keysPressed & (0x30020)) !=  0) {
            splashImage = loadImage("/splash.png");
            soundEnabled = true;
            setSubState(24);
            lineColor = -65536;
            lineColorAlt = -30929;
            screenDirty = false;
            return;
        }
        if ((keysPressed & (0x8000)) !=  0) {
            splashImage = loadImage("/splash.png");
            soundEnabled = false;
            setSubState(24);
            lineColor = -65536;
            lineColorAlt = -30929;
            screenDirty = false;
        }
    }

    private static void clearBackBuffer() {
        backGraphics.setClip(0, 0, 128, 160);
        backGraphics.setColor(-16777216);
        backGraphics.fillRect(0, 0, 128, 160);
    }

    private void updateCurrentScreen() {
        try {
            switch (currentSubState) {
                case 20:
                case 23:
                    loadIntroSprite();
                    if (Math.abs(System.currentTimeMillis() - screenStartTime) > 3000L) {
                        loadMenuStrings();
                        drawProgressBar();
                    }
                    break;
                case 21:
                    drawSoundPrompt();
                    break;
                case 22:
                    setSubState(21);
                    break;
                case 24:
                    if (soundEnabled && !voicePlayed) { playSound(2); voicePlayed = true; }
                    drawSplash();
                    break;
                case 25:
                    runLoadStep();
                    drawVsBanner(80);
                    drawProgressBar();
                    break;
                case 10000:
                    freeLoadedData();
                    setScreen(1);
                    setSubState(26);
                    break;
                case 10001:
                    freeLoadedData();
                    setScreen(10);
                    setSubState(0);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) { }
    }

    public final void run() {
        if (exitRequested) GloftCRIK.instance.destroyApp(true);
        else {
            if (inputLockCount > 0) inputLockCount--;
            frameDeadline = System.currentTimeMillis() + 18L;
            do Thread.yield(); while (System.currentTimeMillis() < frameDeadline);

            repaint();
            Display.getDisplay(GloftCRIK.instance).callSerially(this);
        }
    }

    public final void paint(Graphics g) {

        // Edge detection: a bit appears in keysPressed only on the first frame its key is down.
        // keysDown 0x20 with keysHeld 0 gives 0x20, and the next frame gives 0 while the key stays
        // held. A key released before any frame saw it held counts as pressed on this frame only.
        keysPressed = keysDown & ~keysHeld;
        keysHeld    = keysDown;
        keysDown   &= ~keysReleased;
        keysReleased = 0;

        try {
            switch (currentScreen) {
                case 0: updateCurrentScreen(); break;
                case 1: handleMenuInput(); break;
                case 3: handleMatchInput(); break;
                case 4:
                    handleStateChange();
                    handleMatchInput();
                    break;
                case 5:
                    updateBattingScreen();
                    break;
                case 7:
                    updateFieldingScreen();
                    break;
                case 9: drawHelpScreen(); break;
                case 10: updateAboutScreen(); break;
                case 12: handleConfirmAction(1, 26); break;
                case 13: handleConfirmAction(1, 26); break;
                case 14:
                    drawPrompt();
                    if (!isPromptDone()) {
                        break;
                    }
                    if (viewMode == 0 && wipeWidth == 159) { sceneActors[1].draw(); }
                    if (wipeWidth >= 160 && (transitionType == 4 || transitionType == 5) || transitionType != 5 && transitionType != 4 && wipeWidth >= 128) {
                        drawCenteredBox(backGraphics, 128, 160, true);
                        Collision.resetScene();
                        setScreen(nextScreen);
                        wipeWidth = 0;
                        Collision.resetInput();
                        break;
                    }
                    if (wipeWidth == 0) { sceneActors[2].reset(); recordBusy = false; }
                    drawWipe(1);
                    break;
                case 16: drawExitConfirm(); break;
                case 45:
                    drawLeaveMatchConfirm();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) { }

        g.drawImage(backBuffer, 0, 0, 0);
        Collision.initialized = false;
    }

    private void updateBattingScreen() {
        if ((keysPressed & (0x10000)) !=  0) {
            stopAllSounds();
            voicePlayed = false;
            setScreen(1);
            setSubState(35);
            menuReady = false;
            return;
        }
        if (cheatsEnabled && (keysPressed & (1)) !=  0) {
            savedScreen = getScreen();
            savedSubState = getSubState();
            setScreen(3);
            setSubState(86);
        }

        if (viewMode == 0) {
            if (currentSubState == 43) {
                Collision.bowlerHand = 0;
                Collision.aroundWicket = 0;
            }
            drawFrame();
        }

        Sprite battingSprite = bowlerSprite;
        needsRedraw = true;

        switch (currentSubState) {

            case 43:
                fieldRedraw = true;
                Collision.shotPlayed = false;
                outcomeShown = false;
                Collision.bowlerHand = 0;
                Collision.aroundWicket = 0;
                needsRedraw = true;
                if (viewMode == 1) {
                    viewMode = 0;
                    needsRedraw = true;
                    redrawTrail = true;
                    drawFrame();
                }
                // A win or loss set from the cheat menu stands.
                if (!isSecondInnings || !inningsOver) checkInningsEnd();
                stopAllSounds();
                voicePlayed = false;
                if (inningsOver) {
                    lastInputTime = System.currentTimeMillis();
                    menuReady = false;
                    setScreen(3);
                    if (isSecondInnings) {
                        setSubState(66);
                        return;
                    }
                    setSubState(64);
                    isSecondInnings = true;
                    return;
                }
                Collision.isGameOver = false;
                Collision.isMenuActive = false;
                viewMode = 0;
                Collision.resetScene();
                Collision.setState(0);
                resetCursor();
                setSubState(44);
                break;
            case 44:
                fieldRedraw = true;
                Collision.setFlashMode(1);
                Collision.drawFlashHints();
                Collision.bowlerHand = 0;
                Collision.aroundWicket = 0;
                setBatterAnimation(Collision.bowlerHand, Collision.aroundWicket);
                batterPos = getBatterPosition(Collision.bowlerHand, Collision.aroundWicket);
                batterX = batterPos[0];
                batterY = batterPos[1];
                if (Collision.bowlerType == 2) {
                    batterAnimSprite.drawSequence(backGraphics, batterAnimId, 0, batterX, batterY + bounceOffset, 0, 0, 0);
                } else {
                    batterAnimSprite.drawSequence(backGraphics, batterAnimId, 0, batterX, batterY + bounceOffset, 0, 0, 0);
                }

                fontRenderer.drawText(backGraphics, "|READY", 64 - (fontRenderer.measureWidth("READY") >> 1), 80);
                if ((keysPressed & (0x20020)) !=  0) {
                    Collision.meterValue = 128;
                    Collision.phase2 = 0;
                    Collision.isPlayerHit = false;
                    Collision.scoreRuns = teamRuns[battingSide];
                    Collision.scoreWickets = wicketsLost[battingSide];
                    setSubState(45);
                    pickOutcome();
                    chooseOutcome();
                    batterPos = getBatterPosition(Collision.bowlerHand, Collision.aroundWicket);
                    batterX = batterPos[0];
                    batterY = batterPos[1];
                    if (Collision.bowlerType == 2) {
                        Collision.releaseOffsetX = SpriteConstants.frameSizes[4 + getBowlerSide()][0];
                        Collision.releaseOffsetY = SpriteConstants.frameSizes[4 + getBowlerSide()][1];
                    } else {
                        Collision.releaseOffsetX = SpriteConstants.frameSizes[getBowlerSide()][0];
                        Collision.releaseOffsetY = SpriteConstants.frameSizes[getBowlerSide()][1];
                    }
                    batterAnimSprite.setAnimation(batterAnimId, batterX, batterY, false);
                    batterSubState = 52;
                    battingSprite.resetSequence(0);
                    Collision.resetInput();
                    setupBallPath();
                    setDefaultBallSpeed();
                }
                break;
            case 45:
                fieldRedraw = true;
                battingSprite.drawSequenceAtAnchor(0, backGraphics, cursorX, cursorY, false);
                handleShotKeys();

                if (viewMode == 0 && battingSprite.isFinished(0)) {
                    setSubState(46);
                }
                if (Collision.bowlerType == 2) {
                    batterAnimSprite.drawSequence(backGraphics, batterAnimId, 0, batterX, batterY + bounceOffset, 0, 0, 0);
                    break;
                }
                batterAnimSprite.drawSequence(backGraphics, batterAnimId, 0, batterX, batterY + bounceOffset, 0, 0, 0);
                break;
            case 46:
                battingSprite.drawSequenceAtAnchor(0, backGraphics, cursorX, cursorY, true);
                handleShotKeys();
                needsRedraw = true;
                updateBallAnimation();
                break;
            default:
                break;
        }

        if (viewMode == 0 && currentSubState != 43) {
            if (batterSubState >= 55 && batterSubState <= 57) {
                sceneActors[1].draw();
                sceneActors[0].draw();
            } else {
                sceneActors[1].draw();
            }
            drawRadar(true);
        }
        drawSoftkeys(23, 36);
    }

    // ball speed follows the power meter frame
    private void setBallSpeedFromPower() {
        // Meter frames rise and fall around 11, so frame 15 counts as 7. Speed is half the power
        // plus 5 (plus 6 for type 3), so frame 15 gives 8. stepCount is therefore at least 5, and
        // the divisions below never divide by zero.
        int power = batterSprite.currSeqFrame[1];
        if (power > 11) {
            power = 22 - power;
        }
        if (Collision.bowlerType == 1) {
            Collision.stepCount = (power >> 1) + 5;
        } else if (Collision.bowlerType == 3) {
            Collision.stepCount = (power >> 1) + 6;
        } else {
            Collision.stepCount = (power >> 1) + 5;
        }
        for (int i = 0; i < 3; i++) {
            Collision.zoneTimes[i] = Collision.zoneFrames[i] / Collision.stepCount;
        }
    }

    private void setDefaultBallSpeed() {
        if (Collision.bowlerType == 1) {
            Collision.stepCount = 7;
        } else if (Collision.bowlerType == 3) {
            Collision.stepCount = 8;
        } else {
            Collision.stepCount = 6;
        }
        for (int i = 0; i < 3; i++) {
            Collision.zoneTimes[i] = Collision.zoneFrames[i] / Collision.stepCount;
        }
    }

    private void setBatterAnimation(int hand, int side) {
        if (Collision.bowlerType == 2) {
            if (getBowlerSide() == 0) {
                batterAnimId = 2;
                return;
            }
            if (getBowlerSide() == 2) {
                batterAnimId = 3;
                return;
            }
            if (getBowlerSide() == 1) {
                batterAnimId = 2;
                return;
            }
            if (getBowlerSide() == 3) {
                batterAnimId = 3;
                return;
            }
        } else {
            if (getBowlerSide() == 0) {
                batterAnimId = 0;
                return;
            }
            if (getBowlerSide() == 2) {
                batterAnimId = 1;
                return;
            }
            if (getBowlerSide() == 1) {
                batterAnimId = 0;
                return;
            }
            if (getBowlerSide() == 3) {
                batterAnimId = 1;
            }
        }
    }

    private int[] getBatterPosition(int hand, int side) {
        int[] pos = new int[2];
        if (Collision.bowlerType == 2) {
            pos[0] = SpriteConstants.framePositions[4 + getBowlerSide()][0];
            pos[1] = SpriteConstants.framePositions[4 + getBowlerSide()][1];
            bowlerFrameThreshold = -7;
        } else {
            pos[0] = SpriteConstants.framePositions[getBowlerSide()][0];
            pos[1] = SpriteConstants.framePositions[getBowlerSide()][1];
            bowlerFrameThreshold = -7;
        }
        return pos;
    }

    /**
     * Ranges over 0..3, because bowlerHand is 0 or 2 and aroundWicket is 0 or 1. It indexes the
     * SpriteConstants tables, shifted by 4 for bowler type 2.
     */
    public static final int getBowlerSide() {
        return Collision.bowlerHand + Collision.aroundWicket;
    }

    private void updateBallAnimation() {
        batterPos = getBatterPosition(Collision.bowlerHand, Collision.aroundWicket);
        batterX = batterPos[0];
        batterY = batterPos[1];
        switch (batterSubState) {
            case 52:
                Collision.isSpin = false;
                batterAnimSprite.updateAnimation(batterAnimId, backGraphics, batterX, batterY + bounceOffset);
                if (Collision.bowlerType == 1) {
                    if (batterAnimSprite.currSeqFrame[batterAnimId] == 5) {
                        batterSubState = 54;
                        return;
                    }
                    break;
                }
                if (batterAnimSprite.currSeqFrame[batterAnimId] == 5) {
                    batterSubState = 54;
                    return;
                }
                break;
            case 54:
                batterAnimSprite.updateAnimation(batterAnimId, backGraphics, batterX, batterY + bounceOffset);
                batterSubState = 55;
                if (Collision.isGameOver) {
                    setPrompt(5);
                    return;
                }
                break;
            case 55:
                if (outcomeShown) {
                    backGraphics.setColor(0, 0, 0);
                    backGraphics.fillRect(0, 200, 176, 15);
                    backGraphics.setColor(255, 255, 255);
                }
                if (batterAnimSprite.isFinished(batterAnimId)) {
                    batterAnimSprite.drawLastFrame(batterAnimId, backGraphics, batterX, batterY + bounceOffset);
                } else {
                    batterAnimSprite.updateAnimation(batterAnimId, backGraphics, batterX, batterY + bounceOffset);
                }
                if (Collision.isIdle && sceneActors[0].getBallY() < 0 || Collision.isLanded && Collision.hasBatted) {
                    if (Collision.isLocked) {
                        return;
                    }
                    sceneActors[1].stop();
                    cameraChanged = true;
                    if (!Collision.ballCounted) {
                        if (Collision.isWicketDown) {
                            markExtraBall();
                        } else {
                            countLegalBall();
                        }
                    }
                    resetCamera();
                    if (currentScreen == 7) {
                        setSubState(47);
                        nextScreen = 7;
                    } else {
                        setSubState(43);
                        nextScreen = 5;
                    }
                    System.out.println("BOWLING_SUBSTATE_BOWLER_ACTION");
                    setScreen(14);
                    batterSubState = 52;
                    return;
                }
                if (Collision.ballInFlight) {
                    batterSubState = 56;
                    return;
                }
                break;
            case 56:
                if (currentScreen == 5) {
                    Collision.isRunning = false;
                } else {
                    Collision.isRunning = true;
                }
                inAnimation = true;
                Collision.isAnimReady = false;
                playSound(3);
                Collision.overthrow = false;
                Collision.runStarted = false;
                Collision.runOut = false;
                Collision.isFielding = false;
                Collision.isSpin = true;
                Collision.boundaryHit = false;
                Collision.isBowlingSetup = false;
                Collision.runsScored = Collision.totalDistance(Collision.aimAngle, Collision.aimDistance, Collision.shotForce);
                sceneActors[0].startShot(Collision.shotHeight, Collision.aimAngle, Collision.aimDistance, Collision.shotForce);
                batterSubState = 57;
                batterAnimSprite.drawLastFrame(batterAnimId, backGraphics, batterX, batterY + bounceOffset);
                return;
            case 57:
                Collision.drawFielders();
                batterAnimSprite.drawLastFrame(batterAnimId, backGraphics, batterX, batterY + bounceOffset);
                if (sceneActors[0].getBallX() > 0 && sceneActors[0].getBallX() < 128 && sceneActors[0].getBallY() > 0 && sceneActors[0].getBallY() < 160 && !Collision.isLanded) {
                    return;
                }
                if (Collision.isLanded) {
                    sceneActors[1].stop();
                    sceneActors[0].setBallX(402);
                    sceneActors[0].setBallY(353);
                    inAnimation = false;
                    if (currentScreen == 7) {
                        setSubState(47);
                        nextScreen = 7;
                    } else {
                        setSubState(43);
                        nextScreen = 5;
                    }
                    setScreen(14);
                    System.out.println("BOWLING_SUBSTATE_WIDE_ANGLE_TO_TOP_VIEW");
                    resetCamera();
                    resetBatters();
                    batterSubState = 52;
                    sceneActors[0].resetBall();
                    viewMode = 0;
                    Collision.isInteractive = false;
                    if (!Collision.ballCounted) {
                        if (Collision.isWicketDown) {
                            markExtraBall();
                            return;
                        }
                        countLegalBall();
                        return;
                    }
                    break;
                }
                // ball left the close-up view: switch to the top-down field view
                sceneActors[1].stop();
                viewMode = 1;
                sceneActors[0].setPosX(350 + sceneActors[0].getBallX() * 8 / 10);
                sceneActors[0].setPosY(316 + sceneActors[0].getBallY() * 110 / 100);
                sceneActors[0].dampen();
                Collision.isInteractive = true;
                sceneActors[5].draw();
                cameraChanged = true;
                Collision.isLowHealth = true;
                batterSubState = 58;
                if (currentScreen == 5) {
                    setCameraTarget(sceneActors[0], true, false);
                } else {
                    chooseCameraTargetBall();
                }
                stopAllSounds();
                voicePlayed = false;
                return;
            case 58: {
                backGraphics.setClip(0, 0, 128, 160);
                updateCamera();
                sceneActors[2].draw();
                returnCameraToBall();
                followFielderOutOfView();
                if (Collision.isLowHealth && Collision.isInRange(Collision.targetCenterX, Collision.targetCenterY) && !Collision.isFielding) {
                    int markerSize = 3;
                    int heightGap = Math.abs(sceneActors[0].getBallY() - sceneActors[0].posY);
                    if (heightGap > 80) {
                        markerSize = 1;
                    } else if (heightGap > 40) {
                        markerSize = 2;
                    }
                    if (Collision.isTargetLocked) {
                        ballSprite.drawSequenceAtAnchor(markerSize, backGraphics, Collision.targetLockX - cameraX, Collision.targetLockY - cameraY, true);
                    } else {
                        ballSprite.drawSequenceAtAnchor(markerSize, backGraphics, Collision.targetCenterX - cameraX, Collision.targetCenterY - cameraY, true);
                    }
                    lastPlayerIndex = Collision.activeFielder;
                    updateCameraTarget();
                } else {
                    updateCameraTarget();
                    if (cameraState == 2) {
                        targetCameraX = sceneActors[0].posX - cameraX;
                        targetCameraY = sceneActors[0].posY - cameraY;
                        cameraTarget = sceneActors[0];
                        cameraState = 0;
                    }
                }
                boolean finished = false;
                if ((Collision.stepCount <= 0 || Collision.isLanded) && (Collision.batsmenRunning || Collision.isCatch)) {
                    finished = true;
                }
                sceneActors[0].draw();
                sceneActors[Collision.activeFielder].draw();
                Collision.drawFielders();
                if (!promptShown) {
                    drawRadar(true);
                }
                drawFielderMarkers();
                drawHeader();
                if (Collision.isAnimReady && Collision.endDelay > 0) {
                    Collision.endDelay--;
                    Collision.isLanded = true;
                    cameraChanged = false;
                } else if (finished || Collision.isAnimReady || sceneActors[0].getBallX() <= -20 || sceneActors[0].getBallY() < -20 || sceneActors[0].getBallX() > 824
                        || sceneActors[0].getBallY() > 824) {
                    Collision.endDelay = 2;
                    inAnimation = false;
                    if (currentScreen == 7) {
                        setSubState(47);
                        nextScreen = 7;
                    } else {
                        setSubState(43);
                        nextScreen = 5;
                    }
                    setScreen(14);
                    System.out.println("BOWLING_SUBSTATE_LOCKED_TO_CAMERA");
                    resetCamera();
                    resetBatters();
                    batterSubState = 52;
                    sceneActors[0].resetBall();
                    viewMode = 0;
                    Collision.isInteractive = false;
                    if (!Collision.ballCounted) {
                        if (Collision.isWicketDown) {
                            markExtraBall();
                        } else {
                            countLegalBall();
                        }
                    }
                }
                if (!Collision.batsmenRunning && !Collision.isCatch && viewMode == 1) {
                    Collision.checkBoundary();
                    return;
                }
                if (!Collision.batsmenRunning && !Collision.isCatch || !Collision.isBatReady || viewMode != 1) {
                    break;
                }
                sceneActors[0].checkStop();
                break;
            }
            default:
                break;
        }
    }

    private void drawFielderMarkers() {
        ballSprite.drawFrame(backGraphics, 2, 2, 2, 0, 0, 0);
        ballSprite.drawFrame(backGraphics, 3, bowlerCamX, 4 + bowlerCamY, 0, 0, 0);
        ballSprite.drawFrame(backGraphics, 3, fielderCamX, 4 + fielderCamY, 0, 0, 0);
    }

    private void setupBallPath() {
        sceneActors[0].predictCrossings(targetX, targetY, 270, 4, 60);
        sceneActors[0].predictLanding(targetX, targetY, 270, 4, 60);
        sceneActors[0].startBatting(targetX - Collision.releaseOffsetX, targetY - Collision.releaseOffsetY, 22, 270, 4, 60);
    }

    private void resetCursor() {
        lastKeyAction = 0;
        cursorX = 50 + 12;
        cursorY = 29 + 14;
    }

    private void drawOverBalls() {
        if (batterSprite == null) {
            return;
        }
        trailHidden = true;
        if (overBalls[0] >= 0 && trailHidden) {
            batterSprite.drawSequence(backGraphics, 20, overBalls[0], 21, 147, 0, 0, 0);
            if (overBalls[1] >= 0) {
                batterSprite.drawSequence(backGraphics, 20, overBalls[1], 16, 148, 0, 0, 0);
                if (overBalls[2] >= 0) {
                    batterSprite.drawSequence(backGraphics, 20, overBalls[2], 11, 147, 0, 0, 0);
                    if (overBalls[3] >= 0) {
                        batterSprite.drawSequence(backGraphics, 20, overBalls[3], 7, 144, 0, 0, 0);
                        if (overBalls[4] >= 0) {
                            batterSprite.drawSequence(backGraphics, 20, overBalls[4], 4, 140, 0, 0, 0);
                            if (overBalls[5] >= 0) {
                                batterSprite.drawSequence(backGraphics, 20, overBalls[5], 2, 135, 0, 0, 0);
                            }
                        }
                    }
                }
            }
            trailHidden = false;
        }
    }

    private void chooseOutcome() {
        int bowlRnd;
        if (Collision.bowlerType != 2 && Collision.bowlerType != 3) {
            bowlRnd = Collision.randomBetween(0, 2);
        } else if (pickedOutcome != 0 && pickedOutcome != 3 && pickedOutcome != 6) {
            if (pickedOutcome != 2 && pickedOutcome != 5 && pickedOutcome != 7) bowlRnd = Collision.randomBetween(0, 4);
            else bowlRnd = Collision.randomBetween(0, 2);
        } else {
            bowlRnd = Collision.randomBetween(3, 4);
        }
        if (bowlRnd != 1) {
            missStreak++;
            if (bowlRnd == 0 || bowlRnd == 4) excessiveHit++;
            if (excessiveHit > 2) {
                if (bowlRnd == 0) bowlRnd++; else if (bowlRnd == 4) bowlRnd--;
            }
            if (missStreak > 4) bowlRnd = 2;
        }
        if (ballsSinceLast > 5) {
            missStreak = 0;
            excessiveHit = 0;
            ballsSinceLast = 0;
        } else ballsSinceLast++;
        sceneActors[0].setAimZone(bowlRnd);
    }

    private void updateAimZone() {
        int direction = batterSprite.currSeqFrame[0];
        if (direction > 4) direction = 8 - direction;
        Collision.aimZone = direction;
        lastSoundSelection = direction;
        needsRedraw = true;
    }

    public final void pickOutcome() {
        viewMode = 0;
        int rnd = Collision.randomBetween(1, 100);
        if (bowlPrompt) {
            bowlPrompt = false;
        }
        bowlAcc = sceneActors[0].computeFielderWeights(teamRuns[battingSide], wicketsLost[battingSide], lastBowlerCategory);
        for (int i = 0; i < 10; i++) {
            if (rnd <= bowlAcc[i]) {
                pickedOutcome = i;
                break;
            }
            pickedOutcome = 5;
        }
        lastBowlerCategory = pickedOutcome;
        int xLimitLow; int xLimitHigh; int yLimitLow; int yLimitHigh;
        switch (pickedOutcome) {
            case 0: case 1: case 2:
                xLimitLow  = 50 + 8 * (pickedOutcome % 3);
                xLimitHigh = xLimitLow + 8;
                yLimitLow  = 29;
                yLimitHigh = 38;
                break;
            case 3: case 4: case 5:
                if (getBowlerSide() != 0 && getBowlerSide() != 3) {
                    xLimitLow  = 53 + 7 * (pickedOutcome % 3);
                } else {
                    xLimitLow  = 50 + 7 * (pickedOutcome % 3);
                }
                xLimitHigh = xLimitLow + 7;
                yLimitLow  = 38;
                if (Collision.bowlerType == 2)
                    yLimitHigh = 43;
                else
                    yLimitHigh = 47;
                break;
            case 6: case 7: case 8:
                if (getBowlerSide() != 0 && getBowlerSide() != 3) {
                    xLimitLow  = 56 + 6 * (pickedOutcome % 3);
                } else {
                    xLimitLow  = 50 + 6 * (pickedOutcome % 3);
                }
                xLimitHigh = xLimitLow + 6;
                if (Collision.bowlerType == 2) {
                    yLimitLow  = 43;
                    yLimitHigh = 47;
                } else {
                    yLimitLow  = 47;
                    yLimitHigh = 55;
                }
                break;
            case 9:
                if (Collision.bowlerType != 2) {
                    xLimitLow  = 56;
                    xLimitHigh = 62;
                    yLimitLow  = 55;
                    yLimitHigh = 58;
                    break;
                }
                xLimitLow  = 50 + 7 * (pickedOutcome % 3);
                xLimitHigh = xLimitLow + 7;
                yLimitLow  = 38;
                yLimitHigh = 43;
                break;
            default:
                xLimitLow  = 50 + 7 * (pickedOutcome % 3);
                xLimitHigh = xLimitLow + 7;
                yLimitLow  = 38;
                if (Collision.bowlerType == 2) yLimitHigh = 43;
                else yLimitHigh = 47;
                break;
        }
        targetX = cursorX = Collision.randomBetween(xLimitLow, xLimitHigh);
        targetY = cursorY = Collision.randomBetween(yLimitLow, yLimitHigh);
    }

    public final void moveCursor(int cursorDx, int cursorDy) {
        if (cursorDx == 0 && cursorDy == 0) {
            return;
        }
        int moveX = cursorDx * 2;
        int moveY = cursorDy * 2;
        if (cursorX + moveX > 50 && cursorX + moveX < 74)
            cursorX += moveX;
        if (cursorY + moveY > 29 && cursorY + moveY < 53)
            cursorY += moveY;
        needsRedraw = true;
    }

    private void updateFieldingScreen() {

        if (!gameLoaded) { return; }
        int firePressed = 0;
        if ((keysPressed & (0x20020)) !=  0) { firePressed = 1; }
        if ((keysPressed & (0x10000)) !=  0) {
            stopAllSounds();
            voicePlayed = false;
            setScreen(1);
            setSubState(35);
            menuReady = false;
            return;
        }
        if (cheatsEnabled && (keysPressed & (1)) !=  0) {
            savedScreen = getScreen();
            savedSubState = getSubState();
            setScreen(3);
            setSubState(86);
        }

        if (batterSubState != 58) {
            if (viewMode != 1) drawFrame();

            Collision.bowlerIndex = lastBowlerPick;
            Collision.bowlerHand = playerBatHand[bowlingSide][lastBowlerPick];
            // Stored hands 0 and 1 become 0 and 2 so that getBowlerSide can add the wicket side.
            if (Collision.bowlerHand == 1) Collision.bowlerHand = 2;
            setBatterAnimation(Collision.bowlerHand, Collision.aroundWicket);
            batterPos = getBatterPosition(Collision.bowlerHand, Collision.aroundWicket);
            batterX = batterPos[0];
            batterY = batterPos[1];

            if (currentSubState != 49) {
                batterAnimSprite.drawSequence(backGraphics, batterAnimId, 0, batterX, batterY + bounceOffset, 0, 0, 0);
                ballSprite.drawFrame(backGraphics, 4, batterX + fieldSpots[batterAnimId][0],
                        batterY - fieldSpots[batterAnimId][1], 0, 0, 0);
            }

            batterSprite.drawFrame(backGraphics, 4, cursorAnchorX, cursorAnchorY, 0, 0, 0);
            drawOverBalls();
        }
        Sprite fieldingSprite = batterSprite;
        needsRedraw = true;
        switch (currentSubState) {
            case 47:
                fieldRedraw = true;
                if (viewMode == 1) {
                    viewMode = 0;
                    resetCamera();
                    needsRedraw = true;
                    redrawTrail = true;
                    drawFrame();
                    batterSprite.resetSequence(0);
                    batterSprite.resetSequence(1);
                }
                stopAllSounds();
                voicePlayed = false;
                checkInningsEnd();

                if (inningsOver) {
                    lastInputTime = System.currentTimeMillis();
                    menuReady = false;
                    setScreen(3);
                    if (isSecondInnings) {
                        setSubState(66);
                        return;
                    }
                    isSecondInnings = true;
                    setSubState(64);
                    return;
                }
                if (overNeedsReset) {
                    menuReady = false;
                    setScreen(1);
                    setSubState(27);
                    overNeedsReset = false;
                    return;
                }
                outcomeShown = false;
                lastKeyAction = 0;
                Collision.isGameOver = false;
                Collision.isMenuActive = false;
                Collision.setState(5);
                viewMode = 0;
                resetCursor();
                fieldingSprite.setAnimation(2, 89, 80, true);
                Collision.aimZone = 2;
                setSubState(53);
                break;
            case 49:
                fieldRedraw = true;
                if (batterSubState != 58) {
                    needsRedraw = true;
                    if (!outcomeShown && (batterSprite.isFinished(1) || firePressed != 0)) {
                        batterSprite.stopAtEnd(1);
                        int power = batterSprite.currSeqFrame[1];
                        if (power > 9) {
                            power = 18 - power;
                        }
                        // overpowered delivery counts as an extra
                        if (power >= 8) {
                            Collision.isGameOver = true;
                            setPrompt(5);
                            recordBowlingOutcome(1, 1);
                        }
                        outcomeShown = true;
                        setBallSpeedFromPower();
                    }

                    if (batterAnimSprite.currSeqFrame[batterAnimId] >= bowlerFrameThreshold) {
                        batterSprite.drawSequenceAtAnchor(1, backGraphics, cursorAnchorX, cursorAnchorY, true);
                    }
                    drawOverBalls();
                    batterSprite.drawCurrent(0, backGraphics);
                    fieldingSprite.drawLastFrame(2, backGraphics, cursorX, cursorY);

                    if (!batterSprite.isFinished(1)) {
                        if (Collision.bowlerType == 2) {
                            batterAnimSprite.drawSequence(backGraphics, batterAnimId, 0, batterX, batterY + bounceOffset, 0, 0, 0);
                        } else {
                            batterAnimSprite.drawSequence(backGraphics, batterAnimId, 0, batterX, batterY + bounceOffset, 0, 0, 0);
                        }
                    }
                }
                if (batterSprite.isFinished(1)) {
                    updateBallAnimation();
                }
                break;
            case 50:
                fieldRedraw = true;
                batterSprite.drawSequenceAtAnchor(0, backGraphics, cursorAnchorX, cursorAnchorY, true);
                fieldingSprite.drawLastFrame(2, backGraphics, cursorX, cursorY);
                updateAimZone();
                if (firePressed != 0) {
                    batterSubState = 52;
                    setSubState(49);
                    batterSprite.setAnimation(1, cursorAnchorX, cursorAnchorY, false);
                    setBatterAnimation(Collision.bowlerHand, Collision.aroundWicket);
                    batterPos = getBatterPosition(Collision.bowlerHand, Collision.aroundWicket);
                    batterX = batterPos[0];
                    batterY = batterPos[1];
                    batterAnimSprite.setAnimation(batterAnimId, batterX, batterY + bounceOffset, false);
                    updateAimZone();
                    setupBallPath();
                }
                break;
            case 51:
                fieldRedraw = true;
                handleDirectionKeys();

                fieldingSprite.drawSequenceAtAnchor(2, backGraphics, cursorX, cursorY, true);

                if (firePressed != 0) {
                    if (Collision.bowlerType == 2) {
                        Collision.releaseOffsetX = SpriteConstants.frameSizes[4 + getBowlerSide()][0];
                        Collision.releaseOffsetY = SpriteConstants.frameSizes[4 + getBowlerSide()][1];
                    } else {
                        Collision.releaseOffsetX = SpriteConstants.frameSizes[getBowlerSide()][0];
                        Collision.releaseOffsetY = SpriteConstants.frameSizes[getBowlerSide()][1];
                    }

                    fieldingSprite.stopAtEnd(2);

                    // accurate release lands on the cursor, otherwise scatter around it
                    if (fieldingSprite.currSeqFrame[2] > 3 && fieldingSprite.currSeqFrame[2] < 12) {
                        targetX = cursorX; targetY = cursorY;
                    } else {
                        targetX = Collision.randomBetween(cursorX - 6, cursorX + 6);
                        targetY = Collision.randomBetween(cursorY - 1, cursorY + 1);
                    }
                    Collision.resetInput();
                    setSubState(50);
                    batterSprite.setAnimation(0, cursorAnchorX, cursorAnchorY, false);
                    fieldingSprite.setSequenceFrame(0, 2);
                    Collision.aimZone = 2;
                }
                break;
            case 53:
                fieldRedraw = true;
                String text = "|READY";
                fontRenderer.drawText(backGraphics, text, 64 - (fontRenderer.measureWidth(text) >> 1), 49);

                if (firePressed != 0) {
                    Collision.meterValue = 128;
                    Collision.phase2 = 0;
                    Collision.isPlayerHit = false;
                    Collision.scoreRuns = teamRuns[battingSide];
                    Collision.scoreWickets = wicketsLost[battingSide];
                    setSubState(51);
                }
                break;
            default:
                break;
        }
        if (viewMode == 0 && currentSubState != 47) {
            if (batterSubState >= 55 && batterSubState <= 57) {
                sceneActors[1].draw();
                sceneActors[0].draw();
            } else {
                sceneActors[1].draw();
            }
        }
        drawSoftkeys(23, 36);
    }

    public final void loadAboutText() {
        Vector lines = new Vector();
        textTable = loadStringTable("/aboutmaster0.str");
        for (int i = 1; i < 110; i++) {
            lines.addElement(textTable[i]);
        }
        aboutLines = new String[lines.size()];
        lines.copyInto(aboutLines);
        textTable = null;
    }

    public final void drawAboutScreen() {
        drawImageBackground();
        drawTitle("ABOUT");
        for (int line = aboutScroll; line < aboutScroll + 10; line++) {
            int lineY = 30 + (line - aboutScroll) * 10;
            String text = aboutLines[line];
            if (line == 8) {
                text = text + " " + GloftCRIK.instance.getAppProperty("MIDlet-Version");
            }
            // a trailing '~' marks a highlighted line
            if (aboutLines[line].endsWith("~")) {
                fontRenderer.setFrame(1);
                text = text.substring(0, text.length() - 1);
            } else {
                fontRenderer.setFrame(0);
            }
            fontRenderer.drawText(backGraphics, text, 128 - fontRenderer.measureWidth(text) >> 1, lineY);
            if (line + 1 >= aboutLines.length) {
                break;
            }
        }
        drawSoftkeys(21, 22);
    }

    private void updateAboutScreen() {
        switch (currentSubState) {
            case 0:
                loadAboutText();
                setSubState(1);
                aboutScroll = 0;
                return;
            case 1:
                if ((keysPressed & 0x10000) != 0) {
                    if (aboutScroll + 10 < aboutLines.length) {
                        aboutScroll += 10;
                    } else {
                        aboutScroll = 0;
                    }
                } else if ((keysPressed & 0x8000) != 0) {
                    aboutLines = null;
                    menuReady = false;
                    screenDirty = false;
                    setScreen(1);
                    setSubState(26);
                    return;
                }
                drawAboutScreen();
                break;
            default:
                break;
        }
    }

    public final void drawTitle(String title) {
        int titleX = 119 - fontRenderer.measureWidth(title);
        fontRenderer.setFrame(0);
        fontRenderer.drawText(backGraphics, title, titleX, 3);
    }

    private void drawHelpScreen() {
        if ((keysPressed & 0x8000) != 0) {
            menuReady = false;
            screenDirty = false;
            setScreen(1);
            setSubState(26);
            return;
        }
        if (screenDirty) {
            return;
        }
        drawImageBackground();
        fontRenderer.drawTextAnchored(backGraphics, "|HELP", 64, 2, 1);
        fontRenderer.drawTextAnchored(backGraphics, "|BATTING:", 64, 12, 1);
        fontRenderer.drawTextAnchored(backGraphics, "|2 : |" + menuStrings[61], 64, 32, 1);
        fontRenderer.drawTextAnchored(backGraphics, "|5 : |" + menuStrings[68], 64, 42, 1);
        fontRenderer.drawTextAnchored(backGraphics, "|8 : |" + menuStrings[61], 64, 52, 1);
        fontRenderer.drawTextAnchored(backGraphics, "|BOWLING:", 64, 72, 1);
        fontRenderer.drawTextAnchored(backGraphics, "|2,4,6,8 : |SELECT TIP", 64, 92, 1);
        fontRenderer.drawTextAnchored(backGraphics, "POINT", 64, 102, 1);
        fontRenderer.drawTextAnchored(backGraphics, "|5 : |SELECT/THROW", 64, 112, 1);
        screenDirty = true;
        drawSoftkeys(21, 23);
    }

    public final void showNotify() {
        if ((currentScreen == 0 && currentSubState == 24) ||
                (currentScreen == 1 && currentSubState == 26)) {
            playSound(2);
            voicePlayed = true;
        }
        screenDirty = false;
    }

    public final void hideNotify() {
        stopAllSounds();
        if (currentScreen == 7 || 5 == currentScreen) {
            savedScreen = currentScreen;
            savedSubState = currentSubState;
            setScreen(1);
            setSubState(35);
            menuReady = false;
        }
    }

    public final Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * All edges count as inside, so (32, 40, 64, 80) covers x 32..96 and y 40..120.
     */
    public static final boolean isInRect(int x, int y, int left, int top,
                                         int width, int height) {
        if (x >= left && x <= left + width && y >= top && y <= top + height) {
            return true;
        }
        return false;
    }

    public CricketCanvas() {
        setFullScreenMode(true);
        setFullScreenMode(true);
        setScreen(0);
        setSubState(20);
        screenStartTime = System.currentTimeMillis();
        new Thread(this).start();
    }
}
