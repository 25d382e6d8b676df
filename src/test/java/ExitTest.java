/*
 * Goes through the exit question twice on the shared emulator. Answering no must bring the main
 * menu back. Answering yes must show the quit screen for about two seconds, after which the MIDlet
 * is gone, its loop has stopped and its music player has been released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: the exit question; "no" returns to the menu, "yes" shows the quit screen and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitQuestionReturnsOnNoAndEndsTheMidletOnYes() {
        Phone.toMainMenu(true);
        Phone.awaitMusic();
        MenuController menu = Phone.game.menuState;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the exit question", 1000, () -> menu.state == 6);
        // Moving right and pressing select takes the "no" answer.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.await("the main menu", 1000, () -> menu.state == 1);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the exit question", 1000, () -> menu.state == 6);
        Phone.press(Phone.LEFT);
        // Left sets the answer index to 1, the answer that ends the MIDlet.
        assertEquals(1, menu.menuIndex);
        // Phone.press would wait for a poll after the release, which an ended MIDlet never makes,
        // so the key is only pressed.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.await("the quit screen", 1000, () -> Phone.game.mode == 6);
        long shown = System.currentTimeMillis();
        Phone.await("the end of the MIDlet", 4000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        // The quit screen must stay for at least 1900 ms before the MIDlet goes away.
        assertTrue(System.currentTimeMillis() - shown >= 1900);
        assertTrue(!Phone.game.running);
        assertNull(Phone.music());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
