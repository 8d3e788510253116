/*
 * Writes a molecule as an MDL V2000 molfile record: a header whose second line names the program,
 * a counts line, one fixed-width line per atom with coordinates, symbol and charge code, one line
 * per bond with its atom indices and type, and the closing lines "M  END" and "$$$$".
 */
package beldetia.struc;

import org.openscience.cdk.config.Elements;

import java.util.Locale;

/**
 * A molecule.
 */
public class Molecule extends MoleculeGraph {

    public Molecule() {
    }

    /**
     * Writes the molecule in the given format.
     *
     * @param fmt "sdf": an MDL V2000 molfile record
     * @throws IllegalArgumentException for any other format
     */
    public String toFormat(String fmt) {
        // The format is checked first, so nothing is built for any format other than "sdf".
        if (!"sdf".equals(fmt)) {
            throw new IllegalArgumentException("Unknown format: " + fmt);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n  beldetia\n\n");
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, here
        // and in the atom lines.
        sb.append(String.format(Locale.ROOT, "%3d%3d  0  0  0  0  0  0  0  0999 V2000\n",
                getAtomCount(), getBondCount()));
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            // Atom lists (atno 110) are written as "L"; every other number is looked up in CDK's
            // element table.
            String symbol = (a.getAtno() == 110) ? "L"
                    : Elements.ofNumber(a.getAtno()).symbol();
            int q = a.getCharge();
            // Charge codes: 1, 2, 3 for +3, +2, +1 and 5, 6, 7 for -1, -2, -3.
            int code = (q != 0 && Math.abs(q) <= 3) ? 4 - q : 0;
            sb.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0%3d  0  0  0  0  0  0  0  0  0  0\n",
                    a.getX(), a.getY(), a.getZ(), symbol, code));
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            int type = b.getType();
            // Atom indices are written 1-based; type 0 (any) is written as 8, and every other type
            // as its own number.
            sb.append(String.format(Locale.ROOT, "%3d%3d%3d  0\n", indexOf(b.getNode1()) + 1,
                    indexOf(b.getNode2()) + 1, (type == 0) ? 8 : type));
        }
        sb.append("M  END\n$$$$\n");
        return sb.toString();
    }
}
