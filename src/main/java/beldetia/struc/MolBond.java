package beldetia.struc;

/**
 * A bond. The low four bits of the flags hold the type: 0 any, 1 single,
 * 2 double, 3 triple, 4 aromatic, 5 single or double, 6 single or aromatic,
 * 7 double or aromatic, 9 coordinate.
 */
public class MolBond extends CEdge {

    private int flags;

    public MolBond(MolAtom a1, MolAtom a2, int type) {
        super(a1, a2);
        flags = type;
    }

    /**
     * Makes a bond of the same class and flags between the given atoms.
     */
    MolBond copy(MolAtom a1, MolAtom a2) {
        return new MolBond(a1, a2, flags);
    }

    public int getType() {
        return flags & 0xf;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    /**
     * Sets only the bits of the mask.
     */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    public boolean isCoordinate() {
        return getType() == 9;
    }

    public MolAtom getAtom1() {
        return (MolAtom) getNode1();
    }

    public MolAtom getAtom2() {
        return (MolAtom) getNode2();
    }
}
