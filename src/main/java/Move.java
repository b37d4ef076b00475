/**
 * A move on the board.
 */
public final class Move {

    /** Board index of the move's cell. */
    public int index = -1;
}
