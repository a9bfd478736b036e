/*
 * Drives one start of the game through the host and checks, at each stop, the canvas fields that
 * loading and the menus leave behind. Each wait names a screen and a sub-state, so the key presses
 * only go on once the game has reached that stop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The MIDlet starts in the host: intro and loading read every start-up resource, the sound
 * question and splash follow, and the main menu comes up with its six items.
 */
public class StartTest {

    @Test
    public void startsToTheMainMenu() throws Exception {
        Host.start();
        assertEquals("CricketCanvas", Host.canvas().getClass().getName());
        assertTrue("loading ends at the sound question", Host.waitForState(20000, 0, 21));
        assertEquals(100, Host.getInt("CricketCanvas", "loadPercent"));
        for (String s : (String[]) Host.get("CricketCanvas", "menuStrings")) assertNotNull(s);
        String[] teams = (String[]) Host.get("CricketCanvas", "teamNames");
        String[] shortNames = (String[]) Host.get("CricketCanvas", "teamShortNames");
        assertEquals(16, teams.length);
        for (int i = 0; i < 16; i++) assertNotNull(teams[i] + " short name", shortNames[i]);

        Host.press(Host.FIRE);
        assertTrue("splash", Host.waitForState(5000, 0, 24));
        assertNotNull(Host.get("CricketCanvas", "splashImage"));
        Host.press(Host.FIRE);
        assertTrue("main menu", Host.waitForState(5000, 1, 26));
        Thread.sleep(200);
        Object canvas = Host.canvas();
        // There are six item ids, so the cursor walks 0, Down to 1, Up to 0, and Up again wraps to
        // the last index, 5.
        assertArrayEquals(new int[] {4, 5, 8, 9, 10, 11}, (int[]) Host.get(canvas, "menuItems"));
        Host.press(Host.DOWN);
        assertEquals(1, Host.getInt(canvas, "menuCursor"));
        Host.press(Host.UP);
        Host.press(Host.UP);
        assertEquals("up from the top wraps", 5, Host.getInt(canvas, "menuCursor"));
    }
}
