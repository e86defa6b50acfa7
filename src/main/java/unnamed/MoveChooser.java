package unnamed;

/**
 * The moves last chosen for the two sides; a new match or round starts with none.
 */
public class MoveChooser {
    private static int[] lastMoves = { -1, -1 };

    public static void reset() {
        lastMoves[0] = -1;
        lastMoves[1] = -1;
    }
}
