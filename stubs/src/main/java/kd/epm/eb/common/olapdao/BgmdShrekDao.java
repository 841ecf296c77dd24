// Stand-in for the OLAP client's data access: deletes the cells of a range, or a lock rule, from the cube of CubeStore.
package kd.epm.eb.common.olapdao;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.olap.service.CubeStore;

public class BgmdShrekDao {

    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /** cubeNumber: ShrekOlapUtils.getCubeNumber of the dataset */
    public int delete(Model model, String cubeNumber, Map<String, Set<String>> range) {
        CubeStore.Cube cube = CubeStore.get(model.getId(), Long.parseLong(cubeNumber));
        return cube == null ? 0 : cube.delete(range);
    }

    /** Drops the lock rule of that name from the cube. */
    public void dropLockRule(Model model, String cubeNumber, String ruleName) {
        CubeStore.Cube cube = CubeStore.get(model.getId(), Long.parseLong(cubeNumber));
        if (cube != null) {
            cube.getLockRules().remove(ruleName);
        }
    }
}
