// Stand-in for the Cosmic platform's DeleteServiceHelper: removes entities from the entity store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : EntityStore.find(entityName, filters)) {
            pks.add(obj.getPkValue());
        }
        return EntityStore.delete(entityName, pks);
    }
}
