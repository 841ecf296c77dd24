package kd.epm.eb.business.bizrule.entity;

import java.util.Objects;

/**
 * 规则依赖图的节点：规则 id 与编码，按 id 比较
 */
public class GraphNode {

    private final long nodeId;
    private final String nodeNumber;

    public GraphNode(long nodeId, String nodeNumber) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
    }

    public Long getNodeId() {
        return nodeId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphNode && ((GraphNode) o).nodeId == nodeId;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        return nodeNumber;
    }
}
