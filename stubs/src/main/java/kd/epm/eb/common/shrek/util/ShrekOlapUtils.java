// Stand-in for the OLAP client's utilities: the cube of a dataset is named by the dataset's id (see CubeStore).
package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Dataset;

public class ShrekOlapUtils {

    public static String getCubeNumber(Dataset dataset) {
        return String.valueOf(dataset.getId());
    }
}
