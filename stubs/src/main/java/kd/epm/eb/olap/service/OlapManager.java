// Stand-in for the OLAP engine's query and save service, working on the cubes of CubeStore.
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
     * null where the cube holds none. A combination with a missing member addresses no cell and is left out.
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
        List<BGCell> cells = new ArrayList<>(tuples.size());
        for (List<String> tuple : tuples) {
            Map<String, String> cell = new LinkedHashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                cell.put(dims.get(i), tuple.get(i));
            }
            cells.add(new BGCell(cell, cube == null ? null : cube.get(tuple)));
        }
        return cells;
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
