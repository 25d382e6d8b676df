/*
 * Drives the menus with real key presses on the shared emulator. Each test starts at the main menu
 * with sound on and leaves entry 0 selected, because later tests reuse the same running MIDlet. In
 * these tests menuState.state is 1 for the main menu, 2 to 5 for high scores, sound, help and
 * about, and 6 for the exit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 4, 8 and 10: the sound question, the main menu, help and about, an interruption. */
public class MenuJobsTest {

    @Before
    public void atMainMenuWithSound() {
        // The language and sound questions come up only on the first start; after that this just
        // waits for the main menu.
        Phone.toMainMenu(true);
    }

    @Test
    public void soundQuestionTurnsTheMusicOnAndOff() {
        // the first time, answered "on" by the left key
        assertTrue(Draw.soundOn);
        Phone.awaitMusic();
        // from the main menu: right is off
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("the sound question", 1000, () -> Phone.game.menuState.state == 3);
        // Right turns the sound off as soon as it is pressed, before the answer is confirmed with
        // select.
        Phone.press(Phone.RIGHT);
        assertTrue(!Draw.soundOn);
        Phone.press(Phone.FIRE);
        Phone.await("the main menu", 1000, () -> Phone.game.menuState.state == 1);
        assertEquals(2, Phone.game.menuState.menuIndex);
        // With sound off the player is released, not just stopped.
        assertNull(Phone.music());
        // and left is on again
        Phone.press(Phone.FIRE);
        Phone.await("the sound question", 1000, () -> Phone.game.menuState.state == 3);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.await("the main menu", 1000, () -> Phone.game.menuState.state == 1);
        assertTrue(Draw.soundOn);
        Phone.awaitMusic();
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() {
        MenuController menu = Phone.game.menuState;
        Phone.press(Phone.UP);
        // Up from the first entry wraps to entry 4, the last of five.
        assertEquals(4, menu.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.menuIndex);
        // high scores, sound, help and about, by select and by the left soft key
        int[] opens = {2, 3, 4, 5};
        for (int entry = 1; entry <= 4; entry++) {
            Phone.press(Phone.DOWN);
            // Even entries open with select and odd ones with the left soft key, so both keys get
            // tested.
            Phone.press(entry % 2 == 0 ? Phone.FIRE : Phone.SOFT_LEFT);
            final int state = opens[entry - 1];
            Phone.await("menu state " + state, 1000, () -> menu.state == state);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.await("the main menu", 1000, () -> menu.state == 1);
            assertEquals(entry, menu.menuIndex);
        }
        // the right soft key asks whether to quit; "no" returns to the entry
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the exit question", 1000, () -> menu.state == 6);
        // Select without moving takes the default answer, "no", which returns to entry 4.
        Phone.press(Phone.FIRE);
        Phone.await("the main menu", 1000, () -> menu.state == 1);
        assertEquals(4, menu.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.menuIndex);
        assertEquals(1, Phone.game.mode);
    }

    /** Opens a text screen from the main menu, scrolls it to its ends and goes back. */
    private static void scrolls(int entry, int state, IntSupplier bottom) {
        MenuController menu = Phone.game.menuState;
        while (menu.menuIndex != entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.await("menu state " + state, 1000, () -> menu.state == state);
        // Holding for 1500 ms scrolls past the end, so the offset must stop at the bound given by
        // the caller.
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(bottom.getAsInt(), menu.scrollOffset);
        Phone.hold(Phone.UP, 1500);
        assertEquals(0, menu.scrollOffset);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the main menu", 1000, () -> menu.state == 1);
        assertEquals(entry, menu.menuIndex);
    }

    @Test
    public void helpAndAboutScrollWithinTheirBounds() {
        scrolls(3, 4, () -> BricksCanvas.lineCount);
        // Help must be more than three lines long, otherwise scrolling it proves nothing.
        assertTrue(BricksCanvas.lineCount > 3);
        // About stops scrolling at an offset of 16.
        scrolls(4, 5, () -> 16);
        Phone.press(Phone.DOWN);
    }

    @Test
    public void interruptionStopsTheLoopAndMusicAndTheNextMoveRestartsIt() {
        Phone.awaitMusic();
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(Phone.midlet);
        javax.microedition.lcdui.Displayable screen = display.getCurrent();
        // Showing a Form hides the canvas, as an incoming call would, which must stop the tick and
        // release the music.
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Phone.await("the hidden canvas", 1000, () -> !(Boolean) Phone.field(Phone.game, "tickEnabled") && Phone.music() == null);
        display.setCurrent(screen);
        Phone.await("the shown canvas", 1000, () -> (Boolean) Phone.field(Phone.game, "tickEnabled"));
        // The MIDlet stays suspended after the canvas returns, and the music stays off until the
        // next key.
        assertTrue(Phone.midlet.suspended);
        assertNull(Phone.music());
        Phone.press(Phone.DOWN);
        // The key that resumes the game is not lost: it still moves the selection.
        assertEquals(1, Phone.game.menuState.menuIndex);
        Phone.awaitMusic();
        assertTrue(!Phone.midlet.suspended);
        Phone.press(Phone.UP);
    }
}
