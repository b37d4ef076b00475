import java.util.Vector;

/**
 * The board's rules and the opponent.
 */
public final class Board {

    /** Cells across, the 20 cells of a row with a border cell at each end. */
    private static final int WIDTH = 22;

    /** Value of the border cells around the board. */
    private static final int BORDER = -1;

    /** Value of an empty cell next to a stone. */
    private static final int CANDIDATE = 3;

    /** Index steps along a row, a column and the two diagonals. */
    private static final int[] DIRECTIONS = { 1, WIDTH, WIDTH + 1, WIDTH - 1 };

    /** Value of a move that makes five for the side to move. */
    private static final int FIVE = 1 << 26;

    /** Value of a move that stops a five of the other side. */
    private static final int BLOCK_FIVE = 1 << 24;

    /** Value of a move that makes an open four. */
    private static final int OPEN_FOUR = 1 << 20;

    /** Value of a move that stops an open four of the other side. */
    private static final int BLOCK_OPEN_FOUR = 1 << 18;

    /** The 20 by 20 board inside a one-cell border. */
    public int[] cells = new int[WIDTH * WIDTH];

    /** Creates an empty board. */
    public Board() {
        reset();
    }

    /**
     * Gives the index of a board cell.
     *
     * @param row Row, 0 to 19.
     * @param col Column, 0 to 19.
     * @return The index into cells.
     */
    public static int index(int row, int col) {
        return (row + 1) * WIDTH + col + 1;
    }

    /**
     * Gives the row of an index.
     *
     * @param index Index into cells.
     * @return The row.
     */
    public static int rowOf(int index) {
        return index / WIDTH - 1;
    }

    /**
     * Gives the column of an index.
     *
     * @param index Index into cells.
     * @return The column.
     */
    public static int colOf(int index) {
        return index % WIDTH - 1;
    }

    /**
     * Reads a cell.
     *
     * @param index Index into cells.
     * @return The cell's value.
     */
    public int cellAt(int index) {
        return cells[index];
    }

    /**
     * Empties the board for a new game.
     */
    public void reset() {
        for (int i = 0; i < cells.length; ++i) {
            int row = rowOf(i);
            int col = colOf(i);
            if (row < 0 || row >= WIDTH - 2 || col < 0 || col >= WIDTH - 2)
                cells[i] = BORDER;
            else
                cells[i] = 0;
        }
    }

    /**
     * Places a stone.
     *
     * @param index Index into cells.
     * @param side Side, 1 or 2.
     * @return false, with nothing changed, if the cell is not an empty board cell.
     */
    public boolean tryPlace(int index, int side) {
        if (index < 0 || index >= cells.length || !isEmpty(index))
            return false;
        cells[index] = side;
        // The stone's empty neighbours become the opponent's candidates.
        for (int d = 0; d < DIRECTIONS.length; ++d) {
            if (cells[index + DIRECTIONS[d]] == 0)
                cells[index + DIRECTIONS[d]] = CANDIDATE;
            if (cells[index - DIRECTIONS[d]] == 0)
                cells[index - DIRECTIONS[d]] = CANDIDATE;
        }
        return true;
    }

    /**
     * Checks whether the stone at index makes five or more in a row.
     *
     * @param winningLine Receives the line's cells as Integer indices; left empty without a line.
     * @param index Index of the stone.
     * @param side Side of the stone.
     * @return true if the stone completes a line.
     */
    public boolean completesLine(Vector winningLine, int index, int side) {
        winningLine.removeAllElements();
        if (index < 0 || index >= cells.length || cells[index] != side)
            return false;
        for (int d = 0; d < DIRECTIONS.length; ++d) {
            int step = DIRECTIONS[d];
            int before = count(index, side, -step);
            int length = 1 + before + count(index, side, step);
            if (length >= 5) {
                for (int i = 0; i < length; ++i)
                    winningLine.addElement(new Integer(index + (i - before) * step));
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a move.
     *
     * @return A move on no cell.
     */
    public Move newMove() {
        return new Move();
    }

    /**
     * Chooses the opponent's move.
     *
     * @param side Side to move.
     * @param strategy 0, 1 or 2, of rising strength.
     * @return The move, on an empty cell next to a stone.
     * @throws IllegalStateException if there is no such cell.
     */
    public Move moveAt(int side, int strategy) {
        Move move = newMove();
        int best = -1;
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i] != CANDIDATE)
                continue;
            int value = weigh(i, side, strategy, true);
            if (strategy > 0)
                value += weigh(i, 3 - side, strategy, false);
            if (value > best) {
                best = value;
                move.index = i;
            }
        }
        if (best < 0)
            throw new IllegalStateException("No candidate cell");
        return move;
    }

    /**
     * Weighs the lines a stone of side at index would make.
     *
     * @param index Empty cell.
     * @param side Side whose lines are weighed.
     * @param strategy Strategy.
     * @param own true for the side to move, false for the side it would block.
     * @return The value.
     */
    private int weigh(int index, int side, int strategy, boolean own) {
        int value = 0;
        for (int d = 0; d < DIRECTIONS.length; ++d) {
            int step = DIRECTIONS[d];
            int after = count(index, side, step);
            int before = count(index, side, -step);
            int length = 1 + after + before;
            int open = 0;
            if (isEmpty(index + (after + 1) * step))
                ++open;
            if (isEmpty(index - (before + 1) * step))
                ++open;
            if (strategy > 0 && length >= 5)
                value += own ? FIVE : BLOCK_FIVE;
            else if (strategy == 2 && length == 4 && open == 2)
                value += own ? OPEN_FOUR : BLOCK_OPEN_FOUR;
            else if (strategy == 2)
                value += length * length * open;
            else if (own)
                value += length * length;
        }
        return value;
    }

    /**
     * Counts the side's stones in a row from index, not counting index.
     */
    private int count(int index, int side, int step) {
        int n = 0;
        for (int i = index + step; cells[i] == side; i += step)
            ++n;
        return n;
    }

    /**
     * Checks whether a cell is an empty board cell.
     */
    private boolean isEmpty(int index) {
        return cells[index] == 0 || cells[index] == CANDIDATE;
    }
}
