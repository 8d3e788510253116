package beldetia.struc;

/**
 * A graph edge between two nodes. Creating it does not attach it to the nodes.
 */
public class CEdge {

    private final CNode node1;
    private final CNode node2;

    public CEdge(CNode n1, CNode n2) {
        node1 = n1;
        node2 = n2;
    }

    public CNode getNode1() {
        return node1;
    }

    public CNode getNode2() {
        return node2;
    }
}
