package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import org.openscience.cdk.graph.AllCycles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds every ring (simple cycle) of a molecule graph.
 */
public class FindAllRings {

    /** The cycle count limit that CDK documents for nearly all ordinary molecules. */
    private static final int ALL_CYCLES_THRESHOLD = 684;

    private final MoleculeGraph graph;
    private int[][] rings = new int[0][];

    public FindAllRings(MoleculeGraph g) {
        graph = g;
    }

    /**
     * Finds the rings, each as atom indices in ring order.
     *
     * @param maxSize      max. ring size (non-positive value means unlimited)
     * @param skipTooLarge if false and maxSize is positive, the SSSR rings
     *                     larger than maxSize are added too
     * @param maxCount     max. number of rings kept (non-positive value means
     *                     unlimited)
     */
    public void startRingSearch(int maxSize, boolean skipTooLarge, int maxCount) {
        final int atomCount = graph.getAtomCount();
        List<int[]> found = new ArrayList<int[]>();
        int limit = (maxSize <= 0 || maxSize > atomCount) ? atomCount : maxSize;
        if (limit >= 3) {
            int[][] btab = graph.getBtab();
            int[][] adj = new int[atomCount][];
            for (int i = 0; i < atomCount; i++) {
                int[] row = new int[atomCount];
                int n = 0;
                for (int j = 0; j < atomCount; j++) {
                    if (btab[i][j] >= 0) {
                        row[n++] = j;
                    }
                }
                adj[i] = Arrays.copyOf(row, n);
            }
            for (int[] path : new AllCycles(adj, limit, ALL_CYCLES_THRESHOLD).paths()) {
                // The paths repeat the first index at the end.
                found.add(Arrays.copyOf(path, path.length - 1));
            }
        }
        if (!skipTooLarge && maxSize > 0) {
            for (int[] ring : graph.getSSSR()) {
                if (ring.length > maxSize) {
                    found.add(ring);
                }
            }
        }
        if (maxCount > 0 && found.size() > maxCount) {
            found = found.subList(0, maxCount);
        }
        rings = found.toArray(new int[0][]);
    }

    /**
     * Gets the rings of the last search.
     */
    public int[][] getRings() {
        return rings;
    }

    /**
     * Tells whether the element may stand in an aromatic ring. Atom lists
     * (110) pass; their elements are checked one by one.
     */
    public static boolean aromElements(int atno) {
        switch (atno) {
            case 5: case 6: case 7: case 8: case 15: case 16: case 34: case 52: case 110:
                return true;
            default:
                return false;
        }
    }

    public static boolean aromAtom(MolAtom a) {
        return aromElements(a.getAtno());
    }
}
