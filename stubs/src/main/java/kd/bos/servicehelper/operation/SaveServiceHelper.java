// Stand-in for the Cosmic platform's SaveServiceHelper: writes entities to the entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            EntityStore.save(obj);
        }
        return objs;
    }

    public static Object[] update(DynamicObject[] objs) {
        return save(objs);
    }
}
