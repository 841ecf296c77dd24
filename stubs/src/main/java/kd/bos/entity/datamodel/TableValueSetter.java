// Stand-in for the Cosmic platform's TableValueSetter: rows of values in field order, for new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final String[] fieldKeys;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public String[] getFieldKeys() {
        return fieldKeys;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
