/*
 * Checks the aromatization jobs of Aromata on small Kekule molecules: each test builds molecules
 * with the shared helpers, runs one job, callback or rule, and compares bond types, returned ring
 * sets or counters with fixed expectations. The tests before the rules section cover whole jobs:
 * Daylight aromatization, coordinate bonds, legacy and option-driven callbacks, and change
 * counters. The later ones cover the rules those jobs rest on: per-atom electron counts, ring bond
 * patterns, selections, query bonds and excluded atoms. The static helpers build fixtures and
 * bring ring sets into a form that can be compared.
 */
package beldetia.marvin.modules;

import static beldetia.struc.Mols.bond;
import static beldetia.struc.Mols.mol;
import static beldetia.struc.Mols.naphthalene;
import static beldetia.struc.Mols.ring;
import static beldetia.struc.Mols.types;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.SelectionMolecule;
import java.util.Arrays;
import java.util.BitSet;
import org.junit.jupiter.api.Test;

class AromataTest {

    /**
     * All-carbon atom numbers for a six-ring and a five-ring.
     */
    static final int[] C6 = {6, 6, 6, 6, 6, 6};
    static final int[] C5 = {6, 6, 6, 6, 6};

    static Molecule benzene() {
        return ring(C6, 2, 1, 2, 1, 2, 1);
    }

    /**
     * Atoms 0 to 6 close the seven-ring through bond 6-0, and atoms 6, 7, 8, 9 and 0 close the
     * five-ring on that same bond; the 11 bonds alternate so that each atom has one double bond.
     */
    static Molecule azulene() {
        return mol(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
                new int[] {0, 1, 1}, new int[] {1, 2, 2}, new int[] {2, 3, 1},
                new int[] {3, 4, 2}, new int[] {4, 5, 1}, new int[] {5, 6, 2},
                new int[] {6, 0, 1}, new int[] {6, 7, 1}, new int[] {7, 8, 2},
                new int[] {8, 9, 1}, new int[] {9, 0, 2});
    }

    /** Benzene whose atom 0 has a coordinate bond, listed first, to an iron atom 6. */
    static Molecule benzeneWithIron() {
        // Because the coordinate bond is made first it is bond 0, so the six ring bonds take
        // indices 1 to 6, as the expected type arrays assume.
        Molecule m = mol(new int[] {6, 6, 6, 6, 6, 6, 26}, new int[] {0, 6, 9});
        int[] t = {2, 1, 2, 1, 2, 1};
        for (int i = 0; i < 6; i++) {
            bond(m, i, (i + 1) % 6, t[i]);
        }
        return m;
    }

    /** Toluene (atoms 0 to 6) and a separate cyclohexane (atoms 7 to 12). */
    static Molecule tolueneAndCyclohexane() {
        // The methyl bond is bond 0; after it, benzene and cyclohexane bonds alternate, so benzene
        // bond i sits at index 1 + 2i and cyclohexane bond i at 2 + 2i, which is why the expected
        // types alternate 1, 4.
        Molecule m = mol(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, new int[] {0, 6, 1});
        int[] t = {2, 1, 2, 1, 2, 1};
        for (int i = 0; i < 6; i++) {
            bond(m, i, (i + 1) % 6, t[i]);
            bond(m, 7 + i, 7 + (i + 1) % 6, 1);
        }
        return m;
    }

    /**
     * Changes the molecule in place and returns it, so the call can wrap a builder.
     */
    static Molecule charged(Molecule m, int atom, int charge) {
        m.getAtom(atom).setCharge(charge);
        return m;
    }

    static int[] all(int type, int n) {
        int[] t = new int[n];
        Arrays.fill(t, type);
        return t;
    }

    /**
     * Sorts each ring's atoms, then the rings by their smallest atom, so that the ring search's
     * start atom, direction and ring order do not affect the comparison.
     */
    static int[][] sortedRings(int[][] rings) {
        int[][] s = new int[rings.length][];
        for (int i = 0; i < rings.length; i++) {
            s[i] = rings[i].clone();
            Arrays.sort(s[i]);
        }
        Arrays.sort(s, (a, b) -> Integer.compare(a[0], b[0]));
        return s;
    }

    static BitSet atoms(int... idx) {
        BitSet b = new BitSet();
        for (int i : idx) {
            b.set(i);
        }
        return b;
    }

    static boolean[] ringFlags(Molecule m) {
        boolean[] flags = new boolean[m.getAtomCount()];
        Aromata.setAllRingAtomIdxes(flags, m.getSSSR());
        return flags;
    }

    /**
     * Joins the atoms of every SSSR ring into one set and runs the one-set Daylight test on it;
     * excluded is the name of the query property that the test sets to 1 on atoms it marks.
     */
    static int daylight(Molecule m, String excluded) {
        BitSet ring = new BitSet();
        for (int[] r : m.getSSSR()) {
            for (int i : r) {
                ring.set(i);
            }
        }
        return Aromata.isDaylightAromatic(ring, 0, m, ringFlags(m), excluded);
    }

    static int electrons(Molecule m, int atom) {
        // Returns what classifyAtom gives for one atom; the assertions below read it as the atom's
        // electron count, or DL_ALIPHATIC when the atom cannot take part.
        return Aromata.classifyAtom(m, m.getAtom(atom), ringFlags(m), new int[3], null);
    }

    // The jobs.

    @Test
    void daylightAromatization() {
        // Benzene, pyridine, pyrrole, furan, thiophene and the cyclopentadienyl anion; every bond
        // of each must come out as type 4.
        Molecule[] aromatic = {
            benzene(),
            ring(new int[] {7, 6, 6, 6, 6, 6}, 2, 1, 2, 1, 2, 1),
            ring(new int[] {7, 6, 6, 6, 6}, 1, 2, 1, 2, 1),
            ring(new int[] {8, 6, 6, 6, 6}, 1, 2, 1, 2, 1),
            ring(new int[] {16, 6, 6, 6, 6}, 1, 2, 1, 2, 1),
            charged(ring(C5, 1, 2, 1, 2, 1), 0, -1),
        };
        for (Molecule m : aromatic) {
            assertArrayEquals(all(4, m.getBondCount()), types(Aromata.toAromatic(m)));
        }
        // Cyclohexane, cyclopentadiene with its saturated carbon, and the 8-ring with four double
        // bonds; their bond types must come back unchanged.
        Molecule[] aliphatic = {
            ring(C6, 1, 1, 1, 1, 1, 1),
            ring(C5, 1, 2, 1, 2, 1),
            ring(new int[] {6, 6, 6, 6, 6, 6, 6, 6}, 2, 1, 2, 1, 2, 1, 2, 1),
        };
        for (Molecule m : aliphatic) {
            int[] before = types(m);
            assertArrayEquals(before, types(Aromata.toAromatic(m)));
        }
        assertArrayEquals(all(4, 11), types(Aromata.toAromatic(naphthalene())));
        // Neither ring of azulene is aromatic alone; their union is.
        Molecule az = azulene();
        // The instance job changes the molecule given to the constructor in place.
        new Aromata(az).aromatize();
        assertArrayEquals(all(4, 11), types(az));
        // An aromatic 5-ring (its 5 electrons topped up to 6) fused to a 4-ring with an
        // exocyclic C=C and C=O: 3 electrons alone, 7 in the union, so the 4-ring stays. The
        // aliphatic cyclopropane comes first in the SSSR and is not stored.
        Molecule fused = mol(new int[] {7, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6},
                new int[] {0, 1, 4}, new int[] {1, 2, 4}, new int[] {2, 3, 4},
                new int[] {3, 4, 4}, new int[] {4, 0, 4},
                new int[] {4, 5, 1}, new int[] {5, 6, 1}, new int[] {6, 3, 1},
                new int[] {5, 7, 2}, new int[] {6, 8, 2}, new int[] {0, 9, 1},
                new int[] {9, 10, 1}, new int[] {10, 11, 1}, new int[] {11, 9, 1});
        assertArrayEquals(new int[] {4, 4, 4, 4, 4, 1, 1, 1, 2, 2, 1, 1, 1, 1},
                types(Aromata.toAromatic(fused)));
    }

    @Test
    void coordinateBondIsLeftOutAndKept() {
        Molecule m = benzeneWithIron();
        long cc = m.getGrinvCC();
        Aromata.toAromatic(m);
        // Bond 0 stays coordinate (9) while the six ring bonds become aromatic.
        assertArrayEquals(new int[] {9, 4, 4, 4, 4, 4, 4}, types(m));
        // Aromatization only rewrites bond flags and adds or removes nothing, so the change
        // counter stays where it was.
        assertEquals(cc, m.getGrinvCC());

        // The copy drops the coordinate bond (6 bonds), while the original keeps all 7.
        Molecule copy = (Molecule) Aromata.copyWithoutCoordinateBonds(m);
        assertEquals(6, copy.getBondCount());
        assertEquals(7, m.getBondCount());
        // Flags are paired by position, skipping the coordinate bond.
        Molecule kekule = benzeneWithIron();
        // Bond 2 of the Kekule molecule is its ring bond 1, so it pairs with bond 1 of the copy;
        // setting bits above the type shows that the sync writes the whole flags value (exactly
        // 4), not only the low four bits.
        kekule.getBond(2).setFlags(0x1c2);
        Aromata.syncAromaticFlags(copy, kekule);
        assertArrayEquals(new int[] {9, 4, 4, 4, 4, 4, 4}, types(kekule));
        assertEquals(4, kekule.getBond(2).getFlags());
    }

    @Test
    void legacyAromatization() {
        Molecule m = tolueneAndCyclohexane();
        Aromata ar = new Aromata();
        // The legacy job takes the molecule as the callback argument; afterwards only the benzene
        // ring is reported aromatic and the non-aromatic ring list is empty.
        ar.callback("basicAromatize", m);
        int[] t = types(m);
        assertArrayEquals(new int[] {1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1}, t);
        assertArrayEquals(new int[][] {{0, 1, 2, 3, 4, 5}},
                sortedRings((int[][]) ar.callback("getAromRings", null)));
        assertEquals(0, ((int[][]) ar.callback("getNonAromRings", null)).length);
    }

    @Test
    void aromatizationWithOptions() {
        int[][] benzeneRing = {{0, 1, 2, 3, 4, 5}};
        int[][] cyclohexaneRing = {{7, 8, 9, 10, 11, 12}};

        Molecule m = tolueneAndCyclohexane();
        int[] kekule = types(m);
        Aromata ar = new Aromata(m);
        // The first option value alone changes the outcome; the assertions record what each value
        // leads to: with 4 the bonds stay Kekule but the rings are still sorted into aromatic and
        // non-aromatic sets.
        ar.callback("aromatize", new Integer[] {4, -1, -1});
        assertArrayEquals(kekule, types(m));
        assertArrayEquals(benzeneRing, sortedRings(ar.getAromRings()));
        assertArrayEquals(cyclohexaneRing, sortedRings(ar.getNonAromRings()));

        // With 0 on the Kekule molecule no ring counts as aromatic, and both rings are listed as
        // non-aromatic.
        ar.callback("aromatize", new Integer[] {0, -1, -1});
        assertEquals(0, ar.getAromRings().length);
        assertEquals(2, ar.getNonAromRings().length);

        // With 9 the benzene bonds are rewritten to type 4, and getRings returns the aromatic and
        // the non-aromatic rings as a pair.
        ar.callback("aromatize", new Integer[] {9, -1, -1});
        assertEquals(4, m.getBond(1).getType());
        int[][][] rings = (int[][][]) ar.callback("getRings", null);
        assertArrayEquals(benzeneRing, sortedRings(rings[0]));
        assertArrayEquals(cyclohexaneRing, sortedRings(rings[1]));

        // The same option 0 now finds benzene aromatic, because its bonds were already set to type
        // 4 by the previous call.
        ar.callback("aromatize", new Integer[] {0, -1, -1});
        assertArrayEquals(benzeneRing, sortedRings(ar.getAromRings()));

        // With only two option values, both ring getters return null.
        ar.callback("aromatize", new Integer[] {9, -1});
        assertNull(ar.getAromRings());
        assertNull(ar.getNonAromRings());
    }

    @Test
    void daylightTestOfOneAtomSet() {
        assertEquals(Aromata.DL_AROMATIC, daylight(benzene(), null));
        assertEquals(Aromata.DL_ALIPHATIC, daylight(ring(C6, 1, 1, 1, 1, 1, 1), null));
        // The 8-ring with four double bonds is neither aromatic nor aliphatic for the one-set
        // test.
        assertEquals(Aromata.DL_UNKNOWN,
                daylight(ring(new int[] {6, 6, 6, 6, 6, 6, 6, 6}, 2, 1, 2, 1, 2, 1, 2, 1), null));
        assertEquals(Aromata.DL_COMPLETE_AROMATIC, daylight(ring(C6, 4, 4, 4, 4, 4, 4), null));

        // Bond 0 between atoms 0 and 1 has type 5 (single or double), so the result is unknown;
        // only those two atoms get the property set to 1, and the others stay unset (-1).
        Molecule m = ring(C6, 5, 1, 2, 1, 2, 1);
        assertEquals(Aromata.DL_UNKNOWN, daylight(m, "excl"));
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 2 ? 1 : -1, m.getAtom(i).getQPropAsInt("excl"));
        }
    }

    @Test
    void changeCounters() {
        Molecule m = benzeneWithIron();
        Aromata ar = new Aromata();
        ar.callback("setGrinvCC", Long.valueOf(5));
        ar.callback("setDaylightGrinvCC", Long.valueOf(7));
        assertEquals(5L, ar.callback("getGrinvCC", null));
        assertEquals(7L, ar.callback("getDaylightGrinvCC", null));
        // Giving a new molecule resets both counters to -1.
        ar.callback("setMol", m);
        assertEquals(-1L, ar.callback("getGrinvCC", null));
        assertEquals(-1L, ar.callback("getDaylightGrinvCC", null));

        // The Daylight job records the molecule's change counter in the Daylight counter only; the
        // legacy job below records the other one.
        ar.callback("generalAromatize", m);
        assertEquals(4, m.getBond(1).getType());
        assertEquals(m.getGrinvCC(), ar.callback("getDaylightGrinvCC", null));
        assertEquals(-1L, ar.callback("getGrinvCC", null));

        ar.callback("basicAromatize", m);
        assertEquals(m.getGrinvCC(), ar.callback("getGrinvCC", null));
    }

    // The rules the jobs rest on.

    @Test
    void electronCountsOfAtoms() {
        // Donor atoms give a lone pair.
        assertEquals(2, electrons(ring(new int[] {7, 6, 6, 6, 6}, 1, 2, 1, 2, 1), 0));
        // Furan oxygen gives a lone pair, 2 electrons; pyridine nitrogen gives 1 through its
        // double bond.
        assertEquals(2, electrons(ring(new int[] {8, 6, 6, 6, 6}, 1, 2, 1, 2, 1), 0));
        assertEquals(1, electrons(ring(new int[] {7, 6, 6, 6, 6, 6}, 2, 1, 2, 1, 2, 1), 0));
        // A pyridinium-like N+ without a double bond, and a neutral sp3 carbon, give nothing.
        assertEquals(Aromata.DL_ALIPHATIC,
                electrons(charged(ring(new int[] {7, 6, 6, 6, 6}, 1, 2, 1, 2, 1), 0, 1), 0));
        assertEquals(Aromata.DL_ALIPHATIC, electrons(ring(C5, 1, 2, 1, 2, 1), 0));
        // Charged carbon: the anion gives 2, the cation 0.
        assertEquals(2, electrons(charged(ring(C5, 1, 2, 1, 2, 1), 0, -1), 0));
        // Atom 6 sits between the last two single bonds and carries +1; it gives 0 electrons, and
        // the three double bonds still make 6 for the ring, so all 7 bonds become aromatic.
        Molecule tropylium = charged(ring(new int[] {6, 6, 6, 6, 6, 6, 6}, 2, 1, 2, 1, 2, 1, 1), 6, 1);
        assertEquals(0, electrons(tropylium, 6));
        assertArrayEquals(all(4, 7), types(Aromata.toAromatic(tropylium)));
        // Exocyclic C=O gives 0, exocyclic C=C gives 1.
        Molecule pyridone = ring(new int[] {7, 6, 6, 6, 6, 6}, 1, 1, 2, 1, 2, 1);
        pyridone.add(new MolAtom(8));
        // Atom 6 is an exocyclic oxygen on ring atom 1, whose ring bonds are both single; with N
        // giving 2, C1 giving 0 and the four other carbons giving 4, the ring has 6 electrons and
        // turns aromatic, while the C=O stays double.
        bond(pyridone, 1, 6, 2);
        assertEquals(0, electrons(pyridone, 1));
        Aromata.toAromatic(pyridone);
        assertArrayEquals(new int[] {4, 4, 4, 4, 4, 4, 2}, types(pyridone));
        Molecule methylene = ring(new int[] {7, 6, 6, 6, 6, 6}, 1, 1, 2, 1, 2, 1);
        methylene.add(new MolAtom(6));
        bond(methylene, 1, 6, 2);
        assertEquals(1, electrons(methylene, 1));
        // The same exocyclic C=C carbon is ruled out once it carries a radical.
        methylene.getAtom(1).setRadical(2);
        assertEquals(Aromata.DL_ALIPHATIC, electrons(methylene, 1));
        // Aromatic bonds give one electron.
        assertEquals(1, electrons(ring(C6, 4, 4, 4, 4, 4, 4), 0));
    }

    @Test
    void legacyRingBondPatterns() {
        // Bonds in order: 0-1 double, 1-2 double, 2-3 single, 3-4 aromatic, 4-5 aromatic, 5-0
        // single; bond 6 is a NONAROMATIC query bond from 0 to 3.
        Molecule m = ring(C6, 2, 2, 1, 4, 4, 1);
        m.add(new QueryBond(m.getAtom(0), m.getAtom(3), 1, "NONAROMATIC"));
        int[][] btab = m.getBtab();
        int[] ring = {0, 1, 2, 3, 4, 5};
        // Atom 1: double and double; atom 2: double and single; atom 4: aromatic
        // and aromatic; atom 5: aromatic and single; atom 0: single and double.
        assertEquals(2, Aromata.getRingBondPattern(1, ring, m, btab));
        assertEquals(1, Aromata.getRingBondPattern(2, ring, m, btab));
        assertEquals(1, Aromata.getRingBondPattern(4, ring, m, btab));
        assertEquals(1, Aromata.getRingBondPattern(5, ring, m, btab));
        assertEquals(1, Aromata.getRingBondPattern(0, ring, m, btab));
        Molecule cyclohexane = ring(C6, 1, 1, 1, 1, 1, 1);
        assertEquals(0, Aromata.getRingBondPattern(0, ring, cyclohexane, cyclohexane.getBtab()));
        // In the ring {0, 3, 2}, atom 0 meets the query bond 0-3 and the pair 2-0, which has no
        // bond, and gives 10.
        assertEquals(10, Aromata.getRingBondPattern(0, new int[] {0, 3, 2}, m, btab));

        Molecule five = ring(C5, 4, 4, 1, 4, 4);
        btab = five.getBtab();
        assertTrue(Aromata.isPyrroleLikeRing(new int[] {0, 1, 2, 3, 4}, five, btab));
        // Bond 2 is single, so the ring is pyrrole-like but not all aromatic.
        assertFalse(Aromata.allRingBondsAromatic(new int[] {0, 1, 2, 3, 4}, five, btab));
        // Legacy rings need at least five atoms and a 4n+2 count.
        Molecule cyclobutadiene = ring(new int[] {6, 6, 6, 6}, 2, 1, 2, 1);
        // The 4-ring fails even with 4 electrons in double bonds; pyrrole passes with 6, and
        // cyclopentadiene fails because of its saturated carbon.
        assertFalse(Aromata.isAromaticRing(new int[] {0, 1, 2, 3}, cyclobutadiene, cyclobutadiene.getBtab()));
        Molecule pyrrole = ring(new int[] {7, 6, 6, 6, 6}, 1, 2, 1, 2, 1);
        assertTrue(Aromata.isAromaticRing(new int[] {0, 1, 2, 3, 4}, pyrrole, pyrrole.getBtab()));
        Molecule cp = ring(C5, 1, 2, 1, 2, 1);
        assertFalse(Aromata.isAromaticRing(new int[] {0, 1, 2, 3, 4}, cp, cp.getBtab()));
    }

    @Test
    void selectionCountsOnlyItsOwnBonds() {
        // A thiophene sulfur with a third bond cannot donate, unless that bond is
        // outside the selection that is aromatized.
        Molecule m = ring(new int[] {16, 6, 6, 6, 6}, 1, 2, 1, 2, 1);
        m.add(new MolAtom(6));
        bond(m, 0, 5, 1);
        // The selection holds the ring atoms and ring bonds 0 to 4 as the same objects as in m,
        // but not the S-C bond 5; aromatizing it rewrites the shared bonds of m, and the outside
        // bond stays single.
        SelectionMolecule ring = new SelectionMolecule();
        for (int i = 0; i < 5; i++) {
            ring.add(m.getAtom(i));
            ring.add(m.getBond(i));
        }
        int[] kekule = types(m);
        assertArrayEquals(kekule, types(Aromata.toAromatic(m)));
        Aromata.toAromatic(ring);
        assertArrayEquals(new int[] {4, 4, 4, 4, 4, 1}, types(m));
    }

    @Test
    void queryBondsAndExcludedAtoms() {
        // A NONAROMATIC query bond in the ring makes it aliphatic.
        Molecule m = ring(C5, 1, 2, 1, 2, 1);
        m.add(new MolAtom(6));
        bond(m, 0, 5, 1);
        // Atom 5 is bonded to ring atoms 0 and 4, so it closes a three-ring whose bonds join the
        // ring set, and the NONAROMATIC bond lies inside that set.
        m.add(new QueryBond(m.getAtom(5), m.getAtom(4), 2, "NONAROMATIC"));
        assertEquals(Aromata.DL_ALIPHATIC, daylight(m, null));

        // An unknown (type 0) ring bond: unknown in the one-set test, aliphatic
        // in the first phase, so toAromatic leaves the ring alone.
        Molecule any = ring(C6, 2, 1, 2, 1, 2, 0);
        assertEquals(Aromata.DL_UNKNOWN, daylight(any, null));
        assertEquals(Aromata.DL_UNKNOWN, daylight(any, "excl"));
        assertEquals(1, any.getAtom(0).getQPropAsInt("excl"));
        assertEquals(1, any.getAtom(5).getQPropAsInt("excl"));
        // Although the one-set test gives unknown, toAromatic leaves every bond as it was.
        assertArrayEquals(new int[] {2, 1, 2, 1, 2, 0}, types(Aromata.toAromatic(any)));

        // Link nodes are excluded: aliphatic, or unknown and marked with excluded.
        Molecule link = benzene();
        // A link node makes the set aliphatic when no property name is given, and unknown with the
        // atom marked when one is given.
        link.getAtom(3).setLinkNode(true);
        assertEquals(Aromata.DL_ALIPHATIC, daylight(link, null));
        assertEquals(Aromata.DL_UNKNOWN, daylight(link, "excl"));
        assertEquals(1, link.getAtom(3).getQPropAsInt("excl"));

        MolAtom a = benzene().getAtom(0);
        assertTrue(Aromata.isAromaticCandidate(a));
        // Setting DO_NOT_AROMATIZE removes the candidate even with the value 0, and an alias does
        // the same.
        a.setQProp("DO_NOT_AROMATIZE", 0);
        assertFalse(Aromata.isAromaticCandidate(a));
        MolAtom pseudo = new MolAtom(0);
        pseudo.setAliasstr("Me");
        assertFalse(Aromata.isAromaticCandidate(pseudo));
        assertTrue(Aromata.isExcludedAtom(new MolAtom(115)));
    }
}
