// Stand-in for the Cosmic platform's EntityItem: an item of an entity's design metadata.
package kd.bos.metadata.entity;

public abstract class EntityItem<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
