/*
 * Plays one quick match through to its result, then calls the game's rule methods directly. The
 * match test writes 35 into oversFaced to cut each innings short, and plays on with playUntil,
 * which presses its keys in rounds until the wanted screen and sub-state appear. The rule tests
 * sort after it by name; they set scores, sides and flags through Host, call one method, and read
 * the fields it changed. The fielding test swaps in its own actor array and puts the game's back
 * afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick match from the main menu to the result, then the rules it rests on. The rule tests run
 * with the canvas idle (screen -1, which paint passes over) on the teams the match loaded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickMatchTest {

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Host.start();
        assertTrue("sound question", Host.waitForState(20000, 0, 21));
        // Fire answers the sound question, then a second fire leaves the splash for the main menu
        // (1,26).
        Host.press(Host.FIRE);
        assertTrue("splash", Host.waitForState(5000, 0, 24));
        Host.press(Host.FIRE);
        assertTrue("main menu", Host.waitForState(5000, 1, 26));
    }

    static byte balls(int side) throws Exception {
        // oversFaced holds the balls each side has faced as bytes, so six overs is 36.
        return Array.getByte(Host.get("CricketCanvas", "oversFaced"), side);
    }

    static int runs(int side) throws Exception {
        return Array.getInt(Host.get("CricketCanvas", "teamRuns"), side);
    }

    /** Plays deliveries with the given keys until the state is reached. */
    static boolean playUntil(long ms, int screen, int subState, int... keys) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The state is checked before each round, and each round presses every key once, so the
        // loop can run past ms by one round.
        while (System.currentTimeMillis() < end) {
            if (Host.screen() == screen && Host.subState() == subState) return true;
            for (int k : keys) Host.press(k);
        }
        return false;
    }

    @Test
    public void job_quickMatchFromMenuToResult() throws Exception {
        Host.press(Host.FIRE);                       // QUICK MATCH
        assertTrue(Host.waitForState(3000, 3, 63));
        Host.press(Host.FIRE);                       // the user's team
        Host.press(Host.FIRE);                       // the opponent
        assertTrue("batting screen", Host.waitForState(15000, 5, 44));
        // The user's team is side 0 and bats first.
        assertEquals(0, Host.getInt("CricketCanvas", "battingSide"));

        // The user bats: bowl with fire, swing with 5, until balls are counted.
        long end = System.currentTimeMillis() + 30000;
        // The sleeps give each delivery time to play out, and 30 s bounds the loop.
        while (balls(0) < 2 && System.currentTimeMillis() < end) {
            Host.press(Host.FIRE);
            Thread.sleep(100);
            Host.press('5');
            Thread.sleep(500);
        }
        assertTrue("balls counted", balls(0) >= 2);

        // The last ball of the sixth over ends the innings; the target is shown.
        Array.setByte(Host.get("CricketCanvas", "oversFaced"), 0, (byte) 35);
        // With 35 balls counted, one legal ball remains, since 6 × 6 = 36. Extras may delay it, so
        // playUntil keeps bowling and swinging.
        assertTrue("innings break", playUntil(40000, 3, 64, Host.FIRE, '5'));
        // The first-innings total is kept to check that the second innings leaves it unchanged.
        int firstInnings = runs(0);
        assertTrue("bowler choice", Host.waitForState(15000, 1, 27));
        assertEquals(1, Host.getInt("CricketCanvas", "battingSide"));

        // The user bowls: a bowler, then aim, line and power with fire.
        assertTrue(playUntil(5000, 7, 53, Host.FIRE));
        // The computer's batter stands as the batting side's roster says (stance 1 right, 11 left).
        Thread.sleep(200);
        // Actor 1 is the batter; playerBatHand holds each side's batters' hands, indexed here by
        // the current slot.
        Object batter = Array.get(Host.get("CricketCanvas", "sceneActors"), 1);
        int hand = Array.getByte(Array.get(Host.get("CricketCanvas", "playerBatHand"), 1), Host.getInt("CricketCanvas", "currentBatterSlot"));
        assertEquals(hand == 0 ? 1 : 11, Host.getInt(batter, "animFrame"));
        // Extras alone may pass a small target; else the last ball of the sixth over ends it.
        end = System.currentTimeMillis() + 30000;
        while (balls(1) < 1 && Host.subState() != 66 && System.currentTimeMillis() < end) {
            Host.press(Host.FIRE);
            Thread.sleep(300);
        }
        // If the chase ended early, no ball count is checked. Otherwise exactly one legal ball has
        // been bowled, and the count is moved to the last ball of six overs.
        if (Host.subState() != 66) {
            assertEquals(1, balls(1));
            Array.setByte(Host.get("CricketCanvas", "oversFaced"), 1, (byte) 35);
            assertTrue("result", playUntil(40000, 3, 66, Host.FIRE));
        }
        boolean drawn = (Boolean) Host.get("CricketCanvas", "matchDrawn");
        boolean userWon = (Boolean) Host.get(Host.canvas(), "bowlingSideWon");
        assertEquals(firstInnings, runs(0));
        // The match is drawn exactly when the scores are level. Otherwise the user, bowling
        // second, wins only if side 1 scored less.
        assertEquals(runs(1) == runs(0), drawn);
        if (!drawn) assertEquals(runs(1) < runs(0), userWon);
        assertTrue("back to the menu", Host.waitForState(8000, 1, 26));
    }

    static Object idle() throws Exception {
        // Screen -1 makes paint pass over the canvas, and the sleep lets any frame under way
        // finish before the caller changes state.
        Host.set("CricketCanvas", "currentScreen", -1);
        Thread.sleep(100);
        return Host.canvas();
    }

    /** The batter's sprite, loaded from /bm as a match loads it, with the canvas idle. */
    static Object batterSprite() throws Exception {
        Object c = idle();
        // The library is loaded only while the sprite is created and is unloaded right after, as a
        // match does.
        Host.call("CricketCanvas", "loadLibrary", "/bm");
        Object sprite = Host.call(c, "createSpriteWithFlag", 0, 0, null, false);
        Host.call("CricketCanvas", "unloadLibrary");
        return sprite;
    }

    static void score(int side, int runs, int balls, int wickets) throws Exception {
        // Balls and wickets are stored as bytes and runs as an int.
        Array.setInt(Host.get("CricketCanvas", "teamRuns"), side, runs);
        Array.setByte(Host.get("CricketCanvas", "oversFaced"), side, (byte) balls);
        Array.setByte(Host.get("CricketCanvas", "wicketsLost"), side, (byte) wickets);
    }

    @Test
    public void rule_scoringAndTheOver() throws Exception {
        Object c = idle();
        Host.set("CricketCanvas", "battingSide", 0);
        Host.set("CricketCanvas", "bowlingSide", 1);
        score(0, 0, 0, 0);
        Host.call(c, "resetOverBalls");
        // A fielding outcome of 4 and a bowling outcome of 1 add 5 runs to the batting side
        // without counting a ball.
        Host.call("CricketCanvas", "recordFieldingOutcome", 4, 1);
        Host.call("CricketCanvas", "recordBowlingOutcome", 1, 1);
        assertEquals(5, runs(0));
        assertEquals(0, balls(0));

        // An extra, even as the over's first ball, marks the over without counting a ball or
        // ending the over; five legal balls are counted and the over goes on.
        Host.set("CricketCanvas", "overNeedsReset", false);
        // overNeedsReset false and promptId -1 start the over clean, so the checks below see only
        // what these calls change.
        Host.set("CricketCanvas", "promptId", -1);
        Host.call(c, "markExtraBall");
        for (int i = 0; i < 5; i++) Host.call(c, "countLegalBall");
        assertEquals(5, balls(0));
        // overBalls marks each ball of the over: 0 for the extra, 1 for each legal ball, and -1
        // for a ball not yet bowled.
        assertArrayEquals(new int[] {0, 1, 1, 1, 1, 1}, (int[]) Host.get("CricketCanvas", "overBalls"));
        assertEquals(-1, Host.getInt("CricketCanvas", "promptId"));
        assertFalse((Boolean) Host.get("CricketCanvas", "overNeedsReset"));
        // The sixth completes the over: markers clear and the over prompt shows.
        Host.call(c, "countLegalBall");
        assertEquals(6, balls(0));
        assertEquals(6, Host.getInt("CricketCanvas", "promptId"));
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, (int[]) Host.get("CricketCanvas", "overBalls"));
        assertTrue((Boolean) Host.get("CricketCanvas", "overNeedsReset"));
    }

    @Test
    public void rule_inningsChangeAndResult() throws Exception {
        Object c = idle();
        Host.set("CricketCanvas", "battingSide", 0);
        Host.set("CricketCanvas", "bowlingSide", 1);
        Host.set("CricketCanvas", "userSide", 0);
        Host.set("CricketCanvas", "isSecondInnings", false);
        Host.set("CricketCanvas", "inningsOver", false);
        // 35 balls is one short of six overs, so the first innings goes on; 36 ends it.
        score(0, 40, 35, 2);
        Host.call(c, "checkInningsEnd");
        assertFalse((Boolean) Host.get("CricketCanvas", "inningsOver"));
        score(0, 40, 36, 2);
        Host.call(c, "checkInningsEnd");
        assertTrue("six overs end the innings", (Boolean) Host.get("CricketCanvas", "inningsOver"));

        // Second innings, the computer chasing 40.
        Host.set("CricketCanvas", "isSecondInnings", true);
        Host.set("CricketCanvas", "battingSide", 1);
        Host.set("CricketCanvas", "bowlingSide", 0);
        Host.set("CricketCanvas", "inningsOver", false);
        // At 40 the chase is level and goes on; 41 passes the target of 40.
        score(1, 40, 20, 9);
        Host.call(c, "checkInningsEnd");
        assertFalse((Boolean) Host.get("CricketCanvas", "inningsOver"));
        score(1, 41, 21, 9);
        Host.call(c, "checkInningsEnd");
        assertTrue((Boolean) Host.get("CricketCanvas", "inningsOver"));
        assertFalse("the chase passed: the user lost", (Boolean) Host.get(c, "bowlingSideWon"));

        Host.set("CricketCanvas", "inningsOver", false);
        // Ten wickets end the innings with the chase short, at 30 against 40.
        score(1, 30, 22, 10);
        Host.call(c, "checkInningsEnd");
        assertTrue("all out: the user won", (Boolean) Host.get(c, "bowlingSideWon"));

        // Passing the target on ball 36 wins for the chasing side and is not a draw.
        score(1, 41, 36, 3);
        Host.call(c, "checkInningsEnd");
        assertFalse("the chase passed on the last ball: the user lost", (Boolean) Host.get(c, "bowlingSideWon"));

        Host.set("CricketCanvas", "inningsOver", false);
        score(1, 40, 36, 3);
        Host.call(c, "checkInningsEnd");
        assertTrue("level after six overs", (Boolean) Host.get("CricketCanvas", "matchDrawn"));
        assertTrue("level after six overs ends the match", (Boolean) Host.get("CricketCanvas", "inningsOver"));
    }

    @Test
    public void rule_bowlerChoice() throws Exception {
        Object c = idle();
        Host.set("CricketCanvas", "bowlingSide", 1);
        // resetSelection clears the bowler picks, and sub-state 27 makes setupMenu build the
        // bowler list into menuItems.
        Host.call(c, "resetSelection");
        Host.set("CricketCanvas", "currentSubState", 27);
        Host.call(c, "setupMenu");
        int[] items = (int[]) Host.get(c, "menuItems");
        byte[] styles = (byte[]) Array.get(Host.get("CricketCanvas", "playerBowlStyle"), 1);
        int eligible = 0;
        for (int i = 0; i < 10; i++) {
            // Style codes 0 to 2 are bowlers, and anything higher is a non-bowler, which the build
            // writes as 15.
            if (styles[items[i]] > 2) fail("a non-bowler is listed");
        }
        // Each team has exactly 10 bowlers, which matches the build's rule of one non-bowler per
        // team.
        for (byte s : styles) if (s <= 2) eligible++;
        assertEquals(10, eligible);

        // A bowler may not bowl two overs running, nor more than two overs.
        int a = items[0], b = items[1];
        // Picking a, b, a gives a two overs, and a also bowled the last one.
        Host.call(c, "selectBowler", a);
        Host.call(c, "selectBowler", b);
        Host.call(c, "selectBowler", a);
        Host.set("CricketCanvas", "currentSubState", 27);
        Host.call(c, "setupMenu");
        // The listed part of menuItems is 10 minus bowlerSelectedCount, so after a's second over 9
        // remain.
        int shown = 10 - Host.getInt(c, "bowlerSelectedCount");
        assertEquals(9, shown);
        items = (int[]) Host.get(c, "menuItems");
        for (int i = 0; i < shown; i++) {
            assertNotEquals("the last bowler", a, items[i]);
        }
        // After another bowler's over, a is no longer the last bowler, but must stay off the list
        // for having bowled two overs.
        Host.call(c, "selectBowler", items[0]);
        Host.set("CricketCanvas", "currentSubState", 27);
        Host.call(c, "setupMenu");
        items = (int[]) Host.get(c, "menuItems");
        shown = 10 - Host.getInt(c, "bowlerSelectedCount");
        for (int i = 0; i < shown; i++) {
            assertNotEquals("two overs bowled", a, items[i]);
        }
    }

    /** The ball hits the batter anywhere on a module wider and taller than 127 px. */
    @Test
    public void rule_theBallHitsAWideModuleAcrossItsWidth() throws Exception {
        Object sprite = batterSprite();
        // Follows animation 0's first aframe to its frame, that frame's first fmodule, and then
        // its module; & 0xff reads the stored bytes as unsigned indices.
        int aframe = Array.getShort(Host.get(sprite, "animFrameStart"), 0);
        int fm = Array.getShort(Host.get(sprite, "frameModuleStart"), Array.getByte(Host.get(sprite, "aframeFrame"), aframe) & 0xff);
        int module = Array.getByte(Host.get(sprite, "fmModule"), fm) & 0xff;
        // 200 stored in a byte reads as -56 when signed, so the hit at offset 150 lands inside
        // only if the sprite reads width and height unsigned.
        Array.setByte(Host.get(sprite, "moduleW"), module, (byte) 200);
        Array.setByte(Host.get(sprite, "moduleH"), module, (byte) 200);
        // The module's origin is the sum of the aframe and fmodule offsets, so 150 px past it lies
        // inside a 200 px box.
        int x = Array.getByte(Host.get(sprite, "aframeOffsetX"), aframe) + Array.getByte(Host.get(sprite, "fmOffsetX"), fm);
        int y = Array.getByte(Host.get(sprite, "aframeOffsetY"), aframe) + Array.getByte(Host.get(sprite, "fmOffsetY"), fm);
        assertTrue((Boolean) Host.call(sprite, "collides", 0, 0, 0, x + 150, y + 150));
    }

    /** A stroke's last frame is held as its shot; one its shot type doesn't allow left the delivery stuck. */
    @Test
    public void rule_strokesEndOnAnAllowedShot() throws Exception {
        Object sprite = batterSprite();
        int[][] options = (int[][]) Host.get("Collision", "shotOptions");
        Host.set("CricketCanvas", "battingSide", 0);
        // Batter slot 0 of side 0, whose hand the loop sets to 0 and then to 1.
        Host.set("CricketCanvas", "currentBatterSlot", (byte) 0);
        for (int hand = 0; hand < 2; hand++) {
            Array.setByte(Array.get(Host.get("CricketCanvas", "playerBatHand"), 0), 0, (byte) hand);
            for (int t = 1; t < options.length; t++) {
                // For each shot type from 1, selectShotFrame puts the stroke animation into
                // animFrame, and that animation's last frame index must be one listed in
                // shotOptions for the type.
                Host.set("Collision", "shotType", t);
                Host.call("Collision", "selectShotFrame");
                int last = (Integer) Host.call(sprite, "getSequenceLength", Host.getInt("Collision", "animFrame")) - 1;
                boolean allowed = false;
                for (int o : options[t]) allowed |= o == last;
                assertTrue("shot type " + t + ", hand " + hand + ", last frame " + last, allowed);
            }
        }
    }

    /** A fielder reaching the ball throws or picks up by its height; a damped flight still ends at its published target. */
    @Test
    public void rule_fieldingReachAndDampedFlight() throws Exception {
        ClassLoader game = idle().getClass().getClassLoader();
        Class<?> actor = game.loadClass("Collision");
        // A 16-slot actor array holds the ball at slot 0 and the fielder at slot 5, the slot that
        // activeFielder names.
        Object[] actors = (Object[]) Array.newInstance(actor, 16);
        java.lang.reflect.Constructor<?> make = actor.getConstructor(int.class, game.loadClass("Sprite"));
        Object ball = actors[0] = make.newInstance(0, null);
        Object fielder = actors[5] = make.newInstance(1, null);
        // The game's own actors are kept and restored at the end.
        Object before = Host.get("CricketCanvas", "sceneActors");
        Host.set("CricketCanvas", "sceneActors", actors);
        Host.set("Collision", "activeFielder", 5);
        Host.set("Collision", "isTargetLocked", false);
        Host.set(fielder, "posX", 400);
        Host.set(fielder, "posY", 400);
        Host.call(ball, "setBallX", 400);
        Host.call(ball, "setBallY", 400);
        // The ball's ground point is (400,400), so posY 385 puts it 15 above that point and 395
        // puts it 5 above.
        Host.set(ball, "posY", 385);
        Host.call("Collision", "checkCatchHeight");
        assertTrue("15 high: a throw", (Boolean) Host.get("Collision", "isFieldFar"));
        Host.set(ball, "posY", 395);
        Host.call("Collision", "checkCatchHeight");
        assertTrue("5 high: a pick-up", (Boolean) Host.get("Collision", "isFieldMid"));

        // Dampened part-way, the flight's published target is where the ball then stops.
        Host.set("Collision", "isSideShot", false);
        Host.call(ball, "setPosX", 300);
        Host.call(ball, "setPosY", 300);
        // The shot runs from (300,300) towards (400,350). After dampen follows advanceShot(40),
        // targetCenter must match where the ball stops after advanceShot(100).
        Host.call(ball, "setRunTarget", 400, 350);
        Host.call(ball, "advanceShot", 40);
        Host.call(ball, "dampen");
        Host.call(ball, "advanceShot", 100);
        // The tolerance of 2 allows for rounding in the flight.
        assertEquals(Host.getInt(ball, "posX"), Host.getInt("Collision", "targetCenterX"), 2);
        assertEquals(Host.getInt(ball, "posY"), Host.getInt("Collision", "targetCenterY"), 2);
        Host.set("CricketCanvas", "sceneActors", before);
    }
}
