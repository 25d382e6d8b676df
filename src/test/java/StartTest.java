/*
 * Drives one MIDlet through the Phone harness: start, the language menu and timed splash, then the
 * Return command. Tests run in name order, each calling Phone.start first, and read the game's
 * mode, menu state, labels and Draw's sheet paths as shared static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 and 2: the start and the choice of language, in that order on one MIDlet; then the
 * Return command, which goes back to the screen the start left showing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startReachesTheLanguageScreenWithEnglishLabels() {
        Phone.start();
        // Mode 1 with menu state 7 is what these tests take as the language screen.
        assertEquals(1, Phone.game.mode);
        assertEquals(7, Phone.game.menuState.state);
        assertEquals(22, BricksCanvas.labels.length);
        assertEquals("play", BricksCanvas.labels[0]);
        assertEquals("no", BricksCanvas.labels[21]);
    }

    @Test
    public void b_czechIsChosenDecodedAsUtf8ThenTheSplashLeadsToTheSoundQuestion() {
        Phone.start();
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.game.menuState.menuIndex);
        // From index 1, one UP reaches 0 and the next wraps to 5, the Czech entry.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(5, Phone.game.menuState.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.await("the splash", 1000, () -> Phone.game.mode == 0);
        long splash = System.currentTimeMillis();
        assertEquals("hrát", BricksCanvas.labels[0]);
        assertEquals("nápověda", BricksCanvas.labels[8]);
        assertTrue(Phone.game.menuState.helpText.toString().startsWith("Kostky padají"));
        assertEquals("/lego_OSD_spritesheet_cz.png", Draw.sheetPath);
        assertEquals("/lego_OSD_spritesheet2_cz.png", Draw.sheetPath2);
        assertFalse(Draw.utf8mode);
        Phone.await("the sound question", 8000, () -> Phone.game.mode == 1 && Phone.game.menuState.state == 0);
        // The sound question must come more than 5.5 seconds after the splash appeared, so the
        // splash holds that long.
        assertTrue(System.currentTimeMillis() - splash > 5500);
    }

    @Test
    public void c_returnCommandSwitchesBackToTheGameScreen() {
        Phone.start();
        // A fresh ResourceCleaner handles Return as if fired from the game screen.
        new ResourceCleaner().commandAction(ResourceCleaner.returnCommand, Phone.game.screen);
        assertSame(Phone.game.screen, Phone.display().getDisplay().getCurrent());
    }
}
