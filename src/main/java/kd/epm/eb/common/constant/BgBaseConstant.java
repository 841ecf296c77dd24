/*
 * Names the database route that the model cache uses for its SQL queries.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {

    /** EPM 数据库路由 */
    public static final DBRoute epm = DBRoute.of("epm");
}
