/*
 * Calls GameCanvas2's private updateHighScores by reflection on a copy of a five-entry table, then
 * round-trips the table and Draw.soundOn through the PBRecords record store with saveHighScores
 * and loadHighScores. All tests share one paused game, so each sets the fields it later reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas2's high-score table: the merge of a result and its round trip through the record store. */
public class HighScoresTest {

    private static GameCanvas2 game;

    @BeforeClass
    public static void pausedGame() {
        game = Phone.startPaused();
    }

    /** What the results screen runs once a visit. */
    private static int[] merge(int[] table, int score, int combo) throws Exception {
        // A clone keeps the caller's table unchanged, so the same array can serve as the starting
        // point of several merges.
        game.highScores = table.clone();
        game.score = score;
        game.combo = combo;
        // updateHighScores is private, so it is reached by reflection.
        Method m = GameCanvas2.class.getDeclaredMethod("updateHighScores");
        m.setAccessible(true);
        m.invoke(game);
        return game.highScores;
    }

    @Test
    public void higherScoreEntersAndShiftsTheRestDownWhileATieDoesNot() throws Exception {
        int[] table = {500, 300, 200, 100, 50};
        // 250 goes in between 300 and 200 and pushes 50 off the end.
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, merge(table, 250, 0));
        // a tie takes no place of the score it ties with: below it, or nowhere at the end
        assertArrayEquals(new int[] {500, 300, 200, 200, 100}, merge(table, 200, 0));
        // 50 ties the last entry, so the table comes back unchanged.
        assertArrayEquals(table, merge(table, 50, 0));
        assertArrayEquals(new int[] {600, 500, 300, 200, 100}, merge(table, 600, 0));
        // the combo bonus combo * (combo - 2) * 10 counts: 40 + 150
        assertArrayEquals(new int[] {500, 300, 200, 190, 100}, merge(table, 40, 5));
        // The merge adds the combo bonus to the score field itself: 40 + 5 * 3 * 10 = 190.
        assertEquals(190, game.score);
    }

    @Test
    public void scoresAndSoundFlagRoundTripThroughTheRecordStoreAndAnEmptyStoreGivesZerosWithSound() throws Exception {
        game.highScores = new int[] {900, 800, 70, 6, 0};
        Draw.soundOn = false;
        // The sound flag is saved with the scores, so it is set to false first to tell it apart
        // from the default true.
        game.saveHighScores();
        game.highScores = new int[5];
        Draw.soundOn = true;
        game.loadHighScores();
        assertArrayEquals(new int[] {900, 800, 70, 6, 0}, game.highScores);
        assertEquals(false, Draw.soundOn);

        // With no store, loading gives a table of zeros and turns sound on.
        RecordStore.deleteRecordStore("PBRecords");
        game.loadHighScores();
        assertArrayEquals(new int[5], game.highScores);
        assertEquals(true, Draw.soundOn);
    }

    @Test
    public void unreadableRecordKeepsTheTableAndSoundFlag() throws Exception {
        RecordStore store = RecordStore.openRecordStore("PBRecords", true);
        // A record of three bytes cannot hold the table, so the load must leave both values as
        // they were.
        store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();
        game.highScores = new int[] {5, 4, 3, 2, 1};
        Draw.soundOn = false;
        game.loadHighScores();
        assertArrayEquals(new int[] {5, 4, 3, 2, 1}, game.highScores);
        assertEquals(false, Draw.soundOn);
        // The store is deleted so that later loads don't meet the unreadable record.
        RecordStore.deleteRecordStore("PBRecords");
    }
}
