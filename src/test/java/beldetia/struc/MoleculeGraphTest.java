/*
 * Tests the molecule graph classes: the smallest set of smallest rings, component ids within an
 * atom selection, implicit hydrogen and valence counts, deep cloning, the limits of the exhaustive
 * ring search, rotation about a centre, and molfile output. Each test builds its molecules with
 * the Mols helpers and checks exact values.
 */
package beldetia.struc;

import static beldetia.struc.Mols.bond;
import static beldetia.struc.Mols.mol;
import static beldetia.struc.Mols.naphthalene;
import static beldetia.struc.Mols.ring;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.modules.FindAllRings;
import org.junit.jupiter.api.Test;

class MoleculeGraphTest {

    @Test
    void sssrGivesRingsInRingOrder() {
        Molecule m = naphthalene();
        // btab[i][j] is checked to be non-negative for consecutive ring members, including the
        // wrap from last to first, so each SSSR ring must be listed as an ordered cycle.
        int[][] btab = m.getBtab();
        int[][] sssr = m.getSSSR();
        assertEquals(2, sssr.length);
        for (int[] ring : sssr) {
            assertEquals(6, ring.length);
            for (int i = 0; i < ring.length; i++) {
                assertTrue(btab[ring[i]][ring[(i + 1) % ring.length]] >= 0);
            }
        }
        assertEquals(0, mol(new int[] {6, 6}, new int[] {0, 1, 1}).getSSSR().length);
    }

    @Test
    void componentIdsFollowFirstAppearance() {
        Molecule m = mol(new int[] {6, 6, 6, 6}, new int[] {0, 1, 1}, new int[] {1, 2, 1});
        // Atom 1 is not in the selection, so atoms 0 and 2 get separate ids even though atom 1
        // links them in the molecule.
        assertArrayEquals(new int[] {0, 1, 2}, m.findComponentIds(new int[] {0, 2, 3}));
        assertArrayEquals(new int[] {0, 0, 1}, m.findComponentIds(new int[] {0, 1, 3}));
        // Ids are numbered by first appearance in the argument: atom 3 comes first and gets 0,
        // then the bonded pair 0 and 1 shares 1.
        assertArrayEquals(new int[] {0, 1, 1}, m.findComponentIds(new int[] {3, 0, 1}));
        assertEquals(0, m.findComponentIds(new int[0]).length);
    }

    @Test
    void implicitHydrogensAndValenceErrors() {
        Molecule pyrrole = ring(new int[] {7, 6, 6, 6, 6}, 1, 2, 1, 2, 1);
        Molecule pyridine = ring(new int[] {7, 6, 6, 6, 6, 6}, 2, 1, 2, 1, 2, 1);
        assertEquals(1, pyrrole.getAtom(0).getImplicitHcount());
        // Two ring single bonds plus one implicit hydrogen give valence 3.
        assertEquals(3, pyrrole.getAtom(0).getValence());
        assertEquals(0, pyridine.getAtom(0).getImplicitHcount());
        // N+ counts as carbon: pyridinium nitrogen takes one hydrogen.
        pyridine.getAtom(0).setCharge(1);
        assertEquals(1, pyridine.getAtom(0).getImplicitHcount());
        // Aromatic bonds count 1.5 each.
        Molecule benzene = ring(new int[] {6, 6, 6, 6, 6, 6}, 4, 4, 4, 4, 4, 4);
        assertEquals(1, benzene.getAtom(0).getImplicitHcount());
        // twicesumbonds returns doubled bond orders: two aromatic bonds at 1.5 each sum to 3,
        // which is reported as 6.
        assertEquals(6, benzene.getAtom(0).twicesumbonds(false, false));

        Molecule methane = mol(new int[] {6, 1, 1, 1, 1, 1});
        for (int i = 1; i < 5; i++) {
            bond(methane, 0, i, 1);
        }
        assertFalse(methane.getAtom(0).hasValenceError());
        // A fifth hydrogen gives carbon five bonds, which is a valence error, and leaves no room
        // for implicit hydrogens.
        bond(methane, 0, 5, 1);
        assertTrue(methane.getAtom(0).hasValenceError());
        assertEquals(0, methane.getAtom(0).getImplicitHcount());

        // Coordinate bonds count only when asked for.
        MolAtom c = methane.getAtom(1);
        bond(methane, 1, 2, 9);
        assertEquals(2, c.twicesumbonds(false, false));
        // Atom 1 has a single bond to carbon (2) plus the type 9 bond; passing true as the second
        // argument adds it, giving 4.
        assertEquals(4, c.twicesumbonds(false, true));
    }

    @Test
    void cloneIsDeepAndKeepsClassFlagsAndCounter() {
        Molecule m = mol(new int[] {6, 8, 26});
        bond(m, 0, 1, 2);
        // The clone must keep this bond as a QueryBond with its type and query string, and it must
        // point at the copy's own atoms.
        m.add(new QueryBond(m.getAtom(0), m.getAtom(2), 9, "NONAROMATIC"));
        m.getAtom(1).setCharge(-1);
        m.getAtom(1).setQProp("x", 3);
        Molecule copy = (Molecule) m.clone();
        assertSame(Molecule.class, copy.getClass());
        assertEquals(m.getGrinvCC(), copy.getGrinvCC());
        assertNotSame(m.getAtom(1), copy.getAtom(1));
        assertEquals(-1, copy.getAtom(1).getCharge());
        assertEquals(3, copy.getAtom(1).getQPropAsInt("x"));
        assertEquals("NONAROMATIC", ((QueryBond) copy.getBond(1)).getQuerystr());
        assertEquals(9, copy.getBond(1).getType());
        assertSame(copy.getAtom(2), copy.getBond(1).getAtom2());

        copy.removeEdge(copy.getBond(1));
        // Removing a bond raises only the copy's counter by 1, and the original still has both
        // bonds, so the two molecules share neither counter nor bond lists.
        assertEquals(m.getGrinvCC() + 1, copy.getGrinvCC());
        assertEquals(1, copy.getAtom(0).getBondCount());
        assertEquals(2, m.getAtom(0).getBondCount());
    }

    @Test
    void ringSearchLimits() {
        Molecule m = naphthalene();
        FindAllRings rings = new FindAllRings(m);
        // Before any search no rings are stored; with limit 0 naphthalene gives three rings (both
        // six-rings and the ten-ring perimeter), and with limit 6 it gives two.
        assertEquals(0, rings.getRings().length);
        rings.startRingSearch(0, true, 0);
        assertEquals(3, rings.getRings().length);
        rings.startRingSearch(6, true, 0);
        assertEquals(2, rings.getRings().length);
        rings.startRingSearch(0, true, 1);
        assertEquals(1, rings.getRings().length);

        Molecule cyclodecane = ring(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        rings = new FindAllRings(cyclodecane);
        rings.startRingSearch(6, true, 0);
        assertEquals(0, rings.getRings().length);
        // The ten-ring is found only when the second argument is false.
        rings.startRingSearch(6, false, 0);
        assertEquals(10, rings.getRings()[0].length);
    }

    @Test
    void transformRotatesAboutTheCentre() {
        CTransform3D t = new CTransform3D();
        t.setTranslation(5, 5, 5);
        t.setRotation(0, 0, 1, Math.PI / 2);
        t.setRotationCenter(new DPoint3(1, 1, 0));
        DPoint3 p = new DPoint3(2, 1, 0);
        t.transform(p);
        assertEquals(1, p.x, 1e-9);
        // Around centre (1, 1, 0), the point (2, 1) has offset (1, 0), which a quarter turn about
        // z maps to (0, 1), giving (1, 2); the set translation does not appear in the result.
        assertEquals(2, p.y, 1e-9);
        assertEquals(0, p.z, 1e-9);
    }

    @Test
    void molfileText() {
        Molecule m = mol(new int[] {7, 110}, new int[] {0, 1, 0});
        m.getAtom(0).setCharge(1);
        m.getAtom(1).setList(new int[] {6, 7});
        String[] lines = m.toFormat("sdf").split("\n");
        assertEquals("  2  1  0  0  0  0  0  0  0  0999 V2000", lines[3]);
        // The +1 charge is written as code 3 in the molfile charge field.
        assertEquals("    0.0000    0.0000    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0", lines[4]);
        assertEquals("L", lines[5].substring(31, 34).trim());
        // Bond type 0 is written as molfile bond type 8.
        assertEquals("  1  2  8  0", lines[6]);
        assertEquals("M  END", lines[7]);
        assertEquals("$$$$", lines[8]);
        assertThrows(IllegalArgumentException.class, () -> m.toFormat("smiles"));
    }
}
