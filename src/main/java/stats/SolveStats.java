package stats;

/**
 * Holder for figures about one solve; the result screen makes one per solve.
 */
public class SolveStats {
}
