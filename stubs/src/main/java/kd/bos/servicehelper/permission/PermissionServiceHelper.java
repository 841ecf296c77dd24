// Stand-in for the Cosmic platform's PermissionServiceHelper: function permissions granted to users, entity perm_userpermdetail.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /**
     * 1 when the user holds the permission item on the entity of the app in the org (a row user, org, bizapp,
     * entitytype, permitem of perm_userpermdetail), else 0; org 0 asks whether the user holds it in any org.
     */
    public static int checkFunctionPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("bizapp", "=", appId).and("entitytype", "=", entityNum)
                .and("permitem", "=", permItemId);
        if (orgId != 0L) {
            filter.and("org", "=", orgId);
        }
        return QueryServiceHelper.exists("perm_userpermdetail", filter.toArray()) ? 1 : 0;
    }
}
