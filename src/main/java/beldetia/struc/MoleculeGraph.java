package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A graph of atoms and bonds.
 */
public class MoleculeGraph extends CGraph implements Cloneable {

    public MoleculeGraph() {
    }

    public int getAtomCount() {
        return getNodeCount();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom) getNode(i);
    }

    public int getBondCount() {
        return getEdgeCount();
    }

    public MolBond getBond(int i) {
        return (MolBond) getEdge(i);
    }

    /**
     * Gets the bond table: [i][j] is the index of the bond between atoms i and
     * j, -1 where there is none.
     */
    public int[][] getBtab() {
        int n = getAtomCount();
        int[][] btab = new int[n][n];
        for (int[] row : btab) {
            Arrays.fill(row, -1);
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            int a1 = indexOf(b.getNode1());
            int a2 = indexOf(b.getNode2());
            if (a1 >= 0 && a2 >= 0) {
                btab[a1][a2] = i;
                btab[a2][a1] = i;
            }
        }
        return btab;
    }

    /**
     * Makes a deep copy of the same class: new atoms and new bonds between
     * them, in the same order. The copy keeps the change counter.
     */
    public Object clone() {
        MoleculeGraph copy;
        try {
            copy = (MoleculeGraph) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        copy.nodes = new ArrayList<CNode>();
        copy.edges = new ArrayList<CEdge>();
        for (int i = 0; i < getAtomCount(); i++) {
            copy.add(new MolAtom(getAtom(i)));
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            copy.add(b.copy(copy.getAtom(indexOf(b.getNode1())),
                    copy.getAtom(indexOf(b.getNode2()))));
        }
        copy.grinvCC = grinvCC;
        return copy;
    }

    /**
     * Moves every atom of the graph by the transformation.
     */
    public void transform(CTransform3D t) {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            DPoint3 p = a.getLocation();
            t.transform(p);
            a.setLocation(p);
        }
    }

    /**
     * Sets the parity bits (0x70) of each atom's flags from p.
     */
    public void setParity(int[] p) {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            a.flags = (a.flags & ~0x70) | (p[i] & 0x70);
        }
    }
}
