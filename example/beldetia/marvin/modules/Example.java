package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Aromatizes a Kekule pyridine, then re-lays out a chain attached in a poor
 * place to a ring that is already drawn.
 */
public class Example {

    /** Builds a six-ring drawn as a regular hexagon of radius 1.5 around (0, 0). */
    static Molecule hexagon(int[] atnos, int[] bondTypes) {
        Molecule mol = new Molecule();
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0d;
            mol.add(new MolAtom(atnos[i], 1.5d * Math.cos(a), 1.5d * Math.sin(a)));
        }
        for (int i = 0; i < 6; i++) {
            mol.add(new MolBond(mol.getAtom(i), mol.getAtom((i + 1) % 6), bondTypes[i]));
        }
        return mol;
    }

    public static void main(String[] args) {
        // 1. Aromatization.
        Molecule pyridine = hexagon(new int[] {7, 6, 6, 6, 6, 6}, new int[] {2, 1, 2, 1, 2, 1});
        Aromata.toAromatic(pyridine);
        System.out.println("Aromatized pyridine:");
        System.out.print(pyridine.toFormat("sdf"));

        // 2. Partial clean: a C-O chain on ring atom 0, placed near the ring's centre.
        Molecule mol = hexagon(new int[] {6, 6, 6, 6, 6, 6}, new int[] {2, 1, 2, 1, 2, 1});
        mol.add(new MolAtom(6, 0.3d, 0.1d));
        mol.add(new MolAtom(8, -0.2d, -0.1d));
        mol.add(new MolBond(mol.getAtom(0), mol.getAtom(6), 1));
        mol.add(new MolBond(mol.getAtom(6), mol.getAtom(7), 1));
        int[][] neighbors = new int[mol.getAtomCount()][];
        for (int i = 0; i < neighbors.length; i++) {
            MolAtom a = mol.getAtom(i);
            neighbors[i] = new int[a.getBondCount()];
            for (int k = 0; k < a.getBondCount(); k++) {
                neighbors[i][k] = mol.indexOf(a.getLigand(k));
            }
        }
        int[] ring = {0, 1, 2, 3, 4, 5};
        PartialCleanHelper helper = new PartialCleanHelper();
        System.out.println("countFragments: " + helper.countFragments(mol, ring));
        System.out.println("classifyCleanup: " + helper.classifyCleanup(mol, neighbors, ring));
        System.out.println("cleanPartial: " + helper.cleanPartial(mol));
        System.out.print(mol.toFormat("sdf"));
    }
}
