import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, in the test JVM (once a JVM: surefire forks one for
 * each test class) and presses its keys as a player would.
 */
final class Phone {
    /**
     * The key codes given to the emulated display.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static LegoBricksMIDlet midlet;
    static GameCanvas2 game;

    /** Starts the MIDlet; it returns once startApp has run (logo slide, loading bar, language screen). */
    static void start() {
        // Once a JVM; later calls reuse the running MIDlet.
        if (midlet != null) {
            return;
        }
        // The system class loader keeps the MIDlet's classes the ones the tests use, so the casts
        // and the static fields they set work.
        Headless.main(new String[] {"--usesystemclassloader", "LegoBricksMIDlet"});
        midlet = (LegoBricksMIDlet) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas2) field(midlet, "canvas");
    }

    /** The game, paused as by an interruption, so that a test works what its loop would. */
    static GameCanvas2 startPaused() {
        start();
        // pauseApp disables the tick, so the loop leaves the board to the test.
        midlet.pauseApp();
        return game;
    }

    /** From the start: English, then the sound question answered, to the main menu. */
    static void toMainMenu(boolean sound) {
        start();
        // Only on a first start: the language screen (state 7), then the sound question (state 0).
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

    /** The bit of a key in the game's key states (Draw.keyStates). */
    private static int bit(int key) {
        // Each key's bit in Draw.keyStates, which the asserts watch for a poll.
        switch (key) {
            case UP: return 2;
            case DOWN: return 64;
            case LEFT: return 4;
            case RIGHT: return 32;
            case FIRE: return 256;
            case SOFT_LEFT: return 0x10000;
            default: return 0x20000;
        }
    }

    /** A press and release, each seen by a poll of the game loop, which has run what the key does on return. */
    static void press(int key) {
        hold(key, 0);
    }

    static void hold(int key, long millis) {
        final int bit = bit(key);
        final BricksCanvas screen = game.screen;
        // Cleared so the wait below sees this press, not an earlier one.
        screen.lastKeyPressed = 0;
        display().keyPressed(key);
        // Only the soft keys have bits above 0x100.
        if (bit > 0x100) {
            // the soft keys reach the canvas through the event queue and hold for one poll
            await("the soft key", 5000, () -> screen.lastKeyPressed == key);
            // The held flags clear once a poll has seen the key.
            await("a poll of the key", 5000, () -> !screen.leftKeyHeld && !screen.rightKeyHeld);
        } else {
            await("a poll of the key", 5000, () -> (Draw.keyStates & bit) != 0);
        }
        sleep(millis);
        display().keyReleased(key);
        // The release must be polled too, or the next press reads as held.
        await("a poll after the key", 5000, () -> (Draw.keyStates & bit) == 0);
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

    /** The music player that the game's sound manager holds, or null. */
    static Player music() {
        return (Player) field(game.sound, "currentPlayer");
    }

    static void awaitMusic() {
        await("the music", 5000, () -> music() != null && music().getState() == Player.STARTED);
    }

    static Object field(Object owner, String name) {
        try {
            // Only the owner's own class is searched, not its superclasses.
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
