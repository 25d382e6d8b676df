/*
 * Runs Board.update by hand on the shared paused game. The helpers fake the two timestamps so that
 * each call runs a short tick, a long tick or only the key input, and they set cells and the piece
 * queue directly. Type 10 is what a cleared or emptied cell holds in these tests; 4 and 5 mark a
 * run across and a run down. Each test starts from a reset board with score, combo, bonus and
 * frameCounter at zero in mode 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules, on the game's own Board and GameCanvas2 in MicroEmulator. The MIDlet is paused,
 * so that the test works the ticks and the key states that its loop would.
 */
public class BoardRulesTest {

    private static GameCanvas2 game;
    private static Board board;

    @BeforeClass
    public static void pausedGame() {
        game = Phone.startPaused();
        // Board is not exposed by the game, so it is read from the sceneData field by reflection.
        board = (Board) Phone.field(game, "sceneData");
    }

    @Before
    public void emptyBoard() {
        // Tests share the board and the game, and update changes both, so everything is reset
        // before each test.
        board.reset();
        game.score = 0;
        game.combo = 0;
        game.bonus = 0;
        // Mode 2 is the play mode the tests expect; a taken spawn cell switches it to 4.
        game.mode = 2;
        game.frameCounter = 0;
    }

    private static void shortTicks(int n) {
        for (int i = 0; i < n; i++) {
            // A lastPaintTime of 0 makes a short tick due, while a previousTime 100 seconds ahead
            // keeps the long tick from coming due.
            board.lastPaintTime = 0;
            board.previousTime = System.currentTimeMillis() + 100000;
            board.update(game);
        }
    }

    /** A long tick (the piece drops or the next is placed), with the short tick that comes before it. */
    private static void longTick() {
        board.lastPaintTime = 0;
        // With both times at 0, the short tick and the long tick are both due in one update.
        board.previousTime = 0;
        board.update(game);
    }

    /** A press that the next update sees, with no tick. */
    private static void key(int bit) {
        // A previous state of 0 makes the bit a fresh press rather than a held key.
        Draw.prevKeyStates = 0;
        Draw.keyStates = bit;
        // Both times lie ahead, so this update only handles the key and moves no stone.
        board.lastPaintTime = System.currentTimeMillis() + 100000;
        board.previousTime = System.currentTimeMillis() + 100000;
        board.update(game);
        // The key is cleared so that later updates don't see it again.
        Draw.keyStates = 0;
    }

    private static void stone(int column, int row, int kind) {
        board.cells[column][row].type = (short) kind;
    }

    private static int kind(int column, int row) {
        return board.cells[column][row].type;
    }

    private static void queue(int top, int mid, int bottom) {
        board.randomBlockStone[0] = (short) top;
        board.randomBlockStoneTwo[0] = (short) mid;
        board.randomBlockStoneThree[0] = (short) bottom;
        // Modifiers are zeroed so the queued piece is plain stones of the given colours.
        board.randomBlockMod[0] = board.randomBlockModTwo[0] = board.randomBlockModThree[0] = 0;
    }

    @Test
    public void runsOfThreeAcrossAndDownClearAfterSixShortTicksAndPayTheCombo() {
        stone(0, 12, 0);
        stone(1, 12, 0);
        stone(2, 11, 0); // falls into the row
        stone(5, 12, 1);
        stone(5, 11, 1);
        stone(5, 9, 1); // falls onto the column
        // One short tick drops each loose stone a row, which completes both runs, and marks them
        // in the same tick: row 12 as 4, column 5 as 5.
        shortTicks(1);
        assertEquals(10, kind(2, 11));
        for (int[] c : new int[][] {{0, 12}, {1, 12}, {2, 12}}) {
            assertEquals(4, kind(c[0], c[1]));
        }
        for (int row = 10; row <= 12; row++) {
            assertEquals(5, kind(5, row));
        }
        // The marks hold through five short ticks and the sixth clears them.
        shortTicks(4);
        assertEquals(4, kind(0, 12));
        shortTicks(1);
        for (int column : new int[] {0, 1, 2, 5}) {
            assertEquals(10, kind(column, 12));
        }
        assertEquals(10, kind(5, 10));
        assertEquals(6, game.combo);
        assertEquals(0, game.score);
        // The combo counts the six cleared stones but pays only some ticks later: 6 * (6 - 2) * 10
        // = 240, and then combo goes back to 0.
        shortTicks(12);
        assertEquals("6 * (6 - 2) * 10", 240, game.score);
        assertEquals(0, game.combo);
        assertEquals("cleared stones count toward the level", 6, game.frameCounter);
    }

    @Test
    public void pieceSlidOntoAStackChecksTheRowItLandsIn() {
        stone(0, 12, 1);
        stone(1, 12, 2);
        stone(2, 12, 3);
        stone(0, 11, 0);
        stone(1, 11, 0);
        // Top 1, middle 2, bottom 0, so once the piece is upright its colour-0 stone is at the
        // bottom.
        queue(1, 2, 0);
        longTick();
        longTick();
        key(2); // upright in column 4, colour 0 lowest
        key(4);
        while (board.pieceBottom.row < 11) {
            longTick();
        }
        // With the bottom stone in row 11, this move puts colour 0 at (2, 11) beside the two
        // colour-0 stones, so landing must check row 11 and mark all three.
        key(4); // onto the stone in column 2
        longTick();
        assertNull(board.pieceTop);
        for (int column = 0; column < 3; column++) {
            assertEquals(4, kind(column, 11));
        }
    }

    @Test
    public void markedStonesSweepTheirRowOrColumn() {
        stone(0, 12, 2);
        stone(1, 12, 2);
        stone(2, 11, 2);
        // In these tests a duration of 8 widens the clear to all of row 12, sweeping the stones of
        // types 3 and 9 at columns 6 and 7 as well.
        board.cells[1][12].duration = 8;
        stone(6, 12, 3);
        stone(7, 12, 9);
        shortTicks(6);
        for (int column = 0; column < 8; column++) {
            assertEquals(10, kind(column, 12));
        }
        assertEquals(100, game.score);
        assertEquals(5, game.combo);

        emptyBoard();
        stone(3, 12, 1);
        stone(4, 12, 1);
        stone(5, 11, 1);
        // A duration of 16 widens the clear to column 4 instead, rows 5 to 12, across the
        // alternating colours above the run.
        board.cells[4][12].duration = 16;
        for (int row = 5; row < 12; row++) {
            stone(4, row, row % 2 == 0 ? 0 : 3);
        }
        shortTicks(6);
        for (int row = 5; row <= 12; row++) {
            assertEquals(10, kind(4, row));
        }
        assertEquals(100, game.score);
        assertEquals(10, game.combo);
    }

    @Test
    public void specialStoneTurnsItsRowIntoCellsThatExplodeAfterSixPlacements() {
        // Type 8 with 10 in the other slots makes a piece of one stone: pieceMid stays null.
        queue(8, 10, 10);
        longTick();
        assertEquals(8, board.pieceTop.type);
        assertNull(board.pieceMid);
        while (board.pieceTop != null) {
            longTick();
        }
        for (int column = 0; column < 8; column++) {
            assertEquals(9, kind(column, 12));
        }
        // Each piece is c, c + 2, c with c alternating between 0 and 1, so no placement makes a
        // run of three and only the countdown can clear row 12.
        for (int piece = 1; piece <= 6; piece++) {
            int colour = piece % 2;
            queue(colour, colour + 2, colour);
            longTick();
            assertNotNull(board.pieceTop);
            for (int column = 0; column < 8; column++) {
                assertEquals(piece < 6 ? 9 : 10, kind(column, 12));
            }
            // The sixth placement empties the eight cells and pays 800 at once.
            assertEquals(piece < 6 ? 0 : 800, game.score);
            while (board.pieceTop != null) {
                longTick();
            }
        }
    }

    @Test
    public void gravityDropsALooseStoneOneRowATick() {
        stone(0, 5, 1);
        shortTicks(1);
        assertEquals(10, kind(0, 5));
        assertEquals(1, kind(0, 6));
        shortTicks(1);
        assertEquals(1, kind(0, 7));
    }

    @Test
    public void movesAndTurnsAreRefusedAtTheEdgesAndIntoStones() {
        queue(0, 1, 2);
        longTick();
        Cell mid = board.pieceMid;
        assertEquals(4, mid.column);
        // A turn needs the row above the middle stone, and the piece spawns on row 0.
        key(2); // no turn on the top row
        assertSame(mid, board.pieceMid);
        assertEquals(0, board.pieceTop.row);
        // From middle column 4 three moves bring the top stone to column 0; the fourth is refused
        // at the edge.
        for (int i = 0; i < 4; i++) {
            key(4);
        }
        assertEquals(0, board.pieceTop.column);
        assertEquals(1, board.pieceMid.column);

        longTick();
        stone(1, 0, 3); // a stone above the middle stone
        key(2);
        assertEquals(1, board.pieceTop.row);
        // Emptying the cell above the middle stone lets the same turn go through.
        stone(1, 0, 10);
        key(2); // turned upright in column 1
        assertEquals(1, board.pieceTop.column);
        assertEquals(0, board.pieceTop.row);
        assertEquals(2, board.pieceBottom.row);
        key(4);
        key(4);
        assertEquals(0, board.pieceMid.column);
        // Turning back would put a stone in column -1, so the turn is refused and the piece stays
        // upright.
        key(2); // no turn off the left edge
        assertEquals(0, board.pieceTop.column);
        stone(1, 2, 3);
        key(32); // nor a move into a stone
        assertEquals(0, board.pieceBottom.column);
        stone(1, 2, 10);
        // Eight presses are more than enough; the piece stops with its middle stone in column 7,
        // the last column.
        for (int i = 0; i < 8; i++) {
            key(32);
        }
        assertEquals(7, board.pieceMid.column);
    }

    @Test
    public void placementWaitsWhileStonesAreMarkedOrLooseAndATakenSpawnCellEndsTheGame() {
        // A marked stone on the board holds the next piece back.
        stone(0, 12, 4);
        longTick();
        assertNull(board.pieceTop);
        stone(0, 12, 1);
        // A nonzero duration also holds placement back, and once it is 0 the piece is placed.
        board.cells[0][12].duration = 2;
        longTick();
        assertNull(board.pieceTop);
        board.cells[0][12].duration = 0;
        longTick();
        assertNotNull(board.pieceTop);
        assertEquals(2, game.mode);

        emptyBoard();
        // A stone in the middle spawn cell ends the game instead of placing a piece.
        stone(4, 0, 9);
        longTick();
        assertNull(board.pieceTop);
        assertEquals(4, game.mode);
    }
}
