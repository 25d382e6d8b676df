/*
 * Plays through the real key path from the main menu. Each test starts a new game, works or
 * changes the live board, and leaves through the results screen back to the title, so the next
 * test begins at the main menu with entry 0 selected. The game loop runs on its own thread, so
 * checks of what it does wait with Phone.await.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/** Jobs 5, 6 and 7, and an interruption during play: each from the main menu back to it. */
public class PlayJobsTest {

    private Board board;

    @Before
    public void atMainMenu() {
        Phone.toMainMenu(true);
        board = (Board) Phone.field(Phone.game, "sceneData");
    }

    private void newGame() {
        // A new game is entry 0, so every test must leave the menu there.
        assertEquals(0, Phone.game.menuState.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.await("a new game", 1000, () -> Phone.game.mode == 2);
    }

    private void pause() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the pause menu", 1000, () -> Phone.game.mode == 5);
    }

    /** From the pause menu's first entry: end game, then the results' left soft key. */
    private void endGameToTitle() {
        // Up from the pause menu's first entry selects end game.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        resultsToTitle();
    }

    private void resultsToTitle() {
        Phone.await("the results", 1500, () -> Phone.game.mode == 4);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the title", 1000, () -> Phone.game.mode == 1 && Phone.game.menuState.state == 1);
    }

    @Test
    public void playTakesQueuedPiecesThatMoveTurnAndDropUntilTheSpawnIsTaken() {
        newGame();
        // Waiting a moment lets the queue settle before its head is read and compared with the
        // first piece.
        Phone.sleep(150);
        short[] queued = {board.randomBlockStone[0], board.randomBlockStoneTwo[0], board.randomBlockStoneThree[0]};
        short second = board.randomBlockStoneTwo[1];
        Phone.await("the first piece", 1500, () -> board.pieceTop != null);
        assertEquals(queued[0], board.pieceTop.type);
        assertEquals(queued[1], board.pieceMid.type);
        assertEquals(queued[2], board.pieceBottom.type);
        // Placing a piece shifts the queue: the former second entry is now at its head.
        assertEquals(second, board.randomBlockStoneTwo[0]);
        assertEquals(4, board.pieceMid.column);

        Phone.press(Phone.LEFT);
        assertEquals(3, board.pieceMid.column);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(6, board.pieceMid.column);
        // a stack of alternating colours up to the middle spawn cell
        for (int row = 12; row >= 0; row--) {
            // Colours 0 and 1 alternate, so the stack forms no run and keeps the middle spawn cell
            // taken, and the next placement ends the game.
            board.cells[4][row].type = (short) (row % 2);
        }
        // A turn needs the row above the middle stone, so the piece must leave row 0 first.
        Phone.await("the piece off the top row", 1500, () -> board.pieceMid.row > 0);
        Phone.press(Phone.UP);
        Cell mid = board.pieceMid;
        assertEquals(mid.column, board.pieceTop.column);
        assertEquals(mid.row - 1, board.pieceTop.row);
        assertEquals(mid.row + 1, board.pieceBottom.row);

        // held down, the piece drops a row a short tick; falling alone it would take seven seconds
        Phone.display().keyPressed(Phone.DOWN);
        Phone.await("the piece to land", 1500, () -> board.pieceTop == null);
        Phone.display().keyReleased(Phone.DOWN);
        // The piece landed in column 6, clear of the stack in column 4.
        assertNotEquals(10, board.cells[6][12].type);
        // The stack fills the spawn cell, so the next placement leads straight to the results.
        resultsToTitle();
    }

    @Test
    public void levelRisesPastAHundredClearedStones() {
        newGame();
        // Past 100 cleared stones the loop raises the level, resets the counter and sets the new
        // bonus speed and time.
        Phone.game.frameCounter = 101;
        Phone.await("the next level", 1000, () -> Phone.game.level == 2);
        assertEquals(0, Phone.game.frameCounter);
        assertEquals(5, Draw.bonusSpeed);
        assertEquals(45, Draw.bonusTime);
        pause();
        endGameToTitle();
    }

    @Test
    public void pauseMenuResumesTogglesSoundShowsHelpAndEndsTheGame() {
        newGame();
        Phone.await("the first piece", 1500, () -> board.pieceTop != null);
        pause();
        Cell piece = board.pieceTop;
        // 700 ms in the pause menu must leave the piece where it was, since the loop does not drop
        // it.
        Phone.sleep(700);
        assertSame(piece, board.pieceTop);

        boolean sound = Draw.soundOn;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Draw.soundOn);
        // The flag is reset in memory and reloaded from the store, which proves the toggle was
        // written to it.
        Draw.soundOn = sound;
        Phone.game.loadHighScores();
        assertEquals("the sound flag is saved", !sound, Draw.soundOn);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("help", 1000, () -> Phone.game.mode == 3);
        Phone.hold(Phone.DOWN, 300);
        assertTrue(Phone.game.menuState.scrollOffset > 0);
        // A short hold scrolls help by at least one line but never past lineCount.
        assertTrue(Phone.game.menuState.scrollOffset <= BricksCanvas.lineCount);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the pause menu", 1000, () -> Phone.game.mode == 5);

        // Two steps up from the help entry return to resume.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await("the game again", 1000, () -> Phone.game.mode == 2);
        // pieceTop is a different cell once the loop moves the piece again.
        Phone.await("the piece to fall on", 1500, () -> board.pieceTop != piece);
        assertEquals(1, Phone.game.level);

        pause();
        endGameToTitle();
    }

    @Test
    public void resultsEnterTheScoreWithItsComboSaveItAndShowItInHighScores() {
        newGame();
        pause();
        Phone.game.score = 120;
        Phone.game.combo = 5;
        // Ending the game enters 120 + 5 * 3 * 10 = 270 at the top of a table of zeros.
        endGameToTitle();
        int[] table = {270, 0, 0, 0, 0};
        assertArrayEquals(table, Phone.game.highScores);
        // A second GameCanvas2 on the same MIDlet reads the same table, so the results screen
        // saved it to the store.
        GameCanvas2 nextStart = new GameCanvas2(Phone.midlet, Display.getDisplay(Phone.midlet));
        assertArrayEquals(table, nextStart.highScores);

        // Down and select open high scores, entry 1; the last Up returns to entry 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("high scores", 1000, () -> Phone.game.menuState.state == 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the main menu", 1000, () -> Phone.game.menuState.state == 1);
        Phone.press(Phone.UP);
    }

    @Test
    public void interruptionDuringPlayOpensThePauseMenuAndResumesTheLoop() throws Exception {
        newGame();
        // pauseApp during play switches to the pause menu and stops the tick.
        Phone.midlet.pauseApp();
        assertEquals(5, Phone.game.mode);
        assertFalse((Boolean) Phone.field(Phone.game, "tickEnabled"));
        // startApp turns the tick back on but leaves the pause menu up until resume is selected.
        Phone.midlet.startApp();
        assertTrue((Boolean) Phone.field(Phone.game, "tickEnabled"));
        Phone.press(Phone.FIRE);
        Phone.await("the game again", 1000, () -> Phone.game.mode == 2);
        pause();
        endGameToTitle();
    }
}
