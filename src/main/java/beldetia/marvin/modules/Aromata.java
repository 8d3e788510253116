package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * This class contains various algorithms to determine the
 * aromaticity of rings and molecules
 *
 */
public final class Aromata implements CallbackIface {

    private MoleculeGraph molGraph = null;
    private MoleculeGraph graph = null;
    private Vector aromRings;
    private Vector nonAromRings;
    private int[][] aromRingSets = null;
    private int[][] nonAromRingSets = null;
    private int[] bondTypes = null;

    private long grinvCC = 0;
    private long daylightGrinvCC = 0;

    public static final int DL_ALIPHATIC = -1;
    public static final int DL_AROMATIC = -2;
    public static final int DL_UNKNOWN = -3;
    public static final int DL_COMPLETE_AROMATIC = -4;

    private static final int CODE_DOUBLE_EXOCYCLIC = -5;
    private static final int CODE_RESERVED = -6;
    private static final int CODE_QUERY_BOND = -7;
    private static final int CODE_PSEUDO_ATOM = -8;
    private static final int CODE_EXOCYCLIC_ATOM = -9;

    /**
     * Electron donor table indexed by atomic number:
     * 2 for lone pair donors, 0 otherwise.
     */
    private static final int[] donorElectronTable = new int[119];

    static {
        // Java already zero-fills the array. Its 119 slots cover atomic numbers 0 to 118, and
        // callers check the bound before indexing.
        for (int i = 0; i < donorElectronTable.length; i++) {
            donorElectronTable[i] = 0;
        }
        donorElectronTable[7] = 2; // N
        donorElectronTable[8] = 2; // O
        donorElectronTable[15] = 2; // P
        donorElectronTable[16] = 2; // S
        donorElectronTable[34] = 2; // Se
        donorElectronTable[52] = 2; // Te
    }

    /**
     * Empty Aromata.
     */
    public Aromata() {
        // graph is null here, so setMol must be called before aromatize.
        clearCache();
    }

    /**
     * Creates Aromata for the given molecule.
     */
    public Aromata(MoleculeGraph mol) {
        this.graph = mol;
        this.molGraph = graph;
        clearCache();
    }

    public Object callback(String proc, Object evt) {
        if (proc == null) {
            return null;
        }
        if (proc.equals("setMol")) {
            setMol((MoleculeGraph) evt);
        } else if (proc.equals("aromatize")) {
            clearCache();
            if (evt == null) {
                aromatize();
            } else if (evt instanceof Integer[]) {
                // Fewer than three options are ignored, although the cache has already been
                // cleared. Example: options 9 gives applyBondFlags true, skipTooLargeRings false
                // and method (9 & 0xC) >> 2 = 2.
                Integer[] opts = (Integer[]) (evt);
                if (opts.length > 2) {
                    final int options = opts[0].intValue();
                    // [0]: bit0 = applyBondFlags, bit1 = skipTooLargeRings,
                    // bit[2-3]: method
                    // [1] is maxSSSRRingSize;
                    // [2] is maxRingSize
                    aromatize((options & 0x1) != 0, (options & 0x2) != 0, opts[1].intValue(), opts[2].intValue(), (options & 0xC) >> 2, true);
                }
            } else {
                aromatize();
            }
        } else if (proc.equals("getRings")) {
            return getRings();
        } else if (proc.equals("getAromRings")) {
            return getAromRings();
        } else if (proc.equals("getNonAromRings")) {
            return getNonAromRings();
        } else if (proc.equals("getGrinvCC")) {
            return new Long(grinvCC);
        } else if (proc.equals("setGrinvCC")) {
            // evt must be a Long. Anything else throws ClassCastException, and null throws
            // NullPointerException.
            grinvCC = ((Long) evt).longValue(); 

        } else if (proc.equals("getDaylightGrinvCC")) {
            return new Long(daylightGrinvCC);
        } else if (proc.equals("setDaylightGrinvCC")) {
            daylightGrinvCC = ((Long) evt).longValue(); 
        
            // general aromatize (with bond-aromatizing if needed)
        } else if (proc.equals("generalAromatize")) {
            setMol((MoleculeGraph) evt);
            aromatize(true, true, DL_ALIPHATIC, DL_ALIPHATIC, 2, false);
            // graph may be the coordinate-free copy here, so the value is read from the molecule.
            daylightGrinvCC = molGraph.getGrinvCC();
        } else if (proc.equals("basicAromatize")) {
            setMol((MoleculeGraph) evt);
            // This uses method 1 with an SSSR ring size limit of 18.
            aromatize(true, true, 18, DL_ALIPHATIC, 1, false);
            grinvCC = molGraph.getGrinvCC();
            
        }
        return null;
    }

    private void clearCache() {
        aromRingSets = null;
        nonAromRingSets = null;
        bondTypes = null;
    }

    /**
     * Sets the Molecule to operate on.
     */
    public void setMol(MoleculeGraph mol) {
        this.graph = mol;
        this.molGraph = graph;
        // -1 marks both values as not computed for the new molecule.
        grinvCC = -1;
        daylightGrinvCC = grinvCC;
        clearCache();
    }

    public int[][] getNonAromRings() {
        return nonAromRingSets;
    }

    public int[][] getAromRings() {
        return aromRingSets;
    }

    public int[][][] getRings() {
        int[][][] rings = new int[2][][];
        // The stored arrays themselves are returned. They are null until rings have been stored.
        rings[0] = aromRingSets;
        rings[1] = nonAromRingSets;
        return rings;
    }

    /**
     * Simply calls the other <code>aromatize</code> method with the
     * following parameter set: (true,true,DL_ALIPHATIC,DL_ALIPHATIC,2,
     * false).
     *
     * @see #aromatize(boolean, boolean, int, int, int, boolean)
     */
    public void aromatize() {
        aromatize(true, true, DL_ALIPHATIC, DL_ALIPHATIC, 2, false);
    }

    /**
     * Find and set aromatic ring members, and optionally also
     * set bonds.
     * @param applyBondFlags If true, then the graph bonds of the
     *   aromatic rings will be set to aromatic. With method 1 the
     *   original bond types are restored if false.
     * @param skipTooLargeRings passed to the ring search of method 1;
     *   if true, no non-aromatic rings are stored by method 1.
     * @param maxSSSRRingSize max. size of the rings to be handled at one
     *    phase (negative value means unlimited).
     * @param maxRingSize limit passed to the ring search and used to
     *    limit the number of extended ring systems checked.
     * @param method the aromatization engine preselection:
     *    2 is the SSSR based Daylight method, 1 is the legacy all-rings
     *    method, other values only classify rings by the existing
     *    aromatic bonds.
     * @param storeAtomicData if true, the aromatic and non-aromatic
     *    rings are collected and stored.
     */
    public void aromatize(final boolean applyBondFlags,
            final boolean skipTooLargeRings,
            final int maxSSSRRingSize,
            final int maxRingSize,
            final int method,
            final boolean storeAtomicData) {

        boolean hasCoordinateBond = false;

        // Coordinate bonds are removed on a clone, not on the molecule. The flags found on the
        // clone are copied back at the end.
        for (int i = graph.getBondCount() - 1; i >= 0; i--) {
            if (graph.getBond(i).isCoordinate()) {
                hasCoordinateBond = true;
                break;
            }
        }
        if (hasCoordinateBond) {
            graph = copyWithoutCoordinateBonds(graph);
        }

        final FindAllRings molRings = new FindAllRings(graph);
        final int[][] bondtable = graph.getBtab();
        int[][] foundRings;
        final int bondCount = graph.getBondCount();
        // The bond types are captured before any marking so that method 1 can restore them when
        // applyBondFlags is false.
        bondTypes = new int[bondCount];
        for (int i = 0; i < bondCount; i++) {
            bondTypes[i] = graph.getBond(i).getType();
        }

        if (method == 2) {
            int[][] sssr = graph.getSSSR();
            BitSet biset = collectAromaticBonds(
                    graph,
                    applyBondFlags,
                    skipTooLargeRings,
                    maxSSSRRingSize,
                    maxRingSize,
                    sssr, storeAtomicData, bondtable);
            // With storeAtomicData false, method 2 leaves the ring arrays as they were. After
            // clearCache they stay null.
            if (storeAtomicData) {
                classifyRings(molRings, biset, maxSSSRRingSize, maxRingSize, bondtable);
            }
        } else if (method == 1) {
            if (aromRings == null) {
                aromRings = new Vector();
            } else {
                aromRings.removeAllElements();
            }
            if (nonAromRings == null) {
                nonAromRings = new Vector();
            } else {
                nonAromRings.removeAllElements();
            }

            molRings.startRingSearch(maxSSSRRingSize, skipTooLargeRings, maxRingSize);
            foundRings = molRings.getRings();
            for (int i = foundRings.length - 1; i >= 0; i--) {
                if (isAromaticRing(foundRings[i], graph, bondtable)) {
                    aromRings.addElement(foundRings[i]);
                    markAromaticBonds(graph, foundRings[i], bondtable);
                    continue;
                }
                nonAromRings.addElement(foundRings[i]);
            }

            int oldNAsize = 0;
            // Marking one ring changes the bond types seen by its neighbours. Rings are therefore
            // rechecked until a full pass moves none. Scanning downward keeps remove(i) from
            // shifting entries not yet visited.
            do {
                oldNAsize = nonAromRings.size();
                for (int i = oldNAsize - 1; i >= 0; i--) {
                    int[] ring = (int[]) (nonAromRings.elementAt(i));
                    // A 5-ring with four aromatic bonds and one single bond, or one whose bonds
                    // are all aromatic, is accepted even if it fails isAromaticRing.
                    if(isAromaticRing(ring, graph, bondtable) || allRingBondsAromatic(ring, graph, bondtable) || isPyrroleLikeRing(ring, graph, bondtable)) {
                        markAromaticBonds(graph, ring, bondtable);
                        aromRings.addElement(ring);
                        nonAromRings.remove(i);
                    }
                }
            } while (oldNAsize > nonAromRings.size());
            // Without bond flags, the low four type bits of every bond are reset from the captured
            // types. This undoes markAromaticBonds.
            if (!applyBondFlags) {
                setBondFlags(bondTypes, graph);
            } else {
                for (int i = 0, n = aromRings.size(); i < n; i++) {
                    clearAtomAromaticity(graph,
                            (int[]) aromRings.elementAt(i));
                }
            }

            // When skipTooLargeRings is true, method 1 always stores an empty non-aromatic list.
            if (!skipTooLargeRings) {
                nonAromRingSets = new int[nonAromRings.size()][];
                nonAromRings.toArray(nonAromRingSets);
            } else {
                nonAromRingSets = new int[0][];
            }

            aromRingSets = new int[aromRings.size()][];
            aromRings.toArray(aromRingSets);
        } else {
            if (storeAtomicData) {
                BitSet biset = new BitSet(bondCount);
                for (int i = 0; i < bondCount; i++) {
                    if (graph.getBond(i).getType() == 4) {
                        biset.set(i);
                    }
                }
                classifyRings(molRings, biset, maxSSSRRingSize, maxRingSize, bondtable);
            }
        }
        // graph now refers to the copy while molGraph still refers to the caller's molecule. Only
        // aromatic bond types are copied back.
        if (graph != molGraph)
            syncAromaticFlags(graph, molGraph);
    }

    void classifyRings(FindAllRings molRings, final BitSet biset, final int maxSSSRRingSize, final int maxRingSize, final int[][] bondtable) {
        int[][] allRings;

        molRings.startRingSearch(maxSSSRRingSize, false, maxRingSize);
        allRings = molRings.getRings();
        // collectAromaticBonds returns null when there is no SSSR ring or when nothing was
        // requested. Both cases count as empty, and then every found ring is non-aromatic. The
        // ring array is stored as it is, without copying.
        if (isEmptySet(biset)) {
            aromRingSets = new int[0][0];
            nonAromRingSets = allRings;
        } else {
            aromRings = new Vector();
            nonAromRings = new Vector();

            partitionRings(allRings, aromRings, nonAromRings, biset, bondtable);

            aromRingSets = new int[aromRings.size()][];
            aromRings.toArray(aromRingSets);
            nonAromRingSets = new int[nonAromRings.size()][];
            nonAromRings.toArray(nonAromRingSets);
        }
    }

    /**
     * Collects Aromatic Bonds from graph according to the Daylight
     * aromaticity rules.
     *
     * @param molgraph   molecule to process
     * @param applyBondFlags whether set aromatic bonds or not
     * @param ignTooLarge    not used
     * @param maxSSSRRingSize    maximum size of the ring systems to be extended
     * @param maxRingSize    maximum number of extended ring systems to be checked
     * @param sssr           atom indexes of the SSSR rings
     * @param storeAtomicData whether to collect the aromatic bonds
     * @param bondTab        neighborhood table (bond matrix)
     * @return               aromatic bond bitset
     */
    static BitSet collectAromaticBonds(
            MoleculeGraph molgraph,
            final boolean applyBondFlags,
            final boolean ignTooLarge,
            final int maxSSSRRingSize,
            final int maxRingSize,
            final int[][] sssr,
            final boolean storeAtomicData,
            final int[][] bondTab) {
        final int[][] atmRings;
        int piptr = 0;
        final int numOfRings;

        // A molecule without SSSR rings yields null, not an empty bitset.
        if ((numOfRings = sssr.length) == 0) {
            return null;
        }
        atmRings = new int[numOfRings][];

        int atomCount = molgraph.getAtomCount();
        boolean[] aromaticFlags = new boolean[numOfRings];//aromaticity flags of the stored rings
        boolean[] ringAtomIndexes = new boolean[atomCount];
        int[] atomCounts = new int[numOfRings];
        BitSet[] atmBits = new BitSet[numOfRings];
        // bitset array representing atom indexes in SSSR-s
        boolean[] completeAromatic = new boolean[numOfRings];

        //store ring atom indexes in a boolean array for quick lookup
        setAllRingAtomIdxes(ringAtomIndexes, sssr);

        // first find simple aromatic rings
        for (int i = 0; i < sssr.length; i++) {
            final int[] ringAtoms = sssr[i];
            final int ringSz = ringAtoms.length;

            // Indexed like the stored rings: the next ring overwrites an aliphatic ring's count.
            atomCounts[piptr] = ringSz;
            BitSet pointRing = new BitSet(atomCount);
            for (int j = 0; j < ringSz; j++) {
                pointRing.set(ringAtoms[j]);
            }

            // The first phase passes noRingUnknownBond as true, so an atom with an unknown ring
            // bond is not classified as an element.
            int ret = isDaylightAromatic(
                    pointRing, 0, molgraph, ringAtomIndexes, null, true);
            // Aliphatic rings are not stored at all, so piptr can stay below the SSSR count.
            // Unknown rings are stored without the aromatic flag and remain candidates for
            // extension.
            if (ret == DL_AROMATIC) {
                aromaticFlags[piptr] = true;
                atmRings[piptr] = ringAtoms;
                atmBits[piptr++] = pointRing;
            } else if (ret == DL_ALIPHATIC) {
            } else if (ret == DL_COMPLETE_AROMATIC) {
                aromaticFlags[piptr] = true;
                atmRings[piptr] = ringAtoms;
                atmBits[piptr++] = pointRing;
                completeAromatic[piptr - 1] = true;
            } else {
                atmRings[piptr] = ringAtoms;
                atmBits[piptr++] = pointRing;
            }
        }

        // Second phase: the rings detected in phase 1 are extended
        // with neighbouring rings and the unions are checked
        searchAromaticSystems(
                molgraph,
                piptr,
                atomCounts,
                atmBits,
                completeAromatic,
                aromaticFlags,
                ringAtomIndexes,
                maxSSSRRingSize,
                maxRingSize);
        // A bond is set only for rings flagged aromatic, including rings flagged during the
        // extension phase.
        if (applyBondFlags || storeAtomicData) {
            BitSet bitSet = new BitSet(molgraph.getBondCount());
            for (int i = 0; i < piptr; i++) {
                if (aromaticFlags[i]) {
                    applyAromatic(
                            molgraph, atmRings[i], bondTab,
                            applyBondFlags, storeAtomicData, bitSet);
                }
            }
            return bitSet;
        }
        return null;
    }

    /**
     * Search for bigger rings which are probably aromatic.
     *
     * @param molgraph          molecule to process
     * @param piptr             number of stored rings
     * @param atomCounts        number of atoms of the stored rings
     * @param pointRings        atom index bitsets of the stored rings
     * @param completeAromatic  marks the rings found completely aromatic
     * @param aromaticFlags     aromaticity flags of the stored rings
     * @param ringAtomIndexes   boolean array marking ring atom indexes
     * @param maxSSSRRingSize   maximum size of an extended ring system
     *                          (non-positive value means unlimited)
     * @param maxRingSize       maximum number of extended ring systems to be checked
     *                          (negative value means unlimited)
     */
    static void searchAromaticSystems(
            final MoleculeGraph molgraph,
            int piptr,
            int[] atomCounts,
            BitSet[] pointRings,
            boolean[] completeAromatic,
            boolean[] aromaticFlags,
            boolean[] ringAtomIndexes,
            final int maxSSSRRingSize,
            final int maxRingSize) {

        final int atomCount = molgraph.getAtomCount();
        final int numOfRings = piptr;
        int toExtend = (piptr > 1) ? 1 : 0;
        int piCount = piptr;
        // With maxRingSize 0, piCount >= 0 always holds, so a limit of 0 turns the extension phase
        // off completely. Extension also needs at least two stored rings.
        if (maxRingSize >= 0) {
            if (piCount >= maxRingSize) {
                toExtend = 0;
            }
        }

        if (toExtend == 0) {
            return;
        }

        BitSet candidate;
        boolean[] endReached = new boolean[numOfRings];
        boolean anySublevelsLeft = true;
        Vector regInd = null;

        Vector[] regions = new Vector[numOfRings];
        for (int i = (regions.length - 1); i >= 0; i--) {
            regions[i] = new Vector();
            regions[i].addElement(pointRings[i]);
            candidate = new BitSet(numOfRings);
            candidate.set(i);
            regions[i].addElement(candidate);
        }

        while (anySublevelsLeft) {
            for (int i = 0; i < numOfRings; i++) {
                if (!aromaticFlags[i] && !endReached[i]) {
                    regInd = regions[i];
                    expandSets(
                            atomCount,
                            numOfRings,
                            pointRings,
                            regInd,
                            maxSSSRRingSize);
                    // the buffer holds (atom set, ring index set) pairs
                    for (int j = regInd.size() - 1; j >= 0; j--) {
                        // The buffer holds pairs: an atom bitset at each even position and the
                        // matching ring-index bitset right after it. Together with the j-- at the
                        // end of the body, j moves two places per pass and always lands on an
                        // index set.
                        BitSet regionAtoms = (BitSet) regInd.elementAt(j - 1);
                        BitSet regionRings = (BitSet) regInd.elementAt(j);
                        int donorPis = 0;
                        for (int k = aromaticFlags.length - 1; k >= 0; k--) {
                            if (!regionRings.get(k)) {
                                continue;
                            }
                            if (completeAromatic[k]) {
                                // Each completely aromatic member ring adds 2 minus its size mod
                                // 4. A 6-ring adds 2 - 2 = 0, a 5-ring adds 2 - 1 = 1 and a 4-ring
                                // adds 2.
                                donorPis += (2 - atomCounts[k] % 4);
                            }
                        }

                        int ret = isDaylightAromatic(regionAtoms, donorPis, molgraph, ringAtomIndexes, null);
                        if (ret == DL_AROMATIC) {
                            // When the union is aromatic, every stored ring in it is flagged.
                            // Flagged rings are not expanded again in later rounds.
                            markSetBits(regionRings, aromaticFlags);
                        }
                        j--;
                        // piCount starts at the number of stored rings and grows by one per
                        // checked union. A positive maxRingSize caps the total.
                        piCount++;
                        if (maxRingSize > 0) {
                            if (piCount >= maxRingSize) {
                                return;
                            }
                        }
                    }
                    // A ring is finished once expansion left no new pairs in its buffer.
                    endReached[i] = (regInd.size() == 0);
                } else {
                    regions[i].removeAllElements();
                    endReached[i] = true;
                }
            }

            anySublevelsLeft = false;
            // The scan stops at the first unfinished ring. The outer loop repeats while any ring
            // still has queued pairs.
            for (int i = 0; i < numOfRings; i++) {
                anySublevelsLeft |= (!endReached[i]);
                if (anySublevelsLeft) {
                    break;
                }
            }
        }
        return;
    }

    /**
     * Expands stored ring structure sets.
     *
     * @param atomCount    atom count
     * @param sssrCount    count of stored rings
     * @param sssr         atom index bitsets of the stored rings
     * @param localBuffers collection of queued ring sets, which will be expanded
     * @param maxRingSize  maximum size of an expanded set (non-positive value means unlimited)
     */
    static void expandSets(
            final int atomCount,
            final int sssrCount,
            BitSet[] sssr,
            Vector localBuffers,
            final int maxRingSize) {
        BitSet extendedRings, regionAtoms, regionRings;

        // Pairs are consumed from the end: index holds the ring-index set and index - 1 holds the
        // atom set. New pairs are appended at the end, so this call never reaches them and they
        // wait for the next round.
        for (int index = localBuffers.size() - 1; index >= 0; index--) {
            regionRings = (BitSet) localBuffers.elementAt(index);
            localBuffers.removeElementAt(index);
            index--;
            regionAtoms = (BitSet) localBuffers.elementAt(index);
            localBuffers.removeElementAt(index);

            BitSet borderRing = (BitSet) regionAtoms.clone();
            BitSet currBorderRing = (BitSet) regionAtoms.clone();
            // At the start of each j, currBorderRing equals regionAtoms. The intersection taken by
            // and() is a subset of regionAtoms, so or(regionAtoms) restores it.
            for (int j = 0; j < sssrCount; j++) {
                currBorderRing.and(sssr[j]);

                // Only stored rings sharing at least one atom with the current atom set are
                // neighbours. Rings already in the index set are skipped.
                if (!isEmptySet(currBorderRing)) {
                    if (regionRings.get(j)) {
                        currBorderRing.or(borderRing);
                        continue;
                    }

                    borderRing.or(sssr[j]);
                    // maxringsize <= 0 means that no limits needed
                    if (maxRingSize <= 0
                            || borderRing.cardinality() <= maxRingSize) {
                        extendedRings = (BitSet) regionRings.clone();
                        extendedRings.set(j);
                        // The same ring combination can be reached by different paths. Checking
                        // the index set stops it from being queued twice.
                        if (isUniqueSet(localBuffers, extendedRings)) {
                            localBuffers.addElement(borderRing);
                            localBuffers.addElement(extendedRings);
                        }
                    }
                    // A fresh clone is made so the bitset just queued is not changed by the next
                    // union. Each new set is the region's atoms plus exactly one neighbouring ring.
                    borderRing = (BitSet) regionAtoms.clone();
                }
                currBorderRing.or(regionAtoms);
            }
        }
    }

    /**
     * Returns true if the given ring index set is not yet stored in the buffer.
     */
    static boolean isUniqueSet(Vector regInd, BitSet ringSet) {
        // Only odd positions, which hold ring-index sets, are compared. The loop steps by two from
        // the last element and never compares index 0. This assumes the buffer has an even length.
        for (int i = regInd.size() - 1; i > 0; i--) {
            if (ringSet.equals(regInd.elementAt(i))) {
                return false;
            }
            --i;
        }
        return true;
    }

    /**
     * Determines whether the ring given by its atom indexes is aromatic
     * (legacy method).
     */
    static boolean isAromaticRing(int[] ring, MoleculeGraph graph, int[][] bondtable) {
        int pinum = 0;
        int donationType = 0, prevDnType = 0, queryPis = 0;

        final int rgLength = ring.length;
        // Rings with fewer than five atoms are never aromatic by this method.
        if (rgLength < 5) {
            return false;
        }

        for (int i = 0; i < rgLength; i++) {
            // is it aromatic ?
            MolAtom currentAt = graph.getAtom(ring[i]);
            if (!isAromaticCandidate(currentAt)) {
                return false;
            }

            int currAtmNo = currentAt.getAtno();
            if (!FindAllRings.aromAtom(currentAt)) { // if not aromAtom
                return false;
            }

            // Pattern 1 adds one electron. Pattern 0 requires the atom to donate a lone pair. Any
            // other pattern rejects the ring.
            int pos = getRingBondPattern(i, ring,
                    graph, bondtable);
            switch (pos) {
                case 1: // single and double (or aromatic) ring bonds
                    if (currAtmNo == 110) {
                        boolean valid = false;
                        int[] list = currentAt.getList();
                        for (int j = 0, citer = list.length; j < citer; j++) {
                            if (FindAllRings.aromElements(list[j])) {
                                valid = true;
                                break;
                            }
                        }
                        if (valid) {
                            pinum++;
                        }
                    } else {
                        pinum++;
                    }
                    continue;
                case 0: // two single ring bonds: the atom has to donate electrons
                    break;
                default:
                    return false;
            }

            // now invalid atomtypes
            if (countPiBonds(currentAt, graph) > 1) {
                return false;
            }

            // query aromatic atom
            if (currentAt.getQueryAromaticity() == 1) {
                queryPis++;
            }

            if (currAtmNo == 238) {
                return false;
            }

            // atom lists are checked element by element
            int num2Iterate = 1;
            int[] list = null;
            if (currAtmNo == 110) {
                list = currentAt.getList();
                num2Iterate = list.length;
            }
            // Every list member must have the same donor type, but only the first one adds
            // electrons.
            for (int j = 0; j < num2Iterate; j++) {
                currAtmNo = (list != null) ? list[j] : currAtmNo;
                int currCharge = currentAt.getCharge();

                donationType = 0;
                // Example: pyrrole has four carbons with pattern 1 giving 4, and a neutral
                // nitrogen with valence 3 adding 2, for 6 in total.
                if (currCharge == 0 && currentAt.getValence() < 4 && currAtmNo < 119) {
                    donationType = donorElectronTable[currAtmNo];
                }
                if (j != 0) {
                    if (donationType != prevDnType) {
                        return false;
                    }
                }

                if (donationType != 0) {
                    if (j == 0) {
                        pinum += donationType;                  // eletron donators
                    }
                } else {
                    if (currAtmNo == 5) {
                        if (currCharge != 0) {
                            return false;
                        }
                    } else if (currAtmNo == 6) {
                        if (currCharge == -1 && j == 0) {
                            pinum += 2;
                        } else if (currCharge != 1) {
                            return false;
                        }
                    } else if (currAtmNo == 7) {
                        if (currCharge == -1 && j == 0) {
                            pinum += 2;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                prevDnType = donationType;
            }
        }

        // The 4n+2 rule. Failing that, query aromatic atoms may cover the shortfall. Example: 5
        // electrons with 2 query atoms gives 1 < 2.
        if (pinum % 4 == 2) {
            return true;
        }
        return (pinum % 4 < queryPis);
    }
    
    /**
     * Calls {@link #isDaylightAromatic(BitSet, int, MoleculeGraph, boolean[], String, boolean)}
     * with noRingUnknownBond set to false.
     */
    public static int isDaylightAromatic(final BitSet atoms, final int donorPiNum,
                                  MoleculeGraph mol, boolean[] ringAtomFlags, final String excluded) {
      return isDaylightAromatic(atoms, donorPiNum, mol, ringAtomFlags, excluded, false);
    }

    /**
     * Determines whether a ring (specified by its atoms in a bitset)
     * is aromatic according to Daylight rules.
     *
     * @param atoms         bitset of the ring atoms, the ith bit set means
     *                      that the ith atom of the graph is a ring member
     * @param donorPiNum    external pi electron count added to the ring
     * @param mol           molecule graph
     * @param ringAtomFlags flags of the ring atoms of the molecule
     * @param excluded      if not null, the name of the property set on atoms
     *                      causing uncertain aromaticity
     * @param noRingUnknownBond  if true, atoms having an unknown type ring bond
     *                      are not evaluated
     * @return DL_AROMATIC, DL_ALIPHATIC, DL_UNKNOWN or DL_COMPLETE_AROMATIC
     */
    public static int isDaylightAromatic(final BitSet atoms,
                                         int donorPiNum,
                                         MoleculeGraph mol,
                                         boolean[] ringAtomFlags,
                                         final String excluded, boolean noRingUnknownBond) {
        MolAtom actAt;
        int[] tripleInfo = new int[3];
        int actpi = 0;
        int treatedAtoms = 0;

        boolean unknownPi = false;

        int internalDBonds = 0;
        int exoAtomCount = 0;

        int currState;

        int numOfAtoms = mol.getAtomCount();
        // Bit i is an atom index of mol. Every atom of the molecule is tested against the bitset.
        for (int i = 0; i < numOfAtoms; i++) {
            if (!atoms.get(i)) {
                continue;
            }
            actAt = mol.getAtom(i);
            ++treatedAtoms;

            int actAtNo = actAt.getAtno();
            currState = -1;
            int bondState;
            // A ring-bond verdict from checkRingBondOrders takes priority over element-based
            // classification.
            if ((bondState = checkRingBondOrders(actAt, atoms, mol, excluded)) != 0) {
                currState = bondState;
            } else if (FindAllRings.aromElements(actAtNo) && isAromaticCandidate(actAt) && (noRingUnknownBond ? !hasRingUnknownBond(actAt, atoms, mol) : true)) {
                currState = classifyAtom(mol, actAt, ringAtomFlags, tripleInfo, excluded);
            } else {
                if (excluded != null) {
                    if (isExcludedAtom(actAt)) {
                        // This writes the excluded property onto the molecule's atom as a side
                        // effect.
                        actAt.setQProp(excluded, 1);
                        currState = CODE_PSEUDO_ATOM;
                    }
                }
            }

            // Only slot 2 is reset. classifyAtomBonds rewrites all three slots on each call
            // anyway.
            tripleInfo[2] = 0;

            switch (currState) {
                // Query aromatic atoms add no electrons here. They are only counted as a possible
                // top-up at the end.
                case CODE_EXOCYCLIC_ATOM:
                    ++exoAtomCount;
                    continue;
                // An atom with two aromatic ring bonds adds one electron and counts toward the
                // fully aromatic case.
                case CODE_DOUBLE_EXOCYCLIC:
                    ++internalDBonds;
                    ++actpi;
                    continue;
                case CODE_QUERY_BOND:
                case CODE_PSEUDO_ATOM:
                    unknownPi = true;
                    continue;
                // An aliphatic atom ends the test at once, even if an earlier atom was unknown.
                case DL_ALIPHATIC:
                    return DL_ALIPHATIC;
                case DL_UNKNOWN:
                    unknownPi = true;
                    continue;
                default:
                    break;
            }
            actpi += currState;
        }
        
        // Unknown is returned before the fully aromatic and 4n+2 checks.
        if (unknownPi) {
            return DL_UNKNOWN;
        }
        int piRemainder = (actpi + donorPiNum) % 4;

        // Every ring atom has two aromatic ring bonds. Example: benzene with all six bonds of type
        // 4 gives 6 == 6.
        if (internalDBonds == treatedAtoms) {
            return DL_COMPLETE_AROMATIC;
        }
        // The 4n+2 rule. Example: Kekulé benzene gives one electron per carbon, so 6 % 4 = 2.
        if (piRemainder == 2) {
            return DL_AROMATIC;
        }
        // A remainder of 3 can still pass if there are enough query aromatic atoms. Example: 7
        // electrons with 3 such atoms gives 3 <= 3.
        if (piRemainder > 2 && piRemainder <= exoAtomCount % 4) {
            return DL_AROMATIC;
        }
        return DL_UNKNOWN;
    }

    /**
     * Returns the pi electron count of the atom in its local context,
     * or one of the DL_ and CODE_ state values.
     */
    static int classifyAtom(final MoleculeGraph mol, final MolAtom currentAt,
                            boolean[] ringAtomFlags, int[] state, final String excluded) {
        // Atoms with a valence error never contribute.
        if (currentAt.hasValenceError()) {
            return DL_ALIPHATIC;
        }
        int contribution = 0;
        int pinum = 0;
        int polAtno;
        int currCharge = currentAt.getCharge();
        final int atomNo = currentAt.getAtno();

        if (classifyAtomBonds(state, currentAt, mol, ringAtomFlags, excluded) != 0) {
            // CODE_DOUBLE_EXOCYCLIC means an aromatic bond, counted as one pi electron. No further
            // checks on the atom are made in that case.
            if (state[2] == CODE_DOUBLE_EXOCYCLIC) {
                // aromatic bond found
                return 1;
            } else {
                // polAtno is the number of double bonds to atoms that belong to some SSSR ring. A
                // double bond into a fused neighbouring ring counts here, not as exocyclic.
                polAtno = state[0] - state[1];
                if (state[2] == CODE_QUERY_BOND) {
                    if (excluded == null) {
                        return DL_UNKNOWN;//bond unknown
                    } else {
                        return CODE_QUERY_BOND;
                    }
                } else {
                    // More than one double bond of either kind makes the atom aliphatic.
                    if (state[1] > 1 || polAtno > 1) {
                        return DL_ALIPHATIC;
                    } else {
                        MolAtom exoAtom = (state[2] >= 0) ? mol.getAtom(state[2]) : null;
                        if (polAtno > 0) {
                            // A sulfur with an in-ring double bond must be +1 with valence 3.
                            if (atomNo == 16) { // sulfur
                                if (currCharge != +1 || currentAt.getValence() != 3) {
                                    return DL_ALIPHATIC;
                                }
                                contribution++;
                            } else if (atomNo == 7 || atomNo == 15) {
                                // Nitrogen or phosphorus is accepted when it is +1 with valence 4,
                                // neutral with valence 3, or neutral with valence 5 and an
                                // exocyclic double bond to oxygen.
                                if (!(currCharge == +1 && currentAt.getValence() == 4 ||
                                        currCharge == 0 && (currentAt.getValence() == 3 ||
                                                currentAt.getValence() == 5 && state[2] >= 0 &&
                                                        exoAtom.getAtno() == 8))) {
                                    return DL_ALIPHATIC;
                                }
                                contribution++;
                            } else if (atomNo == 110) {
                                int[] list = currentAt.getList();

                                for (int k : list) {
                                    if (FindAllRings.aromElements(k)) {
                                        return (contribution + 1);
                                    }
                                }
                                return contribution;
                            } else {
                                contribution++;
                            }
                        } else if (state[2] >= 0) {// there is an exocyclic double bonded atom
                            if (currentAt.getRadical() != 0) {
                                return DL_ALIPHATIC;
                            }
                            // Nitrogen or phosphorus with an exocyclic double bond must carry a +1
                            // charge.
                            if (atomNo == 7 || atomNo == 15) {
                                if (currCharge != +1) {
                                    return DL_ALIPHATIC;
                                }
                                contribution++;
                            } else if(currCharge==0) {
                            // Neutral sulfur double bonded outside the ring to oxygen gives 2. Any
                            // other exocyclic partner makes it aliphatic.
                            if (atomNo == 16) {
                                if (currCharge != 0 || exoAtom.getAtno() != 8) {
                                    return DL_ALIPHATIC;
                                } else {
                                    return 2;
                                }
                            } else {
                                if (excluded != null) {
                                    if (isExcludedAtom(exoAtom) || exoAtom.getAtno() == 110) {
                                        exoAtom.setQProp(excluded, 1);
                                        return CODE_PSEUDO_ATOM;
                                    }
                                }
                                // A neutral atom with an exocyclic double bond to carbon gives 1.
                                // A non-carbon partner gives 0, which is not aliphatic here: a
                                // ring carbonyl carbon adds 0 electrons.
                                if (exoAtom.getAtno() == 6) {
                                    contribution++;
                                }
                            }
                            }
                        }
                    }
                }
            }
        } else {
            // query aromatic atom
            if (currentAt.getQueryAromaticity() == 1) {
                return CODE_EXOCYCLIC_ATOM;
            }
            int pi2Check = 1;
            int[] list = null;
            if (atomNo == 110) {
                list = currentAt.getList();
                pi2Check = list.length;
            }
            // All list members must have the same donor count. With excluded set, a mismatch marks
            // the atom instead of rejecting the ring.
            for (int k = 0; k < pi2Check; k++) {
                polAtno = (list != null) ? list[k] : atomNo;
                // Sulfur with more than two bonds in the graph cannot donate.
                if (polAtno == 16 && getDegreeInGraph(currentAt, mol) > 2) {
                    return DL_ALIPHATIC;//sulfur special case
                }

                // Example: pyrrole-type nitrogen, neutral with valence 3, donates 2. A cation, or
                // an atom with valence 4 or more, donates 0.
                if (currCharge <= 0 && getValenceInGraph(currentAt, mol) < 4 && polAtno < 119) {
                    if (k == 0) {
                        pinum = donorElectronTable[polAtno];
                    } else {
                        if (pinum != donorElectronTable[polAtno]) {
                            if (excluded == null) {
                                return (DL_ALIPHATIC);
                            } else {
                                currentAt.setQProp(excluded, 1);
                                return CODE_PSEUDO_ATOM;
                            }
                        }
                    }
                }
                // A lone carbon without a double bond needs a charge. An anion gives 2, a cation
                // gives 0, and a neutral carbon is aliphatic.
                if (pi2Check == 1 && polAtno == 6) {
                    if (currCharge == -1) {
                        return 2;
                    } else if (currCharge == +1) {
                        return 0;
                    } else {
                        return DL_ALIPHATIC;
                    }
                }
            }
            contribution = pinum;
            // In this branch a contribution of 0 means the atom cannot join an aromatic ring.
            if (contribution == 0) {
                return (DL_ALIPHATIC);
            }
        }

        return contribution;
    }

    /**
     * Gets ring bond pattern of the given ring atom:
     * 0 for two single bonds, 1 for a single (or aromatic) and a double
     * (or aromatic) bond, 10 for a non-aromatic query bond, 2 otherwise.
     */
    static int getRingBondPattern(final int ringPos, final int[] ring, MoleculeGraph graph, final int[][] btab) {
        final int rgLength = ring.length;
        final int thisNodeIdx = ring[ringPos];
        final int prevNodeIdx = ring[(ringPos + rgLength - 1) % rgLength];
        final int nextNodeIdx = ring[(ringPos + 1) % rgLength];

        // btab gives the bond index between two atoms. Consecutive ring entries, including the
        // last and first, must be bonded.
        final int thisBondIdx = btab[thisNodeIdx][nextNodeIdx];
        MolBond currBond = graph.getBond(thisBondIdx);
        if (currBond instanceof QueryBond) {
            String queryStr = ((QueryBond) currBond).getQuerystr();
            if (queryStr != null && queryStr.equals("NONAROMATIC")) {
                return 10;
            }
        }
        int thisBondType = currBond.getType();

        final int prevBondIdx = btab[thisNodeIdx][prevNodeIdx];
        currBond = graph.getBond(prevBondIdx);
        if (currBond instanceof QueryBond) {
            String queryStr = ((QueryBond) currBond).getQuerystr();
            if (queryStr != null && queryStr.equals("NONAROMATIC")) {
                return 10;
            }
        }
        int prevBondType = currBond.getType();

        if (prevBondType == 1 && thisBondType == 1) {
            return 0;
        }
        // Aromatic-aromatic also gives 1. Double-double and any other combination fall through to
        // 2.
        if ((thisBondType == 2 || thisBondType == 4) && (prevBondType == 1 || prevBondType == 4)) {
            return 1;
        }
        if ((prevBondType == 2 || prevBondType == 4) && (thisBondType == 1 || thisBondType == 4)) {
            return 1;
        }
        return 2;
    }

    /**
     * Gets the double bond balance for the {@code currentAt} atom.
     *
     * @param ligStates storage of the result: <br>
     *                  ligStates[0]: number of double bonds, <br>
     *                  ligStates[1]: number of double bonds to non-ring atoms, <br>
     *                  ligStates[2]: index of the last non-ring double bonded atom, or -1;
     *                  CODE_DOUBLE_EXOCYCLIC if an aromatic bond, CODE_QUERY_BOND if a query
     *                  or unknown bond was found<br>
     * @param currentAt currently surveyed atom
     * @param graph     graph containing {@code currentAt}
     * @param atoms     ring atom flags
     * @param excluded  if not null, the name of the property set on atoms
     *                  with query bonds
     * @return {@code ligStates[0]}
     */
    static int classifyAtomBonds(int[] ligStates, final MolAtom currentAt, final MoleculeGraph graph,
                                 final boolean[] atoms, String excluded) {
        int doubleBonds = 0;
        int exocyclicDoubleBonds = 0;
        final int ligCount = currentAt.getEdgeCount();
        int currBondType = 0;
        MolBond currBond;
        int exocyclicAtomIdx = -1;

        // The first aromatic or unknown bond returns at once. Double bonds met before it are not
        // counted then.
        for (int k = 0; k < ligCount; ++k) {
            currBond = currentAt.getBond(k);
            if (graph.contains(currBond)) {
                currBondType = currBond.getType();
                if (currBondType == 2) {
                    doubleBonds++;
                    // Without ring flags, no double bond is counted as exocyclic.
                    if (atoms != null) {
                        final int ligandIdx = graph.indexOf(currentAt.getLigand(k));
                        // Neighbours outside the graph have a negative index and are skipped.
                        if (ligandIdx >= 0) {
                            if (!atoms[ligandIdx]) {
                                exocyclicDoubleBonds++;
                                exocyclicAtomIdx = ligandIdx;
                            }
                        }
                    }

                } else {
                    if(currBondType == 4 || (excluded == null && currBondType == 7)) {
                        ligStates[0] = 1;
                        ligStates[1] = 0;
                        ligStates[2] = (currBondType == 4) ? CODE_DOUBLE_EXOCYCLIC : CODE_QUERY_BOND;
                        return ligStates[0] - ligStates[1];
                    } else if (currBondType == 5 || currBondType == 0 || (excluded!=null && currBondType == 7)) {
                        ligStates[0] = 1;
                        ligStates[1] = 0;
                        ligStates[2] = CODE_QUERY_BOND;
                        // Both ends of the bond are marked as a side effect.
                        if(excluded!=null) {
                            currentAt.setQProp(excluded, 1);
                            ((MolAtom)currentAt.getLigand(k)).setQProp(excluded, 1);
                        }
                        return ligStates[0] - ligStates[1];
                    }
                }
            }
        }
        ligStates[0] = doubleBonds;
        ligStates[1] = exocyclicDoubleBonds;
        ligStates[2] = exocyclicAtomIdx;
        return ligStates[0];
    }

    /**
     * Determines the number of double and type 7 bonds of an atom in a graph.
     *
     * @param currentAt Atom of which the pibond number is queried
     * @param graph     graph containing the bonds to be counted
     * @return number of pibonds
     */
    static int countPiBonds(final MolAtom currentAt, final MoleculeGraph graph) {
        int piBondCount = 0;
        final int ligCount = currentAt.getEdgeCount();
        int curBondType = 0;
        MolBond currBond;

        for (int k = 0; k < ligCount; ++k) {
            currBond = currentAt.getBond(k);
            if (graph.contains(currBond)) {
                curBondType = currBond.getType();
                if (curBondType == 2 || curBondType == 7) {
                    piBondCount++;
                }
            }
        }

        return piBondCount;
    }

    static boolean isPyrroleLikeRing(final int[] ring, MoleculeGraph graph, final int[][] btab) {
        final int rgLength = ring.length;
        int thisBondType = 0;
        int singleCount = 0;

        if(rgLength != 5)
            return false;

        for(int i = 0; i < rgLength; ++i) {
            final int btabVal1 = ring[i];
            final int btabVal2 = ring[(i + 1) % rgLength];

            final int thisBondIdx = btab[btabVal1][btabVal2];
            MolBond molbond = graph.getBond(thisBondIdx);
            thisBondType = molbond.getType();
            if(thisBondType == 1) {
                singleCount++;
            }
            else if(thisBondType != 4)
                return false;
        }
        return (singleCount == 1);
    }

    static boolean allRingBondsAromatic(final int[] ring, MoleculeGraph graph, final int[][] btab) {
        final int rgLength = ring.length;
        int thisBondType = 0;
        for(int i = 0; i < rgLength; ++i) {
            final int btabVal1 = ring[i];
            final int btabVal2 = ring[(i + 1) % rgLength];

            final int thisBondIdx = btab[btabVal1][btabVal2];
            MolBond molbond = graph.getBond(thisBondIdx);
            thisBondType = molbond.getType();
            if(thisBondType != 4)
                return false;
        }
        return true;
    }

    static int getDegreeInGraph(final MolAtom currentAt, MoleculeGraph graph) {
        // For a selection, only bonds contained in it are counted. Any other graph uses the atom's
        // full count.
        if (graph instanceof SelectionMolecule) {
            int dCount = 0;
            final int ligCount = currentAt.getEdgeCount();
            for (int k = 0; k < ligCount; k++) {
                if (graph.contains(currentAt.getEdge(k))) {
                    dCount++;
                }
            }
            return dCount;
        } else {
            return currentAt.getEdgeCount();
        }
    }

    static int getValenceInGraph(final MolAtom currentAt, MoleculeGraph graph) {
        if (graph instanceof SelectionMolecule) {
            int sum = 0;
            final int ligCount = currentAt.getEdgeCount();
            MolBond bond;
            for (int k = 0; k < ligCount; k++) {
                bond = currentAt.getBond(k);
                if (graph.contains(bond)) {
                    int valency = bond.getType();
                    // Twice the bond order is summed so aromatic bonds count as 1.5. Example: two
                    // aromatic bonds and one single bond give 3 + 3 + 2 = 8, so 4.
                    sum += (valency <= 3) ? 2 * valency : (valency == 4) ? 3 : 0;
                }
            }
            return sum / 2;
        } else {
            return currentAt.getValence();
        }
    }

    static void markAromaticBonds(MoleculeGraph graph, final int[] ring, final int[][] btab) {
        int actAtIdx, nextActAtIdx;
        final int rgLength = ring.length;

        for (int i = 0; i < rgLength; i++) {
            actAtIdx = ring[i];
            nextActAtIdx = (i == ring.length - 1) ? ring[0] : ring[i + 1];
            final int currBondIdx = btab[actAtIdx][nextActAtIdx];
            setBondAromaticFlag(graph.getBond(currBondIdx));
        }
    }

    private static void setBondAromaticFlag(MolBond mb) {
        int flags = mb.getFlags();
        // The low four flag bits hold the bond type.
        int t = flags & 0xf;
        // bond types 4, 6 and 7 are left unchanged
        if ((t != 4) && (t != 6) && (t != 7)) {
            // Bits 0 to 9 are cleared and the type is set to 4. Example: a double bond with flags
            // 0x2 becomes 0x4.
            mb.setFlags((flags & ~0x3ff) | 4);
        }
    }

    /**
     * Applies DayLight aromaticity type to graph.
     *
     * @param molgraph      molecule graph in which the ring fits
     * @param currentAtoms  atom indices fit in a ring
     * @param btab          bond matrix of the molgraph
     * @param applyBondFlags sets aromatic bonds if true, do not set if false
     * @param storeInfo     indicates whether the ring bonds should be stored in bitSet
     * @param bitSet        destination bitset (the same dimesion as bonds in molgraph)
     */
    static void applyAromatic(
            MoleculeGraph molgraph,
            final int currentAtoms[],
            final int[][] btab,
            final boolean applyBondFlags,
            final boolean storeInfo,
            BitSet bitSet
    ) {
        int atmIdx = 0;
        int nxtAtmIdx = 0;

        for (int i = 0; i < currentAtoms.length; i++) {
            atmIdx = currentAtoms[i];
            nxtAtmIdx = (i == currentAtoms.length - 1) ? currentAtoms[0] : currentAtoms[i + 1];
            final int currBondIdx = btab[atmIdx][nxtAtmIdx];
            if (storeInfo) {
                bitSet.set(currBondIdx);
            }
            if (applyBondFlags) {
                setBondAromaticFlag(molgraph.getBond(currBondIdx));
                // Atoms of an aromatic ring lose their query aromaticity when bond flags are
                // applied.
                molgraph.getAtom(atmIdx).setQueryAromaticity(0);
            }
        }
    }

    /**
     * Removes aromatic property from graph atoms in 1 aromatic ring.
     *
     * @param molGraph       molecule graph in which the ring fit
     * @param aromCertainRing int array containing aromatic atom indices
     */
    static void clearAtomAromaticity(final MoleculeGraph molGraph, final int[] aromCertainRing) {
        for (int j = 0; j < aromCertainRing.length; ++j) {
            molGraph.getAtom(aromCertainRing[j]).setQueryAromaticity(0);
        }
    }

    static boolean isAromaticCandidate(final MolAtom atom) {
        if (isExcludedAtom(atom)) {
            return false;
        }
        if (atom.hasValenceError()) {
            return false;
        }
        // Any property value of 0 or more excludes the atom.
        if (atom.getQPropAsInt("DO_NOT_AROMATIZE") >= 0) {
            return false;
        }

        final int atno = atom.getAtno();
        if (atno == 15 || atno == 7) {
            return atom.getValence() < 6;
        } else if (atno == 16) {
            int vlcy = atom.twicesumbonds(true, false);
            return (vlcy < 9);
        } else if (atno == 6) {
            // Carbon may have at most three neighbours, counting implicit hydrogens.
            return (atom.getBondCount() + atom.getImplicitHcount()) < 4;
        }
        if (atom.isPseudo()) {
            String aliasStr = atom.getAliasstr();
            if (aliasStr.startsWith("M") || aliasStr.startsWith("X")) {
                return false;
            }
        }
        return true;
    }

    static MoleculeGraph copyWithoutCoordinateBonds(final MoleculeGraph graph) {
        MoleculeGraph molgraph = (MoleculeGraph)graph.clone();
        MolBond mb;
        // Scanning downward keeps removals from shifting the bonds still to be visited.
        for(int i = molgraph.getBondCount() - 1; i >= 0; --i) {
            mb = molgraph.getBond(i);
            if(mb.isCoordinate()) {
                molgraph.removeEdge(mb);
            }
        }
        return molgraph;
    }

    /**
     * Checks the bonds between ring atoms of the given atom.
     *
     * @param atom     actual atom in process
     * @param bitSet   ring members
     * @param molGraph full molecule graph
     * @param excluded if not null, the name of the property set on the atom
     *                 having a multiple non-aromatic ring bond
     * @return <code>DL_ALIPHATIC</code> if a non-aromatic query bond or a
     * multiple (non-aromatic) ring bond is found, <code>DL_UNKNOWN</code>
     * for such ring bond if excluded is set,
     * <code>CODE_DOUBLE_EXOCYCLIC</code> if there are two aromatic ring
     * bonds, else 0
     */
    static int checkRingBondOrders(final MolAtom atom, final BitSet bitSet,
                                   final MoleculeGraph molGraph,
                                   final String excluded) {
        int aromaticRingBonds = 0;
        int currBondType;
        MolBond currBond;

        for(int i = atom.getBondCount() - 1; i >= 0; --i) {
            currBond = atom.getBond(i);
            if (!molGraph.contains(currBond)) {
                continue;
            }
            // Only a NONAROMATIC query bond between two ring members matters. Other query bonds
            // are ignored here.
            if(currBond instanceof QueryBond) {
                String queryStr = ((QueryBond)currBond).getQuerystr();
                if(queryStr != null && queryStr.equals("NONAROMATIC")) {
                   int atmIdx1 = molGraph.indexOf(currBond.getNode1());
                   int atmIdx2 = molGraph.indexOf(currBond.getNode2());

                   if(bitSet.get(atmIdx1) && bitSet.get(atmIdx2)) {
                       return DL_ALIPHATIC;
                   }
                }
                continue;
            }

            final int atmIdx1 = molGraph.indexOf(currBond.getNode1());
            final int atmIdx2 = molGraph.indexOf(currBond.getNode2());
            currBondType = currBond.getType();

            // Single and double ring bonds pass. Aromatic ones are counted, and any other type
            // rejects the atom, or marks it as unknown when excluded is set.
            if (bitSet.get(atmIdx1) && bitSet.get(atmIdx2)) {
                if (currBondType > 2) {
                    if (currBondType == 4) {
                        aromaticRingBonds++;
                        continue;
                    }

                    if (excluded != null) {
                        atom.setQProp(excluded, 1);
                        return DL_UNKNOWN;
                    }
                    return DL_ALIPHATIC;
                }
            }
        }

        // Exactly two aromatic ring bonds return CODE_DOUBLE_EXOCYCLIC, which isDaylightAromatic
        // treats as one pi electron.
        return (aromaticRingBonds == 2) ? CODE_DOUBLE_EXOCYCLIC : 0;
    }

    /**
     * Tells whether the given ring atom has an unknown type bond in the ring or not.
     * @param atom     the ring atom
     * @param biset    ring members
     * @param molGraph full molecule graph
     * @return true if unknown bond is in the ring
     */
    static boolean hasRingUnknownBond(MolAtom atom, final BitSet biset, final MoleculeGraph molGraph) {
        for(int i = atom.getBondCount() - 1; i >= 0; --i) {
            MolBond mb = atom.getBond(i);
            if(!molGraph.contains(mb)) {
                continue;
            }
            if(mb.getType() == 0) {
                final int atmIdx1 = molGraph.indexOf(mb.getNode1());
                final int atmIdx2 = molGraph.indexOf(mb.getNode2());

                if(biset.get(atmIdx1) && biset.get(atmIdx2)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static MoleculeGraph toAromatic(MoleculeGraph mol) {
        Aromata ag = new Aromata(mol);

        ag.aromatize();

        // The molecule passed in is modified and returned. Aromatic types from a coordinate-free
        // copy are copied back into it.
        return mol;
    }

    static void setBondFlags(final int[] bondTypes, MoleculeGraph mol) {
        MolBond mb = null;
        for (int i = 0, n = bondTypes.length; i < n; i++) {
            mb = mol.getBond(i);
            // Mask 15 restores only the type bits captured before aromatization.
            mb.setFlags(bondTypes[i], 15);
        }
    }

    static int countTrue(final boolean[] booleans, final int numOfMem) {
        int count = 0;
        for (int i = 0; i < numOfMem; i++) {
            if (booleans[i]) {
                ++count;
            }
        }
        return count;
    }

    static int[] trueIndexes(final boolean[] booleans, final int numOfMem) {
        int[] indexes = new int[countTrue(booleans, numOfMem)];
        int next = 0;
        for (int i = 0; i < numOfMem; i++) {
            if (booleans[i]) {
                indexes[next++] = i;
            }
        }
        return indexes;
    }

    /**
     * Tells whether there are at least two indexes in {@code arr} for
     * which {@code filterBooleans[arr[i]]} is true.
     *
     * @param filterBooleans array to filter
     * @param arr            array containing indexes of filterBooleans
     * @return true if there are at least 2 such indexes
     */
    static boolean hasTwoFlagged(boolean[] filterBooleans, final int[] arr) {
        int flagNum = 0;
        for (int i : arr) {
            if (filterBooleans[i] && (++flagNum == 2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks bit in {@code g} filter.
     * Positions outside 0..63 are ignored.
     *
     * @param g   filter
     * @param pos position in {@code g} filter
     * @return modified {@code g} filter
     */
    static long setBitLong(long g, final int pos) {
        // Positions outside 0 to 63 leave the value unchanged.
        return g | (pos >= 0 && pos < 64 ? 1L << pos : 0);
    }

    /**
     * Tests whether {@code position}. bit of {@code filter} is set or not.
     *
     * @param filter   filter to operate
     * @param position position of the bit to test
     * @return true if {@code position}. bit of {@code filter} is set
     */
    static boolean testBitLong(final long filter, final int position) {
        // Java uses only the low six bits of the shift count, so position 64 tests bit 0.
        return (filter & 1L << (position)) != 0;
    }

    /**
     * Tests wether the given bitset is an 'empty' set or not.
     */
    static boolean isEmptySet(final BitSet biset) {
        // Null counts as empty.
        return biset == null || biset.length() == 0;
    }

    /**
     * Splits the ring set into aromatic and non-aromatic
     * parts (specified by the filter).
     *
     * @param allRings   array containing ring structures
     * @param ringAroms  stores aromatic rings after evaluation
     * @param ringNonArs stores non aromatic rings after evaluation
     * @param biset      aromatic bond filter
     * @param btab       bond matrix of the molecule
     */
    static void partitionRings(int[][] allRings, Vector ringAroms,
                               Vector ringNonArs, BitSet biset, final int[][] btab) {
        for (int i = 0, n = allRings.length; i < n; i++) {
            boolean isAromatizable = true;
            int[] ring = allRings[i];
            for (int j = 0, m = ring.length; j < m; j++) {
                // A ring is aromatic only if every bond is in the set, including the bond that
                // closes the ring.
                if (!biset.get(btab[ring[j]][ring[(j + 1) % m]])) {
                    isAromatizable = false;
                    break;
                }
            }
            if (isAromatizable) {
                ringAroms.addElement(ring);
            } else {
                ringNonArs.addElement(ring);
            }

        }
    }

    static void markSetBits(BitSet biset, boolean[] flags) {
        for (int i = flags.length - 1; i >= 0; --i) {
            if (biset.get(i)) {
                flags[i] = true;
            }
        }
    }

    /**
     * Tells whether the given atom is excluded to participate in
     * aromaticity procedure or not.
     */
    static boolean isExcludedAtom(final MolAtom atom) {
        // LinkNodes are excluded always
        if ((atom.isLinkNode())) {
            return true;
        }
        final int atno = atom.getAtno();
        if (atno == 115) {
            return true;
        }
        return false;
    }

    /**
     * Marks the atoms of all given rings in {@code atoms}.
     * @param atoms      flags indexed by atom index
     * @param ringTables atom indexes of the rings
     */
    public static void setAllRingAtomIdxes(boolean[] atoms,
                             final int[][] ringTables) {
        // Flags are only set, never cleared, so earlier marks in the array remain.
        for (int[] ring : ringTables) {
            int currAtmIdx = -1;
            int ringLength = ring.length;
            for (int i = 0; i < ringLength; i++) {
                currAtmIdx = ring[i];
                atoms[currAtmIdx] = true;
            }
        }
    }

    /**
     * Copies up aromatic bond info from molgraph copy to real molgraph.
     */
    static void syncAromaticFlags(MoleculeGraph srcGraph, MoleculeGraph destGraph) {
        MolBond destBond, srcBond;
        int j = 0;
        // Bonds are paired by position, and coordinate bonds are skipped only in the destination.
        // This depends on the copy keeping the remaining bonds in their original order.
        for (int i = 0; i < destGraph.getBondCount(); i++) {
            destBond = destGraph.getBond(i);
            if (destBond.isCoordinate()) {
                continue;
            }
            srcBond = srcGraph.getBond(j++);
            int t = srcBond.getType();
            // Only type 4 is written into the low four bits, with bits 6 to 8 (mask 0x1c0)
            // cleared. Non-aromatic destination bonds are left as they are.
            if (t == 4)
                destBond.setFlags((destBond.getFlags() & ~0xf | t & 0xf) & ~0x1c0);
        }
    }
}
