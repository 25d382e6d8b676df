import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, in the test JVM (once a JVM: surefire forks one for
 * each test class) and presses its keys as a player would.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static LegoBricksMIDlet midlet;
    static GameCanvas2 game;

    /** Starts the MIDlet; it returns once startApp has run (logo slide, loading bar, language screen). */
    static void start() {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "LegoBricksMIDlet"});
        midlet = (LegoBricksMIDlet) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas2) field(midlet, "canvas");
    }

    /** From the start: English, then the sound question answered, to the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        if (game.mode == 1 && game.menuState.state == 7) {
            press(FIRE);
            await("the sound question", 9000, () -> game.mode == 1 && game.menuState.state == 0);
            press(sound ? LEFT : RIGHT);
            press(FIRE);
        }
        await("the main menu", 2000, () -> game.mode == 1 && game.menuState.state == 1);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A press and release, each long enough for the game loop to poll it. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(40);
        display().keyReleased(key);
        sleep(40);
    }

    static void hold(int key, long millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        sleep(40);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
