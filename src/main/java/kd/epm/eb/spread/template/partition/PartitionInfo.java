/*
 * Immutable holder of the start position string, set once in the constructor.
 */
package kd.epm.eb.spread.template.partition;

/**
 * 动态模板表格的起点，如 "A1"
 */
public class PartitionInfo {

    private final String startposition;

    public PartitionInfo(String startposition) {
        this.startposition = startposition;
    }

    public String getStartposition() {
        return startposition;
    }
}
