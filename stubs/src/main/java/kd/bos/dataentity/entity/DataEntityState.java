// Stand-in for the Cosmic platform's DataEntityState: the paging state of a data entity's entries.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Integer> pageSize = new HashMap<>();
    private final Map<String, Integer> rowCount = new HashMap<>();
    private final Map<String, Integer> startRowIndex = new HashMap<>();

    public void setEntryPageSize(String entryKey, int size) {
        pageSize.put(entryKey, size);
    }

    public int getEntryPageSize(String entryKey) {
        return pageSize.getOrDefault(entryKey, 0);
    }

    public void setEntryRowCount(String entryKey, int count) {
        rowCount.put(entryKey, count);
    }

    public int getEntryRowCount(String entryKey) {
        return rowCount.getOrDefault(entryKey, 0);
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        startRowIndex.put(entryKey, index);
    }

    public int getEntryStartRowIndex(String entryKey) {
        return startRowIndex.getOrDefault(entryKey, 0);
    }
}
