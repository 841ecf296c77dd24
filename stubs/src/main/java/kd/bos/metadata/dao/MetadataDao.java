// Stand-in for the Cosmic platform's MetadataDao: the runtime metadata of forms and entities; here a form's id and its
// entity's id are its number.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata();
    }
}
