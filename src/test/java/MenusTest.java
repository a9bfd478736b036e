/*
 * Exercises the menus by pressing keys through Host and reading the canvas fields by reflection.
 * Class setup answers the sound question and leaves the splash screen, and the per-test setup
 * waits for the main menu, forcing screen 1, sub-state 26 if a failed test left the game
 * elsewhere. choose, cheat and toBatting chain waits on screen and sub-state pairs, so each step
 * begins only once the screen before it has shown. Menu items are addressed by id and looked up in
 * menuItems, not by position.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options, help, about, pause, exit, the cheat code and sound, played in the host as a player
 * would. One MIDlet serves the class, so the tests run in name order and the exit test, which
 * destroys the MIDlet, sorts last. Each test starts on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static final String C = "CricketCanvas";

    /**
     * Sub-state 21 on screen 0 is the sound question, and up to 30 s is allowed for start-up. The
     * right soft key keeps sound off, which the options test checks, and fire then leaves
     * sub-state 24.
     */
    @BeforeClass
    public static void startWithSoundOff() throws Exception {
        Host.start();
        assertTrue(Host.waitForState(30000, 0, 21));
        Host.press(Host.SOFT_RIGHT); // "enable sound?" no
        assertTrue(Host.waitForState(5000, 0, 24));
        Host.press(Host.FIRE);
    }

    @Before
    public void onTheMainMenu() throws Exception {
        // Clearing menuReady after forcing the state makes the wait below depend on the game
        // marking the menu ready again.
        if (!Host.waitForState(10000, 1, 26)) { // a failed test left the game elsewhere
            Host.set(C, "currentScreen", 1);
            Host.set(C, "currentSubState", 26);
            Host.set(Host.canvas(), "menuReady", false);
        }
        menuReady();
    }

    @Test
    public void aboutPagesTenLinesAtATimeWithTheVersionOnLine8AndHelpReturns() throws Exception {
        choose(9);
        assertTrue("help", Host.waitFor(2000, () -> Host.screen() == 9));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitForState(2000, 1, 26));
        choose(10);
        assertTrue("about", Host.waitForState(2000, 10, 1));
        Object version = Host.call(Host.get("GloftCRIK", "instance"), "getAppProperty", "MIDlet-Version");
        assertNotNull(version);
        String line8 = ((String[]) Host.get(C, "aboutLines"))[8] + " " + version;
        // Every glyph is the same 5-px box, so line 8 (y 110) shows one box per character.
        assertTrue(line8, Host.waitFor(2000, () -> glyphsOnRow(110) == line8.replace(" ", "").length()));
        int lines = ((String[]) Host.get(C, "aboutLines")).length;
        // Each left soft key press moves aboutScroll on by one page of 10. With 25 lines it reads
        // 10, then 20, and the next press wraps it to 0.
        for (int top = 10; top < lines; top += 10) {
            Host.press(Host.SOFT_LEFT);
            assertEquals(top, Host.getInt(C, "aboutScroll"));
        }
        Host.press(Host.SOFT_LEFT);
        assertEquals("past the last page it wraps", 0, Host.getInt(C, "aboutScroll"));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitForState(2000, 1, 26));
    }

    @Test
    public void cheatCodeOpensTheCheatMenuWhileBattingToTakeAWicketOrWin() throws Exception {
        // The sequence 7, 3, 9 breaks on its second key; the sequence that enables cheats is 7, 7,
        // 9.
        press('7', '3', '9');
        assertFalse("a wrong key starts the code again", (Boolean) Host.get(C, "cheatsEnabled"));
        press('7', '7', '9');
        assertTrue((Boolean) Host.get(C, "cheatsEnabled"));
        toBatting();
        // cheat takes a number of down presses, so WICKET is fourth in the cheat menu and WIN
        // MATCH is second.
        cheat(3); // WICKET
        assertEquals(1, ((byte[]) Host.get(C, "wicketsLost"))[0]);
        ((int[]) Host.get(C, "teamRuns"))[0] = 3; // as if the batting side had scored
        cheat(1); // WIN MATCH
        Host.press(Host.FIRE); // the next ball ends the match
        assertTrue("result", Host.waitForState(10000, 3, 66));
        // bowlingSideWon is read from the canvas object, while the other fields here are
        // CricketCanvas statics.
        assertEquals("won", true, Host.get(Host.canvas(), "bowlingSideWon"));
    }

    @Test
    public void keysMapToActionsAndAHeldKeyActsOnce() throws Exception {
        // Each pair is a key code and its action bit; key -8 maps to 0, which means no action.
        int[][] codeAction = {{Host.UP, 0x400}, {Host.DOWN, 0x800}, {Host.FIRE, 0x20000},
            {Host.SOFT_LEFT, 0x10000}, {Host.SOFT_RIGHT, 0x8000}, {'0', 0x1}, {'5', 0x20},
            {'7', 0x80}, {'9', 0x200}, {-8, 0}};
        for (int[] ca : codeAction) assertEquals("key " + ca[0], ca[1], Host.call(C, "mapKeyToAction", ca[0]));

        menuReady();
        int cursor = Host.getInt(Host.canvas(), "menuCursor");
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        // A key held through five repeats and then released must move the cursor only once. The
        // main menu has six items, so the cursor wraps, and 5 moves to 0.
        display.keyPressed(Host.DOWN);
        for (int i = 0; i < 5; i++) {
            Thread.sleep(60);
            display.keyRepeated(Host.DOWN);
        }
        display.keyReleased(Host.DOWN);
        Thread.sleep(80);
        assertEquals((cursor + 1) % 6, Host.getInt(Host.canvas(), "menuCursor"));
        Host.press(Host.DOWN);
        assertEquals((cursor + 2) % 6, Host.getInt(Host.canvas(), "menuCursor"));

        // A tap that ends before a frame sees it held moves once, and the next press still acts.
        display.keyPressed(Host.DOWN);
        display.keyReleased(Host.DOWN);
        // The wait requires both the single cursor move and keysHeld back at 0 before the next
        // press is sent.
        assertTrue(Host.waitFor(1000, () -> Host.getInt(Host.canvas(), "menuCursor") == (cursor + 3) % 6
                && Host.getInt(C, "keysHeld") == 0));
        Host.press(Host.DOWN);
        assertEquals((cursor + 4) % 6, Host.getInt(Host.canvas(), "menuCursor"));
    }

    /**
     * JUnit fails the test if it runs longer than 20 s.
     */
    @Test(timeout = 20000)
    public void messagesWrapAWordTooWideForALineAtItsForcedBreak() throws Exception {
        Object font = Host.get(C, "fontRenderer");
        // The text comes back in capitals and is broken at ^, the forced break.
        assertArrayEquals(new String[] {"ABCDEFGHIJ", "KL"}, (String[]) Host.call(font, "wrapText", "abcdefghij^kl", 40));
    }

    @Test
    public void optionsTurnSoundOnWithTrack3AndOffAndToggleVibration() throws Exception {
        // Class setup answered no, and none of the tests sorting before this one turns sound on.
        assertEquals("sound off since the start", false, Host.get(C, "soundEnabled"));
        choose(8);
        byte[][] tracks = (byte[][]) Host.get("SoundPlayer", "trackData");
        // Clearing track 3's data lets the wait below see it filled again once sound turns on.
        tracks[3] = null;
        choose(28);
        assertEquals("on at the first press", true, Host.get(C, "soundEnabled"));
        // A sub value of 0 means on and 1 means off, for vibration as for sound.
        assertEquals(0, subValue(28));
        assertTrue("track 3 reaches the player", Host.waitFor(2000,
                () -> tracks[3] != null && Host.getInt("SoundPlayer", "pendingTrack") == -1));
        // A stop and then a track, both before the player thread wakes: the track plays on.
        Host.set("SoundPlayer", "lastPlayTime", 0L);
        // Holding the player's monitor makes stopSound and playSound both complete before any code
        // synchronized on that object can run.
        synchronized (Host.get("SoundPlayer", "instance")) {
            Host.call(C, "stopSound");
            Host.call(C, "playSound", 3);
        }
        assertTrue(Host.waitFor(2000, () -> !(Boolean) Host.get("SoundPlayer", "stopRequested")
                && Host.getInt("SoundPlayer", "pendingTrack") == -1));
        // currentTrack 3 shows the stop did not cancel the later request.
        assertTrue("the newer track stands", Host.waitFor(2000, () -> Host.getInt("SoundPlayer", "currentTrack") == 3));
        choose(28);
        assertEquals(false, Host.get(C, "soundEnabled"));
        assertEquals(1, subValue(28));
        tracks[3] = null;
        Host.call(C, "playSound", 3);
        assertNull("off, playSound queues nothing", tracks[3]);
        // Vibration starts in whatever state earlier tests left it, so each check compares against
        // its value before the toggle.
        Object vibration = Host.get("Collision", "vibrationEnabled");
        choose(45);
        assertNotEquals(vibration, Host.get("Collision", "vibrationEnabled"));
        assertEquals(vibration.equals(true) ? 1 : 0, subValue(45));
        choose(45);
        assertEquals(vibration, Host.get("Collision", "vibrationEnabled"));
        Host.press(Host.SOFT_RIGHT);
    }

    @Test
    public void pauseFromTheSoftKeyOrHideNotifyResumesOrQuitsAfterConfirmation() throws Exception {
        toBatting();
        Host.press(Host.SOFT_LEFT);
        assertTrue("paused", Host.waitForState(2000, 1, 35));
        menuReady();
        // Judging by the waits below, 35 resumes, 36 quits and 11 exits, alongside the sound and
        // vibration items.
        assertArrayEquals(new int[] {35, 36, 28, 45, 11}, (int[]) Host.get(Host.canvas(), "menuItems"));
        // Each of the two flags is toggled twice, so both end as they began.
        for (int item : new int[] {28, 28, 45, 45}) {
            String[] flag = item == 28 ? new String[] {C, "soundEnabled"} : new String[] {"Collision", "vibrationEnabled"};
            boolean was = (Boolean) Host.get(flag[0], flag[1]);
            choose(item);
            assertEquals(!was, Host.get(flag[0], flag[1]));
            assertEquals(was ? 1 : 0, subValue(item));
        }
        choose(35);
        assertTrue("resumed", Host.waitForState(2000, 5, 44));

        Display display = Display.getDisplay((MIDlet) Host.get("GloftCRIK", "instance"));
        // Making another displayable current hides the canvas mid-match, and that must open the
        // pause menu.
        display.setCurrent(new Form("away"));
        assertTrue("hidden mid-match", Host.waitForState(2000, 1, 35));
        display.setCurrent((Displayable) Host.canvas());
        choose(36);
        assertTrue("quit?", Host.waitForState(2000, 45, 35));
        // Fire confirms the quit; the next test's setup then waits for the main menu.
        Host.press(Host.FIRE);
    }

    @Test
    public void pauseKeepsTheMatchThroughExitAndQuitBacksAndOffersTheWicketSideWhenFielding() throws Exception {
        // Cheats are enabled by writing the field, so this test does not depend on the key code
        // being entered first.
        Host.set(C, "cheatsEnabled", true);
        toBatting();
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitForState(2000, 1, 35));
        choose(11);
        assertTrue("exit?", Host.waitFor(2000, () -> Host.screen() == 16));
        // Going back from the exit screen and then from the quit screen must both return to the
        // pause menu with the match still running.
        Host.press(Host.SOFT_RIGHT);
        choose(36);
        assertTrue("quit?", Host.waitForState(2000, 45, 35));
        Host.press(Host.SOFT_RIGHT);
        choose(35);
        assertTrue("resumed after both backs", Host.waitForState(2000, 5, 44));

        cheat(4); // INNING OVER: the next ball ends it and the user fields
        Host.press(Host.FIRE);
        // Sub-state 27 is the bowler menu, and fire takes the first bowler listed.
        assertTrue("bowler choice", Host.waitForState(20000, 1, 27));
        menuReady();
        Host.press(Host.FIRE);
        // Fielding may be in sub-state 51 or 53, so the value seen is kept to check that resume
        // returns to it.
        assertTrue("fielding", Host.waitFor(5000, () -> Host.screen() == 7 && (Host.subState() == 51 || Host.subState() == 53)));
        int fielding = Host.subState();
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitForState(2000, 1, 35));
        menuReady();
        assertArrayEquals(new int[] {35, 36, 28, 45, 55, 11}, (int[]) Host.get(Host.canvas(), "menuItems"));
        int side = Host.getInt("Collision", "aroundWicket");
        assertEquals(side, subValue(55));
        // aroundWicket is 0 or 1, so the toggle gives 1 - side, and the item's sub value follows
        // it.
        choose(55);
        assertEquals(1 - side, Host.getInt("Collision", "aroundWicket"));
        assertEquals(1 - side, subValue(55));
        choose(35);
        assertTrue(Host.waitForState(2000, 7, fielding));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitForState(2000, 1, 35));
        choose(36);
        assertTrue(Host.waitForState(2000, 45, 35));
        Host.press(Host.FIRE);
    }

    @Test
    public void soundPlayerThreadOutlivesInit() throws Exception {
        // A fresh copy of the class, apart from the game's, so no thread runs yet. A large track
        // table keeps init busy after it starts the thread.
        Class<?> sp = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}).loadClass("SoundPlayer");
        sp.getMethod("init", int.class).invoke(null, 1 << 24);
        sp.getMethod("requestTrack", int.class, int.class).invoke(null, 3, 1);
        // A pendingTrack of -1 means this copy's playback thread took the request.
        assertTrue("the playback thread takes the request", Host.waitFor(2000, () -> sp.getField("pendingTrack").getInt(null) == -1));
    }

    @Test
    public void theExitScreenGoesBackOrDestroysTheMidlet() throws Exception {
        // This test destroys the MIDlet, and its name sorts after every other test's name.
        choose(11);
        assertTrue("exit?", Host.waitFor(2000, () -> Host.screen() == 16));
        Host.press(Host.SOFT_RIGHT);
        assertTrue("back", Host.waitForState(2000, 1, 26));
        choose(11);
        assertTrue(Host.waitFor(2000, () -> Host.screen() == 16));
        Host.press(Host.FIRE);
        Object midlet = Host.get("GloftCRIK", "instance");
        assertTrue("destroyed", Host.waitFor(2000, () -> Host.get(midlet, "destroyed").equals(true)));
    }

    /** From the main menu: quick match, two teams, then the loading sequence to the first ball. */
    static void toBatting() throws Exception {
        // Item 4 is quick match, and (3,63) is the team choice; two fire presses take the team
        // offered first each time.
        choose(4);
        assertTrue(Host.waitForState(2000, 3, 63));
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertTrue("batting", Host.waitForState(20000, 5, 44));
    }

    /** Key 0 while batting opens the cheat menu; the item is chosen and the match resumes. */
    static void cheat(int item) throws Exception {
        press('0');
        assertTrue("cheat menu", Host.waitForState(2000, 3, 86));
        // item counts down presses from the cheat menu's first entry.
        for (int i = 0; i < item; i++) Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue("back to the match", Host.waitForState(2000, 5, 44));
    }

    /** Moves the cursor of the menu on screen to the item and selects it. */
    static void choose(int item) throws Exception {
        Object canvas = Host.canvas();
        assertTrue("menu with item " + item, Host.waitFor(2000, () -> Host.get(canvas, "menuReady").equals(true)
                && indexOf((int[]) Host.get(canvas, "menuItems"), item) >= 0));
        int index = indexOf((int[]) Host.get(canvas, "menuItems"), item);
        // The loop makes at most six down presses and stops once menuCursor reaches the item's
        // index.
        for (int i = 0; i < 6 && Host.getInt(canvas, "menuCursor") != index; i++) Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        // The pause gives the game time to act on the selection before the caller reads its state.
        Thread.sleep(60);
    }

    static void menuReady() throws Exception {
        Object canvas = Host.canvas();
        assertTrue(Host.waitFor(2000, () -> Host.get(canvas, "menuReady").equals(true)));
    }

    static int subValue(int item) throws Exception {
        Object canvas = Host.canvas();
        // menuSubValues is indexed like menuItems, so the item's position finds its value.
        return ((int[]) Host.get(canvas, "menuSubValues"))[indexOf((int[]) Host.get(canvas, "menuItems"), item)];
    }

    static int indexOf(int[] items, int item) {
        // A null array or an item that is absent gives -1.
        for (int i = 0; items != null && i < items.length; i++) if (items[i] == item) return i;
        return -1;
    }

    static void press(char... keys) throws Exception {
        // A char key is sent as its code, so '7' sends 55.
        for (char k : keys) Host.press(k);
    }

    /** Counts the runs of drawn pixels across one row of the back buffer. */
    static int glyphsOnRow(int y) throws Exception {
        int[] row = new int[128];
        ((Image) Host.get(C, "backBuffer")).getRGB(row, 0, 128, 0, y, 128, 1);
        int runs = 0;
        // A run starts where a pixel differs from the row's first pixel and the pixel before it
        // matches. For example, background, G, G, background, G counts 2. A glyph touching column
        // 0 is not counted.
        for (int x = 1; x < 128; x++) if (row[x] != row[0] && row[x - 1] == row[0]) runs++;
        return runs;
    }
}
