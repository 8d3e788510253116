/*
 * STAND-IN: the 2D cleaning engine that PartialCleanHelper drives is not part
 * of this project and is not rebuilt here. clean hands the layout on to CDK's
 * StructureDiagramGenerator; the stereo repair and wedge clean-up steps leave
 * the molecule as it is.
 */
package beldetia.marvin.modules;

import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;

import java.util.Vector;

/**
 * Stand-in for the 2D cleaning engine.
 */
public class Clean2D {

    /** Engine options, kept and not read by the stand-in. */
    public boolean J, aF;

    /**
     * Lays out the graph's atoms in 2D from its atoms and the bonds it holds;
     * z becomes 0.
     */
    public void clean(MoleculeGraph g) {
        IAtomContainer ac = new AtomContainer();
        for (int i = 0; i < g.getAtomCount(); i++) {
            int atno = g.getAtom(i).getAtno();
            IAtom a = new Atom(atno > 118 ? 0 : atno);
            a.setImplicitHydrogenCount(0);
            ac.addAtom(a);
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            int t = b.getType();
            IBond.Order order = (t == 2) ? IBond.Order.DOUBLE
                    : (t == 3) ? IBond.Order.TRIPLE : IBond.Order.SINGLE;
            ac.addBond(g.indexOf(b.getNode1()), g.indexOf(b.getNode2()), order);
        }
        try {
            new StructureDiagramGenerator().generateCoordinates(ac);
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < g.getAtomCount(); i++) {
            IAtom a = ac.getAtom(i);
            g.getAtom(i).setLocation(new DPoint3(a.getPoint2d().x, a.getPoint2d().y, 0.0d));
        }
    }

    /**
     * Tells whether any atom carries parity bits.
     */
    static boolean f(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            if ((g.getAtom(i).getFlags() & PartialCleanHelper.PARITY_MASK) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets every atom's z to 0.
     */
    static void c(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            g.getAtom(i).setZ(0.0d);
        }
    }

    /** Double-bond stereo repair; the stand-in leaves the molecule as it is. */
    static void a(MoleculeGraph g, Vector parities, Vector v2, Vector oddBonds, int[] markedAtoms) {
    }

    /** Double-bond stereo repair; the stand-in leaves the molecule as it is. */
    static void a(MoleculeGraph g, int steps, Vector parities, Vector v2, Vector oddBonds, int[] markedAtoms) {
    }

    /** Wedge clean-up; the stand-in leaves the molecule as it is. */
    static void i(MoleculeGraph g) {
    }
}
