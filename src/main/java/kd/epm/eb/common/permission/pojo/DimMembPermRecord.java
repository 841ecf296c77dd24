/*
 * Collects combination rows for one dimension group, keyed by the order they were added.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个用户（组）在一个权限维度组上的权限记录：行号 -> 每个维度一条明细，顺序同维度组。
 */
public class DimMembPermRecord {

    private final PermDimGroup permDimGroup;
    private final Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new LinkedHashMap<>(16);

    public DimMembPermRecord(PermDimGroup permDimGroup) {
        this.permDimGroup = permDimGroup;
    }

    public PermDimGroup getPermDimGroup() {
        return permDimGroup;
    }

    /** 追加一行组合明细 */
    public void addDetailRecords(DimMembPermDetailRecord... records) {
        // Keys come from the current size, giving 0, 1, 2 in insertion order, and the linked map
        // keeps that order when iterated.
        allDetailRecords.put(allDetailRecords.size(), records);
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }
}
