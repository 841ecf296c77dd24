/*
 * Provides the shared route to the "epm" database for direct database calls.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.db.DBRoute;

public class DbUtils {

    public static final DBRoute EPM_DBROUTE = DBRoute.of("epm");
}
