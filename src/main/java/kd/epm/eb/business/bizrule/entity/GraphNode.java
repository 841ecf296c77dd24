/*
 * Node of the rule dependency graph, holding a rule's id, number and name; only the id counts for
 * equality.
 */
package kd.epm.eb.business.bizrule.entity;

import java.util.Objects;

/**
 * 规则依赖图的节点：规则 id、编码与名称，按 id 比较
 */
public class GraphNode {

    private final long nodeId;
    private final String nodeNumber;
    private final String nodeName;

    public GraphNode(long nodeId, String nodeNumber) {
        this(nodeId, nodeNumber, null);
    }

    public GraphNode(long nodeId, String nodeNumber, String nodeName) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
        this.nodeName = nodeName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    @Override
    public boolean equals(Object o) {
        // Two nodes with the same id are equal even if their number or name differ. This lets a
        // freshly built node find the node already in the graph.
        return o instanceof GraphNode && ((GraphNode) o).nodeId == nodeId;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        // Prints only the number, so graph dumps show rule numbers.
        return nodeNumber;
    }
}
