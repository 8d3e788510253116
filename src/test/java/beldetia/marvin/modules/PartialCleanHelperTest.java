/*
 * Tests PartialCleanHelper, which lays out the atoms around a six-ring selection (atoms 0 to 5)
 * while leaving the ring's own coordinates fixed. The helpers build a regular hexagon of radius
 * 1.5 and add chains whose atoms start near its centre, so a passing layout must have moved them
 * outward. clean runs countFragments, classifyCleanup and cleanPartial in that order on one helper
 * instance. The other tests call the fragment counting, attachment counting, classification and
 * alignment steps one at a time.
 */
package beldetia.marvin.modules;

import static beldetia.struc.Mols.bond;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import org.junit.jupiter.api.Test;

class PartialCleanHelperTest {

    /**
     * The selection passed to every helper call; its atoms are the hexagon and must keep their
     * coordinates.
     */
    static final int[] RING = {0, 1, 2, 3, 4, 5};

    /** A six-ring drawn as a regular hexagon of radius 1.5 around (0, 0). */
    static Molecule hexagon() {
        Molecule m = new Molecule();
        for (int i = 0; i < 6; i++) {
            // Atom i sits at angle i times 60 degrees, so atom 0 is at (1.5, 0) and atom 3 is at
            // (-1.5, 0); neighbours are 1.5 apart because a regular hexagon's side equals its
            // radius.
            m.add(new MolAtom(6, 1.5 * Math.cos(i * Math.PI / 3), 1.5 * Math.sin(i * Math.PI / 3)));
        }
        for (int i = 0; i < 6; i++) {
            bond(m, i, (i + 1) % 6, 1);
        }
        return m;
    }

    /** Adds a chain bonded to atom 'from', its atoms placed near the ring's centre; returns its first index. */
    static int chain(Molecule m, int from, int... atnos) {
        int first = m.getAtomCount();
        for (int k = 0; k < atnos.length; k++) {
            // For the first chain first is 6, so atom 6 lands at (0.1, 0.3) and atom 7 at (0.2,
            // 0.35), well within radius 1.5; the later outside-the-ring checks therefore only pass
            // if the layout moved them.
            m.add(new MolAtom(atnos[k], 0.1 * (k + 1), 0.05 * (k + first)));
            // The first chain atom bonds to 'from' and each later atom bonds to the one before it,
            // giving an unbranched chain.
            bond(m, (k == 0) ? from : first + k - 1, first + k, 1);
        }
        return first;
    }

    /**
     * n[i] holds the indices of atom i's ligands in bond order; this adjacency form is what
     * classifyCleanup and maxAttachmentPoints take.
     */
    static int[][] neighbors(MoleculeGraph m) {
        int[][] n = new int[m.getAtomCount()][];
        for (int i = 0; i < n.length; i++) {
            MolAtom a = m.getAtom(i);
            n[i] = new int[a.getBondCount()];
            for (int k = 0; k < n[i].length; k++) {
                n[i][k] = m.indexOf(a.getLigand(k));
            }
        }
        return n;
    }

    static double dist(MolAtom a, MolAtom b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    static double radius(MolAtom a) {
        return Math.hypot(a.getX(), a.getY());
    }

    /** Runs the three calls as a caller does; returns what cleanPartial returns. */
    static boolean clean(Molecule m, int expectedClass) {
        PartialCleanHelper h = new PartialCleanHelper();
        assertEquals(1, h.countFragments(m, RING));
        assertEquals(expectedClass, h.classifyCleanup(m, neighbors(m), RING));
        return h.cleanPartial(m);
    }

    static void assertRingUnmoved(Molecule m) {
        Molecule ref = hexagon();
        for (int i = 0; i < 6; i++) {
            assertEquals(ref.getAtom(i).getX(), m.getAtom(i).getX(), 1e-9);
            assertEquals(ref.getAtom(i).getY(), m.getAtom(i).getY(), 1e-9);
        }
    }

    // The job.

    @Test
    void substituentsAreLaidOutsideTheRing() {
        Molecule m = hexagon();
        int c = chain(m, 0, 6, 8);
        int opposite = chain(m, 3, 6);
        int side = chain(m, 2, 7);
        // Only atom 6, the first atom of chain c, gets parity bits; the last assertion checks they
        // are still set after cleaning.
        m.setParity(new int[] {0, 0, 0, 0, 0, 0, 0x20, 0, 0, 0});
        assertTrue(clean(m, PartialCleanHelper.RESULT_SIMPLE));

        assertRingUnmoved(m);
        assertEquals(1.5, dist(m.getAtom(0), m.getAtom(c)), 1e-6);
        assertEquals(1.5, dist(m.getAtom(c), m.getAtom(c + 1)), 1e-6);
        for (int i = 6; i < m.getAtomCount(); i++) {
            assertTrue(radius(m.getAtom(i)) > 1.5 + 1e-6, "atom " + i + " inside the ring");
        }
        // The substituent of atom 3 points straight away from the centre.
        assertEquals(-3.0, m.getAtom(opposite).getX(), 1e-6);
        assertEquals(0.0, m.getAtom(opposite).getY(), 1e-6);
        assertEquals(3.0, radius(m.getAtom(side)), 1e-6);
        // The layout stays flat, with z exactly 0 for every atom.
        for (int i = 0; i < m.getAtomCount(); i++) {
            assertEquals(0.0, m.getAtom(i).getZ());
        }
        assertEquals(0x20, m.getAtom(c).getFlags() & PartialCleanHelper.PARITY_MASK);
    }

    // The rules it rests on.

    @Test
    void fragmentCount() {
        Molecule m = hexagon();
        PartialCleanHelper h = new PartialCleanHelper();
        // An empty selection yields the fixed value 1234567890 rather than 0.
        assertEquals(1234567890, h.countFragments(m, new int[0]));
        // Atoms 0 and 3 are not bonded to each other and form two fragments; atoms 0 and 1 share a
        // ring bond and form one.
        assertEquals(2, h.countFragments(m, new int[] {0, 3}));
        assertEquals(1, h.countFragments(m, new int[] {0, 1}));
    }

    @Test
    void simpleAndComplex() {
        // A fused five-ring joins ring atoms 0 and 1: two attachment points.
        Molecule fused = hexagon();
        int f = chain(fused, 0, 6, 6, 6);
        // Bonding the chain's last atom to atom 1 closes the five-ring 0, f, f+1, f+2, 1.
        bond(fused, f + 2, 1, 1);
        PartialCleanHelper h = new PartialCleanHelper();
        assertEquals(2, h.maxAttachmentPoints(fused, neighbors(fused), RING));
        assertEquals(PartialCleanHelper.RESULT_SIMPLE, h.classifyCleanup(fused, neighbors(fused), RING));

        Molecule chain = hexagon();
        chain(chain, 0, 6, 8);
        assertEquals(1, h.maxAttachmentPoints(chain, neighbors(chain), RING));

        // A second ring outside the selection.
        Molecule biphenyl = hexagon();
        int p = chain(biphenyl, 0, 6, 6, 6, 6, 6, 6);
        // Closing p+5 back to p forms a second six-ring that hangs from atom 0 by a single bond,
        // which is classified as complex.
        bond(biphenyl, p + 5, p, 1);
        assertEquals(PartialCleanHelper.RESULT_COMPLEX,
                h.classifyCleanup(biphenyl, neighbors(biphenyl), RING));
    }

    @Test
    void fusedRingIsAlignedOnItsBondAndFlippedOutside() {
        // Laid out from atom 0 to atom 1 the new ring first lands inside the six-ring and is
        // flipped; from atom 1 to atom 0 it lands outside.
        for (int[] ends : new int[][] {{0, 1}, {1, 0}}) {
            Molecule m = hexagon();
            int f = chain(m, ends[0], 6, 6, 6);
            bond(m, f + 2, ends[1], 1);
            assertTrue(clean(m, PartialCleanHelper.RESULT_SIMPLE));

            assertRingUnmoved(m);
            for (int i = f; i < f + 3; i++) {
                assertTrue(radius(m.getAtom(i)) > 1.5 + 1e-6, "atom " + i + " inside the ring");
            }
            assertEquals(1.5, dist(m.getAtom(ends[0]), m.getAtom(f)), 0.01);
            assertEquals(1.5, dist(m.getAtom(ends[1]), m.getAtom(f + 2)), 0.01);
        }
    }

    @Test
    void alignmentFailsWithoutOneOrTwoSharedAtomsOrOneSharedBond() {
        Molecule m = hexagon();
        chain(m, 0, 6);
        // ring holds atoms 0 to 5 and apart holds only atom 6, so the two share no atom and no
        // bond and the alignment returns false.
        MoleculeGraph ring = new MoleculeGraph();
        Molecule apart = new Molecule();
        for (int i = 0; i < 6; i++) {
            ring.add(m.getAtom(i));
        }
        apart.add(m.getAtom(6));
        assertFalse(PartialCleanHelper.alignFragment(ring, apart, m, new Clean2D(),
                new CTransform3D(), new boolean[m.getAtomCount()]));

        // A fragment on three ring atoms shares them and two ring bonds.
        Molecule cap = hexagon();
        int c = chain(cap, 0, 6, 6, 6);
        // With atoms c, c+1 and c+2 bonded to ring atoms 0, 1 and 2, the classification is complex
        // and cleanPartial returns false.
        bond(cap, c + 1, 1, 1);
        bond(cap, c + 2, 2, 1);
        assertFalse(clean(cap, PartialCleanHelper.RESULT_COMPLEX));
    }
}
