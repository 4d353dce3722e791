/**
 * Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type
 * of a DynamicObject, known by name; its properties come from the shipped metadata file or from
 * the values stored for the entity.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectType implements IDataEntityType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return EntityMetadataCache.stubProperty(name, propertyName);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
