/*
 * Checks whether a table in the epm database holds any rows.
 */
package kd.epm.eb.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

public class SqlBatchUtils {

    /** 表中是否有数据 */
    public static boolean hasData(String table) {
        // Fetches at most one constant row and closes the DataSet with try-with-resources. The
        // table name goes into the SQL as given.
        try (DataSet ds = DB.queryDataSet("hasData", BgBaseConstant.epm, "select top 1 1 from " + table)) {
            return ds.hasNext();
        }
    }
}
