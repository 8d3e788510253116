package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A graph node. It keeps the edges attached to it in attach order, whatever
 * graph they belong to.
 */
public class CNode {

    final List<CEdge> edges = new ArrayList<CEdge>();

    public int getEdgeCount() {
        return edges.size();
    }

    public CEdge getEdge(int i) {
        return edges.get(i);
    }

    /**
     * Returns the node at the other end of edge i.
     */
    public CNode getLigand(int i) {
        CEdge e = edges.get(i);
        return (e.getNode1() == this) ? e.getNode2() : e.getNode1();
    }
}
