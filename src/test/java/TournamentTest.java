/*
 * Plays the tournament through the host in two ways: by keys through the real menus, and by
 * writing canvas fields and calling the game's own methods so that only the rule under test runs.
 * Apart from the first test, each test first parks the game on an idle screen so its loop does not
 * move the state while fields are written. Menus are walked by item id, not by position, and waits
 * check a screen and sub-state pair. Saved fields are read as copies, so a snapshot does not
 * change when the game changes the live arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The tournament from a new start to its champion, and its save across restarts. The
 * test whose name starts with "a" runs first (name order), while the record store is still empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {

    static final String CC = "CricketCanvas";
    /**
     * A team index into the 16-entry per-team arrays such as teamWins and teamRunTotals.
     */
    static final int INDIA = 4;
    /**
     * saved() reads these fields in this order, so two snapshots taken at different times compare
     * position by position.
     */
    static final String[] SAVED = {"selectedPlayer", "roundCursor", "fixtureTable", "seedOrder", "teamWins", "teamLosses",
            "teamTies", "teamRunTotals", "quarterSlots", "semiSlots", "finalSlots", "matchStartTime"};

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void aNewUserPlaysATournamentThroughTheMenusAndContinuesItAfterARestart() throws Exception {
        toMainMenu();
        // Item 5 of the main menu (sub-state 26) leads to the tournament menu at sub-state 40.
        choose(26, 5);
        choose(40, 19); // the only item while no tournament runs
        assertTrue(Host.waitForState(10000, 3, 62));
        while (Host.getInt(CC, "selectedTeam") != INDIA) Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        // Picking a team makes it the user's and sets the fixture cursor to the first slot.
        assertTrue(Host.waitForState(10000, 1, 41));
        assertEquals(INDIA, Host.getInt(CC, "selectedPlayer"));
        assertEquals(0, Host.getInt(CC, "roundCursor"));

        choose(41, 24);
        assertTrue("fixtures", Host.waitForState(10000, 4, 71));
        Host.press(Host.SOFT_RIGHT);
        choose(41, 73);
        assertTrue("standings", Host.waitForState(10000, 4, 79));
        Host.press(Host.SOFT_RIGHT);

        // Next match: the fixtures before the user's first one are simulated, two results each.
        choose(41, 22);
        // The long timeout covers the simulated fixtures that come before the user's.
        assertTrue(Host.waitForState(60000, 1, 37));
        int[] fixtures = (int[]) Host.get(CC, "fixtureTable");
        int cursor = Host.getInt(CC, "roundCursor");
        assertTrue(fixtures[cursor] == INDIA || fixtures[cursor + 1] == INDIA);
        // Each booked fixture adds two results, a win and a loss or two ties, and takes two table
        // slots, so the result count equals the cursor; at cursor 6, for example, 3 fixtures give
        // 6 results.
        assertEquals(cursor, results());

        // The match itself is skipped: its end is set up (India batted first, 40 to 35) and the
        // game's own result screen books it and saves.
        Host.set(CC, "teamRuns", new int[] {40, 35});
        // With side 1 batting in the second innings, side 0 batted first, so teamRuns {40, 35}
        // gives the first batting side 40 and the win.
        Host.set(CC, "battingSide", 1);
        Host.set(CC, "bowlingSide", 0);
        Host.set(CC, "isSecondInnings", true);
        // The sub-state is set before the screen so that screen 3 opens on sub-state 66.
        Host.call(CC, "setSubState", 66);
        Host.call(CC, "setScreen", 3);
        // Booking the result moves the cursor past the two slots of this fixture.
        assertTrue(Host.waitFor(10000, () -> Host.getInt(CC, "roundCursor") == cursor + 2));
        menu(41);
        assertEquals(1, ((int[]) Host.get(CC, "teamWins"))[INDIA]);
        assertEquals(40, ((int[]) Host.get(CC, "teamRunTotals"))[INDIA]);
        // Snapshot taken after the booking, to compare with what loading brings back after the
        // restart.
        Object[] before = saved();

        // Quit through the exit item, start again: the record store brings the tournament back.
        Host.press(Host.SOFT_RIGHT);
        menu(40);
        Host.press(Host.SOFT_RIGHT);
        choose(26, 11);
        // Exit item 11 leads to a confirmation at screen 16, and FIRE confirms it.
        assertTrue(Host.waitForState(10000, 16, 26));
        // The current MIDlet is kept so that the wait below can tell when the game has left.
        final Object game = Host.get("GloftCRIK", "instance");
        Host.press(Host.FIRE);
        assertTrue("quit", Host.waitFor(10000, () -> MIDletBridge.getCurrentMIDlet() != game));
        Host.restart();
        toMainMenu();
        assertTrue(Arrays.deepEquals(before, saved()));
        choose(26, 5);
        // With a saved tournament the menu shows two items; 20 continues it, while 19 was the only
        // item at the first start.
        assertArrayEquals(new int[] {20, 19}, (int[]) Host.get(Host.canvas(), "menuItems"));
        choose(40, 20);
        choose(41, 22);
        // The wait is on the count: cursor + 4 results means one more fixture, with two results,
        // was simulated before the user's next match.
        assertTrue(Host.waitFor(10000, () -> results() == cursor + 4));
        assertEquals(cursor + 4, Host.getInt(CC, "roundCursor"));
    }

    @Test
    public void fixtureTableMeetsEveryGroupPairOnceAndLeavesTheKnockOutsOpen() throws Exception {
        idle();
        Host.call(Host.canvas(), "startNewTournament");
        int[] f = (int[]) Host.get(CC, "fixtureTable");
        int[] seeds = (int[]) Host.get(CC, "seedOrder");
        // Sorting each half must give 0 to 7 and 8 to 15, which proves seedOrder holds every team
        // once, with the first eight places shuffled among teams 0 to 7 and the last eight among
        // teams 8 to 15.
        int[] half = seeds.clone();
        Arrays.sort(half, 0, 8);
        Arrays.sort(half, 8, 16);
        assertArrayEquals("shuffled within each half", new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, half);
        int[][] met = new int[16][16];
        // Six group rounds of eight slots fill slots 0 to 47, with one fixture per group in each
        // round. A team's group is its place in seedOrder divided by 4, so place 6 is group 1.
        for (int round = 0; round < 6; round++) {
            boolean[] playing = new boolean[16];
            for (int g = 0; g < 4; g++) {
                int a = f[round * 8 + 2 * g], b = f[round * 8 + 2 * g + 1];
                assertEquals(g, indexOf(seeds, a) / 4);
                assertEquals(g, indexOf(seeds, b) / 4);
                // No team plays twice in one round, and no team plays itself.
                assertFalse(playing[a] || playing[b] || a == b);
                playing[a] = playing[b] = true;
                met[a][b]++;
                met[b][a]++;
            }
        }
        // Four teams give six pairs per group, and six rounds give six fixtures per group, so
        // every pair in a group meets exactly once and teams from different groups never meet.
        for (int a = 0; a < 16; a++)
            for (int b = 0; b < 16; b++)
                assertEquals(a != b && indexOf(seeds, a) / 4 == indexOf(seeds, b) / 4 ? 1 : 0, met[a][b]);
        // Every knock-out slot, 48 to 115, stays -1 until it is drawn.
        for (int i = 48; i < 116; i++) assertEquals(-1, f[i]);
        assertEquals(0, Host.getInt(CC, "roundCursor"));
    }

    @Test
    public void groupStandingsRankByPointsThenRunsThenOrderAndDropAUserWhoMissesOut() throws Exception {
        idle();
        Host.call(Host.canvas(), "startNewTournament");
        int[] s = (int[]) Host.get(CC, "seedOrder");
        // The user is seed 3, which the table puts first in group 0.
        Host.set(CC, "selectedPlayer", s[3]);
        // per seed: wins, ties, losses, runs; a point is 4 a win, 2 a tie, 1 a loss
        int[][] table = {
                {0, 3, 0, 10}, {1, 0, 2, 20}, {0, 2, 1, 90}, {1, 1, 1, 0}, // 6, 6, 5, 7: seed 3, then 1 on runs
                {1, 1, 1, 10}, {1, 1, 1, 50}, {1, 1, 1, 30}, {1, 1, 1, 20}, // all 7: runs pick 5, 6
                {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, {1, 1, 1, 0}, // a full tie keeps the order: 8, 9
                {0, 0, 3, 0}, {1, 1, 1, 5}, {3, 0, 0, 0}, {1, 1, 1, 9}}; // 3, 7, 12, 7: 14, then 15 on runs
        for (int i = 0; i < 16; i++) {
            ((int[]) Host.get(CC, "teamWins"))[s[i]] = table[i][0];
            ((int[]) Host.get(CC, "teamTies"))[s[i]] = table[i][1];
            ((int[]) Host.get(CC, "teamLosses"))[s[i]] = table[i][2];
            ((int[]) Host.get(CC, "teamRunTotals"))[s[i]] = table[i][3];
        }
        // Slot 48 is the first slot after the 48 group slots.
        Host.set(CC, "roundCursor", 48);
        // The user's last group match played, the quarters not drawn yet: the standings
        // open, and Back leaves them.
        Host.call(CC, "setSubState", 41);
        // menuReady is cleared so that the menu wait below only passes once the game sets it
        // again.
        Host.set(Host.canvas(), "menuReady", false);
        Host.call(CC, "setScreen", 1);
        choose(41, 73);
        assertTrue("standings", Host.waitForState(10000, 4, 79));
        Host.press(Host.SOFT_RIGHT);
        menu(41);
        idle();
        Host.call(Host.canvas(), "drawMatchOrAnimate", false, false, true);
        int[] q = (int[]) Host.get(CC, "quarterSlots");
        // Two teams per group, in group order: group 0 gives seed 3 on 7 points, then seed 1 ahead
        // of seed 0 on runs, 20 to 10.
        assertArrayEquals(new int[] {s[3], s[1], s[5], s[6], s[8], s[9], s[14], s[15]}, q);
        assertEquals("the user's team goes on", 12, Host.screen());
        // Each quarter-finalist starts the knock-outs with wins and runs back at zero.
        for (int t : q) assertEquals(0, ((int[]) Host.get(CC, "teamWins"))[t] + ((int[]) Host.get(CC, "teamRunTotals"))[t]);
        int[] f = (int[]) Host.get(CC, "fixtureTable");
        // The eight quarter-finalists play each other once in pair order (q0,q1), (q0,q2) and so
        // on: 28 fixtures fill slots 48 to 103, and the semis start at 104.
        int n = 48;
        for (int a = 0; a < 8; a++)
            for (int b = a + 1; b < 8; b++, n += 2)
                assertTrue(f[n] == q[a] && f[n + 1] == q[b]);
        assertEquals(1, Host.getInt(CC, "phase"));

        Host.call(Host.canvas(), "startNewTournament");
        s = (int[]) Host.get(CC, "seedOrder");
        Host.set(CC, "selectedPlayer", s[3]); // all on no points: seeds 0 and 1 of each group go on
        Host.set(CC, "roundCursor", 48);
        Host.call(Host.canvas(), "drawMatchOrAnimate", false, false, true);
        assertTrue(Host.waitForState(10000, 4, 85));
        // The user's team missed the quarter-finals, so the result screen shows string 124.
        assertResult(124);
    }

    @Test
    public void knockOutsFillSemisAndFinalAndEndWithTheChampionThenTheCredits() throws Exception {
        idle();
        Host.call(Host.canvas(), "startNewTournament");
        int[] q = {3, 9, 1, 12, 4, 7, 0, 15};
        System.arraycopy(q, 0, (int[]) Host.get(CC, "quarterSlots"), 0, 8);
        Host.set(CC, "selectedPlayer", INDIA);
        int[] wins = {2, 1, 6, 3, 5, 0, 4, 7}; // ranks: 15, 1, 4, 0 reach the semis
        for (int i = 0; i < 8; i++) ((int[]) Host.get(CC, "teamWins"))[q[i]] = wins[i];
        Host.set(CC, "roundCursor", 104);
        Host.call(Host.canvas(), "drawMatchOrAnimate", false, false, true);
        assertArrayEquals(new int[] {15, 1, 4, 0}, (int[]) Host.get(CC, "semiSlots"));
        // Each semi takes four slots, and the last two are -1 padding: slot 104 pairs ranks 1 and
        // 2, and slot 108 pairs ranks 3 and 4.
        assertArrayEquals(new int[] {15, 1, -1, -1, 4, 0, -1, -1}, Arrays.copyOfRange((int[]) Host.get(CC, "fixtureTable"), 104, 112));
        assertEquals(104, Host.getInt(CC, "roundCursor"));
        Host.set(CC, "roundCursor", 106);
        Host.call(Host.canvas(), "drawMatchOrAnimate", false, false, true);
        assertEquals("the padding after a semi is stepped over", 108, Host.getInt(CC, "roundCursor"));

        // 1 beats 15, India and 0 tie: India goes through, in the second semi as in the first.
        win(1, 15);
        tie(INDIA, 0);
        // Slot 112 is just past the second semi's four slots, so the draw there fills the final
        // from the two semi results.
        Host.set(CC, "roundCursor", 112);
        Host.call(Host.canvas(), "drawMatchOrAnimate", false, false, true);
        assertArrayEquals(new int[] {1, INDIA}, (int[]) Host.get(CC, "finalSlots"));
        assertArrayEquals(new int[] {1, INDIA}, Arrays.copyOfRange((int[]) Host.get(CC, "fixtureTable"), 112, 114));
        assertEquals(3, Host.getInt(CC, "phase"));
        assertEquals(12, Host.screen());
        // With the semis swapped, India's tie now comes in the first semi; resolveFinal on its own
        // must still put India through, and it keeps semi order in finalSlots.
        Host.set(CC, "semiSlots", new int[] {INDIA, 0, 15, 1});
        tie(INDIA, 0);
        win(1, 15);
        Host.call(Host.canvas(), "resolveFinal");
        assertArrayEquals(new int[] {INDIA, 1}, (int[]) Host.get(CC, "finalSlots"));

        // India wins the final: the champion's text, then the credits, and the save says it ended.
        Host.set(CC, "finalSlots", new int[] {1, INDIA});
        win(INDIA, 1);
        // Slot 114 is past the final's slots 112 and 113, so this draw ends the tournament.
        Host.set(CC, "roundCursor", 114);
        Host.call(Host.canvas(), "drawMatchOrAnimate", false, false, true);
        assertTrue(Host.waitForState(10000, 4, 85));
        // String 122 is what the user's team sees as champion.
        assertResult(122);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitForState(10000, 10, 1));
        assertEquals(109, ((String[]) Host.get(CC, "aboutLines")).length);
        // A cursor of -1 marks the ended tournament.
        assertEquals(-1, Host.getInt(CC, "roundCursor"));
        // The 114 written here is overwritten by the load, which proves the save itself holds -1.
        Host.set(CC, "roundCursor", 114);
        Host.call(CC, "loadGame");
        assertEquals(-1, Host.getInt(CC, "roundCursor"));

        // A user's team beaten in a semi-final is out; it did not lose a final.
        idle();
        // Results from the final above are cleared so that only the semi below counts.
        clearResults();
        Host.set(CC, "semiSlots", new int[] {INDIA, 0, 15, 1});
        win(0, INDIA);
        Host.call(Host.canvas(), "resolveFinal");
        assertTrue(Host.waitForState(10000, 4, 85));
        // A semi-final loser gets the same string, 124, as a team that missed the quarter-finals.
        assertResult(124);
    }

    @Test
    public void simulatedFixturesFavourTheStrongerTeam() throws Exception {
        idle();
        int strong = 0, weak = 0; // strengths 9 and 3
        for (int i = 0; i < 400; i++) {
            // A positive result counts as a win for team 0 and a negative one as a win for team
            // 11; any other value counts for neither.
            int r = (Integer) Host.call(Host.canvas(), "simulateFixture", 0, 11);
            if (r > 0) strong++;
            if (r < 0) weak++;
        }
        // Over 400 runs, more than 250 is above 62.5 percent and fewer than 150 is below 37.5
        // percent, which leaves room for chance.
        assertTrue(strong + " to " + weak, strong > 250 && weak < 150);
    }

    @Test
    public void saveAndLoadGiveBackTheWholeTournament() throws Exception {
        idle();
        Host.call(Host.canvas(), "startNewTournament");
        Host.set(CC, "selectedPlayer", INDIA);
        // Slot 62 lies inside the quarter-final fixtures, 48 to 103.
        Host.set(CC, "roundCursor", 62);
        Host.set(CC, "quarterSlots", new int[] {4, 5, 0, 2, 9, 8, 15, 12});
        for (int t = 0; t < 16; t++) {
            ((int[]) Host.get(CC, "teamWins"))[t] = t % 8;
            ((int[]) Host.get(CC, "teamLosses"))[t] = 7 - t % 8;
            ((int[]) Host.get(CC, "teamTies"))[t] = t % 3;
            ((int[]) Host.get(CC, "teamRunTotals"))[t] = 37 * t;
        }
        ((int[]) Host.get(CC, "teamRunTotals"))[INDIA] = 300; // seven innings of about 40 runs
        Object[] before = saved();
        Host.call(CC, "saveGame");
        // The reset and the -1 player clear the fields, so each value compared below has to come
        // from loadGame.
        Host.call(Host.canvas(), "resetTournament");
        Host.set(CC, "selectedPlayer", -1);
        Host.call(CC, "loadGame");
        for (int i = 0; i < SAVED.length; i++) {
            // int arrays are compared by content and the other fields with equals; the field name
            // labels any failure.
            if (before[i] instanceof int[]) assertArrayEquals(SAVED[i], (int[]) before[i], (int[]) Host.get(CC, SAVED[i]));
            else assertEquals(SAVED[i], before[i], Host.get(CC, SAVED[i]));
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Answers the sound question (no sound) and leaves the splash for the main menu. */
    static void toMainMenu() throws Exception {
        assertTrue(Host.waitForState(30000, 0, 21));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitForState(10000, 0, 24));
        Host.press(Host.FIRE);
    }

    /** Waits for menu sub-state sub, moves the cursor to item id with the keys and selects it. */
    static void choose(int sub, int id) throws Exception {
        menu(sub);
        Object c = Host.canvas();
        while (((int[]) Host.get(c, "menuItems"))[Host.getInt(c, "menuCursor")] != id) Host.press(Host.DOWN);
        Host.press(Host.FIRE);
    }

    static void menu(final int sub) throws Exception {
        // Besides the screen and sub-state, the wait also needs menuReady to be true before any
        // key is sent.
        assertTrue("menu " + sub, Host.waitFor(10000, () -> Host.screen() == 1 && Host.subState() == sub
                && Boolean.TRUE.equals(Host.get(Host.canvas(), "menuReady"))));
    }

    /** Parks the game on a screen that only waits for Back, so the test alone moves the state. */
    static void idle() throws Exception {
        // Screen 12 is set twice, 100 ms apart, so it stays in place even if the game's loop
        // changed the screen once in between.
        for (int i = 0; i < 2; i++) {
            Host.call(CC, "setScreen", 12);
            Thread.sleep(100);
        }
        Host.set(CC, "resultPaused", false);
    }

    static Object[] saved() throws Exception {
        Object[] v = new Object[SAVED.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = Host.get(CC, SAVED[i]);
            // Copies, because the game goes on writing the live arrays after the snapshot.
            if (v[i] instanceof int[]) v[i] = ((int[]) v[i]).clone();
        }
        return v;
    }

    static int results() throws Exception {
        int n = 0;
        // Sums every win, loss and tie over all 16 teams.
        for (String name : new String[] {"teamWins", "teamLosses", "teamTies"})
            for (int v : (int[]) Host.get(CC, name)) n += v;
        return n;
    }

    static void clearResults() throws Exception {
        // Fresh 16-entry arrays of zeros replace the game's arrays.
        for (String name : new String[] {"teamWins", "teamLosses", "teamTies"}) Host.set(CC, name, new int[16]);
    }

    /**
     * Changes only wins and losses; run totals stay as they are.
     */
    static void win(int winner, int loser) throws Exception {
        ((int[]) Host.get(CC, "teamWins"))[winner]++;
        ((int[]) Host.get(CC, "teamLosses"))[loser]++;
    }

    static void tie(int a, int b) throws Exception {
        ((int[]) Host.get(CC, "teamTies"))[a]++;
        ((int[]) Host.get(CC, "teamTies"))[b]++;
    }

    /** The result screen (sub-state 85) shows string id. */
    static void assertResult(int id) throws Exception {
        String text = ((String[]) Host.get(CC, "menuStrings"))[id];
        // The expected lines come from the game's own font renderer, with width 128.
        final String[] lines = (String[]) Host.call(Host.get(CC, "fontRenderer"), "wrapText", text, 128);
        // The wait's result is ignored, so on a timeout the assert below fails and shows both
        // arrays.
        Host.waitFor(5000, () -> Arrays.equals(lines, (String[]) Host.get(CC, "wrappedLines")));
        assertArrayEquals(lines, (String[]) Host.get(CC, "wrappedLines"));
    }

    static int indexOf(int[] a, int v) {
        // Returns -1 when v is absent.
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }
}
