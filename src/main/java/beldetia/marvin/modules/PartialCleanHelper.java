package beldetia.marvin.modules;

import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * Instances carry state between calls. countFragments sets selectedAtoms and componentIds, and
 * classifyCleanup or maxAttachmentPoints sets neighbors, fixedAtoms and the free arrays.
 * cleanPartial reads all of them, so it must run after both.
 */
public class PartialCleanHelper {
	
	/**
	 * Sentinel Z value for fixed atoms. It is compared by exact equality, never with a tolerance.
	 */
	private final static double MARK_Z = 2.0d;

	static final int RESULT_FAILED = 1;
	static final int RESULT_SIMPLE = 2;
	static final int RESULT_COMPLEX = 3;

	static final int PARITY_MASK = 0x70;

	private int[] selectedAtoms = null;
	private int[] componentIds = null;
	private int[] freeAtoms = null;
	private int[] freeComponentIds = null;
	private int[][] neighbors = null;
	boolean[] fixedAtoms = null;
	
	/**
	 * Counts the number of separated, selected fragments.
	 * 
	 * @param graph molecule
	 * @param indices IDs of the selected atoms. 
	 * @return number of separated, selected fragments. 1234567890 is returned
	 *         if no atoms are selected.
	 */
	int countFragments(MoleculeGraph graph, int[] indices) {
		int[] ids = graph.findComponentIds(indices);
		if (ids.length == 0) {
			return 1234567890;
		}
		// Needed for other calls.
		selectedAtoms = indices;
		componentIds = ids;
		// Count the number of components
		int count = 0;
		// Counts distinct ids. Example: {0, 0, 1} gives 2.
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			boolean found = false;
			for (int j = 0; j < i; j++) {
				if (id == ids[j]) {
					found = true;
					break;
				}
			}
			if (!found) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Classifies the rings between SIMPLE and COMPLEX.
	 * 
	 * @param graph molecule
	 * @param n The neighbor atom indices for every atom.
	 * @param ringNodes Vertices of the selected ring.
	 * @return RESULT_SIMPLE or RESULT_COMPLEX number, RESULT_FAILED if a
	 *         neighbor could not be mapped to a fragment.
	 */
	int classifyCleanup(MoleculeGraph graph, int[][] n, int[] ringNodes) {
		neighbors = n;
		// Decide which atoms are fixed.
		fixedAtoms = markIndices(ringNodes, neighbors.length);
		
		// Map old IDs to new IDs.
		int[] free = new int[neighbors.length - ringNodes.length];
		int freeCounter = 0;
		for (int i = 0; i < neighbors.length; i++) {
			if (!fixedAtoms[i]) {free[freeCounter++] = i;}
		}
		int[] freeIds = graph.findComponentIds(free);
		
		freeAtoms = free;
		freeComponentIds = freeIds;
		
		// Holds at most 4 off-ring neighbours per ring atom. A fragment bonded twice to one ring
		// atom is counted twice.
		int[] ids = new int[4];
		int[] counters = new int[neighbors.length];
		// Iterate on atoms.
		for (int i = 0; i < ringNodes.length; i++) {
			int index = ringNodes[i];
			// Count the number of referred fragments for atoms.
			int idSize = 0;
			// Iterate on neighbors for the atom.
			for (int j = 0; j < neighbors[index].length; j++) {
				int nei = neighbors[index][j];
				// If not on the ring...
				if (!fixedAtoms[nei]) {
					int id = mapIndex(nei, free, freeIds);
					if (id == -1) {
						System.err.println("No ID found!");
						return RESULT_FAILED;
					}
					ids[idSize++] = id;
				}
			}
			// For one node everything is checked.
			for (int k = 0; k < idSize; k++) {
				counters[ids[k]]++;
			}
		}
		
		int result = RESULT_SIMPLE;
		// There is a branching or the atoms are neighbors on the ring.
		int maxAttachmentNumber = maxValue(counters);
		// A count above 1 means some fragment touches the ring at several points. The result is
		// SIMPLE only when that count is exactly 2 and two fixed atoms are adjacent in a ring, or
		// when there are no rings.
		if (maxAttachmentNumber > 1 || hasUnmarkedRingAtom(graph, fixedAtoms)) {
			if (maxAttachmentNumber == 2 && hasMarkedRing(graph, fixedAtoms)) {
				result = RESULT_SIMPLE;
			} else {
				result = RESULT_COMPLEX;
			}
		}

		return result;
	}

	/**
	 * Generates the cleaned molecule.
	 * 
	 * @param graph
	 *            molecule
	 */
	boolean cleanPartial(MoleculeGraph graph) {
		Clean2D cl2 = new Clean2D();
		cl2.J = true;
		cl2.aF = false;
		CTransform3D trans = new CTransform3D();
		Vector fragments = new Vector();
		boolean hasParity = Clean2D.f(graph);
		
		// Keeps a fragment reachable from several selected atoms from being extracted more than
		// once. addFragmentAtom marks every atom of an extracted component.
		boolean[] alreadyUsedIndices = new boolean[neighbors.length];
		// Iterate on atoms.
		for (int i = 0; i < selectedAtoms.length; i++) {
			int index = selectedAtoms[i];
			// Iterate on the new neighbors.
			for (int j = 0; j < neighbors[index].length; j++) {
				int nei = neighbors[index][j];
				// Only change the unfixed atoms.
				if (!(fixedAtoms[nei] || alreadyUsedIndices[nei])) {
					alreadyUsedIndices[nei] = true;
					int componentId = mapIndex(nei, freeAtoms, freeComponentIds);
					Molecule fragment = extractFragment(componentId, freeComponentIds, freeAtoms, graph, alreadyUsedIndices);
					fragments.add(fragment);
				}
			}
		}
		
		MoleculeGraph partialMolecule = new MoleculeGraph();
		// Only the component of the first selected atom goes in, so countFragments must have found
		// at least one. The atoms are the same objects as in graph.
		addFragmentAtom(partialMolecule, graph, componentIds[0], componentIds, selectedAtoms, alreadyUsedIndices);
		// Add bonds for the fragment.
		for (int i = 0; i < graph.getEdgeCount(); i++) {
			CEdge e = graph.getEdge(i);
			if (partialMolecule.contains(e.getNode1()) && partialMolecule.contains(e.getNode2())) {
				partialMolecule.add(e);
			}
		}
		// Iterate on the generated molecules.
		for (int k = 0; k < fragments.size(); k++) {
			// On failure the fragments aligned so far keep their new coordinates.
			if (!alignFragment(partialMolecule, (MoleculeGraph)fragments.elementAt(k), graph, cl2, trans, fixedAtoms)) {
				return false;
			}
		}

		Clean2D.c(graph);
		// Fixing the double bond stereo atoms.
		Vector parities = new Vector();
		Vector v2 = new Vector();
		Vector oddBonds = new Vector();
		int[] markedAtoms = ringAtomFlags(graph);
		Clean2D.a(graph, parities, v2, oddBonds, markedAtoms);
		Clean2D.a(graph, 100, parities, v2, oddBonds, markedAtoms);
		// hasParity was taken before any atom moved. Parities are rebuilt from the bits 0x70 of
		// each atom's flags.
		if (hasParity) {
			int[] allParities = new int[graph.getAtomCount()];
			for (int i = 0; i < graph.getAtomCount(); i++) {
				allParities[i] = PARITY_MASK & graph.getAtom(i).getFlags();
			}
			graph.setParity(allParities);
		} else {
			Clean2D.i(graph);
		}

		return true;
	}
	
	/**
	 * The alignement between the new fragment is made after the fragment is
	 * centered on the AN atom that was on the ring.
	 * 
	 * @param partialMolecule
	 *            empty molecule that simulates the old ring
	 * @param newFragment
	 *            molecule that should be rotated
	 * @param graph
	 *            molecule containing the 2D cleaned ring
	 * @param cl2
	 *            needed for cleaning the fragment
	 * @param trans
	 *            transformation reused for the alignment
	 * @param fixedAtoms
	 *            atoms whose Z value is marked before measuring the angles
	 */
	static boolean alignFragment(MoleculeGraph partialMolecule, MoleculeGraph newFragment, MoleculeGraph graph, Clean2D cl2, CTransform3D trans, boolean[] fixedAtoms) {
		// trans is shared by all fragments, so each alignment starts from identity.
		trans.setIdentity();
		
		// Should be only one on the ring. Last or new bond.
		MolAtom singleAtom = null;
		MolAtom singleAtom2 = null;
		MolBond singleBond = null;
		
		// 1. fragment: rotate, translate using the starting direction.

		int atomCounter = 0;
		int bondCounter = 0;
		for (int i = 0; i < partialMolecule.getAtomCount(); i++) {
			CNode n = partialMolecule.getNode(i);
			
			if (newFragment.contains(n)) {
				atomCounter++;
				if (singleAtom == null) {singleAtom = (MolAtom)n;}
				else {singleAtom2 = (MolAtom)n;}
			}
		}
		for (int i = 0; i < partialMolecule.getBondCount(); i++) {
			CEdge e = partialMolecule.getEdge(i);
			
			if (newFragment.contains(e)) {
				bondCounter++;
				singleBond = (MolBond)e;
			}
		}
		// With one shared atom the fragment rotates about it, and with two shared atoms that pair
		// is aligned like a bond. Otherwise exactly one shared bond is needed, and anything else
		// fails.
		if (atomCounter == 1) {
			// The position is read before cleaning, so the translation brings the cleaned
			// attachment atom back onto its ring position.
			DPoint3 p = singleAtom.getLocation();
			cl2.clean(newFragment);
			double dx = p.x - singleAtom.getX();
			double dy = p.y - singleAtom.getY();
			trans.setTranslation(dx, dy, 0.0d);
			newFragment.transform(trans);
			// The marking must come after cleaning and before averageAngle, which tells ring
			// ligands apart only by Z being exactly MARK_Z. A fragment atom whose Z is exactly 2.0
			// is also counted on the ring side.
			markAtomZ(graph, fixedAtoms);
			double p1 = averageAngle(singleAtom, false);
			double p2 = averageAngle(singleAtom, true);
			// Turns the fragment so its own bonds (unmarked ligands, average p1) point opposite
			// the ring bonds (marked, average p2). Example: p2 = π/2 and p1 = 0 give -π/2, which
			// moves the fragment direction to -90°, away from the ring.
			double angle = p2 - p1 - Math.PI;
			trans.setRotation(0.0d, 0.0d, 1.0d, angle);
			trans.setRotationCenter(singleAtom.getLocation());
			newFragment.transform(trans);
		} else if (atomCounter == 2) {
			alignBond(singleAtom, singleAtom2, newFragment, partialMolecule, trans, cl2);
		} else if (bondCounter == 1) {
			alignBond(singleBond.getAtom1(), singleBond.getAtom2(), newFragment, partialMolecule, trans, cl2);
		} else {
			return false;
		}
		return true;
	}
		
	static void alignBond(MolAtom a1, MolAtom a2, MoleculeGraph newFragment, MoleculeGraph graph, CTransform3D trans, Clean2D cl2) {
		DPoint3 p1 = a1.getLocation();
		DPoint3 p2 = a2.getLocation();
		// The target direction and midpoint are taken before cleaning moves a1 and a2.
		double tAngle = p1.angle2D(p2.x, p2.y);

		DPoint3 a = new DPoint3(0.5d * (p1.x + p2.x), 0.5d * (p1.y + p2.y),
				0.0d);
		cl2.clean(newFragment);
		
		DPoint3 cleaned1 = a1.getLocation();
		DPoint3 cleaned2 = a2.getLocation();

		double angle = cleaned1.angle2D(cleaned2.x, cleaned2.y);
		DPoint3 b = new DPoint3(0.5d * (cleaned1.x + cleaned2.x), 0.5d * (cleaned1.y + cleaned2.y), 0.0d);
		// Midpoints are matched first, then the fragment rotates about the midpoint. Example:
		// target 0 and cleaned π/2 give a rotation of -π/2.
		trans.setTranslation(a.x - b.x, a.y - b.y, 0.0d);
		newFragment.transform(trans);
		trans.setRotation(0.0d, 0.0d, 1.0d, tAngle - angle);
		trans.setRotationCenter(a);
		newFragment.transform(trans);

		// Let's rotate the fragment by 180 degress if needed.
		if (hasOverlap(graph, newFragment, a1, a2)) {
			trans.setIdentity();
			trans.setRotation(a1.getX() - a2.getX(), a1.getY() - a2.getY(), 0.0d, Math.PI);
			trans.setRotationCenter(a1.getLocation());
			newFragment.transform(trans);
		}
		// Put everything where it was.
		a1.setLocation(p1);
		a2.setLocation(p2);
	}

	/**
	 * Creates an array marking the IDs. All the null elements are false.
	 * 
	 * @param indices
	 *            changed atom indices
	 * @param molSize
	 *            atom count of the molecule
	 * @return array of new indices
	 */
	boolean[] markIndices(int[] indices, int molSize) {
		// Every index must lie in [0, molSize).
		boolean[] marked = new boolean[molSize];
		for (int i = 0; i < indices.length; i++) {
			marked[indices[i]] = true;
		}
		return marked;
	}
	
	/**
	 * Returns ids at the first position where atomIndex appears in indices, or -1 when it is
	 * absent.
	 */
	static int mapIndex(int atomIndex, int[] indices, int[] ids) {
		for (int i = 0; i < indices.length; i++) {
			if (atomIndex == indices[i]) {
				return ids[i];
			}
		}
		return -1;
	}

	/**
	 * Extracts a fragment from IDs and atom indices.
	 * 
	 * @param componentId
	 *            number of fragment
	 * @param ids
	 *            IDs obtained by CGraph.findComponentIds
	 * @param indices
	 *            atom indices the IDs belong to
	 * @param graph
	 *            molecule the indices belongs to
	 * @return Molecule, incomplete fragment of the molecule
	 */
	Molecule extractFragment(int componentId, int[] ids, int[] indices, MoleculeGraph graph, boolean[] alreadyUsedIndices) {
		Molecule mol = new Molecule();
		// Add one member from this component.
		addFragmentAtom(mol, graph, componentId, ids, indices, alreadyUsedIndices);
		// Check all the new atoms.
		for (int i = 0; i < mol.getAtomCount(); i++) {
			CNode atom = mol.getAtom(i);
			for (int j = 0; j < atom.getEdgeCount(); j++) {
				if (!mol.contains(atom.getEdge(j))) {
					mol.add(atom.getEdge(j));
				}
			}
		}
		// Add nodes for the new edges
		for (int i = 0; i < mol.getEdgeCount(); i++) {
			CEdge e = mol.getEdge(i);
			CNode n1= e.getNode1();
			CNode n2 = e.getNode2();
			if (!mol.contains(n1)) {
				mol.add(n1);
			}
			if (!mol.contains(n2)) {
				mol.add(n2);
			}
		}
		// Add bonds for the fragment.
		for (int i = 0; i < graph.getEdgeCount(); i++) {
			CEdge e = graph.getEdge(i);
			CNode n1= e.getNode1();
			CNode n2 = e.getNode2();
			if (mol.contains(n1) && mol.contains(n2)) {
				mol.add(e);
			}
		}
		return mol;
	}

	/**
	 * Adds every atom whose id equals componentId, not just one, and marks each of them as used.
	 */
	static void addFragmentAtom(MoleculeGraph mol, MoleculeGraph graph, int componentId, int[] ids, int[] indices, boolean[] alreadyUsedIndices) {
		// Add one member
		for (int i = 0; i < ids.length; i++) {
			if (componentId == ids[i]) {
				int atom = indices[i];
				mol.add(graph.getAtom(atom));
				alreadyUsedIndices[atom] = true;
			}
		}
	}

	static void dumpSdf(MoleculeGraph m) {
		Molecule m2 = (Molecule)m.clone(); 
		for (int i = 0; i < m2.getAtomCount(); i++) {
			CNode n = m2.getAtom(i);
			for (int j = 0; j < n.getEdgeCount(); j++) {
				if (!m2.contains(n.getEdge(j))) {
					m2.removeEdge(j);
				}
			}
		}
		System.err.print(m2.toFormat("sdf"));
	}

	/**
	 * Marks the Z values in order to calculate the angles.
	 * @param graph contains the atoms
	 * @param indices to be marked
	 */
	static void markAtomZ(MoleculeGraph graph, boolean[] indices) {
		for (int i = 0; i < indices.length; i++) {
			if (indices[i]) {
				graph.getAtom(i).setZ(MARK_Z);
			}
		}
	}

	static double averageAngle(MolAtom atom, boolean marked) {
		double sum = 0;
		double sumY = 0;
		double avgAngle = 0;
		int sumCounter = 0;
		DPoint3 ap = atom.getLocation();
		for (int i = 0; i < atom.getEdgeCount(); i++) {
			MolAtom ligandAtom = (MolAtom)atom.getLigand(i);
			boolean alreadyMarked = ligandAtom.getZ() == MARK_Z;
			// True when both flags agree: marked == true takes only ligands at MARK_Z, and false
			// takes only the others.
			if (!(marked ^ alreadyMarked)) {
				double angle = ap.angle2D(ligandAtom.getX(), ligandAtom.getY());
				// The unit vectors of the directions are summed.
				sum += Math.cos(angle);
				sumY += Math.sin(angle);
				sumCounter++;
			}
		}
		// An atom with no ligand of the requested kind gives 0.
		if (sumCounter == 0) {
			avgAngle = 0.0d;
		} else {
			avgAngle = Math.atan2(sumY, sum);
		}
		return avgAngle;
	}

	/**
	 * Only the first branchCount entries are searched.
	 */
	static boolean containsValue(int[] branchAtomIds, int branchCount, int id) {
		for (int i = 0; i < branchCount; i++) {
			if (branchAtomIds[i] == id) {
				return true;
			}
		}
		return false;
	}
	
	static int maxValue(int[] array) {
		// Starts at 0, so an empty or all-zero array yields 0.
		int max = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] > max) {
				max = array[i];
			}
		}
		return max;
	}

	/**
	 * Computes the maximal number of attachment points of one fragment.
	 * 
	 * @param graph The molecule
	 * @param n The neighbor atom indices for every atom.
	 * @param ringNodes Vertices of the selected ring.
	 * @return int the maximal attachment points from on neighbor
	 */
	int maxAttachmentPoints(MoleculeGraph graph, int[][] n, int[] ringNodes) {
		neighbors = n;
		// Map old IDs to new IDs.
		int[] free = new int[neighbors.length - ringNodes.length];
		int freeCounter = 0;
		fixedAtoms = markIndices(ringNodes, neighbors.length);
		for (int i = 0; i < neighbors.length; i++) {
			if (!fixedAtoms[i]) {free[freeCounter++] = i;}
		}
		int[] freeIds = graph.findComponentIds(free);
		freeAtoms = free;
		freeComponentIds = freeIds;
		// Atom - counter pairs
		int[] pairs = new int[6];
		int pairSize = 0;
		
		// Attached components at a fixed atom.
		for (int i = 0; i < ringNodes.length; i++) {
			int index = ringNodes[i];
			// Iterate on neighbors for the atom.
			for (int j = 0; j < neighbors[index].length; j++) {
				int nei = neighbors[index][j];
				// If not on the ring...
				if (!fixedAtoms[nei]) {
					int id = mapIndex(nei, free, freeIds);
					if (id == -1) {
						System.err.println("No ID found!");
						// 1000 signals a neighbour with no component id.
						return 1000;
					}
					
					int baseIndex = -1;
					boolean baseFound = false;
					// For one node everything is checked.
					for (int k = 0; k < pairSize; k++) {
						if (id == pairs[k * 2]) {
							baseIndex = k;
							baseFound = true;
						}
					}
					if (!baseFound) {
						if (pairSize * 2 >= pairs.length) {
							int[] oldIds = pairs;
							pairs = new int[pairs.length * 2];
							System.arraycopy(oldIds, 0, pairs, 0, oldIds.length);
						}
						pairs[pairSize * 2] = id;
						pairs[pairSize * 2 + 1]++;
						pairSize++;
					} else {
						pairs[baseIndex * 2 + 1]++;
					}
				}
			}
		}
		
		int attachmentPoints = 0;
		for (int i = 0; i < pairSize; i++) {
			int maxCandidate = pairs[i * 2 + 1];
			if (attachmentPoints < maxCandidate) {
				attachmentPoints = maxCandidate;
			}
		}
		System.err.println("Max attachment point: " + attachmentPoints);
		return attachmentPoints;
	}

	/**
	 * Bit 0 is set for every atom in any SSSR ring.
	 */
	static int[] ringAtomFlags(MoleculeGraph graph) {
		int[][] sssr = graph.getSSSR();
		int[] flags = new int[graph.getNodeCount()];
		for (int j = 0; j < sssr.length; j++) {
			for (int k = 0; k < sssr[j].length; k++) {
				int index = sssr[j][k];
				flags[index] |= 1;
			}
		}
		return flags;
	}

	/**
	 * If this molecule is rotated by 180 degress, is there any overlapped atom?
	 * @param graph molecule to be checked
	 * @param newFragment fragment compared against the molecule
	 * @param a1 first atom of the bond
	 * @param a2 second atom of the bond
	 * @return is there any intersection
	 */
	static boolean hasOverlap(MoleculeGraph graph, MoleculeGraph newFragment, MolAtom a1, MolAtom a2) {
		for (int i = 0; i < graph.getAtomCount(); i++) {
			MolAtom a = graph.getAtom(i);
			if (a.equals(a1) || a.equals(a2)) {
				continue;
			}
			for (int j = 0; j < newFragment.getAtomCount(); j++) {
				MolAtom atom = newFragment.getAtom(j);
				if (atom.equals(a1) || atom.equals(a2)) {
					continue;
				}
				double x = a.getX() - atom.getX();
				double y = a.getY() - atom.getY();
				// Any pair closer than 0.77 counts as overlap. The shared bond atoms are skipped
				// on both sides.
				if (Math.sqrt(x * x + y * y) < 0.77d) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean hasMarkedRing(MoleculeGraph graph, boolean[] changedIndices) {
		int[][] sssr = graph.getSSSR();
		// A molecule without rings counts as marked.
		if (sssr.length == 0) {
			return true;
		}
		// Checking whether any ring has two neighboring changed atoms.
		for (int i = 0; i < sssr.length; i++) {
			int[] ring = sssr[i];
			// k is (j + 1) mod length, so the last-to-first pair is also checked. A 6-ring checks
			// (5, 0).
			for (int j = 0, k = 1; j < ring.length; j++, k = (k + 1) % ring.length) {
				if (changedIndices[ring[j]] && changedIndices[ring[k]]) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean hasUnmarkedRingAtom(MoleculeGraph graph, boolean[] changedIndices) {
		int[][] sssr = graph.getSSSR();
		for (int i = 0; i < sssr.length; i++) {
			for (int j = 0; j < sssr[i].length; j++) {
				if (!changedIndices[sssr[i][j]]) {
					return true;
				}
			}
		}
		return false;
	}
}
