/**
 * Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: a list of
 * DynamicObjects (entry rows, or query rows), whose addNew() makes a row of its type with an id.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.id.ID;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type == null ? new EntityType("entry") : type);
        row.set("id", ID.genLongId());
        add(row);
        return row;
    }
}
