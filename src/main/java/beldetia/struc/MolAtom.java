package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

/**
 * An atom: a node with an element, charge, query properties and a location.
 */
public class MolAtom extends CNode {

    private final int atno;
    private int charge = 0;
    private int radical = 0;
    private int[] list = null;
    private String aliasstr = null;
    private boolean linkNode = false;
    private int queryAromaticity = 0;
    private final Map<String, Integer> qprops = new HashMap<String, Integer>();
    int flags = 0;
    private double x;
    private double y;
    private double z = 0;

    public MolAtom(int atno) {
        this(atno, 0, 0);
    }

    public MolAtom(int atno, double x, double y) {
        this.atno = atno;
        this.x = x;
        this.y = y;
    }

    /**
     * Copies every property of the atom, but none of its bonds.
     */
    MolAtom(MolAtom a) {
        this(a.atno, a.x, a.y);
        z = a.z;
        charge = a.charge;
        radical = a.radical;
        list = (a.list == null) ? null : a.list.clone();
        aliasstr = a.aliasstr;
        linkNode = a.linkNode;
        queryAromaticity = a.queryAromaticity;
        qprops.putAll(a.qprops);
        flags = a.flags;
    }

    public int getAtno() {
        return atno;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    /**
     * Gets the elements of an atom list (atno 110).
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] list) {
        this.list = list;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String aliasstr) {
        this.aliasstr = aliasstr;
    }

    /**
     * Tells whether an alias is set.
     */
    public boolean isPseudo() {
        return aliasstr != null;
    }

    public boolean isLinkNode() {
        return linkNode;
    }

    public void setLinkNode(boolean linkNode) {
        this.linkNode = linkNode;
    }

    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int queryAromaticity) {
        this.queryAromaticity = queryAromaticity;
    }

    public void setQProp(String name, int value) {
        qprops.put(name, value);
    }

    /**
     * Gets a query property, or -1 when it is not set.
     */
    public int getQPropAsInt(String name) {
        Integer v = qprops.get(name);
        return (v == null) ? -1 : v.intValue();
    }

    /**
     * Gets the flags; the parity bits are 0x70.
     */
    public int getFlags() {
        return flags;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Returns a copy of the location.
     */
    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public int getBondCount() {
        return getEdgeCount();
    }

    public MolBond getBond(int i) {
        return (MolBond) getEdge(i);
    }

    /**
     * Returns twice the sum of the bond orders: single 2, double 4, triple 6,
     * aromatic 3, any other type 2.
     *
     * @param implicitH  if true, 2 is added for each implicit hydrogen
     * @param coordinate if true, coordinate bonds are counted too
     */
    public int twicesumbonds(boolean implicitH, boolean coordinate) {
        int sum = 0;
        for (int i = 0; i < getBondCount(); i++) {
            int t = getBond(i).getType();
            if (t == 9 && !coordinate) {
                continue;
            }
            sum += (t >= 1 && t <= 3) ? 2 * t : (t == 4) ? 3 : 2;
        }
        return implicitH ? sum + 2 * getImplicitHcount() : sum;
    }

    /**
     * Gets the number of implicit hydrogens from the smallest valence of the
     * element numbered atno - charge that is not less than the bond order sum.
     */
    public int getImplicitHcount() {
        if (atno == 110 || isPseudo()) {
            return 0;
        }
        int e = twicesumbonds(false, false) / 2;
        for (int v : valences(atno - charge)) {
            if (v >= e) {
                return v - e;
            }
        }
        return 0;
    }

    public int getValence() {
        return twicesumbonds(true, false) / 2;
    }

    /**
     * Tells whether the bond order sum exceeds the largest valence of the
     * element numbered atno - charge.
     */
    public boolean hasValenceError() {
        int[] v = valences(atno - charge);
        return v.length > 0 && twicesumbonds(false, false) / 2 > v[v.length - 1];
    }

    private static int[] valences(int atno) {
        switch (atno) {
            case 1: case 9: case 17: case 35: case 53:
                return new int[] {1};
            case 5:
                return new int[] {3};
            case 6: case 14:
                return new int[] {4};
            case 7: case 15: case 33:
                return new int[] {3, 5};
            case 8:
                return new int[] {2};
            case 16: case 34: case 52:
                return new int[] {2, 4, 6};
            default:
                return new int[0];
        }
    }
}
