// Stand-in for the Cosmic platform's algo DataSet: a forward-only result set, here held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSet implements AutoCloseable, Iterable<Row>, Iterator<Row> {

    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    /** Each map is one row, keyed by column name in any case. */
    public DataSet(List<Map<String, Object>> records) {
        for (Map<String, Object> record : records) {
            Map<String, Object> byName = new LinkedHashMap<>();
            record.forEach((k, v) -> byName.put(k.toLowerCase(Locale.ROOT), v));
            List<Object> byIndex = new ArrayList<>(record.values());
            rows.add(new Row() {
                @Override
                public Object get(int index) {
                    return byIndex.get(index);
                }

                @Override
                public Object get(String field) {
                    return byName.get(field.toLowerCase(Locale.ROOT));
                }
            });
        }
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
