package beldetia.struc;

/**
 * A selection of a molecule's atoms and bonds.
 */
public class SelectionMolecule extends MoleculeGraph {
}
