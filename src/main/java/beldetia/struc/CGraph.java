package beldetia.struc;

import org.openscience.cdk.graph.MinimumCycleBasis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A graph: ordered lists of nodes and edges. An index is a position in those
 * lists. A node may sit in several graphs; {@link #contains(CEdge)} tells which
 * of its edges belong to this one.
 */
public class CGraph {

    List<CNode> nodes = new ArrayList<CNode>();
    List<CEdge> edges = new ArrayList<CEdge>();
    long grinvCC = 0;

    /**
     * Appends the node unless the graph holds it already.
     */
    public void add(CNode n) {
        if (!nodes.contains(n)) {
            nodes.add(n);
            grinvCC++;
        }
    }

    /**
     * Appends the edge unless the graph holds it already, and attaches it to
     * each end node that does not hold it yet.
     */
    public void add(CEdge e) {
        if (edges.contains(e)) {
            return;
        }
        edges.add(e);
        if (!e.getNode1().edges.contains(e)) {
            e.getNode1().edges.add(e);
        }
        if (!e.getNode2().edges.contains(e)) {
            e.getNode2().edges.add(e);
        }
        grinvCC++;
    }

    /**
     * Removes the edge from the graph and detaches it from both end nodes.
     */
    public void removeEdge(CEdge e) {
        removeEdge(edges.indexOf(e));
    }

    public void removeEdge(int i) {
        CEdge e = edges.remove(i);
        e.getNode1().edges.remove(e);
        e.getNode2().edges.remove(e);
        grinvCC++;
    }

    public boolean contains(CNode n) {
        return nodes.contains(n);
    }

    public boolean contains(CEdge e) {
        return edges.contains(e);
    }

    /**
     * Returns the index of the node, or -1 when the graph does not hold it.
     */
    public int indexOf(CNode n) {
        return nodes.indexOf(n);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public CNode getNode(int i) {
        return nodes.get(i);
    }

    public int getEdgeCount() {
        return edges.size();
    }

    public CEdge getEdge(int i) {
        return edges.get(i);
    }

    /**
     * Returns the change counter: each add that adds something and each
     * remove increases it by one.
     */
    public long getGrinvCC() {
        return grinvCC;
    }

    /**
     * Gets the smallest set of smallest rings, each as node indices in ring
     * order.
     */
    public int[][] getSSSR() {
        int[][] adj = new int[nodes.size()][0];
        for (CEdge e : edges) {
            int a = indexOf(e.getNode1());
            int b = indexOf(e.getNode2());
            if (a >= 0 && b >= 0) {
                adj[a] = Arrays.copyOf(adj[a], adj[a].length + 1);
                adj[a][adj[a].length - 1] = b;
                adj[b] = Arrays.copyOf(adj[b], adj[b].length + 1);
                adj[b][adj[b].length - 1] = a;
            }
        }
        int[][] paths = new MinimumCycleBasis(adj).paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            // The paths repeat the first index at the end.
            rings[i] = Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    /**
     * Finds the connected components of the subgraph made of the given nodes
     * and the edges between them.
     *
     * @param indices node indices
     * @return the component id of each given node, numbered 0, 1, 2, ... in
     *         order of first appearance
     */
    public int[] findComponentIds(int[] indices) {
        int[] pos = new int[nodes.size()];
        Arrays.fill(pos, -1);
        int[] parent = new int[indices.length];
        for (int k = 0; k < indices.length; k++) {
            pos[indices[k]] = k;
            parent[k] = k;
        }
        for (CEdge e : edges) {
            int a = indexOf(e.getNode1());
            int b = indexOf(e.getNode2());
            if (a >= 0 && b >= 0 && pos[a] >= 0 && pos[b] >= 0) {
                parent[root(parent, pos[a])] = root(parent, pos[b]);
            }
        }
        int[] ids = new int[indices.length];
        int[] rootIds = new int[indices.length];
        Arrays.fill(rootIds, -1);
        int next = 0;
        for (int k = 0; k < indices.length; k++) {
            int r = root(parent, k);
            if (rootIds[r] < 0) {
                rootIds[r] = next++;
            }
            ids[k] = rootIds[r];
        }
        return ids;
    }

    private static int root(int[] parent, int k) {
        while (parent[k] != k) {
            k = parent[k];
        }
        return k;
    }
}
