package beldetia.struc;

/**
 * Builds the molecules of the tests.
 */
public final class Mols {

    private Mols() {
    }

    /**
     * Builds a molecule of the given elements and bonds, each bond given as
     * {atom index 1, atom index 2, type}.
     */
    public static Molecule mol(int[] atnos, int[]... bonds) {
        Molecule m = new Molecule();
        for (int atno : atnos) {
            m.add(new MolAtom(atno));
        }
        for (int[] b : bonds) {
            bond(m, b[0], b[1], b[2]);
        }
        return m;
    }

    /**
     * Builds a ring: atom i is bonded to atom i + 1, the last to the first,
     * by a bond of type types[i].
     */
    public static Molecule ring(int[] atnos, int... types) {
        Molecule m = mol(atnos);
        for (int i = 0; i < atnos.length; i++) {
            bond(m, i, (i + 1) % atnos.length, types[i]);
        }
        return m;
    }

    /**
     * Builds naphthalene in Kekule form.
     */
    public static Molecule naphthalene() {
        return mol(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
                new int[] {0, 1, 2}, new int[] {1, 2, 1}, new int[] {2, 3, 2},
                new int[] {3, 4, 1}, new int[] {4, 5, 2}, new int[] {5, 0, 1},
                new int[] {4, 6, 1}, new int[] {6, 7, 2}, new int[] {7, 8, 1},
                new int[] {8, 9, 2}, new int[] {9, 5, 1});
    }

    /**
     * Adds a bond of the given type between atoms i and j.
     */
    public static MolBond bond(MoleculeGraph m, int i, int j, int type) {
        MolBond b = new MolBond(m.getAtom(i), m.getAtom(j), type);
        m.add(b);
        return b;
    }

    /**
     * Returns the bond types of the molecule.
     */
    public static int[] types(MoleculeGraph m) {
        int[] t = new int[m.getBondCount()];
        for (int i = 0; i < t.length; i++) {
            t[i] = m.getBond(i).getType();
        }
        return t;
    }
}
