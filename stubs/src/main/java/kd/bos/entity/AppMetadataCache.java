// Stand-in for the Cosmic platform's AppMetadataCache: applications are the entity bos_devportal_bizapp (number, id).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : new AppInfo(app.getString("id"));
    }
}
