// Stand-in for the OLAP engine's query and save service, working on the cubes of CubeStore.
package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

public class OlapManager {

    private static final OlapManager INSTANCE = new OlapManager();

    private OlapManager() {
    }

    public static OlapManager getInstance() {
        return INSTANCE;
    }

    /**
     * One cell per member combination of the request's member sets (the cube's dimensions, in its order), the value
     * null where the cube holds none. A combination with a missing member addresses no cell and is left out. A non-leaf
     * member (in the view the request names for its dimension, else in the structure) stands for the leaves below it.
     */
    public List<BGCell> queryList(QueryRequest request) {
        Map<String, Set<String>> members = request.getMembers();
        CubeStore.Cube cube = CubeStore.get(request.getModelId(), request.getDatasetId());
        List<String> dims = cube == null ? new ArrayList<>(members.keySet()) : cube.getDimensions();
        List<List<String>> tuples = Collections.singletonList(Collections.emptyList());
        for (String dim : dims) {
            List<List<String>> next = new ArrayList<>();
            for (List<String> tuple : tuples) {
                for (String member : members.getOrDefault(dim, Collections.emptySet())) {
                    if (member != null) {
                        List<String> longer = new ArrayList<>(tuple);
                        longer.add(member);
                        next.add(longer);
                    }
                }
            }
            tuples = next;
        }
        Map<String, Map<String, Set<String>>> leaves = cube == null ? null : leavesBelow(request, dims);
        Map<List<String>, Object> saved = cube == null || leaves.isEmpty() ? null : cube.getCells();
        List<BGCell> cells = new ArrayList<>(tuples.size());
        for (List<String> tuple : tuples) {
            Map<String, String> cell = new LinkedHashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                cell.put(dims.get(i), tuple.get(i));
            }
            cells.add(new BGCell(cell, cube == null ? null : value(cube, saved, tuple, leaves)));
        }
        return cells;
    }

    /** dimension -> non-leaf member asked for -> the numbers of the leaves below it */
    private static Map<String, Map<String, Set<String>>> leavesBelow(QueryRequest request, List<String> dims) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Map<String, Map<String, Set<String>>> leaves = new HashMap<>();
        for (String dim : dims) {
            Long viewId = request.getViewMap().get(dim);
            for (String number : request.getMembers().getOrDefault(dim, Collections.emptySet())) {
                Member member = number == null ? null : modelCache.getMember(dim, viewId, number);
                if (member != null && !member.isLeaf()) {
                    leaves.computeIfAbsent(dim, k -> new HashMap<>()).put(number, modelCache.getMember(dim, viewId, number,
                            RangeEnum.DESCENDANTS.getIndex()).stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet()));
                }
            }
        }
        return leaves;
    }

    /**
     * The value saved at the tuple; a tuple holding a non-leaf member: the total of the numbers saved below it, null where
     * none is (saved: the cube's cells, read once for the query).
     */
    private static Object value(CubeStore.Cube cube, Map<List<String>, Object> saved, List<String> tuple,
                                Map<String, Map<String, Set<String>>> leaves) {
        Map<String, Set<String>> range = new HashMap<>();
        boolean leaf = true;
        for (int i = 0; i < tuple.size(); i++) {
            String dim = cube.getDimensions().get(i);
            Set<String> below = leaves.getOrDefault(dim, Collections.emptyMap()).get(tuple.get(i));
            leaf &= below == null;
            range.put(dim, below == null ? Collections.singleton(tuple.get(i)) : below);
        }
        if (leaf) {
            return cube.get(tuple);
        }
        BigDecimal total = null;
        for (Map.Entry<List<String>, Object> cell : saved.entrySet()) {
            if (cell.getValue() instanceof Number && cube.inRange(cell.getKey(), range)) {
                total = (total == null ? BigDecimal.ZERO : total).add(new BigDecimal(cell.getValue().toString()));
            }
        }
        return total;
    }

    /** Saves the cells (a null value clears the cell); refuses the whole request if a cell lacks a member of a dimension. */
    public void saveList(SaveRequest request) {
        List<BGCell> cells = request.getCells();
        if (cells.isEmpty()) {
            return;
        }
        CubeStore.Cube cube = CubeStore.getOrCreate(request.getModelId(), request.getDatasetId(),
                new ArrayList<>(cells.get(0).getMembers().keySet()));
        List<List<String>> tuples = new ArrayList<>(cells.size());
        for (BGCell cell : cells) {
            List<String> tuple = new ArrayList<>(cube.getDimensions().size());
            for (String dim : cube.getDimensions()) {
                String member = cell.getMembers().get(dim);
                if (member == null) {
                    throw new IllegalArgumentException("OLAP save: no member of dimension " + dim + " in cell " + cell);
                }
                tuple.add(member);
            }
            tuples.add(tuple);
        }
        for (int i = 0; i < cells.size(); i++) {
            cube.put(tuples.get(i), cells.get(i).getValue());
        }
    }
}
