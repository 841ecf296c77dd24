// Stand-in for the Cosmic platform's EntityMetadata: the design metadata of an entity, its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
