/*
 * Tests Board directly through its public methods: five-in-a-row detection in all four directions,
 * the border cells that stop a line, refused placements and the candidate marks that tryPlace
 * leaves, and the move moveAt chooses for each strategy. The place helper asserts that every stone
 * it sets was accepted, so a refused placement fails the test where it happens. An empty board is
 * also checked, for which moveAt throws.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The board's rules and the opponent's strategies.
 */
public class BoardTest {

    private final Board board = new Board();

    /**
     * completesLine empties this Vector on each call, so a failed check after a success leaves it
     * empty.
     */
    private final Vector line = new Vector();

    /** Places stones of a side from (row, col), count of them, one step of (dRow, dCol) apart. */
    private void place(int side, int row, int col, int dRow, int dCol, int count) {
        for (int i = 0; i < count; ++i)
            assertTrue(board.tryPlace(Board.index(row + i * dRow, col + i * dCol), side));
    }

    @Test
    public void fiveInEachDirectionCompletesALineButFourDoesNot() {
        // As row and column steps, these match Board's index steps 1, 22, 23 and 21 for a
        // 22-cell-wide array.
        int[][] directions = { { 0, 1 }, { 1, 0 }, { 1, 1 }, { 1, -1 } };
        for (int d = 0; d < directions.length; ++d) {
            board.reset();
            place(1, 5, 10, directions[d][0], directions[d][1], 4);
            int last = Board.index(5 + 4 * directions[d][0], 10 + 4 * directions[d][1]);
            // The fourth stone makes a line of only four, so no line is reported.
            assertFalse(board.completesLine(line, Board.index(5 + 3 * directions[d][0], 10 + 3 * directions[d][1]), 1));
            assertTrue(line.isEmpty());
            board.tryPlace(last, 1);
            assertTrue(board.completesLine(line, last, 1));
            // Side 2 is refused at once because the cell holds 1; a fresh Vector is passed so that
            // line keeps the five found just before.
            assertFalse(board.completesLine(new Vector(), last, 2));
            assertEquals(5, line.size());
            for (int i = 0; i < 5; ++i)
                assertTrue(line.contains(new Integer(Board.index(5 + i * directions[d][0], 10 + i * directions[d][1]))));
        }
    }

    @Test
    public void theBorderEndsALineAndTheLastCheckLeavesNothing() {
        // Four at the right edge and one at the left edge of the next row do not join.
        place(1, 4, 16, 0, 1, 4);
        // index(4, 19) is 130 and index(5, 0) is 133, so the two border cells 131 and 132 lie
        // between them and stop the row count.
        place(1, 5, 0, 0, 1, 1);
        assertFalse(board.completesLine(line, Board.index(5, 0), 1));
        assertFalse(board.completesLine(line, Board.index(4, 19), 1));
        // (4, 15) joins the stones at columns 16 to 19 into a row of five.
        place(1, 4, 15, 0, 1, 1);
        assertTrue(board.completesLine(line, Board.index(4, 15), 1));
        assertEquals(5, line.size());
        assertFalse(board.completesLine(line, Board.index(5, 0), 1));
        assertTrue(line.isEmpty());
    }

    @Test
    public void placementsOnTakenBorderOrMissingCellsAreRefused() {
        assertTrue(board.tryPlace(Board.index(0, 0), 1));
        int[] before = (int[]) board.cells.clone();
        assertFalse(board.tryPlace(Board.index(0, 0), 2));
        // Index 0 is a border corner and index(0, 20) is 43, the right border of row 0; -1 and
        // 484, which is 22 times 22, fall outside the array and fail the bounds check.
        assertFalse(board.tryPlace(0, 1));
        assertFalse(board.tryPlace(Board.index(0, 20), 1));
        assertFalse(board.tryPlace(-1, 1));
        assertFalse(board.tryPlace(484, 1));
        // Comparing the whole array shows that the refused calls changed neither stones nor
        // candidate marks.
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(board.cells));
        // The stone's empty neighbours are the candidates.
        assertEquals(3, board.cellAt(Board.index(1, 1)));
        assertEquals(0, board.cellAt(Board.index(2, 2)));
        board.reset();
        assertEquals(0, board.cellAt(Board.index(0, 0)));
        assertEquals(0, board.cellAt(Board.index(1, 1)));
    }

    @Test
    public void everyStrategyTakesAFive() {
        for (int strategy = 0; strategy <= 2; ++strategy) {
            board.reset();
            // Its own five at (12, 8) comes before blocking the other side's four.
            place(2, 8, 8, 1, 0, 4);
            place(1, 7, 8, 0, 1, 1);
            place(1, 2, 3, 0, 1, 4);
            assertEquals(Board.index(12, 8), board.moveAt(2, strategy).index);
        }
    }

    @Test
    public void strategiesFromOneBlockAFour() {
        for (int strategy = 1; strategy <= 2; ++strategy) {
            board.reset();
            // Side 2's stone at (2, 2) closes one end of the diagonal, so (7, 7) is the only cell
            // that stops the five.
            place(1, 3, 3, 1, 1, 4);
            place(2, 10, 10, 0, 1, 1);
            board.tryPlace(Board.index(2, 2), 2);
            assertEquals(Board.index(7, 7), board.moveAt(2, strategy).index);
        }
        // The weakest only lengthens its own lines.
        board.reset();
        place(1, 3, 3, 1, 1, 4);
        // Strategy 0 weighs only its own lines, so the cell at either end of its pair makes three
        // in a row, worth 9, plus 1 for each of the other three directions.
        place(2, 10, 10, 0, 1, 2);
        board.tryPlace(Board.index(2, 2), 2);
        int move = board.moveAt(2, 0).index;
        assertEquals(10, Board.rowOf(move));
        assertTrue(Board.colOf(move) == 9 || Board.colOf(move) == 12);
    }

    @Test
    public void strategyTwoAnswersAnOpenThreeAndMakesItsOwnOpenFour() {
        // For strategy 2, either end of side 1's open three would give that side an open four, so
        // blocking it is worth 1 << 18.
        place(1, 5, 5, 0, 1, 3);
        place(2, 15, 15, 0, 1, 1);
        int move = board.moveAt(2, 2).index;
        assertTrue(move == Board.index(5, 4) || move == Board.index(5, 8));
        // An own open four comes before the block.
        place(2, 15, 16, 0, 1, 2);
        move = board.moveAt(2, 2).index;
        assertTrue(move == Board.index(15, 14) || move == Board.index(15, 18));
    }

    @Test
    public void noCandidateThrowsSoTheFallbackRuns() {
        for (int strategy = 0; strategy <= 2; ++strategy) {
            try {
                // An empty board has no cell marked 3, so best stays -1 and moveAt throws.
                board.moveAt(1, strategy);
                fail("a move on an empty board");
            }
            catch (IllegalStateException e) {
                // The fall-back's case.
            }
        }
    }
}
