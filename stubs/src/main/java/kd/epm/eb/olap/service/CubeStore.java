// Stand-in for the OLAP engine's storage: one in-memory cube per model and dataset, a map from a member tuple
// (one member number per dimension, in the dataset's dimension order) to a value.
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CubeStore {

    private static final Map<String, Cube> CUBES = new LinkedHashMap<>();

    private CubeStore() {
    }

    public static synchronized Cube getOrCreate(long modelId, long datasetId, List<String> dimensionNumbers) {
        return CUBES.computeIfAbsent(modelId + "!" + datasetId, k -> new Cube(modelId, datasetId, dimensionNumbers));
    }

    public static synchronized Cube get(long modelId, long datasetId) {
        return CUBES.get(modelId + "!" + datasetId);
    }

    public static synchronized List<Cube> ofModel(long modelId) {
        List<Cube> cubes = new ArrayList<>();
        for (Cube cube : CUBES.values()) {
            if (cube.modelId == modelId) {
                cubes.add(cube);
            }
        }
        return cubes;
    }

    public static synchronized void clear() {
        CUBES.clear();
    }

    public static final class Cube {

        private final long modelId;
        private final long datasetId;
        private final List<String> dimensions;
        private final Map<List<String>, Object> cells = new LinkedHashMap<>();
        /** the names of the cube's lock rules (a data-lock case's id) */
        private final Set<String> lockRules = new LinkedHashSet<>();

        Cube(long modelId, long datasetId, List<String> dimensions) {
            this.modelId = modelId;
            this.datasetId = datasetId;
            this.dimensions = new ArrayList<>(dimensions);
        }

        public long getDatasetId() {
            return datasetId;
        }

        public List<String> getDimensions() {
            return dimensions;
        }

        public synchronized Map<List<String>, Object> getCells() {
            return new LinkedHashMap<>(cells);
        }

        /** The cube's lock rules, live. */
        public Set<String> getLockRules() {
            return lockRules;
        }

        public synchronized Object get(List<String> tuple) {
            return cells.get(tuple);
        }

        /** A null value clears the cell. */
        public synchronized void put(List<String> tuple, Object value) {
            if (value == null) {
                cells.remove(tuple);
            } else {
                cells.put(new ArrayList<>(tuple), value);
            }
        }

        /** Whether any cell uses one of these members of the dimension. */
        public synchronized boolean hasData(String dimensionNumber, Collection<String> memberNumbers) {
            int index = dimensions.indexOf(dimensionNumber);
            return index >= 0 && cells.keySet().stream().anyMatch(t -> memberNumbers.contains(t.get(index)));
        }

        /** Clears the cells inside the range (dimension number -> member numbers; a dimension left out: any member); returns how many. */
        public synchronized int delete(Map<String, ? extends Collection<String>> range) {
            int before = cells.size();
            cells.keySet().removeIf(t -> inRange(t, range));
            return before - cells.size();
        }

        /** Whether the tuple lies in the range (dimension number -> member numbers; a dimension left out: any member). */
        public boolean inRange(List<String> tuple, Map<String, ? extends Collection<String>> range) {
            return range.entrySet().stream()
                    .allMatch(e -> !dimensions.contains(e.getKey()) || e.getValue().contains(tuple.get(dimensions.indexOf(e.getKey()))));
        }
    }
}
