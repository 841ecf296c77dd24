/*
 * Null-tolerant emptiness checks for collections and arrays, plus grouping of cell coordinates
 * into rectangular regions.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        // Null counts as empty, so callers needn't check for null first.
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    /**
     * 把单元格（isRow：行号 -> 列号集合，否则列号 -> 行号集合）合并为连续的区域 {首行, 末行, 首列, 末列}：
     * 同一行（列）上相连的格子成段；各行（列）的指标不同，不跨行（列）合并。
     */
    public static List<int[]> mergeContinuousRegions(Map<Integer, Set<Integer>> cells, boolean isRow, boolean keepOrder) {
        List<int[]> regions = new ArrayList<>(16);
        // Copying into a TreeMap and then a TreeSet walks lines and positions in ascending order,
        // whatever map or set types the caller passed.
        for (Map.Entry<Integer, Set<Integer>> line : new TreeMap<>(cells).entrySet()) {
            int key = line.getKey();
            Iterator<Integer> it = new TreeSet<>(line.getValue()).iterator();
            Integer start = it.hasNext() ? it.next() : null;
            // Example with isRow true and cells {3 -> {5, 1, 2, 3}}: the sorted values 1, 2, 3, 5
            // give the runs 1..3 and 5..5, so the regions are {3, 3, 1, 3} and {3, 3, 5, 5}. A
            // line with an empty set yields no region.
            while (start != null) {
                int end = start;
                Integer v = it.hasNext() ? it.next() : null;
                while (v != null && v == end + 1) {
                    end = v;
                    v = it.hasNext() ? it.next() : null;
                }
                regions.add(isRow ? new int[]{key, key, start, end} : new int[]{start, end, key, key});
                // v is the first value past the run, or null once the line is used up, so it
                // starts the next run without skipping anything.
                start = v;
            }
        }
        return regions;
    }
}
