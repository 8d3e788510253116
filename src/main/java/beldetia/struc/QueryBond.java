/*
 * Adds a fixed query string to a bond; copy passes it on with the flags, so a cloned molecule
 * keeps its query bonds.
 */
package beldetia.struc;

/**
 * A bond with a query string.
 */
public class QueryBond extends MolBond {

    private final String querystr;

    public QueryBond(MolAtom a1, MolAtom a2, int type, String querystr) {
        super(a1, a2, type);
        this.querystr = querystr;
    }

    MolBond copy(MolAtom a1, MolAtom a2) {
        return new QueryBond(a1, a2, getFlags(), querystr);
    }

    public String getQuerystr() {
        return querystr;
    }
}
