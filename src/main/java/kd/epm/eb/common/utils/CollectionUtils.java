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
     * 把单元格（isRow：行号 -> 列号集合，否则列号 -> 行号集合）合并为连续的矩形 {首行, 末行, 首列, 末列}：
     * 同一行（列）上相连的格子成段，相邻行（列）上相同的段并为一个矩形。
     */
    public static List<int[]> mergeContinuousRegions(Map<Integer, Set<Integer>> cells, boolean isRow, boolean keepOrder) {
        List<int[]> regions = new ArrayList<>(16);
        Map<String, int[]> open = new TreeMap<>();
        for (Map.Entry<Integer, Set<Integer>> line : new TreeMap<>(cells).entrySet()) {
            int key = line.getKey();
            Map<String, int[]> next = new TreeMap<>();
            Iterator<Integer> it = new TreeSet<>(line.getValue()).iterator();
            Integer start = it.hasNext() ? it.next() : null;
            while (start != null) {
                int end = start;
                Integer v = it.hasNext() ? it.next() : null;
                while (v != null && v == end + 1) {
                    end = v;
                    v = it.hasNext() ? it.next() : null;
                }
                int[] rect = open.remove(start + ":" + end);
                if (rect == null || rect[1] != key - 1) {
                    if (rect != null) {
                        regions.add(rect);
                    }
                    rect = new int[]{key, key, start, end};
                }
                rect[1] = key;
                next.put(start + ":" + end, rect);
                start = v;
            }
            regions.addAll(open.values());
            open = next;
        }
        regions.addAll(open.values());
        if (!isRow) {
            for (int[] r : regions) {
                int[] t = {r[2], r[3], r[0], r[1]};
                System.arraycopy(t, 0, r, 0, 4);
            }
        }
        return regions;
    }
}
