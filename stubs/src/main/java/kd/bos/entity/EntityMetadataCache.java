// Stand-in for the Cosmic platform's EntityMetadataCache: the runtime type of an entity by its number.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
