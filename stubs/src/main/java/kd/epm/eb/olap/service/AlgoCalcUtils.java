// Stand-in for the OLAP engine's calculation utilities: turns an engine cell into a client cell.
package kd.epm.eb.olap.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.api.metadata.IKDCell;

public final class AlgoCalcUtils {

    private AlgoCalcUtils() {
    }

    /** The cell's members are in the order of the dimensions given (the dataset's). */
    public static BGCell toBGCell(IKDCell cell, IModelCacheHelper modelCache, List<Dimension> dimensions) {
        String[] members = cell.getMembers();
        Map<String, String> byDim = new LinkedHashMap<>();
        for (int i = 0; i < dimensions.size(); i++) {
            byDim.put(dimensions.get(i).getNumber(), i < members.length ? members[i] : null);
        }
        return new BGCell(byDim, cell.getValue() == null ? null : cell.getValue().getValue());
    }
}
